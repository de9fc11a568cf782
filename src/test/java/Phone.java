import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the MIDlet in MicroEmulator without a window, presses its keys as the host sends them and
 * reads the running game's state. The game's classes live in the host's class loader, so they are
 * reached by name through it.
 */
public final class Phone {
	/**
	 * Key codes as the host sends them for the default device; digit keys are sent as their
	 * character codes instead.
	 */
	public static final int UP = -1, DOWN = -6, LEFT = -2, SELECT = -20, SOFT1 = -21, SOFT2 = -22;
	/**
	 * One minute, in milliseconds, for every wait on the game.
	 */
	public static final long DEADLINE = 60000;

	public static MIDlet midlet;
	public static Object canvas;

	/** Starts the MIDlet; with clean set, the record stores of an earlier run are removed first. */
	public static void start(boolean clean) throws Exception {
		// The record stores are files under .microemulator in the user's home, as --rms file asks.
		if (clean)
			delete(new File(System.getProperty("user.home"), ".microemulator"));

		// The MIDlet of an earlier start can still be current, so the wait is for a different
		// cMIDlet instance.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless.main(new String[] {"--device", "org/microemu/device/default/keys.xml", "--rms", "file", "cMIDlet"});
		long end = System.currentTimeMillis() + DEADLINE;

		while (MIDletBridge.getCurrentMIDlet() == null || MIDletBridge.getCurrentMIDlet() == before
				|| !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("cMIDlet")) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("the MIDlet did not start");
			Thread.sleep(50);
		}

		midlet = MIDletBridge.getCurrentMIDlet();
		canvas = get("cMIDlet", "controller");
	}

	/** True once the host no longer runs this MIDlet. */
	public static boolean ended() {
		// Compares against the instance of the latest start only.
		return MIDletBridge.getCurrentMIDlet() != midlet;
	}

	public static Class<?> type(String name) throws Exception {
		// The game's classes are loaded and initialised through the MIDlet's own class loader.
		return Class.forName(name, true, midlet.getClass().getClassLoader());
	}

	public static Object get(String className, String field) throws Exception {
		Field f = type(className).getDeclaredField(field);
		f.setAccessible(true);
		// Reads a static field, so there is no target object.
		return f.get(null);
	}

	public static Object field(Object target, String field) throws Exception {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	public static Object call(Object target, String method, Object... args) throws Exception {
		for (Method m : target.getClass().getDeclaredMethods()) {
			// Matches on name and argument count only; the first declared method that fits is
			// called.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	public static int state() throws Exception {
		return ((Integer) get("GameCanvas", "gameState")).intValue();
	}

	/** The stage id of the screen that takes keys: the overlay while one is open, else the scene. */
	public static int stage() throws Exception {
		Object overlay = get("GameCanvas", "overlayScene");
		// An overlay counts only in state 11; otherwise the scene takes the keys.
		Object scene = overlay != null && state() == 11 ? overlay : get("GameCanvas", "scene");
		// 255 stands for no scene at all.
		return scene == null ? 255 : ((Integer) field(scene, "stageId")).intValue();
	}

	/** Waits until the game rests in state 0 or 11 on the given stage. */
	public static void await(int stage) throws Exception {
		long end = System.currentTimeMillis() + DEADLINE;

		while (!((state() == 0 || state() == 11) && stage() == stage)) {
			if (System.currentTimeMillis() > end)
				throw new AssertionError("stage " + stage + " not reached; state " + state() + ", stage " + stage());
			Thread.sleep(50);
		}
		// the overlay takes keys once its slide has ended
		Thread.sleep(700);
	}

	/**
	 * A key as the host sends it: pressed, held until a frame of the game has seen it (a frame that
	 * starts a track lasts a second or more in the host), then released.
	 */
	public static void press(int keyCode) throws Exception {
		Integer code = Integer.valueOf(keyCode);
		// The bit of this key in the game's key flags; prevKeys holding it shows that a frame has
		// seen the press.
		int flag = ((Integer) call(canvas, "keyToFlag", code)).intValue();
		call(canvas, "keyPressed", code);
		long end = System.currentTimeMillis() + DEADLINE;
		// If no frame sees the key before the deadline, the key is still released and nothing
		// fails.
		while ((((Integer) get("GameCanvas", "prevKeys")).intValue() & flag) == 0 && System.currentTimeMillis() < end)
			Thread.sleep(10);
		Thread.sleep(100);
		call(canvas, "keyReleased", code);
		Thread.sleep(150);
	}

	/** Presses the keypad keys of the given digits, as typed into a date, time or phone box. */
	public static void digits(String keys) throws Exception {
		// press takes an int, so each char goes as its character code, for example '5' as 53.
		for (char c : keys.toCharArray())
			press(c);
	}

	/** Types a name on the multi-tap keypad: presses of one key within 1.2 s cycle its letters. */
	public static void name(String... presses) throws Exception {
		for (String p : presses) {
			for (char c : p.toCharArray())
				press(c);
			// A pause longer than the 1.2 s window, so the next group starts a new letter.
			Thread.sleep(1400);
		}
	}

	/** A first start through the terms and the sound question (yes or no) to the main menu. */
	public static void toMainMenu(boolean sound) throws Exception {
		start(true);
		await(21);
		// The first soft key accepts the terms.
		press(SOFT1);
		await(20);
		press(sound ? SOFT1 : SOFT2);
		await(22);
		press(SELECT);
		await(-10);
	}

	/** From the main menu: creates a profile in the slot with its name (multi-tap presses), birth date and time, on to its summary. */
	public static void profile(int slot, String date, String time, String... name) throws Exception {
		menu(0);
		await(14);
		choose(slot);
		await(174);
		press(SELECT);
		await(55);
		name(name);
		press(SELECT);
		await(56);
		digits(date);
		press(SELECT);
		await(57);
		digits(time);
		press(SELECT);
		await(77);
	}

	/** Opens the main menu's item, moving down from the item that is highlighted. */
	public static void menu(int item) throws Exception {
		int active = ((Integer) call(get("GameCanvas", "scene"), "findActiveIndex")).intValue();
		// Five items wrap around: from active item 3 to item 1 is (1 - 3 + 5) % 5 = 2 moves down.
		choose((item - active + 5) % 5);
	}

	/** Ends the program from the main menu with exit and yes. */
	public static void exit() throws Exception {
		menu(4);
		await(152);
		press(SOFT1);
		long end = System.currentTimeMillis() + DEADLINE;
		while (!ended() && System.currentTimeMillis() < end)
			Thread.sleep(50);
	}

	/** Moves down a list the given number of items and selects the item there. */
	public static void choose(int downs) throws Exception {
		for (int i = 0; i < downs; i++) {
			press(DOWN);
			// A pause after each move, before the next press.
			Thread.sleep(500);
		}
		press(SELECT);
	}

	/** What the screen that takes keys shows: its labels' lines and its items' texts. */
	public static String screen() throws Exception {
		Object overlay = get("GameCanvas", "overlayScene");
		Object scene = overlay != null && state() == 11 ? overlay : get("GameCanvas", "scene");
		Object[] sprites = (Object[]) field(scene, "sprites");
		StringBuilder b = new StringBuilder();
		for (int i = 0; i < ((Integer) field(scene, "spriteCount")).intValue(); i++) {
			String[] lines = (String[]) field(sprites[i], "lines");
			// A sprite of kind 4 gives one line per entry of lines; any other gives its text.
			// Every part is trimmed.
			if (((Integer) field(sprites[i], "kind")).intValue() == 4 && lines != null)
				for (String l : lines)
					b.append(l.trim()).append('\n');
			else if (field(sprites[i], "text") != null)
				b.append(((String) field(sprites[i], "text")).trim()).append('\n');
		}
		return b.toString();
	}

	public static void delete(File f) {
		// listFiles gives null for a plain file or a missing path; children go first so that a
		// directory is empty when it is deleted.
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				delete(c);
		f.delete();
	}
}

/*
 * Drives the running game through Phone from a first start with sound on, covering help scrolling
 * and its error beep, the about text, how tracks queue, sign descriptions, deleting all data,
 * keeping the sound setting over a restart, and the exit question. The tests run in name order on
 * one MIDlet started once, and each begins on the screen the previous one left, so they can't be
 * run alone or reordered. State is read by reflection from GameCanvas and MidiStream statics.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, about, sound, sign descriptions, settings and exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {
	@BeforeClass
	public static void start() throws Exception {
		// Answering yes to sound is what lets test1 wait for the beep's track and test2 play
		// tracks; clean start also clears record stores.
		Phone.toMainMenu(true);
	}

	private static Object scene() throws Exception {
		// Read afresh on each call, since moving between screens replaces the scene object.
		return Phone.get("GameCanvas", "scene");
	}

	/**
	 * Vertical offset of the scrolled text: 0 at the top, negative once scrolled down.
	 */
	private static int worldTop() throws Exception {
		return ((Integer) Phone.field(Phone.field(scene(), "world"), "top")).intValue();
	}

	private static boolean flag(String name) throws Exception {
		return ((Boolean) Phone.field(scene(), name)).booleanValue();
	}

	/** Presses the key at an end of the text: the text stays, and the error beep is asked for. */
	private static void beepsAtEnd(int key) throws Exception {
		int top = worldTop();
		Object beep = Phone.get("GameCanvas", "lastTickTime");
		// Time passes before the press, so a value the press writes into lastTickTime can differ
		// from the one recorded.
		Thread.sleep(600);
		Phone.press(key);
		assertEquals(top, worldTop());
		assertNotEquals(beep, Phone.get("GameCanvas", "lastTickTime"));
	}

	private static void awaitTrack(int track) throws Exception {
		Object sound = Phone.get("GameCanvas", "sound");
		long end = System.currentTimeMillis() + Phone.DEADLINE;
		// Waits until the given track is current and nothing is queued behind it (pendingTrack
		// -1); a deadline turns a hang into a failure.
		while (((Integer) Phone.field(sound, "track")).intValue() != track || !Integer.valueOf(-1).equals(Phone.get("MidiStream", "pendingTrack"))) {
			assertTrue("track " + track + " not played", System.currentTimeMillis() < end);
			Thread.sleep(20);
		}
	}

	@Test
	public void test1HelpScrollsAndAboutOpens() throws Exception {
		// Main menu items are Profiles, Settings, Help, About, Exit, so 2 is Help.
		Phone.menu(2);
		Phone.await(11);
		assertTrue(flag("canScrollDown"));
		assertFalse(flag("canScrollUp"));
		beepsAtEnd(Phone.UP);
		awaitTrack(8);                       // the beep, played with sound on
		// At most 60 presses, so a text that never reports its end fails the assertions below
		// instead of looping forever.
		for (int i = 0; i < 60 && flag("canScrollDown"); i++)
			Phone.press(Phone.DOWN);
		assertTrue(worldTop() < 0);
		assertTrue(flag("canScrollUp"));
		beepsAtEnd(Phone.DOWN);
		Phone.press(Phone.UP);               // one line back
		assertTrue(flag("canScrollDown"));
		// SOFT2 leaves a text for the main menu, stage -10.
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.menu(3);
		Phone.await(12);
		assertTrue(Phone.screen(), Phone.screen().contains("Version 1.0"));
	}

	@Test
	public void test2TrackQueuedBehindPlayingOne() throws Exception {
		Object sound = Phone.get("GameCanvas", "sound");
		Thread.sleep(1500);                  // what opened the text has played
		// Track 9 starts at once because nothing plays; track 7, asked for while 9 plays, is
		// queued in pendingTrack instead of cutting it off.
		Phone.call(sound, "playTrack", Integer.valueOf(9));
		assertEquals(Boolean.TRUE, Phone.get("MidiStream", "playing"));
		Phone.call(sound, "playTrack", Integer.valueOf(7));
		assertEquals(Integer.valueOf(7), Phone.get("MidiStream", "pendingTrack"));
		awaitTrack(7);
	}

	@Test
	public void test3SignDescriptions() throws Exception {
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.profile(0, "01011980", "0800", "22", "666");
		Phone.press(Phone.SOFT2);
		Phone.await(50);
		// The second profile menu item lists the twelve signs; choosing 4 moves down to Leo.
		Phone.choose(1);
		Phone.await(72);
		assertEquals("Aries\nTaurus\nGemini\nCancer\nLeo\nVirgo\nLibra\nScorpio\nSagittarius\nCapricorn\nAquarius\nPisces\n", Phone.screen());
		Phone.choose(4);
		Phone.await(73);
		assertTrue(Phone.screen(), Phone.screen().contains("Leo\n23/07 - 22/08\nFire\n"));
		Phone.press(Phone.SOFT2);
		Phone.await(72);
		Phone.press(Phone.SOFT2);
		Phone.await(50);
	}

	@Test
	public void test4DeleteAllData() throws Exception {
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.menu(1);
		Phone.await(13);
		Phone.choose(1);
		// The stage opened by Delete all; SOFT1 there returns to settings, and the profile list is
		// then empty.
		Phone.await(153);
		Phone.press(Phone.SOFT1);
		Phone.await(13);
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.menu(0);
		Phone.await(14);
		assertEquals("- empty -\n- empty -\n- empty -\n", Phone.screen());
	}

	@Test
	public void test5SoundSettingKeptAfterRestart() throws Exception {
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.menu(1);
		Phone.await(13);
		assertEquals("Sound on\nDelete all\n", Phone.screen());
		// Toggling sound keeps the stage at 13, so a fixed sleep stands in for await.
		Phone.press(Phone.SELECT);
		Thread.sleep(300);
		assertEquals("Sound off\nDelete all\n", Phone.screen());
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.exit();
		// Without clean, the record stores survive, and a later start shows stage 22 rather than
		// the terms.
		Phone.start(false);
		Phone.await(22);
		Phone.press(Phone.SELECT);
		Phone.await(-10);
		Phone.menu(1);
		Phone.await(13);
		assertEquals(Boolean.FALSE, Phone.get("GameCanvas", "soundOn"));
		assertEquals("Sound off\nDelete all\n", Phone.screen());
		// With sound stored as off, no MIDI player was ever made.
		assertNull(Phone.get("MidiStream", "player"));   // nothing played
	}

	@Test
	public void test6ExitAsksFirst() throws Exception {
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		Phone.menu(4);
		Phone.await(152);
		// SOFT2 declines the exit question, so the program keeps running until Phone.exit answers
		// yes.
		Phone.press(Phone.SOFT2);
		Phone.await(-10);
		assertFalse(Phone.ended());
		Phone.exit();
		assertTrue(Phone.ended());
	}
}

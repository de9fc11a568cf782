/*
 * Application entry point that creates one GameCanvas and passes the platform's start, pause and
 * destroy calls on to it.
 */
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
	public static cMIDlet instance;
	public static GameCanvas controller = null;

	public cMIDlet() {
		super();
		instance = this;
		controller = new GameCanvas();
		
	}
	public final void startApp() {
		controller.resumeGame();
	}

	public final void pauseApp() {
		controller.pauseGame();
	}

	public final void destroyApp(boolean unconditional) {
		controller.collectGarbage();
		notifyDestroyed();
	}
}

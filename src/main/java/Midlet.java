import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public final class Midlet extends MIDlet {
	public static boolean paused;
	private static Midlet instance = null;
	public static Display display;

	public Midlet() {
		// getInstance returns null until the system constructs this MIDlet.
		instance = this;
	}

	public void startApp() throws MIDletStateChangeException {
		paused = false;
		// Both startApp and pauseApp set this flag only in play (canvas state 4) with no overlay
		// open; other states are left untouched.
		if (MagicWorldCanvas.screenState == 4 && MagicWorldCanvas.overlayState == 0)
			MagicWorldCanvas.paused = true;

		display = Display.getDisplay(this);
		display.setCurrent(MagicWorldCanvas.getInstance());
	}

	public void pauseApp() {
		paused = true;
		if (MagicWorldCanvas.screenState == 4 && MagicWorldCanvas.overlayState == 0)
			MagicWorldCanvas.paused = true;

		notifyPaused();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
		paused = true;
		notifyDestroyed();
	}

	public static Midlet getInstance() {
		return instance;
	}
}

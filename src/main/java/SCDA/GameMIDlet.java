package SCDA;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet {
	public static GameMIDlet instance; // singleton access
	public static GameMain canvas; // main rendering canvas
	public static long buildId = 1161981756646125696L;

	public GameMIDlet() {
		instance = this; // expose global
		buildId += 1; // bump counter
	}

	/**
	 * startApp also runs on resume from pause. The null check keeps a single canvas and a single
	 * loop thread.
	 */
	public void startApp() {
		if (canvas == null) {
			canvas = new GameMain(); // create canvas only once
			Display.getDisplay(this).setCurrent(canvas); // show canvas
			Thread subThread = new Thread(canvas); // start main loop thread
			subThread.start(); // no need to store in global
		}
	}

	public void pauseApp() {
		notifyPaused(); // tell system app is paused
	}

	/**
	 * Clearing canvas lets a later startApp build a fresh canvas and thread.
	 */
	public void destroyApp(boolean unconditional) {
		Display.getDisplay(this).setCurrent(null); // clear display
		notifyDestroyed(); // tell system app is destroyed
		canvas = null; // drop canvas reference
	}
}

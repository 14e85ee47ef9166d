package SCDA;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public class DisplayController  { // shows the canvas on behalf of the host MIDlet
	static DisplayController instance; // singleton accessor
	static GameMain canvas = null; // current canvas instance
	static Display display = null; // cached display object to avoid repeated lookups
	public static GloftGLMH game; // host MIDlet
	public static long buildId = 1161981756646125696L;

	/**
	 * The display is cached here, so showCanvas looks it up again only after release has cleared
	 * it.
	 */
	public DisplayController(GloftGLMH parent) {
		buildId += 1; // counter bump
		game = parent; // keep host MIDlet
		instance = this; // expose global
		display = Display.getDisplay(game); // cache display once
		canvas = new GameMain(); // create main canvas
		canvas.startThread(); // start background thread
		canvas.host = game; // give canvas access to the host MIDlet
	}

	public void showCanvas() { // raise the canvas onscreen
		if (display == null) { // ensure display is available
			display = Display.getDisplay(game);
		}
		if (canvas == null) { // recreate canvas if it was destroyed
			canvas = new GameMain();
			canvas.startThread(); // start background thread
			canvas.host = game; // inform canvas about host MIDlet
		}
		display.setCurrent(canvas); // make it active
	}

	public void onIdle() {
	}

	/**
	 * game is kept because reloadScreen is called on it, so the constructor must have run. The
	 * flag is ignored.
	 */
	public void release(boolean unconditional) { // cleanup all global refs
		canvas = null;
		display = null;
		instance = null;
		GloftGLMH.loadMode = 2;
		game.reloadScreen();
		System.gc();
	}
}

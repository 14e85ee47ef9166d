/*
 * Keeps one game controller in static fields. The constructor stores the game, gets its Display
 * and builds the GameCanvas2. showScreen makes that canvas current and rebuilds the Display or
 * canvas if destroy cleared them. destroy drops all three before asking the game to reload.
 */
package STFO;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameController {

	static GameController instance;
	static GameCanvas2 controller = null;
	static Display display = null;


	public static GloftGLMH game;


	public static long launchCounter = 2306987691549659413L;
	public static String appVersion;

	public GameController(GloftGLMH game) {
		GameController.game = game;

		instance = this;

		display = Display.getDisplay(GameController.game);
		controller = new GameCanvas2(this);



		// Grows by one for each controller built.
		launchCounter += 1L;
	}

	public void onHide() {
		controller.hideNotify();
	}
	public void showScreen() {
		if (display == null) {
			display = Display.getDisplay(game);
		}


		appVersion = ((MIDlet)game).getAppProperty("MIDlet-Version");

		if (controller == null) {
			controller = new GameCanvas2(this);

			display.setCurrent(controller);
		} else {
			display.setCurrent(controller);
		}
	}


	public void destroy(boolean restartRequest) {
		try {
			controller = null;
			display = null;
			instance = null;


			// loadMode is set before reloadScreen runs, and game is nulled only after that call,
			// since the call goes through it.
			game.loadMode = 2;
			game.reloadScreen();
			game = null;
			System.gc();
		} catch (Exception ex) {
			System.out.println(ex);
		}
	}
}

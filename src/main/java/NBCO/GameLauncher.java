/*
 * Connects the host MIDlet to the game canvas. start creates the shared canvas, shows it and
 * starts its thread, each only if absent, so repeated calls reuse them. exit blanks the display,
 * sets load mode 2 and asks the host to reload its screen.
 */
package NBCO;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public final class GameLauncher {

    public GameLauncher(GloftGLMH midlet) {
        game = midlet;
    }
    public static GloftGLMH game;

    public void start() {
        if (GameCanvas2.instance == null) {
            GameCanvas2.instance = new GameCanvas2();
            GameCanvas2.app = this;
            Display.getDisplay(game).setCurrent(GameCanvas2.instance);
        }
        if (GameCanvas2.gameThread == null) {
            GameCanvas2.gameThread = new Thread(GameCanvas2.instance);
            GameCanvas2.gameThread.start();
        }
    }

    public void logStage() {
        System.out.println("3");
    }

    public void exit(boolean unconditional) {
        Display.getDisplay(game).setCurrent(null);
        GloftGLMH.loadMode = 2;
        game.reloadScreen();
        // Cleared only after reloadScreen, since that call goes through game.
        game = null;
        System.gc();
    }
}

package NBCO;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * NBCO's full-screen canvas. GameLauncher.start shows instance and runs it on gameThread; the
 * loop lasts while app is the midlet's NBCO screen, which GameLauncher.exit ends by reloading
 * the menu.
 */
public class GameCanvas2 extends Canvas implements Runnable {

    public static GameCanvas2 instance;
    public static GameLauncher app;
    public static Thread gameThread;

    // Music worker; it is started here, before showNotify can post to it.
    ThreadLoop music;
    Player player;

    public GameCanvas2() {
        setFullScreenMode(true);
        music = new ThreadLoop();
        music.start(this);
    }

    public void run() {
        while (GameLauncher.game != null && GameLauncher.game.nbcoScreen == app) {
            repaint();
            serviceRepaints();
            try {
                Thread.sleep(66);
            } catch (InterruptedException e) {
            }
        }
        music.cancel();
        instance = null;
        gameThread = null;
    }

    protected void paint(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(0, 0, getWidth(), getHeight());
    }

    protected void showNotify() {
        if (GloftGLMH.ready) {
            music.post(0);
        }
    }

    protected void hideNotify() {
        music.cancel();
    }

    /**
     * Runs on the music worker. Track idx is the resource /NBCO/m<idx>.mid.
     */
    void playMidi(int idx) {
        releaseMidi();
        try {
            player = Manager.createPlayer("".getClass().getResourceAsStream("/NBCO/m" + idx + ".mid"), "audio/midi");
            player.realize();
            player.prefetch();
            player.start();
        } catch (Exception e) {
            releaseMidi();
        }
    }

    void releaseMidi() {
        if (player != null) {
            try {
                player.stop();
            } catch (Exception e) {
            }
            player.close();
            player = null;
        }
    }
}

package stfo;

import harness.Emu;
import launcher.Menu;

import java.util.concurrent.Callable;

/** Steps shared by the STFO tests: the way in from the launcher, STFO's statics and states. */
final class Stfo {

    static final String GC = "STFO.GameCanvas2";

    private Stfo() {
    }

    static int get(String field) throws Exception {
        return ((Number) Emu.get(GC, field)).intValue();
    }

    static long frame() throws Exception {
        return ((Long) Emu.get(GC, "frameCounter")).longValue();
    }

    /** Waits until the field has the value, then until the canvas reads keys (the next step presses one). */
    static void waitFor(final String field, final int value) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(field) == value;
            }
        });
        ready();
    }

    /**
     * Waits until the canvas reads keys again. A new screen drops them in its first frames: setScreen sets
     * phase2 and paint clears the keys while it counts phase2 down, some screens load in their first frame
     * and set phase2 there, and updateMenu (state 27) clears them for 5 frames after seed. Once two frames
     * have ended, the frame that changed the screen and the one after it are over, so phase2 is set if it
     * will be; a key pressed after it is back at 0 is latched and read.
     */
    static void ready() throws Exception {
        final long from = frame();
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return frame() >= from + 2 && get("phase2") == 0
                        && (get("gameState") != 27 || frame() - ((Long) Emu.get(GC, "seed")).longValue() >= 5);
            }
        });
    }

    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            Emu.key(k);
        }
    }

    /** Launcher: sound on, title, row 1 (STFO), its page, play; then STFO boots to its main menu (screen 24). */
    static void toMainMenu() throws Exception {
        Menu.toMainMenu(Emu.LSK);
        Menu.toPlayBuy(1);
        Menu.play();
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Menu.screen() == null && get("gameState") == 3 && get("currentScreen") == 24;
            }
        });
        ready();
    }

    /** Launcher to STFO's quick match, its kick-off, and OK: the kick-off pass. */
    static void quickMatch() throws Exception {
        toMainMenu();
        keys(Emu.FIRE, Emu.FIRE);
        kickOff(5);
        Emu.key(Emu.FIRE);
    }

    /** Launcher to STFO's training, level 0, its load, and OK: the duel against player 4 starts. */
    static void trainingDuel() throws Exception {
        toMainMenu();
        keys(Emu.FIRE, Emu.DOWN, Emu.DOWN, Emu.DOWN, Emu.FIRE);
        waitFor("gameState", 27);
        Emu.key(Emu.FIRE);
        waitFor("gameState", 4);
        kickOff(10);
        Emu.key(Emu.FIRE);
    }

    /** From the load screen (state 4): OK at its last step, then (in a match) the kick-off banner. */
    static void kickOff(int playState) throws Exception {
        waitFor("loadStep", 19);
        Emu.key(Emu.FIRE);
        waitFor("gameState", playState);
        if (playState == 5) Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.get(GC, "needsRedraw2").equals(Boolean.FALSE);
            }
        });
    }

    static Object unit(int i) throws Exception {
        return ((Object[]) Emu.get(GC, "enemies"))[i];
    }

    static int holder() throws Exception {
        return ((Integer) Emu.get(Emu.get(GC, "player"), "lockedTarget")).intValue();
    }
}

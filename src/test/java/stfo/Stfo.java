package stfo;

import harness.Emu;

import java.util.concurrent.Callable;

/** Steps shared by the STFO tests: the way in from the launcher, STFO's statics and states. */
final class Stfo {

    static final String GC = "STFO.GameCanvas2";

    private Stfo() {
    }

    static int get(String field) throws Exception {
        return ((Number) Emu.get(GC, field)).intValue();
    }

    static Object launcher() throws Exception {
        return Emu.get(Emu.get("SellaNia.GloftGLMH", "instance"), "game");
    }

    static void waitLauncher(final int state, long millis) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object s = launcher();
                return s != null && ((Integer) Emu.get(s, "state")).intValue() == state && Emu.current() == s;
            }
        }, millis);
    }

    static void waitFor(final String field, final int value, long millis) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(field) == value;
            }
        }, millis);
    }

    static void keys(int... codes) throws Exception {
        for (int k : codes) {
            Emu.key(k);
        }
    }

    /** Launcher: sound on, title, row 1 (STFO), its page, play; then STFO boots to its main menu (screen 24). */
    static void toMainMenu() throws Exception {
        Emu.start("SellaNia.GloftGLMH");
        waitLauncher(0, 30000);
        Emu.key(Emu.LSK);
        waitLauncher(6, 2000);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return ((Integer) Emu.get(launcher(), "stateTimer")).intValue() > 11;
            }
        }, 5000);
        Emu.key(Emu.FIRE);
        waitLauncher(2, 2000);
        keys(Emu.DOWN, Emu.FIRE);
        waitLauncher(3, 2000);
        Emu.key(Emu.FIRE);
        waitLauncher(9, 2000);
        keys(Emu.LEFT, Emu.FIRE);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return launcher() == null && get("gameState") == 3 && get("currentScreen") == 24;
            }
        }, 30000);
        Thread.sleep(1000);
    }

    /** From the load screen (state 4): OK at its last step, then (in a match) the kick-off banner. */
    static void kickOff(int playState) throws Exception {
        waitFor("loadStep", 19, 30000);
        Emu.key(Emu.FIRE);
        waitFor("gameState", playState, 2000);
        if (playState == 5) Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.get(GC, "needsRedraw2").equals(Boolean.FALSE);
            }
        }, 10000);
    }

    static Object unit(int i) throws Exception {
        return ((Object[]) Emu.get(GC, "enemies"))[i];
    }

    static int holder() throws Exception {
        return ((Integer) Emu.get(Emu.get(GC, "player"), "lockedTarget")).intValue();
    }
}

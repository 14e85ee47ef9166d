package launcher;

import harness.Emu;

import java.util.concurrent.Callable;

/** Steps shared by the launcher tests: the launcher's screen, its state, and the way to the main menu. */
final class Menu {

    private Menu() {
    }

    static Object midlet() throws Exception {
        return Emu.get("SellaNia.GloftGLMH", "instance");
    }

    /** The launcher's current GameScreen (null while a sub-game runs). */
    static Object screen() throws Exception {
        return Emu.get(midlet(), "game");
    }

    static int get(String field) throws Exception {
        return ((Integer) Emu.get(screen(), field)).intValue();
    }

    static void waitState(final int state, long millis) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() != null && get("state") == state;
            }
        }, millis);
    }

    /** Calls one of the MIDlet's lifecycle methods, as the phone's application manager does. */
    static void lifecycle(String name, Object... args) throws Exception {
        Object m = midlet();
        for (java.lang.reflect.Method x : m.getClass().getMethods()) {
            if (x.getName().equals(name)) {
                x.invoke(m, args);
                return;
            }
        }
    }

    /** Intro, the sound question (LSK on, RSK off), the title, then OK: the main menu (state 2). */
    static void toMainMenu(int soundKey) throws Exception {
        Emu.start("SellaNia.GloftGLMH");
        waitState(0, 30000);
        Emu.key(soundKey);
        waitState(6, 2000);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("stateTimer") > 11;
            }
        }, 5000);
        Emu.key(Emu.FIRE);
        waitState(2, 2000);
    }

    /** From the main menu: row r, the carousel on page r, then OK on it: the play/buy screen (state 9). */
    static void toPlayBuy(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        waitState(3, 2000);
        Emu.key(Emu.FIRE);
        waitState(9, 2000);
    }
}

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
        Menu.toMainMenu(Emu.LSK);
        Menu.toPlayBuy(1);
        Menu.play();
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Menu.screen() == null && get("gameState") == 3 && get("currentScreen") == 24;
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

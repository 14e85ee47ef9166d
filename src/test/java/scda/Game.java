package scda;

import harness.Emu;
import launcher.Menu;

import java.util.concurrent.Callable;

/** Steps shared by the SCDA tests: GameMain's state, the player, keys held for a while, the way into a level. */
final class Game {

    static final String GM = "SCDA.GameMain";

    /** Left edge of level 0's two-tile step (tools/make_scda_data.py). */
    static final int STEP = 340;

    private Game() {
    }

    static int get(String field) throws Exception {
        return ((Number) Emu.get(GM, field)).intValue();
    }

    static int timer(int i) throws Exception {
        return ((int[]) Emu.get(GM, "effectTimers"))[i];
    }

    /** The id of the menu row under the cursor. */
    static int item() throws Exception {
        return ((int[]) Emu.get(GM, "currentMenu"))[get("menuCursor")];
    }

    static Object player() throws Exception {
        return Emu.get("SCDA.GameEntity", "player");
    }

    static int player(String field) throws Exception {
        return ((Number) Emu.get(player(), field)).intValue();
    }

    static long frame() throws Exception {
        return ((Long) Emu.get(GM, "frameCount")).longValue();
    }

    static boolean running() throws Exception {
        return ((Boolean) Emu.get(GM, "running")).booleanValue();
    }

    static void until(Callable<Boolean> what) throws Exception {
        Emu.waitFor(what);
    }

    static void waitField(final String field, final int value) throws Exception {
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get(field) == value;
            }
        });
    }

    /** Waits until n frames have ended since the call. A change of screen can set the frame count back to 0: it counts from there. */
    static void frames(final int n) throws Exception {
        final long[] from = {frame()};
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                long f = frame();
                if (f < from[0]) {
                    from[0] = f;
                }
                return f >= from[0] + n;
            }
        });
    }

    /**
     * Waits until GameMain reads keys: two frames have ended since the call (so the frame that changed the
     * screen, and the first one of the new screen, which places the pause menu's cursor, have run), the black
     * frames after showNotify are over (render returns before it samples the keys) and no frame that clears the
     * keys (delayedRedraws) is left.
     */
    static void ready() throws Exception {
        frames(2);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                Object canvas = Emu.current();
                return get("delayedRedraws") == 0 && canvas != null && canvas.getClass().getName().equals(GM)
                        && !((Boolean) Emu.get(canvas, "showingSplash")).booleanValue();
            }
        });
    }

    /** Holds a key down until the condition holds, then lets it go. */
    static void hold(int code, Callable<Boolean> until) throws Exception {
        hold(code, until, Emu.TIMEOUT);
    }

    /** Holds a key down until the condition holds (or the time runs out), then lets it go and waits for the game to see the release. */
    static void hold(int code, Callable<Boolean> until, long millis) throws Exception {
        Object canvas = Emu.current();
        Emu.call(canvas, "keyPressed", code);
        try {
            Emu.waitFor(until, millis);
        } finally {
            Emu.call(canvas, "keyReleased", code);
            // a release can be held back one frame (keyReleased, updateInput): two frames have seen it
            frames(2);
        }
    }

    static Callable<Boolean> playerX(final int from, final int to) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                int x = player("x");
                return x >= from && x <= to;
            }
        };
    }

    static Callable<Boolean> isItem(final int id) {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return item() == id;
            }
        };
    }

    static Callable<Boolean> stopped() {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return !running();
            }
        };
    }

    /** Presses DOWN until the cursor is on the menu row with that id; after each press, waits for the cursor to move. */
    static void toItem(int id) throws Exception {
        for (int i = 0; i < 10 && item() != id; i++) {
            final int cursor = get("menuCursor");
            Emu.key(Emu.DOWN);
            until(new Callable<Boolean>() {
                public Boolean call() throws Exception {
                    return get("menuCursor") != cursor;
                }
            });
        }
        if (item() != id) {
            throw new AssertionError("no menu row " + id);
        }
    }

    /** SCDA on its own (GameMIDlet): the title, then any key: the main menu. */
    static void toMainMenu() throws Exception {
        Emu.start("SCDA.GameMIDlet");
        waitField("screenMode", 2);
        until(shown());
        Emu.key(Emu.FIRE);
        waitField("screenMode", 3);
        until(isItem(1070));
        ready();
    }

    /** From the main menu (cursor on 1070): 1024, the slot menu, slot n (difficulty n), then loading until play. */
    static void startLevel(int slot) throws Exception {
        Emu.key(Emu.UP);
        until(isItem(1024));
        Emu.key(Emu.FIRE);
        until(isItem(1031));
        for (int i = 0; i < slot; i++) {
            Emu.key(Emu.DOWN);
        }
        until(isItem(1031 + slot));
        ready();
        Emu.key(Emu.FIRE);
        waitPlay();
    }

    /** Loading ends in play (screen 4); keys count again once the opening wipe is over. */
    static void waitPlay() throws Exception {
        waitField("screenMode", 4);
        until(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("screenTicks") > 20 && timer(25) <= 0;
            }
        });
    }

    /** The launcher, sound on, its main menu, the SCDA page, play: SCDA's title screen. */
    static void fromLauncher() throws Exception {
        Menu.toMainMenu(Emu.LSK);
        Menu.toPlayBuy(0);
        Menu.play();
        until(shown());
        waitField("screenMode", 2);
        Emu.key(Emu.FIRE);
        waitField("screenMode", 3);
        until(isItem(1070));
        ready();
    }

    static Callable<Boolean> shown() {
        return new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return Emu.current() != null && Emu.current().getClass().getName().equals(GM);
            }
        };
    }

    /** The launcher is back on its SCDA screen (state 4, option 0). */
    static void backInLauncher() throws Exception {
        Menu.waitState(4);
        if (((Number) Emu.get(Menu.screen(), "selectedOption")).intValue() != 0) {
            throw new AssertionError("launcher not on SCDA");
        }
    }

    /** Walks right to x, climbing the step, dropping from it and closing notices and dialogue on the way. */
    static void walkRight(final int target) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (player("x") < target && player("health") > 0) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("stuck at x " + player("x") + " y " + player("y") + " frame " + player("frameId") + " phase " + get("phase"));
            }
            if (get("phase") != 0) {
                Emu.key(Emu.FIRE);
            } else if (player("frameId") == 30) {
                Emu.key(Emu.DOWN);
            } else if (player("x") >= STEP - 15 && player("x") < STEP && player("y") == 219) {
                Emu.key(Emu.UP);
            } else {
                try {
                    hold(Emu.RIGHT, new Callable<Boolean>() {
                        public Boolean call() throws Exception {
                            return player("x") >= target || get("phase") != 0 || player("frameId") == 30
                                    || player("x") >= STEP - 15 && player("x") < STEP && player("y") == 219 && player("velocityX") == 0;
                        }
                    }, 3000);
                } catch (AssertionError e) {
                    // not there yet: look again
                }
            }
            // the game acts on the key before the next look
            frames(2);
        }
    }
}

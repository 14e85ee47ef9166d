package launcher;

import harness.Emu;

import java.util.concurrent.Callable;

/** Steps shared by the tests: the launcher's screen, its state, and the way to the main menu and a sub-game. */
public final class Menu {

    private Menu() {
    }

    static Object midlet() throws Exception {
        return Emu.get("SellaNia.GloftGLMH", "instance");
    }

    /** The launcher's current GameScreen (null while a sub-game runs). */
    public static Object screen() throws Exception {
        return Emu.get(midlet(), "game");
    }

    static int get(String field) throws Exception {
        return ((Integer) Emu.get(screen(), field)).intValue();
    }

    /** Waits until the launcher's screen is shown and in the given state. */
    public static void waitState(final int state) throws Exception {
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() != null && get("state") == state && Emu.current() == screen();
            }
        });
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
    public static void toMainMenu(int soundKey) throws Exception {
        Emu.start("SellaNia.GloftGLMH");
        waitState(0);
        Emu.key(soundKey);
        waitState(6);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return get("stateTimer") > 11;
            }
        });
        Emu.key(Emu.FIRE);
        waitState(2);
    }

    /** Starts the sub-game of the current play/buy screen: focus on the upper button, then OK. */
    public static void play() throws Exception {
        Emu.key(Emu.LEFT);
        Emu.key(Emu.FIRE);
        Emu.waitFor(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return screen() == null;
            }
        });
    }

    /** The launcher's buy/exit: OK, then the URL the MIDlet hands to the device, as MicroEmulator logs it. */
    static String exitUrl() throws Exception {
        final java.io.ByteArrayOutputStream log = new java.io.ByteArrayOutputStream();
        java.io.PrintStream out = System.out;
        System.setOut(new java.io.PrintStream(log, true));
        try {
            Emu.key(Emu.FIRE);
            return Emu.waitFor(new Callable<String>() {
                public String call() throws Exception {
                    java.util.regex.Matcher m = java.util.regex.Pattern.compile("URL: (\\S+)").matcher(log.toString());
                    return m.find() && screen() == null ? m.group(1) : null;
                }
            });
        } finally {
            System.setOut(out);
        }
    }

    /** From the main menu: row r, the carousel on page r, then OK on it: the play/buy screen (state 9). */
    public static void toPlayBuy(int row) throws Exception {
        for (int i = 0; i < row; i++) {
            Emu.key(Emu.DOWN);
        }
        Emu.key(Emu.FIRE);
        waitState(3);
        Emu.key(Emu.FIRE);
        waitState(9);
    }
}

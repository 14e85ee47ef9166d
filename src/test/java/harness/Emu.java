package harness;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the built suite jar in MicroEmulator (headless, memory RMS) inside this JVM. */
public final class Emu {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;

    /**
     * How long a wait may take before it fails: generous, so that a busy machine does not fail a step
     * that is only slow. A wait ends as soon as its condition holds, so this does not slow the tests.
     */
    public static final long TIMEOUT = 30000;

    private static ClassLoader loader;

    private Emu() {
    }

    /** Starts one MIDlet of the built suite, with the suite's jad properties. */
    public static MIDlet start(String midlet) throws Exception {
        List<String> args = new ArrayList<String>();
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add("240");
        args.add("320");
        String jar = System.getProperty("suite.jar", "target/suite.jar");
        args.add("--classpath");
        args.add(jar);
        args.add(midlet);
        args.add("--propertiesjad");
        args.add(jar.replaceAll("\\.jar$", ".jad"));
        Headless.main(args.toArray(new String[0]));
        MIDlet m = waitFor(new Callable<MIDlet>() {
            public MIDlet call() {
                return MIDletBridge.getCurrentMIDlet();
            }
        });
        loader = m.getClass().getClassLoader();
        return m;
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    public static Class<?> cls(String name) throws Exception {
        return Class.forName(name, true, loader);
    }

    public static Object get(String cls, String field) throws Exception {
        return field(cls(cls), field).get(null);
    }

    public static Object get(Object obj, String field) throws Exception {
        return field(obj.getClass(), field).get(obj);
    }

    public static void set(String cls, String field, Object value) throws Exception {
        field(cls(cls), field).set(null, value);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    public static Displayable current() {
        return Display.getDisplay(midlet()).getCurrent();
    }

    /** Presses and releases a key on the current canvas, then waits a few frames. */
    public static void key(int code) throws Exception {
        Displayable d = current();
        call(d, "keyPressed", code);
        Thread.sleep(150);
        call(d, "keyReleased", code);
        Thread.sleep(150);
    }

    /** Calls a canvas key method (keyPressed, keyReleased, keyRepeated) with a key code. */
    public static void call(Object target, String name, int code) throws Exception {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, int.class);
                m.setAccessible(true);
                m.invoke(target, code);
                return;
            } catch (NoSuchMethodException e) {
                // look in the superclass
            }
        }
    }

    /** Polls until the value is non-null and not false, for up to TIMEOUT. */
    public static <T> T waitFor(Callable<T> what) throws Exception {
        return waitFor(what, TIMEOUT);
    }

    /** Polls until the value is non-null and not false, for up to the given time. */
    public static <T> T waitFor(Callable<T> what, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            T v = what.call();
            if (v != null && !Boolean.FALSE.equals(v)) {
                return v;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(50);
        }
    }
}

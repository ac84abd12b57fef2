package SellaNia;

import java.io.File;
import java.lang.reflect.Field;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: starts the built jar through its JAD in MicroEmulator's headless mode, on a 240x432
 * touch device with the MIDlet class loader, then presses keys, taps and reads the program's own
 * fields (its classes live in the MIDlet class loader, so they are read by reflection).
 */
final class Phone {
    private Phone() {}

    static void start() {
        String jad = new File(System.getProperty("jad", "target/GloftGLMH.jad")).toURI().toString();
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "432", jad});
        waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != null, 10000);
    }

    static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    static Class<?> type(String name) {
        try {
            return Class.forName(name, true, midlet().getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        for (; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** A static field of the program's class named, or a field of an object. */
    static Object get(Object classNameOrObject, String name) {
        try {
            if (classNameOrObject instanceof String)
                return field(type((String) classNameOrObject), name).get(null);
            return field(classNameOrObject.getClass(), name).get(classNameOrObject);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int getInt(Object classNameOrObject, String name) {
        return ((Number) get(classNameOrObject, name)).intValue();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static Displayable current() {
        return display().getCurrent();
    }

    /** Holds the key for a few frames, so frame loops that sample key state see it. */
    static void key(int code) {
        display().keyPressed(code);
        sleep(200);
        display().keyReleased(code);
        sleep(200);
    }

    static void tap(int x, int y) {
        display().pointerPressed(x, y);
        sleep(200);
        display().pointerReleased(x, y);
        sleep(200);
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitFor(String what, Check check, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.ok())
                    return;
            } catch (Exception e) {
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}

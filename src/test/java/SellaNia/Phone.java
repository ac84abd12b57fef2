package SellaNia;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;

/**
 * Test helper: starts the built jar through its JAD in MicroEmulator's headless mode, on a 240x432
 * touch device with the MIDlet class loader, then presses keys, taps and reads the program's own
 * fields (its classes live in the MIDlet class loader, so they are read by reflection).
 */
final class Phone {
    private Phone() {}

    private static final String JAD = new File(System.getProperty("jad", "target/GloftGLMH.jad")).toURI().toString();

    /** The URLs the program handed to platformRequest, in order. */
    static final java.util.List<String> requests = new Vector<>();

    private static boolean started;

    /** Starts the MIDlet, or starts it again when an earlier test of this JVM started it. */
    static void boot() {
        if (started)
            restart();
        else
            start();
    }

    static void start() {
        started = true;
        Message.addListener((level, title, text, e) -> {
            if (text != null && text.contains("http"))
                requests.add(text.substring(text.indexOf("http")));
        });
        Headless.main(new String[] {"--rms", "memory", "--resizableDevice", "240", "432", JAD});
        waitFor("the MIDlet to start", () -> type("SellaNia.GloftGLMH") != null && current() != null, 10000);
    }

    /**
     * Ends the MIDlet and starts it again from the emulator's own launcher list, as a person does,
     * so the record stores are kept.
     */
    static void restart() {
        MIDlet old = midlet();
        try {
            Common.openMIDletUrlSafe(JAD);
        } catch (IndexOutOfBoundsException e) {
            // The emulator closes the old MIDlet's players by index while a player that has just
            // ended closes itself (its listener) on its own thread, so the list can shrink under
            // it; opening again closes the rest.
            Common.openMIDletUrlSafe(JAD);
        }
        waitFor("the emulator's launcher list", () -> current() instanceof List && ((List) current()).size() > 0, 10000);
        List list = (List) current();
        list.setSelectedIndex(0, true);
        display().commandAction(List.SELECT_COMMAND, list);
        waitFor("the MIDlet to start again", () -> midlet() != old && type("SellaNia.GloftGLMH") != null
                && current() != null && !(current() instanceof List), 10000);
    }

    /** True once the MIDlet has ended and the emulator shows its own launcher. */
    static boolean exited() {
        return !midlet().getClass().getName().equals("SellaNia.GloftGLMH");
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
            } catch (Exception | AssertionError e) {
            }
            sleep(50);
        }
        throw new AssertionError("timed out waiting for " + what);
    }
}

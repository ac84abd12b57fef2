/*
 * Checks the launcher's first run, from the splash (1) through the language list (13) and the
 * sound question (0) to the carousel (20). It also checks that showError's form hands the display
 * back through its command.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

public class LauncherStartTest {
    @Test
    public void firstRunGoesFromSplashThroughLanguageAndSoundToTheCarousel() {
        Phone.boot();
        assertEquals("SellaNia.GameState", Phone.current().getClass().getName());
        assertEquals(1, Launcher.state());
        Launcher.waitState(13);
        // Confirming the first language sets pendingUrl to SP.
        Phone.key(Launcher.FIRE);
        Launcher.waitState(0);
        assertEquals("SP", Phone.get("SellaNia.GloftGLMH", "pendingUrl"));
        // Up moves the sound question to yes, so started becomes true.
        Phone.key(Launcher.UP);
        Phone.key(Launcher.FIRE);
        Launcher.waitState(20);
        assertEquals(true, Phone.get("SellaNia.GloftGLMH", "started"));
        // A key with no meaning on the carousel is ignored.
        int stage = Phone.getInt(Launcher.screen(), "stageIndex");
        // The character '9' is passed as key code 57.
        Phone.key('9');
        assertEquals(20, Launcher.state());
        assertEquals(stage, Phone.getInt(Launcher.screen(), "stageIndex"));
    }

    @Test
    public void showErrorShowsAFormWhoseCommandReturnsToTheScreen() throws Exception {
        Launcher.toCarousel(false);
        Object screen = Phone.current();
        // showError is static, so it is invoked with a null receiver.
        Phone.type("SellaNia.GloftGLMH").getMethod("showError", String.class, Throwable.class, String.class)
                .invoke(null, "Error", new RuntimeException("broken"), " at test");
        Phone.waitFor("the error form", () -> Phone.current() instanceof Form, 5000);
        Form form = (Form) Phone.current();
        assertTrue(form.get(0).toString().length() > 0);
        // getCommands is not public on Displayable, so reflection opens it; the error form's first
        // command closes the form.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        Command close = (Command) ((Vector<?>) commands.invoke(form)).elementAt(0);
        Phone.display().commandAction(close, form);
        Phone.waitFor("the screen again", () -> Phone.current() == screen, 5000);
        // The launcher keeps the same screen object through the error.
        assertSame(screen, Launcher.screen());
    }
}

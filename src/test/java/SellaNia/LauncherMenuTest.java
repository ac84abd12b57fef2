/*
 * Walks the launcher's menu, opened with the left soft key from the carousel, through its entries.
 * It also calls the private text wrap by reflection.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

public class LauncherMenuTest {
    /**
     * Opens the menu (screen 11) and confirms the entry that index steps down to; entry 0 returns
     * to the carousel.
     */
    private static void menuItem(int index) {
        Phone.key(Launcher.LEFT_SOFT);
        Launcher.waitState(11);
        for (int i = 0; i < index; i++)
            Phone.key(Launcher.DOWN);
        Phone.key(Launcher.FIRE);
    }

    @Test
    public void menuOffersContinueLanguageSoundAboutAndExit() {
        Launcher.toCarousel(true);
        menuItem(0);
        Launcher.waitState(20);
        menuItem(2);
        Launcher.waitState(22);
        // The sound list is stepped until menuSel is 1, and confirming that entry turns sound off,
        // as the started flag then shows.
        while (Phone.getInt(Launcher.screen(), "menuSel") != 1)
            Phone.key(Launcher.DOWN);
        Phone.key(Launcher.FIRE);
        Launcher.waitState(11);
        assertEquals(false, Phone.get("SellaNia.GloftGLMH", "started"));
        Phone.key(Launcher.RIGHT_SOFT);
        Launcher.waitState(20);
        menuItem(1);
        Launcher.waitState(25);
        // The second language entry sets pendingUrl to BR and returns to the menu.
        Phone.key(Launcher.DOWN);
        Phone.key(Launcher.FIRE);
        Launcher.waitState(11);
        assertEquals("BR", Phone.get("SellaNia.GloftGLMH", "pendingUrl"));
        Phone.key(Launcher.DOWN);
        Phone.key(Launcher.DOWN);
        Phone.key(Launcher.DOWN);
        Phone.key(Launcher.FIRE);
        Launcher.waitState(23);
        // Screen 23 is left with the right soft key, back to the menu.
        Phone.key(Launcher.RIGHT_SOFT);
        Launcher.waitState(11);
        Phone.key(Launcher.UP);
        Phone.key(Launcher.FIRE);
        Launcher.waitState(24);
        // The confirmation starts on "No": the first item ends the program.
        Phone.key(Launcher.UP);
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the MIDlet to end", Phone::exited, 20000);
    }

    /** The wrap for the launcher's pages keeps a word wider than the line whole, on a line of its own. */
    @Test(timeout = 60000)
    public void aWordWiderThanTheLineIsKeptWholeOnItsOwnLine() throws Exception {
        Launcher.toCarousel(true);
        Method wrap = Launcher.screen().getClass().getDeclaredMethod("wrapTextToWidth", String.class, int.class);
        wrap.setAccessible(true);
        // Sixty NUL characters replaced by W give a 60-letter word, too wide for a line of 235.
        String word = new String(new char[60]).replace('\0', 'W');
        assertEquals("a b\n" + word + "\nc", wrap.invoke(Launcher.screen(), "a b " + word + " c", 235));
    }
}

package SellaNia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LauncherLanguageTest {
    @Test
    public void theChosenLanguageIsSavedAndARestartSkipsTheList() {
        Phone.boot();
        Launcher.waitState(13);
        Phone.key(Launcher.DOWN);
        Phone.key(Launcher.FIRE);
        Launcher.waitState(0);
        assertEquals("BR", Phone.get("SellaNia.GloftGLMH", "pendingUrl"));
        Phone.restart();
        // No key is pressed: only the language saved in "jb" takes the new run past the list.
        Launcher.waitState(0);
        assertEquals("BR", Phone.get("SellaNia.GloftGLMH", "pendingUrl"));
        assertEquals(1, Phone.getInt("SellaNia.GloftGLMH", "savedState"));
    }
}

package SellaNia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
    @Test
    public void midletMakesTheLauncherCurrentAndPaintsAFrame() {
        Phone.start();
        Phone.waitFor("GameState to be current", () -> Phone.current() == Phone.get("SellaNia.GloftGLMH", "currentScreen"), 10000);
        assertEquals("SellaNia.GameState", Phone.current().getClass().getName());
        Object screen = Phone.current();
        Phone.waitFor("a painted frame", () -> Phone.getInt(screen, "frameCounter") > 0, 10000);
    }
}

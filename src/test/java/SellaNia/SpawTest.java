package SellaNia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;
import org.junit.Test;

public class SpawTest {
    @Test
    public void secondGameStartsItsLoopAndQuitReturnsToTheLauncher() throws Exception {
        Phone.start();
        Phone.waitFor("GameState to be current", () -> Phone.current() == Phone.get("SellaNia.GloftGLMH", "currentScreen"), 10000);
        Phone.type("SellaNia.GloftGLMH").getMethod("showSecondScreen").invoke(Phone.get("SellaNia.GloftGLMH", "instance"));
        Phone.waitFor("the SPAW canvas", () -> Phone.current() == Phone.get("app.game.GameMenu", "canvas"), 10000);
        assertEquals("app.game.GameScreen", Phone.current().getClass().getName());
        int frames = Phone.getInt("app.game.GameCanvas", "frameCount");
        Phone.waitFor("the loop to paint", () -> Phone.getInt("app.game.GameCanvas", "frameCount") > frames + 2, 10000);

        Method quit = Phone.type("app.game.GameMenu").getDeclaredMethod("quit");
        quit.setAccessible(true);
        quit.invoke(Phone.get("app.game.GameMenu", "instance"));
        Phone.waitFor("GameState to be current again", () -> Phone.current() == Phone.get("SellaNia.GloftGLMH", "currentScreen"), 10000);
        assertEquals("SellaNia.GameState", Phone.current().getClass().getName());
        assertEquals(-1, Phone.getInt("app.game.GameCanvas", "running"));
        assertEquals(null, Phone.get("app.game.GameMenu", "canvas"));
    }
}

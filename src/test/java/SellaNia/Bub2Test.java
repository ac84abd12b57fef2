package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class Bub2Test {
    @Test
    public void shutdownReturnsToTheLauncherAndASecondStartBuildsANewCanvas() throws Exception {
        Phone.start();
        Phone.waitFor("GameState to be current", Launcher::isCurrent, 10000);
        Launcher.show("showFourthScreen");
        Object first = Phone.get("game.GameHost", "canvas");
        assertNotNull(first);

        Phone.type("game.GameHost").getMethod("shutdown").invoke(null);
        assertEquals(-1, Phone.getInt("game.GameScreen", "exitCode"));
        assertNull(Phone.get("game.GameHost", "canvas"));
        Phone.waitFor("GameState to be current again", Launcher::isCurrent, 10000);

        Launcher.show("showFourthScreen");
        assertNotNull(Phone.get("game.GameHost", "canvas"));
        assertNotSame(first, Phone.get("game.GameHost", "canvas"));
    }
}

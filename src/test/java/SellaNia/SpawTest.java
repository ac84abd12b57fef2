package SellaNia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import org.junit.Test;

public class SpawTest {
    @Test
    public void secondGameStartsItsLoopAndQuitReturnsToTheLauncher() throws Exception {
        Phone.start();
        Phone.waitFor("GameState to be current", Launcher::isCurrent, 10000);
        Launcher.show("showSecondScreen");
        Phone.waitFor("the SPAW canvas", () -> Phone.current() == Phone.get("app.game.GameMenu", "canvas"), 10000);
        assertEquals("app.game.GameScreen", Phone.current().getClass().getName());
        int frames = Phone.getInt("app.game.GameCanvas", "frameCount");
        Phone.waitFor("the loop to paint", () -> Phone.getInt("app.game.GameCanvas", "frameCount") > frames + 2, 10000);
        // An exception in a frame stops the loop (running -1) after it has painted.
        assertEquals(0, Phone.getInt("app.game.GameCanvas", "running"));

        Method quit = Phone.type("app.game.GameMenu").getDeclaredMethod("quit");
        quit.setAccessible(true);
        quit.invoke(Phone.get("app.game.GameMenu", "instance"));
        Phone.waitFor("GameState to be current again", Launcher::isCurrent, 10000);
        assertEquals("SellaNia.GameState", Phone.current().getClass().getName());
        assertEquals(-1, Phone.getInt("app.game.GameCanvas", "running"));
        assertEquals(null, Phone.get("app.game.GameMenu", "canvas"));
    }

    private static Object call(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void pathFinderGoesAroundWallsAndListsTheTargetFirst() throws Exception {
        // 5 x 3 grid, 1 = wall:  . 1 . . .  /  . 1 . 1 .  /  . . . 1 .
        byte[] grid = {0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0, 0, 1, 0};
        Constructor<?> c = Class.forName("app.game.Camera").getDeclaredConstructor();
        c.setAccessible(true);
        Object finder = c.newInstance();
        call(finder, "setup", 5, 3, grid, 10, 14, 0, 4);
        call(finder, "findPath", 0, 0, 1, 4, 2);
        assertEquals(10, call(finder, "pathLength"));
        assertEquals(4, call(finder, "stepX", 0));
        assertEquals(2, call(finder, "stepY", 0));
        assertEquals(0, call(finder, "stepX", 9));
        assertEquals(1, call(finder, "stepY", 9));
        assertEquals(2, call(finder, "stepX", 4));
        assertEquals(0, call(finder, "stepY", 4));
        grid[9] = 1;
        call(finder, "findPath", 0, 0, 1, 4, 2);
        assertEquals(0, call(finder, "pathLength"));
    }
}

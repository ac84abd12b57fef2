/*
 * Tests drive the running game through the Phone helper, which reads fields by class and field
 * name, sends keys and waits on conditions with timeouts. One test goes from the launcher carousel
 * into the game, sees the title, checks that the frame counter advances, opens the main menu,
 * quits, and checks that the launcher is current and the game's fields are reset. The other test
 * builds an app.game.Camera through reflection and checks its path search on a small grid.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import org.junit.Test;

public class SpawTest {
    static int screenState() {
        return Phone.getInt("app.game.GameScreen", "screenState");
    }

    /** From the launcher's carousel, the second game's page and its play button. */
    static Object startGame() {
        // RIGHT is pressed only while stageIndex is not 1, and the index is read again afterwards,
        // so repeated checks move to the second page without going past it.
        Phone.waitFor("the second game's page", () -> {
            if (Phone.getInt(Launcher.screen(), "stageIndex") != 1)
                Phone.key(Launcher.RIGHT);
            return Phone.getInt(Launcher.screen(), "stageIndex") == 1;
        }, 10000);
        Launcher.choose(0);
        // The null check matters because while neither value is set both would be null, and the
        // equality alone would pass too early.
        Phone.waitFor("the SPAW canvas", () -> Phone.current() != null && Phone.current() == Phone.get("app.game.GameMenu", "canvas"), 10000);
        return Phone.current();
    }

    @Test
    public void theCarouselStartsTheGameWhoseLoopPaintsAndItsQuitReturnsToTheLauncher() throws Exception {
        Launcher.toCarousel(false);
        assertEquals("app.game.GameScreen", startGame().getClass().getName());
        // Loading runs scripts 0 to 3 and ends on the title (screen 3); a key opens the main menu
        // (screen 4, menu 0). The loop paints all along.
        Phone.waitFor("the title", () -> screenState() == 3, 20000);
        // The count is taken before waiting, so the loop has to paint more than two new frames.
        int frames = Phone.getInt("app.game.GameCanvas", "frameCount");
        Phone.waitFor("the loop to paint", () -> Phone.getInt("app.game.GameCanvas", "frameCount") > frames + 2, 10000);
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the main menu", () -> screenState() == 4 && Phone.getInt("app.game.GameScreen", "commandCount") == 0, 10000);
        assertEquals(0, Phone.getInt("app.game.GameCanvas", "running"));

        // The main menu's first item (command 106) quits: screen 99, then 33, and the launcher.
        Phone.key(Launcher.FIRE);
        Phone.waitFor("GameState to be current again", Launcher::isCurrent, 10000);
        assertEquals(33, screenState());
        assertEquals(-1, Phone.getInt("app.game.GameCanvas", "running"));
        assertEquals(null, Phone.get("app.game.GameMenu", "canvas"));
    }

    /**
     * Picks the first declared method with a matching name and argument count, ignoring parameter
     * types; invoke unboxes the boxed int arguments.
     */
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
        // Route from (0,0) to (4,2): down to (0,2), right to (2,2), up to (2,0), right to (4,0),
        // then down to (4,2), which is 10 steps. Steps are listed from the target back, so step 4
        // is (2,0) and step 9 is (0,1).
        assertEquals(10, call(finder, "pathLength"));
        assertEquals(4, call(finder, "stepX", 0));
        assertEquals(2, call(finder, "stepY", 0));
        assertEquals(0, call(finder, "stepX", 9));
        assertEquals(1, call(finder, "stepY", 9));
        assertEquals(2, call(finder, "stepX", 4));
        assertEquals(0, call(finder, "stepY", 4));
        // Index 9 is row 1, column 4, which is cell (4,1). With (3,2) already a wall, this cuts
        // off the target, so no path is found.
        grid[9] = 1;
        call(finder, "findPath", 0, 0, 1, 4, 2);
        assertEquals(0, call(finder, "pathLength"));
    }
}

/*
 * Checks what the launcher does after the second game on its carousel quits: the game's ready
 * flag, set through reflection just before the quit, decides whether the launcher shows its
 * after-game screen or opens a link and ends.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

public class AfterGameTest {
    /** Plays the second game, then leaves it with its own quit, which ends in restoreSavedGame. */
    private static void playAndEndAGame(boolean buyChosen) throws Exception {
        Launcher.toCarousel(false);
        Phone.key(Launcher.RIGHT);
        Phone.waitFor("the second game's page", () -> Phone.getInt(Launcher.screen(), "stageIndex") == 1, 5000);
        Launcher.choose(0);
        Phone.waitFor("the second game's canvas", () -> Phone.current() != null && Phone.current() == Phone.get("app.game.GameMenu", "canvas"), 10000);
        // Stands for a buy chosen inside the game, and must be set before quit, since the launcher
        // reads it afterwards.
        Phone.type("SellaNia.GloftGLMH").getField("ready").set(null, buyChosen);
        Object game = Phone.get("app.game.GameMenu", "instance");
        // quit is declared, not public, so setAccessible is needed before it can be invoked.
        Method quit = game.getClass().getDeclaredMethod("quit");
        quit.setAccessible(true);
        quit.invoke(game);
    }

    @Test
    public void theAfterGameScreenQuitsOnTheRightSoftKey() throws Exception {
        playAndEndAGame(false);
        Launcher.waitState(4);
        assertEquals(1, Phone.getInt(Launcher.screen(), "stageIndex"));
        // Counting the requests before the key lets the test prove that quitting opened no link.
        int links = Phone.requests.size();
        Phone.key(Launcher.RIGHT_SOFT);
        Phone.waitFor("the MIDlet to end", Phone::exited, 20000);
        assertEquals(links, Phone.requests.size());
    }

    @Test
    public void aBuyChosenInTheGameGoesStraightToItsLink() throws Exception {
        playAndEndAGame(true);
        Phone.waitFor("the link", () -> Phone.requests.contains("http://localhost/SPAW"), 10000);
        Phone.waitFor("the MIDlet to end", Phone::exited, 20000);
        assertTrue(Phone.requests.contains("http://localhost/SPAW"));
    }
}

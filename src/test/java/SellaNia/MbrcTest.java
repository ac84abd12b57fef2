package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MbrcTest {
    static final String GC = "app.puzzle.GameCanvas";
    static final String DES = "app.puzzle.DateEntryScreen";
    static final int FIRE = -5;

    /** The state at the head of GameCanvas's queue. */
    static int state() {
        return ((int[]) Phone.get(GC, "stateQueue"))[Phone.getInt(GC, "queueHead")];
    }

    static void waitState(int s) {
        Phone.waitFor("state " + s, () -> state() == s, 15000);
    }

    /** Starts the MIDlet and the third game as the launcher does. */
    static void startGame() throws Exception {
        Phone.start();
        Phone.waitFor("GameState to be current", () -> Phone.current() == Phone.get("SellaNia.GloftGLMH", "currentScreen"), 10000);
        Phone.type("SellaNia.GloftGLMH").getMethod("showThirdScreen").invoke(Phone.get("SellaNia.GloftGLMH", "instance"));
        Phone.waitFor("the MBRC canvas", () -> Phone.current() == Phone.get("app.puzzle.GameScreen", "gameCanvas"), 10000);
    }

    @Test
    public void startRunsLogoThenTheSoundPromptOnTheRealHandlers() throws Exception {
        startGame();
        assertEquals(GC, Phone.current().getClass().getName());
        // logo (3), loader (0), setup (2), then the sound prompt (55): message page, then the question
        waitState(55);
        assertEquals(215, Phone.getInt(DES, "hiScore"));
        Phone.waitFor("the question page", () -> Phone.getInt(DES, "cursorIndex") == 1, 10000);
        assertEquals(false, Phone.get(GC, "soundEnabled"));
        Phone.key(FIRE);
        waitState(5);
        assertTrue((Boolean) Phone.get(GC, "soundEnabled"));
    }
}

package SellaNia;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** BUB2's play, entered from the launcher's carousel as a person does. */
public class Bub2PlayTest {
    static final String GS = Bub2MenuTest.GS;

    static int state() {
        return Bub2MenuTest.state();
    }

    /** Through the loading screen (a key past its tip) to the state. */
    static void through(int next) {
        Phone.waitFor("state " + next, () -> {
            if (state() == 4 && (Boolean) Phone.get(GS, "paused2"))
                Phone.key(Launcher.FIRE);
            return state() == next;
        }, 30000);
    }

    @Test
    public void playOpensTheWorldChoiceWithTheWalkerOnTheFirstWorldOnly() {
        Bub2MenuTest.toMenu(false);
        Bub2MenuTest.choose(62);
        Bub2MenuTest.waitState(22);
        Phone.key(Launcher.FIRE);
        through(20);
        assertEquals(0, Phone.getInt(GS, "levelIndex2"));
        // a new game has one world open: the walker stays on it
        Phone.key(Launcher.RIGHT);
        Phone.sleep(500);
        assertEquals(0, Phone.getInt(GS, "levelIndex2"));
        assertEquals(0, Phone.getInt(GS, "animState"));
    }

    @Test
    public void aPlainLevelOpensWithItsBubblesAndNoBoss() {
        Bub2MenuTest.toMenu(true);
        Bub2MenuTest.choose(76);
        Bub2MenuTest.waitState(8);
        Phone.key(Launcher.FIRE);
        through(17);
        // the header's game mode (0, plain), no boss code, and the level's bubbles placed
        assertEquals(0, Phone.getInt(GS, "gameMode"));
        assertEquals(-1, Phone.getInt(GS, "difficulty3"));
        Phone.waitFor("the level's bubbles", () -> Phone.getInt("game.Bubble", "bubbleCount") > 0, 5000);
    }
}

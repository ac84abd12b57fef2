package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tests share the emulator's record stores, so the first play (no profile yet) runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MbrcTest {
    static final String GC = "app.puzzle.GameCanvas";
    static final String DES = "app.puzzle.DateEntryScreen";
    static final int FIRE = -5;

    /** The state at the head of GameCanvas's queue. */
    static int state() {
        return ((int[]) Phone.get(GC, "stateQueue"))[Phone.getInt(GC, "queueHead")];
    }

    static void waitState(int s) {
        waitState(s, () -> {}, 15000);
    }

    /** Waits for state s, doing step (a key press, say) before each look. */
    static void waitState(int s, Runnable step, long ms) {
        try {
            Phone.waitFor("state " + s, () -> {
                step.run();
                return state() == s;
            }, ms);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", in state " + state() + " at " + stage());
        }
    }

    /** Starts the MIDlet and, from the launcher's carousel, the third game. */
    static void startGame() throws Exception {
        Launcher.toCarousel(false);
        Phone.waitFor("the third game's page", () -> {
            if (Phone.getInt(Launcher.screen(), "stageIndex") != 2)
                Phone.key(Launcher.RIGHT);
            return Phone.getInt(Launcher.screen(), "stageIndex") == 2;
        }, 10000);
        Launcher.choose(0);
        Phone.waitFor("the MBRC canvas", () -> Phone.current() == Phone.get("app.puzzle.GameScreen", "gameCanvas"), 10000);
    }

    static int stage() {
        return Phone.getInt(GC, "gameStage");
    }

    static byte save(int index) {
        return ((byte[]) Phone.get(GC, "saveData"))[index];
    }

    /** The saved name, save bytes 16 to 30, each a character less 32. */
    static String name() {
        String name = "";
        for (int i = 16; i < 31 && save(i) != 0; i++)
            name += (char) (save(i) + 32);
        return name;
    }

    /** Holds a key long enough for the canvas to see it repeat. */
    static void hold(int code, long ms) {
        Phone.display().keyPressed(code);
        Phone.sleep(ms);
        Phone.display().keyReleased(code);
        Phone.sleep(200);
    }

    /** The sound prompt (state 55): its message page, then its question page. */
    static void toQuestion() {
        waitState(55);
        Phone.waitFor("the message page", () -> Phone.getInt(DES, "cursorIndex") == 0, 10000);
        Phone.waitFor("the question page", () -> Phone.getInt(DES, "cursorIndex") == 1, 10000);
    }

    /** From the start of the game through the sound prompt (sound on) and the title to the menu. */
    static void toMenu() throws Exception {
        toMenu(true);
    }

    /** The prompt starts on its second choice, No; a move goes to Yes. */
    static void toMenu(boolean sound) throws Exception {
        startGame();
        promptToMenu(sound);
    }

    static void promptToMenu(boolean sound) {
        toQuestion();
        if (sound)
            Phone.key(-1);
        Phone.key(FIRE);
        waitState(5);
        assertEquals(sound, Phone.get(GC, "soundEnabled"));
        titleToMenu();
    }

    /** From the title to the menu, through the first play when no profile is saved. */
    static void titleToMenu() {
        // the title takes keys once its own intro has run
        // (with no profile the main screen goes on to the tour within two frames)
        Phone.waitFor("the title left", () -> {
            if (state() == 5)
                press(FIRE);
            return state() != 5;
        }, 15000);
        if (save(16) == 0)
            firstPlay();
        // the first visit shows a greeting (sub-screen 14) before the menu (1)
        Phone.waitFor("the menu", () -> {
            if (stage() != 1)
                press(FIRE);
            return stage() == 1;
        }, 15000);
    }

    /**
     * With no name saved the menu runs the tour: its five games, each answered (digit keys and
     * fire) until it ends, then its result (141), then the profile wizard (44).
     */
    static void firstPlay() {
        boolean[] answered = new boolean[20];
        int[] digit = {0};
        Phone.waitFor("the tour's result", () -> {
            int game = state();
            if (game >= 15 && game <= 19) {
                Phone.key(49 + digit[0]++ % 9);
                Phone.key(FIRE);
                answered[game] |= Phone.getInt(GC, "correctHits") + Phone.getInt(GC, "wrongHits") > 0;
            } else if (game == 101) {
                Phone.key(FIRE);
            }
            return state() == 141;
        }, 200000);
        for (int game = 15; game <= 19; game++)
            assertTrue("an answer in game " + game, answered[game]);
        // FIRE through the result's pages (141) until the wizard: the bars take it once filled and,
        // after 8 right answers, the picture page three times
        waitState(44, () -> {
            if (state() == 141)
                Phone.key(FIRE);
        }, 30000);
        // the name: confirmed empty (the left soft key) it stays on the name step
        Phone.waitFor("the name step", () -> stage() == 1, 5000);
        Phone.key(-6);
        Phone.sleep(300);
        assertEquals(1, stage());
        for (int k : new int[] {54, 50, 56})
            Phone.key(k);
        Phone.key(-6);
        // the choice: moved to the second and confirmed
        Phone.waitFor("the choice step", () -> stage() == 3, 5000);
        Phone.key(-2);
        Phone.key(FIRE);
        // the date, one digit a cursor position: month and day (in the language's order), year;
        // the first two digits tapped on the pad (0, then 5), the others keyed
        Phone.waitFor("the date step", () -> stage() == 5, 5000);
        Phone.tap(120, 250);
        Phone.tap(120, 152);
        for (int k : new int[] {48, 53, 50, 48, 48, 48})
            Phone.key(k);
        Phone.key(-6);
        waitState(6);
        assertEquals("mat", name());
        assertEquals(1, save(31));
        assertEquals(5, save(34));
        assertEquals(5, save(35));
    }

    @Test
    public void aFirstPlayRunsTheTourAndTheWizardAndARestartReadsTheProfileBack() throws Exception {
        toMenu();
        assertEquals("the tour's last pair", 4, Phone.getInt(DES, "lastTouch"));
        // a restart: the menu's greeting text carries the saved name
        startGame();
        toQuestion();
        Phone.key(FIRE);
        Phone.waitFor("the greeting", () -> {
            if (state() == 5)
                press(FIRE);
            return state() == 6 && stage() == 14;
        }, 15000);
        assertTrue(((String[]) Phone.get(GC, "labelTexts"))[3].endsWith("mat"));
    }

    @Test
    public void dailyTestRunsTheFiveGamesAndSavesTheDay() throws Exception {
        toMenu();
        // the menu's key sequence 1 3 6 9 turns on the cheat that lets digit 0 end a game's time
        for (int k : new int[] {49, 51, 54, 57})
            Phone.key(k);
        assertTrue((Boolean) Phone.get(GC, "cheatEnabled"));
        choose(1);
        // each game: a digit key (a block's, a count, or a move) and fire until an answer is
        // scored, then digit 0 held to end its time
        boolean[] answered = new boolean[20];
        int[] digit = {0};
        Phone.waitFor("the day's result", () -> {
            int game = state();
            if (game >= 15 && game <= 19) {
                if (!answered[game]) {
                    Phone.key(49 + digit[0]++ % 9);
                    Phone.key(FIRE);
                    answered[game] = Phone.getInt(GC, "correctHits") + Phone.getInt(GC, "wrongHits") > 0;
                } else {
                    hold(48, 600);
                    Phone.key(FIRE);
                }
            }
            return state() == 14;
        }, 150000);
        for (int game = 15; game <= 19; game++)
            assertTrue("an answer in game " + game, answered[game]);
        waitState(14);
        // the result screen saves the day as it opens
        Phone.waitFor("the saved day", () -> save(462) == Phone.getInt(GC, "dayOfMonth"), 10000);
        // the cheat opens the rank page, whose first key shows the rank's picture (a box of the
        // rank's colour, slot 17's frame) over the bars
        Phone.waitFor("the rank's picture", () -> {
            if (stage() != 5 || Phone.getInt(DES, "releasedKeys") == 0)
                Phone.key(FIRE);
            int rank = Phone.getInt(DES, "cursor");
            return stage() == 5 && Bub2MenuTest.shows(120, 100, 1, 1, new int[] {0xE03030, 0x30C030, 0x3060F0, 0xF0F0F0}[rank % 4]);
        }, 20000);
        // a key on the result bars leaves for the launcher
        Phone.waitFor("the launcher", () -> {
            Phone.key(FIRE);
            return Launcher.isCurrent();
        }, 20000);
        // the saved day is read back by the next start
        int day = save(462);
        startGame();
        waitState(55);
        assertEquals(day, save(462));
    }

    /**
     * Presses a key and waits until the game has run on it: the frame after the press reads it
     * and the one after that shows its step. A loop that presses until a screen changes then
     * presses no second time into the next screen when frames are slow.
     */
    static void press(int key) {
        int frame = Phone.getInt(GC, "frameCounter");
        Phone.key(key);
        Phone.waitFor("the frames after a key", () -> Phone.getInt(GC, "frameCounter") >= frame + 3, 10000);
    }

    static void choose(int item) {
        Phone.waitFor("menu item " + item, () -> {
            int at = Phone.getInt(GC, "menuCursor");
            if (at != item)
                press(at > item ? -1 : -2);
            return Phone.getInt(GC, "menuCursor") == item;
        }, 10000);
        Phone.key(FIRE);
    }

    /** The white pixels of a button label's row band, centred at x 120 from y, as # and . */
    static String label(int y) {
        StringBuilder mask = new StringBuilder();
        for (int row = y; row < y + 16; row++)
            for (int x = 80; x < 160; x++)
                mask.append((FegtDriveTest.screen().getRGB(x, row) & 0xFFFFFF) == 0xFFFFFF ? '#' : '.');
        return mask.toString();
    }

    /** The colours of the menu's first two rows, beside their labels. */
    static String rowColours() {
        return Integer.toHexString(FegtDriveTest.screen().getRGB(225, 60) & 0xFFFFFF) + " "
                + Integer.toHexString(FegtDriveTest.screen().getRGB(225, 115) & 0xFFFFFF);
    }

    @Test
    public void quitAsksFirstThenTheLauncherStartsTheGameAgain() throws Exception {
        toMenu();
        choose(7);
        waitState(41);
        // the popup's two buttons carry their two labels (white text), not one text twice
        Phone.waitFor("the two labels", () -> {
            String yes = label(215), no = label(268);
            return yes.contains("#") && no.contains("#") && !yes.equals(no);
        }, 5000);
        Phone.tap(120, 220);
        // destroy shows the launcher first and drops the old canvas after, so both are waited for
        Phone.waitFor("the launcher", () -> Launcher.isCurrent() && Phone.get("app.puzzle.GameScreen", "gameCanvas") == null, 10000);
        assertEquals(false, Phone.get("SellaNia.GloftGLMH", "ready"));
        Launcher.show("showThirdScreen");
        Phone.waitFor("the MBRC canvas again", () -> Phone.current() == Phone.get("app.puzzle.GameScreen", "gameCanvas"), 20000);
        toQuestion();
        Phone.key(FIRE);
        waitState(5);
    }

    @Test
    public void aLockedItemShowsTheFullVersionScreenWhoseConfirmReturnsToTheLauncher() throws Exception {
        toMenu();
        choose(2);
        waitState(58);
        Phone.key(FIRE);
        Phone.waitFor("the launcher", Launcher::isCurrent, 10000);
        assertTrue((Boolean) Phone.get("SellaNia.GloftGLMH", "ready"));
        // which opens the full version link
        Phone.waitFor("the link", () -> Phone.requests.contains("http://localhost/MBRC"), 20000);
        Phone.waitFor("the MIDlet to end", Phone::exited, 20000);
    }

    @Test
    public void aboutShowsTheMidletVersionAndHelpPagesThroughTheGames() throws Exception {
        toMenu();
        choose(5);
        waitState(11);
        Phone.waitFor("the version text", () -> ((String[]) Phone.get(GC, "labelTexts"))[0].contains("1.0.0"), 5000);
        Phone.key(-7);
        waitState(6);
        Phone.waitFor("the menu", () -> stage() == 1, 10000);
        choose(6);
        waitState(10);
        Phone.waitFor("the help pages", () -> Phone.get(DES, "cursorPos") != null, 10000);
        int[] cursor = (int[]) Phone.get(DES, "cursorPos");
        Phone.key(-4);
        Phone.waitFor("the next game's help", () -> cursor[0] == 1, 5000);
        Phone.key(-7);
        waitState(6);
    }

    /** Moves the rows game's cursor onto the candidate asked for and confirms it. */
    static void answer(boolean right) {
        Phone.waitFor("a question", () -> {
            int stage = stage();
            // The marks (7, 8) and the question's set-up (3, 4) go on by themselves; a key
            // pressed there could land on the next question.
            if (stage != 9 && stage != 3 && stage != 4 && stage != 7 && stage != 8)
                Phone.key(FIRE);
            return stage() == 9;
        }, 20000);
        int solution = Phone.getInt("app.puzzle.PuzzleScreen", "solutionIndex");
        Phone.waitFor("the cursor", () -> {
            int at = Phone.getInt(GC, "choiceIndex");
            if ((at == solution) == right)
                return true;
            Phone.key(-4);
            return false;
        }, 10000);
        Phone.key(FIRE);
    }

    @Test
    public void aRightAnswerRaisesTheLevelAndAWrongOneIsMarkedAndLowersIt() throws Exception {
        toMenu();
        choose(1);
        waitState(15);
        answer(true);
        Phone.waitFor("the right mark", () -> stage() == 7, 5000);
        assertEquals(1, Phone.getInt(GC, "correctHits"));
        // the level starts where the first play's tour placed it
        int level = Phone.getInt(GC, "betValue");
        assertEquals(level - 1, save(334));
        answer(false);
        Phone.waitFor("the wrong mark", () -> stage() == 8, 5000);
        assertEquals(1, Phone.getInt(GC, "wrongHits"));
        assertEquals(level - 1, Phone.getInt(GC, "betValue"));
    }

    @Test
    public void hidingTheCanvasDuringAGamePausesItAndResumeGoesBack() throws Exception {
        toMenu();
        choose(1);
        waitState(15);
        Phone.waitFor("the game's play", () -> {
            Phone.key(FIRE);
            return stage() == 9;
        }, 20000);
        Displayable canvas = Phone.current();
        Display.getDisplay(Phone.midlet()).setCurrent(new Form("call"));
        Phone.waitFor("the form", () -> Phone.current() != canvas, 5000);
        Display.getDisplay(Phone.midlet()).setCurrent(canvas);
        waitState(40);
        int elapsed = Phone.getInt(GC, "elapsed");
        Phone.sleep(1000);
        assertEquals(elapsed, Phone.getInt(GC, "elapsed"));
        // the pause rows: online, resume, help, quit
        Phone.tap(120, 140);
        waitState(15);
        assertEquals(9, stage());
        // the left soft key pauses too; help opens over the pause and its back returns to it
        Phone.key(-6);
        waitState(40);
        Phone.tap(120, 193);
        waitState(10);
        Phone.key(-7);
        waitState(40);
        // the quit row asks first, and yes leaves for the launcher
        Phone.tap(120, 246);
        waitState(41);
        Phone.tap(120, 220);
        Phone.waitFor("the launcher", Launcher::isCurrent, 10000);
    }

    /** Whether the game has started a sound since it began (it keeps the last tune's id). */
    static boolean played() {
        return Phone.getInt(GC, "currentMidi") >= 0 || Phone.getInt(GC, "currentWav") >= 0;
    }

    @Test
    public void noAtTheSoundPromptLeavesTheGameSilentAndYesPlays() throws Exception {
        toMenu(false);
        // a menu choice plays its sound
        choose(5);
        waitState(11);
        assertFalse(played());
        Phone.key(-7);
        waitState(6);
        choose(7);
        waitState(41);
        Phone.tap(120, 220);
        Phone.waitFor("the launcher", () -> Launcher.isCurrent() && Phone.get("app.puzzle.GameScreen", "gameCanvas") == null, 10000);
        Launcher.show("showThirdScreen");
        promptToMenu(true);
        choose(5);
        waitState(11);
        assertTrue(played());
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
        // Yes is the first choice, the prompt starts on No
        Phone.key(-2);
        Phone.key(FIRE);
        waitState(5);
        assertTrue((Boolean) Phone.get(GC, "soundEnabled"));
        titleToMenu();
        assertEquals(8, Phone.getInt(GC, "menuSize"));
        // the cursor's row (the menu opens on the daily test) is drawn in the highlight colour
        Phone.waitFor("the cursor on the second row", () -> rowColours().equals("3050a0 d07000"), 5000);
        Phone.key(-1);
        Phone.waitFor("the cursor on the first row", () -> rowColours().equals("d07000 3050a0"), 5000);
    }
}

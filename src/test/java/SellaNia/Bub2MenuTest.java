package SellaNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** BUB2's menus, each entered from the launcher's carousel as a person does. */
public class Bub2MenuTest {
    static final String GS = "game.GameScreen";

    static int state() {
        return Phone.getInt(GS, "currentState");
    }

    static void waitState(int state) {
        Phone.waitFor("BUB2 state " + state, () -> state() == state, 20000);
    }

    /** The item code under the menu's selection. */
    static int selected() {
        return ((int[]) Phone.get(GS, "itemCodes"))[Phone.getInt(GS, "argIndex")] & 0xFFFFFFF;
    }

    /** The item codes of the open screen's rows. */
    static int[] rows() {
        return java.util.Arrays.copyOf((int[]) Phone.get(GS, "itemCodes"), Phone.getInt(GS, "itemCount"));
    }

    /**
     * Until the menu panel has turned in: columnCount2 0 with animTime past 0, since columnCount2
     * is still 0 while a new menu's enter phase runs, and a key then is lost to its opening turn.
     */
    static void waitAtRest() {
        Phone.waitFor("the menu at rest", () -> Phone.getInt(GS, "columnCount2") == 0 && ((Long) Phone.get(GS, "animTime")) > 0, 10000);
    }

    /** Once the menu is at rest (waitAtRest), moves to the item code and confirms it. */
    static void choose(int code) {
        waitAtRest();
        Phone.waitFor("item " + code, () -> {
            if (selected() != code)
                Phone.key(Launcher.DOWN);
            return selected() == code;
        }, 10000);
        Phone.key(Launcher.FIRE);
    }

    /** The prompt panel (kind 1) on the screen, its choice moved to yes or no, then confirmed. */
    static void answer(int textId, boolean yes) {
        Phone.waitFor("prompt " + textId, () -> (Boolean) Phone.get(GS, "achievementDone")
                && Phone.getInt(GS, "bonusTimer") == 1 && Phone.getInt(GS, "dialogTextId") == textId, 10000);
        Phone.waitFor("the choice", () -> {
            if (Phone.getInt(GS, "dialogParam") != (yes ? 1 : 0))
                Phone.key(Launcher.DOWN);
            return Phone.getInt(GS, "dialogParam") == (yes ? 1 : 0);
        }, 10000);
        Phone.key(Launcher.FIRE);
    }

    /** From the start to BUB2's main menu; its loading screen is seen on the way. */
    static void toMenu(boolean sound) {
        Launcher.toCarousel(sound);
        Bub2Test.startGame();
        Phone.waitFor("the loading screen", () -> state() == 4, 10000);
        waitState(6);
    }

    @Test
    public void theLoadingBarFillsThenTheMainMenuSpeaksTheLaunchersLanguageWithItsSound() {
        Launcher.toCarousel(true);
        Bub2Test.startGame();
        Phone.waitFor("the loading screen", () -> state() == 4, 10000);
        int steps = Phone.getInt(GS, "levelStep");
        assertTrue(steps > 0);
        Phone.waitFor("the bar full", () -> Phone.getInt(GS, "frameCounter") >= steps, 20000);
        waitState(6);
        // the first commit's six rows: more games, play, two locked rows (64, 66), info, exit
        assertArrayEquals(new int[] {61, 62, 64, 67, 66, 69}, rows());
        // the launcher's language (SP) picked /SL_ES, and its sound answer holds here
        assertEquals("SP", Phone.get("SellaNia.GloftGLMH", "pendingUrl"));
        assertEquals("Jugar", ((String[]) Phone.get("game.BaseCanvas", "texts"))[62]);
        assertEquals(true, Phone.get(GS, "soundOn2"));
        assertEquals(true, Phone.get(GS, "eventsEnabled"));
        // keys move the selection
        waitAtRest();
        Phone.key(Launcher.DOWN);
        Phone.waitFor("the second row", () -> selected() == 62, 2000);
        // a touch on the first row selects it (let go below the rows, it confirms nothing), and
        // its release leaves the keys free
        int x = ((int[]) Phone.get(GS, "buttonX"))[0];
        Phone.display().pointerPressed(x, ((int[]) Phone.get(GS, "buttonY"))[0] + 1);
        Phone.sleep(200);
        Phone.display().pointerReleased(x, 400);
        Phone.sleep(200);
        assertEquals(61, selected());
        Phone.key(Launcher.DOWN);
        Phone.waitFor("the second row", () -> selected() == 62, 2000);
        // the screen shows each row's label (white, or yellow from more games on; the locked rows
        // 64 and 66 cyan, with the lock beside them) and the selection (blue) on the selected row
        // only, and no red box over a row's label
        Phone.sleep(300);
        int[] at = (int[]) Phone.get(GS, "buttonX");
        for (int i = 0; i < Phone.getInt(GS, "itemCount"); i++) {
            boolean locked = i == 2 || i == 4;
            assertTrue("row " + i, locked ? rowShows(i, 0x80FFFF) && rowShows(i, 0xC80000) : rowShows(i, 0xFFFFFF) || rowShows(i, 0xFFFF00));
            assertEquals("red on row " + i, 0, count(at[2 * i] - 60, at[2 * i + 1] - 4, 120, 9, 0xE02020));
        }
        assertTrue(rowShows(1, 0x2040E0));
        assertFalse(rowShows(0, 0x2040E0));
    }

    /** Whether the screen shows the colour rgb on menu row i (its centre's y, 4 px up and down). */
    static boolean rowShows(int i, int rgb) {
        int y = ((int[]) Phone.get(GS, "buttonX"))[2 * i + 1];
        int[] screen = Bub2Test.screen();
        for (int p = (y - 4) * 240; p < (y + 5) * 240; p++)
            if ((screen[p] & 0xFFFFFF) == rgb)
                return true;
        return false;
    }

    /** Whether the screen shows the colour rgb in the rectangle x, y, w, h. */
    static boolean shows(int x, int y, int w, int h, int rgb) {
        return count(x, y, w, h, rgb) > 0;
    }

    /** How many pixels of the colour rgb the screen shows in the rectangle x, y, w, h. */
    static int count(int x, int y, int w, int h, int rgb) {
        int[] screen = Bub2Test.screen();
        int n = 0;
        for (int j = y; j < y + h; j++)
            for (int i = x; i < x + w; i++)
                if ((screen[j * 240 + i] & 0xFFFFFF) == rgb)
                    n++;
        return n;
    }

    @Test
    public void exitAsksFirstAndYesReturnsToTheLauncher() {
        toMenu(false);
        assertEquals(false, Phone.get(GS, "soundOn2"));
        choose(69);
        // the prompt's panel shows its text (yellow) and its two choices (the selected one's
        // label white)
        Phone.waitFor("prompt 39", () -> (Boolean) Phone.get(GS, "achievementDone") && Phone.getInt(GS, "dialogTextId") == 39, 10000);
        Phone.waitFor("its text and choices", () -> shows(20, 150, 200, 140, 0xFFFF00) && shows(20, 150, 200, 140, 0xFFFFFF), 5000);
        answer(39, false);
        Phone.waitFor("the menu again", () -> !(Boolean) Phone.get(GS, "achievementDone"), 10000);
        assertEquals(6, state());
        choose(69);
        answer(39, true);
        Phone.waitFor("the launcher", Launcher::isCurrent, 10000);
        assertEquals(-1, Phone.getInt(GS, "exitCode"));
        assertFalse((Boolean) Phone.get("SellaNia.GloftGLMH", "ready"));
    }

    @Test
    public void moreGamesSetsReadyAndTheLauncherOpensTheLink() {
        toMenu(false);
        choose(61);
        Phone.waitFor("the launcher", Launcher::isCurrent, 10000);
        assertTrue((Boolean) Phone.get("SellaNia.GloftGLMH", "ready"));
        Phone.waitFor("the link", () -> Phone.requests.contains("http://localhost/BUB2"), 20000);
        Phone.waitFor("the MIDlet to end", Phone::exited, 20000);
    }

    @Test
    public void theLockedRowsOpenThePurchasePanelEvenWithTheExtrasUnlocked() {
        toMenu(false);
        // the main menu's key sequence 1 3 7 9 unlocks the extras, with its notice
        for (int key : new int[] {49, 51, 55, 57})
            Phone.key(key);
        Phone.waitFor("the unlock", () -> ((int[]) Phone.get(GS, "unlockFlags"))[16] == 1, 5000);
        Phone.waitFor("its notice", () -> (Boolean) Phone.get(GS, "achievementDone") && Phone.getInt(GS, "dialogTextId") == 208, 5000);
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the menu again", () -> !(Boolean) Phone.get(GS, "achievementDone"), 10000);
        // the trial's locked rows each open the purchase panel: its right soft key closes it, its
        // left soft key leaves for the full version's link
        choose(64);
        Phone.waitFor("the purchase panel", () -> (Boolean) Phone.get(GS, "exitConfirm") && shows(20, 67, 200, 300, 0x993322), 5000);
        Phone.key(Launcher.RIGHT_SOFT);
        Phone.waitFor("the panel closed", () -> !(Boolean) Phone.get(GS, "exitConfirm"), 5000);
        assertEquals(6, state());
        choose(66);
        Phone.waitFor("the purchase panel", () -> (Boolean) Phone.get(GS, "exitConfirm"), 5000);
        Phone.key(Launcher.LEFT_SOFT);
        Phone.waitFor("the launcher", Launcher::isCurrent, 10000);
        assertTrue((Boolean) Phone.get("SellaNia.GloftGLMH", "ready"));
    }

    /** A loading screen with a tip waits, once its bar is full, for a key. */
    static void passTip() {
        Phone.waitFor("a loading tip", () -> state() == 4 && (Boolean) Phone.get(GS, "showingTip") && (Boolean) Phone.get(GS, "paused2"), 20000);
        int tip = Phone.getInt(GS, "bonusStart");
        assertTrue(tip >= 747 && tip < 762);
        // its box shows the tip's title (yellow) and text (white)
        Phone.waitFor("the tip's text", () -> shows(20, 108, 200, 216, 0xFFFF00) && shows(20, 108, 200, 216, 0xFFFFFF), 5000);
        Phone.key(Launcher.FIRE);
    }

    @Test
    public void infoOpensThroughLoadingTipsAndItsBackKeyReturnsToTheMainMenu() {
        toMenu(false);
        choose(67);
        // two chained loads (kinds 25 and 9) fill one bar; the second shows a tip
        Phone.waitFor("the chained load", () -> Phone.getInt(GS, "menuIndex") == 9, 20000);
        passTip();
        waitState(29);
        // info's panel shows its page's texts
        Phone.waitFor("info's text", () -> shows(20, 150, 200, 150, 0xFFFFFF), 5000);
        // it turns to its second page, the last of the page count it shows (the tip's two), whose
        // arrow (red) is the back one only, and back again
        Phone.waitFor("the next arrow", () -> shows(163, 404, 24, 24, 0xE02020) && !shows(53, 404, 24, 24, 0xE02020), 5000);
        Phone.key(Launcher.RIGHT);
        Phone.waitFor("page 2", () -> Phone.getInt(GS, "currentPage") == 1, 5000);
        Phone.waitFor("the back arrow", () -> shows(53, 404, 24, 24, 0xE02020) && !shows(163, 404, 24, 24, 0xE02020), 5000);
        Phone.key(Launcher.RIGHT);
        Phone.sleep(500);
        assertEquals(1, Phone.getInt(GS, "currentPage"));
        Phone.key(Launcher.LEFT);
        Phone.waitFor("page 1", () -> Phone.getInt(GS, "currentPage") == 0, 5000);
        Phone.key(Launcher.RIGHT_SOFT);
        passTip();
        waitState(6);
    }

    @Test
    public void pauseStopsTheMenuAndStartResumesIt() throws Exception {
        toMenu(false);
        waitAtRest();
        Object canvas = Phone.current();
        Object midlet = Phone.midlet();
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        Phone.sleep(200);
        int frames = Phone.getInt(GS, "stateFrames");
        Phone.sleep(500);
        assertEquals("no frame while paused", frames, Phone.getInt(GS, "stateFrames"));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Phone.waitFor("frames again", () -> Phone.getInt(GS, "stateFrames") > frames + 5, 5000);
        assertEquals(canvas, Phone.current());
        assertEquals(6, state());
    }
}

package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** SPAW's menus, entered from the launcher's carousel: a tap on a row selects it, FIRE runs it. */
public class SpawMenuTest {
    static final String GS = "app.game.GameScreen";

    static int get(String field) {
        Object v = Phone.get(GS, field);
        return v instanceof Boolean ? ((Boolean) v ? 1 : 0) : ((Number) v).intValue();
    }

    static void waitScreen(String what, int screen, int sub) {
        Phone.waitFor(what, () -> get("screenState") == screen && get("subState") == sub, 20000);
    }

    /** Launcher with the given sound answer, the second game, its title, then the main menu. */
    static Object toMainMenu(boolean sound) {
        Launcher.toCarousel(sound);
        Object canvas = SpawTest.startGame();
        waitScreen("the title", 3, 1);
        Phone.key(Launcher.FIRE);
        waitScreen("the main menu", 4, 0);
        return canvas;
    }

    /** The top of row i of the current menu: 48 high, from its first item's place in the menu's layout. */
    static int rowTop(int row) {
        int first = ((int[]) Phone.get(GS, "actionDurations"))[get("commandCount")];
        return ((short[][][]) Phone.get(GS, "tileLayers"))[get("commandStack")][first][2] + 48 * row;
    }

    /** Row i of the current menu, then FIRE. */
    static void choose(int row) {
        Phone.tap(120, rowTop(row) + 24);
        assertEquals(row, get("commandFlags"));
        Phone.key(Launcher.FIRE);
    }

    @Test
    public void loadingEndsOnTheTitleWithTheLaunchersSoundAnswerThenTheMainMenu() {
        toMainMenu(true);
        assertEquals(1, get("resourceEof"));
        assertEquals(1, get("netReady"));
        assertEquals(0, get("commandCount"));
        assertEquals(7, ((int[]) Phone.get(GS, "commandLabels")).length);
    }

    /** The colour of row i's label: the first pixel in the row that differs from the screen's left edge. */
    static int rowColour(int row) {
        BufferedImage screen = FegtDriveTest.screen();
        int top = rowTop(row), back = screen.getRGB(2, top + 24);
        for (int y = top; y < top + 48; y++)
            for (int x = 30; x < 210; x++)
                if (screen.getRGB(x, y) != back)
                    return screen.getRGB(x, y) & 0xFFFFFF;
        return -1;
    }

    @Test
    public void theMainMenuDrawsItsRowsTheChosenOneInItsOwnColourWhichATapMoves() {
        toMainMenu(false);
        Phone.waitFor("the rows drawn, the first one chosen", () -> rowColour(0) != -1 && rowColour(1) != -1
                && rowColour(0) != rowColour(1) && rowColour(1) == rowColour(6), 5000);
        int chosen = rowColour(0), other = rowColour(1);
        Phone.tap(120, rowTop(1) + 24);
        assertEquals(1, get("commandFlags"));
        Phone.waitFor("the second row chosen", () -> rowColour(1) == chosen && rowColour(0) == other, 5000);
    }

    @Test
    public void helpTurnsItsPagesBothWaysAndItsBackKeyReturnsToTheMainMenu() {
        toMainMenu(false);
        choose(4);
        waitScreen("the help board", 10, 0);
        assertEquals(0, get("lastUpdate2"));
        assertEquals(2, get("eventState"));
        Phone.key(Launcher.FIRE);
        assertEquals(1, get("lastUpdate2"));
        Phone.key(Launcher.FIRE);
        Phone.key(Launcher.FIRE);
        assertEquals("past the last page, the first", 0, get("lastUpdate2"));
        Phone.key(Launcher.LEFT);
        assertEquals("before the first page, the last", 2, get("lastUpdate2"));
        Phone.key(Launcher.RIGHT_SOFT);
        waitScreen("the main menu again", 4, 0);
        assertEquals(0, get("commandCount"));
    }

    @Test
    public void aboutScrollsItsTextAndItsBackKeyReturnsToTheMainMenu() {
        toMainMenu(false);
        choose(5);
        waitScreen("the about board", 10, 1);
        int top = get("scrollPos");
        Phone.waitFor("the text to scroll up", () -> get("scrollPos") < top, 5000);
        Phone.key(Launcher.RIGHT_SOFT);
        waitScreen("the main menu again", 4, 0);
    }

    static int charge() {
        return ((int[]) Phone.get(Phone.get(GS, "player"), "params"))[14] >> 14;
    }

    @Test
    public void theThirdLevelsShopSellsAWeaponLevelForTheChargeAndNothingWithoutEnoughAndGoesOn() {
        toMainMenu(false);
        choose(2);
        Phone.waitFor("the level select", () -> get("commandCount") == 9, 10000);
        choose(2);
        Phone.waitFor("the shop, opened by the level's start script", () -> {
            if (get("screenState") == 2)
                Phone.key(Launcher.FIRE);
            return get("screenState") == 4 && get("commandCount") == 10;
        }, 20000);
        short[] weapon = ((short[][]) Phone.get(GS, "g_chargeLevels"))[0];
        assertEquals(10, charge());
        // FIRE pays 10 for weapon 0's bar, which fills it: level 1, the new bar holds the 10.
        Phone.key(Launcher.FIRE);
        assertEquals(0, charge());
        assertEquals(1, weapon[0]);
        assertEquals(10, weapon[4]);
        // Without charge left, FIRE buys nothing.
        Phone.key(Launcher.FIRE);
        assertEquals(0, charge());
        assertEquals(1, weapon[0]);
        assertEquals(10, weapon[4]);
        // Down chooses the other kind, whose bar (0) equals the charge left: FIRE is refused there
        // too, and the shop goes on.
        Phone.key(Launcher.DOWN);
        Phone.waitFor("the other kind", () -> get("difficulty") == 1, 5000);
        Phone.key(Launcher.FIRE);
        int frames = Phone.getInt("app.game.GameCanvas", "frameCount");
        Phone.waitFor("frames after the refused buy", () -> Phone.getInt("app.game.GameCanvas", "frameCount") > frames + 5, 5000);
        assertEquals(0, weapon[1]);
        assertEquals(10, get("commandCount"));
        Phone.key(Launcher.RIGHT_SOFT);
        waitScreen("play again", 7, 0);
    }

    @Test
    public void theLevelSelectScrollsToItsLastRowsByKeysAndStripsAndTheLastLevelStartsAndKeepsItsOwnBest() {
        toMainMenu(false);
        choose(2);
        Phone.waitFor("the level select", () -> get("commandCount") == 9, 10000);
        int rows = ((int[]) Phone.get(GS, "commandLabels")).length;
        int shown = ((short[][][]) Phone.get(GS, "tileLayers"))[get("commandStack")][23][14];
        // DOWN steps the chosen row; past the rows shown the list scrolls (colIndex) to keep it in view.
        for (int row = 1; row < rows; row++) {
            Phone.key(Launcher.DOWN);
            int r = row;
            Phone.waitFor("row " + r, () -> get("commandFlags") == r, 5000);
        }
        assertEquals(rows - shown, get("colIndex"));
        assertEquals(shown - 1, get("itemIndex"));
        // The strips above and below the list send 2 and 8: up one row and down again.
        Phone.tap(120, 55);
        Phone.waitFor("the row above", () -> get("commandFlags") == rows - 2, 5000);
        Phone.tap(120, 420);
        Phone.waitFor("the last row again", () -> get("commandFlags") == rows - 1, 5000);
        // Its level (command 42: block 13) loads and play begins.
        SpawPlayTest.intoPlay();
        assertEquals(13, get("blockIndex2"));
        // Run to the exit: the results store the 100 % as level 13's best, and level 0's stays unset.
        Phone.waitFor("the player on the ground", () -> SpawPlayTest.y() == 400, 5000);
        Phone.display().keyPressed(Launcher.RIGHT);
        Phone.waitFor("the level's end", () -> get("screenState") == 16, 8000);
        Phone.display().keyReleased(Launcher.RIGHT);
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the results", () -> get("screenState") == 15, 5000);
        byte[] best = (byte[]) Phone.get(GS, "bestScores");
        assertEquals(100, best[13]);
        assertEquals(0, best[0]);
    }

    @Test
    public void hidingTheCanvasPausesTheLoopAndStartAppResumesIt() throws Exception {
        Object canvas = toMainMenu(false);
        Object midlet = Phone.midlet();
        Form call = new Form("call");
        Display.getDisplay((MIDlet) midlet).setCurrent(call);
        Phone.waitFor("the canvas hidden", () -> Phone.current() == call, 5000);
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        Phone.waitFor("the loop to pause", () -> Phone.get("app.game.GameCanvas", "paused").equals(true), 5000);
        int frames = Phone.getInt("app.game.GameCanvas", "frameCount");
        Phone.sleep(500);
        assertEquals("no frame while paused", frames, Phone.getInt("app.game.GameCanvas", "frameCount"));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Phone.waitFor("frames again", () -> Phone.getInt("app.game.GameCanvas", "frameCount") > frames + 5, 5000);
        assertSame(canvas, Phone.current());
        assertEquals(4, get("screenState"));
        assertEquals(0, get("commandCount"));
    }

    @Test
    public void exitAsksFirstThenReturnsToTheLauncherAndTheGameStartsAgain() throws Exception {
        Object first = toMainMenu(false);
        choose(6);
        waitScreen("the exit question", 4, 2);
        choose(1);
        waitScreen("back on the main menu after no", 4, 0);
        choose(6);
        waitScreen("the exit question", 4, 2);
        choose(0);
        Phone.waitFor("GameState to be current again", Launcher::isCurrent, 10000);
        assertEquals(-1, Phone.getInt("app.game.GameCanvas", "running"));

        Launcher.waitState(4);
        Launcher.show("showSecondScreen");
        Object second = Phone.current();
        assertNotSame(first, second);
        waitScreen("the title again", 3, 1);
    }
}

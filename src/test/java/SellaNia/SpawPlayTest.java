package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import org.junit.Test;

/** SPAW's play jobs, each entered from the launcher's carousel as a person does. */
public class SpawPlayTest {
    static final String GS = "app.game.GameScreen";

    static int x() {
        return Phone.getInt(Phone.get(Phone.get(GS, "player"), "sprite"), "x") >> 14;
    }

    static int y() {
        return Phone.getInt(Phone.get(Phone.get(GS, "player"), "sprite"), "y") >> 14;
    }

    static int health() {
        return ((int[]) Phone.get(Phone.get(GS, "player"), "params"))[13] >> 14;
    }

    static void hold(int key, long ms) {
        Phone.display().keyPressed(key);
        Phone.sleep(ms);
        Phone.display().keyReleased(key);
        Phone.sleep(200);
    }

    static void touch(int px, int py, long ms) {
        Phone.display().pointerPressed(px, py);
        Phone.sleep(ms);
        Phone.display().pointerReleased(px, py);
        Phone.sleep(200);
    }

    static void toMenu() {
        Launcher.toCarousel(false);
        SpawTest.startGame();
        Phone.waitFor("the main menu", () -> {
            if (SpawTest.screenState() == 3)
                Phone.key(Launcher.FIRE);
            return SpawTest.screenState() == 4;
        }, 20000);
    }

    /** From the main menu's level select (row 2), the first level; its press-a-key wait leads into play. */
    static void toPlay() {
        Phone.tap(120, 64 + 48 * 2);
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the level select", () -> Phone.getInt(GS, "commandCount") == 9, 10000);
        Phone.tap(120, SpawMenuTest.rowTop(0) + 24);
        intoPlay();
        assertEquals(0, Phone.getInt(GS, "blockIndex2"));
    }

    /** FIRE on the level select's chosen row; its loading's press-a-key wait leads into play. */
    static void intoPlay() {
        Phone.key(Launcher.FIRE);
        Phone.waitFor("play", () -> {
            if (SpawTest.screenState() == 2)
                Phone.key(Launcher.FIRE);
            return SpawTest.screenState() == 7;
        }, 20000);
    }

    @Test
    public void theFirstLevelLoadsThePlayerRunsAndJumpsByKeysAndTouchAndTheEnemyCostsHealthTillTheDeathRestartsToTheLauncher() {
        toMenu();
        toPlay();
        // The player starts at x 40 and falls onto the level's two ground rows (top at y 400).
        Phone.waitFor("the player on the ground", () -> y() == 400, 5000);
        int x0 = x();
        hold(Launcher.RIGHT, 600);
        int x1 = x();
        assertTrue(x1 > x0);
        hold(Launcher.LEFT, 300);
        assertTrue(x() < x1);
        // Up jumps: the player rises, then lands again.
        Phone.display().keyPressed(Launcher.UP);
        Phone.sleep(150);
        assertTrue(y() < 400);
        Phone.display().keyReleased(Launcher.UP);
        Phone.waitFor("the landing", () -> y() == 400, 5000);
        // Touch: the pad right of its centre (60, 372) runs right, above it jumps.
        int x2 = x();
        touch(100, 372, 300);
        assertTrue(x() > x2);
        Phone.display().pointerPressed(60, 332);
        Phone.sleep(150);
        assertTrue(y() < 400);
        Phone.display().pointerReleased(60, 332);
        Phone.waitFor("the landing", () -> y() == 400, 5000);
        // The enemy stands at x 192: running into it costs one of the player's three health.
        assertEquals(3, health());
        hold(Launcher.RIGHT, 1500);
        assertEquals(2, health());
        assertEquals(0, Phone.getInt("app.game.GameCanvas", "running"));
        // Back into it: a second hit, and standing on it a third once the hurt time is over. At 0
        // health the player takes the death action (6), and the script its variant names ends in
        // restart(): screen 13, then 99 and 33, back to the launcher.
        Phone.display().keyPressed(Launcher.LEFT);
        Phone.waitFor("the second hit", () -> health() == 1, 3000);
        Phone.display().keyReleased(Launcher.LEFT);
        Phone.waitFor("the launcher", Launcher::isCurrent, 5000);
        assertEquals(6, Phone.getInt("app.game.Entity", "action"));
        assertEquals(33, SpawTest.screenState());
    }

    static int bestPercent() {
        return ((byte[]) Phone.get(GS, "bestScores"))[0];
    }

    @Test
    public void theItemIsCollectedAndTheExitEndsTheLevelWithItsResultsAndThePercentSavedWhichARestartReadsBack() {
        toMenu();
        toPlay();
        Phone.waitFor("the player on the ground", () -> y() == 400, 5000);
        // Running right: the item at x 120 (kind 0) is taken and counted, the exit at x 440 starts
        // its script, after which the level-end screen (16) waits for a key.
        Phone.display().keyPressed(Launcher.RIGHT);
        Phone.waitFor("the item taken", () -> ((byte[]) Phone.get(GS, "scriptBytes"))[0] == 1, 3000);
        Phone.waitFor("the level's end", () -> SpawTest.screenState() == 16, 6000);
        Phone.display().keyReleased(Launcher.RIGHT);
        // The view has followed the player to the exit: the player is drawn inside the screen.
        int shown = x() - (Phone.getInt(GS, "cameraX2") >> 14);
        assertTrue(shown > 0 && shown < 240);
        // The key shows the results (15): the one item of one gives 100 %, the best of level 0,
        // stored in record 1 and read back when the MIDlet starts again.
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the results", () -> SpawTest.screenState() == 15, 5000);
        assertEquals(100, bestPercent());
        assertEquals(0, Phone.getInt("app.game.GameCanvas", "running"));
        // A key leaves the results for the menu they name, the main menu.
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the main menu", () -> SpawTest.screenState() == 4 && Phone.getInt(GS, "commandCount") == 0, 5000);
        toMenu();
        assertEquals(100, bestPercent());
    }

    @Test
    public void theDemoTimerRunsOnlyInPlayAndItsEndLeadsThroughScreen99BackToTheLauncher() {
        toMenu();
        assertEquals(-1L, Phone.get("SellaNia.TimerOverlay", "startTime"));
        toPlay();
        long start = System.currentTimeMillis();
        Phone.waitFor("the timer", () -> (Long) Phone.get("SellaNia.TimerOverlay", "startTime") != -1L, 2000);
        // 91 seconds of play, then screen 99 quits (33) to the launcher, without the quit menu's ready flag.
        Phone.waitFor("the launcher", Launcher::isCurrent, 120000);
        assertTrue(System.currentTimeMillis() - start > 85000);
        assertEquals(33, SpawTest.screenState());
        assertEquals(false, Phone.get("SellaNia.GloftGLMH", "ready"));
    }

    @Test
    public void aTapOnThePauseCornerOpensThePauseMenuWhichHoldsTheTimerAndItsResumeGoesBackToPlayWhichTakesKeysAndTouchAgain() {
        toMenu();
        toPlay();
        Phone.waitFor("the player on the ground", () -> y() == 400, 5000);
        pauseAndResume();
        // The resume's input lock ends with the pause menu: the player runs by keys and by the pad.
        int x0 = x();
        hold(Launcher.RIGHT, 400);
        assertTrue(x() > x0);
        int x1 = x();
        touch(100, 372, 300);
        assertTrue(x() > x1);
        // A second pause menu is left the same way.
        pauseAndResume();
        int x2 = x();
        hold(Launcher.LEFT, 400);
        assertTrue(x() < x2);
    }

    static void call(String name, Object... args) throws Exception {
        for (Method m : Phone.type(GS).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                m.invoke(null, args);
            }
    }

    @Test
    public void aTypewriterTextIsShownToItsEnd() throws Exception {
        toMenu();
        toPlay();
        Phone.waitFor("the player on the ground", () -> y() == 400, 5000);
        // No placeholder script shows a typewriter text: the level end's popup (group 0's text 94,
        // then screen 17, whose frames grow and paint its panel) is called between two frames
        // with typewriter on.
        javax.microedition.lcdui.Display.getDisplay(Phone.midlet()).callSerially(() -> {
            try {
                call("showPopup", 0, 0, 94, 120, 216, -1, true, false, 432, 3);
                call("pushScreen", 17, 0);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // The reveal reaches the end: the text's one block is fully shown (inputLocked) and is its
        // last (cutscene); the panel (x 30, width 180, at cursorY, mapRows + 5 high) is on the
        // screen, its yellow border at the top and, clear of its round corners, the glyphs on its
        // black fill.
        Phone.waitFor("the text fully shown",
                () -> (Boolean) Phone.get(GS, "inputLocked") && (Boolean) Phone.get(GS, "cutscene"), 5000);
        assertEquals(0, Phone.getInt("app.game.GameCanvas", "running"));
        int top = Phone.getInt(GS, "cursorY"), height = Phone.getInt(GS, "mapRows") + 5;
        java.awt.image.BufferedImage screen = FegtDriveTest.screen();
        assertEquals(0xf7dc46, screen.getRGB(120, top) & 0xffffff);
        int glyphs = 0;
        for (int x = 50; x < 190; x++)
            for (int y = top + 2; y < top + height - 1; y++)
                if ((screen.getRGB(x, y) & 0xffffff) != 0)
                    glyphs++;
        assertTrue(glyphs > 0);
    }

    static void pauseAndResume() {
        Phone.tap(215, 26);
        Phone.waitFor("the pause menu", () -> SpawTest.screenState() == 4 && Phone.getInt(GS, "commandCount") == 1, 5000);
        assertTrue((Long) Phone.get("SellaNia.TimerOverlay", "pauseStart") != -1L);
        // Taps down the pause menu's rows until the row of command 7 (resume) is chosen, then fire.
        int[][] table = (int[][]) Phone.get(GS, "commandTable");
        int[] labels = (int[]) Phone.get(GS, "commandLabels");
        int row = 0;
        while (table[1][labels[row]] != 7)
            row++;
        for (int y = 64; Phone.getInt(GS, "commandFlags") != row && y < 400; y += 24)
            Phone.tap(120, y);
        assertEquals(row, Phone.getInt(GS, "commandFlags"));
        Phone.key(Launcher.FIRE);
        Phone.waitFor("play again", () -> SpawTest.screenState() == 7, 5000);
        assertEquals(-1L, Phone.get("SellaNia.TimerOverlay", "pauseStart"));
    }
}

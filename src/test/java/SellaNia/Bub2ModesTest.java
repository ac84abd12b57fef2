package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * BUB2's boss and game modes: each level opened from the main menu's level picker (item 76),
 * world 0; level k of /2 is of game mode k, level 9 has the ghost boss of /15, level 12 the walker.
 */
public class Bub2ModesTest {
    static final String GS = Bub2MenuTest.GS;

    /** From the launcher (with music, which keeps item 76) to the picker, then the level played. */
    static void play(int level) {
        Bub2MenuTest.toMenu(true);
        Bub2MenuTest.choose(76);
        Bub2MenuTest.waitState(8);
        for (int i = 0; i < level; i++)
            Phone.key(Launcher.RIGHT);
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the level", () -> {
            if (Bub2MenuTest.state() == 4 && (Boolean) Phone.get(GS, "paused2"))
                Phone.key(Launcher.FIRE);
            return Bub2MenuTest.state() == 17;
        }, 30000);
        assertEquals(level, Phone.getInt(GS, "difficulty"));
        // the level flow reaches play (9)
        Phone.waitFor("play", () -> Phone.getInt(GS, "lastScore") >= 9, 20000);
    }

    static int mode() {
        return Phone.getInt(GS, "gameMode");
    }

    /** Fires once a second until the level's flow is past play; true when it was won. */
    static boolean fireUntilEnd(long ms) {
        Phone.waitFor("the level's end", () -> {
            Phone.key(Launcher.FIRE);
            Phone.sleep(600);
            return Phone.getInt(GS, "lastScore") >= 10;
        }, ms);
        return (Boolean) Phone.get(GS, "soundOn");
    }

    /** The boss level (its boss type from /15) played: the boss has started, with three lives. */
    static void playBoss(int level, int type) {
        play(level);
        assertEquals(type, Phone.getInt(GS, "difficulty3"));
        assertNotNull(Phone.get(GS, "backdrop2"));
        assertEquals(3, Phone.getInt(GS, "hitsLeft"));
    }

    @Test
    public void theGhostBossTurnsItsRingAndFallsAfterThreeHits() {
        playBoss(9, 3);
        assertEquals(0, mode());
        int angle = Phone.getInt(GS, "angle3");
        Phone.waitFor("the ring turning", () -> Phone.getInt(GS, "angle3") != angle, 5000);
        // the cannon fires straight up at the boss between the two wings; hit, it sends three
        // ghosts out on its ring, which turn shots away
        Phone.waitFor("a hit", () -> {
            Phone.key(Launcher.FIRE);
            Phone.sleep(600);
            return Phone.getInt(GS, "hitsLeft") < 3;
        }, 30000);
        Phone.waitFor("ghosts", () -> {
            int n = 0;
            for (int id : (int[]) Phone.get(GS, "ghostIds"))
                n += id >= 0 ? 1 : 0;
            return n == 3;
        }, 5000);
        assertTrue("beaten", fireUntilEnd(60000));
        assertEquals(0, Phone.getInt(GS, "hitsLeft"));
    }

    /** Shots aimed (a touch) at the walker's feet on its floor until its HUD shows lives left. */
    static void hitWalker(int lives) {
        Phone.waitFor("a hit", () -> {
            Object walker = Phone.get(GS, "backdrop2");
            Phone.tap(Phone.getInt(walker, "x"), Phone.getInt(walker, "y") + 20);
            Phone.key(Launcher.FIRE);
            Phone.sleep(600);
            return Phone.getInt(GS, "lives2") == lives;
        }, 30000);
    }

    @Test
    public void theWalkerBossWalksItsFloorDropsPiecesAndFallsAfterThreeHits() {
        playBoss(12, 2);
        // it starts on the middle half column (24) of its floor, slot 0's row of 12, and walks it;
        // shots meet its feet before the floor, each hit a dot of its HUD
        Object[] slots = (Object[]) Phone.get(GS, "actors");
        assertEquals(12, Phone.getInt(slots[0], "tileW"));
        assertEquals(24, Phone.getInt(GS, "currentLevel"));
        Phone.waitFor("a walk", () -> Phone.getInt(GS, "currentLevel") != 24, 5000);
        hitWalker(1);
        // its second turn at a floor's end drops a piece of four bubbles (a width-15 slot) from
        // the top; the third hit fells it and the level is won
        Phone.waitFor("a piece", () -> {
            for (Object slot : slots)
                if (Phone.getInt(slot, "width") == 15 && (Boolean) Phone.get(slot, "visible"))
                    return true;
            return false;
        }, 40000);
        hitWalker(0);
        assertTrue("beaten", fireUntilEnd(20000));
    }

    /** A shot at (x, y): the pointer aims the cannon there, then it fires. */
    static void shootAt(int x, int y) {
        Phone.display().pointerPressed(x, y);
        Phone.sleep(100);
        Phone.display().pointerReleased(x, y);
        Phone.sleep(100);
        Phone.key(Launcher.FIRE);
        Phone.sleep(600);
    }

    /** Shots at the boss until its third hit; then its fall ends the level (won, as the ghost's). */
    static void threeHitsEndTheLevel(long ms) {
        Phone.waitFor("three hits and the level's end", () -> {
            if (Phone.getInt(GS, "hitsLeft") > 0) {
                Object boss = Phone.get(GS, "backdrop2");
                shootAt(Phone.getInt(boss, "x"), Phone.getInt(boss, "y") + 20);
            }
            return Phone.getInt(GS, "hitsLeft") == 0 && (Phone.getInt(GS, "lastScore") >= 10 || Launcher.isCurrent());
        }, ms);
        assertTrue("won", (Boolean) Phone.get(GS, "soundOn"));
    }

    @Test
    public void theCannonBossRidesItsTurningBoardThrowsAndFallsAfterThreeHits() {
        // level 10's boss (/15) is the cannon (0), on the row 0 of its turning board (slot 0)
        playBoss(10, 0);
        // shots pushing the beam's right end up turn the board back past 20 degrees; the cannon
        // walks its row 0 down to the left
        Object board = ((Object[]) Phone.get(GS, "actors"))[0];
        Phone.waitFor("the board turned", () -> {
            shootAt(170, 60);
            int angle = Phone.getInt(board, "angle") >> 16;
            return angle > 180 && angle < 340;
        }, 30000);
        Phone.waitFor("the cannon walking", () -> Phone.getInt(GS, "angle2") < -65536, 5000);
        // after 10 s it throws a bubble of its own onto the board
        int bubbles = Phone.getInt(board, "tileW");
        Phone.waitFor("a throw", () -> Phone.getInt(GS, "actionType") == 20, 15000);
        Phone.waitFor("the thrown bubble on the board", () -> Phone.getInt(board, "tileW") > bubbles, 10000);
        // three shots at it, and it falls: the level is won
        threeHitsEndTheLevel(60000);
    }

    @Test
    public void theJumperBossRefillsItsBoardJumpsWhenHitAndFallsAfterThreeHits() {
        // level 11's boss (/15) is the jumper (1), on the core of its board (slot 0)
        playBoss(11, 1);
        // a shot of colour 2 under the beam's left end pops the pair there (other shots go up by
        // the right wall); the jumper walks its board's cells over to the holes and fills them
        // again (state 3)
        Object board = ((Object[]) Phone.get(GS, "actors"))[0];
        Phone.waitFor("the pair popped", () -> {
            shootAt(Phone.getInt(GS, "currentBubble") == 2 ? 63 : 235, Phone.getInt(GS, "currentBubble") == 2 ? 72 : 5);
            return Phone.getInt(board, "tileW") < 11;
        }, 40000);
        Phone.waitFor("the jumper on another cell", () -> Phone.getInt(GS, "curRow") != 0, 10000);
        Phone.waitFor("a hole filled", () -> Phone.getInt(GS, "actionType") == 3, 10000);
        // a shot at it makes it jump (state 5), shots during the jump count; after three it falls
        // and the level is won
        threeHitsEndTheLevel(90000);
    }

    @Test
    public void eachModeLevelRunsItsOwnRule() {
        // endless: its board prefilled (the top line of 11 and two lines under it, of 10 and
        // 11), its stage's table read (a row every 2 shots); shots stick (Bubble.shotCount counts
        // them) and a new row comes in at the top, pushing the board one row (17 px) down
        play(2);
        assertEquals(2, mode());
        assertEquals(32, Phone.getInt("game.Bubble", "bubbleCount"));
        assertEquals(2, ((byte[]) Phone.get(GS, "rowShotLimits"))[Phone.getInt(GS, "spawnCursor")]);
        Object edge = null;
        Object[] bubbles = (Object[]) Phone.get("game.Bubble", "bubbles");
        for (int i = 0; i < 32; i++)
            if (Phone.getInt(bubbles[i], "row") == -1 && (edge == null || Phone.getInt(bubbles[i], "column") > Phone.getInt(edge, "column")))
                edge = bubbles[i];
        int y = Phone.getInt(edge, "screenY");
        int lines = Phone.getInt(GS, "m_endless_totalLinesIteration");
        Phone.waitFor("a new row", () -> {
            Phone.key(Launcher.FIRE);
            Phone.sleep(600);
            return Phone.getInt(GS, "m_endless_totalLinesIteration") > lines;
        }, 20000);
        Phone.sleep(200);
        assertEquals(0, Phone.getInt(edge, "slot"));
        assertEquals(-2, Phone.getInt(edge, "row"));
        assertEquals(y + 17, Phone.getInt(edge, "screenY"));
        // fired on, rows pile up past the cannon (nothing in the first commit ends mode 2) to the
        // end of the pool's 180 bubbles; a row then finds no bubble (Bubble.obtain's null) and
        // play goes on to the 90 s hand-back to the launcher
        int[] most = {0};
        Phone.waitFor("85 s of play", () -> {
            Phone.key(Launcher.FIRE);
            Phone.sleep(600);
            most[0] = Math.max(most[0], Phone.getInt("game.Bubble", "bubbleCount"));
            return Phone.getInt(GS, "bonusTimer2") > 85000;
        }, 120000);
        assertTrue(most[0] > 170);
        Phone.waitFor("the launcher after 90 s", Launcher::isCurrent, 20000);

        // mode 3's line rises from the screen's bottom (320) 13 px every 4 shots, and the bubbles'
        // bottom (9 px above it) with it; the board, grown down by shots fired straight up,
        // reaching it ends the level with the first commit's event 50 (a win)
        play(3);
        assertEquals(3, mode());
        assertTrue("won", fireUntilEnd(90000));
        assertTrue((Boolean) Phone.get("game.Bubble", "reachedBottom"));
        int line = Phone.getInt(GS, "ceilingBase");
        assertTrue(line < 320);
        assertEquals(line - 9, Phone.getInt("game.Bubble", "maxY") >> 16);

        // flying bubbles go round their paths; shots that meet them drop their four bubbles,
        // which wins the level
        play(4);
        assertEquals(4, mode());
        assertEquals(4, Phone.getInt(GS, "targetsLeft"));
        int x = ((int[]) Phone.get(GS, "bubbleX"))[0];
        Phone.waitFor("a flying bubble moving", () -> ((int[]) Phone.get(GS, "bubbleX"))[0] != x, 5000);
        assertTrue("won", fireUntilEnd(60000));
        assertEquals(0, Phone.getInt(GS, "targetsLeft"));
        // 2 s after the win banner the level flow hands back to the launcher (state 11's
        // GameHost.shutdown, kept as the first commit has it)
        Phone.waitFor("the launcher after the win", Launcher::isCurrent, 20000);

        // the columns scroll
        play(5);
        assertEquals(5, mode());
        int column = ((int[]) Phone.get(GS, "columnX"))[0];
        Phone.waitFor("the columns scrolling", () -> ((int[]) Phone.get(GS, "columnX"))[0] != column, 5000);
        // a column's bunch hangs two bubbles of colour 0 under its locked core; shots of colour 0
        // pop them, the core's slot falls and counts the level's one target down: won
        assertEquals(1, Phone.getInt(GS, "dropTimer2"));
        assertTrue("won", fireUntilEnd(30000));
        assertEquals(0, Phone.getInt(GS, "dropTimer2"));
        Phone.waitFor("the launcher after the win", Launcher::isCurrent, 20000);

        // the timed paths start one after another
        play(6);
        assertEquals(6, mode());
        assertEquals(3, Phone.getInt(GS, "pathCount"));
        int started = Phone.getInt(GS, "pathDone");
        assertTrue(started < 3);
        Phone.waitFor("a later path", () -> Phone.getInt(GS, "pathDone") > started, 6000);
        assertEquals(9, Phone.getInt(GS, "lastScore"));

        // mode 7's wave: its three bases come in one after another at the top and fall
        play(7);
        assertEquals(7, mode());
        assertEquals(3, Phone.getInt(GS, "waveSize"));
        Phone.waitFor("a second base", () -> Phone.getInt(GS, "spawnedCount") >= 2, 6000);
        Object base = ((Object[]) Phone.get(GS, "actors"))[0];
        int baseY = Phone.getInt(base, "pointY");
        Phone.waitFor("the first base falling", () -> Phone.getInt(base, "pointY") > baseY, 3000);
        assertEquals(9, Phone.getInt(GS, "lastScore"));

        // mode 8's track: its nodes go round the level's loop, a square of four 57 px steps from
        // (120, 64); the first node (slot 0) down its right side, up its left and back to the top
        play(8);
        assertEquals(8, mode());
        Object node = ((Object[]) Phone.get(GS, "actors"))[0];
        Phone.waitFor("the right side", () -> Phone.getInt(node, "pointX") >> 16 == 177, 20000);
        Phone.waitFor("the left side", () -> Phone.getInt(node, "pointX") >> 16 == 120, 20000);
        Phone.waitFor("the top", () -> Phone.getInt(node, "pointY") >> 16 == 64, 20000);
        assertEquals(9, Phone.getInt(GS, "lastScore"));
        // its six nodes, plain bubbles, stay on the track until shot; a node popped with the
        // shots of its colour takes its slot down, and with none left the level is won
        assertEquals(6, Phone.getInt(GS, "nodeTotal"));
        assertEquals(1, Phone.getInt(node, "tileW"));
        assertTrue("won", fireUntilEnd(120000));
        assertEquals(0, Phone.getInt(node, "tileW"));
    }

    @Test
    public void modeSevensBasesFallApartAndAreShotDown() {
        // the bases come in at one point 2000 ms apart, falling 20 px a second: each 40 px under
        // the one before, clear of its two rows; shots up pop them one by one, each core's slot
        // falls and counts the wave down to the win
        play(7);
        Object[] slots = (Object[]) Phone.get(GS, "actors");
        Phone.waitFor("a second base", () -> Phone.getInt(GS, "spawnedCount") >= 2, 6000);
        assertTrue(Phone.getInt(slots[0], "pointY") - Phone.getInt(slots[1], "pointY") >= 34 << 16);
        assertTrue("won", fireUntilEnd(40000));
        assertEquals(0, Phone.getInt(GS, "dropTimer2"));
    }

    @Test
    public void modeSixsBunchesFallAlongTheirPathsAndEscapesLose() {
        // each path's bunch comes in above the screen's centre and falls 40 px a second; left
        // alone, a bunch past the bottom escapes (its slot falls) and takes 40 off the level's
        // 100: the third escape loses the level
        play(6);
        Object bunch = ((Object[]) Phone.get(GS, "actors"))[0];
        int y = Phone.getInt(bunch, "pointY");
        Phone.waitFor("the bunch falling", () -> Phone.getInt(bunch, "pointY") - y > 20 << 16, 3000);
        Phone.waitFor("the level's end", () -> Phone.getInt(GS, "lastScore") >= 10, 40000);
        assertFalse("lost", (Boolean) Phone.get(GS, "soundOn"));
        assertEquals(-20, Phone.getInt(GS, "spawnTimer"));
    }

    @Test
    public void modeFivesSideLauncherFliesAcrossAndIsShot() {
        // between the columns the side launcher (the mode-5 pass) flies across the screen in
        // 3000 ms, slowing down, at a random height, its sprite with it; a shot straight up
        // (240 px a second, out 260 ms after the key at y 244) fired to meet it over the cannon
        // (x 120, halfway across, 879 ms in) hits it, and it counts a hit
        play(5);
        Phone.waitFor("the launcher", () -> Phone.getInt(GS, "stealPhase") == 4, 5000);
        Object sprite = Phone.get(GS, "animSprite");
        int from = Phone.getInt(GS, "stealStartX");
        Phone.waitFor("the launcher across", () -> Math.abs(Phone.getInt(sprite, "x") - from) > 200, 4000);
        Phone.waitFor("a hit", () -> {
            int y = Phone.getInt(GS, "stealY");
            int t = 3000 - Phone.getInt(GS, "stealTimer") + 260 + (244 - y) * 1000 / 240;
            if (Phone.getInt(GS, "stealPhase") == 4 && y < 230 && t > 840 && t < 920) {
                Phone.key(Launcher.FIRE);
                Phone.sleep(1500);
            }
            return Phone.getInt(GS, "birdHits") > 0;
        }, 60000);
        assertEquals(9, Phone.getInt(GS, "lastScore"));
    }
}

package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * BUB2's game modes and bosses, world 0: node k of the map opens level k - 1 of /2, of game mode
 * k - 1 up to node 9; nodes 10-13 hold the bosses of /15 (ghost, cannon, jumper, walker). BUB2 is a
 * trial here (each level's end hands back to the launcher), so these begin behind it: in the world
 * choice, world 0's progress is set to the node a player's wins would have reached.
 */
public class Bub2ModesTest {
    static final String GS = Bub2MenuTest.GS;

    /** A new game's world choice, world 0's node set, then the program's own way: the map, the walker on the node, FIRE, the level through its intro to play. */
    static void play(int node) {
        Bub2PlayTest.toWorlds();
        ((int[]) Phone.get(GS, "levelProgress"))[0] = node;
        Phone.key(Launcher.FIRE);
        Bub2PlayTest.through(9);
        Bub2PlayTest.walkerOn(node, 10000);
        Phone.key(Launcher.FIRE);
        Bub2PlayTest.through(17);
        assertEquals(node - 1, Phone.getInt(GS, "difficulty"));
        Phone.waitFor("play", () -> {
            if ((Boolean) Phone.get(GS, "achievementDone"))
                Phone.key(Launcher.FIRE);
            return Phone.getInt(GS, "lastScore") >= 9;
        }, 20000);
    }

    static int mode() {
        return Phone.getInt(GS, "gameMode");
    }

    static void fire() {
        Phone.key(Launcher.FIRE);
        Phone.sleep(600);
    }

    /** Fires once a second until the level's flow is past play; true when it was won. */
    static boolean fireUntilEnd(long ms) {
        Phone.waitFor("the level's end", () -> {
            fire();
            return Phone.getInt(GS, "lastScore") >= 10;
        }, ms);
        return (Boolean) Phone.get(GS, "soundOn");
    }

    @Test
    public void theRowModesMoveTheirBoards() {
        // endless (node 3): shots stick, and a new row comes in at the top, pushing the board's
        // top line one row (17 px) down
        play(3);
        assertEquals(2, mode());
        Object edge = null;
        Object[] bubbles = (Object[]) Phone.get("game.Bubble", "bubbles");
        for (int i = 0; i < Phone.getInt("game.Bubble", "bubbleCount"); i++)
            if (Phone.getInt(bubbles[i], "row") == -1 && (edge == null || Phone.getInt(bubbles[i], "column") > Phone.getInt(edge, "column")))
                edge = bubbles[i];
        int y = Phone.getInt(edge, "screenY");
        int lines = Phone.getInt(GS, "m_endless_totalLinesIteration");
        Phone.waitFor("a new row", () -> {
            fire();
            return Phone.getInt(GS, "m_endless_totalLinesIteration") > lines;
        }, 20000);
        Phone.sleep(200);
        assertEquals(y + 17, Phone.getInt(edge, "screenY"));

        // mode 3 (node 4): the line under the board rises from the screen's bottom (320) after
        // its shots, and the board's bottom with it
        play(4);
        assertEquals(3, mode());
        Phone.waitFor("the line up", () -> {
            fire();
            return Phone.getInt(GS, "ceilingBase") < 320;
        }, 20000);
        assertEquals(Phone.getInt(GS, "ceilingBase") - 9, Phone.getInt("game.Bubble", "maxY") >> 16);

        // mode 8 (node 9): the track's nodes go round its loop, a square of 57 px steps from
        // (120, 64); the first (slot 0) down its right side
        play(9);
        assertEquals(8, mode());
        Object node = ((Object[]) Phone.get(GS, "actors"))[0];
        Phone.waitFor("the right side", () -> Phone.getInt(node, "pointX") >> 16 == 177 && Phone.getInt(node, "pointY") >> 16 > 64, 20000);
    }

    @Test
    public void theTargetModesCountTheirTargetsDownAndAWinRecordsItsNode() {
        // flying bubbles (node 5) go round their paths; shots that meet them count the four
        // targets down to the win, which records the node's tier in world 0's row; 2 s on, the
        // level flow hands back to the launcher
        play(5);
        assertEquals(4, mode());
        assertEquals(4, Phone.getInt(GS, "targetsLeft"));
        assertTrue("won", fireUntilEnd(60000));
        assertEquals(0, Phone.getInt(GS, "targetsLeft"));
        Phone.waitFor("the launcher after the win", Launcher::isCurrent, 20000);
        int[][] flags = (int[][]) Phone.get(GS, "levelFlags");
        assertTrue(flags[0][5] >= 0);

        // columns (node 6): a column's bunch hangs two bubbles of colour 0 under its locked core;
        // shots of colour 0 pop them, the core's slot falls and counts the one target down: won
        play(6);
        assertEquals(5, mode());
        assertEquals(1, Phone.getInt(GS, "dropTimer2"));
        assertTrue("won", fireUntilEnd(30000));
        assertEquals(0, Phone.getInt(GS, "dropTimer2"));

        // paths (node 7): left alone, a bunch falls past the bottom and escapes: 40 goes off the
        // level's 100, and its slot falls without counting a target down
        play(7);
        assertEquals(6, mode());
        assertEquals(3, Phone.getInt(GS, "dropTimer2"));
        Phone.waitFor("an escape", () -> Phone.getInt(GS, "spawnTimer") < 100, 20000);
        Phone.sleep(500);
        assertEquals(60, Phone.getInt(GS, "spawnTimer"));
        assertEquals(3, Phone.getInt(GS, "dropTimer2"));

        // bases (node 8): the wave's three bases come in and fall; shots up pop one, and its
        // core's slot falls and counts the wave down
        play(8);
        assertEquals(7, mode());
        assertEquals(3, Phone.getInt(GS, "dropTimer2"));
        Phone.waitFor("a base down", () -> {
            fire();
            return Phone.getInt(GS, "dropTimer2") < 3;
        }, 30000);
    }

    /** The boss's level: its type read from /15, the boss made with its three lives. */
    static void playBoss(int node, int type) {
        play(node);
        assertEquals(type, Phone.getInt(GS, "difficulty3"));
        assertEquals(3, Phone.getInt(GS, "hitsLeft"));
    }

    /** A shot at (x, y): the pointer aims the cannon there, then it fires. */
    static void shootAt(int x, int y) {
        Phone.display().pointerPressed(x, y);
        Phone.sleep(100);
        Phone.display().pointerReleased(x, y);
        Phone.sleep(100);
        fire();
    }

    /** Shots aimed at the boss's feet until it has taken a hit. */
    static void hitBoss(String lives) {
        Phone.waitFor("a hit", () -> {
            Object boss = Phone.get(GS, "backdrop2");
            shootAt(Phone.getInt(boss, "x"), Phone.getInt(boss, "y") + 20);
            return Phone.getInt(GS, lives) < 3;
        }, 60000);
    }

    @Test
    public void eachBossTakesHits() {
        // the ghost (node 10) turns its ring; the cannon fires straight up at it between its
        // wings
        playBoss(10, 3);
        int angle = Phone.getInt(GS, "angle3");
        Phone.waitFor("the ring turning", () -> Phone.getInt(GS, "angle3") != angle, 5000);
        Phone.waitFor("a hit", () -> {
            fire();
            return Phone.getInt(GS, "hitsLeft") < 3;
        }, 30000);
        // the hit sends out ghosts, bubble groups (row 0 of /35, blue) drawn where they turn
        Phone.waitFor("a ghost drawn", () -> {
            int[] group = ((int[][]) Phone.get(GS, "activeSlots"))[((int[]) Phone.get(GS, "ghostIds"))[0]];
            return group[4] == 1 && Bub2MenuTest.shows(group[0] - 4, group[1] - 4, 8, 8, 0x2040E0);
        }, 5000);
        // the cannon (node 11) on row 0 of its turning board: shots pushing the beam's right end
        // up turn the board back past 20 degrees, and the cannon walks down to the left, where
        // shots meet it
        playBoss(11, 0);
        Object beam = ((Object[]) Phone.get(GS, "actors"))[0];
        Phone.waitFor("the board turned", () -> {
            shootAt(170, 60);
            int turned = Phone.getInt(beam, "angle") >> 16;
            return turned > 180 && turned < 340;
        }, 30000);
        Phone.waitFor("the cannon walking", () -> Phone.getInt(GS, "angle2") < -65536, 5000);
        hitBoss("hitsLeft");
        // the jumper (node 12) on its board's core: a shot of colour 2 under the beam's left end
        // pops the pair there (other shots go up by the right wall), and it walks the board's
        // cells out to the holes and fills them again (state 3), where shots meet it
        playBoss(12, 1);
        Object board = ((Object[]) Phone.get(GS, "actors"))[0];
        Phone.waitFor("the pair popped", () -> {
            boolean two = Phone.getInt(GS, "currentBubble") == 2;
            shootAt(two ? 63 : 235, two ? 72 : 5);
            return Phone.getInt(board, "tileW") < 11;
        }, 40000);
        Phone.waitFor("the jumper on another cell", () -> Phone.getInt(GS, "curRow") != 0, 10000);
        Phone.waitFor("a hole filled", () -> Phone.getInt(GS, "actionType") == 3, 10000);
        hitBoss("hitsLeft");
        // the walker (node 13) on its floor: a hit is a dot off its HUD
        playBoss(13, 2);
        hitBoss("lives2");
    }
}

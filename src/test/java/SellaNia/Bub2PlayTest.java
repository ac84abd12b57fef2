package SellaNia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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

    /** World 0's map, sound turned on in the map's menu (music stays off, as the launcher was answered), then node 1, which opens the world's first level (plain); its intro ends in play. */
    static void play() {
        toMap();
        Phone.key(Launcher.RIGHT_SOFT);
        Bub2MenuTest.waitState(32);
        Bub2MenuTest.choose(66);
        Bub2MenuTest.waitState(14);
        Bub2MenuTest.choose(188);
        Phone.key(Launcher.RIGHT_SOFT);
        Bub2MenuTest.waitState(32);
        Bub2MenuTest.waitAtRest();
        Phone.key(Launcher.RIGHT_SOFT);
        Bub2MenuTest.waitState(9);
        Phone.key(Launcher.FIRE);
        through(17);
        Phone.waitFor("play", () -> Phone.getInt(GS, "lastScore") == 9, 10000);
    }

    @Test
    public void theFirstPlayIsGuidedTheCannonTurnsByKeysAndTouchBarAndThreeShotsOfOneColourPop() {
        play();
        // a new game's first play of node 1 is guided (/14 pairs world 0's level 0 with row 0):
        // no banner, its step's notice (text 427) over play
        assertEquals(2, Phone.getInt(GS, "difficulty4"));
        Phone.waitFor("the step's notice", () -> (Boolean) Phone.get(GS, "achievementDone") && Phone.getInt(GS, "dialogTextId") == 427
                && Bub2MenuTest.shows(40, 140, 160, 40, 0xFFFF00), 5000);
        Phone.key(Launcher.FIRE);
        // the header's game mode (0, plain), no boss code; the cluster and its tail hang from
        // its fixed core
        assertEquals(0, Phone.getInt(GS, "gameMode"));
        assertEquals(-1, Phone.getInt(GS, "difficulty3"));
        assertEquals(19, Phone.getInt("game.Bubble", "bubbleCount"));
        // its load brought the world's music bank (4 plus the world's byte of /19) and the play
        // sounds from 15 on
        byte[][] sounds = (byte[][]) Phone.get("game.SoundPlayer", "soundData");
        assertTrue(sounds[4 + ((byte[]) Phone.get(GS, "levelBytes2"))[0]] != null && sounds[15] != null && sounds[20] != null);
        // the level's loading ran to its end: the play area starts under the header
        assertEquals(Phone.getInt(GS, "panelHeight") + 19, Phone.getInt(GS, "playTop"));
        // three shots straight up stick together under the cluster, and the third, touching the
        // tail's bubble of their colour, pops the four
        for (int shot = 1; shot <= 3; shot++) {
            Phone.waitFor("the cannon ready", () -> Phone.getInt(GS, "gunState") == 0 && Phone.getInt(GS, "bonusTimer") <= 0, 5000);
            int[] ready = Bub2Test.screen();
            int fired = Phone.getInt(GS, "shotsFired");
            Phone.key(Launcher.FIRE);
            Phone.waitFor("shot " + shot, () -> Phone.getInt(GS, "shotsFired") > fired, 5000);
            // the screen shows play's frame: the shot flies on it
            Phone.waitFor("the shot on the screen", () -> !java.util.Arrays.equals(ready, Bub2Test.screen()), 2000);
            Phone.sleep(1000);
            if (shot == 1) {
                // the shot was heard: its sound (18) went to the one channel, the music being off
                assertEquals(18, ((int[]) Phone.get("game.SoundPlayer", "playingIds"))[0]);
                // the step's landed shot ends it: the closing notice (428), then normal play
                Phone.waitFor("the closing notice", () -> (Boolean) Phone.get(GS, "achievementDone") && Phone.getInt(GS, "dialogTextId") == 428, 5000);
                Phone.key(Launcher.FIRE);
                Phone.waitFor("normal play", () -> Phone.getInt(GS, "difficulty4") == 1 && !(Boolean) Phone.get(GS, "achievementDone"), 5000);
            }
            if (shot < 3) {
                // a shot that matches fewer than three only sticks
                assertEquals(0, Phone.getInt(GS, "scoreValue"));
                assertEquals(19 + shot, Phone.getInt("game.Bubble", "bubbleCount"));
            }
        }
        Phone.waitFor("the pop", () -> Phone.getInt(GS, "scoreValue") == 400, 5000);
        // each shot reloads the cannon from the level's queue (0, 1, 2, ...), which the third
        // shot began: it now holds the queue's second, and its third waits next
        assertEquals(20 - 3, Phone.getInt(GS, "cursorX3"));
        assertEquals(1, Phone.getInt(GS, "currentBubble"));
        assertEquals(2, Phone.getInt(GS, "nextBubble"));
        // the tail's last bubble, left hanging from nothing, falls (the shot's one drop), and so
        // do the two shots the first pop cut off: 200 bonus each
        Phone.waitFor("the popped and fallen bubbles gone", () -> Phone.getInt("game.Bubble", "bubbleCount") == 17, 5000);
        assertEquals(1, Phone.getInt("game.Bubble", "lastDropped"));
        assertEquals(600, Phone.getInt(GS, "bonusScore"));
        int aim = Phone.getInt(GS, "angleAcc");
        int[] still = Bub2Test.screen();
        Phone.key(Launcher.LEFT);
        // the turn shows on the screen: the hub's mark and the aim guide above it move
        Phone.waitFor("the turn on the screen", () -> {
            int[] now = Bub2Test.screen();
            for (int i = 240 * 240; i < 240 * 300; i++)
                if (now[i] != still[i])
                    return true;
            return false;
        }, 2000);
        int left = Phone.getInt(GS, "angleAcc");
        assertTrue(left > aim);
        // the touch bar's right button turns it back while held, and the release stops it
        Phone.tap(200, 375);
        int right = Phone.getInt(GS, "angleAcc");
        assertTrue(right < left);
        Phone.sleep(500);
        assertEquals(right, Phone.getInt(GS, "angleAcc"));
        // a tap above the cannon aims it there
        Phone.tap(40, 150);
        assertTrue(Phone.getInt(GS, "angleAcc") > left);
    }

    @Test
    public void hidingDuringPlayOpensThePauseMenuWhichResumes() throws Exception {
        play();
        // past the guided step's notice, into play
        Phone.waitFor("the step's notice", () -> (Boolean) Phone.get(GS, "achievementDone"), 5000);
        Phone.key(Launcher.FIRE);
        Phone.waitFor("the notice gone", () -> !(Boolean) Phone.get(GS, "achievementDone"), 5000);
        Object midlet = Phone.midlet();
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        Phone.sleep(300);
        midlet.getClass().getMethod("startApp").invoke(midlet);
        // the hide opens the pause menu; on this touch screen its rows are tapped: the second,
        // resume, goes back to the same level
        Bub2MenuTest.waitState(13);
        Bub2MenuTest.waitAtRest();
        assertEquals(212, ((int[]) Phone.get(GS, "itemCodes"))[1]);
        int[] at = (int[]) Phone.get(GS, "buttonX");
        Phone.tap(at[2], at[3]);
        Bub2MenuTest.waitState(17);
        assertEquals(9, Phone.getInt(GS, "lastScore"));
        assertEquals(19, Phone.getInt("game.Bubble", "bubbleCount"));
    }

    /** Play, then the world choice (state 20), a new game's walker on the one open world. */
    static void toWorlds() {
        Bub2MenuTest.toMenu(false);
        Bub2MenuTest.choose(62);
        // with a world chosen before (an earlier test's save), Play asks to start anew
        Phone.waitFor("the level choice or the prompt", () -> state() == 22 || (Boolean) Phone.get(GS, "achievementDone"), 10000);
        if (state() != 22)
            Bub2MenuTest.answer(203, true);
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

    /** The map's walker standing (levelState 0) on the node. */
    static void walkerOn(int node, long ms) {
        Phone.waitFor("the walker on node " + node, () -> Phone.getInt(GS, "coinCount") == node && Phone.getInt(GS, "levelState") == 0, ms);
    }

    /** The world choice, then world 0's map with the walker come in to node 1. */
    static void toMap() {
        toWorlds();
        Phone.key(Launcher.FIRE);
        through(9);
        walkerOn(1, 10000);
    }

    /** The world choice with the walker on the one open world, then world 0's map: the walker comes in to node 1, keys walk it along the links, FIRE opens the node's level. */
    @Test
    public void theMapWalkerMovesBetweenNodesAndFireOpensTheNodesLevel() {
        toMap();
        // the walker (red) is drawn where it stands, over the node (blue)
        Object walker = Phone.get(GS, "playerSprite");
        Phone.waitFor("the walker drawn", () -> Bub2MenuTest.shows(Phone.getInt(walker, "offsetX") - 2, Phone.getInt(walker, "offsetY") - 2, 4, 4, 0xE02020), 5000);
        // the map's painters: node 1 (at 35, 220) with its link from node 0 (a dot left of it)
        // and its status dot (a ring round it, open: grey), and the arrow (top left, green)
        assertTrue(Bub2MenuTest.shows(13, 212, 6, 16, 0xE0E0E0) && Bub2MenuTest.shows(47, 212, 2, 16, 0xE0E0E0));
        assertTrue(Bub2MenuTest.shows(0, 0, 8, 8, 0x20C020));
        // node 1 (its standing animation 37) plays its leaving one (35) only once the
        // walker is past 35 px from it, and its arriving one (36, then 37) as the walker comes back
        Object node = ((Object[]) Phone.get(GS, "bubbleSprites"))[1];
        Phone.key(Launcher.LEFT);
        Phone.waitFor("node 1 leaving", () -> Phone.getInt(node, "currentFrame") != 37, 5000);
        int dx = Phone.getInt(walker, "offsetX") - Phone.getInt(node, "offsetX");
        int dy = Phone.getInt(walker, "offsetY") - Phone.getInt(node, "offsetY");
        assertTrue(Math.max(Math.abs(dx), Math.abs(dy)) > 35);
        walkerOn(0, 5000);
        Phone.key(Launcher.RIGHT);
        walkerOn(1, 5000);
        assertEquals(37, Phone.getInt(node, "currentFrame"));
        Phone.key(Launcher.FIRE);
        through(17);
        assertEquals(0, Phone.getInt(GS, "difficulty"));
        Phone.waitFor("play", () -> Phone.getInt(GS, "lastScore") == 9, 10000);
    }

    /** On the map the right soft key opens the map's menu (state 32), whose rows act: options opens the sound screen (its rows turn sound, music and story, and help) and back returns; resume goes back to the map; to menu asks, then the main menu. */
    @Test
    public void theMapsMenuOpensOnTheRightSoftKeyAndItsRowsAct() {
        toMap();
        Phone.key(Launcher.RIGHT_SOFT);
        Bub2MenuTest.waitState(32);
        assertArrayEquals(new int[] {212, 66, 70, 226, 69}, Bub2MenuTest.rows());
        Bub2MenuTest.waitAtRest();
        Phone.waitFor("its rows", () -> Bub2MenuTest.rowShows(0, 0xFFFFFF) && Bub2MenuTest.rowShows(4, 0xFFFFFF), 5000);
        Bub2MenuTest.choose(66);
        Bub2MenuTest.waitState(14);
        // each row shows the setting it turns to, and turns it
        Bub2MenuTest.choose(188);
        Phone.waitFor("sound on", () -> (Boolean) Phone.get(GS, "soundOn2") && Bub2MenuTest.selected() == 187, 5000);
        Bub2MenuTest.choose(186);
        Phone.waitFor("music on", () -> (Boolean) Phone.get(GS, "eventsEnabled") && Bub2MenuTest.selected() == 185, 5000);
        Bub2MenuTest.choose(185);
        Phone.waitFor("music off", () -> !(Boolean) Phone.get(GS, "eventsEnabled") && Bub2MenuTest.selected() == 186, 5000);
        boolean story = (Boolean) Phone.get(GS, "isAiming");
        Bub2MenuTest.choose(story ? 193 : 194);
        Phone.waitFor("story mode turned", () -> (Boolean) Phone.get(GS, "isAiming") != story, 5000);
        Phone.key(Launcher.RIGHT_SOFT);
        Bub2MenuTest.waitState(32);
        // the sound screen's help row opens help, whose back returns to the map's menu too
        Bub2MenuTest.choose(66);
        Bub2MenuTest.waitState(14);
        Bub2MenuTest.choose(67);
        through(30);
        Phone.key(Launcher.RIGHT_SOFT);
        through(32);
        Bub2MenuTest.waitAtRest();
        Phone.waitFor("resume, the top row", () -> {
            if (Bub2MenuTest.selected() != 212)
                Phone.key(Launcher.UP);
            return Bub2MenuTest.selected() == 212;
        }, 10000);
        Phone.key(Launcher.FIRE);
        Bub2MenuTest.waitState(9);
        // the map's page is painted again (navy where no node is), and a walk leaves no walker
        // (red) at node 1, where the menu was opened
        Phone.waitFor("the map's page", () -> Bub2MenuTest.shows(120, 100, 1, 1, 0x142850), 5000);
        Phone.key(Launcher.LEFT);
        walkerOn(0, 5000);
        assertEquals(0, Bub2MenuTest.count(29, 200, 12, 40, 0xE02020));
        Phone.key(Launcher.RIGHT_SOFT);
        Bub2MenuTest.waitState(32);
        Bub2MenuTest.choose(226);
        Bub2MenuTest.answer(214, true);
        through(6);
    }

    /** Whether the world's menu shows its five options where its tap areas are, the selected one yellow, the rest blue. */
    static boolean showsOptions() {
        int[][] at = {{205, 185}, {44, 257}, {66, 363}, {161, 368}, {127, 164}};
        for (int k = 0; k < 5; k++)
            if (!Bub2MenuTest.shows(at[k][0] - 2, at[k][1] - 2, 4, 4, k == Phone.getInt(GS, "argIndex") ? 0xE0E020 : 0x2040E0))
                return false;
        return true;
    }

    /** FIRE on the map's node 0 opens the world's menu (state 23), whose third entry is help: two pages, and back returns; its top one the story pages; back on the map, a level then starts. */
    @Test
    public void theMapsFirstNodeOpensTheWorldMenuWhoseThirdEntryIsTheTwoPageHelp() {
        toMap();
        Phone.key(Launcher.LEFT);
        walkerOn(0, 5000);
        Phone.key(Launcher.FIRE);
        through(23);
        // a new game's first visit shows the menu's tips (628 first, with its icon); back ends them
        Phone.waitFor("the first tip", () -> (Boolean) Phone.get(GS, "achievementDone") && Phone.getInt(GS, "dialogTextId") == 628, 10000);
        Phone.key(Launcher.RIGHT_SOFT);
        Phone.waitFor("the tips ended", () -> !(Boolean) Phone.get(GS, "fieldDone"), 10000);
        Phone.waitFor("the five options and the selection", Bub2PlayTest::showsOptions, 5000);
        Phone.waitFor("the third entry", () -> {
            if (Phone.getInt(GS, "argIndex") < 2)
                Phone.key(Launcher.DOWN);
            return Phone.getInt(GS, "argIndex") == 2;
        }, 10000);
        Phone.waitFor("the selection moved", Bub2PlayTest::showsOptions, 5000);
        Phone.key(Launcher.FIRE);
        Bub2MenuTest.waitState(26);
        assertEquals(0, Phone.getInt(GS, "currentPage"));
        // each page shows its two texts (the second of other lengths: 18 "Aim and fire", 20 "Pop
        // three"), the first page's gone from the second
        Phone.waitFor("the first page's text", () -> Bub2MenuTest.count(20, 200, 200, 60, 0xFFFFFF) > 0, 5000);
        int first = Bub2MenuTest.count(20, 200, 200, 60, 0xFFFFFF);
        Phone.key(Launcher.RIGHT);
        Phone.key(Launcher.RIGHT);
        Phone.waitFor("the second page, the last", () -> Phone.getInt(GS, "currentPage") == 1, 5000);
        Phone.sleep(300);
        assertTrue(Bub2MenuTest.count(20, 200, 200, 60, 0xFFFFFF) < first);
        Phone.key(Launcher.RIGHT_SOFT);
        Bub2MenuTest.waitState(23);
        // its top entry opens the story pages: the page's title and text (white) in the frame,
        // its icon (red, or green once unlocked) under it, the next arrow (red) only, and the
        // page turns
        Phone.waitFor("the top entry", () -> {
            if (Phone.getInt(GS, "argIndex") != 4)
                Phone.key(Launcher.UP);
            return Phone.getInt(GS, "argIndex") == 4;
        }, 10000);
        Phone.key(Launcher.FIRE);
        Bub2MenuTest.waitState(24);
        Phone.waitFor("the page", () -> Bub2MenuTest.shows(30, 160, 180, 140, 0xFFFFFF)
                && (Bub2MenuTest.shows(110, 345, 20, 10, 0xE02020) || Bub2MenuTest.shows(110, 345, 20, 10, 0x20C020))
                && Bub2MenuTest.shows(163, 404, 24, 24, 0xE02020) && !Bub2MenuTest.shows(53, 404, 24, 24, 0xE02020), 5000);
        Phone.key(Launcher.RIGHT);
        Phone.waitFor("page 2", () -> Phone.getInt(GS, "currentPage") == 1, 5000);
        Phone.waitFor("both arrows", () -> Bub2MenuTest.shows(53, 404, 24, 24, 0xE02020) && Bub2MenuTest.shows(30, 160, 180, 140, 0xFFFFFF), 5000);
        Phone.key(Launcher.RIGHT_SOFT);
        Bub2MenuTest.waitState(23);
        // the boot loaded every sound, 13 and 14 the last of their step; back on the map, node 1's
        // level shows its intro messages and, guided on a new game's first play, its notice, then
        // play begins with the cannon ready
        byte[][] sounds = (byte[][]) Phone.get("game.SoundPlayer", "soundData");
        assertTrue(sounds[13] != null && sounds[14] != null);
        Phone.key(Launcher.RIGHT_SOFT);
        through(9);
        walkerOn(0, 10000);
        Phone.key(Launcher.RIGHT);
        walkerOn(1, 5000);
        Phone.key(Launcher.FIRE);
        through(17);
        Phone.waitFor("an intro message", () -> Phone.getInt(GS, "lastScore") == 2 && (Boolean) Phone.get(GS, "achievementDone"), 10000);
        Phone.waitFor("play with the cannon ready", () -> {
            if ((Boolean) Phone.get(GS, "achievementDone"))
                Phone.key(Launcher.FIRE);
            return Phone.getInt(GS, "lastScore") == 9 && Phone.getInt(GS, "gunState") == 0;
        }, 20000);
    }
}

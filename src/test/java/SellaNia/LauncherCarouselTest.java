/*
 * Drives the launcher's carousel with keys and taps. stage and waitStage follow its item index and
 * transition, and track reads the streams its SaveManager opens. The tests check moving between
 * items, wrapping, launching a game, and the buy and more-games links that end the MIDlet.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LauncherCarouselTest {
    private static int stage() {
        return Phone.getInt(Launcher.screen(), "stageIndex");
    }

    /** The stream SaveManager last opened for a track; each play opens its track anew. */
    private static Object track(int index) {
        return ((Object[]) Phone.get(Phone.get(Launcher.screen(), "saveManager"), "trackStreams"))[index];
    }

    private static void waitStage(int stage) {
        // An item counts as reached only once its transition has run out, so the next key or tap
        // is not taken mid-move.
        Phone.waitFor("carousel item " + stage, () -> stage() == stage
                && Phone.getInt(Launcher.screen(), "transitionFrames") <= 0, 5000);
    }

    @Test
    public void keysAndTouchMoveBetweenTheItemsEachPlayingItsTrack() {
        Launcher.toCarousel(true);
        assertEquals(0, stage());
        // No track is open yet for the second item.
        assertNull(track(1));
        Phone.key(Launcher.RIGHT);
        waitStage(1);
        Phone.waitFor("the second item's track", () -> track(1) != null, 5000);
        // The stream held now for the last item is kept, so the wait below can see that a new one
        // is opened.
        Object track = track(4);
        Phone.key(Launcher.LEFT);
        waitStage(0);
        Phone.key(Launcher.LEFT);
        // Left from the first item wraps to the last, item 4.
        waitStage(4);
        Phone.waitFor("the more-games track", () -> track(4) != track, 5000);
        // The upper arrow moves on to the next item, wrapping from "more games" to the first game.
        Phone.tap(130, 90);
        waitStage(0);
    }

    @Test
    public void playOnAGamePageLaunchesThatGame() {
        Launcher.toCarousel(false);
        Phone.key(Launcher.RIGHT);
        waitStage(1);
        // With the sound off, moving plays nothing.
        assertNull(track(1));
        Phone.key(Launcher.LEFT);
        waitStage(0);
        Launcher.choose(0);
        Phone.waitFor("the first game's canvas", () -> Phone.current().getClass().getName().equals("app.core.GameCanvas"), 10000);
        // Launching the game releases the launcher's screen.
        assertNull(Launcher.screen());
        assertEquals(0, Phone.getInt("SellaNia.GloftGLMH", "savedProgress"));
    }

    @Test
    public void eachTapActsOnceAndTwoTapsInARowActTwice() {
        Launcher.toCarousel(false);
        Phone.tap(130, 90);
        // A wait between the two taps shows that each tap moves one item, not two.
        waitStage(1);
        Phone.tap(130, 90);
        waitStage(2);
        // The card opens the game page; one tap on Play starts that game.
        Phone.tap(130, 130);
        Launcher.waitState(9);
        Phone.tap(100, 260);
        Phone.waitFor("the third game's canvas", () -> Phone.current() == Phone.get("app.puzzle.GameScreen", "gameCanvas"), 10000);
    }

    @Test
    public void buyAndMoreGamesOpenTheirLinkAndEndTheMidlet() {
        Launcher.toCarousel(false);
        Phone.key(Launcher.RIGHT);
        waitStage(1);
        // Button 1, buy, is preselected on the second item's page, and confirming it opens that
        // game's link.
        Launcher.choose(1);
        Phone.waitFor("the link", () -> Phone.requests.size() == 1, 10000);
        Phone.waitFor("the MIDlet to end", Phone::exited, 20000);
        assertEquals("http://localhost/SPAW", Phone.requests.get(0));
        Launcher.toCarousel(false);
        Phone.key(Launcher.LEFT);
        waitStage(4);
        Phone.key(Launcher.FIRE);
        // Requests stay recorded across the restart, so the more-games link is the second one.
        Phone.waitFor("the link", () -> Phone.requests.size() == 2, 10000);
        Phone.waitFor("the MIDlet to end", Phone::exited, 20000);
        assertEquals("http://localhost/more", Phone.requests.get(1));
    }
}

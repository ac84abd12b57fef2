/*
 * Checks that pausing the MIDlet freezes the race and that resuming continues it. pauseApp and
 * startApp are called by reflection on the running MIDlet. The canvas's frame counter and the
 * player's track position are sampled before and after the pause.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

/** pauseApp holds the race through GameController.pause, and startApp resumes the same race. */
public class FegtPauseTest {
    @Test
    public void pauseAppHoldsTheRaceAndStartAppResumesIt() throws Exception {
        Object canvas = FegtTest.race();
        Phone.waitFor("a few frames", () -> Phone.getInt("app.core.GameCanvas", "frameCounter") > 10, 5000);
        Object midlet = Phone.midlet();
        midlet.getClass().getMethod("pauseApp").invoke(midlet);
        // The short wait lets a frame already under way finish before the counts are taken.
        Phone.sleep(200);
        int frames = Phone.getInt("app.core.GameCanvas", "frameCounter");
        int position = FegtTest.position(FegtTest.player());
        Phone.sleep(500);
        assertEquals("no frame while paused", frames, Phone.getInt("app.core.GameCanvas", "frameCounter"));
        assertEquals("the car stands still", position, FegtTest.position(FegtTest.player()));
        midlet.getClass().getMethod("startApp").invoke(midlet);
        Phone.waitFor("frames again", () -> Phone.getInt("app.core.GameCanvas", "frameCounter") > frames + 5, 5000);
        assertSame(canvas, Phone.current());
    }
}

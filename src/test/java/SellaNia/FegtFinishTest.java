package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** After the last lap the race returns to the launcher with its canvas released; the next race starts fresh. */
public class FegtFinishTest {
    @Test
    public void finishedRaceReturnsToTheLauncherAndTheNextStartsFresh() throws Exception {
        Object canvas = FegtTest.race();
        Phone.waitFor("the finish", () -> Phone.get("app.core.GameCanvas", "raceFinished").equals(true), 60000);
        Phone.waitFor("the launcher", Launcher::isCurrent, 10000);
        assertEquals("SellaNia.GameState", Phone.current().getClass().getName());
        assertNull("canvas released", Phone.get("app.core.GameController", "canvas"));
        Object again = FegtTest.race();
        assertNotSame(canvas, again);
        assertEquals(false, Phone.get("app.core.GameCanvas", "raceFinished"));
        assertEquals(0, Phone.getInt(FegtTest.player(), "lap"));
    }
}

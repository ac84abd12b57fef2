/*
 * Drives the road race from the launcher and checks that it runs. race starts the MIDlet and
 * enters the game, while player and position read the cars' fields by reflection. The test
 * compares every car's position before and after the player speeds up, then steers the player and
 * waits for moving traffic.
 */
package SellaNia;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The road race (FEGT, app.core), entered as the launcher enters it: GloftGLMH.showFirstScreen. */
public class FegtTest {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    /** Starts the MIDlet and the race; returns the race canvas once it is current. */
    static Object race() throws Exception {
        Phone.start();
        // showFirstScreen is invoked on the launcher's instance, so that instance must exist
        // before the call.
        Phone.waitFor("the launcher", () -> Phone.get("SellaNia.GloftGLMH", "instance") != null, 10000);
        Launcher.show("showFirstScreen");
        Phone.waitFor("the race canvas", () -> Phone.current().getClass().getName().equals("app.core.GameCanvas"), 10000);
        return Phone.current();
    }

    static Object player() {
        return Phone.get("app.core.GameCanvas", "player");
    }

    /** Track position in units: 1024 a segment. */
    static int position(Object car) {
        int segments = Phone.getInt("app.core.GameCanvas", "segmentCount");
        // For example, lap 1 with 100 segments, segment 5 and subPosition 300 gives (1 × 100 + 5)
        // × 1024 + 300 = 107820, so positions compare across laps.
        return (Phone.getInt(car, "lap") * segments + Phone.getInt(car, "segment")) * 1024 + Phone.getInt(car, "subPosition");
    }

    @Test
    public void raceRunsThePlayerSteersAndTheOtherCarsMove() throws Exception {
        Object canvas = race();
        Object player = player();
        Object[] cars = (Object[]) Phone.get("app.core.GameCanvas", "cars");
        int[] start = new int[cars.length];
        for (int i = 0; i < cars.length; i++)
            start[i] = position(cars[i]);
        // Speed is held with 10 fraction bits: 100 << 10 is 102400.
        Phone.waitFor("the player to reach 100 km/h", () -> Phone.getInt(player, "speed") > 100 << 10, 15000);
        for (int i = 0; i < cars.length; i++)
            assertTrue("car " + i + " drives on", position(cars[i]) > start[i] + 1024);
        int yaw = Phone.getInt(player, "yawRate");
        Phone.display().keyPressed(LEFT);
        Phone.sleep(500);
        int steered = Phone.getInt(player, "yawRate");
        Phone.display().keyReleased(LEFT);
        // A margin of 10 keeps small drifts in yawRate from passing the check.
        assertTrue("left turns the car's heading left", steered < yaw - 10);
        Object[] traffic = (Object[]) Phone.get(canvas, "traffic");
        Phone.waitFor("traffic on the road", () -> {
            for (Object car : traffic)
                if (Phone.get(car, "active").equals(true) && Phone.getInt(car, "speed") != 0)
                    return true;
            return false;
        }, 10000);
    }
}

/*
 * Starts the fourth game from the launcher's carousel, checks that its loop paints new frames,
 * then shuts it down and checks that the launcher is current again and that a second start builds
 * a fresh canvas. screen() reads the emulator's display image as ARGB pixels. startGame() steps
 * the carousel right until its stage index is 3, then chooses it.
 */
package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.util.Arrays;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

public class Bub2Test {
    /**
     * Returns the 240x432 display row by row, so pixel (x, y) sits at index y * 240 + x; comparing
     * two arrays shows whether a frame changed.
     */
    static int[] screen() {
        BufferedImage image = (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
        return image.getRGB(0, 0, 240, 432, null, 0, 240);
    }

    /** From the launcher's carousel, the fourth game's page and its play button. */
    static Object startGame() {
        Phone.waitFor("the fourth game's page", () -> {
            // The index is checked before each press, so no extra RIGHT is sent once page 3 is
            // reached.
            if (Phone.getInt(Launcher.screen(), "stageIndex") != 3)
                Phone.key(Launcher.RIGHT);
            return Phone.getInt(Launcher.screen(), "stageIndex") == 3;
        }, 10000);
        Launcher.choose(0);
        Phone.waitFor("the BUB2 canvas", () -> Phone.current() != null && Phone.current() == Phone.get("game.GameHost", "canvas"), 10000);
        return Phone.current();
    }

    @Test
    public void theCarouselStartsTheGameWhoseLoopPaintsAndLeavingReturnsToTheLauncher() throws Exception {
        Launcher.toCarousel(false);
        Object first = startGame();
        assertEquals("game.GameScreen", first.getClass().getName());
        // The boot states hand over to the loading screen (4), whose frames show the bar moving.
        Phone.waitFor("the loading screen", () -> Phone.getInt("game.GameScreen", "currentState") >= 4, 10000);
        int[] before = screen();
        Phone.waitFor("a new frame", () -> !Arrays.equals(before, screen()), 10000);

        // shutdown is static and is called by reflection; an exit code of -1 and a null canvas
        // follow it.
        Phone.type("game.GameHost").getMethod("shutdown").invoke(null);
        assertEquals(-1, Phone.getInt("game.GameScreen", "exitCode"));
        assertNull(Phone.get("game.GameHost", "canvas"));
        Phone.waitFor("GameState to be current again", Launcher::isCurrent, 10000);
        // The after-game screen; a second start builds a new canvas.
        Launcher.waitState(4);
        Launcher.show("showFourthScreen");
        assertNotNull(Phone.get("game.GameHost", "canvas"));
        // assertNotSame compares identity, so a reused canvas object would fail here.
        assertNotSame(first, Phone.get("game.GameHost", "canvas"));
    }
}

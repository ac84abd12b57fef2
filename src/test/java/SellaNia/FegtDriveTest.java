package SellaNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEMutableImage;

/** The race is drawn each frame, and the keys boost and brake the player's car. */
public class FegtDriveTest {
    static BufferedImage screen() {
        return (BufferedImage) ((J2SEMutableImage) DeviceFactory.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
    }

    @Test
    public void roadAndCarAreDrawnAndTheKeysBoostAndBrake() throws Exception {
        FegtTest.race();
        Object player = FegtTest.player();
        Phone.waitFor("the player to reach 60 km/h", () -> Phone.getInt(player, "speed") > 60 << 10, 10000);
        // The display image is read while frames are drawn into it, so a read can catch a frame
        // half drawn: a whole one is waited for.
        Phone.waitFor("the player's car on the road under the sky", () -> {
            BufferedImage frame = screen();
            int road = frame.getRGB(120, 420) & 0xFFFFFF;
            return (frame.getRGB(120, 374) & 0xFFFFFF) == 0x2040E0 && (frame.getRGB(120, 100) & 0xFFFFFF) == 0x6090E0
                    && (road == 0x707070 || road == 0x646464);
        }, 3000);
        int[] before = screen().getRGB(0, 180, 240, 252, null, 0, 240);
        Phone.sleep(300);
        assertNotEquals("a new frame", java.util.Arrays.hashCode(before), java.util.Arrays.hashCode(screen().getRGB(0, 180, 240, 252, null, 0, 240)));

        Phone.display().keyPressed(FegtTest.UP);
        Phone.sleep(200);
        assertEquals("boosting", 3, Phone.getInt(player, "frameState"));
        Phone.display().keyReleased(FegtTest.UP);
        Phone.display().keyPressed(FegtTest.DOWN);
        Phone.sleep(200);
        int speed = Phone.getInt(player, "speed");
        Phone.sleep(300);
        assertEquals("braking", 1, Phone.getInt(player, "frameState"));
        assertTrue("slowing down", Phone.getInt(player, "speed") < speed);
        Phone.display().keyReleased(FegtTest.DOWN);
    }
}

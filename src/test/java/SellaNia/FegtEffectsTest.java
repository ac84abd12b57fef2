package SellaNia;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** A wall scrape shakes the phone through Display.vibrate and queues its sound on channel 1. */
public class FegtEffectsTest {
    /** True once channel 1 of the sound queue has held a play command (type 3) for the track. */
    static boolean queued(int track) {
        int[] queue = (int[]) Phone.get("app.core.SoundManager", "commandQueue");
        for (int slot = 35; slot < 70; slot += 5)
            if (queue[slot] == 3 && queue[slot + 1] == track)
                return true;
        return false;
    }

    @Test
    public void bumpsVibrateAndPlayTheirSound() throws Exception {
        FegtTest.race();
        Device device = DeviceFactory.getDevice();
        List<Object> vibrations = new Vector<>();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate"))
                vibrations.add(a[0]);
            return m.invoke(device, a);
        }));
        try {
            // held right, the car meets the closed edge of the first bend
            Phone.display().keyPressed(FegtTest.RIGHT);
            Phone.waitFor("a vibration", () -> !vibrations.isEmpty(), 20000);
            Phone.display().keyReleased(FegtTest.RIGHT);
        } finally {
            DeviceFactory.setDevice(device);
        }
        Phone.waitFor("the bump sound (13 for a crash)", () -> queued(12) || queued(13), 2000);
        Phone.display().keyPressed(FegtTest.DOWN);
        Phone.waitFor("the brake sound", () -> queued(11), 2000);
    }
}

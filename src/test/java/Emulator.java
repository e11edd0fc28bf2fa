import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: sets MicroEmulator's default device up once, with records in memory, so that
 * RecordStore, Image, Font and DrawUtil's canvas work in JUnit without a running MIDlet.
 */
public class Emulator {
    private static boolean ready;

    public static synchronized void setUp() throws Exception {
        if (ready) {
            return;
        }

        System.setProperty("java.awt.headless", "true");
        Headless headless = new Headless();
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(headless);
        common.initParams(new ArrayList(Arrays.asList("--rms", "memory")),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        DrawUtil.init();
        ready = true;
    }
}

package support;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.device.j2se.J2SEMutableImage;
import org.junit.runner.RunWith;

/**
 * Base of the tests: MicroEmulator's Headless device in this JVM (record stores in memory),
 * with the suite started from its JAD properties, and the keys and screen of that device.
 * Test classes run with MidletRunner (inherited by subclasses).
 */
@RunWith(MidletRunner.class)
public abstract class EmulatorTest {
    static MIDlet midlet;

    /** Starts the suite's MIDlet once per JVM and returns it. */
    public static synchronized MIDlet startSuite() {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] { "--propertiesjad", System.getProperty("suite.jad", "target/SellaNia.jad"),
                    "--appclassloader", "system", "SellaNia.cMIDlet" });
            for (int i = 0; i < 200 && (midlet = MIDletBridge.getCurrentMIDlet()) == null; i++) {
                sleep(20);
            }
        }
        return midlet;
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Presses and releases a key of the device, as the emulator's key events do. */
    public static void press(int keyCode) {
        display().keyPressed(keyCode);
        sleep(150);
        display().keyReleased(keyCode);
        sleep(150);
    }

    /** Waits until the condition holds, at most ms milliseconds; returns whether it held. */
    public static boolean waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(20);
        }
        return true;
    }

    public interface Condition {
        boolean holds();
    }

    /** The device screen as last painted. */
    public static BufferedImage screen() {
        try {
            Field f = Common.class.getDeclaredField("emulatorContext");
            f.setAccessible(true);
            EmulatorContext context = (EmulatorContext) f.get(MIDletBridge.getMicroEmulator());
            return (BufferedImage) ((J2SEMutableImage) context.getDisplayComponent().getDisplayImage()).getImage();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real TheMidlet in MicroEmulator's headless mode, once per test JVM, stops its timer
 * thread and lets a test press keys and run ticks itself.
 */
final class Harness {
    static TheMidlet midlet;
    static GameScreen screen;

    static GameScreen start() throws Exception {
        if (screen == null) {
            Headless.main(new String[]{"--rms", "memory", "--appclassloader", "system", "TheMidlet"});
            midlet = (TheMidlet) MIDletBridge.getCurrentMIDlet();
            Displayable current = null;
            for (int i = 0; i < 100 && current == null; i++) {
                Thread.sleep(50);
                current = Display.getDisplay(midlet).getCurrent();
            }
            screen = (GameScreen) current;
            screen.running = false;
            Thread.sleep(300);
        }
        return screen;
    }

    static void press(int... keys) {
        for (int key : keys) {
            screen.keyPressed(key);
            screen.keyReleased(key);
        }
    }

    /** Holds a key down for n ticks. */
    static void hold(int key, int n) {
        screen.keyPressed(key);
        ticks(n);
        screen.keyReleased(key);
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++) {
            screen.tick();
        }
    }

    /** Closes the dialog that is open by turning its pages. */
    static void readDialog() {
        for (int i = 0; i < 20 && screen.panel != null && "交谈".equals(screen.panel.state); i++) {
            press(-5);
        }
    }
}

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game's MIDlet in MicroEmulator without a window, once per test JVM. */
final class Emulator {
    private Emulator() {
    }

    static Resources start() throws InterruptedException {
        // The emulator starts once per JVM; later tests reuse the running MIDlet.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            // With the system class loader the MIDlet's class is the tests' own Resources, so the
            // cast below works.
            Headless.main(new String[] {"--usesystemclassloader", "Resources"});
        }
        Resources midlet = (Resources) MIDletBridge.getCurrentMIDlet();
        // Waits up to 100 * 50 ms = 5 s for the canvas to show; the MIDlet is returned even if it
        // never does.
        for (int i = 0; i < 100 && !shows(midlet); i++) {
            Thread.sleep(50);
        }
        return midlet;
    }

    static boolean shows(Resources midlet) {
        return midlet.canvas != null && Display.getDisplay(midlet).getCurrent() == midlet.canvas;
    }

    /** The value of a field of the canvas, whatever its access. */
    static Object get(GameCanvas canvas, String name) throws Exception {
        Field field = GameCanvas.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(canvas);
    }

    static int getInt(GameCanvas canvas, String name) throws Exception {
        Object value = get(canvas, name);
        // A boolean field reads as 1 or 0.
        return value instanceof Boolean ? (((Boolean) value).booleanValue() ? 1 : 0) : ((Number) value).intValue();
    }

    /** Runs the keys from the first-run text-set choice through the title to the main menu. */
    static void toMainMenu(GameCanvas canvas) throws Exception {
        // The first wait is long, as startup loads the strings, fonts and options.
        waitFor(canvas, 0x20002000, 372, 10000);
        press(canvas, -5);
        waitFor(canvas, 0x20002000, 0, 2000);
        press(canvas, -5);
        // The title (0x20001004) takes keys once it has been shown for 4 s.
        waitFor(canvas, 0x20001004, 0, 5000);
        // 4.2 s leaves a margin over the title's 4 s.
        Thread.sleep(4200);
        press(canvas, -5);
        waitFor(canvas, 0x20002000, 328, 2000);
    }

    /** Presses and releases a key as the keypad would, a tick apart. */
    static void press(GameCanvas canvas, int keyCode) throws InterruptedException {
        canvas.keyPressed(keyCode);
        Thread.sleep(60);
        canvas.keyReleased(keyCode);
        Thread.sleep(60);
    }

    /** Waits up to timeoutMs for the canvas to reach the given state and menu. */
    static boolean waitFor(GameCanvas canvas, int state, int menu, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            // Returns false at the timeout; toMainMenu ignores the result, so a missed screen
            // shows up only in a later step.
            if (canvas.currentScreen == state && canvas.tick == menu) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}

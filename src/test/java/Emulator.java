import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Starts the game's MIDlet in MicroEmulator without a window, once per test JVM. */
final class Emulator {
    private Emulator() {
    }

    static Resources start() throws InterruptedException {
        if (MIDletBridge.getCurrentMIDlet() == null) {
            Headless.main(new String[] {"--usesystemclassloader", "Resources"});
        }
        Resources midlet = (Resources) MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 100 && !shows(midlet); i++) {
            Thread.sleep(50);
        }
        return midlet;
    }

    static boolean shows(Resources midlet) {
        return midlet.canvas != null && Display.getDisplay(midlet).getCurrent() == midlet.canvas;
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
            if (canvas.currentScreen == state && canvas.tick == menu) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}

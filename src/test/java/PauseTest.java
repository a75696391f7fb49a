import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseTest {
    @Test
    public void theSoftKeyAndHidingPauseAnEventContinueResumesItAndAFinishedOneIsNotListed() throws Exception {
        GameCanvas canvas = Emulator.start().canvas;
        Emulator.toMainMenu(canvas);
        // Hidden while '*' is held: it is released with the other keys
        canvas.keyPressed(42);
        canvas.hideNotify();
        canvas.showNotify();
        Thread.sleep(100);
        assertEquals(0L, ((Long) Emulator.get(canvas, "heldKeys")).longValue() & canvas.keyToMask(42));
        // One player, event 1, course 1, then past the instructions and the player message
        OptionsTest.keys(canvas, -5, -4, -5, -5);
        long end = System.currentTimeMillis() + 15000;
        while (Emulator.getInt(canvas, "phase") != 3 && System.currentTimeMillis() < end) {
            OptionsTest.keys(canvas, -5);
        }
        assertEquals(3, Emulator.getInt(canvas, "phase"));
        // -7 is the soft key that pauses to the main menu.
        Emulator.press(canvas, -7);
        assertTrue(Emulator.waitFor(canvas, 0x20002000, 328, 2000));
        Emulator.press(canvas, -5);
        // 0x20003001 is event 1 playing again, in phase 3.
        assertTrue(Emulator.waitFor(canvas, 0x20003001, 328, 5000));
        assertEquals(3, Emulator.getInt(canvas, "phase"));
        canvas.hideNotify();
        canvas.showNotify();
        assertTrue(Emulator.waitFor(canvas, 0x20002000, 328, 2000));
        // A paused event leaves 0x400000 in bestTimes[7]; once it ends the value differs.
        assertEquals(0x400000, canvas.bestTimes[4 + 3]);
        // Continue, then 5 through the event and its results: the main menu lists Continue no more
        Emulator.press(canvas, -5);
        assertTrue(Emulator.waitFor(canvas, 0x20003001, 328, 5000));
        end = System.currentTimeMillis() + 120000;
        while (!Emulator.waitFor(canvas, 0x20002000, 328, 150) && System.currentTimeMillis() < end) {
            // 53 is the code of '5'.
            Emulator.press(canvas, 53);
        }
        assertEquals(328, canvas.tick);
        assertTrue(canvas.bestTimes[4 + 3] != 0x400000);
    }
}

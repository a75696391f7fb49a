/*
 * Starts the emulator, waits for the boot to open menu 372, then walks through to the main menu
 * and checks that it shows with tick 328.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    @Test
    public void keysLeadFromTheTextSetChoiceThroughTheSoundQuestionAndTitleToTheMainMenu() throws Exception {
        GameCanvas canvas = Emulator.start().canvas;
        assertTrue(Emulator.waitFor(canvas, 0x20002000, 372, 10000));
        Emulator.toMainMenu(canvas);
        assertEquals(0x20002000, canvas.currentScreen);
        assertEquals(328, canvas.tick);
    }
}

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenuTest {
    static final int FIRE = -5;
    static final int MENUS = 0x20002000;

    @Test
    public void keysLeadFromTheTextSetChoiceThroughTheSoundQuestionAndTitleToTheMainMenu() throws Exception {
        GameCanvas canvas = Emulator.start().canvas;
        assertTrue(Emulator.waitFor(canvas, MENUS, 372, 10000));
        Emulator.press(canvas, FIRE);
        assertTrue(Emulator.waitFor(canvas, MENUS, 0, 2000));
        Emulator.press(canvas, FIRE);
        // The title (0x20001004) takes keys once it has been shown for 4 s.
        assertTrue(Emulator.waitFor(canvas, 0x20001004, 0, 5000));
        Thread.sleep(4200);
        Emulator.press(canvas, FIRE);
        assertTrue(Emulator.waitFor(canvas, MENUS, 328, 2000));
    }
}

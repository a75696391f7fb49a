import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitFromTheMainMenuEndsTheMidlet() throws Exception {
        Resources midlet = Emulator.start();
        Emulator.toMainMenu(midlet.canvas);
        // Left wraps to the last item, Exit, then its confirmation
        OptionsTest.keys(midlet.canvas, -3, -5, -5);
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

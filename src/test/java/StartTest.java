import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void startedMidletShowsTheCanvasAndLeavesTheBootState() throws Exception {
        Resources midlet = Emulator.start();
        // The canvas shows before the boot state is left.
        assertTrue(Emulator.shows(midlet));
        // Boot (0x1000) loads section -1, then, with no text set saved, opens menu 372 running.
        assertTrue(Emulator.waitFor(midlet.canvas, 0x20002000, 372, 10000));
    }
}

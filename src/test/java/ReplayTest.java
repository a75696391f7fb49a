import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ReplayTest {
    @Test
    public void aResultSavedBeforeTheStoreIsReopenedReplaysFromTheRecordsList() throws Exception {
        Resources resources = Emulator.start();
        EventPlay play = new EventPlay();
        play.canvas = resources.canvas;
        Emulator.toMainMenu(play.canvas);
        play.canvas.stopThread();
        Thread.sleep(100);
        // Two results of course 1 saved as the results screen saves them, the second with medals
        // (the four ints before the pass count and three icon counts)
        int[] medals = GameCanvas.packScore(0);
        // The medals fill the four ints before the last four: the pass count and three icon
        // counts.
        System.arraycopy(new int[] {3, 2, 1, 0}, 0, medals, medals.length - 8, 4);
        resources.saveScore(1, "ONE", GameCanvas.packScore(0));
        resources.saveScore(1, "TWO", medals);
        // Closed so the records list must reopen the store to read both.
        resources.close();
        // Records, course 1: the list reads both from the reopened store; 8 and 5 replay the second
        play.choose(304, 1);
        play.step(0x20L, 0x20L);
        // Tick 76 is the records list.
        assertEquals(76, play.canvas.tick);
        assertEquals(3, play.canvas.bestTimes[2]);
        // 8 moves to the second record, 5 replays it.
        play.step(0x100L, 0x100L);
        play.step(0x20L, 0x20L);
        boolean replayed = false;
        long end = System.currentTimeMillis() + 30000;
        while (play.canvas.currentScreen != 0x20002000 || play.canvas.tick != 76) {
            assertTrue("replay stuck in state " + Integer.toHexString(play.canvas.currentScreen), System.currentTimeMillis() < end);
            // 0x20003006 is the replay screen.
            replayed |= play.canvas.currentScreen == 0x20003006;
            // 5 every 400 ms or more runs the replay back to the list.
            play.step(0L, System.currentTimeMillis() - play.lastPress > 400 ? play.press() : 0L);
        }
        assertTrue(replayed);
        // What the replay showed is the chosen record: its medals
        assertArrayEquals(new int[] {3, 2, 1, 0}, ((int[][]) Emulator.get(play.canvas, "medals"))[0]);
        // The replay has ended: 8 moves from Back to the first record, and 5 replays it
        play.step(0x100L, 0x100L);
        // Selection 0 is the first record.
        assertEquals(0, play.canvas.selection);
        play.step(0x20L, 0x20L);
        end = System.currentTimeMillis() + 5000;
        while (play.canvas.currentScreen != 0x20003006) {
            assertTrue("no second replay: state " + Integer.toHexString(play.canvas.currentScreen), System.currentTimeMillis() < end);
            play.step(0L, 0L);
        }
    }
}

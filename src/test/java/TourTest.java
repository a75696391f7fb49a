/*
 * Plays a one-player tour of course 1 well under the name BCD, then starts the emulator again to
 * read course 1's saved table.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TourTest {
    @Test
    public void aWellPlayedTourEndsWithTheEnteredNameAndItsTotalInTheCourseTable() throws Exception {
        EventPlay play = new EventPlay();
        play.playTour(1, new boolean[] {true}, new String[] {"BCD"});
        // The finished tour's canvas still holds each event's score, and the new start reads the
        // store the tour saved into.
        Resources resources = Emulator.start();
        int[] scores = ((int[][]) Emulator.get(play.canvas, "scores"))[0];
        // Exactly one record, carrying the entered name.
        assertEquals(1, resources.getSaveCount(1));
        assertEquals("BCD", resources.getSaveAttribute(1, 0));
        // The saved score is the tour's total, the sum of its four events
        assertEquals(scores[1] + scores[2] + scores[3] + scores[4], resources.getSaveStats(1, 0)[1]);
    }
}

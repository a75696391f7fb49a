/*
 * Plays a two-player tour of course 0 through EventPlay, then starts the emulator again and checks
 * that both players took each event and that the winner and the saved table of course 0 favour the
 * well-playing second player.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MatchTest {
    @Test
    public void twoPlayersTakeTurnsAndTheBetterIsNamedWinnerAndTopsTheTable() throws Exception {
        EventPlay play = new EventPlay();
        // Player 1 plays poorly and player 2 well: on a tie the code names player 1
        play.playTour(0, new boolean[] {false, true}, new String[] {"ONE", "TWO"});
        for (int event = 1; event < 5; event++) {
            assertTrue("event " + event, play.played[event][0] && play.played[event][1]);
        }
        // bestPlayer counts from 0, so 1 is the player named TWO.
        assertEquals("winner", 1, Emulator.getInt(play.canvas, "bestPlayer"));
        Resources resources = Emulator.start();
        // Two saved names, best first.
        assertEquals(2, resources.getSaveCount(0));
        assertEquals("TWO", resources.getSaveAttribute(0, 0));
        assertEquals("ONE", resources.getSaveAttribute(0, 1));
    }
}

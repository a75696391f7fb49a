/*
 * Checks that event 3 scores higher when played well than when played poorly.
 */
import org.junit.Test;

public class RoundTest {
    @Test
    public void repeatingTheSequenceScoresMoreThanGoingWrong() throws Exception {
        EventPlay.assertPerfectBeatsPoor(3);
    }
}

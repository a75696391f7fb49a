/*
 * Checks that event 4 scores higher when played well than when played poorly.
 */
import org.junit.Test;

public class ReelsTest {
    @Test
    public void stoppingOnMatchingCardsScoresMoreThanStoppingAnywhere() throws Exception {
        EventPlay.assertPerfectBeatsPoor(4);
    }
}

/*
 * Checks that event 1 scores higher when played well than when played poorly.
 */
import org.junit.Test;

public class RaceTest {
    @Test
    public void tapsOnTheTargetsScoreMoreThanTapsNowAndThen() throws Exception {
        EventPlay.assertPerfectBeatsPoor(1);
    }
}

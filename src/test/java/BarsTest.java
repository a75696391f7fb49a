/*
 * A single JUnit test that runs EventPlay.assertPerfectBeatsPoor with argument 2.
 */
import org.junit.Test;

public class BarsTest {
    @Test
    public void releasesNearTheSweetSpotScoreMoreThanRandomHolds() throws Exception {
        EventPlay.assertPerfectBeatsPoor(2);
    }
}

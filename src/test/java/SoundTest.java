import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SoundTest {
    @Test
    public void theSwitchesAndTheVolumeGateWhichSoundsPlay() throws Exception {
        Resources midlet = Emulator.start();
        GameCanvas canvas = midlet.canvas;
        Emulator.toMainMenu(canvas);
        canvas.stopThread();
        // The title's music was played with both switches on (the sound question answered yes)
        canvas.releaseAll();
        // The options menu's action for option 1, the music switch
        canvas.dispatchEvent(0x4000000 | 1 << 8);
        // The music switch now off stops sound 42, played as music; effect 24 still gets a player.
        canvas.playSound(42, true);
        canvas.playSound(24, false);
        assertFalse(prepared(canvas, 42));
        assertTrue(prepared(canvas, 24));
        canvas.releaseAll();
        // The volume slider (option 4) at 0 silences everything
        canvas.dispatchEvent(0x8000000 | 4 << 8);
        // Ten steps of 0x10 take the slider to 0 from any of its first ten positions.
        for (int i = 0; i < 10; i++) {
            canvas.adjustSlider(0x10L);
        }
        canvas.playSound(24, false);
        assertFalse(prepared(canvas, 24));
    }

    /** Whether a player was made for the sound, which happens only when it is let through. */
    static boolean prepared(GameCanvas canvas, int id) {
        for (int i = 0; i < canvas.soundIds.length; i++) {
            if (canvas.soundIds[i] == id) {
                return true;
            }
        }
        return false;
    }
}

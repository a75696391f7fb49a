import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class OptionsTest {
    static final int FIRE = -5;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    /**
     * 48 is the code of '0'.
     */
    static final int BACK = 48;

    @Test
    public void optionsAndTheTextSetAreKeptAcrossARestartAndResetClearsSavedData() throws Exception {
        Resources midlet = Emulator.start();
        GameCanvas canvas = midlet.canvas;
        Emulator.toMainMenu(canvas);
        // A record and an award, so that reset has something to clear.
        midlet.saveScore(1, "ABC", new int[] {500, 100, 2000});
        ((int[]) Emulator.get(canvas, "awards"))[0] = 3;
        // Main menu: One player, Multiplayer, Events, Records, Options, Language, Reset data, ...
        keys(canvas, RIGHT, RIGHT, RIGHT, RIGHT, FIRE);
        // Tick 24 is the options menu.
        assertEquals(24, canvas.tick);
        // Options: Music (switched off here, and its label says so), Sound, Volume (the slider,
        // lowered three steps)
        boolean[] label = labelPixels(canvas);
        keys(canvas, FIRE);
        assertFalse(Arrays.equals(label, labelPixels(canvas)));
        keys(canvas, RIGHT, RIGHT, FIRE, LEFT, LEFT, LEFT, BACK, BACK, RIGHT, FIRE);
        // Tick 280 is the text set choice.
        assertEquals(280, canvas.tick);
        // The second text set; the main menu again, then Reset data and its confirmation
        keys(canvas, RIGHT, FIRE);
        assertEquals(328, canvas.tick);
        keys(canvas, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, FIRE, FIRE);
        assertEquals(0, midlet.getSaveCount(1));
        assertEquals(0, ((int[]) Emulator.get(canvas, "awards"))[0]);

        midlet.destroyApp(true);
        Resources restarted = new Resources();
        restarted.startApp();
        // With a text set saved, the boot goes to the sound question, in that set's texts
        assertEquals(true, Emulator.waitFor(restarted.canvas, 0x20002000, 0, 10000));
        assertEquals("CONTINUE", restarted.getString(600));
        assertFalse(restarted.musicOn);
        // The lowered volume is saved and read back as 70.
        assertEquals(70, restarted.readInt(4));
    }

    /** Which pixels of the rows under the options carousel show the chosen option's yellow label. */
    static boolean[] labelPixels(GameCanvas canvas) {
        // The rows from 142 to 159 of a 128 by 160 screen.
        Image image = Image.createImage(128, 160);
        canvas.paint(image.getGraphics());
        int[] rows = new int[128 * 18];
        image.getRGB(rows, 0, 128, 0, 142, 128, 18);
        boolean[] label = new boolean[rows.length];
        for (int i = 0; i < rows.length; i++) {
            label[i] = (rows[i] & 0xffffff) == 0xffff00;
        }
        return label;
    }

    static void keys(GameCanvas canvas, int... codes) throws Exception {
        for (int i = 0; i < codes.length; i++) {
            Emulator.press(canvas, codes[i]);
            // 400 ms lets each key take effect before the next.
            Thread.sleep(400);
        }
    }
}

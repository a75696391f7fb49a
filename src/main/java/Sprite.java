import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Frames cut from one image, played as animations.
 *
 * Animation data, the int table Resources.loadInts(id) read by create(canvas, id):
 *   imageId, frameWidth, frameHeight, animationCount,
 *   then for each animation: stepCount, then stepCount pairs of frameIndex, durationMs.
 * Frames are numbered left to right, then top to bottom, in image imageId. An animation loops;
 * a step with duration 0 is held. isDone() turns true once the animation has played to its end.
 *
 * new Sprite(image, frameWidth, frameHeight) makes one held animation per frame, so that
 * setFrame(n) shows frame n. The sprite is drawn with its top-left corner at the position.
 */
public class Sprite {

    private Image image;
    private int frameWidth;
    private int frameHeight;
    // For each animation, frameIndex, durationMs pairs.
    private int[][] animations;
    private int animation;
    private int step;
    private int time;
    private boolean done;
    private int x;
    private int y;

    public Sprite(Image image, int frameWidth, int frameHeight) {
        this.image = image;
        this.frameWidth = frameWidth;
        this.frameHeight = frameHeight;
        int count = 0;
        if (image != null) {
            // Frames per row times rows; leftover pixels at the right or bottom are not frames.
            count = (image.getWidth() / frameWidth) * (image.getHeight() / frameHeight);
        }
        animations = new int[count][];
        for (int i = 0; i < count; i++) {
            // Duration 0 holds the step, so setFrame(n) keeps showing frame n.
            animations[i] = new int[] { i, 0 };
        }
    }

    /** Loads animation id; a missing table gives a sprite that draws nothing. */
    public static Sprite create(GameCanvas canvas, int id) {
        int[] data = Resources.loadInts(id);
        if (data == null) {
            // With no image and no animations, update marks the sprite done and draw shows
            // nothing.
            return new Sprite(null, 0, 0);
        }
        Image image = null;
        // A missing image leaves a sprite that draws nothing
        try {
            image = Resources.loadImage(data[0]);
        } catch (Exception e) {}
        Sprite sprite = new Sprite(image, data[1], data[2]);
        // The animations start after the four header ints; p walks through them.
        int p = 4;
        sprite.animations = new int[data[3]][];
        for (int a = 0; a < sprite.animations.length; a++) {
            int[] steps = new int[data[p++] * 2];
            for (int i = 0; i < steps.length; i++) {
                steps[i] = data[p++];
            }
            sprite.animations[a] = steps;
        }
        return sprite;
    }

    /** Starts animation n from its first step. */
    public void setAnimation(int n) {
        animation = n;
        step = 0;
        time = 0;
        done = false;
    }

    public void setFrame(int n) {
        setAnimation(n);
    }

    public void setState(int n) {
        setAnimation(n);
    }

    public void setPhase(int n) {
        setAnimation(n);
    }

    /** Plays the current animation on by elapsedMs. */
    public void update(long elapsedMs) {
        // An animation number past the table counts as done and draws nothing.
        if (animation >= animations.length) {
            done = true;
            return;
        }
        int[] steps = animations[animation];
        time += (int) elapsedMs;
        // Several steps can pass in one call and the rest carries over: 100 ms steps and 250 ms
        // elapsed move two steps with 50 ms left. A held step stops the loop.
        while (steps[step * 2 + 1] > 0 && time >= steps[step * 2 + 1]) {
            time -= steps[step * 2 + 1];
            step++;
            // Wraps to step 0 and stays done until setAnimation.
            if (step * 2 >= steps.length) {
                step = 0;
                done = true;
            }
        }
    }

    public boolean isDone() {
        return done;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    /** Draws the current frame at the position. */
    public void draw(Graphics g) {
        draw(g, x, y);
    }

    public void paint(Graphics g) {
        draw(g, x, y);
    }

    /** Draws the current frame with its top-left corner at (x, y). */
    public void draw(Graphics g, int x, int y) {
        if (image == null || animation >= animations.length) {
            return;
        }
        int frame = animations[animation][step * 2];
        // Frames count left to right, then top to bottom, over the image's width.
        int columns = image.getWidth() / frameWidth;
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        g.setClip(x, y, frameWidth, frameHeight);
        g.drawImage(image, x - frame % columns * frameWidth, y - frame / columns * frameHeight, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    public void drawAt(Graphics g, int x, int y) {
        draw(g, x, y);
    }

    public int getFrameWidth() {
        return frameWidth;
    }

    public int getFrameHeight() {
        return frameHeight;
    }

    public int getWidth() {
        return frameWidth;
    }

    public int getHeight() {
        return frameHeight;
    }
}

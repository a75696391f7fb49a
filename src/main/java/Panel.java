/**
 * A panel that slides in a straight line from a start point to a target point, after a delay
 * and over a duration, and that can later slide out again. The owner draws it at x, y with
 * anchor, and calls update every tick.
 *
 * state: 0 waiting to come in, 1 coming in, 2 at its target, 3 waiting to go out, 4 going out,
 * 5 gone, 6 gone for good (after exit; updateObjects then drops it).
 */
public class Panel {

    public int x;
    public int y;
    public int anchor;
    public int state;
    // False once the panel has gone out (state 5 or 6).
    public boolean visible = true;
    // Where the panel comes in from, and where leave takes it back to.
    public int startX;
    public int startY;
    // Where the panel comes to rest.
    public int targetX;
    public int targetY;
    // Where the current slide ends.
    public int endX;
    public int endY;

    private int fromX;
    private int fromY;
    private int duration;
    private int delay;
    private int time;
    // The state a slide out ends in: 5, or 6 after exit.
    private int outState = 5;

    public Panel(int startX, int startY, int targetX, int targetY, int duration, int delay, int anchor) {
        this.startX = startX;
        this.startY = startY;
        this.targetX = targetX;
        this.targetY = targetY;
        this.duration = duration;
        this.delay = delay;
        this.anchor = anchor;
        x = startX;
        y = startY;
        fromX = startX;
        fromY = startY;
        endX = targetX;
        endY = targetY;
    }

    /** Moves the panel on by elapsedMs along its current slide. */
    public void update(long elapsedMs) {
        // Only the waiting and sliding states move; states 2, 5 and 6 keep their position.
        if (state == 0 || state == 1 || state == 3 || state == 4) {
            time += (int) elapsedMs;
            // Negative while the delay is still running, so nothing moves until it has passed.
            int t = time - delay;
            if (t >= 0) {
                if (state == 0 || state == 3) {
                    // Waiting turns into sliding (0 to 1, 3 to 4) on the first tick after the
                    // delay.
                    state++;
                }
                // A duration of 0 always ends here, because t is at least 0, so the division below
                // never sees 0.
                if (t >= duration) {
                    finish();
                } else {
                    // Multiplying before dividing keeps the step exact: from 0 to 100 over 400 ms,
                    // t = 100 gives 25.
                    x = fromX + (endX - fromX) * t / duration;
                    y = fromY + (endY - fromY) * t / duration;
                }
            }
        }
        visible = state < 5;
    }

    /** Jumps to the end of the current slide: a panel coming in is put at its target. */
    public void finish() {
        x = endX;
        y = endY;
        // On a panel at rest or gone this only sets the position to the end point.
        if (state == 0 || state == 1) {
            state = 2;
        }
        if (state == 3 || state == 4) {
            state = outState;
        }
    }

    public void skip() {
        finish();
    }

    public void complete() {
        finish();
    }

    public void activate() {
        finish();
    }

    public void next() {
        finish();
    }

    /** Slides out to (x, y) over duration ms, after delay ms. */
    public void slideTo(int duration, int delay, int x, int y) {
        fromX = this.x;
        fromY = this.y;
        endX = x;
        endY = y;
        this.duration = duration;
        this.delay = delay;
        // Time restarts, so the new delay counts from this call.
        time = 0;
        state = 3;
        // Reset so that a slide started after exit ends in state 5 again.
        outState = 5;
    }

    public void moveTo(int duration, int delay, int x, int y) {
        slideTo(duration, delay, x, y);
    }

    /** Slides back out to the start point over duration ms, after delay ms. */
    public void leave(int duration, int delay) {
        slideTo(duration, delay, startX, startY);
    }

    public void slideOut(int duration, int delay) {
        leave(duration, delay);
    }

    public void moveTo(int duration, int delay) {
        leave(duration, delay);
    }

    public void startMove(int duration, int delay) {
        leave(duration, delay);
    }

    public void restart(int duration, int delay) {
        leave(duration, delay);
    }

    /** Leaves like leave, but ends in state 6 so that the owner drops the panel. */
    public void exit(int duration, int delay) {
        leave(duration, delay);
        // Set after leave, because slideTo resets outState to 5.
        outState = 6;
    }
}

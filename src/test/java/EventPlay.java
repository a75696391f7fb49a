import static org.junit.Assert.assertTrue;

import java.util.Random;
import java.util.Vector;


/**
 * Plays an event from the menus to its score, once well and once poorly. The loop thread is
 * stopped and the test steps the game's update itself, with the key masks a keypad gives
 * (0x20 is '5'; 0x4, 0x40, 0x100 and 0x10 are 2, 6, 8 and 4). Each event's test class runs in
 * its own JVM, with a fresh emulator.
 */
class EventPlay {
    /**
     * Set by each start; the emulator's canvas the test drives.
     */
    GameCanvas canvas;
    /**
     * Seeded with 1, so a poor player's presses come at the same times in every run.
     */
    Random random = new Random(1);
    boolean good;
    /**
     * Time of the last press, used to space presses out.
     */
    long lastPress;
    /**
     * While set, step keeps 0x20 in the held mask each tick; only the first tick also reports it
     * as pressed.
     */
    boolean held;
    /**
     * Counts bonus-stage ticks, so 5 goes in on every second one.
     */
    int ticks;
    // Set during a tour: the name each player enters, and which player played which event
    String[] names;
    boolean[][] played = new boolean[5][4];

    static void assertPerfectBeatsPoor(int event) throws Exception {
        new EventPlay().playWellAndPoorly(event);
    }

    void playWellAndPoorly(int event) throws Exception {
        canvas = Emulator.start().canvas;
        Emulator.toMainMenu(canvas);
        // With the loop stopped, only the test's steps move the game; the pause gives the thread
        // time to end.
        canvas.stopThread();
        Thread.sleep(100);
        good = true;
        int perfect = play(event);
        good = false;
        int poor = play(event);
        assertTrue("perfect " + perfect + ", poor " + poor, perfect > poor);
        // '0' on the result panel retries the event from its start
        long end = System.currentTimeMillis() + 20000;
        while (Emulator.getInt(canvas, "phase") >= 3 && System.currentTimeMillis() < end) {
            // press() >> 5 turns the 0x20 of '5' into 0x1, the mask of '0', and keeps the 400 ms
            // spacing.
            step(1L, System.currentTimeMillis() - lastPress > 400 ? press() >> 5 : 0L);
        }
        // The retry must leave play and come back to the same event, the low 12 bits of the state.
        assertTrue(Emulator.getInt(canvas, "phase") < 3 && (canvas.currentScreen & 0xfff) == event);
    }

    /** Starts the event as menus 120 and 96 do and plays it until its score is set. */
    int play(int event) throws Exception {
        held = false;
        choose(120, event);
        choose(96, 1);
        canvas.dispatchEvent(0x1000000);
        long end = System.currentTimeMillis() + 90000;
        // The score counts only after phase 3 has been seen, so a phase of 6 or more left from the
        // run before does not end this one.
        boolean played = false;
        while (System.currentTimeMillis() < end) {
            int phase = Emulator.getInt(canvas, "phase");
            played |= phase == 3;
            if (played && phase >= 6) {
                return ((int[][]) Emulator.get(canvas, "scores"))[0][event];
            }
            // Outside play, 5 every 400 ms or more gets past the panels.
            long pressed = phase == 3 ? move(event) : System.currentTimeMillis() - lastPress > 400 ? press() : 0L;
            step(held ? 0x20L : pressed, pressed);
        }
        throw new AssertionError("event " + event + " stayed in phase " + Emulator.getInt(canvas, "phase"));
    }

    /** Opens a menu and lets it take the selection, as its keys would. */
    void choose(int menu, int selection) throws Exception {
        canvas.dispatchEvent(0x40000 | menu);
        // 0x20002000 is a menu running; the selection is set only then, and one more step lets it
        // act.
        while (canvas.currentScreen != 0x20002000) {
            step(0L, 0L);
        }
        canvas.selection = selection;
        step(0L, 0L);
    }

    void step(long heldKeys, long pressedKeys) throws Exception {
        // The 20 ms sleep matches the 20 ms each update is told has passed, so game time keeps
        // pace with the clock the presses are timed by.
        Thread.sleep(20);
        // A loader thread runs while the top nibble is 1
        if ((canvas.currentScreen & 0xf0000000) != 0x10000000) {
            canvas.updateGame(20L, canvas.currentScreen, heldKeys, pressedKeys);
        }
    }

    long press() {
        lastPress = System.currentTimeMillis();
        return 0x20L;
    }

    /** The key mask pressed this tick in play: a good player times it, a poor one presses now and then. */
    long move(int event) throws Exception {
        boolean waiting = Emulator.getInt(canvas, "timerActive") != 0;
        int player = Emulator.getInt(canvas, "currentPlayer");
        // A poor player presses once 900 to 1499 ms have passed since the last press.
        boolean now = System.currentTimeMillis() - lastPress > 900 + random.nextInt(600);
        switch (event) {
            case 1: {
                if (waiting || Emulator.getInt(canvas, "effectState") != 0) {
                    return 0L;
                }
                int cursor = Emulator.getInt(canvas, "raceProgress");
                Vector targets = ((Vector[]) Emulator.get(canvas, "markerDistances"))[player];
                boolean near = false;
                // Only the first markersLeft targets count; within hitWindow / 8 of the cursor is
                // near, e.g. a window of 80 gives 10.
                for (int i = 0; i < Emulator.getInt(canvas, "markersLeft"); i++) {
                    near |= Math.abs(((Integer) targets.elementAt(i)).intValue() - cursor) < Emulator.getInt(canvas, "hitWindow") / 8;
                }
                return (good ? near : now) ? press() : 0L;
            }
            case 2: {
                int status = ((int[]) Emulator.get(canvas, "barRising"))[player];
                int marker = ((int[]) Emulator.get(canvas, "barPosition"))[player];
                int sweetSpot = Emulator.getInt(canvas, "sweetSpot");
                int lead = Emulator.getInt(canvas, "meterRange") / 8;
                // A poor player flips between holding and letting go each time now comes round.
                boolean hold = good ? status == 0 ? marker < 0 && marker - sweetSpot <= lead : !(marker > 0 && sweetSpot - marker <= lead)
                        : now != held;
                // Only the tick the hold starts gives a pressed mask.
                boolean pressNow = hold && !held;
                held = hold;
                return pressNow ? 0x20L : 0L;
            }
            case 3: {
                if (Emulator.getInt(canvas, "sequenceStep") != 1 || Emulator.getInt(canvas, "answerSubmitted") != 0 || waiting
                        || System.currentTimeMillis() - lastPress < 150) {
                    return 0L;
                }
                int direction = ((int[]) Emulator.get(canvas, "directions"))[Emulator.getInt(canvas, "directionIndex")];
                // Only sequences of 4 or more go wrong, so shorter ones are repeated right.
                if (!good && Emulator.getInt(canvas, "sequenceLength") >= 4) {
                    direction = (direction + 1) % 4;
                }
                // Set here because the mask is not 0x20 and press() is not used.
                lastPress = System.currentTimeMillis();
                // Directions 0 to 3 are keys 2, 6, 8 and 4.
                return new long[] {0x4L, 0x40L, 0x100L, 0x10L}[direction];
            }
            default: {
                if (waiting || Emulator.getInt(canvas, "finished") != 0 || Emulator.getInt(canvas, "awaitingRow") != 0) {
                    return 0L;
                }
                return (good ? matchShowing() : now) ? press() : 0L;
            }
        }
    }

    /** Whether the moving reel shows the card its row asks for, clear of the edges. */
    boolean matchShowing() throws Exception {
        int column = Emulator.getInt(canvas, "column");
        // Offsets are in thousandths; clipHeight 40 and reelTop 20 give half = 30000. A card
        // counts as clear 2000 inside either edge of its half.
        int half = (Emulator.getInt(canvas, "clipHeight") + Emulator.getInt(canvas, "reelTop")) * 1000 >> 1;
        boolean lastSpin = Emulator.getInt(canvas, "reelStage") == 2;
        if (lastSpin) {
            column = 0;
        } else if (column > 3) {
            return false;
        }
        int offset = ((int[]) Emulator.get(canvas, "columnOffsets"))[column];
        boolean front = offset >= half;
        int shown = front ? ((int[]) Emulator.get(canvas, "frontIndex"))[column] : ((int[]) Emulator.get(canvas, "backIndex"))[column];
        boolean clear = front ? offset > half + 2000 && offset < 2 * half - 2000 : offset > 2000 && offset < half - 2000;
        if (lastSpin) {
            int[] rows = (int[]) Emulator.get(canvas, "rowScores");
            int best = 0;
            // The best row is the highest score among rows 0 to 3; a tie keeps the lower row.
            for (int i = 1; i < 4; i++) {
                best = rows[i] > rows[best] ? i : best;
            }
            return clear && shown == best;
        }
        int[][] values = (int[][]) Emulator.get(canvas, "stripCards");
        int[][] rows = (int[][]) Emulator.get(canvas, "targetCards");
        return clear && values[column][shown] == rows[column][Emulator.getInt(canvas, "currentRow")];
    }

    /**
     * Plays a tour, started as menus 120 and 96 (one player) or 172 and 148 (two to four) start
     * it, to the records list it ends on: each player's events well or poorly as goodPlayers
     * says, the bonus stage mashed, 5 through the panels, each player's name entered with 2, 8, 5.
     */
    void playTour(int course, boolean[] goodPlayers, String[] names) throws Exception {
        this.names = names;
        canvas = Emulator.start().canvas;
        Emulator.toMainMenu(canvas);
        canvas.stopThread();
        Thread.sleep(100);
        // Two to four players are selections 0 to 2 of menu 172.
        choose(names.length == 1 ? 120 : 172, names.length == 1 ? 0 : names.length - 2);
        choose(names.length == 1 ? 96 : 148, course);
        canvas.dispatchEvent(0x1000000);
        String stage = "";
        long since = 0L;
        // Tick 76 on a running menu is the records list the tour ends on.
        while (canvas.currentScreen != 0x20002000 || canvas.tick != 76) {
            // No stretch of a tour, not even a well-played event 3, stays two minutes in one stage
            String now = "state " + Integer.toHexString(canvas.currentScreen) + ", player " + Emulator.getInt(canvas, "currentPlayer") + ", phase "
                    + Emulator.getInt(canvas, "phase") + ", results step " + Emulator.getInt(canvas, "cueCounter");
            if (!now.equals(stage)) {
                stage = now;
                since = System.currentTimeMillis();
            }
            assertTrue("tour stuck: " + stage, System.currentTimeMillis() - since < 120000);
            long pressed = tourKeys(goodPlayers);
            step(held ? 0x20L : pressed, pressed);
        }
    }

    long tourKeys(boolean[] goodPlayers) throws Exception {
        // Keys go only to event screens; other states take none.
        if ((canvas.currentScreen & 0xf000f000) != 0x20003000) {
            return 0L;
        }
        int event = canvas.currentScreen & 0xfff;
        int phase = Emulator.getInt(canvas, "phase");
        if (event < 5 && phase == 3) {
            int player = Emulator.getInt(canvas, "currentPlayer");
            played[event][player] = true;
            good = goodPlayers[player];
            return move(event);
        }
        // Outside play nothing stays held.
        held = false;
        if (event < 5 && phase == 4 && Emulator.getInt(canvas, "roundNumber") == 3) {
            // The bonus stage: 5 every other tick fills the gauge
            return ++ticks % 2 == 0 ? 0x20L : 0L;
        }
        if (event == 5 && Emulator.getInt(canvas, "cueCounter") == 15) {
            return nameKeys();
        }
        // The prompt after the grade comment shows once its delay has run out
        if (event == 5 && Emulator.getInt(canvas, "cueCounter") == 13 && !GameCanvas.textVisible[0]) {
            return 0L;
        }
        return System.currentTimeMillis() - lastPress > 400 ? press() : 0L;
    }

    /** 2 or 8 until the letter cursor shows the next letter of the name being entered, then 5. */
    long nameKeys() throws Exception {
        if (System.currentTimeMillis() - lastPress < 150) {
            return 0L;
        }
        lastPress = System.currentTimeMillis();
        // With several players, the name being entered belongs to the player in
        // rankings[nameIndex][0].
        int player = names.length == 1 ? 0 : ((int[][]) Emulator.get(canvas, "rankings"))[Emulator.getInt(canvas, "nameIndex")][0];
        String entered = (String) Emulator.get(canvas, "enteredName");
        int letter = ((String) Emulator.get(canvas, "alphabet")).indexOf(names[player].charAt(entered.length()));
        int cursor = Emulator.getInt(canvas, "cursorIndex2");
        // 8 moves the cursor up the alphabet, 2 down, 5 takes the letter.
        return cursor < letter ? 0x100L : cursor > letter ? 0x4L : 0x20L;
    }
}

import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas that also serves as player listener, runnable and command listener. Most
 * state is static and shared, and per-player arrays have four slots indexed by currentPlayer.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener
{
    int mode;
    public Resources recordStore;
    public int screen;
    public int subState;
    public boolean enabled = true;
    int frame;
    long lastTime;
    private int[] buffer;
    protected int index;
    int step;
    InputStream[] streams;
    int[] streamSizes;
    short[] soundData;
    public int[] bestTimes;
    public int tick;
    public int selection;
    public int variant;
    private static boolean nameEntered;
    private static boolean paused2;
    private static int itemLimit = 10;
    private static Panel[] sprites;
    private static int currentPlayer = 0;
    private static int playerCount;
    private static int[][] playerPairs = new int[4][2];
    private static int introStep = 0;
    private static int offsetX;
    private static int offsetY;
    private static int[][] iconCounts = new int[4][3];
    private static int[] bonuses2 = new int[4];
    private static int phase = 1;
    private static int bannerWidth;
    private static int bannerHeight;
    private static int originX;
    private static int originY;
    private static int scrollPos;
    private static final int[] lookupTable = new int[49];
    private static Image iconSheet;
    private static int iconWidth;
    private static int iconHeight;
    private static Font font;
    private static Font smallFont;
    private static int fontAnchor = -1;
    private static int returnState = -1;
    private static int round;
    private static boolean colorMode = false;
    private static int menuState = 0;
    private static boolean finished = false;
    private static final int[] speedTable = new int[5];
    private static boolean timerRunning;
    private static long accumulated;
    private static long deadline;
    private static Image backgroundImage2;
    private static Image overlayImage;
    private Panel[] buttons;
    private static int baseX = 0;
    private static int baseY = 24;
    private static Panel[] slots;
    private static Panel[] badgeSprites;
    private static Image[][] bannerFrames = new Image[2][3];
    private static Image[] frameImages = new Image[3];
    private static Sprite[] animations;
    private static String playerName;
    private static String promptText;
    private static Vector[] racerDistances = new Vector[4];
    private static Vector[] racerXs = new Vector[4];
    private static Vector[] racerYs = new Vector[4];
    private static Vector[] racerStates = new Vector[4];
    private static Vector[] racerKinds = new Vector[4];
    private static Vector[] moveLog = new Vector[4];
    private static Vector[] rankLog = new Vector[4];
    private static int[] colorIdx = new int[4];
    private static int[] bgColorIdx = new int[4];
    private static int[] carStatusB = new int[4];
    private static int[] carTime = new int[4];
    private static int[] carRank = new int[4];
    private static int[][] carOrder = new int[4][4];
    private static int[][] carPositions = new int[4][4];
    private static boolean[] knockoutFlags = new boolean[4];
    private static int raceTicks;
    private static int racerCount;
    private static int[] segmentDist = new int[25];
    private static Sprite activeSprite;
    private static int points;
    private static int waypointIndex;
    private static int speedLimit = 30;
    private static int energy;
    private static int crashCount;
    private static int[] segmentLengths = new int[11];
    private static int[] levelX = new int[12];
    private static int[] levelY = new int[12];
    private static int racersLeft;
    private static int lapCount = 0;
    private static int playerX;
    private static int playerY;
    private static int checkpointIndex = 0;
    private static int direction;
    private static int timeLeft;
    private static int pickups;
    private static int pathIndex;
    private static int misses;
    private static int streak;
    private static int pathValue;
    private static int[] baseColors = new int[10];
    private static int[] fillColors = new int[9];
    private static int[] curveTimes = new int[9];
    private static int[] barColors = new int[5];
    private static int meterCell = 4;
    private static int elapsedTicks;
    private static int bonusTicks;
    private static Sprite digitDrawer;
    private static boolean hasPiece = false;
    private static int attemptsLeft;
    private static Sprite sequenceSprite;
    private static int sequenceLength;
    private static int[] sequence = new int[12];
    private static int[] inputSequence = new int[12];
    private static boolean inputDone;
    private static int inputIndex;
    private static int inputTimer;
    private static boolean showingSequence;
    private static int[] offsets = new int[4];
    private static int roundIndex;
    private static boolean roundOver;
    private static int roundScore = 0;
    private static int roundTicks;
    private static int cellWidth;
    private static int baseY2 = 0;
    private static int bottomY;
    private static int[] colX = new int[4];
    private static int[] lanePositions = new int[4];
    private static int laneStart;
    private static int laneEnd;
    private static int[] laneAssignment = new int[4];
    private static int[] laneScores = new int[4];
    private static int[] laneTimers = new int[4];
    private static int[][] chosenCards = new int[4][5];
    private static int[][] targetCards = new int[4][5];
    private static int[] results = new int[5];
    private static boolean[] rowActive = new boolean[4];
    private static int[][] cardValues = new int[4][4];
    private static boolean introDone;
    private static boolean flipped;
    private static int savedSlot;
    private static int savedLevel;
    private static int loadMode;
    private Sprite mainSprite;
    private Image backdrop;

    public static final void resetRace()
    {
        points = 0;
        crashCount = 0;
        raceTicks = 0;
        lapCount = 0;
        energy = 100;
        if(round == 1)
        {
            waypointIndex = 0;
            activeSprite.setPhase(waypointIndex);
            checkpointIndex = 0;
        }
        speedLimit = speedTable[1];
        racersLeft = racerCount;
        for(int i = 0; i < 3; i++)
        {
            iconCounts[currentPlayer][i] = 0;
        }
        playerX = levelX[0] + 0;
        playerY = levelY[0] + 0;
        int total = 0;
        // levelX and levelY hold 12 points, so segment i runs from point i to point i + 1.
        for(int i = 0; i < segmentLengths.length; i++)
        {
            segmentLengths[i] = (int) sqrt((levelX[i + 1] - levelX[i]) * (levelX[i + 1] - levelX[i])
                    + (levelY[i + 1] - levelY[i]) * (levelY[i + 1] - levelY[i]));
            total += segmentLengths[i];
        }
        // scale the segment lengths so that the whole track measures about 100000
        int scale = 100000 / total;
        for(int i = 0; i < segmentLengths.length; i++)
        {
            segmentLengths[i] *= scale;
        }
        racerDistances[currentPlayer].setSize(racerCount);
        racerXs[currentPlayer].setSize(racerCount);
        racerYs[currentPlayer].setSize(racerCount);
        racerStates[currentPlayer].setSize(racerCount);
        racerKinds[currentPlayer].setSize(racerCount);
        for(int i = 0; i < racerCount; i++)
        {
            racerDistances[currentPlayer].setElementAt(new Integer(segmentDist[i]), i);
            racerStates[currentPlayer].setElementAt(new Integer(4), i);
            racerKinds[currentPlayer].setElementAt(new Integer(Resources.random(3)), i);
        }
        // place each racer on the segment its distance falls into
        for(int i = 0; i < racerCount; i++)
        {
            int reached = 0;
            // Starting at the last segment gives a distance at or past the full length a segment
            // too.
            int segment = segmentLengths.length - 1;
            for(int s = 0; s < segmentLengths.length; s++)
            {
                reached += segmentLengths[s];
                if(((Integer) racerDistances[currentPlayer].elementAt(i)).intValue() < reached)
                {
                    segment = s;
                    break;
                }
            }
            // The distance minus the start of the segment (reached less its own length) is the
            // offset within it. With lengths 30000 and 40000, a distance of 50000 gives 50000 -
            // 70000 + 40000 = 20000, which is halfway along the second segment.
            racerXs[currentPlayer].setElementAt(new Integer(levelX[segment]
                    + (((Integer) racerDistances[currentPlayer].elementAt(i)).intValue() - reached + segmentLengths[segment]) * (levelX[segment + 1] - levelX[segment]) / segmentLengths[segment]),
                    i);
            racerYs[currentPlayer].setElementAt(new Integer(levelY[segment] + (((Integer) racerDistances[currentPlayer].elementAt(i)).intValue() - reached + segmentLengths[segment])
                    * (levelY[segment + 1] - levelY[segment]) / segmentLengths[segment]), i);
        }
    }

    // integer square root by Newton's method
    private static long sqrt(long value)
    {
        // Without this, a value of 0 would start the guess at 0 and divide by it.
        if(value == 0L)
        {
            return 0L;
        }
        long guess = value;
        long previous;
        do
        {
            previous = guess;
        } while((guess = guess + value / guess >> 1) != previous && guess > 0L && guess < previous);
        return guess;
    }

    public static final void resetPath()
    {
        hasPiece = false;
        colorIdx[currentPlayer] = -1;
        moveLog[currentPlayer].removeAllElements();
        rankLog[currentPlayer].removeAllElements();
        meterCell = 4;
        bonusTicks = 0;
        elapsedTicks = 0;
        pickups = 0;
        pathIndex = 0;
        misses = 0;
        streak = 0;
        carRank[currentPlayer] = 0;
        direction = 1;
        carStatusB[currentPlayer] = 0;
        carTime[currentPlayer] = 100000;
        timeLeft = carTime[currentPlayer];
        rankLog[currentPlayer].addElement(new Integer(carRank[currentPlayer]));
        pathValue = computePath(pathIndex, carStatusB[currentPlayer]);
        // The curve times rise to 10000 at index 4 and fall back symmetrically.
        curveTimes[0] = 5000;
        curveTimes[1] = 6000;
        curveTimes[2] = 7000;
        curveTimes[3] = 8500;
        curveTimes[4] = 10000;
        curveTimes[5] = 8500;
        curveTimes[6] = 7000;
        curveTimes[7] = 6000;
        curveTimes[8] = 5000;
    }

    // builds the light and dark shades of the chosen color
    public static final void applyColor(int colorIndex)
    {
        // The index is stored before -1 is replaced, so -1 stays recorded while the shades are
        // built from baseColors[0].
        colorIdx[currentPlayer] = colorIndex;
        if(colorIndex == -1)
        {
            colorIndex = 0;
        }
        int red = (baseColors[colorIndex] & 0xff0000) >> 16;
        int green = (baseColors[colorIndex] & 0xff00) >> 8;
        int blue = baseColors[colorIndex] & 0xff;
        int unusedRed = 0;
        int unusedGreen = 0;
        int unusedBlue = 0;
        fillColors[4] = baseColors[colorIndex];
        // fillColors[0..3] blend from gray 117 toward the colour in fifths. A channel of 255 at k
        // = 1 gives 93 + 51 = 144.
        for(int k = 1; k < 5; k++)
        {
            int r;
            if((r = 117 * (5 - k) / 5 + red * k / 5) > 255)
            {
                r = 255;
            }
            int g;
            if((g = 117 * (5 - k) / 5 + green * k / 5) > 255)
            {
                g = 255;
            }
            int b;
            if((b = 117 * (5 - k) / 5 + blue * k / 5) > 255)
            {
                b = 255;
            }
            fillColors[k - 1] = (r << 16) + (g << 8) + b;
        }
        // fillColors[5..8] darken by 22 per step, clamped at 0, and index 5 repeats the base
        // colour.
        for(int k = 0; k < 4; k++)
        {
            int r;
            if((r = red - k * 22) < 0)
            {
                r = 0;
            }
            int g;
            if((g = green - k * 22) < 0)
            {
                g = 0;
            }
            int b;
            if((b = blue - k * 22) < 0)
            {
                b = 0;
            }
            fillColors[5 + k] = (r << 16) + (g << 8) + b;
        }
        // barColors ignore the chosen colour and run from gray 144 at k = 1 up to 255 at k = 5.
        for(int k = 1; k < 6; k++)
        {
            int gray;
            if((gray = 117 * (5 - k) / 5 + 255 * k / 5) > 255)
            {
                gray = 255;
            }
            barColors[k - 1] = (gray << 16) + (gray << 8) + gray;
        }
    }

    public final void startCardGame(int player)
    {
        roundIndex = -1;
        flipped = false;
        introDone = false;
        roundScore = 0;
        for(int i = 0; i < 4; i++)
        {
            // This works out to 15 + i * (cellWidth + 1); a cellWidth of 20 gives columns at 15,
            // 36, 57 and 78.
            colX[i] = 10 + i * (cellWidth + 1 - 1) + 5 + i + 0;
        }
        bottomY = baseY2 + 25;
        for(int i = 0; i < 5; i++)
        {
            results[i] = 0;
        }
        for(int i = 0; i < 4; i++)
        {
            carOrder[player][i] = -1;
            for(int j = 0; j < 5; j++)
            {
                chosenCards[i][j] = -1;
            }
        }
        // pick target cards, never repeating the neighbouring one
        for(int i = 0; i < 5; i++)
        {
            int card = Resources.random(8);
            if(i > 0 && i < 4)
            {
                for(; card == targetCards[0][i - 1]; card = Resources.random(8)) {}
            } else if(i == 4)
            {
                for(; card == targetCards[0][0]; card = Resources.random(8)) {}
            }
            for(int j = 0; j < 4; j++)
            {
                // All four rows share the same targets.
                targetCards[j][i] = card;
            }
        }
        for(int i = 0; i < 4; i++)
        {
            // The positions are evenly spaced with both ends included: i = 0 gives laneStart and i
            // = 3 gives laneEnd.
            lanePositions[i] = laneStart + i * (laneEnd - laneStart) / 3;
        }
        if(colorMode)
        {
            applyColor(colorIdx[player]);
        }
        // roundIndex is -1 here, so this call deals round 0.
        nextCardRound();
    }

    public final void nextCardRound()
    {
        // roundIndex is capped at 4. Rounds 0 to 3 deal fresh cards, and round 4 shows each row's
        // chosen cards.
        if(roundIndex < 4)
        {
            roundIndex++;
        }
        roundTicks = 0;
        for(int i = 0; i < 4; i++)
        {
            if(roundIndex < 4)
            {
                laneScores[i] = 0;
                boolean[] used = new boolean[8];
                for(int k = 0; k < used.length; k++)
                {
                    used[k] = false;
                }
                int card = 0;
                for(int slot = 3; slot >= 0; slot--)
                {
                    // Slot 3 always holds this round's target card. Slots 2 to 0 get three other
                    // distinct cards, so the draw from 8 always finds a free one.
                    if(slot == 3)
                    {
                        card = targetCards[0][roundIndex];
                        used[card] = true;
                    } else
                    {
                        int found = 0;
                        while(found == 0)
                        {
                            card = Resources.random(8);
                            if(!used[card])
                            {
                                used[card] = true;
                                found = 1;
                            }
                        }
                    }
                    cardValues[i][slot] = card;
                }
            } else
            {
                for(int slot = 3; slot >= 0; slot--)
                {
                    cardValues[i][slot] = chosenCards[i][slot];
                }
            }
        }
        for(int i = 0; i < 4; i++)
        {
            laneAssignment[i] = 0;
            laneTimers[i] = 0;
            rowActive[i] = true;
        }
        // spread the lane positions over the lanes in random order
        for(int i = 0; i < 4; i++)
        {
            int placed = 0;
            while(placed == 0)
            {
                int lane = Resources.random(4);
                // A value of 0 marks a free lane, so this relies on every lane position being
                // nonzero.
                if(laneAssignment[lane] == 0)
                {
                    laneAssignment[lane] = lanePositions[i];
                    placed = 1;
                }
            }
        }
        // The sound plays only from the second round on, because startCardGame deals round 0.
        if(roundIndex > 0)
        {
            playSound(39, false);
        }
        roundOver = false;
    }

    public final void showLevelIntro()
    {
        bonuses2[currentPlayer] = 0;
        // 64 and 80 are the centre of the 128 by 160 clip used in drawing, so subtracting half the
        // banner size centres it.
        sprites[0] = new Panel(64 - (bannerWidth >> 1), 160, 64 - (bannerWidth >> 1), 80 - (bannerHeight >> 1), 500, 0, 20);
        clearMessages();
        addMessage(new StringBuffer().append(getResourceString(387)).append(" ").append(round).append("!").toString(), 1, font, fontAnchor, 64, 12, -1, 0,
                16776960, 2, 17);
        phase = 2;
    }

    public static final void startSequence()
    {
        attemptsLeft = 2;
        inputDone = false;
        showingSequence = false;
        sequenceLength = 2;
        for(int i = 0; i < sequence.length; i++)
        {
            sequence[i] = -1;
            inputSequence[i] = -1;
        }
        for(int i = 0; i < sequenceLength; i++)
        {
            // Slot 0 stays -1, because the pattern is stored from index 1 up to sequenceLength.
            sequence[i + 1] = Resources.random(4);
        }
        sequenceSprite.setPosition(baseX + offsets[2], baseY + offsets[2]);
        if(colorMode)
        {
            setCursorLimits(-1, currentPlayer);
            applyColor(colorIdx[currentPlayer]);
            // Returning here skips the -2 limit used outside colour mode.
            return;
        }
        setCursorLimits(-2, currentPlayer);
    }

    public static final void extendSequence()
    {
        showingSequence = false;
        attemptsLeft = 2;
        sequenceLength++;
        inputIndex = 0;
        inputTimer = 0;
        inputDone = false;
        for(int i = 0; i < sequence.length; i++)
        {
            inputSequence[i] = -1;
        }
        // The length is incremented first, so the new step goes right after the last one. With 12
        // slots and slot 0 unused, growing past 11 steps throws ArrayIndexOutOfBoundsException.
        sequence[sequenceLength] = Resources.random(4);
        sequenceSprite.setPhase(0);
    }

    public static final void clearSprites()
    {
        for(int i = 0; i < slots.length; i++)
        {
            slots[i] = null;
        }
        for(int i = 0; i < badgeSprites.length; i++)
        {
            badgeSprites[i] = null;
        }
        // sprites 1 and 3 are kept, and drawLevelPanel reads sprites[1].y. sprites needs at least
        // 11 slots.
        for(int i = 0; i < 11; i++)
        {
            if(i != 3 && i != 1)
            {
                sprites[i] = null;
            }
        }
    }

    public final void loadGame(int type, int player)
    {
        paused2 = false;
        // Set first, because resetRace and applyColor work on currentPlayer's entries.
        currentPlayer = player;
        clearSprites();
        clearMessages();
        finished = false;
        loadMode = type;
        // The record is a flat int array read in a fixed order. data[3] holds the racer count, and
        // five ints per racer follow from index 4: distance, x, y, state, kind. Next come the move
        // log and the rank log, each as a count followed by its entries. Then colour, background
        // colour, status, time and rank, four order entries, four positions, one value for
        // Resources.restoreValue, and three icon counts. The writer must keep this order.
        int[] data = recordStore.loadRecord(savedSlot, savedLevel);
        initScreen();
        int pos = 3;
        int skipped = 0;
        pos++;
        int count = data[3];
        racerDistances[player].removeAllElements();
        racerXs[player].removeAllElements();
        racerYs[player].removeAllElements();
        racerStates[player].removeAllElements();
        racerKinds[player].removeAllElements();
        if(loadMode == 3)
        {
            racerDistances[player].setSize(count);
            racerXs[player].setSize(count);
            racerYs[player].setSize(count);
            racerStates[player].setSize(count);
            racerKinds[player].setSize(count);
            for(int k = 0; k < count; k++)
            {
                racerDistances[player].setElementAt(new Integer(data[pos++]), k);
                racerXs[player].setElementAt(new Integer(data[pos++]), k);
                racerYs[player].setElementAt(new Integer(data[pos++]), k);
                racerStates[player].setElementAt(new Integer(data[pos++]), k);
                racerKinds[player].setElementAt(new Integer(data[pos++]), k);
            }
        } else
        {
            // Other modes skip the saved racer block and rebuild racers from the level, but pos
            // must still land after the block; 3 racers give pos 19.
            pos = 4 + count * 5;
            resetRace();
        }
        int moveCount = data[pos++];
        moveLog[player].removeAllElements();
        moveLog[player].setSize(moveCount);
        for(int k = 0; k < moveCount; k++)
        {
            moveLog[player].setElementAt(new Integer(data[pos++]), k);
        }
        int rankCount = data[pos++];
        rankLog[player].removeAllElements();
        rankLog[player].setSize(rankCount);
        for(int k = 0; k < rankCount; k++)
        {
            rankLog[player].setElementAt(new Integer(data[pos++]), k);
        }
        colorIdx[player] = data[pos++];
        bgColorIdx[player] = data[pos++];
        carStatusB[player] = data[pos++];
        carTime[player] = data[pos++];
        carRank[player] = data[pos++];
        // carOrder has four rows, so its length also gives the four entries read for this player's
        // row.
        int length = carOrder.length;
        for(int k = 0; k < length; k++)
        {
            carOrder[player][k] = data[pos++];
        }
        for(int k = 0; k < carPositions.length; k++)
        {
            carPositions[player][k] = data[pos++];
        }
        Resources.restoreValue(data[pos++]);
        for(int k = 0; k < 3; k++)
        {
            iconCounts[player][k] = data[pos++];
        }
        // Knockout is set once data[1] reaches 320, since 320 / 4 is 80; 319 gives 79 and clears
        // it.
        if(data[1] / 4 >= 80)
        {
            knockoutFlags[player] = true;
        } else
        {
            knockoutFlags[player] = false;
        }
        applyColor(colorIdx[player]);
        clearMessages();
        addMessage(getResourceString(379), 1, font, fontAnchor, 64, 88, -1, 0, 16776960, 2, 17);
        promptText = getResourceString(317);
        addMessage(promptText, 1, font, fontAnchor, 64, 26, -1, 0, 16776960, 2, 17);
    }

    public static final void startTimer(long duration)
    {
        timerRunning = true;
        accumulated = 0L;
        deadline = System.currentTimeMillis() + duration;
    }

    public final void levelComplete()
    {
        stopPlayback();
        resetInput();
        try
        {
            recordStore.flush();
        } catch(Exception e) {}
        if(round == 5 && colorMode && nameEntered)
        {
            returnState = menuState;
            changeState(76);
            showMenu(new int[]{328, 76}, new int[]{0, 0});
            return;
        }
        if(round == 6)
        {
            int next = savedLevel + 1;
            // returnState is saved before changeState so the menu gets the state that was active.
            returnState = menuState;
            changeState(76);
            showMenu(new int[]{328, 304, 76}, new int[]{0, 0, returnState});
            selection = next;
            // The selection wraps to 0 once the next index reaches bestTimes[2].
            if(selection >= bestTimes[2])
            {
                selection = 0;
            }
            return;
        }
        returnToMenu();
    }

    // formats a time in milliseconds as seconds:hundredths
    public static final String formatTime(int millis)
    {
        int seconds = millis / 1000;
        int hundredths = millis % 1000 / 10;
        return new StringBuffer().append(twoDigits(seconds)).append(":").append(twoDigits(hundredths)).toString();
    }

    private static String twoDigits(int value)
    {
        // Values at or below 0 print as 00 and values of 100 or more print as 99, so the result is
        // always two characters.
        if(value <= 0)
        {
            return "00";
        }
        if(value < 10)
        {
            return new StringBuffer().append("0").append(value).toString();
        }
        if(value < 100)
        {
            return new StringBuffer().append("").append(value).toString();
        }
        return "99";
    }

    public final boolean drawTitleBanner(Graphics g, int info, int icon)
    {
        // This draws only when the top nibble of info is 0x2 and bits 12 to 15 are 0x1, or are 0x2
        // with tick nonzero. It returns false when nothing was drawn.
        if((info & 0xf000) == 4096 && (info & 0xf0000000) == 536870912
                || (info & 0xf000) == 8192 && (info & 0xf0000000) == 536870912 && tick != 0)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(backgroundImage2, buttons[0].x, buttons[0].y, buttons[0].anchor);
            // Icon 113 and the 0x1000 state show the overlay image in place of an icon.
            if(icon != 113 && (info & 0xf000) != 4096)
            {
                // icons are laid out five to a row in the sheet
                g.setClip(128 - iconWidth, 0, iconWidth, iconHeight);
                int column = icon % 5;
                int row = icon / 5;
                g.drawImage(iconSheet, 128 - iconWidth + column * iconWidth, 0 + row * iconHeight, buttons[1].anchor);
            } else
            {
                g.drawImage(overlayImage, buttons[1].x, buttons[1].y, buttons[1].anchor);
            }
            return true;
        }
        return false;
    }

    public final void drawTitleFrame(Graphics g, int info)
    {
        if((info & 0xf000) == 4096 && (info & 0xf0000000) == 536870912
                || (info & 0xf000) == 8192 && (info & 0xf0000000) == 536870912 && tick != 0)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(bannerFrames[1][0], buttons[4].x, buttons[4].y, buttons[4].anchor);
            g.drawImage(bannerFrames[0][2], buttons[3].x, buttons[3].y, buttons[3].anchor);
            g.drawImage(frameImages[1], buttons[2].x, buttons[2].y, buttons[2].anchor);
            animations[2].setPosition(buttons[4].x, buttons[4].y);
            animations[3].setPosition(buttons[2].x, buttons[2].y);
            animations[7].setPosition(buttons[3].x, buttons[3].y);
            // The animations are positioned in both states but painted only in the 0x1000 state.
            if((info & 0xf000) == 4096 && (info & 0xf0000000) == 536870912)
            {
                animations[2].paint(g);
                animations[3].paint(g);
                animations[7].paint(g);
            }
        }
    }

    public final void drawLevelPanel(Graphics g, boolean flag)
    {
        if(flag)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(backgroundImage2, buttons[0].x, buttons[0].y, buttons[0].anchor);
            g.drawImage(backdrop, 128 - iconWidth, 0, buttons[1].anchor);
        }
        // With flag the name is centred on y 64; without it, the name sits at y 0.
        drawText(g, fontAnchor, font, getResourceString(505 + selection), 64, flag ? 64 - (getLineHeight() >> 1) : 0, 17);
        mainSprite.setFrame(selection);
        int i = 64 - (mainSprite.getWidth() >> 1);
        int k = flag ? sprites[1].y + mainSprite.getHeight() : 80 - (mainSprite.getHeight() >> 1);
        mainSprite.draw(g, i, k);
        digitDrawer.setFrame(3);
        digitDrawer.draw(g, i - digitDrawer.getWidth() * 2, k);
        digitDrawer.setFrame(1);
        digitDrawer.draw(g, i + mainSprite.getWidth() + digitDrawer.getWidth(), k);
        // bestTimes holds four ints per entry from index 4. Offset +0 is the string id shown here
        // and +1 is the one stored by storeLevelName, so selection 2 reads indices 12 and 13.
        int j = bestTimes[4 + selection * 4 + 0];
        drawText(g, fontAnchor, font, getResourceString(j), 64, 142, 17);
    }

    public final void storeLevelName()
    {
        recordStore.text = getResourceString(bestTimes[selection * 4 + 4 + 1]);
        recordStore.open();
        // getBytes uses the platform default encoding, so reading these bytes back needs the same
        // encoding.
        recordStore.write(2, recordStore.text.getBytes(), true);
        playerName = getResourceString(316);
        promptText = getResourceString(317);
    }
}

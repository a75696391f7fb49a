import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    int frame;
    public int coins;
    public int stage;
    public boolean enabled = true;
    int cursorX;
    int cursorY;
    boolean hasPendingEvent;
    boolean dialogOpen;
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    long gameInfo;
    private int[] data;
    static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    int count;
    int total;
    public int[] values;
    public int selection;
    public int[] items;
    public int itemCount;
    private static boolean pointerDownPending;
    private static boolean introDone2;
    private static int elapsed;
    private static int countdownStart = 10;
    private static int activeSlot;
    private static Panel[] slots;
    private static int currentPlayer = 0;
    private static int playerCount = 1;
    private static int lapCount;
    private static int roundNumber = 1;
    private static int seed;
    private static Font font;
    private static int fontAnchor = -1;
    private static boolean running = false;
    private static int countdown;
    public static int chain;
    private static int displayCountdown;
    private static int totalScore = 0;
    private static boolean finished2 = false;
    private static int phase = 0;
    private static boolean animating = false;
    private static boolean active2;
    private Panel[] buttons;
    private static int flashTimer = 0;
    private static boolean flashOn = false;
    private static boolean waiting;
    private static Panel[] resultPanels;
    private static int[] barFill = new int[5];
    private static boolean[] playerDone = new boolean[5];
    private static Image[] frameImages = new Image[3];
    private static int baseY = 160;
    private static int activeImage;
    private static String playerName;
    public static int[][] scores = new int[4][5];
    private static int[] colorIdx = new int[4];
    private static int[][] carOrder = new int[4][4];
    private static int[] achievements = new int[14];
    private static int[] difficultySteps = {4, 6, 8, 10};
    private static boolean hasPiece = false;
    private static int selectorTimer = 150;
    private static int colorIndex = 0;
    private static int choiceCount;
    private static Sprite animator;
    private static int choiceIndex;
    private static int[] choiceIds = new int[12];
    private static int[] choiceStates = new int[12];
    private static boolean choiceLocked;
    private static int phaseTimer;
    private static int cursorIndex;
    private static boolean answerSubmitted;
    private static int answerTime;
    private static int currentRow;
    private static boolean awaitingRow;
    private static int endingType = 0;
    private static int column;
    private static int baseY2 = 0;
    private static int clipHeight;
    private static int[] rowSpeeds = new int[4];
    private static int bonusC;
    private static int[] rowOffsets = new int[4];
    private static boolean helpShown;
    private static int[] frontIndex = new int[4];
    private static int[] backIndex = new int[4];
    private static int[][] cardIds = new int[4][5];
    private static int[][] cardRows = new int[4][5];
    private static int[] patternSlots = new int[5];
    private static boolean[] rowActive = new boolean[4];
    private static int[][] cardValues = new int[4][4];
    private static int blinkTimer2;
    private static boolean blinkOn2;
    private static boolean introDone;
    private static boolean flipped;
    private static int finalIndex;

    /**
     * Drives one frame of this game type. Each phase returns as soon as its step is still busy,
     * and moves to the next phase only when that step reports it is done. l is added to and taken
     * from millisecond timers, and pressed is tested against key bit masks.
     */
    public final void updateSequence(long l, int state, long changed, long pressed) {
        helpShown = false;
        switch (phase) {
            case 0:
                startGame(state);
                loadLevelMap(currentPlayer);
                return;
            case 1:
                if (processInput(l, state, changed, pressed))
                    return;
                // activeImage / 3 indexes the three-entry frameImages, so activeImage must stay
                // within 0..8.
                slots[5] = new Panel(128, baseY + 40, 128 - frameImages[activeImage / 3].getWidth() * 3 / 4, baseY, 700, 500, 36);
                phase = 2;
                return;
            case 2:
                if (updateScene(l, state, changed, pressed))
                    return;
                updateCountdown(l, false);
                return;
            case 3:
                {
                    boolean flag7 = true;
                    // hasElapsed is only consulted while no row is finished and introDone or
                    // flipped is still clear; otherwise flag7 stays true and neither delay branch
                    // below fires.
                    if (!finished2 && (!introDone || !flipped))
                        flag7 = hasElapsed(l);
                    if (!flag7 && endingType == 0) {
                        introDone = true;
                        finished2 = false;
                        setDelay(1000L);
                    }
                    if (!flag7 && endingType == 2) {
                        flipped = true;
                        finished2 = false;
                        setDelay(1000L);
                    }
                    // Blink toggle: every 100 ms blinkOn2 flips.
                    blinkTimer2 -= l;
                    if (blinkTimer2 <= 0) {
                        blinkTimer2 = 100;
                        blinkOn2 = !blinkOn2;
                    }
                    switch (endingType) {
                        default:
                            break;

                        case 0:
                            if (awaitingRow && !active2 && !finished2)
                                startNextRound();
                            // Presses matching 0x100020 stop the current column, but only when bit
                            // 1 is clear in the same frame.
                            if (!active2 && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
                                sendKey(38, false);
                                int i8 = frontIndex[column];
                                // Offsets are kept in thousandths. A column stopped before the
                                // midpoint of baseY2..clipHeight takes its back card and is marked
                                // inactive so it slides back to baseY2. With clipHeight 40 and
                                // baseY2 0 the midpoint is 20000.
                                if (rowOffsets[column] < (clipHeight + baseY2) * 1000 >> 1) {
                                    i8 = backIndex[column];
                                    rowActive[column] = false;
                                }
                                cardIds[column][currentRow] = cardValues[column][i8];
                                column++;
                                if (column >= 4) {
                                    column = 0;
                                    int j8 = 0;
                                    // Each matching column is worth 25, so a row scores 0, 25, 50,
                                    // 75 or 100.
                                    for (int l8 = 0; l8 < 4; l8++)
                                        if (cardIds[l8][currentRow] == cardRows[l8][currentRow])
                                            j8 += 25;

                                    patternSlots[currentRow] = j8;
                                    totalScore += j8;
                                    // Running average over the rows played so far, e.g. rows of 75
                                    // and 50 give 125 / 2 = 62.
                                    setVolume(totalScore / (currentRow + 1));
                                    // Row 3 is the last of the four played rows; only then does
                                    // finished2 let the settling columns call endCountdown.
                                    if (currentRow + 1 == 4) {
                                        finished2 = true;
                                        setDelay(500L);
                                    } else {
                                        setDelay(1500L);
                                        finished2 = false;
                                        awaitingRow = true;
                                    }
                                }
                            }
                            // Columns from `column` onward keep spinning. Columns already stopped
                            // glide to clipHeight if active, otherwise to baseY2, and clamp there.
                            for (int k8 = 0; k8 < 4; k8++)
                                if (k8 >= column && !active2) {
                                    if (!active2) {
                                        // Step = l * speed * 25 / 1000 / 100 with integer
                                        // truncation at each division. l = 50 and speed 100 give
                                        // 1; l = 20 and speed 100 give 0.
                                        rowOffsets[k8] += l * rowSpeeds[k8] * 25L / 1000L / 100L;
                                        helpShown = true;
                                        // Passing clipHeight wraps the offset back by one strip
                                        // height. The old front card becomes the back card and the
                                        // front index cycles through 0..3.
                                        if (rowOffsets[k8] > clipHeight * 1000) {
                                            rowOffsets[k8] -= (clipHeight - baseY2) * 1000;
                                            backIndex[k8] = frontIndex[k8];
                                            frontIndex[k8]++;
                                            if (frontIndex[k8] >= 4)
                                                frontIndex[k8] = 0;
                                        }
                                    }
                                } else if (rowActive[k8]) {
                                    if (rowOffsets[k8] < clipHeight * 1000) {
                                        rowOffsets[k8] += l * rowSpeeds[k8] * 25L / 1000L / 100L;
                                        if (rowOffsets[k8] >= clipHeight * 1000) {
                                            rowOffsets[k8] = clipHeight * 1000;
                                            if (finished2)
                                                endCountdown();
                                        }
                                    }
                                } else if (rowOffsets[k8] > baseY2 * 1000) {
                                    rowOffsets[k8] -= l * rowSpeeds[k8] * 25L / 1000L / 100L;
                                    if (rowOffsets[k8] <= baseY2 * 1000) {
                                        rowOffsets[k8] = baseY2 * 1000;
                                        if (finished2)
                                            endCountdown();
                                    }
                                }
                            // Once the first delay has elapsed with no animation running, play
                            // switches to endingType 1 and 5000 ms are added to the countdown.
                            if (introDone && !active2) {
                                endingType = 1;
                                countdown += 5000;
                                displayCountdown = countdown;
                                introDone = false;
                            }
                            break;

                        case 1:
                            {
                                // Fills cardValues from the picks made. Unpicked cells of the
                                // current row take whatever card the column shows now. Other
                                // unpicked cells get a random card from that column that differs
                                // from the expected one in cardRows.
                                for (int i1 = 0; i1 < 4; i1++)
                                    for (int i2 = 0; i2 < 4; i2++)
                                        if (cardIds[i2][i1] != -1) {
                                            cardValues[i2][i1] = cardIds[i2][i1];
                                        } else if (i1 == currentRow) {
                                            int i3 = frontIndex[i2];
                                            if (rowOffsets[i2] < (clipHeight + baseY2) * 1000 >> 1)
                                                i3 = backIndex[i2];
                                            cardValues[i2][i1] = i3;
                                        } else {
                                            // pick a random value that differs from the expected one
                                            int i3;
                                            // The loop only ends once a drawn value differs from
                                            // cardRows for that cell.
                                            for (i3 = cardValues[i2][GameUtil.random(4)]; i3 == cardRows[i2][i1]; i3 = cardValues[i2][GameUtil.random(4)]) {}
                                            cardValues[i2][i1] = i3;
                                        }

                                // Scores every remaining row that still has an unpicked card,
                                // stopping at the first row that is complete.
                                for (int i1 = currentRow; i1 < 4; i1++) {
                                    boolean missing = false;
                                    for (int i3 = 0; i3 < 4; i3++)
                                        if (cardIds[i3][i1] == -1) {
                                            missing = true;
                                            break;
                                        }
                                    if (!missing)
                                        break;
                                    int i3 = 0;
                                    for (int i4 = 0; i4 < 4; i4++)
                                        if (cardIds[i4][i1] == cardRows[i4][i1])
                                            i3 += 25;
                                    patternSlots[i1] = i3;
                                    totalScore += i3;
                                    setVolume(totalScore / (i1 + 1));
                                }
                                // Row 4 is the spare fifth row of the [4][5] tables, used by the
                                // single final pick in endingType 2.
                                currentRow = 4;
                                for (int i1 = 0; i1 < 4; i1++) {
                                    rowOffsets[i1] = clipHeight * 1000;
                                    frontIndex[i1] = 0;
                                    rowActive[i1] = true;
                                }
                                column = 0;
                                endingType = 2;
                                setDelay(500L);
                                startNextRound();
                                break;
                            }

                        case 2:
                            // In endingType 2, one press stops all four columns together; every
                            // column follows column 0's position.
                            if (!active2 && (pressed & 0x100020L) > 0L) {
                                sendKey(38, false);
                                rowActive[0] = true;
                                if (rowOffsets[0] < (clipHeight + baseY2) * 1000 >> 1)
                                    rowActive[0] = false;
                                for (int i9 = 1; i9 < 4; i9++)
                                    rowActive[i9] = rowActive[0];

                                for (int j9 = 0; j9 < 4; j9++)
                                    if (rowActive[j9])
                                        cardIds[j9][currentRow] = cardValues[j9][frontIndex[j9]];
                                    else
                                        cardIds[j9][currentRow] = cardValues[j9][backIndex[j9]];

                                // Because all rowActive entries equal rowActive[0], testing
                                // rowActive[column] gives the same result as testing column 0.
                                finalIndex = backIndex[0];
                                if (rowActive[column])
                                    finalIndex = frontIndex[0];
                                for (int l9 = 0; l9 < 4; l9++)
                                    cardRows[l9][currentRow] = cardRows[l9][finalIndex];

                                // + binds tighter than >>, so this is the average of chain and
                                // that row's score, e.g. (60 + 100) >> 1 = 80.
                                setVolume(chain + patternSlots[finalIndex] >> 1);
                                slots[10].moveTo(500, 500);
                                setDelay(1000L);
                                addText(getResourceString(400), 1, font, fontAnchor, 64, 26, -1, 1000, 0xffff00, 2, 17);
                                finished2 = true;
                                awaitingRow = false;
                            }
                            // k9 restarts at 4 every frame, so it reaches 0 only when all four
                            // columns settle in the same frame. They share bonusC and one
                            // rowActive value, so they move in step.
                            int k9 = 4;
                            for (int i10 = 0; i10 < 4; i10++)
                                if (active2) {
                                    if (rowActive[i10]) {
                                        if (rowOffsets[i10] < clipHeight * 1000) {
                                            rowOffsets[i10] += l * bonusC * 25L / 1000L / 100L;
                                            if (rowOffsets[i10] >= clipHeight * 1000) {
                                                rowOffsets[i10] = clipHeight * 1000;
                                                if (finished2)
                                                    k9--;
                                            }
                                        }
                                    } else if (rowOffsets[i10] > baseY2 * 1000) {
                                        rowOffsets[i10] -= l * bonusC * 25L / 1000L / 100L;
                                        if (rowOffsets[i10] <= baseY2 * 1000) {
                                            rowOffsets[i10] = baseY2 * 1000;
                                            if (finished2)
                                                k9--;
                                        }
                                    }
                                } else if (!active2) {
                                    rowOffsets[i10] += l * bonusC * 25L / 1000L / 100L;
                                    helpShown = true;
                                    if (rowOffsets[i10] > clipHeight * 1000) {
                                        rowOffsets[i10] -= (clipHeight - baseY2) * 1000;
                                        backIndex[i10] = frontIndex[i10];
                                        frontIndex[i10]++;
                                        if (frontIndex[i10] >= 4)
                                            frontIndex[i10] = 0;
                                    }
                                }

                            if (k9 == 0) {
                                flipped = true;
                                setDelay(500L);
                            }
                            if (flipped && !active2) {
                                setCursorLimits(finalIndex, currentPlayer);
                                setDelay(2500L);
                                phase = 4;
                                flipped = false;
                            }
                            break;
                    }
                    return;
                }
            case 4:
                // While active2 is set, only a 0x100020 press clears it; without such a press the
                // phase waits.
                if (active2 && (!active2 || (pressed & 0x100020L) <= 0L)) {
                    if (active2)
                        return;
                } else {
                    active2 = false;
                }
                if (running) {
                    updateEnding(l, state, changed, pressed);
                    return;
                }
                phase = 5;
                return;
            case 5:
                completeLevel(l, state, changed, pressed);
                return;
            case 6:
                if (isTimeUp(l, state, changed, pressed))
                    return;
                phase = 7;
                return;
            case 7:
                if (updatePlay(l, state, changed, pressed))
                    return;
                advanceLevel(l, state, changed, pressed);
                return;
            case 8:
                updateInput(l, state, changed, pressed);
                break;
            default:
                break;
        }
    }

    /**
     * A row index i >= 0 copies that row's cards into carOrder[j], with negative card ids stored
     * as -1. -1 clears carOrder[j], and -2 fills all four entries with one random value. Any other
     * negative i leaves carOrder[j] unchanged.
     */
    public static final void setCursorLimits(int i, int j) {
        if (i >= 0) {
            for (int k = 0; k < 4; k++)
                if (cardIds[k][i] >= 0)
                    carOrder[j][k] = cardIds[k][i];
                else
                    carOrder[j][k] = -1;

        } else if (i == -1) {
            for (int l = 0; l < 4; l++)
                carOrder[j][l] = -1;

        } else if (i == -2) {
            int k1 = GameUtil.random(8);
            for (int i1 = 0; i1 < 4; i1++)
                carOrder[j][i1] = k1;

        }
    }

    public final void updateRound(long gameTime, int char1, long char2, long char3) {
        switch (phase) {
            case 0:
                startGame(char1);
                beginPlay();
                return;
            case 1:
                if (processInput(gameTime, char1, char2, char3))
                    return;
                slots[5] = new Panel(128, baseY + 40, 128 - frameImages[activeImage / 3].getWidth() * 3 / 4, baseY, 700, 500, 36);
                phase = 2;
                return;
            case 2:
                if (updateScene(gameTime, char1, char2, char3))
                    return;
                updateCountdown(gameTime, false);
                return;
            case 3:
                // Nothing advances while active2 is set. Input mode (choiceCount 1) also waits for
                // the current delay.
                if (active2)
                    return;
                else if (choiceCount == 1 && !hasElapsed(gameTime))
                    return;
                switch (choiceCount) {
                    case 0:
                        phaseTimer += gameTime;
                        animator.update(gameTime);
                        // Playback shows one entry every 600 ms and holds choiceLocked for the
                        // first 350 ms of each. With cursorIndex 2, it is locked until 950 ms and
                        // the next entry starts after 1200 ms.
                        if (phaseTimer < (cursorIndex - 1) * 600 + 350)
                            choiceLocked = true;
                        else {
                            choiceLocked = false;
                            animator.setFrame(0);
                        }
                        if (phaseTimer > cursorIndex * 600) {
                            // choiceIds starts at index 1 and ends with -1. That marker must lie
                            // within the 12 slots, because cursorIndex is advanced before it is
                            // read.
                            cursorIndex++;
                            if (choiceIds[cursorIndex] >= 0)
                                sendKey(33 + choiceIds[cursorIndex], false);
                            if (choiceIds[cursorIndex] == -1) {
                                playerName = getResourceString(316);
                                clearTexts();
                                addText(getResourceString(410) + playerName + getResourceString(412) + playerName + "(" + choiceIndex + " " + getResourceString(415) + ")", 1, font, fontAnchor, 64, 88, 1250, 0, 0xffff00, 4, 17);
                                choiceLocked = false;
                                phaseTimer = 0;
                                cursorIndex = 1;
                                animator.setFrame(1);
                                choiceCount = 1;
                            }
                        }
                        break;

                    case 1:
                        phaseTimer += gameTime;
                        animator.update(gameTime);
                        if (phaseTimer > answerTime + 300) {
                            choiceLocked = false;
                            animator.setFrame(1);
                        }
                        // An answer is judged 400 ms after its press, and every entry entered so
                        // far must match the sequence.
                        if (answerSubmitted && phaseTimer > answerTime + 300 + 100) {
                            cursorIndex++;
                            answerSubmitted = false;
                            choiceLocked = false;
                            answerTime = 0;
                            boolean flag = true;
                            for (int i = 1; i <= cursorIndex - 1; i++)
                                if (choiceIds[i] != choiceStates[i])
                                    flag = false;

                            if (!flag) {
                                clearTexts();
                                addText(getResourceString(413), 1, font, fontAnchor, 64, 26, -1, 0, 0xffff00, 2, 17);
                                choiceLocked = false;
                                setDelay(2500L);
                                phase = 4;
                            } else if (cursorIndex == choiceIndex + 1) {
                                // Score for a completed sequence: choiceIndex 10 gives 8 * 125 /
                                // 10 = 100. choiceIndex 2 gives 0, raised to 1 by max.
                                int j = (choiceIndex - 2) * 125 / 10;
                                setVolume(GameUtil.max(j, 1));
                                choiceLocked = false;
                                // A sequence of 10 or more ends the round. Shorter ones show
                                // progress as (choiceIndex - 1) / 8 and lengthen the sequence.
                                if (choiceIndex >= 10) {
                                    addText(getResourceString(414), 1, font, fontAnchor, 64, 26, -1, 0, 0xffff00, 2, 17);
                                    setDelay(2500L);
                                    phase = 4;
                                } else {
                                    clearTexts();
                                    addText(getResourceString(411) + " " + getResourceString(412) + playerName + " (" + (choiceIndex - 2 + 1) + "/" + 8 + ")", 1, font, fontAnchor, 64, 88, 1500, 0, 0xffff00, 4, 17);
                                    setDelay(1200L);
                                    animator.setFrame(0);
                                    choiceCount = 2;
                                    advanceRound();
                                }
                            }
                        }
                        // Only one answer is taken per entry. If several direction masks match in
                        // one frame, the later test wins.
                        if (!answerSubmitted) {
                            boolean flag1 = false;
                            if ((char3 & 0x40004L) > 0L) {
                                choiceStates[cursorIndex] = 0;
                                flag1 = true;
                            }
                            if ((char3 & 0x20040L) > 0L) {
                                choiceStates[cursorIndex] = 1;
                                flag1 = true;
                            }
                            if ((char3 & 0x80100L) > 0L) {
                                choiceStates[cursorIndex] = 2;
                                flag1 = true;
                            }
                            if ((char3 & 0x10010L) > 0L) {
                                choiceStates[cursorIndex] = 3;
                                flag1 = true;
                            }
                            if (flag1) {
                                sendKey(33 + choiceStates[cursorIndex], false);
                                answerTime = phaseTimer;//记录按键区按键时时间
                                choiceLocked = true;
                                answerSubmitted = true;//按下某个按键后
                            }
                        }
                        break;

                    case 2:
                        // At length 2 the sequence is advanced a second time before playback
                        // starts.
                        if (choiceIndex == 2) {
                            advanceRound();
                            setDelay(2000L);
                        }
                        if (!active2)
                            choiceCount = 0;
                        break;

                    default:
                        break;
                }
                return;
            case 4:
                // Unlike updateSequence, the skip press here also needs bit 1 clear.
                if (active2 && (!active2 || (char3 & 0x100020L) <= 0L || (char3 & 1L) > 0L)) {
                    if (active2)
                        return;
                } else {
                    active2 = false;
                }
                if (running) {
                    updateEnding(gameTime, char1, char2, char3);
                    return;
                }
                phase = 5;
                return;
            case 5:
                completeLevel(gameTime, char1, char2, char3);
                return;
            case 6:
                if (isTimeUp(gameTime, char1, char2, char3))
                    return;
                phase = 7;
                return;
            case 7:
                if (updatePlay(gameTime, char1, char2, char3))
                    return;
                advanceLevel(gameTime, char1, char2, char3);
                return;
            case 8:
                updateInput(gameTime, char1, char2, char3);
                break;
            default:
                break;
        }
    }

    public static final boolean isTimeUp(long gameTime, int i, long x, long timeLeft) {
        // activeSlot runs from -250 up to 250 and then jumps back, giving a 500 ms cycle.
        activeSlot += gameTime;
        if (activeSlot >= 250)
            activeSlot = -250;
        // Returns false, ending the wait, on a 0x100020 press without bit 1 or as soon as active2
        // is clear. slots[5] is rebuilt first, with 0 in place of the 500 used elsewhere.
        if ((timeLeft & 0x100020L) > 0L && (timeLeft & 1L) <= 0L || !active2) {
            clearTexts();
            slots[5] = new Panel(128, baseY + 40, 128 - frameImages[activeImage / 3].getWidth() * 3 / 4, baseY, 700, 0, 36);
            return false;
        }
        return true;
    }

    public final boolean updatePlay(long gameTime, int index, long velocityY, long timeLeft) {
        if (slots[5].state == 2 && !animating) {
            // index & 0xfff is used as the player slot for every per-player table here.
            String s = getResourceString(341 + GameUtil.rank(scores[currentPlayer][index & 0xfff]) * 2 + GameUtil.random(2));
            if (!running) {
                playerName = getResourceString(316);
                s = s + playerName + getResourceString(409);
            }
            setText(s, 10, getLineHeight() * 2, 1);
            animating = true;
        }
        if (!waiting)
            return false;
        // Keeps running until slots[5] and slots[3] both reach state 5. In multiplayer games, the
        // last player needs only slots[5] at state 5.
        if ((playerCount != 1 && currentPlayer == playerCount - 1 || slots[5].state != 5 || slots[3].state != 5) && (playerCount <= 1 || currentPlayer != playerCount - 1 || slots[5].state != 5)) {
            if (!running) {
                if (slots[2].state == 2) {
                    // barFill holds thousandths of chain and fills at 25 per ms: chain 80 fills in
                    // 3200 ms. It is clamped once, when it is first marked done.
                    if (barFill[index & 0xfff] <= chain * 1000)
                        barFill[index & 0xfff] += gameTime * 25L;
                    if (!playerDone[index & 0xfff] && barFill[index & 0xfff] >= chain * 1000) {
                        barFill[index & 0xfff] = chain * 1000;
                        addText(getResourceString(371) + " " + chain + "%", 1, font, fontAnchor, slots[2].x + 11, slots[2].y + 47 + 3 + 0, -1, 0, 0xffff00, 2, 17);
                        playerDone[index & 0xfff] = true;
                    }
                } else if (slots[2].state > 2)
                    barFill[index & 0xfff] = chain * 1000;
            }
            if (slots[5].state == 4)
                return true;
            handleScroll(velocityY);
            boolean flag = false;
            if ((timeLeft & 1L) > 0L)
                flag = true;
            // The first press completes the bar and activates the panels. A later press, once that
            // player is done and slots[5] is past state 1, moves the panels out instead.
            if (pointerDownPending || !active2 && (timeLeft & 0x100020L) > 0L && (timeLeft & 1L) <= 0L || !active2 && flag) {
                if (flag)
                    introDone2 = true;
                pointerDownPending = false;
                if (!running && !playerDone[index & 0xfff] || slots[5].state < 2) {
                    playerDone[index & 0xfff] = true;
                    barFill[index & 0xfff] = chain * 1000;
                    slots[5].activate();
                    if (!running) {
                        // Any exception inside this block is swallowed, so only the rest of the
                        // block is skipped; slots[3] still activates.
                        try {
                            slots[2].activate();
                            resultPanels[(index & 0xfff) - 1].activate();
                            addText(getResourceString(371) + " " + chain + "%", 1, font, fontAnchor, slots[2].x + 11, slots[2].y + 47 + 3 + 0, -1, 0, 0xffff00, 2, 17);
                        } catch (Exception exception) {
                        }
                    }
                    slots[3].activate();
                } else {
                    flashTimer = 0;
                    flashOn = false;
                    if (slots[5].state <= 2) {
                        slots[5].moveTo(350, 0);
                        if (!running) {
                            slots[2].moveTo(350, 150);
                            resultPanels[(index & 0xfff) - 1].moveTo(250, 250);
                        }
                        clearTexts();
                        if (playerCount <= 1 || currentPlayer != playerCount - 1)
                            slots[3].moveTo(350, 300);
                    }
                }
            }
            return true;
        }
        waiting = false;
        return false;
    }

    public static final boolean updateSelector(long gameTime, int char1, long char2, long char3) {
        if (hasPiece) {
            return false;
        }
        // Every 150 ms colorIndex cycles through difficultySteps[achievements[12]] values, so
        // achievements[12] must be 0..3.
        selectorTimer -= gameTime;
        if (selectorTimer < 0) {
            selectorTimer = 150;
            colorIndex++;
            if (colorIndex >= difficultySteps[achievements[12]])
                colorIndex = 0;
        }
        if (active2) {
            return true;
        } else {
            if ((char3 & 0x100020L) > 0L && (char3 & 1L) <= 0L) {
                // colorIdx -1 means no fixed choice, so the currently cycling colorIndex is
                // applied.
                if (colorIdx[currentPlayer] == -1)
                    applyColor(colorIndex);
                else
                    applyColor(colorIdx[currentPlayer]);
                slots[9].moveTo(400, 0);
                clearTexts();
                hasPiece = true;
                return false;
            }
            if ((char3 & 0x20040L) > 0L) {
                // Stepping wraps through -1: with 4 steps, 3 goes to -1, then 0. Stepping down
                // from -1 goes to 3.
                colorIdx[currentPlayer]++;
                if (colorIdx[currentPlayer] >= difficultySteps[achievements[12]])
                    colorIdx[currentPlayer] = -1;
            } else if ((char3 & 0x10010L) > 0L) {
                colorIdx[currentPlayer]--;
                if (colorIdx[currentPlayer] < -1)
                    colorIdx[currentPlayer] = difficultySteps[achievements[12]] - 1;
            }
            return true;
        }
    }
}

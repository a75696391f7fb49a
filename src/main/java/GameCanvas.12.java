import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    int state;
    public GameManager manager;
    public int areaWidth;
    public int areaHeight;
    public boolean active = true;
    private long lastTime;
    /**
     * BIT_VALUES[n] equals 1 << n for n from 0 to 25.
     */
    private static final int[] BIT_VALUES = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    // Digit keys, '*', '#' and the device's soft and navigation keys
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35, 0};
    private int[] keyBuffer;
    public int menuState;
    protected int menuItem;
    int selectedItem;
    int itemCount;
    int scrollPos;
    public int frame;
    public int[] settings;
    private Image offscreen;
    private static boolean roundEnded;
    private static boolean introsEnabled;
    private static boolean[] introPending = {false, false, false, false};
    private static int spriteLimit = 10;
    private static Panel[] sprites;
    private static int currentPlayer = 0;
    private static int playerCount = 1;
    private static int roundIndex;
    private static int bestPlayer;
    private static int[][] nameSlots = new int[4][2];
    private static Image iconImage;
    private static int iconWidth;
    private static int iconHeight;
    private static int[] iconX = new int[3];
    private static int[] iconY = new int[3];
    private static int[][] iconCounts = new int[4][3];
    private static int stage = 1;
    private static int bonusCount;
    private static int speed;
    private static int speedLevel;
    private static int timeLimit;
    private static Font font;
    private static int fontAnchor = -1;
    private static int sceneType;
    private static boolean bonusPhase = false;
    private static int actionIndex = 0;
    private static int timeRemaining;
    public static int combo;
    private static int hitCount;
    private static int missCount = 0;
    private static int bonusTimer;
    private static int bonusStep;
    private static boolean timerStarted = false;
    private static int phase = 0;
    private static boolean scrolling;
    private static int scrollOffset;
    private static boolean overlayShown = false;
    private static final int[] levelTimes = new int[5];
    private static boolean active2;
    private static long accumulated;
    private Panel[] buttons;
    private static int bannerIndex = 0;
    private static boolean introShowing = false;
    private static boolean transitionActive;
    private static Image[] backgroundFrames = new Image[4];
    private static int panelWidth;
    private static int panelHeight;
    private static int originX = 0;
    private static int originY = 24;
    private static int[] slotValues = new int[5];
    private static boolean[] slotFlags = new boolean[5];
    private static Image[] bannerImages = new Image[3];
    private static int bannerY = 160;
    private static int bannerFrame;
    private static String unitSuffix;
    public static int[][] scores = new int[4][5];
    public static int[][] bonuses = new int[4][5];
    private static int[] colorIdx = new int[4];
    private static int[][] medals = new int[4][4];
    private static boolean[] passed = new boolean[4];
    private static int[] progress = new int[14];
    private static int[] savedProgress = new int[14];
    private static int[] achievements = new int[11];
    private static Image digitDrawer;
    private static int[] colors = new int[10];
    private static Sprite bonusIcon;
    private static boolean hasPiece = false;
    private static int colorIndex = 0;
    private static int selectMode;
    private static Image rightImage;
    private static Image leftImage;
    private static Sprite centerSprite;
    private static int[] directions = new int[12];
    private static int[] altDirections = new int[12];
    private static boolean showDirection;
    private static int directionIndex;
    private static int[] markX = new int[4];
    private static int[] markY = new int[4];
    private static int currentRow;
    private static int endingType = 0;
    private static int column;
    private static Image gridImage;
    private static int cellWidth;
    private static int cellHeight2;
    private static Image markImage;
    private static Image pieceImageC;
    private static Image panelImage;
    private static int clipHeight;
    private static int[] colX = new int[4];
    private static int[] cellXOffsets = new int[8];
    private static int[] cellYOffsets = new int[8];
    private static int baseX;
    private static int baseY3;
    private static int[] elapsed2 = new int[4];
    private static boolean helpShown;
    private static int[] frontIndex = new int[4];
    private static int[] backIndex = new int[4];
    private static int[][] cardIds = new int[4][5];
    private static int[][] cardRows = new int[4][5];
    private static int[][] cardValues = new int[4][4];
    private static boolean blinkOn2;
    private static boolean flipped;
    private static int inputLength;
    private static String promptText;
    private static String resultText;
    private static String inputText = "";
    private static String displayText;
    private static boolean inputDone;

    private static void drawLoading(Graphics graphics) {
        if (sprites[9] != null && (!hasPiece || sprites[9].visible)) {
            int top = sprites[9].y;
            int left = 0;
            int offset = 0;
            graphics.setClip(0, 0, 128, 160);
            // A colorIdx of -1 means no color is chosen yet. The box is filled with the current
            // colorIndex color and shows "?" centered at top + 15.
            if (colorIdx[currentPlayer] == -1) {
                graphics.setColor(colors[colorIndex]);
                graphics.fillRect(53, top + 1 + 3, 26, 24);
                // Anchor 17 is TOP|HCENTER. The text is lifted by half a line so that it is
                // centered vertically on top + 15.
                drawText(graphics, fontAnchor, font, "?", 64, top + 15 - (getLineHeight() >> 1), 17);
            } else {
                graphics.setColor(colors[colorIdx[currentPlayer]]);
                graphics.fillRect(53, top + 1 + 3, 26, 24);
            }
            graphics.drawImage(digitDrawer, 49, top, 20);
            int halfHeight = bonusIcon.getFrameHeight() >> 1;
            bonusIcon.setFrame(1);
            // Frames 1 and 3 are drawn to the right of the frame image and to the left of it, both
            // centered vertically on top + 15.
            bonusIcon.drawAt(graphics, 80, top + 15 - halfHeight);
            bonusIcon.setFrame(3);
            bonusIcon.drawAt(graphics, 48 - bonusIcon.getFrameWidth(), top + 15 - halfHeight);
        }
    }

    public static final void drawBoard(Graphics graphics, int tick) {
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        drawBarSegments(graphics, currentPlayer, false);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16776960);
        boolean[] emptyCells = new boolean[4];
        for (int col = 0; col < 4; col++) {
            emptyCells[col] = false;
            int cardId = cardIds[col][currentRow];
            int cardRow = cardRows[col][currentRow];
            // Back images are drawn only for rows 0 to 3, and never when endingType is 2. They use
            // the odd row 2n+1 of gridImage for the card in cardRows.
            if (currentRow < 4 && (col != column && phase == 3 || phase > 3 || blinkOn2 || active2 || endingType != 0) && endingType != 2) {
                int srcY = cellHeight2 * (cardRow * 2 + 1);
                int offsetX = cellXOffsets[cardRows[0][currentRow]];
                int offsetY = cellYOffsets[cardRows[col][currentRow]];
                // Each cell is drawn by clipping to one cellWidth by cellHeight2 box and shifting
                // the whole gridImage up by srcY, so only the wanted cell shows through the clip.
                graphics.setClip(Math.max(originX + offsetX, originX) + col * cellWidth, originY + offsetY, cellWidth, cellHeight2);
                graphics.drawImage(gridImage, originX + offsetX, originY + offsetY - srcY, 20);
            }
            int revealAll = phase > 3 ? 1 : 0;
            // Cards blink every 250 ms unless the round is already being revealed
            if ((active2 || revealAll != 0) && (accumulated % 500L / 250L == 0L || revealAll != 0)) {
                if (cardIds[col][currentRow] >= 0) {
                    int offsetX;
                    int offsetY;
                    if (currentRow < 4) {
                        if (cardIds[col][currentRow] >= 0) {
                            offsetX = cellXOffsets[cardIds[col][currentRow]];
                            offsetY = cellYOffsets[cardIds[col][currentRow]];
                        } else {
                            offsetX = cellXOffsets[cardRows[0][0]];
                            offsetY = cellYOffsets[cardRows[col][0]];
                        }
                    } else {
                        offsetX = cellXOffsets[cardIds[0][currentRow]];
                        offsetY = cellYOffsets[cardIds[col][currentRow]];
                    }
                    // Front images use the even row 2n of gridImage for the card in cardIds, next
                    // to the odd row used for the back of the same card.
                    int srcY = cellHeight2 * (cardId * 2);
                    graphics.setClip(Math.max(originX + offsetX, originX) + col * cellWidth, originY + offsetY, cellWidth, cellHeight2);
                    graphics.drawImage(gridImage, originX + offsetX, originY + offsetY - srcY, 20);
                } else if (endingType == 0 || endingType == 2 && flipped || revealAll != 0) {
                    emptyCells[col] = true;
                }
            }
        }
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        graphics.drawImage(backgroundFrames[actionIndex], 0, 24, 20);
        for (int col = 0; col < 4; col++) {
            if (emptyCells[col]) {
                graphics.setClip(originX + baseX + col * cellWidth, originY + baseY3, cellWidth, cellHeight2);
                graphics.drawImage(markImage, originX + baseX, originY + baseY3, 20);
            }
        }
        drawSlotImages(graphics, currentPlayer, false, 0);
        drawIcons(graphics, currentPlayer, 0);
        if (phase == 6 && bonusPhase) {
            drawSelectedCell(graphics, tick);
        }
        if (phase == 4 && bonusPhase) {
            return;
        }
        if (transitionActive) {
            return;
        }
        // Phases 2 to 4 draw the reel panel under the board. The earlier returns leave it out
        // during a transition, and in phase 4 of the bonus phase.
        if (phase < 5 && phase >= 2) {
            int panelY = sprites[10].y;
            graphics.setClip(0, 0, 128, 160);
            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(panelImage, 64, panelY, 17);
            graphics.setClip(0, panelY + 4, 128, 25);
            int pieceX = sprites[10].x - 54 + 5;
            for (int col = 0; col < 4; col++) {
                int scroll;
                // elapsed2 is kept in thousandths of a pixel. For example, 12500 scrolls the
                // column by 12 pixels.
                int pieceY = (scroll = elapsed2[col] / 1000) + panelY + 4;
                graphics.drawImage(pieceImageC, pieceX, pieceY, 20);
                // The same image is anchored once TOP|LEFT (20) and once BOTTOM|LEFT (36) at one
                // point, so it fills the space both below and above pieceY.
                graphics.drawImage(pieceImageC, pieceX, pieceY, 36);
                pieceX += 25;
            }
            for (int col = 0; col < 4; col++) {
                int srcX = col * cellWidth;
                int scroll = elapsed2[col] / 1000;
                if (currentRow < 4) {
                    // Shift binds looser than minus, so this is scroll - cellHeight2 - ((25 -
                    // cellHeight2) / 2). It centers a cell in the 25 pixel window, one cell above
                    // the back card. With cellHeight2 21, the margin is 2.
                    int frontY = scroll - cellHeight2 - (25 - cellHeight2 >> 1);
                    int frontSrcY = cellHeight2 * (cardValues[col][frontIndex[col]] * 2);
                    graphics.setClip(0, panelY + 4, 128, clipHeight);
                    graphics.clipRect(colX[col], frontY + panelY + 4, 24, cellHeight2);
                    graphics.drawImage(gridImage, colX[col] - srcX, frontY + panelY + 4 - frontSrcY, 20);
                    int backY = scroll + (25 - cellHeight2 >> 1);
                    int backSrcY = cellHeight2 * (cardValues[col][backIndex[col]] * 2);
                    graphics.setClip(0, panelY + 4, 128, clipHeight);
                    graphics.clipRect(colX[col], backY + panelY + 4, 24, cellHeight2);
                    graphics.drawImage(gridImage, colX[col] - srcX, backY + panelY + 4 - backSrcY, 20);
                } else {
                    if (cardValues[col][frontIndex[col]] == -1) {
                        int frontY = scroll - cellHeight2 - (25 - cellHeight2 >> 1);
                        graphics.setClip(0, panelY + 4, 128, clipHeight);
                        graphics.clipRect(colX[col], frontY + panelY + 4, 24, cellHeight2);
                        graphics.drawImage(markImage, colX[col] - srcX, frontY + panelY + 4, 20);
                    } else {
                        int frontY = scroll - cellHeight2 - (25 - cellHeight2 >> 1);
                        int frontSrcY = cellHeight2 * (cardValues[col][frontIndex[col]] * 2);
                        graphics.setClip(0, panelY + 4, 128, clipHeight);
                        graphics.clipRect(colX[col], frontY + panelY + 4, 24, cellHeight2);
                        graphics.drawImage(gridImage, colX[col] - srcX, frontY + panelY + 4 - frontSrcY, 20);
                    }
                    if (cardValues[col][backIndex[col]] == -1) {
                        int backY = scroll + (25 - cellHeight2 >> 1);
                        graphics.setClip(0, panelY + 4, 128, clipHeight);
                        graphics.clipRect(colX[col], backY + panelY + 4, 24, cellHeight2);
                        graphics.drawImage(markImage, colX[col] - srcX, backY + panelY + 4, 20);
                    } else {
                        int backY = scroll + (25 - cellHeight2 >> 1);
                        int backSrcY = cellHeight2 * (cardValues[col][backIndex[col]] * 2);
                        graphics.setClip(0, panelY + 4, 128, clipHeight);
                        graphics.clipRect(colX[col], backY + panelY + 4, 24, cellHeight2);
                        graphics.drawImage(gridImage, colX[col] - srcX, backY + panelY + 4 - backSrcY, 20);
                    }
                }
            }
            // In rows 0 to 3, the marker goes under the selected column only. In row 4, it goes
            // under every column.
            if (helpShown || endingType > 0) {
                int iconWidthPx = bonusIcon.getFrameWidth();
                bonusIcon.setFrame(0);
                graphics.setClip(0, 0, 128, 160);
                for (int col = 0; col < 4; col++) {
                    if (col == column || currentRow == 4) {
                        bonusIcon.drawAt(graphics, colX[col] - (iconWidthPx >> 1) + 12, panelY + 40 - 6 + 0 - 6);
                    }
                }
            }
            return;
        }
    }

    public static final void drawDirection(Graphics graphics, int tick) {
        // selectMode 0 takes the direction from directions. Any other mode takes it from
        // altDirections.
        int direction = altDirections[directionIndex];
        if (selectMode == 0) {
            direction = directions[directionIndex];
        }
        drawBarSegments(graphics, currentPlayer, false);
        drawScene(graphics, currentPlayer, showDirection, direction);
        if (phase == 6 && bonusPhase) {
            drawSelectedCell(graphics, tick);
        }
        if (phase == 4 && bonusPhase) {
            return;
        }
        if (transitionActive) {
            return;
        }
        if (phase < 5 && phase >= 2) {
            if (showDirection) {
                int halfHeight = bonusIcon.getFrameHeight() >> 1;
                int halfWidth = bonusIcon.getFrameWidth() >> 1;
                int arrowFrame = 0;
                int dx = 0;
                int dy = 0;
                // Directions 0 to 3 move the arrow 8 pixels up, 15 right, 8 down or 15 left from
                // the panel center, with the sprite frame of the same number. Any other value
                // draws frame 0 at the center.
                switch (direction) {
                    case 0:
                        arrowFrame = 0;
                        dx = 0;
                        dy = -8;
                        break;
                    case 1:
                        arrowFrame = 1;
                        dx = 15;
                        dy = 0;
                        break;
                    case 2:
                        arrowFrame = 2;
                        dx = 0;
                        dy = 8;
                        break;
                    case 3:
                        arrowFrame = 3;
                        dx = -15;
                        dy = 0;
                        break;
                    default:
                        break;
                }
                bonusIcon.setFrame(arrowFrame);
                bonusIcon.drawAt(graphics, originX + (panelWidth >> 1) - halfWidth + dx, originY + (panelHeight >> 1) - halfHeight + dy);
            }
            return;
        }
    }

    public static final void drawScene(Graphics graphics, int player, boolean highlighted, int direction) {
        // Direction 0 draws the whole scene 3 pixels higher and raises the background by half its
        // own height.
        if (highlighted && direction == 0) {
            drawGridCells(graphics, player, -3);
            graphics.setClip(originX, originY, panelWidth, panelHeight);
            graphics.drawImage(backgroundFrames[actionIndex], originX, originY - (backgroundFrames[actionIndex].getHeight() >> 1), 20);
            drawSlotImages(graphics, player, false, -3);
            drawIcons(graphics, player, -3);
            return;
        }
        if (highlighted) {
            drawGridCells(graphics, player, 0);
            graphics.setClip(originX, originY, panelWidth, panelHeight);
            graphics.drawImage(backgroundFrames[actionIndex], originX, originY, 20);
            if (selectMode == 1 && sceneType == 3) {
                direction = altDirections[directionIndex];
            }
            graphics.setClip(0, 0, 128, 160);
            switch (direction) {
                case 1:
                    if (sceneType == 3) {
                        // Anchor 6 is VCENTER|LEFT. The left image is only drawn when sceneType is
                        // 3.
                        graphics.drawImage(leftImage, originX + markX[1], originY + markY[1], 6);
                    }
                    break;
                case 2:
                    centerSprite.paint(graphics);
                    break;
                case 3:
                    // Anchor 10 is VCENTER|RIGHT, so the image ends at the mark point.
                    graphics.drawImage(rightImage, originX + markX[3], originY + markY[3], 10);
                    break;
                default:
                    break;
            }
            drawSlotImages(graphics, player, false, 0);
            drawIcons(graphics, player, 0);
            return;
        }
        drawGridCells(graphics, player, 0);
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        graphics.drawImage(backgroundFrames[actionIndex], originX, originY, 20);
        drawSlotImages(graphics, player, false, 0);
        drawIcons(graphics, player, 0);
    }

    public static final void drawIcons(Graphics graphics, int player, int offsetY) {
        for (int slot = 0; slot < 3; slot++) {
            if (iconCounts[player][slot] > 0) {
                graphics.setClip(originX + iconX[slot], originY + iconY[slot] + offsetY, iconWidth, iconHeight);
                // iconImage is a horizontal strip of iconWidth-wide frames. Shifting it left by
                // (count - 1) frames puts frame count - 1 inside the clip. For example, a count of
                // 3 with a width of 10 draws the strip 20 pixels to the left. A count of 0 or less
                // draws nothing.
                graphics.drawImage(iconImage, originX + iconX[slot] - (iconCounts[player][slot] - 1) * iconWidth, originY + iconY[slot] + offsetY, 20);
            }
        }
        graphics.setClip(0, 0, 128, 160);
    }

    public final void startGame(int level) {
        speedLevel = 0;
        speed = GameManager.speedForLevel(speedLevel);
        timeLimit = 5000;
        stage = 0;
        roundEnded = false;
        clearTexts();
        overlayShown = false;
        resetRound();
        // Only the low 12 bits of level are used as an index. slotValues, slotFlags and levelTimes
        // have 5 entries, so that value must be 0 to 4.
        slotValues[level & 0xfff] = 0;
        slotFlags[level & 0xfff] = false;
        sprites[3] = new Panel(0, 160, 0, 127, 600, 0, 20);
        // levelTimes is scaled by 1000 here. An entry of 30 gives a timeRemaining of 30000.
        timeRemaining = levelTimes[level & 0xfff] * 1000;
        bonusTimer = 0;
        bonusStep = 0;
        timerStarted = false;
        combo = 0;
        missCount = 0;
        hitCount = 0;
        transitionActive = true;
        // The intro case starts in phase 1 with its text showing. Without an intro, the banner
        // slides in and play starts in phase 2.
        if (shouldShowIntro(level)) {
            introPending[(level & 0xfff) - 1] = false;
            setText(getResourceString(310 + (level & 0xfff)), 10, 112, 0);
            introShowing = true;
            phase = 1;
        } else {
            introShowing = false;
            bannerIndex = 0;
            // The banner panel is created here only. In the intro case, sprites[5] keeps whatever
            // it held before.
            sprites[5] = new Panel(128, bannerY + 40, 128 - bannerImages[bannerFrame / 3].getWidth() * 3 / 4, bannerY, 700, 500, 36);
            phase = 2;
        }
        // Icon counts for all players are kept through the bonus phase and cleared for every other
        // start.
        if (!bonusPhase) {
            for (int slot = 0; slot < 3; slot++) {
                for (int player = 0; player < 4; player++) {
                    iconCounts[player][slot] = 0;
                }
            }
        }
    }

    public static final boolean shouldShowIntro(int level) {
        // introPending is read only when intros are enabled and then needs a masked level of 1 to
        // 4. The flag is cleared on the first true result, so each level's intro shows at most
        // once, and only on player 0's turn.
        if (introsEnabled && introPending[(level & 0xfff) - 1] && currentPlayer == 0) {
            introPending[(level & 0xfff) - 1] = false;
            return true;
        }
        return false;
    }

    public final void finishRound(int mode) {
        inputLength = 0;
        inputText = "";
        inputDone = false;
        promptText = getResourceString(420);
        unitSuffix = getResourceString(316);
        resultText = new StringBuffer().append(getResourceString(375)).append(" ").append(currentPlayer + 1).append(unitSuffix).append(getResourceString(421)).toString();
        displayText = resultText;
        scrolling = false;
        scrollOffset = 0;
        centerSprite.setAnimation(0);
        centerSprite.setPosition(originX + markX[2], originY + markX[2]);
        bannerFrame = 3;
        clearTexts();
        overlayShown = false;
        transitionActive = true;
        for (int slot = 0; slot < 5; slot++) {
            slotValues[slot] = 0;
            slotFlags[slot] = false;
        }
        resetRound();
        // A pass needs column 0 divided by 4 to be at least 80, that is column 0 at least 320.
        // Integer division makes 319 give 79, which fails.
        if (scores[currentPlayer][0] / 4 >= 80) {
            passed[currentPlayer] = true;
        } else {
            passed[currentPlayer] = false;
        }
        // Skills 1 to 4 give medal 3 at 98 or more, 2 at 90, 1 at 80 and 0 below. They are stored
        // at index skill - 1.
        for (int skill = 1; skill < 5; skill++) {
            if (scores[currentPlayer][skill] >= 98) {
                medals[currentPlayer][skill - 1] = 3;
            } else if (scores[currentPlayer][skill] >= 90) {
                medals[currentPlayer][skill - 1] = 2;
            } else if (scores[currentPlayer][skill] >= 80) {
                medals[currentPlayer][skill - 1] = 1;
            } else {
                medals[currentPlayer][skill - 1] = 0;
            }
        }
        // progress[12] moves forward one step only when the passed round's actionIndex is the next
        // one in order 0, 1, 2. Passing them out of order does not advance it.
        switch (progress[12]) {
            case 0:
                if (actionIndex == 0 && scores[currentPlayer][0] / 4 >= 80) {
                    progress[12] = 1;
                }
                break;
            case 1:
                if (actionIndex == 1 && scores[currentPlayer][0] / 4 >= 80) {
                    progress[12] = 2;
                }
                break;
            case 2:
                if (actionIndex == 2 && scores[currentPlayer][0] / 4 >= 80) {
                    progress[12] = 3;
                }
                break;
            default:
                break;
        }
        if (scores[currentPlayer][0] / 4 >= 80) {
            // progress[13] counts passed rounds. Its thresholds of 10, 50 and 100 set achievements
            // 8, 9 and 10 below.
            progress[13]++;
        }
        // The snapshot is taken after both progress counters have been updated for this round.
        for (int index = 0; index < progress.length; index++) {
            savedProgress[index] = progress[index];
        }
        for (int skill = 1; skill <= 4; skill++) {
            int index = skill;
            // Each case only raises the level from its current value, so an achievement never goes
            // down. Level 3 falls to the default and stays.
            switch (achievements[index - 1]) {
                case 0:
                    if (scores[currentPlayer][skill] >= 80) {
                        achievements[index - 1] = 1;
                    }
                    if (scores[currentPlayer][skill] >= 90) {
                        achievements[index - 1] = 2;
                    }
                    if (scores[currentPlayer][skill] >= 98) {
                        achievements[index - 1] = 3;
                    }
                    break;
                case 1:
                    if (scores[currentPlayer][skill] >= 90) {
                        achievements[index - 1] = 2;
                    }
                    if (scores[currentPlayer][skill] >= 98) {
                        achievements[index - 1] = 3;
                    }
                    break;
                case 2:
                    if (scores[currentPlayer][skill] >= 98) {
                        achievements[index - 1] = 3;
                    }
                    break;
                default:
                    break;
            }
        }
        // achievements 4 to 7 are set by passing a round with actionIndex 0 to 3.
        for (int background = 0; background < 4; background++) {
            if (actionIndex == background && scores[currentPlayer][0] / 4 >= 80) {
                achievements[4 + background] = 3;
            }
        }
        if (progress[13] >= 10) {
            achievements[8] = 3;
        }
        if (progress[13] >= 50) {
            achievements[9] = 3;
        }
        if (progress[13] >= 100) {
            achievements[10] = 3;
        }
        GameManager.storePassCount(progress[13]);
    }

    public final void finishMatch(int mode) {
        inputLength = 0;
        inputText = "";
        inputDone = false;
        promptText = getResourceString(420);
        displayText = resultText;
        scrolling = false;
        scrollOffset = 0;
        centerSprite.setAnimation(0);
        centerSprite.setPosition(originX + markX[2], originY + markX[2]);
        bannerFrame = 3;
        clearTexts();
        overlayShown = false;
        transitionActive = true;
        for (int slot = 0; slot < 5; slot++) {
            slotValues[slot] = 0;
            slotFlags[slot] = false;
        }
        resetRound();
        // The best player is found before sortRankings reorders nameSlots.
        bestPlayer = findBestPlayer(0);
        sortRankings();
        for (int player = 0; player < playerCount; player++) {
            if (scores[player][0] / 4 >= 80) {
                passed[player] = true;
            } else {
                passed[player] = false;
            }
        }
        for (int player = 0; player < playerCount; player++) {
            for (int skill = 1; skill < 5; skill++) {
                if (scores[player][skill] >= 98) {
                    medals[player][skill - 1] = 3;
                } else if (scores[player][skill] >= 90) {
                    medals[player][skill - 1] = 2;
                } else if (scores[player][skill] >= 80) {
                    medals[player][skill - 1] = 1;
                } else {
                    medals[player][skill - 1] = 0;
                }
            }
        }
        // The pass count is stored as it is. A match does not add to progress[13].
        GameManager.storePassCount(progress[13]);
    }

    // Number of players sharing the highest combined score and bonus in a category
    public static final int countLeaders(int category) {
        int[] totals = new int[playerCount];
        for (int player = 0; player < playerCount; player++) {
            // The score is weighted by 100000 so that the bonus only breaks ties. This holds while
            // bonuses stay below 100000, and the key fits an int only while the score stays below
            // 21474. For example, a score of 85 and a bonus of 1234 give 8501234.
            totals[player] = scores[player][category] * 100000 + bonuses[player][category];
        }
        // best starts at -1, so a playerCount of 0 returns 0.
        int best = -1;
        for (int player = 0; player < playerCount; player++) {
            if (totals[player] > best) {
                best = totals[player];
            }
        }
        int count = 0;
        for (int player = 0; player < playerCount; player++) {
            if (totals[player] == best) {
                count++;
            }
        }
        return count;
    }

    // Bubble-sorts the players by combined score, highest first
    public static final void sortRankings() {
        // Slots from playerCount up to 3 get key -1. The passes below never touch them, so they
        // stay after the real players in slot order.
        for (int slot = 0; slot < 4; slot++) {
            if (slot < playerCount) {
                nameSlots[slot][0] = slot;
                nameSlots[slot][1] = scores[slot][0] * 100000 + bonuses[slot][0];
            } else {
                nameSlots[slot][0] = slot;
                nameSlots[slot][1] = -1;
            }
        }
        int sorted = 0;
        int[] swap = new int[2];
        // Passes repeat until every adjacent pair is in descending order. Equal keys are never
        // swapped, so tied players keep their slot order. With one player, the first check already
        // finds no unordered pairs.
        while (sorted == 0) {
            for (int slot = 0; slot < playerCount - 1; slot++) {
                if (nameSlots[slot][1] < nameSlots[slot + 1][1]) {
                    swap[0] = nameSlots[slot][0];
                    swap[1] = nameSlots[slot][1];
                    nameSlots[slot][0] = nameSlots[slot + 1][0];
                    nameSlots[slot][1] = nameSlots[slot + 1][1];
                    nameSlots[slot + 1][0] = swap[0];
                    nameSlots[slot + 1][1] = swap[1];
                }
            }
            int unorderedPairs = playerCount - 1;
            for (int slot = 0; slot < playerCount - 1; slot++) {
                if (nameSlots[slot][1] >= nameSlots[slot + 1][1]) {
                    unorderedPairs--;
                }
            }
            if (unorderedPairs == 0) {
                sorted = 1;
            }
        }
    }
}

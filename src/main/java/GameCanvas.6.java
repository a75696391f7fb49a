import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    int level;
    public Resources resources;
    public int cursor2;
    public int cheatMask;
    public int cursor;
    public boolean running = true;
    int counter;
    int frame;
    /**
     * Entry i is 1 << i for i from 0 to 25.
     */
    private static final int[] powersOfTwo = {
            1, 2, 4, 8, 16, 32, 64, 128,
            256, 512, 1024, 2048, 4096, 8192, 16384,
            32768, 65536, 0x20000, 0x40000, 0x80000,
            0x100000, 0x200000, 0x400000, 0x800000, 0x1000000,
            0x2000000
    };
    public int cursor3;
    protected int health;
    public Image backBuffer;
    int total;
    /**
     * Indexes match mimeTypes for the first six entries, but "bin" at index 6 has no MIME type, so
     * mimeTypes is valid only for indexes 0 to 5.
     */
    static final String[] soundExtensions = {
            "mid",
            "wav",
            "amr",
            "mmf",
            "spf",
            "mp3",
            "bin"
    };
    static final String[] mimeTypes = {
            "audio/midi",
            "audio/x-wav",
            "audio/amr",
            "audio/mmf",
            "audio/x-smaf",
            "audio/mpeg"
    };
    short[] charWidths;
    int coins2;
    int mode;
    public int[] bestGrades;
    private static boolean nameEntered;
    private static int countdownStart = 10;
    private static Panel[] sprites;
    private static int currentLevel = 0;
    private static int spare;
    private static int lastLevel;
    private static int iconWidth;
    private static Font font;
    private static Font bigFont;
    private static int normalFontSize = -1;
    private static int bigFontSize = -1;
    private static int tableIndex = 0;
    public static int chain;
    private static int resultState = 0;
    private static boolean perfectScore;
    private static boolean soundPlayed;
    private static int randomPick;
    private static int elapsed;
    private static boolean waiting;
    private Panel[] particles;
    private static int visibleHeight;
    private static int contentHeight;
    private static int scrollOffset;
    private static int scrollMode = 0;
    private static boolean announced = false;
    private static Panel[] badgeSprites;
    private static Panel[] slots;
    private static int[] barFill = new int[5];
    private static boolean[] playerDone = new boolean[5];
    private static Image[][] bannerFrames = new Image[2][3];
    private static int bannerSet;
    private static Image[] frameImages = new Image[3];
    private static int blinkTimer;
    private static boolean blinkOn;
    private static int baseY = 160;
    private static int bannerIndex;
    private static int activeImage;
    private static String playerName;
    private static String promptText;
    public static int[][] scores = new int[4][5];
    public static int[][] bonuses = new int[4][5];
    private static int[] currentChoices = new int[11];
    private static int[] modifierBase = new int[11];
    private static Image[] cursorFrames = new Image[4];
    private static int selectedOption;
    private static int chosenOption;
    private static Sprite animator;
    private static int savedTable;
    public static boolean[] textActive;
    public static boolean[] textVisible;
    public static long[] textElapsed;
    public static long[] textDuration;
    public static long[] textDelay;
    public static int[] textEffect;
    public static int[] textX;
    public static int[] textY;
    public static int[] textWidth;
    public static int[] textHeight;
    public static int[] textFlags;
    public static int[] textFontSize;
    public static int[] textColor;
    public static int[] textMode;
    public static Font[] textFonts;
    public static String[][] textLines;
    private static int cursorIndex2;
    private static String alphabet;
    private static String prefix;
    private static String enteredName = "";
    private static String displayText;
    private static boolean nameComplete;
    private static int animTime;

    /**
     * Allocated once and lazily: ten text slots with parallel arrays indexed by slot id.
     */
    private static void ensureTextArrays() {
        if (textActive == null) {
            textActive = new boolean[10];
            textVisible = new boolean[10];
            textElapsed = new long[10];
            textDuration = new long[10];
            textDelay = new long[10];
            textEffect = new int[10];
            textX = new int[10];
            textY = new int[10];
            textWidth = new int[10];
            textHeight = new int[10];
            textFlags = new int[10];
            textFontSize = new int[10];
            textColor = new int[10];
            textMode = new int[10];
            textFonts = new Font[10];
            textLines = new String[10][1];
        }
    }

    public static final void clearTexts() {
        ensureTextArrays();
        // Releases the font and line references along with the slot.
        for (int i = 0; i < textActive.length; i++) {
            textActive[i] = false;
            textFonts[i] = null;
            textLines[i] = null;
        }
    }


    public final void addText(String text, int mode, Font font, int size, int x, int y, int duration, int delay, int color, int effect, int flags) {
        ensureTextArrays();
        int id = 0;
        // The post-increment leaves id one past the first free slot, which the decrement below
        // undoes; when id reaches 10 the text is dropped with no error.
        while (id < 10 && textActive[id++]) {}
        if (id == 10) return;
        id--;
        textActive[id] = true;
        textVisible[id] = delay <= 0;
        textFontSize[id] = size;
        textMode[id] = mode;
        textFlags[id] = flags;
        // Positions are kept in fixed point with 10 fractional bits (1024 units per pixel), so the
        // rising effect can move text by less than a pixel per tick; drawTextList shifts right by
        // 10 to get pixels back.
        textX[id] = (x  + 0) << 10;
        textY[id] = (y) << 10;
        textColor[id] = color;
        textEffect[id] = effect;
        textElapsed[id] = 0L;
        textDuration[id] = duration;
        textDelay[id] = delay;
        textFonts[id] = font;
        textLines[id] = Resources.splitLines(text);
        int chastas = 0;
        if (mode == 0) {
            for (int i = 0; i < textLines[id].length; i++) {
                if ((font.stringWidth(textLines[id][i])) >= chastas) {
                    chastas = font.stringWidth(textLines[id][i]);
                }
            }
            textWidth[id] = chastas;
            textHeight[id] = font.getHeight();
        } else {
            for (int i = 0; i < textLines[id].length; i++) {
                if ((measureText(size, textLines[id][i])) >= chastas) {
                    chastas = measureText(size, textLines[id][i]);
                }
            }
            // The extra pixel covers the one-pixel offset that drawTextList adds when drawing this
            // mode.
            textWidth[id] = chastas + 1;
            textHeight[id] = getLineHeight();
            // Bit 2 is Graphics.VCENTER and bit 32 is Graphics.BOTTOM. Multi-line text is shifted
            // up by half, or all, of the extra lines' height, e.g. 3 lines of 12 px move up 12 px
            // when centred and 24 px when bottom-aligned.
            if ((flags & 2) == 2) {
                textY[id] = (y - ((textHeight[id] * (textLines[id].length - 1)) >> 1)) << 10;
            }
            if ((flags & 32) == 32) {
                textY[id] -= (textHeight[id] * (textLines[id].length - 1)) << 10;
            }
        }
        refreshTexts();
    }


    /**
     * Assumes the text arrays already exist, since this never allocates them.
     */
    public static final void tickTexts(long delta) {
        for (int i = 0; i < textActive.length; i++) {
            if (textActive[i]) {
                if (textDelay[i] > 0) {
                    // A pending delay counts down before elapsed starts to grow, and any leftover
                    // from the last tick is not carried over.
                    textDelay[i] -= delta;
                } else {
                    textElapsed[i] += delta;
                    // A duration of -1 keeps the text until clearTexts.
                    if (textElapsed[i] > textDuration[i] && textDuration[i] != -1) {
                        textActive[i] = false;
                    }
                    // Add some effects
                    if (textEffect[i] == 2) { // blinking
                        // Shown for the first 350 ms of every 700 ms period.
                        textVisible[i] = (textElapsed[i] % 700) / 350 == 0;
                    }
                    if (textEffect[i] == 4) { // rising
                        // 10240 fixed-point units is 10 px spread over the text's whole duration.
                        textY[i] = (int) (textY[i] - 10240L * delta / textDuration[i]);
                    }
                }
            }
        }
    }


    public static final void drawTextList(Graphics g) {
        for (int id = 0; id < textActive.length; id++) {
            if (textActive[id]) {
                int y = 0;
                if (textVisible[id]) {
                    int offset = 0;
                    if (textMode[id] == 0) {
                        g.setFont(textFonts[id]);
                        
                       for (int j = 0; j < textLines[id].length; j++) {
                           g.setColor(textColor[id]);
                           g.drawString(textLines[id][j], (textX[id] >> 10), (textY[id] >> 10) + offset, textFlags[id]); // 10 - precision!!!
                           offset += textHeight[id];
                       }
                    } else {
                       for (int j = 0; j < textLines[id].length; j++) {
                           drawText(g, textFontSize[id], textLines[id][j], (textX[id] >> 10) + 1, (textY[id] >> 10) + y + 1, textFlags[id]); // 10 - precision!!!
                           y += textHeight[id];
                       }                        
                    }
                }
            }
        }
    }

    // Moves the most recently added text
    public static final void moveText(int x, int y) {
        int id = 0;
        while (textActive[id++]);
        // The post-increment overshoots the first free slot by one, and one more step back reaches
        // the slot before it. This needs slot 0 to be active and a free slot after the run of
        // active ones, or the index leaves the array.
        id -= 2;
        textX[id] = (x + 0) << 10;
        textY[id] = (y) << 10;
        if ((textFlags[id] & 2) == 2) 
            textY[id] = (y - ((textHeight[id] * (textLines[id].length - 1)) >> 1)) << 10;
        if ((textFlags[id] & 32) == 32) 
            textY[id] -= (textHeight[id] * (textLines[id].length - 1)) << 10;        
    }

        
    public static final void setVolume(int v) {
        chain = v;
        // Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
        chain = Math.max(0, Math.min(100, chain));
    }

    public static final void scrollContent(long keys) {
        // Scrolls 2 px per call only when scrollMode is 2 and no delay runs, and the 0x40004 bits
        // take precedence over 0x80100.
        if (!waiting && scrollMode == 2) {
            if ((keys & 0x40004L) > 0L) {
                scrollOffset -= 2;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
            } else if ((keys & 0x80100L) > 0L) {
                scrollOffset += 2;
                // The offset is kept between 0 and contentHeight - visibleHeight.
                if (scrollOffset > contentHeight - visibleHeight) {
                    scrollOffset = contentHeight - visibleHeight;
                }
            }
        }
    }

    // Results screen: grades, bars, comments and name entry
    public final void updateResults(long delta, int time, long held, long pressed) {
        blinkTimer = (int) (blinkTimer + delta);
        // Toggles blinkOn roughly every 200 ms.
        if (blinkTimer > 200) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }
        animTime = (int) (animTime + delta);
        scrollContent(held);
        switch (resultState) {
            case 0:
                initScreen(time);
                sprites[3] = new Panel(0, 160, 0, 127, 600, 0, 20);
                clearTexts();
                playerName = getResourceString(316);
                promptText = getResourceString(317);
                // Anchor 17 is Graphics.HCENTER | TOP, and the block is raised by half a line so
                // it sits centred on y = 80.
                addText(new StringBuffer().append(getResourceString(441)).append(playerName).append(promptText).toString(), 1, font,
                        normalFontSize, 64, 80 - (getLineHeight() >> 1) - 0, -1, 1000, 16776960, 2, 17);
                perfectScore = false;
                // Integer division needs a raw score of at least 392: 391 / 4 is 97.
                if (scores[currentLevel][0] / 4 >= 98) {
                    perfectScore = true;
                }
                resultState = 1;
                return;
            case 1:
                // Confirm counts only while no delay runs and bit 1 is not pressed along with it.
                if (!waiting && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
                    clearTexts();
                    int found = 0;
                    selectedOption = -1;
                    for (int k = 0; k < currentChoices.length; k++) {
                        if (currentChoices[k] != modifierBase[k]) {
                            found = 1;
                            selectedOption = k;
                            break;
                        }
                    }
                    if (found != 0) {
                        resultState = 2;
                    } else {
                        resultState = 5;
                    }
                    return;
                }
                break;
            case 2:
                {
                    chosenOption = currentChoices[selectedOption];
                    sprites[7] = new Panel(128 + (cursorFrames[chosenOption].getWidth() >> 1), 80, 64, 80, 700, 0, 3);
                    sprites[8] = new Panel(64, 0 - getLineHeight() * 2, 64, 4, 700, 0, 17);
                    int pad = 0;
                    addText(new StringBuffer().append("").append(getResourceString(443)).append(playerName)
                                    .append(getResourceString(451 + selectedOption + 0)).toString(),
                            1, font, normalFontSize, sprites[8].startX, sprites[8].startY, -1, 0, 16776960, 1, sprites[8].anchor);
                    startDelay(3000L);
                    resultState = 3;
                    return;
                }
            case 3:
                moveText(sprites[8].x, sprites[8].y);
                // Stays while the delay runs unless confirm is pressed without bit 1.
                if (waiting && ((pressed & 0x100020L) <= 0L || (pressed & 1L) > 0L)) {
                    break;
                }
                resultState = 4;
                sprites[7].finish();
                sprites[7].moveTo(300, 0, 0 - (cursorFrames[chosenOption].getWidth() >> 1), 80);
                sprites[8].leave(250, 0);
                startDelay(300L);
                return;
            case 4:
                moveText(sprites[8].x, sprites[8].y);
                if (!waiting) {
                    clearTexts();
                    sprites[8] = null;
                    sprites[7] = null;
                    int found = 0;
                    // The search goes on after the option just announced, so each changed option
                    // is announced once, in index order.
                    for (int k = selectedOption + 1; k < currentChoices.length; k++) {
                        if (currentChoices[k] != modifierBase[k]) {
                            found = 1;
                            resultState = 2;
                            selectedOption = k;
                            break;
                        }
                    }
                    if (found != 0) {
                        resultState = 2;
                    } else {
                        resultState = 5;
                    }
                    return;
                }
                break;
            case 5:
                clearTexts();
                for (int n = 1; n < 5; n++) {
                    int slot = n;
                    int pad = 0;
                    // 2 * slot - 5 gives -3, -1, 1, 3 for slots 1 to 4, and truncating integer
                    // maths places the bar left edges at 4, 37, 69 and 102. The label centre is at
                    // barX + 11.
                    int barX = 64 + (slot - (5 - slot)) * 22 * 3 / 4 * 2 / 2 - 11;
                    // Each bar starts 250 ms after the previous one, so the bars drop in one after
                    // another.
                    slots[n] = new Panel(barX, -47, barX, 4, 500, 0 + slot * 250, 20);
                    int labelX = 0 - iconWidth;
                    // Labels for slots 1 and 2 slide in from the left edge, and those for 3 and 4
                    // from the right.
                    if (slot > 2) {
                        labelX = 128 + iconWidth;
                    }
                    badgeSprites[n - 1] = new Panel(labelX, 65, barX + 11, 65, 500, 0 + slot * 250, 36);
                }
                // Copying the choices into modifierBase keeps states 1 and 4 from announcing the
                // same change again.
                for (int k = 0; k < currentChoices.length; k++) {
                    modifierBase[k] = currentChoices[k];
                }
                resultState = 6;
                return;
            case 6:
                for (int n = 1; n < 5; n++) {
                    if (slots[n].state == 2) {
                        if (!playerDone[n] && barFill[n] < scores[currentLevel][n] * 1000) {
                            // Fill is the percentage times 1000, growing by 25 per ms, so a full
                            // 100% bar takes 4000 ms and a 60% bar takes 2400 ms.
                            barFill[n] = (int) (barFill[n] + delta * 25L);
                        }
                        if (!playerDone[n] && barFill[n] >= scores[currentLevel][n] * 1000) {
                            playerDone[n] = true;
                            // Clamped to the exact target so that an overshooting tick doesn't
                            // leave the bar past its score.
                            barFill[n] = scores[currentLevel][n] * 1000;
                            int doneCount = 0;
                            for (int m = 1; m < 5; m++) {
                                if (playerDone[m]) {
                                    doneCount++;
                                }
                            }
                            // The labels and the move to state 7 happen only after all four bars
                            // are full.
                            if (doneCount == 4) {
                                clearTexts();
                                for (int m = 1; m < 5; m++) {
                                    addText(new StringBuffer().append("").append(scores[currentLevel][m]).append("%").toString(), 1, font,
                                            normalFontSize, slots[m].endX + 11, slots[m].endY + 47 + 3 + 0, -1, 0, 16776960, 1, 17);
                                }
                                startDelay(2000L);
                                resultState = 7;
                            }
                        }
                    }
                }
                if (!waiting && (pressed & 0x100020L) > 0L) {
                    startDelay(0L);
                    resultState = 7;
                    return;
                }
                break;
            case 7:
                // The same as waiting with no confirm press: the screen holds while a delay runs,
                // and a confirm press cuts the delay short.
                if (waiting && (!waiting || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                // Skipping and finishing normally both end in the same layout: full bars, finished
                // panels and every label shown.
                for (int n = 1; n < 5; n++) {
                    barFill[n] = scores[currentLevel][n] * 1000;
                }
                for (int n = 1; n < 5; n++) {
                    badgeSprites[n - 1].finish();
                    slots[n].finish();
                }
                clearTexts();
                for (int n = 1; n < 5; n++) {
                    addText(new StringBuffer().append("").append(scores[currentLevel][n]).append("%").toString(), 1, font, normalFontSize,
                            slots[n].endX + 11, slots[n].endY + 47 + 3 + 0, -1, 0, 16776960, 1, 17);
                }
                addText(getResourceString(373), 1, font, normalFontSize, 64, 70, -1, 0, 16776960, 2, 17);
                addText(new StringBuffer().append(Resources.formatPercent(scores[currentLevel][0])).append("%").toString(), 1, bigFont,
                        bigFontSize, 64, 82, -1, 0, 16776960, 2, 17);
                addText(new StringBuffer().append(getResourceString(374)).append(" ").append(Resources.formatNumber(bonuses[currentLevel][0]))
                        .toString(), 1, font, normalFontSize, 64, 95, -1, 0, 16776960, 2, 17);
                resultState = 8;
                return;
            case 8:
                if (!waiting && (pressed & 0x100020L) > 0L) {
                    clearTexts();
                    for (int n = 1; n < 5; n++) {
                        int slot = n;
                        if (slots[n] != null) {
                            slots[n].leave(250, slot * 150 - 150);
                        }
                        if (badgeSprites[n - 1] != null) {
                            badgeSprites[n - 1].leave(250, (slot - 1) * 150);
                        }
                    }
                    sprites[5] = new Panel(128, baseY + 40, 128 - frameImages[activeImage / 3].getWidth() * 3 / 4, baseY, 700, 700, 36);
                    sprites[4] = new Panel(-bannerFrames[bannerSet][bannerIndex / 3].getWidth(), baseY + 40,
                            -bannerFrames[bannerSet][bannerIndex / 3].getWidth() / 4, baseY, 700, 300, 36);
                    resultState = 9;
                    startDelay(2000L);
                    return;
                }
                break;
            case 9:
                if (waiting && (!waiting || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                clearTexts();
                sprites[4].finish();
                sprites[5].finish();
                sprites[6] = new Panel(0, 122, 0, 25, 750, 1000, 36);
                startDelay(1500L);
                playSound(49, false);
                resultState = 10;
                return;
            case 10:
                if (!waiting && sprites[6] != null && sprites[6].y == sprites[6].endY) {
                    int grade;
                    if ((grade = Resources.gradeFor(scores[currentLevel][0] / 4)) != 1) {
                        // If a load throws, the index assignments after it are skipped, so the
                        // previous grade's images and indices stay in use instead of failing the
                        // screen.
                        try {
                            if (bannerFrames[bannerSet][grade] == null) {
                                bannerFrames[bannerSet][grade] = Resources.loadImage(121 + bannerSet * 3 + grade);
                            }
                            // activeImage below uses grade * 3 so that dividing by 3 also gives
                            // the grade.
                            bannerIndex = grade * 3 + bannerSet + 1;
                            if (frameImages[grade] == null) {
                                frameImages[grade] = Resources.loadImage(118 + grade);
                            }
                            activeImage = grade * 3;
                        } catch (Exception e) {}
                        int divisor = 1;
                        // Only set 0 at grade 0 has its slide-in offsets halved.
                        if (bannerSet == 0 && bannerIndex == 1) {
                            divisor = 2;
                        }
                        // Since bannerIndex is grade * 3 + bannerSet + 1 and bannerSet is 0 or 1,
                        // bannerIndex / 3 gives back the grade, e.g. grade 2 in set 1 gives 8, and
                        // 8 / 3 is 2.
                        sprites[4] = new Panel(-bannerFrames[bannerSet][bannerIndex / 3].getWidth() / divisor, baseY + 40,
                                -bannerFrames[bannerSet][bannerIndex / 3].getWidth() / 4 / divisor, baseY, 0, 0, 36);
                        sprites[4].finish();
                        // A zero duration followed by finish() puts the panel straight at its end
                        // position with no animation.
                        sprites[5] = new Panel(128, baseY + 40, 128 - frameImages[activeImage / 3].getWidth() * 3 / 4, baseY, 0, 0, 36);
                        sprites[5].finish();
                    }
                    clearTexts();
                    announced = false;
                    startDelay(2000L);
                    resultState = 11;
                    return;
                }
                break;
            case 11:
                if (!announced && sprites[5].state == 2) {
                    clearTexts();
                    int textId = 350 + Resources.gradeOffset(scores[currentLevel][0] / 4);
                    if (perfectScore) {
                        // A perfect score uses text 354 whatever the grade offset is.
                        textId = 354;
                    }
                    showSpeech(getResourceString(textId), 10, getLineHeight() * 2, 1);
                    announced = true;
                    startDelay(1000L);
                }
                if (!waiting && (pressed & 0x100020L) > 0L) {
                    // The first confirm press only completes the sliding panel, and a second one
                    // moves on.
                    if (sprites[5].state < 2) {
                        sprites[5].finish();
                        return;
                    }
                    // A perfect score skips the grade comment in state 12 and goes to state 17.
                    if (perfectScore) {
                        resultState = 17;
                    } else {
                        resultState = 12;
                    }
                    announced = false;
                    return;
                }
                break;
            case 12:
                if (!announced && sprites[5].state == 2) {
                    clearTexts();
                    showSpeech(getResourceString(360 + Resources.gradeOffset(scores[currentLevel][0] / 4)), 10, getLineHeight() * 2, 2);
                    announced = true;
                    startDelay(1000L);
                }
                if (!waiting && (pressed & 0x100020L) > 0L) {
                    if (sprites[4].state < 2) {
                        sprites[4].finish();
                        return;
                    }
                    announced = false;
                    clearTexts();
                    if (sprites[5] != null) {
                        sprites[5].leave(350, 0);
                    }
                    if (sprites[4] != null) {
                        sprites[4].leave(350, 200);
                    }
                    startDelay(500L);
                    addText(new StringBuffer().append(promptText).append(playerName).append(getResourceString(424)).toString(), 1, font,
                            normalFontSize, 64, 95 - getLineHeight(), -1, 1000, 16776960, 1, 17);
                    resultState = 13;
                    return;
                }
                break;
            case 13:
                elapsed = (int) (elapsed + delta);
                animator.update(delta);
                // The cycle lasts 600 ms: one sound in the first 350 ms, guarded by soundPlayed,
                // then the guard is reset, and at 600 ms the cycle and the animation frame
                // restart.
                if (elapsed < 350) {
                    if (!soundPlayed) {
                        // A perfect score always plays sound 33, while other scores pick 33 plus
                        // randomInt(4).
                        if (perfectScore) {
                            randomPick = 0;
                        } else {
                            randomPick = Resources.randomInt(4);
                        }
                        playSound(33 + randomPick, false);
                    }
                    soundPlayed = true;
                } else if (elapsed < 600) {
                    soundPlayed = false;
                } else if (elapsed >= 600) {
                    elapsed = 0;
                    animator.setFrame(0);
                }
                if (!waiting && (pressed & 0x100020L) > 0L) {
                    clearTexts();
                    nameEntered = false;
                    if (sprites[6] != null) {
                        sprites[6].leave(900, 0);
                    }
                    startDelay(1200L);
                    announced = false;
                    resultState = 14;
                    return;
                }
                break;
            case 14:
                if (!waiting) {
                    // Name entry is offered only when rankOf places the score in table tableIndex.
                    if (resources.rankOf(tableIndex, getScoreRanks(0)[0]) != -1) {
                        resultState = 15;
                        return;
                    }
                    resultState = 16;
                    return;
                }
                break;
            case 15:
                // These use held keys, and the 120 ms delay acts as auto-repeat while a direction
                // stays down.
                if (!waiting && (held & 0x40004L) > 0L) {
                    cursorIndex2--;
                    // The letter cursor wraps at both ends of the alphabet.
                    if (cursorIndex2 < 0) {
                        cursorIndex2 = alphabet.length() - 1;
                    }
                    startDelay(120L);
                } else if (!waiting && (held & 0x80100L) > 0L) {
                    cursorIndex2++;
                    if (cursorIndex2 > alphabet.length() - 1) {
                        cursorIndex2 = 0;
                    }
                    startDelay(120L);
                } else if ((pressed & 0x100020L) <= 0L && (pressed & 0x20040L) <= 0L) {
                    // A delete takes effect only when no confirm bit is pressed, and does nothing
                    // on an empty name.
                    if ((pressed & 0x10010L) > 0L && enteredName.length() > 0) {
                        enteredName = enteredName.substring(0, enteredName.length() - 1);
                    }
                } else {
                    enteredName = new StringBuffer().append(enteredName).append(alphabet.substring(cursorIndex2, cursorIndex2 + 1)).toString();
                    // The name is complete at three letters, which saves the entry and moves to
                    // state 16 this same tick.
                    if (enteredName.length() >= 3) {
                        nameComplete = true;
                    }
                }
                displayText = new StringBuffer().append(prefix).append(playerName).append(enteredName).toString();
                // While fewer than three letters are entered, the letter under the cursor is shown
                // after the name.
                if (enteredName.length() < 3) {
                    displayText = new StringBuffer().append(displayText).append(alphabet.substring(cursorIndex2, cursorIndex2 + 1)).toString();
                } else if (enteredName.length() == 0) {
                    displayText = new StringBuffer().append(displayText).append(" ").toString();
                }
                if (nameComplete) {
                    resources.addEntry(tableIndex, enteredName, getScoreRanks(currentLevel));
                    savedTable = tableIndex;
                    nameEntered = true;
                    resultState = 16;
                    if (sprites[3] != null) {
                        sprites[3].leave(300, 0);
                    }
                    saveRecords();
                    startDelay(300L);
                    return;
                }
                break;
            case 16:
                if (waiting && (!waiting || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                // State 6 is set on sprites[3] before control passes to the next scene.
                sprites[3].state = 6;
                updateNextScene(delta, time, held, pressed);
                break;
            case 17:
                if (waiting && (!waiting || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                if (sprites[4].state < 2) {
                    sprites[4].finish();
                    return;
                }
                clearTexts();
                if (sprites[5] != null) {
                    sprites[5].leave(350, 0);
                }
                if (sprites[4] != null) {
                    sprites[4].leave(350, 200);
                }
                showSpeech(getResourceString(355), 10, getLineHeight() * 2, 0);
                announced = true;
                startDelay(500L);
                addText(new StringBuffer().append(promptText).append(playerName).append(getResourceString(424)).toString(), 1, font,
                        normalFontSize, 64, 95 - getLineHeight(), -1, 1000, 16776960, 1, 17);
                resultState = 13;
                return;
            default:
                break;
        }
    }
}

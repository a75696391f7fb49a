import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    int currentScreen;
    public GameThread gameThread;
    public short[] pixelBuffer;
    public int bufferWidth;
    public int bufferHeight;
    public int viewX;
    public int viewY;
    public boolean active = true;
    int tickCount;
    int tickLimit;
    private Thread thread;
    private long lastTick;
    protected long frameTime;
    boolean suspended;
    boolean loadRequested;
    boolean soundEnabled;
    boolean vibrationEnabled;
    boolean inputLocked;
    private int pendingSection;
    /**
     * bitMasks[i] equals 1 << i, for i from 0 to 25.
     */
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35, 0};
    long startTime;
    long elapsedTime;
    long pauseTime;
    private int keyState;
    private int[] colorTable;
    private int colorCount;
    public int lastKey;
    protected int nextState;
    public Image backBuffer;
    public Image overlayImage;
    int pendingEvent;
    boolean softKeysActive;
    // Fixed PNG chunk layout (signature, IHDR, IEND, tRNS) used when building images from raw data
    static final byte[] pngTemplate = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
            3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
            102};
    /**
     * There are seven extensions but six MIME types, so index 6 ("bin") has no MIME entry.
     */
    static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    static final String[] soundMimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    Player[] players;
    InputStream[] soundStreams;
    int[] soundIds;
    short[] soundOffsets;
    short[] soundLengths;
    boolean[] soundLooping;
    int currentSound;
    int soundCount;
    int queuedSound;
    int soundVolume;
    int soundLoops;
    int soundState;
    int soundPriority;
    int soundDelay;
    boolean soundPlaying;
    int soundTimer;
    public int[] keyBuffer;
    public int keyBufferHead;
    public int keyBufferTail;
    public int[] eventTypes;
    public int[] eventParams;
    public int eventCount;
    public int[] timerValues;
    public int[] timerLimits;
    private static boolean initialized = false;
    private Image splashImage;
    private static boolean menuVisible = false;
    private static boolean dialogOpen;
    private static boolean gameOver;
    private static boolean levelComplete;
    private static boolean hudVisible;
    private static boolean[] slotFlags = {false, false, false, false};
    private static boolean transitionActive;
    private static boolean gamePaused;
    private static int menuIndex;
    private static int menuSpeed = 10;
    private static boolean musicOption = true;
    private static final int[] frameOrder = {0, 1, 2, 3};
    private static int frameIndex;
    private static Panel[] panels;
    private static int panelIndex = 0;
    private static int panelStep = 1;
    private static int cursorX;
    private static int cursorY;
    private static int[][] cursorOffsets = new int[4][2];
    private static int cursorFrame = 0;
    private static Image cursorImage;
    private static int cursorWidth;
    private static int cursorHeight;
    private static int[] rowX = new int[3];
    private static int[] rowY = new int[3];
    private static int[][] slotValues = new int[4][3];
    private static int[] slotOffsets = new int[4];
    private static int scrollStep = 1;
    private static Image arrowImage;
    private static int arrowWidth;
    private static int arrowHeight;
    private static Image iconImage;
    private static int iconWidth;
    private static int iconHeight;
    private static int iconFrame;
    private static boolean iconVisible = true;
    private static final int[] starX = new int[49];
    private static final int[] starY = new int[49];
    private static int starCount;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int scrollLimit;
    private static final int[] lineSpacings = {20, 18, 16, 0};
    private static int lineIndex;
    private static Image frameImage;
    private static int frameWidth;
    private static int frameHeight;
    private static Image titleImage;
    private static Font smallFont;
    private static Font largeFont;
    private static int selectedItem = -1;
    private static int previousItem = -1;
    private static int menuItemCount;
    private static int firstVisibleItem;
    private static int visibleItemCount;
    private static int confirmedItem = -1;
    private static int menuX;
    private static int menuY;
    private static boolean menuAnimating = false;
    private static int menuAnimStep = 0;
    private static int menuWidth;
    public static int gameMode;
    private static int menuHeight;
    private static int blinkCounter = 0;
    private static int textX;
    private static int textY;
    private static boolean textScrolling = false;
    private static int textOffset = 0;
    private static int textLine = 0;
    private static boolean upHeld;
    private static boolean downHeld;
    private static int repeatKey;
    private static int repeatDelay;
    private static int repeatCount;
    private static long lastKeyTime;
    private static boolean timerRunning = false;
    private static final int[] timerDigits = new int[5];
    private static boolean timerExpired;
    private static long timerStart;
    private static long timerEnd;
    private static int timerSeconds;
    private static Image digitsImage;
    private static Image clockImage;
    private static int digitWidth = 0;
    private Panel[] dialogPanels;
    private static int gradientOffset;
    private static int[] gradientColors = {2570215, 3096559, 3622903, 4149247, 4147191, 3096559};
    private static int gradientIndex = 0;
    /**
     * 6 colors times 4 gives 24 steps.
     */
    private static final int gradientSteps = gradientColors.length * 4;
    private static int gradientPhase;
    private static int[] gradientRed = new int[gradientColors.length];
    private static int[] gradientGreen = new int[gradientColors.length];
    private static int[] gradientBlue = new int[gradientColors.length];
    private static String[] dialogLines;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogPage = 0;
    private static boolean popupActive = false;
    private static int popupTimer;
    private static boolean popupArrow;
    private static Image lifeBarImage;
    private static int lifeValue = 100;
    private static Effect effect;
    private static Image mapImage;
    private static int mapColumns;
    private static int mapRows;
    public static byte[] mapData;
    private static Image[] tileImages = new Image[4];
    private static int tileWidth;
    private static int tileHeight;
    private static int mapX = 0;
    private static int mapY = 24;
    private static Panel[] mapPanels;
    private static Image starImage;
    private static Image screenImage;
    private static Panel[] badgePanels;
    private static int[] badgeValues = new int[5];
    private static boolean[] badgeUnlocked = new boolean[5];
    private static Image badgeImage;
    private static Image coloringImage;
    private static Image[][] buttonImages = new Image[2][3];
    private static int buttonIndex;
    private static Image[] arrowImages = new Image[3];
    private static int arrowFrame;
    private static boolean arrowBlink;
    private static int screenLimit = 160;
    private static Sprite[] sprites;
    private static int spriteCount;
    private static int spriteFrame;
    private static Image softkeyImage;
    private static Image pauseImage;
    private static String questionText;
    private static String answerText;
    public static int[][] playerScores = new int[4][5];
    public static int[][] playerTimes = new int[4][5];
    private static Vector[] itemLists = new Vector[4];
    private static Vector[] enemyLists = new Vector[4];
    private static Vector[] bonusLists = new Vector[4];
    private static Vector[] effectLists = new Vector[4];
    private static Vector[] eventLists = new Vector[4];
    private static Vector[] pathLists = new Vector[4];
    private static Vector[] textLists = new Vector[4];
    private static int[] laneX = new int[4];
    private static int[] laneY = new int[4];
    private static int[] laneSpeed = new int[4];
    private static int[] laneTarget = new int[4];
    private static int[] laneState = new int[4];
    private static int[][] laneFrames = new int[4][4];
    private static int[][] laneTimers = new int[4][4];
    private static boolean[] laneActive = new boolean[4];
    private static Image slotImage;
    private static int slotWidth;
    private static int slotHeight;
    private static int[] pointerX = new int[2];
    private static int[] pointerY = new int[2];
    private static Image[] numberImages = new Image[15];
    private static int[] particleX = new int[12];
    private static int[] particleY = new int[12];
    private static int[] particleLife = new int[12];
    private static int[] drawOrder = {2, 1, 0, 3};
    private static int[] trailX = new int[14];
    private static int[] trailY = new int[14];
    private static int[] sparkX = new int[11];
    private static int[] sparkY = new int[11];
    private static Image[] characterImages = new Image[4];
    private static Image shadowImage;
    private static int[] characterX = new int[4];
    private static int[] characterY = new int[4];
    private static int characterIndex;
    private static int characterFrame;
    private static int[] speedLevels = {4, 6, 8, 10};
    private static int speedIndex;
    private static int speedTimer;
    private static int[] gridCells = new int[25];
    private static int gridSize;
    private static Image gridImage;
    private static Sprite cursorSprite;
    private static int gridX;
    private static int gridY;
    private static int gridSelection;
    private static int gridDelay = 30;
    private static int moveCount;
    private static int moveLimit;
    private static int[] levelTimes = new int[11];
    private static int[] itemX = new int[12];
    private static int[] itemY = new int[12];
    private static int collectedCount;
    private static int bonusCount = 0;
    private static int bonusX;
    private static int bonusY;
    private static int[] rankScores = new int[5];
    private static int[] rankTimes = new int[5];
    private static int rankIndex = 0;
    private static Image rankImage;
    private static Image medalImage;
    private static Image trophyImage;
    private static int resultX;
    private static int resultY;
    private static int resultWidth;
    private static int resultHeight;
    private static int resultScore;
    private static int resultBonus;
    private static int resultTotal;
    private static int resultStep;
    private static int resultTimer;
    private static int resultCount;
    private static int resultTarget;
    private static int[] digitBuffer = new int[10];
    private static int[] cellX = new int[9];
    private static int[] cellY = new int[9];
    private static int[] cellStates = new int[5];
    private static int cellStep = 4;
    private static int cellIndex;
    private static int[] pathX;
    private static int[] pathY;
    private static int pathLength;
    private static Sprite playerSprite;
    private static boolean playerHit = false;
    private static int invulnerableTime = 150;
    private static int hitTimer = 0;
    private static int[][] animationFrames = new int[4][];
    private static int animationIndex;
    private static Image heartImage;
    private static Image emptyHeartImage;
    private static Sprite explosionSprite;
    private static int explosionFrame;
    private static int[] debrisX = new int[12];
    private static int[] debrisY = new int[12];
    private static boolean shaking;
    private static int shakeX;
    private static int shakeY;
    private static boolean flashing;
    private static int flashTimer;
    private static int[] targetX = new int[4];
    private static int[] targetY = new int[4];
    private static int targetIndex;
    private static boolean targetLocked;
    private static int comboCount = 0;
    private static int comboTimer;
    private static Image comboImage;
    private static int comboX;
    private static int comboY;
    private static Image leftImage;
    private static Image rightImage;
    private static Image centerImage;
    private static int selectorIndex = 0;
    private static int selectorCount;
    private static int[] selectorValues = new int[4];
    private static int[] waveX = new int[8];
    private static int[] waveY = new int[8];
    private static int waveIndex;
    private static int waveTimer;
    private static int[] playerLives = new int[4];
    private static int activePlayer;
    private static int playerCount;
    private static int[] playerOrder = new int[4];
    private static int turnIndex;
    private static int[] playerBonus = new int[4];
    private static boolean turnOver;
    private static int[] playerTotals = new int[4];
    private static int[] playerRanks = new int[4];
    private static int[][] roundScores = new int[4][5];
    private static int[][] roundTimes = new int[4][5];
    private static int[] roundBest = new int[5];
    private static boolean[] playerFinished = new boolean[4];
    private static int[][] playerStats = new int[4][4];
    private static int roundIndex;
    private static boolean roundStarted;
    private static boolean roundEnded;
    private static boolean resultsShown;
    private static int roundTimer;
    private static int countdown;
    private static int winnerIndex;
    private static int tieCount;
    public static int totalRounds;
    private Sprite loadingSprite;
    private Image loadingImage;
    private boolean loadingShown;
    static byte[] resourceData;
    private boolean resourceLoaded;
    public static boolean[] playerEnabled;
    public static boolean[] playerHuman;
    public static long[] playerStartTimes;
    public static long[] playerEndTimes;
    public static long[] playerBestTimes;
    public static int[] labelX;
    public static int[] labelY;
    public static int[] labelWidth;
    public static int[] labelHeight;
    public static int[] labelFlags;
    public static int[] labelFontSize;
    public static int[] labelColor;
    public static int[] labelMode;
    public static int[] labelAnchor;
    public static Font[] labelFonts;
    public static String[][] labelTexts;
    private static int nameCursor;
    private static String nameCharset;
    private static String nameInput;
    private static String enteredName = "";
    private static String nameBackup;
    private static boolean nameEditing;
    private static int nameX;
    private static int nameY;
    private static int[] nameCharX;
    private static int[] nameCharY;

    /**
     * This canvas always reports a height of 160, whatever the real display height is.
     */
    public final int getHeight() {
        return 160;
    }

    final void repaintNow() {
        // serviceRepaints blocks until the queued paint has run, so the frame has been drawn when
        // this returns.
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics graphics) {
        // Any exception from drawTexts is swallowed so that paint never throws. Whatever was drawn
        // before the exception stays.
        try {
            drawTexts(graphics, currentScreen);
            return;
        } catch (Exception e) {
            return;
        }
    }

    public final void ensureBuffer() {
        // The buffer is created on first use only. Changing bufferWidth or bufferHeight later does
        // not resize it.
        if (pixelBuffer == null) {
            pixelBuffer = new short[bufferWidth * bufferHeight];
        }
    }

    // Copies an indexed image (8 bits or packed 4 bits per pixel) into the pixel buffer,
    // clipped to the given rectangle; palette entries of 0 are transparent.
    public final void drawIndexed(Graphics graphics, byte[] data, boolean packed, int width, int height, short[] palette, int x, int y,
            boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int srcRow = 0;
        int srcCol = 0;
        int imageWidth = width;
        int imageHeight = height;
        // Position and clip edges move into buffer space by subtracting the view origin. The clip
        // is then cut to the buffer, with right and bottom treated as exclusive.
        int dstX = x - viewX;
        int dstY = y - viewY;
        int left = clipLeft - viewX;
        int top = clipTop - viewY;
        int right = clipRight - viewX;
        int bottom = clipBottom - viewY;
        if (left < 0) {
            left = 0;
        }
        if (right > bufferWidth) {
            right = bufferWidth;
        }
        if (top < 0) {
            top = 0;
        }
        if (bottom > bufferHeight) {
            bottom = bufferHeight;
        }
        // Rows above the clip are cut from the top. Example: dstY -3 with top 0 and height 10
        // leaves height 7 and starts at source row 3.
        if (dstY < top) {
            if ((height += dstY - top) <= 0) {
                return;
            }
            srcRow = -(dstY - top);
            dstY = top;
        }
        if (dstY + height > bottom && (height = bottom - dstY) <= 0) {
            return;
        }
        // Columns left of the clip are cut the same way, advancing the source column by the
        // clipped amount.
        if (dstX < left) {
            if ((width += dstX - left) <= 0) {
                return;
            }
            srcCol = -(dstX - left);
            dstX = left;
        }
        if (dstX + width > right && (width = right - dstX) <= 0) {
            return;
        }
        int dst = dstY * bufferWidth + dstX;
        // After each row, dst moves on by this amount to reach the same column one row down.
        int dstSkip = bufferWidth - width;
        // Allocation happens only after every early return, so a fully clipped draw returns
        // without creating the buffer.
        ensureBuffer();
        if (flipY) {
            // Flipping mirrors the clipped offset, so reading starts from the opposite edge of the
            // visible part.
            srcRow = imageHeight - 1 - srcRow;
        }
        if (flipX) {
            srcCol = imageWidth - 1 - srcCol;
        }
        if (packed) {
            // With an odd start column, the first pixel is the low nibble of a byte whose high
            // nibble is clipped off. With an odd end column (srcCol + width), the last pixel is
            // the high nibble of a byte. Example: srcCol 1 and width 4 give one leading low
            // nibble, one full byte and one trailing high nibble.
            int leadingHalf = (srcCol & 1) == 1 ? 1 : 0;
            int trailingHalf = (srcCol + width & 1) == 1 ? 1 : 0;
            // Packed rows are padded to whole bytes, so a width of 7 takes 4 bytes per row.
            int rowBytes = imageWidth + 1 >> 1;
            int pairs;
            int srcSkip;
            if (!flipX) {
                // This counts the bytes touched per row, and src advances by exactly that much, so
                // srcSkip is measured against this count before the half bytes are taken out
                // below. Example: srcCol 1, width 4 gives (1 + 4 + 1) >> 1 = 3, of which 1 remains
                // a full pair.
                pairs = (srcCol & 1) + width + 1 >> 1;
                if (!flipY) {
                    srcSkip = rowBytes - pairs;
                } else {
                    srcSkip = -rowBytes - pairs;
                }
            } else {
                pairs = 1 - (srcCol & 1) + width + 1 >> 1;
                srcSkip = rowBytes + pairs;
                // Reading right to left swaps which ends are half bytes. Starting on an even
                // column makes the first pixel a lone high nibble, and ending on an odd column
                // leaves a lone low nibble.
                leadingHalf = leadingHalf == 0 ? 1 : 0;
                trailingHalf = trailingHalf == 0 ? 1 : 0;
            }
            int src = srcRow * rowBytes + (srcCol >> 1);
            if (leadingHalf != 0) {
                pairs--;
            }
            if (trailingHalf != 0) {
                pairs--;
            }
            if (!flipX) {
                for (int row = height; row > 0; row--) {
                    if (leadingHalf != 0) {
                        short color;
                        if ((color = palette[data[src++] & 0xf]) != 0) {
                            pixelBuffer[dst] = color;
                        }
                        dst++;
                    }
                    for (int pair = pairs; pair > 0; pair--) {
                        byte pixels = data[src++];
                        short color;
                        // A high nibble is used unshifted, so it indexes the palette at 0x00, 0x10
                        // up to 0xF0, while a low nibble indexes 0 to 15. A packed palette
                        // therefore needs at least 241 entries, with the colors for left-hand
                        // pixels at multiples of 16.
                        if ((color = palette[pixels & 0xf0]) != 0) {
                            pixelBuffer[dst] = color;
                        }
                        dst++;
                        short color2;
                        if ((color2 = palette[pixels & 0xf]) != 0) {
                            pixelBuffer[dst] = color2;
                        }
                        dst++;
                    }
                    if (trailingHalf != 0) {
                        short color;
                        if ((color = palette[data[src++] & 0xf0]) != 0) {
                            pixelBuffer[dst] = color;
                        }
                        dst++;
                    }
                    dst += dstSkip;
                    src += srcSkip;
                }
            } else {
                for (int row = height; row > 0; row--) {
                    if (leadingHalf != 0) {
                        int current = src;
                        src = current - 1;
                        short color;
                        if ((color = palette[data[current] & 0xf0]) != 0) {
                            pixelBuffer[dst] = color;
                        }
                        dst++;
                    }
                    for (int pair = pairs; pair > 0; pair--) {
                        int current = src;
                        src = current - 1;
                        byte pixels = data[current];
                        short color;
                        // Going backwards, the low nibble (the right-hand pixel) is drawn before
                        // the high nibble.
                        if ((color = palette[pixels & 0xf]) != 0) {
                            pixelBuffer[dst] = color;
                        }
                        dst++;
                        short color2;
                        if ((color2 = palette[pixels & 0xf0]) != 0) {
                            pixelBuffer[dst] = color2;
                        }
                        dst++;
                    }
                    if (trailingHalf != 0) {
                        int current = src;
                        src = current - 1;
                        short color;
                        if ((color = palette[data[current] & 0xf]) != 0) {
                            pixelBuffer[dst] = color;
                        }
                        dst++;
                    }
                    dst += dstSkip;
                    src += srcSkip;
                }
            }
            return;
        }
        int srcSkip;
        if (!flipX) {
            if (!flipY) {
                // After reading width pixels forward, this brings src to the same column of the
                // next source row.
                srcSkip = imageWidth - width;
            } else {
                // This goes back over the span just read and then one full row up, so rows are
                // read bottom to top.
                srcSkip = -imageWidth - width;
            }
        } else {
            srcSkip = imageWidth + width;
        }
        int src = srcRow * imageWidth + srcCol;
        if (!flipX) {
            for (int row = height; row > 0; row--) {
                for (int col = width; col > 0; col--) {
                    short color;
                    // The signed byte itself is the palette index, so unpacked pixel values must
                    // stay within 0 to 127. A palette value of 0 marks a transparent pixel and is
                    // never written.
                    if ((color = palette[data[src++]]) != 0) {
                        pixelBuffer[dst] = color;
                    }
                    dst++;
                }
                dst += dstSkip;
                src += srcSkip;
            }
            return;
        }
        for (int row = height; row > 0; row--) {
            for (int col = width; col > 0; col--) {
                int current = src;
                src = current - 1;
                short color;
                if ((color = palette[data[current]]) != 0) {
                    pixelBuffer[dst] = color;
                }
                dst++;
            }
            dst += dstSkip;
            src += srcSkip;
        }
    }

    // Same as drawIndexed, but stretches the image to the target size using 16.16 fixed point steps.
    public final void drawIndexedScaled(Graphics graphics, byte[] data, boolean packed, int width, int height, short[] palette, int x, int y,
            int targetWidth, int targetHeight, boolean flipX, boolean flipY, int clipLeft, int clipTop, int clipRight, int clipBottom) {
        int srcRowFixed = 0;
        int srcColFixed = 0;
        // A zero target size draws nothing, and this check also keeps the two divisions below from
        // dividing by zero.
        if (targetWidth != 0 && targetHeight != 0) {
            // This is the source advance per target pixel in 16.16 fixed point. Drawing 16 source
            // pixels into 32 target pixels gives 32768, which is half a source pixel per step.
            int stepY = height * 65536 / targetHeight;
            int stepX = width * 65536 / targetWidth;
            int left = clipLeft - viewX;
            int top = clipTop - viewY;
            int right = clipRight - viewX;
            int bottom = clipBottom - viewY;
            if (left < 0) {
                left = 0;
            }
            if (right > bufferWidth) {
                right = bufferWidth;
            }
            if (top < 0) {
                top = 0;
            }
            if (bottom > bufferHeight) {
                bottom = bufferHeight;
            }
            if (y < top) {
                if ((targetHeight += y - top) <= 0) {
                    return;
                }
                // Clipped target rows are skipped in source space. Three rows cut at a step of
                // 32768 start srcRowFixed at 98304, which is 1.5 source rows.
                srcRowFixed = 0 + (top - y) * stepY;
                y = top;
            }
            if (y + targetHeight > bottom && (targetHeight = bottom - y) <= 0) {
                return;
            }
            if (x < left) {
                if ((targetWidth += x - left) <= 0) {
                    return;
                }
                srcColFixed = 0 + (left - x) * stepX;
                x = left;
            }
            if (x + targetWidth > right && (targetWidth = right - x) <= 0) {
                return;
            }
            int dst = y * bufferWidth + x;
            int dstSkip = bufferWidth - targetWidth;
            if (flipX) {
                // Drawing starts at the far edge of the last source pixel and steps backwards. For
                // width 8 the start is (7 << 16) + 65535, so truncating by >> 16 still lands on
                // pixel 7 for a full step.
                srcColFixed = (width - 1 << 16) + 65535 - srcColFixed;
                stepX = -stepX;
            } else if (flipY) {
                srcRowFixed = (height - 1 << 16) + 65535 - srcRowFixed;
                stepY = -stepY;
            }
            ensureBuffer();
            if (packed) {
                int rowBytes = width + 1 >> 1;
                for (int row = targetHeight; row > 0; row--) {
                    int rowStart = (srcRowFixed >> 16) * rowBytes;
                    int col = srcColFixed;
                    for (int count = targetWidth; count > 0; count--) {
                        short color;
                        // col >> 16 is the source column, and its low bit (0x10000) picks the
                        // nibble: even columns use the high nibble. col >> 17 is the byte in the
                        // row. Example: column 3 reads the low nibble of byte 1.
                        if ((col & 0x10000) == 0) {
                            // The same palette layout as in drawIndexed applies: high nibbles
                            // index multiples of 16.
                            color = palette[data[rowStart + (col >> 17)] & 0xf0];
                        } else {
                            color = palette[data[rowStart + (col >> 17)] & 0xf];
                        }
                        if (color != 0) {
                            pixelBuffer[dst] = color;
                        }
                        dst++;
                        col += stepX;
                    }
                    srcRowFixed += stepY;
                    dst += dstSkip;
                }
                return;
            }
            for (int row = targetHeight; row > 0; row--) {
                int rowStart = (srcRowFixed >> 16) * width;
                int col = srcColFixed;
                for (int count = targetWidth; count > 0; count--) {
                    short color;
                    if ((color = palette[data[rowStart + (col >> 16)]]) != 0) {
                        pixelBuffer[dst] = color;
                    }
                    dst++;
                    col += stepX;
                }
                srcRowFixed += stepY;
                dst += dstSkip;
            }
            return;
        }
    }

    public final Image makeImage(int width, int height, int colorType, byte[] data, int dataOffset, byte[] paletteData, int paletteOffset,
            int paletteLength) {
        return createPngImage(width, height, colorType, data, dataOffset, paletteData, paletteOffset, paletteLength);
    }

    protected final void initPalette() {
        GameThread.setState(1);
        colorCount = 0;
        // Seven of the ten slots are filled, and colorCount ends at 7.
        colorTable = new int[10];
        colorTable[colorCount++] = 1193046;
        colorTable[colorCount++] = 4548489;
        colorTable[colorCount++] = 7901475;
        colorTable[colorCount++] = 6636321;
        colorTable[colorCount++] = 9991764;
        colorTable[colorCount++] = 3283335;
        colorTable[colorCount++] = 1122867;
    }

    final void startThread() {
        if (thread == null) {
            thread = new Thread(this);
            // 1 is Thread.MIN_PRIORITY. A new thread is made only when none is recorded.
            thread.setPriority(1);
            thread.start();
        }
    }

    public final void stopThread() {
        // This only drops the reference, so a later startThread starts a fresh thread. run checks
        // the current thread against this field when it is entered.
        thread = null;
    }

    public final void run() {
        // The main thread runs the game loop; any other thread performs a pending load.
        if (Thread.currentThread() == thread) {
            gameLoop();
            return;
        }
        // The request flag is cleared before the load starts, not after it ends.
        loadRequested = false;
        try {
            loadSection(pendingSection);
        } catch (IOException e) {}
        // This line is reached whether or not loadSection threw IOException. The error is dropped,
        // the next state is still 101, and the section number is reset to 0.
        nextState = 101;
        pendingSection = 0;
        nextPhase();
    }

    public final boolean handleSoftKeys(int keyCode, long keyBits) {
        // -1 means no pending event. A pending one fires on every call, before the soft key bits
        // are checked, and its result is not returned.
        if (pendingEvent != -1) {
            activateEvent(pendingEvent);
            pendingEvent = -1;
        }
        // Bit 14 activates event 0 and bit 15 activates event 1, only while softKeysActive. When
        // both bits are set, only event 0 fires.
        if ((keyBits & 0x4000L) != 0L && softKeysActive) {
            return activateEvent(0);
        }
        if ((keyBits & 0x8000L) != 0L && softKeysActive) {
            return activateEvent(1);
        }
        return false;
    }

    public final boolean requestQuit() {
        quit();
        // This always reports the quit request as handled.
        return true;
    }
}

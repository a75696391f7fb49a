import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen Nokia canvas that draws the whole game in a 128x160 area; it is also the sound
 * player listener, the command listener and the runnable of the game loop. Menus, the intro, the
 * four events, the bonus stage, the results sequence and high-score name entry each run as a
 * tick-driven state machine, stepped once per update with the elapsed time and the key bit masks.
 *
 * Most game state and the loaded assets live in static fields, so every instance shares them and
 * null checks load each asset only once. Per-player arrays have four slots indexed by
 * currentPlayer.
 *
 * // 重寫Canvas抽象類
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    // High nibble: top-level state (0x10000000 loading, 0x20000000 running); bits 12-15: screen kind
    int currentScreen;
    public Resources resources;
    public short[] pixelBuffer;
    public int bufferWidth;
    public int bufferHeight;
    public int viewX;
    public int viewY;
    public boolean running = true;
    int savedSubMode;
    int previousScreen;
    private Thread thread;
    private long lastTickTime;
    //elapsed time
    protected long elapsedTime;
    boolean gameInProgress;
    boolean pauseOnResume;
    boolean hidden;
    boolean newGameRequested;
    boolean continueRequested;
    private int pendingSection;
    /**
     * bitMasks[i] equals 1 << i, for i from 0 to 25. Bit j of a key mask belongs to keyCodes[j],
     * so both tables must keep the same length.
     */
    private static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
            131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    /**
     * 48 to 57, 42 and 35 match the MIDP Canvas key codes KEY_NUM0 to KEY_NUM9, KEY_STAR and
     * KEY_POUND. Codes 42, 48, 35 and -5 appear twice, so one key can set more than one bit.
     */
    // Digit keys, '*', '#' and the device's soft and navigation keys
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35, 0};
    long heldKeys;
    long releasedKeys;
    long pressedKeys;
    private int keyBuffer;
    private int[] colorTable;
    private int colorCount;
    public int cheatMask;
    //drawn as the progress bar while loading
    protected int loadProgress;
    public Image loadingImage;
    public Image titleImage;
    int pendingSoftKey;
    boolean softKeysActive;
    // Fixed PNG chunk layout (signature, IHDR, IEND, tRNS) used when building images from raw data
    static final byte[] pngTemplate = {-119, 80, 78, 71, 13, 10, 26, 10, 0, 0, 0, 13, 73, 72, 68, 82, 0, 0, 0, 0, 0, 0, 0, 0, 8,
            3, 0, 0, 0, 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126, 0, 0, 0, 1, 116, 82, 78, 83, 0, 64, -26, -40,
            102};
    /**
     * There are seven extensions but six MIME types, so index 6 ("bin") has no MIME entry.
     */
    static final String[] soundExtensions = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
    static final String[] mimeTypes = {"audio/midi", "audio/x-wav", "audio/amr", "audio/mmf", "audio/x-smaf", "audio/mpeg"};
    Player[] players;
    InputStream[] inputStreams;
    int[] soundFormats;
    short[] soundIds;
    short[] playCounts;
    boolean[] playing;
    int soundVolume;
    int poolSize;
    int slotCount;
    int maxPrefetched;
    int prefetchedCount;
    int cacheLimit;
    int cacheBytes;
    int currentSound;
    boolean cacheEnabled;
    int loopsLeft;
    public int[] bestTimes;
    //current menu
    public int tick;
    //selected menu entry
    public int selection;
    public int[] menuStack;
    public int[] selectionStack;
    public int stackDepth;
    public int[] menuTable;
    public int[] softKeyItems;
    private static boolean lockSlots = false;
    private Image backgroundImage;
    private static boolean loading = false;
    private static boolean nameEntered;
    private static boolean pendingResume;
    private static boolean introsEnabled;
    private static boolean retryRequested;
    private static boolean[] introPending = {false, false, false, false};
    private static boolean holdLoadingScreen;
    private static boolean gamePaused;
    private static int soundCheckCounter;
    private static int soundCheckInterval = 10;
    private static boolean beforeFirstStage = true;
    private static final int[] courseStages = {0, 1, 2, 3};
    private static int medalBlinkTimer;
    private static Panel[] sprites;
    //current player
    /** The current player number; first player is 0 */
    private static int currentPlayer = 0;
    private static int playerCount = 1;
    private static int roundIndex;
    //index of the winning player
    private static int bestPlayer;
    private static int[][] rankings = new int[4][2];
    /** Used as iterator for name capture */
    private static int nameIndex = 0;
    private static Image cursorImage;
    private static int cursorFrameW;
    private static int cursorFrameH;
    private static int[] iconX = new int[3];
    private static int[] iconY = new int[3];
    /**
    * Per player, misses in each third of the run, capped at 3.
    */
    private static int[][] iconCounts = new int[4][3];
    /**
    * Per-player bonus percent, -2 to +3.
    */
    private static int[] bonusPercents = new int[4];
    private static int roundNumber = 1;
    private static Image gaugeImage;
    private static int gaugeWidth;
    private static int gaugeHeight;
    private static Image gaugeCapImage;
    private static int needleAngle;
    private static int powerLevel;
    private static int bonusTimer;
    private static boolean iconMenus = true;
    /**
     * menuTextIds maps a menu id to a string id and menuIconIds maps one to an icon index. Both are
     * indexed by menu ids, which must stay below 49.
     */
    private static final int[] menuTextIds = new int[49];
    private static final int[] menuIconIds = new int[49];
    // 顯示資訊長度
    private static int menuBoxHeight;
    // 滾動量
    private static int menuScroll = 0;
    /**
     * Not a menu position. drawScrollingText stores here the full pixel height of the text it last
     * laid out, and both the scroll clamp and the down arrow compare against it.
     */
    private static int menuTextHeight = 0;
    //scroll speed of the menu panel
    private static int scrollSpeed;
    // 游標上方高度
    private static final int[] slotYOffsets = {20, 18, 16, 0};
    //menu the panel was last set up for
    private static int panelMenu;
    private static Image iconSheet;
    private static int iconWidth;
    private static int iconHeight;
    private static Image lockImage;
    private static Font font;
    private static Font numberFont;
    private static int mainFontIndex = -1;
    private static int numberFontIndex = -1;
    private static int defaultPlayers;
    private static int startMode;
    private static int startRound;
    private static int selectedOption = -1;
    //current level
    private static int gameMode;
    private static int sliderOption;
    private static boolean tourMode = false;
    private static int courseIndex = 0;
    //remaining level time
    private static int countdown;
    public static int resultPercent;
    //copy of the remaining level time
    private static int displayCountdown;
    private static int scoreSum = 0;
    private static int cueElapsed;
    private static int nextCueAt;
    private static boolean finished = false;
    private static int phase = 0;
    private static int cueCounter = 0;
    private static boolean bonusEarned;
    private static boolean soundPlayed;
    private static int randomPick;
    private static int cueCycleTime;
    //frames counted in the current second
    private static int fpsCounter;
    //start of the current frame counting second
    private static long fpsWindowStart;
    private static boolean messageOpened = false;
    private static final int[] timeLimits = new int[5];
    private static boolean timerActive;
    private static long timerElapsed;
    private static long deadline;
    //step of the results screen
    private static int stepState;
    private static Image headerImage;
    private static Image overlayImage;
    private static int introStage = 0;
    private Panel[] introPanels;
    private static int paletteTimer;
    /**
   * Packed 0xRRGGBB entries. stepPalette rewrites them in place, so these values are only the
   * starting colours.
   */
    private static int[] gradientColors = {2570215, 3096559, 3622903, 4149247, 4147191, 3096559};
    private static int paletteOffset = 0;
    /**
     * Number of 200-interval steps one fade towards a new target takes: 6 colors times 4 gives 24.
     */
    private static final int paletteSteps = gradientColors.length * 4;
    private static int paletteCounter;
    private static int[] redStep = new int[gradientColors.length];
    private static int[] greenStep = new int[gradientColors.length];
    private static int[] blueStep = new int[gradientColors.length];
    private static String[] textBoxLines;
    private static int textBoxHeight;
    private static int contentHeight;
    private static int textBoxTop;
    private static int scrollOffset;
    private static int textBoxState = 0;
    private static boolean waiting = false;
    private static int textBoxStyle;
    private static boolean gradeShown;
    private static Image frameTiles;
    private static int volume = 100;
    private static Effect tileMap;
    private static Image tilesetImage;
    private static int mapWidth;
    private static int mapHeight;
    public static byte[] mapData;
    private static Image[] backgroundFrames = new Image[4];
    private static int panelWidth;
    private static int panelHeight;
    private static int originX = 0;
    private static int originY = 24;
    private static Panel[] levelIconPanels;
    private static Image badgeImage;
    private static Image barFillImage;
    //result panels, one per player
    private static Panel[] resultPanels;
    //score bar fill per player
    private static int[] barFill = new int[5];
    //score bar full per player
    private static boolean[] playerDone = new boolean[5];
    private static Image timerIcon;
    private static Image bottomBarImage;
    private static Image[][] bannerFrames = new Image[2][3];
    private static int bannerSet;
    //medal images
    private static Image[] gradeImages = new Image[3];
    private static int blinkTimer;
    private static boolean blinkOn;
    private static int baseY = 160;
    private static Sprite[] animations;
    private static int bannerIndex;
    private static int gradeAnimIndex;
    private static Image bottomStripImage;
    private static Image topStripImage;
    private static String lineBreak;
    private static String promptText;
    //score per player and level
    public static int[][] scores = new int[4][5];
    //remaining time per player and level
    public static int[][] bonuses = new int[4][5];
    /**
    * The five marker vectors are parallel per player: one index names one marker in all of them, so
    * every add and remove touches all five, and markersLeft must equal their size.
    */
    private static Vector[] markerDistances = new Vector[4];
    private static Vector[] markerCenterX = new Vector[4];
    private static Vector[] markerCenterY = new Vector[4];
    private static Vector[] markerLives = new Vector[4];
    private static Vector[] markerVariants = new Vector[4];
    private static Vector[] colorIndexes = new Vector[4];
    private static Vector[] raiseHeights = new Vector[4];
    private static int[] colorIdx = new int[4];
    private static int[] bgColorIdx = new int[4];
    private static int[] barRising = new int[4];
    private static int[] barPosition = new int[4];
    private static int[] barHeight = new int[4];
    private static int[][] playerCards = new int[4][4];
    //medal rank per player and level
    private static int[][] medals = new int[4][4];
    private static boolean[] coursePassed = new boolean[4];
    private static Image splashImage;
    private static int splashWidth;
    private static int splashHeight;
    private static int[] splashX = new int[2];
    private static int[] splashY = new int[2];
    private static Image[] badgeImages = new Image[15];
    private static int[] badgeX = new int[12];
    private static int[] badgeY = new int[12];
    private static int[] badgeIndex = new int[12];
    private static int[] rowOrder = {2, 1, 0, 3};
    private static int[] achievements = new int[14];
    private static int[] achievementsBackup = new int[14];
    /**
     * Entries 4 to 6 gate cell types 1 to 3 in isItemEnabled. In mode 200, entry i is the frame
     * index of item i.
     */
    private static int[] awards = new int[11];
    private static int[] announcedAwards = new int[11];
    // 光標圖片
    private static Image[] awardFrames = new Image[4];
    private static Image itemSheet;
    // 游標框框位置X Y
    private static int[] itemOffsetX = new int[4];
    private static int[] itemOffsetY = new int[4];
    private static int awardIndex;
    private static int awardLevel;
    private static int[] difficultySteps = {4, 6, 8, 10};
    private static int raceTicks;
    private static int markerCount;
    private static int[] stageMarkerDistances = new int[25];
    private static int hitWindow;
    private static Image markerSheet;
    private static Sprite activeSprite;
    private static int effectTimer;
    private static int effectState;
    private static int markerSize;
    private static int speedDivisor = 30;
    private static int raceSpeed;
    private static int raceProgress;
    /**
    * Eleven segment lengths join the twelve path points.
    */
    private static int[] segmentLengths = new int[11];
    private static int[] pathX = new int[12];
    private static int[] pathY = new int[12];
    private static int markersLeft;
    private static int missCount = 0;
    private static int cursorX;
    private static int cursorY;
    private static int[] colorsBright = new int[5];
    private static int[] colorsDim = new int[5];
    private static int proximity = 0;
    private static Image meterSheet;
    private static Image meterFill;
    private static Image frameImage;
    private static int barHits;
    private static int fallStart;
    private static int barSpeed;
    private static int barDisplay;
    private static int barTarget;
    private static int previousTarget;
    private static int barBase;
    private static int sweetSpot;
    private static int meterRange;
    private static int barLeftMargin;
    private static int barRightMargin;
    private static int[] colors = new int[10];
    private static int[] fillColors = new int[9];
    /**
    * Nine height steps, indexed by grade or 8 - grade.
    */
    private static int[] gradeSteps = new int[9];
    private static int[] barColors = new int[5];
    private static int meterCell = 4;
    private static int needleOffset;
    private static int[] cellsX;
    private static int[] cellsY;
    private static int barGrade;
    private static Sprite arrowSprite;
    private static boolean colorChosen = false;
    private static int selectorTimer = 150;
    private static int colorIndex = 0;
    /**
    * Two x/y curve pairs: 0 and 1 for the falling bar, 2 and 3 for the rising one.
    */
    private static int[][] curves = new int[4][];
    private static int sequenceStep;
    private static Image leftMoveImage;
    private static Image rightMoveImage;
    private static Sprite animator;
    private static int sequenceLength;
    private static int[] directions = new int[12];
    private static int[] enteredDirections = new int[12];
    private static boolean showDirection;
    private static int phaseTimer;
    private static int directionIndex;
    private static boolean answerSubmitted;
    private static int answerTime;
    private static int[] moveImageX = new int[4];
    private static int[] moveImageY = new int[4];
    private static int currentRow;
    private static boolean awaitingRow;
    private static int reelStage = 0;
    private static int column;
    private static Image gridImage;
    private static int cellWidth;
    private static int cellHeight;
    private static Image markImage;
    private static Image reelStripImage;
    private static Image panelImage;
    private static int reelTop = 0;
    private static int clipHeight;
    private static int[] colX = new int[4];
    private static int[] cellXOffsets = new int[8];
    private static int[] cellYOffsets = new int[8];
    private static int markX;
    private static int markY;
    private static int[] spinSpeeds = new int[4];
    private static int minSpinSpeed;
    private static int maxSpinSpeed;
    private static int[] columnSpeeds = new int[4];
    private static int finalSpeed;
    private static int[] columnOffsets = new int[4];
    private static boolean spinning;
    private static int[] frontIndex = new int[4];
    private static int[] backIndex = new int[4];
    private static int[][] pickedCards = new int[4][5];
    private static int[][] targetCards = new int[4][5];
    private static int[] rowScores = new int[5];
    private static boolean[] frontChosen = new boolean[4];
    private static int[][] stripCards = new int[4][4];
    private static int cardBlinkTimer;
    private static boolean cardBlinkOn;
    private static boolean rowsOver;
    private static boolean finalSpinOver;
    private static int recordCourse;
    private static int recordIndex;
    private static int finalIndex;
    private static int loadMode;
    public static int sparkleDensity;
    private Sprite mainSprite;
    private Image backdrop;
    private boolean stageLoaded;
    static byte[] musicData;
    private boolean scoresLoaded;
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
    public static int[] textFontIndex;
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
    private static int sparkleCount;
    private static int[] sparkleXs;
    private static int[] sparkleYs;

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
        // Any exception from drawScreenSynchronized is swallowed so that paint never throws.
        // Whatever was drawn before the exception stays.
        try {
            drawScreenSynchronized(graphics, currentScreen);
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
                if (!flipY) {
                    srcSkip = rowBytes + pairs;
                } else {
                    srcSkip = -rowBytes + pairs;
                }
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
                        short color;
                        if ((color = palette[data[src--] & 0xf0]) != 0) {
                            pixelBuffer[dst] = color;
                        }
                        dst++;
                    }
                    for (int pair = pairs; pair > 0; pair--) {
                        byte pixels = data[src--];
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
                        short color;
                        if ((color = palette[data[src--] & 0xf]) != 0) {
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
        } else if (!flipY) {
            srcSkip = imageWidth + width;
        } else {
            srcSkip = -imageWidth + width;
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
                short color;
                if ((color = palette[data[src--]]) != 0) {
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
            // As in drawIndexed, position and clip edges move into buffer space.
            x -= viewX;
            y -= viewY;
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
                srcRowFixed = (top - y) * stepY;
                y = top;
            }
            if (y + targetHeight > bottom && (targetHeight = bottom - y) <= 0) {
                return;
            }
            if (x < left) {
                if ((targetWidth += x - left) <= 0) {
                    return;
                }
                srcColFixed = (left - x) * stepX;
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
            }
            if (flipY) {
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

    public final Image makeImage(int width, int height, int bitDepth, byte[] pixels, int dataLength, byte[] palette, int alpha,
            int flags) {
        return createPngImage(width, height, bitDepth, pixels, dataLength, palette, alpha, flags);
    }

    protected final void initPalette() {
        Resources.setState(1);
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
        // The pause flag set by hide is cleared before the load starts, not after it ends.
        pauseOnResume = false;
        try {
            runStep(pendingSection);
        } catch (IOException e) {}
        // This line is reached whether or not runStep threw IOException. The error is dropped,
        // the next state is still 101, and the section number is reset to 0.
        loadProgress = 101;
        pendingSection = 0;
        nextPhase();
    }

    public final boolean handleSoftKeys(int screen, long keyBits) {
        // -1 means no pending event. A pending one fires on every call, before the soft key bits
        // are checked, and its result is not returned.
        if (pendingSoftKey != -1) {
            activateSoftKey(pendingSoftKey);
            pendingSoftKey = -1;
        }
        // Bit 14 activates event 0 and bit 15 activates event 1, only while softKeysActive. When
        // both bits are set, only event 0 fires.
        if ((keyBits & 0x4000L) != 0L && softKeysActive) {
            return activateSoftKey(0);
        }
        if ((keyBits & 0x8000L) != 0L && softKeysActive) {
            return activateSoftKey(1);
        }
        return false;
    }

    public final boolean requestQuit() {
        destroy();
        // This always reports the quit request as handled.
        return true;
    }

    private final void gameLoop() {
        this.lastTickTime = System.currentTimeMillis();
        while (this.thread != null) {
            final long now = System.currentTimeMillis();
            final long delta = (int)(now - this.lastTickTime);
            this.lastTickTime = now;
            this.elapsedTime += delta;
            // Releases are dropped from the held mask before it is read, so a key pressed and
            // released within one tick shows only in the pressed mask.
            this.heldKeys &= ~this.releasedKeys;
            this.releasedKeys = 0L;
            if ((this.currentScreen & 0xF0000000) == 0x20000000 && this.pauseOnResume) {
                this.pauseOnResume = false;
                if (this.releaseKeysAndCheck()) {
                    continue;
                }
            }
            // A backward clock or a gap of 500 ms or more skips input and update for that tick but
            // still renders; elapsedTime still counts the gap.
            if (delta >= 0L && delta < 500L) {
                try {
                    final long held = this.heldKeys;
                    final long pressed = this.pressedKeys;
                    this.pressedKeys = 0L;
                    if (this.handleSoftKeys(this.currentScreen, pressed)) {
                        continue;
                    }
                    if (!this.hidden) {
                        this.updateGame(delta, this.currentScreen, held, pressed);
                    }
                }
                catch (Exception ex) {
                    // An exception skips render and sleep for this tick; the loop keeps running.
                    continue;
                }
            }
            if (!this.hidden) {
                this.repaintNow();
            }
            this.sleepFor(5L);
        }
    }

    public final void sleepFor(final long millis) {
        try {
            Thread.sleep(millis);
        }
        catch (Exception ex) {}
    }

    public final void setProgress(final int progress) {
        this.loadProgress = progress;
    }

    public final void drawStatus(final Graphics graphics, final int screen) {
        graphics.setClip(0, 0, 128, 160);
        if ((screen & 0xF0000000) == 0x10000000 && (screen & 0xF000) != 0x1000) {
            this.drawLoadingScreen(graphics, this.pendingSection, this.loadProgress);
            return;
        }
        if ((screen & 0xF000) == 0x1000) {
            // After 4 s of accumulated time the title image replaces the loading image, which is
            // released.
            if (screen == 0x20001004 && this.elapsedTime > 4000L && this.titleImage != null) {
                this.paintImage(graphics, screen, this.titleImage, true, -1);
                this.loadingImage = null;
                this.drawBlinker(graphics);
                return;
            }
            this.paintImage(graphics, screen, this.loadingImage, true, -1);
            if (screen != 0x20001004) {
                if (this.loadProgress <= 100) {
                    graphics.setColor(16724787);
                    // Fills 0 to 39 px for progress 1 to 100 inside the 40-px outline; 50 gives 19
                    // px.
                    graphics.fillRect(44, 140, (this.loadProgress - 1) * 40 / 100, 6);
                }
                graphics.setColor(0);
                graphics.drawRect(44, 140, 39, 5);
            }
        }
    }

    public final void drawBlinker(final Graphics graphics) {
        // Visible for 250 ms, hidden for 250 ms.
        if ((this.elapsedTime / 250L & 1L) == 0L) {
            for (int i = 0; i < 5; ++i) {
                graphics.setColor(0);
                graphics.drawLine(118 + i + 1, 153 + i + 1, 128 - 1 - i, 153 + i + 1);
                graphics.setColor(255 << 8);
                graphics.drawLine(118 + i, 153 + i, 128 - 2 - i, 153 + i);
            }
        }
    }

    public final void restartTickClock() {
        this.lastTickTime = System.currentTimeMillis();
    }

    public final void updateFlags(final int previous, final int screen) {
        if ((screen & 0xF0000000) != 0x0) {
            this.setSoftKeysActive((screen & 0xF0000000) == 0x20000000);
        }
    }

    /**
     * Clears queued events and always leaves the top-level nibble zero; setTopFlags sets it
     * afterwards.
     */
    public final void setFlags(int screen) {
        this.clearEvents();
        this.previousScreen = this.currentScreen;
        // Screens of kind 0x3000 remember the sub-mode they were entered from
        if ((this.previousScreen & 0xF000) == 0x3000) {
            this.savedSubMode = (this.previousScreen & 0xFFF);
        }
        else if ((screen & 0xF000) == 0x3000) {
            screen &= 0xFFFFF000;
            screen |= this.savedSubMode;
            if (!this.gameInProgress) {
                this.gameInProgress = true;
            }
        }
        this.currentScreen = (screen & 0xFFFFFFF);
        this.updateFlags(this.previousScreen, this.currentScreen);
    }

    public final void setMode(final int subMode) {
        this.setFlags((this.currentScreen & 0xFFFFF000) | subMode);
    }

    private void setTopFlags(final int topState) {
        this.previousScreen = this.currentScreen;
        // Keeps the lower 28 bits; updateFlags activates only for the running state.
        this.currentScreen = ((this.currentScreen & 0xFFFFFFF) | topState);
        this.updateFlags(this.previousScreen, this.currentScreen);
    }

    /**
     * Clears every key mask so keys held across the change do not carry over.
     */
    public final void nextPhase() {
        if ((this.currentScreen & 0xF000) == 0x3000) {
            if (this.newGameRequested) {
                this.newGameRequested = false;
            }
            else if (this.continueRequested) {
                this.continueRequested = false;
            }
        }
        this.releasedKeys = 0L;
        this.pressedKeys = 0L;
        this.heldKeys = 0L;
        this.setTopFlags(0x20000000);
    }

    public final void dispatchEvent(final long delta, final int screen, final long held, final long pressed) {
        switch (screen) {
            case 0x1000: {
                this.startLoading(-1);
                break;
            }
            case 0x1002: {
                this.startLoading(-5);
                break;
            }
            case 0x1004: {
                this.startLoading(-2);
                break;
            }
            case 0x4000: {
                break;
            }
            case 0x20001000: {
                this.setFlags(0x1001);
                break;
            }
            case 0x20001002: {
                this.setFlags(0x1004);
                break;
            }
        }
    }

    final int keyToMask(final int keyCode) {
        int mask = 0;
        for (int j = this.keyCodes.length - 1; j >= 0; --j) {
            if (keyCode == this.keyCodes[j]) {
                mask |= GameCanvas.bitMasks[j];
            }
        }
        return mask;
    }

    public final void keyPressed(final int keyCode) {
        int digit = 0;
        switch (keyCode) {
            case 35: {
                digit = 11;
                break;
            }
            case 42: {
                digit = 10;
                break;
            }
            case 48: {
                digit = 0;
                break;
            }
            case 49: {
                digit = 1;
                break;
            }
            case 50: {
                digit = 2;
                break;
            }
            case 51: {
                digit = 3;
                break;
            }
            case 52: {
                digit = 4;
                break;
            }
            case 53: {
                digit = 5;
                break;
            }
            case 54: {
                digit = 6;
                break;
            }
            case 55: {
                digit = 7;
                break;
            }
            case 56: {
                digit = 8;
                break;
            }
            case 57: {
                digit = 9;
                break;
            }
            default: {
                // Any other key clears the code buffer; the shift below then leaves it at zero.
                this.keyBuffer = 0;
                break;
            }
        }
        // The last six keys typed are matched against the cheat codes
        this.keyBuffer <<= 4;
        this.keyBuffer |= digit;
        // Each key is one nibble, so typing 1 2 3 4 5 6 leaves 0x123456; * and # count as 10 and
        // 11.
        final int lastSix = this.keyBuffer & 0xFFFFFF;
        for (int i = 0; i < this.colorCount; ++i) {
            if (this.colorTable[i] == lastSix) {
                this.cheatMask |= 1 << i;
                this.keyBuffer = 0;
                break;
            }
        }
        final int mask = this.keyToMask(keyCode);
        // heldKeys is the held mask, pressedKeys the pressed-this-tick mask and releasedKeys the
        // pending releases; a new press cancels a release not yet processed.
        this.heldKeys |= mask;
        this.pressedKeys |= mask;
        this.releasedKeys &= ~(long)mask;
    }

    protected final void keyRepeated(final int keyCode) {
        super.keyRepeated(keyCode);
    }

    public final void keyReleased(final int keyCode) {
        this.releasedKeys |= this.keyToMask(keyCode);
    }

    protected final void pointerPressed(final int x, final int y) {
    }

    protected final void pointerReleased(final int x, final int y) {
    }

    protected final void pointerDragged(final int x, final int y) {
    }

    public final void destroy() {
        this.gameInProgress = false;
        this.setSoftKeysActive(false);
        // Close failures are ignored so destroyApp always runs.
        try {
            this.resources.close();
        }
        catch (IOException ex) {}
        this.resources.destroyApp(true);
    }

    public final void showNotify() {
        this.hidden = false;
    }

    public final void hide() {
        if (this.hidden) {
            return;
        }
        this.hidden = true;
        this.clearInput();
        // gameLoop calls releaseKeysAndCheck once at the next running tick.
        if ((this.currentScreen & 0xF000) == 0x3000) {
            this.pauseOnResume = true;
        }
    }

    public final void handleCommand(final int step) throws IOException {
        switch (step) {
            case -5: {
                // Load failures are ignored, so images may stay null.
                if (this.loadingImage == null) {
                    try {
                        this.loadingImage = Resources.loadImage(0);
                    }
                    catch (Exception ex) {}
                    this.resources.onSplashLoaded();
                    return;
                }
                break;
            }
            case -2: {
                this.setProgress(50);
                try {
                    this.titleImage = Resources.loadImage(2);
                }
                catch (Exception ex2) {}
                this.setProgress(100);
                this.playSound(-1, 42);
                break;
            }
            case -1: {
                this.loadAssets();
                return;
            }
        }
    }

    /**
     * Enters loading with progress reset and starts a new thread on this object on every call.
     */
    public final void startLoading(final int section) {
        this.pendingSection = section;
        this.loadProgress = 0;
        this.setTopFlags(0x10000000);
        final Thread loader = new Thread(this);
        loader.setPriority(5);
        loader.start();
    }

    public final String getResourceString(final int id) {
        return this.resources.getString(id);
    }

    public final void clearGameInProgress() {
        this.gameInProgress = false;
    }

    public final boolean isGameInProgress() {
        return this.gameInProgress;
    }

    /**
     * Builds a palette PNG in memory and decodes it. Without flag 1, pixels holds packed rows of
     * rowBytes each, stored uncompressed; with flag 1 it is already zlib data of dataLength bytes.
     * Flag 4 or an alpha below 255 adds a transparency chunk.
     */
    public static final Image createPngImage(final int width, final int height, final int bitDepth, final byte[] pixels, final int dataLength, final byte[] palette, final int alpha, final int flags) {
        // Row size is rounded up to whole bytes: width 10 at 4 bits gives (40+7)>>3 = 5.
        final int rowBytes = width * bitDepth + 7 >> 3;
        // Stored data is each row plus one leading filter byte, so 10x8 at 4 bits gives (5+1)*8 =
        // 48 bytes.
        final int dataSize = (flags & 0x1) != 0x0 ? dataLength : (rowBytes + 1) * height;
        final int paletteEntries = palette.length / 3;
        // 80 covers the 8-byte signature, the 25-byte header chunk, 12 bytes of length, type and
        // CRC for each of the palette, data and closing chunks, and 11 zlib bytes (2 header, 5
        // block header, 4 checksum).
        int size = 80 + dataSize + palette.length;
        if ((flags & 0x4) != 0x0 || alpha < 255) {
            // A transparency chunk costs 12 bytes of framing plus one alpha byte per palette
            // entry, or one byte for the 13-byte chunk copied from the template.
            size += 12;
            if (alpha < 255) {
                size += paletteEntries;
            }
            else {
                size++;
            }
        }
        final byte[] png = new byte[size];
        System.arraycopy(GameCanvas.pngTemplate, 0, png, 0, 29);
        // Only the low 16 bits of width and height are written; the high bytes come from the
        // template, so dimensions must stay below 65536.
        png[18] = (byte)(width >> 8);
        png[19] = (byte)width;
        png[22] = (byte)(height >> 8);
        png[23] = (byte)height;
        png[24] = (byte)bitDepth;
        // PLTE chunk
        final int paletteStart = writeInt(png, writeInt(png, writeInt(png, 29, crc32(png, 29, 17)), palette.length), 1347179589);
        System.arraycopy(palette, 0, png, paletteStart, palette.length);
        final int paletteEnd = paletteStart + palette.length;
        // CRCs cover the chunk type and data but not the length field.
        int offset = writeInt(png, paletteEnd, crc32(png, paletteEnd, palette.length + 4));
        if (alpha < 255) {
            // tRNS chunk
            int pos = writeInt(png, writeInt(png, offset, paletteEntries), 1951551059);
            if ((flags & 0x4) != 0x0) {
                // With flag 4, palette entry 0 gets alpha 0 and all later entries get alpha.
                png[pos++] = 0;
            }
            else {
                png[pos++] = (byte)alpha;
            }
            for (int i = 1; i < paletteEntries; ++i) {
                png[pos++] = (byte)alpha;
            }
            offset = writeInt(png, pos, crc32(png, pos, paletteEntries + 4));
        }
        else if ((flags & 0x4) != 0x0) {
            System.arraycopy(GameCanvas.pngTemplate, 29 + 12, png, offset, 13);
            offset += 13;
        }
        int tail;
        if ((flags & 0x1) != 0x0) {
            // IDAT chunk holding already compressed data
            final int pos = writeInt(png, writeInt(png, offset, dataLength), 1229209940);
            System.arraycopy(pixels, 0, png, pos, dataLength);
            final int end = pos + dataLength;
            tail = writeInt(png, end, crc32(png, end, 4 + dataSize));
        }
        else {
            // IDAT chunk with a single stored zlib block
            int pos = writeInt(png, writeInt(png, offset, dataSize + 11), 1229209940);
            // Header bytes 0x78 0xDA, then one final stored block whose length and its ones'
            // complement are little endian; a stored block holds at most 65535 bytes, so dataSize
            // must fit in 16 bits.
            png[pos++] = 120;
            png[pos++] = -38;
            png[pos++] = 1;
            png[pos++] = (byte)dataSize;
            png[pos++] = (byte)(dataSize >> 8);
            png[pos++] = (byte)(~dataSize);
            png[pos++] = (byte)(~dataSize >> 8);
            for (int row = 0; row < height; ++row) {
                // Filter type 0 leaves each row's bytes unchanged.
                png[pos++] = 0;
                System.arraycopy(pixels, row * rowBytes, png, pos, rowBytes);
                pos += rowBytes;
            }
            // Adler-32 covers the filtered rows only; the CRC covers the 4-byte type, 11 zlib
            // bytes and the rows, hence 15 + dataSize.
            final int end = writeInt(png, pos, adler32(png, pos, dataSize));
            tail = writeInt(png, end, crc32(png, end, 15 + dataSize));
        }
        // The 12 bytes at template offset 29 are written after the data chunk to close the file.
        System.arraycopy(GameCanvas.pngTemplate, 29, png, tail, 12);
        return Image.createImage(png, 0, png.length);
    }

    /**
     * Both checksums cover the length bytes ending just before end, matching the positions
     * writeInt returns.
     */
    private static int adler32(final byte[] data, final int end, final int length) {
        int s1 = 1;
        int s2 = 0;
        for (int i = end - length; i < end; ++i) {
            s1 = (s1 + (data[i] & 0xFF)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    private static int crc32(final byte[] data, final int end, final int length) {
        int crc = -1;
        for (int i = end - length; i < end; ++i) {
            int c = (crc ^ data[i]) & 0xFF;
            for (int j = 0; j < 8; ++j) {
                if ((c & 0x1) == 0x1) {
                    // Bitwise reflected CRC-32 as used by PNG: starts from all ones and is
                    // inverted at the end.
                    c = 0xEDB88320 ^ c >>> 1;
                }
                else {
                    c >>>= 1;
                }
            }
            crc = (c ^ crc >>> 8);
        }
        return ~crc;
    }

    /**
     * Big endian, as PNG requires; returns the index after the four bytes.
     */
    public static final int writeInt(final byte[] buffer, final int offset, final int value) {
        int pos = offset;
        buffer[pos++] = (byte)(value >> 24);
        buffer[pos++] = (byte)(value >> 16);
        buffer[pos++] = (byte)(value >> 8);
        buffer[pos++] = (byte)value;
        return pos;
    }

    public final void attach(final Resources app) {
        this.resources = app;
        // Pools start with five slots; soundVolume 100 is full volume for playClip.
        this.resizePools(5);
        this.currentSound = -1;
        this.soundVolume = 100;
        this.maxPrefetched = 1;
        this.cacheEnabled = true;
        this.cacheLimit = 32000;
    }

    public final void playSound(final int channel, final int soundId) {
        this.startSound(channel, soundId, 1, false);
    }

    public final void startSound(final int channel, final int soundId, final int loopCount, final boolean b) {
        this.playClip(channel, soundId, loopCount, b, this.soundVolume);
    }

    public final void playClip(final int channel, final int soundId, final int loopCount, final boolean b, final int level) {
        // channel picks the gate: 0 needs sound on, 1 and above need music on, negative needs
        // either. level is the volume; 0 or less plays nothing, 100 or more keeps the player's level.
        if ((channel == 0 && !this.resources.soundOn) || (channel >= 1 && !this.resources.musicOn) || (!this.resources.soundOn && !this.resources.musicOn) || this.hidden || level <= 0) {
            return;
        }
        try {
            this.clearInput();
            final int slot = this.preparePlayer(soundId);
            this.playing[slot] = true;
            // loopsLeft is the loop count, -1 for endless; one field serves all players, so a newer
            // clip replaces an older clip's count.
            this.loopsLeft = loopCount;
            this.players[slot].setLoopCount(loopCount);
            if (level < 100) {
                try {
                    ((VolumeControl)((Controllable)this.players[slot]).getControl("VolumeControl")).setLevel(level);
                }
                catch (Exception ex) {}
            }
            try {
                this.players[slot].setMediaTime(0L);
            }
            catch (Exception ex2) {}
            this.players[slot].start();
            ++this.playCounts[slot];
        }
        catch (Exception ex3) {}
    }

    public final void stopAllSounds(final int n) {
        // Zeroing loopsLeft first makes the resulting stop events release each player instead of
        // counting down.
        this.loopsLeft = 0;
        for (int i = 0; i < this.slotCount; ++i) {
            if (this.players[i] != null) {
                try {
                    this.players[i].stop();
                }
                catch (MediaException ex) {}
            }
        }
        this.currentSound = -1;
    }

    public final void setSoundVolume(final int level) {
        this.soundVolume = level;
    }

    public final void playerUpdate(final Player player, final String event, final Object eventData) {
        if (event.equals("started")) {
            int slot;
            for (slot = 0; slot < this.slotCount && this.players[slot] != player; ++slot) {}
            if (slot < this.slotCount) {
                this.currentSound = this.soundIds[slot];
            }
        }
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("deviceUnavailable") || event.equals("closed")) {
            int slot;
            for (slot = 0; slot < this.slotCount && this.players[slot] != player; ++slot) {}
            if (slot < this.slotCount) {
                this.currentSound = -1;
                if (this.playing[slot]) {
                    // An endless loop ignores end-of-media; other end events count loopsLeft down
                    // and release the clip once it is no longer positive.
                    if (event.equals("endOfMedia") && this.loopsLeft == -1) {
                        return;
                    }
                    if (--this.loopsLeft > 0) {
                        return;
                    }
                    this.playing[slot] = false;
                    this.releasePlayer(this.soundIds[slot]);
                }
            }
        }
    }

    public final int getCurrentSound() {
        return this.currentSound;
    }

    /**
     * Reuses the slot already holding sound soundId, else takes a free one; bytes stay cached so
     * later plays only rewind.
     */
    public final int preparePlayer(final int soundId) throws MediaException, IOException {
        int slot;
        if ((slot = this.findPlayer(soundId)) == -1) {
            slot = this.findFreeSlot();
            this.soundIds[slot] = (short)soundId;
            this.playCounts[slot] = 0;
        }
        if (this.inputStreams[slot] == null) {
            byte[] bytes;
            int format;
            if ((bytes = Resources.readSound(soundId)) != null) {
                format = this.resources.getSoundLimit() - 3;
            }
            else {
                // The index of the first extension found becomes the format and indexes mimeTypes;
                // index 6 has no MIME type and goes through the tone device.
                for (format = 0; format < GameCanvas.soundExtensions.length && (bytes = Resources.readFile(Resources.soundFileName(soundId, GameCanvas.soundExtensions[format]))) == null; ++format) {}
                if (bytes == null) {
                    throw new IOException();
                }
            }
            this.cacheBytes += bytes.length;
            this.inputStreams[slot] = new ByteArrayInputStream(bytes);
            this.soundFormats[slot] = format;
        }
        this.inputStreams[slot].reset();
        if (this.players[slot] == null) {
            // Format 6 ("bin") is a tone sequence played through the tone device
            if (this.soundFormats[slot] == 6) {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                int read;
                while ((read = this.inputStreams[slot].read()) != -1) {
                    byteArrayOutputStream.write(read);
                }
                (this.players[slot] = Manager.createPlayer("device://tone")).realize();
                final ToneControl toneControl = (ToneControl)((Controllable)this.players[slot]).getControl("ToneControl");
                toneControl.setSequence(byteArrayOutputStream.toByteArray());
            }
            else {
                this.players[slot] = Manager.createPlayer(this.inputStreams[slot], GameCanvas.mimeTypes[this.soundFormats[slot]]);
            }
            this.players[slot].addPlayerListener(this);
        }
        this.prefetchPlayer(slot);
        // Restarts the tick clock so loading and prefetching do not count as one long tick.
        this.restartTickClock();
        return slot;
    }

    public final void releasePlayer(final int soundId) {
        int slot;
        if ((slot = this.findPlayer(soundId)) != -1) {
            try {
                this.currentSound = -1;
                // A player evicted over the cache budget is already closed.
                if (this.players[slot] != null) {
                    this.closePlayer(slot, false);
                }
                if (this.inputStreams[slot] != null) {
                    this.inputStreams[slot].reset();
                    // After reset, available() is the full byte count, undoing what preparePlayer
                    // added to cacheBytes.
                    this.cacheBytes -= this.inputStreams[slot].available();
                    this.inputStreams[slot] = null;
                }
                // Id 0 marks a free slot, so sound ids must be positive; the slot count shrinks
                // only when the last slot is freed.
                this.soundIds[slot] = 0;
                if (slot == this.slotCount - 1) {
                    --this.slotCount;
                }
            }
            catch (Exception ex) {}
        }
    }

    public final void releaseAll() {
        for (int i = 0; i < this.soundIds.length; ++i) {
            if (this.soundIds[i] != 0) {
                this.releasePlayer(this.soundIds[i]);
            }
        }
    }

    private void resizePools(final int size) {
        final Player[] players = this.players;
        final boolean[] playing = this.playing;
        final short[] soundIds = this.soundIds;
        final short[] playCounts = this.playCounts;
        final InputStream[] inputStreams = this.inputStreams;
        final int[] soundFormats = this.soundFormats;
        this.players = new Player[size];
        this.soundIds = new short[size];
        this.playing = new boolean[size];
        this.playCounts = new short[size];
        this.inputStreams = new InputStream[size];
        this.soundFormats = new int[size];
        if (players != null) {
            System.arraycopy(players, 0, this.players, 0, this.slotCount);
            System.arraycopy(playing, 0, this.playing, 0, this.slotCount);
            System.arraycopy(soundIds, 0, this.soundIds, 0, this.slotCount);
            System.arraycopy(playCounts, 0, this.playCounts, 0, this.slotCount);
            System.arraycopy(inputStreams, 0, this.inputStreams, 0, this.slotCount);
            System.arraycopy(soundFormats, 0, this.soundFormats, 0, this.slotCount);
        }
        this.poolSize = size;
    }

    private int findPlayer(final int soundId) {
        int slot;
        for (slot = 0; slot < this.slotCount && this.soundIds[slot] != soundId; ++slot) {}
        if (slot < this.slotCount) {
            return slot;
        }
        return -1;
    }

    private int findFreeSlot() {
        int slot;
        // Ids of zero or below count as free.
        for (slot = 0; slot < this.slotCount && this.soundIds[slot] > 0; ++slot) {}
        if (slot == this.slotCount) {
            if (this.slotCount == this.poolSize) {
                this.resizePools(this.poolSize + 5);
            }
            ++this.slotCount;
        }
        return slot;
    }

    private void prefetchPlayer(final int slot) {
        final int state;
        // 300 and 400 are the prefetched and started states; such a player already holds its
        // resources.
        if ((state = this.players[slot].getState()) == 300 || state == 400) {
            return;
        }
        // Evict the least played players until there is room for this one
        while (this.prefetchedCount >= this.maxPrefetched || this.cacheBytes > this.cacheLimit) {
            int victim = -1;
            int fewestPlays = Integer.MAX_VALUE;
            for (int i = 0; i < this.slotCount; ++i) {
                final int otherState;
                if (slot != i && this.players[i] != null && ((otherState = this.players[i].getState()) == 300 || otherState == 400 || this.cacheBytes > this.cacheLimit) && this.playCounts[i] < fewestPlays) {
                    victim = i;
                    fewestPlays = this.playCounts[i];
                }
            }
            if (victim == -1) {
                return;
            }
            this.closePlayer(victim, this.cacheEnabled);
        }
        try {
            this.players[slot].prefetch();
            ++this.prefetchedCount;
        }
        catch (Exception ex) {}
    }

    private void closePlayer(final int slot, final boolean keepCached) {
        final int state;
        if ((state = this.players[slot].getState()) == 300 || state == 400) {
            --this.prefetchedCount;
        }
        boolean keep;
        // Over budget the player is always closed and its bytes dropped; otherwise keepCached keeps
        // it, deallocated, for reuse.
        if (this.cacheBytes > this.cacheLimit) {
            keep = false;
        }
        else {
            keep = keepCached;
        }
        if (keep) {
            try {
                this.players[slot].stop();
                this.players[slot].deallocate();
            }
            catch (Exception ex) {}
        }
        else {
            this.players[slot].close();
            this.players[slot] = null;
        }
        if (this.cacheBytes > this.cacheLimit && this.inputStreams[slot] != null) {
            try {
                this.inputStreams[slot].reset();
                this.cacheBytes -= this.inputStreams[slot].available();
                this.inputStreams[slot] = null;
            }
            catch (Exception ex2) {}
        }
    }

    public final void setSoftKeysActive(final boolean active) {
        this.softKeysActive = active;
    }

    public final void setup(final Resources resources) {
        this.attach(resources);
        this.menuStack = new int[8];
        this.selectionStack = new int[8];
    }

    protected final void loadAssets() {
        this.initPalette();
        this.menuTable = Resources.loadInts(134);
        this.clearEvents();
        this.setSoftKeysActive(true);
    }

    /**
     * softKeyItems holds a counter at index 2 and two 4-int records at 4 and 8. Once index 5 is
     * non-zero, every push goes to the second record, overwriting it.
     */
    public final void pushEvent(final int n, final int n2, final int n3, final int event) {
        int pos = 4;
        if (this.softKeyItems[5] != 0) {
            pos += 4;
        }
        this.softKeyItems[pos++] = n;
        this.softKeyItems[pos++] = n2;
        this.softKeyItems[pos++] = n3;
        this.softKeyItems[pos] = event;
        ++this.softKeyItems[2];
    }

    public final void clearEvents() {
        if (this.softKeyItems == null) {
            this.softKeyItems = new int[12];
        }
        else {
            for (int i = 0; i < this.softKeyItems.length; ++i) {
                this.softKeyItems[i] = 0;
            }
        }
    }

    public final boolean activateSoftKey(final int index) {
        if ((this.currentScreen & 0xF0000000) != 0x20000000) {
            return false;
        }
        // index must be 0 or 1; a record's fourth value is the event, 0 meaning none.
        final int record = 4 + index * 4;
        final int event;
        if ((event = this.softKeyItems[record + 3]) == 0) {
            return false;
        }
        this.dispatchEvent(event);
        return true;
    }

    public final void commandAction(final Command command, final Displayable displayable) {
    }

    public final int openMenuWithSelection(final int menuId, final int savedSelection) {
        this.openMenu(menuId);
        // openMenu runs before selection is set, so it sees the previous value.
        this.selection = savedSelection;
        return menuId;
    }

    public final int openMenu(int menuId) {
        // Key state is cleared so the press that opened the menu does not also act on it.
        pressedKeys = 0L;
        releasedKeys = 0L;
        heldKeys = 0L;
        // Only entering the 0x2000 state family from outside starts a fresh stack; moving between
        // menus keeps it.
        if ((currentScreen & 0xf000) != 0x2000) {
            clearMenuStack();
            setFlags(0x2000);
        } else {
            clearEvents();
        }
        this.tick = menuId;
        bestTimes = getMenuItems(menuId);
        // Header field 3 is the default selection.
        selection = bestTimes[3];
        int flags = bestTimes[1];
        // menus flagged 0x1000 are not remembered for going back
        if ((flags & 0x1000) == 0) {
            menuStack[stackDepth++] = menuId;
        }
        // Top nibble 0x2 marks the state where menu input is handled, so the menu is shown at
        // once.
        if ((currentScreen & 0xf0000000) == 0x20000000) {
            setSoftKeysActive(true);
        }
        return menuId;
    }

    public final void menuBack() {
        // Needs at least the current menu and one below it; with one entry or none, back does
        // nothing.
        if (stackDepth > 1) {
            stackDepth--;
            // The top entry is the current menu, so two are dropped: stackDepth then indexes the
            // menu to return to, and a reopen that pushes it again restores the depth it had
            // before.
            stackDepth--;
            openMenuWithSelection(menuStack[stackDepth], selectionStack[stackDepth]);
        }
    }

    public final void clearMenuStack() {
        stackDepth = 0;
    }

    public final void setMenuStack(int[] menus, int[] selections) {
        clearMenuStack();
        if (selections == null) {
            // A null selection list zeroes the first 8 slots, so selectionStack must hold at least
            // 8 entries.
            for (int i = 0; i < 8; i++) {
                selectionStack[i] = 0;
            }
        } else {
            System.arraycopy(selections, 0, selectionStack, 0, selections.length);
        }
        System.arraycopy(menus, 0, menuStack, 0, menus.length);
        // menuStack and selectionStack must be at least as long as the given arrays.
        stackDepth = menus.length;
    }

    // The high bits of an action select the command, the low 16 bits carry its argument
    public final void executeAction(int action) {
        // Exactly one command bit must be set above bit 15; any combination falls to default and
        // is ignored.
        switch (action & ~0xffff) {
            case 0x10000:
                // Low byte 1 means yes; any other value means no.
                resources.confirmed = (action & 0xff) == 1;
                elapsedTime = 0L;
                setFlags(0x1002);
                return;
            case 0x20000:
                setFlags(action & 0xffff);
                return;
            case 0x40000:
                {
                    openMenu(action & 0xffff);
                    return;
                }
            case 0x80000:
                menuBack();
                return;
            case 0x100000:
                if ((action & 0xffff) > 0) {
                    selection = action & 0xffff;
                }
                selectOption(selection);
                return;
            case 0x200000:
                newGameRequested = true;
                savedSubMode = 0;
                setFlags(0x3000);
                return;
            case 0x400000:
                if (!gameInProgress) {
                    if (hasSavedGame()) {
                        continueRequested = true;
                    } else {
                        newGameRequested = true;
                    }
                }
                setFlags(0x3000);
                return;
            case 0x800000:
                requestQuit();
                return;
            case 0x1000000:
                if (!hasSavedGame() && !gameInProgress) {
                    dispatchEvent(0x200000);
                    return;
                }
                // 262196 is 0x40000 | 52, the open-menu command for menu 52.
                dispatchEvent(262196);
                return;
            case 0x2000000:
                if (gameInProgress) {
                    clearGameInProgress();
                }
                resources.commit();
                clearMenuStack();
                resume();
                return;
            case 0x4000000:
                {
                    // Bits 8..15 pick the option, the low byte is passed to cycleOption; 0x4000105
                    // cycles option 1 with argument 5.
                    int option = (action & 0xff00) >> 8;
                    resources.setOption(option, resources.cycleOption(option, action & 0xff));
                    return;
                }
            default:
                return;
        }
    }

    public final void selectItem(int item) {
        if ((bestTimes[1] & 0x1000) == 0) {
            // Needs stackDepth of at least 1; only remembered menus get their selection stored,
            // matching the push in openMenu.
            selectionStack[stackDepth - 1] = item;
        }
        // Items follow a 4-int header, 4 ints each, with the action in the last; item 2 reads
        // index 4 + 8 + 3 = 15.
        dispatchEvent(bestTimes[4 + item * 4 + 3]);
    }

    // Builds the visible item list of the menu stored at the given offset of menuTable
    public final int[] buildMenu(int offset) {
        boolean savedGame = false;
        int itemCount = menuTable[offset + 2];
        int flags = menuTable[offset + 1];
        int size = itemCount * 4 + 4;
        // Flag 0x200 reserves 8 more ints after the items.
        if ((flags & 0x200) != 0) {
            size += 8;
        }
        int optionCount = 0;
        if ((flags & 0xff) == 2) {
            int bitsSet = 0;
            for (int bit = 4; bit >= 0; bit--) {
                if ((2 & 1 << bit) > 0) {
                    bitsSet++;
                }
            }
            // The option mask is the constant 2 (only bit 1 of bits 0..4), so this counts 1 and
            // reserves 4 extra ints.
            optionCount = bitsSet;
            size += optionCount * 4;
        }
        int[] result = new int[size];
        if ((flags & 0xff) == 1) {
            // The saved-game check is skipped when coming from state 0x1001 or from a 0x1000-family
            // state, which hides -1 items unless in game.
            if (previousScreen != 0x1001 && (currentScreen & 0xf000) != 0x1000) {
                savedGame = hasSavedGame();
            }
            System.arraycopy(menuTable, offset, result, 0, 4);
            int src = offset + 4;
            int dst = 4;
            int item = 0;
            while (item < itemCount) {
                skipItem: {
                    int condition;
                    // Condition -3 always hides the item, -2 hides it when isItemEnabled refuses
                    // it, -1 needs a saved or running game.
                    switch (condition = menuTable[src + 2]) {
                        case -3:
                            // Hidden items decrement the count in the copied header, so result[2]
                            // matches the items kept; unused trailing ints stay zero.
                            result[2]--;
                            break skipItem;
                        case -2:
                            if (!isItemEnabled(menuTable[src + 1], currentScreen, previousScreen)) {
                                result[2]--;
                                break skipItem;
                            }
                            break;
                        case -1:
                            if (!savedGame && !gameInProgress) {
                                result[2]--;
                                break skipItem;
                            }
                            break;
                        default:
                            break;
                    }
                    System.arraycopy(menuTable, src, result, dst, 4);
                    if (condition == -1) {
                        // Items gated on a game get their first field replaced: 0 while in game,
                        // 13 otherwise.
                        result[dst + 0] = gameInProgress ? 0 : 13;
                    }
                    dst += 4;
                }
                item++;
                src += 4;
            }
        } else if ((flags & 0xff) == 2) {
            result[0] = menuTable[offset + 0];
            result[1] = menuTable[offset + 1];
            result[2] = optionCount + itemCount;
            result[3] = menuTable[offset + 3];
            int entry = 0;
            for (int option = 0; option < resources.options.length; option++) {
                // Options 5 and above are always listed; below 5 only those in mask 2, which is
                // option 1.
                if (option >= 5 || (2 & 1 << option) != 0) {
                    result[4 + entry * 4 + 0] = resources.getOptionText(option);
                    // Option 4 (mask 0x10) gets command 0x8000000; the others get 0x4000000, which
                    // executeAction reads as option index in bits 8..15.
                    if ((0x10 & 1 << option) > 0) {
                        result[4 + entry * 4 + 3] = 0x8000000 | option << 8;
                    } else {
                        result[4 + entry * 4 + 3] = 0x4000000 | option << 8;
                    }
                    entry++;
                }
            }
            if (itemCount > 0) {
                System.arraycopy(menuTable, offset + 4, result, 4 + entry * 4, itemCount * 4);
            }
        } else {
            // Other menu types copy header and items unchanged, clamped so the copy never reads
            // past the end of menuTable.
            System.arraycopy(menuTable, offset, result, 0, Math.min(size, menuTable.length - offset));
        }
        return result;
    }

    public final void update(long delta, int screen, long held, long pressed) {
        if (screen == 0x1001) {
            openMenu(0);
            nextPhase();
            return;
        }
        // On this screen, once more than 4000 ms have passed, any key returns to the title.
        if (screen == 0x20001004) {
            if (elapsedTime > 4000L && pressed > 0L) {
                resume();
                return;
            }
        } else if ((screen & 0xf000) == 0x2000 || screen == 0x20001001) {
            switch (screen & 0xf0000000) {
                case 0:
                    nextPhase();
                    return;
                case 0x10000000:
                    return;
                case 0x20000000:
                    // move the selection, activate it or go back
                    if ((pressed & 0x40000L) != 0L) {
                        // Up wraps from the first item to the last, down from the last to the
                        // first.
                        if (selection > 0) {
                            selection--;
                            return;
                        }
                        selection = bestTimes[2] - 1;
                        return;
                    }
                    if ((pressed & 0x80000L) != 0L) {
                        if (selection + 1 >= bestTimes[2]) {
                            selection = 0;
                            return;
                        }
                        selection++;
                        return;
                    }
                    // 0x120000 covers two key bits; either one activates the item.
                    if ((pressed & 0x120000L) != 0L) {
                        dispatchEvent(0x100000);
                        return;
                    }
                    if ((pressed & 0x10000L) != 0L) {
                        dispatchEvent(0x80000);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Only states of the 0x3000 family with a zero top nibble raise this event before the game
        // update.
        if ((screen & 0xf000f000) == 0x3000) {
            pushEvent(43, 2, 0, 262472);
        }
        dispatchEvent(delta, screen, held, pressed);
    }

    public final void paintState(Graphics graphics, int screen) {
        // The menu is painted for 0x2000-family states with top nibble 0x2, and for state
        // 0x20001001.
        if ((screen & 0xf000f000) != 0x20002000 && screen != 0x20001001) {
            paintGame(graphics, screen);
            return;
        }
        drawMenu(graphics, screen);
    }

    public static final int getFontHeight(int fontIndex) {
        // A negative font index means no font: zero height, zero width, nothing drawn.
        if (fontIndex < 0) {
            return 0;
        }
        return Resources.fontHeights[fontIndex];
    }

    public static final int measureText(int fontIndex, String text) {
        return measureTextFrom(fontIndex, text, 0);
    }

    // Width of the line of text that starts at the given index
    public static final int measureTextFrom(int fontIndex, String text, int start) {
        if (fontIndex < 0) {
            return 0;
        }
        String chars = Resources.fontCharacters[fontIndex];
        int len = text.length();
        int[] widths = Resources.fontWidths[fontIndex];
        int pos = start;
        int width = 0;
        char c;
        while (pos < len && (c = text.charAt(pos)) != '\n') {
            // Widths are offset by one, so a character missing from the font (indexOf -1) uses
            // widths[0]; with widths {4,6,7} and chars "ab", "ab?" measures 6 + 7 + 4 = 17.
            width += widths[chars.indexOf(c) + 1];
            ++pos;
        }
        return width;
    }

    public static final void drawText(Graphics g, int fontIndex, String text, int x, int y, int anchor) {
        drawText(g, fontIndex, text, 0, x, y, anchor);
    }

    public static final void drawText(Graphics g, int fontIndex, String text, int offset, int x, int y, int anchor) {
        if (fontIndex < 0) {
            return;
        }
        int fontRef = Resources.fontSpriteOffsets[fontIndex];
        int imageIndex = Resources.spriteData[fontRef + 7];
        int[] glyphOffsets = Resources.frameOffsets[imageIndex];
        Image[] images = Resources.frameImages[imageIndex];
        String chars = Resources.fontCharacters[fontIndex];
        
        int startX = x;
        int len = text.length();
        int[] widths = Resources.fontWidths[fontIndex];
        int charHeight = Resources.fontHeights[fontIndex];
        
        // Handle alignment
        boolean centered = (anchor & 1) != 0;
        // Anchor bits follow Graphics: HCENTER (1) shifts by half the line width, RIGHT (8) alone
        // by the full width.
        boolean rightAlign = (anchor & 9) != 0;
        
        // Initial Y offset for vertical alignment
        if ((anchor & 2) != 0) {
            y -= charHeight / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= charHeight;
        }
        
        char c = '\n';
        // c starts as '\n', so the first pass adds charHeight back and the first line lands on the
        // anchored y.
        y -= charHeight;
        
        int pos = 0;
        // Skips offset lines; if there are fewer, nothing is drawn.
        while (offset-- > 0 && pos < len) {
            pos = text.indexOf('\n', pos);
            if (pos == -1) break;
            pos++;
        }
        
        if (pos < 0 || pos >= len) {
            return;
        }
        
        // Runs to len inclusive because each character is read at the end of one pass and drawn in
        // the next.
        for (int i = pos; i <= len; i++) {
            if (c == '\n') {
                x = startX;
                
                // Adjust for alignment (horizontal centering or right alignment)
                if (rightAlign) {
                    // Each line is measured from its own start, so multi-line text is aligned line
                    // by line.
                    int lineWidth = measureTextFrom(fontIndex, text, i);
                    if (centered) {
                        x -= lineWidth / 2;
                    } else {
                        x -= lineWidth;
                    }
                }
                y += charHeight;
            } else {
                int charIndex = chars.indexOf(c);
                if (g != null && charIndex > -1) {
                    // Each glyph is drawn top-left with its own vertical offset from the odd
                    // entries of the frame table; a null g draws nothing.
                    g.drawImage(images[charIndex], x, y + glyphOffsets[(charIndex << 1) + 1], 20);
                }
                x += widths[charIndex + 1];
            }
            
            if (i < len) {
                c = text.charAt(i);
            } else {
                break;
            }
        }
    }

    public final void attachData(Resources data) {
        setup(data);
    }

    public final void loadData(Resources data) throws IOException {
        attachData(data);
    }

    public final boolean hasSavedGame() {
        // Always false, so game-gated menu items appear only while in game.
        return false;
    }

    public final void buildBackground() {
        this.backgroundImage = Image.createImage(panelWidth, panelHeight);
        Graphics g = this.backgroundImage.getGraphics();
        originX = 0;
        // Layers are drawn at origin 0,0 into the panel image; the on-screen origin 0,24 is
        // restored at the end.
        originY = 0;
        // With more than one player the layout of roundIndex is used, otherwise player 0.
        int player = playerCount > 1 ? roundIndex : 0;
        g.setClip(0, 0, 128, 160);
        g.setColor(7697781);
        g.fillRect(originX, originY, panelWidth, panelHeight);
        this.drawProgressBar(g, player, true);
        int stage = courseStages[courseIndex];
        this.loadStageLayout(stage);
        try {
            if (gridImage == null) {
                gridImage = Resources.loadImage(84);
            }
            cellWidth = gridImage.getWidth() / 4;
            // The grid sheet has 4 columns and 8 rows of double-height cells; a 128-pixel-high
            // sheet gives cellHeight 8.
            cellHeight = gridImage.getHeight() / 8 / 2;
            this.drawGridCells(g, player, 0);
        } catch (IOException e) {
            ;
        }
        // Each sheet is released right after use; a failed load only skips that layer.
        gridImage = null;
        this.setProgress(15);
        try {
            this.loadStageData(stage);
        } catch (RuntimeException e) {
            ;
        }
        try {
            if (backgroundFrames[courseIndex] == null) {
                backgroundFrames[courseIndex] = Resources.loadImage(64 + stage);
            }
            panelWidth = backgroundFrames[courseIndex].getWidth();
            // Only the top half of the stage strip is used.
            panelHeight = backgroundFrames[courseIndex].getHeight() >> 1;
            g.setClip(originX, originY, panelWidth, panelHeight);
            g.drawImage(backgroundFrames[courseIndex], originX, originY, 20);
        } catch (IOException e) {
            ;
        }
        backgroundFrames[courseIndex] = null;
        this.setProgress(20);
        try {
            if (markerSheet == null) {
                markerSheet = Resources.loadImage(54);
            }
            markerSize = markerSheet.getHeight() / 3;
            this.drawKeyMarkers(g, player, false, 0);
        } catch (IOException e) {
            ;
        }
        markerSheet = null;
        this.setProgress(25);
        try {
            if (cursorImage == null) {
                cursorImage = Resources.loadImage(143);
            }
            cursorFrameW = cursorImage.getWidth() / 3;
            cursorFrameH = cursorImage.getHeight();
            this.drawIcons(g, player, 0);
        } catch (IOException e) {
            ;
        }
        cursorImage = null;
        this.setProgress(30);
        try {
            if (splashImage == null) {
                splashImage = Resources.loadImage(144);
            }
            splashWidth = splashImage.getWidth() >> 1;
            splashHeight = splashImage.getHeight();
            if (coursePassed[player]) {
                this.drawSplash(g);
            }
        } catch (IOException e) {
            ;
        }
        splashImage = null;
        this.setProgress(35);
        g.setClip(0, 0, 128, 160);
        // Badges are drawn in row order 2, 1, 0, 3, so later rows overlap earlier ones.
        for (int row = 0; row < 4; ++row) {
            int slot = rowOrder[row];
            if (medals[player][slot] > 0) {
                // Each slot has 3 badge positions; slot 2 at position 1 uses badge 6.
                int badge = slot * 3 + medals[player][slot] - 1;
                int imageIndex = badgeIndex[badge];
                try {
                    if (badgeImages[imageIndex] == null) {
                        badgeImages[imageIndex] = Resources.loadImage(145 + imageIndex);
                    }
                    g.drawImage(badgeImages[imageIndex], originX + badgeX[badge], originY + badgeY[badge], 20);
                    badgeImages[imageIndex] = null;
                } catch (IOException e) {
                    ;
                }
            }
        }
        this.setProgress(40);
        originX = 0;
        originY = 24;
    }

    public final void loadIconSheet() throws IOException {
        if (iconSheet == null) {
            iconSheet = Resources.loadImage(164);
        }
        // The icon sheet is a 5 by 5 grid.
        iconWidth = iconSheet.getWidth() / 5;
        iconHeight = iconSheet.getHeight() / 5;
        this.setProgress(40);
    }

    public final void loadCursorFrames() throws IOException {
        try {
            for (int frameIndex = 0; frameIndex < awardFrames.length; ++frameIndex) {
                if (awardFrames[frameIndex] == null) {
                    if (frameIndex == 0) {
                        // Frame 0 comes from image 167, frames 1 to 3 from images 160 to 162; a
                        // failed load leaves the rest unloaded.
                        awardFrames[frameIndex] = Resources.loadImage(167);
                    } else {
                        awardFrames[frameIndex] = Resources.loadImage(160 + frameIndex - 1);
                    }
                }
            }
            return;
        } catch (IOException e) {
            return;
        }
    }

    public final void loadSplashImage() throws IOException {
        if (splashImage == null) {
            splashImage = Resources.loadImage(144);
        }
        // The splash sheet holds two frames side by side.
        splashWidth = splashImage.getWidth() >> 1;
        splashHeight = splashImage.getHeight();
    }

    /**
     * Runs one loading step and reports progress as it goes. Step 1 loads a stage and returns
     * early, so it skips the shared restartTickClock and setProgress(100) at the end. Negative
     * steps set up shared assets. Any other step goes only to handleCommand. Step -1 allocates
     * animations and introPanels, so it must run before step -2 and step 1 use them.
     */
    public final void runStep(final int step) throws IOException {
        GameCanvas.promptText = this.getResourceString(317);
        // Reset at the start of every step. In step 1 only releaseAll and playMusic, which run
        // before it is read, can set it again.
        GameCanvas.loading = false;
        switch (step) {
            case -3: {
                this.setProgress(30);
                this.loadCursorFrames();
                if (GameCanvas.lockImage == null) {
                    GameCanvas.lockImage = Resources.loadImage(166);
                }
                this.setProgress(50);
                if (GameCanvas.headerImage == null) {
                    GameCanvas.headerImage = Resources.loadImage(114);
                }
                this.setProgress(60);
                if (GameCanvas.overlayImage == null) {
                    GameCanvas.overlayImage = Resources.loadImage(113);
                }
                this.setProgress(70);
                this.loadIconSheet();
                this.setProgress(80);
                if (GameCanvas.itemSheet == null) {
                    GameCanvas.itemSheet = Resources.loadImage(163);
                }
                this.setProgress(90);
                this.restartTickClock();
                break;
            }
            case -2: {
                // scoresLoaded is set by loadScores, so scores are read at most once per instance.
                if (!this.scoresLoaded) {
                    this.loadScores();
                }
                this.setProgress(10);
                // A stored -1 means no saved volume, and the default of 100 is used.
                if (this.resources.readInt(Resources.VOLUME_OPTION) == -1) {
                    GameCanvas.volume = 100;
                } else {
                    GameCanvas.volume = this.resources.readInt(Resources.VOLUME_OPTION);
                }
                this.setSoundVolume(GameCanvas.volume);
                GameCanvas.colors[0] = 15330754;
                GameCanvas.colors[1] = 3064216;
                GameCanvas.colors[2] = 4758038;
                GameCanvas.colors[3] = 8606526;
                GameCanvas.colors[4] = 15164788;
                GameCanvas.colors[5] = 13881641;
                GameCanvas.colors[6] = 14323678;
                GameCanvas.colors[7] = 7445247;
                GameCanvas.colors[8] = 5987158;
                GameCanvas.colors[9] = 16755505;
                GameCanvas.colorsBright[0] = 16711680;
                GameCanvas.colorsBright[1] = 16760832;
                GameCanvas.colorsBright[2] = 16776960;
                GameCanvas.colorsBright[3] = 12648192;
                GameCanvas.colorsBright[4] = 2424576;
                GameCanvas.colorsDim[0] = 13369344;
                GameCanvas.colorsDim[1] = 13410304;
                GameCanvas.colorsDim[2] = 13421568;
                GameCanvas.colorsDim[3] = 10537984;
                GameCanvas.colorsDim[4] = 720640;
                this.setProgress(30);
                // Rebuilds the four per-channel lists, dropping whatever they held.
                for (int k = 0; k < 4; ++k) {
                    GameCanvas.markerDistances[k] = new Vector();
                    GameCanvas.markerCenterX[k] = new Vector();
                    GameCanvas.markerCenterY[k] = new Vector();
                    GameCanvas.markerLives[k] = new Vector();
                    GameCanvas.markerVariants[k] = new Vector();
                    GameCanvas.colorIndexes[k] = new Vector();
                    GameCanvas.raiseHeights[k] = new Vector();
                }
                this.setProgress(40);
                GameCanvas.gradeImages[1] = Resources.loadImage(119);
                GameCanvas.bannerFrames[0][2] = Resources.loadImage(123);
                GameCanvas.bannerFrames[1][0] = Resources.loadImage(124);
                this.setProgress(50);
                // Overwritten by loadEnemies, which creates slot 3 from the same resource.
                GameCanvas.animations[3] = Sprite.create(this, 195);
                GameCanvas.animations[3].setFrame(0);
                this.setProgress(60);
                GameCanvas.animations[7] = Sprite.create(this, 199);
                GameCanvas.animations[7].setFrame(0);
                this.setProgress(70);
                GameCanvas.animations[2] = Sprite.create(this, 194);
                GameCanvas.animations[2].setFrame(0);
                this.setProgress(80);
                this.loadIconSheet();
                this.setProgress(85);
                final int[] data = Resources.loadInts(221);
                // The table holds x,y pairs interleaved, 8 ints for the 4 entries.
                for (int pos = 0, i = 0; i < GameCanvas.itemOffsetX.length; ++i) {
                    GameCanvas.itemOffsetX[i] = data[pos++];
                    GameCanvas.itemOffsetY[i] = data[pos++];
                }
                this.setProgress(90);
                if (GameCanvas.itemSheet == null) {
                    GameCanvas.itemSheet = Resources.loadImage(163);
                }
                this.setProgress(95);
                this.loadIntroFlags();
                this.restartTickClock();
                this.handleCommand(step);
                break;
            }
            case -1: {
                this.setProgress(10);
                this.handleCommand(step);
                this.setProgress(20);
                // These arrays are made fresh, so sprites and animations from earlier steps are
                // dropped.
                this.introPanels = new Panel[5];
                GameCanvas.sprites = new Panel[11];
                GameCanvas.sprites[1] = new Panel(0, 160, 0, 160, 0, 0, 20);
                GameCanvas.animations = new Sprite[9];
                this.setProgress(25);
                if (GameCanvas.iconMenus) {
                    final int[] data = Resources.loadInts(223);
                    // The table holds 49 interleaved x,y pairs, 98 ints.
                    for (int j = 0; j < 49; ++j) {
                        GameCanvas.menuTextIds[j] = data[j * 2];
                        GameCanvas.menuIconIds[j] = data[j * 2 + 1];
                    }
                }
                this.setProgress(27);
                this.mainSprite = new Sprite(Resources.loadImage(238), 18, 12);
                this.backdrop = Resources.loadImage(241);
                this.resources.flush();
                this.setProgress(30);
                this.loadCursorFrames();
                // The sound question (menu 0) draws an icon before step -2 runs
                this.loadIconSheet();
                if (GameCanvas.lockImage == null) {
                    GameCanvas.lockImage = Resources.loadImage(166);
                }
                this.setProgress(45);
                if (GameCanvas.headerImage == null) {
                    GameCanvas.headerImage = Resources.loadImage(114);
                }
                this.setProgress(50);
                if (GameCanvas.overlayImage == null) {
                    GameCanvas.overlayImage = Resources.loadImage(113);
                }
                this.setProgress(55);
                if (GameCanvas.arrowSprite == null) {
                    final Image image = Resources.loadImage(17);
                    // The digit sheet is cut into 4 equal frames across its width, so 40 pixels
                    // give 10-pixel frames.
                    GameCanvas.arrowSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
                }
                this.setProgress(60);
                if (GameCanvas.frameTiles == null) {
                    GameCanvas.frameTiles = Resources.loadImage(21);
                }
                // Unlike the other tables, this one holds 9 x values followed by 9 y values.
                final int[] data = Resources.loadInts(60);
                GameCanvas.cellsX = new int[9];
                GameCanvas.cellsY = new int[9];
                int i = 0;
                while (i < 9) {
                    GameCanvas.cellsX[i] = data[i];
                    GameCanvas.cellsY[i] = data[i + 9];
                    ++i;
                }
                this.setProgress(65);
                GameCanvas.musicData = Resources.loadBytes(5);
                this.setProgress(70);
                // Failures here are ignored. mainFontIndex and numberFontIndex then keep the -1 set
                // in the static block.
                try {
                    Resources.loadTable();
                }
                catch (Exception ex) {}
                this.setProgress(80);
                try {
                    GameCanvas.mainFontIndex = Resources.loadInt(130);
                }
                catch (Exception ex) {}
                this.setProgress(90);
                try {
                    GameCanvas.numberFontIndex = Resources.loadInt(133);
                }
                catch (Exception ex) {}
                // Seven text lines plus 8 pixels; a line height of 12 gives 92.
                GameCanvas.menuBoxHeight = 7 * this.getLineHeight() + 8;
                this.restartTickClock();
                break;
            }
            case 1: {
                this.setProgress(1);
                // Players are prepared only for cells 3 and 5. A failure skips the players that
                // remain and the stage still loads.
                if (GameCanvas.gameMode == 3 || GameCanvas.gameMode == 5) {
                    try {
                        this.preparePlayer(34);
                        this.setProgress(2);
                        this.preparePlayer(35);
                        this.setProgress(3);
                        this.preparePlayer(36);
                        this.setProgress(4);
                        this.preparePlayer(33);
                        this.setProgress(5);
                    }
                    catch (Exception ex) {}
                }
                // beforeFirstStage is static, so this runs only on the first stage load in the
                // process. It needs introPanels from step -1 on this instance.
                if (GameCanvas.beforeFirstStage) {
                    for (int j = 2; j < 5; ++j) {
                        this.introPanels[j] = null;
                    }
                    GameCanvas.levelIconPanels = new Panel[4];
                    GameCanvas.resultPanels = new Panel[5];
                    GameCanvas.beforeFirstStage = false;
                }
                this.releaseAll();
                this.playMusic();
                this.setProgress(10);
                // An offscreen render happens only while loading with fewer than two players.
                if (GameCanvas.loading && GameCanvas.playerCount < 2) {
                    this.buildBackground();
                }
                // courseStages maps courseIndex to a stage number for the stage resources.
                // courseIndex also indexes backgroundFrames, so it must stay within 0 to 3.
                final int stage = GameCanvas.courseStages[GameCanvas.courseIndex];
                this.loadStageLayout(stage);
                // Takes courseIndex rather than the mapped stage number.
                this.loadStageParams(GameCanvas.courseIndex);
                if (!GameCanvas.loading) {
                    this.loadStageData(stage);
                    if (GameCanvas.backgroundFrames[GameCanvas.courseIndex] == null) {
                        GameCanvas.backgroundFrames[GameCanvas.courseIndex] = Resources.loadImage(64 + stage);
                    }
                    GameCanvas.panelWidth = GameCanvas.backgroundFrames[GameCanvas.courseIndex].getWidth();
                    // Half the image height; a 64-pixel-high image gives 32.
                    GameCanvas.panelHeight = GameCanvas.backgroundFrames[GameCanvas.courseIndex].getHeight() >> 1;
                    this.setProgress(25);
                }
                if (!GameCanvas.loading) {
                    if (GameCanvas.markerSheet == null) {
                        GameCanvas.markerSheet = Resources.loadImage(54);
                    }
                    // One third of the bar image height.
                    GameCanvas.markerSize = GameCanvas.markerSheet.getHeight() / 3;
                    this.setProgress(30);
                    if (GameCanvas.gameMode > 2) {
                        if (GameCanvas.gridImage == null) {
                            GameCanvas.gridImage = Resources.loadImage(84);
                        }
                        // Quarter of the width. Height is divided by 8 and then by 2, so 128
                        // pixels give 8.
                        GameCanvas.cellWidth = GameCanvas.gridImage.getWidth() / 4;
                        GameCanvas.cellHeight = GameCanvas.gridImage.getHeight() / 8 / 2;
                        if (GameCanvas.markImage == null) {
                            GameCanvas.markImage = Resources.loadImage(86);
                        }
                        this.setProgress(35);
                    }
                    if (GameCanvas.cursorImage == null) {
                        GameCanvas.cursorImage = Resources.loadImage(143);
                    }
                    // One third of the cursor image width.
                    GameCanvas.cursorFrameW = GameCanvas.cursorImage.getWidth() / 3;
                    GameCanvas.cursorFrameH = GameCanvas.cursorImage.getHeight();
                    this.setProgress(40);
                }
                this.restartTickClock();
                switch (GameCanvas.gameMode) {
                    case 1: {
                        GameCanvas.activeSprite = Sprite.create(this, 52);
                        this.restartTickClock();
                        break;
                    }
                    case 2: {
                        if (GameCanvas.meterSheet == null) {
                            GameCanvas.meterSheet = Resources.loadImage(56);
                        }
                        this.setProgress(45);
                        if (GameCanvas.meterFill == null) {
                            GameCanvas.meterFill = Resources.loadImage(58);
                        }
                        this.setProgress(55);
                        if (GameCanvas.frameImage == null) {
                            GameCanvas.frameImage = Resources.loadImage(59);
                        }
                        this.restartTickClock();
                        break;
                    }
                    case 3: {
                        if (GameCanvas.rightMoveImage == null) {
                            GameCanvas.rightMoveImage = Resources.loadImage(98);
                        }
                        this.setProgress(45);
                        if (GameCanvas.leftMoveImage == null) {
                            GameCanvas.leftMoveImage = Resources.loadImage(100);
                        }
                        this.setProgress(55);
                        if (GameCanvas.animator == null) {
                            GameCanvas.animator = Sprite.create(this, 101);
                        }
                        this.restartTickClock();
                        break;
                    }
                    case 4: {
                        if (GameCanvas.reelStripImage == null) {
                            GameCanvas.reelStripImage = Resources.loadImage(83);
                        }
                        this.setProgress(55);
                        if (GameCanvas.panelImage == null) {
                            GameCanvas.panelImage = Resources.loadImage(85);
                        }
                        this.restartTickClock();
                        break;
                    }
                    case 5: {
                        for (int j = 0; j < GameCanvas.playerCount; ++j) {
                            Resources.preloadClip(j);
                        }
                        this.setProgress(45);
                        if (!GameCanvas.loading) {
                            for (int j = 0; j < 15; ++j) {
                                if (GameCanvas.badgeImages[j] == null) {
                                    try {
                                        GameCanvas.badgeImages[j] = Resources.loadImage(145 + j);
                                    }
                                    catch (Exception ex) {}
                                }
                                this.setProgress(40 + j);
                            }
                        }
                        this.loadIconSheet();
                        this.setProgress(53);
                        if (!GameCanvas.loading) {
                            this.loadSplashImage();
                            this.setProgress(54);
                        }
                        if (GameCanvas.rightMoveImage == null) {
                            GameCanvas.rightMoveImage = Resources.loadImage(98);
                        }
                        this.setProgress(55);
                        if (GameCanvas.leftMoveImage == null) {
                            GameCanvas.leftMoveImage = Resources.loadImage(100);
                        }
                        this.setProgress(58);
                        if (GameCanvas.animator == null) {
                            GameCanvas.animator = Sprite.create(this, 101);
                        }
                        this.setProgress(60);
                        if (GameCanvas.bottomStripImage == null) {
                            GameCanvas.bottomStripImage = Resources.loadImage(117);
                        }
                        if (GameCanvas.topStripImage == null) {
                            GameCanvas.topStripImage = Resources.loadImage(116);
                        }
                        this.setProgress(63);
                        // Equals bannerSet + 4.
                        GameCanvas.bannerIndex = 3 + GameCanvas.bannerSet + 1;
                        for (int j = 0; j < 3; ++j) {
                            // The slot index is j*3 + bannerSet + 1. It equals 1 only when j is 0
                            // and bannerSet is 0, so that slot is skipped. With bannerSet 0 this
                            // loads slots 4 and 7; with bannerSet 1 it loads 2, 5 and 8. Resource
                            // ids are 192 plus the slot.
                            if (j * 3 + GameCanvas.bannerSet + 1 != 1) {
                                GameCanvas.animations[j * 3 + GameCanvas.bannerSet + 1] = Sprite.create(this, 192 + j * 3 + GameCanvas.bannerSet + 1);
                                GameCanvas.animations[j * 3 + GameCanvas.bannerSet + 1].setFrame(0);
                            }
                        }
                        this.setProgress(65);
                        // bannerSet indexes bannerFrames, which has two rows, so only 0 and 1 are
                        // valid. This loads resource 122 or 125.
                        if (GameCanvas.bannerFrames[GameCanvas.bannerSet][1] == null) {
                            GameCanvas.bannerFrames[GameCanvas.bannerSet][1] = Resources.loadImage(121 + GameCanvas.bannerSet * 3 + 1);
                        }
                        this.restartTickClock();
                        break;
                    }
                    case 6: {
                        // With no players available the count drops to 0.
                        if (!this.hasPlayers()) {
                            GameCanvas.playerCount = 0;
                        }
                        for (int j = 0; j < 15; ++j) {
                            try {
                                if (GameCanvas.badgeImages[j] == null) {
                                    GameCanvas.badgeImages[j] = Resources.loadImage(145 + j);
                                }
                            }
                            catch (Exception ex) {}
                        }
                        this.setProgress(45);
                        this.loadSplashImage();
                        break;
                    }
                }
                this.setProgress(70);
                // fixed seed so the segment positions come out the same on every load
                Resources.setSeed(12345678L);
                // stageMarkerDistances was resized to markerCount by loadStageParams earlier in
                // this step, so that call must stay ahead of this loop.
                for (int j = 0; j < GameCanvas.markerCount; ++j) {
                    // Each segment gets an even share of 94000 plus 5000 plus the random offset.
                    // For example, with markerCount 4 and j 2, that is 47000 + 5000 = 52000
                    // before the offset. With markerCount 0 the loop never runs, so there is no
                    // division by zero.
                    GameCanvas.stageMarkerDistances[j] = 94000 * j / GameCanvas.markerCount + 5000 + Resources.random(1000);
                }
                // Reseed from the clock so that randomness after the segments is not tied to the
                // fixed seed.
                Resources.setSeed(System.currentTimeMillis());
                this.setProgress(72);
                this.loadLevelMap();
                this.setProgress(75);
                if (GameCanvas.gameMode != 6) {
                    if (GameCanvas.arrowSprite == null) {
                        final Image image = Resources.loadImage(17);
                        GameCanvas.arrowSprite = new Sprite(image, image.getWidth() / 4, image.getHeight());
                    }
                    if (GameCanvas.timerIcon == null) {
                        GameCanvas.timerIcon = Resources.loadImage(53);
                    }
                    this.setProgress(77);
                }
                if (GameCanvas.bottomBarImage == null) {
                    GameCanvas.bottomBarImage = Resources.loadImage(20);
                }
                if (GameCanvas.badgeImage == null) {
                    GameCanvas.badgeImage = Resources.loadImage(22);
                }
                if (GameCanvas.barFillImage == null) {
                    GameCanvas.barFillImage = Resources.loadImage(23);
                }
                this.setProgress(80);
                this.loadCursorFrames();
                this.setProgress(85);
                if (GameCanvas.gameMode != 6) {
                    if (GameCanvas.gaugeImage == null) {
                        GameCanvas.gaugeImage = Resources.loadImage(170);
                    }
                    GameCanvas.gaugeWidth = GameCanvas.gaugeImage.getWidth();
                    GameCanvas.gaugeHeight = GameCanvas.gaugeImage.getHeight();
                    this.setProgress(87);
                    if (GameCanvas.gaugeCapImage == null) {
                        GameCanvas.gaugeCapImage = Resources.loadImage(171);
                    }
                    this.setProgress(90);
                }
                this.loadEnemies();
                this.setProgress(95);
                this.restartTickClock();
                // stageLoaded is set before the final progress and fade.
                this.stageLoaded = true;
                this.setProgress(100);
                // Progress reaches 100 and is then reset to 0 ahead of the fade.
                this.setProgress(0);
                this.startTimer(2000L);
                // holdLoadingScreen is set only after the fade call returns.
                GameCanvas.holdLoadingScreen = true;
                return;
            }
            default: {
                this.handleCommand(step);
                break;
            }
        }
        this.restartTickClock();
        this.setProgress(100);
    }

    public final boolean hasPlayers() {
        return GameCanvas.playerCount > 0;
    }

    /**
     * A stored flag of 0 (no saved progress yet) turns the event intros on and marks all four as
     * pending. Any other value turns them off and leaves the pending marks as they were.
     */
    public final void loadIntroFlags() {
        GameCanvas.introsEnabled = false;
        if (this.resources.readFlag(0) == 0) {
            GameCanvas.introsEnabled = true;
            for (int i = 0; i < 4; ++i) {
                GameCanvas.introPending[i] = true;
            }
        }
    }

    /**
     * Option 1 (music) is read twice. A value of 0 stops every sound, and 1 starts a music track.
     * Phase 4 takes precedence over the cell. Any other value does nothing.
     */
    public final void playMusic() {
        if (this.resources.readInt(1) == 0) {
            this.releaseAll();
        }
        if (this.resources.readInt(1) == 1) {
            if (GameCanvas.phase == 4) {
                this.playSound(45, false);
                return;
            }
            switch (GameCanvas.gameMode) {
                case 1: {
                    this.playSound(42, true);
                    return;
                }
                case 2: {
                    this.playSound(42, true);
                    return;
                }
                case 3: {
                    this.playSound(42, true);
                    return;
                }
                case 4: {
                    this.playSound(42, true);
                    return;
                }
                case 5: {
                    // Cell 5 breaks out instead of returning, which has the same effect because
                    // nothing follows the switch.
                    this.playSound(44, true);
                    break;
                }
                default:
                    break;
            }
        }
    }

    public final void loadLevelMap() {
        try {

            DataInputStream dataInputStream;
            // Cell 6 reuses the cell-5 map file.
            if (GameCanvas.gameMode == 6) {
                dataInputStream = new DataInputStream(this.resources.getClass().getResourceAsStream("/bg5.lvl"));
            } else {
                dataInputStream = new DataInputStream(this.resources.getClass().getResourceAsStream("/bg" + GameCanvas.gameMode + ".lvl"));
            }
            // map size in tiles, then one byte per tile
            GameCanvas.mapWidth = (dataInputStream.readByte() & 0xFF);
            GameCanvas.mapHeight = (dataInputStream.readByte() & 0xFF);
            GameCanvas.mapData = new byte[GameCanvas.mapWidth * GameCanvas.mapHeight];
            int bytesRead = 0;
            // read may return fewer bytes than asked for, so keep reading until the whole map is
            // filled.
            while (bytesRead < GameCanvas.mapWidth * GameCanvas.mapHeight) {
                bytesRead += dataInputStream.read(GameCanvas.mapData, bytesRead, GameCanvas.mapWidth * GameCanvas.mapHeight - bytesRead);
            }
            dataInputStream.close();
            if (GameCanvas.tilesetImage == null) {
                GameCanvas.tilesetImage = Resources.loadImage(57);
            }
            // Tiles are 12 by 12 pixels.
            GameCanvas.tileMap = new Effect(GameCanvas.mapWidth, GameCanvas.mapHeight, GameCanvas.tilesetImage, 12, 12, GameCanvas.mapData);
        } catch (Exception ex) {}
    }

    public final void loadScores() {
        // Set before reading, so a failed or missing record is not retried on later -2 steps.
        this.scoresLoaded = true;
        try {
            byte[] record;
            // A null record leaves the arrays at their current values, zero at first.
            if ((record = this.resources.readBytes(0)) != null) {
                int pos = 0;
                for (int i = 0; i < GameCanvas.achievements.length; ++i) {
                    // Each entry is a big-endian 4-byte int; bytes 00 00 01 2C give 300. If the
                    // record is too short, an exception stops the loop. Entries already read keep
                    // their new values and the rest stay unchanged.
                    GameCanvas.achievements[i] = ((record[pos] & 0xFF) << 24) + ((record[pos + 1] & 0xFF) << 16) + ((record[pos + 2] & 0xFF) << 8) + (record[pos + 3] & 0xFF);
                    // The backup holds the value as loaded. saveScores does not update it.
                    GameCanvas.achievementsBackup[i] = GameCanvas.achievements[i];
                    pos += 4;
                }
            }
        }
        catch (Exception ex) {}
        try {
            byte[] record;
            if ((record = this.resources.readBytes(1)) != null) {
                int pos = 0;
                for (int i = 0; i < GameCanvas.awards.length; ++i) {
                    GameCanvas.awards[i] = ((record[pos] & 0xFF) << 24) + ((record[pos + 1] & 0xFF) << 16) + ((record[pos + 2] & 0xFF) << 8) + (record[pos + 3] & 0xFF);
                    GameCanvas.announcedAwards[i] = GameCanvas.awards[i];
                    pos += 4;
                }
            }
        }
        catch (Exception ex) {}
    }

    /**
     * Writes the same big-endian layout that loadScores reads. Record 0 gets 14 ints (56 bytes)
     * and record 1 gets 11 ints (44 bytes).
     */
    public final void saveScores() {
        final byte[] bytes = new byte[GameCanvas.achievements.length * 4];
        for (int i = 0; i < GameCanvas.achievements.length; ++i) {
            bytes[i * 4 + 0] = (byte) (GameCanvas.achievements[i] >> 24 & 0xFF);
            bytes[i * 4 + 1] = (byte) (GameCanvas.achievements[i] >> 16 & 0xFF);
            bytes[i * 4 + 2] = (byte) (GameCanvas.achievements[i] >> 8 & 0xFF);
            bytes[i * 4 + 3] = (byte) (GameCanvas.achievements[i] & 0xFF);
        }
        this.resources.writeBytes(0, bytes, true);
        final byte[] choiceBytes = new byte[GameCanvas.awards.length * 4];
        for (int j = 0; j < GameCanvas.awards.length; ++j) {
            choiceBytes[j * 4 + 0] = (byte) (GameCanvas.awards[j] >> 24 & 0xFF);
            choiceBytes[j * 4 + 1] = (byte) (GameCanvas.awards[j] >> 16 & 0xFF);
            choiceBytes[j * 4 + 2] = (byte) (GameCanvas.awards[j] >> 8 & 0xFF);
            choiceBytes[j * 4 + 3] = (byte) (GameCanvas.awards[j] & 0xFF);
        }
        this.resources.writeBytes(1, choiceBytes, true);
    }

    public final void saveAll() {
        this.saveScores();
        this.clearGameInProgress();
    }

    /**
     * Fills slots 0, 3 and 6 from resources 192, 195 and 198. The animations array must already
     * exist.
     */
    public final void loadEnemies() throws IOException {
        GameCanvas.gradeAnimIndex = 3;
        for (int i = 0; i < 3; ++i) {
            GameCanvas.animations[i * 3] = Sprite.create(this, 192 + i * 3);
            GameCanvas.animations[i * 3].setFrame(0);
        }
        if (GameCanvas.gradeImages[1] == null) {
            GameCanvas.gradeImages[1] = Resources.loadImage(119);
        }
    }

    /**
     * The table holds 8 interleaved x,y pairs and then markX and markY, 18 ints in all.
     */
    public final void loadStageLayout(final int stage) {
        final int[] data = Resources.loadInts(172 + stage);
        int pos = 0;
        for (int i = 0; i < 8; ++i) {
            GameCanvas.cellXOffsets[i] = data[pos++];
            GameCanvas.cellYOffsets[i] = data[pos++];
        }
        GameCanvas.markX = data[pos++];
        GameCanvas.markY = data[pos];
    }

    /**
     * Table layout: four bonus values for slots 1 to 4, then spawn count, segment count and five
     * values that are scaled by 1000, 11 ints in all.
     */
    public final void loadStageParams(final int stageIndex) {
        final int[] data = Resources.loadInts(90 + stageIndex);
        int pos = 0;
        // Slot 0 is always zero and is not read from the table.
        GameCanvas.timeLimits[0] = 0;
        for (int i = 1; i < GameCanvas.timeLimits.length; ++i) {
            GameCanvas.timeLimits[i] = data[pos++];
        }
        GameCanvas.hitWindow = data[pos++];
        GameCanvas.markerCount = data[pos++];
        // Replaces the 25-entry array from the static block with one of exactly markerCount
        // entries.
        GameCanvas.stageMarkerDistances = new int[GameCanvas.markerCount];
        // Stored values are scaled by 1000, so 3 becomes 3000.
        GameCanvas.meterRange = data[pos++] * 1000;
        GameCanvas.barSpeed = data[pos++] * 1000;
        GameCanvas.minSpinSpeed = data[pos++] * 1000;
        GameCanvas.maxSpinSpeed = data[pos++] * 1000;
        GameCanvas.finalSpeed = data[pos] * 1000;
    }

    /**
     * Table layout: 12 x then 12 y values as two blocks, field width and height, a count
     * firstCurveLen with that many interleaved pairs, a count secondCurveLen with that many pairs,
     * 4 box x then 4 box y, 12 index/x/y triples, 2 key pairs and 3 icon pairs. That is
     * 82 + 2*(firstCurveLen + secondCurveLen) ints in total.
     */
    public final void loadStageData(final int stage) {
        final int[] data = Resources.loadInts(74 + stage);
        int pos = 0;
        for (int i = 0; i < 12; ++i) {
            GameCanvas.pathX[i] = data[pos];
            GameCanvas.pathY[i] = data[pos + 12];
            ++pos;
        }
        // Skip past the 12 y values read alongside the x values.
        pos += 12;
        GameCanvas.barLeftMargin = data[pos++];
        GameCanvas.barRightMargin = data[pos++];
        final int firstCurveLen = data[pos++];
        GameCanvas.curves[0] = new int[firstCurveLen];
        GameCanvas.curves[1] = new int[firstCurveLen];
        for (int j = 0; j < firstCurveLen; ++j) {
            GameCanvas.curves[0][j] = data[pos++];
            GameCanvas.curves[1][j] = data[pos++];
        }
        final int secondCurveLen = data[pos++];
        GameCanvas.curves[2] = new int[secondCurveLen];
        GameCanvas.curves[3] = new int[secondCurveLen];
        for (int k = 0; k < secondCurveLen; ++k) {
            GameCanvas.curves[2][k] = data[pos++];
            GameCanvas.curves[3][k] = data[pos++];
        }
        for (int l = 0; l < 4; ++l) {
            GameCanvas.moveImageX[l] = data[pos];
            GameCanvas.moveImageY[l] = data[pos + 4];
            ++pos;
        }
        // Skip the 4 box y values read alongside the x values.
        pos += 4;
        for (int badge = 0; badge < 12; ++badge) {
            GameCanvas.badgeIndex[badge] = data[pos++];
            GameCanvas.badgeX[badge] = data[pos++];
            GameCanvas.badgeY[badge] = data[pos++];
        }
        for (int key = 0; key < 2; ++key) {
            GameCanvas.splashX[key] = data[pos++];
            GameCanvas.splashY[key] = data[pos++];
        }
        for (int icon = 0; icon < 3; ++icon) {
            GameCanvas.iconX[icon] = data[pos++];
            GameCanvas.iconY[icon] = data[pos++];
        }
    }

    /**
     * Synchronized on this canvas, so only one thread draws the bars at a time.
     */
    public final synchronized void drawScreenSynchronized(final Graphics graphics, final int screen) {
        this.drawScreen(graphics, screen);
    }


	//-----------------------------------MAIN PAINT METHODS===========================================
	public final void drawScreen(Graphics graphics, int code) {
		if (holdLoadingScreen && timerActive) {
			drawLoadingScreen(graphics, 1, loadProgress);
		} else {
			if ((code & ~0xfff) == 536883200) {
				paintGame(graphics, code);
			} else if ((code & 0xf000f000) == 536879104 || code == 536875009) {
				drawMenu(graphics, code);
			} else {
				graphics.setClip(0, 0, 128, 160);
				if ((code & 0xf0000000) == 268435456 && (code & 0xf000) != 4096) {
					drawStatus(graphics, code);
				} else if ((code & 0xf000) == 4096) {
					// After 4000 ms the title image replaces the loading image and the image
					// reference is dropped. updateGame uses the same threshold before handling
					// this code.
					if (code == 536875012 && elapsedTime > 4000L) {
						paintImage(graphics, code, titleImage, true, -1);
						loadingImage = null;
						drawBlinker(graphics);
					} else {
						paintImage(graphics, code, loadingImage, true, -1);
						if (code != 536875012) {
							if (loadProgress <= 100) {
								graphics.setColor(16724787);
								// Fill width runs from 0 at progress 1 to 39 at progress 100,
								// matching the 39-wide outline drawn below. Above 100 the fill is
								// skipped entirely.
								graphics.fillRect(44, 140, (loadProgress - 1) * 40 / 100, 6);
							}
	
							graphics.setColor(0);
							graphics.drawRect(44, 140, 39, 5);
						}
					}
				} else if ((code & 0xf000) == 16384) {
					drawStatus(graphics, code);
				}
	
			}
		}
	}

	public final void refreshMenuPanel() {
		// The panel is rebuilt only once per menu change, and not while the timed wait is active.
		if (panelMenu != tick && !timerActive) {
			panelMenu = tick;
			int y = 85;
			if (tick == 200) {
				y = 57;
			}
			menuScroll = 0;
			scrollSpeed = 0;
			sprites[1] = new Panel(0, 160, 0, y, 300, 0, 20);
		}
	}

	private void selectSavedState() {
		setFlags(4097);
	}

	private void selectNewState() {
		setFlags(4104);
	}

	//===========================IMPLEMENTATION OF GAMELOOP==================================
	public final synchronized void updateGame(long delta, int screen, long held, long pressed) {
		fpsCounter++;
		if (System.currentTimeMillis() > fpsWindowStart + 1000L) {
			fpsWindowStart = System.currentTimeMillis();
			fpsCounter = 0;
		}
	
		if (timerActive) {
			timerElapsed += delta;
			if (System.currentTimeMillis() > deadline) {
				timerActive = false;
			}
		}
	
		if (holdLoadingScreen) {
			// While the timed wait is active and neither key group that ends it is pressed, only
			// the palette fade advances and the rest of the frame is skipped. Any other case clears
			// both flags.
			if (timerActive && ((pressed & 0x100020L) <= 0L || (pressed & 1L) > 0L)) {
				stepPalette(delta); 
				return;
			}
	
			timerActive = false;
			holdLoadingScreen = false;
		}
	
		if (introStage == 1 && (screen & 0xf000) == 8192) {
			advanceIntro();
		}
	
		refreshMenuPanel();
		if (screen == 4097) {
			openMenu(0);
			nextPhase();
			return;
		} else if (screen == 4104) {
			openMenu(372);
			nextPhase();
			return;
		} else if (screen == 536875008) { 
			byte[] bytes;
			// A stored record 2 restores its text and leads to the saved state, otherwise the new
			// state.
			if ((bytes = resources.readBytes(2)) != null) {
				resources.text = new String(bytes); 
				resources.open();
				selectSavedState();
				return;
			} else {
				selectNewState();
				return;
			}
		}
	
		// Cases 8192, 12288 and 536883200 always return. 536879104 falls through to the code below
		// only when handleTick returns false.
		switch (screen & 0xf000f000) {
		case 8192: {
			if (stageLoaded) {
				startLoading(-3);
				return;
			}
			update(delta, screen, held, pressed);
			return;
		} case 12288: {
			update(delta, screen, held, pressed);
			if (!stageLoaded) { 
				startLoading(1);
			} else {
				nextPhase();
			}
	
			return;
		} case 536879104:
			updateObjects(delta);
			if(handleTick(delta, screen, held, pressed)) {
				return;
			}
			break;
		case 536883200: {
			soundCheckCounter++;
			// With soundCheckInterval at 10, the sound check runs on every 11th frame and only acts
			// when no sound is playing.
			if (soundCheckCounter > soundCheckInterval) {
				soundCheckCounter = 0;
				if (getCurrentSound() == -1) {
					playMusic();
				}
			}
		//update the current stage
		switch (screen & 0xfff) {
		case 1:
			updateRace(delta, screen, held, pressed);
			break;
		case 2:
			updateBars(delta, screen, held, pressed);
			break;
		case 3:
			updateRound(delta, screen, held, pressed);
			break;
		case 4:
			updateSequence(delta, screen, held, pressed);
			break;
		case 5:
			if (playerCount > 1) {
				updateMatchResults(delta, screen, held, pressed);
				break;
			}
	
			updateResults(delta, screen, held, pressed);
			break;
		case 6:
			updateTitle(delta, screen, held, pressed);
			break;
		}
	
		updateObjects(delta);
		tickTexts(delta);
		if (sprites[5] != null) {
			animations[gradeAnimIndex].update(delta); 
			// Three animations share one frame image (index / 3). Each animation is placed above
			// its panel by that image's height.
			animations[gradeAnimIndex].setPosition(sprites[5].x, sprites[5].y - gradeImages[gradeAnimIndex / 3].getHeight());
		}
	
		if (sprites[4] != null && bannerIndex != 1) {
			animations[bannerIndex].update(delta); 
			animations[bannerIndex].setPosition(sprites[4].x, sprites[4].y - bannerFrames[bannerSet][bannerIndex / 3].getHeight());
		}
			return;
		}
		}
	
		if (screen == 536875012) {
			// Nothing is updated for this code until 4000 ms have elapsed, the same point at which
			// drawScreen stops showing the loading image.
			if (elapsedTime > 4000L) {
				handleTick(delta, screen, held, pressed);
				updateObjects(delta);
				if (iconMenus) {
					processKeys(delta, screen, held, pressed);
				} else {
					update(delta, screen, held, pressed);
				}
			}
		} else if (iconMenus) {
			processKeys(delta, screen, held, pressed);
		} else {
			update(delta, screen, held, pressed);
		}
	}

	public final void processKeys(long delta, int screen, long held, long pressed) {
		if (screen == 4097) {
			update(delta, screen, held, pressed);
			return;
		}
		if (screen == 536875012) {
			if (elapsedTime > 4000L) {
				update(delta, screen, held, pressed);
				return;
			}
		} else if ((screen & 0xf000) == 8192 || screen == 536875009) {
			switch (screen & 0xf0000000) {
			case 0:
				nextPhase();
				return;
			case 268435456:
				return;
			case 536870912: {
				int y = 85;
				int slideDistance = 64;
				int slideTime = 300;
				if (tick == 200) {
					y = 57;
					slideDistance = 128;
					slideTime = 500;
				}
	
				int selectPressed = (pressed & 1L) == 0L && (pressed & 0x2000000L) == 0L ? 0 : 1;
				if ((pressed & 0x100020L) != 0L && (pressed & 1L) <= 0L || selectPressed != 0 && tick != 328) {
					if (selectPressed != 0) {
						// On menu 328 the select key is ignored.
						if (tick == 328) {
							return;
						}
	
						dispatchEvent(524288);
					} else {
						dispatchEvent(1048576);
					}
	
					// Menu 24 keeps its panel once it has been set up for it.
					if (tick == 24 && panelMenu == tick) {
						break;
					}
	
					int panelY = 85;
					if (tick == 200) {
						panelY = 57;
					}
	
					menuScroll = 0;
					scrollSpeed = 0;
					sprites[1] = new Panel(0, 160, 0, panelY, 300, 0, 20);
					return;
				}
	
				if ((pressed & 0x10010L) != 0L) {
					// Menu 76 ignores these keys; it is handled further below.
					if (tick == 76) {
						return;
					}
	
					// The new panel slides in from the side opposite the move. Menu 200 uses a
					// wider 128 offset and a slower 500 ms slide.
					sprites[1] = new Panel(-slideDistance, sprites[1].y, 0, y, slideTime, 0, 20);
					if (selection > 0) {
						selection--;
						return;
					}
	
					// Selection wraps: moving back from 0 goes to the last entry, bestTimes[2] -
					// 1, and moving past the last entry goes to 0.
					selection = bestTimes[2] - 1;
					return;
				}
	
				if ((pressed & 0x20040L) != 0L) {
					if (tick == 76) {
						return;
					}
	
					sprites[1] = new Panel(slideDistance, sprites[1].y, 0, y, slideTime, 0, 20);
					if (selection + 1 >= bestTimes[2]) {
						selection = 0;
						return;
					}
	
					selection++;
					return;
				}
	
				int menuType;
				if ((menuType = bestTimes[1] & 0xff) == 3 && tick != 76) {
					if (menuTextHeight > menuBoxHeight) {
						if ((held & 0x40004L) != 0L) {
							scrollSpeed++;
							// Scroll speed is held within -6..6 and decays by 2 toward 0 when no
							// scroll key is held. menuScroll has a floor of 0 here.
							if (scrollSpeed > 6) {
								scrollSpeed = 6;
							}
						} else if ((held & 0x80100L) != 0L) {
							scrollSpeed--;
							if (scrollSpeed < -6) {
								scrollSpeed = -6;
							}
						} else if (scrollSpeed > 0) {
							scrollSpeed -= 2;
							if (scrollSpeed < 0) {
								scrollSpeed = 0;
							}
						} else if (scrollSpeed < 0) {
							scrollSpeed += 2;
							if (scrollSpeed > 0) {
								scrollSpeed = 0;
							}
						}
	
						menuScroll -= scrollSpeed;
						if (menuScroll <= 0) {
							menuScroll = 0;
							return;
						}
					}
					break;
				}

				if (menuType == 3 && tick == 76) {
					if (!isGameInProgress()) {
						if ((pressed & 0x80100L) != 0L) {
							if (selection + 1 >= bestTimes[2]) {
								selection = 0;
							} else {
								selection++;
							}
						}
	
						if ((pressed & 0x40004L) != 0L) {
							if (selection > 0) {
								selection--;
								return;
							}
	
							selection = bestTimes[2] - 1;
						}
						break;
					}
	
					selection = bestTimes[2] - 1;
					return;
				}
				break;
			}
			default:
				break;
			}
			return;
		}

		if ((screen & 0xf000f000) == 12288) {
			pushEvent(43, 2, 0, 262472);
		}
	
		update(delta, screen, held, pressed);
	}

	//plays a cue and shows a text once per second of accumulated time
	public final void updateTimerCue(long delta, boolean startWait) {
		cueElapsed = (int) (cueElapsed + delta);
		if (cueElapsed >= nextCueAt) {
			nextCueAt += 1000;
			String text;
			// Below 1000 ms of accumulated time a short cue and text play. Later ticks reset
			// cueElapsed to 0 and switch to phase 3.
			if (cueElapsed < 1000) {
				text = getResourceString(377);
				playSound(41, false);
			} else {
	
				if (gameMode == 4) { 
					playSound(39, false);
				} else {
					playSound(48, false);
				}
	
				text = getResourceString(370);
				cueElapsed = 0;
				phase = 3;
				if (startWait) {
					startTimer(1000L);
				}
			}
	
			addText(text, 1, font, mainFontIndex, 64, 80, 1000, 0, 16776960, 4, 17);
		}
	}

	public final void completeLevel(long delta, int screen, long held, long pressed) {
		// With preset scores the stored score and time are kept and only clamped.
		if (!lockSlots) {
			scores[currentPlayer][screen & 0xfff] = resultPercent + bonusPercents[currentPlayer];
			bonuses[currentPlayer][screen & 0xfff] = displayCountdown;
		}
	
		//clamp the score to 0..100
		if (scores[currentPlayer][screen & 0xfff] < 0) {
			scores[currentPlayer][screen & 0xfff] = 0;
		}
	
		if (scores[currentPlayer][screen & 0xfff] > 100) {
			scores[currentPlayer][screen & 0xfff] = 100;
		}
		// A tour adds each event to the total in slot 0 (score 0-400, and the time left)
		if (tourMode) {
			scores[currentPlayer][0] += scores[currentPlayer][screen & 0xfff];
			bonuses[currentPlayer][0] += bonuses[currentPlayer][screen & 0xfff];
		}
	
		clearTexts();
	
		try {
			int grade = Resources.gradeFor(scores[currentPlayer][screen & 0xfff]);
			// Grade images load on first use. If loading fails, gradeAnimIndex stays unchanged.
			if (gradeImages[grade] == null) {
				gradeImages[grade] = Resources.loadImage(118 + grade);
			}
	
			gradeAnimIndex = grade * 3;
		} catch (Exception e) {}
	
		messageOpened = false;
		if (!tourMode) {
			sprites[2] = new Panel(-22, 100, 33, 60, 500, 300, 20);
			if (resultPercent == 0) {
				addText(new StringBuffer().append(getResourceString(371)).append(" ").append(resultPercent).append("%").toString(), 1, font, mainFontIndex, sprites[2].targetX + 11, sprites[2].targetY + 47 + 3, -1, 900, 16776960, 2, 17);
			}
	
			levelIconPanels[(screen & 0xfff) - 1] = new Panel(sprites[2].targetX + 11, 160 + iconHeight, sprites[2].targetX + 11, sprites[2].targetY + 47 + getLineHeight() + 10, 600, 600, 36);
		}
	
		// The sound depends on resultPercent: below 50, from 80 up, or anything in between.
		if (resultPercent < 50) {
			playSound(24, false);
		} else if (resultPercent >= 80) {
			playSound(25, false);
		} else {
			playSound(32, false);
		}
	
		//medal rank from the score
		if (scores[currentPlayer][gameMode] >= 98) {
		medals[currentPlayer][gameMode - 1] = 3;
		} else if (scores[currentPlayer][gameMode] >= 90) {
		medals[currentPlayer][gameMode - 1] = 2;
		} else if (scores[currentPlayer][gameMode] >= 80) {
		medals[currentPlayer][gameMode - 1] = 1;
		} else {
		medals[currentPlayer][gameMode - 1] = 0;
		}
	
		if (tourMode && medals[currentPlayer][gameMode - 1] > 0) {
			// There are three medal slots per level. For example, level 2 with rank 3 gives (2 -
			// 1) * 3 + 3 - 1 = 5.
			int medalSlot = (gameMode - 1) * 3 + medals[currentPlayer][gameMode - 1] - 1;
			int badge = badgeIndex[medalSlot];
			if (badgeImages[badge] == null) {
				try {
				badgeImages[badge] = Resources.loadImage(145 + badge);
				} catch (Exception e) {}
			}
	
			addText(getResourceString(349), 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 1, 17);
			medalBlinkTimer = -250;
			phase = 6;
			startTimer(3000L);
		} else {
			sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 700, 0, 36);
			phase = 7;
		}
	
		gradeShown = true;
	}

	public final void advanceLevel(long delta, int screen, long held, long pressed) {
		clearTexts();
		// After the last player of a multiplayer level, the leaderboard is shown instead of ending
		// the round.
		if (playerCount > 1 && currentPlayer == playerCount - 1) {
			layoutCards(screen);
		} else {
			if (tourMode) {
				if (!advanceTurn(screen)) {
					levelComplete();
				}
			} else {
				if (retryRequested) {
					retryRequested = false;
					gradeAnimIndex = 3;
					phase = 0;
	
				} else {
					levelComplete();
				}
			}
		}
	}

	public final void updateLeaderboard(long delta, int screen, long held, long pressed) {
		int levelIndex = screen & 0xfff;
		int doneCount = 0;
		switch (stepState) {
		case 0: { //fill the score bars
			for(int player = 0; player < playerCount; ++player) {
				if(resultPanels[player].state == 2) {
					if(!playerDone[player] && barFill[player] < scores[player][levelIndex] * 1000) {
						// Bars are scaled by 1000, so at 25 units per ms a bar fills 1% every 40
						// ms. A score of 60 (60000) takes 2400 ms and a full 100 takes 4000 ms.
						barFill[player] = (int) (barFill[player] + delta * 25L);
					}
					// doneCount is counted only on a frame where some bar has just filled, and
					// then it counts every finished player. So this is true only on the frame the
					// last bar fills, or when the confirm key is pressed outside the timed wait.
					if(!playerDone[player] && barFill[player] >= scores[player][levelIndex] * 1000) {
						playerDone[player] = true;
						barFill[player] = scores[player][levelIndex] * 1000;
						for(int other = 0; other < playerCount; ++other) {
							if(playerDone[other]) {
								doneCount++;
							}
						}
					}
				}
			}
			if(doneCount == playerCount || !timerActive && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
				clearTexts();
			for(int player = 0; player < playerCount; ++player) {
				resultPanels[player].complete();
			}
			for(int player = 0; player < playerCount; ++player) {
				playerDone[player] = true;
				barFill[player] = scores[player][levelIndex] * 1000;
			}
			for(int player = 0; player < playerCount; ++player) {
				addText(new StringBuffer().append("").append(scores[player][levelIndex]).append("%").toString(), 1, font, mainFontIndex, resultPanels[player].targetX + 11, resultPanels[player].targetY + 47 - 1, -1, 0, 16776960, 1, 17);
				addText(new StringBuffer().append("(").append(Resources.formatTime(bonuses[player][levelIndex])).append(")").toString(), 1, font, mainFontIndex, resultPanels[player].targetX + 11, resultPanels[player].targetY + 47 + getLineHeight() + 1 - 2, -1, 0, 16776960, 1, 17);
			}
			if(countLeaders(gameMode) > 1) {
				addText(getResourceString(406), 1, font, mainFontIndex, 64, resultPanels[0].targetY + 47 + 3 + 2 * getLineHeight(), -1, 500, 16776960, 2, 17);
			} else {
				lineBreak = getResourceString(316);
				// The winner is shown 1-based.
				addText(new StringBuffer().append(getResourceString(375)).append(" ").append(bestPlayer + 1).append(lineBreak).append(getResourceString(416)).toString(), 1, font, mainFontIndex, 64, resultPanels[0].targetY + 47 + 2 * getLineHeight(), -1, 500, 16776960, 2, 17);
			}
			startTimer(300L);
			stepState = 1;
		}
		break;
		}
		case 1: {
			if(!timerActive && (pressed & 0x100020L) > 0L) {
				for(int player = 0; player < playerCount; ++player) {
					// Cards leave one after another, 100 ms apart per player.
					resultPanels[player].exit(300, 100 + player * 100);
				}
				levelIconPanels[levelIndex - 1].exit(200, 0);
				stepState = 2;
				startTimer(500L);
			}
			break;
		}
		case 2: {
			if ((!timerActive || (pressed & 0x100020L) > 0L) && !advanceTurn(screen)) {
				levelComplete();
			}
			break;
		}
		}

	}

	public final void layoutCards(int screen) {
		clearTexts();
		int targetX = sprites[3].targetX;
		int targetY = sprites[3].targetY;
		sprites[3] = new Panel(targetX, targetY, 0, 0, 1000, 0, 20);

		for (int slot = 1; slot < playerCount + 1; slot++) {
			// Cards are 22 wide and spread symmetrically around x = 64. With 2 players, slot 1
			// gets 64 - 33 - 11 = 20 and slot 2 gets 64 + 33 - 11 = 86. The division by
			// playerCount - 1 means this needs at least two players; advanceLevel only calls it
			// when playerCount > 1.
			int cardX = 64 + (slot - (playerCount + 1 - slot)) * Math.min(playerCount, 3) * 22 * 3 / 4 / (playerCount - 1) - 11;
			int startX = -22; //second half of the cards slides in from the right
			// This reads as slot > ((playerCount + 1) >> 1), because >> binds tighter than >. With
			// 3 players only slot 3 enters from the right.
			if (slot > playerCount + 1 >> 1) {
				startX = 150;
			}

			resultPanels[slot - 1] = new Panel(startX, 42, cardX, 42, 700, 500 + slot * 250, 20);
		}

		levelIconPanels[(screen & 0xfff) - 1] = new Panel(128, 3, 128 - iconWidth, 3, 300, 600, 20);
		bestPlayer = findBestPlayer(screen & 0xfff);
		// The whole arrays of 5 are reset, not just the entries for active players.
		for (int k = 0; k < playerDone.length; ++k) {
			playerDone[k] = false;
		}

		for (int k = 0; k < barFill.length; k++) {
			barFill[k] = 0;
		}

		stepState = 0;
		phase = 8;
	}

	/**
	 * Both loops use a strict >, so among equal values the lowest player index is kept. For
	 * example, scores 80, 90, 90 with remaining times 5000, 3000, 7000 give player 2.
	 */
	public static final int findBestPlayer(int level) { //highest score wins, ties go to the highest remaining time
		int bestPlayer = -1;
		int bestScore = -1;
		int[] tiedScores = new int[playerCount];
		int[] tiedPlayers = new int[playerCount];
		int tieCount = 0;
		for (int p = 0; p < tiedScores.length; p++) {
			tiedScores[p] = -1;
			tiedPlayers[p] = -1;
		}
		for (int p = 0; p < playerCount; p++) {
			if (scores[p][level] > bestScore) {
				bestScore = scores[p][level];
				bestPlayer = p;
			}
		}
		tiedScores[0] = bestScore;
		tiedPlayers[0] = bestPlayer;
		tieCount++;
		for (int p = 0; p < playerCount; p++) {
			if (p != bestPlayer && scores[p][level] == bestScore) {
				tiedScores[tieCount] = scores[p][level];
				tiedPlayers[tieCount] = p;
				tieCount++;
			}
		}

		int winner;
		if (tieCount > 1) {
			int bestBonusPlayer = -1;
			int bestBonus = -1;
			for (int t = 0; t < tieCount; t++) {
				if (bonuses[tiedPlayers[t]][level] > bestBonus) {
					bestBonus = bonuses[tiedPlayers[t]][level];
					bestBonusPlayer = tiedPlayers[t];
				}
			}
			winner = bestBonusPlayer;
		} else {
			winner = bestPlayer;
		}
		return winner;
	}

	/**
	 * Returns false only on level 5, which tells the caller to end the round. Otherwise it either
	 * moves to the next player, or after the last player resets to player 0 and starts the next
	 * level.
	 */
	public final boolean advanceTurn(int screen) {
		boolean result = true;
		if (gameMode == 5) {
			result = false;
		} else if (playerCount == 1 || currentPlayer == playerCount - 1) {
			currentPlayer = 0;
			gameMode++;
			phase = 0;
			cueCounter = 0;
			stageLoaded = false;
			setMode(gameMode);
		} else {
			gradeAnimIndex = 3;
			currentPlayer++;
			phase = 0;
		}

		return result;
	}

	/**
	 * Returns false only when the time runs out on a level other than 4. Level 4 can instead show
	 * one of the final messages and keep returning true.
	 */
	public final boolean tickCountdown(long delta) {
		countdown -= (int) delta;
		displayCountdown = countdown;
		// The countdown is floored at 0, so the displayed time never goes negative.
		if (countdown <= 0) {
			displayCountdown = 0;
			countdown = 0;
			if (gameMode != 4) {
				if (gameMode == 2) {
					setResultPercent(resultPercent * barTarget / 100000);
				}

				addText(new StringBuffer().append(getResourceString(372)).append(lineBreak).toString(), 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 2, 17);
				phase = 4;
				startTimer(2500L);
				return false;
			}

			if (reelStage == 0 && !rowsOver) {
				showFinalMessage();
				return true;
			}

			if (reelStage == 2 && !finalSpinOver) {
				lineBreak = getResourceString(316);
				promptText = getResourceString(317);
				setResultPercent(resultPercent >> 1);
				addText(new StringBuffer().append(getResourceString(372)).append(lineBreak).append(promptText).toString(), 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 2, 17);
				finalSpinOver = true;
				finished = false;
				startTimer(1000L);
				return true;
			}
		}

		return true;
	}

	public final void showFinalMessage() {
		addText(getResourceString(401), 1, font, mainFontIndex, 64, 80, 2000, 0, 16776960, 4, 17);
		addText(getResourceString(370), 1, font, mainFontIndex, 64, 80, 1000, 20, 16776960, 4, 17);
		rowsOver = true;
		finished = false;
		startTimer(2000L);
	}

	/**
	 * The loops assume at least 11 sprites, 5 intro panels, 5 result panels and 4 slots. Result and
	 * slot panels that reach state 6 are dropped after their update.
	 */
	public final void updateObjects(long delta) {  //calls the tick functions for global objects
		if (sprites != null) {
			for (int i = 0; i < 11; i++) {
				if (sprites[i] != null) {
					sprites[i].update(delta);
				}
			}
		}

		if (introPanels != null) {
			for (int i = 0; i < 5; i++) {
				if (introPanels[i] != null) {
					introPanels[i].update(delta);
				}
			}
		}

		if (resultPanels != null) {
			for (int i = 0; i < 5; i++) {
				if (resultPanels[i] != null) {
					resultPanels[i].update(delta);
					if (resultPanels[i].state == 6) {
						resultPanels[i] = null;
					}
				}
			}
		}

		if (levelIconPanels != null) {
			for (int i = 0; i < 4; i++) {
				if (levelIconPanels[i] != null) {
					levelIconPanels[i].update(delta);
					if (levelIconPanels[i].state == 6) {
						levelIconPanels[i] = null;
					}
				}
			}
		}

		restartTickClock();
	}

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
            textFontIndex = new int[10];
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
        // undoes; when all ten slots are active the text is dropped with no error.
        while (id < 10 && textActive[id++]) {}
        if (id == 10 && textActive[9]) return;
        id--;
        textActive[id] = true;
        textVisible[id] = delay <= 0;
        textFontIndex[id] = size;
        textMode[id] = mode;
        textFlags[id] = flags;
        // Positions are kept in fixed point with 10 fractional bits (1024 units per pixel), so the
        // rising effect can move text by less than a pixel per tick; drawTextList shifts right by
        // 10 to get pixels back.
        textX[id] = x << 10;
        textY[id] = (y) << 10;
        textColor[id] = color;
        textEffect[id] = effect;
        textElapsed[id] = 0L;
        textDuration[id] = duration;
        textDelay[id] = delay;
        textFonts[id] = font;
        textLines[id] = Resources.splitLines(text);
        int maxWidth = 0;
        if (mode == 0) {
            for (int i = 0; i < textLines[id].length; i++) {
                if ((font.stringWidth(textLines[id][i])) >= maxWidth) {
                    maxWidth = font.stringWidth(textLines[id][i]);
                }
            }
            textWidth[id] = maxWidth;
            textHeight[id] = font.getHeight();
        } else {
            for (int i = 0; i < textLines[id].length; i++) {
                if ((measureText(size, textLines[id][i])) >= maxWidth) {
                    maxWidth = measureText(size, textLines[id][i]);
                }
            }
            // The extra pixel covers the one-pixel offset that drawTextList adds when drawing this
            // mode.
            textWidth[id] = maxWidth + 1;
            textHeight[id] = getLineHeight();
            // Bit 2 is Graphics.VCENTER and bit 32 is Graphics.BOTTOM. Multi-line text is shifted
            // up by half, or all, of the extra lines' height, e.g. 3 lines of 12 px move up 12 px
            // when centred and 24 px when bottom-aligned.
            if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
                textY[id] = (y - ((textHeight[id] * (textLines[id].length - 1)) >> 1)) << 10;
            }
            if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM) {
                textY[id] -= (textHeight[id] * (textLines[id].length - 1)) << 10;
            }
        }
        restartTickClock();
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
                    textVisible[i] = true;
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
                           drawText(g, textFontIndex[id], textLines[id][j], (textX[id] >> 10) + 1, (textY[id] >> 10) + y + 1, textFlags[id]); // 10 - precision!!!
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
        textX[id] = x << 10;
        textY[id] = (y) << 10;
        if ((textFlags[id] & Graphics.VCENTER) == Graphics.VCENTER) 
            textY[id] = (y - ((textHeight[id] * (textLines[id].length - 1)) >> 1)) << 10;
        if ((textFlags[id] & Graphics.BOTTOM) == Graphics.BOTTOM) 
            textY[id] -= (textHeight[id] * (textLines[id].length - 1)) << 10;        
    }

    public static final void setResultPercent(int value) {
        resultPercent = value;
        // Clamps to 0..100, e.g. 150 becomes 100 and -5 becomes 0.
        resultPercent = Math.max(0, Math.min(100, resultPercent));
    }

    public static final void scrollContent(long keys) {
        // Scrolls 2 px per call only when textBoxState is 2 and no delay runs, and the 0x40004 bits
        // take precedence over 0x80100.
        if (!timerActive && textBoxState == 2) {
            if ((keys & 0x40004L) > 0L) {
                scrollOffset -= 2;
                if (scrollOffset < 0) {
                    scrollOffset = 0;
                    return;
                }
            } else if ((keys & 0x80100L) > 0L) {
                scrollOffset += 2;
                // The offset is kept between 0 and contentHeight - textBoxHeight.
                if (scrollOffset > contentHeight - textBoxHeight) {
                    scrollOffset = contentHeight - textBoxHeight;
                }
            }
        }
    }

    // Results screen: grades, bars, comments and name entry
    public final void updateResults(long delta, int screen, long held, long pressed) {
        blinkTimer = (int) (blinkTimer + delta);
        // Toggles blinkOn roughly every 200 ms.
        if (blinkTimer > 200) {
            blinkTimer = 0;
            blinkOn = !blinkOn;
        }
        animTime = (int) (animTime + delta);
        scrollContent(held);
        switch (cueCounter) {
            case 0:
                finishRound(screen);
                sprites[3] = new Panel(0, 160, 0, 127, 600, 0, 20);
                clearTexts();
                lineBreak = getResourceString(316);
                promptText = getResourceString(317);
                // Anchor 17 is Graphics.HCENTER | TOP, and the block is raised by half a line so
                // it sits centred on y = 80.
                addText(new StringBuffer().append(getResourceString(441)).append(lineBreak).append(promptText).toString(), 1, font,
                        mainFontIndex, 64, 80 - (getLineHeight() >> 1), -1, 1000, 16776960, 2, 17);
                bonusEarned = false;
                // Integer division needs a raw score of at least 392: 391 / 4 is 97.
                if (scores[currentPlayer][0] / 4 >= 98) {
                    bonusEarned = true;
                }
                cueCounter = 1;
                return;
            case 1:
                // Confirm counts only while no delay runs and bit 1 is not pressed along with it.
                if (!timerActive && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
                    clearTexts();
                    int found = 0;
                    awardIndex = -1;
                    for (int k = 0; k < awards.length; k++) {
                        if (awards[k] != announcedAwards[k]) {
                            found = 1;
                            awardIndex = k;
                            break;
                        }
                    }
                    if (found != 0) {
                        cueCounter = 2;
                    } else {
                        cueCounter = 5;
                    }
                    return;
                }
                break;
            case 2:
                {
                    awardLevel = awards[awardIndex];
                    sprites[7] = new Panel(128 + (awardFrames[awardLevel].getWidth() >> 1), 80, 64, 80, 700, 0, 3);
                    sprites[8] = new Panel(64, 0 - getLineHeight() * 2, 64, 4, 700, 0, 17);
                    addText(new StringBuffer().append("").append(getResourceString(443)).append(lineBreak)
                                    .append(getResourceString(451 + awardIndex)).toString(),
                            1, font, mainFontIndex, sprites[8].startX, sprites[8].startY, -1, 0, 16776960, 1, sprites[8].anchor);
                    startTimer(3000L);
                    cueCounter = 3;
                    return;
                }
            case 3:
                moveText(sprites[8].x, sprites[8].y);
                // Stays while the delay runs unless confirm is pressed without bit 1.
                if (timerActive && ((pressed & 0x100020L) <= 0L || (pressed & 1L) > 0L)) {
                    break;
                }
                cueCounter = 4;
                sprites[7].finish();
                sprites[7].moveTo(300, 0, 0 - (awardFrames[awardLevel].getWidth() >> 1), 80);
                sprites[8].leave(250, 0);
                startTimer(300L);
                return;
            case 4:
                moveText(sprites[8].x, sprites[8].y);
                if (!timerActive) {
                    clearTexts();
                    sprites[8] = null;
                    sprites[7] = null;
                    int found = 0;
                    // The search goes on after the option just announced, so each changed option
                    // is announced once, in index order.
                    for (int k = awardIndex + 1; k < awards.length; k++) {
                        if (awards[k] != announcedAwards[k]) {
                            found = 1;
                            cueCounter = 2;
                            awardIndex = k;
                            break;
                        }
                    }
                    if (found != 0) {
                        cueCounter = 2;
                    } else {
                        cueCounter = 5;
                    }
                    return;
                }
                break;
            case 5:
                clearTexts();
                for (int slot = 1; slot < 5; slot++) {
                    // 2 * slot - 5 gives -3, -1, 1, 3 for slots 1 to 4, and truncating integer
                    // maths places the bar left edges at 4, 37, 69 and 102. The label centre is at
                    // barX + 11.
                    int barX = 64 + (slot - (5 - slot)) * 22 * 3 / 4 * 2 / 2 - 11;
                    // Each bar starts 250 ms after the previous one, so the bars drop in one after
                    // another.
                    resultPanels[slot] = new Panel(barX, -47, barX, 4, 500, slot * 250, 20);
                    int labelX = 0 - iconWidth;
                    // Labels for slots 1 and 2 slide in from the left edge, and those for 3 and 4
                    // from the right.
                    if (slot > 2) {
                        labelX = 128 + iconWidth;
                    }
                    levelIconPanels[slot - 1] = new Panel(labelX, 65, barX + 11, 65, 500, slot * 250, 36);
                }
                // Copying the choices into announcedAwards keeps states 1 and 4 from announcing the
                // same change again.
                for (int k = 0; k < awards.length; k++) {
                    announcedAwards[k] = awards[k];
                }
                cueCounter = 6;
                return;
            case 6:
                for (int n = 1; n < 5; n++) {
                    if (resultPanels[n].state == 2) {
                        if (!playerDone[n] && barFill[n] < scores[currentPlayer][n] * 1000) {
                            // Fill is the percentage times 1000, growing by 25 per ms, so a full
                            // 100% bar takes 4000 ms and a 60% bar takes 2400 ms.
                            barFill[n] = (int) (barFill[n] + delta * 25L);
                        }
                        if (!playerDone[n] && barFill[n] >= scores[currentPlayer][n] * 1000) {
                            playerDone[n] = true;
                            // Clamped to the exact target so that an overshooting tick doesn't
                            // leave the bar past its score.
                            barFill[n] = scores[currentPlayer][n] * 1000;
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
                                    addText(new StringBuffer().append("").append(scores[currentPlayer][m]).append("%").toString(), 1, font,
                                            mainFontIndex, resultPanels[m].endX + 11, resultPanels[m].endY + 47 + 3, -1, 0, 16776960, 1, 17);
                                }
                                startTimer(2000L);
                                cueCounter = 7;
                            }
                        }
                    }
                }
                if (!timerActive && (pressed & 0x100020L) > 0L) {
                    startTimer(0L);
                    cueCounter = 7;
                    return;
                }
                break;
            case 7:
                // The same as waiting with no confirm press: the screen holds while a delay runs,
                // and a confirm press cuts the delay short.
                if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                // Skipping and finishing normally both end in the same layout: full bars, finished
                // panels and every label shown.
                for (int n = 1; n < 5; n++) {
                    barFill[n] = scores[currentPlayer][n] * 1000;
                }
                for (int n = 1; n < 5; n++) {
                    levelIconPanels[n - 1].finish();
                    resultPanels[n].finish();
                }
                clearTexts();
                for (int n = 1; n < 5; n++) {
                    addText(new StringBuffer().append("").append(scores[currentPlayer][n]).append("%").toString(), 1, font, mainFontIndex,
                            resultPanels[n].endX + 11, resultPanels[n].endY + 47 + 3, -1, 0, 16776960, 1, 17);
                }
                addText(getResourceString(373), 1, font, mainFontIndex, 64, 70, -1, 0, 16776960, 2, 17);
                addText(new StringBuffer().append(Resources.formatPercent(scores[currentPlayer][0])).append("%").toString(), 1, numberFont,
                        numberFontIndex, 64, 82, -1, 0, 16776960, 2, 17);
                addText(new StringBuffer().append(getResourceString(374)).append(" ").append(Resources.formatTime(bonuses[currentPlayer][0]))
                        .toString(), 1, font, mainFontIndex, 64, 95, -1, 0, 16776960, 2, 17);
                cueCounter = 8;
                return;
            case 8:
                if (!timerActive && (pressed & 0x100020L) > 0L) {
                    clearTexts();
                    for (int slot = 1; slot < 5; slot++) {
                        if (resultPanels[slot] != null) {
                            resultPanels[slot].leave(250, slot * 150 - 150);
                        }
                        if (levelIconPanels[slot - 1] != null) {
                            levelIconPanels[slot - 1].leave(250, (slot - 1) * 150);
                        }
                    }
                    sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 700, 700, 36);
                    sprites[4] = new Panel(-bannerFrames[bannerSet][bannerIndex / 3].getWidth(), baseY + 40,
                            -bannerFrames[bannerSet][bannerIndex / 3].getWidth() / 4, baseY, 700, 300, 36);
                    cueCounter = 9;
                    startTimer(2000L);
                    return;
                }
                break;
            case 9:
                if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                clearTexts();
                sprites[4].finish();
                sprites[5].finish();
                sprites[6] = new Panel(0, 122, 0, 25, 750, 1000, 36);
                startTimer(1500L);
                playSound(49, false);
                cueCounter = 10;
                return;
            case 10:
                if (!timerActive && sprites[6] != null && sprites[6].y == sprites[6].endY) {
                    int grade;
                    if ((grade = Resources.gradeFor(scores[currentPlayer][0] / 4)) != 1) {
                        // If a load throws, the index assignments after it are skipped, so the
                        // previous grade's images and indices stay in use instead of failing the
                        // screen.
                        try {
                            if (bannerFrames[bannerSet][grade] == null) {
                                bannerFrames[bannerSet][grade] = Resources.loadImage(121 + bannerSet * 3 + grade);
                            }
                            // gradeAnimIndex below uses grade * 3 so that dividing by 3 also gives
                            // the grade.
                            bannerIndex = grade * 3 + bannerSet + 1;
                            if (gradeImages[grade] == null) {
                                gradeImages[grade] = Resources.loadImage(118 + grade);
                            }
                            gradeAnimIndex = grade * 3;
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
                        sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 0, 0, 36);
                        sprites[5].finish();
                    }
                    clearTexts();
                    waiting = false;
                    startTimer(2000L);
                    cueCounter = 11;
                    return;
                }
                break;
            case 11:
                if (!waiting && sprites[5].state == 2) {
                    clearTexts();
                    int textId = 350 + Resources.gradeOffset(scores[currentPlayer][0] / 4);
                    if (bonusEarned) {
                        // A perfect score uses text 354 whatever the grade offset is.
                        textId = 354;
                    }
                    openTextBox(getResourceString(textId), 10, getLineHeight() * 2, 1);
                    waiting = true;
                    startTimer(1000L);
                }
                if (!timerActive && (pressed & 0x100020L) > 0L) {
                    // The first confirm press only completes the sliding panel, and a second one
                    // moves on.
                    if (sprites[5].state < 2) {
                        sprites[5].finish();
                        return;
                    }
                    // A perfect score skips the grade comment in state 12 and goes to state 17.
                    if (bonusEarned) {
                        cueCounter = 17;
                    } else {
                        cueCounter = 12;
                    }
                    waiting = false;
                    return;
                }
                break;
            case 12:
                if (!waiting && sprites[5].state == 2) {
                    clearTexts();
                    openTextBox(getResourceString(360 + Resources.gradeOffset(scores[currentPlayer][0] / 4)), 10, getLineHeight() * 2, 2);
                    waiting = true;
                    startTimer(1000L);
                }
                if (!timerActive && (pressed & 0x100020L) > 0L) {
                    if (sprites[4].state < 2) {
                        sprites[4].finish();
                        return;
                    }
                    waiting = false;
                    clearTexts();
                    if (sprites[5] != null) {
                        sprites[5].leave(350, 0);
                    }
                    if (sprites[4] != null) {
                        sprites[4].leave(350, 200);
                    }
                    startTimer(500L);
                    addText(new StringBuffer().append(promptText).append(lineBreak).append(getResourceString(424)).toString(), 1, font,
                            mainFontIndex, 64, 95 - getLineHeight(), -1, 1000, 16776960, 1, 17);
                    cueCounter = 13;
                    return;
                }
                break;
            case 13:
                cueCycleTime = (int) (cueCycleTime + delta);
                activeSprite.update(delta);
                // The cycle lasts 600 ms: one sound in the first 350 ms, guarded by soundPlayed,
                // then the guard is reset, and at 600 ms the cycle and the animation frame
                // restart.
                if (cueCycleTime < 350) {
                    if (!soundPlayed) {
                        // A perfect score always plays sound 33, while other scores pick 33 plus
                        // Resources.random(4).
                        if (bonusEarned) {
                            randomPick = 0;
                        } else {
                            randomPick = Resources.random(4);
                        }
                        playSound(33 + randomPick, false);
                    }
                    soundPlayed = true;
                } else if (cueCycleTime < 600) {
                    soundPlayed = false;
                } else if (cueCycleTime >= 600) {
                    cueCycleTime = 0;
                    activeSprite.setFrame(0);
                }
                if (!timerActive && (pressed & 0x100020L) > 0L) {
                    clearTexts();
                    nameEntered = false;
                    if (sprites[6] != null) {
                        sprites[6].leave(900, 0);
                    }
                    startTimer(1200L);
                    waiting = false;
                    cueCounter = 14;
                    return;
                }
                break;
            case 14:
                if (!timerActive) {
                    // Name entry is offered only when findRank places the score in table
                    // courseIndex.
                    if (resources.findRank(courseIndex, packScore(0)[0]) != -1) {
                        cueCounter = 15;
                        return;
                    }
                    cueCounter = 16;
                    return;
                }
                break;
            case 15:
                // These use held keys, and the 120 ms delay acts as auto-repeat while a direction
                // stays down.
                if (!timerActive && (held & 0x40004L) > 0L) {
                    cursorIndex2--;
                    // The letter cursor wraps at both ends of the alphabet.
                    if (cursorIndex2 < 0) {
                        cursorIndex2 = alphabet.length() - 1;
                    }
                    startTimer(120L);
                } else if (!timerActive && (held & 0x80100L) > 0L) {
                    cursorIndex2++;
                    if (cursorIndex2 > alphabet.length() - 1) {
                        cursorIndex2 = 0;
                    }
                    startTimer(120L);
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
                displayText = new StringBuffer().append(prefix).append(lineBreak).append(enteredName).toString();
                // While fewer than three letters are entered, the letter under the cursor is shown
                // after the name.
                if (enteredName.length() < 3) {
                    displayText = new StringBuffer().append(displayText).append(alphabet.substring(cursorIndex2, cursorIndex2 + 1)).toString();
                } else if (enteredName.length() == 0) {
                    displayText = new StringBuffer().append(displayText).append(" ").toString();
                }
                if (nameComplete) {
                    resources.saveScore(courseIndex, enteredName, packScore(currentPlayer));
                    recordCourse = courseIndex;
                    nameEntered = true;
                    cueCounter = 16;
                    if (sprites[3] != null) {
                        sprites[3].leave(300, 0);
                    }
                    saveScores();
                    startTimer(300L);
                    return;
                }
                break;
            case 16:
                if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L)) {
                    break;
                }
                // State 6 is set on sprites[3] before control passes to the next scene.
                sprites[3].state = 6;
                advanceLevel(delta, screen, held, pressed);
                break;
            case 17:
                if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L)) {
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
                openTextBox(getResourceString(355), 10, getLineHeight() * 2, 0);
                waiting = true;
                startTimer(500L);
                addText(new StringBuffer().append(promptText).append(lineBreak).append(getResourceString(424)).toString(), 1, font,
                        mainFontIndex, 64, 95 - getLineHeight(), -1, 1000, 16776960, 1, 17);
                cueCounter = 13;
                return;
            default:
                break;
        }
    }

  public final void updateMatchResults(long delta, int screen, long held, long pressed) {
    blinkTimer += delta;
    // Toggles blinkOn each time more than 200 of delta has built up.
    if ((blinkTimer) > 200) {
      blinkTimer = 0;
      blinkOn = !blinkOn;
    }
    animTime += delta;
    scrollContent(held);

    // cueCounter steps through the results sequence: 0 setup, 1 wait, 5–7 score bars, 8–12 reward
    // panels, 13 animation loop, 14–15 name entry, 16 leave, 17 bonus text.
    switch (cueCounter) {
      case 0: {
        {
          finishMatch(screen);
          // With one player the colour of slot 0 is used, regardless of bestPlayer.
          applyColor(colorIdx[playerCount > 1 ? bestPlayer : 0]);
          sprites[3] = new Panel(0, 160, 0, 127, 600,
              0, 20);

          clearTexts();
          lineBreak = getResourceString(316);
          promptText = getResourceString(317);
          addText( getResourceString(441) + lineBreak + promptText, 1,
                  font, mainFontIndex,
                  64, 80 - (getLineHeight()>>1), -1,
                  1000, 0xffff00, 2, Graphics.TOP | Graphics.HCENTER);

          bonusEarned = false;
          // Integer division, so a score of 392 or more earns the bonus route (case 17 instead of
          // 12).
          if ((scores[currentPlayer][0]/4) >= 98) {
            bonusEarned = true;
          }
        }
        cueCounter = 1;
        break;
      }
      case 1: {

        // Bit 0 of pressed being set blocks the advance even when a 0x100020 bit is present.
        if (timerActive == false && (pressed & 0x100020L) > 0 && (pressed & 1L) <= 0) {
          clearTexts();
          cueCounter = 5;
        }

        break;
      }
      case 5: {
        clearTexts();
        for (int p = 1; p<playerCount+1; p++) {
          // Spreads badges symmetrically around x = 64, shifted 11 left. For 2 players, p = 1
          // gives 64 - 33 - 11 = 20 and p = 2 gives 64 + 33 - 11 = 86.
          int barX = 64 + (p - (playerCount+1-p))*Math.min(playerCount, 3)*22*3/4/(playerCount-1)  -11;
          int startX = -22;
          // The later half of the players gets 150 instead of -22.
          if (p > (playerCount+1)>>1) {
            startX = 160-10;
          }
          resultPanels[p] = new Panel(startX, 4, barX
              , 4, 700, 0+p*250, 20);
        }

        cueCounter = 6;
        break;
      }
      case 6: {
        int doneCount = 0;
        for (int p = 1; p<playerCount+1; p++) {
          if (resultPanels[p].state == 2) {
            // Bar targets are score * 1000 / 4 and grow by delta * 25 per tick. For example, score 8
            // gives 2000, reached after 80 of delta. On reaching the target the bar is clamped so it
            // never overshoots.
            if (!playerDone[p] && barFill[p] < (scores[p-1][0]*1000/4)) {
              barFill[p] += delta * 25L;
            }
            if (!playerDone[p]&& barFill[p] >= (scores[p-1][0]*1000/4)) {
              playerDone[p] = true;
              barFill[p] = (scores[p-1][0]*1000/4);
              // Counted afresh, as two bars can fill in the same tick.
              doneCount = 0;
              for (int i = 1; i<5; i++) {
                if (playerDone[i]) {
                  doneCount += 1;
                }
              }
              // Once every player's bar is full, fade and jump to 7, ending this tick early.
              if (doneCount == playerCount) {
                startTimer(200);
                cueCounter = 7;
                return;
              }

            }
          }
        }
        // The 0x100020 bits of pressed skip the fill; case 7 then sets every bar to its final value.
        if (timerActive == false && (pressed & 0x100020L) > 0) {
          startTimer(0);
          cueCounter = 7;
          break;
        }

        break;
      }
      case 7: {
        // This simplifies to "timerActive && no 0x100020 bit in pressed": while timerActive is set
        // the step waits for that release, otherwise it proceeds at once. The same test guards
        // cases 9, 11, 12, 16 and 17.
        if (timerActive == true && (timerActive == false || (pressed & 0x100020L) > 0) == false) {
          break;
        }
        for (int p = 1; p<playerCount+1; p++) {
          barFill[p] = (scores[p-1][0]*1000/4);
        }
        for (int p = 1; p<playerCount+1; p++) {
          resultPanels[p].skip();
        }

        clearTexts();
        for (int p = 1; p<playerCount+1; p++) {
          addText("" + Resources.formatPercent(scores[p - 1][0]), 1,
                  font, mainFontIndex,
                  resultPanels[p].x + 11,
                  resultPanels[p].y + 47 + 3,
                  -1, 0, 0xffff00, 1,
                  Graphics.TOP | Graphics.HCENTER);
          addText("%" + lineBreak + "(" +
                  Resources.formatTime(bonuses[p-1][0]) + ")",
                  1,
                  font, mainFontIndex,
                  resultPanels[p].x + 11,
                  resultPanels[p].y + 47 - 1 + 11,
                  -1, 0, 0xffff00, 1,
                  Graphics.TOP | Graphics.HCENTER);
        }
        addText(getResourceString(375) + " " +
            (bestPlayer + 1)+ lineBreak + getResourceString(418) + lineBreak +
            getResourceString(419),
            1,
            font, mainFontIndex,
            64, 80, -1, 0,
            0xffff00, 2, Graphics.TOP | Graphics.HCENTER);

        cueCounter = 8;

        break;
      }

      case 8: {
        if (timerActive == false && (pressed & 0x100020L) > 0) {
          clearTexts();
          for (int p = 1; p<playerCount+1; p++) {
            if (resultPanels[p] != null) {
              resultPanels[p].slideOut(250,0);
            }
          }

          sprites[5] = new Panel(128,
              baseY+40,
              128 - gradeImages[gradeAnimIndex/3].getWidth() * 3 / 4,
              baseY, 700, 700, 36);

          sprites[4] = new Panel( - bannerFrames[bannerSet][bannerIndex/3].
                                 getWidth(),
                                 baseY+40,
                                 -
                                 bannerFrames[bannerSet][bannerIndex/3].getWidth() /
                                 4,
                                 baseY,
                                 700, 300, 36);
          cueCounter = 9;
          startTimer(2000);

        }
        break;
      }
      case 9: {
        if (timerActive == true && (timerActive == false || (pressed & 0x100020L) > 0) == false) {
          break;
        }
        clearTexts();
        if (sprites[4] != null) {
          sprites[4].skip();
        }
        if (sprites[5] != null) {
          sprites[5].skip();
        }
        sprites[6] = new Panel(0,
                               122,
                               0,
                               125 - 100, 750, 1000, 36);

        startTimer(1500);
        playSound(49, false);
        cueCounter = 10;
        break;
      }
      case 10: {
        if (timerActive == false && sprites[6] != null) {
          int percent = scores[bestPlayer][0] / 4;
          int grade = 0;
          // A grade of 1 keeps the images and panels already built in case 8. A load failure is
          // swallowed and leaves the earlier image in place.
          if ( (grade = Resources.gradeFor(percent)) != 1) {
            try {
              if (bannerFrames[bannerSet][grade] == null) {
                bannerFrames[bannerSet][grade] = Resources.loadImage(121 + bannerSet * 3 + grade);
              }
              // bannerIndex / 3 must give grade back, which holds while bannerSet is 0 or 1.
              // For example, grade 2 with bannerSet 1 gives 8, and 8 / 3 = 2.
              bannerIndex = grade * 3 + bannerSet + 1;
              if (gradeImages[grade] == null) {
                gradeImages[grade] = Resources.loadImage(118 + grade);
              }
              gradeAnimIndex = grade * 3;
            }
            catch (Exception e) {
            }
            int divisor=1;
            // bannerIndex 1 occurs only for bannerSet 0 with grade 0; that banner's start and
            // end offsets are halved.
            if (bannerSet == 0 && bannerIndex == 1) {
              divisor=2;
            }
            sprites[4] = new Panel(
                -bannerFrames[bannerSet][bannerIndex/3].getWidth()/divisor,
                baseY+40,
                -bannerFrames[bannerSet][bannerIndex/3].getWidth() / 4/divisor,
                baseY, 0, 0, 36);
            sprites[4].skip();
            sprites[5] = new Panel(128,
                baseY+40,
                128 - gradeImages[gradeAnimIndex/3].getWidth() * 3 / 4,
                baseY, 0, 0, 36);
            sprites[5].skip();
          }

          clearTexts();
          waiting = false;
          startTimer(2000);
          cueCounter = 11;
          break;

        }
        break;
      }
      case 11: {
        // waiting makes the text and fade run once per visit. Every exit from this case clears it
        // for the next case.
        if (waiting == false && sprites[5].state == 2) {
          clearTexts();
          int percent = scores[bestPlayer][0] / 4;
          int textId = 350 + Resources.gradeOffset(percent);
          if (bonusEarned) {
            // The bonus text replaces the rank-based one.
            textId = 354;
          }
          openTextBox(getResourceString(textId), 10, getLineHeight() * 2, 1);
          waiting = true;
          startTimer(3000);
        }

        if (timerActive == true && (timerActive == false || (pressed & 0x100020L) > 0) == false) {
          break;
        }
        if (sprites[5].state < 2) {
          sprites[5].skip();
          break;
        }
        if (bonusEarned) {
          cueCounter = 17;
          waiting = false;
          break;
        }
        cueCounter = 12;
        waiting = false;
        break;
      }
      case 12: {
        if (waiting == false && sprites[5].state == 2) {
          clearTexts();
          int percent = scores[bestPlayer][0] / 4;
          int textId = 360 + Resources.gradeOffset(percent);
          openTextBox(getResourceString(textId), 10, getLineHeight() * 2, 2);
          waiting = true;
          startTimer(3000);

        }

        if (timerActive == true && (timerActive == false || (pressed & 0x100020L) > 0) == false) {
          break;
        }

        if (sprites[4].state < 2) {
          sprites[4].skip();
          break;
        }
        waiting = false;
        clearTexts();
        if (sprites[5] != null) {
          sprites[5].slideOut(350, 0);
        }
        if (sprites[4] != null) {
          sprites[4].slideOut(350, 200);
        }
        addText(promptText + lineBreak + getResourceString(424),
                1, font, mainFontIndex, 64, 105 - (getLineHeight() >> 1), -1, 1000, 0xffff00, 1,
                Graphics.TOP | Graphics.HCENTER);
        startTimer(500);
        cueCounter = 13;
        break;
      }

      case 13: {
        cueCycleTime += delta;
        animator.update(delta);
        // A 600 cycle: one cue is sent in the first 350, soundPlayed is re-armed until 600, then
        // the cycle and animator restart.
        if (cueCycleTime < 350) {
          if (soundPlayed == false) {
            randomPick = 0;
            if (bonusEarned == false) {
              // With the bonus the cue is always 33.
              randomPick = Resources.random(4);
            }

            playSound(33 + randomPick, false);
          }
          soundPlayed = true;
        }
        else if (cueCycleTime < 600) {
          soundPlayed = false;
        }
        else if (cueCycleTime >= 600) {
          cueCycleTime = 0;
          animator.setFrame(0);
        }
        if (timerActive == false && (pressed & 0x100020L) > 0) {
          clearTexts();
          nameEntered = false;
          if (sprites[6] != null) {
            sprites[6].slideOut(900, 0);
          }
          startTimer(1200);

          waiting = false;
          cueCounter = 14;
          break;
        }
        break;
      }
      case 14: {
        nameIndex = 0;
        if (timerActive == false) {
          // A rank other than -1 means the slot's packed score qualifies and a name is asked for.
          // Otherwise the sequence skips to 16.
          if (resources.findRank(courseIndex,
                              packScore(rankings[nameIndex][0])[0]) != -1) {
            cueCounter = 15;
            prefix = getResourceString(375) + " " + (rankings[nameIndex][0] + 1) + lineBreak +
                getResourceString(421);
            break;
          }
          cueCounter = 16;
        }
        break;
      }
      case 15: {
        // Cycle up/down in the alphabet, append or delete a letter
        if (timerActive == false && (held & 0x40004L) > 0) {
          cursorIndex2 -= 1;
          if (cursorIndex2 < 0) {
            cursorIndex2 = alphabet.length() - 1;
          }
          startTimer(120);
        } else if (timerActive == false && (held & 0x80100L) > 0) {
          cursorIndex2 += 1;
          if (cursorIndex2 > alphabet.length() - 1) {
            cursorIndex2 = 0;
          }
          startTimer(120);
        } else if ((pressed & 0x100020L) > 0 || (pressed & 0x20040L) > 0) {
          // Each confirm appends the letter under the cursor. The third letter completes the name,
          // and it is saved in this same tick.
          enteredName += alphabet.substring(cursorIndex2, 1 + cursorIndex2);
          if (enteredName.length() >= 3) {
            nameComplete = true;
          }
        }
        else if ((pressed & 0x10010L) > 0) {
          if (enteredName.length() > 0) {
            enteredName = enteredName.substring(0, enteredName.length() - 1);
          }
        }
        displayText = prefix + lineBreak + enteredName +
        alphabet.substring(cursorIndex2, 1 + cursorIndex2);
        if (nameComplete) {

          resources.saveScore(courseIndex, enteredName,
                        packScore(rankings[nameIndex][0]));

          recordCourse = courseIndex;

          nameEntered = true;
          nameIndex += 1;
          // The next player is asked only if one exists, has a slot other than -1, and qualifies.
          // Otherwise the whole panel slides out.
          if (nameIndex < playerCount &&
              rankings[nameIndex][1] != -1 &&
              resources.findRank(courseIndex,
                              packScore(rankings[nameIndex][0])[0]) !=
              -1) {
            prefix = getResourceString(375) + " " + (rankings[nameIndex][0] + 1) + lineBreak +
                getResourceString(421);
            // Reset the entry state so the next player starts from the first letter with an empty
            // name.
            cursorIndex2=0;
            enteredName = "";
            nameComplete = false;
            break;
          }

          if (sprites[3] != null) {
            sprites[3].slideOut(300, 0);
          }

          cueCounter = 16;

          startTimer(300);
        }
        break;
      }

      case 16: {

        if (timerActive == true && (timerActive == false || (pressed & 0x100020L) > 0) == false) {
          break;
        }

        // Forced straight to state 6 without waiting for the slide.
        sprites[3].state = 6;
        advanceLevel(delta, screen, held, pressed);

        break;
      }
      case 17: { // Display bonus
        if (timerActive == true && (timerActive == false || (pressed &
                                                     0x100020L) >
                                0) == false) {
          break;
        }
        if (sprites[4].state < 2) {
          sprites[4].skip();
          break;
        }
        clearTexts();
        if (sprites[5] != null) {
          sprites[5].slideOut(350, 0);
        }
        if (sprites[4] != null) {
          sprites[4].slideOut(350, 200);
        }
        openTextBox(getResourceString(355), 10, getLineHeight() * 2, 0);
        waiting = true;
        startTimer(500);
        addText(promptText + lineBreak + getResourceString(424),
                1, font, mainFontIndex, 64, 95 - (getLineHeight() >> 1), -1, 1000, 0xffff00, 1,
                Graphics.TOP | Graphics.HCENTER);
        cueCounter = 13;
        break;
      }

      default:
        break;
    }
  }

  /**
   * Packs the score data of one player slot into a single array.
   *
   * @param slot int
   * @return the packed data, starting with the sorting key
   */
  public static final int[] packScore(int slot) {
    // The size must match the writes below exactly. That is 3 for key, score and bonus; 5 per
    // marker plus their count; each colour and raise-height entry plus its count; 5 single bar
    // fields; 4 + 4 card and medal entries; 1 achievement; and 3 icon counts.
    int reservedSlots = 3 + (markerDistances[slot].size() * 5 + 1)
        + (colorIndexes[slot].size() + 1)
        + (raiseHeights[slot].size() + 1);
    reservedSlots += 5;
    reservedSlots += playerCards.length + medals.length;
    reservedSlots++;
    reservedSlots += 3;

    int[] packed = new int[reservedSlots];
    int pos = 0;
    // The sorting key is score * 100000 + bonus, so score decides and bonus breaks ties only while
    // bonus stays below 100000. For example, score 12 with bonus 340 gives 1200340. A score above
    // 21474 overflows int.
    packed[pos++] = scores[slot][0] * 100000 + bonuses[slot][0];
    packed[pos++] = scores[slot][0];
    packed[pos++] = bonuses[slot][0];
    int count = markerDistances[slot].size();
    packed[pos++] = count;
    for (int i = 0; i < count; i++) {
      // The five marker vectors are parallel, so each must hold at least count Integer elements
      // for this slot. Otherwise elementAt or the cast throws.
      packed[pos++] = ( (Integer) markerDistances[slot].elementAt(i)).intValue();
      packed[pos++] = ( (Integer) markerCenterX[slot].elementAt(i)).intValue();
      packed[pos++] = ( (Integer) markerCenterY[slot].elementAt(i)).intValue();
      packed[pos++] = ( (Integer) markerLives[slot].elementAt(i)).intValue();
      packed[pos++] = ( (Integer) markerVariants[slot].elementAt(i)).intValue();
    }

    int colorCount = colorIndexes[slot].size();
    packed[pos++] = colorCount;
    for (int i = 0; i < colorCount; i++) {
      packed[pos++] = ( (Integer) colorIndexes[slot].elementAt(i)).intValue();
    }

    int eventCount = raiseHeights[slot].size();
    packed[pos++] = eventCount;
    for (int i = 0; i < eventCount; i++) {
      packed[pos++] = ( (Integer) raiseHeights[slot].elementAt(i)).intValue();
    }
    packed[pos++] = colorIdx[slot];
    packed[pos++] = bgColorIdx[slot];
    packed[pos++] = barRising[slot];
    packed[pos++] = barPosition[slot];
    packed[pos++] = barHeight[slot];

    // playerCards.length is the outer length (4), which equals each row's width here. This writes
    // the same 4 entries reserved above.
    for (int i = 0; i < playerCards.length; i++) {
      packed[pos++] = playerCards[slot][i];
    }
    for (int i = 0; i < medals.length; i++) {
      packed[pos++] = medals[slot][i];
    }

    packed[pos++] = achievements[13];

    for (int i = 0; i < iconCounts[slot].length; i++) {
      packed[pos++] = iconCounts[slot][i];
    }

    return packed;
  }

  // Left or 4 lowers the slider's option, Right or 6 raises it; 5, Fire or 0 goes back.
  public final void adjustSlider(long pressed) {
    if ((pressed & 0x10010L) != 0L) {
      resources.setOption(sliderOption, resources.cycleOption(sliderOption, 0));
    } else if ((pressed & 0x20040L) != 0L) {
      resources.setOption(sliderOption, resources.cycleOption(sliderOption, 1));
    } else if ((pressed & 0x100021L) != 0L) {
      dispatchEvent(524288);
    }
    volume = resources.getSlotState(4);
    setSoundVolume(volume);
  }

  public final void updateIntro(long delta, int screen, long held, long pressed) {
    if (screen == 536875012) {
        switch (introStage) {
          case 0: {

            // Builds the five intro panels once; stage 1 then animates until the 0x100020 bits of
            // pressed arrive without bit 0.
            introPanels[0] = new Panel(5, -headerImage.getHeight(), 5, 1, 500, 100, 20);
            introPanels[1] = new Panel( 128, 5, 123 -
                                   overlayImage.getWidth(), 5, 400, 300, 20);
            introPanels[2] = new Panel(0 -
                                   gradeImages[1].getWidth(), 160 -
                                   gradeImages[1].getHeight() +
                                   20, 73, 160 -
                                   gradeImages[1].getHeight(), 700, 700, 20);
            introPanels[3] = new Panel(0 - bannerFrames[0][2].getWidth(), 160 -
                                   bannerFrames[0][2].getHeight() +
                                   20, 26, 160 -
                                   bannerFrames[0][2].getHeight(), 500, 1700, 20);
            introPanels[4] = new Panel(0 - bannerFrames[1][0].getWidth(), 160 -
                                   bannerFrames[1][0].getHeight() +
                                   30, -9, 160 -
                                   bannerFrames[1][0].getHeight() + 10, 300, 2700, 20);

            introStage = 1;

            break;
          }
          case 1: {
            animations[2].update(delta);
            animations[3].update(delta);
            animations[7].update(delta);
            if ( (pressed & 0x100020L) > 0 && (pressed & 1L) <= 0) {
              advanceIntro();
            }
            break;
          }
          default:
            break;
        }
    }
  }

  public final void advanceIntro() {
    introStage = 2;
    int maxDelay = 200;
    // Panels still in state 2 slide off to the right with staggered delays; the others just slide
    // out. maxDelay ends as the largest delay used (200, 600 or 1000).
    if (introPanels[2].state == 2) {
      introPanels[2].slideTo(300,
                   0,
                   128 + gradeImages[1].getWidth(),
                   160 - gradeImages[1].getHeight() + 30);

    }
    else {
      introPanels[2].slideOut(300, 0);
    }
    if (introPanels[3].state == 2) {
      introPanels[3].slideTo(500, 200, 128 + bannerFrames[0][2].getWidth(), 160 - bannerFrames[0][2].getHeight() + 30);
      maxDelay = 600;
    }
    else {
      introPanels[3].slideOut(300, 0);
    }
    if (introPanels[4].state == 2) {
      introPanels[4].slideTo(700, 400, 128 + bannerFrames[1][0].getWidth(), 160 - bannerFrames[1][0].getHeight() + 30);
      maxDelay = 1000;
    }
    else {
      introPanels[4].slideOut(300, 0);
    }
    startTimer(maxDelay);
    menuScroll = 0;
    // Delayed by maxDelay so this panel enters after the others have left.
    sprites[1] = new Panel( 0, 160, 0, 85, 300, maxDelay, 20);
  }

  public final boolean handleTick(long delta, int screen, long held, long pressed) {
    stepPalette(delta);

    if (beforeFirstStage) {
      updateIntro(delta, screen, held, pressed);
    }
    restartTickClock();
    switch (tick) {
      case 76: {
        recordIndex = selection;
        restartTickClock();
        break;
      }
      case 96:
      case 148:
        {
          startRound = selection;
          break;
        }
      case 120:
        {
          defaultPlayers = 1;
          startMode = selection;
          break;
        }
      case 172:
        {
          // Offset by 2 so a non-negative command never collides with the status 1 set by tick
          // 120.
          defaultPlayers = 2 + selection;
          startMode = 0;
          break;
        }
      case 304:
        {
          recordCourse = selection;
          break;
        }
      case 328:
        {
          recordIndex = -1;
          recordCourse = -1;
          break;
        }
      default:
        break;
    }

    // Returns true only for this screen value when the low byte of bestTimes[1] is 4, the slider,
    // which takes its keys here.
    if (screen == 536879104 && (bestTimes[1] & 0xff) == 0x04) {
      adjustSlider(pressed);
      return true;
    }

    return false;
  }

  static public final void drawBackground(final Graphics g) {
    g.setClip(0, 0, 128, 160);
    // Largest ring first so smaller rings overdraw it: 15 circles of radius 15 * i around the
    // screen centre (64, 80).
    for (int i = 15; i >= 1; i--) {
      // As paletteOffset decreases, each ring takes the colour the next smaller ring had, so
      // colours move outward.
      g.setColor(gradientColors[ (paletteOffset+i) % gradientColors.length]);
      g.fillArc(64 - 15 * i, 80 - 15 * i, 15 * i * 2, 15 * i * 2, 0, 360);
    }
  }

  static public final void stepPalette(long dt) {

    paletteTimer -= dt;
    if (paletteTimer < 0) {
      // Every 200 of dt the rings shift one colour and every entry moves one step towards its
      // target.
      paletteTimer = 200;
      paletteOffset -= 1;
      if (paletteOffset < 0)
        paletteOffset = gradientColors.length - 1;
      for (int i = 0; i < gradientColors.length; i++) {
        // Channels are unpacked, stepped and repacked. Because each step is truncated toward zero,
        // a channel ends up between its start and its target and never overshoots.
        int r = ( (gradientColors[i] & 0xff0000) >> 16) + redStep[i];
        int g = ( (gradientColors[i] & 0x00ff00) >> 8) + greenStep[i];
        int b = (gradientColors[i] & 0x0000ff) + blueStep[i];
        gradientColors[i] = (r << 16) + (g << 8) + b;
      }
      paletteCounter += 1;
      // After paletteSteps shifts (24, i.e. 4.8 s at 200 per shift) a new target is chosen.
      if (paletteCounter >= (paletteSteps)) {
        computePaletteSteps();
        paletteCounter = 0;
      }

    }

  }

  /** Picks a random target colour and spreads the fade towards it over paletteSteps steps. */
  public static final void computePaletteSteps() {
    int r = Resources.random(0xe7);
    int g = Resources.random(0xe7);
    int b = Resources.random(0xe7);

    for (int i = 0; i < gradientColors.length; i++) {

      int lift;
      int rr = ( (gradientColors[i] & 0xff0000) >> 16);
      int gg = ( (gradientColors[i] & 0x00ff00) >> 8);
      int bb = (gradientColors[i] & 0x0000ff);

      // For six entries lift runs 0, 1, 2, 3, 2, 1, so middle entries aim 8 brighter per unit of
      // lift than the ends.
      if (i > gradientColors.length / 2) {
        lift = gradientColors.length - i;
      }
      else {
        lift = i;
      }

      // The whole difference is spread over paletteSteps; the remainder of the division is
      // dropped.
      redStep[i] = (r + 8 * lift - rr) / paletteSteps;
      greenStep[i] = (g + 8 * lift - gg) / paletteSteps;
      blueStep[i] = (b + 8 * lift - bb) / paletteSteps;
    }
  }

   /**
    * A skip request advances the state before any title stage runs.
    */
   public final void updateTitle(long delta, int screen, long held, long pressed) {
      if (pendingResume) {
         levelComplete();
      }

      sequenceLength = (int) (sequenceLength + delta);
      switch (loadMode) {
         case 0:
            loadGame(1, 0);
            sprites[3] = new Panel(0, 160, 0, 127, 600, 0, 20);
            return;
         case 1:
            // 0x100020 is bits 5 and 20; bit 0 must not be pressed at the same time.
            if (!timerActive && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
               loadMode = 2;
               clearTexts();
               addText(getResourceString(307), 1, font, mainFontIndex, 64, 80, -1, 0, 16776960, 1, 17);
               return;
            }
            break;
         case 2:
            loadGame(3, 0);
            clearTexts();
            addText(getResourceString(378), 1, font, mainFontIndex, 64, 88, -1, 0, 16776960, 2, 17);
            return;
         case 3:
            if (!timerActive && (pressed & 0x100020L) > 0L) {
               levelComplete();
            }
            break;
         default:
            break;
      }
   }

   public final void updateBonusStage(long delta, int screen, long held, long pressed) {
      switch (roundNumber) {
         case 0:
            roundNumber = 1;
            return;
         case 1:
            showLevelIntro();
            playMusic();
            return;
         case 2:
            if ((pressed & 32L) <= 0L) {
               return;
            }

            clearTexts();
            addText(getResourceString(370), 1, font, mainFontIndex, 64, 80 - (gaugeImage.getHeight() >> 1), 1000, 0, 16776960, 4, 17);
            roundNumber = 3;
            return;
         case 3: {
            // Grade runs 0 to 5 and the bonus -2 to +3. A level of 60000 gives 300000 / 100000 =
            // 3, a bonus of +1. Both use the level from before this frame's drain or press.
            int grade = powerLevel * 5 / 100000;
            bonusPercents[currentPlayer] = grade - 2;
            bonusTimer = (int) (bonusTimer - delta);
            if (bonusTimer <= 0) {
               clearTexts();
               String bonusText = "";
               if (bonusPercents[currentPlayer] < 0) {
                  bonusText = "" + bonusPercents[currentPlayer] + "% " + getResourceString(405);
               } else if (bonusPercents[currentPlayer] > 0) {
                  bonusText = "+" + bonusPercents[currentPlayer] + "% " + getResourceString(403);
               }

               lineBreak = getResourceString(316);
               addText(getResourceString(372) + lineBreak + getResourceString(395 + grade) + lineBreak + bonusText, 1, font, mainFontIndex, 64, 12, -1, 0, 16776960, 2, 17);
               roundNumber = 4;
               startTimer(1500L);
               return;
            }

            // the power level drains over time and rises with each key press
            if ((pressed & 32L) <= 0L) {
               // Drains 25000 per second when the key bit is not pressed, so a 40 ms frame takes
               // 1000. Each press adds 7000, and the level stays within 0 to 100000.
               powerLevel = (int) (powerLevel - 25000L * delta / 1000L);
               if (powerLevel <= 0) {
                  powerLevel = 0;
               }
            } else {
               powerLevel += 7000;
               if (powerLevel >= 100000) {
                  powerLevel = 100000;
               }
            }

            // One press adds at most 7000, so crossing 90000 means the level was above 83000
            // before it. Grade is taken from that earlier level, so it is at least 4 and the bonus
            // at least +2, which is why the sign here is a fixed "+".
            if (powerLevel > 90000) {
               addText(getResourceString(395 + grade) + lineBreak + "+" + bonusPercents[currentPlayer] + "% " + getResourceString(403), 1, font, mainFontIndex, 64, 12, -1, 0, 16776960, 2, 17);
               roundNumber = 4;
               startTimer(1500L);
               return;
            }

            needleAngle = Resources.toDisplayValue(powerLevel);
            return;
         }
         case 4:
            if (!timerActive) {
               sprites[0].restart(700, 300);
               startTimer(1000L);
               roundNumber = 5;
               return;
            }
            break;
         case 5:
            // The condition reduces to timerActive with no press of the key bits, so this stage
            // waits only while timerActive, and a press moves on at once.
            if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L)) {
               break;
            }

            phase = 5;
            break;
         default:
            break;
      }
   }

   public final void updateRace(long delta, int screen, long held, long pressed) {
      switch (phase) {
         case 0:
            startGame(screen);
            resetRace();
            return;
         case 1:
            if (updateTextBox(delta, screen, held, pressed)) {
               return;
            }

            sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 700, 500, 36);
            phase = 2;
            return;
         case 2:
            if (updateStartMessage(delta, screen, held, pressed)) {
               return;
            }

            updateTimerCue(delta, false);
            return;
         case 3: {
            if (!tickCountdown(delta)) {
               return;
            }

            if (effectTimer > 0) {
               effectTimer = (int) (effectTimer - delta);
            }

            if (effectState == 1) {
               activeSprite.update(delta);
               if (activeSprite.isDone()) {
                  effectState = 0;
                  activeSprite.setState(effectState);
               }
            }

            if (!timerActive) {
               // Progress moves only while no timer runs, scaled by speed over speedDivisor. delta
               // 50 at speed 100 and divisor 30 adds 166 toward the 100000 finish.
               raceProgress = (int) (raceProgress + delta * 100L * raceSpeed / speedDivisor / 100L);
            }

            if (raceProgress >= 100000) {
               lineBreak = getResourceString(316);
               addText(getResourceString(381) + lineBreak + getResourceString(383), 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 2, 17);
               startTimer(2500L);
               phase = 4;
            }

            // find the path segment holding the current progress
            int segmentEnd = 0;
            // Defaults to the last segment, which with 11 lengths and 12 points keeps segment + 1
            // inside the point arrays.
            int segment = segmentLengths.length - 1;
            for (int index = 0; index < segmentLengths.length; index++) {
               segmentEnd += segmentLengths[index];
               if (raceProgress < segmentEnd) {
                  segment = index;
                  break;
               }
            }

            // The factor is progress measured from the start of the segment. With lengths of 10000
            // each and progress 25000, the loop stops at segment 2 with segmentEnd 30000, giving
            // 5000, a point halfway from pathX[2] to pathX[3]. Past the total length the point
            // runs on beyond the last path point. Each segment length must be nonzero.
            cursorX = pathX[segment] + (raceProgress - segmentEnd + segmentLengths[segment]) * (pathX[segment + 1] - pathX[segment]) / segmentLengths[segment];
            cursorY = pathY[segment] + (raceProgress - segmentEnd + segmentLengths[segment]) * (pathY[segment + 1] - pathY[segment]) / segmentLengths[segment];
            int nearestDistance = 100000;
            int nearestOffset = 100000;
            int nearestNote = 0;
            // The signed offset is negative once the note lies behind progress; on equal distances
            // the earlier note is kept.
            for (int note = 0; note < markersLeft; note++) {
               int distance = Math.abs(((Integer) markerDistances[currentPlayer].elementAt(note)).intValue() - raceProgress);
               int offset = ((Integer) markerDistances[currentPlayer].elementAt(note)).intValue() - raceProgress;
               if (distance < nearestDistance) {
                  nearestDistance = distance;
                  nearestOffset = offset;
                  nearestNote = note;
               }
            }

            int previousProximity = proximity;
            proximity = 0;
            if (nearestDistance < hitWindow) {
               // Proximity is 1 to 4 inside the window, 4 being closest. With hitWindow 2000,
               // distance 600 gives 4 - 600 / 500 = 3. hitWindow must be at least 4 so the quarter
               // is not zero.
               proximity = Math.abs(nearestDistance / (hitWindow / 4));
               proximity = 4 - proximity;
            }

            int noteLife = ((Integer) markerLives[currentPlayer].elementAt(nearestNote)).intValue();
            // Proximity just fell to 0 while the nearest note is still at full life and behind the
            // cursor, so it was passed untapped. Speed drops by 20, floored at 80, and the run
            // ends if this is near the last target.
            if (previousProximity > 0 && proximity == 0 && noteLife == 4 && nearestOffset < 0) {
               raceSpeed -= 20;
               if (raceSpeed < 80) {
                  raceSpeed = 80;
               }

               addText(promptText + lineBreak + getResourceString(380), 1, font, mainFontIndex, 64, 8, 1000, 0, 16776960, 4, 17);
               if (raceProgress > stageMarkerDistances[markerCount - 1] - hitWindow) {
                  addText(getResourceString(381) + lineBreak + getResourceString(383), 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 2, 17);
                  startTimer(2500L);
                  phase = 4;
               }
            }

            if (!timerActive && effectState == 0 && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
               effectState = 1;
               activeSprite.setState(effectState);
               effectTimer = 300;
               int soundType = 1;
               splashWidth++;
               int grade;
               // Grade 4 is the inner quarter of the window. With hitWindow 2000, distance 0 gives
               // 1999 / 500 + 1 = 4 and distance 1600 gives 399 / 500 + 1 = 1; negatives are
               // clamped to 0.
               if ((grade = (hitWindow - 1 - nearestDistance) / (hitWindow / 4) + 1) < 0) {
                  grade = 0;
               }

               switch (grade) {
                  case 0:
                     raceSpeed -= 20;
                     break;
                  case 1:
                     raceSpeed -= 10;
                     break;
                  case 2:
                     break;
                  case 3:
                     raceSpeed += 5;
                     break;
                  case 4:
                     raceSpeed += 10;
                     break;
                  default:
                     break;
               }

               // Speed is held within 80 to 150 whichever grade applied.
               if (raceSpeed < 80) {
                  raceSpeed = 80;
               }

               if (raceSpeed > 150) {
                  raceSpeed = 150;
               }

               if (nearestDistance < hitWindow) {
                  if (noteLife > 0) {
                     // A fresh note has life 4, so a grade 4 tap clears it at once while weaker
                     // taps need several. Removal drops the same index from all five vectors to
                     // keep them aligned.
                     int remainingLife = noteLife - grade;
                     markerLives[currentPlayer].setElementAt(new Integer(remainingLife), nearestNote);
                     int textX = ((Integer) markerCenterX[currentPlayer].elementAt(nearestNote)).intValue() + originX;
                     int textY = ((Integer) markerCenterY[currentPlayer].elementAt(nearestNote)).intValue() + originY - 20;
                     if (remainingLife <= 0) {
                        markersLeft--;
                        markerLives[currentPlayer].removeElementAt(nearestNote);
                        markerCenterX[currentPlayer].removeElementAt(nearestNote);
                        markerCenterY[currentPlayer].removeElementAt(nearestNote);
                        markerDistances[currentPlayer].removeElementAt(nearestNote);
                        markerVariants[currentPlayer].removeElementAt(nearestNote);
                     }

                     if (markersLeft == 0) {
                        addText(getResourceString(381) + lineBreak + getResourceString(382), 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 2, 17);
                        startTimer(2500L);
                        phase = 4;
                     } else if (raceProgress > stageMarkerDistances[markerCount - 1] - hitWindow && raceProgress < stageMarkerDistances[markerCount - 1] + hitWindow) {
                        addText(getResourceString(381) + lineBreak + getResourceString(383), 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 2, 17);
                        startTimer(2500L);
                        phase = 4;
                     }

                     String gradeText = "" + grade * 25 + "%";
                     int textWidth = measureText(mainFontIndex, gradeText);
                     // Keeps the grade text within 0 to 128 across.
                     int clampedX = textX < 0 ? 0 : textX + textWidth > 128 ? 128 - textWidth - 1 : textX;
                     addText(gradeText, 1, font, mainFontIndex, clampedX, textY, 1000, 0, 16776960, 4, 36);
                  }
               } else {
                  // A miss plants a new full-life note at the cursor's current place on the path,
                  // growing all five vectors together.
                  missCount++;
                  int size;
                  if ((size = markerLives[currentPlayer].size()) >= markerLives[currentPlayer].capacity()) {
                     size += 10;
                     markerLives[currentPlayer].ensureCapacity(size);
                     markerCenterX[currentPlayer].ensureCapacity(size);
                     markerCenterY[currentPlayer].ensureCapacity(size);
                     markerDistances[currentPlayer].ensureCapacity(size);
                     markerVariants[currentPlayer].ensureCapacity(size);
                  }

                  markersLeft++;
                  markerLives[currentPlayer].addElement(new Integer(4));
                  markerDistances[currentPlayer].addElement(new Integer(raceProgress));
                  markerCenterX[currentPlayer].addElement(new Integer(cursorX));
                  markerCenterY[currentPlayer].addElement(new Integer(cursorY));
                  markerVariants[currentPlayer].addElement(new Integer(Resources.random(3)));
                  addText(getResourceString(385), 1, font, mainFontIndex, 64, cursorY + originY - 20, 1000, 0, 16776960, 4, 17);
                  // Third of the run from progress, 0 to 2; progress 50000 gives 150000 / 100000 =
                  // 1. Each player's count per third stops at 3.
                  int third = Math.min(Math.max(raceProgress * 3 / 100000, 0), 2);
                  iconCounts[currentPlayer][third]++;
                  if (iconCounts[currentPlayer][third] > 3) {
                     iconCounts[currentPlayer][third] = 3;
                  }

                  soundType = 2;
               }

               scoreSum += grade * 25;
               // Average score over targets and misses, less one per miss. scoreSum 300 with 5
               // targets and 1 miss gives 300 / 6 - 1 = 49.
               setResultPercent(scoreSum / (markerCount + missCount) - missCount);
               if (soundType == 1) {
                  playSound(37, false);
               } else if (soundType == 2) {
                  playSound(50, false);
               }

               return;
            }
            break;
         }
         case 4:
            if (effectState == 1) {
               activeSprite.update(delta);
               if (activeSprite.isDone()) {
                  effectState = 0;
                  activeSprite.setState(effectState);
               }
            }

            // Reduces to timerActive with either no key press or roundNumber 4, which keeps
            // waiting. Otherwise timerActive is cleared, so a press cuts the hold short except
            // during bonus stage 4.
            if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L || roundNumber == 4)) {
               if (timerActive) {
                  return;
               }
            } else {
               timerActive = false;
            }

            if (tourMode) {
               updateBonusStage(delta, screen, held, pressed);
               return;
            }

            phase = 5;
            return;
         case 5:
            completeLevel(delta, screen, held, pressed);
            return;
         case 6:
            if (updateMedalWait(delta, screen, held, pressed)) {
               return;
            }

            phase = 7;
            return;
         case 7:
            if (updateResultPanels(delta, screen, held, pressed)) {
               return;
            }

            advanceLevel(delta, screen, held, pressed);
            return;
         case 8:
            updateLeaderboard(delta, screen, held, pressed);
            break;
         default:
            break;
      }
   }

   public final void updateBars(long delta, int screen, long held, long pressed) {
      switch (phase) {
         case 0:
            startGame(screen);
            resetPath();
            return;
         case 1:
            if (updateTextBox(delta, screen, held, pressed)) {
               return;
            }

            sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 700, 500, 36);
            phase = 2;
            return;
         case 2:
            if (updateStartMessage(delta, screen, held, pressed)) {
               return;
            }

            if (updateSelector(delta, screen, held, pressed)) {
               return;
            }

            updateTimerCue(delta, false);
            return;
         case 3: {
            if (!tickCountdown(delta)) {
               return;
            }

            boolean hit = false;
            int grade = 0;
            // The cast applies to delta before the product, so this is int arithmetic. delta
            // 40 with barSpeed 50000 moves 2000.
            int step = (int) delta * barSpeed / 1000;
            if (barRising[currentPlayer] == 1) {
               barPosition[currentPlayer] += step;
            } else {
               barPosition[currentPlayer] -= step;
               if (barPosition[currentPlayer] > 0) {
                  // Maps the fall from fallStart down to 0 onto barBase up to barTarget. fallStart
                  // 40000, base 20000, target 50000 and position 10000 give 30000 * 30000 / 40000
                  // + 20000 = 42500.
                  barDisplay = (fallStart - barPosition[currentPlayer]) * (barTarget - barBase) / fallStart;
                  barDisplay += barBase;
               } else {
                  barDisplay = barTarget;
               }
            }

            // grade 0..4 by how close the bar is to the sweet spot
            barGrade = (meterRange - 1 - Math.abs(barPosition[currentPlayer] - sweetSpot)) / (meterRange >> 2) + 1;
            // meterRange >> 2 must be nonzero. With meterRange 8000, a spot-on position gives 7999
            // / 2000 + 1 = 4, and anything beyond the range goes negative and is clamped here.
            if (barGrade < 0) {
               barGrade = 0;
            }

            // Frame 4 is centred. The falling bar uses frames 3 down to 0 with negative offsets,
            // the rising bar frames 5 to 8 with positive ones, by grade.
            switch (barGrade) {
               case 0:
                  meterCell = 4;
                  needleOffset = 0;
                  break;
               case 1:
                  if (barRising[currentPlayer] == 0) {
                     meterCell = 3;
                     needleOffset = -2;
                     break;
                  }

                  meterCell = 5;
                  needleOffset = 2;
                  break;
               case 2:
                  if (barRising[currentPlayer] == 0) {
                     meterCell = 2;
                     needleOffset = -4;
                     break;
                  }

                  meterCell = 6;
                  needleOffset = 4;
                  break;
               case 3:
                  if (barRising[currentPlayer] == 0) {
                     meterCell = 1;
                     needleOffset = -6;
                     break;
                  }

                  meterCell = 7;
                  needleOffset = 6;
                  break;
               case 4:
                  if (barRising[currentPlayer] == 0) {
                     meterCell = 0;
                     needleOffset = -8;
                     break;
                  }

                  meterCell = 8;
                  needleOffset = 8;
                  break;
               default:
                  break;
            }

            // keyDown uses the held state, so a hit is pressing while falling or letting go while
            // rising, counted only once the position has crossed zero in the direction of travel.
            boolean keyDown = (held & 0x100020L) > 0L && (pressed & 1L) <= 0L;
            if (keyDown && barRising[currentPlayer] == 0 || !keyDown && barRising[currentPlayer] == 1) {
               if (barRising[currentPlayer] == 1 && barPosition[currentPlayer] > 0 || barRising[currentPlayer] == 0 && barPosition[currentPlayer] < 0) {
                  barHits++;
                  hit = true;
                  grade = barGrade;
                  int textX = originX + barLeftMargin + barHeight[currentPlayer] * (panelWidth - barRightMargin - barLeftMargin) / 100000;
                  String gradeText = "" + grade * 25 + "%";
                  int textWidth = measureText(mainFontIndex, gradeText);
                  if (textX < 10) {
                     textX = 10;
                  }

                  // Keeps the text between 10 and the 128 right edge.
                  if (textX > 128 - textWidth) {
                     textX = 128 - textWidth;
                  }

                  addText(gradeText, 1, font, mainFontIndex, textX, originY + 5, 1000, 0, 16776960, 4, 36);
               }
            } else if (barRising[currentPlayer] == 0 && barPosition[currentPlayer] < sweetSpot || barRising[currentPlayer] == 1 && barPosition[currentPlayer] > sweetSpot) {
               barHits++;
               hit = true;
               grade = 0;
               addText(getResourceString(386), 1, font, mainFontIndex, 64, originY + 5, 1000, 0, 16776960, 4, 33);
            }

            int stepIndex = grade;
            if (hit) {
               playSound(40, false);
               meterCell = 4;
               if (barRising[currentPlayer] == 1) {
                  // Grade indexes the side before the sweet spot and 8 - grade the side past it,
                  // so both sides meet at index 4 for a grade 4 hit.
                  if (barPosition[currentPlayer] - sweetSpot > 0) {
                     stepIndex = 8 - grade;
                  }

                  // Turning to fall: height grows by the step, capped at 100000, and the next
                  // sweet spot is read from curves 0 and 1 at the new target.
                  fallStart = barPosition[currentPlayer];
                  barRising[currentPlayer] = 0;
                  barBase = barHeight[currentPlayer];
                  barDisplay = barHeight[currentPlayer];
                  barHeight[currentPlayer] += gradeSteps[stepIndex];
                  if (barHeight[currentPlayer] > 100000) {
                     barHeight[currentPlayer] = 100000;
                  }

                  previousTarget = barTarget;
                  barTarget = barHeight[currentPlayer];
                  sweetSpot = meterFromPosition(barTarget, 0);
                  raiseHeights[currentPlayer].addElement(new Integer(barHeight[currentPlayer]));
                  bgColorIdx[currentPlayer] = grade;
               } else {
                  if (barPosition[currentPlayer] - sweetSpot < 0) {
                     stepIndex = 8 - grade;
                  }

                  // Turning to rise: the sweet spot comes from curves 2 and 3 at the same target,
                  // and the step index is logged as the release grade.
                  barRising[currentPlayer] = 1;
                  sweetSpot = meterFromPosition(barTarget, 1);
                  colorIndexes[currentPlayer].addElement(new Integer(stepIndex));
               }

               scoreSum += grade * 25;
               // barHits was raised just above, so the divisor is at least 1.
               setResultPercent(scoreSum / barHits);
            }

            // previousTarget is the target before the latest raise, so full height must have been
            // reached on an earlier raise. The round ends once the level and release logs are one
            // apart.
            if (previousTarget >= 100000 && raiseHeights[currentPlayer].size() - 1 == colorIndexes[currentPlayer].size()) {
               addText(getResourceString(392), 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 2, 17);
               startTimer(2500L);
               phase = 4;
               return;
            }
            break;
         }
         case 4:
            // Same wait as the race version without the bonus-stage exception: while timerActive,
            // only a key press clears the hold.
            if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L)) {
               if (timerActive) {
                  return;
               }
            } else {
               timerActive = false;
            }

            if (tourMode) {
               updateBonusStage(delta, screen, held, pressed);
               return;
            }

            phase = 5;
            return;
         case 5:
            completeLevel(delta, screen, held, pressed);
            return;
         case 6:
            if (updateMedalWait(delta, screen, held, pressed)) {
               return;
            }

            phase = 7;
            return;
         case 7:
            if (updateResultPanels(delta, screen, held, pressed)) {
               return;
            }

            advanceLevel(delta, screen, held, pressed);
            return;
         case 8:
            updateLeaderboard(delta, screen, held, pressed);
            break;
         default:
            break;
      }
   }

   public static final int meterFromPosition(int height, int direction) {
      int xCurve = 0;
      int yCurve = 1;
      if (direction == 1) {
         xCurve = 2;
         yCurve = 3;
      }

      // Height 0 to 100000 maps across the panel between the margins. panelWidth 128 with margins
      // 10 and 8 puts 50000 at 10 + 50000 * 110 / 100000 = 65.
      int x = barLeftMargin + height * (panelWidth - barLeftMargin - barRightMargin) / 100000;
      int point = 0;
      // Finds the first curve point at or past x, starting at 1 so point - 1 is valid. x must lie
      // within the curve, and its x values must rise strictly so run is never zero.
      for (int index = 1; index < curves[xCurve].length; index++) {
         if (x <= curves[xCurve][index]) {
            point = index;
            break;
         }
      }

      // linear interpolation between the two curve points around x
      int dx = x - curves[xCurve][point - 1];
      int rise = curves[yCurve][point] - curves[yCurve][point - 1];
      int run = curves[xCurve][point] - curves[xCurve][point - 1];
      int y = curves[yCurve][point - 1] + dx * rise / run;
      // Turns a y of 0 to panelHeight into -100000 to 100000. With panelHeight 100, y 25 gives
      // 50000 - 100000 = -50000.
      return y * 200000 / panelHeight - 100000;
   }

    /**
     * Drives one frame of this game type. Each phase returns as soon as its step is still busy,
     * and moves to the next phase only when that step reports it is done. The elapsed time is added
     * to and taken from millisecond timers, and pressed is tested against key bit masks.
     */
    public final void updateSequence(long delta, int screen, long held, long pressed) {
        spinning = false;
        switch (phase) {
            case 0:
                startGame(screen);
                startCardGame(currentPlayer);
                return;
            case 1:
                if (updateTextBox(delta, screen, held, pressed))
                    return;
                // gradeAnimIndex / 3 indexes the three-entry gradeImages, so gradeAnimIndex must
                // stay within 0..8.
                sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 700, 500, 36);
                phase = 2;
                return;
            case 2:
                if (updateStartMessage(delta, screen, held, pressed))
                    return;
                updateTimerCue(delta, false);
                return;
            case 3:
                {
                    boolean timeLeft = true;
                    // tickCountdown is only consulted while no row is finished and rowsOver or
                    // finalSpinOver is still clear; otherwise timeLeft stays true and neither delay
                    // branch below fires.
                    if (!finished && (!rowsOver || !finalSpinOver))
                        timeLeft = tickCountdown(delta);
                    if (!timeLeft && reelStage == 0) {
                        rowsOver = true;
                        finished = false;
                        startTimer(1000L);
                    }
                    if (!timeLeft && reelStage == 2) {
                        finalSpinOver = true;
                        finished = false;
                        startTimer(1000L);
                    }
                    // Blink toggle: every 100 ms cardBlinkOn flips.
                    cardBlinkTimer -= delta;
                    if (cardBlinkTimer <= 0) {
                        cardBlinkTimer = 100;
                        cardBlinkOn = !cardBlinkOn;
                    }
                    switch (reelStage) {
                        default:
                            break;

                        case 0:
                            if (awaitingRow && !timerActive && !finished)
                                nextCardRound();
                            // Presses matching 0x100020 stop the current column, but only when bit
                            // 1 is clear in the same frame.
                            if (!timerActive && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
                                playSound(38, false);
                                int cardIndex = frontIndex[column];
                                // Offsets are kept in thousandths. A column stopped before the
                                // midpoint of reelTop..clipHeight takes its back card and is marked
                                // inactive so it slides back to reelTop. With clipHeight 40 and
                                // reelTop 0 the midpoint is 20000.
                                if (columnOffsets[column] < (clipHeight + reelTop) * 1000 >> 1) {
                                    cardIndex = backIndex[column];
                                    frontChosen[column] = false;
                                }
                                pickedCards[column][currentRow] = stripCards[column][cardIndex];
                                column++;
                                if (column >= 4) {
                                    column = 0;
                                    int rowScore = 0;
                                    // Each matching column is worth 25, so a row scores 0, 25, 50,
                                    // 75 or 100.
                                    for (int col = 0; col < 4; col++)
                                        if (pickedCards[col][currentRow] == targetCards[col][currentRow])
                                            rowScore += 25;

                                    rowScores[currentRow] = rowScore;
                                    scoreSum += rowScore;
                                    // Running average over the rows played so far, e.g. rows of 75
                                    // and 50 give 125 / 2 = 62.
                                    setResultPercent(scoreSum / (currentRow + 1));
                                    // Row 3 is the last of the four played rows; only then does
                                    // finished let the settling columns call showFinalMessage.
                                    if (currentRow + 1 == 4) {
                                        finished = true;
                                        startTimer(500L);
                                    } else {
                                        startTimer(1500L);
                                        finished = false;
                                        awaitingRow = true;
                                    }
                                }
                            }
                            // Columns from `column` onward keep spinning. Columns already stopped
                            // glide to clipHeight if active, otherwise to reelTop, and clamp there.
                            for (int col = 0; col < 4; col++)
                                if (col >= column && !timerActive) {
                                    if (!timerActive) {
                                        // Step = delta * speed * 25 / 1000 / 100 with integer
                                        // truncation at each division. delta = 50 and speed 100
                                        // give 1; delta = 20 and speed 100 give 0.
                                        columnOffsets[col] += delta * columnSpeeds[col] * 25L / 1000L / 100L;
                                        spinning = true;
                                        // Passing clipHeight wraps the offset back by one strip
                                        // height. The old front card becomes the back card and the
                                        // front index cycles through 0..3.
                                        if (columnOffsets[col] > clipHeight * 1000) {
                                            columnOffsets[col] -= (clipHeight - reelTop) * 1000;
                                            backIndex[col] = frontIndex[col];
                                            frontIndex[col]++;
                                            if (frontIndex[col] >= 4)
                                                frontIndex[col] = 0;
                                        }
                                    }
                                } else if (frontChosen[col]) {
                                    if (columnOffsets[col] < clipHeight * 1000) {
                                        columnOffsets[col] += delta * columnSpeeds[col] * 25L / 1000L / 100L;
                                        if (columnOffsets[col] >= clipHeight * 1000) {
                                            columnOffsets[col] = clipHeight * 1000;
                                            if (finished)
                                                showFinalMessage();
                                        }
                                    }
                                } else if (columnOffsets[col] > reelTop * 1000) {
                                    columnOffsets[col] -= delta * columnSpeeds[col] * 25L / 1000L / 100L;
                                    if (columnOffsets[col] <= reelTop * 1000) {
                                        columnOffsets[col] = reelTop * 1000;
                                        if (finished)
                                            showFinalMessage();
                                    }
                                }
                            // Once the first delay has elapsed with no animation running, play
                            // switches to reelStage 1 and 5000 ms are added to the countdown.
                            if (rowsOver && !timerActive) {
                                reelStage = 1;
                                countdown += 5000;
                                displayCountdown = countdown;
                                rowsOver = false;
                            }
                            break;

                        case 1:
                            {
                                // Fills stripCards from the picks made. Unpicked cells of the
                                // current row take whatever card the column shows now. Other
                                // unpicked cells get a random card from that column that differs
                                // from the expected one in targetCards.
                                for (int row = 0; row < 4; row++)
                                    for (int col = 0; col < 4; col++)
                                        if (pickedCards[col][row] != -1) {
                                            stripCards[col][row] = pickedCards[col][row];
                                        } else if (row == currentRow) {
                                            int cardIndex = frontIndex[col];
                                            if (columnOffsets[col] < (clipHeight + reelTop) * 1000 >> 1)
                                                cardIndex = backIndex[col];
                                            stripCards[col][row] = cardIndex;
                                        } else {
                                            int card;
                                            // The loop only ends once a drawn value differs from
                                            // targetCards for that cell.
                                            for (card = stripCards[col][Resources.random(4)]; card == targetCards[col][row]; card = stripCards[col][Resources.random(4)]) {}
                                            stripCards[col][row] = card;
                                        }

                                // Scores every remaining row that still has an unpicked card,
                                // stopping at the first row that is complete.
                                for (int row = currentRow; row < 4; row++) {
                                    boolean missing = false;
                                    for (int col = 0; col < 4; col++)
                                        if (pickedCards[col][row] == -1) {
                                            missing = true;
                                            break;
                                        }
                                    if (!missing)
                                        break;
                                    int rowScore = 0;
                                    for (int col = 0; col < 4; col++)
                                        if (pickedCards[col][row] == targetCards[col][row])
                                            rowScore += 25;
                                    rowScores[row] = rowScore;
                                    scoreSum += rowScore;
                                    setResultPercent(scoreSum / (row + 1));
                                }
                                // Row 4 is the spare fifth row of the [4][5] tables, used by the
                                // single final pick in reelStage 2.
                                currentRow = 4;
                                for (int col = 0; col < 4; col++) {
                                    columnOffsets[col] = clipHeight * 1000;
                                    frontIndex[col] = 0;
                                    frontChosen[col] = true;
                                }
                                column = 0;
                                reelStage = 2;
                                startTimer(500L);
                                nextCardRound();
                                break;
                            }

                        case 2:
                            // In reelStage 2, one press stops all four columns together; every
                            // column follows column 0's position.
                            if (!timerActive && (pressed & 0x100020L) > 0L) {
                                playSound(38, false);
                                frontChosen[0] = true;
                                if (columnOffsets[0] < (clipHeight + reelTop) * 1000 >> 1)
                                    frontChosen[0] = false;
                                for (int col = 1; col < 4; col++)
                                    frontChosen[col] = frontChosen[0];

                                for (int col = 0; col < 4; col++)
                                    if (frontChosen[col])
                                        pickedCards[col][currentRow] = stripCards[col][frontIndex[col]];
                                    else
                                        pickedCards[col][currentRow] = stripCards[col][backIndex[col]];

                                // Because all frontChosen entries equal frontChosen[0], testing
                                // frontChosen[column] gives the same result as testing column 0.
                                finalIndex = backIndex[0];
                                if (frontChosen[column])
                                    finalIndex = frontIndex[0];
                                for (int col = 0; col < 4; col++)
                                    targetCards[col][currentRow] = targetCards[col][finalIndex];

                                // + binds tighter than >>, so this is the average of resultPercent
                                // and that row's score, e.g. (60 + 100) >> 1 = 80.
                                setResultPercent(resultPercent + rowScores[finalIndex] >> 1);
                                sprites[10].moveTo(500, 500);
                                startTimer(1000L);
                                addText(getResourceString(400), 1, font, mainFontIndex, 64, 26, -1, 1000, 0xffff00, 2, 17);
                                finished = true;
                                awaitingRow = false;
                            }
                            // unsettled restarts at 4 every frame, so it reaches 0 only when all
                            // four columns settle in the same frame. They share finalSpeed and one
                            // frontChosen value, so they move in step.
                            int unsettled = 4;
                            for (int col = 0; col < 4; col++)
                                if (timerActive) {
                                    if (frontChosen[col]) {
                                        if (columnOffsets[col] < clipHeight * 1000) {
                                            columnOffsets[col] += delta * finalSpeed * 25L / 1000L / 100L;
                                            if (columnOffsets[col] >= clipHeight * 1000) {
                                                columnOffsets[col] = clipHeight * 1000;
                                                if (finished)
                                                    unsettled--;
                                            }
                                        }
                                    } else if (columnOffsets[col] > reelTop * 1000) {
                                        columnOffsets[col] -= delta * finalSpeed * 25L / 1000L / 100L;
                                        if (columnOffsets[col] <= reelTop * 1000) {
                                            columnOffsets[col] = reelTop * 1000;
                                            if (finished)
                                                unsettled--;
                                        }
                                    }
                                } else if (!timerActive) {
                                    columnOffsets[col] += delta * finalSpeed * 25L / 1000L / 100L;
                                    spinning = true;
                                    if (columnOffsets[col] > clipHeight * 1000) {
                                        columnOffsets[col] -= (clipHeight - reelTop) * 1000;
                                        backIndex[col] = frontIndex[col];
                                        frontIndex[col]++;
                                        if (frontIndex[col] >= 4)
                                            frontIndex[col] = 0;
                                    }
                                }

                            if (unsettled == 0) {
                                finalSpinOver = true;
                                startTimer(500L);
                            }
                            if (finalSpinOver && !timerActive) {
                                setPlayerCards(finalIndex, currentPlayer);
                                startTimer(2500L);
                                phase = 4;
                                finalSpinOver = false;
                            }
                            break;
                    }
                    return;
                }
            case 4:
                // While timerActive is set, only a 0x100020 press clears it; without such a press
                // the phase waits.
                if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L)) {
                    if (timerActive)
                        return;
                } else {
                    timerActive = false;
                }
                if (tourMode) {
                    updateBonusStage(delta, screen, held, pressed);
                    return;
                }
                phase = 5;
                return;
            case 5:
                completeLevel(delta, screen, held, pressed);
                return;
            case 6:
                if (updateMedalWait(delta, screen, held, pressed))
                    return;
                phase = 7;
                return;
            case 7:
                if (updateResultPanels(delta, screen, held, pressed))
                    return;
                advanceLevel(delta, screen, held, pressed);
                return;
            case 8:
                updateLeaderboard(delta, screen, held, pressed);
                break;
            default:
                break;
        }
    }

    /**
     * A row >= 0 copies that row's cards into playerCards[player], with negative card ids stored as
     * -1. -1 clears playerCards[player], and -2 fills all four entries with one random value. Any
     * other negative row leaves playerCards[player] unchanged.
     */
    public static final void setPlayerCards(int row, int player) {
        if (row >= 0) {
            for (int col = 0; col < 4; col++)
                if (pickedCards[col][row] >= 0)
                    playerCards[player][col] = pickedCards[col][row];
                else
                    playerCards[player][col] = -1;

        } else if (row == -1) {
            for (int col = 0; col < 4; col++)
                playerCards[player][col] = -1;

        } else if (row == -2) {
            int card = Resources.random(8);
            for (int col = 0; col < 4; col++)
                playerCards[player][col] = card;

        }
    }

    public final void updateRound(long delta, int screen, long held, long pressed) {
        switch (phase) {
            case 0:
                startGame(screen);
                startSequence();
                return;
            case 1:
                if (updateTextBox(delta, screen, held, pressed))
                    return;
                sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 700, 500, 36);
                phase = 2;
                return;
            case 2:
                if (updateStartMessage(delta, screen, held, pressed))
                    return;
                updateTimerCue(delta, false);
                return;
            case 3:
                // Nothing advances while timerActive is set. Input mode (sequenceStep 1) also waits
                // for the current delay.
                if (timerActive)
                    return;
                else if (sequenceStep == 1 && !tickCountdown(delta))
                    return;
                switch (sequenceStep) {
                    case 0:
                        phaseTimer += delta;
                        animator.update(delta);
                        // Playback shows one entry every 600 ms and holds showDirection for the
                        // first 350 ms of each. With directionIndex 2, it is locked until 950 ms and
                        // the next entry starts after 1200 ms.
                        if (phaseTimer < (directionIndex - 1) * 600 + 350)
                            showDirection = true;
                        else {
                            showDirection = false;
                            animator.setFrame(0);
                        }
                        if (phaseTimer > directionIndex * 600) {
                            // directions starts at index 1 and ends with -1. That marker must lie
                            // within the 12 slots, because directionIndex is advanced before it is
                            // read.
                            directionIndex++;
                            if (directions[directionIndex] >= 0)
                                playSound(33 + directions[directionIndex], false);
                            if (directions[directionIndex] == -1) {
                                lineBreak = getResourceString(316);
                                clearTexts();
                                addText(getResourceString(410) + lineBreak + getResourceString(412) + lineBreak + "(" + sequenceLength + " " + getResourceString(415) + ")", 1, font, mainFontIndex, 64, 88, 1250, 0, 0xffff00, 4, 17);
                                showDirection = false;
                                phaseTimer = 0;
                                directionIndex = 1;
                                animator.setFrame(1);
                                sequenceStep = 1;
                            }
                        }
                        break;

                    case 1:
                        phaseTimer += delta;
                        animator.update(delta);
                        if (phaseTimer > answerTime + 300) {
                            showDirection = false;
                            animator.setFrame(1);
                        }
                        // An answer is judged 400 ms after its press, and every entry entered so
                        // far must match the sequence.
                        if (answerSubmitted && phaseTimer > answerTime + 300 + 100) {
                            directionIndex++;
                            answerSubmitted = false;
                            showDirection = false;
                            answerTime = 0;
                            boolean allMatch = true;
                            for (int i = 1; i <= directionIndex - 1; i++)
                                if (directions[i] != enteredDirections[i])
                                    allMatch = false;

                            if (!allMatch) {
                                clearTexts();
                                addText(getResourceString(413), 1, font, mainFontIndex, 64, 26, -1, 0, 0xffff00, 2, 17);
                                showDirection = false;
                                startTimer(2500L);
                                phase = 4;
                            } else if (directionIndex == sequenceLength + 1) {
                                // Score for a completed sequence: sequenceLength 10 gives 8 * 125 /
                                // 10 = 100. sequenceLength 2 gives 0, raised to 1 by max.
                                int score = (sequenceLength - 2) * 125 / 10;
                                setResultPercent(Resources.max(score, 1));
                                showDirection = false;
                                // A sequence of 10 or more ends the round. Shorter ones show
                                // progress as (sequenceLength - 1) / 8 and lengthen the sequence.
                                if (sequenceLength >= 10) {
                                    addText(getResourceString(414), 1, font, mainFontIndex, 64, 26, -1, 0, 0xffff00, 2, 17);
                                    startTimer(2500L);
                                    phase = 4;
                                } else {
                                    clearTexts();
                                    addText(getResourceString(411) + " " + getResourceString(412) + lineBreak + " (" + (sequenceLength - 2 + 1) + "/" + 8 + ")", 1, font, mainFontIndex, 64, 88, 1500, 0, 0xffff00, 4, 17);
                                    startTimer(1200L);
                                    animator.setFrame(0);
                                    sequenceStep = 2;
                                    extendSequence();
                                }
                            }
                        }
                        // Only one answer is taken per entry. If several direction masks match in
                        // one frame, the later test wins.
                        if (!answerSubmitted) {
                            boolean answered = false;
                            if ((pressed & 0x40004L) > 0L) {
                                enteredDirections[directionIndex] = 0;
                                answered = true;
                            }
                            if ((pressed & 0x20040L) > 0L) {
                                enteredDirections[directionIndex] = 1;
                                answered = true;
                            }
                            if ((pressed & 0x80100L) > 0L) {
                                enteredDirections[directionIndex] = 2;
                                answered = true;
                            }
                            if ((pressed & 0x10010L) > 0L) {
                                enteredDirections[directionIndex] = 3;
                                answered = true;
                            }
                            if (answered) {
                                playSound(33 + enteredDirections[directionIndex], false);
                                answerTime = phaseTimer;//记录按键区按键时时间
                                showDirection = true;
                                answerSubmitted = true;//按下某个按键后
                            }
                        }
                        break;

                    case 2:
                        // At length 2 the sequence is advanced a second time before playback
                        // starts.
                        if (sequenceLength == 2) {
                            extendSequence();
                            startTimer(2000L);
                        }
                        if (!timerActive)
                            sequenceStep = 0;
                        break;

                    default:
                        break;
                }
                return;
            case 4:
                // Unlike updateSequence, the skip press here also needs bit 1 clear.
                if (timerActive && (!timerActive || (pressed & 0x100020L) <= 0L || (pressed & 1L) > 0L)) {
                    if (timerActive)
                        return;
                } else {
                    timerActive = false;
                }
                if (tourMode) {
                    updateBonusStage(delta, screen, held, pressed);
                    return;
                }
                phase = 5;
                return;
            case 5:
                completeLevel(delta, screen, held, pressed);
                return;
            case 6:
                if (updateMedalWait(delta, screen, held, pressed))
                    return;
                phase = 7;
                return;
            case 7:
                if (updateResultPanels(delta, screen, held, pressed))
                    return;
                advanceLevel(delta, screen, held, pressed);
                return;
            case 8:
                updateLeaderboard(delta, screen, held, pressed);
                break;
            default:
                break;
        }
    }

    public static final boolean updateMedalWait(long delta, int screen, long held, long pressed) {
        // medalBlinkTimer runs from -250 up to 250 and then jumps back, giving a 500 ms cycle.
        medalBlinkTimer += delta;
        if (medalBlinkTimer >= 250)
            medalBlinkTimer = -250;
        // Returns false, ending the wait, on a 0x100020 press without bit 1 or as soon as
        // timerActive is clear. sprites[5] is rebuilt first, with 0 in place of the 500 used
        // elsewhere.
        if ((pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L || !timerActive) {
            clearTexts();
            sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 700, 0, 36);
            return false;
        }
        return true;
    }

    public final boolean updateResultPanels(long delta, int screen, long held, long pressed) {
        if (sprites[5].state == 2 && !messageOpened) {
            // screen & 0xfff is used as the player slot for every per-player table here.
            String message = getResourceString(341 + Resources.gradeOffset(scores[currentPlayer][screen & 0xfff]) * 2 + Resources.random(2));
            if (!tourMode) {
                lineBreak = getResourceString(316);
                message = message + lineBreak + getResourceString(409);
            }
            openTextBox(message, 10, getLineHeight() * 2, 1);
            messageOpened = true;
        }
        if (!gradeShown)
            return false;
        // Keeps running until sprites[5] and sprites[3] both reach state 5. In multiplayer games,
        // the last player needs only sprites[5] at state 5.
        if ((playerCount != 1 && currentPlayer == playerCount - 1 || sprites[5].state != 5 || sprites[3].state != 5) && (playerCount <= 1 || currentPlayer != playerCount - 1 || sprites[5].state != 5)) {
            if (!tourMode) {
                if (sprites[2].state == 2) {
                    // barFill holds thousandths of resultPercent and fills at 25 per ms:
                    // resultPercent 80 fills in 3200 ms. It is clamped once, when it is first
                    // marked done.
                    if (barFill[screen & 0xfff] <= resultPercent * 1000)
                        barFill[screen & 0xfff] += delta * 25L;
                    if (!playerDone[screen & 0xfff] && barFill[screen & 0xfff] >= resultPercent * 1000) {
                        barFill[screen & 0xfff] = resultPercent * 1000;
                        addText(getResourceString(371) + " " + resultPercent + "%", 1, font, mainFontIndex, sprites[2].x + 11, sprites[2].y + 47 + 3, -1, 0, 0xffff00, 2, 17);
                        playerDone[screen & 0xfff] = true;
                    }
                } else if (sprites[2].state > 2)
                    barFill[screen & 0xfff] = resultPercent * 1000;
            }
            if (sprites[5].state == 4)
                return true;
            scrollContent(held);
            boolean retry = false;
            if ((pressed & 1L) > 0L)
                retry = true;
            // The first press completes the bar and activates the panels. A later press, once that
            // player is done and sprites[5] is past state 1, moves the panels out instead.
            if (pendingResume || !timerActive && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L || !timerActive && retry) {
                if (retry)
                    retryRequested = true;
                pendingResume = false;
                if (!tourMode && !playerDone[screen & 0xfff] || sprites[5].state < 2) {
                    playerDone[screen & 0xfff] = true;
                    barFill[screen & 0xfff] = resultPercent * 1000;
                    sprites[5].activate();
                    if (!tourMode) {
                        // Any exception inside this block is swallowed, so only the rest of the
                        // block is skipped; sprites[3] still activates.
                        try {
                            sprites[2].activate();
                            levelIconPanels[(screen & 0xfff) - 1].activate();
                            addText(getResourceString(371) + " " + resultPercent + "%", 1, font, mainFontIndex, sprites[2].x + 11, sprites[2].y + 47 + 3, -1, 0, 0xffff00, 2, 17);
                        } catch (Exception exception) {
                        }
                    }
                    sprites[3].activate();
                } else {
                    textBoxState = 0;
                    waiting = false;
                    if (sprites[5].state <= 2) {
                        sprites[5].moveTo(350, 0);
                        if (!tourMode) {
                            sprites[2].moveTo(350, 150);
                            levelIconPanels[(screen & 0xfff) - 1].moveTo(250, 250);
                        }
                        clearTexts();
                        if (playerCount <= 1 || currentPlayer != playerCount - 1)
                            sprites[3].moveTo(350, 300);
                    }
                }
            }
            return true;
        }
        gradeShown = false;
        return false;
    }

    public static final boolean updateSelector(long delta, int screen, long held, long pressed) {
        if (colorChosen) {
            return false;
        }
        // Every 150 ms colorIndex cycles through difficultySteps[achievements[12]] values, so
        // achievements[12] must be 0..3.
        selectorTimer -= delta;
        if (selectorTimer < 0) {
            selectorTimer = 150;
            colorIndex++;
            if (colorIndex >= difficultySteps[achievements[12]])
                colorIndex = 0;
        }
        if (timerActive) {
            return true;
        } else {
            if ((pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
                // colorIdx -1 means no fixed choice, so the currently cycling colorIndex is
                // applied.
                if (colorIdx[currentPlayer] == -1)
                    applyColor(colorIndex);
                else
                    applyColor(colorIdx[currentPlayer]);
                sprites[9].moveTo(400, 0);
                clearTexts();
                colorChosen = true;
                return false;
            }
            if ((pressed & 0x20040L) > 0L) {
                // Stepping wraps through -1: with 4 steps, 3 goes to -1, then 0. Stepping down
                // from -1 goes to 3.
                colorIdx[currentPlayer]++;
                if (colorIdx[currentPlayer] >= difficultySteps[achievements[12]])
                    colorIdx[currentPlayer] = -1;
            } else if ((pressed & 0x10010L) > 0L) {
                colorIdx[currentPlayer]--;
                if (colorIdx[currentPlayer] < -1)
                    colorIdx[currentPlayer] = difficultySteps[achievements[12]] - 1;
            }
            return true;
        }
    }

   public static final void drawTextBox(Graphics graphics) {
      if (textBoxState == 0) {
         return;
      }

      int lineHeight = getLineHeight();
      // The frame reaches 7 pixels past the text window above and below, giving a height of
      // textBoxHeight + 14.
      drawFrame(graphics, 4, textBoxTop - 7, 120, textBoxHeight + 14, textBoxStyle);
      // Clips to the window so partly scrolled lines are cut at its edges.
      graphics.setClip(0, textBoxTop, 128, textBoxHeight);
      // Line 0 starts scrollOffset pixels above the window top, and each later line sits one
      // lineHeight lower.
      int y = textBoxTop - scrollOffset;
      int line = 0;
      while (line < textBoxLines.length) {
         // only lines inside the visible window are drawn
         if (y >= textBoxTop - lineHeight && y <= textBoxTop + textBoxHeight) {
            drawText(graphics, mainFontIndex, font, textBoxLines[line], 64, y, 17);
         }
         line++;
         y += lineHeight;
      }

      if (textBoxState == 2) {
         int halfHeight = arrowSprite.getFrameHeight() >> 1;
         int halfWidth = arrowSprite.getFrameWidth() >> 1;
         graphics.setClip(0, 0, 128, 160);
         // scroll arrows above and below the text
         if (scrollOffset > 0) {
            arrowSprite.setFrame(0);
            arrowSprite.drawAt(graphics, 64 - halfWidth, textBoxTop - 7 + 5 - halfHeight);
         }

         if (scrollOffset + textBoxHeight < contentHeight) {
            arrowSprite.setFrame(2);
            arrowSprite.drawAt(graphics, 64 - halfWidth, textBoxTop + textBoxHeight + 7 - halfHeight);
         }
      }

      // Restores the full-screen clip that later drawing expects.
      graphics.setClip(0, 0, 128, 160);
   }

   public static final boolean updateTextBox(long delta, int screen, long held, long pressed) {
      if (textBoxState != 0 && introsEnabled) {
         // The box closes only once it is shown, timerActive is off, a key in mask 0x100020 is
         // pressed and bit 1 is not. Any other input scrolls the box and is consumed by
         // returning true.
         if (textBoxState != 1 && textBoxState != 2 || timerActive || (pressed & 0x100020L) <= 0L || (pressed & 1L) > 0L) {
            scrollContent(held);
            return true;
         }

         textBoxState = 0;
         waiting = false;
         return false;
      }

      // Returns false when no box is open or introsEnabled is off, so the caller handles the input
      // itself.
      return false;
   }

   public static final void openTextBox(String text, int top, int visibleHeight, int frameStyle) {
      int lineHeight = getLineHeight();
      scrollSpeed = 0;
      textBoxLines = Resources.splitLines(text);
      contentHeight = lineHeight * textBoxLines.length;
      // the visible height is rounded up to whole lines
      if (visibleHeight < 0) {
         textBoxHeight = contentHeight;
      } else if (visibleHeight % lineHeight == 0) {
         textBoxHeight = visibleHeight;
      } else {
         // Rounds the window up to whole lines and caps it at the text height. With lineHeight 12
         // and visibleHeight 20, this gives 20 + 12 - 8 = 24, or two lines.
         textBoxHeight = visibleHeight + lineHeight - visibleHeight % lineHeight;
         if (textBoxHeight > contentHeight) {
            textBoxHeight = contentHeight;
         }
      }

      // Text shorter than the requested window shrinks both heights to the text, so no scrolling
      // and no empty space are left.
      if (textBoxLines.length * lineHeight < visibleHeight) {
         textBoxHeight = textBoxLines.length * lineHeight;
         contentHeight = textBoxHeight;
      }

      textBoxStyle = frameStyle;
      scrollOffset = 0;
      textBoxTop = top;
      // A textBoxState of 2 means the text overflows the window, so scroll arrows are drawn. A
      // value of 1 means it fits. A value of 0 means no box is open.
      if (contentHeight > textBoxHeight) {
         textBoxState = 2;
         return;
      }

      textBoxState = 1;
   }

   public final boolean updateStartMessage(long delta, int screen, long held, long pressed) {
      // The animating flag makes the message open only once while sprite 5 sits in state 2.
      if (sprites[5].state == 2 && !messageOpened) {
         lineBreak = getResourceString(316);
         promptText = getResourceString(317);
         openTextBox(new StringBuffer().append(getResourceString(375)).append(" ").append(currentPlayer + 1).append(" ").append(getResourceString(376)).append(lineBreak).append(promptText).toString(), 10, getLineHeight() * 2, 1);
         messageOpened = true;
      }

      if (!gradeShown) {
         return false;
      }

      // State 5 ends the message and clears gradeShown, so the next call returns false at once.
      if (sprites[5].state == 5) {
         gradeShown = false;
         return false;
      }

      if (sprites[5].state == 4) {
         return true;
      }

      scrollContent(held);
      // Uses the same confirm keys as updateTextBox. States below 2 advance, and later states
      // close the box and move sprite 5 away.
      if (!timerActive && (pressed & 0x100020L) > 0L && (pressed & 1L) <= 0L) {
         if (sprites[5].state < 2) {
            sprites[5].next();
         } else {
            textBoxState = 0;
            waiting = false;
            sprites[5].startMove(350, 0);
            clearTexts();
            // The low 12 bits of screen choose which extra panel is created.
            if ((screen & 0xfff) == 2) {
               String text = getResourceString(393);
               int length = measureText(mainFontIndex, text);
               addText(text, 1, font, mainFontIndex, 64 - (length >> 1), 14 - getLineHeight(), -1, 0, 16776960, 1, 20);
               sprites[9] = new Panel(64, -32, 64, 16, 700, 200, 17);
            }

            if ((screen & 0xfff) == 4) {
               sprites[10] = new Panel(64, -40 - arrowSprite.getFrameHeight() - -6, 64, 4, 700, 200, 17);
            }
         }
      }

      return true;
   }

   public static final void drawKeyMarkers(Graphics painter, int player, boolean force, int dy) {
      if (tourMode || force) {
         painter.setClip(0, 0, 128, 160);

         // markerCenterX, markerCenterY, markerLives and markerVariants for a player are read by
         // the same index, so they must all have the same length.
         for (int n = 0; n < markerLives[player].size(); ++n) {
            // Stored points are marker centres, and half a tile is subtracted to get the top-left
            // corner.
            int cx = ((Integer) markerCenterX[player].elementAt(n)).intValue() - (markerSize >> 1) + originX;
            int cy = ((Integer) markerCenterY[player].elementAt(n)).intValue() - (markerSize >> 1) + originY + dy;
            int life = ((Integer) markerLives[player].elementAt(n)).intValue();
            int variant = ((Integer) markerVariants[player].elementAt(n)).intValue();
            painter.setClip(cx, cy, markerSize, markerSize);
            // Picks tile column (4 - life) and row variant from markerSheet. The one-tile clip
            // above hides the rest of the sheet.
            painter.drawImage(markerSheet, cx - (4 - life) * markerSize, cy - variant * markerSize, 20);
         }
      }
   }

   public static final void drawProgressBar(Graphics painter, int player, boolean force) {
      painter.setClip(originX, originY, panelWidth, panelHeight);
      if (!tourMode && !force) {
         if (gameMode == 4 || gameMode == 3) {
            painter.setColor(colors[colorIdx[player]]);
            painter.fillRect(originX, originY, panelWidth, panelHeight);
         }

         return;
      }

      if (raiseHeights[player].size() > 0) {
         painter.setColor(barColors[bgColorIdx[player]]);
         int barY = originY;
         if (barRising[player] == 0) {
            // Maps barPosition from the range -100000..100000 onto 0..panelHeight. With panelHeight
            // 80 and barPosition 0, barY is originY + 100000*80/200000 = originY + 40.
            barY = originY + (barPosition[player] + 100000) * panelHeight / 1000 / 2 / 100;
         }

         // barHeight is a share out of 100000 of the width left after the barLeftMargin and
         // barRightMargin margins. A value of 50000 fills half of it.
         painter.fillRect(originX + barLeftMargin, barY, barHeight[player] * (panelWidth - barRightMargin - barLeftMargin) / 100000, panelHeight);

         // Segments are drawn from last to first, so earlier entries end up on top.
         for (int n = colorIndexes[player].size() - 1; n >= 0; --n) {
            painter.setColor(fillColors[((Integer) colorIndexes[player].elementAt(n)).intValue()]);
            int segmentH = panelHeight;
            // Only the last segment gets the shortened height, and only when barRising is 1.
            if (n == colorIndexes[player].size() - 1 && barRising[player] == 1) {
               segmentH = (barPosition[player] + 100000) * panelHeight / 1000 / 2 / 100;
            }

            painter.fillRect(originX + barLeftMargin, originY, ((Integer) raiseHeights[player].elementAt(n)).intValue() * (panelWidth - barRightMargin - barLeftMargin) / 100000, segmentH);
         }
      }
   }

   public static final void drawGridCells(Graphics graphics, int player, int dy) {
      if (tourMode && gameMode == 3) {
         return;
      }

      int first = -1;
      // find the first used cell of this player
      for (int n = 0; n < 4 && (first = playerCards[player][n]) <= -1; ++n) {
      }

      for (int n = 0; n < 4; ++n) {
         int cell;
         if ((cell = playerCards[player][n]) != -1) {
            int cellX = cellXOffsets[first];
            int cellY = cellYOffsets[cell];
            // Each cell's rows in gridImage start 2 * cell cell-heights down.
            int sourceY = cellHeight * (cell * 2);
            graphics.setClip(Math.max(originX + cellX, originX) + n * cellWidth, originY + cellY + dy, cellWidth, cellHeight);
            graphics.drawImage(gridImage, originX + cellX, originY + cellY + dy - sourceY, 20);
         }
      }
   }

   public final void drawLoadingScreen(Graphics graphics, int stage, int percent) {
      drawBackground(graphics);
      if (percent > 0 && percent <= 100) {
         graphics.setColor(16724787);
         // Bar width is (percent - 1) * 40 / 100. A value of 100 gives 39, which fills the
         // 40-pixel outline. A value of 1 gives 0.
         graphics.fillRect(44, 140, (percent - 1) * 40 / 100, 6);
         graphics.setColor(0);
         graphics.drawRect(44, 140, 39, 5);
      }

      lineBreak = getResourceString(316);
      String msg = getResourceString(307);
      int lines = 1;
      if (stage == 1) {
         if (gameMode != 5) {
            msg = new StringBuffer().append(msg).append(lineBreak).append(lineBreak).append(getResourceString(306)).toString();
         }

         // Text id 300 + gameMode names the cell, except that cell 6 uses id 423.
         int nameId = 300 + gameMode;
         if (gameMode == 6) {
            nameId = 423;
         }

         msg = new StringBuffer().append(msg).append(lineBreak).append(getResourceString(nameId)).toString();
         ++lines;
      }

      // Half the block height is subtracted so the lines are centred around y = 80.
      int halfHeight = getLineHeight() * lines >> 1;
      String[] labelArray = Resources.splitLines(msg);
      int lineHeight = getLineHeight();

      for (int n = 0; n < labelArray.length; ++n) {
         drawText(graphics, mainFontIndex, font, labelArray[n], 64, 80 - halfHeight + n * lineHeight, 17);
      }
   }

   public final void paintGame(Graphics graphics, int screen) {
      drawPlayfield(graphics);
      graphics.setClip(0, 0, 128, 160);
      // Only the low 12 bits choose the screen, and the whole value is passed on to the chosen
      // method.
      switch (screen & 0xfff) {
         case 1:
            drawOverlay(graphics, screen);
            break;
         case 2:
            paintPlaying(graphics, screen);
            break;
         case 3:
            drawDirection(graphics, screen);
            break;
         case 4:
            drawBoard(graphics, screen);
            break;
         case 5:
            if (playerCount > 1) {
               paintMatchResults(graphics, screen);
               break;
            }
            paintResults(graphics, screen);
            break;
         case 6:
            paintBackdrop(graphics, screen);
            break;
         default:
            break;
      }

      if (phase == 4 && tourMode) {
         drawGauge(graphics, screen);
      }

      if ((screen & 0xfff) != 5) {
         graphics.setClip(0, 0, 128, 160);
         if (phase == 2) {
            drawAnimFrame(graphics, screen);
         } else if (phase == 7) {
            drawPanel(graphics, screen);
         }
      }

      // The text box is painted only while an animation has set waiting, so it stays above the
      // playfield and overlays.
      if (waiting && textBoxState != 0) {
         drawTextBox(graphics);
      }

      graphics.setClip(0, 0, 128, 160);
      if (sprites[3] != null && sprites[3].visible) {
         graphics.drawImage(bottomBarImage, sprites[3].x, sprites[3].y, sprites[3].anchor);
         if ((screen & 0xfff) != 5 && (screen & 0xfff) != 6 && (phase != 4 || roundNumber < 1) && phase != 8) {
            int hintY = sprites[3].y + 33;
            graphics.drawImage(timerIcon, 82, hintY, 36);
            drawText(graphics, mainFontIndex, font, formatTime(countdown), 82 + timerIcon.getWidth() + 3, hintY - (timerIcon.getHeight() >> 1) - (getLineHeight() >> 1), 20);
         }

         if (phase == 4 && roundNumber >= 1 && tourMode) {
            graphics.drawImage(timerIcon, 82, sprites[3].y + 33, 36);
            drawText(graphics, mainFontIndex, font, formatTime(bonusTimer), 82 + timerIcon.getWidth() + 3, sprites[3].y + 33 - (timerIcon.getHeight() >> 1) - (getLineHeight() >> 1), 20);
         }

         // Fills from the bottom of the hint bar down to the screen bottom.
         if (sprites[3].y + 33 < 160) {
            graphics.setColor(14260265);
            graphics.fillRect(0, sprites[3].y + 33, 128, 160 - (sprites[3].y + 33));
         }
      }

      if ((screen & 0xfff) != 5 && phase == 8) {
         graphics.setClip(0, 0, 128, 160);
         drawHeroSlots(graphics, screen);
      }

      // Floating texts are drawn last so they sit over everything else.
      drawTextList(graphics);
   }

   public static final void drawDisplayText(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      String[] strings = Resources.splitLines(displayText);
      int lineHeight = getLineHeight();

      for (int n = 0; n < strings.length; ++n) {
         // Always centres as if there were four lines, whatever the real count is.
         drawText(graphics, mainFontIndex, font, strings[n], 64, 80 - (4 * lineHeight >> 1) + n * lineHeight, 17);
      }
   }

   public static final void drawAnimFrame(Graphics graphics, int screen) {
      if (!gradeShown) {
         return;
      }

      if (sprites[5] != null) {
         if (sprites[5].visible) {
            // Three consecutive gradeAnimIndex values share one frame image. gradeImages holds
            // three images, so gradeAnimIndex must stay below 9.
            graphics.drawImage(gradeImages[gradeAnimIndex / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
            graphics.setClip(0, 0, 128, 160);
            animations[gradeAnimIndex].draw(graphics);
         }

         // State 2 sets waiting and keeps it set. Any other state clears it.
         if (sprites[5].state == 2) {
            waiting = true;
            return;
         }

         waiting = false;
      }
   }

   public final void drawPanel(Graphics graphics, int screen) {
      if (!gradeShown) {
         return;
      }

      if (sprites[5] != null) {
         if (sprites[5].visible) {
            graphics.drawImage(gradeImages[gradeAnimIndex / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
            graphics.setClip(0, 0, 128, 160);
            animations[gradeAnimIndex].draw(graphics);
         }

         if (sprites[5].state == 2) {
            waiting = true;
         } else {
            waiting = false;
         }
      }

      if (!tourMode) {
         if (sprites[2] != null && sprites[2].visible) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(619652);
            graphics.fillRect(sprites[2].x + 5, sprites[2].y + 5, 12, 33);
            if (sprites[2].state == 2 || sprites[2].state == 4) {
               // barFill is a share out of 100000 of the 33-pixel gauge. A value of 50000 gives 16
               // pixels.
               int fill = barFill[screen & 0xfff] * 33 / 100000;
               // The clip grows upward from the gauge bottom, so the fill rises as barFill grows.
               graphics.setClip(sprites[2].x + 5, sprites[2].y + 5 + 33 - fill, 12, fill);
               graphics.drawImage(barFillImage, sprites[2].x + 5, sprites[2].y + 5 + 33, 36);
            }

            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(badgeImage, sprites[2].x, sprites[2].y, sprites[2].anchor);
         }

         // Slot index is the screen number minus 1, so the low 12 bits must be 1 or higher.
         int slot = (screen & 0xfff) - 1;
         if (levelIconPanels[slot] != null && levelIconPanels[slot].visible) {
            // The icon is cell 20 + gameMode of a sheet five cells wide. For gameMode 3 that
            // is cell 23: column 3, and row 4 + 1 = 5.
            int column = (20 + gameMode) % 5;
            int row = (20 + gameMode) / 5 + 1;
            graphics.setClip(levelIconPanels[slot].x - (iconWidth >> 1), levelIconPanels[slot].y - iconHeight + 4, iconWidth, iconHeight);
            graphics.drawImage(iconSheet, levelIconPanels[slot].x - (iconWidth >> 1) - column * iconWidth, levelIconPanels[slot].y + 5 * iconHeight - row * iconHeight + 4, levelIconPanels[slot].anchor);
         }
      }
   }

   public final void drawHeroSlots(Graphics graphics, int screen) {
      if (sprites[3] != null && sprites[3].state == 2) {
         lineBreak = getResourceString(316);
         drawText(graphics, mainFontIndex, font, new StringBuffer().append(getResourceString(371)).append(lineBreak).append(getResourceString(300 + gameMode)).toString(), 64, 22, 17);
         int slot = gameMode - 1;
         if (levelIconPanels[slot] != null && levelIconPanels[slot].visible) {
            int column = (20 + gameMode) % 5;
            // Unlike drawPanel, the row has no +1 here because the image is drawn with a top-left
            // anchor.
            int row = (20 + gameMode) / 5;
            graphics.setClip(levelIconPanels[slot].x, levelIconPanels[slot].y, iconWidth, iconHeight);
            graphics.drawImage(iconSheet, levelIconPanels[slot].x - column * iconWidth, levelIconPanels[slot].y - row * iconHeight, 20);
         }

         for (int n = 0; n < playerCount; ++n) {
            if (resultPanels[n] != null && resultPanels[n].visible) {
               graphics.setClip(0, 0, 128, 160);
               graphics.setColor(619652);
               graphics.fillRect(resultPanels[n].x + 5, resultPanels[n].y + 5, 12, 33);
               if (resultPanels[n].state == 2 || resultPanels[n].state == 4) {
                  // Here barFill is indexed by player, not by screen number.
                  int fill = barFill[n] * 33 / 100000;
                  graphics.setClip(resultPanels[n].x + 5, resultPanels[n].y + 5 + 33 - fill, 12, fill);
                  graphics.drawImage(barFillImage, resultPanels[n].x + 5, resultPanels[n].y + 5 + 33, 36);
               }

               graphics.setClip(0, 0, 128, 160);
               graphics.drawImage(badgeImage, resultPanels[n].x, resultPanels[n].y, resultPanels[n].anchor);
               drawText(graphics, numberFontIndex, numberFont, new StringBuffer().append("").append(n + 1).toString(), resultPanels[n].x + 11, resultPanels[n].y + 47 - (getLineHeight() >> 1) - 3, 17);
            }
         }
      }
   }

   public static final void drawText(Graphics graphics, int style, Font textFont, String str, int x, int y, int anchor) {
      // The textFont argument is not passed on.
      drawText(graphics, style, str, x, y, anchor);
   }

   /**
    * Draws a frame from 9-pixel tiles in frameTiles. Corners are tiles 0, 2, 3 and 5, side edges
    * are 6 and 7, the top is 1 and the bottom is 4.
    */
   public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int type) {
      graphics.setClip(x, y, width, height);
      graphics.setColor(5623275);
      graphics.fillRect(x + 9, y + 9, width - 18, height - 18);
      // corners
      graphics.setClip(x, y, 9, 9);
      graphics.drawImage(frameTiles, x, y, 20);
      graphics.setClip(x + width - 9, y, 9, 9);
      graphics.drawImage(frameTiles, x + width - 9 - 18, y, 20);
      graphics.setClip(x, y + height - 9, 9, 9);
      graphics.drawImage(frameTiles, x - 27, y + height - 9, 20);
      graphics.setClip(x + width - 9, y + height - 9, 9, 9);
      graphics.drawImage(frameTiles, x + width - 9 - 45, y + height - 9, 20);
      // left and right edges
      int rows = (height - 18) / 9 + 1;
      graphics.setClip(x, y + 9, 9, height - 18);

      for (int n = 0; n < rows; ++n) {
         graphics.drawImage(frameTiles, x - 54, y + 9 + n * 9, 20);
      }

      graphics.setClip(x + width - 9, y + 9, 9, height - 18);

      for (int n = 0; n < rows; ++n) {
         graphics.drawImage(frameTiles, x + width - 9 - 63, y + 9 + n * 9, 20);
      }

      // top and bottom edges
      int columns = (width - 18) / 9 + 1;
      int right = x + width - 9;

      for (int n = 1; n <= columns; ++n) {
         if (n == columns) {
            graphics.setClip(x + n * 9, y, right - (x + n * 9), 9);
         } else {
            graphics.setClip(x + n * 9, y, 9, 9);
         }

         graphics.drawImage(frameTiles, x + n * 9 - 9, y, 20);
      }

      for (int n = 1; n <= columns; ++n) {
         if (n == columns) {
            graphics.setClip(x + n * 9, y + height - 9, right - (x + n * 9), 9);
         } else {
            graphics.setClip(x + n * 9, y + height - 9, 9, 9);
         }

         graphics.drawImage(frameTiles, x + n * 9 - 36, y + height - 9, 20);
      }

      // speech bubble tail
      if (type != 0) {
         int tipTile = 9;
         int tailTile = 10;
         if (type == 2) {
            tipTile = 14;
            tailTile = 12;
         }

         graphics.setClip(x + (width >> 1) - 9, y + height - 9, 9, 9);
         // The tile above the tail replaces that part of the bottom edge.
         graphics.drawImage(frameTiles, x + (width >> 1) - 9 - 9 * tipTile, y + height - 9, 20);
         graphics.setClip(x + (width >> 1) - 9 * type, y + height, 18, 9);
         graphics.drawImage(frameTiles, x + (width >> 1) - 9 * type - 9 * tailTile, y + height, 20);
      }

      graphics.setClip(0, 0, 128, 160);
   }

   public static final void drawPlayfield(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      graphics.setColor(7369853);
      graphics.fillRect(0, 0, 128, 160);
      graphics.setColor(7697781);
      graphics.fillRect(originX, originY, panelWidth, panelHeight);

      try {
         // If drawing the tile map fails, the background already painted above still shows.
         tileMap.draw(graphics, 0, 0);
      } catch (RuntimeException e) {
         // drawing errors of the tile map are ignored
      }
   }

   public final void drawSplash(Graphics graphics) {
      // Draws the two side-by-side frames of splashImage at their own positions.
      for (int i = 0; i < 2; ++i) {
         graphics.setClip(originX + splashX[i], originY + splashY[i], splashWidth, splashHeight);
         graphics.drawImage(splashImage, originX + splashX[i] - i * splashWidth, originY + splashY[i], 20);
      }
   }

    /**
     * Clears the whole screen to 0x0A0A0A, then clips every later draw to the 128x160 play area.
     */
    public final void paintResults(Graphics g, int screen) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(657930);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, 0, 128, 160);
        drawPlayfield(g);
        int bonusOffsetY = 0;
        // During the bonus phase with action 0, the badges shift up 3 pixels and the sparkles move
        // by the same amount.
        if (soundPlayed && randomPick == 0)
            bonusOffsetY = -3;
        drawProgressBar(g, currentPlayer, true);
        drawSparkles(g, sparkleDensity, colorIdx[currentPlayer], bonusOffsetY);
        drawScene(g, currentPlayer, soundPlayed, randomPick);
        if (coursePassed[currentPlayer])
            drawSplash(g);
        g.setClip(0, 0, 128, 160);
        // rowOrder sets the order the four rows are drawn in, so later rows overlap earlier ones.
        for (int i = 0; i < 4; i++) {
            int row = rowOrder[i];
            if (medals[currentPlayer][row] > 0) {
                // Each row has three badge slots, and a position of 1 to 3 picks one. For example,
                // row 2 at position 1 gives index 6. A position of 0 means no badge is drawn.
                int badge = (row * 3 + medals[currentPlayer][row]) - 1;
                int imageIndex = badgeIndex[badge];
                try {
                    // Anchor 20 is TOP|LEFT. A missing image or an out-of-range index only skips
                    // that badge.
                    g.drawImage(badgeImages[imageIndex], originX + badgeX[badge], originY + badgeY[badge] + bonusOffsetY, 20);
                } catch (Exception exception) {
                }
            }
        }

        if (soundPlayed && randomPick == 1)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(rightMoveImage, originX + moveImageX[1], originY + moveImageY[1], 6);
        }

        if (sprites[6] != null)
            drawTiledBackground(g, sprites[6].y);
        else
            drawTiledBackground(g, 122);

        if (sprites[7] != null)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(awardFrames[awardLevel], sprites[7].x, sprites[7].y, sprites[7].anchor);
            try
            {
                // the overlay sheet holds 4 x 3 frames
                int frameWidth = itemSheet.getWidth() / 4;
                int frameHeight = itemSheet.getHeight() / 3;
                // Picks one cell of the sheet, e.g. option 6 is column 2, row 1. The clip shows
                // only that cell, and the image is shifted so the cell lands on the clip origin.
                int column = awardIndex % 4;
                int row = awardIndex / 4;
                g.setClip(sprites[7].x - (awardFrames[awardLevel].getWidth() >> 1) + itemOffsetX[awardLevel], sprites[7].y - (awardFrames[awardLevel].getHeight() >> 1) + itemOffsetY[awardLevel], frameWidth, frameHeight);
                g.drawImage(itemSheet, (sprites[7].x - (awardFrames[awardLevel].getWidth() >> 1) - column * frameWidth) + itemOffsetX[awardLevel], (sprites[7].y - (awardFrames[awardLevel].getHeight() >> 1) - row * frameHeight) + itemOffsetY[awardLevel], 20);
                g.setClip(0, 0, 128, 160);
            }
            catch (RuntimeException ex) { }
        }
        if (cueCounter == 15)
            drawDisplayText(g);
        if (sprites[5] != null && sprites[5].visible)
        {
            // gradeImages has three entries and each covers three values of gradeAnimIndex, so
            // gradeAnimIndex must stay within 0 to 8.
            g.drawImage(gradeImages[gradeAnimIndex / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
            g.setClip(0, 0, 128, 160);
            animations[gradeAnimIndex].draw(g);
        }

        if (!bonusEarned && sprites[4] != null && sprites[4].visible)
        {
            int width = bannerFrames[bannerSet][bannerIndex / 3].getWidth();
            int height = bannerFrames[bannerSet][bannerIndex / 3].getHeight();
            // Banner 0, frame 1 shows only half its width. blinkOn picks the left half, otherwise
            // the image moves left by half its width so the right half shows through the same
            // clip.
            if (bannerSet == 0 && bannerIndex == 1)
            {
                if (blinkOn)
                {
                    // The clip starts height pixels above y, which assumes the sprite anchor is at
                    // the bottom.
                    g.setClip(sprites[4].x, sprites[4].y - height, width >> 1, height);
                    g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x, sprites[4].y, sprites[4].anchor);
                } else
                {
                    g.setClip(sprites[4].x, sprites[4].y - height, width >> 1, height);
                    g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x - (width >> 1), sprites[4].y, sprites[4].anchor);
                }
            } else
            {
                g.setClip(0, 0, 128, 160);
                g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x, sprites[4].y, sprites[4].anchor);
            }
            if (bannerIndex != 1)
            {
                g.setClip(0, 0, 128, 160);
                animations[bannerIndex].draw(g);
            }
        }
        for (int level = 1; level < 5; level++)
        {
            if (resultPanels[level] != null && resultPanels[level].visible)
            {
                g.setClip(0, 0, 128, 160);
                g.setColor(619652);
                g.fillRect(resultPanels[level].x + 5, resultPanels[level].y + 5, 12, 33);
                if (resultPanels[level].state == 2 || resultPanels[level].state == 4)
                {
                    // The fill is stored on a 0 to 100000 scale and maps to 0 to 33 pixels. For
                    // example, 50000 gives 16. The clip grows upward from the bar bottom at y +
                    // 38.
                    int fill = (barFill[level] * 33) / 100000;
                    g.setClip(resultPanels[level].x + 5, (resultPanels[level].y + 5) - fill + 33, 12, fill);
                    // Anchor 36 is BOTTOM|LEFT, so the fill image sits on the bar bottom and the
                    // clip decides how much of it shows.
                    g.drawImage(barFillImage, resultPanels[level].x + 5, resultPanels[level].y + 5 + 33, 36);
                }
                g.setClip(0, 0, 128, 160);
                g.drawImage(badgeImage, resultPanels[level].x, resultPanels[level].y, resultPanels[level].anchor);
            }
            int slot = level - 1;
            if (levelIconPanels[slot] != null && levelIconPanels[slot].visible)
            {
                // For levels 1 to 4 this gives column level and a row term of 5, so the vertical
                // sheet offset is zero and only the column changes.
                int iconColumn = (20 + level) % 5;
                int iconRow = (20 + level) / 5 + 1;
                g.setClip(levelIconPanels[slot].x - (iconWidth >> 1), levelIconPanels[slot].y - iconHeight + 4, iconWidth, iconHeight);
                g.drawImage(iconSheet, levelIconPanels[slot].x - iconColumn * iconWidth - (iconWidth >> 1), levelIconPanels[slot].y + 5 * iconHeight - iconRow * iconHeight + 4, levelIconPanels[slot].anchor);
            }
        }
    }

    public static final void initSparkles(int density) {
        // The sparkle count grows with the panel area. For example, a 120x100 panel at density 3
        // gives 200 sparkles.
        sparkleCount = (panelWidth * panelHeight * density) / 180;
        sparkleXs = new int[sparkleCount];
        sparkleYs = new int[sparkleCount];
        for (int i = 0; i < sparkleCount; i++) {
            // Positions are stored in screen coordinates, already offset by the panel origin.
            sparkleXs[i] = Resources.random(panelWidth) + originX;
            sparkleYs[i] = Resources.random(panelHeight) + originY;
        }

    }

    public static final void drawSparkles(Graphics g, int density, int colorIndex, int offsetX) {
        // the sparkle positions are rebuilt from time to time
        if (animTime > 150 || sparkleXs == null) {
            initSparkles(density);
            animTime = 0;
        }
        for (int i = 0; i < sparkleCount; i++) {
            // One colour is shared by each run of 32 sparkles. It is a grey of 255 minus
            // Resources.random(60) in every channel.
            if (i % 32 == 0) {
                int shade = 255 - Resources.random(60);
                g.setColor((shade << 16) + (shade << 8) + shade);
            }
            int x = sparkleXs[i];
            int y = sparkleYs[i];
            // Each sparkle is a 3x3 plus shape, moved horizontally by the offset.
            g.drawLine((x - 1) + offsetX, y, (x + 1) + offsetX, y);
            g.drawLine(x + offsetX, y - 1, x + offsetX, y + 1);
        }
    }

    /**
     * Like paintResults but for bestPlayer. It has no cursor overlay, and it labels one badge per
     * player with that player's number.
     */
    public final void paintMatchResults(Graphics g, int screen)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(657930);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, 0, 128, 160);
        drawPlayfield(g);
        int bonusOffsetY = 0;
        if (soundPlayed && randomPick == 0)
            bonusOffsetY = -3;
        drawProgressBar(g, bestPlayer, true);
        drawSparkles(g, sparkleDensity, colorIdx[bestPlayer], bonusOffsetY);
        drawScene(g, bestPlayer, soundPlayed, randomPick);
        if (coursePassed[bestPlayer])
            drawSplash(g);
        g.setClip(0, 0, 128, 160);
        for (int j = 0; j < 4; j++)
        {
            int row = rowOrder[j];
            if (medals[bestPlayer][row] > 0)
            {
                int badge = row * 3 + medals[bestPlayer][row] - 1;
                int imageIndex = badgeIndex[badge];
                try
                {
                    g.drawImage(badgeImages[imageIndex], originX + badgeX[badge], originY + badgeY[badge] + bonusOffsetY, 20);
                }
                catch (Exception exception) { }
            }
        }
        if (soundPlayed && randomPick == 1)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(rightMoveImage, originX + moveImageX[1], originY + moveImageY[1], 6);
        }
        if (sprites[6] != null)
            drawTiledBackground(g, sprites[6].y);
        else
            drawTiledBackground(g, 122);
        if (cueCounter == 15)
            drawDisplayText(g);
        if (sprites[5] != null && sprites[5].visible)
        {
            g.drawImage(gradeImages[gradeAnimIndex / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
            g.setClip(0, 0, 128, 160);
            animations[gradeAnimIndex].draw(g);
        }
        if (!bonusEarned && sprites[4] != null && sprites[4].visible)
        {
            int width = bannerFrames[bannerSet][bannerIndex / 3].getWidth();
            int height = bannerFrames[bannerSet][bannerIndex / 3].getHeight();
            if (bannerSet == 0 && bannerIndex == 1)
            {
                if (blinkOn)
                {
                    g.setClip(sprites[4].x, sprites[4].y - height, width >> 1, height);
                    g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x, sprites[4].y, sprites[4].anchor);
                } else
                {
                    g.setClip(sprites[4].x, sprites[4].y - height, width >> 1, height);
                    g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x - (width >> 1), sprites[4].y, sprites[4].anchor);
                }
            } else
            {
                // Unlike paintResults, the full banner is clipped to its own bounds.
                g.setClip(sprites[4].x, sprites[4].y - height, width, height);
                g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x, sprites[4].y, sprites[4].anchor);
            }
            if (bannerIndex != 1)
            {
                g.setClip(0, 0, 128, 160);
                animations[bannerIndex].draw(g);
            }
        }
        for (int playerNumber = 1; playerNumber < playerCount + 1; playerNumber++)
        {
            if (resultPanels[playerNumber] != null && resultPanels[playerNumber].visible)
            {
                g.setClip(0, 0, 128, 160);
                g.setColor(619652);
                g.fillRect(resultPanels[playerNumber].x + 5, resultPanels[playerNumber].y + 5, 12, 33);
                if (resultPanels[playerNumber].state == 2 || resultPanels[playerNumber].state == 4)
                {
                    int fill = (barFill[playerNumber] * 33) / 100000;
                    g.setClip(resultPanels[playerNumber].x + 5, (resultPanels[playerNumber].y + 5) - fill + 33, 12, fill);
                    g.drawImage(barFillImage, resultPanels[playerNumber].x + 5, resultPanels[playerNumber].y + 5 + 33, 36);
                }
                g.setClip(0, 0, 128, 160);
                g.drawImage(badgeImage, resultPanels[playerNumber].x, resultPanels[playerNumber].y, resultPanels[playerNumber].anchor);
                // Anchor 17 is TOP|HCENTER, so x + 11 centres the number under the badge.
                drawText(g, numberFontIndex, numberFont, (new StringBuffer()).append("").append(playerNumber).toString(), resultPanels[playerNumber].x + 11, (resultPanels[playerNumber].y + 47) - (getLineHeight() >> 1), 17);
            }
        }
    }

	private static void drawTiledBackground(Graphics g, int y) {
		g.setClip(0, 0, 128, 160);
		int pauseX = 0;
		int pauseWidth = bottomStripImage.getWidth();
		// One extra copy covers the remainder when 128 is not a multiple of the tile width. For
		// example, a width of 30 gives 5 copies over 150 pixels.
		int pauseCount = (128 / pauseWidth) + 1;
		for (int i = 0; i < pauseCount; i++) {
			// The pause strip hangs from y with a BOTTOM|LEFT anchor, and the menu strip is tiled
			// along the top edge.
			g.drawImage(bottomStripImage, pauseX, y, 36);
			pauseX += pauseWidth;
		}

		int menuWidth = topStripImage.getWidth();
		int menuCount = (128 / menuWidth) + 1;
		int menuX = 0;
		for (int i = 0; i < menuCount; i++) {
			g.drawImage(topStripImage, menuX, 0, 20);
			menuX += menuWidth;
		}

	}

	public final void paintBackdrop(Graphics g, int screen)
	{
		// While loading, only the static backdrop image is shown.
		if (loading)
		{
			g.drawImage(backgroundImage, originX, originY, 20);
			return;
		}
		if (loadMode == 3)
		{
			drawProgressBar(g, 0, true);
			drawSparkles(g, sparkleDensity, colorIdx[0], 0);
			drawGridCells(g, 0, 0);
		}
		g.setClip(originX, originY, panelWidth, panelHeight);
		g.drawImage(backgroundFrames[courseIndex], 0, 24, 20);
		drawKeyMarkers(g, 0, true, 0);
		if (loadMode == 3)
		{
			drawIcons(g, 0, 0);
			if (coursePassed[currentPlayer])
				drawSplash(g);
			g.setClip(0, 0, 128, 160);
			for (int j = 0; j < 4; j++)
			{
				int row = rowOrder[j];
				if (medals[currentPlayer][row] > 0)
				{
					int badge = row * 3 + medals[currentPlayer][row] - 1;
					int imageIndex = badgeIndex[badge];
					try
					{
						g.drawImage(badgeImages[imageIndex], originX + badgeX[badge], originY + badgeY[badge], 20);
					}
					catch (Exception exception) { }
				}
			}

		}
	}

	public static final void drawGauge(Graphics g, int screen)
	{
		if (sprites[0] != null)
		{
			g.setClip(0, 0, 128, 160);
			g.drawImage(gaugeImage, sprites[0].x, sprites[0].y, 20);
			g.setColor(16711680);
			int centerX = sprites[0].x + 35;
			int centerY = sprites[0].y + 47;
			// The needle is a vector of length 19 from the gauge centre at (+35, +47). dy is
			// subtracted because screen y grows downward.
			int dx = Resources.cos(needleAngle, 360, 19);
			int dy = Resources.sin(needleAngle, 360, 19);
			// the needle is drawn two pixels thick
			for (int ox = 0; ox < 2; ox++)
			{
				for (int oy = 0; oy < 2; oy++)
				{
					g.drawLine(centerX + ox, centerY + oy, centerX + ox + dx, centerY + oy - dy);
				}
			}
			// The cap is drawn last so it covers the needle's pivot.
			g.drawImage(gaugeCapImage, sprites[0].x + 33, sprites[0].y + 44, 20);
		}
	}

	/**
	 * Sends a release for every key the game reads, so no key stays held after focus is lost or
	 * the game resumes.
	 */
	public final void releaseAllKeys()
	{
		keyReleased(-5);
		keyReleased(-3);
		keyReleased(-4);
		keyReleased(-1);
		keyReleased(-2);
		keyReleased(48);
		keyReleased(49);
		keyReleased(50);
		keyReleased(51);
		keyReleased(52);
		keyReleased(53);
		keyReleased(54);
		keyReleased(55);
		keyReleased(56);
		keyReleased(57);
		keyReleased(42);
		keyReleased(35);
		keyReleased(-7);
		keyReleased(-6);
		keyReleased(0);
	}

	public final boolean releaseKeysAndCheck()
	{
		releaseAllKeys();
		return canResume();
	}

	// Back from being hidden during an event, the game opens the pause menu and skips this tick
	public final boolean canResume()
	{
		dispatchEvent(262472);
		return true;
	}

	public final void hideNotify()
	{
		// Pause first so the game does not react to the synthetic key releases, then silence the
		// sounds.
		hide();
		releaseAllKeys();
		releaseAll();
	}

	public static final void drawSelectedCell(Graphics g, int screen)
	{
		// A negative tick count disables the highlight.
		if (medalBlinkTimer < 0)
		{
			return;
		} else
		{
			// gameMode is 1-based, while the row index is 0-based.
			int row = gameMode - 1;
			if (medals[currentPlayer][row] > 0)
			{
				int badge = row * 3 + medals[currentPlayer][row] - 1;
				int imageIndex = badgeIndex[badge];
				g.setClip(0, 0, 128, 160);
				try
				{
					g.drawImage(badgeImages[imageIndex], originX + badgeX[badge], originY + badgeY[badge], 20);
				}
				catch (Exception exception) { }
				return;
			} else
			{
				return;
			}
		}
	}

	public static final void drawOverlay(Graphics g, int screen)
	{
		g.setClip(originX, originY, panelWidth, panelHeight);
		g.drawImage(backgroundFrames[courseIndex], 0, 24, 20);
		drawKeyMarkers(g, currentPlayer, true, 0);
		drawIcons(g, currentPlayer, 0);
		if (phase == 6 && tourMode)
			drawSelectedCell(g, screen);
		if (phase == 4 && tourMode)
			return;
		if (gradeShown)
			return;
		// The crosshair is drawn only in states 2 to 4.
		if (phase < 5 && phase >= 2)
		{
			g.setClip(0, 0, 128, 160);
			// The arm gap shrinks as proximity rises. proximity indexes five colours, so it is 0 to
			// 4. At 4 the gap is 0 and the right arm spans x+2 to x+7.
			int gap = 4 - proximity;
			// crosshair: a bright outline one pixel off, then the dim lines on top
			g.setColor(colorsBright[proximity]);
			g.drawLine(cursorX + originX + 2 + gap, cursorY + originY - 1, cursorX + originX + 6 + 1 + gap, cursorY + originY - 1);
			g.drawLine(cursorX + originX - 3 - gap, cursorY + originY - 1, cursorX + originX - 8 - gap, cursorY + originY - 1);
			g.drawLine(cursorX + originX - 1, cursorY + originY + 2 + gap, cursorX + originX - 1, cursorY + originY + 6 + 1 + gap);
			g.drawLine(cursorX + originX - 1, cursorY + originY - 3 - gap, cursorX + originX - 1, cursorY + originY - 8 - gap);
			g.setColor(colorsDim[proximity]);
			g.drawLine(cursorX + originX + 2 + gap, cursorY + originY, cursorX + originX + 6 + 1 + gap, cursorY + originY);
			g.drawLine(cursorX + originX - 3 - gap, cursorY + originY, cursorX + originX - 8 - gap, cursorY + originY);
			g.drawLine(cursorX + originX, cursorY + originY + 2 + gap, cursorX + originX, cursorY + originY + 6 + 1 + gap);
			g.drawLine(cursorX + originX, cursorY + originY - 3 - gap, cursorX + originX, cursorY + originY - 8 - gap);
			// The sprite is drawn last, at the crosshair centre.
			activeSprite.setPosition(cursorX + originX, cursorY + originY);
			activeSprite.draw(g);
			return;
		} else
		{
			return;
		}
	}

	public final void paintPlaying(Graphics g, int screen)
	{
		drawProgressBar(g, currentPlayer, true);
		g.setClip(originX, originY, panelWidth, panelHeight);
		g.drawImage(backgroundFrames[courseIndex], originX, originY, 20);
		drawKeyMarkers(g, currentPlayer, false, 0);
		drawIcons(g, currentPlayer, 0);
		if (phase == 6 && tourMode)
			drawSelectedCell(g, screen);
		if (phase == 4 && tourMode)
			return;
		if (gradeShown)
			return;
		if (phase < 5 && phase >= 2)
		{
			drawLoading(g);
			if (colorChosen)
			{
				// barTarget minus offset equals previousTarget, so the fill below is placed by
				// previousTarget, clamped at zero.
				int offset = barTarget - previousTarget;
				// The fill is hidden only once previousTarget reaches 100000 and the event list holds
				// exactly one more entry than the colour index list.
				if (previousTarget < 100000 || raiseHeights[currentPlayer].size() - 1 != colorIndexes[currentPlayer].size())
				{
					int fillWidth = meterFill.getWidth();
					int fillHeight = meterFill.getHeight() >> 1;
					int cell = 0;
					// Vertical values use the same 0 to 100000 scale over half the panel height.
					// Status 1 uses cell 8 and mirrors the offset about sweetSpot.
					int fillOffsetY = ((sweetSpot + meterRange / 4) * (panelHeight >> 1)) / 1000 / 100;
					if (barRising[currentPlayer] == 1)
					{
						cell = 8;
						fillOffsetY = ((sweetSpot - meterRange / 4) * (panelHeight >> 1)) / 1000 / 100;
					}
					// Horizontal values map 0 to 100000 onto the track width, panelWidth minus
					// barRightMargin minus barLeftMargin. For example, a 108-pixel span at 50000
					// gives barLeftMargin + 54.
					int fillX = (originX + barLeftMargin + (Math.max(0, barTarget - offset) * (panelWidth - barRightMargin - barLeftMargin)) / 100000 - cellsX[cell]) + 1;
					fillX -= 2;
					int fillY = (originY + (meterFill.getHeight() >> 1) + (panelHeight >> 1) + fillOffsetY - cellsY[cell]) - fillHeight;
					fillY -= 3;
					g.setClip(fillX, fillY, fillWidth, fillHeight);
					// meterFill holds two rows, and barRising picks one by shifting the image up
					// one row height.
					g.drawImage(meterFill, fillX, fillY - barRising[currentPlayer] * fillHeight, 20);
				}
				// the meter sheet holds 9 frames side by side
				int frameWidth = meterSheet.getWidth() / 9;
				int frameHeight = meterSheet.getHeight();
				int markerX = originX + barLeftMargin + (Math.max(0, barDisplay - offset) * (panelWidth - barRightMargin - barLeftMargin)) / 100000 - cellsX[meterCell] + 1;
				int markerY = originY + (meterSheet.getHeight() >> 1) + (panelHeight >> 1) + (barPosition[currentPlayer] * (panelHeight >> 1)) / 1000 / 100 - cellsY[meterCell] - (frameHeight >> 1);
				g.setClip(markerX, markerY, frameWidth, frameHeight);
				// Shifts the sheet so the frame at meterCell lands on the clipped marker box.
				g.drawImage(meterSheet, markerX - meterCell * frameWidth, markerY, 20);
				if (phase == 3 && barRising[currentPlayer] == 1)
				{
					g.setClip(0, 0, 128, 160);
					if (barRising[currentPlayer] == 1)
						g.setColor(colors[colorIdx[currentPlayer]]);
					else
						g.setColor(0xffffff);
					int trailX = markerX + cellsX[meterCell];
					int trailY = markerY + cellsY[meterCell];
					int dotCount = 0 - 1 * barGrade / 4 / 2;
					for (int column = 0; column < 1; column++)
					{
						int range = 1 * column * 2 / 1;
						int shift = column * (1 + needleOffset) / 1;
						for (int dot = 0; dot < dotCount; dot++)
						{
							int dy = Resources.random(range) - shift;
							g.drawLine(trailX - column, trailY + dy, trailX - column, trailY + dy);
						}

					}

				}
			}
			return;
		} else
		{
			return;
		}
	}

    private static void drawLoading(Graphics graphics) {
        if (sprites[9] != null && (!colorChosen || sprites[9].visible)) {
            int top = sprites[9].y;
            graphics.setClip(0, 0, 128, 160);
            // A colorIdx of -1 means no color is chosen yet. The box is filled with the current
            // colorIndex color and shows "?" centered at top + 15.
            if (colorIdx[currentPlayer] == -1) {
                graphics.setColor(colors[colorIndex]);
                graphics.fillRect(53, top + 1 + 3, 26, 24);
                // Anchor 17 is TOP|HCENTER. The text is lifted by half a line so that it is
                // centered vertically on top + 15.
                drawText(graphics, mainFontIndex, font, "?", 64, top + 15 - (getLineHeight() >> 1), 17);
            } else {
                graphics.setColor(colors[colorIdx[currentPlayer]]);
                graphics.fillRect(53, top + 1 + 3, 26, 24);
            }
            graphics.drawImage(frameImage, 49, top, 20);
            int halfHeight = arrowSprite.getFrameHeight() >> 1;
            arrowSprite.setFrame(1);
            // Frames 1 and 3 are drawn to the right of the frame image and to the left of it, both
            // centered vertically on top + 15.
            arrowSprite.drawAt(graphics, 80, top + 15 - halfHeight);
            arrowSprite.setFrame(3);
            arrowSprite.drawAt(graphics, 48 - arrowSprite.getFrameWidth(), top + 15 - halfHeight);
        }
    }

    public static final void drawBoard(Graphics graphics, int screen) {
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        drawProgressBar(graphics, currentPlayer, false);
        graphics.setClip(0, 0, 128, 160);
        graphics.setColor(16776960);
        boolean[] emptyCells = new boolean[4];
        for (int col = 0; col < 4; col++) {
            emptyCells[col] = false;
            int cardId = pickedCards[col][currentRow];
            int cardRow = targetCards[col][currentRow];
            // Back images are drawn only for rows 0 to 3, and never when reelStage is 2. They use
            // the odd row 2n+1 of gridImage for the card in targetCards.
            if (currentRow < 4 && (col != column && phase == 3 || phase > 3 || cardBlinkOn || timerActive || reelStage != 0) && reelStage != 2) {
                int srcY = cellHeight * (cardRow * 2 + 1);
                int offsetX = cellXOffsets[targetCards[0][currentRow]];
                int offsetY = cellYOffsets[targetCards[col][currentRow]];
                // Each cell is drawn by clipping to one cellWidth by cellHeight box and shifting
                // the whole gridImage up by srcY, so only the wanted cell shows through the clip.
                graphics.setClip(Math.max(originX + offsetX, originX) + col * cellWidth, originY + offsetY, cellWidth, cellHeight);
                graphics.drawImage(gridImage, originX + offsetX, originY + offsetY - srcY, 20);
            }
            int revealAll = phase > 3 ? 1 : 0;
            // Cards blink every 250 ms unless the round is already being revealed
            if ((timerActive || revealAll != 0) && (timerElapsed % 500L / 250L == 0L || revealAll != 0)) {
                if (pickedCards[col][currentRow] >= 0) {
                    int offsetX;
                    int offsetY;
                    if (currentRow < 4) {
                        if (pickedCards[col][currentRow] >= 0) {
                            offsetX = cellXOffsets[pickedCards[col][currentRow]];
                            offsetY = cellYOffsets[pickedCards[col][currentRow]];
                        } else {
                            offsetX = cellXOffsets[targetCards[0][0]];
                            offsetY = cellYOffsets[targetCards[col][0]];
                        }
                    } else {
                        offsetX = cellXOffsets[pickedCards[0][currentRow]];
                        offsetY = cellYOffsets[pickedCards[col][currentRow]];
                    }
                    // Front images use the even row 2n of gridImage for the card in pickedCards,
                    // next to the odd row used for the back of the same card.
                    int srcY = cellHeight * (cardId * 2);
                    graphics.setClip(Math.max(originX + offsetX, originX) + col * cellWidth, originY + offsetY, cellWidth, cellHeight);
                    graphics.drawImage(gridImage, originX + offsetX, originY + offsetY - srcY, 20);
                } else if (reelStage == 0 || reelStage == 2 && finalSpinOver || revealAll != 0) {
                    emptyCells[col] = true;
                }
            }
        }
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        graphics.drawImage(backgroundFrames[courseIndex], 0, 24, 20);
        for (int col = 0; col < 4; col++) {
            if (emptyCells[col]) {
                graphics.setClip(originX + markX + col * cellWidth, originY + markY, cellWidth, cellHeight);
                graphics.drawImage(markImage, originX + markX, originY + markY, 20);
            }
        }
        drawKeyMarkers(graphics, currentPlayer, false, 0);
        drawIcons(graphics, currentPlayer, 0);
        if (phase == 6 && tourMode) {
            drawSelectedCell(graphics, screen);
        }
        if (phase == 4 && tourMode) {
            return;
        }
        if (gradeShown) {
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
                // columnOffsets is kept in thousandths of a pixel. For example, 12500 scrolls the
                // column by 12 pixels.
                int pieceY = columnOffsets[col] / 1000 + panelY + 4;
                graphics.drawImage(reelStripImage, pieceX, pieceY, 20);
                // The same image is anchored once TOP|LEFT (20) and once BOTTOM|LEFT (36) at one
                // point, so it fills the space both below and above pieceY.
                graphics.drawImage(reelStripImage, pieceX, pieceY, 36);
                pieceX += 25;
            }
            for (int col = 0; col < 4; col++) {
                int srcX = col * cellWidth;
                int scroll = columnOffsets[col] / 1000;
                if (currentRow < 4) {
                    // Shift binds looser than minus, so this is scroll - cellHeight - ((25 -
                    // cellHeight) / 2). It centers a cell in the 25 pixel window, one cell above
                    // the back card. With cellHeight 21, the margin is 2.
                    int frontY = scroll - cellHeight - (25 - cellHeight >> 1);
                    int frontSrcY = cellHeight * (stripCards[col][frontIndex[col]] * 2);
                    graphics.setClip(0, panelY + 4, 128, clipHeight);
                    graphics.clipRect(colX[col], frontY + panelY + 4, 24, cellHeight);
                    graphics.drawImage(gridImage, colX[col] - srcX, frontY + panelY + 4 - frontSrcY, 20);
                    int backY = scroll + (25 - cellHeight >> 1);
                    int backSrcY = cellHeight * (stripCards[col][backIndex[col]] * 2);
                    graphics.setClip(0, panelY + 4, 128, clipHeight);
                    graphics.clipRect(colX[col], backY + panelY + 4, 24, cellHeight);
                    graphics.drawImage(gridImage, colX[col] - srcX, backY + panelY + 4 - backSrcY, 20);
                } else {
                    if (stripCards[col][frontIndex[col]] == -1) {
                        int frontY = scroll - cellHeight - (25 - cellHeight >> 1);
                        graphics.setClip(0, panelY + 4, 128, clipHeight);
                        graphics.clipRect(colX[col], frontY + panelY + 4, 24, cellHeight);
                        graphics.drawImage(markImage, colX[col] - srcX, frontY + panelY + 4, 20);
                    } else {
                        int frontY = scroll - cellHeight - (25 - cellHeight >> 1);
                        int frontSrcY = cellHeight * (stripCards[col][frontIndex[col]] * 2);
                        graphics.setClip(0, panelY + 4, 128, clipHeight);
                        graphics.clipRect(colX[col], frontY + panelY + 4, 24, cellHeight);
                        graphics.drawImage(gridImage, colX[col] - srcX, frontY + panelY + 4 - frontSrcY, 20);
                    }
                    if (stripCards[col][backIndex[col]] == -1) {
                        int backY = scroll + (25 - cellHeight >> 1);
                        graphics.setClip(0, panelY + 4, 128, clipHeight);
                        graphics.clipRect(colX[col], backY + panelY + 4, 24, cellHeight);
                        graphics.drawImage(markImage, colX[col] - srcX, backY + panelY + 4, 20);
                    } else {
                        int backY = scroll + (25 - cellHeight >> 1);
                        int backSrcY = cellHeight * (stripCards[col][backIndex[col]] * 2);
                        graphics.setClip(0, panelY + 4, 128, clipHeight);
                        graphics.clipRect(colX[col], backY + panelY + 4, 24, cellHeight);
                        graphics.drawImage(gridImage, colX[col] - srcX, backY + panelY + 4 - backSrcY, 20);
                    }
                }
            }
            // In rows 0 to 3, the marker goes under the selected column only. In row 4, it goes
            // under every column.
            if (spinning || reelStage > 0) {
                int iconWidthPx = arrowSprite.getFrameWidth();
                arrowSprite.setFrame(0);
                graphics.setClip(0, 0, 128, 160);
                for (int col = 0; col < 4; col++) {
                    if (col == column || currentRow == 4) {
                        arrowSprite.drawAt(graphics, colX[col] - (iconWidthPx >> 1) + 12, panelY + 40 - 6 - 6);
                    }
                }
            }
            return;
        }
    }

    public static final void drawDirection(Graphics graphics, int screen) {
        // sequenceStep 0 takes the direction from directions. Any other mode takes it from
        // enteredDirections.
        int direction = enteredDirections[directionIndex];
        if (sequenceStep == 0) {
            direction = directions[directionIndex];
        }
        drawProgressBar(graphics, currentPlayer, false);
        drawScene(graphics, currentPlayer, showDirection, direction);
        if (phase == 6 && tourMode) {
            drawSelectedCell(graphics, screen);
        }
        if (phase == 4 && tourMode) {
            return;
        }
        if (gradeShown) {
            return;
        }
        if (phase < 5 && phase >= 2) {
            if (showDirection) {
                int halfHeight = arrowSprite.getFrameHeight() >> 1;
                int halfWidth = arrowSprite.getFrameWidth() >> 1;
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
                arrowSprite.setFrame(arrowFrame);
                arrowSprite.drawAt(graphics, originX + (panelWidth >> 1) - halfWidth + dx, originY + (panelHeight >> 1) - halfHeight + dy);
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
            graphics.drawImage(backgroundFrames[courseIndex], originX, originY - (backgroundFrames[courseIndex].getHeight() >> 1), 20);
            drawKeyMarkers(graphics, player, false, -3);
            drawIcons(graphics, player, -3);
            return;
        }
        if (highlighted) {
            drawGridCells(graphics, player, 0);
            graphics.setClip(originX, originY, panelWidth, panelHeight);
            graphics.drawImage(backgroundFrames[courseIndex], originX, originY, 20);
            if (sequenceStep == 1 && gameMode == 3) {
                direction = enteredDirections[directionIndex];
            }
            graphics.setClip(0, 0, 128, 160);
            switch (direction) {
                case 1:
                    if (gameMode == 3) {
                        // Anchor 6 is VCENTER|LEFT. The left image is only drawn when gameMode is
                        // 3.
                        graphics.drawImage(rightMoveImage, originX + moveImageX[1], originY + moveImageY[1], 6);
                    }
                    break;
                case 2:
                    animator.paint(graphics);
                    break;
                case 3:
                    // Anchor 10 is VCENTER|RIGHT, so the image ends at the mark point.
                    graphics.drawImage(leftMoveImage, originX + moveImageX[3], originY + moveImageY[3], 10);
                    break;
                default:
                    break;
            }
            drawKeyMarkers(graphics, player, false, 0);
            drawIcons(graphics, player, 0);
            return;
        }
        drawGridCells(graphics, player, 0);
        graphics.setClip(originX, originY, panelWidth, panelHeight);
        graphics.drawImage(backgroundFrames[courseIndex], originX, originY, 20);
        drawKeyMarkers(graphics, player, false, 0);
        drawIcons(graphics, player, 0);
    }

    public static final void drawIcons(Graphics graphics, int player, int offsetY) {
        for (int slot = 0; slot < 3; slot++) {
            if (iconCounts[player][slot] > 0) {
                graphics.setClip(originX + iconX[slot], originY + iconY[slot] + offsetY, cursorFrameW, cursorFrameH);
                // cursorImage is a horizontal strip of cursorFrameW-wide frames. Shifting it left
                // by (count - 1) frames puts frame count - 1 inside the clip. For example, a count
                // of 3 with a width of 10 draws the strip 20 pixels to the left. A count of 0 or
                // less draws nothing.
                graphics.drawImage(cursorImage, originX + iconX[slot] - (iconCounts[player][slot] - 1) * cursorFrameW, originY + iconY[slot] + offsetY, 20);
            }
        }
        graphics.setClip(0, 0, 128, 160);
    }

    public final void startGame(int screen) {
        powerLevel = 0;
        needleAngle = Resources.toDisplayValue(powerLevel);
        bonusTimer = 5000;
        roundNumber = 0;
        lockSlots = false;
        clearTexts();
        messageOpened = false;
        clearSprites();
        // Only the low 12 bits of screen are used as an index. barFill, playerDone and timeLimits
        // have 5 entries, so that value must be 0 to 4.
        barFill[screen & 0xfff] = 0;
        playerDone[screen & 0xfff] = false;
        sprites[3] = new Panel(0, 160, 0, 127, 600, 0, 20);
        // timeLimits is scaled by 1000 here. An entry of 30 gives a countdown of 30000.
        countdown = timeLimits[screen & 0xfff] * 1000;
        cueElapsed = 0;
        nextCueAt = 0;
        finished = false;
        resultPercent = 0;
        scoreSum = 0;
        displayCountdown = 0;
        gradeShown = true;
        // The intro case starts in phase 1 with its text showing. Without an intro, the banner
        // slides in and play starts in phase 2.
        if (shouldShowIntro(screen)) {
            introPending[(screen & 0xfff) - 1] = false;
            openTextBox(getResourceString(310 + (screen & 0xfff)), 10, 112, 0);
            waiting = true;
            phase = 1;
        } else {
            waiting = false;
            textBoxState = 0;
            // The banner panel is created here only. In the intro case, sprites[5] keeps whatever
            // it held before.
            sprites[5] = new Panel(128, baseY + 40, 128 - gradeImages[gradeAnimIndex / 3].getWidth() * 3 / 4, baseY, 700, 500, 36);
            phase = 2;
        }
        // Icon counts for all players are kept through the bonus phase and cleared for every other
        // start.
        if (!tourMode) {
            for (int slot = 0; slot < 3; slot++) {
                for (int player = 0; player < 4; player++) {
                    iconCounts[player][slot] = 0;
                }
            }
        }
    }

    public static final boolean shouldShowIntro(int screen) {
        // introPending is read only when intros are enabled and then needs a mode (the low 12 bits
        // of screen) of 1 to 4. The flag is cleared on the first true result, so each mode's intro
        // shows at most once, and only on player 0's turn.
        if (introsEnabled && introPending[(screen & 0xfff) - 1] && currentPlayer == 0) {
            introPending[(screen & 0xfff) - 1] = false;
            return true;
        }
        return false;
    }

    public final void finishRound(int screen) {
        cursorIndex2 = 0;
        enteredName = "";
        nameComplete = false;
        alphabet = getResourceString(420);
        lineBreak = getResourceString(316);
        prefix = new StringBuffer().append(getResourceString(375)).append(" ").append(currentPlayer + 1).append(lineBreak).append(getResourceString(421)).toString();
        displayText = prefix;
        soundPlayed = false;
        cueCycleTime = 0;
        animator.setAnimation(0);
        animator.setPosition(originX + moveImageX[2], originY + moveImageY[2]);
        gradeAnimIndex = 3;
        clearTexts();
        messageOpened = false;
        gradeShown = true;
        for (int slot = 0; slot < 5; slot++) {
            barFill[slot] = 0;
            playerDone[slot] = false;
        }
        clearSprites();
        // A pass needs column 0 divided by 4 to be at least 80, that is column 0 at least 320.
        // Integer division makes 319 give 79, which fails.
        if (scores[currentPlayer][0] / 4 >= 80) {
            coursePassed[currentPlayer] = true;
        } else {
            coursePassed[currentPlayer] = false;
        }
        // Events 1 to 4 give medal 3 at 98 or more, 2 at 90, 1 at 80 and 0 below. They are stored
        // at index event - 1.
        for (int event = 1; event < 5; event++) {
            if (scores[currentPlayer][event] >= 98) {
                medals[currentPlayer][event - 1] = 3;
            } else if (scores[currentPlayer][event] >= 90) {
                medals[currentPlayer][event - 1] = 2;
            } else if (scores[currentPlayer][event] >= 80) {
                medals[currentPlayer][event - 1] = 1;
            } else {
                medals[currentPlayer][event - 1] = 0;
            }
        }
        // achievements[12] moves forward one step only when the passed round's courseIndex is the
        // next one in order 0, 1, 2. Passing them out of order does not advance it.
        switch (achievements[12]) {
            case 0:
                if (courseIndex == 0 && scores[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 1;
                }
                break;
            case 1:
                if (courseIndex == 1 && scores[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 2;
                }
                break;
            case 2:
                if (courseIndex == 2 && scores[currentPlayer][0] / 4 >= 80) {
                    achievements[12] = 3;
                }
                break;
            default:
                break;
        }
        if (scores[currentPlayer][0] / 4 >= 80) {
            // achievements[13] counts passed rounds. Its thresholds of 10, 50 and 100 set awards
            // 8, 9 and 10 below.
            achievements[13]++;
        }
        // The snapshot is taken after both counters have been updated for this round.
        for (int index = 0; index < achievements.length; index++) {
            achievementsBackup[index] = achievements[index];
        }
        for (int event = 1; event <= 4; event++) {
            // Each case only raises the level from its current value, so an achievement never goes
            // down. Level 3 falls to the default and stays.
            switch (awards[event - 1]) {
                case 0:
                    if (scores[currentPlayer][event] >= 80) {
                        awards[event - 1] = 1;
                    }
                    if (scores[currentPlayer][event] >= 90) {
                        awards[event - 1] = 2;
                    }
                    if (scores[currentPlayer][event] >= 98) {
                        awards[event - 1] = 3;
                    }
                    break;
                case 1:
                    if (scores[currentPlayer][event] >= 90) {
                        awards[event - 1] = 2;
                    }
                    if (scores[currentPlayer][event] >= 98) {
                        awards[event - 1] = 3;
                    }
                    break;
                case 2:
                    if (scores[currentPlayer][event] >= 98) {
                        awards[event - 1] = 3;
                    }
                    break;
                default:
                    break;
            }
        }
        // awards 4 to 7 are set by passing a round with courseIndex 0 to 3.
        for (int course = 0; course < 4; course++) {
            if (courseIndex == course && scores[currentPlayer][0] / 4 >= 80) {
                awards[4 + course] = 3;
            }
        }
        if (achievements[13] >= 10) {
            awards[8] = 3;
        }
        if (achievements[13] >= 50) {
            awards[9] = 3;
        }
        if (achievements[13] >= 100) {
            awards[10] = 3;
        }
        Resources.storePassCount(achievements[13]);
    }

    public final void finishMatch(int screen) {
        cursorIndex2 = 0;
        enteredName = "";
        nameComplete = false;
        alphabet = getResourceString(420);
        displayText = prefix;
        soundPlayed = false;
        cueCycleTime = 0;
        animator.setAnimation(0);
        animator.setPosition(originX + moveImageX[2], originY + moveImageY[2]);
        gradeAnimIndex = 3;
        clearTexts();
        messageOpened = false;
        gradeShown = true;
        for (int slot = 0; slot < 5; slot++) {
            barFill[slot] = 0;
            playerDone[slot] = false;
        }
        clearSprites();
        // The best player is found before sortRankings reorders rankings.
        bestPlayer = findBestPlayer(0);
        sortRankings();
        for (int player = 0; player < playerCount; player++) {
            if (scores[player][0] / 4 >= 80) {
                coursePassed[player] = true;
            } else {
                coursePassed[player] = false;
            }
        }
        for (int player = 0; player < playerCount; player++) {
            for (int event = 1; event < 5; event++) {
                if (scores[player][event] >= 98) {
                    medals[player][event - 1] = 3;
                } else if (scores[player][event] >= 90) {
                    medals[player][event - 1] = 2;
                } else if (scores[player][event] >= 80) {
                    medals[player][event - 1] = 1;
                } else {
                    medals[player][event - 1] = 0;
                }
            }
        }
        // The pass count is stored as it is. A match does not add to achievements[13].
        Resources.storePassCount(achievements[13]);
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
                rankings[slot][0] = slot;
                rankings[slot][1] = scores[slot][0] * 100000 + bonuses[slot][0];
            } else {
                rankings[slot][0] = slot;
                rankings[slot][1] = -1;
            }
        }
        int sorted = 0;
        int[] swap = new int[2];
        // Passes repeat until every adjacent pair is in descending order. Equal keys are never
        // swapped, so tied players keep their slot order. With one player, the first check already
        // finds no unordered pairs.
        while (sorted == 0) {
            for (int slot = 0; slot < playerCount - 1; slot++) {
                if (rankings[slot][1] < rankings[slot + 1][1]) {
                    swap[0] = rankings[slot][0];
                    swap[1] = rankings[slot][1];
                    rankings[slot][0] = rankings[slot + 1][0];
                    rankings[slot][1] = rankings[slot + 1][1];
                    rankings[slot + 1][0] = swap[0];
                    rankings[slot + 1][1] = swap[1];
                }
            }
            int unorderedPairs = playerCount - 1;
            for (int slot = 0; slot < playerCount - 1; slot++) {
                if (rankings[slot][1] >= rankings[slot + 1][1]) {
                    unorderedPairs--;
                }
            }
            if (unorderedPairs == 0) {
                sorted = 1;
            }
        }
    }

    public static final void resetRace()
    {
        effectTimer = 0;
        raceProgress = 0;
        raceTicks = 0;
        missCount = 0;
        raceSpeed = 100;
        if(gameMode == 1)
        {
            effectState = 0;
            activeSprite.setPhase(effectState);
            proximity = 0;
        }
        speedDivisor = timeLimits[1];
        markersLeft = markerCount;
        for(int i = 0; i < 3; i++)
        {
            iconCounts[currentPlayer][i] = 0;
        }
        cursorX = pathX[0];
        cursorY = pathY[0];
        int total = 0;
        // pathX and pathY hold 12 points, so segment i runs from point i to point i + 1.
        for(int i = 0; i < segmentLengths.length; i++)
        {
            segmentLengths[i] = (int) sqrt((pathX[i + 1] - pathX[i]) * (pathX[i + 1] - pathX[i])
                    + (pathY[i + 1] - pathY[i]) * (pathY[i + 1] - pathY[i]));
            total += segmentLengths[i];
        }
        // scale the segment lengths so that the whole track measures about 100000
        int scale = 100000 / total;
        for(int i = 0; i < segmentLengths.length; i++)
        {
            segmentLengths[i] *= scale;
        }
        markerDistances[currentPlayer].setSize(markerCount);
        markerCenterX[currentPlayer].setSize(markerCount);
        markerCenterY[currentPlayer].setSize(markerCount);
        markerLives[currentPlayer].setSize(markerCount);
        markerVariants[currentPlayer].setSize(markerCount);
        for(int i = 0; i < markerCount; i++)
        {
            markerDistances[currentPlayer].setElementAt(new Integer(stageMarkerDistances[i]), i);
            markerLives[currentPlayer].setElementAt(new Integer(4), i);
            markerVariants[currentPlayer].setElementAt(new Integer(Resources.random(3)), i);
        }
        // place each marker on the segment its distance falls into
        for(int i = 0; i < markerCount; i++)
        {
            int reached = 0;
            // Starting at the last segment gives a distance at or past the full length a segment
            // too.
            int segment = segmentLengths.length - 1;
            for(int s = 0; s < segmentLengths.length; s++)
            {
                reached += segmentLengths[s];
                if(((Integer) markerDistances[currentPlayer].elementAt(i)).intValue() < reached)
                {
                    segment = s;
                    break;
                }
            }
            // The distance minus the start of the segment (reached less its own length) is the
            // offset within it. With lengths 30000 and 40000, a distance of 50000 gives 50000 -
            // 70000 + 40000 = 20000, which is halfway along the second segment.
            markerCenterX[currentPlayer].setElementAt(new Integer(pathX[segment]
                    + (((Integer) markerDistances[currentPlayer].elementAt(i)).intValue() - reached + segmentLengths[segment]) * (pathX[segment + 1] - pathX[segment]) / segmentLengths[segment]),
                    i);
            markerCenterY[currentPlayer].setElementAt(new Integer(pathY[segment] + (((Integer) markerDistances[currentPlayer].elementAt(i)).intValue() - reached + segmentLengths[segment])
                    * (pathY[segment + 1] - pathY[segment]) / segmentLengths[segment]), i);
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
        colorChosen = false;
        colorIdx[currentPlayer] = -1;
        colorIndexes[currentPlayer].removeAllElements();
        raiseHeights[currentPlayer].removeAllElements();
        meterCell = 4;
        barGrade = 0;
        needleOffset = 0;
        barDisplay = 0;
        barTarget = 0;
        previousTarget = 0;
        barBase = 0;
        barHeight[currentPlayer] = 0;
        barHits = 1;
        barRising[currentPlayer] = 0;
        barPosition[currentPlayer] = 100000;
        fallStart = barPosition[currentPlayer];
        raiseHeights[currentPlayer].addElement(new Integer(barHeight[currentPlayer]));
        sweetSpot = meterFromPosition(barTarget, barRising[currentPlayer]);
        // The height steps rise to 10000 at index 4 and fall back symmetrically.
        gradeSteps[0] = 5000;
        gradeSteps[1] = 6000;
        gradeSteps[2] = 7000;
        gradeSteps[3] = 8500;
        gradeSteps[4] = 10000;
        gradeSteps[5] = 8500;
        gradeSteps[6] = 7000;
        gradeSteps[7] = 6000;
        gradeSteps[8] = 5000;
    }

    // builds the light and dark shades of the chosen color
    public static final void applyColor(int colorIndex)
    {
        // The index is stored before -1 is replaced, so -1 stays recorded while the shades are
        // built from colors[0].
        colorIdx[currentPlayer] = colorIndex;
        if(colorIndex == -1)
        {
            colorIndex = 0;
        }
        int red = (colors[colorIndex] & 0xff0000) >> 16;
        int green = (colors[colorIndex] & 0xff00) >> 8;
        int blue = colors[colorIndex] & 0xff;
        fillColors[4] = colors[colorIndex];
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
        currentRow = -1;
        finalSpinOver = false;
        rowsOver = false;
        reelStage = 0;
        for(int i = 0; i < 4; i++)
        {
            // This works out to 15 + i * (cellWidth + 1); a cellWidth of 20 gives columns at 15,
            // 36, 57 and 78.
            colX[i] = 10 + i * (cellWidth + 1 - 1) + 5 + i + 0;
        }
        clipHeight = reelTop + 25;
        for(int i = 0; i < 5; i++)
        {
            rowScores[i] = 0;
        }
        for(int i = 0; i < 4; i++)
        {
            playerCards[player][i] = -1;
            for(int j = 0; j < 5; j++)
            {
                pickedCards[i][j] = -1;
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
            // The positions are evenly spaced with both ends included: i = 0 gives minSpinSpeed and
            // i = 3 gives maxSpinSpeed.
            spinSpeeds[i] = minSpinSpeed + i * (maxSpinSpeed - minSpinSpeed) / 3;
        }
        if(tourMode)
        {
            applyColor(colorIdx[player]);
        }
        // currentRow is -1 here, so this call deals round 0.
        nextCardRound();
    }

    public final void nextCardRound()
    {
        // currentRow is capped at 4. Rounds 0 to 3 deal fresh cards, and round 4 shows each row's
        // chosen cards.
        if(currentRow < 4)
        {
            currentRow++;
        }
        column = 0;
        for(int i = 0; i < 4; i++)
        {
            if(currentRow < 4)
            {
                columnOffsets[i] = 0;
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
                        card = targetCards[0][currentRow];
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
                    stripCards[i][slot] = card;
                }
            } else
            {
                for(int slot = 3; slot >= 0; slot--)
                {
                    stripCards[i][slot] = pickedCards[i][slot];
                }
            }
        }
        for(int i = 0; i < 4; i++)
        {
            columnSpeeds[i] = 0;
            frontIndex[i] = 0;
            frontChosen[i] = true;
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
                if(columnSpeeds[lane] == 0)
                {
                    columnSpeeds[lane] = spinSpeeds[i];
                    placed = 1;
                }
            }
        }
        // The sound plays only from the second round on, because startCardGame deals round 0.
        if(currentRow > 0)
        {
            playSound(39, false);
        }
        awaitingRow = false;
    }

    public final void showLevelIntro()
    {
        bonusPercents[currentPlayer] = 0;
        // 64 and 80 are the centre of the 128 by 160 clip used in drawing, so subtracting half the
        // banner size centres it.
        sprites[0] = new Panel(64 - (gaugeWidth >> 1), 160, 64 - (gaugeWidth >> 1), 80 - (gaugeHeight >> 1), 500, 0, 20);
        clearTexts();
        addText(new StringBuffer().append(getResourceString(387)).append(" ").append(gameMode).append("!").toString(), 1, font, mainFontIndex, 64, 12, -1, 0,
                16776960, 2, 17);
        roundNumber = 2;
    }

    public static final void startSequence()
    {
        sequenceStep = 2;
        showDirection = false;
        answerSubmitted = false;
        sequenceLength = 2;
        for(int i = 0; i < directions.length; i++)
        {
            directions[i] = -1;
            enteredDirections[i] = -1;
        }
        for(int i = 0; i < sequenceLength; i++)
        {
            // Slot 0 stays -1, because the pattern is stored from index 1 up to sequenceLength.
            directions[i + 1] = Resources.random(4);
        }
        animator.setPosition(originX + moveImageX[2], originY + moveImageY[2]);
        if(tourMode)
        {
            setPlayerCards(-1, currentPlayer);
            applyColor(colorIdx[currentPlayer]);
            // Returning here skips the -2 limit used outside colour mode.
            return;
        }
        setPlayerCards(-2, currentPlayer);
    }

    public static final void extendSequence()
    {
        answerSubmitted = false;
        sequenceStep = 2;
        sequenceLength++;
        phaseTimer = 0;
        directionIndex = 0;
        showDirection = false;
        for(int i = 0; i < directions.length; i++)
        {
            enteredDirections[i] = -1;
        }
        // The length is incremented first, so the new step goes right after the last one. With 12
        // slots and slot 0 unused, growing past 11 steps throws ArrayIndexOutOfBoundsException.
        directions[sequenceLength] = Resources.random(4);
        animator.setPhase(0);
    }

    public static final void clearSprites()
    {
        for(int i = 0; i < levelIconPanels.length; i++)
        {
            levelIconPanels[i] = null;
        }
        for(int i = 0; i < resultPanels.length; i++)
        {
            resultPanels[i] = null;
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
        pendingResume = false;
        // Set first, because resetRace and applyColor work on currentPlayer's entries.
        currentPlayer = player;
        clearSprites();
        clearTexts();
        finished = false;
        loadMode = type;
        // The record is a flat int array read in a fixed order. data[3] holds the marker count,
        // and five ints per marker follow from index 4: distance, centre x, centre y, lives and
        // variant. Next come colorIndexes and raiseHeights, each as a count followed by its
        // entries. Then colorIdx, bgColorIdx, barRising, barPosition and barHeight, four
        // playerCards entries, four medals, one value for Resources.storePassCount, and three icon
        // counts. The writer (packScore) must keep this order.
        int[] data = resources.loadRecord(recordCourse, recordIndex);
        restartTickClock();
        int pos = 3;
        pos++;
        int count = data[3];
        markerDistances[player].removeAllElements();
        markerCenterX[player].removeAllElements();
        markerCenterY[player].removeAllElements();
        markerLives[player].removeAllElements();
        markerVariants[player].removeAllElements();
        if(loadMode == 3)
        {
            markerDistances[player].setSize(count);
            markerCenterX[player].setSize(count);
            markerCenterY[player].setSize(count);
            markerLives[player].setSize(count);
            markerVariants[player].setSize(count);
            for(int k = 0; k < count; k++)
            {
                markerDistances[player].setElementAt(new Integer(data[pos++]), k);
                markerCenterX[player].setElementAt(new Integer(data[pos++]), k);
                markerCenterY[player].setElementAt(new Integer(data[pos++]), k);
                markerLives[player].setElementAt(new Integer(data[pos++]), k);
                markerVariants[player].setElementAt(new Integer(data[pos++]), k);
            }
        } else
        {
            // Other modes skip the saved marker block and rebuild the markers from the level, but
            // pos must still land after the block; 3 markers give pos 19.
            pos = 4 + count * 5;
            resetRace();
        }
        int moveCount = data[pos++];
        colorIndexes[player].removeAllElements();
        colorIndexes[player].setSize(moveCount);
        for(int k = 0; k < moveCount; k++)
        {
            colorIndexes[player].setElementAt(new Integer(data[pos++]), k);
        }
        int rankCount = data[pos++];
        raiseHeights[player].removeAllElements();
        raiseHeights[player].setSize(rankCount);
        for(int k = 0; k < rankCount; k++)
        {
            raiseHeights[player].setElementAt(new Integer(data[pos++]), k);
        }
        colorIdx[player] = data[pos++];
        bgColorIdx[player] = data[pos++];
        barRising[player] = data[pos++];
        barPosition[player] = data[pos++];
        barHeight[player] = data[pos++];
        // playerCards has four rows, so its length also gives the four entries read for this
        // player's row.
        for(int k = 0; k < playerCards.length; k++)
        {
            playerCards[player][k] = data[pos++];
        }
        for(int k = 0; k < medals.length; k++)
        {
            medals[player][k] = data[pos++];
        }
        Resources.storePassCount(data[pos++]);
        for(int k = 0; k < 3; k++)
        {
            iconCounts[player][k] = data[pos++];
        }
        // coursePassed is set once data[1] reaches 320, since 320 / 4 is 80; 319 gives 79 and
        // clears it.
        if(data[1] / 4 >= 80)
        {
            coursePassed[player] = true;
        } else
        {
            coursePassed[player] = false;
        }
        applyColor(colorIdx[player]);
        clearTexts();
        addText(getResourceString(379), 1, font, mainFontIndex, 64, 88, -1, 0, 16776960, 2, 17);
        promptText = getResourceString(317);
        addText(promptText, 1, font, mainFontIndex, 64, 26, -1, 0, 16776960, 2, 17);
    }

    public static final void startTimer(long duration)
    {
        timerActive = true;
        timerElapsed = 0L;
        deadline = System.currentTimeMillis() + duration;
    }

    public final void levelComplete()
    {
        releaseAll();
        clearInput();
        clearGameInProgress();
        try
        {
            resources.flush();
        } catch(Exception e) {}
        if(gameMode == 5 && tourMode && nameEntered)
        {
            selectedOption = courseIndex;
            openMenu(76);
            setMenuStack(new int[]{328, 76}, new int[]{0, 0});
            return;
        }
        if(gameMode == 6)
        {
            int next = recordIndex + 1;
            // selectedOption is saved before openMenu so the menu gets the state that was active.
            selectedOption = courseIndex;
            openMenu(76);
            setMenuStack(new int[]{328, 304, 76}, new int[]{0, 0, selectedOption});
            selection = next;
            // The selection wraps to 0 once the next index reaches bestTimes[2].
            if(selection >= bestTimes[2])
            {
                selection = 0;
            }
            return;
        }
        resume();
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

    public final boolean drawTitleBanner(Graphics g, int screen, int icon)
    {
        // This draws only when the top nibble of screen is 0x2 and bits 12 to 15 are 0x1, or are 0x2
        // with tick nonzero. It returns false when nothing was drawn.
        if((screen & 0xf000) == 0x1000 && (screen & 0xf0000000) == 0x20000000
                || (screen & 0xf000) == 0x2000 && (screen & 0xf0000000) == 0x20000000 && tick != 0)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(headerImage, introPanels[0].x, introPanels[0].y, introPanels[0].anchor);
            // Icon 113 and the 0x1000 state show the overlay image in place of an icon.
            if(icon != 113 && (screen & 0xf000) != 0x1000)
            {
                // icons are laid out five to a row in the sheet
                g.setClip(128 - iconWidth, 0, iconWidth, iconHeight);
                int column = icon % 5;
                int row = icon / 5;
                g.drawImage(iconSheet, 128 - iconWidth - column * iconWidth, 0 - row * iconHeight, introPanels[1].anchor);
            } else
            {
                g.drawImage(overlayImage, introPanels[1].x, introPanels[1].y, introPanels[1].anchor);
            }
            return true;
        }
        return false;
    }

    public final void drawTitleFrame(Graphics g, int screen)
    {
        if((screen & 0xf000) == 0x1000 && (screen & 0xf0000000) == 0x20000000
                || (screen & 0xf000) == 0x2000 && (screen & 0xf0000000) == 0x20000000 && tick != 0)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(bannerFrames[1][0], introPanels[4].x, introPanels[4].y, introPanels[4].anchor);
            g.drawImage(bannerFrames[0][2], introPanels[3].x, introPanels[3].y, introPanels[3].anchor);
            g.drawImage(gradeImages[1], introPanels[2].x, introPanels[2].y, introPanels[2].anchor);
            animations[2].setPosition(introPanels[4].x, introPanels[4].y);
            animations[3].setPosition(introPanels[2].x, introPanels[2].y);
            animations[7].setPosition(introPanels[3].x, introPanels[3].y);
            // The animations are positioned in both states but painted only in the 0x1000 state.
            if((screen & 0xf000) == 0x1000 && (screen & 0xf0000000) == 0x20000000)
            {
                animations[2].paint(g);
                animations[3].paint(g);
                animations[7].paint(g);
            }
        }
    }

    public final void drawLevelPanel(Graphics g, boolean withBackdrop)
    {
        if(withBackdrop)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(headerImage, introPanels[0].x, introPanels[0].y, introPanels[0].anchor);
            g.drawImage(backdrop, 128 - iconWidth, 0, introPanels[1].anchor);
        }
        // With the backdrop the name is centred on y 64; without it, the name sits at y 0.
        drawText(g, mainFontIndex, font, getResourceString(505 + selection), 64, withBackdrop ? 64 - (getLineHeight() >> 1) : 0, 17);
        mainSprite.setFrame(selection);
        int x = 64 - (mainSprite.getWidth() >> 1);
        int y = withBackdrop ? sprites[1].y + mainSprite.getHeight() : 80 - (mainSprite.getHeight() >> 1);
        mainSprite.draw(g, x, y);
        arrowSprite.setFrame(3);
        arrowSprite.draw(g, x - arrowSprite.getWidth() * 2, y);
        arrowSprite.setFrame(1);
        arrowSprite.draw(g, x + mainSprite.getWidth() + arrowSprite.getWidth(), y);
        // bestTimes holds four ints per entry from index 4. Offset +0 is the string id shown here
        // and +1 is the one stored by storeLevelName, so selection 2 reads indices 12 and 13.
        int textId = bestTimes[4 + selection * 4 + 0];
        drawText(g, mainFontIndex, font, getResourceString(textId), 64, 142, 17);
    }

    public final void storeLevelName()
    {
        resources.text = getResourceString(bestTimes[selection * 4 + 4 + 1]);
        resources.open();
        // getBytes uses the platform default encoding, so reading these bytes back needs the same
        // encoding.
        resources.writeBytes(2, resources.text.getBytes(), true);
        lineBreak = getResourceString(316);
        promptText = getResourceString(317);
    }

    // 繪製選單畫面
    public final void drawMenu(Graphics g, int screen) {
        refreshMenuPanel();
        // A screen with both of these bits set draws nothing beyond the layout refresh.
        if ((screen & 0xf000) == 0x1000 && (screen & 0xf0000000) == 0x10000000) {
            return;
        }
        int textY = 2;
        int lineHeight = getLineHeight();
        drawBackground(g);
        // Modes 372 and 280 skip all menu drawing and go to drawLevelPanel, which is told which
        // of the two it is.
        if (tick != 372 && tick != 280) {
            int titleId = 0;
            int iconId = 113;
            int count = 0;
            int layout = 0;
            // Only this screen reads the title, layout and count from the bestTimes header: word 0,
            // the low byte of word 1, and word 2. Any other screen keeps title 0, icon 113, count 0
            // and layout 0.
            if (screen == 0x20002000) {
                titleId = bestTimes[0];
                count = bestTimes[2];
                layout = bestTimes[1] & 0xff;
                if (iconMenus) {
                    iconId = menuIconIds[bestTimes[0]];
                    titleId = menuTextIds[titleId];
                }
                if (tick == 0) {
                    titleId = 516;
                }
            }
            if (beforeFirstStage) {
                drawTitleFrame(g, screen);
            }
            // When the header image is drawn, text starts below it.
            if (drawTitleBanner(g, screen, iconId)) {
                textY = 2 + headerImage.getHeight();
            }
            // With this bit alone, only the background, HUD and frame top are drawn; the menu body
            // is skipped.
            if ((screen & 0xf000) == 0x1000) {
                return;
            }
            if (layout == 3) {
                drawFrame(g, 4, 61, 120, menuBoxHeight, 0);
            }
            if (layout == 2) {
                int textId;
                // Item entries start at index 4 and take four ints each. Here only ids 10 and 42
                // go through menuTextIds; other ids are used directly as string ids.
                switch (textId = bestTimes[4 + selection * 4 + 0]) {
                    case 10:
                    case 42:
                        textId = menuTextIds[textId];
                        break;
                    default:
                        break;
                }
                int panelY = sprites[1].y;
                int panelX = sprites[1].x;
                int index = 0;
                // 以游標為中心畫出五個圖示
                for (int slot = 0; slot <= 4; slot++) {
                    switch (slot) {
                        case 0:
                            if (selection < 2) {
                                index = count - 2 + selection;
                                break;
                            }
                            index = selection - 2;
                            break;
                        case 1:
                            if (selection < 1) {
                                index = count - 1 + selection;
                                break;
                            }
                            index = selection - 1;
                            break;
                        case 2:
                            index = selection;
                            break;
                        case 3:
                            if (selection == count - 1) {
                                index = 0;
                                break;
                            }
                            index = selection + 1;
                            break;
                        case 4:
                            if (selection >= count - 2) {
                                index = selection - (count - 2);
                                break;
                            }
                            index = selection + 2;
                            break;
                        default:
                            break;
                    }
                    int offsetX = (slot - 1) * 64;
                    int icon = getIconIndex(4 + index * 4);
                    g.setClip(offsetX - (iconWidth >> 1) + panelX, panelY, iconWidth, iconHeight);
                    // The icon sheet is five icons wide, so icon 12 is column 2, row 2. The clip
                    // limits drawing to one iconWidth by iconHeight cell.
                    int col = icon % 5;
                    int row = icon / 5;
                    g.drawImage(iconSheet, offsetX - (iconWidth >> 1) + panelX - col * iconWidth,
                            panelY - row * iconHeight, sprites[1].anchor);
                    // The fourth word of each entry holds item flags. 0x4000000 marks a locked
                    // item, 0x8000000 a numeric one, and bits 8 to 15 give the slot whose state is
                    // read. A locked item whose slot state is 0 gets lockImage centred over its
                    // icon, drawn with the clip reset to the whole screen.
                    if ((bestTimes[4 + index * 4 + 3] & 0x4000000) > 0
                            && resources.getSlotState((bestTimes[4 + index * 4 + 3] & 0xff00) >> 8) == 0) {
                        g.setClip(0, 0, 128, 160);
                        g.drawImage(lockImage, offsetX - (lockImage.getWidth() >> 1) + panelX,
                                panelY + (iconHeight >> 1) - (lockImage.getHeight() >> 1), 20);
                    }
                }
                if (sprites[1].state == 2) {
                    String valueText = null;
                    boolean locked = (bestTimes[4 + selection * 4 + 3] & 0x4000000) > 0;
                    boolean numeric = (bestTimes[4 + selection * 4 + 3] & 0x8000000) > 0;
                    int slotValue = 0;
                    if (locked || numeric) {
                        slotValue = resources.getSlotState((bestTimes[4 + selection * 4 + 3] & 0xff00) >> 8);
                    }
                    if (locked) {
                        if (slotValue == 0) {
                            valueText = getResourceString(8);
                        } else {
                            valueText = getResourceString(7);
                        }
                    } else if (numeric) {
                        valueText = String.valueOf(slotValue);
                    }
                    String label = getResourceString(textId);
                    if (locked || numeric) {
                        label = new StringBuffer().append(label).append(": ").append(valueText).toString();
                    }
                    String[] lines = Resources.splitLines(label);
                    g.setClip(0, 0, 128, 160);
                    int y = 142;
                    int line = 0;
                    while (line < lines.length) {
                        // Anchor 17 is HCENTER | TOP, so lines centre on x 64 and run downward
                        // from y 142.
                        drawText(g, mainFontIndex, font, lines[line], 64, y, 17);
                        line++;
                        y += lineHeight;
                    }
                }
            } else if (layout != 4) {
                if (layout == 3) {
                    g.setClip(6, 65, 115, menuBoxHeight - 8);
                    String text = "";
                    switch (tick) {
                        case 12:
                        case 52:
                        case 64:
                            text = getResourceString(41);
                            break;
                        case 36:
                            text = getResourceString(42);
                            break;
                        case 44:
                            text = getResourceString(310 + selectedOption);
                            break;
                        case 192:
                            text = getResourceString(471 + selectedOption);
                            break;
                        default:
                            break;
                    }
                    // Pulls menuScroll back so the last line cannot scroll above the box, whose
                    // visible height is menuBoxHeight minus 8. With 100 pixels of text and
                    // menuBoxHeight 58 the offset is capped at 50. The height used is the one
                    // measured on the previous paint.
                    if (menuScroll != 0 && menuScroll > menuTextHeight - (menuBoxHeight - 8)) {
                        menuScroll = menuTextHeight - (menuBoxHeight - 8);
                    }
                    textY = drawScrollingText(g, text, 65 - menuScroll, menuBoxHeight);
                    switch (tick) {
                        case 12:
                        case 52:
                        case 64:
                            paintSelector(g, menuIconIds[5], 85 + (iconHeight >> 1));
                            break;
                        default:
                            break;
                    }
                }
                if (tick == 200) {
                    int textId = bestTimes[4 + selection * 4 + 0];
                    if (iconMenus) {
                        textId = menuTextIds[textId];
                    }
                    String label = getResourceString(textId);
                    int[] posX = new int[count];
                    int item = 0;
                    int offset = 4;
                    while (item < count) {
                        if (item == selection || item == selection - 1 || item == selection + 1
                                || item == count - 1 && selection == 0 || item == 0 && selection == count - 1) {
                            // Only the cursor item and its two wrapped neighbours get a position.
                            // The cursor is centred at 64, with neighbours a full 128-pixel width
                            // either side. Item count-1 goes to -64 when the cursor is first, and
                            // item 0 to 192 when it is last.
                            posX[item] = (item - selection) * 128 + 64;
                            if (item == count - 1 && selection == 0) {
                                posX[item] = -64;
                            }
                            if (item == 0 && selection == count - 1) {
                                posX[item] = 192;
                            }
                            int panelY = sprites[1].y;
                            int panelX = sprites[1].x;
                            if (bestTimes[4 + item * 4 + 0] != 10) {
                                // awards holds one frame index (0 to 3) per item, so this
                                // list cannot exceed its 11 entries. Frame 0 draws no overlay
                                // cell.
                                int frameIndex = awards[item];
                                // After the 5-pixel lift, frame 0 lands 15 pixels below panelY and
                                // frame 3 five pixels above.
                                int frameY = panelY + slotYOffsets[frameIndex];
                                frameY -= 5;
                                g.setClip(0, 0, 128, 160);
                                g.drawImage(awardFrames[frameIndex],
                                        posX[item] - (awardFrames[frameIndex].getWidth() >> 1) + panelX, frameY, 20);
                                if (frameIndex != 0) {
                                    // itemSheet is a 4 by 3 grid of cells picked by item
                                    // number; item 5 is column 1, row 1.
                                    int cellW = itemSheet.getWidth() / 4;
                                    int cellH = itemSheet.getHeight() / 3;
                                    int col = item % 4;
                                    int row = item / 4;
                                    g.setClip(posX[item] - (awardFrames[frameIndex].getWidth() >> 1)
                                            + itemOffsetX[frameIndex] + panelX,
                                            frameY + itemOffsetY[frameIndex], cellW, cellH);
                                    g.drawImage(itemSheet,
                                            posX[item] - (awardFrames[frameIndex].getWidth() >> 1) - col * cellW
                                                    + itemOffsetX[frameIndex] + panelX,
                                            frameY - row * cellH + itemOffsetY[frameIndex], 20);
                                }
                            } else {
                                int icon;
                                // An icon value of 113 falls back to menuIconIds[9].
                                if ((icon = menuIconIds[bestTimes[offset + 0]]) == 113) {
                                    icon = menuIconIds[9];
                                }
                                // panelY - 57 + 85 places these icons 28 pixels below panelY, the
                                // same drop later applied to the arrows in mode 200.
                                g.setClip(posX[item] - (iconWidth >> 1) + panelX, panelY - 57 + 85, iconWidth,
                                        iconHeight);
                                int col = icon % 5;
                                int row = icon / 5;
                                g.drawImage(iconSheet, posX[item] - (iconWidth >> 1) + panelX - col * iconWidth,
                                        panelY - 57 + 85 - row * iconHeight, sprites[1].anchor);
                            }
                        }
                        item++;
                        offset += 4;
                    }
                    if (sprites[1].state == 2) {
                        g.setClip(0, 0, 128, 160);
                        int y = 142;
                        String[] lines = Resources.splitLines(label);
                        int line = 0;
                        while (line < lines.length) {
                            drawText(g, mainFontIndex, font, lines[line], 64, y, 17);
                            line++;
                            y += lineHeight;
                        }
                    }
                } else if (tick == 0) {
                    paintSelector(g, menuIconIds[39], 80);
                } else if (tick == 76) {
                    // Entries below saveCount are saves, matching the order getMenuItems
                    // builds for 76; later entries are ordinary menu items. An empty save list
                    // first prints string 422 as a header line.
                    int saveTable = selectedOption;
                    if (resources.getSaveCount(saveTable) == 0) {
                        drawText(g, mainFontIndex, font, getResourceString(422), 64, textY, 17);
                        textY += lineHeight;
                    }
                    int saveCount = resources.getSaveCount(saveTable);
                    int item = 0;
                    int offset = 4;
                    while (item < count) {
                        String entry;
                        if (item < saveCount) {
                            entry = new StringBuffer().append("").append(item + 1).append(". ")
                                    .append(resources.getSaveAttribute(saveTable, item)).append(" ").toString();
                            int[] stats = resources.getSaveStats(saveTable, item);
                            // stats[0] is not shown. Stat 1 is printed as a percentage and stat 2
                            // as seconds.
                            for (int stat = 1; stat < stats.length; stat++) {
                                if (stat == 1) {
                                    entry = new StringBuffer().append(entry).append(Resources.formatPercent(stats[stat]))
                                            .append("% ").toString();
                                }
                                if (stat == 2) {
                                    entry = new StringBuffer().append(entry).append("")
                                            .append(Resources.formatTime(stats[stat])).append("s").toString();
                                }
                            }
                        } else {
                            int textId;
                            if (iconMenus) {
                                textId = menuTextIds[bestTimes[offset + 0]];
                            } else {
                                textId = bestTimes[offset + 0];
                            }
                            entry = getResourceString(textId);
                        }
                        // The selected entry is marked with square brackets.
                        if (selection == item) {
                            entry = new StringBuffer().append("[").append(entry).append("]").toString();
                        }
                        String[] lines = Resources.splitLines(entry);
                        int line = 0;
                        while (line < lines.length) {
                            drawText(g, mainFontIndex, font, lines[line], 64, textY, 17);
                            line++;
                            textY += lineHeight;
                        }
                        item++;
                        offset += 4;
                    }
                    if (count > 1 && isGameInProgress()) {
                        g.setClip(0, 0, 128, 160);
                        String[] lines = Resources.splitLines(getResourceString(315));
                        // The hint is bottom-aligned so its last line ends at y 61; two lines at
                        // height 12 start at y 37.
                        int y = 61 - lines.length * lineHeight;
                        int line = 0;
                        while (line < lines.length) {
                            drawText(g, mainFontIndex, font, lines[line], 64, y, 17);
                            line++;
                            y += lineHeight;
                        }
                    }
                } else if (layout != 3) {
                    int textId = menuTextIds[bestTimes[(selection + 1) * 4 + 0]];
                    // An entry whose third word is -1 shows the text of menuTextIds[9] instead.
                    // This applies when its id is 0 while isGameInProgress is true, or 13 while it
                    // is false.
                    if (bestTimes[(selection + 1) * 4 + 2] == -1
                            && bestTimes[(selection + 1) * 4 + 0] == (isGameInProgress() ? 0 : 13)) {
                        textId = menuTextIds[9];
                    }
                    int panelY = sprites[1].y;
                    int panelX = sprites[1].x;
                    int index = 0;
                    for (int slot = 0; slot <= 4; slot++) {
                        switch (slot) {
                            case 0:
                                if (selection < 2) {
                                    index = count - 2 + selection;
                                    break;
                                }
                                index = selection - 2;
                                break;
                            case 1:
                                if (selection < 1) {
                                    index = count - 1 + selection;
                                    break;
                                }
                                index = selection - 1;
                                break;
                            case 2:
                                index = selection;
                                break;
                            case 3:
                                if (selection == count - 1) {
                                    index = 0;
                                    break;
                                }
                                index = selection + 1;
                                break;
                            case 4:
                                if (selection >= count - 2) {
                                    index = selection - (count - 2);
                                    break;
                                }
                                index = selection + 2;
                                break;
                            default:
                                break;
                        }
                        int icon;
                        // An icon value of 113 falls back to menuIconIds[9]; a value of 241 then
                        // draws the backdrop image instead of a sheet cell.
                        if ((icon = menuIconIds[bestTimes[4 + index * 4 + 0]]) == 113) {
                            icon = menuIconIds[9];
                        }
                        int offsetX = (slot - 1) * 64;
                        if (icon == 241) {
                            g.setClip(offsetX - (iconWidth >> 1) + panelX, panelY, iconWidth, iconHeight);
                            g.drawImage(backdrop, offsetX - (iconWidth >> 1) + panelX, panelY, sprites[1].anchor);
                        } else {
                            g.setClip(offsetX - (iconWidth >> 1) + panelX, panelY, iconWidth, iconHeight);
                            int col = icon % 5;
                            int row = icon / 5;
                            g.drawImage(iconSheet, offsetX - (iconWidth >> 1) + panelX - col * iconWidth,
                                    panelY - row * iconHeight, sprites[1].anchor);
                        }
                    }
                    if (sprites[1].state == 2) {
                        g.setClip(0, 0, 128, 160);
                        int y = 142;
                        String[] lines = Resources.splitLines(getResourceString(textId));
                        int line = 0;
                        while (line < lines.length) {
                            drawText(g, mainFontIndex, font, lines[line], 64, y, 17);
                            line++;
                            y += lineHeight;
                        }
                    }
                }
            }
            int arrowWidth = arrowSprite.getWidth();
            int halfHeight = arrowSprite.getHeight() >> 1;
            int halfWidth = arrowWidth >> 1;
            g.setClip(0, 0, 128, 160);
            // 捲動箭頭
            if (layout == 3) {
                // arrowSprite frames are 0 up, 1 right, 2 down, 3 left. Up shows while scrolled;
                // down shows while text remains below the visible band.
                if (menuScroll > 0) {
                    arrowSprite.setFrame(0);
                    arrowSprite.draw(g, 64 - halfWidth, 61 - halfHeight);
                }
                if (menuScroll + (menuBoxHeight - 8) < menuTextHeight) {
                    arrowSprite.setFrame(2);
                    arrowSprite.draw(g, 64 - halfWidth, 61 + menuBoxHeight - halfHeight + 2);
                }
            }
            if ((layout == 1 || layout == 2 || layout == 4) && tick != 0) {
                // Arrows are vertically centred on the icon row; mode 200 adds the same 28-pixel
                // drop as its icons.
                int arrowY = sprites[1].y + (iconHeight >> 1) - halfHeight;
                if (tick == 200) {
                    arrowY += 28;
                }
                // In layout 4 the slot value runs from 0 to 100. The left arrow hides at 0 and the
                // right at 100; other layouts always show both.
                if (layout != 4 || resources.getSlotState(sliderOption) != 0) {
                    arrowSprite.setFrame(3);
                    arrowSprite.draw(g, 32 - halfWidth, arrowY);
                }
                if (layout != 4 || resources.getSlotState(sliderOption) != 100) {
                    arrowSprite.setFrame(1);
                    arrowSprite.draw(g, 96 - halfWidth, arrowY);
                }
            }
            // A negative titleId suppresses the title. Mode 0 stacks the title from the top of the
            // screen. Other modes centre it around y 64, and only while active is false.
            if (titleId >= 0 && layout != 3) {
                String[] lines = Resources.splitLines(getResourceString(titleId));
                if (tick != 0) {
                    if (!timerActive) {
                        g.setClip(0, 0, 128, 160);
                        for (int line = 0; line < lines.length; line++) {
                            drawText(g, mainFontIndex, font, lines[line], 64,
                                    64 - (getLineHeight() >> 1) + line * getLineHeight(), 17);
                        }
                    }
                } else {
                    g.setClip(0, 0, 128, 160);
                    for (int line = 0; line < lines.length; line++) {
                        drawText(g, mainFontIndex, font, lines[line], 64, line * getLineHeight(), 17);
                    }
                }
            }
            restartTickClock();
            return;
        }
        drawLevelPanel(g, tick == 280);
    }

    public static final int getLineHeight() {
        return getFontHeight(mainFontIndex);
    }

    /**
     * offset points at the start of an item entry. Ids 3, 4, 5 and 51 map to the fixed menuIconIds
     * entries 38, 39, 41 and 40; other ids index menuIconIds by themselves.
     */
    public final int getIconIndex(int offset) {
        int itemId = bestTimes[offset + 0];
        int icon;
        switch (itemId) {
            case 3:
                icon = menuIconIds[38];
                break;
            case 4:
                icon = menuIconIds[39];
                break;
            case 5:
                icon = menuIconIds[41];
                break;
            case 51:
                icon = menuIconIds[40];
                break;
            default:
                icon = menuIconIds[bestTimes[offset + 0]];
                break;
        }
        return icon;
    }

    /**
     * Draws two arrows half an icon either side of (64, y): left and right when iconMenus is set,
     * up and down otherwise. The icon shows only for menuIconIds[39] or when cursor is 1. Cursor 0
     * adds lockImage centred at (64, y).
     */
    public final void paintSelector(Graphics g, int icon, int y) {
        if (icon == menuIconIds[39] || selection == 1) {
            int col = icon % 5;
            int row = icon / 5;
            g.setClip(64 - (iconWidth >> 1), y - (iconHeight >> 1), iconWidth, iconHeight);
            g.drawImage(iconSheet, 64 - col * iconWidth - (iconWidth >> 1), y - row * iconHeight - (iconHeight >> 1),
                    20);
        }
        int halfHeight = arrowSprite.getHeight() >> 1;
        int halfWidth = arrowSprite.getWidth() >> 1;
        // 左右或上下兩個箭頭
        int[] arrows = new int[2];
        if (iconMenus) {
            arrows[0] = 3;
            arrows[1] = 1;
        } else {
            arrows[0] = 0;
            arrows[1] = 2;
        }
        int arrowFrame = 0;
        int dx = 0;
        int dy = 0;
        for (int arrow = 0; arrow < 2; arrow++) {
            switch (arrows[arrow]) {
                case 0:
                    arrowFrame = 0;
                    dx = 0;
                    dy = -(iconHeight >> 1);
                    break;
                case 1:
                    arrowFrame = 1;
                    dx = iconWidth >> 1;
                    dy = 0;
                    break;
                case 2:
                    arrowFrame = 2;
                    dx = 0;
                    dy = iconHeight >> 1;
                    break;
                case 3:
                    arrowFrame = 3;
                    dx = -(iconWidth >> 1);
                    dy = 0;
                    break;
                default:
                    break;
            }
            g.setClip(0, 0, 128, 160);
            arrowSprite.setFrame(arrowFrame);
            arrowSprite.draw(g, 64 - halfWidth + dx, y - halfHeight + dy);
        }
        if (selection == 0) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(lockImage, 64, y, 3);
        }
    }

    /**
     * A non-null image is centred on the 128 by 160 screen, optionally over a solid fill of color.
     * A null image falls back to the full menu drawing.
     */
    public final void paintImage(Graphics g, int screen, Image image, boolean fill, int color) {
        if (image != null) {
            if (fill) {
                g.setColor(color);
                g.fillRect(0, 0, 128, 160);
            }
            g.drawImage(image, (128 - image.getWidth()) / 2, (160 - image.getHeight()) / 2, 20);
            return;
        }
        drawMenu(g, screen);
    }

    /**
     * For 76, menuId is both the key and the offset of a four-word header in menuTable. Word 2 of
     * that header holds the library entry count, and the library entries follow it.
     */
    public final int[] getMenuItems(int menuId) {
        int saveTable = selectedOption;
        if (menuId == 76) {
            int libraryCards = menuTable[menuId + 2];
            int flags = menuTable[menuId + 1];
            // The size covers the header plus four ints per library entry and per save; flag 0x200
            // adds two spare entries that stay zero. With 3 library entries, the flag set and 2
            // saves, that is 4+12+8+8 = 32 ints.
            int size = libraryCards * 4 + 4;
            if ((menuTable[menuId + 1] & 0x200) != 0) {
                size += 8;
            }
            int saveCount = resources.getSaveCount(saveTable);
            int[] buffer = new int[size + saveCount * 4];
            // Only a low byte of 3 fills the buffer; otherwise the sized buffer is returned with
            // every word 0.
            if ((flags & 0xFF) == 3) {
                buffer[0] = menuTable[menuId + 0];
                buffer[1] = menuTable[menuId + 1];
                // The count covers saves plus library entries.
                buffer[2] = saveCount + libraryCards;
                buffer[3] = menuTable[menuId + 3];
                int savesPlaced = 0;
                // 存檔項目排在前面
                for (int i = 0; i < saveCount; i++) {
                    // Save entries carry their save number as id and fixed values in words 1 and
                    // 3.
                    buffer[4 + i * 4 + 0] = i;
                    buffer[4 + i * 4 + 3] = 16777222;
                    buffer[4 + i * 4 + 1] = 16777216;
                    buffer[4 + i * 4 + 2] = 0;
                    savesPlaced++;
                }
                if (libraryCards > 0) {
                    // Library entries follow directly after the saves.
                    System.arraycopy(menuTable, menuId + 4, buffer, 4 + savesPlaced * 4, libraryCards * 4);
                }
            }
            restartTickClock();
            return buffer;
        }
        restartTickClock();
        return buildMenu(menuId);
    }

    /**
     * Advances y over every line of text but draws only the lines inside the scroll window. Returns
     * the y below the last line and leaves the total text height in menuTextHeight. With line
     * height 12, menuScroll 30 and height 58, lines 2 to 6 are drawn.
     */
    private static int drawScrollingText(Graphics g, String text, int y, int height) {
        int lineHeight = getLineHeight();
        int startLine = menuScroll / lineHeight;
        int visibleLines = height / lineHeight + 1;
        String[] lines = Resources.splitLines(text);
        // Keeps the clip's current vertical band but widens it to the full 128-pixel width.
        g.setClip(0, g.getClipY(), 128, g.getClipHeight());
        menuTextHeight = y;
        for (int i = 0; i < lines.length; i++) {
            if (i >= startLine && i < (startLine + visibleLines)) {
                drawText(g, mainFontIndex, font, lines[i], 64, y, 17);
            }
            y += lineHeight;
        }
        menuTextHeight = y - menuTextHeight;
        return y;
    }

    /**
     * Unless lockSlots is set, modes 96, 148 and 304 disable cell types 1, 2 and 3 (the low byte
     * of itemWord) while awards[4], [5] or [6] respectively is 0. Every other case is enabled.
     */
    public final boolean isItemEnabled(int itemWord, int screen, int previousScreen) {
        boolean enabled = true;
        int cellType = itemWord & 0xFF;
        if (!lockSlots && (tick == 96 || tick == 148 || tick == 304)) {
            if (cellType == 1) {
                if (awards[4] == 0) {
                    enabled = false;
                }
            } else if (cellType == 2) {
                if (awards[5] == 0) {
                    enabled = false;
                }
            } else if (cellType == 3) {
                if (awards[6] == 0) {
                    enabled = false;
                }
            }
        }
        restartTickClock();
        return enabled;
    }

    // The high bits of the event select the action, the low bits carry its argument.
    public final void dispatchEvent(int event) {
        // Example: 262196 is 262144 plus 52, so it reaches the 262144 case with 52 as its
        // argument.
        switch (event & ~0xffff) {
            case 262144:
                clearInput();
                // While mode 6 is busy, the state change is only flagged through pendingResume and
                // not applied now.
                if (gameMode == 6 && isGameInProgress()) {
                    pendingResume = true;
                } else {
                    if ((event & 0xffff) == 328) {
                        clearInput();
                    }
                    openMenu(event & 0xffff);
                    pendingResume = false;
                }
                refreshMenuPanel();
                return;
            case 524288:
                menuBack();
                refreshMenuPanel();
                return;
            case 2097152:
                executeAction(event);
                // A recordCourse of -1 starts a new game. Any other value continues that round in
                // mode 6.
                if (recordCourse == -1) {
                    if (startMode == 0) {
                        tourMode = true;
                        cueCounter = 0;
                        setMode(1);
                        gameMode = 1;
                        roundIndex = -1;
                        bestPlayer = -1;
                    } else {
                        tourMode = false;
                        setMode(startMode);
                        gameMode = startMode;
                    }
                    // Only modes 3 and 4 play against the computer. achievements[12] must stay
                    // within 0..3 to index difficultySteps.
                    if (gameMode != 4 && gameMode != 3) {
                        colorChosen = false;
                        colorIdx[currentPlayer] = -1;
                    } else {
                        setDifficulty(Resources.random(difficultySteps[achievements[12]]));
                        colorChosen = true;
                    }
                    courseIndex = startRound;
                    playerCount = defaultPlayers;
                    currentPlayer = 0;
                    bannerSet = Resources.random(2);
                    // Scores and stats for all four players are cleared together, so no totals
                    // carry over into the new game.
                    for (int player = 0; player < 4; player++) {
                        for (int slot = 0; slot < 5; slot++) {
                            scores[player][slot] = 0;
                            bonuses[player][slot] = 0;
                        }
                    }
                    phase = 0;
                    stageLoaded = false;
                } else {
                    pendingResume = false;
                    courseIndex = recordCourse;
                    loadMode = 0;
                    stageLoaded = false;
                    gameMode = 6;
                    setMode(6);
                }
                refreshMenuPanel();
                return;
            case 4194304:
                executeAction(event);
                refreshMenuPanel();
                return;
            case 16777216:
                // With no saved game and nothing busy, this goes straight to a new game. Otherwise
                // it re-enters the 262144 case with argument 52.
                if (!hasSavedGame() && !isGameInProgress()) {
                    dispatchEvent(2097152);
                    return;
                }
                dispatchEvent(262196);
                return;
            case 33554432:
                executeAction(event);
                // Live and saved copies are zeroed together so the following saveScores call
                // stores a consistent reset.
                for (int index = 0; index < achievements.length; index++) {
                    achievements[index] = 0;
                    achievementsBackup[index] = 0;
                }
                for (int index = 0; index < awards.length; index++) {
                    awards[index] = 0;
                    announcedAwards[index] = 0;
                }
                resetStats();
                saveScores();
                refreshMenuPanel();
                return;
            case 134217728:
                {
                    // Bits 8..15 carry the code. For example, 134217728 | 0x0500 gives 5, and the
                    // event is then redispatched as 262144 with argument 84.
                    sliderOption = (event & 0xff00) >> 8;
                    dispatchEvent(262228);
                    return;
                }
            case 1073741824:
                storeLevelName();
                // On screen 372 the results are shown instead of stopping the game.
                if (tick == 372) {
                    selectSavedState();
                } else {
                    saveAll();
                    resume();
                }
                refreshMenuPanel();
                return;
            default:
                if (gameMode == 6 && isGameInProgress()) {
                    pendingResume = true;
                }
                executeAction(event);
                refreshMenuPanel();
                return;
        }
    }

    public final void selectOption(int option) {
        selectedOption = option;
        selectItem(option);
        refreshMenuPanel();
    }

    public final void playSound(int soundId, boolean loop) {
        // Sound ids of zero or below, or a volume of zero, play nothing.
        if (soundId > 0 && volume != 0) {
            int channel = 0;
            // sounds 42..47 are music, on channel 1, which the music switch gates
            if (soundId >= 42 && soundId <= 47) {
                channel = 1;
            }
            // A loop count of -1 repeats the sound, and 1 plays it once.
            startSound(channel, soundId, loop ? -1 : 1, false);
            return;
        }
    }

    public final void resume() {
        clearInput();
        if (gameMode == 6 && isGameInProgress()) {
            pendingResume = true;
            return;
        }
        openMenu(328);
    }

    public final void clearInput() {
        stopAllSounds(0);
    }

    // Attaches the MIDlet and enters the boot state 0x1000; the MIDlet then starts the loop thread
    public final void init(Resources resources) throws IOException {
        loadData(resources);
        setFlags(0x1000);
    }

    // Empties the saved score tables
    public final void resetStats() {
        resources.resetStats();
    }

    // The computer player's level for the current player slot
    public final void setDifficulty(int level) {
        colorIdx[currentPlayer] = level;
    }

    public GameCanvas(Resources resources) throws IOException {
        pendingSoftKey = -1;
        scoresLoaded = false;
        init(resources);
    }
}

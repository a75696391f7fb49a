import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * A full-screen canvas that also acts as player listener, command listener and runnable. Most
 * loaded assets live in static fields so they survive new instances, and null checks load each one
 * only once.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    public boolean running = true;
    int level;
    int frame;
    boolean paused;
    private int currentScreen;
    /**
     * Entry i holds 1 << i, for i from 0 to 25.
     */
    private static final int[] powersOfTwo = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
    /**
     * 48 to 57, 42 and 35 match the MIDP Canvas key codes KEY_NUM0 to KEY_NUM9, KEY_STAR and
     * KEY_POUND.
     */
    private int[] keyCodes = {48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35, 0};


    public Resources recordStore;
    long startTime;
    private int[] buffer;
    public int cheatMask;
    protected int health;
    int counter;
    int height;
    int column2;
    int count;
    int mode;
    public int tick;
    public int extra;
    public int historyDepth;
    public int focusIndex;
    public int cursor;
    private boolean ready;
    private static boolean cheatsEnabled;
    private static boolean[] unlocked;
    private static boolean ready2;
    private static boolean firstLoad;
    private static final int[] frameOrder;
    private static Panel[] sprites;
    private static int playerCount;
    private static Image cursorImage;
    private static int carIndex;
    private static int cursorFrameH;
    private static int[] iconX;
    private static int[] iconY;
    private static Image bannerImage;
    private static int advanceRound;
    private static int bannerHeight;
    private static Image bannerBackImage;
    private static boolean canPaint;
    private static final int[] cellX;
    private static final int[] cellY;
    private static int menuWidth;
    private static Image cursorImage2;
    private static int fontAnchor;
    private static int hudColor;
    private static int actionIndex;
    private static int activeCell;
    private static int phase;
    private static final int[] bonusValues;
    private static Image backgroundImage2;
    private static Image overlayImage;
    private Panel[] buttons;
    private static Image frameTiles;

    private static int panelWidth;
    private static int panelHeight;
    private static Panel[] slots;
    private static Image badgeImage;
    private static Image barFillImage;
    private static Panel[] badgeSprites;
    private static Image hintImage;
    private static Image comboImage;
    private static Sprite[] animations;
    private static int bannerSet;
    private static Image[] frameImages;
    private static Image[][] bannerFrames;
    private static int bannerIndex;
    private static int baseAnimationCount;
    private static Image pauseImage;
    private static Image menuImage;
    private static Vector[] keyTimes;
    private static Vector[] keyValues;
    private static Vector[] keyHolds;
    private static Vector[] frameCounts;
    private static Vector[] keyChannels;
    private static Vector[] colorIndexes;
    private static Vector[] eventList;
    private static int[] keyX;
    private static int[] keyY;
    private static Image[] badgeImages;
    private static int[] badgeX;
    private static int[] badgeY;
    private static int[] badgeIndex;
    private static int[] achievements;
    private static int[] achievementsBackup;
    private static int[] currentChoices;
    private static int[] modifierBase;
    private static Image overlayImage2;
    private static int[] cursorOffsetX;
    private static int[] cursorOffsetY;
    private static int segmentCount;
    private static int[] segmentDist;
    private static int spawnCount;
    private static Image barImage;
    private static Sprite activeSprite;
    private static int barFrameH;
    private static int[] levelX;
    private static int[] levelY;
    private static int[] colorsBright;
    private static int[] colorsDim;
    private static Image meterSheet;
    private static Image meterFill;
    private static Image frameImage;
    private static int speedA;
    private static int meterRange;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int[] colors;
    private static int[] cellsX;
    private static int[] cellsY;
    private static Sprite digitDrawer;
    private static int[][] paths;
    private static Image bonusIcon;
    private static Image itemIcon;
    private static Sprite animator;
    private static int[] boxX;
    private static int[] boxY;
    private static Image gridImage;
    private static int cellWidth;
    private static int cellHeight2;
    private static Image markImage;
    private static Image pieceImageC;
    private static Image panelImage;
    private static int [] cellXOffsets;
    private static int[] cellYOffsets;
    private static int baseX;
    private static int baseY3;
    private static int bonusA;
    private static int bonusB;
    private static int bonusC;
    private static int volume;
    private Sprite mainSprite;
    private static Effect mainFigure;
    private Image backdrop;
    private static Image tilesetImage;
    private static int mapWidth;
    private static int mapHeight;
    public static byte[] mapData;
    private static Image[] backgroundFrames;
    private boolean busy;
    private static boolean loading;
    private static String promptText;
    static byte[] musicData;


    /**
     * Runs one loading step and reports progress as it goes. Step 1 loads a stage and returns
     * early, so it skips the shared refreshTexts and setProgress(100) at the end. Negative steps
     * set up shared assets. Any other step goes only to handleCommand. Step -1 allocates
     * animations and buttons, so it must run before step -2 and step 1 use them.
     */
    public final void runStep(final int step) throws IOException {
        GameCanvas.promptText = this.getResourceString(317);
        // Reset at the start of every step. In step 1 only clearState and handleInput, which run
        // before it is read, can set it again.
        GameCanvas.loading = false;
        switch (step) {
            case -3: {
                this.setProgress(30);
                this.loadLogo();
                if (GameCanvas.cursorImage2 == null) {
                    GameCanvas.cursorImage2 = Resources.loadImage(166);
                }
                this.setProgress(50);
                if (GameCanvas.backgroundImage2 == null) {
                    GameCanvas.backgroundImage2 = Resources.loadImage(114);
                }
                this.setProgress(60);
                if (GameCanvas.overlayImage == null) {
                    GameCanvas.overlayImage = Resources.loadImage(113);
                }
                this.setProgress(70);
                this.loadIcons();
                this.setProgress(80);
                if (GameCanvas.overlayImage2 == null) {
                    GameCanvas.overlayImage2 = Resources.loadImage(163);
                }
                this.setProgress(90);
                this.refreshTexts();
                break;
            }
            case -2: {
                // ready is set by loadScores, so scores are read at most once per instance.
                if (!this.ready) {
                    this.loadScores();
                }
                this.setProgress(10);
                // A stored -1 means no saved volume, and the default of 100 is used.
                if (this.recordStore.readInt(4) == -1) {
                    GameCanvas.volume = 100;
                } else {
                    GameCanvas.volume = this.recordStore.readInt(4);
                }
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
                    GameCanvas.keyTimes[k] = new Vector();
                    GameCanvas.keyValues[k] = new Vector();
                    GameCanvas.keyHolds[k] = new Vector();
                    GameCanvas.frameCounts[k] = new Vector();
                    GameCanvas.keyChannels[k] = new Vector();
                    GameCanvas.colorIndexes[k] = new Vector();
                    GameCanvas.eventList[k] = new Vector();
                }
                this.setProgress(40);
                GameCanvas.frameImages[1] = Resources.loadImage(119);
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
                this.loadIcons();
                this.setProgress(85);
                final int[] data = Resources.loadInts(221);
                // The table holds x,y pairs interleaved, 8 ints for the 4 entries.
                for (int c = 0, i = 0; i < GameCanvas.cursorOffsetX.length; ++i) {
                    GameCanvas.cursorOffsetX[i] = data[c++];
                    GameCanvas.cursorOffsetY[i] = data[c++];
                }
                this.setProgress(90);
                if (GameCanvas.overlayImage2 == null) {
                    GameCanvas.overlayImage2 = Resources.loadImage(163);
                }
                this.setProgress(95);
                this.loadCheatFlags();
                this.refreshTexts();
                this.handleCommand(step);
                break;
            }
            case -1: {
                this.setProgress(10);
                this.handleCommand(step);
                this.setProgress(20);
                // These arrays are made fresh, so sprites and animations from earlier steps are
                // dropped.
                this.buttons = new Panel[5];
                GameCanvas.sprites = new Panel[11];
                GameCanvas.sprites[1] = new Panel(0, 160, 0, 160, 0, 0, 20);
                GameCanvas.animations = new Sprite[9];
                this.setProgress(25);
                if (GameCanvas.canPaint) {
                    final int[] data = Resources.loadInts(223);
                    // The table holds 49 interleaved x,y pairs, 98 ints.
                    for (int j = 0; j < 49; ++j) {
                        GameCanvas.cellX[j] = data[j * 2];
                        GameCanvas.cellY[j] = data[j * 2 + 1];
                    }
                }
                this.setProgress(27);
                this.mainSprite = new Sprite(Resources.loadImage(238), 18, 12);
                this.backdrop = Resources.loadImage(241);
                this.recordStore.flush();
                this.setProgress(30);
                this.loadLogo();
                if (GameCanvas.cursorImage2 == null) {
                    GameCanvas.cursorImage2 = Resources.loadImage(166);
                }
                this.setProgress(45);
                if (GameCanvas.backgroundImage2 == null) {
                    GameCanvas.backgroundImage2 = Resources.loadImage(114);
                }
                this.setProgress(50);
                if (GameCanvas.overlayImage == null) {
                    GameCanvas.overlayImage = Resources.loadImage(113);
                }
                this.setProgress(55);
                if (GameCanvas.digitDrawer == null) {
                    final Image image = Resources.loadImage(17);
                    // The digit sheet is cut into 4 equal frames across its width, so 40 pixels
                    // give 10-pixel frames.
                    GameCanvas.digitDrawer = new Sprite(image, image.getWidth() / 4, image.getHeight());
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
                // Failures here are ignored. fontAnchor and hudColor then keep the -1 set in the
                // static block.
                try {
                    Resources.loadTable();
                }
                catch (Exception ex) {}
                this.setProgress(80);
                try {
                    GameCanvas.fontAnchor = Resources.loadInt(130);
                }
                catch (Exception ex2) {}
                this.setProgress(90);
                try {
                    GameCanvas.hudColor = Resources.loadInt(133);
                }
                catch (Exception ex3) {}
                // Seven text lines plus 8 pixels; a line height of 12 gives 92.
                GameCanvas.menuWidth = 7 * this.getLineHeight() + 8;
                this.refreshTexts();
                break;
            }
            case 1: {
                this.setProgress(1);
                // Players are prepared only for cells 3 and 5. A failure skips the players that
                // remain and the stage still loads.
                if (GameCanvas.activeCell == 3 || GameCanvas.activeCell == 5) {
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
                    catch (Exception ex4) {}
                }
                // firstLoad is static, so this runs only on the first stage load in the process.
                // It needs buttons from step -1 on this instance.
                if (GameCanvas.firstLoad) {
                    for (int j = 2; j < 5; ++j) {
                        this.buttons[j] = null;
                    }
                    GameCanvas.slots = new Panel[4];
                    GameCanvas.badgeSprites = new Panel[5];
                    GameCanvas.firstLoad = false;
                }
                this.clearState();
                this.handleInput();
                this.setProgress(10);
                // An offscreen render happens only while loading with fewer than two players.
                if (GameCanvas.loading && GameCanvas.playerCount < 2) {
                    this.renderOffscreen();
                }
                // frameOrder maps actionIndex to a stage number for the stage resources.
                // actionIndex also indexes backgroundFrames, so it must stay within 0 to 3.
                final int n2 = GameCanvas.frameOrder[GameCanvas.actionIndex];
                this.loadStageLayout(n2);
                // Takes actionIndex rather than the mapped stage number.
                this.loadStageParams(GameCanvas.actionIndex);
                if (!GameCanvas.loading) {
                    this.loadStageData(n2);
                    if (GameCanvas.backgroundFrames[GameCanvas.actionIndex] == null) {
                        GameCanvas.backgroundFrames[GameCanvas.actionIndex] = Resources.loadImage(64 + n2);
                    }
                    GameCanvas.panelWidth = GameCanvas.backgroundFrames[GameCanvas.actionIndex].getWidth();
                    // Half the image height; a 64-pixel-high image gives 32.
                    GameCanvas.panelHeight = GameCanvas.backgroundFrames[GameCanvas.actionIndex].getHeight() >> 1;
                    this.setProgress(25);
                }
                if (!GameCanvas.loading) {
                    if (GameCanvas.barImage == null) {
                        GameCanvas.barImage = Resources.loadImage(54);
                    }
                    // One third of the bar image height.
                    GameCanvas.barFrameH = GameCanvas.barImage.getHeight() / 3;
                    this.setProgress(30);
                    if (GameCanvas.activeCell > 2) {
                        if (GameCanvas.gridImage == null) {
                            GameCanvas.gridImage = Resources.loadImage(84);
                        }
                        // Quarter of the width. Height is divided by 8 and then by 2, so 128
                        // pixels give 8.
                        GameCanvas.cellWidth = GameCanvas.gridImage.getWidth() / 4;
                        GameCanvas.cellHeight2 = GameCanvas.gridImage.getHeight() / 8 / 2;
                        if (GameCanvas.markImage == null) {
                            GameCanvas.markImage = Resources.loadImage(86);
                        }
                        this.setProgress(35);
                    }
                    if (GameCanvas.cursorImage == null) {
                        GameCanvas.cursorImage = Resources.loadImage(143);
                    }
                    // One third of the cursor image width.
                    GameCanvas.carIndex = GameCanvas.cursorImage.getWidth() / 3;
                    GameCanvas.cursorFrameH = GameCanvas.cursorImage.getHeight();
                    this.setProgress(40);
                }
                this.refreshTexts();
                switch (GameCanvas.activeCell) {
                    case 1: {
                        GameCanvas.activeSprite = Sprite.create(this, 52);
                        this.refreshTexts();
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
                        this.refreshTexts();
                        break;
                    }
                    case 3: {
                        if (GameCanvas.itemIcon == null) {
                            GameCanvas.itemIcon = Resources.loadImage(98);
                        }
                        this.setProgress(45);
                        if (GameCanvas.bonusIcon == null) {
                            GameCanvas.bonusIcon = Resources.loadImage(100);
                        }
                        this.setProgress(55);
                        if (GameCanvas.animator == null) {
                            GameCanvas.animator = Sprite.create(this, 101);
                        }
                        this.refreshTexts();
                        break;
                    }
                    case 4: {
                        if (GameCanvas.pieceImageC == null) {
                            GameCanvas.pieceImageC = Resources.loadImage(83);
                        }
                        this.setProgress(55);
                        if (GameCanvas.panelImage == null) {
                            GameCanvas.panelImage = Resources.loadImage(85);
                        }
                        this.refreshTexts();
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
                                    catch (Exception ex5) {}
                                }
                                this.setProgress(40 + j);
                            }
                        }
                        this.loadIcons();
                        this.setProgress(53);
                        if (!GameCanvas.loading) {
                            this.loadSplash();
                            this.setProgress(54);
                        }
                        if (GameCanvas.itemIcon == null) {
                            GameCanvas.itemIcon = Resources.loadImage(98);
                        }
                        this.setProgress(55);
                        if (GameCanvas.bonusIcon == null) {
                            GameCanvas.bonusIcon = Resources.loadImage(100);
                        }
                        this.setProgress(58);
                        if (GameCanvas.animator == null) {
                            GameCanvas.animator = Sprite.create(this, 101);
                        }
                        this.setProgress(60);
                        if (GameCanvas.pauseImage == null) {
                            GameCanvas.pauseImage = Resources.loadImage(117);
                        }
                        if (GameCanvas.menuImage == null) {
                            GameCanvas.menuImage = Resources.loadImage(116);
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
                        this.refreshTexts();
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
                            catch (Exception ex6) {}
                        }
                        this.setProgress(45);
                        this.loadSplash();
                        break;
                    }
                }
                this.setProgress(70);
                // fixed seed so the segment positions come out the same on every load
                Resources.setSeed(12345678L);
                // segmentDist was resized to segmentCount by loadStageParams earlier in this step,
                // so that call must stay ahead of this loop.
                for (int j = 0; j < GameCanvas.segmentCount; ++j) {
                    // Each segment gets an even share of 94000 plus 5000 plus the random offset.
                    // For example, with segmentCount 4 and j 2, that is 47000 + 5000 = 52000
                    // before the offset. With segmentCount 0 the loop never runs, so there is no
                    // division by zero.
                    GameCanvas.segmentDist[j] = 94000 * j / GameCanvas.segmentCount + 5000 + Resources.nextRandom(1000);
                }
                // Reseed from the clock so that randomness after the segments is not tied to the
                // fixed seed.
                Resources.setSeed(System.currentTimeMillis());
                this.setProgress(72);
                this.loadLevelMap();
                this.setProgress(75);
                if (GameCanvas.activeCell != 6) {
                    if (GameCanvas.digitDrawer == null) {
                        final Image image = Resources.loadImage(17);
                        GameCanvas.digitDrawer = new Sprite(image, image.getWidth() / 4, image.getHeight());
                    }
                    if (GameCanvas.hintImage == null) {
                        GameCanvas.hintImage = Resources.loadImage(53);
                    }
                    this.setProgress(77);
                }
                if (GameCanvas.comboImage == null) {
                    GameCanvas.comboImage = Resources.loadImage(20);
                }
                if (GameCanvas.badgeImage == null) {
                    GameCanvas.badgeImage = Resources.loadImage(22);
                }
                if (GameCanvas.barFillImage == null) {
                    GameCanvas.barFillImage = Resources.loadImage(23);
                }
                this.setProgress(80);
                this.loadLogo();
                this.setProgress(85);
                if (GameCanvas.activeCell != 6) {
                    if (GameCanvas.bannerImage == null) {
                        GameCanvas.bannerImage = Resources.loadImage(170);
                    }
                    GameCanvas.advanceRound = GameCanvas.bannerImage.getWidth();
                    GameCanvas.bannerHeight = GameCanvas.bannerImage.getHeight();
                    this.setProgress(87);
                    if (GameCanvas.bannerBackImage == null) {
                        GameCanvas.bannerBackImage = Resources.loadImage(171);
                    }
                    this.setProgress(90);
                }
                this.loadEnemies();
                this.setProgress(95);
                this.refreshTexts();
                // busy is set before the final progress and fade.
                this.busy = true;
                this.setProgress(100);
                // Progress reaches 100 and is then reset to 0 ahead of the fade.
                this.setProgress(0);
                this.tickFade(2000L);
                // ready2 is set only after the fade call returns.
                GameCanvas.ready2 = true;
                return;
            }
            default: {
                this.handleCommand(step);
                break;
            }
        }
        this.refreshTexts();
        this.setProgress(100);
    }

    /**
     * A stored flag of 0 enables cheats and unlocks all four entries. Any other value disables
     * cheats but leaves unlocked as it was.
     */
    public final void loadCheatFlags() {
        GameCanvas.cheatsEnabled = false;
        if (this.recordStore.readFlag(0) == 0) {
            GameCanvas.cheatsEnabled = true;
            for (int i = 0; i < 4; ++i) {
                GameCanvas.unlocked[i] = true;
            }
        }
    }

    /**
     * Record 1 is read twice. A value of 0 clears state, and 1 sends a key. Phase 4 takes
     * precedence over the cell. Any other value does nothing.
     */
    public final void handleInput() {
        if (this.recordStore.readInt(1) == 0) {
            this.clearState();
        }
        if (this.recordStore.readInt(1) == 1) {
            if (GameCanvas.phase == 4) {
                this.sendKey(45, false);
                return;
            }
            switch (GameCanvas.activeCell) {
                case 1: {
                    this.sendKey(42, true);
                    return;
                }
                case 2: {
                    this.sendKey(42, true);
                    return;
                }
                case 3: {
                    this.sendKey(42, true);
                    return;
                }
                case 4: {
                    this.sendKey(42, true);
                    return;
                }
                case 5: {
                    // Cell 5 breaks out instead of returning, which has the same effect because
                    // nothing follows the switch.
                    this.sendKey(44, true);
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
            if (GameCanvas.activeCell == 6) {
                dataInputStream = new DataInputStream(this.recordStore.getClass().getResourceAsStream("/bg5.lvl"));
            } else {
                dataInputStream = new DataInputStream(this.recordStore.getClass().getResourceAsStream("/bg" + GameCanvas.activeCell + ".lvl"));
            }
            // map size in tiles, then one byte per tile
            GameCanvas.mapWidth = (dataInputStream.readByte() & 0xFF);
            GameCanvas.mapHeight = (dataInputStream.readByte() & 0xFF);
            GameCanvas.mapData = new byte[GameCanvas.mapWidth * GameCanvas.mapHeight];
            int n = 0;
            // read may return fewer bytes than asked for, so keep reading until the whole map is
            // filled.
            while (n < GameCanvas.mapWidth * GameCanvas.mapHeight) {
                n += dataInputStream.read(GameCanvas.mapData, n, GameCanvas.mapWidth * GameCanvas.mapHeight - n);
            }
            dataInputStream.close();
            if (GameCanvas.tilesetImage == null) {
                GameCanvas.tilesetImage = Resources.loadImage(57);
            }
            // Tiles are 12 by 12 pixels.
            GameCanvas.mainFigure = new Effect(GameCanvas.mapWidth, GameCanvas.mapHeight, GameCanvas.tilesetImage, 12, 12, GameCanvas.mapData);
        } catch (Exception ex) {}
    }

    public final void loadScores() {
        // Set before reading, so a failed or missing record is not retried on later -2 steps.
        this.ready = true;
        try {
            byte[] array;
            // A null record leaves the arrays at their current values, zero at first.
            if ((array = this.recordStore.readBytes(0)) != null) {
                int n = 0;
                for (int i = 0; i < GameCanvas.achievements.length; ++i) {
                    // Each entry is a big-endian 4-byte int; bytes 00 00 01 2C give 300. If the
                    // record is too short, an exception stops the loop. Entries already read keep
                    // their new values and the rest stay unchanged.
                    GameCanvas.achievements[i] = ((array[n] & 0xFF) << 24) + ((array[n + 1] & 0xFF) << 16) + ((array[n + 2] & 0xFF) << 8) + (array[n + 3] & 0xFF);
                    // The backup holds the value as loaded. saveScores does not update it.
                    GameCanvas.achievementsBackup[i] = GameCanvas.achievements[i];
                    n += 4;
                }
            }
        }
        catch (Exception ex) {}
        try {
            byte[] array;
            if ((array = this.recordStore.readBytes(1)) != null) {
                int n = 0;
                for (int i = 0; i < GameCanvas.currentChoices.length; ++i) {
                    GameCanvas.currentChoices[i] = ((array[n] & 0xFF) << 24) + ((array[n + 1] & 0xFF) << 16) + ((array[n + 2] & 0xFF) << 8) + (array[n + 3] & 0xFF);
                    GameCanvas.modifierBase[i] = GameCanvas.currentChoices[i];
                    n += 4;
                }
            }
        }
        catch (Exception ex2) {}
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
        this.recordStore.writeBytes(0, bytes, true);
        final byte[] bytes2 = new byte[GameCanvas.currentChoices.length * 4];
        for (int j = 0; j < GameCanvas.currentChoices.length; ++j) {
            bytes2[j * 4 + 0] = (byte) (GameCanvas.currentChoices[j] >> 24 & 0xFF);
            bytes2[j * 4 + 1] = (byte) (GameCanvas.currentChoices[j] >> 16 & 0xFF);
            bytes2[j * 4 + 2] = (byte) (GameCanvas.currentChoices[j] >> 8 & 0xFF);
            bytes2[j * 4 + 3] = (byte) (GameCanvas.currentChoices[j] & 0xFF);
        }
        this.recordStore.writeBytes(1, bytes2, true);
    }

    public final void saveAll() {
        this.saveScores();
        this.clearRedraw();
    }

    /**
     * Fills slots 0, 3 and 6 from resources 192, 195 and 198. The animations array must already
     * exist.
     */
    public final void loadEnemies() throws IOException {
        GameCanvas.baseAnimationCount = 3;
        for (int i = 0; i < 3; ++i) {
            GameCanvas.animations[i * 3] = Sprite.create(this, 192 + i * 3);
            GameCanvas.animations[i * 3].setFrame(0);
        }
        if (GameCanvas.frameImages[1] == null) {
            GameCanvas.frameImages[1] = Resources.loadImage(119);
        }
    }

    /**
     * The table holds 8 interleaved x,y pairs and then baseX and baseY3, 18 ints in all.
     */
    public final void loadStageLayout(final int n) {
        final int[] data = Resources.loadInts(172 + n);
        int n2 = 0;
        for (int i = 0; i < 8; ++i) {
            GameCanvas.cellXOffsets[i] = data[n2++];
            GameCanvas.cellYOffsets[i] = data[n2++];
        }
        GameCanvas.baseX = data[n2++];
        GameCanvas.baseY3 = data[n2];
    }

    /**
     * Table layout: four bonus values for slots 1 to 4, then spawn count, segment count and five
     * values that are scaled by 1000, 11 ints in all.
     */
    public final void loadStageParams(final int n) {
        final int[] data = Resources.loadInts(90 + n);
        int n2 = 0;
        // Slot 0 is always zero and is not read from the table.
        GameCanvas.bonusValues[0] = 0;
        for (int i = 1; i < GameCanvas.bonusValues.length; ++i) {
            GameCanvas.bonusValues[i] = data[n2++];
        }
        GameCanvas.spawnCount = data[n2++];
        GameCanvas.segmentCount = data[n2++];
        // Replaces the 25-entry array from the static block with one of exactly segmentCount
        // entries.
        GameCanvas.segmentDist = new int[GameCanvas.segmentCount];
        // Stored values are scaled by 1000, so 3 becomes 3000.
        GameCanvas.meterRange = data[n2++] * 1000;
        GameCanvas.speedA = data[n2++] * 1000;
        GameCanvas.bonusA = data[n2++] * 1000;
        GameCanvas.bonusB = data[n2++] * 1000;
        GameCanvas.bonusC = data[n2] * 1000;
    }

    /**
     * Table layout: 12 x then 12 y values as two blocks, field width and height, a count n3 with
     * n3 interleaved pairs, a count n4 with n4 pairs, 4 box x then 4 box y, 12 index/x/y triples,
     * 2 key pairs and 3 icon pairs. That is 82 + 2*(n3 + n4) ints in total.
     */
    public final void loadStageData(final int n) {
        final int[] data = Resources.loadInts(74 + n);
        int n2 = 0;
        for (int i = 0; i < 12; ++i) {
            GameCanvas.levelX[i] = data[n2];
            GameCanvas.levelY[i] = data[n2 + 12];
            ++n2;
        }
        // Skip past the 12 y values read alongside the x values.
        n2 += 12;
        GameCanvas.fieldWidth = data[n2++];
        GameCanvas.fieldHeight = data[n2++];
        final int n3 = data[n2++];
        GameCanvas.paths[0] = new int[n3];
        GameCanvas.paths[1] = new int[n3];
        for (int j = 0; j < n3; ++j) {
            GameCanvas.paths[0][j] = data[n2++];
            GameCanvas.paths[1][j] = data[n2++];
        }
        final int n4 = data[n2++];
        GameCanvas.paths[2] = new int[n4];
        GameCanvas.paths[3] = new int[n4];
        for (int k = 0; k < n4; ++k) {
            GameCanvas.paths[2][k] = data[n2++];
            GameCanvas.paths[3][k] = data[n2++];
        }
        for (int l = 0; l < 4; ++l) {
            GameCanvas.boxX[l] = data[n2];
            GameCanvas.boxY[l] = data[n2 + 4];
            ++n2;
        }
        // Skip the 4 box y values read alongside the x values.
        n2 += 4;
        for (int n5 = 0; n5 < 12; ++n5) {
            GameCanvas.badgeIndex[n5] = data[n2++];
            GameCanvas.badgeX[n5] = data[n2++];
            GameCanvas.badgeY[n5] = data[n2++];
        }
        for (int n6 = 0; n6 < 2; ++n6) {
            GameCanvas.keyX[n6] = data[n2++];
            GameCanvas.keyY[n6] = data[n2++];
        }
        for (int n7 = 0; n7 < 3; ++n7) {
            GameCanvas.iconX[n7] = data[n2++];
            GameCanvas.iconY[n7] = data[n2++];
        }
    }

    /**
     * Synchronized on this canvas, so only one thread draws the bars at a time.
     */
    public final synchronized void drawTexts(final Graphics graphics, final int n) {
        this.drawBars(graphics, n);
    }

    static {
        // Array sizes here set the table lengths that the loaders fill. achievements and
        // currentChoices set how many bytes are saved and read. fontAnchor and hudColor start at
        // -1 and keep that value if their loads fail.
        GameCanvas.firstLoad = true;
        unlocked = new boolean[4];
        frameOrder = new int[] { 0, 1, 2, 3 };
        GameCanvas.playerCount = 1;
        GameCanvas.iconX = new int[3];
        GameCanvas.iconY = new int[3];
        GameCanvas.canPaint = true;
        cellX = new int[49];
        cellY = new int[49];
        GameCanvas.fontAnchor = -1;
        GameCanvas.hudColor = -1;
        GameCanvas.actionIndex = 0;
        GameCanvas.phase = 0;
        bonusValues = new int[5];
        GameCanvas.backgroundFrames = new Image[4];
        GameCanvas.bannerFrames = new Image[2][3];
        GameCanvas.frameImages = new Image[3];
        GameCanvas.keyTimes = new Vector[4];
        GameCanvas.keyValues = new Vector[4];
        GameCanvas.keyHolds = new Vector[4];
        GameCanvas.frameCounts = new Vector[4];
        GameCanvas.keyChannels = new Vector[4];
        GameCanvas.colorIndexes = new Vector[4];
        GameCanvas.eventList = new Vector[4];
        GameCanvas.keyX = new int[2];
        GameCanvas.keyY = new int[2];
        GameCanvas.badgeImages = new Image[15];
        GameCanvas.badgeX = new int[12];
        GameCanvas.badgeY = new int[12];
        GameCanvas.badgeIndex = new int[12];
        GameCanvas.achievements = new int[14];
        GameCanvas.achievementsBackup = new int[14];
        GameCanvas.currentChoices = new int[11];
        GameCanvas.modifierBase = new int[11];
        GameCanvas.cursorOffsetX = new int[4];
        GameCanvas.cursorOffsetY = new int[4];
        GameCanvas.segmentDist = new int[25];
        GameCanvas.levelX = new int[12];
        GameCanvas.levelY = new int[12];
        GameCanvas.colorsBright = new int[5];
        GameCanvas.colorsDim = new int[5];
        GameCanvas.colors = new int[10];
        GameCanvas.paths = new int[4][];
        GameCanvas.boxX = new int[4];
        GameCanvas.boxY = new int[4];
        cellXOffsets = new int[8];
        GameCanvas.cellYOffsets = new int[8];
        GameCanvas.volume = 100;
        GameCanvas.loading = false;
    }
}

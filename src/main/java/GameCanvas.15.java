import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen game canvas that routes packed event codes, starts or continues games and plays
 * sounds. Most game state is static, so every instance shares it.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
    int mode;
    public int level;
    int tick;
    boolean paused;
    long lastTime;
    int selectedIndex;
    short[] tileData;
    int offsetX;
    int offsetY;
    public int screenId;
    public int screenParam;
    private static boolean pendingResume;
    private static int currentPlayer = 0;
    private static int activePlayers = 1;
    private static int selectedRow;
    private static int selectedColumn;
    private static int penalty;
    private static int bonusCount;
    private static final int[] cellValues = new int[49];
    private static final int[] cellStates = new int[49];
    private static int roundCount;
    private static int turnCount = 0;
    private static int defaultPlayers;
    private static int startMode;
    private static int startRound;
    private static int selectedOption = -1;
    private static int gameMode;
    private static int pendingCode;
    private static boolean freshStart = false;
    private static int currentRound = 0;
    private static int moveCount = 0;
    private static int stepIndex = 0;
    private static int volume = 100;
    private static int firstPlayer;
    public static int[][] playerScores = new int[4][5];
    public static int[][] playerStats = new int[4][5];
    private static int[] playerTypes = new int[4];
    private static int[] settings = new int[14];
    private static int[] savedSettings = new int[14];
    private static int[] records = new int[11];
    private static int[] savedRecords = new int[11];
    private static int[] sizeOptions = {4, 6, 8, 10};
    private static boolean vsComputer = false;
    private static int savedRound;
    private static int savedStep;
    private boolean finished;
    private boolean shown;

    // The high bits of the event select the action, the low bits carry its argument.
    public final void dispatchEvent(int i) {
        // Example: 262196 is 262144 plus 52, so it reaches the 262144 case with 52 as its
        // argument.
        switch (i & ~0xffff) {
            case 262144:
                clearInput();
                // While mode 6 is busy, the state change is only flagged through pendingResume and
                // not applied now.
                if (gameMode == 6 && isBusy()) {
                    pendingResume = true;
                } else {
                    if ((i & 0xffff) == 328) {
                        clearInput();
                    }
                    changeState(i & 0xffff);
                    pendingResume = false;
                }
                repaintScreen();
                return;
            case 524288:
                goBack();
                repaintScreen();
                return;
            case 2097152:
                handleEvent(i);
                // A savedRound of -1 starts a new game. Any other value continues that round in
                // mode 6.
                if (savedRound == -1) {
                    if (startMode == 0) {
                        freshStart = true;
                        stepIndex = 0;
                        setScreen(1);
                        gameMode = 1;
                        selectedRow = -1;
                        selectedColumn = -1;
                    } else {
                        freshStart = false;
                        setScreen(startMode);
                        gameMode = startMode;
                    }
                    // Only modes 3 and 4 play against the computer. settings[12] must stay within
                    // 0..3 to index sizeOptions.
                    if (gameMode != 4 && gameMode != 3) {
                        vsComputer = false;
                        playerTypes[currentPlayer] = -1;
                    } else {
                        setDifficulty(Resources.random(sizeOptions[settings[12]]));
                        vsComputer = true;
                    }
                    currentRound = startRound;
                    activePlayers = defaultPlayers;
                    currentPlayer = 0;
                    firstPlayer = Resources.random(2);
                    // Scores and stats for all four players are cleared together, so no totals
                    // carry over into the new game.
                    for (int player = 0; player < 4; player++) {
                        for (int slot = 0; slot < 5; slot++) {
                            playerScores[player][slot] = 0;
                            playerStats[player][slot] = 0;
                        }
                    }
                    moveCount = 0;
                    finished = false;
                } else {
                    pendingResume = false;
                    int index = 0;
                    currentRound = savedRound;
                    savedStep = 0;
                    finished = false;
                    gameMode = 6;
                    setScreen(6);
                }
                repaintScreen();
                return;
            case 4194304:
                handleEvent(i);
                repaintScreen();
                return;
            case 16777216:
                // With no saved game and nothing busy, this goes straight to a new game. Otherwise
                // it re-enters the 262144 case with argument 52.
                if (!hasSavedGame() && !isBusy()) {
                    dispatchEvent(2097152);
                    return;
                }
                dispatchEvent(262196);
                return;
            case 33554432:
                handleEvent(i);
                // Live and saved copies are zeroed together so the following saveSettings call
                // stores a consistent reset.
                for (int index = 0; index < settings.length; index++) {
                    settings[index] = 0;
                    savedSettings[index] = 0;
                }
                for (int index = 0; index < records.length; index++) {
                    records[index] = 0;
                    savedRecords[index] = 0;
                }
                resetStats();
                saveSettings();
                repaintScreen();
                return;
            case 134217728:
                {
                    int code;
                    // Bits 8..15 carry the code. For example, 134217728 | 0x0500 gives 5, and the
                    // event is then redispatched as 262144 with argument 84.
                    pendingCode = code = (i & 0xff00) >> 8;
                    dispatchEvent(262228);
                    return;
                }
            case 1073741824:
                pauseAll();
                // On screen 372 the results are shown instead of stopping the game.
                if (screenId == 372) {
                    showResults();
                } else {
                    stopGame();
                    resume();
                }
                repaintScreen();
                return;
            default:
                if (gameMode == 6 && isBusy()) {
                    pendingResume = true;
                }
                handleEvent(i);
                repaintScreen();
                return;
        }
    }

    public final void selectOption(int option) {
        selectedOption = option;
        applyOption(option);
        repaintScreen();
    }

    public final void playSound(int i, boolean loop) {
        // Sound ids of zero or below, or a volume of zero, play nothing.
        if (i > 0 && volume != 0) {
            int channel = 1;
            // sounds 42..47 use channel 0
            if (i >= 42 && i <= 47) {
                channel = 0;
            }
            // A loop count of -1 repeats the sound, and 1 plays it once.
            startSound(channel, i, loop ? -1 : 1, false);
            return;
        }
    }

    public final void resume() {
        clearInput();
        if (gameMode == 6 && isBusy()) {
            pendingResume = true;
            return;
        }
        changeState(328);
    }

    public final void clearInput() {
        setKeyState(0);
    }

    public GameCanvas(Resources resources) throws IOException {
        int[] eventCodes = {8388608, 327680, 262144, 393216, 65536, 1048576, 131072, 589824, 524288, 655360, 4194304, 16777216};
        selectedIndex = -1;
        shown = false;
        init(resources);
    }
}

import com.nokia.mid.ui.FullCanvas;
import java.io.IOException;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

    int state;
    public GameData gameData;
    public int displayWidth;
    public int displayHeight;
    int subState;
    int previousState;
    protected long elapsedTime;
    boolean inGame;
    boolean running;
    boolean exitRequested;
    boolean resumeRequested;
    private int counter;
    /**
     * bits[i] is 1 << i for i from 0 to 25, one entry for each of the 26 keyCodes.
     */
    private static final int[] bits = { 1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432 };
    private int[] keyCodes = { 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48,
            35, 0 };
    long pressedKeys;
    long releasedKeys;
    long heldKeys;
    private int[] keyBuffer;
    protected int frame;
    public Image bufferImage;
    int loadIndex;
    static final String[] soundExtensions = { "mid", "wav", "amr", "mmf", "spf", "mp3", "bin" };
    short[] tileData;
    int scrollX;
    int scrollY;
    int targetX;
    int targetY;
    int speed;
    public int[] currentMenu;
    public int menuId;
    public int selectedItem;
    public int[] menuStack;
    public int[] selectionStack;
    public int stackDepth;
    public int[] menuData;
    private Image backgroundImage;
    private static final int[] stageIds = { 0, 1, 2, 3 };
    private static int playerCount = 1;
    private static int buildTrackPoints;
    private static Image cursorImage;
    private static int carIndex;
    private static int cursorFrameH;
    private static int advanceState;
    private static int cellOffset;
    private static final int[] cellX = new int[49];
    private static final int[] cellY = new int[49];
    private static Image iconSheet;
    private static int iconWidth;
    private static int iconHeight;
    private static int actionIndex = 0;
    private static String[] labels;
    private static Image[] backgroundFrames = new Image[4];
    private static int panelWidth;
    private static int panelHeight;
    private static int originX = 0;
    private static int originY = 24;
    private static int[][] carPositions = new int[4][4];
    private static boolean[] hasOptions = new boolean[4];
    private static Image splashImage;
    private static int splashWidth;
    private static int splashHeight;
    private static Image[] badgeImages = new Image[15];
    private static int[] badgeX = new int[12];
    private static int[] badgeY = new int[12];
    private static int[] badgeIndex = new int[12];
    private static int[] rowOrder = { 2, 1, 0, 3 };
    private static Image[] cursorFrames = new Image[4];
    private static Image barImage;
    private static int barFrameH;
    private static Image gridImage;
    private static int cellWidth;
    private static int cellHeight2;

    public final int openMenu(int menuId) {
        // Key state is cleared so the press that opened the menu does not also act on it.
        heldKeys = 0L;
        releasedKeys = 0L;
        pressedKeys = 0L;
        // Only entering the 0x2000 state family from outside starts a fresh stack; moving between
        // menus keeps it.
        if ((state & 0xf000) != 8192) {
            clearMenuStack();
            setState(8192);
        } else {
            resetMenu();
        }
        this.menuId = menuId;
        currentMenu = getMenu(menuId);
        // Header field 3 is the default selection.
        selectedItem = currentMenu[3];
        int flags = currentMenu[1];
        // menus flagged 0x1000 are not remembered for going back
        if ((flags & 0x1000) == 0) {
            menuStack[stackDepth++] = menuId;
        }
        // Top nibble 0x2 marks the state where menu input is handled, so the menu is shown at
        // once.
        if ((state & 0xf0000000) == 536870912) {
            showMenu(true);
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
            openMenuAt(menuStack[stackDepth], selectionStack[stackDepth]);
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
            case 65536:
                // Low byte 1 means yes; any other value means no.
                gameData.confirmed = (action & 0xff) == 1;
                elapsedTime = 0L;
                setState(4098);
                return;
            case 131072:
                setState(action & 0xffff);
                return;
            case 262144:
                {
                    openMenu(action & 0xffff);
                    return;
                }
            case 524288:
                menuBack();
                return;
            case 1048576:
                if ((action & 0xffff) > 0) {
                    selectedItem = action & 0xffff;
                }
                activateItem(selectedItem);
                return;
            case 2097152:
                exitRequested = true;
                subState = 0;
                setState(12288);
                return;
            case 4194304:
                if (!inGame) {
                    if (hasSavedGame()) {
                        resumeRequested = true;
                    } else {
                        exitRequested = true;
                    }
                }
                setState(12288);
                return;
            case 8388608:
                startGame();
                return;
            case 16777216:
                if (!hasSavedGame() && !inGame) {
                    queueAction(2097152);
                    return;
                }
                // 262196 is 0x40000 | 52, the open-menu command for menu 52.
                queueAction(262196);
                return;
            case 33554432:
                if (inGame) {
                    stopGame();
                }
                gameData.commit();
                clearMenuStack();
                returnToTitle();
                return;
            case 67108864:
                {
                    // Bits 8..15 pick the option, the low byte is passed to cycleOption; 0x4000105
                    // cycles option 1 with argument 5.
                    int option = (action & 0xff00) >> 8;
                    gameData.setOption(option, gameData.cycleOption(option, action & 0xff));
                    return;
                }
            default:
                return;
        }
    }

    public final void selectItem(int item) {
        if ((currentMenu[1] & 0x1000) == 0) {
            // Needs stackDepth of at least 1; only remembered menus get their selection stored,
            // matching the push in openMenu.
            selectionStack[stackDepth - 1] = item;
        }
        // Items follow a 4-int header, 4 ints each, with the action in the last; item 2 reads
        // index 4 + 8 + 3 = 15.
        queueAction(currentMenu[4 + item * 4 + 3]);
    }

    // Builds the visible item list of the menu stored at the given offset of menuData
    public final int[] buildMenu(int offset) {
        boolean savedGame = false;
        int itemCount = menuData[offset + 2];
        int flags = menuData[offset + 1];
        int size = itemCount * 4 + 4;
        // Flag 0x200 reserves 8 more ints after the items.
        if ((menuData[offset + 1] & 0x200) != 0) {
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
            optionCount = bitsSet + 0;
            size += optionCount * 4;
        }
        int[] result = new int[size];
        if ((flags & 0xff) == 1) {
            // The saved-game check is skipped when coming from state 4097 or from a 0x1000-family
            // state, which hides -1 items unless in game.
            if (previousState != 4097 && (state & 0xf000) != 4096) {
                savedGame = hasSavedGame();
            }
            System.arraycopy(menuData, offset, result, 0, 4);
            int src = offset + 4;
            int dst = 4;
            int item = 0;
            while (item < itemCount) {
                skipItem: {
                    int condition;
                    // Condition -3 always hides the item, -2 hides it when isItemEnabled refuses
                    // it, -1 needs a saved or running game.
                    switch (condition = menuData[src + 2]) {
                        case -3:
                            // Hidden items decrement the count in the copied header, so result[2]
                            // matches the items kept; unused trailing ints stay zero.
                            result[2]--;
                            break skipItem;
                        case -2:
                            if (!isItemEnabled(menuData[src + 1], state, previousState)) {
                                result[2]--;
                                break skipItem;
                            }
                            break;
                        case -1:
                            if (!savedGame && !inGame) {
                                result[2]--;
                                break skipItem;
                            }
                            break;
                        default:
                            break;
                    }
                    System.arraycopy(menuData, src, result, dst, 4);
                    if (condition == -1) {
                        // Items gated on a game get their first field replaced: 0 while in game,
                        // 13 otherwise.
                        result[dst + 0] = inGame ? 0 : 13;
                    }
                    dst += 4;
                }
                item++;
                src += 4;
            }
        } else if ((flags & 0xff) == 2) {
            result[0] = menuData[offset + 0];
            result[1] = menuData[offset + 1];
            result[2] = optionCount + itemCount;
            result[3] = menuData[offset + 3];
            int entry = 0;
            for (int option = 0; option < gameData.options.length; option++) {
                // Options 5 and above are always listed; below 5 only those in mask 2, which is
                // option 1.
                if (option >= 5 || (2 & 1 << option) != 0) {
                    result[4 + entry * 4 + 0] = gameData.getOptionText(option);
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
                System.arraycopy(menuData, offset + 4, result, 4 + entry * 4, itemCount * 4);
            }
        } else {
            // Other menu types copy header and items unchanged, clamped so the copy never reads
            // past the end of menuData.
            System.arraycopy(menuData, offset, result, 0, Math.min(size, menuData.length - offset));
        }
        return result;
    }

    public final void update(long time, int screen, long keyInput, long keys) {
        if (screen == 4097) {
            openMenu(0);
            nextScreen();
            return;
        }
        // On this screen, once more than 4000 ms have passed, any key returns to the title.
        if (screen == 536875012) {
            if (elapsedTime > 4000L && keys > 0L) {
                returnToTitle();
                return;
            }
        } else if ((screen & 0xf000) == 8192 || screen == 536875009) {
            switch (screen & 0xf0000000) {
                case 0:
                    nextScreen();
                    return;
                case 268435456:
                    return;
                case 536870912:
                    // move the selection, activate it or go back
                    if ((keys & 0x40000L) != 0L) {
                        // Up wraps from the first item to the last, down from the last to the
                        // first.
                        if (selectedItem > 0) {
                            selectedItem--;
                            return;
                        }
                        selectedItem = currentMenu[2] - 1;
                        return;
                    }
                    if ((keys & 0x80000L) != 0L) {
                        if (selectedItem + 1 >= currentMenu[2]) {
                            selectedItem = 0;
                            return;
                        }
                        selectedItem++;
                        return;
                    }
                    // 0x120000 covers two key bits; either one activates the item.
                    if ((keys & 0x120000L) != 0L) {
                        queueAction(1048576);
                        return;
                    }
                    if ((keys & 0x10000L) != 0L) {
                        queueAction(524288);
                    }
                    break;
                default:
                    break;
            }
            return;
        }
        // Only states of the 0x3000 family with a zero top nibble raise this event before the game
        // update.
        if ((screen & 0xf000f000) == 12288) {
            triggerEvent(43, 2, 0, 262472);
        }
        updateGame(time, screen, keyInput, keys);
    }

    public final void paintState(Graphics graphics, int screen) {
        // The menu is painted for 0x2000-family states with top nibble 0x2, and for state
        // 536875009.
        if ((screen & 0xf000f000) != 536879104 && screen != 536875009) {
            paintGame(graphics, screen);
            return;
        }
        paintMenu(graphics, screen);
    }

    public static final int getFontHeight(int fontIndex) {
        // A negative font index means no font: zero height, zero width, nothing drawn.
        if (fontIndex < 0) {
            return 0;
        }
        return GameData.fontHeights[fontIndex];
    }

    public static final int measureText(int fontIndex, String text) {
        return measureTextFrom(fontIndex, text, 0);
    }

    // Width of the line of text that starts at the given index
    public static final int measureTextFrom(int fontIndex, String text, int start) {
        if (fontIndex < 0) {
            return 0;
        }
        String chars = GameData.fontCharacters[fontIndex];
        int len = text.length();
        int[] widths = GameData.fontWidths[fontIndex];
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
        int fontRef = GameData.fontSpriteOffsets[fontIndex];
        int imageIndex = GameData.spriteData[fontRef + 7];
        int[] image2effects = GameData.frameOffsets[imageIndex];
        Image[] images = GameData.frameImages[imageIndex];
        String chars = GameData.fontCharacters[fontIndex];
        
        int startX = x;
        int len = text.length();
        int[] widths = GameData.fontWidths[fontIndex];
        int charHeight = GameData.fontHeights[fontIndex];
        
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
        
        // Skip lines if offset > 0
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
                    g.drawImage(images[charIndex], x, y + image2effects[(charIndex << 1) + 1], 20);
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

    public final void attachData(GameData data) {
        attach(data);
    }

    public final void loadData(GameData data) throws IOException {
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
        // With more than one player the layout of buildTrackPoints is used, otherwise player 0.
        int player = playerCount > 1 ? buildTrackPoints : 0;
        g.setClip(0, 0, 128, 160);
        g.setColor(7697781);
        g.fillRect(originX, originY, panelWidth, panelHeight);
        this.drawBarSegments(g, player, true);
        int stage = stageIds[actionIndex];
        this.loadStageLayout(stage);
        try {
            if (gridImage == null) {
                gridImage = GameData.loadImage(84);
            }
            cellWidth = gridImage.getWidth() / 4;
            // The grid sheet has 4 columns and 8 rows of double-height cells; a 128-pixel-high
            // sheet gives cellHeight2 8.
            cellHeight2 = gridImage.getHeight() / 8 / 2;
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
            if (backgroundFrames[actionIndex] == null) {
                backgroundFrames[actionIndex] = GameData.loadImage(64 + stage);
            }
            panelWidth = backgroundFrames[actionIndex].getWidth();
            // Only the top half of the stage strip is used.
            panelHeight = backgroundFrames[actionIndex].getHeight() >> 1;
            g.setClip(originX, originY, panelWidth, panelHeight);
            g.drawImage(backgroundFrames[actionIndex], originX, originY, 20);
        } catch (IOException e) {
            ;
        }
        backgroundFrames[actionIndex] = null;
        this.setProgress(20);
        try {
            if (barImage == null) {
                barImage = GameData.loadImage(54);
            }
            barFrameH = barImage.getHeight() / 3;
            this.drawSlotImages(g, player, false, 0);
        } catch (IOException e) {
            ;
        }
        barImage = null;
        this.setProgress(25);
        try {
            if (cursorImage == null) {
                cursorImage = GameData.loadImage(143);
            }
            carIndex = cursorImage.getWidth() / 3;
            cursorFrameH = cursorImage.getHeight();
            this.drawIcons(g, player, 0);
        } catch (IOException e) {
            ;
        }
        cursorImage = null;
        this.setProgress(30);
        try {
            if (splashImage == null) {
                splashImage = GameData.loadImage(144);
            }
            splashWidth = splashImage.getWidth() >> 1;
            splashHeight = splashImage.getHeight();
            if (hasOptions[player]) {
                this.drawHelp(g);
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
            if (carPositions[player][slot] > 0) {
                // Each slot has 3 badge positions; slot 2 at position 1 uses badge 6.
                int badge = slot * 3 + carPositions[player][slot] - 1;
                int imageIndex = badgeIndex[badge];
                try {
                    if (badgeImages[imageIndex] == null) {
                        badgeImages[imageIndex] = GameData.loadImage(145 + imageIndex);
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
            iconSheet = GameData.loadImage(164);
        }
        // The icon sheet is a 5 by 5 grid.
        iconWidth = iconSheet.getWidth() / 5;
        iconHeight = iconSheet.getHeight() / 5;
        this.setProgress(40);
    }

    public final void loadCursorFrames() throws IOException {
        try {
            for (int frameIndex = 0; frameIndex < cursorFrames.length; ++frameIndex) {
                if (cursorFrames[frameIndex] == null) {
                    if (frameIndex == 0) {
                        // Frame 0 comes from image 167, frames 1 to 3 from images 160 to 162; a
                        // failed load leaves the rest unloaded.
                        cursorFrames[frameIndex] = GameData.loadImage(167);
                    } else {
                        cursorFrames[frameIndex] = GameData.loadImage(160 + frameIndex - 1);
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
            splashImage = GameData.loadImage(144);
        }
        // The splash sheet holds two frames side by side.
        splashWidth = splashImage.getWidth() >> 1;
        splashHeight = splashImage.getHeight();
    }
}

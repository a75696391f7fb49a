import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

// 重寫Canvas抽象類
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable,
        CommandListener {

    int gameState;
    public Resources recordStore;
    public int focusIndex;
    public int selection;
    public boolean visible = true;
    int frame;
    boolean paused;
    boolean busy2;
    private int[] lengths;
    private int phase;
    protected int health;
    int level;
    boolean busy;
    int[] buffer;
    short[] charWidths;
    int counter;
    int tick;
    public int[] menuData;
    public int mode;
    public int cursor;
    public int[] cardRaw;
    private static boolean lockSlots = false;
    private static boolean drawIcons = true;
    private static Panel[] sprites;
    private static boolean canPaint = true;
    /**
     * cellX maps a menu id to a string id and cellY maps one to an icon index. Both are indexed by
     * menu ids, which must stay below 49.
     */
    private static final int[] cellX = new int[49];
    private static final int[] cellY = new int[49];
    // 顯示資訊長度
    private static int listHeight;
    // 滾動量
    private static int scrollOffset = 0;
    /**
     * Not a menu position. drawScrollingText stores here the full pixel height of the text it last
     * laid out, and both the scroll clamp and the down arrow compare against it.
     */
    private static int menuIndex = 0;
    // 游標上方高度
    private static final int[] slotYOffsets = { 20, 18, 16, 0 };
    private static Image iconSheet;
    private static int iconWidth;
    private static int iconHeight;
    private static Image cursorImage2;
    private static Font font;
    private static int fontAnchor = -1;
    private static int focusedCard = -1;
    private static int inputKey;
    private static boolean active;
    private static Image headerImage;
    private Panel[] panels;
    private static String[] strings;
    private static GameData gameData;
    /**
     * Entries 4 to 6 gate cell types 1 to 3 in isSlotEnabled. In mode 200, entry i is the frame
     * index of item i.
     */
    private static int[] currentChoices = new int[11];
    // 光標圖片
    private static Image[] cursorFrames = new Image[4];
    private static Image overlayImage2;
    // 游標框框位置X Y
    private static int[] cursorOffsetX = new int[4];
    private static int[] cursorOffsetY = new int[4];
    private static Sprite digitDrawer;
    private Image backdrop;

    // 繪製選單畫面
    public final void drawOverlay2(Graphics g, int type) {
        refreshLayout();
        // A type with both of these bits set draws nothing beyond the layout refresh.
        if ((type & 0xf000) == 4096 && (type & 0xf0000000) == 268435456) {
            return;
        }
        int textY = 2;
        int lineHeight = getLineHeight();
        drawBackground(g);
        // Modes 372 and 280 skip all menu drawing and go to drawSpecialScreen, which is told which
        // of the two it is.
        if (mode != 372 && mode != 280) {
            int titleId = 0;
            int iconId = 113;
            int count = 0;
            int layout = 0;
            // Only this type reads the title, layout and count from the menuData header: word 0,
            // the low byte of word 1, and word 2. Any other type keeps title 0, icon 113, count 0
            // and layout 0.
            if (type == 536879104) {
                titleId = menuData[0];
                count = menuData[2];
                layout = menuData[1] & 0xff;
                if (canPaint) {
                    iconId = cellY[menuData[0]];
                    titleId = cellX[titleId];
                }
                if (mode == 0) {
                    titleId = 516;
                }
            }
            if (drawIcons) {
                drawHud(g, type);
            }
            // When the header image is drawn, text starts below it.
            if (drawFrameTop(g, type, iconId)) {
                textY = 2 + headerImage.getHeight();
            }
            // With this bit alone, only the background, HUD and frame top are drawn; the menu body
            // is skipped.
            if ((type & 0xf000) == 4096) {
                return;
            }
            if (layout == 3) {
                drawBox(g, 4, 61, 120, listHeight, 0);
            }
            if (layout == 2) {
                int textId;
                // Item entries start at index 4 and take four ints each. Here only ids 10 and 42
                // go through cellX; other ids are used directly as string ids.
                switch (textId = menuData[4 + cursor * 4 + 0]) {
                    case 10:
                    case 42:
                        textId = cellX[textId];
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
                            if (cursor < 2) {
                                index = count - 2 + cursor;
                                break;
                            }
                            index = cursor - 2;
                            break;
                        case 1:
                            if (cursor < 1) {
                                index = count - 1 + cursor;
                                break;
                            }
                            index = cursor - 1;
                            break;
                        case 2:
                            index = cursor;
                            break;
                        case 3:
                            if (cursor == count - 1) {
                                index = 0;
                                break;
                            }
                            index = cursor + 1;
                            break;
                        case 4:
                            if (cursor >= count - 2) {
                                index = cursor - (count - 2);
                                break;
                            }
                            index = cursor + 2;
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
                    g.drawImage(iconSheet, offsetX - (iconWidth >> 1) + panelX + col * iconWidth,
                            panelY + row * iconHeight, sprites[1].anchor);
                    // The fourth word of each entry holds item flags. 0x4000000 marks a locked
                    // item, 0x8000000 a numeric one, and bits 8 to 15 give the slot whose state is
                    // read. A locked item whose slot state is 0 gets cursorImage2 centred over its
                    // icon, drawn with the clip reset to the whole screen.
                    if ((menuData[4 + index * 4 + 3] & 0x4000000) > 0
                            && recordStore.getSlotState((menuData[4 + index * 4 + 3] & 0xff00) >> 8) == 0) {
                        g.setClip(0, 0, 128, 160);
                        g.drawImage(cursorImage2, offsetX - (cursorImage2.getWidth() >> 1) + panelX,
                                panelY + (iconHeight >> 1) - (cursorImage2.getHeight() >> 1), 20);
                    }
                }
                if (sprites[1].state == 2) {
                    String valueText = null;
                    boolean locked = (menuData[4 + cursor * 4 + 3] & 0x4000000) > 0;
                    boolean numeric = (menuData[4 + cursor * 4 + 3] & 0x8000000) > 0;
                    int slotValue = 0;
                    if (locked || numeric) {
                        slotValue = recordStore.getSlotState((menuData[4 + cursor * 4 + 3] & 0xff00) >> 8);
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
                    if (numeric) {
                        label = new StringBuffer().append(label).append(": ").append(valueText).toString();
                    }
                    String[] lines = Resources.splitLines(label);
                    g.setClip(0, 0, 128, 160);
                    int y = 142;
                    int line = 0;
                    while (line < lines.length) {
                        // Anchor 17 is HCENTER | TOP, so lines centre on x 64 and run downward
                        // from y 142.
                        drawText(g, fontAnchor, font, lines[line], 64, y, 17);
                        line++;
                        y += lineHeight;
                    }
                }
            } else if (layout != 4) {
                if (layout == 3) {
                    g.setClip(6, 65, 115, listHeight - 8);
                    String text = "";
                    switch (mode) {
                        case 12:
                        case 52:
                        case 64:
                            text = getResourceString(41);
                            break;
                        case 36:
                            text = getResourceString(42);
                            break;
                        case 44:
                            text = getResourceString(310 + focusedCard);
                            break;
                        case 192:
                            text = getResourceString(471 + focusedCard);
                            break;
                        default:
                            break;
                    }
                    // Pulls scrollOffset back so the last line cannot scroll above the box, whose
                    // visible height is listHeight minus 8. With 100 pixels of text and listHeight
                    // 58 the offset is capped at 50. The height used is the one measured on the
                    // previous paint.
                    if (scrollOffset != 0 && scrollOffset > menuIndex - (listHeight - 8)) {
                        scrollOffset = menuIndex - (listHeight - 8);
                    }
                    textY = drawScrollingText(g, text, 65 - scrollOffset, listHeight);
                    switch (mode) {
                        case 12:
                        case 52:
                        case 64:
                            paintSelector(g, cellY[5], 85 + (iconHeight >> 1));
                            break;
                        default:
                            break;
                    }
                }
                if (mode == 200) {
                    int textId = menuData[4 + cursor * 4 + 0];
                    if (canPaint) {
                        textId = cellX[textId];
                    }
                    String label = getResourceString(textId);
                    int[] posX = new int[count];
                    int item = 0;
                    int offset = 4;
                    while (item < count) {
                        if (item == cursor || item == cursor - 1 || item == cursor + 1
                                || item == count - 1 && cursor == 0 || item == 0 && cursor == count - 1) {
                            // Only the cursor item and its two wrapped neighbours get a position.
                            // The cursor is centred at 64, with neighbours a full 128-pixel width
                            // either side. Item count-1 goes to -64 when the cursor is first, and
                            // item 0 to 192 when it is last.
                            posX[item] = (item - cursor) * 128 + 64;
                            if (item == count - 1 && cursor == 0) {
                                posX[item] = -64;
                            }
                            if (item == 0 && cursor == count - 1) {
                                posX[item] = 192;
                            }
                            int panelY = sprites[1].y;
                            int panelX = sprites[1].x;
                            if (menuData[4 + item * 4 + 0] != 10) {
                                // currentChoices holds one frame index (0 to 3) per item, so this
                                // list cannot exceed its 11 entries. Frame 0 draws no overlay
                                // cell.
                                int frameIndex = currentChoices[item];
                                // After the 5-pixel lift, frame 0 lands 15 pixels below panelY and
                                // frame 3 five pixels above.
                                int frameY = panelY + slotYOffsets[frameIndex];
                                frameY -= 5;
                                g.setClip(0, 0, 128, 160);
                                g.drawImage(cursorFrames[frameIndex],
                                        posX[item] - (cursorFrames[frameIndex].getWidth() >> 1) + panelX, frameY, 20);
                                if (frameIndex != 0) {
                                    // overlayImage2 is a 4 by 3 grid of cells picked by item
                                    // number; item 5 is column 1, row 1.
                                    int cellW = overlayImage2.getWidth() / 4;
                                    int cellH = overlayImage2.getHeight() / 3;
                                    int col = item % 4;
                                    int row = item / 4;
                                    g.setClip(posX[item] - (cursorFrames[frameIndex].getWidth() >> 1)
                                            + cursorOffsetX[frameIndex] + panelX,
                                            frameY + cursorOffsetY[frameIndex], cellW, cellH);
                                    g.drawImage(overlayImage2,
                                            posX[item] - (cursorFrames[frameIndex].getWidth() >> 1) - col * cellW
                                                    + cursorOffsetX[frameIndex] + panelX,
                                            frameY - row * cellH + cursorOffsetY[frameIndex], 20);
                                }
                            } else {
                                int icon;
                                // An icon value of 113 falls back to cellY[9].
                                if ((icon = cellY[menuData[offset + 0]]) == 113) {
                                    icon = cellY[9];
                                }
                                // panelY - 57 + 85 places these icons 28 pixels below panelY, the
                                // same drop later applied to the arrows in mode 200.
                                g.setClip(posX[item] - (iconWidth >> 1) + panelX, panelY - 57 + 85, iconWidth,
                                        iconHeight);
                                int col = icon % 5;
                                int row = icon / 5;
                                g.drawImage(iconSheet, posX[item] - (iconWidth >> 1) + panelX + col * iconWidth,
                                        panelY - 57 + 85 + row * iconHeight, sprites[1].anchor);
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
                            drawText(g, fontAnchor, font, lines[line], 64, y, 17);
                            line++;
                            y += lineHeight;
                        }
                    }
                } else if (mode == 0) {
                    paintSelector(g, cellY[39], 80);
                } else if (mode == 76) {
                    // Entries below saveCount are saves, matching the order getCardRelevantValues
                    // builds for 76; later entries are ordinary menu items. An empty save list
                    // first prints string 422 as a header line.
                    int saveIndex = focusedCard;
                    if (recordStore.getSaveCount(saveIndex) == 0) {
                        drawText(g, fontAnchor, font, getResourceString(422), 64, textY, 17);
                        textY += lineHeight;
                    }
                    int saveCount = recordStore.getSaveCount(saveIndex);
                    int item = 0;
                    int offset = 4;
                    while (item < count) {
                        String entry;
                        if (item < saveCount) {
                            entry = new StringBuffer().append("").append(item + 1).append(". ")
                                    .append(recordStore.getSaveAttribute(saveIndex, item)).append(" ").toString();
                            int[] stats = recordStore.getSaveStats(saveIndex, item);
                            // stats[0] is not shown. Stat 1 is printed as a percentage and stat 2
                            // as seconds.
                            for (int stat = 1; stat < stats.length; stat++) {
                                if (stat == 1) {
                                    entry = new StringBuffer().append(entry).append(Resources.formatPercent(stats[stat]))
                                            .append("% ").toString();
                                }
                                if (stat == 2) {
                                    entry = new StringBuffer().append(entry).append("")
                                            .append(Resources.formatSeconds(stats[stat])).append("s").toString();
                                }
                            }
                        } else {
                            int textId;
                            if (canPaint) {
                                textId = cellX[menuData[offset + 0]];
                            } else {
                                textId = menuData[offset + 0];
                            }
                            entry = getResourceString(textId);
                        }
                        // The selected entry is marked with square brackets.
                        if (cursor == item) {
                            entry = new StringBuffer().append("[").append(entry).append("]").toString();
                        }
                        String[] lines = Resources.splitLines(entry);
                        int line = 0;
                        while (line < lines.length) {
                            drawText(g, fontAnchor, font, lines[line], 64, textY, 17);
                            line++;
                            textY += lineHeight;
                        }
                        item++;
                        offset += 4;
                    }
                    if (count > 1 && needsRedraw()) {
                        g.setClip(0, 0, 128, 160);
                        String[] lines = Resources.splitLines(getResourceString(315));
                        // The hint is bottom-aligned so its last line ends at y 61; two lines at
                        // height 12 start at y 37.
                        int y = 61 - lines.length * lineHeight;
                        int line = 0;
                        while (line < lines.length) {
                            drawText(g, fontAnchor, font, lines[line], 64, y, 17);
                            line++;
                            y += lineHeight;
                        }
                    }
                } else if (layout != 3) {
                    int textId = cellX[menuData[(cursor + 1) * 4 + 0]];
                    // An entry whose third word is -1 shows the text of cellX[9] instead. This
                    // applies when its id is 0 while needsRedraw is true, or 13 while it is false.
                    if (menuData[(cursor + 1) * 4 + 2] == -1
                            && menuData[(cursor + 1) * 4 + 0] == (needsRedraw() ? 0 : 13)) {
                        textId = cellX[9];
                    }
                    int panelY = sprites[1].y;
                    int panelX = sprites[1].x;
                    int index = 0;
                    for (int slot = 0; slot <= 4; slot++) {
                        switch (slot) {
                            case 0:
                                if (cursor < 2) {
                                    index = count - 2 + cursor;
                                    break;
                                }
                                index = cursor - 2;
                                break;
                            case 1:
                                if (cursor < 1) {
                                    index = count - 1 + cursor;
                                    break;
                                }
                                index = cursor - 1;
                                break;
                            case 2:
                                index = cursor;
                                break;
                            case 3:
                                if (cursor == count - 1) {
                                    index = 0;
                                    break;
                                }
                                index = cursor + 1;
                                break;
                            case 4:
                                if (cursor >= count - 2) {
                                    index = cursor - (count - 2);
                                    break;
                                }
                                index = cursor + 2;
                                break;
                            default:
                                break;
                        }
                        int icon;
                        // An icon value of 113 falls back to cellY[9]; a value of 241 then draws
                        // the backdrop image instead of a sheet cell.
                        if ((icon = cellY[menuData[4 + index * 4 + 0]]) == 113) {
                            icon = cellY[9];
                        }
                        int offsetX = (slot - 1) * 64;
                        if (icon == 241) {
                            g.setClip(offsetX - (iconWidth >> 1) + panelX, panelY, iconWidth, iconHeight);
                            g.drawImage(backdrop, offsetX - (iconWidth >> 1) + panelX, panelY, sprites[1].anchor);
                        } else {
                            g.setClip(offsetX - (iconWidth >> 1) + panelX, panelY, iconWidth, iconHeight);
                            int col = icon % 5;
                            int row = icon / 5;
                            g.drawImage(iconSheet, offsetX - (iconWidth >> 1) + panelX + col * iconWidth,
                                    panelY + row * iconHeight, sprites[1].anchor);
                        }
                    }
                    if (sprites[1].state == 2) {
                        g.setClip(0, 0, 128, 160);
                        int y = 142;
                        String[] lines = Resources.splitLines(getResourceString(textId));
                        int line = 0;
                        while (line < lines.length) {
                            drawText(g, fontAnchor, font, lines[line], 64, y, 17);
                            line++;
                            y += lineHeight;
                        }
                    }
                }
            }
            int arrowWidth = digitDrawer.getWidth();
            int halfHeight = digitDrawer.getHeight() >> 1;
            int halfWidth = arrowWidth >> 1;
            g.setClip(0, 0, 128, 160);
            // 捲動箭頭
            if (layout == 3) {
                // digitDrawer frames are 0 up, 1 right, 2 down, 3 left. Up shows while scrolled;
                // down shows while text remains below the visible band.
                if (scrollOffset > 0) {
                    digitDrawer.setFrame(0);
                    digitDrawer.draw(g, 64 - halfWidth, 61 - halfHeight);
                }
                if (scrollOffset + (listHeight - 8) < menuIndex) {
                    digitDrawer.setFrame(2);
                    digitDrawer.draw(g, 64 - halfWidth, 61 + listHeight - halfHeight + 2);
                }
            }
            if ((layout == 1 || layout == 2 || layout == 4) && mode != 0) {
                // Arrows are vertically centred on the icon row; mode 200 adds the same 28-pixel
                // drop as its icons.
                int arrowY = sprites[1].y + (iconHeight >> 1) - halfHeight;
                if (mode == 200) {
                    arrowY += 28;
                }
                // In layout 4 the slot value runs from 0 to 100. The left arrow hides at 0 and the
                // right at 100; other layouts always show both.
                if (layout != 4 || recordStore.getSlotState(inputKey) != 0) {
                    digitDrawer.setFrame(3);
                    digitDrawer.draw(g, 32 - halfWidth, arrowY);
                }
                if (layout != 4 || recordStore.getSlotState(inputKey) != 100) {
                    digitDrawer.setFrame(1);
                    digitDrawer.draw(g, 96 - halfWidth, arrowY);
                }
            }
            // A negative titleId suppresses the title. Mode 0 stacks the title from the top of the
            // screen. Other modes centre it around y 64, and only while active is false.
            if (titleId >= 0 && layout != 3) {
                String[] lines = Resources.splitLines(getResourceString(titleId));
                if (mode != 0) {
                    if (!active) {
                        g.setClip(0, 0, 128, 160);
                        for (int line = 0; line < lines.length; line++) {
                            drawText(g, fontAnchor, font, lines[line], 64,
                                    64 - (getLineHeight() >> 1) + line * getLineHeight(), 17);
                        }
                    }
                } else {
                    g.setClip(0, 0, 128, 160);
                    for (int line = 0; line < lines.length; line++) {
                        drawText(g, fontAnchor, font, lines[line], 64, line * getLineHeight(), 17);
                    }
                }
            }
            refreshTexts();
            return;
        }
        drawSpecialScreen(g, mode == 280);
    }

    public static final int getLineHeight() {
        return glyphWidth(fontAnchor);
    }

    /**
     * offset points at the start of an item entry. Ids 3, 4, 5 and 51 map to the fixed cellY
     * entries 38, 39, 41 and 40; other ids index cellY by themselves.
     */
    public final int getIconIndex(int offset) {
        int itemId = menuData[offset + 0];
        int icon;
        switch (itemId) {
            case 3:
                icon = cellY[38];
                break;
            case 4:
                icon = cellY[39];
                break;
            case 5:
                icon = cellY[41];
                break;
            case 51:
                icon = cellY[40];
                break;
            default:
                icon = cellY[menuData[offset + 0]];
                break;
        }
        return icon;
    }

    /**
     * Draws two arrows half an icon either side of (64, y): left and right when canPaint is set,
     * up and down otherwise. The icon shows only for cellY[39] or when cursor is 1. Cursor 0 adds
     * cursorImage2 centred at (64, y).
     */
    public final void paintSelector(Graphics g, int icon, int y) {
        if (icon == cellY[39] || cursor == 1) {
            int col = icon % 5;
            int row = icon / 5;
            g.setClip(64 - (iconWidth >> 1), y - (iconHeight >> 1), iconWidth, iconHeight);
            g.drawImage(iconSheet, 64 + col * iconWidth - (iconWidth >> 1), y + row * iconHeight - (iconHeight >> 1),
                    20);
        }
        int halfHeight = digitDrawer.getHeight() >> 1;
        int halfWidth = digitDrawer.getWidth() >> 1;
        // 左右或上下兩個箭頭
        int[] arrows = new int[2];
        if (canPaint) {
            arrows[0] = 3;
            arrows[1] = 1;
        } else {
            arrows[0] = 0;
            arrows[1] = 2;
        }
        int arrowFrame = 0;
        int dx = 0;
        int dy = 0;
        for (int n = 0; n < 2; n++) {
            switch (arrows[n]) {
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
            digitDrawer.setFrame(arrowFrame);
            digitDrawer.draw(g, 64 - halfWidth + dx, y - halfHeight + dy);
        }
        if (cursor == 0) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(cursorImage2, 64, y, 3);
        }
    }

    /**
     * A non-null image is centred on the 128 by 160 screen, optionally over a solid fill of color.
     * A null image falls back to the full menu drawing.
     */
    public final void paintImage(Graphics g, int type, Image image, boolean fill, int color) {
        if (image != null) {
            if (fill) {
                g.setColor(color);
                g.fillRect(0, 0, 128, 160);
            }
            g.drawImage(image, (128 - image.getWidth()) / 2, (160 - image.getHeight()) / 2, 20);
            return;
        }
        drawOverlay2(g, type);
    }

    /**
     * For 76, idx is both the key and the offset of a four-word header in cardRaw. Word 2 of that
     * header holds the library entry count, and the library entries follow it.
     */
    public final int[] getCardRelevantValues(int idx) {
        int cardIndex = focusedCard;
        if (idx == 76) {
            int libraryCards = cardRaw[idx + 2];
            int cardFk = cardRaw[idx + 1];
            // The size covers the header plus four ints per library entry and per save; flag 0x200
            // adds two spare entries that stay zero. With 3 library entries, the flag set and 2
            // saves, that is 4+12+8+8 = 32 ints.
            int size = libraryCards * 4 + 4;
            if ((cardRaw[idx + 1] & 0x200) != 0) {
                size += 8;
            }
            int saveCount = recordStore.getSaveCount(cardIndex);
            int[] buffer = new int[size + saveCount * 4];
            // Only a low byte of 3 fills the buffer; otherwise the sized buffer is returned with
            // every word 0.
            if ((cardFk & 0xFF) == 3) {
                buffer[0] = cardRaw[idx + 0];
                buffer[1] = cardRaw[idx + 1];
                // The count covers saves plus library entries.
                buffer[2] = saveCount + libraryCards;
                buffer[3] = cardRaw[idx + 3];
                int h = 0;
                // 存檔項目排在前面
                for (int i = 0; i < saveCount; i++) {
                    // Save entries carry their save number as id and fixed values in words 1 and
                    // 3.
                    buffer[4 + i * 4 + 0] = i;
                    buffer[4 + i * 4 + 3] = 16777222;
                    buffer[4 + i * 4 + 1] = 16777216;
                    buffer[4 + i * 4 + 2] = 0;
                    h++;
                }
                if (libraryCards > 0) {
                    // Library entries follow directly after the saves.
                    System.arraycopy(cardRaw, idx + 4, buffer, 4 + h * 4, libraryCards * 4);
                }
            }
            refreshTexts();
            return buffer;
        }
        refreshTexts();
        return buildMenuItems(idx);
    }

    /**
     * Advances y over every line of text but draws only the lines inside the scroll window.
     * Returns the y below the last line and leaves the total text height in menuIndex. With line
     * height 12, scrollOffset 30 and height 58, lines 2 to 6 are drawn.
     */
    private static int drawScrollingText(Graphics g, String text, int y, int height) {
        int ch = getLineHeight();
        int startLine = scrollOffset / ch;
        int totalLines = height / ch + 1;
        String[] lines = Resources.splitLines(text);
        // Keeps the clip's current vertical band but widens it to the full 128-pixel width.
        g.setClip(0, g.getClipY(), 128, g.getClipHeight());
        int oy = y;
        menuIndex = oy;
        for (int i = 0; i < lines.length; i++) {
            if (i >= startLine && i < (startLine + totalLines)) {
                drawText(g, fontAnchor, font, lines[i], 64, y, 17);
            }
            y += ch;
        }
        menuIndex = y - menuIndex;
        return y;
    }

    /**
     * Unless lockSlots is set, modes 96, 148 and 304 disable cell types 1, 2 and 3 (the low byte
     * of idx) while currentChoices[4], [5] or [6] respectively is 0. Every other case is enabled.
     */
    public final boolean isSlotEnabled(int idx, int slotX, int slotY) {
        boolean enabled = true;
        int cellType = idx & 0xFF;
        if (!lockSlots && (mode == 96 || mode == 148 || mode == 304)) {
            if (cellType == 1) {
                if (currentChoices[4] == 0) {
                    enabled = false;
                }
            } else if (cellType == 2) {
                if (currentChoices[5] == 0) {
                    enabled = false;
                }
            } else if (cellType == 3) {
                if (currentChoices[6] == 0) {
                    enabled = false;
                }
            }
        }
        refreshTexts();
        return enabled;
    }
}

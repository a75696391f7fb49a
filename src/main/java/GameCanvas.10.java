import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Shared screen state is held in static fields, so every instance draws the same screens.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
   int level;
   public int focusIndex;
   public int cursor;
   public int coins;
   public boolean running = true;
   int frame;
   int offsetY;
   boolean hasPendingEvent;
   boolean dialogOpen;

   /**
    * Entry i holds 2 to the power i.
    */
   private static final int[] powersOfTwo = new int[]{1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   private int[] keyCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6, -3, -4, -1, -2, -5, -5, 42, 48, 35, 0};
   public int cheatMask;
   protected int health;
   int cursor2;
   int counter;
   int height;
   int count;
   int choice;
   int mode;
   private static boolean cheatsEnabled;

   private static int countdownStart = 10;
   private static Panel[] sprites;
   private static int currentPlayer = 0;
   private static int playerCount = 1;
   private static int beginPlay = 1;
   private static int cellOffset;
   private static int scrollPos;
   private static Image iconSheet;
   private static int iconWidth;
   private static int iconHeight;
   private static Font font;
   private static Font numberFont;
   private static int fontAnchor = -1;
   private static int hudColor = -1;
   private static int activeCell;
   private static boolean bonusPhase = false;
   private static int countdown;
   private static int phase = 0;
   private static boolean animating = false;
   private static boolean active2;
   private Panel[] buttons;
   private static String[] labels;
   private static int scrollMin;
   private static int contentHeight;
   private static int viewY;
   private static int scrollOffset;
   private static int flashTimer = 0;
   private static boolean waiting = false;
   private static int popupColor;
   private static boolean finished2;
   private static Image frameTiles;
   private static Effect mainFigure;
   private static int panelWidth;
   private static int panelHeight;
   private static int originX = 0;
   private static int originY = 24;
   private static Panel[] slots;
   private static Image badgeImage;
   private static Image barFillImage;
   private static Panel[] badgeSprites;
   private static int[] barFill = new int[5];
   private static Image hintImage;
   private static Image comboImage;
   private static Image[] frameImages = new Image[3];
   private static Sprite[] animations;
   private static int activeImage;
   private static String playerName;
   private static String promptText;
   private static Vector[] keyValues = new Vector[4];
   private static Vector[] keyHolds = new Vector[4];
   private static Vector[] frameCounts = new Vector[4];
   private static Vector[] keyChannels = new Vector[4];
   private static Vector[] colorIndexes = new Vector[4];
   private static Vector[] eventList = new Vector[4];
   private static int[] colorIdx = new int[4];
   private static int[] bgColorIdx = new int[4];
   private static int[] carStatusB = new int[4];
   private static int[] carTime = new int[4];
   private static int[] carRank = new int[4];
   private static int[][] carOrder = new int[4][4];
   private static Image splashImage;
   private static int splashWidth;
   private static int splashHeight;
   private static int[] keyX = new int[2];
   private static int[] keyY = new int[2];
   private static Image barImage;
   private static int barFrameH;
   private static int fieldWidth;
   private static int fieldHeight;
   private static int[] colors = new int[10];
   private static int[] fillColors = new int[9];
   private static int[] barColors = new int[5];
   private static Sprite digitDrawer;
   private static Image gridImage;
   private static int cellWidth;
   private static int cellHeight2;
   private static int[] cellXOffsets = new int[8];
   private static int[] cellYOffsets = new int[8];
   private static String displayText;

   public static final void drawTextBox(Graphics graphics) {
      if (flashTimer == 0) {
         return;
      }

      int lineHeight = getLineHeight();
      // The frame reaches 7 pixels past the text window above and below, giving a height of
      // scrollMin + 14.
      drawFrame(graphics, 4, viewY - 7, 120, scrollMin + 14, popupColor);
      // Clips to the window so partly scrolled lines are cut at its edges.
      graphics.setClip(0, viewY, 128, scrollMin);
      // Line 0 starts scrollOffset pixels above the window top, and each later line sits one
      // lineHeight lower.
      int y = viewY - scrollOffset;
      int line = 0;
      while (line < labels.length) {
         // only lines inside the visible window are drawn
         if (y >= viewY - lineHeight && y <= viewY + scrollMin) {
            drawText(graphics, fontAnchor, font, labels[line], 64, y, 17);
         }
         line++;
         y += lineHeight;
      }

      if (flashTimer == 2) {
         int halfHeight = digitDrawer.getFrameHeight() >> 1;
         int halfWidth = digitDrawer.getFrameWidth() >> 1;
         graphics.setClip(0, 0, 128, 160);
         // scroll arrows above and below the text
         if (scrollOffset > 0) {
            int offset = 0;
            digitDrawer.setFrame(0);
            digitDrawer.drawAt(graphics, 64 - halfWidth, viewY - 7 + 5 - halfHeight);
         }

         if (scrollOffset + scrollMin < contentHeight) {
            digitDrawer.setFrame(2);
            digitDrawer.drawAt(graphics, 64 - halfWidth, viewY + scrollMin + 7 - halfHeight);
         }
      }

      // Restores the full-screen clip that later drawing expects.
      graphics.setClip(0, 0, 128, 160);
   }

   public static final boolean updateTextBox(long elapsed, int keyState, long keyFlags, long keyHeld) {
      if (flashTimer != 0 && cheatsEnabled) {
         // The box closes only once it is shown, active2 is off, a key in mask 0x100020 is held
         // and bit 1 is not. Any other input scrolls the box and is consumed by returning true.
         if (flashTimer != 1 && flashTimer != 2 || active2 || (keyHeld & 0x100020L) <= 0L || (keyHeld & 1L) > 0L) {
            handleScroll(keyFlags);
            return true;
         }

         flashTimer = 0;
         waiting = false;
         return false;
      }

      // Returns false when no box is open or cheatsEnabled is off, so the caller handles the input
      // itself.
      return false;
   }

   public static final void openTextBox(String text, int top, int visibleHeight, int frameStyle) {
      int lineHeight = getLineHeight();
      scrollPos = 0;
      labels = Resources.splitLines(text);
      contentHeight = lineHeight * labels.length;
      // the visible height is rounded up to whole lines
      if (visibleHeight < 0) {
         scrollMin = contentHeight;
      } else if (visibleHeight % lineHeight == 0) {
         scrollMin = visibleHeight;
      } else {
         // Rounds the window up to whole lines and caps it at the text height. With lineHeight 12
         // and visibleHeight 20, this gives 20 + 12 - 8 = 24, or two lines.
         scrollMin = visibleHeight + lineHeight - visibleHeight % lineHeight;
         if (scrollMin > contentHeight) {
            scrollMin = contentHeight;
         }
      }

      // Text shorter than the requested window shrinks both heights to the text, so no scrolling
      // and no empty space are left.
      if (labels.length * lineHeight < visibleHeight) {
         scrollMin = labels.length * lineHeight;
         contentHeight = scrollMin;
      }

      popupColor = frameStyle;
      scrollOffset = 0;
      viewY = top;
      // A flashTimer of 2 means the text overflows the window, so scroll arrows are drawn. A value
      // of 1 means it fits. A value of 0 means no box is open.
      if (contentHeight > scrollMin) {
         flashTimer = 2;
         return;
      }

      flashTimer = 1;
   }

   public final boolean updateStartMessage(long elapsed, int keyState, long keyFlags, long keyHeld) {
      // The animating flag makes the message open only once while sprite 5 sits in state 2.
      if (sprites[5].state == 2 && !animating) {
         playerName = getResourceString(316);
         promptText = getResourceString(317);
         openTextBox(new StringBuffer().append(getResourceString(375)).append(" ").append(currentPlayer + 1).append(" ").append(getResourceString(376)).append(playerName).append(promptText).toString(), 10, getLineHeight() * 2, 1);
         animating = true;
      }

      if (!finished2) {
         return false;
      }

      // State 5 ends the message and clears finished2, so the next call returns false at once.
      if (sprites[5].state == 5) {
         finished2 = false;
         return false;
      }

      if (sprites[5].state == 4) {
         return true;
      }

      handleScroll(keyFlags);
      // Uses the same confirm keys as updateTextBox. States below 2 advance, and later states
      // close the box and move sprite 5 away.
      if (!active2 && (keyHeld & 0x100020L) > 0L && (keyHeld & 1L) <= 0L) {
         if (sprites[5].state < 2) {
            sprites[5].next();
         } else {
            flashTimer = 0;
            waiting = false;
            sprites[5].startMove(350, 0);
            clearTexts();
            // The low 12 bits of keyState choose which extra panel is created.
            if ((keyState & 0xfff) == 2) {
               String text = getResourceString(393);
               int offset = 0;
               int length = measureText(fontAnchor, text);
               addFloatingText(text, 1, font, fontAnchor, 64 - (length >> 1), 14 - getLineHeight(), -1, 0, 16776960, 1, 20);
               sprites[9] = new Panel(64, -32, 64, 16, 700, 200, 17);
            }

            if ((keyState & 0xfff) == 4) {
               sprites[10] = new Panel(64, -40 - digitDrawer.getFrameHeight() - -6, 64, 4, 700, 200, 17);
            }
         }
      }

      return true;
   }

   public static final void drawKeyMarkers(Graphics painter, int track, boolean bypass, int dy) {
      if (bonusPhase || bypass) {
         painter.setClip(0, 0, 128, 160);

         // keyValues, keyHolds, frameCounts and keyChannels for a track are read by the same
         // index, so they must all have the same length.
         for (int n = 0; n < frameCounts[track].size(); ++n) {
            // Stored points are marker centres, and half a tile is subtracted to get the top-left
            // corner.
            int cx = ((Integer) keyValues[track].elementAt(n)).intValue() - (barFrameH >> 1) + originX;
            int cy = ((Integer) keyHolds[track].elementAt(n)).intValue() - (barFrameH >> 1) + originY + dy;
            int bLen = ((Integer) frameCounts[track].elementAt(n)).intValue();
            int bPos = ((Integer) keyChannels[track].elementAt(n)).intValue();
            painter.setClip(cx, cy, barFrameH, barFrameH);
            // Picks tile column (4 - bLen) and row bPos from barImage. The one-tile clip above
            // hides the rest of the sheet.
            painter.drawImage(barImage, cx - (4 - bLen) * barFrameH, cy - bPos * barFrameH, 20);
         }
      }
   }

   public static final void drawProgressBar(Graphics painter, int track, boolean show) {
      painter.setClip(originX, originY - 0, panelWidth, panelHeight);
      if (!bonusPhase && !show) {
         if (activeCell == 4 || activeCell == 3) {
            painter.setColor(colors[colorIdx[track]]);
            painter.fillRect(originX, originY, panelWidth, panelHeight);
         }

         return;
      }

      if (eventList[track].size() > 0) {
         painter.setColor(barColors[bgColorIdx[track]]);
         int barY = originY;
         int barH = panelHeight;
         if (carStatusB[track] == 0) {
            // Maps carTime from the range -100000..100000 onto 0..panelHeight. With panelHeight 80
            // and carTime 0, barY is originY + 100000*80/200000 = originY + 40.
            barY = originY + (carTime[track] + 100000) * panelHeight / 1000 / 2 / 100;
         }

         // carRank is a share out of 100000 of the width left after the fieldWidth and fieldHeight
         // margins. A value of 50000 fills half of it.
         painter.fillRect(originX + fieldWidth, barY, carRank[track] * (panelWidth - fieldHeight - fieldWidth) / 100000, barH);

         // Segments are drawn from last to first, so earlier entries end up on top.
         for (int n = colorIndexes[track].size() - 1; n >= 0; --n) {
            painter.setColor(fillColors[((Integer) colorIndexes[track].elementAt(n)).intValue()]);
            int segmentY = originY;
            int segmentH = panelHeight;
            // Only the last segment gets the shortened height, and only when carStatusB is 1.
            if (n == colorIndexes[track].size() - 1 && carStatusB[track] == 1) {
               segmentH = (carTime[track] + 100000) * panelHeight / 1000 / 2 / 100;
            }

            painter.fillRect(originX + fieldWidth, segmentY, ((Integer) eventList[track].elementAt(n)).intValue() * (panelWidth - fieldHeight - fieldWidth) / 100000, segmentH);
         }
      }
   }

   public static final void drawGridCells(Graphics graphics, int row, int dy) {
      if (bonusPhase && activeCell == 3) {
         return;
      }

      int first = -1;
      // find the first used cell of the row
      for (int n = 0; n < 4 && (first = carOrder[row][n]) <= -1; ++n) {
      }

      for (int n = 0; n < 4; ++n) {
         int cell;
         if ((cell = carOrder[row][n]) != -1) {
            int cellX = cellXOffsets[first];
            int cellY = cellYOffsets[cell];
            // Each cell's rows in gridImage start 2 * cell cell-heights down.
            int sourceY = cellHeight2 * (cell * 2);
            graphics.setClip(Math.max(originX + cellX, originX) + n * cellWidth, originY + cellY + dy, cellWidth, cellHeight2);
            graphics.drawImage(gridImage, originX + cellX, originY + cellY + dy - sourceY, 20);
         }
      }
   }

   public final void drawLoadingScreen(Graphics graphics, int stage, int percent) {
      drawScreenBackground(graphics);
      if (percent > 0 && percent <= 100) {
         graphics.setColor(16724787);
         // Bar width is (percent - 1) * 40 / 100. A value of 100 gives 39, which fills the
         // 40-pixel outline. A value of 1 gives 0.
         graphics.fillRect(44, 140, (percent - 1) * 40 / 100, 6);
         graphics.setColor(0);
         graphics.drawRect(44, 140, 39, 5);
      }

      playerName = getResourceString(316);
      String msg = getResourceString(307);
      int lines = 1;
      if (stage == 1) {
         if (activeCell != 5) {
            msg = new StringBuffer().append(msg).append(playerName).append(playerName).append(getResourceString(306)).toString();
         }

         // Text id 300 + activeCell names the cell, except that cell 6 uses id 423.
         int nameId = 300 + activeCell;
         if (activeCell == 6) {
            nameId = 423;
         }

         msg = new StringBuffer().append(msg).append(playerName).append(getResourceString(nameId)).toString();
         ++lines;
      }

      // Half the block height is subtracted so the lines are centred around y = 80.
      int halfHeight = getLineHeight() * lines >> 1;
      String[] labelArray = Resources.splitLines(msg);
      int lineHeight = getLineHeight();

      for (int n = 0; n < labelArray.length; ++n) {
         drawText(graphics, fontAnchor, font, labelArray[n], 64, 80 - halfHeight + n * lineHeight - 0, 17);
      }
   }

   public final void paintGame(Graphics graphics, int actionType) {
      drawPlayfield(graphics);
      graphics.setClip(0, 0, 128, 160);
      // Only the low 12 bits choose the screen, and the whole value is passed on to the chosen
      // method.
      switch (actionType & 4095) {
         case 1:
            drawOverlay(graphics, actionType);
            break;
         case 2:
            paintPlaying(graphics, actionType);
            break;
         case 3:
            drawSelector(graphics, actionType);
            break;
         case 4:
            drawBoard(graphics, actionType);
            break;
         case 5:
            if (playerCount > 1) {
               paintAlternate(graphics, actionType);
               break;
            }
            paintCurrent(graphics, actionType);
            break;
         case 6:
            paintBackdrop(graphics, actionType);
            break;
         default:
            break;
      }

      if (phase == 4 && bonusPhase) {
         paintCompass(graphics, actionType);
      }

      if ((actionType & 4095) != 5) {
         graphics.setClip(0, 0, 128, 160);
         if (phase == 2) {
            drawAnimFrame(graphics, actionType);
         } else if (phase == 7) {
            drawPanel(graphics, actionType);
         }
      }

      // The text box is painted only while an animation has set waiting, so it stays above the
      // playfield and overlays.
      if (waiting && flashTimer != 0) {
         drawTextBox(graphics);
      }

      graphics.setClip(0, 0, 128, 160);
      if (sprites[3] != null && sprites[3].visible) {
         graphics.drawImage(comboImage, sprites[3].x, sprites[3].y, sprites[3].anchor);
         if ((actionType & 4095) != 5 && (actionType & 4095) != 6 && (phase != 4 || beginPlay < 1) && phase != 8) {
            int offset = 0;
            int hintY = sprites[3].y + 33;
            graphics.drawImage(hintImage, 82, hintY, 36);
            drawText(graphics, fontAnchor, font, formatTime(countdown), 82 + hintImage.getWidth() + 3, hintY - (hintImage.getHeight() >> 1) - (getLineHeight() >> 1) + 0, 20);
         }

         if (phase == 4 && beginPlay >= 1 && bonusPhase) {
            graphics.drawImage(hintImage, 82, sprites[3].y + 33, 36);
            drawText(graphics, fontAnchor, font, formatTime(cellOffset), sprites[3].x + 82 + hintImage.getWidth() + 3, sprites[3].y + 33 - (hintImage.getHeight() >> 1) - (getLineHeight() >> 1) + 0, 20);
         }

         // Fills from the bottom of the hint bar down to the screen bottom.
         if (sprites[3].y + 33 < 160) {
            graphics.setColor(14260265);
            graphics.fillRect(0, sprites[3].y + 33, 128, 160 - (sprites[3].y + 33));
         }
      }

      if ((actionType & 4095) != 5 && phase == 8) {
         graphics.setClip(0, 0, 128, 160);
         drawHeroSlots(graphics, actionType);
      }

      // Floating texts are drawn last so they sit over everything else.
      drawTextList(graphics);
   }

   public static final void drawDisplayText(Graphics graphics) {
      graphics.setClip(0, 0, 128, 160);
      String[] strings = Resources.splitLines(displayText);
      int offset = 0;
      int lineHeight = getLineHeight();

      for (int n = 0; n < strings.length; ++n) {
         // Always centres as if there were four lines, whatever the real count is.
         drawText(graphics, fontAnchor, font, strings[n], 64, 80 - (4 * lineHeight >> 1) + n * lineHeight - 0, 17);
      }
   }

   public static final void drawAnimFrame(Graphics graphics, int actionType) {
      if (!finished2) {
         return;
      }

      if (sprites[5] != null) {
         if (sprites[5].visible) {
            // Three consecutive activeImage values share one frame image. frameImages holds three
            // images, so activeImage must stay below 9.
            graphics.drawImage(frameImages[activeImage / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
            graphics.setClip(0, 0, 128, 160);
            animations[activeImage].draw(graphics);
         }

         // State 2 sets waiting and keeps it set. Any other state clears it.
         if (sprites[5].state == 2) {
            waiting = true;
            return;
         }

         waiting = false;
      }
   }

   public final void drawPanel(Graphics graphics, int actionType) {
      if (!finished2) {
         return;
      }

      if (sprites[5] != null) {
         if (sprites[5].visible) {
            graphics.drawImage(frameImages[activeImage / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
            graphics.setClip(0, 0, 128, 160);
            animations[activeImage].draw(graphics);
         }

         if (sprites[5].state == 2) {
            waiting = true;
         } else {
            waiting = false;
         }
      }

      if (!bonusPhase) {
         if (sprites[2] != null && sprites[2].visible) {
            graphics.setClip(0, 0, 128, 160);
            graphics.setColor(619652);
            graphics.fillRect(sprites[2].x + 5, sprites[2].y + 5, 12, 33);
            if (sprites[2].state == 2 || sprites[2].state == 4) {
               // barFill is a share out of 100000 of the 33-pixel gauge. A value of 50000 gives 16
               // pixels.
               int fill = barFill[actionType & 4095] * 33 / 100000;
               // The clip grows upward from the gauge bottom, so the fill rises as barFill grows.
               graphics.setClip(sprites[2].x + 5, sprites[2].y + 5 + 33 - fill, 12, fill);
               graphics.drawImage(barFillImage, sprites[2].x + 5, sprites[2].y + 5 + 33, 36);
            }

            graphics.setClip(0, 0, 128, 160);
            graphics.drawImage(badgeImage, sprites[2].x, sprites[2].y, sprites[2].anchor);
         }

         // Slot index is the screen number minus 1, so the low 12 bits must be 1 or higher.
         int slot = (actionType & 4095) - 1;
         if (slots[slot] != null && slots[slot].visible) {
            // The icon is cell 20 + activeCell of a sheet five cells wide. For activeCell 3 that
            // is cell 23: column 3, and row 4 + 1 = 5.
            int column = (20 + activeCell) % 5;
            int row = (20 + activeCell) / 5 + 1;
            graphics.setClip(slots[slot].x - (iconWidth >> 1), slots[slot].y - iconHeight + 4, iconWidth, iconHeight);
            graphics.drawImage(iconSheet, slots[slot].x - (iconWidth >> 1) - column * iconWidth, slots[slot].y + 5 * iconHeight - row * iconHeight + 4, slots[slot].anchor);
         }
      }
   }

   public final void drawHeroSlots(Graphics graphics, int actionType) {
      if (sprites[3] != null && sprites[3].state == 2) {
         playerName = getResourceString(316);
         drawText(graphics, fontAnchor, font, new StringBuffer().append(getResourceString(371)).append(playerName).append(getResourceString(300 + activeCell)).toString(), 64, 22, 17);
         int slot = activeCell - 1;
         if (slots[slot] != null && slots[slot].visible) {
            int column = (20 + activeCell) % 5;
            // Unlike drawPanel, the row has no +1 here because the image is drawn with a top-left
            // anchor.
            int row = (20 + activeCell) / 5;
            graphics.setClip(slots[slot].x, slots[slot].y, iconWidth, iconHeight);
            graphics.drawImage(iconSheet, slots[slot].x - column * iconWidth, slots[slot].y - row * iconHeight, 20);
         }

         for (int n = 0; n < playerCount; ++n) {
            if (badgeSprites[n] != null && badgeSprites[n].visible) {
               graphics.setClip(0, 0, 128, 160);
               graphics.setColor(619652);
               graphics.fillRect(badgeSprites[n].x + 5, badgeSprites[n].y + 5, 12, 33);
               if (badgeSprites[n].state == 2 || badgeSprites[n].state == 4) {
                  // Here barFill is indexed by player, not by screen number.
                  int fill = barFill[n] * 33 / 100000;
                  graphics.setClip(badgeSprites[n].x + 5, badgeSprites[n].y + 5 + 33 - fill, 12, fill);
                  graphics.drawImage(barFillImage, badgeSprites[n].x + 5, badgeSprites[n].y + 5 + 33, 36);
               }

               graphics.setClip(0, 0, 128, 160);
               graphics.drawImage(badgeImage, badgeSprites[n].x, badgeSprites[n].y, badgeSprites[n].anchor);
               drawText(graphics, hudColor, numberFont, new StringBuffer().append("").append(n + 1).toString(), badgeSprites[n].x + 11, badgeSprites[n].y + 47 - (getLineHeight() >> 1) - 3, 17);
            }
         }
      }
   }

   public static final void drawText(Graphics graphics, int style, Font textFont, String str, int x, int y, int anchor) {
      // The textFont argument is not passed on.
      renderText(graphics, style, str, x + 0, y, anchor);
   }

   /**
    * Draws a frame from 9-pixel tiles in frameTiles. Corners are tiles 0, 2, 3 and 5, side edges
    * are 6 and 7, the top is 1 and the bottom is 4.
    */
   public static final void drawFrame(Graphics graphics, int x, int y, int width, int height, int type) {
      int offset = 0;
      graphics.setClip(x, y, width, height);
      graphics.setColor(5623275);
      graphics.fillRect(x + 9, y + 9, width - 18, height - 18);
      // corners
      graphics.setClip(x, y, 9, 9);
      graphics.drawImage(frameTiles, x - 0, y, 20);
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
         int shift = 0;
         if (type == 2) {
            tipTile = 14;
            tailTile = 12;
         }

         graphics.setClip(x + (width >> 1) - 9 + 0, y + height - 9, 9, 9);
         // The tile above the tail replaces that part of the bottom edge.
         graphics.drawImage(frameTiles, x + (width >> 1) - 9 - 9 * tipTile + 0, y + height - 9, 20);
         graphics.setClip(x + (width >> 1) - 9 * type + 0, y + height, 18, 9);
         graphics.drawImage(frameTiles, x + (width >> 1) - 9 * type - 9 * tailTile + 0, y + height, 20);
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
         // If drawing the figure fails, the background already painted above still shows.
         mainFigure.draw(graphics, 0, 0);
      } catch (RuntimeException e) {
         // drawing errors of the figure are ignored
      }
   }

   public final void drawSplash(Graphics graphics) {
      // Draws the two side-by-side frames of splashImage at their own positions.
      for (int i = 0; i < 2; ++i) {
         graphics.setClip(originX + keyX[i], originY + keyY[i], splashWidth, splashHeight);
         graphics.drawImage(splashImage, originX + keyX[i] - i * splashWidth, originY + keyY[i], 20);
      }
   }
}

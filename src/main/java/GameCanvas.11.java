import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;

import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen Nokia canvas that draws the race screens in a 128x160 area, plays sounds and handles
 * commands. Most drawing state is static, so every instance shares it.
 */
public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {

    int cheatMask;
    public Resources resources;
    public int cursor;
    public int cursor2;
    public int count;
    int selected;
    int repeatCount;
    /**
     * The first twelve entries are the MIDP key codes for '0' to '9', '*' and '#'. The value -5
     * appears twice.
     */
    private int[] keyCodes = {
        48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 42, 35, -10, -12, -7, -6,
        -3, -4, -1, -2,
        -5, -5,
        42, 48, 35, 0
    };
    public int screenState;
    protected int mode;
    int tickCount;
    int scrollOffset;
    int itemCount;
    int itemIndex;
    int pageIndex;
    int pageCount;
    public int score;
    public int[] values;
    private Image backgroundImage;
    private static boolean loading = false;
    private static int elapsedTicks;
    private static Panel[] sprites;
    private static int currentPlayer = 0;
    private static int playerCount = 1;
    private static int shownPlayer;
    private static Image gaugeImage;
    private static Image gaugeCapImage;
    private static int needleAngle;
    private static Image iconSheet;
    private static int iconWidth;
    private static int iconHeight;
    private static Font hudFont;
    private static int hudColor = -1;
    private static int activeCell;
    private static boolean selectionActive = false;
    private static int frameIndex = 0;
    private static int status = 0;
    private static int counter = 0;
    private static boolean bonusEarned;
    private static boolean bonusPhase;
    private static int action;
    private Panel[] panels;
    private static boolean finished;
    private static Image[] backgroundFrames = new Image[4];
    private static int panelWidth;
    private static int panelHeight;
    private static int imageDestX = 0;
    private static int imageDestY = 24;
    private static Panel[] slots;
    private static Image badgeImage;
    private static Image barFillImage;
    private static Panel[] badgeSprites;
    private static int[] barFill = new int[5];
    private static Image[][] bannerFrames = new Image[2][3];
    private static int bannerSet;
    private static Image[] frameImages = new Image[3];
    private static boolean blinkOn;
    private static Sprite[] animations;
    private static int bannerIndex;
    private static int activeImage;
    private static Image pauseImage;
    private static Image menuImage;
    private static Vector[] colorIndexes = new Vector[4];
    private static Vector[] eventList = new Vector[4];
    private static int[] colorIdx = new int[4];
    private static int[] carStatusB = new int[4];
    private static int[] carTime = new int[4];
    private static int[][] carPositions = new int[4][4];
    private static boolean[] hasOptions = new boolean[4];
    private static Image[] badgeImages = new Image[15];
    private static int[] badgeX = new int[12];
    private static int[] badgeY = new int[12];
    private static int[] badgeIndex = new int[12];
    private static int[] destRows = {2, 1, 0, 3};
    private static Image[] cursorFrames = new Image[4];
    private static Image overlayImage2;
    private static int[] cursorOffsetX = new int[4];
    private static int[] cursorOffsetY = new int[4];
    private static int selectedOption;
    private static int chosenOption;
    private static Sprite activeSprite;
    private static int overlayX;
    private static int overlayY;
    private static int[] colorsBright = new int[5];
    private static int[] colorsDim = new int[5];
    private static int lapFlag = 0;
    private static Image meterSheet;
    private static Image meterFill;
    private static int bonusCount;
    private static int crashCount;
    private static int meterDelta;
    private static int meterBase;
    private static int meterRange;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int[] trailColors = new int[10];
    private static int meterCell = 4;
    private static int trailSpread;
    private static int[] cellsX;
    private static int[] cellsY;
    private static int finishCount;
    private static boolean hasPiece = false;
    private static Image itemIcon;
    private static int[] itemDestX = new int[4];
    private static int[] itemDestY = new int[4];
    private static int backdropMode;
    public static int selectionRow;
    private static int animTime;
    private static int sparkleCount;
    private static int[] sparkleXs;
    private static int[] sparkleYs;

    /**
     * Clears the whole screen to 0x0A0A0A, then clips every later draw to the 128x160 play area.
     */
    public final void paintCurrent(Graphics g, int p0) {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(657930);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, 0, 128, 160);
        drawBackground3(g);
        int bonusOffsetY = 0;
        // During the bonus phase with action 0, the badges shift up 3 pixels and the sparkles move
        // by the same amount.
        if (bonusPhase && action == 0)
            bonusOffsetY = -3;
        drawBarSegments(g, currentPlayer, true);
        drawSparkles(g, selectionRow, colorIdx[currentPlayer], bonusOffsetY);
        drawScene(g, currentPlayer, bonusPhase, action);
        if (hasOptions[currentPlayer])
            drawHelp(g);
        g.setClip(0, 0, 128, 160);
        // destRows sets the order the four rows are drawn in, so later rows overlap earlier ones.
        for (int i = 0; i < 4; i++) {
            int j = destRows[i];
            if (carPositions[currentPlayer][j] > 0) {
                // Each row has three badge slots, and a position of 1 to 3 picks one. For example,
                // row 2 at position 1 gives index 6. A position of 0 means no badge is drawn.
                int k = (j * 3 + carPositions[currentPlayer][j]) - 1;
                int l = badgeIndex[k];
                try {
                    // Anchor 20 is TOP|LEFT. A missing image or an out-of-range index only skips
                    // that badge.
                    g.drawImage(badgeImages[l], imageDestX + badgeX[k], imageDestY + badgeY[k] + bonusOffsetY, 20);
                } catch (Exception exception) {
                }
            }
        }

        if (bonusPhase && action == 1)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(itemIcon, imageDestX + itemDestX[1], imageDestY + itemDestY[1], 6);
        }

        if (sprites[6] != null)
            drawTiledBackground(g, sprites[6].y);
        else
            drawTiledBackground(g, 122);

        if (sprites[7] != null)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(cursorFrames[chosenOption], sprites[7].x, sprites[7].y, sprites[7].anchor);
            try
            {
                // the overlay sheet holds 4 x 3 frames
                int frameWidth = overlayImage2.getWidth() / 4;
                int frameHeight = overlayImage2.getHeight() / 3;
                // Picks one cell of the sheet, e.g. option 6 is column 2, row 1. The clip shows
                // only that cell, and the image is shifted so the cell lands on the clip origin.
                int column = selectedOption % 4;
                int row = selectedOption / 4;
                g.setClip(sprites[7].x - (cursorFrames[chosenOption].getWidth() >> 1) + cursorOffsetX[chosenOption], sprites[7].y - (cursorFrames[chosenOption].getHeight() >> 1) + cursorOffsetY[chosenOption], frameWidth, frameHeight);
                g.drawImage(overlayImage2, (sprites[7].x - (cursorFrames[chosenOption].getWidth() >> 1) - column * frameWidth) + cursorOffsetX[chosenOption], (sprites[7].y - (cursorFrames[chosenOption].getHeight() >> 1) - row * frameHeight) + cursorOffsetY[chosenOption], 20);
                g.setClip(0, 0, 128, 160);
            }
            catch (RuntimeException ex) { }
        }
        if (counter == 15)
            drawHelpText(g);
        if (sprites[5] != null && sprites[5].visible)
        {
            // frameImages has three entries and each covers three values of activeImage, so
            // activeImage must stay within 0 to 8.
            g.drawImage(frameImages[activeImage / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
            g.setClip(0, 0, 128, 160);
            animations[activeImage].draw(g);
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
        for (int k2 = 1; k2 < 5; k2++)
        {
            if (badgeSprites[k2] != null && badgeSprites[k2].visible)
            {
                g.setClip(0, 0, 128, 160);
                g.setColor(619652);
                g.fillRect(badgeSprites[k2].x + 5, badgeSprites[k2].y + 5, 12, 33);
                if (badgeSprites[k2].state == 2 || badgeSprites[k2].state == 4)
                {
                    // The fill is stored on a 0 to 100000 scale and maps to 0 to 33 pixels. For
                    // example, 50000 gives 16. The clip grows upward from the bar bottom at y +
                    // 38.
                    int j3 = (barFill[k2] * 33) / 100000;
                    g.setClip(badgeSprites[k2].x + 5, (badgeSprites[k2].y + 5) - j3 + 33, 12, j3);
                    // Anchor 36 is BOTTOM|LEFT, so the fill image sits on the bar bottom and the
                    // clip decides how much of it shows.
                    g.drawImage(barFillImage, badgeSprites[k2].x + 5, badgeSprites[k2].y + 5 + 33, 36);
                }
                g.setClip(0, 0, 128, 160);
                g.drawImage(badgeImage, badgeSprites[k2].x, badgeSprites[k2].y, badgeSprites[k2].anchor);
            }
            int l2 = k2 - 1;
            if (slots[l2] != null && slots[l2].visible)
            {
                // For k2 from 1 to 4 this gives column k2 and a row term of 5, so the vertical
                // sheet offset is zero and only the column changes.
                int k3 = (20 + k2) % 5;
                int i4 = (20 + k2) / 5 + 1;
                g.setClip(slots[l2].x - (iconWidth >> 1), slots[l2].y - iconHeight + 4, iconWidth, iconHeight);
                g.drawImage(iconSheet, slots[l2].x - k3 * iconWidth - (iconWidth >> 1), slots[l2].y + 5 * iconHeight - i4 * iconHeight + 4, slots[l2].anchor);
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
            sparkleXs[i] = Resources.random(panelWidth) + imageDestX;
            sparkleYs[i] = Resources.random(panelHeight) + imageDestY;
        }

    }

    public static final void drawSparkles(Graphics g, int density, int colorIndex, int offsetX) {
        // the sparkle positions are rebuilt from time to time
        if (animTime > 150 || sparkleXs == null) {
            initSparkles(density);
            animTime = 0;
        }
        for (int i1 = 0; i1 < sparkleCount; i1++) {
            // One colour is shared by each run of 32 sparkles. It is a grey of 255 minus
            // Resources.random(60) in every channel.
            if (i1 % 32 == 0) {
                int shade = 255 - Resources.random(60);
                g.setColor((shade << 16) + (shade << 8) + shade);
            }
            int j1 = sparkleXs[i1];
            int k1 = sparkleYs[i1];
            // Each sparkle is a 3x3 plus shape, moved horizontally by the offset.
            g.drawLine((j1 - 1) + offsetX, k1, (j1 + 1) + offsetX, k1);
            g.drawLine(j1 + offsetX, k1 - 1, j1 + offsetX, k1 + 1);
        }
    }

    /**
     * Like paintCurrent but for shownPlayer. It has no cursor overlay, and it labels one badge per
     * player with that player's number.
     */
    public final void paintAlternate(Graphics g, int i)
    {
        g.setClip(0, 0, getWidth(), getHeight());
        g.setColor(657930);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setClip(0, 0, 128, 160);
        drawBackground3(g);
        int bonusOffsetY = 0;
        if (bonusPhase && action == 0)
            bonusOffsetY = -3;
        drawBarSegments(g, shownPlayer, true);
        drawSparkles(g, selectionRow, colorIdx[shownPlayer], bonusOffsetY);
        drawScene(g, shownPlayer, bonusPhase, action);
        if (hasOptions[shownPlayer])
            drawHelp(g);
        g.setClip(0, 0, 128, 160);
        for (int j = 0; j < 4; j++)
        {
            int k = destRows[j];
            if (carPositions[shownPlayer][k] > 0)
            {
                int l = k * 3 + carPositions[shownPlayer][k] - 1;
                int i1 = badgeIndex[l];
                try
                {
                    g.drawImage(badgeImages[i1], imageDestX + badgeX[l], imageDestY + badgeY[l] + bonusOffsetY, 20);
                }
                catch (Exception exception) { }
            }
        }
        if (bonusPhase && action == 1)
        {
            g.setClip(0, 0, 128, 160);
            g.drawImage(itemIcon, imageDestX + itemDestX[1], imageDestY + itemDestY[1], 6);
        }
        if (sprites[6] != null)
            drawTiledBackground(g, sprites[6].y);
        else
            drawTiledBackground(g, 122);
        if (counter == 15)
            drawHelpText(g);
        if (sprites[5] != null && sprites[5].visible)
        {
            g.drawImage(frameImages[activeImage / 3], sprites[5].x, sprites[5].y, sprites[5].anchor);
            g.setClip(0, 0, 128, 160);
            animations[activeImage].draw(g);
        }
        if (!bonusEarned && sprites[4] != null && sprites[4].visible)
        {
            int k1 = bannerFrames[bannerSet][bannerIndex / 3].getWidth();
            int i2 = bannerFrames[bannerSet][bannerIndex / 3].getHeight();
            if (bannerSet == 0 && bannerIndex == 1)
            {
                if (blinkOn)
                {
                    g.setClip(sprites[4].x, sprites[4].y - i2, k1 >> 1, i2);
                    g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x, sprites[4].y, sprites[4].anchor);
                } else
                {
                    g.setClip(sprites[4].x, sprites[4].y - i2, k1 >> 1, i2);
                    g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x - (k1 >> 1), sprites[4].y, sprites[4].anchor);
                }
            } else
            {
                // Unlike paintCurrent, the full banner is clipped to its own bounds.
                g.setClip(sprites[4].x, sprites[4].y - i2, k1, i2);
                g.drawImage(bannerFrames[bannerSet][bannerIndex / 3], sprites[4].x, sprites[4].y, sprites[4].anchor);
            }
            if (bannerIndex != 1)
            {
                g.setClip(0, 0, 128, 160);
                animations[bannerIndex].draw(g);
            }
        }
        for (int j1 = 1; j1 < playerCount + 1; j1++)
        {
            if (badgeSprites[j1] != null && badgeSprites[j1].visible)
            {
                g.setClip(0, 0, 128, 160);
                g.setColor(619652);
                g.fillRect(badgeSprites[j1].x + 5, badgeSprites[j1].y + 5, 12, 33);
                if (badgeSprites[j1].state == 2 || badgeSprites[j1].state == 4)
                {
                    int j2 = (barFill[j1] * 33) / 100000;
                    g.setClip(badgeSprites[j1].x + 5, (badgeSprites[j1].y + 5) - j2 + 33, 12, j2);
                    g.drawImage(barFillImage, badgeSprites[j1].x + 5, badgeSprites[j1].y + 5 + 33, 36);
                }
                g.setClip(0, 0, 128, 160);
                g.drawImage(badgeImage, badgeSprites[j1].x, badgeSprites[j1].y, badgeSprites[j1].anchor);
                // Anchor 17 is TOP|HCENTER, so x + 11 centres the number under the badge.
                drawText(g, hudColor, hudFont, (new StringBuffer()).append("").append(j1).toString(), badgeSprites[j1].x + 11, (badgeSprites[j1].y + 47) - (getLineHeight() >> 1), 17);
            }
        }
    }

	private static void drawTiledBackground(Graphics g, int i) {
		g.setClip(0, 0, 128, 160);
		int l = 0;
		int j = pauseImage.getWidth();
		// One extra copy covers the remainder when 128 is not a multiple of the tile width. For
		// example, a width of 30 gives 5 copies over 150 pixels.
		int k = (128 / j) + 1;
		for (int i1 = 0; i1 < k; i1++) {
			// The pause strip hangs from y with a BOTTOM|LEFT anchor, and the menu strip is tiled
			// along the top edge.
			g.drawImage(pauseImage, l, i, 36);
			l += j;
		}

		int j1 = menuImage.getWidth();
		int k1 = (128 / j1) + 1;
		int l1 = 0;
		for (int i2 = 0; i2 < k1; i2++) {
			g.drawImage(menuImage, l1, 0, 20);
			l1 += j1;
		}

	}

	public final void paintBackdrop(Graphics g, int i)
	{
		// While loading, only the static backdrop image is shown.
		if (loading)
		{
			g.drawImage(backgroundImage, imageDestX, imageDestY, 20);
			return;
		}
		if (backdropMode == 3)
		{
			drawBarSegments(g, 0, true);
			drawSparkles(g, selectionRow, colorIdx[0], 0);
			drawGridCells(g, 0, 0);
		}
		g.setClip(imageDestX, imageDestY, panelWidth, panelHeight);
		g.drawImage(backgroundFrames[frameIndex], 0, 24, 20);
		drawSlotImages(g, 0, true, 0);
		if (backdropMode == 3)
		{
			drawIcons(g, 0, 0);
			if (hasOptions[currentPlayer])
				drawHelp(g);
			g.setClip(0, 0, 128, 160);
			for (int j = 0; j < 4; j++)
			{
				int k = destRows[j];
				if (carPositions[currentPlayer][k] > 0)
				{
					int l = k * 3 + carPositions[currentPlayer][k] - 1;
					int i1 = badgeIndex[l];
					try
					{
						g.drawImage(badgeImages[i1], imageDestX + badgeX[l], imageDestY + badgeY[l], 20);
					}
					catch (Exception exception) { }
				}
			}

		}
	}

	public static final void drawGauge(Graphics g, int i)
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
		keyReleased(-7);
		keyReleased(-6);
		keyReleased(0);
	}

	public final boolean releaseKeysAndCheck()
	{
		releaseAllKeys();
		return canResume();
	}

	public final void hideNotify()
	{
		// Pause first so the game does not react to the synthetic key releases, then silence the
		// sounds.
		pauseGame();
		releaseAllKeys();
		stopSounds();
	}

	public static final void drawSelectedCell(Graphics g, int i)
	{
		// A negative tick count disables the highlight.
		if (elapsedTicks < 0)
		{
			return;
		} else
		{
			// activeCell is 1-based, while the row index is 0-based.
			int j = activeCell - 1;
			if (carPositions[currentPlayer][j] > 0)
			{
				int k = j * 3 + carPositions[currentPlayer][j] - 1;
				int l = badgeIndex[k];
				g.setClip(0, 0, 128, 160);
				try
				{
					g.drawImage(badgeImages[l], imageDestX + badgeX[k], imageDestY + badgeY[k], 20);
				}
				catch (Exception exception) { }
				return;
			} else
			{
				return;
			}
		}
	}

	public static final void drawOverlay(Graphics g, int i)
	{
		g.setClip(imageDestX, imageDestY, panelWidth, panelHeight);
		g.drawImage(backgroundFrames[frameIndex], 0, 24, 20);
		drawSlotImages(g, currentPlayer, true, 0);
		drawIcons(g, currentPlayer, 0);
		if (status == 6 && selectionActive)
			drawSelectedCell(g, i);
		if (status == 4 && selectionActive)
			return;
		if (finished)
			return;
		// The crosshair is drawn only in states 2 to 4.
		if (status < 5 && status >= 2)
		{
			g.setClip(0, 0, 128, 160);
			// The arm gap shrinks as lapFlag rises. lapFlag indexes five colours, so it is 0 to 4.
			// At 4 the gap is 0 and the right arm spans x+2 to x+7.
			int j = 4 - lapFlag;
			// crosshair: a bright outline one pixel off, then the dim lines on top
			g.setColor(colorsBright[lapFlag]);
			g.drawLine(overlayX + imageDestX + 2 + j, overlayY + imageDestY - 1, overlayX + imageDestX + 6 + 1 + j, overlayY + imageDestY - 1);
			g.drawLine(overlayX + imageDestX - 3 - j, overlayY + imageDestY - 1, overlayX + imageDestX - 8 - j, overlayY + imageDestY - 1);
			g.drawLine(overlayX + imageDestX - 1, overlayY + imageDestY + 2 + j, overlayX + imageDestX - 1, overlayY + imageDestY + 6 + 1 + j);
			g.drawLine(overlayX + imageDestX - 1, overlayY + imageDestY - 3 - j, overlayX + imageDestX - 1, overlayY + imageDestY - 8 - j);
			g.setColor(colorsDim[lapFlag]);
			g.drawLine(overlayX + imageDestX + 2 + j, overlayY + imageDestY, overlayX + imageDestX + 6 + 1 + j, overlayY + imageDestY);
			g.drawLine(overlayX + imageDestX - 3 - j, overlayY + imageDestY, overlayX + imageDestX - 8 - j, overlayY + imageDestY);
			g.drawLine(overlayX + imageDestX, overlayY + imageDestY + 2 + j, overlayX + imageDestX, overlayY + imageDestY + 6 + 1 + j);
			g.drawLine(overlayX + imageDestX, overlayY + imageDestY - 3 - j, overlayX + imageDestX, overlayY + imageDestY - 8 - j);
			// The sprite is drawn last, at the crosshair centre.
			activeSprite.setPosition(overlayX + imageDestX, overlayY + imageDestY);
			activeSprite.draw(g);
			return;
		} else
		{
			return;
		}
	}

	public final void paintPlaying(Graphics g, int i)
	{
		drawBarSegments(g, currentPlayer, true);
		g.setClip(imageDestX, imageDestY, panelWidth, panelHeight);
		g.drawImage(backgroundFrames[frameIndex], imageDestX, imageDestY, 20);
		drawSlotImages(g, currentPlayer, false, 0);
		drawIcons(g, currentPlayer, 0);
		if (status == 6 && selectionActive)
			drawSelectedCell(g, i);
		if (status == 4 && selectionActive)
			return;
		if (finished)
			return;
		if (status < 5 && status >= 2)
		{
			drawLoading(g);
			if (hasPiece)
			{
				// crashCount minus offset equals meterDelta, so the fill below is placed by
				// meterDelta, clamped at zero.
				int offset = crashCount - meterDelta;
				// The fill is hidden only once meterDelta reaches 100000 and the event list holds
				// exactly one more entry than the colour index list.
				if (meterDelta < 100000 || eventList[currentPlayer].size() - 1 != colorIndexes[currentPlayer].size())
				{
					int fillWidth = meterFill.getWidth();
					int fillHeight = meterFill.getHeight() >> 1;
					int cell = 0;
					// Vertical values use the same 0 to 100000 scale over half the panel height.
					// Status 1 uses cell 8 and mirrors the offset about meterBase.
					int fillOffsetY = ((meterBase + meterRange / 4) * (panelHeight >> 1)) / 1000 / 100;
					if (carStatusB[currentPlayer] == 1)
					{
						cell = 8;
						fillOffsetY = ((meterBase - meterRange / 4) * (panelHeight >> 1)) / 1000 / 100;
					}
					// Horizontal values map 0 to 100000 onto the track width, panelWidth minus
					// fieldHeight minus fieldWidth. For example, a 108-pixel span at 50000 gives
					// fieldWidth + 54.
					int fillX = (imageDestX + fieldWidth + (Math.max(0, crashCount - offset) * (panelWidth - fieldHeight - fieldWidth)) / 100000 - cellsX[cell]) + 1;
					fillX -= 2;
					int fillY = (imageDestY + (meterFill.getHeight() >> 1) + (panelHeight >> 1) + fillOffsetY - cellsY[cell]) - fillHeight;
					fillY -= 3;
					g.setClip(fillX, fillY, fillWidth, fillHeight);
					// meterFill holds two rows, and carStatusB picks one by shifting the image up
					// one row height.
					g.drawImage(meterFill, fillX, fillY - carStatusB[currentPlayer] * fillHeight, 20);
				}
				// the meter sheet holds 9 frames side by side
				int frameWidth = meterSheet.getWidth() / 9;
				int frameHeight = meterSheet.getHeight();
				int markerX = imageDestX + fieldWidth + (Math.max(0, bonusCount - offset) * (panelWidth - fieldHeight - fieldWidth)) / 100000 - cellsX[meterCell] + 1;
				int markerY = imageDestY + (meterSheet.getHeight() >> 1) + (panelHeight >> 1) + (carTime[currentPlayer] * (panelHeight >> 1)) / 1000 / 100 - cellsY[meterCell] - (frameHeight >> 1);
				g.setClip(markerX, markerY, frameWidth, frameHeight);
				// Shifts the sheet so the frame at meterCell lands on the clipped marker box.
				g.drawImage(meterSheet, markerX - meterCell * frameWidth, markerY, 20);
				if (status == 3 && carStatusB[currentPlayer] == 1)
				{
					g.setClip(0, 0, 128, 160);
					if (carStatusB[currentPlayer] == 1)
						g.setColor(trailColors[colorIdx[currentPlayer]]);
					else
						g.setColor(0xffffff);
					int trailX = markerX + cellsX[meterCell];
					int trailY = markerY + cellsY[meterCell];
					int trailStart = 0;
					int dotCount = 0 - 1 * finishCount / 4 / 2;
					for (int column = 0; column < 1; column++)
					{
						int range = 1 * column * 2 / 1;
						int shift = column * (1 + trailSpread) / 1;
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

}

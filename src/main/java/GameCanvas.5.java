import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameCanvas extends FullCanvas implements PlayerListener, Runnable, CommandListener {
	public Resources recordStore; 
	public int focusIndex;
	public int cursor;
	public int coins;
	public boolean running = true;

	int level;
	int frame;
	int offsetY;
	
	private Thread gameThread;
	private long startTime2;

	protected long elapsedTime;	//elapsed time
	
	boolean paused;
	private static final int[] powersOfTwo = {
		1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384,
		32768, 65536, 131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608,
		16777216, 33554432
	};
	
	long lastTime;
	private int cheatCount;
	public int cheatMask;

	protected int health; //drawn as the progress bar while loading
	public Image loadingImage;
	public Image backBuffer;
	int cursor2;
	static final String[] soundExtensions = { //sound file extensions
		"mid","wav","amr","mmf","spf", "mp3", "bin"};
	Player[] players;
	int counter;
	int column2;
	int count;
	int choice;
	int mode;
	public int[] bestTimes;
	public int tick; //current menu
	public int selection; //selected menu entry
	public int[] bestScores;
	
	private static boolean scoresPreset;
	private static boolean introDone2;
	private static boolean ready2;
	private static int soundCheckCounter;
	private static int countdownStart = 10;
	private static int slideOffset;
	private static Panel[] sprites;
	private static int currentPlayer = 0; //current player
	private static int playerCount = 1;
	private static int bonus; //index of the winning player
	private static int[] bonuses2 = new int[4];
	private static int advanceState;
	private static boolean canPaint = true;
	private static final int[] workBuffer = new int[49];
	private static int menuIndexLimit;
	private static int sceneStep = 0;
	private static int menuIndex = 0;
	private static int scrollPos; //scroll speed of the menu panel
	private static int lastLevel; //menu the panel was last set up for
	private static int iconWidth;
	private static int iconHeight;
	private static Font font;
	private static int fontAnchor = -1;
	private static int activeCell; //current level
	private static boolean bonusPhase = false;
	private static int countdown; //remaining level time
	public static int chain;
	private static int displayCountdown; //copy of the remaining level time
	private static int cursorPos;
	private static int nextTickAt;
	private static boolean finished = false;
	private static int phase = 0;
	private static int cueCounter = 0;
	private static int fpsCounter; //frames counted in the current second
	private static long fpsWindowStart; //start of the current frame counting second
	private static boolean animating = false;
	private static boolean active2;
	private static long accumulated;
	private static long deadline;
	private static int stepState; //step of the results screen
	private static int introStage = 0;
	private Panel[] buttons;
	private static boolean finished2;
	private static Panel[] slots;
	private static Panel[] badgeSprites; //result panels, one per player
	private static int[] barFill = new int[5]; //score bar fill per player
	private static boolean[] playerDone = new boolean[5]; //score bar full per player
	private static Image[][] bannerFrames = new Image[2][3];
	private static int bannerSet;
	private static Image[] frameImages = new Image[3]; //medal images
	private static int baseY = 160;
	private static Sprite[] animations;
	private static int bannerIndex;
	private static int activeImage;
	private static String playerName;
	private static String promptText;
	public static int[][] scores = new int[4][5]; //score per player and level
	public static int[][] bonuses = new int[4][5]; //remaining time per player and level
	private static int[][] carPositions = new int[4][4]; //medal rank per player and level
	private static Image[] badgeImages = new Image[15];
	private static int[] badgeIndex = new int[12];
	private static int bonusCount;
	private static int endingType = 0;
	private static boolean introDone;
	private static boolean flipped;
	private boolean busy;

	
	//-----------------------------------MAIN PAINT METHODS===========================================
	public final void drawBars(Graphics graphics, int code) {
		if (ready2 && active2) {
			drawMessageBox(graphics, 1, health);
		} else {
			if ((code & ~0xfff) == 536883200) {
				drawCharacter(graphics, code);
			} else if ((code & 0xf000f000) == 536879104 || code == 536875009) {
				drawOverlay2(graphics, code);
			} else {
				graphics.setClip(0, 0, 128, 160);
				if ((code & 0xf0000000) == 268435456 && (code & 0xf000) != 4096) {
					paintItem(graphics, code);
				} else if ((code & 0xf000) == 4096) {
					// After 4000 ms the back buffer replaces the loading image and the image
					// reference is dropped. updateGame uses the same threshold before handling
					// this code.
					if (code == 536875012 && elapsedTime > 4000L) {
						paintImage(graphics, code, backBuffer, true, -1);
						loadingImage = null;
						drawBlinker(graphics);
					} else {
						paintImage(graphics, code, loadingImage, true, -1);
						if (code != 536875012) {
							if (health <= 100) {
								graphics.setColor(16724787);
								// Fill width runs from 0 at health 1 to 39 at health 100, matching
								// the 39-wide outline drawn below. Above 100 the fill is skipped
								// entirely.
								graphics.fillRect(44, 140, (health - 1) * 40 / 100, 6);
							}
	
							graphics.setColor(0);
							graphics.drawRect(44, 140, 39, 5);
						}
					}
				} else if ((code & 0xf000) == 16384) {
					paintItem(graphics, code);
				}
	
			}
		}
	}
	
	
	public final void refreshMenuPanel() {
		// The panel is rebuilt only once per menu change, and not while the timed wait is active.
		if (lastLevel != tick && !active2) {
			lastLevel = tick;
			int x = 0;
			int y = 85;
			if (tick == 200) {
				y = 57;
			}
			sceneStep = 0;
			scrollPos = 0;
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
	public final synchronized void updateGame(long time, int code, long keys1, long keys2) {
		fpsCounter++;
		if (System.currentTimeMillis() > fpsWindowStart + 1000L) {
			fpsWindowStart = System.currentTimeMillis();
			fpsCounter = 0;
		}
	
		if (active2) {
			accumulated += time;
			if (System.currentTimeMillis() > deadline) {
				active2 = false;
			}
		}
	
		if (ready2) {
			// While the timed wait is active and neither key group that ends it is pressed, only
			// the audio advances and the rest of the frame is skipped. Any other case clears both
			// flags.
			if (active2 && ((keys2 & 0x100020L) <= 0L || (keys2 & 1L) > 0L)) {
				stepAudio(time); 
				return;
			}
	
			active2 = false;
			ready2 = false;
		}
	
		if (introStage == 1 && (code & 0xf000) == 8192) {
			handleIntroKey();
		}
	
		refreshMenuPanel();
		if (code == 4097) {
			openPage(0);
			nextPhase();
			return;
		} else if (code == 4104) {
			openPage(372);
			nextPhase();
			return;
		} else if (code == 536875008) { 
			byte[] bytes;
			// A stored record 2 restores its text and leads to the saved state, otherwise the new
			// state.
			if ((bytes = recordStore.loadRecord(2)) != null) { //record 2 holds data
				recordStore.recordText = new String(bytes); 
				recordStore.startLoad(50, 25);
				selectSavedState();
				return;
			} else {
				selectNewState();
				return;
			}
		}
	
		int flagsKey;
		// Cases 8192, 12288 and 536883200 always return. 536879104 falls through to the code below
		// only when handleTick returns false.
		switch (flagsKey = code & 0xf000f000) {
		case 8192: {
			if (busy) {
				scrollTo(-3);
				return;
			}
			handleEvent(time, code, keys1, keys2);
			return;
		} case 12288: {
			handleEvent(time, code, keys1, keys2);
			if (!busy) { 
				scrollTo(1);
			} else {
				nextPhase();
			}
	
			return;
		} case 536879104:
			updateObjects(time);
			if(handleTick(time, code, keys1, keys2)) {
				return;
			}
			break;
		case 536883200: {
			soundCheckCounter++;
			// With countdownStart at 10, the sound check runs on every 11th frame and only acts
			// when no sound is playing.
			if (soundCheckCounter > countdownStart) {
				soundCheckCounter = 0;
				if (getCurrentSound() == -1) {
					handleInput();
				}
			}
		//update the current stage
		switch (code & 0xfff) {
		case 1:
			updateFirstStage(time, code, keys1, keys2);
			break;
		case 2:
			updateSecondStage(time, code, keys1, keys2);
			break;
		case 3:
			updateRound(time, code, keys1, keys2);
			break;
		case 4:
			updateFourthStage(time, code, keys1, keys2);
			break;
		case 5:
			if (playerCount > 1) {
				tickStage(time, code, keys1, keys2);
				break;
			}
	
			updateScene2(time, code, keys1, keys2);
			break;
		case 6:
			updateSixthStage(time, code, keys1, keys2);
			break;
		}
	
		updateObjects(time);
		tickTexts(time);
		if (sprites[5] != null) {
			animations[activeImage].update(time); 
			// Three animations share one frame image (index / 3). Each animation is placed above
			// its panel by that image's height.
			animations[activeImage].setPosition(sprites[5].x, sprites[5].y - frameImages[activeImage / 3].getHeight());
		}
	
		if (sprites[4] != null && bannerIndex != 1) {
			animations[bannerIndex].update(time); 
			animations[bannerIndex].setPosition(sprites[4].x, sprites[4].y - bannerFrames[bannerSet][bannerIndex / 3].getHeight());
		}
			return;
		}
		}
	
		if (code == 536875012) {
			// Nothing is updated for this code until 4000 ms have elapsed, the same point at which
			// drawBars stops showing the loading image.
			if (elapsedTime > 4000L) {
				handleTick(time, code, keys1, keys2);
				updateObjects(time);
				if (canPaint) {
					processKeys(time, code, keys1, keys2);
				} else {
					handleEvent(time, code, keys1, keys2);
				}
			}
		} else if (canPaint) {
			processKeys(time, code, keys1, keys2);
		} else {
			handleEvent(time, code, keys1, keys2);
		}
	}
	
	//=======================GAMELOOP ENDS=======================
	
	//---------------------------------KEY INTERACTION-----------------------------------------
	
	public final void processKeys(long time, int code, long keys1, long keys2) {
		if (code == 4097) {
			handleEvent(time, code, keys1, keys2);
			return;
		}
		if (code == 536875012) {
			if (elapsedTime > 4000L) {
				handleEvent(time, code, keys1, keys2);
				return;
			}
		} else if ((code & 0xf000) == 8192 || code == 536875009) {
			switch (code & 0xf0000000) {
			case 0:
				nextPhase();
				return;
			case 268435456:
				return;
			case 536870912: {
				int x = 0;
				int y = 85;
				int w = 64;
				int h = 300;
				if (tick == 200) {
					y = 57;
					w = 128;
					h = 500;
				}
	
				int selectPressed = (keys2 & 1L) == 0L && (keys2 & 0x2000000L) == 0L ? 0 : 1;
				if ((keys2 & 0x100020L) != 0L && (keys2 & 1L) <= 0L || selectPressed != 0 && tick != 328) {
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
					if (tick == 24 && lastLevel == tick) {
						break;
					}
	
					int panelY = 85;
					if (tick == 200) {
						panelY = 57;
					}
	
					sceneStep = 0;
					scrollPos = 0;
					sprites[1] = new Panel(0, 160, 0, panelY, 300, 0, 20);
					return;
				}
	
				if ((keys2 & 0x10010L) != 0L) {
					// Menu 76 ignores these keys; it is handled further below.
					if (tick == 76) {
						return;
					}
	
					// The new panel slides in from the side opposite the move. Menu 200 uses a
					// wider 128 offset and a slower 500 ms slide.
					sprites[1] = new Panel(-w, sprites[1].y, 0, y, h, 0, 20);
					if (selection > 0) {
						selection--;
						return;
					}
	
					// Selection wraps: moving back from 0 goes to the last entry, bestTimes[2] -
					// 1, and moving past the last entry goes to 0.
					selection = bestTimes[2] - 1;
					return;
				}
	
				if ((keys2 & 0x20040L) != 0L) {
					if (tick == 76) {
						return;
					}
	
					sprites[1] = new Panel(w, sprites[1].y, 0, y, h, 0, 20);
					if (selection + 1 >= bestTimes[2]) {
						selection = 0;
						return;
					}
	
					selection++;
					return;
				}
	
				int menuType;
				if ((menuType = bestTimes[1] & 0xff) == 3 && tick != 76) {
					if (menuIndex > menuIndexLimit) {
						if ((keys1 & 0x40004L) != 0L) {
							scrollPos++;
							// Scroll speed is held within -6..6 and decays by 2 toward 0 when no
							// scroll key is held. sceneStep has a floor of 0 here.
							if (scrollPos > 6) {
								scrollPos = 6;
							}
						} else if ((keys1 & 0x80100L) != 0L) {
							scrollPos--;
							if (scrollPos < -6) {
								scrollPos = -6;
							}
						} else if (scrollPos > 0) {
							scrollPos -= 2;
							if (scrollPos < 0) {
								scrollPos = 0;
							}
						} else if (scrollPos < 0) {
							scrollPos += 2;
							if (scrollPos > 0) {
								scrollPos = 0;
							}
						}
	
						sceneStep -= scrollPos;
						if (sceneStep <= 0) {
							sceneStep = 0;
							return;
						}
					}
					break;
				}

				if (menuType == 3 && tick == 76) {
					if (!needsRedraw()) {
						if ((keys2 & 0x80100L) != 0L) {
							if (selection + 1 >= bestTimes[2]) {
								selection = 0;
							} else {
								selection++;
							}
						}
	
						if ((keys2 & 0x40004L) != 0L) {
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

		if ((code & 0xf000f000) == 12288) {
			pushEvent(43, 2, 0, 262472);
		}
	
		handleEvent(time, code, keys1, keys2);
	}

	//plays a cue and shows a text once per second of accumulated time
	public final void updateTimerCue(long time, boolean flag) {
		cursorPos = (int) (cursorPos + time);
		if (cursorPos >= nextTickAt) {
			nextTickAt += 1000;
			Object o = null;
			String s;
			// Below 1000 ms of accumulated time a short cue and text play. Later ticks reset
			// cursorPos to 0 and switch to phase 3.
			if (cursorPos < 1000) {
				s = getResourceString(377);
				sendKey(41, false);
			} else {
	
				if (activeCell == 4) { 
					sendKey(39, false);
				} else {
					sendKey(48, false);
				}
	
				s = getResourceString(370);
				cursorPos = 0;
				phase = 3;
				if (flag) {
					tickFade(1000L);
				}
			}
	
			addText(s, 1, font, fontAnchor, 64, 80, 1000, 0, 16776960, 4, 17);
		}
	}

	public final void completeLevel(long time, int code, long keys1, long keys2) {
		// With preset scores the stored score and time are kept and only clamped.
		if (!scoresPreset) {
			scores[currentPlayer][code & 0xfff] = chain + bonuses2[currentPlayer];
			bonuses[currentPlayer][code & 0xfff] = displayCountdown;
		}
	
		//clamp the score to 0..100
		if (scores[currentPlayer][code & 0xfff] < 0) {
			scores[currentPlayer][code & 0xfff] = 0;
		}
	
		if (scores[currentPlayer][code & 0xfff] > 100) {
			scores[currentPlayer][code & 0xfff] = 100;
		}
	
		clearTexts();
	
		try {
			int grade = Resources.gradeFor(scores[currentPlayer][code & 0xfff]);
			// Grade images load on first use. If loading fails, activeImage stays unchanged.
			if (frameImages[grade] == null) {
				frameImages[grade] = Resources.loadImage(118 + grade);
			}
	
			activeImage = grade * 3;
		} catch (Exception e) {}
	
		animating = false;
		if (!bonusPhase) {
			sprites[2] = new Panel(-22, 100, 33, 60, 500, 300, 20);
			if (chain == 0) {
				addText(new StringBuffer().append(getResourceString(371)).append(" ").append(chain).append("%").toString(), 1, font, fontAnchor, sprites[2].targetX + 11, sprites[2].targetY + 47 + 3 + 0, -1, 900, 16776960, 2, 17);
			}
	
			slots[(code & 0xfff) - 1] = new Panel(sprites[2].targetX + 11, 160 + iconHeight, sprites[2].targetX + 11, sprites[2].targetY + 47 + getLineHeight() + 10, 600, 600, 36);
		}
	
		// The sound depends on the chain: below 50, from 80 up, or anything in between.
		if (chain < 50) {
			sendKey(24, false);
		} else if (chain >= 80) {
			sendKey(25, false);
		} else {
			sendKey(32, false);
		}
	
		//medal rank from the score
		if (scores[currentPlayer][activeCell] >= 98) {
		carPositions[currentPlayer][activeCell - 1] = 3;
		} else if (scores[currentPlayer][activeCell] >= 90) {
		carPositions[currentPlayer][activeCell - 1] = 2;
		} else if (scores[currentPlayer][activeCell] >= 80) {
		carPositions[currentPlayer][activeCell - 1] = 1;
		} else {
		carPositions[currentPlayer][activeCell - 1] = 0;
		}
	
		if (bonusPhase && carPositions[currentPlayer][activeCell - 1] > 0) {
			// There are three medal slots per level. For example, level 2 with rank 3 gives (2 -
			// 1) * 3 + 3 - 1 = 5.
			int medalSlot = (activeCell - 1) * 3 + carPositions[currentPlayer][activeCell - 1] - 1;
			int badge = badgeIndex[medalSlot];
			if (badgeImages[badge] == null) {
				try {
				badgeImages[badge] = Resources.loadImage(145 + badge);
				} catch (Exception e) {}
			}
	
			addText(getResourceString(349), 1, font, fontAnchor, 64, 26, -1, 0, 16776960, 1, 17);
			slideOffset = -250;
			phase = 6;
			tickFade(3000L);
		} else {
			sprites[5] = new Panel(128, baseY + 40, 128 - frameImages[activeImage / 3].getWidth() * 3 / 4, baseY, 700, 0, 36);
			phase = 7;
		}
	
		finished2 = true;
	}

	public final void advanceLevel(long time, int code, long keys1, long keys2) {
		clearTexts();
		// After the last player of a multiplayer level, the leaderboard is shown instead of ending
		// the round.
		if (playerCount > 1 && currentPlayer == playerCount - 1) {
			layoutCards(code);
		} else {
			if (bonusPhase) {
				if (!isButtonPressed(code)) {
					endRound();
				}
			} else {
				if (introDone2) {
					introDone2 = false;
					activeImage = 3;
					phase = 0;
	
				} else {
					endRound();
				}
			}
		}
	}

	///--------------------LEADERBOARD
	
	public final void updateInput(long time, int code, long keys1, long keys2) {
		int levelIndex = code & 0xfff;
		int doneCount = 0;
		switch (stepState) {
		case 0: { //fill the score bars
			for(int player = 0; player < playerCount; ++player) {
				if(badgeSprites[player].state == 2) {
					if(!playerDone[player] && barFill[player] < scores[player][levelIndex] * 1000) {
						int[] fill = barFill;
						// Bars are scaled by 1000, so at 25 units per ms a bar fills 1% every 40
						// ms. A score of 60 (60000) takes 2400 ms and a full 100 takes 4000 ms.
						fill[player] = (int) (fill[player] + time * 25L);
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
			if(doneCount == playerCount || !active2 && (keys2 & 0x100020L) > 0L && (keys2 & 1L) <= 0L) {
				clearTexts();
			for(int player = 0; player < playerCount; ++player) {
				badgeSprites[player].complete();
			}
			for(int player = 0; player < playerCount; ++player) {
				playerDone[player] = true;
				barFill[player] = scores[player][levelIndex] * 1000;
			}
			for(int player = 0; player < playerCount; ++player) {
				addText(new StringBuffer().append("").append(scores[player][levelIndex]).append("%").toString(), 1, font, fontAnchor, badgeSprites[player].targetX + 11, badgeSprites[player].targetY + 47 - 1, -1, 0, 16776960, 1, 17);
				addText(new StringBuffer().append("(").append(Resources.formatTime(bonuses[player][levelIndex])).append(")").toString(), 1, font, fontAnchor, badgeSprites[player].targetX + 11, badgeSprites[player].targetY + 47 + getLineHeight() + 1 - 2, -1, 0, 16776960, 1, 17);
			}
			if(countLeaders(activeCell) > 1) {
				addText(getResourceString(406), 1, font, fontAnchor, 64, badgeSprites[0].targetY + 47 + 3 + 2 * getLineHeight(), -1, 500, 16776960, 2, 17);
			} else {
				playerName = getResourceString(316);
				// The winner is shown 1-based.
				addText(new StringBuffer().append(getResourceString(375)).append(" ").append(bonus + 1).append(playerName).append(getResourceString(416)).toString(), 1, font, fontAnchor, 64, badgeSprites[0].targetY + 47 + 2 * getLineHeight() + 0, -1, 500, 16776960, 2, 17);
			}
			tickFade(300L);
			stepState = 1;
		}
		break;
		}
		case 1: {
			if(!active2 && (keys2 & 0x100020L) > 0L) {
				for(int player = 0; player < playerCount; ++player) {
					// Cards leave one after another, 100 ms apart per player.
					badgeSprites[player].exit(300, 100 + player * 100);
				}
				slots[levelIndex - 1].exit(200, 0);
				stepState = 2;
				tickFade(500L);
			}
			break;
		}
		case 2: {
			if ((!active2 || (keys2 & 0x100020L) > 0L) && !isButtonPressed(code)) {
				endRound();
			}
			break;
		}
		}

	}
	//-------------------RANK ANIMATION ENDS

	public final void layoutCards(int count) {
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

			badgeSprites[slot - 1] = new Panel(startX, 42, cardX, 42, 700, 500 + slot * 250, 20);
		}

		slots[(count & 0xfff) - 1] = new Panel(128, 3, 128 - iconWidth, 3, 300, 600, 20);
		bonus = findBestPlayer(count & 0xfff);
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
		int initial = 0;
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
	public final boolean isButtonPressed(int code) {
		boolean result = true;
		if (activeCell == 5) {
			result = false;
		} else if (playerCount == 1 || currentPlayer == playerCount - 1) {
			currentPlayer = 0;
			activeCell++;
			phase = 0;
			cueCounter = 0;
			busy = false;
			setMode(activeCell);
		} else {
			activeImage = 3;
			currentPlayer++;
			phase = 0;
		}

		return result;
	}

	/**
	 * Returns false only when the time runs out on a level other than 4. Level 4 can instead show
	 * one of the final messages and keep returning true.
	 */
	public final boolean hasElapsed(long time) {
		countdown -= (int) time;
		displayCountdown = countdown;
		// The countdown is floored at 0, so the displayed time never goes negative.
		if (countdown <= 0) {
			displayCountdown = 0;
			countdown = 0;
			if (activeCell != 4) {
				if (activeCell == 2) {
					setVolume(chain * bonusCount / 100000);
				}

				addText(new StringBuffer().append(getResourceString(372)).append(playerName).toString(), 1, font, fontAnchor, 64, 26, -1, 0, 16776960, 2, 17);
				phase = 4;
				tickFade(2500L);
				return false;
			}

			if (endingType == 0 && !introDone) {
				showFinalMessage();
				return true;
			}

			if (endingType == 2 && !flipped) {
				playerName = getResourceString(316);
				promptText = getResourceString(317);
				setVolume(chain >> 1);
				addText(new StringBuffer().append(getResourceString(372)).append(playerName).append(promptText).toString(), 1, font, fontAnchor, 64, 26, -1, 0, 16776960, 2, 17);
				flipped = true;
				finished = false;
				tickFade(1000L);
				return true;
			}
		}

		return true;
	}

	public final void showFinalMessage() {
		addText(getResourceString(401), 1, font, fontAnchor, 64, 80, 2000, 0, 16776960, 4, 17);
		addText(getResourceString(370), 1, font, fontAnchor, 64, 80, 1000, 20, 16776960, 4, 17);
		introDone = true;
		finished = false;
		tickFade(2000L);
	}

	/**
	 * The loops assume at least 11 sprites, 5 buttons, 5 badge panels and 4 slots. Badge and slot
	 * panels that reach state 6 are dropped after their update.
	 */
	public final void updateObjects(long time) {  //calls the tick functions for global objects
		if (sprites != null) {
			for (int i = 0; i < 11; i++) {
				if (sprites[i] != null) {
					sprites[i].update(time);
				}
			}
		}

		if (buttons != null) {
			for (int i = 0; i < 5; i++) {
				if (buttons[i] != null) {
					buttons[i].update(time);
				}
			}
		}

		if (badgeSprites != null) {
			for (int i = 0; i < 5; i++) {
				if (badgeSprites[i] != null) {
					badgeSprites[i].update(time);
					if (badgeSprites[i].state == 6) {
						badgeSprites[i] = null;
					}
				}
			}
		}

		if (slots != null) {
			for (int i = 0; i < 4; i++) {
				if (slots[i] != null) {
					slots[i].update(time);
					if (slots[i].state == 6) {
						slots[i] = null;
					}
				}
			}
		}

		refreshTexts();
	}

}

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas that drives the intro, the results sequence and high-score name entry as
 * tick-driven state machines.
 */
public final class GameCanvas extends FullCanvas
  implements PlayerListener, Runnable, CommandListener {
  int mode;
  public Resources recordStore;
  public int health;
  public int coins;
  public boolean running = true;
  int offsetX;
  int offsetY;
  protected int cursor;
  int level;

  static final String[] mimeTypes = { "audio/midi", "audio/x-wav", "audio/amr",
      "audio/mmf", "audio/x-smaf", "audio/mpeg" };
  Player[] players;
  public int[] bestTimes;
  public int tick;
  public int command;
  private static boolean nameEntered;
  private static int countdownStart = 10;
  private static boolean drawIcons = true;
  private static int activeSlot;
  private static Panel[] sprites;
  /** The current player number; first player is 0 */
  private static int currentPlayer = 0;
  private static int playerCount = 1;
  private static int selectedPlayer;
  private static int[][] nameSlots = new int[4][2];
  /** Used as iterator for name capture */
  private static int nameIndex = 0;
  private static int[][] iconCounts = new int[4][3];
  private static int sceneStep = 0;
  private static Font font;
  private static int fontAnchor = -1;
  private static int pendingStatus;
  private static int nextState;
  private static int pendingMark;
  private static int actionIndex = 0;
  private static int cueCounter = 0;
  private static boolean bonusEarned;
  private static boolean announced;
  private static int randomPick;
  private static int elapsed;
  private static boolean active2;
  private static Image backgroundImage2, overlayImage;
  private static int introStage = 0;
  private Panel[] buttons;
  private static int colorTimer;
  /**
   * Packed 0xRRGGBB entries. stepAudio rewrites them in place, so these values are only the
   * starting colours.
   */
  private static int[] palette = new int[] {
      2570215, 3096559, 3622903, 4149247, 4147191, 3096559};
  private static int paletteOffset = 0;
  /**
   * Number of 200-interval steps one fade towards a new target takes: 6 * 4 = 24.
   */
  private static final int paletteSteps = palette.length * 4;
  private static int paletteCounter;
  private static int[] redStep = new int[palette.length];
  private static int[] greenStep = new int[palette.length];
  private static int[] blueStep = new int[palette.length];
  private static boolean waiting = false;
  private static Panel[] badgeSprites;
  private static int[] barFill = new int[5];
  private static boolean[] playerDone = new boolean[5];
  private static Image[][] superstars = new Image[2][3];
  private static int bannerSet;
  private static Image[] superstarimgs = new Image[3];
  private static int blinkTimer;
  private static boolean blinkOn;
  private static int baseY = 160;
  private static Sprite[] animations;
  private static int bannerIndex;
  private static int activeImage;
  private static String playerName;
  private static String promptText;
  public static int[][] scores = new int[4][5];
  /** Bonus points for each level and lives */
  public static int[][] bonuses = new int[4][5];
  private static Vector[] keyTimes = new Vector[4];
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
  private static int[][] carPositions = new int[4][4];
  private static int[] achievements = new int[14];
  private static Sprite animator;
  private static int queuedState;
  private static int focusSlot;
  private static int cursorIndex2;
  private static String alphabet;
  private static String prefix;
  private static String enteredName = "";
  private static String displayText;
  private static boolean messageShown;
  private static int animTime;


  public final void tickStage(long dt, int key, long kp, long kr) {
    // blink, alternating with a fixed duration
    blinkTimer += dt;
    // Toggles blinkOn each time more than 200 of dt has built up.
    if ((blinkTimer) > 200) {
      blinkTimer = 0;
      blinkOn = !blinkOn;
    }
    animTime += dt;
    handleScroll(kp);

    // cueCounter steps through the results sequence: 0 setup, 1 wait, 5–7 score bars, 8–12 reward
    // panels, 13 animation loop, 14–15 name entry, 16 leave, 17 bonus text.
    switch (cueCounter) {
      case 0: {
        {
          startBattle(key);
          // With one player the colour of slot 0 is used, regardless of selectedPlayer.
          applyColor(colorIdx[playerCount > 1 ? selectedPlayer : 0]);
          sprites[3] = new Panel(0, 160, 0, 127, 600,
              0, 20);

          clearTexts();
          playerName = getResourceString(316);
          promptText = getResourceString(317);
          addText( getResourceString(441) + playerName + promptText, 1,
                  font, fontAnchor,
                  64, 80 - (getLineHeight()>>1) - 0, -1,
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

        // Bit 0 of kr being set blocks the advance even when a 0x100020 bit is present.
        if (active2 == false && (kr & 0x100020L) > 0 && (kr & 1L) <= 0) {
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
          int xx = 64 + (p - (playerCount+1-p))*Math.min(playerCount, 3)*22*3/4/(playerCount-1)  -11;
          int yy = -22;
          // The later half of the players gets 150 instead of -22.
          if (p > (playerCount+1)>>1) {
            yy = 160-10;
          }
          badgeSprites[p] = new Panel(yy, 4, xx
              , 4, 700, 0+p*250, 20);
        }

        cueCounter = 6;
        break;
      }
      case 6: {
        int doneCount = 0;
        for (int p = 1; p<playerCount+1; p++) {
          if (badgeSprites[p].state == 2) {
            // Bar targets are score * 1000 / 4 and grow by dt * 25 per tick. For example, score 8
            // gives 2000, reached after 80 of dt. On reaching the target the bar is clamped so it
            // never overshoots.
            if (!playerDone[p] && barFill[p] < (scores[p-1][0]*1000/4)) {
              barFill[p] += dt * 25L;
            }
            if (!playerDone[p]&& barFill[p] >= (scores[p-1][0]*1000/4)) {
              playerDone[p] = true;
              barFill[p] = (scores[p-1][0]*1000/4);
              for (int i = 1; i<5; i++) {
                if (playerDone[i]) {
                  doneCount += 1;
                }
              }
              // Once every player's bar is full, fade and jump to 7, ending this tick early.
              if (doneCount == playerCount) {
                tickFade(200);
                cueCounter = 7;
                return;
              }

            }
          }
        }
        // The 0x100020 bits of kr skip the fill; case 7 then sets every bar to its final value.
        if (active2 == false && (kr & 0x100020L) > 0) {
          tickFade(0);
          cueCounter = 7;
          break;
        }

        break;
      }
      case 7: {
        // This simplifies to "active2 && no 0x100020 bit in kr": while active2 is set the step
        // waits for that release, otherwise it proceeds at once. The same test guards cases 9, 11,
        // 12, 16 and 17.
        if (active2 == true && (active2 == false || (kr & 0x100020L) > 0) == false) {
          break;
        }
        for (int p = 1; p<playerCount+1; p++) {
          barFill[p] = (scores[p-1][0]*1000/4);
        }
        for (int p = 1; p<playerCount+1; p++) {
          badgeSprites[p].skip();
        }

        clearTexts();
        for (int p = 1; p<playerCount+1; p++) {
          addText("" + Resources.formatScore(scores[p - 1][0]), 1,
                  font, fontAnchor,
                  badgeSprites[p].x + 11,
                  badgeSprites[p].y + 47 + 3 + 0,
                  -1, 0, 0xffff00, 1,
                  Graphics.TOP | Graphics.HCENTER);
          addText("%" + playerName + "(" +
                  Resources.formatBonus(bonuses[p-1][0]) + ")",
                  1,
                  font, fontAnchor,
                  badgeSprites[p].x + 11,
                  badgeSprites[p].y + 47 - 1 + 11,
                  -1, 0, 0xffff00, 1,
                  Graphics.TOP | Graphics.HCENTER);
        }
        addText(getResourceString(375) + " " +
            (selectedPlayer + 1)+ playerName + getResourceString(418) + playerName +
            getResourceString(419),
            1,
            font, fontAnchor,
            64, 80, -1, 0,
            0xffff00, 2, Graphics.TOP | Graphics.HCENTER);

        cueCounter = 8;

        break;
      }

      case 8: {
        if (active2 == false && (kr & 0x100020L) > 0) {
          clearTexts();
          for (int p = 1; p<playerCount+1; p++) {
            if (badgeSprites[p] != null) {
              badgeSprites[p].slideOut(250,0);
            }
          }

          sprites[5] = new Panel(128,
              baseY+40,
              128 - superstarimgs[activeImage/3].getWidth() * 3 / 4,
              baseY, 700, 700, 36);

          sprites[4] = new Panel( - superstars[bannerSet][bannerIndex/3].
                                 getWidth(),
                                 baseY+40,
                                 -
                                 superstars[bannerSet][bannerIndex/3].getWidth() /
                                 4,
                                 baseY,
                                 700, 300, 36);
          cueCounter = 9;
          tickFade(2000);

        }
        break;
      }
      case 9: {
        if (active2 == true && (active2 == false || (kr & 0x100020L) > 0) == false) {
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

        tickFade(1500);
        sendKey(49, false);
        cueCounter = 10;
        break;
      }
      case 10: {
        if (active2 == false && sprites[6] != null) {
          int reward = scores[selectedPlayer][0] / 4;
          int rewardType = 0;
          // A rank of 1 keeps the images and panels already built in case 8. A load failure is
          // swallowed and leaves the earlier image in place.
          if ( (rewardType = Resources.rewardRank(reward)) != 1) {
            try {
              if (superstars[bannerSet][rewardType] == null) {
                superstars[bannerSet][rewardType] = Resources.loadImage(121 + bannerSet * 3 + rewardType);
              }
              // bannerIndex / 3 must give rewardType back, which holds while bannerSet is 0 or 1.
              // For example, rewardType 2 with bannerSet 1 gives 8, and 8 / 3 = 2.
              bannerIndex = rewardType * 3 + bannerSet + 1;
              if (superstarimgs[rewardType] == null) {
                superstarimgs[rewardType] = Resources.loadImage(118 + rewardType);
              }
              activeImage = rewardType * 3;
            }
            catch (Exception e) {
            }
            int s=1;
            // bannerIndex 1 occurs only for bannerSet 0 with rewardType 0; that banner's start and
            // end offsets are halved.
            if (bannerSet == 0 && bannerIndex == 1) {
              s=2;
            }
            sprites[4] = new Panel(
                -superstars[bannerSet][bannerIndex/3].getWidth()/s,
                baseY+40,
                -superstars[bannerSet][bannerIndex/3].getWidth() / 4/s,
                baseY, 0, 0, 36);
            sprites[4].skip();
            sprites[5] = new Panel(128,
                baseY+40,
                128 - superstarimgs[activeImage/3].getWidth() * 3 / 4,
                baseY, 0, 0, 36);
            sprites[5].skip();
          }

          clearTexts();
          waiting = false;
          tickFade(2000);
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
          int reward = scores[selectedPlayer][0] / 4;
          int rewardAward = 350 + Resources.rewardTextOffset(reward);
          if (bonusEarned) {
            // The bonus text replaces the rank-based one.
            rewardAward = 354;
          }
          setText(getResourceString(rewardAward), 10, getLineHeight() * 2, 1);
          waiting = true;
          tickFade(3000);
        }

        if (active2 == true && (active2 == false || (kr & 0x100020L) > 0) == false) {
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
          int reward = scores[selectedPlayer][0] / 4;
          int rewardAward = 360 + Resources.rewardTextOffset(reward);
          setText(getResourceString(rewardAward), 10, getLineHeight() * 2, 2);
          waiting = true;
          tickFade(3000);

        }

        if (active2 == true && (active2 == false || (kr & 0x100020L) > 0) == false) {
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
        addText(promptText + playerName + getResourceString(424),
                1, font, fontAnchor, 64, 105 - (getLineHeight() >> 1), -1, 1000, 0xffff00, 1,
                Graphics.TOP | Graphics.HCENTER);
        tickFade(500);
        cueCounter = 13;
        break;
      }

      case 13: {
        elapsed += dt;
        animator.update(dt);
        // A 600 cycle: one cue is sent in the first 350, announced is re-armed until 600, then the
        // cycle and animator restart.
        if (elapsed < 350) {
          if (announced == false) {
            randomPick = 0;
            if (bonusEarned == false) {
              // With the bonus the cue is always 33.
              randomPick = Resources.random(4);
            }

            sendKey(33 + randomPick, false);
          }
          announced = true;
        }
        else if (elapsed < 600) {
          announced = false;
        }
        else if (elapsed >= 600) {
          elapsed = 0;
          animator.setFrame(0);
        }
        if (active2 == false && (kr & 0x100020L) > 0) {
          clearTexts();
          nameEntered = false;
          if (sprites[6] != null) {
            sprites[6].slideOut(900, 0);
          }
          tickFade(1200);

          waiting = false;
          cueCounter = 14;
          break;
        }
        break;
      }
      case 14: {
        nameIndex = 0;
        if (active2 == false) {
          // A rank other than -1 means the slot's packed score qualifies and a name is asked for.
          // Otherwise the sequence skips to 16.
          if (recordStore.findRank(actionIndex,
                              getScoreRanks(nameSlots[nameIndex][0])[0]) != -1) {
            cueCounter = 15;
            prefix = getResourceString(375) + " " + (nameSlots[nameIndex][0] + 1) + playerName +
                getResourceString(421);
            break;
          }
          cueCounter = 16;
        }
        break;
      }
      case 15: {
        // Cycle up/down in the alphabet, append or delete a letter
        if (active2 == false && (kp & 0x40004L) > 0) {
          cursorIndex2 -= 1;
          if (cursorIndex2 < 0) {
            cursorIndex2 = alphabet.length() - 1;
          }
          tickFade(120);
        } else if (active2 == false && (kp & 0x80100L) > 0) {
          cursorIndex2 += 1;
          if (cursorIndex2 > alphabet.length() - 1) {
            cursorIndex2 = 0;
          }
          tickFade(120);
        } else if ((kr & 0x100020L) > 0 || (kr & 0x20040L) > 0) {
          // Each confirm appends the letter under the cursor. The third letter completes the name,
          // and it is saved in this same tick.
          enteredName += alphabet.substring(cursorIndex2, 1 + cursorIndex2);
          if (enteredName.length() >= 3) {
            messageShown = true;
          }
        }
        else if ((kr & 0x10010L) > 0) {
          if (enteredName.length() > 0) {
            enteredName = enteredName.substring(0, enteredName.length() - 1);
          }
        }
        displayText = prefix + playerName + enteredName +
        alphabet.substring(cursorIndex2, 1 + cursorIndex2);
        if (messageShown) {

          recordStore.saveScore(actionIndex, enteredName,
                        getScoreRanks(nameSlots[nameIndex][0]));

          queuedState = actionIndex;

          nameEntered = true;
          nameIndex += 1;
          // The next player is asked only if one exists, has a slot other than -1, and qualifies.
          // Otherwise the whole panel slides out.
          if (nameIndex < playerCount &&
              nameSlots[nameIndex][1] != -1 &&
              recordStore.findRank(actionIndex,
                              getScoreRanks(nameSlots[nameIndex][0])[0]) !=
              -1) {
            prefix = getResourceString(375) + " " + (nameSlots[nameIndex][0] + 1) + playerName +
                getResourceString(421);
            // Reset the entry state so the next player starts from the first letter with an empty
            // name.
            cursorIndex2=0;
            enteredName = "";
            messageShown = false;
            break;
          }

          if (sprites[3] != null) {
            sprites[3].slideOut(300, 0);
          }

          cueCounter = 16;

          tickFade(300);
        }
        break;
      }

      case 16: {

        if (active2 == true && (active2 == false || (kr & 0x100020L) > 0) == false) {
          break;
        }

        // Forced straight to state 6 without waiting for the slide.
        sprites[3].state = 6;
        advanceLevel(dt, key, kp, kr);

        break;
      }
      case 17: { // Display bonus
        if (active2 == true && (active2 == false || (kr &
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
        setText(getResourceString(355), 10, getLineHeight() * 2, 0);
        waiting = true;
        tickFade(500);
        addText(promptText + playerName + getResourceString(424),
                1, font, fontAnchor, 64, 95 - (getLineHeight() >> 1), -1, 1000, 0xffff00, 1,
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
  public static final int[] getScoreRanks(int slot) {
    // The size must match the writes below exactly. That is 3 for key, score and bonus; 5 per
    // recorded key plus its count; each colour and event entry plus its count; 5 single car
    // fields; 4 + 4 car entries; 1 achievement; and 3 icon counts.
    int reservedSlots = 3 + (keyTimes[slot].size() * 5 + 1)
        + (colorIndexes[slot].size() + 1)
        + (eventList[slot].size() + 1);
    reservedSlots += 5;
    reservedSlots += carOrder.length + carPositions.length;
    reservedSlots++;
    reservedSlots += 3;

    int[] dataRanks = new int[reservedSlots];
    int add = 0;
    // The sorting key is score * 100000 + bonus, so score decides and bonus breaks ties only while
    // bonus stays below 100000. For example, score 12 with bonus 340 gives 1200340. A score above
    // 21474 overflows int.
    dataRanks[add++] = scores[slot][0] * 100000 + bonuses[slot][0]; // sorting key
    dataRanks[add++] = scores[slot][0];
    dataRanks[add++] = bonuses[slot][0];
    int keyCount = keyTimes[slot].size();
    dataRanks[add++] = keyCount;
    for (int i = 0; i < keyCount; i++) {
      // The five key vectors are parallel, so each must hold at least keyCount Integer elements
      // for this slot. Otherwise elementAt or the cast throws.
      dataRanks[add++] = ( (Integer) keyTimes[slot].elementAt(i)).intValue();
      dataRanks[add++] = ( (Integer) keyValues[slot].elementAt(i)).intValue();
      dataRanks[add++] = ( (Integer) keyHolds[slot].elementAt(i)).intValue();
      dataRanks[add++] = ( (Integer) frameCounts[slot].elementAt(i)).intValue();
      dataRanks[add++] = ( (Integer) keyChannels[slot].elementAt(i)).intValue();
    }

    int colorCount = colorIndexes[slot].size();
    dataRanks[add++] = colorCount;
    for (int i = 0; i < colorCount; i++) {
      dataRanks[add++] = ( (Integer) colorIndexes[slot].elementAt(i)).intValue();
    }

    int eventCount = eventList[slot].size();
    dataRanks[add++] = eventCount;
    for (int i = 0; i < eventCount; i++) {
      dataRanks[add++] = ( (Integer) eventList[slot].elementAt(i)).intValue();
    }
    dataRanks[add++] = colorIdx[slot];
    dataRanks[add++] = bgColorIdx[slot];
    dataRanks[add++] = carStatusB[slot];
    dataRanks[add++] = carTime[slot];
    dataRanks[add++] = carRank[slot];

    // carOrder.length is the outer length (4), which equals each row's width here. This writes the
    // same 4 entries reserved above.
    for (int i = 0; i < carOrder.length; i++) {
      dataRanks[add++] = carOrder[slot][i];
    }
    for (int i = 0; i < carPositions.length; i++) {
      dataRanks[add++] = carPositions[slot][i];
    }

    dataRanks[add++] = achievements[13];

    for (int i = 0; i < iconCounts[slot].length; i++) {
      dataRanks[add++] = iconCounts[slot][i];
    }

    return dataRanks;
  }


  public final void updateIntro(long dt, int key, long kp, long kr) {
    if (key == 536875012) {
        switch (introStage) {
          case 0: {

            // Builds the five intro panels once; stage 1 then animates until the 0x100020 bits of
            // kr arrive without bit 0.
            buttons[0] = new Panel(5, -backgroundImage2.getHeight(), 5, 1, 500, 100, 20);
            buttons[1] = new Panel( 128, 5, 123 -
                                   overlayImage.getWidth(), 5, 400, 300, 20);
            buttons[2] = new Panel(0 -
                                   superstarimgs[1].getWidth(), 160 -
                                   superstarimgs[1].getHeight() + 0 +
                                   20, 73, 160 -
                                   superstarimgs[1].getHeight() + 0, 700, 700, 20);
            buttons[3] = new Panel(0 - superstars[0][2].getWidth(), 160 -
                                   superstars[0][2].getHeight() + 0 +
                                   20, 26, 160 -
                                   superstars[0][2].getHeight() + 0, 500, 1700, 20);
            buttons[4] = new Panel(0 - superstars[1][0].getWidth(), 160 -
                                   superstars[1][0].getHeight() +
                                   30, -9, 160 -
                                   superstars[1][0].getHeight() + 10, 300, 2700, 20);

            introStage = 1;

            break;
          }
          case 1: {
            animations[2].update(dt);
            animations[3].update(dt);
            animations[7].update(dt);
            if ( (kr & 0x100020L) > 0 && (kr & 1L) <= 0) {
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
    if (buttons[2].state == 2) {
      buttons[2].slideTo(300,
                   0,
                   128 + superstarimgs[1].getWidth(),
                   160 - superstarimgs[1].getHeight() + 30);

    }
    else {
      buttons[2].slideOut(300, 0);
    }
    if (buttons[3].state == 2) {
      buttons[3].slideTo(500, 200, 128 + superstars[0][2].getWidth(), 160 - superstars[0][2].getHeight() + 30);
      maxDelay = 600;
    }
    else {
      buttons[3].slideOut(300, 0);
    }
    if (buttons[4].state == 2) {
      buttons[4].slideTo(700, 400, 128 + superstars[1][0].getWidth(), 160 - superstars[1][0].getHeight() + 30);
      maxDelay = 1000;
    }
    else {
      buttons[4].slideOut(300, 0);
    }
    tickFade(maxDelay);
    sceneStep = 0;
    // Delayed by maxDelay so this panel enters after the others have left.
    sprites[1] = new Panel( 0, 160, 0, 85, 300, maxDelay, 20);
  }

  public final boolean handleTick(long dt, int key, long kp, long kr) {
    stepAudio(dt);

    if (drawIcons) {
      updateIntro(dt, key, kp, kr);
    }
    refreshTexts();
    switch (tick) {
      case 76: {
        focusSlot = command;
        refreshTexts();
        break;
      }
      case 96:
      case 148:
        {
          pendingMark = command;
          break;
        }
      case 120:
        {
          pendingStatus = 1;
          nextState = command;
          break;
        }
      case 172:
        {
          // Offset by 2 so a non-negative command never collides with the status 1 set by tick
          // 120.
          pendingStatus = 2 + command;
          nextState = 0;
          break;
        }
      case 304:
        {
          queuedState = command;
          break;
        }
      case 328:
        {
          focusSlot = -1;
          queuedState = -1;
          break;
        }
      default:
        break;
    }

    // Returns true only for this key value when the low byte of bestTimes[1] is 4.
    if (key == 536879104 && (bestTimes[1] & 0xff) == 0x04) {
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
      g.setColor(palette[ (paletteOffset+i) % palette.length]);
      g.fillArc(64 - 15 * i, 80 - 15 * i, 15 * i * 2, 15 * i * 2, 0, 360);
    }
  }


  static public final void stepAudio(long dt) {

    colorTimer -= dt;
    if (colorTimer < 0) {
      // Every 200 of dt the rings shift one colour and every entry moves one step towards its
      // target.
      colorTimer = 200;
      paletteOffset -= 1;
      if (paletteOffset < 0)
        paletteOffset = palette.length - 1;
      for (int i = 0; i < palette.length; i++) {
        // Channels are unpacked, stepped and repacked. Because each step is truncated toward zero,
        // a channel ends up between its start and its target and never overshoots.
        int r = ( (palette[i] & 0xff0000) >> 16) + redStep[i];
        int g = ( (palette[i] & 0x00ff00) >> 8) + greenStep[i];
        int b = (palette[i] & 0x0000ff) + blueStep[i];
        palette[i] = (r << 16) + (g << 8) + b;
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

    for (int i = 0; i < palette.length; i++) {

      int l;
      int rr = ( (palette[i] & 0xff0000) >> 16);
      int gg = ( (palette[i] & 0x00ff00) >> 8);
      int bb = (palette[i] & 0x0000ff);

      // For six entries l runs 0, 1, 2, 3, 2, 1, so middle entries aim 8 brighter per unit of l
      // than the ends.
      if (i > palette.length / 2) {
        l = palette.length - i;
      }
      else {
        l = i;
      }

      // The whole difference is spread over paletteSteps; the remainder of the division is
      // dropped.
      redStep[i] = (r + 8 * l - rr) / paletteSteps;
      greenStep[i] = (g + 8 * l - gg) / paletteSteps;
      blueStep[i] = (b + 8 * l - bb) / paletteSteps;
    }
  }
}

import com.nokia.mid.ui.FullCanvas;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;

/**
 * Full-screen canvas whose title, bonus and two minigame screens each run as a stage machine,
 * stepped once per update with elapsed time and key bit masks.
 */
public final class GameCanvas extends FullCanvas implements Runnable, PlayerListener, CommandListener {
   int state;
   public int viewX;
   public int viewY;
   public boolean enabled = true;
   int menuIndex;
   int menuOffset;
   boolean repaintNeeded;
   boolean loaded;
   private static final int[] POWERS_OF_TWO = {1, 2, 4, 8, 16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192, 16384, 32768, 65536,
         131072, 262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 33554432};
   long lastTime;
   private int[] palette;
   static final String[] SOUND_EXTENSIONS = {"mid", "wav", "amr", "mmf", "spf", "mp3", "bin"};
   short[] soundData;
   int scrollX;
   int scrollY;
   int scrollWidth;
   int scrollHeight;
   int scrollStep;
   public int[] scores;
   public int scoreCount;
   public int[] times;
   private static boolean skipRequested;
   private static int textCapacity = 10;
   private static Panel[] sprites;
   private static int playerIndex = 0;
   private static int playerCount;
   private static int roundIndex = 0;
   private static int roundTotal;
   /**
    * Per player, misses in each third of the run, capped at 3.
    */
   private static int[][] iconCounts = new int[4][3];
   /**
    * Per-player bonus percent, -2 to +3.
    */
   private static int[] bonuses = new int[4];
   private static int bonusStage = 1;
   private static Image bannerImage;
   private static int displayValue;
   private static int powerLevel;
   private static int bonusTimer;
   private static Font font;
   private static int textStyle = -1;
   private static boolean bonusPhase = false;
   private static int hitScore = 0;
   private static int raceStage = 0;
   private static boolean busy;
   private static int panelWidth;
   private static int panelHeight;
   private static int originX = 0;
   private static int originY = 24;
   private static Image[] frameImages = new Image[3];
   private static int panelY = 160;
   private static int frameIndex;
   private static String separator;
   private static String playerName;
   /**
    * The five note vectors are parallel per player: one index names one note in all of them, so
    * every add and remove touches all five, and noteCount must equal their size.
    */
   private static Vector[] noteTimes = new Vector[4];
   private static Vector[] noteX = new Vector[4];
   private static Vector[] noteY = new Vector[4];
   private static Vector[] noteLives = new Vector[4];
   private static Vector[] noteVariants = new Vector[4];
   private static Vector[] releaseGrades = new Vector[4];
   private static Vector[] barLevels = new Vector[4];
   private static int[] lastGrades = new int[4];
   private static int[] barDirections = new int[4];
   private static int[] barPositions = new int[4];
   private static int[] barHeights = new int[4];
   private static int tapCount;
   private static int targetCount;
   private static int[] targetPositions = new int[25];
   private static int hitWindow;
   private static HitEffect hitEffect;
   private static int effectTimer;
   private static int effectState;
   private static int speedDivisor = 30;
   private static int speed;
   private static int progress;
   /**
    * Eleven segment lengths join the twelve path points.
    */
   private static int[] segmentLengths = new int[11];
   private static int[] pathX = new int[12];
   private static int[] pathY = new int[12];
   private static int noteCount;
   private static int missCount = 0;
   private static int cursorX;
   private static int cursorY;
   private static int proximity = 0;
   private static int barHits;
   private static int fallStart;
   private static int barSpeed;
   private static int barDisplay;
   private static int barTarget;
   private static int previousTarget;
   private static int barBase;
   private static int sweetSpot;
   private static int sweetRange;
   private static int marginLeft;
   private static int marginRight;
   /**
    * Nine height steps, indexed by grade or 8 - grade.
    */
   private static int[] gradeSteps = new int[9];
   private static int needleFrame = 4;
   private static int needleOffset;
   private static int barGrade;
   /**
    * Two x/y curve pairs: 0 and 1 for the falling bar, 2 and 3 for the rising one.
    */
   private static int[][] curves = new int[4][];
   private static int titleStage;
   private static int titleTime;

   /**
    * A skip request advances the state before any title stage runs.
    */
   public final void updateTitle(long elapsed, int mode, long heldKeys, long pressedKeys) {
      if (skipRequested) {
         advanceState();
      }

      titleTime = (int) (titleTime + elapsed);
      switch (titleStage) {
         case 0:
            setPlayerPosition(1, 0);
            sprites[3] = new Panel(0, 160, 0, 127, 600, 0, 20);
            return;
         case 1:
            // 1048608 is 0x100020, bits 5 and 20; bit 0 must not be pressed at the same time.
            if (!busy && (pressedKeys & 1048608L) > 0L && (pressedKeys & 1L) <= 0L) {
               titleStage = 2;
               clearTexts();
               addText(getResourceString(307), 1, font, textStyle, 64, 80, -1, 0, 16776960, 1, 17);
               return;
            }
            break;
         case 2:
            setPlayerPosition(3, 0);
            clearTexts();
            addText(getResourceString(378), 1, font, textStyle, 64, 88, -1, 0, 16776960, 2, 17);
            return;
         case 3:
            if (!busy && (pressedKeys & 1048608L) > 0L) {
               advanceState();
            }
            break;
         default:
            break;
      }
   }

   public final void updateScore(long elapsed, int mode, long heldKeys, long pressedKeys) {
      switch (bonusStage) {
         case 0:
            bonusStage = 1;
            return;
         case 1:
            resetScore();
            handleInput();
            return;
         case 2:
            if ((pressedKeys & 32L) <= 0L) {
               return;
            }

            clearTexts();
            addText(getResourceString(370), 1, font, textStyle, 64, 80 - (bannerImage.getHeight() >> 1), 1000, 0, 16776960, 4, 17);
            bonusStage = 3;
            return;
         case 3: {
            // Grade runs 0 to 5 and the bonus -2 to +3. A level of 60000 gives 300000 / 100000 =
            // 3, a bonus of +1. Both use the level from before this frame's drain or press.
            int grade = powerLevel * 5 / 100000;
            bonuses[playerIndex] = grade - 2;
            bonusTimer = (int) (bonusTimer - elapsed);
            if (bonusTimer <= 0) {
               clearTexts();
               String bonusText = "";
               if (bonuses[playerIndex] < 0) {
                  bonusText = "" + bonuses[playerIndex] + "% " + getResourceString(405);
               } else if (bonuses[playerIndex] > 0) {
                  bonusText = "+" + bonuses[playerIndex] + "% " + getResourceString(403);
               }

               separator = getResourceString(316);
               addText(getResourceString(372) + separator + getResourceString(395 + grade) + separator + bonusText, 1, font, textStyle, 64, 12, -1, 0, 16776960, 2, 17);
               bonusStage = 4;
               holdFor(1500L);
               return;
            }

            // the power level drains over time and rises with each key press
            if ((pressedKeys & 32L) <= 0L) {
               // Drains 25000 per second when the key bit is not pressed, so a 40 ms frame takes
               // 1000. Each press adds 7000, and the level stays within 0 to 100000.
               powerLevel = (int) (powerLevel - 25000L * elapsed / 1000L);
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
               addText(getResourceString(395 + grade) + separator + "+" + bonuses[playerIndex] + "% " + getResourceString(403), 1, font, textStyle, 64, 12, -1, 0, 16776960, 2, 17);
               bonusStage = 4;
               holdFor(1500L);
               return;
            }

            displayValue = Resources.toDisplayValue(powerLevel);
            return;
         }
         case 4:
            if (!busy) {
               sprites[0].restart(700, 300);
               holdFor(1000L);
               bonusStage = 5;
               return;
            }
            break;
         case 5:
            // The condition reduces to busy with no press of the key bits, so this stage waits
            // only while busy, and a press moves on at once.
            if (busy && (!busy || (pressedKeys & 1048608L) <= 0L)) {
               break;
            }

            raceStage = 5;
            break;
         default:
            break;
      }
   }

   public final void updateRace(long elapsed, int mode, long heldKeys, long pressedKeys) {
      switch (raceStage) {
         case 0:
            startGame(mode);
            buildTrackPoints();
            return;
         case 1:
            if (updateScene(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            sprites[5] = new Panel(128, panelY + 40, 128 - frameImages[frameIndex / 3].getWidth() * 3 / 4, panelY, 700, 500, 36);
            raceStage = 2;
            return;
         case 2:
            if (updateSelector(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            updateAnimation(elapsed, false);
            return;
         case 3: {
            if (!hasElapsed(elapsed)) {
               return;
            }

            if (effectTimer > 0) {
               effectTimer = (int) (effectTimer - elapsed);
            }

            if (effectState == 1) {
               hitEffect.update(elapsed);
               if (hitEffect.isDone()) {
                  effectState = 0;
                  hitEffect.setState(effectState);
               }
            }

            if (!busy) {
               // Progress moves only while not busy, scaled by speed over speedDivisor. elapsed 50
               // at speed 100 and divisor 30 adds 166 toward the 100000 finish.
               progress = (int) (progress + elapsed * 100L * speed / speedDivisor / 100L);
            }

            if (progress >= 100000) {
               separator = getResourceString(316);
               addText(getResourceString(381) + separator + getResourceString(383), 1, font, textStyle, 64, 26, -1, 0, 16776960, 2, 17);
               holdFor(2500L);
               raceStage = 4;
            }

            // find the path segment holding the current progress
            int segmentEnd = 0;
            // Defaults to the last segment, which with 11 lengths and 12 points keeps segment + 1
            // inside the point arrays.
            int segment = segmentLengths.length - 1;
            for (int index = 0; index < segmentLengths.length; index++) {
               segmentEnd += segmentLengths[index];
               if (progress < segmentEnd) {
                  segment = index;
                  break;
               }
            }

            // The factor is progress measured from the start of the segment. With lengths of 10000
            // each and progress 25000, the loop stops at segment 2 with segmentEnd 30000, giving
            // 5000, a point halfway from pathX[2] to pathX[3]. Past the total length the point
            // runs on beyond the last path point. Each segment length must be nonzero.
            cursorX = pathX[segment] + (progress - segmentEnd + segmentLengths[segment]) * (pathX[segment + 1] - pathX[segment]) / segmentLengths[segment];
            cursorY = pathY[segment] + (progress - segmentEnd + segmentLengths[segment]) * (pathY[segment + 1] - pathY[segment]) / segmentLengths[segment];
            cursorX += 0;
            cursorY += 0;
            int firstNote = 0;
            int nearestDistance = 100000;
            int nearestOffset = 100000;
            int nearestNote = 0;
            // The signed offset is negative once the note lies behind progress; on equal distances
            // the earlier note is kept.
            for (int note = 0; note < noteCount; note++) {
               int distance = Math.abs(((Integer) noteTimes[playerIndex].elementAt(note)).intValue() - progress);
               int offset = ((Integer) noteTimes[playerIndex].elementAt(note)).intValue() - progress;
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

            int noteLife = ((Integer) noteLives[playerIndex].elementAt(nearestNote)).intValue();
            // Proximity just fell to 0 while the nearest note is still at full life and behind the
            // cursor, so it was passed untapped. Speed drops by 20, floored at 80, and the run
            // ends if this is near the last target.
            if (previousProximity > 0 && proximity == 0 && noteLife == 4 && nearestOffset < 0) {
               speed -= 20;
               if (speed < 80) {
                  speed = 80;
               }

               addText(playerName + separator + getResourceString(380), 1, font, textStyle, 64, 8, 1000, 0, 16776960, 4, 17);
               if (progress > targetPositions[targetCount - 1] - hitWindow) {
                  addText(getResourceString(381) + separator + getResourceString(383), 1, font, textStyle, 64, 26, -1, 0, 16776960, 2, 17);
                  holdFor(2500L);
                  raceStage = 4;
               }
            }

            int tapResult = 0;
            if (!busy && effectState == 0 && (pressedKeys & 1048608L) > 0L && (pressedKeys & 1L) <= 0L) {
               effectState = 1;
               hitEffect.setState(effectState);
               effectTimer = 300;
               int soundType = 1;
               tapCount++;
               int grade;
               // Grade 4 is the inner quarter of the window. With hitWindow 2000, distance 0 gives
               // 1999 / 500 + 1 = 4 and distance 1600 gives 399 / 500 + 1 = 1; negatives are
               // clamped to 0.
               if ((grade = (hitWindow - 1 - nearestDistance) / (hitWindow / 4) + 1) < 0) {
                  grade = 0;
               }

               switch (grade) {
                  case 0:
                     speed -= 20;
                     break;
                  case 1:
                     speed -= 10;
                     break;
                  case 2:
                     speed += 0;
                     break;
                  case 3:
                     speed += 5;
                     break;
                  case 4:
                     speed += 10;
                     break;
                  default:
                     break;
               }

               // Speed is held within 80 to 150 whichever grade applied.
               if (speed < 80) {
                  speed = 80;
               }

               if (speed > 150) {
                  speed = 150;
               }

               if (nearestDistance < hitWindow) {
                  if (noteLife > 0) {
                     // A fresh note has life 4, so a grade 4 tap clears it at once while weaker
                     // taps need several. Removal drops the same index from all five vectors to
                     // keep them aligned.
                     int remainingLife = noteLife - grade;
                     noteLives[playerIndex].setElementAt(new Integer(remainingLife), nearestNote);
                     int textX = ((Integer) noteX[playerIndex].elementAt(nearestNote)).intValue() + originX;
                     int textY = ((Integer) noteY[playerIndex].elementAt(nearestNote)).intValue() + originY - 20;
                     if (remainingLife <= 0) {
                        noteCount--;
                        noteLives[playerIndex].removeElementAt(nearestNote);
                        noteX[playerIndex].removeElementAt(nearestNote);
                        noteY[playerIndex].removeElementAt(nearestNote);
                        noteTimes[playerIndex].removeElementAt(nearestNote);
                        noteVariants[playerIndex].removeElementAt(nearestNote);
                     }

                     if (noteCount == 0) {
                        addText(getResourceString(381) + separator + getResourceString(382), 1, font, textStyle, 64, 26, -1, 0, 16776960, 2, 17);
                        holdFor(2500L);
                        raceStage = 4;
                     } else if (progress > targetPositions[targetCount - 1] - hitWindow && progress < targetPositions[targetCount - 1] + hitWindow) {
                        addText(getResourceString(381) + separator + getResourceString(383), 1, font, textStyle, 64, 26, -1, 0, 16776960, 2, 17);
                        holdFor(2500L);
                        raceStage = 4;
                     }

                     String gradeText = "" + grade * 25 + "%";
                     int textOffset = 0;
                     int textWidth = measureText(textStyle, gradeText);
                     // Keeps the grade text within 0 to 128 across.
                     int clampedX = textX < 0 ? 0 : textX + textWidth > 128 ? 128 - textWidth - 1 : textX;
                     addText(gradeText, 1, font, textStyle, clampedX, textY, 1000, 0, 16776960, 4, 36);
                  }
               } else {
                  // A miss plants a new full-life note at the cursor's current place on the path,
                  // growing all five vectors together.
                  missCount++;
                  int size;
                  if ((size = noteLives[playerIndex].size()) >= noteLives[playerIndex].capacity()) {
                     size += 10;
                     noteLives[playerIndex].ensureCapacity(size);
                     noteX[playerIndex].ensureCapacity(size);
                     noteY[playerIndex].ensureCapacity(size);
                     noteTimes[playerIndex].ensureCapacity(size);
                     noteVariants[playerIndex].ensureCapacity(size);
                  }

                  noteCount++;
                  noteLives[playerIndex].addElement(new Integer(4));
                  noteTimes[playerIndex].addElement(new Integer(progress));
                  noteX[playerIndex].addElement(new Integer(cursorX));
                  noteY[playerIndex].addElement(new Integer(cursorY));
                  noteVariants[playerIndex].addElement(new Integer(Resources.random(3)));
                  addText(getResourceString(385), 1, font, textStyle, 64, cursorY + originY - 20, 1000, 0, 16776960, 4, 17);
                  // Third of the run from progress, 0 to 2; progress 50000 gives 150000 / 100000 =
                  // 1. Each player's count per third stops at 3.
                  int third = Math.min(Math.max(progress * 3 / 100000, 0), 2);
                  iconCounts[playerIndex][third]++;
                  if (iconCounts[playerIndex][third] > 3) {
                     iconCounts[playerIndex][third] = 3;
                  }

                  soundType = 2;
               }

               hitScore += grade * 25;
               // Average score over targets and misses, less one per miss. hitScore 300 with 5
               // targets and 1 miss gives 300 / 6 - 1 = 49.
               setVolume(hitScore / (targetCount + missCount) - missCount);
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
               hitEffect.update(elapsed);
               if (hitEffect.isDone()) {
                  effectState = 0;
                  hitEffect.setState(effectState);
               }
            }

            // Reduces to busy with either no key press or bonusStage 4, which keeps waiting.
            // Otherwise busy is cleared, so a press cuts the hold short except during bonus stage
            // 4.
            if (busy && (!busy || (pressedKeys & 1048608L) <= 0L || bonusStage == 4)) {
               if (busy) {
                  return;
               }
            } else {
               busy = false;
            }

            if (bonusPhase) {
               updateScore(elapsed, mode, heldKeys, pressedKeys);
               return;
            }

            raceStage = 5;
            return;
         case 5:
            completeLevel(elapsed, mode, heldKeys, pressedKeys);
            return;
         case 6:
            if (isTimeUp(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            raceStage = 7;
            return;
         case 7:
            if (updatePlay(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            advanceLevel(elapsed, mode, heldKeys, pressedKeys);
            return;
         case 8:
            updateInput(elapsed, mode, heldKeys, pressedKeys);
            break;
         default:
            break;
      }
   }

   public final void updateBars(long elapsed, int mode, long heldKeys, long pressedKeys) {
      switch (raceStage) {
         case 0:
            startGame(mode);
            resetRace();
            return;
         case 1:
            if (updateScene(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            sprites[5] = new Panel(128, panelY + 40, 128 - frameImages[frameIndex / 3].getWidth() * 3 / 4, panelY, 700, 500, 36);
            raceStage = 2;
            return;
         case 2:
            if (updateSelector(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            if (updateIntro(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            updateAnimation(elapsed, false);
            return;
         case 3: {
            if (!hasElapsed(elapsed)) {
               return;
            }

            boolean hit = false;
            int grade = 0;
            int textOffset = 0;
            // The cast applies to elapsed before the product, so this is int arithmetic. elapsed
            // 40 with barSpeed 50000 moves 2000.
            int step = (int) elapsed * barSpeed / 1000;
            if (barDirections[playerIndex] == 1) {
               barPositions[playerIndex] += step;
            } else {
               barPositions[playerIndex] -= step;
               if (barPositions[playerIndex] > 0) {
                  // Maps the fall from fallStart down to 0 onto barBase up to barTarget. fallStart
                  // 40000, base 20000, target 50000 and position 10000 give 30000 * 30000 / 40000
                  // + 20000 = 42500.
                  barDisplay = (fallStart - barPositions[playerIndex]) * (barTarget - barBase) / fallStart;
                  barDisplay += barBase;
               } else {
                  barDisplay = barTarget;
               }
            }

            // grade 0..4 by how close the bar is to the sweet spot
            barGrade = (sweetRange - 1 - Math.abs(barPositions[playerIndex] - sweetSpot)) / (sweetRange >> 2) + 1;
            // sweetRange >> 2 must be nonzero. With sweetRange 8000, a spot-on position gives 7999
            // / 2000 + 1 = 4, and anything beyond the range goes negative and is clamped here.
            if (barGrade < 0) {
               barGrade = 0;
            }

            // Frame 4 is centred. The falling bar uses frames 3 down to 0 with negative offsets,
            // the rising bar frames 5 to 8 with positive ones, by grade.
            switch (barGrade) {
               case 0:
                  needleFrame = 4;
                  needleOffset = 0;
                  break;
               case 1:
                  if (barDirections[playerIndex] == 0) {
                     needleFrame = 3;
                     needleOffset = -2;
                     break;
                  }

                  needleFrame = 5;
                  needleOffset = 2;
                  break;
               case 2:
                  if (barDirections[playerIndex] == 0) {
                     needleFrame = 2;
                     needleOffset = -4;
                     break;
                  }

                  needleFrame = 6;
                  needleOffset = 4;
                  break;
               case 3:
                  if (barDirections[playerIndex] == 0) {
                     needleFrame = 1;
                     needleOffset = -6;
                     break;
                  }

                  needleFrame = 7;
                  needleOffset = 6;
                  break;
               case 4:
                  if (barDirections[playerIndex] == 0) {
                     needleFrame = 0;
                     needleOffset = -8;
                     break;
                  }

                  needleFrame = 8;
                  needleOffset = 8;
                  break;
               default:
                  break;
            }

            // keyDown uses the held state, so a hit is pressing while falling or letting go while
            // rising, counted only once the position has crossed zero in the direction of travel.
            boolean keyDown = (heldKeys & 1048608L) > 0L && (pressedKeys & 1L) <= 0L;
            if (keyDown && barDirections[playerIndex] == 0 || !keyDown && barDirections[playerIndex] == 1) {
               if (barDirections[playerIndex] == 1 && barPositions[playerIndex] > 0 || barDirections[playerIndex] == 0 && barPositions[playerIndex] < 0) {
                  barHits++;
                  hit = true;
                  grade = barGrade;
                  int textX = originX + marginLeft + barHeights[playerIndex] * (panelWidth - marginRight - marginLeft) / 100000;
                  String gradeText = "" + grade * 25 + "%";
                  int textSpacing = 0;
                  int textWidth = measureText(textStyle, gradeText);
                  if (textX < 10) {
                     textX = 10;
                  }

                  // Keeps the text between 10 and the 128 right edge.
                  if (textX > 128 - textWidth) {
                     textX = 128 - textWidth;
                  }

                  addText(gradeText, 1, font, textStyle, textX, originY + 5, 1000, 0, 16776960, 4, 36);
               }
            } else if (barDirections[playerIndex] == 0 && barPositions[playerIndex] < sweetSpot || barDirections[playerIndex] == 1 && barPositions[playerIndex] > sweetSpot) {
               barHits++;
               hit = true;
               grade = 0;
               addText(getResourceString(386), 1, font, textStyle, 64, originY + 5, 1000, 0, 16776960, 4, 33);
            }

            int stepIndex = grade;
            if (hit) {
               playSound(40, false);
               needleFrame = 4;
               if (barDirections[playerIndex] == 1) {
                  // Grade indexes the side before the sweet spot and 8 - grade the side past it,
                  // so both sides meet at index 4 for a grade 4 hit.
                  if (barPositions[playerIndex] - sweetSpot > 0) {
                     stepIndex = 8 - grade;
                  }

                  // Turning to fall: height grows by the step, capped at 100000, and the next
                  // sweet spot is read from curves 0 and 1 at the new target.
                  fallStart = barPositions[playerIndex];
                  barDirections[playerIndex] = 0;
                  barBase = barHeights[playerIndex];
                  barDisplay = barHeights[playerIndex];
                  barHeights[playerIndex] += gradeSteps[stepIndex];
                  if (barHeights[playerIndex] > 100000) {
                     barHeights[playerIndex] = 100000;
                  }

                  previousTarget = barTarget;
                  barTarget = barHeights[playerIndex];
                  sweetSpot = meterFromPosition(barTarget, 0);
                  barLevels[playerIndex].addElement(new Integer(barHeights[playerIndex]));
                  lastGrades[playerIndex] = grade;
               } else {
                  if (barPositions[playerIndex] - sweetSpot < 0) {
                     stepIndex = 8 - grade;
                  }

                  // Turning to rise: the sweet spot comes from curves 2 and 3 at the same target,
                  // and the step index is logged as the release grade.
                  barDirections[playerIndex] = 1;
                  sweetSpot = meterFromPosition(barTarget, 1);
                  releaseGrades[playerIndex].addElement(new Integer(stepIndex));
               }

               hitScore += grade * 25;
               // barHits was raised just above, so the divisor is at least 1.
               setVolume(hitScore / barHits);
            }

            // previousTarget is the target before the latest raise, so full height must have been
            // reached on an earlier raise. The round ends once the level and release logs are one
            // apart.
            if (previousTarget >= 100000 && barLevels[playerIndex].size() - 1 == releaseGrades[playerIndex].size()) {
               addText(getResourceString(392), 1, font, textStyle, 64, 26, -1, 0, 16776960, 2, 17);
               holdFor(2500L);
               raceStage = 4;
               return;
            }
            break;
         }
         case 4:
            // Same wait as the race version without the bonus-stage exception: while busy, only a
            // key press clears the hold.
            if (busy && (!busy || (pressedKeys & 1048608L) <= 0L)) {
               if (busy) {
                  return;
               }
            } else {
               busy = false;
            }

            if (bonusPhase) {
               updateScore(elapsed, mode, heldKeys, pressedKeys);
               return;
            }

            raceStage = 5;
            return;
         case 5:
            completeLevel(elapsed, mode, heldKeys, pressedKeys);
            return;
         case 6:
            if (isTimeUp(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            raceStage = 7;
            return;
         case 7:
            if (updatePlay(elapsed, mode, heldKeys, pressedKeys)) {
               return;
            }

            advanceLevel(elapsed, mode, heldKeys, pressedKeys);
            return;
         case 8:
            updateInput(elapsed, mode, heldKeys, pressedKeys);
            break;
         default:
            break;
      }
   }

   public static final int meterFromPosition(int height, int direction) {
      int unusedValue = 0;
      int xCurve = 0;
      int yCurve = 1;
      if (direction == 1) {
         xCurve = 2;
         yCurve = 3;
      }

      // Height 0 to 100000 maps across the panel between the margins. panelWidth 128 with margins
      // 10 and 8 puts 50000 at 10 + 50000 * 110 / 100000 = 65.
      int x = marginLeft + height * (panelWidth - marginLeft - marginRight) / 100000;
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
}

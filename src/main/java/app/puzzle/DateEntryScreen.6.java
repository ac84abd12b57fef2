/*
 * Runs a multi-step results screen through one entry point called with a phase. Phase 0 derives
 * score totals, daily averages and feedback text from GameCanvas.tierScores and
 * GameCanvas.saveData, and saves today's average. Phase 1 advances whichever sub-screen
 * GameCanvas.pendingScreen names, and phase 2 draws the sub-screen latched at the start of the
 * last update. Phase 3 clears touch areas and resets GameCanvas's mode and tier fields. Almost all
 * working values live in slots of GameCanvas.dateDigits, so phase 0 must run first, then 1 and 2
 * each frame, then 3. Sub-screen 4 leads to 5 or 0, 5 leads to 0 and 0 leads to 1, while 2 and 3
 * lead through 7 and 9 to the two-button choice on 10.
 */
package app.puzzle;

import javax.microedition.midlet.MIDlet;

/**
 * Score summary and date-change screen. State 0 initialises, 1 updates,
 * 2 draws and 3 tears the screen down.
 */
public final class DateEntryScreen {

  private static int frame;
  public static int frameCount;
  private static int[] accentColors = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
  private static int barUnit;
  private static int allMask = 15;
  private static int cursorBase;
  /**
   * Built when the class initialises, so GameScreen.glApp must already hold the MIDlet by then;
   * the version property is followed by "|".
   */
  private static String versionTag = new StringBuffer().append(((MIDlet) GameScreen.glApp).getAppProperty("MIDlet-Version")).append("|").toString();
  /**
   * Used in pairs for the five bars: entry bar*2 fills the bar body and bar*2+1 fills its cap.
   */
  private static int[] barColors = new int[]{44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199, 16711935, 0};
  /**
   * Set during drawing when the new tier is above the old one or cheatEnabled is on; it gates the
   * tier-reveal drawing on sub-screen 5.
   */
  private static boolean showBar;
  /**
   * Button selected on sub-screen 10, either 0 or 1; drawing resets any other value to 0.
   */
  private static int cursor3;
  /**
   * Offset added to the computed tier while cheatEnabled lets keys browse tiers on sub-screen 5;
   * every init resets it to 0.
   */
  private static int dragOffset;
  private static int cursor2;
  private static int hiScore;
  private static int monthMask;
  private static String[] choiceNames;
  private static int deltaAccum;
  private static StringBuffer textBuffer;
  private static String pendingText;
  private static int exactScore;
  private static long lastTime;
  private static boolean flashing;
  private static int choice;
  public static boolean screenActive;
  static int[] defaultItems;
  static int[] columnOffsets;
  private static int cursorCol;
  private static int blinkTimer;
  private static byte[] stateBytes;
  /**
   * When this is set before init, both saves are skipped and the screen opens directly on the
   * choice screen 10; init then clears it.
   */
  private static boolean exitRequested;
  private static String statusText;
  private static int frameCounter;
  /**
   * Frame index from 0 to 4 for the two side animations on sub-screen 5, advanced once per draw.
   */
  private static int nextScreen;
  private static boolean hasTapped;
  /**
   * Init reuses dragStartX with dragDeltaX, and dragStartY with dragDeltaY, to hold the index and
   * value of the lowest and the highest tier score.
   */
  private static int dragStartX;
  private static int dragStartY;
  private static int dragDeltaX;
  private static int dragDeltaY;
  /**
   * True from init until teardown.
   */
  static boolean flushPending;
  private static boolean gameOver;
  /**
   * Tier shown on sub-screen 5, recomputed on every draw as the new tier plus dragOffset and kept
   * within 0 to 20.
   */
  private static int cursor;
  /**
   * Drawing reuses this to hold the old tier derived from dateDigits[14].
   */
  private static int pressedKeys;
  /**
   * Counts confirm presses on sub-screen 5 and is separate from GameCanvas.releasedKeys: the first
   * press reveals the tier, the second adds the panel and the third leaves for sub-screen 0.
   */
  private static int releasedKeys;
  private static int holdCount;
  /**
   * Frame counter: touch releases on sub-screens 5 and 9 are ignored until it passes 10, and
   * sub-screen 9 resets it on each release it accepts.
   */
  private static int difficulty;
  private static int pendingScore;
  private static int[] iconIndices;
  private static int nextState;

  public static void runPhase3(int state) {
    if (state == 0) {
      DateEntryScreen.dragOffset = 0;
      nextScreen = 0;
      hasTapped = true;
      gameOver = false;
      flushPending = true;
      // Slot 0 of group2Sprites is replaced on every init; the array is allocated only the first
      // time.
      if (GameCanvas.group2Sprites == null) {
        GameCanvas.group2Sprites = new Layout[1];
      }

      GameCanvas.group2Sprites[0] = new Layout(GameCanvas.loadResource(23, true), 0);
      GameCanvas.group2Sprites[0].setMode(1, true);
      int slot;
      // Skipped when exitRequested is set, so re-entering for the choice screen leaves the saved
      // day and the save file alone.
      if (!exitRequested) {
        GameCanvas.setSaveField(462, GameCanvas.dayOfMonth);
        System.currentTimeMillis();
        GameCanvas.saveGame(true);
      }

      // A fresh 41-slot array. Slots 0 and 1 drive the score count-up, 4 is the scale maximum, 9
      // is the pixel divisor, 13 to 15 hold the average animation, 16 is the displayed total, 17
      // the real total, 18 the save-byte sum, 10 a frame counter, and 5 to 8 are drawing scratch.
      GameCanvas.dateDigits = new int[41];
      GameCanvas.labelTexts = new String[5];
      GameCanvas.dateDigits[0] = 0;
      GameCanvas.dateDigits[1] = 1;
      // Sub-screens start at 4, the average animation, rather than at the score count-up.
      GameCanvas.pendingScreen = 4;
      GameCanvas.addFullScreenArea();
      GameCanvas.elapsed = 0;
      GameCanvas.dateDigits[10] = 0;
      GameCanvas.dateDigits[2] = 0;
      GameCanvas.dateDigits[3] = 0;
      GameCanvas.dateDigits[4] = 0;

      // Leaves dateDigits[4] holding the highest tier score, which becomes the top of the bar
      // scale.
      for (slot = 0; slot < 5; ++slot) {
        if (GameCanvas.dateDigits[4] < GameCanvas.tierScores[slot]) {
          GameCanvas.dateDigits[4] = GameCanvas.tierScores[slot];
        }
      }

      // Picks a divisor so the tallest bar is about 120 pixels; a maximum of 2400, for example,
      // gives 20 and a 120-pixel bar. At 1500 or below, the scale is fixed at 1500 with divisor
      // 12, so a score of 600 draws 50 pixels.
      if (GameCanvas.dateDigits[4] > 1500) {
        GameCanvas.dateDigits[9] = GameCanvas.dateDigits[4] / 120;
      } else {
        GameCanvas.dateDigits[4] = 1500;
        GameCanvas.dateDigits[9] = 12;
      }

      GameCanvas.labelTexts[0] = GameCanvas.strings[68];
      GameCanvas.labelTexts[1] = GameCanvas.strings[69];
      GameCanvas.labelTexts[2] = GameCanvas.strings[70];
      GameCanvas.labelTexts[3] = GameCanvas.strings[71];
      GameCanvas.labelTexts[4] = GameCanvas.strings[72];
      GameCanvas.dateDigits[17] = 0;
      GameCanvas.dateDigits[18] = 0;

      // Slot 17 totals the five tier scores, and slot 18 sums saveData bytes 334 to 338 to form
      // today's average.
      for (slot = 0; slot < 5; ++slot) {
        GameCanvas.dateDigits[18] += GameCanvas.saveData[slot + 334];
        GameCanvas.dateDigits[17] += GameCanvas.tierScores[slot];
      }

      int totalScore = GameCanvas.dateDigits[17];
      int currentAvg = 0;
      int previous = 0;
      int yesterday = 0;
      int earliest = 0;
      // Integer division truncates, so a sum of 47 gives 9.
      currentAvg = GameCanvas.dateDigits[18] / 5;
      // saveData[388] indexes six-byte records starting at 334, and byte 5 of each record holds a
      // stored average. Each of the three earlier records is read only when the index is large
      // enough; otherwise its value stays 0.
      if (GameCanvas.saveData[388] > 1) {
        previous = GameCanvas.saveData[334 + (GameCanvas.saveData[388] - 1) * 6 + 5];
      }

      if (GameCanvas.saveData[388] > 2) {
        yesterday = GameCanvas.saveData[334 + (GameCanvas.saveData[388] - 2) * 6 + 5];
      }

      if (GameCanvas.saveData[388] > 3) {
        earliest = GameCanvas.saveData[334 + (GameCanvas.saveData[388] - 3) * 6 + 5];
      }

      GameCanvas.clearTexts();
      // At most one of these three texts is added, and the third can apply only when the total is
      // negative.
      if (totalScore == 0) {
        GameCanvas.addText(GameCanvas.strings[684]);
      } else if (totalScore > 0) {
        GameCanvas.addText(GameCanvas.strings[685]);
      } else if (currentAvg > previous) {
        GameCanvas.addText(GameCanvas.strings[686]);
      }

      // The trend text reflects the longest run of falling averages: three falls add 687, two add
      // 688, one adds 689 and none adds nothing.
      if (currentAvg < previous && previous < yesterday && yesterday < earliest) {
        GameCanvas.addText(GameCanvas.strings[687]);
      } else if (currentAvg < previous && previous < yesterday) {
        GameCanvas.addText(GameCanvas.strings[688]);
      } else if (currentAvg < previous) {
        GameCanvas.addText(GameCanvas.strings[689]);
      }

      // Seeds for the min/max scan: any score beats MAX_VALUE, and index 6 survives for the
      // maximum only when no score is above 0. The strict comparisons keep the first index when
      // scores tie.
      dragStartX = 6;
      dragStartY = 6;
      dragDeltaX = Integer.MAX_VALUE;
      dragDeltaY = 0;

      int tierIdx;
      for (tierIdx = 0; tierIdx < 5; ++tierIdx) {
        if (GameCanvas.tierScores[tierIdx] < dragDeltaX) {
          dragStartX = tierIdx;
          dragDeltaX = GameCanvas.tierScores[tierIdx];
        }

        if (GameCanvas.tierScores[tierIdx] > dragDeltaY) {
          dragStartY = tierIdx;
          dragDeltaY = GameCanvas.tierScores[tierIdx];
        }
      }

      // Praise for a best tier above 800 and a tip for a weakest tier below 600 are joined with
      // "|". When only the tip applies, the text starts with "|"; when neither applies, an empty
      // string is still added.
      String advice = "";
      if (dragDeltaY > 800) {
        advice = GameCanvas.strings[690 + dragStartY];
      }

      if (dragDeltaX < 600) {
        advice = new StringBuffer().append(advice).append("|").append(GameCanvas.strings[695 + dragStartX]).toString();
      }

      GameCanvas.addText(advice);
      if (!exitRequested) {
        GameCanvas.dateDigits[16] = 0;
        // Stores today's average in the current record; the byte cast keeps only the low 8 bits of
        // the value.
        GameCanvas.saveData[334 + GameCanvas.saveData[388] * 6 + 5] = (byte) (GameCanvas.dateDigits[18] / 5);
        GameCanvas.dateDigits[10] = 0;
        GameCanvas.saveGame(true);
      }

      // Slot 13 is the current record's average, and slot 14 is the previous record's average or 0
      // for the first records; sub-screen 4 moves slot 15 from 0 up to their difference.
      GameCanvas.dateDigits[13] = GameCanvas.saveData[334 + GameCanvas.saveData[388] * 6 + 5];
      GameCanvas.dateDigits[14] = GameCanvas.dateDigits[13];
      if (GameCanvas.saveData[388] > 1) {
        GameCanvas.dateDigits[14] = GameCanvas.saveData[334 + (GameCanvas.saveData[388] - 1) * 6 + 5];
      } else {
        GameCanvas.dateDigits[14] = 0;
      }

      // Resets this class's own press counters, not the GameCanvas fields that share their names.
      releasedKeys = 0;
      holdCount = 0;
      // Re-entry path: the results are skipped and the two-button choice opens directly.
      if (exitRequested) {
        GameCanvas.pendingScreen = 10;
        GameCanvas.removeFullScreenArea();
        drawChoiceButtons(false);
        exitRequested = false;
      }
    }
    int id;
    String prompt;
    if (state == 1) {
      // Latches the sub-screen for this frame. Drawing reads this copy, so a change made below is
      // drawn only after the next update.
      GameCanvas.bufferedPresses = GameCanvas.pendingScreen;
      switch (GameCanvas.bufferedPresses) {
        case 0:
          // Accelerating count-up: slot 0 grows by 1, 2, 3, ... each frame, giving 0, 1, 3, 6, 10.
          // Slot 16 grows by total*step/max, and the divisor, slot 4, is always at least 1500
          // after init.
          GameCanvas.dateDigits[0] += GameCanvas.dateDigits[1];
          ++GameCanvas.dateDigits[1];

          GameCanvas.dateDigits[16] += GameCanvas.dateDigits[17] * GameCanvas.dateDigits[1] / GameCanvas.dateDigits[4];
          // A released touch is turned into the confirm key bits, so touch and keys follow one
          // path.
          if ((id = GameCanvas.takeReleasedId()) != -1) {
            GameCanvas.setKeys(262176);
          }

          // Ends when either counter reaches its target or on a fresh press, and both counters are
          // snapped to their final values.
          if (GameCanvas.dateDigits[16] >= GameCanvas.dateDigits[17] || GameCanvas.dateDigits[0] >= GameCanvas.dateDigits[4] || (GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            GameCanvas.dateDigits[16] = GameCanvas.dateDigits[17];
            GameCanvas.dateDigits[0] = GameCanvas.dateDigits[4];
            GameCanvas.pendingScreen = 1;
            // Clearing the key state keeps the same press from being seen again by the next
            // sub-screen.
            GameCanvas.repeatKeys = 0;
            GameCanvas.currentKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 1:
          if ((id = GameCanvas.takeReleasedId()) != -1) {
            GameCanvas.setKeys(262176);
          }

          if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            GameCanvas.removeFullScreenArea();
            // Clears bit 0 of stateFlags and leaves pendingScreen unchanged.
            GameCanvas.stateFlags &= -2;
            GameCanvas.stopSounds();
            GameCanvas.repeatKeys = 0;
            GameCanvas.currentKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 2:
          if ((id = GameCanvas.getReleasedId()) != -1) {
            GameCanvas.setKeys(262176);
          }

          if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            GameCanvas.pendingScreen = 7;
            GameCanvas.repeatKeys = 0;
            GameCanvas.currentKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 3:
          if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            GameCanvas.pendingScreen = 7;
            GameCanvas.elapsed = 0;
            GameCanvas.dateDigits[10] = 0;
            GameCanvas.repeatKeys = 0;
            GameCanvas.currentKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          } else {
            // Counts frames until a press arrives.
            ++GameCanvas.dateDigits[10];
          }
          break;
        case 4:
          if ((id = GameCanvas.takeReleasedId()) != -1) {
            GameCanvas.setKeys(262176);
          }

          // A press is accepted only after the average animation has reached its target.
          if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0 && GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13]) {
            GameCanvas.removeFullScreenArea();
            // Tier is (average+1)/5-1 with Java truncation: 10 gives 1, 25 gives 4 and 0 gives -1.
            // A rise in tier, or cheatEnabled, leads to the tier reveal on 5; otherwise the screen
            // goes straight to the count-up on 0.
            int oldTier = (GameCanvas.dateDigits[14] + 1) / 5 - 1;
            int newTier = (GameCanvas.dateDigits[13] + 1) / 5 - 1;
            boolean hackTemp = oldTier < newTier && newTier > -1;
            if (!hackTemp && !GameCanvas.cheatEnabled) {
              GameCanvas.pendingScreen = 0;
              GameCanvas.addFullScreenArea();
            } else {
              GameCanvas.pendingScreen = 5;
              GameCanvas.addFullScreenArea();
            }

            GameCanvas.setLabels("", GameCanvas.strings[GameCanvas.pickFace(GameCanvas.dateDigits[14], GameCanvas.dateDigits[13])]);
            GameCanvas.repeatKeys = 0;
            GameCanvas.currentKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          } else if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13] && GameCanvas.dateDigits[10] == 50) {
            GameCanvas.dateDigits[15] = GameCanvas.dateDigits[13] - GameCanvas.dateDigits[14];
            GameCanvas.dateDigits[10] = -1;
          } else if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] != GameCanvas.dateDigits[13]) {
            // A linear approach over 3000 ms: going from 10 to 25, the difference of 15 times
            // 1500/3000 gives 7 at the halfway point. Capping elapsed makes slot 15 stop exactly
            // at the difference.
            GameCanvas.dateDigits[15] = (GameCanvas.dateDigits[13] - GameCanvas.dateDigits[14]) * GameCanvas.elapsed / 3000;
            GameCanvas.elapsed = (int) ((long) GameCanvas.elapsed + GameCanvas.frameMillis);
            if (GameCanvas.elapsed > 3000) {
              GameCanvas.elapsed = 3000;
            }

            if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13]) {
              GameCanvas.dateDigits[10] = 0;
            }
          }

          ++GameCanvas.dateDigits[10];
          break;
        case 5:
          // Touch releases count only once difficulty has passed 10, and this sub-screen never
          // resets it.
          ++difficulty;
          if ((id = GameCanvas.takeReleasedId()) != -1 && difficulty > 10) {
            GameCanvas.setKeys(262176);
          }

          if (releasedKeys >= 2) {
            GameCanvas.stepSegment();
          }

          // With cheatEnabled, the two key groups move dragOffset down or up to browse tiers,
          // bounded by cursor staying above 0 or below 20.
          if (GameCanvas.cheatEnabled && ((GameCanvas.currentKeys & 32784) != 0 || (GameCanvas.currentKeys & 65600) != 0)) {
            if ((GameCanvas.currentKeys & 32784) != 0) {
              if (cursor > 0) {
                DateEntryScreen.dragOffset--;
              }
            } else if ((GameCanvas.currentKeys & 65600) != 0 && cursor < 20) {
              DateEntryScreen.dragOffset++;
            }

            GameCanvas.repeatKeys = 0;
            GameCanvas.currentKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          } else if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            // Each press advances the reveal, and the third press returns to the count-up.
            ++releasedKeys;
            if (releasedKeys == 3) {
              GameCanvas.pendingScreen = 0;
              GameCanvas.addFullScreenArea();
            }

            GameCanvas.repeatKeys = 0;
            GameCanvas.currentKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 7:
          // Shows the first text and moves to the reading sub-screen.
          GameCanvas.setAnchor(6, 160);
          GameCanvas.nextText();
          GameCanvas.pendingScreen = 9;
          break;
        case 9:
          GameCanvas.stepSegment();
          ++difficulty;
          if ((id = GameCanvas.getReleasedId()) != -1 && difficulty > 10) {
            difficulty = 0;
            GameCanvas.setKeys(262176);
          }

          if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            // When nextText returns true, a three-segment motion is set up and the choice screen
            // 10 opens.
            if (GameCanvas.nextText()) {
              GameCanvas.resetSegments();
              GameCanvas.setAnchor(326, 396);
              GameCanvas.setOrigin(30, 592);
              GameCanvas.setTarget(30, 386);
              GameCanvas.addSegment(0, 1);
              GameCanvas.addSegment(3, 1);
              GameCanvas.addSegment(0, 0);
              GameCanvas.startSegments();
              GameCanvas.setRedraw(true);


              GameCanvas.pendingScreen = 10;
              drawChoiceButtons(false);

            }

            GameCanvas.repeatKeys = 0;
            GameCanvas.currentKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 10:
          GameCanvas.stepSegment();
          GameCanvas.setSoftKeys(-5, -5);
          // A held touch highlights its button, and a release selects that button and acts as
          // confirm.
          if ((id = GameCanvas.getTouchedId()) != -1) {
            GameCanvas.lastTouchId = id;
            GameCanvas.pressed = true;
          } else {
            GameCanvas.lastTouchId = -1;
            GameCanvas.pressed = false;
          }
          if ((id = GameCanvas.takeReleasedId()) != -1) {
            cursor3 = id;
            GameCanvas.setKeys(262176);
            GameCanvas.pressed = false;
          }

          // The key groups move the selection between the two buttons, playing sound 1 only when
          // the selection changes.
          if ((GameCanvas.currentKeys & 16388) != 0 && cursor3 == 1) {
            cursor3 = 0;
            GameCanvas.playSound(1);
          }
          if ((GameCanvas.currentKeys & 131328) != 0 && cursor3 == 0) {
            cursor3 = 1;
            GameCanvas.playSound(1);
          }

          // Confirm sends inputs 8 and 14 for button 0, or input 6 for button 1, then redraws the
          // buttons.
          if ((GameCanvas.currentKeys & 262176) != 0) {
            if (cursor3 == 0) {
              GameCanvas.pushInput(8, false);
              GameCanvas.pushInput(14, false);
            } else {
              GameCanvas.pushInput(6, true);
            }
            GameCanvas.hasInput();
            drawChoiceButtons(true);
            GameCanvas.playSound(3);
          }
          // Sound 9 is requested on every frame of this sub-screen.
          GameCanvas.playSound(9);
          break;
      }
    }

    if (state == 2) {
      // The prompt is string 88 before sub-screen 4 and string 90 from 4 on. On 5 it is string 506
      // and blinks until the first press, going blank for 10 of every 20 idle ticks.
      if (GameCanvas.bufferedPresses < 4) {
        prompt = GameCanvas.strings[88];
      } else {
        prompt = GameCanvas.strings[90];
      }

      if (GameCanvas.bufferedPresses == 5) {
        prompt = GameCanvas.strings[506];
        if (releasedKeys == 0 && GameCanvas.idleTicks % 20 < 10) {
          prompt = "";
        }
      }

      GameCanvas.drawMessage(GameCanvas.graphics, prompt);
      if (GameCanvas.bufferedPresses == 5 && hasTapped) {
        hasTapped = false;
      }

      // Old and new tiers use the same (value+1)/5-1 mapping as sub-screen 4, and cursor adds
      // dragOffset and falls back to 0 outside 0 to 20.
      int previousDate = GameCanvas.dateDigits[14];
      pressedKeys = (previousDate + 1) / 5 - 1;
      int currentDate = GameCanvas.dateDigits[13];
      cursor = (currentDate + 1) / 5 - 1 + DateEntryScreen.dragOffset;
      if (cursor < 0 || cursor > 20) {
        cursor = 0;
      }


      showBar = pressedKeys < cursor && cursor > -1 || GameCanvas.cheatEnabled;
      if (GameCanvas.bufferedPresses == 5 && showBar) {
        drawProgressBars(true, true);
        // After the first press, this draws the tier icon in the centre, two side animations
        // cycling frames 0 to 4, and the tier's string 485+cursor wrapped to five lines.
        if (releasedKeys > 0) {
          GameCanvas.group1Sprites[17].drawFrame(GameCanvas.graphics, cursor, 120, 100, 0, 0, 0);
          GameCanvas.group1Sprites[14].drawAnimFrame(GameCanvas.graphics, 3, nextScreen, 50, 100, 0, 0, 0);
          GameCanvas.group1Sprites[14].drawAnimFrame(GameCanvas.graphics, 3, nextScreen, 190, 100, 0, 0, 0);

          ++nextScreen;
          if (nextScreen > 4) {
            nextScreen = 0;
          }

          GameCanvas.group1Sprites[0].setStyle(6);
          GameCanvas.group1Sprites[0].drawWrapped(GameCanvas.graphics, GameCanvas.strings[485 + cursor], 120, 140, 229, 5 * (9 + GameCanvas.group1Sprites[0].lineSpacing()), 0, true, 1);
        }

        if (releasedKeys >= 2) {
          GameCanvas.setRedraw(true);
          GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 90);
        }

        GameCanvas.group1Sprites[0].setStyle(6);
        GameCanvas.drawBlinking(GameCanvas.group1Sprites[0], 120, 422, 1 | 32);
      }

      int bar;
      // For the score bars, the displayed value is the smaller of the tier score and the count-up
      // value, so the bars grow with it. Height is the value divided by slot 9, drawn up from y
      // 290 at x 23+41*bar, with an 11-pixel cap 12 pixels above the top. With divisor 20, 1000
      // points give a 50-pixel bar topped at 240.
      if (GameCanvas.bufferedPresses <= 1) {
        GameCanvas.drawSlider(21, 289, 149, 1500 / GameCanvas.dateDigits[9], false, true, 0, 5, 65, 39, false, -1, 1, "", "");
        for (bar = 0; bar < 5; ++bar) {
          GameCanvas.dateDigits[5] = GameCanvas.dateDigits[0] > GameCanvas.tierScores[bar] ? GameCanvas.tierScores[bar] : GameCanvas.dateDigits[0];
          GameCanvas.graphics.setColor(barColors[bar << 1]);
          GameCanvas.dateDigits[8] = GameCanvas.dateDigits[5] / GameCanvas.dateDigits[9];
          GameCanvas.dateDigits[6] = 23 + bar * 41;
          GameCanvas.dateDigits[7] = 290 - GameCanvas.dateDigits[8];
          GameCanvas.graphics.fillRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7], 39, GameCanvas.dateDigits[8]);
          GameCanvas.graphics.setColor(0);
          GameCanvas.graphics.drawRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7], 39, GameCanvas.dateDigits[8]);
          GameCanvas.graphics.setColor(barColors[(bar << 1) + 1]);
          GameCanvas.graphics.fillRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7] - 9 - 2 - 1, 39, 11);
          GameCanvas.graphics.setColor(0);
          GameCanvas.graphics.drawRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7] - 9 - 2 - 1, 39, 11);
          GameCanvas.group1Sprites[0].setStyle(6);
          GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[5], GameCanvas.dateDigits[6] + 19, GameCanvas.dateDigits[7] - 1, 1 | 32);
          GameCanvas.spriteSlots[0].drawFrame(GameCanvas.graphics, bar + 9, GameCanvas.dateDigits[6] + 19 - 19, 293, 0, 0, 0);
        }

        GameCanvas.drawBlinking(GameCanvas.group1Sprites[0], 120, 422, 1 | 32);
        GameCanvas.group1Sprites[3].setStyle(4);
        GameCanvas.group1Sprites[3].drawString(GameCanvas.graphics, GameCanvas.strings[37], 120, 60, 1 | 16);
        GameCanvas.group1Sprites[3].setStyle(5);
        // The total follows slot 16, the counted-up value, rather than the final total.
        GameCanvas.group1Sprites[3].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[16], 120, 76, 1 | 16);
      } else {
        // Sub-screens 3 and 4 show the averages view, and the blinking hint appears once the
        // average animation has finished.
        if (GameCanvas.bufferedPresses >= 3 && GameCanvas.bufferedPresses <= 4 || GameCanvas.bufferedPresses == 5 && cursor < 0) {
          GameCanvas.group1Sprites[0].setStyle(6);
          GameCanvas.graphics.setClip(0, 0, 240, 432);
          drawProgressBars(GameCanvas.bufferedPresses >= 3 && GameCanvas.bufferedPresses < 5, GameCanvas.bufferedPresses == 4);
          if (GameCanvas.bufferedPresses != 10 && GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13]) {
            GameCanvas.group1Sprites[0].setStyle(6);
            GameCanvas.drawBlinking(GameCanvas.group1Sprites[0], 120, 425, 1 | 32);
          }
        } else if (GameCanvas.bufferedPresses == 2) {
          GameCanvas.drawMessage(GameCanvas.graphics, "");
          GameCanvas.drawInstructions();
          GameCanvas.stepSegment();
          GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 90);
          GameCanvas.group1Sprites[0].setStyle(9);
          GameCanvas.drawBlinking(GameCanvas.group1Sprites[0], 120, 418, 1 | 16);
        }
      }

      if (GameCanvas.bufferedPresses == 9) {
        GameCanvas.setRedraw(true);
        GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 10);
        GameCanvas.group1Sprites[0].setStyle(6);
        GameCanvas.drawBlinking(GameCanvas.group1Sprites[0], 120, 425, 1 | 32);
      } else if (GameCanvas.bufferedPresses == 8) {
        GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[39]);
        GameCanvas.drawTitle();
      } else if (GameCanvas.bufferedPresses == 10) {
        // Keeps the selection at 0 or 1 before choosing label 750 or 751 and highlighting the
        // touched banner.
        if (cursor3 > 1 || cursor3 < 0) {
          cursor3 = 0;
        }
        if (cursor3 == 0) {
          GameCanvas.setLabels("", GameCanvas.strings[750]);
        } else {
          GameCanvas.setLabels("", GameCanvas.strings[751]);
        }
        GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 95);
        GameCanvas.group1Sprites[0].setStyle(6);
        GameCanvas.drawClippedBanner(120, 88, 220, 0, GameCanvas.lastTouchId == 0);
        GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, GameCanvas.strings[507], 120, 108, 1 | 2);
        GameCanvas.drawClippedBanner(120, 141, 220, 0, GameCanvas.lastTouchId == 1);
        GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, GameCanvas.strings[508], 120, 161, 1 | 2);
      }
      GameCanvas.drawSoftKeys();
    }

    // Teardown resets the shared mode and rating fields to -1 and turns off forced redraws.
    if (state == 3) {
      GameCanvas.clearTouchAreas();
      flushPending = false;
      GameCanvas.gameMode = -1;
      GameCanvas.tier = -1;
      GameCanvas.subTier = -1;
      GameCanvas.starRating = -1;
      GameCanvas.setRedraw(false);
    }
  }

}

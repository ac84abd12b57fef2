/*
 * Runs a results sequence and a two-choice prompt as frame-driven state machines, each taking a
 * state code (0 init, 1 update, 2 draw, 3 leave). updateScreen's init derives a bar target from
 * GameMain.bonusCount, logs it into a rolling history in saveData and starts at phase 4. Update
 * then moves GameMain.pendingScreen from 4, optionally through 5 and 6, to 0 and 1, copying it
 * into GameMain.bufferedPresses so draw renders the phase update last ran. Both methods keep their
 * working values in GameMain.dateDigits and each replaces that array on init, so only the method
 * last initialised may be updated or drawn.
 */
package app.puzzle;

import SellaNia.GloftGLMH;

public final class DateEntryScreen {

	public static int frameCount;
	/**
	 * Read in pairs by the score chart: entry 2i fills the body of bar i and entry 2i+1 fills the
	 * cap drawn above it.
	 */
	private static int[] barColors = { 0xadf2, 0xa8e1f8, 0xed1c24, 0xffa78c, 0xff9900, 0xfffcd5, 0x3cb878, 0xbdf2b6, 0x7f007f, 0xff00ff, 0x0 };
	/**
	 * Milliseconds spent on updateMenu's message page, compared with 4000.
	 */
	private static int itemCount;
	/**
	 * updateMenu page: 0 shows the timed message, 1 shows the two-choice question.
	 */
	private static int cursorIndex;
	/**
	 * Result of updateMenu: 1 when the confirmed selection was 1, otherwise 0.
	 */
	private static int frame;
	/**
	 * String index of the question; 213 also makes choice 1 the initial selection.
	 */
	private static int itemIdA;
	/**
	 * String index of the label drawn for choice 0; hiScore holds the one for choice 1.
	 */
	private static int blinkTimer;
	private static int hiScore;
	private static int choice;
	private static int pendingCommand;
	private static int monthMask;
	private static String pendingText;
	private static boolean hasTapped;
	/**
	 * Fresh presses counted in phase 5, separate from GameMain.releasedKeys: the message blinks
	 * only at 0, the picture appears from 1, the tier title and segment stepping from 2, and phase
	 * 6 starts at 3.
	 */
	private static int releasedKeys;
	private static int barUnit;
	/**
	 * When set as the message page times out, that frame syncs sound with GloftGLMH.started
	 * instead of opening the question page.
	 */
	private static boolean isReady;

	// state: 0 = init, 1 = update, 2 = draw, 3 = leave
	public static void updateScreen(int state) {
		int press;
		if (state == 0) {
			GameMain.addFullScreenArea();
			hasTapped = true;
			GameMain.tier = 0;
			if (GameMain.group2Sprites == null) {
				GameMain.group2Sprites = new Layout[1];
			}
			// Layout from resource 23 goes into slot 0; the one-slot array is created only on
			// first use.
			GameMain.group2Sprites[0] = new Layout(GameMain.loadResource(23, true), 0);
			GameMain.group2Sprites[0].setEnabled(1, true);
			// Slots used: 0 counter, 1 step, 4 chart maximum, 5-8 per-bar scratch, 9 pixel
			// divisor, 10 frame timer, 13 bar target, 14 bar start, 15 bar fill, 16 displayed
			// total, 17 score sum, 18 saved-byte sum.
			GameMain.dateDigits = new int[4*10+1];
			GameMain.labelTexts = new String[5];
			GameMain.dateDigits[0] = 0;
			GameMain.dateDigits[1] = 1;
			GameMain.pendingScreen = 4;
			GameMain.dateDigits[2] = 0;
			GameMain.dateDigits[3] = 0;
			GameMain.dateDigits[4] = 0;
			// dateDigits[4] becomes the highest of the five tier scores, the chart's full height.
			for (int i = 0; i < 5; i++) {
				if (GameMain.dateDigits[4] < GameMain.tierScores[i]) {
					GameMain.dateDigits[4] = GameMain.tierScores[i];
				}
			}
			// The divisor maps the maximum to about 120 px, and the floor of 1500 keeps it
			// non-zero. Example: a maximum of 3000 gives 3000/10/12 = 25, so a 3000 score draws
			// 120 px; a maximum of 900 is raised to 1500 and gives 12.
			if (GameMain.dateDigits[4] > 25 * 60) {
				GameMain.dateDigits[9] = GameMain.dateDigits[4] / 10 / 12;
			} else {
				GameMain.dateDigits[4] = 25 * 60;
				GameMain.dateDigits[9] = 25 * 60 / 10 / 12;
			}
			GameMain.labelTexts[0] = GameMain.strings[68];
			GameMain.labelTexts[1] = GameMain.strings[69];
			GameMain.labelTexts[2] = GameMain.strings[70];
			GameMain.labelTexts[3] = GameMain.strings[71];
			GameMain.labelTexts[4] = GameMain.strings[72];
			// Example: bonusCount 15 gives 8*15/15 = 8. Each of slots 334-338 stores it as a byte,
			// so values above 127 wrap negative.
			barUnit = (8 * GameMain.bonusCount) / 15;
			for (int i = 0; i < 5; i++) {
				GameMain.saveData[334 + i] = (byte) barUnit;
			}
			// keep a history of up to 9 records of 6 bytes each
			if (GameMain.saveData[388] < 8) {
				// saveData[388] counts stored records and stops at 8; record n sits at 334 + 6n,
				// so records occupy 340-387.
				GameMain.saveData[388] = (byte) (GameMain.saveData[388] + 1);
			} else {
				// When full, records 2-8 (346-387) shift down over 1-7, dropping the oldest so the
				// newest can overwrite record 8.
				System.arraycopy(GameMain.saveData, 346, GameMain.saveData, 340, 42);
			}
			// Copy the five current bytes into the newest record and zero its sixth byte.
			GameMain.saveData[334 + (GameMain.saveData[388] * 6)] = GameMain.saveData[334];
			GameMain.saveData[334 + ((GameMain.saveData[388] * 6) + 1)] = GameMain.saveData[335];
			GameMain.saveData[334 + ((GameMain.saveData[388] * 6) + 2)] = GameMain.saveData[336];
			GameMain.saveData[334 + ((GameMain.saveData[388] * 6) + 3)] = GameMain.saveData[337];
			GameMain.saveData[334 + ((GameMain.saveData[388] * 6) + 4)] = GameMain.saveData[338];
			GameMain.saveData[334 + ((GameMain.saveData[388] * 6) + 5)] = (byte) 0;
			GameMain.dateDigits[17] = 0;
			GameMain.dateDigits[18] = 0;
			// Slot 17 gets the score sum, the goal of the animated total; slot 18 gets the sum of
			// the current bytes.
			for (int i = 0; i < 5; i++) {
				GameMain.dateDigits[18] += GameMain.saveData[334 + i];
				GameMain.dateDigits[17] += GameMain.tierScores[i];
			}
			GameMain.dateDigits[16] = 0;
			GameMain.dateDigits[10] = 0;
			GameMain.dateDigits[14] = 0;
			GameMain.dateDigits[13] = barUnit;
			releasedKeys = 0;
		}
		if (state == 1) {
			// The phase is stored so the draw state, which reads bufferedPresses, shows the phase
			// update just ran.
			switch (GameMain.bufferedPresses = GameMain.pendingScreen) {
			case 0:
				 // The sound plays only on the first counting frame, while the counter is still 0.
				 if (GameMain.dateDigits[0] == 0) {
				     GameMain.playSound(8);
				 }
				 int[] iArr = GameMain.dateDigits;
				 // The counter grows by a rising step, reaching 1, 3, 6, 10, 15 and so on, so the
				 // bars speed up.
				 iArr[0] += iArr[1];
				 int[] iArr2 = GameMain.dateDigits;
				 iArr2[1] += 1;
				 // The total rises by sum*step/max, and max is at least 1500. Example: sum 3000,
				 // max 1500, step 5 adds 10.
				 GameMain.dateDigits[16] += (GameMain.dateDigits[17] * GameMain.dateDigits[1]) / GameMain.dateDigits[4];
				 // Counting ends when either value reaches its goal, or on a fresh press (keys
				 // down with held clear), which skips the animation.
				 if ((GameMain.dateDigits[16] >= GameMain.dateDigits[17]) || (GameMain.dateDigits[0] >= GameMain.dateDigits[4]) || ((GameMain.currentKeys | GameMain.repeatKeys) != 0 && GameMain.held == 0)) {
				     // Snap both values to their goals so the chart ends on exact totals, then
				     // clear all key state so the same press is not read again in phase 1.
				     GameMain.dateDigits[16] = GameMain.dateDigits[17];
				     GameMain.dateDigits[0] = GameMain.dateDigits[4];
				     GameMain.pendingScreen = 1;
				     GameMain.playSound(6);
				     press = 0;
					 GameMain.repeatKeys = press;
					 GameMain.currentKeys = press;
					 GameMain.repeatTicks = press;
					 GameMain.lastKey = press;
					 GameMain.releasedKeys = press;
					 GameMain.pressedKeys = press;
				 }
				 break;
			case 1:
				// A released touch id becomes the 0x40020 key bits, so touch and keys share the
				// check below.
				int pressId2 = GameMain.takeReleasedId();
				if (pressId2 != -1) {
				    GameMain.setKeys(0x40020);
				}
				// A fresh press resets stateCounter and calls hasInput; pendingScreen is left as
				// it is.
				if ((GameMain.currentKeys | GameMain.repeatKeys) != 0 && GameMain.held == 0) {
				    GameMain.stateCounter = 0;
				    GameMain.hasInput();
				    GameMain.repeatKeys = 0;
				    GameMain.currentKeys = 0;
				    GameMain.repeatTicks = 0;
				    GameMain.lastKey = 0;
				    GameMain.releasedKeys = 0;
				    GameMain.pressedKeys = 0;
				}
				break;
			case 3:
				// Count up to 11 frames in slot 10; a fresh press or the limit resets the timer
				// and elapsed and clears keys.
				if (GameMain.dateDigits[10] <= 10 && ((GameMain.currentKeys | GameMain.repeatKeys) == 0 || GameMain.held != 0)) {
				    int[] iArr3 = GameMain.dateDigits;
				    iArr3[10] += 1;
				} else {
				    GameMain.elapsed = 0;
				    GameMain.dateDigits[10] = 0;
				    press = 0;
					GameMain.repeatKeys = press;
					GameMain.currentKeys = press;
					GameMain.repeatTicks = press;
					GameMain.lastKey = press;
					GameMain.releasedKeys = press;
					GameMain.pressedKeys = press;
				}
				break;
			case 4:
				int pressId = GameMain.takeReleasedId();
				if (pressId != -1) {
				    GameMain.setKeys(0x40020);
				}
				// Keep animating while there is no fresh press or the bar is not full; a press
				// counts only once start plus fill equals the target.
				if ((GameMain.currentKeys | GameMain.repeatKeys) == 0 || GameMain.held != 0 || GameMain.dateDigits[14] + GameMain.dateDigits[15] != GameMain.dateDigits[13]) {
				    // Once the bar is full, the timer runs to 50 and restarts at 0: it is set to
				    // -1, then incremented below.
				    if (GameMain.dateDigits[14] + GameMain.dateDigits[15] == GameMain.dateDigits[13] && GameMain.dateDigits[10] == 50) {
				        GameMain.dateDigits[15] = GameMain.dateDigits[13] - GameMain.dateDigits[14];
				        GameMain.dateDigits[10] = -1;
				    }else if (GameMain.dateDigits[14] + GameMain.dateDigits[15] != GameMain.dateDigits[13])
					{
						// the bar fills over 3000 ms
						GameMain.dateDigits[15] = (GameMain.elapsed * (GameMain.dateDigits[13] - GameMain.dateDigits[14])) / 3000;
						// The fill uses elapsed before it advances, so the bar is full on the
						// frame after elapsed is clamped at 3000. Example: target 8 and elapsed
						// 1500 give 8*1500/3000 = 4.
						GameMain.elapsed = (int) (GameMain.elapsed + GameMain.frameMillis);
						if (GameMain.elapsed > 3000) {
						    GameMain.elapsed = 3000;
						}
						if (GameMain.dateDigits[14] + GameMain.dateDigits[15] == GameMain.dateDigits[13]) {
						    GameMain.dateDigits[10] = 0;
						}
					}
					int[] iArr4 = GameMain.dateDigits;
				    iArr4[10] += 1;
				    break;
				}
				// The chart index is (target+1)/5 - 1. Below 0, meaning a target under 4, phases 5
				// and 6 are skipped for the score count. Example: target 8 gives 9/5 - 1 = 0, so
				// phase 5 runs.
				if (((GameMain.dateDigits[13] + 1) / 5) - 1 < 0) {
				    GameMain.pendingScreen = 0;
				    GameMain.playSound(8);
				} else {
				    GameMain.pendingScreen = 5;
				    // Phase 5 prepares a two-segment animation from x 0 to 30 at y 386, labelled
				    // with string 127; stepSegment runs it from the second tap on.
				    GameMain.resetSegments();
				    GameMain.setAnchor(326, 396);
				    GameMain.setLabels("", GameMain.strings[127]);
				    GameMain.setOrigin(0, 386);
				    GameMain.setTarget(30, 386);
				    GameMain.addSegment(3, 1);
				    GameMain.addSegment(0, 0);
				    GameMain.startSegments();
				}
				press = 0;
				GameMain.repeatKeys = press;
				GameMain.currentKeys = press;
				GameMain.repeatTicks = press;
				GameMain.lastKey = press;
				GameMain.releasedKeys = press;
				GameMain.pressedKeys = press;
				GameMain.setSoftKeys(-5, -5);
				GameMain.dateDigits[10] += 1;
				break;
			case 5:
				if (releasedKeys >= 2) {
				    GameMain.stepSegment();
				}
				int pressId1 = GameMain.takeReleasedId();
				if (pressId1 != -1) {
				    GameMain.setKeys(0x40020);
				}
				if ((GameMain.currentKeys | GameMain.repeatKeys) != 0 && GameMain.held == 0) {
				    releasedKeys++;
				    if (releasedKeys == 3) {
				        // The third tap shows string 640 with %1 set to start plus fill plus 1,
				        // capped at 100. Example: a fill of 8 shows 9.
				        GameMain.setLabels("", GameMain.replaceParam(GameMain.strings[640], "%1", ""+((GameMain.dateDigits[14] + GameMain.dateDigits[15]) + 1 > 100 ? 100 : (GameMain.dateDigits[14] + GameMain.dateDigits[15]) + 1)));
				        GameMain.pendingScreen = 6;
				    }
				    press = 0;
					GameMain.repeatKeys = press;
					GameMain.currentKeys = press;
					GameMain.repeatTicks = press;
					GameMain.lastKey = press;
					GameMain.releasedKeys = press;
					GameMain.pressedKeys = press;
				}
				break;
			case 6:
			    int pressId3 = GameMain.takeReleasedId();
                if (pressId3 != -1) {
                    GameMain.setKeys(0x40020);
                }
                if ((GameMain.currentKeys | GameMain.repeatKeys) != 0 && GameMain.held == 0) {
                    // A fresh press leads into the score count with its start sound.
                    GameMain.pendingScreen = 0;
                    GameMain.playSound(8);
                    int time = 0;
                    GameMain.repeatKeys = time;
                    GameMain.currentKeys = time;
                    GameMain.repeatTicks = time;
                    GameMain.lastKey = time;
                    GameMain.releasedKeys = time;
                    GameMain.pressedKeys = time;
                }
    			break;
			}
		}
		if (state == 2) {
			// Phases 0-3 use string 88 and phases 4 and up use 90; phase 5 swaps in 506 below.
			String str = GameMain.bufferedPresses < 4 ? GameMain.strings[88] : GameMain.strings[90];
			if (GameMain.bufferedPresses == 5) {
				str = GameMain.strings[506];
				// blink until the first tap
				if (releasedKeys == 0 && GameMain.idleTicks % 20 < 10) {
				    str = "";
				}
			}
			GameMain.drawMessage(GameMain.graphics, str);
			if (GameMain.bufferedPresses == 5 || GameMain.bufferedPresses == 6) {
				drawProgressBars(true, true);
				if (releasedKeys >= 2) {
				    GameMain.drawTierTitle(GameMain.graphics, GameMain.tier, 90);
				}
				if (hasTapped) {
				    hasTapped = false;
				}
				// Same index as the phase 4 check, clamped to 0. It picks both the frame of sprite
				// 17 and string 485 + index.
				int bar = ((GameMain.dateDigits[13] + 1) / 5) - 1;
				if (bar < 0) {
				    bar = 0;
				}
				if (releasedKeys > 0) {
				    GameMain.group1Sprites[17].drawFrame(GameMain.graphics, bar, 120, 70, 0, 0, 0);
				    GameMain.group1Sprites[0].setFrame(6);
				    GameMain.group1Sprites[0].drawTextBoxLine(GameMain.graphics, GameMain.strings[bar+485], 120, 110, 218, 2 * (9 + GameMain.group1Sprites[0].getHeight()), 0, true, 17);
				}
			} else if (GameMain.bufferedPresses <= 1) {
				GameMain.drawSlider(21, 289, 99, 1500 / GameMain.dateDigits[9], false, true, 0, 5, 115, 39, false, -1, 1, "", "");
				for (int i = 0; i < 5; i++) {

					// Each bar takes the smaller of counter and its own score, so it stops at that
					// score while the counter rises. Example: counter 600, divisor 25 and i = 2
					// give x 105, height 24 and top 266.
					GameMain.dateDigits[5] = GameMain.dateDigits[0] > GameMain.tierScores[i] ? GameMain.tierScores[i] : GameMain.dateDigits[0];
					GameMain.graphics.setColor(barColors[i*2]);
					GameMain.dateDigits[8] = GameMain.dateDigits[5] / GameMain.dateDigits[9];
					GameMain.dateDigits[6] = 23 + i * 41;
					GameMain.dateDigits[7] = 290 - GameMain.dateDigits[8];
					GameMain.graphics.fillRect(GameMain.dateDigits[6], GameMain.dateDigits[7], 39, GameMain.dateDigits[8]);
					GameMain.graphics.setColor(0);
					GameMain.graphics.drawRect(GameMain.dateDigits[6], GameMain.dateDigits[7], 39, GameMain.dateDigits[8]);
					GameMain.graphics.setColor(barColors[i*2+1]);
					// An 11 px cap in the paired color sits directly above the body.
					GameMain.graphics.fillRect(GameMain.dateDigits[6], (GameMain.dateDigits[7] - 9) - 2 - 1, 39, 9+2);
					GameMain.graphics.setColor(0);
					GameMain.graphics.drawRect(GameMain.dateDigits[6], (GameMain.dateDigits[7] - 9) - 2 - 1, 39, 9+2);
					GameMain.group1Sprites[0].setFrame(6);
					GameMain.group1Sprites[0].drawAt(GameMain.graphics, GameMain.dateDigits[5], (GameMain.dateDigits[6] + 19), GameMain.dateDigits[7] - 1, 33);
					// Icon frame 9 + i sits at the bar's left edge, just below the baseline at
					// 290.
					GameMain.spriteSlots[0].drawFrame(GameMain.graphics, 9+i, (GameMain.dateDigits[6] + 19) - 19, 293, 0, 0, 0);
				}
				GameMain.group1Sprites[0].setFrame(6);
				GameMain.drawLayoutAt(GameMain.group1Sprites[0], 120, 422, 33);
				GameMain.group1Sprites[3].setFrame(4);
				GameMain.group1Sprites[3].drawText(GameMain.graphics, GameMain.strings[37], 120, 75, 17);
				GameMain.group1Sprites[3].setFrame(5);
				// The animated total is drawn under heading string 37.
				GameMain.group1Sprites[3].drawAt(GameMain.graphics, GameMain.dateDigits[16], 120, 91, 17);
			} else {
			    // Phase 3 draws the bars with the second flag false and phase 4 with both flags
			    // true; the bottom layout appears once the fill is complete. Phase 2 draws only
			    // the message.
			    if (GameMain.bufferedPresses >= 3 && GameMain.bufferedPresses <= 4) {
			        GameMain.group1Sprites[0].setFrame(6);
                    GameMain.graphics.setClip(0, 0, 240, 432);
                    int i = GameMain.bufferedPresses;
                    drawProgressBars(i >= 3 && i < 5, i >= 4);
                    if (GameMain.bufferedPresses != 7 && GameMain.dateDigits[14] + GameMain.dateDigits[15] == GameMain.dateDigits[13]) {
                        GameMain.group1Sprites[0].setFrame(6);
                        GameMain.drawLayoutAt(GameMain.group1Sprites[0], 120, 422, 33);
                    }
			    }
			}
			// The tier title and bottom layout are drawn again after the picture and text, so they
			// are painted over them.
			if (GameMain.bufferedPresses == 5 || GameMain.bufferedPresses == 6) {
			    if (releasedKeys >= 2) {
                    GameMain.drawTierTitle(GameMain.graphics, GameMain.tier, 90);
                }
                GameMain.group1Sprites[0].setFrame(6);
                GameMain.drawLayoutAt(GameMain.group1Sprites[0], 120, 422, 33);
			}
			
		}
		if (state == 3) {
			// Clear bit 0 of stateFlags (-2 keeps every other bit), stop sound, set the mode and
			// tier markers to -1 and remove the touch area added at init.
			GameMain.stateFlags &= -2;
			GameMain.stopSounds();
			GameMain.gameMode = -1;
			GameMain.tier = -1;
			GameMain.subTier = -1;
			GameMain.starRating = -1;
			GameMain.setRedraw(false);
			GameMain.removeFullScreenArea();
		}
	}

	public static void updateMenu(int state) {
		if (state == 0) {
			// Replaces updateScreen's 41-slot array with one slot, the current selection: 0, 1, or
			// -1 on frames without a release.
			GameMain.dateDigits = new int[1];
			frame = 0;
			GameMain.dateDigits[0] = 0;
			if (itemIdA == 213) {
				GameMain.dateDigits[0] = 1;
			}
			itemCount = 0;
			cursorIndex = 0;
		}
		if (state != 1) {
		    if (state == 2) {
                // The whole 240 x 432 screen is cleared to black each frame.
                GameMain.graphics.setClip(0, 0, 240, 432);
                GameMain.graphics.setColor(0);
                GameMain.graphics.fillRect(0, 0, 240, 432);
                if (cursorIndex == 0) {
                    GameMain.drawSeparator(GameMain.tier, 152, 280);
                    GameMain.group1Sprites[0].setFrame(6);
                    GameMain.group1Sprites[0].drawTextBox(GameMain.graphics, GameMain.strings[210], 120, 216, 210, 128, 0, true);
                } else {
                    GameMain.drawSeparator(GameMain.tier, 152 + 1, 280 + 32);
                    GameMain.group1Sprites[0].setFrame(6);
                    GameMain.group1Sprites[0].drawTextBox(GameMain.graphics, GameMain.strings[itemIdA], 120, 180, 240, 50, 0, true);
                    // The banners for choices 0 and 1 are highlighted while touch id 0 or 1 is
                    // under the finger.
                    GameMain.drawClippedBanner(120, 200, 100, 0, GameMain.lastTouchId == 0);
                    GameMain.group1Sprites[0].drawText(GameMain.graphics, GameMain.strings[blinkTimer], 120, 214, 17);
                    GameMain.drawClippedBanner(120, 253, 100, 0, GameMain.lastTouchId == 1);
                    GameMain.group1Sprites[0].drawText(GameMain.graphics, GameMain.strings[hiScore], 120, 267, 17);
                    GameMain.drawSoftKeys();
                }
    	    }
    		if (state == 3) {
    			GameMain.setSoftKeys(-5, -5);
    		}
		} else if (cursorIndex == 0) {
			// show the message for 4 seconds before asking
			itemCount = (int) (itemCount + GameMain.frameMillis);
			// After 4000 ms with isReady set, this frame syncs sound and clears the flag;
			// itemCount stays above 4000, so the next frame opens the question page.
			// Layout.visible is cleared either way.
			if (itemCount > 4000) {
				if (isReady) {
					GameMain.soundEnabled = GloftGLMH.started;
					GameMain.hasInput();
					isReady = false;
				} else {
					cursorIndex = 1;
				}
				Layout.visible = false;
			}
		} else {
			boolean usePaidContent;
			// The touch under the finger sets the highlight; a release becomes the selection and
			// the 0x40020 key bits.
			GameMain.pollTouch();
			int touchedId = GameMain.getTouchedId();
			if (touchedId != -1) {
				GameMain.lastTouchId = touchedId;
				GameMain.pressed = true;
			} else {
				GameMain.lastTouchId = -1;
				GameMain.pressed = false;
			}
			int pressId = GameMain.takeReleasedId();
			if (pressId != -1) {
			    GameMain.dateDigits[0] = pressId;
				GameMain.pressed = true;
				GameMain.setKeys(0x40020);
			} else {
			    // Without a release the selection becomes -1 every frame, so a toggle below gives
			    // (-1+1)%2 = 0.
			    GameMain.dateDigits[0] = -1;
			}
			// menuKind 2 confirms on every frame without waiting for keys.
			if (GameMain.menuKind == 2) {
			    usePaidContent = true;
			} else {
			    usePaidContent = (GameMain.currentKeys & 0x40020) != 0;
			}
			if (usePaidContent) {
				// On confirm, frame is 1 only for selection 1, so -1 and 0 both give 0. Touch
				// areas 0 and 1 are then removed and the highlight cleared.
				if (GameMain.dateDigits[0] == 1) {
					frame = 1;
				} else {
					frame = 0;
				}
				GameMain.hasInput();
				int i4 = 1;
				GameMain.removeTouchArea(0);
				GameMain.removeTouchArea(1);
				GameMain.lastTouchId = -1;
			}
			else if ((GameMain.currentKeys & 0x20100) != 0 || (GameMain.currentKeys & 0x4004) != 0) {
				// toggle between the two choices
				int[] iArr = GameMain.dateDigits;
				iArr[0] = (iArr[0] + 1) % 2;
			}
		}
	}

	/**
	 * When active is true, touch areas 0 and 1 are removed. Otherwise they are added as two 110 x
	 * 41 boxes side by side at y 66, carrying the ids updateMenu reads and removes.
	 */
	private static void layoutButtons(boolean active) {
		if (active) {
			GameMain.removeTouchArea(0);
			GameMain.removeTouchArea(1);
			return;
		}
		GameMain.addTouchArea(10, 66, 110, 41, 0);
		GameMain.addTouchArea(120, 66, 110, 41, 1);
	}
}

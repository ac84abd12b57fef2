/*
 * A menu front end: each screen routine is driven by a phase number (0 enter, 1 update, 2 paint, 3
 * leave, and 4 on the main screen, which replays slot event 0). All routines share static state:
 * the selected row in argIndex, item codes in itemCodes, and the pending transition in actionCode,
 * nextAction and menuIndex. A chosen item is told apart by the low 28 bits of its code, and only
 * one branch acts on it. Dialog answers arrive through advanceRequested, dialogTextId and
 * dialogParam and are handled instead of menu input on that frame.
 */
package game;

import SellaNia.GloftGLMH;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
	private static int prevState;
	private static int stateTimer;
	private static int frameCounter = 0;
	private static int menuIndex;
	private static int nextAction;
	private static int nextArg1 = -1;
	private static int lastKey = -1;
	private static int chunkCount;
	private static int difficulty;
	private static int variant;
	private static SoundPlayer menuPlayer = null;
	private static byte[] resourceData;
	private static boolean paused = false;
	/**
	 * Per-screen saved selection: on leave, each screen stores argIndex at its own index (main 0,
	 * settings 2, help 3, options 5, sound 18).
	 */
	private static int[] cellStates = new int[21];
	private static int[] itemCodes = new int[50];
	private static int argIndex;
	private static int itemCount;
	private static int actionCode;
	public static boolean achievementDone;
	private static boolean advanceRequested;
	private static int dialogTextId;
	private static int dialogParam;
	/**
	 * Fixed-size scratch arrays shared by the screens below.
	 */
	private static int[] cellAlpha = new int[4];
	private static boolean soundOn2 = false;
	private static boolean eventsEnabled = false;
	private static byte[] saveData;
	private static int moveSoundId;
	public static int gameMode;
	public static int difficulty2;
	private static byte[] recordBuffer = new byte[6];
	public static int difficulty4 = 1;
	private static int hudX;
	private static int hudY;
	private static int hudWidth;
	private static int hudHeight;
	private static String message;
	private static boolean resetPending = false;
	public static int[] unlockFlags;
	private static int themeIndex = 0;
	private static SoundPlayer effectPlayer = null;
	private static int overlayMode;
	private static SoundPlayer arrowSprite = null;
	private static SoundPlayer cursorSprite4 = null;
	private static SoundPlayer ceilingSprite = null;
	private static SoundPlayer layer4 = null;
	private static int scrollSpeed = 50;
	private static int scrollState = 0;
	private static int scrollDirection = 1;
	private static int scrollPos = 120;
	private static int scrollLimit2 = 400;
	private static int leftX;
	private static int leftY;
	private static int rightX;
	private static int rightY;
	private static boolean menuLocked;
	private static boolean firstEntry = true;
	private static boolean loadDone = false;
	private static boolean saveRequested = false;
	private static boolean scrollActive = false;
	private static int lastActionA = -1;
	private static int lastActionB = -1;
	private static boolean waitingInput = false;
	/**
	 * Four-int scratch filled by each bounds or measure call; every call overwrites it, so each
	 * result is read before the next call.
	 */
	private static int[] measureBuffer = new int[4];
	public static int barOffset;
	private static Sprite titleSprite;
	private static Sprite subtitleSprite;
	private static Sprite upperBar;
	private static Sprite lowerBar;
	/**
	 * Three indicator dots that exist only while difficulty4 is 3; setLives and setDotsSelected
	 * act on them.
	 */
	private static Sprite[] dotSprites = new Sprite[3];
	private static String helpText;
	private static int loadedCount2;
	private static int pageWidth;
	private static int lives2;
	private static String infoText;
	public static boolean hudDirty;
	private static Sprite activeEntry;
	private static int entryX;
	private static int entryY;
	private static int entryLimit;
	private static boolean dirty3;
	private static int cheatIndex;
	private static int cheatState = 0;
	private static boolean exitConfirm = false;
	private static boolean confirmed;
	private static boolean isAiming = true;
	public static Animation[] sprites;
	private static int columnCount2;
	private static long animTime;
	private static boolean needsRedraw;
	private static boolean closing = false;

	/**
	 * Releases the old sprites first, so calling it again replaces them rather than keeping stale
	 * ones. Mode 2 shows "1" as info text; other modes copy the stage label from buildStageLabel.
	 * The bottom bar is created in modes 2, 4, 5, 6 and 7. The top bar is created in modes 4 to 7,
	 * and both bars are created when difficulty4 is 3.
	 */
	private static void setupSprites() {
		releaseSprites2();
		if (gameMode == 2) {
			setInfoText(0);
		} else {
			buildStageLabel();
			infoText = message;
		}

		pageWidth = 0;
		hudDirty = false;
		Animation a = sprites[56];
		byte page = 0;
		byte mapId = 100;
		byte cost = 20;
		byte weapon = 3;
		byte boost = 0;
		titleSprite = Sprite.create(a, page, boost, boost, boost, mapId, cost, weapon);
		subtitleSprite = Sprite.create(sprites[57], page, boost, barOffset, boost,
				mapId * 2, cost, 5);
		if (difficulty4 == 3) {
			lowerBar = Sprite.create(sprites[56], page, boost, boost, 4, mapId * 2,
					cost, weapon);
			upperBar = Sprite.create(sprites[56], page, boost, boost, 3, mapId * 3,
					cost, weapon);
			int v = 20;
			// The three dots sit at one, two and three quarters of the module width and at its
			// vertical centre: for a module width of 80, barX is x+20 and gap is 20, giving x+20,
			// x+40 and x+60.
			sprites[56].getModuleBounds(1, 4, measureBuffer, boost);
			int barY = measureBuffer[1] + (measureBuffer[3] >> 1);
			int barX = measureBuffer[0] + (measureBuffer[2] >> 2);
			int gap = measureBuffer[2] >> 2;
			for (int i = 0; i < 3; i++) {
				dotSprites[i] = Sprite.create(sprites[56], page, barX + i * gap, barY, 5,
						mapId * 4, v, weapon);
			}
			// Reapplies the stored lives count so the new dots start with the right visibility.
			setLives(lives2);
		} else if (gameMode == 4) {
			lowerBar = Sprite.create(sprites[56], boost, boost, boost, 4, mapId * 2,
					20, 3);
			upperBar = Sprite.create(sprites[56], boost, boost, boost, 1, mapId * 3,
					20, 3);
		} else if (gameMode == 5 || gameMode == 6 || gameMode == 7) {
			lowerBar = Sprite.create(sprites[56], boost, boost, boost, 4, mapId * 2,
					20, weapon);
			upperBar = Sprite.create(sprites[56], boost, boost, boost, 2, 100 * 3,
					20, weapon);
		} else if (gameMode == 2) {
			lowerBar = Sprite.create(sprites[56], boost, boost, boost, 4, mapId * 2,
					20, 3);
		}

	}

	/**
	 * Every sprite is nulled after release, so running this twice in a row only releases each
	 * sprite once.
	 */
	private static void releaseSprites2() {
		if (titleSprite != null) {
			Sprite.release(titleSprite);
			titleSprite = null;
		}

		if (subtitleSprite != null) {
			Sprite.release(subtitleSprite);
			subtitleSprite = null;
		}

		if (lowerBar != null) {
			Sprite.release(lowerBar);
			lowerBar = null;
		}

		if (upperBar != null) {
			Sprite.release(upperBar);
			upperBar = null;
		}

		for (int i = 0; i < 3; i++) {
			if (dotSprites[i] != null) {
				Sprite.release(dotSprites[i]);
				dotSprites[i] = null;
			}
		}

		infoText = null;
	}

	private static void updateTimerText(int remaining) {
		// Shows progress as done over total: with loadedCount2 10 and remaining 3 the text is
		// "7/10".
		helpText = "" + (loadedCount2 - remaining) + "/" + loadedCount2;
	}

	private static void setInfoText(int stage) {
		// The shown number is one-based: stage 0 shows "1".
		infoText = "" + (stage + 1);
	}

	private static void setLives(int lives) {
		lives2 = lives;

		for (int i = 0; i < 3; i++) {
			// Dot i is visible when 3 - i <= lives: lives 3 shows all three, lives 1 shows only
			// the last dot, and lives 0 or less hides every dot.
			Sprite.setVisible(dotSprites[i], 3 - i <= lives);
		}

	}

	private static void setDotsSelected(boolean selected) {
		// Checking the first dot is enough because the dots are always created and released
		// together.
		if (dotSprites[0] != null) {
			for (int i = 0; i < 3; i++) {
				Sprite.setAnimation(dotSprites[i], selected ? 6 : 5, 20);
			}
		}

	}

	private static void buildStageLabel() {
		// Variants 0 to 7 give "variant+1-difficulty+1", so variant 2 with difficulty 4 gives
		// "3-5". Variants 8 to 10 give one number: variant 9 with difficulty 2 gives 2+1+10 =
		// "13". Variant 11 or above leaves message unchanged.
		if (variant < 8) {
			message = new StringBuffer().append((variant) + 1).append("-")
					.append(difficulty + 1).toString();
		} else if (variant < 11) {
			message = new StringBuffer().append("")
					.append(difficulty + 1 + (variant - 8) * 10).toString();
		}

	}

	private static void releaseListSprite() {
		Sprite.release(activeEntry);
		activeEntry = null;
	}

	/**
	 * Stores fixed-point start and end positions: with dir false the entry starts at y and its
	 * limit is the screen height; with dir true the two are swapped, so it starts at the screen
	 * height and its limit is y. Any previous entry sprite is released before the new one is made
	 * at the start position.
	 */
	public static void setCells(int x, int y, boolean dir) {
		dirty3 = dir;
		if (!dir) {
			entryX = BaseCanvas.toFixed(x);
			entryY = BaseCanvas.toFixed(y);
			entryLimit = BaseCanvas.toFixed(BaseCanvas.screenHeight());
		} else {
			entryX = BaseCanvas.toFixed(x);
			entryY = BaseCanvas.toFixed(BaseCanvas.screenHeight());
			entryLimit = BaseCanvas.toFixed(y);
		}

		Sprite.release(activeEntry);
		activeEntry = Sprite.create(sprites[30], 1, BaseCanvas.fromFixed(entryX),
				BaseCanvas.fromFixed(entryY), difficulty2, 875 + 225, 20, 1);
	}

	private static void runMainScreen(int phase) {
		if (phase == 0) {
			// Enter phase: it sets up the moving cursor and the two side sprites, whose offsets
			// are set again every update from the current item bounds.
			enterState(0, 1);
			cursorSprite4 = new SoundPlayer(sprites[15], 0, 0);
			cursorSprite4.play(4, -1);
			findFrameCoords(-1, measureBuffer);
			// Offset is the frame's second coordinate plus half its fourth, widened below by the
			// side sprite's fourth bound.
			leftX = measureBuffer[1] + (measureBuffer[3] >> 1);
			leftY = measureBuffer[0];
			Animation a = sprites[46];
			a.getFrameBounds(2, 0, 0, measureBuffer, 0, true);
			leftX += measureBuffer[3];
			ceilingSprite = new SoundPlayer(a, 0, 0);
			ceilingSprite.play(16, -1);
			layer4 = new SoundPlayer(a, 0, 0);
			layer4.play(1, -1);
			initLayer();
			clearPending();
			columnCount2 = 1;
			animTime = 0L;
			needsRedraw = true;
			sendSlotEvent(0, 1);
		}

		if (phase == 3) {
			// Leave phase keeps argIndex in cellStates[0] so the same row can be picked again on
			// the next entry.
			chunkCount = 6;
			leaveState();
			releaseLayers();
			cellStates[0] = argIndex;
		}

		if (phase == 1) {
			// A pending dialog answer is consumed here, and menu input, scrolling and layout are
			// skipped for this frame.
			if (advanceRequested) {
				advanceRequested = false;
				animTime = 0L;
				columnCount2 = 1;
				if (dialogTextId == 39 && dialogParam == 1) {
					SoundPlayer.updateAll();
					BaseCanvas.releaseResources();
					GameHost.shutdown();
					return;
				}

				if (dialogTextId == 208) {
					leaveState();
					enterState(0, 1);
					return;
				}

				// After a confirmed reset, graphics are rebuilt only when resetState changed
				// themeIndex. Theme 0 uses mask sets 1, 0 and 2 for sprites 17, 16 and 15, and any
				// other theme uses 4, 3 and 5.
				if (dialogTextId == 203 && dialogParam == 1) {
					int oldTheme = themeIndex;
					resetState();
					if (themeIndex != oldTheme) {
						loadResource("/28");
						if (themeIndex == 0) {
							sprites[17] = buildMask(1, 1, true, true);
							sprites[16] = buildMask(0, 1, true, true);
							sprites[15] = buildMask(2, 1, true, true);
						} else {
							sprites[17] = buildMask(4, 1, true, true);
							sprites[16] = buildMask(3, 1, true, true);
							sprites[15] = buildMask(5, 1, true, true);
						}

						BaseCanvas.reloadResources();
					}

					showTitle(204);
					achievementDone = true;
				} else if (dialogTextId == 204) {
					loadLevelSprites(3);
					spawnSprites(11);
					setCurrentIndex(22);
				}
			} else {
				// Entering the full key sequence unlocks every entry
				int key = firstReleasedKey();
				// Each released key that matches the next entry of the sequence moves cheatIndex
				// on. Any other real key (not -1) starts the sequence over from 0. When the index
				// reaches the sequence length, every slot listed in Keys.keyCodesA is unlocked.
				if (key == Ids.keyCodesB[cheatIndex]) {
					++cheatIndex;
					if (cheatIndex == Ids.keyCodesB.length) {
						cheatIndex = 0;
						cheatState = 1;
						actionCode = 2;
						showNotice(208, 3, 160);

						for (int i = 0; i < Keys.keyCodesA.length; ++i) {
							unlockFlags[Keys.keyCodesA[i]] = 1;
						}
					}
				} else if (key != -1) {
					cheatIndex = 0;
				}

				handleHit();
				int code = getSelectedCode();
				// While the exit overlay is up, only its touch areas and the select code are
				// handled, and the item list is ignored.
				if (exitConfirm) {
					// Exit confirmation overlay with touch areas for yes and no
					SellaNia.TimerOverlay.drawMenu(BaseCanvas.graphics, 20, 67, 200, 300, 20, 150,
							10040098, 5579281, true);
					// A touch inside y 338 to 366 maps x 21 to 99 to code 18 (leave the program)
					// and x 141 to 219 to code 19 (close the overlay).
					if (lastActionB > 337 && lastActionB < 367) {
						if (lastActionA > 20 && lastActionA < 100) {
							code = 18;
						}

						if (lastActionA > 140 && lastActionA < 220) {
							code = 19;
						}
					}

					if (code == 18 || code == 5 || code == 11) {
						GloftGLMH.ready = true;
						SoundPlayer.updateAll();
						BaseCanvas.releaseResources();
						GameHost.shutdown();
						return;
					}

					if (code == 19) {
						setPosition(-1, 0, false);
						exitConfirm = false;
					}
				} else if (code == 18 || code == 5 || code == 11) {
					boolean selected = false;
					if ((itemCodes[argIndex] & 268435455) == 61) {
						GloftGLMH.ready = true;
						SoundPlayer.updateAll();
						GameHost.shutdown();
						return;
					}

					if ((itemCodes[argIndex] & 268435455) == 62) {
						initArrays();
						// With no world selected the level starts right away; otherwise prompt 203
						// asks first, and its answer is handled above.
						if (hasSelectedWorld() == 0) {
							loadLevelSprites(3);
							spawnSprites(11);
							setCurrentIndex(22);
						} else {
							actionCode = 2;
							showPrompt(203, 0, true);
						}

						selected = true;
					} else if ((itemCodes[argIndex] & 268435455) == 211) {
						menuIndex = 10;
						actionCode = 1;
						nextAction = 20;
						selected = true;
					} else if ((itemCodes[argIndex] & 268435455) == 64) {
						exitConfirm = true;
						clearPending();
					} else if ((itemCodes[argIndex] & 268435455) == 66) {
						exitConfirm = true;
						clearPending();
					} else if ((itemCodes[argIndex] & 268435455) == 67) {
						chunkCount = 6;
						actionCode = 1;
						menuIndex = 25;
						nextAction = 4;
						nextArg1 = 9;
						lastKey = 29;
						selected = true;
					} else if ((itemCodes[argIndex] & 268435455) == 68) {
						actionCode = 4;
						nextAction = 18;
						selected = true;
					} else if ((itemCodes[argIndex] & 268435455) == 69) {
						actionCode = 2;
						showPrompt(39, 0, true);
						selected = true;
					} else if ((itemCodes[argIndex] & 268435455) == 76) {
						actionCode = 4;
						nextAction = 8;
						cellStates[1] = 0;
						selected = true;
					}

					// Only branches that set selected send slot request 14, so items 64 and 66,
					// which only open the exit overlay, send none.
					if (selected) {
						requestSlot(14);
					}
				}

				updateActors();
				// Cursor motion: in state 0 it idles until isZero(10) starts a run, sometimes
				// flipping the direction. In state 1 it moves until isZero(20) stops it.
				switch(scrollState) {
					case 0:
						cursorSprite4.play(5, -1);
						if (isZero(10)) {
							scrollState = 1;
							if (isZero(5)) {
								scrollDirection = -scrollDirection;
							}
						}
						break;
					case 1:
						// Pixels per frame come from frame time in milliseconds: 40 ms at speed 50
						// gives 40*50/1000 = 2 steps.
						int step = (BaseCanvas.frameTime * scrollSpeed * scrollDirection) / 1000;
						if (scrollDirection == -1) {
							cursorSprite4.play(3, -1);
						} else {
							cursorSprite4.play(4, -1);
						}

						int next = scrollPos + step;
						if (isZero(20)) {
							scrollState = 0;
						}

						// Position stays within 20 to 150; a step that would leave the range flips
						// the direction and keeps the old position.
						if (next <= 150 && next >= 20) {
							scrollPos = next;
						} else {
							scrollDirection = -scrollDirection;
						}
						break;
					default:
						break;
				}

				cursorSprite4.advance(BaseCanvas.frameTime);
				ceilingSprite.advance(BaseCanvas.frameTime);
				layer4.advance(BaseCanvas.frameTime);
				// The two side sprites are placed against the first item and the middle item
				// (itemCount/2). The left one sits 4 below the first item's end and the right one
				// 4 above the middle item's start, each shifted back by its own frame offset.
				int half = itemCount >> 1;
				measureItem(0, measureBuffer, 0);
				leftY = measureBuffer[0] + measureBuffer[2];
				leftX = measureBuffer[1];
				ceilingSprite.getSequence().getFrameBounds(ceilingSprite.getCurrentFrame(),
						ceilingSprite.getFrame(), 0, measureBuffer, 0, true);
				leftY += 4;
				leftX -= measureBuffer[1];
				measureItem(half, measureBuffer, 0);
				rightY = measureBuffer[0];
				rightX = measureBuffer[1];
				layer4.getSequence().getFrameBounds(layer4.getCurrentFrame(),
						layer4.getFrame(), 0, measureBuffer, 0, true);
				rightY -= 4;
				rightX -= measureBuffer[1];
			}
		}

		if (phase == 2) {
			// Paint phase clears the whole screen to black before drawing, because the layer does
			// not cover every pixel.
			BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
			BaseCanvas.setColor(0);
			BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
			drawLayer();
			needsRedraw = false;
			if (exitConfirm) {
				SellaNia.TimerOverlay.drawMenu(BaseCanvas.graphics, 20, 67, 200, 300, 20, 150,
						10040098, 5579281, true);
			} else {
				runScript(0);
				// Side sprites are drawn only when overlayMode is 1; the cursor is drawn at every
				// non-overlay paint.
				if (overlayMode == 1) {
					ceilingSprite.setOffset(leftY, leftX);
					ceilingSprite.paint();
					layer4.setOffset(rightY, rightX);
					layer4.paint();
				}

				cursorSprite4.setOffset(scrollPos, scrollLimit2);
				cursorSprite4.paint();
			}
		}

		if (phase == 4) {
			SoundPlayer.updateAll();
			sendSlotEvent(0, 1);
		}

	}

	/**
	 * Options screen: its update branch both toggles settings in place and starts transitions to
	 * other screens.
	 */
	private static void runOptionsScreen(int phase) {
		if (phase == 0) {
			enterState(5, 1);
			initLayer();
			clearPending();
			columnCount2 = 1;
			animTime = 0L;
			needsRedraw = true;
		}

		if (phase == 3) {
			cellStates[5] = argIndex;
			arrowSprite = null;
			leaveState();
		}

		if (phase == 1) {
			if (advanceRequested) {
				advanceRequested = false;
				animTime = 0L;
				columnCount2 = 1;
				if (dialogTextId == 203 && dialogParam == 1) {
					// If a world is selected before the reset, the main screen's saved row is
					// moved up by one.
					if (hasSelectedWorld() == 1) {
						--cellStates[0];
					}

					resetState();
					showTitle(204);
					achievementDone = true;
				} else if (dialogTextId == 204) {
					menuIndex = 12;
					nextAction = 10;
				}
			} else {
				updateActors();
				handleHit();
				int code = getSelectedCode();
				if (code != 18 && code != 5 && code != 11) {
					if (code == 19) {
						actionCode = 4;
						nextAction = 6;
						requestSlot(13);
					}
				} else {
					boolean selected = true;
					// Toggle items swap with their partner code so the row shows the new state:
					// 188 and 187 set sound, 186 and 185 set events, and 193 and 194 flip
					// isAiming.
					if ((itemCodes[argIndex] & 268435455) == 188) {
						soundOn2 = true;
						replaceItem(188, 187);
					} else if ((itemCodes[argIndex] & 268435455) == 187) {
						soundOn2 = false;
						releaseSlots(0);
						replaceItem(187, 188);
					} else if ((itemCodes[argIndex] & 268435455) == 186) {
						selected = true;
						eventsEnabled = true;
						replaceItem(186, 185);
						sendSlotEvent(0, 1);
					} else if ((itemCodes[argIndex] & 268435455) == 185) {
						// Turning events off clears selected, so no slot request 14 is sent after
						// the slots are released.
						selected = false;
						eventsEnabled = false;
						releaseSlots(1);
						replaceItem(185, 186);
					} else if ((itemCodes[argIndex] & 268435455) == 68) {
						actionCode = 4;
						nextAction = 18;
					} else if ((itemCodes[argIndex] & 268435455) == 193) {
						replaceItem(193, 194);
						isAiming = !isAiming;
					} else if ((itemCodes[argIndex] & 268435455) == 194) {
						replaceItem(194, 193);
						isAiming = !isAiming;
					} else if ((itemCodes[argIndex] & 268435455) == 184) {
						actionCode = 2;
						showPrompt(203, 0, true);
					} else if ((itemCodes[argIndex] & 268435455) == 67) {
						chunkCount = 10;
						actionCode = 1;
						menuIndex = 25;
						nextAction = 4;
						nextArg1 = 9;
						lastKey = 29;
					} else {
						selected = false;
					}

					if (selected) {
						requestSlot(14);
					}
				}
			}
		}

		if (phase == 2) {
			BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
			BaseCanvas.setColor(0);
			BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
			drawLayer();
			runScript(0);
			needsRedraw = true;
		}

	}

	/**
	 * Help screen reads raw released keys instead of hit-tested codes, so keys 18, 5 and 11 act as
	 * select and 19 as back.
	 */
	private static void runHelpScreen(int phase) {
		if (phase == 0) {
			enterState(3, 1);
			initLayer();
			setPosition(2, 0, false);
			columnCount2 = 1;
			animTime = 0L;
			needsRedraw = true;
		}

		if (phase == 3) {
			cellStates[3] = argIndex;
			leaveState();
			releaseLayers();
		}

		if (phase == 1) {
			updateActors();
			int key = firstReleasedKey();
			if (key != 18 && key != 5 && key != 11) {
				if (key == 19) {
					actionCode = 4;
					nextAction = 10;
				}
			} else {
				// Item 34 turns sound and events both on and item 35 turns both off; any select
				// then returns via nextAction 10.
				if ((itemCodes[argIndex] & 268435455) == 34) {
					eventsEnabled = true;
					soundOn2 = true;
				} else if ((itemCodes[argIndex] & 268435455) == 35) {
					SoundPlayer.updateAll();
					eventsEnabled = false;
					soundOn2 = false;
				}

				actionCode = 4;
				nextAction = 10;
			}
		}

		// Repaints only when a redraw is flagged or touch input is on; since the paint sets
		// needsRedraw true again, it repaints every frame after the first.
		if (phase == 2 && (needsRedraw || BaseCanvas.touchEnabled)) {
			BaseCanvas.setColor(0);
			BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
			drawLayer();
			runScript(-1);
			needsRedraw = true;
		}

	}

	private static void runSettingsScreen(int phase) {
		if (phase == 0) {
			// Draws the screen behind this one once on entry; later frames repaint the background
			// through drawBackground.
			renderScreen(true, true, -1258148864);
			enterState(2, 1);
			clearPending();
			columnCount2 = 1;
			animTime = 0L;
			needsRedraw = true;
			closing = false;
		}

		if (phase == 3) {
			cellStates[2] = argIndex;
			leaveState();
		}

		if (phase == 1) {
			if (advanceRequested) {
				advanceRequested = false;
				animTime = 0L;
				columnCount2 = 1;
				if (dialogTextId == 215) {
					if (dialogParam == 1) {
						addEvent(72);
						setCurrentIndex(17);
						closing = true;
					}
				} else if (dialogTextId == 228) {
					if (dialogParam == 1) {
						// Confirmed prompt 228 picks the target from chunkCount: 28 leads to
						// action 4 with 8 and 28, 9 to action 4 with 6 and 9, and 8 to action 8.
						// Any other value keeps the earlier nextAction and still calls
						// setCurrentIndex(4).
						if (chunkCount == 28) {
							menuIndex = 15;
							nextAction = 4;
							nextArg1 = 8;
							lastKey = 28;
						} else if (chunkCount == 9) {
							menuIndex = 15;
							nextAction = 4;
							nextArg1 = 6;
							lastKey = 9;
						} else if (chunkCount == 8) {
							menuIndex = 15;
							nextAction = 8;
						}

						setCurrentIndex(4);
					}
				} else if (dialogTextId == 214) {
					if (dialogParam == 1) {
						menuIndex = 15;
						nextAction = 4;
						nextArg1 = 1;
						lastKey = 6;
						setCurrentIndex(4);
					}
				} else if (dialogTextId == 39 && dialogParam == 1) {
					SoundPlayer.updateAll();
					BaseCanvas.releaseResources();
					GameHost.shutdown();
				}
			} else {
				handleHit();
				int code = getSelectedCode();
				if (code != 18 && code != 5 && code != 11) {
					if (code == 19) {
						confirmed = false;
						actionCode = 4;
						nextAction = 17;
						requestSlot(13);
					}
				} else {
					boolean selected = true;
					// Item 61 ends the program at once, before any selected flag or slot request
					// is set.
					if ((itemCodes[argIndex] & 268435455) == 61) {
						GloftGLMH.ready = true;
						SoundPlayer.updateAll();
						BaseCanvas.releaseResources();
						GameHost.shutdown();
						return;
					}

					if ((itemCodes[argIndex] & 268435455) == 67) {
						actionCode = 4;
						nextAction = 30;
					} else if ((itemCodes[argIndex] & 268435455) == 212) {
						confirmed = false;
						actionCode = 4;
						nextAction = 17;
					} else if ((itemCodes[argIndex] & 268435455) == 66) {
						cellStates[18] = 0;
						actionCode = 4;
						nextAction = 14;
					} else if ((itemCodes[argIndex] & 268435455) == 213) {
						actionCode = 2;
						showPrompt(215, 0, true);
					} else if ((itemCodes[argIndex] & 268435455) == 227) {
						actionCode = 2;
						showPrompt(228, 0, true);
					} else if ((itemCodes[argIndex] & 268435455) == 226) {
						actionCode = 2;
						showPrompt(214, 0, true);
					} else if ((itemCodes[argIndex] & 268435455) == 69) {
						actionCode = 2;
						showPrompt(39, 0, true);
					} else {
						selected = false;
					}

					if (selected) {
						requestSlot(14);
					}
				}

				// With touch input the selection is set back to the first row after each update,
				// so no row stays highlighted.
				if (BaseCanvas.touchEnabled) {
					argIndex = 0;
				}

				updateActors();
			}
		}

		if (phase == 2) {
			BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
			drawBackground(BaseCanvas.graphics);
			runScript(0);
			needsRedraw = true;
		}

	}

	/**
	 * Sound screen: same toggles as the options screen, but turning events on replays moveSoundId
	 * rather than slot 0.
	 */
	private static void runSoundScreen(int phase) {
		if (phase == 0) {
			enterState(18, 1);
			// Item 184 (reset, opened by prompt 203 on the options screen) is taken out of this
			// screen's list on entry.
			removeItem(184, true);
			columnCount2 = 1;
			animTime = 0L;
			needsRedraw = true;
		}

		if (phase == 3) {
			cellStates[18] = argIndex;
			leaveState();
		}

		if (phase == 1) {
			handleHit();
			int code = getSelectedCode();
			if (code != 18 && code != 5 && code != 11) {
				if (code == 19) {
					// Back goes to screen 32 when chunkCount is 32 and to screen 13 otherwise,
					// both with slot request 13.
					if (chunkCount == 32) {
						actionCode = 4;
						nextAction = 32;
						requestSlot(13);
					} else {
						actionCode = 4;
						nextAction = 13;
						requestSlot(13);
					}
				}
			} else {
				boolean selected = true;
				if ((itemCodes[argIndex] & 268435455) == 188) {
					soundOn2 = true;
					replaceItem(188, 187);
				} else if ((itemCodes[argIndex] & 268435455) == 187) {
					soundOn2 = false;
					releaseSlots(0);
					replaceItem(187, 188);
				} else if ((itemCodes[argIndex] & 268435455) == 186) {
					selected = true;
					eventsEnabled = true;
					replaceItem(186, 185);
					sendSlotEvent(moveSoundId, 1);
				} else if ((itemCodes[argIndex] & 268435455) == 185) {
					// As on the options screen, turning events off skips slot request 14.
					selected = false;
					eventsEnabled = false;
					releaseSlots(1);
					replaceItem(185, 186);
				} else if ((itemCodes[argIndex] & 268435455) == 193) {
					replaceItem(193, 194);
					isAiming = !isAiming;
				} else if ((itemCodes[argIndex] & 268435455) == 194) {
					replaceItem(194, 193);
					isAiming = !isAiming;
				} else if ((itemCodes[argIndex] & 268435455) == 67) {
					actionCode = 4;
					nextAction = 30;
				} else {
					selected = false;
				}

				if (selected) {
					requestSlot(14);
				}
			}

			updateActors();
		}

		if (phase == 2) {
			BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
			drawBackground(BaseCanvas.graphics);
			runScript(0);
			needsRedraw = true;
		}

	}
}

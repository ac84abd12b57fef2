/*
 * Runs a paged menu system on a 240x320 canvas, with all of its state in static fields. loadMenu
 * takes an int table and derives the per-entry wrap offsets, the row counts, the cursor and the
 * two softkey codes. drawMenu, drawHeader and paintFrame2 render from that derived state.
 * drawBackground reads keyState2 to move the cursor and sends the chosen code to handleAction.
 * handleAction switches screens and uses pushState/popState as a menu stack, so loadMenu must have
 * run for the current table before any drawing or input handling uses it.
 */
package game;

import SellaNia.GloftGLMH;
import SellaNia.Hud;
import SellaNia.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders through a back buffer: paintFrame2 draws into bufferGraphics and blits it, while paint
 * only copies backImage2.
 */
public final class GameCanvas extends Canvas implements TextRenderer, Runnable {
	private static byte[] emptyData = new byte[0];

	private static int emptyDataLength = GameCanvas.emptyData.length;

	static int centerX = 120;
	static int cameraOffsetX;
	private static int redrawFlag;
	static Sprite[] sprites;
	static Sprite font;
	static Sprite currentSprite;
	private static int stateTimer;
	private static boolean paused = false;
	private static int lastKeyCode = -1;
	private static long lastTickTime = -1L;
	private static boolean hidden = false;
	private static boolean running;
	private static Image backImage;
	private static Graphics bufferGraphics;
	private static Image backImage2;
	static int frameCount;
	private static int paintStep;
	static int currentScreen;

	// Menu tables: entry 0 is the title, the last two entries are the softkey codes.
	// Entry flags: 0x10000 disabled, 0x20000 hidden, 0x80000 not selectable.
	private static int[] frameTable = {68, 3, 4, 5, 22, 6, 7, 68, 61};
	/**
	 * Entries 1..14 are revealed one per difficulty level by case 85 of handleAction; the others
	 * are hidden.
	 */
	private static int[] animTable = {85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 60, 61};
	/**
	 * loadMenu toggles the disabled and unselectable bits on code 21 here according to difficulty.
	 */
	private static int[] indexTable = {5, 14, 16, 18, 21, 60, 61};
	private static int[] gameKeys = {68, 3, 37, 22, 7, 60, 61};
	private static int flashTimer;
	private static int[] levelMenu;
	private static int[] currentKeys;
	private static int cursor;
	/**
	 * capacity[i] is the running total of extra wrapped lines for entries 1..i; capacity[0] stays
	 * 0 so that capacity[i - 1] is valid for the first entry.
	 */
	private static byte[] capacity;
	private static byte lastOffset;
	private static int scrollTop;
	private static int visibleRows;
	private static int rowCount;
	private static int selectableCount;
	/**
	 * colCacheA, levelMap and colCacheB are parallel stack arrays holding the screen, menu table
	 * and cursor, with loadIndex as the top index and -1 meaning empty.
	 */
	private static int[] colCacheA;
	private static int[][] levelMap;
	private static int[] colCacheB;
	private static int loadIndex;
	private static boolean pauseOn;
	private static int topButton;
	private static int bottomButton;
	private static boolean pendingAction;
	static boolean[] soundLoaded;
	private static int[] scoreTable;
	private static int[] timeTable;
	private static short[] levelProgress;
	private static int[] listIds;
	static Actor player;
	static int levelIndex2;
	private static int difficulty;
	static int selectedSlot;
	private static int backgroundColor;
	private static int[] heldkeys;
	private static int holdIndex;
	private static int actualTime;
	static int barOffset;
	static int panelHeight;
	private static int fadeTimer;
	private static boolean fading;
	private static int[] skillTable;
	private static boolean levelStarted;
	private static boolean flushPending;
	private static int lastSkill;
	private static int mapIndex;
	static int stageCount;
	private static boolean shopActive;
	private static boolean confirmShown;
	private static int shopItem;
	private static int[][] checksumTable;
	static byte[] missionLevels;
	private static int subScreen;
	static int totalLevels;
	private static int bonus;
	private static byte characterId;
	static boolean soundEnabled;
	private static boolean autoPlay;
	static int keyState;
	static int keyState2;
	static int keyState3;
	private static int keyHoldTime;
	private static int keyRepeatCount;
	private static int coins;
	private static short retryCount;

	/**
	 * Draws nothing until backImage2 exists, leaving the canvas as it was.
	 */
	public final synchronized void paint(Graphics g) {
		if (backImage2 != null) {
			g.drawImage(backImage2, ((0)), ((0)), 0);
		}
	}

	private static void setScreen(int iScreen) {
		currentScreen = iScreen;
		// The -1 marks a fresh screen; paintFrame2 turns it into 0, which forces a full buffer
		// redraw.
		paintStep = -1;
	}
	private static void setQuitFlag() {
		GloftGLMH.initialized = true;
	}

	/**
	 * Saves the current screen, table and cursor before a submenu replaces them, and resets the
	 * cursor to the first entry; every push needs a matching popState.
	 */
	private static void pushState() {
		loadIndex++;
		colCacheA[loadIndex] = currentScreen;
		levelMap[loadIndex] = currentKeys;
		colCacheB[loadIndex] = cursor;
		cursor = 1;
		paintStep = 0;
	}
	private static void popState() {
		currentScreen = colCacheA[loadIndex];
		// Restores through loadMenu rather than assigning fields directly, so flag bits, wrap
		// offsets and scrolling are recomputed for the restored table.
		loadMenu(levelMap[loadIndex], colCacheB[loadIndex]);
		loadIndex--;
		paintStep = 0;
	}

	private static void clearStack() {
		loadIndex = -1;
		paintStep = 0;
	}

	/**
	 * Searches only the entry slots 1..length-3 and compares the low 16 bits, so flag bits do not
	 * affect the match. For example, code 22 in frameTable is found at index 4.
	 */
	private static int indexOfCode(int[] arr, int code) {
		for (int i = 1; i < arr.length - 2; i++)
			if ((arr[i] & 0xFFFF) == code)
				return i;
		return -1;
	}

	private static void loadMenu(int[] choices, int defaultSelection) {
		holdIndex = 0;
		actualTime = 0;

		int i;

		pauseOn = false;

		// The menu counts as a pause overlay whenever screen 4 is anywhere on the stack, and
		// drawing then centres on the panel instead of the full screen.
		for (i = 0; i <= loadIndex; i++)
				if (colCacheA[i] == 4) {
					pauseOn = true;
					break;
				}

		if (choices == indexTable) {
			// 0x90000 sets both the disabled bit and the not-selectable bit, so below difficulty 2
			// the entry is greyed out and skipped by the cursor.
			if ((i = indexOfCode(choices, 21)) != -1 && difficulty < 2)
				choices[i] |= 0x90000;
			else
				choices[i] &= ~0x90000;
		}

		if (choices == frameTable) {
			if ((i = indexOfCode(choices, 2)) != -1) {
				// With no character, entry 2 is hidden. Otherwise it is shown, and a default
				// cursor of 1 is moved onto it.
				if (characterId == -1) {
					choices[i] |= 0x20000;
				} else {
					choices[i] &= ~0x20000;

					if (defaultSelection == 1)
						defaultSelection = i;
				}
			}
			if ((i = indexOfCode(choices, 85)) != -1) {
				if (difficulty < 2)
					choices[i] |= 0x90000;
				else
					choices[i] &= ~0x90000;
			}

			if ((i = indexOfCode(choices, 66)) != -1) {
				if (characterId == -1 && difficulty == 1 )
					choices[i] |= 0x20000;
				else {
					choices[i] &= ~0x20000;

					if (defaultSelection == 1)
						defaultSelection = i;
				}
			}
		}

		// Cleared before recomputing, because the loop below skips some entries and leaves their
		// slots untouched.
		for (i = 0; i < capacity.length; i++)
			capacity[i] = 0;

		lastOffset = 0;

		int[] widths = new int[40];

		currentKeys = choices;
		cursor = defaultSelection;
		rowCount = 0;
		selectableCount = 0;

		for (i = 1; i <= currentKeys.length - 3; i++) {
			int k = currentKeys[i];

			// A hidden entry with code 69 is skipped entirely and adds nothing to the wrap
			// offsets.
			if ((currentKeys[i] & 0x20000) != 0 && (k & 0xFFFF) == 69)
				continue;

			byte[] s = loadResourceBytes(k & 0xFFFF);

			// running count of extra wrapped lines up to this entry
			capacity[i] = (byte) (capacity[i - 1] + (Sprite.wrapText(s, 0, s.length, 10, widths) - 1));

			if (((currentKeys[i] & 0x20000) == 0)) {
				++rowCount;

				if (((currentKeys[i] & 0x80000) == 0)) {
					++selectableCount;
					// Records the wrap offset at the last selectable visible entry; drawMenu uses
					// it to size the band.
					lastOffset = capacity[i];
				}
			}
		}

		// Moves the cursor off hidden or unselectable entries, wrapping to 1. The selectableCount
		// check keeps this loop from spinning forever on a menu with nothing to select.
		if (selectableCount > 0)
			while ((currentKeys[cursor] & 0xA0000) != 0)
				if (++cursor > currentKeys.length - 3)
					cursor = 1;

		visibleRows = 14;

		updateScroll();

		// The last two table slots become the right and left softkey codes.
		topButton = currentKeys[currentKeys.length - 2];
		bottomButton = currentKeys[currentKeys.length - 1];
	}

	private static void drawButtons(Graphics g, int midCode, int endCode) {
		// Code 68 marks an empty softkey, so nothing is drawn for it.
		if (endCode != 68)
		{
			int old = currentScreen;
			currentSprite.setPalette(0);

			currentSprite.drawString(g, getChunk(endCode), 3, 317,
					Graphics.BOTTOM | Graphics.LEFT);
		}

		if (midCode != 68)
		{
			currentSprite.setPalette(0);

			currentSprite.drawString(g, getChunk(midCode), 240 - 3,
					317, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}
	/**
	 * Rows sit 16 px apart, and every extra wrapped line adds one font line height. When the rows
	 * do not fit, the height is capped at visibleRows rows. For example, 5 single-line rows in a
	 * non-frameTable menu give h = 64 and y0 = 191 - 32 - 16 - 15 = 128.
	 */
	private static void drawMenu(Graphics g) {

		int j = 1;
		int o = currentKeys.length - 3;

		if (currentKeys == frameTable) {
			sprites[8].drawFrame(g, 17, 120, 160, 0);
		}

		font.selectFont(1);

		int h = (16 * (rowCount - 1)) + lastOffset * (font.getSpacing() + (font.charWidths[0] & 0xFF));

		if (rowCount > visibleRows)
			h = 16 * (visibleRows - 1);

		int y0 = 191 - (h / 2) - 16 + ((currentKeys == frameTable) ? 0 : -15);

		// This must match the y0 calculation in paintFrame2, or the highlighted entry is drawn off
		// its row.
		if (pauseOn) {
			y0 = barOffset + (panelHeight / 2) - (h / 2) - 16;
		}

		if (currentKeys != frameTable && currentKeys != gameKeys) {
			if ((currentKeys[0] & 0xFFFF) != 68) {
				int w = 30;
				
				drawHorizontalBand(g, y0 - 32, w, -3004672, -181746, 16777215);

				font.setPalette(0);
				font.drawString(g, loadResourceBytes(currentKeys[0] & 0xFFFF),
						120, y0 - 16,
						Graphics.VCENTER | Graphics.HCENTER);
			}

			drawHorizontalBand(g, y0, h + 32, -847151431, -843467302, 16777215);
		}

		// Turns the drawn range into a window of visibleRows entries that starts at scrollTop.
		if (rowCount > visibleRows) {
			// scroll arrows
			sprites[10].drawFrame(g, 59, 120, y0 + 16 - 3, 0);

			sprites[10].drawFrame(g, 60, 120, y0 + 16 + h + 3, 0);

			j += scrollTop - 1;
			o = j + (visibleRows - 1);
		}

		for (int i = j, r = 1; i <= o; i++) {
			final int ii = currentKeys[i];

			if ((currentKeys[i] & 0x20000) != 0) {
				if (rowCount > visibleRows)
					o++;

				continue;
			}

			int flag = 0;

			if ((currentKeys[i] & 0x20000) == 0) {
				if ((ii & 0x10000) != 0)
					flag = 2;
				else {
					switch (ii & 0xFFFF) {

					case 3:
						flag = 3;
						break;
					}
				}

				font.setPalette(flag);

				// A one-line entry sits at its row plus the offset of all earlier wraps. A wrapped
				// entry is centred over its extra lines, because drawWrapped is vertically
				// centred.
				if  ((capacity[i] - capacity[i - 1]) == 0 ) {
					
					font.drawString(g,loadResourceBytes(ii & 0xFFFF),
							120,
							y0 + (r << 4)
							+ (capacity[i] * (font.getSpacing()
							+ font.charWidths[0] & 0xFF)), Graphics.VCENTER | Graphics.HCENTER);

				}
				else {
					font.drawWrapped(g,loadResourceBytes(ii & 0xFFFF),
							120,
							y0 + (r << 4)
							+ (capacity[i - 1] * (font.getSpacing() + font.charWidths[0] & 0xFF)
							+ (((capacity[i] - capacity[i - 1])
									* (font.getSpacing() + font.charWidths[0] & 0xFF)) / 2)), Graphics.VCENTER | Graphics.HCENTER);

				}

				if ((currentKeys[i] & 0x20000) == 0)
					++r;
			}
		}
	}

	/**
	 * Some codes pick their text by state: 14 or 15 follows soundEnabled, 16 or 17 follows
	 * autoPlay, and 18 becomes 18, 19 or 20 according to levelIndex2.
	 */
	private static byte[] loadResourceBytes(int k) {
		if  (k == 14) {
			return getChunk(soundEnabled ? k : k+1);
		}
		else if  (k == 16) {
			return getChunk(autoPlay ? k : k+1);
		}
		else if  (k == 18) {
			k += levelIndex2;
		}
		else if  (k == 54) {
			return getChunk(k);
		}

		return getChunk(k);
	}

	private static void drawHeader(Graphics g) {
		topButton = currentKeys[currentKeys.length - 2];
		bottomButton = currentKeys[currentKeys.length - 1];

		// When the selected entry is disabled, a softkey bound to 61 is blanked to 68, because 61
		// repeats the selected entry's action.
		if ((currentKeys[cursor] & 0x10000) != 0) {
			if (topButton == 61)
				topButton = 68;

			if (bottomButton == 61)
				bottomButton = 68;

		}

		// Limits drawing to the 14 px softkey strip at the bottom.
		g.setClip(0, 320 - 14, 240, 14);

		if (pauseOn) {
			g.setColor(backgroundColor);
			g.fillRect(0, 320, 240, 0);
		} else {
			sprites[41].setPalette(0);

			sprites[41].drawFrame(g, 0, 120, 160, 0);
		}

        drawButtons(g, topButton, bottomButton);
	}

	/**
	 * Centres the cursor in the window. It counts up to half a page of visible entries above and
	 * below the cursor, and if the list ends below, it shifts the start up by the shortfall. For
	 * example, with 20 visible entries and the cursor on 20, min is 13, after is 1 and scrollTop
	 * becomes 7, so rows 7..20 fill the 14 slots.
	 */
	private static void updateScroll() {
		int offset = visibleRows / 2;

		if (rowCount > visibleRows) {
			int before = 0, after = 0, i;

			for (i = cursor - 1; i > 0 && before < offset; --i)
				if ((currentKeys[i] & 0x20000) == 0)
					++before;

			int min = i + 1;

			for (i = cursor + visibleRows % 2; i <= currentKeys.length - 3 && after < offset; ++i)
				if ((currentKeys[i] & 0x20000) == 0)
					++after;

			int i2 = min - (offset - (after));

			if (i2 != scrollTop) {
				scrollTop = i2;

				// The buffered menu is redrawn only when the window actually moves.
				redrawFlag = 1;
			}
		} else {
			scrollTop = 1;
		}
	}

	/**
	 * Handles menu input each tick. A key sequence is checked first, and while its steps match the
	 * method returns early, skipping all other handling that tick.
	 */
	private static void drawBackground() {

			// secret key sequence: completing it unlocks everything
			if ((keyState2 & heldkeys[holdIndex]) != 0) {
				if ((++holdIndex) == heldkeys.length) {
					// Finishing the sequence sets difficulty 15, 100000 coins, every mission level
					// to 1 and characterId 0. The current menu is then reloaded so its flag bits
					// reflect the new state.
					actualTime = 20;

					holdIndex = 0;
					{
						difficulty = 15;
						coins = 100000;

						for (int i = 0; i < checksumTable.length; i++)
							missionLevels[i] = 1;

						characterId = 0;
					}

					loadMenu(currentKeys, cursor);
					cameraOffsetX = -1;
					redrawFlag = -1;
				}

				actualTime = 20;

				return;
			} else if (--actualTime <= 0) {
				actualTime = 20;
				holdIndex = 0;
			}

			if (selectableCount > 0) {
				if ((keyState2 & 0x0404) != 0) {
					// Setting cameraOffsetX to -1 sets every bit, including the 0x40 bit that
					// paintFrame2 checks before repainting the pause overlay.
					cameraOffsetX = -1;


					do {

						flashTimer=250;

						// Steps the cursor up with wraparound to the last entry and keeps stepping
						// past hidden or unselectable entries. The selectableCount check above
						// guarantees the loop ends.
						if (--cursor <= 0)
							cursor = currentKeys.length - 3;
					} while ((currentKeys[cursor] & 0xA0000) != 0);

					updateScroll();
				} else if ((keyState2 & 0x0900) != 0) {
					cameraOffsetX = -1;


					do {
						flashTimer=250;

						if (++cursor > currentKeys.length - 3)
							cursor = 1;
					} while ((currentKeys[cursor] & 0xA0000) != 0);

					updateScroll();
				}
			}

			int keyCode = -1;

			// The two softkey masks run the codes stored by loadMenu or drawHeader, where 68 does
			// nothing. The third mask runs the selected entry unless that entry is disabled.
			if ((keyState2 & 0x00408000) != 0) {

				keyCode = topButton;
				cameraOffsetX = -1;


				if (keyCode != 68)
					handleAction(keyCode);
			} else if ((keyState2 & 0x00810000) != 0) {

				keyCode = bottomButton;
				cameraOffsetX = -1;


				if (keyCode != 68) {
					final int SOUND_FIRE = 3;

					playSound(SOUND_FIRE, 1);
					handleAction(keyCode);
				}

			} else if ((keyState2 & 0x00004020) != 0) {

				cameraOffsetX = -1;


				if ((currentKeys[cursor] & 0x10000) == 0 && selectableCount > 0) {

					keyCode = currentKeys[cursor];

					handleAction(keyCode);

					if (currentKeys[cursor] != 16 || autoPlay) {
						final int SOUND_CANCEL = -1;

						playSound(SOUND_CANCEL, 1);

						final int SOUND_FIRE = 3;

						playSound(SOUND_FIRE, 1);
					}
				}
			}


	}
	/**
	 * Dispatches on the low 16 bits, and a code carrying the disabled bit is ignored. Codes 86..98
	 * map to skillTable[0..12]; for example, 88 uses skillTable[2].
	 */
	private static void handleAction(int k) {
		if ((k & 0x10000) != 0)
			return;

		int code = k & 0xFFFF;

		if (code >= 86 && code <= 98) {
			lastSkill = skillTable[code - 86];

			if (characterId == -1) {
				setSoundFlag(skillTable[code - 86]);

				resumeStats();
			}
			else {
				startLevel(34, 36, 35);
			}
			return;
		}

		switch (code) {
		case 0:
		case 62:

			startLevel(41, 43, 42);
			break;

		case 1:

			if (characterId == -1) {
				// With no character, opens the level menu with the cursor on the current level,
				// after saving the menu beneath it.
				pushState();
				
				loadMenu(levelMenu, levelIndex2 + 1);

				flashTimer=250;
				
				setScreen(14);
				break;
			}

			startLevel(31, 33, 32);
			break;

		case 2:
			pushState();

			selectedSlot = characterId;

			levelStarted = true;

			flushPending = false;

			loadLevelData();

			mapIndex = -1;

			setScreen(10);

			cameraOffsetX = -1;
			redrawFlag = -1;
			break;

		case 3:

			GloftGLMH.initialized = true;

			setScreen(333);
			break;

		case 4:

			levelIndex2 = 0;

			resetGame();

			break;

		case 5:

			keyState = 0;
			keyState2 = 0;
			keyState3 = 0;
			keyHoldTime = 0;
			keyRepeatCount = 0;

			setScreen(444);
			break;

		case 6:

			pendingAction = true;

			startLevel2(1, 0, 6);
			break;

		case 7:
		{
			pendingAction = true;
			stopAllSounds();
			startLevel(38, 40, 39);
		}
		break;

		case 14:
			// Toggles the sound setting and plays a confirmation sound, choosing 22 inside
			// indexTable and 3 elsewhere.
			if (soundEnabled = !soundEnabled) {
				if (currentKeys == indexTable) {
					playSound(22, 1);
				} else {
					playSound(3, 1);
				}
			} else {
				stopAllSounds();
			}

			paintStep = 0;
			break;

		case 16:

			if ((autoPlay = !autoPlay)) {
				final int SOUND_TYPE_GO = -1;

				playSound(SOUND_TYPE_GO, 1);
			}

			paintStep = 0;

			persistRecord(true);
			break;

		case 18:
			// Cycles levelIndex2 through 0, 1, 2, which also changes the text of entry 18.
			if (++levelIndex2 > 2)
				levelIndex2 = 0;

			paintStep = 0;

			persistRecord(true);
			break;

		case 21:

			stopAllSounds();
			startLevel(27, 29, 28);
			break;

		case 22:
			pendingAction = true;

			startLevel2(0, listIds.length, 22);
			break;

		case 24:

			levelIndex2 = 0;

			resetGame();
			break;

		case 25:

			levelIndex2 = 1;

			resetGame();

			break;

		case 26:

			levelIndex2 = 2;

			resetGame();
			break;

		case 28:

			// Wipes difficulty, character, progress, coins and mission levels, then saves the
			// record.
			difficulty = 1;
			characterId = -1;

			for (int i = 0; i < levelProgress.length; i++)
				levelProgress[i] = 0;

			coins = 0;

			for (int i = 0; i < missionLevels.length; i++)
				missionLevels[i] = 0;

			persistRecord(true);

			resetInput(10);
			// Pop followed by push keeps the stack depth while restoring the menu saved below,
			// before switching to screen 24.
			popState();
			pushState();

			fadeTimer = 30;
			fading = true;

			setScreen(24);
			redrawFlag = -1;
			break;

		case 40:
		case 29:
		case 60:
			if (currentKeys == indexTable)
				persistRecord(true);

			resetInput(2);

			popState();

			cameraOffsetX = -1;


			redrawFlag = -1;

			Hud.resumeTimer();

			break;

		case 32:

			difficulty = 1;
			characterId = -1;

			for (int i = 0; i < levelProgress.length; i++)
				levelProgress[i] = 0;

			coins = 0;

			for (int i = 0; i < missionLevels.length; i++)
				missionLevels[i] = 0;

			persistRecord(true);


			loadMenu(levelMenu, levelIndex2 + 1);


			flashTimer=250;

			setScreen(14);
			break;

		case 33:
		case 43:
		case 36:
		case 50:

			popState();
			cameraOffsetX = -1;


			redrawFlag = -1;

			resetInput(0);
			break;

		case 35: {

			setSoundFlag(lastSkill);

			resumeStats();
		}
		break;

		case 37:

			resetInput(0);

			popState();

			cameraOffsetX = -1;
			redrawFlag = -1;

			Hud.resumeTimer();
			break;

		case 39:

			setScreen(333);
			break;

		case 42:
			prepareScreen();

			setScreen(11);

			pushState();
			break;

		case 45:

			soundEnabled = true;

			persistRecord(true);

			clearStack();

			setScreen(1);
			break;

		case 46:
			
			soundEnabled = false;

			persistRecord(true);

			clearStack();

			setScreen(1);

			break;

		case 47:

			startLevel(48, 50, 49);
			break;

		case 49:
			// Drops two stack levels so that returning from the level skips both confirming menus.
			popState();
			popState();

			retryCount++;

			levelStarted = true;

			flushPending = false;

			loadLevelData();

			mapIndex = -1;

			setScreen(10);

			paintStep = 0;

			cameraOffsetX = -1;
			redrawFlag = -1;
			break;

		case 61:

			if (selectableCount > 0) {
				// Runs the selected entry as if it had been pressed, but only when the menu has
				// something selectable.
				handleAction(currentKeys[cursor]);
			}
			break;

		case 66:

			// Falls back to slot 5 when no character is chosen.
			if ((selectedSlot = characterId) == -1) {
				selectedSlot = 5;
			}

			loadLevelData();

			confirmShown = true;
			setScreen(12);
			break;

		case 85:
			// Reveals entries 1..difficulty and hides the rest. For example, difficulty 3 shows
			// codes 86, 87 and 88.
			for (int i = 1; i < animTable.length - 2; i++) {
				if (i < difficulty + 1)
					animTable[i] &= ~0x20000;
				else
					animTable[i] |= 0x20000;
			}

			final int[] list = animTable;
			pushState();

			loadMenu(list, 1);
			break;

		case 395:
			// buy the selected item if there is enough money
			if (coins >= checksumTable[shopItem][10]) {
				coins -= checksumTable[shopItem][10];
				missionLevels[shopItem]++;
				if (shopItem == 0 || shopItem == 5)
					Actor.bgX = Actor.maxSpeed +=15;
				if (shopItem == 1 || shopItem == 12)
					Actor.spawnCount += 10;
				if (shopItem == 4 && Actor.bars < 2)
					Actor.bars = 2;
				if (shopItem == 6) {
					missionLevels[4] = 2;
					if (Actor.bars < 3)
						Actor.bars = 3;
				}

				saveStats();

				persistRecord(true);
			}
			
			popState();

			subScreen = 0;
			shopActive = false;
			break;
		case 396:
			popState();

			subScreen = 0;
			shopActive = false;
			break;
}
	}
	/**
	 * Fills the back buffer with black when paused, and with the background frame otherwise.
	 */
	private static void drawTitleFrame() {
		bufferGraphics.setClip(0, 0, 240, 320);

		if (pauseOn) {
			bufferGraphics.setColor(0, 0, 0);
			bufferGraphics.fillRect(0, 0, 240, 320);
		} else {
			sprites[41].setPalette(0);

			sprites[41].drawFrame(bufferGraphics, 0, 120, 160, 0);
		}
	}

	private static void paintFrame2(Graphics g) {
			if (paintStep == -1)
				paintStep = 0;

			if (pauseOn) {
				g.setClip(0, 0, 240, 320);
				// The pause overlay is redrawn only when bit 0x40 is set. Clearing that bit
				// afterwards limits it to one full repaint per request.
				if  ((cameraOffsetX & 0x40) != 0) {
					cameraOffsetX &= ~0x40;

					renderWorld(g);
					
					drawSprites(g);
					drawEffects(g);
					animateSparks();
					drawEffects2(g);
					g.setClip(0, 0, 240, 320);

					g.setColor(backgroundColor);

					g.fillRect(0, 0, 240, 0);
					g.fillRect(0, 320, 240, 0);

					int y0 = barOffset + (panelHeight - 126) / 2;
					int w = 31;

					drawHorizontalBand(g, y0 - 32, w, -3004672, -181746, 16777215);
					drawHorizontalBand(g, y0, 126, -847151431, -843467302, 16777215);
					font.setPalette(0);
					font.drawText(getChunk(62), 120,
							y0 - 16, Graphics.VCENTER | Graphics.HCENTER);

					drawMenu(g);
					drawHeader(g);
				}
			}
			else {
				// The buffered menu is rebuilt only after a change or on a fresh screen; otherwise
				// the cached buffer is just blitted.
				if (redrawFlag != 0 || paintStep == 0) {
					drawTitleFrame();



					drawMenu(bufferGraphics);

					drawHeader(bufferGraphics);


					redrawFlag = 0;
				}

				font.setPalette(0);
				font.drawString(bufferGraphics,getChunk(83),120,308,Graphics.TOP | Graphics.HCENTER);

				g.drawImage(backImage, ((0)), ((0)), Graphics.TOP | Graphics.LEFT);
			}

			g.setClip(0, 0, 240, 320);

			int drawY;

			{
				// highlight the selected entry
				if (selectableCount > 0) {
					font.selectFont(1);

					int vh = (16 * (rowCount - 1)) + lastOffset * (font.getSpacing() + font.charWidths[0] & 0xFF);

					if (rowCount > visibleRows)
						vh = 16 * (visibleRows - 1);

					// This must stay identical to the y0 calculation in drawMenu.
					int y0 = 191 - (vh / 2) - 16 + ((currentKeys == frameTable) ? 0 : -15);

					if (pauseOn)
						y0 = barOffset + (panelHeight / 2) - (vh / 2) - 16;

					final int i = currentKeys[cursor];
					int ii = cursor;

					final int lineGap = (capacity[ii] - capacity[ii - 1]);

					// Hidden entries between the window top and the cursor take no row, so they
					// are subtracted to find the cursor's screen row.
					for (int u = scrollTop; u < cursor; u++)
						if (((currentKeys[u] & 0x20000) != 0))
							ii--;

					final int lineOffsetY = ii - (scrollTop - 1);

					if (lineGap > 0) {
						drawY = y0 + (lineOffsetY << 4) + capacity[cursor - 1] * (font.getSpacing() + font.charWidths[0] & 0xFF)
								+ (lineGap * (font.getSpacing() + font.charWidths[0] & 0xFF)) / 2;
					} else {
						drawY = y0 + (lineOffsetY << 4) + (capacity[cursor] * (font.getSpacing() + font.charWidths[0] & 0xFF));
					}

					byte[] sItem = loadResourceBytes(i & 0xFFFF);
					font.setText(sItem);

					int f = 0;

					if ((i & 0x10000) != 0)
						f = 2;

					else {
						// Palette 1 marks the highlight and palette 2 a disabled entry,
						// overdrawing the plain text drawn in drawMenu.
						f = 1;
					}

					font.setPalette(f);

					if (lineGap > 0)
						font.drawWrapped(g, sItem, 120,
								drawY, Graphics.VCENTER | Graphics.HCENTER);
					else
						font.drawString(g, sItem, 120,
								drawY, Graphics.VCENTER | Graphics.HCENTER);

					if (currentKeys == frameTable) {

						Hud.drawLock(g, 180, 174, 240, 320);
					}

					if (currentKeys == levelMenu) {
						drawHorizontalBand(g, 260, 24 - 4, -847151431, -843467302, 16777215);
	
						
						font.setPalette(0);

						// scrolling description of the selected level
						font.drawString(g, getChunk((437+(cursor-1))), flashTimer,270,
								Graphics.VCENTER|Graphics.LEFT);

				
						if ((flashTimer-=3) < -480)
							flashTimer=250;
					}

				}
			}
	}

}

/*
 * Drives four screens from one phase number each: a four-row main menu, a stage advance that
 * pushes follow-up input codes, a level select that steps through pairs of level entries, and a
 * paged stats view with bar and line graphs. An about screen and a touch-row helper complete it.
 * Almost all state lives in GameCanvas statics (cursor, touch ids, key masks, the input queue,
 * soft keys, touch areas), with a few private fields here carried between phases. Released touch
 * ids are turned into key bits through setKeys, so touch and keys share one key-handling path.
 * Phase 0 must run before 1 or 2, because it fills the label arrays they read.
 */
package app.puzzle;

import SellaNia.GloftGLMH;

import javax.microedition.midlet.MIDlet;

// Phase handlers for the main menu, stage advance, level select, stats graph and about screens.
// Each handler takes a phase: 0 enters the screen, 1 updates it, 2 paints it and 3 leaves it.
public final class DateEntryScreen
{
	/**
	 * Read in pairs by advanceLevel: entry 2k is pushed as an input code and mapped to the tier,
	 * entry 2k+1 becomes subMode, where k is lastTouch after it is incremented.
	 */
	private static int[] levelData;
	public static int frameCount;
	private static int dragOffset;

	/**
	 * Filled on stats entry with 100 minus save fields 409 to 417, one byte per entry.
	 */
	private static byte[] bonusValues;
	/**
	 * Filled on stats entry with 100 minus save fields 400 to 408.
	 */
	private static byte[] saveBuffer;
	
	private static int cursorIndex;
	private static int scrollOffset;
	
	private static String pendingText;
	
	private static boolean firstFrameDone;
	private static int cursorColumn;
	
	/**
	 * Set to 308 or 309 just before input 41 is pushed to the front of the queue, so it records
	 * which menu row caused that push.
	 */
	private static int pendingCommand;
	/**
	 * Scroll position handed to drawWrappedText on the about screen; it resets to 0 once the text
	 * has fully scrolled.
	 */
	private static int frameCounter;
	/**
	 * Menu row labels, built in menu phase 0 and set to null in phase 3, so painting the menu
	 * outside those bounds would dereference null.
	 */
	private static String[] labelTexts;
	private static int group1Count;
	
	/**
	 * Built once when the class loads, so GameScreen.glApp must already hold the MIDlet by then;
	 * the trailing "|" is part of the text put into the about screen.
	 */
	private static String versionTag = new StringBuffer().append(((MIDlet) GameScreen.glApp).getAppProperty("MIDlet-Version")).append("|").toString();

	/**
	 * Colours are used in pairs per metric: index 2i fills a bar and its line graph, index 2i+1
	 * fills the small label box above the bar.
	 */
	private static int[] barColors =
	{ 44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199, 16711935, 0 };
	
	/**
	 * Counts level-select updates; on int overflow it wraps negative and is set back to 0, so it
	 * stays non-negative.
	 */
	private static int maxRetries;
	/**
	 * A one-shot request checked at the start of a menu update; any positive value is handled once
	 * and then cleared to 0.
	 */
	private static int choice;
	/**
	 * -1 means the level-select intro is still to be shown; otherwise it is the index of the
	 * current levelData pair.
	 */
	private static int lastTouch;
	private static int levelIndex;
	
	/**
	 * While false, the menu re-runs layoutItems(false) on every update.
	 */
	private static boolean expanded;
	/**
	 * Set when a choice of 2 is handled, so that the paint of the same frame draws nothing and
	 * clears the flag.
	 */
	private static boolean showHelp;
	
	private static boolean exitRequested;
	/**
	 * Decides what menu phase 3 does: when false it clears saved areas and sets this flag; while
	 * true later exits restore touch areas instead, until a choice of 2 sets it false again.
	 */
	private static boolean endScreenShown;
	
	/**
	 * The menu clears this only around its playSound calls and sets it again right after, so it is
	 * true for the whole menu; phase 3 leaves it false.
	 */
	public static boolean inputLocked;
	
	/**
	 * Runs one phase of the main menu; in update, row actions run only on frames where
	 * moveMenuCursor returns true and no pending choice is being handled.
	 */
	public static void runMenuPhase(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.stopSounds();
			GameCanvas.setMenuInfo(0, 4, 0, 255);
			labelTexts = new String[4];
			labelTexts[1] = GameCanvas.strings[31];
			labelTexts[0] = GameCanvas.strings[756];
			labelTexts[2] = GameCanvas.strings[34];
			labelTexts[3] = GameCanvas.strings[307];
			inputLocked = true;
			layoutItems(false);
		}
		if (phase == 1)
		{
			GameCanvas.setSoftKeys(-5, -5);
			GameCanvas.pollTouch();
			// Despite its name, this only makes the update end with soft keys (-5, -1) and one
			// skipped event; it is set for menu kind 1 and for row 1.
			boolean vibrateToggle = false;
			if (GameCanvas.menuKind == 1)
			{
				vibrateToggle = true;
			}
			int selectedItem = GameCanvas.menuCursor;
			if (!expanded)
			{
				layoutItems(false);
			}
			int touchedItem;
			// A held touch both highlights and moves the cursor; without a touch the highlight is
			// cleared every frame.
			if ((touchedItem = GameCanvas.getTouchedId()) != -1)
			{
				GameCanvas.lastTouchId = touchedItem;
				GameCanvas.menuCursor = touchedItem;
				GameCanvas.pressed = true;
			}
			else
			{
				GameCanvas.lastTouchId = -1;
				GameCanvas.pressed = false;
			}
			
			int releasedItem;
			// A released touch selects its row and injects key bits 32 and 1<<18, so the ordinary
			// key path below confirms it.
			if ((releasedItem = GameCanvas.takeReleasedId()) != -1)
			{
				GameCanvas.menuCursor = releasedItem;
				selectedItem = releasedItem;
				GameCanvas.pressed = true;
				GameCanvas.setKeys(32 | 1 << 18);
			}
			
			showHelp = false;
			
			if (choice > 0)
			{
				if (choice == 2)
				{
					if (selectedItem == 3)
					{
						// -2 has every bit set except bit 0, so this clears only the lowest state
						// flag.
						GameCanvas.stateFlags &= -2;
						GameCanvas.setSoftKeys(-5, -5);
					}
					else if (selectedItem == 4)
					{
						GameCanvas.resetQueue();
						GameCanvas.pushInput(6, true);
						GameCanvas.hasInput();
						GameCanvas.setSoftKeys(-5, -5);
					}
					showHelp = true;
					endScreenShown = false;
				}
				else if (choice == 1)
				{
					layoutItems(false);
				}
				choice = 0;
			}
			else
			{
				if (GameCanvas.moveMenuCursor())
				{
					if (selectedItem == 1)
					{
						// Row 1 plays its sound only when more than 15 seconds remain: with
						// timeLimit 60 and elapsed 50000, 60 - 50 = 10, so it stays silent but
						// still sets the soft-key flag.
						if (GameCanvas.timeLimit - GameCanvas.elapsed / 1000 > 15)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
						}
						vibrateToggle = true;
					}
					else
					{
						if (selectedItem == 0)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
							inputLocked = true;
							GloftGLMH.ready = true;
							GameCanvas.stateFlags &= -2;
							GameCanvas.stopSounds();
						}
						else if (selectedItem == 4)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
							inputLocked = true;
							pendingCommand = 309;
							GameCanvas.pushInputFront(41);
							layoutItems(true);
						}
						else if (selectedItem == 6)
						{
							// Turning sound on stops any playing sound and then plays sound 13 as
							// feedback; turning it off only stops sounds.
							GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
							if (!GameCanvas.soundEnabled)
							{
								GameCanvas.stopSounds();
							}
							else
							{
								inputLocked = false;
								GameCanvas.stopSounds();
								GameCanvas.playSound(13);
								inputLocked = true;
							}
						}
						else if (selectedItem == 5)
						{
							// The vibrate flag is toggled first so applyVibrateSetting reads the
							// new value.
							GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;
							GameCanvas.applyVibrateSetting();
						}
						else if (selectedItem == 2)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
							inputLocked = true;
							GameCanvas.pushInputFront(10);
							layoutItems(true);
						}
						else if (selectedItem == 3)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
							inputLocked = true;
							pendingCommand = 308;
							GameCanvas.pushInputFront(41);
							layoutItems(true);
						}
					}
				}
			}
			if (vibrateToggle)
			{
				GameCanvas.setSoftKeys(-5, -1);
				GameCanvas.skipNextEvent();
			}
		}
		if (phase == 2)
		{
			if (showHelp)
			{
				showHelp = false;
			}
			else if (GameCanvas.peekInput() != 6)
			{
				GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[GameCanvas.highlightColumn]);
				GameCanvas.drawTimer();
				GameCanvas.drawHud();
				GameCanvas.drawTabBar(37, 358);
				if (!GameCanvas.skipNext)
				{
					GameCanvas.drawSoftKeys();
				}
				// Each row adds 53 before drawing, so the four banners sit at y 66, 119, 172 and
				// 225, centred at x 120.
				int y = 13;
				GameCanvas.group1Sprites[0].setMode(6);
				
				for (int i = 0; i < 4; i++)
				{
					// Row 0 uses background 3 on tier 1 and background 1 otherwise; the other rows
					// take theirs from tabIndices for the current tier.
					int bgIndex = GameCanvas.tabIndices[GameCanvas.tier];
					if (i == 0)
					{
						if (GameCanvas.tier != 1)
						{
							bgIndex = 1;
						}
						else
						{
							bgIndex = 3;
						}
					}
					int bannerX;
					if (i < 6)
					{
						bannerX = 120;
						y += 53;
						// A row is drawn highlighted when it is either being touched or under the
						// cursor.
						if (GameCanvas.lastTouchId != i && GameCanvas.menuCursor != i)
						{
							GameCanvas.drawBanner(bannerX, y, bgIndex, false);
						}
						else
						{
							GameCanvas.drawBanner(bannerX, y, bgIndex, true);
						}
					}
					else if (i % 2 == 1)
					{
						bannerX = 60;
						y += 53;
						if (GameCanvas.lastTouchId != i && GameCanvas.menuCursor != i)
						{
							GameCanvas.drawClippedBanner(bannerX, y, 100, bgIndex, false);
						}
						else
						{
							GameCanvas.drawClippedBanner(bannerX, y, 100, bgIndex, true);
						}
					}
					else
					{
						bannerX = 180;
						if (GameCanvas.lastTouchId != i && GameCanvas.menuCursor != i)
						{
							GameCanvas.drawClippedBanner(bannerX, y, 100, bgIndex, false);
						}
						else
						{
							GameCanvas.drawClippedBanner(bannerX, y, 100, bgIndex, true);
						}
					}
					
					if (i == 6)
					{
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts[i + 0], bannerX,
								y + 20 - 9, 17);
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[GameCanvas.soundEnabled ? 42 : 43], bannerX, y + 20 + 4, 17);
					}
					else if (i == 5)
					{
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts[i + 0], bannerX,
								y + 20 - 9, 17);
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[GameCanvas.vibrateEnabled ? 42 : 43], bannerX, y + 20 + 4, 17);
					}
					else
					{
						// Anchor 17 is HCENTER|TOP in MIDP terms; the label starts 16 pixels below
						// the banner top.
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts[i + 0], bannerX,
								y + 20 - 4, 17);
					}
				}
			}
		}
		if (phase == 3)
		{
			labelTexts = null;
			inputLocked = false;
			layoutItems(true);
			GameCanvas.setSoftKeys(-5, -1);
			GameCanvas.lastTouchId = -1;
			GameCanvas.pressed = false;
			// The first exit after the flag was cleared frees saved areas; later exits restore
			// touch areas and return early.
			if (endScreenShown)
			{
				GameCanvas.restoreTouchAreas();
				return;
			}
			GameCanvas.clearSavedAreas();
			endScreenShown = true;
		}
	}
	
	/**
	 * Enters the next stage: the tier goes up by one, its visit counter in saveData is bumped, and
	 * input codes are queued for the new tier.
	 */
	public static void runStagePhase(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.unlockShown = false;
			GameCanvas.tier++;
			// The counter index follows the new tier: going from tier 1 to 2 increments
			// saveData[391], then 15 + 2 + 0 = 17 is pushed.
			GameCanvas.saveData[389 + GameCanvas.tier]++;
			GameCanvas.subTier = 0;
			GameCanvas.pushInput(15 + GameCanvas.tier + GameCanvas.subTier, true);
			// Tier 4 is followed by input 14; every other tier by input 7.
			if (GameCanvas.tier == 4)
			{
				GameCanvas.pushInput(14, true);
			}
			else
			{
				GameCanvas.pushInput(7, true);
			}
		}
		if (phase == 1)
		{
			GameCanvas.hasInput();
		}
		if (phase == 3)
		{
			System.gc();
		}
	}
	
	/**
	 * Moves to the next levelData pair and queues it; lastTouch is incremented first, so the first
	 * call from -1 reads entries 0 and 1.
	 */
	private static void advanceLevel()
	{
		GameCanvas.startMode(0, 20);
		// pendingScreen 1 takes the level-select update and paint out of their intro branches.
		GameCanvas.pendingScreen = 1;
		lastTouch++;
		int tierId = levelData[2 * lastTouch] - 15;
		GameCanvas.subTier = 0;
		GameCanvas.tier = mapItemIndex(levelData[2 * lastTouch]);
		GameCanvas.gameMode = 0;
		GameCanvas.subMode = levelData[2 * lastTouch + 1];
		GameCanvas.pushInput(levelData[2 * lastTouch], true);
		// The pair at index 4 queues 141 and 44; all others queue 101, and hasInput then processes
		// the queue.
		if (lastTouch == 4)
		{
			GameCanvas.pushInput(141, true);
			GameCanvas.pushInput(44, true);
		}
		else
		{
			GameCanvas.pushInput(101, true);
		}
		GameCanvas.hasInput();
	}
	
	/**
	 * Runs one phase of level select; when lastTouch is -1 it shows an intro with a sliding panel
	 * and waits for any input, otherwise it advances at once.
	 */
	public static void runLevelSelectPhase(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.unlockShown = false;
			GameCanvas.addFullScreenArea();
			if (lastTouch == -1)
			{
				GameCanvas.tier = 0;
				createButtons();
				GameCanvas.resetSegments();
				// The panel slides from (30, 592), below the 480-pixel screen, to (30, 386)
				// through three segments.
				GameCanvas.setOrigin(30, 480 + 112);
				GameCanvas.setTarget(30, 386);
				GameCanvas.setAnchor(326, 396);
				GameCanvas.addSegment(0, 1);
				GameCanvas.addSegment(3, 1);
				GameCanvas.addSegment(0, 0);
				GameCanvas.startSegments();
				GameCanvas.setTitleSprite(GameCanvas.group1Sprites[0], 10);
				GameCanvas.setLabels("", GameCanvas.strings[703]);
				GameCanvas.setRedraw(true);
				// pendingScreen 0 is the intro state checked by update and paint.
				GameCanvas.pendingScreen = 0;
				GameCanvas.bonusCount = 0;
			}
			else
			{
				advanceLevel();
			}
		}
		if (phase == 1)
		{
			if (++maxRetries < 0)
			{
				maxRetries = 0;
			}
			if (GameCanvas.pendingScreen == 0)
			{
				GameCanvas.stepSegment();
				int releasedItem;
				// A release is converted into key bits so the key test below advances the level
				// for touch as well.
				if ((releasedItem = GameCanvas.takeReleasedId()) != -1)
				{
					GameCanvas.setKeys(32 | 1 << 18);
				}
				if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0)
				{
					advanceLevel();
				}
			}
		}
		if (phase == 2)
		{
			if (GameCanvas.pendingScreen == 0)
			{
				GameCanvas.drawMessage(GameCanvas.graphics, "");
				GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 90);
				// The prompt blinks: it is drawn for 10 of every 20 idle ticks.
				if (GameCanvas.idleTicks % 20 < 10)
				{
					GameCanvas.group1Sprites[0].setMode(6);
					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[220], 120, 176, 1);
				}
			}
		}
		if (phase == 3)
		{
			GameCanvas.addFullScreenArea();
		}
	}
	
	/**
	 * Registers or removes touch ids 0 and 1, two adjacent 65x41 areas at x 55 and 120, y 333; the
	 * stats screen maps them to its left and right page keys.
	 */
	private static void drawNavButtons(boolean disable)
	{
		if (disable)
		{
			GameCanvas.removeTouchArea(0);
			GameCanvas.removeTouchArea(1);
			return;
		}
		GameCanvas.addTouchArea(55, 333, 65, 41, 0);
		GameCanvas.addTouchArea(120, 333, 65, 41, 1);
	}
	
	/**
	 * Runs one phase of the stats screen, whose seven pages 0 to 6 are cycled with left and right;
	 * page 6 is a bar chart, pages 0 to 5 a line graph of one metric each.
	 */
	public static void runStatsPhase(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.unlockShown = false;
			saveBuffer = new byte[9];
			bonusValues = new byte[9];
			
			for (int i = 0; i < 9; i++)
			{
				saveBuffer[i] = (byte) (100 - GameCanvas.getSaveField(i + 400));
				bonusValues[i] = (byte) (100 - GameCanvas.getSaveField(i + 409));
			}
			// Both branches set the same soft keys; only pendingCount depends on whether the next
			// queued input is 6.
			if (GameCanvas.peekInput() == 6)
			{
				GameCanvas.pendingCount = 5328205;
				GameCanvas.setSoftKeys(-2, -5);
			}
			else
			{
				GameCanvas.pendingCount = 1079149;
				GameCanvas.setSoftKeys(-2, -5);
			}
			GameCanvas.flagBits = 6858447;
			GameCanvas.dateDigits = new int[8];
			GameCanvas.labelTexts = new String[14];
			GameCanvas.bufferedPresses = 5;
			// The screen opens on page 5; labelTexts is sized 14, but only entries 0 to 6 are
			// filled and used as page titles.
			GameCanvas.pendingScreen = 5;
			GameCanvas.labelTexts[0] = GameCanvas.strings[62];
			GameCanvas.labelTexts[1] = GameCanvas.strings[63];
			GameCanvas.labelTexts[2] = GameCanvas.strings[64];
			GameCanvas.labelTexts[3] = GameCanvas.strings[65];
			GameCanvas.labelTexts[4] = GameCanvas.strings[66];
			GameCanvas.labelTexts[5] = GameCanvas.strings[373];
			GameCanvas.labelTexts[6] = GameCanvas.strings[313];
			GameCanvas.group1Sprites[0].setMode(6);
			GameCanvas.group1Sprites[0].setText(GameCanvas.labelTexts[0 + GameCanvas.bufferedPresses]);
			GameCanvas.dateDigits[4] = TextStyle.defaultColor;
			// dateDigits serves as scratch space; entry 7 set to 1 enables painting, entries 0 to
			// 3 hold graph points while drawing.
			GameCanvas.dateDigits[7] = 1;
			GameCanvas.resetSegments();
			GameCanvas.setLabels("", GameCanvas.strings[182]);
			GameCanvas.setAnchor(326, 396);
			GameCanvas.setOrigin(30, 480 + 112);
			GameCanvas.setTarget(30, 386);
			GameCanvas.addSegment(0, 1);
			GameCanvas.addSegment(3, 1);
			GameCanvas.addSegment(0, 0);
			GameCanvas.startSegments();
			GameCanvas.setRedraw(true);
			firstFrameDone = false;
			GameCanvas.addFullScreenArea();
		}
		if (phase == 1)
		{
			// bufferedPresses keeps the page as it was at the start of this update, while key
			// handling below changes pendingScreen; paint draws the graph from the former and the
			// title from the latter.
			GameCanvas.bufferedPresses = GameCanvas.pendingScreen;
			GameCanvas.stepSegment();
			int touchedItem;
			// Touch id 12345 never highlights; its release injects key 4096 instead of a page key.
			if ((touchedItem = GameCanvas.getTouchedId()) != -1 && touchedItem != 12345)
			{
				GameCanvas.lastTouchId = touchedItem;
				GameCanvas.pressed = true;
			}
			else
			{
				GameCanvas.lastTouchId = -1;
				GameCanvas.pressed = false;
			}
			int releasedItem;
			if ((releasedItem = GameCanvas.takeReleasedId()) != -1 && releasedItem != 12345)
			{
				if (releasedItem == 0)
				{
					GameCanvas.setKeys(1 << 15 | 1 << 4);
				}
				else if (releasedItem == 1)
				{
					GameCanvas.setKeys(1 << 16 | 1 << 6);
				}
			}
			else
			{
				if (releasedItem == 12345)
				{
					GameCanvas.setKeys(4096);
				}
			}
			if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0)
			{
				// The first key press after entry drops the intro prompt and full-screen touch
				// area and adds the two page buttons.
				if (GameCanvas.needsRedraw())
				{
					GameCanvas.setRedraw(false);
					GameCanvas.removeFullScreenArea();
					drawNavButtons(false);
				}
				int sfxIndex = -1;
				// Held repeat keys never change page, so one press moves exactly one page.
				if ((GameCanvas.repeatKeys & (1 << 15 | 1 << 4)) != 0
						|| (GameCanvas.repeatKeys & (1 << 16 | 1 << 6)) != 0)
				{
					sfxIndex = -1;
				}
				else if ((GameCanvas.currentKeys & (1 << 15 | 1 << 4)) != 0)
				{
					sfxIndex = 3;
					if (firstFrameDone)
					{
						// Adding 7 before the modulo keeps the result non-negative: from page 0
						// this gives (0 - 1 + 7) % 7 = 6. The first press only reveals the page,
						// because firstFrameDone is still false.
						GameCanvas.pendingScreen = (GameCanvas.bufferedPresses - 1 + 7) % 7;
					}
				}
				else if ((GameCanvas.currentKeys & (1 << 16 | 1 << 6)) != 0)
				{
					sfxIndex = 3;
					if (firstFrameDone)
					{
						// Paging right wraps: from page 6, (6 + 1) % 7 = 0.
						GameCanvas.pendingScreen = (GameCanvas.bufferedPresses + 1) % 7;
					}
				}
				else
				{
					if (GameCanvas.pollTouch())
					{
						sfxIndex = -1;
						if (GameCanvas.menuKind == 2)
						{
							// With menu kind 2 and input 6 next, painting is switched off by
							// clearing dateDigits[7] and the page goes to 0.
							if (GameCanvas.peekInput() == 6)
							{
								GameCanvas.dateDigits[7] = 0;
								GameCanvas.pendingScreen = 0;
								GameCanvas.skipNextEvent();
							}
						}
						else if (GameCanvas.menuKind == 1)
						{
							if (GameCanvas.peekInput() == 14 || GameCanvas.peekInput() == 140)
							{
								GameCanvas.setSoftKeys(-5, -5);
								exitRequested = true;
								GameCanvas.hasInput();
							}
							else if (GameCanvas.peekInput() != 6)
							{
								// The queue is circular with 32 slots, so +32 keeps the index
								// valid: with queueTail 1 it reads slot 31. Input 6 is not pushed
								// when that slot holds 1000.
								if (GameCanvas.inputQueue[(GameCanvas.queueTail - 2 + 32) % 32] != 1000)
								{
									GameCanvas.pushInput(6, true);
								}
								GameCanvas.hasInput();
							}
							drawNavButtons(true);
						}
					}
				}
				firstFrameDone = true;
				if (sfxIndex != -1)
				{
					GameCanvas.playSound(sfxIndex);
				}
				if (GameCanvas.pendingScreen >= 0 && GameCanvas.pendingScreen <= 5)
				{
					GameCanvas.setLabels("", GameCanvas.strings[753]);
				}
				
				// Each save slot holds 6 values starting at 334, and saveData[388] selects the
				// slot; field 5 of it maps as (v + 1) / 5 - 1, so 14 gives 2 and 3 gives -1.
				levelIndex = (GameCanvas.saveData[334 + GameCanvas.saveData[388] * 6 + 5] + 1) / 5 - 1;
				
				GameCanvas.setLabels("", "");
				GameCanvas.group1Sprites[0].setMode(6);
				GameCanvas.group1Sprites[0].setText(GameCanvas.labelTexts[0 + GameCanvas.pendingScreen]);
				GameCanvas.dateDigits[4] = TextStyle.defaultColor;
			}
			int sfxIndex;
			if (GameCanvas.peekInput() == 14 || GameCanvas.peekInput() == 140)
			{
				sfxIndex = 9;
			}
			else
			{
				sfxIndex = 4;
			}
			// unlockShown limits the entry sound to once per visit; phases 0 and 3 clear it.
			if (!GameCanvas.unlockShown)
			{
				GameCanvas.unlockShown = true;
				GameCanvas.playSound(sfxIndex);
			}
		}
		if (phase == 2 && GameCanvas.dateDigits[7] == 1)
		{
			GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[28]);
			GameCanvas.drawTopBar(0);
			GameCanvas.group1Sprites[0].setMode(6);
			GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.dateText, 238, 8, 24);
			GameCanvas.group1Sprites[0].setMode(6);
			
			if (firstFrameDone)
			{
				GameCanvas.group1Sprites[0].setMode(6);
				if (GameCanvas.lastTouchId > -1)
				{
					GameCanvas.drawClippedBanner(120, 333, 130, 0, true);
				}
				else
				{
					GameCanvas.drawClippedBanner(120, 333, 130, 0, false);
				}
				GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[0 + GameCanvas.pendingScreen], 120, 353, 3);
				GameCanvas.group1Sprites[10].setMode(0);
				// The left and right arrows shift 4 pixels outward while their button is touched.
				GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 67 + (GameCanvas.lastTouchId == 0 ? -4 : 0), 353, -1, 0, 8);
				GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, (173 + (GameCanvas.lastTouchId == 1 ? 4 : 0)), 353, 1, 0, 8);
			}
			if (GameCanvas.bufferedPresses == 6)
			{
				GameCanvas.drawSlider(6, 480 - 230, 223, 200, false, true, 0, 4, 6, 5, false, -1, 0, "", "%");
				for (int i = 0; i < 5; i++)
				{
					int value;
					// Values are percentages scaled to 200 pixels: 50 gives a 100-pixel bar rising
					// from y 250 to 150, with bars 41 pixels apart starting at x 9.
					int barHeight = (value = GameCanvas.saveData[i + 334]) * 200 / 100;
					int barX = 6 + i * 41 + 3;
					int barY = 480 - 230 - barHeight;
					GameCanvas.graphics.setColor(barColors[i << 1]);
					GameCanvas.graphics.fillRect(barX, barY, 39, barHeight);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(barX, barY, 39, barHeight);
					GameCanvas.graphics.setColor(barColors[(i << 1) + 1]);
					// The label box sits 12 pixels above the bar top, and the value text is
					// anchored at barY - 1 with 33, HCENTER|BOTTOM in MIDP terms.
					GameCanvas.graphics.fillRect(barX, barY - 9 - 2 - 1, 39, 11);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(barX, barY - 9 - 2 - 1, 39, 11);
					GameCanvas.group1Sprites[0].setMode(6);
					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, new StringBuffer().append("").append(value).append("%").toString(), barX + 19, barY - 1, 33);
					GameCanvas.spriteSlots[0].drawFrame(GameCanvas.graphics, i + 9, barX + 19 - 19, 480 - 226, 0, 0, 0);
				}
			}
			else
			{
				GameCanvas.drawSlider(41, 480 - 230, 168, 164, true, true, 7, 5, 15, 15, true, 0, 2, GameCanvas.language == 2 ? "Z" : "T", "%");
			}
			// Start and end metric are both the current page, so the loop draws one line only.
			GameCanvas.dateDigits[5] = GameCanvas.bufferedPresses;
			GameCanvas.dateDigits[6] = GameCanvas.bufferedPresses;
			
			if (GameCanvas.bufferedPresses <= 5)
			{
				for (int metric = GameCanvas.dateDigits[5]; metric <= GameCanvas.dateDigits[6]; metric++)
				{
					GameCanvas.graphics.setColor(barColors[metric << 1]);
					int startIndex = 0;
					// With 8 or more slots the graph starts at slot 1's value and skips slot 0;
					// otherwise the first point is fixed at y 244.
					if (GameCanvas.saveData[388] >= 8)
					{
						GameCanvas.dateDigits[1] = 480 - 233 - (0 + GameCanvas.saveData[metric + 340] + 2) * 122 * 432 / 320 / 100;
						startIndex = 1;
					}
					else
					{
						GameCanvas.dateDigits[1] = 480 - 236;
					}
					GameCanvas.graphics.fillArc(39, GameCanvas.dateDigits[1], 6, 6, 0, 360);
					GameCanvas.dateDigits[2] = 39;
					GameCanvas.dateDigits[3] = GameCanvas.dateDigits[1];
					for (int slot = startIndex + 1; slot <= GameCanvas.saveData[388]; slot++)
					{
						// Slot s reads metric m at 334 + 6s + m. For 50: (50 + 2) * 122 * 432 /
						// 320 / 100 = 85 after integer division, so y = 247 - 85 = 162; for 0 it
						// is 3, giving y 244.
						GameCanvas.dateDigits[1] = 480 - 233 - (0 + GameCanvas.saveData[334 + slot * 6 + metric] + 2) * 122 * 432 / 320 / 100;
						GameCanvas.dateDigits[0] = 39 + 24 * (slot - startIndex);
						// Lines join point tops offset 3 pixels down, the centre of each 6x6 dot,
						// then the current point becomes the previous one.
						GameCanvas.graphics.drawLine(GameCanvas.dateDigits[0], GameCanvas.dateDigits[1] + 3, GameCanvas.dateDigits[2], GameCanvas.dateDigits[3] + 3);
						GameCanvas.graphics.fillArc(GameCanvas.dateDigits[0], GameCanvas.dateDigits[1], 6, 6, 0, 360);
						GameCanvas.dateDigits[2] = GameCanvas.dateDigits[0];
						GameCanvas.dateDigits[3] = GameCanvas.dateDigits[1];
					}
				}
			}
			GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 90);
			if (GameCanvas.needsRedraw())
			{
				GameCanvas.drawPrompt(GameCanvas.group1Sprites[0], 120, 414, 3);
			}
			if (firstFrameDone && GameCanvas.bufferedPresses < 5)
			{
				// Pages 0 to 4 also show that metric's icon, frame 9 plus the page.
				GameCanvas.spriteSlots[0].drawFrame(GameCanvas.graphics, 9 + GameCanvas.bufferedPresses, 101, 480 - 192, 0, 0, 0);
			}
			if (firstFrameDone)
			{
				GameCanvas.drawSoftKeys();
			}
		}
		if (phase == 3)
		{
			GameCanvas.pendingCount = 16089387;
			GameCanvas.flagBits = 6858447;
			GameCanvas.unlockShown = false;
		}
	}
	
	/**
	 * Runs one phase of the about screen, whose text scrolls and restarts once fully shown.
	 */
	public static void runAboutPhase(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.setSoftKeys(-2, -5);
			GameCanvas.labelTexts[0] = GameCanvas.strings[211];
			// strings[211] must contain the five-character marker "x.x.x", or substring is called
			// with -1 and throws; GameCanvas.labelTexts must already be allocated.
			int versionPos = GameCanvas.labelTexts[0].indexOf("x.x.x");
			frameCounter = 0;
			GameCanvas.labelTexts[0] = new StringBuffer().append(
					GameCanvas.labelTexts[0].substring(0, versionPos)).append(
					versionTag).append(
							GameCanvas.labelTexts[0].substring(versionPos + 5, GameCanvas.labelTexts[0].length())).toString();
		}
		if (phase == 1)
		{
			GameCanvas.pollTouch();
			if (GameCanvas.menuKind == 1)
			{
				GameCanvas.pendingScreen = 0;
				GameCanvas.skipNextEvent();
			}
		}
		if (phase == 2)
		{
			GameCanvas.drawSeparator(GameCanvas.tier, 0, 432);
			GameCanvas.drawTopBar(0);
			GameCanvas.group1Sprites[0].setMode(6);
			GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[30], 240 / 2, 8, 17);
			// A positive result means text is still scrolling, so the position advances by 1, or 5
			// with the fast keys; otherwise it returns to 0 and the text starts again.
			if (GameCanvas.group1Sprites[0].drawWrappedText(GameCanvas.graphics, GameCanvas.labelTexts[0], 240 / 2, 228, 240, 332, frameCounter, true) > 0)
			{
				frameCounter++;
				// scroll faster while the fast-scroll keys are held
				if (((GameCanvas.currentKeys | GameCanvas.repeatKeys) & (1 << 18 | 1 << 5)) != 0)
				{
					frameCounter += 4;
				}
			}
			else
			{
				frameCounter = 0;
			}
			GameCanvas.drawSoftKeys();
		}
		if (phase == 3)
		{
			GameCanvas.setSoftKeys(-5, -5);
		}
	}
	
	/**
	 * Registers one 140x41 touch row per item at x 50, starting at y 45 and stepping 51, with ids
	 * 0 to itemCount - 1; disabling always removes ids 0 to 4 whatever itemCount is, and clears
	 * the touch highlight.
	 */
	private static void drawListItems(boolean disable)
	{
		if (disable)
		{
			for (int i = 0; i < 5; i++)
			{
				GameCanvas.removeTouchArea(i);
			}
			GameCanvas.lastTouchId = -1;
			GameCanvas.pressed = false;
			return;
		}
		int y = 45;
		for (int i = 0; i < GameCanvas.itemCount; i++)
		{
			GameCanvas.addTouchArea(50, y, 140, 41, i);
			y += 51;
		}
	}
}

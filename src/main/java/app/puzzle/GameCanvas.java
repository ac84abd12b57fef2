/*
 * Runs a phone game's frame loop from one canvas. A thread in run() repaints about every 55 ms,
 * and paint() turns buffered key presses into pressedKeys and repeatKeys. It then sends events to
 * the handler chosen by the state at the head of a 32-slot circular state queue: 0 on entry, 1 and
 * 2 every frame, 3 on leaving. Nearly all state is static and shared with DateEntryScreen and
 * PuzzleScreen, which read and write these fields directly. Resources arrive one entry per
 * loadStep call from packed files through loadResource. Touches become ids through a vector of
 * HitBox areas, sounds play through lazily created Players, and a 599-byte array is kept in a
 * record store as the save.
 */
package app.puzzle;

import SellaNia.GloftGLMH;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: runs the frame loop, the state queue, key and touch input,
 * sounds, save data and the loading of packed resources.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/**
	 * Both screen objects are created on the first paint, before any state is dispatched.
	 */
	private static DateEntryScreen mainScreen;
	private static PuzzleScreen puzzleScreen;

	/**
	 * Index of the next entry loadStep will load. Entries run through group 1, group 2, the sprite
	 * slots, the data blobs and then the sound objects, in that order, and unloadResources sets
	 * this back to 0.
	 */
	private static int loadIndex;
	/**
	 * Total entry count, computed by loadStep on its first call as the sum of the five counts;
	 * drawLoadingScreen divides by it for the progress bar.
	 */
	private static int profileCount;
	public static int spriteCount;
	/**
	 * Holds two ints per slot: the resource id at slot*2, where a negative id means the slot is
	 * skipped, and the frame or style value at slot*2+1. group1Types and group2Types use the same
	 * layout.
	 */
	public static int[] spriteTypes;
	public static Layout[] spriteSlots;
	public static int group1Count;
	public static int[] group1Types;
	public static Layout[] group1Sprites;
	public static int group2Count;
	public static int[] group2Types;
	public static Layout[] group2Sprites;
	private static int loadFlag;
	static int[] scratchTable;
	private static Object[] tempObjects;
	public static int blobCount;
	/**
	 * Resource ids of the data blobs. Blob 0 is parsed into strings, blob 1 into layoutTable, and
	 * the rest are kept as raw bytes in blobData.
	 */
	public static int[] blobOffsets;
	private static Object[] blobData;
	public static String[] strings;
	/**
	 * Unsigned 16-bit values unpacked big-endian from blob 1. startRound and applyHit read header
	 * values and one balance row per puzzle state from it.
	 */
	private static int[] layoutTable;
	public static int[] dateDigits;
	public static String[] labelTexts;
	public static boolean reloading;
	public static int objectCount;
	/**
	 * Resource ids of the sound entries; their bytes end up in soundData once loading finishes.
	 */
	public static int[] objectOffsets;
	private static Object[] objectData;
	/**
	 * Per-sound priority read by playSound: a WAV effect cannot cut off a playing WAV whose
	 * priority is higher.
	 */
	public static int[] soundPriorities;
	public static int slotCount;
	public static int screenWidth;
	private static int sliderRight;
	private static int sliderBottom;
	private static int mode;
	public static int timeLimit;
	public static int elapsed;
	private static boolean countdownActive;
	// 0 off, 1 normal, 2 paused, 3 half speed
	private static int phase = 1;
	private static int lastCursor;
	public static int menuSize;
	public static int menuCursor;
	private static int navFlag;
	public static int inputResumed;
	public static int menuMask;
	static boolean cheatEnabled = false;
	private static int roundPoints;
	private static byte startLevel;
	private static byte highNameScore;
	private static byte highNameTime;
	public static byte betValue;
	private static int letterH;
	private static int letterL;
	private static int tierNum;
	private static int animFrame;
	private static int letterIndex;
	private static int letterX;
	public static int lines;
	private static int streak;
	private static int trend;
	private static int bonusBase;
	private static int directionBonuses;
	private static int[] levelPoints = new int[3];
	public static int dayOfMonth;
	private static int year;
	private static int month;
	private static int hour12;
	private static int amPm;
	private static int enteredNumber;
	private static int rightSoftKey;
	private static int leftSoftKey;
	public static int softKeyPressed;
	private static boolean rightSoftKeyHeld;
	private static boolean leftSoftKeyHeld;
	/**
	 * The whole save record; saveGame always reads and writes exactly these 599 bytes as record 1.
	 */
	public static byte[] saveData = new byte[599];
	/**
	 * The five-entry colour tables here are indexed by tier 0 to 4. Every drawer maps a negative
	 * tier, or tier 5 or 6, to 0 before indexing.
	 */
	static final int[] tabColorA = new int[] { 3692177, 8794430, 7689500, 2973241, 9253345 };
	private static int[] bandTopColors = new int[] { 3957247, 10892089, 14925343, 3397177, 10050038 };
	private static int[] bandBottomColors = new int[] { 6210303, 16729689, 16765505, 9699169, 6098851 };
	private static int[] frameTopColors = new int[] { 435199, 14241374, 11824433, 1292120, 10050038 };
	private static int[] frameBottomColors = new int[] { 418553, 12331838, 8668439, 166461, 6098851 };
	static final int[] tierOrder = new int[] { 0, 1, 2, 3, 4 };
	private static int fadeR;
	private static int fadeG;
	private static int fadeB;
	private static int fadeEndR;
	private static int fadeEndG;
	private static int fadeEndB;
	private static int fadeStep;
	private static int fadeX;
	private static int fadeW;
	private static int fadeY1;
	private static int fadeY2;
	private static int fadeSteps;
	private static int fadeDeltaR;
	private static int fadeDeltaG;
	private static int fadeDeltaB;
	public static int countdownTimer;
	private static int hitPauseTimer;
	private static boolean hitPause;
	private static int countdownStage;
	public static int choiceIndex;
	public static int repeatCount;
	private static boolean dirty;
	public static int itemCount = 0;
	private static int selectedStyle = 0;
	/**
	 * Animation and repeat count of each queued guide segment, filled by addSegment. They are
	 * allocated with ten entries when sprite type 15 loads, so at most ten segments fit between
	 * resets.
	 */
	private static int[] segOffsets;
	private static int[] segTotals;
	private static int segIndex;
	private static int segLeft;
	private static int segCount;
	private static Layout segSprite;
	private static int guideX;
	private static int guideY;
	private static int targetX;
	private static int targetY;
	private static boolean redraw = true;
	private static String topLabel;
	private static String bottomLabel;
	private static int deltaX;
	private static int deltaY;
	private static int anchorDelta;
	private static int anchorX;
	private static int anchorY;
	private static Layout titleSprite;
	private static int iconIndex;
	private static Layout bodySprite;
	private static int bodyFrame;
	private static String[] textLines;
	private static int textCount;
	private static int textIndex;
	static boolean pressed;
	private static int tutorialMoves;
	static int tutorialCorrect;
	static int hour24;
	static String dateText;
	static int minute;
	static String dailyText;
	static String remainingText;
	static String hintText;
	static String labelText;
	static String captionText;
	static String subtitleText;
	static String footerText;
	static String titleText;
	static int bestTotal;
	static int totalHits;
	private static int attemptCount;
	static int totalCorrect;
	private static int correctCount;
	static int sumScore;
	private static int reactionTotal;
	static int bestFace;
	static int bestUnit;
	static int maxRun;
	static int maxCount;
	private static int[] useCount = new int[5];
	private static int[] perItemCount = new int[5];
	static int blinkFrame;
	private static int blinkTimer;
	private static int blinkRemain = 2;
	static boolean altPalette;
	private static boolean onceFlag = false;
	static int resultWaitTicks = 0;
	private static boolean ready = false;
	static String inputText = "";
	static String pendingText = "";
	private static int letterKey;
	private static int letterCycle;
	static int multiTapTimer;
	/** Colours of the current screen's bars and boxes, set by the screen loader per tier. */
	public static int pendingCount;
	public static int flagBits;
	/** Key presses count only while this is 0. */
	static int holdCount;
	static boolean unlockShown;
	/** 2 when the profile wizard finished a step it was opened for. */
	static int pendingFlag;
	static boolean pendingSound;
	static boolean showSoftKeys;
	static boolean drawPending;
	static int extraCounter;
	static int highlightColumn;
	static boolean skipNext;
	/** Banner variant per tier, of the pause rows and the yes/no buttons. */
	static int[] tabIndices = { 0, 1, 2, 3, 4, 5, 0 };
	static boolean keysReady;
	static String headerText;
	static int stateCounter;
	static int messageIndex;
	static int modeFlag;
	static int[] menuOffsets;
	static int menuScroll;
	/** 2 opens the options screen on its profile page. */
	static int requestedMenuState;
	static String gamesPlayedText;
	static String playTimeText;
	static String winRateText;
	static String averageScoreText;
	static String favoriteItemText;
	static String favoriteModeText;
	static String playerNameText;
	static String rankText;
	/**
	 * Letters cycled by multi-tap entry, indexed by the key number handleTextInput derives. Key 1
	 * gives punctuation, key 2 gives a, b, c and so on.
	 */
	private static char[][] keyLetters = new char[][] { { ' ' }, { '.', ',', '-' }, { 'a', 'b', 'c' },
			{ 'd', 'e', 'f' }, { 'g', 'h', 'i' }, { 'j', 'k', 'l' }, { 'm', 'n', 'o' }, { 'p', 'q', 'r', 's' },
			{ 't', 'u', 'v' }, { 'w', 'x', 'y', 'z' } };
	private static String[] digitLabels = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "0" };
	private static String[] letterLabels = new String[] { ".,-", "ABC", "DEF", "GHI", "JKL", "MNO", "PQRS", "TUV",
			"WXYZ", "SPACE" };
	public static Graphics graphics;
	// bit 1: loop running, bit 2: hidden
	public static int runFlags;
	private static long prevTime;
	private static long currentTime;
	/**
	 * Milliseconds since the previous frame. run() clamps it to 100 when it is over 300 or
	 * negative, so a stall never advances timers by a huge step.
	 */
	public static long frameMillis;
	private static int frameCounter;
	/**
	 * queueHead is the current state's slot and queueTail the first free slot; head equal to tail
	 * means the queue is empty.
	 */
	public static int queueHead;
	public static int queueTail;
	private static int queueSize;
	private static boolean advanceQueue;
	private static boolean enterState;
	/**
	 * 32 slots wrapped with & 0x1f or % 32. One slot always stays free, so at most 31 states can
	 * be queued.
	 */
	public static int[] stateQueue;
	private static boolean stateInserted;
	public static boolean dropState;
	public static int pendingScreenId;
	public static int resultState;
	public static boolean prefetchNext;
	/**
	 * Key bits pressed since the last frame, OR-ed in by keyPressed and copied into pressedKeys at
	 * the start of paint.
	 */
	public static int keyBuffer;
	public static int releasedKeys;
	public static int lastKey;
	public static int repeatTicks;
	/**
	 * Bits of keys pressed since the previous frame. repeatKeys holds the last key's bit once it
	 * has been held more than four frames.
	 */
	public static int pressedKeys;
	public static int repeatKeys;
	public static int flashTimer;
	public static int language;
	public static int gameStage;
	public static int nextStep;
	public static int gameMode;
	public static int tier;
	public static int profileIndex;
	public static int starRating;
	public static int subMode;
	public static boolean gameOver;
	public static int scoreBand;
	public static int[] tierScores = new int[5];
	public static int correctHits;
	public static int wrongHits;
	public static int score;
	public static int grade;
	public static boolean introShown = true;
	private static int unlockId;
	private static int[] resultIds = new int[5];
	private static int resultCount;
	/**
	 * Players created lazily per sound id. isWav and soundData share the same index and are set up
	 * when loadStep finishes.
	 */
	private static Player[] players;
	private static boolean[] isWav;
	private static byte[][] soundData;
	/**
	 * Index of the WAV or MIDI sound started last, or -1; playSound stops it before starting
	 * another sound of the same kind.
	 */
	private static int currentWav = -1;
	private static int currentMidi = -1;
	private static boolean audioResume = false;
	static boolean musicStarted = false;
	public static Random random = new Random();
	private static InputStream resourceStream;
	private static int resourceSet;
	private static int resourcePos;
	static int idleTicks = 0;
	public static boolean soundEnabled = false;
	public static boolean vibrateEnabled = true;
	public static boolean warned = false;
	private static boolean pausedByHide = false;
	/**
	 * Touch areas as HitBox objects, whose mode field serves as the id. pointerPressed scans them
	 * to pick the pressed area.
	 */
	private static Vector touchAreas = new Vector(10);
	private static Vector savedAreas;
	private static HitBox activeArea = null;
	private static int pointerX;
	private static int pointerY;
	/**
	 * Id of the area currently under the finger. releasedId gets the area's id when the finger
	 * lifts inside it and keeps it until takeReleasedId reads it.
	 */
	private static int activeId = -1;
	private static int releasedId = -1;
	static int lastTouchId = -1;
	private static boolean dragging = false;
	private static HitBox touchedArea = null;

	static {
		String[] timerPhaseNames = { "OFF", "NORMAL", "PAUSED", "BULLET TIME" };
		int[] extraColors = { 7328255, 15967151, 15969657, 6091920, 13280255 };
		int[] paletteColors = { 18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535,
				7967 };
		int[] rowMasks = { 768, 1023, 960, 1023, 896, 1023, 1023, 1023 };
	}

	/**
	 * Keeps each channel as fixed point with 8 fraction bits: red is shifted down 8 and blue up 8,
	 * so every channel reads as value*256. The per-step deltas are start minus end divided by the
	 * step count and are subtracted after each band, so the colour reaches the end colour at the
	 * last band. Example: top 10, bottom 30 and step 2 give 10 steps. Nothing is set when top
	 * equals bottom.
	 */
	private static void setupGradient(int startColor, int endColor, int top, int bottom, int step) {
		if (top != bottom) {
			fadeR = (startColor & 0xff0000) >> 8;
			fadeG = startColor & 0xff00;
			fadeB = (startColor & 0xff) << 8;
			fadeEndR = (endColor & 0xff0000) >> 8;
			fadeEndG = endColor & 0xff00;
			fadeEndB = (endColor & 0xff) << 8;
			// A zero step is taken as 1.
			fadeStep = step == 0 ? 1 : step;
			fadeX = 0;
			fadeW = 240;
			fadeY1 = top;
			fadeY2 = bottom;
			fadeSteps = (bottom - fadeY1) / fadeStep;
			fadeSteps = (fadeY2 - fadeY1) / fadeStep;
			fadeDeltaR = (fadeR - fadeEndR) / fadeSteps;
			fadeDeltaG = (fadeG - fadeEndG) / fadeSteps;
			fadeDeltaB = (fadeB - fadeEndB) / fadeSteps;
		}
	}

	/**
	 * Draws bands of fadeStep rows from fadeY1 while y is above fadeY2, shifting each channel
	 * right 8 to leave fixed point. The last band can reach past fadeY2 when the height is not a
	 * multiple of the step. setupGradient must run first.
	 */
	private static void fillGradient() {
		int red = fadeR;
		int green = fadeG;
		int blue = fadeB;
		int y = fadeY1;
		while (y < fadeY2) {
			graphics.setColor(red >> 8, green >> 8, blue >> 8);
			graphics.fillRect(fadeX, y, fadeW - fadeX, fadeStep);
			y += fadeStep;
			red -= fadeDeltaR;
			green -= fadeDeltaG;
			blue -= fadeDeltaB;
		}
	}

	private static void drawTextPanel(int panelTier, int top, int bottom) {
		// Only five colour entries exist, so negative tiers and the tier values 5 and 6 fall back
		// to entry 0.
		if (panelTier < 0 || panelTier == 5 || panelTier == 6) {
			panelTier = 0;
		}
		drawGradientBand(16777215, 6, tabColorA[panelTier], bandTopColors[panelTier], bandBottomColors[panelTier],
				top, bottom, 1);
	}

	/**
	 * The middle colour is computed by XOR-ing the two colours and masking out each channel's
	 * lowest bit. This keeps the halving shift from moving bits across channels. The shared bits
	 * are then added back: 0x000002 and 0x000004 give 0x000003.
	 */
	static void drawSeparator(int colorIndex, int top, int bottom) {
		if (colorIndex < 0 || colorIndex == 5 || colorIndex == 6) {
			colorIndex = 0;
		}
		// middle color is the average of the top and bottom colors
		drawGradientBand(16777215, 0, bandTopColors[colorIndex],
				(int) ((((bandTopColors[colorIndex] ^ bandBottomColors[colorIndex]) & 0xfffefefeL) >> 1)
						+ (bandTopColors[colorIndex] & bandBottomColors[colorIndex])),
				bandBottomColors[colorIndex], top, bottom, 2);
		// Outer lines use the band colours and inner lines are black, giving a two-pixel edge
		// above top and below bottom.
		graphics.setColor(bandTopColors[colorIndex]);
		graphics.drawLine(0, top - 2, 240, top - 2);
		graphics.setColor(bandBottomColors[colorIndex]);
		graphics.drawLine(0, bottom + 1, 240, bottom + 1);
		graphics.setColor(0);
		graphics.drawLine(0, top - 1, 240, top - 1);
		graphics.drawLine(0, bottom, 240, bottom);
	}

	/**
	 * Draws a borderHeight-high strip of borderColor above top and another starting at bottom.
	 * Between them it draws two gradients: top colour to midColor down to the middle, then
	 * midColor to bottomColor. middle is top plus half the height, since the shift binds after the
	 * subtraction: top 203 and bottom 251 give 227. The gradients are skipped when no row lies
	 * strictly between top and middle and between middle and bottom.
	 */
	private static void drawGradientBand(int borderColor, int borderHeight, int topColor, int midColor,
			int bottomColor, int top, int bottom, int step) {
		int middle = top + (bottom - top >> 1);
		graphics.setColor(borderColor);
		graphics.fillRect(0, top - borderHeight, 240, borderHeight);
		if (top < middle && middle < bottom) {
			setupGradient(topColor, midColor, top, middle, step);
			fillGradient();
			setupGradient(midColor, bottomColor, middle, bottom, step);
			fillGradient();
		}
		graphics.setColor(borderColor);
		graphics.fillRect(0, bottom, 240, borderHeight);
	}

	/**
	 * Drops sprites, tables and all audio, zeroes every count and loadIndex, then sets reloading
	 * so drawLoadingScreen draws again. The counts must be set again before loadStep runs.
	 * group1Sprites and group2Sprites stay as they are until loadStep allocates new arrays for
	 * nonzero counts.
	 */
	public static void unloadResources() {
		for (int i = 0; spriteSlots != null && i < spriteSlots.length; i++) {
			if (spriteSlots[i] != null) {
				spriteSlots[i].imageData = null;
			}
		}
		spriteSlots = null;
		spriteTypes = null;
		tempObjects = null;
		scratchTable = null;
		dateDigits = null;
		labelTexts = null;
		stopSounds();
		releaseAudio();
		objectCount = 0;
		objectData = null;
		soundPriorities = null;
		Layout.releaseAll();
		loadIndex = 0;
		group1Count = 0;
		group2Count = 0;
		spriteCount = 0;
		blobCount = 0;
		loadFlag = 0;
		reloading = true;
	}

	/**
	 * Loads one sprite or data entry per call. Returns true once every entry
	 * is loaded and the sound table is set up.
	 */
	public static boolean loadStep() {
		if (loadIndex >= 0) {
			// The first call sizes every table. If all five counts are zero, profileCount is 0 and
			// this call finishes loading at once.
			if (loadIndex == 0) {
				// size and allocate every table
				profileCount = group1Count + group2Count + spriteCount + blobCount + objectCount;
				if (group1Count > 0) {
					group1Sprites = new Layout[group1Count];
				}
				if (group2Count > 0) {
					group2Sprites = new Layout[group2Count];
				}
				if (spriteCount > 0) {
					spriteSlots = new Layout[spriteCount];
				}
				if (blobCount > 0) {
					blobData = new Object[blobCount];
				}
				if (objectCount > 0) {
					objectData = new Object[objectCount];
				}
			}
			// isLast is passed to loadResource so the stream is closed after the final entry.
			boolean isLast = loadIndex == profileCount - 1;
			if (loadIndex < group1Count + group2Count + spriteCount) {
				int slot;
				int[] typeTable;
				Layout[] spriteTable;
				if (loadIndex < group1Count) {
					slot = loadIndex;
					typeTable = group1Types;
					spriteTable = group1Sprites;
				} else if (loadIndex < group1Count + group2Count) {
					slot = loadIndex - group1Count;
					typeTable = group2Types;
					spriteTable = group2Sprites;
				} else {
					slot = loadIndex - group1Count - group2Count;
					typeTable = spriteTypes;
					spriteTable = spriteSlots;
				}
				int count;
				// A slot is filled only when its resource id is non-negative and the slot is still
				// empty; a negative id leaves it null.
				if ((count = typeTable[slot << 1]) >= 0 && spriteTable[slot] == null) {
					spriteTable[slot] = new Layout(loadResource(count, isLast), 0);
					// Type 15 sets up the guide animation using group1Sprites[11], so that sprite
					// must already be loaded. The segment arrays are allocated once and reused on
					// later loads.
					if (count == 15) {
						Layout spr = group1Sprites[11];
						if (segOffsets == null) {
							segOffsets = new int[10];
							segTotals = new int[10];
							textLines = new String[3];
						}
						segSprite = spr;
						resetSegments();
					}
					// Types 6, 8 and 10 apply a palette to an already loaded group 1 sprite, so
					// they must come after it in load order.
					if (count == 6) {
						group1Sprites[0].applyPalette(4);
					}
					if (count == 8) {
						group1Sprites[5].applyPalette(6);
					}
					if (count == 10) {
						group1Sprites[3].applyPalette(7);
					}
					if (count == 10) {
						spriteTable[slot].alphaTestMode = true;
					}
					// Types 4 to 10 call setFrame with true. Type 23 takes the current tier as
					// style, or 0 when the tier is outside 0 to 4. Every other type calls setFrame
					// with false, using the second value of its type pair.
					if (count != 4 && count != 5 && count != 6 && count != 7 && count != 8 && count != 9
							&& count != 10) {
						if (count == 23) {
							int lvl = tier <= 4 && tier >= 0 ? tier : 0;
							spriteTable[slot].setStyle(lvl);
						} else {
							spriteTable[slot].setFrame(typeTable[(slot << 1) + 1], false);
						}
					} else {
						spriteTable[slot].setFrame(typeTable[(slot << 1) + 1], true);
					}
				}
				// Layout.finishLoad runs once, after the last sprite entry and before any blob
				// loads.
				if (loadIndex == group1Count + group2Count + spriteCount - 1) {
					Layout.finishLoad();
				}
			} else if (loadIndex < profileCount) {
				// data blobs and sounds
				int subIdx;
				int slot;
				int[] offsetTable;
				Object[] dataTable;
				// subIdx counts from the first blob. Below blobCount it names a blob; otherwise it
				// names the sound object at subIdx - blobCount. With blobCount 3, subIdx 4 is
				// sound object 1.
				if ((subIdx = loadIndex - group1Count - group2Count - spriteCount) < blobCount) {
					slot = subIdx;
					offsetTable = blobOffsets;
					dataTable = blobData;
				} else if (subIdx < blobCount) {
					slot = subIdx - blobCount;
					offsetTable = null;
					dataTable = tempObjects;
				} else {
					slot = subIdx - blobCount;
					offsetTable = objectOffsets;
					dataTable = objectData;
				}
				int resId = offsetTable[slot];
				if (subIdx < blobCount && slot == 0) {
					// string table
					byte[] raw = loadResource(resId, isLast);
					// Header byte 0 gives how many bytes each number takes, and the string count
					// follows big-endian. Width 2 with bytes 0x01 and 0x2C gives 300 strings.
					byte lenLen = raw[0];
					int cnt = 0;
					for (int i = 0; i < lenLen; i++) {
						cnt = (cnt << 8) + (raw[i + 1] & 0xff);
					}
					strings = new String[cnt];
					for (int i = 0; i < cnt; i++) {
						strings[i] = readString(raw, i);
					}
				} else if (subIdx < blobCount && slot == 1) {
					byte[] packed = loadResource(resId, isLast);
					int length = packed.length;
					// Each pair of bytes becomes one big-endian value: 0x01 and 0x02 give 258.
					layoutTable = new int[length >> 1];
					for (int i = 0; i < length; i += 2) {
						layoutTable[i >> 1] = ((packed[i] & 0xff) << 8) + (packed[i + 1] & 0xff);
					}
				} else {
					dataTable[slot] = loadResource(resId, isLast);
				}
			}
		}
		// Once the last entry is loaded, the sound tables are rebuilt with empty players. Each
		// sound counts as WAV when its bytes start with the RIFF tag, otherwise as MIDI.
		if (++loadIndex >= profileCount) {
			releaseAudio();
			players = new Player[objectCount];
			isWav = new boolean[objectCount];
			soundData = new byte[objectCount][];
			int i = 0;
			try {
				for (; i < objectCount; i++) {
					byte[] d = (byte[]) objectData[i];
					soundData[i] = d;
					if (d[0] == 82 && d[1] == 73 && d[2] == 70 && d[3] == 70) { // 'R','I','F','F'
						isWav[i] = true;
					} else {
						isWav[i] = false;
					}
				}
			} catch (Exception e) {
			}
			// The raw sound list is dropped; soundData keeps references to the same byte arrays.
			objectData = null;
			Layout.releaseAll();
			return true;
		}
		return false;
	}

	/**
	 * Draws the loading screen with its progress bar and percentage.
	 */
	public static void drawLoadingScreen(Graphics g) {
		// Draws only while reloading is set.
		if (reloading) {
			int total;
			// Before loadStep has computed profileCount, total is loadIndex + 4, so the bar keeps
			// moving and nothing divides by zero.
			if ((total = profileCount) <= 0) {
				total = loadIndex + 4;
			}
			// Example: loadIndex 30 of 60 gives 50. The bar frame below is then 16 + 50*14/100 =
			// 23, so frames 16 to 30 cover 0 to 100 percent.
			int percent = loadIndex * 100 / total;
			int shown = percent > 100 ? 100 : percent;
			Graphics gg = g;
			g.setClip(0, 0, 240, 432);
			gg.setColor(0);
			gg.fillRect(0, 0, 240, 432);
			drawSeparator(tier, 203, 251);
			// Each piece is drawn only once its sprite or the string table is loaded, since this
			// screen shows while loading is still under way.
			if (group1Sprites != null) {
				if (group1Sprites[2] != null) {
					group1Sprites[2].draw(gg, 0, 120, 213, 0, 0, 0);
					group1Sprites[2].draw(gg, 16 + shown * 14 / 100, 120, 213, 0, 0, 0);
				}
				if (group1Sprites[0] != null) {
					group1Sprites[0].setStyle(6);
					group1Sprites[0].drawText(gg, "" + shown + "%", 120, 213, 17);
				}
				if (group1Sprites[0] != null && strings != null && strings[223] != null) {
					group1Sprites[0].setStyle(6);
					group1Sprites[0].drawText(gg, strings[223], 120, 246, 3);
				}
			}
		}
	}

	/**
	 * Draws the screen header with its title.
	 */
	public static void drawMessage(Graphics g, String name) {
		// Draws the header sprite, then the top bar and language icon for most states; state 8
		// gets only the header sprite.
		group2Sprites[0].draw(g, 0, 120, 216, 0, 0, 0);
		if (stateQueue[queueHead] != 8) {
			drawTopBar(tier);
			if (stateQueue[queueHead] != 13 && stateQueue[queueHead] != 14 && stateQueue[queueHead] != 140
					&& !gameOver) {
				group2Sprites[2].draw(g, language, 2, 3, 0, 0, 0);
			}
		}
		// The title sits at x 111. It moves to 120 for states 140 and 141 and for states below 15,
		// unless the next queued state is 40. States 10, 15 to 19 and 40 add 8 more: state 16
		// gives 111 + 8 = 119.
		int x = 111;
		if ((stateQueue[queueHead] == 141 || stateQueue[queueHead] == 140 || stateQueue[queueHead] < 15)
				&& stateQueue[(queueHead + 1) % 32] != 40) {
			x = 120;
		}
		int state;
		if ((state = stateQueue[queueHead]) != 8) {
			group1Sprites[0].setStyle(6);
			if (state >= 15 && state <= 19 || state == 40 || state == 10) {
				x += 8;
			}
			group1Sprites[0].drawText(g, name, x, 6, 1);
		}
	}

	/**
	 * On frames where frameCounter & mask is nonzero, the sprite is drawn shifted by the offset.
	 * Mask 1 alternates every frame, and mask 3 shifts on three frames of four. During a hit pause
	 * it is always drawn in place.
	 */
	public static void drawSpriteOffset(Layout spr, int frame, int x, int y, int offsetX, int offsetY, int mask) {
		if ((frameCounter & mask) != 0 && !hitPause) {
			spr.draw(graphics, frame, x + offsetX, y + offsetY, 0, 0, 0);
			return;
		}
		spr.draw(graphics, frame, x, y, 0, 0, 0);
	}

	/**
	 * Restarts the answer animation once after each applyHit, which sets dirty; frame 1 is used
	 * when visible is true. While visible, a bubble shows the speed message for trend 1 or -1 and
	 * the streak message at every multiple of five. When the animation ends in gameOver mode with
	 * tutorialMoves at 0, the round is finished and the queue advanced.
	 */
	public static void DrawHitPanel(boolean visible) {
		int frame = visible ? 1 : 0;
		if (dirty) {
			group1Sprites[9].setAnimation(frame, false);
			dirty = false;
		}
		graphics.setClip(0, 0, 240, 432);
		int baseY = 216;
		// Tier 2 with profile 0 moves the panel 60 pixels down.
		if (tier == 2 && profileIndex == 0) {
			baseY += 60;
		}
		if (visible) {
			group1Sprites[9].drawAnimation(graphics, 120, baseY - 21, 0, 0, 0);
			int t = trend;
			int s = streak;
			boolean showStreak = s > 0 && s % 5 == 0;
			int lineCount = 0;
			if (t != 0) {
				lineCount++;
			}
			if (showStreak) {
				lineCount++;
			}
			if (lineCount > 0) {
				// feedback bubble
				graphics.setColor(16777215);
				// The bubble is 12 pixels per line plus 5, so two lines make it 29 high.
				baseY++;
				graphics.fillRect(55, baseY - 4, 130, lineCount * 12 + 5);
				graphics.setColor(0);
				graphics.drawRect(55, baseY - 4, 129, lineCount * 12 + 5);
				group1Sprites[0].setStyle(6);
				baseY++;
				if (t == -1) {
					group1Sprites[0].drawText(graphics, strings[160], 120, baseY, 17);
					baseY += 12;
				} else if (t == 1) {
					group1Sprites[0].drawText(graphics, strings[159], 120, baseY, 17);
					baseY += 12;
				}
				if (showStreak) {
					String msg = "" + s + " " + strings[161];
					group1Sprites[0].drawText(graphics, msg, 120, baseY, 17);
				}
			}
		} else {
			group1Sprites[9].drawAnimation(graphics, 116, baseY - 21, 0, 0, 0);
		}
		if (group1Sprites[9].isFinished() && gameOver && tutorialMoves == 0) {
			finishRound();
			advanceState();
		}
	}

	/**
	 * Sizes the box from strings[94]: the width is twice Layout.textWidth after setText, and the
	 * height is six font rows, centred on 120, 216. The final drawSlotsFrame(-5, -5) marks both
	 * soft keys as absent.
	 */
	public static void drawNoticeBox() {
		graphics.setClip(0, 0, 240, 432);
		group1Sprites[3].setStyle(4);
		group1Sprites[3].setText(strings[94]);
		int boxW = Layout.textWidth << 1;
		int boxH = Layout.rowHeight * 6;
		PuzzleScreen.fillRectColor(graphics, tabColorA[tier], 120 - Layout.textWidth, 216 - boxH / 2, boxW, boxH, 50);
		graphics.setColor(0);
		graphics.drawRect(120 - Layout.textWidth, 216 - boxH / 2, boxW - 1, boxH - 1);
		group1Sprites[3].drawBoxed(graphics, strings[94], 120, 216, 216, 216, -1, true);
		drawSlotsFrame(-5, -5);
	}

	/**
	 * Draws a chart with axes, optional grid, and labels on both axes.
	 */
	public static void drawSlider(int x, int y, int w, int h, boolean showXLabels, boolean unusedFlag,
			int columns, int rows, int xOverhang, int yOverhang, boolean drawGrid, int firstLabel,
			int yLabelMode, String xTitle, String yTitle) {
		// Ends of the axes including overhang. y is the baseline and the chart grows upward to y -
		// h.
		sliderRight = x + w + xOverhang;
		sliderBottom = y - h - yOverhang;
		if (drawGrid) {
			graphics.setColor(-1);
			graphics.fillRect(x, y - h - 2, w + 3, h + 2);
			graphics.setColor(11331071);
			// Grid spacing uses integer division: w 200 with 8 columns gives a line every 25
			// pixels, and any leftover pixels lie past the last line.
			for (int i = 0; i <= columns; i++) {
				graphics.drawLine(x + 1 + w / columns * i, y - 1, x + 1 + w / columns * i, y - h - 1);
			}
			for (int j = 0; j <= rows; j++) {
				graphics.setColor(11331071);
				graphics.drawLine(x + 1, y - 1 - h / rows * j, x + w, y - 1 - h / rows * j);
				graphics.setColor(0);
				// Black dots mark each grid crossing.
				for (int i = 0; i <= columns; i++) {
					graphics.drawLine(x + 1 + w / columns * i, y - 1 - h / rows * j, x + 1 + w / columns * i,
							y - 1 - h / rows * j);
				}
			}
		}
		// axes
		graphics.setColor(0);
		graphics.drawLine(x - 1, y + 1, x - 1, sliderBottom);
		graphics.drawLine(x - 1, y + 1, sliderRight, y + 1);
		// Short lines build a small arrowhead at the end of each axis.
		graphics.drawLine(sliderRight - 1, y, sliderRight - 1, y + 2);
		graphics.drawLine(sliderRight - 2, y - 1, sliderRight - 2, y + 3);
		graphics.drawLine(x - 2, sliderBottom + 1, x, sliderBottom + 1);
		graphics.drawLine(x - 3, sliderBottom + 2, x + 1, sliderBottom + 2);
		graphics.setColor(9348032);
		if (showXLabels) {
			group1Sprites[0].setStyle(6);
			for (int i = 0; i <= columns; i++) {
				graphics.fillRect(x + 1 + i * (w / columns), y + 3, 1, 2);
				if (firstLabel >= 0) {
					group1Sprites[0].drawNumber(graphics, firstLabel + i, x + 1 + i * (w / columns), y + 6, 17);
				}
			}
			group1Sprites[0].drawText(graphics, xTitle, sliderRight + 1, y + 1, 6);
		}
		group1Sprites[0].setStyle(6);
		// Y ticks fall every h / rows pixels. Mode 1 labels tick i with frame 8 - i of
		// spriteSlots[0], mode 2 with 20, 40, 60 and so on, and any other mode draws ticks only.
		int rowHeight = h / rows;
		for (int i = 0; i <= rows; i++) {
			graphics.fillRect(x - 4, y - 1 - i * rowHeight, 2, 1);
			if (i > 0) {
				if (yLabelMode == 1) {
					spriteSlots[0].draw(graphics, 8 - i, x - 4 - 1 - 7, y - 1 - i * rowHeight, 0, 0, 0);
				} else if (yLabelMode == 2) {
					group1Sprites[0].drawNumber(graphics, 20 + (i - 1) * 20, x - 4 - 1, y - i * rowHeight, 10);
				}
			}
		}
		group1Sprites[0].setText(yTitle);
		int labelX;
		// The y title is centred on the axis but kept at x 8 or more before the 7-pixel shift
		// left.
		if ((labelX = x - Layout.textWidth / 2) < 8) {
			labelX = 8;
		}
		group1Sprites[0].drawText(graphics, yTitle, labelX - 7, sliderBottom - 2, 36);
	}

	/**
	 * Draws the level introduction page; returns true while more text pages follow.
	 */
	private static boolean drawLevelIntro(int page) {
		graphics.setClip(0, 0, 240, 432);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 432);
		graphics.setColor(16750848);
		drawSeparator(tier, 113, 319);
		group1Sprites[0].setStyle(6);
		drawBlinkPrompt(group1Sprites[0], 120, 375, 3);
		int modeLabel = 221;
		if ((language == 6 || language == 5) && tier == 3) {
			modeLabel = 222;
		}
		group1Sprites[0].drawText(graphics, strings[modeLabel] + strings[62 + tier], 120, 122, 17);
		group1Sprites[3].setStyle(4);
		// Tiers 0 to 4 take a fixed item count and text id; any other tier derives both from tier
		// plus profileIndex.
		switch (tier) {
		case 0:
			itemCount = 2;
			selectedStyle = 164;
			break;
		case 1:
			itemCount = 4;
			selectedStyle = 166;
			break;
		case 2:
			itemCount = 8;
			selectedStyle = 170;
			break;
		case 3:
			itemCount = 12;
			selectedStyle = 174;
			break;
		case 4:
			itemCount = 16;
			selectedStyle = 178;
			break;
		default:
			selectedStyle = 164 + tier + profileIndex;
			itemCount = tier + profileIndex;
			break;
		}
		// The item count doubles as the index of the string drawn under the heading.
		group1Sprites[3].drawText(graphics, strings[itemCount], 120, 150, 17);
		// drawBoxed returns a positive value while text remains past this page, which the caller
		// uses to step the page through repeatCount.
		if (group1Sprites[0].drawBoxed(graphics, strings[selectedStyle], 120, 246, 186, 130, page, true) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Draws two nested rectangles in the given colour, then a grey outline around them with each
	 * corner cut by a three-pixel diagonal.
	 */
	public static void drawFrameRect(int x, int y, int w, int h, int thickness, int color) {
		graphics.setColor(color);
		for (int i = 0; i < 2; i++) {
			graphics.drawRect(x - i, y - 2 + i, w + (i << 1), h + (2 - (i << 1)));
		}
		graphics.setColor(4473924);
		graphics.drawLine(x - 2, y + h - 2, x - 2, y);
		graphics.drawLine(x - 2, y, x + 1, y - 2 - 1);
		graphics.drawLine(x + 1, y - 2 - 1, x + w - 1, y - 2 - 1);
		graphics.drawLine(x + w - 1, y - 2 - 1, x + w + 2, y);
		graphics.drawLine(x + w + 2, y, x + w + 2, y + h - 2);
		graphics.drawLine(x + w + 2, y + h - 2, x + w - 1, y + h + 1);
		graphics.drawLine(x + w - 1, y + h + 1, x + 1, y + h + 1);
		graphics.drawLine(x + 1, y + h + 1, x - 2, y + h - 2);
	}

	public static void drawBanner(int bx, int by, int variant, boolean highlighted) {
		// A pressed, highlighted banner is drawn one pixel down and to the right.
		if (highlighted && pressed) {
			bx++;
			by++;
		}
		// Any key activity resets idleTicks.
		if ((pressedKeys | repeatKeys) != 0) {
			idleTicks = 0;
		}
		// Highlighted banners use the variant plus 6 as style.
		group1Sprites[15].setStyle(highlighted ? variant + 6 : variant);
		group1Sprites[15].draw(graphics, 1, bx, by, 0, 0, 0);
		drawFrameRect(bx - 110, by, 220, 41, 2, 15658734);
	}

	public static void drawClippedBanner(int bx, int by, int width, int variant, boolean highlighted) {
		if (highlighted && pressed) {
			bx++;
			by++;
		}
		if ((pressedKeys | repeatKeys) != 0) {
			idleTicks = 0;
		}
		group1Sprites[15].setStyle(highlighted ? variant + 6 : variant);
		// The banner sprite is clipped to width pixels centred on bx, then the clip returns to the
		// full 240 by 432 screen.
		graphics.setClip(bx - (width >> 1), by, width, 41);
		group1Sprites[15].draw(graphics, 1, bx, by, 0, 0, 0);
		graphics.setClip(0, 0, 240, 432);
		drawFrameRect(bx - (width >> 1), by, width, 41, 2, 15658734);
	}

	/**
	 * Draws the top status strip.
	 */
	public static void drawTopBar(int variant) {
		// The DateEntryScreen.frameSkipEnabled flag forces variant 0.
		if (DateEntryScreen.frameSkipEnabled) {
			variant = 0;
		}
		group1Sprites[15].setStyle(variant);
		group1Sprites[15].draw(graphics, 4, 120, 2, 0, 0, 0);
		graphics.setColor(16777215);
		// White rows are drawn above and below the bar.
		graphics.fillRect(0, 0, 240, 2);
		graphics.fillRect(0, 22, 240, 3);
	}

	/**
	 * Starts the round timer in the given mode with a 20 second limit.
	 */
	public static void startMode(int newMode, int level) {
		// Every mode gets the same 20 second limit, and elapsed restarts at 0.
		mode = newMode;
		timeLimit = 20;
		elapsed = 0;
	}

	/**
	 * Advances the round timer; returns true when the time is up.
	 */
	public static boolean updateTimer(boolean force) {
		// Phase 0 stops the timer and phase 2 stops it unless forced. Phase 3 counts half of each
		// frame's time unless forced.
		if (phase != 0 && (phase != 2 || force)) {
			// remaining is taken in whole seconds before this frame's time is added.
			int remaining = timeLimit - elapsed / 1000;
			long step = frameMillis;
			if (phase == 3 && !force) {
				step = frameMillis >> 1;
			}
			switch (mode) {
			case 1:
				// These sounds are requested on every frame of the last 15 seconds; playSound
				// decides whether a request starts anything.
				if (remaining <= 5) {
					playSound(0);
				} else if (remaining <= 15) {
					warned = true;
					playSound(1);
				}
				// Time only runs after the start countdown has cleared countdownActive.
				if (!countdownActive) {
					elapsed = (int) (elapsed + step);
				}
				// With the 20 second limit, the round ends on the first frame where elapsed
				// exceeds 20000.
				if (elapsed > timeLimit * 1000) {
					playSound(2);
					// In sub mode 0, the play counter for the current tier, found through
					// mapIconId, is raised by one and the save is written.
					if (subMode == 0) {
						int savedIndex = mapIconId(tier);
						int gained = getSaveField(savedIndex) + 1;
						setSaveField(savedIndex, gained);
						saveGame(true);
						Layout.releaseAll();
					}
					return true;
				}
				break;
			default:
				break;
			}
			return false;
		}
		return false;
	}

	/**
	 * Draws the remaining seconds; they blink during the last 15 seconds.
	 */
	public static void drawTimer() {
		// Mode 0 shows nothing. Modes 1 to 3 draw the remaining seconds as two digit frames,
		// floored at 0.
		switch (mode) {
		case 0:
			return;
		case 1:
		case 2:
		case 3: {
			int displayTimer;
			int shownTimer = (displayTimer = timeLimit - elapsed / 1000) < 0 ? 0 : displayTimer;
			int hidden = 0;
			if (shownTimer <= 15) {
				group1Sprites[7].setStyle(2);
				// Bit 0x200 of elapsed flips every 512 ms, so in the last 15 seconds the digits
				// blink.
				if ((elapsed & 0x200) == 0) {
					hidden = 1;
				}
			} else {
				group1Sprites[7].setStyle(3);
			}
			if (hidden == 0) {
				// The tens digit is frame shownTimer / 10 and the units digit frame shownTimer %
				// 10: 17 seconds draws frames 1 and 7.
				group1Sprites[6].draw(graphics, shownTimer / 10, 2, 11, 0, 0, 0);
				group1Sprites[6].draw(graphics, shownTimer % 10, 17, 11, 0, 0, 0);
			}
			break;
		}
		default:
			break;
		}
	}

	/**
	 * Restores the message panel defaults: the title sprite is group1Sprites[3] with style 4 and
	 * the body is group1Sprites[0] with style 6. It also clears all segments, puts the guide at
	 * 0,0 with both deltas at 1 and turns redraw on.
	 */
	public static void resetSegments() {
		segIndex = 0;
		segCount = 0;
		segLeft = 0;
		guideX = 0;
		guideY = 0;
		targetX = 0;
		targetY = 0;
		redraw = true;
		deltaX = 1;
		deltaY = 1;
		titleSprite = group1Sprites[3];
		iconIndex = 4;
		bodySprite = group1Sprites[0];
		bodyFrame = 6;
		textIndex = 0;
		segCount = 0;
	}

	/**
	 * Appends one segment. frame is the animation to play and duration how many times it plays
	 * before the next segment; 0 makes it repeat forever. There is no bounds check, so at most ten
	 * fit.
	 */
	public static void addSegment(int frame, int duration) {
		segOffsets[segCount] = frame;
		segTotals[segCount] = duration;
		segCount++;
	}

	public static void startSegments() {
		segIndex = 0;
		// Needs at least one addSegment since the last reset. segLeft counts the repeats still due
		// after the first play.
		segLeft = segTotals[segIndex] - 1;
		segSprite.setAnimation(segOffsets[segIndex], false);
	}

	public static void setGuideStart(int sx, int sy) {
		targetX = sx;
		guideX = sx;
		targetY = sy;
		guideY = sy;
	}

	/**
	 * Stores the absolute distance to the target on each axis; stepGuide then halves it every
	 * call.
	 */
	public static void setGuideTarget(int sx, int sy) {
		targetX = sx;
		targetY = sy;
		if (guideX > targetX) {
			deltaX = guideX - targetX;
		} else {
			deltaX = targetX - guideX;
		}
		if (guideY > targetY) {
			deltaY = guideY - targetY;
			return;
		}
		deltaY = targetY - guideY;
	}

	public static void setMessage(String title, String body) {
		topLabel = title;
		bottomLabel = body;
	}

	public static void setTitleSprite(Layout spr, int page) {
		titleSprite = spr;
		iconIndex = 10;
	}

	/**
	 * anchorDelta is the panel height, which drawSegmentScreen uses to open the panel from its
	 * middle.
	 */
	public static void setPanelBounds(int top, int bottom) {
		anchorX = top;
		anchorY = bottom;
		anchorDelta = bottom - anchorX;
	}

	/**
	 * Moves the guide halfway towards its target on each axis.
	 */
	public static void stepGuide() {
		// The guide covers half the remaining distance each call. From y 592 to 386, the distance
		// 206 becomes 103, 51, 25, 12, 6, 3, 1 and 0, so the guide lands on the target after eight
		// calls.
		if (guideX < targetX) {
			deltaX >>= 1;
			guideX = targetX - deltaX;
		} else if (guideX > targetX) {
			deltaX >>= 1;
			guideX = targetX + deltaX;
		}
		// The X step runs first because the Y branch returns early.
		if (guideY < targetY) {
			deltaY >>= 1;
			guideY = targetY - deltaY;
			return;
		}
		if (guideY > targetY) {
			deltaY >>= 1;
			guideY = targetY + deltaY;
		}
	}

	/**
	 * Draws the message panel with its title and body text, then advances and
	 * draws the guide animation.
	 */
	public static void drawSegmentScreen(Graphics g, int panelTier, int xOff) {
		if (panelTier < 0 || panelTier == 5 || panelTier == 6) {
			panelTier = 0;
		}
		// Nothing is drawn while redraw is off.
		if (!redraw) {
			return;
		}
		int top = anchorX;
		int bottom = anchorY;
		// Each frame the panel is inset by anchorDelta and the delta is halved until it reaches 1.
		// Bounds 326 to 396 start with delta 70 and draw 396 to 326, with no gradient since top is
		// below bottom. Delta 35 then gives 361 to 361, 17 gives 343 to 379, and so on until the
		// full panel shows.
		if (anchorDelta > 1) {
			// panel still opening
			top = anchorX + anchorDelta;
			bottom = anchorY - anchorDelta;
			anchorDelta >>= 1;
		}
		if (DateEntryScreen.frameSkipEnabled) {
			drawTextPanel(0, top, bottom);
		} else {
			drawTextPanel(panelTier, top, bottom);
		}
		top += 4;
		titleSprite.setStyle(iconIndex);
		// A title given as the empty literal is skipped, and the body then starts at the top with
		// no gap.
		if (topLabel != "") {
			titleSprite.drawWrapped(graphics, topLabel, xOff, top, 229 - xOff,
					bottom - top - ((titleSprite.metrics[0] & 0xff) + titleSprite.padding), 0, true, 20);
		}
		bodySprite.setStyle(bodyFrame);
		// gap moves the body below the title, measured from both fonts' metrics and
		// Layout.spacing.
		int gap = topLabel == "" ? 0
				: (bodySprite.metrics[0] & 0xff) + bodySprite.padding
						+ Layout.spacing * ((titleSprite.metrics[0] & 0xff) + titleSprite.padding) - 1;
		Layout.skipDraw = false;
		// A positive return means text is left over, so repeatCount becomes the next page index;
		// it returns to 0 once all the text fits.
		if (bodySprite.drawWrapped(graphics, bottomLabel, xOff, top + gap, 229 - xOff,
				bottom - top - ((bodySprite.metrics[0] & 0xff) + bodySprite.padding >> 1) - gap
						+ bodySprite.getLineHeight(),
				repeatCount, true, 20) > 0) {
			repeatCount++;
		} else {
			repeatCount = 0;
		}
		int x = guideX;
		int y = guideY;
		if (redraw) {
			// advance timed segments
			if (segSprite.isFinished()) {
				if (segTotals[segIndex] > 0) {
					if (segLeft == 0) {
						segIndex++;
						segLeft = segTotals[segIndex] - 1;
					} else {
						segLeft--;
					}
				}
				segSprite.setAnimation(segOffsets[segIndex], false);
			}
			segSprite.drawAnimation(g, x, y, 0, 0, 0);
		}
	}

	static void setRedraw(boolean r) {
		redraw = r;
	}

	static boolean needsRedraw() {
		return redraw;
	}

	public static void clearTextLines() {
		textIndex = 0;
		textCount = 0;
	}

	/**
	 * textLines holds three entries, so at most three lines fit between clears.
	 */
	public static void addTextLine(String text) {
		textLines[textCount] = text;
		textCount++;
	}

	/**
	 * Returns true once every line added since clearTextLines has been shown. Otherwise it puts
	 * the next line in the body with no title.
	 */
	public static boolean nextText() {
		if (textIndex >= textCount) {
			return true;
		}
		setMessage("", textLines[textIndex++]);
		return false;
	}

	/**
	 * menuMask bit i enables item i. lastCursor returns to 0, which selects list navigation in
	 * moveMenuCursor.
	 */
	public static void setMenuInfo(int unused, int max, int value, int mask) {
		lastCursor = 0;
		menuSize = max;
		menuCursor = value;
		menuMask = mask;
		pressed = false;
	}

	/**
	 * Moves the menu cursor by the pressed keys; returns true when the item is chosen.
	 */
	public static boolean moveMenuCursor() {
		// Each key mask pairs a bit from keyToMask with a digit key bit. 0x4004 is key code 1 or
		// digit 2, 0x20100 key code 2 or digit 8, and 0x8010 key code 3 or digit 4. 0x10040 is key
		// code 4 or digit 6, and 0x40020 key code 5 or 20 or digit 5.
		if ((pressedKeys | repeatKeys) != 0) {
			int oldIndex = menuCursor;
			if ((pressedKeys & 0x4004) != 0) {
				repeatCount = 0;
				if (lastCursor == 0) {
					// In list mode the cursor steps back to the previous item whose mask bit is
					// set, and stays put when there is none. With mask 0b1011 and cursor 3, going
					// back skips item 2 and lands on 1.
					do {
						if (--menuCursor < 0) {
							menuCursor = oldIndex;
							break;
						}
					} while ((1 << menuCursor & menuMask) == 0);
				} else {
					menuCursor--;
				}
				if ((lastCursor & 2) != 0 && (oldIndex != menuSize - 1 || navFlag != menuCursor)) {
					menuCursor--;
				}
			} else if ((pressedKeys & 0x20100) != 0) {
				repeatCount = 0;
				if (lastCursor == 0) {
					do {
						if (++menuCursor >= menuSize) {
							menuCursor = oldIndex;
							break;
						}
					} while ((1 << menuCursor & menuMask) == 0);
				} else {
					menuCursor++;
				}
				if ((lastCursor & 2) != 0) {
					menuCursor++;
				}
			} else if ((pressedKeys & 0x8010) != 0) {
				repeatCount = 0;
				if ((lastCursor & 2) != 0 && (menuCursor & 1) == 0) {
					if ((lastCursor & 1) != 0) {
						menuCursor++;
					}
				} else if (lastCursor == 0) {
					do {
						if (--menuCursor < 0) {
							menuCursor = oldIndex;
							break;
						}
					} while ((1 << menuCursor & menuMask) == 0);
				} else {
					menuCursor--;
				}
			} else if ((pressedKeys & 0x10040) != 0) {
				repeatCount = 0;
				if ((lastCursor & 2) != 0) {
					if ((menuCursor & 1) != 0) {
						if ((lastCursor & 1) != 0) {
							menuCursor--;
						}
					} else if (menuCursor != 4) {
						menuCursor++;
					}
				} else if (lastCursor == 0) {
					do {
						if (++menuCursor >= menuSize) {
							menuCursor = oldIndex;
							break;
						}
					} while ((1 << menuCursor & menuMask) == 0);
				} else {
					menuCursor++;
				}
			} else if ((pressedKeys & 0x40020) != 0 || softKeyPressed == 2) {
				return true;
			}
			// With lastCursor 0, a cursor past the end clamps to the last item and one below 0
			// clamps to the first.
			if (menuCursor >= menuSize) {
				if ((lastCursor & 1) == 0) {
					menuCursor = menuSize - 1;
				} else {
					menuCursor = 0;
				}
			} else if (menuCursor < 0) {
				if ((lastCursor & 1) != 0) {
					menuCursor = menuSize - 1;
				} else {
					menuCursor = 0;
				}
			}
			// navFlag remembers the previous index whenever the cursor moved.
			if (oldIndex != menuCursor) {
				navFlag = oldIndex;
			}
		}
		return false;
	}

	/**
	 * Picks string 368, 369 or 370 by the 12-hour clock and AM/PM from the last updateDate, then
	 * appends the name read from save index 16. Only the AM form adds a comma.
	 */
	public static String buildStatusText() {
		String status;
		if (amPm == 0) {
			status = strings[hour12 < 6 ? 370 : 368];
			if (getSaveString(16).length() > 0) {
				status = status + ", " + getSaveString(16);
			}
		} else {
			status = strings[hour12 > 10 ? 370 : 369];
			if (getSaveString(16).length() > 0) {
				status = status + getSaveString(16);
			}
		}
		return status;
	}

	/**
	 * Sets up a new round from the balance table row of the current game.
	 */
	public static void startRound() {
		attemptCount = 0;
		correctCount = 0;
		reactionTotal = 0;
		loadStats();
		elapsed = 0;
		countdownActive = true;
		// The balance row for the current state starts at 3 + layoutTable[1] + layoutTable[2] *
		// (state - 15), so the head state must be 15 to 19. Columns 0 to 2 give points per level
		// third and 3 to 5 the levelPoints. Columns 6 and 7 give the score bonus range, 8 and 9
		// the fast threshold range and 10 and 11 the slow one.
		letterH = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 8];
		letterL = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 9];
		tierNum = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 10];
		animFrame = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 11];
		bonusBase = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 6];
		directionBonuses = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 7];
		levelPoints[0] = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 3];
		levelPoints[1] = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 4];
		levelPoints[2] = layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 5];
		// Thresholds are interpolated by level: letterH 1000, letterL 500 and betValue 50 give a
		// letterIndex of 750.
		letterIndex = letterH + betValue * (letterL - letterH) / 100;
		letterX = tierNum + betValue * (animFrame - tierNum) / 100;
		roundPoints = 0;
		lines = -1;
		streak = 0;
		correctHits = 0;
		wrongHits = 0;
		score = 0;
		// difficulty range for this round
		if (gameMode == 0) {
			// In mode 0 the level starts from the saved value for this tier and may move 10 below
			// and 20 above it, so a saved 40 allows 30 to 60.
			startLevel = 0;
			if (saveData[388] >= 0) {
				startLevel = saveData[334 + saveData[388] * 6 + tier];
			}
			highNameScore = (byte) (startLevel - 10);
			highNameTime = (byte) (startLevel + 20);
		} else {
			// Other modes split 0 to 99 in thirds by starRating: rating 1 gives 33 to 65.
			highNameScore = startLevel = (byte) (starRating * 100 / 3);
			highNameTime = (byte) ((starRating + 1) * 100 / 3 - 1);
		}
		if (startLevel < 0) {
			startLevel = 0;
		}
		if (startLevel > 99) {
			startLevel = 99;
		}
		if (highNameScore < 0) {
			highNameScore = 0;
		}
		if (highNameTime >= 100) {
			highNameTime = 99;
		}
		betValue = startLevel;
		grade = 5;
		// countdownTimer begins just under 4000, so updateCountdown beeps on its first frame.
		countdownTimer = 3999;
		hitPauseTimer = 0;
		countdownStage = 0;
		resultState = 4;
		// The tier is taken from the current state through mapItemIndex, after the row above has
		// been read.
		tier = DateEntryScreen.mapItemIndex(stateQueue[queueHead]);
		tutorialMoves = 3;
		choiceIndex = 0;
	}

	/**
	 * Cuts c into -127 to 100 so the byte cast cannot wrap, then clamps it to the round's range
	 * from highNameScore to highNameTime.
	 */
	private static void setLevel(int c) {
		if (c > 100) {
			c = 100;
		}
		if (c < -127) {
			c = -127;
		}
		if ((betValue = (byte) c) < highNameScore) {
			betValue = highNameScore;
			return;
		}
		if (betValue > highNameTime) {
			betValue = highNameTime;
		}
	}

	/**
	 * Scores one answer and adjusts the difficulty level.
	 */
	public static void applyHit(boolean correct) {
		// lines holds the milliseconds since the question started, counted by updateGame while it
		// is not negative, and is summed into reactionTotal.
		attemptCount++;
		reactionTotal += lines;
		dirty = true;
		int pointsDelta;
		if (correct) {
			correctCount++;
			// Mode 0 picks the points column by level third: betValue up to 33 uses column 0, up
			// to 66 column 1, and above that column 2. Other modes use levelPoints[betValue / 34],
			// which gives index 0 to 2 for levels 0 to 99.
			if (gameMode == 0) {
				if (betValue <= 33) {
					pointsDelta = 0 + layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15)];
				} else if (betValue <= 66) {
					pointsDelta = 0
							+ layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 1];
				} else {
					pointsDelta = 0
							+ layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 2];
				}
			} else {
				pointsDelta = 0 + levelPoints[betValue / 34];
			}
			int soundCode = -1;
			int bonusPercent;
			// reaction time against the fast and slow thresholds
			if (lines < letterIndex) {
				// An answer faster than letterIndex scales points by layoutTable[3] percent and
				// sets the score bonus to layoutTable[9]. One slower than letterX uses
				// layoutTable[4] and [10]. Anything in between keeps a 100 percent bonus.
				trend = 1;
				pointsDelta = layoutTable[3] * pointsDelta / 100;
				bonusPercent = layoutTable[9];
				soundCode = 7;
			} else if (lines > letterX) {
				trend = -1;
				pointsDelta = layoutTable[4] * pointsDelta / 100;
				bonusPercent = layoutTable[10];
			} else {
				trend = 0;
				bonusPercent = 100;
				soundCode = 6;
			}
			// streak bonus
			if (++streak >= 5) {
				// Streaks of 5 to 9, 10 to 14, and 15 or more scale points by layoutTable[5], [6]
				// and [7] percent.
				if (streak < 10) {
					pointsDelta = layoutTable[5] * pointsDelta / 100;
				} else if (streak < 15) {
					pointsDelta = layoutTable[6] * pointsDelta / 100;
				} else {
					pointsDelta = layoutTable[7] * pointsDelta / 100;
				}
			}
			int remaining;
			// With more than 15 seconds left, every fifth correct answer plays sound 8, 9 or 10 in
			// place of the speed sound. Streak 5 gives 8, 10 gives 9, and 15 and beyond give 10.
			if ((remaining = timeLimit - elapsed / 1000) > 15 && streak % 5 == 0 && timeLimit - elapsed / 1000 > 15) {
				soundCode = 8 + (streak > 15 ? 2 : streak / 5 - 1);
			}
			if (soundCode >= 0) {
				playSound(soundCode);
			}
			correctHits++;
			// Score gains the level-interpolated bonus times bonusPercent, times 4/5. With
			// bonusBase 100, directionBonuses 200, betValue 50 and 100 percent, the bonus is 150,
			// and 600 / 5 = 120.
			score += ((bonusBase + (directionBonuses - bonusBase) * betValue / 100) * bonusPercent / 100 << 2) / 5;
		} else {
			if (gameMode == 0) {
				if (betValue <= 33) {
					pointsDelta = 0 - layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15)];
				} else if (betValue <= 66) {
					pointsDelta = 0
							- layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 1];
				} else {
					pointsDelta = 0
							- layoutTable[3 + layoutTable[1] + layoutTable[2] * (stateQueue[queueHead] - 15) + 2];
				}
			} else {
				pointsDelta = 0 - levelPoints[betValue / 34];
			}
			wrongHits++;
			streak = 0;
			// A wrong answer subtracts bonusBase plus four fifths of the level's share of the
			// range, never going below 0. With the same values that is 100 + 40 = 140.
			if ((score -= bonusBase + ((directionBonuses - bonusBase) * betValue / 100 << 2) / 5) < 0) {
				score = 0;
			}
			playSound(5);
			vibrate();
		}
		roundPoints += pointsDelta;
		if (correct) {
			// In gameOver mode the level jumps by 10 without clamping and tutorialMoves counts
			// down. Otherwise the level moves one step within the round's range.
			if (gameOver) {
				tutorialMoves--;
				tutorialCorrect++;
				betValue += 10;
			} else if (betValue < 99) {
				setLevel(betValue + 1);
			}
		} else if (gameOver) {
			tutorialMoves--;
		} else if (betValue > 0) {
			setLevel(betValue - 1);
		}
		// Thresholds follow the new level. lines at -1 stops the reaction timer until the next
		// question starts it.
		letterIndex = letterH + betValue * (letterL - letterH) / 100;
		letterX = tierNum + betValue * (animFrame - tierNum) / 100;
		lines = -1;
		int current;
		// Grade 0 needs 1000 or more, and each 200 points less drops one grade, down to 5 below
		// 200.
		grade = (current = score) >= 1000 ? 0
				: current >= 800 ? 1 : current >= 600 ? 2 : current >= 400 ? 3 : current >= 200 ? 4 : 5;
	}

	public static void updateGame() {
		// Counts reaction time only while a question has set lines to 0 or more.
		if (lines >= 0) {
			lines = (int) (lines + frameMillis);
		}
		// With cheats on, holding digit 0 pushes elapsed to 90 seconds, past the 20-second limit.
		if (cheatEnabled && (repeatKeys & 1) != 0) {
			elapsed = 90000;
		}
		// A second soft key press during play puts pause state 40 in front. The touch areas are
		// stored first so they can be restored, then cleared.
		if (gameStage > 0 && pollTouch() && softKeyPressed == 2) {
			consumeTouch();
			takeReleasedId();
			saveTouchAreas();
			clearTouchAreas();
			pushStateFront(40);
		}
	}

	/**
	 * Draws the level number and the soft keys.
	 */
	public static void drawHud() {
		if (!gameOver) {
			graphics.setClip(0, 0, 240, 432);
			graphics.setClip(0, 0, 240, 432);
			// The level is shown 1-based, right-aligned at x 238. setText then measures it, so the
			// label frame 90 + language sits just left of the number.
			group1Sprites[8].setStyle(4);
			group1Sprites[8].drawText(graphics, "" + (betValue + 1), 238, 8, 8);
			group1Sprites[8].setText("" + (betValue + 1));
			int digitW = Layout.textWidth;
			group1Sprites[8].setStyle(4);
			group1Sprites[8].draw(graphics, 90 + language, 240 - digitW - 2, 8, 0, 0, 0);
		}
		if (!DateEntryScreen.inputLocked) {
			drawSoftKeys();
		}
	}

	/**
	 * Stores the result of the finished round in the save data and statistics.
	 */
	public static void finishRound() {
		// Mode 0 turns the score into a level change: (score - 200) * 75 / 100, doubled when
		// negative, then rounded by adding 50 and dividing by 100. Score 600 gives 300 and so +3.
		// Score 0 gives -150, doubled to -300, and -250 / 100 truncates to -2.
		if (gameMode == 0) {
			int base;
			if ((base = (score - 200) * 75 / 100) < 0) {
				base <<= 1;
			}
			int delta = (base + 50) / 100;
			int lvl;
			if ((lvl = startLevel + delta) > 100) {
				lvl = 100;
			}
			if (lvl < 0) {
				lvl = 0;
			}
			// The new level is saved per tier, clamped to 0 to 100.
			saveData[334 + tier] = (byte) lvl;
			tierScores[tier] = score;
			if (!gameOver) {
				bestTotal += 20;
			}
		} else if (!gameOver) {
			bestTotal += 20;
			// Other modes count plays per item and track the most played ones in bestFace and
			// bestUnit.
			useCount[tier + profileIndex]++;
			perItemCount[tier]++;
			if (perItemCount[tier] > maxCount) {
				maxCount = perItemCount[tier];
				bestFace = tier;
			}
			if (useCount[tier + profileIndex] > maxRun) {
				maxRun = useCount[tier + profileIndex];
				bestUnit = tier + profileIndex;
			}
		}
		if (!gameOver) {
			// Totals that overflow to a negative value are reset to 0.
			if ((totalHits += attemptCount) < 0) {
				totalHits = 0;
			}
			if ((totalCorrect += correctCount) < 0) {
				totalCorrect = 0;
			}
			if ((sumScore += reactionTotal) < 0) {
				sumScore = 0;
			}
			setSaveField(485, bestFace);
			setSaveField(486, bestUnit);
		}
	}

	/**
	 * With cheats on, '#' scores a wrong answer and '*' a right one.
	 */
	public static void handleCheatKeys(int state) {
		// 0x400 and 0x800 are the bits keyToMask gives key codes 35 and 42. nextStep becomes state
		// + 1 after the wrong answer and stays at state after the right one.
		if (cheatEnabled) {
			if ((pressedKeys & 0x400) != 0) {
				applyHit(false);
				nextStep = state + 1;
			}
			if ((pressedKeys & 0x800) != 0) {
				applyHit(true);
				nextStep = state;
			}
		}
	}

	public static void updateDate() {
		Calendar instance;
		// Calendar.MONTH is 0-based, so strings 96 to 107 hold the month names in order.
		dayOfMonth = (instance = Calendar.getInstance()).get(Calendar.DAY_OF_MONTH);
		year = instance.get(Calendar.YEAR);
		month = instance.get(Calendar.MONTH);
		hour12 = instance.get(Calendar.HOUR);
		hour24 = instance.get(Calendar.HOUR_OF_DAY);
		minute = instance.get(Calendar.MINUTE);
		String date = "";
		String monthName = strings[96 + month];
		// Each language orders day and month in its own way; an unknown language leaves only the
		// year.
		switch (language) {
		case 0:
			date = monthName + " " + dayOfMonth + ",";
			break;
		case 1:
			date = dayOfMonth + " " + monthName;
			break;
		case 2:
		case 3:
			date = dayOfMonth + ". " + monthName;
			break;
		case 4:
			date = dayOfMonth + " de " + monthName;
			break;
		case 5:
			date = dayOfMonth + " de " + monthName;
			break;
		case 6:
			date = dayOfMonth + " de " + monthName + ",";
			break;
		default:
			break;
		}
		dateText = date + " " + year;
		amPm = instance.get(Calendar.AM_PM);
	}

	static void loadStats() {
		// A zero at save field 462 selects strings[636]. Otherwise the text shows whole days since
		// 1970, derived from currentTimeMillis.
		if (getSaveField(462) == 0) {
			dailyText = strings[636];
		} else {
			int days = (int) (System.currentTimeMillis() / 1000L / 60L / 60L) / 24;
			dailyText = days + " " + strings[634];
		}
		int used = 0;
		for (int i = 0; i < 5; i++) {
			used += 0 >> i & 1;
		}
		remainingText = "" + (5 - used);
		// The session statistics start from zero, while the best face and unit come back from the
		// save.
		bestTotal = 0;
		totalHits = 0;
		totalCorrect = 0;
		sumScore = 0;
		bestFace = getSaveField(485);
		bestUnit = getSaveField(486);
		maxRun = 0;
		maxCount = 0;
		for (int i = 0; i < useCount.length; i++) {
			useCount[i] = 0;
		}
		for (int i = 0; i < perItemCount.length; i++) {
			perItemCount[i] = 0;
		}
	}

	public static void setEnteredNumber(int value) {
		enteredNumber = value;
	}

	/**
	 * Reads a pressed digit key into the entered number; returns -1 if none.
	 */
	public static int readDigit(int unused) {
		// Digit keys 0 to 9 are bits 0 to 9, since keyToMask maps codes 48 to 57 there. The digit
		// is appended to enteredNumber, but any result of 9 or more restarts from the digit alone.
		// 0 then 5 gives 5, and a following 3 gives 53, which becomes 3.
		int mask = 1;
		for (int digit = 0; digit < 10; digit++) {
			if ((pressedKeys & mask) != 0) {
				if ((enteredNumber = enteredNumber * 10 + digit) >= 9) {
					enteredNumber = digit;
				}
				return enteredNumber;
			}
			mask <<= 1;
		}
		return -1;
	}

	/**
	 * Keeps the month, day and year digits of the entered date valid.
	 */
	public static void clampDate(int field) {
		// dateDigits holds the month at 3 and 4, the day at 5 and 6 and the year at 7 to 10. A
		// field below 2 fixes the month and then the day, and a field below 4 fixes only the day.
		// Any other field forces the year into 1901 to 2020 and loops once more to recheck the
		// day.
		while (true) {
			int yearValue = dateDigits[7] * 1000 + dateDigits[8] * 100 + dateDigits[9] * 10 + dateDigits[10];
			int monthValue = dateDigits[3] * 10 + dateDigits[4];
			int dayValue = dateDigits[5] * 10 + dateDigits[6];
			if (field < 2) {
				if (monthValue > 12) {
					dateDigits[3] = 1;
					dateDigits[4] = 2;
				} else if (monthValue <= 0) {
					dateDigits[3] = 0;
					dateDigits[4] = 1;
				}
				clampDate(2);
				return;
			}
			if (field < 4) {
				if (monthValue == 2) {
					// Gregorian leap rule: 2020 and 2000 allow 29 February, 2019 cuts it to 28.
					int maxDay = yearValue % 4 == 0 && yearValue % 100 != 0 || yearValue % 400 == 0 ? 29 : 28;
					if (dayValue > maxDay) {
						dayValue = maxDay;
					} else if (dayValue <= 0) {
						dayValue = 1;
					}
				} else if (dayValue > DateEntryScreen.daysInMonth[monthValue - 1]) {
					dayValue = DateEntryScreen.daysInMonth[monthValue - 1];
				} else if (dayValue <= 0) {
					dayValue = 1;
				}
				dateDigits[5] = dayValue / 10;
				dateDigits[6] = dayValue % 10;
				return;
			}
			if (yearValue > 2020) {
				dateDigits[7] = 2;
				dateDigits[8] = 0;
				dateDigits[9] = 2;
				dateDigits[10] = 0;
			} else if (yearValue < 1901) {
				dateDigits[7] = 1;
				dateDigits[8] = 9;
				dateDigits[9] = 0;
				dateDigits[10] = 1;
			}
			field = 2;
		}
	}

	/**
	 * With animate, the face frame advances every fourth call. Each wrap back to frame 0 uses up
	 * one of blinkRemain's runs, and once none remain, frame 14 is drawn still.
	 */
	public static void drawProgressFace(int x, int y, int percent, boolean animate) {
		if (animate) {
			if (++blinkTimer % 4 == 0 && blinkFrame < group1Sprites[2].getFrameCount(0)
					&& (blinkFrame = (blinkFrame + 1) % group1Sprites[2].getFrameCount(0)) == 0 && blinkRemain > 0) {
				blinkRemain--;
			}
			if (blinkRemain == 0) {
				group1Sprites[2].draw(graphics, 14, x, y, 0, 0, 0);
			} else {
				group1Sprites[2].drawAnimFrame(graphics, 0, blinkFrame, x, y, 0, 0, 0);
			}
		} else {
			group1Sprites[2].draw(graphics, 0, x, y, 0, 0, 0);
		}
		// State 0 uses frame 16 + percent / 15 and other states 3 + percent / 10, so 45 percent
		// gives frame 19 or 7.
		if (stateQueue[queueHead] != 0) {
			group1Sprites[2].draw(graphics, 3 + percent / 10, x, y, 0, 0, 0);
		} else {
			group1Sprites[2].draw(graphics, 16 + percent / 15, x, y, 0, 0, 0);
		}
		Layout font;
		int style;
		if (altPalette) {
			font = group1Sprites[3];
			style = 5;
		} else {
			font = group1Sprites[0];
			style = 6;
		}
		font.setStyle(style);
		// Non-zero percentages are shown one higher: 49 shows as 50%.
		font.drawText(graphics, "" + (percent > 0 ? percent + 1 : 0) + "%", x, y, 17);
	}

	/**
	 * Sets the two soft keys and registers their touch areas; -5 removes one.
	 */
	public static void drawSlotsFrame(int right, int left) {
		// Area 12345 is the right soft key and 54321 the left. The removal test looks at the value
		// stored by the previous call, so a key set to -5 loses its area on the next call. A value
		// above -5 adds the area, and addTouchArea ignores it if it already exists. Values -1 to
		// -4 pick the icon drawSoftKeys draws.
		if (rightSoftKey == -5) {
			removeTouchArea(12345);
		}
		if (right > -5) {
			boolean altKeys = DateEntryScreen.altSoftKeys;
			addTouchArea(153, 353, 87, 79, 12345);
		}
		if (leftSoftKey == -5) {
			removeTouchArea(54321);
		}
		if (left > -5) {
			addTouchArea(2, 353, 109, 79, 54321);
		}
		rightSoftKey = right;
		leftSoftKey = left;
		softKeyPressed = 0;
	}

	/**
	 * Turns soft key touches into key presses; returns true when a soft key was pressed.
	 */
	public static boolean pollTouch() {
		// Holding a soft key area only sets the held flag used for drawing. The key counts when
		// the finger lifts inside it, which writes 4096 or 8192, the bits keyToMask gives key
		// codes 7 and 6, so touch and hardware soft keys share one path.
		int touched;
		if ((touched = getTouchedId()) != -1) {
			if (touched == 12345) {
				rightSoftKeyHeld = true;
			} else if (touched == 54321) {
				leftSoftKeyHeld = true;
			}
		} else {
			rightSoftKeyHeld = false;
			leftSoftKeyHeld = false;
		}
		int released;
		if ((released = releasedId) != -1 && (released == 12345 || released == 54321)) {
			if (released == 12345) {
				pressedKeys = 4096;
			} else if (released == 54321) {
				pressedKeys = 8192;
			}
		}
		if ((pressedKeys | repeatKeys) != 0) {
			if ((pressedKeys & 0x1000) != 0) {
				softKeyPressed = 1;
				return true;
			}
			if ((pressedKeys & 0x2000) != 0) {
				softKeyPressed = 2;
				return true;
			}
		}
		// No soft key this frame leaves softKeyPressed at 0.
		softKeyPressed = 0;
		return false;
	}

	public static void drawSoftKeys() {
		// Icons -1 to -4 draw frame -key - 1, so -1 is frame 0. Held keys use the next frame and a
		// one-pixel shift. A left key of -1 draws frame 12, or 13 while held.
		if (rightSoftKey < 0 && rightSoftKey > -5) {
			if (DateEntryScreen.altSoftKeys) {
				int frame = 14;
				int offset = 0;
				if (rightSoftKeyHeld) {
					frame = 15;
					offset = 1;
				}
				group1Sprites[0].drawText(graphics, strings[775], 180, 410, 0);
				group1Sprites[1].draw(graphics, frame, offset + 198 - 25, offset + 398, 0, 0, 0);
			} else {
				int frame = 8;
				int offset = 0;
				if (rightSoftKeyHeld) {
					frame = 9;
					offset = 1;
				}
				group1Sprites[1].draw(graphics, frame, offset + 198, offset + 398, 0, 0, 0);
				group1Sprites[1].draw(graphics, -rightSoftKey - 1, 211, 408, 0, 0, 0);
			}
		}
		if (leftSoftKey < 0 && leftSoftKey > -5) {
			int frame = 8;
			int icon = -13;
			int offset = 0;
			if (leftSoftKeyHeld) {
				frame = 9;
				icon = -14;
				offset = 1;
			}
			group1Sprites[1].draw(graphics, frame, offset + 2, offset + 398, 0, 0, 0);
			group1Sprites[1].draw(graphics, -(leftSoftKey == -1 ? icon : leftSoftKey) - 1, 13, 405, 0, 0, 0);
		}
	}

	/**
	 * Moves the answer choice: axis 0 left/right, 1 up/down, 2 digit keys.
	 */
	public static boolean updateChoice(int axis, int count) {
		// choiceIndex -1 means no choice yet and starts in the middle at (count - 1) / 2, which is
		// 2 for five items.
		if (choiceIndex == -1) {
			choiceIndex = (count - 1) / 2;
		}
		if ((pressedKeys | repeatKeys) != 0) {
			if (axis == 0 && (pressedKeys & 0x8010) != 0 || axis == 1 && (pressedKeys & 0x4004) != 0) {
				choiceIndex--;
			} else if (axis == 0 && (pressedKeys & 0x10040) != 0 || axis == 1 && (pressedKeys & 0x20100) != 0) {
				choiceIndex++;
			} else if (axis == 2 && (pressedKeys & 0x3ff) != 0) {
				if ((pressedKeys & 1) != 0) {
					choiceIndex = 0;
				} else if ((pressedKeys & 2) != 0) {
					choiceIndex = 1;
				} else if ((pressedKeys & 4) != 0) {
					choiceIndex = 2;
				} else if ((pressedKeys & 8) != 0) {
					choiceIndex = 3;
				} else if ((pressedKeys & 0x10) != 0) {
					choiceIndex = 4;
				} else if ((pressedKeys & 0x20) != 0) {
					choiceIndex = 5;
				} else if ((pressedKeys & 0x40) != 0) {
					choiceIndex = 6;
				} else if ((pressedKeys & 0x80) != 0) {
					choiceIndex = 7;
				} else if ((pressedKeys & 0x100) != 0) {
					choiceIndex = 8;
				} else if ((pressedKeys & 0x200) != 0) {
					choiceIndex = 9;
				}
			}
			// Wraps around both ends: count 4 and index -1 give 3. The method always returns
			// false.
			choiceIndex = (choiceIndex + count) % count;
		}
		return false;
	}

	/**
	 * Scores choiceIndex against answer through applyHit and reports whether they matched.
	 */
	public static boolean submitChoice(int answer) {
		boolean correct;
		applyHit(correct = choiceIndex == answer);
		return correct;
	}

	/**
	 * Same layout as drawSeparator, but uses the frame colours between rows 37 and 395 and white
	 * edge lines.
	 */
	public static void drawFrameBands(int unused1, int unused2) {
		int current = tier;
		int bottom = 395;
		int top = 37;
		int colorIndex = current;
		if (current < 0 || colorIndex == 5 || colorIndex == 6) {
			colorIndex = 0;
		}
		drawGradientBand(16777215, 0, frameTopColors[colorIndex],
				(int) ((((frameTopColors[colorIndex] ^ frameBottomColors[colorIndex]) & 0xfffefefeL) >> 1)
						+ (frameTopColors[colorIndex] & frameBottomColors[colorIndex])),
				frameBottomColors[colorIndex], top, bottom, 2);
		graphics.setColor(16777215);
		graphics.drawLine(0, top - 2, 240, top - 2);
		graphics.drawLine(0, bottom + 1, 240, bottom + 1);
		graphics.drawLine(0, top - 1, 240, top - 1);
		graphics.drawLine(0, bottom, 240, bottom);
	}

	/**
	 * Runs the start countdown with its beeps; returns true when it ends.
	 */
	public static boolean updateCountdown() {
		// Only one stage can fire per frame because of the else-if chain. Sound 3 plays at once
		// (the timer starts at 3999) and again at 3000 and 2000, and sound 4 at 1000. At 0 the
		// countdown ends and countdownActive is cleared, so updateTimer starts counting.
		if ((countdownTimer = (int) (countdownTimer - frameMillis)) <= 4000 && countdownStage == 0) {
			playSound(3);
			countdownStage = 1;
		} else if (countdownTimer <= 3000 && countdownStage == 1) {
			playSound(3);
			countdownStage = 2;
		} else if (countdownTimer <= 2000 && countdownStage == 2) {
			playSound(3);
			countdownStage = 3;
		} else if (countdownTimer <= 1000 && countdownStage == 3) {
			playSound(4);
			countdownStage = 4;
		} else if (countdownTimer <= 0) {
			countdownTimer = 0;
			countdownStage = 0;
			countdownActive = false;
			return true;
		}
		return false;
	}

	/**
	 * Holds for one second of frame time; while hitPause is set, drawSpriteOffset draws sprites in
	 * place.
	 */
	public static boolean updateHitPause() {
		hitPause = true;
		if ((hitPauseTimer = (int) (hitPauseTimer + frameMillis)) >= 1000) {
			hitPauseTimer = 0;
			hitPause = false;
			return true;
		}
		return false;
	}

	/**
	 * Maps tier 0 to 4 to save fields 436 to 440, used as per-tier play counters; anything else
	 * gives -1.
	 */
	private static int mapIconId(int index) {
		switch (index) {
		case 0:
			return 436;
		case 1:
			return 437;
		case 2:
			return 438;
		case 3:
			return 439;
		case 4:
			return 440;
		default:
			return -1;
		}
	}

	/**
	 * Checks for new unlocks after a round and prepares their message.
	 */
	public static boolean checkUnlocks() {
		boolean unlocked = false;
		// In mode 0, each tier i is tested at step 0 against its play count and its saved level at
		// saveData[334 + i]. A passing tier adds id i to resultIds.
		if (gameMode == 0) {
			resultCount = 0;
			for (int i = 0; i < 5; i++) {
				int slot;
				byte plays = getSaveField(slot = mapIconId(i));
				for (int step = 0; step < 1; step++) {
					boolean byPlays = step * 5 <= plays;
					boolean byLevel = saveData[i + 334] > step * 25;
					if (byPlays || byLevel) {
						unlockId = i + step + 0;
						if ((0 & 1 << unlockId) == 0) {
							unlocked = true;
							unlockId = i + step + 0;
							resultIds[resultCount++] = unlockId;
							break;
						}
					}
				}
			}
		} else if (gameMode == 1 && subMode != 0) {
			// Sub mode 1 uses play counter 441 and mask 398, sub mode 2 counter 442 and mask 399.
			// Unlocked items are counted from bit 0 upward while bits are set.
			int countSlot;
			int plays = getSaveField(countSlot = subMode == 1 ? 441 : 442) & 0xff;
			plays++;
			setSaveField(countSlot, plays);
			int[] unlockIds = subMode == 1 ? DateEntryScreen.screenList : DateEntryScreen.extraScreens;
			int maskSlot;
			int mask = getSaveField(maskSlot = subMode == 1 ? 398 : 399) & 0xff;
			int unlockedCount = 0;
			int bit = 0;
			while (bit < 3 && (mask & 1 << bit) != 0) {
				bit++;
				unlockedCount++;
			}
			// The next item unlocks after five plays per item already unlocked, or at once with
			// grade 0 and a star rating. Mask 1 with 5 plays sets bit 1, giving mask 3. Sub mode 1
			// stops at two items and sub mode 2 at three.
			boolean enoughPlays = plays >= unlockedCount * 5;
			boolean perfect = grade == 0 && starRating != 0;
			if ((enoughPlays || perfect) && (subMode == 1 && unlockedCount < 2 || subMode == 2 && unlockedCount < 3)) {
				setSaveField(maskSlot, mask | 1 << unlockedCount);
				unlocked = true;
				unlockId = unlockIds[unlockedCount] - 15;
				resultCount = 0;
				resultIds[resultCount++] = unlockId;
			}
		}
		// The message panel opens between rows 326 and 396, with the guide sliding from y 592 up
		// to 386.
		if (unlocked) {
			resetSegments();
			setMessage("", strings[338]);
			setPanelBounds(326, 396);
			setGuideStart(30, 592);
			setGuideTarget(30, 386);
			addSegment(0, 0);
			startSegments();
			redraw = true;
		}
		return unlocked;
	}

	/**
	 * Shows whole seconds, so 2500 shows 2. At 1000 or less, strings[92] replaces the number.
	 */
	public static void drawCountdownBox(int millis) {
		graphics.setClip(0, 0, 240, 432);
		graphics.setColor(16777215);
		graphics.fillRect(75, 172, 90, 88);
		graphics.setColor(0);
		graphics.drawRect(75, 172, 89, 87);
		if (millis <= 1000) {
			group1Sprites[7].setStyle(2);
			group1Sprites[7].drawText(graphics, strings[92], 120, 216, 3);
			group1Sprites[7].setStyle(1);
			return;
		}
		group1Sprites[7].setStyle(1);
		group1Sprites[7].drawNumber(graphics, millis / 1000, 120, 216, 3);
	}

	/**
	 * Waits on the result screen for a key or touch; returns true to leave it.
	 */
	public static boolean updateResult() {
		// Mode 1 and gameOver always use the waiting result state 4.
		if (gameOver || gameMode == 1) {
			resultState = 4;
		}
		switch (resultState) {
		case 4: {
			resultWaitTicks++;
			if (!onceFlag) {
				onceFlag = true;
				// A full-screen area with id 0 is added once, so any tap counts.
				addFullScreenArea();
			}
			int released;
			// A tap after more than 10 ticks injects 262176, which is 0x40020, the fire mask
			// moveMenuCursor uses. Any key except the first soft key (0x1000) then leaves the
			// screen.
			if ((released = takeReleasedId()) != -1 && resultWaitTicks > 10) {
				resultWaitTicks = 0;
				pressedKeys = 262176;
			}
			if ((pressedKeys | repeatKeys) != 0 && (pressedKeys & 0x1000) == 0) {
				// Leaving removes the right soft key and the full-screen area and shows the left
				// soft key icon -1.
				drawSlotsFrame(-5, -1);
				onceFlag = false;
				removeTouchArea(0);
				return true;
			}
			break;
		}
		default:
			break;
		}
		return false;
	}

	public static void drawResult() {
		if (gameOver) {
			resultState = 4;
		}
		graphics.setClip(0, 0, 240, 432);
		// Mode 0 and result state 4 show the level intro page by page, stepping repeatCount while
		// drawLevelIntro reports more text.
		if (gameMode == 0) {
			if (drawLevelIntro(repeatCount)) {
				repeatCount++;
				return;
			}
			repeatCount = 0;
			return;
		}
		switch (resultState) {
		case 4:
			if (drawLevelIntro(repeatCount)) {
				repeatCount++;
				break;
			}
			repeatCount = 0;
			break;
		default:
			break;
		}
		// Other result states draw the message panel with the moving guide.
		if (resultState != 4) {
			stepGuide();
			drawSegmentScreen(graphics, tier, 10);
		}
	}

	public static void drawUnlocks() {
		group1Sprites[0].setStyle(8);
		group1Sprites[0].drawText(graphics, strings[336], 120, 55, 17);
		group1Sprites[0].setStyle(6);
		group1Sprites[0].drawBoxed(graphics, strings[337], 120, 85, 240, 45, 0, true);
		group1Sprites[0].setStyle(6);
		for (int i = 0; i < resultCount; i++) {
			// Each unlocked id is used directly as a string index.
			group1Sprites[0].drawText(graphics, strings[0 + resultIds[i]], 120, 105 + i * 17, 17);
		}
		if (gameMode == 1 && subMode != 0) {
			group1Sprites[0].drawText(graphics, strings[754], 120, 165, 17);
		}
	}

	public static void chooseNextStep(int unused1, int unused2) {
		// Save byte 435 equal to 1 selects step 2 and shows the left soft key icon; otherwise step
		// 0 is chosen.
		if (saveData[435] == 1) {
			nextStep = 2;
			drawSlotsFrame(-5, -1);
			return;
		}
		nextStep = 0;
	}

	/**
	 * Picks a comment string for a guess compared to the right value.
	 */
	public static int pickComment(int guess, int actual) {
		// Returns a string index; & 0x7fffffff clears the sign so % stays non-negative. Guesses
		// above and within 5 pick 131 or 132, further above 133 or 134, and exact guesses 129 or
		// 130.
		if (guess > actual) {
			return (guess - actual <= 5 ? 131 : 133) + (random.nextInt() & 0x7fffffff) % 2;
		}
		if (guess == actual) {
			return 129 + (random.nextInt() & 0x7fffffff) % 2;
		}
		// One in three low guesses uses a per-value comment: 135 + actual / 20, or 140 for actual
		// values of 99 and up.
		if ((random.nextInt() & 0x7fffffff) % 3 == 0) {
			if (actual < 99) {
				return 135 + actual / 20;
			}
			return 140;
		}
		// Otherwise the comment pair is chosen by distance. Actual 50 and guess 38 differ by 12,
		// and (12 - 1) / 5 = 2 gives 127 or 128.
		return 123 + ((actual - guess - 1) / 5 << 1) + (random.nextInt() & 0x7fffffff) % 2;
	}

	public static int randomRange(int min, int max) {
		// Inclusive at both ends: min 3 and max 5 give 0 to 2, plus 3.
		return (random.nextInt() & 0x7fffffff) % (max - min + 1) + min;
	}

	/**
	 * The loop zeroes bytes 39 to 598 and keeps bytes 0 to 38; the fields around it are set
	 * through setSaveField.
	 */
	public static void resetSave(boolean unused) {
		setSaveField(31, 2);
		setSaveField(34, 1);
		setSaveField(35, 1);
		setSaveField(462, 0);
		setSaveField(467, 0);
		for (int i = 39; i < 599; i++) {
			saveData[i] = 0;
		}
		setSaveField(398, 1);
		setSaveField(399, 1);
		setSaveField(441, 0);
		setSaveField(442, 0);
	}

	public static void setSaveField(int index, int value) {
		// The value is cast to byte, so 300 is stored as 44.
		saveData[index] = (byte) value;
	}

	public static byte getSaveField(int index) {
		return saveData[index];
	}

	public static String getSaveString(int start) {
		String s = "";
		// Reads up to 15 characters until a zero byte, each one the stored byte plus 32, so 33
		// reads as 'A'.
		for (int n = 0; n < 15 && getSaveField(start) != 0; n++, start++) {
			s = s + (char) (getSaveField(start) + 32);
		}
		return s;
	}

	/**
	 * Writes or reads the save record; returns false when reading and no record exists.
	 */
	public static boolean saveGame(boolean write) {
		// Keeps one record of 599 bytes as record 1: the first write adds it and later writes
		// replace it. Reading with no record closes the store and returns false, which init uses
		// to reset the save. Failures are swallowed and true is returned.
		RecordStore store = null;
		try {
			if ((store = RecordStore.openRecordStore("/brain.sav", true)).getNumRecords() <= 0) {
				if (!write) {
					store.closeRecordStore();
					return false;
				}
				store.addRecord(saveData, 0, 599);
			} else if (write) {
				System.currentTimeMillis();
				store.setRecord(1, saveData, 0, 599);
			} else {
				store.getRecord(1, saveData, 0);
			}
			store.closeRecordStore();
		} catch (Exception e) {
			if (store != null) {
				try {
					store.closeRecordStore();
				} catch (Exception e2) {
				}
			}
		}
		return true;
	}

	static void resetMultiTap() {
		// Clears the pending letter, so pendingText matches the committed text again.
		multiTapTimer = 0;
		letterKey = -1;
		letterCycle = 0;
		pendingText = inputText;
	}

	private static void commitMultiTap() {
		inputText = pendingText;
		resetMultiTap();
	}

	/**
	 * Multi-tap text entry on the number keys; the right key deletes.
	 */
	static void handleTextInput() {
		int key = -1;
		// Digit keys 1 to 9 are bits 1 to 9; if several are pressed, the last one checked wins.
		if ((pressedKeys & 2) != 0) {
			key = 1;
		}
		if ((pressedKeys & 4) != 0) {
			key = 2;
		}
		if ((pressedKeys & 8) != 0) {
			key = 3;
		}
		if ((pressedKeys & 0x10) != 0) {
			key = 4;
		}
		if ((pressedKeys & 0x20) != 0) {
			key = 5;
		}
		if ((pressedKeys & 0x40) != 0) {
			key = 6;
		}
		if ((pressedKeys & 0x80) != 0) {
			key = 7;
		}
		if ((pressedKeys & 0x100) != 0) {
			key = 8;
		}
		if ((pressedKeys & 0x200) != 0) {
			key = 9;
		}
		// The key code 3 bit deletes the last committed character only when no letter is pending.
		// A pending letter is dropped either way.
		if ((pressedKeys & 0x8000) != 0) {
			if (inputText.length() > 0 && multiTapTimer == 0) {
				inputText = inputText.substring(0, inputText.length() - 1);
			}
			resetMultiTap();
		}
		if (key >= 0) {
			dateDigits[12] = 0;
			// Pressing the same key again cycles its letters, and a different key first commits
			// the pending letter. Pressing 2 three times gives a, then b, then c.
			if (key == letterKey) {
				letterCycle = (letterCycle + 1) % keyLetters[letterKey].length;
			} else {
				commitMultiTap();
				letterCycle = 0;
			}
			letterKey = key;
			char letter = keyLetters[letterKey][letterCycle];
			// The text holds six letters and further letters are ignored. A letter stays pending
			// for 27 frames.
			if (inputText.length() < 6) {
				multiTapTimer = 27;
				pendingText = inputText + letter;
			}
			return;
		}
		// The pending letter is committed when its timer runs out.
		if (multiTapTimer > 0 && --multiTapTimer == 0) {
			commitMultiTap();
		}
	}

	static void drawLetterPad(int unused1, int unused2, int unused3, boolean unused4, String[] unused5,
			boolean unused6, int selected, boolean doneEnabled) {
		// Buttons 1 to 9 sit in a 3 by 3 grid, 68 pixels apart across and 49 down, with centres at
		// 52 + col * 68. selected uses 1 + row * 3 + col, 10 for DONE and 11 for DEL, and the
		// selected button shifts one pixel.
		String[] labels = letterLabels;
		group1Sprites[0].setStyle(6);
		group1Sprites[7].setStyle(3);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				drawClippedBanner(22 + col * 68 + (selected == 1 + (row * 3 + col) ? 1 : 0) + 30,
						80 + row * 49 + (selected == 1 + (row * 3 + col) ? 1 : 0), 60, 0,
						selected == 1 + (row * 3 + col));
				group1Sprites[0].drawText(graphics, labels[row * 3 + col], 22 + col * 68 + 30, 80 + row * 49 + 20, 3);
			}
		}
		drawClippedBanner(22 + (selected == 10 ? 1 : 0) + 30, 227 + (selected == 10 ? 1 : 0), 60,
				doneEnabled ? 0 : 5, selected == 10);
		group1Sprites[0].drawText(graphics, "DONE", 52, 247, 3);
		drawClippedBanner(158 + (selected == 11 ? 1 : 0) + 30, 227 + (selected == 11 ? 1 : 0), 60, 0,
				selected == 11);
		group1Sprites[0].drawText(graphics, "DEL", 188, 247, 3);
	}

	static void drawDigitPad(int unused1, int unused2, int unused3, boolean unused4, int enabledMask, int selected,
			boolean doneEnabled) {
		// Each button's enable bit is 1 << (8 - index), so "1" uses bit 0x100, "9" bit 1 and "0"
		// bit 0x200. Disabled buttons use variant 5.
		String[] labels = { "1", "2", "3", "4", "5", "6", "7", "8", "9" };
		group1Sprites[0].setStyle(6);
		group1Sprites[7].setStyle(3);
		drawClippedBanner(90 + (selected == 0 ? 1 : 0) + 30, 228 + (selected == 0 ? 1 : 0), 60,
				(0x200 & enabledMask) == 512 ? 0 : 5, selected == 0);
		group1Sprites[7].drawText(graphics, "0", 120, 248, 3);
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 3; col++) {
				int bit = 1 << 8 - (row * 3 + col);
				drawClippedBanner(22 + col * 68 + (selected == 1 + (row * 3 + col) ? 1 : 0) + 30,
						81 + row * 49 + (selected == 1 + (row * 3 + col) ? 1 : 0), 60,
						(bit & enabledMask) == bit ? 0 : 5, selected == 1 + (row * 3 + col));
				group1Sprites[7].drawText(graphics, labels[row * 3 + col], 22 + col * 68 + 30, 81 + row * 49 + 20, 3);
			}
		}
		drawClippedBanner(22 + (selected == 10 ? 1 : 0) + 30, 228 + (selected == 10 ? 1 : 0), 60,
				doneEnabled ? 0 : 5, selected == 10);
		group1Sprites[0].drawText(graphics, "DONE", 52, 248, 3);
		drawClippedBanner(158 + (selected == 11 ? 1 : 0) + 30, 228 + (selected == 11 ? 1 : 0), 60, 0,
				selected == 11);
		group1Sprites[0].drawText(graphics, "BACK", 188, 248, 3);
	}

	static void setPadAreas(int unused1, int top, int unused2, boolean unused3, boolean remove, boolean withDone) {
		// Area ids match the selection indices of drawLetterPad and drawDigitPad: 0 for the zero
		// key, 1 to 9 for the grid, 10 for done and 11 for the last button. The zero key area is
		// added only when gameStage is not 0.
		if (remove) {
			removeTouchArea(0);
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					removeTouchArea(1 + (row * 3 + col));
				}
			}
			removeTouchArea(10);
			if (withDone) {
				removeTouchArea(11);
				return;
			}
		} else {
			if (gameStage != 0) {
				addTouchArea(90, top + 147, 60, 41, 0);
			}
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					addTouchArea(22 + col * 68, top + row * 49, 60, 41, 1 + (row * 3 + col));
				}
			}
			if (withDone) {
				addTouchArea(22, top + 147, 60, 41, 10);
			}
			addTouchArea(158, top + 147, 60, 41, 11);
		}
	}

	/**
	 * Plays a sound; WAV effects use priorities, MIDI tunes replace each other.
	 */
	static void playSound(int id) {
		// Nothing plays with sound off, while DateEntryScreen.inputLocked is set, before the sound
		// tables exist, or for an id outside them.
		if (id >= 0 && soundEnabled && !DateEntryScreen.inputLocked && players != null && id < players.length) {
			if (isWav[id]) {
				// State 400 is Player.STARTED, so a WAV with lower priority than the WAV now
				// playing is dropped.
				if (currentWav >= 0 && players[currentWav] != null && players[currentWav].getState() == 400
						&& soundPriorities[id] < soundPriorities[currentWav]) {
					return;
				}
				if (players[id] != null) {
					players[id].getState();
				}
				if (currentWav >= 0) {
					stopSound(currentWav);
				}
				currentWav = id;
				try {
					// Players are created on first use from the stored bytes and kept until
					// stopped.
					if (players[id] == null) {
						players[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/x-wav");
					}
					players[id].start();
					return;
				} catch (Exception e) {
					return;
				}
			}
			// A MIDI tune that is already playing is not restarted; a different tune stops the
			// previous one first.
			if (players[id] != null && players[id].getState() == 400) {
				return;
			}
			if (currentMidi >= 0) {
				stopSound(currentMidi);
			}
			currentMidi = id;
			try {
				if (players[id] == null) {
					players[id] = Manager.createPlayer(new ByteArrayInputStream(soundData[id]), "audio/midi");
				}
				// Sound 14 loops 30 times.
				if (id == 14) {
					players[id].setLoopCount(30);
					Thread.sleep(30L);
				}
				players[id].start();
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	static void stopSounds() {
		stopSound(currentWav);
		stopSound(currentMidi);
	}

	/**
	 * Stops, frees and closes the player and forgets it, so the next playSound builds a new one.
	 * Ids outside the table are ignored.
	 */
	private static void stopSound(int id) {
		try {
			if (players == null || id < 0 || id >= players.length || players[id] == null) {
				return;
			}
			players[id].stop();
			players[id].deallocate();
			players[id].close();
			players[id] = null;
			return;
		} catch (Exception e) {
			return;
		}
	}

	/**
	 * Frees every player and the sound bytes. Each step has its own try, so one failure does not
	 * stop the rest.
	 */
	private static void releaseAudio() {
		currentWav = -1;
		if (players == null) {
			return;
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i] != null) {
				try {
					players[i].stop();
					players[i].deallocate();
				} catch (Exception e) {
				}
				try {
					players[i].deallocate();
				} catch (Exception e) {
				}
				try {
					players[i].close();
				} catch (Exception e) {
				}
				players[i] = null;
			}
		}
		players = null;
		soundData = null;
		Layout.releaseAll();
		try {
			Thread.sleep(30L);
			return;
		} catch (Exception e) {
			return;
		}
	}

	static boolean isConfirmPressed() {
		return (pressedKeys & 0x40020) != 0;
	}

	static void setMenuMode(int newMode) {
		mode = newMode;
	}

	static void setPhase(int newPhase) {
		phase = newPhase;
	}

	/**
	 * Clears the levels, history, unlocks and counters; the profile (bytes 16 to 35) stays.
	 */
	static void resetProgress(boolean all) {
		for (int i = 334; i < saveData.length; i++) {
			saveData[i] = 0;
		}
	}

	public static void vibrate() {
		// Vibrates for 300 ms when enabled.
		if (vibrateEnabled) {
			try {
				Display.getDisplay(GameScreen.glApp).vibrate(300);
				return;
			} catch (Exception e) {
				return;
			}
		}
	}

	private static void init() {
		gameMode = -1;
		profileIndex = -1;
		starRating = -1;
		// Tier 6 marks no tier yet; the colour drawers treat it as 0.
		tier = 6;
		DateEntryScreen.tier = 6;
		queueHead = 0;
		queueTail = 0;
		queueSize = 0;
		advanceQueue = false;
		enterState = true;
		stateQueue = new int[32];
		for (int i = 0; i < 32; i++) {
			stateQueue[i] = -1;
		}
		currentTime = System.currentTimeMillis();
		frameCounter = 0;
		// Language code (GloftGLMH.pendingUrl) "SP" selects 4, "BR" selects 6, and anything else 0.
		if (GloftGLMH.pendingUrl != null) {
			if (GloftGLMH.pendingUrl.equals("SP")) {
				language = 4;
			} else if (GloftGLMH.pendingUrl.equals("BR")) {
				language = 6;
			} else {
				language = 0;
			}
		} else {
			language = 0;
		}
		// A missing save record resets the save.
		if (!saveGame(false)) {
			resetSave(true);
		}
		// Queues states 1, 0 and then 3.
		pushState(3, true);
	}

	/**
	 * Appends a state to the queue, preceded by states 1 and 0 when loading is wanted.
	 */
	public static boolean pushState(int state, boolean withLoading) {
		// With loading, states 1 and 0 go in front of the state; those pushes do not recurse,
		// since 0 and 1 skip this branch. From an empty queue, pushState(3, true) fills slots 0, 1
		// and 2 with 1, 0 and 3.
		if (state != 0 && state != 1 && withLoading) {
			if (!pushState(1, true)) {
				return false;
			}
			if (!pushState(0, true)) {
				return false;
			}
		}
		// The queue is full when one more push would make tail equal to head.
		if ((queueTail + 1 & 0x1f) == queueHead) {
			return false;
		}
		stateQueue[queueTail] = state;
		queueTail = queueTail + 1 & 0x1f;
		queueSize++;
		return true;
	}

	public static boolean pushStateFront(int state) {
		// Writes the slot just before the head and flags it. paint moves the head back after this
		// frame, so the inserted state runs next and the interrupted one follows. queueTail is
		// untouched.
		if ((queueTail + 1 & 0x1f) == queueHead) {
			return false;
		}
		stateInserted = true;
		stateQueue[(queueHead + 32 - 1) % 32] = state;
		queueSize++;
		return true;
	}

	public static void dropCurrentState() {
		// paint still sends event 3, then clears the slot to -1 and moves on without sending the
		// enter event to the next state.
		advanceQueue = true;
		dropState = true;
	}

	public static void clearQueue() {
		// Keeps only the current state.
		queueTail = (queueHead + 1) % 32;
		queueSize = 1;
	}

	public static int peekNextState() {
		// Skips loading states 0 and 1 and returns the next real state, or -1 if there is none.
		if (queueHead != queueTail) {
			for (int i = queueHead + 1 & 0x1f; i != queueTail; i = i + 1 & 0x1f) {
				if (stateQueue[i] != 0 && stateQueue[i] != 1) {
					return stateQueue[i];
				}
			}
		}
		return -1;
	}

	public static boolean advanceState() {
		// The move happens in paint, after this frame's events.
		if (queueHead != queueTail) {
			advanceQueue = true;
			return true;
		}
		return false;
	}

	/**
	 * Passes an event to the handler of the current state.
	 */
	public static void dispatchState(int event) {
		// paint sends event 0 when a state is entered, 1 and 2 every frame and 3 when it is left;
		// showNotify sends 6. States 15 to 19 go to PuzzleScreen and the rest to DateEntryScreen,
		// and unknown states are ignored.
		if (stateQueue[queueHead] == 0) {
			DateEntryScreen.handleState0(event);
			return;
		}
		if (stateQueue[queueHead] == 1) {
			DateEntryScreen.handleState1(event);
			return;
		}
		if (stateQueue[queueHead] == 2) {
			DateEntryScreen.handleState2(event);
			return;
		}
		if (stateQueue[queueHead] == 3) {
			DateEntryScreen.handleState3(event);
			return;
		}
		if (stateQueue[queueHead] == 5) {
			DateEntryScreen.handleState5(event);
			return;
		}
		if (stateQueue[queueHead] == 6) {
			DateEntryScreen.handleState6(event);
			return;
		}
		if (stateQueue[queueHead] == 40) {
			DateEntryScreen.handleState40(event);
			return;
		}
		if (stateQueue[queueHead] == 7) {
			DateEntryScreen.handleState7(event);
			return;
		}
		if (stateQueue[queueHead] == 1000) {
			DateEntryScreen.handleState1000(event);
			return;
		}
		if (stateQueue[queueHead] == 101) {
			DateEntryScreen.handleState101(event);
			return;
		}
		if (stateQueue[queueHead] == 8) {
			DateEntryScreen.handleState8(event);
			return;
		}
		if (stateQueue[queueHead] == 11) {
			DateEntryScreen.handleState11(event);
			return;
		}
		if (stateQueue[queueHead] == 12) {
			DateEntryScreen.handleState12(event);
			return;
		}
		if (stateQueue[queueHead] == 13) {
			DateEntryScreen.handleState13(event);
			return;
		}
		if (stateQueue[queueHead] == 141) {
			DateEntryScreen.handleState141(event);
			return;
		}
		if (stateQueue[queueHead] == 14) {
			DateEntryScreen.handleState14(event);
			return;
		}
		if (stateQueue[queueHead] == 15) {
			PuzzleScreen.handleState15(event);
			return;
		}
		if (stateQueue[queueHead] == 16) {
			PuzzleScreen.handleState16(event);
			return;
		}
		if (stateQueue[queueHead] == 18) {
			PuzzleScreen.handleState18(event);
			return;
		}
		if (stateQueue[queueHead] == 17) {
			PuzzleScreen.handleState17(event);
			return;
		}
		if (stateQueue[queueHead] == 19) {
			PuzzleScreen.handleState19(event);
			return;
		}
		if (stateQueue[queueHead] == 10) {
			DateEntryScreen.handleState10(event);
			return;
		}
		if (stateQueue[queueHead] == 9) {
			DateEntryScreen.handleState9(event);
			return;
		}
		if (stateQueue[queueHead] == 41) {
			DateEntryScreen.handleState41(event);
			return;
		}
		if (stateQueue[queueHead] == 44) {
			DateEntryScreen.handleState44(event);
			return;
		}
		if (stateQueue[queueHead] == 55) {
			DateEntryScreen.handleState55(event);
			return;
		}
		if (stateQueue[queueHead] == 58) {
			DateEntryScreen.handleState58(event);
			return;
		}
	}

	/**
	 * Draws the blinking prompt text unless the language was just changed.
	 */
	public static void drawBlinkPrompt(Layout font, int x, int y, int anchor) {
		// Hidden while flashTimer runs, which paint sets to 18 frames when gameStage changes.
		// After that it shows during 400 ms of every 800 and is always centred at x 120.
		if (flashTimer != 0) {
			return;
		}
		if (System.currentTimeMillis() % 800L > 400L) {
			font.drawText(graphics, strings[220], 120, y, anchor);
		}
	}

	public GameCanvas() {
		// Full screen mode is set before init queues the first states.
		setFullScreenMode(true);
		init();
		Layout.releaseAll();
	}

	public final void run() {
		// The first thread sets bit 1 of runFlags and runs the frame loop. A later thread started
		// while it runs only drives loadStep to the end, yielding between entries.
		if ((runFlags & 1) != 0) {
			// a second thread only finishes the loading
			while (profileCount >= 0 && loadIndex < profileCount) {
				loadStep();
				Thread.yield();
			}
			return;
		}
		runFlags |= 1;
		while ((runFlags & 1) != 0) {
			prevTime = currentTime;
			// A frame time over 300 ms or below 0 is taken as 100 ms.
			if ((frameMillis = (currentTime = System.currentTimeMillis()) - prevTime) > 300L || frameMillis < 0L) {
				frameMillis = 100L;
			}
			// While hidden (bit 2), nothing repaints, so the game logic in paint stands still.
			if ((runFlags & 2) == 0) {
				repaint();
				Thread.yield();
				serviceRepaints();
			}
			try {
				// Sleeps the rest of about 55 ms per frame.
				if (frameMillis < 55L && frameMillis >= 0L) {
					Thread.sleep(55L - frameMillis);
				}
			} catch (Exception e) {
			}
			// A frame that took over 1.5 s is handled as a hide and show, which pauses a running
			// puzzle.
			if (System.currentTimeMillis() - prevTime > 1500L) {
				hideNotify();
				showNotify();
			}
		}
		// Clearing bit 1 ends the loop and quits the game.
		players = null;
		GameScreen.instance.quit();
	}

	public final void paint(Graphics g) {
		try {
			Graphics gg = g;
			if (mainScreen == null) {
				mainScreen = new DateEntryScreen();
			}
			if (puzzleScreen == null) {
				puzzleScreen = new PuzzleScreen();
			}
			if ((runFlags & 2) == 0) {
				idleTicks++;
				graphics = gg;
				// pressedKeys holds the keys pressed since the last frame, and a key held longer
				// than four frames repeats through repeatKeys.
				pressedKeys = keyBuffer;
				if (lastKey != -1) {
					if (++repeatTicks > 4) {
						repeatKeys = lastKey;
					} else {
						repeatKeys = 0;
					}
				} else {
					repeatTicks = 0;
					repeatKeys = 0;
				}
				// A soft key press is released at once, so soft keys never repeat.
				if (pressedKeys == 4096) {
					GameScreen.gameCanvas.keyReleased(4096);
				} else if (pressedKeys == 8192) {
					GameScreen.gameCanvas.keyReleased(8192);
				}
				releasedKeys = 0;
				keyBuffer = 0;
				// Each frame runs the enter event for a new state, then events 1 and 2, then a
				// front insert or a queue advance. A state added this frame therefore starts on
				// the next one.
				if (enterState) {
					dispatchState(0);
					Layout.skipDraw = false;
					enterState = false;
				}
				int previousStage = gameStage;
				dispatchState(1);
				dispatchState(2);
				// A stage change starts 18 frames of flashTimer.
				if (gameStage != previousStage) {
					flashTimer = 18;
				}
				if (flashTimer > 0) {
					flashTimer--;
				}
				if (stateInserted) {
					stateInserted = false;
					queueHead = (queueHead + 32 - 1) % 32;
					enterState = true;
				}
				if (advanceQueue) {
					dispatchState(3);
					advanceQueue = false;
					if (!dropState) {
						enterState = true;
					} else {
						stateQueue[queueHead] = -1;
					}
					dropState = false;
					if (queueHead != queueTail) {
						queueHead = (queueHead + 1) % 32;
						queueSize--;
					}
				}
				frameCounter++;
				int state;
				// Music 14 starts on the first puzzle frame unless the time warning was reached.
				if ((state = stateQueue[queueHead]) >= 15 && state <= 19 && !warned && !musicStarted) {
					playSound(14);
					musicStarted = true;
				}
				if (state == 6 && !DateEntryScreen.introMusicStarted) {
					DateEntryScreen.introMusicStarted = true;
					playSound(0);
				}
				gg.setColor(16711935);
			}
			return;
		} catch (Error e) {
			return;
		}
	}

	public final void showNotify() {
		runFlags &= ~2;
		// Clears all key state, so a key held across the hide does not fire.
		if ((keyBuffer | releasedKeys | lastKey | repeatTicks | pressedKeys | repeatKeys) != 0) {
			repeatKeys = 0;
			pressedKeys = 0;
			repeatTicks = 0;
			lastKey = 0;
			releasedKeys = 0;
			keyBuffer = 0;
		}
		// The WAV stopped by hideNotify resumes only in menu states 5 to 12, in state 41 over
		// those states, and in state 44.
		if ((stateQueue[queueHead] >= 5 && stateQueue[queueHead] <= 12
				|| stateQueue[queueHead] == 41 && stateQueue[(queueHead + 1) % 32] >= 5
						&& stateQueue[(queueHead + 1) % 32] <= 12
				|| stateQueue[queueHead] == 44) && audioResume && soundEnabled && currentWav >= 0
				&& players[currentWav] != null) {
			try {
				players[currentWav].start();
				audioResume = false;
			} catch (Exception e) {
			}
		}
		dispatchState(6);
		// A puzzle paused by hiding is resumed here.
		if (pausedByHide) {
			DateEntryScreen.layoutItems(false);
			pausedByHide = false;
		}
		PuzzleScreen.resumed = true;
		lastTouchId = -1;
		pressed = false;
		// Cancels any touch press in progress.
		pointerReleased(-1, -1);
	}

	public final void hideNotify() {
		// Hiding during puzzle states 15 to 19 past stage 1 puts pause state 40 in front, storing
		// the touch areas unless input is locked.
		if (stateQueue[queueHead] >= 15 && stateQueue[queueHead] <= 19 && gameStage > 1) {
			if (!DateEntryScreen.inputLocked) {
				consumeTouch();
				takeReleasedId();
				saveTouchAreas();
				clearTouchAreas();
			}
			pausedByHide = true;
			pushStateFront(40);
		}
		if (stateQueue[queueHead] >= 5 && stateQueue[queueHead] <= 12
				|| stateQueue[queueHead] == 41 && stateQueue[(queueHead + 1) % 32] >= 5
						&& stateQueue[(queueHead + 1) % 32] <= 12
				|| stateQueue[queueHead] == 44) {
			// In the same menu states the playing WAV is only stopped and flagged for showNotify;
			// elsewhere all sound stops.
			if (soundEnabled && currentWav >= 0 && players[currentWav] != null
					&& players[currentWav].getState() == 400) {
				try {
					players[currentWav].stop();
					audioResume = true;
				} catch (Exception e) {
				}
			}
		} else {
			stopSounds();
		}
		// Bit 2 stops repainting until showNotify clears it.
		runFlags |= 2;
		if (stateQueue[queueHead] == 40 && stateQueue[(queueHead + 32 - 1) % 32] != 41) {
			menuCursor = 0;
		}
		if (stateQueue[queueHead] == 41) {
			inputResumed = 1;
		}
		if (stateQueue[queueHead] == 55 && dateDigits != null) {
			dateDigits[0] = 0;
		}
	}

	protected final void keyPressed(int keyCode) {
		int mask = keyToMask(keyCode);
		// lastKey feeds the repeat count in paint.
		keyBuffer |= mask;
		lastKey = mask;
	}

	protected final void pointerPressed(int ex, int ey) {
		// Areas are scanned from last to first, and every hit overwrites activeArea, so among
		// overlapping areas the one added first wins. If no area contains the point, all press
		// state is cleared.
		dragging = false;
		pointerX = ex;
		pointerY = ey;
		for (int i = touchAreas.size() - 1; i >= 0; i--) {
			HitBox area;
			if ((area = (HitBox) touchAreas.elementAt(i)).contains(ex, ey)) {
				activeArea = area;
				activeId = area.mode;
				touchedArea = area;
			} else {
				activeId = -1;
				releasedId = -1;
			}
		}
		if (touchedArea == null || !touchedArea.contains(ex, ey)) {
			activeArea = null;
			touchedArea = null;
			activeId = -1;
			releasedId = -1;
			lastTouchId = -1;
			pressed = false;
		}
	}

	protected final void pointerReleased(int ex, int ey) {
		// A drag that ends on an area reports it. Otherwise the release must fall inside the
		// pressed area, and a release elsewhere clears everything.
		if (dragging && activeId != -1) {
			releasedId = activeArea.mode;
			activeId = -1;
			activeArea = null;
		}
		if (activeArea != null && activeArea.contains(ex, ey)) {
			// released inside the pressed area
			releasedId = activeArea.mode;
			activeId = -1;
			activeArea = null;
		} else {
			releasedId = -1;
			activeId = -1;
			activeArea = null;
			lastTouchId = -1;
			pressed = false;
		}
		dragging = false;
		touchedArea = null;
		pointerX = -1;
		pointerY = -1;
	}

	protected final void pointerDragged(int ex, int ey) {
		// Each drag step counts as a fresh press at the new point, so sliding onto another area
		// moves the press there.
		if (!dragging) {
			System.currentTimeMillis();
		}
		dragging = true;
		pointerPressed(ex, ey);
	}

	public static void clearTouchAreas() {
		if (touchAreas != null) {
			touchAreas.removeAllElements();
			System.gc();
		}
	}

	public static void clearSavedAreas() {
		if (savedAreas != null) {
			savedAreas.removeAllElements();
			System.gc();
		}
	}

	private static void saveTouchAreas() {
		// Copies the areas so restoreTouchAreas can bring them back after a pause.
		savedAreas = new Vector(touchAreas.size());
		for (int i = 0; i < touchAreas.size(); i++) {
			savedAreas.addElement(touchAreas.elementAt(i));
		}
	}

	public static void restoreTouchAreas() {
		// Puts back saved areas whose ids are not in use, then empties the saved list.
		if (savedAreas == null) {
			return;
		}
		if (touchAreas == null) {
			return;
		}
		for (int i = 0; i < savedAreas.size(); i++) {
			if (!hasTouchArea(((HitBox) savedAreas.elementAt(i)).mode)) {
				touchAreas.addElement(savedAreas.elementAt(i));
			}
		}
		savedAreas.removeAllElements();
		System.gc();
	}

	/**
	 * Adds a touch area if none with this id exists.
	 */
	public static void addTouchArea(int x, int y, int width, int height, int id) {
		// Adding an area cancels the current press, except in state 18.
		if (!hasTouchArea(id)) {
			GameCanvas canvas = GameScreen.gameCanvas;
			HitBox hitBox = new HitBox(canvas, x, y, width, height, id);
			touchAreas.addElement(hitBox);
			if (stateQueue[queueHead] != 18) {
				activeArea = null;
				activeId = -1;
				releasedId = -1;
			}
		}
	}

	public static void removeTouchArea(int id) {
		// Removes only the most recently added area with this id.
		for (int i = touchAreas.size() - 1; i >= 0; i--) {
			HitBox hitBox;
			if ((hitBox = (HitBox) touchAreas.elementAt(i)).mode == id) {
				touchAreas.removeElementAt(i);
				return;
			}
		}
	}

	/**
	 * Returns true if a touch area uses {@code id}.
	 */
	private static boolean hasTouchArea(int id) {
		for (int i = touchAreas.size() - 1; i >= 0; i--) {
			if (((HitBox) touchAreas.elementAt(i)).mode == id) {
				return true;
			}
		}
		return false;
	}

	public static void addFullScreenArea() {
		addTouchArea(0, 0, 240, 432, 0);
	}

	public static void removeFullScreenArea() {
		removeTouchArea(0);
	}

	/**
	 * Returns the id of the pressed touch area, or -1 if none.
	 */
	public static int getTouchedId() {
		int ret = -1;
		if (activeArea != null) {
			ret = activeArea.mode;
		}
		return ret;
	}

	/**
	 * Returns the id of the pressed touch area and clears it, or -1 if none.
	 */
	private static int consumeTouch() {
		int ret = -1;
		if (activeArea != null) {
			ret = activeArea.mode;
			activeArea = null;
			activeId = -1;
		}
		return ret;
	}

	public static int getReleasedId() {
		return releasedId;
	}

	public static Vector getHitAreas() {
		// Lists every area under the last pointer position, most recent first, and ends drag mode.
		dragging = false;
		Vector areas = new Vector(4);
		for (int i = touchAreas.size() - 1; i >= 0; i--) {
			HitBox hitBox;
			if ((hitBox = (HitBox) touchAreas.elementAt(i)).contains(pointerX, pointerY)) {
				areas.addElement(hitBox);
			}
		}
		return areas;
	}

	public static int takeReleasedId() {
		// Reading clears the id, so each release is seen once.
		int id = releasedId;
		releasedId = -1;
		return id;
	}

	public static void setKeys(int code) {
		pressedKeys = code;
	}

	protected final void keyReleased(int keyCode) {
		// Clears lastKey so the key stops repeating; paint resets releasedKeys each frame.
		int mask = keyToMask(keyCode);
		releasedKeys |= mask;
		lastKey = -1;
	}

	/**
	 * Maps a key code (sign ignored) to the game's key bit.
	 */
	private static int keyToMask(int key) {
		// Negative codes map like positive ones. Digits '0' to '9' (48 to 57) become bits 0 to 9,
		// '#' becomes 0x400 and '*' 0x800.
		if (key < 0) {
			key = -key;
		}
		switch (key) {
		case 1:
			return 16384;
		case 2:
			return 131072;
		case 3:
			return 32768;
		case 4:
			return 65536;
		case 5:
		case 20:
			return 262144;
		case 6:
			return 8192;
		case 7:
			return 4096;
		case 23:
			return 524288;
		case 24:
			return 1048576;
		case 35:
			return 1024;
		case 42:
			return 2048;
		case 48:
			return 1;
		case 49:
			return 2;
		case 50:
			return 4;
		case 51:
			return 8;
		case 52:
			return 16;
		case 53:
			return 32;
		case 54:
			return 64;
		case 55:
			return 128;
		case 56:
			return 256;
		case 57:
			return 512;
		default:
			return 0;
		}
	}

	/**
	 * Closes the current resource stream and resets its position.
	 */
	private static void closeResourceStream() {
		try {
			resourceStream.close();
		} catch (Exception e) {
		}
		resourceStream = null;
		resourcePos = 0;
	}

	/** Reads entry {@code index} from a packed string table. */
	private static String readString(byte[] data, int index) {
		// With no data, returns the already loaded strings. Header width w from byte 0 sizes the
		// count at bytes 1 to w and each offset entry at 3 + index * w. Texts start after 3 +
		// count * w bytes and end at a zero byte. Example: with w 2, index 5 reads its offset from
		// bytes 13 and 14.
		if (data == null) {
			return strings[index];
		}
		byte widthFieldLen = data[0];
		int itemCount = 0;
		for (int i = 0; i < widthFieldLen; i++) {
			itemCount = (itemCount << 8) + (data[i + 1] & 0xff);
		}
		int offset = 0;
		for (int i = 0; i < widthFieldLen; i++) {
			offset = (offset << 8) + (data[i + 3 + index * widthFieldLen] & 0xff);
		}
		int begin;
		int end;
		for (end = begin = offset + (itemCount * widthFieldLen + 3); data[end] != 0; end++) {
		}
		String text = null;
		try {
			char[] chars = new char[end - begin];
			for (int i = 0; i < end - begin; i++) {
				// Each byte becomes one char as it stands.
				chars[i] = (char) (data[begin + i] & 0xff);
			}
			text = new String(chars);
		} catch (Exception e) {
		}
		return text;
	}

	/**
	 * sub1 must occur in s, since indexOf returns -1 otherwise and substring then throws.
	 */
	public static String replaceFirst(String s, String sub1, String sub2) {
		int n;
		n = s.indexOf(sub1);
		return s.substring(0, n) + sub2 + s.substring(n + sub1.length());
	}

	/**
	 * Loads one entry from its packed resource file. The file of the current
	 * set is read into memory and the entry is read at its offset.
	 */
	public static byte[] loadResource(int resId, boolean end) {
		// The first switch maps the entry to its file, the second gives its offset inside that
		// file and the third its length. Offsets within a file are cumulative: entry 3 starts at
		// 8668, entry 2's start of 0 plus its length of 8668.
		int set;
		switch (resId) {
		case 0:
			set = 0;
			break;
		case 1:
			set = 1;
			break;
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
			set = 2;
			break;
		case 23:
		case 24:
		case 25:
			set = 3;
			break;
		case 26:
		case 27:
		case 28:
			set = 4;
			break;
		case 29:
		case 30:
		case 31:
		case 32:
		case 33:
		case 34:
		case 35:
		case 36:
			set = 5;
			break;
		case 37:
		case 38:
			set = 6;
			break;
		case 39:
		case 40:
			set = 7;
			break;
		case 41:
			set = 8;
			break;
		case 42:
		case 43:
			set = 9;
			break;
		case 44:
		case 45:
		case 46:
		case 47:
			set = 10;
			break;
		case 48:
		case 49:
		case 50:
			set = 11;
			break;
		case 51:
		case 52:
		case 53:
		case 54:
		case 55:
		case 56:
			set = 12;
			break;
		case 57:
		case 58:
		case 59:
			set = 13;
			break;
		case 60:
			set = 14;
			break;
		case 61:
			set = 15;
			break;
		case 62:
		case 63:
		case 64:
		case 65:
		case 66:
		case 67:
		case 68:
			set = 16;
			break;
		case 69:
		case 70:
		case 71:
			set = 17;
			break;
		case 72:
		case 73:
			set = 18;
			break;
		case 74:
		case 75:
			set = 19;
			break;
		case 76:
			set = 20;
			break;
		case 77:
			set = 21;
			break;
		case 78:
			set = 22;
			break;
		case 79:
			set = 23;
			break;
		case 80:
		case 81:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 88:
		case 89:
		case 90:
		case 91:
		case 92:
		case 93:
		case 94:
		case 95:
		case 96:
		case 97:
		case 98:
		case 99:
		case 100:
		case 101:
		case 102:
		case 103:
			set = 24;
			break;
		default:
			set = -1;
			break;
		}

		// offset of the entry inside its file
		int dataStart;
		switch (resId) {
		case 0: dataStart = 0; break;
		case 1: dataStart = 0; break;
		case 2: dataStart = 0; break;
		case 3: dataStart = 8668; break;
		case 4: dataStart = 19876; break;
		case 5: dataStart = 28782; break;
		case 6: dataStart = 30824; break;
		case 7: dataStart = 44087; break;
		case 8: dataStart = 67034; break;
		case 9: dataStart = 112055; break;
		case 10: dataStart = 124447; break;
		case 11: dataStart = 148958; break;
		case 12: dataStart = 153488; break;
		case 13: dataStart = 153723; break;
		case 14: dataStart = 158936; break;
		case 15: dataStart = 161518; break;
		case 16: dataStart = 215368; break;
		case 17: dataStart = 217579; break;
		case 18: dataStart = 218081; break;
		case 19: dataStart = 219083; break;
		case 20: dataStart = 221253; break;
		case 21: dataStart = 224179; break;
		case 22: dataStart = 227407; break;
		case 23: dataStart = 0; break;
		case 24: dataStart = 75107; break;
		case 25: dataStart = 81189; break;
		case 26: dataStart = 0; break;
		case 27: dataStart = 14418; break;
		case 28: dataStart = 14824; break;
		case 29: dataStart = 0; break;
		case 30: dataStart = 6426; break;
		case 31: dataStart = 14808; break;
		case 32: dataStart = 25864; break;
		case 33: dataStart = 32879; break;
		case 34: dataStart = 40125; break;
		case 35: dataStart = 47871; break;
		case 36: dataStart = 59926; break;
		case 37: dataStart = 0; break;
		case 38: dataStart = 2286; break;
		case 39: dataStart = 0; break;
		case 40: dataStart = 57377; break;
		case 41: dataStart = 0; break;
		case 42: dataStart = 0; break;
		case 43: dataStart = 9327; break;
		case 44: dataStart = 0; break;
		case 45: dataStart = 30449; break;
		case 46: dataStart = 43036; break;
		case 47: dataStart = 52342; break;
		case 48: dataStart = 0; break;
		case 49: dataStart = 1354; break;
		case 50: dataStart = 35260; break;
		case 51: dataStart = 0; break;
		case 52: dataStart = 9310; break;
		case 53: dataStart = 10802; break;
		case 54: dataStart = 33384; break;
		case 55: dataStart = 55978; break;
		case 56: dataStart = 57927; break;
		case 57: dataStart = 0; break;
		case 58: dataStart = 41400; break;
		case 59: dataStart = 46748; break;
		case 60: dataStart = 0; break;
		case 61: dataStart = 0; break;
		case 62: dataStart = 0; break;
		case 63: dataStart = 30262; break;
		case 64: dataStart = 63420; break;
		case 65: dataStart = 97381; break;
		case 66: dataStart = 129219; break;
		case 67: dataStart = 163101; break;
		case 68: dataStart = 195791; break;
		case 69: dataStart = 0; break;
		case 70: dataStart = 47723; break;
		case 71: dataStart = 94910; break;
		case 72: dataStart = 0; break;
		case 73: dataStart = 4529; break;
		case 74: dataStart = 0; break;
		case 75: dataStart = 5480; break;
		case 76: dataStart = 0; break;
		case 77: dataStart = 0; break;
		case 78: dataStart = 0; break;
		case 79: dataStart = 0; break;
		case 80: dataStart = 0; break;
		case 81: dataStart = 849; break;
		case 82: dataStart = 1454; break;
		case 83: dataStart = 1751; break;
		case 84: dataStart = 1892; break;
		case 85: dataStart = 2134; break;
		case 86: dataStart = 2311; break;
		case 87: dataStart = 2495; break;
		case 88: dataStart = 2700; break;
		case 89: dataStart = 2879; break;
		case 90: dataStart = 3022; break;
		case 91: dataStart = 3314; break;
		case 92: dataStart = 3653; break;
		case 93: dataStart = 4050; break;
		case 94: dataStart = 4269; break;
		case 95: dataStart = 4488; break;
		case 96: dataStart = 4731; break;
		case 97: dataStart = 4848; break;
		case 98: dataStart = 5114; break;
		case 99: dataStart = 5374; break;
		case 100: dataStart = 5614; break;
		case 101: dataStart = 5926; break;
		case 102: dataStart = 6624; break;
		case 103: dataStart = 6900; break;
		default: dataStart = -1; break;
		}

		// length of the entry
		int dataLen;
		switch (resId) {
		case 0: dataLen = 2541; break;
		case 1: dataLen = 30003; break;
		case 2: dataLen = 8668; break;
		case 3: dataLen = 11208; break;
		case 4: dataLen = 8906; break;
		case 5: dataLen = 2042; break;
		case 6: dataLen = 13263; break;
		case 7: dataLen = 22947; break;
		case 8: dataLen = 45021; break;
		case 9: dataLen = 12392; break;
		case 10: dataLen = 24511; break;
		case 11: dataLen = 4530; break;
		case 12: dataLen = 235; break;
		case 13: dataLen = 5213; break;
		case 14: dataLen = 2582; break;
		case 15: dataLen = 53850; break;
		case 16: dataLen = 2211; break;
		case 17: dataLen = 502; break;
		case 18: dataLen = 1002; break;
		case 19: dataLen = 2170; break;
		case 20: dataLen = 2926; break;
		case 21: dataLen = 3228; break;
		case 22: dataLen = 57654; break;
		case 23: dataLen = 75107; break;
		case 24: dataLen = 6082; break;
		case 25: dataLen = 564; break;
		case 26: dataLen = 14418; break;
		case 27: dataLen = 406; break;
		case 28: dataLen = 9134; break;
		case 29: dataLen = 6426; break;
		case 30: dataLen = 8382; break;
		case 31: dataLen = 11056; break;
		case 32: dataLen = 7015; break;
		case 33: dataLen = 7246; break;
		case 34: dataLen = 7746; break;
		case 35: dataLen = 12055; break;
		case 36: dataLen = 6535; break;
		case 37: dataLen = 2286; break;
		case 38: dataLen = 8086; break;
		case 39: dataLen = 57377; break;
		case 40: dataLen = 20967; break;
		case 41: dataLen = 6077; break;
		case 42: dataLen = 9327; break;
		case 43: dataLen = 1598; break;
		case 44: dataLen = 30449; break;
		case 45: dataLen = 12587; break;
		case 46: dataLen = 9306; break;
		case 47: dataLen = 1598; break;
		case 48: dataLen = 1354; break;
		case 49: dataLen = 33906; break;
		case 50: dataLen = 1598; break;
		case 51: dataLen = 9310; break;
		case 52: dataLen = 1492; break;
		case 53: dataLen = 22582; break;
		case 54: dataLen = 22594; break;
		case 55: dataLen = 1949; break;
		case 56: dataLen = 1598; break;
		case 57: dataLen = 41400; break;
		case 58: dataLen = 5348; break;
		case 59: dataLen = 16594; break;
		case 60: dataLen = 9670; break;
		case 61: dataLen = 12330; break;
		case 62: dataLen = 30262; break;
		case 63: dataLen = 33158; break;
		case 64: dataLen = 33961; break;
		case 65: dataLen = 31838; break;
		case 66: dataLen = 33882; break;
		case 67: dataLen = 32690; break;
		case 68: dataLen = 32256; break;
		case 69: dataLen = 47723; break;
		case 70: dataLen = 47187; break;
		case 71: dataLen = 28941; break;
		case 72: dataLen = 4529; break;
		case 73: dataLen = 5387; break;
		case 74: dataLen = 5480; break;
		case 75: dataLen = 1288; break;
		case 76: dataLen = 17013; break;
		case 77: dataLen = 6868; break;
		case 78: dataLen = 778; break;
		case 79: dataLen = 1710; break;
		case 80: dataLen = 849; break;
		case 81: dataLen = 605; break;
		case 82: dataLen = 297; break;
		case 83: dataLen = 141; break;
		case 84: dataLen = 242; break;
		case 85: dataLen = 177; break;
		case 86: dataLen = 184; break;
		case 87: dataLen = 205; break;
		case 88: dataLen = 179; break;
		case 89: dataLen = 143; break;
		case 90: dataLen = 292; break;
		case 91: dataLen = 339; break;
		case 92: dataLen = 397; break;
		case 93: dataLen = 219; break;
		case 94: dataLen = 219; break;
		case 95: dataLen = 243; break;
		case 96: dataLen = 117; break;
		case 97: dataLen = 266; break;
		case 98: dataLen = 260; break;
		case 99: dataLen = 240; break;
		case 100: dataLen = 312; break;
		case 101: dataLen = 698; break;
		case 102: dataLen = 276; break;
		case 103: dataLen = 1257; break;
		default: dataLen = -1; break;
		}

		// only reload the file if the requested set is a different one
		if (resourceSet != set) {
			if (resourceStream != null) {
				closeResourceStream();
			}
			resourceSet = set;
		}

		// A new stream reads the whole file into a byte array, serves it from memory and marks
		// position 0.
		if (resourceStream == null) {
			try {
				Class owner = GameScreen.instance.getClass();
				StringBuffer path = new StringBuffer().append("/");
				String name;
				switch (set) {
				case 0:
					name = "ONLINE";
					break;
				case 1:
					name = "SPRITES_GAMELOFT";
					break;
				case 2:
					name = "SPRITES_COMMON";
					break;
				case 3:
					name = "SPRITES_BG";
					break;
				case 4:
					name = "SPRITES_MENU";
					break;
				case 5:
					name = "MUSICS";
					break;
				case 6:
					name = "SPRITES_COUNTDOWN";
					break;
				case 7:
					name = "SPRITES_FACES";
					break;
				case 8:
					name = "SPRITES_COMBINE";
					break;
				case 9:
					name = "SPRITES_MATCHES";
					break;
				case 10:
					name = "SPRITES_BUBBLES";
					break;
				case 11:
					name = "SPRITES_PITSTOP";
					break;
				case 12:
					name = "SPRITES_CASINO";
					break;
				case 13:
					name = "SPRITES_FRACTIONS";
					break;
				case 14:
					name = "SPRITES_YESORNO";
					break;
				case 15:
					name = "SPRITES_SHAKERS";
					break;
				case 16:
					name = "STRINGS";
					break;
				case 17:
					name = "SPRITES_INTRO";
					break;
				case 18:
					name = "SPRITES_GRADE";
					break;
				case 19:
					name = "SPRITES_STRESS";
					break;
				case 20:
					name = "SPRITES_NUMBERS";
					break;
				case 21:
					name = "SPRITES_ESCAPE";
					break;
				case 22:
					name = "BALANCEDB";
					break;
				case 23:
					name = "COMMON_DATA";
					break;
				case 24:
					name = "COMMON_GAMESOUNDS";
					break;
				default:
					name = "";
					break;
				}
				byte[] data = new byte[(resourceStream = owner
						.getResourceAsStream(GameScreen.resourcePath(path.append(name).toString()))).available()];
				resourceStream.read(data);
				resourceStream.close();
				System.gc();
				resourceStream = new ByteArrayInputStream(data);
				System.gc();
			} catch (Exception e) {
			}
			resourceStream.mark(0);
			resourcePos = 0;
		}

		int skip;
		// The skip distance is dataStart minus resourcePos, which is 0 for a freshly opened
		// stream. skip may move fewer bytes than asked, so it repeats with the rest. The method
		// returns null when the entry lies before the current position or reading fails.
		if ((skip = dataStart - resourcePos) >= 0) {
			try {
				long n = resourceStream.skip(skip);
				while (n < skip) {
					skip = (int) (skip - n);
					n = resourceStream.skip(skip);
				}
				byte[] data = new byte[dataLen];
				resourceStream.read(data, 0, dataLen);
				// end closes the stream; otherwise the position moves past the entry. Example:
				// resId 24 reads 6082 bytes at offset 75107 of file set 3.
				if (end) {
					closeResourceStream();
				} else {
					resourcePos += skip + dataLen;
				}
				resourceStream = null;
				return data;
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}
}

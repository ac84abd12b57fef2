/*
 * Runs five puzzle mini-games on a 240x432 screen, one per public handleStateNN method, each
 * called with an event code: 0 loads difficulty tables from /levels.dat and starts a round, 1
 * advances one frame of a stage machine kept in GameCanvas.gameStage and GameCanvas.nextStep, 2
 * draws the current stage, and 3 removes touch areas and drops loaded data. Every game turns
 * GameCanvas.betValue into difficulty values by interpolating byte or short tables with
 * levelValue, builds a puzzle in stage 3, waits for an answer, shows a right or wrong panel
 * through DrawHitPanel and then returns to stage 3. The games share this class's static fields and
 * GameCanvas.scratchTable, which each event 0 reallocates at its own size, so event 0 must come
 * before the other events and the games cannot run side by side. The touch-area helpers take a
 * boolean: false registers areas and true removes them, using the same ids that the input code
 * later reads back.
 */
package app.puzzle;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PuzzleScreen {
	/**
	 * Tick counter shared by handleState16, handleState17 and handleState18; setNextStateTimed
	 * sets it to -1 so the increment at the start of the next tick lands on 0, and drawStatusLine
	 * alternates highlight styles on its lowest bit.
	 */
	private static long elapsedTicks = 0L;

	private static byte[] levelTableA;
	/**
	 * Index into gridCells of the option that equals the hidden tile row in handleState15.
	 */
	private static int solutionIndex;
	/**
	 * Holds the correct block index for highlighting in handleState18, but the expected typed
	 * number in handleState17.
	 */
	private static int lastChoice = 0;
	/**
	 * Digits typed in handleState17, at most two; reset only to the literal empty string.
	 */
	private static String inputText = "";
	/**
	 * System time of the last typed digit; the answer is judged once 500 ms pass after it.
	 */
	private static long inputTime = 0L;
	private static byte[] levelBytesA;
	private static byte[] levelBytesB;
	private static byte[] levelBytesC;
	private static byte[] levelBytesD;
	private static byte[] levelBytesE;
	/**
	 * Ticks spent in the current handleState15 stage; setNextState sets it to -1.
	 */
	private static int stateTicks = 0;
	/**
	 * Tile rows of handleState15, four cells each, where a cell is -1 for empty or a sprite frame
	 * from cellIndex.
	 */
	private static int[][] tileRows;
	/**
	 * Linking sprite between each pair of adjacent tile rows, so one fewer than tileRows: 14 for
	 * one link, 13 for at most one other, 12 for the rest.
	 */
	private static int[] rowTypes;
	/**
	 * Tile row drawn as frame 15 instead of its tiles and copied into every option.
	 */
	private static int highlightedRow;
	private static int gridSize;
	private static int[][] gridCells;
	/**
	 * Extra downward drop in pixels of the wrong options after a miss.
	 */
	private static int bonusOffset;
	/**
	 * Number of tile variants per column that cellIndex picks from.
	 */
	private static int maxIndex;
	private static int[][][] levelSpecs;
	private static byte[] paramsA;
	private static byte[] paramsB;
	private static byte[] paramsC;
	private static byte[] paramsD;
	private static byte[] paramsE;
	private static byte[] paramsF;
	private static byte[] paramsG;
	private static int[] palette;
	/**
	 * Colour runs of the handleState16 grid, each packed as size << 8 | palette index; the first
	 * pieceCount entries are valid.
	 */
	private static int[] pieces;
	private static int pieceCount;
	/**
	 * Sum of the run sizes, equal to the grid area once stage 3 has split it.
	 */
	private static int totalCells;
	private static int levelIndex;
	/**
	 * Chosen grid shape as {columns, rows}.
	 */
	private static int[] currentSpec;
	private static int targetArea;
	private static int answerIndex;
	/**
	 * Card position that holds the true fraction.
	 */
	private static int firstIndex;
	/**
	 * Candidate numerator and denominator of a card; reduceRatio and isNewPair change them in
	 * place.
	 */
	private static int numA;
	private static int numB;
	/**
	 * True fraction: the answer run's size over the grid area.
	 */
	private static int startNum;
	private static int startTotal;
	private static int maxTotal;
	private static byte tierA;
	private static byte cellCount;
	/**
	 * How many wrong cards keep the true numerator, then how many keep the true denominator; both
	 * are counted down while cards are made.
	 */
	private static byte extraPairs;
	private static byte extraPairsB;

	/**
	 * Rate multiplier in thousandths applied every tick in handleState18, so 62 moves a block by
	 * 0.062 of its stored speed.
	 */
	private static int speedFactor;
	private static int minTiles;
	private static int offsetA;
	private static int offsetB;
	private static int rangeMax;
	/**
	 * Base vertical acceleration in 16.16 fixed point; the default is 64 << 16.
	 */
	private static int baseValue;
	private static int rangeValue;
	private static int correctIndex;
	private static int wrongIndex;
	private static byte[] rawDataB;
	private static byte[] rawDataC;
	private static byte[] rawDataD;
	private static byte[] rawDataE;
	/**
	 * 16.16 copies of the short table read in event 0 of handleState18.
	 */
	private static int[] scaledValues;
	private static short[] speedTable;
	/**
	 * Every block's jump arc in whole pixel rows, one after another; block i owns entries
	 * startTable[i] through endTable[i], and the last of these is the apex.
	 */
	private static short[] positionTable;
	private static short[] startTable;
	private static short[] endTable;
	/**
	 * Block picked this round, or -1 while none is; a further pick is ignored until stage 3 resets
	 * it.
	 */
	private static int activeIndex;
	/**
	 * Drive the one-by-one removal of the other blocks after a pick.
	 */
	private static boolean pendingFlag;
	private static int tickCounter;
	private static int chosenIndex;
	/**
	 * Question asked in handleState18, 0 to 8; it decides how correctIndex is chosen and which
	 * prompt is shown.
	 */
	private static int modeIndex;
	static boolean levelCleared;
	/** Set when the canvas is shown again. */
	static boolean resumed;
	/**
	 * handleState17 tuning: range of waves per round, range of items per wave, how many item codes
	 * a wave draws from, the phase 1 wait limit and the pixels moved per tick.
	 */
	private static int minCount;
	private static int maxCount;
	private static int minSpeed;
	private static int maxSpeed;
	private static int spanCount;
	private static int threshold;
	private static int stepSize;
	private static byte[] rawDataF;
	private static byte[] rawDataG;
	private static byte[] rawDataH;
	private static byte[] rawDataI;
	private static byte[] rawDataJ;
	private static short[] timeTable;
	private static short[] delayTable;
	private static byte[] rawDataK;
	private static byte[] groupDataA;
	private static byte[] groupDataB;
	private static byte[] groupDataC;
	private static int stepCounter;
	/**
	 * Three digit rows of handleState19; groupIndex marks the one whose digits are shown shuffled.
	 */
	private static int[][] groups;
	private static int groupIndex;
	private static int[] shuffled;
	/**
	 * Position in shuffled of the digit on show, and the ticks left before the next one.
	 */
	private static int cursor;
	private static int blinkTimer;
	private static int idleTicks;
	private static int labelX;
	private static int cardCount;
	/**
	 * Parallel arrays of up to ten cards: type 1 shows a text label, type 3 a fraction packed as
	 * numerator << 8 | denominator.
	 */
	private static Object[] cardLabels;
	private static int[] cardTypes;
	private static long[] cardValues;
	private static Layout currentStyle;
	private static int currentColor;
	private static Layout normalStyle;
	private static int normalColor;
	private static Layout selectedStyle;
	private static int selectedColor;
	/**
	 * 0 draws no arrows, 1 draws arrows above and below the selected card, 2 draws them at both
	 * ends of the row.
	 */
	private static int arrowMode;
	private static int cardWidth;
	private static int cardHeight;
	private static int cardGap;
	private static int cardY;
	private static int startX;
	private static int colorA;
	private static int colorB;
	private static int colorC;
	private static int colorD;
	private static int offsetY;
	private static int animTick;
	private static int selectedCard;
	private static int lastSelected;
	/**
	 * 0 centres the card row; 1 starts it at startX.
	 */
	private static int alignMode;

	static {
		// Grid shapes per handleState16 level as {columns, rows}, each list in rising area (for
		// example {4, 3} gives 12), which the largest-fit search in stage 3 relies on.
		levelSpecs = new int[][][] { { { 2, 1 }, { 3, 1 }, { 2, 2 }, { 5, 1 }, { 3, 2 }, { 4, 2 }, { 3, 3 }, { 5, 2 },
				{ 4, 3 }, { 7, 2 }, { 5, 3 }, { 4, 4 }, { 9, 2 }, { 10, 2 } }, { { 2, 1 }, { 4, 1 }, { 8, 1 },
				{ 16, 1 } }, { { 4, 1 }, { 16, 1 } } };
		// Six RGB values used as piece colours; paletteIndexOf maps each to a sprite style and the
		// prompt maps each to a name string.
		palette = new int[] { 16711680, 65280, 255, 16776960, 16711935, 16744448 };

		// Defaults for handleState18; stage 3 overwrites minTiles through rangeValue from the
		// level tables before they are used.
		speedFactor = 62;
		minTiles = 2;
		offsetA = 20;
		offsetB = 10;
		rangeMax = 80;
		baseValue = 4194304;
		rangeValue = 10;
		correctIndex = -1;
		wrongIndex = -1;
		// startTable and endTable have room for nine blocks, matching the nine-slot strides of
		// scratchTable in handleState18.
		positionTable = new short[189];
		startTable = new short[9];
		endTable = new short[9];
		activeIndex = -1;
		pendingFlag = false;
		tickCounter = 0;
		chosenIndex = -1;

		levelCleared = false;
		minCount = 2;
		maxCount = 3;
		minSpeed = 3;
		maxSpeed = 4;
		spanCount = 2;
		threshold = 500;
		stepSize = 8;
		stepCounter = 0;

		int[] shifts = new int[] { 26573, 14624, 7719, 3973, 2017, 1016, 510, 256, 128, 64, 32, 16, 8, 4, 2, 1, 0,
				0, 0 };
		int[] magics = new int[] { 0, 45426, 90852, 136278, 181704, 227130, 272557, 317983, 363409, 408835, 454261,
				499687, 545113, 590539, 635965, 681391, 726817 };
		// The card arrays hold ten entries, so the card count read from the level table must not
		// exceed 10.
		cardLabels = new Object[10];
		cardTypes = new int[10];
		cardValues = new long[10];
		cardWidth = 0;
		cardHeight = 0;
		cardGap = 0;
		cardY = 0;
		startX = 0;
		colorA = 0;
		colorB = 0;
		colorC = 0;
		colorD = 0;
		animTick = 0;
		selectedCard = 0;
		lastSelected = 0;
		alignMode = 1;
	}

	/**
	 * Maps value linearly from [inMin, inMax] onto [outMin, outMax] with truncating long division,
	 * for example 15 in [10, 20] to [2, 4] gives 2 + 5 * 2 / 10 = 3. The swap only orders the
	 * bounds for the range check; the formula uses the bounds as passed, so a reversed input range
	 * still maps correctly. A value outside the range, or an empty range, throws.
	 */
	private static long interpolate(long value, long inMin, long inMax, long outMin, long outMax) {
		long tmp_inMin = inMin;
		long tmp_inMax = inMax;
		if (inMin > inMax) {
			tmp_inMax = inMin;
			tmp_inMin = inMax;
		}

		if (value < tmp_inMin || value > tmp_inMax || tmp_inMin == tmp_inMax) {
			throw new RuntimeException("Invalid Arguments: " + "Value " + value + " in [" + inMin + "," + inMax
					+ "], to [" + outMin + "," + outMax + "]");
		} else {
			long value2 = outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
			return value2;
		}
	}

	/**
	 * Piecewise-linear lookup: levels holds ascending breakpoints and outs the value at each. With
	 * levels {1, 50, 100} and outs {2, 6, 10}, level 25 stops at i = 1 and gives 2 + 24 * 4 / 49 =
	 * 3, level 50 stops at i = 2 and gives 6, and level 100 or more returns the last out. The
	 * result is cast to byte.
	 */
	private static byte levelValue(byte level, byte[] levels, byte[] outs) {
		if (levels.length != outs.length) {
			throw new RuntimeException("Invalid Arguments");
		}

		if (level < levels[0]) {
			throw new RuntimeException("First Level lower than specified level: " + levels[0] + " < " + level);
		}

		int i;
		// i ends on the first breakpoint above level; it cannot stay 0, because a level below
		// levels[0] has already thrown.
		for (i = 0; i < levels.length; ++i) {
			if (levels[i] > level) {
				break;
			}
		}

		if (i == levels.length) {
			return outs[i - 1];
		} else {
			return (byte) interpolate(level, levels[i - 1], levels[i], outs[i - 1], outs[i]);
		}
	}

	/**
	 * Same lookup as levelValue with short outputs, for tables whose values do not fit a byte.
	 */
	private static short levelValueShort(byte level, byte[] levels, short[] outs) {
		if (levels.length != outs.length) {
			throw new RuntimeException("Invalid Arguments");
		}

		if (level < levels[0]) {
			throw new RuntimeException("First Level lower than specified level: " + levels[0] + " < " + level);
		}

		int i;
		for (i = 0; i < levels.length; ++i) {
			if (levels[i] > level) {
				break;
			}
		}

		if (i == levels.length) {
			return outs[i - 1];
		} else {
			return (short) interpolate(level, levels[i - 1], levels[i], outs[i - 1], outs[i]);
		}
	}

	/**
	 * Draws a 41-pixel-high button face of width w at (x, y): below tier 6 the style is the tier,
	 * or tier + 6 when pressed; from tier 6 up it is 0 or 6; locked uses 5. The sprite is drawn
	 * centred at x + 120 and clipped to the cell, so the cell shows a slice of it; the clip then
	 * returns to the whole 240x432 screen and a two-pixel frame is drawn.
	 */
	public static void drawCell(int x, int y, int w, boolean pressed, boolean locked, boolean interactive) {
		if (GameCanvas.tier < 6) {
			GameCanvas.group1Sprites[15].setStyle((locked ? 5 : (pressed ? (GameCanvas.tier + 6) : GameCanvas.tier)));
		} else {
			GameCanvas.group1Sprites[15].setStyle((locked ? 5 : (pressed ? 6 : 0)));
		}

		Graphics g = GameCanvas.graphics;
		g.getClipX();
		g.getClipY();
		g.getClipWidth();
		g.getClipHeight();
		g.setClip(x, y, w, 41);
		GameCanvas.group1Sprites[15].draw(g, 0, x + 120, y, 0, 0, 0);
		g.setClip(0, 0, 240, 432);

		GameCanvas.drawFrameRect(x, y, w, 41, 2, 15658734);
	}

	/**
	 * Draws the ten digit keys at the positions and ids drawAnswerPanel registers: 0 at (196, 319)
	 * and 1 to 9 in a 3x3 grid from (52, 221), 48 pixels apart across and 49 down. The key whose
	 * id equals hi is drawn pressed and one pixel right and down; -1 marks none.
	 */
	private static void drawDigitPad(int x, int y, int w, boolean g, int hi) {
		GameCanvas.group1Sprites[7].setStyle(3);

		drawCell(196 + (hi == 0 ? 1 : 0), 319 + (hi == 0 ? 1 : 0), 40, hi == 0, false, true);
		GameCanvas.group1Sprites[7].drawText(GameCanvas.graphics, "0", 216, 339, 3);

		for (int row = 0; row < 3; ++row) {
			for (int col = 0; col < 3; ++col) {
				drawCell(52 + col * 48 + (hi == 1 + row * 3 + col ? 1 : 0),
						221 + row * 49 + (hi == 1 + row * 3 + col ? 1 : 0), 40, hi == 1 + row * 3 + col, false, true);

				GameCanvas.group1Sprites[7].drawText(GameCanvas.graphics, new StringBuffer().append("").append(1 + row * 3 + col)
						.toString(), 52 + col * 48 + 20, 221 + row * 49 + 20, 3);
			}
		}
	}

	/**
	 * Returns count distinct values from [start, end) in random order, or null when the range
	 * holds fewer than count values. Each value gets a random key from 0 to 999 and the values are
	 * sorted by key; count == end - start yields a full permutation.
	 */
	private static int[] shuffledRange(int start, int end, int count) {
		int n = end - start;
		if (n < count) {
			return null;
		}

		int[] order = new int[n];
		int[] remaining = new int[n];
		int k = 0;

		for (int i = start; i < end; ++i) {
			order[k] = i;
			remaining[k] = (GameCanvas.random.nextInt() & 0x7fffffff) % 1000;
			++k;
		}

		// sort the values by their random keys, one swap per pass
		boolean sorted;
		// The loop ends on a pass that swaps nothing. Equal keys are never swapped, so ties keep
		// ascending order.
		do {
			sorted = true;

			for (int i = 0; i < n - 1; ++i) {
				int tmp;
				if (remaining[i] > remaining[i + 1]) {
					tmp = order[i];
					order[i] = order[i + 1];
					order[i + 1] = tmp;

					tmp = remaining[i];
					remaining[i] = remaining[i + 1];
					remaining[i + 1] = tmp;
					sorted = false;
					break;
				}
			}
		} while (!sorted);

		int[] shuffled = new int[count];

		for (int i = 0; i < count; ++i) {
			shuffled[i] = order[i];
		}

		return shuffled;
	}

	/**
	 * Fills a rectangle in the given colour and restores the previous colour. The colour is read
	 * from GameCanvas.graphics, so g is expected to be that same object.
	 */
	static void fillRectColor(Graphics g, int color, int x, int y, int w, int h, int unused) {
		int prev = GameCanvas.graphics.getColor();
		g.setColor(color);
		g.fillRect(x, y, w, h);
		g.setColor(prev);
	}

	/**
	 * Ignores x and w and fills the whole 240-pixel width; the colour is restored the same way as
	 * in fillRectColor.
	 */
	private static void fillRowColor(Graphics g, int color, int x, int y, int w, int h) {
		int prev = GameCanvas.graphics.getColor();
		g.setColor(color);
		g.fillRect(0, y, 240, h);
		g.setColor(prev);
	}

	/**
	 * Fills a full-width strip of height h centred on y in the tier's colour, then, when text is
	 * given, draws it boxed and centred at (120, y).
	 */
	private static void drawBanner(String text, int y, int h) {
		int color = GameCanvas.tabColorA[GameCanvas.tier];

		fillRowColor(GameCanvas.graphics, color, 0, y - h / 2, 240, h);

		if (text != null) {
			GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, text, 120, y, 216, 412, 3, true);
		}
	}

	/**
	 * Touch areas for handleState15's options: false registers a 60x60 area per option, centred on
	 * the x positions drawBoard uses and spanning y 294 to 354, with the option index as id; true
	 * removes ids 0 to gridCells.length - 1, or none when gridCells is null.
	 */
	private static void drawButtons(boolean all) {
		int count;
		int i;
		int x;
		if (all) {
			count = gridCells == null ? 0 : gridCells.length;

			for (i = 0; i < count; ++i) {
				GameCanvas.removeTouchArea(i);
			}
		} else {
			// Centres are 60 pixels apart around x 120; with three options the first is at 120 -
			// 60 = 60, giving 60, 120 and 180.
			x = 120 - 60 * (gridCells.length - 1) / 2;
			count = gridCells.length;

			for (i = 0; i < count; ++i) {
				GameCanvas.addTouchArea(x - 30, 294, 60, 60, i);
				x += 60;
			}
		}
	}

	/**
	 * The next event 1 copies nextStep into gameStage and increments stateTicks, so the new stage
	 * counts from 0.
	 */
	private static void setNextState(int state) {
		GameCanvas.nextStep = state;
		stateTicks = -1;
	}

	/**
	 * Draws the tile rows left to right with linking sprites between them, then the options along
	 * the bottom, then the prompt banner at y 228.
	 */
	private static void drawBoard() {
		// Rows sit 64 pixels apart, 32 to the linking sprite and 32 on; with three rows the first
		// is centred at 120 - 65 = 55.
		int x = 120 - 65 * (tileRows.length - 1) / 2;

		int i;
		for (i = 0; i < tileRows.length; ++i) {
			// The hidden row shows frame 15 in every stage except 7, where a correct answer
			// reveals its tiles.
			if (i == highlightedRow && GameCanvas.gameStage != 7) {
				GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 15, x, 129, 0, 0, 0);
			} else {
				drawRow(tileRows[i], x, 129);
			}

			GameCanvas.graphics.setColor(11579568);
			GameCanvas.graphics.drawRect(x - 21, 108, 41, 41);

			x += 32;
			if (i < rowTypes.length) {
				GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, rowTypes[i], x, 129, 0, 0, 0);
			}

			x += 32;
		}

		x = 120 - 60 * (gridCells.length - 1) / 2;

		for (i = 0; i < gridCells.length; ++i) {
			int y = 324;
			int frame;
			// Focused options blink between frames 16 and 17 in a 20-frame cycle; in stage 7 the
			// solution shows frame 19 and the others frame 18.
			if ((i == GameCanvas.lastTouchId || i == GameCanvas.choiceIndex) && GameCanvas.gameStage != 8
					|| (i == solutionIndex && GameCanvas.gameStage == 7)) {
				if (GameCanvas.gameStage == 7) {
					frame = 19;
				} else {
					frame = GameCanvas.blinkFrame % 20 < 10 ? 16 : 17;
				}
			} else {
				frame = 18;
			}

			// After a miss only the solution keeps a frame, 17; the other options lose theirs and
			// their tiles are drawn lower by bonusOffset.
			if (GameCanvas.gameStage == 8) {
				if (i == solutionIndex) {
					frame = 17;
				} else {
					frame = -1;
					y += bonusOffset;
				}
			}

			if (frame != -1) {
				GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, frame, x, y, 0, 0, 0);
			}

			drawRow(gridCells[i], x, y);
			x += 60;
		}

		if (GameCanvas.gameStage == 8) {
			// bonusOffset grows to 180 percent with truncation on each drawn frame, 2, 3, 5, 9,
			// 16, 28, and stage 3 sets it back to 2.
			bonusOffset = bonusOffset * 180 / 100;
		}

		drawBanner(GameCanvas.strings[623], 228, 32);
	}

	/**
	 * Picks a random tile for column col: a draw k from randomRange(-1, maxIndex - 1) gives frame
	 * k * 4 + col, so each column has its own frames, e.g. k = 1 and col = 2 give 6. A draw of -1
	 * gives -4 + col, below zero for every col from 0 to 3, so it becomes -1, an empty cell.
	 */
	private static int cellIndex(int col) {
		int cell = (GameCanvas.randomRange(-1, maxIndex - 1) << 2) + col;
		if (cell < 0) {
			cell = -1;
		}

		return cell;
	}

	/**
	 * Draws the four cells of a tile row stacked at one point, skipping empty ones.
	 */
	private static void drawRow(int[] cells, int x, int y) {
		for (int i = 0; i < 4; ++i) {
			int cell;
			if ((cell = cells[i]) >= 0) {
				GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, cell, x, y, 0, 0, 0);
			}
		}
	}

	/**
	 * Tile-row puzzle: rows are joined by linking sprites, one row is hidden, and the player picks
	 * the option equal to it. Stage 3 builds a puzzle, stage 4 registers the option touch areas,
	 * stage 9 takes the pick and stages 7 and 8 pause before the next puzzle.
	 */
	public static void handleState15(int event) {
		if (event == 0) {
			// Slot 2 is the notice timer of stage 1 and slot 1 receives betValue * 9 / 100 for
			// each new puzzle.
			GameCanvas.scratchTable = new int[3];
			GameCanvas.startRound();

			try {
				levelBytesA = HitBox.readBytes("/levels.dat", 1666, 100);
				levelBytesB = HitBox.readBytes("/levels.dat", 1766, 100);
				levelBytesC = HitBox.readBytes("/levels.dat", 1866, 100);
				levelBytesD = HitBox.readBytes("/levels.dat", 1966, 100);
				levelBytesE = HitBox.readBytes("/levels.dat", 2066, 100);
			} catch (Exception e) {
				throw new RuntimeException("levels.dat not found");
			}

			GameCanvas.scratchTable[0] = 0;
			GameCanvas.chooseNextStep(2, 0);
			// Starting the notice timer at 3999, above the 1500 ms limit, makes the first visit to
			// stage 1 move on at once; once the round timer expires it is set to 0, so the notice
			// then waits 1500 ms or a key.
			GameCanvas.scratchTable[2] = 3999;
		}

		if (event == 1) {
			GameCanvas.gameStage = GameCanvas.nextStep;
			++stateTicks;
			// Every stage but the notice runs the round timer; when it expires the game jumps to
			// stage 1 and ends the round.
			if (GameCanvas.gameStage != 1) {
				if (GameCanvas.updateTimer(true)) {
					GameCanvas.nextStep = 1;
					GameCanvas.gameStage = 1;
					GameCanvas.scratchTable[2] = 0;
					GameCanvas.drawSlotsFrame(-5, -5);
					GameCanvas.finishRound();
				}

				GameCanvas.updateGame();
			}

			switch (GameCanvas.gameStage) {
			case 0:
				if (GameCanvas.updateResult()) {
					setNextState(2);
				}
				break;
			case 1:
				GameCanvas.scratchTable[2] += GameCanvas.frameMillis;
				if (GameCanvas.scratchTable[2] >= 1500 || (GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
					GameCanvas.advanceState();
				}
				break;
			case 2:
				if (GameCanvas.updateCountdown()) {
					setNextState(3);
				}
				break;
			case 3: {
				GameCanvas.scratchTable[1] = GameCanvas.betValue * 9 / 100;
				GameCanvas.lines = 0;
				// Difficulty values read at level betValue + 1: number of tile rows, whether a
				// second linking type is used, number of options and tile variants per column.
				byte rowCount = levelValue((byte) (GameCanvas.betValue + 1), levelBytesA, levelBytesB);
				GameCanvas.randomRange(0, 1);
				int flagB = levelValue((byte) (GameCanvas.betValue + 1), levelBytesA, levelBytesC) != 0 ? 1 : 0;
				gridSize = GameCanvas.randomRange(3, 4);
				gridSize = levelValue((byte) (GameCanvas.betValue + 1), levelBytesA, levelBytesD);
				maxIndex = 4;
				maxIndex = levelValue((byte) (GameCanvas.betValue + 1), levelBytesA, levelBytesE);

				int rowSize;
				tileRows = new int[rowCount][];
				for (rowSize = 0; rowSize < tileRows.length; ++rowSize) {
					tileRows[rowSize] = new int[4];
				}

				rowTypes = new int[rowCount - 1];

				for (rowSize = 0; rowSize < rowTypes.length; ++rowSize) {
					rowTypes[rowSize] = GameCanvas.randomRange(12, 14);
				}

				// The labelled outer loop restarts when an option comes out all empty; the inner
				// loop repeats when a tile row does.
				generate: while (true) {
					boolean redo = true;
					while (redo) {
						redo = false;
						// majorIndex is the link shown with sprite 14; when flagB is set the empty
						// loop draws a different minorIndex for sprite 13, so such a level needs
						// at least three rows, otherwise minorIndex stays -1 and the other links
						// use 12.
						int majorIndex = GameCanvas.randomRange(0, rowTypes.length - 1);
						int minorIndex;
						for (minorIndex = -1; flagB != 0 && (minorIndex < 0 || minorIndex == majorIndex); minorIndex = GameCanvas
								.randomRange(0, rowTypes.length - 1)) {
						}

						for (int rowIndex = 0; rowIndex < rowTypes.length; ++rowIndex) {
							int rowType;
							if (rowIndex == majorIndex) {
								rowType = 14;
							} else if (rowIndex == minorIndex) {
								rowType = 13;
							} else {
								rowType = 12;
							}

							rowTypes[rowIndex] = rowType;
						}

						int[] majorRow = new int[4];

						for (int i = 0; i < 4; ++i) {
							majorRow[i] = cellIndex(i);
						}

						// Row 0 starts as a fresh random row; each link rewrites both the row
						// above and the row below it, so a row can be changed again by the next
						// link.
						System.arraycopy(majorRow, 0, tileRows[0], 0, 4);

						// Links work per column from a copy of the upper row: sprite 12 moves a
						// filled cell into exactly one of the two rows at random and keeps empty
						// cells empty; sprite 13 keeps a filled cell above and empties it below,
						// and fills an empty cell with one new tile in both rows or leaves both
						// empty; at the sprite 14 link the lower row becomes a copy of the first
						// random row.
						for (int row = 0; row < tileRows.length - 1; ++row) {
							if (row == majorIndex) {
								System.arraycopy(majorRow, 0, tileRows[row + 1], 0, 4);
							} else {
								int type = rowTypes[row];
								int[] dst0 = tileRows[row];
								int[] dst1 = tileRows[row + 1];
								int[] tmp = new int[4];
								System.arraycopy(dst0, 0, tmp, 0, 4);

								for (int col = 0; col < 4; ++col) {
									if (tmp[col] < 0) {
										if (type == 12) {
											dst0[col] = -1;
											dst1[col] = -1;
										} else if (type == 13) {
											if (GameCanvas.randomRange(0, 1) == 0) {
												int newIdx = cellIndex(col);
												dst0[col] = newIdx;
												dst1[col] = newIdx;
											} else {
												dst0[col] = -1;
												dst1[col] = -1;
											}
										} else {
											dst0[col] = tmp[col];
											dst1[col] = tmp[col];
										}
									} else if (type == 12) {
										if (GameCanvas.randomRange(0, 1) == 0) {
											dst0[col] = tmp[col];
											dst1[col] = -1;
										} else {
											dst0[col] = -1;
											dst1[col] = tmp[col];
										}
									} else if (type == 13) {
										dst0[col] = tmp[col];
										dst1[col] = -1;
									} else {
										dst0[col] = tmp[col];
										dst1[col] = tmp[col];
									}
								}
							}
						}

						// The hidden row is chosen after all links are applied, and every option
						// starts as a copy of it.
						highlightedRow = GameCanvas.randomRange(0, tileRows.length - 1);
						int[] displayRow = tileRows[highlightedRow];
						gridCells = new int[gridSize][];

						int i;
						for (i = 0; i < gridSize; ++i) {
							gridCells[i] = new int[4];
							System.arraycopy(displayRow, 0, gridCells[i], 0, 4);
						}

						// One random option keeps the row exactly; every other option changes one
						// random column to a different tile and is redrawn if it matches an
						// earlier option. A changed option always differs from the row, so it can
						// never equal the solution.
						solutionIndex = GameCanvas.randomRange(0, gridSize - 1);

						for (i = 0; i < gridSize; ++i) {
							if (i != solutionIndex) {
								boolean regen = true;

								while (regen) {
									int col = GameCanvas.randomRange(0, 3);

									int cell;
									while ((cell = cellIndex(col)) == displayRow[col]) {
									}

									gridCells[i][col] = cell;
									regen = false;

									for (int j = 0; j < i; ++j) {
										if (gridCells[i][0] == gridCells[j][0] && gridCells[i][1] == gridCells[j][1]
												&& gridCells[i][2] == gridCells[j][2]
												&& gridCells[i][3] == gridCells[j][3]) {
											regen = true;
											break;
										}
									}
								}
							}
						}

						// A tile row with all four cells empty sends the inner loop round again;
						// an all-empty option restarts the labelled loop.
						for (i = 0; i < tileRows.length; ++i) {
							if (tileRows[i][0] == -1 && tileRows[i][1] == -1 && tileRows[i][2] == -1
									&& tileRows[i][3] == -1) {
								redo = true;
								break;
							}
						}

						for (i = 0; i < gridSize; ++i) {
							if (gridCells[i][0] == -1 && gridCells[i][1] == -1 && gridCells[i][2] == -1
									&& gridCells[i][3] == -1) {
								continue generate;
							}
						}
					}

					// Focus starts on the middle option, index gridSize / 2.
					bonusOffset = 2;
					GameCanvas.choiceIndex = gridSize / 2;
					setNextState(4);
					break;
				}
				break;
			}
			case 4:
				// Stage 4 lasts one tick, registering the option touch areas before input starts.
				setNextState(9);
				drawButtons(false);
				break;
			case 7:
			case 8:
				if (GameCanvas.updateHitPause()) {
					setNextState(3);
				}
				break;
			case 9: {
				// The first getTouchedId marks the option under the finger as pressed; when a
				// second call returns an option id (anything but 12345 or 54321) focus moves there
				// and mask 262176 is passed to setKeys, so the pick is judged below in the same
				// tick. Id 54321 removes the option areas.
				int touched;
				if ((touched = GameCanvas.getTouchedId()) != -1) {
					GameCanvas.lastTouchId = touched;
					GameCanvas.choiceIndex = touched;
					GameCanvas.pressed = true;
				} else {
					GameCanvas.lastTouchId = -1;
					GameCanvas.pressed = false;
				}

				int key;
				if ((key = GameCanvas.getTouchedId()) != -1 && key != 12345 && key != 54321) {
					GameCanvas.pressed = false;
					GameCanvas.choiceIndex = key;
					GameCanvas.setKeys(262176);
				}

				if (key == 54321) {
					drawButtons(true);
				}

				// updateChoice(0, gridSize) moves focus on keys; when mask 262176 is pressed the
				// focused option is compared with solutionIndex, scored with applyHit, and the
				// touch areas are removed for the pause.
				GameCanvas.updateChoice(0, gridSize);
				if (GameCanvas.pendingSound) {
					GameCanvas.playSound(7);
				}

				if ((GameCanvas.pressedKeys & 262176) != 0) {
					if (GameCanvas.choiceIndex == solutionIndex) {
						GameCanvas.applyHit(true);
						setNextState(7);
					} else {
						GameCanvas.applyHit(false);
						setNextState(8);
					}
					drawButtons(true);
				}
				break;
			}
			default:
				break;
			}
		}

		if (event == 2) {
			GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[2]);
			GameCanvas.drawHud();
			// The board is drawn in every stage except 0, 1 and 2, which draw the result, notice
			// and countdown panels instead.
			if (GameCanvas.gameStage != 2 && GameCanvas.gameStage != 1 && GameCanvas.gameStage != 0
					|| GameCanvas.gameStage == 7 || GameCanvas.gameStage == 8) {
				drawBoard();
			} else if (GameCanvas.gameStage == 1) {
				GameCanvas.drawNoticeBox();
			} else if (GameCanvas.gameStage == 0) {
				GameCanvas.drawResult();
			} else {
				GameCanvas.drawCountdownBox(GameCanvas.countdownTimer);
			}

			if (GameCanvas.gameStage == 7) {
				GameCanvas.DrawHitPanel(true);
			} else if (GameCanvas.gameStage == 8) {
				GameCanvas.DrawHitPanel(false);
			}

			if (GameCanvas.gameStage > 0) {
				GameCanvas.drawTimer();
			}
		}

		// Touch areas are removed before gridCells is cleared, because drawButtons reads its
		// length.
		if (event == 3) {
			drawButtons(true);
			levelBytesA = null;
			levelBytesB = null;
			levelBytesC = null;
			levelBytesD = null;
			levelBytesE = null;
			tileRows = null;
			rowTypes = null;
			gridCells = null;
			Layout.releaseAll();
		}
	}

	/**
	 * Touch areas for handleState16's cards: false registers a 40x41 area per card at y 290 with
	 * the card index as id; true removes ids 0 to cellCount - 1.
	 */
	private static void drawCards(boolean all) {
		int pad;
		int slotW;
		int i;
		if (all) {
			for (pad = 0; pad < cellCount; ++pad) {
				GameCanvas.removeTouchArea(pad);
			}
		} else {
			// The spacing matches drawCardRow's centred row: with 4 cards slotW = (240 - 164) / 4
			// = 19, so areas start at 11, 70, 129 and 188, the x values drawCardRow gets with a
			// gap of 19.
			slotW = (240 - (cellCount * 40 + 4)) / cellCount;

			for (i = 0; i < cellCount; ++i) {
				GameCanvas.addTouchArea(0 + (slotW >> 1) + i * (slotW + 40) + 2, 290, 40, 41, i);
			}
		}
	}

	/**
	 * Maps a palette colour to its sprite style, which is not always its position in palette: the
	 * fifth and sixth entries map to 5 and 4. Any other value throws.
	 */
	private static int paletteIndexOf(int index) {
		switch (index) {
		case 255:
			return 2;

		case 65280:
			return 1;

		case 16711680:
			return 0;

		case 16711935:
			return 5;

		case 16744448:
			return 4;

		case 16776960:
			return 3;

		default:
			throw new RuntimeException("Invalid color: " + index);
		}
	}

	/**
	 * Euclid's algorithm; gcd(a, 0) is a, e.g. gcd(6, 8) goes through (8, 6), (6, 2) and (2, 0) to
	 * 2.
	 */
	private static int gcd(int a, int b) {
		while (b != 0) {
			int t = b;
			b = a % b;
			a = t;
		}

		return a;
	}

	/**
	 * Reduces numA / numB in place, e.g. 6/8 to 3/4, only from betValue 50 up, so lower levels
	 * show unreduced fractions such as 2/4. numB must not be 0.
	 */
	private static void reduceRatio() {
		if (GameCanvas.betValue < 50) {
			return;
		}
		int g2 = gcd(numA, numB);
		numA /= g2;
		numB /= g2;
	}

	/**
	 * The low byte of a packed piece is its palette index.
	 */
	private static int paletteColor(int c) {
		return palette[c & 0xff];
	}

	/**
	 * Draws the coloured grid of the current shape. Runs are drawn in order, each covering the
	 * next count cells, so every run appears as consecutive cells of one colour. Level 0 places
	 * single frames from spriteSlots[1] row by row with currentSpec[0] columns; levels 1 and 2
	 * draw one animation part per cell at (120, 150).
	 */
	private static void drawPieces() {
		int origin = 0;
		int idx;
		int count;
		int j;
		int i;
		switch (levelIndex) {
		case 0:
			GameCanvas.graphics.setClip(0, 0, 240, 432);
			// The level 0 frame is chosen by area, e.g. a 3x2 grid of 6 cells uses frame 3 and a
			// 4x4 grid frame 7.
			switch (totalCells) {
			case 2:
				origin = 0;
				break;
			case 3:
				origin = 2;
				break;
			case 4:
				origin = 1;
				break;
			case 5:
				origin = 8;
				break;
			case 6:
				origin = 3;
				break;
			case 8:
				origin = 5;
				break;
			case 9:
				origin = 4;
				break;
			case 10:
				origin = 9;
				break;
			case 12:
				origin = 6;
				break;
			case 14:
				origin = 11;
				break;
			case 15:
				origin = 10;
				break;
			case 16:
				origin = 7;
				break;
			case 18:
				origin = 12;
				break;
			case 20:
				origin = 13;
				break;
			default:
				break;
			}

			idx = 0;

			for (i = 0; i < pieceCount; ++i) {
				count = pieces[i] >> 8;
				GameCanvas.spriteSlots[1].setStyle(paletteIndexOf(paletteColor(pieces[i])));

				for (j = 0; j < count; ++j) {
					GameCanvas.spriteSlots[1].draw(GameCanvas.graphics, origin,
							54 + idx % currentSpec[0] * GameCanvas.spriteSlots[1].frameWidth(origin),
							84 + idx / currentSpec[0] * GameCanvas.spriteSlots[1].frameHeight(origin), 0, 0, 0);
					++idx;
				}
			}
			break;

		case 1: {
			GameCanvas.graphics.setClip(0, 0, 240, 432);
			int type = 0;
			// Level 1 shapes of 4, 8 and 16 cells use animations 0, 1 and 2; a 2-cell shape takes
			// the fixed drawing below, painting parts 0 and 1 of animation 0 in the first run's
			// colour and parts 2 and 3 in the second's.
			switch (totalCells) {
			case 4:
				type = 0;
				break;
			case 8:
				type = 1;
				break;
			case 16:
				type = 2;
				break;
			default:
				break;
			}

			idx = 0;
			if (totalCells > 2) {
				for (i = 0; i < pieceCount; ++i) {
					count = pieces[i] >> 8;
					GameCanvas.spriteSlots[0].setStyle(paletteIndexOf(paletteColor(pieces[i])));

					for (j = 0; j < count; ++j) {
						GameCanvas.spriteSlots[0].drawAnimFrame(GameCanvas.graphics, type, idx, 120, 150, 0, 0, 0);
						++idx;
					}
				}
				break;
			}

			GameCanvas.spriteSlots[0].setStyle(paletteIndexOf(paletteColor(pieces[0])));
			GameCanvas.spriteSlots[0].drawAnimFrame(GameCanvas.graphics, 0, 0, 120, 150, 0, 0, 0);
			GameCanvas.spriteSlots[0].drawAnimFrame(GameCanvas.graphics, 0, 1, 120, 150, 0, 0, 0);
			GameCanvas.spriteSlots[0].setStyle(paletteIndexOf(paletteColor(pieces[1])));
			GameCanvas.spriteSlots[0].drawAnimFrame(GameCanvas.graphics, 0, 2, 120, 150, 0, 0, 0);
			GameCanvas.spriteSlots[0].drawAnimFrame(GameCanvas.graphics, 0, 3, 120, 150, 0, 0, 0);
			return;
		}

		case 2:
			GameCanvas.graphics.setClip(0, 0, 240, 432);
			// Level 2 shapes of 4 and 16 cells use animations 0 and 1.
			switch (totalCells) {
			case 4:
				origin = 0;
				break;
			case 16:
				origin = 1;
				break;
			default:
				break;
			}

			idx = 0;

			for (i = 0; i < pieceCount; ++i) {
				count = pieces[i] >> 8;
				GameCanvas.spriteSlots[2].setStyle(paletteIndexOf(paletteColor(pieces[i])));

				for (j = 0; j < count; ++j) {
					GameCanvas.spriteSlots[2].drawAnimFrame(GameCanvas.graphics, origin, idx, 120, 150, 0, 0, 0);
					++idx;
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Same hand-over as setNextState, for the elapsedTicks counter.
	 */
	private static void setNextStateTimed(int state) {
		GameCanvas.nextStep = state;
		elapsedTicks = -1L;
	}

	/**
	 * Accepts numA / numB as a wrong card only if it is not a whole number (which rules out a
	 * ratio of 1), differs in value from the true fraction startNum / startTotal, and after
	 * reduceRatio matches no earlier card in value or packed form. Since reduceRatio changes numA
	 * and numB, an accepted pair is kept reduced on the higher levels.
	 */
	private static boolean isNewPair(boolean forward) {
		boolean result = true;
		if (numA == numB) {
			result = false;
		} else if (numA % numB == 0) {
			result = false;
		} else {
			// Ratios are compared as 16.16 values from cardPairDivide, so 2/4 and 1/2 count as
			// equal.
			if (cardPairDivide(numA, numB) != cardPairDivide(startNum, startTotal)) {
				reduceRatio();
				int a = numA;
				int b = numB;
				long key = a << 8 | b;
				boolean match = false;

				for (int j = 0; j < cardCount; ++j) {
					if (cardPairDivide(a, b) == cardPairDivide((int) (cardValues[j] >> 8),
							(int) (cardValues[j] & 0xffL))) {
						match = true;
						break;
					}

					if (cardValues[j] == key) {
						match = true;
						break;
					}
				}

				if (match) {
					result = false;
				}
				return result;
			}
			result = false;
		}

		return result;
	}

	/**
	 * Fraction game: the player picks the card equal to the share of one colour in the grid.
	 * Events follow handleState15.
	 */
	public static void handleState16(int event) {
		if (event == 0) {
			// Slot 3 is the notice timer, handled as in handleState15; slot 2 receives betValue *
			// 9 / 100 for each puzzle.
			GameCanvas.scratchTable = new int[9];
			GameCanvas.startRound();

			try {
				paramsA = HitBox.readBytes("/levels.dat", 7062, 99);
				paramsB = HitBox.readBytes("/levels.dat", 7161, 99);
				paramsC = HitBox.readBytes("/levels.dat", 7260, 99);
				paramsD = HitBox.readBytes("/levels.dat", 7359, 99);
				paramsE = HitBox.readBytes("/levels.dat", 7458, 99);
				paramsF = HitBox.readBytes("/levels.dat", 7557, 99);
				paramsG = HitBox.readBytes("/levels.dat", 7656, 99);
			} catch (Exception e) {
				throw new RuntimeException("levels.dat not found");
			}

			GameCanvas.scratchTable[0] = 0;
			pieces = new int[20];
			GameCanvas.chooseNextStep(2, 0);
			GameCanvas.scratchTable[3] = 3999;
		}

		if (event == 1) {
			GameCanvas.gameStage = GameCanvas.nextStep;
			elapsedTicks += 1L;
			if (GameCanvas.gameStage != 1) {
				if (GameCanvas.updateTimer(true)) {
					GameCanvas.nextStep = 1;
					GameCanvas.gameStage = 1;
					GameCanvas.scratchTable[3] = 0;
					GameCanvas.drawSlotsFrame(-5, -5);
					GameCanvas.finishRound();
				}

				GameCanvas.updateGame();
			}

			switch (GameCanvas.gameStage) {
			case 0:
				if (GameCanvas.updateResult()) {
					setNextStateTimed(2);
				}
				break;
			case 1:
				GameCanvas.scratchTable[3] += GameCanvas.frameMillis;
				if (GameCanvas.scratchTable[3] >= 1500 || (GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
					GameCanvas.advanceState();
				}
				break;
			case 2:
				if (GameCanvas.updateCountdown()) {
					setNextStateTimed(3);
				}
				break;
			case 3: {
				GameCanvas.lines = 0;
				GameCanvas.scratchTable[2] = GameCanvas.betValue * 9 / 100;
				pieceCount = 0;
				totalCells = 0;
				resetCards();
				firstIndex = -1;
				// levelIndex moves to the next shape family each puzzle, wrapping at the count
				// read for this level; the other values are the largest allowed area, the number
				// of colours (capped at the six palette entries), the number of cards and the two
				// counts of wrong cards that share a part of the true fraction.
				levelIndex = (levelIndex + 1) % levelValue((byte) (GameCanvas.betValue + 1), paramsA, paramsB);
				maxTotal = levelValue((byte) (GameCanvas.betValue + 1), paramsA, paramsC);
				tierA = levelValue((byte) (GameCanvas.betValue + 1), paramsA, paramsD);
				cellCount = levelValue((byte) (GameCanvas.betValue + 1), paramsA, paramsE);
				extraPairs = levelValue((byte) (GameCanvas.betValue + 1), paramsA, paramsF);
				extraPairsB = levelValue((byte) (GameCanvas.betValue + 1), paramsA, paramsG);
				if (tierA > palette.length) {
					tierA = (byte) palette.length;
				}

				// pick the largest grid whose area still fits the level's limit
				int i;
				// The loop stops on the first shape that is too big and steps back one; if none is
				// too big it runs past the end and steps back to the last. If even the first is
				// too big, i stays 0 and that shape is used. With maxTotal 10 in level 0 it stops
				// at {4, 3} and picks {5, 2}.
				for (i = 0; i < levelSpecs[levelIndex].length; ++i) {
					currentSpec = levelSpecs[levelIndex][i];
					targetArea = currentSpec[0] * currentSpec[1];
					if (targetArea > maxTotal) {
						break;
					}
				}

				if (i > 0) {
					--i;
				}

				currentSpec = levelSpecs[levelIndex][i];
				targetArea = currentSpec[0] * currentSpec[1];

				// Splits the area into runs of distinct colours, tracked as bits in usedColors:
				// each run draws an unused colour and a size from 1 to remaining - 1, except that
				// a lone remaining cell, or the tierA-th run, takes everything left. Area 6 with
				// three colours might split as 2, 3, then 1. Because the tierA-th run always
				// finishes the area, the colours never run out.
				long usedColors = 0L;
				int remaining = targetArea;
				int numTimes = 0;
				while (remaining > 0) {
					int color;
					int size;
					do {
						color = (GameCanvas.random.nextInt() & 0x7fffffff) % tierA;
						if (numTimes == tierA - 1 && remaining > 0) {
							size = remaining;
						} else if (remaining == 1) {
							size = 1;
						} else {
							size = (GameCanvas.random.nextInt() & 0x7fffffff) % (remaining - 1) + 1;
						}
					} while ((usedColors & 1 << color) != 0L);

					++numTimes;
					pieces[pieceCount++] = size << 8 | color;
					totalCells += size;
					remaining -= size;
					usedColors |= (long) (1 << color);
				}

				// One random run is the answer; its size over the area is the true fraction, e.g.
				// 3 of 6.
				answerIndex = (GameCanvas.random.nextInt() & 0x7fffffff) % pieceCount;
				long usedSlots = 0L;
				firstIndex = -1;
				startNum = pieces[answerIndex] >> 8;
				startTotal = totalCells;

				// Card layout for drawCardRow: the gap is the spare width divided by the card
				// count, at least 1 pixel.
				int listWidth = (240 - (cellCount * 40 + 4)) / cellCount;
				cardY = 290;
				startX = 0;
				cardWidth = 40;
				cardHeight = 41;
				cardGap = listWidth > 0 ? listWidth : 1;
				colorA = 65280;
				colorB = 3234923;
				colorC = 4622781;
				colorD = 12969983;
				offsetY = 0;
				alignMode = 0;
				normalStyle = GameCanvas.group1Sprites[3];
				normalColor = 4;
				selectedStyle = GameCanvas.group1Sprites[3];
				selectedColor = 4;
				currentStyle = GameCanvas.group1Sprites[3];
				currentColor = 4;
				arrowMode = 0;
				animTick = 0;
				selectedCard = 0;
				resetCards();

				// Each card draws a slot not used yet, tracked as bits in usedSlots. Only the
				// first slot drawn is kept, as firstIndex, and the card whose loop index equals it
				// gets the true fraction, so the answer sits at position firstIndex in the card
				// arrays.
				for (int card = 0; card < cellCount; ++card) {
					int slot;
					do {
						slot = (GameCanvas.random.nextInt() & 0x7fffffff) % cellCount;
					} while ((usedSlots & 1 << slot) != 0L);

					usedSlots |= (long) (1 << slot);
					if (firstIndex == -1) {
						firstIndex = slot;
					}

					if (card != firstIndex) {
						// The first extraPairs wrong cards keep the true numerator with a new
						// denominator, the next extraPairsB keep the true denominator, and the
						// rest change both. Denominators come from 2 to totalCells + widen and
						// numerators from 1 to totalCells + widen, with widen growing on every
						// retry; with 6 cells the first denominator draw lies in 2 to 7.
						if (extraPairs-- > 0) {
							numA = startNum;
							int widen = 1;

							do {
								numB = (GameCanvas.random.nextInt() & 0x7fffffff) % (totalCells + widen - 1) + 2;
								++widen;
							} while (numB == startTotal || !isNewPair(true));
						} else if (extraPairsB-- > 0) {
							numB = startTotal;
							int widen = 1;

							do {
								numA = (GameCanvas.random.nextInt() & 0x7fffffff) % (totalCells + widen) + 1;
								++widen;
							} while (numA == startNum || !isNewPair(true));
						} else {
							int widen = 1;

							do {
								numA = (GameCanvas.random.nextInt() & 0x7fffffff) % (totalCells + widen) + 1;
								numB = (GameCanvas.random.nextInt() & 0x7fffffff) % (totalCells + widen - 1) + 2;
								++widen;
							} while (numA == startNum || numB == startTotal || !isNewPair(true));
						}
					} else {
						// The answer card carries the true fraction, reduced on the higher levels.
						numA = startNum;
						numB = startTotal;
						reduceRatio();
					}

					int a = numA;
					int b = numB;
					cardLabels[cardCount] = null;
					cardTypes[cardCount] = 3;
					// Packed as numerator << 8 | denominator, which drawCardRow unpacks with >> 8
					// and & 0xff, so the denominator must stay below 256.
					cardValues[cardCount] = a << 8 | b;
					++cardCount;
				}

				// Focus starts on the middle card and the card touch areas are registered before
				// stage 9.
				GameCanvas.choiceIndex = cellCount >> 1;
				setNextStateTimed(9);
				drawCards(false);
				break;
			}
			case 4:
				setNextStateTimed(9);
				break;
			case 7:
			case 8:
				if (GameCanvas.updateHitPause()) {
					setNextStateTimed(3);
				}
				break;
			case 9: {
				if (GameCanvas.pendingSound) {
					GameCanvas.playSound(7);
				}

				int touched;
				if ((touched = GameCanvas.getTouchedId()) != -1) {
					GameCanvas.lastTouchId = touched;
					GameCanvas.choiceIndex = touched;
					GameCanvas.pressed = true;
				} else {
					GameCanvas.lastTouchId = -1;
					GameCanvas.pressed = false;
				}

				int key;
				if ((key = GameCanvas.getTouchedId()) != -1 && key != 12345 && key != 54321) {
					GameCanvas.choiceIndex = key;
					GameCanvas.pressed = false;
					GameCanvas.setKeys(262176);
				}

				if (key == 54321) {
					drawCards(true);
				}

				GameCanvas.updateChoice(0, cellCount);
				if ((GameCanvas.pressedKeys & 262176) != 0) {
					// submitChoice receives the answer position firstIndex and returns whether the
					// pick scored; the card touch areas are then removed for the pause.
					if (GameCanvas.submitChoice(firstIndex)) {
						setNextStateTimed(7);
					} else {
						setNextStateTimed(8);
					}

					drawCards(true);
				}
				break;
			}
			default:
				break;
			}
		}

		if (event == 2) {
			GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[4]);
			GameCanvas.drawHud();
			if (GameCanvas.gameStage != 2 && GameCanvas.gameStage != 1 && GameCanvas.gameStage != 0
					|| GameCanvas.gameStage == 7 || GameCanvas.gameStage == 8) {
				drawPieces();
				GameCanvas.group1Sprites[0].setStyle(6);
				String msgBuffer = GameCanvas.strings[248];
				String colorName;
				// The prompt names the answer run's colour: each palette value selects a name
				// string wrapped in ^ style codes, and the result replaces %1 in string 248.
				switch (paletteColor(pieces[answerIndex])) {
				case 255:
					colorName = new StringBuffer().append("^").append(Integer.toHexString(2))
							.append(GameCanvas.strings[269]).append("^").append(Integer.toHexString(6)).toString();
					break;

				case 65280:
					colorName = new StringBuffer().append("^").append(Integer.toHexString(12))
							.append(GameCanvas.strings[268]).append("^").append(Integer.toHexString(6)).toString();
					break;

				case 16711680:
					colorName = new StringBuffer().append("^").append(Integer.toHexString(10))
							.append(GameCanvas.strings[267]).append("^").append(Integer.toHexString(6)).toString();
					break;

				case 16711935:
					colorName = new StringBuffer().append("^").append(Integer.toHexString(3))
							.append(GameCanvas.strings[270]).append("^").append(Integer.toHexString(6)).toString();
					break;

				case 16744448:
					colorName = new StringBuffer().append("^").append(Integer.toHexString(5))
							.append(GameCanvas.strings[272]).append("^").append(Integer.toHexString(6)).toString();
					break;

				case 16776960:
					colorName = new StringBuffer().append("^").append(Integer.toHexString(4))
							.append(GameCanvas.strings[271]).append("^").append(Integer.toHexString(6)).toString();
					break;

				default:
					colorName = "???";
					break;
				}

				drawBanner(GameCanvas.replaceFirst(msgBuffer, "%1", colorName), 255, 19);
				drawCardRow(false);
			} else if (GameCanvas.gameStage == 1) {
				GameCanvas.drawNoticeBox();
			} else if (GameCanvas.gameStage == 0) {
				GameCanvas.drawResult();
			} else {
				GameCanvas.drawCountdownBox(GameCanvas.countdownTimer);
			}

			if (GameCanvas.gameStage == 7) {
				GameCanvas.DrawHitPanel(true);
			} else if (GameCanvas.gameStage == 8) {
				GameCanvas.DrawHitPanel(false);
			}

			if (GameCanvas.gameStage > 0) {
				GameCanvas.drawTimer();
			}
		}

		if (event == 3) {
			// Card touch areas are removed and the loaded tables released.
			drawCards(true);
			pieces = null;
			paramsA = null;
			paramsB = null;
			paramsC = null;
			paramsD = null;
			paramsE = null;
			paramsF = null;
			paramsG = null;
			Layout.releaseAll();
		}
	}

	/**
	 * Touch areas for handleState18's blocks: false registers a square around each block still
	 * present (animation id at slot 39 + i not -1), 42 pixels wide for kind 0 and 48 otherwise,
	 * with the block index as id; true removes ids 0 to 8.
	 */
	private static void drawLevelTiles(boolean all) {
		int mode;
		int x;
		int y;
		int radius;
		if (all) {
			for (mode = 0; mode < 9; ++mode) {
				GameCanvas.removeTouchArea(mode);
			}
		} else {
			for (mode = 0; mode < GameCanvas.scratchTable[2]; ++mode) {
				if (GameCanvas.scratchTable[mode + 39] != -1) {
					x = GameCanvas.scratchTable[mode + 3] >> 16;
					y = GameCanvas.scratchTable[mode + 12] >> 16;
					radius = GameCanvas.scratchTable[mode + 84] == 0 ? 21 : 24;
					GameCanvas.addTouchArea(x - radius, y - radius, radius << 1, radius << 1, mode);
				}
			}
		}
	}

	/**
	 * Prepares a handleState18 round after stage 3 has filled scratchTable: it shuffles the block
	 * labels, precomputes each block's upward arc into positionTable, starts each block at a
	 * different point of its arc and picks correctIndex for the question. It must run after the
	 * vertical speeds (slot 30 + i) and accelerations (slot 111 + i) are set and before
	 * updateBlocks.
	 */
	private static void assignSpeeds() {
		short posIdx = 0;
		// A permutation of 0 to n - 1, used to start each block at a different fraction of its
		// arc.
		int[] indices = shuffledRange(0, GameCanvas.scratchTable[2], GameCanvas.scratchTable[2]);
		int[] modes = new int[9];

		int i;
		for (i = 0; i < modes.length; ++i) {
			modes[i] = i;
		}

		int tmp;
		int a;
		int b;
		// Fifty random swaps shuffle the label values 0 to 8.
		for (i = 0; i < 50; ++i) {
			a = GameCanvas.randomRange(0, modes.length - 1);
			b = GameCanvas.randomRange(0, modes.length - 1);
			tmp = modes[a];
			modes[a] = modes[b];
			modes[b] = tmp;
		}

		// In modes 4 to 8 each position keeps swapping forward until it holds a value other than
		// 3, 6, 7 or 8, so the first five positions end up holding 0, 1, 2, 4 and 5; with these
		// modes capped at five blocks, labels 3, 6, 7 and 8 never appear.
		if (modeIndex >= 4) {
			for (i = 0; i < modes.length; ++i) {
				for (int j = i + 1; j < modes.length; ++j) {
					if (modes[i] != 3 && modes[i] != 6 && modes[i] != 7 && modes[i] != 8) {
						break;
					}

					tmp = modes[i];
					modes[i] = modes[j];
					modes[j] = tmp;
				}
			}
		}

		// precompute each block's jump arc in positionTable
		for (i = 0; i < GameCanvas.scratchTable[2]; ++i) {
			startTable[i] = posIdx;
			// Arcs use 16.16 fixed point: the start is row 325 << 16 raised by the block's
			// half-height, 18 << 16 for kind 0 and 24 << 16 otherwise. The stored vertical speed
			// is negated to point up; each step adds acceleration * 62 / 1000 to the speed and
			// speed * 62 / 1000 to y and records the pixel row, until the speed is no longer
			// negative, so the arc ends at the apex.
			int startY = 21299200;
			GameCanvas.scratchTable[i + 30] = -GameCanvas.scratchTable[i + 30];
			int y;
			if (GameCanvas.scratchTable[i + 84] == 0) {
				y = startY - 1179648;
			} else {
				y = startY - 1572864;
			}

			do {
				positionTable[posIdx] = (short) (y >> 16);
				GameCanvas.scratchTable[i + 30] += GameCanvas.scratchTable[i + 111] * speedFactor / 1000;
				y += GameCanvas.scratchTable[i + 30] * speedFactor / 1000;
				++posIdx;
			} while (GameCanvas.scratchTable[i + 30] < 0);

			// The block starts indices[i] / n of the way up its arc; with 3 blocks and an arc of
			// entries 0 to 30 that gives 0, 10 and 20.
			endTable[i] = (short) (posIdx - 1);
			GameCanvas.scratchTable[i + 75] = startTable[i] + indices[i] * (endTable[i] - startTable[i]) / GameCanvas.scratchTable[2];
			GameCanvas.scratchTable[i + 12] = positionTable[GameCanvas.scratchTable[i + 75]] << 16;
		}

		correctIndex = -1;
		// Mode 0 picks the block whose apex top (y minus half-height) is highest on screen, mode 1
		// the one whose apex bottom is lowest, mode 2 the largest label and mode 3 the smallest;
		// strict comparisons keep the first block on ties. Each of these tests passes at index 0,
		// so the idx == 0 branch is reached only in modes 4 to 8.
		int minTop = 999;
		int maxBottom = -999;
		int minMode = 999;
		int maxMode = -999;

		for (int idx = 0; idx < GameCanvas.scratchTable[2]; ++idx) {
			GameCanvas.scratchTable[idx + 102] = modes[idx];
			int half = GameCanvas.scratchTable[idx + 84] == 0 ? 18 : 24;
			if (modeIndex == 0 && positionTable[endTable[idx]] - half < minTop) {
				minTop = positionTable[endTable[idx]] - half;
				correctIndex = idx;
			} else if (modeIndex == 1 && positionTable[endTable[idx]] + half > maxBottom) {
				maxBottom = positionTable[endTable[idx]] + half;
				correctIndex = idx;
			} else if (modeIndex == 2 && GameCanvas.scratchTable[idx + 102] > maxMode) {
				maxMode = GameCanvas.scratchTable[idx + 102];
				correctIndex = idx;
			} else if (modeIndex == 3 && GameCanvas.scratchTable[idx + 102] < minMode) {
				minMode = GameCanvas.scratchTable[idx + 102];
				correctIndex = idx;
			} else if (idx == 0) {
				if (modeIndex == 4) {
					correctIndex = idx;
					GameCanvas.scratchTable[idx + 102] = 0;
				} else if (modeIndex == 7) {
					correctIndex = idx;
					GameCanvas.scratchTable[idx + 102] = 5;
				} else if (modeIndex == 8) {
					correctIndex = idx;
					GameCanvas.scratchTable[idx + 102] = 4;
				} else if (modeIndex == 6) {
					correctIndex = idx;
					GameCanvas.scratchTable[idx + 102] = 2;
				} else if (modeIndex == 5) {
					correctIndex = idx;
					GameCanvas.scratchTable[idx + 102] = 1;
				}

				for (int pos = 1; pos < modes.length; ++pos) {
					if (modes[pos] == GameCanvas.scratchTable[idx + 102]) {
						modes[pos] = modes[0];
						break;
					}
				}
			}
		}
	}

	/**
	 * Draws handleState18's play field and advances the block animations, so it runs once per
	 * drawn frame: the blocks with labels inside y 65 to 390, their mirror image below row 317,
	 * then the question banner at y 50. lastChoice (the correct block after a pick) flashes
	 * between styles 0 and 1, and wrongIndex between 2 and 3.
	 */
	private static void drawStatusLine() {
		GameCanvas.spriteSlots[2].draw(GameCanvas.graphics, 0, 0, 317, 0, 0, 0);
		int clipX = GameCanvas.graphics.getClipX();
		int clipY = GameCanvas.graphics.getClipY();
		int clipWidth = GameCanvas.graphics.getClipWidth();
		int clipHeight = GameCanvas.graphics.getClipHeight();
		GameCanvas.graphics.setClip(0, 65, 240, 325);

		int i;
		int x;
		int y;
		int label;
		int frame;
		for (i = 0; i < GameCanvas.scratchTable[2]; ++i) {
			if (GameCanvas.scratchTable[i + 39] != -1) {
				x = GameCanvas.scratchTable[i + 3] >> 16;
				y = GameCanvas.scratchTable[i + 12] >> 16;
				// Label frames are 12 plus the label for kind 1 and 21 plus it for kind 0;
				// animation 4 draws no label.
				label = 12 + GameCanvas.scratchTable[i + 102];
				if (GameCanvas.scratchTable[i + 84] == 0) {
					label = 21 + GameCanvas.scratchTable[i + 102];
				}

				frame = GameCanvas.scratchTable[i + 48] % GameCanvas.spriteSlots[0].getFrameCount(GameCanvas.scratchTable[i + 39]);
				GameCanvas.spriteSlots[0].drawAnimFrame(GameCanvas.graphics, GameCanvas.scratchTable[i + 39], frame, x, y, 0, 0, 0);
				if (GameCanvas.scratchTable[i + 39] != 4) {
					GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, label, x, y, 0, 0, 0);
				}

				if (i == lastChoice) {
					if (GameCanvas.scratchTable[i + 39] < 4) {
						GameCanvas.spriteSlots[1].setStyle((int) (0L + (elapsedTicks & 1L)));
						GameCanvas.spriteSlots[1].drawAnimFrame(GameCanvas.graphics, GameCanvas.scratchTable[i + 39], frame, x, y, 0, 0, 0);
					}
				} else if (i == wrongIndex) {
					GameCanvas.spriteSlots[1].setStyle((int) (2L + (elapsedTicks & 1L)));
					GameCanvas.spriteSlots[1].drawAnimFrame(GameCanvas.graphics, GameCanvas.scratchTable[i + 39], frame, x, y, 0, 0, 0);
				}
			}
		}

		// mirrored reflection below the water line
		GameCanvas.graphics.setClip(0, 317, 240, 37);
		int savedFrame = GameCanvas.spriteSlots[0].getFrame();
		GameCanvas.spriteSlots[0].setStyle(1);

		for (i = 0; i < GameCanvas.scratchTable[2]; ++i) {
			if (GameCanvas.scratchTable[i + 39] != -1) {
				x = GameCanvas.scratchTable[i + 3] >> 16;
				// Rows are mirrored about y 325, so a block at 300 reflects to 350, and labels are
				// drawn with transform flag 2.
				y = 325 + (325 - (GameCanvas.scratchTable[i + 12] >> 16));
				label = 12 + GameCanvas.scratchTable[i + 102];
				if (GameCanvas.scratchTable[i + 84] == 0) {
					label = 21 + GameCanvas.scratchTable[i + 102];
				}

				GameCanvas.spriteSlots[0].drawAnimFrame(GameCanvas.graphics, GameCanvas.scratchTable[i + 39],
						GameCanvas.scratchTable[i + 48] % GameCanvas.spriteSlots[0].getFrameCount(GameCanvas.scratchTable[i + 39]), x, y, 0, 0,
						0);
				if (GameCanvas.scratchTable[i + 39] != 4) {
					GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, label, x, y, 2, 0, 0);
				}

				// A block back at the start of its cycle (slot 75 + i equal to startTable[i])
				// switches to animation 3 for kind 0 or 1 for kind 1 from frame 0, unless it is
				// gone or in animation 4.
				if (GameCanvas.scratchTable[i + 39] != -1 && GameCanvas.scratchTable[i + 39] != 4
						&& GameCanvas.scratchTable[i + 75] == startTable[i]) {
					GameCanvas.scratchTable[i + 39] = GameCanvas.scratchTable[i + 84] == 0 ? 3 : 1;
					GameCanvas.scratchTable[i + 48] = 0;
				}
			}
		}

		GameCanvas.spriteSlots[0].setStyle(savedFrame);
		GameCanvas.graphics.setClip(clipX, clipY, clipWidth, clipHeight);

		// When an animation runs past its last frame, animation 4 removes the block by setting -1;
		// any other returns to 2 for kind 0 or 0 for kind 1.
		for (i = 0; i < GameCanvas.scratchTable[2]; ++i) {
			if (GameCanvas.scratchTable[i + 39] != -1) {
				frame = GameCanvas.scratchTable[i + 48];
				++frame;
				if (frame >= GameCanvas.spriteSlots[0].getFrameCount(GameCanvas.scratchTable[i + 39])) {
					GameCanvas.scratchTable[i + 39] = GameCanvas.scratchTable[i + 39] == 4 ? -1
							: (GameCanvas.scratchTable[i + 84] == 0 ? 2 : 0);
					frame = 0;
				}

				GameCanvas.scratchTable[i + 48] = frame;
			}
		}

		String statusBuffer;
		// Modes 0 to 3 use fixed prompts; modes 4 to 8 put a name string wrapped in ^ style codes
		// into string 244.
		switch (modeIndex) {
		case 0:
			statusBuffer = GameCanvas.strings[240];
			break;

		case 1:
			statusBuffer = GameCanvas.strings[241];
			break;

		case 2:
			statusBuffer = GameCanvas.strings[242];
			break;

		case 3:
			statusBuffer = GameCanvas.strings[243];
			break;

		case 4:
		case 5:
		case 6:
		case 7:
		case 8: {
			String template = GameCanvas.strings[244];
			int textIndex = -1;
			int colorCode = 6;
			switch (modeIndex) {
			case 4:
				textIndex = 273;
				colorCode = 2;
				break;

			case 5:
				textIndex = 271;
				colorCode = 4;
				break;

			case 6:
				textIndex = 267;
				colorCode = 10;
				break;

			case 7:
				textIndex = 268;
				colorCode = 12;
				break;

			case 8:
				textIndex = 270;
				colorCode = 3;
				break;

			default:
				break;
			}

			statusBuffer = GameCanvas.replaceFirst(template, "%1", new StringBuffer().append("^")
					.append(Integer.toHexString(colorCode)).append(GameCanvas.strings[textIndex]).append("^")
					.append(Integer.toHexString(6)).toString());
			break;
		}

		default:
			statusBuffer = "?";
			break;
		}

		drawBanner(statusBuffer, 50, 32);
	}

	/**
	 * Moves every present block one tick and handles a pick in stage 4. The vertical position
	 * follows the precomputed arc up to the apex and back down; the horizontal position bounces
	 * between x 24 and 216.
	 */
	private static void updateBlocks() {
		int idx;
		int idx1;
		for (idx1 = 0; idx1 < GameCanvas.scratchTable[2]; ++idx1) {
			if (GameCanvas.scratchTable[idx1 + 39] != -1) {
				idx = GameCanvas.scratchTable[idx1 + 75];
				// Past the apex the index is mirrored: for an arc from 0 to 10, index 11 reads
				// entry 10, 12 reads 9 and 20 reads 1, then the index returns to 0, a cycle of 21
				// ticks.
				if (idx > endTable[idx1]) {
					idx = endTable[idx1] + endTable[idx1] - idx + 1;
				}

				GameCanvas.scratchTable[idx1 + 12] = positionTable[idx] << 16;
				if (GameCanvas.scratchTable[idx1 + 75] >= startTable[idx1] + (endTable[idx1] - startTable[idx1] << 1)) {
					GameCanvas.scratchTable[idx1 + 75] = startTable[idx1];
				} else {
					++GameCanvas.scratchTable[idx1 + 75];
				}

				// 1572864 and 14155776 are 24 << 16 and 216 << 16; at either bound the block is
				// put back on it and its x velocity reversed before moving.
				if (GameCanvas.scratchTable[idx1 + 3] >> 16 < 24) {
					GameCanvas.scratchTable[idx1 + 3] = 1572864;
					GameCanvas.scratchTable[idx1 + 21] = -GameCanvas.scratchTable[idx1 + 21];
				} else if (GameCanvas.scratchTable[idx1 + 3] >> 16 > 216) {
					GameCanvas.scratchTable[idx1 + 3] = 14155776;
					GameCanvas.scratchTable[idx1 + 21] = -GameCanvas.scratchTable[idx1 + 21];
				}

				GameCanvas.scratchTable[idx1 + 3] += GameCanvas.scratchTable[idx1 + 21] * speedFactor / 1000;
			}
		}

		int winnerIndex = -1;
		// A touch on a block in stage 4 becomes that block's key bit, 2 << label: the correct
		// block wins if it is touched, otherwise the last touched block; id 54321 ends the scan
		// with no pick.
		if (GameCanvas.gameStage == 4) {
			Vector hits = GameCanvas.getHitAreas();

			for (idx1 = 0; idx1 < hits.size(); ++idx1) {
				int usb;
				if ((usb = ((HitBox) hits.elementAt(idx1)).mode) == 54321) {
					GameCanvas.lastTouchId = usb;
					winnerIndex = -1;
					break;
				}

				if (usb != -1 && usb != 12345 && usb != 54321) {
					if (usb == correctIndex) {
						winnerIndex = usb;
						break;
					}

					winnerIndex = usb;
				}
			}

			if (winnerIndex >= 0) {
				GameCanvas.setKeys(2 << GameCanvas.scratchTable[winnerIndex + 102]);
			}
		}

		// A block is picked when its key bit is pressed, whether from a touch above or a key, but
		// only while activeIndex is -1, so a round takes one pick.
		for (idx1 = 0; idx1 < GameCanvas.scratchTable[2]; ++idx1) {
			if ((GameCanvas.pressedKeys & 2 << GameCanvas.scratchTable[idx1 + 102]) != 0 && activeIndex == -1) {
				GameCanvas.repeatTicks = 0;
				winnerIndex = idx1;
				break;
			}
		}

		if (winnerIndex >= 0) {
			activeIndex = winnerIndex;
			if (winnerIndex == correctIndex) {
				GameCanvas.applyHit(true);
				GameCanvas.nextStep = 5;
				GameCanvas.gameStage = 5;
				wrongIndex = -1;
			} else {
				GameCanvas.applyHit(false);
				GameCanvas.nextStep = 6;
				GameCanvas.gameStage = 6;
				wrongIndex = winnerIndex;
			}

			drawLevelTiles(true);
			lastChoice = correctIndex;

			// pendingFlag starts the removal sequence when any block besides the answer exists.
			for (idx1 = 0; idx1 < GameCanvas.scratchTable[2]; ++idx1) {
				if (idx1 != correctIndex) {
					pendingFlag = true;
					tickCounter = 0;
					chosenIndex = -1;
				}
			}
		}

		// every second tick, pop the next block that is neither the answer nor the picked one
		if (pendingFlag && ++tickCounter % 2 == 0 && ++chosenIndex != correctIndex && chosenIndex != activeIndex
				&& chosenIndex < GameCanvas.scratchTable[2]) {
			GameCanvas.scratchTable[39 + chosenIndex] = 4;
			GameCanvas.scratchTable[48 + chosenIndex] = 0;
		}
	}

	/**
	 * Jumping-block game. Events follow handleState15. States 5 and 6 show a right or wrong
	 * pick.
	 */
	public static void handleState18(int event) {
		if (event == 0) {
			levelCleared = false;
			// Slot layout, nine slots per block i: 3 x and 12 y in 16.16, 21 x velocity, 30
			// vertical speed, 39 animation id (-1 when gone), 48 animation frame, 57 and 66
			// starting y and speed, 75 arc index, 84 kind 0 or 1, 93 zero, 102 label, 111 vertical
			// acceleration; slot 1 is the notice timer and slot 2 the block count.
			GameCanvas.scratchTable = new int[120];
			short[] sArrB = null;
			try {
				levelTableA = HitBox.readBytes("/levels.dat", 0, 98);
				rawDataB = HitBox.readBytes("/levels.dat", 98, 98);
				rawDataC = HitBox.readBytes("/levels.dat", 196, 98);
				rawDataD = HitBox.readBytes("/levels.dat", 294, 98);
				rawDataE = HitBox.readBytes("/levels.dat", 392, 98);
				sArrB = HitBox.readShorts("/levels.dat", 490, 98);
				speedTable = HitBox.readShorts("/levels.dat", 686, 98);
			} catch (Exception e) {
			}
			// The short table becomes 16.16 values for the acceleration lookup in stage 3.
			scaledValues = new int[sArrB.length];

			for (int i = 0; i < sArrB.length; ++i) {
				scaledValues[i] = sArrB[i] << 16;
			}

			Layout.releaseAll();
			GameCanvas.startRound();
			GameCanvas.scratchTable[0] = 0;
			GameCanvas.chooseNextStep(2, 0);
			GameCanvas.scratchTable[1] = 3999;
		}

		if (event == 1) {
			elapsedTicks += 1L;
			GameCanvas.gameStage = GameCanvas.nextStep;
			if (GameCanvas.gameStage != 1) {
				if (GameCanvas.updateTimer(true)) {
					GameCanvas.nextStep = 1;
					GameCanvas.gameStage = 1;
					GameCanvas.scratchTable[1] = 0;
					GameCanvas.drawSlotsFrame(-5, -1);
					GameCanvas.finishRound();
				}

				GameCanvas.updateGame();
				// resultState 2 sets levelCleared, which makes stage 4 skip re-registering its
				// touch areas once.
				if (GameCanvas.resultState == 2) {
					levelCleared = true;
				}
			}

			switch (GameCanvas.gameStage) {
			case 0:
				if (GameCanvas.updateResult()) {
					GameCanvas.nextStep = 2;
				}
				break;
			case 1:
				GameCanvas.scratchTable[1] += GameCanvas.frameMillis;
				if (GameCanvas.scratchTable[1] >= 1500 || (GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
					GameCanvas.advanceState();
				}
				break;
			case 2:
				if (GameCanvas.updateCountdown()) {
					GameCanvas.nextStep = 3;
				}
				break;
			case 3: {
				// The level scales betValue to the table length: with 98 entries betValue 50 gives
				// 50 * 98 / 100 + 1 = 50.
				byte b = (byte) (GameCanvas.betValue * rawDataB.length / 100 + 1);
				minTiles = levelValue(b, levelTableA, rawDataB);
				offsetA = levelValue(b, levelTableA, rawDataC);
				offsetB = levelValue(b, levelTableA, rawDataD);
				rangeMax = levelValue(b, levelTableA, rawDataE);

				// Inline form of levelValue for the int table, giving the base acceleration in
				// 16.16.
				byte[] levels = levelTableA;
				int[] scaled = scaledValues;
				if (levels.length != scaled.length) {
					throw new RuntimeException("Invalid Arguments");
				}
				if (b < levels[0]) {
					throw new RuntimeException("First Level lower than specified level: " + levels[0] + " < " + b);
				}
				int level;
				for (level = 0; level < levels.length && levels[level] <= b; ++level) {
				}
				baseValue = level == levels.length ? scaled[level - 1]
						: (int) interpolate(b, levels[level - 1], levels[level], scaled[level - 1], scaled[level]);

				rangeValue = levelValueShort(b, levelTableA, speedTable);
				if (b >= 25) {
					GameCanvas.random.nextInt();
				}

				// With modeFlag 1 a mode from 0 to 3, or from 4 to 8 through a second draw, is
				// chosen, and modes 4 to 8 cap the blocks at five; above betValue 89 modes 2 and 3
				// are drawn again. Otherwise levels from 25 up use mode 0 or 1 and lower levels
				// mode 0.
				if (GameCanvas.modeFlag == 1) {
					do {
						modeIndex = GameCanvas.randomRange(0, 4);
						if (modeIndex == 4) {
							modeIndex += GameCanvas.randomRange(0, 4);
							minTiles = Math.min(minTiles, 5);
						}
					} while (GameCanvas.betValue > 89 && (modeIndex == 2 || modeIndex == 3));
				} else if (b >= 25) {
					modeIndex = GameCanvas.randomRange(0, 1) == 0 ? 0 : 1;
				} else {
					modeIndex = 0;
				}

				activeIndex = -1;
				int var41 = minTiles;
				GameCanvas.scratchTable[2] = var41;
				// End of the range for the distinct speed offsets, raised when needed so [offsetB,
				// i) holds more values than there are blocks and shuffledRange cannot return null;
				// with rangeMax 80 and offsetB 10 the offsets come from 10 to 96.
				int i = rangeMax * 120 / 100 + 1;
				if (i < offsetB + var41 + 1) {
					i = offsetB + var41 + 1;
				}

				int[] iArrA = shuffledRange(offsetB, i, var41);

				int j;
				for (j = 0; j < var41; ++j) {
					if ((GameCanvas.random.nextInt() & 0x7fffffff) % 1000 > 500) {
						iArrA[j] = -iArrA[j];
					}
				}

				// Acceleration is the base minus 20 pixels (1310720 is 20 << 16) plus a random
				// whole number of pixels below rangeValue.
				for (j = 0; j < var41; ++j) {
					GameCanvas.scratchTable[j + 111] = baseValue - 1310720
							+ ((GameCanvas.random.nextInt() & 0x7fffffff) % rangeValue << 16);
				}

				// The offset with the largest magnitude is set to rangeMax whenever its square is
				// positive.
				j = -1;
				i = -9999;

				for (int var43 = 0; var43 < var41; ++var43) {
					if (iArrA[var43] * iArrA[var43] > i) {
						j = var43;
						i = iArrA[var43] * iArrA[var43];
					}
				}

				if (i > 0) {
					iArrA[j] = rangeMax;
				} else {
					iArrA[j] = -rangeMax;
				}

				for (int var35 = 0; var35 < var41; ++var35) {
					// Each block starts at a random x from 24 to 215 on row 174, with a random
					// kind.
					int xPos = (GameCanvas.random.nextInt() & 0x7fffffff) % 192 + 24;
					int kind = (GameCanvas.random.nextInt() & 0x7fffffff) % 1000 < 500 ? 0 : 1;
					int var36 = xPos << 16;
					int yPos = 174 << 16;
					GameCanvas.scratchTable[var35 + 3] = var36;
					GameCanvas.scratchTable[var35 + 12] = yPos;
					GameCanvas.scratchTable[var35 + 57] = yPos;
					// The x speed is random % (1 - 3 * offsetA) + offsetA + 1 pixels, shifted to
					// 16.16; Java's % keeps the dividend's sign, so with offsetA 20 the remainder
					// is 0 to 58 and the speed 21 to 79.
					if (offsetA > 0) {
						GameCanvas.scratchTable[var35 + 21] = (GameCanvas.random.nextInt() & 0x7fffffff)
								% ((-offsetA << 1) - offsetA + 1) + offsetA + 1 << 16;
					} else {
						GameCanvas.scratchTable[var35 + 21] = 0;
					}

					// Vertical speed is 130 plus the block's offset, in 16.16; assignSpeeds
					// negates it.
					GameCanvas.scratchTable[var35 + 30] = 130 + iArrA[var35] << 16;
					GameCanvas.scratchTable[var35 + 66] = GameCanvas.scratchTable[var35 + 30];
					GameCanvas.scratchTable[var35 + 84] = kind;
					GameCanvas.scratchTable[var35 + 75] = 0;
					GameCanvas.scratchTable[var35 + 93] = 0;
					if (GameCanvas.scratchTable[var35 + 84] == 0) {
						GameCanvas.scratchTable[var35 + 39] = 2;
					} else {
						GameCanvas.scratchTable[var35 + 39] = 0;
					}

					GameCanvas.scratchTable[var35 + 48] = 0;
				}

				GameCanvas.nextStep = 4;
				GameCanvas.gameStage = 4;
				drawLevelTiles(false);
				pendingFlag = false;
				assignSpeeds();
				GameCanvas.lines = 0;
				GameCanvas.nextStep = 4;
				drawLevelTiles(false);
				lastChoice = -1;
				wrongIndex = -1;
				break;
			}
			case 4:
				if (GameCanvas.pendingSound) {
					GameCanvas.playSound(5);
				}
				// Touch areas are removed and added again every tick so they follow the moving
				// blocks.
				updateBlocks();
				drawLevelTiles(true);
				if (levelCleared) {
					levelCleared = false;
					break;
				}
				drawLevelTiles(false);
				break;
			case 5:
			case 6:
				// Blocks keep moving and being removed while the hit panel shows.
				updateBlocks();
				if (GameCanvas.updateHitPause()) {
					GameCanvas.nextStep = 3;
				}
				break;
			default:
				break;
			}
		}

		if (event == 2) {
			GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[12]);
			GameCanvas.drawHud();
			if (GameCanvas.gameStage != 2 && GameCanvas.gameStage != 1 && GameCanvas.gameStage != 0
					|| GameCanvas.gameStage == 5 || GameCanvas.gameStage == 6) {
				drawStatusLine();
			} else if (GameCanvas.gameStage == 1) {
				drawStatusLine();
				GameCanvas.drawNoticeBox();
			} else if (GameCanvas.gameStage == 0) {
				GameCanvas.drawResult();
			} else {
				GameCanvas.drawCountdownBox(GameCanvas.countdownTimer);
			}

			if (GameCanvas.gameStage == 5) {
				GameCanvas.DrawHitPanel(true);
			} else if (GameCanvas.gameStage == 6) {
				GameCanvas.DrawHitPanel(false);
			}

			if (GameCanvas.gameStage > 0) {
				GameCanvas.drawTimer();
			}
		}

		if (event == 3) {
			// Block touch areas are removed and the loaded tables released.
			drawLevelTiles(true);
			levelTableA = null;
			rawDataB = null;
			rawDataC = null;
			rawDataE = null;
			scaledValues = null;
			speedTable = null;
			Layout.releaseAll();
		}
	}

	/**
	 * Touch areas for handleState17's digit pad: false registers areas at drawDigitPad's key
	 * positions, id 0 for the 0 key and 1 + row * 3 + column for 1 to 9; true removes ids 0 to 9.
	 * Both clear lastTouchId.
	 */
	private static void drawAnswerPanel(boolean all) {
		GameCanvas.lastTouchId = -1;
		int i;
		int a;
		if (all) {
			GameCanvas.removeTouchArea(0);

			for (i = 0; i < 3; ++i) {
				for (a = 0; a < 3; ++a) {
					GameCanvas.removeTouchArea(1 + (i * 3 + a));
				}
			}
			return;
		}

		GameCanvas.addTouchArea(196, 319, 40, 41, 0);
		for (i = 0; i < 3; ++i) {
			for (a = 0; a < 3; ++a) {
				GameCanvas.addTouchArea(52 + a * 48, 221 + i * 49, 40, 41, 1 + (i * 3 + a));
			}
		}
	}

	/**
	 * Counting game: waves of items cross the screen in four lanes, some vanish at the centre, and
	 * the player types how many vanished over all waves. Stage 3 sets up a round, stage 10 spawns
	 * a wave, stage 4 moves it, stage 9 takes the typed answer and stages 7 and 8 pause.
	 */
	public static void handleState17(int event) {
		if (event == 0) {
			// Slot layout: 1 notice timer, 2 wave count, 3 current wave, 4 + w items in wave w, 10
			// + w items of wave w that stayed at the centre; per item i: 20 x, 30 code (-1 once
			// vanished), 40 lane 0 to 3, 60 phase, 70 phase timer; 50 + c counts per code c and 80
			// the items waiting at the centre this tick.
			GameCanvas.scratchTable = new int[81];
			GameCanvas.startRound();
			GameCanvas.setPhase(2);
			try {
				levelTableA = HitBox.readBytes("/levels.dat", 12281, 99);
				rawDataF = HitBox.readBytes("/levels.dat", 12380, 99);
				rawDataG = HitBox.readBytes("/levels.dat", 12479, 99);
				rawDataH = HitBox.readBytes("/levels.dat", 12578, 99);
				rawDataI = HitBox.readBytes("/levels.dat", 12677, 99);
				rawDataJ = HitBox.readBytes("/levels.dat", 12776, 99);
				timeTable = HitBox.readShorts("/levels.dat", 12875, 99);
				HitBox.readBytes("/levels.dat", 13073, 99);
				delayTable = HitBox.readShorts("/levels.dat", 13172, 99);
				rawDataK = HitBox.readBytes("/levels.dat", 13370, 99);
			} catch (Exception e) {
			}

			GameCanvas.scratchTable[0] = 0;
			GameCanvas.chooseNextStep(2, 0);
			GameCanvas.scratchTable[1] = 3999;
			GameCanvas.drawSlotsFrame(-5, -5);
		}

		if (event == 1) {
			GameCanvas.gameStage = GameCanvas.nextStep;
			if (GameCanvas.gameStage != 1) {
				// updateTimer gets true only in stage 9, where the other games always pass true.
				if (GameCanvas.updateTimer(GameCanvas.gameStage == 9)) {
					GameCanvas.nextStep = 1;
					GameCanvas.gameStage = 1;
					GameCanvas.scratchTable[1] = 0;
					GameCanvas.drawSlotsFrame(-5, -5);
					GameCanvas.finishRound();
				}

				GameCanvas.updateGame();
			}
			switch (GameCanvas.gameStage) {
			case 0:
				if (GameCanvas.updateResult()) {
					GameCanvas.nextStep = 2;
				}
				break;
			case 1:
				GameCanvas.scratchTable[1] += GameCanvas.frameMillis;
				if (GameCanvas.scratchTable[1] >= 1500 || (GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
					GameCanvas.advanceState();
				}
				break;
			case 2:
				if (GameCanvas.updateCountdown()) {
					GameCanvas.nextStep = 3;
					elapsedTicks = 0L;
					// Stages that hand over return early, skipping the increment at the end, so
					// the next stage's first tick sees elapsedTicks 0.
					return;
				}
				break;
			case 3: {
				byte b = (byte) (GameCanvas.betValue * rawDataF.length / 100 + 1);
				minCount = levelValue(b, levelTableA, rawDataF);
				maxCount = levelValue(b, levelTableA, rawDataG);
				minSpeed = levelValue(b, levelTableA, rawDataH);
				maxSpeed = levelValue(b, levelTableA, rawDataI);
				spanCount = levelValue(b, levelTableA, rawDataJ);
				levelValueShort(b, levelTableA, timeTable);
				threshold = levelValueShort(b, levelTableA, delayTable);
				stepSize = levelValue(b, levelTableA, rawDataK);
				// Waves per round lie between minCount and maxCount and items per wave between
				// minSpeed and maxSpeed; when a maximum does not exceed its minimum, the minimum
				// is used.
				if (maxCount > minCount) {
					GameCanvas.scratchTable[2] = (GameCanvas.random.nextInt() & 0x7fffffff) % (maxCount + 1 - minCount)
							+ minCount;
				} else {
					GameCanvas.scratchTable[2] = minCount;
				}

				for (int i = 0; i < GameCanvas.scratchTable[2]; ++i) {
					if (maxSpeed > minSpeed) {
						GameCanvas.scratchTable[i + 4] = (GameCanvas.random.nextInt() & 0x7fffffff) % (maxSpeed + 1 - minSpeed)
								+ minSpeed;
					} else {
						GameCanvas.scratchTable[i + 4] = minSpeed;
					}
				}

				GameCanvas.scratchTable[3] = 0;
				GameCanvas.nextStep = 10;
				elapsedTicks = 0L;

				// Per-code counters start at -1 for unused, and stage 10 spawns the first wave.
				for (int i = 0; i < 5; ++i) {
					GameCanvas.scratchTable[i + 50] = -1;
				}

				inputText = "";
				return;
			}
			case 4: {
				int done = 0;
				GameCanvas.scratchTable[80] = 0;

				// Phase 0 items move right by stepSize; at x 120 they stop and, on 74 of 100
				// random outcomes (26 to 99), vanish by taking code -1, otherwise they count as
				// staying. Phase 1 adds 16 per tick until past threshold while slot 80 counts
				// waiting items; phase 2 moves on and an item is done past x 304. Vanished items
				// count as done.
				for (int i = 0; i < GameCanvas.scratchTable[4 + GameCanvas.scratchTable[3]]; ++i) {
					if (GameCanvas.scratchTable[i + 30] == -1) {
						++done;
					} else if (GameCanvas.scratchTable[i + 60] != 1) {
						GameCanvas.scratchTable[i + 20] += stepSize;
						if (GameCanvas.scratchTable[i + 60] == 0 && GameCanvas.scratchTable[i + 20] >= 120) {
							GameCanvas.scratchTable[i + 20] = 120;
							if ((GameCanvas.random.nextInt() & 0x7fffffff) % 100 > 25) {
								GameCanvas.scratchTable[i + 30] = -1;
							} else {
								GameCanvas.scratchTable[10 + GameCanvas.scratchTable[3]]++;
								int code = GameCanvas.scratchTable[i + 30];
								// A staying item lowers the counter of its code.
								GameCanvas.scratchTable[code + 50]--;
							}

							GameCanvas.scratchTable[i + 60] = 1;
						} else if (GameCanvas.scratchTable[i + 60] == 2 && GameCanvas.scratchTable[i + 20] > 304) {
							++done;
						}
					} else {
						GameCanvas.scratchTable[i + 70] += 16;
						if (GameCanvas.scratchTable[i + 70] > threshold) {
							GameCanvas.scratchTable[i + 60] = 2;
						} else {
							GameCanvas.scratchTable[80]++;
						}
					}
				}

				// When every item of the wave is done, the next wave spawns, or after the last
				// wave the answer stage opens with the digit pad's touch areas.
				if (done == GameCanvas.scratchTable[4 + GameCanvas.scratchTable[3]]) {
					GameCanvas.scratchTable[3]++;
					if (GameCanvas.scratchTable[3] >= GameCanvas.scratchTable[2]) {
						GameCanvas.lines = 0;
						GameCanvas.nextStep = 9;
						elapsedTicks = 0L;
						drawAnswerPanel(false);
						return;
					}
					GameCanvas.nextStep = 10;
					elapsedTicks = 0L;
					return;
				}
				break;
			}
			case 7:
				if (GameCanvas.updateHitPause()) {
					GameCanvas.nextStep = 3;
					elapsedTicks = 0L;
					return;
				}
				break;
			case 8:
				if (GameCanvas.updateHitPause()) {
					GameCanvas.nextStep = 3;
					elapsedTicks = 0L;
					return;
				}
				break;
			case 9: {
				// On the first tick of stage 9 the expected answer is summed over waves as items
				// minus those that stayed, which is the number that vanished; waves of 5 and 4
				// items with 1 and 2 staying give 6.
				if (elapsedTicks == 0L) {
					int expected = 0;

					for (int i = 0; i < GameCanvas.scratchTable[2]; ++i) {
						expected = expected + GameCanvas.scratchTable[i + 4] - GameCanvas.scratchTable[i + 10];
					}

					lastChoice = expected;
					inputText = "";
					inputTime = 0L;
					break;
				}

				int touched;
				if ((touched = GameCanvas.getTouchedId()) != -1) {
					GameCanvas.lastTouchId = touched;
					GameCanvas.pressed = true;
				} else {
					GameCanvas.lastTouchId = -1;
					GameCanvas.pressed = false;
				}

				int key;
				// Touch ids are passed to setKeys as 1 << id, so the digit loop below reads
				// touches and keys through the same pressedKeys bits.
				if ((key = GameCanvas.getTouchedId()) != -1) {
					GameCanvas.pressed = false;
					GameCanvas.setKeys(1 << key);
				}

				if (key == 54321) {
					drawAnswerPanel(true);
				}

				// Up to two digits are taken; each resets repeatTicks and stamps inputTime.
				for (int digit = 0; digit <= 9; ++digit) {
					if ((GameCanvas.pressedKeys & 1 << digit) != 0 && inputText.length() < 2) {
						GameCanvas.repeatTicks = 0;
						inputText = new StringBuffer().append(inputText).append((char) (digit + 48)).toString();
						inputTime = System.currentTimeMillis();
					}
				}

				// the answer is checked once no digit was typed for half a second
				if (System.currentTimeMillis() - inputTime > 500L) {
					// The != test compares references; it holds because inputText is reset only to
					// the literal "" and every typed value is a newly built string.
					if (inputText != "") {
						drawAnswerPanel(true);
						if (Integer.parseInt(inputText) == lastChoice) {
							GameCanvas.nextStep = 7;
							GameCanvas.applyHit(true);
							elapsedTicks = 0L;
						} else {
							GameCanvas.nextStep = 8;
							GameCanvas.applyHit(false);
							elapsedTicks = 0L;
						}
					}

					if (GameCanvas.pendingSound) {
						GameCanvas.playSound(7);
					}
				}
				break;
			}
			case 10: {
				// Spawns the current wave: item i starts off screen at -64 - 72 * i so items enter
				// one after another, takes a code from the first spanCount + 1 entries of a
				// permutation of 0 to 4, so spanCount must be at most 4, and a random lane. A
				// code's counter is lifted from -1 to 0 before counting.
				int count = GameCanvas.scratchTable[4 + GameCanvas.scratchTable[3]];
				int[] iArrD = shuffledRange(0, 5, 5);

				for (int var18 = 0; var18 < count; ++var18) {
					GameCanvas.scratchTable[var18 + 20] = -var18 * 72 - 64;
					int var20 = iArrD[(GameCanvas.random.nextInt() & 0x7fffffff) % (spanCount + 1)];
					GameCanvas.scratchTable[var18 + 30] = var20;
					GameCanvas.scratchTable[var18 + 40] = (GameCanvas.random.nextInt() & 0x7fffffff) % 4;
					GameCanvas.scratchTable[var18 + 60] = 0;
					GameCanvas.scratchTable[var18 + 70] = 0;
					if (var20 != -1) {
						if (GameCanvas.scratchTable[var20 + 50] == -1) {
							GameCanvas.scratchTable[var20 + 50] = 0;
						}

						++GameCanvas.scratchTable[var20 + 50];
					}
				}

				GameCanvas.scratchTable[10 + GameCanvas.scratchTable[3]] = 0;
				GameCanvas.nextStep = 4;
				elapsedTicks = 0L;
				return;
			}
			default:
				break;
			}

			elapsedTicks += 1L;
		}

		if (event == 2) {
			GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[8]);
			if (GameCanvas.gameStage == 0) {
				GameCanvas.drawResult();
				return;
			}

			GameCanvas.drawHud();
			if (GameCanvas.gameStage != 2) {
				GameCanvas.spriteSlots[1].draw(GameCanvas.graphics, 0, 120, 50, 0, 0, 0);
			}

			int i;
			int vspacing = 29;
			// Items with a code are drawn at their x in lanes 29 pixels apart from y 62, with the
			// sprite style set by the code.
			if (GameCanvas.gameStage == 4 && elapsedTicks > 0L) {
				for (i = 0; i < GameCanvas.scratchTable[4 + GameCanvas.scratchTable[3]]; ++i) {
					if (GameCanvas.scratchTable[i + 30] >= 0) {
						GameCanvas.spriteSlots[1].draw(GameCanvas.graphics, 1, GameCanvas.scratchTable[i + 20],
								62 + GameCanvas.scratchTable[i + 40] * vspacing, 0, 0, 0);
						GameCanvas.spriteSlots[0].setStyle(0 + GameCanvas.scratchTable[i + 30]);
						GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 0, GameCanvas.scratchTable[i + 20],
								62 + GameCanvas.scratchTable[i + 40] * vspacing, 0, 0, 0);
					}
				}
			}

			if (GameCanvas.gameStage != 2) {
				// The centre sprite animates only while an item waits there.
				if (GameCanvas.scratchTable[80] == 0) {
					GameCanvas.spriteSlots[1].drawAnimFrame(GameCanvas.graphics, 0, 0, 120, 50, 0, 0, 0);
				} else {
					GameCanvas.spriteSlots[1].drawAnimFrame(GameCanvas.graphics, 1,
							(int) (elapsedTicks % GameCanvas.spriteSlots[1].getFrameCount(1)), 120, 50, 0, 0, 0);
				}
			}

			if (GameCanvas.gameStage == 9) {
				// Before any digit the prompt banner shows; afterwards the typed digits appear in
				// a boxed field centred at (120, 202).
				if (inputText.length() == 0) {
					GameCanvas.group1Sprites[0].setStyle(6);
					String text = GameCanvas.strings[234];
					int vspacing2 = Layout.rowHeight + 20;
					int bgColor = GameCanvas.tabColorA[GameCanvas.tier];
					fillRowColor(GameCanvas.graphics, bgColor, 0, 200 - vspacing2 / 2, 240, vspacing2);
					if (text != null) {
						GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, text, 120, 200, 216, 412, 3, true);
					}
				} else {
					GameCanvas.graphics.setColor(0);
					GameCanvas.group1Sprites[0].setText(GameCanvas.strings[234]);
					GameCanvas.graphics.setColor(16777215);
					GameCanvas.graphics.fillRect(92, 188, 56, 28);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.fillRect(94, 190, 52, 24);
					GameCanvas.group1Sprites[7].setStyle(3);
					GameCanvas.group1Sprites[7].drawText(GameCanvas.graphics, inputText, 120, 202, 3);
				}

				drawDigitPad(120, 221, 40, false, GameCanvas.lastTouchId);
			} else if (GameCanvas.gameStage == 1) {
				GameCanvas.drawNoticeBox();
			} else if (GameCanvas.gameStage == 2) {
				GameCanvas.drawCountdownBox(GameCanvas.countdownTimer);
			} else if (GameCanvas.gameStage == 7) {
				GameCanvas.graphics.setColor(0);
				GameCanvas.group1Sprites[0].setText(GameCanvas.strings[234]);
				GameCanvas.graphics.setColor(16777215);
				GameCanvas.graphics.fillRect(92, 188, 56, 28);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(94, 190, 52, 24);
				GameCanvas.group1Sprites[7].setStyle(3);
				GameCanvas.group1Sprites[7].drawText(GameCanvas.graphics, inputText, 120, 202, 3);
				drawDigitPad(120, 221, 40, false, -1);
				GameCanvas.DrawHitPanel(true);
			} else if (GameCanvas.gameStage == 8) {
				GameCanvas.graphics.setColor(0);
				GameCanvas.group1Sprites[0].setText(GameCanvas.strings[234]);
				GameCanvas.graphics.setColor(16777215);
				GameCanvas.graphics.fillRect(92, 188, 56, 28);
				GameCanvas.graphics.setColor(0);
				GameCanvas.graphics.fillRect(94, 190, 52, 24);
				GameCanvas.group1Sprites[7].setStyle(3);
				GameCanvas.group1Sprites[7].drawText(GameCanvas.graphics, inputText, 120, 202, 3);
				drawDigitPad(120, 221, 40, false, -1);
				GameCanvas.DrawHitPanel(false);
			}

			if (GameCanvas.gameStage > 0) {
				GameCanvas.drawTimer();
			}
		}

		if (event == 3) {
			// Digit pad touch areas are removed and the loaded tables released.
			drawAnswerPanel(true);
			rawDataF = null;
			rawDataG = null;
			rawDataH = null;
			rawDataI = null;
			rawDataJ = null;
			timeTable = null;
			delayTable = null;
			rawDataK = null;
			Layout.releaseAll();
		}
	}

	/**
	 * Touch areas for handleState19's rows: false registers a 216x37 area per row centred on y 211
	 * + 62 * i; true removes them, or none when groups is null.
	 */
	private static void drawGroups(boolean all) {
		int i;
		if (all) {
			for (i = 0; groups != null && i < groups.length; ++i) {
				GameCanvas.removeTouchArea(i);
			}
		} else {
			for (i = 0; i < groups.length; ++i) {
				GameCanvas.addTouchArea(12, 211 + i * 62 - 18, 216, 37, i);
			}
		}
	}

	/**
	 * Same hand-over as setNextState, for stepCounter.
	 */
	private static void setNextStateCounted(int state) {
		GameCanvas.nextStep = state;
		stepCounter = -1;
	}

	/**
	 * Builds handleState19's puzzle: three rows of digits, of a length read from groupDataB, one
	 * of which (groupIndex) is the target; the others are target copies changed in up to the
	 * number of places read from groupDataC. The target's digits are shuffled into shuffled, which
	 * stage 9 shows one at a time.
	 */
	private static void buildGroups() {
		GameCanvas.lines = 0;
		idleTicks = 0;
		cursor = 0;
		blinkTimer = 0;
		byte i = levelValue((byte) (GameCanvas.betValue + 1), groupDataA, groupDataB);
		byte var3 = levelValue((byte) (GameCanvas.betValue + 1), groupDataA, groupDataC);
		groupIndex = GameCanvas.randomRange(0, 2);
		groups = new int[3][i];

		for (int i2 = 0; i2 < 3; ++i2) {
			groups[i2] = new int[i];
		}

		shuffled = new int[i];

		for (int i3 = 0; i3 < i; ++i3) {
			groups[groupIndex][i3] = GameCanvas.randomRange(0, 9);
		}

		// regenerate until no two rows share the same digit histogram
		int[][] iArrA = new int[3][10];
		boolean var10;

		// Only the decoy rows are redrawn; the target stays fixed. The loop ends only when all
		// three rows differ in digit counts, so the change count must be at least 1. As decoys are
		// compared with the target too, no decoy is a mere rearrangement of the target's digits.
		do {
			var10 = false;
			label119: for (int idx = 0; idx < 3; ++idx) {
				if (idx != groupIndex) {
					for (int j2 = 0; j2 < i; ++j2) {
						groups[idx][j2] = groups[groupIndex][j2];
					}

					// Each change picks a random position, possibly one already changed, and
					// redraws it until it differs from the target's digit there.
					for (int j3 = 0; j3 < var3; ++j3) {
						int pos = GameCanvas.randomRange(0, i - 1);

						while (groups[idx][pos] == groups[groupIndex][pos]) {
							groups[idx][pos] = GameCanvas.randomRange(0, 9);
						}
					}
				}

				int[] values = groups[idx];
				int[] var22 = iArrA[idx];

				for (int j5 = 0; j5 < var22.length; ++j5) {
					var22[j5] = 0;
				}

				for (int j5 = 0; j5 < values.length; ++j5) {
					++var22[values[j5]];
				}

				for (int j5 = 0; j5 < idx; ++j5) {
					int[] iArrC = iArrA[idx];
					int[] iArrD = iArrA[j5];
					boolean var19 = true;

					for (int pos = 0; pos < iArrC.length; ++pos) {
						if (iArrC[pos] != iArrD[pos]) {
							var19 = false;
							break;
						}
					}

					if (var19) {
						var10 = true;
						break label119;
					}
				}
			}
		} while (var10);

		for (int i5 = 0; i5 < i; ++i5) {
			shuffled[i5] = groups[groupIndex][i5];
		}

		// i random swaps shuffle the target's digits.
		for (int i6 = 0; i6 < i; ++i6) {
			int a = GameCanvas.randomRange(0, i - 1);
			int b2 = GameCanvas.randomRange(0, i - 1);
			int tmp = shuffled[a];
			shuffled[a] = shuffled[b2];
			shuffled[b2] = tmp;
		}

		labelX = 240;
		// Focus starts on the middle row.
		GameCanvas.choiceIndex = 1;
	}

	/**
	 * Draws the rows at y 211 + 62 * i with digits 200 / length apart; the focused row blinks
	 * between frames 0 and 1, and after a miss the target row uses frame 3 and text style 1. The
	 * digit at shuffled[cursor] shows at (120, 75) while blinkTimer is above 1.
	 */
	private static void drawGroupLabels() {
		for (int i = 0; i < groups.length; ++i) {
			int y = 211 + i * 62;
			int frame = 2;
			int size = 4;
			if ((GameCanvas.lastTouchId == i || GameCanvas.choiceIndex == i) && GameCanvas.gameStage != 8) {
				frame = GameCanvas.blinkFrame % 20 < 10 ? 1 : 0;
			}

			if (GameCanvas.gameStage == 8 && i == groupIndex) {
				size = 1;
				frame = 3;
			}

			GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, frame, 120, y, 0, 0, 0);
			GameCanvas.group1Sprites[5].setStyle(size);
			int slotWidth = 200 / groups[i].length;
			int startXg = 120 - (groups[i].length - 1) * slotWidth / 2;

			for (int x = 0; x < groups[i].length; ++x) {
				int value = groups[i][x];
				int displayX = 0;
				if (x < groups[i].length / 2) {
					displayX = -displayX;
				}

				GameCanvas.group1Sprites[5].drawText(GameCanvas.graphics, new StringBuffer().append("").append(value).toString(),
						startXg + x * slotWidth + displayX, y, 3);
			}
		}

		// Each digit shows for 9 of its 11 ticks, blinkTimer 10 down to 2, so a digit that repeats
		// appears as two separate showings.
		if (blinkTimer > 1) {
			GameCanvas.group1Sprites[4].setStyle(1);
			int shownValue = shuffled[cursor];
			GameCanvas.group1Sprites[4].drawText(GameCanvas.graphics, new StringBuffer().append("").append(shownValue).toString(),
					120, 75, 3);
		}

		drawBanner(GameCanvas.strings[624], 140, 40);
	}

	/**
	 * Row-matching game: the digits of one row cycle shuffled near the top and the player picks
	 * the row that holds them. Stage 3 builds the rows, stage 4 registers touch areas, stage 9
	 * takes the pick and stages 7 and 8 pause.
	 */
	public static void handleState19(int event) {
		if (event == 0) {
			GameCanvas.scratchTable = new int[3];
			GameCanvas.startRound();

			try {
				groupDataA = HitBox.readBytes("/levels.dat", 9389, 100);
				groupDataB = HitBox.readBytes("/levels.dat", 9489, 100);
				groupDataC = HitBox.readBytes("/levels.dat", 9589, 100);
			} catch (Exception e) {
				throw new RuntimeException("levels.dat not found");
			}

			GameCanvas.scratchTable[0] = 0;
			GameCanvas.chooseNextStep(2, 0);
			GameCanvas.scratchTable[2] = 3999;
		}

		if (event == 1) {
			GameCanvas.gameStage = GameCanvas.nextStep;
			++stepCounter;
			if (GameCanvas.gameStage != 1) {
				if (GameCanvas.updateTimer(true)) {
					GameCanvas.nextStep = 1;
					GameCanvas.gameStage = 1;
					GameCanvas.scratchTable[2] = 0;
					GameCanvas.drawSlotsFrame(-5, -5);
					GameCanvas.finishRound();
				}

				GameCanvas.updateGame();
			}

			switch (GameCanvas.gameStage) {
			case 0:
				if (GameCanvas.updateResult()) {
					setNextStateCounted(2);
				}
				break;
			case 1:
				GameCanvas.scratchTable[2] += GameCanvas.frameMillis;
				if (GameCanvas.scratchTable[2] >= 1500 || (GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
					GameCanvas.advanceState();
				}
				break;
			case 2:
				if (GameCanvas.updateCountdown()) {
					setNextStateCounted(3);
				}
				break;
			case 3:
				GameCanvas.scratchTable[1] = GameCanvas.betValue * 9 / 100;
				buildGroups();
				setNextStateCounted(4);
				break;
			case 4:
				setNextStateCounted(9);
				drawGroups(false);
				break;
			case 7:
			case 8:
				if (GameCanvas.updateHitPause()) {
					setNextStateCounted(3);
				}
				break;
			case 9: {
				int previousFocus = GameCanvas.choiceIndex;
				// updateChoice(1, groups.length) moves focus on keys; idleTicks counts ticks since
				// focus last moved.
				GameCanvas.updateChoice(1, groups.length);
				++idleTicks;
				if (GameCanvas.choiceIndex != previousFocus) {
					idleTicks = 0;
				}

				if (GameCanvas.pendingSound) {
					GameCanvas.playSound(7);
				}

				int touched;
				if ((touched = GameCanvas.getTouchedId()) != -1) {
					GameCanvas.lastTouchId = touched;
					GameCanvas.choiceIndex = touched;
					GameCanvas.pressed = true;
				} else {
					GameCanvas.lastTouchId = -1;
					GameCanvas.pressed = false;
				}

				int key;
				if ((key = GameCanvas.getTouchedId()) != -1 && key != 12345 && key != 54321) {
					GameCanvas.choiceIndex = key;
					GameCanvas.pressed = false;
					GameCanvas.setKeys(262176);
				}

				if (key == 54321) {
					drawGroups(true);
				}

				if ((GameCanvas.pressedKeys & 262176) != 0) {
					if (GameCanvas.choiceIndex == groupIndex) {
						GameCanvas.applyHit(true);
						setNextStateCounted(7);
					} else {
						GameCanvas.applyHit(false);
						setNextStateCounted(8);
					}

					drawGroups(true);
				}

				// cycle the shown digit every 11 ticks
				if (blinkTimer <= 0) {
					// The cursor moves before the first showing, so with more than one digit the
					// first shown is shuffled[1].
					int[] digits = groups[groupIndex];
					if (++cursor >= digits.length) {
						cursor = 0;
					}

					blinkTimer = 11;
				}

				--blinkTimer;
				if (labelX > 0) {
					labelX /= 2;
				}
				break;
			}
			default:
				break;
			}
		}

		if (event == 2) {
			GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[16]);
			GameCanvas.drawHud();
			if (GameCanvas.gameStage != 2 && GameCanvas.gameStage != 1 && GameCanvas.gameStage != 0
					|| GameCanvas.gameStage == 7 || GameCanvas.gameStage == 8) {
				drawGroupLabels();
			} else if (GameCanvas.gameStage == 1) {
				GameCanvas.drawNoticeBox();
			} else if (GameCanvas.gameStage == 0) {
				GameCanvas.drawResult();
			} else {
				GameCanvas.drawCountdownBox(GameCanvas.countdownTimer);
			}

			if (GameCanvas.gameStage == 7) {
				GameCanvas.DrawHitPanel(true);
			} else if (GameCanvas.gameStage == 8) {
				GameCanvas.DrawHitPanel(false);
			}

			if (GameCanvas.gameStage > 0) {
				GameCanvas.drawTimer();
			}
		}

		if (event == 3) {
			drawGroups(true);
			groupDataA = null;
			groupDataB = null;
			groupDataC = null;
			groups = null;
			shuffled = null;
			Layout.releaseAll();
		}
	}

	// ratio a / b as a fixed-point value
	private static int cardPairDivide(int a, int b) {
		// a and b are shifted to 16.16 and the numerator widened by 32 more bits, so the quotient
		// carries 32 fraction bits and the final shift leaves 16: 3/4 gives 49152 and 1/2 gives
		// 32768. Both must stay below 32768 so the int shifts do not overflow, and b must not be
		// 0.
		a <<= 16;
		b <<= 16;
		long f = (long) a << 32;
		long r = f / b;
		return (int) (r >> 16);
	}

	/**
	 * Empties all ten card slots and the selection; cards are then appended at cardCount.
	 */
	private static void resetCards() {
		cardCount = 0;
		lastSelected = 0;
		for (int i = 0; i < 10; ++i) {
			cardLabels[i] = null;
			cardTypes[i] = 0;
			cardValues[i] = 0L;
		}
	}

	/**
	 * Draws the cards left to right, centred when alignMode is 0 or from startX when 1, with
	 * arrows at both ends (arrowMode 2) or above and below the selected card (arrowMode 1). The
	 * selected card is choiceIndex; the touched or selected card gets the pressed face.
	 */
	private static void drawCardRow(boolean pressed) {
		GameCanvas.graphics.setClip(0, 0, 240, 432);
		lastSelected = GameCanvas.choiceIndex;
		int startPos = 0;
		int rowY = cardY;
		int count = cardCount;
		if (alignMode == 1) {
			startPos = startX;
		} else if (alignMode == 0) {
			// With 4 cards of 40 and a gap of 19 the row spans 217 pixels, so it starts at (240 -
			// 217) >> 1 = 11.
			startPos = 240 - (cardCount * cardWidth + (cardCount - 1) * cardGap) >> 1;
		}

		if (arrowMode == 2) {
			GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, startPos - 7, cardY + offsetY + (cardHeight >> 1), -1, 0, 8);
			GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, startPos + cardCount * (cardGap + cardWidth) - cardGap + 7,
					cardY + offsetY + (cardHeight >> 1), 1, 0, 8);
		}

		for (int i36a = 0; i36a < cardCount; ++i36a) {
			if (GameCanvas.lastTouchId != -1) {
				GameCanvas.pressed = true;
			} else {
				GameCanvas.pressed = false;
			}

			// The touched card is drawn one pixel right and down.
			int focused = GameCanvas.pressed && GameCanvas.lastTouchId == i36a ? 1 : 0;
			if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
				GameCanvas.blinkFrame = 0;
			}

			drawCell(startPos + focused, rowY + focused, cardWidth,
					GameCanvas.lastTouchId == i36a || lastSelected == i36a, false, true);
			if (lastSelected == i36a) {
				currentStyle = selectedStyle;
				currentColor = selectedColor;
				if (arrowMode == 1) {
					GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 1, startPos + (cardWidth >> 1) - 1,
							rowY + offsetY - 8, 0, -1, 8);
					GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 0, startPos + (cardWidth >> 1) - 1,
							rowY + cardHeight + offsetY + 8, 0, 1, 8);
				}
			} else {
				currentStyle = normalStyle;
				currentColor = normalColor;
			}

			// Type 1 centres a text label; type 3 unpacks numerator and denominator and stacks
			// them with a bar sprite between, frame 124 and 30 pixels wide when either has two
			// digits, otherwise frame 123 and 19 wide. setText measures into Layout.textWidth and
			// Layout.rowHeight, which are read back right after.
			switch (cardTypes[i36a]) {
			case 1: {
				String buffer = (String) cardLabels[i36a];
				currentStyle.setText(buffer);
				int offX = cardWidth - Layout.textWidth >> 1;
				int offY = cardHeight - Layout.rowHeight >> 1;
				if (offX < 0) {
					offX = 0;
				}

				if (offY < 0) {
					offY = 0;
				}

				currentStyle.setStyle(currentColor);
				currentStyle.drawText(GameCanvas.graphics, buffer, startPos + offX + 1, rowY + offsetY + offY, 20);
				break;
			}
			case 3: {
				String top = new StringBuffer().append("").append(cardValues[i36a] >> 8).toString();
				String bottom = new StringBuffer().append("").append(cardValues[i36a] & 0xffL).toString();
				int idxY = bottom.length() != 2 && top.length() != 2 ? 123 : 124;
				int cW = bottom.length() != 2 && top.length() != 2 ? 19 : 30;
				currentStyle.setStyle(currentColor);
				currentStyle.setText(top);
				int blockWidthTop = Layout.textWidth;
				int blockHeightTop = Layout.rowHeight;
				currentStyle.setText(bottom);
				int blockWidthBottom = Layout.textWidth;
				int blockHeightBottom = Layout.rowHeight;
				int offX = cardWidth - blockWidthTop >> 1;
				int startYTop = cardHeight - (blockHeightTop + 1 + 5 + 1 + blockHeightBottom) >> 1;
				currentStyle.drawText(GameCanvas.graphics, top, top.equals("1") ? startPos + offX - 1 : startPos + offX,
						rowY + offsetY + startYTop + 1, 20);
				int fixX = 0;
				if (top.length() == 2 || bottom.length() == 2) {
					fixX = 1;
				}

				// a denominator of 1 shows only the numerator
				if ((cardValues[i36a] & 0xffL) != 1L) {
					int barX = cardWidth - cW >> 1;
					currentStyle.draw(GameCanvas.graphics, idxY, startPos + barX + fixX,
							rowY + offsetY + startYTop + blockHeightBottom + 1, 0, 0, 0);
					int bottomX = cardWidth - blockWidthBottom >> 1;
					currentStyle.drawText(GameCanvas.graphics, bottom,
							bottom.equals("1") ? startPos + bottomX - 3 : startPos + bottomX,
							rowY + offsetY + startYTop + blockHeightTop + 5 + 1, 20);
				}
				break;
			}
			default:
				break;
			}

			// count equals cardCount, so a new row starts only after the last card.
			if ((i36a + 1) % count == 0) {
				startPos = 240 - (count * cardWidth + (count - 1) * cardGap) >> 1;
				rowY += 0 + cardHeight;
			} else {
				startPos += cardGap + cardWidth;
			}
		}
	}
}

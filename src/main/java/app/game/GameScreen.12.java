package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All level state lives in static fields, so there is one live level at a time. clearLevel drops
 * it, and the arrays must be rebuilt before refreshAll or drawing runs again.
 */
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer,
		Updatable {

	static long frameTime;

	private static int[] offsets = new int[3];

	private static boolean running2 = true;

	private static int menuIndex;

	private static int pointerY = 0;

	private static boolean paused2 = false;

	private static boolean dirty2 = false;

	static Sprite[] sprites;

	static Sprite2[] widgets;

	private static short[] keyHistory = new short[10];

	private static int phase = 0;

	private static int coinCount = 0;

	private static boolean busy3 = false;

	private static int lastKey = -1;

	private static int animPhase2 = 0;

	private static int selectedIndex = -1;

	private static boolean busy = false;

	private static short[][][] elementCounts;

	private static int[][] actionTable;

	private static int activeSlot = -1;

	static int rowCount;

	private static boolean boardReady;

	private static int memoryFloor;

	static int bulletCount;

	private static int prevKey;

	private static int animPhase;

	private static int stageTimerAlt;

	private static int redrawFlag;

	static int cursorIndex2;

	static short[][] cellGrid;

	static Entity currentEntity;

	static Entity[] enemies;

	static Entity[] bullets;

	static Entity[] bossSprites;

	static Entity[] projectiles;

	static Entity[] enemies2;

	static Entity[] bulletSprites;

	private static Entity[] boardSprites;

	static Entity[] enemies3;

	static Entity[] effects;

	static Entity[] armorList;

	static Entity[] accessoryList;

	static Entity[] effects2;

	static Entity[] animSlots;

	private static Entity[] beacons;

	static Entity[] props;

	static Entity[] activeEntities;

	static Entity[] barriers;

	private static Entity[] cursorSprites;

	static Entity[] crates;

	static int[][] flagTable;

	private static Entity[] exitEntities;

	static Entity player;

	private static Entity[] actors;

	private static short[][][] mapLayers;

	static short[][] blockFlags;

	private static byte[] chunkHeader;

	static byte[] opTileSetIndex;

	private static byte[][][] animData;

	private static int[][] mapHeights;

	static int blockIndex2;

	private static Entity focusEntity;

	private static short[] animFrames;

	private static short[] animIndexes;

	private static short[] glyphOffsets;

	private static boolean cameraLocked;

	private static short[][] fontBitmaps;

	private static byte[][] fontData;

	private static byte[] mapData;

	private static short[][] fontKerning;

	private static Entity activeChunk;

	static byte[] scriptCode;

	private static int[] scriptOffsets;

	private static byte[] dataBytes;

	private static long[] recordTimes;

	private static int blockTicks;

	static Entity cursorEntity;

	private static int delayTicks;

	private static byte[] charMap;

	private static byte[] messageBuffer;

	private static byte[] lineMap;

	private static byte[] frameCounters;

	private static byte[] chapterMap;

	private static Camera audioPlayer;

	private static byte[] maxSelections;

	private static byte[][] cellTypes;

	private static byte[][] cellFlags;

	private static short[][] cellHeights;

	private static byte[][] cellMarks;

	private static byte[][] cellLinks;

	private static int[][] cellCounts;

	private static byte[] assignments;

	private static short[] chunkSizes;

	private static byte[] fileBuffer;

	private static byte[] imageBuffer;

	private static int imageWidth;

	static int cooldown;

	private static Entity imageSprite;

	private static short[] clipX;

	private static short[] clipY;

	static short[][][] animSequences;

	static short[][][] frameData;

	static short[][] frameSizes;

	static short[][] boxData;

	static short[][][] animTable;

	static short[][] animIds;

	private static short[][] animFrames2;

	static short[][] animDelays;

	static short[][][] frameGroups;

	private static short[][] hurtBoxes;

	private static short[][] attackBoxes;

	private static int[] chargeState;

	private static Image backBuffer;

	private static Graphics backGraphics;

	private static int[] lineBuffer;

	static int[] outputRow;

	private static short[][] spawnPoints;

	private static byte[] bgBuffer;

	private static short[] bgTileIds;

	private static byte[] bgRowBuffer;

	private static int bgRowCount;

	private static short[] entryOffsets;

	private static boolean[] entryLoaded;

	private static short[] entryLengths;

	private static int[] entryTimers;

	private static byte[] entryTypes;

	private static int[] entityFlags;

	private static int[] entityIndex;

	private static int[] entryPositions;

	private static int[] entryCounters;

	private static int[] entryStates;

	private static boolean[][] cellMask;

	private static boolean[][] fadeOutFlags;

	private static byte[][] resourceNames;

	private static int fadeState;

	private static int netState;

	/**
	 * Every entity array except animSlots must be non-null here. Only animSlots is null-checked,
	 * so calling this after clearLevel throws.
	 */
	private static void refreshAll () {
		// The player is refreshed before Entity.prepareRefresh, while every other group is
		// refreshed after it.
		refreshSprite (player);

		Entity.prepareRefresh ();

		for (int i = 0; i < bullets.length; i++) {
			refreshSprite (bullets[i]);

		}

		for (int i = 0; i < enemies2.length; i++) {
			refreshSprite (enemies2[i]);

		}

		for (int i = 0; i < boardSprites.length; i++) {
			refreshSprite (boardSprites[i]);

		}

		for (int i = 0; i < enemies3.length; i++) {
			refreshSprite (enemies3[i]);

		}

		for (int i = 0; i < effects.length; i++) {
			refreshSprite (effects[i]);

		}

		for (int i = 0; i < barriers.length; i++) {
			refreshSprite (barriers[i]);

		}

		for (int i = 0; i < cursorSprites.length; i++) {
			refreshSprite (cursorSprites[i]);

		}

		for (int i = 0; i < exitEntities.length; i++) {
			refreshSprite (exitEntities[i]);

		}

		for (int i = 0; i < bulletSprites.length; i++) {
			refreshSprite (bulletSprites[i]);

		}

		for (int i = 0; i < props.length; i++) {
			// Only props of kind 34 whose params[7] is 0 get a tile sprite. Other props keep the
			// sprite they already have.
			if (props[i].kind == 34 && props[i].params[7] == 0) {
				refreshSprite (props[i]);

			}

		}

		if (animSlots != null) {
			for (int i = 0; i < animSlots.length; i++) {
				// Every anim slot shares the single instance in sprites[33].
				animSlots[i].setSprite (sprites[33]);

			}

		}

	}

	/**
	 * Maps the tile row/col in params[0..1] to a sprite. For example, row 5, col 3 gives
	 * (5-4)*30+3 = 33 in opTileSetIndex. Row 8 is remapped to col+24, so col 2 gives 26. A
	 * negative table entry leaves the current sprite in place.
	 */
	private static void refreshSprite (Entity entity) {
		int row = entity.params[0];
		int col = entity.params[1];
		int index = (row - 4) * 30 + col;

		if (row == 8)
			index = col + 24;
		else if (row == 26) {
			// Row 26 bypasses the table and uses sprites[col] directly.
			entity.setSprite (sprites[col + 0]);

			return;
		}

		if (opTileSetIndex[index] >= 0)
			entity.setSprite (sprites[opTileSetIndex[index]]);

	}

	/**
	 * Applies no row 8 or row 26 remapping, so row 8, col 2 reads entry 122.
	 */
	static int getOpTileSetIndex (int row, int col) {
		return opTileSetIndex[(row - 4) * 30 + col];

	}

	/**
	 * With fullReset false, opTileSetIndex, animData, mapLayers and the tile sprites survive, and
	 * blockFlags is only cleared through clearFlags. Any caller of refreshAll must rebuild the
	 * entity arrays first.
	 */
	static void clearLevel (boolean fullReset) {
		Audio.stopAll ();

		releaseCacheSlot (prevKey);

		prevKey = -1;

		animPhase = 0;

		stageTimerAlt = 0;

		redrawFlag = 0;

		bulletCount = 0;

		// Runs while player is still set, since player is released and nulled further down.
		Entity.bind (0, player);

		boolean unloadTiles = fullReset;

		if (fullReset) {
			// On a full reset sprites[18] must be non-null. Only sprites[19] is null-checked.
			sprites[18].release ();

			sprites[18] = null;

			if (sprites[19] != null) {
				sprites[19].release ();

				sprites[19] = null;

			}

		}

		if (unloadTiles) {
			for (int i = 0; i < opTileSetIndex.length; i++) {
				// Entries identical to sprites[10] or sprites[11] are skipped so those instances
				// are not released. Cleared entries become -1, which makes refreshSprite leave the
				// entity's sprite unchanged.
				if (opTileSetIndex[i] >= 0 && sprites[opTileSetIndex[i]] != null && sprites[opTileSetIndex[i]] != sprites[10] && sprites[opTileSetIndex[i]] != sprites[11]) {
					sprites[opTileSetIndex[i]].release ();

					sprites[opTileSetIndex[i]] = null;

					opTileSetIndex[i] = -1;

				}

			}

		}

		for (int i = 0; i < Entity.slots.length; i++) {
			Entity.slots[i] = null;

		}

		if (mapHeights != null) {
			for (int i = 0; i < mapHeights.length; i++) {
				mapHeights[i] = null;

			}

			mapHeights = null;

		}

		animTable = null;

		animIds = null;

		animFrames2 = null;

		clipX = null;

		clipY = null;

		animSequences = null;

		frameData = null;

		frameSizes = null;

		boxData = null;

		animDelays = null;

		frameGroups = null;

		hurtBoxes = null;

		attackBoxes = null;

		widgets[17] = null;

		resetAllEntries ();

		clearActive ();

		bgRowCount = 0;

		bgBuffer = null;

		entryOffsets = null;

		entryLoaded = null;

		entryLengths = null;

		entryTimers = null;

		entryTypes = null;

		entityFlags = null;

		entityIndex = null;

		entryPositions = null;

		entryCounters = null;

		entryStates = null;

		bgTileIds = null;

		bgRowBuffer = null;

		maxSelections = null;

		cellTypes = null;

		cellFlags = null;

		cellHeights = null;

		cellMarks = null;

		cellLinks = null;

		cellCounts = null;

		assignments = null;

		charMap = null;

		frameCounters = null;

		chapterMap = null;

		messageBuffer = null;

		lineMap = null;

		audioPlayer.release (false);

		audioPlayer = null;

		cellMask = null;

		fadeOutFlags = null;

		resourceNames = null;

		releaseCacheSlot (netState);

		fadeState = -1;

		for (int i = 0; i < bullets.length; i++) {
			bullets[i].release (fullReset);

		}

		for (int i = 0; i < bossSprites.length; i++) {
			bossSprites[i].release (fullReset);

		}

		for (int i = 0; i < enemies2.length; i++) {
			if (enemies2[i].params[0] == 26) {
				// Row 26 entities got their sprite straight from sprites[col]. That reference is
				// dropped from the widget before release.
				enemies2[i].widget.sprite = null;

			}

			enemies2[i].release (fullReset);

		}

		for (int i = 0; i < bulletSprites.length; i++) {
			// Bullet sprites are detached rather than released.
			if (bulletSprites[i].widget != null) {
				bulletSprites[i].widget.sprite = null;

				bulletSprites[i].widget = null;

			}

			bulletSprites[i].params = null;

		}

		for (int i = 0; i < boardSprites.length; i++) {
			boardSprites[i].release (fullReset);

		}

		for (int i = 0; i < enemies3.length; i++) {
			if (enemies3[i].params[0] == 6) {
				// These references are dropped without release here.
				sprites[10] = null;

				sprites[11] = null;

			}

			enemies3[i].release (fullReset);

		}

		for (int i = 0; i < effects.length; i++) {
			effects[i].release (fullReset);

		}

		for (int i = 0; i < props.length; i++) {
			props[i].release (fullReset);

		}

		for (int i = 0; i < activeEntities.length; i++) {
			activeEntities[i].release (fullReset);

		}

		for (int i = 0; i < barriers.length; i++) {
			barriers[i].release (fullReset);

		}

		for (int i = 0; i < cursorSprites.length; i++) {
			cursorSprites[i].release (fullReset);

		}

		Entity.releaseAll (exitEntities, fullReset);

		for (int i = 0; i < projectiles.length; i++) {
			projectiles[i].release (fullReset);

		}

		projectiles = null;

		for (int i = 0; i < crates.length; i++) {
			crates[i].release (false);

		}

		crates = null;

		player.release (false);

		flagTable = null;

		bullets = null;

		bossSprites = null;

		enemies2 = null;

		bulletSprites = null;

		boardSprites = null;

		enemies3 = null;

		effects = null;

		props = null;

		activeEntities = null;

		barriers = null;

		cursorSprites = null;

		exitEntities = null;

		actors = null;

		player = null;

		chunkHeader = null;

		if (fullReset) {
			opTileSetIndex = null;

			animData = null;

			mapLayers = null;

			blockFlags = null;

		}
		else
			clearFlags (blockFlags, 1048);

		for (int i = 0; i < armorList.length; i++) {
			armorList[i] = null;

		}

		armorList = null;

		for (int i = 0; i < accessoryList.length; i++) {
			accessoryList[i] = null;

		}

		accessoryList = null;

		for (int i = 0; i < effects2.length; i++) {
			effects2[i].release (fullReset);

		}

		effects2 = null;

		for (int i = 0; i < animSlots.length; i++) {
			animSlots[i].widget = null;

		}

		animSlots = null;

		for (int i = 0; i < enemies.length; i++) {
			enemies[i].widget = null;

		}

		enemies = null;

		for (int i = 0; i < beacons.length; i++) {
			beacons[i].release (fullReset);

		}

		beacons = null;

		fontData = null;

		mapData = null;

		animFrames = null;

		animIndexes = null;

		glyphOffsets = null;

		cameraLocked = false;

		fontKerning = null;

		cellGrid = null;

		currentEntity = null;

		boolean clearWidgets = fullReset;

		activeSlot = -1;

		if (widgets[8] != null && widgets[8].sprite != null) {
			if (clearWidgets)
				widgets[8].sprite.release ();

			widgets[8].sprite = null;

		}

		for (int i = 0; i < 10; i++) {
			// Only column 0 of the first 10 rows is zeroed, so actionTable needs at least 10 rows.
			actionTable[i][0] = 0;

		}

		Entity.releaseShared (fullReset);

		spawnPoints = null;

		scriptCode = null;

		scriptOffsets = null;

		dataBytes = null;

		recordTimes = null;

		cursorEntity = null;

		// A negative delayTicks means no slot is held, and it is reset to -1 so a second clear
		// skips it.
		if (delayTicks >= 0) {
			releaseCacheSlot (delayTicks);

			delayTicks = -1;

		}

		chargeState = null;

		backBuffer = null;

		backGraphics = null;

		lineBuffer = null;

		outputRow = null;

		Entity.clearShared ();

		if (fullReset)
			unloadFrameTable (7 + blockIndex2);

		reset (true);

		focusEntity = null;

		chunkSizes = null;

		fileBuffer = null;

		Entity.sharedData = null;

		if (fullReset) {
			// Indices below 36 are kept, including sprites[33] used by animSlots; 18 and 19 are
			// handled above.
			for (int i = 36; i < sprites.length; i++) {
				if (sprites[i] != null && sprites[i] != sprites[10] && sprites[i] != sprites[11]) {
					sprites[i].release ();

					sprites[i] = null;

				}

			}

		}

		blockTicks = 0;

		fontBitmaps = null;

		initCache (0);

		releaseCacheSlot (Entity.firstSlot);

		releaseCacheSlot (Entity.secondSlot);

		releaseCacheSlot (Entity.thirdSlot);

		Entity.releaseSlots ();

		releaseCacheSlot (cursorIndex2);

		releaseCacheSlot (cooldown);

		releaseCacheSlot (rowCount);

		Entity.frameCache = null;

		Entity.boxCache = null;

		clearOverlay (0);

		activeChunk = null;

		boolean clearBuffers = fullReset;

		imageSprite = null;

		if (clearBuffers) {
			imageBuffer = null;

		}

		imageWidth = 31;

		widgets[25] = null;

		widgets[25] = null;

		widgets[26] = null;

		resetFlags ();

		settleMemory ();

		// Runs last, after every reference above is dropped and settleMemory has run.
		startSequence (4, true);

	}

	private static void exitGame (int reason) {
		freezeAllTimers ();

		// clearLevel(true) nulls all level state, so saving has to come before it.
		saveSettings (false);

		clearLevel (true);

	}

	// Saves state as if the given block were current, then restores the current block.
	private static void saveStateForBlock (int blockIndex) {
		int savedBlock = blockIndex2;

		// The swap only changes which block saveState sees; the current block is put back right
		// after.
		blockIndex2 = blockIndex;

		saveState (true, false);

		blockIndex2 = savedBlock;

	}

}

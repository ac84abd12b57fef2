/*
 * Builds a level from packed byte records and holds the static game state that the build fills in.
 * buildLevel reads levelData2 record by record and turns each record into a queued tile, a border
 * rectangle or an Actor, registered through insertActor and the link pools. It can then replay
 * saved actor states from extraSaveData and restore the saved stat copies. Next it runs every
 * actor's pending action and indexes the level sprites into a grid of 88-unit cells, with each
 * cell's list sorted for drawing. It ends by resetting the hero and the camera unless a full
 * reload was asked for.
 */
package game;
import SellaNia.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all callers share one level's state and each new build overwrites the
 * last.
 */
public final class GameCanvas extends Canvas implements TextRenderer, Runnable
{
	private static byte[] emptyData = new byte[0];
	private static byte[] defaultData = { 2 };
	private static int emptyDataLength = GameCanvas.emptyData.length;
	static int initialValue = 120;
	static Sprite[] sprites; // sprite sheets used by the level tiles
    static Sprite currentSprite;
	private static String versionKey = "MIDlet-Version", appName = "Chuk";
	private static boolean running = false;

	private static long lastTick2 = -1L;
	private static boolean ready;
	private static long elapsedTime2;
	private static long elapsedTime3 = 0L;

	private static Image backImage;
	private static Image backImage2;

    static int tick;

	private static int[] frameTable = { 68, 3, 4, 5, 22, 6, 7, 68, 61 };
	private static int[] animTable = { 85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 60, 61 };
	private static int[] indexTable = { 5, 14, 16, 18, 21, 60, 61 };

	private static int[] currentKeys;
	private static byte[] offsets;
	private static int[] colCacheA;

	private static boolean inBattle;
	private static long startTime2;

    static int cameraX;

	private static int[] workInts;
	private static short[] workShorts;
	static Actor auxActor;
	static long markTime;
	static long waitTime;
	static Actor cameraTarget;
	static byte mode;
	static int camX;
	static int camY;

	static final int[] jumpTable;

	static int selectedSlot = 0;
	/**
	 * Only a hero record creates this, and only when actors are not preserved. A later build
	 * without fullReload calls reset on it, so an earlier build must already have created it.
	 */
	private static Actor hero; // the hero

	private static int[] bufX;
	private static int[] bufY;

	static final int[] stageTypes; // stage type per slot

    /**
     * Each record is a length byte followed by little-endian shorts. In order they are a type, a
     * row index, x, y, dataLen - 4 parameters, a sequence count n and then 3n sequence shorts.
     */
    private static byte[] levelData2; // packed level records
    /**
     * Multiplied by 22 and rounded up to whole 88-unit cells, these give gridCols and gridRows.
     */
    static int mapWidth, mapHeight;
	/**
	 * Remapping multiplies this by 22, so a value of 10 places duplicates 220 units to the left.
	 */
	private static int linkWidth;    // width of twin blocks when in link state

	private static boolean dirty;
	private static boolean levelStarted;           // saved actor states and stats are to be restored
	/**
	 * When set, the build ends by calling packTileData once and then clears the flag.
	 */
	private static boolean flushPending;
	private static int spawnCount;
	/**
	 * Largest row index seen. Unless it is reset, the next build numbers its rows from here.
	 */
	private static int maxRow;

    /**
     * Copy of maxRow taken at build start and added to every record's row index.
     */
    static int gridOffset;

    static Actor[] backgroundSprites;
    static Actor[] doorLinks;
    static Actor[] bulletSprites;
    static Actor[] gateLinks;
    static Actor[] coinLinks;
    static Actor[] keyLinks;
    static Actor[] lockLinks;
    static Actor[] ballLinks;
    static Actor[] platformSprites;
    static Actor checkpointItem;
    static Actor[] ropeLinks;
    static Actor[] chainLinks;
    static Actor keySprite;
    static Actor[] coinSprites;
    static Actor[] decorSprites;
    static Actor exitGate;
    static Actor rescueSprite;
    static Actor bonusGate;
    /**
     * The restore step searches these by their coins field to match saved entries.
     */
    static Actor[] objects;
    static int objectCount;
    static Actor[] extraActors;
	static int cursorX;          // number of entries in extraActors
	private static int pendingSpawns;        // number of entries in lifts
	/**
	 * Holds at most 20 actors; lift records beyond that are built and then dropped.
	 */
	static Actor[] lifts;

    /**
     * The build applies pending actions to the first 706 slots and skips null ones.
     */
    static Actor[] allActors;

	private static int sinceLastEvent; // number of level sprites

	/**
	 * A negative entry means the matching spriteFrames value indexes animatedObjects, not a frame
	 * of a sprite sheet.
	 */
	private static byte[] spriteSheetIndex;
	private static short[] spriteFrames;
	private static short[] spriteXs, spriteYs;
	/**
	 * The build clears the first 368 entries.
	 */
	private static boolean[] cellDirty;
    static Actor[] animatedObjects;

    /**
     * Sprite indices grouped cell by cell; cellStart marks where each cell's slice begins.
     */
    private static short[] drawOrder2;
	/**
	 * Holds one entry per cell plus a final end marker, so cell c owns drawOrder2 from
	 * cellStart[c] to cellStart[c+1] - 1.
	 */
	private static short[] cellStart;
	private static int[] layerCounts;
	private static int lastCellX;
	private static int lastCellY;
	private static int gridCols;
	private static int gridRows;

	private static byte[] extraSaveData; // saved actor states

	/**
	 * When a started level is rebuilt, savedCounterA is copied into counterA.
	 */
	private static int counterA, savedCounterA;
	private static int bestScore;
	private static int coinsCollected;
									   // stats
	static short healthStat;
	static short energyStat;
	static short ammoStat;
	static short boostStat;
	static short coinsStat;
	static short nitroStat;
	/**
	 * agilityStat through nextJump are saved copies. A restart copies them into healthStat through
	 * nitroStat, pairing them in declaration order.
	 */
	private static short agilityStat;
	private static short luckStat;
	private static short magicStat;
	private static short nextDown;
	private static short nextFire;
	private static short nextJump;

	/**
	 * preserveActors skips hero and lift records, and re-adds tiles and type 1 sprites only when
	 * remapExisting is set. remapExisting also duplicates those at x minus linkWidth*22. shift
	 * moves every record right by shift*22, so shift 2 adds 44. fullReload clears the world first
	 * and leaves the hero and the camera alone.
	 */
	private static void buildLevel(boolean preserveActors, boolean remapExisting, int shift, boolean fullReload) {

		int ptr = 0;
				
		// Counts each type 3 actor plus the stats[18] value of each type 7 actor.
		spawnCount = 0;

        // Parameter buffer; its 22 slots allow a record's dataLen to be at most 26.
        int[] tmpH = new int[22];

        // Sequence buffer; its 60 slots hold at most 20 triples.
        int[] tmpF = new int[60];

		// clean - full reload
		if (fullReload)
			resetWorld();

		// Row numbering restarts at zero here; otherwise rows continue after the previous build's
		// highest row.
		if (fullReload || preserveActors)
			maxRow = 0;

		// determine numbered row offset
        gridOffset = maxRow;

        // Border rectangles are rebuilt starting from index 0.
        Actor.count = 0;

        clearParticles(true);

        Actor.alertShown = false;

		// go through map
		while (ptr < levelData2.length) {

			// dataLen counts the four header shorts plus the parameters, so a dataLen of 7 means
			// three parameters.
			int dataLen = levelData2[ptr++] & 0xff;

			// read number to determine object type
			short hid = (short) ((levelData2[ptr++] & 0xff) + ((levelData2[ptr++] & 0xff) << 8));

            // Each short is built low byte first: bytes 0x10, 0x02 give 0x0210, which is 528.
            // Values from 0x8000 upward become negative.
            short hty_idx = (short) ((levelData2[ptr++] & 0xff) + ((levelData2[ptr++] & 0xff) << 8));

            // With a gridOffset of 12, row index 3 becomes 15.
            short hty = (short) (hty_idx + gridOffset);

            short hsh = (short) ((levelData2[ptr++] & 0xff) + ((levelData2[ptr++] & 0xff) << 8));
            short hlo = (short) ((levelData2[ptr++] & 0xff) + ((levelData2[ptr++] & 0xff) << 8));

			// calculate maximum row
            if (maxRow < hty)
				maxRow = hty;

            // Shift 1 turns x 30 into 52.
            hsh += shift * 22;

			// read parameters into buffer
			int cnt = 0;
			// Slots with no parameter are zeroed below, so values from the previous record do not
			// carry over.
			while (cnt < dataLen - 4) {
				tmpH[cnt++] = (short) ((levelData2[ptr++] & 0xff) + ((levelData2[ptr++] & 0xff) << 8));
			}
			while (cnt < 22) {
				tmpH[cnt++] = 0;
			}

			// read sequence information
			short nSeq = (short) ((levelData2[ptr++] & 0xff) + ((levelData2[ptr++] & 0xff) << 8));
			// The triples are read only so that ptr lands on the start of the next record.
			for (int seq = 0; seq < nSeq * 3; seq++) {
                tmpF[seq] = (short) ((levelData2[ptr++] & 0xff) + ((levelData2[ptr++] & 0xff) << 8));
			}

            switch (hid) {

				// When actors are preserved and remapExisting is false, tile records are skipped.
				case 0: // tile
                    if (!preserveActors) {
						// A negative third parameter means no tile is queued.
						if (tmpH[2] >= 0)
							queueTile(tmpH[0], tmpH[1], tmpH[2], hsh, hlo);
                    } else if (remapExisting) {
                        if (tmpH[2] >= 0)
							queueTile(tmpH[0], tmpH[1], tmpH[2], hsh, hlo);
						// Only tiles at or beyond linkWidth*22 get a second copy. With linkWidth
						// 10, x 250 is also queued at 30, while x 200 is not.
						if (hsh >= linkWidth * 22) {
							if (tmpH[2] >= 0)
								queueTile(tmpH[0], tmpH[1], tmpH[2], hsh - linkWidth * 22, hlo);
                        }
                    }
					break;

                case 1:

                    // Uses the same gating as tiles, including the shifted duplicate.
                    if (!preserveActors) {
                        spawnSprite(hsh, hlo, hty, tmpH);
                    } else if (remapExisting) {
                        spawnSprite(hsh, hlo, hty, tmpH);
                        if (hsh >= linkWidth * 22) {
                            spawnSprite(hsh - linkWidth * 22, hlo, hty, tmpH);
                        }
                    }
					break;

                case 2: // hero
                    if (!preserveActors) {
                        // The selected slot's stage type picks the hero's third constructor
                        // argument and its animIndex. Type 2 also creates a linked effect actor
                        // and adds it to coinLinks. Any other stage type creates no hero here.
                        if (stageTypes[selectedSlot] == 1) {
                            GameCanvas.hero = new Actor((byte) 2, new int[] { 0 }, 5, 0, 0, hty);
                            Actor.firstEffect = null;
                            GameCanvas.hero.animIndex = 0;
                        } else if (stageTypes[selectedSlot] == 2) {
                            GameCanvas.hero = new Actor((byte) 2, new int[] { 0 }, 6, 0, 0, hty);
                            Actor s = Actor.firstEffect = new Actor((byte) 14, new int[] { 2, 0, -1, 50 }, 25, hsh, hlo, ++Actor.nextId);
                            insertActor(s, (byte) 6);
                            addToPool(Actor.firstEffect, coinLinks);
                            Actor.firstEffect.flags |= 0x40000;
                            GameCanvas.hero.animIndex = 0;
                        } else if (stageTypes[selectedSlot] == 0) {
                            GameCanvas.hero = new Actor((byte) 2, new int[] { 0 }, 5, 0, 0, hty);
                            Actor.firstEffect = null;
                            GameCanvas.hero.animIndex = 1;
                        }
                        Actor.player2 = GameCanvas.hero;
                        Actor.bgX = Actor.maxSpeed;
                        Actor.pendingTarget = Actor.firstEffect;
                        GameCanvas.hero.setAction2(0);
                        insertActor(GameCanvas.hero, (byte) 6);
                        Actor.hitBox = GameCanvas.hero.getPositionsAt(0, 0);

                        Actor.ammo = 0;
                        GameCanvas.hero.owner = null;
                        GameCanvas.hero.target = null;
                        Actor.carriedActor = null;
                        Actor.boss = null;
                        Actor.grabbedActor = null;

                        // boss2 is created together with every hero. Like firstEffect it gets flag
                        // 0x40000, and the state restore below exempts it.
                        Actor hps = Actor.boss2 = new Actor((byte) 17, new int[] { 10, 37, 7, 0, -1 }, 10, 0, 0, ++Actor.nextId);
                        hps.flags |= 0x40000;
                        insertActor(Actor.boss2, (byte) 7);
                        // Positions carry 8 fractional bits, so x 30 becomes 7680.
                        GameCanvas.hero.posX = hsh << 8;
                        GameCanvas.hero.posY = hlo << 8;
                        GameCanvas.hero.setFacing(tmpH[0]);

                        Actor.score2 = tmpH[1];

                        if (Actor.colorIndex == 3)
                            GameCanvas.hero.direction = 1;
						else
                            GameCanvas.hero.direction = 0;
                        focusCamera(GameCanvas.hero);
                    }
					break;

				case 3: {
                    Actor actor = new Actor((byte) 3, tmpH, tmpH[2], hsh, hlo, hty);
                    addToPool(actor, backgroundSprites);
					actor.setAction(5);
                    insertActor(actor, (byte) 6);
                    spawnCount++;
					break;
				}

				case 4: {
                    Actor actor = new Actor((byte) 4, tmpH, 11, hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, ballLinks);
					break;
				}

				case 5: // border
					// Stores a border rectangle with both corners scaled by 256. For example, x 10
					// with a width of 5 spans 2560 to 3840.
					Actor.bufferA[Actor.count] = hty;
					Actor.bufferB[Actor.count] = hsh << 8;
					Actor.bufferC[Actor.count] = hlo << 8;
					Actor.bufferD[Actor.count] = (hsh + tmpH[0]) << 8;
					Actor.bufferE[Actor.count] = (hlo + tmpH[1]) << 8;
                    Actor.count++;
					break;

				case 6: {
                    Actor actor = new Actor((byte) 5, tmpH, 10, hsh, hlo, hty);
                    insertActor(actor, (byte) 7);
					break;
				}

				case 7: {
                    Actor actor = new Actor((byte) 6, tmpH, tmpH[2], hsh, hlo, hty);
                    addToPool(actor, doorLinks);
                    insertActor(actor, (byte) 6);
					spawnCount += actor.stats[18];
					break;
				}

				case 8: {
                    Actor actor = new Actor((byte) 7, tmpH, -1, hsh, hlo, hty);
                    insertActor(actor, (byte) 2);
					break;
				}

				case 9: {
                    Actor actor = new Actor((byte) 8, tmpH, tmpH[0], hsh, hlo, hty);
					insertActor(actor, (byte) 6);
					break;
				}

				case 10: {
                    Actor actor = new Actor((byte) 10, tmpH, tmpH[0], hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, bulletSprites);
					break;
				}

				case 11:
					if (!preserveActors) {
	                    Actor actor = new Actor((byte) 11, tmpH, -1, hsh, hlo, hty);
	                    // When 20 lifts are already stored, this actor is built but not kept.
	                    if (pendingSpawns != 20) {
	                        lifts[pendingSpawns] = actor;
	                        pendingSpawns++;
						}
					}
					break;

				case 12: {
                    Actor actor = new Actor((byte) 12, tmpH, tmpH[0], hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, gateLinks);
					break;
				}

				case 13: {
                    Actor actor = new Actor((byte) 14, tmpH, 25, hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, coinLinks);
					break;
				}

				case 14: {
                    Actor actor = new Actor((byte) 15, tmpH, tmpH[0], hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, keyLinks);
					break;
				}

				case 15: {
                    Actor actor = new Actor((byte) 16, tmpH, tmpH[0], hsh, hlo, hty);
					// The second argument here comes from the actor's own stats[9]; the next case
					// takes it from tmpH[2].
					insertActor(actor, (byte) actor.stats[9]);
                    addToPool(actor, lockLinks);
					break;
				}

				case 16: {
                    Actor actor = new Actor((byte) 17, tmpH, tmpH[0], hsh, hlo, hty);
                    insertActor(actor, (byte) tmpH[2]);
					break;
				}

				case 17: {
                    Actor actor = new Actor((byte) 18, tmpH, tmpH[0], hsh, hlo, hty);
                    insertActor(actor, (byte) 6);
					break;
				}

				case 18: {
                    Actor actor = new Actor((byte) 19, tmpH, 25, hsh, hlo, hty);
                    insertActor(actor, (byte) 6);
                    addToPool(actor, platformSprites);
					break;
				}

				case 19: {
                    Actor actor = new Actor((byte) 20, tmpH, 25, hsh, hlo, hty);
                    insertActor(actor, (byte) 6);
					break;
				}

				case 20: {
                    Actor actor = new Actor((byte) 21, tmpH, 33, hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    checkpointItem = actor;
					break;
				}

				case 21: {
                    Actor actor = new Actor((byte) 22, tmpH, tmpH[0], hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, ropeLinks);
					break;
				}

				case 22: {
                    Actor actor = new Actor((byte) 23, tmpH, 35, hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, chainLinks);
					break;
				}

				case 23: {
                    Actor actor = new Actor((byte) 24, tmpH, 36, hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    keySprite = actor;
					break;
				}

				case 24: {
                    Actor actor = new Actor((byte) 25, tmpH, 37, hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, coinSprites);
					break;
				}

				case 25: {
                    Actor actor = new Actor((byte) 26, tmpH, 37, hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    addToPool(actor, decorSprites);
					break;
				}

				case 26: {
                    Actor actor = new Actor((byte) 27, tmpH, 38, hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    exitGate = actor;
					break;
				}

				case 27: {
                    Actor actor = new Actor((byte) 28, tmpH, 38, hsh, hlo, hty);
                    insertActor(actor, (byte) 6);
					break;
				}

				case 28: {
                    Actor actor = new Actor((byte) 30, tmpH, tmpH[0], hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    rescueSprite = actor;
					break;
				}

				case 29: {
                    Actor actor = new Actor((byte) 31, tmpH, tmpH[0], hsh, hlo, hty);
					insertActor(actor, (byte) 6);
                    bonusGate = actor;
					break;
				}

				// Types 100 to 109 go into extraActors through addExtraActor rather than through
				// insertActor.
				case 100:
                    addExtraActor(new Actor((byte) 100, tmpH, -1, hsh, hlo, hty));
					break;

				case 101:
                    addExtraActor(new Actor((byte) 101, tmpH, -1, hsh, hlo, hty));
					break;

				case 102:
                    addExtraActor(new Actor((byte) 102, tmpH, -1, hsh, hlo, hty));
					break;

				case 103:
                    addExtraActor(new Actor((byte) 103, tmpH, -1, hsh, hlo, hty));
					break;

				case 104:
                    addExtraActor(new Actor((byte) 104, tmpH, -1, hsh, hlo, hty));
					break;

				case 105:
                    addExtraActor(new Actor((byte) 105, tmpH, -1, hsh, hlo, hty));
					break;

				case 106:
                    addExtraActor(new Actor((byte) 106, tmpH, -1, hsh, hlo, hty));
					break;

				case 107:
                    addExtraActor(new Actor((byte) 107, tmpH, -1, hsh, hlo, hty));
					break;

				case 108:
                    addExtraActor(new Actor((byte) 108, tmpH, -1, hsh, hlo, hty));
					break;

				case 109:
                    addExtraActor(new Actor((byte) 109, tmpH, -1, hsh, hlo, hty));
					break;

			}
		}

		// restore saved actors
		if (levelStarted && extraSaveData != null) {

			// Restore runs only on the first build after a level start, and only when saved data
			// exists.
			byte[] blob = extraSaveData;
			ptr = 0;

			// Negating state marks each object as unmatched. firstEffect and boss2 are exempt.
			for (int al = 0; al < objectCount; al++) {
                if (objects[al] == Actor.firstEffect || objects[al] == Actor.boss2)
					continue;
                objects[al].state = (byte) -objects[al].state;
			}

			// Each saved entry holds an id, a type byte and then data whose length readFrom
			// reports.
			while (ptr < blob.length) {
				// read actor id to determine whether it exists
                short alid = readShort(blob, ptr);
				ptr += 2;
				byte type = blob[ptr++];
				boolean re = false;
                for (int al = 0; al < objectCount; al++) {
                    // The first object with a matching coins id wins. Its state is flipped back
                    // before readFrom, and setting al to objectCount ends the search.
                    if (objects[al].coins == alid) {
                        objects[al].state = (byte) -objects[al].state;
                        ptr += objects[al].readFrom(blob, ptr);
						re = true;
                        al = objectCount;
					}
				}
				if (!re) {
					// Entries with no match in objects are looked up in extraActors.
					for (int al = 0; al < cursorX; al++) {
						if (extraActors[al].coins == alid) {
							ptr += extraActors[al].readFrom(blob, ptr);
							re = true;
							al = cursorX;
						}
					}
				}
				// create new actor
				if (!re) {
                    Actor na;

                    int[] param = new int[22];

					// Otherwise a new actor of the saved type, built with zeroed parameters, reads
					// the entry. Stage type 2 passes 4 as its third argument instead of 0.
					if (stageTypes[selectedSlot] == 2) {
						na = new Actor(type, param, 4, 0, 0, -1);
					} else {
						na = new Actor(type, param, 0, 0, 0, -1);
					}
					ptr += na.readFrom(blob, ptr);

				}
			}

			// Objects whose state is still negative had no saved entry and get state 0. An object
			// whose state was 0 ends at 0 either way.
			for (int al = 0; al < objectCount; al++) {
                if (objects[al].state < 0 && objects[al] != Actor.firstEffect && objects[al] != Actor.boss2)
					objects[al].state = 0;
			}

		}

		// Restores the live stats from their saved copies. levelStarted is cleared at the end of
		// the build, so this happens once per start.
		if (levelStarted) {
			dirty = false;
			bestScore = coinsCollected;
			counterA = savedCounterA;
			healthStat = agilityStat;
			energyStat = luckStat;
			ammoStat = magicStat;
			boostStat = nextDown;
			coinsStat = nextFire;
			nitroStat = nextJump;
		}

		// apply the above actions
        for (int i = 0; i < 706; i++)
            if (allActors[i] != null) {
                // Runs only after all records and restores are done, so every action sees the
                // final set of actors.
                allActors[i].applyAction();
			}

		// reset grid
		lastCellX = -1;
		lastCellY = -1;

		// determine actor grid dimensions
		gridCols = (mapWidth * 22 + 88 - 1) / 88;
		// Rounds up: a mapWidth of 40 gives (880 + 87) / 88 = 10 columns.
		gridRows = (mapHeight * 22 + 88 - 1) / 88;

		// reserve areas for actor grid list
		cellStart = new short[gridCols * gridRows + 1];

		// cellStart has one more entry than there are cells, used as the end marker. With no level
		// sprites every cellStart entry stays 0 and drawOrder2 keeps its old contents.
		if (sinceLastEvent != 0) {

			// form cell lists of objects (objects may overlap)
			short[] cT = new short[gridCols * gridRows];

			// first count required loop
			int sp = 0;
			int[] sprBoundsA = new int[4];
			// The first pass only counts cell registrations, which sizes the node array.
			for (short spr = 0; spr < sinceLastEvent; spr++) {

				if (spriteSheetIndex[spr] >= 0)
					sprites[spriteSheetIndex[spr]].getFrameBounds(sprBoundsA,
							spriteFrames[spr], spriteXs[spr], spriteYs[spr], 0);
				else {
                    int[] pcb = animatedObjects[spriteFrames[spr]].computeBounds();
					sprBoundsA[0] = pcb[0] >> 8;
					sprBoundsA[1] = pcb[1] >> 8;
					sprBoundsA[2] = pcb[2] >> 8;
					sprBoundsA[3] = pcb[3] >> 8;
				}

				// determine grid cells
				int csX = sprBoundsA[0] / 88;
				// Integer division truncates toward zero, so bounds from -87 to 87 all fall in
				// cell 0. Only -88 or less gives -1, which is then clamped.
				int csY = sprBoundsA[1] / 88;
				if (csX < 0)
					csX = 0;
				if (csY < 0)
					csY = 0;
				int ceX = sprBoundsA[2] / 88;
				int ceY = sprBoundsA[3] / 88;
				if (ceX >= gridCols)
					ceX = gridCols - 1;
				if (ceY >= gridRows)
					ceY = gridRows - 1;

				// ceX below csX means the right edge lies left of the grid, so no cell is counted.
				// Otherwise bounds x 100 to 250 and y 0 to 50 span columns 1 and 2 of row 0 and
				// add 2.
				if (ceX < csX) {

					// object lies beyond the left map border; nothing to register
					if (spriteSheetIndex[spr] >= 0) {
					}
				} else {
					// register at cTs
					sp += (ceX - csX + 1) * (ceY - csY + 1);
				}
			}

			// second fill

			// array for linked list - the size is worst case
			short[] acS = new short[sp * 2 + 300];

			// reset auxiliary arrays
			short ap = 1;

			System.currentTimeMillis();

			// acS stores two shorts per node, a sprite index and the next node's index. Nodes
			// start at ap = 1 so that 0 can end a chain, and cT holds each cell's head, with 0
			// meaning empty. whm counts the nodes actually made and sizes drawOrder2 exactly.
			int whm = 0;
			for (short spr = 0; spr < sinceLastEvent; spr++) {

				int csX, csY, ceX, ceY;

				// determine grid cells
				if (spriteSheetIndex[spr] >= 0) {
					sprites[spriteSheetIndex[spr]].getFrameBounds(sprBoundsA,
							spriteFrames[spr], spriteXs[spr], spriteYs[spr], 0);
					csX = sprBoundsA[0] / 88;
					csY = sprBoundsA[1] / 88;
					ceX = sprBoundsA[2] / 88;
					ceY = sprBoundsA[3] / 88;
				} else {
                    int[] pcb = animatedObjects[spriteFrames[spr]].computeBounds();
					// Actor bounds carry 8 fractional bits, which the shift drops before dividing
					// into cells.
					csX = (pcb[0] >> 8) / 88;
					csY = (pcb[1] >> 8) / 88;
					ceX = (pcb[2] >> 8) / 88;
					ceY = (pcb[3] >> 8) / 88;
				}

				if (csX < 0)
					csX = 0;
				if (csY < 0)
					csY = 0;
				if (ceX >= gridCols)
					ceX = gridCols - 1;
				if (ceY >= gridRows)
					ceY = gridRows - 1;

				if (ceX >= csX) {
					for (int y = csY; y <= ceY; y++) {
						// Cells are numbered row by row: cell = x + y * gridCols.
						short cell = (short) (csX + y * gridCols);
						for (int x = csX; x <= ceX; x++) {

							// insert into linked list
							acS[ap] = spr;
							// New nodes go in at the head of the chain, so before sorting a chain
							// lists sprites in reverse insertion order.
							acS[ap + 1] = cT[cell];
							cT[cell] = ap;
							ap += 2;
                            whm++;
							cell++;
						}
					}
				}
			}

			System.currentTimeMillis();

			// third convert to cell arrays
			short ul = 0;
			short cell = 0;
			GameCanvas.drawOrder2 = new short[whm];
			for (int y = 0; y < gridRows; y++) {
				for (int x = 0; x < gridCols; x++) {

					// Each cell's slice begins where the previous cell's slice ended. After the
					// loop, one more entry closes the last slice.
					cellStart[cell] = ul;

					// walk the chain
					for (short sea = cT[cell]; sea != 0; sea = acS[sea + 1])
						drawOrder2[ul++] = acS[sea];

					// Sorts the slice, both ends inclusive, using spriteYs and spriteXs. For an
					// empty cell the end passed is one below the start.
					sortTilesByDepth(cellStart[cell], ul - 1, drawOrder2, spriteYs, spriteXs);

					cell++;
				}
			}

			System.currentTimeMillis();

			// mark end
			cellStart[cell] = ul;

			// reset layers
            for (int layer = 0; layer < 3; layer++)
                layerCounts[layer] = 0;

			// reset map changes table
            for (int grid = 0; grid < 368; grid++)
                cellDirty[grid] = false;

		}

		// Cleared so that a later rebuild neither replays saved states nor restores stats again.
		levelStarted = false;

		// Without a full reload the existing hero is reset and the camera refocused on it.
		if (!fullReload) {

			// reset the hero
			hero.reset();

			// determine correct position
			focusCamera(hero);

		}

		if (flushPending) {
			packTileData();
			flushPending = false;
		}

		// initiate camera
		if (!fullReload) {
            // The camera follows the hero from offset zero in mode 0.
            cameraTarget = hero;
            mode = 0;
            camX = 0;
            camY = 0;
		}


	}

}

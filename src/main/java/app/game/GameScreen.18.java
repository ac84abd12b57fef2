package app.game;

// Main game screen. This part holds the script interpreter: it runs opcodes from the script
// buffer, starts and resumes scripts, and drives entities, tiles and cursors.
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {

    private static long lastFrameTime;
    static long elapsedTime;
    private static int[] originPoint = new int[3];
    private static int cursorIndex;
    private static long deadlineTime;
    private static boolean running2 = true;
    private static int[] argBuffer = new int[5];
    private static boolean paused4 = false;
    private static boolean dirty;
    public static int pointerX = 0;
    private static int levelIndex = 0;
    private static int subLevelIndex = 0;
    private static boolean paused2 = false;
    private static boolean refreshPending = false;
    private static boolean layoutPending = false;
    private static boolean inputPending = false;

    static int defaultFlags = 0;
    static int screenState;
    private static int resultCode;
    static int mode;
    private static boolean quitRequested;
    private static boolean resumeRequested = false;
    static Sprite[] sprites;
    static Sprite[] bulletTypes;
    static AnimSprite[] widgets;

    private static boolean dirty5 = false;
    private static boolean paused3 = false;
    private static int phase = 0;
    private static int coinCount = 0;
    private static int ammoCount = 0;
    private static Sprite[] activeList = null;
    private static int cursor = 0;
    private static int actionStep = 0;
    private static Sprite focusSprite = null;
    private static boolean cutscene = false;
    private static int actionKind = 0;
    private static Entity currentMusic = null;
    private static boolean waiting = false;
    private static boolean inputLocked = false;
    private static int idleTicks = 0;
    private static int cursorEnd;
    private static int costTotal;
    private static int frameCounter;
    private static int[] targetPoint = new int[3];
    private static int[] offsetPoint = new int[3];
    private static boolean cutscene2 = false;
    private static int selectedIndex = -1;
    private static int currentTrack = -1;
    private static int lastIndex = -1;
    static boolean gameOver = false;
    private static boolean busy = false;
    private static boolean soundEnabled = true;
    private static int accumulator = 0;
    private static int[] battleArgs = new int[8];
    private static int lastEffectId = -1;
    private static int[] elemIndex = new int[20];
    private static short[][] tileShapes;
    private static int[] maskBits = { 258, 16388, 1032, 4112, 258 };
    private static int[][] actionTable;
    private static int activeSlot = -1;
    private static boolean boardReady;
    private static byte[] levelBytes;
    private static short[] frameTable;
    private static byte[] flagBytes;
    static short[][] spriteFrames;
    static Entity selectedEntity;
    static Entity[] bullets;
    static Entity[] pickups;
    static Entity[] enemies2;
    private static Entity[] boardSprites;
    static Entity[] enemies3;
    static Entity[] npcs;
    static Entity[] props;
    static Entity[] activeEntities;
    static Entity[] barriers;
    static Entity[] doors;
    private static Entity[] exitEntities;
    static Entity player;
    private static Entity[] projectiles;
    static byte[] mapBytes;
    private static byte[][][] layerData;
    static int layerCount;
    private static byte[] tileFlags;
    static int tileCount;
    private static Entity focusEntity;
    private static short[] animFrames;
    private static boolean loaded;
    private static byte[][] fontData;
    private static byte[] mapData;

    static byte[] scriptBytes;
    private static int[] scriptOffsets;

    private static byte[] dataBytes;
    private static int nextScriptBlock;
    static int scriptPos;
    private static int currentLabel;
    private static int blockTicks;
    static Entity cursorEntity;
    private static boolean busy2;
    private static int delayTicks;
    private static boolean failed;
    private static int endAction;
    private static boolean flagG;
    private static int chatX;

    private static byte[] maxSelections;
    private static byte[][] cellTypes;
    private static byte[][] cellFlags;
    private static short[][] cellHeights;
    private static byte[][] cellMarks;
    private static byte[][] cellLinks;
    private static int[][] cellCounts;
    private static byte[] assignments;
    private static int assignmentCount;
    private static short[][] spawnPoints;
    private static byte[] bgRowBuffer;

    static final String[] labels;

    private static byte[] alphaTable;

    /**
     * Reports whether a block contains no op of 170 or more, the ops that suspend executeOps. The
     * op count comes from dataBytes[index], and a count of 0 returns true.
     */
    static boolean isScriptIdle(int index) {
        int pos = scriptOffsets[index];
        int count = dataBytes[index];
        int op = scriptBytes[pos] & 0xFF;
        while (count > 0) {
            if (op >= 170) return false;
            if (--count > 0) {
                // Steps over one record: 2 header bytes plus two bytes per argument.
                pos += 2 + (scriptBytes[pos + 1] << 1);
                op = scriptBytes[pos] & 0xFF;
            }
        }
        return true;
    }

    /**
     * Clears failed first, so a new run is in fast-forward only when screenState is 2.
     */
    static boolean startScript(int index) {
        return runScript(index, true);
    }

    /**
     * With keepFailed false, failed is left as it stands. endAction is always reset to 0, so
     * nothing follows completion.
     */
    private static boolean runScript(int index, boolean keepFailed) {
        if (keepFailed) failed = false;
        endAction = 0;
        boolean result = false;
        return result = runScriptFrom(index);
    }

    /**
     * endAction 1 makes completion call restart(), and 2 makes it call showTitle().
     */
    static void startScriptEnding(int index, int action) {
        endAction = action;
        failed = false;
        runScriptFrom(index);
    }

    /**
     * The label indexes both scriptOffsets and dataBytes. blockTicks counts the op records left in
     * the current block.
     */
    private static boolean runScriptFrom(int label) {
        currentLabel = label;
        scriptPos = scriptOffsets[label];
        blockTicks = dataBytes[label];
        return executeOps();
    }

    /**
     * Runs ops until the block ends or a blocking op of 170 or more is reached. Returns true when
     * the block finished or right after op 149, and false when suspended on a blocking op.
     */
    private static boolean executeOps() {
        int op = scriptBytes[scriptPos] & 0xFF;
        int pos = scriptPos + 2;
        boolean finished = false;
        boolean skipAdvance = false;
        // Fast-forward mode. Ops with visible or audible effects are skipped or completed at once
        // instead of being played out.
        boolean skipActions = failed || screenState == 2;
        int needRedraw = 1;

        // Ops 170 and above stop the loop and are handled after it.
        while (blockTicks > 0 && op < 170) {
            switch (op) {
                case 110:
                    moveEntity(
                            readShort(scriptBytes, pos),
                            readShort(scriptBytes, pos + 2),
                            readShort(scriptBytes, pos + 4),
                            readShort(scriptBytes, pos + 6));
                    break;
                case 111: {
                    short pivot = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    Entity ent = cursorEntity;
                    if (ent != null) {
                        // Sprite coordinates carry 14 fractional bits. Shifting them down and
                        // adding 8 gives an integer point, and value << 4 then steps in units of
                        // 16, so value 2 moves 32.
                        int px = (ent.sprite.x >> 14) + 8;
                        int py = (ent.sprite.y >> 14) + 8;
                        // Pivots 0 and 2 place the player 16 above or 16 left of that point.
                        // Pivots 1 and 3 also add attrs[3] or attrs[2] times 16 for kind 15. Any
                        // other pivot puts the player on the point itself.
                        if (pivot == 0) {
                            px += value << 4;
                            py -= 16;
                        } else if (pivot == 1) {
                            px += value << 4;
                            if (ent.kind == 15) py += ent.attrs[3] << 4;
                        } else if (pivot == 2) {
                            px -= 16;
                            py += value << 4;
                        } else if (pivot == 3) {
                            if (ent.kind == 15) px += ent.attrs[2] << 4;
                            py += value << 4;
                        }
                        player.sprite.setPosition(px, py);
                    }
                    break;
                }
                case 112: {
                    short slot = readShort(scriptBytes, pos);
                    short index = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    Entity ent = getEntity(slot, index);
                    if (ent != null) {
                        ent.attrs[6] = value;
                        ent.attrs[8] = 1;
                    }
                    break;
                }
                case 113: {
                    short slot = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    Entity ent = props[slot];
                    // Only kinds 22, 23 and 26 take the value, each into a different attribute.
                    // Other kinds ignore it.
                    switch (ent.kind) {
                        case 22:
                            ent.attrs[5] = value;
                            break;
                        case 23:
                            ent.attrs[3] = value;
                            break;
                        case 26:
                            ent.attrs[1] = value;
                            break;
                    }
                    break;
                }
                case 114: {
                    short slot = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    Entity ent = props[slot];
                    int courseIndex;
                    switch (ent.kind) {
                        // Kind 34 keeps this value in attrs[3] and every other kind in attrs[0].
                        // Then kind 23 resets its attrs, and kind 34 with attrs[7] equal to 3
                        // fires effect 21.
                        case 34:
                            courseIndex = 3;
                            break;
                        default:
                            courseIndex = 0;
                    }
                    ent.attrs[courseIndex] = value;
                    switch (ent.kind) {
                        case 23:
                            Entity.resetAttrs(ent.attrs);
                            break;
                        case 34:
                            if (ent.attrs[7] == 3) triggerEffect(21);
                            break;
                    }
                    break;
                }
                case 115: {
                    short slot = readShort(scriptBytes, pos);
                    short index = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    Entity ent = boardSprites[slot];
                    if (ent != null) {
                        ent.attrs[index] = value;
                        // attrs[18] holds a cache slot or -1. Setting attrs[8] to 1 allocates a
                        // slot only if none is held, and any other value releases the held one, so
                        // a slot is neither leaked nor freed twice. This happens only while
                        // attrs[11] is non-zero.
                        if (index == 8 && ent.attrs[11] != 0) {
                            if (value == 1) {
                                ent.attrs[11] = 1;
                                if (ent.attrs[18] < 0) ent.attrs[18] = allocCacheSlot();
                            } else {
                                ent.attrs[11] = 1;
                                if (ent.attrs[18] >= 0) {
                                    releaseCacheSlot(ent.attrs[18]);
                                    ent.attrs[18] = -1;
                                }
                            }
                        }
                    }
                    break;
                }
                case 116: {
                    short slot = readShort(scriptBytes, pos);
                    short index = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    boardSprites[slot].attrs[index] += value;
                    break;
                }
                case 117:
                    playGroup(readShort(scriptBytes, pos));
                    // In fast-forward the group is pumped to completion here. The loop ends only
                    // when isGroupIdle reports true.
                    if (skipActions) {
                        boolean idle = false;
                        while (!idle) {
                            updateTracks();
                            idle = isGroupIdle(readShort(scriptBytes, pos));
                        }
                    }
                    break;
                case 118: {
                    short slot1 = readShort(scriptBytes, pos);
                    short value1 = readShort(scriptBytes, pos + 2);
                    short x = readShort(scriptBytes, pos + 4);
                    short y = readShort(scriptBytes, pos + 6);
                    short mapIndex = readShort(scriptBytes, pos + 8);
                    short spawnIndex = readShort(scriptBytes, pos + 10);
                    short orientation = readShort(scriptBytes, pos + 12);
                    // keepActive is 1 only when the argument at pos + 16 is exactly 1.
                    int keepActive = (readShort(scriptBytes, pos + 16) == 1) ? 1 : 0;
                    Entity ent = getEntity(slot1, value1);
                    boolean specialEntity = ent != null && (ent.kind == 15 || ent.kind == 10 || ent.kind == 11
                            || ent.kind == 12 || ent.kind == 13 || ent.kind == 17
                            || ent.kind == 13 || ent.kind == 5);
                    if (ent != null) {
                        // The footprint is lifted before the move and laid down again afterwards,
                        // so the old cells do not stay occupied. Kind 5 uses applyFootprint with 1
                        // and later 0; the other kinds are cleared now and later re-stamped and
                        // relinked into enemies3.
                        if (specialEntity) {
                            if (ent.kind == 5) applyFootprint(ent, 1); else clearEntityFootprint(ent);
                        }
                        if (ent.kind == 0) Entity.setCurrent(null);
                        // mapIndex 4 selects the spawnPoints table, indexed by spawnIndex.
                        // Otherwise non-negative mapIndex and spawnIndex name another entity to
                        // stand beside.
                        if (mapIndex == 4) {
                            short[] spawnPos = spawnPoints[spawnIndex];
                            ent.sprite.setPosition(spawnPos[0], spawnPos[1]);
                        } else if (mapIndex >= 0 && spawnIndex >= 0) {
                            Entity other = getEntity(mapIndex, spawnIndex);
                            if (other != null) {
                                ent.sprite.x = other.sprite.x;
                                ent.sprite.y = other.sprite.y;
                                // 16384 is 1 << 14, one whole unit in the 14-bit fixed-point
                                // sprite coordinates. It places this entity just right of the
                                // other for orientation 1 and just left otherwise.
                                if (orientation == 1) ent.sprite.x += 16384; else ent.sprite.x -= 16384;
                                if (keepActive != 0 && ent.kind == 15) {
                                    ent.attrs[22] = spawnIndex;
                                    ent.attrs[23] = mapIndex;
                                }
                            }
                        } else {
                            // Tile coordinates become pixel centres: tile 3 gives (3 << 4) + 8 =
                            // 56.
                            ent.sprite.setPosition((x << 4) + 8, (y << 4) + 8);
                        }
                        // For kind 15, attrs[22] and attrs[23] hold the anchor index and map slot.
                        // They are cleared to -1 unless keepActive is set. When keepActive is set,
                        // the spawn-table branch leaves them as they were.
                        if (keepActive == 0 && ent.kind == 15) {
                            ent.attrs[22] = -1;
                            ent.attrs[23] = -1;
                        }
                        if (specialEntity) {
                            if (ent.kind == 5) {
                                applyFootprint(ent, 0);
                            } else {
                                stampEntity(ent, true);
                                Entity.link(enemies3, ent);
                            }
                        }
                    }
                    break;
                }
                case 119:
                    placeEntity(
                            readShort(scriptBytes, pos),
                            readShort(scriptBytes, pos + 2),
                            readShort(scriptBytes, pos + 4));
                    break;
                case 122:
                    skipAdvance = checkEntityCondition(0, 0, 
                            readShort(scriptBytes, pos),
                            readShort(scriptBytes, pos + 2),
                            readShort(scriptBytes, pos + 4),
                            readShort(scriptBytes, pos + 6),
                            readShort(scriptBytes, pos + 8));
                    break;
                case 121:
                    skipAdvance = checkEntityCondition(1, readShort(scriptBytes, pos + 12), 
                            readShort(scriptBytes, pos),
                            readShort(scriptBytes, pos + 2),
                            readShort(scriptBytes, pos + 4),
                            readShort(scriptBytes, pos + 6),
                            readShort(scriptBytes, pos + 8));
                    break;
                case 123: {
                    short index = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    player.attrs[index] = value;
                    if (index == 1) refreshPlayer(player);
                    break;
                }
                case 124: {
                    short slot = readShort(scriptBytes, pos);
                    short x = readShort(scriptBytes, pos + 2);
                    short y = readShort(scriptBytes, pos + 4);
                    // A negative slot is ignored.
                    if (slot >= 0) Entity.setPositionAt(activeEntities[slot], x, y);
                    break;
                }
                case 125: {
                    short index = readShort(scriptBytes, pos);
                    short attr = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    Entity ent = getEntity(2, index);
                    if (ent != null) {
                        ent.attrs[attr] = value;
                        // Same cache-slot pairing on attrs[18] as op 115, limited to kind 15
                        // entities.
                        if (ent.kind == 15 && attr == 8 && ent.attrs[11] != 0) {
                            if (value == 1) {
                                ent.attrs[9] = 1;
                                if (ent.attrs[18] < 0) ent.attrs[18] = allocCacheSlot();
                            } else {
                                ent.attrs[9] = 1;
                                if (ent.attrs[18] >= 0) {
                                    releaseCacheSlot(ent.attrs[18]);
                                    ent.attrs[18] = -1;
                                }
                            }
                        }
                    }
                    break;
                }
                case 131:
                    lastEffectId = readShort(scriptBytes, pos);
                    break;
                case 126:
                    if (cursorEntity != null) cursorEntity.attrs[8] = 0;
                    break;
                case 127: {
                    short group = readShort(scriptBytes, pos);
                    if (group != -1) {
                        int slot = firstTrackIndex(group);
                        if (slot != -1) {
                            // Resets bgRowBuffer[group] consecutive slots, starting at the group's
                            // first track. Group -1, or a group with no track, does nothing.
                            for (int i = 0; i < bgRowBuffer[group]; i++) {
                                resetSlot(slot + i);
                            }
                        }
                    }
                    break;
                }
                case 128: {
                    short soundId = readShort(scriptBytes, pos);
                    short loop = readShort(scriptBytes, pos + 2);
                    if (skipActions) break;
                    // Only ids below 37 are looked up. Higher ids get type -1, and nothing plays.
                    int type = soundId < 37 ? (alphaTable[soundId] & 0xFF) : -1;
                    if (type == 1 || type == 2) {
                        boolean looping = true;
                        if (loop == 1) looping = false;
                        // Types 1 and 2 play a clip, looping unless loop is 1, and only while
                        // platform flag 0 is clear. Type 0 ids up to 22 go to triggerEffect
                        // instead.
                        if (!hasPlatformFlag(0)) {
                            playClip(soundId, looping ? 1 : 0);
                        }
                    } else if (type == 0) {
                        if (soundId <= 22) triggerEffect(soundId);
                    }
                    break;
                }
                case 133:
                    readShort(scriptBytes, pos);
                    refreshContexts();
                    break;
                case 134:
                    // Only context slots 0 to 9 are removed; -1 means there is none.
                    if (activeSlot >= 0 && activeSlot < 10) removeContext(activeSlot);
                    break;
                case 129: {
                    short attr = readShort(scriptBytes, pos);
                    short delta = readShort(scriptBytes, pos + 2);
                    player.attrs[attr] += delta;
                    break;
                }
                case 130: {
                    short mode = readShort(scriptBytes, pos);
                    int target = player.attrs[5];
                    short extra = readShort(scriptBytes, pos + 2);
                    short x = readShort(scriptBytes, pos + 4);
                    short y = readShort(scriptBytes, pos + 6);
                    if (mode == 0) {
                        battleArgs[0] = 1;
                        battleArgs[1] = target;
                        battleArgs[2] = 0;
                        battleArgs[3] = extra;
                        battleArgs[4] = x;
                        battleArgs[5] = y;
                        int[] rect = getTileRectAt(sprites[3], 5);
                        // Twice the width of the rect from getTileRectAt, later increased by
                        // measureLine. A rect from 10 to 40 gives 60 before measureLine is added.
                        battleArgs[6] = (rect[2] - rect[0]) << 1;
                        setTimeSlot(0, 99);
                        setTimeSlot(1, 99);
                        battleArgs[6] += measureLine(bulletTypes[0], x, y);
                        // 60 << 16 = 3932160.
                        battleArgs[7] = 60 << 16;
                    } else if (mode == 1) {
                        battleArgs[0] = 0;
                    } else {
                        battleArgs[0] = 3;
                    }
                    break;
                }
                case 132: {
                    short slot = readShort(scriptBytes, pos);
                    short id = readShort(scriptBytes, pos + 2);
                    short count = readShort(scriptBytes, pos + 4);
                    allocateContext();
                    setContextMode(slot);
                    setContextTarget(id);
                    // activeSlot is read only after allocateContext, setContextMode and
                    // setContextTarget have run. count is stored only when that row's first entry
                    // is 1.
                    if (actionTable[activeSlot][0] == 1) {
                        actionTable[activeSlot][3] = count;
                    }
                    break;
                }
                case 135: {
                    short limit = readShort(scriptBytes, pos);
                    // Upper bound only: 14 becomes 10.
                    if (limit > 10) limit = 10;
                    maxSelections[0] = (byte) limit;
                    break;
                }
                case 136: {
                    short index = readShort(scriptBytes, pos);
                    short type = readShort(scriptBytes, pos + 2);
                    short health = readShort(scriptBytes, pos + 4);
                    short mark = readShort(scriptBytes, pos + 6);
                    short link = readShort(scriptBytes, pos + 8);
                    cellTypes[0][index] = (byte) type;
                    // Only row 0 of the cell tables is written, and the cell's flags always
                    // restart at 0.
                    cellFlags[0][index] = 0;
                    cellHeights[0][index] = health;
                    cellMarks[0][index] = (byte) mark;
                    cellLinks[0][index] = (byte) link;
                    break;
                }
                case 137: {
                    int totalMark = 0;
                    // & 0xFF reads the limit and the marks as unsigned. Marks 2 and 3 give
                    // totalMark 5, so 25 and 5 are stored.
                    int maxMark = maxSelections[0] & 0xFF;
                    for (int i = 0; i < maxMark; i++) {
                        totalMark += cellMarks[0][i] & 0xFF;
                    }
                    cellCounts[0][1] = totalMark * totalMark;
                    cellCounts[0][2] = totalMark;
                    // A new assignment round clears every assignment, and attrs[21] of each
                    // enemies3 entry, to -1.
                    for (int i = 0; i < assignments.length; i++) assignments[i] = -1;
                    assignmentCount = 0;
                    for (int i = 0; i < enemies3.length; i++) {
                        enemies3[i].attrs[21] = -1;
                    }
                    break;
                }
                case 138: {
                    short itemId = readShort(scriptBytes, pos);
                    Entity.addItem(itemId);
                    // 0x3ed has bits 0, 2, 3 and 5 to 9 set, and 0x380 has bits 7 to 9, so only
                    // item ids 0, 2, 3, 5 and 6 are equipped on pickup. Java masks an int shift
                    // count to five bits, so id 32 tests like id 0.
                    if ((0x3ed & 1 << itemId) != 0 && (1 << itemId & 0x380) == 0) {
                        Entity.equipItem(player, itemId, Entity.itemMode, true);
                    }
                    break;
                }
                case 139:
                    Entity.removeItem(readShort(scriptBytes, pos));
                    break;
                case 140:
                    // The amount is raised to 14-bit fixed point, so 3 becomes 49152.
                    Entity.addStat(player, readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2) << 14);
                    // If stat 0 ends at or below zero after the change, the player switches to
                    // action 6.
                    if (Entity.getStat(player, 0) <= 0) {
                        Entity.setAction(6, player);
                    }
                    break;
                case 141:
                    if (isFinished()) {
                        setMenuState(false, false);
                    } else {
                        setMenuState(true, false);
                    }
                    refreshScreen();
                    break;
                case 142: {
                    short slot = readShort(scriptBytes, pos);
                    if (slot >= 0) Entity.reset(activeEntities[slot]);
                    break;
                }
                case 143:
                    Entity.setState(activeEntities[readShort(scriptBytes, pos)], readShort(scriptBytes, pos + 2));
                    break;
                case 144: {
                    short setting = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    // Setting 2 selects speed 4 for value 1 and speed 1 for anything else.
                    // Settings above 2 are ignored.
                    switch (setting) {
                        case 0:
                            applySetting(setting, value);
                            break;
                        case 1:
                            if (value == 1) {
                                resetStats(0, 100, 0);
                                setFlags(128);
                            } else {
                                clearFlags(128);
                                refreshFlags(128);
                            }
                            break;
                        case 2:
                            if (value == 1) setSpeed(4); else setSpeed(1);
                            break;
                    }
                    break;
                }
                case 145: {
                    short slot = readShort(scriptBytes, pos);
                    short mode = readShort(scriptBytes, pos + 2);
                    if (slot >= 0) {
                        Entity ent = enemies2[slot];
                        switch (mode) {
                            case 0:
                                clearEntityFootprint(ent);
                                break;
                            case 1:
                                stampEntity(ent, false);
                                break;
                        }
                    }
                    break;
                }
                case 146: {
                    short id = readShort(scriptBytes, pos);
                    short x = readShort(scriptBytes, pos + 2);
                    short y = readShort(scriptBytes, pos + 4);
                    Entity.setTarget(getEntity(5, id), x, y);
                    break;
                }
                case 161: {
                    short slot = readShort(scriptBytes, pos);
                    short mode = readShort(scriptBytes, pos + 2);
                    if (slot >= 0) {
                        Entity ent = exitEntities[slot];
                        switch (mode) {
                            case 0:
                                clearEntityFootprint(ent);
                                break;
                            case 1:
                                stampEntity(ent, false);
                                break;
                        }
                    }
                    break;
                }
                case 150: {
                    short slot = readShort(scriptBytes, pos);
                    short dir = readShort(scriptBytes, pos + 2);
                    if (slot >= 0) Entity.setDirection(barriers[slot], dir);
                    break;
                }
                case 151: {
                    short slot = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    if (slot >= 0) Entity.setVariant(exitEntities[slot], value);
                    break;
                }
                case 147: {
                    short spawn = readShort(scriptBytes, pos + 4);
                    if (spawn < 0) {
                        short slot = readShort(scriptBytes, pos);
                        short mode = readShort(scriptBytes, pos + 2);
                        Entity ent = getEntity(3, slot);
                        if (ent != null) Entity.setArg(ent, mode);
                    } else {
                        short direction = readShort(scriptBytes, pos + 2);
                        // A non-negative spawn applies the direction to every prop that
                        // findNextProp yields. It also applies it to the enemies3 entries listed
                        // in fontData[spawn], of which there are mapData[spawn]. A negative spawn
                        // targets the single entity from getEntity(3, slot).
                        for (int prop = findNextProp(spawn, 0); prop > -1; prop = findNextProp(spawn, prop + 1)) {
                            Entity.setSize(props[prop], direction);
                        }
                        for (int i = 0; i < mapData[spawn]; i++) {
                            Entity.setArg(enemies3[fontData[spawn][i]], direction);
                        }
                    }
                    break;
                }
                case 148: {
                    short slot = readShort(scriptBytes, pos);
                    short mode = readShort(scriptBytes, pos + 2);
                    short enable = readShort(scriptBytes, pos + 4);
                    if (enable == 1) {
                        selectObject(slot, mode);
                    } else {
                        clearSelection();
                    }
                    break;
                }
                case 149: {
                    Entity.setAction(0, player);
                    if (readShort(scriptBytes, pos + 2) == 0) {
                        drawResults();
                    } else {
                        boolean flag = true;
                        int mode = 12;
                        loadScreen(12, flag, -1);
                    }
                    // Returns at once without consuming the op or running the finishing tail, so
                    // claimPageSlots, decodeLength and the endAction handling are all skipped.
                    return true;
                }
                case 152:
                    Entity.setAction(19, player);
                    break;
                case 153:
                    Entity.setAction(readShort(scriptBytes, pos), player);
                    break;
                case 156: {
                    short slot = readShort(scriptBytes, pos);
                    short value = readShort(scriptBytes, pos + 2);
                    // animFrames holds six entries per slot, so slot 3 writes element 3*6+4 = 22.
                    animFrames[slot * 6 + 4] = (short) value;
                    checkZoneEntry(focusEntity);
                    break;
                }
                case 157:
                    // Op 157 is skipped in fast-forward, but op 158 (clearDone) is not.
                    if (!skipActions) {
                        Entity.markDone(props[readShort(scriptBytes, pos)]);
                    }
                    break;
                case 158:
                    Entity.clearDone(props[readShort(scriptBytes, pos)]);
                    break;
                case 159: {
                    short slot = readShort(scriptBytes, pos);
                    short attr = readShort(scriptBytes, pos + 2);
                    short value = readShort(scriptBytes, pos + 4);
                    if (slot < bullets.length && attr >= 0) {
                        bullets[slot].attrs[attr] = value;
                        // Clearing attrs[11] on the current target resets the player's route. The
                        // exception is scene mode 21 at stages 4 to 7, where the route is set to
                        // -1 and resetRoute is skipped.
                        if (attr == 11 && value == 0 && Entity.currentTarget == bullets[slot]) {
                            if (Entity.sceneMode == 21) {
                                if (Entity.sceneStage == 5 || Entity.sceneStage == 7 || Entity.sceneStage == 4 || Entity.sceneStage == 6) {
                                    Entity.setRoute(-1);
                                    break;
                                }
                            }
                            Entity.resetRoute(player);
                        }
                    }
                    break;
                }
                case 160:
                    if (!skipActions) {
                        boolean flag = true;
                        int mode = 10;
                        loadScreen(10, flag, -1);
                        initIntro();
                        // needRedraw 0 stops the finishing branch from calling decodeLength with 0
                        // after the intro screen has been loaded.
                        needRedraw = 0;
                    }
                    break;
                case 162:
                    Entity.setAction(6, player);
                    break;
                default:
                    break;
            }

            short extCode = -1;
            // Entity.execute sees every op, including those already handled by the switch above,
            // so one opcode may act in both places.
            Entity.execute(scriptBytes, op, pos, skipActions);

            if (skipActions && Entity.isTriggered(op)) {
                if (op == 165) {
                    short evt = readShort(scriptBytes, pos);
                    if (evt == 1 || evt == 2) {
                        extCode = readShort(scriptBytes, pos + 8);
                    }
                }
            }

            // A record is consumed only when skipAdvance is false. After ops 121 and 122 report
            // true, blockTicks and scriptPos stay where they are, so the loop reads and evaluates
            // the same record again on its next pass.
            if (!skipAdvance) {
                blockTicks--;
                // Op 120 takes its target label from its first argument. Op 165 supplies one
                // through extCode, which is set only in fast-forward.
                boolean hasExt = op == 120 || extCode > -1;
                if (blockTicks > 0 || hasExt) {
                    if (blockTicks > 0) {
                        // Each record is an op byte, an argument-count byte and that many 16-bit
                        // arguments, so a record with 3 arguments spans 2 + 3*2 = 8 bytes.
                        scriptPos += 2 + (scriptBytes[scriptPos + 1] << 1);
                    }
                    // pushState runs only after scriptPos has been stepped past this record, so
                    // whatever it saves already points at the op after the jump. When the jump is
                    // the block's last op, scriptPos is not stepped.
                    if (hasExt) {
                        pushState();
                        short next = extCode;
                        if (extCode < 0) next = readShort(scriptBytes, pos);
                        currentLabel = next;
                        scriptPos = scriptOffsets[next];
                        blockTicks = dataBytes[next];
                    }
                }
                else if (nextScriptBlock >= 0) {
                    if (!skipActions) claimPageSlots(currentLabel);
                    popState();
                }
            }
            skipAdvance = false;
            if (blockTicks > 0) {
                op = scriptBytes[scriptPos] & 0xFF;
                pos = scriptPos + 2;
            }
        }

        // Reached only when an op of 170 or more stopped the loop. It runs once, scriptPos stays
        // on that op and the method returns false.
        if (blockTicks > 0) {
            switch (op) {
                case 170: {
                    int rotation = -1;
                    if (readShort(scriptBytes, pos + 6) == 1) rotation = 0;
                    moveEntity(
                            readShort(scriptBytes, pos),
                            readShort(scriptBytes, pos + 2),
                            readShort(scriptBytes, pos + 4),
                            rotation);
                    break;
                }
                case 178:
                    if (!skipActions) {
                        Sprite[] list = bulletTypes;
                        short width = readShort(scriptBytes, pos + 2);
                        short gold = readShort(scriptBytes, pos + 4);
                        short kind = readShort(scriptBytes, pos);
                        int ptr = pos;
                        activeList = list;
                        cursor = 0;
                        actionStep = 1;
                        coinCount = width;
                        ammoCount = gold;
                        focusSprite = null;
                        actionKind = kind;
                        cursorEnd = ptr;
                        frameCounter = 0;
                        phase = 3;
                        short msgA = readShort(scriptBytes, cursorEnd + 6);
                        short msgB = readShort(scriptBytes, cursorEnd + 8);
                        // costTotal is the two message widths plus the width of the first list
                        // entry.
                        costTotal = measureText(list, null, width, msgA, 0, 222, 432, 0);
                        costTotal += measureText(list, null, width, msgB, 0, 222, 432, 0);
                        costTotal += (list)[0].getWidth();
                        widgets[2].setState(2);
                        widgets[2].setPosition(240, 432);
                        widgets[4].setState(0);
                        currentMusic = player;
                    }
                    break;
                case 172:
                    playGroup(readShort(scriptBytes, pos));
                    break;
                case 173:
                    placeEntity(
                            readShort(scriptBytes, pos),
                            readShort(scriptBytes, pos + 2),
                            readShort(scriptBytes, pos + 4));
                    break;
                case 171:
                    if (!skipActions) {
                        flagG = false;
                        // The dialog opens only when the argument at pos + 18 is 1; otherwise
                        // flagG stays false.
                        if (readShort(scriptBytes, pos + 18) == 1) {
                            short msgSlot = readShort(scriptBytes, pos);
                            int textLen = readShort(scriptBytes, pos + 2);
                            if (textLen < 0) textLen = cursorEntity.attrs[3];
                            int soundId = readShort(scriptBytes, pos + 4);
                            short target = readShort(scriptBytes, pos + 12);
                            currentMusic = null;
                            // Speaker choice, in order: -1 means cursorEntity, then an explicit
                            // boardSprites index, then the first board sprite whose attrs[4]
                            // equals soundId when soundId differs from player.attrs[6], else the
                            // player. currentMusic stays null when no board sprite matches.
                            if (soundId == -1) currentMusic = cursorEntity;
                            else if (target > -1) currentMusic = boardSprites[target];
                            else if (player.attrs[6] != soundId) {
                                for (int i = 0; i < boardSprites.length; i++) {
                                    if (boardSprites[i].attrs[4] == soundId) {
                                        currentMusic = boardSprites[i];
                                        break;
                                    }
                                }
                            } else currentMusic = player;
                            if (currentMusic != null) widgets[6].setState(3);
                            // Negative textLen and soundId fall back to cursorEntity's attrs[3]
                            // and attrs[4], so cursorEntity must be set when either one is
                            // negative.
                            if (soundId < 0) soundId = cursorEntity.attrs[4];
                            waiting = readShort(scriptBytes, pos + 10) == 1;
                            setupMenu(bulletTypes, 0, 1, msgSlot, textLen, null, soundId);
                            flagG = true;
                        }
                    }
                    break;
                case 175:
                    bulletTypes[0].setFrame(0);
                    short a = readShort(scriptBytes, pos);
                    short b = readShort(scriptBytes, pos + 2);
                    boolean cond1 = readShort(scriptBytes, pos + 4) == 1;
                    boolean cond2 = readShort(scriptBytes, pos + 6) == 1;
                    showPopup(0, a, b, 0, 0, -1, cond1, cond2);
                    break;
                case 176: {
                    short busyFlag = readShort(scriptBytes, pos);
                    short resetFlag = readShort(scriptBytes, pos + 2);
                    short soundFlag = readShort(scriptBytes, pos + 4);
                    busy = busyFlag == 1;
                    gameOver = true;
                    if (soundFlag == 0) {
                        soundEnabled = false;
                    } else {
                        soundEnabled = true;
                    }
                    if (resetFlag == 1) {
                        // With resetFlag 1, accumulator becomes 216 when busy and 58 otherwise.
                        // Other values leave it unchanged.
                        accumulator = busy ? 216 : 58;
                    }
                    break;
                }
                case 180:
                    if (!skipActions) {
                        // delayTicks below zero means no cache slot is held. The first call
                        // allocates one; later calls touch the existing timer.
                        if (delayTicks < 0) delayTicks = allocCacheSlot();
                        else touchTimer(delayTicks);
                    }
                    break;
                case 184: {
                    short dir = readShort(scriptBytes, pos);
                    boolean instant = skipActions;
                    Entity ent = player;
                    short dest = spawnPoints[dir][0];
                    // Mode 2 moves along x only. dest is compared with the sprite's integer x and
                    // shifted back up by 14 for setDirection. Level flags change only when dest
                    // differs from that x.
                    if (mode == 2) {
                        if (instant) {
                            ent.sprite.setDrawFrame(dest);
                        } else {
                            ent.attrs[21] = dest;
                            Entity.setAction(1, ent);
                            int hFlag = Entity.defaultLevel;
                            if (dest < ent.sprite.x >> 14) hFlag = 1032;
                            else if (dest > ent.sprite.x >> 14) hFlag = 4112;
                            if (hFlag != Entity.defaultLevel) {
                                Entity.setLevelFlags(hFlag);
                                Entity.setFocus(ent.sprite);
                            }
                            setDirection(ent, dest << 14, 22, 23, 0);
                        }
                    } else {
                        int destY = spawnPoints[dir][1];
                        // In fast-forward the player is placed on the spawn point at once.
                        // Otherwise a path slot is sought, and a negative result from
                        // findSpawnSlot also falls back to direct placement.
                        if (instant) {
                            ent.sprite.setPosition(dest, destY);
                        } else {
                            // While chatX is 0, every slot held in an enemies3 entry's attrs[48]
                            // is released and set to -1 first.
                            for (int i = 0; chatX == 0 && i < enemies3.length; i++) {
                                if (enemies3[i].attrs[48] >= 0) {
                                    releaseSlot(enemies3[i].attrs[48]);
                                    enemies3[i].attrs[48] = -1;
                                }
                            }
                            ent.attrs[21] = findSpawnSlot(ent.sprite.x >> 14, ent.sprite.y >> 14, Entity.defaultLevel, dest, destY);
                            if (ent.attrs[21] < 0) {
                                ent.sprite.setPosition(dest, destY);
                            } else {
                                Entity.setAction(1, ent);
                            }
                        }
                    }
                    break;
                }
                case 182:
                    if (!skipActions) {
                        cutscene2 = true;
                        selectedIndex = allocCacheSlot();
                        currentTrack = 0;
                        widgets[22].setAnim(55, 0);
                        int len = widgets[22].getLength();
                        // Integer division: a length of 26 gives 26000 / 13 = 2000.
                        lastIndex = ((len * 1000) / (13));
                    }
                    break;
                case 174:
                    if (!skipActions) {
                        decodeBitTree(readShort(scriptBytes, pos), readShort(scriptBytes, pos + 2));
                    }
                    break;
            }
            // decodeLength gets 1 while the script is suspended on a blocking op, and 0 when the
            // block has finished.
            decodeLength(screenState, 1);
        } else {
            // Page slots are claimed only outside fast-forward. Then endAction 1 restarts, 2 shows
            // the title, and 0 does nothing more.
            if (!skipActions) claimPageSlots(currentLabel);
            if (needRedraw != 0) decodeLength(screenState, 0);
            finished = true;
            busy2 = false;
            if (endAction == 1) restart();
            else if (endAction == 2) showTitle();
        }
        return finished;
    }
}

package app.game;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {
    private static long frameTime2;
    static long frameTime;
    private static int[] counters = new int[3];
    static int inputFlags;
    private static int restartCode;
    private static long deadlineTime;
    private static boolean firstFrame = true;
    private static int cursorIndex;
    private static boolean cameraLocked;
    private static int pageIndex = 0;
    private static boolean paused = false;
    private static boolean active = false;
    public static int backgroundColor = -256;
    static int screenState;
    static int subState;
    static int gameState;
    static Sprite[] sprites;
    static Sprite2[] widgets;
    private static boolean cutscene = false;
    private static int choiceState = 0;
    private static int ammoCount = 0;
    private static boolean active2 = false;
    private static Entity currentEntity = null;
    private static boolean waiting = false;
    private static boolean busy3 = false;
    private static int scrollOffset = 0;
    private static boolean locked = false;
    private static int cursorEnd;
    private static int mcClaim;
    private static int[] clipRect = new int[8];
    private static boolean cutscene2 = false;
    private static int selectedIndex = -1;
    private static int currentTrack = -1;
    private static int lastIndex = -1;
    static boolean gameOver = false;
    private static boolean busy = false;
    private static int accumulator = 0;
    private static Entity[] effects2;
    private static short[][] layerA;
    private static short[][] layerB;
    private static boolean boardReady;
    private static byte[] scriptBytes;
    static Entity targetEntity;
    static Entity[] enemies;
    static Entity[] bullets;
    static Entity[] projectiles;
    static Entity[] enemies2;
    private static Entity[] boardSprites;
    static Entity[] enemies3;
    static Entity[] effects;
    private static Entity[] beacons;
    static Entity[] barriers;
    static Entity[] crates;
    static int[][] flagTable;
    static Entity player;
    static short[][] blockFlags;
    static byte[] mapBytes;
    private static byte[][][] animData;
    static int cameraMode2;
    static int cameraX2;
    static int cameraY;
    private static boolean scrollLocked;
    static byte[] scriptCode;
    private static int[] scriptOffsets;
    private static byte[] dataBytes;
    private static int nextScriptBlock;
    static int scriptPos;
    private static int currentLabel;
    private static int blockTicks;
    private static boolean busy2;
    private static int delayTicks;
    private static boolean failed;
    private static int endAction;
    private static Sprite2[][] buttonGrid;
    private static int[][] buttonRects;
    static int[][] buttonStates;
    private static Entity[] buttonSprite;
    private static int aliveCount;
    private static int buttonPress;
    private static byte[] charMap;
    private static byte[] messageBuffer;
    private static byte[] lineMap;
    private static byte[] frameCounters;
    private static byte[] chapterMap;
    private static int chatX;
    private static int chapterCount;
    private static Camera audioPlayer;
    private static short[][] hurtBoxes;
    private static short[][] attackBoxes;
    private static short[][] spawnPoints;
    private static short[] bgTileIds;
    static final String[] labels;

    // Runs the script opcode at scriptPos; returns true once the script has moved on or finished.
    private static boolean runScriptStep() {
        boolean done = false;
        // When the script has failed or screenState is 2, waiting ops report done at once, so the
        // script runs through without waiting.
        boolean skip = failed || screenState == 2;
        int op = scriptCode[scriptPos] & 0xFF;
        // Arguments start after the opcode byte and the count byte.
        int pos = scriptPos + 2;
        boolean ok;
        switch (op) {
            case 170: {
                if (!skip) {
                    short x = readShort(scriptCode, pos);
                    short y = readShort(scriptCode, pos + 2);
                    Entity entity;
                    // A slot with no entity counts as finished, so the wait cannot hang on an
                    // empty slot.
                    ok = ((entity = getEntity(x, y)) == null || entity.sprite.isAnimationDone());
                } else {
                    ok = true;
                }
                break;
            }
            case 171: {
                short attr;
                // Argument word 9 picks whether this op drives the menu; when it is zero the op
                // completes immediately.
                if ((attr = readShort(scriptCode, pos + 18)) != 0) {
                    ok = updateMenu(skip);
                } else {
                    ok = true;
                }
                break;
            }
            case 172:
                // While skipping, the tracks get an extra update, but the op still waits until the
                // group is idle.
                if (skip) {
                    updateTracks();
                }
                ok = isGroupIdle(readShort(scriptCode, pos));
                break;
            case 173:
                if (skip) {
                    updateCamera();
                }
                // Only camera modes 1 and 4 release this op.
                ok = (cameraMode2 == 1 || cameraMode2 == 4);
                break;
            case 174:
                ok = (skip || tickCooldowns());
                break;
            case 175:
                ok = (skip || updatePhase());
                break;
            case 176: {
                // The fade climbs 7 per call up to 58, or 216 while busy. From 0, 58 is passed on
                // the 9th call (63 is clamped to 58) and 216 on the 31st (217).
                int limit = 58;
                if (busy)
                    limit = 216;
                boolean result;
                if ((accumulator += 7) < limit) {
                    result = false;
                } else {
                    accumulator = limit;
                    result = true;
                }
                ok = result;
                break;
            }
            case 177: {
                boolean result;
                // This is the reverse of op 176: it falls 7 per call, clamps at 0 and clears
                // gameOver when it gets there.
                if ((accumulator -= 7) > 0) {
                    result = false;
                } else {
                    accumulator = 0;
                    gameOver = false;
                    result = true;
                }
                ok = result;
                break;
            }
            case 178: {
                boolean result2;
                if (skip) {
                    result2 = true;
                } else {
                    boolean finished = false;
                    tickSpinner();
                    // The choice runs in stages. Stage 3 starts a timer in lane 2. Stages 4 and 5
                    // each wait for the 500 check. Stage 6 reads input. Stage 7 ends the choice
                    // once the 1000 check passes on lane 2.
                    switch (choiceState) {
                        case 3:
                            choiceState = 4;
                            mcClaim = setByteLane(mcClaim, allocCacheSlot(), 2);
                            break;
                        case 4: {
                            int wa;
                            boolean ok1;
                            if (ok1 = canReuseCacheSlot(wa = getByteLane(mcClaim, 2), 500)) {
                                choiceState = 5;
                                touchTimer(wa);
                            }
                            break;
                        }
                        case 5: {
                            int wa;
                            boolean ok1;
                            if (ok1 = canReuseCacheSlot(wa = getByteLane(mcClaim, 2), 500)) {
                                choiceState = 6;
                                releaseCacheSlot(wa);
                            }
                            break;
                        }
                        case 6:
                            // The up or down masks flip lane 0 between 0 and 1; mask 2080 confirms
                            // the choice and starts two fresh timers.
                            if ((inputFlags & 16388) != 0 || (inputFlags & 258) != 0) {
                                int wa;
                                mcClaim = setByteLane(mcClaim, (((wa = getByteLane(mcClaim, 0)) == 0) ? 1 : 0), 0);
                            } else if ((inputFlags & 2080) != 0) {
                                mcClaim = setByteLane(mcClaim, allocCacheSlot(), 1);
                                mcClaim = setByteLane(mcClaim, allocCacheSlot(), 2);
                                choiceState = 7;
                            }
                            break;
                        case 7: {
                            int wa = getByteLane(mcClaim, 1);
                            int wb;
                            boolean ok1;
                            if (ok1 = canReuseCacheSlot(wb = getByteLane(mcClaim, 2), 1000)) {
                                currentEntity = null;
                                finished = true;
                                releaseCacheSlot(wa);
                                releaseCacheSlot(wb);
                                break;
                            }
                            boolean ok2;
                            // Lane 1 is checked with a 50 threshold and flips lane 3 each time it
                            // passes. Lane 3 is separate from lane 0, so the chosen answer is not
                            // changed.
                            if (ok2 = canReuseCacheSlot(wa, 50)) {
                                int wc = getByteLane(mcClaim, 3);
                                mcClaim = setByteLane(mcClaim, (((wc == 0) ? 1 : 0)), 3);
                            }
                            break;
                        }
                    }
                    widgets[4].update();
                    result2 = finished;
                }
                ok = result2;
                break;
            }
            case 180: {
                boolean result3;
                if (skip) {
                    result3 = true;
                } else {
                    short value = readShort(scriptCode, pos);
                    boolean ok1;
                    // delayTicks holds a timer slot, and argument word 0 is the wait passed to
                    // canReuseCacheSlot. The slot is released and set to -1 once the wait passes.
                    if (ok1 = canReuseCacheSlot(delayTicks, value)) {
                        releaseCacheSlot(delayTicks);
                        delayTicks = -1;
                    }
                    result3 = ok1;
                }
                ok = result3;
                break;
            }
            case 181:
                // This op holds the script until it is being skipped.
                ok = skip;
                break;
            case 182: {
                boolean result;
                switch (currentTrack) {
                    case 0: {
                        int progress;
                        // When the timer reaches lastIndex the track moves to state 1, but this
                        // call still returns false; the op completes on a later call.
                        if ((progress = getElapsed(selectedIndex)) >= lastIndex) {
                            currentTrack = 1;
                            widgets[22].setAnimation(56);
                        }
                        result = false;
                        break;
                    }
                    case 1:
                        result = true;
                        break;
                    default:
                        result = true;
                        break;
                }
                ok = result;
                break;
            }
            case 183:
                switch (currentTrack) {
                    // State 0 falls through to state 1: either one restarts the timer and enters
                    // state 2.
                    case 0:

                    case 1:
                        currentTrack = 2;
                        touchTimer(selectedIndex);
                        widgets[22].setAnimation(57);
                        break;
                    case 2: {
                        int progress;
                        if ((progress = getElapsed(selectedIndex)) >= lastIndex) {
                            releaseCacheSlot(selectedIndex);
                            selectedIndex = -1;
                            currentTrack = -1;
                        }
                        break;
                    }
                }
                boolean result;
                // With no track (-1), the op completes at once and clears cutscene2.
                if (currentTrack == -1) {
                    cutscene2 = false;
                    result = true;
                } else {
                    result = false;
                }
                ok = result;
                break;
            case 184: {
                if (!skip) {
                    Entity p = player;
                    boolean moved = false;
                    // In gameState 2 only the column is compared: params[21] is taken as a pixel
                    // x, and the move ends when it shares a 16-pixel column with the player.
                    if (gameState == 2) {
                        int idx;
                        moved = ((idx = p.params[21]) / 16 == (p.sprite.x >> 14) / 16);
                    } else {
                        int idx;
                        // Otherwise params[21] is a path slot from findSpawnSlot, and -1 means
                        // there is no path, so the move counts as done.
                        if ((idx = p.params[21]) >= 0) {
                            int tileX = getTileColumn(idx) / 16;
                            int tileY = getTileRow(idx) / 16;
                            // Sprite positions are 18.14 fixed point; >> 14 gives pixels and / 16
                            // gives the tile.
                            int px = p.sprite.x >> 14;
                            int py = p.sprite.y >> 14;
                            if (tileX == px / 16 && tileY == py / 16) {
                                if (moved = advanceFrame(idx)) {
                                    releaseSlot(idx);
                                    p.params[21] = -1;
                                } else {
                                    // The heading aims 4 points ahead on the path, clamped to the
                                    // last point. On a 6-point path at frame 3, it aims at point
                                    // 5, not point 7.
                                    int step = 4;
                                    int slot = idx;
                                    int cy = py;
                                    int cx = px;
                                    int frame;
                                    if ((frame = (frameCounters[slot] & 255) + step) >= (chapterMap[slot] & 255)) {
                                        frame = (chapterMap[slot] & 255) - 1;
                                    }
                                    int dxTile = pathPointX(slot, frame) - cx;
                                    int dyTile = pathPointY(slot, frame) - cy;
                                    int dirBits = 0;
                                    // These are the same direction masks that findSpawnSlot maps:
                                    // 258 up, 16388 down, 1032 left, 4112 right. A diagonal ORs
                                    // two of them.
                                    if (dyTile < 0) {
                                        dirBits = 258;
                                    } else if (dyTile > 0) {
                                        dirBits = 16388;
                                    }
                                    if (dxTile < 0) {
                                        dirBits |= 1032;
                                    } else if (dxTile > 0) {
                                        dirBits |= 4112;
                                    }
                                    int dirMask = dirBits;
                                    int prevHeading = Entity.direction;
                                    Entity.applyInput(dirMask);
                                    // The sprite is realigned only when the heading changes.
                                    if (prevHeading != Entity.direction) {
                                        Entity.alignSprite(p.sprite);
                                    }
                                }
                            }
                            if (!moved) {
                                // computeVelocity is told to write into params 22 and 23, and
                                // those are read just below.
                                computeVelocity(p, getTileColumn(idx) << 14, getTileRow(idx) << 14, 22, 23, 0);
                            }
                        } else {
                            moved = true;
                        }
                    }
                    if (!moved) {
                        int elapsed = (int) frameTime;
                        // Multiplying before dividing keeps the fraction: a velocity of 1 over a
                        // 16 ms frame gives 140*16/1000 = 2, and dividing first would give 0. Only
                        // gameState 0 moves on y.
                        int dxStep = p.params[22] * 140 * elapsed / 1000;
                        int dyStep = 0;
                        if (gameState == 0) {
                            dyStep = p.params[23] * 140 * elapsed / 1000;
                        }
                        p.sprite.x += dxStep;
                        p.sprite.y += dyStep;
                    } else {
                        // When the move ends, the player returns to action 0.
                        Entity.setAction(0, p);
                    }
                    boolean result4;
                    if (!moved) {
                        result4 = false;
                    } else {
                        result4 = true;
                    }
                    ok = result4;
                } else {
                    ok = true;
                }
                break;
            }
            default:
                ok = true;
                break;
        }
        if (ok) {
            short next = -1;
            switch (op) {
                case 178: {
                    int wa;
                    // The branch label for op 178 is argument word 5 when lane 0 of mcClaim is 0,
                    // and word 7 otherwise. That lane is what the choice toggles.
                    int offset = ((wa = getByteLane(mcClaim, 0)) == 0) ? 5 : 7;
                    next = readShort(scriptCode, pos + (offset << 1));
                    break;
                }
            }
            // blockTicks counts the ops left in the current block and is spent even when this op
            // branches. The block ends only when it reaches zero and no branch was taken.
            if (--blockTicks <= 0 && next < 0) {
                if (!skip) {
                    // Page slots are claimed only on a normal run; a skipped or failed script
                    // leaves them alone.
                    claimPageSlots(currentLabel);
                }
                if (nextScriptBlock >= 0) {
                    popState();
                    done = executeOps();
                } else {
                    // There is no outer block to return to, so the script ends here and busy2 is
                    // cleared.
                    decodeLength(screenState, 0);
                    done = true;
                    busy2 = false;
                }
            } else {
                if (blockTicks > 0) {
                    // The second byte of every op holds its argument count in 16-bit words, so the
                    // next op starts 2 + 2*count bytes on. The byte is read signed, so counts must
                    // stay below 128.
                    scriptPos += 2 + (scriptCode[scriptPos + 1] << 1);
                }
                if (next >= 0) {
                    // scriptPos has already been moved past this op, so the state popped later
                    // resumes at the op after the branch, not at the branch itself.
                    pushState();
                    currentLabel = next;
                    scriptPos = scriptOffsets[next];
                    blockTicks = dataBytes[next];
                }
                done = executeOps();
            }
        }
        if (done) {
            if (endAction == 1) {
                restart();
            } else if (endAction == 2) {
                showTitle();
            }
        }
        return done;
    }

    /**
     * Types 0-3 and 5-9 map to the entity arrays; type 4 and any unknown type give null. The index
     * is not range-checked.
     */
    private static Entity getEntity(int type, int index) {
        Entity entity = null;
        if (type == 0) {
            entity = player;
        } else {
            switch (type) {
                case 1:
                    entity = boardSprites[index];
                    break;
                case 2:
                    entity = enemies2[index];
                    break;
                case 3:
                    entity = enemies3[index];
                    break;
                case 5:
                    entity = projectiles[index];
                    break;
                case 6:
                    entity = effects[index];
                    break;
                case 7:
                    entity = bullets[index];
                    break;
                case 8:
                    entity = barriers[index];
                    break;
                case 9:
                    entity = crates[index];
                    break;
            }
        }
        return entity;
    }

    private static int getStepDuration(int op) {
        switch (op) {
            case 0:
                return 0;
            case 1:
                return 1;
            case 2:
                return 15;
            case 3:
                return 5;
            case 4:
                return 60;
            case 6:
                return 80;
            case 7:
                return 13;
            case 8:
                return 20;
            case 9:
                return 69;
        }
        // Ops not listed, including 5, give -1.
        return -1;
    }

    private static void moveEntity(int type, int index, int x, int y) {
        Entity entity;
        if ((entity = getEntity(type, index)) != null) {
            if (entity.kind == 0) {
                Entity.placeAt(entity, x, y);
            } else {
                entity.sprite.setPosition(x, y);
            }
        }
    }

    private static void placeEntity(int type, int index, int value) {
        // Type 4 has no entity and names a spawn point instead.
        if (type == 4) {
            startMoveTo(spawnPoints[index][0], spawnPoints[index][1], value);
        } else {
            Entity entity;
            if ((entity = getEntity(type, index)) != null) {
                int moveValue = value;
                Entity entityCopy = entity;
                moveToEntity(entity, moveValue, 0, 0);
            }
        }
    }

    /**
     * Mode 0 jumps when the test holds and mode 1 when it fails; a negative target never jumps. An
     * unknown op counts as no match. The jump does not push state, so it cannot return. A type
     * that getEntity maps to null throws here.
     */
    static boolean checkEntityCondition(int type, int index, int slot, int op, int value, int mode, int target) {
        boolean jumped = false;
        int match = 0;
        Entity entity;
        int current = (entity = getEntity(type, index)).params[slot];
        switch (op) {
            case 0:
                match = ((current == value) ? 1 : 0);
                break;
            case 1:
                match = ((current != value) ? 1 : 0);
                break;
            case 2:
                match = ((current < value) ? 1 : 0);
                break;
            case 3:
                match = ((current > value) ? 1 : 0);
                break;
        }
        if (target >= 0 && ((mode == 0 && match != 0) || (mode == 1 && match == 0))) {
            currentLabel = target;
            scriptPos = scriptOffsets[target];
            blockTicks = dataBytes[target];
            jumped = true;
        }
        return jumped;
    }

    static void updateObjectTimer(int type, int[] record) {
        if (type == 15 && record[11] == 0) {
            int elapsed = (int) frameTime;
            // 327680 is 20 << 14, so record[24] moves 20 pixels per second in 18.14. After passing
            // record[25] pixels it wraps to -20 pixels.
            record[24] += elapsed * 327680 / 1000;
            if (record[24] > record[25] << 14) {
                record[24] = -327680;
            }
        }
        if (record[8] == 1) {
            int stateIdx;
            int timeIdx;
            if (type == 1) {
                stateIdx = 11;
                timeIdx = 12;
            } else {
                if (type != 15) {
                    return;
                }
                stateIdx = 9;
                timeIdx = 10;
            }
            // State 2 becomes 3 only on screenState 7, subState 0, and starts the timer in
            // record[18], reusing a held slot. State 3 becomes 1 after record[timeIdx] seconds and
            // frees the slot.
            if (record[stateIdx] == 3) {
                boolean ok;
                if (ok = canReuseCacheSlot(record[18], record[timeIdx] * 1000)) {
                    record[stateIdx] = 1;
                    releaseCacheSlot(record[18]);
                    record[18] = -1;
                }
            } else {
                if (record[stateIdx] == 2 && screenState == 7 && subState == 0) {
                    record[stateIdx] = 3;
                    if (record[18] >= 0) {
                        touchTimer(record[18]);
                    } else {
                        record[18] = allocCacheSlot();
                    }
                }
            }
        }
    }

    static void snapToSpawn(Entity entity) {
        Entity spawn;
        // params[22] is the index and params[23] the type; -1 in either means there is no spawn
        // link.
        if (entity.params[22] > -1 && entity.params[23] > -1 && (spawn = getEntity(entity.params[23], entity.params[22])) != null) {
            // The old footprint is cleared before the move and stamped again after it; in the
            // other order the old cells would stay marked.
            clearEntityFootprint(entity);
            entity.sprite.x = spawn.sprite.x;
            entity.sprite.y = spawn.sprite.y;
            stampEntity(entity, false);
        }
    }

    static int spawnObject(int x, int y, int shape, Entity entity) {
        return spawnObject(x, y, shape, entity, -1, 0, 0, 0, 0, 0, 0);
    }

    static int spawnObject(int x, int y, int shape, Entity entity, int height, int scale) {
        return spawnObject(x, y, shape, entity, -1, scale << 14, 0, 0, scale, 0, 0);
    }

    static int spawnObject(int x, int y, int shape, Entity entity, int height) {
        return spawnObject(x, y, shape, null, height, 0, 0, 0, 0, 0, 0);
    }

    /**
     * Takes the first slot whose column 4 is 0 and returns its index, or -1 when all are taken.
     * The offsets are stored so that setObjectPosition can apply them again.
     */
    static int spawnObject(int x, int y, int shape, Entity entity, int height, int scale, int boundsX, int boundsY, int boundsW, int offsetX, int offsetY) {
        for (int slot = 0; slot < buttonStates.length; slot++) {
            if (buttonStates[slot][4] == 0) {
                buttonStates[slot][3] = hurtBoxes[shape][9];
                buttonStates[slot][0] = x + offsetX;
                buttonStates[slot][1] = y + offsetY;
                buttonStates[slot][2] = hurtBoxes[shape][7];
                buttonStates[slot][5] = shape;
                buttonStates[slot][4] = 1;
                if (height >= 0) {
                    buttonStates[slot][10] = height;
                } else {
                    buttonStates[slot][10] = hurtBoxes[shape][0];
                }
                buttonStates[slot][6] = scale;
                buttonStates[slot][7] = boundsX;
                buttonStates[slot][8] = boundsY;
                buttonStates[slot][9] = boundsW;
                buttonStates[slot][11] = offsetX;
                buttonStates[slot][12] = offsetY;
                buttonStates[slot][13] = 0;
                buttonSprite[slot] = entity;
                beacons[slot].params[0] = slot;
                beacons[slot].sprite.x = buttonStates[slot][0];
                beacons[slot].sprite.y = buttonStates[slot][1];
                return slot;
            }
        }
        return -1;
    }

    static int getObjectHeight(int slot) {
        short[] shape;
        return (shape = attackBoxes[buttonStates[slot][5]])[2];
    }

    static Sprite getObjectDefinition(int slot) {
        short[] shape;
        short id = (shape = attackBoxes[buttonStates[slot][5]])[0];
        return sprites[id + 24];
    }

    static void setObjectPosition(int slot, int x, int y) {
        if (slot >= 0 && slot < buttonStates.length) {
            buttonStates[slot][0] = x + buttonStates[slot][11];
            buttonStates[slot][1] = y + buttonStates[slot][12];
            beacons[slot].sprite.x = buttonStates[slot][0];
            beacons[slot].sprite.y = buttonStates[slot][1];
        }
    }

    static void stopObject(int slot) {
        if (slot >= 0 && slot < buttonStates.length) {
            buttonStates[slot][3] = 0;
        }
    }

    static void resetObjectParticles(int slot) {
        if (slot >= 0 && slot < buttonStates.length) {
            buttonStates[slot][3] = 0;
            int base;
            // Each slot owns 150 rows of buttonRects; slot 2 owns rows 300-449.
            int end = (base = slot * 150) + 150;
            for (int k = base; k < end; k++) {
                int[] row;
                if ((row = buttonRects[k])[6] >= 0) {
                    row[6] = -1;
                }
            }
        }
    }

    static void setObjectAttribute(int slot, int value) {
        if (slot >= 0 && slot < buttonStates.length) {
            buttonStates[slot][13] = value;
        }
    }

    private static Entity[] createEntityPool() {
        Entity[] pool = new Entity[30];
        // state[0] = -1 marks an entity in the pool as unassigned.
        for (int i = 0; i < 30; i++) {
            int[] state;
            (state = new int[1])[0] = -1;
            pool[i] = new Entity(-1, 303, 0, 0, state);
        }
        return pool;
    }

    static void drawObjects(Graphics graphics, int[] record) {
        if (record[0] > -1) {
            int slot = record[0];
            Graphics graphics1 = graphics;
            int color = buttonStates[slot][13];
            int idx = slot;
            Graphics g = graphics;
            short[] shape = attackBoxes[buttonStates[idx][5]];
            short[] shapeInfo = hurtBoxes[buttonStates[idx][5]];
            if (idx >= 0 && idx < buttonStates.length) {
                int base = idx * 150;
                int count;
                // At most buttonPress rows are drawn, and never more than shapeInfo[8]. Rows with
                // column 6 at 0 or below are skipped.
                if ((count = buttonPress) > shapeInfo[8]) {
                    count = shapeInfo[8];
                }
                int end = base + count;
                for (int k = base; k < end; k++) {
                    int[] rec;
                    if ((rec = buttonRects[k])[6] > 0) {
                        short sheet = shape[0];
                        Sprite2 sprite = buttonGrid[sheet][rec[7]];
                        // positions are 18.14 fixed point
                        int sx = rec[0] - cameraX2 >> 14;
                        int sy = rec[1] - cameraY >> 14;
                        sprite.palette.setColor(color);
                        sprite.setScreenPosition(sx, sy);
                        // Column 6 counts up and column 9 sets how many ticks each frame is shown.
                        sprite.frame = rec[6] / rec[9];
                        sprite.paint(g);
                        aliveCount++;
                    }
                }
            }
        }
    }

    private static int findSpawnSlot(int x, int y, int dirIn, int tx, int ty) {
        int found = -1;
        // Runs only while the chatX budget lasts and fewer than 10 searches have been made.
        if (chatX > 0 && chapterCount < 10) {
            switch (dirIn) {
                case 258:
                    dirIn = 0;
                    break;
                case 1032:
                    dirIn = 2;
                    break;
                case 4112:
                    dirIn = 3;
                    break;
                case 16388:
                    dirIn = 1;
                    break;
            }
            short[][] map = blockFlags;
            int minCol;
            int maxCol;
            // The search window is 22 columns by 40 rows, starting 180 pixels left and 324 pixels
            // above (x, y), and is shifted back inside the map at the edges.
            if ((maxCol = (minCol = (x - 180) / 16) + 22) > map.length) {
                minCol = (maxCol = map.length) - 22;
            }
            if (minCol < 0)
                minCol = 0;
            int minRow;
            int maxRow;
            if ((maxRow = (minRow = (y - 324) / 16) + 40) > map[0].length) {
                minRow = (maxRow = map[0].length) - 40;
            }
            if (minRow < 0)
                minRow = 0;
            int paddedMaxCol = minCol + 22;
            int paddedMaxRow = minRow + 40;
            int n = 0;
            for (int row = minRow; row < maxRow; row++) {
                for (int col = minCol; col < maxCol; col++) {
                    // Any of the flag bits in 0x26FA blocks a cell; cells outside the map are
                    // padded as blocked.
                    if ((map[col][row] & 0x26FA) != 0) {
                        charMap[n++] = 1;
                    } else {
                        charMap[n++] = 0;
                    }
                }
                for (int col = maxCol; col < paddedMaxCol; col++) {
                    charMap[n++] = 1;
                }
            }
            for (int row = maxRow; row < paddedMaxRow; row++) {
                for (int col = minCol; col < paddedMaxCol; col++) {
                    charMap[n++] = 1;
                }
            }
            int localX = x / 16 - minCol;
            int localY = y / 16 - minRow;
            int tileX = tx / 16;
            int tileY = ty / 16;
            int cellX;
            // A target outside the window is clamped to its nearest edge cell.
            if (tileX < minCol) {
                cellX = 0;
            } else {
                cellX = ((tileX >= maxCol) ? 21 : (tileX - minCol));
            }
            int cellY;
            if (tileY < minRow) {
                cellY = 0;
            } else {
                cellY = ((tileY >= maxRow) ? 39 : (tileY - minRow));
            }
            // The target cell is opened so the path can end on it even if it is blocked.
            if (charMap[cellX + (maxCol - minCol) * cellY] == 1)
                charMap[cellX + (maxCol - minCol) * cellY] = 0;
            audioPlayer.findPath(localX, localY, dirIn, cellX, cellY);
            chapterCount++;
            int count;
            if ((count = audioPlayer.pathLength()) > 0) {
                // Up to 20 paths are stored, 25 points each, in the first slot whose length is 0.
                // When all slots are full the budget is zeroed and -1 is returned.
                for (found = 0; chapterMap[found] > 0 && found < 20; found++) ;
                if (found < 20) {
                    frameCounters[found] = 0;
                    chatX--;
                    int skipCount = 0;
                    // Only 25 points are kept. From a 30-step result, steps 29 down to 5 are
                    // stored in that order.
                    if (count > 25)
                        skipCount = count - 25;
                    chapterMap[found] = (byte) (count - skipCount);
                    int writeIdx = found * 25;
                    for (int k = count - 1; k >= skipCount; k--) {
                        messageBuffer[writeIdx] = (byte) (minCol + audioPlayer.stepX(k));
                        lineMap[writeIdx] = (byte) (minRow + audioPlayer.stepY(k));
                        writeIdx++;
                    }
                } else {
                    chatX = 0;
                    found = -1;
                }
            }
        }
        return found;
    }

    private static int pathPointX(int slot, int step) {
        int px;
        // This gives the centre of the tile in pixels: tile 3 gives 3*16+8 = 56.
        return px = ((messageBuffer[slot * 25 + step] & 255) << 4) + 8;
    }
}

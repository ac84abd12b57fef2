package app.game;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {

    private static long savedTime;
    static long frameTime;
    private static int[] scratch = new int[3];
    private static long pausedTime;
    private static boolean enabled = true;
    private static boolean paused = false;
    private static boolean locked = false;
    static int screenState;
    private static int speakerIcon;
    static int subState;
    private static int currentTrack = -1;
    private static int[] slotValues = new int[8];
    private static Entity[] actors;
    private static Entity[] buttons;
    static int scriptPos;
    private static int currentLabel;
    private static int blockTicks;
    private static boolean failed;
    private static byte[] bgBuffer;
    private static int bgOffset;
    private static short[] bgTileIds;
    private static byte[] bgRowBuffer;
    private static Entity[] activeObjects;
    private static int entryCount;
    private static short[] entryOffsets;
    private static boolean[] entryLoaded;
    private static short[] entryLengths;
    private static int[] entryTimers;
    private static byte[] entryTypes;
    /**
     * Bit 1 enables movement between chunks, bit 2 restarts the script when it ends, bit 4 keeps
     * updateTracks from running the entry, and bit 8 overrides bit 4.
     */
    private static int[] entityFlags;
    private static int[] entityIndex;
    private static int[] entryPositions;
    private static int[] entryCounters;
    private static int[] entryStates;
    static final String[] labels;
    private static int[][][] commandQueue;

    /**
     * Advances entry {@code idx} by the frame time: runs every due command chunk of its
     * script, moves its entity along the active move, and restarts the entry or ends it
     * (position -1) when its script runs out.
     */
    private static void runTrack(int idx) {
        int clock = (int) frameTime;
        if (idx >= entryCount || idx <= -1) {
            return;
        }
        // This stop runs before the position check, so it also reaches entries that have already
        // ended.
        if (subState != 0) {
            if (entryTypes[idx] == 2
                    && activeObjects[entityIndex[idx]].type == 5) {
                activeObjects[entityIndex[idx]].sprite.stop();
            }
        }
        if (entryPositions[idx] <= -1 || entityIndex[idx] <= -1) {
            return;
        }
        int playTo = entryTimers[idx] + clock;
        do {
            int p = entryPositions[idx];
            // A chunk is a two-byte time, stored as 100 times the script value (3 becomes 300),
            // then a one-byte command count, then commands. Each command is an opcode byte
            // followed by a fixed number of operand bytes. The default case consumes only the
            // opcode byte.
            int timer = 100 * readShort(bgBuffer, p);
            p += 2;
            // Several due chunks can run in one call, because the loop repeats while playTo is
            // still past the entry's timer.
            if (playTo >= timer) {
                entryTimers[idx] = timer;
                int ncmds = bgBuffer[p++] & 0xff;
                // Execute the due chunk.
                for (int k = 0; k < ncmds; k++) {
                    switch (bgBuffer[p++] & 0xff) {
                    case 0x0b:
                        p += 2;
                        p += 2;
                        break;
                    case 0x0c:
                        p += 2;
                        p += 2;
                        break;
                    case 0x0d:
                        p++;
                        p += 2;
                        p += 2;
                        break;
                    case 0x15: {
                        // Script coordinates become fixed point with 14 fractional bits.
                        int dstX = readShort(bgBuffer, p) << 14;
                        p += 2;
                        int dstY = readShort(bgBuffer, p) << 14;
                        p += 2;
                        moveActor(activeObjects[entityIndex[idx]], dstX, dstY);
                        break;
                    }
                    case 0x16: {
                        short icon_num = readShort(bgBuffer, p);
                        p += 2;
                        if (activeObjects[entityIndex[idx]].type == 0) {
                            Entity.setFrame(
                                    activeObjects[entityIndex[idx]],
                                    icon_num, -1);
                            Entity.pendingFrame = -1;
                            if (activeObjects[entityIndex[idx]].sprite.animation != Entity.animations[0]) {
                                Entity.setExtraFrame(icon_num - Entity.animations[0].frames.length);
                            }
                        } else {
                            activeObjects[entityIndex[idx]].sprite.setFrame(icon_num);
                        }
                        break;
                    }
                    case 0x17:
                        p += 4;
                    // Case 0x17 falls through on purpose. Both opcodes mark the entry as looping,
                    // but 0x17 first skips a four-byte operand.
                    case 0x32:
                        entityFlags[idx] |= 2;
                        break;
                    case 0x18:
                        p += 4;
                        break;
                    case 0x1f:
                        p += 2;
                        p += 2;
                        break;
                    case 0x20:
                        p += 2;
                        break;
                    case 0x22:
                        p += 2;
                        p += 2;
                        break;
                    case 0x23:
                        p += 2;
                        p += 2;
                        p += 2;
                        break;
                    case 0x24:
                        p += 2;
                        p += 2;
                        p += 2;
                        p += 2;
                        break;
                    case 0x25: {
                        short track = readShort(bgBuffer, p);
                        p += 2;
                        boolean btl = failed || screenState == 2;
                        if (btl || subState == 1) {
                            // The nested script shares the outer cursor, label and tick counters.
                            // They are saved here and restored afterwards so the outer script
                            // resumes where it was.
                            int myWirte = currentLabel;
                            int offset2 = scriptPos;
                            int offset3 = blockTicks;
                            runScript(track, false);
                            currentLabel = myWirte;
                            scriptPos = offset2;
                            blockTicks = offset3;
                            if (!btl) {
                                decodeLength(7, 1);
                            }
                        } else {
                            runScript(track, false);
                        }
                        break;
                    }
                    case 0x26:
                        p += 2;
                        p += 2;
                        break;
                    case 0x27:
                        p += 2;
                        p += 2;
                        p += 2;
                        break;
                    case 0x29: {
                        short baseidx = readShort(bgBuffer, p);
                        p += 2;
                        short edge = readShort(bgBuffer, p);
                        p += 2;
                        Sprite6 sprite = activeObjects[entityIndex[idx]].sprite;
                        if (sprite != null) {
                            sprite.x = baseidx << 14;
                            sprite.y = edge << 14;
                        }
                        break;
                    }
                    case 0x2a: {
                        int icon_num = bgBuffer[p++] & 0xff;
                        if (activeObjects[entityIndex[idx]].type == 0) {
                            Entity.setFrame(
                                    activeObjects[entityIndex[idx]],
                                    icon_num, -1);
                        } else {
                            activeObjects[entityIndex[idx]].sprite.setFrame(icon_num);
                        }
                        break;
                    }
                    case 0x2b:
                        p += 4;
                        break;
                    case 0x2c:
                        p += 4;
                        break;
                    default:
                        break;
                    }
                }
                if (p >= entryOffsets[idx]
                        + entryLengths[idx]) {
                    // Clearing playTo stops this frame's loop unless the reloaded timer is
                    // negative.
                    playTo = 0;
                    boolean loop = (entityFlags[idx] & 2) != 0;
                    if (loop) {
                        loadEntry(idx, true);
                    } else {
                        entryPositions[idx] = -1;
                    }
                } else {
                    entryPositions[idx] = p;
                    int nextTime = entryTimers[idx];
                    int pp = p;
                    int b = readShort(bgBuffer, pp);
                    int tick = b * 100;
                    // Skips the next chunk's two-byte time and its one-byte command count. Only
                    // that chunk's first command is checked for a move.
                    pp += 3;
                    int nextCmd = bgBuffer[pp++] & 0xff;
                    // Precompute the per-tick movement of the next chunk's move command.
                    switch (entryTypes[idx]) {
                    case 0x02:
                        if (nextCmd == 0x15) {
                            int dstX = readShort(bgBuffer, pp) << 14;
                            pp += 2;
                            int dstY = readShort(bgBuffer, pp) << 14;
                            Sprite6 sprite6 = activeObjects[entityIndex[idx]].sprite;
                            // The step divides the remaining distance by the ticks to the next
                            // chunk, plus one so that equal times cannot divide by zero. For
                            // example, dstX = 10 << 14 = 163840 from x = 0, with tick 500 and
                            // nextTime 400, gives 163840 / 101 = 1622 per tick.
                            entryCounters[idx] = (dstX - sprite6.x)
                                    / (tick - nextTime + 1);
                            entryStates[idx] = (dstY - sprite6.y)
                                    / (tick - nextTime + 1);
                        }
                        break;
                    case 0x03:
                        if (nextCmd == 0x29) {
                            int dstX = readShort(bgBuffer, pp) << 14;
                            pp += 2;
                            int dstY = readShort(bgBuffer, pp) << 14;
                            Sprite6 sprite6 = activeObjects[entityIndex[idx]].sprite;
                            entryCounters[idx] = (dstX - sprite6.x)
                                    / (tick - nextTime + 1);
                            entryStates[idx] = (dstY - sprite6.y)
                                    / (tick - nextTime + 1);
                        }
                        break;
                    default:
                        break;
                    }
                }
            } else if ((entityFlags[idx] & 1) != 0) {
                switch (entryTypes[idx]) {
                case 0x00:
                    break;
                case 0x02:
                case 0x03: {
                    Sprite6 sprite6 = activeObjects[entityIndex[idx]].sprite;
                    int dt = playTo - entryTimers[idx];
                    // Linear interpolation in 14-bit fixed point, using the per-tick step
                    // precomputed when the previous chunk finished.
                    int wx = sprite6.x + entryCounters[idx] * dt;
                    int wy = sprite6.y + entryStates[idx] * dt;
                    moveActor(activeObjects[entityIndex[idx]], wx, wy);
                    break;
                }
                default:
                    continue;
                }
                entryTimers[idx] = playTo;
            }
        } while (entryPositions[idx] >= 0 && playTo > entryTimers[idx]);
    }

    private static int findTrackSlot(int id) {
        // Searches only the first bgOffset ids and returns -1 when none matches.
        for (int i = 0; i < bgOffset; i++) {
            if (bgTileIds[i] == id) {
                return i;
            }
        }
        return -1;
    }

    private static int firstTrackIndex(int slot) {
        if (slot >= bgOffset || slot <= -1) {
            return -1;
        }
        int idx = 0;
        // The entries of a slot are contiguous, and each slot's entry count is stored in
        // bgRowBuffer. With counts {2, 3, 1}, slot 2 starts at entry 5.
        for (int i = 0; i < slot; i++) {
            idx += bgRowBuffer[i];
        }
        return idx;
    }

    private static boolean playGroup(int id) {
        if (id == -1) {
            return false;
        }
        // The id is used directly as a slot index. It returns false for -1 or any slot outside
        // 0..bgOffset-1.
        int ctp = firstTrackIndex(id);
        if (ctp == -1) {
            return false;
        } else {
            for (int i = 0; i < bgRowBuffer[id]; i++) {
                // Each entry is loaded with its own loop bit and then advanced once with the
                // current frame time.
                loadEntry(ctp + i,
                        (entityFlags[ctp + i] & 2) != 0);
                runTrack(ctp + i);
            }
            return true;
        }
    }

    /** Whether none of the group's loaded entries is still running a script that does not loop. */
    private static boolean isGroupIdle(int id) {
        // An absent or unknown group counts as idle. Looping entries never keep a group busy.
        if (id == -1) {
            return true;
        }
        int ctp = firstTrackIndex(id);
        if (ctp == -1) {
            return true;
        }

        for (int i = 0; i < bgRowBuffer[id]; i++) {
            if (entryLoaded[ctp + i]
                    && entryPositions[ctp + i] != -1) {
                if ((entityFlags[ctp + i] & 2) == 0) {
                    return false;
                }
            }
        }

        return true;
    }

    private static void updateTracks() {
        // With no slots there are no entries to advance.
        if (bgRowBuffer.length == 0) {
            return;
        }
        for (int i = 0; i < entryCount; i++) {
            if (!entryLoaded[i]) {
                continue;
            }

            if ((entityFlags[i] & 4) == 0
                    || (entityFlags[i] & 8) != 0) {
                runTrack(i);
            }
        }
    }

    /** Puts the entity at (x, y), refreshing its footprint where its type keeps one. */
    private static void moveActor(Entity e, int x, int y) {
        if (e == null) {
            return;
        }
        if (e.type == 10 || e.type == 15) {
            // The footprint is cleared at the old position before the coordinates change, and
            // stamped again at the new one. Reversing these steps would leave the old footprint in
            // place.
            clearEntityFootprint(e);
            e.sprite.x = x;
            e.sprite.y = y;
            stampEntity(e, false);
        } else if (e.type == 5) {
            // Type 5 marks its footprint with value 1 before the move and value 0 after it, and
            // the order is the same as for types 10 and 15.
            applyFootprint(e, 1);
            e.sprite.x = x;
            e.sprite.y = y;
            applyFootprint(e, 0);
        } else {
            e.sprite.x = x;
            e.sprite.y = y;
        }

    }

    private static void startSequence(int linkNo, boolean reset) {
        startScript(commandQueue[linkNo], reset, 0, 100);
    }

    private static void startSequenceRange(int linkNo, boolean reset,
            int target_x, int walk_len) {
        startScript(commandQueue[linkNo],
                true, 0, 50);
    }

    private static int[][] currentScript;
    private static int currentPathId;
    private static int cursorY4;
    private static int cursor2;
    private static int headerX;
    private static int headerW;
    private static boolean pendingRestart;
    private static boolean musicEnabled;

    private static void startScript(int[][] script, boolean harsh,
            int action, int flag) {
        // The cursor and path state are reset before the length is measured.
        pendingRestart = true;
        musicEnabled = false;

        currentScript = script;
        cursor2 = 0;
        currentPathId = -1;
        cursorY4 = -1;

        int len = 1;

        // The length counts the rows before the {18, 16} end marker.
        if (currentScript.length > 1) {
            int i = 0;
            for (i = 0; i < currentScript.length; i++) {
                if (currentScript[i][0] == 0x12
                        && currentScript[i][1] == 0x10) {
                    break;
                }
            }
            // The {0x12, 0x10} marker at row 5 gives len 4, and a script without the marker gives
            // length - 1. A single-row script keeps len 1.
            len = i - 1;
        }

        // When flag - action is 100 or more, the branch below is taken, so the divisor here is
        // never zero. With action 0 and flag 50, headerW = 2 * len (len 4 gives 8) and headerX =
        // 0. With flag 100, headerW = len.
        if ((flag - action) < 100) {
            headerW = 100 * len
                    / (100 - (flag - action));
            headerX = headerW
                    * action / 100;
        } else {
            headerW = len;
            headerX = 0;
        }

        if (harsh) {
            decodeLength(2, 0);
        }
    }

}

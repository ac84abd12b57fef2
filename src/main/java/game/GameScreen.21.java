/*
 * Static level logic for a bubble game screen: loaders read level byte data field by field through
 * readInt, readShort and readByte, and fill shared static tables. The per-frame updaters then use
 * those tables: updateTimers runs only in game mode 6 and releases timed paths, updateColumns runs
 * only in mode 5 and scrolls columns, and layoutTrack places nodes along a looping track. A
 * 40-entry queue of int event codes, matched on their low byte, carries signals between steps, and
 * a linear congruential generator supplies random ranges. All state is static, so a loader must
 * run before its updater, and each load overwrites the previous level.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, game.Positions {
    private static int frameCount;
    private static int stateFlags;
    private static int readPos;
    private static Picture backgroundPicture = null;
    private static byte[] levelData;
    private static byte[] saveData;
    private static boolean paused = false;
    private static int[] layerCounts = {4};
    public static boolean achievementDone;
    private static Graphics offscreenGraphics;
    public static int gameMode;
    private static byte[] slotKinds = new byte[6];
    private static short[] slotXs = new short[6];
    private static short[] slotYs = new short[6];
    public static boolean demoMode;
    public static boolean soundOn = false;
    public static int difficulty4 = 1;
    public static int remainingTargets;
    private static int dropTimer2;
    private static int scrollX;
    private static int scrollY;
    private static int shakeTime;
    private static int randomSeed;
    private static int elapsedTicks;
    private static int lastScore;
    public static int clipExtra;
    public static int clipHeight;
    private static short[][][] frameTables = null;
    private static Picture[] pictures = null;
    private static Picture[][] pictureSets = null;
    private static Picture titlePicture = null;
    private static Picture framePicture = null;
    private static Picture cursorPicture = null;
    private static Picture arrowPicture = null;
    private static int[] menuPoints = {152, 299, 189, 241, 145, 239, 181, 179, 134, 179, 102, 159, 61, 131, 101, 98};
    private static int[] tempValues = new int[28];
    private static boolean initialized = false;
    private static int clusterCounter;
    /**
     * Ten actor slots shared by every mode; spawnPath fills a slot chosen by findFreeSlot,
     * updateColumns uses slot i for column i, and layoutTrack reaches slots through drawOrder.
     */
    static SpriteState[] actors = new SpriteState[10];
    private static int spawnTimer;
    private static int scrollSpeed2;
    private static int columnCount;
    private static Sprite animSprite;
    private static int animPhase2;
    private static int animTimerA;
    private static int animTimerB;
    private static int fxStartX;
    private static int fxStartY;
    private static int endX;
    private static int endY;
    private static boolean launchFromRight;
    private static Sprite[] effectSprites;
    private static Bubble[] effectTargets;
    private static int[] effectKinds;
    private static int[] effectAges;
    private static int[] effectPositions;
    private static int pathCount;
    private static int pathDone;
    private static int pathMaxDelay;
    /**
     * Parallel tables of up to 20 timed paths filled by loadPaths; a pathTimes entry is set to -1
     * once its path has been released.
     */
    private static byte[] pathKinds = new byte[20];
    private static int[] pathTimes = new int[20];
    private static short[] pathSpeeds = new short[20];
    private static byte[] pathWidths = new byte[20];
    private static int elapsed;
    private static int baseCount;
    private static int[] baseIds = new int[20];
    private static int roundLimit;
    private static int rowCount;
    private static int bonus;
    private static int baseY;
    private static int firstRowIndex;
    private static int killedCount;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int mapScale;
    private static byte[] mapDirections;
    private static int nodeTotal;
    private static int bgOffset;
    private static int bgWrap;
    private static int bgSpeed;
    private static int[] drawOrder;
    private static int[] lastPos;
    public static int hintMode;
    public static int columnIndex;
    private static int[] segStarts = new int[12];
    private static int[] segEnds = new int[12];
    private static int nextRowA;
    private static int nextRowB;
    private static byte[] lookupKeyB;
    private static byte[] lookupKeyA;
    private static byte[] lookupValues;
    private static int halfSegments;      // (count of segments -1)/ 2
    private static boolean segmentStarted;
    private static int bonusScore;
    private static short[] breakpoints;
    /**
     * Pending events in the order they were added; only the first eventCount entries are
     * meaningful.
     */
    private static int[] eventQueue = new int[40];
    private static int eventCount;
    private static String timeText;
    /**
     * Vertical launch band for updateColumns, as 20% and 80% of the screen height; for example, a
     * height of 320 gives 64 and 256. Both are computed once, when the class is initialised.
     */
    private static int minGap = (200 * BaseCanvas.screenHeight()) / 1000;
    private static int maxGap = (800 * BaseCanvas.screenHeight()) / 1000;
    private static int scrollVelocity;
    private static int columnWidth;
    private static int halfSpread;
    private static int minInterval;
    private static int maxInterval;
    private static int spawnCountdown;
    /**
     * Column x positions in 16.16 fixed point, for at most seven columns, with a vertical speed
     * for each.
     */
    private static int columnX[] = new int[7];
    private static int columnSpeeds[] = new int[7];
    private static boolean animating;
    private static int itemTicks;
    private static Sprite[] bubbleSprites3 = new Sprite[10];
    private static int loadedCount2;
    public static Animation[] sprites2;

    /**
     * Moves effect index one step to the neighbour in its direction (effectKinds), restarts its
     * age, and packs the node it left into one int, with x in the high half and y in the low half.
     * Masking y keeps a negative y from overwriting x; for example, x 10 and y 20 give 655380. The
     * sprite then plays animation slot+6 and queues slot+0 to follow it.
     */
    private static void resetNode(int index) {
        game.Bubble node = effectTargets[index];
        effectTargets[index] = node.neighbors[effectKinds[index]];
        effectAges[index] = 0;
        effectPositions[index] = (node.posX << 16) | (node.posY & 0xFFFF);

        game.Sprite sprite = effectSprites[index];
        int slot = effectKinds[index];

        game.Sprite.setAnimation(sprite, slot + 6, 30);
        game.Sprite.setNextAnimation(sprite, slot + 0, 20);
    }

    private static boolean isWalkable(game.Bubble grid) {
        // A node can be walked only if it exists, its color is below 7 and flag bit 0 is clear.
        return (grid != null) && (grid.color < 7) && ((grid.flags & 1) == 0);
    }

    /**
     * Reads the stored bunches, then the path count, then kind, start time, speed and width for
     * each path, then scrollSpeed2 and the drop count. The order must match the data exactly,
     * because every read moves on through the same buffer. Any exception is printed, and the
     * fields not yet read keep their old values.
     */
    private static void loadPaths(byte[] data) {
        try {
            loadStoredBunches(data);
            pathMaxDelay = 0;
            pathCount = readInt(data);
            for (int i = 0; i < pathCount; i++) {
                pathKinds[i] = readByte(data);
                pathTimes[i] = readInt(data);
                if (pathTimes[i] > pathMaxDelay) {
                    pathMaxDelay = pathTimes[i];
                }
                // The speed is given in thousandths of the screen width; 500 on a 240-pixel screen
                // gives 120.
                pathSpeeds[i] = (short) (readShort(data) * BaseCanvas.screenWidth() / 1000);
                // The width is scaled by two thirds using integer division; 30 becomes 20.
                pathWidths[i] = (byte) ((readByte(data) << 1) / 3);
            }
            scrollSpeed2 = readByte(data);
            // The drop counter and the remaining-target count both start from the same byte.
            dropTimer2 = remainingTargets = readByte(data);
            pathDone = 0;
            // advance lowers spawnTimer by scrollSpeed2 on each call; once it is zero or below,
            // updateTimers queues event 51.
            spawnTimer = 100;
            elapsed = 0;
            loadedCount2 = dropTimer2;
            updateTimerText(dropTimer2);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds the frame time to elapsed and releases every path whose start time has passed. While
     * elapsedTicks is at most 1, elapsed is held at 0, so path timing begins counting from a later
     * frame.
     */
    private static void updateTimers() {
        if (gameMode != 6) {
            return;
        }

        elapsed += BaseCanvas.frameTime;

        if (elapsedTicks <= 1) {
            elapsed = 0;
        }

        if ((!demoMode) && (dropTimer2 != 0)) {
            // With no active actors, the next path is started at once, whatever its start time, so
            // the field never stays empty.
            if (countActiveActors(false) == 0) {
                int slot = findFreeSlot();
                spawnPath(slot, pathDone);
            }

            // release every path whose start time has been reached
            for (int i = pathDone; i < pathCount; i++) {
                // Skips paths that have already been released, which are marked with -1.
                if (pathTimes[i] <= -1) {
                    continue;
                }
                if (pathTimes[i] > elapsed) {
                    continue;
                }
                pathTimes[i] = -1;
                int slot;
                if ((slot = findFreeSlot()) >= 0) {
                    spawnPath(slot, i);
                }
            }

            if (spawnTimer <= 0) {
                addEvent(51);
            }
        }

        updateTimerText(dropTimer2);
    }

    /**
     * Called once per bubble: it counts one more drop, brings the event-51 trigger closer by
     * scrollSpeed2, and refreshes the bubble's column.
     */
    public static final void advance(game.Bubble bubble) {
        dropTimer2 += 1;
        spawnTimer -= scrollSpeed2;
        updateColumn(bubble.column, false);
    }

    private static void spawnPath(int slot, int index) {
        // An index past the loaded paths is ignored, so the extra spawn in updateTimers stops once
        // every path has been used.
        if (index >= pathCount) {
            return;
        }
        actors[slot].mode = 4;
        spawnBunch(pathKinds[index], slot, pathSpeeds[index] << 16, -917504, 0, -1);
        // The width read from data is turned into 16.16 fixed point, matching the speed given to
        // spawnBunch.
        actors[slot].spread = pathWidths[index] << 16;
        pathDone += 1;
    }

    /**
     * Reads the stored bunches, round limit, row count, bonus and base count, then one base id
     * byte per base. Any exception is printed, but the counters below are still reset.
     */
    private static void loadBases(byte[] data) {
        try {
            loadStoredBunches(data);

            roundLimit = readInt(data);
            rowCount = readInt(data);
            bonus = readShort(data);
            baseCount = readInt(data);

            for (int i = 0; i < baseCount; i++) {
                baseIds[i] = readByte(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Never below zero; a row count of 8000 gives 2000, and 5000 gives 0.
        baseY = BaseCanvas.max(0, rowCount - 6000);
        firstRowIndex = 0;
        killedCount = 0;
        dropTimer2 = baseCount;
        loadedCount2 = baseCount;
        updateTimerText(dropTimer2);
    }

    private static void loadTrack(byte[] data) {
        try {
            // The track origin is given in thousandths of the screen size and stored as 16.16; 500
            // on a 240-pixel width gives 120 << 16.
            mapOriginX = readShort(data) * BaseCanvas.screenWidth() / 1000 << 16;
            mapOriginY = readShort(data) * BaseCanvas.screenHeight() / 1000 << 16;
            // A stored 1000 gives 65536, which is 1.0 in 16.16.
            mapScale = (readShort(data) << 16) / 1000;
            mapDirections = new byte[readInt(data)];
            bgWrap = 0;

            // straight steps are one unit long, curved steps a quarter arc
            for (int i = 0; i < mapDirections.length; i++) {
                byte dir = readByte(data);
                mapDirections[i] = (byte) dir;
                // bgWrap adds up to the length of one full loop of the track; four straight and
                // four curved steps give 4*65536 + 4*51471 = 468028.
                bgWrap += ((dir < 4) ? 65536 : 51471);
            }

            nodeTotal = readInt(data);

            for (int i = 0; i < nodeTotal; i++) {
                // Each node gets actor slot i prepared, then a Bubble with color and flags read
                // from data, placed into slot i. Bit 22 of its flags is set only after placement.
                setSlotState(i, 14, -1, 0, 0, 0, 0);
                game.Bubble node;
                (node = game.Bubble.allocate()).color = readByte(data);
                node.flags |= readShort(data);
                placeBubble(node, i, 0, 0);
                node.flags |= 4194304;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        bgSpeed = 0;
        // drawOrder starts as the identity, and layoutTrack later removes hidden nodes from it;
        // lastPos records each node's track offset from its last placement.
        lastPos = new int[nodeTotal];
        drawOrder = new int[nodeTotal];
        for (int i = 0; i < nodeTotal; i++) {
            drawOrder[i] = i;
        }
        bgOffset = 0;
        layoutTrack();
    }

    /**
     * Walks the track from its start in 16.16 units and places each node at its track offset,
     * starting at bgOffset, with each node 21845 behind the one before. A straight step moves one
     * unit along an axis. A curved step is a quarter circle of radius half a unit, so it moves
     * half a unit on both axes and its length is 51471. The heading counts 1024 per full turn:
     * each curve in 4–7 adds 256 and each curve in 8–11 subtracts 256.
     */
    private static void layoutTrack() {
        int x = 0;
        int y = 0;
        int offset = bgOffset;
        int walked = 0;
        int heading = 0;
        int dirIndex = 0;
        int unplaced = 1;
        int step = (mapDirections[0] < 4) ? 65536 : 51471;
        byte dir = mapDirections[0];

        for (int n = 0; n < nodeTotal; n++) {
            // walk whole steps (16.16 fixed point) up to the node's offset
            while (walked + step <= offset) {
                switch (dir) {
                    case 0:
                        x += 65536;
                        break;
                    case 1:
                        y += 65536;
                        break;
                    case 2:
                        x -= 65536;
                        break;
                    case 3:
                        y -= 65536;
                        break;
                    case 4:
                    case 10:
                        x += 32768;
                        y -= 32768;
                        break;
                    case 5:
                    case 9:
                        x += 32768;
                        y += 32768;
                        break;
                    case 6:
                    case 8:
                        x -= 32768;
                        y += 32768;
                        break;
                    case 7:
                    case 11:
                        x -= 32768;
                        y -= 32768;
                        break;
                }

                if ((dir >= 4) && (dir <= 7)) {
                    heading += 256;
                } else if ((dir >= 8) && (dir <= 11)) {
                    heading -= 256;
                }
                walked += step;

                dirIndex++;
                // Past the last direction, the walk starts over from the beginning and the offset
                // drops by one loop length, so the track repeats without end.
                if (dirIndex >= mapDirections.length) {
                    offset -= bgWrap;
                    walked = 0;
                    dirIndex = 0;
                }
                step = (dir = mapDirections[dirIndex]) < 4 ? 65536 : 51471;
            }
            int slot = drawOrder[n];
            SpriteState actor;
            if ((actor = actors[slot]).visible) {
                // rest is how far the node sits into the current step. For curves, (rest << 8) /
                // 51471 turns it into an angle from 0 to 256; half a curve, rest 25735, gives 127.
                int rest = offset - walked;
                int dx;

                switch (dir) {
                    case 0:
                        dx = rest;
                        break;
                    case 2:
                        dx = -rest;
                        break;
                    case 4:
                    case 9:
                        // Curve offsets come from sinLookup and are halved to match the half-unit
                        // radius.
                        dx = (65536 - sinLookup(((rest << 8) / 51471) + 256)) >> 1;
                        break;
                    case 5:
                    case 10:
                        dx = sinLookup((rest << 8) / 51471) >> 1;
                        break;
                    case 6:
                    case 11:
                        dx = (sinLookup(((rest << 8) / 51471) + 256) - 65536) >> 1;
                        break;
                    case 7:
                    case 8:
                        dx = -sinLookup((rest << 8) / 51471) >> 1;
                        break;
                    default:
                        dx = 0;
                }

                int dy;

                switch (dir) {
                    case 1:
                        dy = rest;
                        break;
                    case 3:
                        dy = -rest;
                        break;
                    case 4:
                    case 11:
                        dy = -sinLookup((rest << 8) / 51471) >> 1;
                        break;
                    case 5:
                    case 8:
                        dy = (65536 - sinLookup(((rest << 8) / 51471) + 256)) >> 1;
                        break;
                    case 6:
                    case 9:
                        dy = sinLookup((rest << 8) / 51471) >> 1;
                        break;
                    case 7:
                    case 10:
                        dy = (sinLookup(((rest << 8) / 51471) + 256) - 65536) >> 1;
                        break;
                    default:
                        dy = 0;
                }

                int offX = dx + x;
                int offY = dy + y;

                int headingOffset;

                if (dir < 4) {
                    headingOffset = 0;
                } else if ((dir >= 4) && (dir <= 7)) {
                    // Within a curve, the heading turns in step with the distance covered; the
                    // full 51471 adds a quarter turn of 256.
                    headingOffset = rest * 256 / 51471;
                } else {
                    headingOffset = rest * -256 / 51471;
                }

                setSlotPosition(slot, mapOriginX + (offX * 57), mapOriginY + (offY * 57));
                // The heading is changed from 1024 per turn to 360 per turn before toAngle; 256
                // becomes 90.
                actor.startTime = BaseCanvas.toAngle(((heading + headingOffset) * 360) / 1024);
                lastPos[n] = offset;
                unplaced = 0;
            } else if (unplaced == 0) {
                int next = -1;
                for (int m = n + 1; m < nodeTotal; m++) {
                    if ((actors[drawOrder[m]].visible)) {
                        next = m;
                        break;
                    }
                }
                if (next == -1) {
                    return;
                }
                // Compares this offset, plus bgSpeed, with the next visible node's offset stored
                // on an earlier call. A gap above half the loop is taken as wrapping, so a full
                // loop length is subtracted.
                int gap = offset + bgSpeed - lastPos[next];
                if (gap > (bgWrap >> 1)) {
                    gap -= bgWrap;
                }
                if (gap >= 0) {
                    // drop the hidden nodes between the last placed node and the next visible one
                    int last = next - 1;
                    int first = n;
                    int count = last - first + 1;
                    // Removes the hidden nodes from n up to next-1 by shifting the rest down; with
                    // n 3 and next 5, two entries go. Either way the loop stops, so later nodes
                    // keep their previous positions for this call.
                    for (int k = first; k < nodeTotal - count; k++) {
                        drawOrder[k] = drawOrder[(k + count)];
                        lastPos[k] = lastPos[(k + count)];
                    }
                    nodeTotal -= count;
                    break;
                }
                break;
            }

            // Nodes are spaced a third of a straight step apart, since 65536 / 3 is about 21845.
            offset += 21845;
        }
    }

    /**
     * Recursive flood fill: it marks the bubble with 0x8000, then visits every bubble within 25
     * pixels that is not marked 0x8000 or 0x10000, has the same color and is not being removed.
     * The box test cheaply rejects far bubbles before the squared-distance check (625 = 25*25).
     * Because of the marks, no bubble is counted twice, and the result includes the starting
     * bubble. Recursion depth can grow to the number of connected bubbles.
     */
    private static int countConnected(Bubble bubble, int depth, int color) {
        bubble.flags |= 0x8000;
        bubble.clusterId = clusterCounter;
        clusterCounter += 1;
        int count = 1;
        for (int i = 0; i < Bubble.bubbleCount; i++) {
            Bubble other;
            int dx = (other = Bubble.bubbles[i]).posX - bubble.posX;
            int dy = other.posY - bubble.posY;
            int otherColor;
            if ((BaseCanvas.abs(dx) > 25) || (BaseCanvas.abs(dy) > 25)) {
                continue;
            }
            if (dx * dx + dy * dy > 625) {
                continue;
            }
            if ((other.flags & 98304) != 0) {
                continue;
            }
            if ((otherColor = other.color) != color) {
                continue;
            }
            if (other.isRemoving()) {
                continue;
            }
            count += countConnected(other, depth + 1, color);
        }

        return count;
    }

    /**
     * Resets clusterCounter, so clusterId numbers the region's bubbles in the order they were
     * visited, starting at 0. The 0x8000 marks are not cleared here.
     */
    static int countRegion(Bubble bubble) {
        clusterCounter = 0;

        return countConnected(bubble, 0, bubble.color);
    }

    /**
     * Linear search over parallel key arrays that returns the value of the first matching pair, or
     * -1 if none matches. A stored negative value does not stop the search.
     */
    private static int lookupValue(int keyA, int keyB) {
        byte result = -1;
        for (int i = 0; (i < lookupKeyA.length) && (result < 0); i++) {
            if ((lookupKeyA[i] == keyA) && (lookupKeyB[i] == keyB)) {
                result = lookupValues[i];
            }
        }
        return result;
    }

    private static void loadSegments(int count) {
        try {
            // The whole resource is loaded, then readPos is reset, so reads begin at the start of
            // this data.
            loadResource("/14");
            byte[] data = BaseCanvas.resourceData(1);
            BaseCanvas.closeResources();
            readPos = 0;
            int total;
            // If the resource holds fewer entries than asked for, the previous segment tables are
            // kept.
            if ((total = readInt(data)) < count) {
                return;
            }
            // skip the entries before the requested one
            while (count-- > 0) {
                int inner = readInt(data);
                while (inner-- > 0) {
                    readShort(data);
                    readShort(data);
                }
            }
            // The entry holds total pairs: the first total-1 go into the segment tables and the
            // last into nextRowA/nextRowB. A total of 5 gives 4 table pairs and halfSegments 2.
            halfSegments = (total = readInt(data)) - 1;
            halfSegments >>= 1;
            for (int i = 0; i < total - 1; i++) {
                // Subtracting 1 turns a stored 0 into -1, which startSegment reads as having no
                // notice.
                segStarts[i] = (readShort(data) - 1);
                segEnds[i] = readShort(data);
            }
            nextRowA = (readShort(data) - 1);
            nextRowB = readShort(data);
            columnIndex = 0;
            hintMode = 0;
            segmentStarted = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the odd-numbered pair for the current column; columnIndex 1 uses index 3. Only a start
     * of zero or more shows a notice and sets achievementDone, but hintMode always becomes 4.
     */
    public static final void startSegment() {
        int start = segStarts[(columnIndex << 1) + 1];
        int end = segEnds[(columnIndex << 1) + 1];
        if (start >= 0) {
            showNotice(start + 427, 3, end);
            achievementDone = true;
        }
        hintMode = 4;
    }

    public static int randomBelow(int bound) {
        // A bound of 0 returns 0 without moving the seed.
        if (bound == 0) {
            return 0;
        }
        // linear congruential generator
        randomSeed = 1664525 * randomSeed + 1013904223;
        // Using the upper 16 bits with >>> always gives a value from 0 to 65535. From seed 0, the
        // new seed is 1013904223, which gives 15470, and a bound of 10 then returns 0.
        return (randomSeed >>> 16) % bound;
    }

    /**
     * Returns a value from low up to, but not including, high; returns low when the two are equal.
     */
    public static int randomRange(int low, int high) {
        return randomBelow(high - low) + low;
    }

    private static int bitCount(int value) {
        int count = 0;
        // The loop stops when the bit shifts out past bit 31 and becomes 0, so all 32 bits are
        // checked.
        for (int bit = 1; bit != 0; bit <<= 1) {
            if ((value & bit) != 0) {
                count++;
            }
        }
        return count;
    }

    // index of the n-th set bit, wrapping around after bit 31
    private static int findBit(int mask, int n) {
        // A zero mask or an n below 1 gives -1; otherwise the loop always ends, because some bit
        // is set. Mask 0b1010 with n 2 gives 3, and with n 3 it wraps round to 1.
        if ((mask == 0) || (n < 1)) {
            return -1;
        }
        int bit = 0;
        while (true) {
            if ((mask & 1 << bit) != 0) {
                if (--n == 0) {
                    break;
                }
            }
            bit++;
            bit %= 32;
        }
        return bit;
    }

    private static void drawProgress() {
        // removeEvent runs first, so event 31 is used up even when a later condition makes the
        // method return.
        if ((!removeEvent(31)) || (demoMode) || (difficulty4 == 2) || (game.Bubble.chainLength < 2)) {
            return;
        }
        int index = 0;
        // index counts the breakpoints that the chain has reached; with breakpoints {2,4,8} and a
        // chain of 5, index is 2 and effect 221 is shown at the centre of the bubbles' bounding
        // box.
        while ((index < breakpoints.length) && (game.Bubble.chainLength >= breakpoints[index])) {
            index++;
        }
        game.Sprite.spawnEffect(220 + index - 1, game.Bubble.minX + game.Bubble.maxX >> 1, game.Bubble.minY + game.Bubble.maxY >> 1, 1);
    }

    public static final boolean spendCredit(int amount) {
        return addEnergy(amount, false);
    }

    /**
     * Credit is refused in demo mode when sound is off. Otherwise it is refused unless lastScore
     * is 9 or force is set. The amount is added without any range check.
     */
    private static boolean addEnergy(int amount, boolean force) {
        if ((demoMode) && (!soundOn)) {
            return false;
        }
        if ((lastScore != 9) && (!force)) {
            return false;
        }
        bonusScore += amount;
        return true;
    }

    /**
     * Events are dropped when the queue is full or when their low byte is zero. Bit 0x100 allows a
     * duplicate; otherwise an event whose low byte is already queued is ignored, so adding 51
     * twice leaves one entry.
     */
    public static final void addEvent(int event) {
        if (eventCount >= 40) {
            return;
        }
        if ((event & 0xFF) == 0) {
            return;
        }
        if (((event & 0x100) != 0) || (!hasEvent(event))) {
            eventQueue[eventCount] = event;
            eventCount += 1;
        }
    }

    private static boolean hasEvent(int event) {
        return indexOfEvent(event) >= 0;
    }

    /**
     * Finds the first event with the same low byte. Events with 0x200 set are reported but stay
     * queued, so every call returns true for them.
     */
    public static final boolean removeEvent(int event) {
        int i;
        if ((i = indexOfEvent(event)) == -1) {
            return false;
        }
        // events flagged with 0x200 stay queued
        if ((eventQueue[i] & 0x200) == 0) {
            eventCount -= 1;
            for (; i < eventCount; i++) {
                eventQueue[i] = eventQueue[(i + 1)];
            }
        }
        return true;
    }

    private static int indexOfEvent(int event) {
        // Only the low byte is compared, so 0x133 and 51 count as the same event.
        int key = event & 0xFF;
        for (int i = 0; i < eventCount; i++) {
            if ((eventQueue[i] & 0xFF) == key) {
                return i;
            }
        }
        return -1;
    }

    public static final void applyClip() {
        // The clip starts clipExtra pixels down and keeps the full screen height.
        BaseCanvas.graphics.setClip(0, clipExtra, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
    }

    /**
     * Builds mm:ss with two-digit padding and also keeps the text in timeText; 125 gives "02:05".
     * Minutes have no limit, so 6000 gives "100:00".
     */
    private static String formatTime(int seconds) {
        int minutes = seconds / 60;
        int secs = seconds % 60;
        timeText = "";
        if (minutes < 10) {
            timeText += "0" + minutes;
        } else {
            timeText += "" + minutes;
        }
        timeText += ":";
        if (secs < 10) {
            timeText += "0" + secs;
        } else {
            timeText += "" + secs;
        }
        return timeText;
    }

    private static void loadColumns(byte[] data) {
        try {
            loadStoredBunches(data);

            int count = readInt(data);

            for (int i = 0; i < count; i++) {
                // Column speeds are given in thousandths of the screen height and stored as 16.16.
                columnSpeeds[i] = readShort(data) * BaseCanvas.screenHeight() / 1000 << 16;
            }

            dropTimer2 = remainingTargets = readInt(data);
            scrollVelocity = readInt(data) << 16;
            columnWidth = readInt(data) << 16;
            minInterval = readInt(data);
            maxInterval = readInt(data);

            // columnCount is not read here; it comes from earlier state.
            halfSpread = columnCount * columnWidth >> 1;

            int offset = 0;
            for (int i = 0; i < columnCount; i++) {
                // Columns are laid out as a block centred on the screen. Column 0 is then moved to
                // -30 pixels, or to +30 when the velocity is negative, and offset shifts the later
                // columns by the same amount. With width 240, three columns and a column width of
                // 40, the x values are -30, 10 and 50.
                columnX[i] = (BaseCanvas.screenWidth() >> 1 << 16) + i * columnWidth - halfSpread + (columnWidth >> 1) + offset;
                if (i == 0) {
                    int sign = 30;
                    if (scrollVelocity < 0) {
                        sign = -30;
                    }
                    offset = -(sign << 16) - columnX[i];
                    columnX[i] = -(sign << 16);
                }
            }

            loadedCount2 = dropTimer2;
            updateTimerText(dropTimer2);
            // A negative countdown makes the first updateColumns call pick a fresh random
            // interval.
            spawnCountdown = -1;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves every column by velocity*frameTime/1000 and wraps it from one edge of the centred
     * block to the other. A slot with tileW 0 is refilled outside demo mode once its column lies
     * more than a quarter column width off screen; otherwise the actor follows the column.
     */
    private static void updateColumns() {
        if (gameMode != 5) {
            return;
        }
        int leftEdge = (BaseCanvas.screenWidth() >> 1 << 16) - halfSpread;
        int rightEdge = (BaseCanvas.screenWidth() >> 1 << 16) + halfSpread;
        int lowEdge = -(columnWidth >> 2);
        int highEdge = (BaseCanvas.screenWidth() << 16) + (columnWidth >> 2);
        for (int i = 0; i < columnCount; i++) {
            int x;
            if ((x = columnX[i] + scrollVelocity * BaseCanvas.frameTime / 1000) > rightEdge) {
                x = (BaseCanvas.screenWidth() >> 1 << 16) - halfSpread;
            } else if (x < leftEdge) {
                x = (BaseCanvas.screenWidth() >> 1 << 16) + halfSpread;
            }
            columnX[i] = x;
            SpriteState column;
            if ((column = actors[i]).tileW == 0) {
                if ((!demoMode) && ((x < lowEdge) || (x > highEdge))) {
                    spawnBunch(i, i, x, columnSpeeds[i], 0, 39);
                }
            } else {
                column.pointX = x;
            }
        }

        // Fires on the frame the countdown crosses zero, and only when no launch animation is
        // running. The random height is also the side choice: an even value places the sprite 25
        // pixels past the right edge and records the left edge in fxStartX.
        if ((spawnCountdown > 0) && (spawnCountdown - BaseCanvas.frameTime <= 0)) {
            int rnd;
            int i = rnd = randomRange(minGap, maxGap);
            boolean even = (rnd & 0x1) == 0;
            int x = i;
            if (animPhase2 == 0) {
                animPhase2 = 4;
                launchFromRight = even;
                animTimerB = 3000;
                animTimerA = 3000;
                endX = (!launchFromRight ? -25 : BaseCanvas.screenWidth() + 25);
                fxStartX = (launchFromRight ? -25 : BaseCanvas.screenWidth() + 25);
                fxStartY = x;
                endY = x;
                int side = launchFromRight ? 1 : 0;
                game.Sprite.setAnimation(animSprite, side, 20);
                game.Sprite.setPosition(animSprite, endX, endY);
                game.Sprite.setActive(animSprite, true);
            }
        } else if (spawnCountdown < 0) {
            spawnCountdown = randomRange(minInterval, maxInterval);
        }

        spawnCountdown -= BaseCanvas.frameTime;
    }

    /**
     * Releases the ten previous bubble sprites and creates new inactive ones from sprites2[29].
     * This needs sprites2 to be loaded with at least 30 entries.
     */
    private static void resetBubbles() {
        for (int i = 0; i < 10; i++) {
            Sprite.release(bubbleSprites3[i]);
            bubbleSprites3[i] = Sprite.create(sprites2[29], 0, 0, 0, 1, 200, 20, 1);
            Sprite.setActive(bubbleSprites3[i], false);
        }
        itemTicks = 0;
        animating = false;
    }
}

/*
 * Holds the whole game state in static fields and provides scene drawing, world reset, tile
 * collection, save and load, particle setup and small integer math helpers. Drawing runs through
 * drawSprites. It needs objectCount objects in objects, and layerTileIndices and layerCounts
 * filled by collectTilesInRect from tiles that queueTile and spawnSprite put into the parallel
 * tile arrays. It finishes with drawEffects2 for the markers. Every tile slot uses the same index
 * in spriteSheetIndex, spriteFrames, spriteXs, spriteYs and tileDepths. Progress is kept in one
 * RecordStore record with a versioned little-endian layout, built with writeShort and writeInt and
 * parsed with readShort and readInt. randomInt and the angle helpers need random and deltaTable to
 * be set before they are called.
 */
package game;
import SellaNia.TextRenderer;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements TextRenderer, Runnable {

    /**
     * A zero-length array, so emptyLength is always 0.
     */
    private static byte[] emptyBytes = new byte[0];
    private static int emptyLength = emptyBytes.length;
    static int centerX = 120;
    private static int redrawFlag;
    /**
     * Sheets that drawTile indexes with a non-negative spriteSheetIndex entry.
     */
    static Sprite[] sprites;
    static Sprite currentSprite;
    private static String appName = "Chuk";
    private static boolean running = false;
    private static int lastKey = -1;
    private static long lastTick2 = -1L;
    private static boolean loaded2 = false;
    static int frameCounter = 0;
    private static Graphics bufferGraphics;
    static int tick;
    private static int[] keySet;
    private static int[] currentKeys;
    private static byte[] offsets;
    private static int[][] levelMap;
    private static short[] layerIds;
    private static int[] cellTypes;
    private static int[] cellTargets;
    private static int[] cellStates;
    private static short[] shortTable;
    /**
     * While non-null, drawEffects2 skips the markers of state-31 actors.
     */
    static Actor activeTarget;
    static int levelIndex2;
    private static int difficulty;
    /**
     * Draws the pending marker in drawEffects2 whenever Actor.pendingIndex is positive, so it must
     * be set by then.
     */
    private static Actor hero;
    /**
     * Its posX and posY are fixed point with 8 fractional bits; drawTile adds them, shifted right
     * by 8, to each tile position.
     */
    private static Actor camera;
    /**
     * Added to every tile's screen y in drawTile, and used as the lowest start value of hitTimers
     * in initParticles.
     */
    static int cameraOffsetX;
    /**
     * Particles start at minus this value, and particleOffsetX values fall in 0 to twice this
     * minus one, so it must be positive.
     */
    static int clipWidth;
    static int bottomLimit;
    /**
     * Only its length is used here: it is the number of levelStates bytes saved and loaded.
     */
    private static int[][] checksumTable;
    static byte[] levelStates;
    static Actor backgroundSprites[];
    static Actor doorLinks[];
    static Actor enemySprites[];
    static Actor bulletSprites[];
    static Actor gateLinks[];
    static Actor coinLinks[];
    static Actor keyLinks[];
    static Actor lockLinks[];
    static Actor ballLinks[];
    static Actor platformSprites[];
    static Actor checkpointItem;
    static Actor ropeLinks[];
    static Actor chainLinks[];
    static Actor keySprite;
    static Actor coinSprites[];
    static Actor decorSprites[];
    static Actor exitGate;
    static Actor rescueSprite;
    static Actor bonusGate;
    /**
     * One packed key per object, built in drawSprites; drawOrder is sorted ascending by it.
     */
    private static int sortKeys[];
    static Actor objects[];
    static int objectCount;
    /**
     * cursorX counts the filled entries; they are drawn before everything else in drawSprites.
     */
    static Actor extraActors[];
    static int cursorX;
    private static int bonusCount;
    private static Actor events[];
    private static int pendingSpawns;
    static Actor lifts[];
    /**
     * resetWorld clears its first 706 entries, so it must be at least that long.
     */
    static Actor allActors[];
    /**
     * A permutation of object indices. resetWorld resets 450 entries to identity, so it must be at
     * least that long.
     */
    private static int drawOrder[];
    /**
     * Number of queued tiles and so the next free slot in the tile arrays; queueTile and
     * spawnSprite stop at 368.
     */
    private static int sinceLastEvent;
    /**
     * Number of animatedObjects entries; spawnSprite stops at 50.
     */
    static int doorCount;
    /**
     * A negative entry marks an animated object: spriteFrames then holds its index in
     * animatedObjects, not a frame.
     */
    private static byte spriteSheetIndex[];
    private static short spriteFrames[];
    private static byte tileDepths[];
    private static short spriteXs[];
    private static short spriteYs[];
    /**
     * Per-tile mark used by collectTilesInRect so that a tile listed in several grid cells is
     * collected once.
     */
    private static boolean cellDirty[];
    static Actor animatedObjects[];
    /**
     * Tile ids grouped by grid cell; cell c owns entries cellStart[c] up to, not including,
     * cellStart[c + 1].
     */
    private static short drawOrder2[];
    /**
     * collectTilesInRect reads up to index gridCols * gridRows, so this needs one more entry than
     * there are cells.
     */
    private static short cellStart[];
    /**
     * Tiles collected per depth layer: layer 0 is interleaved with objects, layer 1 is drawn over
     * them.
     */
    private static int layerCounts[];
    private static short layerTileIndices[][];
    /**
     * drawSprites draws layerCounts[1] entries from here, not from layerTileIndices[1].
     */
    private static short overlayTiles[];
    private static int gridCols;
    private static int gridRows;
    private static int saveHeaderSize;
    /**
     * Cleared while a found record is parsed and set again afterwards, so it stays false if
     * parsing throws.
     */
    private static boolean recordReady;
    /**
     * Saved only when characterId is not -1, behind a 2-byte length; null is written as length 0
     * and read back as null.
     */
    private static byte extraSaveData[];
    private static byte characterId;
    private static int particleX[];
    private static int particleY[];
    private static int hitPoints[];
    private static int particleOffsetX[];
    private static int hitTimers[];
    private static int fadeLevel;
    static int fadeTarget;
    static int fadeTime;
    private static int blinkCounter;
    private static Random random;
    /**
     * Read in descending order by acosDegrees; sinDegrees indexes it from 0 to 180, so it needs at
     * least 181 entries.
     */
    private static short deltaTable[];
    private static boolean autoPlay;
    static Player musicPlayers[];
    private static long lastTimeMark;
    private static long elapsedMillis2;
    private static int counterA;
    private static int savedCounterA;
    private static boolean flagB;
    private static int bestScore;
    private static int coinsCollected;
    static short healthStat;
    static short energyStat;
    static short ammoStat;
    static short boostStat;
    static short coinsStat;
    private static short dexterityStat;
    static short nitroStat;
    private static short agilityStat;
    private static short luckStat;
    private static short magicStat;
    private static short nextDown;
    private static short nextFire;
    private static short nextJump;

    // Sorts all objects back-to-front by depth, then draws the base tile layer
    // interleaved with the objects, and the overlay tiles on top.
    private static void drawSprites(Graphics g) {
        // Objects are merged with the sorted base tiles: both lists run in ascending order, so one
        // forward pointer j over the tiles is enough.
        int i, j;
        // Reset the draw order array and calculate each object's sort key
        for (i = 0; i < objectCount; i++) {
            drawOrder[i] = i;
        }
        // Worked key: facing 6, posY 0x1400 (20 px), posX 0x0A00 (10 px), coins 3 gives 1610612736
        // + 5242880 - 2560 + 3 = 1615853059. A larger x lowers the key, so that object is drawn
        // earlier. The y field holds 10 bits before it reaches the facing bits.
        for (i = 0; i < objectCount; i++) {
            // objects with higher layers take priority
            sortKeys[i] = (objects[i].facing << 28)
                    // for objects on the same layer, the vertical position takes priority
                    + ((objects[i].posY >> 8) << 18)
                    // then the negated horizontal position
                    + ((-objects[i].posX >>
                    8) << 8)
                    // finally the low 8 bits of coins
                    + (objects[i].coins & 255);
        }
        // With objectCount 0 the call is (0, -1). Since -1 / 2 truncates to 0, only drawOrder[0]
        // is read, with no swap and no recursion.
        sortDrawOrder(0, objectCount - 1);
        // Draw the extra actors first
        for (i = 0; i < cursorX; i++) {
            extraActors[i].draw(g);
        }
        // Animated objects on layer 2 or below go behind everything else
        for (i = 0; i < doorCount; i++) {
            // drawTile skips animated objects whose facing is 2 or less, so each is drawn once,
            // here, behind all objects.
            if (animatedObjects[i].facing <= 2) {
                animatedObjects[i].draw(g);
            }
        }
        short tiles[] = layerTileIndices[0];
        int limit = layerCounts[0];
        j = 0;
        // Tiles are flushed only ahead of objects whose facing is 6 or more. Objects on lower
        // layers draw without pulling tiles in front of them.
        for (i = 0; i < objectCount; i++) {
            // Get the order for the i-th object
            int objIndex = drawOrder[i];
            final Actor actor = objects[objIndex];
            // Draw the base tiles whose vertical position is not below the object
            for (; j < limit &&
                    ((spriteYs[tiles[j]] << 8) <= actor.posY)
                    && (actor.facing >= 6); j++) {
                drawTile(g, tiles[j]);
            }
            // The tile flush comes before this test, so a hidden object still lets the tiles above
            // it be drawn in order.
            if (!actor.isVisible(1)) {
                continue;
            }
            // Draw the object
            actor.draw(g);
        }
        // Paint the rest of the tiles
        for (; j < limit; j++) {
            drawTile(g, tiles[j]);
        }
        // Overlay tiles are not merged with objects and are always drawn after them.
        limit = layerCounts[1];
        for (j = 0; j < limit; j++) {
            drawTile(g, overlayTiles[j]);
        }
        // The markers are drawn above everything
        drawEffects2(g);
    }

    // Draws the per-actor markers on top of the scene
    private static void drawEffects2(Graphics g) {
        int i;
        Actor npc;
        // Every marker below is drawn after currentSprite is set to layer 2.
        currentSprite.setLayer(2);
        for (i = 0; i < objectCount; i++) {
            // Skip missing actors and those with a bounceCount of 0
            if ((npc = objects[i]) == null || npc.bounceCount == 0) {
                continue;
            }
            if (npc.state == 3 && npc.stats[16] > 0) {
                npc.drawSelection(g, npc.stats[15], npc.stats[17],
                        npc.stats[18]);
            }
            if (npc.state == 17 && npc.stats[3] > 0) {
                npc.drawSelection(g, npc.stats[0], npc.stats[1],
                        npc.stats[2]);
            }
            if (npc.state == 27 && npc.stats[16] > 0) {
                npc.drawSelection(g, npc.stats[15], npc.stats[3],
                        npc.stats[4]);
            }
            if (activeTarget == null &&
                    npc.state == 31 && npc.stats[0] != 1 && npc.stats[10] > 0) {
                npc.drawSelection(g, npc.stats[11], npc.stats[12],
                        npc.stats[13]);
            }
        }
        // The hero's marker uses the shared static Actor values, not per-actor stats, and is drawn
        // last.
        if (Actor.pendingIndex > 0) {
            hero.drawSelection(g, Actor.pan, Actor.alpha,
                    Actor.angle);
        }
    }

    // Clears all the various object lists/actors
    private static void resetWorld() {
        // Drops every world reference before a new level. The counted lists use objectCount,
        // cursorX, doorCount and bonusCount, so they must be cleared before those counters are
        // zeroed below.
        for (int i = 0; i < backgroundSprites.length; i++) {
            backgroundSprites[i] = null;
        }
        for (int i = 0; i < doorLinks.length; i++) {
            doorLinks[i] = null;
        }
        for (int i = 0; i < enemySprites.length; i++) {
            enemySprites[i] = null;
        }
        for (int i = 0; i < bulletSprites.length; i++) {
            bulletSprites[i] = null;
        }
        for (int i = 0; i < gateLinks.length; i++) {
            gateLinks[i] = null;
        }
        for (int i = 0; i < lifts.length; i++) {
            lifts[i] = null;
        }
        for (int i = 0; i < coinLinks.length; i++) {
            coinLinks[i] = null;
        }
        for (int i = 0; i < keyLinks.length; i++) {
            keyLinks[i] = null;
        }
        for (int i = 0; i < lockLinks.length; i++) {
            lockLinks[i] = null;
        }
        for (int i = 0; i < ballLinks.length; i++) {
            ballLinks[i] = null;
        }
        for (int i = 0; i < platformSprites.length; i++) {
            platformSprites[i] = null;
        }
        checkpointItem = null;
        for (int i = 0; i < ropeLinks.length; i++) {
            ropeLinks[i] = null;
        }
        for (int i = 0; i < chainLinks.length; i++) {
            chainLinks[i] = null;
        }
        keySprite = null;
        for (int i = 0; i < coinSprites.length; i++) {
            coinSprites[i] = null;
        }
        exitGate = null;
        rescueSprite = null;
        bonusGate = null;
        for (int i = 0; i < objectCount; i++) {
            objects[i] = null;
        }
        for (int i = 0; i < 450; i++) {
            drawOrder[i] = i;
        }
        for (int i = 0; i < cursorX; i++) {
            extraActors[i] = null;
        }
        for (int i = 0; i < 706; i++) {
            allActors[i] = null;
        }
        for (int i = 0; i < doorCount; i++) {
            animatedObjects[i] = null;
        }
        for (int i = 0; i < bonusCount; i++) {
            events[i] = null;
        }
        for (int i = 0; i < decorSprites.length; i++) {
            decorSprites[i] = null;
        }
        bonusCount = 0;
        objectCount = 0;
        cursorX = 0;
        // Zeroing sinceLastEvent makes queueTile and spawnSprite refill the tile arrays from slot
        // 0.
        pendingSpawns = 0;
        sinceLastEvent = 0;
        doorCount = 0;
        for (int i = 0; i < 3; i++) {
            layerCounts[i] = 0;
        }
    }

    // Quicksorts drawOrder[p..r] by the objects' sort keys
    private static void sortDrawOrder(int p, int r) {
        // Sorts indices, not objects: keys are reached through drawOrder. The pivot value is
        // copied first, so swaps cannot change it. Equal keys may come out in any order.
        int i = p, j = r;
        int q = sortKeys[drawOrder[(p + r) / 2]];
        do {
            // The i < r and j > p bounds keep both scans inside the subrange when every key equals
            // the pivot.
            while ((i < r) &&
                    sortKeys[drawOrder[i]] < q) {
                i++;
            }
            while ((j > p) &&
                    q < sortKeys[drawOrder[j]]) {
                j--;
            }
            if (i <= j) {
                int tmp = drawOrder[i];
                drawOrder[i] = drawOrder[j];
                drawOrder[j] = tmp;
                i++;
                j--;
            }
        } while (i <= j);
        if (p < j) {
            sortDrawOrder(p, j);
        }
        if (i < r) {
            sortDrawOrder(i, r);
        }
    }

    // Queues a static tile on the given depth layer; ignored once 368 tiles are queued
    private static void queueTile(int depth, int sheet, int frame, int x, int y) {
        // Tiles past 368 are dropped with no signal. sheet must fit 0 to 127, because a negative
        // byte marks an animated object in drawTile. x and y must fit in a short.
        if (sinceLastEvent == 368) {
            return;
        }
        spriteSheetIndex[sinceLastEvent] = (byte) sheet;
        spriteFrames[sinceLastEvent] = (short) frame;
        spriteXs[sinceLastEvent] = (short) x;
        spriteYs[sinceLastEvent] = (short) y;
        tileDepths[sinceLastEvent] = (byte) depth;
        sinceLastEvent++;
    }

    // Adds an animated object at x,y to the tile list. sync[0] selects its
    // layer, sync[1] and sync[2] are passed to the actor, sync[3] gives its
    // mirror flags and sync[4] == 0 sets the 0x40000 flag.
    private static void spawnSprite(int x, int y, int sweep, int sync[]) {
        // Both limits are checked before the Actor is created, so a full list never leaves an
        // actor without its tile slot.
        if (sinceLastEvent == 368) {
            return;
        }
        if (doorCount == 50) {
            return;
        }
        animatedObjects[doorCount] = new Actor((byte) 1,
                new int[]{sync[2]},
                sync[1], x, y, sweep);
        // Every spawned object gets 0x10000, whatever sync holds.
        animatedObjects[doorCount].flags |= 0x10000;
        animatedObjects[doorCount].setMirrorFlags(sync[3]);
        if (sync[4] == 0) {
            animatedObjects[doorCount].flags |= 0x40000;
        }
        spriteSheetIndex[sinceLastEvent] = -1;
        spriteFrames[sinceLastEvent] = (short) doorCount;
        spriteXs[sinceLastEvent] = (short) x;
        spriteYs[sinceLastEvent] = (short) y;
        // The chosen facing decides where it is drawn: 6 and 7 draw through drawTile in the base
        // or overlay pass, 2 draws early in drawSprites. Any other sync[0] leaves facing as the
        // constructor set it and tileDepths at the slot's old value.
        switch (sync[0]) {
            case 0: // Base tile layer, interleaved with the objects
                animatedObjects[doorCount].facing = 6;
                tileDepths[sinceLastEvent] = 0;
                break;
            case 1: // Overlay layer (over the objects too)
                animatedObjects[doorCount].facing = 7;
                tileDepths[sinceLastEvent] = 1;
                break;
            case 2: // Drawn behind all objects
                animatedObjects[doorCount].facing = 2;
                tileDepths[sinceLastEvent] = 0;
                break;
        }
        doorCount++;
        sinceLastEvent++;
    }

    // Sorts the tiles in a layer by their 2.5D coordinates
    private static void sortTilesByDepth(int p, int r,
                                         short index[], short key1[], short key2[]) {
        int i = p, j = r;
        int q;
        // The key puts y in the high half and x as an unsigned low half. For example, y 3, x 5
        // gives 196613, while y 3, x -1 gives 262143, so on one row negative x sorts after
        // positive x.
        q = (key1[index[(p + r) / 2]] << 16)
                + (key2[index[(p + r) / 2]] & 65535);
        do {
            while ((i < r) &&
                    ((key1[index[i]] << 16)
                            + (key2[index[i]] & 65535) < q)) {
                i++;
            }
            while ((j > p) &&
                    ((q <
                            (key1[index[j]] << 16)
                                    + (key2[index[j]] & 65535)))) {
                j--;
            }
            if (i <= j) {
                short tmp = index[i];
                index[i] = index[j];
                index[j] = tmp;
                i++;
                j--;
            }
        } while (i <= j);
        if (p < j) {
            sortTilesByDepth(p, j, index, key1, key2);
        }
        if (i < r) {
            sortTilesByDepth(i, r, index, key1, key2);
        }
    }

    // Selects all the tiles of a layer that are in the specified rect and sorts them
    private static void collectTilesInRect(int layer, int right,
                                           int top, int width, int height) {
        // right is the first column and top the first row. width and height are inclusive extents,
        // so width 0 scans one column.
        int i;
        int j;
        int start;
        int end;
        if (right < 0) {
            right = 0;
        }
        if (top < 0) {
            top = 0;
        }
        // Clamps the last column to gridCols - 1. For example, gridCols 20, right 15, width 10
        // gives width 4, columns 15 to 19. A start past the grid makes the extent negative and
        // nothing is scanned.
        if (right + width >= gridCols) {
            width = gridCols - right - 1;
        }
        if (top + height >= gridRows) {
            height = gridRows - top - 1;
        }
        short tiles[] = layerTileIndices[layer];
        for (i = 0; i < layerCounts[layer]; i++) {
            // Only tiles from this layer's previous list can still be marked. Marks left by other
            // layers belong to tiles of another depth, which this pass filters out anyway.
            cellDirty[tiles[i]] = false;
        }
        int count = 0;
        for (j = 0; j <= height; j++) {
            // Cells are row-major, and cell++ below moves one column right.
            int cell = right + (top + j) * gridCols;
            for (i = 0; i <= width; i++) {
                start = cellStart[cell];
                end = cellStart[cell + 1];
                for (int k = start; k < end; k++) {
                    short tile = drawOrder2[k];
                    if (tileDepths[tile] == layer) {
                        if (!cellDirty[tile]) {
                            cellDirty[tile] = true;
                            // Overwrites this layer's own list in place, so that array must hold
                            // every distinct tile of the layer.
                            tiles[count++] = tile;
                        }
                    }
                }
                cell++;
            }
        }
        layerCounts[layer] = count;
        // Sorting by y, then x, gives the ascending order that drawSprites needs to merge tiles
        // with objects.
        sortTilesByDepth(0,
                layerCounts[layer] - 1,
                tiles, spriteYs, spriteXs);
    }

    // Draws a tile in its current position
    private static void drawTile(Graphics g, int i) {
        // Example: camera posX -2560 shifts right to -10, so a tile at x 50 is drawn at 40.
        int x = (camera.posX >> 8) + spriteXs[i];
        int y = ((camera.posY >> 8) + spriteYs[i]
                + cameraOffsetX);
        if (((int) spriteSheetIndex[i]) >= 0) {
            sprites[spriteSheetIndex[i]].drawFrame(g,
                    spriteFrames[i],
                    x, y, 0);
        } else {
            final Actor tile = animatedObjects[spriteFrames[i]];
            // Facing 2 or less was already drawn in drawSprites before any tiles.
            if (tile.facing > 2) {
                tile.draw(g);
            }
        }
    }

    /**
     * Little-endian, low byte first. Returns the next free index so writes can be chained; for
     * example, 0x1234 at i stores 0x34, 0x12 and returns i + 2.
     */
    static int writeShort(byte[] buffer, int i, short s) {
        buffer[i++] = (byte) s;
        buffer[i++] = (byte) (s >>> 8);
        return i;
    }

    /**
     * Four little-endian bytes; returns i + 4.
     */
    static int writeInt(byte[] buffer, int i, int s) {
        buffer[i++] = (byte) s;
        buffer[i++] = (byte) (s >>> 8);
        buffer[i++] = (byte) (s >>> 16);
        buffer[i++] = (byte) (s >>> 24);
        return i;
    }

    static short readShort(byte[] buffer, int i) {
        // The 0xFF masks stop sign extension, and the compound assignment narrows back to short,
        // so bytes 0xFF 0xFF read as -1. The caller must add 2 itself.
        short s = (short) (buffer[i++] & 0xFF);
        s |= ((buffer[i] & 0xFF) << 8);
        return s;
    }

    static int readInt(byte[] buffer, int i) {
        // Reverses writeInt; the caller must add 4 itself.
        int f = buffer[i++] & 0xFF;
        f |= ((buffer[i++] & 0xFF) << 8);
        f |= ((buffer[i++] & 0xFF) << 16);
        f |= ((buffer[i] & 0xFF) << 24);
        return f;
    }

    // Saves the player progress to a RecordStore
    private static void saveState(boolean saveH) {
        // The argument is ignored; the record is always written.
        persistRecord(true);
    }

    // Writes the game record (store == true), creating it if it doesn't
    // exist, or reads it back (store == false)
    private static void persistRecord(boolean store) {
        int i, p;
        RecordEnumeration re = null;
        RecordStore rs = null;
        try {
            // The store is created if missing. Only the first record the enumeration returns is
            // read or replaced.
            rs = RecordStore.openRecordStore(appName,
                    true);
            re = rs.enumerateRecords(null, null, false);
            if (store) {
                // saves the progress to the recordstore
                int size = (saveHeaderSize + 256 + 1);
                if (characterId != -1) {
                    size += 2 + ((extraSaveData == null) ? 0
                            : extraSaveData.length);
                }
                byte save[] = new byte[size];
                p = 0;
                save[p++] = 2;
                save[p++] = (byte) ((autoPlay) ? 1 : 0);
                save[p++] = (byte) difficulty;
                save[p++] = (byte) levelIndex2;
                save[p++] = (byte) Actor.bars;
                // These five values are cut to one byte each, so only -128 to 127 survive.
                save[p++] = (byte) Actor.spawnCount;
                // Saves the 128 table entries
                for (i = 0; i < 128; i++) {
                    p = GameCanvas.writeShort(save, p, shortTable[i]);
                }
                // Saves the character id and its extra data
                save[p++] = characterId;
                if (characterId != -1) {
                    p = GameCanvas.writeShort(save, p,
                            (extraSaveData == null) ? (short) 0
                                    : (short) extraSaveData.length);
                    if (extraSaveData != null) {
                        System.arraycopy(extraSaveData, 0, save, p,
                                extraSaveData.length);
                        p += extraSaveData.length;
                    }
                }
                // Saves the flag, counters and stats
                save[p++] = (byte) ((flagB) ? 1 : 0);
                p = GameCanvas.writeInt(save, p, coinsCollected);
                p = GameCanvas.writeInt(save, p, savedCounterA);
                p = GameCanvas.writeShort(save, p, agilityStat);
                p = GameCanvas.writeShort(save, p, luckStat);
                p = GameCanvas.writeShort(save, p, magicStat);
                p = GameCanvas.writeShort(save, p, nextDown);
                p = GameCanvas.writeShort(save, p, nextFire);
                p = GameCanvas.writeShort(save, p, dexterityStat);
                p = GameCanvas.writeShort(save, p, nextJump);
                for (i = 0; i < checksumTable.length; i++) {
                    save[p++] = levelStates[i];
                }
                // Replacing the first record keeps the store at a single record.
                if (re.hasNextElement()) {
                    rs.setRecord(re.nextRecordId(), save, 0, save.length);
                } else {
                    rs.addRecord(save, 0, save.length);
                }
            } else {
                // With no record at all the flag stays true and every field keeps its current
                // value.
                recordReady = true;
                if (re.hasNextElement()) {
                    recordReady = false;
                    byte save[] = rs.getRecord(re.nextRecordId());
                    p = 0;
                    byte version = save[p++];
                    // Any other version skips parsing but still ends with recordReady true.
                    if (version == 2) {
                        autoPlay = save[p++] == 1;
                        difficulty = ((int) save[p++]);
                        levelIndex2 = ((int) save[p++]);
                        Actor.bars = ((int) save[p++]);
                        Actor.spawnCount = ((int) save[p++]);
                        for (i = 0; i < 128; i++) {
                            shortTable[i] = GameCanvas.readShort(save, p);
                            p += 2;
                        }
                        characterId = save[p++];
                        if (characterId != -1) {
                            int capacity = GameCanvas.readShort(save, p);
                            p += 2;
                            // A saved length of 0 gives null, matching how null is written.
                            extraSaveData = (capacity == 0) ? null : new byte[capacity];
                            if (extraSaveData != null) {
                                System.arraycopy(save, p, extraSaveData, 0,
                                        extraSaveData.length);
                                p += extraSaveData.length;
                            }
                        }
                        flagB = save[p++] == 1;
                        // Fields are read back by position. The ints written from coinsCollected
                        // and savedCounterA land in bestScore and counterA, and the seven short
                        // slots go to healthStat through nitroStat in write order.
                        bestScore = GameCanvas.readInt(save, p);
                        p += 4;
                        counterA = GameCanvas.readInt(save, p);
                        p += 4;
                        healthStat = GameCanvas.readShort(save, p);
                        p += 2;
                        energyStat = GameCanvas.readShort(save, p);
                        p += 2;
                        ammoStat = GameCanvas.readShort(save, p);
                        p += 2;
                        boostStat = GameCanvas.readShort(save, p);
                        p += 2;
                        coinsStat = GameCanvas.readShort(save, p);
                        p += 2;
                        dexterityStat = GameCanvas.readShort(save, p);
                        p += 2;
                        nitroStat = GameCanvas.readShort(save, p);
                        p += 2;
                        GameCanvas.saveStats();
                        lastTimeMark = System.currentTimeMillis();
                        // Back-dates the clock so that now minus elapsedMillis2 equals the loaded
                        // counterA.
                        elapsedMillis2 = (lastTimeMark - counterA);
                        // levelStates comes last, matching the write order.
                        for (i = 0; i < checksumTable.length; i++) {
                            levelStates[i] = save[p++];
                        }
                    }
                    recordReady = true;
                }
            }
            // If anything above throws, the rest is skipped, the catch destroys the enumeration
            // instead, and the exception is dropped.
            re.destroy();
        } catch (Exception e) {
            if (re != null) {
                re.destroy();
            }
        }
        // Runs whether or not the first block failed, so the store is always closed once opened.
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    // Resets the current game stats
    private static void resetStats() {
        // bestScore, flagB and the other saved shorts are left unchanged.
        counterA = 0;
        healthStat = 0;
        energyStat = 0;
        ammoStat = 0;
        boostStat = 0;
        coinsStat = 0;
        nitroStat = 0;
        dexterityStat = 0;
    }

    // Initializes the particle system
    static void initParticles() {
        // Needs random set, and clipWidth and bottomLimit positive, because randomInt of 0 throws
        // ArithmeticException. Ten particles start off-screen at minus the clip size, and
        // hitPoints gets 0 or 1.
        particleX = new int[10];
        particleY = new int[10];
        hitPoints = new int[10];
        particleOffsetX = new int[200];
        hitTimers = new int[200];
        fadeTarget = 64;
        for (int i = 0; i < 10; i++) {
            particleX[i] = -clipWidth;
            particleY[i] = -bottomLimit;
            hitPoints[i] = randomInt(2);
        }
        for (int i = 0; i < particleOffsetX.length; i++) {
            particleOffsetX[i] = 0
                    + randomInt((clipWidth << 1));
            // Values run from cameraOffsetX to cameraOffsetX + bottomLimit - 1.
            hitTimers[i] = (cameraOffsetX
                    + randomInt(bottomLimit));
        }
        fadeTime = 0;
        blinkCounter = 6;
    }

    // Clears the particle system values
    static void clearParticles(boolean b) {
        // With b false only the fade target drops. With b true the arrays are released too, and
        // initParticles must run again before they are used.
        fadeTarget = 0;
        if (b) {
            fadeLevel = 0;
            particleX = null;
            particleY = null;
            hitPoints = null;
            particleOffsetX = null;
            hitTimers = null;
        }
    }

    // Random number in [0,max-1]
    public static final int randomInt(int max) {
        // max must be positive; 0 throws ArithmeticException.
        return (java.lang.Math.abs(random.nextInt())) % max;
    }

    // Table lookup by angle in degrees, mirrored around 180
    static int sinDegrees(int angle) {
        // Folds any angle into 0 to 359, then reflects values past 180. For example, -30 becomes
        // 330 and reads deltaTable[30], and 270 reads deltaTable[90].
        angle %= 360;
        if (angle < 0) {
            angle += 360;
        }
        return (angle <= 180) ? deltaTable[angle]
                : deltaTable[360 - angle];
    }

    static int cosDegrees(int angle) {
        // Example: 0 reads deltaTable[90]; 180 becomes -90, then 270, and also reads
        // deltaTable[90].
        return sinDegrees(90 - angle);
    }

    // Inverse lookup: binary search in the descending angle table, in degrees
    static int acosDegrees(long cos) {
        // Binary search with m as the low bound and f as the high bound. It stops on an exact
        // match, or when cos lies between two neighbours, and then keeps the later index. The
        // result is 90 minus that index, so an exact match at index 90 returns 0.
        int i, f, m = 0;
        f = deltaTable.length - 1;
        i = (f / 2);
        while (true) {
            if (cos == deltaTable[i]) {
                m = i;
                break;
            }
            if (cos > deltaTable[i]) {
                if (cos < deltaTable[i - 1]) {
                    m = i;
                    break;
                }
                f = i;
                i = (m + (f - m) / 2);
                if (i == 0) {
                    m = i;
                    break;
                }
            } else if (cos < deltaTable[i]) {
                if (cos > deltaTable[i + 1]) {
                    m = i;
                    break;
                }
                m = i;
                i = (f - m == 1) ? f : (i + (f - m) / 2);
                if (i == deltaTable.length - 1) {
                    m = i;
                    break;
                }
            }
        }
        return 90 - m;
    }

    // Integer square root
    static long integerSqrt(long x) {
        // Finds one result bit per pass, from bit 15 down. step equals (tmp + div) squared minus
        // tmp squared, because div is 2 to the b. For example, 10 gives 2 and then 3, with
        // remainder 1. Results have at most 16 bits.
        long tmp = 0;
        long div = 32768;
        long b = 15;
        do {
            long step;
            if (x >= (step = (((tmp << 1) + div) << (int) b--))) {
                tmp += div;
                x -= step;
            }
        } while ((div >>= 1) != 0L);
        return tmp;
    }

    // Formats a number with a space between groups of three digits
    private static String formatNumber(int n) {
        byte buffer[] = new byte[20];
        int i, count = 1, tmp = 0;
        // count is the number of digits, and tmp is the number of full thousand groups, so c
        // starts as the size of the leading group.
        for (i = n; (i /= 10) != 0; count++) ;
        for (i = n; (i /= 1000) != 0; tmp++) ;
        int aux = n, k, c = count - tmp * 3, ten = 1;
        for (k = 0; k < count - 1; k++) {
            ten *= 10;
        }
        // Example: 1234567 has count 7, tmp 2 and c 1, and prints 1, a space, 234, a space, then
        // 56 in the loop and the final 7 after it.
        for (i = count - 1, k = 0; i > 0; i--) {
            buffer[k++] = (byte) (48 + (aux / ten));
            aux %= ten;
            ten /= 10;
            if ((--c) == 0) {
                buffer[k++] = (byte) (32);
                c = 3;
            }
        }
        buffer[k] = (byte) (48 + aux);
        return new String(buffer, 0, k + 1);
    }

    // Returns true if the player at index exists and is started
    private static boolean hasFeature(int index) {
        // 400 is Player.STARTED in the media API. An index out of range is not caught, because the
        // array read comes before the try.
        if (musicPlayers != null) {
            if (musicPlayers[index] != null) {
                try {
                    return musicPlayers[index].getState() == 400;
                } catch (Exception e) {
                }
            }
        }
        return false;
    }
}

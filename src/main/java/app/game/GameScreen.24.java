package app.game;

import SellaNia.GloftGLMH;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, GameConstants {

    static final String[] labels;

    static private boolean running2 = true;

    static private int lifeCount = 0;

    static private boolean paused2 = false;

    static private boolean dirty3 = false;

    static private boolean ready = false;

    static private int animTick = 0;

    static private long frameTime2;

    static long frameTime;

    static int inputFlags;

    static int mode;

    static private int loadStage;

    static int levelIndex;

    static Entity[] bossSprites;

    static Entity[] bulletSprites;

    static private boolean loaded;

    static Sprite[] sprites;

    static Sprite[] bulletTypes;

    static Sprite2[] widgets;

    static private int frameCount2 = 0;

    static private int bossPhase = 0;

    static private int phase = 0;

    static private int coinCount = 0;

    static private int gravityLevel = 2;

    static private boolean inputLocked = false;

    static private int enemyCount = 0;

    static private int animPhase2 = 0;

    static private Entity[] effects3;

    static private int[] tileIndexes;

    static private int[] elemIndex = new int[20];

    static private Sprite2[][] spriteGrid;

    static private short[][] layerA;

    static private short[][] layerB;

    static private short[][][] tileLayers;

    static private short[][][] elementCounts;

    static private int memoryFloor;

    static private int scrollLimit;

    static private int choiceCount;

    static private int choiceIndex2;

    static Entity[] bullets;

    static Entity[] enemies2;

    static Entity[] props;

    static Entity[] activeEntities;

    static Entity[] barriers;

    static private Entity[] cursorSprites;

    static private Entity[] exitEntities;

    static Entity player;

    static private short[][][] mapLayers;

    static short[][] blockFlags;

    static byte[] opTileSetIndex;

    static private byte[][][] animData;

    static int blockIndex2;

    static private int lastLoadedMap;

    static private byte[] bestScores;

    static private int blockTicks;

    static private boolean flagG;

    static private short[] chunkSizes;

    static private byte[] backupA;

    static private boolean fileOpen;

    static private byte[] imageBuffer;

    static private int imageWidth;

    static int flagI;

    static short[][][] frameData;

    static private Graphics backBuffer2;

    static private boolean[] entryLoaded;

    /**
     * Command lists that opcode 14 runs in a single call.
     */
    private static int[][][] commandQueue;

    /**
     * Label index of the pack last opened. -1 means none, which forces the next read to reopen.
     */
    static private int currentPathId;

    /**
     * Id of the last chunk read from the open pack.
     */
    static private int cursorY4;

    /**
     * Index of the next command in currentScript.
     */
    static private int cursor2;

    static private boolean pendingRestart;

    static private boolean musicEnabled;

    static private int[][] currentScript;

    /**
     * Written by command 5 for indexes below 37.
     */
    static private byte[] colorTable;

    static private byte[] alphaTable;

    /** Runs the current script from the cursor and returns status flags. */
    private static int runScript()
    {
        int     ret = 0;
        int     len = ( currentScript != null ) ? currentScript.length : 0;
        // The mode is saved so that a change made by any command can be detected after the loop.
        int     n = mode;

        if (cursor2 < len)
        {
            // Normally one command runs per call. An opcode 14 jump raises len2 to the queue
            // length, so the whole queue runs in this call.
            int len2 = 1;
            int[][] script = currentScript;
            // cursor2 and currentScript are saved so that an opcode 14 jump can return afterwards
            // to the command that follows it.
            int tmp_cursor = cursor2;
            int jumped = 0;
            // Opcode 14 runs a whole queued command list in one call.
            if ((jumped = (currentScript[cursor2][0] == 14) ? 1 : 0) != 0)
            {
                // cmd[1] indexes commandQueue. The queue then becomes currentScript, read from
                // index 0.
                int op15_data = currentScript[cursor2][1];
                cursor2 = 0;
                currentScript = commandQueue[op15_data];
                len2 = currentScript.length;
            }
            if (len2 == 1)
            {
                // Bit 4 is set when the cursor sits at the midpoint, e.g. cursor 5 of a 10-command
                // script.
                if ( cursor2 == (currentScript.length >> 1) )
                {
                    ret = 4;
                }
                // Bit 4 is also raised one command early when the next entry is the 18/16 wait.
                if (cursor2 + 1 < currentScript.length
                        && currentScript[cursor2 + 1][0] == 18
                        && currentScript[cursor2 + 1][1] == 16)
                {
                    ret |= 4;
                }
            }
            for (int a = 0; a < len2; a++)
            {

                int[] cmd = currentScript[cursor2];

                switch ( cmd[0] )
                {
                    case 0:
                    {
                        int textClip = cmd[1];
                        int textPpmId = cmd[2];
                        int v3 = 0;
                        String text;
                        if ((GloftGLMH.pendingUrl) != null)
                        {
                            int phone = 0;
                            if ((GloftGLMH.pendingUrl).equals("BR"))
                            {
                                phone = 1;
                            } else if ((GloftGLMH.pendingUrl).equals("SP"))
                            {
                                phone = 0;
                            }
                            switch (phone)
                            {
                                case 0: //SP
                                    v3 = 0;
                                    text = "text_SP";
                                break;
                                case 1: //BR
                                    v3 = 27;
                                    text = "text_BR";
                                break;
                                default:
                                    text = "text_SP";
                                break;
                            }
                        } else
                        {
                            v3 = 0;
                            text = "text_SP";
                        }
                        // A pack is reopened when another pack is current or when the requested
                        // chunk id is not above cursorY4, the last id read. Within one open pack,
                        // chunks are therefore read in rising id order.
                        if (currentPathId != v3
                                || textPpmId <= cursorY4)
                            {
                            loadSpawPack(("/") + text);
                            currentPathId = v3;
                        }

                        loadFrameTable(textClip, readChunk(textPpmId));
                        // cursorY4 must follow every chunk read so the reopen test in the other
                        // commands stays correct.
                        cursorY4 = textPpmId;
                        break;
                    }
                    case 1:
                    {
                        int ppmClip = cmd[1];
                        int ppmId = cmd[2];
                        if (currentPathId != ppmClip
                                || ppmId <= cursorY4)
                        {
                            loadSpawPack("/" + labels[ppmClip]);
                            currentPathId = ppmClip;
                        }
                        Sprite.data = readChunk( ppmId );
                        cursorY4 = ppmId;
                        break;

                    }
                    case 2:
                    {
                        int SamPos3 = cmd[1];
                        int Data3 = cmd[3];
                        loadSpriteAt(SamPos3, Data3, cmd[2], cmd[4], cmd[5], bulletTypes);
                        bulletTypes[Data3].setMode(4);
                        break;

                    }
                    case 3:
                    {
                        int SamPos4 = cmd[1];
                        int Data4 = cmd[3];
                        int SamID4 = cmd[2];
                        int SamFrame4 = cmd[4];
                        int SamPal3 = cmd[5];
                        int slot;
                        if (Data4 != -1)
                        {
                            loadSpriteAt(SamPos4, Data4, SamID4, SamFrame4, SamPal3, sprites);
                        } else if ((slot = Entity.findSlot(SamID4 >> 1)) >= 0)
                        {
                            loadSpriteAt(SamPos4, slot, SamID4, SamFrame4, SamPal3, Entity.spriteTable);
                        }
                        break;

                    }
                    case 4:
                    {
                        int SamSpriteID3 = cmd[1];
                        int SamShouldor2 = cmd[2];
                        int SamFrame = cmd[3];
                        int SamPal2 = cmd[4];
                        int v60;
                        // cmd[5] of -1 means no linked widget. Otherwise widgets[cmd[5]] must be
                        // built by an earlier command.
                        if ((v60 = cmd[5]) == -1)
                        {
                            widgets[SamSpriteID3] = new Sprite2(sprites[SamShouldor2], SamFrame, SamPal2, null);
                        } else
                        {
                            widgets[SamSpriteID3] = new Sprite2(sprites[SamShouldor2], SamFrame, SamPal2, widgets[v60]);
                        }
                        break;

                    }
                    case 5:
                    {
                        int SamSlot3 = cmd[1];
                        int SamPos2 = cmd[2];
                        int SamVolume = cmd[3];
                        int SamFreq = cmd[4];

                        int v47 = cmd[5];
                        if (currentPathId != SamSlot3
                                || SamPos2 <= cursorY4)
                        {
                            loadSpawPack( ( "/" ) + labels[ SamSlot3 ] );
                            currentPathId = SamSlot3;
                        }
                        try {
                            Audio.play(readChunk(SamPos2), SamFreq, SamVolume);
                        } catch (Exception ignored) {}
                        // Only indexes below 37 are stored. Values are cut to a byte, e.g. 300
                        // becomes 44.
                        if (SamVolume < 37)
                        {
                            alphaTable[SamVolume] = (byte) SamFreq;
                        }
                        if (SamVolume < 37)
                        {
                            colorTable[SamVolume] = (byte) v47;
                        }
                        cursorY4 = SamPos2;
                        break;
                    }
                    case 6:
                    {
                        int speed = cmd[1];
                        int v13 = cmd[2];
                        if (v13 != -1)
                        {
                            decodeLength(speed, v13);
                        } else {
                            decodeLength(speed, 0);
                        }
                        // Clearing currentScript ends the script. The next call sees length 0 and
                        // returns 1. currentPathId -1 forces the next pack to be reopened.
                        currentPathId = -1;
                        currentScript = null;
                        closeSoundPack();
                        break;
                    }
                    case 7:
                    {
                        int speed1 = cmd[1];
                        loadScreen(speed1, true, -1);
                        currentPathId = -1;
                        currentScript = null;
                        closeSoundPack();
                        break;
                    }
                    case 8:
                    {
                        runCommands(cmd[1]);
                        break;
                    }
                    case 9:
                    {
                        int SamSlot = cmd[1];
                        int SamPos = cmd[2];
                        int Data = cmd[3];
                        int Anim = cmd[4];
                        int SamLen = cmd[5];
                        int remap = cmd[6];
                        boolean isKnown = false;
                        // The chunk is read only when the sprite lacks frame Anim.
                        if ( (sprites[Data] != null) && (hasFrame( sprites[Data], Anim )) )
                        {
                            isKnown = true;
                        }
                        if ( (isKnown == false)  )
                        {
                            if (currentPathId != SamSlot
                                    || SamPos <= cursorY4)
                                {
                                loadSpawPack( ( "/" ) + labels[ SamSlot ] );
                                currentPathId = SamSlot;
                            }

                            sprites[Data].load(Anim, readChunk(SamPos));
                        }
                        if (sprites[Data] != null)
                        {
                            sprites[Data].setFrame(SamLen, 0, 0, -1, Anim, 2);
                            if ( (remap & 1) != 0)
                            {
                                sprites[Data].rebuild();
                                int v62 = 0;
                                // Data must appear in opTileSetIndex, because this search has no
                                // upper bound.
                                while (opTileSetIndex[v62] != Data)
                                {
                                    v62++;
                                }
                                clearUnusedTiles(animData[v62], sprites[Data], SamLen);
                            }
                        }
                        // cursorY4 is updated even when no chunk was read here, unlike command 17.
                        cursorY4 = SamPos;
                        break;
                    }
                    case 11:
                    {
                        int LVLID1 = cmd[1];
                        loadSpawPack( ( "/" ) + labels[ 17 ] );
                        currentPathId = 17;

                        if ( cmd[2] == -1 )
                        {
                            setLayerCount(1);
                            // Each level owns chunks 2*id and 2*id + 1, e.g. level 3 uses 6 and 7.
                            // This pack is reopened every time, without the cursorY4 test.
                            mapLayers = loadMap(readChunk(LVLID1 << 1), readChunk((LVLID1 << 1) + 1));
                        } else {
                            byte[] data1;
                            byte[] data2;
                            byte[] data3;
                            byte[] data4;
                            // Chunks are read in rising id order to keep the pack's forward reads.
                            // loadMapPair still gets the cmd[1] level first.
                            if (LVLID1 < cmd[2])
                            {
                                data1 = readChunk(LVLID1 << 1);
                                data2 = readChunk((LVLID1 << 1) + 1);
                                data3 = readChunk(cmd[2] << 1);
                                data4 = readChunk((cmd[2] << 1) + 1);
                            } else
                            {
                                data3 = readChunk(cmd[2] << 1);
                                data4 = readChunk((cmd[2] << 1) + 1);
                                data1 = readChunk(LVLID1 << 1);
                                data2 = readChunk((LVLID1 << 1) + 1);
                            }
                            setLayerCount(2);
                            mapLayers = loadMapPair(data1, data2, data3, data4);
                        }
                        break;
                    }
                    case 12:
                    {
                        int LVLID2 = cmd[1];
                        byte[] data = null;
                        byte[] data2 = null;
                        if (currentPathId != 18)
                        {
                            loadSpawPack( ( "/" ) + labels[ 18 ] );
                            currentPathId = 18;
                        }

                        // Only the odd chunk 2*id + 1 of each level is used here. The single-layer
                        // path reads mapLayers[0], so command 11 must have built mapLayers first.
                        if ( cmd[2] == -1 )
                        {
                            data2 = readChunk((LVLID2 << 1) + 1);
                            blockFlags = mapTiles(mapLayers[0], data2);
                        } else
                        {
                            if (LVLID2 < cmd[2])
                            {
                                data = readChunk((LVLID2 << 1) + 1);
                                data2 = readChunk((cmd[2] << 1) + 1);
                            } else if (LVLID2 > cmd[2])
                            {
                                data2 = readChunk((cmd[2] << 1) + 1);
                                data = readChunk((LVLID2 << 1) + 1);
                            } else
                            {
                                // When both ids are equal, the chunk is read once and passed
                                // twice.
                                data2 = data = readChunk((LVLID2 << 1) + 1);
                            }
                            blockFlags = mapTilesBlended(mapLayers, data, data2);
                        }
                        bindEntity((Entity) null);
                        refreshLayers();
                        refreshBlocks();
                        break;

                    }

                    case 13:
                    {
                        int SamPos19 = cmd[1];
                        byte[] data;
                        // The pack opened is always labels[20]. cmd[1] only serves as the id
                        // recorded for it.
                        if (currentPathId != SamPos19)
                        {
                            loadSpawPack("/" + labels[20]);
                            currentPathId = cmd[1];
                        }
                        // A null chunk leaves the active entities untouched.
                        if ((data = readChunk(cmd[2])) != null)
                        {
                            clearActive(); releaseActive(); loadEntries(data);
                        }
                        break;
                    }
                    case 15:
                    {
                        int packSlot = cmd[1];
                        int spriteSlot = cmd[3];
                        int spriteId = cmd[2];
                        int rowId = cmd[4];
                        if (sprites[spriteSlot] == null)
                        {
                            loadSpriteAt(packSlot, spriteSlot, spriteId, rowId, 9, sprites);
                        }
                        Sprite target = sprites[spriteSlot];
                        boolean[][] used = new boolean[sprites[spriteSlot].rows][sprites[spriteSlot].cols];
                        // Entity tiles are marked with offset spriteId + 30, e.g. sprite id 4
                        // looks for 34.
                        int tileBase = spriteId + 30;
                        markEntityTiles(used, bullets, tileBase);
                        markEntityTiles(used, enemies2, tileBase);
                        markEntityTiles(used, props, tileBase);
                        markEntityTiles(used, barriers, tileBase);
                        markEntityTiles(used, cursorSprites, tileBase);
                        markEntityTiles(used, exitEntities, tileBase);
                        markEntityTiles(used, bulletSprites, tileBase);
                        markEntityTiles(used, bossSprites, tileBase);
                        // Load the cells still in use and drop the ones no longer needed.
                        for (int row = 0; row < used.length; row++)
                        {
                            target.selectRow(row);
                            for (int col = 0; col < used[row].length; col++)
                            {
                                if (used[row][col]
                                        && (target.frames == null || target.frames[row] == null || target.frames[row][col] == null))
                                {
                                    if (target.imageData == null)
                                    {
                                        loadSpriteAt(packSlot, spriteSlot, spriteId, row, 9, sprites);
                                    }
                                    // The first allocation marks every row's flag as 2, not only
                                    // the current row.
                                    if (target.frames == null)
                                    {
                                        target.frames = new Image[target.rows][];
                                        for (int r = 0; r < target.rows; r++)
                                        {
                                            target.rowFlags[r] = 2;
                                        }
                                    }
                                    if (target.frames[row] == null)
                                    {
                                        target.frames[row] = new Image[target.cols];
                                    }
                                    target.setCell(col, row, 2);
                                } else if (!used[row][col] && target.frames != null && target.frames[row] != null
                                        && target.frames[row][col] != null)
                                {
                                    target.frames[row][col] = null;
                                }
                            }
                        }
                        // rebuild runs after both loads and drops.
                        target.rebuild();
                        break;
                    }
                    case 16:
                    {
                        int SamPos18 = cmd[1];
                        int SamPal6 = cmd[2];
                        Sprite ppm = sprites[18];
                        // Mode 2 takes the entity's own sprite and leaves Entity.spriteTable
                        // unchanged. Mode 1 uses sprites[19], and any other value uses
                        // sprites[18].
                        if (SamPal6 == 2) {
                            ppm = Entity.spriteById(SamPos18);
                        } else {
                            if (SamPal6 == 1) {
                                ppm = sprites[19];
                            }
                            int slot;
                            if ((slot = Entity.findSlot(SamPos18)) >= 0) {
                                Entity.spriteTable[slot] = ppm;
                            }
                        }
                        // When no sprite was found, neither the tiles nor the sprite are touched.
                        if (ppm != null) {
                            updateTiles(activeEntities, ppm, SamPos18);
                            ppm.rebuild();
                        }
                        break;
                    }
                    case 17:
                    {
                        int SamPos17 = cmd[1];
                        int Data17 = cmd[3];
                        int SamID17 = cmd[2];
                        int SamFrame17 = cmd[4];
                        int SamPal4 = cmd[5];
                        int v21 = cmd[6];
                        boolean isKnown17 = false;
                        if ((sprites[Data17] != null) && (hasFrame(sprites[Data17], SamFrame17))) {
                            isKnown17 = true;
                        }
                        if (isKnown17 == false) {
                            if (currentPathId != SamPos17
                                    || SamID17 <= cursorY4) {
                                loadSpawPack(("/") + labels[SamPos17]);
                                currentPathId = SamPos17;
                            }
                            sprites[Data17].load(SamFrame17, readChunk(SamID17));
                            // cursorY4 moves only when a chunk was actually read.
                            cursorY4 = SamID17;
                        }
                        if (sprites[Data17] != null) {
                            // Same as command 9, except the third setFrame argument is -1 and bit
                            // 0 triggers only rebuild.
                            sprites[Data17].setFrame(SamPal4, 0, -1, -1, SamFrame17, 2);
                            if ((v21 & 1) != 0) {
                                sprites[Data17].rebuild();
                            }
                        }
                        break;
                    }
                    case 18:
                    {
                        switch (cmd[1])
                        {
                            case 0: drawTitle(); break;
                            case 1: stepPhase(); break;
                            case 2: initLevel(); break;
                            case 3:
                                loadSineTable();
                                currentPathId = -1;
                                break;
                            // Stays on this command until resetMenu lets it go on.
                            case 4:
                                resetMenu();
                                cursor2--;
                                break;
                            case 5: {
                            // inputFlags is forced to 32 | 2048 while the block scripts run and
                            // restored afterwards, before decodeLength.
                            final int savedFlags = inputFlags;
                            inputFlags = 32 | 2048;
                            Sprite2.loadFlag = 1;
                            // Block blockIndex2 covers backupA entries [64*b, 64*b + 64), e.g.
                            // block 2 is 128 to 191. The scan also stops at the array end or the
                            // first negative entry.
                            int v52 = blockIndex2 * 64;
                            int v49 = (blockIndex2 + 1) * 64;
                            for (int v6 = v52; v6 < backupA.length
                                    && v6 < v49
                                    && backupA[v6] > -1;
                                ++v6)
                            {
                                short v44;
                                // A negative chunkSizes entry means no script, and it is skipped.
                                if ((v44 = chunkSizes[backupA[v6]]) >= 0)
                                {
                                    short level = v44;
                                    boolean r = false;
                                    r = startScript(v44, true);
                                    // Each script runs to completion here, step by step, before
                                    // the next one starts.
                                    while (!r) {
                                        r = runScriptStep();
                                    }
                                }
                            }
                            inputFlags = savedFlags;
                            int EvFlg = blockTicks;
                            if (EvFlg > 0) {
                                decodeLength(7, 1);
                            }
                            else {
                                decodeLength(7, 0);
                                // The pending map script starts only when blockTicks is not
                                // positive, and is cleared to -1 so it runs once.
                                if (lastLoadedMap > -1) {
                                    startScript(lastLoadedMap, true);
                                    lastLoadedMap = -1;
                                }
                            }
                            // Tile indexes and effect slots are reset to -1 before updateWorld
                            // rebuilds them.
                            for (int idx = 0; idx < tileIndexes.length; idx++) {
                                tileIndexes[idx] = -1;
                            }
                            for (int idx = 0; idx < effects3.length; idx++) {
                                effects3[idx].slot = -1;
                            }
                            updateWorld(true);
                            loaded = false;
                            renderMap();
                            break;
                        }
                            case 6:
                                showStatusBar();
                                playClip(5, 1);
                                break;
                            case 8:
                                clearPendingSlots();
                                break;
                            case 9:
                                remapScripts();
                                break;
                            case 10:
                                Entity.clearEntities(activeEntities);
                                // currentPathId -1 makes the next pack load reopen its file.
                                Entity.assignRange(activeEntities, 17, 18);
                                currentPathId = -1;
                                break;
                            case 11:

                                for (int i7 = 0; i7 < 7; i7++)
                                {
                                    switch (i7)
                                    {
                                        case 0: {
                                            int v20 = findSlotIndex(5, 2);
                                            Sprite e6;
                                            // An existing slot is reused. Otherwise slot
                                            // imageWidth is taken, recorded in opTileSetIndex[32]
                                            // and imageBuffer[0], and imageWidth moves on to the
                                            // next free slot.
                                            if (v20 >= 0)
                                            {
                                                sprites[v20] = loadSprite(sprites[v20], 5, 2, 0, 9, true);
                                                e6 = sprites[v20];
                                                int slotIndex = v20;
                                                int source = 5;
                                                int layer = 2;
                                                int slot = 0;
                                                int page = 0;
                                                imageBuffer[slot] = (byte) slotIndex;
                                            } else
                                            {
                                                sprites[imageWidth] = loadSprite(sprites[imageWidth], 5, 2, 0, 9, true);
                                                e6 = sprites[imageWidth];
                                                int slotIndex = imageWidth;
                                                int slot = 32;
                                                int source = 5;
                                                int layer = 2;
                                                int page = 0;
                                                opTileSetIndex[slot] = (byte) slotIndex;
                                                slotIndex = imageWidth;
                                                slot = 0;
                                                page = 0;
                                                imageBuffer[slot] = (byte) slotIndex;
                                                imageWidth++;
                                                e6.frames = new Image[e6.rows][];
                                                e6.rowFlags[0] = 2;
                                                e6.frames[0] = new Image[e6.cols];
                                            }
                                            boolean[] v16 = new boolean[e6.cols];
                                            int v12 = 0;
                                            // Marks the tiles used by animations 4 to 7 and 8 to
                                            // 11.
                                            while (v12 < 4)
                                            {
                                                int a1 = v12 + 4;
                                                Sprite ppm1 = e6;
                                                boolean[] data5 = v16;
                                                markTilesFor(data5, ppm1, a1, -1);
                                                int a2 = v12 + 8;
                                                Sprite ppm2 = e6;
                                                boolean[] data6 = v16;
                                                markTilesFor(data6, ppm2, a2, -1);
                                                v12++;
                                            }
                                            e6.selectRow(0);
                                            v12 = 0;
                                            while (v12 < v16.length)
                                            {
                                                // Only missing marked cells of row 0 are loaded.
                                                // Loaded cells are never dropped here, unlike
                                                // command 15.
                                                if (v16[v12] && e6.frames[0][v12] == null)
                                                {
                                                    e6.setCell(v12, 0, 2);
                                                }
                                                v12++;
                                            }
                                            e6.rebuild();
                                            break;
                                        }
                                    }
                                }
                                break;
                            case 12:
                            {
                                int layersCount1 = 20;
                                tileLayers = new short[layersCount1][][];
                                elementCounts = new short[layersCount1][][];
                                spriteGrid = new Sprite2[layersCount1][];
                                layerA = new short[layersCount1][];
                                layerB = new short[layersCount1][];
                                int layerNum = 18;
                                int layerSlot = 0;
                                loadSpawPack("/m17");
                                // Two passes per chunk: count the entries, then fill the tables.
                                while (layerSlot <= layerNum)
                                {
                                    byte[] data = readChunk(layerSlot + 8);
                                    elemIndex[layerSlot] = -1;
                                    int length = data.length;
                                    int offset = 0;
                                    int guiCount = 0;
                                    int opCount = 0;
                                    int zCount = 0;
                                    tileLayers[layerSlot] = null;
                                    elementCounts[layerSlot] = null;

                                    while (offset < length)
                                    {
                                        // Record layout: byte 0 is the type, byte 7 is the value
                                        // count, and count 16-bit little-endian values follow. A
                                        // record with 3 values is 8 + 6 = 14 bytes.
                                        int opcode = data[offset] & 0xFF;
                                        guiCount += 1;
                                        offset += 7;

                                        opCount = data[offset] & 0xFF;
                                        offset += 1;
                                        if (opcode == 0)
                                        {
                                            int zLayer = 0;
                                            // zCount sizes spriteGrid, layerA and layerB for this
                                            // slot.
                                            zLayer = (short)((data[(offset + 10)] & 0xFF) | (data[(offset + 10 + 1)] & 0xFF) << 8);
                                            if (zLayer >= 0)
                                            {
                                                zCount += 1;
                                            }
                                        }
                                        offset += opCount * 2;
                                    }
                                    tileLayers[layerSlot] = new short[guiCount][];
                                    elementCounts[layerSlot] = new short[guiCount][];

                                    spriteGrid[layerSlot] = new Sprite2[zCount];
                                    layerA[layerSlot] = new short[zCount];
                                    layerB[layerSlot] = new short[zCount];
                                    int slot = 0;
                                    int current_z = 0;

                                    offset = 0;
                                    while (offset < length)
                                    {
                                        // Each row holds the type, two header fields, the values
                                        // and two trailing entries. For example, 3 values give
                                        // length 3 + 3 + 2 = 8.
                                        tileLayers[layerSlot][current_z] = new short[3 + (data[offset + 7] & 0xFF) + 1 + 1];
                                        elementCounts[layerSlot][current_z] = new short[2];
                                        tileLayers[layerSlot][current_z][0] = (short)(data[offset++] & 0xFF);
                                        offset += 2;
                                        // Little-endian: bytes 0x34 then 0x12 give 0x1234. The
                                        // short cast turns values of 0x8000 and up negative, e.g.
                                        // 0xFF 0xFF gives -1, and the sign tests below rely on
                                        // that.
                                        tileLayers[layerSlot][current_z][1] = (short)(data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8);
                                        tileLayers[layerSlot][current_z][2] = (short)(data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8);
                                        elementCounts[layerSlot][current_z][0] = tileLayers[layerSlot][current_z][1];
                                        elementCounts[layerSlot][current_z][1] = tileLayers[layerSlot][current_z][2];
                                        opCount = data[offset++];
                                        for (int op = 0; op < opCount; op++)
                                        {
                                            tileLayers[layerSlot][current_z][op + 3] = (short)(data[offset++] & 0xFF | (data[offset++] & 0xFF) << 8);
                                            if (tileLayers[layerSlot][current_z][0] == 0)
                                            {
                                                // Values are stored in order, so row indexes 3 and 4
                                                // are already filled when index 5 arrives.
                                                if (op + 3 == 5)
                                                {
                                                    // A qualifying row gets the next widget slot, and
                                                    // index 4 is overwritten with that slot number.
                                                    if (tileLayers[layerSlot][current_z][5] >= 0 && tileLayers[layerSlot][current_z][4] < 0)
                                                    {
                                                        // Sprite id 10 gets a widget with no sprite behind
                                                        // it.
                                                        if (tileLayers[layerSlot][current_z][3] != 10)
                                                        {
                                                            spriteGrid[layerSlot][slot] = new Sprite2(sprites[tileLayers[layerSlot][current_z][3]], 0, 0, null);
                                                            spriteGrid[layerSlot][slot].setOffset(tileLayers[layerSlot][current_z][5]);
                                                        } else
                                                        {
                                                            spriteGrid[layerSlot][slot] = new Sprite2(null, 0, 0, null);
                                                        }
                                                        tileLayers[layerSlot][current_z][4] = (short)slot;
                                                        layerA[layerSlot][slot] = tileLayers[layerSlot][current_z][3];
                                                        layerB[layerSlot][slot] = tileLayers[layerSlot][current_z][5];

                                                        slot++;
                                                    } else
                                                    {
                                                        // Rows that don't qualify have index 5 forced to -1.
                                                        tileLayers[layerSlot][current_z][5] = -1;
                                                    }
                                                }
                                            } else if (tileLayers[layerSlot][current_z][0] == 5)
                                            {
                                                // The last type 5 record in the chunk wins.
                                                // elemIndex keeps -1 when there is none.
                                                elemIndex[layerSlot] = current_z;
                                            }
                                        }
                                        current_z++;
                                    }
                                    layerSlot++;
                                }
                                closeSoundPack();
                                reloadTimers();
                                choiceCount = lookupRemap(6, 9);
                                choiceIndex2 = lookupRemap(6, 10);
                                break;
                            }
                            case 13:
                                byte slot = opTileSetIndex[60];
                                loadSpriteFrames(slot, 61, 90, false);
                                break;
                            case 14:
                                int v50 = 21;
                                // Chunk 21 of labels[19] follows the same reopen rule as the other
                                // pack reads.
                                if (currentPathId != 19
                                        || v50 <= cursorY4)
                                    {
                                    loadSpawPack( ( "/" ) + labels[ 19 ] );
                                    currentPathId = 19;
                                }
                                loadVolumeTable(readChunk(v50));
                                cursorY4 = v50;
                                break;
                            case 15:
                                // With no player and flag 512 set, slots 10 and 11 are emptied so
                                // the checks below refill them.
                                if ((player == null) && ((Entity.flags & 512) != 0)) {
                                    sprites[10] = null;
                                    sprites[11] = null;
                                }
                                if (sprites[10] == null) {
                                    if (player != null) {
                                        // Slots 10 and 11 then share the sprite objects listed at
                                        // opTileSetIndex[60] and [61].
                                        sprites[10] = sprites[opTileSetIndex[60]];
                                        sprites[11] = sprites[opTileSetIndex[61]];
                                        reloadTimers();
                                        break;
                                    }
                                    // Without a player, refreshMap handles the empty slot.
                                    refreshMap();
                                }
                                break;
                            case 16:
                                    if (pendingRestart)
                                    {
                                        loaded = true;
                                        musicEnabled = true;
                                        drawHeader(backBuffer2);
                                        if (getVisibility(16, 2) != 0)
                                        {
                                            drawElement(backBuffer2, 16, 3, 0, 29 + blockIndex2);
                                            loadBounds();
                                        }
                                    }
                                    // pendingRestart is cleared on every call, so the header is
                                    // drawn at most once per request.
                                    pendingRestart = false;
                                    // 2080 is 32 + 2048, the same bits forced in 18/5. Until one
                                    // of them is set, the decrement repeats this command on the
                                    // next call.
                                    if ((inputFlags & 2080) == 0)
                                    {
                                        cursor2--;
                                    }
                                    else
                                    {
                                        setInputLock(1);
                                    }
                                    // Bit 2 is reported on every call while this wait runs.
                                    ret |= 2;
                                    break;
                        }
                    break;
                    }
                }
                cursor2++;
            }
            // A command changed mode, so the open pack is closed and memory settled before the
            // next mode runs.
            if (n != mode)
            {
                currentPathId = -1;
                closeSoundPack();
                settleMemory();
            }
            if (jumped != 0)
            {
                // After a jump the outer script resumes at the command after the opcode 14 entry.
                // Cursor moves made inside the queue are discarded.
                cursor2 = tmp_cursor + 1;
                currentScript = script;
            }
        }
        else
        {
            // 1 means finished. This is also returned while currentScript is null, and the pack is
            // closed again on each such call.
            ret = 1;
            currentPathId = -1;
            closeSoundPack();
            settleMemory();
        }
        return ret;
    }

}

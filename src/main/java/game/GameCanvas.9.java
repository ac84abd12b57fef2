/*
 * Loads and tears down one level, one numbered stage per call: prepareState works through stage 1
 * to 15, and cleanupState uses the same stage counter to unload. The stages share static state:
 * stageActive marks which sprite slots are needed, dirtyRows lists packed sprite/frame pairs, and
 * the tile and script arrays hold the level. The order matters. Stage 3 reads the map and scripts,
 * stage 4 scans the script to set stageActive, stages 5 to 11 load only the marked sprites, stage
 * 12 builds their frames, and stage 14 indexes the cell script and builds the level.
 * clearLevelData frees the level arrays and resets the map sizes to -1.
 */
package game;
import SellaNia.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements TextRenderer, Runnable {
    private static byte[] EMPTY_BYTES = new byte[0];
    static int centerX = 120;
    static int centerY = 160;
    /**
     * Sprite slots: 0 to 38 are level sprite sets, checked against stageActive. Slot 41 is loaded
     * in cleanupState and slot 45 holds the stage-type sprite.
     */
    static Sprite[] sprites;
    private static int bitIndex;
    static boolean loaded;
    private static int loadStep;
    private static boolean running = false;
    private static boolean loaded2 = false;
    private static Image backImage;
    static int tick;
    /**
     * Selects which case prepareState and cleanupState run; a caller steps it from one call to the
     * next.
     */
    private static int stage;
    static int gameState;
    private static int[] keySet;
    private static int loadIndex;
    private static long startTime2;
    private static int animOffset;
    private static int flashTime;
    static int exitTimer;
    /**
     * Per-cell script, read from chunk selectedSlot + 48. Stage 14 parses it into layers and
     * cells.
     */
    private static byte[] levelData;
    private static int layerCount;
    private static short[] layerIds;
    /**
     * Number of cells in each layer. Their sum is activeSlots.
     */
    private static byte[] groupSizes;
    private static int activeSlots;
    /**
     * Start offset of each cell's entry in scriptData, plus one last entry for the end offset.
     * Cell i spans cellOffsets[i] up to cellOffsets[i + 1].
     */
    private static short[] cellOffsets;
    private static byte[] scriptData;
    static boolean[] flags;
    private static int[] cellTypes;
    /**
     * The first byte of each cell's entry. Kinds 2 and 3 carry two extra bytes before the step
     * count.
     */
    private static byte[] cellKind;
    private static byte[] cellSubKind;
    private static int[] cellTargets;
    private static int[] cellLinks;
    private static int[] cellStates;
    private static int[] cellTimers;
    private static int[] cellDirections;
    private static Actor[] actors;
    private static Actor[] cellMoverAlt;
    private static short[] shortTable;
    private static int scrollStep;
    static Actor player;
    static Actor activeTarget;
    static long gameTime;
    static int exitCode;
    static int selectedSlot;
    private static int bonusFlag;
    private static Actor hero;
    private static int menuCursor;
    private static int menuPage;
    private static int menuMode;
    private static boolean atEdge;
    static int lives;
    private static byte animPhaseA;
    private static byte animPhaseB;
    static int coins;
    private static int lastNudgeY;
    static int cameraOffsetX;
    static int bottomLimit;
    /**
     * Stage type for each level slot. Types 0, 1 and 2 each enable a different group of sprite
     * slots in stage 1 and pick a different start sound in stage 15.
     */
    static final int[] stageTypes = itemCategories;
    /**
     * Chunk index of a second map joined to each level's right side, or -1 when the level has
     * none.
     */
    static final int[] levelWalls = itemLinks;
    static int cursorX2;
    /**
     * The stage type that sprites[45] was loaded for. It is updated only in stage 13, so until
     * then it still holds the previous type.
     */
    private static int currentType;
    private static byte[] tileBytes;
    private static byte[] levelData2;
    /**
     * Tile columns. After a linked map is merged in stage 3, this includes linkWidth.
     */
    static int mapWidth;
    static int mapHeight;
    private static int cellCount;
    private static int linkWidth;
    private static int linkHeight;
    private static byte[] linkBytes;
    private static byte[] spriteBytes;
    private static byte[] altScriptBytes;
    /**
     * Stage 14 clears this and flushPending for the first buildLevel call, then restores them for
     * the linked map's call.
     */
    private static boolean levelStarted;
    private static boolean flushPending;
    private static long frameStart2;
    /**
     * One flag per sprite slot 0 to 38. Set in stages 1 and 4, it decides which slots stages 5 to
     * 11 load and which stage 4 frees.
     */
    private static boolean[] stageActive = new boolean[39];
    private static boolean skipIntro;
    private static int bonusCount;
    private static boolean deferring;
    static int doorCount;
    private static int[] particleY;
    private static int[] hitPoints;
    private static int[] particleOffsetX;
    private static int[] hitTimers;
    /**
     * A list of (sprite slot << 16 | frame) values. Free entries hold -1.
     */
    private static int[] dirtyRows;
    static int keyState2;
    static int demoFlag;

    /**
     * Runs the step for the current stage. Most cases end with break. Case 2 returns, and case 15
     * returns early while keyState2 is 0. Case 14 falls through into the empty default.
     */
    private static void prepareState() {
        switch (stage) {
            case 1:
                frameStart2 = System.currentTimeMillis();
                // Sound, sprites, level arrays and tiles are freed before anything is loaded, so
                // old and new level data never sit in memory together.
                stopAllSounds();
                releaseSprites();
                clearLevelData();
                clearTiles();
                // All 39 flags are cleared first. The type-specific and shared slots below are
                // then switched on, and stage 4 adds the ones the level script asks for.
                for (int i = 0; i < 39; ++i) {
                    stageActive[i] = false;
                }
                stageActive[8] = true;
                // Example: a type 1 level enables slots 0, 1, 2 and 5 here. Slots 7 to 11, 21, 22
                // and 25 are enabled for every type further down.
                if (stageTypes[selectedSlot] == 1) {
                    stageActive[0] = true;
                    stageActive[1] = true;
                    stageActive[2] = true;
                    stageActive[5] = true;
                }

                if (stageTypes[selectedSlot] == 2) {
                    stageActive[4] = true;
                    stageActive[6] = true;
                }

                if (stageTypes[selectedSlot] == 0) {
                    stageActive[5] = true;
                    stageActive[0] = true;
                    stageActive[1] = true;
                    stageActive[3] = true;
                }

                stageActive[10] = true;
                stageActive[11] = true;
                stageActive[7] = true;
                stageActive[9] = true;
                stageActive[21] = true;
                stageActive[22] = true;
                stageActive[25] = true;
                // Sprite 45 is reloaded only when the stage type changes or the sprite was
                // released. releaseSprites always nulls it, so after stage 1's own release this
                // condition is always true.
                if (stageTypes[selectedSlot] != currentType || sprites[45] == null) {
                    loadResources("/d10", true);
                    sprites[45] = new Sprite();
                    sprites[45].load(readChunk(stageTypes[selectedSlot]), 0);
                    clearResourceState();
                }
                break;
            case 2:
                loadResources("/d13", false);
                return;
            case 3:
                // Each chunk starts with width and height as little-endian 16-bit values. Example:
                // header bytes 0x20, 0x01 give a width of 32 + 256 = 288.
                byte[] header = readChunk(selectedSlot + 16);
                mapWidth = (short) ((header[0] & 255) + ((header[1] & 255) << 8));
                mapHeight = (short) ((header[2] & 255) + ((header[3] & 255) << 8));
                cellCount = mapWidth * mapHeight;
                System.gc();
                // The level uses chunks selectedSlot (tiles), +16 (size header), +32 (object
                // script) and +48 (cell script).
                tileBytes = readChunk(selectedSlot);
                if (levelWalls[selectedSlot] != -1) {
                    byte[] linkHeader = readChunk(levelWalls[selectedSlot] + 16);
                    linkWidth = (short) ((linkHeader[0] & 255) + ((linkHeader[1] & 255) << 8));
                    linkHeight = (short) ((linkHeader[2] & 255) + ((linkHeader[3] & 255) << 8));
                    System.gc();
                    linkBytes = readChunk(levelWalls[selectedSlot]);
                    // The linked map is appended to the right of the level's own tiles
                    byte[] merged = new byte[(cellCount = (mapWidth += linkWidth) * mapHeight)];
                    int col;
                    int row;
                    // Old columns are copied using the old row width, mapWidth - linkWidth.
                    // Example: with widths 100 and 20, the merged width is 120, and cell (5, 2)
                    // comes from tileBytes[5 + 2 * 100].
                    for (col = 0; col < mapWidth - linkWidth; ++col) {
                        for (row = 0; row < mapHeight; ++row) {
                            merged[col + row * mapWidth] = tileBytes[col + row * (mapWidth - linkWidth)];
                        }
                    }

                    // Linked columns are shifted back to start at 0. Example: column 110, row 2
                    // reads linkBytes[110 - 120 + 20 + 2 * 20], which is linkBytes[50].
                    for (col = mapWidth - linkWidth; col < mapWidth; ++col) {
                        for (row = 0; row < mapHeight; ++row) {
                            merged[col + row * mapWidth] = linkBytes[col - mapWidth + linkWidth + row * linkWidth];
                        }
                    }

                    tileBytes = merged;
                }

                spriteBytes = new byte[linkWidth * linkHeight];
                levelData2 = readChunk(selectedSlot + 32);
                if (levelWalls[selectedSlot] != -1) {
                    // The linked map's own object script is kept apart. Stage 14 swaps it in for
                    // the second buildLevel call.
                    altScriptBytes = readChunk(levelWalls[selectedSlot] + 32);
                }

                levelData = readChunk(selectedSlot + 48);
                break;
            case 4:
                clearResourceState();
                dirtyRows = new int[100];

                // Every entry starts at -1, which marks it free for the de-duplicating insert
                // below.
                for (int i = 0; i < dirtyRows.length; ++i) {
                    dirtyRows[i] = -1;
                }

                // Scan the level script to mark the sprite sets it needs
                int pos = 0;
                int[] args = new int[22];

                // Each record holds a length byte, a 16-bit command, 6 skipped bytes, length - 4
                // 16-bit arguments, then a 16-bit count of 6-byte blocks that are skipped.
                // Example: length 6 carries 2 arguments.
                while (pos < levelData2.length) {
                    int length = levelData2[pos++] & 255;
                    short command = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
                    pos += 6;

                    // args holds 22 values and is reused for each record, so entries left from an
                    // earlier, longer record can remain past this record's count.
                    for (int arg = 0; arg < length - 4; ++arg) {
                        args[arg] = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8));
                    }

                    int skip = (short) ((levelData2[pos++] & 255) + ((levelData2[pos++] & 255) << 8)) * 6;
                    pos += skip;
                    // Each command marks the sprite slot it uses: from args[1] for commands 0 and
                    // 1, from args[0] for the listed group, or a fixed slot such as 33 or 35 to
                    // 38.
                    switch (command) {
                        case 0:
                            stageActive[args[1]] = true;
                            break;
                        case 1:
                            stageActive[args[1]] = true;
                            break;
                        case 9:
                        case 12:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 21:
                        case 28:
                        case 29:
                            stageActive[args[0]] = true;
                            break;
                        case 10:
                            stageActive[args[0]] = true;
                            // Command 10 also records its sprite and its frame, args[3], so that
                            // stage 12 can mark that frame.
                            int spriteIndex = args[0];
                            int frame = args[3];
                            int owner = spriteIndex;

                            // Remember the sprite/frame pair once, packed as owner << 16 | frame
                            for (int entry = 0; entry < dirtyRows.length && dirtyRows[entry] != (frame & '\uffff' | owner << 16 & -65536); ++entry) {
                                // The scan ends at the matching entry or at the first free one.
                                // Example: slot 10 with frame 3 is stored as 655363. If all 100
                                // entries are taken, the pair is not recorded.
                                if (dirtyRows[entry] == -1) {
                                    dirtyRows[entry] = frame & '\uffff' | owner << 16 & -65536;
                                    break;
                                }
                            }
                            break;
                        case 20:
                            stageActive[33] = true;
                            break;
                        case 22:
                            stageActive[35] = true;
                            break;
                        case 23:
                            stageActive[36] = true;
                            break;
                        case 24:
                            stageActive[37] = true;
                            break;
                        case 25:
                            stageActive[37] = true;
                            break;
                        case 26:
                            stageActive[38] = true;
                            break;
                        case 27:
                            stageActive[38] = true;
                            break;
                        default:
                            break;
                    }
                }

                // Slots not needed by this level are nulled here. Stages 5 to 11 then load only
                // the slots that are marked and empty.
                for (int i = 0; i < 39; ++i) {
                    if (!stageActive[i]) {
                        sprites[i] = null;
                    }
                }

                System.gc();
                break;
            case 5:
                loadResources("/d3", false);

                byte[][] chunks;
                int frameIndex;
                int slot;
                // Slots 0 to 6 come from chunks 0 to 6 of /d3. Every frame is created before
                // finishLoading runs.
                for (slot = 0; slot < 7; ++slot) {
                    if (stageActive[slot + 0] && sprites[slot + 0] == null) {
                        sprites[slot + 0] = new Sprite();
                        sprites[slot + 0].load(readChunk(slot), 0);

                        for (frameIndex = 0; frameIndex < sprites[slot + 0].frameCount; ++frameIndex) {
                            sprites[slot + 0].createFrame(frameIndex, 0, -1, -1);
                        }

                        // Frames 42 and 46 are dropped for every one of these slots except 2, 3
                        // and 4.
                        if (slot + 0 != 2 && slot + 0 != 3 && slot + 0 != 4) {
                            sprites[slot + 0].dropFrame(42);
                            sprites[slot + 0].dropFrame(46);
                        }

                        sprites[slot + 0].finishLoading();
                        // Slots 5, 1 and 4 each get two palettes, from chunks 7–8, 9–10 and 11–12.
                        // All of the chunks are read before any palette is set.
                        if (slot + 0 == 5) {
                            chunks = new byte[2][];

                            for (frameIndex = 0; frameIndex < 2; ++frameIndex) {
                                chunks[frameIndex] = readChunk(frameIndex + 7);
                            }

                            for (frameIndex = 0; frameIndex < 2; ++frameIndex) {
                                sprites[5].setPalette(frameIndex, chunks[frameIndex]);
                            }
                        }

                        if (slot + 0 == 1) {
                            chunks = new byte[2][];

                            for (frameIndex = 0; frameIndex < 2; ++frameIndex) {
                                chunks[frameIndex] = readChunk(frameIndex + 9);
                            }

                            for (frameIndex = 0; frameIndex < 2; ++frameIndex) {
                                sprites[1].setPalette(frameIndex, chunks[frameIndex]);
                            }
                        }

                        if (slot + 0 == 4) {
                            chunks = new byte[2][];

                            for (frameIndex = 0; frameIndex < 2; ++frameIndex) {
                                chunks[frameIndex] = readChunk(frameIndex + 11);
                            }

                            for (frameIndex = 0; frameIndex < 2; ++frameIndex) {
                                sprites[4].setPalette(frameIndex, chunks[frameIndex]);
                            }
                        }
                    }
                }

                clearResourceState();
                break;
            case 6:
                loadResources("/d4", false);

                // Chunk i of the resource maps to a fixed range of slots: /d4 to 7–11, /d5 to
                // 12–21, /d6 to 22–26, /d7 to 27–33, /d8 to 34–37, and /d9 to 38.
                for (int i = 0; i < 5; ++i) {
                    if (stageActive[i + 7] && sprites[i + 7] == null) {
                        sprites[i + 7] = new Sprite();
                        sprites[i + 7].load(readChunk(i), 0);
                    }
                }

                clearResourceState();
                break;
            case 7:
                loadResources("/d5", false);

                for (int i = 0; i < 10; ++i) {
                    if (stageActive[i + 12] && sprites[i + 12] == null) {
                        sprites[i + 12] = new Sprite();
                        sprites[i + 12].load(readChunk(i), 0);
                    }
                }

                clearResourceState();
                break;
            case 8:
                loadResources("/d6", false);

                for (int i = 0; i < 5; ++i) {
                    if (stageActive[i + 22] && sprites[i + 22] == null) {
                        sprites[i + 22] = new Sprite();
                        sprites[i + 22].load(readChunk(i), 0);
                    }
                }

                clearResourceState();
                break;
            case 9:
                loadResources("/d7", false);

                for (int i = 0; i < 7; ++i) {
                    if (stageActive[i + 27] && sprites[i + 27] == null) {
                        sprites[i + 27] = new Sprite();
                        sprites[i + 27].load(readChunk(i), 0);
                    }
                }

                clearResourceState();
                break;
            case 10:
                loadResources("/d8", false);

                for (int i = 0; i < 4; ++i) {
                    if (stageActive[i + 34] && sprites[i + 34] == null) {
                        sprites[i + 34] = new Sprite();
                        sprites[i + 34].load(readChunk(i), 0);
                    }
                }

                clearResourceState();
                break;
            case 11:
                loadResources("/d9", false);

                // This loop runs only for i = 0, so chunk 0 always fills slot 38.
                for (int i = 0; i < 1; ++i) {
                    if (stageActive[38] && sprites[38] == null) {
                        sprites[38] = new Sprite();
                        sprites[38].load(readChunk(i), 0);
                    }
                }

                clearResourceState();
                break;
            case 12:
                // Each recorded pair is unpacked: the top 16 bits must equal the slot, and the low
                // 16 bits give the frame to mark.
                for (int i = 0; i < stageActive.length; ++i) {
                    if (stageActive[i]) {
                        for (int j = 0; j < dirtyRows.length; ++j) {
                            if (dirtyRows[j] != -1 && dirtyRows[j] >> 16 == i) {
                                sprites[i].markFrame(dirtyRows[j] & '\uffff');
                            }
                        }
                    }
                }

                if (sprites[26] != null) {
                    sprites[26].dropFrame(3);
                    sprites[26].dropFrame(5);
                    sprites[26].dropFrame(7);
                }

                // Starts at slot 1 and skips slot 9. Only slots that have image data and pass
                // isUnlocked get their frames built.
                for (int i = 1; i < 39; ++i) {
                    if (sprites[i] != null && sprites[i].imageData != null && isUnlocked(i) && i != 9) {
                        for (int j = 0; j < sprites[i].frameCount; ++j) {
                            sprites[i].createFrame(j, 0, -1, -1);
                        }

                        sprites[i].finishLoading();
                    }
                }

                System.gc();
                break;
            case 13:
                if (isUnlocked(45)) {
                    sprites[45].createFrame(0, 0, -1, -1);
                    sprites[45].finishLoading();
                }

                // Recorded only after sprite 45 is built, so stage 1 on the next level can tell
                // whether the type changed.
                currentType = stageTypes[selectedSlot];
                System.gc();
                break;
            case 14:
                // skipIntro is the opposite of levelStarted at this point. Stage 15 reads it to
                // choose between exitCode 1 and the start sequence.
                skipIntro = !levelStarted;
                menuCursor = 0;
                menuPage = 0;
                flashTime = 0;
                exitTimer = -1;
                cursorX2 = 0;
                atEdge = true;
                animPhaseA = 0;
                animPhaseB = 0;
                coins = 0;
                lastNudgeY = 0;
                lives = 0;
                byte[] data = levelData;
                activeSlots = 0;
                short offset = 1;
                // The layer table comes first: a count byte, then for each layer a 2-byte id and a
                // 1-byte group size. Example: group sizes 3 and 4 give 7 cells and 8 offsets.
                layerCount = data[0];
                layerIds = new short[layerCount];
                groupSizes = new byte[layerCount];

                for (int layer = 0; layer < layerCount; ++layer) {
                    layerIds[layer] = readShort(data, offset);
                    offset += 2;
                    groupSizes[layer] = data[offset++];
                    activeSlots += groupSizes[layer];
                }

                // Every per-cell array is sized from activeSlots, the total of all group sizes.
                cellOffsets = new short[activeSlots + 1];
                flags = new boolean[activeSlots];
                cellTypes = new int[activeSlots];
                cellKind = new byte[activeSlots];
                cellSubKind = new byte[activeSlots];
                cellTargets = new int[activeSlots];
                cellLinks = new int[activeSlots];
                cellStates = new int[activeSlots];
                cellTimers = new int[activeSlots];
                cellDirections = new int[activeSlots];
                actors = new Actor[activeSlots];
                cellMoverAlt = new Actor[activeSlots];
                scriptData = data;
                int cell = 0;

                // Record where each cell's entry starts, skipping over its commands
                for (int layer = 0; layer < layerCount; ++layer) {
                    for (int member = 0; member < groupSizes[layer]; ++member) {
                        cellOffsets[cell] = offset;
                        byte kind = data[offset];
                        cellKind[cell] = kind;
                        cellSubKind[cell] = data[offset + 1];
                        offset += 2;
                        // Kinds 2 and 3 store two more bytes before the step count.
                        if (kind == 2 || kind == 3) {
                            offset += 2;
                        }

                        short stepCount = readShort(data, offset);
                        offset += 2;

                        // Each step has 2 bytes and then an op count. Each op is an opcode byte
                        // followed by the operand bytes listed here. Any opcode not listed is
                        // taken to have no operands.
                        for (int step = 0; step < stepCount; ++step) {
                            offset += 2;
                            byte opCount = data[offset++];

                            for (int op = 0; op < opCount; ++op) {
                                byte opcode = data[offset++];
                                switch (opcode) {
                                    case 11 -> offset += 4;
                                    case 12 -> offset += 4;
                                    case 13 -> offset += 5;
                                    case 21 -> offset += 4;
                                    case 22 -> offset += 1;
                                    case 23 -> offset += 4;
                                    case 24 -> offset += 4;
                                    case 31 -> offset += 4;
                                    case 32 -> offset += 2;
                                    case 34 -> offset += 4;
                                    case 35 -> offset += 6;
                                    case 36 -> offset += 8;
                                    case 37 -> offset += 2;
                                    case 38 -> offset += 4;
                                    case 39 -> offset += 6;
                                    case 41 -> offset += 4;
                                    case 42 -> offset += 1;
                                    case 43 -> offset += 4;
                                    case 44 -> offset += 4;
                                    case 100 -> offset += 2;
                                    case 101 -> offset += 2;
                                    case 102 -> offset += 3;
                                    case 103 -> offset += 6;
                                    case 104 -> offset += 4;
                                    case 105 -> offset += 2;
                                }
                            }
                        }

                        ++cell;
                    }
                }

                // The closing offset lets the last cell's length be found like any other.
                cellOffsets[activeSlots] = offset;
                setScreen(4);
                cameraOffsetX = 0;
                bottomLimit = 320;
                player = null;
                activeTarget = null;
                menuMode = 0;
                deferring = false;
                boolean restoreFlush = false;
                // For linked levels, flushPending and levelStarted are held back during the first
                // build so that it runs with both set to false.
                if (levelWalls[selectedSlot] != -1 && flushPending) {
                    restoreFlush = true;
                    flushPending = false;
                }

                boolean restoreStarted = false;
                if (levelWalls[selectedSlot] != -1 && levelStarted) {
                    restoreStarted = true;
                    levelStarted = false;
                }

                buildLevel(false, false, 0, true);
                if (levelWalls[selectedSlot] != -1) {
                    // Build the linked map's script at its offset, then put the level's own script back
                    byte[] savedScript = levelData2;
                    levelData2 = altScriptBytes;
                    if (restoreFlush) {
                        flushPending = true;
                    }

                    if (restoreStarted) {
                        levelStarted = true;
                    }

                    // The linked script is placed at column mapWidth - linkWidth, which is where
                    // its tiles start in the merged map. levelData2 is restored afterwards.
                    buildLevel(false, false, mapWidth - linkWidth, false);
                    levelData2 = savedScript;
                }

                handleCommand(112, -1, -1);
            default:
                break;
            case 15:
                System.currentTimeMillis();
                // While keyState2 is 0, stage is lowered by one and nothing else in this case
                // runs.
                if (keyState2 == 0) {
                    --stage;
                    return;
                }

                setScreen(4);
                resetInput(4);
                if (selectedSlot != bonusFlag) {
                    bonusFlag = selectedSlot;
                }

                if (skipIntro) {
                    exitCode = 1;
                } else {
                    exitCode = 0;
                    stopAllSounds();
                    // Sound 24 plays when the hero's target has state 15 and sprite index 33.
                    // Otherwise the stage type picks it: type 2 plays 18, type 1 plays 20, and any
                    // other type plays 23.
                    if (hero.target == null || hero.target.state != 15 || hero.target.spriteIndex != 33) {
                        if (stageTypes[selectedSlot] == 2) {
                            playSound(18, 1);
                        } else if (stageTypes[selectedSlot] == 1) {
                            playSound(20, 1);
                        } else {
                            playSound(23, 1);
                        }
                    } else {
                        playSound(24, 1);
                    }

                    refreshActors();
                    // exitCode was set to 0 just above, so this branch runs only if refreshActors
                    // changes it to 110.
                    if (exitCode == 110) {
                        // Nothing in this loop raises scrollStep, so it ends only when updateFrame
                        // raises it to 22.
                        while (scrollStep < 22) {
                            updateFrame();
                        }
                    } else {
                        processActors();
                    }
                }
        }

    }

    /**
     * Frees sprite slots 0–6 and 12–38 and slot 45. Slots 7–11 are kept. Slot 41 is freed only
     * when isUnlocked(41) is true.
     */
    private static void releaseSprites() {
        for (int i = 0; i < 39; ++i) {
            if (i < 7 || i >= 12) {
                sprites[i] = null;
            }
        }

        sprites[45] = null;
        if (isUnlocked(41)) {
            sprites[41] = null;
        }

        System.gc();
    }

    /**
     * Unload steps, chosen by the same stage counter as prepareState. Stages 0 and 2 do nothing.
     */
    private static void cleanupState() {
        switch (stage) {
            case 1:
                releaseSprites();
                break;
            case 3:
                clearLevelData();
                clearTiles();
                break;
            case 4:
                loadResources("/d2", true);
                break;
            case 5:
                // Sprite 41 is built from chunk 0 of whichever resource was loaded last. In stage
                // order, that is /d2 from stage 4.
                ++animOffset;
                sprites[41] = new Sprite();
                sprites[41].load(readChunk(0), 0);
                if (isUnlocked(41)) {
                    sprites[41].createFrame(0, 0, -1, -1);
                    sprites[41].finishLoading();
                }

                clearResourceState();
                // falls through
            case 6:
                // Case 5 falls through to here. popState is called until loadIndex drops below 0,
                // so it must lower loadIndex each time.
                System.gc();

                while (loadIndex >= 0) {
                    popState();
                }
                break;
            case 0:
            case 2:
            default:
                break;
        }

    }

    /**
     * Drops the level's script and tile arrays. layerIds, cellOffsets, flags, actors and
     * cellMoverAlt are left as they are.
     */
    private static void clearLevelData() {
        scriptData = null;
        cellKind = null;
        cellSubKind = null;
        cellTypes = null;
        cellTimers = null;
        cellDirections = null;
        cellTargets = null;
        cellLinks = null;
        cellStates = null;
        levelData = null;
        tileBytes = null;
        groupSizes = null;
        linkBytes = null;
        spriteBytes = null;
        levelData2 = null;
        altScriptBytes = null;
        // The size fields are set to -1 together, so that no size from a freed map stays behind.
        mapWidth = linkWidth = mapHeight = linkHeight = cellCount = -1;
    }
}

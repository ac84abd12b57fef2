/*
 * Runs staged resource work as a step machine. menuIndex picks a load or unload sequence and
 * menuIndex2 is the step within it. Each runStep call does one step, then advances menuIndex2 and
 * frameCounter. When menuIndex2 reaches activeCount, the method requests garbage collection,
 * sleeps 100 ms and sets paused2, after which calls return at once. Resources are opened with
 * loadResource, read with loadAnimation or BaseCanvas.loadBytes, and closed with
 * BaseCanvas.finishLoad, often across consecutive steps, so the steps of one sequence must run in
 * order. The tables, the sprites2 slots and the readPos cursor are static state shared with the
 * rest of the class.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All state is static, so every GameScreen instance shares the same loaded tables, sprite slots
 * and step-machine position.
 */
public final class GameScreen extends BaseCanvas
        implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {

    private static int lastSlot;
    private static int flags2 = 0;
    /**
     * Model codes matched in step 15 of sequence 0 against the platform property after a fixed
     * vendor prefix. A match at index i sets bit i of flags2, so the order of this array fixes
     * which bit each model gets.
     */
    private static String[] codeNames = {"W890", "K850", "K800", "K790", "W580", "W760", "W980", "W850", "G502", "S500"};
    /**
     * Selects which sequence runStep executes. A value with no branch below makes every step do
     * nothing but advance the counters.
     */
    private static int menuIndex;
    private static int scroll1 = -1;
    /**
     * Step index within the current sequence. runStep raises it by one after every step, and
     * sequence 2 can jump it forward.
     */
    private static int menuIndex2;
    /**
     * Step count of the current sequence: once menuIndex2 reaches it, runStep marks the sequence
     * finished by setting paused2.
     */
    private static int activeCount;
    /**
     * Set when a sequence has finished. While it is true, runStep returns immediately, without
     * doing work or advancing.
     */
    private static boolean paused2;
    private static int frameCounter;
    /**
     * Shared read cursor for readShort, readInt, readByte and the array readers. Every parse below
     * resets it to 0 before walking a fresh buffer; without the reset it would start where the
     * last parse stopped.
     */
    private static int readPos;
    private static int difficulty;
    private static int levelIndex;
    private static SoundPlayer activeSprite = null;
    public static boolean[] unlockedFlags;
    private static byte[] levelData;
    private static byte[] buffer2;
    private static byte[] levelData2;
    private static boolean pendingLoad = false;
    private static int stageTimer;
    private static int stageCounter;
    private static int stageOffset;
    private static Graphics bufferGraphics;
    private static byte[] levelBytes;
    private static long[] timestamps;
    private static byte[] bubbleImage;
    private static byte[] flagStates;
    private static byte[] byteBuffer;
    private static byte[] levelBytes2;
    private static byte[] levelData3;
    private static int moveSoundId;
    private static int slotCount;
    public static int gameMode;
    private static int defaultOption;
    public static int difficulty2;
    private static int scoreValue;
    private static int bonusValue;
    private static byte[] slotFlags = new byte[6];
    private static int comboValue;
    public static int difficulty4 = 1;
    private static int elapsedTicks;
    private static int bonusTimer2;
    private static int spawnTimer;
    private static int spawnCount;
    private static int animTicks;
    private static int shotCount;
    private static int clearCount;
    private static boolean bonusActive = false;
    private static boolean bonusActive2 = false;
    public static int panelHeight;
    private static int introFrames;
    /**
     * Records of the shared script parsed in step 4 of sequence 0, grouped as
     * collisionMap[entity][part]. Part 0 is the type 1 head with absolute coordinates, later parts
     * hold coordinates relative to that head, and every record is laid out as [type, x, y,
     * params...].
     */
    private static short[][][] collisionMap = null;
    /**
     * Per-level record tables for levels 1 to 19; index 0 stays null. Row 0 of each table is a
     * four-value header, and rows from 1 on hold the level's records as [type, x, y, params...].
     */
    private static short[][][] levelTiles = null;
    /**
     * Element-by-element duplicate of levelTiles, built in the same pass from its own arrays, so
     * writes into levelTiles leave these values as they were parsed.
     */
    private static short[][][] backupScripts = null;
    /**
     * One entry per id numbered in step 5 of sequence 0; every entry starts null.
     */
    private static SoundPlayer[] levelSprites = null;
    private static int bubbleCount;
    /**
     * Rows parsed from opcode 1 blocks in step 8 of sequence 0, one row per block.
     */
    private static short[][] bubbleSpecs;
    /**
     * Rows parsed from opcode 2 blocks. Each one lands in the row of the opcode 1 block read just
     * before it.
     */
    private static short[][] burstSpecs;
    /**
     * Three rows, one per animation in sprites2[6] to sprites2[8], with one player per frame. The
     * grid is built once and kept while it is non-null.
     */
    private static SoundPlayer[][] spriteGrid = null;
    /**
     * Sized as the 50 slots of activeSlots times 60 states each, so slot s owns rows s*60 to
     * s*60+59, and slot 49 ends at row 2999.
     */
    private static int[][] bubbleStates = new int[3000][11];
    /**
     * Fifty slots. Step 9 of sequence 0 sets column 4 to 0 and column 10 to -1 for each of them.
     */
    private static int[][] activeSlots = new int[50][11];
    private static int previousLevel;
    private static int maxLevel;
    /**
     * Read as levelFlags[levelIndex][difficulty + 1]. A value of -1 there lets sequence 2 look up
     * a bonus row.
     */
    private static int[][] levelFlags;
    /**
     * Chooses which three animations of resource "/28" fill sprites2[15] to sprites2[17]: indices
     * 0 to 2 when it is 0, indices 3 to 5 otherwise.
     */
    private static int variant = 0;
    /**
     * Compared with variant in sequence 16, which reloads the three variant animations only when
     * the two values differ.
     */
    private static int lastVariant = 0;
    private static SoundPlayer hoverSprite = null;
    private static boolean levelReady;
    private static boolean soundOn = false;
    private static boolean vibrationOn = false;
    private static boolean hoverActive = false;
    private static boolean layoutDirty = false;
    private static int[] sineTable;
    private static byte[] arcTable;
    private static Animation fontSprite;
    /**
     * Output buffer for fillMetrics in sequence 2; its element 3 becomes panelHeight.
     */
    private static int[] outOffsets = new int[4];
    /**
     * Special-mode code, where -1 means none. It is set from findKeyValue when that returns 0 or
     * more. Sequence 2 loads a mode animation for it, and sequence 15 frees that mode's state and
     * resets the code to -1.
     */
    private static int difficulty3;
    private static Sprite backdrop2;
    private static byte[] keySecond;
    private static byte[] keyFirst;
    private static byte[] keyResult;
    private static Bubble currentBall;
    private static Sprite aimMarker;
    private static int[][] terrain;
    private static int[] columnTops;
    private static Sprite animSprite;
    private static Sprite iconImage;
    private static Sprite cursorSprite2;
    private static Sprite cursorImage;
    private static short[] buttonIds;
    private static int colorIndex;
    private static Animation backgroundImage;
    private static Sprite hubSprite;
    private static short[] numLayers;
    private static short[] layerValues;
    private static int rowIndex;
    public static boolean musicEnabled;
    /**
     * Six entries, all set to true in step 13 of sequence 0.
     */
    static boolean[] bubbleActive = new boolean[6];
    /**
     * lookupKeyA, lookupKeyB and lookupResult are parallel arrays of one length, read from
     * resource "/14". Entry i of each comes from the same three-byte record.
     */
    private static byte[] lookupKeyB;
    private static byte[] lookupKeyA;
    private static byte[] lookupResult;
    /**
     * Rows of four ints read from "/14": two bytes followed by two shorts per row.
     */
    private static int edgeTable[][];
    private static short breakpoints[];
    private static int altBaseFlag;
    private static Sprite helpButton;
    private static Sprite glowImage;
    private static Animation enemyWidget;
    private static Sprite dangerSprite;
    private static Animation bossWidget;
    private static Sprite bossImage;
    private static Animation ammoWidget;
    private static Sprite ammoImage;
    private static Animation exitBackground;
    private static Sprite exitButton;
    private static int lastOption;
    /**
     * Eight option values. Sequence 2 picks one at a random index as lastOption, which replaces
     * defaultOption in loadLevelFile when gameMode is 2.
     */
    private static int[] optionOrder = {0, 3, 5, 4, 2, 1, 7, 6};
    /**
     * Slot 0 holds an image that step 0 of sequence 0 draws once into bufferGraphics and then
     * drops.
     */
    private static Image images[];
    /**
     * Shared animation slots, filled by loadAnimation and cleared by setting them to null. The
     * slot index is what ties a load in one sequence to its release in another; for example,
     * sequence 8 fills slot 34 and sequence 19 clears it.
     */
    public static Animation sprites2[];
    private static byte data[];
    /**
     * Cursor value copied back into readPos before Bubble.loadLayout reads data in sequence 2.
     */
    private static int savedReadPos;

    // Runs one step of the loading/unloading sequence selected by menuIndex; menuIndex2 is the current step.
    private static void runStep(){
        // Once a sequence has finished, further calls do nothing; the step counter is not advanced
        // either.
        if (paused2){
            return;
        }
        // Sequences 2 and 3 run at a 240 by 320 canvas size. The check after the step switches
        // back to 240 by 432 whenever the screen height reads 320.
        if (menuIndex == 2 || menuIndex == 3){
            ((BaseCanvas) GameMidlet.canvas).sizeChanged(240, 320);
        }
        // An exception from any step lands in the empty catch below, and the counters still
        // advance afterwards, so a failing step is skipped rather than retried.
        try {
        // Sequence 8 opens "/36" for sprites2[9], then opens "/37" in step 0 and reads
        // sprites2[34] from it in step 1. Step 2 closes it, and step 3 spawns sprite group 15,
        // which sequence 19 releases.
        if (menuIndex == 8){
            switch (menuIndex2){
                case 0:
                    releaseLayer();
                    loadResource("/36");
                    sprites2[9] = loadAnimation(0, 1, true, true);
                    BaseCanvas.finishLoad();
                    loadResource("/37");
                    break;
                case 1:
                    sprites2[34] = loadAnimation(1, 1, true, true);
                    break;
                case 2:
                    BaseCanvas.finishLoad();
                    break;
                case 3:
                    spawnSprites(15);
                    break;
            }
        }
        else if (menuIndex == 9){
            switch (menuIndex2){
                case 0:
                    releaseLayer();
                    loadResource("/27");
                    sprites2[30] = loadAnimation(0, 2, true, true);
                    BaseCanvas.finishLoad();
                    loadResource("/26");
                    sprites2[26] = loadAnimation(0, 1, true, true);
                    BaseCanvas.finishLoad();
                    loadResource("/37");
                    break;
                case 2:
                    BaseCanvas.finishLoad();
                    break;
                case 3:
                    spawnSprites(16);
                    break;
            }
        }
        else if (menuIndex == 23){
            switch (menuIndex2){
                case 0:
                    releaseSprites(13);
                    break;
                case 1:
                    sprites2[19] = null;
                    break;
            }
        }
        else if (menuIndex == 25){
            switch (menuIndex2){
                case 1:
                    sprites2[21] = null;
                    break;
            }
        }
        else if (menuIndex == 17){
            switch (menuIndex2){
                case 0:
                    releaseSprites(12);
                    releaseSprites(13);
                    releaseSprites(14);
                    clearSprites(4);
                    clearSprites(6);
                    clearSprites(7);
                    clearSprites(5);
                    clearSprites(8);
                    break;
                case 1:
                    sprites2[33] = null;
                    sprites2[19] = null;
                    sprites2[18] = null;
                    sprites2[30] = null;
                    break;
            }
        }
        else if (menuIndex == 24){
            switch (menuIndex2){
                case 0:
                    releaseSprites(14);
                    break;
            }
        }
        else if (menuIndex == 18){
            switch (menuIndex2){
                case 0:
                    resetHoverState();
                    // Level n used sprite group n + 2, so previousLevel 3 releases group 5. A
                    // previousLevel outside 0 to 7 releases nothing.
                    if (previousLevel == 0){
                        releaseSprites(2);
                    }
                    else if (previousLevel == 1){
                        releaseSprites(3);
                    }
                    else if (previousLevel == 2){
                        releaseSprites(4);
                    }
                    else if (previousLevel == 3){
                        releaseSprites(5);
                    }
                    else if (previousLevel == 4){
                        releaseSprites(6);
                    }
                    else if (previousLevel == 5){
                        releaseSprites(7);
                    }
                    else if (previousLevel == 6){
                        releaseSprites(8);
                    }
                    else if (previousLevel == 7){
                        releaseSprites(9);
                    }
                    break;
                case 1:
                    sprites2[10] = null;
                    sprites2[11] = null;
                    sprites2[62] = null;
                    break;
                case 2:
                    SoundPlayer.unload(moveSoundId);
                    SoundPlayer.unload(32);
                    SoundPlayer.unload(33);
                    break;
            }
        }
        else if (menuIndex == 20){
            switch (menuIndex2){
                case 0:
                    releaseSprites(16);
                    break;
                case 1:
                    sprites2[26] = null;
                    sprites2[30] = null;
                    break;
            }
        }
        else if (menuIndex == 19){
            switch (menuIndex2){
                case 0:
                    releaseSprites(15);
                    break;
                case 1:
                    sprites2[34] = null;
                    break;
            }
        }
        else if (menuIndex == 12){
            switch (menuIndex2){
                case 0:
                    sprites2[16] = null;
                    sprites2[17] = null;
                    sprites2[15] = null;
                    break;
                case 1:
                    loadResource("/28");
                    // Variant 0 takes animations 0 to 2 of the resource; any other variant takes
                    // animations 3 to 5.
                    if (variant == 0){
                        sprites2[17] = loadAnimation(1, 1, true, true);
                        sprites2[16] = loadAnimation(0, 1, true, true);
                        sprites2[15] = loadAnimation(2, 1, true, true);
                    }
                    else {
                        sprites2[17] = loadAnimation(4, 1, true, true);
                        sprites2[16] = loadAnimation(3, 1, true, true);
                        sprites2[15] = loadAnimation(5, 1, true, true);
                    }
                    BaseCanvas.finishLoad();
                    break;
            }
        }
        else if (menuIndex == 22){
            switch (menuIndex2){
                case 0:
                    releaseSprites2();
                    break;
                case 1:
                    releaseLayers2();
                    sprites2[44] = null;
                    sprites2[30] = null;
                    break;
            }
        }
        else if (menuIndex == 21){
            switch (menuIndex2){
                case 0:
                    releaseSprites(10);
                    break;
                case 1:
                    sprites2[13] = null;
                    break;
            }
        }
        else if (menuIndex == 16){
            switch (menuIndex2){
                case 0:
                    releaseSprites(11);
                    clearSprites(3);
                    break;
                case 1:
                    if (lastVariant != variant){
                        sprites2[16] = null;
                        sprites2[17] = null;
                        sprites2[15] = null;
                        loadResource("/28");
                        if (variant == 0){
                            sprites2[17] = loadAnimation(1, 1, true, true);
                            sprites2[16] = loadAnimation(0, 1, true, true);
                            sprites2[15] = loadAnimation(2, 1, true, true);
                        }
                        else {
                            sprites2[17] = loadAnimation(4, 1, true, true);
                            sprites2[16] = loadAnimation(3, 1, true, true);
                            sprites2[15] = loadAnimation(5, 1, true, true);
                        }
                        BaseCanvas.finishLoad();
                    }
                    break;
            }
        }
        else if (menuIndex == 11){
            switch (menuIndex2){
                case 0:
                    loadLevelFile(false, 6);
                    break;
                case 1:
                    loadResource("/26");
                    sprites2[44] = loadAnimation(4, 1, true, true);
                    BaseCanvas.finishLoad();
                    break;
                case 2:
                    loadResource("/24");
                    int[] levels = {levelIndex};
                    sprites2[60] = loadAnimationVariants(5, 1, true, true, levels);
                    BaseCanvas.finishLoad();
                    loadResource("/27");
                    int[] variants = {1, 16, 15};
                    sprites2[30] = loadAnimationVariants(0, 2, true, true, variants);
                    BaseCanvas.finishLoad();
                    break;
            }
        }
        else if (menuIndex == 7){
            switch (menuIndex2){
                case 0:
                    if (previousLevel == 0){
                        releaseSprites(2);
                    }
                    else if (previousLevel == 1){
                        releaseSprites(3);
                    }
                    else if (previousLevel == 2){
                        releaseSprites(4);
                    }
                    else if (previousLevel == 3){
                        releaseSprites(5);
                    }
                    else if (previousLevel == 4){
                        releaseSprites(6);
                    }
                    else if (previousLevel == 5){
                        releaseSprites(7);
                    }
                    else if (previousLevel == 6){
                        releaseSprites(8);
                    }
                    else if (previousLevel == 7){
                        releaseSprites(9);
                    }
                    SoundPlayer.unload(moveSoundId);
                    SoundPlayer.unload(32);
                    SoundPlayer.unload(33);
                    break;
                case 1:
                    // Uses the same mapping as the release, group levelIndex + 2; for example,
                    // levelIndex 3 spawns group 5. A levelIndex outside 0 to 7 spawns nothing.
                    if (levelIndex == 0){
                        spawnSprites(2);
                    }
                    else if (levelIndex == 1){
                        spawnSprites(3);
                    }
                    else if (levelIndex == 2){
                        spawnSprites(4);
                    }
                    else if (levelIndex == 3){
                        spawnSprites(5);
                    }
                    else if (levelIndex == 4){
                        spawnSprites(6);
                    }
                    else if (levelIndex == 5){
                        spawnSprites(7);
                    }
                    else if (levelIndex == 6){
                        spawnSprites(8);
                    }
                    else if (levelIndex == 7){
                        spawnSprites(9);
                    }
                    break;
                case 2:
                    moveSoundId = 4 + byteBuffer[levelIndex];
                    moveSoundId = 1;
                    loadResource("/18");
                    // The sound from "/18" goes into the id held in moveSoundId and is registered
                    // with flag 1 and value 0. Sequences 7 and 18 unload it by that same id.
                    SoundPlayer.load(BaseCanvas.loadBytes(moveSoundId), 1, moveSoundId, true);
                    setSlotFlag(moveSoundId, 1);
                    setSlotValue(moveSoundId, 0);
                    BaseCanvas.finishLoad();
                    break;
            }
        }
        else if (menuIndex == 3){
            switch (menuIndex2){
                case 0:
                    // Mode choice: a key value of 0 or more selects mode 3 with that code.
                    // Otherwise a bonus row of 0 or more selects mode 2, but only while
                    // bonusActive2 is set. Otherwise the mode is 1. Unlike sequence 2, the row is
                    // looked up without consulting levelFlags.
                    int bonusRow = lookupValue(levelIndex, difficulty);
                    int type = findKeyValue(levelIndex, difficulty);
                    if (type >= 0){
                        difficulty4 = 3;
                        difficulty3 = type;
                    }
                    else if (bonusRow >= 0 && bonusActive2){
                        difficulty4 = 2;
                        rowIndex = bonusRow;
                        loadSegments(bonusRow);
                    }
                    else {
                        difficulty4 = 1;
                    }
                    // Initialisation runs in the same order as steps 14 to 19 of sequence 2: load
                    // the level, reset sprites, start, effects, layout, sprites, and finally the
                    // counters and the level file.
                    loadLevel(difficulty, levelIndex);
                    Sprite.resetAll();
                    startLevel();
                    initEffects();
                    initLayout();
                    initSprites();
                    bonusTimer2 = 0;
                    elapsedTicks = 0;
                    resetLevel();
                    Sprite.setActive(hubSprite, false);
                    addEvent(40);
                    animTicks = 0;
                    // gameMode 2 plays the randomly chosen lastOption; every other mode plays
                    // defaultOption.
                    loadLevelFile(bonusActive, gameMode == 2 ? lastOption : defaultOption);
                    break;
            }
        }
        else if (menuIndex == 10){
            // Checked on every call before the step switch, so sprites2[13] exists whichever step
            // runs. This block opens and closes "/38" on its own.
            if (sprites2[13] == null){
                loadResource("/38");
                sprites2[13] = loadAnimation(0, 1, true, true);
                BaseCanvas.finishLoad();
            }
            switch (menuIndex2){
                case 0:
                    // Step 0 opens "/38" again and leaves it open for refreshLayout in step 1,
                    // which then closes it.
                    releaseLayer();
                    loadResource("/38");
                    break;
                case 1:
                    refreshLayout();
                    BaseCanvas.finishLoad();
                    break;
                case 3:
                    spawnSprites(10);
                    break;
            }
        }
        else if (menuIndex == 15){
            switch (menuIndex2){
                case 0:
                    if (!bonusActive){}
                    break;
                case 1:
                    updateAllColumns(true);
                    Sprite.stopAll();
                    Sprite.clearAll();
                    Bubble.resetAll();
                    fontSprite = null;
                    if (gameMode == 3){
                        helpButton = null;
                        glowImage = null;
                        altBaseFlag = 0;
                    }
                    enemyWidget = null;
                    bossWidget = null;
                    // Each freed sprite field is set to null right after Sprite.free, so no field
                    // keeps a reference to a freed sprite.
                    Sprite.free(dangerSprite);
                    dangerSprite = null;
                    Sprite.free(bossImage);
                    bossImage = null;
                    ammoWidget = null;
                    Sprite.free(ammoImage);
                    ammoImage = null;
                    exitBackground = null;
                    Sprite.free(exitButton);
                    exitButton = null;
                    releaseBubbleSprites();
                    // Mode-specific state is released only for the active special mode, and
                    // resetting difficulty3 to -1 makes a repeated teardown skip this block. Codes
                    // 0 and 4 share the ball and aim marker, and codes 2 and 5 share columnTops.
                    if (difficulty3 != -1){
                        Sprite.free(backdrop2);
                        backdrop2 = null;
                        switch (difficulty3){
                            case 0:
                            case 4:
                                currentBall = null;
                                Sprite.free(aimMarker);
                                aimMarker = null;
                                break;
                            case 1:
                                terrain = null;
                                releaseEffects();
                                break;
                            case 2:
                            case 5:
                                columnTops = null;
                                break;
                            case 3:
                                releaseGhosts();
                                break;
                        }
                        difficulty3 = -1;
                    }
                    Sprite.free(animSprite);
                    animSprite = null;
                    Sprite.free(iconImage);
                    iconImage = null;
                    Sprite.free(cursorSprite2);
                    cursorSprite2 = null;
                    Sprite.free(cursorImage);
                    cursorImage = null;
                    backgroundImage = null;
                    Sprite.destroy(hubSprite);
                    hubSprite = null;
                    releaseFlyingBubbles();
                    releaseMarkers();
                    Bubble.clearAll();
                    releaseHudLayers();
                    break;
                case 2:
                    // These slots are kept while bonusActive is set, because sequence 2 skips
                    // every resource load in that case and uses the slots as they are.
                    if (!bonusActive){
                        sprites2[40] = null;
                        sprites2[26] = null;
                        sprites2[41] = null;
                        sprites2[42] = null;
                        sprites2[43] = null;
                        sprites2[44] = null;
                        sprites2[45] = null;
                        sprites2[49] = null;
                        sprites2[51] = null;
                        sprites2[47] = null;
                        sprites2[52] = null;
                        sprites2[53] = null;
                        sprites2[54] = null;
                        sprites2[55] = null;
                        sprites2[56] = null;
                        sprites2[57] = null;
                        sprites2[58] = null;
                        sprites2[30] = null;
                        sprites2[59] = null;
                        sprites2[28] = null;
                        sprites2[60] = null;
                        sprites2[33] = null;
                        releaseSprites2();
                        clearSpriteTables();
                    }
                    break;
            }
        }
        else if (menuIndex == 13){
            switch (menuIndex2){
                case 0:
                    loadResource("/37");
                    break;
                case 1:
                    sprites2[19] = loadAnimation(4, 3, true, true);
                    break;
                case 2:
                    BaseCanvas.finishLoad();
                    break;
                case 3:
                    spawnSprites(13);
                    break;
            }
        }
        else if (menuIndex == 14){
            switch (menuIndex2){
                case 0:
                    loadResource("/37");
                    break;
                case 2:
                    BaseCanvas.finishLoad();
                    break;
                case 3:
                    spawnSprites(14);
                    break;
            }
        }
        else if (menuIndex == 6){
            switch (menuIndex2){
                case 0:
                    loadResource("/36");
                    break;
                case 2:
                    sprites2[62] = loadAnimation(3, 1, true, true);
                    sprites2[10] = loadAnimation(1, 7, false, true);
                    sprites2[11] = loadAnimation(2, 1, true, true);
                    break;
                case 3:
                    loadLevelSprites(2);
                    if (levelIndex == 0){
                        spawnSprites(2);
                    }
                    else if (levelIndex == 1){
                        spawnSprites(3);
                    }
                    else if (levelIndex == 2){
                        spawnSprites(4);
                    }
                    else if (levelIndex == 3){
                        spawnSprites(5);
                    }
                    else if (levelIndex == 4){
                        spawnSprites(6);
                    }
                    else if (levelIndex == 5){
                        spawnSprites(7);
                    }
                    else if (levelIndex == 6){
                        spawnSprites(8);
                    }
                    else if (levelIndex == 7){
                        spawnSprites(9);
                    }
                    break;
                case 4:
                    BaseCanvas.finishLoad();
                    break;
                case 5:
                    moveSoundId = 4 + byteBuffer[levelIndex];
                    moveSoundId = 1;
                    loadResource("/18");
                    SoundPlayer.load(BaseCanvas.loadBytes(moveSoundId), 1, moveSoundId, true);
                    setSlotFlag(moveSoundId, 1);
                    setSlotValue(moveSoundId, 0);
                    BaseCanvas.finishLoad();
                    break;
            }
        }
        else if (menuIndex == 0){
            switch (menuIndex2){
                case 0:
                    // Draws images[0] once into the off-screen graphics by pointing BaseCanvas at
                    // bufferGraphics, then resets the graphics to null and drops the image.
                    BaseCanvas.setGraphics(bufferGraphics);
                    BaseCanvas.screen.drawImage(images[0], 0, 0, 0);
                    BaseCanvas.setGraphics((Graphics) null);
                    images[0] = null;
                    loadResource("/25");
                    sprites2[46] = loadAnimation(0, 1, true, true);
                    BaseCanvas.finishLoad();
                    break;
                case 1:
                    // Samples frame data from sprites2[4], so that slot must already be loaded
                    // before sequence 0 starts.
                    introFrames = sprites2[4].sampleFrame(0, 1, 0, false, false);
                    loadResource("/37");
                    sprites2[22] = loadAnimation(2, 1, true, true);
                    sprites2[31] = loadAnimation(3, 1, true, true);
                    BaseCanvas.finishLoad();
                    loadResource("/36");
                    sprites2[14] = loadAnimation(5, 1, true, true);
                    BaseCanvas.finishLoad();
                    loadResource("/28");
                    sprites2[61] = loadAnimation(6, 1, true, true);
                    BaseCanvas.finishLoad();
                    break;
                case 2:
                    BaseCanvas.showLoading();
                    break;
                case 3:
                    // Opens "/34", which steps 4 and 5 read: block 0 is the shared script and
                    // blocks 1 to 19 are per-level scripts. Step 6 closes it.
                    loadResource("/34");
                    break;
                case 4:
                    {
                    levelTiles = new short[20][][];
                    backupScripts = new short[20][][];
                    for (int j = 0; j < 20; j++){
                        levelTiles[j] = null;
                        backupScripts[j] = null;
                    }
                    // Each record is five shorts (type, an ignored value, x, y, paramCount)
                    // followed by paramCount shorts, so it spans 10 + 2 * paramCount bytes. The
                    // counting passes skip the params by advancing readPos directly.
                    byte scriptBytes[] = BaseCanvas.loadBytes(0);
                    // first pass: count entity heads (type 1)
                    int entityCount = 0;
                    readPos = 0;
                    while (readPos < scriptBytes.length){
                        short type = readShort(scriptBytes);
                        readShort(scriptBytes);
                        readShort(scriptBytes);
                        readShort(scriptBytes);
                        short paramCount = readShort(scriptBytes);
                        readPos += (paramCount << 1);
                        if (type == 1){
                            entityCount++;
                        }
                    }
                    // The second pass sizes each head's part array as the number of records that
                    // follow it plus one for the head. For example, types 1, 2, 2, 1, 3 give two
                    // entities with arrays of length 3 and 2.
                    collisionMap = new short[entityCount][][];
                    // second pass: count the parts following each head
                    int entityIndex = -1;
                    int paramIndex = 0;
                    readPos = 0;
                    while (readPos < scriptBytes.length){
                        short type = readShort(scriptBytes);
                        readShort(scriptBytes);
                        readShort(scriptBytes);
                        readShort(scriptBytes);
                        short paramCount = readShort(scriptBytes);
                        readPos += (paramCount << 1);
                        if (type == 1){
                            // A head closes the previous entity's count, and the last entity is
                            // closed after the loop. The script must start with a type 1 record;
                            // otherwise entityIndex would still be -1 at that point and the step
                            // would end in the outer catch.
                            if (entityIndex >= 0){
                                collisionMap[entityIndex] = new short[paramIndex + 1][];
                            }
                            paramIndex = 0;
                            entityIndex++;
                            continue;
                        }
                        paramIndex++;
                    }
                    collisionMap[entityIndex] = new short[paramIndex + 1][];
                    // third pass: fill records, part positions relative to their head
                    int entity = -1;
                    int part = 0;
                    int int140 = 0;
                    int int141 = 0;
                    readPos = 0;
                    while (readPos < scriptBytes.length){
                        short type = readShort(scriptBytes);
                        readShort(scriptBytes);
                        int xi = readShort(scriptBytes);
                        int yi = readShort(scriptBytes);
                        short paramCount = readShort(scriptBytes);
                        // A record holds type, x, y and its params. Type 5 records get two extra
                        // trailing slots, and step 5 writes an id at index 8, so a type 5 record
                        // needs at least 4 params for that index to exist.
                        int arrayIndex = paramCount + 3;
                        if (type == 1){
                            part = 0;
                            entity++;
                            // Head coordinates are remembered so that each following part stores
                            // its offset. For example, a head at (100, 40) and a part at (110, 52)
                            // give a stored part of (10, 12).
                            int140 = xi;
                            int141 = yi;
                        }
                        else {
                            part++;
                            xi -= int140;
                            yi -= int141;
                        }
                        if (type == 5){
                            arrayIndex += 2;
                        }
                        collisionMap[entity][part] = new short[arrayIndex];
                        collisionMap[entity][part][0] = (short)type;
                        collisionMap[entity][part][1] = (short)xi;
                        collisionMap[entity][part][2] = (short)yi;
                        for (int idx = 3; idx < paramCount + 3; idx++){
                            collisionMap[entity][part][idx] = readShort(scriptBytes);
                        }
                    }
                    // Levels 1 to 19 each come from their own block. Index 0 of levelTiles and
                    // backupScripts stays null, and step 5 skips null levels.
                    for (int level = 1; level < 20; level++){
                        scriptBytes = BaseCanvas.loadBytes(level);
                        entityIndex = level;
                        int lastOpcodeIdx = 0;
                        readPos = 0;
                        // The first pass counts the records so that row 0 can serve as the header
                        // and the records fill rows 1 through the count.
                        while (readPos < scriptBytes.length){
                            lastOpcodeIdx++;
                            readShort(scriptBytes);
                            readShort(scriptBytes);
                            readShort(scriptBytes);
                            readShort(scriptBytes);
                            short paramCount = readShort(scriptBytes);
                            readPos += (paramCount << 1);
                        }

                        levelTiles[entityIndex] = new short[lastOpcodeIdx + 1][];
                        backupScripts[entityIndex] = new short[lastOpcodeIdx + 1][];
                        lastOpcodeIdx = 0;
                        levelTiles[entityIndex][0] = new short[4];
                        backupScripts[entityIndex][0] = new short[4];
                        // Header layout: [0] is the row of the last record with a marker type, or
                        // -1 if none; [1] is that record's type; [2] is the row of the first type
                        // 4 record; [3] is the row of the last type 11 record. [2] and [3] stay 0
                        // when absent.
                        int marker2 = -1;
                        int int91 = -1;
                        readPos = 0;
                        while (readPos < scriptBytes.length){
                            lastOpcodeIdx++;
                            short type = readShort(scriptBytes);
                            readShort(scriptBytes);
                            short xi = readShort(scriptBytes);
                            short yi = readShort(scriptBytes);
                            short paramCount = readShort(scriptBytes);
                            int paramCount2 = paramCount + 3;
                            if (type == 3 || type == 20 || type == 10
                                    || type == 12 || type == 13 || type == 14
                                    || type == 16 || type == 19 || type == 22
                                    || type == 25 || type == 24){
                                marker2 = lastOpcodeIdx;
                                levelTiles[entityIndex][0][1] = (short)type;
                                backupScripts[entityIndex][0][1] = (short)type;
                            }
                            else if (type == 23 || type == 5 || type == 11){
                                paramCount2 += 2;
                                if (type == 11){
                                    levelTiles[entityIndex][0][3] = (short)lastOpcodeIdx;
                                    backupScripts[entityIndex][0][3] = (short)lastOpcodeIdx;
                                }
                            }
                            else if (type == 4 && int91 < 0){
                                int91 = lastOpcodeIdx;
                                levelTiles[entityIndex][0][2] = (short)int91;
                                backupScripts[entityIndex][0][2] = (short)int91;
                            }
                            levelTiles[entityIndex][lastOpcodeIdx] = new short[paramCount2];
                            backupScripts[entityIndex][lastOpcodeIdx] = new short[paramCount2];
                            levelTiles[entityIndex][lastOpcodeIdx][0] = (short)type;
                            backupScripts[entityIndex][lastOpcodeIdx][0] = (short)type;
                            levelTiles[entityIndex][lastOpcodeIdx][1] = xi;
                            backupScripts[entityIndex][lastOpcodeIdx][1] = xi;
                            levelTiles[entityIndex][lastOpcodeIdx][2] = yi;
                            backupScripts[entityIndex][lastOpcodeIdx][2] = yi;
                            for (int idx = 3; idx < paramCount + 3; idx++){
                                levelTiles[entityIndex][lastOpcodeIdx][idx] = readShort(scriptBytes);
                                backupScripts[entityIndex][lastOpcodeIdx][idx] = levelTiles[entityIndex][lastOpcodeIdx][idx];
                            }

                        }
                        levelTiles[entityIndex][0][0] = (short)marker2;
                        backupScripts[entityIndex][0][0] = (short)marker2;
                    }
                    break;
                    }
                case 5:
                    {
                    // Gives every id-bearing record a unique number at index 8: the shared
                    // script's type 5 records first, then each level's types 5, 11 and 23 in
                    // order. For example, three shared type 5 records plus two level records get
                    // ids 0 to 4.
                    int entityId = -1;
                    for (int j = 0; j < collisionMap.length; j++){

                        for (int paramIdx = 0; paramIdx < collisionMap[j].length; paramIdx++){
                            if (collisionMap[j][paramIdx][0] != 5){
                                continue;
                            }
                            entityId++;
                            collisionMap[j][paramIdx][8] = (short)entityId;
                        }

                    }
                    for (int level = 0; level < levelTiles.length; level++){
                        for (int j1 = 1; levelTiles[level] != null && j1 < levelTiles[level].length; j1++){
                            if (levelTiles[level][j1][0] == 5 || levelTiles[level][j1][0] == 11){
                                entityId++;
                                levelTiles[level][j1][8] = (short)entityId;
                            }
                            if (levelTiles[level][j1][0] == 23){
                                entityId++;
                                levelTiles[level][j1][8] = (short)entityId;
                            }
                        }
                    }
                    // entityId ends as the highest id, so the array needs entityId + 1 entries.
                    // With one numbered record or none, entityId is 0 or -1 and levelSprites is
                    // not allocated here.
                    if (entityId > 0){
                        levelSprites = new SoundPlayer[entityId + 1];
                        for (int idx = 0; idx <= entityId; idx++){
                            levelSprites[idx] = null;
                        }
                    }
                    // Layers 0 and 1 and sprite group 1 are loaded while "/34" is still open; step
                    // 6 closes it.
                    loadLevelSprites(0);
                    loadLevelSprites(1);
                    spawnSprites(1);
                    break;
                    }
                case 6:
                    BaseCanvas.finishLoad();
                    break;
                case 7:
                    loadResource("/35");
                    break;
                case 8:
                    {
                    // Resource "/35" holds byte-coded blocks. Opcode 1 starts a row and is
                    // followed by a count byte and that many shorts. Opcode 2 adds a count byte
                    // and shorts to the current row. Any other byte is skipped on its own.
                    byte scriptBytes[] = BaseCanvas.loadBytes(0);
                    int maxSlotCount = 0;
                    int maxLevelCount = 0;
                    int level = 0;
                    readPos = 0;
                    // The first pass counts opcode 1 rows. Column widths come from the count of
                    // the last block of each kind, so no block may have a larger count than the
                    // last block of its kind.
                    while (readPos < scriptBytes.length){
                        switch (scriptBytes[readPos++] & 0xFF){
                            case 1:
                                level++;
                                maxSlotCount = scriptBytes[readPos++] & 0xFF;
                                readPos += (maxSlotCount << 1);
                                break;
                            case 2:
                                maxLevelCount = scriptBytes[readPos++] & 0xFF;
                                readPos += (maxLevelCount << 1);
                                break;
                        }
                    }
                    bubbleSpecs = new short[level][maxSlotCount];
                    burstSpecs = new short[level][maxLevelCount];
                    int next = 0;
                    int current = 0;
                    readPos = 0;
                    while (readPos < scriptBytes.length){
                        switch (scriptBytes[readPos++] & 0xFF){
                            case 1:
                                current = next;
                                next++;
                                int slots = scriptBytes[readPos++] & 0xFF;
                                for (int i = 0; i < slots; i++){
                                    bubbleSpecs[current][i] = readShort(scriptBytes);
                                }

                                break;
                            case 2:
                                int maxWave = scriptBytes[readPos++] & 0xFF;
                                for (int i = 0; i < maxWave; i++){
                                    burstSpecs[current][i] = readShort(scriptBytes);
                                }
                                // Entries 3 and 5 are stored as percentages of entries 2 and 4 and
                                // are converted to absolute values here; for example, 200 and 50
                                // give 100. Each opcode 2 block must therefore hold at least 6
                                // shorts.
                                burstSpecs[current][3] = (short)(burstSpecs[current][3] * burstSpecs[current][2] / 100);
                                burstSpecs[current][5] = (short)(burstSpecs[current][5] * burstSpecs[current][4] / 100);
                                break;
                        }
                    }
                    // Animations 1 to 3 of "/35" fill slots 6 to 8, which step 9 turns into
                    // spriteGrid after closing the resource.
                    sprites2[6] = loadAnimation(1, 1, true, true);
                    sprites2[7] = loadAnimation(2, 127, false, true);
                    sprites2[8] = loadAnimation(3, 1, true, true);
                    break;
                    }
                case 9:
                    BaseCanvas.finishLoad();
                    // Built only once, so a second run of sequence 0 keeps the existing grid. Row
                    // i gets one player per frame of sprites2[6 + i], each started on its own
                    // frame j.
                    if (sprites2[6] != null && spriteGrid == null){
                        spriteGrid = new SoundPlayer[3][];
                        for (int idx = 0; idx < spriteGrid.length; idx++){
                            spriteGrid[idx] = new SoundPlayer[sprites2[idx + 6].frames.length];
                            for (int j = 0; j < spriteGrid[idx].length; j++){
                                spriteGrid[idx][j] = new SoundPlayer(sprites2[idx + 6], 0, 0);
                                spriteGrid[idx][j].play(j, -1);
                            }
                        }
                    }
                    // Resets every slot and column 4 of its states, covering all 3000 rows; for
                    // example, slot 2 covers rows 120 to 179.
                    for (int idx = 0; idx < activeSlots.length; idx++){
                        activeSlots[idx][4] = 0;
                        activeSlots[idx][10] = -1;
                        int slot = idx;
                        if (idx >= 0 && slot < activeSlots.length){
                            // each slot owns 60 consecutive bubble states
                            int baseIdx = slot * 60;
                            int endIdx = baseIdx + 60;
                            for (int idx2 = baseIdx; idx2 < endIdx; idx2++){
                                bubbleStates[idx2][4] = -1;
                            }

                        }
                    }

                    break;
                case 10:
                    // Steps 10 to 12 open "/23", load ten animations into fixed slots, and close
                    // it.
                    loadResource("/23");
                    break;
                case 11:
                    sprites2[36] = loadAnimation(0, 1, true, true);
                    sprites2[29] = loadAnimation(1, 255, true, true);
                    sprites2[38] = loadAnimation(2, 1, true, true);
                    sprites2[39] = loadAnimation(3, 1, true, true);
                    sprites2[35] = loadAnimation(4, 1, true, true);
                    sprites2[25] = loadAnimation(5, 1, true, true);
                    sprites2[24] = loadAnimation(6, 1, true, true);
                    sprites2[23] = loadAnimation(7, 255, false, true);
                    sprites2[48] = loadAnimation(8, 1, true, true);
                    sprites2[37] = loadAnimation(9, 1, true, true);
                    break;
                case 12:
                    BaseCanvas.finishLoad();
                    break;
                case 13:
                    // Each of the three tables below has its own try, so a missing or short
                    // resource leaves only that table unset while the others still load.
                    try {
                        loadResource("/14");
                        byte buffer[] = BaseCanvas.loadBytes(0);
                        BaseCanvas.finishLoad();
                        // Layout of "/14": an int count, then that many three-byte records in the
                        // order key A, key B, result. After that come an int row count and rows of
                        // two bytes and two shorts for edgeTable.
                        readPos = 0;
                        lookupKeyB = new byte[readInt(buffer)];
                        lookupKeyA = new byte[lookupKeyB.length];
                        lookupResult = new byte[lookupKeyB.length];
                        for (int idx = 0; idx < lookupKeyB.length; idx++){
                            lookupKeyA[idx] = readByte(buffer);
                            lookupKeyB[idx] = readByte(buffer);
                            lookupResult[idx] = readByte(buffer);
                        }

                        edgeTable = new int[readInt(buffer)][];
                        for (int idx = 0; idx < edgeTable.length; idx++){
                            edgeTable[idx] = new int[4];
                            edgeTable[idx][0] = readByte(buffer);
                            edgeTable[idx][1] = readByte(buffer);
                            edgeTable[idx][2] = readShort(buffer);
                            edgeTable[idx][3] = readShort(buffer);
                        }

                        musicEnabled = false;
                        for (int idx = 0; idx < bubbleActive.length; idx++){
                            bubbleActive[idx] = true;
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Resource "/15" uses the same count-then-three-byte layout, read in the order
                    // first, second, result.
                    try {
                        loadResource("/15");
                        byte buffer[] = BaseCanvas.loadBytes(0);
                        BaseCanvas.finishLoad();
                        readPos = 0;
                        keyFirst = new byte[readInt(buffer)];
                        keySecond = new byte[keyFirst.length];
                        keyResult = new byte[keyFirst.length];
                        for (int idx = 0; idx < keyFirst.length; idx++){
                            keyFirst[idx] = readByte(buffer);
                            keySecond[idx] = readByte(buffer);
                            keyResult[idx] = readByte(buffer);
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // Starts with no special mode; sequence 15 treats -1 as nothing to free.
                    difficulty3 = -1;
                    try {
                        loadResource("/16");
                        byte buffer[] = BaseCanvas.loadBytes(0);
                        BaseCanvas.finishLoad();
                        readPos = 0;
                        // Resource "/16" also uses a count followed by three-byte records.
                        buffer2 = new byte[readInt(buffer)];
                        levelData = new byte[buffer2.length];
                        levelData2 = new byte[buffer2.length];
                        for (int idx = 0; idx < buffer2.length; idx++){
                            buffer2[idx] = readByte(buffer);
                            levelData[idx] = readByte(buffer);
                            levelData2[idx] = readByte(buffer);
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case 14:
                    {
                    try {
                        loadResource("/19");
                        byte buffer[] = BaseCanvas.loadBytes(0);
                        BaseCanvas.finishLoad();
                        readPos = 0;
                        // Records of "/19" are four bytes with their destination index first, so
                        // they may come in any order. An index outside the count throws, and the
                        // remaining records are left at 0.
                        byteBuffer = new byte[readInt(buffer)];
                        levelBytes2 = new byte[byteBuffer.length];
                        levelData3 = new byte[byteBuffer.length];
                        for (int idx = 0; idx < byteBuffer.length; idx++){
                            byte index = readByte(buffer);
                            byte valueA = readByte(buffer);
                            byte valueB = readByte(buffer);
                            byte valueC = readByte(buffer);
                            byteBuffer[index] = valueA;
                            levelBytes2[index] = valueB;
                            levelData3[index] = valueC;
                        }

                    } catch (Exception e){
                        e.printStackTrace();
                    }
                    // The per-slot arrays below are sized from Limits.playerLimit.
                    slotCount = Limits.playerLimit;
                    try {
                        // Sound setup failures are ignored so the rest of the step still runs. The
                        // three MIME types are stored in BaseCanvas.mimeTypes.
                        SoundPlayer.init(38);
                        SoundPlayer.setVolume(100);
                        BaseCanvas.mimeTypes = new byte[3][];
                        BaseCanvas.mimeTypes[0] = "audio/x-wav".getBytes();
                        BaseCanvas.mimeTypes[1] = "audio/midi".getBytes();
                        BaseCanvas.mimeTypes[2] = "audio/mpeg".getBytes();
                    } catch (Exception e){

                    }
                    // Sized 38, the same count passed to SoundPlayer.init, with every entry
                    // starting at -1.
                    levelBytes = new byte[38];
                    for (int idx = 0; idx < levelBytes.length; idx++){
                        levelBytes[idx] = -1;
                    }

                    bubbleImage = new byte[slotCount];
                    // One timestamp per slot, all starting at -1.
                    timestamps = new long[slotCount];
                    for (int idx = 0; idx < slotCount; idx++){
                        timestamps[idx] = -1L;
                    }

                    flagStates = new byte[38];
                    try {
                        // Sounds 0 to 3 are registered with flag 1 and value 0, and sounds 13 and
                        // 14 with flag 0 and value 7. All six come from "/18" within one open and
                        // close.
                        loadResource("/18");
                        byte sound[] = BaseCanvas.loadBytes(0);
                        SoundPlayer.load(sound, 1, 0, true);
                        setSlotFlag(0, 1);
                        setSlotValue(0, 0);
                        sound = BaseCanvas.loadBytes(1);
                        SoundPlayer.load(sound, 1, 1, true);
                        setSlotFlag(1, 1);
                        setSlotValue(1, 0);
                        sound = BaseCanvas.loadBytes(2);
                        SoundPlayer.load(sound, 1, 2, true);
                        setSlotFlag(2, 1);
                        setSlotValue(2, 0);
                        sound = BaseCanvas.loadBytes(3);
                        SoundPlayer.load(sound, 1, 3, true);
                        setSlotFlag(3, 1);
                        setSlotValue(3, 0);
                        sound = BaseCanvas.loadBytes(13);
                        SoundPlayer.load(sound, 0, 13, true);
                        setSlotFlag(13, 0);
                        setSlotValue(13, 7);
                        sound = BaseCanvas.loadBytes(14);
                        SoundPlayer.load(sound, 0, 14, true);
                        setSlotFlag(14, 0);
                        setSlotValue(14, 7);
                        BaseCanvas.finishLoad();
                    } catch (Exception e){

                    }
                    // Sound 12 is loaded outside the try, so a failure here reaches the outer
                    // catch. Because it is the last work in the step, only this sound is lost.
                    loadResource("/18");
                    byte sound[] = BaseCanvas.loadBytes(12);
                    SoundPlayer.load(sound, 1, 12, true);
                    setSlotFlag(12, 1);
                    setSlotValue(12, 0);
                    BaseCanvas.finishLoad();
                    break;
                    }
                case 15:
                    {
                    initArrays();
                    loadProgress();
                    flags2 = 0;
                    String str;
                    try {
                        // If the property is missing, str is null and startsWith throws into the
                        // empty catch, leaving flags2 at 0.
                        str = System.getProperty("microedition.platform");
                    } catch (Exception e){
                        str = null;
                    }
                    // one flag bit per known device model
                    try {
                        if (str.startsWith("SonyEricsson")){
                            for (int idx = 0; idx < codeNames.length; idx++){
                                // Bit idx is set when the platform string starts with the vendor
                                // prefix followed by codeNames[idx]; for example, a match at index
                                // 2 sets flags2 to 4.
                                if (codeNames[idx] != null && str.startsWith((new StringBuffer()).append("SonyEricsson").append(codeNames[idx]).toString())){
                                    flags2 |= 1 << idx;
                                }
                            }
                        }
                    } catch (Exception e){

                    }
                    spawnSprites(17);
                    spawnSprites(18);
                    break;
                    }
                case 16:
                    loadResource("/30");
                    sprites2[21] = loadAnimation(2, 1, true, true);
                    BaseCanvas.finishLoad();
                    break;
                // Step 17 loads the variant-selected animations of "/28", with the same index
                // split as sequences 12 and 16.
                case 17:
                    loadResource("/28");
                    if (variant == 0){
                        sprites2[17] = loadAnimation(1, 1, true, true);
                        sprites2[16] = loadAnimation(0, 1, true, true);
                        sprites2[15] = loadAnimation(2, 1, true, true);
                        BaseCanvas.finishLoad();
                    }
                    else {
                        sprites2[17] = loadAnimation(4, 1, true, true);
                        sprites2[16] = loadAnimation(3, 1, true, true);
                        sprites2[15] = loadAnimation(5, 1, true, true);
                        BaseCanvas.finishLoad();
                    }
                    break;
            }
        }
        else if (menuIndex == 5){
            switch (menuIndex2){
                case 0:
                    loadResource("/27");
                    break;
                case 1:
                    sprites2[30] = loadAnimation(0, 3, false, true);
                    break;
                case 2:
                    BaseCanvas.finishLoad();
                    break;
                case 3:
                    loadResource("/36");
                    break;
                case 4:
                    sprites2[18] = loadAnimation(7, 1, true, true);
                    BaseCanvas.finishLoad();
                    loadResource("/37");
                    sprites2[19] = loadAnimation(4, 3, true, true);
                    sprites2[33] = loadAnimation(0, 3, false, true);
                    BaseCanvas.finishLoad();
                    break;
                case 5:
                    loadLevelSprites(4);
                    loadLevelSprites(6);
                    loadLevelSprites(7);
                    loadLevelSprites(5);
                    loadLevelSprites(8);
                    spawnSprites(12);
                    spawnSprites(13);
                    spawnSprites(14);
                    break;
                case 6:
                    BaseCanvas.finishLoad();
                    break;
            }
        }
        else if (menuIndex == 1){
            switch (menuIndex2){
                case 0:
                    loadResource("/30");
                    break;
                case 1:
                    sprites2[21] = loadAnimation(2, 1, true, true);
                    break;
                case 2:
                    BaseCanvas.finishLoad();
                    break;
            }
        }
        else if (menuIndex == 4){
            switch (menuIndex2){
                case 2:
                    loadLevelSprites(3);
                    spawnSprites(11);
                    break;
            }
        }
        else if (menuIndex == 2){
            switch (menuIndex2){
                case 0:
                    {
                    releaseLayer();
                    // Outside bonus play, this resets the unlock flags and rereads the "/33"
                    // tables.
                    if (!bonusActive){
                        unlockedFlags = new boolean[7];
                        for (int j = 0; j < 7; j++){
                            unlockedFlags[j] = false;
                        }

                        try {
                            loadResource("/33");
                            byte buffer[] = BaseCanvas.loadBytes(0);
                            readPos = 0;
                            // buttonIds is read here only to move readPos past it to the arrays
                            // that follow; it is replaced below by the fixed list 7 to 28. The
                            // unnamed byte array is read for the same reason.
                            buttonIds = readShortArray(buffer);
                            numLayers = readShortArray(buffer);
                            layerValues = readShortArray(buffer);
                            Bubble.shapeTable = readByteArray(buffer);
                            Bubble.colorTable = readByteArray(buffer);
                            Bubble.sizeTable = readByteArray(buffer);
                            readByteArray(buffer);
                            breakpoints = readShortArray(buffer);
                            // The second block is fetched before finishLoad closes "/33" and is
                            // parsed afterwards from memory, with readPos reset.
                            byte buffer3[] = BaseCanvas.loadBytes(1);
                            readPos = 0;
                            BaseCanvas.finishLoad();
                            sineTable = readIntArray(buffer3);
                            arcTable = readByteArray(buffer3);
                            buttonIds = (new short[] {
                                7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 
                                17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 
                                27, 28
                            });
                        } catch (Exception e){

                        }
                        // The index comes from BaseCanvas.randomInt bounded by maxLevel + 1 and
                        // must stay below optionOrder's length of 8.
                        lastOption = optionOrder[BaseCanvas.randomInt(0, maxLevel + 1)];
                    }
                    // A bonus row is looked up only when the level's flag for this difficulty is
                    // -1. A key value of 0 or more wins and selects mode 3. Otherwise a bonus row
                    // selects mode 2 and, outside bonus play, loads its segments. Otherwise the
                    // mode is 1.
                    int flagValue = levelFlags[levelIndex][difficulty + 1];
                    int bonusRow = -1;
                    if (flagValue == -1){
                        bonusRow = lookupValue(levelIndex, difficulty);
                    }
                    int type2 = findKeyValue(levelIndex, difficulty);
                    if (type2 >= 0){
                        difficulty4 = 3;
                        difficulty3 = type2;
                    }
                    else if (bonusRow >= 0){
                        difficulty4 = 2;
                        rowIndex = bonusRow;
                        if (!bonusActive){
                            loadSegments(bonusRow);
                        }
                    }
                    else {
                        difficulty4 = 1;
                    }
                    loadLevel(difficulty, levelIndex);
                    // Outside bonus play, break leaves menuIndex2 at 0, so the increment moves to
                    // step 1, which has no case. In gameMode 0 the layout is read from data
                    // starting at savedReadPos.
                    if (!bonusActive){
                        readPos = savedReadPos;
                        switch (gameMode){
                            case 0:
                                Bubble.loadLayout(data);
                                break;
                        }
                        break;
                    }
                    // In bonus play, the increment after the catch turns 13 into 14, skipping
                    // steps 1 to 13 so the resources already loaded are reused.
                    menuIndex2 = 13;
                    break;
                    }
                case 2:
                    // Opens "/24" and loads its animations, loading slot 40 only in gameMode 7 and
                    // slot 55 only in gameMode 3. Step 3 closes the resource.
                    if (!bonusActive){
                        loadResource("/24");
                        if (gameMode == 7){
                            sprites2[40] = loadAnimation(0, 1, true, true);
                        }
                        sprites2[49] = loadAnimation(1, 127, true, true);
                        if (gameMode == 3){
                            sprites2[55] = loadAnimation(2, 1, true, true);
                        }
                        sprites2[56] = loadAnimation(3, 1, true, true);
                        sprites2[57] = loadAnimation(4, 3, true, true);
                        // Only levels below 8 get a variant of animation 5.
                        if (levelIndex < 8){
                            int[] levels = {
                                levelIndex
                            };
                            sprites2[60] = loadAnimationVariants(5, 1, true, true, levels);
                        }
                        // Metrics of sprites2[56], loaded just above, give panelHeight through
                        // outOffsets[3].
                        sprites2[56].fillMetrics(1, 0, outOffsets, 0);
                        panelHeight = outOffsets[3];
                    }
                    break;
                case 3:
                    if (!bonusActive){
                        BaseCanvas.finishLoad();
                    }
                    break;
                // Steps 4 to 7 open "/18", pass steps 5 and 6 to loadLevelResources with the step
                // number, and close the resource.
                case 4:
                    if (!bonusActive){
                        loadResource("/18");
                    }
                    break;
                case 5:
                    if (!bonusActive){
                        loadLevelResources(menuIndex2);
                    }
                    break;
                case 6:
                    if (!bonusActive){
                        loadLevelResources(menuIndex2);
                    }
                    break;
                case 7:
                    if (!bonusActive){
                        BaseCanvas.finishLoad();
                    }
                    break;
                case 8:
                    if (!bonusActive){
                        // Each of the seven slots is loaded only when its unlockedFlags entry is
                        // set. Step 9 closes "/26" and drops the flags, and step 0 creates them
                        // afresh at the next level start.
                        loadResource("/26");
                        if (unlockedFlags[0]){
                            sprites2[26] = loadAnimation(0, 1, true, true);
                        }
                        if (unlockedFlags[1]){
                            sprites2[41] = loadAnimation(1, 1, true, true);
                        }
                        if (unlockedFlags[2]){
                            sprites2[42] = loadAnimation(2, 255, false, true);
                        }
                        if (unlockedFlags[3]){
                            sprites2[43] = loadAnimation(3, 1, true, true);
                        }
                        if (unlockedFlags[4]){
                            sprites2[44] = loadAnimation(4, 1, true, true);
                        }
                        if (unlockedFlags[5]){
                            sprites2[51] = loadAnimation(5, 1, true, true);
                        }
                        if (unlockedFlags[6]){
                            sprites2[45] = loadAnimation(6, 1, true, true);
                        }
                    }
                    break;
                case 9:
                    if (!bonusActive){
                        BaseCanvas.finishLoad();
                        unlockedFlags = null;
                    }
                    break;
                case 10:
                    // Only special mode (difficulty4 of 3) loads a mode animation from "/25": code
                    // 1 fills slot 58, codes 2 and 5 slot 28, code 3 slot 59, code 4 slot 47, and
                    // code 0 loads nothing. Step 11 closes the resource.
                    if (!bonusActive && difficulty4 == 3){
                        loadResource("/25");
                        switch (difficulty3){
                            case 1:
                                sprites2[58] = loadAnimation(1, 3, true, true);
                                break;
                            case 2:
                            case 5:
                                sprites2[28] = loadAnimation(3, 3, true, true);
                                break;
                            case 3:
                                sprites2[59] = loadAnimation(2, 3, true, true);
                                break;
                        }
                        if (difficulty3 == 4){
                            sprites2[47] = loadAnimation(4, 3, true, true);
                        }
                    }
                    break;
                case 11:
                    if (!bonusActive){
                        BaseCanvas.finishLoad();
                    }
                    break;
                case 12:
                    if (!bonusActive){
                        loadResource("/37");
                        sprites2[33] = loadAnimation(0, 3, false, true);
                        BaseCanvas.finishLoad();
                        // A difficulty2 of 0 or more selects which variant of "/27" animation 0
                        // fills slot 30; a negative value clears the slot. Step 13 closes "/27".
                        if (difficulty2 >= 0){
                            loadResource("/27");
                            int[] levels = {
                                difficulty2
                            };
                            sprites2[30] = loadAnimationVariants(0, 2, true, true, levels);
                        }
                        else {
                            sprites2[30] = null;
                        }
                    }
                    break;
                case 13:
                    if (!bonusActive){
                        BaseCanvas.finishLoad();
                    }
                    break;
                // Steps 14 to 19 also run in bonus play, and they follow the same order as the
                // single step of sequence 3.
                case 14:
                    Sprite.resetAll();
                    break;
                case 15:
                    startLevel();
                    break;
                case 16:
                    initEffects();
                    break;
                case 17:
                    initLayout();
                    break;
                case 18:
                    initSprites();
                    break;
                case 19:
                    // Counters are zeroed before resetLevel and loadLevelFile. clearCount is reset
                    // only here, not in sequence 3.
                    bonusTimer2 = 0;
                    elapsedTicks = 0;
                    resetLevel();
                    Sprite.setActive(hubSprite, false);
                    addEvent(40);
                    animTicks = 0;
                    loadLevelFile(bonusActive, gameMode == 2 ? lastOption : defaultOption);
                    clearCount = 0;
                    break;
            }
        }
    }
    catch (Exception e){

    }
        // Returns the canvas to 240 by 432 after sequences 2 and 3 ran at 240 by 320, or whenever
        // the height reads 320.
        if (BaseCanvas.screenHeight() == 320){
            ((BaseCanvas) GameMidlet.canvas).sizeChanged(240, 432);
        }
        // Advances after every step, including one that threw, and frameCounter counts the total
        // steps run.
        if (!paused2){
            menuIndex2++;
            frameCounter++;
            // At the end of the sequence, requests garbage collection and pauses 100 ms, then sets
            // paused2 to stop further steps. runStep never clears paused2 or menuIndex2 itself, so
            // both must be reset before another sequence can run.
            if (menuIndex2 >= activeCount){
                System.gc();
                try {
                    Thread.sleep(100L);
                }
                catch (Exception e){

                }
                paused2 = true;
            }
        }
    }
}

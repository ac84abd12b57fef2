package app.game;

import java.io.DataInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import SellaNia.GloftGLMH;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.lcdui.Display;

/**
 * Every field is static, so all GameScreen instances share one set of state, and that state lasts
 * as long as the class stays loaded.
 *
 * Main game canvas: key input, recording of released keys and text drawing.
 *
 * Drives the whole game from one static state machine keyed by screenState and subState. All state
 * is static, so there is only one screen.
 *
 * This is the game canvas. All state is static, and drawing assumes a fixed 240x432 screen.
 *
 * Positions are 14-bit fixed point (>> 14 gives pixels), cells are 16 pixels, and the grids are
 * indexed [column][row].
 *
 * Main gameplay screen: level loading and level state.
 *
 * All level state lives in static fields, so there is one live level at a time. clearLevel drops
 * it, and the arrays must be rebuilt before refreshAll or drawing runs again.
 *
 * All text state lives in static fields shared by every call: cacheCol is the current font index,
 * cacheRow its palette, argIndex the next entry of intArgs, cacheStart the current line and
 * blockIndex the current page. Calls are therefore not independent of each other.
 */
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, TextStyle {
    private static long lastFrameTime;
    static long frameStartTime;
    private static int[] frameDurations = new int[3];
    static int screenWidth;
    static int screenHeight;
    static int viewX;
    static int viewY;
    private static int frameCount;
    static long elapsedTime;
    private static int tickCounter;
    private static int keyState;
    private static boolean running = true;
    private static int[] recentKeys = new int[5];
    private static boolean paused = false;
    private static int pauseCounter;
    private static boolean repaintNeeded;
    public static int gameState = 0;
    private static int nextState = 0;
    private static int previousState = 0;
    private static int stateTimer = 0;
    private static boolean loading = false;
    private static boolean loadDone = false;
    private static boolean soundOn = false;
    /**
     * -256 is the bit pattern 0xFFFFFF00. Read as 0xRRGGBB with the top byte ignored, it is
     * 0xFFFF00.
     */
    public static int heldKey = -256;
    private static boolean vibrationOn = false;
    private static boolean menuOpen = false;
    static int menuIndex = 0;
    static int menuScroll = 0;
    private static boolean dialogOpen = false;
    private static boolean dialogDone = false;
    private static int dialogTimer = 0;
    private static boolean textScrolling = false;
    static int canvasWidth;
    private static int canvasHalfWidth;
    static int canvasHeight;
    static int canvasHalfHeight;
    private static boolean touchEnabled;
    private static int touchX;
    private static boolean touchDown = false;
    /**
     * tileIds can hold at most 10 ids, and tileIdCount starts at 0.
     */
    private static short[] tileIds = new short[10];
    private static int tileIdCount = 0;
    private static boolean scrolling = false;
    /**
     * Each entry is a power of two: 65536 = 1<<16, 128 = 1<<7, 512 = 1<<9, 8192 = 1<<13, 32768 =
     * 1<<15.
     */
    private static int[] scales = {65536, 128, 512, 8192, 32768};
    private static boolean shaking = false;
    private static int shakeX = 0;
    private static int shakeY = 0;
    private static String[] deviceModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
    static int cameraX = 0;
    static int cameraY = 0;
    private static int cameraTargetX = 0;
    private static int spareNodeCount = 0;
    private static int selectedNodeIndex = 0;
    private static int selectionTimer = 0;
    private static boolean selectionLocked = false;
    static int cursorX = 0;
    private static int cursorY;
    private static Entity focusEntity = null;
    private static int focusIndex = -1;
    private static boolean cutsceneActive = false;
    private static int cutsceneSpeed = 2;
    private static boolean skipRequested = false;
    private static boolean skipDone = false;
    private static int skipTimer = 0;
    private static boolean hudHidden = false;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    /**
     * barValues and barTargets both have three entries, so they pair up by index.
     */
    private static int[] barValues = new int[3];
    private static int[] barTargets = new int[3];
    private static int scoreValue = 0;
    private static int scoreShown = 0;
    static int comboCount = 0;
    static int comboTimer = 0;
    private static int lastHitIndex = -1;
    private static int hitFlashTimer = 0;
    private static int hitOffsetX = 0;
    private static int hitOffsetY = 0;
    private static int[] slotIds = new int[8];
    private static int slotCount = 0;
    private static boolean slotsDirty = false;
    private static int pickedSlot = -1;
    private static int hoverSlot = -1;
    private static int dragSlot = -1;
    static boolean inventoryOpen = false;
    private static boolean tradeOpen = false;
    private static boolean tradeAllowed = true;
    private static int tradeIndex = 0;
    private static int[] tradeItems = new int[8];
    private static int[] tradePrices = new int[4];
    private static int tradeSelection = -1;
    static Entity[] npcs;
    private static int[] npcStates;
    private static int[] questFlags = new int[20];
    private static short[][] tileMap;
    private static short[][] objectMap;
    private static short[][][] tileLayers;
    private static short[][][] objectLayers;
    /**
     * Each value has exactly two bits set (258 = 0x102, 16388 = 0x4004, 1032 = 0x408, 4112 =
     * 0x1010), and the fifth entry repeats the first.
     */
    private static int[] directionMasks = {258, 16388, 1032, 4112, 258};
    private static int[][] pathTable;
    private static int pathTarget = -1;
    private static int pathLength;
    static int pathStep;
    static int mapWidth;
    private static int mapHeight;
    private static int mapId;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static boolean mapLoaded;
    private static int tileWidth;
    private static int tileHeight;
    static int tileCount;
    static byte[] tileFlags;
    private static short[] tileFrames;
    private static byte[] tileTypes;
    private static int animFrame;
    private static int animTimer;
    static int currentLevel;
    private static int pendingLevel;
    private static int previousLevel;
    private static int levelTimer;
    static int levelProgress;
    private static int musicId;
    private static int musicVolume;
    private static int effectVolume;
    private static int soundId;
    private static int bonusCount;
    private static int bonusTimer;
    private static int bonusValue;
    private static int bonusIndex;
    private static int messageX;
    private static int messageY;
    static int messageId;
    private static int messageTimer;
    private static int messageDuration;
    private static int messageLength;
    static short[][] textTable;
    static Entity player;
    private static int[] playerStats;
    static Entity[] enemies;
    static Entity[] bullets;
    static Entity[] items;
    static Entity[] effects;
    static Entity[] particles;
    static Entity[] projectiles;
    private static Entity[] decorations;
    static Entity[] pickups;
    static Entity[] traps;
    static Entity[] doors;
    static Entity[] switches;
    static Entity[] platforms;
    static Entity[] triggers;
    private static Entity[] spawners;
    static Entity[] allies;
    static Entity[] bosses;
    static Entity[] minions;
    private static Entity[] markers;
    static Entity[] signs;
    static int[][] spawnTable;
    private static Entity[] backgrounds;
    static Entity boss;
    private static Entity[] clouds;
    private static Entity[] hazards;
    private static short[][][] frameTables;
    private static byte[] animFlags;
    static byte[] stageFlags;
    private static byte[][][] moduleData;
    private static byte[] moduleFlags;
    private static int[][] frameRects;
    static int enemyCount;
    private static int enemyLimit;
    static int bulletCount;
    private static int lastBulletIndex;
    private static int[][][] waveTable;
    private static int waveIndex;
    static byte[] flagBytes;
    private static byte[] bestScores;
    private static int[] scoreTable;
    private static int scoreTableSize;
    static int poolCount;
    static Entity[] drawables;
    static int effectCount;
    private static int effectIndex;
    static Entity[] effectList;
    static int shotCount;
    static Entity[] ifOps;
    static int dropCount;
    static Entity[] jumpOps;
    private static int sparkCount;
    private static Entity[] drawOps;
    private static int debrisCount;
    private static Entity[] clearOps;
    private static int debrisIndex;
    static boolean bossActive;
    private static int bossX;
    private static int bossY;
    private static int bossHealth;
    private static int bossMaxHealth;
    static int killCount;
    private static int killTimer;
    static int coinCount;
    static int gemCount;
    private static int lifeCount;
    private static int continueCount;
    static int totalScore;
    static int highScore;
    private static Entity lockedTarget;
    static int stageNumber;
    private static int stageTimer;
    private static int stageBonus;
    private static int stageRank;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    static int scrollMode;
    private static int[] scrollBounds;
    private static int quakeTimer;
    private static int quakePower;
    private static int quakeDirection;
    static int cutsceneId;
    private static int cutsceneStep;
    private static int cutsceneTimer;
    private static int cutsceneLength;
    private static short[] cutsceneActors;
    private static short[] cutsceneActions;
    private static short[] cutsceneArgs;
    private static boolean cutsceneSkippable;
    private static short[][] dialogLines;
    private static byte[][] dialogSpeakers;
    private static byte[] dialogFlags;
    private static int dialogLineCount;
    private static short[][] choiceTable;
    private static Entity speaker;
    private static int choiceResult;
    private static int choiceCursor;
    private static int choiceDefault;
    private static int[] choiceRect;
    private static int portraitId;
    private static int portraitX;
    static int portraitY;
    private static int[][] portraitRects;
    static int[] fontWidths;
    private static int fontHeight;
    private static int lineSpacing;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static int textCursor;
    private static int textEnd;
    static byte[] textBuffer;
    private static int[] lineOffsets;
    private static byte[] glyphBuffer;
    private static long[] timerDeadlines;
    private static int timerCount;
    static int timerSlot;
    private static int timerId;
    private static int timerValue;
    static Entity activeEntity;
    private static boolean entityLocked;
    private static int entityTimer;
    private static boolean hitStop;
    private static int hitStopTimer;
    private static int hitSource;
    private static int hitTarget;
    private static boolean collisionsEnabled;
    private static int[][] buttonRects;
    static int[][] buttonStates;
    private static Entity[] buttonSprite;
    private static int spawnCount;
    private static int spawnIndex;
    private static byte[] saveData;
    private static byte[] saveBackup;
    private static byte[] optionsData;
    private static byte[] progressData;
    private static byte[] unlockData;
    private static int saveSlot;
    private static int saveVersion;
    private static byte[] resourceBuffer;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    static short[][] spriteFrames;
    private static byte[][] spriteModules;
    private static byte[][] spriteAnims;
    private static int[][] spriteOffsets;
    private static byte[] spriteFlags;
    private static int spriteCount;
    private static int[] spriteIds;
    static int spriteX;
    static int spriteY;
    static int spriteFrame;
    private static int spriteAnimTimer;
    private static int spriteAnimIndex;
    private static byte[] animLoops;
    private static byte[] backupA;
    private static byte[] packedData;
    private static byte[] unpackedData;
    private static byte[] indexData;
    private static byte[] headerData;
    private static int headerSize;
    private static boolean streamOpen;
    private static byte[] streamHeader;
    private static byte[] recordHeader;
    private static int recordSize;
    private static int recordIndex;
    static boolean musicEnabled;
    private static int soundChannel;
    static int pendingSound;
    private static Entity soundSource;
    private static int soundTimer;
    private static int soundPriority;
    static int menuState;
    private static short[] menuItems;
    private static short[] menuTitles;
    static short[][][] layoutRects;
    static short[][][] layoutOffsets;
    static short[][] layoutSizes;
    static short[][] layoutColors;
    static short[][][] panelRects;
    static short[][] panelSizes;
    private static short[][] panelColors;
    static short[][] iconRects;
    static short[][][] iconFrames;
    private static short[][] buttonLabels;
    private static int[] clipStack;
    private static int clipDepth;

    /** Reusable offscreen back-buffer image. */
    private static Image backBuffer;

    /** Graphics context for the back-buffer. */
    private static Graphics backGraphics;
    static int[] pixelBuffer;
    static int[] palette;
    private static short[][] paletteRanges;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static byte[] overlayMask;
    private static int overlayAlpha;
    private static short[] fadeSteps;
    private static byte[] fadeMask;
    private static int fadeIndex;
    private static int nodePoolCount;
    private static Entity[] drawList;
    private static int drawCount;
    private static short[] drawOrder;
    private static boolean[] drawVisible;
    private static short[] drawDepth;
    private static int[] drawX;
    private static byte[] drawLayer;
    private static int[] drawY;
    private static int[] drawWidth;
    private static int[] drawHeight;
    private static int[] drawColor;
    /**
     * Because labels is static final and has no initializer here, the static block must assign it
     * exactly once. The array reference can never change afterwards, but its elements still can.
     */
    static final String[] labels;

    /**
     * Command lists that opcode 14 runs in a single call.
     */
    private static int[][][] commandQueue;
    private static int scriptLine;
    private static int scriptPosition;
    private static int scriptWait;
    private static int scriptResult;
    private static int scriptArgument;
    private static boolean scriptEnabled;
    private static boolean scriptVisible;
    private static int[][] scriptStack;
    private static int scriptDepth;
    private static int[] actionCosts;
    private static int[] actionDurations;
    private static int[] actionStartFrames;
    private static int[] actionEndFrames;
    private static int[] actionLevels;
    private static int[][] commandTable;
    private static int commandCount;
    private static int commandIndex;
    private static int commandArg;
    private static int commandResult;
    private static int commandStack;
    private static boolean commandRunning;
    private static int commandWait;
    private static byte[] commandBuffer;
    private static int commandTarget;
    private static int[] commandParams;
    private static Image commandSprite;
    private static boolean commandDone;
    private static int commandFlags;
    private static int[] commandLabels;
    private static int colIndex;
    private static int itemIndex;
    private static int labelTarget;
    private static int[] chunkOffsets;
    private static int chunkCount;
    private static int chunkCursor;
    private static InputStream dataStream;
    private static boolean compressed;
    /**
     * As with labels, this final field gets its single assignment in the static block, and that
     * one-byte array is the only one it ever refers to.
     */
    private static final byte[] singleByte;
    private static boolean resourceEof;
    private static boolean musicFlag;
    private static byte[] readBuffer;
    private static byte[] writeBuffer;
    private static long[] channelTimes;
    private static long lastMemCheck;
    private static boolean[][] cellMask;
    private static boolean[][] fadeOutFlags;
    private static byte[][] resourceNames;
    static int lastChoice;
    private static boolean choiceMade;
    static int rowCount;
    private static int columnCount;
    private static boolean autoAdvance;
    private static long lastAdvanceTime;
    private static byte[][] frameData2;
    private static short[][] frameOffsets;
    private static int cacheMode;
    private static int cacheX;
    private static int cacheY;
    private static byte cacheCol;
    private static byte cacheRow;
    private static byte argIndex;
    private static int cacheWidth;
    private static int[] queueX;
    private static int[] queueY;
    private static byte[] queueTypes;
    private static int queueLength;
    private static int[] boxX;
    private static int[] boxY;
    private static int[] boxWidth;
    private static int[] boxHeight;
    private static byte[] boxTypes;
    private static byte[] boxStates;
    private static byte[] boxColors;
    static byte blockIndex;
    private static int[] intArgs;
    private static int[] rectArgs;
    private static int cursorPos;
    private static byte[] digitBuffer;
    private static byte[] digitChars;
    private static int hexValue;
    private static int numMode;
    private static byte[] layerSprites;
    private static int clockOffset;
    private static int clockDrift;
    private static int clockSync;
    private static int clockState;
    private static long[] cacheStamps;
    private static int randomSeed;
    static int[] randomState;
    private static byte[] lastRow;
    private static int[] pointBuf;
    private static short[] eventTable;

    static {
        // This block runs once, at class initialization, after every field initializer above in
        // textual order. Values set here replace the 0, false or null defaults of fields declared
        // without an initializer. Several ids, indices and levels (mapId, currentLevel,
        // pendingLevel, musicId, messageId, cutsceneId and others) start at -1 instead of the
        // default 0.
        int[] leftIds = {34, 33, 21};
        int[] rightIds = {31, 32, 27};
        mapId = -1;
        animFrame = 0;
        animTimer = 0;
        currentLevel = -1;
        pendingLevel = -1;
        previousLevel = -1;
        levelProgress = 0;
        musicId = -1;
        bonusCount = 0;
        bonusTimer = 0;
        bonusValue = 0;
        bonusIndex = 0;
        messageId = -1;
        messageDuration = 3000;
        messageLength = 0;
        playerStats = new int[10];
        lastBulletIndex = -1;
        waveTable = null;
        flagBytes = new byte[7];
        bestScores = new byte[20];
        scoreTable = new int[50];
        poolCount = 0;
        // Pool capacities are fixed here: 110, 40, 15, 20, 20 and 60. Each matching count starts
        // at 0, and no pool can hold more than its length without a new array.
        drawables = new Entity[110];
        effectCount = 0;
        effectIndex = 0;
        effectList = new Entity[40];
        shotCount = 0;
        ifOps = new Entity[15];
        dropCount = 0;
        jumpOps = new Entity[20];
        sparkCount = 0;
        drawOps = new Entity[20];
        debrisCount = 0;
        clearOps = new Entity[60];
        debrisIndex = 0;
        killCount = 0;
        killTimer = 0;
        coinCount = 0;
        gemCount = 0;
        lifeCount = 0;
        continueCount = 0;
        totalScore = 0;
        highScore = 0;
        lockedTarget = null;
        stageNumber = 0;
        stageTimer = 0;
        stageBonus = 0;
        stageRank = 0;
        scrollMode = 0;
        scrollBounds = new int[4];
        quakeTimer = 0;
        quakePower = 0;
        quakeDirection = 0;
        cutsceneId = -1;
        speaker = null;
        choiceResult = -1;
        choiceCursor = -1;
        choiceDefault = -1;
        choiceRect = new int[4];
        portraitId = -1;
        portraitX = 0;
        fontHeight = 0;
        lineSpacing = 0;
        hitStop = false;
        hitSource = -1;
        hitTarget = -1;
        collisionsEnabled = true;
        // 4500 rows of 10 ints come to 45,000 ints, about 180 KB of int data plus one array object
        // per row. All of it is allocated when the class initializes.
        buttonRects = new int[4500][10];
        // buttonStates and buttonSprite both have 30 rows, and each record holds 14 ints.
        buttonStates = new int[30][14];
        buttonSprite = new Entity[30];
        spawnCount = 0;
        spawnIndex = 0;
        spriteX = 0;
        spriteY = 0;
        spriteFrame = 0;
        spriteAnimTimer = 0;
        spriteAnimIndex = 0;
        backupA = new byte[1280];
        streamOpen = false;
        streamHeader = new byte[10];
        recordHeader = new byte[40];
        recordData = null;
        pendingSound = -1;
        overlayAlpha = 0;
        fadeIndex = 0;
        nodePoolCount = 0;
        drawList = new Entity[200];
        // The entities painted over the effect layer (paintScene): 49 slots.
        paintQueue = new int[49];
        drawCount = 0;
        // The 28 entries are positional, so inserting or removing one shifts the index of every
        // later entry.
        labels = new String[]{"text_SP", "m0", "m1", "m2", "m3_0", "m4_0", "m5_0", "m6_0", "m7_0", "m8_0", "m8_1", "m8_2",
                "m8_3", "m8_4", "m8_5", "m8_6", "m9_0", "m10", "m11", "m12", "m13", "m14_0", "m14_1", "m15", "m16_1",
                "m16_2", "m17", "text_BR"};
        // Each element is one script made of int rows. There are 18 scripts, and the one at index
        // 15 is empty (new int[0][]), so anything that walks a script must cope with zero rows. In
        // this table, rows that share a first value always share a length. Rows starting with 2,
        // 3, 4 or 5 hold six ints. Rows starting with 0, 1, 6, 11, 12 or 13 hold three. Rows
        // starting with 8, 14 or 18 hold two. A new row should follow the length already used for
        // its first value.
        commandQueue = new int[][][]{{{3, 1, 0, 14, -1, 2}, {3, 1, 1, 0, -1, 2}, {4, 0, 14, 120, 216, -1}, {6, 1, 3}},
                {{0, 4, 3}, {0, 2, 2}, {2, 2, 1, 0, 0, 10}, {1, 2, 0}, {6, 1, 3}}, {{8, 17}, {3, 1, 2, 20, -1, 2}},
                {{3, 21, 1, 3, -1, 2}, {18, 15}, {3, 26, 0, 1, -1, 2}, {3, 26, 1, 2, -1, 2}, {3, 26, 2, 4, -1, 2},
                {3, 26, 3, 5, -1, 2}, {3, 26, 4, 6, -1, 2}, {3, 26, 5, 7, -1, 2}, {3, 26, 6, 8, -1, 2},
                {3, 26, 7, 9, -1, 2}, {18, 12}, {0, 1, 0}, {0, 0, 1}, {0, 3, 4}, {0, 5, 5}, {0, 6, 6},
                {2, 2, 1, 0, 1, 2}, {2, 2, 1, 0, 2, 2}, {2, 2, 2, 1, -1, -1}, {3, 3, 0, 15, 0, 2},
                {3, 21, 0, 16, -1, 2}, {3, 21, 2, 22, -1, 2}, {3, 21, 3, 17, -1, 2}, {3, 21, 4, 35, 0, 2},
                {3, 21, 5, 34, -1, 2}, {3, 22, 0, 21, -1, 2}, {3, 22, 1, 33, -1, 2}, {3, 8, 0, 24, 0, 2},
                {3, 8, 1, 25, -1, 2}, {3, 8, 2, 26, -1, 2}, {3, 8, 3, 27, -1, 2}, {3, 8, 4, 28, -1, 2},
                {3, 8, 5, 29, -1, 2}, {3, 8, 6, 30, -1, 2}, {14, 11}, {18, 3}, {14, 12}, {14, 13}, {14, 14}, {6, 3, 0}},
                {{8, 10}, {3, 3, 0, 15, 0, 2}, {3, 26, 1, 2, -1, 2}, {14, 12}, {18, 15}, {18, 6}},
                {{3, -1, -1, 15, -1, -1}, {3, -1, -1, 2, -1, -1}, {5, -1, -1, 5, -1, -1}},
                {{8, 5}, {11, -1, -1}, {12, -1, -1}, {13, 20, -1}, {18, 14}, {18, 10}, {18, 9}, {18, 4}},
                {{0, 8, 7}, {18, 1}, {18, 11}, {18, 16}, {18, 2}, {18, 15}, {18, 5}},
                {{13, 20, -1}, {18, 14}, {18, 10}, {18, 9}, {18, 4}}, {{18, 1}, {18, 16}, {18, 2}, {18, 5}},
                {{3, -1, -1, 18, -1, -1}},
                {{4, 1, 16, 0, 0, -1}, {4, 2, 16, 0, 0, -1}, {4, 5, 16, 0, 0, -1}, {4, 7, 16, 0, 0, -1},
                {4, 10, 16, 0, 0, -1}, {4, 6, 16, 0, 0, -1}, {4, 4, 3, 0, 0, -1}, {4, 11, 3, 0, 0, -1},
                {4, 18, 3, 0, 0, -1}, {4, 19, 3, 0, 0, -1}, {4, 9, 3, 0, 0, -1}, {4, 20, 3, 0, 0, -1},
                {4, 21, 3, 0, 0, -1}, {4, 22, 3, 0, 0, -1}, {4, 12, 16, 0, 0, -1}, {4, 15, 16, 0, 0, -1},
                {4, 13, 25, 0, 0, -1}, {4, 14, 16, 0, 0, -1}, {4, 16, 7, 0, 0, -1}, {4, 23, 6, 0, 0, -1},
                {4, 24, 8, 0, 0, -1}, {4, 27, 1, 0, 0, -1}, {4, 28, 1, 0, 0, -1}, {4, 29, 1, 0, 0, -1}},
                {{5, 24, 0, 5, 1, 0}}, {{5, 24, 1, 0, 1, 15}, {5, 24, 2, 1, 1, 15}, {5, 24, 3, 2, 1, 15}},
                {{5, 24, 5, 4, 1, 15}, {5, 24, 6, 6, 1, 0}, {5, 24, 8, 8, 1, 7}, {5, 24, 8, 9, 1, 15},
                {5, 24, 7, 7, 1, 0}, {5, 25, 1, 11, 0, 0}, {5, 25, 2, 12, 0, 0}, {5, 25, 3, 13, 0, 7},
                {5, 25, 5, 15, 0, 15}, {5, 25, 6, 16, 0, 15}, {5, 25, 7, 17, 0, 0}, {5, 25, 8, 18, 0, 7},
                {5, 25, 10, 20, 0, 7}, {5, 25, 11, 21, 0, 7}, {5, 25, 12, 22, 0, 15}}, new int[0][],
                {{0, 1, 0}, {0, 0, 1}}, {{3, -1, -1, 14, -1, -1}, {4, 0, -1, -1, -1, -1}}};
        scriptEnabled = true;
        scriptVisible = true;
        scriptDepth = 0;
        // The four action arrays are parallel, with 16 entries each. An action index must stay in
        // 0..15 for all of them, and adding an action means extending all four.
        actionCosts = new int[]{0, 1, 2, 3, 3, 14, 2, 4, 8, 5, 10, 3, 3, 12, 2, 18};
        actionDurations = new int[]{1, 0, 6, 5, 5, 2, 6, 5, 2, 3, 8, 5, 5, 1, 6, 4};
        // In actionStartFrames and actionEndFrames, -1 appears in each array on its own terms:
        // entry 5 has only an end frame, and entries 7 and 15 have only a start frame, so each
        // array needs its own -1 check. Every frame that is set is below that entry's
        // actionDurations value. Where both are set, the end is never before the start; entry 2,
        // for example, starts at 4, ends at 5 and lasts 6.
        actionStartFrames = new int[]{-1, -1, 4, 3, 3, -1, 4, 4, 1, 2, -1, 3, 3, -1, 4, 3};
        actionEndFrames = new int[]{-1, -1, 5, 4, 4, 1, 5, -1, 1, 2, -1, 4, 4, -1, 5, -1};
        // The six values rise strictly from 1 to 15.
        actionLevels = new int[]{1, 3, 4, 10, 12, 15};
        // The 16 rows differ in length. Every row starts with 0, and its last two values are
        // always 1 followed by either 0 or -1.
        commandTable = new int[][]{{0, -1, -1, 106, 107, -1, 28, 3, 4, 5, 6, 1, -1}, {0, -1, -1, 106, -1, 7, -1, 4, 6, 1, 0},
                {0, 6, 12, 10, 11, 1, 0}, {0, 6, 12, 10, 11, 1, 0}, {0, 8, 12, 10, 11, 1, 0},
                {0, -1, 13, 10, 11, 1, -1}, {0, 16, 17, 10, 11, 1, 0}, {0, 3, -1, 77, 18, 16, 1, 0},
                {0, 25, -1, 26, 27, 1, -1}, {0, 28, -1, 29, 30, 31, 32, 34, 35, 36, 37, 40, 41, 42, 1, 0},
                {0, -1, -1, 48, 49, 50, 51, 52, 1, 0}, {0, 42, 44, 10, 11, 1, -1}, {0, 42, 45, 10, 11, 1, -1},
                {0, 63, -1, 64, 66, 68, 69, 70, 71, 73, 1, 0}, {0, 2, 86, 10, 11, 1, 0}, {0, 3, -1, 77, 75, 18, 1, 0}};
        int[][] layoutRows = {{1, 3, 1, 2, 216, 12}, {0, 1, 0, 1, 216, 8}};
        commandRunning = false;
        commandWait = 0;
        commandBuffer = new byte[10];
        commandTarget = -1;
        commandDone = false;
        commandFlags = 0;
        commandLabels = null;
        colIndex = 0;
        itemIndex = 0;
        labelTarget = 0;
        singleByte = new byte[1];
        resourceEof = false;
        musicFlag = false;
        // This negative value cannot equal any non-negative millisecond timestamp.
        lastMemCheck = -1L;
        lastChoice = -1;
        autoAdvance = true;
        lastAdvanceTime = 0L;
        // Both arrays have 30 slots whose inner arrays start as null, so each slot must be filled
        // before it is read.
        frameData2 = new byte[30][];
        frameOffsets = new short[30][];
        // The text layout: per line (100) its end, width and font; per block (10) its ends and widths.
        rowEnds = new int[100];
        lineWidths = new int[100];
        cellKinds = new byte[100];
        // The seven box arrays are parallel, with 10 entries each.
        colEnds = new int[10];
        blockStarts = new int[10];
        blockWidths = new int[10];
        measuredWidths = new int[10];
        blockIds2 = new byte[10];
        blockAlign = new byte[10];
        padTextC = new byte[10];
        intArgs = new int[10];
        bounds = new int[4];
        cursorPos = -1;
        digitBuffer = new byte[10];
        // ASCII codes of '0'-'9' and 'a'-'f'
        digitChars = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        hexValue = 0;
        layerCount = 0;
        numMode = 0;
        layerSprites = new byte[2];
        cacheStamps = new long[230];
        // The cast keeps only the low 32 bits of the millisecond clock, so the seed can be
        // negative and differs from run to run.
        randomSeed = (int) System.currentTimeMillis();
        randomState = new int[4];
        lastRow = new byte[4];
        pointBuf = new int[4];
        eventTable = null;
    }

    private static long lastTime;
    static long currentTime;
    private static boolean hasBlood;
    private static int[] versionDigits = new int[3];
    private static int heldKeys2;

    static int keysPressed;
    static int heldKeys;
    static int keysRepeated;

    private static int lastPressed;
    private static long keyTime1;

    private static int localInputLock;
    private static boolean firstRun = true;

    private static int[] argBuffer = new int[5];
    private static boolean paused4 = false;
    private static boolean paused2 = false;

    static Sprite[] sprites;
    static Sprite[] bulletTypes;
    private static boolean busy3 = false;
    static byte[] mapData;

    public final void drawText(Graphics g, int x, int y, byte fontType, String text, int anchor) {
        byte[] bs;
        try {
            bs = text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default encoding if UTF-8 is unavailable.
            bs = text.getBytes();
        }

        // Font types 2 and 6 use palette 1 of the font sprite, all others palette 0
        if (fontType == 2 || fontType == 6) {
            bulletTypes[1].setPalette(1);
        } else {
            bulletTypes[1].setPalette(0);
        }

        // Drawing errors are swallowed so a bad string cannot abort the frame.
        try {
            drawText(g, bulletTypes, null, bs, 0, bs.length, x, y, anchor);
        } catch (Exception e) {
        }
    }

    public final byte getLanguage() {
        if (GloftGLMH.pendingUrl != null) {
            // "BR" selects language 1; every other value, and no value, gives 0.
            if (GloftGLMH.pendingUrl.equals("BR")) {
                return 1;
            }
            if (GloftGLMH.pendingUrl.equals("SP")) {
                return 0;
            }
        }
        return 0;
    }

    public final void paintFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 432);
    }

    GameScreen(Object dashLevel, Object partKeys) {
        super(dashLevel, partKeys);

        // Every other character of the version string is taken as one digit
        String ver = ((MIDlet) GameMenu.midlet).getAppProperty("MIDlet-Version");
        int n = ver.length();
        for (int i = 0; i < n; i += 2) {
            if (i >> 1 < versionDigits.length) {
                versionDigits[i >> 1] = ver.charAt(i) - '0';
            }
        }

        hasBlood = false;
        String s = ((MIDlet) GameMenu.midlet).getAppProperty("Has_Blood");
        if (s != null) {
            // Blood is enabled only when the property trims to exactly "0"; a missing property
            // leaves it off.
            hasBlood = s.trim().equals("0");
        }

        SellaNia.TimerOverlay.setRenderer(this);
        SellaNia.TimerOverlay.setLineSpacing(12);
    }

    public final void hideNotify() {
        SellaNia.TimerOverlay.resume();
        pause();
    }

    public final void showNotify() {
        super.resume();
    }

    protected final void pause() {
        // Timers are frozen and audio stopped before the base class pauses.
        running2 = true;
        GameScreen.freezeAllTimers();
        SoundPlayer.stopAll(0);

        super.pause();

    }

    protected final void resume() {

        super.resume();

    }

    public static void bindDisplay() {
        // Starts recording and empties the queue; stopRecording keeps the queue so it can still be
        // read.
        paused4 = true;
        menuIndex = 0;
    }

    public static void stopRecording() {
        paused4 = false;
    }

    public static void resetKeyQueue() {
        menuIndex = 0;
    }

    public static int getQueuedKey(int index) {
        // Valid indices are 0 to getKeyQueueSize() - 1.
        return argBuffer[index];
    }

    public static int getKeyQueueSize() {
        return menuIndex;
    }

    protected final void keyPressed(int keyCode) {
        if (localInputLock > 0) {
            return;
        } else {
            // With commandArg 3 presses are ignored, but releases are still handled and queued.
            if (commandArg == 3) {
                return;
            }

            super.keyPressed(keyCode);

            // Remembers the raw code of the last pressed key
            heldKey = keyCode;
            if (abs(keyCode) == -7) {
                heldKeys2 |= 524288;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        if (localInputLock > 0) {
            return;
        } else {
            super.keyReleased(keyCode);

            if (paused4) {
                // While recording, released keys are queued as key bits
                int mappedKeyCode;

                // The key code is made non-negative before matching.
                int key = keyCode;
                if (key < 0) {
                    key = -key;
                }

                switch (key) {
                case -7:
                    mappedKeyCode = 524288;
                    break;

                case -6:
                    mappedKeyCode = 262144;
                    break;

                case -5:
                    mappedKeyCode = 32;
                    break;

                case 1:
                    mappedKeyCode = 2;
                    break;

                case 2:
                    mappedKeyCode = 4;
                    break;

                case 3:
                    mappedKeyCode = 8;
                    break;

                case 4:
                    mappedKeyCode = 16;
                    break;

                case 35: // Hash
                    mappedKeyCode = 131072;
                    break;

                case 42: // Star
                    mappedKeyCode = 65536;
                    break;

                case 48: // Zero
                    mappedKeyCode = 64;
                    break;

                case 49: // One
                    mappedKeyCode = 128;
                    break;

                case 50: // Two
                    mappedKeyCode = 256;
                    break;

                case 51: // Three
                    mappedKeyCode = 512;
                    break;

                case 52: // Four
                    mappedKeyCode = 1024;
                    break;

                case 53: // Five
                    mappedKeyCode = 2048;
                    break;

                case 54: // Six
                    mappedKeyCode = 4096;
                    break;

                case 55: // Seven
                    mappedKeyCode = 8192;
                    break;

                case 56: // Eight
                    mappedKeyCode = 16384;
                    break;

                case 57: // Nine
                    mappedKeyCode = 32768;
                    break;

                default:
                    mappedKeyCode = 0;
                    break;
                }

                // The queue holds at most five entries; further releases are dropped until
                // resetKeyQueue or bindDisplay sets the count back to zero. Unmapped keys are
                // still queued, as 0.
                if (menuIndex < argBuffer.length) {
                    argBuffer[menuIndex] = mappedKeyCode;
                    ++menuIndex;
                }
            }

            if (abs(keyCode) == -7) {
                heldKeys2 &= -524289;
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (localInputLock > 0) {
            return;
        } else {
            super.keyRepeated(keyCode);
        }
    }

    static void setInputLock(int i) {
        // Clearing all key state here means a key held while the lock is set cannot fire once
        // input is unlocked.
        localInputLock = i;
        keysPressed = 0;
        keysRepeated = 0;
        heldKeys = 0;
        cursorX = 0;
        lastPressed = 0;
        heldKeys2 = 0;
        GameCanvas.resetInput();
    }

    static boolean isFirstRun() {
        return firstRun;
    }

    static void clearFirstRun() {
        firstRun = false;
    }

    static boolean isKeyHeld(int key, int idx) {
        boolean ok = false;
        // Any nonzero lock blocks this check, while the key handlers only block on a positive
        // lock.
        if (localInputLock != 0) {
            return false;
        } else {
            long ts = System.currentTimeMillis();

            if (lastPressed != 0 && (lastPressed & 2080) != 0) {
                for (int cnt = 1; cnt < 20 && !ok; ++cnt) {
                    // Mask 2080 is bits 5 and 11 (32 | 2048), the queue codes for keys 5 and Five,
                    // so the loop only tests those two bits. Either one held counts only within
                    // 300 ms of keyTime1.
                    if ((2080 & (1 << cnt)) != 0) {
                        ok = GameCanvas.isPressed(cnt)
                                && ts - keyTime1 <= 300L;
                    }
                }
            }
            return ok;
        }
    }
    private static long frameTime2;
    static long frameTime;
    private static int[] offsets = new int[3];
    static int inputFlags;
    static int cursorX4;
    static int cameraRow;
    static int cursorIndex;
    private static long deadlineTime;
    private static int actionCooldown;
    private static boolean running2 = true;
    private static boolean dirty;
    public static int pointerX;
    private static int pointerY;
    static int levelIndex;
    private static boolean altPose;
    private static boolean dirty2;
    private static boolean dirty3;
    static int bonusPoints;
    static int defaultFlags;
    private static boolean ready;
    private static boolean dirty4;
    private static int animTick;
    private static boolean active;
    private static Graphics screenGraphics;
    static int screenState;
    static int subState;
    static int mode;
    private static boolean loaded;
    private static int activeCount;
    private static boolean ready2;
    static Sprite2[] widgets;
    private static short[] keyHistory = new short[10];
    private static int bossPhase;
    private static int ammoCount;
    private static boolean cutscene;
    private static int costTotal;
    private static int frameCounter;
    private static int mapRows;
    private static int backupPending;
    private static int backupCount;
    private static int menuIndex2;
    private static int[] clipRect = new int[8];
    static boolean gameOver;
    private static boolean busy;
    private static int accumulator;
    private static int lastEffectId = -1;
    private static Entity[] effects3;
    private static int[] tileIndexes;
   // per slot: [0] state (0 free, 1 initialising, 2 focused, 4 in background), [1] mode, [18] cache slot
    private static int[][] actionTable;
    private static int activeSlot = -1;
    private static int difficulty;
    private static int screenShake;
    private static int bufferSize;
    private static int pageCount;
    private static int lastUpdate2;
    private static int eventState;
    private static boolean boardReady;
    private static int hudStyle;
    static byte[] scriptBytes;
    private static short[] levelCodes;
    private static byte[] unitFlags;
    private static int hitCount;
    static Entity[] armorList;
    static Entity[] accessoryList;
    static Entity[] crates;
    private static byte[][][] animData;
    private static int[][] mapHeights;
    static int blockIndex2;
    private static int bgmVolume;
    private static short[] animFrames;
    private static boolean cameraLocked;
    private static Entity activeChunk;
    private static int cursorX3;
    private static int cursorY2;
    static int cameraMode;
    private static int[][] menuItemRects;
    private static int choiceIndex;
    static Entity cursorEntity;
    private static boolean busy2;
    private static boolean failed;
    private static boolean flagG;
    static int counterE;
    static int counterF;
    static int counterG;
    private static short[][] chunkTable;
    private static boolean fileOpen;
    static int flagI;
    private static Image backgroundImage;
    private static Graphics backBuffer2;
    private static short[] bgTileIds;
    private static boolean pendingRestart;
    private static int cursorY3;
    private static boolean netReady;
    private static boolean resetRequested;

    /**
     * Runs one frame in a fixed order: timing, key and touch input, the state update for
     * screenState, then drawing and audio. Input must come first because both later passes read
     * inputFlags and cursorX4 from this frame.
     */
    final void render() {
        // Clamp the frame delta and turn it into 76 ms animation steps
        long now = System.currentTimeMillis();
        frameTime = now - frameTime2;
        // The delta is clamped to 166 ms so a long stall yields at most two steps, plus one more
        // from the carried remainder. For example, a remainder of 70 plus 166 gives 236, which is
        // 3 steps with 8 ms carried over.
        if (frameTime > 166L) frameTime = 166L;
        frameTime2 = now;
        Sprite2.accumulated += (int) frameTime;
        // The step count is per frame. Only the sub-76 ms remainder carries into the next frame.
        Sprite2.steps = 0;
        while (Sprite2.accumulated >= 76) {
            Sprite2.accumulated -= 76;
            ++Sprite2.steps;
        }
        // Bits 1 to 19 map to key indexes 1 to 19, and bit 0 is never set. cursorX4 holds keys
        // that are down and inputFlags holds keys newly pressed this frame.
        cursorX4 = 0;
        inputFlags = 0;
        for (int i = 1; i < 20; i++) {
            if (GameCanvas.isHeld(i)) {
                cursorX4 |= 1 << i;
            }
            if (!GameCanvas.isPressed(i)) continue;
            inputFlags |= 1 << i;
        }
        // keysRepeated: the same key pressed again within 300 ms; cameraRow: a key held longer than 300 ms
        if ((cursorX4 |= inputFlags | heldKeys2) != 0) {
            long now2 = System.currentTimeMillis();
            // This compares against the previous press (cursorIndex, deadlineTime), so it must run
            // before they are overwritten below. Otherwise every press would be compared with
            // itself and count as a repeat.
            if (inputFlags != 0 && (inputFlags & cursorIndex) != 0 && now2 - deadlineTime <= 300L) {
                keysRepeated = inputFlags;
            } else {
                keysRepeated = 0;
            }
            if (inputFlags != 0) {
                deadlineTime = now2;
                cursorIndex = inputFlags;
            }
            // Hold time is measured from the last new press, so cameraRow stays 0 for the first
            // 300 ms a key is down.
            if ((cursorX4 & cursorIndex) != 0 && now2 - deadlineTime > 300L) {
                cameraRow = cursorX4;
            } else {
                cameraRow = 0;
            }
        } else {
            keysRepeated = 0;
            cameraRow = 0;
        }
        if (actionCooldown > 0) --actionCooldown;
        if (GameCanvas.firstReleased() != -1) {
            running2 = true;
        }
        Sprite.setGraphics(screenGraphics = GameCanvas.graphics);
        // A coordinate of -1000 means no pointer reading. In that case paused2 keeps its previous
        // value. The bounds are exclusive: x 135 to 239, y 408 to 431.
        if (pointerX > 134 && pointerY > 407 && pointerX < 240 && pointerY < 432) {
            paused2 = true;
        } else if (pointerX != -1000 && pointerY != -1000) {
            paused2 = false;
        }
        if (pointerX != -1000 || pointerY != -1000) {
            if (pointerX > 134 && pointerY > 407 && pointerX < 240 && pointerY < 432) {
                paused2 = true;
            } else if (pointerX != -1000 && pointerY != -1000) {
                paused2 = false;
            }
        }
        // Only one touch action fires per frame, and each action leaves through break touch.
        // lifeCount and levelIndex are tested here as a second x/y pair against the same screen
        // bounds as pointerX and pointerY.
        touch: {
            // Touch buttons are ignored on screen 4 while commandCount is one of the listed
            // values.
            if (screenState != 4 || commandCount != 2 && commandCount != 3 && commandCount != 4 && commandCount != 5 && commandCount != 6 && commandCount != 8 && commandCount != 14 && commandCount != 11 && commandCount != 12) {
                if (screenState == 777) {
                    if (lifeCount > 0 && levelIndex > 407 && lifeCount < 108 && levelIndex < 432) {
                        keyPressed(-6);
                        break touch;
                    }
                    if (lifeCount > 134 && levelIndex > 407 && lifeCount < 240 && levelIndex < 432) {
                        keyPressed(-7);
                        break touch;
                    }
                }
                if (screenState == 7) {
                    if (pointerX > 190 && pointerY > 10 && pointerX < 240 && pointerY < 42) {
                        altPose = true;
                        break touch;
                    }
                    if (pointerX != -1000 && pointerY != -1000) {
                        altPose = false;
                    }
                    // Timers are frozen before the screen change so they do not run on during it.
                    if (lifeCount > 190 && levelIndex > 10 && lifeCount < 240 && levelIndex < 42) {
                        freezeAllTimers();
                        loadScreen(1, true, -1);
                        break touch;
                    }
                } else if (lifeCount > 0 && levelIndex > 402 && lifeCount < 60 && levelIndex < 432 && screenState != 4) {
                    keyPressed(-6);
                }
                if (lifeCount > 180 && levelIndex > 402 && lifeCount < 240 && levelIndex < 432) {
                    if (screenState == 7 && subState != 1) {
                        Entity.resetCooldown(player);
                        resetPointer();
                    } else {
                        keyPressed(-7);
                    }
                }
            }
        }
        switch (screenState) {
        case 0:
            RadialMenu.setListener(this);
            RadialMenu.disableBuiltInDraw(false);
            RadialMenu.setLayout(60, 372, 8, 0.0, 45.0);
            RadialMenu.addItem(200, 332, 60, 55, true);
            RadialMenu.addItem(150, 392, 60, 55, true);
            resetPointer();
            break;
        case 2: 
            handleTap();
            resetPointer();
            break;
        case 3: 
            handleTap();
            resetPointer();
            break;
        case 4: {
            // Clearing inputFlags keeps the menu logic below from acting on keys during commandArg
            // 3. The break skips resetPointer, so the pointer position is kept for a later frame.
            if (commandArg == 3) {
                inputFlags = 0;
                break;
            }
            if (commandCount == 10) {
                if (pointerX > 28 && pointerX < 212 && pointerY > 130 && pointerY < 161) {
                    difficulty = 0;
                    keyPressed(-6);
                    commandArg = 2;
                    loaded = true;
                } else if (pointerX > 28 && pointerX < 212 && pointerY > 190 && pointerY < 221) {
                    difficulty = 1;
                    keyPressed(-6);
                    commandArg = 2;
                    loaded = true;
                }
                // One slot per button, holding its left x. Each button is 35 wide and sits at y 71
                // to 104. A bufferSize above 3 leaves the extra slots at 0, and 0 gives no
                // buttons.
                int[] tmp = new int[bufferSize];
                if (tmp.length == 1) {
                    tmp[0] = 25;
                } else if (tmp.length == 2) {
                    tmp[0] = 25;
                    if ((Entity.flags & 8) != 0) {
                        tmp[1] = 180;
                    } else {
                        tmp[1] = 100;
                    }
                } else if (tmp.length == 3) {
                    tmp[0] = 25;
                    tmp[1] = 100;
                    tmp[2] = 180;
                }
                for (int i = 0; i < tmp.length; ++i) {
                    if (pointerX <= tmp[i] || pointerX >= tmp[i] + 35 || pointerY <= 70 || pointerY >= 105) continue;
                    // The first tap on a button only selects it. Tapping the already selected
                    // button activates it.
                    if (commandFlags != i) {
                        commandFlags = i;
                        loaded = true;
                        continue;
                    }
                    keyPressed(-6);
                    loaded = true;
                }
                resetPointer();
                break;
            }
            // Top edge of each list row; the last entry is the bottom edge of the list
            int[] rowTops;
            // Rows are 48 high. The extra last entry is the list bottom raised by 10. For example,
            // firstTop 100 with three rows gives edges 100, 148, 196 and 234, so the last row is
            // 38 high. Without the extra entry for commandCount 7, one row fewer is tappable.
            if (commandCount == 7 && !isListExtended()) {
                rowTops = new int[getSelectedValue(commandStack)];
            } else if (commandCount == 0) {
                rowTops = new int[commandLabels.length + 1];
            } else {
                rowTops = new int[getSelectedValue(commandStack) + 1];
            }
            int firstTop = getElemY(commandStack, actionDurations[commandCount]);
            for (int i = 0; i < rowTops.length; i++) {
                if (i == rowTops.length - 1) {
                    rowTops[i] = firstTop + i * 48 - 10;
                } else {
                    rowTops[i] = firstTop + i * 48;
                }
            }
            int row = 0;
            while (row < rowTops.length - 1) {
                if (pointerX < 210 && pointerX > 30 && pointerY > rowTops[row] && pointerY < rowTops[row + 1]) {
                    // commandFlags is the absolute entry, offset by colIndex, while itemIndex is
                    // the row on screen.
                    commandFlags = row + colIndex;
                    itemIndex = row;
                    loaded = true;
                    ready = true;
                    dirty4 = true;
                    if (dirty2) {
                        keyPressed(53);
                    }
                    break;
                }
                ++row;
            }
            if (commandCount == 0 || commandCount == 1 || commandCount == 9 || commandCount == 13) {
                // The tap strips at x 101 to 137 send key codes 50 and 56 (MIDP's KEY_NUM2 and
                // KEY_NUM8).
                if (pointerX > 100 && pointerX < 138) {
                    if (pointerY > 40 && pointerY < 70) {
                        keyPressed(50);
                        resetPointer();
                        break;
                    }
                    if (pointerY > 402 && pointerY < 432) {
                        keyPressed(56);
                    }
                }
            }
            resetPointer();
            break;
        }
        case 7: 
            if (subState == 1 || subState == 2) {
                handleTap();
            }
            if (cursorEntity != null && cursorEntity.kind == 15 && blockIndex2 == 0 && subState == 0 && Entity.state != 10) {
                handleTap();
                resetPointer();
                break;
            }
            if (Entity.state == 10) {
                // This runs every frame while the entity state is 10, so defaultFlags grows by 80
                // per frame.
                defaultFlags += 80;
            }
            // In the listed entity states a tap does not turn the player. A tap exactly at x equal
            // to bonusPoints leaves the facing unchanged.
            if (pointerX > 0 && Entity.state != 21 && Entity.state != 0 && Entity.state != 12 && Entity.state != 15 && Entity.state != 22 && Entity.state != 9 && Entity.state != 10) {
                if (pointerX < bonusPoints) {
                    Entity.facing = 1032;
                } else if (pointerX > bonusPoints) {
                    Entity.facing = 4112;
                }
            }
            resetPointer();
            break;
        case 10: 
            if (subState == 0) {
                if (lifeCount > 0 && lifeCount < 40 && levelIndex > 100 && levelIndex < 150) {
                    keyPressed(52);
                } else if (lifeCount > 200 && lifeCount < 432 && levelIndex > 100 && levelIndex < 150) {
                    keyPressed(54);
                }
            }
            resetPointer();
            break;
        case 15: 
            handleTap();
            resetPointer();
            break;
        case 16: 
            handleTap();
            resetPointer();
            break;
        case 20: 
            handleTap();
            resetPointer();
            break;
        default:
            resetPointer();
            break;
        }
        // ready2 is consumed once here. The input lock is lifted before the per-screen follow-up
        // runs.
        if (ready2) {
            ready2 = false;
            setInputLock(0);
            loaded = true;
            switch (screenState) {
            case 4: {
                if (subState == 0) {
                    updateMusicState();
                }
                int page = -1;
                if (commandCount == 10 && difficulty == 2) {
                    page = pageCount;
                }
                if (page >= 0) {
                    initIntro();
                    pageCount = page;
                    // Pages 0 to 4 read tileLayers[10][46 + pageCount], so that layer needs at
                    // least 51 rows. Later pages set difficulty 0 instead.
                    if (page <= 4) {
                        bulletTypes[0].setPalette(0);
                        showPopup(0, tileLayers[10][46 + pageCount][3], tileLayers[10][46 + pageCount][4], tileLayers[10][46 + pageCount][1], tileLayers[10][46 + pageCount][2], tileLayers[10][46 + pageCount][5], true, false);
                    } else {
                        setDifficulty(0);
                    }
                }
                loadScreen(commandCount, false, -1);
                break;
            }
            case 7: 
                loadScreen(1, true, -1);
                break;
            case 10: 
                break;
            default: 
                updateMusicState();
                thawAllTimers();
                break;
            }
        }
        switch (screenState) {
        case 0: {
            clearCache();
            pushScreen(1, 1);
            break;
        }
        case 1: {
            switch (subState) {
                case 1: {
                    sprites = new Sprite[60];
                    bulletTypes = new Sprite[2];
                    widgets = new Sprite2[34];
                    // The old background image and its Graphics are dropped and collected before
                    // the new image is created. This way the two are never held at once.
                    if (backgroundImage != null) {
                        backgroundImage = null;
                        backBuffer2 = null;
                        System.gc();
                    }
                    clockOffset = 240;
                    clockDrift = 432;
                    clockSync = -1;
                    clockState = -1;
                    backBuffer2 = (backgroundImage = Image.createImage(256, 448)).getGraphics();
                    clearOverlay(0xFFFFFF);
                    initTracker();
                    initStatTable();
                    loadSettings();
                    readRecord();
                    backupBuf = loadRecord(5);
                    loadHeader();
                    restoreBackup();
                    actionTable = new int[10][21];
                    activeSlot = -1;
                    for (int i = 0; i < 10; i++) {
                        actionTable[i][0] = 0;
                    }
                    widgets[8] = new Sprite2(null, 0, 0, null);
                    effects3 = new Entity[17];
                    tileIndexes = new int[13];
                    // -1 marks an empty tile slot.
                    for (int i = 0; i < 13; i++) {
                        tileIndexes[i] = -1;
                    }
                    for (int i = 0; i < 17; i++) {
                        effects3[i] = new Entity(-1, 0, 0, null, new int[31]);
                    }
                    cameraMode = 0;
                    // Only indexes 0, 1, 2, 3, 4, 8, 11 and 13 are allocated. The other entries
                    // stay null.
                    menuItemRects = new int[14][];
                    menuItemRects[0] = new int[2];
                    menuItemRects[1] = new int[1];
                    menuItemRects[2] = new int[2];
                    menuItemRects[3] = new int[6];
                    menuItemRects[8] = new int[1];
                    menuItemRects[4] = new int[4];
                    menuItemRects[11] = new int[7];
                    menuItemRects[13] = new int[3];
                    pixelBuffer = Sprite.pixels;
                    choiceIndex = 0;
                    scriptBytes = new byte[15];
                    levelCodes = new short[15];
                    unitFlags = new byte[11];
                    if (dirty) {
                        for (int i = 0; i < commandQueue[3].length; i++) {
                            if (commandQueue[3][i][0] == 3 && (commandQueue[3][i][3] == 35 || commandQueue[3][i][3] == 24)) {
                                commandQueue[3][i][4]++;
                            }
                        }
                    }
                    detectPlatform();
                    initSoundTables();
                    startSequence(0, false);
                    pushScreen(screenState, 2);
                    break;
                }
                case 2: {
                    // runScript always runs at least once. The loop ends on the first result with
                    // bit 0 set.
                    for (int i = 0; (i & 1) == 0; i = runScript()) {}
                    widgets[0].setPosition(0, 0);
                    break;
                }
                case 3: {
                    clearOverlay(0xFFFFFF);
                    widgets[0].paint(backBuffer2);
                    pushScreen(screenState, 4);
                    widgets[0].update();
                    break;
                }
                case 4: {
                    startSequence(1, false);
                    for (int i = 0; (i & 1) == 0; i = runScript()) {}
                    clearOverlay(0);
                    drawTextBlock(backBuffer2, bulletTypes, null, 4, 0, 0, 15, 0, 210, 432, 0, 3);
                    sprites[0].paintFrame(backBuffer2, 18, 0, 0, 0);
                    pushScreen(screenState, 5);
                    break;
                }
                case 5: {
                    System.currentTimeMillis();
                    startSequence(2, false);
                    for (int i = 0; (i & 1) == 0; i = runScript()) {}
                    System.currentTimeMillis();
                    startSequence(3, true);
                    break;
                }
                default:
                    break;
            }
            break;
        }
        case 2: {
            resourceEof = GloftGLMH.started;
            netReady = GloftGLMH.started;
            long start = System.currentTimeMillis();
            int elapsed = 0;
            // runScript runs until a result has any of its low 3 bits set or 1 s has passed. Time
            // is checked only after each call, so one slow call can overrun the budget.
            for (int result = 0; (result & 7) == 0 && elapsed < 1000; result = runScript(), elapsed = (int) (System.currentTimeMillis() - start)) {}
            break;
        }
        case 3: {
            switch (subState) {
                case 0: {
                    resourceEof = GloftGLMH.started;
                    netReady = GloftGLMH.started;
                    drawTitle();
                    pushScreen(3, 1);
                    break;
                }
                case 1: {
                    // Any new key press leaves the title. sprites[15] is released after the screen
                    // change.
                    if (inputFlags != 0) {
                        clearOverlay(0);
                        loadScreen(0, true, -1);
                        if (sprites[15] != null) {
                            sprites[15].release();
                            sprites[15] = null;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            break;
        }
        case 4: {
            if (commandCount == 8) {
                Entity.updatePlayer(player);
            }
            SellaNia.TimerOverlay.resume();
            if (commandStack != -1) {
                updateScreen(commandStack);
            }
            // commandArg runs the menu: 0 moves to 1 on the next frame, 1 reads navigation, 2
            // executes the chosen command, and 3 waits for animTick to reach 6.
            switch (commandArg) {
            case 0: {
                commandArg = 1;
                break;
            }
            case 1: {
                int[] nav = commandTable[commandCount];
                if (commandStack != -1) {
                    widgets[18].update();
                    widgets[23].update();
                    widgets[29].update();
                }
                // On commandCount 10, difficulty 2 is forced back to 0. The two other key groups
                // toggle between 0 and 1 with wraparound.
                if (commandCount == 10 && difficulty == 2) {
                    setDifficulty(0);
                } else if (commandCount == 10 && (inputFlags & 0x102) != 0) {
                    if (difficulty != 0) {
                        setDifficulty(0);
                    } else if (difficulty == 0) {
                        loaded = true;
                        setDifficulty(1);
                    }
                } else if (commandCount == 10 && (inputFlags & 0x4004) != 0) {
                    if (difficulty != 1) {
                        setDifficulty(1);
                    } else if (difficulty == 1) {
                        loaded = true;
                        setDifficulty(0);
                    }
                } else if ((inputFlags & 0x102) != 0) {
                    loaded = true;
                    stepSelection(-1);
                } else if ((inputFlags & 0x4004) != 0) {
                    loaded = true;
                    stepSelection(1);
                } else if ((inputFlags & 0x40000) != 0) {
                    // The last two entries of a commandTable row are the commands for the 0x40000
                    // and 0x80000 keys. A value of -1 means no command.
                    if (nav[nav.length - 2] > -1) {
                        handleOptionsAction(nav[nav.length - 2]);
                    }
                } else if ((inputFlags & 0x80000) != 0) {
                    if (nav[nav.length - 1] > -1) {
                        handleOptionsAction(nav[nav.length - 1]);
                    }
                } else if (!active && (inputFlags & 0x820) == 0) {
                    if ((inputFlags & 0x408) != 0) {
                        if (!toggleSoundMenu() && isExitSelected()) {
                            toggleVibration();
                        }
                    } else if ((inputFlags & 0x1010) != 0 && !toggleSoundMenu() && isExitSelected()) {
                        toggleVibration();
                    }
                } else {
                    active = false;
                    if (!toggleSoundMenu()) {
                        if (isExitSelected()) {
                            toggleVibration();
                        } else {
                            commandArg = 2;
                        }
                    }
                }
                // This tests cursorX4 (keys held), not just new presses, so a held confirm key on
                // commandCount 10 executes again each frame.
                if (commandCount == 10 && (difficulty == 0 || difficulty == 1) && ((cursorX4 & 0x820) != 0 || (cursorX4 & 0x40000) != 0)) {
                    commandArg = 2;
                } else {
                    touchTimer(rowCount);
                }
                break;
            }
            case 2: {
                // commandFlags indexes commandLabels, and that value indexes the row of
                // commandTable. Both must be in range here.
                int cmd = commandTable[commandCount][commandLabels[commandFlags]];
                switch (commandCount) {
                case 0:
                case 1:
                case 7: {
                    switch (cmd) {
                    case 1: {
                        loaded = true;
                        break;
                    }
                    case 3: {
                        pushScreen(777, 0);
                        break;
                    }
                    case 4: {
                        enterStage(0);
                        break;
                    }
                    case 5: {
                        enterStage(1);
                        break;
                    }
                    case 6: {
                        switch (commandCount) {
                        case 0: {
                            loadScreen(2, true, -1);
                            break;
                        }
                        case 1: {
                            loadScreen(3, true, -1);
                            break;
                        }
                        default:
                            break;
                        }
                        loaded = true;
                        break;
                    }
                    case 7: {
                        SellaNia.TimerOverlay.pause();
                        updateMusicState();
                        if (commandCount == 1) {
                            renderMap();
                        }
                        popScreen();
                        if (screenState == 12) {
                            initContext(player.slot, 1, 0);
                            gameOver = true;
                            renderWorld();
                            Entity.draw(backBuffer2);
                        }
                        setInputLock(1);
                        break;
                    }
                    case 8: {
                        if (commandCount == 1) {
                            loadScreen(4, true, -1);
                        }
                        loaded = true;
                        break;
                    }
                    case 9: {
                        setScreen(1);
                        break;
                    }
                    case 16: {
                        loadScreen(6, true, -1);
                        break;
                    }
                    case 28: {
                        loadScreen(9, true, -1);
                        break;
                    }
                    case 46: {
                        loadScreen(10, true, -1);
                        loaded = true;
                        break;
                    }
                    case 79: {
                        enterStage(2);
                        break;
                    }
                    case 106: {
                        commandDone = true;
                        pushScreen(99, 0);
                        break;
                    }
                    case 107: {
                        blockIndex2 = 0;
                        cursorY3 = 0;
                        setScreen(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 2:
                case 3: {
                    switch (cmd) {
                    case 10: {
                        pushScreen(99, 0);
                        break;
                    }
                    case 11: {
                        handleOptionsAction(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 4: {
                    switch (cmd) {
                    case 10: {
                        exitGame(0);
                        break;
                    }
                    case 11: {
                        handleOptionsAction(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 5: {
                    switch (cmd) {
                    case 10: {
                        resourceEof = true;
                        netReady = true;
                        break;
                    }
                    case 11: {
                        resourceEof = false;
                        netReady = false;
                        break;
                    }
                    default:
                        break;
                    }
                    drawTitle();
                    pushScreen(3, 1);
                    break;
                }
                case 6: {
                    switch (cmd) {
                    case 10: {
                        flagBytes[0] = 0;
                        resetRequested = true;
                        resetState();
                        break;
                    }
                    default:
                        break;
                    }
                    handleOptionsAction(0);
                    break;
                }
                case 8: {
                    switch (cmd) {
                    case 26: {
                        popScreen();
                        Entity.setState(6, player);
                        clearOverlay(0);
                        break;
                    }
                    case 27: {
                        popScreen();
                        Entity.setState(7, player);
                        clearOverlay(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 9: {
                    // Command ids map to blocks from 29 upward: 29 is block 0 and 31 is block 2.
                    // State is backed up and settings saved before the screen change.
                    blockIndex2 = cmd - 29;
                    cursorY3 = 0;
                    resetSlotOwners();
                    fileOpen = false;
                    backupState();
                    saveSettings(true);
                    setScreen(2);
                    break;
                }
                case 10: {
                    int type = difficulty == 0 ? 0 : 1;
                    // The purchase amount is in 14-bit fixed point: each started 300 ms of hold
                    // time adds 163840, which is 10 progress units after the >> 14 below. For
                    // example, 650 ms gives (2 + 1) * 163840 = 491520, or 30 units. The cap of
                    // 3276800 (200 units) is reached from 5700 ms on.
                    screenShake = (getElapsed(rowCount) / 300 + 1) * 163840;
                    if (screenShake > 3276800) {
                        screenShake = 3276800;
                    }
                    if (!isComplete(commandIndex - 3, type)) {
                        int deficit;
                        // A positive deficit smaller than the amount caps the amount, so the bar
                        // is never pushed past full. A deficit of 0 leaves the amount unchanged.
                        if ((deficit = getRemaining(commandIndex - 3, type)) < screenShake && deficit > 0) {
                            screenShake = deficit;
                        }
                        // Progress is applied only when Entity.addVelocity returns false.
                        // Otherwise only Entity.tick runs.
                        if (!Entity.addVelocity(player, 1, -screenShake)) {
                            int weapon = commandIndex - 3;
                            int amount = screenShake;
                            // A full progress bar moves to the next sub level, or to the next level after the last one
                            if (getRemaining(weapon, type) == 0) {
                                if (getStatTwo(weapon, type) == getStatOne(weapon, type)) {
                                    g_chargeLevels[weapon][type] = (short) (getStatOne(weapon, type) + 1);
                                    setStatTwo(weapon, type, (short) 0);
                                    setStatThree(weapon, type, (short) 0);
                                } else {
                                    setStatTwo(weapon, type, (short) (getStatTwo(weapon, type) + 1));
                                    setStatThree(weapon, type, (short) 0);
                                }
                            }
                            setStatThree(weapon, type, (short) (getStatThree(weapon, type) + (amount >> 14)));
                        }
                        Entity.tick(player, 1);
                    } else {
                        new StringBuffer().append("EQUIPMENT_Update weapon already reached MAX level weapon:").append(commandIndex - 3).append(" type:").append(type).toString();
                    }
                    // Returning to state 1 keeps the list open after a purchase.
                    commandArg = 1;
                    break;
                }
                case 11: {
                    switch (cmd) {
                    case 10: {
                        setMenuIndex(13);
                        break;
                    }
                    case 11: {
                        setMenuIndex(bgmVolume);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 12: {
                    switch (cmd) {
                    case 10: {
                        Entity.refresh();
                        setMenuIndex(bgmVolume);
                        break;
                    }
                    case 11: {
                        renderMap();
                        popScreen();
                        setInputLock(1);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 13: {
                    // This is set first so every toggle below leaves the menu in its navigation
                    // state.
                    commandArg = 1;
                    switch (cmd) {
                    case 64: 
                    case 65: {
                        if (flagBytes[2] == 2) {
                            flagBytes[2] = 0;
                        } else {
                            flagBytes[2] = 2;
                        }
                        // Each flag flips between 0 and 2, and the table entry becomes the even id
                        // when the flag is 2 and the next id when it is 0. For example, 64 means 2
                        // and 65 means 0.
                        commandTable[commandCount][commandIndex] = 64 + (flagBytes[2] == 2 ? 0 : 1);
                        loaded = true;
                        break;
                    }
                    case 66: 
                    case 67: {
                        if (flagBytes[3] == 2) {
                            flagBytes[3] = 0;
                        } else {
                            flagBytes[3] = 2;
                        }
                        commandTable[commandCount][commandIndex] = 66 + (flagBytes[3] == 2 ? 0 : 1);
                        loaded = true;
                        break;
                    }
                    case 68: {
                        flagBytes[5] = 2;
                        break;
                    }
                    case 69: {
                        flagBytes[4] = 2;
                        Entity.unlockAll();
                        break;
                    }
                    case 70: {
                        flagBytes[6] = 2;
                        // 15 matches the maximum paired with counterF and counterE on the status
                        // screen below.
                        counterF = 15;
                        counterE = 15;
                        Entity.unlock(8);
                        Entity.unlock(7);
                        Entity.unlock(9);
                        Entity.refresh();
                        break;
                    }
                    case 71: 
                    case 72: {
                        if (flagBytes[0] == 2) {
                            flagBytes[0] = 0;
                        } else {
                            flagBytes[0] = 2;
                        }
                        commandTable[commandCount][commandIndex] = 71 + (flagBytes[0] == 2 ? 0 : 1);
                        loaded = true;
                        break;
                    }
                    case 73: 
                    case 74: {
                        if (flagBytes[1] == 2) {
                            flagBytes[1] = 0;
                        } else {
                            flagBytes[1] = 2;
                        }
                        commandTable[commandCount][commandIndex] = 73 + (flagBytes[1] == 2 ? 0 : 1);
                        loaded = true;
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 14: {
                    switch (cmd) {
                    case 10: {
                        resetState();
                        SoundPlayer.reset();
                        blockIndex2 = 0;
                        cursorY3 = 0;
                        setScreen(0);
                        break;
                    }
                    case 11: {
                        handleOptionsAction(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 15: {
                    switch (cmd) {
                    case 10: {
                        resetState();
                        SoundPlayer.reset();
                        blockIndex2 = 0;
                        cursorY3 = 0;
                        setScreen(0);
                        break;
                    }
                    case 11: {
                        handleOptionsAction(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 3: {
                if (animTick >= 6) {
                    animTick = 0;
                    if (commandCount != 7 && commandCount != 15) {
                        commandArg = 2;
                    } else {
                        active = true;
                        commandArg = 1;
                    }
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 5: {
            loadLevelData(blockIndex2);
            updateCamera();
            // null and -1 mark no chunk and no cursor cell until the level is used.
            activeChunk = null;
            cursorX3 = -1;
            cursorY2 = -1;
            break;
        }
        case 6: {
            buildLayout();
            break;
        }
        case 7: {
            SellaNia.TimerOverlay.pause();
            // Play takes keys again: the lock set as a menu or panel closed on its key (the pause
            // menu's resume) ends with it.
            if (localInputLock > 0) {
                setInputLock(0);
            }
            updateWorld(false);
            break;
        }
        case 10: {
            int savedFlags = inputFlags;
            // 0x40000 is treated as 0x820 only while this screen handles input. inputFlags is
            // restored from savedFlags at the end of the case.
            if ((inputFlags & 0x40000) != 0) {
                inputFlags |= 0x820;
            }
            switch (subState) {
            case 0: {
                updateScreen(11);
                // The 0x820 or 0x1010 bits step lastUpdate2 forward, and 0x408 steps it back. Both
                // wrap within 0 to eventState: with eventState 3, forward goes 0, 1, 2, 3, 0 and
                // back from 0 goes to 3.
                if ((inputFlags & 0x820) == 0 && (inputFlags & 0x1010) == 0) {
                    if ((inputFlags & 0x408) != 0) {
                        if (lastUpdate2 > 0) {
                            --lastUpdate2;
                        } else {
                            lastUpdate2 = eventState;
                        }
                        hudStyle = 0;
                    } else {
                        if ((inputFlags & 0x1010) == 0) {
                            break;
                        }
                        if (boardReady) {
                            if (eventState > lastUpdate2) {
                                ++lastUpdate2;
                            } else {
                                lastUpdate2 = 0;
                            }
                            hudStyle = 0;
                        } else {
                            ++hudStyle;
                        }
                    }
                } else {
                    if (eventState > lastUpdate2) {
                        ++lastUpdate2;
                    } else {
                        lastUpdate2 = 0;
                    }
                    hudStyle = 0;
                }
                loaded = true;
                break;
            }
            case 1: {
                updateScroll(true);
                break;
            }
            case 2: {
                updateScreen(13);
                break;
            }
            default:
                break;
            }
            // && binds tighter than ||. 0x80000 always leaves, while 0x20000 leaves only in
            // subState 0 with commandCount 1.
            if ((inputFlags & 0x80000) != 0 || (inputFlags & 0x20000) != 0 && subState == 0 && commandCount == 1) {
                switch (commandCount) {
                case 1: {
                    renderWorld();
                    break;
                }
                default:
                    break;
                }
                handleOptionsAction(0);
            }
            inputFlags = savedFlags;
            break;
        }
        case 11: {
            switch (subState) {
            case 0: {
                if (updateScroll(false)) {
                    pushScreen(screenState, 1);
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 12: {
            Entity.updatePlayer(player);
            break;
        }
        case 13: {
            pushScreen(99, 0);
            break;
        }
        case 15: {
            updateScreen(15);
            if ((inputFlags & 0x40820) != 0) {
                switch (hitCount) {
                case 0: {
                    clearOverlay(0);
                    setMenuIndex(bgmVolume);
                    break;
                }
                case 1: {
                    clearOverlay(0);
                    setMenuIndex(bgmVolume);
                    break;
                }
                case 2: {
                    clearOverlay(0);
                    setMenuIndex(13);
                    break;
                }
                default:
                    break;
                }
            }
            break;
        }
        case 16: {
            saveProgress();
            break;
        }
        case 17: {
            updatePhase();
            break;
        }
        case 33: {
            // Two 100 ms sleeps delay the quit by about 200 ms. An interruption is ignored and the
            // quit still runs.
            try {
                Thread.sleep(100L);
                Thread.sleep(100L);
            } catch (Exception ignored) {}
            GameMenu.instance.quit();
            break;
        }
        // This only arms the exit. The quit happens on the next frame in state 33.
        case 99: {
            if (commandDone) {
                GloftGLMH.ready = true;
            }
            screenState = 33;
            break;
        }
        case 777: {
            SellaNia.TimerOverlay.drawMenuPanel(GameCanvas.graphics, 0, 0, 240, 432, 144, 288, 0, 0, true, false);
            // 0x40820 confirms the quit and 0x80000 returns to screen 0.
            if ((inputFlags & 0x40820) != 0) {
                commandDone = true;
                pushScreen(99, 0);
                break;
            }
            if ((inputFlags & 0x80000) != 0) {
                loadScreen(0, true, -1);
            }
            break;
        }
        default:
            break;
        }
        // activeCount advances by animation steps, not by frames, so blinking keeps pace with real
        // time.
        activeCount += Sprite2.steps;
        Graphics cG = screenGraphics;
        switch (screenState) {
        case 0: {
            cG.setColor(0);
            cG.fillRect(0, 0, 240, 432);
            clearOverlay(0xFFFFFF);
            break;
        }
        case 1: {
            cG.setColor(0);
            cG.fillRect(0, 0, 240, 432);
            break;
        }
        case 2: {
            drawOverlay(cG);
            if (pendingRestart) {
                drawHeader(cG);
                break;
            }
            if (musicFlag) {
                if (getVisibility(16, 2) != 0) {
                    drawGlow(cG);
                }
                // activeCount counts 76 ms steps, so the element is shown for 2 steps and hidden
                // for 2, about 152 ms each.
                if (activeCount % 4 < 2) {
                    drawElement(cG, 16, 4, 1, 3);
                }
            }
            break;
        }
        case 3: {
            // Screen 3 draws only in subState 1.
            if (screenState == 3 && subState != 1) break;
            drawOverlay(cG);
            if (activeCount % 4 < 2) {
                drawElement(cG, 9, 1, 1, 1);
            }
            drawElement(cG, 9, 2, 4, 3);
            break;
        }
        case 4: {
            switch (commandArg) {
            case 0: {
                drawList(cG, true);
                drawOverlay(cG);
                break;
            }
            case 1: 
            case 2: {
                drawScreen(cG, commandStack, true, -1);
                drawList(cG, true);
                break;
            }
            case 3: {
                drawList(cG, true);
                drawScreen(cG, commandStack, true, -1);
                drawOverlay(cG);
                break;
            }
            default:
                break;
            }
            if (commandCount == 8) {
                if (screenState != 4) {
                    drawOverlay(cG);
                }
                Entity.draw(cG);
            }
            break;
        }
        case 5: 
        case 6: {
            drawOverlay(cG);
            break;
        }
        case 7: {
            drawGameScreen(cG);
            break;
        }
        case 10: {
            drawOverlay(cG);
            if (loaded) {
                loaded = false;
            }
            switch (subState) {
            case 0: {
                drawScreenFiltered(cG, 11, false, -1, -1);
                drawElement(cG, 11, 5, 2, 1);
                // boardReady is read by the next frame's input handling for this screen, so it
                // always reflects the previous draw.
                boardReady = drawElementAt(cG, 11, 7, null, 0, 2, 22 + lastUpdate2, 0, 0, -1, hudStyle);
                drawElement(cG, 11, 6, 2, 3 + lastUpdate2);
                setTimeSlot(0, lastUpdate2 + 1);
                setTimeSlot(1, eventState + 1);
                drawElement(cG, 11, 8, 2, 2);
                break;
            }
            case 1: {
                drawHud(cG);
                break;
            }
            case 2: {
                drawScreenFiltered(cG, 13, false, -1, -1);
                if ((Entity.flags & 0x100) != 0) {
                    drawScreenFiltered(cG, 13, false, -1, 0);
                }
                if ((Entity.flags & 0x80) != 0 && blockIndex2 != 0) {
                    drawScreenFiltered(cG, 13, false, -1, 1);
                }
                if ((Entity.flags & 0x200) != 0) {
                    drawScreenFiltered(cG, 13, false, -1, 2);
                }
                // Each setTimeSlot pair is set just before the drawElement that follows it. Moving
                // these lines changes which values that element is drawn with.
                drawElement(cG, 13, 1, 0, 79);
                setTimeSlot(0, counterG);
                setTimeSlot(1, 5);
                drawElement(cG, 13, 10, 0, 80);
                setTimeSlot(0, counterF);
                setTimeSlot(1, 15);
                drawElement(cG, 13, 11, 0, 81);
                setTimeSlot(0, counterE);
                setTimeSlot(1, 15);
                drawElement(cG, 13, 12, 0, 82);
                if ((Entity.flags & 0x100) != 0) {
                    drawElement(cG, 13, 13, 0, 83);
                }
                if ((Entity.flags & 0x80) != 0 && blockIndex2 != 0) {
                    drawElement(cG, 13, 14, 0, 84);
                }
                if ((Entity.flags & 0x200) != 0) {
                    drawElement(cG, 13, 15, 0, 85);
                }
                break;
            }
            default:
                break;
            }
            drawIcon(cG, 0, 8, 0, 0);
            bulletTypes[1].setPalette(1);
            drawTextBlock(cG, bulletTypes, null, 2, 0, 1, 178, 400, 58, 32, 0, 3);
            break;
        }
        case 11: {
            // Screen 11 repaints only when loaded is set, then clears it.
            if (loaded) {
                drawOverlay(cG);
                switch (subState) {
                case 0: {
                    drawHud(cG);
                    break;
                }
                default:
                    break;
                }
                loaded = false;
            }
            break;
        }
        case 12: {
            pushScreen(99, 0);
            break;
        }
        case 13: {
            drawOverlay(cG);
            break;
        }
        case 15: {
            drawOverlay(cG);
            drawGlow(cG);
            drawOverlay(cG);
            drawGlow(cG);
            drawScreen(cG, 15, false, -1);
            setTimeSlot(0, getCounter(0));
            drawElement(cG, 15, 14, 0, 92);
            if (activeCount % 4 < 2) {
                drawElement(cG, 15, 33, 1, 3);
            }
            break;
        }
        case 16: {
            drawOverlay(cG);
            switch (subState) {
            case 1: {
                if (activeCount % 4 < 2) {
                    drawElement(cG, 16, 4, 1, 3);
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 17: {
            drawOverlay(cG);
            paintPhase(cG);
            break;
        }
        default:
            break;
        }
        // Audio is updated once per frame, after all drawing.
        updateAudio();
    }

    private static long prevTime;
    static int dragOffsetX;
    static int dragOffsetY;
    private static boolean firstFrame = true;
    private static boolean needsRedraw;
    private static int screenTimer;
    // Ring of the last 10 screens, each packed as screenState | subState << 8.
    private static short[] screenHistory = new short[10];
    private static int historyIndex = 0;
    static int selectedItem;
    private static int scrollOffset = 0;
    private static boolean firstLoad = true;
    private static int overlayMode = 0;
    static Entity[] props;
    private static short[][][] mapLayers;
    private static byte[] mapSettings;
    static int lastProgress;
    private static byte[] levelData;
    private static boolean loadPending;
    private static boolean savePending;
    private static boolean exitPending;
    private static boolean resumePending;
    private static int cursorMode;
    static int tickCount;
    private static Graphics offscreenGraphics;
    private static int menuResult;
    private static int layerDetail;

    public final void drawCenter(Graphics graphics, int value, int x, int y) {
        try {
            sprites[17].paintFrame(graphics, 14, x, y, 0);
            if (value >= 0) {
                // Frame 14 is drawn underneath and frame 15 on top; a negative value skips the
                // middle layer. Value 2 draws frame 18.
                sprites[17].paintFrame(graphics, value + 15 + 1, x, y, 0);
            }
            sprites[17].paintFrame(graphics, 15, x, y, 0);
        } catch (Throwable ignored) {
        }

    }

    public final void drawItem(Graphics graphics, int icon, boolean active, int x, int y) {
        int frame = -1;
        switch(icon) {
            case 0:
                frame = active ? 24 : 25;
                break;
            case 1:
                // Bits 0 to 4 of 0x1f admit Entity.kind 0 to 4; Java takes the shift count mod 32.
                if (overlayMode == 0 && subState != 2 && (0x1f & 1 << Entity.stage) != 0) {
                    frame = active ? 27 : 26;
                }
        }

        if (frame != -1) {
            try {
                sprites[17].paintFrame(graphics, frame, x, y, 0);
            } catch (Throwable ignored) {
            }

        }
    }

    /**
     * Buttons 0 to 9 map to key codes 48 to 57 in a fixed, non-sequential order; other buttons and
     * sources are ignored.
     */
    public final void onEvent(int source, int button) {
        switch(source) {
            case 1:
            case 2:
                switch(button) {
                    case 0:
                        keyPressed(51);
                        return;
                    case 1:
                        keyPressed(50);
                        return;
                    case 2:
                        keyPressed(49);
                        return;
                    case 3:
                        keyPressed(52);
                        return;
                    case 4:
                        keyPressed(55);
                        return;
                    case 5:
                        keyPressed(56);
                        return;
                    case 6:
                        keyPressed(57);
                        return;
                    case 7:
                        keyPressed(54);
                        return;
                    case 8:
                        keyPressed(53);
                        return;
                    case 9:
                        keyPressed(48);
                }
            default:
        }
    }

    protected final void pointerPressed(int x, int y) {
        if (screenState == 7) {
            RadialMenu.onPress(x, y);
        }

        pointerX = x;
        pointerY = y;
        lifeCount = -1000;
        levelIndex = -1000;
        dirty2 = false;
    }

    protected final void pointerReleased(int x, int y) {
        paused2 = false;
        altPose = false;
        lifeCount = x;
        levelIndex = y;
        if (screenState == 7) {
            RadialMenu.clearSelection();
        }

        GameCanvas.onPointerUp();
        if (screenState == 4) {
            dragOffsetX = 0;
            dragOffsetY = 0;
            int[] rowTops;
            // One more top than rows, so rowTops[itemIndex + 1] is the bottom edge of the
            // selected row.
            if (commandCount == 0) {
                rowTops = new int[commandLabels.length + 1];
            } else {
                rowTops = new int[getSelectedValue(commandStack) + 1];
            }

            int firstRowY = getElemY(commandStack, actionDurations[commandCount]);

            for (int i = 0; i < rowTops.length; ++i) {
                // Rows are 48 px tall; with firstRowY 100, row 1 spans y 148 to 196.
                rowTops[i] = firstRowY + i * 48;
            }

            // A tap on the selected row keeps the selection; anywhere else leaves the menu.
            if (x <= 210 && x >= 30 && rowTops[itemIndex + 1] >= y && y >= rowTops[itemIndex]) {
                dirty3 = false;
                ready = false;
            } else {
                dirty3 = true;
                ready = false;
                dirty4 = false;
                menuResult = 1;
            }

            // dirty4 is cleared on the leave-menu path, so result 3 only follows a tap on the
            // selected row.
            if (dirty4 && !dirty3) {
                dirty4 = false;
                ready = false;
                menuResult = 3;
            }
        }

        // -1000 marks the pointer as off screen.
        pointerX = -1000;
        pointerY = -1000;
        // Releases whatever key the press synthesized, then clears it to the -256 "none" value.
        keyReleased(heldKey);
        heldKey = -256;
        needsRedraw = true;
        dirty2 = true;
    }

    protected final void pointerDragged(int x, int y) {
        if (screenState == 7) {
            RadialMenu.onDrag(x, y);
        }

        // A drag is handled as a fresh press at the new position.
        this.pointerPressed(x, y);
    }

    private static void resetPointer() {
        pointerX = -1000;
        pointerY = -1000;
        lifeCount = -1000;
        levelIndex = -1000;
    }

    private void handleTap() {
        if (pointerX > 0 && pointerX < 240 && pointerY > 0 && pointerY < 412) {
            this.keyPressed(53);
        }

    }

    private static void popScreen() {
        // Reads the current slot before stepping back; the byte cast and 0xff mask keep only the
        // low 8 bits, so screen and sub values above 255 do not survive the round trip.
        screenState = (byte) screenHistory[historyIndex] & 0xff;
        subState = (byte) (screenHistory[historyIndex] >>> 8) & 0xff;
        if (historyIndex > 0) {
            historyIndex--;
            return;
        }
        // Stepping back from slot 0 wraps to slot 9; after more than 10 pushes the oldest entries
        // have been overwritten.
        historyIndex = 9;
    }

    static void pushScreen(int screen, int sub) {
        // Entering screen 7 with sub 5 or 2 freezes all props; switching from sub 5 or 2 to any
        // other sub of screen 7 thaws them.
        if (screen == 7) {
            if (sub != 5 && sub != 2) {
                if (sub != 5 && subState == 5 || sub != 2 && subState == 2) {
                    Entity.thawAll(props);
                }
            } else {
                Entity.freezeAll(props);
            }
        }
        // The index advances before the write, so it always points at the newest saved screen,
        // which is what popScreen reads first.
        if (historyIndex >= 9) {
            historyIndex = 0;
        } else {
            historyIndex++;
        }
        screenHistory[historyIndex] = (short) (screenState | subState << 8);
        screenState = screen;
        subState = sub;
        needsRedraw = true;
        screenTimer = 0;
    }

    static void setSubState(int sub) {
        // Pushes a history entry even when only the sub changes.
        pushScreen(screenState, sub);
    }

    private static void drawTitle() {
        drawGraphItem(GameCanvas.graphics, 9, 0, 0, 0, true);
        drawGraphItem(GameCanvas.graphics, 9, 3, 0, 0, true);
        sprites[15].paintFrame(backBuffer2, 0, 120, 216, 0);
        playClip(5, 1);
    }

    // Level start (script op 18/1): the loading screen's layout 16 goes into the back buffer,
    // under the level name and the key prompt that op 18/16 and screen 2 draw on it.
    private static void stepPhase() {
        clearOverlay(0);
        drawScreen(backBuffer2, 16, false, -1);
    }

    // Back from a level (script 4, which loads the title picture again): the title shows as
    // after the sound question; the script's next step starts its music.
    private static void showStatusBar() {
        drawTitle();
        pushScreen(3, 1);
    }

    private static void resetMenu() {
        loadScreen(0, true, -1);
    }

    static void setScreen(int target) {
        int prevProgress = 5;
        pushScreen(5, 0);
        lastProgress = target;
        if (target == 2) {
            fileOpen = false;
            target = 0;
            lastProgress = 0;
            // Target 2 resets all state except cursorMode, then continues as target 0.
            int prevCursor = cursorMode;
            resetState();
            cursorMode = prevCursor;
        }
        if (target == 1) {
            loadHeader();
        }
        Entity.refresh();
    }

    private static void drawMap() {
        beginMapPass();
        applyMapClip();
        // Entries 6 and 7 of the map settings scale the camera position in percent.
        byte scaleX = chunkHeader[6];
        byte scaleY = chunkHeader[7];
        // Camera coordinates carry 14 fraction bits; cameraX2 100 << 14 at scale 50 gives x 50.
        int x = (cameraX2 >> 14) * scaleX / 100;
        int y = (cameraY >> 14) * scaleY / 100;
        int savedDetail = layerDetail;
        // Scaled (parallax) layers draw at detail 1 at most; the saved level is restored
        // afterwards.
        if (layerDetail > 1 && (scaleX != 100 || scaleY != 100)) {
            layerDetail = 1;
        }
        drawScrolled(mapLayers, sprites, x, y);
        layerDetail = savedDetail;
        endMapPass();
    }
   private static int overlayTimer = 0;
   private static int transitionLevel = 0;
    private static boolean overlayActive = false;
    private static int fadeMode = -1;
   private static boolean fadeTransition = false;
   private static int transitionMax = 0;
   private static int spawnCounter = -1;
    static boolean soundEnabled = true;
   private static int[] battleArgs = new int[8];
   private static int[] channelStates = new int[4];
    private static int[] elemIndex = new int[20];
   private static Sprite2[][] uiWindowT;
   private static short[][] bigImage;
   private static int actionState;
    private static int choiceCount;
    private static int choiceIndex2;
   static int cursorIndex2;
   private static int powerDirection;
   private static int powerStep;
   static Entity[] bossSprites;
   static Entity[] enemies2;
    static Entity[] bulletSprites;
   private static Entity[] boardSprites;
   static Entity[] enemies3;
    static Entity[] effects2;
    static Entity[] animSlots;
   private static Entity[] beacons;
   static Entity[] activeEntities;
   static Entity[] barriers;
    private static Entity[] cursorSprites;
    private static Entity[] exitEntities;
   private static byte[] chunkHeader;
   static int enemyCount2;
   static int objectCount;
   static int entityCount;
   private static int drawOpCount;
   private static Entity[] targets;
   private static int clearOpCount;
   private static int frameOpCount;
   static int cameraMode2;
   static int cameraX2;
   static byte[] scriptCode;
   static int scriptPos;
   private static int pendingOrder;
   private static int pendingOrderId;
   private static Sprite2[][] buttonGrid;
   private static int aliveCount;
   private static int buttonPress;
   private static int chapterCount;
   private static byte[][] cellFlags;
   private static short[][] cellHeights;
   private static byte[] assignments;
   private static int assignmentCount;
   private static int bonusZero;
   private static int bonusOne;
   static boolean changed;
   private static short[][] hurtBoxes;
   private static short[][] attackBoxes;
   private static int[] chargeState;
   private static int chargePhase;
   private static Entity[] activeObjects;
    /**
     * Bit 1 enables movement between chunks, bit 2 restarts the script when it ends, bit 4 keeps
     * updateTracks from running the entry, and bit 8 overrides bit 4.
     */
   private static int[] entityFlags;
   private static int[] entityIndex;

   /**
    * Advances one frame of the world. skipInput suppresses only the interact and stage-entry input
    * at the end.
    */
   private static void updateWorld(boolean skipInput) {
      updateTracks();
      chapterCount = 0;
      // SubStates 5 and 2 skip the bulk entity update and run their own reduced update in the
      // switch below.
      if (subState != 5 && subState != 2) {
         player.update();
         for (int i = 0; i < armorList.length; i++) {
            armorList[i].update();
         }
         for (int i = 0; i < accessoryList.length; i++) {
            accessoryList[i].update();
         }
         Entity.beginFrame();
         for (int i = 0; i < effects2.length; i++) {
            effects2[i].update();
         }
         for (int i = 0; i < animSlots.length; i++) {
            animSlots[i].update();
         }
         for (int i = 0; i < enemies.length; i++) {
            enemies[i].update();
         }
         for (int i = 0; i < bullets.length; i++) {
            bullets[i].update();
         }
         for (int i = 0; i < projectiles.length; i++) {
            projectiles[i].update();
         }
         for (int i = 0; i < enemies2.length; i++) {
            enemies2[i].update();
         }
         for (int i = 0; i < bulletSprites.length; i++) {
            bulletSprites[i].update();
         }
         for (int i = 0; i < boardSprites.length; i++) {
            boardSprites[i].update();
         }
         for (int i = 0; i < cursorSprites.length; i++) {
            cursorSprites[i].update();
         }

         // Particle emitters: each active row owns 150 particle slots; the
         // per-emitter budget shrinks when more than 1000 particles are alive.
         aliveCount = 0;
         buttonPress = 150;
         int active = 0;
         for (int row = 0; row < buttonStates.length; row++) {
            if (buttonStates[row][4] == 1) {
               int k = row;
               if (row >= 0 && k < buttonStates.length) {
                  short[] b = hurtBoxes[buttonStates[k][5]];
                  // Row k owns slots k*150 to k*150+149, so row 2 uses slots 300 to 449. The
                  // counted span is the smaller of 150 and b[8].
                  int start = k * 150;
                  short limit = 150;
                  if (150 > b[8]) {
                     limit = b[8];
                  }
                  int end = start + limit;
                  for (int p = start; p < end; p++) {
                     if (buttonRects[p][6] > 0) {
                        aliveCount++;
                     }
                  }
               }
               active++;
            }
         }
         if (aliveCount > 1000 && active > 0) {
            // Each active emitter holds at most 150 live slots, so more than 1000 alive means at
            // least 7 are active and the budget is at most 142. For example, 1050 alive across 8
            // emitters gives 125 per emitter.
            buttonPress = 1000 / active;
         }

         aliveCount = 0;
         for (int row = 0; row < buttonStates.length; row++) {
            if (buttonStates[row][4] == 1) {
               int k = row;
               int step = (int) frameTime;
               if (k >= 0 && k < buttonStates.length) {
                  short[] b = hurtBoxes[buttonStates[k][5]];
                  int start = k * 150;

                  if (buttonStates[k][3] > 0) {
                     buttonStates[k][3] -= step;
                     if (buttonStates[k][3] < 0) {
                        buttonStates[k][3] = 0;
                     }
                  }
                  boolean destroyed = false;
                  // This pass steps only the first buttonPress slots of the row, not the b[8]
                  // limit used when counting, so under load the tail slots of each row stay
                  // frozen.
                  int end = start + buttonPress;
                  for (int j = start; j < end; j++) {
                     int[] loc;
                     // Slots with exactly zero life are still stepped once more and count toward
                     // aliveCount and destroyed.
                     if ((loc = buttonRects[j])[6] >= 0) {
                        loc[6] -= step;
                        loc[0] += loc[2] * step;
                        loc[1] += loc[3] * step;
                        loc[3] += b[2] * step / 1000;
                        // Horizontal drag pulls column 2 toward zero by b[3] per 1000 time units
                        // and clamps so it never changes sign.
                        if (loc[2] > 0) {
                           loc[2] -= b[3] * step / 1000;
                           if (loc[2] < 0) {
                              loc[2] = 0;
                           }
                        } else if (loc[2] < 0) {
                           loc[2] += b[3] * step / 1000;
                           if (loc[2] > 0) {
                              loc[2] = 0;
                           }
                        }
                        // The per-frame pushes in columns 4 and 5 are added without scaling by
                        // step, unlike the terms above.
                        loc[3] += loc[5];
                        loc[2] += loc[4];
                        aliveCount++;
                        destroyed = true;
                     }
                  }
                  if (buttonStates[k][3] != 0) {
                     // Column 2 accumulates time, and a burst is emitted each time it reaches
                     // b[7], then restarts from zero.
                     buttonStates[k][2] += step;
                     if (buttonStates[k][2] >= b[7]) {
                        buttonStates[k][2] = 0;
                        // Emit a burst of new particles into free slots
                        int emitter = k;
                        if (k >= 0 && emitter < buttonStates.length) {
                           short[] cfg = hurtBoxes[buttonStates[emitter][5]];
                           short[] c = attackBoxes[buttonStates[emitter][5]];
                           int base = emitter * 150;
                           int bt = cfg[6];
                           short limit = 150;
                           if (150 > cfg[8]) {
                              limit = cfg[8];
                           }
                           int burstEnd = base + limit;
                           for (int p = base; p < burstEnd; p++) {
                              int[] loc;
                              (loc = buttonRects[p])[7] = c[1];
                              if (loc[6] <= 0) {
                                 int cx = buttonStates[emitter][0];
                                 int cy = buttonStates[emitter][1];
                                 if (buttonStates[emitter][9] > 0) {
                                    int rx = nextRandom() % buttonStates[emitter][9];
                                    int mux = buttonStates[emitter][6];
                                    int muy = buttonStates[emitter][7];
                                    int muz = buttonStates[emitter][8];
                                    // Operator precedence makes this cy += ((muy * -rx / mux) +
                                    // muz) << 14, so the whole offset is converted to 14-bit fixed
                                    // point; mux must be nonzero.
                                    cy += muy * -rx / mux + muz << 14;
                                    cx = (rx << 14) + buttonStates[emitter][0];
                                 }
                                 // cfg[1], c[3] and the frame count used below must be nonzero, or
                                 // the remainder and division throw ArithmeticException.
                                 int angle = buttonStates[emitter][10] + nextRandom() % cfg[1];
                                 int speed = c[4];
                                 if (c[5] > 0) {
                                    speed += nextRandom() % c[5];
                                 }
                                 loc[0] = cx;
                                 loc[1] = cy;
                                 loc[2] = (cfg[4] * sin(angle) << 6) / 1000;
                                 // sin(90 - angle) serves as the cosine, with angles in degrees.
                                 // Columns 4 and 5 are speed percent of this initial velocity.
                                 loc[3] = (cfg[4] * sin(90 - angle) << 6) / 1000;
                                 loc[4] = speed * loc[2] / 100;
                                 loc[5] = speed * loc[3] / 100;
                                 loc[6] = c[2] + nextRandom() % c[3];
                                 loc[8] = 0;
                                 loc[9] = loc[6] / buttonGrid[c[0]][loc[7]].frame;
                                 // At most cfg[6] dead slots are refilled per burst. A cfg[6] of
                                 // zero or less still spawns exactly one, because the
                                 // pre-decrement is tested only after a spawn.
                                 if (--bt <= 0) {
                                    break;
                                 }
                              }
                           }
                        }
                     }
                  } else if (!destroyed) {
                     buttonStates[k][4] = 0;
                     if (buttonSprite[k] != null) {
                        switch (buttonSprite[k].type) {
                           case 18:
                              Entity.releaseEmitter(buttonSprite[k], k);
                              break;
                           case 301:
                              Entity.finishEmitter(buttonSprite[k]);
                              break;
                           default:
                              break;
                        }
                     }
                     buttonSprite[k] = null;
                     beacons[k].stats[0] = -1;
                  }
               }
            }
         }

         aliveCount = 0;
         for (int row = 0; row < crates.length; row++) {
            crates[row].update();
         }
         if (mode == 0) {
            // Mode 0 steps the jumpOps group, and mode 2 steps the mounted player.
            Entity.updateGroup(jumpOps, entityCount);
         } else if (mode == 2) {
            Entity.updateMounted(player);
         }
         for (int row = 0; row < activeEntities.length; row++) {
            activeEntities[row].update();
         }
         Entity.endFrame();
      }

      switch (subState) {
         case 0:
            for (int i = 0; i < clearOpCount; i++) {
               clearOps[i].update();
            }
            for (int i = 0; i < exitEntities.length; i++) {
               exitEntities[i].update();
            }
            // The highlighted entity is current only while effects update and is cleared right
            // after.
            setCurrentEntity(Entity.highlighted);
            Entity.updateEffects(player, effectList, objectCount);
            setCurrentEntity((Entity) null);
            break;
         case 1: {
            if (!runScriptStep()) {
               boolean ok = false;
               if (accumulator > 0 && (inputFlags & 0x80000) != 0 && soundEnabled) {
                  // Fast-forward the script until a stop command or completion
                  failed = true;
                  int scriptCommand;
                  do {
                     scriptCommand = scriptCode[scriptPos] & 0xFF;
                     ok = runScriptStep();
                  } while (scriptCommand != 177 && scriptCommand != 183 && !ok);
                  failed = false;
               }
               // The pending animation below is applied only on a frame where the script step
               // returned true.
               if (!ok) {
                  break;
               }
            }
            // The pending animation applies only if the cursor entity still plays pendingOrderId.
            // Both values are reset to -1 on every pass.
            if (cursorEntity != null && (cursorEntity.type == 1 || cursorEntity.type == 3) && pendingOrder > -1
                  && cursorEntity.sprite.animation == pendingOrderId) {
               cursorEntity.sprite.setAnimation(pendingOrder);
            }
            pendingOrder = -1;
            pendingOrderId = -1;

            int i;
            if (cursorEntity != null && (cursorEntity.type == 1 || cursorEntity.type == 3)
                  && (i = cursorEntity.stats[16]) > -1 && (entityFlags[i] & 0x4) != 0) {
               entityFlags[i] &= ~0x4;
               Entity ent;
               if (entityIndex[i] != -1 && ((ent = activeObjects[entityIndex[i]]).type == 1 || ent.type == 3)) {
                  Sprite2 s = ent.sprite;
                  int originalFlag1 = entityFlags[i];
                  // -65536 is 0xFFFF0000. The loop finds its lowest set bit (16), so the animation
                  // is the upper 16 bits of the flags. For example, 0x00050004 becomes 0x00050000
                  // after clearing bit 2, and shifting gives animation 5.
                  int flag = -65536;
                  int shift1;
                  for (shift1 = 0; shift1 < 32 && (flag & 1 << shift1) == 0; shift1++) {
                  }
                  s.setAnimation((originalFlag1 & flag) >> shift1);
               }
            }
            break;
         }
         case 2:
            player.update();
            for (int i = 0; i < crates.length; i++) {
               crates[i].update();
            }
            Entity.updateEffects(player, effectList, objectCount);
            break;
         case 4:
            for (int i = 0; i < clearOpCount; i++) {
               if (clearOps[i].type == 5) {
                  clearOps[i].update();
               }
            }
            switch (chargePhase) {
               case 0: {
                  if (chargeState[11] == 0) {
                     boolean d = mode == 1;
                     int a = (int) frameTime;
                     boolean atLimit = false;
                     if (d) {
                        // chargeState[3] is 14-bit fixed point: 819200 is 50.0, 1638400 is 100.0,
                        // and 3768320 is a rate of 230.0 per 1000 units of frameTime.
                        chargeState[3] -= a * 3768320 / 1000;
                        if (chargeState[3] <= 819200) {
                           chargeState[3] = 819200;
                           atLimit = true;
                        }
                     } else {
                        chargeState[3] += a * 3768320 / 1000;
                        if (chargeState[3] >= 1638400) {
                           chargeState[3] = 1638400;
                           atLimit = true;
                        }
                     }
                     // Zone height is chargeState[1] plus chargeState[2] percent of the charge.
                     // For example, 100 + 40 * 75 / 100 = 130.
                     int p = chargeState[3] >> 14;
                     p = chargeState[2] * p / 100;
                     p = chargeState[1] + p;
                     setZone(0, 0, mapLayers[0].length << 4, p, 1, -1, false);
                     if (d) {
                        if (atLimit) {
                           chargeState[6] = chargeState[5];
                        } else {
                           // Maps the charge range 50..100 to 100..0 percent. At 75.0 the ratio is
                           // 50, so chargeState[6] lies halfway between 1638400 and
                           // chargeState[5].
                           int ratio = 100 - (chargeState[3] - 819200 >> 14) * 100 / 50;
                           chargeState[6] = 1638400 + ratio * (chargeState[5] - 1638400) / 100;
                        }
                     } else if (atLimit) {
                        chargeState[6] = 1638400;
                     } else {
                        int ratio = 100 - (chargeState[3] - 819200 >> 14) * 100 / 50;
                        chargeState[6] = 1638400 + ratio * (chargeState[5] - 1638400) / 100;
                     }
                     boolean atDst = false;
                     if (d) {
                        player.sprite.y -= a * 2785280 / 1000;
                        if (player.sprite.y <= chargeState[0]) {
                           player.sprite.y = chargeState[0];
                           atDst = true;
                        }
                     } else {
                        player.sprite.y += a * 2785280 / 1000;
                        if (player.sprite.y >= chargeState[0]) {
                           player.sprite.y = chargeState[0];
                           atDst = true;
                           if (player.sprite.animation == 13) {
                              Entity.setAnimation(player, 17, -1);
                           }
                        }
                     }
                     if (d && player.sprite.animation == 0 && player.sprite.isFinished()) {
                        Entity.setAnimation(player, 4, -1);
                     }
                     // Mounting completes only when the charge limit and the target height are
                     // both reached, which can happen on different frames.
                     if (atDst && atLimit) {
                        Entity.setMounted(player, d);
                        mode = d ? 2 : 0;
                        if (d) {
                           Entity.setControlFlags(4112);
                           // 262144 is 16 << 14, one 16-unit tile in the tile math used for
                           // targeting.
                           player.sprite.y += 262144;
                           Entity.setActive(player, false);
                        } else {
                           shiftCounters();
                           clearZone();
                           focusOn(player);
                           Entity.setControlFlags(16388);
                           Entity.attachCamera(0, player);
                           widgets[5].setAnimation(24);
                        }
                        pushScreen(screenState, 0);
                        resetScroll();
                     }
                     break;
                  }
                  int p = mode == 3 ? 1 : 0;
                  int a = (int) frameTime;
                  boolean atLimit = false;
                  if (p != 0) {
                     chargeState[3] -= a * 3768320 / 1000;
                     if (chargeState[3] <= 0) {
                        chargeState[3] = 0;
                        atLimit = true;
                     }
                  } else {
                     chargeState[3] += a * 3768320 / 1000;
                     if (chargeState[3] >= 1638400) {
                        chargeState[3] = 1638400;
                        atLimit = true;
                     }
                  }
                  if (p != 0 && atLimit) {
                     moveToEntity(player, 300, 0, 0);
                  }
                  boolean atDst = false;
                  if (p != 0) {
                     atDst = player.sprite.isFinished();
                  } else {
                     player.sprite.y += a * 2785280 / 1000;
                     if (player.sprite.y >= chargeState[0]) {
                        player.sprite.y = chargeState[0];
                        if (player.sprite.animation == 13) {
                           Entity.setAnimation(player, 55, 0);
                           Sprite2 s = player.sprite;
                           s.setAnimation(55);
                           s.timer = 0;
                           s.direction = -1;
                           if (s.direction == 1) {
                              s.frame = s.sprite.getFrameCount(s.animation) - 1;
                           } else {
                              s.frame = 0;
                              s.endFrame = s.sprite.getFrameCount(s.animation) - 1;
                           }
                           // Playback stops one frame before the last, which the animation 55
                           // check below waits for.
                           player.sprite.endFrame--;
                        } else if (player.sprite.animation == 55 && player.sprite.isFinished()) {
                           atDst = true;
                           Entity.setControlFlags(4112);
                           Entity.setActive(player, false);
                           player.sprite.y = chargeState[0];
                           Entity.setAnimation(player, 53, -1);
                           setCameraMode(4);
                        }
                     }
                  }
                  if (atDst && atLimit) {
                     if (p != 0) {
                        shiftCounters();
                        mode = 0;
                        pushScreen(screenState, 0);
                        Entity.setControlFlags(16388);
                        Entity.attachCamera(0, player);
                        // p is nonzero in this branch, so setMounted receives false here and true
                        // in the else branch.
                        Entity.setMounted(player, p == 0);
                        player.sprite.y -= Entity.mountHeight << 14;
                     } else {
                        mode = 2;
                        chargePhase = 1;
                        Entity.setMounted(player, p == 0);
                        setCameraMode(4);
                     }
                     resetScroll();
                  }
                  break;
               }
               case 1:
                  // Input bits 0x102 and 0x4004 are checked independently, so both can act in the
                  // same frame.
                  if ((inputFlags & 0x102) != 0) {
                     if (mode == 2) {
                        mode = 3;
                        chargeState[3] = 1638400;
                     }
                     Entity.setAnimation(player, 55, -1);
                     chargePhase = 0;
                  }
                  if ((inputFlags & 0x4004) != 0) {
                     Entity.dismount(player);
                     cancelAction();
                  }
                  break;
               case 2: {
                  int p = (int) frameTime;
                  boolean atDst = false;
                  player.sprite.y -= p * 2785280 / 1000;
                  if (player.sprite.y <= chargeState[0]) {
                     player.sprite.y = chargeState[0];
                     atDst = true;
                  }
                  if (player.sprite.animation == 0 && player.sprite.isFinished()) {
                     Entity.setAnimation(player, 4, -1);
                  }
                  if (atDst) {
                     Entity.setControlFlags(4112);
                     player.sprite.y += 262144;
                     Entity.setActive(player, false);
                     Entity.setAnimation(player, 53, -1);
                     chargePhase = 1;
                     setCameraMode(4);
                  }
                  break;
               }
               case 3:
                  if (cameraMode2 == 4) {
                     Entity.setAnimation(player, 13, -1);
                     chargePhase = 0;
                  }
                  break;
               default:
                  break;
            }
            break;
         case 5:
            if (mode == 0) {
               Entity.updateGroup(jumpOps, entityCount);
            } else if (mode == 2) {
               Entity.updateMounted(player);
            }
            player.update();
            for (int i = 0; i < clearOpCount; i++) {
               if (clearOps[i].type == 5 && Entity.isOnScreen(clearOps[i])) {
                  clearOps[i].update();
               }
            }
            for (int i = 0; i < enemies.length; i++) {
               if (enemies[i].type == 302) {
                  enemies[i].sprite.update();
               }
            }
            if (barriers != null) {
               for (int i = 0; i < barriers.length; i++) {
                  barriers[i].update();
               }
            }
            setCurrentEntity(Entity.highlighted);
            Entity.updateEffects(player, effectList, objectCount);
            setCurrentEntity((Entity) null);
            pushScreen(screenState, 0);
            break;
         default:
            break;
      }

      // Barriers and effects update here only on frames where the bulk update above also ran.
      if (screenState == 7 && subState != 5 && subState != 2) {
         if (barriers != null) {
            for (int i = 0; i < barriers.length; i++) {
               barriers[i].update();
            }
         }
         if (effects != null) {
            for (int i = 0; i < effects.length; i++) {
               effects[i].update();
            }
         }
      }

      // Release pending cache slots whose tiles can be reused
      if (screenState == 7) {
         int cnt = assignmentCount;
         // Records are four bytes: row, column, amount, cache image, with -1 in the first byte
         // marking an empty record. cnt ends the scan once every live record has been visited.
         for (int a = 0; a < assignments.length && cnt > 0; a += 4) {
            if (assignments[a] != -1) {
               int wImage = assignments[a + 3] & 0xFF;
               int k = assignments[a] & 0xFF;
               int bb = assignments[a + 1] & 0xFF;
               boolean removedWin = canReuseCacheSlot(wImage, cellHeights[k][bb] & 0xFFFF);
               if (removedWin) {
                  releaseCacheSlot(wImage);
                  int b = assignments[a + 2] & 0xFF;
                  // Releasing a record subtracts its amount byte from the cell's flag count.
                  cellFlags[k][bb] = (byte) ((cellFlags[k][bb] & 0xFF) - b);
                  assignments[a] = -1;
                  assignmentCount--;
               }
               cnt--;
            }
         }
      }

      widgets[12].update();
      widgets[7].update();
      widgets[10].update();
      updateCamera();

      if (screenState == 7) {
         resetLists(false);
         Entity[] ents = enemies3;
         int cnt = enemies3.length;
         if (ents != null) {
            for (int j = 0; j < cnt; j++) {
               boolean ignoreCollision = false;
               boolean mayClear;
               if (mayClear = ents[j].type == 5) {
                  ignoreCollision = Entity.checkReady(ents[j]);
               }
               // Type 5 entities stay listed only when checkReady and alive, and type 21 only when
               // visible; other types always stay. A type 5 that is ready but no longer alive is
               // removed outright.
               boolean keep = !(mayClear && (!ignoreCollision || !Entity.isAlive(ents[j]))
                     || ents[j].type == 21 && !Entity.isVisible(ents[j]));
               if (keep) {
                  Entity ent = ents[j];
                  // The list is capped at 60 entries, and any further kept entities are not added
                  // this frame.
                  if (clearOpCount < 60) {
                     clearOps[clearOpCount++] = ent;
                  }
               } else if (mayClear && ignoreCollision) {
                  Entity.remove(ents[j]);
               }
            }
         }
         processBatch(bullets, bullets.length);
         processBatch(projectiles, projectiles.length);
         processBatch(armorList, armorList.length);
         processBatch(accessoryList, accessoryList.length);
         processBatch(enemies2, enemies2.length);
         processBatch(boardSprites, boardSprites.length);
         processBatch(barriers, barriers.length);
         processBatch(cursorSprites, cursorSprites.length);
         processBatch(crates, crates.length);
         processBatch(exitEntities, exitEntities.length);
         processBatch(effects, effects.length);
         processBatch(beacons, beacons.length);
         processBatch(bossSprites, bossSprites.length);
         processBatch(clearOps, clearOpCount);
         processBatch(bulletSprites, bulletSprites.length);
         Entity.updateAll(activeEntities);
         // The player is queued only when its sprite is visible.
         if (isSpriteVisible(player.sprite)) {
            enqueue(player);
         }
         processBatch(effects2, effects2.length);
         processBatch(enemies, enemies.length);
         processBatch(animSlots, animSlots.length);
         for (int j = 0; j < effects.length; j++) {
            Entity.postUpdate(effects[j]);
         }
         if (enemyCount2 > 0) {
            sortByKey(0, enemyCount2 - 1);
         }

         // Pick the nearest interactable target in front of the player
         if (subState == 0) {
            // The interaction target is recomputed from scratch every frame in subState 0.
            cursorEntity = null;
            Entity[] list = targets;
            // Positions are 14-bit fixed point, so >> 14 gives units and / 16 gives tiles.
            int bX = (player.sprite.x >> 14) / 16;
            int bY = (player.sprite.y >> 14) / 16;
            int index = -1;
            // A candidate whose depth differs from the player's by 110832 or more is never chosen.
            // Ties keep the earlier list entry because the comparison is strict.
            int minDiff = 110832;
            for (int j = 0; j < drawOpCount; j++) {
               boolean foundInRange = false;
               if (list[j].type == 13) {
                  foundInRange = Entity.isFacing(list[j], player, Entity.facing);
               } else if (list[j].type != 61 || Entity.isSelectable(list[j])) {
                  int x = (list[j].sprite.x >> 14) / 16;
                  int y = (list[j].sprite.y >> 14) / 16;
                  int x2;
                  int y2;
                  // Entities below type 10 use sprite bounds, but a sprite taller than wide uses
                  // only its origin tile.
                  if (list[j].type < 10) {
                     int[] boundingBox = list[j].sprite.getBounds();
                     int w = boundingBox[2] - boundingBox[0];
                     int h;
                     if ((h = boundingBox[3] - boundingBox[1]) > w) {
                        x2 = x;
                        y2 = y;
                     } else {
                        x = boundingBox[0] / 16;
                        y = boundingBox[1] / 16;
                        x2 = boundingBox[2] / 16;
                        y2 = boundingBox[3] / 16;
                     }
                  } else {
                     // stats[2] and stats[3] are the tile span. A span of 3 covers x to x+2, and a
                     // span of 0 is treated as one tile.
                     x2 = x + list[j].stats[2] - 1;
                     y2 = y + list[j].stats[3] - 1;
                     if (list[j].stats[2] == 0) {
                        x2++;
                     }
                     if (list[j].stats[3] == 0) {
                        y2++;
                     }
                  }
                  // Each facing tests a three-by-three tile window reaching two tiles past the
                  // player on that side, and only for targets not behind the player.
                  if ((Entity.facing & 0x102) != 0 && y <= bY) {
                     foundInRange = rectCovers(bX - 1, bY - 2, bX + 1, bY, x, y, x2, y2);
                  } else if ((Entity.facing & 0x1010) != 0 && x2 >= bX) {
                     foundInRange = rectCovers(bX, bY - 1, bX + 2, bY + 1, x, y, x2, y2);
                  } else if ((Entity.facing & 0x4004) != 0 && y2 >= bY) {
                     foundInRange = rectCovers(bX - 1, bY, bX + 1, bY + 2, x, y, x2, y2);
                  } else if ((Entity.facing & 0x408) != 0 && x <= bX) {
                     foundInRange = rectCovers(bX - 2, bY - 1, bX, bY + 1, x, y, x2, y2);
                  }
               }
               if (foundInRange) {
                  int importance = list[j].depth;
                  int diff;
                  if ((diff = abs(player.depth - importance)) < minDiff) {
                     minDiff = diff;
                     index = j;
                  }
               }
            }
            if (index >= 0) {
               int[] arr;
               // Precedence gives (arr[0] + arr[2]) >> 1, the horizontal midpoint; cy is the top
               // edge.
               int cx = (arr = (cursorEntity = list[index]).sprite.getBounds())[0] + arr[2] >> 1;
               int cy = arr[1];
               int k;
               switch (cursorEntity.type) {
                  case 1:
                  case 3:
                     k = 0;
                     break;
                  default:
                     k = 1;
                     break;
               }
               widgets[1].setPosition(cx - (cameraX2 >> 14), cy - (cameraY >> 14));
               // The marker animation is restarted only when the target kind changes; otherwise it
               // keeps playing.
               if (widgets[1].animation != k) {
                  widgets[1].setAnimation(k);
               } else {
                  widgets[1].update();
               }
            }
         }
      }

      updateCamera();

      // HUD and regeneration are paused while a script runs in subState 1.
      if (screenState == 7 && subState != 1) {
         tickCooldowns();
         int ck1 = bonusZero;
         int cl1 = bonusOne;
         if (widgets[20].isFinished()) {
            int i;
            // Widget 20 animations start at 41 and widget 21 at 48. A new value is shown only
            // after the current animation finishes.
            if ((i = widgets[20].animation - 41) != ck1) {
               widgets[20].setAnimation(ck1 + 41, 0);
            }
         } else {
            widgets[20].update();
         }
         if (widgets[21].isFinished()) {
            int i;
            if ((i = widgets[21].animation - 48) != cl1) {
               widgets[21].setAnimation(cl1 + 48, 0);
            }
         } else {
            widgets[21].update();
         }
         widgets[19].update();
         int a = (int) frameTime;
         switch (actionState) {
            case 0: {
               if (player.stats[14] > 0) {
                  int u = Entity.activeSkill;
                  int i = 15;
                  int v;
                  if (changed && hasTarget() && (v = getSlotBonus(u)) > 0) {
                     // Skill level v cuts the drain rate from 15 percent by 1.5 per level, so
                     // level 4 gives 9 percent.
                     i = 15 - v * 15 / 10;
                  }
                  int amt = (getFrameValue(player.stats[4], 5) << 14) * i / 100 * a / 1000;
                  player.stats[15] -= amt;
                  player.stats[14] -= amt;
                  if (player.stats[15] < 0) {
                     player.stats[15] = 0;
                  }
                  if (player.stats[14] < 0) {
                     player.stats[14] = 0;
                  }
                  break;
               }
               // Regeneration refills stats[15] at 5 percent of stats[18] per 1000 time units, or
               // 1000 percent when flagBytes[3] is 2, capped at stats[18].
               int k = 5;
               if (flagBytes[3] == 2) {
                  k = 1000;
               }
               k = player.stats[18] * k / 100;
               player.stats[15] += k * a / 1000;
               if (player.stats[15] > player.stats[18]) {
                  player.stats[15] = player.stats[18];
               }
               break;
            }
            case 1: {
               int i = 100;
               if ((Entity.statusFlags & 0x80) != 0) {
                  i = 200;
               }
               // stats[14] refills at 100 percent of stats[18] per 1000 time units, doubled by
               // status bit 0x80, and never exceeds stats[15].
               i = player.stats[18] * i / 100;
               player.stats[14] += i * a / 1000;
               if (player.stats[14] > player.stats[15]) {
                  player.stats[14] = player.stats[15];
               }
               break;
            }
            default:
               break;
         }
         if (!widgets[11].isFinished()) {
            widgets[11].update();
         }
         if (objectCount > 0 || frameOpCount > 0 || Entity.isBusy()) {
            resetCursor();
         }
         // Ease the HUD value toward its target, then let it decay back
         if (getElapsed(cursorIndex2) < 3000) {
            powerDirection = 0;
            if (hudX < choiceIndex2) {
               int k = choiceIndex2 - hudX;
               int i;
               // i ends as the largest of 2, 1 or 0 for which the gap shifted right is still
               // positive. A gap of 4 or more moves a quarter, 2 or 3 moves half, and 1 moves one.
               // From 0 toward 20 that is +5, then +3, and so on, never overshooting.
               for (i = 2; i >= 0 && k >> i <= 0; i--) {
               }
               powerStep = choiceIndex2 - hudX >> i;
               hudX += powerStep;
            }
            if (hudX > choiceIndex2) {
               hudX = choiceIndex2;
            }
         } else if (hudX > choiceCount) {
            if (powerDirection != 1) {
               powerDirection = 1;
               powerStep = 1;
            }
            hudX -= powerStep;
            powerStep <<= 1;
            if (hudX < choiceCount) {
               hudX = choiceCount;
            }
            if (hudX == choiceCount) {
               powerDirection = -1;
            }
         }
         updateScreen(6);
      }

      if (battleArgs[0] != 0) {
         int step = (int) frameTime;
         switch (battleArgs[0]) {
            case 1: {
               battleArgs[7] -= step * 2457600 / 1000;
               // Precedence gives (240 - battleArgs[6]) << 14. The panel slides at 150.0 per 1000
               // time units, and 2457600 is 150 << 14.
               int i = 240 - battleArgs[6] << 14;
               if (battleArgs[7] <= i) {
                  battleArgs[7] = i;
                  battleArgs[0] = 2;
               }
               break;
            }
            case 3: {
               battleArgs[7] += step * 2457600 / 1000;
               int i = 240 << 14;
               if (battleArgs[7] >= i) {
                  battleArgs[7] = i;
                  battleArgs[0] = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      if (channelStates[0] != 0) {
         int step = (int) frameTime;
         switch (channelStates[0]) {
            case 1:
               // Channel states: 1 raises to zero and allocates a cache slot, replacing any held
               // one; 2 waits until that slot can be reused; 3 lowers back to -channelStates[1] in
               // fixed point and ends.
               channelStates[2] += step * 2457600 / 1000;
               if (channelStates[2] >= 0) {
                  channelStates[2] = 0;
                  channelStates[0] = 2;
                  if (channelStates[3] >= 0) {
                     releaseCacheSlot(channelStates[3]);
                  }
                  channelStates[3] = allocCacheSlot();
               }
               break;
            case 2:
               if (canReuseCacheSlot(channelStates[3], 1000)) {
                  if (channelStates[3] >= 0) {
                     releaseCacheSlot(channelStates[3]);
                     channelStates[3] = -1;
                  }
                  channelStates[0] = 3;
               }
               break;
            case 3: {
               channelStates[2] -= step * 2457600 / 1000;
               int i = 0 - channelStates[1] << 14;
               if (channelStates[2] <= i) {
                  channelStates[2] = i;
                  channelStates[0] = 0;
               }
               break;
            }
            default:
               break;
         }
      }

      if (activeSlot >= 0 && actionTable[activeSlot][0] != 0 && actionTable[activeSlot][0] != 4) {
         switch (actionTable[activeSlot][1]) {
            case 1:
               if (!isFrozen(actionTable[activeSlot][18])) {
                  widgets[9].update();
               }
               break;
            case 4: {
               // The old progress value is kept so that widget 8 replays its animation only when
               // progress changes. The context is removed once column 6 reaches column 7.
               int i = actionTable[activeSlot][6];
               if (actionTable[activeSlot][2] == 4) {
                  actionTable[activeSlot][6] = props[actionTable[activeSlot][5]].stats[19];
               } else if (actionTable[activeSlot][2] == 6) {
                  actionTable[activeSlot][6] = Entity.totalCount - Entity.remainingCount;
               }
               if (i != actionTable[activeSlot][6]) {
                  widgets[8].setAnimation(actionTable[activeSlot][12], 0);
               } else {
                  widgets[8].update();
               }
               if (actionTable[activeSlot][6] >= actionTable[activeSlot][7]) {
                  removeContext(activeSlot);
               }
               break;
            }
            default:
               break;
         }
      }

      if (screenState == 7) {
         shiftCounters();
         for (int j = 0; j < props.length; j++) {
            if (Entity.isAwake(props[j])) {
               props[j].update();
            }
            // Checked after each prop update, so a prop that leaves screen 7 or subStates 0 and 5
            // is the last one updated this frame.
            if (screenState != 7 || subState != 0 && subState != 5) {
               break;
            }
         }
         // Clears the zone while mounted once chargeState reports column 10 set, column 9 clear
         // and the camera locked.
         if (mode == 2 && chargeState != null && chargeState[10] == 1 && chargeState[9] == 0 && cameraLocked) {
            clearZone();
         }
      }

      if (screenState == 7 && !skipInput) {
         // The held keys steer the player; a new up (heading 0x102) jumps, as in handleDrag.
         if (subState == 0) {
            Entity.applyInput(cursorX4);
            if ((inputFlags & 0x102) != 0 && Entity.canJump(player)) {
               Entity.jump(player, 96, 64);
            }
         }
         // Bit 0x80000 interacts only in subState 0; in subState 1 the same bit fast-forwards the
         // script.
         if ((inputFlags & 0x80000) != 0 && subState == 0
               && (Entity.controlState == 0 || Entity.controlState == 3) && widgets[11].isFinished()) {
            Entity.interact(player);
         }
         if ((inputFlags & 0x20000) != 0) {
            enterStage(0);
         }
      }

      // Draw the map with per-layer parallax; limit to one layer when scrolling at a different rate
      if (screenState == 7) {
         byte px = chunkHeader[6];
         byte py = chunkHeader[7];
         // Layer offsets scale the camera by percent. A camera x of 400 with px 50 draws at 200.
         int a = (cameraX2 >> 14) * px / 100;
         int b = (cameraY >> 14) * py / 100;
         int s = layerCount;
         // With parallax, only one layer is drawn; the saved count is restored right after
         // drawing.
         if (layerCount > 1 && (px != 100 || py != 100)) {
            layerCount = 1;
         }
         drawScrolled(mapLayers, sprites, a, b);
         layerCount = s;
      }
   }

    private static long baseTime;
    private static boolean fireHeld = false;
    private static boolean dirty5 = false;
    private static int platformFlags = 0;
    private static String[] modelNames = {"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
    private static int phase = 0;
    private static Sprite[] activeList = null;
    private static int cursor = 0;
    private static int actionStep = 0;
    private static Sprite focusSprite = null;
    private static int cameraLock2 = 0;
    private static int actionKind = 0;
    private static int alignMode;
    private static Entity currentMusic = null;
    private static int currentTrack2 = -1;
    private static boolean waiting = false;
    private static int gravityLevel = 2;
    private static boolean inputLocked = false;
    private static boolean active2 = false;
    private static int cooldown2 = 0;
    private static int scriptOffset;
    private static int packedOptions;
    private static int cursorEnd;
    private static int awardTime = 0;
    private static byte[] chunkData;
    private static int[][] dialogStyles;
    private static int levelResult;
    static int cameraLock;
    private static int focusY;
    private static boolean overlayShown;
    private static byte[] keyBuffer;
    private static int debugPage;
    private static int debugFlags;
    private static int resultTimer;
    static short[][][] animSequences;
    private static int drawFlags;
    private static int cacheStart;

    private static void drawGameScreen(Graphics graphics) {
        int bottomInset = 0;
        int opcode;
        // While the current script opcode is 171 or 178, the dialog panel covers the bottom of the
        // screen. bottomInset matches the panel height that drawMenu computes: costTotal + 18 +
        // text height + frame height.
        if (subState == 1 && ((opcode = scriptCode[scriptPos] & 0xff) == 171 || opcode == 178)) {
            int[] rect;
            bottomInset = costTotal + 18 + (1 + abs(getTileCode(sprites[17], 13, 0)))
                    + ((rect = getTileRectAt(sprites[4], 0))[3] - rect[1]);
        }
        // A positive awardTime reserves that many rows at the top, and at least as many at the
        // bottom.
        if (awardTime > bottomInset) {
            bottomInset = awardTime;
        }
        int topInset = 0;
        // A negative awardTime is cancelled by topInset, so the clip top stays at 0. For example,
        // awardTime -10 gives clip y 0 and height 432 - bottomInset.
        if (awardTime < 0) {
            topInset = 0 - awardTime;
        }
        graphics.setClip(0, awardTime + topInset, 240, 432 - awardTime - bottomInset - topInset);
        if ((subState == 4 || mode == 2) && drawPerspective(graphics)) {
            if (chargeState[11] == 0) {
                int edge;
                if ((edge = (cameraY >> 14) + 432 - chargeState[1]) > bottomInset) {
                    graphics.setClip(0, awardTime + topInset, 240, 432 - awardTime - edge - topInset);
                }
            } else {
                int top;
                if ((top = chargeState[1] - (cameraY >> 14) + chargeState[2]) > awardTime + topInset) {
                    graphics.setClip(0, top, 240, 432 - top - bottomInset);
                }
            }
        }
        byte scaleX = chunkHeader[6];
        byte scaleY = chunkHeader[7];
        // Camera coordinates carry 14 fractional bits, and chunkHeader scales are percentages. For
        // example, cameraX2 = 400 << 14 with scaleX 50 gives parallaxX 200.
        int parallaxX = (cameraX2 >> 14) * scaleX / 100;
        int parallaxY = (cameraY >> 14) * scaleY / 100;
        // Parallax applies only to layer 0. layerCount is cut to 1 for the call below and restored
        // right after. Layer 1 is then drawn separately at the unscaled camera position.
        int savedLayers = layerCount;
        if (layerCount > 1 && (scaleX != 100 || scaleY != 100)) {
            layerCount = 1;
        }
        drawMapLayers(graphics, parallaxX, parallaxY, 0, 0);
        layerCount = savedLayers;
        if (savedLayers > 1 && (scaleX != 100 || scaleY != 100)) {
            int layerMode = mode == 2 ? 100 : 0;
            sprites[layerSprites[1] & 0xff].setPalette(chunkHeader[2] & 0xff);
            updatePlayerSprites();
            drawVisibleTiles(graphics, mapLayers[1], sprites[layerSprites[1] & 0xff], layerMode, cameraX2 >> 14, cameraY >> 14,
                    0, 0, 240, 432);
        }
        if (subState == 4) {
            updatePlayerSprites();
            if (cursorMode == 0) {
                int tick = computeProgress();
                updatePlayerSprites();
                int viewX = cameraX2 >> 14;
                int viewY = cameraY >> 14;
                // These are visible 16-pixel cells. For example, viewX 100 gives columns 6 to 21.
                // The last row and column are clamped to the map size.
                int firstCol = viewX / 16;
                int firstRow = viewY / 16;
                int lastCol = (viewX + 240) / 16;
                int lastRow = (viewY + 432) / 16;
                if (lastCol >= mapLayers[0].length) {
                    lastCol = mapLayers[0].length - 1;
                }
                if (lastRow >= mapLayers[0][0].length) {
                    lastRow = mapLayers[0][0].length - 1;
                }
                // Each animated cell sets its own clip, so the incoming clip is saved here and
                // restored after the loop.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // animated tiles are redrawn cell by cell over the static map
                for (int col = firstCol; col <= lastCol; col++) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        for (int layer = 0; layer < layerCount; layer++) {
                            // Negative entries are empty cells. Only tiles with more than one
                            // frame are redrawn, using a frame picked from the shared progress
                            // tick.
                            if (mapLayers[layer][col][row] >= 0) {
                                Sprite sheet = sprites[layerSprites[layer] & 0xff];
                                int tile = mapLayers[layer][col][row] & 0xffff;
                                if (sheet.getFrameCount(tile) > 1) {
                                    int x = -viewX + (col << 4);
                                    int y = -viewY + (row << 4);
                                    // clipRect only narrows the current clip, so the clip is reset
                                    // to the full screen first. Otherwise each cell would be
                                    // intersected with the previous cell's 16x16 box and usually
                                    // end up empty.
                                    graphics.setClip(0, 0, 240, 432);
                                    graphics.clipRect(x, y, 16, 16);
                                    sheet.paintAnimFrame(graphics, tile, frameForPercent(sheet, tile, tick), x, y, 0);
                                }
                            }
                        }
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        // This reapplies the inset clip, which drops any perspective narrowing set above, before
        // the scene is painted.
        graphics.setClip(0, awardTime + topInset, 240, 432 - awardTime - bottomInset - topInset);
        paintScene(graphics);
        // The HUD icons are drawn with no clip. The scene clip is saved here and restored
        // afterwards for the debug overlays.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, 240, 432);
        if (screenState == 7) {
            if (altPose) {
                sprites[17].paintFrame(graphics, 13, 190, 41, 0);
            } else {
                sprites[17].paintFrame(graphics, 12, 190, 41, 0);
            }
            if (awardTime >= 58 && subState == 1 && soundEnabled) {
                drawIcon(graphics, 0, 8, 0, 0);
                drawTextBlock(graphics, bulletTypes, null, 1, 12, 1, 178, 400, 56, 32, 0, 3);
            }
            if (subState == 0 && (Entity.state == 0 || Entity.state == 3) && player.slot != -1
                    && widgets[11].isActive()) {
                drawIcon(graphics, 3, 8, 0, 0);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (flagBytes[1] == 2) {
            int viewX = cameraX2 >> 14;
            int viewY = cameraY >> 14;
            if ((inputFlags & 0x10000) != 0) {
                if ((debugFlags & 0x80000000) != 0) {
                    debugFlags &= 0x7fffffff;
                } else {
                    debugFlags |= 0x80000000;
                }
            }
            if ((debugFlags & 0x80000000) != 0) {
                new StringBuffer().append("framerate: ").append(1000 / (int) frameTime).toString();
            }
            // The debug pages cycle 0 to 4. Page 4 falls to the default case and draws nothing.
            if ((inputFlags & 0x40) != 0 && ++debugPage > 4) {
                debugPage = 0;
            }
            switch (debugPage & 0xff) {
                case 0:
                    drawDebugTiles(graphics);
                    drawDebugInfo(graphics);
                    Entity.drawAll(graphics);
                    break;
                case 1:
                    {
                        drawDebugTiles(graphics);
                        Entity.drawActor(graphics, viewX, viewY, player, -1, 255, true);
                        graphics.setColor(16711680);
                        // This box outlines a 240x432 view centred on the player, offset by the
                        // camera lock and focus. 120 and 216 are half the screen size.
                        graphics.drawRect((player.sprite.x >> 14) - 120 - (cameraX2 + cameraLock >> 14),
                                (player.sprite.y >> 14) - 216 - (cameraY + focusY >> 14), 240, 432);
                        graphics.setColor(255, 0, 0);
                        graphics.drawLine(120, 0, 120, 432);
                        graphics.drawLine(0, 216, 240, 216);
                        break;
                    }
                case 2:
                    {
                        drawDebugTiles(graphics);
                        Entity.drawActor(graphics, viewX, viewY, player, 0, 255, false);
                        Entity.drawActor(graphics, viewX, viewY, player, 1, 128, true);
                        graphics.setColor(16777215);
                        int boxCount = getSpriteFrame(player.sprite);
                        for (int box = 0; box < boxCount; box++) {
                            int[] rect = getSpriteRectPart(player.sprite, box, true);
                            graphics.drawRect(Sprite2.screenX(player.sprite.x) - viewX + rect[0],
                                    Sprite2.screenY(player.sprite.y) - viewY + rect[1], rect[2], rect[3]);
                        }
                        int column = 0;
                        if (mode == 2) {
                            column = 1;
                        }
                        for (int n = 0; n < enemyCount2; n++) {
                            if (drawables[n] != null && drawables[n].type == 5) {
                                graphics.setColor(16777215);
                                graphics.drawRect(
                                        Sprite2.screenX(drawables[n].sprite.x) - viewX
                                                + animSequences[drawables[n].attributes[3]][column][0],
                                        Sprite2.screenY(drawables[n].sprite.y) - viewY
                                                + animSequences[drawables[n].attributes[3]][column][1],
                                        animSequences[drawables[n].attributes[3]][column][2],
                                        animSequences[drawables[n].attributes[3]][column][3]);
                                Entity.drawBounds(graphics, viewX, viewY, drawables[n], 65280);
                                drawCross(graphics, drawables[n].sprite, 0);
                            }
                        }
                        break;
                    }
                case 3:
                    drawLabels(graphics, false);
                    break;
                default:
                    break;
            }
        }
        if (subState == 0 || subState == 4) {
            RadialMenu.draw(graphics);
        }
        // The timer starts on the first frame drawn. Once it expires, state 99 is loaded.
        if (!SellaNia.TimerOverlay.isRunning()) {
            SellaNia.TimerOverlay.startDefaultTimer();
        } else if (SellaNia.TimerOverlay.isExpired()) {
            pushScreen(99, 0);
        }
        // Any exception from drawing the timer box is ignored so that the frame still finishes.
        try {
            SellaNia.TimerOverlay.drawTimerBox(graphics, 5, 59, 230, 15, 2, 2, 11480599, 0);
        } catch (Exception e) {
        }
    }

    private static void restart() {
        // Input and entities are cleared before state 13 is loaded.
        resetKeyQueue();
        Entity.resetAll();
        pushScreen(13, 0);
    }

    static void showTitle() {
        pushScreen(16, 1);
        clearOverlay(0);
        drawTextBlock(backBuffer2, bulletTypes, null, 3, 21, 0, 15, 0, 210, 402, 0, 3);
    }

    private static void saveProgress() {
        switch (subState) {
            case 1:
                if ((inputFlags & 0x820) != 0) {
                    int collected = 0;
                    int index = 0;
                    for (int n = 0; n < unitFlags[1]; n++) {
                        // A negative result adds nothing, and the next search then starts again
                        // from 0.
                        int found = findNextIndex(index);
                        index = found + 1;
                        if (found >= 0) {
                            collected += getByteCounter(found);
                        }
                    }
                    int percent = 0;
                    // The percent stays 0 when the counter is 0, which avoids dividing by zero,
                    // and is capped at 100. For example, 45 of 60 gives 75.
                    if (getCounter(2) > 0 && (percent = collected * 100 / getCounter(2)) > 100) {
                        percent = 100;
                    }
                    readRecord();
                    // The record is rewritten only when the new percent beats the stored best.
                    if (percent > bestScores[blockIndex2]) {
                        bestScores[blockIndex2] = (byte) percent;
                        writeRecord();
                    }
                    if (levelResult == 99) {
                        // The popup and the load of state 17 happen only the first time
                        // flagBytes[0] becomes 2. The early return skips showResults.
                        if (flagBytes[0] != 2) {
                            clearOverlay(0);
                            showPopup(0, 0, 94, 120, 216, -1, false, false, 432, 3);
                            pushScreen(17, 0);
                        }
                        flagBytes[0] = 2;
                        resultTimer = 0;
                        saveHeader();
                        return;
                    }
                    drawResults();
                }
                break;
            default:
                break;
        }
    }

    private static void detectPlatform() {
        platformFlags = 0;
        String platform;
        // A failing property read leaves platform null. The null access below is caught, so
        // platformFlags stays 0.
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception e) {
            platform = null;
        }
        try {
            if (platform.startsWith("SonyEricsson")) {
                for (int i = 0; i < modelNames.length; i++) {
                    if (modelNames[i] != null
                            && platform.startsWith(new StringBuffer().append("SonyEricsson").append(modelNames[i]).toString())) {
                        // Bit i is set when the platform string starts with the vendor prefix
                        // followed by modelNames[i]. hasPlatformFlag expects such a mask, for
                        // example 1 << i.
                        platformFlags |= 1 << i;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    static boolean hasPlatformFlag(int flag) {
        return (platformFlags & flag) != 0;
    }

    static void setupMenu(Sprite[] list, int unusedA, int unusedB, int group, int textId, Sprite focus, int kind) {
        activeList = list;
        cursor = 0;
        actionStep = 1;
        coinCount = group;
        ammoCount = textId;
        focusSprite = null;
        cameraLock2 = 0;
        actionKind = kind;
        gravityLevel = 2;
        inputLocked = false;
        active2 = true;
        cooldown2 = 0;
        phase = 0;
        alignMode = 0;
        // The style's third column sets the reveal speed. 1 halves gravityLevel (2 to 1), 2
        // doubles it (2 to 4), and 3 holds a cache slot that phase 0 waits on.
        switch (dialogStyles[actionKind][2]) {
            case 1:
                gravityLevel >>= 1;
                break;
            case 2:
                gravityLevel <<= 1;
                break;
            case 3:
                alignMode |= 0x10;
                if (currentTrack2 == -1) {
                    currentTrack2 = allocCacheSlot();
                }
                break;
            default:
                break;
        }
        int textHeight = 1 + abs(getTileCode(sprites[17], 13, 0));
        widgets[2].setAnimation(2);
        getTileRectAt(sprites[4], 0);
        costTotal = 72;
        // The arrow sits at the right edge, just above the 72-pixel panel and its 18-pixel frame.
        widgets[2].setPosition(240, 432 - costTotal - 18 - textHeight);
        list[0].setPalette(4);
        busy3 = true;
    }

    static boolean updateMenu(boolean force) {
        int done = 0;
        tickSpinner();
        switch (phase) {
            case 0:
                if ((alignMode & 0x10) != 0) {
                    // With bit 0x10 set, phase 0 waits until the cache slot allocated in setupMenu
                    // can be reused, then releases it.
                    if (canReuseCacheSlot(currentTrack2, 300)) {
                        releaseCacheSlot(currentTrack2);
                        currentTrack2 = -1;
                        phase = 1;
                    }
                    break;
                }
                phase = 1;
                break;
            case 1:
                // The first press only sets inputLocked. A later press advances only after
                // cooldown2 has counted at least 5 frames while locked. It then either turns the
                // page or, on the last page, moves to phase 2.
                if ((inputFlags & 0x820) != 0) {
                    if (!inputLocked) {
                        inputLocked = true;
                        touchTimer(currentTrack2);
                    } else if (cooldown2 >= 5) {
                        cooldown2 = 0;
                        if (!cutscene) {
                            cameraLock2++;
                            inputLocked = false;
                        } else {
                            phase = 2;
                            cameraLock2 = 0;
                            inputLocked = false;
                            active2 = true;
                        }
                    }
                }
                if (inputLocked) {
                    widgets[2].update();
                    cooldown2++;
                }
                break;
            case 2:
                done = 1;
                break;
            default:
                break;
        }
        boolean finished;
        // This runs when phase 2 is reached or when the caller forces the close. It frees effect
        // slot tileIndexes[10] if one is held.
        if (finished = done != 0 || force) {
            if (tileIndexes[10] >= 0) {
                effects3[tileIndexes[10]].type = -1;
                tileIndexes[10] = -1;
            }
            currentMusic = null;
            busy3 = false;
            setInputLock(1);
        }
        return finished;
    }

    private static void tickSpinner() {
        if (currentMusic != null) {
            if (widgets[6].animation != 3) {
                widgets[6].setAnimation(3);
                // The first call only switches to animation 3, so advancing starts on the next
                // frame.
                return;
            }
            widgets[6].update();
        }
    }

    static void drawMenu(Graphics graphics) {
        int[] rect;
        int frameHeight = (rect = getTileRectAt(sprites[4], 0))[3] - rect[1];
        int textHeight = 1 + abs(getTileCode(sprites[17], 13, 0));
        int panelTop;
        // panelTop uses the same formula that setupMenu used to place the arrow widget, so the two
        // stay aligned.
        int textY = (panelTop = 432 - (costTotal + 18) - textHeight) + 9;
        int frameTop = panelTop - frameHeight;
        int shakeX = 0;
        int shakeY = 0;
        switch (phase) {
            case 0:
                if ((alignMode & 0x10) != 0 && currentTrack2 != -1) {
                    // This gives -1, 0 or 1 even when nextRandom() is negative, because Java's %
                    // keeps the sign of the dividend.
                    shakeX = -1 + (nextRandom() % 2 + 1);
                    shakeY = -1 + (nextRandom() % 2 + 1);
                }
                break;
            default:
                break;
        }
        sprites[0].paintFrame(graphics, 7, 0, frameTop + shakeY, 0);
        sprites[4].paintFrame(graphics, 0, 0, frameTop, 0);
        sprites[4].paintFrame(graphics, 1, 0, panelTop, 0);
        int titleGroup = 5;
        int titleId = dialogStyles[actionKind][1];
        if (phase >= 3) {
            titleGroup = coinCount;
            titleId = ammoCount;
        }
        activeList[cursor].setPalette(actionStep);
        activeList[0].setPalette(0);
        activeList[1].setPalette(2);
        drawFlags = 2;
        int[] iconRect;
        int iconWidth = (iconRect = getTileRectAt(sprites[3], 87))[2] - iconRect[0];
        int[] bannerRect;
        int bannerHeight = (bannerRect = getTileRectAt(sprites[0], 7))[3] - bannerRect[1];
        int[] baseRect;
        int baseHeight = (baseRect = getTileRectAt(sprites[0], 0))[3] - baseRect[1];
        int titleHeight = bannerHeight - baseHeight;
        int[] rawRect = getTileRawRect(sprites[0], 7, 0);
        drawTextBlock(graphics, activeList, focusSprite, titleGroup, titleId, 1, shakeX + 9 + iconWidth,
                frameTop + shakeY - (rawRect[3] >> 1) - baseHeight + 6, 231, titleHeight, 0, 20);
        drawFlags = 0;
        sprites[3].paintFrame(graphics, 87, 0, frameTop + shakeY, 0);
        int portrait = dialogStyles[actionKind][0] + 95;
        sprites[3].paintFrame(graphics, portrait, 0, frameTop + shakeY, 0);
        int[] arrowRect;
        int arrowWidth = (arrowRect = widgets[2].getBounds())[2] - arrowRect[0];
        if (phase == 1) {
            int textFlags = 12;
            if (inputLocked) {
                textFlags = 14;
            }
            // active2 is one-shot: bit 1 is added to textFlags only on the first draw after it was
            // set.
            if (active2) {
                textFlags |= 1;
                active2 = false;
            }
            int result;
            if (waiting) {
                result = drawColumnLayer(graphics, activeList, focusSprite, coinCount, ammoCount, cursor, 9, textY,
                        222 - arrowWidth, costTotal, cameraLock2, 4, gravityLevel, textFlags);
            } else {
                // The plain text path always sets bit 2, so the page counts as fully shown at
                // once. Bit 1 comes from whether drawTextBlock reached the end of the text.
                result = 2 | (drawTextBlock(graphics, activeList, focusSprite, coinCount, ammoCount, cursor, 9, textY,
                        222 - arrowWidth, costTotal, cameraLock2, 4) ? 1 : 0);
            }
            // Bit 1 marks the last page, which updateMenu uses to move to phase 2. Bit 2 means the
            // page is complete, so input is locked and the continue arrow is shown.
            cutscene = (result & 1) != 0;
            if (inputLocked = (result & 2) != 0) {
                widgets[2].paint(graphics);
                return;
            }
        } else if (phase >= 3) {
            // Setting cacheX to -1 makes the next showPopup call see a new text and reset its
            // layout state.
            cacheX = -1;
            int[] cursorRect;
            int cursorWidth = (cursorRect = widgets[4].getBounds())[2] - cursorRect[0];
            int optionX = 9 + (cursorWidth << 1);
            short firstText = readShort(scriptCode, scriptOffset + 6);
            short secondText = readShort(scriptCode, scriptOffset + 8);
            int firstHeight = measureLine(activeList, focusSprite, coinCount, firstText, cursor, 222, 432, 0);
            int secondHeight = measureLine(activeList, focusSprite, coinCount, secondText, cursor, 222, 432, 0);
            int lineGap = activeList[cursor].getLineSpacing();
            int selected = getByteLane(packedOptions, 3);
            int choice = getByteLane(packedOptions, 0);
            int highlightY = textY - 2;
            widgets[4].setX(optionX - 2);
            int highlightWidth;
            int highlightHeight;
            if (choice == 0) {
                highlightWidth = 4 + measureBlock(activeList, focusSprite, coinCount, firstText, cursor,
                        222 - (cursorWidth << 1), 432, 0);
                highlightHeight = firstHeight + 4;
                measureBlock(activeList, focusSprite, coinCount, secondText, cursor, 222 - (cursorWidth << 1), 432, 0);
                widgets[4].setY(textY + (firstHeight >> 1));
            } else {
                measureBlock(activeList, focusSprite, coinCount, firstText, cursor, 222 - (cursorWidth << 1), 432, 0);
                highlightY += firstHeight + lineGap;
                highlightWidth = 4 + measureBlock(activeList, focusSprite, coinCount, secondText, cursor,
                        222 - (cursorWidth << 1), 432, 0);
                highlightHeight = secondHeight + 4;
                widgets[4].setY(textY + firstHeight + lineGap + (secondHeight >> 1));
            }
            // Phases 4, 5 and 6 add the first option, the second option, and then the highlight
            // and cursor. In phase 7 the highlight shows only while the selected lane is 1.
            if (phase >= 6 && (phase != 7 || selected == 1)) {
                graphics.setColor(1179903);
                graphics.fillRect(optionX - 2, highlightY, highlightWidth, highlightHeight);
            }
            if (phase >= 4) {
                drawTextBlock(graphics, activeList, focusSprite, coinCount, firstText, cursor, optionX, textY,
                        222 - (cursorWidth << 1), firstHeight, 0, 4);
            }
            if (phase >= 5) {
                drawTextBlock(graphics, activeList, focusSprite, coinCount, secondText, cursor, optionX,
                        textY + firstHeight + lineGap, 222 - (cursorWidth << 1), secondHeight, 0, 4);
            }
            if (phase >= 6) {
                widgets[4].paint(graphics);
            }
        }
    }

    private static void showPopup(int fontIndex, int textGroup, int textId, int x, int y, int anchor, boolean typewriter,
            boolean instant) {
        showPopup(fontIndex, textGroup, textId, x, y, anchor, typewriter, instant, 98, 0);
    }

    private static void showPopup(int fontIndex, int textGroup, int textId, int x, int y, int anchor, boolean typewriter,
            boolean instant, int maxHeight, int alignFlags) {
        alignMode = anchor;
        y += 5;
        cursorX = x;
        cursorY = y;
        Sprite[] fontList = bulletTypes;
        Sprite font = sprites[16];
        // Layout state is reset only when a different group or id is shown. Repeating the same
        // text keeps the current block and line position.
        if (textGroup != cacheX || textId != cacheY) {
            blockIndex = 0;
            cacheStart = 0;
            cacheX = textGroup;
            cacheY = textId;
            cacheCol = (byte) fontIndex;
            cacheWidth = fontList[fontIndex].getLineSpacing();
            cacheRow = 0;
            argIndex = 0;
        }
        int textStart = getFrameValue2(textGroup, textId);
        int textLength = getFrameDelta(textGroup, textId, textStart);
        int block = 0;
        int last = textStart - 1;
        // The text is laid out block by block until the last consumed index reaches the text's
        // end. For example, start 100 and length 50 loop until last is at least 149.
        do {
            int start = last + 1;
            int length = blockIndex == 0 ? textLength : textStart + textLength - start;
            last = layoutLines(fontList, font, frameData2[textGroup], start, length, 160, maxHeight, block);
            block++;
        } while (last < textStart + textLength - 1);
        byte lines = blockIndex;
        animFrame = 0;
        for (int line = 0; line < lines; line++) {
            int lineWidth;
            if ((lineWidth = measureLine(bulletTypes, sprites[16], textGroup, textId, fontIndex, 160, maxHeight, line)) > animFrame) {
                // A 20-pixel margin is added to the widest line found.
                animFrame = lineWidth + 20;
            }
        }
        mapRows = -20;
        if ((alignFlags & 1) != 0) {
            cursorX -= 90;
        }
        if ((alignFlags & 2) != 0) {
            cursorY -= (animFrame >> 1) + 10;
        }
        coinCount = textGroup;
        ammoCount = textId;
        cursor = fontIndex;
        cameraLock2 = 0;
        cutscene = false;
        // This uses the gravityLevel left by the previous dialog, so it must run before
        // gravityLevel is reset to 2 below.
        mapRows -= gravityLevel;
        waiting = typewriter;
        gravityLevel = 2;
        inputLocked = false;
        // Instant popups open straight into phase 1 with mapRows at the full width. Otherwise
        // they start at phase 0 from -20 minus the old gravityLevel.
        if (instant) {
            phase = 1;
            mapRows = animFrame;
        } else {
            phase = 0;
        }
        cameraX = 0;
        // Without typewriter mode, input is locked from the start.
        if (typewriter) {
            cameraX |= 2;
            cameraX |= 8;
        } else {
            inputLocked = true;
        }
        if (instant) {
            cameraX |= 4;
        }
        widgets[2].setAnimation(38);
    }
    private static int[] cooldowns = new int[3];
    private static int[] cooldownRates = new int[3];
    private static Sprite2[][] spriteGrid;
    private static short[][] layerA;
    private static short[][] layerB;
    private static short[][][] elementCounts;

    /**
     * Panel state machine. Phase 0 grows mapRows to animFrame, phase 1 reacts to input and phase 2
     * shrinks mapRows to 0. Returns true when the panel has shrunk away or when bit 4 of cameraX
     * ends it from phase 1.
     */
    private static boolean updatePhase()
    {
        boolean done = false;
        switch(phase)
        {
        case 0: // '\0'
            // Grows 20 per frameStep unit and is clamped so the height never overshoots animFrame.
            mapRows += 20 * Sprite2.steps;
            if(mapRows >= animFrame)
            {
                mapRows = animFrame;
                phase = 1;
            }
            break;

        case 1: // '\001'
            widgets[2].update();
            // Either bit of 0x820 acts on the panel. cutscene holds bit 1 of the last draw result,
            // so the panel can only close or finish once the text has reported that bit. Until
            // then each press advances cameraLock2 and sets bit 8 as a one-shot request.
            if((inputFlags & 0x820) != 0)
            {
                if(cutscene)
                {
                    // With bit 2 of cameraX set, a press is ignored until inputLocked is already
                    // set. The first press only sets inputLocked, at the end of this case.
                    if((cameraX & 2) == 0 || inputLocked)
                        if((cameraX & 4) != 0)
                        {
                            done = true;
                            setInputLock(1);
                        } else
                        {
                            phase = 2;
                        }
                } else
                {
                    cameraLock2++;
                    cameraX |= 8;
                }
                if((cameraX & 2) != 0)
                    inputLocked = true;
            }
            break;

        case 2: // '\002'
            mapRows -= 20 * Sprite2.steps;
            if(mapRows <= 0)
            {
                mapRows = 0;
                done = true;
            }
            break;
        }
        return done;
    }

    private static void paintPhase(Graphics g)
    {
        int x = cursorX;
        int y = cursorY;
        switch(phase)
        {
        default:
            break;

        case 0: // '\0'
        case 2: // '\002'
            drawPanel(g, x, y, 180, mapRows, 0, 0xf7dc46, 0xf19a45, 1);
            break;

        case 1: // '\001'
        {
            bulletTypes[cursor].setTextStyle(7);
            bulletTypes[cursor].setPalette(actionStep);
            int fontIndex = cursor;
            int textId = coinCount;
            int textParam = ammoCount;
            int panelHeight = mapRows;
            int panelFlags = cameraX;
            byte outlineFlags = 1;
            int borderColor = 0xf7dc46;
            int fillColor = 0;
            int height = panelHeight;
            int width = 180;
            int top = y;
            int left = x;
            int param = textParam;
            int id = textId;
            int font = fontIndex;
            Graphics g1 = g;
            if((panelFlags & 4) == 0)
                drawPanel(g1, left, top, width, height, fillColor, borderColor, 0xf19a45, outlineFlags);
            if((panelFlags & 2) != 0)
            {
                int drawMode = 0;
                if(inputLocked)
                    drawMode = 2;
                // Consumes the one-shot bit 8 set by updatePhase: drawMode bit 1 applies to this
                // single paint, then bit 8 is cleared.
                if((panelFlags & 8) != 0)
                {
                    drawMode |= 1;
                    cameraX &= -9;
                }
                int result = drawColumnLayer(g1, bulletTypes, sprites[16], id, param, font, left + 10, top, 160, height, cameraLock2, 1, gravityLevel, drawMode);
                // Result bit 2 drives inputLocked and bit 1 drives cutscene, which updatePhase
                // reads on the next input.
                inputLocked = (result & 2) != 0;
                cutscene = (result & 1) != 0;
            } else
            {
                cutscene = drawTextBlock(g1, bulletTypes, sprites[16], id, param, font, left + 10, top, 160, height, cameraLock2, 1);
            }
            // Restores text style 4 after the temporary style 7 used for this panel.
            bulletTypes[cursor].setTextStyle(4);
            int v = 0;
            drawFlags = v;
            if(inputLocked)
            {
                // Places the widget at the panel's right edge, one line plus two line spacings
                // below the panel height.
                widgets[2].setPosition(x + 180, y + mapRows + lineHeight(bulletTypes[cursor]) + (bulletTypes[cursor].getLineSpacing() << 1));
                widgets[2].paint(g);
            }
            break;
        }
        }
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor, int shadowColor, int flags)
    {
        int corner = alignMode;
        // The drawn panel is always 5 px taller than requested.
        h += 5;
        if((flags & 1) != 0) {
            if((flags & 2) != 0) {
                g.setColor(fillColor);
                g.fillRect(x, y, w, h);
                g.setColor(borderColor);
                g.drawRect(x, y, w, h);
            } else {
                // The shadow is filled first, offset by 1 px, so fill and border cover all but its
                // lower-right edge.
                g.setColor(shadowColor);
                g.fillRoundRect(x + 1, y + 1, w + 1, h + 1, 30, 20);
                g.setColor(fillColor);
                g.fillRoundRect(x, y, w, h, 30, 20);
                g.setColor(borderColor);
                g.drawRoundRect(x, y, w, h, 30, 20);
            }
        } else
        if((flags & 2) != 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        } else {
            g.setColor(fillColor);
            g.fillRoundRect(x, y, w, h, 30, 20);
        }
        // The corner sprite appears only once the panel is at least animFrame tall, which phase 0
        // reaches when mapRows is clamped to animFrame. Corners 0 and 7 go bottom-left, 3 and 4
        // top-right, 5 and 6 bottom-right, any other top-left. The frame used is corner + 3.
        if(corner > -1 && animFrame <= h)
        {
            int cornerX = x;
            int cornerY = y;
            switch(corner) {
                default:
                    break;

                case 0: // '\0'
                case 7: // '\007'
                    cornerY = y + h;
                    break;

                case 3: // '\003'
                case 4: // '\004'
                    cornerX = x + w;
                    break;

                case 5: // '\005'
                case 6: // '\006'
                    cornerX = x + w;
                    cornerY = y + h;
                    break;
            }
            sprites[4].paintFrame(g, corner + 3, cornerX, cornerY, 0);
        }
    }

    /**
     * The pool holds |amount| in 14-bit fixed point and the rate spreads the signed amount over
     * 500 time units. For amount 10, the pool grows by 163840 and the rate is 327. |amount| must
     * stay below 131072 or the shift overflows an int.
     */
    static void addCooldown(int slot, int amount)
    {
        cooldowns[slot] += abs(amount) << 14;
        cooldownRates[slot] = (amount << 14) / 500;
    }

    private static boolean tickCooldowns()
    {
        boolean done = false;
        for(int i = 0; i < 3; i++)
            if(cooldowns[i] > 0)
            {
                // Delta for this frame: rate times frameTime, for example 327 * 50 = 16350.
                // backupPending keeps the last delta computed.
                backupPending = cooldownRates[i] * (int)frameTime;
                // When applyStatDelta returns true, the slot ends at once whatever remains in its
                // pool.
                if(Entity.applyStatDelta(player, i, backupPending))
                {
                    done = true;
                    cooldowns[i] = 0;
                    cooldownRates[i] = 0;
                } else
                {
                    cooldowns[i] -= abs(backupPending);
                    // Only an overdrawn pool ends the slot. One that reaches exactly 0 is skipped
                    // by the > 0 test on later calls.
                    if(cooldowns[i] < 0)
                    {
                        cooldowns[i] = 0;
                        done = true;
                        cooldownRates[i] = 0;
                    }
                }
            }

        return done;
    }

    private static void drawGradientBar(Graphics g, int x, int y, int len, int steps, int startColor, int endColor)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Widens the clip to draw past the caller's clip. The saved clip is restored at the end.
        g.setClip(-1000, -1000, 2000, 2000);
        // Channels are kept as value << 8 (8.8 fixed point) so fractional steps accumulate. Red
        // 0x00 to 0xFF over 4 steps gives dr = 0x3FC0, and each line takes the high byte. steps
        // must be nonzero or the division throws.
        int a1 = (startColor & 0xff000000) >>> 16;
        int r1 = (startColor & 0xff0000) >> 8;
        int g1 = startColor & 0xff00;
        int b1 = (startColor & 0xff) << 8;
        int da = (((endColor & 0xff000000) >>> 16) - a1) / steps;
        int dr = (((endColor & 0xff0000) >> 8) - r1) / steps;
        int dg = ((endColor & 0xff00) - g1) / steps;
        int db = (((endColor & 0xff) << 8) - b1) / steps;
        int i = 0;
        int yy = y;
        do {
            if(i >= steps) {
                break;
            }
            // only lines whose alpha is zero are drawn
            if(a1 == 0) {
                // Rebuilds 0xRRGGBB from the high byte of each fixed-point channel.
                g.setColor(g1 & 0xff00 | (r1 & 0xff00) << 8 | b1 >> 8);
                g.drawLine(x, yy, (x + len) - 1, yy);
            }
            a1 += da;
            r1 += dr;
            g1 += dg;
            b1 += db;
            i++;
            yy++;
        } while(true);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The colour changes from left to right, one full-height line per column. w must be nonzero.
     */
    private static void drawVerticalGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor)
    {
        int r1 = (startColor & 0xff0000) >> 8;
        int g1 = startColor & 0xff00;
        int b1 = (startColor & 0xff) << 8;
        int dr = (((endColor & 0xff0000) >> 8) - r1) / w;
        int dg = ((endColor & 0xff00) - g1) / w;
        int db = (((endColor & 0xff) << 8) - b1) / w;
        int xx = x;
        for(int j = 0; j < w; j++)
        {
            g.setColor(g1 & 0xff00 | (r1 & 0xff00) << 8 | b1 >> 8);
            g.drawLine(xx, y, xx, (y + h) - 1);
            r1 += dr;
            g1 += dg;
            b1 += db;
            xx++;
        }

    }

    /**
     * value is capped at total, and total must be nonzero. Negative values are not clamped. Mode
     * bit 1 right-aligns the scaled width. Bits 2 or 4 keep full width and scale the height, with
     * bit 4 bottom-aligning it. Otherwise the width grows from the left. Example: total 100, value
     * 25, outerW 50, padX 5 gives w = 10, and x + 35 with bit 1.
     */
    private static int[] computeRect(int total, int value, int x, int y, int outerW, int outerH, int padX, int padY, int mode)
    {
        if(value > total)
            value = total;
        int h = outerH - (padY << 1);
        int w = ((outerW - (padX << 1)) * value) / total;
        int xx = x + padX;
        int yy = y + padY;
        if((mode & 1) != 0)
            xx += (outerW - (padX << 1)) - w;
        else
        if((mode & 6) != 0)
        {
            w = outerW - (padX << 1);
            h = (h * value) / total;
            if((mode & 4) != 0)
                yy += (outerH - (padY << 1)) - h;
        }
        // Returns the shared clipRect, so the next call overwrites the result.
        clipRect[0] = xx;
        clipRect[1] = yy;
        clipRect[2] = w;
        clipRect[3] = h;
        clipRect[4] = 0;
        clipRect[5] = 0;
        clipRect[6] = 0;
        clipRect[7] = 0;
        return clipRect;
    }

    private static void drawFramedRect(Graphics g, int outerColor, int innerColor, int total, int value, int x, int y, int w, int h, int padX, int padY, 
            int mode)
    {
        computeRect(total, value, x, y, w, h, padX, padY, mode);
        // Mode bit 0x10 skips the outer background and fills only the inner part.
        if((mode & 0x10) == 0)
        {
            g.setColor(outerColor);
            g.fillRect(x, y, w, h);
        }
        g.setColor(innerColor);
        g.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    private static void resetPanel()
    {
        accumulator = 0;
        busy = false;
        gameOver = false;
        soundEnabled = true;
        busy3 = false;
    }

    private static void paintBattlePanel(Graphics g)
    {
        // battleArgs[0] == 0 hides the panel. battleArgs[7] is x in 14-bit fixed point and
        // battleArgs[6] its total width.
        if(battleArgs[0] == 0)
            return;
        int bracketBounds[] = getTileRectAt(sprites[3], 5);
        int bracketW = bracketBounds[2] - bracketBounds[0];
        int bracketH = bracketBounds[3] - bracketBounds[1];
        // The middle stretch is the width minus two widths of left bracket frame 5, assumed equal
        // for right bracket frame 7.
        int barW = battleArgs[6] - (bracketW << 1);
        int tileBounds[] = getTileRectAt(sprites[3], 6);
        int tileW = tileBounds[2] - tileBounds[0];
        int x = battleArgs[7] >> 14;
        int y = 72;
        sprites[3].paintFrame(g, 5, x, y, 0);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipRect(x + bracketW, y, barW, bracketH);
        // One extra tile covers the remainder and the clip trims the overhang. For example, barW
        // 50 with tileW 16 draws 4 tiles spanning 64, cut to 50.
        for(int i = 0; i < (barW / tileW) + 1; i++)
            sprites[3].paintFrame(g, 6, (x + bracketW) + i * tileW, y, 0);

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        sprites[3].paintFrame(g, 7, (x + battleArgs[6]) - bracketW, y, 0);
        bulletTypes[0].setPalette(1);
        // While battleArgs[2] is 0, the first slot tracks player.stats[5] on every paint.
        if(battleArgs[2] == 0)
            battleArgs[1] = player.stats[5];
        setTimeSlot(0, battleArgs[1]);
        setTimeSlot(1, battleArgs[3]);
        int textX = x + (battleArgs[6] >> 1);
        int textY = y + (bracketH >> 1);
        int textIndex = battleArgs[4];
        int textParam = battleArgs[5];
        Sprite fontList[] = bulletTypes;
        Graphics g1 = g;
        int totalChars = getFrameValue2(textIndex, textParam);
        int keyIndex = getFrameDelta(textIndex, textParam, totalChars);
        cacheStart = 0;
        argIndex = 0;
        cacheCol = 0;
        blockIndex = 0;
        cacheX = textIndex;
        cacheY = textParam;
        cacheWidth = fontList[0].getLineSpacing();
        cacheRow = 0;
        cacheX = -1;
        drawText(g1, fontList, null, frameData2[textIndex], totalChars, keyIndex, textX, textY, 3);
    }

    static void initPanel()
    {
        channelStates[0] = 1;
        int bracketBounds[] = getTileRectAt(sprites[3], 8);
        // Subtraction binds tighter than the shifts here and below. This is twice the frame 8
        // width, and the start position is -width in 14-bit fixed point.
        channelStates[1] = bracketBounds[2] - bracketBounds[0] << 1;
        // Both slots hold 99 while the line width is measured.
        setTimeSlot(0, 99);
        setTimeSlot(1, 99);
        channelStates[1] += measureLine(bulletTypes[0], 1, 7);
        channelStates[2] = 0 - channelStates[1] << 14;
    }

    private static void reloadTimers()
    {
        int frameCount = sprites[10].subFrameCounts.length;
        if(layerA != null)
        {
            for(int i = 0; i < 20; i++)
                if(layerA[i] != null)
                {
                    for(int j = 0; j < layerA[i].length; j++)
                        if(layerA[i][j] == 10)
                        {
                            // layerB holds a frame index spanning sprites[10] then sprites[11].
                            // With 12 frames in sprites[10], index 14 becomes animation 2 of
                            // sprites[11].
                            int frame = layerB[i][j];
                            spriteGrid[i][j].timer = 0;
                            if(frame < frameCount)
                                spriteGrid[i][j].setSprite(sprites[10]);
                            else
                            {
                                spriteGrid[i][j].setSprite(sprites[11]);
                                frame -= frameCount;
                            }
                            spriteGrid[i][j].setAnimation(frame);
                        }

                }

        }
    }

    private static void updateScreen(int screen)
    {
        for(int i = 0; i < tileLayers[screen].length; i++)
        {
            short elem[] = tileLayers[screen][i];
            short type = elem[0];
            if(type == 0)
            {
                short spriteId = elem[4];
                short frameId = elem[5];
                if(frameId >= 0)
                    spriteGrid[screen][spriteId].update();
            } else
            if(type == 1)
            {
                // Type 1 elements count field 15 down by frameTime, truncated to 16 bits and
                // clamped at 0.
                short timer = (short)(int)(elem[15] - frameTime);
                if(timer < 0)
                    timer = 0;
                elem[15] = timer;
            }
        }

    }

    private static void drawScreen(Graphics g, int screen, boolean highlighted, int viewIndex)
    {
        drawElements(g, screen, 0, 0, highlighted, viewIndex, -1);
    }

    private static void drawScreenFiltered(Graphics g, int screen, boolean highlighted, int viewIndex, int group)
    {
        drawElements(g, screen, 0, 0, false, -1, group);
    }

    private static void drawElements(Graphics g, int screen, int offsetX, int offsetY, boolean highlighted, int viewIndex, int group)
    {
        for(int i = 0; i < tileLayers[screen].length; i++)
        {
            short type = tileLayers[screen][i][0];
            switch(type) {
                case 0: // '\0'
                    // Only type 0 elements with a nonzero field 6 are drawn. A viewIndex of -1
                    // accepts any field 8, but field 9 must equal group, so drawScreen draws only
                    // group -1.
                    if(tileLayers[screen][i][6] != 0 && (viewIndex == -1 || tileLayers[screen][i][8] == viewIndex) && tileLayers[screen][i][9] == group)
                        drawGraphItem(g, screen, i, offsetX, offsetY, highlighted);
                    break;

                default:
                    break;
            }
        }

    }

    private static void copyScreenState(int screen)
    {
        short elements[][] = tileLayers[screen];
        short origins[][] = elementCounts[screen];
        short target[][] = elements;
        for(int i = 0; i < target.length; i++)
        {
            // Resets positions from the origins row by row. elementCounts[screen] needs at least
            // as many rows.
            target[i][1] = origins[i][0];
            target[i][2] = origins[i][1];
        }

    }

    private static void updateTimerStates(int screen)
    {
        short elements[][] = tileLayers[screen];
        for(int i = 0; i < elements.length; i++)
        {
            short elem[] = elements[i];
            short type = elem[0];
            if(type == 1)
            {
                // A negative duration means a default. With no movement it becomes 0 and the
                // element is skipped, otherwise 1000.
                if(elem[14] < 0)
                {
                    if(elem[11] == 0 && elem[12] == 0)
                    {
                        elem[14] = 0;
                        continue;
                    }
                    elem[14] = 1000;
                }
                // remaining = duration + delay, so drawElementAt holds the full offset for the
                // delay, then slides to rest.
                elem[15] = (short)(elem[14] + elem[13]);
            }
        }

    }

    private static int getElemX(int screen, int elem)
    {
        return tileLayers[screen][elem][1];
    }

    static int getElemY(int screen, int elem)
    {
        return tileLayers[screen][elem][2];
    }

    private static void setElemX(int screen, int elem, short value)
    {
        tileLayers[6][elem][1] = 0;
    }

    private static void setVisibility(int screen, int elem, boolean visible)
    {
        // Only type 0 elements carry a visibility field, so other types are left unchanged.
        if(tileLayers[screen][elem][0] == 0)
            tileLayers[screen][elem][6] = (short)(visible ? 1 : 0);
        else
            (new StringBuffer()).append("AURORA_INTERFACES_setVisibility WARNING: it is not a k_GFE_GraphItem, screen:").append(screen).append(" elemId:").append(elem).toString();
    }

    private static boolean hasElement(int screen)
    {
        if(elemIndex[screen] != -1)
            return true;
        else
            return false;
    }

    private static int getSelectedValue(int screen)
    {
        // Selection sentinel -1 means none; the value returned is field 14 of the selected
        // element.
        if(hasElement(screen))
            return tileLayers[screen][elemIndex[screen]][14];
        else
            return -1;
    }

    private static short getVisibility(int screen, int elem)
    {
        if(tileLayers[16][2][0] == 0)
            return tileLayers[16][2][6];
        else
        {
            (new StringBuffer()).append("AURORA_INTERFACES_setVisibility WARNING: it is not a k_GFE_GraphItem, screen:").append(16).append(" elemId:").append(2).toString();
            return 0;
        }
    }

    private static void setPalette(int screen, int elem, int palette)
    {
        // Type 1 keeps its palette in field 9 and type 0 in field 10. Other types are left
        // unchanged.
        if(tileLayers[10][elem][0] == 1)
            tileLayers[10][elem][9] = (short)palette;
        else
        if(tileLayers[10][elem][0] == 0)
            tileLayers[10][elem][10] = (short)palette;
        else
            (new StringBuffer()).append("AURORA_INTERFACES_setElementPalette WARNING: neither k_GFE_TextAreaItem nor k_GFE_GraphItem").append(", screen:").append(10).append(" id:").append(elem).toString();
    }

    private static void setElemY(int screen, int elem, short value)
    {
        tileLayers[screen][elem][2] = value;
    }

    private static int getElemWidth(int screen, int elem)
    {
        return tileLayers[screen][elem][3];
    }

    private static int getElemHeight(int screen, int elem)
    {
        // For type 0 the height comes from the sprite frame bounds, and a negative frame id yields
        // -1. Other types store it in field 4.
        if(tileLayers[screen][elem][0] == 0)
        {
            short frameId = tileLayers[screen][elem][4];
            if(frameId >= 0)
            {
                short spriteId = tileLayers[screen][elem][3];
                int bounds[] = frameRect(sprites[spriteId], frameId, 0, 0, 0);
                return bounds[3] - bounds[1];
            } else
            {
                (new StringBuffer()).append("AURORA_INTERFACES_getHeight WARNING: it is neither k_GFE_RectItem nor ").append(", screen:").append(screen).append(" elemId:").append(elem).toString();
                return -1;
            }
        } else
        {
            return tileLayers[screen][elem][4];
        }
    }

    private static void drawElement(Graphics g, int screen, int elem, int textId, int textParam)
    {
        drawElementAt(g, screen, elem, null, 0, textId, textParam, 0, 0, -1, -1);
    }

    private static boolean drawElementAt(Graphics g, int screen, int elem, byte data[], int dataIndex, int textId, int textParam, int offsetX, int offsetY, int paletteOverride, 
            int extraArg)
    {
        int slideX = 0;
        int slideY = 0;
        short elemData[] = tileLayers[screen][elem];
        short duration = elemData[14];
        short remaining = elemData[15];
        short moveX = elemData[11];
        short moveY = elemData[12];
        // Example: duration 1000, delay 200, moveX -50. At remaining 1200 the offset is -50, at
        // 500 it is -25 and at 0 it is 0. duration 0 leaves no offset until remaining exceeds it.
        if(remaining <= duration)
        {
            if(duration > 0)
            {
                slideX = (moveX * remaining) / duration;
                slideY = (moveY * remaining) / duration;
            }
        } else
        {
            slideX = moveX;
            slideY = moveY;
        }
        int drawX = getElemX(screen, elem) + offsetX + slideX;
        int drawY = getElemY(screen, elem) + offsetY + slideY;
        int fontOverride = -1;
        short fontIndex = fontOverride == -1 ? tileLayers[screen][elem][7] : (short)fontOverride;
        int palette = paletteOverride == -1 ? (int)tileLayers[screen][elem][9] : paletteOverride;
        short width = tileLayers[screen][elem][3];
        short height = tileLayers[screen][elem][4];
        int flags = 0;
        // Field 6 values 0, 1, 2 map to flags 4, 1, 8, and field 5 values 0, 1, 2 add 0x10, 2,
        // 0x20.
        if(tileLayers[screen][elem][6] == 0)
            flags = 4;
        else if(tileLayers[screen][elem][6] == 1)
            flags = 1;
        else if(tileLayers[screen][elem][6] == 2)
            flags = 8;
        if(tileLayers[screen][elem][5] == 0)
            flags |= 0x10;
        else if(tileLayers[screen][elem][5] == 1)
            flags |= 2;
        else if(tileLayers[screen][elem][5] == 2)
            flags |= 0x20;
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipX2 = clipX1 + g.getClipWidth();
        int clipY2 = clipY1 + g.getClipHeight();
        int drawX1 = drawX;
        int drawY1 = drawY;
        int drawX2 = drawX1 + width;
        int drawY2 = drawY1 + height;
        // Elements whose box misses the current clip are not drawn and return false.
        if(drawX1 <= clipX2 && drawX2 >= clipX1 && drawY1 <= clipY2 && drawY2 >= clipY1)
        {
            int clipL = maxInt(drawX1, clipX1);
            int clipT = maxInt(drawY1, clipY1);
            int clipR = minInt(drawX2, clipX2);
            int clipB = minInt(drawY2, clipY2);
            // The clip extends 2 px above the intersection. The caller's clip is restored before
            // returning, but the font palette change remains.
            g.setClip(clipL, clipT - 2, clipR - clipL, clipB - (clipT - 2));
            bulletTypes[fontIndex].setPalette(palette);
            boolean success;
            if(extraArg > -1)
                success = drawTextBlock(g, bulletTypes, null, textId, textParam, fontIndex, drawX, drawY, width, height, extraArg, flags);
            else
                success = drawTextBlock(g, bulletTypes, null, textId, textParam, fontIndex, drawX, drawY, width, height, 0, flags);
            g.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
            return success;
        } else
        {
            return false;
        }
    }
   private static boolean initPending = true;
   private static int menuOffset = 0;
   private static boolean popupVisible = false;
   private static boolean hintVisible = false;
   private static boolean levelStarted = false;
   private static boolean levelFinished = false;
   private static boolean vibrationEnabled = false;
   private static int speedLevel = 2;
   private static int selectedOption;
   private static int optionCount;
   private static boolean transitionActive = false;
   private static int introStep;
   private static int boardCursor;
   private static int boardSize;
   private static int boardOffset;
   private static int scrollPos;
    private static int scrollLimit;
   private static int azFlag;
   private static int bbFlag;
   private static boolean overlayVisible;

   /**
    * Draws one element of a screen when its static flag matches drawStatic, so static and animated
    * elements can be drawn in separate passes. Static frames go to backBuffer2; animated elements
    * always go to the passed graphics.
    */
   private static void drawGraphItem(Graphics graphics, int screen, int element, int offsetX, int offsetY, boolean drawStatic) {
      boolean isStatic;
      // Only elements of type 0 carry a static flag at index 7. Any other type is treated as
      // non-static.
      if(tileLayers[screen][element][0] == 0) {
         isStatic = tileLayers[screen][element][7] != 0;
      } else {
         new StringBuffer().append("AURORA_INTERFACES_getIsStatic WARNING: it is not a k_GFE_GraphItem, screen:").append(screen).append(" elemId:").append(element).toString();
         isStatic = false;
      }

      if(isStatic == drawStatic) {
         short[] item = tileLayers[screen][element];
         short spriteIndex = item[3];
         short palette = item[10];
         short frame = item[4];
         short anim = item[5];
         int x = getElemX(screen, element) + offsetX;
         int y = getElemY(screen, element) + offsetY;
         // sprite slot 10 is drawn through the screen's animation objects
         if(spriteIndex != 10) {
            sprites[spriteIndex].setPalette(palette);
         } else if(player != null && (Entity.displayFlags & 512) != 0) {
            spriteGrid[screen][frame].sprite.setPalette(player.attributes[3]);
         } else {
            spriteGrid[screen][frame].sprite.setPalette(0);
         }

         // A negative anim index means a plain sprite frame. Otherwise the screen's animation
         // object at index frame is positioned and painted.
         if(anim < 0) {
            if(sprites[spriteIndex].cellStart.length < frame) {
               new StringBuffer().append("AURORA_INTERFACES_drawGraphItem WARNING: Frame not initialized element:").append(element).append(" sprite:").append(spriteIndex).append(" frame:").append(frame).append(" anim:").append(anim).toString();
            }

            sprites[spriteIndex].paintFrame(isStatic?backBuffer2:graphics, frame, x, y, 0);
         } else {
            // Sprite slot 10 takes its variant from player attribute 2 while display flag 128 is
            // set, and falls back to variant 1.
            if(spriteIndex == 10) {
               if(player != null && (Entity.displayFlags & 128) != 0) {
                  spriteGrid[screen][frame].sprite.setPalette(player.attributes[2]);
               } else {
                  spriteGrid[screen][frame].sprite.setPalette(1);
               }
            }

            spriteGrid[screen][frame].setPosition(x, y);
            spriteGrid[screen][frame].paint(graphics);
         }

      }
   }

   /**
    * Mode, target and selected prop can only be changed while the active slot is still
    * initialising (state 1).
    */
   static void setContextMode(int mode) {
      if(actionTable[activeSlot][0] == 1) {
         actionTable[activeSlot][1] = mode;
      }

   }

   static void setContextTarget(int target) {
      if(actionTable[activeSlot][0] == 1) {
         actionTable[activeSlot][2] = target;
      }

   }

   /**
    * Binds the first prop whose id matches targetId. If no prop matches, the slot is left
    * unchanged. The slot caches the prop index, attributes 18 and 4, and the sprite index packed
    * from its frame info. Its values for animations 29 and 85 are stored alongside.
    */
   static void selectTarget(int targetId) {
      if(actionTable[activeSlot][0] == 1) {
         for(int index = 0; index < props.length; ++index) {
            if(props[index].id == targetId) {
               actionTable[activeSlot][5] = index;
               actionTable[activeSlot][6] = props[index].attributes[18];
               actionTable[activeSlot][7] = props[index].attributes[4];
               Entity.attachContext(props[index].attributes, activeSlot);
               int frameInfo = props[index].attributes[8];
               actionTable[activeSlot][10] = getOpTileSetIndex(getFrameValue(frameInfo, 1), getFrameValue(frameInfo, 2));
               actionTable[activeSlot][11] = getFrameValue(frameInfo, 4);
               actionTable[activeSlot][12] = 29;
               actionTable[activeSlot][13] = getFrameAttr(sprites[actionTable[activeSlot][10]], 29, 0);
               actionTable[activeSlot][14] = getFrameAttr(sprites[actionTable[activeSlot][10]], 85, 0);
               break;
            }
         }
      }

   }

   /**
    * Sets up a slot with no prop. Index 5 holds -1, and index 6 holds the remaining capacity, e.g.
    * capacity 10 with 3 spent gives 7. Animations 32 and 39 of the given sprite are used.
    */
   static void initContext(int spriteIndex, int reserved, int reservedExtra) {
      actionTable[activeSlot][5] = -1;
      actionTable[activeSlot][6] = Entity.capacity - Entity.spent;
      actionTable[activeSlot][7] = Entity.capacity;
      actionTable[activeSlot][10] = spriteIndex;
      actionTable[activeSlot][11] = 0;
      actionTable[activeSlot][12] = 32;
      actionTable[activeSlot][13] = getFrameAttr(sprites[actionTable[activeSlot][10]], 32, 0);
      actionTable[activeSlot][14] = getFrameAttr(sprites[actionTable[activeSlot][10]], 39, 0);
   }

   static void setContextAction(int action) {
      actionTable[activeSlot][4] = action;
      touchTimer(actionTable[activeSlot][18]);
   }

   static void releaseContext(int slot) {
      freezeTimer(actionTable[slot][18]);
   }

   static void stopContext(int slot) {
      thawTimer(actionTable[slot][18]);
   }

   /**
    * The three slide setters keep exactly one of indices 15, 16 and 17 set and zero the other two.
    * Index 19 records the direction as -1, 1 or 0. A downward slide also forces mode 5.
    */
   static void setSlideLeft(int amount) {
      actionTable[activeSlot][15] = amount;
      actionTable[activeSlot][16] = 0;
      actionTable[activeSlot][17] = 0;
      actionTable[activeSlot][19] = -1;
   }

   static void setSlideRight(int amount) {
      actionTable[activeSlot][16] = amount;
      actionTable[activeSlot][15] = 0;
      actionTable[activeSlot][17] = 0;
      actionTable[activeSlot][19] = 1;
   }

   static void setSlideDown(int amount) {
      actionTable[activeSlot][17] = amount;
      actionTable[activeSlot][16] = 0;
      actionTable[activeSlot][15] = 0;
      actionTable[activeSlot][1] = 5;
      actionTable[activeSlot][19] = 0;
   }

   static void setContextCount(int count) {
      actionTable[activeSlot][20] = count;
   }

   static int getContextValue() {
      return actionTable[activeSlot][16];
   }

   /**
    * Takes the first free slot for the new context and returns its index, or -1. Only indices 0 to
    * 9 are accepted: with all ten in use, the scan stops at 10. A new slot is marked initialising,
    * with fields 1 to 19 at -1, count 0 and no cache slot.
    */
   static int allocateContext() {
      int index = 0;

      while(index < 21) {
         if(index == 10 || actionTable[index][0] == 0) {
            activeSlot = index;
            break;
         }

         ++index;
      }

      if(activeSlot >= 10) {
         --activeSlot;
         return -1;
      } else if(actionTable[activeSlot][0] != 0) {
         new StringBuffer().append("WARNING Bad contextual UI init state ").append(actionTable[activeSlot][0]).toString();
         --activeSlot;
         return -1;
      } else {
         actionTable[activeSlot][0] = 1;

         for(index = 1; index < 21; ++index) {
            actionTable[activeSlot][index] = -1;
         }

         actionTable[activeSlot][20] = 0;
         actionTable[activeSlot][18] = -1;
         return activeSlot;
      }
   }

   /**
    * Out-of-range slots and the slot that is already active are ignored, so refreshContexts does
    * not run again for them.
    */
   static void selectContext(int slot) {
      if(slot >= 0 && slot < 10 && activeSlot != slot) {
         activeSlot = slot;
         refreshContexts();
      }

   }

   static void setContextPending(int slot) {
      actionTable[slot][0] = 4;
   }

   /**
    * Only a slot in the background (state 4) can be focused. Every other slot in use is pushed to
    * the background.
    */
   static void focusContext(int slot) {
      int index;
      if(actionTable[slot][0] == 4) {
         for(index = 0; index < 10; ++index) {
            if(index == slot) {
               actionTable[index][0] = 2;
            } else if(actionTable[index][0] != 0) {
               actionTable[index][0] = 4;
            }
         }
      }

   }

   /**
    * Focuses the active slot and backgrounds the other used slots. Mode 1 gets a fresh cache slot
    * on every refresh, and mode 4 points animation 8 at the slot's sprite.
    */
   static void refreshContexts() {
      int index = 0;

      while(index < 10) {
         if(index == activeSlot) {
            if(activeSlot == 0) {
               actionTable[index][0] = 2;
            } else {
               actionTable[index][0] = 2;
            }
         } else if(actionTable[index][0] != 0) {
            actionTable[index][0] = 4;
         }

         ++index;
      }

      if(actionTable[activeSlot][1] == 1) {
         actionTable[activeSlot][18] = allocCacheSlot();
      }

      switch(actionTable[activeSlot][1]) {
      case 1:
         widgets[9].setAnimation(40);
         return;
      case 2:
         return;
      case 3:
         return;
      case 4:
         widgets[8].setSprite(sprites[actionTable[activeSlot][10]]);
         break;
      default:
         break;
      }

   }

   /**
    * The cache slot is released before the shift, while index 18 still belongs to the removed
    * slot.
    */
   static void removeContext(int slot) {
      if(slot >= 0 && actionTable[slot][0] != 0) {
         actionTable[slot][0] = 0;
         releaseCacheSlot(actionTable[slot][18]);
         actionTable[slot][18] = -1;

         int index;
         // shift the following slots down by one and rebind them
         for(index = 0; index < 10; ++index) {
            if(index > slot) {
               int[] swap = actionTable[index - 1];
               actionTable[index - 1] = actionTable[index];
               actionTable[index] = swap;
               if(actionTable[index - 1][0] != 0) {
                  if(actionTable[index - 1][1] == 4 && actionTable[index - 1][2] == 4) {
                     Entity.attachContext(props[actionTable[index - 1][5]].attributes, index - 1);
                  } else if(actionTable[index - 1][1] == 1 && actionTable[index - 1][2] == 1) {
                     Entity.attachEmptyContext(index - 1);
                  }

                  activeSlot = index - 1;
               }
            }
         }

         // Afterwards the highest slot still in use becomes active and focused. If none is left,
         // activeSlot stays -1.
         activeSlot = -1;

         for(index = 9; index >= 0; --index) {
            if(actionTable[index][0] != 0) {
               activeSlot = index;
               actionTable[activeSlot][0] = 2;
               break;
            }
         }

      }
   }

   private static void initIntro() {
      difficulty = 2;
      introStep = 0;
      bulletTypes[0].setPalette(0);
      short spriteIndex = tileLayers[10][46][3];
      short frame = tileLayers[10][46][4];
      short anim = tileLayers[10][46][5];
      showPopup(0, spriteIndex, frame, tileLayers[10][46][1], tileLayers[10][46][2], anim, true, false);
   }

   /**
    * Levels 0 and 1 each mark one pair of elements with state 2. Any other level leaves all four
    * at state 1.
    */
   private static void setDifficulty(int level) {
      difficulty = level;
      if(level == 0) {
         setPalette(10, 22, 2);
         setPalette(10, 23, 2);
         setPalette(10, 28, 1);
         setPalette(10, 29, 1);
      } else if(difficulty == 1) {
         setPalette(10, 22, 1);
         setPalette(10, 23, 1);
         setPalette(10, 28, 2);
         setPalette(10, 29, 2);
      } else {
         setPalette(10, 22, 1);
         setPalette(10, 23, 1);
         setPalette(10, 28, 1);
         setPalette(10, 29, 1);
      }

      loaded = true;
   }

   private static boolean isComplete(int screen, int element) {
      int maxValue = Entity.getStat(player, 1) >> 14;
      if(getStatThree(screen, element) == maxValue && getStatOne(screen, element) == getMapCell(screen, element) - 1 && getStatTwo(screen, element) == getStatOne(screen, element)) {
         return true;
      } else {
         return false;
      }
   }

   /**
    * The result is in 14-bit fixed point, because the shift applies to the difference. A maximum
    * of 20 and a current value of 15 give 5 << 14 = 81920.
    */
   private static int getRemaining(int screen, int element) {
      int maxValue = Entity.getStat(player, 1) >> 14;
      return maxValue - getStatThree(screen, element) << 14;
   }

   private static void drawProgressBar(Graphics graphics, int screen, int element, int layout) {
      int level = getStatOne(screen, element);
      int count = getStatTwo(screen, element);
      // Each level owns two consecutive frames: the empty bar at 56 + 2 * level and its fill frame
      // right after.
      int frame = 56 + (level << 1);
      int y = 100;
      int fillFrame = frame + 1;
      if(layout == 24) {
         y = 100 + 70;
      } else {
         y = 232;
      }

      sprites[3].paintFrame(graphics, frame, 49, y, 0);

      for(int step = 0; step < count; ++step) {
         int[] rect = getTileRawRect(sprites[3], frame, step);
         sprites[3].paintFrame(graphics, 57 + (level << 1), 49 + rect[0], y + rect[1], 0);
      }

      int[] barRect = getTileRawRect(sprites[3], frame, count);
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      int barWidth = barRect[2];
      // fixed-point percentage of the current value against the maximum
      int percent = (getStatThree(screen, element) * 100 << 14) / (Entity.getStat(player, 1) >> 14) >> 14;
      int fillWidth = (percent * barWidth << 14) / 100 >> 14;
      graphics.setClip(49 + barRect[0], y + barRect[1], fillWidth, barRect[3]);
      sprites[3].paintFrame(graphics, fillFrame, 49 + barRect[0], y + barRect[1], 0);
      // The caller's clip is restored so the partial fill clip does not leak into later drawing.
      graphics.setClip(clipX, clipY, clipWidth, clipHeight);
   }

   private static void enterStage(int stage) {
      clearOverlay(0);
      pushScreen(10, stage);
      switch(subState) {
      case 0:
         drawScreen(backBuffer2, 11, true, -1);
         lastUpdate2 = 0;
         hudStyle = 0;
         boardReady = false;
         // A board size is read only when element 4 is of type 7. Otherwise it is 0.
         eventState = tileLayers[11][4][0] == 7?(int)tileLayers[11][4][3]:0;
         break;
      case 1:
         drawScreen(backBuffer2, 17, true, -1);
         drawElement(backBuffer2, 17, 2, 0, 5);
         // The scroll values are in 14-bit fixed point: 5308416 is 324 << 14, and the limit is the
         // negative height of the text.
         scrollPos = 5308416;
         scrollLimit = -measureLine(bulletTypes, null, 4, 2, 0, 240, 110592, 0) << 14;
         break;
      case 2:
         drawScreen(backBuffer2, 13, true, -1);
         lastUpdate2 = 0;
         hudStyle = 0;
         boardReady = true;
         eventState = 1;
         break;
      default:
         break;
      }

      advanceHistory();
   }

   /**
    * Scrolls the text up by speed times frameTime, in 14-bit units. Keys in mask 16388 speed it
    * up, and keys in mask 258 reverse it. The product is taken in long so that a long frame cannot
    * overflow int.
    */
   private static boolean updateScroll(boolean useKeys) {
      boolean wrapped = false;
      int speed = 491;
      if(useKeys && (cursorX4 & 16388) != 0) {
         speed = 1638;
      } else if(useKeys && (cursorX4 & 258) != 0) {
         speed = -1638;
      }

      scrollPos = (int)((long)scrollPos - (long)speed * frameTime);
      // Once the text has passed the limit, it restarts at 432 << 14 (the bottom of the 432-pixel
      // screen) and reports the wrap. Reversing past the bottom jumps straight to the end.
      if(scrollPos < scrollLimit) {
         scrollPos = 7077888;
         wrapped = true;
      } else if(scrollPos > 7077888 && speed < 0) {
         scrollPos = scrollLimit;
      }

      loaded = true;
      return wrapped;
   }

   private static void drawHud(Graphics graphics) {
      bulletTypes[0].setPalette(0);
      setTimeSlot(0, offsets[0]);
      setTimeSlot(1, offsets[1]);
      setTimeSlot(2, offsets[2]);
      int width = getElemWidth(17, 5);
      int height = getElemHeight(17, 5);
      int x = getElemX(17, 5);
      int y = getElemY(17, 5);
      graphics.getClipX();
      graphics.getClipY();
      graphics.getClipWidth();
      graphics.getClipHeight();
      setTimeSlot(0, offsets[0]);
      setTimeSlot(1, offsets[1]);
      setTimeSlot(2, offsets[2]);
      graphics.setClip(x, y, width, height);
      bulletTypes[1].setPalette(2);
      // The text is clipped to element 5 and drawn at the integer part of scrollPos.
      drawTextBlock(graphics, bulletTypes, null, 4, 2, 0, 0, scrollPos >> 14, 240, -(scrollLimit >> 14), 0, 17);
      // The clip is reset to the full 240x432 screen, not to the caller's clip.
      graphics.setClip(0, 0, 240, 432);
      width = getElemWidth(17, 6);
      height = getElemHeight(17, 6);
      drawGradientBar(graphics, getElemX(17, 6), getElemY(17, 6), width, height, -16777216, 16777216);
      width = getElemWidth(17, 7);
      height = getElemHeight(17, 7);
      drawGradientBar(graphics, getElemX(17, 7), getElemY(17, 7), width, height, 16777216, -16777216);
   }

   /**
    * Resets the 15 per-kind counters to -1 (kind absent) and every flag counter except index 2.
    * For each kind other than 9, the first unit index is recorded and counter 1 counts the
    * distinct kinds. Type 69 pickups are tallied into counter 7 or 9 by attribute 0.
    */
   private static void resetCounters(Entity[] units, Entity[] pickups) {
      int index;
      for(int slot = 0; slot < 15; ++slot) {
         scriptBytes[slot] = -1;
         levelCodes[slot] = -1;
      }

      for(index = 0; index < 11; ++index) {
         if(index != 2) {
            unitFlags[index] = 0;
         }
      }

      for(index = 0; index < units.length; ++index) {
         if(units[index].type == 5 && units[index].attributes[3] != 9) {
            int kind = units[index].attributes[3];
            if(scriptBytes[kind] < 0) {
               scriptBytes[kind] = 0;
               levelCodes[kind] = (short)index;
               ++unitFlags[1];
            }
         }
      }

      for(index = 0; index < pickups.length; ++index) {
         if(pickups[index].type == 69) {
            if(pickups[index].attributes[0] == 0) {
               ++unitFlags[7];
            } else if(pickups[index].attributes[0] == 1) {
               ++unitFlags[9];
            }
         }
      }

   }

   /**
    * The raw value -1 means unset. Other bytes are read unsigned and capped at 250.
    */
   private static int getCounter(int index) {
      if(unitFlags[index] == -1) {
         return -1;
      } else {
         int value;
         return (value = unitFlags[index] & 255) > 250?250:value;
      }
   }

   static void incrementCounter(int index) {
      int value;
      if((value = getCounter(index)) >= 0 && value < 250) {
         ++unitFlags[index];
      }

   }

   /**
    * Values outside 0 to 250 are ignored, so -1 can only come from the raw byte.
    */
   private static void setCounter(int index, int value) {
      if(value >= 0 && value <= 250) {
         unitFlags[index] = (byte)value;
      }

   }

   /**
    * Returns the first present kind at or after start, or -1 when none is left.
    */
   private static int findNextIndex(int start) {
      int found = -1;

      while(start < scriptBytes.length && found < 0) {
         if(scriptBytes[start] != -1) {
            found = start;
         }

         ++start;
      }

      return found;
   }

   private static int getByteCounter(int index) {
      return scriptBytes[index] & 255;
   }

   static void incrementSlot(Entity entity) {
      int kind;
      int value;
      // The counter stops at 255, so the byte never wraps back to 0.
      if((value = getByteCounter(kind = entity.attributes[3])) >= 0 && value < 255) {
         ++scriptBytes[kind];
      }

   }

   static void drawResults() {
      copyScreenState(15);
      boolean hasBonus = getCounter(10) > 0;
      setVisibility(15, 8, hasBonus);
      // When the bonus element is hidden, element 10 moves up by its full height and element 33 by
      // half of it, closing the gap.
      if(!hasBonus) {
         int bonusHeight = getElemHeight(15, 8);
         setElemY(15, 10, (short)(getElemY(15, 10) - bonusHeight));
         setElemY(15, 33, (short)(getElemY(15, 33) - (bonusHeight >> 1)));
      }

      drawScreen(backBuffer2, 15, true, -1);
      drawElement(backBuffer2, 15, 11, 0, 91);
      loadBounds();
      drawElement(backBuffer2, 15, 12, 0, 87);
      int searchFrom = 0;
      int iconY = getElemY(15, 15) + (getElemHeight(15, 15) >> 1);
      int collected = 0;

      // One row per distinct kind, visited in ascending kind order.
      for(int row = 0; row < unitFlags[1]; ++row) {
         int kind = findNextIndex(searchFrom);
         searchFrom = kind + 1;
         if(kind >= 0) {
            // The stored short is masked so that it is read as an unsigned index.
            int entityIndex = levelCodes[kind] & '\uffff';
            int variant = getFrameValue(kind, 4);
            enemies3[entityIndex].sprite.sprite.setPalette(variant);
            Sprite icon = enemies3[entityIndex].sprite.sprite;
            int iconX = getElemX(15, row + 15) + (getElemWidth(15, row + 15) >> 1);
            icon.paintAnimFrame(backBuffer2, 29, 0, iconX, iconY, 0);
            int shown;
            // Only the displayed number is capped at 99. The collected total uses the full count.
            if((shown = getByteCounter(kind)) > 99) {
               shown = 99;
            }

            setTimeSlot(0, shown);
            cacheX = -1;
            drawElement(backBuffer2, 15, row + 20, 0, 88);
            collected += getByteCounter(kind);
         }
      }

      int percent = 0;
      // The percentage is against counter 2 and capped at 100, e.g. 7 of 20 gives 35. It stays 0
      // when counter 2 is 0 or unset.
      if(getCounter(2) > 0 && (percent = collected * 100 / getCounter(2)) > 100) {
         percent = 100;
      }

      setCounter(5, percent);
      setTimeSlot(0, percent);
      // The stored record is read first, and it is written back only when the new percentage beats
      // it.
      readRecord();
      if(percent > bestScores[blockIndex2]) {
         bestScores[blockIndex2] = (byte)percent;
         writeRecord();
      }

      drawElement(backBuffer2, 15, 25, 0, 90);
      setTimeSlot(0, getCounter(3));
      setTimeSlot(1, getCounter(4));
      drawElement(backBuffer2, 15, 26, 0, 89);
      setTimeSlot(0, getCounter(6));
      setTimeSlot(1, getCounter(7));
      drawElement(backBuffer2, 15, 27, 0, 59);
      setTimeSlot(0, getCounter(8));
      setTimeSlot(1, getCounter(9));
      drawElement(backBuffer2, 15, 28, 0, 59);
      if(hasBonus) {
         setVisibility(15, 31, true);
         drawElement(backBuffer2, 15, 32, 0, 93);
      } else {
         setVisibility(15, 31, false);
      }

      pushScreen(15, 0);
      switch(hitCount) {
      case 0:
         setPanelMode(bgmVolume);
         break;
      case 1:
         setPanelMode(bgmVolume);
         break;
      case 2:
         setPanelMode(13);
         break;
      default:
         break;
      }

      playClip(7, 1);
   }

   static void setPhase(int phase) {
      hitCount = phase;
   }

   static void enableBb() {
      bbFlag = 1;
   }

   static void enableAz() {
      azFlag = 1;
   }

    /**
     * Flash speed in units per second.
     */
    private static final int FLASH_CYCLE = 200;
    /**
     * 100 in 14-bit fixed point (100 << 14).
     */
    private static final int FLASH_MAX = 1638400;
    private static long lastTickTime;
    private static int[] savedValues = new int[3];
    static int gameMode;
    private static boolean keyLocked = false;
    private static boolean exitRequested = false;
    private static int loadStep = 0;
    private static boolean resuming = false;
    private static int nextScreenState;
    private static boolean needsRepaint;
    private static String[] phoneModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
    private static boolean specialModel = false;
    private static boolean smallScreen = false;
    private static int flashColor = 0;
    private static short[][][] layerTiles;
    private static boolean layersReady;
    private static byte[] tileAttributes;
    private static int markerMode;
    private static int pulseTimer;
    private static int comboFadeTimer;
    private static int comboState;
    private static int bonusState;
    private static int bonusTextId;
    private static int bonusDuration;
    private static int specialFade;
    private static int specialFadeDir;
    private static int healthFlash;
    private static int healthFlashDir;
    private static int defaultFadeLevel;
    static int fadeTimer;
    private static int fadeLevel;
    private static int fadeAlpha;
    static short[][] collisionMap;
    static Entity collisionEntity;
    static Entity[] entities;
    static Entity[] mapEntities;
    private static Entity[] heightZones;
    private static Entity[] triggerZones;
    static short[][] baseCollisionMap;
    private static int healthFrame;
    private static int energyFrame;
    private static short[] columnOffsets;
    private static short[] rowOffsets;

    /**
     * Draws the health and energy bars only when barPos is set. The combo and bonus texts appear
     * only in screenState 7. The gauge at the bottom is always drawn. Player params are 14-bit
     * fixed point.
     */
    private static void drawStatusPanel(Graphics g, int x, int y, boolean barPos)
    {
        // Elements 4 and 5 are pinned to x 0 and the given y on every call.
        setElemX(6, 4, (short) 0);
        setElemX(6, 5, (short) 0);
        setElemY(6, 4, (short) y);
        setElemY(6, 5, (short) y);

        if (barPos)
        {
            int panelY = getElemY(6, 4);
            int frameOffset = healthFrame;
            // frameTime is in milliseconds, shifted into the same 14-bit fixed point as the flash
            // values.
            int delta = (int) frameTime << 14;
            byte[] data = sprites[3].getFrameRect(frameOffset + 66, 0);
            // Bar width scales with params[13] over params[17], both in whole units. For a
            // 60-pixel frame with 30 of 120 that gives 15. params[17] must be at least 1 << 14.
            int w0 = (data[2] & 0xff) * (player.params[13] >> 14) / (player.params[17] >> 14);
            int barY = data[1] + getElemY(6, 4);

            // Keeps a sliver visible while the value is positive but the ratio rounds below 2
            // pixels.
            if (player.params[13] > 0 && w0 < 2)
            {
                w0 = 2;
            }

            byte barX = data[0];

            if (healthFlashDir != 0)
            {
                // The flash rises at FLASH_CYCLE units per second, then falls back and stops at 0.
                // With frameTime 50 ms the step is 10 << 14, so 500 ms up and 500 ms down. delta
                // * FLASH_CYCLE stays in int range only while frameTime is below about 655 ms.
                if ((healthFlash += delta * FLASH_CYCLE / 1000 * healthFlashDir) > FLASH_MAX)
                {
                    healthFlash = FLASH_MAX;
                    healthFlashDir = -1;
                }
                else if (healthFlash < 0)
                {
                    healthFlash = 0;
                    healthFlashDir = 0;
                }

                // Maps 0..100 (14-bit fixed) to 0..255 in the red channel. At FLASH_MAX: 255 *
                // 1638400 / 100 >> 14 = 255.
                int intVal = 255 * healthFlash / 100 >> 14;
                flashColor = (intVal & 0xff) << 16;
                int max = player.params[17] >> 14;
                int dif = max - (player.params[13] >> 14);
                // While flashing, the empty part of the bar is drawn in the flash colour instead
                // of black.
                drawFramedRect(g, flashColor, flashColor, max, dif, barX, barY, data[2] & 0xff, data[3] & 0xff, 0, 0, 17);
            }
            else
            {
                g.setColor(0);
                g.fillRect(barX + w0, barY, (data[2] & 0xff) - w0, data[3] & 0xff);
            }

            if (w0 > 0)
            {
                drawVerticalGradient(g, barX, barY, w0, data[3] & 0xff, 3509249, 15264774);
            }

            // While widget 20 is animating it replaces the static frame, and widget 19 is drawn at
            // the frame's origin.
            if (widgets[20].isFinished())
            {
                sprites[3].paintFrame(g, frameOffset + 66, 0, panelY, 0);
            }
            else
            {
                widgets[20].setPosition(0, panelY);
                widgets[20].paint(g);
                byte[] frameData = sprites[3].getFrameRect(frameOffset + 66, 0);
                widgets[19].setPosition(0 + frameData[0], panelY + frameData[1]);
                widgets[19].paint(g);
            }

            // The second bar is shown only for the first five levels
            if ((0x1f & 1 << Entity.stage) != 0)
            {
                int energyY = getElemY(6, 4);
                int energyOffset = energyFrame;
                byte[] energyData = sprites[3].getFrameRect(energyOffset + 73, 0);
                int energyFill = (energyData[2] & 0xff) * (player.params[15] >> 14) / (player.params[18] >> 14);
                byte energyX = energyData[0];
                int energyBarY = energyData[1] + getElemY(6, 4);
                g.setColor(0);
                g.fillRect(energyX + energyFill, energyBarY, (energyData[2] & 0xff) - energyFill, energyData[3] & 0xff);

                if (energyFill > 0)
                {
                    drawVerticalGradient(g, energyX, energyBarY, energyFill, energyData[3] & 0xff, 150200, 457156);
                }

                int chargeFill;

                // The charge fill uses the same scale as the energy fill and is drawn over it.
                if ((chargeFill = (energyData[2] & 0xff) * (player.params[14] >> 14) / (player.params[18] >> 14)) > 0)
                {
                    drawVerticalGradient(g, energyX, energyBarY, chargeFill, energyData[3] & 0xff, 16380162, 16777215);

                    // In marker mode 1, widget 19 sits at the right end of the charge fill.
                    if (markerMode == 1)
                    {
                        widgets[19].setPosition(energyX + chargeFill, energyBarY);
                        widgets[19].paint(g);
                    }
                }

                if (widgets[21].isFinished())
                {
                    sprites[3].paintFrame(g, energyOffset + 73, 0, energyY, 0);
                }
                else
                {
                    widgets[21].setPosition(0, energyY);
                    widgets[21].paint(g);
                    byte[] frameData = sprites[3].getFrameRect(energyOffset + 73, 0);
                    widgets[19].setPosition(0 + frameData[0], energyY + frameData[1]);
                    widgets[19].paint(g);
                }
            }
        }

        if (screenState == 7)
        {
            if (comboCount > 0)
            {
                // A combo expires 1500 ms after comboTimer was last restarted by incrementCombo.
                boolean expired = getElapsed(comboTimer) > 1500;
                boolean pulseDone = true;
                int dur = 100;

                if (pulseTimer > -1)
                {
                    pulseDone = canReuseCacheSlot(pulseTimer, 1000);
                    int elapsed = getElapsed(pulseTimer);

                    if (pulseDone)
                    {
                        releaseCacheSlot(pulseTimer);
                        pulseTimer = -1;
                    }
                    else if (elapsed > 0)
                    {
                        // dur ≈ 200 - elapsed/10, falling from 200 at 0 ms to 100 at 1000 ms. For
                        // elapsed 500: 16384000/500 = 32768, 1638400/32768 = 50, so dur = 150.
                        dur = 100 + (100 - 1638400 / (16384000 / elapsed));
                    }
                    else
                    {
                        dur += 100;
                    }
                }

                // State 1 becomes 2 and state 3 becomes 0 once the fade slot has run 500 ms. This
                // runs before the expiry test, so a finished fade-out reaches state 0 and resets
                // comboCount in the same frame.
                if ((comboState == 1 || comboState == 3) && getElapsed(comboFadeTimer) >= 500)
                {
                    if (comboState == 1)
                    {
                        comboState = 2;
                    }
                    else if (comboState == 3)
                    {
                        comboState = 0;
                    }

                    releaseCacheSlot(comboFadeTimer);
                    comboFadeTimer = -1;
                }

                // An expired combo that never reached state 2 is dropped at once. One in state 2
                // or 3 fades out first (state 3) and cancels any pending bonus text.
                if (expired && comboState != 3 && comboState != 2)
                {
                    comboCount = 0;
                }
                else
                {
                    if (expired)
                    {
                        comboState = 3;

                        if (bonusState != 0)
                        {
                            bonusState = 0;
                            releaseCacheSlot(bonusTimer);
                            bonusTimer = -1;
                        }

                        if (comboFadeTimer < 0)
                        {
                            comboFadeTimer = allocCacheSlot();
                        }
                    }

                    if (!pulseDone)
                    {
                        setFlags(1);
                        setSetting(0, 0, dur);
                    }

                    int savedX = widgets[16].x;
                    widgets[16].x = savedX;
                    widgets[16].update();
                    widgets[16].paint(g);
                    widgets[16].x = savedX;
                    drawFlags = 2;
                    // Palette 1 is used only for the combo text. The saved palette is put back
                    // afterwards.
                    int savedPalette = bulletTypes[1].getPalette();
                    bulletTypes[1].setPalette(1);
                    byte[] srd = sprites[7].getFrameRect(0, 0);
                    setTimeSlot(0, comboCount);

                    if (!pulseDone)
                    {
                        unsetFlags(1);
                    }

                    int labelX;

                    // For srd[0] = 20 the label starts at -10, is clamped to 0, and is drawn at
                    // 10.
                    if ((labelX = srd[0] - 30) < 0)
                    {
                        labelX = 0;
                    }

                    // Frame rectangles are shifted down by 162 pixels (432 - 270).
                    drawTextBlock(g, bulletTypes, null, 6, 0, 1, labelX + 10, 432 + srd[1] - 270, srd[2], srd[3], 0, 40);
                    byte[] srd2 = sprites[7].getFrameRect(0, 1);
                    bulletTypes[1].setPalette(1);
                    byte countX;

                    if ((countX = srd2[0]) < 0)
                    {
                        countX = 0;
                    }

                    drawTextBlock(g, bulletTypes, null, 6, 2, 1, countX, 432 + srd2[1] - 270, srd2[2], srd2[3], 0, 36);
                    bulletTypes[1].setPalette(savedPalette);
                }
            }

            if (bonusState > 0)
            {
                if (getElapsed(bonusTimer) > bonusDuration)
                {
                    touchTimer(bonusTimer);

                    // A bonus shows 500 ms in state 1, then 1500 ms in state 2, and then its slot
                    // is released.
                    if (bonusState == 1)
                    {
                        bonusState = 2;
                        bonusDuration = 1500;
                    }
                    else if (bonusState == 2)
                    {
                        bonusState = 0;
                        releaseCacheSlot(bonusTimer);
                        bonusTimer = -1;
                    }
                    else if (bonusState == 2)
                    {
                        bonusState = 3;
                        bonusDuration = 500;
                    }
                }

                byte[] bonusData = sprites[7].getFrameRect(0, 2);
                drawFlags = 2;
                int savedPalette = bulletTypes[1].getPalette();
                bulletTypes[1].setPalette(1);
                drawTextBlock(g, bulletTypes, null, 6, bonusTextId, 1, bonusData[0], 432 + bonusData[1] - 270, bonusData[2] & 0xff, bonusData[3] & 0xff, 0, 36);
                bulletTypes[1].setPalette(savedPalette);
            }
        }

        drawGraphItem(g, 6, 4, -getElemX(6, 4), 0, false);
        byte[] trd = sprites[3].getFrameRect(33, 0);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Percentage of params[16] over params[19], in whole units. For 30 of 120: (3000 << 14) /
        // 120 >> 14 = 25. The shift by 14 overflows once params[16] exceeds about 1310 whole
        // units.
        int percent = ((player.params[16] >> 14) * 100 << 14) / (player.params[19] >> 14) >> 14;
        int fillHeight = percent * (trd[3] & 0xff) / 100;
        // The fill grows upward from the bottom edge of the frame rectangle. The clip limits
        // element 5 to that band and must be restored before drawing anything else.
        int fillTop = trd[1] + (trd[3] & 0xff) - fillHeight;

        g.setClip(trd[0] + getElemX(6, 4), fillTop + getElemY(6, 4), trd[2] & 0xff, fillHeight);
        drawGraphItem(g, 6, 5, 0, 0, false);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int delta = (int) frameTime << 14;

        // Uses the same ramp as the health flash and advances every frame, even when the bars are
        // not drawn.
        if (specialFadeDir != 0)
        {
            if ((specialFade += delta * FLASH_CYCLE / 1000 * specialFadeDir) > FLASH_MAX)
            {
                specialFade = FLASH_MAX;
                specialFadeDir = -1;
            }
            else if (specialFade < 0)
            {
                specialFade = 0;
                specialFadeDir = 0;
            }
        }

        byte[] valueData = sprites[3].getFrameRect(33, 1);
        int savedPalette = bulletTypes[0].getPalette();
        bulletTypes[0].setPalette(0);
        setTimeSlot(0, player.params[20]);

        // The value text is skipped while its left edge is at or below 30.
        if (valueData[0] + getElemX(6, 4) > 30)
        {
            drawTextBlock(g, bulletTypes, null, 6, 1, 0, valueData[0] + getElemX(6, 4), valueData[1] + getElemY(6, 4), valueData[2], valueData[3], 0, 3);
        }

        bulletTypes[0].setPalette(savedPalette);
    }

    static void incrementCombo()
    {
        // A fresh combo, or one fading out, fades in again from state 1.
        if (comboCount <= 0 || comboState == 3)
        {
            comboState = 1;
        }

        if (comboState == 1 && comboCount <= 0 || comboState == 3)
        {
            if (comboFadeTimer < 0)
            {
                comboFadeTimer = allocCacheSlot();
            }
            else
            {
                touchTimer(comboFadeTimer);
            }
        }

        comboCount++;
        // Counter 0 holds the highest combo count reached.
        int best = getCounter(0);

        if (comboCount > best)
        {
            setCounter(0, comboCount);
        }

        // A running pulse is not restarted, only started when none exists.
        if (pulseTimer < 0)
        {
            pulseTimer = allocCacheSlot();
        }

        touchTimer(comboTimer);

        // A bonus is shown at counts 5, 11, 17 and so on. The text id is 4 + count / 5, so 5 gives
        // 5 and 11 gives 6, capped at 14 from count 50 on.
        if (comboCount % 6 == 5)
        {
            if (bonusTimer < 0)
            {
                bonusTimer = allocCacheSlot();
            }
            else
            {
                touchTimer(bonusTimer);
            }

            bonusDuration = 500;
            bonusState = 1;

            if ((bonusTextId = 4 + comboCount / 5) > 14)
            {
                bonusTextId = 14;
            }
        }
    }

    private static void drawIcon(Graphics g, int icon, int frame, int x, int y)
    {
        // -1 means no icon. Codes without a frame, such as 4, also draw nothing.
        if (icon == -1)
        {
            return;
        }

        int[] shiftVal = getAnchorOffset(widgets[11], frame, true);
        int drawX = x + shiftVal[0];
        int drawY = y + shiftVal[1];
        int frmId = -1;

        switch (icon)
        {
            case 0:
                frmId = 81;
                break;

            case 1:
                frmId = 80;
                break;

            case 2:
                frmId = 88;
                break;

            case 3:
                frmId = 83;
                break;

            case 5:
                frmId = 82;
                break;

            default:
                break;
        }

        if (frmId > -1)
        {
            widgets[11].sprite.paintFrame(g, frmId, drawX, drawY, 0);
        }
    }

    static void updateCursorAnimation()
    {
        if (Entity.selectedTarget == -1)
        {
            // Animation 64 when nothing is targeted, 63 otherwise.
            widgets[11].setAnimation(64, 0);
            return;
        }

        widgets[11].setAnimation(63, 0);
    }

    static void resetCursor()
    {
        // Element coordinates are converted to 14-bit fixed point.
        widgets[11].x = getElemX(6, 7) << 14;
        widgets[11].y = getElemY(6, 7) << 14;
        updateCursorAnimation();
        widgets[11].rewind();
    }

    static void touchFadeTimer()
    {
        touchTimer(fadeTimer);

        // In fade mode -1 a touch also resets alpha to 128 and the level to its default.
        if (fadeMode == -1)
        {
            fadeAlpha = 128;
            fadeLevel = defaultFadeLevel;
        }
    }

    static short[][] mapTiles(short[][] tiles, byte[] tileMap)
    {
        // Rows are assumed equal in length. Negative tiles are empty and get flag 1.
        short[][] result = new short[tiles.length][tiles[0].length];

        for (int row = 0; row < tiles.length; ++row)
        {
            for (int col = 0; col < tiles[row].length; ++col)
            {
                if (tiles[row][col] < 0)
                {
                    result[row][col] = 1;
                }
                else
                {
                    result[row][col] = (short) tileToFlag(tileMap[tiles[row][col] & 0xffff]);
                }
            }
        }

        return result;
    }

    private static short[][] mapTilesBlended(short[][][] layers, byte[] baseMap, byte[] overlayMap)
    {
        // Both layers must have the dimensions of layer 0.
        short[][] result = new short[layers[0].length][layers[0][0].length];

        for (int row = 0; row < layers[0].length; ++row)
        {
            for (int col = 0; col < layers[0][row].length; ++col)
            {
                short baseTile = layers[0][row][col];
                short overlayTile = layers[1][row][col];
                int baseFlag;

                if (baseTile < 0)
                {
                    baseFlag = 1;
                }
                else
                {
                    baseFlag = tileToFlag(baseMap[baseTile]);
                }

                int overlayFlag;

                if (overlayTile < 0)
                {
                    overlayFlag = 1;
                }
                else
                {
                    overlayFlag = tileToFlag(overlayMap[overlayTile]);
                }

                // The overlay wins unless it has the default flag
                if (overlayFlag == 1)
                {
                    result[row][col] = (short) baseFlag;
                }
                else
                {
                    result[row][col] = (short) overlayFlag;
                }
            }
        }

        return result;
    }

    private static int tileToFlag(int tile)
    {
        switch (tile)
        {
            case 0:
                return 1;
            case 4:
                return 4;
            case 6:
                return 32;
            case 7:
                return 8192;
            case 8:
                return 128;
            case 10:
                return 64;
            case 12:
                return 2;
            case 14:
                return 512;
            // Unknown tile types get flag 1, the same as type 0.
            default:
                return 1;
        }
    }

    static void setCurrentEntity(Entity entity)
    {
        // Type 50 entities carry their own collision map. Everything else falls back to the base
        // map.
        if (entity != null && entity.type == 50)
        {
            collisionMap = Entity.getCollisionMap(entity);
            collisionEntity = entity;
            return;
        }

        collisionMap = blockFlags;
        collisionEntity = null;
    }

    private static void applyZoneTriggers()
    {
        for (int zone = 0; zone < heightZones.length; ++zone)
        {
            int left = heightZones[zone].sprite.x >> 14;
            int top = heightZones[zone].sprite.y >> 14;
            int firstCol = getTileX(left);
            int lastCol = getTileX(left + heightZones[zone].params[0]);
            int firstRow = getTileY(top);
            int lastRow = getTileY(top + heightZones[zone].params[1]);
            int df = heightZones[zone].params[2];

            // Heights are clamped to 0 or -1.
            if (df > 0)
            {
                df = 0;
            }
            else if (df < -1)
            {
                df = -1;
            }

            // The height is stored in the top bits of each cell
            for (int col = firstCol; col <= lastCol; ++col)
            {
                for (int row = firstRow; row <= lastRow; ++row)
                {
                    // Only -1 or 0 reach here. -1 sets both top bits (0xC000 after the short
                    // cast), 0 changes nothing, and the OR never clears a height already set.
                    collisionMap[col][row] |= (short) ((df & 0xf) << 14);
                }
            }
        }
    }

    private static int getZoneHeight(int x, int y)
    {
        int col = getTileX(x);
        int row = getTileY(y);
        int height = 0;

        // Points off the map have height 0.
        if (col < collisionMap.length && col >= 0 && row < collisionMap[col].length && row >= 0)
        {
            int sign;

            if ((collisionMap[col][row] & 0x8000) != 0)
            {
                sign = -16;
            }
            else
            {
                sign = 0;
            }

            // The cell is a short, so >> 14 already sign-extends. 0xC000 gives -1, 0x4000 gives 1,
            // and a cell without those bits gives 0.
            height = sign | collisionMap[col][row] >> 14;
        }
        else
        {
            new StringBuffer().append("COL_GetZFromCollisionMap out of range: (").append(x).append(",").append(y)
                    .append(")").toString();
        }

        return height;
    }

    static int getZoneDelta(int x, int y, int direction, int width, int originX, int height, int originY)
    {
        int checkX = x;
        int checkY = y;

        // Each direction code moves the point to the matching edge of the box described by width,
        // height and origin. The probe goes 16 pixels further out. Any other code compares the
        // point with itself and gives 0.
        switch (direction)
        {
            case 258:
                checkY = (y -= originY) - 16;
                break;

            case 1032:
                checkX = (x -= originX) - 16;
                break;

            case 4112:
                checkX = (x += width - originX - 1) + 16;
                break;

            case 16388:
                checkY = (y += height - originY - 1) + 16;
                break;

            default:
                break;
        }

        int fromHeight = getZoneHeight(x, y);
        int toHeight = getZoneHeight(checkX, checkY);
        return toHeight - fromHeight;
    }

    private static void releaseButtons()
    {
        for (int zone = 0; zone < triggerZones.length; ++zone)
        {
            int type = triggerZones[zone].type;
            int left = triggerZones[zone].sprite.x >> 14;
            int top = triggerZones[zone].sprite.y >> 14;
            int firstCol = getTileX(left);
            int lastCol = getTileX(left + triggerZones[zone].params[0]);
            int firstRow = getTileY(top);
            int lastRow = getTileY(top + triggerZones[zone].params[1]);

            for (int col = firstCol; col <= lastCol; ++col)
            {
                for (int row = firstRow; row <= lastRow; ++row)
                {
                    switch (type)
                    {
                        // Type 67 zones mark their cells with 0x100, the bit isBlockedDirectional
                        // reads.
                        case 67:
                            collisionMap[col][row] |= 0x100;
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // The zones are released and the array is cleared, so this can run only once per map. A
        // second call fails on the null array.
        for (int zone = 0; zone < triggerZones.length; ++zone)
        {
            triggerZones[zone].release(true);
            triggerZones[zone] = null;
        }

        triggerZones = null;
    }

    static boolean isBlockedDirectional(int x, int y, int direction, int width, int originX, int height, int originY)
    {
        // Same edge shift as getZoneDelta but without the 16-pixel probe. Points off the map are
        // never blocked.
        switch (direction)
        {
            case 258:
                y -= originY;
                break;

            case 1032:
                x -= originX;
                break;

            case 4112:
                x += width - originX - 1;
                break;

            case 16388:
                y += height - originY - 1;
                break;

            default:
                break;
        }

        int col = getTileX(x);
        int row = getTileY(y);

        if (col >= 0 && col < collisionMap.length && row >= 0 && row < collisionMap[0].length)
        {
            if ((collisionMap[col][row] & 0x100) != 0)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    private static void setEntityAt(int x, int y, boolean unused)
    {
        int viewX = cameraX2 >> 14;
        int viewY = cameraY >> 14;
        boolean onScreen = pointInRect(viewX, viewY, viewX + 240, viewY + 432, x, y);

        // Resets to the base map first, so the isSolidAt test reads base cells. If the base cell
        // has any bit of 650, or lies off the map, no entity is searched.
        setCurrentEntity((Entity) null);

        if (!isSolidAt(getTileX(x), getTileY(y), 650))
        {
            Entity found;

            // The on-screen test uses a 240 by 432 view at the camera position. Off screen, only
            // mapEntities is searched.
            if (onScreen)
            {
                found = Entity.findAt(x, y, false);
            }
            else
            {
                found = Entity.findAmong(x, y, mapEntities, 0, mapEntities.length, false, false);
            }

            setCurrentEntity(found);
        }
    }

    static boolean hasFlagAt(int x, int y, int mask)
    {
        // The current map is saved and restored so callers keep whatever map they had selected.
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);

        boolean found = isSolidAt(getTileX(x), getTileY(y), mask);

        setCurrentEntity(prev);
        return found;
    }

    static boolean isLineBlocked(int x1, int y1, int x2, int y2, int mask)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = abs(dx);
        int ady = abs(dy);
        int lineY0 = 0;

        // Returns true as soon as any sample point hits the mask. Segments shorter than 8 on both
        // axes return false without sampling.
        if (adx < 8 && ady < 8)
        {
            return false;
        }

        boolean found = false;

        // Walk along the longer axis in steps of 8
        if (adx < ady && ady != 0 || adx == 0)
        {
            if (dy < 0)
            {
                x1 = x2;
                dx = -dx;
                int t = y1;
                y1 = y2;
                y2 = t;
                dy = -dy;
            }

            if (dx != 0)
            {
                lineY0 = y1 - dy * x1 / dx;
            }

            int px = x1;
            int py = y1;

            while (py <= y2 && !found)
            {
                if (dx != 0)
                {
                    px = (py - lineY0) * dx / dy;
                }

                found = hasFlagAt(px, py, mask);
                py += 8;
            }
        }
        else
        {
            if (dx < 0)
            {
                int t = x1;
                x1 = x2;
                x2 = t;
                dx = -dx;
                y1 = y2;
                dy = -dy;
            }

            int intercept = y1 - dy * x1 / dx;
            int px = x1;

            while (px <= x2 && !found)
            {
                found = hasFlagAt(px, dy * px / dx + intercept, mask);
                px += 8;
            }
        }

        return found;
    }

    /**
     * Outside the map, a cell counts as solid on the base map but as open on an entity's own map.
     */
    private static boolean isSolidAt(int col, int row, int mask)
    {
        if (col < collisionMap.length && col >= 0 && row < collisionMap[col].length && row >= 0)
        {
            if ((collisionMap[col][row] & mask) != 0)
            {
                return true;
            }

            return false;
        }

        if (collisionEntity == null)
        {
            return true;
        }

        return false;
    }

    static boolean testFlagAt(int x, int y, int mask)
    {
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);

        int col = getTileX(x);
        int row = getTileY(y);
        // Unlike isSolidAt, points off the map never match.
        boolean found = col < collisionMap.length && col >= 0 && row < collisionMap[col].length && row >= 0
                ? (collisionMap[col][row] & mask) != 0 : false;

        setCurrentEntity(prev);
        return found;
    }

    static int getTileValue(int x, int y)
    {
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);

        int col = getTileX(x);
        int row = getTileY(y);
        // Out of range, the value is 2 on the base map and 0 on an entity's map.
        short tile = col < collisionMap.length && col >= 0 && row < collisionMap[col].length && row >= 0
                ? collisionMap[col][row]
                : collisionEntity == null ? (short) 2 : (short) 0;

        setCurrentEntity(prev);
        return tile;
    }

    static boolean isObstacleAt(int x, int y)
    {
        // 8224 is 8192 | 32, the flags tileToFlag gives tile types 7 and 6.
        return hasFlagAt(x, y, 8224);
    }

    static int getHeightAt(int x, int y)
    {
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);
        // The result is toScreenX of the tile column, taken while the map at (x, y) is current.
        int value = toScreenX(getTileX(x));
        setCurrentEntity(prev);
        return value;
    }

    static int getScoreAt(int x, int y)
    {
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);
        // The result is toScreenY of the tile row, taken while the map at (x, y) is current.
        int value = toScreenY(getTileY(y));
        setCurrentEntity(prev);
        return value;
    }
    private static boolean paused3 = false;
    // cell grid, indexed [column][row]
    static short[][] cellGrid;
    static Entity currentEntity;
    private static int[] scratchRows;
    static short[][] blockFlags;
    private static int[] paintQueue;
    private static int markCount;
    private static byte state2;

    static int findSnapOffset(int x, int y, boolean horizontal, boolean reverse, boolean strict) {
        int left = cameraX2 >> 14;
        int top = cameraY >> 14;
        Entity[] list;
        int count;
        // A point inside the 240x432 pixel window at the camera searches jumpOps up to
        // entityCount. Otherwise it searches every active entity.
        if (pointInRect(left, top, left + 240, top + 432, x, y)) {
            list = jumpOps;
            count = entityCount;
        } else {
            list = activeEntities;
            count = activeEntities.length;
        }
        Entity savedEntity = currentEntity;
        int index = 0;
        int best = -1;
        while (index < count) {
            Entity found;
            // Each overlapping entity is made currentEntity before its tile and screen conversion.
            // The caller's currentEntity is restored before returning.
            if ((found = Entity.findOverlapping(x, y, list, index, count, strict, false)) != null) {
                setCurrentEntity(found);
                int value;
                if (horizontal) {
                    value = toScreenX(getTileX(x));
                } else {
                    value = toScreenY(getTileY(y));
                }
                if (best < 0 || (reverse && value < best) || (!reverse && value > best)) {
                    best = value;
                }
                while (index < count && found != list[index]) index++;
                index++;
            } else {
                index = count;
            }
        }
        // With no overlap, the conversion is done with no currentEntity.
        if (best < 0) {
            setCurrentEntity(null);
            if (horizontal) {
                best = toScreenX(getTileX(x));
            } else {
                best = toScreenY(getTileY(y));
            }
        }
        setCurrentEntity(savedEntity);
        return best;
    }

    static int findSnapOffsetX(int x, int y, boolean reverse) {
        int left = cameraX2 >> 14;
        int top = cameraY >> 14;
        Entity[] list;
        int count;
        if (pointInRect(left, top, left + 240, top + 432, x, y)) {
            list = jumpOps;
            count = entityCount;
        } else {
            list = activeEntities;
            count = activeEntities.length;
        }
        Entity savedEntity = currentEntity;
        int index = 0;
        int best = -1;
        while (index < count) {
            Entity found;
            if ((found = Entity.findOverlapping(x, y, list, index, count, true, false)) != null) {
                setCurrentEntity(found);
                int value = toScreenX(getTileX(x));
                if (best < 0 || (reverse && value < best) || (!reverse && value > best)) {
                    best = value;
                }
                while (index < count && found != list[index]) index++;
                index++;
            } else {
                index = count;
            }
        }
        if (best < 0) {
            setCurrentEntity(null);
            best = toScreenX(getTileX(x));
        }
        setCurrentEntity(savedEntity);
        return best;
    }

    /**
     * A null array is a no-op, and every entry is snapped to its tile origin.
     */
    private static void refreshEntities(Entity[] entities) {
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) stampEntity(entities[i], true);
        }
    }

    // The tile flags were built anew (script op 12): the footprints of the entities that block
    // go back in, as when the level starts.
    private static void refreshBlocks() {
        refreshEntities(bullets);
        refreshEntities(cursorSprites);
        refreshEntities(exitEntities);
        refreshEntities(bulletSprites);
        refreshEntities(enemies2);
    }

    static void clearFlags(short[][] cells, int mask) {
        for (int row = 0; row < cells.length; row++) {
            // Clears bits 0x400, 0x10 and 0x8 in every cell. The 64, 128, 2048 and 4096 footprint
            // flags stay set.
            for (int col = 0; col < cells[row].length; col++) cells[row][col] &= ~0x418;
        }
    }

    // mode 0 sets the 0x10 flag under the entity's footprint, mode 1 clears it
    static void applyFootprint(Entity entity, int mode) {
        // Mode 1 skips the hasFootprint test, so a footprint can be cleared even when the entity
        // no longer reports one.
        if (entity != null && entity.type == 5 && (mode == 1 || Entity.hasFootprint(entity))) {
            int type = entity.params[3];
            int cy = entity.sprite.y >> 14;
            int hw;
            int hh;
            int startY;
            // params[40] == 0 centres the box vertically, shifted by frame value 30. Otherwise the
            // box sits with its bottom at the entity's y.
            if (entity.params[40] == 0) {
                hw = getFrameValue(type, 31);
                hh = getFrameValue(type, 32);
                startY = cy - (hh >> 1) + getFrameValueSigned(type, 30);
            } else {
                hw = getFrameValue(type, 33);
                hh = getFrameValue(type, 34);
                startY = cy - hh;
            }
            int startX = (entity.sprite.x >> 14) - (hw >> 1);
            int slot = entity.params[44];
            int step = 16;
            int m = mode;
            int rowsLeft = hh - 1;
            int y = startY;
            // Walks the footprint in 16-pixel steps, and the last step is shortened so the far
            // edge is probed exactly: hw=40 probes x offsets 0, 16, 32 and 39. The loop ends once
            // colsLeft reaches -16.
            while (rowsLeft > -step) {
                int x = startX;
                int colsLeft = hw - 1;
                while (colsLeft > -step) {
                    int bx = x / 16;
                    int by = y / 16;
                    if (bx < blockFlags.length && bx >= 0 && by < blockFlags[bx].length && by >= 0) {
                        switch (m) {
                            case 0:
                                blockFlags[bx][by] |= 0x10;
                                break;
                            case 1:
                                blockFlags[bx][by] &= ~0x10;
                                break;
                        }
                    }
                    // params[44] names a slot in activeEntities. Points inside that entity are
                    // also marked in cellGrid, converted to tiles while it is currentEntity, then
                    // currentEntity is restored.
                    if (slot >= 0) {
                        Entity other = activeEntities[slot];
                        if (Entity.contains(x, y, other)) {
                            Entity savedEntity = currentEntity;
                            setCurrentEntity(other);
                            int tx = getTileX(x);
                            int ty = getTileY(y);
                            if (tx < blockFlags.length && tx >= 0 && ty < blockFlags[tx].length && ty >= 0) {
                                switch (m) {
                                    case 0:
                                        blockFlags[tx][ty] |= 0x10;
                                        break;
                                    case 1:
                                        blockFlags[tx][ty] &= ~0x10;
                                        break;
                                }
                            }
                            setCurrentEntity(savedEntity);
                        }
                    }
                    if (colsLeft > 0 && colsLeft < step) {
                        x += colsLeft;
                        colsLeft = 0;
                    } else {
                        x += step;
                        colsLeft -= step;
                    }
                }
                if (rowsLeft > 0 && rowsLeft < step) {
                    y += rowsLeft;
                    rowsLeft = 0;
                } else {
                    y += step;
                    rowsLeft -= step;
                }
            }
        }
    }

    private static int footprintFlag(Entity entity) {
        switch (entity.type) {
            case 13:
                return 1024;
            case 15:
                if (entity.params[17] == 1) return 64;
                else if (entity.params[17] == 2) return 128;
                else return 8;
            case 17:
                return 4096;
            case 63:
                return 2048;
            default:
                return 8;
        }
    }

    /**
     * Marks a params[2] by params[3] block of cells from the entity's tile with the same flag that
     * clearEntityFootprint removes. Type 16 is never marked here. Null entities are ignored.
     */
    static void stampEntity(Entity entity, boolean stamp) {
        if (entity != null) {
            int flag = footprintFlag(entity);
            Entity savedEntity = currentEntity;
            setCurrentEntity(null);
            int tx = getTileX(entity.sprite.x >> 14);
            int ty = getTileY(entity.sprite.y >> 14);
            if (entity.type != 16) {
                for (int dx = 0; dx < entity.params[2]; dx++) {
                    for (int dy = 0; dy < entity.params[3]; dy++) {
                        if ((tx + dx >= 0) && (ty + dy >= 0) && (tx + dx < blockFlags.length) && (ty + dy < blockFlags[tx + dx].length)) {
                            blockFlags[tx + dx][ty + dy] |= flag;
                        }
                    }
                }
            }
            // With stamp set, the position snaps to the tile origin, except for type 15 entities
            // whose params[14] is non-zero.
            if (stamp && !(entity.type == 15 && entity.params[14] != 0)) {
                entity.sprite.setX(toScreenX(tx));
                entity.sprite.setY(toScreenY(ty));
            }
            setCurrentEntity(savedEntity);
        }
    }

    static void clearEntityFootprint(Entity entity) {
        if (entity != null) {
            int flag = footprintFlag(entity);
            Entity savedEntity = currentEntity;
            setCurrentEntity(null);
            int tx = getTileX(entity.sprite.x >> 14);
            int ty = getTileY(entity.sprite.y >> 14);
            for (int dx = 0; dx < entity.params[2]; dx++) {
                for (int dy = 0; dy < entity.params[3]; dy++) {
                    if ((tx + dx >= 0) && (ty + dy >= 0) && (tx + dx < blockFlags.length) && (ty + dy < blockFlags[tx + dx].length)) {
                        blockFlags[tx + dx][ty + dy] &= ~flag;
                    }
                }
            }
            setCurrentEntity(savedEntity);
        }
    }

    static boolean isAreaFree(int x, int y, int w, int h) {
        int tx1 = getTileX(x);
        int ty1 = getTileY(y);
        int tx2 = getTileX(x + w);
        int ty2 = getTileY(y + h);
        // Only checks that the corner tiles fall inside cellGrid; no cell flags are read. Row
        // length is checked for both corner columns because columns may differ in length.
        return (tx2 < blockFlags.length) && (tx1 >= 0) && (ty2 < blockFlags[tx1].length) && (ty2 < blockFlags[tx2].length) && (ty1 >= 0);
    }

    static boolean inBounds(short[][] cells, int x, int y) {
        int bx = x / 16;
        int by = y / 16;
        return bx < cells.length && bx >= 0 && by < cells[bx].length && by >= 0;
    }

    static boolean hasBlockedCell(int x, int y, int w, int h, int mask) {
        boolean found = false;
        int endX = x + w;
        int endY = y + h;
        for (int cx = x; cx <= endX; cx++) {
            for (int cy = y; cy <= endY; cy++) {
                if (hasFlagAt(cx, cy, 8422)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    static boolean isLineBlocked(int x, int y, int len, int off, int flags, int mask) {
        return scanLine(x, y, len, off, flags, mask, false);
    }

    // strict: every probed cell must be flagged; otherwise any flagged cell counts
    static boolean scanLine(int x, int y, int len, int off, int flags, int mask, boolean strict) {
        // 0x4106 scans along x on row y + off, 0x1418 along y. Probes at start, start+15,
        // start+31, and so on, so every 16-pixel cell the span touches is probed once: x=8, len=32
        // probes 8, 23 and 39, which is cells 0, 1 and 2. For an empty span, strict returns true
        // and non-strict returns false.
        if ((flags & 0x4106) != 0) {
            int pos = x;
            while (pos < x + len) {
                boolean hit = hasFlagAt(pos, y + off, mask);
                if (strict) {
                    if (!hit) return false;
                } else if (hit) return true;
                if (pos == x) pos += 15;
                else pos += 16;
            }
            if (strict) return true;
            else return false;
        } else if ((flags & 0x1418) != 0) {
            int pos = y;
            while (pos < y + len) {
                boolean hit = hasFlagAt(x + off, pos, mask);
                if (strict) {
                    if (!hit) return false;
                } else if (hit) return true;
                if (pos == y) pos += 15;
                else pos += 16;
            }
            if (strict) return true;
            else return false;
        }
        return false;
    }

    static boolean canMoveEntity(Entity entity, int dx, int dy, int w, int h, int mode) {
        int x0 = entity.sprite.x >> 14;
        int y0 = entity.sprite.y >> 14;
        int flags = mode & ~0x10;
        int nx = x0 - dx;
        int flagsCopy = flags;
        int maskA = 16388;
        int zero = 0;
        int spanW = w;
        int ny = y0 - dy + h;
        int nx2 = nx;
        boolean blocked;
        // The row just below the box decides most cases: if it is fully flagged the move is
        // refused, and if it is entirely clear the move is allowed.
        if ((blocked = scanLine(nx, ny, spanW, zero, 16388, flagsCopy, true))) return false;
        if (!(blocked = isLineBlocked(x0 - dx, y0 - dy + h, w, 0, 16388, flags))) return true;
        boolean leftHit;
        // When that row is only partly flagged, an unflagged left or right corner is checked
        // against a vertical line placed by getHeightAt, and a hit there refuses the move.
        if (!(leftHit = hasFlagAt(x0 - dx, y0 - dy + h, flags)) && (blocked = isLineBlocked(x0 - dx, y0 - dy, h, getHeightAt(x0 - dx + 16 - 1, y0 - dy + h) - 16 - (x0 - dx), 1032, flags))) return false;
        boolean rightHit;
        if (!(rightHit = hasFlagAt(x0 - dx + w - 1, y0 - dy + h, flags)) && (blocked = isLineBlocked(x0 - dx + w, y0 - dy, h, 16 - (x0 - dx + w - (getHeightAt(x0 - dx + w - 16, y0 - dy + h) + 16)) - 1, 4112, flags))) return false;
        return true;
    }

    static boolean anyCellBlocked(int x, int y, int w, int h, int mask) {
        boolean found = false;
        int endX = x + w;
        int endY = y + h;
        int cy = y;
        while (cy < endY && !found) {
            int cx = x;
            while (cx < endX && !found) {
                found = hasFlagAt(cx, cy, mask);
                // The last probe is clamped to the far edge: x=0, w=40 probes 0, 16, 32 and 39.
                if (cx + 16 >= endX && cx < endX - 1) cx = endX - 1;
                else cx += 16;
            }
            if (cy + 16 >= endY && cy < endY - 1) cy = endY - 1;
            else cy += 16;
        }
        return found;
    }

    static boolean anyCellBlockedSparse(int x, int y, int w, int h, int mask) {
        boolean found = false;
        int endX = x + w;
        int endY = y + h;
        int cy = y;
        while (cy < endY && !found) {
            int cx = x;
            while (cx < endX && !found) {
                found = hasFlagAt(cx, cy, mask);
                // First step 15, then 16, so each touched cell is probed once, as in scanLine.
                if (cx == x) cx += 15;
                else cx += 16;
            }
            if (cy == y) cy += 15;
            else cy += 16;
        }
        return found;
    }

    // returns 0x200000 when the move is blocked, 0 otherwise
    static int resolveMove(Entity entity, int dx, int dy, int w, int h, int flags, int mask, boolean strict) {
        // Each direction bit is swapped for its opposite (0x1010 with 0x408, 0x4004 with 0x102)
        // before probing. Only the 0x200000 blocked bit is returned.
        int moveFlags = 0;
        if ((flags & 0x1010) != 0) moveFlags = 1032;
        else if ((flags & 0x408) != 0) moveFlags = 4112;
        if ((flags & 0x4004) != 0) moveFlags |= 0x102;
        else if ((flags & 0x102) != 0) moveFlags |= 0x4004;
        int axes = 0;
        if ((moveFlags & 0x1418) != 0) axes++;
        if ((moveFlags & 0x4106) != 0) axes++;
        int result = resolveAxis(entity, dx, dy, w, h, moveFlags, mask, strict);
        // For a diagonal move, the second pass gets the first pass's result, which has the already
        // resolved axis's bits cleared, so it resolves the remaining axis.
        if (axes > 1 && (result & 0x200000) == 0) result = resolveAxis(entity, dx, dy, w, h, result, mask, strict);
        return result & 0x200000;
    }

    private static int resolveAxis(Entity entity, int dx, int dy, int w, int h, int flags, int mask, boolean strict) {
        int startX = entity.sprite.x;
        int startY = entity.sprite.y;
        int offX = (entity.sprite.x >> 14) - dx;
        int offY = (entity.sprite.y >> 14) - dy;
        int maxX = offX + w - 1;
        int maxY = offY + h - 1;
        // Map width in pixels (cells * 16) in 14-bit fixed point, used as the "not probed"
        // displacement.
        int xLimit = mapLayers[0].length << 4 << 14;
        if ((flags & 0x1010) != 0) {
            int pos = findClearPosition(offX, offY, 4112, mask, dx, dy, w, h);
            // In strict mode, a line still flagged at the new position sets the 0x200000 blocked
            // bit, and the position is left unchanged.
            if (strict && isLineBlocked(pos - dx + w - 1, offY, h, 0, 16, mask)) flags |= 0x200000;
            else if (pos != startX >> 14) {
                entity.sprite.setX(pos);
                xLimit = (pos << 14) - startX;
            } else xLimit = 0;
        } else if ((flags & 0x408) != 0) {
            int pos = findClearPosition(maxX, offY, 1032, mask, dx, dy, w, h);
            if (strict && isLineBlocked(pos - dx, offY, h, 0, 8, mask)) flags |= 0x200000;
            else if (pos != startX >> 14) {
                entity.sprite.setX(pos);
                xLimit = startX - (pos << 14);
            } else xLimit = 0;
        }
        int yLimit = mapLayers[0][0].length << 4 << 14;
        if ((flags & 0x4004) != 0) {
            int pos = findClearPosition(offX, offY, 16388, mask, dx, dy, w, h);
            if (strict && isLineBlocked(offX, pos - dy + h - 1, w, 0, 4, mask)) flags |= 0x200000;
            else if (pos != startY >> 14) {
                entity.sprite.setY(pos);
                yLimit = (pos << 14) - startY;
            } else yLimit = 0;
        } else if ((flags & 0x102) != 0) {
            int pos = findClearPosition(offX, maxY, 258, mask, dx, dy, w, h);
            if (strict && isLineBlocked(offX, pos - dy, w, 0, 2, mask)) flags |= 0x200000;
            else if (pos != startY >> 14) {
                entity.sprite.setY(pos);
                yLimit = startY - (pos << 14);
            } else yLimit = 0;
        }
        // keep only the axis with the smaller displacement
        int result;
        if ((yLimit >= xLimit && xLimit >= 0) || (yLimit < 0)) {
            entity.sprite.y = startY;
            result = flags & ~0x1418;
            if (entity.sprite.x != startX) result &= ~0x200000;
        } else {
            entity.sprite.x = startX;
            result = flags & ~0x4106;
            if (entity.sprite.y != startY) result &= ~0x200000;
        }
        return result;
    }

    // finds the nearest coordinate along the given direction where the box no longer overlaps flagged cells
    private static int findClearPosition(int x, int y, int flags, int mask, int base, int offX, int w, int h) {
        int count = 0;
        int cx = x;
        int cy = y;
        if ((flags & 0x1418) != 0) {
            int anyEntity = 0;
            int yEnd = y + h - 1;
            while (cy <= yEnd) {
                boolean hit;
                if ((hit = hasFlagAt(x, cy, mask))) {
                    scratchRows[count++] = cy;
                    if (anyEntity == 0) anyEntity = Entity.findAt(x, cy, false) != null ? 1 : 0;
                }
                if (cy == y) cy += 15;
                else cy += 16;
            }
            if ((flags & 0x1010) != 0) {
                int result;
                if (count > 0) {
                    int limit = x + 16 + 80;
                    boolean ok = true;
                    int lane = 0;
                    int probe;
                    for (probe = x + 16; probe < limit && ok; probe += 16) {
                        for (lane = 0; lane < count && ok; lane++) ok = hasFlagAt(probe, scratchRows[lane], mask);
                    }
                    // lane - 1 is the row that ended the scan, or the last row when the 80-pixel
                    // limit was reached. count > 0 ensures the loop ran at least once, so it is
                    // never -1. probe has already stepped 16 past the column that ended the scan.
                    if (anyEntity == 0) return getHeightAt(probe - 16, scratchRows[lane - 1]) + base;
                    int start;
                    result = (start = probe - 32) - 16;
                    for (int k = 0; k < count; k++) {
                        int cand;
                        if ((cand = findSnapOffset(start, scratchRows[k], true, false, true)) > result) result = cand;
                    }
                } else result = x - 16;
                return result + 16 + base;
            }
            int result;
            if (count > 0) {
                int limit = x - 16 - 80;
                boolean ok = true;
                int lane = 0;
                int probe;
                for (probe = x - 15; probe > limit && ok; probe -= 16) {
                    for (lane = 0; lane < count && ok; lane++) ok = hasFlagAt(probe, scratchRows[lane], mask);
                }
                if (anyEntity == 0) return getHeightAt(probe + 16, scratchRows[lane - 1]) + 16 - w + base;
                int start;
                result = start = probe + 32;
                for (int k = 0; k < count; k++) {
                    int cand;
                    if ((cand = findSnapOffset(start, scratchRows[k], true, true, true)) < result) result = cand;
                }
            } else result = x + 1;
            return result - w + base;
        } else if ((flags & 0x4106) != 0) {
            int anyEntity = 0;
            int xEnd = x + w - 1;
            while (cx <= xEnd) {
                boolean hit;
                if ((hit = hasFlagAt(cx, y, mask))) {
                    scratchRows[count++] = cx;
                    if (anyEntity == 0) anyEntity = Entity.findAt(cx, y, false) != null ? 1 : 0;
                }
                if (cx == x) cx += 15;
                else cx += 16;
            }
            if ((flags & 0x4004) != 0) {
                int result;
                if (count > 0) {
                    int limit = y + 16 + 80;
                    boolean ok = true;
                    int lane = 0;
                    int probe;
                    for (probe = y + 16; probe < limit && ok; probe += 16) {
                        for (lane = 0; lane < count && ok; lane++) ok = hasFlagAt(scratchRows[lane], probe, mask);
                    }
                    if (anyEntity == 0) return getScoreAt(scratchRows[lane - 1], probe - 16) + offX;
                    int start;
                    result = (start = probe - 32) - 16;
                    for (int k = 0; k < count; k++) {
                        int cand;
                        if ((cand = findSnapOffset(scratchRows[k], start, false, false, true)) > result) result = cand;
                    }
                } else result = y - 16;
                return result + 16 + offX;
            }
            int result;
            if (count > 0) {
                int limit = y - 16 - 80;
                boolean ok = true;
                int lane = 0;
                int probe;
                for (probe = y - 15; probe > limit && ok; probe -= 16) {
                    for (lane = 0; lane < count && ok; lane++) ok = hasFlagAt(scratchRows[lane], probe, mask);
                }
                if (anyEntity == 0) return getScoreAt(scratchRows[lane - 1], probe + 16) + 16 - h + offX;
                int start;
                result = start = probe + 32;
                for (int k = 0; k < count; k++) {
                    int cand;
                    if ((cand = findSnapOffset(scratchRows[k], start, false, true, true)) < result) result = cand;
                }
            } else result = y + 1;
            return result - h + offX;
        }
        return x;
    }

    static boolean testFootprint(Entity entity, int x, int y, int w, int h, int mask) {
        Entity savedEntity = currentEntity;
        setCurrentEntity(entity);
        int startY = y;
        int endY = y + h;
        boolean found = false;
        while (startY < endY && !found) {
            int startX = x;
            int endX = x + w;
            while (startX < endX && !found) {
                // Tiles are taken in the given entity's frame, and the caller's currentEntity is
                // restored afterwards.
                found = isSolidAt(getTileX(startX), getTileY(startY), mask);
                if (startX == x) startX += 15;
                else startX += 16;
            }
            if (startY == y) startY += 15;
            else startY += 16;
        }
        setCurrentEntity(savedEntity);
        return found;
    }

    static void setLockedAxis(int value) {
        bgmVolume = value;
    }

    static void flagUnlocks(int[] flags, int slot, int key) {
        // Keys other than 0, 5 and 40 leave flags unchanged.
        switch (key) {
            case 0:
                flags[11] = 1;
                return;
            case 5:
                flags[46] = 1;
                return;
            case 40:
                flags[33] = 1;
            default:
                return;
        }
    }

    private static void resetRowMarks() {
        // -1 marks an empty slot.
        for (int i = 0; i < paintQueue.length; i++) paintQueue[i] = -1;
        markCount = 0;
    }


    private static long timeStamp;
    static Sprite2[] spriteWidgets;
    private static int animPhase2 = 0;
    private static int fadeStep = 0;
    private static int fadeDelay = 0;
    private static int shakeTimer = 0;
    private static boolean cutscene2 = false;
    private static int selectedIndex = -1;
    private static int currentTrack = -1;
    private static Entity[] queuedEntities;
    private static boolean blocked;
    private static byte[] timerStates;
    static int flagE;
    private static int animPhase;
    private static int animStep;
    private static Entity[] trackEntities;
    private static int[][][] mapTable;
    private static int maxFrameMs;
    private static int lastTick;
    private static int pauseTimer;
    static int gameStateId;
    private static int menuCount;
    private static int fadeTarget;
    private static int cursorX2;
    private static int armorId;
    private static int dragX;
    private static int dragY;
    private static int dragDir;
    private static int bossPhase2;
    private static int bossHp;
    private static short[] waypoints;
    private static short[][] fontBitmaps;
    private static byte[] glyphWidths;
    static Entity targetEntity;
    private static boolean frozen;
    private static Sprite2[][] midiSlots;
    private static int[][] slotTable;
    static int[][] slotGroups;
    private static byte[] charMap;
    private static byte[] messageBuffer;
    private static byte[] lineMap;
    private static byte[] frameCounters;
    private static byte[] chapterMap;
    private static int chatX;
    private static Camera audioPlayer;
    private static byte[] maxSelections;
    private static byte[][] cellTypes;
    private static byte[][] cellMarks;
    private static byte[][] cellLinks;
    private static int[][] cellCounts;
    private static int hudOffsetLeft;
    private static int hudOffsetRight;
    static int selection;
    private static short[] tileCodes;
    private static int[] counterPool;
    private static int[] lineBuffer;
    static int[] outputRow;
    private static short[][] spawnPoints;
    static String[] texts;

    /**
     * Resolve script operands and entity
     * references through the map remap
     * tables, then release the tables.
     */
    private static void remapScripts() {
        int[][] remapLocal = mapTable[1];
        int[][] remapOther = mapTable[2];
        // Entity fields are remapped before props are cleared and effects initialised, so those
        // two calls see the resolved values.
        remapEntityFields(enemies2, remapLocal);
        remapEntityFields(boardSprites, remapLocal);
        remapEntityFields(props, remapLocal);
        remapEntityFields(crates, remapLocal);
        remapEntityFields(effects, remapLocal);
        Entity.clearEntities(props);
        Entity.initAll(effects);
        int[][] remapFirst = remapLocal;
        int[][] remapSecond = remapOther;
        byte[] code = scriptCode;
        int pc;
        int opcode;
        int step;
        int typeA;
        int valueA;
        int extra;
        // Each instruction is an opcode byte, a count byte, then that many 16-bit operands. The
        // update skips those operands after the two header reads, so bytes 117,1,x,y put the next
        // instruction 4 bytes on. A continue still runs this update, so opcodes passed to parseOp
        // advance the same way.
        for (pc = 0; pc < code.length; pc += step << 1) {
            opcode = code[pc++] & 255;
            step = code[pc++] & 255;
            if (Entity.isParsable(opcode)) {
                Entity.parseOp(code, opcode, pc, remapFirst, remapSecond);
                continue;
            }
            // These opcodes carry a slot/id pair. When the slot operand is negative it is replaced
            // by the remap of the id operand after it; for 112 the short at pc+4 is filled from
            // pc+6. A slot of zero or above is left alone.
            switch (opcode) {
                case 112:
                    if (readShort(code, pc + 4) < 0) {
                        writeShort(code, pc + 4, (short) lookupRemap(remapFirst, readShort(code, pc + 6)));
                    }
                    break;
                case 113:
                    if (readShort(code, pc + 2) < 0) {
                        writeShort(code, pc + 2, (short) lookupRemap(remapFirst, readShort(code, pc + 4)));
                    }
                    break;
                case 117:
                    writeShort(code, pc, (short) findTrackSlot(readShort(code, pc)));
                    break;
                case 120:
                    if (readShort(code, pc) < 0) {
                        writeShort(code, pc, (short) lookupRemap(remapFirst, readShort(code, pc + 2)));
                    }
                    break;
                case 121:
                case 122:
                    if (readShort(code, pc + 8) < 0) {
                        writeShort(code, pc + 8, (short) lookupRemap(remapFirst, readShort(code, pc + 10)));
                    }
                    break;
                case 127:
                    writeShort(code, pc, (short) findTrackSlot(readShort(code, pc)));
                    break;
                case 172:
                    writeShort(code, pc, (short) findTrackSlot(readShort(code, pc)));
                    break;
                case 178:
                    if (readShort(code, pc + 10) < 0 && readShort(code, pc + 12) >= 0) {
                        writeShort(code, pc + 10, (short) lookupRemap(remapFirst, readShort(code, pc + 12)));
                    }
                    if (readShort(code, pc + 14) < 0 && readShort(code, pc + 16) >= 0) {
                        writeShort(code, pc + 14, (short) lookupRemap(remapFirst, readShort(code, pc + 16)));
                    }
                    break;
                default:
                    break;
            }
            typeA = -1;
            valueA = -1;
            // Picks the operand that is a reference. typeA is its number counted in shorts, and -1
            // means the opcode has none. valueA says what it refers to: a pool type for
            // findEntityIndex, 60 for the remap table or 64 for a waypoint id.
            switch (opcode) {
                case 110:
                case 112:
                case 118:
                case 119:
                case 170:
                case 173:
                    typeA = 1;
                    valueA = getStepDuration(readShort(code, pc));
                    break;
                case 113:
                case 114:
                case 157:
                case 158:
                    typeA = 0;
                    valueA = 22;
                    break;
                case 115:
                case 116:
                    typeA = 0;
                    valueA = 1;
                    break;
                case 121:
                    typeA = 6;
                    valueA = 1;
                    break;
                case 124:
                case 142:
                case 143:
                    typeA = 0;
                    valueA = 50;
                    break;
                case 125:
                case 145:
                    typeA = 0;
                    valueA = 15;
                    break;
                case 146:
                    typeA = 0;
                    valueA = 18;
                    break;
                case 147:
                    typeA = 0;
                    valueA = getStepDuration(3);
                    break;
                case 148:
                    // Opcode 148 carries a reference only when operand 1 equals 4. It then falls
                    // through to share 184's handling; otherwise typeA stays -1 and nothing is
                    // remapped.
                    if (readShort(code, pc + 2) != 4) {
                        break;
                    }
                case 184:
                    typeA = 0;
                    valueA = 60;
                    break;
                case 150:
                    typeA = 0;
                    valueA = 20;
                    break;
                case 151:
                    typeA = 1;
                    valueA = 33;
                    break;
                case 156:
                    typeA = 0;
                    valueA = 64;
                    break;
                case 159:
                    typeA = 0;
                    valueA = 10;
                    break;
                default:
                    break;
            }
            remapOperand(remapSecond, typeA, code, pc, valueA);

            extra = 1;
            // A few opcodes carry a second reference. extra gates the second remapOperand call so
            // other opcodes are not remapped twice.
            switch (opcode) {
                case 118:
                    typeA = 5;
                    valueA = getStepDuration(readShort(code, pc + 8));
                    break;
                case 124:
                case 150:
                    typeA = 1;
                    valueA = 60;
                    break;
                case 151:
                case 161:
                    typeA = 0;
                    valueA = 62;
                    break;
                default:
                    extra = 0;
                    break;
            }
            if (extra != 0) {
                remapOperand(remapSecond, typeA, code, pc, valueA);
            }
        }
        int[][] remapZero = mapTable[0];

        int i;
        int slot2;
        for (i = 0; i < fontBitmaps.length; ++i) {
            slot2 = fontBitmaps[i][4] & '\uffff';
            if (slot2 >= 0) {
                fontBitmaps[i][4] = (short) lookupRemap(
                        remapZero, slot2);
            }

            slot2 = fontBitmaps[i][7] & '\uffff';
            if (slot2 >= 0) {
                fontBitmaps[i][7] = (short) lookupRemap(
                        remapZero, slot2);
            }
        }

        Entity[] bulletList =
                bulletSprites;
        for (i = 0;
             i < bulletList.length;
             ++i) {
            slot2 = bulletList[i]
                    .params[3];
            if (slot2 >= 0) {
                bulletList[i]
                        .params[3] =
                        findEntityIndex(
                                10,
                                slot2);
            }
        }

        // From here references go through mapTable[2], the same table as remapOther. They are
        // written back without a sign check, so a value with no row in the table becomes -1.
        remapFirst = mapTable[2];

        for (i = 0; i < spawnPoints.length;
             ++i) {
            spawnPoints[i][2] = (short) lookupRemap(
                    remapFirst,
                    spawnPoints[i][2]);
        }

        for (i = 0; i < activeEntities.length;
             ++i) {
            slot2 = activeEntities[i]
                    .params[6];
            activeEntities[i]
                    .params[6] =
                    lookupRemap(
                            remapFirst,
                            slot2);
        }

        for (i = 0; i < barriers.length;
             ++i) {
            slot2 = barriers[i]
                    .params[3];
            barriers[i]
                    .params[3] =
                    lookupRemap(
                            remapFirst,
                            slot2);
        }

        for (i = 0; i < effects.length;
             ++i) {
            if (effects[i].type == 81) {
                slot2 = effects[i]
                        .params[11];
                effects[i]
                        .params[11] =
                        lookupRemap(
                                remapFirst,
                                slot2);
            } else if (effects[i].type == 80) {
                slot2 = effects[i]
                        .params[7];
                effects[i]
                        .params[7] =
                        lookupRemap(
                                remapFirst,
                                slot2);
            }
        }

        for (i = 0; i < props.length;
             ++i) {
            if (props[i].type == 25) {
                slot2 = props[i]
                        .params[4];
                props[i]
                        .params[4] =
                        lookupRemap(
                                remapFirst,
                                slot2);
            } else if (props[i].type == 36) {
                slot2 = props[i]
                        .params[4];
                props[i]
                        .params[4] =
                        lookupRemap(
                                remapFirst,
                                slot2);
            }
        }

        Entity.linkExits(exitEntities);
        if (waypoints != null) {
            // Waypoints are records of six shorts. Slot 5 holds the waypoint's id until this loop
            // replaces it with the record index, so the record at offset 12 gets 2. The kind 64
            // search in remapOperand reads those ids, so this loop must stay after the script
            // loop.
            for (i = 0;
                 i < waypoints.length;
                 i += 6) {
                waypoints[i + 5] =
                        (short) (i / 6);
            }
        }

        // The remap tables are dropped once used, and a second call fails at mapTable[1] on the
        // null field.
        for (i = 0; i < mapTable.length;
             ++i) {
            mapTable[i] = null;
        }

        mapTable = null;
    }

    /**
     * Find the index of an entity by its
     * unique ID and pool type.
     *
     * @param poolType pool identifier
     *                 (e.g. 10, 15, 50, 69)
     * @param id       unique entity ID to
     *                 search for
     * @return array index, or -1 if not
     * found
     */
    static int findEntityIndex(int poolType,
                               int id) {
        int result = -1;
        Entity[] pool = null;
        // Several types share one pool. Type 0 returns index 0 without a search, and a type not
        // listed gives -1.
        switch (poolType) {
            case 5:
                pool = enemies3;
                break;
            case 10:
            case 11:
            case 12:
            case 13:
            case 17:
                pool = bullets;
                break;
            case 18:
                pool = projectiles;
                break;
            case 15:
                pool = enemies2;
                break;
            case 0:
                return 0;
            case 26:
            case 34:
            case 33:
            case 32:
            case 25:
            case 24:
            case 23:
            case 22:
            case 31:
            case 27:
            case 36:
                pool = props;
                break;
            case 50:
                pool = activeEntities;
                break;
            case 20:
                pool = barriers;
                break;
            case 69:
                pool = crates;
                break;
            case 62:
            case 63:
                pool = exitEntities;
                break;
            case 83:
            case 84:
            case 86:
            case 80:
            case 82:
            case 87:
            case 81:
                pool = effects;
                break;
            case 1:
                pool = boardSprites;
                break;
        }
        if (pool != null) {
            // Linear search for the first entry with that id; every pool entry must be non-null.
            for (int i = 0; i < pool.length;
                 i++) {
                if (pool[i].id == id) {
                    return i;
                }
            }
        }
        return result;
    }

    /**
     * Apply the map's variant to the player
     * sprite sheets, the second one only when
     * more than one layer is in use.
     */
    private static void updatePlayerSprites() {
        // layerSprites bytes are read as unsigned sprite sheet indices, 0..255.
        sprites[layerSprites[0]
                & 0xFF]
                .setPalette(
                        mapData[2] & 255);
        if (layerCount > 1) {
            sprites[layerSprites[1]
                    & 0xFF]
                    .setPalette(
                            mapData[10] & 255);
        }
    }

    /**
     * Initialise all level state
     * from the parsed map data.
     */
    private static void initLevel() {
        Sprite2 savedEntity;
        GameScreen.thawAllTimers();

        GameScreen.maxSelections = new byte[2];
        GameScreen.cellTypes = new byte[2][10];
        GameScreen.cellFlags = new byte[2][10];
        GameScreen.cellHeights = new short[2][10];
        GameScreen.cellMarks = new byte[2][10];
        GameScreen.cellLinks = new byte[2][10];
        GameScreen.cellCounts = new int[2][3];
        GameScreen.assignments = new byte[120];

        // The level script in mapData[11] runs only when that value is non-negative and the script
        // is idle; loaded is cleared after it.
        if (mapData[11] >= 0 && isScriptIdle(mapData[11])) {
            GameScreen.runScript(mapData[11], true);
            GameScreen.loaded = false;
        }

        // Built only once and kept for later levels. Needs sheets 24..30, though only 24 is
        // checked. Each slot holds one Sprite2 per frame of its sheet.
        if (GameScreen.sprites[24] != null
                && GameScreen.midiSlots == null) {
            GameScreen.midiSlots = new Sprite2[7][];
            for (int ii = 0; ii < GameScreen.midiSlots.length; ii++) {
                GameScreen.midiSlots[ii] = new Sprite2[GameScreen.sprites[ii + 24].cellStart.length];
                for (int jj = 0; jj < GameScreen.midiSlots[ii].length; jj++) {
                    GameScreen.midiSlots[ii][jj] = new Sprite2(GameScreen.sprites[ii + 24], 0, 0, null);
                    GameScreen.midiSlots[ii][jj].setFrame(jj);
                }
            }
        }

        // Each group owns 150 consecutive rows of the slot table.
        for (int ii = 0; ii < GameScreen.buttonStates.length; ii++) {
            // slotTable needs at least slotGroups.length * 150 rows; group 2 clears rows 300..449.
            GameScreen.buttonStates[ii][4] = 0;

            if (ii >= 0 && ii < GameScreen.buttonStates.length) {
                int jj = ii * 150;
                for (int kk = jj; kk < jj + 150; kk++) {
                    GameScreen.buttonRects[kk][6] = -1;
                }
            }
        }

        Entity[] bulletList = GameScreen.bulletSprites;
        int jj;
        for (jj = 0; jj < bulletList.length; jj++) {
            Entity nest = bulletList[jj];
            // params 5 and 6 take bounds[0] and bounds[1]; params 7 and 8 take the differences.
            // Bounds {4,6,20,30} store 4, 6, 16, 24.
            int[] id = nest.sprite.getBounds();
            nest.params[5] = id[0];
            nest.params[6] = id[1];
            nest.params[7] = id[2] - id[0];
            nest.params[8] = id[3] - id[1];
            int i1 = nest.params[2];
            // params[2] selects the fontBitmaps row, whose column 3 gives the frame.
            nest.sprite.setFrame(GameScreen.fontBitmaps[i1][3]);
            nest.params[10] = 0;
        }
        Entity.initProjectiles(GameScreen.projectiles);
        GameScreen.resetCounters(GameScreen.enemies3, GameScreen.pickups);

        // screenState is captured before the calls below, and the check at the end uses this
        // captured value.
        jj = screenState;
        GameScreen.clearOverlay(0);
        GameScreen.renderMap();
        GameScreen.setCurrentEntity(null);
        GameScreen.refreshEntities(GameScreen.bullets);
        GameScreen.refreshEntities(GameScreen.cursorSprites);
        GameScreen.refreshEntities(GameScreen.exitEntities);
        GameScreen.refreshEntities(GameScreen.bulletSprites);

        for (int i = 0; i < GameScreen.enemies2.length; i++) {
            Entity enemy = GameScreen.enemies2[i];
            if (enemy.params[11] == 0) {
                int[] ab = enemy.sprite.getBounds();
                // params[25] is the horizontal extent of the bounds. params[24] is a random offset
                // in 14-bit fixed point; % binds before -, which binds before <<. With extent 16
                // and a non-negative random value, nextRandom() % 36 - 20 lies in -20..15 before
                // the shift.
                enemy.params[25] = GameScreen.abs(ab[0] - ab[2]);
                int bi = 20 + enemy.params[25];
                enemy.params[24] = GameScreen.nextRandom() % bi - 20 << 14;
            }
        }

        for (int i = 0; i < GameScreen.bullets.length; i++) {
            if (GameScreen.bullets[i].type == 12) {
                Entity.setBulletFlag(GameScreen.bullets[i]);
            }
        }

        GameScreen.cameraMode = 0;
        GameScreen.choiceIndex = 0;
        GameScreen.cameraMode2 = 0;
        GameScreen.maxFrameMs = 0;
        GameScreen.cameraX2 = 0;
        GameScreen.cameraY = 0;
        GameScreen.gameStateId = 0;
        GameScreen.dropCount = 0;
        GameScreen.lastTick = 0;
        GameScreen.pauseTimer = 0;
        GameScreen.focusEntity = null;
        GameScreen.cameraLock = 0;
        GameScreen.focusY = 0;
        GameScreen.menuCount = 0;
        GameScreen.messageTimer = 0;
        GameScreen.fadeLevel = 0;
        GameScreen.fadeTarget = 0;
        GameScreen.cursorX2 = 0;
        GameScreen.cursorY = 0;
        GameScreen.armorId = 0;
        GameScreen.dragX = 0;
        GameScreen.dragY = 0;
        GameScreen.dragDir = 0;
        GameScreen.bossPhase2 = 0;
        GameScreen.bossHp = 0;
        GameScreen.lastChoice = -1;
        // The player is placed before checkZoneEntry, so the zone check uses the reset position.
        GameScreen.moveToEntity(GameScreen.player, 0, 0, 0);
        GameScreen.checkZoneEntry(GameScreen.player);
        GameScreen.resetPanel();

        GameScreen.cutscene2 = false;
        GameScreen.currentTrack = -1;
        // The held cache slot is released before its index is forgotten.
        if (GameScreen.selectedIndex > -1) {
            GameScreen.releaseCacheSlot(GameScreen.selectedIndex);
            GameScreen.selectedIndex = -1;
        }
        for (int ii = 0; ii < GameScreen.spawnPoints.length; ii++) {
            // A spawn reference left negative, for example one the remap could not resolve, points
            // at its own spawn point. The referenced point's column 6 then records the first index
            // that refers to it.
            if (GameScreen.spawnPoints[ii][2] < 0) {
                GameScreen.spawnPoints[ii][2] = (short) ii;
            }

            if (GameScreen.spawnPoints[(GameScreen.spawnPoints[ii][2])][6] == -1) {
                GameScreen.spawnPoints[(GameScreen.spawnPoints[ii][2])][6] = (short) ii;
            }

            GameScreen.spawnPoints[ii][0] = (short) GameScreen.toScreenX(GameScreen.getTileX(GameScreen.spawnPoints[ii][0]));
            GameScreen.spawnPoints[ii][1] = (short) GameScreen.toScreenX(GameScreen.getTileX(GameScreen.spawnPoints[ii][1]));
        }

        Entity.initActive(GameScreen.activeEntities);
        Entity.initBarriers(GameScreen.barriers);
        Entity.initCursors(GameScreen.cursorSprites);
        Entity.linkExitsAll(GameScreen.exitEntities);
        for (int ii = 0; ii < GameScreen.effects.length; ii++) {
            Entity.linkEffect(GameScreen.effects[ii]);
        }

        Entity[] enemyList = GameScreen.enemies2;
        for (int ii = 0; ii < enemyList.length; ii++) {
            if (enemyList[ii].type == 15
                    && enemyList[ii].params[14] == 1) {
                // Sprite positions are 14-bit fixed point; >> 14 gives whole units for the lookup.
                Entity nest = Entity.findAt((savedEntity = enemyList[ii].sprite).x >> 14, (savedEntity = enemyList[ii].sprite).y >> 14, GameScreen.activeEntities, 0, GameScreen.activeEntities.length, false, true);
                if (nest != null) {
                    Entity.setOwner(enemyList[ii], nest.params[20]);
                    // currentEntity is switched to the found entity while toScreenX/Y convert the
                    // position, then restored before the move.
                    Entity basentity = GameScreen.currentEntity;
                    GameScreen.setCurrentEntity(nest);
                    int screenX = GameScreen.toScreenX(GameScreen.getTileX((savedEntity = enemyList[ii].sprite).x >> 14));
                    int screenY = GameScreen.toScreenY(GameScreen.getTileY((savedEntity = enemyList[ii].sprite).y >> 14));
                    GameScreen.setCurrentEntity(basentity);
                    enemyList[ii].sprite.setPosition(screenX, screenY);
                }
            }
        }

        // Refreshed after the repositioning above, so the moved positions are included.
        GameScreen.refreshEntities(GameScreen.enemies2);
        Entity.resetList();
        Entity.resetPlayer(GameScreen.player);
        Entity.scrollPhase = 0;
        Entity.scrollX =
                GameScreen.player.sprite.x;
        Entity.scrollY =
                GameScreen.player.sprite.y;

        // These buffers are allocated once and reused by later levels; a non-null backBuffer stands
        // for all of them. The back buffer is 480 by 216; lineBuffer holds 480 * 16 ints and
        // outputRow 480 * 32.
        if (backBuffer == null) {
            GameScreen.counterPool =
                    new int[17];
            backBuffer
                    = Image.createImage(
                    480, 432 / 2);
            GameScreen.backGraphics
                    = backBuffer.getGraphics();
            GameScreen.lineBuffer =
                    new int[7680];
            GameScreen.outputRow =
                    new int[480 * 32];
        }

        GameScreen.shiftCounters();
        GameScreen.counterPool[10] = 0;
        GameScreen.counterPool[8] = -1;
        Sprite.initPool();
        for (int i = 0; i < GameScreen.enemies3.length;
             i++) {
            Entity.initEnemy(GameScreen.enemies3[i]);
        }
        Entity.finishInit();
        // The player draws its own sheet, slot 10 (script op 18/15).
        GameScreen.player.setSprite(GameScreen.sprites[10]);
        bindSheets(GameScreen.enemies2);
        bindSheets(GameScreen.enemies3);
        bindSheets(GameScreen.exitEntities);

        GameScreen.widgets[12].setFrame(
                22);
        GameScreen.widgets[7].setFrame(7);
        GameScreen.widgets[10].setFrame(8);

        GameScreen.flagE =
                GameScreen.allocCacheSlot();

        GameScreen.animPhase = 0;
        GameScreen.animStep = 0;
        GameScreen.animTick = 0;

        GameScreen.widgets[16].setFrame(0);
        GameScreen.widgets[16].setPosition(0,
                432);
        GameScreen.widgets[19].setFrame(
                31);

        int ck1 = hudOffsetLeft;
        int cl1 = hudOffsetRight;
        // HUD animation ids are offset per side: 41 + hudOffsetLeft on the left and 48 +
        // hudOffsetRight on the right.
        GameScreen.widgets[20]
                .setAnimation(ck1 + 41, 0);

        GameScreen.widgets[20].rewind();
        GameScreen.widgets[21]
                .setAnimation(cl1 + 48, 0);
        GameScreen.widgets[21].rewind();
        GameScreen.updateTimerStates(6);
        GameScreen.lastEffectId = -1;
        // 22 * 40 = 880 bytes, matching the 22 by 40 grid passed to audioPlayer.setup.
        GameScreen.charMap =
                new byte[22 * 40];
        GameScreen.frameCounters =
                new byte[20];
        GameScreen.chapterMap =
                new byte[20];
        GameScreen.messageBuffer =
                new byte[500];
        GameScreen.lineMap =
                new byte[500];
        GameScreen.chatX = 20;
        for (int i = 0; i < 20; i++) {
            GameScreen.chapterMap[i] = 0;
        }
        GameScreen.chapterCount = 0;
        GameScreen.audioPlayer =
                new Camera();
        GameScreen.audioPlayer.setup(22, 40, GameScreen.charMap, 10, 14, 0, 4);

        GameScreen.sprites[18]
                .setPalette(mapData[2]);

        // Screen state 6 keeps the active state, the overlay and GameState; any other state clears
        // them.
        if (jj != 6) {
            GameScreen.clearActive();
            GameScreen.releaseActive();
            Entity.resetAll();
            GameScreen.overlayActive = false;
        }
    }

    /**
     * Resolve entity cross-references after map
     * parsing.
     *
     * @param list  entity array to remap
     * @param table 2-column remap table
     */
    private static void remapEntityFields(Entity[] list, int[][] table) {
        for (int i = 0; i < list.length; i++) {
            // These defaults apply to every type not listed: check 6, source 7, dest 6, fallback
            // 8. Type 69 with params[2] of 1 or less also keeps them.
            int checkIndex = 6;
            int sourceIndex = 7;
            int destIndex = 6;
            int fallbackIndex = 8;
            switch (list[i].type) {
                case 22:
                    checkIndex = 5;
                    sourceIndex = 6;
                    destIndex = 5;
                    fallbackIndex = 0;
                    break;
                case 23:
                    checkIndex = 3;
                    sourceIndex = 4;
                    destIndex = 3;
                    fallbackIndex = 0;
                    break;
                case 24:
                    checkIndex = -1;
                    sourceIndex = 12;
                    destIndex = 12;
                    fallbackIndex = -1;
                    break;
                case 25:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 26:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 29:
                    checkIndex = 13;
                    sourceIndex = 14;
                    destIndex = 13;
                    fallbackIndex = 0;
                    break;
                case 31:
                    checkIndex = 5;
                    sourceIndex = 6;
                    destIndex = 5;
                    fallbackIndex = 0;
                    break;
                case 32:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 33:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 36:
                    checkIndex = 1;
                    sourceIndex = 2;
                    destIndex = 1;
                    fallbackIndex = 0;
                    break;
                case 69:
                    if (list[i].params[2] > 1) {
                        checkIndex = -1;
                        sourceIndex = 2;
                        destIndex = 2;
                        fallbackIndex = -1;
                    }
                    break;
                case 80:
                case 83:
                case 84:
                case 86:
                    checkIndex = -1;
                    sourceIndex = 6;
                    destIndex = 6;
                    fallbackIndex = -1;
                    break;
            }
            remapEntityField(list, table, i, checkIndex, sourceIndex, destIndex, fallbackIndex);
            boolean handledExtra = true;
            // Types 31, 33 and 86 hold a second reference, handled by another call.
            switch (list[i].type) {
                case 31:
                    checkIndex = 7;
                    sourceIndex = 8;
                    destIndex = 7;
                    fallbackIndex = 0;
                    break;
                case 33:
                    checkIndex = 8;
                    sourceIndex = 9;
                    destIndex = 8;
                    fallbackIndex = -1;
                    break;
                case 86:
                    checkIndex = -1;
                    sourceIndex = 17;
                    destIndex = 17;
                    fallbackIndex = -1;
                    break;
                default:
                    handledExtra = false;
                    break;
            }
            if (handledExtra) {
                remapEntityField(list, table, i, checkIndex, sourceIndex, destIndex, fallbackIndex);
            }
        }
    }

    /**
     * Apply a single conditional entity field remap.
     */
    private static void remapEntityField(Entity[] list, int[][] table, int entityIndex, int checkIndex, int sourceIndex, int destIndex, int fallbackIndex) {
        Entity entity = list[entityIndex];
        // Goes on only when there is no check field (checkIndex < 0) or the check field exists and
        // is negative. A check index past the params array skips the entity.
        if (!(checkIndex < 0 || checkIndex < entity.params.length && entity.params[checkIndex] < 0)) {
            return;
        }
        int lookup = lookupRemap(table, entity.params[sourceIndex]);
        if (lookup >= 0) {
            entity.params[destIndex] = lookup;
            return;
        }
        // On a failed lookup, types 24 and 29 take -1. Other types keep the dest field and, if a
        // fallback field is given, set it to 0. For type 22 with params[5] = -1, params[6] = 7 and
        // a row {7,3}, params[5] becomes 3; without that row params[0] becomes 0.
        if (entity.type == 24 || entity.type == 29) {
            entity.params[destIndex] = lookup;
            return;
        }
        if (fallbackIndex >= 0) {
            entity.params[fallbackIndex] = 0;
        }
    }

    /**
     * Remap one script opcode operand.
     *
     * @param table       remap table.
     * @param sourceIndex operand number, or
     *                    negative for none.
     * @param data        script bytes.
     * @param offset      operand byte offset.
     * @param kind        entity pool type or
     *                    special remap kind.
     */
    private static void remapOperand(int[][] table, int sourceIndex, byte[] data, int offset, int kind) {
        if (sourceIndex < 0) {
            return;
        }
        // Operand n sits at offset + 2n. Values of zero or below are left untouched, so 0 is never
        // treated as a reference.
        short sourceValue = readShort(data, offset + (sourceIndex << 1));
        if (sourceValue <= 0) {
            return;
        }
        int mapped;
        if (kind == 60) {
            mapped = lookupRemap(table, sourceValue);
        } else if (kind == 64) {
            short waypointId = sourceValue;
            mapped = -1;
            // Turns a waypoint id into its record index. This depends on slot 5 still holding ids.
            for (int waypointIndex = 0; waypointIndex < waypoints.length; waypointIndex += 6) {
                if (waypoints[waypointIndex + 5] == waypointId) {
                    mapped = waypointIndex / 6;
                    break;
                }
            }
        } else {
            mapped = findEntityIndex(kind, sourceValue);
        }
        // A reference that cannot be resolved is written back as -1.
        writeShort(data, offset + (sourceIndex << 1), (short) mapped);
    }

    /**
     * Table rows are {original, mapped}. The first matching row with a non-negative mapped value
     * wins, and a row mapping to a negative value does not stop the search. With {{4,9},{5,2}}, 5
     * gives 2 and 6 gives -1.
     */
    static int lookupRemap(int[][] table, int originalIndex) {
        int mapped = -1;
        for (int i = 0; mapped < 0 && i < table.length; ++i) {
            if (table[i][0] == originalIndex) {
                mapped = table[i][1];
            }
        }
        return mapped;
    }

	private static int lastKey = -1;
    private static int memoryFloor;

	private static int prevKey;

	private static int stageTimerAlt;

	private static int redrawFlag;

	static int[][] flagTable;
    static Entity[] actors;

	static byte[] opTileSetIndex;

	private static short[] animIndexes;

	private static short[] glyphOffsets;

	private static byte[][] fontData;

	private static short[][] fontKerning;

	private static int[] scriptOffsets;

	private static byte[] dataBytes;

	private static long[] recordTimes;
    private static int blockTicks;

	private static int delayTicks;
    private static short[] chunkSizes;

	private static byte[] fileBuffer;
    private static byte[] imageBuffer;
    private static int imageWidth;

	static int cooldown;

	private static Entity imageSprite;
    private static short[] clipX;
    private static short[] clipY;

	static short[][][] frameData;

	static short[][] frameSizes;

	static short[][] boxData;
    static short[][][] animTable;

	static short[][] animIds;

	private static short[][] animFrames2;
    static short[][] animDelays;

	static short[][][] frameGroups;

	private static byte[] bgBuffer;

	private static byte[] bgRowBuffer;

	private static int bgRowCount;

	private static short[] entryOffsets;
    private static boolean[] entryLoaded;

	private static short[] entryLengths;

	private static int[] entryTimers;

	private static byte[] entryTypes;

	private static int[] entryPositions;

	private static int[] entryCounters;

	private static int[] entryStates;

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
		SoundPlayer.stopAll ();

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
				enemies2[i].sprite.sprite = null;

			}

			enemies2[i].release (fullReset);

		}

		for (int i = 0; i < bulletSprites.length; i++) {
			// Bullet sprites are detached rather than released.
			if (bulletSprites[i].sprite != null) {
				bulletSprites[i].sprite.sprite = null;

				bulletSprites[i].sprite = null;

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
			animSlots[i].sprite = null;

		}

		animSlots = null;

		for (int i = 0; i < enemies.length; i++) {
			enemies[i].sprite = null;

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

		resetLists (true);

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
    static int trigState;
    private static int menuOverlay = 0;
    private static boolean pauseInputLocked = false;
    private static int levelStat = 0;
    static Entity[] figures;
    static Entity[] sprites2;
    static Entity[] weapons;

    /**
     * Label index of the pack last opened. -1 means none, which forces the next read to reopen.
     */
    private static int currentPathId;

    /**
     * Id of the last chunk read from the open pack.
     */
    private static int cursorY4;

    private static void buildLayout() {
    	int k = 0;
    	boolean playerMode2;

        resetAllEntries();

        int nextFree;
        int usedSlots = 0;
        int unused5 = 0;
        int unused6 = 0;
        byte[] newSlots;
        byte[][][] oldSlots;
        byte[] unused3 = null;
        boolean[][][] unused4 = null;
        
		// When lastProgress is 4, no slots are allocated. Only the fixed type-18 command and
		// commandQueue[9] are emitted.
		if((playerMode2 = (lastProgress != 4))) {
        	
        	int k2;
        	int j;
        	int unused2;    	
        	
            newSlots = new byte[120];
            unused3 = new byte[120];
            oldSlots = new byte[60][10][3];
    		unused4 = new boolean[60][10][3];
    		
    		for(k = 0; k < newSlots.length; k++) {
    			newSlots[k] = -1;
    			unused3[k] = -1;
    		}
    		for(k = 0; k < 60; k++) {
    			for(j = 0; j < 10; j++) {
    				for(k2 = 0; k2 < 3; k2++) {
    					oldSlots[k][j][k2] = -1;
    					unused4[k][j][k2] = false;
    				}
    			}
    		}
			
	        unused2 = 0;
	        
    		// Sprites 10 and 11 are dropped, and the player is placed through ordinary slots, in
    		// two cases. One is when the player has params[3] == 2 but frame group 2 of sprite 10
    		// holds no image. The other is when any enemies3 entity has params[0] == 6.
    		if(player.params[3] == 2) {
    			if(sprites[10] != null) {
    				unused2 = 1;
					Image[] images = sprites[10].frames[2];
					for(k = 0; k < images.length; k++) {
						if(images[k] != null) {
							unused2 = 0;
							break;
						}
					}
				}
	    	}
			
			if(unused2 == 0) {
				for(k = 0; k < enemies3.length; k++) {
					if(unused2 != 0) {
						break;
					} else if(enemies3[k].params[0] == 6) {
						unused2 = 1;
					}
				}
			}
	   		
	        // This first pass writes only into throwaway arrays. Only whether a slot or tile entry
	        // ends up non-negative is used, not which sprite index it gets. It shows which current
	        // assignments are still needed before anything is released.
	        assignSlots(newSlots, 36, oldSlots, bullets);
	        assignSlots(newSlots, 36, oldSlots, enemies2);
	        assignSlots(newSlots, 36, oldSlots, bulletSprites);
	        assignSlots(newSlots, 36, oldSlots, enemies3);
	        assignSlots(newSlots, 36, oldSlots, sprites2);
	        assignSlots(newSlots, 36, oldSlots, barriers);
	        assignSlots(newSlots, 36, oldSlots, cursorSprites);
	        assignSlots(newSlots, 36, oldSlots, exitEntities);
	        assignSlots(newSlots, 36, oldSlots, figures);
	        assignSpecialSlots(newSlots, 36, oldSlots, weapons);
	        
	        if(unused2 != 0) {
				sprites[10].release();
				sprites[10] = null;
				sprites[11].release();
				sprites[11] = null;
			}
			
			if(sprites[10] == null || unused2 != 0) {
				assignSlot(newSlots, null, 36, oldSlots, player);
	   		}

	        for(k = 0; k < newSlots.length; k++) {
	        	// Releases sprites whose slot no longer has any user. opTileSetIndex must have at
	        	// least 120 entries.
	        	if(opTileSetIndex[k] >= 0 && newSlots[k] < 0) {
	        		sprites[opTileSetIndex[k]].release();
	        		sprites[opTileSetIndex[k]] = null;
	        		opTileSetIndex[k] = -1;
	        	} else if(newSlots[k] >= 0) {
	        		usedSlots++;
	        	}
	        }
	        
	        // Entries no longer needed are marked -2; the rest that must be reloaded are flagged
	        for(k = 0; k < 60; k++) {
	        	for(k2 = 0; k2 < 10; k2++) {
	        		byte tileId = 0;
	        		boolean bl2 = true;
	        		boolean bl3 = false;
		        	for(j = 0; j < 3; j++) {
	        			// An entry is stale when it is set in animData but the first pass no
	        			// longer needs it. bl2 stays true only if every layer of the cell is
	        			// stale, or unused in both tables.
	        			boolean bl = animData[k][k2][j] >= 0 && oldSlots[k][k2][j] < 0;
	        			if(bl) {
	        				tileId = animData[k][k2][j];
		        		}
	        			bl2 = bl2 && ((bl) || (animData[k][k2][j] < 0 && oldSlots[k][k2][j] < 0));
	        			bl3 = bl3 || bl;
	        			if(bl) {
		        			animData[k][k2][j] = -2;
		        		}
			        }
	        		if(bl3 && bl2) {
	        			if(sprites[tileId] != null) {
	        				Sprite spr = sprites[tileId];
	        				int arrayId = k2;
	        				int idx = arrayId;
	        				if(spr.frames != null && idx < spr.frames.length) {
	        					spr.frames[idx] = null;
	        				}
	        			}
	        		}
		        	else {
		        		for(j = 0; j < 3; j++) {
		        			// An entry needs loading if it is needed but unassigned, or if its
		        			// sprite lacks tile data for column k2. The slot's sprite is then
		        			// recorded once in unused3, so the slot also gets a load command.
		        			if(((animData[k][k2][j] < 0 && oldSlots[k][k2][j] >= 0) || ((animData[k][k2][j] >= 0) && (!hasTileData(sprites[animData[k][k2][j]], k2))))) {
		        				unused4[k][k2][j] = true;
		        				unused5++;
		        				if(opTileSetIndex[k] >= 0 && unused3[k] < 0) {
		        					unused3[k]	 = opTileSetIndex[k];
		        					unused6++;		        					
		        				}
		        			}
		        		}
		        	}
	        	}
	        }
	        	        
	        for(nextFree = 36; nextFree < sprites.length; nextFree++) {
	        	if(sprites[nextFree] == null) {
	        		break;
	        	}
	        }
	        
	        chunkData = new byte[opTileSetIndex.length];
	        for(k = 0; k < chunkData.length; k++) {
	        	chunkData[k] = 2;
	        }
	        
	        // The second pass writes the kept tables. It runs after unneeded sprites were
	        // released, so nextFree can reuse their indices. enemies2 goes through chunkData so
	        // type-15 entities can mark their slot.
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, bullets);
	        nextFree = assignGroupSlots(opTileSetIndex, chunkData, nextFree, animData, enemies2);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, bulletSprites);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, enemies3);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, sprites2);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, barriers);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, cursorSprites);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, exitEntities);
	        nextFree = assignSlots(opTileSetIndex, nextFree, animData, figures);
	        nextFree = assignSpecialSlots(opTileSetIndex, nextFree, animData, weapons);
	        
	        if(sprites[10] == null || unused2 != 0) {
	    		assignSlot(opTileSetIndex, null, nextFree, animData, player);
	        }
		
			if(unused2 == 0 && sprites[10] != null) {
	        	// Kept sprites 10 and 11 take slots 60 and 61 directly. Clearing unused3 there
	        	// means no load command is emitted for them.
	        	opTileSetIndex[60] = 10;
	        	unused3[60] = -1;
	        	opTileSetIndex[61] = 11;
	        	unused3[61] = -1;
	        }

			// One pair is for chunkHeader[0], and one more when chunkHeader[8] is non-negative.
			// Entity.footprintSize adds the rest.
			k = 1;
			k += Entity.footprintSize(chunkHeader[0] & 0xFF, chunkHeader[8]);
			if(chunkHeader[8] >= 0) {
				k++;
			}		
		}
		
		// One type-18 command is always emitted, and a second only in the non-4 branch.
		int nextFree2 = 1;
        int[][] commands;

		if(playerMode2) {
			nextFree2++;
			commands = commandQueue[7];
		} else {
			commands = commandQueue[9];
		}

		// Build command list
		int[][] cmds2 = new int[usedSlots + unused5 + unused6 + (k << 1) + commands.length + nextFree2][];
		int arrayIndex = 0;
			
		if(playerMode2) {
			for(k = 60; k < 90; k++) {
				if(opTileSetIndex[k] >= 0) {
					if(sprites[opTileSetIndex[k]] == null || unused3[k] >= 0) {						
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 3;
						// Slot to bank is 4 + k / 30, with index k % 30. For example, slot 75
						// gives bank 6, index 15.
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = (k % 30);
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = -1;
						cmds2[arrayIndex][5] = 9;
						arrayIndex++;
					}
				}
			}
		}
		
		cmds2[arrayIndex] = new int[2];
		cmds2[arrayIndex][0] = 18;
		cmds2[arrayIndex][1] = 13;
		arrayIndex++;
			
		if(playerMode2) {
			// The last command of each row is flagged in its last field
			k = -1;
			// k remembers the last command written in this row so its flag can be set after the
			// row ends; -1 means the row produced none.
			for(int row = 30; row < 60; row++) {
				for(int col = 0; col < 10; col++) {
					for(int slot = 0; slot < 3; slot++) {
						if(animData[row][col][slot] >= 0 && unused4[row][col][slot]) {
							cmds2[arrayIndex] = new int[7];
							cmds2[arrayIndex][0] = 17;
							cmds2[arrayIndex][1] = 0x10;
							cmds2[arrayIndex][2] = col;
							cmds2[arrayIndex][3] = animData[row][col][slot];					
							cmds2[arrayIndex][4] = col;
							cmds2[arrayIndex][5] = slot;
							cmds2[arrayIndex][6] = 0;
							k = arrayIndex;
							arrayIndex++;
						}
					}
				}
				if(k >= 0) {
					cmds2[k][6] |= 1;
					k = -1;
				}
			}
			
			for(k = 0; k < 30; k++) {
				if(opTileSetIndex[k] >= 0) {
					if(sprites[opTileSetIndex[k]] == null || unused3[k] >= 0) {
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 3;
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = k % 30;
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = -1;
						cmds2[arrayIndex][5] = 9;
						arrayIndex++;
					}
				}
			}

			k = -1;
			for(int row = 0; row < 30; row++) {
				for(int col = 0; col < 10; col++) {
					for(int slot = 0; slot < 3; slot++) {
						if(animData[row][col][slot] >= 0 && unused4[row][col][slot]) {
							cmds2[arrayIndex] = new int[7];
							cmds2[arrayIndex][0] = 9;
							// Rows 0 to 29 become 9 to 38 in field 1.
							cmds2[arrayIndex][1] = row + 0x09;
							cmds2[arrayIndex][2] = col;
							cmds2[arrayIndex][3] = animData[row][col][slot];
							cmds2[arrayIndex][4] = col;
							cmds2[arrayIndex][5] = slot;
							cmds2[arrayIndex][6] = 0;
							k = arrayIndex;
							arrayIndex++;
						}
					}
				}
				if(k >= 0) {
					cmds2[k][6] |= 1;
					k = -1;
				}
			}
			
			cmds2[arrayIndex] = new int[2];
			cmds2[arrayIndex][0] = 18;
			cmds2[arrayIndex][1] = 0x8;
			arrayIndex++;
				
			for(k = 30; k < 60; k++) {
				if(opTileSetIndex[k] >= 0) {
					// chunkData is 4 only for slots that held a type-15 entity with params[11] ==
					// 0. Those slots get a type-3 command, and all others a type-15 command.
					if (chunkData[k] == 4) {
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 3;
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = k % 30;
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = 0;
						cmds2[arrayIndex][5] = 4;
					} else {
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 15;
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = k % 30;
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = 0;
					}
					arrayIndex++;
				}
			}

			for(k = 90; k < 120; k++) {
				if(opTileSetIndex[k] >= 0) {
					if(sprites[opTileSetIndex[k]] == null || unused3[k] >= 0) {
						cmds2[arrayIndex] = new int[6];
						cmds2[arrayIndex][0] = 3;
						cmds2[arrayIndex][1] = 4 + k / 30;
						cmds2[arrayIndex][2] = k % 30;
						cmds2[arrayIndex][3] = opTileSetIndex[k];
						cmds2[arrayIndex][4] = -1;
						cmds2[arrayIndex][5] = 2;
						arrayIndex++;
					}
				}
			}
			
			chunkData = null;
			
			// The header type is read as unsigned, 0 to 255, and field 2 doubles it: 5 gives 10.
			// chunkHeader[8] is read signed, and a negative value means there is no second type.
			int unused7 = chunkHeader[0] & 0xFF;
			cmds2[arrayIndex] = new int[6];
			cmds2[arrayIndex][0] = 3;
			cmds2[arrayIndex][1] = 0x12;
			cmds2[arrayIndex][2] = unused7 << 1;
			cmds2[arrayIndex][3] = 0x12;
			cmds2[arrayIndex][4] = chunkHeader[2] & 0xFF;
			cmds2[arrayIndex][5] = 9;
			arrayIndex++;
			
			cmds2[arrayIndex] = new int[3];
			cmds2[arrayIndex][0] = 16;
			cmds2[arrayIndex][1] = unused7;
			cmds2[arrayIndex][2] = 0;
			arrayIndex++;
			
			int unused8 = chunkHeader[8];
			if(unused8 >= 0) {
				cmds2[arrayIndex] = new int[6];
				cmds2[arrayIndex][0] = 3;
				cmds2[arrayIndex][1] = 0x12;
				cmds2[arrayIndex][2] = unused8 << 1;
				cmds2[arrayIndex][3] = 0x13;
				cmds2[arrayIndex][4] = chunkHeader[10];
				cmds2[arrayIndex][5] = 9;
				arrayIndex++;
				
				cmds2[arrayIndex] = new int[3];
				cmds2[arrayIndex][0] = 16;
				cmds2[arrayIndex][1] = unused8;
				cmds2[arrayIndex][2] = 1;
				arrayIndex++;
			}
		
			for(k = 0; k < Entity.spawnTypes.length; k++) {
				byte unused10 = Entity.spawnTypes[k]; 
				// Spawn types equal to either header type were emitted above. The last field of
				// each type-16 command (0, 1 or 2) tells the three cases apart.
				if((unused10 != unused7 && unused10 != unused8)) {
					cmds2[arrayIndex] = new int[6];
					cmds2[arrayIndex][0] = 3;
					cmds2[arrayIndex][1] = 0x12;
					cmds2[arrayIndex][2] = unused10 << 1;
					cmds2[arrayIndex][3] = -1;
					cmds2[arrayIndex][4] = 0;
					cmds2[arrayIndex][5] = 9;
					arrayIndex++;
	
					cmds2[arrayIndex] = new int[3];
					cmds2[arrayIndex][0] = 16;
					cmds2[arrayIndex][1] = unused10;
					cmds2[arrayIndex][2] = 2;
					arrayIndex++;
				}
			}
		}

        for(k = 0; k < commands.length; k++) {
        	cmds2[arrayIndex + k] = commands[k];
        }

        if(playerMode2) {
        	// These writes go into the first array copied from commandQueue[7]. cmds2 holds that
        	// same array, not a copy, so the stored queue entry changes too. commandQueue[7] must
        	// hold at least one command of three or more fields.
        	cmds2[arrayIndex][1] = 7 + blockIndex2;
        	cmds2[arrayIndex][2] = 7 + blockIndex2;
        }

        startScript(cmds2, true, 50, 100);
        settleMemory();

    }
	
	private static void reloadSprites2() {

	    sprites[10] = null;
	    sprites[11] = null;
	
	    loadSpriteAt(6, 11, 1, -1, 9, sprites);
	    loadSpriteAt(6, 10, 0, -1, 9, sprites);	
	    // Afterwards sprite 11 holds the same frame arrays as sprite 10.
	    loadSpriteFrames(10, 11, 12, true);
	
	    int[] unused7 = new int[10];
		int k;
		int loaded;
	    for(k = 0; k < unused7.length; k++) {
	    	unused7[k] = -1;
	    }
	    // Values in Entity.primarySlots and secondarySlots must lie in 0 to 9. Only the columns
	    // they name are processed.
	    for(k = 0; k < Entity.primarySlots.length; k++) {
	    	unused7[Entity.primarySlots[k]] = 1;
	    }
	    for(k = 0; k < Entity.secondarySlots.length; k++) {
	    	unused7[Entity.secondarySlots[k]] = 1;
	    }

	   	for(k = 0; k < unused7.length; k++) {
		    if(unused7[k] >= 0) {
		    	loaded = 0;
		    	if(sprites[11] != null && hasTileData(sprites[11], k)) {
		    		loaded = 1;
		    	}
    	    	if(loaded == 0) {
					// currentPathId records the open pack, so it is loaded at most once across all
					// columns.
					if(currentPathId != 16) {
						loadSpawPack("/" + labels[16]);
		    			currentPathId = 16;

	        		}
	    	  		sprites[11].load(k, readChunk(k));
	        		cursorY4 = k;
	        	}
	    	    if(sprites[11] != null) {
	                sprites[11].setFrame(0, 0, -1, -1, k, 2);
	            }
		
	            if(sprites[10] != null) {
	            	sprites[10].setFrame(0, 0, -1, -1, k, 2);
	            }
	        }
	    }

	    sprites[11].rebuild();
		sprites[10].rebuild();
		finishSpriteLoad();

	}
	
	/**
	 * Makes sprites in [startIndex, endIndex) use the frame tables of sprites[groupIndex] by
	 * reference, not by copy. With keep, the range holds sprite indices. Otherwise it holds slot
	 * numbers mapped through opTileSetIndex, and unassigned slots are skipped. A negative
	 * groupIndex does nothing.
	 */
	private static void loadSpriteFrames(int groupIndex, int startIndex, int endIndex, boolean keep) {		
		if(groupIndex >= 0) {
			Sprite unused2 = sprites[groupIndex];
			int k;
			if(unused2.frames == null) {
				unused2.frames = new Image[unused2.rows][];
			}
			
			for(k = 0; k < unused2.rows; k++) {
				if(unused2.frames[k] == null) {
					// Missing frame groups are created on demand with kind 2 and room for count
					// images.
					unused2.rowFlags[k] = 2;
					unused2.frames[k] = new Image[unused2.cols];
				}
			}
			
			// Targets share the group's frame data
			for(k = startIndex; k < endIndex; k++) {
				int unused3;
				Sprite unused4;
				if(keep) {
					unused3 = k;
				} else {
					unused3 = opTileSetIndex[k];
				}
				if(unused3 >= 0) {
					unused4 = sprites[unused3];
					unused4.glyphOffsetsX = unused2.glyphOffsetsX;
					unused4.glyphOffsetsY = unused2.glyphOffsetsY;
					unused4.frames = unused2.frames;
					unused4.rowFlags = unused2.rowFlags;
					unused4.glyphModules = unused2.glyphModules;
					unused4.frameFlags = unused2.frameFlags;
					unused4.delayTimes = unused2.delayTimes;
					unused4.cellIndexHigh = unused2.cellIndexHigh;
					unused4.moduleWidths = unused2.moduleWidths;
					unused4.cols = unused2.cols;
					unused4.moduleHeights = unused2.moduleHeights;
					unused4.cellStart = unused2.cellStart;
					unused4.rows = unused2.rows;
					unused4.cellCount = unused2.cellCount;
					unused4.palette = unused2.palette;
					unused4.frameStart = unused2.frameStart;
					unused4.subFrameCounts = unused2.subFrameCounts;
					unused4.frameIndex = unused2.frameIndex;
				}
			}			
		}

	}
	
    private static int assignSlots(byte[] dstSlots, int unused5, byte[][][] unused4, Entity[] list) {
    	return assignGroupSlots(dstSlots, null, unused5, unused4, list);
    }

    /**
     * Only type-34 entries with params[7] == 0 get a slot. No entry may be null.
     */
    private static int assignSpecialSlots(byte[] dstSlots, int unused5, byte[][][] unused4, Entity[] list) {
    	int k;
		for(k = 0; k < list.length; k++) {
    		if(list[k].type == 34) {
    			if(list[k].params[7] == 0) {
    				unused5 = assignSlot(dstSlots, null, unused5, unused4, list[k]);
        		}
        	}
        }
        return unused5;
    }

    private static int assignGroupSlots(byte[] dstSlots, byte[] unused6, int unused5, byte[][][] unused4, Entity[] list) {
		int k;
		for(k = 0; k < list.length; k++) {
			unused5 = assignSlot(dstSlots, unused6, unused5, unused4, list[k]);
		}
		return unused5;
	}

	/**
	 * Returns the next sprite index to hand out. A slot takes an index only if it has none yet.
	 * The counter then moves to the next empty sprite, checking only below 60. A tile entry keeps
	 * its first value.
	 */
	private static int assignSlot(byte[] dstSlots, byte[] unused6, int unused5, byte[][][] unused4, Entity e) {
	
		int row2, col2;
		int typeIndex;
		int slotIndex;
	
		// Entities with params[0] of 8 or 26 take no slot.
		if(e.params[0] == 8) {
			return unused5;
		} else if(e.params[0] == 26) {
			return unused5;
		} else if(e.params[0] == 6 && e.type == 0) {
			typeIndex = slotTypeIndex(e);
			col2 = -1;
			for(int k = 0; k < 9; k++) {
				int outerIndex;
				int row;
				switch(k) {
					case 0:
						outerIndex = 0;
						row = e.params[2];
						break;
					case 1:
						outerIndex = 0 + Entity.rowOffsets[5]; 
						if((Entity.stateFlags & 0x80) != 0) {
							row = 7;
						} else {
							row = 3;
							if((Entity.stateFlags & 0x400) != 0) {
								col2 = 7;
							}
						}
						break;
					default:
						// Steps 2 to 8 read rowOffsets[0..6] and primarySlots[0..13]. The first
						// seven entries give rows, and the next seven give second columns. A
						// negative offset skips the step.
						outerIndex = 0 + Entity.rowOffsets[k - 2]; // 2-8 - 2 = 0-6
						row = Entity.primarySlots[k - 2];
						col2 = Entity.primarySlots[k - 2 + 7];
						break;
				}
				
				if(outerIndex >= 0) {
					// These entities use slots from 60 up and tile rows from 30 up.
					outerIndex += 60;
					if(dstSlots[outerIndex] < 0) {
						dstSlots[outerIndex] = (byte)(unused5++);
						while(unused5 < 60) {
							if(sprites[unused5] == null) {
								break;
							} else {
								unused5++;
							}
						}
					}
					if(unused4[outerIndex - 30][row][typeIndex] < 0) {
						unused4[outerIndex - 30][row][typeIndex] = dstSlots[outerIndex];
					}
					if(col2 >= 0) {
						if(unused4[outerIndex - 30][col2][typeIndex] < 0) {
							unused4[outerIndex - 30][col2][typeIndex] = dstSlots[outerIndex];
						}
					}
				}
			}
		}
		else {
			// params[0] from 4 to 7 picks a block of 30 slots. For example, params[0] 5 and
			// params[1] 7 give slot 37.
			slotIndex = (e.params[0] - 4) * 30 + e.params[1];
			if(dstSlots[slotIndex] < 0) {
				dstSlots[slotIndex] = (byte)(unused5++);
				while(unused5 < 60) {
					if(sprites[unused5] == null) {
						break;
					} else {
						unused5++;
					}
				}
			}				
			if(e.type == 1 || e.type == 0) {
				row2 = e.params[1];
				if(e.params[0] == 6) {
					row2 += 30;
				}
				col2 = e.params[2];
				typeIndex = slotTypeIndex(e);
				if(unused4[row2][col2][typeIndex] < 0) {
					unused4[row2][col2][typeIndex] = dstSlots[slotIndex];
				}
			} else if(e.type == 5) {
				int params3 = e.params[3];
				row2 = getFrameValue(params3, 2);
				if(e.params[0] == 6) {
					row2 += 30;
				}
				col2 = getFrameValue(params3, 4);
				typeIndex = slotTypeIndex(e);
				if(unused4[row2][col2][typeIndex] < 0) {
					unused4[row2][col2][typeIndex] = dstSlots[slotIndex];
				}
			} else if(e.type == 15 && unused6 != null) {
				if(e.params[11] == 0) {
					unused6[slotIndex] = 4;
				}
			}
		}
		
		return unused5;
	}

	/**
	 * For each row 0 to 29 and each layer, only the first column marked -2 is handled. If the row
	 * has a sprite, that sprite goes to clearUnusedTiles; otherwise only that entry becomes -1.
	 */
	private static void clearPendingSlots() {
		int k2;
		int k;
        for(k = 0; k < 30; k++) {
        	for(k2 = 0; k2 < 3; k2++) {
        		for(int i = 0; i < animData[k].length; i++) {
        			if(animData[k][i][k2] == -2) {
        				if(opTileSetIndex[k] >= 0) {
        					clearUnusedTiles(animData[k], sprites[opTileSetIndex[k]], k2);
        				} else {
        					animData[k][i][k2] = -1;
        				}
        				break;
        			}
        		}
        	}
	    }	
	}
	
	/**
	 * The result is the third index of 60x10x3 tables, so for entities reaching assignSlot it must
	 * be 0 to 2. Unlisted types give 0.
	 */
	static int slotTypeIndex(Entity e) {
		int idx = -1;
		if(e.type == 5) {
			int p3 = e.params[3];
			return getFrameValue(p3, 3);
		} else if(e.type == 1) {
			idx = 13;
		} else if(e.type == 3) {
			idx = 6;
		} else if(e.type == 0) {
			idx = 3;
		}
		if(idx >= 0) {
			return e.params[idx];
		}
		return 0;
	}
	
	/**
	 * Types not listed give 0 without reading a parameter.
	 */
	static int typeSlotIndex(Entity e) {
		int idx = -1;
		switch(e.type) {
			case 12: {
				idx = 10;
				break;
			}
			case 17: {
				idx = 9;
				break;
			}
			case 10: {
				idx = 9;
				break;
			}
			case 13:
			case 61: {
				idx = 12;
				break;
			}
			case 11: {
				idx = 9;
				break;
			}
			case 15: {
				idx = 16;
				break;
			}
			case 21: {
				idx = 17;
				break;
			}
			case 62:	{
				idx = 13;
				break;
			}
			case 63: {
				idx = 12;
				break;
			}
			case 302:	{
				idx = 8;
				break;
			}
			case 20:	{
				idx = 9;
				break;
			}
		}
		
		if(idx >= 0) {
			return e.params[idx];
		} else {
			return 0;
		}
	}
    static int debugMode = 0;
    private static byte[] map_header;
    static int ifOpCount;
    static boolean debugDraw;
    private static short[][] mapTileMeta;

    // Marks, in each entity's slot, the tiles it uses from the tile set of the given layer.
    private static void markEntityTiles(boolean[][] masks, Entity[] entities, int layer) {
        for (int i = 0; i < entities.length; i++) {
            Entity obj = entities[i];
            int slot = typeSlotIndex(obj);
            if (obj.type != 10 && obj.type != 11 && obj.type != 12 && obj.type != 13 && obj.type != 15 && obj.type != 20 && obj.type != 17) {
                if (obj.type == 30) {
                    int owner = obj.params[4];
                    // Types 30 and 21 take their layer from the owning bullet rather than from
                    // their own params.
                    if (layer == 30 + bullets[owner].params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[6], -1);
                        markTiles(masks[slot], sprite, obj.params[7], -1);
                    }
                } else if (obj.type == 16) {
                    // Type 16 marks into the slot given by column 13 of its mapTileMeta row, not
                    // its own type slot. It marks that tile and the next one.
                    short metaSlot = mapTileMeta[obj.params[2]][13];
                    if (layer == 30 + obj.params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[metaSlot], sprite, mapTileMeta[obj.params[2]][3], -1);
                        markTiles(masks[metaSlot], sprite, mapTileMeta[obj.params[2]][3] + 1, -1);
                    }
                } else if (obj.type == 34) {
                    if (layer == 30 + obj.params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[2], -1);
                    }
                } else if (obj.type == 21) {
                    int owner = obj.params[0];
                    if (layer == 30 + bullets[owner].params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[10], -1);
                    }
                } else if (obj.type == 61) {
                    if (layer == 30 + obj.params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[5], slot);
                        markTiles(masks[slot], sprite, obj.params[10], -1);
                        markTiles(masks[slot], sprite, obj.params[11], -1);
                    }
                } else if (obj.type == 62) {
                    if (layer == 30 + obj.params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[9], -1);
                        markTiles(masks[slot], sprite, obj.params[10], -1);
                        markTiles(masks[slot], sprite, obj.params[11], -1);
                        markTiles(masks[slot], sprite, obj.params[12], -1);
                    }
                } else if (obj.type == 63 && layer == 30 + obj.params[1]) {
                    Sprite sprite = sprites[opTileSetIndex[layer]];
                    markTiles(masks[slot], sprite, obj.params[8], -1);
                    markTiles(masks[slot], sprite, obj.params[9], -1);
                    markTiles(masks[slot], sprite, obj.params[10], -1);
                    markTiles(masks[slot], sprite, obj.params[11], -1);
                }
            } else {
                int objLayer = 30 + obj.params[1];
                // Within this group, params[0] of 26 is skipped. A non-negative params[4] selects
                // markTilesFor, and otherwise params[5] is marked directly.
                if (obj.params[0] != 26 && layer == objLayer) {
                    Sprite sprite = sprites[opTileSetIndex[layer]];
                    if (obj.params[4] >= 0) {
                        markTilesFor(masks[slot], sprite, obj.params[4], -1);
                    } else {
                        markTiles(masks[slot], sprite, obj.params[5], -1);
                    }
                }
            }
        }
    }

    private static int mapScreenWidth() {
        // With no map loaded the size is 0. Width comes from the column count of layer 0, height
        // from its row count.
        if (mapLayers != null && mapLayers[0] != null) {
            return toScreenX(mapLayers[0].length);
        }
        return 0;
    }

    private static int mapScreenHeight() {
        if (mapLayers != null && mapLayers[0] != null) {
            return toScreenY(mapLayers[0][0].length);
        }
        return 0;
    }

    // Resets all draw list counters; with clear set, also empties the lists.
    private static void resetLists(boolean clear) {
        enemyCount2 = 0;
        objectCount = 0;
        effectCount = 0;
        ifOpCount = 0;
        entityCount = 0;
        clearOpCount = 0;
        drawOpCount = 0;
        frameOpCount = 0;
        if (clear) {
            // Without clear, old references stay in the arrays, but they lie past the zeroed
            // counts.
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = null;
            }
            for (int i = 0; i < effectList.length; i++) {
                effectList[i] = null;
            }
            for (int i = 0; i < ifOps.length; i++) {
                ifOps[i] = null;
            }
            for (int i = 0; i < jumpOps.length; i++) {
                jumpOps[i] = null;
            }
            for (int i = 0; i < drawOps.length; i++) {
                drawOps[i] = null;
            }
            for (int i = 0; i < clearOps.length; i++) {
                clearOps[i] = null;
            }
        }
    }

    static void enqueue(Entity obj) {
        // When drawables already holds 110 entries, the entity is dropped and no list or counter
        // changes.
        if (enemyCount2 < 110) {
            // Keys are fixed when the entity is queued. Type 5 sorts by the mode in its own
            // params[40]; every other type uses the current screen mode.
            if (obj.type == 5) obj.sortKey = computeSortKey(obj, obj.params[40]);
            else obj.sortKey = computeSortKey(obj, GameScreen.mode);

            // Type 21 never enters drawables, but it can still reach effectList below.
            if (obj.type != 21) drawables[enemyCount2++] = obj;

            if (obj.type == 20) frameOpCount++;

            if (obj.type != 5 && (obj.type != 21 || !Entity.isPartEffect(obj)) && obj.type != 62 && obj.type != 87) {
                if (obj.type == 0) {
                    // Type 0 is capped at 15 and never reaches drawOps.
                    if (ifOpCount < 15) {
                        ifOps[ifOpCount++] = obj;
                    }
                    return;
                }
                if (obj.type == 50) {
                    if (entityCount < 20) {
                        if (obj.params[21] != 0) {
                            jumpOps[entityCount++] = obj;
                            return;
                        }
                        drawables[--enemyCount2] = null;
                    }
                    return;
                }
                // Only entities raised or marked by these params go to drawOps; others stay in
                // drawables alone.
                boolean flag = ((obj.type == 15 || obj.type == 1) && obj.params[8] == 1) || (obj.type == 61 && obj.params[13] == 1) || (obj.type == 13 && Entity.isRaised(obj));

                if (flag && drawOpCount < 20) {
                    drawOps[drawOpCount++] = obj;
                }
            } else {
                if (objectCount < 40) {
                    effectList[objectCount++] = obj;
                }
                if (obj.type == 5) {
                    effectCount++;
                }
            }
        }
    }

    // Mode 0 orders by position; any other mode orders by draw layer, then by x.
    static int computeSortKey(Entity obj, int mode) {
        int id;

        if (mode == 0) {
            if ((obj.type != 10 && obj.type != 11 && obj.type != 13 && obj.type != 17 || obj.params[7] != 1)
                    && (obj.type != 15 || obj.params[15] != 1)) {
                if (obj.type == 300) {
                    // Mode 0 keys are (row << 8) + column in pixels, so the row dominates and the
                    // column breaks ties. For example y = 10 and x = 20 give 2580. Adding 432 rows
                    // and 240 columns moves an entity past every ordinary key so it sorts after
                    // them.
                    id = (((obj.sprite.y >> 14) + 432) << 8) + (obj.sprite.x >> 14) + 240;
                } else if (obj.type == 16 && obj.params[3] >= 0) {
                    Entity owner = bullets[obj.params[3]];
                    id = ((owner.sprite.y >> 14) << 8) + (owner.sprite.x >> 14) + 1;
                } else if (obj.type == 302 && obj.params[3] == 1 || obj.type == 63) {
                    id = ((obj.sprite.y >> 14) << 1) + (obj.sprite.x >> 14) + obj.params[9];
                } else if (obj.type == 0) {
                    id = Entity.groundKey(obj);
                } else if (obj.type == 21 && obj.params[9] <= 0 && obj.params[19] == 1) {
                    Entity owner = bullets[obj.params[0]];
                    // This also overwrites the owner's stored sort key with its plain x, so the
                    // owner's key changes as a side effect.
                    owner.sortKey = owner.sprite.x >> 14;
                    id = owner.sprite.x >> 14;
                } else if (obj.type == 303) {
                    int slot = obj.params[0];
                    int key = ((obj.sprite.y >> 14) << 8) + (obj.sprite.x >> 14);
                    if (buttonSprite[slot] != null && buttonSprite[slot].type == 5) {
                        if (buttonSprite[slot].params[3] == 8) {
                            key = (((obj.sprite.y >> 14) + 432) << 8) + (obj.sprite.x >> 14) + 240;
                        }
                    } else if (buttonSprite[slot] != null && buttonSprite[slot].type == 86 && buttonStates[slot][5] == 12) {
                        key = (((obj.sprite.y >> 14) + 432) << 8) + (obj.sprite.x >> 14) + 240;
                    } else if (buttonSprite[slot] != null && (buttonSprite[slot].type == 86 || buttonSprite[slot].type == 88)) {
                        key = ((buttonSprite[slot].sprite.y >> 14) << 8) + (buttonSprite[slot].sprite.x >> 14);
                    }
                    id = key;
                } else if (obj.type == 69) {
                    id = Entity.flagKey(obj);
                } else if (obj.type == 306) {
                    id = Entity.overlayKey(obj);
                } else if (obj.type >= 80 && obj.type <= 87) {
                    id = Entity.tileKey(obj);
                } else {
                    id = ((obj.sprite.y >> 14) << 8) + (obj.sprite.x >> 14);
                    if (obj.variant == 143) {
                        id++;
                    }
                }
            } else {
                id = (((obj.sprite.y >> 14) + 432) << 8) + (obj.sprite.x >> 14) + 240;
            }
        } else {
            int layer;
            if (obj.type == 10 || obj.type == 11 || obj.type == 12 || obj.type == 13 || obj.type == 17) {
                if (obj.params[7] == 1) {
                    layer = 11;
                } else {
                    layer = obj.params[8];
                }
            } else if (obj.type == 15) {
                if (obj.params[15] == 1) {
                    layer = 11;
                } else {
                    layer = obj.params[12];
                }
            } else if (obj.type == 20) {
                layer = obj.params[8];
            } else if (obj.type == 50) {
                layer = obj.params[10];
            } else if (obj.type == 62 || obj.type == 63) {
                layer = obj.params[4];
            } else if (obj.type == 300) {
                layer = 8;
            } else if (obj.type == 16 && obj.params[3] >= 0) {
                Entity owner = bullets[obj.params[3]];
                if (owner.params[7] == 1) {
                    layer = 11;
                } else {
                    layer = owner.params[8];
                }
            } else if (obj.type == 0) {
                layer = 5;
            } else if (obj.type == 300) {
                layer = 9;
            } else if (obj.type == 301) {
                layer = 6;
            } else if (obj.type == 303) {
                layer = 8;
            } else if (obj.type == 5) {
                layer = obj.params[9];
            } else if (obj.type == 305) {
                layer = obj.params[8];
            } else if (obj.type == 1 || obj.type == 3) {
                layer = obj.params[15];
            } else if (obj.type >= 80 && obj.type <= 87) {
                layer = obj.params[5];
            } else if (obj.type == 306) {
                layer = 8;
            } else if (obj.type == 69) {
                layer = obj.params[1];
            } else if (obj.type == 302) {
                layer = obj.params[9];
            } else {
                layer = 1;
            }
            // The layer is shifted past the x term, so layer decides order first and x only breaks
            // ties. For example layer 5 at x = 100 gives 82020.
            id = (layer << 14) + (obj.sprite.x >> 14);
        }

        return id;
    }

    private static void sortByKey(int l, int r) {
        while (true) {
            int i = l;
            int j = r;

            // The pivot is the middle element. The caller must pass an l..r range that holds only
            // non-null entries.
            int k = drawables[(l + r) >> 1].sortKey;

            do {
                while ((i < r) && (drawables[i].sortKey < k)) i++;
                while ((j > l) && (drawables[j].sortKey > k)) j--;

                if (i <= j) {
                    Entity r1 = drawables[i];
                    drawables[i] = drawables[j];
                    drawables[j] = r1;
                    i++;
                    j--;
                }
            } while (i < j);

            // Only the left part recurses. The right part is handled by looping, which keeps
            // recursion shallower on that side. The sort is ascending by sortKey.
            if (l < j) {
                sortByKey(l, j);
            }
            if (r > i) {
                l = i;
                continue;
            }
            break;
        }
    }

    private static void processBatch(Entity[] l, int count) {
        // A null list queues nothing. count must not exceed the list length.
        if (l == null) return;

        for (int i = 0; i < count; i++) {
            // Types in this list pass regardless of position. Any other type passes only with a
            // non-null position that isSpriteVisible accepts.
            boolean inFilter = (l[i].type == 16)
                    || (l[i].type == 18)
                    || (l[i].type == 300)
                    || (l[i].type == 86)
                    || (l[i].type == 88)
                    || (l[i].type == 301)
                    || (l[i].type == 303)
                    || (l[i].type == 21)
                    || (l[i].type == 12)
                    || (l[i].type == 81)
                    || ((l[i].type == 5) && (Entity.isEffectActive(l[i])))
                    || ((l[i].sprite != null && isSpriteVisible(l[i].sprite)));

            // An entity also needs its type-specific visibility test to pass. Type 303 with a
            // negative params[0] is always hidden.
            boolean hidden = (l[i].type == 5 && !Entity.isEffectVisible(l[i]))
                    || (l[i].type == 16 && l[i].params[4] != 1)
                    || (l[i].type == 18 && !Entity.isItemVisible(l[i]))
                    || (l[i].type == 300 && !Entity.isMarkerVisible(l[i]))
                    || (l[i].type == 301 && !Entity.isSummonVisible(l[i]))
                    || (l[i].type == 303 && !(l[i].params[0] > -1 ? isOnScreen((l[i].sprite.x >> 14) - 30, (l[i].sprite.y >> 14) - 54, 60, 108) : false))
                    || (l[i].type == 21 && !Entity.isPartVisible(l[i]))
                    || (l[i].type == 69 && !Entity.isFlagVisible(l[i]))
                    || (l[i].type == 305 && !Entity.isOverlayVisible(l[i]));

            if (!hidden && inFilter) {
                enqueue(l[i]);
            }
        }
    }

    static void renderLayers(Graphics g, int screenX1, int screenY1, int screenX2, int screenY2, int anchorY, int anchorX, boolean isBehindLulu, int faceDir) {
        // Cells are 16 pixels square, so pixel coordinates divide by 16 to give cell indices. For
        // example anchorY = 40 gives row 2 with offsetY 8.
        int cellLeft = screenX1 / 16;
        int cellTop = screenY1 / 16;
        int cellRight = screenX2 / 16;
        int cellBottom = screenY2 / 16;
        int startY = anchorY / 16;
        int startX = anchorX / 16;
        int offsetY = anchorY % 16;

        int flag1 = 4;
        int flag2 = 0;

        // With isBehindLulu set, flag1 and flag2 are 6, and flag2 becomes 70 (6 | 0x40) when
        // faceDir is 0. flag2 keeps that value for both passes.
        if (isBehindLulu) {
            flag1 = 6;
            flag2 = 6;

            if (faceDir == 0) {
                flag2 = 70;
            }
        }

        // first loop to keep drawing cells from here to right of map
        for (int i = startX; i <= cellRight; i++) {
            boolean toTop = true;

            // Rows are scanned bottom to top. The first non-passable cell at or above the anchor
            // row turns toTop off for the rest of the column.
            for (int j = cellBottom; j >= cellTop; j--) {
                if (i < 0 || i >= blockFlags.length || j < 0 || j >= blockFlags[0].length) continue;

                boolean passable, passableSilhouette;

                if ((flag1 != flag2)) {
                    passable = isSolidAt(i, j, flag1);
                    // The silhouette test keeps only the leftmost cell of a horizontal run that
                    // has flag2.
                    passableSilhouette = isSolidAt(i, j, flag2) && !isSolidAt(i - 1, j, flag2);
                } else {
                    passable = isSolidAt(i, j, flag1);
                    passableSilhouette = false;
                }

                if (((offsetY == 0 && j < startY) || (offsetY != 0 && j <= startY)) && !passable && !passableSilhouette) {
                    toTop = false;
                }

                // A cell is drawn if its span holds anchorY, or if it lies below the anchor. A
                // cell above the anchor is drawn only while toTop holds.
                if ((passable || passableSilhouette) && ((anchorY >= j << 4 && anchorY <= (j + 1) << 4) || anchorY <= j << 4 || (anchorY >= (j + 1) << 4 && toTop))) {
                    if (isBehindLulu && faceDir == 0) {
                        // Adding 0x40 to flag1 changes the passable test for every later cell in
                        // this pass.
                        flag1 |= 0x40;
                    }

                    drawTileCell(g, screenX1, screenY1, screenX2, screenY2, i, j, faceDir);
                }
            }
        }

        // flag1 is reset because the first pass may have added 0x40 to it. flag2 is not reset.
        flag1 = 4;

        if (isBehindLulu) {
            flag1 = 6;
        }

        // second loop to keep drawing cells from here to left of map
        for (int i = startX; i >= cellLeft; i--) {
            boolean toTop = true;

            for (int j = cellBottom; j >= cellTop; j--) {
                if (i < 0 || i >= blockFlags.length || j < 0 || j >= blockFlags[0].length) continue;

                boolean passable, passableSilhouette;

                if ((flag1 != flag2)) {
                    passable = isSolidAt(i, j, flag1);
                    // Mirroring the first pass, only the rightmost cell of a flag2 run counts
                    // here.
                    passableSilhouette = isSolidAt(i, j, flag2) && !isSolidAt(i + 1, j, flag2);
                } else {
                    passable = isSolidAt(i, j, flag1);
                    passableSilhouette = false;
                }

                if (((offsetY == 0 && j < startY) || (offsetY != 0 && j <= startY)) && !passable && !passableSilhouette) {
                    toTop = false;
                }

                if ((passable || passableSilhouette) && ((anchorY >= j << 4 && anchorY <= (j + 1) << 4) || anchorY <= j << 4 || (anchorY >= (j + 1) << 4 && toTop))) {
                    if (isBehindLulu && faceDir == 0) {
                        flag1 |= 0x40;
                    }

                    drawTileCell(g, screenX1, screenY1, screenX2, screenY2, i, j, faceDir);
                }
            }
        }
    }

    private static void drawTileCell(Graphics g, int x1, int y1, int x2, int y2, int screenX, int screenY, int faceDir) {
        int ca = g.getClipX();
        int cb = g.getClipY();
        int cc = g.getClipWidth();
        int cd = g.getClipHeight();

        int layerOffset = faceDir == 2 ? 1 : 0;

        // The bounds are converted from world pixels to screen pixels by subtracting the camera.
        // For example camera x 100 and x1 = 120 give a clip x of 20.
        g.clipRect(-(cameraX2 >> 14) + x1, -(cameraY >> 14) + y1, x2 - x1, y2 - y1);

        for (int i = 0; i < layerCount; i++) {
            // A negative entry means no tile in that layer at this cell.
            if (mapLayers[i][screenX][screenY] < 0) continue;
            // layerSprites maps each layer to a sprite index, read as an unsigned byte.
            int map_idx = layerSprites[i] & 0xff;
            // When faceDir is 2, the value from frameMap minus one is passed as the extra
            // argument; for any other direction it is 0.
            int od = layerOffset != 0 ? (sprites[map_idx].frameMap[mapLayers[i][screenX][screenY] & 0xffff] & 0xff) - 1 : 0;

            sprites[map_idx].paintAnimFrame(g, mapLayers[i][screenX][screenY] & 0xffff, od, -(cameraX2 >> 14) + (screenX << 4), -(cameraY >> 14) + (screenY << 4), 0);
        }

        // The clip saved on entry is restored, so the narrowing applies only to this cell.
        g.setClip(ca, cb, cc, cd);
    }

	private static long        lastStamp;
	static long                frameStamp;

	private static boolean     firstPaint        = true;
	private static boolean     hidden            = false;
	private static boolean     pendingRepaint    = false;
	private static boolean     skipRender        = false;
	private static int         shakeTime         = 0;
	private static boolean     flashing          = false;
	private static int         flashTime         = 0;

	private static int         CURR_MUSIC        = -1;
    private static int[] maskBits = { 0x0102, 0x4004, 0x0408, 0x1010, 0x0102 };

	private static int         actionTableIndex  = -1;

	private static int         clipX02, clipY02, clipW, clipH;


	private static void paintScene( Graphics g )
	{
		resetRowMarks();

		for( int j = 0; j < enemyCount2; j++ )
		{
			// Entities that need to be painted over the FX layer separately
			if( ((cameraMode & 0x80) != 0 && pixelBuffer != null)
					|| screenState == 12
					|| cutscene2 )
			{
				if( (drawables[j].type == 0 && drawables[j].params[11] != 0)
						|| (drawables[j].type == 5 && drawables[j].params[46] != 0)
						|| (drawables[j].type == 80 && drawables[j].params[33] != 0) )
				{
					// Only 49 slots are used. Once they are full, a matching entity is neither
					// queued nor painted in this pass, though its sprite below is still drawn.
					if( markCount < 49 )
						paintQueue[markCount++] = j;
					else
						("WARNING limit of objects to be painted Over FX is exceeded " + (markCount + 1)).toString();
				}
				else
				{
					drawables[j].paint( g, true );
				}
			}
			else
			{
				drawables[j].paint( g, true );
			}

			// no sprite for text boxes and flying bullets
			if( drawables[j].type == 50 /*TxtBox*/
					|| ((drawables[j].type == 10 || drawables[j].type == 11 || drawables[j].type == 12 || drawables[j].type == 13 || drawables[j].type == 17)
							&& drawables[j].params[7] != 0)
					|| (drawables[j].type == 16 && screenState == 7 && subState == 2) )
			{
				// The entity's own paint call above has already run; only the sprite draw is
				// skipped.
				continue;
			}

			boolean doScale = drawables[j].type == 0 /*Player*/
					|| drawables[j].type == 5 /*Weapon*/
					|| drawables[j].type == 302 /*Player Laser*/;

			// Weapons with params[40]==2, and everything in mode 2, are drawn unscaled.
			if( drawables[j].type == 5 && drawables[j].params[40] == 2 )
				doScale = false;
			else if( mode == 2 )
				doScale = false;

			//Player
			if( drawables[j].type == 0 )
			{
				Entity.paintScaled( drawables[j], g, doScale );
			}
			else if( drawables[j].type == 5 )
			{
				int rect[] = drawables[j].sprite.getBounds();

				renderLayers( g, rect[0], rect[1], rect[2], rect[3], drawables[j].sprite.y>>14, drawables[j].sprite.x>>14, doScale, drawables[j].params[40] );
			}
			else
			{
				// Draw an enemy sprite
				int rect[] = drawables[j].sprite.getBounds();

				// Enemies use mode as the transform, weapons their params[40].
				renderLayers( g, rect[0], rect[1], rect[2], rect[3], drawables[j].sprite.y>>14, drawables[j].sprite.x>>14, doScale, mode );
			}
		}

		if( Entity.state == 11 )
		{
			switch( Entity.stage )
			{
				case 0:
					widgets[25].paint( g );
					break;
			}
		}

		// Draw items
		for( int k = 0; k < props.length; k++ )
		{
			Entity entity = props[k];
			if( entity.type == 22 )
			{
				// World fixed point to screen pixels: drop 14 fraction bits and subtract the
				// camera.
				Entity.drawItem( g, entity.params, (int) (-(cameraX2>>14) + (entity.sprite.x>>14)),
				(int) (-(cameraY>>14) + (entity.sprite.y>>14)) );
			}
			else if( entity.type == 27 )
			{
				Entity.drawEmitter( g, entity );
			}
		}

		Entity.paintEffectsBack( g );
		if( lastEffectId > -1 )
		{
			sprites[16].paintFrame( g, lastEffectId, (player.sprite.x - cameraX2) >> 14,
					(player.sprite.y - cameraY) >> 14, 0 );
		}

		Entity.paintEffectsFront( g );

		// Draw GUI
		if( !gameOver )
		{
			drawGraphItem( g, 6, 2, 0, 0, false );

			drawGraphItem( g, 6, 3, 0, 112, false );
			if( subState != 2 )
			{
				if( (actionTableIndex = activeSlot) >= 0
						&& actionTable[actionTableIndex][0] != 0
						&& actionTable[actionTableIndex][0] != 4 )
				{
					if( actionTable[actionTableIndex][20] == 0 )
					{
						switch ( actionTable[actionTableIndex][1] )
						{
							case 1:
							{
								drawGraphItem( g, 6, 12, 0, 0, false );

								byte dX = sprites[3].getFrameRect( 98, 1 )[0];
								byte dY = sprites[3].getFrameRect( 98, 1 )[1];
								int w = sprites[3].getFrameRect( 98, 1 )[2] & 0xFF;
								int w2, h = sprites[3].getFrameRect( 98, 1 )[3] & 0xFF;

								// The filled width is w scaled by elapsed over the total in [4],
								// which must be nonzero. With w=60, elapsed 30 and total 120,
								// w2=15.
								w2 = (w * GameScreen.getElapsed( actionTable[actionTableIndex][18] )) / actionTable[actionTableIndex][4];

								int x1c = getElemX( 6, 12 ) + w2 + dX;
								int y1 = getElemY( 6, 12 );
								// Blinking
								if( w2 > (w - (w >> 2)) && (w2 % 6 < 3) )
								{
									// Past three quarters of the bar (w=60: w2 over 45) a red line
									// blinks, lit while w2 mod 6 is 0 to 2.
									g.setColor( 0xf30800 );
									g.fillRect( getElemX( 6, 12 ) + dX, getElemY( 6, 12 ) + dY + (h >> 1), w, 1 );
								}

								//clip for the remaining part of the bar
								int retX = g.getClipX();
								int retY = g.getClipY();
								int retW = g.getClipWidth();
								int retH = g.getClipHeight();

								// The gradient shows only the unfilled part, from x1c for w - w2
								// pixels. The previous clip is saved and restored so later HUD
								// drawing is not cut to the bar.
								g.setClip( x1c, y1 + dY, w - w2, h );

								drawVerticalGradient( g, getElemX( 6, 12 ) + dX, getElemY( 6, 12 ) + dY, w, h, 0xfff600, 0xd30800 );
								g.setClip( retX, retY, retW, retH );

								widgets[9].setPosition( x1c, y1 + dY );
								widgets[9].paint( g );

								break;
							}
							case 4:
								drawGraphItem( g, 6, 12, 0, 0, false );
								break;
						}
						switch ( actionTable[actionTableIndex][2] )
						{
							case 2:
							case 3:
							case 4:
							case 6:
							{
								int num = actionTable[actionTableIndex][6];
								int t1 = actionTable[actionTableIndex][7];

								byte dX = sprites[3].getFrameRect( 98, 0 )[0];
								byte dY = sprites[3].getFrameRect( 98, 0 )[1];
								sprites[3].getFrameRect( 98, 0 )[2] = sprites[3].getFrameRect( 98, 0 )[2];
								// The slot width is the frame width divided by t1, so t1 must be
								// nonzero; adding half a slot centres the first icon.
								int dX2 = sprites[3].getFrameRect( 98, 0 )[2] / t1, x1c = getElemX( 6, 12 ) + dX + (dX2 >> 1), y1c = getElemY( 6, 12 ) + dY;
								// Slot layout: num-1 icons of frame [14], then the widgets[8]
								// marker, then icons of frame [13] up to t1. For t1=5 and num=3
								// that is two filled, the marker, two empty. With num 0 no marker
								// is drawn and all five slots are empty icons.
								for( int i = 0; i < num - 1; i++ )
								{
									sprites[actionTable[actionTableIndex][10]]
											.paintFrame( g, actionTable[actionTableIndex][14], x1c, y1c, 0 );
									x1c += dX2;
								}
								if( num - 1 >= 0 )
								{
									widgets[8].setPosition( x1c, y1c );
									widgets[8].paint( g );
									x1c += dX2;
								}
								for( int i = num; i < t1; i++ )
								{
									sprites[actionTable[actionTableIndex][10]]
											.paintFrame( g, actionTable[actionTableIndex][13], x1c, y1c, 0 );
									x1c += dX2;
								}
							}
								break;
						}
					}
					else if( actionTable[actionTableIndex][20] == 1 )
					{
						// cX and cY are read after a back scroll and before the matching forward
						// scroll; reordering these calls changes which position is measured.
						toScreen( player.sprite, player.type, true,
									player.params );

						toWorld( player.sprite, player.type, true,
									player.params );

						toScreen( player.sprite, player.type, true,
									player.params );

						int cX = Sprite2.screenX( (player.sprite.x) );
						int cY = Sprite2.screenY( (player.sprite.y) );

						toWorld( player.sprite, player.type, true,
									player.params );

						switch ( actionTable[actionTableIndex][2] )
						{
							case 1:
								// Each of the five slots takes the first matching mask among [15],
								// [16], [17], giving frame bases 0, 8, 4 plus an overlay from 12.
								// maskBits[4] equals maskBits[0], so slot 4 fires with slot 0 and
								// reuses its frames.
								for( int y2 = 0; y2 < 5; y2++ )
								{
									if( (maskBits[y2] & actionTable[actionTableIndex][15]) != 0 )
									{
										if( y2 == 4 )
										{
											sprites[21].paintFrame( g, 0, cX, cY, 0 );
											sprites[21].paintFrame( g, 12, cX, cY, 0 );
										}
										else
										{
											sprites[21].paintFrame( g, 0 + y2, cX, cY, 0 );

											sprites[21].paintFrame( g, 12 + y2, cX, cY, 0 );
										}
										continue;
									}
									else if( (maskBits[y2] & actionTable[actionTableIndex][16]) != 0 )
									{
										if( y2 == 4 )
										{
											sprites[21].paintFrame( g, 8, cX, cY, 0 );
											sprites[21].paintFrame( g, 12, cX, cY, 0 );
										}
										else
										{
											sprites[21].paintFrame( g, 8 + y2, cX, cY, 0 );
											sprites[21].paintFrame( g, 12 + y2, cX, cY, 0 );
										}
										continue;
									}
									else if( (maskBits[y2] & actionTable[actionTableIndex][17]) != 0 )
									{
										if( y2 == 4 )
										{
											sprites[21].paintFrame( g, 4, cX, cY, 0 );
											sprites[21].paintFrame( g, 12, cX, cY, 0 );
										}
										else
										{
											sprites[21].paintFrame( g, 4 + y2, cX, cY, 0 );
											sprites[21].paintFrame( g, 12 + y2, cX, cY, 0 );
										}
										continue;
									}
								}
								break;
						}

					}
				}
			}

			int dXX = 2;
			drawFlags = 2;

			bulletTypes[0].setPalette( 0 );
			drawStatusPanel( g, hudX, getElemY( 6, 10 ), true );

			// True for stage 0 to 4. Java uses only the low five bits of a shift count, so stage
			// 32 to 36 also passes; negative stages fail.
			if( accumulator == 0
						&& subState != 2
						&& (0x1f & (1<<Entity.stage)) != 0 )
			{
				int pNum = Entity.stage;
				int pDir = Entity.step;

				widgets[11].paint( g );
				int arrowX = widgets[11].x>>14;
				int arrowY = widgets[11].y>>14;
				if( widgets[11].animation == 63 )
				{
					drawIcon( g, pNum, 1, arrowX, arrowY );
					drawIcon( g, Entity.round, 0, arrowX, arrowY );
					drawIcon( g, pDir, 2, arrowX, arrowY );
				}
				else
				{
					drawIcon( g, pNum, 0, arrowX, arrowY );
				}
			}
		}

		// Draw the cursor
		if( cursorEntity != null
						&& subState == 0
						&& Entity.state != 10 )
		{
			widgets[1].paint( g );
		}

		{
			paintBattlePanel( g );

			// && binds tighter than ||, so this reads (activeChunk != null && activeChunk !=
			// cursorEntity) || cursorX3 > -1; the panel shows whenever cursorX3 is set, even with
			// no activeChunk.
			if( activeChunk != null
						&& activeChunk != cursorEntity || cursorX3 > -1 )
			{
				widgets[14].paint( g );
			}
		}

		int gX1 = g.getClipX();
		int gY1 = g.getClipY();
		int gW1 = g.getClipWidth();
		int gH1 = g.getClipHeight();
		// Full 240x432 screen clip for the cut-scene borders and overlays; the caller's clip is
		// restored at the end.
		g.setClip( 0, 0, 240, 432 );

		//draw gui borders for cut scene
		{
			int[] rect = getTileRectAt( sprites[4], 0 );
			int sigW = rect[3] - rect[1], yb = sigW;

			rect = getTileRectAt( sprites[4], 1 );
			int h1 = rect[3] - rect[1];

			if( accumulator > 0 )
			{
				// The top bars slide in as accumulator grows: with accumulator 30 and sigW 20,
				// frame 12 sits at y=10. The bottom pair, skipped during cutscene, mirrors it up
				// from 432.
				sprites[4].paintFrame( g, 12, 0, (accumulator
						- sigW), 0 );
				sprites[4].paintFrame( g, 1, 0, (accumulator
						- yb - h1), 0 );
				if( !cutscene )
				{
					sprites[4].paintFrame( g, 0, 0, 432
							- accumulator
							, 0 );
					sprites[4].paintFrame( g, 1, 0, 432
							- accumulator
							+ sigW, 0 );
				}
			}
		}

		// Overlay sprite following the player
		if( CURR_MUSIC > -1 )
		{
			widgets[22].x = player.sprite.x;
			widgets[22].y = player.sprite.y;
			toScreen( widgets[22], -1, true, null );

			if( CURR_MUSIC != 2
					|| !widgets[22].isFinished() )
				widgets[22].paint( g );

			player.paint( g, true );
			widgets[22].update();
		}

		switch ( subState )
		{
			case 1:
			case 3:
			case 4:
			{	switch( scriptCode[scriptPos] & 0xFF ){
					// The opcode is read unsigned. Dialog cases draw only while flagG is set;
					// cases 1, 3 and 4 fall into the empty default.
					case 171:
					case 178:
						if( flagG )
							drawMenu( g );
						break;

					case 175:
						paintPhase( g );
						break;
					default:
						break;
				}
			}
			default:
				break;
		}

		g.setClip( gX1, gY1, gW1, gH1 );
	}

	// Render stuff to the back buffer
	static void renderWorld()
	{
		Graphics g = backBuffer2;

		// parallax offsets, in percent of the camera position
		int parX = ((cameraX2>>14)*chunkHeader[6])/100;

		// Example: camera at 400 px with chunkHeader[6]=50 gives parX 200. Header bytes are
		// signed, so percentages over 127 read negative; 100 moves with the camera.
		int parY = ((cameraY>>14)*chunkHeader[7])/100;

		int useGradient = mode == 2 ? 100 : 0;

		// layerCount is saved so drawLayers can be limited to the first layer when parallax
		// applies, then restored. In that case mapLayers[1] is drawn separately at the full camera
		// offset.
		int lc = layerCount;
		//With parallax and more than 1 layer
		if( layerCount > 1 && ( chunkHeader[6] != 100 || chunkHeader[7] != 100 ) )
		{
			//Only draw first layer
			layerCount = 1;
		}
		updatePlayerSprites();
		drawLayers( g, mapLayers, sprites, useGradient, parX, parY, 0, 0, 240, 432 );
		layerCount = lc;

		//Draw other Layer
		if(layerCount > 1 && ( chunkHeader[6] != 100 || chunkHeader[7] != 100 ) )
		{
			// The sprite index and palette are bytes read unsigned.
			sprites[layerSprites[1]& 0xFF].setPalette( chunkHeader[2] & 0xFF );
			drawVisibleTiles( g, mapLayers[1], sprites[layerSprites[1]& 0xFF], useGradient, ((cameraX2>>14)), ((cameraY>>14)), 0, 0, 240, 432 );
		}

		paintScene( backBuffer2 );
		resetOverlayClip();
	}

	static void markSizeKnown()
	{
		// Sets debugDraw only for a positive size and never clears it.
		if( clipW > 0 && clipH > 0 )
		{
			debugDraw=true;
		}
	}

	static void applyClip( Graphics g, boolean removeOverlay )
	{
		// Intersects with the current clip, moving the world rect to screen by subtracting camera
		// pixels.
		g.clipRect( clipX02 - (cameraX2>>14), clipY02 - (cameraY>>14), clipW, clipH );
	}

	static void setCameraMode( int m )
	{

		if( m == 2 )
		{
			// Mode 2 first refreshes the scroll steps while the old mode is still set.
			updateScroll2( false );
		}

		// Mode 99 is sticky: once set, later calls leave the mode and maxFrameMs unchanged.
		if( cameraMode2 != 99 )
		{
			cameraMode2 = m;
			maxFrameMs = 0;
		}

		// The camera start is recorded only when the resulting mode is 4.
		if( cameraMode2 == 4 )
		{
			lastTick = cameraX2;
			pauseTimer = cameraY;
		}
	}


	static void focusOn( Entity e )
	{
		if( e == null )
			return;

		focusEntity = e;
		computeFocusOffset( 0, 0 );
		setCameraMode( 1 );
	}

	static void focusOnEntity( Entity e, int f_time )
	{
		moveToEntity( e, f_time, 0, 0 );
	}

	static void moveToEntity( Entity e, int f_time
				, int extraX
				, int extraY )
	{
		// Null targets are ignored and the camera keeps its state.
		if( e == null )
			return;

		focusEntity = e;
		// Start position, duration and zero progress are recorded before the target, so the move
		// begins from the current camera.
		messageTimer = f_time;
		menuCount = 0;
		fadeLevel = cameraX2;
		fadeTarget = cameraY;
		computeFocusOffset( extraX, extraY );
		setCameraMode( 0 );
	}

	private static void startMoveTo( int xMA, int yMA, int t )
	{
		messageTimer = t;
		menuCount = 0;
		fadeLevel = cameraX2;
		fadeTarget = cameraY;
		// The target is stored both as the camera target and in cursorX2/cursorY.
		cameraLock = xMA;
		focusY = yMA;
		cursorX2 = xMA;
		cursorY = yMA;
		setCameraMode( 5 );
	}

	/**
	 * Sets the target in 14-bit fixed point. The player uses Entity.centerX/Y with the extra
	 * offsets; other entities ignore them and centre on their bounds: x 100, rect[0] 4, rect[2] 20
	 * gives 100-4-8=88 px. A null focus leaves the target unchanged.
	 */
	private static void computeFocusOffset( int extraX, int extraY )
	{
		if( focusEntity != null )
		{
			if( focusEntity.type == 0 )
			{
				cameraLock = Entity.centerX( extraX );

				focusY = Entity.centerY( extraY );
				return;
			}
			int rect[] = focusEntity.sprite.getBounds();
			cameraLock = ((focusEntity.sprite.x>>14)
					- rect[0]
					- ((rect[2] - rect[0])>>1)) << 14;

			focusY = ((focusEntity.sprite.y>>14)
					- rect[1]
					- ((rect[3] - rect[1])>>1)) << 14;
		}
	}


	/**
	 * Requires a non-null focusEntity. True only in modes 1 to 3 when dragX/dragY equal the focus
	 * offset from screen centre exactly.
	 */
	static boolean isFocusStill()
	{
		// screen centre (120, 216) in 14-bit fixed point
		int dRX = focusEntity.sprite.x - 1966080;
		int dRY = focusEntity.sprite.y - 3538944;
		if( cameraMode2 == 1
				|| cameraMode2 == 2
				|| cameraMode2 == 3 )
			if( dragX == dRX && dragY == dRY )
			{
				return true;
			}
		return false;
	}

	/**
	 * Requires a non-null focusEntity. Without force, returns while either stored step is nonzero.
	 * Steps are the offset from screen centre (120<<14 = 1966080, 216<<14 = 3538944) divided by
	 * 200: 10 px off gives 163840/200 = 819, and offsets under 200 units give 0.
	 */
	static void updateScroll2( boolean force )
	{
		if( !force )
		{
			if( bossPhase2 != 0 || bossHp != 0 )
				return;
		}
		int dRX = focusEntity.sprite.x -
						1966080;
		int dRY = focusEntity.sprite.y -
						3538944;

		int x2 = dRX - dragX;
		int y2 = dRY - dragY;
		bossPhase2 = abs( x2 / 200 );
		bossHp = abs( y2 / 200 );
	}
    private static int[] counters = new int[5];
    private static boolean suspended = false;
    static int mainState = 0;
    private static boolean redrawPending = false;
    private static int spriteStart = 0;
    private static Sprite[] spriteLayer = null;
    private static boolean spritesVisible = false;
    private static int spriteEnd = 0;
    private static int spriteTimer;
    private static int spriteSelected = -1;
    private static boolean spritesLoaded = false;
    static Entity[] units;
    private static int scrollLatched;
    private static int restX;
    private static int restY;
    static int cameraDriftX;
    static int cameraDriftY;
    static int cameraOffsetX;
    private static int cameraOffsetY;
    private static int panElapsed;
    private static int panDuration;
    private static int panTargetX;
    private static int panTargetY;
    private static int focusPointX;
    private static int focusPointY;
    private static int cameraFlags;
    private static int[] viewInsets;
    private static int dragState;
    static int scrollRequest;
    private static int catchUpX;
    private static int catchUpY;
    private static int lastDragState;
    private static short[] zoneTable;
    private static short[] hitboxIndexes;
    private static short[] activeZone;
    private static short[][] actorBounds;
    private static byte[][] groupMembers;
    private static byte[] groupSizes;
    private static int groupCount;
    private static short[][] regions;
    private static int hoveredLink;
    private static int selectionState;
    private static int[][] lookupTable;
    private static short[][] linkPoints;
    private static InputStream resourceStream;

    // Camera coordinates are fixed-point values with 14 fractional bits.
    private static void updateCamera() {
        // Modes 4 and 99 freeze the camera; while frozen, the shake only jitters around
        // restX/restY. The steps below run in this order: pick a base target, clamp it to the
        // zone, ease the drift, subtract drift and offset, clamp again.
        if (cameraMode != 4 && cameraMode != 99) {
            checkZoneEntry(focusEntity);
            if (focusEntity != null || cameraMode == 5) {
                // Default scroll limits when no request supplies them: 36 and 64 pixels (589824 =
                // 36 << 14, 1048576 = 64 << 14).
                int newX = 589824;
                int newY = 1048576;
                int speedX = 0;
                int speedY = 0;
                // The view position before this frame, with drift and offset included. Modes 0 and
                // 5 turn the jump from here to the new target into drift, so the view glides
                // instead of snapping.
                int cameraMoveX = cameraX2 + (cameraDriftX + cameraOffsetX);
                int cameraMoveY = cameraY + (cameraDriftY + cameraOffsetY);
                if (cameraMode == 1 && focusEntity.type == 0 && (Entity.state == 7 && Entity.subState != 8 || Entity.state == 10)
                        || scrollRequest >= 0
                        || Entity.scrollTrigger != null && Entity.scrollTrigger.params[7] != -1) {
                    // Pending scroll requests and these player states move the camera into
                    // catch-up mode 2 for this frame.
                    setCameraMode(2);
                }
                if (cameraMode == 5) {
                    // Centres the fixed focus point in the 240 x 432 view (half sizes 120 and
                    // 216).
                    cameraX2 = focusPointX - 120 << 14;
                    cameraY = focusPointY - 216 << 14;
                } else if (cameraMode == 1 && focusEntity.type == 0) {
                    catchUpX = 0;
                    catchUpY = 0;
                    if (scrollLatched == 1) {
                        // While latched, the camera keeps scrolling 280 pixels per frameTime
                        // thousand in the latched direction. Example: elapsed 50 gives (14000 <<
                        // 14) / 1000 = 14 pixels.
                        int elapsed = (int) frameTime;
                        if (scrollMode == 0) {
                            if ((dragState & 0x0102) != 0) {
                                dragY -= (elapsed * 280 << 14) / 1000;
                            } else if ((dragState & 0x4004) != 0) {
                                dragY += (elapsed * 280 << 14) / 1000;
                            }
                        }
                        if ((dragState & 0x1010) != 0) {
                            dragX += (elapsed * 280 << 14) / 1000;
                        } else if ((dragState & 0x0408) != 0) {
                            dragX -= (elapsed * 280 << 14) / 1000;
                        }
                    }
                    // 1966080 and 3538944 are 120 << 14 and 216 << 14, so the target puts the
                    // focus entity at the view centre.
                    int tX = focusEntity.sprite.x - 1966080;
                    int tY = focusEntity.sprite.y - 3538944;
                    int offsetX = tX - dragX;
                    int offsetY = tY - dragY;
                    // Dead zone of 40 x 72 pixels. It shrinks to 24 x 24 once a scroll direction
                    // is latched, so the camera re-centres tighter while moving.
                    int marginX = 655360;
                    int marginY = 1179648;
                    if (scrollLatched == 1) {
                        marginX = 393216;
                        marginY = 393216;
                    }
                    if (scrollLatched == 0 || scrollLatched == 1) {
                        dragState = 0;
                    }
                    if (offsetX > marginX) {
                        dragX += (offsetX - marginX);
                        // The direction codes double as bit masks: 0x1010 = 4112, 0x0408 = 1032,
                        // 0x0102 = 258, 0x4004 = 16388. A side is only marked when the opposite
                        // side is not already set.
                        if ((dragState & 0x0408) == 0) {
                            dragState |= 0x1010;
                        }
                    } else if (offsetX < -marginX) {
                        dragX += (offsetX + marginX);
                        if ((dragState & 0x1010) == 0) {
                            dragState |= 0x0408;
                        }
                    }
                    // Vertical follow is skipped in state 9 unless the entity faces straight up or
                    // down (258 or 16388).
                    if (scrollMode == 0 && (Entity.state != 9 || Entity.direction == 258 || Entity.direction == 16388)) {
                        if (offsetY > marginY) {
                            dragY += (offsetY - marginY);
                            if ((dragState & 0x0102) == 0) {
                                dragState |= 0x4004;
                            }
                        } else if (offsetY < -marginY) {
                            dragY += (offsetY + marginY);
                            if ((dragState & 0x4004) == 0) {
                                dragState |= 0x0102;
                            }
                        }
                    }
                    // A push in a direction disjoint from the latched one drops the latch, except
                    // in state 2.
                    if (scrollLatched == 1 && lastDragState != 0 && dragState != 0 && (lastDragState & dragState) == 0 && Entity.state != 2) {
                        dragState = 0;
                        lastDragState = 0;
                        scrollLatched = 0;
                    }
                    if (dragState != 0 && (Entity.state != 2 || scrollLatched != 1)) {
                        lastDragState = dragState;
                        scrollLatched = 1;
                    }
                    if (scrollLatched == 1) {
                        dragState = lastDragState;
                    }
                    // scrollMode 2 pins vertical tracking to the entity with no dead zone.
                    if (scrollMode == 2) {
                        dragY = focusEntity.sprite.y - 3538944;
                    }
                    cameraX2 = dragX;
                    cameraY = dragY;
                } else if (cameraMode != 2 && cameraMode != 3 || focusEntity.type != 0) {
                    cameraX2 = focusEntity.sprite.x - 1966080;
                    cameraY = focusEntity.sprite.y - 3538944;
                } else {
                    int elapsed = (int) frameTime;
                    int xSpeed;
                    int ySpeed;
                    // The slow path moves catchUpX/catchUpY per elapsed unit; otherwise the speed
                    // is 280 pixels per thousand units. An axis whose gap is within one step
                    // resets its catch-up speed to zero.
                    if (scrollRequest < 0 && (Entity.scrollTrigger == null || Entity.scrollTrigger.params[7] == -1) && Entity.state != 10 && cameraMode != 3
                            && (Entity.state != 7 || Entity.subState == 2)) {
                        xSpeed = catchUpX * elapsed;
                        ySpeed = catchUpY * elapsed;
                    } else {
                        xSpeed = ySpeed = (elapsed * 280 << 14) / 1000;
                    }
                    int targetX = focusEntity.sprite.x - 1966080;
                    int targetY = focusEntity.sprite.y - 3538944;
                    int dragXMove = targetX - dragX;
                    int dragYMove = targetY - dragY;
                    if (dragXMove > xSpeed) {
                        dragXMove = xSpeed;
                    } else if (dragXMove < -xSpeed) {
                        dragXMove = -xSpeed;
                    } else {
                        catchUpX = 0;
                    }
                    if (dragYMove > ySpeed) {
                        dragYMove = ySpeed;
                    } else if (dragYMove < -ySpeed) {
                        dragYMove = -ySpeed;
                    } else {
                        catchUpY = 0;
                    }
                    if (dragXMove > 0 || dragXMove < 0) {
                        dragX += dragXMove;
                    }
                    if (dragYMove > 0 || dragYMove < 0) {
                        dragY += dragYMove;
                    }
                    cameraX2 = dragX;
                    cameraY = dragY;
                    // Catch-up lasts a single frame before returning to dead-zone mode 1.
                    setCameraMode(1);
                }
                // Keeps the mode-1 follow position in step, so returning to mode 1 does not jump.
                if (cameraMode != 1) {
                    dragX = cameraX2;
                    dragY = cameraY;
                }
                // Zone clamping works on the position without the fixed offset, then the offset is
                // restored.
                cameraX2 -= cameraOffsetX;
                cameraY -= cameraOffsetY;
                clampToZone();
                cameraX2 += cameraOffsetX;
                cameraY += cameraOffsetY;
                int elapsed = (int) frameTime;
                switch (cameraMode) {
                    case 0:
                    case 5: {
                        cameraDriftX += (cameraX2 - cameraMoveX);
                        cameraDriftY += (cameraY - cameraMoveY);
                        if (panElapsed >= 0 && panElapsed < panDuration) {
                            // The speed spreads the remaining distance over the remaining pan
                            // time, and div never drops below 1. Example: 100 px left, 500 left,
                            // elapsed 20 gives tempX 2000 and speed (2000 << 14) / 500 = 4 px.
                            int div = panDuration - panElapsed > 0 ? panDuration - panElapsed : 1;
                            // large distances are divided before the shift to avoid overflow
                            int tempX = (abs(panTargetX - cameraX2 + cameraOffsetX) >> 14) * elapsed;
                            // 131071 << 14 = 2147467264 still fits in an int; anything larger is
                            // divided first.
                            if (tempX > 131071) {
                                speedX = (tempX / div) << 14;
                            } else {
                                speedX = (tempX << 14) / div;
                            }
                            int tempY = (abs(panTargetY - cameraY + cameraOffsetY) >> 14) * elapsed;
                            if (tempY > 131071) {
                                speedY = (tempY / div) << 14;
                            } else {
                                speedY = (tempY << 14) / div;
                            }
                        } else {
                            speedX = abs(cameraDriftX);
                            speedY = abs(cameraDriftY);
                        }
                        panElapsed += elapsed;
                        // Mode 5 ends frozen in mode 4; mode 0 hands back to follow mode 1.
                        if ((cameraDriftX == 0 && cameraDriftY == 0) || panElapsed >= panDuration) {
                            if (cameraMode == 5) {
                                setCameraMode(4);
                                break;
                            }
                            setCameraMode(1);
                        }
                        break;
                    }
                    case 1: {
                        // A request or trigger pushes the drift on one axis (117 vertical, 65
                        // horizontal, per thousand elapsed units) up to the limit, while the other
                        // axis decays. With no direction, both axes decay.
                        int dir = -1;
                        if (scrollRequest >= 0) {
                            dir = Entity.scrollDirection(scrollRequest);
                            newX = Entity.scrollLimitX(scrollRequest, newX);
                            newY = Entity.scrollLimitY(scrollRequest);
                            scrollRequest = -1;
                        } else if (Entity.scrollTrigger != null && Entity.scrollTrigger.params[7] != -1) {
                            if (Entity.scrollTrigger.params[7] == 0) {
                                dir = 258;
                            } else if (Entity.scrollTrigger.params[7] == 1) {
                                dir = 16388;
                            }
                            if (Entity.scrollTrigger.params[7] == 3) {
                                dir = 4112;
                            }
                            if (Entity.scrollTrigger.params[7] == 2) {
                                dir = 1032;
                            }
                        }
                        if (dir != -1) {
                            if (dir == 258) {
                                cameraDriftY += (elapsed * 117 << 14) / 1000;
                                if (abs(cameraDriftY) > newY) {
                                    cameraDriftY = newY;
                                }
                                speedX = (elapsed * 65 << 14) / 1000;
                            } else if (dir == 16388) {
                                cameraDriftY -= (elapsed * 117 << 14) / 1000;
                                if (abs(cameraDriftY) > newY) {
                                    cameraDriftY = -newY;
                                }
                                speedX = (elapsed * 65 << 14) / 1000;
                            } else if (dir == 4112) {
                                cameraDriftX -= (elapsed * 65 << 14) / 1000;
                                if (abs(cameraDriftX) > newX) {
                                    cameraDriftX = -newX;
                                }
                                speedY = (elapsed * 117 << 14) / 1000;
                            } else if (dir == 1032) {
                                cameraDriftX += (elapsed * 65 << 14) / 1000;
                                if (abs(cameraDriftX) > newX) {
                                    cameraDriftX = newX;
                                }
                                speedY = (elapsed * 117 << 14) / 1000;
                            }
                        } else {
                            speedY = (elapsed * 117 << 14) / 1000;
                            speedX = (elapsed * 65 << 14) / 1000;
                        }
                        break;
                    }
                    default:
                        break;
                }
                // The drift moves toward zero by the speed and never overshoots past zero.
                if (cameraDriftY > 0) {
                    cameraDriftY = cameraDriftY - speedY > 0 ? cameraDriftY - speedY : 0;
                }
                if (cameraDriftY < 0) {
                    cameraDriftY = cameraDriftY + speedY < 0 ? cameraDriftY + speedY : 0;
                }
                if (cameraDriftX > 0) {
                    cameraDriftX = cameraDriftX - speedX > 0 ? cameraDriftX - speedX : 0;
                }
                if (cameraDriftX < 0) {
                    cameraDriftX = cameraDriftX + speedX < 0 ? cameraDriftX + speedX : 0;
                }
                cameraX2 -= (cameraDriftX + cameraOffsetX);
                cameraY -= (cameraDriftY + cameraOffsetY);
                if (cameraMode == 1) {
                    clampToZone();
                }
                clampCamera();
                if ((cameraFlags & 1) != 0) {
                    shakeCamera();
                }
            }
        } else if ((cameraFlags & 1) != 0) {
            cameraX2 = restX;
            cameraY = restY;
            shakeCamera();
        }
    }

    /**
     * Keeps the 240 x 432 view (3932160 = 240 << 14, 7077888 = 432 << 14) inside the bounds from
     * mapScreenWidth and mapScreenHeight.
     */
    private static void clampCamera() {
        if (cameraX2 < 0) {
            cameraX2 = 0;
        }
        if (cameraX2 + 3932160 > mapScreenWidth() << 14) {
            cameraX2 = (mapScreenWidth() - 240) << 14;
        }
        if (cameraY < 0) {
            cameraY = 0;
        }
        if (cameraY + 7077888 > mapScreenHeight() << 14) {
            cameraY = (mapScreenHeight() - 432) << 14;
        }
    }

    static void toScreen(Sprite2 sprite, int type, boolean flag, int[] i) {
        int mapW;
        int mapH;
        if (type == 12) {
            mapW = i[11];
            mapH = i[9];
            // Type 12 scrolls at i[9] percent of camera speed. Example: camera pixel 500 with i[9]
            // = 50 gives 250 px, reduced modulo i[11] only when positive. The camera shift snaps
            // to whole pixels.
            int drawX = (cameraX2 >> 14) * mapH / 100 << 14;
            int wraps = 0;
            if (drawX > 0) {
                wraps = drawX / mapW;
            }
            drawX -= wraps * mapW;
            sprite.x -= drawX;
            sprite.y -= cameraY >> 14 << 14;
        } else {
            sprite.x -= cameraX2 >> 14 << 14;
            sprite.y -= cameraY >> 14 << 14;
        }
    }

    static void toWorld(Sprite2 sprite, int type, boolean flag, int[] i) {
        int mapW;
        int mapH;
        if (type == 12) {
            mapW = i[11];
            mapH = i[9];
            // The exact inverse of toScreen; both must change together.
            int drawX = (cameraX2 >> 14) * mapH / 100 << 14;
            int wraps = 0;
            if (drawX > 0) {
                wraps = drawX / mapW;
            }
            drawX -= wraps * mapW;
            sprite.x += drawX;
            sprite.y += cameraY >> 14 << 14;
        } else {
            sprite.x += cameraX2 >> 14 << 14;
            sprite.y += cameraY >> 14 << 14;
        }
    }

    static void setCameraFlag(int flag, int action) {
        if (action == 1) {
            // Bit 0 is the one updateCamera tests to shake; only setting that bit calls
            // onQuakeStarted.
            cameraFlags |= (1 << flag);
            if (flag == 0) {
                onQuakeStarted();
                return;
            }
        } else {
            cameraFlags &= ~(1 << flag);
        }
    }

    private static void shakeCamera() {
        // For a non-negative random value this is -8..7 pixels per axis, and the result is clamped
        // to the map again.
        cameraX2 += (((nextRandom() % 16) - 8) << 14);
        cameraY += (((nextRandom() % 16) - 8) << 14);
        clampCamera();
    }

    private static void setColliderRect(int type, int value, int value2, int[] hitboxRect, int time) {
        // Each zoneTable entry spans 6 shorts and type is the slot number; hitboxIndexes entries
        // span 4.
        int mul = type * 6;
        zoneTable[mul] = (short) value;
        zoneTable[mul + 1] = (short) value2;
        zoneTable[mul + 5] = (short) time;
        for (int i = 0; i < hitboxRect.length; i++) {
            if (mul + i < zoneTable.length) {
                zoneTable[mul + 2 + i] = (short) hitboxRect[i];
            }
        }
    }

    private static void setHitbox(int type, int value, int value2, int[] hitboxRect) {
        int mul = type << 2;
        hitboxIndexes[mul] = (short) value;
        hitboxIndexes[mul + 1] = (short) value2;
        for (int i = 0; i < hitboxRect.length; i++) {
            if (mul + i < hitboxIndexes.length) {
                hitboxIndexes[mul + 2 + i] = (short) hitboxRect[i];
            }
        }
    }

    private static void setZone(int x, int y, int width, int height, int kind, int link, boolean recenter) {
        // Only kind 1 locks the camera. Other kinds are ignored.
        if (kind == 1) {
            cameraLocked = true;
            activeZone[0] = (short) x;
            activeZone[1] = (short) y;
            activeZone[2] = (short) width;
            activeZone[3] = (short) height;
            activeZone[4] = (short) kind;
            activeZone[5] = (short) link;
            if (recenter && screenState != 2) {
                moveToEntity(focusEntity, 1000, 0, 0);
            }
        }
    }

    private static void clearZone() {
        moveToEntity(focusEntity, 1000, 0, 0);
        cameraLocked = false;
    }

    private static void checkZoneEntry(Entity entity) {
        if (entity != null) {
            boolean bool;
            int x = entity.sprite.x >> 14;
            int y = entity.sprite.y >> 14;
            if (cameraLocked) {
                bool = isInHitbox(x, y);
                // Reaching any hitbox releases the lock. So does a linked zone entry whose kind
                // field is no longer 1.
                if (true == bool) {
                    clearZone();
                }
                if (activeZone[5] >= 0) {
                    int id = activeZone[5] * 6;
                    bool = (zoneTable[id + 4] == 1);
                    if (false == bool) {
                        clearZone();
                    }
                }
            } else {
                bool = isInHitbox(x, y);
                // Zones are searched only outside every hitbox, and the first zone containing the
                // point wins.
                if (false == bool) {
                    if (null != zoneTable) {
                        for (int i = 0; i < zoneTable.length; i += 6) {
                            short zoneX = zoneTable[i];
                            short zoneY = zoneTable[i + 1];
                            short zoneW = zoneTable[i + 2];
                            short zoneH = zoneTable[i + 3];
                            short zoneKind = zoneTable[i + 4];
                            short zoneLink = zoneTable[i + 5];
                            bool = pointInRect(zoneX, zoneY, zoneW + zoneX, zoneH + zoneY, x, y);
                            if (true == bool) {
                                setZone(zoneX, zoneY, zoneW, zoneH, zoneKind, zoneLink, true);
                                break;
                            }
                        }
                    }
                }
            }
            // A locked player that falls past the zone bottom plus fallMargin is put into state 6
            // once.
            if (cameraLocked && entity.type == 0 && y > activeZone[1] + activeZone[3] + Entity.fallMargin && Entity.state != 6) {
                Entity.setState(6, entity);
            }
        }
    }

    private static boolean isInHitbox(int x, int y) {
        boolean bool = false;
        if (null != hitboxIndexes) {
            for (int i = 0; i < hitboxIndexes.length; i += 4) {
                short hitboxX = hitboxIndexes[i];
                short hitboxY = hitboxIndexes[i + 1];
                bool = pointInRect(hitboxX, hitboxY, hitboxX + hitboxIndexes[i + 2], hitboxY + hitboxIndexes[i + 3], x, y);
                if (true == bool) {
                    break;
                }
            }
        }
        return bool;
    }

    private static void clampToZone() {
        if (cameraLocked) {
            int zoneX = activeZone[0] << 14;
            int zoneY = activeZone[1] << 14;
            int zoneW = activeZone[2] << 14;
            int zoneH = activeZone[3] << 14;
            // The usable view is narrowed by viewInsets[2] and viewInsets[3].
            int camW = 240 - viewInsets[2] << 14;
            int camH = 432 - viewInsets[3] << 14;
            // When the zone is shorter than the view, the clamps below override this centring and
            // align the view bottom with the zone bottom. The X axis returns centred.
            if (camH >= zoneH) {
                cameraY = zoneY + ((zoneH - camH) >> 1);
            }
            if (cameraY < zoneY) {
                cameraY = zoneY;
            }
            if (cameraY + camH > zoneY + zoneH) {
                cameraY = ((zoneY + zoneH) - camH);
            }
            if (camW >= zoneW) {
                cameraX2 = zoneX + ((zoneW - camW) >> 1);
                return;
            }
            if (cameraX2 < zoneX) {
                cameraX2 = zoneX;
            } else if (cameraX2 + camW > zoneX + zoneW) {
                cameraX2 = ((zoneX + zoneW) - camW);
            }
        }
    }

    static void updateActor(Entity actor) {
        // Active actors animate in every state; trigger logic runs only in screen state 7,
        // sub-state 0.
        if (actor.params[4] == 1) {
            actor.sprite.update();
        }
        if (screenState != 7 || subState != 0) {
            return;
        }
        if (actor.params[4] == 1) {
            switch (actor.params[10]) {
                case 0:
                    if (actorBounds[actor.params[2]][8] == 1 && subState == 0) {
                        int[] vec = player.sprite.getBounds();
                        // Only the lower two thirds of the player box trigger. Example: height 30
                        // gives lower 20 starting 10 px down.
                        int lowerHeight = ((vec[3] - vec[1]) << 1) / 3;
                        int upperHeight = vec[3] - vec[1] - lowerHeight;
                        boolean bol = rectsOverlap(vec[0], vec[1] + upperHeight, vec[2] - vec[0], lowerHeight, actor.params[5], actor.params[6], actor.params[7], actor.params[8]);
                        if (true == bol) {
                            activateUnit(actor);
                            return;
                        }
                    }
                    break;
                case 1: {
                    boolean bol = actor.sprite.isFinished();
                    if (bol) {
                        // A finished trigger animation deactivates the actor.
                        actor.params[4] = 0;
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    static void activateUnit(Entity actor) {
        int key = actor.params[2];
        if (key != -1) {
            // Counts activations in column 14, then switches the animation and copies columns
            // 9..11 into player attributes 0..2 as fixed-point.
            actorBounds[key][14]++;
        }
        int unit = actor.params[2];
        actor.sprite.setAnimation(actorBounds[unit][3] + 1);
        short frame = actorBounds[unit][13];
        actor.sprite.setFrame(frame);
        actor.params[3] = -1;
        Entity.setAttribute(player, 0, actorBounds[key][9] << 14);
        Entity.setAttribute(player, 1, actorBounds[key][10] << 14);
        Entity.setAttribute(player, 2, actorBounds[key][11] << 14);
        // State 1 is the only state renderActor draws.
        actor.params[10] = 1;
    }

    static void renderActor(Graphics g, Entity actor) {
        switch (actor.params[10]) {
            case 1: {
                short frame = actorBounds[actor.params[2]][13];
                actor.sprite.setFrame(frame);
                actor.sprite.paint(g);
                break;
            }
            default:
                break;
        }
    }

    private static void allocateGroups() {
        // groupSizes holds member counts on entry and is reset to 0 so it can serve as a fill
        // cursor. Slots run 0..groupCount inclusive.
        groupMembers = new byte[groupCount + 1][];
        for (int i = 0; i <= groupCount; i++) {
            groupMembers[i] = new byte[groupSizes[i]];
            groupSizes[i] = 0;
        }
    }

    static boolean canGroupMove(int id, int dir) {
        int i;
        Entity entity;
        // Only direction 0 is handled. Every type-29 prop tagged with the group and every member
        // unit must be able to move. An empty group yields true.
        switch (dir) {
            case 0: {
                i = findNextProp(id, 0);
                while (i > -1) {
                    entity = props[i];
                    if (Entity.canMoveProp(entity) == false) {
                        return false;
                    }
                    i = findNextProp(id, i + 1);
                }
                for (i = 0; i < groupSizes[id]; i++) {
                    entity = units[groupMembers[id][i]];
                    if (Entity.canMoveUnit(entity) == false) {
                        return false;
                    }
                }
                return true;
            }
            default: {
                return false;
            }
        }
    }

    /**
     * Returns -1 when none is left. Callers continue from the previous index + 1.
     */
    private static int findNextProp(int groupId, int fromIndex) {
        for (int i = fromIndex; i < props.length; i++) {
            if (props[i].type == 29 && props[i].params[9] == groupId) {
                return i;
            }
        }
        return -1;
    }

    static int findZoneAt(Sprite2 position) {
        for (int i = 0; i < regions.length; i++) {
            short x = regions[i][0];
            short y = regions[i][1];
            int right = x + regions[i][2];
            int bottom = y + regions[i][3];
            boolean bol = pointInRect(x, y, right, bottom, position.x >> 14, position.y >> 14);
            if (bol == true) {
                // A region whose right edge is at or left of pixel 16 matches but reports -1.
                if (x + regions[i][2] <= 16) {
                    return -1;
                }
                return i;
            }
        }
        return -1;
    }

    static void selectObject(int type, int index) {
        selectedIndex = -1;
        hoveredLink = -1;
        Entity object = null;
        // Types 0..3 take the first entity with a matching id and leave activeEntity null when
        // none matches. Type 4 selects link points and no entity.
        switch (type) {
            case 0: {
                for (int i = 0; i < actors.length; i++) {
                    if (actors[i].id == index) {
                        object = actors[i];
                        break;
                    }
                }
                break;
            }
            case 1: {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i].id == index) {
                        object = enemies[i];
                        break;
                    }
                }
                break;
            }
            case 2: {
                for (int i = 0; i < units.length; i++) {
                    if (units[i].id == index) {
                        object = units[i];
                        break;
                    }
                }
                break;
            }
            case 3: {
                for (int i = 0; i < items.length; i++) {
                    if (items[i].id == index) {
                        object = items[i];
                        break;
                    }
                }
                break;
            }
            case 4: {
                selectedIndex = linkPoints[index][0];
                hoveredLink = linkPoints[index][1];
                break;
            }
            default:
                break;
        }
        activeEntity = object;
        selectionState = -1;
        updateCursorAnimation();
    }

    static void clearSelection() {
        // Leaves selectionState unchanged.
        activeEntity = null;
        selectedIndex = -1;
        hoveredLink = -1;
    }
	private static int[] smallValues = new int[3];
	private static boolean activeFlag = true;
	private static boolean pendingFlag = false;

	private static int settingLevel = 2;
	private static int settingIndex = 0;
	private static int settingValue;
	private static byte[] auxBytes;

	private static byte[] extraBytes;

	private static int angle;

	private static int clipX0;
	private static int clipY0;

	private static int clipWidth;

	private static int clipHeight;
	private static int bufferOffset;
	private static int optionValue;
	private static int nextScriptBlock;
	private static int currentLabel;
	private static int[] layoutBounds;
	private static int lineCount;

	/**
	 * Replaces the alpha of every pixel with one level taken from a percentage clamped to 0..100,
	 * keeping RGB; for example 50 gives 255 * 50 / 100 = 127. The result is the shared
	 * pixelBuffer, so the next user of that buffer overwrites it.
	 */
	static int[] applyAlpha(int[] image, int width, int height)
	{
		int percent = menuItemRects[1][0];

		int clamped;
		if (percent < 0) {
			clamped = 0;
		} else if (percent > 100) {
			clamped = 100;
		} else {
			clamped = percent;
		}

		final int alpha = 255 * clamped / 100;

		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				final int index = y * width + x;
				pixelBuffer[index] = ((alpha & 255) << 24 | (image[index] & 0xFFFFFF));
			}
		}

		return pixelBuffer;
	}

	/**
	 * Builds a white mask that is transparent everywhere except inside a horizontal band, and
	 * there only on opaque pixels that are not pure black.
	 */
	static void drawAlphaMask(Graphics graphics, int x, int y, int[] image, int width, int height) {
		// The band start is kept in fixed point with 14 fraction bits, so this turns it into whole
		// pixels.
		final int bandStart = menuItemRects[2][0] >> 14;
		final int bandWidth = menuItemRects[2][1];
		int row = 0;
		int index = 0;

		while (row < height) {
			for (int col = 0; col < width; ++col) {
				int alpha = 0;
				if (col > bandStart && col < bandStart + bandWidth) {
					if ((image[index] & 0xFF000000) != 0x0 && (image[index] & 0xFFFFFF) != 0x0) {
						// fades out from the middle of the band towards its edges
						alpha = 255 - (abs(col - (bandStart + (bandWidth >> 1))) << 8) / (bandWidth >> 1);
					}
				}
				pixelBuffer[index] = ((alpha & 255) << 24 | 0xFFFFFF);
				++index;
			}
			++row;
		}
		graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
	}

	static void drawLayer(Graphics graphics) {
		GameScreen.sprites[menuItemRects[3][2]].setPalette(menuItemRects[3][5]);
		GameScreen.sprites[menuItemRects[3][2]].paintAnimFrame(graphics, menuItemRects[3][3], menuItemRects[3][4], menuItemRects[3][0], menuItemRects[3][1], 0);
	}

	/**
	 * Only four mode values draw anything. Each draws a 10-pixel strip beside the area and then
	 * the area itself, with the two colours swapped between the calls. Any other mode draws
	 * nothing.
	 */
	static void drawEdgeFade(Graphics graphics, final int x, final int y, final int width, final int height) {
		final int mode;
		if ((mode = menuItemRects[13][2]) == 1032)
		{
			drawVerticalGradient(graphics, x + width, y, 10, height, menuItemRects[13][1], menuItemRects[13][0]);
			drawVerticalGradient(graphics, x, y, width, height, menuItemRects[13][0], menuItemRects[13][1]);
			return;
		}
		if (mode == 4112)
		{
			drawVerticalGradient(graphics, x - 10, y, 10, height, menuItemRects[13][0], menuItemRects[13][1]);
			drawVerticalGradient(graphics, x, y, width, height, menuItemRects[13][1], menuItemRects[13][0]);
			return;
		}
		if (mode == 258)
		{
			drawGradientBar(graphics, x, y + height, width, 10, menuItemRects[13][1], menuItemRects[13][0]);
			drawGradientBar(graphics, x, y, width, height, menuItemRects[13][0], menuItemRects[13][1]);
			return;
		}
		if (mode == 16388)
		{
			drawGradientBar(graphics, x, y, width, 10, menuItemRects[13][0], menuItemRects[13][1]);
			drawGradientBar(graphics, x, y, width, height, menuItemRects[13][1], menuItemRects[13][0]);
		}
	}

	/**
	 * Slot 6 of row 11 indexes the next free slot in that same row. A negative slot means none is
	 * left, and then nothing is spawned and the cursor stays put.
	 */
	static void spawnEffect(final int x, final int y) {
		final int next = menuItemRects[11][6];
		final int slot;
		if ((slot = menuItemRects[11][next + 0]) >= 0) {
			// Positions have 14 fraction bits, so x = 3 becomes 49152. The camera offset is cut to
			// whole units so the effect sits on the pixel grid.
			setObjectPosition(slot, (x << 14) + (cameraX2 >> 14 << 14), (y << 14) + (GameScreen.cameraY >> 14 << 14));
			++menuItemRects[11][6];
		}
	}

	/**
	 * Per channel the result is t + s * t / 64, capped at 255. For example s = 64 and t = 100 give
	 * 200, and s = 32 gives 150. The alpha byte of the result is always zero. Returns the index
	 * after the row so the caller can continue from it.
	 */
	private static int blendRow(final int[] source, int sourceIndex, final int[] target, int targetIndex, int count) {
		--count;
		while (count >= 0) {
			final int sourcePixel = source[sourceIndex];
			final int targetPixel = target[targetIndex];
			final int sourceRed = sourcePixel >> 16 & 255;
			final int sourceGreen = sourcePixel >> 8 & 255;
			final int sourceBlue = sourcePixel & 255;
			final int targetRed = targetPixel >> 16 & 255;
			final int targetGreen = targetPixel >> 8 & 255;
			final int targetBlue = targetPixel & 255;
			int red;
			if ((red = (sourceRed * targetRed >> 6) + targetRed) > 255) {
				red = 255;
			}
			final int redBits = red << 16;
			int green;
			if ((green = (sourceGreen * targetGreen >> 6) + targetGreen) > 255) {
				green = 255;
			}
			final int greenBits = green << 8;
			int blue;
			if ((blue = (sourceBlue * targetBlue >> 6) + targetBlue) > 255) {
				blue = 255;
			}
			target[targetIndex] = (redBits | greenBits | blue);
			++sourceIndex;
			++targetIndex;
			--count;
		}
		return targetIndex;
	}

	// Adds one row of source pixels onto the target with saturation; a non-zero tint
	// first shifts coloured pixels from blue towards red.
	private static int applyAddBlend(final int[] source, int sourceIndex, final int sourceStep, final int[] target, int targetIndex, final int count, final int tint) {
		for (int i = count - 1; i >= 0; i--) {
			final int sourcePixel = source[sourceIndex];
			final int targetPixel = target[targetIndex];
			// Channels stay in place rather than being shifted down, so the caps below are
			// 0xFF0000, 0xFF00 and 0xFF.
			int red = sourcePixel & 0xff0000;
			final int green = sourcePixel & 0xff00;
			int blue = sourcePixel & 0xff;
			if (tint != 0 && (red != 0 || green != 0) && blue != 0) {
				if ((red += tint << 16) > 16711680) {
					red = 16711680;
				}
				if ((blue -= tint) < 0) {
					blue = 0;
				}
			}
			int redSum;
			if ((redSum = red + (targetPixel & 0xff0000)) > 16711680) {
				redSum = 16711680;
			}
			int greenSum;
			if ((greenSum = green + (targetPixel & 0xff00)) > 65280) {
				greenSum = 65280;
			}
			int blueSum;
			if ((blueSum = blue + (targetPixel & 0xff)) > 255) {
				blueSum = 255;
			}
			target[targetIndex] = redSum | greenSum | blueSum;
			sourceIndex += sourceStep;
			targetIndex++;
		}
		return targetIndex;
	}

	static void drawBlended(final Graphics graphics, int x, int y, final int[] image, final int width, final int height, final int transform) {
		int skipX = 0;
		int skipY = 0;
		int drawWidth = width;
		int drawHeight = height;
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		int tint = 0;

		// With camera bit 0x100 set, the tint comes from a percentage: 50 gives 127, and anything
		// above 100 is capped at 255.
		if ((GameScreen.cameraMode & 0x100) != 0x0 && (tint = 255 * menuItemRects[8][0] / 100) > 255) {
			tint = 255;
		}
		// Transform bit 0x4 is a quarter turn, so width and height swap. Bits 0x1 and 0x2 pick the
		// mirrored scan direction.
		if ((transform & 0x4) != 0x0) {
			drawWidth = drawHeight;
			drawHeight = width;
		}
		int visibleWidth = drawWidth;
		int visibleHeight = drawHeight;

		if (y + visibleHeight > clipHeight + clipY) {
			visibleHeight = clipHeight + clipY - y;
		}
		if (x + visibleWidth > clipWidth + clipX) {
			visibleWidth = clipWidth + clipX - x;
		}
		if (x < clipX) {
			skipX = clipX - x;
			visibleWidth = drawWidth - skipX;
			x = 0;
		}
		if (y < clipY) {
			skipY = clipY - y;
			visibleHeight = drawHeight - skipY;
			y = 0;
		}

		if (drawWidth <= 0) return;
		if (drawHeight <= 0) return;

		backgroundImage.getRGB(pixelBuffer, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
		// The visible part was read packed at visibleWidth per row. This spreads it into the full
		// drawWidth layout at (skipX, skipY). Going from the last row back means no row is
		// overwritten before it has been copied, because every destination lies at or after its
		// source.
		if (visibleWidth != drawWidth || visibleHeight != drawHeight) {
			for (int row = visibleHeight - 1; row >= 0; --row) {
				System.arraycopy(pixelBuffer, row * visibleWidth, pixelBuffer, skipX + (row + skipY) * drawWidth, visibleWidth);
			}
		}
		int targetIndex = 0;
		if ((transform & 0x4) != 0x0) {
			int start = 0;
			int end = drawHeight;
			int step = 1;
			if ((transform & 0x1) != 0x0) {
				start = drawHeight - 1;
				end = -1;
				step = -1;
			}
			for (int line = start; line != end; line += step) {
				final int sourceIndex;
				if ((transform & 0x2) != 0x0) {
					sourceIndex = line;
				}
				else {
					sourceIndex = line + (drawWidth - 1) * drawHeight;
				}
				int next = 0;
				// Both blend bits may be set. The multiply blend then runs on top of the additive
				// result in the same row.
				if ((GameScreen.cameraMode & 0x10) != 0x0) {
					if ((transform & 0x2) != 0x0) {
						next = applyAddBlend(image, sourceIndex, drawHeight, pixelBuffer, targetIndex, drawWidth, tint);
					}
					else {
						next = applyAddBlend(image, sourceIndex, -drawHeight, pixelBuffer, targetIndex, drawWidth, tint);
					}
				}
				if ((GameScreen.cameraMode & 0x20) != 0x0) {
					next = blendRow(image, sourceIndex, pixelBuffer, targetIndex, drawWidth);
				}
				targetIndex = next;
			}
		}
		else {
			int start = 0;
			int end = drawHeight;
			int step = 1;
			if ((transform & 0x2) != 0x0) {
				start = drawHeight - 1;
				end = -1;
				step = -1;
			}
			for (int line = start; line != end; line += step) {
				final int rowStart = line * width;
				int next = 0;
				if ((GameScreen.cameraMode & 0x10) != 0x0) {
					if ((transform & 0x1) != 0x0) {
						next = applyAddBlend(image, rowStart + drawWidth - 1, -1, pixelBuffer, targetIndex, drawWidth, tint);
					}
					else {
						next = applyAddBlend(image, rowStart, 1, pixelBuffer, targetIndex, drawWidth, tint);
					}
				}
				if ((GameScreen.cameraMode & 0x20) != 0x0) {
					next = blendRow(image, rowStart, pixelBuffer, targetIndex, drawWidth);
				}
				targetIndex = next;
			}
		}
		// processAlpha is false because both blend functions leave the alpha byte at zero.
		graphics.drawRGB(pixelBuffer, 0, drawWidth, x - skipX, y - skipY, drawWidth, drawHeight, false);
	}

	/**
	 * pixelBuffer is used as three blocks of bufferOffset ints: block 0 is blur scratch, block 1
	 * is a copy of the background and block 2 is the output. Each block has 4 spare rows beyond
	 * clipHeight, and the vertical pass in drawGlow reads one of them. For example, a 100 x 20
	 * area gives clipWidth 130, clipHeight 24 and bufferOffset 130 * 28 = 3640, so the buffer
	 * needs at least 10920 ints.
	 */
	private static void loadBounds() {
		final int[] bounds = GameScreen.bounds;
		optionValue = lineCount;
		final int left = bounds[0];
		final int top = bounds[1];
		final int width = bounds[2] - bounds[0];
		final int height = bounds[3] - bounds[1];
		clipX0 = left - 15;
		clipY0 = top - 2;
		clipWidth = width + 30;
		clipHeight = height + 4;
		bufferOffset = clipWidth * (clipHeight + 4);
		for (int i = 0; i < bufferOffset * 3; ++i) {
			pixelBuffer[i] = 0;
		}
		backgroundImage.getRGB(pixelBuffer, bufferOffset, clipWidth, clipX0, clipY0, clipWidth, clipHeight);
	}

	private static int computeWaveY(final int speed, final int min, final int max) {
		// speed is the number of full turns per 1000 units of angle. sin of 90 minus the angle is
		// the cosine, and the >> 8 treats it as fixed point with 8 fraction bits.
		final int degrees = angle * 360 * speed / 1000;
		final int cosine = sin(90 - degrees % 360);
		final int halfRange = max - min >> 1;
		return min + halfRange + (halfRange * cosine >> 8);
	}

	private static void drawGlow(final Graphics graphics) {
		// An option value of 2 or more turns the glow off. angle then stops advancing, so the glow
		// resumes its wave where it stopped.
		if (optionValue >= 2) {
			return;
		}
		angle += (int) frameTime;
		final int horizontalBlur = computeWaveY(2, 4, 112);
		final int verticalBlur = computeWaveY(1, 4, 64);
		final int glowStrength = computeWaveY(1, 16, 72);
		final int left = clipX0;
		final int top = clipY0;
		final int width = clipWidth;
		final int height = clipHeight;
		try {
			final int outputOffset = bufferOffset << 1;
			int redBlue = 0;
			int green = 0;
			if (clipWidth * clipHeight <= pixelBuffer.length) {
				// horizontal blur of the bright parts of the source, both directions
				for (int row = 0; row < clipHeight; ++row) {
					final int rowStart = row * clipWidth;
					final int sourceStart = rowStart + bufferOffset;
					for (int col = clipWidth - 1; col >= 0; --col) {
						final int pixel = pixelBuffer[sourceStart + col];
						int pixelRedBlue = pixel & 0xff00ff;
						int pixelGreen = pixel & 0xff00;
						// Pixels above these thresholds in every channel are zeroed before
						// blurring, so they add no glow of their own.
						if (pixelRedBlue > 11272192 && pixelGreen > 26624 && (pixel & 0xff) > 2) {
							pixelRedBlue = 0;
							pixelGreen = 0;
						}
						// Red and blue share one int so a single multiply blurs both. The weight
						// is out of 128: new = pixel + (previous - pixel) * w / 128, so w = 64
						// lands halfway.
						redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * horizontalBlur >> 7) & 0xff00ff;
						green = pixelGreen + ((green - pixelGreen) * horizontalBlur >> 7) & 0xff00;
						pixelBuffer[rowStart + col] = redBlue | green;
					}
					for (int col = 0; col < clipWidth; ++col) {
						final int pixel = pixelBuffer[rowStart + col];
						final int pixelRedBlue = pixel & 0xff00ff;
						final int pixelGreen = pixel & 0xff00;
						redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * horizontalBlur >> 7) & 0xff00ff;
						green = pixelGreen + ((green - pixelGreen) * horizontalBlur >> 7) & 0xff00;
						pixelBuffer[rowStart + col] = redBlue | green;
					}
				}
				// vertical blur, both directions
				for (int col = 0; col < clipWidth; ++col) {
					int index = col;
					for (int row = clipHeight - 1; row >= 0; --row) {
						final int pixel = pixelBuffer[index];
						final int pixelRedBlue = pixel & 0xff00ff;
						final int pixelGreen = pixel & 0xff00;
						redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * verticalBlur >> 7) & 0xff00ff;
						green = pixelGreen + ((green - pixelGreen) * verticalBlur >> 7) & 0xff00;
						pixelBuffer[index] = redBlue | green;
						index += clipWidth;
					}
					for (int row = 0; row < clipHeight; ++row) {
						final int pixel = pixelBuffer[index];
						final int pixelRedBlue = pixel & 0xff00ff;
						final int pixelGreen = pixel & 0xff00;
						redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * verticalBlur >> 7) & 0xff00ff;
						green = pixelGreen + ((green - pixelGreen) * verticalBlur >> 7) & 0xff00;
						pixelBuffer[index] = redBlue | green;
						index -= clipWidth;
					}
				}
				// add the scaled glow onto the source into the output block
				final int glowScale = glowStrength * glowStrength >> 3;
				for (int row = 0; row < clipHeight; ++row) {
					final int rowStart = row * clipWidth;
					final int sourceStart = rowStart + bufferOffset;
					final int outputStart = rowStart + outputOffset;
					for (int col = clipWidth - 1; col >= 0; --col) {
						final int glow = pixelBuffer[rowStart + col];
						final int source = pixelBuffer[sourceStart + col];
						final int glowRed = (glow >> 16 & 0xff) * glowScale >> 8 << 16;
						final int glowGreen = (glow >> 8 & 0xff) * glowScale >> 8 << 8;
						final int glowBlue = (glow & 0xff) * glowScale >> 8;
						int redSum;
						if ((redSum = glowRed + (source & 0xff0000)) > 16711680) {
							redSum = 16711680;
						}
						int greenSum;
						if ((greenSum = glowGreen + (source & 0xff00)) > 65280) {
							greenSum = 65280;
						}
						int blueSum;
						if ((blueSum = glowBlue + (source & 0xff)) > 255) {
							blueSum = 255;
						}
						pixelBuffer[outputStart + col] = redSum | greenSum | blueSum;
					}
				}
			}
			graphics.drawRGB(pixelBuffer, bufferOffset << 1, width, left, top, width, height, false);
		}
		catch (Exception e) {
			// drawing errors are ignored
		}
	}

	/**
	 * This is the counting pass. Records start with a code byte in 101..199. Code 101 has a
	 * two-byte id, then a length byte and length bytes of data, and its first data byte set to 1
	 * marks it as flagged. Other codes have a length byte followed by length byte pairs. On the
	 * first byte outside that range, the offset is stepped back so that byte is left for the
	 * caller.
	 */
	private static int countEntries(final byte[] data, int offset, final int[] counts, final boolean secondList) {
		boolean scanning = true;
		while (scanning && offset < data.length) {
			int code;
			// Counter slots: 0 counts all 101 records, 1 and 2 count records per list, 4 holds
			// script bytes including two header bytes per instruction, and 5 counts flagged
			// records.
			if ((code = data[offset++] & 0xFF) >= 101 && code < 200) {
				if (code == 101) {
					offset += 2;
				}
				final int length = data[offset++] & 0xFF;
				switch (code) {
					case 101: {
						++counts[0];
						if (secondList) {
							++counts[1];
						}
						else {
							++counts[2];
						}
						if (data[offset] == 1) {
							++counts[5];
						}
						offset += length;
						continue;
					}
					default:
					{
						counts[4] += (length << 1) + 2;
						offset += length << 1;
						continue;
					}
				}
			}
			scanning = false;
			--offset;
		}
		return offset;
	}

	/**
	 * Must run between countEntries and parseEntries. The counters are reset here because
	 * parseEntries reuses them as write cursors.
	 */
	private static void allocateTables(final int[] counts) {
		GameScreen.scriptCode = new byte[counts[4]];
		GameScreen.scriptOffsets = new int[counts[0]];
		GameScreen.dataBytes = new byte[counts[0]];
		// Ten saved states, matching the depth limit in pushState.
		GameScreen.recordTimes = new long[10];
		GameScreen.nextScriptBlock = -1;
		final int flagCount = counts[5];
		GameScreen.chunkSizes = new short[flagCount];
		GameScreen.fileBuffer = new byte[flagCount];
		for (int i = 0; i < flagCount; ++i) {
			// -1 marks a flag slot that parseEntries has not filled yet.
			GameScreen.chunkSizes[i] = -1;
		}
		if (flagCount >= 64) {
			new StringBuffer().append("WARNING max flags number reached! Please, upgrade GameSavesDefs.k_MAX_LEVEL_FLAGS. Current flags: ").append(flagCount).toString();
		}
		for (int i = 0; i < 6; ++i) {
			counts[i] = 0;
		}
		GameScreen.delayTicks = -1;
	}

	/**
	 * Each entry is {id, record index}. Codes 110 and up append to the script of the most recent
	 * 101 record, so one must come first. dataBytes holds each record's instruction count.
	 */
	private static int parseEntries(final byte[] data, int offset, final int[] counts, final boolean secondList, final int[][][] entries) {
		if (data != null) {
			boolean scanning = true;
			while (scanning && offset < data.length) {
				int code;
				if ((code = data[offset++] & 0xFF) >= 101 && code < 200) {
					short id = 0;
					if (code == 101) {
						id = readShort(data, offset);
						offset += 2;
					}
					final int length = data[offset++] & 0xFF;
					switch (code) {
						case 101: {
							if (secondList) {
								entries[1][counts[1]][0] = id;
								entries[1][counts[1]++][1] = counts[0];
							}
							else {
								entries[0][counts[2]][0] = id;
								entries[0][counts[2]++][1] = counts[0];
							}
							if (data[offset] == 1) {
								// Flagged records store their record index, together with the byte
								// that follows the flag.
								GameScreen.chunkSizes[counts[5]] = (short)counts[0];
								GameScreen.fileBuffer[counts[5]] = data[offset + 1];
								++counts[5];
							}
							GameScreen.scriptOffsets[counts[0]] = counts[4];
							dataBytes[counts[0]++] = 0;
							offset += length;
							continue;
						}
						default: {
							if (code >= 110) {
								++dataBytes[counts[0] - 1];
								scriptCode[counts[4]++] = (byte)code;
								scriptCode[counts[4]++] = (byte)length;
								for (int i = 0; i < length << 1; ++i) {
									scriptCode[counts[4]++] = data[offset++];
								}
								continue;
							}
							scanning = false;
							continue;
						}
					}
				}
				scanning = false;
				--offset;
			}
		}
		return offset;
	}

	/**
	 * Packs scriptPos into the high 32 bits and blockTicks and currentLabel into 16 bits each. For
	 * example 5, 3 and 7 give 0x0000000500030007. Once ten states are saved, further pushes are
	 * dropped.
	 */
	private static void pushState() {
		if (GameScreen.nextScriptBlock < 9) {
			++GameScreen.nextScriptBlock;
			recordTimes[GameScreen.nextScriptBlock] = (long)scriptPos << 32 | (blockTicks & 0xFFFF) << 16 | (currentLabel & 0xFFFF);
		}
	}

	/**
	 * Unwinds saved states while the current block has no ticks left. It stops at the first
	 * restored state with ticks remaining, or when the stack is empty (index -1).
	 */
	private static void popState() {
		while (GameScreen.nextScriptBlock >= 0 && blockTicks == 0) {
			scriptPos = (int)(recordTimes[GameScreen.nextScriptBlock] >> 32);
			blockTicks = (int)(recordTimes[GameScreen.nextScriptBlock] >> 16 & 0xFFFFL);
			currentLabel = (int)(recordTimes[GameScreen.nextScriptBlock] & 0xFFFFL);
			--GameScreen.nextScriptBlock;
		}
	}
    private static int[] originPoint = new int[3];
    private static int subLevelIndex = 0;
    private static boolean refreshPending = false;
    private static boolean layoutPending = false;
    private static boolean inputPending = false;
    private static int resultCode;
    private static boolean quitRequested;
    private static boolean resumeRequested = false;
    private static int idleTicks = 0;
    private static int[] targetPoint = new int[3];
    private static int[] offsetPoint = new int[3];
    private static int lastIndex = -1;
    private static short[][] tileShapes;
    private static byte[] levelBytes;
    private static short[] frameTable;
    static Entity selectedEntity;
    static byte[] mapBytes;
    private static byte[][][] layerData;
    static int layerCount;
    private static int endAction;
    private static byte[] alphaTable;

    /**
     * Reports whether a block contains no op of 170 or more, the ops that suspend executeOps. The
     * op count comes from dataBytes[index], and a count of 0 returns true.
     */
    static boolean isScriptIdle(int index) {
        int pos = scriptOffsets[index];
        int count = dataBytes[index];
        int op = scriptCode[pos] & 0xFF;
        while (count > 0) {
            if (op >= 170) return false;
            if (--count > 0) {
                // Steps over one record: 2 header bytes plus two bytes per argument.
                pos += 2 + (scriptCode[pos + 1] << 1);
                op = scriptCode[pos] & 0xFF;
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
        int op = scriptCode[scriptPos] & 0xFF;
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
                            readShort(scriptCode, pos),
                            readShort(scriptCode, pos + 2),
                            readShort(scriptCode, pos + 4),
                            readShort(scriptCode, pos + 6));
                    break;
                case 111: {
                    short pivot = readShort(scriptCode, pos);
                    short value = readShort(scriptCode, pos + 2);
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
                    short slot = readShort(scriptCode, pos);
                    short index = readShort(scriptCode, pos + 2);
                    short value = readShort(scriptCode, pos + 4);
                    Entity ent = getEntity(slot, index);
                    if (ent != null) {
                        ent.attrs[6] = value;
                        ent.attrs[8] = 1;
                    }
                    break;
                }
                case 113: {
                    short slot = readShort(scriptCode, pos);
                    short value = readShort(scriptCode, pos + 2);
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
                    short slot = readShort(scriptCode, pos);
                    short value = readShort(scriptCode, pos + 2);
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
                    short slot = readShort(scriptCode, pos);
                    short index = readShort(scriptCode, pos + 2);
                    short value = readShort(scriptCode, pos + 4);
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
                    short slot = readShort(scriptCode, pos);
                    short index = readShort(scriptCode, pos + 2);
                    short value = readShort(scriptCode, pos + 4);
                    boardSprites[slot].attrs[index] += value;
                    break;
                }
                case 117:
                    playGroup(readShort(scriptCode, pos));
                    // In fast-forward the group is pumped to completion here. The loop ends only
                    // when isGroupIdle reports true.
                    if (skipActions) {
                        boolean idle = false;
                        while (!idle) {
                            updateTracks();
                            idle = isGroupIdle(readShort(scriptCode, pos));
                        }
                    }
                    break;
                case 118: {
                    short slot1 = readShort(scriptCode, pos);
                    short value1 = readShort(scriptCode, pos + 2);
                    short x = readShort(scriptCode, pos + 4);
                    short y = readShort(scriptCode, pos + 6);
                    short mapIndex = readShort(scriptCode, pos + 8);
                    short spawnIndex = readShort(scriptCode, pos + 10);
                    short orientation = readShort(scriptCode, pos + 12);
                    // keepActive is 1 only when the argument at pos + 16 is exactly 1.
                    int keepActive = (readShort(scriptCode, pos + 16) == 1) ? 1 : 0;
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
                            readShort(scriptCode, pos),
                            readShort(scriptCode, pos + 2),
                            readShort(scriptCode, pos + 4));
                    break;
                case 122:
                    skipAdvance = checkEntityCondition(0, 0, 
                            readShort(scriptCode, pos),
                            readShort(scriptCode, pos + 2),
                            readShort(scriptCode, pos + 4),
                            readShort(scriptCode, pos + 6),
                            readShort(scriptCode, pos + 8));
                    break;
                case 121:
                    skipAdvance = checkEntityCondition(1, readShort(scriptCode, pos + 12), 
                            readShort(scriptCode, pos),
                            readShort(scriptCode, pos + 2),
                            readShort(scriptCode, pos + 4),
                            readShort(scriptCode, pos + 6),
                            readShort(scriptCode, pos + 8));
                    break;
                case 123: {
                    short index = readShort(scriptCode, pos);
                    short value = readShort(scriptCode, pos + 2);
                    player.attrs[index] = value;
                    if (index == 1) refreshSprite(player);
                    break;
                }
                case 124: {
                    short slot = readShort(scriptCode, pos);
                    short x = readShort(scriptCode, pos + 2);
                    short y = readShort(scriptCode, pos + 4);
                    // A negative slot is ignored.
                    if (slot >= 0) Entity.setPositionAt(activeEntities[slot], x, y);
                    break;
                }
                case 125: {
                    short index = readShort(scriptCode, pos);
                    short attr = readShort(scriptCode, pos + 2);
                    short value = readShort(scriptCode, pos + 4);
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
                    lastEffectId = readShort(scriptCode, pos);
                    break;
                case 126:
                    if (cursorEntity != null) cursorEntity.attrs[8] = 0;
                    break;
                case 127: {
                    short group = readShort(scriptCode, pos);
                    if (group != -1) {
                        int slot = firstTrackIndex(group);
                        if (slot != -1) {
                            // Resets bgRowBuffer[group] consecutive slots, starting at the group's
                            // first track. Group -1, or a group with no track, does nothing.
                            for (int i = 0; i < bgRowBuffer[group]; i++) {
                                resetEntry(slot + i);
                            }
                        }
                    }
                    break;
                }
                case 128: {
                    short soundId = readShort(scriptCode, pos);
                    short loop = readShort(scriptCode, pos + 2);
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
                    readShort(scriptCode, pos);
                    refreshContexts();
                    break;
                case 134:
                    // Only context slots 0 to 9 are removed; -1 means there is none.
                    if (activeSlot >= 0 && activeSlot < 10) removeContext(activeSlot);
                    break;
                case 129: {
                    short attr = readShort(scriptCode, pos);
                    short delta = readShort(scriptCode, pos + 2);
                    player.attrs[attr] += delta;
                    break;
                }
                case 130: {
                    short mode = readShort(scriptCode, pos);
                    int target = player.attrs[5];
                    short extra = readShort(scriptCode, pos + 2);
                    short x = readShort(scriptCode, pos + 4);
                    short y = readShort(scriptCode, pos + 6);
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
                    short slot = readShort(scriptCode, pos);
                    short id = readShort(scriptCode, pos + 2);
                    short count = readShort(scriptCode, pos + 4);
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
                    short limit = readShort(scriptCode, pos);
                    // Upper bound only: 14 becomes 10.
                    if (limit > 10) limit = 10;
                    maxSelections[0] = (byte) limit;
                    break;
                }
                case 136: {
                    short index = readShort(scriptCode, pos);
                    short type = readShort(scriptCode, pos + 2);
                    short health = readShort(scriptCode, pos + 4);
                    short mark = readShort(scriptCode, pos + 6);
                    short link = readShort(scriptCode, pos + 8);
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
                    short itemId = readShort(scriptCode, pos);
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
                    Entity.removeItem(readShort(scriptCode, pos));
                    break;
                case 140:
                    // The amount is raised to 14-bit fixed point, so 3 becomes 49152.
                    Entity.addStat(player, readShort(scriptCode, pos), readShort(scriptCode, pos + 2) << 14);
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
                    renderMap();
                    break;
                case 142: {
                    short slot = readShort(scriptCode, pos);
                    if (slot >= 0) Entity.reset(activeEntities[slot]);
                    break;
                }
                case 143:
                    Entity.setState(readShort(scriptCode, pos + 2), activeEntities[readShort(scriptCode, pos)]);
                    break;
                case 144: {
                    short setting = readShort(scriptCode, pos);
                    short value = readShort(scriptCode, pos + 2);
                    // Setting 2 selects speed 4 for value 1 and speed 1 for anything else.
                    // Settings above 2 are ignored.
                    switch (setting) {
                        case 0:
                            applySetting(setting, value);
                            break;
                        case 1:
                            if (value == 1) {
                                setSetting(0, 0, 100);
                                setFlags(128);
                            } else {
                                unsetFlags(128);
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
                    short slot = readShort(scriptCode, pos);
                    short mode = readShort(scriptCode, pos + 2);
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
                    short id = readShort(scriptCode, pos);
                    short x = readShort(scriptCode, pos + 2);
                    short y = readShort(scriptCode, pos + 4);
                    Entity.setTarget(getEntity(5, id), x, y);
                    break;
                }
                case 161: {
                    short slot = readShort(scriptCode, pos);
                    short mode = readShort(scriptCode, pos + 2);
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
                    short slot = readShort(scriptCode, pos);
                    short dir = readShort(scriptCode, pos + 2);
                    if (slot >= 0) Entity.setDirection(barriers[slot], dir);
                    break;
                }
                case 151: {
                    short slot = readShort(scriptCode, pos);
                    short value = readShort(scriptCode, pos + 2);
                    if (slot >= 0) Entity.setVariant(exitEntities[slot], value);
                    break;
                }
                case 147: {
                    short spawn = readShort(scriptCode, pos + 4);
                    if (spawn < 0) {
                        short slot = readShort(scriptCode, pos);
                        short mode = readShort(scriptCode, pos + 2);
                        Entity ent = getEntity(3, slot);
                        if (ent != null) Entity.setArg(ent, mode);
                    } else {
                        short direction = readShort(scriptCode, pos + 2);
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
                    short slot = readShort(scriptCode, pos);
                    short mode = readShort(scriptCode, pos + 2);
                    short enable = readShort(scriptCode, pos + 4);
                    if (enable == 1) {
                        selectObject(slot, mode);
                    } else {
                        clearSelection();
                    }
                    break;
                }
                case 149: {
                    Entity.setAction(0, player);
                    if (readShort(scriptCode, pos + 2) == 0) {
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
                    Entity.setAction(readShort(scriptCode, pos), player);
                    break;
                case 156: {
                    short slot = readShort(scriptCode, pos);
                    short value = readShort(scriptCode, pos + 2);
                    // animFrames holds six entries per slot, so slot 3 writes element 3*6+4 = 22.
                    animFrames[slot * 6 + 4] = (short) value;
                    checkZoneEntry(focusEntity);
                    break;
                }
                case 157:
                    // Op 157 is skipped in fast-forward, but op 158 (clearDone) is not.
                    if (!skipActions) {
                        Entity.markDone(props[readShort(scriptCode, pos)]);
                    }
                    break;
                case 158:
                    Entity.clearDone(props[readShort(scriptCode, pos)]);
                    break;
                case 159: {
                    short slot = readShort(scriptCode, pos);
                    short attr = readShort(scriptCode, pos + 2);
                    short value = readShort(scriptCode, pos + 4);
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
            Entity.execute(scriptCode, op, pos, skipActions);

            if (skipActions && Entity.isTriggered(op)) {
                if (op == 165) {
                    short evt = readShort(scriptCode, pos);
                    if (evt == 1 || evt == 2) {
                        extCode = readShort(scriptCode, pos + 8);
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
                        scriptPos += 2 + (scriptCode[scriptPos + 1] << 1);
                    }
                    // pushState runs only after scriptPos has been stepped past this record, so
                    // whatever it saves already points at the op after the jump. When the jump is
                    // the block's last op, scriptPos is not stepped.
                    if (hasExt) {
                        pushState();
                        short next = extCode;
                        if (extCode < 0) next = readShort(scriptCode, pos);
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
                op = scriptCode[scriptPos] & 0xFF;
                pos = scriptPos + 2;
            }
        }

        // Reached only when an op of 170 or more stopped the loop. It runs once, scriptPos stays
        // on that op and the method returns false.
        if (blockTicks > 0) {
            switch (op) {
                case 170: {
                    int rotation = -1;
                    if (readShort(scriptCode, pos + 6) == 1) rotation = 0;
                    moveEntity(
                            readShort(scriptCode, pos),
                            readShort(scriptCode, pos + 2),
                            readShort(scriptCode, pos + 4),
                            rotation);
                    break;
                }
                case 178:
                    if (!skipActions) {
                        Sprite[] list = bulletTypes;
                        short width = readShort(scriptCode, pos + 2);
                        short gold = readShort(scriptCode, pos + 4);
                        short kind = readShort(scriptCode, pos);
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
                        short msgA = readShort(scriptCode, cursorEnd + 6);
                        short msgB = readShort(scriptCode, cursorEnd + 8);
                        // costTotal is the two message widths plus the width of the first list
                        // entry.
                        costTotal = measureBlock(list, null, width, msgA, 0, 222, 432, 0);
                        costTotal += measureBlock(list, null, width, msgB, 0, 222, 432, 0);
                        costTotal += (list)[0].getLineSpacing();
                        widgets[2].setAnimation(2);
                        widgets[2].setPosition(240, 432);
                        widgets[4].setAnimation(0);
                        currentMusic = player;
                    }
                    break;
                case 172:
                    playGroup(readShort(scriptCode, pos));
                    break;
                case 173:
                    placeEntity(
                            readShort(scriptCode, pos),
                            readShort(scriptCode, pos + 2),
                            readShort(scriptCode, pos + 4));
                    break;
                case 171:
                    if (!skipActions) {
                        flagG = false;
                        // The dialog opens only when the argument at pos + 18 is 1; otherwise
                        // flagG stays false.
                        if (readShort(scriptCode, pos + 18) == 1) {
                            short msgSlot = readShort(scriptCode, pos);
                            int textLen = readShort(scriptCode, pos + 2);
                            if (textLen < 0) textLen = cursorEntity.attrs[3];
                            int soundId = readShort(scriptCode, pos + 4);
                            short target = readShort(scriptCode, pos + 12);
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
                            if (currentMusic != null) widgets[6].setAnimation(3);
                            // Negative textLen and soundId fall back to cursorEntity's attrs[3]
                            // and attrs[4], so cursorEntity must be set when either one is
                            // negative.
                            if (soundId < 0) soundId = cursorEntity.attrs[4];
                            waiting = readShort(scriptCode, pos + 10) == 1;
                            setupMenu(bulletTypes, 0, 1, msgSlot, textLen, null, soundId);
                            flagG = true;
                        }
                    }
                    break;
                case 175:
                    bulletTypes[0].setPalette(0);
                    short a = readShort(scriptCode, pos);
                    short b = readShort(scriptCode, pos + 2);
                    boolean cond1 = readShort(scriptCode, pos + 4) == 1;
                    boolean cond2 = readShort(scriptCode, pos + 6) == 1;
                    showPopup(0, a, b, 0, 0, -1, cond1, cond2);
                    break;
                case 176: {
                    short busyFlag = readShort(scriptCode, pos);
                    short resetFlag = readShort(scriptCode, pos + 2);
                    short soundFlag = readShort(scriptCode, pos + 4);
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
                    short dir = readShort(scriptCode, pos);
                    boolean instant = skipActions;
                    Entity ent = player;
                    short dest = spawnPoints[dir][0];
                    // Mode 2 moves along x only. dest is compared with the sprite's integer x and
                    // shifted back up by 14 for setDirection. Level flags change only when dest
                    // differs from that x.
                    if (mode == 2) {
                        if (instant) {
                            ent.sprite.setX(dest);
                        } else {
                            ent.attrs[21] = dest;
                            Entity.setAction(1, ent);
                            int hFlag = Entity.facing;
                            if (dest < ent.sprite.x >> 14) hFlag = 1032;
                            else if (dest > ent.sprite.x >> 14) hFlag = 4112;
                            if (hFlag != Entity.facing) {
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
                            ent.attrs[21] = findSpawnSlot(ent.sprite.x >> 14, ent.sprite.y >> 14, Entity.facing, dest, destY);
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
                        widgets[22].setAnimation(55, 0);
                        int len = widgets[22].getLength();
                        // Integer division: a length of 26 gives 26000 / 13 = 2000.
                        lastIndex = ((len * 1000) / (13));
                    }
                    break;
                case 174:
                    if (!skipActions) {
                        setCameraFlag(readShort(scriptCode, pos), readShort(scriptCode, pos + 2));
                    }
                    break;
            }
            // decodeLength gets 1 while the script is suspended on a blocking op, and 0 when the
            // block has finished.
            pushScreen(screenState, 1);
        } else {
            // Page slots are claimed only outside fast-forward. Then endAction 1 restarts, 2 shows
            // the title, and 0 does nothing more.
            if (!skipActions) claimPageSlots(currentLabel);
            if (needRedraw != 0) pushScreen(screenState, 0);
            finished = true;
            busy2 = false;
            if (endAction == 1) restart();
            else if (endAction == 2) showTitle();
        }
        return finished;
    }
    private static int restartCode;
    private static int pageIndex = 0;
    private static int choiceState = 0;
    private static boolean locked = false;
    private static int mcClaim;
    private static boolean scrollLocked;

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
                    ok = ((entity = getEntity(x, y)) == null || entity.sprite.isFinished());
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
                    // In mode 2 only the column is compared: params[21] is taken as a pixel
                    // x, and the move ends when it shares a 16-pixel column with the player.
                    if (mode == 2) {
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
                                    int dyTile = tileCoordFromIndex(slot, frame) - cy;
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
                        // mode 0 moves on y.
                        int dxStep = p.params[22] * 140 * elapsed / 1000;
                        int dyStep = 0;
                        if (mode == 0) {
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
                    pushScreen(screenState, 0);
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
                        sprite.sprite.setPalette(color);
                        sprite.setPosition(sx, sy);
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
    private static int[] sharedInts = new int[3];
    private static int stateCounter = 0;
    private static int tickLimit;
    private static int tickStep;
    private static int[] slotFlags = new int[8];
    private static boolean pendingReset = false;
    private static byte[] cacheData;
    static int currentPage;
    private static int[][][] waveData;
    private static short[] costTable;
    private static short[] priceTable;
    private static byte[][] routeData;
    private static byte[] routeLengths;
    private static int[][] pathNodes;
    private static byte[] routeRows;
    private static byte[] routeSteps;
    private static byte[] routeSizes;
    private static int freeRouteCount;
    private static byte[] slotCounts;
    private static byte[][] slotCapacity;
    private static byte[][] slotLoad;
    private static byte[][] ringWidths;
    private static int[][] attackRanges;
    private static byte[] releaseQueue;
    private static int releaseQueueCount;
    private static int[] killFlags;
    static int typeOneKills;
    static int typeZeroKills;
    static int typeTwoKills;
    private static int firstBonusTier;
    private static int secondBonusTier;
    private static short[][] g_chargeLevels;
    private static short[] slotStates;
    private static byte[] slotAutosave;
    private static byte[] pageSlots;
    private static int finishState;
    private static byte currentMode;

    /**
     * @return coordinate of a route step, centred in its 16 pixel tile
     */
    private static int tileCoordFromIndex(final int cursorNum, final int step) {
        // Each cursor owns 25 bytes of row data. Tile 3 gives 3 * 16 + 8 = 56.
        return ((lineMap[cursorNum * 25 + step] & 0xff) << 4) + 8;
    }

    private static int getTileColumn(final int cursorNum) {
        int location = -1;
        final int code = frameCounters[cursorNum] & 0xff;
        if (code >= 0) {
            location = pathPointX(cursorNum, code);
        }
        return location;
    }

    private static int getTileRow(final int cursorNum) {
        int location = -1;
        final int code = frameCounters[cursorNum] & 0xff;
        if (code >= 0) {
            location = tileCoordFromIndex(cursorNum, code);
        }
        return location;
    }

    /**
     * Advances to the next destination along the current route
     *
     * @param cursorNum Route/cursor number to be advanced
     * @return true if the end of the route was reached
     */
    private static boolean advanceFrame(final int cursorNum) {
        frameCounters[cursorNum]++;
        // Sizes and steps are compared unsigned. A size of 0 marks a free cursor, see releaseSlot.
        if ((frameCounters[cursorNum] & 0xff) >= (chapterMap[cursorNum] & 0xff)) {
            frameCounters[cursorNum] = 0;
            return true;
        }
        return false;
    }

    /**
     * Marks a cursor as free
     *
     * @param cursorNum Number of the cursor to be marked as free
     */
    static void releaseSlot(final int cursorNum) {
        // A negative cursor means none is held, so callers may pass attrs[48] directly.
        if (cursorNum >= 0) {
            chapterMap[cursorNum] = 0;
            chatX++;
        }
    }

    /**
     * The low 16 bits hold the engagement state: 0 is none, 1 is chasing or backing off, 2 is
     * orbiting. The upper bits are preserved.
     */
    private static void setLowBits(final Entity entity, final int value) {
        entity.attrs[18] = entity.attrs[18] & ~0xffff | value & 0xffff;
    }

    private static int getLowBits(final Entity e) {
        return e.attrs[18] & 0xffff;
    }

    /**
     * This only sets upper bits and never clears them, and the low half of value is ignored.
     */
    static void setHighBits(final Entity entity, final int value) {
        entity.attrs[18] |= value & ~0xffff;
    }

    static boolean stepEntity(final int listIndex, final Entity entity) {
        boolean isVisible = true;

        // Only kind 5 is simulated. Other kinds are reported visible unchanged.
        if (entity.kind != 5) {
            return true;
        }

        final int prevX = entity.sprite.x; // record previous location
        final int prevY = entity.sprite.y;
        // dist is compared with squared radii below, so it is a squared pixel distance.
        final int dist = getDistance(player.sprite.x >> 14, player.sprite.y >> 14,
                entity.sprite.x >> 14, entity.sprite.y >> 14);

        if (Entity.hasLineOfSight(entity, player) && isInRange(entity, player, 0, dist, 16)) {
            if (entity.attrs[21] != -1) {
                tryClaimSlot(0, entity, player);
                // The unit keeps orbiting without resetting its angle only while it is already
                // orbiting and the player is still at the stored centre.
                if (getLowBits(entity) == 2 && player.sprite.x == entity.attrs[22] && player.sprite.y == entity.attrs[23]) {
                    orbitTarget(entity, player.sprite.x, player.sprite.y, entity.attrs[30], dist);
                } else {
                    final int ring = entity.attrs[21];
                    int sum = 0;
                    if (ring > 0) {
                        for (int i = 0; i < ring; i++) {
                            sum += ringWidths[0][i] & 0xff;
                        }
                    }
                    // The inner radius is the sum of the widths of all rings before this one, and
                    // the outer radius adds this ring's own width. With widths 10 and 20 and ring
                    // 1, the band is 10 to 30 pixels, compared as 100 to 900 because dist is
                    // squared.
                    final int outer = sum + (ringWidths[0][ring] & 0xff);
                    final int minDist = sum * sum;
                    final int maxDist = outer * outer;
                    // Inside the band the unit orbits. Beyond it, it approaches with flipped 0.
                    // Closer than the inner radius, it backs away with flipped 1.
                    if (dist >= minDist) {
                        if (dist < maxDist) {
                            setLowBits(entity, 2);
                            if (entity.attrs[40] == 0 && nextRandom() % 2 > 0) {
                                entity.attrs[30] = -entity.attrs[30];
                            }
                            orbitTarget(entity, player.sprite.x, player.sprite.y, entity.attrs[30], dist);
                        } else {
                            setLowBits(entity, 1);
                            placeAndMove(entity, player.sprite.x, player.sprite.y, 0);
                        }
                    } else {
                        setLowBits(entity, 1);
                        placeAndMove(entity, player.sprite.x, player.sprite.y, 1);
                    }
                }
            } else {
                tryClaimSlot(0, entity, player);

                if (entity.attrs[21] == -1) {
                    final boolean inRange = isInRange(entity, player, 0, dist, 0);
                    // With no ring slot available, the route is dropped and the unit backs away
                    // while inside attack range.
                    releaseSlot(entity.attrs[48]);
                    entity.attrs[48] = -1;
                    if (inRange) {
                        placeAndMove(entity, player.sprite.x, player.sprite.y, 1);
                    }
                }
            }
        } else {
            if (entity.attrs[21] != -1) {
                // Out of sight, the ring slot is given up so other units can take it.
                assignSlot(0, entity.attrs[21], entity);
            }

            final int targetX = player.sprite.x;
            final int targetY = player.sprite.y;

            if (entity.attrs[40] == 0) {
                final int cursorNum = entity.attrs[48];
                if (cursorNum < 0) {
                    setHeading(entity, targetX, targetY, 1);
                    final int reach = attackRanges[0][2] >> 1;
                    final int aheadX = targetX + entity.attrs[19] * reach;
                    final int aheadY = targetY + entity.attrs[20] * reach;
                    int plotX = targetX;
                    int plotY = targetY;

                    // pick a spot beside the target to route around obstacles
                    switch (nextRandom() % 3) {
                        case 0:
                            plotX += aheadY - targetY;
                            plotY -= aheadX - targetX;
                            break;
                        case 1:
                            plotX -= aheadY - targetY;
                            plotY += aheadX - targetX;
                            break;
                        default:
                            break;
                    }

                    entity.attrs[48] = findSpawnSlot(entity.sprite.x >> 14, entity.sprite.y >> 14, entity.attrs[16], plotX >> 14, plotY >> 14);
                } else {
                    boolean reachedTarget = false;
                    final int nextX = getTileColumn(cursorNum) / 16;
                    final int nextY = getTileRow(cursorNum) / 16;

                    // getTileColumn and getTileRow return pixel centres, so dividing by 16 gives
                    // tile numbers. The route only advances once the unit stands in the same tile
                    // as the current step.
                    if (nextX == (entity.sprite.x >> 14) / 16 && nextY == (entity.sprite.y >> 14) / 16
                            && (reachedTarget = advanceFrame(cursorNum))) {
                        releaseSlot(cursorNum);
                        entity.attrs[48] = -1;
                    }

                    if (!reachedTarget) {
                        setHeading(entity, getTileColumn(cursorNum) << 14, getTileRow(cursorNum) << 14, 0);
                        moveEntity(entity, getFrameValue(entity.attrs[3], 20));
                    }
                }
            } else {
                moveEntity(entity, getFrameValue(entity.attrs[3], 20));
            }

            if (entity.attrs[40] == 0 && entity.attrs[48] < 0) // no route found
            {
                isVisible = false;
            }
        }

        if (entity.attrs[40] == 0) {
            final boolean hitWall = Entity.hitsWall(entity);
            final boolean hitPlayer = Entity.hitsEntity(entity, player);
            if (hitWall || hitPlayer) // hard stop when hit anything
            {
                entity.sprite.x = prevX;
                entity.sprite.y = prevY;

                releaseSlot(entity.attrs[48]); // free the cursor so it can be given to someone else
                entity.attrs[48] = -1;

                // A unit that is not orbiting tries the four axis moves in turn, starting at index
                // 0 when the horizontal heading dominates and at 2 otherwise. Each blocked try is
                // undone before the next.
                if (getLowBits(entity) != 2) {
                    int begin = 0; // direction to try first
                    final int xDir = entity.attrs[19];
                    final int yDir = entity.attrs[20];
                    if (abs(xDir) >= abs(yDir)) {
                        if (xDir != 0) {
                            begin = 0;
                        }
                    } else if (yDir != 0) {
                        begin = 2;
                    }

                    final int deltaTime = (int) frameTime;

                    int deltaX = 0;
                    int deltaY = 0;

                    final int speed = getFrameValue(entity.attrs[3], 20) << 14;

                    for (int dirIndex = begin; dirIndex < begin + 4; ++dirIndex) {
                        switch (dirIndex % 4) {
                            case 0:
                                deltaY = -(speed * deltaTime / 1000);
                                break;
                            case 1:
                                deltaY = speed * deltaTime / 1000;
                                break;
                            case 2:
                                deltaX = speed * deltaTime / 1000;
                                break;
                            case 3:
                                deltaX = -(speed * deltaTime / 1000);
                                break;
                            default:
                                break;
                        }

                        entity.sprite.x += deltaX;
                        entity.sprite.y += deltaY;

                        if (!Entity.hitsWall(entity) && !Entity.hitsEntity(entity, player)) {
                            break;
                        }
                        entity.sprite.x = prevX;
                        entity.sprite.y = prevY;
                    }
                } else {
                    // A blocked orbiting unit reverses its orbit direction instead.
                    entity.attrs[30] = -entity.attrs[30];
                }
            }
        } else {
            final boolean sameRow = isSameRow(entity, player);
            boolean blocked = false;

            if (sameRow && player.kind == 0) {
                // The player's span is widened to whole 16 pixel tiles plus one tile to the right.
                // For edges 37 and 52 this gives 32 to 64. Only the two ends of the unit's span
                // are tested against it.
                final int lowEdge = (player.sprite.x >> 14) - Entity.offsetX;
                final int highEdge = lowEdge + Entity.spanX - 1;
                final int minX = lowEdge / 16 << 4;
                final int maxX = (highEdge / 16 << 4) + 16;
                final int spanX = getFrameValue(entity.attrs[3], 33);
                final int framePos = (entity.sprite.x >> 14) - (spanX >> 1);
                final int frameMax = framePos + spanX - 1;

                if (framePos >= minX && framePos <= maxX || frameMax >= minX && frameMax <= maxX) {
                    blocked = true;
                }
            }

            // Bit 0x10000 of attrs[18] selects a 16 pixel step offset. It is cleared at the end of
            // every step, so it lasts one frame.
            final int stepOffset = (entity.attrs[18] & 0x10000) != 0 ? 16 : 0;

            // Only x is restored because in this mode movement is horizontal, and the heading
            // flips so the unit walks back.
            if (blocked || Entity.canStep(entity, stepOffset) || Entity.isStuck(entity)) {
                entity.sprite.x = prevX;
                entity.attrs[19] = -entity.attrs[19];
            }
        }

        // turn to face the player
        if (entity.attrs[40] == 0) {
            final int deltaX = player.sprite.x - entity.sprite.x;
            final int deltaY = player.sprite.y - entity.sprite.y;

            if (abs(deltaX) < abs(deltaY)) {
                if (deltaY < 0) {
                    entity.attrs[16] = 258;
                } else {
                    entity.attrs[16] = 16388;
                }
            } else if (deltaX < 0) {
                entity.attrs[16] = 1032;
            } else {
                entity.attrs[16] = 4112;
            }

            Entity.updateFacing(entity);
        } else {
            if (isSameRow(entity, player)) {
                if (player.sprite.x - entity.sprite.x >= 0) {
                    entity.attrs[16] = 4112;
                } else {
                    entity.attrs[16] = 1032;
                }
            } else if (entity.attrs[19] >= 0) {
                entity.attrs[16] = 4112;
            } else {
                entity.attrs[16] = 1032;
            }

            Entity.updateFacing(entity);
        }

        // This clears the one-frame flag read above.
        entity.attrs[18] &= ~0x10000;

        return isVisible;
    }

    /**
     * Releases the slot held by a unit and queues the freed load
     */
    static void assignSlot(final int optionNum, final int cursorNum, final Entity client) {
        client.attrs[21] = -1;
        setLowBits(client, 0);
        final int width = client.attrs[13];
        int queueIndex;
        // Each queue record takes 4 bytes, and a first byte of -1 marks it as free.
        for (queueIndex = 0; queueIndex < releaseQueue.length && releaseQueue[queueIndex] != -1; queueIndex += 4) {
        }
        if (queueIndex < releaseQueue.length) {
            final int slotIndex = allocCacheSlot();
            if (slotIndex < 0) {
                // Without a cache slot the load is given back to the ring at once. Otherwise it
                // stays counted, and the queued record carries the width.
                slotLoad[optionNum][cursorNum] = (byte) ((slotLoad[optionNum][cursorNum] & 0xff) - width);
                return;
            }
            releaseQueue[queueIndex] = (byte) optionNum;
            releaseQueue[queueIndex + 1] = (byte) cursorNum;
            releaseQueue[queueIndex + 2] = (byte) width;
            releaseQueue[queueIndex + 3] = (byte) slotIndex; // cache slot index
            releaseQueueCount++;
        }
    }

    /**
     * Claims the first slot with enough free capacity for the unit
     */
    private static void tryClaimSlot(final int optionNum, final Entity client, final Entity otherUser) {
        // When the unit already holds a slot, only slots with a lower index are tried. Loads are
        // unsigned bytes, and a claim only succeeds if load plus width stays within the byte
        // capacity.
        int count = slotCounts[optionNum] & 0xff;
        if (client.attrs[21] != -1) // only slots closer than the current one
        {
            count = client.attrs[21];
        }
        for (int n = 0; n < count; ++n) {
            final boolean result;
            if (client.attrs[40] == 0) {
                result = (slotLoad[optionNum][n] & 0xff) + client.attrs[13] <= (slotCapacity[optionNum][n] & 0xff);
            } else {
                final boolean fits = (slotLoad[optionNum][n] & 0xff) + client.attrs[13] <= (slotCapacity[optionNum][n] & 0xff);
                final boolean sameRow = isSameRow(client, otherUser);
                result = fits && sameRow;
            }

            if (result) {
                if (client.attrs[21] != -1) // if already assigned
                {
                    assignSlot(optionNum, client.attrs[21], client); // release the old slot
                }

                // A unit holding a ring slot needs no route, so its cursor goes back to the pool.
                releaseSlot(client.attrs[48]);
                client.attrs[48] = -1;

                client.attrs[21] = n;

                setLowBits(client, 1);

                slotLoad[optionNum][n] = (byte) ((slotLoad[optionNum][n] & 0xff) + client.attrs[13]);
                return;
            }
        }
    }

    /**
     * Stores a normalized direction vector towards a point, or away from it if bit 1 of flipped is set
     */
    static void computeVelocity(final Entity e1, final int x, final int y, final int xDistAttr, final int yDistAttr, final int flipped) {
        int xDist;
        int yDist;

        if ((flipped & 0x01) != 0) {
            xDist = e1.sprite.x - x >> 14;
            yDist = e1.sprite.y - y >> 14;
        } else {
            xDist = x - e1.sprite.x >> 14;
            yDist = y - e1.sprite.y >> 14;
        }

        int distSq = xDist * xDist + yDist * yDist;
        int shift = 0;

        // Large squared distances are divided by 1024 before the root and the root is shifted left
        // by 5 afterwards, because sqrt(1024) = 32. At 32768000 or more the vector is zeroed and
        // distSq is set to 1 so the divisions below still have a divisor.
        if (distSq > 32000) {
            if (distSq < 32768000) {
                distSq >>= 10;
                shift = 5;
            } else {
                xDist = 0;
                yDist = 0;
                distSq = 1;
            }
        } else if (distSq == 0) {
            distSq = 1;
        }

        final int distance = fixedSqrt(distSq, true) << shift;

        // setTarget shifts fixedSqrt results right by 14, so the root carries 14 fraction bits.
        // The quotient is then the unit vector with 14 fraction bits; for example, xDist 3 and
        // yDist 4 give 3 << 28 / (5 << 14) = 9830.
        e1.attrs[xDistAttr] = (int) (((long) xDist << 28) / distance);
        e1.attrs[yDistAttr] = (int) (((long) yDist << 28) / distance);
    }

    /**
     * Convenience method to move an entity along a vector.
     */
    static void moveEntity(final Entity entity, final int speed) {
        final int deltaTime = (int) frameTime;

        // The unit vector has 14 fraction bits, multiplied by speed and elapsed milliseconds over
        // 1000.
        final int deltaX = entity.attrs[19] * speed * deltaTime / 1000;
        int deltaY = entity.attrs[20] * speed * deltaTime / 1000;

        // Mode 2 never moves vertically. frameTime is in milliseconds, so speed is per second.
        if (entity.attrs[40] == 2) {
            deltaY = 0;
        }

        entity.sprite.x += deltaX;
        entity.sprite.y += deltaY;
    }

    /**
     * Convenience method to redirect an entity, and move them.
     */
    private static void placeAndMove(final Entity e, final int x, final int y, final int flipped) {
        setHeading(e, x, y, flipped);
        moveEntity(e, getFrameValue(e.attrs[3], 20));
    }

    /**
     * Sets up attributes for the circular pressure tactic
     */
    static void setTarget(final Entity e, final int x, final int y, final int distance) {
        e.attrs[22] = x;
        e.attrs[23] = y;
        e.attrs[24] = atan2(e.sprite.x - x >> 14, e.sprite.y - y >> 14);

        if (distance > 32000) {
            if (distance < 32768000) {
                // Radius in pixels uses the same scaling as computeVelocity. At 32768000 or more
                // the previous radius is kept.
                e.attrs[27] = fixedSqrt(distance >> 10, true) << 5 >> 14;
            }
        } else {
            e.attrs[27] = fixedSqrt(distance, true) >> 14;
        }
    }

    private static boolean isInRange(final Entity e1, final Entity e2, final int lineVal, final int distance, final int tolerance) {
        // Both sides are squared. stepEntity adds a tolerance of 16 so an engaged unit does not
        // drop out at the exact edge.
        final int range = attackRanges[lineVal][2] + tolerance;
        if (e1.attrs[40] == 0) {
            return distance <= range * range;
        }
        final boolean inRange = distance <= range * range;
        final boolean sameRow = isSameRow(e1, e2);
        return inRange && sameRow;
    }

    /**
     * Convenience method to redirect an entity.
     */
    static void setHeading(final Entity e, final int x, final int y, final int flipped) {
        if (e.attrs[40] == 0) {
            computeVelocity(e, x, y, 19, 20, flipped);
            return;
        }
        setDirection(e, x, 19, 20, flipped);
    }

    /**
     * Moves an entity in a spiral around the target point
     */
    private static void orbitTarget(final Entity e1, final int x, final int y, final int direction, final int distance) {
        if (e1.attrs[40] == 0) {
            if (x != e1.attrs[22] || y != e1.attrs[23]) // new centre point
            {
                setTarget(e1, x, y, distance);

                // Angles are degrees shifted left by 14. The spiral phase starts at random and its
                // amplitude restarts from zero for each new centre.
                e1.attrs[25] = nextRandom() % 360 << 14;
                e1.attrs[26] = 0;
            }

            int radius = e1.attrs[27];
            if (radius < 1) {
                radius = 1;
            }

            // Angular speed is divided by the radius, so the linear speed along the circle stays
            // about the same whatever the radius. The radius is clamped to at least 1 above, which
            // keeps this divisor from being zero.
            final int turnAngle = (direction * 360 << 14) / (radius * 102940 >> 14);
            final int deltaTime = (int) frameTime;
            final int angle = e1.attrs[24] + turnAngle * deltaTime / 1000;

            e1.attrs[24] = angle;
            e1.sprite.x = x + (radius * sin(angle >> 14) << 6);
            e1.sprite.y = y + (radius * sin(90 - (angle >> 14)) << 6);

            // The same offset is added to both axes, so the spiral wobbles along a diagonal.
            final int spiralOffset = (e1.attrs[26] >> 14) * sin(90 - (e1.attrs[25] >> 14)) << 6;
            e1.sprite.x += spiralOffset;
            e1.sprite.y += spiralOffset;

            // Amplitude grows by 163840 per second, which is 10 << 14, and is capped at 131072,
            // which is 8 << 14, so the cap is reached after 0.8 s.
            if (e1.attrs[26] < 131072) {
                e1.attrs[26] += deltaTime * 163840 / 1000;

                if (e1.attrs[26] > 131072) {
                    e1.attrs[26] = 131072;
                }
            }
            // Phase advances 125 << 14 degrees per second and wraps at 360 << 14.
            e1.attrs[25] += deltaTime * 2048000 / 1000;

            if (e1.attrs[25] > 5898240) {
                e1.attrs[25] -= 5898240;
            }
            return;
        }
        // Clearing the stored centre makes the next free-mode orbit call setTarget again.
        e1.attrs[22] = -1;
        e1.attrs[23] = -1;
        moveEntity(e1, direction);
    }

    /**
     * Checks for equal positions on the Y axis
     */
    private static boolean isSameRow(final Entity e1, final Entity e2) {
        // Equal pixel rows are enough, except when e2 is kind 0 on level 10, where they count only
        // in phases 3 and 6.
        if (e1.sprite.y >> 14 == e2.sprite.y >> 14
                && (e2.kind != 0 || Entity.level != 10 || Entity.level == 10 && (Entity.levelPhase == 3 || Entity.levelPhase == 6))) // stage-specific exceptions
        {
            return true;
        }
        return false;
    }

    /**
     * Sets up attributes for linear motion
     */
    private static void setDirection(final Entity e1, final int x, final int xAttr, final int yAttr, final int flipped) {
        int direction;

        // Heading is purely horizontal. An equal x counts as positive.
        if (e1.sprite.x > x) {
            direction = -1;
        } else {
            direction = 1;
        }

        if ((flipped & 0x01) != 0) {
            direction = -direction;
        }

        e1.attrs[xAttr] = direction << 14;
        e1.attrs[yAttr] = 0;
    }

    private static void initTracker() {
        typeOneKills = 0;
        typeZeroKills = 0;
        typeTwoKills = 0;
        killFlags = new int[30];

        for (int n = 0; n < killFlags.length; ++n) {
            killFlags[n] = 0;
        }
    }

    /**
     * Records when an enemy has been killed.
     */
    static void recordKill(
            final int frameIndex,
            final int facing,
            final int num,
            final int kindOfEnemy) {
        // Each frame index keeps a bitmask of facings, so facing must be below 32 and frameIndex
        // below 30.
        killFlags[frameIndex] |= 1 << facing;

        // Kinds other than 0 to 2 still set the flag but are not counted.
        if (kindOfEnemy == 0) {
            typeZeroKills++;
        } else if (kindOfEnemy == 1) {
            typeOneKills++;
        } else if (kindOfEnemy == 2) {
            typeTwoKills++;
        }

        updateBonus();
    }

    /**
     * Returns when a certain enemy has already been killed.
     */
    static boolean isFlagSet(
            final int frameIndex,
            final int facing) {
        return (killFlags[frameIndex] & 1 << facing) != 0;
    }

    /**
     * Recalculates the hero's bonus based on how many enemies have been killed
     */
    static void updateBonus() {
        firstBonusTier = typeZeroKills / 5;
        secondBonusTier = typeOneKills / 5;

        final int[] attrs = player.attrs;
        final int frameSet = attrs[4];
        // Every 5 kills adds 50 before the shift. For example, 12 kills give (100 + base) << 14.
        attrs[17] = firstBonusTier * 50 + getFrameValue(frameSet, 3) << 14;
        attrs[18] = secondBonusTier * 50 + getFrameValue(frameSet, 5) << 14;
    }

    private static void initStatTable() {
        // Six columns hold three pairs of values, and z of 0 or 1 picks within a pair.
        g_chargeLevels = new short[5][6];

        for (int x = 0; x < 5; ++x) {
            for (int z = 0; z < 6; ++z) {
                g_chargeLevels[x][z] = 0;
            }
        }
    }

    private static short getStatOne(final int x, final int z) {
        return g_chargeLevels[x][z + 0];
    }

    private static short getStatTwo(final int x, final int z) {
        return g_chargeLevels[x][z + 2];
    }

    private static short getStatThree(final int x, final int z) {
        return g_chargeLevels[x][z + 4];
    }

    private static void setStatTwo(final int x, final int z, final short value) {
        g_chargeLevels[x][z + 2] = value;
    }

    private static void setStatThree(final int x, final int z, final short value) {
        g_chargeLevels[x][z + 4] = value;
    }

    private static int getSlotBonus(final int slot) {
        short result = 0;

        // Slots 5 and above give no bonus.
        if (slot < 5) {
            result = getStatOne(slot, 1);

            final short input = getMapCell(slot, 1);

            if (isComplete(slot, 1)) {
                result = input;
            }
        }

        return result;
    }

    static int applyStatBonus(final int slot, int amount) {
        short bonus = 0;

        if (slot < 5) {
            bonus = getStatOne(slot, 0);

            final short input = getMapCell(slot, 0);

            if (isComplete(slot, 0)) {
                bonus = input;
            }
        }

        if (bonus > 0) {
            // Each bonus point adds 20 percent, truncated. Bonus 3 turns 100 into 160.
            amount = amount * (10 + (bonus << 1)) / 10;
        }
        return amount;
    }

    static int applyPowerBonus(int amount) {
        final int bonus;

        // The power bonus applies only while Entity.slot is 3.
        if ((bonus = getSlotBonus(player.slot)) > 0 && player.slot == 3) {
            amount += amount * (bonus << 1) / 10;
        }
        return amount;
    }

    static int applyBaseBonus(int amount) {
        final int bonus;

        if ((bonus = getSlotBonus(2)) > 0) {
            // The amount is replaced, not scaled. Bonus 2 gives 14000.
            amount = 10000 + 10000 * (bonus << 1) / 10;
        }
        return amount;
    }

    private static void resetSlotOwners() {
        for (int n = 0; n < backupA.length; ++n) {
            backupA[n] = -1;
        }
    }

    private static void claimPageSlots(final int mapState) {
        // Each page covers 64 entries. The search stops early if the slot is already listed in
        // this page.
        final int low = 64 * blockIndex2;
        final int high = 64 * (blockIndex2 + 1);

        for (int slot = 0; slot < chunkSizes.length; ++slot) {
            if (chunkSizes[slot] == mapState) {
                for (int m = low; m < backupA.length && m < high && backupA[m] != (byte) slot; ++m) {
                    if (backupA[m] < 0) {
                        backupA[m] = (byte) slot;
                        break;
                    }
                }
                // Autosave runs once for each matching slot that has it enabled.
                if (fileBuffer[slot] == 1) {
                    saveState(false, false);
                    initPanel();
                }
            }
        }
    }

    static boolean isFinished() {
        if (finishState == 1) {
            return true;
        }
        return false;
    }

    // Script op 141 turns this state over each time; isFinished reads it back.
    private static void setMenuState(boolean finished, boolean unused) {
        finishState = finished ? 1 : 0;
    }

    // Script setting 2: the cutscene speed, 4 (fast) or 1.
    private static void setSpeed(int speed) {
        cutsceneSpeed = speed;
    }
    private static int rawState;
    private static Entity[] hiddenEntities;
    private static Entity[] pendingEntities;
    private static int health;
    private static long[] timestamps;
    private static byte[][] recordData;
    private static int[] flags;
    private static byte[] nameBuffer;
    private static byte[] dataBuffer;
    private static byte[] backupBuf;
    private static byte[] flagBits;
    private static byte[] colorBuffer;
    private static int colorCount;
    static boolean imageLoaded;
    private static int imageHeight;
    private static int imageFlags;
    private static int imageAlpha;
    private static final byte[] emptyBuffer = new byte[1];

    /**
     * On first run (no cached header) this creates store "a" with five one-byte placeholder
     * records, so later setRecord calls on ids 1..5 have a record to replace. It then builds a
     * default header and backup from the current fields instead of decoding.
     */
    private static void loadHeader() {
        int i;
        if (nameBuffer == null) {
            i = 5;
            RecordStore recordstore = null;
            try {
                recordstore = RecordStore.openRecordStore("a", true);
                // Placeholders are added only to an empty store, so an existing save is never
                // padded again.
                if(recordstore.getNumRecords() == 0) {
                    for(int j = 0; j < i; j++)
                        recordstore.addRecord(emptyBuffer, 0, 1);
                }
            }
            catch(Exception exception) { }
            finally
            {
                if(recordstore != null) {
                    try {
                        recordstore.closeRecordStore();
                    }
                    catch(Exception exception1) { }
                }
            }
            // Runs even when opening the store failed, so the in-memory header and backup always
            // exist after this call.
            saveHeader();
            backupState();
            return;
        }
        // Decode order must match saveHeader byte for byte: six status bytes, then 20 best-score
        // bytes (offsets 6..25).
        i = 0;
        cursorMode = nameBuffer[i++] & 0xff;
        blockIndex2 = nameBuffer[i++] & 0xff;
        netReady = (nameBuffer[i++] & 0xff) == 1;
        health = nameBuffer[i++] & 0xff;
        flagBytes[0] = nameBuffer[i++];
        commandRunning = (nameBuffer[i++] & 0xff) == 1;
        for(int k = 0; k < 20; k++)
            bestScores[k] = nameBuffer[i++];

    }

    private static void saveHeader() {
        // The buffer is 29 bytes. The shown layout fills offsets 0..25.
        if(nameBuffer == null)
            nameBuffer = new byte[29];
        int i = 0;
        nameBuffer[i++] = (byte)cursorMode;
        nameBuffer[i++] = (byte)blockIndex2;
        nameBuffer[i++] = (byte)(netReady ? 1 : 0);
        nameBuffer[i++] = (byte)health;
        nameBuffer[i++] = flagBytes[0];
        nameBuffer[i++] = (byte)(commandRunning ? 1 : 0);
        for(int j = 0; j < 20; j++)
            nameBuffer[i++] = bestScores[j];
        saveNameRecord();
    }

    /**
     * If loadRecord yields null, nameBuffer stays null and loadHeader later takes its first-run
     * path.
     */
    private static void readRecord() {
        nameBuffer = loadRecord(1);
        if(nameBuffer == null)
            return;
        // Skips the six status bytes, so only the best scores are taken from record 1.
        int i = 0;
        i++;
        i++;
        i++;
        i++;
        i++;
        i++;
        for(int j = 0; j < 20; j++)
            bestScores[j] = nameBuffer[i++];

    }

    private static void writeRecord() {
        if(nameBuffer == null)
            return;
        // Leaves the six status bytes as they are and overwrites only the 20 best scores before
        // storing the whole buffer as record 1.
        int i = 0;
        i++;
        i++;
        i++;
        i++;
        i++;
        i++;
        for(int j = 0; j < 20; j++)
            nameBuffer[i++] = bestScores[j];

        byte abyte0[] = nameBuffer;
        int k = 1;
        RecordStore recordstore = null;
        try
        {
            recordstore = RecordStore.openRecordStore("a", true);
            recordstore.setRecord(k, abyte0, 0, abyte0.length);
        }
        catch(Exception exception) {
            // The finally block still closes the store on this early return. Write failures are
            // dropped silently.
            return;
        }
        finally
        {
            if(recordstore != null)
                try
                {
                    recordstore.closeRecordStore();
                }
                catch(Exception exception1) { }
        }
    }

    /**
     * Reads backupBuf from offset 0, so backupA must not be longer than the 1280-byte backup.
     */
    private static void restoreBackup() {
        int i = 0;
        for(int j = 0; j < backupA.length; j++)
            backupA[j] = backupBuf[i++];

    }

    private static void backupState() {
        if(backupBuf == null)
        {
            backupBuf = new byte[1280];
            resetSlotOwners();
        }
        int i = 0;
        for(int j = 0; j < backupA.length; j++)
            backupBuf[i++] = backupA[j];
        storeRecord(5, backupBuf);
    }

    /**
     * Reads the layout written by saveState. With flag set, only the first six bytes are applied
     * and player, enemy, prop and script state stay untouched.
     */
    private static void loadState(boolean flag) {
        int i = 0;
        blockIndex2 = dataBuffer[i++] & 0xff;
        cursorY3 = dataBuffer[i++] & 0xff;
        mode = dataBuffer[i++] & 0xff;
        bgmVolume = dataBuffer[i++] & 0xff;
        // Offset 4 is written from screenState in saveState but read back into rawState.
        rawState = dataBuffer[i++] & 0xff;
        Entity.stage = (byte)dataBuffer[i++];
        if(!flag)
        {
            player.sprite.setX(readShort(dataBuffer, 6));
            i += 2;
            player.sprite.setY(readShort(dataBuffer, 8));
            i += 2;
            short word0 = readShort(dataBuffer, 10);
            i += 2;
            // Stored in whole units; shifting by 14 restores fixed point, e.g. 5 becomes 81920.
            int j = word0 << 14;
            // Same floor as saveState: the restored value is at least half of attrs[19].
            if(j < player.attrs[19] >> 1)
                j = player.attrs[19] >> 1;
            player.attrs[13] = j;
            for(int k = 0; k < flagBits.length; k++)
            {
                flagBits[k] = (byte)dataBuffer[i++];
                // Bit l of byte k marks enemy k*8+l as cleared, e.g. byte 2, bit 3 is enemy 19.
                // Bits at or past colorCount are ignored.
                for(int l = 0; l < 8 && (k << 3) + l < colorCount; l++)
                    if((1 << l & flagBits[k]) != 0)
                    {
                        enemies3[(k << 3) + l].attrs[14] = 5;
                        enemies3[(k << 3) + l].attrs[15] = 2;
                        Entity.markCleared(enemies3[(k << 3) + l]);
                    }

            }

            for(int i1 = 0; i1 < colorBuffer.length; i1++)
                colorBuffer[i1] = (byte)dataBuffer[i++];

            // Values are handed out to type-29 props in array order, so the prop order and count
            // must match the save.
            int j1 = 0;
            for(int k1 = 0; k1 < props.length; k1++)
                if(props[k1].type == 29)
                {
                    props[k1].attrs[18] = colorBuffer[j1++];
                    props[k1].attrs[19] = props[k1].attrs[18];
                }

            // Each of the 15 script entries takes three bytes: one script byte, then a two-byte
            // level code.
            for(int l1 = 0; l1 < 15; l1++)
            {
                scriptBytes[l1] = (byte)dataBuffer[i++];
                levelCodes[l1] = readShort(dataBuffer, i);
                i += 2;
            }

            for(int i2 = 0; i2 < 11; i2++)
                unitFlags[i2] = (byte)dataBuffer[i++];

        }
    }

    /**
     * A true flag starts a fresh 118-byte save: it clears flags, resets player.attrs[16] and also
     * rebuilds the settings buffer.
     */
    static void saveState(boolean flag, boolean flag1) {
        if(flag || dataBuffer == null)
        {
            // Layout: 12 fixed bytes, flagBits, colorBuffer, 45 script bytes and 11 unit bytes. So
            // flagBits.length + colorBuffer.length must not exceed 50.
            dataBuffer = new byte[118];
            player.attrs[16] = 0;
            clearFlags();
        }
        dataBuffer[0] = (byte)blockIndex2;
        dataBuffer[1] = (byte)cursorY3;
        dataBuffer[2] = (byte)mode;
        dataBuffer[3] = (byte)bgmVolume;
        dataBuffer[4] = (byte)screenState;
        dataBuffer[5] = (byte)Entity.stage;
        // positions are fixed-point, stored in whole units
        int i = writeShort(dataBuffer, 6, (short)(player.sprite.x >> 14));
        i = writeShort(dataBuffer, i, (short)(player.sprite.y >> 14));
        // The saved value is never below half of attrs[19], so a restore always starts from at
        // least that amount.
        int j = player.attrs[13];
        if(j < player.attrs[19] >> 1)
            j = player.attrs[19] >> 1;
        i = writeShort(dataBuffer, i, (short)(j >> 14));
        for(int k = 0; k < flagBits.length; k++)
        {
            for(int l = 0; l < 8 && (k << 3) + l < colorCount; l++)
                if(enemies3[(k << 3) + l].attrs[14] == 5 && enemies3[(k << 3) + l].attrs[15] == 2)
                    flagBits[k] |= 1 << l;

            dataBuffer[i++] = flagBits[k];
        }

        int i1 = 0;
        // The number of type-29 props must not exceed colorBuffer.length, or this write overruns.
        for(int j1 = 0; j1 < props.length; j1++)
            if(props[j1].type == 29)
                colorBuffer[i1++] = (byte)props[j1].attrs[19];

        for(int k1 = 0; k1 < colorBuffer.length; k1++)
            dataBuffer[i++] = colorBuffer[k1];

        for(int l1 = 0; l1 < 15; l1++)
        {
            dataBuffer[i++] = scriptBytes[l1];
            i = writeShort(dataBuffer, i, levelCodes[l1]);
        }

        for(int i2 = 0; i2 < 11; i2++)
            dataBuffer[i++] = unitFlags[i2];

        // Header, backup and settings are refreshed together so all three describe the same
        // moment.
        saveHeader();
        backupState();
        saveSettings(flag);
    }

    private static void clearFlags() {
        for(int i = 0; i < flagBits.length; i++)
            flagBits[i] = 0;

        for(int j = 0; j < colorBuffer.length; j++)
            colorBuffer[j] = 0;

    }

    private static void loadSettings() {
        // A missing or short buffer is replaced by one built from the current fields rather than
        // read.
        if(mapBytes == null || mapBytes.length < 131) {
            saveSettings(true);
            return;
        }
        // Layout: flags as shorts, three counter bytes, stage, area, amount short, a 5x6 short
        // table, then two player shorts. 2*killFlags.length + 71 must fit in 131, so flags.length is
        // at most 30.
        int i = 0;
        for(int j = 0; j < killFlags.length; j++)
        {
            killFlags[j] = readShort(mapBytes, i);
            i += 2;
        }

        counterF = mapBytes[i++] & 0xff;
        counterE = mapBytes[i++] & 0xff;
        counterG = mapBytes[i++] & 0xff;
        Entity.stage = mapBytes[i++];
        Entity.area = mapBytes[i++];
        // When flagBytes[4] is 2, the stored amount is ignored and refilled instead.
        if(flagBytes[4] != 2)
            Entity.amount = readShort(mapBytes, i);
        else
            Entity.fillAmount();
        // When flagBytes[6] is 2, these values override the counters just read.
        if(flagBytes[6] == 2)
        {
            counterF = 15;
            counterE = 15;
            Entity.unlock(8);
            Entity.unlock(7);
            Entity.unlock(9);
            Entity.refresh();
        }
        // Skips the amount short on both branches above.
        i += 2;
        for(int k = 0; k < 5; k++)
        {
            for(int l = 0; l < 6; l++)
            {
                g_chargeLevels[k][l] = readShort(mapBytes, i);
                i += 2;
            }

        }

        // Without a player the last two shorts are left unread.
        if(player == null)
        {
            return;
        } else
        {
            // Stored in whole units and shifted back to 14-bit fixed point.
            player.attrs[16] = readShort(mapBytes, i) << 14;
            i += 2;
            // When flagBytes[5] is 2, attrs[20] is forced to 99 regardless of the save.
            if(flagBytes[5] != 2)
                player.attrs[20] = readShort(mapBytes, i);
            else
                player.attrs[20] = 99;
            return;
        }
    }

    private static void saveSettings(boolean flag) {
        if(flag || mapBytes == null)
            mapBytes = new byte[131];
        int i = 0;
        for(int j = 0; j < killFlags.length; j++)
            i = writeShort(mapBytes, i, (short)killFlags[j]);

        mapBytes[i++] = (byte)counterF;
        mapBytes[i++] = (byte)counterE;
        mapBytes[i++] = (byte)counterG;
        mapBytes[i++] = (byte)Entity.stage;
        mapBytes[i++] = (byte)Entity.area;
        i = writeShort(mapBytes, i, (short)Entity.amount);
        for(int k = 0; k < 5; k++)
        {
            for(int l = 0; l < 6; l++)
                i = writeShort(mapBytes, i, g_chargeLevels[k][l]);

        }

        // Without a player the last four bytes keep whatever the buffer already held.
        if(player != null)
        {
            i = writeShort(mapBytes, i, (short)(player.attrs[16] >> 14));
            writeShort(mapBytes, i, (short)player.attrs[20]);
        }
    }

    static boolean hasTarget()
    {
        if(player.attrs[14] > 0)
            return true;
        else
            return false;
    }

    private static void resetFlags()
    {
        changed = false;
        imageLoaded = false;
    }

    // offsets a frame index by the current facing
    private static int adjustByVersion(int i)
    {
        // Facing codes without a case leave the index unchanged.
        switch(Entity.facing)
        {
        case 4112:
            i += 3;
            break;

        case 16388:
            i++;
            break;

        case 1032:
            i += 2;
            break;
        }
        return i;
    }

    static void useItem(Entity entity, int i)
    {
        // Java masks shift distances to five bits, so only i in 0..4 (or i+32k) pass. Also refused
        // during a running action and unless attrs[15] exceeds 163840, which is 10 << 14.
        if((0x1f & 1 << i) == 0 || changed || imageLoaded || entity.attrs[15] <= 163840)
            return;
        actionState = 1;
        switch(i)
        {
        case 0:
            Entity.playAnimation(11, 0, entity);
            Entity target = entity;
            Sprite2 sprite2 = widgets[25];
            int k = 0;
            int l = 0;
            sprite2.setSprite(sprites[(int)imageBuffer[k]]);
            int i1 = adjustByVersion(4);
            sprite2.x = target.sprite.x;
            sprite2.y = target.sprite.y;
            sprite2.setFrame(i1);
            toScreen(sprite2, 0, true, null);
            break;

        case 1:
        case 4:
        default:
            break;

        case 2:
            Entity.playAnimation(11, 0, entity);
            break;

        case 3:
            Entity.playAnimation(11, 0, entity);
            imageAlpha = -1;
            break;
        }
        // Saved so clearSelection and finishAction can put attrs[14] back afterwards.
        imageHeight = entity.attrs[14];
        triggerEffect(20);
    }

    static int offsetByMode(int i, int j, int k)
    {
        switch(j)
        {
        case 0:
            switch(k)
            {
            case 0:
                i += 118;
                break;

            case 1:
                i += 122;
                break;
            }
            break;

        case 1:
        default:
            break;

        case 2:
            switch(k)
            {
            case 0:
                i += 118;
                break;

            case 1:
                i += 122;
                break;
            }
            break;

        // Net effect is +110 for k=0 and +114 for k=1. Any other k subtracts 146.
        case 3:
            switch(k)
            {
            case 0:
                i += 256;
                break;

            case 1:
                i += 260;
                break;
            }
            i -= 146;
            break;
        }
        return i;
    }

    static void clearSelection(Entity entity)
    {
        entity.attrs[14] = imageHeight;
        actionState = 0;
    }

    static void handleTouch(Entity entity, int i, int j)
    {
        switch(i)
        {
        case 2:
            resetCursor();
            break;

        case 0:
            int k = j;
            widgets[25].rewind();
            widgets[25].x = player.sprite.x;
            widgets[25].y = player.sprite.y;
            toScreen(widgets[25], 0, true, null);
            switch(k)
            {
            case 0:
                if(widgets[25].isFinished())
                {
                    int l = adjustByVersion(8);
                    widgets[25].setFrame(l);
                }
                break;
            }
            resetCursor();
            break;

        case 3:
            Entity entity1 = entity;
            // Whole units of attrs[14], divided by 3 with integer division.
            imageFlags = (entity.attrs[14] >> 14) / 3;
            // An effect spawns only when imageAlpha has fallen more than 6 behind. useItem sets it
            // to -1 so the first pass fires.
            if(imageAlpha < imageFlags - 6)
            {
                Entity.spawnEffect(entity1, 6);
                imageAlpha = imageFlags;
            }
            resetCursor();
            break;
        }
        switch(j)
        {
        case 0:
            if(entity.sprite.isFinished())
                Entity.setAction(1, entity);
            break;
        }
        // The action ends when bit 0x40 of cursorX4 is clear or attrs[14] has reached attrs[15].
        if((cursorX4 & 0x40) == 0 || player.attrs[14] == player.attrs[15])
        {
            changed = true;
            actionState = 0;
            Entity.changeState(0, entity);
            switch(i)
            {
            case 3:
                Entity entity2 = entity;
                int i1 = entity.attrs[14] >> 14;
                int j1 = getSlotBonus(3);
                int k1 = 3;
                if(j1 > 0)
                {
                    // The divisor shrinks by half the slot bonus but never goes below 1: bonus 2
                    // gives 2, bonus 4 or more gives 1.
                    k1 = 3 - (j1 >> 1);
                    if(k1 < 1)
                        k1 = 1;
                }
                imageFlags = i1 / k1;
                Entity.changeState(18, entity2);
                break;
            }
        }
        if(mode == 2 && (canMoveEntity(entity, Entity.exitX, Entity.exitY, Entity.exitWidth, Entity.exitHeight, Entity.exitTarget)))
        {
            clearSelection(entity);
            Entity.leaveArea(entity, 0);
        }
    }

    static void handleRelease(Entity entity, int i, int j)
    {
        if(!changed)
            return;
        if(!hasTarget())
        {
            resetFlags();
            imageSprite = null;
            Entity.endAction(entity.sprite);
            return;
        }
        actionState = 0;
        resetCursor();
        int i1 = 0xf79e & cursorX4;
        int obj = Entity.directionForKeys(i1);
        switch(i)
        {
        case 0:
            int k = j;
            switch(k)
            {
            case 0:
                Entity entity1 = entity;
                if(imageLoaded || obj != 0)
                {
                    if(imageLoaded)
                        resetTo(Entity.facing);
                    else
                        resetTo(obj);
                    imageLoaded = false;
                    Entity.changeState(18, entity1);
                }
                break;
            }
            break;

        case 2:
            int j1 = j;
            Entity entity2 = entity;
            if(j1 == 0)
            {
                if(imageSprite == null)
                {
                    imageSprite = Entity.findTarget(entity2, effectList, objectCount);
                    if(imageSprite != null)
                        touchTimer(defaultFlags);
                } else
                if(Entity.isInReach(entity2, imageSprite))
                {
                    int k1 = animTable[Entity.stage][6][7];
                    int l1 = getSlotBonus(2);
                    if(l1 > 0)
                    {
                        // Each bonus point cuts the wait by a tenth, with integer division: 50
                        // with bonus 3 becomes 35.
                        int i2 = k1 * l1 / 10;
                        k1 -= i2;
                    }
                    int l = getElapsed(defaultFlags);
                    // The target is triggered only after the wait has passed while it stays in
                    // reach. Leaving reach drops it.
                    if(l > k1)
                    {
                        Entity.triggerAction(16, imageSprite);
                        imageSprite = null;
                    }
                } else
                {
                    imageSprite = null;
                }
            }
            break;
        }
        if(mode == 2 && (canMoveEntity(entity, Entity.exitX, Entity.exitY, Entity.exitWidth, Entity.exitHeight, Entity.exitTarget)))
        {
            resetFlags();
            imageSprite = null;
            Entity.endAction(entity.sprite);
        }
    }

    static int offsetByType(int i, int j, int k)
    {
        switch(j)
        {
        case 1:
        default:
            break;

        case 0:
            i += 110;
            break;

        case 2:
            i += 110;
            break;

        case 3:
            switch(k)
            {
            case 0:
                i += 256;
                break;

            case 1:
                i += 260;
                break;
            }
            i -= 146;
            break;
        }
        return i;
    }

    static void handleDrag(Entity entity, int i, int j)
    {
        resetCursor();
        int k;
        switch(i)
        {
        case 3:
            Entity entity1 = entity;
            k = entity.attrs[14] >> 14;
            if(hasTarget())
            {
                // Each step uses up one of imageFlags while the whole-unit value is below three
                // times the remainder. An effect shows every third step.
                if(k < imageFlags * 3)
                {
                    if(imageFlags % 3 == 0)
                        Entity.spawnEffect(entity1, 6);
                    Entity.hitTargets(entity1, effectList, objectCount, 6);
                    imageFlags--;
                    touchTimer(defaultFlags);
                }
            } else
            {
                resetFlags();
                imageSprite = null;
                Entity.changeState(0, entity1);
            }
            break;

        case 0:
            int l = j;
            Entity entity2 = entity;
            if(hasTarget())
            {
                k = 0;
                if(mode == 0)
                {
                    if(Entity.canDash(entity2))
                    {
                        Entity.dash(entity2, Entity.facing, 96, 64);
                        k = 1;
                        imageLoaded = true;
                    }
                } else
                if(Entity.canJump(entity2))
                {
                    Entity.jump(entity2, 96, 64);
                    k = 1;
                    imageLoaded = true;
                    triggerEffect(15);
                }
                // Targets are hit only when neither a dash nor a jump started.
                if(k == 0)
                {
                    Entity.hitTargets(entity2, effectList, objectCount, 6);
                    if(Entity.hitLanded && l == 0)
                    {
                        Entity.changeState(0, entity2);
                        break;
                    }
                    if(l != 0)
                    {
                        resetTo(l);
                        Entity.endAction(entity2.sprite);
                    }
                }
            } else
            {
                resetFlags();
                imageSprite = null;
                Entity.changeState(3, entity2);
            }
            break;
        }
        if(mode == 2 && !imageLoaded && (canMoveEntity(entity, Entity.exitX, Entity.exitY, Entity.exitWidth, Entity.exitHeight, Entity.exitTarget)))
        {
            finishAction(entity);
            Entity.leaveArea(entity, 0);
        }
    }

    static void drawEntity(Graphics g, Entity entity, int i)
    {
        switch(i)
        {
        case 0:
            Entity entity1 = entity;
            Graphics g1 = g;
            widgets[10].x = entity1.sprite.x;
            widgets[10].y = entity1.sprite.y;
            widgets[10].paint(g1);
            break;
        }
    }

    static int offsetByDirection(int i, int j, int k, int l)
    {
        // Unhandled l returns i unchanged. Handled cases build the result from j, not i.
        int order = i;
        switch(l)
        {
        case 1:
        default:
            break;

        case 0:
            int i1 = j;
            int j1 = i;
            int k1 = k;
            switch(k1)
            {
            case 0:
                j1 = i1 + 114;
                break;

            case 1:
            default:
                break;

            case 2:
                j1 = i1 + 110;
                break;
            }
            order = j1;
            break;

        case 2:
            int l1 = j;
            int i2 = i;
            int j2 = k;
            switch(j2)
            {
            case 0:
                i2 = l1 + 126;
                break;

            case 1:
            default:
                break;
            }
            order = i2;
            break;

        case 3:
            int k2 = j;
            int l2 = i;
            int i3 = k;
            switch(i3)
            {
            case 0:
                l2 = k2 + 260;
                break;

            case 1:
            default:
                break;
            }
            order = l2;
            break;
        }
        return order;
    }

    private static void resetTo(int i)
    {
        Entity.stop();
        Entity.setDirection(i);
        Entity.setSpeed(0x280000);
    }

    static void finishAction(Entity entity)
    {
        resetFlags();
        imageSprite = null;
        // Must run before attrs[14] is restored, because it subtracts the current attrs[14].
        entity.attrs[15] -= entity.attrs[14];
        entity.attrs[14] = imageHeight;
        actionState = 0;
    }

    static int getFrameValue(int i, int j)
    {
        // clipY holds a start index into clipX. Masking reads both as unsigned 0..65535.
        int k = clipY[i] & 0xffff;
        return clipX[k + j] & 0xffff;
    }

    static int getFrameValueSigned(int i, int j)
    {
        int k = clipY[i] & 0xffff;
        // Same lookup, but the result keeps its sign, -32768..32767.
        return clipX[k + j];
    }

    private static short getMapCell(int row, int col) {
        return animFrames2[row][col];
    }

    private static void shiftCounters() {
        // Order matters: the old value in slot 9 is copied before it is cleared.
        chargeState[10] = chargeState[9];
        chargeState[9] = 0;
    }

    // Getting off in the zoomed view (state 7, sub 4): the view goes back to plain play at once,
    // as when the way back up ends (mode 0, the camera on the player).
    private static void cancelAction() {
        chargeState[3] = 0;
        shiftCounters();
        mode = 0;
        chargePhase = 0;
        pushScreen(screenState, 0);
        Entity.setControlFlags(16388);
        Entity.attachCamera(0, player);
        resetScroll();
    }
    private static int[] shakeOffsets = new int[3];
    private static int counter;
    private static int dirtyFlag = 0;
    private static int animTick2 = 0;
    private static byte[] entryData;
    private static int bgOffset;
    private static Sprite[] bgLayers;
    private static int activeCount2;
    private static int entryCount;

  // chargeState values shifted left by 14 are fixed point
  static void beginTransition(int kind, int variant, int left, int top, int width, int height) {
      // Setting this makes drawPerspective run even when subState is not 4. Nothing else changes
      // while chargeState[10] is non-zero.
      chargeState[9] = 1;
      if(chargeState[10] == 0) {
         chargeState[11] = kind;
         if(kind == 0) {
            chargeState[1] = top;
            chargeState[2] = height;
            if(variant == 0) {
               computeAnchor(kind, 3, top, height, false);
               short animOffset = animIds[Entity.currentIndex][1];
               int anchorY = (chargeState[0] >> 14) + animOffset - 216;
               // For variant 0 the height is recomputed so the effect reaches from top down to 432
               // screen pixels below the anchor.
               chargeState[2] = 432 - (top - anchorY);
            }

            chargeState[5] = 1638400 + 3768320 * 217 / '\u03e8';
            // 819200 is 50 << 14, a zoom of 50 percent.
            chargeState[3] = 819200;
            chargeState[6] = chargeState[5];
         } else if(kind == 1) {
            chargeState[1] = top;
            chargeState[2] = height;
            chargeState[3] = 1638400;
            setViewport(left, top, width, height);
         }

      }
   }

  static void applyState(int newMode, int baseY, int[] record) {
      // This runs before chargeState[11] is updated, using the record's kind directly.
      computeAnchor(record[4], newMode, record[12], record[14], true);
      chargeState[11] = record[4];
      if(record[4] == 0) {
         chargeState[8] = cameraX2;
         chargeState[1] = record[12];
         // mode still holds the previous value here; it is only replaced after
         // Entity.onStateChange.
         if(mode == 0) {
            chargeState[2] = record[14];
            if(record[5] == 0) {
               // The height runs from the record's top to 432 pixels below the camera's top.
               chargeState[2] = 432 - (record[12] - (cameraY >> 14));
            }
         }

         updatePlayerSprites();
         drawLayers(backGraphics, mapLayers, sprites, 0, cameraX2 >> 14, chargeState[1], 0, 0, 480, 216);
         chargeState[5] = 1638400 + 3768320 * 217 / 1000;
         if(newMode == 1) {
            chargeState[3] = 1638400;
            chargeState[6] = 1638400;
         } else {
            chargeState[3] = 819200;
            chargeState[6] = chargeState[5];
         }

         int scale = chargeState[5] >> 14;
         // Spreads the part of the scale above 100 over 434 steps. With scale 149 each step is (49
         // << 14) / 434.
         chargeState[7] = (scale - 100 << 14) / 434;
         chargePhase = 0;
         chargeState[4] = record[5];
      } else if(newMode == 3) {
         setCameraMode(4);
         chargePhase = 2;
      } else {
         setViewport(record[11], record[12], record[13], record[14]);
         int targetY = toScreenY(getTileY(baseY + record[3]) + 1);
         int offset = Entity.verticalOffset(0) >> 14;
         scrollCameraTo((player.sprite.x >> 14) + 1, targetY - offset, 300);
         chargePhase = 3;
         chargeState[1] = record[12];
         chargeState[3] = 0;
         chargeState[2] = record[14];
      }

      Entity.onStateChange();
      mode = newMode;
      pushScreen(screenState, 4);
   }

    private static void computeAnchor(int kind, int anchorType, int top, int height, boolean animate) {
      if(kind == 0) {
         if(anchorType == 1) {
            int column = getTileX(player.sprite.x >> 14);
            int row;
            // step up from the player's row until checkTile matches
            for(row = getTileY(player.sprite.y >> 14); row >= 0 && !isSolidAt(column, row, 1690); row--) {
            }

            int rowY = toScreenY(row);
            int offset = player.params[9] << 4;
            // Anchor Y is kept in 14-bit fixed point, as are the other chargeState positions.
            chargeState[0] = rowY + offset << 14;
            if(animate) {
               Entity.setAnimation(player, 0, -1);
               return;
            }
         } else {
            int size = player.params[7] << 4;
            int half = size >> 1;
            chargeState[0] = top + half + 1 << 14;
            if(animate) {
               Entity.setAnimation(player, 13, -1);
               return;
            }
         }
      } else {
         if(anchorType == 1) {
            chargeState[0] = top + height << 14;
            return;
         }

         int offset = player.params[9] << 4;
         chargeState[0] = top + height + offset << 14;
         if(animate) {
            Entity.setAnimation(player, 0, -1);
         }
      }

   }

  static void reset() {
      mode = 2;
      Entity.stateIndex = 0;
      setCameraMode(4);
      pushScreen(screenState, 0);
   }

    private static boolean drawPerspective(Graphics g) {
      // Returns false only when subState is not 4 and no transition has been started by
      // beginTransition; every other path returns true.
      if(subState != 4 && chargeState[9] != 1) {
         return false;
      }

      if(chargeState[11] != 0) {
         int zoom = chargeState[3] >> 14;
         int camX = cameraX2 >> 14;
         int camY = cameraY >> 14;
         int srcX = chargeState[12];
         int width = chargeState[13];
         // Scene parts left and right of the warped window are drawn normally, clipped to the
         // window's vertical extent. They are skipped when the camera already cuts into that side,
         // and the source window is trimmed instead.
         if(camX > chargeState[15]) {
            srcX += camX - chargeState[15];
            width -= camX - chargeState[15];
         } else {
            if(camY < chargeState[1]) {
               g.setClip(0, 0, 240, chargeState[1] + chargeState[2] - camY);
            } else {
               g.setClip(0, 0, chargeState[15] - camX, chargeState[1] + chargeState[2] - camY);
            }

            drawMapLayers(g, camX, camY, 0, 0);
         }

         if(camX + 240 < chargeState[15] + chargeState[16]) {
            width -= chargeState[15] + chargeState[16] - (camX + 240);
         } else {
            if(camY < chargeState[1]) {
               g.setClip(0, 0, 240, chargeState[1] + chargeState[2] - camY);
            } else {
               int right = chargeState[15] + chargeState[16];
               g.setClip(right - camX, 0, camX + 240 - right, chargeState[1] + chargeState[2] - camY);
            }

            drawMapLayers(g, camX, camY, 0, 0);
         }

         g.setClip(0, 0, 240, 432);
         int topWidth = width;
         // At zoom 100 the bottom edge is half the top width. Each band is drawn from the bottom
         // up, narrowing toward the top.
         int bottomWidth = width - zoom * (topWidth >> 1) / 100;
         int drawX = chargeState[15] + (srcX - chargeState[12]) - camX;
         int drawY = chargeState[1] - (cameraY >> 14) + chargeState[2];
         int rows = chargeState[2];
         int widthStep = 0;
         int shiftStep = 0;
         if(rows > 0) {
            widthStep = (bottomWidth - topWidth << 14) / rows;
            shiftStep = (bottomWidth - topWidth >> 1 << 14) / rows;
         }

         int rowWidth = topWidth << 14;
         int rowShift = 0;
         int widthDelta = -widthStep;
         int shiftDelta = -shiftStep;
         // work upwards from the bottom of the captured area, 16 rows at a time
         for(int srcY = chargeState[14] - 16; srcY >= 0; srcY -= 16) {
            if(srcY < 0) {
               srcY = 0;
            }

            backBuffer.getRGB(lineBuffer, 0, 480, 0, srcY, 480, 16);
            int bandHeight = 16;
            if(srcY + 16 > chargeState[14]) {
               bandHeight = chargeState[14] - srcY;
            }

            int bandRows = bandHeight;
            if(bandHeight > 0) {
               int nextShift = rowShift - shiftDelta * bandRows;
               int nextWidth = rowWidth - widthDelta * bandRows;

               for(int x = 0; x < topWidth; x++) {
                  int widthAcc = nextWidth;
                  int scaledWidth = nextWidth >> 14;
                  int shiftAcc = nextShift;
                  int shift = nextShift >> 14;

                  for(int y = 0; y < bandRows; y++) {
                     int rowStart = y * bandHeight / bandRows * 480;
                     int column = x + shift;
                     int src = rowStart + column * topWidth / scaledWidth + srcX;
                     if(src >= 0 && src < lineBuffer.length) {
                        outputRow[y * topWidth + x] = lineBuffer[src];
                     } else {
                        // Pixels that fall outside the captured line buffer are drawn as opaque
                        // black (0xFF000000).
                        outputRow[y * topWidth + x] = -16777216;
                     }

                     scaledWidth = (widthAcc += widthDelta) >> 14;
                     shift = (shiftAcc += shiftDelta) >> 14;
                  }
               }

               drawY -= bandRows;

               try {
                  g.drawRGB(outputRow, 0, topWidth, drawX, drawY, topWidth, bandRows, false);
               } catch(Exception ex) {
               }

               rowShift = nextShift;
               rowWidth = nextWidth;
            }

            if(drawY < 0) {
               return true;
            }
         }

         return true;
      }

      try {
         int screenY = chargeState[1] - (cameraY >> 14) << 14;
         // The back buffer only holds the area at the recorded camera X, so it is redrawn whenever
         // the camera has moved sideways.
         if(cameraX2 != chargeState[8]) {
            chargeState[8] = cameraX2;
            updatePlayerSprites();
            drawLayers(backGraphics, mapLayers, sprites, 0, cameraX2 >> 14, chargeState[1], 0, 0, 480, 216);
         }

         int zoom = chargeState[3] >> 14;
         int scale = chargeState[6] >> 14;
         int scaledWidth = scale * 240 / 100;
         int visibleRows = chargeState[2] * zoom / 100;
         int widthStep = 0;
         int shift = 0;
         // The strip widens from 240 to scaledWidth over visibleRows, and each row is shifted by
         // half the extra width to keep it centred. With scale 149, scaledWidth is 357 and the
         // margin is 58.
         int margin = scaledWidth - 240 >> 1;
         int shiftStep = 0;
         if(visibleRows > 0) {
            widthStep = (scaledWidth - 240 << 14) / visibleRows;
            shiftStep = (margin << 14) / visibleRows;
         }

         int rowWidth = 240 << 14;
         int remainder = 0;

         for(int srcY = 0; srcY < chargeState[2]; srcY += 16) {
            backBuffer.getRGB(lineBuffer, 0, 240, 0, srcY, 240, 16);
            int bandHeight = 16;
            if(srcY + 16 > chargeState[2]) {
               bandHeight = chargeState[2] - srcY;
            }

            // Output rows are band rows scaled by zoom percent, with the fraction carried in
            // 14-bit fixed point so rounding does not build up. At zoom 30 a 16-row band gives 4.8
            // rows: 4 are drawn and 0.8 is carried into the next band.
            int scaled = remainder + (bandHeight * zoom << 14) / 100;
            int outRows = scaled >> 14;
            remainder = scaled - (outRows << 14);
            if(outRows > 0) {
               rowWidth = renderStrip(lineBuffer, 240, bandHeight, outputRow, rowWidth, outRows, widthStep, shift, shiftStep);
               shift += shiftStep * outRows;
               g.drawRGB(outputRow, 0, rowWidth >> 14, 0, screenY >> 14, rowWidth >> 14, outRows, false);
               screenY += outRows << 14;
            }

            // 432 is the bottom of the screen, so remaining bands would not be visible.
            if(screenY >> 14 > 432) {
               return true;
            }
         }

         // When chargeState[4] is 1, the rest of the 216-row capture below the warped part is
         // drawn at the full scale.
         if(chargeState[4] == 1) {
            int fullWidth = scale * 240 / 100 << 14;

            for(int srcY = chargeState[2]; srcY < 216; srcY += 16) {
               int bandHeight = 16;
               if(srcY + 16 > 216) {
                  bandHeight = 216 - srcY;
               }

               backBuffer.getRGB(lineBuffer, 0, 240, 0, srcY, 240, bandHeight);
               int outRows = bandHeight * scale / 100;
               renderStrip(lineBuffer, 240, bandHeight, outputRow, fullWidth, outRows, 0, (fullWidth >> 14) - 240 >> 1 << 14, 0);
               g.drawRGB(outputRow, 0, fullWidth >> 14, 0, screenY >> 14, fullWidth >> 14, outRows, false);
               if((screenY += outRows << 14) >> 14 > 432) {
                  return true;
               }
            }
         }
      } catch(Exception ex) {
      }

      return true;
   }

    private static int computeProgress() {
      int zoom = chargeState[3] >> 14;
      int progress;
      if(chargeState[11] == 0) {
         // '2' is 50. For kind 0, zoom 50 gives 100 and zoom 100 gives 0. Other kinds pass zoom
         // straight through as the progress.
         progress = (100 - zoom) * 100 / '2';
      } else {
         progress = zoom;
      }

      return progress;
   }

    private static int renderStrip(int[] source, int sourceWidth, int sourceRows, int[] target, int rowWidth, int outRows, int widthStep, int shift, int shiftStep) {
      int columns = rowWidth + outRows * widthStep >> 14;
      int startWidth = rowWidth;
      int startShift = shift;

      for(int x = 0; x < columns; x++) {
         rowWidth = startWidth;
         int scaledWidth = startWidth >> 14;
         int shiftAcc = startShift;
         int offset = startShift >> 14;

         for(int y = 0; y < outRows; y++) {
            int rowStart = y * sourceRows / outRows * 240;
            int column = x + offset;
            int src = rowStart + column * 240 / scaledWidth;
            if(src >= 0 && src < source.length && column >= 0 && column < source.length) {
               target[y * columns + x] = source[src];
            } else {
               target[y * columns + x] = -16777216;
            }

            scaledWidth = (rowWidth += widthStep) >> 14;
            offset = (shiftAcc += shiftStep) >> 14;
         }
      }

      return rowWidth;
   }

    private static void setViewport(int left, int top, int width, int height) {
      chargeState[8] = cameraX2;
      int srcY = top;
      int srcX = left - ('\u01e0' - width >> 1);
      int drawWidth = '\u01e0';
      int drawHeight = height;
      // Only 216 rows fit in the back buffer, so taller rectangles keep their bottom 216 rows.
      if(height > 216) {
         drawHeight = 216;
         srcY = top + (height - 216);
      }

      int columns = mapLayers[0].length;
      int mapWidth = columns << 4;
      int destX = 0;
      if(srcX < 0) {
         destX = -srcX;
         backGraphics.setColor(0);
         backGraphics.fillRect(0, 0, -srcX, drawHeight);
         drawWidth = srcX + '\u01e0';
         srcX = 0;
      } else if(srcX + '\u01e0' > mapWidth) {
         destX = 0;
         backGraphics.setColor(0);
         backGraphics.fillRect(mapWidth - srcX, 0, srcX + '\u01e0' - mapWidth, drawHeight);
         drawWidth = '\u01e0' - (srcX + '\u01e0' - mapWidth);
      }

      updatePlayerSprites();
      drawLayers(backGraphics, mapLayers, sprites, 0, srcX, srcY, destX, 0, drawWidth, drawHeight);
      // These values are what drawPerspective reads for a non-zero chargeState[11]: source offset
      // and width in the capture, captured height, and the on-screen left and width.
      chargeState[12] = '\u01e0' - width >> 1;
      chargeState[13] = width > '\u01e0'?'\u01e0':width;
      chargeState[14] = drawHeight;
      chargeState[15] = left;
      chargeState[16] = width;
   }

  static void centerOn(Entity entity) {
      int progress;
      if(screenState == 7 && subState == 4 && chargePhase == 0) {
         progress = computeProgress();
      } else if(mode != 0 && mode != 1) {
         progress = 100;
      } else {
         progress = 0;
      }

      // progress is always 0 to 100: the transition progress during state 7 substate 4 phase 0,
      // 100 for modes other than 0 and 1, and 0 otherwise.
      decodeBitTree(entity.sprite, progress);
   }

    // Centres the view on the sprite; progress (0 to 100, how far the zoomed view has come)
    // moves the vertical centre from the sprite to the zoom's anchor row, chargeState[0].
    private static void decodeBitTree(Sprite2 s, int progress) {
        cameraX2 = s.x - (120 << 14);
        cameraY = s.y + (chargeState[0] - s.y) / 100 * progress - (216 << 14);
    }

  static void setObjectRecord(int index, int first, int second, int[] values) {
      if(index < spawnPoints.length) {
         spawnPoints[index][0] = (short)first;
         spawnPoints[index][1] = (short)second;
         int target = 2;
         int source = 0;

         // Values fill fields 2 onward, truncated to short. Field 6 is always set to -1
         // afterwards, so only four values survive. An index past the table is ignored.
         while(target < 2 + values.length) {
            spawnPoints[index][target] = (short)values[source];
            ++target;
            ++source;
         }

         spawnPoints[index][6] = -1;
      }

   }

  static int getRecordField(int index, int field) {
      return spawnPoints[index][field];
   }

  static void setRecordField(int index, int field, int value) {
      spawnPoints[index][field] = (short)value;
   }

  static void clearOverlay(int color) {
      backBuffer2.setColor(color);
      backBuffer2.fillRect(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
   }

    private static void drawOverlay(Graphics g) {
      g.setClip(0, 0, 240, 432);
      g.drawImage(backgroundImage, 0, 0, 0);
   }

    private static void resetOverlayClip() {
      backBuffer2.setClip(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
   }

    private static void releaseAll(Entity[] entities) {
      if(entities != null) {
         for(int i = 0; i < entities.length; ++i) {
            addActive(entities[i]);
         }
      }

   }

    private static void releaseActive() {
      releaseAll(boardSprites);
      releaseAll(effects);

      // Bullets and both enemy arrays are only listed when their flag param is 1. The player is
      // appended last.
      for(int i = 0; i < bullets.length; ++i) {
         if(bullets[i].params[6] == 1) {
            addActive(bullets[i]);
         }
      }

      for(int i = 0; i < enemies2.length; ++i) {
         if(enemies2[i].params[13] == 1) {
            addActive(enemies2[i]);
         }
      }

      for(int i = 0; i < enemies3.length; ++i) {
         if(enemies3[i].params[10] == 1) {
            addActive(enemies3[i]);
         }
      }

      addActive(player);
   }

    private static void addActive(Entity entity) {
      // Once activeObjects is full, further entities are dropped without notice.
      if(entity != null && activeCount2 < activeObjects.length) {
         activeObjects[activeCount2++] = entity;
      }

   }

    private static void clearActive() {
      // References are nulled so released entities are not kept reachable by the array.
      for(int i = 0; i < activeCount2; ++i) {
         activeObjects[i] = null;
      }

      activeCount2 = 0;
   }

    /**
     * Layout: byte 0 is the background count; each background is a 16-bit tile id and a count
     * byte, and the counts sum to entryCount. Each entry is then a type byte, a flags byte, two
     * extra bytes for types 2 and 3, and a 16-bit group count. Offsets are shorts, so they only
     * reach 32767.
     */
    private static void loadEntries(byte[] data) {
      if(data != null) {
         entryData = bgBuffer = data;
         short offset = 1;
         bgTileIds = new short[bgOffset = data[0]];
         bgRowBuffer = new byte[bgOffset];
         entryCount = 0;

         for(int i = 0; i < bgOffset; ++i) {
            bgTileIds[i] = readShort(entryData, offset);
            short countPos = (short)(offset + 2);
            offset = (short)(countPos + 1);
            bgRowBuffer[i] = entryData[countPos];
            entryCount += bgRowBuffer[i];
         }

         entryOffsets = new short[entryCount];
         entryLoaded = new boolean[entryCount];
         entryLengths = new short[entryCount];
         entryTimers = new int[entryCount];
         entryTypes = new byte[entryCount];
         entityFlags = new int[entryCount];
         entityIndex = new int[entryCount];
         entryPositions = new int[entryCount];
         entryCounters = new int[entryCount];
         entryStates = new int[entryCount];

         for(int i = 0; i < entryCount; ++i) {
            entryOffsets[i] = offset;
            short flagsPos = (short)(offset + 1);
            entryTypes[i] = entryData[offset];
            short cursor = (short)(flagsPos + 1);
            entityFlags[i] = entryData[flagsPos];
            if(entryTypes[i] == 2 || entryTypes[i] == 3) {
               cursor += 2;
            }

            short groupCount = readShort(entryData, cursor);
            offset = (short)(cursor + 2);

            // walk every command to find the entry's length; command 37 remaps its id through mapTable[1]
            for(int group = 0; group < groupCount; ++group) {
               short countPos = (short)(offset + 2);
               offset = (short)(countPos + 1);
               byte commandCount = entryData[countPos];

               for(int command = 0; command < commandCount; ++command) {
                  short opPos = offset;
                  offset++;
                  switch(entryData[opPos]) {
                  case 11:
                     offset += 4;
                     break;
                  case 12:
                     offset += 4;
                     break;
                  case 13:
                     offset += 5;
                     break;
                  case 21:
                     offset += 4;
                     break;
                  case 22:
                     offset += 2;
                     break;
                  case 23:
                     offset += 4;
                     break;
                  case 24:
                     offset += 4;
                     break;
                  case 31:
                     offset += 4;
                     break;
                  case 32:
                     offset += 2;
                     break;
                  case 34:
                     offset += 4;
                     break;
                  case 35:
                     offset += 6;
                     break;
                  case 36:
                     offset += 8;
                     break;
                  // The 16-bit id is replaced in place by its index in mapTable[1], so the same
                  // byte array must go through this method only once; a second pass would remap
                  // indices as if they were ids.
                  case 37: {
                     short value = readShort(data, offset);
                     writeShort(data, offset, (short)findIndex(mapTable[1], value));
                     offset += 2;
                     break;
                  }
                  case 38:
                     offset += 4;
                     break;
                  case 39:
                     offset += 6;
                     break;
                  case 41:
                     offset += 4;
                     break;
                  case 42:
                     ++offset;
                     break;
                  case 43:
                     offset += 4;
                     break;
                  case 44:
                     offset += 4;
                     break;
                  default:
                     break;
                  }
               }
            }

            entryLengths[i] = (short)(offset - entryOffsets[i]);
         }
      }

   }

    private static void loadEntry(int index, boolean enabled) {
      if(index < entryCount && index > -1) {
         resetEntry(index);
         entryLoaded[index] = true;
         // Skips the type and flags bytes. Types 2 and 3 then read their 16-bit extra field, and
         // the later += 2 skips the group count, so entryPositions points at the first group.
         int cursor = entryOffsets[index] + 2;
         switch(entryTypes[index]) {
         case 2: {
            short layerId = readShort(entryData, cursor);
            cursor += 2;
            int found;
            int slot = 0;

            while(true) {
               if(slot >= activeCount2) {
                  new StringBuffer().append("WARNING: ObjLayerId ").append(layerId)
                        .append(" isn't in m_objLayerList").toString();
                  found = -1;
                  break;
               }

               if(activeObjects[slot] != null && activeObjects[slot].layerId == layerId) {
                  found = slot;
                  break;
               }

               slot++;
            }

            entityIndex[index] = found;
            // Only entities of kind 1 or 3 get the entry index written into params[16]. A missing
            // layer id leaves entityIndex at -1.
            if(entityIndex[index] > -1) {
               Entity target = activeObjects[entityIndex[index]];
               if(target.kind != 1 && target.kind != 3) {
                  break;
               }

               target.params[16] = index;
            }
            break;
         }
         case 3: {
            short layerIndex = readShort(entryData, cursor);
            cursor += 2;
            // The slot number is taken before addActive, so it is the slot the new entity fills.
            entityIndex[index] = activeCount2;
            Entity created = new Entity(new Sprite2(bgLayers[layerIndex], 0, 0, null), -1, -1, null);
            addActive(created);
            break;
         }
         default:
            break;
         }

         cursor += 2;
         entryPositions[index] = cursor;
         if(enabled) {
            // Bit value 2 marks the entry as enabled; -3 clears only that bit.
            entityFlags[index] |= 2;
            return;
         }

         entityFlags[index] &= -3;
      }

   }

    private static void resetEntry(int index) {
      if(index < entryCount && index > -1) {
         entryLoaded[index] = false;
         entryCounters[index] = 0;
         entryStates[index] = 0;
         // -1 marks the entry as having no read position until loadEntry sets it.
         entryPositions[index] = -1;
         entryTimers[index] = 0;
      }

   }

    private static void resetAllEntries() {
      for(int i = 0; i < entryCount; ++i) {
         resetEntry(i);
      }

   }


    private static long savedTime;
    private static int[] scratch = new int[3];
    private static long pausedTime;
    private static boolean enabled = true;
    private static int speakerIcon;
    private static int[] slotValues = new int[8];
    private static Entity[] buttons;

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
                            if (activeObjects[entityIndex[idx]].sprite.sprite != Entity.spriteTable[0]) {
                                Entity.setExtraFrame(icon_num - Entity.spriteTable[0].subFrameCounts.length);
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
                                pushScreen(7, 1);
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
                        Sprite2 sprite = activeObjects[entityIndex[idx]].sprite;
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
                            Sprite2 sprite6 = activeObjects[entityIndex[idx]].sprite;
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
                            Sprite2 sprite6 = activeObjects[entityIndex[idx]].sprite;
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
                    Sprite2 sprite6 = activeObjects[entityIndex[idx]].sprite;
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

    /**
     * Index of the next command in currentScript.
     */
    private static int cursor2;
    private static int headerX;
    private static int headerW;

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
            pushScreen(2, 0);
        }
    }

    static private int loadStage;

    static private int frameCount2 = 0;

    static private int lastLoadedMap;

    /**
     * Written by command 5 for indexes below 37.
     */
    private static byte[] colorTable;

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
                        Sprite.charMap = readChunk( ppmId );
                        cursorY4 = ppmId;
                        break;

                    }
                    case 2:
                    {
                        int SamPos3 = cmd[1];
                        int Data3 = cmd[3];
                        loadSpriteAt(SamPos3, Data3, cmd[2], cmd[4], cmd[5], bulletTypes);
                        bulletTypes[Data3].setTextStyle(4);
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
                        // A sheet of -1 drops the widget, as a pack of -1 drops the sheet in op 3.
                        if (SamShouldor2 == -1)
                        {
                            widgets[SamSpriteID3] = null;
                        } else if ((v60 = cmd[5]) == -1)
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
                            SoundPlayer.play(readChunk(SamPos2), SamFreq, SamVolume);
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
                            pushScreen(speed, v13);
                        } else {
                            pushScreen(speed, 0);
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
                        setCurrentEntity((Entity) null);
                        resetScroll();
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
                            target.setPalette(row);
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
                                    r = runScript(v44, true);
                                    // Each script runs to completion here, step by step, before
                                    // the next one starts.
                                    while (!r) {
                                        r = runScriptStep();
                                    }
                                }
                            }
                            inputFlags = savedFlags;
                            // Play takes keys again: the lock set by the 18/16 wait's press ends here.
                            setInputLock(0);
                            int EvFlg = blockTicks;
                            if (EvFlg > 0) {
                                pushScreen(7, 1);
                            }
                            else {
                                pushScreen(7, 0);
                                // The pending map script starts only when blockTicks is not
                                // positive, and is cleared to -1 so it runs once.
                                if (lastLoadedMap > -1) {
                                    runScript(lastLoadedMap, true);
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
                                            int v20 = getOpTileSetIndex(5, 2);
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
                                            e6.setPalette(0);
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
                                            zLayer = (short)((data[(offset + 4)] & 0xFF) | (data[(offset + 4 + 1)] & 0xFF) << 8);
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
                                                            spriteGrid[layerSlot][slot].setAnimation(tileLayers[layerSlot][current_z][5]);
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
                                choiceCount = getElemX(6, 9);
                                choiceIndex2 = getElemX(6, 10);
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
                                    reloadSprites2();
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
   private static int listState;
   private static boolean fadeActive;
   private static long lastVibrateTime;
   private static int[] rowEnds;
   private static int[] lineWidths;
   private static byte[] cellKinds;
   private static int[] colEnds;
   private static int[] blockStarts;
   private static int[] blockWidths;
   private static int[] measuredWidths;
   private static byte[] blockIds2;
   private static byte[] blockAlign;

   private static void handleOptionsAction(int action) {
      switch(action) {
      case 0:
         // stopChannels(1) stops channel 0, the music channel.
         if(commandCount == 15) {
            try {
               if(SoundPlayer.isPlaying(0)) {
                  stopChannels(1);
               }
            } catch (Exception e) {
            }
         }

         popScreen();
         setInputLock(0);
         // Take the stored entry and step back through the ten-slot history.
         int previous = commandBuffer[commandWait] & 255;
         // Wraps from 0 back to 9, keeping the index in 0 to 9.
         if(commandWait > 0) {
            --commandWait;
         } else {
            commandWait = 9;
         }

         switch(screenState) {
         case 4:
            if(subState == 0) {
               loadScreen(0, true, previous);
            } else {
               loadScreen(subState, false, previous);
            }

            commandFlags = 0;
            colIndex = 0;
            itemIndex = 0;
            // Return the cursor to the first group's label.
            commandIndex = commandLabels[commandFlags];
            loaded = true;
            return;
         case 7:
            updateMusicState();
            closeMenu();
            break;
         default:
            break;
         }

         return;
      case 1:
         // Sound toggles are tried first, then the exit item. Any other item sets commandArg to 2.
         if(!toggleSoundMenu()) {
            if(isExitSelected()) {
               toggleVibration();
               return;
            }

            commandArg = 2;
         }
         break;
      default:
         break;
      }
   }

   private static void resetState() {
      // bestScores must hold at least 20 entries. Every cleared buffer is written back to its
      // record.
      for(int i = 0; i < 20; ++i) {
         bestScores[i] = 0;
      }

      mode = 0;
      nameBuffer = null;
      mapBytes = null;
      saveNameRecord();
      saveMapRecord();
      saveFlags(true);
      cursorMode = 0;
      dataBuffer = null;
      saveHeader();
      backupBuf = null;
      saveBackupRecord();
   }

   private static boolean toggleSoundMenu() {
      if(commandCount != 7 || commandIndex != 4) {
         if(commandCount == 15 && commandIndex == 4) {
            resourceEof = !resourceEof;
            // Label 75 when on, 76 when off.
            commandTable[commandCount][4] = (resourceEof?0:1) + 75;
            if(resourceEof) {
               triggerEffect(11);
            } else {
               stopChannels(0);
            }

            loaded = true;
            return true;
         } else {
            if(commandCount == 7 && commandIndex == 3 || commandCount == 15 && commandIndex == 3) {
               musicFlag = !musicFlag;
               // Label 77 when on, 78 when off.
               commandTable[commandCount][3] = (musicFlag?0:1) + 77;
               if(musicFlag) {
                  if(commandCount == 15) {
                     playClip(9, 1);
                  } else {
                     playClip(5, 1);
                  }
               } else {
                  SoundPlayer.stopAll();
               }

               try {
                  // Blocks the calling thread for half a second after switching music.
                  Thread.sleep(500L);
               } catch (Exception e) {
                  ;
               }

               loaded = true;
               return true;
            }

            return false;
         }
      } else {
         resourceEof = !resourceEof;
         commandTable[commandCount][4] = (resourceEof?0:1) + 75;
         if(resourceEof) {
            triggerEffect(11);
         } else {
            stopChannels(0);
         }

         loaded = true;
         return true;
      }
   }

   private static boolean isExitSelected() {
      if(commandCount == 7 && commandIndex == 5 || commandCount == 15 && commandIndex == 5) {
         return true;
      } else {
         return false;
      }
   }

   private static void toggleVibration() {
      netReady = !netReady;
      // Label 18 when on, 19 when off. saveHeader below stores the new setting.
      commandTable[commandCount][commandIndex] = (netReady?0:1) + 18;
      if(netReady) {
         vibrateBriefly();
      } else if(netReady) {
         Display.getDisplay(GameMenu.midlet).vibrate(0);
      }

      saveHeader();
      loaded = true;
   }

   private static boolean isInSpecialScreen() {
      for(int i = 0; i < actionLevels.length; ++i) {
         if(commandCount == actionLevels[i]) {
            return true;
         }
      }

      return false;
   }

   static void loadSpawPack(String name) {
      closeSoundPack();

      try {
         Class owner = name.getClass();
         // A name starting with "/" is joined to "/SPAW" and any other name to "/SPAW/", so "/a"
         // and "a" both open "/SPAW/a".
         dataStream = owner.getResourceAsStream(name.indexOf("/") == 0
               ? new StringBuffer().append("/SPAW").append(name).toString()
               : new StringBuffer().append("/SPAW/").append(name).toString());
         // Header: compression flag, chunk count, then little-endian chunk offsets.
         compressed = dataStream.read() == 1;
         // One byte, so at most 255 offsets. On an empty stream read() returns -1, the array
         // allocation throws, and readChunk then rejects every index.
         chunkCount = dataStream.read();
         chunkOffsets = new int[chunkCount];

         for(int i = 0; i < chunkCount; ++i) {
            // Little-endian: bytes 0x10 0x27 0x00 0x00 give 10000.
            chunkOffsets[i] = dataStream.read() & 255;
            chunkOffsets[i] |= (dataStream.read() & 255) << 8;
            chunkOffsets[i] |= (dataStream.read() & 255) << 16;
            chunkOffsets[i] |= (dataStream.read() & 255) << 24;
         }

         chunkCursor = 0;
      } catch (Exception e) {
      }

      System.gc();
   }

   static byte[] readChunk(int index) {
      byte[] data = null;
      // The last offset marks the end of the data, so chunkCount offsets describe chunkCount - 1
      // chunks.
      if(index >= 0 && index < chunkCount - 1) {
         int size = chunkOffsets[index + 1] - chunkOffsets[index];
         if(size == 0) {
            return null;
         }

         try {
            // The stream only moves forward, so earlier chunks can no longer be read.
            if(index < chunkCursor) {
               return null;
            }

            // Offsets count from the stream position just after the header: the first read skips
            // chunkOffsets[index] - chunkOffsets[0] bytes.
            int gap = chunkOffsets[index] - chunkOffsets[chunkCursor];
            if(gap > 0) {
               dataStream.skip((long)gap);
            }

            data = new byte[size];
            new DataInputStream(dataStream).readFully(data);
            chunkCursor = index + 1;
            // Take the decompressed bytes from the shared GameCanvas output and clear the field so
            // it stops holding them.
            if(compressed) {
               GameCanvas.decompress(data);
               data = GameCanvas.output;
               GameCanvas.output = null;
            }
         } catch (Exception e) {
            data = null;
         }

         System.gc();
         return data;
      }

      return null;
   }

   static void closeSoundPack() {
      if(dataStream != null) {
         try {
            dataStream.close();
            dataStream = null;
         } catch (Exception e) {
            ;
         }
      }

      chunkOffsets = null;
      chunkCount = 0;
   }

   private static byte[] loadRecord(int recordId) {
      RecordStore store = null;
      byte[] data = null;

      try {
         // Creates store "a" if missing. A missing record id throws, and null is returned. The
         // store is closed either way.
         store = RecordStore.openRecordStore("a", true);
         data = store.getRecord(recordId);
      } catch (Exception e) {
      } finally {
         if(store != null) {
            try {
               store.closeRecordStore();
            } catch (Exception e) {
               ;
            }
         }
      }

      return data;
   }

   private static void initSoundTables() {
      try {
         SoundPlayer.init(37);
         SoundPlayer.setMasterVolume(100);
         GameCanvas.pages = new byte[3][];
         GameCanvas.pages[0] = "audio/x-wav".getBytes();
         GameCanvas.pages[1] = "audio/midi".getBytes();
         GameCanvas.pages[2] = "audio/mpeg".getBytes();
      } catch (Exception e) {
         ;
      }

      // Allocates 37 entries to match SoundPlayer.init(37). Ids index these tables directly.
      alphaTable = new byte[37];

      for(int i = 0; i < 37; ++i) {
         alphaTable[i] = -1;
      }

      channelTimes = new long[3];

      for(int i = 0; i < 3; ++i) {
         channelTimes[i] = -1L;
      }

      colorTable = new byte[37];
   }

   /**
    * 1 or 2 stops the music channel 0. Any other value stops both effect channels.
    */
   private static void stopChannels(int channel) {
      if(channel == 1 || channel == 2) {
         SoundPlayer.stop(0);
      } else {
         SoundPlayer.stop(1);
         SoundPlayer.stop(2);
      }
   }

   private static void updateMusicState() {
      if(musicFlag) {
         SoundPlayer.resume(0);
      }

      // States 1, 2 and 3 become the pending states 5 and 6. The second switch in updateAudio
      // applies them once channel 0 reports playing again.
      if(fadeState >= 0) {
         if(fadeState == 1) {
            fadeState = 5;
         } else if(fadeState == 2 || fadeState == 3) {
            fadeState = 6;
         }
      }

   }

   static void triggerEffect(int effectId) {
      // Effects play only while resourceEof is set and the id's alphaTable entry is 0.
      // initSoundTables sets every entry to -1.
      if(resourceEof && alphaTable[effectId] == 0) {
         boolean musicPlaying = false;
         if(hasPlatformFlag(0)) {
            try {
               musicPlaying = SoundPlayer.isPlaying(0);
            } catch (Exception e) {
               ;
            }
         }

         if(!musicPlaying) {
            int priority = colorTable[effectId] & 255;
            int channel = -1;

            try {
               // A channel time of -1 means free. Platform flag 127 restricts effects to channel
               // 1.
               if(channelTimes[1] == -1L) {
                  channel = 1;
               } else if(!hasPlatformFlag(127) && channelTimes[2] == -1L) {
                  channel = 2;
               } else {
                  // Both channels are busy: take one over only for an effect of at least equal priority.
                  int firstId = SoundPlayer.getSoundId(1);
                  int firstPriority = colorTable[firstId] & 255;
                  int secondId = SoundPlayer.getSoundId(2);
                  int secondPriority = colorTable[secondId] & 255;
                  // Example: with priority 5 on channel 1 and 3 on channel 2, a new effect of
                  // priority 5 takes channel 1 and one of priority 4 takes channel 2.
                  if(priority >= firstPriority && firstPriority >= secondPriority) {
                     channel = 1;
                  } else if(!hasPlatformFlag(127) && priority >= secondPriority) {
                     channel = 2;
                  }
               }
            } catch (Exception e) {
               ;
            }

            if(hasPlatformFlag(2)) {
               int freeMemory = (int)Runtime.getRuntime().freeMemory();
               // Skips the effect when under 150000 bytes are free on platforms with flag 2.
               if(freeMemory < 150000) {
                  channel = -1;
               }
            }

            if(channel >= 0) {
               // -2 marks the channel busy until updateAudio sees playback end.
               channelTimes[channel] = -2L;
               SoundPlayer.play(channel, effectId, 1, 100, priority);
            }
         }
      }

   }

   static void playClip(int clipId, int loops) {
      if(musicFlag) {
         boolean canPlay = true;
         if(hasPlatformFlag(2)) {
            int freeMemory = (int)Runtime.getRuntime().freeMemory();
            if(freeMemory < 150000) {
               canPlay = false;
            }
         }

         if(canPlay) {
            SoundPlayer.play(0, clipId, loops, 100, colorTable[clipId] & 255);
         }
      }

   }

   private static void updateAudio() {
      // Checks free memory at most every 2000 ms, and at once while frameTime2 is negative.
      // lastMemCheck moves only when memory was actually freed.
      if(hasPlatformFlag(107) && (musicFlag || resourceEof) && (frameTime2 < 0L || frameTime2 - lastMemCheck > 2000L)) {
         int freeMemory = (int)Runtime.getRuntime().freeMemory();
         if(freeMemory < 150000) {
            freeSoundMemory();
            lastMemCheck = frameTime2;
         }
      }

      if(screenState == 7 && musicFlag && chunkHeader != null && (!hasPlatformFlag(2) || !fadeActive)) {
         int musicId = chunkHeader[4] & 255;
         if(musicId >= 0) {
            try {
               int currentId = SoundPlayer.getSoundId(0);
               boolean playing = SoundPlayer.isPlaying(0);
               int listValue = listState;
               // Playback has stopped, so go back to state 0. The exception is state 1 with this
               // track loaded, which case 1 must still see to run its timer and rand step.
               if(!playing && fadeState != 0 && (fadeState != 1 || currentId != musicId)) {
                  fadeState = 0;
               }

               switch(fadeState) {
               case 0:
                  if(fadeActive && !canReuseCacheSlot(netState, 45000)) {
                     if(playing && currentId == musicId) {
                        fadeState = 1;
                     }
                     break;
                  }

                  boolean canPlay = true;
                  if(hasPlatformFlag(107)) {
                     int freeMemory = (int)Runtime.getRuntime().freeMemory();
                     if(freeMemory < 150000) {
                        canPlay = false;
                     }
                  }

                  if(!playing && canPlay && !fadeActive) {
                     fadeState = 5;
                     SoundPlayer.play(0, musicId, 1, 100, colorTable[musicId] & 255);
                     fadeActive = true;
                  }

                  if(listValue > 0) {
                     canPlay = true;
                     if(hasPlatformFlag(107)) {
                        int freeMemory = (int)Runtime.getRuntime().freeMemory();
                        if(freeMemory < 150000) {
                           canPlay = false;
                        }
                     }

                     if(!playing && canPlay && !fadeActive) {
                        fadeState = 6;
                        SoundPlayer.play(0, musicId, 1, 100, colorTable[musicId] & 255);
                        fadeActive = true;
                     }
                  }
                  break;
               case 1:
                  if(fadeState == 1 && !playing) {
                     touchTimer(netState);
                     fadeState = 0;
                     nextRandom();
                  }
                  break;
               case 2:
                  if(listValue == 0) {
                     fadeState = 3;
                     touchTimer(netState);
                  }
                  break;
               case 3:
                  if(listValue == 0) {
                     if(canReuseCacheSlot(netState, 5000)) {
                        fadeState = 4;
                        // Fade level in 14-bit fixed point: 1146880 is 70 << 14, so the fade
                        // starts from 70 percent and reaches 0 after 1.4 seconds.
                        fadeTimer = 1146880;
                     }
                     break;
                  }

                  fadeState = 2;
                  break;
               case 4:
                  int elapsed = (int)frameTime;
                  // Fixed-point step of 819200 per second, which is 50 << 14, so the fade loses 50
                  // percent per second: a 100 ms frame removes 81920, or 5 percent. The int
                  // product overflows once elapsed exceeds about 2621 ms.
                  fadeTimer -= elapsed * 819200 / 1000;
                  // Drop the 14 fraction bits to get a whole percent for applyFade.
                  int volume = fadeTimer >> 14;
                  if(volume > 0) {
                     applyFade(musicId, 0, volume);
                     break;
                  }

                  applyFade(musicId, 0, 0);
                  fadeState = 1;
                  break;
               default:
                  break;
               }
            } catch (Exception e) {
               ;
            }
         }
      }

      SoundPlayer.update();
      int channel = 0;

      try {
         // Channel times: -2 means playing. With platform flag 127 a stopped channel keeps its
         // stop time and stays unusable for 500 ms. Otherwise it is freed at once.
         for(; channel < 3; ++channel) {
            if(channelTimes[channel] == -2L) {
               if(!SoundPlayer.isPlaying(channel)) {
                  if(hasPlatformFlag(127)) {
                     channelTimes[channel] = frameTime2;
                  } else {
                     channelTimes[channel] = -1L;
                  }
               }
            } else if(channelTimes[channel] >= 0L && frameTime2 - channelTimes[channel] > 500L) {
               channelTimes[channel] = -1L;
            }
         }
      } catch (Exception e) {
      }

      // Pending states are resolved only after playback has started, because applyFade does
      // nothing unless channel 0 is playing this id.
      if(screenState == 7 && musicFlag && chunkHeader != null && !hasPlatformFlag(0)) {
         int musicId = chunkHeader[4] & 255;
         switch(fadeState) {
         case 5:
            try {
               if(SoundPlayer.isPlaying(0)) {
                  applyFade(musicId, 0, 0);
                  fadeState = 1;
               }
            } catch (Exception e) {
               ;
            }
            break;
         case 6:
            try {
               if(SoundPlayer.isPlaying(0)) {
                  applyFade(musicId, 1, 0);
                  fadeState = 2;
               }
            } catch (Exception e) {
               ;
            }
            break;
         default:
            break;
         }
      }

   }

   private static void loadVolumeTable(byte[] data) {
      cellMask = new boolean[4][16];
      fadeOutFlags = new boolean[4][16];
      resourceNames = new byte[4][16];
      int pos = 0;

      // Entries: channel, kind, then sixteen values for that kind.
      while(pos < data.length) {
         int channel = data[pos++] & 255;
         int kind = data[pos++] & 255;
         if(kind == 0) {
            for(int i = 0; i < 16; ++i) {
               cellMask[channel][i] = (data[pos++] & 255) == 1;
            }
         } else if(kind == 1) {
            for(int i = 0; i < 16; ++i) {
               fadeOutFlags[channel][i] = (data[pos++] & 255) == 1;
            }
         } else if(kind == 2) {
            for(int i = 0; i < 16; ++i) {
               resourceNames[channel][i] = data[pos++];
            }
         }
      }

      fadeState = 0;
      fadeActive = false;
      netState = allocCacheSlot();
   }

   private static int scaleVolume(int channel, int track, int percent) {
      // The base is 0 to 255. A base of 200 at 70 percent gives 140.
      int base = resourceNames[channel][track] & 255;
      return base * percent / 100;
   }

   private static void applyFade(int musicId, int mode, int percent) {
      int currentId = SoundPlayer.getSoundId(0);
      boolean playing = SoundPlayer.isPlaying(0);
      // Only ids 0 to 2 pass the 7 mask, which keeps musicId inside the four-row volume tables.
      if(playing && currentId == musicId && (7 & 1 << musicId) != 0) {
         // Mode 0 pins tracks flagged in cellMask at 70 percent, and mode 1 does the same for
         // tracks flagged in fadeOutFlags. All other tracks follow percent.
         if(mode == 0) {
            for(int track = 0; track < 16; ++track) {
               int volume = scaleVolume(musicId, track, percent);
               if(cellMask[musicId][track]) {
                  volume = scaleVolume(musicId, track, 70);
               }

               SoundPlayer.setTrackVolume(0, track, volume);
            }
         } else {
            for(int track = 0; track < 16; ++track) {
               int volume = scaleVolume(musicId, track, percent);
               if(fadeOutFlags[musicId][track]) {
                  volume = scaleVolume(musicId, track, 70);
               }

               SoundPlayer.setTrackVolume(0, track, volume);
            }
         }
      }

   }

   static void vibrateBriefly() {
      long elapsed = System.currentTimeMillis() - lastVibrateTime;
      // At most one 800 ms vibration per second, and only while netReady is set.
      if(netReady && elapsed > 1000L) {
         Display.getDisplay(GameMenu.midlet).vibrate(800);
         lastVibrateTime = System.currentTimeMillis();
      }

   }

   private static void loadFrameTable(int slot, byte[] data) {
      int pos = 0;
      // Layout: a count, count ints holding each entry's end offset, then the text bytes. The byte
      // total is the last end offset.
      int count = readInt(data, 0);
      pos += 4;
      frameOffsets[slot] = new short[count];

      for(int i = 0; i < count; ++i) {
         // Stored as short and read back with & 0xffff, so offsets up to 65535 survive. A count of
         // 0 makes the allocation below throw.
         frameOffsets[slot][i] = (short)readInt(data, pos);
         pos += 4;
      }

      frameData2[slot] = new byte[frameOffsets[slot][count - 1]];

      for(int i = 0; i < frameData2[slot].length; ++i) {
         frameData2[slot][i] = data[pos++];
      }

   }

   private static void unloadFrameTable(int slot) {
      frameOffsets[slot] = null;
      frameData2[slot] = null;
      System.gc();
   }

   private static int getFrameValue2(int slot, int entry) {
      // An entry starts where the previous one ends, and entry 0 starts at 0. Returns -1 for a bad
      // slot or entry.
      return slot >= 0 && slot < 30 && frameData2[slot] != null && frameOffsets[slot] != null && entry >= 0 && entry < frameOffsets[slot].length?(entry == 0?0:frameOffsets[slot][entry - 1] & '\uffff'):-1;
   }

   private static int getFrameDelta(int slot, int entry, int start) {
      return slot >= 0 && slot < 30 && frameData2[slot] != null && frameOffsets[slot] != null && entry >= 0 && entry < frameOffsets[slot].length && start >= 0?(frameOffsets[slot][entry] & '\uffff') - start:-1;
   }

   private static void setTimeSlot(int index, int value) {
      // Only the first ten slots are stored. Larger indexes are ignored and negative ones throw.
      if(index < 10) {
         intArgs[index] = value;
      }

   }

   private static boolean drawTextBlock(Graphics graphics, Sprite[] fonts, Sprite icons, int textId, int entryId, int fontIndex, int x, int y, int width, int height, int block, int flags) {
      // Layout state is cached per text and entry pair and reset only when either changes.
      if(textId != cacheX || entryId != cacheY) {
         blockIndex = 0;
         cacheStart = 0;
         cacheX = textId;
         cacheY = entryId;
         cacheCol = (byte)fontIndex;
         cacheWidth = fonts[fontIndex].getLineSpacing();
         cacheRow = 0;
         argIndex = 0;
      }

      int start = getFrameValue2(textId, entryId);
      int length = getFrameDelta(textId, entryId, start);
      byte[] text = frameData2[textId];
      int left = x;
      Sprite.setGraphics(graphics);
      // Lines are laid out lazily up to the requested block. Earlier blocks come from the cache.
      if(block >= blockIndex) {
         int from = blockIndex == 0 ? start : rowEnds[blockStarts[blockIndex]] + 1;
         layoutLines(fonts, icons, text, from, blockIndex == 0 ? length : start + length - from, width, height, block);
      }

      // Vertical alignment unless flag 16 is set: bottom with flag 32, otherwise centred.
      if((flags & 16) == 0) {
         if((flags & 32) != 0) {
            y += height - blockWidths[block];
         } else {
            // The shift binds after the subtraction: height 100 and block height 60 move y down by
            // 20.
            y += height - blockWidths[block] >> 1;
         }
      }

      // The block's own saved state replaces the running state while it draws and is restored
      // afterwards, so later layout continues from where it stopped.
      byte savedArg = argIndex;
      argIndex = blockIds2[block];
      byte savedFont = cacheCol;
      cacheCol = blockAlign[block];
      int end = blockStarts[block + 1];
      lineCount = 0;

      for(int line = blockStarts[block]; line < end; ++line) {
         ++lineCount;
         if((flags & 8) != 0) {
            x = left + width - lineWidths[line];
         } else if((flags & 1) != 0) {
            // Centres the line: the spare width is halved.
            x = left + (width - lineWidths[line] >> 1);
         }

         // Later lines start one byte past the previous row end, skipping the break byte.
         int lineStart = line == 0 ? start : rowEnds[line - 1] + 1;
         int offset = lineHeight(fonts[cellKinds[line]]);
         computeBounds(fonts, icons, text, lineStart, rowEnds[line] - lineStart, x, y + (offset - lineHeight(fonts[cacheCol])));
         if((drawFlags & 1) != 0) {
            graphics.setColor(6934259);
            graphics.drawLine(left, y + offset + (cacheWidth >> 1), left + width, y + offset + (cacheWidth >> 1));
         }

         // y advances only between lines, so after the loop it marks the top of the last line.
         if(line < end - 1) {
            y += cacheWidth + offset;
         }
      }

      argIndex = savedArg;
      cacheCol = savedFont;
      // True when this block reaches the end of the entry, meaning no further block follows.
      return colEnds[block + 1] == start + length;
   }

   private static int measureBlock(Sprite[] fonts, Sprite icons, int textId, int entryId, int fontIndex, int width, int height, int block) {
      if(textId != cacheX || entryId != cacheY) {
         blockIndex = 0;
         cacheStart = 0;
         cacheX = textId;
         cacheY = entryId;
         cacheCol = (byte)fontIndex;
         cacheWidth = fonts[fontIndex].getLineSpacing();
         cacheRow = 0;
         argIndex = 0;
      }

      if(blockIndex <= 0) {
         int start = getFrameValue2(textId, entryId);
         int length = getFrameDelta(textId, entryId, start);
         int from = blockIndex == 0 ? start : rowEnds[blockStarts[blockIndex]] + 1;
         int count = blockIndex == 0 ? length : start + length - from;
         // Measures with a fixed height of 432 and block 0, and lays out only when nothing is
         // cached yet.
         layoutLines(fonts, icons, frameData2[textId], from, count, width, 432, 0);
      }

      return measuredWidths[0];
   }

   private static int measureLine(Sprite[] fonts, Sprite icons, int textId, int entryId, int fontIndex, int width, int height, int block) {
      if(textId != cacheX || entryId != cacheY) {
         blockIndex = 0;
         cacheStart = 0;
         cacheX = textId;
         cacheY = entryId;
         cacheCol = (byte)fontIndex;
         cacheWidth = fonts[fontIndex].getLineSpacing();
         cacheRow = 0;
         argIndex = 0;
      }

      if(block >= blockIndex) {
         int start = getFrameValue2(textId, entryId);
         int length = getFrameDelta(textId, entryId, start);
         int from = blockIndex == 0 ? start : rowEnds[blockStarts[blockIndex]] + 1;
         int count = blockIndex == 0 ? length : start + length - from;
         layoutLines(fonts, icons, frameData2[textId], from, count, width, height, block);
      }

      return blockWidths[block];
   }
    static int scaleFlags;
    private static int[][] scaleTable;
    private static byte[] padTextC;
    private static int[] bounds;

    /**
     * Breaks text into lines no wider than maxWidth and pages no taller than maxHeight.
     * Escapes: %[width]n number argument, %i image frame, %f font, %p palette, %j page break,
     * %% percent sign, \n line break.
     */
    private static int layoutLines(Sprite[] fonts, Sprite image, byte[] text, int start, int length, int maxWidth, int maxHeight, int maxPages) {
        int end = start + length;
        int savedX = 0;
        int savedWidth = 0;
        byte savedKind = 0;
        byte savedArgX = 0;
        byte curCol = cacheCol;
        byte curRow = cacheRow;
        byte curArgIndex = argIndex;
        int wrote = 0;
        int freshPage = 0;
        int lineH = lineHeight(fonts[cacheCol]);
        // Only a layout starting at line 0 resets the first line and page; otherwise the call
        // appends to the lines and pages already stored.
        if (cacheStart == 0) {
            lineWidths[0] = 0;
            colEnds[0] = 0;
            blockStarts[0] = 0;
            blockAlign[0] = curCol;
            blockIds2[0] = 0;
            cellKinds[0] = curCol;
            padTextC[0] = curRow;
            freshPage = 1;
        }
        // The step adds charLength, so a two-byte UTF-8 character advances as one.
        for (int i = start; i < end; i += charLength(text, i) + 1) {
            int c = decodeChar(text, i);
            if (c > 32) {
                glyph: {
                    if (c == 37) {
                        i++;
                        int digit = text[i] & 255;
                        int count = -1;
                        while ((digit >= 48) && (digit <= 57)) {
                            if (count < 0) {
                                count = 0;
                            }
                            count = count * 10;
                            count += digit - 48;
                            i++;
                            digit = text[i] & 255;
                        }
                        // A padded number is measured as count widths of the '0' glyph, whatever
                        // its digits, so the laid-out width does not depend on the argument value.
                        for (int q = 0; q < count; q++) {
                            c = Sprite.charMap[48] & 255;
                            int count2 = fonts[cacheCol].glyphModules[c] & 255;
                            lineWidths[cacheStart] += charWidth(fonts[cacheCol], count2) - fonts[cacheCol].glyphOffsetsX[c]
                                    + fonts[cacheCol].glyphOffsetsX[0];
                        }
                        c = text[i] & 255;
                        if (c == 110) {
                            if (count == -1) {
                                count = writeDigits(intArgs[argIndex], 10, -1);
                                for (int q = 0; q < count; q++) {
                                    c = Sprite.charMap[digitBuffer[q]] & 255;
                                    int w = fonts[cacheCol].glyphModules[c] & 255;
                                    lineWidths[cacheStart] += charWidth(fonts[cacheCol], w) - fonts[cacheCol].glyphOffsetsX[c]
                                            + fonts[cacheCol].glyphOffsetsX[0];
                                }
                            }
                            argIndex = (byte) (argIndex + 1);
                            break glyph;
                        }
                        if (c == 105) {
                            if ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                    && (text[i + 1] <= 57)) {
                                i++;
                                c = text[i] - 48;
                                while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                        && (text[i + 1] <= 57)) {
                                    i++;
                                    c = c * 10 + text[i] - 48;
                                }
                            } else {
                                c = intArgs[argIndex];
                                argIndex = (byte) (argIndex + 1);
                            }
                            // A frame index outside the image adds no width and is otherwise
                            // ignored.
                            if ((image != null) && (c < image.cellStart.length)) {
                                int[] Y = getTileRectAt(image, c);
                                lineWidths[cacheStart] += Y[2] - Y[0]
                                        + fonts[cacheCol].glyphOffsetsX[0];
                            }
                            break glyph;
                        }
                        if (c == 102) {
                            i++;
                            c = text[i] - 48;
                            while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                    && (text[i + 1] <= 57)) {
                                i++;
                                c = c * 10 + text[i] - 48;
                            }
                            if (c < fonts.length) {
                                lineH = lineHeight(fonts[c]);
                                // cellKinds[cacheStart] keeps the tallest font used on the line,
                                // and computeBounds takes the line's height from it.
                                if (lineH > lineHeight(fonts[cellKinds[cacheStart]])) {
                                    cellKinds[cacheStart] = (byte) c;
                                }
                                cacheCol = (byte) c;
                                cacheRow = 0;
                            }
                            break glyph;
                        }
                        if (c == 112) {
                            i++;
                            c = text[i] - 48;
                            while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                    && (text[i + 1] <= 57)) {
                                i++;
                                c = c * 10 + text[i] - 48;
                            }
                            if (c < fonts[cacheCol].rows) {
                                cacheRow = (byte) c;
                            }
                            break glyph;
                        }
                        if (c == 106) {
                            i++;
                            rowEnds[cacheStart] = i;
                            lineWidths[cacheStart] = savedWidth;
                            cellKinds[cacheStart] = savedKind;
                            argIndex = savedArgX;
                            lineWidths[cacheStart] -= fonts[cacheCol].glyphOffsetsX[0];
                            if (freshPage != 0) {
                                blockWidths[blockIndex] = fonts[cellKinds[cacheStart]].moduleHeights[0] & 255;
                            } else {
                                blockWidths[blockIndex] += cacheWidth + (fonts[cellKinds[cacheStart]].moduleHeights[0] & 255);
                            }
                            // %j closes the line and the page at once. The new page entry records
                            // where the text, line, font, palette and argument index resume.
                            nextPage();
                            colEnds[blockIndex] = (rowEnds[cacheStart] + 1);
                            blockStarts[blockIndex] = (cacheStart + 1);
                            blockIds2[blockIndex] = argIndex;
                            blockAlign[blockIndex] = cacheCol;
                            padTextC[blockIndex] = cacheRow;
                            freshPage = 1;
                            if (i < end - 1) {
                                nextLine();
                                lineWidths[cacheStart] = 0;
                                cellKinds[cacheStart] = cacheCol;
                                savedX = 0;
                            }
                            // Once more than maxPages pages exist, layout stops and returns the
                            // text index reached. With maxPages 0 this happens after the first
                            // page closes.
                            if (maxPages < blockIndex) {
                                return i;
                            }
                            curCol = cacheCol;
                            curRow = cacheRow;
                            curArgIndex = argIndex;
                            break glyph;
                        }
                        // only "%%" goes on to be measured as a glyph
                        if (c != 37) {
                            break glyph;
                        }
                    } else if ((c == 92) && ((text[i + 1] & 255) == 110)) {
                        i++;
                        rowEnds[cacheStart] = i;
                        wrote = 1;
                        break glyph;
                    }
                    int ro = Sprite.charMap[c] & 255;
                    int count = fonts[cacheCol].glyphModules[ro] & 255;
                    lineWidths[cacheStart] += charWidth(fonts[cacheCol], count) - fonts[cacheCol].glyphOffsetsX[ro]
                            + fonts[cacheCol].glyphOffsetsX[0];
                }
                // line too wide: wrap back at the last space
                if (lineWidths[cacheStart] > maxWidth && savedX > 0) {
                    rowEnds[cacheStart] = savedX;
                    lineWidths[cacheStart] = savedWidth;
                    cellKinds[cacheStart] = savedKind;
                    argIndex = savedArgX;
                    // Resuming from the space lets the loop step continue at the word that did not
                    // fit. savedX > 0 means a space was seen on this line, so a single word wider
                    // than maxWidth is never split and the line simply overflows.
                    i = savedX;
                    wrote = 1;
                }
            } else if (c == 32) {
                // State is saved before the space's width is added, so a line broken here does not
                // include the trailing space.
                savedX = i;
                savedWidth = lineWidths[cacheStart];
                savedKind = cellKinds[cacheStart];
                savedArgX = argIndex;
                lineWidths[cacheStart] += charWidth(fonts[cacheCol], 0) + fonts[cacheCol].glyphOffsetsX[0];
            } else if (c == 10) {
                rowEnds[cacheStart] = i;
                wrote = 1;
            }
            // True when the character at i is the last one in the run, so the final line is closed
            // even without a trailing line break.
            if (i + charLength(text, i) == end - 1) {
                rowEnds[cacheStart] = (end);
                wrote = 1;
            }
            if (wrote != 0) {
                // Every glyph adds glyphOffsetsX[0] as spacing after itself, and the spacing after
                // the last glyph on the line is taken back here.
                lineWidths[cacheStart] -= fonts[cacheCol].glyphOffsetsX[0];
                if (freshPage != 0) {
                    blockWidths[blockIndex] = lineH;
                    measuredWidths[blockIndex] = lineWidths[cacheStart];
                    freshPage = 0;
                } else {
                    int dif = cacheWidth + lineH;
                    blockWidths[blockIndex] += dif;
                    if (blockWidths[blockIndex] > maxHeight) {
                        // This line does not fit on the page, so its height is taken back and it
                        // opens a new page. That page starts in the text just after the previous
                        // line's end and restores the font, palette and argument index this line
                        // began with. A previous line always exists here because the page is not
                        // fresh.
                        blockWidths[blockIndex] -= dif;
                        nextPage();
                        colEnds[blockIndex] = (rowEnds[cacheStart - 1] + 1);
                        blockStarts[blockIndex] = cacheStart;
                        blockWidths[blockIndex] = lineH;
                        measuredWidths[blockIndex] = lineWidths[cacheStart];
                        blockIds2[blockIndex] = curArgIndex;
                        blockAlign[blockIndex] = curCol;
                        padTextC[blockIndex] = curRow;
                    } else if (lineWidths[cacheStart] > measuredWidths[blockIndex]) {
                        measuredWidths[blockIndex] = lineWidths[cacheStart];
                    }
                }
                // A new line is opened only while text remains, so cacheStart ends on the last
                // real line, which drawText and computeBounds read.
                if (i + charLength(text, i) < end - 1) {
                    nextLine();
                    lineWidths[cacheStart] = 0;
                    cellKinds[cacheStart] = cacheCol;
                    savedX = 0;
                }
                if (maxPages < blockIndex) {
                    return i;
                }
                // These keep the font, palette and argument index at the start of the next line,
                // for use if that line moves to a new page.
                curCol = cacheCol;
                curRow = cacheRow;
                curArgIndex = argIndex;
                wrote = 0;
            }
        }
        // This final nextPage leaves blockIndex one past the last filled page. colEnds there marks
        // the end of the text, and blockStarts marks the line after the last one.
        nextPage();
        colEnds[blockIndex] = end;
        blockStarts[blockIndex] = (cacheStart + 1);
        return end;
    }

    /** Draws a run of text at (x, y) and stores the covered rectangle in bounds. */
    private static void computeBounds(Sprite[] fonts, Sprite image, byte[] text, int start, int length, int x, int y) {
        int curX = x;
        int baseY = (y - fonts[cacheCol].glyphOffsetsY[0]);
        int lineH = lineHeight(fonts[cacheCol]);
        int end = start + length;
        for (int i = start; i < end; i += charLength(text, i) + 1) {
            int c = decodeChar(text, i);
            if (c > 32) {
                if (c == 37) {
                    i++;
                    int digit = text[i] & 255;
                    int count = -1;
                    while ((digit >= 48) && (digit <= 57)) {
                        if (count < 0) {
                            count = 0;
                        }
                        count = count * 10;
                        count += digit - 48;
                        i++;
                        digit = text[i] & 255;
                    }
                    if (digit == 110) {
                        int digits = writeDigits(intArgs[argIndex], 10, count);
                        // leading zeros of a padded number are left blank
                        for (int q = 0; q < digits; q++) {
                            if (digitBuffer[q] != 48) {
                                count = 0;
                            }
                            c = Sprite.charMap[digitBuffer[q]] & 255;
                            int count2 = fonts[cacheCol].glyphModules[c] & 255;
                            // count holds the places left in the pad width until the first
                            // non-zero digit sets it to 0. The last place always reaches 1, so 5
                            // at width 3 shows as "  5" and 0 shows as "  0".
                            if (count <= 1) {
                                fonts[cacheCol].drawGlyph(0, c, curX, baseY, 0);
                            }
                            curX += charWidth(fonts[cacheCol], count2) - fonts[cacheCol].glyphOffsetsX[c]
                                    + fonts[cacheCol].glyphOffsetsX[0];
                            count--;
                        }
                        argIndex = (byte) (argIndex + 1);
                    } else if (digit == 105) {
                        if ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                && (text[i + 1] <= 57)) {
                            i++;
                            c = text[i] - 48;
                            while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                    && (text[i + 1] <= 57)) {
                                i++;
                                c = c * 10 + text[i] - 48;
                            }
                        } else {
                            c = intArgs[argIndex];
                            argIndex = (byte) (argIndex + 1);
                        }
                        if ((image != null) && (c < image.cellStart.length)) {
                            image.paintFrame(c, curX, baseY, 0);
                            int[] Y = getTileRectAt(image, c);
                            curX += Y[2] - Y[0] + fonts[cacheCol].glyphOffsetsX[0];
                        }
                    } else if (digit == 102) {
                        i++;
                        c = text[i] - 48;
                        while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                && (text[i + 1] <= 57)) {
                            i++;
                            c = c * 10 + text[i] - 48;
                        }
                        if (c < fonts.length) {
                            // Shifting baseY by the height difference keeps glyphs of different
                            // fonts bottom-aligned. Switching from height 16 to height 12 moves
                            // baseY down by 4.
                            baseY += lineH - lineHeight(fonts[c]);
                            cacheCol = (byte) c;
                            // A font switch resets the palette to 0, matching cacheRow = 0 in
                            // layoutLines.
                            fonts[c].setPalette(0);
                        }
                        lineH = lineHeight(fonts[cacheCol]);
                    } else if (digit == 112) {
                        i++;
                        c = text[i] - 48;
                        while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                && (text[i + 1] <= 57)) {
                            i++;
                            c = c * 10 + text[i] - 48;
                        }
                        if (c < fonts[cacheCol].rows) {
                            fonts[cacheCol].setPalette(c);
                        }
                    } else if (digit == 106) {
                        i++;
                    } else if (digit == 37) {
                        c = Sprite.charMap[digit] & 255;
                        int count2 = fonts[cacheCol].glyphModules[c] & 255;
                        fonts[cacheCol].drawGlyph(0, c, curX, baseY, 0);
                        curX += charWidth(fonts[cacheCol], count2) - fonts[cacheCol].glyphOffsetsX[c] + fonts[cacheCol].glyphOffsetsX[0];
                    }
                    continue;
                }
                if ((c == 92) && ((text[i + 1] & 255) == 110)) {
                    curX = x;
                    i++;
                    continue;
                }
                c = Sprite.charMap[c] & 255;
                int count2 = fonts[cacheCol].glyphModules[c] & 255;
                fonts[cacheCol].drawGlyph(0, c, curX, baseY, 0);
                curX += charWidth(fonts[cacheCol], count2) - fonts[cacheCol].glyphOffsetsX[c] + fonts[cacheCol].glyphOffsetsX[0];
                continue;
            }
            if ((c == 32) || (c == 10)) {
                curX += charWidth(fonts[cacheCol], 0) + fonts[cacheCol].glyphOffsetsX[0];
            }
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = curX;
        // The height comes from the tallest font layoutLines recorded for the current line, not
        // from the last font drawn.
        bounds[3] = (y + lineHeight(fonts[cellKinds[cacheStart]]));
    }

    private static void nextLine() {
        cacheStart = (cacheStart + 1);
        int size = rowEnds.length;
        // Line arrays grow by 100 entries and keep their contents. The old arrays are dropped
        // before System.gc() so only the copies stay reachable.
        if (cacheStart >= size) {
            new StringBuffer().append("STR TOOLS WARNING: carry buffer is too small, change to ")
                    .append(size + 100).toString();
            int[][] temp = new int[2][size + 100];
            byte[] temp2 = new byte[size + 100];
            for (int i = 0; i < size; i++) {
                temp[0][i] = rowEnds[i];
                temp[1][i] = lineWidths[i];
                temp2[i] = cellKinds[i];
            }
            rowEnds = null;
            lineWidths = null;
            cellKinds = null;
            System.gc();
            rowEnds = temp[0];
            lineWidths = temp[1];
            cellKinds = temp2;
        }
    }

    private static void nextPage() {
        // blockIndex is a byte, so page indices go up to 127.
        blockIndex = (byte) (blockIndex + 1);
        int size = colEnds.length;
        // Page arrays grow by 10 entries, all seven copied together so their indices stay aligned.
        if (blockIndex >= size) {
            new StringBuffer().append("STR TOOLS WARNING: page buffer is too small, change to: ")
                    .append(size + 10).toString();
            int[][] temp = new int[4][size + 10];
            byte[][] temp2 = new byte[3][size + 10];
            for (int i = 0; i < size; i++) {
                temp[0][i] = colEnds[i];
                temp[1][i] = blockStarts[i];
                temp[2][i] = blockWidths[i];
                temp[3][i] = measuredWidths[i];
                temp2[0][i] = blockIds2[i];
                temp2[1][i] = blockAlign[i];
                temp2[2][i] = padTextC[i];
            }
            colEnds = null;
            blockStarts = null;
            blockWidths = null;
            measuredWidths = null;
            blockIds2 = null;
            blockAlign = null;
            padTextC = null;
            System.gc();
            colEnds = temp[0];
            blockStarts = temp[1];
            blockWidths = temp[2];
            measuredWidths = temp[3];
            blockIds2 = temp2[0];
            blockAlign = temp2[1];
            padTextC = temp2[2];
        }
    }

    private static void drawText(Graphics graphics, Sprite[] fonts, Sprite image, byte[] text, int start, int length, int x, int y, int flags) {
        Sprite.setGraphics(graphics);
        // 0x2B combines the MIDP Graphics anchors HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM
        // (32). Only these need a measured size, so layout runs just for them.
        if ((flags & 0x2B) != 0) {
            // This measures at most the first page within 240 by 432. argIndex is reset afterwards
            // so drawing consumes the same arguments from the start.
            layoutLines(fonts, image, text, start, length, 240, 432, 0);
            argIndex = 0;
            if ((flags & 0x8) != 0) {
                x -= lineWidths[cacheStart];
            } else if ((flags & 0x1) != 0) {
                x -= lineWidths[cacheStart] >> 1;
            }
            if ((flags & 0x20) != 0) {
                y -= lineHeight(fonts[cacheCol]);
            } else if ((flags & 0x2) != 0) {
                y -= lineHeight(fonts[cacheCol]) >> 1;
            }
        }
        computeBounds(fonts, image, text, start, length, x, y);
        if ((drawFlags & 0x1) != 0) {
            int wgf = lineHeight(fonts[cellKinds[cacheStart]]);
            int lwi = lineWidths[cacheStart];
            graphics.setColor(6934259);
            graphics.drawLine(x, y + wgf + (cacheWidth >> 1) - fonts[cacheCol].glyphOffsetsY[0], x + lwi,
                    y + wgf + (cacheWidth >> 1) - fonts[cacheCol].glyphOffsetsY[0]);
        }
    }

    private static int charWidth(Sprite font, int module) {
        int width = font.moduleWidths[module] & 0xff;
        if ((scaleFlags & 1) != 0) {
            // scaleTable[0][0] is a percentage applied when bit 0 of scaleFlags is set. Integer
            // division truncates, so width 7 at 150 gives 10.
            width = width * scaleTable[0][0] / 100;
        }
        return width;
    }

    private static int lineHeight(Sprite font) {
        int height = font.moduleHeights[0] & 0xff;
        if ((scaleFlags & 1) != 0) {
            height = height * scaleTable[0][0] / 100;
        }
        return height;
    }

    private static int measureLine(Sprite font, int frame, int act) {
        int start = getFrameValue2(frame, act);
        int length = getFrameDelta(frame, act, start);
        // Only spaces and line feeds are handled here; '%' escapes and "\n" sequences are measured
        // as plain glyphs. The return value is the last line's width, and lineWidths holds each
        // line's width.
        cacheStart = 0;
        argIndex = 0;
        cacheX = -1;

        byte[] str = frameData2[frame];
        int len = length;
        int p = start;
        byte[] nameBuffer = str;
        Sprite font2 = font;
        Sprite.textHeight = lineHeight(font);
        int count = 0;
        int end = p + len;
        for (int i = p; i < end; i++) {
            int c = decodeChar(nameBuffer, i);
            if (c > 32) {
                int count2 = Sprite.charMap[c] & 255;
                count += charWidth(font2, font2.glyphModules[count2] & 255) - font2.glyphOffsetsX[count2] + font2.glyphOffsetsX[0];
                i += charLength(nameBuffer, i);
            } else if (c == 32) {
                count += charWidth(font2, 0) + font2.glyphOffsetsX[0];
            } else if (c == 10) {
                lineWidths[cacheStart] = count - font2.glyphOffsetsX[0];
                nextLine();
                count = 0;
                Sprite.textHeight += font2.getLineSpacing() + Sprite.textHeight;
            }
        }
        lineWidths[cacheStart] = count - font2.glyphOffsetsX[0];
        return lineWidths[cacheStart];
    }

    private static int writeDigits(int value, int radix, int width) {
        // A negative width means use the natural digit count, and a value of 0 still takes one
        // digit.
        if (width < 0) {
            int size = value;
            width = 0;
            while (size >= 1) {
                size /= 10;
                width++;
            }
            if (value == 0) {
                width = 1;
            }
        }
        // Digits fill from right to left. A fixed width pads with digitChars[0] and drops high
        // digits that do not fit, so 1234 at width 2 gives 34.
        for (int i = width; i != 0; i--) {
            digitBuffer[i - 1] = digitChars[value % 10];
            value /= 10;
        }
        return width;
    }

    /** Reads one character, decoding two-byte UTF-8 sequences. */
    private static int decodeChar(byte[] str, int i) {
        // A lead byte of the form 110xxxxx starts a two-byte UTF-8 sequence, so 0xC3 0xA9 gives (3
        // << 6) | 41 = 233. Any other byte, including the lead byte of a longer sequence, is
        // returned as it is.
        if ((str[i] & 224) == 192) {
            return (str[i] & 31) << 6 | str[i + 1] & 63;
        }
        return str[i] & 255;
    }

    /** Number of extra bytes taken by the character at i. */
    private static int charLength(byte[] str, int i) {
        if ((str[i] & 224) == 192) {
            return 1;
        }
        return 0;
    }
    static long startTime;
    private static int currentTick;
    private static int textFlags;

    // Draws one block of a text and advances its reveal cursor.
    // Bit 2 of the result: the block is fully shown; bit 1: it is the last block of the text.
    private static int drawColumnLayer(Graphics g, Sprite[] fonts, Sprite font, int row, int col, int fontIndex, int x,
            int y, int width, int height, int block, int align, int step, int flags) {
        // A different text or flag 1 restarts the reveal from the first block.
        if (row != cacheX || col != cacheY || (flags & 1) != 0) {
            blockIndex = 0;
            cacheStart = 0;
            cacheX = row;
            cacheY = col;
            cacheCol = (byte) fontIndex;
            // cacheWidth is the gap added between lines, on top of each line's own height.
            cacheWidth = fonts[fontIndex].getLineSpacing();
            cacheRow = 0;
            argIndex = 0;
        }
        int textStart = getFrameValue2(row, col);
        int textLength = getFrameDelta(row, col, textStart);
        byte[] contents = frameData2[row];
        int result = 0;
        // The first block starts at the text start; later blocks continue one byte past a recorded
        // line end.
        int blockStart = blockIndex == 0 ? textStart : rowEnds[blockStarts[blockIndex]] + 1;
        int lineX = x;
        Sprite.setGraphics(g);

        // Layout is recomputed only for blocks at or past blockIndex; earlier blocks reuse the
        // stored line arrays.
        if (block >= blockIndex) {
            layoutLines(fonts, font, contents, blockStart,
                    blockIndex == 0 ? textLength : textStart + textLength - blockStart, width, height, block);
        }
        int blockEnd = blockStarts[block + 1];

        // Flag 8 makes the cursor count lines; otherwise it counts bytes, and step is taken as the
        // starting offset.
        if ((flags & 1) != 0) {
            if ((flags & 8) != 0) {
                cursorPos = blockStarts[block];
            } else {
                cursorPos = blockStart + step;
            }
        }

        // Flag 2 shows the whole block at once.
        if ((flags & 2) != 0) {
            if ((flags & 8) != 0) {
                cursorPos = blockEnd;
            } else {
                cursorPos = rowEnds[blockEnd - 1];
            }
        }

        // The block is centred vertically; the shift applies to the whole difference, so height
        // 100 and block height 60 give lineY = y + 20.
        int lineY = y + (height - blockWidths[block] >> 1);
        if ((flags & 4) != 0) {
            // scroll up so that the line holding the cursor stays in view
            int scrolledY = y + ((height - blockWidths[block] >> 1) + (blockWidths[block] >> 1));
            for (int line = blockStarts[block]; line < blockStarts[block + 1]; line++) {
                int lineStart = line == 0 ? textStart : rowEnds[line - 1] + 1;
                if ((flags & 8) != 0 ? cursorPos < line : cursorPos < lineStart) {
                    break;
                }
                scrolledY -= cacheWidth + lineHeight(fonts[cellKinds[line]]);
            }
            if (scrolledY > lineY) {
                lineY = scrolledY;
            }
        }
        // computeBounds runs while argIndex and cacheCol hold the block's values; the previous
        // values are put back before returning.
        byte savedArg = argIndex;
        argIndex = blockIds2[block];
        byte savedFont = cacheCol;
        cacheCol = blockAlign[block];
        // With textFlags bit 2 set, the font keeps its current frame instead of the block palette.
        if ((textFlags & 2) == 0) {
            fonts[cacheCol].setPalette(padTextC[block]);
        }
        for (int line = blockStarts[block]; line < blockEnd; line++) {
            // Align 8 right-aligns and align 1 centres; otherwise lines start at x.
            if ((align & 8) != 0) {
                lineX = x + width - lineWidths[line];
            } else if ((align & 1) != 0) {
                lineX = x + (width - lineWidths[line] >> 1);
            }
            int lineStart = line == 0 ? textStart : rowEnds[line - 1] + 1;
            int count;
            // In line mode every line up to the cursor line is drawn whole; in byte mode the last
            // visible line is cut at the cursor.
            if ((flags & 8) != 0) {
                if (cursorPos < line) {
                    break;
                }
                count = rowEnds[line] - lineStart;
            } else {
                if (cursorPos < lineStart) {
                    break;
                }
                // Clamped to the line length: a line from 10 to 30 with the cursor at 45 draws 20
                // bytes.
                if ((count = cursorPos - lineStart) > rowEnds[line] - lineStart) {
                    count = rowEnds[line] - lineStart;
                }
            }
            // A line in a taller font than the block font is shifted down by the height
            // difference.
            computeBounds(fonts, font, contents, lineStart, count, lineX,
                    lineY + (lineHeight(fonts[cellKinds[line]]) - lineHeight(fonts[cacheCol])));
            if ((textFlags & 1) != 0) {
                int extra = lineHeight(fonts[cellKinds[line]]);
                g.setColor(6934259);
                g.drawLine(x, lineY + extra + (cacheWidth >> 1), x + width, lineY + extra + (cacheWidth >> 1));
            }
            // No gap is added after the last line.
            if (line < blockEnd - 1) {
                lineY += cacheWidth + lineHeight(fonts[cellKinds[line]]);
            }
        }
        if ((flags & 8) != 0) {
            // line by line: one more line after every step ticks
            if (hexValue > currentTick) {
                hexValue = currentTick;
            } else if (currentTick - hexValue >= step) {
                cursorPos++;
                hexValue = currentTick;
            }
            if (cursorPos >= blockEnd) {
                cursorPos = blockEnd;
                result = 2;
            }
        } else if ((cursorPos += step) >= rowEnds[blockEnd - 1]) {
            cursorPos = rowEnds[blockEnd - 1];
            result = 2;
        }
        argIndex = savedArg;
        cacheCol = savedFont;
        // Bit 1 is set when this block ends exactly at the end of the text.
        if (colEnds[block + 1] == textStart + textLength) {
            result |= 1;
        }
        return result;
    }

    static int getTileX(int x) {
        int anchorX = 0;
        Entity anchor = currentEntity;
        if (anchor != null) {
            Sprite2 sprite = anchor.sprite;
            // posX carries 14 fractional bits; the shift leaves whole pixels.
            anchorX = sprite.x >> 14;
        }
        if (x >= anchorX) {
            return (x - anchorX) / 16;
        } else {
            // Negative offsets are scaled by 2^14 before dividing and shifted back after, so the
            // arithmetic shift rounds toward minus infinity: an offset of -5 gives tile -1, where
            // plain division would give 0. Offsets beyond about 131072 pixels overflow the shift.
            return ((x - anchorX) << 14) / 16 >> 14;
        }
    }

    static int getTileY(int y) {
        int anchorY = 0;
        Entity anchor = currentEntity;
        if (anchor != null) {
            Sprite2 sprite = anchor.sprite;
            anchorY = sprite.y >> 14;
        }
        if (y >= anchorY) {
            return (y - anchorY) / 16;
        } else {
            return ((y - anchorY) << 14) / 16 >> 14;
        }
    }

    static int toScreenX(int tileX) {
        int anchorX = 0;
        Entity anchor = currentEntity;
        if (anchor != null) {
            Sprite2 sprite = anchor.sprite;
            anchorX = sprite.x >> 14;
        }
        // Inverse of getTileX at 16 pixels per tile: tile 3 maps to anchor + 48.
        return anchorX + (tileX << 4);
    }

    static int toScreenY(int tileY) {
        int anchorY = 0;
        Entity anchor = currentEntity;
        if (anchor != null) {
            Sprite2 sprite = anchor.sprite;
            anchorY = sprite.y >> 14;
        }
        return anchorY + (tileY << 4);
    }

    private static void setLayerCount(int count) {
        // At most two layers are drawn; layerSprites[i] is the index, in the sprite array passed to
        // drawLayers and drawRegion, of the tiles for layer i.
        if (count > 2) {
            layerCount = 2;
        } else {
            layerCount = count;
        }
        layerSprites[0] = 0x12;
        layerSprites[1] = 19;
    }

    static short[][][] loadMap(byte[] data, byte[] hdr) {
        int w = hdr[0] & 0xFF;
        int h = hdr[1] & 0xFF;
        // Cells are stored row by row, two bytes each, but the array is indexed [layer][x][y];
        // with width 20, cell (3, 2) is read from byte 86. Width and height are unsigned header
        // bytes, so at most 255.
        short[][][] layers = new short[1][w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                layers[0][x][y] = readShort(data, (y * w + x) << 1);
            }
        }
        return layers;
    }

    private static short[][][] loadMapPair(byte[] data, byte[] hdr, byte[] data2, byte[] hdr2) {
        int w1 = hdr[0] & 0xFF;
        int h1 = hdr[1] & 0xFF;
        int w2 = hdr2[0] & 0xFF;
        int h2 = hdr2[1] & 0xFF;
        // Both layers are cut to the smaller width and the smaller height.
        if (w1 != w2 || h1 != h2) {
            if (w2 < w1) w1 = w2;
            if (h2 < h1) h1 = h2;
            new StringBuffer().append("WARNING maps have different sizes map1: ").append(w1).append("x").append(h1).append(" map2: ").append(w2).append("x").append(h2).toString();
        }
        short[][][] layers = new short[2][w1][h1];
        for (int x = 0; x < w1; x++) {
            for (int y = 0; y < h1; y++) {
                layers[0][x][y] = readShort(data, (y * (hdr[0] & 0xFF) + x) << 1);
                layers[1][x][y] = readShort(data2, (y * w2 + x) << 1);
            }
        }
        return layers;
    }

    static void drawMapTiles(Graphics g, short[][] map, Sprite tiles, int sx, int sy, int dx, int dy, int w, int h) {
        int startCol = sx / 16;
        int startRow = sy / 16;
        int endCol = (sx + w) / 16;
        int endRow = (sy + h) / 16;
        // Only the far edges are clamped to the map; the start comes straight from sx and sy.
        if (endCol >= map.length) {
            endCol = map.length - 1;
        }
        if (endRow >= map[0].length) {
            endRow = map[0].length - 1;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        // clipRect narrows the current clip, and the saved clip is restored after drawing.
        g.clipRect(dx, dy, w, h);
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                // Negative cells are empty.
                if (map[x][y] >= 0) {
                    tiles.paintFrame(g, map[x][y] & 0xFFFF, -sx + dx + (x << 4), -sy + dy + (y << 4), 0);
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    static void drawMapTilesWithFrame(Graphics g, short[][] map, Sprite tiles, Sprite2 anim, int sx, int sy, int dx, int dy, int w, int h) {
        int startCol = sx / 16;
        int startRow = sy / 16;
        int endCol = (sx + w) / 16;
        int endRow = (sy + h) / 16;
        if (endCol >= map.length) {
            endCol = map.length - 1;
        }
        if (endRow >= map[0].length) {
            endRow = map[0].length - 1;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                if (map[x][y] >= 0) {
                    int id = map[x][y] & 0xFFFF;
                    int frame = anim.frame;
                    // Tiles with fewer sub-frames hold their last one: animation frame 5 on a tile
                    // with 3 gives frame 2.
                    if (anim.frame >= (tiles.subFrameCounts[id] & 0xFF)) {
                        frame = (tiles.subFrameCounts[id] & 0xFF) - 1;
                    }
                    tiles.paintAnimFrame(g, id, frame, -sx + dx + (x << 4), -sy + dy + (y << 4), 0);
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private static void drawLayers(Graphics g, short[][][] map, Sprite[] maps, int bar, int sx, int sy, int dx, int dy, int w, int h) {
        int startCol = sx / 16;
        int startRow = sy / 16;
        int endCol = (sx + w) / 16;
        int endRow = (sy + h) / 16;
        if (endCol >= map[0].length) {
            endCol = map[0].length - 1;
        }
        if (endRow >= map[0][0].length) {
            endRow = map[0][0].length - 1;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(dx, 0, w, h);
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                // Layer 0 is drawn first and layer 1 over it.
                for (int i = 0; i < layerCount; i++) {
                    if (map[i][x][y] >= 0) {
                        Sprite tiles = maps[layerSprites[i] & 0xFF];
                        int id = map[i][x][y] & 0xFFFF;
                        tiles.paintAnimFrame(g, id, frameForPercent(tiles, id, bar), -sx + dx + (x << 4), -sy + (y << 4), 0);
                    }
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private static void drawVisibleTiles(Graphics g, short[][] map, Sprite tiles, int bar, int sx, int sy, int dx, int dy, int w, int h) {
        int startCol = sx / 16;
        int startRow = sy / 16;
        // Range and clip use a fixed 240 by 432 area at the origin.
        int endCol = (sx + 240) / 16;
        int endRow = (sy + 432) / 16;
        if (endCol >= map.length) {
            endCol = map.length - 1;
        }
        if (endRow >= map[0].length) {
            endRow = map[0].length - 1;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(0, 0, 240, 432);
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                if (map[x][y] >= 0) {
                    Sprite s = tiles;
                    int id = map[x][y] & 0xFFFF;
                    s.paintAnimFrame(g, id, frameForPercent(s, id, bar), -sx + (x << 4), -sy + (y << 4), 0);
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private static void updateTiles(Entity[] guys, Sprite tileSprite, int tileSlot) {
        byte[] used = new byte[tileSprite.cols];
        int borderSlot = -1;
        int slot = chunkHeader[0] & 0xff;
        byte rightSlot = chunkHeader[8];
        // If tileSlot is one of the two chunk slots, header bytes 0 and 8, the matching border
        // slot from byte 2 or 10 is filled and its images loaded first.
        if (slot == tileSlot || rightSlot == tileSlot) {
            int slotToScan = slot;
            if (slot == tileSlot) {
                borderSlot = chunkHeader[2] & 0xff;
            } else {
                borderSlot = chunkHeader[10] & 0xFF;
                slotToScan = rightSlot;
            }
            Entity.fillBlock(guys, slotToScan, borderSlot, tileSprite, used);
            loadTileImages(tileSprite, borderSlot, 2);
        }
        int i = 0;
        while (i < guys.length) {
            // findNext returns guys.length when nothing is left, which ends the loop.
            if ((i = Entity.findNext(borderSlot, guys, i, tileSlot)) < guys.length) {
                // Cleared before each fill so only this slot's frames are marked.
                for (int j = 0; j < used.length; j++) {
                    used[j] = (byte) 0;
                }
                int borderSlot2 = guys[i].attrs[2];
                Entity.fillBlock(guys, tileSlot, borderSlot2, tileSprite, used);
                byte[] used2 = used;
                int slot2 = borderSlot2;
                Sprite tileSprite2 = tileSprite;
                // drop the frame images that this slot no longer needs
                for (int j2 = 0; j2 < tileSprite2.cols; j2++) {
                    if ((((tileSprite2.rowFlags[slot2] & 2) != 0 && tileSprite2.frames[slot2][j2] != null) || ((tileSprite2.rowFlags[slot2] & 4) != 0 && tileSprite2.slotMasks[slot2][j2] != null)) && used2[j2] == 0) {
                        // Slot flag 2 selects the image array; any other flag clears the mask
                        // array.
                        if ((tileSprite2.rowFlags[slot2] & 2) != 0) {
                            tileSprite2.frames[slot2][j2] = null;
                        } else {
                            tileSprite2.slotMasks[slot2][j2] = null;
                        }
                    }
                }
                loadTileImages(tileSprite, borderSlot2, 2);
                i++;
            }
        }
    }

    static void markUsedTiles(short[][] map, Sprite tiles, boolean useAll, byte[] aux) {
        for (int i = 0; i < tiles.cols; i++) {
            boolean used = false;
            int j = 0;
            while (j < map.length) {
                int k = 0;
                while (k < map[0].length) {
                    if (map[j][k] >= 0) {
                        int id = map[j][k] & 0xffff;
                        int count = useAll ? (tiles.subFrameCounts[id] & 0xff) : 1;
                        for (int f = 0; f < count; f++) {
                            int frame = 0;
                            if (useAll) {
                                // Frame numbers have 10 bits: the low byte plus the top two flag
                                // bits as bits 8 and 9, so byte 5 with flags 0x40 gives 261.
                                int fr = (tiles.frameStart[id] & 0xffff) + f;
                                frame = tiles.frameIndex[fr] & 0xff;
                                frame |= ((tiles.frameFlags[fr] & 0xc0) << 2);
                            } else {
                                frame = id;
                            }
                            for (int m = tiles.cellStart[frame]; m < (tiles.cellStart[frame] & 0xffff) + (tiles.cellCount[frame] & 0xff); m++) {
                                int cidx = tiles.glyphModules[m] & 0xff | ((tiles.cellIndexHigh[m] & 0xff) & 0xc0) << 2;
                                if (cidx == i) {
                                    aux[cidx] = (byte) 1;
                                    used = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Once one cell of the map uses sprite cell i, the scan for i stops; the cost
                    // is up to frameCount times the map size.
                    if (used) {
                        break;
                    }
                    k++;
                }
                if (used) {
                    break;
                }
                j++;
            }
        }
    }

    private static void loadTileImages(Sprite s, int slot, int flags) {
        // Arrays are created lazily, and only missing frames are loaded, so repeated calls only
        // set the flag.
        if (s.frames == null) {
            s.frames = new Image[s.rows][];
        }
        if (s.frames[slot] == null) {
            s.frames[slot] = new Image[s.cols];
        }
        s.rowFlags[slot] = 2;
        for (int i = 0; i < s.cols; i++) {
            if (s.frames[slot][i] == null) {
                s.setCell(i, slot, 2);
            }
        }
    }

    private static void resetScroll() {
        // -1 marks no previous scroll position, so the next drawScrolled redraws the whole view.
        clockSync = -1;
        clockState = -1;
    }

    private static void drawScrolled(short[][][] map, Sprite[] tiles, int sx, int sy) {
        Sprite t = tiles[layerSprites[0] & 0xFF];
        t.setPalette(chunkHeader[2] & 0xff);
        if (layerCount > 1) {
            tiles[layerSprites[1] & 0xFF].setPalette(chunkHeader[10] & 0xFF);
        }
        // The buffer is patched only when the previous position is known and the move is smaller
        // than the view on both axes. Example: view 240 wide, old (100, 50), new (110, 50): the
        // first call draws x 340 to 350, the column newly exposed on the right, and the second
        // gets an empty y range and returns at once.
        if (clockSync >= 0 && abs(sx - clockSync) < clockOffset && abs(sy - clockState) < clockDrift) {
            // only the strips uncovered by the scroll are drawn again
            int minX = sx > clockSync ? clockSync : sx;
            int minY = sy > clockState ? clockState : sy;
            int maxX = sx + clockSync - minX;
            int maxY = sy + clockState - minY;
            int stripX1 = sx > clockSync ? minX + clockOffset : minX;
            int stripX2 = stripX1 + (maxX - minX);
            int stripY = sy > clockState ? maxY : minY;
            drawRegion(map, tiles, stripX1, stripY, stripX2, stripY + clockDrift);
            drawRegion(map, tiles, maxX, sy > clockState ? minY + clockDrift : minY, minX + clockOffset, sy > clockState ? maxY + clockDrift : maxY);
        } else {
            drawRegion(map, tiles, sx, sy, sx + clockOffset, sy + clockDrift);
        }
        // Stored after drawRegion, which compares against the previous position.
        clockSync = sx;
        clockState = sy;
    }

    private static void drawRegion(short[][][] map, Sprite[] tiles, int sx1, int sy1, int sx2, int sy2) {
        if (sx1 == sx2 || sy1 == sy2) {
            return;
        }
        backBuffer2.setColor(0);
        int startCol = sx1 / 16;
        int startRow = sy1 / 16;
        // sx2 and sy2 are exclusive: both 352 and 350 give last column 21.
        int endCol = sx2 % 16 == 0 ? sx2 / 16 - 1 : sx2 / 16;
        int endRow = sy2 % 16 == 0 ? sy2 / 16 - 1 : sy2 / 16;
        int bgW = backgroundImage.getWidth();
        int bgH = backgroundImage.getHeight();
        if (endCol >= map[0].length) {
            endCol = map[0].length - 1;
        }
        if (endRow >= map[0][0].length) {
            endRow = map[0][0].length - 1;
        }
        boolean hasAnimation = mode == 2;
        for (int y = startRow; y <= endRow; y++) {
            for (int x = startCol; x <= endCol; x++) {
                int gx = x << 4;
                int gy = y << 4;
                // Distance of the tile from the previous view's near edge on each axis; a tile
                // inside the previous view is already in the buffer and is skipped.
                int dx = gx > clockSync ? gx - clockSync : clockSync + clockOffset - gx - 16;
                int dy = gy > clockState ? gy - clockState : clockState + clockDrift - gy - 16;
                // clockSync still holds the previous position here; a negative value means there
                // is none, so every tile in range is drawn.
                if (clockSync < 0 || dy >= clockDrift || dx >= clockOffset) {
                    // Tiles left of or above the map are skipped.
                    if (x >= 0 && y >= 0) {
                        for (int i = 0; i < layerCount; i++) {
                            if (map[i][x][y] >= 0) {
                                Sprite tiles2 = tiles[layerSprites[i] & 0xFF];
                                // Mode 2 draws the last sub-frame of each tile; other modes draw
                                // frame 0.
                                int frame = hasAnimation ? (tiles2.subFrameCounts[map[i][x][y] & 0xffff] & 0xff) - 1 : 0;
                                // The buffer works as a ring: a tile goes to its map pixel
                                // position modulo the buffer size, so with a 256 wide buffer the
                                // tile at x 272 lands at 16, over whatever was there.
                                tiles2.paintAnimFrame(backBuffer2, map[i][x][y] & 0xffff, frame, gx % bgW, gy % bgH, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawBackground(Graphics g, int sx, int sy, int bar, int dy) {
        int bgW = backgroundImage.getWidth();
        int bgH = backgroundImage.getHeight();
        // The ring buffer reaches the screen in up to four pieces where it wraps. Example: buffer
        // 256 wide, sx 300, view 240: offset 44, the first piece is 212 wide and the second 28
        // wide, drawn at x 212.
        int startOffX = sx % bgW;
        int startOffY = sy % bgH;
        int w1t = bgW - startOffX;
        int w1 = w1t > clockOffset ? clockOffset : w1t;
        int w2 = clockOffset - w1;
        int h1t = bgH - startOffY;
        int h1 = h1t > clockDrift ? clockDrift : h1t;
        int h2 = clockDrift - h1;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(0, 0, w1, h1);
        // Intersecting with the saved clip keeps each piece inside the caller's clip; anchor 20 is
        // TOP | LEFT.
        g.clipRect(oldX, oldY, oldW, oldH);
        g.drawImage(backgroundImage, 0 - startOffX, 0 - startOffY, 20);
        if (w2 > 0) {
            g.setClip(oldX, oldY, oldW, oldH);
            g.clipRect(0 + w1, 0, w2, h1);
            g.drawImage(backgroundImage, 0 + w1, 0 - startOffY, 20);
        }
        if (h2 > 0) {
            g.setClip(oldX, oldY, oldW, oldH);
            g.clipRect(0, 0 + h1, w1, h2);
            g.drawImage(backgroundImage, 0 - startOffX, 0 + h1, 20);
            if (w2 > 0) {
                g.setClip(oldX, oldY, oldW, oldH);
                g.clipRect(0 + w1, 0 + h1, w2, h2);
                g.drawImage(backgroundImage, 0 + w1, 0 + h1, 20);
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private static void initCache(int gap) {
        // All 230 slots start free, marked -1.
        cacheStamps = new long[230];
        clearCache();
    }

    private static void clearCache() {
        for (int i = 0; i < cacheStamps.length; i++) {
            cacheStamps[i] = -1L;
        }
    }

    // Takes a free slot and stamps it with the current time; -1 when all are taken.
    static int allocCacheSlot() {
        for (int i = 0; i < cacheStamps.length; i++) {
            if (cacheStamps[i] == -1) {
                cacheStamps[i] = frameTime2;
                return i;
            }
        }
        return -1;
    }

    static void releaseCacheSlot(int i) {
        // Out-of-range or free slots are left unchanged.
        if (isCacheSlotUsed(i)) {
            cacheStamps[i] = -1;
        }
    }

    private static boolean isCacheSlotUsed(int i) {
        return i >= 0 && i < cacheStamps.length && cacheStamps[i] != -1;
    }

    /**
     * Free or out-of-range slots are reusable at once; a used slot becomes reusable lifetime ticks
     * after its stamp unless it is frozen, and reuse stamps it again.
     */
    static boolean canReuseCacheSlot(int i, int lifetime) {
        if (!isCacheSlotUsed(i)) {
            return true;
        }
        if (!isFrozen(i) && frameTime2 >= cacheStamps[i] + lifetime) {
            cacheStamps[i] = frameTime2;
            return true;
        }
        return false;
    }

    // Little-endian, as the packs store their offsets: bytes 0x10 0x27 give 10000.
    static short readShort(byte[] data, int offset) {
        return (short) (data[offset] & 0xff | data[offset + 1] << 8);
    }

    static int readInt(byte[] data, int offset) {
        return data[offset] & 0xff | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | data[offset + 3] << 24;
    }

    // Returns the offset after the two bytes written, so writes chain.
    static int writeShort(byte[] data, int offset, short value) {
        data[offset] = (byte) value;
        data[offset + 1] = (byte) (value >> 8);
        return offset + 2;
    }

    // Lane 0 is the low byte of the packed int.
    static int getByteLane(int packed, int lane) {
        return packed >> (lane << 3) & 0xff;
    }

    static int setByteLane(int packed, int value, int lane) {
        return packed & ~(0xff << (lane << 3)) | (value & 0xff) << (lane << 3);
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int minInt(int a, int b) {
        return a < b ? a : b;
    }

    static int maxInt(int a, int b) {
        return a > b ? a : b;
    }

    /**
     * Sine of an angle in whole degrees, any sign, with 8 fraction bits: sin(90) is 256.
     */
    static int sin(int degrees) {
        if (sineTable == null) {
            loadSineTable();
        }
        degrees %= 360;
        if (degrees < 0) {
            degrees += 360;
        }
        if (degrees <= 90) {
            return sineTable[degrees];
        } else if (degrees <= 180) {
            return sineTable[180 - degrees];
        } else if (degrees <= 270) {
            return -sineTable[degrees - 180];
        }
        return -sineTable[360 - degrees];
    }

    private static short[] sineTable;

    // The first quadrant, 0 to 90 degrees.
    static void loadSineTable() {
        sineTable = new short[91];
        for (int i = 0; i <= 90; i++) {
            sineTable[i] = (short) (Math.sin(Math.toRadians(i)) * 256 + 0.5);
        }
    }

    /**
     * Integer square root; with fraction the root carries 14 fraction bits (sqrt(25) gives 5 << 14).
     */
    static int fixedSqrt(int value, boolean fraction) {
        long n = fraction ? (long) value << 28 : value;
        long root = 0;
        long bit = 1L << 62;
        while (bit > n) {
            bit >>= 2;
        }
        while (bit != 0) {
            if (n >= root + bit) {
                n -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return (int) root;
    }

    /**
     * xorshift128 over randomState, seeded from randomSeed on first use; the value may be negative.
     */
    static int nextRandom() {
        if (randomState[0] == 0 && randomState[1] == 0 && randomState[2] == 0 && randomState[3] == 0) {
            randomState[0] = randomSeed == 0 ? 1 : randomSeed;
            randomState[1] = 362436069;
            randomState[2] = 521288629;
            randomState[3] = 88675123;
        }
        int t = randomState[0] ^ randomState[0] << 11;
        randomState[0] = randomState[1];
        randomState[1] = randomState[2];
        randomState[2] = randomState[3];
        randomState[3] = randomState[3] ^ randomState[3] >>> 19 ^ (t ^ t >>> 8);
        return randomState[3];
    }

    // Edges included.
    static boolean pointInRect(int left, int top, int right, int bottom, int x, int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    // True when the rectangles (x1, y1)-(x2, y2) and (x3, y3)-(x4, y4) overlap, edges included.
    static boolean rectCovers(int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4) {
        return x1 <= x4 && x3 <= x2 && y1 <= y4 && y3 <= y2;
    }

    // The row whose first column holds id, -1 when none does.
    static int findIndex(int[][] table, short id) {
        for (int i = 0; i < table.length; i++) {
            if (table[i] != null && table[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    // Timers are cache slots: cacheStamps holds the start, frozen slots keep their elapsed time.
    private static boolean[] timerFrozen = new boolean[230];
    private static long[] timerHeld = new long[230];

    static void touchTimer(int slot) {
        if (slot >= 0 && slot < cacheStamps.length) {
            cacheStamps[slot] = frameTime2;
            timerHeld[slot] = 0;
        }
    }

    static int getElapsed(int slot) {
        if (slot < 0 || slot >= cacheStamps.length || cacheStamps[slot] == -1) {
            return 0;
        }
        return (int) (timerFrozen[slot] ? timerHeld[slot] : frameTime2 - cacheStamps[slot]);
    }

    static void freezeTimer(int slot) {
        if (isCacheSlotUsed(slot) && !timerFrozen[slot]) {
            timerHeld[slot] = frameTime2 - cacheStamps[slot];
            timerFrozen[slot] = true;
        }
    }

    static void thawTimer(int slot) {
        if (isFrozen(slot)) {
            cacheStamps[slot] = frameTime2 - timerHeld[slot];
            timerFrozen[slot] = false;
        }
    }

    static void freezeAllTimers() {
        for (int i = 0; i < cacheStamps.length; i++) {
            freezeTimer(i);
        }
    }

    static void thawAllTimers() {
        for (int i = 0; i < cacheStamps.length; i++) {
            thawTimer(i);
        }
    }

    private static boolean isFrozen(int slot) {
        return slot >= 0 && slot < timerFrozen.length && timerFrozen[slot];
    }

    /**
     * Angle of the offset (dx, dy) in degrees << 14, in the convention sin(angle) = dx / r and
     * sin(90 - angle) = dy / r that the spiral movers use.
     */
    static int atan2(int dx, int dy) {
        double degrees;
        if (dy == 0) {
            degrees = dx > 0 ? 90 : dx < 0 ? -90 : 0;
        } else {
            degrees = GameMenu.arctan((double) dx / dy) * 180 / Math.PI;
            if (dy < 0) {
                degrees += 180;
            }
        }
        return (int) degrees << 14;
    }

    // Squared pixel distance.
    static int getDistance(int x1, int y1, int x2, int y2) {
        return (x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1);
    }

    // Rectangles as x, y, width, height.
    static boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    // A rectangle in map pixels against the 240 x 432 view at the camera.
    static boolean isOnScreen(int x, int y, int w, int h) {
        return rectsOverlap(x, y, w, h, cameraX2 >> 14, cameraY >> 14, 240, 432);
    }

    static boolean isSpriteVisible(Sprite2 sprite) {
        int[] box = sprite.getBounds();
        return isOnScreen(box[0], box[1], box[2] - box[0], box[3] - box[1]);
    }

    /**
     * Pans the view over duration ms so the map point (x, y) ends in its centre, then holds it
     * there (camera mode 5 ends in mode 4).
     */
    static void scrollCameraTo(int x, int y, int duration) {
        focusPointX = x;
        focusPointY = y;
        panTargetX = x - 120 << 14;
        panTargetY = y - 216 << 14;
        panDuration = duration;
        panElapsed = 0;
        setCameraMode(5);
    }

    // The shake jitters around the position the camera had when it started.
    private static void onQuakeStarted() {
        restX = cameraX2;
        restY = cameraY;
    }

    // The tile layers go to the ring buffer at the scroll position, and the buffer to the screen.
    private static void drawMapLayers(Graphics g, int sx, int sy, int bar, int dy) {
        drawScrolled(mapLayers, sprites, sx, sy);
        drawBackground(g, sx, sy, bar, dy);
    }

    // The whole view is drawn again on the next frame.
    static void renderMap() {
        resetScroll();
    }

    // The map pass redraws the whole buffer, inside the buffer.
    private static void beginMapPass() {
        resetScroll();
    }

    private static void applyMapClip() {
        backBuffer2.setClip(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
    }

    private static void endMapPass() {
        backBuffer2.setClip(0, 0, backgroundImage.getWidth(), backgroundImage.getHeight());
    }

    // The selected element of the current screen's layout.
    static void setPanelMode(int elem) {
        elemIndex[screenState] = elem;
    }

    static void setMenuIndex(int menu) {
        loadScreen(menu, true, -1);
    }

    // Leaving the pause menu for play: the view is drawn anew and the timers run on.
    private static void closeMenu() {
        renderMap();
        thawAllTimers();
    }

    // Up and down step the chosen entry (commandFlags, as a tap sets it); the list scrolls by colIndex
    // to keep it among the rows the layout shows, and itemIndex is its row on screen.
    private static void stepSelection(int step) {
        commandFlags = maxInt(0, minInt(commandLabels.length - 1, commandFlags + step));
        int shown = getSelectedValue(commandStack);
        if (commandFlags < colIndex) {
            colIndex = commandFlags;
        } else if (commandFlags >= colIndex + shown) {
            colIndex = commandFlags - shown + 1;
        }
        itemIndex = commandFlags - colIndex;
        commandIndex = commandLabels[commandFlags];
    }

    /**
     * Opens menu (a commandTable row) on screen 4. Its items are the row's entries from 3 up to the
     * two soft-key commands that are not -1. A fresh menu is pushed on the screen history and keeps
     * the current choice in the ten-slot history that the back action reads; previous selects that
     * item again, -1 the first.
     */
    static void loadScreen(int menu, boolean fresh, int previous) {
        if (fresh && screenState == 4) {
            advanceHistory();
        }
        int[] row = commandTable[menu];
        int count = 0;
        for (int i = 3; i < row.length - 2; i++) {
            if (row[i] != -1) {
                count++;
            }
        }
        commandLabels = new int[count];
        count = 0;
        for (int i = 3; i < row.length - 2; i++) {
            if (row[i] != -1) {
                commandLabels[count++] = i;
            }
        }
        commandCount = menu;
        // The menu's layout; its rows begin at element actionDurations[menu].
        commandStack = actionCosts[menu];
        commandFlags = previous >= 0 && previous < commandLabels.length ? previous : 0;
        commandIndex = commandLabels.length > 0 ? commandLabels[commandFlags] : 0;
        colIndex = 0;
        itemIndex = commandFlags;
        commandArg = 0;
        loaded = true;
        // The back action has already stepped the screen history back to this menu.
        if (fresh) {
            pushScreen(4, menu);
        }
    }

    // Records 1 to 5 of store "a"; record 1 is the header that readRecord reads. A cleared buffer
    // goes back as the one-byte placeholder of the first run.
    private static void storeRecord(int id, byte[] data) {
        if (data == null) {
            data = emptyBuffer;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("a", true);
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    private static void saveNameRecord() {
        storeRecord(1, nameBuffer);
    }

    private static void saveMapRecord() {
        storeRecord(3, mapBytes);
    }

    private static void saveFlags(boolean all) {
        storeRecord(4, dataBuffer);
    }

    // A cleared backup (null) is built afresh by backupState, which stores it.
    private static void saveBackupRecord() {
        backupState();
    }

    private static void settleMemory() {
        System.gc();
    }

    // Memory is short: the channels' players are closed, the loaded sounds stay.
    private static void freeSoundMemory() {
        SoundPlayer.reset();
        System.gc();
    }

    // ---- sprite utilities ----

    /**
     * Loads record chunk of pack into s (a new sheet when s is null or keep is false), for palette
     * row; mode bit 2 makes that row's images at once, otherwise they are made when first drawn.
     * The pack is reopened under the same rule as the script's reads (chunks only in rising order).
     */
    static Sprite loadSprite(Sprite s, int pack, int chunk, int row, int mode, boolean keep) {
        if (s == null || !keep) {
            s = new Sprite();
        }
        if (currentPathId != pack || chunk <= cursorY4) {
            loadSpawPack("/" + labels[pack]);
            currentPathId = pack;
        }
        s.load(row < 0 ? 0 : row, readChunk(chunk));
        cursorY4 = chunk;
        if ((mode & 2) != 0) {
            s.setFrame(0, 0, -1, -1, row < 0 ? 0 : row, 2);
        }
        return s;
    }

    /** loadSprite into list[slot]; a pack of -1 drops the sheet of that slot instead. */
    static void loadSpriteAt(int pack, int slot, int chunk, int row, int mode, Sprite[] list) {
        if (pack < 0) {
            if (list[slot] != null) {
                list[slot].release();
            }
            list[slot] = null;
            return;
        }
        list[slot] = loadSprite(list[slot], pack, chunk, row, mode, true);
    }

    /** True when s holds its record and the images of palette row pal. */
    static boolean hasFrame(Sprite s, int pal) {
        return s.imageData != null && hasTileData(s, pal);
    }

    /** True when s holds images for palette row. */
    static boolean hasTileData(Sprite s, int row) {
        return s.frames != null && row >= 0 && row < s.frames.length && s.frames[row] != null;
    }

    /** Box of a frame's parts around its anchor: left, top, right, bottom. */
    static int[] getTileRectAt(Sprite s, int frame) {
        return frameRect(s, frame, 0, 0, 0);
    }

    /** Box of a frame drawn at x, y with flags (bit 0 mirrors x, bit 1 y): left, top, right, bottom. */
    static int[] frameRect(Sprite s, int frame, int x, int y, int flags) {
        int[] box = {x, y, x, y};
        if (frame < 0 || frame >= s.cellStart.length) {
            return box;
        }
        int left = Integer.MAX_VALUE;
        int top = Integer.MAX_VALUE;
        int right = Integer.MIN_VALUE;
        int bottom = Integer.MIN_VALUE;
        for (int p = 0; p < (s.cellCount[frame] & 0xFF); p++) {
            int[] r = getTileRawRect(s, frame, p);
            left = Math.min(left, r[0]);
            top = Math.min(top, r[1]);
            right = Math.max(right, r[0] + r[2]);
            bottom = Math.max(bottom, r[1] + r[3]);
        }
        if (left == Integer.MAX_VALUE) {
            return box;
        }
        box[0] = (flags & 1) != 0 ? x - right : x + left;
        box[2] = (flags & 1) != 0 ? x - left : x + right;
        box[1] = (flags & 2) != 0 ? y - bottom : y + top;
        box[3] = (flags & 2) != 0 ? y - top : y + bottom;
        return box;
    }

    /** One part of a frame: x, y (from the anchor), width, height. */
    static int[] getTileRawRect(Sprite s, int frame, int part) {
        byte[] r = s.getFrameRect(frame, part);
        int p = (s.cellStart[frame] & 0xFFFF) + part;
        return new int[] {s.glyphOffsetsX[p], s.glyphOffsetsY[p], r[2] & 0xFF, r[3] & 0xFF};
    }

    /** The y offset of one part of a frame (how far it reaches above the anchor when negative). */
    static int getTileCode(Sprite s, int frame, int part) {
        return s.glyphOffsetsY[(s.cellStart[frame] & 0xFFFF) + part];
    }

    /** The aframe of an animation at percent (0 to 100) of its length; 100 and over give the last. */
    static int frameForPercent(Sprite s, int anim, int percent) {
        int count = s.getFrameCount(anim);
        int aframe = percent * count / 100;
        if (aframe >= count) {
            aframe = count - 1;
        }
        return aframe < 0 ? 0 : aframe;
    }

    /** The frame an animation's aframe shows. */
    static int getFrameAttr(Sprite s, int anim, int aframe) {
        int a = (s.frameStart[anim] & 0xFFFF) + aframe;
        return (s.frameIndex[a] & 0xFF) | (s.frameFlags[a] & 0xC0) << 2;
    }

    /** Marks in used the modules the parts of a frame show. The last argument changes nothing. */
    static void markTiles(boolean[] used, Sprite s, int frame, int unused) {
        if (frame < 0 || frame >= s.cellStart.length) {
            return;
        }
        int first = s.cellStart[frame] & 0xFFFF;
        for (int p = first; p < first + (s.cellCount[frame] & 0xFF); p++) {
            int m = (s.glyphModules[p] & 0xFF) | (s.cellIndexHigh[p] & 0xC0) << 2;
            if (m < used.length) {
                used[m] = true;
            }
        }
    }

    /** Marks in used the modules of every frame an animation shows. */
    static void markTilesFor(boolean[] used, Sprite s, int anim, int unused) {
        if (anim < 0 || anim >= s.frameStart.length) {
            return;
        }
        for (int i = 0; i < s.getFrameCount(anim); i++) {
            markTiles(used, s, getFrameAttr(s, anim, i), unused);
        }
    }

    /**
     * Drops the images of the palette rows marked -2 in column k of rows (rows[row][k]) and marks
     * them free (-1).
     */
    static void clearUnusedTiles(byte[][] rows, Sprite s, int k) {
        for (int row = 0; row < rows.length; row++) {
            if (rows[row][k] == -2) {
                if (s != null && s.frames != null && row < s.frames.length) {
                    s.frames[row] = null;
                }
                rows[row][k] = -1;
            }
        }
        System.gc();
    }

    /** Ends a run of sheet loads: the pack is closed and the next read opens it again. */
    static void finishSpriteLoad() {
        closeSoundPack();
        currentPathId = -1;
        System.gc();
    }

    /** Offset of aframe of the object's animation, or 0, 0 when offset is false. */
    static int[] getAnchorOffset(Sprite2 s, int aframe, boolean offset) {
        int[] shift = {0, 0};
        if (offset && s.sprite != null && aframe >= 0 && aframe < s.sprite.getFrameCount(s.animation)) {
            int a = (s.sprite.frameStart[s.animation] & 0xFFFF) + aframe;
            shift[0] = s.sprite.frameX[a];
            shift[1] = s.sprite.frameY[a];
        }
        return shift;
    }

    // Bit 0 of scaleFlags scales the glyphs by the percent in scaleTable[0][0] (charWidth).
    private static void setFlags(int bits) {
        scaleFlags |= bits;
    }

    private static void unsetFlags(int bits) {
        scaleFlags &= ~bits;
    }

    private static void setSetting(int row, int col, int value) {
        if (scaleTable == null) {
            scaleTable = new int[1][1];
        }
        scaleTable[row][col] = value;
    }

    // Script setting 0 is the glyph scale percent.
    private static void applySetting(int setting, int value) {
        setSetting(setting, 0, value);
    }

    // With the bits off, the scale goes back to 100 percent.
    private static void refreshFlags(int bits) {
        if ((scaleFlags & bits) == 0) {
            setSetting(0, 0, 100);
        }
    }

    // The number of parts (boxes) of the frame the object shows now.
    private static int getSpriteFrame(Sprite2 s) {
        int frame = getFrameAttr(s.sprite, s.animation, s.frame);
        return s.sprite.cellCount[frame] & 0xff;
    }

    // One part of the frame the object shows now: x, y from the anchor, width, height.
    private static int[] getSpriteRectPart(Sprite2 s, int part, boolean current) {
        return getTileRawRect(s.sprite, getFrameAttr(s.sprite, s.animation, s.frame), part);
    }

    // Debug: a small cross at the object's anchor on the screen.
    private static void drawCross(Graphics g, Sprite2 s, int color) {
        int x = Sprite2.screenX(s.x) - (cameraX2 >> 14);
        int y = Sprite2.screenY(s.y) - (cameraY >> 14);
        g.setColor(color);
        g.drawLine(x - 3, y, x + 3, y);
        g.drawLine(x, y - 3, x, y + 3);
    }

    // Debug: outlines the solid cells of the collision map in view.
    private static void drawDebugTiles(Graphics g) {
        int viewX = cameraX2 >> 14;
        int viewY = cameraY >> 14;
        g.setColor(0xff0000);
        for (int col = viewX >> 4; col <= viewX + 240 >> 4; col++) {
            for (int row = viewY >> 4; row <= viewY + 432 >> 4; row++) {
                if (col < collisionMap.length && row < collisionMap[col].length && collisionMap[col][row] != 0) {
                    g.drawRect((col << 4) - viewX, (row << 4) - viewY, 15, 15);
                }
            }
        }
    }

    // Debug: the camera and player positions in pixels.
    private static void drawDebugInfo(Graphics g) {
        g.setColor(0xffffff);
        g.drawString("cam " + (cameraX2 >> 14) + "," + (cameraY >> 14), 2, 2, 20);
        g.drawString("pl " + (player.sprite.x >> 14) + "," + (player.sprite.y >> 14), 2, 16, 20);
    }

    /**
     * The open menu's rows, from the element at actionDurations[commandCount] of its layout down,
     * each with the label its commandTable entry names; the chosen row is drawn highlighted.
     */
    private static void drawList(Graphics g, boolean highlighted) {
        int first = actionDurations[commandCount];
        for (int i = colIndex; i < commandLabels.length && first + i - colIndex < tileLayers[commandStack].length; i++) {
            int label = commandTable[commandCount][commandLabels[i]];
            drawElementAt(g, commandStack, first + i - colIndex, null, 0, 1, label, 0, 0,
                    highlighted && i == commandFlags ? 1 : -1, -1);
        }
    }

    // The options list (menu 7) shows one row more than its layout counts when vibration is offered.
    private static boolean isListExtended() {
        return commandLabels.length > getSelectedValue(commandStack);
    }

    // While the start-up scripts load (before any layout), the screen shows what the loading
    // steps drew into the back buffer.
    private static void drawHeader(Graphics g) {
        g.drawImage(backgroundImage, 0, 0, 20);
    }

    // Debug: each drawn entity's type at its place.
    private static void drawLabels(Graphics g, boolean all) {
        int viewX = cameraX2 >> 14;
        int viewY = cameraY >> 14;
        g.setColor(0xffff00);
        for (int i = 0; i < drawables.length; i++) {
            if (drawables[i] != null && drawables[i].sprite != null && (all || isSpriteVisible(drawables[i].sprite))) {
                g.drawString(String.valueOf(drawables[i].type), (drawables[i].sprite.x >> 14) - viewX, (drawables[i].sprite.y >> 14) - viewY, 20);
            }
        }
    }

    // Keeps the current menu choice in the ten-slot history that the back action reads.
    private static void advanceHistory() {
        commandWait = commandWait >= 9 ? 0 : commandWait + 1;
        commandBuffer[commandWait] = (byte) commandFlags;
    }

    // Runs a command list of commandQueue in place, as a subroutine, and goes on with the script.
    private static void runCommands(int list) {
        int[][] script = currentScript;
        int at = cursor2;
        currentScript = commandQueue[list];
        cursor2 = 0;
        while (cursor2 < currentScript.length) {
            runScript();
        }
        currentScript = script;
        cursor2 = at;
    }

    // The level's map (m10), tile flags (m11) and entity list (m13), through the script's loaders.
    private static void loadLevelData(int level) {
        int[][] script = currentScript;
        int at = cursor2;
        currentScript = new int[][]{{11, level, -1}, {12, level, -1}, {13, 20, level}};
        cursor2 = 0;
        loadSpawPack("/" + labels[19]);
        currentPathId = 19;
        loadActors(readChunk(level));
        while (cursor2 < currentScript.length) {
            runScript();
        }
        currentScript = script;
        cursor2 = at;
        pushScreen(6, 0);
    }

    /**
     * The level file (m12 chunk of the level; chunk 21 is the volume table): 16 header bytes
     * (0 tile sheet, 2 palette, 4 music, 6 and 7 parallax percent, 8 second sheet or -1, 10 its
     * palette, 11 level script or -1, 12 the script run once play starts or -1), then a count and per actor 10 bytes: list (0 player,
     * 1 enemy, 2 item, 3 exit), type, x, y (s16, pixels, at the feet), health (also its charge and energy), variant (the item
     * id, the exit's target), its sheet's bank (params[0], 4 to 7) and sheet (params[1]). The
     * level's other actor lists start empty.
     */
    // Each actor draws the sheet that buildLayout loaded for its bank and sheet (params 0 and 1).
    private static void bindSheets(Entity[] list) {
        for (int i = 0; i < list.length; i++) {
            int slot = opTileSetIndex[(list[i].params[0] - 4) * 30 + list[i].params[1]];
            if (slot >= 0) {
                list[i].setSprite(sprites[slot]);
            }
        }
    }

    private static void loadActors(byte[] data) {
        mapData = chunkHeader = data;
        enemies = bullets = items = effects = projectiles = props = bossSprites = enemies2 = bulletSprites = boardSprites
                = enemies3 = effects2 = animSlots = activeEntities = barriers = cursorSprites = actors = crates
                = armorList = accessoryList = figures = sprites2 = weapons = units = pickups = new Entity[0];
        Entity[][] lists = {null, new Entity[data[16]], new Entity[data[16]], new Entity[data[16]]};
        int[] counts = new int[4];
        for (int i = 0, at = 17; i < data[16]; i++, at += 10) {
            int[] values = new int[49];
            values[0] = data[at + 8];
            values[1] = data[at + 9];
            Entity e = new Entity(i, data[at + 1], 0, new Sprite2(null, readShort(data, at + 2), readShort(data, at + 4), null), values);
            // health, charge and energy start full at the actor's value
            for (int stat = 0; stat < 3; stat++) {
                Entity.setAttribute(e, stat, data[at + 6] << 14);
            }
            e.variant = data[at + 7];
            if (data[at] == 0) {
                player = e;
            } else {
                lists[data[at]][counts[data[at]]++] = e;
            }
        }
        enemies2 = new Entity[counts[1]];
        enemies3 = new Entity[counts[2]];
        exitEntities = new Entity[counts[3]];
        System.arraycopy(lists[1], 0, enemies2, 0, counts[1]);
        System.arraycopy(lists[2], 0, enemies3, 0, counts[2]);
        // The level's items are the total its completion percent is taken against (counter 2).
        setCounter(2, counts[2]);
        System.arraycopy(lists[3], 0, exitEntities, 0, counts[3]);
        opTileSetIndex = new byte[120];
        animData = new byte[60][10][3];
        for (int i = 0; i < 120; i++) {
            opTileSetIndex[i] = -1;
            if (i < 60) for (int j = 0; j < 10; j++) animData[i][j][0] = animData[i][j][1] = animData[i][j][2] = -1;
        }
        activeObjects = new Entity[data[16]];
        imageBuffer = new byte[1];
        beacons = createEntityPool();
        chargeState = new int[17];
        lastLoadedMap = data[12];
        // The frame value table (getFrameValue) holds one entry of zeros: no drain, no offsets.
        clipY = new short[1];
        clipX = new short[35];
        // The weapons' level counts per upgrade kind (getMapCell, isComplete), released with the
        // tables above: zeros, so no kind counts as at its last level.
        animFrames2 = new short[5][2];
        spawnPoints = new short[0][];
        // The level's event scripts follow the actors; their ids go to mapTable[1], which remapScripts reads.
        int[] tally = new int[6];
        int at = 17 + 10 * data[16];
        countEntries(data, at, tally, true);
        mapTable = new int[][][]{new int[0][], new int[tally[1]][2], new int[0][]};
        allocateTables(tally);
        parseEntries(data, at, tally, true, mapTable);
    }
}

;

package app.game;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all GameScreen instances share one set of state, and that state lasts
 * as long as the class stays loaded.
 */
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {
    private static long lastFrameTime;
    static long frameStartTime;
    private static int[] frameDurations = new int[3];
    static int screenWidth;
    static int screenHeight;
    static int viewX;
    static int viewY;
    private static int frameCount;
    private static long elapsedTime;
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
    public static int highlightColor = -256;
    private static boolean vibrationOn = false;
    private static boolean menuOpen = false;
    static int menuIndex = 0;
    static int menuScroll = 0;
    private static boolean dialogOpen = false;
    private static boolean dialogDone = false;
    private static int dialogTimer = 0;
    private static boolean textScrolling = false;
    private static Graphics graphics;
    static int canvasWidth;
    private static int canvasHalfWidth;
    static int canvasHeight;
    static int canvasHalfHeight;
    private static boolean touchEnabled;
    private static int touchX;
    private static boolean touchDown = false;
    static Node[] nodes;
    static Node[] activeNodes;
    static Cell[] cells;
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
    private static int cameraX = 0;
    private static int cameraY = 0;
    private static int cameraTargetX = 0;
    private static Node[] spareNodes = null;
    private static int spareNodeCount = 0;
    private static int selectedNodeIndex = 0;
    private static Node selectedNode = null;
    private static int selectionTimer = 0;
    private static boolean selectionLocked = false;
    private static int cursorX = 0;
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
    private static int comboCount = 0;
    private static int comboTimer = 0;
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
    private static Entity[] npcs;
    private static int[] npcStates;
    private static int[] questFlags = new int[20];
    private static Cell[][] cellGrid;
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
    private static int mapWidth;
    private static int mapHeight;
    private static int mapId;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static boolean mapLoaded;
    private static int tileWidth;
    private static int tileHeight;
    private static int tileCount;
    private static byte[] tileFlags;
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
    static short[][] animTable;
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
    static byte[] statusBytes;
    private static byte[] nameBytes;
    private static int[] scoreTable;
    private static int scoreTableSize;
    static int poolCount;
    static Entity[] entityPool;
    static int effectCount;
    private static int effectIndex;
    static Entity[] effectPool;
    static int shotCount;
    static Entity[] shotPool;
    static int dropCount;
    static Entity[] dropPool;
    private static int sparkCount;
    private static Entity[] sparkPool;
    private static int debrisCount;
    private static Entity[] debrisPool;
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
    private static int scrollMode;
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
    private static Cell[][] collisionGrid;
    private static int[][] collisionRecords;
    static int[][] spawnRecords;
    private static Entity[] spawnedEntities;
    private static int spawnCount;
    private static int spawnIndex;
    private static byte[] saveData;
    private static byte[] saveBackup;
    private static byte[] optionsData;
    private static byte[] progressData;
    private static byte[] unlockData;
    private static int saveSlot;
    private static int saveVersion;
    private static Loader loader;
    private static byte[] resourceBuffer;
    private static byte[][] imageData;
    private static byte[][] paletteData;
    private static short[][] spriteFrames;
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
    private static short[][] animSequences;
    private static short[] animDelays;
    private static byte[] animLoops;
    private static byte[] streamBuffer;
    private static byte[] packedData;
    private static byte[] unpackedData;
    private static byte[] indexData;
    private static byte[] headerData;
    private static int headerSize;
    private static boolean streamOpen;
    private static byte[] streamHeader;
    private static byte[] recordHeader;
    private static int recordSize;
    private static byte[] recordData;
    private static int recordIndex;
    static boolean musicEnabled;
    static boolean soundEnabled;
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
    private static short[][] buttonRects;
    private static short[][] buttonLabels;
    private static int[] clipStack;
    private static int clipDepth;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int[] pixelBuffer;
    static int[] palette;
    private static short[][] paletteRanges;
    private static Image overlayImage;
    private static Graphics overlayGraphics;
    private static byte[] overlayMask;
    private static int overlayAlpha;
    private static short[] fadeSteps;
    private static byte[] fadeMask;
    private static int fadeIndex;
    private static Node[] nodePool;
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
    private static int[] drawFlags;
    /**
     * Because labels is static final and has no initializer here, the static block must assign it
     * exactly once. The array reference can never change afterwards, but its elements still can.
     */
    static final String[] labels;
    private static int[][][] currentScript;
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
    private static int lastChoice;
    private static boolean choiceMade;
    private static int rowCount;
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
    private static byte blockIndex;
    private static int[] intArgs;
    private static int[] rectArgs;
    private static int cursorPos;
    private static byte[] digitBuffer;
    private static byte[] hexDigits;
    private static int hexValue;
    private static int layerCount;
    private static int numMode;
    private static byte[] pairBuffer;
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
        statusBytes = new byte[7];
        nameBytes = new byte[20];
        scoreTable = new int[50];
        poolCount = 0;
        // Pool capacities are fixed here: 110, 40, 15, 20, 20 and 60. Each matching count starts
        // at 0, and no pool can hold more than its length without a new array.
        entityPool = new Entity[110];
        effectCount = 0;
        effectIndex = 0;
        effectPool = new Entity[40];
        shotCount = 0;
        shotPool = new Entity[15];
        dropCount = 0;
        dropPool = new Entity[20];
        sparkCount = 0;
        sparkPool = new Entity[20];
        debrisCount = 0;
        debrisPool = new Entity[60];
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
        collisionGrid = null;
        // 4500 rows of 10 ints come to 45,000 ints, about 180 KB of int data plus one array object
        // per row. All of it is allocated when the class initializes.
        collisionRecords = new int[4500][10];
        // spawnRecords and spawnedEntities both have 30 rows, and each record holds 14 ints.
        spawnRecords = new int[30][14];
        spawnedEntities = new Entity[30];
        spawnCount = 0;
        spawnIndex = 0;
        spriteX = 0;
        spriteY = 0;
        spriteFrame = 0;
        spriteAnimTimer = 0;
        spriteAnimIndex = 0;
        streamBuffer = new byte[1280];
        streamOpen = false;
        streamHeader = new byte[10];
        recordHeader = new byte[40];
        recordData = null;
        pendingSound = -1;
        overlayAlpha = 0;
        fadeIndex = 0;
        nodePool = new Node[60];
        nodePoolCount = 0;
        drawList = new Entity[200];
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
        currentScript = new int[][][]{{{3, 1, 0, 14, -1, 2}, {3, 1, 1, 0, -1, 2}, {4, 0, 14, 120, 216, -1}, {6, 1, 3}},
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
        // queueX, queueY and queueTypes are parallel, with 100 entries each.
        queueX = new int[100];
        queueY = new int[100];
        queueTypes = new byte[100];
        // The seven box arrays are parallel, with 10 entries each.
        boxX = new int[10];
        boxY = new int[10];
        boxWidth = new int[10];
        boxHeight = new int[10];
        boxTypes = new byte[10];
        boxStates = new byte[10];
        boxColors = new byte[10];
        intArgs = new int[10];
        rectArgs = new int[4];
        cursorPos = -1;
        digitBuffer = new byte[10];
        // ASCII codes of '0'-'9' and 'a'-'f'
        hexDigits = new byte[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 97, 98, 99, 100, 101, 102};
        hexValue = 0;
        layerCount = 0;
        numMode = 0;
        pairBuffer = new byte[2];
        cacheStamps = new long[230];
        // The cast keeps only the low 32 bits of the millisecond clock, so the seed can be
        // negative and differs from run to run.
        randomSeed = (int) System.currentTimeMillis();
        randomState = new int[4];
        lastRow = new byte[4];
        pointBuf = new int[4];
        eventTable = null;
    }
}

/*
 * Holds all of the game screen's state as static fields of a final BaseCanvas subclass, so every
 * instance shares one copy and values last until they are reassigned. The state covers level and
 * bubble tables, sprite and sound handles, timers, cursors, menu and dialog flags, and scratch
 * buffers for parsed byte data. Fixed-size arrays are allocated when the class is initialized,
 * while most object and table fields start null and must be assigned before use. Initializers run
 * once, in textual order, after BaseCanvas has been initialized, so the fields that call into
 * BaseCanvas see its values at that moment only.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Game screen: static state for the game's levels, sprites, timers, input and menus.
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {

    private static int textX;
    private static int textY;
    private static boolean indexSet;
    private static boolean stateInit;
    private static int lastIndexC;
    private static int lastIndexD;
    /**
     * Starts at 0, the first slot of FireTxt below. That array holds ten entries, so any index
     * into it must stay between 0 and 9 or the lookup throws ArrayIndexOutOfBoundsException.
     */
    private static int deviceIndex = 0;
    // Device model names
    private static String FireTxt[] = {
                    "W890", "K850", "K800", "K790", "W580", "W760",
                    "W980", "W850", "G502", "S500"
    };
    private static int menuIndex;
    private static int nextAction;
    /**
     * Both start at -1 instead of the default 0, so a check against the previous value does not
     * treat 0 as already seen on the first pass.
     */
    private static int nextArg1 = -1;
    private static int lastKey = -1;
    private static int chunkCount;
    /**
     * Starts true, unlike most flags here, so the first check that reads it runs the reset path
     * once before it is cleared.
     */
    private static boolean needsReset = true;
    private static int menuIndex2;
    private static int activeCount;
    private static boolean cannonLoaded;
    private static boolean paused2;
    private static int frameCounter;
    private static int levelStep;
    private static boolean bonusEnabled = false;
    private static int bonusStart;
    /**
     * Also starts true, so code gated on it sees the first frame as new before the flag is ever
     * written.
     */
    private static boolean firstFrame = true;
    private static int readPos;
    private static int difficulty;
    private static int levelIndex;
    /**
     * Null until assigned. Any call on it before then throws NullPointerException.
     */
    private static SoundPlayer cursorSprite = null;
    /**
     * Public and null until allocated, so other classes may both read entries and replace the
     * whole array. Its length is set by whoever allocates it.
     */
    public static boolean unlockedFlags[];
    private static byte levelData[];
    private static byte buffer[];
    private static byte levelData2[];
    /**
     * Both cursors start at -1 rather than 0. With that start, a lookup using them as an index
     * throws instead of quietly reading slot 0.
     */
    private static int cursorIndex = -1;
    private static int cursorIndex2 = -1;
    private static boolean paused3 = false;
    /**
     * Fixed at 21 slots when the class loads; valid indexes are 0 to 20.
     */
    private static int cellStates[] = new int[21];
    private static int currentArgs[];
    /**
     * Fixed at 50 slots, indexes 0 to 49. A count such as itemCount that walks it must stay at or
     * below 50.
     */
    private static int itemCodes[] = new int[50];
    private static int argIndex;
    private static int currentPage;
    private static int animTimer;
    private static int enemyDelay;
    private static int itemCount;
    private static int pageSize;
    private static boolean hasBlink;
    private static int itemIndex2;
    private static int worldIndex;

    /**
     * Twenty-one rows of 2 to 27 entries, and every row has -1 at index 1 after its first value.
     * Row 12 repeats -1 in its tail, splitting it into groups of one to three values, so code
     * walking a row cannot treat -1 as data. First values repeat: 209 leads rows 1, 2, 3, 4, 7 and
     * 20, and 67 leads rows 15, 16 and 19, so a row cannot be picked out by its first value alone.
     * Several tail values match the first value of other rows; row 9 lists 74, 230, 690 and 638,
     * which lead rows 8, 12, 11 and 10. The final modifier fixes only the outer reference, so
     * entries stay writable.
     */
    public static final int layoutTable[][] = {
            {71, -1, 61, 62, 64, 67, 66, 69},
            {209, -1},
            {209, -1, 61, 212, 67, 69},
            {209, -1, 34, 35},
            {209, -1, 6, 7},
            {66, -1, 188, 186, 190, 193, 67, 68, 184},
            {70, -1, 195, 196, 197, 198, 199, 200, 201, 202},
            {209, -1},
            {74, -1, 637, 636, 635, 634},
            {80, -1, 74, 67, 230, 690, 638},
            {638, -1, 639, 640, 641, 642, 643, 644, 645, 646, 647, 648, 649, 650,
                    651, 652, 653, 654, 655, 656, 657, 658, 659, 660, 661, 662, 663},
            {690, -1, 691, 692, 693, 694, 695, 696, 697, 698, 699, 700, 701, 702,
                    703, 704, 705},
            {230, -1, 733, 722, 723, -1, 735, 242, -1, 243, -1, 232, 244, -1,
                    245, 246, -1, 247, 248, -1, 73, 249, 250, -1, 72, 251, 252},
            {64, -1, 72, 73, 230, 638},
            {73, -1},
            {67, -1},
            {67, -1},
            {66, -1},
            {66, -1, 188, 186, 190, 193, 67},
            {67, -1},
            {209, -1, 212, 66, 70, 226, 69}
    };

    /**
     * A one-element array, so only index 0 is valid. Storing the count in an array lets code
     * change it in place.
     */
    private static int[] stepCounts = {4};
    /**
     * Public, so any class can set or clear it; nothing here protects the order of those writes.
     */
    public static boolean achievementDone;
    private static boolean advanceRequested;
    private static int bonusTimer;
    private static int uniqueId;
    private static String titleText;
    private static int dialogParam;
    private static boolean dialogFlag;
    private static int cooldown;
    private static int currentTextId;
    private static SoundPlayer backButton;
    /**
     * Starts at 3 instead of the default 0.
     */
    private static int fontIndex = 3;
    /**
     * Four slots, indexes 0 to 3.
     */
    private static int cellAlpha[] = new int[4];
    private static int messageTimer;
    /**
     * Five slots, indexes 0 to 4.
     */
    private static int bubbleCounts2[] = new int[5];
    private static int bonusMultiplier;
    /**
     * The image and graphics fields start null and must be set before drawing. A Graphics taken
     * from an Image draws only into that image, so offscreenImage and the Graphics tied to it must
     * be replaced together.
     */
    private static Image background;
    private static Graphics graphics;
    private static Graphics clipGraphics = null;
    private static Image offscreenImage;
    private static Graphics graphics2;
    private static int[] colorBuffer;
    private static int colorKey;
    private static byte levelBytes[];
    /**
     * Null until allocated. Entries are long, so a millisecond value from System.currentTimeMillis
     * fits without truncation.
     */
    private static long timestamps[];
    private static byte[] bubbleImage;
    private static byte flagStates[];
    private static boolean soundOn2 = false;
    private static boolean eventsEnabled = false;
    private static byte byteBuffer[];
    private static byte levelBytes2[];
    private static byte levelData3[];
    private static int moveSoundId;
    private static int slotCount;
    /**
     * Public counters that other classes can read and reset directly, so their values can change
     * between frames outside this class.
     */
    public static int shotsFired;
    public static int frameCount;
    public static int gameMode;
    private static int dropTimer;
    private static int defaultOption;
    private static boolean debugMode2;
    public static int difficulty2;
    private static int prevMenu;
    private static int bonusBase;
    private static int flashTimer;
    private static int bonusTier;
    private static int bonusLimit;
    private static int achievementIndex;
    /**
     * Package-private with 13 slots, indexes 0 to 12. Classes in package game can write it
     * directly.
     */
    static int itemValues[] = new int[13];
    private static int introLength;
    /**
     * introDelay and introDuration both have six slots, so one index from 0 to 5 is valid in both.
     */
    private static int introDelay[] = new int[6];
    private static int introDuration[] = new int[6];
    /**
     * Every six-slot array from here to ammoCounts2 shares the same length, so a single index from
     * 0 to 5 reaches a matching slot in each.
     */
    private static int optionDeltas[] = new int[6];
    /**
     * Byte entries hold only -128 to 127, so a larger value written with a cast wraps; 130 stored
     * as (byte) 130 reads back as -126.
     */
    private static byte dirBuffer[] = new byte[6];
    private static byte keyX[] = new byte[6];
    private static byte keyBuffer[] = new byte[6];
    private static int comboCount;
    /**
     * Short entries hold -32768 to 32767; a value outside that range wraps when cast in.
     */
    private static short birdTypes[] = new short[6];
    private static short birdSpeeds[] = new short[6];
    private static byte bufferA[] = new byte[6];
    private static byte ammoCounts[] = new byte[6];
    private static byte ammoLimits[] = new byte[6];
    private static int menuOffset;
    private static short bonusRowsB[] = new short[6];
    private static short bonusRowsC[] = new short[6];
    private static byte birdLevels[] = new byte[6];
    private static byte ammoSlots[] = new byte[6];
    private static byte ammoCounts2[] = new byte[6];
    /**
     * Public flag starting false. Any class can set it, and code here sees the change on its next
     * read.
     */
    public static boolean layoutDirty = false;
    public static boolean demoMode;
    public static boolean soundOn = false;
    /**
     * Starts at 1, while difficulty, difficulty2, difficulty3 and difficulty5 start at the default
     * 0.
     */
    public static int difficulty4 = 1;
    public static int remainingTargets;
    private static int animPhase;
    private static int dropTimer2;
    /**
     * Twenty byte slots, indexes 0 to 19.
     */
    private static byte bubbleQueue[] = new byte[20];
    private static int cursorX3;
    private static int cursorY;
    private static int bonusSlot;
    private static int randomSeed;
    private static int shotTimer;
    public static int comboCount2;
    public static int lives;
    private static int balloonHits;
    public static int ammo;
    public static int bombCount2;
    public static int ammoCount;
    private static int birdHits;
    private static int elapsedTicks;
    private static int bonusTimer2;
    private static int idleTicks1;
    private static int doubleTimer;
    public static int bowCount;
    private static int lastScore;
    private static int animTicks;
    private static int bonusCursor;
    private static int loadStep;
    private static int clearCount;
    private static boolean bonusActive = false;
    private static boolean bonusActive2 = false;
    public static int bonusCount;
    private static int bannerY;
    private static int boardY;
    private static Sprite banner;
    private static String message;
    public static int clipExtra;
    public static int levelDepth;
    private static int fadeLevel;
    /**
     * These three-level short tables start null and are built later. Each level can be ragged, so
     * the length of one inner row says nothing about another.
     */
    private static short collisionMap[][][] = null;
    private static short levelTiles[][][] = null;
    private static short backupScripts[][][] = null;
    /**
     * Null until allocated. Once allocated, its elements stay null until each one is assigned.
     */
    private static SoundPlayer levelSprites[] = null;
    private static int loadGeneration;
    private static int mapAnchor;
    private static short bubbleSpecs[][];
    private static short burstSpecs[][];
    /**
     * Two-level array that starts null; rows may differ in length once built.
     */
    private static SoundPlayer spriteGrid[][] = null;
    /**
     * Allocates 3000 rows of 11 ints, 33,000 ints or about 132,000 bytes of element data, as soon
     * as the class is initialized, whether or not any are used. Each row is its own int[11], so
     * rows can be swapped by reference.
     */
    private static int bubbleStates[][] = new int[3000][11];
    /**
     * Rows have the same width, 11, as bubbleStates, so a whole row copies between the two tables
     * with no field dropped. Only 50 rows exist, indexes 0 to 49.
     */
    private static int activeSlots[][] = new int[50][11];
    /**
     * Both counters start at 0, so code that loops up to them does nothing until they are raised.
     */
    private static int activeBubbles = 0;
    private static int groupStepLimit = 0;
    /**
     * Sums to 249 plus Constants.INNER_ARR_LEN: 213, then eight 4s for 32, then four 1s for 4. For
     * example, an INNER_ARR_LEN of 20 gives 269. It is computed once, when the class is
     * initialized.
     */
    private static final int frameSize = 213 + 1 * Constants.INNER_ARR_LEN + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 4 + 1 + 1 + 1 + 1;
    private static int levelIndex2;
    /**
     * Null until allocated; its length comes from where it is built.
     */
    private static int menuCursors[];
    private static int menuRow;
    private static int maxLevel;
    private static int lastLevel;
    private static int lastLevelUnlocked;
    private static boolean dirty4 = false;
    private static int bonusFlag;
    /**
     * Public array; other classes can replace it, and code that keeps a local reference will not
     * see the new array.
     */
    public static int spriteIds[];
    private static int bubbleCleared[];
    private static int scoreBase;
    /**
     * Two-level int table, null until built; rows may differ in length.
     */
    private static int levelFlags[][];
    private static int cumMisses;
    private static int cumScore;
    private static int chestsOpened;
    private static int cumBalloons;
    private static int cumBirds;
    private static int bestScore2;
    private static int bestScoreBonus;
    private static int bestTotal;
    private static int bestHeight;
    private static int extraCharsUnlocked;
    private static int itemIndex;
    private static int coinCount;
    private static int levelState;
    private static int cursorX4;
    private static int cursorY2;
    private static int destX;
    private static int destY;
    private static int direction;
    private static int pathCount;
    private static int pathIndex;
    private static int pathStep;
    /**
     * Eight slots, indexes 0 to 7.
     */
    private static int nextBubbleTypes[] = new int[8];
    /**
     * Four slots, indexes 0 to 3.
     */
    private static int neighbourLinks[] = new int[4];
    /**
     * These four arrays each have two slots, so code using them in step is limited to indexes 0
     * and 1.
     */
    private static int hitFlags[] = new int[2];
    private static int pathLength2[] = new int[2];
    private static int stepDx[] = new int[2];
    private static int stepDy[] = new int[2];
    /**
     * Starts at 0, written out although 0 is already the default.
     */
    private static int dropCount = 0;
    private static int mapHeight2D;
    private static int mapOffset2D;
    private static int rowCount2D;
    private static int pendingLeft;
    private static int bossFlag;
    private static int offsetX;
    private static int offsetY;
    /**
     * These sprite and sound handles start null. Each must be assigned before any method is called
     * on it.
     */
    private static SoundPlayer playerSprite = null;
    private static SoundPlayer highlight = null;
    private static SoundPlayer marker = null;
    private static SoundPlayer gridSprite = null;
    private static SoundPlayer walkers[] = null;
    private static SoundPlayer bubbleSprites[] = null;
    private static boolean dragging;
    private static int lastRow;
    /**
     * Starts false, so the first check that reads it sees the screen as not yet set up.
     */
    private static boolean initialized = false;
    private static int currentRow;
    private static int startX;
    private static int startY;
    private static int animTargetX;
    private static int animTargetY;
    private static SoundPlayer gunAnim;
    private static SoundPlayer bubbleSprite;
    private static int animState;
    private static int confirmFlag;
    private static int flipped;
    private static int deltaX;
    private static int deltaY;
    private static boolean dialogOpen;
    private static int audioFlag2;
    private static int audioFlag3;
    private static int stepX;
    private static int stepY;
    private static int errorInit;
    /**
     * variant and lastVariant both start at 0, so a comparison between them reports no change
     * until one is written.
     */
    private static int variant = 0;
    private static int lastVariant = 0;
    private static int lastY = 0;
    private static int currentCell = 0;
    private static int cursorCol;
    private static int cursorRow;
    private static SoundPlayer cells[] = null;
    private static SoundPlayer hintLabels[] = null;
    private static SoundPlayer cursorSprite3 = null;
    private static SoundPlayer buttonSprite = null;
    private static SoundPlayer footerSprite = null;
    /**
     * The three button arrays start null and get their lengths when allocated; code using one
     * index across all three needs them allocated to the same length.
     */
    private static int buttonX[];
    private static int buttonY[];
    private static int buttonW[];
    private static int angleBase;
    private static int angle;
    private static int panelWidth;
    private static int panelHeight;
    private static int padding;
    private static int lineGap;
    private static int radiusOffset;
    private static int pendingIndex;
    private static int cellFrame;
    private static int rowSpacing;
    private static int charHeight;
    private static int cursorLimit;
    private static int scrollLimit;
    private static int modeFlag;
    private static int overlayMode;
    private static int stepPhase;
    private static SoundPlayer arrowSprite = null;
    private static SoundPlayer cursorSprite4 = null;
    private static SoundPlayer ceilingSprite = null;
    private static SoundPlayer layer4 = null;
    /**
     * Scrolling starts at position 120 with direction 1 and speed 50. The limit is 400, so the
     * start lies between 0 and the limit.
     */
    private static int scrollSpeed = 50;
    private static int scrollState = 0;
    private static int scrollDirection = 1;
    private static int scrollPos = 120;
    private static int scrollLimit2 = 400;
    private static int leftX;
    private static int leftY;
    private static int rightX;
    private static int rightY;
    private static int pendingRow;
    private static int pendingCol;
    private static int prevSelected;
    /**
     * Starts at 0, the default, written out.
     */
    private static int currentState = 0;
    private static boolean dirty;
    /**
     * Null until allocated, so reading a delay before then throws NullPointerException.
     */
    private static int frameDelays[] = null;
    private static boolean fieldDone;
    private static SoundPlayer cursorMarker = null;
    private static SoundPlayer buttonSprite2 = null;
    private static int levelOffset;
    private static int menuY;
    private static int menuWidth;
    private static int columnXs[];
    private static String pageLabel;
    private static int firstRow;
    private static int rowEnd;
    private static String leftLabels[];
    private static String hintLabels2[];
    private static int labelIds[];
    private static SoundPlayer rowSprites[];
    private static SoundPlayer headerSprite;
    private static int timeLeft;
    private static int nextSpawn;
    private static int spawnIndex;
    private static int spawnTotal;
    private static boolean fieldBlocked;
    private static Sprite backdrop;
    private static int resultType;
    private static SoundPlayer levelButtons[] = null;
    private static SoundPlayer cursorSprite5 = null;
    private static int columns;
    private static int rows;
    private static int timeLimit;
    /**
     * The scroll offset and both cursor values start at 0.
     */
    private static int scrollX = 0;
    private static int cursorCol2 = 0;
    private static int cursorRow2 = 0;
    private static int levelNumber;
    private static int labelBase;
    private static int viewW;
    private static int viewH;
    private static SoundPlayer exitSprite;
    /**
     * Both start at 257 instead of the default 0.
     */
    private static int cursorId = 257;
    private static int frameLimit = 257;
    private static boolean visible = true;
    private static boolean enabled = true;
    private static boolean clearPending = false;
    /**
     * A long, matching the return type of System.currentTimeMillis, so a stored time is never
     * truncated.
     */
    private static long lastTapTime = 0;
    /**
     * Starts at -1, so a comparison with any frame index 0 or higher reports a change on the first
     * frame.
     */
    private static int lastFrame = -1;
    /**
     * Sixteen entries ranging from 52 to 305, fixed when the class loads.
     */
    private static int baseSpeeds[] = {145, 305, 182, 245, 134, 245, 174, 180, 128, 171, 92, 163, 52, 135, 90, 106};

    /**
     * Also sixteen entries, the same length as baseSpeeds, so one index from 0 to 15 is valid in
     * both.
     */
    private static int buttonCoords[] = {152, 299, 189, 241, 145, 239, 181, 179, 134, 179, 102, 159, 61, 131, 101, 98};

    /**
     * A margin of 30 that starts at this value and is never rescaled by these initializers.
     */
    private static int screenMargin = 30;
    private static int lastNode = -1;
    private static boolean buttonDown = false;
    private static boolean editing = false;
    private static boolean dirty2 = false;
    private static int buttonIndex = 0;
    private static int moveDelay = 0;
    /**
     * Twenty-eight slots, indexes 0 to 27.
     */
    private static int cellPos[] = new int[28];
    /**
     * cellWidth 30 and cellHeight 20 form one pair. cellW 25 and cellH 35 below are separate
     * fields, so changing one pair leaves the other alone.
     */
    private static int cellWidth = 30;
    private static int cellHeight = 20;
    private static boolean inputLocked = false;
    private static int prevStateId = 0;
    private static SoundPlayer iconTopLeft;
    private static SoundPlayer iconBottomLeft;
    private static SoundPlayer iconTopRight;
    private static SoundPlayer iconBottomRight;
    /**
     * The held, hover and active flags all start false, so nothing reads as pressed or hovered
     * before the first input.
     */
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean cleared = false;
    private static boolean downHeld = false;
    private static boolean upHeld = false;
    private static boolean active = false;
    private static boolean iconTopRightHover = false;
    private static boolean iconBottomRightHover = false;
    /**
     * Starts at -1 so that no entry is hovered at the start.
     */
    private static int hoverIndex = -1;
    private static int cursorX5 = 0;
    private static int cursorY3 = 0;
    /**
     * A second cell size, 25 wide by 35 high, kept apart from cellWidth and cellHeight above.
     */
    private static int cellH = 35;
    private static int cellW = 25;
    /**
     * Fixed pixel offsets from 12 to 60; they are not passed through BaseCanvas.scaled the way
     * ghostLimit is.
     */
    private static int iconOffsetTopLeftX = 12;
    private static int iconOffsetTopLeftY = 60;
    private static int iconOffsetBottomLeftY = 20;
    private static int iconOffsetTopY = 12;
    private static int iconOffsetTopRightX = 60;
    private static int iconOffsetRightX = 25;
    private static boolean optionVisibleA = false;
    private static boolean optionVisibleB = false;
    private static boolean busy = false;
    /**
     * The last and next action values and last indexes start at -1, so the first real value always
     * compares as different.
     */
    private static int lastActionA = -1;
    private static int lastActionB = -1;
    private static int nextActionA = -1;
    private static int nextActionB = -1;
    private static int lastIndexA = -1;
    private static int lastIndexB = -1;
    /**
     * Package-private, so other classes in the package can set the cursor; cursorX6 below is
     * private and starts at -1 too.
     */
    static int cursorY4 = -1;
    private static int cursorX6 = -1;
    private static boolean redraw = false;
    private static boolean dragged = false;
    /**
     * Margins of 37 and 50 that stay at these values until reassigned.
     */
    private static int marginX = 37;
    private static int marginY = 50;
    private static boolean needsRedraw2 = false;
    private static boolean hasPrevPage = false;
    private static boolean hasNextPage = false;
    private static int menuTop = 0;
    private static boolean buttonEnabled = true;
    private static int lastTouchX = 0;
    private static int lastTouchY = 0;
    private static int firstStage = 0;
    private static boolean hintShown = false;

    /**
     * Null until built; entries are read by index once filled.
     */
    private static int sineTable[];
    private static byte rowBytes[];
    /**
     * Public thresholds and row position that other classes set or read directly; nothing here
     * keeps low, mid and high in order.
     */
    public static int topRowY;
    private static int screenHeightUnits;
    public static int lowThreshold;
    public static int midThreshold;
    public static int highThreshold;
    public static int hintTicks;
    private static int minPosition;
    private static int bottomRowY;
    private static Animation fontSprite;
    private static int boardX;
    public static int extraTimer;
    public static int extraCount;
    private static int clusterCounter;
    private static int bubbleColour;
    /**
     * Four ints of scratch space, allocated once and reused instead of allocating per call.
     */
    private static int[] measureBuffer = new int[4];
    private static boolean columnsChanged;
    /**
     * Package-private array of ten SpriteState references. Creating it makes no SpriteState
     * objects, so every slot is null until filled.
     */
    static SpriteState actors[] = new SpriteState[10];
    private static Sprite sprites2[] = new Sprite[10];
    /**
     * Ten rows of ten bytes, 100 in all, each row allocated at class initialization.
     */
    private static byte pathBytes[][] = new byte[10][10];
    public static int selectedBubble;
    public static int selectedChild;
    /**
     * Seven slots, indexes 0 to 6.
     */
    private static int colorVotes[] = new int[7];
    private static int loadedCount;
    private static int spawnTimer;
    /**
     * segmentX and segmentY each have 16 slots, so a point index from 0 to 15 is valid in both.
     */
    private static int segmentX[] = new int[16];
    private static int segmentY[] = new int[16];
    private static int scrollSpeed2;
    private static int columnCount;
    /**
     * These seven-by-twenty tables share one shape, so a column 0 to 6 and a row 0 to 19 address
     * the same cell in each.
     */
    private static int bubblesPerBunch[] = new int[7];
    private static byte cellTypeA[][] = new byte[7][20];
    private static byte cellTypeB[][] = new byte[7][20];
    private static byte cellFlags[][] = new byte[7][20];
    private static int cellData[][] = new int[7][20];
    /**
     * An int mask gives 32 bit positions, 0 to 31; setting bit n uses 1 << n.
     */
    private static int usedColorMask;
    /**
     * Three sprite slots, all null until assigned.
     */
    private static Sprite pendingSprites[] = new Sprite[3];
    private static int difficulty3;
    private static Sprite backdrop2;
    private static int actionType2;
    private static int actionType;
    private static int phase2;
    /**
     * The key and result byte arrays start null and are sized when they are built.
     */
    private static byte keySecond[];
    private static byte keyFirst[];
    private static byte keyResult[];
    private static int itemIndex4;
    private static int selectedCell2;
    private static int angle2;
    private static int aimAngle2;
    private static int aimStep;
    private static int aimRange;
    /**
     * Null until a ball is assigned; calls on it before then throw NullPointerException.
     */
    private static Bubble currentBall;
    private static int attackVariant;
    private static int aimAngle;
    private static int aimX;
    private static int aimY;
    private static int velX;
    private static int velY;
    private static Sprite aimMarker;
    private static int hitCount;
    private static int idleFrames;
    private static int phase;
    private static int flashMode;
    private static int flashTimer2;
    private static int bossBubbleIdx;
    private static int curRow;
    private static int curCol;
    private static int nextRow;
    private static int nextCol;
    private static int moveProgress;
    private static int targetRow;
    private static int terrain[][];
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int usedTileMask;
    private static int bestRow;
    private static int bestCol;
    private static int bestDir;
    private static int lastSlot2;
    private static int auxCounter;
    private static int destX2;
    private static int destY2;
    private static int targetSet;
    private static int aimDeg;
    private static int aimBase;
    private static int aimDistance;
    private static boolean leftHit;
    private static int turnCount;
    private static SpriteState currentLevel2;
    private static int cursorHeight;
    private static int direction2;
    private static int pivotColumn;
    private static int boxX1;
    private static int boxY1;
    private static int boxX2;
    private static int boxY2;
    private static int shakeCounter;
    private static int spinAngle;
    private static int spinSpeed;
    private static boolean finishing;
    private static boolean aborted;
    private static boolean blockedTurn;
    /**
     * Null until allocated; its length sets how many entries it can order.
     */
    private static int drawOrder[];
    private static int centerColumn;
    private static int minColumn;
    private static int maxColumn;
    private static boolean dropRequested;
    private static int rowOffset;
    private static SpriteState startBlock;
    private static int idleTimer;
    private static int startX2;
    private static int startY2;
    private static boolean flipFlag;
    private static int animPhase2;
    /**
     * The ghost id and timer arrays start null; code using one index in both needs them allocated
     * to the same length.
     */
    private static int ghostIds[];
    private static int ghostTimers[];
    private static boolean ghostsActive;
    private static int itemIndex5;
    private static int extraSlot;
    private static int targetTimer;
    private static int targetFromX;
    private static int targetFromY;
    private static int savedX;
    private static int savedY;
    /**
     * Computed once through BaseCanvas.scaled when this class is initialized. BaseCanvas is
     * initialized first, but the value does not follow any later change there.
     */
    private static int ghostLimit = BaseCanvas.scaled(57);
    private static int curX;
    private static int curY;
    private static Bubble selectedCell;
    /**
     * Starts null, so walking the chain from here visits nothing until a head is set.
     */
    private static Bubble bubbleChainHead = null;
    /**
     * The arrays from here to bubbleHit each have ten slots, so a bubble index from 0 to 9 reaches
     * matching entries across all of them. The object arrays among them start with null elements.
     */
    private static Sprite bubbleSprites2[] = new Sprite[10];
    private static Sprite bubbleShadows[] = new Sprite[10];
    private static int bubbleX[] = new int[10];
    private static int bubbleY[] = new int[10];
    private static byte bubbleSeqIndex[] = new byte[10];
    private static byte stepIndex[] = new byte[10];
    private static int stepTimer[] = new int[10];
    private static boolean bubbleGoesRight[] = new boolean[10];
    private static byte bubbleTarget[] = new byte[10];
    private static boolean  bubbleHit[] = new boolean[10];
    /**
     * A stored length can be up to 127, but each row of pathSteps and pathDelays has 12 slots, so
     * a walk driven by it must stop at 12.
     */
    private static byte pathLength[] = new byte[16];
    /**
     * pathSteps and pathDelays share the 16-by-12 shape, so one path index and one step index
     * address matching entries.
     */
    private static byte pathSteps[][] = new byte[16][12];
    private static int pathDelays[][] = new int[16][12];
    /**
     * Forty-eight byte slots, indexes 0 to 47, walked with sequencePos below.
     */
    private static byte sequenceData[] = new byte[48];
    private static int bubbleCount;
    private static int pathCount2;
    private static int sequenceLength;
    private static int sequencePos;
    private static int phase3;
    private static Sprite animSprite;
    private static Sprite iconImage;
    private static int animTimerA;
    private static int animTimerB;
    private static int animCounter;
    private static int fxX;
    private static int fxY;
    private static int fxStartX;
    private static int fxStartY;
    private static int endX;
    private static int endY;
    private static Bubble bubbleHead;
    private static int aimSlot;
    private static int fxColor;
    private static boolean launchFromRight;
    private static int hintX;
    private static Sprite cursorSprite2;
    private static int bombCount;
    private static int monkeyFacingLeft;
    private static boolean hintVisible;
    private static Sprite cursorImage;
    private static boolean quitRequested;
    private static int hoverTime;
    private static short buttonIds[];
    private static int centerX;
    private static int baseY2;
    private static int altBaseY;
    private static int angleAcc;
    private static int fieldOffsetY;
    private static int maxAngle;
    private static int angularVelocity;
    public static int shotSpriteScale;
    private static int remainingTime;
    private static int gunFrame;
    private static int gunNextFrame;
    private static int loadedType;
    private static int pendingColorB;
    private static int aimState;
    private static int aimDelay;
    private static Animation backgroundImage;
    private static int angleSteps;
    private static Sprite hubSprite;
    private static Sprite loadedBubbleSprite;
    private static Sprite nextBubbleSprite;
    private static int powerCharge;
    public static int shotCharge;
    private static int levelParamS;
    private static int levelParamT;
    private static int levelParamU;
    /**
     * Both menu byte arrays have 22 slots, so one index from 0 to 21 is valid in both.
     */
    private static byte menuBytes[] = new byte[22];
    private static byte menuBytes2[] = new byte[22];
    public static int pendingBunch;
    private static int bonusStreak;
    private static int bonusTimer3;
    /**
     * Short entries hold -32768 to 32767, enough for ids up to 32767.
     */
    private static short animIds[];
    private static short actionIds[];
    private static boolean autoFire;
    /**
     * The flying arrays all start null and are sized when allocated; code that indexes them
     * together needs the same length for all.
     */
    private static Sprite flyingSprites[];
    private static int flyingXs[];

    private static int flyingYs[];
    private static int flyingTypes[];
    private static int flyingTargetSide[];
    private static int flyingAges[];
    private static Bubble flyingTargets[];

    private static int enemyCount;
    private static int enemyEndX;
    private static int enemyEndY;
    private static int enemyIndex;
    /**
     * Package-private, so other classes in the package can read and write enemy states.
     */
    static int enemyStates[];
    /**
     * The other enemy arrays are private and start null; enemyCount cannot exceed whatever length
     * they are given.
     */
    private static int enemyTimers[];
    private static boolean enemyReady[];
    private static Bubble enemyTargets[];
    private static int enemyPaths[];
    private static int enemyFromPos[];
    private static int enemyToPos[];
    private static int enemyAges[];
    /**
     * The effect arrays start null and must be allocated together for one index to be valid across
     * them.
     */
    private static Sprite effectSprites[];
    private static Bubble effectTargets[];
    private static int effectKinds[];
    private static int effectTypes[];
    private static int effectAges[];
    private static int effectPositions[];
    private static int effectRetries[];
    /**
     * Six slots, indexes 0 to 5.
     */
    private static int candidateSlots[] = new int[6];
    private static int difficulty5;
    private static int pathCount3;
    private static int pathDone;
    /**
     * The four path arrays and baseIds below each have 20 slots, so one index from 0 to 19 is
     * valid in all of them.
     */
    private static byte pathKinds[] = new byte[20];
    private static int pathTimes[] = new int[20];
    private static short pathSpeeds[] = new short[20];
    private static byte pathWidths[] = new byte[20];
    private static int elapsed;
    private static int baseCount;
    private static int baseIds[] = new int[20];
    private static int roundLimit;
    private static int rowCount;
    private static int bonus;
    private static int baseY;
    private static int firstRowIndex;
    private static int killedCount;
    private static int mapOriginX;
    private static int mapOriginY;
    private static int mapScale;
    private static byte frameBytes[];
    private static int nodeTotal;
    private static int bgOffset;
    private static int bgWrap;
    private static int bgSpeed;
    private static int drawOrder2[];
    private static int lastPos[];
    public static int hintMode;
    private static int hintStep;
    public static int columnIndex;
    private static int waitTimer;
    public static boolean musicEnabled;
    /**
     * segStarts and segEnds each have 12 slots, so one segment index from 0 to 11 is valid in
     * both.
     */
    private static int segStarts[] = new int[12];
    private static int segEnds[] = new int[12];
    /**
     * Package-private, six flags that start false.
     */
    static boolean bubbleActive[] = new boolean[6];
    private static int nextRowA;
    private static int nextRowB;
    private static byte lookupKeyB[];
    private static byte lookupKeyA[];
    private static byte lookupValue[];
    private static int edgeTable[][];
    private static int halfSegments;
    private static boolean segmentStarted;
    private static int aimAngle3;
    private static int aimAngleB;
    private static int bonusScore;
    private static short breakpoints[];
    /**
     * Forty slots; eventCount starts at 0, and adding more than 40 events without removal would
     * step past the last index.
     */
    private static int eventQueue[] = new int[40];
    private static int eventCount;
    private static String timeText;
    /**
     * Both gaps are 20 and 80 percent of the screen height, multiplied before the divide so that
     * integer division does not drop them to 0: a height of 320 gives 64000/1000 = 64 and
     * 256000/1000 = 256. They are fixed when the class is initialized and ignore any later size
     * change.
     */
    private static int minGap = 200 * BaseCanvas.getScreenHeight() / 1000;
    private static int maxGap = 800 * BaseCanvas.getScreenHeight() / 1000;
    private static int screenHeightUnits2;
    private static int scrollVelocity;
    private static int columnWidth;
    private static int halfSpread;
    private static int minInterval;
    private static int maxInterval;
    /**
     * columnX and columnSpeeds share seven slots, so one column index from 0 to 6 reaches both.
     */
    private static int columnX[] = new int[7];
    private static int columnSpeeds[] = new int[7];
    private static int pendingBonus;
    private static int pendingBonus2;
    private static boolean animating;
    private static int chainCount;
    private static int itemTicks;
    /**
     * Ten sprite slots, all null until assigned.
     */
    private static Sprite bubbleSprites3[] = new Sprite[10];
    private static int endlessLevelCount;
    /**
     * The level and endless-mode tables start null and are filled later; each gets its length
     * then.
     */
    private static byte frequencyTable[];
    private static byte waveLimits[];
    private static byte levelCountTable[];
    private static byte waveTargets[];
    private static int allowedPowerups[];
    private static byte startPowerupTable[];
    private static byte resetPowerupTable[];
    private static byte powerupStepTable[];
    private static byte levelParamTableS[];
    private static byte levelParamTableT[];
    private static byte levelParamTableU[];
    /**
     * Two-level byte tables, null until built; rows may differ in length.
     */
    private static byte tableA[][];
    private static byte tableB[][];
    private static int endlessTicks;
    private static int killsInWave;
    private static int pendingRewards;
    private static int spawnCursor;
    private static int heightCount;
    private static int widthCount;
    private static int bubbleCounts[];
    private static int bonusDelay;
    private static int bubbleDelay;
    private static int bubbleStartX;
    private static int bubbleStartY;
    private static int bubbleRow;
    private static int bubbleCol;
    private static int spawnRow;
    private static int spawnCol;
    private static int spawnCount;
    private static boolean triggersLoaded;
    private static int altBaseFlag;
    private static int hitsLeft2;
    private static Sprite helpButton;
    private static Sprite glowImage;
    private static int chainLength;
    private static int chainIndex;
    /**
     * The seven trigger arrays each have 50 slots, so one trigger index from 0 to 49 is valid
     * across all of them.
     */
    private static int triggerActions[] = new int[50];
    private static int triggerFlags[] = new int[50];
    private static int triggerMustBeTrue[] = new int[50];
    private static int triggerMustBeFalse[] = new int[50];
    private static int triggerSwitchedOn[] = new int[50];
    private static int triggerSwitchedOff[] = new int[50];
    private static int triggerOrder[] = new int[50];
    private static int chainLimit;
    private static int chainTimer;
    private static int chainStep;
    private static int chainCount2;
    private static int chainPhase;
    private static int chainBase;
    private static Animation enemyWidget;
    private static Sprite dangerSprite;
    private static int bossPhase;
    private static int bossTimer;
    private static int bossHits;
    private static Animation bossWidget;
    private static Sprite bossImage;
    private static int bossCount;
    private static int bossIndex2;
    private static int bossDelay;
    private static Animation ammoWidget;
    private static Sprite ammoImage;
    private static int bossX;
    private static int bossY;
    private static Animation exitBackground;
    private static Sprite exitButton;
    private static int bossSpeed;
    private static int trapX;
    private static Animation bigBubbleAnim;
    private static Animation stageSprites[];
    private static Animation stageSprites2[];
    private static Sprite topSprite;
    private static Sprite rowSprites2[];
    private static Sprite altRowSprites[];
    private static Sprite staticSprites[];
    private static int trapY;
    /**
     * Holds each value from 0 to 7 exactly once, so it reorders eight entries with none lost or
     * repeated.
     */
    private static int optionOrder[] = {
            0, 3, 5, 4, 2, 1, 7, 6
    };
    /**
     * The title, subtitle and bar sprites start null and must be assigned before drawing.
     */
    private static Sprite titleSprite;
    private static Sprite subtitleSprite;
    private static Sprite upperBar;
    private static Sprite lowerBar;
}

/*
 * Holds nearly all game state in static fields on one full-screen canvas, so every part of the
 * program reads and writes one shared pool rather than per-instance data. The constructor
 * registers the canvas with Hud, picks a platform id from the system platform string, makes itself
 * the current displayable and starts a thread running this object. showNotify and hideNotify react
 * to the canvas gaining or losing the screen. hideNotify routes into resumeTimer, which marks the
 * game paused and silences audio. resetModes and drawPanel draw text and the panel background, and
 * switch to an offscreen overlay whenever state equals 444.
 */
package game;

import SellaNia.GameState;
import SellaNia.GloftGLMH;
import SellaNia.Hud;
import SellaNia.TextRenderer;

import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements TextRenderer, Runnable {
   /**
    * Zero-length array shared as a default, so callers get a non-null array without allocating
    * one.
    */
   private static byte[] emptyData = new byte[0];
   private static byte[] markerBytes = {2};
   private static byte[] pairTable = {0, 1, 1, 2, 2, 1, 3, 2, 4, 4, 5, 3, 6, 3, 7, 3, 8, 4, 9, 3, 10, 3, 11, 3, 12, 3, 13, 2,
         14, 3, 15, 3, 16, 3, 17, 2, 18, 1, 19, 1, 20, 1, 21, 1, 22, 1, 23, 1, 24, 1, 25, 1, 26, 1, 27, 1, 28, 2, 29,
         1, 30, 1, 31, 1};
   /**
    * Captured once at class initialization from the array above, so it is 0 and would not follow a
    * later reassignment of emptyData.
    */
   private static int emptyDataLength = GameCanvas.emptyData.length;
   /**
    * Half of the 240-pixel screenWidth set in the static block, and centerY below is half of the
    * 320-pixel screenHeight, so the pair names the screen midpoint.
    */
   static int centerX = 120;
   static int centerY = 160;
   /**
    * Reset to -1 by both showNotify and resumeTimer, so a key pressed before the canvas lost the
    * screen is not acted on when it returns.
    */
   static int pendingKey;
   private static int keyHoldTime;
   static Sprite[] sprites;
   static Sprite overlayFont;
   static Sprite textFont;
   private static int previousState;
   /**
    * Latched: resumeTimer sets it from hasFeature(22) only while it is still false, and nothing here
    * clears it, so once true it stays true.
    */
   static boolean interrupted;
   private static String version = "x.x.x";
   private static String versionKey = "MIDlet-Version";
   private static String appTag = "Chuk";
   /**
    * Assigned by the constructor before the worker thread starts, so static code running on that
    * thread sees this canvas.
    */
   private static GameCanvas instance;
   /**
    * 0 for any unrecognised or missing platform string, 1 or 2 for the two device prefixes tested
    * in the constructor.
    */
   private static int platformId;
   private static boolean paused = false;
   private static int resumeAction = -1;
   private static boolean visible = false;
   /**
    * Stamped from the int currentTime in showNotify, and only under the interrupted-resume
    * condition checked there; -1 means never stamped.
    */
   private static long resumeTime = -1L;
   private static boolean exitRequested = false;
   private static boolean running;
   private static long lastFrameTime;
   static int frameCount = 0;
   private static long startTime = 0L;
   private static Image overlayImage;
   private static Graphics overlayGraphics;
   private static Image backImage;
   private static Graphics backGraphics;
   private static Graphics screenGraphics;
   static int currentTime;
   private static int elapsed;
   static int state;
   /**
    * Each menu is an array of item ids. showNotify compares currentMenu with mainMenu by
    * reference, so currentMenu must hold this exact array, not an equal copy, for that check to
    * match.
    */
   private static int[] mainMenu = {68, 3, 4, 5, 22, 6, 7, 68, 61};
   private static int[] languageMenu = {85, 86, 87, 88, 89, 90, 91, 92, 93, 94, 95, 96, 97, 98, 60, 61};
   private static int[] optionsMenu = {5, 14, 16, 18, 21, 60, 61};
   private static int[] pauseMenu = {68, 3, 37, 22, 7, 60, 61};
   private static int menuIndex;
   private static int[] helpMenu;
   private static int[] currentMenu;
   private static int menuRefresh;
   /**
    * Fixed 40-byte buffer whose filled length is tracked separately in keyBufferCount.
    */
   private static byte[] keyBuffer;
   private static byte keyBufferCount;
   private static int menuScroll;
   private static int menuTop;
   private static int menuCount;
   private static int menuSelection;
   /**
    * Cleared to 0 in resumeTimer so no key stays marked as held across a pause.
    */
   private static int keyFlags;
   private static int[] stackValues;
   /**
    * menuStack, selectionStack and stackValues all hold 8 entries and share stackTop as their
    * index, so at most 8 menus can be nested. stackTop of -1 means the stack is empty.
    */
   private static int[][] menuStack;
   private static int[] selectionStack;
   private static int stackTop;
   private static boolean menuLocked;
   private static int cursorX;
   private static int cursorY;
   private static int targetX;
   private static int targetZ;
   private static int targetY;
   private static long loadStartTime;
   private static boolean loading;
   private static int loadProgress;
   /**
    * Starts at -1. showNotify treats -2 while state is 1 as one of the two cases where a resume
    * time is recorded.
    */
   private static int loadStage;
   private static int loadTotal;
   static int level;
   private static int nextLevel;
   static int selectedLevel;
   private static byte[] mapData;
   private static int mapWidth;
   private static short[] tileIndices;
   private static byte[] tileFlags;
   private static int mapHeight;
   private static short[] layerIndices;
   private static byte[] layerFlags;
   static boolean[] collisionMask;
   private static int[] tileColors;
   private static byte[] objectTypes;
   private static byte[] objectParams;
   private static int[] objectX;
   private static int[] objectY;
   private static int[] objectWidth;
   private static int[] objectHeight;
   private static int[] objectState;
   private static Actor[] enemies;
   private static Actor[] projectiles;
   private static int enemyCount;
   private static int projectileCount;
   private static boolean bossActive;
   private static Actor boss;
   private static int bossHealth;
   private static int bossPhase;
   private static short[] pathBuffer;
   private static Actor pathTarget;
   private static int pathLength;
   static boolean pathFound;
   private static int scrollX;
   private static int scrollY;
   private static int scrollSpeed;
   private static int[] frameIds;
   private static boolean shaking;
   private static int shakeTime;
   static Actor player;
   static long playerTimer;
   static Actor weapon;
   static long weaponTimer;
   static long reloadTimer;
   static Actor pickup;
   static long pickupTimer;
   static long effectTimer;
   static Actor effect;
   static byte direction;
   static int playerX;
   static int playerY;
   static boolean jumping;
   static int velocityX;
   static int velocityY;
   private static int groundX;
   private static int groundY;
   private static boolean onGround;
   static Actor platform;
   static int platformX;
   static int platformY;
   private static int comboCount;
   /**
    * The four tier arrays each hold three rising values, for example bronze 10, 15, 20 and
    * platinum 40, 45, 50, so each tier starts where the previous one ends.
    */
   static final int[] bronzeValues;
   static final int[] silverValues;
   static final int[] goldValues;
   static final int[] platinumValues;
   private static int[] percentSteps;
   private static int[][] bonusTable;
   static int bonus;
   private static int bonusType;
   static int lives;
   private static int multiplier;
   static int checkpoint;
   private static int lastCheckpoint;
   private static Actor camera;
   private static Actor cameraAnchor;
   private static int cameraX;
   private static int cameraY;
   private static int cameraMinX;
   private static int cameraMinY;
   private static int cameraMaxX;
   private static int cameraMaxY;
   private static int viewWidth;
   private static int viewHeight;
   private static int cameraSpeed;
   private static int[] forwardKeyMasks;
   private static int keyMaskIndex;
   private static int keyMaskTimer;
   private static int[] reverseKeyMasks;
   private static int cheatStep;
   private static int cheatTimer;
   private static int cheatCode;
   private static int cheatResult;
   private static byte[] saveData;
   private static int saveSize;
   private static int statKills;
   private static int statCoins;
   private static int statTime;
   private static int statDeaths;
   private static int statJumps;
   private static int statSecrets;
   private static boolean statsLoaded;
   static int score;
   private static byte difficulty;
   private static byte controlScheme;
   static int highScore;
   private static int highScoreLevel;
   static int viewX;
   static int viewY;
   static int screenWidth;
   static int screenHeight;
   private static int hudFlash;
   private static boolean hudVisible;
   static final int[] itemCategories;
   static final int[] itemLinks;
   static int itemCount;
   static final int[] itemLimits;
   private static int[] itemOrder;
   private static int selectedItem;
   private static byte[] inventory;
   private static byte[] inventoryCounts;
   static int inventorySize;
   static int inventoryPage;
   private static int shopCursor;
   private static int shopScroll;
   private static int shopPrice;
   private static byte[] unlockFlags;
   private static byte[] achievementFlags;
   private static byte[] trophyFlags;
   private static boolean shopOpen;
   private static int messageId;
   private static int messageTime;
   private static boolean messageVisible;
   private static boolean messageQueued;
   private static int queuedMessage;
   private static byte[] messageText;
   private static long messageStart;
   private static int messageLine;
   private static boolean[] tutorialShown;
   private static boolean tutorialActive;
   private static int tutorialId;
   private static int tutorialStep;
   static int tutorialTimer;
   private static int hintX;
   private static int hintY;
   private static boolean hintVisible;
   private static boolean hintBlink;
   private static int hintTimer;
   private static int[][] enemyDefinitions;
   private static int enemyDefinitionIndex;
   static byte[] enemyDefinitionFlags;
   private static int spawnTimer;
   private static int spawnDelay;
   private static Actor leftWall;
   private static Actor rightWall;
   private static Actor ceiling;
   private static Actor floor;
   private static int horizonY;
   private static int groundLine;
   static Actor[] bullets;
   static Actor[] enemyBullets;
   static Actor[] explosions;
   static Actor[] particles;
   static Actor[] debris;
   static Actor[] coins;
   static Actor[] powerUps;
   static Actor[] platforms;
   static Actor[] decorations;
   static Actor[] doors;
   static Actor exitDoor;
   static Actor[] switches;
   static Actor[] traps;
   static Actor activeTrap;
   static Actor[] ladders;
   static Actor[] ropes;
   static Actor heldRope;
   static Actor heldLadder;
   static Actor carriedItem;
   private static int[] drawOrder;
   static Actor[] drawList;
   static int drawCount;
   static Actor[] updateList;
   static int updateCount;
   private static int updateIndex;
   private static Actor[] tileActors;
   private static int tileActorCount;
   static Actor[] triggers;
   static Actor[] allActors;
   private static boolean sorted;
   private static int[] sortKeys;
   private static int sortCount;
   static int actorCount;
   private static byte[] spawnTypes;
   private static short[] spawnPositionsX;
   private static byte[] spawnFlags;
   private static short[] spawnPositionsY;
   private static short[] spawnParams;
   private static boolean[] spawned;
   static Actor[] spawnedActors;
   private static short[] pathXs;
   private static short[] pathYs;
   private static int[] pathLengths;
   private static short[][] paths;
   private static short[] lastPath;
   private static short[] middlePath;
   private static int waveIndex;
   private static int waveTimer;
   private static int waveSize;
   private static int waveDelay;
   private static int waveLimit;
   private static boolean musicPending;
   private static boolean musicEnabled;
   private static byte[] musicData;
   private static byte currentTrack;
   private static int[] starX;
   private static int[] starY;
   private static int[] starSpeed;
   private static int[] starColor;
   private static int[] starSize;
   private static int starCount;
   static int scrollOffsetX;
   static int scrollOffsetY;
   private static int scrollStep;
   private static int scrollMargin;
   static int scrollDelay;
   private static Random random;
   private static short[] randomTable;
   private static int[] randomSeeds;
   static boolean soundEnabled;
   private static boolean vibrationEnabled;
   static boolean soundLoaded;
   static int currentSound;
   static ByteArrayInputStream[] soundStreams;
   static Player[] players;
   private static byte[] soundTypes;
   private static long soundStartTime;
   private static byte[] soundPriorities;
   static String[] mimeTypes;
   private static boolean[] soundPlaying;
   private static int soundState;
   static int volume;
   static int soundIndex;
   static int soundLoops;
   private static int queuedSound;
   private static int lastSound;
   static int soundCount;
   static boolean soundPaused;
   private static int fileIndex;
   private static int fileOffset;
   private static int[] fileOffsets;
   private static int fileCount;
   private static int fileSize;
   private static byte[][] packData;
   private static short[][] packIndex;
   private static String packName;
   private static int[] packOffsets;
   private static int packCount;
   private static byte[][] packEntries;
   private static boolean firstRun;
   private static long frameStart;
   private static long frameEnd;
   private static int fps;
   private static int fpsCounter;
   private static boolean fpsVisible;
   private static int fpsTimer;
   private static boolean debugMode;
   private static int debugX;
   private static int debugY;
   static short colorText;
   static short colorShadow;
   static short colorHighlight;
   static short colorBackground;
   static short colorBorder;
   private static short colorDisabled;
   static short colorSelected;
   private static short colorTitle;
   private static short colorHint;
   private static short colorWarning;
   private static short colorScore;
   private static short colorLife;
   private static short colorTimer;
   private static short colorBar;
   private static short colorBarBack;
   private static int softKeyLeft;
   private static int softKeyRight;
   private static int softKeyMiddle;
   private static boolean softKeysVisible;
   private static int softKeyTimer;

   static {
      // Runs once at class load, before any constructor, and sizes every fixed pool. Array
      // capacities set here are hard limits, because nothing in view grows them.
      int[] shopMenu = {8, 52, 53, 54, 60, 61};
      helpMenu = new int[]{23, 24, 25, 26, 60, 61};
      keyBuffer = new byte[40];
      keyBufferCount = 0;
      keyFlags = 0;
      // The three stack arrays are allocated together at depth 8 and must keep the same length,
      // since one stackTop indexes all of them.
      stackValues = new int[8];
      menuStack = new int[8][];
      selectionStack = new int[8];
      stackTop = -1;
      loading = false;
      loadProgress = 0;
      loadStage = -1;
      nextLevel = -1;
      selectedLevel = -1;
      pathBuffer = new short[128];
      frameIds = new int[]{343, 348, 356, 359, 362, 364};
      int[] directionX = {0, -7680, 7680, 0, -7680, 7680, -20480, -15360, -15360, 20480, 15360, 15360};
      int[] directionY = {-27136, -20480, -20480, 27136, 20480, 20480, 0, -10240, 10240, 0, -10240, 10240};
      jumping = false;
      velocityX = 0;
      velocityY = 0;
      groundX = -1;
      groundY = -1;
      onGround = false;
      platform = null;
      platformX = 0;
      platformY = 0;
      comboCount = 0;
      bronzeValues = new int[]{10, 15, 20};
      silverValues = new int[]{20, 25, 30};
      goldValues = new int[]{30, 35, 40};
      platinumValues = new int[]{40, 45, 50};
      percentSteps = new int[]{50, 75, 100};
      // Three rows of six bonus amounts each. Row 0 is {500, 250, 100, 0, 0, 0}, so bonuses fall
      // off faster in earlier rows than in later ones.
      bonusTable = new int[][]{{500, 250, 100, 0, 0, 0}, {500, 500, 400, 200, 0, 0}, {500, 500, 500, 400, 200, 0}};
      bonusType = -1;
      multiplier = 1;
      checkpoint = -1;
      lastCheckpoint = -1;
      cameraX = 0;
      // Both key-mask sequences start and end with 262144. The reverse array holds the same four
      // middle masks in opposite order: 128, 512, 8, 2 forward becomes 2, 8, 512, 128.
      forwardKeyMasks = new int[]{262144, 128, 512, 8, 2, 262144};
      keyMaskIndex = 0;
      keyMaskTimer = 0;
      int[] reversedMasks = {262144, 2, 8, 512, 128, 262144};
      reverseKeyMasks = new int[]{262144, 2, 8, 512, 128, 262144};
      cheatStep = 0;
      cheatTimer = 0;
      cheatCode = -1;
      statKills = 0;
      statCoins = 0;
      statTime = 0;
      statDeaths = 0;
      statJumps = 0;
      statSecrets = 0;
      statsLoaded = false;
      viewX = 0;
      viewY = 0;
      screenWidth = 240;
      screenHeight = 320;
      int[][] frameGroups = {{315, 316, 317}, {318, 319}, {320, 321}, {334, 335}, {336, 337}, {322, 323}, {324, 325},
            {326, 327}, new int[0], {338, 339}, {340, 341}, {328, 329}, {330, 331}, {332, 333}, new int[0]};
      itemCategories = new int[]{2, 2, 2, 2, 2, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
      itemLinks = new int[]{-1, -1, -1, -1, -1, -1, -1, 8, -1, -1, -1, -1, 14, -1, -1, -1};
      itemLimits = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 60, -1, -1, -1};
      itemOrder = new int[]{0, 1, 2, 5, 6, 7, 11, 12, 13, 3, 4, 9, 10};
      selectedItem = -1;
      shopOpen = false;
      messageVisible = false;
      messageQueued = false;
      // One flag per tutorial, 39 in all.
      tutorialShown = new boolean[39];
      tutorialStep = 0;
      tutorialTimer = 0;
      hintVisible = false;
      hintBlink = false;
      hintTimer = 0;
      // Fifteen rows of 17 ints. Rows using -1 in columns 5 to 9 and 11 to 14 leave those fields
      // unset, while the other rows fill them.
      enemyDefinitions = new int[][]{{409, 423, 0, 0, 15, -1, -1, -1, -1, -1, 2000, -1, -1, -1, -1, 120, 2},
            {418, 432, 171, 1, 5, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2},
            {422, 436, 57, 1, 80, 25, 0, 44, 0, 13, 0, -1, -1, -1, -1, 120, 2},
            {416, 430, 201, 1, 20, 20, 0, 5, 0, 2, 3000, -1, -1, -1, -1, 85, 0},
            {420, 434, 59, 2, 80, 25, 0, 44, 0, 13, 5000, -1, -1, -1, -1, 120, 2},
            {410, 424, 0, 5, 30, -1, -1, -1, -1, -1, 3000, -1, -1, -1, -1, 120, 2},
            {421, 435, 61, 6, 100, 25, 0, 55, 0, 66, 5000, -1, -1, -1, -1, 120, 1},
            {412, 426, 41, 7, 30, 20, 0, 25, 0, 8, 4000, 48, 49, 50, 51, 85, 1},
            {415, 429, 63, 11, 70, 20, 0, 22, 0, 8, 4500, 58, 59, 58, 59, 85, 1},
            {416, 430, 31, 11, 20, 20, 0, 5, 0, 2, 4000, -1, -1, -1, -1, 85, 1},
            {411, 425, 19, 12, 30, 20, 0, 50, 0, 4, 3500, 44, 45, 46, 47, 85, 1},
            {413, 427, 53, 12, 35, 20, 0, 83, 0, 4, 5000, 52, 53, 54, 55, 85, 1},
            {419, 433, 171, 3, 10, -1, -1, -1, -1, -1, 6000, -1, -1, -1, -1, 120, 2},
            {414, 428, 55, 4, 60, 20, 0, 83, 0, 8, 4000, 56, 57, 56, 57, 85, 1},
            {417, 431, 65, 9, 60, 20, 0, 77, 0, 6, 5500, 60, 61, 62, 63, 85, 1}};
      enemyDefinitionIndex = 0;
      // Sized from enemyDefinitions, so it must stay after that assignment; this gives exactly one
      // flag byte per definition row (15).
      enemyDefinitionFlags = new byte[enemyDefinitions.length];
      horizonY = 120;
      groundLine = 220;
      bullets = new Actor[100];
      enemyBullets = new Actor[50];
      explosions = new Actor[50];
      particles = new Actor[200];
      debris = new Actor[200];
      coins = new Actor[50];
      powerUps = new Actor[10];
      platforms = new Actor[50];
      decorations = new Actor[100];
      doors = new Actor[15];
      exitDoor = null;
      switches = new Actor[10];
      traps = new Actor[50];
      activeTrap = null;
      ladders = new Actor[30];
      ropes = new Actor[50];
      heldRope = null;
      heldLadder = null;
      carriedItem = null;
      // drawOrder, drawList and sortKeys are all 450 long, so one index addresses the same entry
      // in each while sorting draw order.
      drawOrder = new int[450];
      drawList = new Actor[450];
      drawCount = 0;
      updateList = new Actor[256];
      updateCount = 0;
      updateIndex = 0;
      tileActors = new Actor[112];
      tileActorCount = 0;
      triggers = new Actor[20];
      // Capacity 706 for the combined actor list, independent of the per-kind pools above.
      allActors = new Actor[706];
      sortKeys = new int[450];
      // Six parallel spawn arrays of 368 entries. One spawn slot uses the same index in types,
      // positions, flags, params and spawned, so changing one length means changing all six.
      spawnTypes = new byte[368];
      spawnPositionsX = new short[368];
      spawnFlags = new byte[368];
      spawnPositionsY = new short[368];
      spawnParams = new short[368];
      spawned = new boolean[368];
      spawnedActors = new Actor[50];
      pathLengths = new int[3];
      // paths is allocated as three rows of 100 shorts. lastPath and middlePath are references to
      // rows 2 and 1, not copies, so writes through either change paths itself.
      lastPath = (paths = new short[3][100])[2];
      middlePath = paths[1];
      waveLimit = 236;
      musicPending = false;
      musicEnabled = true;
      currentTrack = -1;
      starCount = 0;
      scrollOffsetX = 0;
      scrollOffsetY = 0;
      scrollStep = 8;
      scrollMargin = 48;
      scrollDelay = 10;
      random = new Random();
      soundEnabled = true;
      vibrationEnabled = true;
      soundLoaded = false;
      // -2 is used as the start value, distinct from lastSound's -1.
      currentSound = -2;
      soundStartTime = 0L;
      // Content-type strings of the kind passed to the MIDP media Manager when creating a Player
      // from a stream.
      mimeTypes = new String[]{"audio/amr", "audio/x-wav", "audio/midi"};
      soundPlaying = new boolean[32];
      queuedSound = 0;
      lastSound = -1;
      soundPaused = false;
      fileOffsets = new int[32];
      fileCount = 0;
      fileSize = 0;
      packData = new byte[2][];
      packIndex = new short[2][];
      firstRun = true;
      frameStart = 0L;
      frameEnd = 0L;
      fps = 0;
      fpsCounter = 0;
      fpsTimer = 0;
      debugMode = false;
      debugX = 0;
      debugY = 0;
      softKeysVisible = false;
   }

   /**
    * Order matters. The canvas is attached to Hud before Hud.init, switched to full-screen before
    * being shown, and stored in instance before its thread starts, so the thread never sees a null
    * instance.
    */
   public GameCanvas() {
      Hud.attach(this);
      Hud.init(12);
      int platformType = 0;

      // Sony Ericsson K850 and W890 get their own device id
      String property;
      // System.getProperty returns null when the platform string is undefined, which leaves
      // platformType at 0. Any other prefix also keeps 0.
      if ((property = System.getProperty("microedition.platform")) != null) {
         if (property.startsWith("SonyEricssonK850")) {
            platformType = 1;
         } else if (property.startsWith("SonyEricssonW890")) {
            platformType = 2;
         }
      }

      platformId = platformType;
      this.setFullScreenMode(true);
      instance = this;
      // Display.getDisplay takes the MIDlet, so GameState.game must already be set when a canvas
      // is constructed.
      Display.getDisplay(GameState.game).setCurrent(this);
      (new Thread(this)).start();
   }

   /**
    * Called by the platform when the canvas becomes visible. It restarts the Hud timer, clears
    * paused and any stale key, and moves the sound state to 5.
    */
   protected final void showNotify() {
      Hud.resumeTimer();
      visible = true;
      Thread.yield();
      paused = false;
      pendingKey = -1;
      setSoundState(5);
      // In state 5 the menu is flagged for refresh, since its contents may need redrawing after
      // the screen was lost.
      if (state == 5) {
         menuRefresh = 1;
      }

      // && binds tighter than ||, so a resume time is stamped only when interrupted and either
      // (state 2 showing mainMenu) or (state 1 at loadStage -2). Example: interrupted true, state
      // 1, loadStage -2 gives resumeTime = currentTime. State 1 with loadStage -1 leaves it
      // untouched.
      if (interrupted && (state == 2 && currentMenu == mainMenu || state == 1 && loadStage == -2)) {
         resumeTime = currentTime;
      }

   }

   /**
    * Called by the platform when the canvas is hidden. It stops the Hud timer, yields, then runs
    * resumeTimer, which does the actual pausing.
    */
   protected final void hideNotify() {
      Hud.pauseTimer();
      Thread.yield();
      resumeTimer();
   }

   /**
    * Only makes this canvas the current displayable again; it returns nothing and checks no timer.
    */
   public final void isTimerRunning() {
      Display.getDisplay(GameState.game).setCurrent(this);
   }

   /**
    * Despite its name, it puts the game into the paused state. It sets paused, drops the pending
    * key, latches interrupted while sound 22 plays, suspends audio, sets sound state 3 and clears
    * held keys.
    */
   public static void resumeTimer() {
      paused = true;
      pendingKey = -1;
      if (!interrupted) {
         interrupted = hasFeature(22);
      }

      suspendAudio();
      setSoundState(3);
      keyFlags = 0;
      // States 2 and 6 need no resume action. In state 4, resumeAction becomes 2 only if
      // canResume() agrees. Every other state leaves resumeAction unchanged. Nothing follows the
      // switch, so return and break end the same way.
      switch(state) {
      case 2:
      case 6:
         return;
      case 4:
         if (canResume()) {
            resumeAction = 2;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Suspends audio first, then restarts music only when music is both pending and enabled. If
    * either flag is false, audio stays silent.
    */
   public static void pauseTimer() {
      suspendAudio();
      if (musicPending && musicEnabled) {
         setMusicPlaying(true);
      }

   }

   /**
    * Draws a string through one of two sprite fonts. Styles 2 and 6 pick the alternate frame (1 on
    * the overlay font, 3 on the text font), and every other style uses frame 0.
    */
   public final void resetModes(Graphics graphics, int x, int y, byte style, String text, int anchor) {
      byte[] bytes;
      try {
         // String.getBytes uses the platform default encoding, so the bytes passed to the font
         // follow that encoding.
         bytes = text.getBytes();
      } catch (Exception e) {
         bytes = text.getBytes();
      }

      if (style == 2 || style == 6) {
         if (state == 444) {
            overlayFont.setFrame(1);
         } else {
            textFont.setFrame(3);
         }
      } else if (state == 444) {
         overlayFont.setFrame(0);
      } else {
         textFont.setFrame(0);
      }

      try {
         // In state 444, text goes into the offscreen overlay and the whole overlay image is then
         // copied to the target at 0,0. Anchor 20 is Graphics.TOP (16) plus Graphics.LEFT (4).
         if (state == 444) {
            overlayFont.drawBytes(overlayGraphics, bytes, x, y, anchor);
            graphics.drawImage(overlayImage, 0, 0, 20);
            return;
         }

         // Outside state 444 the graphics argument is unused, because the text font draws without
         // it.
         textFont.drawBytes(bytes, x, y, anchor);
      } catch (Exception e) {
      }

   }

   /**
    * Returns 1 only when the language code is "BR". A null code or any other code, "SP" included,
    * yields 0.
    */
   public final byte getAlignment() {
      return (byte)(GloftGLMH.languageCode != null ? (!GloftGLMH.languageCode.equals("BR") ? (!GloftGLMH.languageCode.equals("SP") ? 0 : 0) : 1) : 0);
   }

   /**
    * Does nothing outside state 444. In that state it clips the target to the full 240 by 320
    * screen, prepares the overlay and fills a gradient into overlayGraphics, not into the graphics
    * argument; any exception is ignored.
    */
   public final void drawPanel(Graphics graphics) {
      try {
         if (state == 444) {
            graphics.setClip(0, 0, 240, 320);
            prepareOverlay();
            fillGradient(overlayGraphics, 0, 320, -847151431, -843467302, 16777215);
         }
      } catch (Exception e) {
      }

   }
}

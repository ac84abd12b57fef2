/*
 * Static helpers that drive several screens through phase-numbered handlers. In each handler,
 * phase 0 prepares state, 1 polls and advances, 2 draws and 3 tears down. handleState0 reads the
 * next screen id from GameCanvas.peekInput and fills GameCanvas's sprite, object and
 * sound-priority tables for that screen. It keeps the tier in tier, so the group-two button
 * assets are scheduled again only for some screens or after a tier change. Screen changes are
 * requested with GameCanvas.pushInput followed by GameCanvas.hasInput, and the private helpers add
 * or remove rectangular touch areas on the 240 by 432 screen. All state lives in static fields
 * shared between calls.
 */
package app.puzzle;

import SellaNia.GloftGLMH;
import javax.microedition.midlet.MIDlet;

public final class DateEntryScreen {
   /**
    * Set in phase 0 of handleState0 and read again in its phase 3 and in handleState1, so both see
    * the screen chosen at load time.
    */
   private static int screenId;
   /**
    * Tier the group-two tables were last scheduled for; compared with GameCanvas.tier so that a
    * tier change triggers a reload, and updated only in handleState0 phase 3.
    */
   public static int tier;
   /**
    * Read in pairs: tier t supplies indices 2t and 2t+1 as pendingCount and flagBits, so tier 2
    * reads 10653704 and 13221218.
    */
   private static int[] palette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
   /**
    * Tick counter cleared in handleState1 phase 0 and advanced in its phase 1 to delay leaving the
    * screen.
    */
   private static int lastKey;
   private static int pageIndex;
   private static int rangeMax = 15;
   private static int[] bitValues = {2, 2, 8, 64, 512};
	/**
	 * Each entry i has its low i bits set (2^i - 1), for example index 3 gives 7.
	 */
    /**
     * Entry n has its low n bits set, for example entry 3 is 7 (binary 111).
     */
   private static int[] bitMasks = {0, 1, 3, 7, 15};
   private static int selectedIndex = 0;
   public static boolean isMuted;
   private static String[] textLines;
   private static int textIndex;
    /**
     * Built once when the class initialises, by casting GameScreen.glApp to MIDlet, so glApp must
     * already be set by then. It is the "MIDlet-Version" property followed by "|", and a missing
     * property appends the text "null".
     */
  /**
   * Built when the class initialises, so GameScreen.glApp must already hold the MIDlet by then;
   * the version property is followed by "|".
   */
   /**
    * Built once at class load from the MIDlet-Version property plus "|"; the cast requires
    * GameScreen.glApp to be set before this class is first used, and a missing property appends
    * the text null.
    */
   private static String versionTag = new StringBuffer().append(((MIDlet) GameScreen.glApp).getAppProperty("MIDlet-Version"))
         .append("|").toString();
   private static int[] barColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199,
         16711935, 0};
   private static boolean textDirty;
   private static int menuIndex;
   private static int menuCount;
   private static int menuTop;
   private static int menuOffset;
   private static int screenMode;
  /**
   * Offset added to the computed tier while cheatEnabled lets keys browse tiers on sub-screen 5;
   * every init resets it to 0.
   */
   private static int dragOffset;
	/**
	 * handleState55 page: 0 shows the timed message, 1 shows the two-choice question.
	 */
   private static int cursorIndex;
	/**
	 * Result of handleState55: 1 when the confirmed selection was 1, otherwise 0.
	 */
   private static int frame;
   private static int[] itemIds;
   private static String[] itemNames;
   private static int[] itemValues;
   private static String[] itemLabels;
	/**
	 * Milliseconds spent on handleState55's message page, compared with 4000.
	 */
   private static int itemCount;
   private static int itemTotal;
   private static StringBuffer textBuffer;
   private static String pendingText;
	/**
	 * Indexed by month minus one when the date in step 5 is validated.
	 */
   /**
    * February holds 29, so a lookup by month index accepts the leap day in any year.
    */
   public static final byte[] daysInMonth;
   private static int[] gridMasks;
   private static boolean flashOn;
   private static boolean quitRequested;
  /**
   * When this is set before init, both saves are skipped and the screen opens directly on the
   * choice screen 10; init then clears it.
   */
   private static boolean exitRequested;
   private static boolean resetNeeded;
   public static boolean showBar;
   private static long startTime;
   private static int splashTicks;
   private static boolean splashReady;
   private static boolean pendingReset;
   private static int lastHighlight;
   private static boolean redrawNeeded;
  /**
   * Init reuses dragStartX with dragDeltaX, and dragStartY with dragDeltaY, to hold the index and
   * value of the lowest and the highest tier score.
   */
   private static int dragStartX;
   private static int dragStartY;
   public static boolean debugMode;
   static boolean altSoftKeys;
   static boolean introMusicStarted;
   static int[] screenList;
   static int[] extraScreens;
   private static int baseX;
   private static int baseY;
	
	/**
	 * While false, the menu re-runs layoutItems(false) on every update.
	 */
    /**
     * Screen 3 toggle: selects label 621 when true and 622 when false, and sets subMode to 1 or 2.
     */
   private static boolean expanded;
   private static int fadeStep;
   private static boolean flashing;
   private static boolean gameOver;
    /**
     * When true, the menu screen skips key navigation and draws the message, timer and HUD overlay
     * instead of its own background and arrows.
     */
   private static boolean illuminated;
   private static int[] modeScreens;
   private static int dragDeltaX;
   private static int dragDeltaY;
   private static boolean hasReward;
	/**
	 * Filled on stats entry with 100 minus save fields 400 to 408.
	 */
   private static byte[] saveBuffer;
   private static byte[] loadBuffer;
   private static boolean saveDirty;
   private static String[] menuTitles;
   private static String[] helpLines;
   private static int helpIndex;
   private static String inputText;
   private static int inputLength;
   private static String clockText;
   private static int countdown;
	/**
	 * String index of the label drawn for choice 0; hiScore holds the one for choice 1.
	 */
   private static int blinkTimer;
   private static int pendingSlot;
   private static int cheatProgress;
   private static boolean cheatActive;
	/**
	 * Decides what menu phase 3 does: when false it clears saved areas and sets this flag; while
	 * true later exits restore touch areas instead, until a choice of 2 sets it false again.
	 */
   private static boolean endScreenShown;
   private static int cheatTimer;
   private static int flashPhase;
   private static boolean confirmShown;
   private static int animFrame;
   private static int frameTicks;
	/**
	 * Scroll position handed to drawWrappedText on the about screen; it resets to 0 once the text
	 * has fully scrolled.
	 */
   private static int frameCounter;
   private static int barUnit;
   static boolean altPalette;
   private static boolean paused;
   private static int lastInput;
	/**
	 * -1 means the level-select intro is still to be shown; otherwise it is the index of the
	 * current levelData pair.
	 */
   private static int lastTouch;
   private static int lastHit;
   private static int lastPointer;
   private static int levelIndex;
   private static int hiScore;
   private static int[] iconIndices;
   private static boolean firstRun;
   private static int fontBase;

   static {
      String[] alphabet = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S",
            "T", "U", "V", "W", "X", "Y", "Z", "0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};
      daysInMonth = new byte[]{31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
      digitMasks = new int[]{768, 1023, 960, 1023, 896, 1023, 1023, 1023};
      flashOn = false;
      quitRequested = false;
      showBar = false;
      pendingReset = false;
      // Starting at -1 makes the first createButtons call build the buttons unless the tier itself
      // is -1.
      lastHighlight = -1;
      debugMode = false;
      screenList = new int[]{18};
      extraScreens = new int[0];
      baseY = 0;
      gameOver = false;
      inputLocked = false;
      illuminated = true;
      levelData = new int[]{15, 0, 16, 0, 18, 0, 17, 0, 19, 0};
      inputText = "";
      cheatProgress = 0;
      cheatActive = false;
      flashPhase = 0;
      levelIndex = 0;
      int[] themeDefault = {3692177, 8794430, 7689500, 2973241, 9253345};
      int[] themeBlue = {3957247, 10892089, 14925343, 3397177, 10050038};
      int[] themeLight = {6210303, 16729689, 16765505, 9699169, 6098851};
      int[] themeSky = {435199, 14241374, 11824433, 1292120, 10050038};
      int[] themeDeep = {418553, 12331838, 8668439, 166461, 6098851};
      int[] themePale = {7328255, 15967151, 15969657, 6091920, 13280255};
      iconIndices = new int[]{0, 1, 2, 3, 4};
      firstRun = true;
   }

   /**
    * Loading step between screens. Phase 0 picks the resources for the queued screen, phase 1
    * steps the loader, phase 2 draws the loading screen and phase 3 records the loaded tier.
    */
   public static void handleState0(int phase) {
      if (phase == 0) {
         // screenId is assigned in the first operand, so it is always updated even when the whole
         // test fails. Group-two assets are rescheduled only for screen 6, screens 8 to 12, or a
         // tier other than tier.
         if ((screenId = GameCanvas.peekNextState()) == 6 || tier != GameCanvas.tier || screenId >= 8 && screenId <= 12) {
            if (screenId == 6 || screenId >= 8 && screenId <= 12) {
               // Screen 8 differs from screens 6 and 9 to 12 only in the pendingCount value; the
               // type list and flagBits are the same.
               if (screenId == 8) {
                  GameCanvas.group2Count = 3;
                  GameCanvas.group2Types = new int[]{23, 1, 24, 1, 25, 1};
                  GameCanvas.pendingCount = 5328205;
                  GameCanvas.flagBits = 6858447;
               } else {
                  GameCanvas.group2Count = 3;
                  GameCanvas.group2Types = new int[]{23, 1, 24, 1, 25, 1};
                  GameCanvas.pendingCount = 16089387;
                  GameCanvas.flagBits = 6858447;
               }
            } else if (GameCanvas.tier < 6) {
               GameCanvas.group2Count = 3;
               GameCanvas.group2Types = new int[]{23, 1, 24, 1, 25, 1};
               if (GameCanvas.tier >= 0) {
                  GameCanvas.pendingCount = palette[GameCanvas.tier * 2];
                  GameCanvas.flagBits = palette[GameCanvas.tier * 2 + 1];
               }
            }
         }

         // Each case sets the sprite table and, for some screens, an object table with matching
         // sound priorities. Unset slots stay 0 from array creation.
         switch (screenId) {
            case 2:
               GameCanvas.group1Count = 18;
               GameCanvas.group1Types = new int[]{
                  6,
                  11,
                  16,
                  255,
                  3,
                  1,
                  10,
                  4,
                  9,
                  5,
                  8,
                  5,
                  5,
                  1,
                  4,
                  15,
                  7,
                  4,
                  11,
                  1,
                  12,
                  3,
                  15,
                  1,
                  -1,
                  0,
                  19,
                  -1,
                  2,
                  1,
                  20,
                  -1,
                  21,
                  1,
                  22,
                  1
               };
               // The first blob entry shifts with GameCanvas.language, so language 1 selects 63.
               GameCanvas.blobOffsets = new int[]{62 + GameCanvas.language, 17};
               GameCanvas.blobCount = 2;
               break;
            case 19:
               GameCanvas.spriteCount = 1;
               GameCanvas.spriteTypes = new int[]{76, 1};
               break;
            case 18:
               GameCanvas.spriteCount = 3;
               GameCanvas.spriteTypes = new int[]{44, 255, 45, 255, 46, 1};
               break;
            case 17:
               GameCanvas.spriteCount = 2;
               GameCanvas.spriteTypes = new int[]{48, 255, 49, 1};
               break;
            case 16:
               GameCanvas.spriteCount = 3;
               GameCanvas.spriteTypes = new int[]{57, 255, 58, 255, 59, 255};
               break;
            case 15:
               GameCanvas.spriteCount = 1;
               GameCanvas.spriteTypes = new int[]{41, 255};
               break;
            // Screen 55 and any id not listed only clear GameCanvas.reloading, leaving the earlier
            // tables in place.
            case 55:
            default:
               GameCanvas.reloading = false;
               break;
            case 14:
            case 141:
               int spriteTotal = 3;
               if (screenId == 140) {
                  spriteTotal++;
               }

               GameCanvas.spriteCount = spriteTotal;
               GameCanvas.spriteTypes = new int[]{26, 1, 14, 1, 74, 1, 75, 1};
               // Ten object slots are made; slots 0, 2, 4 and 5 keep offset 0 and priority 0.
               GameCanvas.objectCount = 10;
               GameCanvas.objectOffsets = new int[10];
               GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
               GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
               GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
               GameCanvas.objectOffsets[1] = 96;
               GameCanvas.soundPriorities[1] = 0;
               GameCanvas.objectOffsets[3] = 102;
               GameCanvas.soundPriorities[3] = 2;
               GameCanvas.objectOffsets[6] = 100;
               GameCanvas.soundPriorities[6] = 4;
               GameCanvas.objectOffsets[7] = 101;
               GameCanvas.soundPriorities[7] = 4;
               GameCanvas.objectOffsets[8] = 103;
               GameCanvas.soundPriorities[8] = 4;
               GameCanvas.objectOffsets[9] = 29;
               GameCanvas.soundPriorities[9] = 4;
               break;
            case 13:
               GameCanvas.spriteCount = 2;
               GameCanvas.spriteTypes = new int[]{72, 1, 73, 3};
               GameCanvas.objectCount = 5;
               GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
               GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
               GameCanvas.objectOffsets[1] = 89;
               GameCanvas.soundPriorities[1] = 2;
               GameCanvas.objectOffsets[2] = 90;
               GameCanvas.soundPriorities[2] = 3;
               GameCanvas.objectOffsets[3] = 91;
               GameCanvas.soundPriorities[3] = 4;
               GameCanvas.objectOffsets[4] = 92;
               GameCanvas.soundPriorities[4] = 5;
               break;
            case 10:
               GameCanvas.spriteCount = 1;
               GameCanvas.spriteTypes = new int[]{26, 1};
               GameCanvas.objectCount = 2;
               GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
               GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
               GameCanvas.objectOffsets[0] = 96;
               GameCanvas.soundPriorities[0] = 0;
               break;
            case 9:
               GameCanvas.spriteCount = 1;
               GameCanvas.spriteTypes = new int[]{26, 1};
               GameCanvas.objectCount = 2;
               GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
               GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
               GameCanvas.objectOffsets[0] = 96;
               GameCanvas.soundPriorities[0] = 0;
               break;
            case 8:
               GameCanvas.spriteCount = 1;
               GameCanvas.spriteTypes = new int[]{26, 1};
               GameCanvas.objectCount = 2;
               GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
               GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
               GameCanvas.objectOffsets[0] = 96;
               GameCanvas.soundPriorities[0] = 0;
               break;
            case 6:
               GameCanvas.spriteCount = 2;
               GameCanvas.spriteTypes = new int[]{26, 1, 75, 1};
               // Slot 2 gets sound priority 1 but keeps offset 0.
               GameCanvas.objectCount = 5;
               GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
               GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
               GameCanvas.objectOffsets[0] = 28;
               GameCanvas.soundPriorities[0] = 3;
               GameCanvas.objectOffsets[1] = 96;
               GameCanvas.soundPriorities[1] = 0;
               GameCanvas.soundPriorities[2] = 1;
               GameCanvas.objectOffsets[3] = 102;
               GameCanvas.soundPriorities[3] = 2;
               GameCanvas.objectOffsets[4] = 29;
               GameCanvas.soundPriorities[4] = 3;
               break;
            case 5:
               GameCanvas.spriteCount = 2;
               int spriteOffset = 0;
               // Only savedState 1 moves the first sprite type from 69 to 70; states 0, 2 and any
               // other value keep 69.
               switch (GloftGLMH.savedState) {
                  case 0:
                     spriteOffset = 0;
                     break;
                  case 1:
                     spriteOffset = 1;
                     break;
                  case 2:
                     spriteOffset = 0;
                     break;
                  default:
                     break;
               }

               GameCanvas.spriteTypes = new int[]{spriteOffset + 69, 1, 71, 1};
               GameCanvas.objectCount = 1;
               GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
               GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
               GameCanvas.objectOffsets[0] = 28;
               GameCanvas.soundPriorities[0] = 0;
               GameCanvas.reloading = false;
               break;
            // Last case of the switch, so it needs no break.
            case 3:
               GameCanvas.spriteCount = 1;
               GameCanvas.spriteTypes = new int[]{1, 1};
               GameCanvas.reloading = false;
         }

         // Screens 15 to 19, the ones mapItemIndex maps to 0 to 4, also get a 15-slot object
         // table. Slot 12 stays 0, and slot 14 is filled only for tiers 0 to 5.
         if (screenId >= 15 && screenId <= 19) {
            GameCanvas.objectCount = 15;
            GameCanvas.objectOffsets = new int[GameCanvas.objectCount];
            GameCanvas.soundPriorities = new int[GameCanvas.objectCount];
            GameCanvas.objectOffsets[0] = 80;
            GameCanvas.soundPriorities[0] = 7;
            GameCanvas.objectOffsets[1] = 81;
            GameCanvas.soundPriorities[1] = 6;
            GameCanvas.objectOffsets[2] = 82;
            GameCanvas.soundPriorities[2] = 8;
            GameCanvas.objectOffsets[3] = 83;
            GameCanvas.soundPriorities[3] = 4;
            GameCanvas.objectOffsets[4] = 84;
            GameCanvas.soundPriorities[4] = 5;
            GameCanvas.objectOffsets[5] = 85;
            GameCanvas.soundPriorities[5] = 2;
            GameCanvas.objectOffsets[6] = 86;
            GameCanvas.soundPriorities[6] = 2;
            GameCanvas.objectOffsets[7] = 87;
            GameCanvas.soundPriorities[7] = 1;
            GameCanvas.objectOffsets[8] = 93;
            GameCanvas.soundPriorities[8] = 1;
            GameCanvas.objectOffsets[9] = 94;
            GameCanvas.soundPriorities[9] = 1;
            GameCanvas.objectOffsets[10] = 95;
            GameCanvas.soundPriorities[10] = 1;
            GameCanvas.objectOffsets[11] = 96;
            GameCanvas.soundPriorities[11] = 0;
            GameCanvas.objectOffsets[13] = 102;
            GameCanvas.soundPriorities[13] = 1;
            int tierObject = -1;
            // For example, tier 3 gives object 36, while a tier of 6 leaves tierObject at -1 so
            // slot 14 stays 0.
            switch (GameCanvas.tier) {
               case 0:
                  tierObject = 32;
                  break;
               case 1:
                  tierObject = 33;
                  break;
               case 2:
                  tierObject = 34;
                  break;
               case 3:
                  tierObject = 36;
                  break;
               case 4:
                  tierObject = 31;
                  break;
               case 5:
                  tierObject = 30;
            }

            if (tierObject != -1) {
               GameCanvas.objectOffsets[14] = tierObject;
               GameCanvas.soundPriorities[14] = 1;
            }

            // The warning flag is cleared and running sounds are stopped before this screen's
            // sounds are loaded.
            GameCanvas.warned = false;
            GameCanvas.stopSounds();
         }
      }

      // hasInput is called only once loadStep returns true, and its result is discarded; until
      // then each phase-1 call simply steps the loader again.
      if (phase == 1 && GameCanvas.loadStep()) {
         GameCanvas.advanceState();
      }

      if (phase == 2) {
         // Both soft keys get -5 while the loading screen is shown.
         GameCanvas.drawSlotsFrame(-5, -5);
         GameCanvas.drawLoadingScreen(GameCanvas.graphics);
      }

      if (phase == 3) {
         // Repeats the phase-0 test without the assignment, so tier takes the new tier
         // exactly when phase 0 rescheduled the group-two assets; later loads then see matching
         // tiers.
         if (screenId == 6 || tier != GameCanvas.tier || screenId >= 8 && screenId <= 12) {
            tier = GameCanvas.tier;
         }

         Layout.releaseAll();
      }
   }

   /**
    * Phase 0 resets the canvas and, for screen 6 or a new tier, drops the group-two sprites so
    * createButtons must rebuild them. Phase 1 moves on after a short delay.
    */
   public static void handleState1(int phase) {
      if (phase == 0) {
         GameCanvas.unloadResources();
         if (screenId == 6 || tier != GameCanvas.tier) {
            // The null test sits in the loop condition, so a missing sprite array skips the loop
            // instead of failing.
            for (int index = 0; GameCanvas.group2Sprites != null && index < GameCanvas.group2Sprites.length; index++) {
               if (GameCanvas.group2Sprites[index] != null) {
                  // Each sprite's image data is cleared before the array is dropped, so the image
                  // reference goes even if the Layout itself is still held elsewhere.
                  GameCanvas.group2Sprites[index].imageData = null;
               }
            }

            GameCanvas.group2Sprites = null;
            GameCanvas.group2Types = null;
         }

         Layout.releaseAll();
         lastKey = 0;
      }

      if (phase == 1) {
         // Post-increment means calls see 0, 1, 2 and so on; the sixth call, which sees 5, and
         // every later one call hasInput.
         if (lastKey++ >= 5) {
            GameCanvas.advanceState();
         }
      }
   }

   /**
    * Only phase 0 does anything: it stores 213, 214 and 215, then queues screens 55 and 5 in that
    * order before calling hasInput.
    */
   public static void handleState2(int phase) {
      if (phase == 0) {
         itemIdA = 213;
         blinkTimer = firstOptionTextId = 214;
         hiScore = secondOptionTextId = 215;
         GameCanvas.pushState(55, true);
         GameCanvas.pushState(5, true);
         GameCanvas.advanceState();
      }
   }

   /**
    * Phase 0 allocates the one-slot dateDigits array that drawButtons later writes and sets a
    * full-screen clip. In phase 1 startTime is set to 4001 just before the > 4000 test, so the
    * first phase-1 call always queues screen 2.
    */
   public static void handleState3(int phase) {
      if (phase == 0) {
         GameCanvas.dateDigits = new int[1];
         System.currentTimeMillis();
         GameCanvas.graphics.setClip(0, 0, 240, 432);
      }

      if (phase == 1) {
         startTime = 4001L;
         if (startTime > 4000L) {
            GameCanvas.pushState(2, true);
            GameCanvas.advanceState();
         }
      }
   }

   /**
    * Registers or, with true, removes a single touch area with id 0 covering the whole 240 by 432
    * screen.
    */
   private static void drawFullArea(boolean clear) {
      if (clear) {
         GameCanvas.removeTouchArea(0);
      } else {
         GameCanvas.addTouchArea(0, 0, 240, 432, 0);
      }
   }

   /**
    * Splash screen. Phase 0 registers the full-screen touch area and sets the clip and menu mode
    * 0, phase 1 turns touches and keys into leaving for screen 6, phase 2 draws, and phase 3
    * removes the touch area.
    */
   public static void handleState5(int phase) {
      if (phase == 0) {
         drawFullArea(false);
         if (screenMode == 1) {
            GameCanvas.showSoftKeys = false;
         }

         GameCanvas.graphics.setClip(0, 0, 240, 432);
         GameCanvas.setMenuMode(0);
      }

      if (phase == 1) {
         int touchId;
         // A touch on a registered area is replayed as the simulated key 262176. Without a touch,
         // the touch id goes back to -1 and pressed is cleared, so a released finger stops
         // counting.
         if ((touchId = GameCanvas.getTouchedId()) != -1) {
            GameCanvas.lastTouchId = touchId;
            GameCanvas.setKeys(262176);
         } else {
            GameCanvas.lastTouchId = -1;
            GameCanvas.pressed = false;
         }

         // any key except 0x1000 leaves the splash once it has been shown long enough
         if (splashReady && (GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && (GameCanvas.pressedKeys & 0x1000) == 0) {
            // Sounds are stopped before screen 6 is queued, so splash audio does not carry into
            // the next screen.
            GameCanvas.stopSounds();
            GameCanvas.pushState(6, true);
            GameCanvas.advanceState();
         }
      }

      if (phase == 2) {
         GameCanvas.graphics.setClip(0, 0, 240, 432);
         // The background is drawn at (120, 216), the midpoint of the 240 by 432 screen.
         GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 2, 120, 216, 0, 0, 0);
         // splashReady is set in the draw phase, before the counter rises. splashTicks is 6 after
         // six draws, so the seventh draw sets the flag and key input is honoured only from then
         // on.
         if (splashTicks > 5) {
            splashReady = true;
         }

         // The label's palette is set to 6 on every frame before it is drawn.
         GameCanvas.group1Sprites[0].setStyle(6);
         GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 223, 17);
         splashTicks++;
      }

      if (phase == 3) {
         drawFullArea(true);
      }
   }

   /**
    * Adds four full-width rows, ids 0 to 3, that are 41 high and start at y 32 with a 53-pixel
    * step. Ids 4 to 9 follow in a two-column grid: pairs (4,5), (6,7) and (8,9) at y 244, 297 and
    * 350, with x 10 and 130, each 100 wide.
    */
   private static void drawButtons(boolean clear) {
      if (clear) {
         GameCanvas.removeTouchArea(0);
         GameCanvas.removeTouchArea(1);
         GameCanvas.removeTouchArea(2);
         GameCanvas.removeTouchArea(3);
         // dateDigits[0] is fixed at 4 as the first grid id, so removal covers exactly ids 4 to 9
         // as created by the add branch. This relies on dateDigits having been allocated, as
         // handleState3 phase 0 does.
         GameCanvas.dateDigits[0] = 4;

         for (int area = GameCanvas.dateDigits[0]; area < GameCanvas.dateDigits[0] + 6; area++) {
            GameCanvas.removeTouchArea(area);
         }

         // Clearing the touch state on removal keeps a press on a removed area from being read by
         // the next screen.
         GameCanvas.lastTouchId = -1;
         GameCanvas.pressed = false;
      } else {
         int y = 32;
         int x = 10;
         GameCanvas.addTouchArea(x, y, 220, 41, 0);
         y += 53;
         GameCanvas.addTouchArea(x, y, 220, 41, 1);
         y += 53;
         GameCanvas.addTouchArea(x, y, 220, 41, 2);
         y += 53;
         GameCanvas.addTouchArea(x, y, 220, 41, 3);
         y += 53;
         GameCanvas.dateDigits[0] = 4;
         int columnX = 60;

         for (int area = GameCanvas.dateDigits[0]; area < GameCanvas.dateDigits[0] + 6; area++) {
            GameCanvas.addTouchArea(columnX - 50, y, area == 3 ? 220 : 100, 41, area);
            // Even ids place the left cell and switch to the right column; odd ids close the row,
            // return to the left column and move 53 pixels down.
            if (area % 2 == 1) {
               columnX = 60;
               y += 53;
            } else {
               columnX = 180;
            }
         }
      }
   }

   /**
    * Same area as drawFullArea, but it clears lastTouchId and pressed both when adding and when
    * removing, so no earlier touch carries over.
    */
   private static void drawBlank(boolean clear) {
      GameCanvas.lastTouchId = -1;
      GameCanvas.pressed = false;
      if (clear) {
         GameCanvas.removeTouchArea(0);
      } else {
         GameCanvas.addTouchArea(0, 0, 240, 432, 0);
      }
   }

   /**
    * One 230 by 41 area with id 0 at (10, 59); both loops run exactly once.
    */
   private static void drawSingleItem(boolean clear) {
      if (clear) {
         for (int index = 0; index < 1; index++) {
            GameCanvas.removeTouchArea(0);
         }
      } else {
         int offsetY = 0;

         for (int index = 0; index < 1; index++) {
            GameCanvas.addTouchArea(10, offsetY + 1 * 59, 230, 41, 0);
         }
      }
   }

   /**
    * Two 140 by 25 areas with ids 0 and 1 at y 132 and 167; their x is 56 shifted by baseX.
    */
   private static void drawTwoItems(boolean clear) {
      if (clear) {
         GameCanvas.removeTouchArea(0);
         GameCanvas.removeTouchArea(1);
      } else {
         int x = 56 + baseX;
         int y = 132;

         for (int index = 0; index < 2; index++) {
            GameCanvas.addTouchArea(x, y, 140, 25, index);
            y += 35;
         }
      }
   }

   /**
    * Three 220 by 41 areas with ids 0 to 2 at x 10 and y 94, 147 and 200.
    */
   private static void drawThreeItems(boolean clear) {
      if (clear) {
         GameCanvas.removeTouchArea(0);
         GameCanvas.removeTouchArea(1);
         GameCanvas.removeTouchArea(2);
      } else {
         int y = 94;
         int x = 10;

         for (int index = 0; index < 3; index++) {
            GameCanvas.addTouchArea(x, y, 220, 41, index);
            y += 53;
         }
      }
   }

   /**
    * Rebuilds the three group-two styles only when the tier differs from lastHighlight. The array
    * is reused if present, and handleState1 nulls it on a tier change so it is made again here. Only
    * the first style takes the tier as its palette; the other two get option 1 set.
    */
   private static void createButtons() {
      if (GameCanvas.tier != lastHighlight) {
         if (GameCanvas.group2Sprites == null) {
            GameCanvas.group2Sprites = new Layout[3];
         }

         GameCanvas.group2Sprites[0] = new Layout(GameCanvas.loadResource(23, true), 0);
         GameCanvas.group2Sprites[0].setStyle(GameCanvas.tier);
         GameCanvas.group2Sprites[1] = new Layout(GameCanvas.loadResource(24, true), 0);
         GameCanvas.group2Sprites[2] = new Layout(GameCanvas.loadResource(25, true), 0);
         GameCanvas.group2Sprites[1].setFrame(1, true);
         GameCanvas.group2Sprites[2].setFrame(1, true);
         lastHighlight = GameCanvas.tier;
      }
   }

   /**
    * Screens 15 to 19 map to 0 to 4, so 18 gives 3; any other screen gives 6, and 5 is never
    * returned.
    */
   static int mapItemIndex(int screen) {
      switch (screen) {
         case 15:
            return 0;
         case 16:
            return 1;
         case 17:
            return 2;
         case 18:
            return 3;
         case 19:
            return 4;
         default:
            return 6;
      }
   }

    private static int phase = 0;
    private static int dragOriginX = 0;
    private static int tapReleaseTime = 0;
    private static int cursorX = 0;
    /**
     * Read once per main-menu update: 2 or 1 triggers a one-frame action and is then cleared to 0.
     * That frame's menu selection is skipped.
     */
    /**
     * Set by layoutItems: true after it adds its four touch areas, false after it removes them.
     */
    private static boolean menuOpen = false;
    private static int barLength = 0;
    private static int[] layoutData = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
    /**
     * Frames left to show the cheat on/off message; the cheat toggle sets it to 10 and each paint
     * decrements it.
     */
    private static int versionTimer = 0;
    private static boolean pasted = false;
  /**
   * Drawing reuses this to hold the old tier derived from dateDigits[14].
   */
    private static int pressedKeys = 0;
    /**
     * Mask of cheat-sequence steps done so far; it only ever holds 0 or one of the cheatSteps
     * values, and goes back to 0 after a completed sequence.
     */
    private static int history = 0;
    private static int frameSkip = 0;
    private static StringBuffer pendingClear = null;
    private static int rotatePending = 0;
    /**
     * Copied from save field 398 when screen 2 sets up; while it is 0, the expand keys on screen 3
     * do nothing.
     */
    private static int scrollTarget = 0;
    private static int rotatePendingX = 0;
    private static int menuState = 0;
    /**
     * Copied from save field 399 on screen 2; while 0 the collapse keys on screen 3 do nothing.
     * The cheat toggle writes 255 to both fields, so both directions work after it.
     */
    private static int lastTapTime = 0;
    private static String toastMessage = null;
    private static int previewCellX = 0;
    public static boolean frameSkipEnabled = false;
    static boolean frameSkipFail = false;
    private static int resetTimer = 0;
    /**
     * Set together with pendingCommand 308 when main-menu item 7 is chosen, just before input 41 is
     * queued at the front.
     */
    private static boolean onlineConfirming = false;
    /**
     * Key bits for cheat steps 1 to 4; entry 0 is never read because the loop starts at 1.
     */
    private static int[] keyFlags = {2, 2, 8, 64, 512};
    /**
     * Built during class initialization from the MIDlet-Version application property with a "|"
     * appended, so GameScreen.glApp must already hold the running MIDlet when this class is first
     * touched. A missing property yields the text null followed by "|".
     */
    private static String versionString = ((MIDlet) GameScreen.glApp).getAppProperty("MIDlet-Version") + "|";
    private static int currentTab = 0;
    private static int headerY = 0;
    private static int exitState = 0;
    private static String lastProfileId = null;
    /**
     * On screen 14 it records that the first key press already showed the follow-up text, so the
     * next press goes on to the main menu; cleared on init.
     */
    private static boolean screenDirty = false;
    private static int freeDigitValue = 0;
    private static int previewCellY = 0;
    /**
     * Recomputed on every main-menu paint: true when dayOfMonth differs from save field 462;
     * passed on to drawScorePanel.
     */
    private static boolean spawnOffset = false;
    /**
     * The value history reaches once all four steps are done; equal to cheatSteps[4].
     */
    private static int cheatComplete = 15;
    /**
     * Cumulative masks: step n is accepted only when history masked with cheatSteps[n] equals
     * cheatSteps[n-1], so the steps must come in order.
     */
    private static int[] cheatSteps = {0, 1, 3, 7, 15};
    private static String[] messageLines;
    private static String[] optionTexts;
    /**
     * Set on screen 11 to 15 + tier + subTier. Screen 13 queues it as an input, and the paint for
     * screens 12 and 13 subtracts 15 again to choose the heading.
     */
    private static int selectedMode;
    private static byte[] dataBytes;
    private static int rowIndex;
    private static int columnIndex;
    static int[] sharedValues;

    /**
     * Dispatches on command: 0 initializes, 1 updates one frame, 2 paints, 3 calls
     * drawButtons(true); any other value does nothing. The branches are separate ifs, but each
     * tests the same value, so at most one runs.
     */
    public static void handleState6(int command) {
        if (command == 0) {
            // Puts the menu in its entry state: sub-screen 0, tier 6, soft keys (-5,-5), and three
            // segments between origin (30,592) and target (30,386), started before the title
            // sprite is set.
            frameSkipEnabled = false;
            GameCanvas.group2Sprites[0].setStyle(0);
            GameCanvas.dateDigits = new int[3];
            GameCanvas.labelTexts = new String[14];
            GameCanvas.nextStep = 0;
            GameCanvas.tier = 6;
            tier = 6;
            GameCanvas.drawSlotsFrame(-5, -5);
            GameCanvas.updateDate();
            GameCanvas.drawPending = false;
            GameCanvas.resetSegments();
            GameCanvas.setPanelBounds(326, 396);
            GameCanvas.setGuideStart(30, 592);
            GameCanvas.setGuideTarget(30, 386);
            GameCanvas.addSegment(0, 1);
            GameCanvas.addSegment(3, 1);
            GameCanvas.addSegment(0, 0);
            GameCanvas.startSegments();
            GameCanvas.setTitleSprite(GameCanvas.group1Sprites[0], 10);
            GameCanvas.gameOver = false;
            GameCanvas.subMode = 0;
            screenDirty = false;
        }
        if (command == 1) {
            // Snapshot of pendingScreen used by both the switch below and the paint branch. A
            // sub-screen that writes a new pendingScreen is therefore still painted as itself this
            // frame, and the new screen runs from the next update.
            GameCanvas.gameStage = GameCanvas.nextStep;
            GameCanvas.stepGuide();
            GameCanvas.pollTouch();
            switch (GameCanvas.gameStage) {
                case 0:
                    GameCanvas.drawSlotsFrame(-5, -5);
                    GameCanvas.drawSlotsFrame(-5, -5);
                    GameCanvas.extraCounter = 0;
                    // Main-menu labels go in slots 4 to 11, with item i using slot i + 4. Slot 2
                    // holds the default text that screen 10 falls back to. dateDigits[0] = 3 is
                    // the first grid item the paint loop draws.
                    GameCanvas.setMenuInfo(0, 8, 1, 2047);
                    GameCanvas.labelTexts[4] = GameCanvas.strings[756];
                    GameCanvas.labelTexts[5] = GameCanvas.strings[755];
                    GameCanvas.labelTexts[6] = GameCanvas.strings[25];
                    GameCanvas.labelTexts[7] = GameCanvas.strings[26];
                    GameCanvas.labelTexts[8] = GameCanvas.strings[29];
                    GameCanvas.labelTexts[9] = GameCanvas.strings[30];
                    GameCanvas.labelTexts[10] = GameCanvas.strings[34];
                    GameCanvas.labelTexts[11] = GameCanvas.strings[307];
                    GameCanvas.labelTexts[2] = GameCanvas.strings[339];
                    GameCanvas.dateDigits[0] = 3;
                    GameCanvas.setRedraw(false);
                    // With pendingFlag 2 it queues input 12 and leaves pendingScreen at 0, so this
                    // setup runs again next frame; repeatCount is not reset on that path.
                    if (GameCanvas.pendingFlag == 2) {
                        GameCanvas.pushStateFront(12);
                        break;
                    }
                    // With the intro flag set and save byte 435 still 0, it goes to screen 14 with
                    // status text in slot 3. dateDigits[1] = 0 lets screen 14 set its heading on
                    // its first frame. Clearing introShown sends later visits straight to screen
                    // 1.
                    // With no profile saved (an empty name) the first play goes to screen 15, the
                    // tour and the profile wizard.
                    if (GameCanvas.getSaveString(16).length() == 0) {
                        GameCanvas.nextStep = 15;
                    } else if (GameCanvas.introShown && GameCanvas.saveData[435] == 0) {
                        GameCanvas.nextStep = 14;
                        GameCanvas.labelTexts[3] = GameCanvas.buildStatusText();
                        GameCanvas.dateDigits[1] = 0;
                        GameCanvas.introShown = false;
                        drawBlank(false);
                    } else {
                        GameCanvas.nextStep = 1;
                        drawBlank(true);
                        drawButtons(false);
                    }
                    GameCanvas.repeatCount = 0;
                    break;
                case 1: {
                    // a fixed key sequence toggles the cheat mode
                    if (((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0)) {
                        // Trace from history 0. A press containing bit 2 passes step 1 (0 & 1 ==
                        // 0) and sets history to 1. Bit 8 then passes step 2 (1 & 3 == 1) and
                        // gives 3, bit 64 gives 7, and bit 512 gives 15, which equals
                        // cheatComplete and flips the cheat. An out-of-order key changes nothing,
                        // because the assignment runs only after both checks pass. Keys held
                        // together can advance several steps in one frame, since steps are checked
                        // in ascending order.
                        for (int rem = 1; rem <= 4; rem++) {
                            if ((((GameCanvas.pressedKeys | GameCanvas.repeatKeys) & keyFlags[rem]) != 0)
                                    && (history & cheatSteps[rem]) == cheatSteps[rem - 1]
                                    && (history = cheatSteps[rem]) == cheatComplete) {
                                GameCanvas.cheatEnabled = !GameCanvas.cheatEnabled;
                                // Whether the cheat turns on or off, it writes 255 to save fields
                                // 398 and 399, which are the gates screen 2 loads. It also writes
                                // 15 to fields 436 to 439, restarts the sequence and shows the
                                // on/off text for 10 frames.
                                GameCanvas.setSaveField(398, 255);
                                GameCanvas.setSaveField(399, 255);
                                for (int i = 0; i < 4; i++) {
                                    GameCanvas.setSaveField(i + 436, 15);
                                }
                                history = 0;
                                versionTimer = 10;
                            }
                        }
                    }
                    // m keeps the cursor from before this frame's touch handling, and only a
                    // released touch replaces it. A finger resting on an item moves the highlight
                    // without making m that item.
                    int m = GameCanvas.menuCursor;

                    int touched;
                    if ((touched = GameCanvas.getTouchedId()) != -1) {
                        GameCanvas.lastTouchId = touched;
                        GameCanvas.menuCursor = touched;
                        GameCanvas.pressed = true;
                    } else {
                        GameCanvas.lastTouchId = -1;
                        GameCanvas.pressed = false;
                    }
                    int released;
                    // A released touch area selects its item: the cursor and m take its id, and
                    // key mask 262176 is passed to setKeys before moveMenuCursor is consulted.
                    if ((released = GameCanvas.takeReleasedId()) != -1) {
                        GameCanvas.menuCursor = released;
                        m = released;
                        GameCanvas.pressed = true;
                        GameCanvas.setKeys(262176);
                    }
                    // A pending choice action takes the whole frame: 2 stops sounds and
                    // clears bit 0 of frameFlags, and 1 calls drawButtons(false). The selection
                    // check waits for the next frame.
                    if (choice > 0) {
                        if (choice == 2) {
                            GameCanvas.runFlags &= -2;
                            GameCanvas.stopSounds();
                        } else if (choice == 1) {
                            drawButtons(false);
                        }
                        choice = 0;
                        GameCanvas.drawSlotsFrame(-5, -5);
                    } else if (GameCanvas.moveMenuCursor()) {
                        GameCanvas.playSound(3);
                        if (m == 0) {
                            GameCanvas.stopSounds();
                            GameCanvas.runFlags &= -2;
                            GloftGLMH.ready = true;
                        } else if (m == 1) {
                            GameCanvas.gameMode = 0;
                            GameCanvas.tier = -1;
                            GameCanvas.startMode(1, 20);
                            GameCanvas.pushState(7, false);
                            GameCanvas.advanceState();
                            drawButtons(true);
                        } else if (m == 2) {
                            drawButtons(true);
                            resetConfirmState(false, false);
                        } else if (m == 3) {
                            drawButtons(true);
                            resetConfirmState(false, false);
                        } else if (m == 4) {
                            drawButtons(true);
                            resetConfirmState(false, false);
                        } else if (m == 5) {
                            GameCanvas.pushStateFront(11);

                            drawButtons(true);
                        } else if (m == 6) {
                            GameCanvas.pushStateFront(10);

                            drawButtons(true);
                        } else if (m == 7) {
                            onlineConfirming = true;
                            pendingCommand = 308;
                            GameCanvas.pushStateFront(41);
                            drawButtons(true);
                        }
                    }
                    break;
                }
                case 2:
                    // Screen 2 setup: tier 0, soft keys (-2,-5), and the two gates scrollTarget
                    // and lastTapTime loaded from save fields 398 and 399; the update then moves
                    // to screen 3.
                    GameCanvas.tier = 0;
                    createButtons();
                    expanded = false;
                    GameCanvas.repeatCount = 0;
                    GameCanvas.setRedraw(true);
                    if (expanded) {
                        GameCanvas.setMessage("", GameCanvas.strings[621]);
                    } else {
                        GameCanvas.setMessage("", GameCanvas.strings[622]);
                    }
                    GameCanvas.nextStep = 3;
                    GameCanvas.drawSlotsFrame(-2, -5);
                    drawTwoItems(false);
                    scrollTarget = GameCanvas.getSaveField(398);
                    lastTapTime = GameCanvas.getSaveField(399);
                    GameCanvas.repeatCount = 0;
                    break;
                case 3: {
                    // 12345 is ignored as a touch id
                    int touched;
                    if ((touched = GameCanvas.getTouchedId()) != -1 && touched != 12345) {
                        GameCanvas.lastTouchId = touched;
                    } else {
                        GameCanvas.lastTouchId = -1;
                    }
                    int released;
                    if ((released = GameCanvas.takeReleasedId()) != -1 && released != 12345) {
                        previewCellX = released;
                        GameCanvas.setKeys(262176);
                    }

                    // Recomputed each frame, so subMode always follows the expanded toggle: 1 when
                    // expanded, 2 otherwise.
                    GameCanvas.subMode = ((expanded) ? 1 : 2);
                    // Tests run in order, so menuKind 1 wins over any key. Next, mask 0x8010
                    // expands if scrollTarget is nonzero, 0x10040 collapses if lastTapTime is
                    // nonzero, and 0x40020 or menuKind 2 goes to screen 8. A key matching an
                    // earlier mask whose gate is 0 falls through to the later tests.
                    if ((GameCanvas.softKeyPressed == 1)) {
                        // menuKind 1 returns to screen 0, clears the highlight and pressed state,
                        // and removes touch areas 0 to 5 before drawTwoItems(true).
                        GameCanvas.nextStep = 0;
                        int n2 = 1;
                        GameCanvas.lastTouchId = -1;
                        GameCanvas.pressed = false;
                        if (n2 != 0) {
                            for (int n7 = 0; n7 < 6; n7++) {
                                GameCanvas.removeTouchArea(n7);
                            }
                        } else {
                            int n4 = 56 + barLength;
                            int n5 = 64;
                            for (int n6 = 0; n6 < 6; n6++) {
                                GameCanvas.addTouchArea(n4, n5, 140, 25, n6);
                                n5 += 35;
                            }
                        }
                        drawTwoItems(true);
                    } else if (((GameCanvas.pressedKeys & 0x8010) != 0) && scrollTarget != 0) {
                        expanded = true;
                        GameCanvas.setMessage("", GameCanvas.strings[621]);
                    } else if (((GameCanvas.pressedKeys & 0x10040) != 0) && lastTapTime != 0) {
                        expanded = false;
                        GameCanvas.setMessage("", GameCanvas.strings[622]);
                    } else if (((GameCanvas.pressedKeys & 0x40020) != 0) || (GameCanvas.softKeyPressed == 2)) {
                        GameCanvas.nextStep = 8;
                        GameCanvas.playSound(3);
                        drawTwoItems(true);
                    }
                    break;
                }
                case 4: {
                    // Two-choice screen: labels 649 and 650, and touch areas 0 and 1 at x 10, 220
                    // by 41, at y 91 and 144 (53 apart); then screen 5.
                    GameCanvas.setMenuInfo(0, 2, 0, 255);
                    GameCanvas.labelTexts[4] = GameCanvas.strings[649];
                    GameCanvas.labelTexts[5] = GameCanvas.strings[650];
                    GameCanvas.repeatCount = 0;
                    GameCanvas.setRedraw(true);
                    GameCanvas.setGuideStart(30, 386);
                    GameCanvas.setMessage("", GameCanvas.strings[648]);
                    int n2 = 0;
                    n2 = 91;
                    for (int n = 0; n < 2; n++) {
                        GameCanvas.addTouchArea(10, n2, 220, 41, n);
                        n2 += 53;
                    }
                    GameCanvas.drawSlotsFrame(-2, -5);
                    GameCanvas.nextStep = 5;
                    GameCanvas.subMode = 0;
                    GameCanvas.repeatCount = 0;
                    break;
                }
                case 10: {
                    // Labels 4 and 5 start as the slot-2 default and are replaced by strings[tier]
                    // and strings[tier + 1] only when bits 0 and 1 of gameCount are set. The
                    // heading is string 75 when the low three bits are all set and 183 otherwise.
                    int gameCount = 0 >> GameCanvas.tier & 15;
                    GameCanvas.setMenuInfo(0, 1, 0, gameCount);
                    GameCanvas.labelTexts[4] = GameCanvas.labelTexts[2];
                    GameCanvas.labelTexts[5] = GameCanvas.labelTexts[2];
                    if ((gameCount & 1) != 0) {
                        GameCanvas.labelTexts[4] = GameCanvas.strings[GameCanvas.tier];
                    }
                    if ((gameCount & 2) != 0) {
                        GameCanvas.labelTexts[5] = GameCanvas.strings[GameCanvas.tier + 1];
                    }
                    GameCanvas.setRedraw(true);
                    GameCanvas.setGuideStart(30, 386);
                    GameCanvas.setMessage("", GameCanvas.strings[((gameCount & 7) == 7) ? 75 : 183]);
                    GameCanvas.drawSlotsFrame(-2, -5);
                    GameCanvas.nextStep = 11;
                    drawSingleItem(false);
                    break;
                }
                case 11: {
                    int touched;
                    if ((touched = GameCanvas.getTouchedId()) != -1 && touched != 12345) {
                        GameCanvas.lastTouchId = touched;
                        GameCanvas.pressed = true;
                    } else {
                        GameCanvas.lastTouchId = -1;
                        GameCanvas.pressed = false;
                    }
                    int released;
                    // A release counts only if the item's bit is set in menuMask. With mask 5
                    // (binary 101), a release on item 1 gives 5 & 2 = 0, not 2, so it is rejected.
                    // Without a valid release the cursor is set to -1 before moveMenuCursor runs.
                    if ((released = GameCanvas.takeReleasedId()) != -1
                            && released != 12345
                            && (GameCanvas.menuMask & 1 << released) == 1 << released) {
                        GameCanvas.menuCursor = released;
                        GameCanvas.setKeys(262176);
                        GameCanvas.pressed = false;
                    } else {
                        GameCanvas.menuCursor = -1;
                    }
                    if (GameCanvas.moveMenuCursor()) {
                        GameCanvas.playSound(3);
                        // Selecting records subTier, copies the item's label to slot 1 and derives
                        // selectedMode. For tier 2 and item 1 that is 15 + 2 + 1 = 18; screen 13
                        // queues it, and the paint of screens 12 and 13 turns it back into 3 to
                        // show strings[5].
                        GameCanvas.profileIndex = GameCanvas.menuCursor;
                        GameCanvas.labelTexts[1] = GameCanvas.labelTexts[4 + GameCanvas.profileIndex];
                        selectedMode = 15 + GameCanvas.tier + GameCanvas.profileIndex;
                        GameCanvas.nextStep = 12;
                        drawSingleItem(true);
                    } else if ((GameCanvas.softKeyPressed == 1)) {
                        GameCanvas.nextStep = 2;
                        drawSingleItem(true);
                    }
                    break;
                }
                case 12:
                    // Three-choice screen: labels 79 to 81 in slots 4 to 6, heading 77, soft keys
                    // (-2,-5); then screen 13.
                    GameCanvas.setMenuInfo(0, 3, 0, 255);
                    GameCanvas.labelTexts[4] = GameCanvas.strings[79];
                    GameCanvas.labelTexts[5] = GameCanvas.strings[80];
                    GameCanvas.labelTexts[6] = GameCanvas.strings[81];
                    GameCanvas.setRedraw(true);
                    GameCanvas.setGuideTarget(30, 386);
                    GameCanvas.setMessage("", GameCanvas.strings[77]);
                    GameCanvas.drawSlotsFrame(-2, -5);
                    GameCanvas.nextStep = 13;
                    GameCanvas.repeatCount = 0;
                    drawThreeItems(false);
                    break;
                case 13: {
                    int touched;
                    if ((touched = GameCanvas.getTouchedId()) != -1 && touched != 12345) {
                        GameCanvas.lastTouchId = touched;
                        GameCanvas.pressed = true;
                    } else {
                        GameCanvas.lastTouchId = -1;
                        GameCanvas.pressed = false;
                    }
                    int released;
                    // Unlike screen 11, a released id here is not checked against menuMask.
                    if ((released = GameCanvas.takeReleasedId()) != -1 && released != 12345) {
                        GameCanvas.menuCursor = released;
                        GameCanvas.setKeys(262176);
                        GameCanvas.pressed = false;
                    } else {
                        GameCanvas.menuCursor = -1;
                    }
                    if (GameCanvas.moveMenuCursor()) {
                        // Selecting stores the chosen row as starRating and queues inputs
                        // selectedMode, 13 and 6 in that order. With sound on, the thread then
                        // sleeps 500 ms, and any exception from the sleep is ignored.
                        GameCanvas.startMode(1, 20);
                        GameCanvas.starRating = GameCanvas.menuCursor;
                        GameCanvas.pushState(selectedMode, true);
                        GameCanvas.pushState(13, true);
                        GameCanvas.pushState(6, true);
                        GameCanvas.advanceState();
                        GameCanvas.playSound(3);
                        if (GameCanvas.soundEnabled) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {
                            }
                        }
                    } else if ((GameCanvas.softKeyPressed == 1)) {
                        // menuKind 1 leads to screen 8 rather than back to screen 11.
                        GameCanvas.nextStep = 8;
                        drawThreeItems(true);
                    }
                    break;
                }
                case 14:
                    // dateDigits[1] acts as a first-frame flag. While it is 0, this block sets the
                    // heading (the status text when save field 467 is 1, otherwise string 645)
                    // plus origin and target; the increment then stops it repeating.
                    if ((GameCanvas.dateDigits[1] == 0)) {
                        GameCanvas.setRedraw(true);
                        if ((GameCanvas.getSaveField(467) == 1)) {
                            GameCanvas.setMessage("", GameCanvas.labelTexts[3]);
                        } else {
                            GameCanvas.setMessage("", GameCanvas.strings[645]);
                        }
                        GameCanvas.setGuideStart(30, 592);
                        GameCanvas.setGuideTarget(30, 386);
                        GameCanvas.dateDigits[1]++;
                    }
                    if (GameCanvas.takeReleasedId() != -1) {
                        GameCanvas.setKeys(262176);
                    }
                    // Any key press without bit 4096 moves on. If save field 467 is 1 or the
                    // follow-up text was already shown, it goes to the main menu (screen 1).
                    // Otherwise the first press only swaps in string 647 and sets screenDirty, so
                    // a second press is needed. A press including bit 4096 is ignored even when
                    // other bits are set.
                    if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
                        if ((GameCanvas.pressedKeys & 4096) == 0) {
                            if ((GameCanvas.getSaveField(467) == 1)
                                    || screenDirty) {
                                GameCanvas.setRedraw(false);
                                GameCanvas.nextStep = 1;
                                drawBlank(true);
                                drawButtons(false);
                            } else {
                                GameCanvas.setMessage("", GameCanvas.strings[647]);
                                screenDirty = true;
                            }
                        }
                    }
                    break;
                case 15:
                    // Ends the game and queues input 101, then picks the next screen: 0 when save
                    // string 16 is empty, 2 when save field 31 is 2; otherwise pendingScreen is
                    // left as it is. lastTouch -1 and selectedIndex -2 are written on every pass.
                    GameCanvas.gameOver = true;
                    lastTouch = -1;
                    GameCanvas.gameMode = 0;
                    GameCanvas.pushState(101, false);
                    GameCanvas.advanceState();

                    if ((GameCanvas.getSaveString(16).length() == 0)) {
                        GameCanvas.nextStep = 0;
                    } else if ((GameCanvas.getSaveField(31) == 2)) {
                        GameCanvas.nextStep = 2;
                    }
                    selectedIndex = -2;
                    break;
                default:
                    break;
            }
        }
        if (command == 2) {
            // Nothing is painted while pendingFlag is positive or while the snapshot is screen 15,
            // so screen 15 never draws.
            if ((GameCanvas.pendingFlag > 0)) {
                return;
            }
            if (GameCanvas.gameStage == 15) {
                return;
            }
            int menuSize = GameCanvas.menuSize;
            int m2 = GameCanvas.menuCursor;
            int n3 = 0;
            // The top-bar style is the tier, except that negative tiers and tiers 5 and 6 use 0;
            // the init value 6 therefore draws style 0.
            if (GameCanvas.tier >= 0) {
                if (GameCanvas.tier != 5) {
                    if (GameCanvas.tier != 6) {
                        n3 = GameCanvas.tier;
                    }
                }
            }
            // The background sprite is painted with the clip starting at y 25, so it leaves the
            // top 25 rows of the bar alone. The full 240 by 432 clip is then restored for the date
            // text at (188, 8).
            GameCanvas.graphics.setClip(0, 0, 240, 432);
            GameCanvas.drawTopBar(n3);
            GameCanvas.graphics.setClip(0, 25, 240, 407);
            GameCanvas.group2Sprites[0].draw(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 0, 240, 432);
            GameCanvas.group1Sprites[0].setStyle(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.dateText, 188, 8, 24);
            switch (GameCanvas.gameStage) {
                case 0:
                case 1:
                case 14: {
                    GameCanvas.group1Sprites[0].setStyle(6);
                    GameCanvas.group1Sprites[10].setStyle(0);
                    int m3 = 32;

                    // y is a language-dependent x shift for item 1's label, drawn at 84 + y. That
                    // gives 69 by default, 109 for languages 2 and 3, and 79 for language 1.
                    int y = -15;
                    if ((GameCanvas.language == 3) || (GameCanvas.language == 2)) {
                        y = 25;
                    }
                    if ((GameCanvas.language == 1)) {
                        y = -5;
                    }
                    // m3 spaces the rows: item 0 at 32, item 1 at 87, item 2 at 140, and the grid
                    // from 193. A row is highlighted when it is under the finger (lastTouchId) or
                    // the cursor.
                    if ((GameCanvas.lastTouchId == 0) || (GameCanvas.menuCursor == 0)) {
                        GameCanvas.drawBanner(120, m3, 1, true);
                    } else {
                        GameCanvas.drawBanner(120, m3, 1, false);
                    }
                    spawnOffset = GameCanvas.dayOfMonth != GameCanvas.getSaveField(462);
                    GameCanvas.altPalette = true;
                    GameCanvas.altPalette = false;

                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[4], 120, m3 + 16, 17);
                    m3 += 55;


                    if ((GameCanvas.lastTouchId == 1) || (GameCanvas.menuCursor == 1)) {
                        GameCanvas.drawBanner(120, m3, 0, true);
                    } else {
                        GameCanvas.drawBanner(120, m3, 0, false);
                    }
                    GameCanvas.drawProgressFace(45, m3 + 17, 0, spawnOffset);
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[5], 84 + y, m3 + 21, 2);
                    m3 += 53;
                    // When save field 467 is 0, item 2 and grid item 3 use banner style 5 and get
                    // sprite frame 30 drawn beside them; otherwise they use style 0.
                    if ((GameCanvas.getSaveField(467) == 0)) {
                        if ((GameCanvas.lastTouchId == 2) || (GameCanvas.menuCursor == 2)) {
                            GameCanvas.drawBanner(120, m3, 5, true);
                        } else {
                            GameCanvas.drawBanner(120, m3, 5, false);
                        }
                    } else if ((GameCanvas.lastTouchId == 2) || (GameCanvas.menuCursor == 2)) {
                        GameCanvas.drawBanner(120, m3, 0, true);
                    } else {
                        GameCanvas.drawBanner(120, m3, 0, false);
                    }
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[6], 60 + 31, m3 + 20, 3);
                    GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 17, 160, 133, 0, 0, 0);
                    if ((GameCanvas.getSaveField(467) == 0)) {
                        GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 30, 0, 147, 0, 0, 0);
                    }
                    if (m2 >= GameCanvas.dateDigits[0] + 6) {
                        int[] dateDigits = GameCanvas.dateDigits;
                        int n4 = 0;
                        int n5 = m2 - 6 + 1;
                        dateDigits[n4] = n5;
                    } else if (m2 < GameCanvas.dateDigits[0]) {
                        int[] dateDigits2 = GameCanvas.dateDigits;
                        int n6 = 0;
                        int n7 = (m2 < 3) ? 3 : m2;
                        dateDigits2[n6] = n7;
                    }
                    m3 += 53;
                    int n8 = 60;
                    GameCanvas.dateDigits[0] = 3;
                    int n9 = GameCanvas.menuCursor;
                    // Grid items 3 to 8 take labels from slots 7 to 12. Item 3 has its own
                    // full-width row at x 120. After an odd index the column returns to 60 and the
                    // row drops 53; after an even one the next item sits at x 180 on the same row.
                    // So items 4 and 5 share y 246, 6 and 7 share 299, and 8 starts at 352. A null
                    // label is skipped without moving the layout, but it increments n9, the cursor
                    // value compared against later items.
                    for (int i = GameCanvas.dateDigits[0]; i < GameCanvas.dateDigits[0] + 6; ++i) {
                        if (GameCanvas.labelTexts[i + 4] == null) {
                            ++n9;
                        } else {
                            if ((GameCanvas.getSaveField(467) == 0)
                                    && i == 3) {
                                if ((i == GameCanvas.lastTouchId) || (i == n9)) {
                                    GameCanvas.drawBanner(120, m3, 5, true);
                                } else {
                                    GameCanvas.drawBanner(120, m3, 5, false);
                                }
                            } else {
                                // A grid item lights up when it equals lastTouchId or n9 and at
                                // least one of those is 3 or more, that is, inside the grid.
                                if (((GameCanvas.lastTouchId >= 3) || (n9 >= 3))
                                        && (i == GameCanvas.lastTouchId || i == n9)) {
                                    if (i == 3) {
                                        GameCanvas.drawBanner(120, m3, 0, true);
                                    } else {
                                        GameCanvas.drawClippedBanner(n8, m3, 100, 0, true);
                                    }
                                } else if (i == 3) {
                                    GameCanvas.drawBanner(120, m3, 0, false);
                                } else {
                                    GameCanvas.drawClippedBanner(n8, m3, 100, 0, false);
                                }
                            }
                            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[i + 4], (i == 3) ? 60 + 60 : n8, m3 + 16, 17);
                            if ((GameCanvas.getSaveField(467) == 0)
                                    && i == 3) {
                                GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 30, 210, m3 + 2 - 20 + 41 - 15, 0, 0, 0);
                            }
                            if ((i == 4)) {
                                GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 30, 0, m3 + 2 - 20 + 41 - 15, 0, 0, 0);
                            }
                            if (i % 2 == 1) {
                                n8 = 60;
                                m3 += 53;
                            } else {
                                n8 = 180;
                            }
                        }
                    }
                    GameCanvas.graphics.setClip(0, 0, 240, 432);
                    break;
                }

                case 2:
                case 3:
                    GameCanvas.drawSlotsFrame(-2, -5);
                    break;
                case 10:
                case 11: {
                    GameCanvas.graphics.setClip(0, 0, 240, 432);
                    // One row per menuSize entry, starting at y 59 and stepping 53. An item whose
                    // menuMask bit is clear gets banner style 5 and sprite frame 30 at x 215; the
                    // others use the tier as style and highlight under the finger.
                    GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 9 + GameCanvas.tier, 100, 30, 0, 0, 0);
                    int tier2 = GameCanvas.tier;
                    int lastTouchId6 = menuSize;
                    int tier3 = tier2;
                    int n17 = 59;
                    GameCanvas.group1Sprites[0].setStyle(6);
                    for (int i = 0; i < lastTouchId6; ++i) {
                        if ((GameCanvas.menuMask & 1 << i) != 1 << i) {
                            GameCanvas.drawBanner(120, n17 + 2 + 1, 5, false);
                        } else if (i == GameCanvas.lastTouchId) {
                            GameCanvas.drawBanner(120, n17 + 2 + 1, tier3, true);
                        } else {
                            GameCanvas.drawBanner(120, n17 + 2 + 1, tier3, false);
                        }
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[i + 4], 60 - 45, n17 + 20, 20);
                        if ((GameCanvas.menuMask & 1 << i) != 1 << i) {
                            GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 30, 215, n17 + 15, 0, 0, 0);
                        }
                        n17 += 53;
                    }
                    break;
                }
                case 12:
                case 13: {
                    // The heading comes from selectedMode as strings[selectedMode - 15 + 2]. Rows
                    // start at y 94 and step 53, each with its label at x 55 and the number 0 at x
                    // 185.
                    GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 9 + GameCanvas.tier, 100, 33, 0, 0, 0);
                    int n18 = selectedMode - 15;
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[n18 + 2], 120, 68, 17);
                    int n19 = 94;
                    GameCanvas.group1Sprites[0].setStyle(6);
                    for (int i = 0; i < menuSize; ++i) {
                        if (i == GameCanvas.lastTouchId) {
                            GameCanvas.drawBanner(120, n19, GameCanvas.tier, true);
                        } else {
                            GameCanvas.drawBanner(120, n19, GameCanvas.tier, false);
                        }
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[i + 4], 60 - 5, n19 + 20, 6);
                        GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, 0, 185, n19 + 20, 10);
                        n19 += 53;
                    }
                    break;
                }
            }
            GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);

            // The blinking item at (120, 414) is drawn only on screen 14 while needsRedraw is
            // true.
            if (GameCanvas.needsRedraw() && ((GameCanvas.gameStage == 14))) {
                GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 414, 3);
            }
            // The cheat message starts at y 432 when versionTimer is 10 and rises one pixel per
            // frame. It reaches 423 on its last frame at 1, after which the decrement to 0 hides
            // it.
            if (versionTimer > 0) {
                GameCanvas.group1Sprites[0].setStyle(10);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.cheatEnabled ? "cheat is on" : "cheat is off", 120, 432 - (10 - versionTimer), 3);
                --versionTimer;
            }
            GameCanvas.drawSoftKeys();
        }
        if (command == 3) {
            drawButtons(true);
        }
    }

    /**
     * Adds or removes the four touch areas with ids 0 to 3 and records which in menuOpen;
     * lastTouchId is reset either way, so no old highlight survives. With onlineMode false the
     * areas are 220 by 41 at x 10 and y 66, 119, 172 and 225, because n2 grows by 53 before each
     * add. With true they are removed and pressed is cleared.
     */
    static void layoutItems(boolean onlineMode) {
        GameCanvas.lastTouchId = -1;
        if (onlineMode) {
            menuOpen = false;
            for (int i = 0; i < 4; i++) {
                GameCanvas.removeTouchArea(i);
            }
            GameCanvas.pressed = false;
        } else {
            menuOpen = true;
            int n = 0;
            int n2 = 13;
            for (int n3 = 0; n3 < 4; n3++) {
                n2 += 53;
                GameCanvas.addTouchArea(10, n2, 220, 41, n3);
            }
        }
    }

	/**
	 * Read in pairs by advanceLevel: entry 2k is pushed as an input code and mapped to the tier,
	 * entry 2k+1 becomes subMode, where k is lastTouch after it is incremented.
	 */
	private static int[] levelData;

	/**
	 * Filled on stats entry with 100 minus save fields 409 to 417, one byte per entry.
	 */
	private static byte[] bonusValues;
	
	private static boolean firstFrameDone;
	private static int cursorColumn;
	
	/**
	 * Set to 308 or 309 just before input 41 is pushed to the front of the queue, so it records
	 * which menu row caused that push.
	 */
	private static int pendingCommand;
	/**
	 * Menu row labels, built in menu phase 0 and set to null in phase 3, so painting the menu
	 * outside those bounds would dereference null.
	 */
	private static String[] labelTexts;
	private static int group1Count;
	
	/**
	 * Built once when the class loads, so GameScreen.glApp must already hold the MIDlet by then;
	 * the trailing "|" is part of the text put into the about screen.
	 */

	/**
	 * Colours are used in pairs per metric: index 2i fills a bar and its line graph, index 2i+1
	 * fills the small label box above the bar.
	 */
	
	/**
	 * Counts level-select updates; on int overflow it wraps negative and is set back to 0, so it
	 * stays non-negative.
	 */
	private static int maxRetries;
	/**
	 * A one-shot request checked at the start of a menu update; any positive value is handled once
	 * and then cleared to 0.
	 */
	private static int choice;
	/**
	 * Set when a choice of 2 is handled, so that the paint of the same frame draws nothing and
	 * clears the flag.
	 */
	private static boolean showHelp;
	
	/**
	 * The menu clears this only around its playSound calls and sets it again right after, so it is
	 * true for the whole menu; phase 3 leaves it false.
	 */
	public static boolean inputLocked;
	
	/**
	 * Runs one phase of the main menu; in update, row actions run only on frames where
	 * moveMenuCursor returns true and no pending choice is being handled.
	 */
	public static void handleState40(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.stopSounds();
			GameCanvas.setMenuInfo(0, 4, 0, 255);
			labelTexts = new String[4];
			labelTexts[1] = GameCanvas.strings[31];
			labelTexts[0] = GameCanvas.strings[756];
			labelTexts[2] = GameCanvas.strings[34];
			labelTexts[3] = GameCanvas.strings[307];
			inputLocked = true;
			layoutItems(false);
		}
		if (phase == 1)
		{
			GameCanvas.drawSlotsFrame(-5, -5);
			GameCanvas.pollTouch();
			// Despite its name, this only makes the update end with soft keys (-5, -1) and one
			// skipped event; it is set for menu kind 1 and for row 1.
			boolean vibrateToggle = false;
			if (GameCanvas.softKeyPressed == 1)
			{
				vibrateToggle = true;
			}
			int selectedItem = GameCanvas.menuCursor;
			if (!expanded)
			{
				layoutItems(false);
			}
			int touchedItem;
			// A held touch both highlights and moves the cursor; without a touch the highlight is
			// cleared every frame.
			if ((touchedItem = GameCanvas.getTouchedId()) != -1)
			{
				GameCanvas.lastTouchId = touchedItem;
				GameCanvas.menuCursor = touchedItem;
				GameCanvas.pressed = true;
			}
			else
			{
				GameCanvas.lastTouchId = -1;
				GameCanvas.pressed = false;
			}
			
			int releasedItem;
			// A released touch selects its row and injects key bits 32 and 1<<18, so the ordinary
			// key path below confirms it.
			if ((releasedItem = GameCanvas.takeReleasedId()) != -1)
			{
				GameCanvas.menuCursor = releasedItem;
				selectedItem = releasedItem;
				GameCanvas.pressed = true;
				GameCanvas.setKeys(32 | 1 << 18);
			}
			
			showHelp = false;
			
			if (choice > 0)
			{
				if (choice == 2)
				{
					if (selectedItem == 3)
					{
						// -2 has every bit set except bit 0, so this clears only the lowest state
						// flag.
						GameCanvas.runFlags &= -2;
						GameCanvas.drawSlotsFrame(-5, -5);
					}
					else if (selectedItem == 4)
					{
						GameCanvas.clearQueue();
						GameCanvas.pushState(6, true);
						GameCanvas.advanceState();
						GameCanvas.drawSlotsFrame(-5, -5);
					}
					showHelp = true;
					endScreenShown = false;
				}
				else if (choice == 1)
				{
					layoutItems(false);
				}
				choice = 0;
			}
			else
			{
				if (GameCanvas.moveMenuCursor())
				{
					if (selectedItem == 1)
					{
						// Row 1 plays its sound only when more than 15 seconds remain: with
						// timeLimit 60 and elapsed 50000, 60 - 50 = 10, so it stays silent but
						// still sets the soft-key flag.
						if (GameCanvas.timeLimit - GameCanvas.elapsed / 1000 > 15)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
						}
						vibrateToggle = true;
					}
					else
					{
						if (selectedItem == 0)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
							inputLocked = true;
							GloftGLMH.ready = true;
							GameCanvas.runFlags &= -2;
							GameCanvas.stopSounds();
						}
						else if (selectedItem == 4)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
							inputLocked = true;
							pendingCommand = 309;
							GameCanvas.pushStateFront(41);
							layoutItems(true);
						}
						else if (selectedItem == 6)
						{
							// Turning sound on stops any playing sound and then plays sound 13 as
							// feedback; turning it off only stops sounds.
							GameCanvas.soundEnabled = !GameCanvas.soundEnabled;
							if (!GameCanvas.soundEnabled)
							{
								GameCanvas.stopSounds();
							}
							else
							{
								inputLocked = false;
								GameCanvas.stopSounds();
								GameCanvas.playSound(13);
								inputLocked = true;
							}
						}
						else if (selectedItem == 5)
						{
							// The vibrate flag is toggled first so applyVibrateSetting reads the
							// new value.
							GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;
							GameCanvas.vibrate();
						}
						else if (selectedItem == 2)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
							inputLocked = true;
							GameCanvas.pushStateFront(10);
							layoutItems(true);
						}
						else if (selectedItem == 3)
						{
							inputLocked = false;
							GameCanvas.playSound(13);
							inputLocked = true;
							pendingCommand = 308;
							GameCanvas.pushStateFront(41);
							layoutItems(true);
						}
					}
				}
			}
			if (vibrateToggle)
			{
				GameCanvas.drawSlotsFrame(-5, -1);
				GameCanvas.dropCurrentState();
			}
		}
		if (phase == 2)
		{
			if (showHelp)
			{
				showHelp = false;
			}
			else if (GameCanvas.peekNextState() != 6)
			{
				GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[GameCanvas.highlightColumn]);
				GameCanvas.drawTimer();
				GameCanvas.drawHud();
				GameCanvas.drawFrameBands(37, 358);
				if (!GameCanvas.skipNext)
				{
					GameCanvas.drawSoftKeys();
				}
				// Each row adds 53 before drawing, so the four banners sit at y 66, 119, 172 and
				// 225, centred at x 120.
				int y = 13;
				GameCanvas.group1Sprites[0].setStyle(6);
				
				for (int i = 0; i < 4; i++)
				{
					// Row 0 uses background 3 on tier 1 and background 1 otherwise; the other rows
					// take theirs from tabIndices for the current tier.
					int bgIndex = GameCanvas.tabIndices[GameCanvas.tier];
					if (i == 0)
					{
						if (GameCanvas.tier != 1)
						{
							bgIndex = 1;
						}
						else
						{
							bgIndex = 3;
						}
					}
					int bannerX;
					if (i < 6)
					{
						bannerX = 120;
						y += 53;
						// A row is drawn highlighted when it is either being touched or under the
						// cursor.
						if (GameCanvas.lastTouchId != i && GameCanvas.menuCursor != i)
						{
							GameCanvas.drawBanner(bannerX, y, bgIndex, false);
						}
						else
						{
							GameCanvas.drawBanner(bannerX, y, bgIndex, true);
						}
					}
					else if (i % 2 == 1)
					{
						bannerX = 60;
						y += 53;
						if (GameCanvas.lastTouchId != i && GameCanvas.menuCursor != i)
						{
							GameCanvas.drawClippedBanner(bannerX, y, 100, bgIndex, false);
						}
						else
						{
							GameCanvas.drawClippedBanner(bannerX, y, 100, bgIndex, true);
						}
					}
					else
					{
						bannerX = 180;
						if (GameCanvas.lastTouchId != i && GameCanvas.menuCursor != i)
						{
							GameCanvas.drawClippedBanner(bannerX, y, 100, bgIndex, false);
						}
						else
						{
							GameCanvas.drawClippedBanner(bannerX, y, 100, bgIndex, true);
						}
					}
					
					if (i == 6)
					{
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts[i + 0], bannerX,
								y + 20 - 9, 17);
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[GameCanvas.soundEnabled ? 42 : 43], bannerX, y + 20 + 4, 17);
					}
					else if (i == 5)
					{
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts[i + 0], bannerX,
								y + 20 - 9, 17);
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[GameCanvas.vibrateEnabled ? 42 : 43], bannerX, y + 20 + 4, 17);
					}
					else
					{
						// Anchor 17 is HCENTER|TOP in MIDP terms; the label starts 16 pixels below
						// the banner top.
						GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts[i + 0], bannerX,
								y + 20 - 4, 17);
					}
				}
			}
		}
		if (phase == 3)
		{
			labelTexts = null;
			inputLocked = false;
			layoutItems(true);
			GameCanvas.drawSlotsFrame(-5, -1);
			GameCanvas.lastTouchId = -1;
			GameCanvas.pressed = false;
			// The first exit after the flag was cleared frees saved areas; later exits restore
			// touch areas and return early.
			if (endScreenShown)
			{
				GameCanvas.restoreTouchAreas();
				return;
			}
			GameCanvas.clearSavedAreas();
			endScreenShown = true;
		}
	}
	
	/**
	 * Enters the next stage: the tier goes up by one, its visit counter in saveData is bumped, and
	 * input codes are queued for the new tier.
	 */
	public static void handleState7(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.unlockShown = false;
			GameCanvas.tier++;
			// The counter index follows the new tier: going from tier 1 to 2 increments
			// saveData[391], then 15 + 2 + 0 = 17 is pushed.
			GameCanvas.saveData[389 + GameCanvas.tier]++;
			GameCanvas.profileIndex = 0;
			GameCanvas.pushState(15 + GameCanvas.tier + GameCanvas.profileIndex, true);
			// Tier 4 is followed by input 14; every other tier by input 7.
			if (GameCanvas.tier == 4)
			{
				GameCanvas.pushState(14, true);
			}
			else
			{
				GameCanvas.pushState(7, true);
			}
		}
		if (phase == 1)
		{
			GameCanvas.advanceState();
		}
		if (phase == 3)
		{
			System.gc();
		}
	}
	
	/**
	 * Moves to the next levelData pair and queues it; lastTouch is incremented first, so the first
	 * call from -1 reads entries 0 and 1.
	 */
	private static void advanceLevel()
	{
		GameCanvas.startMode(0, 20);
		// pendingScreen 1 takes the level-select update and paint out of their intro branches.
		GameCanvas.nextStep = 1;
		lastTouch++;
		int tierId = levelData[2 * lastTouch] - 15;
		GameCanvas.profileIndex = 0;
		GameCanvas.tier = mapItemIndex(levelData[2 * lastTouch]);
		GameCanvas.gameMode = 0;
		GameCanvas.subMode = levelData[2 * lastTouch + 1];
		GameCanvas.pushState(levelData[2 * lastTouch], true);
		// The pair at index 4 queues 141 and 44; all others queue 101, and hasInput then processes
		// the queue. 44 has no loading step (the loader has no table for it): it keeps the
		// background 141 loaded, as when options opens it.
		if (lastTouch == 4)
		{
			GameCanvas.pushState(141, true);
			GameCanvas.pushState(44, false);
		}
		else
		{
			GameCanvas.pushState(101, true);
		}
		GameCanvas.advanceState();
	}
	
	/**
	 * Runs one phase of level select; when lastTouch is -1 it shows an intro with a sliding panel
	 * and waits for any input, otherwise it advances at once.
	 */
	public static void handleState101(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.unlockShown = false;
			GameCanvas.addFullScreenArea();
			if (lastTouch == -1)
			{
				GameCanvas.tier = 0;
				createButtons();
				GameCanvas.resetSegments();
				// The panel slides from (30, 592), below the 480-pixel screen, to (30, 386)
				// through three segments.
				GameCanvas.setGuideStart(30, 480 + 112);
				GameCanvas.setGuideTarget(30, 386);
				GameCanvas.setPanelBounds(326, 396);
				GameCanvas.addSegment(0, 1);
				GameCanvas.addSegment(3, 1);
				GameCanvas.addSegment(0, 0);
				GameCanvas.startSegments();
				GameCanvas.setTitleSprite(GameCanvas.group1Sprites[0], 10);
				GameCanvas.setMessage("", GameCanvas.strings[703]);
				GameCanvas.setRedraw(true);
				// pendingScreen 0 is the intro state checked by update and paint.
				GameCanvas.nextStep = 0;
				GameCanvas.tutorialCorrect = 0;
			}
			else
			{
				advanceLevel();
			}
		}
		if (phase == 1)
		{
			if (++maxRetries < 0)
			{
				maxRetries = 0;
			}
			if (GameCanvas.nextStep == 0)
			{
				GameCanvas.stepGuide();
				int releasedItem;
				// A release is converted into key bits so the key test below advances the level
				// for touch as well.
				if ((releasedItem = GameCanvas.takeReleasedId()) != -1)
				{
					GameCanvas.setKeys(32 | 1 << 18);
				}
				if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0)
				{
					advanceLevel();
				}
			}
		}
		if (phase == 2)
		{
			if (GameCanvas.nextStep == 0)
			{
				GameCanvas.drawMessage(GameCanvas.graphics, "");
				GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);
				// The prompt blinks: it is drawn for 10 of every 20 idle ticks.
				if (GameCanvas.idleTicks % 20 < 10)
				{
					GameCanvas.group1Sprites[0].setStyle(6);
					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[220], 120, 176, 1);
				}
			}
		}
		if (phase == 3)
		{
			GameCanvas.removeFullScreenArea();
		}
	}
	
	/**
	 * Registers or removes touch ids 0 and 1, two adjacent 65x41 areas at x 55 and 120, y 333; the
	 * stats screen maps them to its left and right page keys.
	 */
	private static void drawNavButtons(boolean disable)
	{
		if (disable)
		{
			GameCanvas.removeTouchArea(0);
			GameCanvas.removeTouchArea(1);
			return;
		}
		GameCanvas.addTouchArea(55, 333, 65, 41, 0);
		GameCanvas.addTouchArea(120, 333, 65, 41, 1);
	}
	
	/**
	 * Runs one phase of the stats screen, whose seven pages 0 to 6 are cycled with left and right;
	 * page 6 is a bar chart, pages 0 to 5 a line graph of one metric each.
	 */
	public static void handleState8(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.unlockShown = false;
			saveBuffer = new byte[9];
			bonusValues = new byte[9];
			
			for (int i = 0; i < 9; i++)
			{
				saveBuffer[i] = (byte) (100 - GameCanvas.getSaveField(i + 400));
				bonusValues[i] = (byte) (100 - GameCanvas.getSaveField(i + 409));
			}
			// Both branches set the same soft keys; only pendingCount depends on whether the next
			// queued input is 6.
			if (GameCanvas.peekNextState() == 6)
			{
				GameCanvas.pendingCount = 5328205;
				GameCanvas.drawSlotsFrame(-2, -5);
			}
			else
			{
				GameCanvas.pendingCount = 1079149;
				GameCanvas.drawSlotsFrame(-2, -5);
			}
			GameCanvas.flagBits = 6858447;
			GameCanvas.dateDigits = new int[8];
			GameCanvas.labelTexts = new String[14];
			GameCanvas.gameStage = 5;
			// The screen opens on page 5; labelTexts is sized 14, but only entries 0 to 6 are
			// filled and used as page titles.
			GameCanvas.nextStep = 5;
			GameCanvas.labelTexts[0] = GameCanvas.strings[62];
			GameCanvas.labelTexts[1] = GameCanvas.strings[63];
			GameCanvas.labelTexts[2] = GameCanvas.strings[64];
			GameCanvas.labelTexts[3] = GameCanvas.strings[65];
			GameCanvas.labelTexts[4] = GameCanvas.strings[66];
			GameCanvas.labelTexts[5] = GameCanvas.strings[373];
			GameCanvas.labelTexts[6] = GameCanvas.strings[313];
			GameCanvas.group1Sprites[0].setStyle(6);
			GameCanvas.group1Sprites[0].setText(GameCanvas.labelTexts[0 + GameCanvas.gameStage]);
			GameCanvas.dateDigits[4] = Layout.textWidth;
			// dateDigits serves as scratch space; entry 7 set to 1 enables painting, entries 0 to
			// 3 hold graph points while drawing.
			GameCanvas.dateDigits[7] = 1;
			GameCanvas.resetSegments();
			GameCanvas.setMessage("", GameCanvas.strings[182]);
			GameCanvas.setPanelBounds(326, 396);
			GameCanvas.setGuideStart(30, 480 + 112);
			GameCanvas.setGuideTarget(30, 386);
			GameCanvas.addSegment(0, 1);
			GameCanvas.addSegment(3, 1);
			GameCanvas.addSegment(0, 0);
			GameCanvas.startSegments();
			GameCanvas.setRedraw(true);
			firstFrameDone = false;
			GameCanvas.addFullScreenArea();
		}
		if (phase == 1)
		{
			// bufferedPresses keeps the page as it was at the start of this update, while key
			// handling below changes pendingScreen; paint draws the graph from the former and the
			// title from the latter.
			GameCanvas.gameStage = GameCanvas.nextStep;
			GameCanvas.stepGuide();
			int touchedItem;
			// Touch id 12345 never highlights; its release injects key 4096 instead of a page key.
			if ((touchedItem = GameCanvas.getTouchedId()) != -1 && touchedItem != 12345)
			{
				GameCanvas.lastTouchId = touchedItem;
				GameCanvas.pressed = true;
			}
			else
			{
				GameCanvas.lastTouchId = -1;
				GameCanvas.pressed = false;
			}
			int releasedItem;
			if ((releasedItem = GameCanvas.takeReleasedId()) != -1 && releasedItem != 12345)
			{
				if (releasedItem == 0)
				{
					GameCanvas.setKeys(1 << 15 | 1 << 4);
				}
				else if (releasedItem == 1)
				{
					GameCanvas.setKeys(1 << 16 | 1 << 6);
				}
			}
			else
			{
				if (releasedItem == 12345)
				{
					GameCanvas.setKeys(4096);
				}
			}
			if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0)
			{
				// The first key press after entry drops the intro prompt and full-screen touch
				// area and adds the two page buttons.
				if (GameCanvas.needsRedraw())
				{
					GameCanvas.setRedraw(false);
					GameCanvas.removeFullScreenArea();
					drawNavButtons(false);
				}
				int sfxIndex = -1;
				// Held repeat keys never change page, so one press moves exactly one page.
				if ((GameCanvas.repeatKeys & (1 << 15 | 1 << 4)) != 0
						|| (GameCanvas.repeatKeys & (1 << 16 | 1 << 6)) != 0)
				{
					sfxIndex = -1;
				}
				else if ((GameCanvas.pressedKeys & (1 << 15 | 1 << 4)) != 0)
				{
					sfxIndex = 3;
					if (firstFrameDone)
					{
						// Adding 7 before the modulo keeps the result non-negative: from page 0
						// this gives (0 - 1 + 7) % 7 = 6. The first press only reveals the page,
						// because firstFrameDone is still false.
						GameCanvas.nextStep = (GameCanvas.gameStage - 1 + 7) % 7;
					}
				}
				else if ((GameCanvas.pressedKeys & (1 << 16 | 1 << 6)) != 0)
				{
					sfxIndex = 3;
					if (firstFrameDone)
					{
						// Paging right wraps: from page 6, (6 + 1) % 7 = 0.
						GameCanvas.nextStep = (GameCanvas.gameStage + 1) % 7;
					}
				}
				else
				{
					if (GameCanvas.pollTouch())
					{
						sfxIndex = -1;
						if (GameCanvas.softKeyPressed == 2)
						{
							// With menu kind 2 and input 6 next, painting is switched off by
							// clearing dateDigits[7] and the page goes to 0.
							if (GameCanvas.peekNextState() == 6)
							{
								GameCanvas.dateDigits[7] = 0;
								GameCanvas.nextStep = 0;
								GameCanvas.dropCurrentState();
							}
						}
						else if (GameCanvas.softKeyPressed == 1)
						{
							if (GameCanvas.peekNextState() == 14 || GameCanvas.peekNextState() == 140)
							{
								GameCanvas.drawSlotsFrame(-5, -5);
								exitRequested = true;
								GameCanvas.advanceState();
							}
							else if (GameCanvas.peekNextState() != 6)
							{
								// The queue is circular with 32 slots, so +32 keeps the index
								// valid: with queueTail 1 it reads slot 31. Input 6 is not pushed
								// when that slot holds 1000.
								if (GameCanvas.stateQueue[(GameCanvas.queueTail - 2 + 32) % 32] != 1000)
								{
									GameCanvas.pushState(6, true);
								}
								GameCanvas.advanceState();
							}
							drawNavButtons(true);
						}
					}
				}
				firstFrameDone = true;
				if (sfxIndex != -1)
				{
					GameCanvas.playSound(sfxIndex);
				}
				if (GameCanvas.nextStep >= 0 && GameCanvas.nextStep <= 5)
				{
					GameCanvas.setMessage("", GameCanvas.strings[753]);
				}
				
				// Each save slot holds 6 values starting at 334, and saveData[388] selects the
				// slot; field 5 of it maps as (v + 1) / 5 - 1, so 14 gives 2 and 3 gives -1.
				levelIndex = (GameCanvas.saveData[334 + GameCanvas.saveData[388] * 6 + 5] + 1) / 5 - 1;
				
				GameCanvas.setMessage("", "");
				GameCanvas.group1Sprites[0].setStyle(6);
				GameCanvas.group1Sprites[0].setText(GameCanvas.labelTexts[0 + GameCanvas.nextStep]);
				GameCanvas.dateDigits[4] = Layout.textWidth;
			}
			int sfxIndex;
			if (GameCanvas.peekNextState() == 14 || GameCanvas.peekNextState() == 140)
			{
				sfxIndex = 9;
			}
			else
			{
				sfxIndex = 4;
			}
			// unlockShown limits the entry sound to once per visit; phases 0 and 3 clear it.
			if (!GameCanvas.unlockShown)
			{
				GameCanvas.unlockShown = true;
				GameCanvas.playSound(sfxIndex);
			}
		}
		if (phase == 2 && GameCanvas.dateDigits[7] == 1)
		{
			GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[28]);
			GameCanvas.drawTopBar(0);
			GameCanvas.group1Sprites[0].setStyle(6);
			GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.dateText, 238, 8, 24);
			GameCanvas.group1Sprites[0].setStyle(6);
			
			if (firstFrameDone)
			{
				GameCanvas.group1Sprites[0].setStyle(6);
				if (GameCanvas.lastTouchId > -1)
				{
					GameCanvas.drawClippedBanner(120, 333, 130, 0, true);
				}
				else
				{
					GameCanvas.drawClippedBanner(120, 333, 130, 0, false);
				}
				GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[0 + GameCanvas.nextStep], 120, 353, 3);
				GameCanvas.group1Sprites[10].setStyle(0);
				// The left and right arrows shift 4 pixels outward while their button is touched.
				GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 67 + (GameCanvas.lastTouchId == 0 ? -4 : 0), 353, -1, 0, 8);
				GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, (173 + (GameCanvas.lastTouchId == 1 ? 4 : 0)), 353, 1, 0, 8);
			}
			if (GameCanvas.gameStage == 6)
			{
				GameCanvas.drawSlider(6, 480 - 230, 223, 200, false, true, 0, 4, 6, 5, false, -1, 0, "", "%");
				for (int i = 0; i < 5; i++)
				{
					int value;
					// Values are percentages scaled to 200 pixels: 50 gives a 100-pixel bar rising
					// from y 250 to 150, with bars 41 pixels apart starting at x 9.
					int barHeight = (value = GameCanvas.saveData[i + 334]) * 200 / 100;
					int barX = 6 + i * 41 + 3;
					int barY = 480 - 230 - barHeight;
					GameCanvas.graphics.setColor(barColors[i << 1]);
					GameCanvas.graphics.fillRect(barX, barY, 39, barHeight);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(barX, barY, 39, barHeight);
					GameCanvas.graphics.setColor(barColors[(i << 1) + 1]);
					// The label box sits 12 pixels above the bar top, and the value text is
					// anchored at barY - 1 with 33, HCENTER|BOTTOM in MIDP terms.
					GameCanvas.graphics.fillRect(barX, barY - 9 - 2 - 1, 39, 11);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(barX, barY - 9 - 2 - 1, 39, 11);
					GameCanvas.group1Sprites[0].setStyle(6);
					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, new StringBuffer().append("").append(value).append("%").toString(), barX + 19, barY - 1, 33);
					GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, i + 9, barX + 19 - 19, 480 - 226, 0, 0, 0);
				}
			}
			else
			{
				GameCanvas.drawSlider(41, 480 - 230, 168, 164, true, true, 7, 5, 15, 15, true, 0, 2, GameCanvas.language == 2 ? "Z" : "T", "%");
			}
			// Start and end metric are both the current page, so the loop draws one line only.
			GameCanvas.dateDigits[5] = GameCanvas.gameStage;
			GameCanvas.dateDigits[6] = GameCanvas.gameStage;
			
			if (GameCanvas.gameStage <= 5)
			{
				for (int metric = GameCanvas.dateDigits[5]; metric <= GameCanvas.dateDigits[6]; metric++)
				{
					GameCanvas.graphics.setColor(barColors[metric << 1]);
					int startIndex = 0;
					// With 8 or more slots the graph starts at slot 1's value and skips slot 0;
					// otherwise the first point is fixed at y 244.
					if (GameCanvas.saveData[388] >= 8)
					{
						GameCanvas.dateDigits[1] = 480 - 233 - (0 + GameCanvas.saveData[metric + 340] + 2) * 122 * 432 / 320 / 100;
						startIndex = 1;
					}
					else
					{
						GameCanvas.dateDigits[1] = 480 - 236;
					}
					GameCanvas.graphics.fillArc(39, GameCanvas.dateDigits[1], 6, 6, 0, 360);
					GameCanvas.dateDigits[2] = 39;
					GameCanvas.dateDigits[3] = GameCanvas.dateDigits[1];
					for (int slot = startIndex + 1; slot <= GameCanvas.saveData[388]; slot++)
					{
						// Slot s reads metric m at 334 + 6s + m. For 50: (50 + 2) * 122 * 432 /
						// 320 / 100 = 85 after integer division, so y = 247 - 85 = 162; for 0 it
						// is 3, giving y 244.
						GameCanvas.dateDigits[1] = 480 - 233 - (0 + GameCanvas.saveData[334 + slot * 6 + metric] + 2) * 122 * 432 / 320 / 100;
						GameCanvas.dateDigits[0] = 39 + 24 * (slot - startIndex);
						// Lines join point tops offset 3 pixels down, the centre of each 6x6 dot,
						// then the current point becomes the previous one.
						GameCanvas.graphics.drawLine(GameCanvas.dateDigits[0], GameCanvas.dateDigits[1] + 3, GameCanvas.dateDigits[2], GameCanvas.dateDigits[3] + 3);
						GameCanvas.graphics.fillArc(GameCanvas.dateDigits[0], GameCanvas.dateDigits[1], 6, 6, 0, 360);
						GameCanvas.dateDigits[2] = GameCanvas.dateDigits[0];
						GameCanvas.dateDigits[3] = GameCanvas.dateDigits[1];
					}
				}
			}
			GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);
			if (GameCanvas.needsRedraw())
			{
				GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 414, 3);
			}
			if (firstFrameDone && GameCanvas.gameStage < 5)
			{
				// Pages 0 to 4 also show that metric's icon, frame 9 plus the page.
				GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 9 + GameCanvas.gameStage, 101, 480 - 192, 0, 0, 0);
			}
			if (firstFrameDone)
			{
				GameCanvas.drawSoftKeys();
			}
		}
		if (phase == 3)
		{
			GameCanvas.pendingCount = 16089387;
			GameCanvas.flagBits = 6858447;
			GameCanvas.unlockShown = false;
		}
	}
	
	/**
	 * Runs one phase of the about screen, whose text scrolls and restarts once fully shown.
	 */
	public static void handleState11(int phase)
	{
		if (phase == 0)
		{
			GameCanvas.drawSlotsFrame(-2, -5);
			GameCanvas.labelTexts[0] = GameCanvas.strings[211];
			// strings[211] must contain the five-character marker "x.x.x", or substring is called
			// with -1 and throws; GameCanvas.labelTexts must already be allocated.
			int versionPos = GameCanvas.labelTexts[0].indexOf("x.x.x");
			frameCounter = 0;
			GameCanvas.labelTexts[0] = new StringBuffer().append(
					GameCanvas.labelTexts[0].substring(0, versionPos)).append(
					versionTag).append(
							GameCanvas.labelTexts[0].substring(versionPos + 5, GameCanvas.labelTexts[0].length())).toString();
		}
		if (phase == 1)
		{
			GameCanvas.pollTouch();
			if (GameCanvas.softKeyPressed == 1)
			{
				GameCanvas.nextStep = 0;
				GameCanvas.dropCurrentState();
			}
		}
		if (phase == 2)
		{
			GameCanvas.drawSeparator(GameCanvas.tier, 0, 432);
			GameCanvas.drawTopBar(0);
			GameCanvas.group1Sprites[0].setStyle(6);
			GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[30], 240 / 2, 8, 17);
			// A positive result means text is still scrolling, so the position advances by 1, or 5
			// with the fast keys; otherwise it returns to 0 and the text starts again.
			if (GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.labelTexts[0], 240 / 2, 228, 240, 332, frameCounter, true) > 0)
			{
				frameCounter++;
				// scroll faster while the fast-scroll keys are held
				if (((GameCanvas.pressedKeys | GameCanvas.repeatKeys) & (1 << 18 | 1 << 5)) != 0)
				{
					frameCounter += 4;
				}
			}
			else
			{
				frameCounter = 0;
			}
			GameCanvas.drawSoftKeys();
		}
		if (phase == 3)
		{
			GameCanvas.drawSlotsFrame(-5, -5);
		}
	}
	
	/**
	 * Registers one 140x41 touch row per item at x 50, starting at y 45 and stepping 51, with ids
	 * 0 to itemCount - 1; disabling always removes ids 0 to 4 whatever itemCount is, and clears
	 * the touch highlight.
	 */
	private static void drawListItems(boolean disable)
	{
		if (disable)
		{
			for (int i = 0; i < 5; i++)
			{
				GameCanvas.removeTouchArea(i);
			}
			GameCanvas.lastTouchId = -1;
			GameCanvas.pressed = false;
			return;
		}
		int y = 45;
		for (int i = 0; i < GameCanvas.itemCount; i++)
		{
			GameCanvas.addTouchArea(50, y, 140, 41, i);
			y += 51;
		}
	}

    private static int auxState;
    public static int currentMode;
    private static int maxValue = 15;
    private static int[] levelThresholds = {2, 2, 8, 64, 512};
    /**
     * Built once, when the class is first used, from the MIDlet's "MIDlet-Version" property
     * followed by "|". GameScreen.glApp must therefore already be set at that moment. If the
     * property is missing, getAppProperty returns null and StringBuffer appends the text "null".
     */
    private static String versionPrefix = new StringBuffer().append(((MIDlet) GameScreen.glApp).getAppProperty("MIDlet-Version"))
            .append("|").toString();
    private static boolean dirty;
    private static int selectedItem;
    private static int keyCode;
    private static int offsetX;
    /**
     * Slide distance of the banners in drawProgressBars, grown there each frame until it reaches
     * 240.
     */
    private static int offsetY;
    private static int rowCount;
    private static String[] lines;
    private static int dialogResult;
    private static int dialogId;
    private static String message;
    /**
     * Starts at -1 and is only set by the options screen's profile page, to selectedIndex shifted
     * left by one. For example, row 3 gives 6 and -1 gives -2.
     */
    private static int pendingOption = -1;
    private static boolean loaded;
    private static boolean closing;
    private static boolean redraw;
    public static boolean active;
    private static int hour;
    private static int minute;
    static int[] values;
    private static int posX;
    private static int posY;
    private static int width;
    private static int height;
    private static int count;
    private static byte[] buffer;
    private static String[] statLabels;
    private static String[] statValues;
    private static int statsPage;
    private static String profileName;
    private static int rankIndex;
    private static int rankValue;
    private static int statsState;
    private static int sparkleFrame;
    /**
     * Tells stats state 1 whether its four touch areas have been registered. toggleMenuAreas
     * always clears it, so state 1 registers the areas again on its first frame and then sets it.
     */
    private static boolean menuAreasAdded;
    private static int lastKeys;
    private static int heldKeys;
    private static int repeatKeys;
	/**
	 * Fresh presses counted in phase 5, separate from GameCanvas.releasedKeys: the message blinks
	 * only at 0, the picture appears from 1, the tier title and segment stepping from 2, and phase
	 * 6 starts at 3.
	 */
  /**
   * Counts confirm presses on sub-screen 5 and is separate from GameCanvas.releasedKeys: the first
   * press reveals the tier, the second adds the panel and the third leaves for sub-screen 0.
   */
    private static int releasedKeys;
    private static int pendingKeys;
    private static int lastPhase;
    private static int phaseState;

    // phase 0: init, 1: update, 2: draw, 3: leave
    public static void handleState12(int phase) {
        // Each entry allocates fresh arrays. menuTexts slot 0 holds the header and slots 4 and up
        // hold the row labels, so row r reads slot r + 4. Setting menuState to 0 makes the next
        // update rebuild the main list.
        if (phase == 0) {
            GameCanvas.menuOffsets = new int[3];
            GameCanvas.labelTexts = new String[14];
            GameCanvas.nextStep = 0;
            GameCanvas.menuScroll = 0;
        }
        if (phase == 1) {
            // Update records the state it started from. Draw only renders when menuState still
            // equals this snapshot, so the frame on which the state changes is not drawn with
            // half-built labels.
            GameCanvas.gameStage = GameCanvas.nextStep;
            GameCanvas.pollTouch();
            switch (GameCanvas.gameStage) {
                case 0:
                    // State 0 builds the main list. The first three rows show a label followed by
                    // texts[42] or texts[43]. Sound and vibration show 42 when on, but save byte
                    // 435 shows 42 when it is 0, so its on/off sense is reversed.
                    GameCanvas.setPanelBounds(326, 396);
                    GameCanvas.setMenuInfo(0, 5, 0, 255);
                    GameCanvas.labelTexts[4] = new StringBuffer().append(GameCanvas.strings[41]).append(GameCanvas.strings[GameCanvas.soundEnabled ? 42 : 43]).toString();
                    GameCanvas.labelTexts[5] = new StringBuffer().append(GameCanvas.strings[40]).append(GameCanvas.strings[GameCanvas.vibrateEnabled ? 42 : 43]).toString();
                    GameCanvas.labelTexts[6] = new StringBuffer().append(GameCanvas.strings[44]).append(GameCanvas.strings[GameCanvas.saveData[435] == 0 ? 42 : 43])
                            .toString();
                    GameCanvas.labelTexts[7] = GameCanvas.strings[45];
                    GameCanvas.labelTexts[8] = GameCanvas.strings[55];
                    GameCanvas.labelTexts[0] = GameCanvas.strings[29];
                    GameCanvas.setMessage("", GameCanvas.strings[213]);
                    GameCanvas.menuScroll = 0;
                    GameCanvas.drawSlotsFrame(-2, -5);
                    toggleOptionAreas(false);
                    // If pendingFlag is 2 (the profile wizard's edit mode ended) when the list is
                    // built, the screen goes straight to the profile page (state 2). The request is
                    // reset to 0 so it takes effect only once.
                    if (GameCanvas.pendingFlag == 2) {
                        GameCanvas.nextStep = 2;
                        GameCanvas.pendingFlag = 0;
                        break;
                    }
                    GameCanvas.nextStep = 1;
                    break;
                case 1:
                    {
                        int hovered;
                        // getHoverItem returns -1 when nothing is under the pointer, and then both
                        // hover fields are cleared.
                        if ((hovered = GameCanvas.getTouchedId()) != -1) {
                            GameCanvas.menuCursor = hovered;
                            GameCanvas.pressed = true;
                        } else {
                            GameCanvas.menuCursor = -1;
                            GameCanvas.pressed = false;
                        }
                        // items 3 and 4 can only be picked once unlocked
                        int tapped;
                        // A tap on row 3 or 4 is ignored until save byte 467 is nonzero. With no
                        // accepted tap this frame, both selection fields drop to -1, so chosen is
                        // -1 below and a confirm press matches no row.
                        if ((tapped = GameCanvas.takeReleasedId()) != -1 && (GameCanvas.getSaveField(467) != 0 || tapped != 3 && tapped != 4)) {
                            GameCanvas.menuCursor = tapped;
                            selectedItem = tapped;
                            GameCanvas.setKeys(262176);
                        } else {
                            selectedItem = -1;
                            GameCanvas.menuCursor = -1;
                        }
                        // A softKeyAction of 1 leaves the options menu: the state goes back to 0
                        // and onBack is called.
                        if (GameCanvas.softKeyPressed == 1) {
                            GameCanvas.nextStep = 0;
                            GameCanvas.dropCurrentState();
                            toggleOptionAreas(true);
                        }
                        int chosen = GameCanvas.menuCursor;
                        // Handles the answer to dialog 311. A result of 2 resets progress and
                        // saves at once, then dialogId is moved to 312. The result is cleared
                        // whichever answer was given.
                        if (dialogResult > 0 && dialogId == 311) {
                            GameCanvas.drawSlotsFrame(-2, -5);
                            if (dialogResult == 2) {
                                GameCanvas.resetProgress(true);
                                GameCanvas.saveGame(true);
                                dialogId = 312;
                            }
                            dialogResult = 0;
                            toggleOptionAreas(false);
                        }
                        // dialogResult was already zeroed above whenever dialog 311 was answered,
                        // so this branch only sees results produced while dialogId is already 312.
                        if (dialogResult != 0 && dialogId == 312) {
                            GameCanvas.drawSlotsFrame(-2, -5);
                        }
                        if (GameCanvas.isConfirmPressed()) {
                            if (chosen == 0) {
                                // The assignment toggles soundOn inside the condition. Turning
                                // sound on plays sound 3 as feedback, and turning it off stops
                                // playback. The row label is then rebuilt from the new value.
                                if (GameCanvas.soundEnabled = !GameCanvas.soundEnabled) {
                                    GameCanvas.playSound(3);
                                } else {
                                    GameCanvas.stopSounds();
                                }
                                GameCanvas.labelTexts[4] = new StringBuffer().append(GameCanvas.strings[41]).append(GameCanvas.strings[GameCanvas.soundEnabled ? 42 : 43])
                                        .toString();
                                break;
                            }
                            if (chosen == 1) {
                                GameCanvas.vibrateEnabled = !GameCanvas.vibrateEnabled;
                                GameCanvas.vibrate();
                                GameCanvas.labelTexts[5] = new StringBuffer().append(GameCanvas.strings[40]).append(GameCanvas.strings[GameCanvas.vibrateEnabled ? 42 : 43])
                                        .toString();
                                break;
                            }
                            if (chosen == 2) {
                                // 1 - b flips the byte between 0 and 1, which assumes it only ever
                                // holds 0 or 1. For example, 0 becomes 1 and the label then shows
                                // texts[43].
                                GameCanvas.saveData[435] = (byte) (1 - GameCanvas.saveData[435]);
                                GameCanvas.labelTexts[6] = new StringBuffer().append(GameCanvas.strings[44])
                                        .append(GameCanvas.strings[GameCanvas.saveData[435] == 0 ? 42 : 43]).toString();
                                break;
                            }
                            // Rows 3 and 4 both restore the option areas and make the same
                            // enterSubScreen(false, false) call. Row 3 breaks early; row 4 simply
                            // falls to the end of the block.
                            if (chosen == 3) {
                                toggleOptionAreas(true);
                                enterSubScreen(false, false);
                                break;
                            }
                            if (chosen == 4) {
                                toggleOptionAreas(true);
                                enterSubScreen(false, false);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        // State 2 builds the three-row profile page. It removes touch areas 3 to 5
                        // and fills slots 4 to 10 with fixed labels, the name saved at offset 16,
                        // one of two texts chosen by save byte 31, and a date string.
                        GameCanvas.setMenuInfo(0, 3, 0, 255);
                        toggleOptionAreas(false);
                        GameCanvas.removeTouchArea(3);
                        GameCanvas.removeTouchArea(4);
                        GameCanvas.removeTouchArea(5);
                        GameCanvas.labelTexts[4] = GameCanvas.strings[348];
                        GameCanvas.labelTexts[5] = GameCanvas.strings[353];
                        GameCanvas.labelTexts[6] = GameCanvas.strings[354];
                        GameCanvas.labelTexts[7] = GameCanvas.strings[350];
                        GameCanvas.labelTexts[8] = GameCanvas.getSaveString(16);
                        GameCanvas.labelTexts[9] = GameCanvas.getSaveField(31) == 0 ? GameCanvas.strings[346] : GameCanvas.strings[347];
                        byte first = GameCanvas.getSaveField(34);
                        byte second = GameCanvas.getSaveField(35);
                        // Joins save bytes 34 and 35 and a literal 0 with slashes. For example,
                        // bytes 12 and 5 give "12/5/0".
                        GameCanvas.labelTexts[10] = new StringBuffer().append(first).append("/").append(second).append("/").append(0)
                                .toString();
                        GameCanvas.labelTexts[0] = GameCanvas.strings[45];
                        GameCanvas.setMessage("", GameCanvas.strings[58]);
                        GameCanvas.drawSlotsFrame(-2, -5);
                        GameCanvas.nextStep = 3;
                        break;
                    }
                case 3:
                    {
                        if (GameCanvas.softKeyPressed == 1) {
                            GameCanvas.nextStep = 0;
                            toggleOptionAreas(true);
                        }
                        int hovered;
                        // Hover and tap values of 12345 and 54321 are never treated as rows. When
                        // hover fails this test, hoverIndex becomes -1 but hovering is still set
                        // to true.
                        if ((hovered = GameCanvas.getTouchedId()) != -1 && hovered != 12345 && hovered != 54321) {
                            GameCanvas.menuCursor = hovered;
                            GameCanvas.pressed = true;
                        } else {
                            GameCanvas.menuCursor = -1;
                            GameCanvas.pressed = true;
                        }
                        int tapped;
                        if ((tapped = GameCanvas.takeReleasedId()) != -1 && tapped != 12345 && tapped != 54321) {
                            GameCanvas.setKeys(262176);
                            GameCanvas.pressed = false;
                            GameCanvas.menuCursor = tapped;
                        }
                        // Confirm plays sound 3, records the selection doubled in returnState,
                        // and moves to state 4 on the next update.
                        if (GameCanvas.isConfirmPressed()) {
                            GameCanvas.playSound(3);
                            returnState = GameCanvas.menuCursor << 1;
                            GameCanvas.nextStep = 4;
                            toggleOptionAreas(true);
                        }
                        break;
                    }
                case 4:
                    {
                        // State 4 closes the menu, requests states 44 and then 6 in that order,
                        // and starts the transition. Draw skips state 4, so nothing is rendered
                        // over the transition.
                        GameCanvas.clearQueue();
                        GameCanvas.pushState(44, false);
                        GameCanvas.pushState(6, false);
                        GameCanvas.advanceState();
                        break;
                    }
                default:
                    break;
            }
        }
        // Rendering needs update to have finished in the same state it started in, and never
        // happens for state 4.
        if (phase == 2 && GameCanvas.gameStage == GameCanvas.nextStep && GameCanvas.gameStage != 4) {
            // The first clip covers the whole 240x432 screen for the title. The second starts at y
            // 25 so the background and rows stay below the title strip.
            GameCanvas.graphics.setClip(0, 0, 240, 432);
            GameCanvas.drawFrameBands(0, 0);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[29], 120, 8, 17);
            GameCanvas.graphics.setClip(0, 25, 240, 407);
            GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
            GameCanvas.group1Sprites[0].setStyle(6);
            // Rows start at y 45 and are 51 pixels apart, so row 2's bar sits at 45 + 102 + 3 =
            // 150 and its label at 168.
            int rowY = 45;
            GameCanvas.group1Sprites[0].setStyle(6);
            for (int row = 0; row < GameCanvas.menuSize; row++) {
                if (row == GameCanvas.menuCursor) {
                    GameCanvas.pressed = true;
                } else {
                    GameCanvas.pressed = false;
                }
                // Rows 3 and 4 always get the bar variant with the fifth flag set plus icon frame
                // 30 at x 39, whatever their lock state. The other rows move one pixel right and
                // down when hovered.
                if (row != 4 && row != 3) {
                    if (row != 4 && row != 3 || GameCanvas.getSaveField(467) != 0) {
                        GameCanvas.drawClippedBanner(120 + (GameCanvas.pressed ? 1 : 0), rowY + 2 + 1 + (GameCanvas.pressed ? 1 : 0), 140, 0, row == GameCanvas.menuCursor);
                    } else {
                        GameCanvas.drawClippedBanner(120, rowY + 2, 140, 5, false);
                    }
                } else {
                    GameCanvas.drawClippedBanner(120, rowY + 2 + 1, 140, 5, false);
                    GameCanvas.group1Sprites[0].draw(GameCanvas.graphics, 30, 39, rowY + 2 + 1 + 11, 0, 0, 0);
                }
                // Labels come from slot row + 4, so row 0 shows menuTexts[4].
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[row + 4], 63, rowY + 20 + 1, 4);
                rowY += 51;
            }
            GameCanvas.drawSoftKeys();
        }
        // Leaving restores the option areas and sets both soft keys to -5.
        if (phase == 3) {
            toggleOptionAreas(true);
            GameCanvas.drawSlotsFrame(-5, -5);
        }
    }

    // true removes the option rows' touch areas, false registers one 140x41 area per row
    private static void toggleOptionAreas(boolean remove) {
        GameCanvas.menuCursor = -1;
        GameCanvas.pressed = false;
        for (int row = 0; row < 5; row++) {
            if (remove) {
                GameCanvas.removeTouchArea(row);
            } else if (row < GameCanvas.menuSize) {
                GameCanvas.addTouchArea(50, 48 + row * 51, 140, 41, row);
            }
        }
    }

    // opens the profile page of the options screen
    private static void enterSubScreen(boolean edit, boolean back) {
        GameCanvas.nextStep = 2;
    }

    // true removes the four menu touch areas, false registers them
    private static void toggleMenuAreas(boolean remove) {
        // Hover is cleared and menuAreasAdded reset on both paths, so a later stats update
        // registers the areas again.
        GameCanvas.menuCursor = -1;
        GameCanvas.pressed = false;
        menuAreasAdded = false;
        if (remove) {
            for (int i = 0; i < 4; i++) {
                GameCanvas.removeTouchArea(i);
            }
        } else {
            // Four 220x41 areas at x 10, with tops at y 90, 143, 196 and 249. These match the
            // button positions drawn in stats state 1, and area i maps to button i.
            int y = 90;
            for (int area = 0; area < 4; area++) {
                GameCanvas.addTouchArea(10, y, 220, 41, area);
                y += 53;
            }
        }
    }

    // true removes the left/right page areas, false registers them
    private static void togglePageAreas(boolean remove) {
        if (remove) {
            GameCanvas.removeTouchArea(0);
            GameCanvas.removeTouchArea(1);
            return;
        }
        // Area 0 covers the left half of the upper 396 pixels and area 1 starts at x 120. Stats
        // state 2 treats a tap on them as a previous-page or next-page press.
        GameCanvas.addTouchArea(0, 0, 120, 396, 0);
        GameCanvas.addTouchArea(120, 0, 240, 396, 1);
    }

    // phase 0: init, 1: update, 2: draw, 3: leave
    public static void handleState1000(int phase) {
        if (phase == 0) {
            // Clearing musicStarted makes the first update play sound 0.
            GameCanvas.musicStarted = false;
            sparkleFrame = 0;
            statsPage = 0;
            DateEntryScreen.profileName = GameCanvas.getSaveString(16);
            // The rank byte is the sixth of a six-byte record at 334 + 6 * saveData[388].
            // rankIndex = (rank + 1) / 5 - 1, so 9 gives 1, 24 gives 4, and any value from -1 to 3
            // gives -1, which the rank view shows as no rank.
            rankIndex = ((rankValue = GameCanvas.saveData[334 + GameCanvas.saveData[388] * 6 + 5]) + 1) / 5 - 1;
            GameCanvas.updateDate();
            GameCanvas.loadStats();
            GameCanvas.gamesPlayedText = new StringBuffer().append("").append(GameCanvas.totalHits).toString();
            // Play time is split into hours, minutes and seconds, each padded to two digits. For
            // example, 3725 seconds gives "01:02:05". Hours above 99 simply print more digits.
            int hours = GameCanvas.bestTotal / 3600;
            int minutes = GameCanvas.bestTotal % 3600 / 60;
            int seconds = GameCanvas.bestTotal % 3600 % 60;
            GameCanvas.playTimeText = new StringBuffer().append(hours < 10 ? "0" : "").append(hours).append(":").append(minutes < 10 ? "0" : "")
                    .append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
            // Integer percentage, guarded against zero games. For example, 7 wins out of 9 games
            // gives 700 / 9 = 77, shown as "77%".
            GameCanvas.winRateText = GameCanvas.totalHits == 0 ? "0%" : new StringBuffer().append(GameCanvas.totalCorrect * 100 / GameCanvas.totalHits).append("%").toString();
            // The average score per game is split at 1000 and joined with a comma, e.g. 12345
            // gives "12,345". The remainder is not zero-padded, so 12045 prints as "12,45". With
            // no games played, "0" is shown.
            int averageWhole = GameCanvas.totalHits == 0 ? 0 : GameCanvas.sumScore / GameCanvas.totalHits / 1000;
            int averageRest = GameCanvas.totalHits == 0 ? 0 : GameCanvas.sumScore / GameCanvas.totalHits % 1000;
            GameCanvas.averageScoreText = new StringBuffer()
                    .append(GameCanvas.totalHits == 0 ? "0" : new StringBuffer().append(averageWhole).append(",").append(averageRest).toString())
                    .append(" ").append(GameCanvas.strings[635]).toString();
            // When the count is zero, texts[636] is used. Otherwise the index is offset into the
            // item texts (62 + n) or the mode texts (2 + n).
            GameCanvas.favoriteItemText = GameCanvas.maxCount == 0 ? GameCanvas.strings[636] : GameCanvas.strings[62 + GameCanvas.bestFace];
            GameCanvas.favoriteModeText = GameCanvas.maxRun == 0 ? GameCanvas.strings[636] : GameCanvas.strings[2 + GameCanvas.bestUnit];
            (statLabels = new String[8])[0] = GameCanvas.strings[626];
            statLabels[2] = GameCanvas.strings[627];
            statLabels[1] = GameCanvas.strings[628];
            statLabels[5] = GameCanvas.strings[629];
            statLabels[6] = GameCanvas.strings[630];
            statLabels[7] = GameCanvas.strings[631];
            statLabels[3] = GameCanvas.strings[632];
            statLabels[4] = GameCanvas.strings[633];
            (statValues = new String[8])[0] = GameCanvas.playerNameText;
            statValues[2] = GameCanvas.rankText;
            statValues[1] = GameCanvas.playTimeText;
            statValues[5] = GameCanvas.gamesPlayedText;
            statValues[6] = GameCanvas.winRateText;
            statValues[7] = GameCanvas.averageScoreText;
            statValues[3] = GameCanvas.favoriteItemText;
            statValues[4] = GameCanvas.favoriteModeText;
            GameCanvas.menuOffsets = new int[3];
            GameCanvas.labelTexts = new String[14];
            GameCanvas.drawSlotsFrame(-2, -5);
            GameCanvas.setMenuInfo(0, 4, 0, 255);
            statsState = 0;
        }
        if (phase == 1) {
            // frameCounter only drives the clock's blinking colon in draw.
            frameCounter++;
            GameCanvas.updateDate();
            GameCanvas.gameStage = GameCanvas.nextStep;
            GameCanvas.pollTouch();
            // statsState 0 sets the button labels and goes to 1, the four-button menu. From 1 a
            // confirm opens screen 8 or 9, the stat pages (2) or the rank view (3). From 2 or 3,
            // back returns to 0.
            switch (statsState) {
                case 0:
                    GameCanvas.labelTexts[4] = GameCanvas.strings[638];
                    GameCanvas.labelTexts[6] = GameCanvas.strings[28];
                    GameCanvas.labelTexts[5] = GameCanvas.strings[639];
                    GameCanvas.labelTexts[7] = GameCanvas.strings[36];
                    GameCanvas.drawSlotsFrame(-2, -5);
                    toggleMenuAreas(false);
                    statsState = 1;
                    break;
                case 1:
                    {
                        selectedItem = GameCanvas.menuCursor;
                        if (!menuAreasAdded) {
                            toggleMenuAreas(false);
                            menuAreasAdded = true;
                        }
                        int hovered;
                        if ((hovered = GameCanvas.getTouchedId()) != -1 && hovered != 12345) {
                            GameCanvas.menuCursor = hovered;
                            GameCanvas.pressed = true;
                        } else {
                            GameCanvas.menuCursor = -1;
                            GameCanvas.pressed = false;
                        }
                        int tapped;
                        // The 12345 check here tests this frame's hover value, not the tapped
                        // value.
                        if ((tapped = GameCanvas.takeReleasedId()) != -1 && hovered != 12345) {
                            GameCanvas.menuCursor = tapped;
                            selectedItem = tapped;
                            GameCanvas.pressed = true;
                            GameCanvas.setKeys(262176);
                        }
                        // Back leaves the stats screen, removes the button areas and clears
                        // musicStarted.
                        if (GameCanvas.softKeyPressed == 1) {
                            GameCanvas.nextStep = 0;
                            GameCanvas.dropCurrentState();
                            GameCanvas.musicStarted = false;
                            toggleMenuAreas(true);
                            break;
                        }
                        // Every confirm clears musicStarted and plays sound 3. The check at the
                        // end of this update then starts sound 0 again in the same frame.
                        if (GameCanvas.isConfirmPressed()) {
                            GameCanvas.musicStarted = false;
                            GameCanvas.playSound(3);
                            if (selectedItem == 2) {
                                GameCanvas.pushStateFront(8);
                                toggleMenuAreas(true);
                                break;
                            }
                            if (selectedItem == 3) {
                                GameCanvas.pushStateFront(9);
                                toggleMenuAreas(true);
                                break;
                            }
                            if (selectedItem == 1) {
                                statsState = 2;
                                GameCanvas.drawSlotsFrame(-2, -5);
                                toggleMenuAreas(true);
                                togglePageAreas(false);
                                break;
                            }
                            if (selectedItem == 0) {
                                statsState = 3;
                                GameCanvas.drawSlotsFrame(-2, -5);
                                toggleMenuAreas(true);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        int hovered;
                        if ((hovered = GameCanvas.getTouchedId()) != -1 && hovered != 12345) {
                            GameCanvas.menuCursor = hovered;
                            GameCanvas.pressed = true;
                        } else {
                            GameCanvas.menuCursor = -1;
                            GameCanvas.pressed = false;
                        }
                        int tapped;
                        // Tap masks 32784 and 65600 equal 0x8010 and 0x10040, the masks tested
                        // below, so tapping area 0 or 1 matches the previous-page or next-page
                        // test.
                        if ((tapped = GameCanvas.takeReleasedId()) != -1 && hovered != 12345) {
                            if (tapped == 0) {
                                GameCanvas.setKeys(32784);
                            } else if (tapped == 1) {
                                GameCanvas.setKeys(65600);
                            }
                        }
                        if ((GameCanvas.pressedKeys | GameCanvas.releasedKeys) != 0) {
                            if ((GameCanvas.pressedKeys & 0x8010) != 0) {
                                GameCanvas.playSound(3);
                                statsPage--;
                            } else if ((GameCanvas.pressedKeys & 0x10040) != 0) {
                                GameCanvas.playSound(3);
                                statsPage++;
                            }
                        }
                        // two pages, wrapping around
                        if (statsPage > 1) {
                            statsPage = 0;
                        } else if (statsPage < 0) {
                            statsPage = 1;
                        }
                        if (GameCanvas.softKeyPressed == 1) {
                            statsState = 0;
                            togglePageAreas(true);
                        }
                        break;
                    }
                case 3:
                    // Left can lower rankIndex to -1, which shows the no-rank text. Right can
                    // raise it to at most 20. After a move, all key state is zeroed so one press
                    // moves one step.
                    if (GameCanvas.keysReady && ((GameCanvas.pressedKeys & 0x8010) != 0 || (GameCanvas.pressedKeys & 0x10040) != 0)) {
                        if ((GameCanvas.pressedKeys & 0x8010) != 0) {
                            if (rankIndex >= 0) {
                                rankIndex--;
                            }
                        } else if ((GameCanvas.pressedKeys & 0x10040) != 0 && rankIndex < 20) {
                            rankIndex++;
                        }
                        GameCanvas.releasedKeys = 0;
                        GameCanvas.pressedKeys = 0;
                        GameCanvas.lastKey = 0;
                        GameCanvas.repeatKeys = 0;
                        GameCanvas.keyBuffer = 0;
                        GameCanvas.repeatTicks = 0;
                        break;
                    }
                    if (GameCanvas.softKeyPressed == 1) {
                        statsState = 0;
                    }
                    break;
                default:
                    break;
            }
            // Replays sound 0 on the first update after entry and after any action that cleared
            // the flag.
            if (!GameCanvas.musicStarted) {
                GameCanvas.musicStarted = true;
                GameCanvas.playSound(0);
            }
        }
        if (phase == 2) {
            GameCanvas.drawFrameBands(0, 0);
            GameCanvas.graphics.setClip(0, 0, 240, 432);
            GameCanvas.group1Sprites[0].setStyle(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.headerText, 238, 8, 24);
            GameCanvas.graphics.setClip(0, 25, 240, 407);
            GameCanvas.spriteSlots[0].setStyle(0);
            GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
            int barOffset = 0;
            int barBottom = 64;
            int barTop = 27;
            int barColor = 9151709;
            int outlined = 0;
            int bottom = barBottom;
            int top = barTop;
            int barWidth = 240;
            int barLeft = 0;
            GameCanvas.graphics.setColor(9151709);
            GameCanvas.graphics.fillRect(0, top, 240, bottom - top);
            GameCanvas.graphics.drawLine(0, top - 2, 240, top - 2);
            GameCanvas.graphics.drawLine(0, bottom + 1, 240, bottom + 1);
            if (outlined != 0) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawLine(0, top - 1, 240, top - 1);
                GameCanvas.graphics.drawLine(0, bottom, 240, bottom);
            }
            // day or night icon, then the clock with a blinking colon
            GameCanvas.group1Sprites[16].draw(GameCanvas.graphics, 7 <= GameCanvas.hour24 && GameCanvas.hour24 < 20 ? 0 : 1, 7, 28, 0, 0, 0);
            // The colon is shown for 9 frames and replaced by a space for the next 9. Minutes are
            // padded and hours are not, so 9:05 alternates between "9:05" and "9 05".
            clockText = new StringBuffer().append(GameCanvas.hour24).append(frameCounter % 18 < 9 ? ":" : " ")
                    .append(GameCanvas.minute < 10 ? new StringBuffer().append("0").append(GameCanvas.minute).toString()
                    : new StringBuffer().append("").append(GameCanvas.minute).toString()).toString();
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, clockText, 48, 45, 6);
            switch (statsState) {
                case 1:
                    {
                        // Buttons start at y 90 and are 53 pixels apart, the same spacing as the
                        // touch areas. The hovered one is drawn highlighted.
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[26], 235, 45, 10);
                        int buttonY = 90;
                        for (int button = 0; button < 4; button++) {
                            if (button == GameCanvas.menuCursor) {
                                GameCanvas.drawBanner(120, buttonY, 0, true);
                            } else {
                                GameCanvas.drawBanner(120, buttonY, 0, false);
                            }
                            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[button + 4], 120, buttonY + 16, 17);
                            buttonY += 53;
                        }
                        break;
                    }
                case 2:
                    {
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[639], 235, 45, 10);
                        GameCanvas.group1Sprites[0].setStyle(6);
                        GameCanvas.group1Sprites[10].setStyle(0);
                        // Page indicator, e.g. "1 / 2" for statsPage 0. The arrows sit at x 10 and
                        // 230.
                        GameCanvas.group1Sprites[0]
                                .drawText(GameCanvas.graphics, new StringBuffer().append(statsPage + 1).append(" / ").append(2).toString(), 120,
                                422, 3);
                        GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 10, 216, -1, 0, 8);
                        GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, 230, 216, 1, 0, 8);
                        // Each stat draws its label, moves down 20, draws its value, then moves
                        // down lineGap + line height + 5. Page 0 adds an extra 20-pixel gap before
                        // slot 3.
                        int lineY = 84;
                        if (statsPage == 0) {
                            for (int stat = 0; stat < 5; stat++) {
                                if (stat == 3) {
                                    lineY += 20;
                                }
                                GameCanvas.group1Sprites[0].setStyle(6);
                                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, statLabels[stat], 14, lineY, 20);
                                lineY += 20;
                                GameCanvas.group1Sprites[0].setStyle(8);
                                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, statValues[stat], 14, lineY, 20);
                                lineY += Layout.spacing + GameCanvas.group1Sprites[0].getLineHeight() + 5;
                            }
                            break;
                        }
                        if (statsPage == 1) {
                            for (int stat = 5; stat < 8; stat++) {
                                GameCanvas.group1Sprites[0].setStyle(6);
                                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, statLabels[stat], 14, lineY, 20);
                                lineY += 20;
                                GameCanvas.group1Sprites[0].setStyle(8);
                                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, statValues[stat], 14, lineY, 20);
                                lineY += Layout.spacing + GameCanvas.group1Sprites[0].getLineHeight() + 5;
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[638], 235, 45, 10);
                        // The rank view shows the profile name loaded at entry. It does not reread
                        // the save while it is open.
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, DateEntryScreen.profileName, 120, 89, 17);
                        // With no rank, texts[637] and texts[636] are joined with "|" and drawn
                        // wrapped to 214 pixels.
                        if (rankIndex < 0) {
                            GameCanvas.group1Sprites[0]
                                    .drawBoxed(GameCanvas.graphics,
                                    new StringBuffer().append(GameCanvas.strings[637]).append("|").append(GameCanvas.strings[636]).toString(),
                                    120, 196, 214, 432, 0, true);
                            break;
                        }
                        // Rank frame rankIndex is centred between two sparkles. The sparkles cycle
                        // through frames 0 to 4, advancing once per draw. The caption uses
                        // texts[485 + rankIndex], e.g. rank 2 uses text 487.
                        GameCanvas.group1Sprites[17].draw(GameCanvas.graphics, rankIndex, 120, 142, 0, 0, 0);
                        GameCanvas.group1Sprites[14].drawAnimFrame(GameCanvas.graphics, 3, sparkleFrame, 50, 100, 0, 0, 0);
                        GameCanvas.group1Sprites[14].drawAnimFrame(GameCanvas.graphics, 3, sparkleFrame, 190, 100, 0, 0, 0);
                        if (++sparkleFrame > 4) {
                            sparkleFrame = 0;
                        }
                        GameCanvas.group1Sprites[0]
                                .drawBoxed(GameCanvas.graphics,
                                new StringBuffer().append(GameCanvas.strings[637]).append("|").append(GameCanvas.strings[rankIndex + 485]).toString(),
                                120, 196, 214, 432, 0, true);
                        break;
                    }
                default:
                    break;
            }
            GameCanvas.drawSoftKeys();
        }
        // Clearing musicStarted makes the music start again the next time the screen is entered.
        if (phase == 3) {
            GameCanvas.musicStarted = false;
        }
    }


    public static int framePhase;
    private static int valuesPerPhase = 15;
    private static int toggleCount;
    private static int repeatCount;
    private static String lastWord;
    private static boolean stageDone;
    /**
     * Score threshold that decides stageDone and whether the result is saved.
     */
    private static int barY;

    public static void handleState13(int panelState) {

        if (panelState == 0) {

            // Slots used here: [0] frame timer in ms, [1] up-vote percentage, [2] displayed score,
            // [3] count-up step, [4] bar width, [5] sound stage, [6] sound delay timer.
            GameCanvas.dateDigits = new int[7];
            GameCanvas.dateDigits[0] = 0;

            GameCanvas.dateDigits[2] = 0;
            GameCanvas.dateDigits[3] = 1;
            if (GameCanvas.score < 0) {
                GameCanvas.score = 0;
            }
            // Integer percentage of up votes, truncated: 3 up and 1 down gives 300 / 4 = 75. A
            // zero total keeps 0 and avoids dividing by zero.
            int totalVotes  = GameCanvas.correctHits + GameCanvas.wrongHits;
            GameCanvas.dateDigits[1]    = 0;
            if (totalVotes > 0) {
                GameCanvas.dateDigits[1]   = (GameCanvas.correctHits * 100) / totalVotes;
            }
           ///Input Text///////
            GameCanvas.group1Sprites[7].setText(GameCanvas.strings[86]);


            GameCanvas.dateDigits[4]  = Layout.textWidth;
            GameCanvas.nextStep  = 0;
            GameCanvas.setRedraw(true);
            GameCanvas.dateDigits[5]     = 0;
            GameCanvas.dateDigits[6]    = 0;
            barY            = 0;
            // Needs barY above zero, so with barY set to 0 just above, stageDone is false.
            stageDone       = (GameCanvas.score >= barY) && (barY > 0);

            // Record the result and save.
            if (GameCanvas.score >= barY) {
                // The slot is 447 plus tier*3, subTier*3 and starRating, so tier 1, subTier 2,
                // starRating 0 stores soundVolume at 456. Score was clamped to at least 0 and barY
                // is 0, so this save runs on every setup.
                GameCanvas.setSaveField(447 + (GameCanvas.tier * 3 + GameCanvas.profileIndex * 3 + GameCanvas.starRating), GameCanvas.grade);
                GameCanvas.saveGame(true);
            }

            // Builds the opening segment list, which stepSegment then advances each frame in state
            // 1.
            GameCanvas.resetSegments();
            GameCanvas.setMessage("", "");
            GameCanvas.setPanelBounds(326, 396);
            GameCanvas.setGuideStart(30, 592);
            GameCanvas.setGuideTarget(30, 386);
            GameCanvas.addSegment(0, 0);
            GameCanvas.startSegments();
            GameCanvas.setRedraw(true);
        }

        if (panelState == 1) {

                // Copying first means a state chosen this frame only takes effect on the next
                // update.
                GameCanvas.gameStage = GameCanvas.nextStep;
                GameCanvas.stepGuide();

                switch (GameCanvas.gameStage) {

                    case 0:
                        // Pauses for just over 2000 ms of frame time, then resets the timer so
                        // state 2 can reuse it.
                        GameCanvas.dateDigits[0] += GameCanvas.frameMillis;
                        if (GameCanvas.dateDigits[0] > 2000) {
                            GameCanvas.dateDigits[0]  = 0;
                            GameCanvas.nextStep = 1;
                        }
                        break;

                    case 1:
                        // The step grows by one each frame, so the shown score runs 1, 3, 6, 10
                        // and speeds up.
                        GameCanvas.dateDigits[2] += GameCanvas.dateDigits[3];
                        GameCanvas.dateDigits[3]++;

                    // A released touch id is turned into a key press with a fixed mask, so a tap
                    // counts the same as a key below.
                    int bits1 = GameCanvas.takeReleasedId();
                        if (bits1 != -1) {
                            GameCanvas.setKeys(262176);
                        }

                        // Stops when the count reaches the score, or skips ahead on a new press.
                        // It clamps to the exact score because the triangular steps usually
                        // overshoot.
                        if (GameCanvas.dateDigits[2] >= GameCanvas.score || (((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.holdCount == 0)) {
                            GameCanvas.dateDigits[2] = GameCanvas.score;
                            GameCanvas.nextStep    = 2;
                            GameCanvas.playSound(6);
                        }
                        break;

                    case 2:
                        // dateDigits[5]: 0 = first sound not played yet,
                        //   1 = waiting one second, 2 = result sound played
                        if (GameCanvas.dateDigits[5] == 0) {
                            GameCanvas.playSound(1);
                            GameCanvas.dateDigits[5] = 1;
                        } else if (GameCanvas.dateDigits[5] == 1) {
                            GameCanvas.dateDigits[6] += GameCanvas.frameMillis;
                            // After one second of frame time, a sound is chosen by soundVolume in
                            // pairs. Values outside 0 to 5 play nothing.
                            if (GameCanvas.dateDigits[6] >= 1000 && GameCanvas.dateDigits[5] == 1) {
                                GameCanvas.dateDigits[5] = 2;
                                // Play a different sound depending on the result.
                                switch (GameCanvas.grade) {
                                    case 0:
                                    case 1:
                                        GameCanvas.playSound(4);
                                        break;
                                    case 2:
                                    case 3:
                                        GameCanvas.playSound(3);
                                        break;
                                    case 4:
                                    case 5:
                                        GameCanvas.playSound(2);
                                        break;
                                }
                            }
                        }
                        // Runs alongside the sound steps. After 2000 ms the screen moves on,
                        // whether or not the second sound has played.
                        GameCanvas.dateDigits[0] += GameCanvas.frameMillis;
                        if (GameCanvas.dateDigits[0] > 2000) {
                            GameCanvas.dateDigits[0]  = 0;
                            GameCanvas.nextStep = 3;
                        }
                        break;

                    case 3:
                        // State 2 left the timer at 0. Raising it to 1 at the end makes this setup
                        // run only once, even if the state is entered again.
                        if (GameCanvas.dateDigits[0] == 0) {
                            GameCanvas.resetSegments();
                            if (stageDone && (GameCanvas.grade == 0 || GameCanvas.grade == 1 || GameCanvas.grade == 2)) {
                                GameCanvas.setMessage("", GameCanvas.strings[641]);
                            } else {
                                // Picks one of three strings per soundVolume. With soundVolume 2
                                // and a random low byte of 200, 200 % 3 = 2 gives index 141 + 6 +
                                // 2 = 149.
                                GameCanvas.setMessage("", GameCanvas.strings[141 + 3 * GameCanvas.grade + (GameCanvas.random.nextInt() & 255) % 3]);
                            }
                            GameCanvas.setGuideTarget(30, 386);
                            // The segment sequence depends on the result band: 0; 1 or 2; 3 or 4;
                            // anything else.
                            if (GameCanvas.grade == 0) {
                                GameCanvas.addSegment(3, 1);
                                GameCanvas.addSegment(6, 1);
                                GameCanvas.addSegment(0, 0);
                            } else if (GameCanvas.grade == 1 || GameCanvas.grade == 2) {
                                GameCanvas.addSegment(3, 1);
                                GameCanvas.addSegment(0, 0);
                            } else if (GameCanvas.grade == 3 || GameCanvas.grade == 4) {
                                GameCanvas.addSegment(5, 1);
                                GameCanvas.addSegment(2, 0);
                            } else {
                                GameCanvas.addSegment(4, 1);
                                GameCanvas.addSegment(1, 0);
                            }
                            GameCanvas.startSegments();
                            GameCanvas.setRedraw(true);
                            GameCanvas.dateDigits[0]++;
                        }
                        // The state always changes after one frame, so the message setup above
                        // never repeats.
                        GameCanvas.nextStep = 4;
                        break;

                    case 4:
                        int bits4 = GameCanvas.takeReleasedId();
                        if (bits4 != -1) {
                            GameCanvas.setKeys(262176);
                        }
                        if (((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.holdCount == 0) {
                            // A pending unlock goes to state 6 first. Otherwise hasInput is called
                            // whatever saveData[435] holds.
                            if (GameCanvas.checkUnlocks()) {
                                GameCanvas.nextStep = 6;
                            } else if (GameCanvas.saveData[435] == 1) {
                                GameCanvas.advanceState();
                            } else if (((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.holdCount == 0) {
                                GameCanvas.advanceState();
                            }
                        }
                        break;

                    case 5:
                        // Waits on handleIntro, which state 7 sets up, before handing over to
                        // hasInput.
                        if (GameCanvas.updateResult()) {
                            GameCanvas.advanceState();
                        }
                        break;

                    case 6:
                        int bits6 = GameCanvas.takeReleasedId();
                        if (bits6 != -1) {
                            GameCanvas.setKeys(262176);
                        }
                        if (((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) && GameCanvas.holdCount == 0) {
                            GameCanvas.advanceState();
                        }
                        break;

                    case 7:
                        // Switches to screen 2, sets state 5 and starts a new segment layout for
                        // the intro shown there.
                        GameCanvas.resultWaitTicks = 0;
                        GameCanvas.nextStep = 5;
                        GameCanvas.resultState = 2;
                        GameCanvas.resetSegments();
                        GameCanvas.setPanelBounds(6, 160);
                        GameCanvas.setGuideStart(0, 360);
                        GameCanvas.setGuideTarget(70, 360);
                        GameCanvas.addSegment(7, 1);
                        GameCanvas.addSegment(8, 1);
                        GameCanvas.addSegment(0, 0);
                        GameCanvas.startSegments();
                        break;
                }
            }

            if (panelState == 2) {

                // States 0 to 4 show the result panel.
                if (GameCanvas.gameStage <= 4) {

                    GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[38]);

                    // Coloured header band.
                    GameCanvas.graphics.setColor(GameCanvas.flagBits);
                    // Fills a 63-pixel band from y 49 to 111, then draws white rules at y 50 and
                    // 110.
                    GameCanvas.graphics.fillRect(0, 49, 240, 63);
                    GameCanvas.graphics.setColor(16777215);
                    GameCanvas.graphics.fillRect(0, 50, 240, 1);
                    GameCanvas.graphics.fillRect(0, 110, 240, 1);

                    GameCanvas.group1Sprites[0].setStyle(6);
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[83], 40, 58, 0);
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[84], 40, 76, 0);
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[85], 40, 94, 0);
                    GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.correctHits, 180, 58, 24);
                    GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.wrongHits, 180, 76, 24);
                    GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[1], 180, 94, 24);
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, "%", 181, 94, 0);

                    // Score row with its bar.
                    if (GameCanvas.gameStage >= 1) {
                        // From state 1 on, shows the counting score. It is centred on x 60 with a
                        // one-pixel bar under it, drawn from 60 - width/2, so a width of 80 spans
                        // x 20 to 100.
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[86], 60, 146, 17);
                        GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[2], 60, 159, 17);
                        GameCanvas.graphics.setColor(GameCanvas.pendingCount);
                        GameCanvas.graphics.fillRect(60 - (GameCanvas.dateDigits[4] >> 1), 157, GameCanvas.dateDigits[4], 1);
                    }

                    // Result icon.
                    if (GameCanvas.gameStage >= 2) {
                        // From state 2 on, soundVolume 0 shows frame 1 alone. Any other value
                        // shows frame 0 with a second sprite layered on top, using frame
                        // soundVolume - 1.
                        if (GameCanvas.grade == 0) {
                            GameCanvas.spriteSlots[1].setStyle(1);
                            GameCanvas.spriteSlots[1].draw(GameCanvas.graphics, 1, 180, 157, 0, 0, 0);
                        } else {
                            GameCanvas.spriteSlots[1].setStyle(0);
                            GameCanvas.spriteSlots[1].draw(GameCanvas.graphics, 0, 180, 157, 0, 0, 0);
                            GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, GameCanvas.grade - 1, 180, 157, 0, 0, 0);
                        }
                    }

                } else if (GameCanvas.gameStage == 5 || GameCanvas.gameStage == 7) {
                    GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[39]);
                    GameCanvas.drawResult();
                } else if (GameCanvas.gameStage == 6) {
                    GameCanvas.drawMessage(GameCanvas.graphics, "");
                    GameCanvas.drawUnlocks();
                }

                // The cursor panel is shown in every state except 5, and the blinking prompt from
                // state 3 on, again except 5.
                if (GameCanvas.gameStage != 5) {
                    GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);
                }
                if (GameCanvas.gameStage != 5 && GameCanvas.gameStage >= 3) {
                    GameCanvas.group1Sprites[0].setStyle(6);
                    GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 413, 17);
                }
            }

            if (panelState == 3) {

                // Clears the selection to -1 and removes the full-screen area that setup relied
                // on.
                GameCanvas.gameMode   = -1;
                GameCanvas.tier     = -1;
                GameCanvas.profileIndex  = -1;
                GameCanvas.starRating   = -1;
                GameCanvas.setRedraw(false);
                GameCanvas.removeFullScreenArea();

            }
        }

    // -----------------------------------------------------------------------
    // Drawing helpers
    // -----------------------------------------------------------------------

    /**
     * Registers or removes the two touch zones.
     *
     * @param remove {@code true} to unregister the zones, {@code false} to add.
     */
    private static void drawChoiceButtons(boolean remove) {
        // Both zones are 220 by 41 pixels at x 10, with ids 0 and 1 and tops at y 88 and y 141.
        if (remove) {
            GameCanvas.removeTouchArea(0);
            GameCanvas.removeTouchArea(1);
            return;
        }
        GameCanvas.addTouchArea(10, 88,  220, 41, 0);
        GameCanvas.addTouchArea(10, 141, 220, 41, 1);
    }

    /**
     * Draws the two banners, sliding them towards the centre as offsetY grows.
     *
     * @param active {@code true} to draw the left banner.
     * @param reset  {@code true} to draw the right banner.
     */
    private static void drawProgressBars(boolean active, boolean reset) {

        // The first 18 pixels of growth leave the banners in place. After that, both move left by
        // offsetY - 18.
        int offset = offsetY - 0x12;
        if (offset < 0) {
            offset = 0;
        }

        // Grow the slide offset once dateDigits[14] + dateDigits[15] reaches dateDigits[13].
        if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13] && offsetY < 240) {
            // Integer growth: from 0 to 1, and from 10 to 10 + ((200/100)*20)/18 + 1 = 13. Growth
            // starts only when [14] + [15] equals [13].
            offsetY = offsetY + (offsetY * 20 / 100 * 20 / 18) + 1;
        }

        if (active) {
            GameCanvas.drawBanner(0x3C - offset, 0xD8, GameCanvas.dateDigits[14], false);
        }

        if (reset) {
            // The right banner stops at x 120, the centre, and sets gameOver the first time it
            // gets there.
            int sideX = 0xB4 - offset;
            if (sideX < 0x78) {
                sideX = 0x78;
                if (!gameOver) {
                    gameOver = true;
                }
            }
            GameCanvas.drawBanner(sideX, 0xD8, GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15], false);
        }

        // Blinking icon in state 4 before the banners start to slide.
        if (GameCanvas.gameStage == 4 && GameCanvas.dateDigits[10] % 3 == 0 && offsetY == 0) {
            // Shown only in state 4 before any slide, on every third tick of dateDigits[10].
            GameCanvas.group1Sprites[10].setStyle(0);
            GameCanvas.group1Sprites[10].draw(GameCanvas.graphics, 2, 0x78, 0xD8, 0, 0, 0);
        }
    }
  private static int[] accentColors = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
  private static int allMask = 15;
  private static int cursorBase;
  /**
   * Used in pairs for the five bars: entry bar*2 fills the bar body and bar*2+1 fills its cap.
   */
  /**
   * Set during drawing when the new tier is above the old one or cheatEnabled is on; it gates the
   * tier-reveal drawing on sub-screen 5.
   */
  /**
   * Button selected on sub-screen 10, either 0 or 1; drawing resets any other value to 0.
   */
  private static int cursor3;
  private static int cursor2;
  private static int monthMask;
    /**
     * Options-screen names: categories at 0-4, and at 5-9 the single option of each category.
     */
  private static String[] choiceNames;
  private static int deltaAccum;
  private static int exactScore;
  private static long lastTime;
  public static boolean screenActive;
  static int[] defaultItems;
  static int[] columnOffsets;
  private static int cursorCol;
  private static byte[] stateBytes;
  private static String statusText;
  /**
   * Frame index from 0 to 4 for the two side animations on sub-screen 5, advanced once per draw.
   */
  private static int nextScreen;
  private static boolean hasTapped;
  /**
   * True from init until teardown.
   */
  static boolean flushPending;
  /**
   * Tier shown on sub-screen 5, recomputed on every draw as the new tier plus dragOffset and kept
   * within 0 to 20.
   */
  private static int cursor;
  private static int holdCount;
  /**
   * Frame counter: touch releases on sub-screens 5 and 9 are ignored until it passes 10, and
   * sub-screen 9 resets it on each release it accepts.
   */
  private static int difficulty;
  private static int pendingScore;
  private static int nextState;

  public static void handleState14(int state) {
    if (state == 0) {
      DateEntryScreen.dragOffset = 0;
      nextScreen = 0;
      hasTapped = true;
      gameOver = false;
      flushPending = true;
      // Slot 0 of group2Sprites is replaced on every init; the array is allocated only the first
      // time.
      if (GameCanvas.group2Sprites == null) {
        GameCanvas.group2Sprites = new Layout[1];
      }

      GameCanvas.group2Sprites[0] = new Layout(GameCanvas.loadResource(23, true), 0);
      GameCanvas.group2Sprites[0].setFrame(1, true);
      int slot;
      // Skipped when exitRequested is set, so re-entering for the choice screen leaves the saved
      // day and the save file alone.
      if (!exitRequested) {
        GameCanvas.setSaveField(462, GameCanvas.dayOfMonth);
        System.currentTimeMillis();
        GameCanvas.saveGame(true);
      }

      // A fresh 41-slot array. Slots 0 and 1 drive the score count-up, 4 is the scale maximum, 9
      // is the pixel divisor, 13 to 15 hold the average animation, 16 is the displayed total, 17
      // the real total, 18 the save-byte sum, 10 a frame counter, and 5 to 8 are drawing scratch.
      GameCanvas.dateDigits = new int[41];
      GameCanvas.labelTexts = new String[5];
      GameCanvas.dateDigits[0] = 0;
      GameCanvas.dateDigits[1] = 1;
      // Sub-screens start at 4, the average animation, rather than at the score count-up.
      GameCanvas.nextStep = 4;
      GameCanvas.addFullScreenArea();
      GameCanvas.elapsed = 0;
      GameCanvas.dateDigits[10] = 0;
      GameCanvas.dateDigits[2] = 0;
      GameCanvas.dateDigits[3] = 0;
      GameCanvas.dateDigits[4] = 0;

      // Leaves dateDigits[4] holding the highest tier score, which becomes the top of the bar
      // scale.
      for (slot = 0; slot < 5; ++slot) {
        if (GameCanvas.dateDigits[4] < GameCanvas.tierScores[slot]) {
          GameCanvas.dateDigits[4] = GameCanvas.tierScores[slot];
        }
      }

      // Picks a divisor so the tallest bar is about 120 pixels; a maximum of 2400, for example,
      // gives 20 and a 120-pixel bar. At 1500 or below, the scale is fixed at 1500 with divisor
      // 12, so a score of 600 draws 50 pixels.
      if (GameCanvas.dateDigits[4] > 1500) {
        GameCanvas.dateDigits[9] = GameCanvas.dateDigits[4] / 120;
      } else {
        GameCanvas.dateDigits[4] = 1500;
        GameCanvas.dateDigits[9] = 12;
      }

      GameCanvas.labelTexts[0] = GameCanvas.strings[68];
      GameCanvas.labelTexts[1] = GameCanvas.strings[69];
      GameCanvas.labelTexts[2] = GameCanvas.strings[70];
      GameCanvas.labelTexts[3] = GameCanvas.strings[71];
      GameCanvas.labelTexts[4] = GameCanvas.strings[72];
      GameCanvas.dateDigits[17] = 0;
      GameCanvas.dateDigits[18] = 0;

      // Slot 17 totals the five tier scores, and slot 18 sums saveData bytes 334 to 338 to form
      // today's average.
      for (slot = 0; slot < 5; ++slot) {
        GameCanvas.dateDigits[18] += GameCanvas.saveData[slot + 334];
        GameCanvas.dateDigits[17] += GameCanvas.tierScores[slot];
      }

      int totalScore = GameCanvas.dateDigits[17];
      int currentAvg = 0;
      int previous = 0;
      int yesterday = 0;
      int earliest = 0;
      // Integer division truncates, so a sum of 47 gives 9.
      currentAvg = GameCanvas.dateDigits[18] / 5;
      // saveData[388] indexes six-byte records starting at 334, and byte 5 of each record holds a
      // stored average. Each of the three earlier records is read only when the index is large
      // enough; otherwise its value stays 0.
      if (GameCanvas.saveData[388] > 1) {
        previous = GameCanvas.saveData[334 + (GameCanvas.saveData[388] - 1) * 6 + 5];
      }

      if (GameCanvas.saveData[388] > 2) {
        yesterday = GameCanvas.saveData[334 + (GameCanvas.saveData[388] - 2) * 6 + 5];
      }

      if (GameCanvas.saveData[388] > 3) {
        earliest = GameCanvas.saveData[334 + (GameCanvas.saveData[388] - 3) * 6 + 5];
      }

      GameCanvas.clearTextLines();
      // At most one of these three texts is added, and the third can apply only when the total is
      // negative.
      if (totalScore == 0) {
        GameCanvas.addTextLine(GameCanvas.strings[684]);
      } else if (totalScore > 0) {
        GameCanvas.addTextLine(GameCanvas.strings[685]);
      } else if (currentAvg > previous) {
        GameCanvas.addTextLine(GameCanvas.strings[686]);
      }

      // The trend text reflects the longest run of falling averages: three falls add 687, two add
      // 688, one adds 689 and none adds nothing.
      if (currentAvg < previous && previous < yesterday && yesterday < earliest) {
        GameCanvas.addTextLine(GameCanvas.strings[687]);
      } else if (currentAvg < previous && previous < yesterday) {
        GameCanvas.addTextLine(GameCanvas.strings[688]);
      } else if (currentAvg < previous) {
        GameCanvas.addTextLine(GameCanvas.strings[689]);
      }

      // Seeds for the min/max scan: any score beats MAX_VALUE, and index 6 survives for the
      // maximum only when no score is above 0. The strict comparisons keep the first index when
      // scores tie.
      dragStartX = 6;
      dragStartY = 6;
      dragDeltaX = Integer.MAX_VALUE;
      dragDeltaY = 0;

      int tierIdx;
      for (tierIdx = 0; tierIdx < 5; ++tierIdx) {
        if (GameCanvas.tierScores[tierIdx] < dragDeltaX) {
          dragStartX = tierIdx;
          dragDeltaX = GameCanvas.tierScores[tierIdx];
        }

        if (GameCanvas.tierScores[tierIdx] > dragDeltaY) {
          dragStartY = tierIdx;
          dragDeltaY = GameCanvas.tierScores[tierIdx];
        }
      }

      // Praise for a best tier above 800 and a tip for a weakest tier below 600 are joined with
      // "|". When only the tip applies, the text starts with "|"; when neither applies, an empty
      // string is still added.
      String advice = "";
      if (dragDeltaY > 800) {
        advice = GameCanvas.strings[690 + dragStartY];
      }

      if (dragDeltaX < 600) {
        advice = new StringBuffer().append(advice).append("|").append(GameCanvas.strings[695 + dragStartX]).toString();
      }

      GameCanvas.addTextLine(advice);
      if (!exitRequested) {
        GameCanvas.dateDigits[16] = 0;
        // Stores today's average in the current record; the byte cast keeps only the low 8 bits of
        // the value.
        GameCanvas.saveData[334 + GameCanvas.saveData[388] * 6 + 5] = (byte) (GameCanvas.dateDigits[18] / 5);
        GameCanvas.dateDigits[10] = 0;
        GameCanvas.saveGame(true);
      }

      // Slot 13 is the current record's average, and slot 14 is the previous record's average or 0
      // for the first records; sub-screen 4 moves slot 15 from 0 up to their difference.
      GameCanvas.dateDigits[13] = GameCanvas.saveData[334 + GameCanvas.saveData[388] * 6 + 5];
      GameCanvas.dateDigits[14] = GameCanvas.dateDigits[13];
      if (GameCanvas.saveData[388] > 1) {
        GameCanvas.dateDigits[14] = GameCanvas.saveData[334 + (GameCanvas.saveData[388] - 1) * 6 + 5];
      } else {
        GameCanvas.dateDigits[14] = 0;
      }

      // Resets this class's own press counters, not the GameCanvas fields that share their names.
      releasedKeys = 0;
      holdCount = 0;
      // Re-entry path: the results are skipped and the two-button choice opens directly.
      if (exitRequested) {
        GameCanvas.nextStep = 10;
        GameCanvas.removeFullScreenArea();
        drawChoiceButtons(false);
        exitRequested = false;
      }
    }
    int id;
    String prompt;
    if (state == 1) {
      // Latches the sub-screen for this frame. Drawing reads this copy, so a change made below is
      // drawn only after the next update.
      GameCanvas.gameStage = GameCanvas.nextStep;
      switch (GameCanvas.gameStage) {
        case 0:
          // Accelerating count-up: slot 0 grows by 1, 2, 3, ... each frame, giving 0, 1, 3, 6, 10.
          // Slot 16 grows by total*step/max, and the divisor, slot 4, is always at least 1500
          // after init.
          GameCanvas.dateDigits[0] += GameCanvas.dateDigits[1];
          ++GameCanvas.dateDigits[1];

          GameCanvas.dateDigits[16] += GameCanvas.dateDigits[17] * GameCanvas.dateDigits[1] / GameCanvas.dateDigits[4];
          // A released touch is turned into the confirm key bits, so touch and keys follow one
          // path.
          if ((id = GameCanvas.takeReleasedId()) != -1) {
            GameCanvas.setKeys(262176);
          }

          // Ends when either counter reaches its target or on a fresh press, and both counters are
          // snapped to their final values.
          if (GameCanvas.dateDigits[16] >= GameCanvas.dateDigits[17] || GameCanvas.dateDigits[0] >= GameCanvas.dateDigits[4] || (GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            GameCanvas.dateDigits[16] = GameCanvas.dateDigits[17];
            GameCanvas.dateDigits[0] = GameCanvas.dateDigits[4];
            GameCanvas.nextStep = 1;
            // Clearing the key state keeps the same press from being seen again by the next
            // sub-screen.
            GameCanvas.repeatKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 1:
          if ((id = GameCanvas.takeReleasedId()) != -1) {
            GameCanvas.setKeys(262176);
          }

          if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            GameCanvas.removeFullScreenArea();
            // Clears bit 0 of stateFlags and leaves pendingScreen unchanged.
            GameCanvas.runFlags &= -2;
            GameCanvas.stopSounds();
            GameCanvas.repeatKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 2:
          if ((id = GameCanvas.getReleasedId()) != -1) {
            GameCanvas.setKeys(262176);
          }

          if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            GameCanvas.nextStep = 7;
            GameCanvas.repeatKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 3:
          if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            GameCanvas.nextStep = 7;
            GameCanvas.elapsed = 0;
            GameCanvas.dateDigits[10] = 0;
            GameCanvas.repeatKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          } else {
            // Counts frames until a press arrives.
            ++GameCanvas.dateDigits[10];
          }
          break;
        case 4:
          if ((id = GameCanvas.takeReleasedId()) != -1) {
            GameCanvas.setKeys(262176);
          }

          // A press is accepted only after the average animation has reached its target.
          if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0 && GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13]) {
            GameCanvas.removeFullScreenArea();
            // Tier is (average+1)/5-1 with Java truncation: 10 gives 1, 25 gives 4 and 0 gives -1.
            // A rise in tier, or cheatEnabled, leads to the tier reveal on 5; otherwise the screen
            // goes straight to the count-up on 0.
            int oldTier = (GameCanvas.dateDigits[14] + 1) / 5 - 1;
            int newTier = (GameCanvas.dateDigits[13] + 1) / 5 - 1;
            boolean hackTemp = oldTier < newTier && newTier > -1;
            if (!hackTemp && !GameCanvas.cheatEnabled) {
              GameCanvas.nextStep = 0;
              GameCanvas.addFullScreenArea();
            } else {
              GameCanvas.nextStep = 5;
              GameCanvas.addFullScreenArea();
            }

            GameCanvas.setMessage("", GameCanvas.strings[GameCanvas.pickComment(GameCanvas.dateDigits[14], GameCanvas.dateDigits[13])]);
            GameCanvas.repeatKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          } else if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13] && GameCanvas.dateDigits[10] == 50) {
            GameCanvas.dateDigits[15] = GameCanvas.dateDigits[13] - GameCanvas.dateDigits[14];
            GameCanvas.dateDigits[10] = -1;
          } else if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] != GameCanvas.dateDigits[13]) {
            // A linear approach over 3000 ms: going from 10 to 25, the difference of 15 times
            // 1500/3000 gives 7 at the halfway point. Capping elapsed makes slot 15 stop exactly
            // at the difference.
            GameCanvas.dateDigits[15] = (GameCanvas.dateDigits[13] - GameCanvas.dateDigits[14]) * GameCanvas.elapsed / 3000;
            GameCanvas.elapsed = (int) ((long) GameCanvas.elapsed + GameCanvas.frameMillis);
            if (GameCanvas.elapsed > 3000) {
              GameCanvas.elapsed = 3000;
            }

            if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13]) {
              GameCanvas.dateDigits[10] = 0;
            }
          }

          ++GameCanvas.dateDigits[10];
          break;
        case 5:
          // Touch releases count only once difficulty has passed 10, and this sub-screen never
          // resets it.
          ++difficulty;
          if ((id = GameCanvas.takeReleasedId()) != -1 && difficulty > 10) {
            GameCanvas.setKeys(262176);
          }

          if (releasedKeys >= 2) {
            GameCanvas.stepGuide();
          }

          // With cheatEnabled, the two key groups move dragOffset down or up to browse tiers,
          // bounded by cursor staying above 0 or below 20.
          if (GameCanvas.cheatEnabled && ((GameCanvas.pressedKeys & 32784) != 0 || (GameCanvas.pressedKeys & 65600) != 0)) {
            if ((GameCanvas.pressedKeys & 32784) != 0) {
              if (cursor > 0) {
                DateEntryScreen.dragOffset--;
              }
            } else if ((GameCanvas.pressedKeys & 65600) != 0 && cursor < 20) {
              DateEntryScreen.dragOffset++;
            }

            GameCanvas.repeatKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          } else if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            // Each press advances the reveal, and the third press returns to the count-up.
            ++releasedKeys;
            if (releasedKeys == 3) {
              GameCanvas.nextStep = 0;
              GameCanvas.addFullScreenArea();
            }

            GameCanvas.repeatKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 7:
          // Shows the first text and moves to the reading sub-screen.
          GameCanvas.setPanelBounds(6, 160);
          GameCanvas.nextText();
          GameCanvas.nextStep = 9;
          break;
        case 9:
          GameCanvas.stepGuide();
          ++difficulty;
          if ((id = GameCanvas.getReleasedId()) != -1 && difficulty > 10) {
            difficulty = 0;
            GameCanvas.setKeys(262176);
          }

          if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
            // When nextText returns true, a three-segment motion is set up and the choice screen
            // 10 opens.
            if (GameCanvas.nextText()) {
              GameCanvas.resetSegments();
              GameCanvas.setPanelBounds(326, 396);
              GameCanvas.setGuideStart(30, 592);
              GameCanvas.setGuideTarget(30, 386);
              GameCanvas.addSegment(0, 1);
              GameCanvas.addSegment(3, 1);
              GameCanvas.addSegment(0, 0);
              GameCanvas.startSegments();
              GameCanvas.setRedraw(true);


              GameCanvas.nextStep = 10;
              drawChoiceButtons(false);

            }

            GameCanvas.repeatKeys = 0;
            GameCanvas.pressedKeys = 0;
            GameCanvas.repeatTicks = 0;
            GameCanvas.lastKey = 0;
            GameCanvas.releasedKeys = 0;
            GameCanvas.pressedKeys = 0;
          }
          break;
        case 10:
          GameCanvas.stepGuide();
          GameCanvas.drawSlotsFrame(-5, -5);
          // A held touch highlights its button, and a release selects that button and acts as
          // confirm.
          if ((id = GameCanvas.getTouchedId()) != -1) {
            GameCanvas.lastTouchId = id;
            GameCanvas.pressed = true;
          } else {
            GameCanvas.lastTouchId = -1;
            GameCanvas.pressed = false;
          }
          if ((id = GameCanvas.takeReleasedId()) != -1) {
            cursor3 = id;
            GameCanvas.setKeys(262176);
            GameCanvas.pressed = false;
          }

          // The key groups move the selection between the two buttons, playing sound 1 only when
          // the selection changes.
          if ((GameCanvas.pressedKeys & 16388) != 0 && cursor3 == 1) {
            cursor3 = 0;
            GameCanvas.playSound(1);
          }
          if ((GameCanvas.pressedKeys & 131328) != 0 && cursor3 == 0) {
            cursor3 = 1;
            GameCanvas.playSound(1);
          }

          // Confirm sends inputs 8 and 14 for button 0, or input 6 for button 1, then redraws the
          // buttons.
          if ((GameCanvas.pressedKeys & 262176) != 0) {
            if (cursor3 == 0) {
              GameCanvas.pushState(8, false);
              GameCanvas.pushState(14, false);
            } else {
              GameCanvas.pushState(6, true);
            }
            GameCanvas.advanceState();
            drawChoiceButtons(true);
            GameCanvas.playSound(3);
          }
          // Sound 9 is requested on every frame of this sub-screen.
          GameCanvas.playSound(9);
          break;
      }
    }

    if (state == 2) {
      // The prompt is string 88 before sub-screen 4 and string 90 from 4 on. On 5 it is string 506
      // and blinks until the first press, going blank for 10 of every 20 idle ticks.
      if (GameCanvas.gameStage < 4) {
        prompt = GameCanvas.strings[88];
      } else {
        prompt = GameCanvas.strings[90];
      }

      if (GameCanvas.gameStage == 5) {
        prompt = GameCanvas.strings[506];
        if (releasedKeys == 0 && GameCanvas.idleTicks % 20 < 10) {
          prompt = "";
        }
      }

      GameCanvas.drawMessage(GameCanvas.graphics, prompt);
      if (GameCanvas.gameStage == 5 && hasTapped) {
        hasTapped = false;
      }

      // Old and new tiers use the same (value+1)/5-1 mapping as sub-screen 4, and cursor adds
      // dragOffset and falls back to 0 outside 0 to 20.
      int previousDate = GameCanvas.dateDigits[14];
      pressedKeys = (previousDate + 1) / 5 - 1;
      int currentDate = GameCanvas.dateDigits[13];
      cursor = (currentDate + 1) / 5 - 1 + DateEntryScreen.dragOffset;
      if (cursor < 0 || cursor > 20) {
        cursor = 0;
      }


      showBar = pressedKeys < cursor && cursor > -1 || GameCanvas.cheatEnabled;
      if (GameCanvas.gameStage == 5 && showBar) {
        drawProgressBars(true, true);
        // After the first press, this draws the tier icon in the centre, two side animations
        // cycling frames 0 to 4, and the tier's string 485+cursor wrapped to five lines.
        if (releasedKeys > 0) {
          GameCanvas.group1Sprites[17].draw(GameCanvas.graphics, cursor, 120, 100, 0, 0, 0);
          GameCanvas.group1Sprites[14].drawAnimFrame(GameCanvas.graphics, 3, nextScreen, 50, 100, 0, 0, 0);
          GameCanvas.group1Sprites[14].drawAnimFrame(GameCanvas.graphics, 3, nextScreen, 190, 100, 0, 0, 0);

          ++nextScreen;
          if (nextScreen > 4) {
            nextScreen = 0;
          }

          GameCanvas.group1Sprites[0].setStyle(6);
          GameCanvas.group1Sprites[0].drawWrapped(GameCanvas.graphics, GameCanvas.strings[485 + cursor], 120, 140, 229, 5 * (9 + GameCanvas.group1Sprites[0].getLineHeight()), 0, true, 1);
        }

        if (releasedKeys >= 2) {
          GameCanvas.setRedraw(true);
          GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);
        }

        GameCanvas.group1Sprites[0].setStyle(6);
        GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 422, 1 | 32);
      }

      int bar;
      // For the score bars, the displayed value is the smaller of the tier score and the count-up
      // value, so the bars grow with it. Height is the value divided by slot 9, drawn up from y
      // 290 at x 23+41*bar, with an 11-pixel cap 12 pixels above the top. With divisor 20, 1000
      // points give a 50-pixel bar topped at 240.
      if (GameCanvas.gameStage <= 1) {
        GameCanvas.drawSlider(21, 289, 149, 1500 / GameCanvas.dateDigits[9], false, true, 0, 5, 65, 39, false, -1, 1, "", "");
        for (bar = 0; bar < 5; ++bar) {
          GameCanvas.dateDigits[5] = GameCanvas.dateDigits[0] > GameCanvas.tierScores[bar] ? GameCanvas.tierScores[bar] : GameCanvas.dateDigits[0];
          GameCanvas.graphics.setColor(barColors[bar << 1]);
          GameCanvas.dateDigits[8] = GameCanvas.dateDigits[5] / GameCanvas.dateDigits[9];
          GameCanvas.dateDigits[6] = 23 + bar * 41;
          GameCanvas.dateDigits[7] = 290 - GameCanvas.dateDigits[8];
          GameCanvas.graphics.fillRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7], 39, GameCanvas.dateDigits[8]);
          GameCanvas.graphics.setColor(0);
          GameCanvas.graphics.drawRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7], 39, GameCanvas.dateDigits[8]);
          GameCanvas.graphics.setColor(barColors[(bar << 1) + 1]);
          GameCanvas.graphics.fillRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7] - 9 - 2 - 1, 39, 11);
          GameCanvas.graphics.setColor(0);
          GameCanvas.graphics.drawRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7] - 9 - 2 - 1, 39, 11);
          GameCanvas.group1Sprites[0].setStyle(6);
          GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[5], GameCanvas.dateDigits[6] + 19, GameCanvas.dateDigits[7] - 1, 1 | 32);
          GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, bar + 9, GameCanvas.dateDigits[6] + 19 - 19, 293, 0, 0, 0);
        }

        GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 422, 1 | 32);
        GameCanvas.group1Sprites[3].setStyle(4);
        GameCanvas.group1Sprites[3].drawText(GameCanvas.graphics, GameCanvas.strings[37], 120, 60, 1 | 16);
        GameCanvas.group1Sprites[3].setStyle(5);
        // The total follows slot 16, the counted-up value, rather than the final total.
        GameCanvas.group1Sprites[3].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[16], 120, 76, 1 | 16);
      } else {
        // Sub-screens 3 and 4 show the averages view, and the blinking hint appears once the
        // average animation has finished.
        if (GameCanvas.gameStage >= 3 && GameCanvas.gameStage <= 4 || GameCanvas.gameStage == 5 && cursor < 0) {
          GameCanvas.group1Sprites[0].setStyle(6);
          GameCanvas.graphics.setClip(0, 0, 240, 432);
          drawProgressBars(GameCanvas.gameStage >= 3 && GameCanvas.gameStage < 5, GameCanvas.gameStage == 4);
          if (GameCanvas.gameStage != 10 && GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13]) {
            GameCanvas.group1Sprites[0].setStyle(6);
            GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 425, 1 | 32);
          }
        } else if (GameCanvas.gameStage == 2) {
          GameCanvas.drawMessage(GameCanvas.graphics, "");
          GameCanvas.drawUnlocks();
          GameCanvas.stepGuide();
          GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);
          GameCanvas.group1Sprites[0].setStyle(9);
          GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 418, 1 | 16);
        }
      }

      if (GameCanvas.gameStage == 9) {
        GameCanvas.setRedraw(true);
        GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 10);
        GameCanvas.group1Sprites[0].setStyle(6);
        GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 425, 1 | 32);
      } else if (GameCanvas.gameStage == 8) {
        GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[39]);
        GameCanvas.drawResult();
      } else if (GameCanvas.gameStage == 10) {
        // Keeps the selection at 0 or 1 before choosing label 750 or 751 and highlighting the
        // touched banner.
        if (cursor3 > 1 || cursor3 < 0) {
          cursor3 = 0;
        }
        if (cursor3 == 0) {
          GameCanvas.setMessage("", GameCanvas.strings[750]);
        } else {
          GameCanvas.setMessage("", GameCanvas.strings[751]);
        }
        GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 95);
        GameCanvas.group1Sprites[0].setStyle(6);
        GameCanvas.drawClippedBanner(120, 88, 220, 0, GameCanvas.lastTouchId == 0);
        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[507], 120, 108, 1 | 2);
        GameCanvas.drawClippedBanner(120, 141, 220, 0, GameCanvas.lastTouchId == 1);
        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[508], 120, 161, 1 | 2);
      }
      GameCanvas.drawSoftKeys();
    }

    // Teardown resets the shared mode and rating fields to -1 and turns off forced redraws.
    if (state == 3) {
      GameCanvas.clearTouchAreas();
      flushPending = false;
      GameCanvas.gameMode = -1;
      GameCanvas.tier = -1;
      GameCanvas.profileIndex = -1;
      GameCanvas.starRating = -1;
      GameCanvas.setRedraw(false);
    }
  }
	/**
	 * Read in pairs by the score chart: entry 2i fills the body of bar i and entry 2i+1 fills the
	 * cap drawn above it.
	 */
	/**
	 * String index of the question; 213 also makes choice 1 the initial selection.
	 */
	private static int itemIdA;
	/**
	 * When set as the message page times out, that frame syncs sound with GloftGLMH.started
	 * instead of opening the question page.
	 */
	private static boolean isReady;

	// state: 0 = init, 1 = update, 2 = draw, 3 = leave
	public static void handleState141(int state) {
		int press;
		if (state == 0) {
			GameCanvas.addFullScreenArea();
			hasTapped = true;
			GameCanvas.tier = 0;
			if (GameCanvas.group2Sprites == null) {
				GameCanvas.group2Sprites = new Layout[1];
			}
			// Layout from resource 23 goes into slot 0; the one-slot array is created only on
			// first use.
			GameCanvas.group2Sprites[0] = new Layout(GameCanvas.loadResource(23, true), 0);
			GameCanvas.group2Sprites[0].setFrame(1, true);
			// Slots used: 0 counter, 1 step, 4 chart maximum, 5-8 per-bar scratch, 9 pixel
			// divisor, 10 frame timer, 13 bar target, 14 bar start, 15 bar fill, 16 displayed
			// total, 17 score sum, 18 saved-byte sum.
			GameCanvas.dateDigits = new int[4*10+1];
			GameCanvas.labelTexts = new String[5];
			GameCanvas.dateDigits[0] = 0;
			GameCanvas.dateDigits[1] = 1;
			GameCanvas.nextStep = 4;
			GameCanvas.dateDigits[2] = 0;
			GameCanvas.dateDigits[3] = 0;
			GameCanvas.dateDigits[4] = 0;
			// dateDigits[4] becomes the highest of the five tier scores, the chart's full height.
			for (int i = 0; i < 5; i++) {
				if (GameCanvas.dateDigits[4] < GameCanvas.tierScores[i]) {
					GameCanvas.dateDigits[4] = GameCanvas.tierScores[i];
				}
			}
			// The divisor maps the maximum to about 120 px, and the floor of 1500 keeps it
			// non-zero. Example: a maximum of 3000 gives 3000/10/12 = 25, so a 3000 score draws
			// 120 px; a maximum of 900 is raised to 1500 and gives 12.
			if (GameCanvas.dateDigits[4] > 25 * 60) {
				GameCanvas.dateDigits[9] = GameCanvas.dateDigits[4] / 10 / 12;
			} else {
				GameCanvas.dateDigits[4] = 25 * 60;
				GameCanvas.dateDigits[9] = 25 * 60 / 10 / 12;
			}
			GameCanvas.labelTexts[0] = GameCanvas.strings[68];
			GameCanvas.labelTexts[1] = GameCanvas.strings[69];
			GameCanvas.labelTexts[2] = GameCanvas.strings[70];
			GameCanvas.labelTexts[3] = GameCanvas.strings[71];
			GameCanvas.labelTexts[4] = GameCanvas.strings[72];
			// Example: bonusCount 15 gives 8*15/15 = 8. Each of slots 334-338 stores it as a byte,
			// so values above 127 wrap negative.
			barUnit = (8 * GameCanvas.tutorialCorrect) / 15;
			for (int i = 0; i < 5; i++) {
				GameCanvas.saveData[334 + i] = (byte) barUnit;
			}
			// keep a history of up to 9 records of 6 bytes each
			if (GameCanvas.saveData[388] < 8) {
				// saveData[388] counts stored records and stops at 8; record n sits at 334 + 6n,
				// so records occupy 340-387.
				GameCanvas.saveData[388] = (byte) (GameCanvas.saveData[388] + 1);
			} else {
				// When full, records 2-8 (346-387) shift down over 1-7, dropping the oldest so the
				// newest can overwrite record 8.
				System.arraycopy(GameCanvas.saveData, 346, GameCanvas.saveData, 340, 42);
			}
			// Copy the five current bytes into the newest record and zero its sixth byte.
			GameCanvas.saveData[334 + (GameCanvas.saveData[388] * 6)] = GameCanvas.saveData[334];
			GameCanvas.saveData[334 + ((GameCanvas.saveData[388] * 6) + 1)] = GameCanvas.saveData[335];
			GameCanvas.saveData[334 + ((GameCanvas.saveData[388] * 6) + 2)] = GameCanvas.saveData[336];
			GameCanvas.saveData[334 + ((GameCanvas.saveData[388] * 6) + 3)] = GameCanvas.saveData[337];
			GameCanvas.saveData[334 + ((GameCanvas.saveData[388] * 6) + 4)] = GameCanvas.saveData[338];
			GameCanvas.saveData[334 + ((GameCanvas.saveData[388] * 6) + 5)] = (byte) 0;
			GameCanvas.dateDigits[17] = 0;
			GameCanvas.dateDigits[18] = 0;
			// Slot 17 gets the score sum, the goal of the animated total; slot 18 gets the sum of
			// the current bytes.
			for (int i = 0; i < 5; i++) {
				GameCanvas.dateDigits[18] += GameCanvas.saveData[334 + i];
				GameCanvas.dateDigits[17] += GameCanvas.tierScores[i];
			}
			GameCanvas.dateDigits[16] = 0;
			GameCanvas.dateDigits[10] = 0;
			GameCanvas.dateDigits[14] = 0;
			GameCanvas.dateDigits[13] = barUnit;
			releasedKeys = 0;
		}
		if (state == 1) {
			// The phase is stored so the draw state, which reads bufferedPresses, shows the phase
			// update just ran.
			switch (GameCanvas.gameStage = GameCanvas.nextStep) {
			case 0:
				 // The sound plays only on the first counting frame, while the counter is still 0.
				 if (GameCanvas.dateDigits[0] == 0) {
				     GameCanvas.playSound(8);
				 }
				 int[] iArr = GameCanvas.dateDigits;
				 // The counter grows by a rising step, reaching 1, 3, 6, 10, 15 and so on, so the
				 // bars speed up.
				 iArr[0] += iArr[1];
				 int[] iArr2 = GameCanvas.dateDigits;
				 iArr2[1] += 1;
				 // The total rises by sum*step/max, and max is at least 1500. Example: sum 3000,
				 // max 1500, step 5 adds 10.
				 GameCanvas.dateDigits[16] += (GameCanvas.dateDigits[17] * GameCanvas.dateDigits[1]) / GameCanvas.dateDigits[4];
				 // Counting ends when either value reaches its goal, or on a fresh press (keys
				 // down with held clear), which skips the animation.
				 if ((GameCanvas.dateDigits[16] >= GameCanvas.dateDigits[17]) || (GameCanvas.dateDigits[0] >= GameCanvas.dateDigits[4]) || ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0)) {
				     // Snap both values to their goals so the chart ends on exact totals, then
				     // clear all key state so the same press is not read again in phase 1.
				     GameCanvas.dateDigits[16] = GameCanvas.dateDigits[17];
				     GameCanvas.dateDigits[0] = GameCanvas.dateDigits[4];
				     GameCanvas.nextStep = 1;
				     GameCanvas.playSound(6);
				     press = 0;
					 GameCanvas.repeatKeys = press;
					 GameCanvas.pressedKeys = press;
					 GameCanvas.repeatTicks = press;
					 GameCanvas.lastKey = press;
					 GameCanvas.releasedKeys = press;
					 GameCanvas.pressedKeys = press;
				 }
				 break;
			case 1:
				// A released touch id becomes the 0x40020 key bits, so touch and keys share the
				// check below.
				int pressId2 = GameCanvas.takeReleasedId();
				if (pressId2 != -1) {
				    GameCanvas.setKeys(0x40020);
				}
				// A fresh press resets stateCounter and calls hasInput; pendingScreen is left as
				// it is.
				if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
				    GameCanvas.stateCounter = 0;
				    GameCanvas.advanceState();
				    GameCanvas.repeatKeys = 0;
				    GameCanvas.pressedKeys = 0;
				    GameCanvas.repeatTicks = 0;
				    GameCanvas.lastKey = 0;
				    GameCanvas.releasedKeys = 0;
				    GameCanvas.pressedKeys = 0;
				}
				break;
			case 3:
				// Count up to 11 frames in slot 10; a fresh press or the limit resets the timer
				// and elapsed and clears keys.
				if (GameCanvas.dateDigits[10] <= 10 && ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) == 0 || GameCanvas.holdCount != 0)) {
				    int[] iArr3 = GameCanvas.dateDigits;
				    iArr3[10] += 1;
				} else {
				    GameCanvas.elapsed = 0;
				    GameCanvas.dateDigits[10] = 0;
				    press = 0;
					GameCanvas.repeatKeys = press;
					GameCanvas.pressedKeys = press;
					GameCanvas.repeatTicks = press;
					GameCanvas.lastKey = press;
					GameCanvas.releasedKeys = press;
					GameCanvas.pressedKeys = press;
				}
				break;
			case 4:
				int pressId = GameCanvas.takeReleasedId();
				if (pressId != -1) {
				    GameCanvas.setKeys(0x40020);
				}
				// Keep animating while there is no fresh press or the bar is not full; a press
				// counts only once start plus fill equals the target.
				if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) == 0 || GameCanvas.holdCount != 0 || GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] != GameCanvas.dateDigits[13]) {
				    // Once the bar is full, the timer runs to 50 and restarts at 0: it is set to
				    // -1, then incremented below.
				    if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13] && GameCanvas.dateDigits[10] == 50) {
				        GameCanvas.dateDigits[15] = GameCanvas.dateDigits[13] - GameCanvas.dateDigits[14];
				        GameCanvas.dateDigits[10] = -1;
				    }else if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] != GameCanvas.dateDigits[13])
					{
						// the bar fills over 3000 ms
						GameCanvas.dateDigits[15] = (GameCanvas.elapsed * (GameCanvas.dateDigits[13] - GameCanvas.dateDigits[14])) / 3000;
						// The fill uses elapsed before it advances, so the bar is full on the
						// frame after elapsed is clamped at 3000. Example: target 8 and elapsed
						// 1500 give 8*1500/3000 = 4.
						GameCanvas.elapsed = (int) (GameCanvas.elapsed + GameCanvas.frameMillis);
						if (GameCanvas.elapsed > 3000) {
						    GameCanvas.elapsed = 3000;
						}
						if (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13]) {
						    GameCanvas.dateDigits[10] = 0;
						}
					}
					int[] iArr4 = GameCanvas.dateDigits;
				    iArr4[10] += 1;
				    break;
				}
				// The chart index is (target+1)/5 - 1. Below 0, meaning a target under 4, phases 5
				// and 6 are skipped for the score count. Example: target 8 gives 9/5 - 1 = 0, so
				// phase 5 runs.
				if (((GameCanvas.dateDigits[13] + 1) / 5) - 1 < 0) {
				    GameCanvas.nextStep = 0;
				    GameCanvas.playSound(8);
				} else {
				    GameCanvas.nextStep = 5;
				    // Phase 5 prepares a two-segment animation from x 0 to 30 at y 386, labelled
				    // with string 127; stepSegment runs it from the second tap on.
				    GameCanvas.resetSegments();
				    GameCanvas.setPanelBounds(326, 396);
				    GameCanvas.setMessage("", GameCanvas.strings[127]);
				    GameCanvas.setGuideStart(0, 386);
				    GameCanvas.setGuideTarget(30, 386);
				    GameCanvas.addSegment(3, 1);
				    GameCanvas.addSegment(0, 0);
				    GameCanvas.startSegments();
				}
				press = 0;
				GameCanvas.repeatKeys = press;
				GameCanvas.pressedKeys = press;
				GameCanvas.repeatTicks = press;
				GameCanvas.lastKey = press;
				GameCanvas.releasedKeys = press;
				GameCanvas.pressedKeys = press;
				GameCanvas.drawSlotsFrame(-5, -5);
				GameCanvas.dateDigits[10] += 1;
				break;
			case 5:
				if (releasedKeys >= 2) {
				    GameCanvas.stepGuide();
				}
				int pressId1 = GameCanvas.takeReleasedId();
				if (pressId1 != -1) {
				    GameCanvas.setKeys(0x40020);
				}
				if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
				    releasedKeys++;
				    if (releasedKeys == 3) {
				        // The third tap shows string 640 with %1 set to start plus fill plus 1,
				        // capped at 100. Example: a fill of 8 shows 9.
				        GameCanvas.setMessage("", GameCanvas.replaceFirst(GameCanvas.strings[640], "%1", ""+((GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15]) + 1 > 100 ? 100 : (GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15]) + 1)));
				        GameCanvas.nextStep = 6;
				    }
				    press = 0;
					GameCanvas.repeatKeys = press;
					GameCanvas.pressedKeys = press;
					GameCanvas.repeatTicks = press;
					GameCanvas.lastKey = press;
					GameCanvas.releasedKeys = press;
					GameCanvas.pressedKeys = press;
				}
				break;
			case 6:
			    int pressId3 = GameCanvas.takeReleasedId();
                if (pressId3 != -1) {
                    GameCanvas.setKeys(0x40020);
                }
                if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && GameCanvas.holdCount == 0) {
                    // A fresh press leads into the score count with its start sound.
                    GameCanvas.nextStep = 0;
                    GameCanvas.playSound(8);
                    int time = 0;
                    GameCanvas.repeatKeys = time;
                    GameCanvas.pressedKeys = time;
                    GameCanvas.repeatTicks = time;
                    GameCanvas.lastKey = time;
                    GameCanvas.releasedKeys = time;
                    GameCanvas.pressedKeys = time;
                }
    			break;
			}
		}
		if (state == 2) {
			// Phases 0-3 use string 88 and phases 4 and up use 90; phase 5 swaps in 506 below.
			String str = GameCanvas.gameStage < 4 ? GameCanvas.strings[88] : GameCanvas.strings[90];
			if (GameCanvas.gameStage == 5) {
				str = GameCanvas.strings[506];
				// blink until the first tap
				if (releasedKeys == 0 && GameCanvas.idleTicks % 20 < 10) {
				    str = "";
				}
			}
			GameCanvas.drawMessage(GameCanvas.graphics, str);
			if (GameCanvas.gameStage == 5 || GameCanvas.gameStage == 6) {
				drawProgressBars(true, true);
				if (releasedKeys >= 2) {
				    GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);
				}
				if (hasTapped) {
				    hasTapped = false;
				}
				// Same index as the phase 4 check, clamped to 0. It picks both the frame of sprite
				// 17 and string 485 + index.
				int bar = ((GameCanvas.dateDigits[13] + 1) / 5) - 1;
				if (bar < 0) {
				    bar = 0;
				}
				if (releasedKeys > 0) {
				    GameCanvas.group1Sprites[17].draw(GameCanvas.graphics, bar, 120, 70, 0, 0, 0);
				    GameCanvas.group1Sprites[0].setStyle(6);
				    GameCanvas.group1Sprites[0].drawWrapped(GameCanvas.graphics, GameCanvas.strings[bar+485], 120, 110, 218, 2 * (9 + GameCanvas.group1Sprites[0].getLineHeight()), 0, true, 17);
				}
			} else if (GameCanvas.gameStage <= 1) {
				GameCanvas.drawSlider(21, 289, 99, 1500 / GameCanvas.dateDigits[9], false, true, 0, 5, 115, 39, false, -1, 1, "", "");
				for (int i = 0; i < 5; i++) {

					// Each bar takes the smaller of counter and its own score, so it stops at that
					// score while the counter rises. Example: counter 600, divisor 25 and i = 2
					// give x 105, height 24 and top 266.
					GameCanvas.dateDigits[5] = GameCanvas.dateDigits[0] > GameCanvas.tierScores[i] ? GameCanvas.tierScores[i] : GameCanvas.dateDigits[0];
					GameCanvas.graphics.setColor(barColors[i*2]);
					GameCanvas.dateDigits[8] = GameCanvas.dateDigits[5] / GameCanvas.dateDigits[9];
					GameCanvas.dateDigits[6] = 23 + i * 41;
					GameCanvas.dateDigits[7] = 290 - GameCanvas.dateDigits[8];
					GameCanvas.graphics.fillRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7], 39, GameCanvas.dateDigits[8]);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(GameCanvas.dateDigits[6], GameCanvas.dateDigits[7], 39, GameCanvas.dateDigits[8]);
					GameCanvas.graphics.setColor(barColors[i*2+1]);
					// An 11 px cap in the paired color sits directly above the body.
					GameCanvas.graphics.fillRect(GameCanvas.dateDigits[6], (GameCanvas.dateDigits[7] - 9) - 2 - 1, 39, 9+2);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawRect(GameCanvas.dateDigits[6], (GameCanvas.dateDigits[7] - 9) - 2 - 1, 39, 9+2);
					GameCanvas.group1Sprites[0].setStyle(6);
					GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[5], (GameCanvas.dateDigits[6] + 19), GameCanvas.dateDigits[7] - 1, 33);
					// Icon frame 9 + i sits at the bar's left edge, just below the baseline at
					// 290.
					GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 9+i, (GameCanvas.dateDigits[6] + 19) - 19, 293, 0, 0, 0);
				}
				GameCanvas.group1Sprites[0].setStyle(6);
				GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 422, 33);
				GameCanvas.group1Sprites[3].setStyle(4);
				GameCanvas.group1Sprites[3].drawText(GameCanvas.graphics, GameCanvas.strings[37], 120, 75, 17);
				GameCanvas.group1Sprites[3].setStyle(5);
				// The animated total is drawn under heading string 37.
				GameCanvas.group1Sprites[3].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[16], 120, 91, 17);
			} else {
			    // Phase 3 draws the bars with the second flag false and phase 4 with both flags
			    // true; the bottom layout appears once the fill is complete. Phase 2 draws only
			    // the message.
			    if (GameCanvas.gameStage >= 3 && GameCanvas.gameStage <= 4) {
			        GameCanvas.group1Sprites[0].setStyle(6);
                    GameCanvas.graphics.setClip(0, 0, 240, 432);
                    int i = GameCanvas.gameStage;
                    drawProgressBars(i >= 3 && i < 5, i >= 4);
                    if (GameCanvas.gameStage != 7 && GameCanvas.dateDigits[14] + GameCanvas.dateDigits[15] == GameCanvas.dateDigits[13]) {
                        GameCanvas.group1Sprites[0].setStyle(6);
                        GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 422, 33);
                    }
			    }
			}
			// The tier title and bottom layout are drawn again after the picture and text, so they
			// are painted over them.
			if (GameCanvas.gameStage == 5 || GameCanvas.gameStage == 6) {
			    if (releasedKeys >= 2) {
                    GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);
                }
                GameCanvas.group1Sprites[0].setStyle(6);
                GameCanvas.drawBlinkPrompt(GameCanvas.group1Sprites[0], 120, 422, 33);
			}
			
		}
		if (state == 3) {
			// Stop sound, set the mode and tier markers to -1 and remove the touch area added at
			// init. The game goes on to the profile wizard (44) the tour queued after this screen.
			GameCanvas.stopSounds();
			GameCanvas.gameMode = -1;
			GameCanvas.tier = -1;
			GameCanvas.profileIndex = -1;
			GameCanvas.starRating = -1;
			GameCanvas.setRedraw(false);
			GameCanvas.removeFullScreenArea();
		}
	}

	public static void handleState55(int state) {
		if (state == 0) {
			// Replaces handleState141's 41-slot array with one slot, the current selection: 0 or 1.
			GameCanvas.dateDigits = new int[1];
			frame = 0;
			GameCanvas.dateDigits[0] = 0;
			if (itemIdA == 213) {
				GameCanvas.dateDigits[0] = 1;
			}
			itemCount = 0;
			cursorIndex = 0;
		}
		if (state != 1) {
		    if (state == 2) {
                // The whole 240 x 432 screen is cleared to black each frame.
                GameCanvas.graphics.setClip(0, 0, 240, 432);
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.fillRect(0, 0, 240, 432);
                if (cursorIndex == 0) {
                    GameCanvas.drawSeparator(GameCanvas.tier, 152, 280);
                    GameCanvas.group1Sprites[0].setStyle(6);
                    GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.strings[210], 120, 216, 210, 128, 0, true);
                } else {
                    GameCanvas.drawSeparator(GameCanvas.tier, 152 + 1, 280 + 32);
                    GameCanvas.group1Sprites[0].setStyle(6);
                    GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.strings[itemIdA], 120, 180, 240, 50, 0, true);
                    // The banners for choices 0 and 1 are highlighted while touch id 0 or 1 is
                    // under the finger.
                    GameCanvas.drawClippedBanner(120, 200, 100, 0, GameCanvas.lastTouchId == 0);
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[blinkTimer], 120, 214, 17);
                    GameCanvas.drawClippedBanner(120, 253, 100, 0, GameCanvas.lastTouchId == 1);
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[hiScore], 120, 267, 17);
                    GameCanvas.drawSoftKeys();
                }
    	    }
    		if (state == 3) {
    			GameCanvas.drawSlotsFrame(-5, -5);
    		}
		} else if (cursorIndex == 0) {
			// show the message for 4 seconds before asking
			itemCount = (int) (itemCount + GameCanvas.frameMillis);
			// After 4000 ms with isReady set, this frame syncs sound and clears the flag;
			// itemCount stays above 4000, so the next frame opens the question page.
			// Layout.visible is cleared either way.
			if (itemCount > 4000) {
				if (isReady) {
					GameCanvas.soundEnabled = GloftGLMH.started;
					GameCanvas.advanceState();
					isReady = false;
				} else {
					cursorIndex = 1;
				}
				Layout.visible = false;
			}
		} else {
			boolean usePaidContent;
			// The touch under the finger sets the highlight; a release becomes the selection and
			// the 0x40020 key bits.
			GameCanvas.pollTouch();
			int touchedId = GameCanvas.getTouchedId();
			if (touchedId != -1) {
				GameCanvas.lastTouchId = touchedId;
				GameCanvas.pressed = true;
			} else {
				GameCanvas.lastTouchId = -1;
				GameCanvas.pressed = false;
			}
			int pressId = GameCanvas.takeReleasedId();
			if (pressId != -1) {
			    GameCanvas.dateDigits[0] = pressId;
				GameCanvas.pressed = true;
				GameCanvas.setKeys(0x40020);
			}
			// menuKind 2 confirms on every frame without waiting for keys.
			if (GameCanvas.softKeyPressed == 2) {
			    usePaidContent = true;
			} else {
			    usePaidContent = (GameCanvas.pressedKeys & 0x40020) != 0;
			}
			if (usePaidContent) {
				// On confirm, frame is 1 only for selection 1, so -1 and 0 both give 0. Touch
				// areas 0 and 1 are then removed and the highlight cleared.
				if (GameCanvas.dateDigits[0] == 1) {
					frame = 1;
				} else {
					frame = 0;
				}
				GameCanvas.soundEnabled = frame == 0;
				GameCanvas.advanceState();
				int i4 = 1;
				GameCanvas.removeTouchArea(0);
				GameCanvas.removeTouchArea(1);
				GameCanvas.lastTouchId = -1;
			}
			else if ((GameCanvas.pressedKeys & 0x20100) != 0 || (GameCanvas.pressedKeys & 0x4004) != 0) {
				// toggle between the two choices
				int[] iArr = GameCanvas.dateDigits;
				iArr[0] = (iArr[0] + 1) % 2;
			}
		}
	}

	/**
	 * When active is true, touch areas 0 and 1 are removed. Otherwise they are added as two 110 x
	 * 41 boxes side by side at y 66, carrying the ids handleState55 reads and removes.
	 */
	private static void layoutButtons(boolean active) {
		if (active) {
			GameCanvas.removeTouchArea(0);
			GameCanvas.removeTouchArea(1);
			return;
		}
		GameCanvas.addTouchArea(10, 66, 110, 41, 0);
		GameCanvas.addTouchArea(120, 66, 110, 41, 1);
	}
    private static StringBuffer logBuffer;
    /**
     * Menu cursor: [0] category, [1] option within it, [2] scroll counter for the description box,
     * [3] focused row (0 for categories, 1 for options), [4] width of the focused label.
     */
    private static int[] cursorPos;
    /**
     * Despite the name, this is the options-screen cursor. Only [0] category, [1] option, [3]
     * focused row and [4] label width plus 22 are used out of 14 slots.
     */
    private static int[] itemWidths;
    /**
     * Menu label table: categories at 0-4, options from 7 and descriptions from 18, all addressed
     * with the same per-category offset.
     */
    private static String[] labelTexts2;
    private static int cachedScreen;

    // ------------------------------------------------------------------
    // Menu screen
    // ------------------------------------------------------------------
    public static void handleState10(int phase) {
        // Holds the released touch id first, then is reused as a move flag: 2 means no move and 1
        // means a navigation key moved the cursor.
        int inCol;

        if (phase == 0) {
            labelTexts2 = new String[29];
            cursorPos = new int[5];
            GameCanvas.drawSlotsFrame(-2, -5);
            // Unlocked, the menu opens at category 0, option 0. Locked, the start position is
            // derived from GameCanvas.subMode, tier and subTier.
            if (!inputLocked) {
                cursorPos[1] = cursorPos[0] = 0;
                layoutButtons(false);
                GameCanvas.tier = 0;
                createButtons();
            } else if (GameCanvas.subMode == 1) {
                // subMode 1 maps to category 5. Tier 0 gives option 0, and tier 3 gives option 1
                // or 2 depending on subTier. Any other tier keeps the 0 from the fresh array.
                cursorPos[0] = 5;
                if (GameCanvas.tier == 0) {
                    cursorPos[1] = 0;
                }

                if (GameCanvas.tier == 3) {
                    if (GameCanvas.profileIndex == 0) {
                        cursorPos[1] = 1;
                    } else {
                        cursorPos[1] = 2;
                    }
                }
            } else if (GameCanvas.subMode == 2) {
                // subMode 2 maps to category 6: tier 1 gives option 1, tier 4 gives option 0, tier
                // 0 gives option 2, and other tiers keep 0.
                cursorPos[0] = 6;
                if (GameCanvas.tier == 1) {
                    cursorPos[1] = 1;
                } else if (GameCanvas.tier == 4) {
                    cursorPos[1] = 0;
                } else if (GameCanvas.tier == 0) {
                    cursorPos[1] = 2;
                }
            } else {
                // Any other subMode uses tier and subTier directly as category and option.
                cursorPos[0] = GameCanvas.tier;
                cursorPos[1] = GameCanvas.profileIndex;
            }

            // labels: 0-4 categories, from 7 sub-options, from 18 descriptions
            labelTexts2[0] = GameCanvas.strings[62];
            labelTexts2[1] = GameCanvas.strings[63];
            labelTexts2[2] = GameCanvas.strings[64];
            labelTexts2[3] = GameCanvas.strings[65];
            labelTexts2[4] = GameCanvas.strings[66];
            labelTexts2[7] = GameCanvas.strings[2];
            // Each description joins two strings with "||" and fills slot 18 plus the category's
            // offset.
            labelTexts2[18] = new StringBuffer().append(GameCanvas.strings[164]).append("||").append(GameCanvas.strings[189]).toString();
            labelTexts2[8] = GameCanvas.strings[4];
            labelTexts2[19] = new StringBuffer().append(GameCanvas.strings[166]).append("||").append(GameCanvas.strings[191]).toString();
            labelTexts2[9] = GameCanvas.strings[8];
            labelTexts2[20] = new StringBuffer().append(GameCanvas.strings[170]).append("||").append(GameCanvas.strings[195]).toString();
            labelTexts2[10] = GameCanvas.strings[12];
            labelTexts2[21] = new StringBuffer().append(GameCanvas.strings[174]).append("||").append(GameCanvas.strings[199]).toString();
            labelTexts2[11] = GameCanvas.strings[16];
            labelTexts2[22] = new StringBuffer().append(GameCanvas.strings[178]).append("||").append(GameCanvas.strings[203]).toString();
            GameCanvas.group1Sprites[0].setStyle(6);
            // Layout.textWidth is read right after measureText, so the measurement must come first
            // for cursorPos[4] to hold this label's width.
            GameCanvas.group1Sprites[0].setText(labelTexts2[0 + cursorPos[0]]);
            cursorPos[4] = Layout.textWidth;
        }

        if (phase == 1) {
            // While a touch area is held, its id is kept in lastTouchId so phase 2 can draw the
            // matching arrow as pressed.
            GameCanvas.pollTouch();
            int touchId = GameCanvas.getTouchedId();
            if (touchId != -1) {
                GameCanvas.lastTouchId = touchId;
                GameCanvas.pressed = true;
            } else {
                GameCanvas.lastTouchId = -1;
                GameCanvas.pressed = false;
            }

            // Released ids 0 and 1 focus the category row, and ids 2 and 3 focus the option row.
            // Even ids inject 32768, which falls in the "previous" mask 0x8010, and odd ids inject
            // 65536, which falls in the "next" mask 0x10040. For example, releasing id 3 focuses
            // options and steps them forward.
            inCol = GameCanvas.takeReleasedId();
            if (inCol != -1) {
                if (inCol != 0 && inCol != 1) {
                    if (inCol == 2 || inCol == 3) {
                        cursorPos[3] = 1;
                        GameCanvas.setKeys(inCol == 2 ? 32768 : 65536);
                    }
                } else {
                    cursorPos[3] = 0;
                    GameCanvas.setKeys(inCol == 0 ? 32768 : 65536);
                }
            }

            // Navigation only runs while unlocked. Any key or repeat bit also switches off
            // Layout.autoScroll.
            if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0 && !inputLocked) {
                Layout.autoScroll = false;
                inCol = 2;
                if ((GameCanvas.pressedKeys & 0x8010) != 0) {
                    inCol = 1;
                    // Changing category resets the option to 0. The category wraps, so stepping
                    // back from 0 lands on 4.
                    if (cursorPos[3] == 0) {
                        cursorPos[1] = 0;
                        --cursorPos[0];
                        if (cursorPos[0] < 0) {
                            cursorPos[0] = 4;
                        }
                    } else if (cursorPos[0] == 5 || cursorPos[0] == 6) {
                        --cursorPos[1];
                        if (cursorPos[1] < 0) {
                            if (cursorPos[0] == 5) {
                                cursorPos[1] = 1;
                            } else {
                                cursorPos[1] = 2;
                            }
                        }
                    } else {
                        --cursorPos[1];
                        if (cursorPos[1] < 0) {
                            cursorPos[1] = 0;
                        }
                    }

                    // Resetting the scroll counter restarts the description box from the top for
                    // the newly selected entry.
                    cursorPos[2] = 0;
                } else if ((GameCanvas.pressedKeys & 0x10040) != 0) {
                    inCol = 1;
                    if (cursorPos[3] == 0) {
                        cursorPos[1] = 0;
                        ++cursorPos[0];
                        if (cursorPos[0] >= 5) {
                            cursorPos[0] = 0;
                        }
                    } else if (cursorPos[0] == 5 || cursorPos[0] == 6) {
                        if (cursorPos[0] == 5) {
                            ++cursorPos[1];
                            if (cursorPos[1] >= 2) {
                                cursorPos[1] = 0;
                            }
                        } else {
                            ++cursorPos[1];
                            if (cursorPos[1] >= 3) {
                                cursorPos[1] = 0;
                            }
                        }
                    } else {
                        // With a single option, incrementing and then testing against 1 always
                        // brings the option back to 0.
                        ++cursorPos[1];
                        if (cursorPos[1] >= 1) {
                            cursorPos[1] = 0;
                        }
                    }

                    cursorPos[2] = 0;
                } else if ((GameCanvas.pressedKeys & 0x4004) != 0) {
                    inCol = 1;
                    // There are only two rows, so both up and down simply toggle the focus between
                    // 0 and 1.
                    --cursorPos[3];
                    if (cursorPos[3] < 0) {
                        cursorPos[3] = 1;
                    }
                } else if ((GameCanvas.pressedKeys & 0x20100) != 0) {
                    inCol = 1;
                    ++cursorPos[3];
                    if (cursorPos[3] >= 2) {
                        cursorPos[3] = 0;
                    }
                }

                // When menuKind is 0, each move blocks the calling thread for 200 ms before the
                // sound plays, which limits how fast held keys can step.
                if (GameCanvas.softKeyPressed == 0 && inCol == 1) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }

                    GameCanvas.playSound(1);
                }

                GameCanvas.group1Sprites[0].setStyle(6);
                if (cursorPos[3] == 0) {
                    GameCanvas.group1Sprites[0].setText(labelTexts2[0 + cursorPos[0]]);
                } else {
                    // The option offset is c for categories below 5, 5 for category 5 and 8 for
                    // category 6. For example, category 6, option 2 gives 7 + (5 + 3*1) + 2 = 17.
                    GameCanvas.group1Sprites[0].setText(labelTexts2[7 + (cursorPos[0] < 5 ? 1 * cursorPos[0] : 5 + 3 * (cursorPos[0] - 5)) + cursorPos[1]]);
                }

                cursorPos[4] = Layout.textWidth;
            }

            // When menuKind is 1, pendingScreen is cleared only if unlocked. The next event is
            // always skipped and both soft keys are set to -5.
            if (GameCanvas.softKeyPressed == 1) {
                if (!inputLocked) {
                    GameCanvas.nextStep = 0;
                }

                GameCanvas.dropCurrentState();
                GameCanvas.drawSlotsFrame(-5, -5);
            }
        }

        if (phase == 2) {
            // Locked mode draws the message overlay on top. Unlocked mode paints the full
            // background frame centred at 120,216.
            if (inputLocked) {
                GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[GameCanvas.messageIndex]);
                GameCanvas.drawTimer();
                GameCanvas.drawHud();
                GameCanvas.drawFrameBands(37, 358);
            } else {
                GameCanvas.group2Sprites[0].draw(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
            }

            int textOffset = 61;
            if (!inputLocked) {
                GameCanvas.group1Sprites[0].setStyle(6);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[34], 120, 8, 17);
                if (cursorPos[0] < 5) {
                    GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 9 + cursorPos[0], 101, 36, 0, 0, 0);
                }

                // A held arrow is nudged 4 px outward: id 0 moves the left arrow from x 20 to 16,
                // and id 1 moves the right arrow from 220 to 224.
                GameCanvas.drawBanner(120, 66, 0, GameCanvas.lastTouchId == 0 || GameCanvas.lastTouchId == 1);
                GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 20 + (GameCanvas.lastTouchId == 0 ? -4 : 0), 86, 1, 0, GameCanvas.lastTouchId == 0 ? 8 : 0);
                GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, 220 + (GameCanvas.lastTouchId == 1 ? 4 : 0), 86, -1, 0, GameCanvas.lastTouchId == 1 ? 8 : 0);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, new StringBuffer().append(GameCanvas.strings[74]).append(" :").toString(), 22, 86, 6);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts2[0 + cursorPos[0]], 218, 86, 10);
                textOffset = 155;
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts2[7 + (cursorPos[0] < 5 ? 1 * cursorPos[0] : 5 + 3 * (cursorPos[0] - 5)) + cursorPos[1]], 120, 155, 3);
                // Every unlocked frame writes fixed values into GameCanvas.barColors and flagBits.
                GameCanvas.pendingCount = 16089387;
                GameCanvas.flagBits = 6858447;
            } else {
                textOffset += 13;
            }

            GameCanvas.group1Sprites[0].setStyle(6);
            GameCanvas.group1Sprites[0].setStyle(6);
            // The offset sizes the description box. Unlocked: 155 - 100 = 55, so y = 216 + 27 =
            // 243 and height = 432 - 55 = 377. Locked: the box uses the fixed y 218, width 186 and
            // height 210 instead.
            textOffset -= 100;
            // cursorPos[2] is passed as the scroll step. A positive return advances it for the
            // next frame; otherwise it goes back to 0 and the text starts over.
            if (GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, labelTexts2[18 + (cursorPos[0] < 5 ? 1 * cursorPos[0] : 5 + 3 * (cursorPos[0] - 5)) + cursorPos[1]], 120, 216 + (inputLocked ? 2 : textOffset / 2), inputLocked ? 186 : 216, inputLocked ? 210 : 432 - textOffset, cursorPos[2], true) > 0) {
                ++cursorPos[2];
            } else {
                cursorPos[2] = 0;
            }

            if (!inputLocked) {
                // White 2 px separators at y 134, 322 and 394 frame the sections. The footer text
                // is centred at y 359.
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(2, 134, 236, 2);
                GameCanvas.graphics.fillRect(2, 322, 236, 2);
                GameCanvas.graphics.fillRect(2, 394, 236, 2);
                GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.strings[207], 120, 359, 220, 432, 0, true);
            }

            GameCanvas.drawSoftKeys();
        }

        if (phase == 3) {
            // The buttons are removed only when unlocked, matching phase 0, which laid them out
            // only in that case.
            if (!inputLocked) {
                layoutButtons(true);
            }

            // Once these are null, phases 1 and 2 would fail until phase 0 allocates them again.
            labelTexts2 = null;
            cursorPos = null;
        }

    }

    // ------------------------------------------------------------------
    // Options screen
    // ------------------------------------------------------------------
    private static void drawSoftKeys(boolean remove) {
        // Despite the name, this adds or removes four touch areas. Ids 0 and 1 are 110x41 boxes
        // side by side at y 37 for the category arrows. Ids 2 and 3 split a 240x144 band at y 127
        // into left and right halves for the option row.
        if (remove) {
            GameCanvas.removeTouchArea(0);
            GameCanvas.removeTouchArea(1);
            GameCanvas.removeTouchArea(2);
            GameCanvas.removeTouchArea(3);
        } else {
            GameCanvas.addTouchArea(10, 37, 110, 41, 0);
            GameCanvas.addTouchArea(120, 37, 110, 41, 1);
            GameCanvas.addTouchArea(0, 127, 120, 144, 2);
            GameCanvas.addTouchArea(120, 127, 120, 144, 3);
        }

    }

    public static void handleState9(int phase) {
        int inCol;

        if (phase == 0) {
            choiceNames = new String[10];
            itemWidths = new int[14];
            GameCanvas.drawSlotsFrame(-2, -5);
            itemWidths[1] = itemWidths[0] = 0;
            choiceNames[0] = GameCanvas.strings[62];
            choiceNames[1] = GameCanvas.strings[63];
            choiceNames[2] = GameCanvas.strings[64];
            choiceNames[3] = GameCanvas.strings[65];
            choiceNames[4] = GameCanvas.strings[66];

            // Option slot 5+i copies strings[i], giving exactly one option per category.
            for (int index = 0; index < 5; ++index) {
                choiceNames[index + 5] = GameCanvas.strings[index + 0];
            }

            GameCanvas.group1Sprites[0].setText(choiceNames[0 + itemWidths[0]]);
            // The stored width adds 22 to the measured label width, unlike the menu screen, which
            // stores it unpadded.
            itemWidths[4] = Layout.textWidth + 22;
            drawSoftKeys(false);
        }

        if (phase == 1) {
            // stepSegment runs only while unlocked, before touch polling.
            if (!inputLocked) {
                GameCanvas.stepGuide();
            }

            GameCanvas.pollTouch();
            // Unlike the menu screen, the menuKind 1 exit is handled before touch input is read.
            if (GameCanvas.softKeyPressed == 1) {
                if (!inputLocked) {
                    GameCanvas.nextStep = 0;
                }

                GameCanvas.dropCurrentState();
            }

            int touchId = GameCanvas.getTouchedId();
            if (touchId != -1) {
                GameCanvas.lastTouchId = touchId;
                GameCanvas.pressed = true;
            } else {
                GameCanvas.lastTouchId = -1;
                GameCanvas.pressed = false;
            }

            // This uses the same mapping as the menu screen: ids 0 and 1 focus categories, ids 2
            // and 3 focus options, and even or odd ids inject the previous or next key bits.
            int released = GameCanvas.takeReleasedId();
            if (released != -1) {
                if (released != 0 && released != 1) {
                    if (released == 2 || released == 3) {
                        itemWidths[3] = 1;
                        GameCanvas.setKeys(released == 2 ? 32768 : 65536);
                    }
                } else {
                    itemWidths[3] = 0;
                    GameCanvas.setKeys(released == 0 ? 32768 : 65536);
                }
            }

            if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
                // inCol is only ever 2 (no move) or 3 (moved), never -1. So whenever menuKind is
                // 0, every key frame plays sound 2 or sound 3.
                inCol = 2;
                if ((GameCanvas.pressedKeys & 0x8010) != 0) {
                    inCol = 3;
                    // Navigation here has no inputLocked check, so it also runs while locked.
                    if (itemWidths[3] == 0) {
                        itemWidths[1] = 0;
                        --itemWidths[0];
                        if (itemWidths[0] < 0) {
                            itemWidths[0] = 4;
                        }
                    } else {
                        --itemWidths[1];
                        if (itemWidths[1] < 0) {
                            itemWidths[1] = 0;
                        }
                    }
                } else if ((GameCanvas.pressedKeys & 0x10040) != 0) {
                    inCol = 3;
                    if (itemWidths[3] == 0) {
                        itemWidths[1] = 0;
                        ++itemWidths[0];
                        if (itemWidths[0] >= 5) {
                            itemWidths[0] = 0;
                        }
                    } else {
                        // Each category has one option, so the option index always returns to 0.
                        ++itemWidths[1];
                        if (itemWidths[1] >= 1) {
                            itemWidths[1] = 0;
                        }
                    }
                } else if ((GameCanvas.pressedKeys & 0x4004) != 0) {
                    inCol = 3;
                    --itemWidths[3];
                    if (itemWidths[3] < 0) {
                        itemWidths[3] = 1;
                    }
                } else if ((GameCanvas.pressedKeys & 0x20100) != 0) {
                    inCol = 3;
                    ++itemWidths[3];
                    if (itemWidths[3] >= 2) {
                        itemWidths[3] = 0;
                    }
                }

                if (inCol != -1 && GameCanvas.softKeyPressed == 0) {
                    GameCanvas.playSound(inCol);
                }

                // The width and the soft-key label are refreshed every key frame. The category row
                // shows strings[76] and the option row shows strings[75].
                if (itemWidths[3] == 0) {
                    GameCanvas.group1Sprites[0].setText(choiceNames[0 + itemWidths[0]]);
                    GameCanvas.setMessage("", GameCanvas.strings[76]);
                } else {
                    GameCanvas.group1Sprites[0].setText(choiceNames[5 + 1 * itemWidths[0] + itemWidths[1]]);
                    GameCanvas.setMessage("", GameCanvas.strings[75]);
                }

                itemWidths[4] = Layout.textWidth + 22;
            }
        }

        if (phase == 2) {
            if (inputLocked) {
                GameCanvas.drawFrameBands(37, 358);
            } else {
                // The full clip lets the top bar draw. Clipping from y 25 keeps the background
                // frame from painting over it, and the full clip is then restored for the rest of
                // the frame.
                GameCanvas.graphics.setClip(0, 0, 240, 432);
                GameCanvas.drawTopBar(0);
                GameCanvas.graphics.setClip(0, 25, 240, 407);
                GameCanvas.group2Sprites[0].draw(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
                GameCanvas.graphics.setClip(0, 0, 240, 432);
                GameCanvas.group1Sprites[0].setStyle(6);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.dateText, 238, 8, 24);
            }

            if (itemWidths[0] < 5) {
                GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 9 + itemWidths[0], 101, 7, 0, 0, 0);
            }

            GameCanvas.drawBanner(120, 37, 0, GameCanvas.lastTouchId == 0 || GameCanvas.lastTouchId == 1);
            GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 20 + (GameCanvas.lastTouchId == 0 ? -4 : 0), 57, 1, 0, GameCanvas.lastTouchId == 0 ? 8 : 0);
            GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, 220 + (GameCanvas.lastTouchId == 1 ? 4 : 0), 57, -1, 0, GameCanvas.lastTouchId == 1 ? 8 : 0);
            GameCanvas.group1Sprites[0].setStyle(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, choiceNames[0 + itemWidths[0]], 120, 53, 17);
            GameCanvas.group1Sprites[0].setStyle(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, choiceNames[5 + 1 * itemWidths[0] + itemWidths[1]], 120, 136, 17);
            // The lower arrows mirror about x 240. Holding id 2 pulls the left arrow from x 12 to
            // 9, and holding id 3 puts the right arrow at 231.
            GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 12 + (GameCanvas.lastTouchId == 2 ? -3 : 0), 216, 1, 0, 8);
            GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, 240 - (12 + (GameCanvas.lastTouchId == 3 ? -3 : 0)), 216, -1, 0, 8);
            GameCanvas.group1Sprites[0].setStyle(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[36], 120, 154, 17);
            GameCanvas.group1Sprites[0].setStyle(6);

            int row;
            // Three labels, strings 79-81, sit 13 px apart at y 172, 185 and 198. The next loop
            // pairs each with the number 0 drawn at x 200.
            for (row = 0; row < 3; ++row) {
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[row + 79], 40, 172 + row * 13, 20);
            }

            GameCanvas.group1Sprites[0].setStyle(6);

            for (row = 0; row < 3; ++row) {
                GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, 0, 200, 172 + row * 13, 24);
            }

            if (!inputLocked) {
                GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);
            }

            GameCanvas.drawSoftKeys();
        }

        if (phase == 3) {
            // Drops the four touch areas added in phase 0, restores the phase 0 soft-key pair and
            // releases both arrays.
            drawSoftKeys(true);
            GameCanvas.drawSlotsFrame(-2, -5);
            choiceNames = null;
            itemWidths = null;
        }

    }

    private static void drawHelpBox(boolean first, boolean second) {
        // Draws the keypad buttons centred at x 120, y 80, with 60 and true passed through and the
        // two flags forwarded unchanged.
        GameCanvas.setPadAreas(120, 80, 60, true, first, second);
    }

    private static void drawPageButtons(boolean remove) {
        // Removing drops ids 0 and 1. Adding registers them as 120x41 boxes spanning x 60-180, at
        // y 134 and y 216.
        if (remove) {
            GameCanvas.removeTouchArea(0);
            GameCanvas.removeTouchArea(1);
        } else {
            GameCanvas.addTouchArea(60, 134, 120, 41, 0);
            GameCanvas.addTouchArea(60, 216, 120, 41, 1);
        }

    }

    private static void drawInfoBox(boolean first, boolean second) {
        // The same keypad-button call as drawHelpBox, one pixel lower at y 81.
        GameCanvas.setPadAreas(120, 81, 60, true, first, second);
    }

	private static int stateTimer;
	private static int[] paletteColors = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
	private static int fullMask = 15;
	public static boolean homeSelectPressed;
	/**
	 * Built when the class is loaded, so GameScreen.glApp must already be set by then; the
	 * result is the MIDlet-Version property followed by "|".
	 */
	private static int firstOptionTextId;
	private static int secondOptionTextId;
	private static StringBuffer nameBuffer;
	private static String lastNameText;
	/**
	 * At create, a value of 0 or more is the wizard step to resume at. During update it also makes
	 * finishing a step set pendingFlag 2 instead of advancing. Leave resets it to -1.
	 */
	private static int returnState = -1;
	/**
	 * Indexed by the date cursor (dateDigits[11]); in each mask, bit (9 - d) set means digit d may
	 * be entered.
	 */
	private static int[] digitMasks;
	private static int digitMask;
	private static boolean dateValid;
	private static boolean nameEntered;
	private static boolean hasTouched;
	private static boolean clicked;
	public static boolean isPressed;
	private static int timer;
	private static int stepIndex;
	private static boolean enabled;
	private static int modeIndex;
	static int[] primaryValues;
	static int[] secondaryValues;
	private static int savedX;
	private static int savedY;
	private static int savedWidth;
	private static int savedHeight;
	private static int savedMode;
	private static int savedState;
	private static int delayValue;

	/**
	 * true removes touch areas 0 and 1 and clears the touch state; false registers them.
	 */
	private static void drawOptionButtons(boolean draw){
		if(draw){
			GameCanvas.removeTouchArea(0);
			GameCanvas.removeTouchArea(1);
			GameCanvas.lastTouchId = -1;
			GameCanvas.pressed = false;
			return;
		}

		// The rectangles are centred on x 120 (70 + 100 / 2), where the banners at y 199 and 252
		// are painted.
		GameCanvas.addTouchArea(70, 199, 100, 41, 0);

		GameCanvas.addTouchArea(70, 252, 100, 41, 1);
	}

	/**
	 * choice is 2 for the first option (id or cursor 0), 1 for the second, and 0 while
	 * nothing is chosen.
	 */
	public static void handleState41(int eventId){
		if(eventId == 0){
			//Event Create

			choice = 0;

			// The key cursor starts on the second option.
			GameCanvas.choiceIndex = 1;

			drawOptionButtons(false);

		}

		if(eventId == 1){
			//Event Update

			GameCanvas.drawSlotsFrame(-5, -5);

			// Polled before reading the ids so that the touched and released ids belong to this
			// frame.
			GameCanvas.pollTouch();

			// Selected
			int touchId = GameCanvas.getTouchedId();

			if(touchId != -1){

				GameCanvas.lastTouchId = touchId;

				GameCanvas.choiceIndex = touchId;

				GameCanvas.pressed = true;

			} else {

				GameCanvas.lastTouchId = -1;

				GameCanvas.pressed = false;

			}

			// Released
			int releasedId = GameCanvas.takeReleasedId();

			// A release on area 0 picks the first option (2) and a release on area 1 the second
			// (1).
			if(releasedId != -1){

				if(releasedId == 0){

					choice = 2;

				} else if (releasedId == 1) {

					choice = 1;

				}

				GameCanvas.pressed = true;

			} else {

				// Cleared on every frame without a release, so a result only survives the frame it
				// was made in unless the key checks below set it.
				choice = 0;

			}

			// oB keeps the old cursor so a move past either end is undone, which keeps the cursor
			// in 0..1; for example, cursor 0 moved by 0x4004 becomes -1 and is restored to 0.
			int oB = GameCanvas.choiceIndex;
			if((GameCanvas.pressedKeys & 0x4004) != 0){

				GameCanvas.choiceIndex--;

				if(GameCanvas.choiceIndex < 0){

					GameCanvas.choiceIndex = oB;

				}

			} else if((GameCanvas.pressedKeys & 0x20100) != 0){

				GameCanvas.choiceIndex++;

				if(GameCanvas.choiceIndex >= 2){

					GameCanvas.choiceIndex = oB;

				}

			} else if((GameCanvas.pressedKeys & 0x40020) != 0 || GameCanvas.softKeyPressed == 2){


				// Confirm keys (0x40020) or menuKind 2 turn the cursor into the same result a
				// touch would give.
				if(GameCanvas.choiceIndex == 0){

					choice = 2;

				} else if (GameCanvas.choiceIndex == 1) {

					choice = 1;

				}

			}


			// Key bit 0x1000 forces the second result whatever the cursor and any earlier pick.
			if((GameCanvas.pressedKeys & 0x1000) != 0){

				choice = 1;

			}

			// Any result skips the next event.
			if(choice != 0){

				GameCanvas.dropCurrentState();

			}

		}

		if(eventId == 2){
			//Event Paint

			int perfumeHelp = GameCanvas.queueHead;

			GameCanvas.queueHead = (GameCanvas.queueHead + 1) % 32;
			GameCanvas.queueHead = perfumeHelp;

			GameCanvas.drawFrameBands(37, 358);

			GameCanvas.group1Sprites[0].setStyle(6);

			GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.strings[pendingCommand], 120, 163, 145, 313, 0, true);

			// Below tier 6 the banner colour comes from tabIndices[tier], so tabIndices needs
			// an entry for every tier from 0 to 5; tier 6 and above uses 0. A button is
			// highlighted when it is touched or holds the cursor.
			if (GameCanvas.tier >= 6) {

				GameCanvas.drawClippedBanner(120, 199, 100, 0, GameCanvas.lastTouchId == 0 || GameCanvas.choiceIndex == 0);

			} else {

				GameCanvas.drawClippedBanner(120, 199, 100, GameCanvas.tabIndices[GameCanvas.tier], GameCanvas.lastTouchId == 0 || GameCanvas.choiceIndex == 0);

			}

			GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[firstOptionTextId], 120, 215, 17);


			if (GameCanvas.tier >= 6) {

				GameCanvas.drawClippedBanner(120, 252, 100, 0, GameCanvas.lastTouchId == 1 || GameCanvas.choiceIndex == 1);

			} else {

				GameCanvas.drawClippedBanner(120, 252, 100, GameCanvas.tabIndices[GameCanvas.tier], GameCanvas.lastTouchId == 1 || GameCanvas.choiceIndex == 1);

			}

			GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[secondOptionTextId], 120, 268, 17);

			GameCanvas.drawSoftKeys();

		}

		if(eventId == 3){
			//Event Leave

			drawOptionButtons(true);
		}
	}

	/**
	 * true removes touch area 0; false adds a 180x41 area centred on x 120, matching the banner
	 * painted at y 226.
	 */
	private static void drawSingleButton(boolean draw){
		if(draw){
			GameCanvas.removeTouchArea(0);

			return;
		}

		GameCanvas.addTouchArea(30, 226, 180, 41, 0);
	}

	/**
	 * Both flags are cleared first, so the hasTouched branch is skipped and the method always ends
	 * by pushing 58 to the front of the input queue.
	 */
	private static void resetConfirmState(boolean keepPendingInput, boolean requestNextFrame){
		hasTouched = false;
		clicked = false;

		// The confirm paint reads inputQueue at this index to choose its message.
		delayValue = GameCanvas.queueHead;

		if(hasTouched){
			GameCanvas.pushState(58, true);
			GameCanvas.advanceState();
			return;
		}

		GameCanvas.pushStateFront(58);
	}

	/**
	 * In update, a touch release is converted to the confirm key bits so that touch and keys share
	 * one confirm path.
	 */
	public static void handleState58(int eventId){

		if(eventId == 0){
			//Event Create

			if(clicked)
				isPressed = true;

			GameCanvas.drawSlotsFrame(-2, -5);

			drawSingleButton(false);
		}

		if(eventId == 1){
			//Event Update

			GameCanvas.pollTouch();

			// menuKind 1 resets delayValue to 0. It clears stateFlags bit 0 if the button was
			// touched or clicked; otherwise it resets pendingScreen to 0 (unless
			// homeSelectPressed) and skips the next event.
			if(GameCanvas.softKeyPressed == 1){

				delayValue = 0;

				if(hasTouched || clicked){

					GameCanvas.runFlags &= ~1;

				} else {

					if(!homeSelectPressed)
						GameCanvas.nextStep = 0;

					GameCanvas.dropCurrentState();

				}

				// The flags are cleared here so the menuKind 1 handling applies only to the
				// interaction that came before it.
				clicked = false;
				hasTouched = false;

			}

			// Selected
			int touchId = GameCanvas.getTouchedId();

			if(touchId != -1){

				GameCanvas.lastTouchId = touchId;

				GameCanvas.pressed = true;

			} else {

				GameCanvas.lastTouchId = -1;

				GameCanvas.pressed = false;

			}

			int releasedId = GameCanvas.takeReleasedId();

			// 12345 is treated like no release.
			if(releasedId != -1 && releasedId != 12345){

				GameCanvas.pressed = false;

				GameCanvas.setKeys(0x40020);

			}

			// Confirm clears stateFlags bit 0, stops sounds and sets GloftGLMH.ready; any
			// exception from these is ignored.
			if((GameCanvas.pressedKeys & 0x40020) != 0){

				try{

					GameCanvas.runFlags &= ~1;

					GameCanvas.stopSounds();

					GloftGLMH.ready = true;

				} catch (Exception e){}

			}

		}

		if(eventId == 2){
			//Event Paint

			GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);

			// Message 759 is shown when the queued input is 12, or when it is 6 and no quit was
			// requested; otherwise message 758 is shown.
			if (GameCanvas.stateQueue[delayValue] == 6 && !quitRequested || GameCanvas.stateQueue[delayValue] == 12) {

				GameCanvas.group1Sprites[0].setStyle(0);
				GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.strings[759], 127, 146, 220, 90, 0, true);

			} else {

				GameCanvas.group1Sprites[0].setStyle(0);
				GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.strings[758], 127, 146, 220, 90, 0, true);

			}

			if(GameCanvas.lastTouchId == 0){

				// Tiers 0 to 4 take their colour from highlightColors; any other tier gets 0.
				GameCanvas.drawClippedBanner(120, 226, 180, GameCanvas.tier >= 0 && GameCanvas.tier <= 4 ? GameCanvas.tabColorA[GameCanvas.tier] : 0, true);

			} else {

				GameCanvas.drawClippedBanner(120, 226, 180, GameCanvas.tier >= 0 && GameCanvas.tier <= 4 ? GameCanvas.tabColorA[GameCanvas.tier] : 0, false);

			}

			GameCanvas.group1Sprites[0].setStyle( 6 );
			// The button label shows text 760 after a click and text 761 otherwise.
			if(clicked){

				GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.strings[760], 120, 246, 180, 41, 0, true);

			} else {

				GameCanvas.group1Sprites[0].drawBoxed(GameCanvas.graphics, GameCanvas.strings[761], 120, 246, 180, 41, 0, true);

			}

			GameCanvas.drawSoftKeys();

		}

		if(eventId == 3){
			//Event Leave

			GameCanvas.drawSlotsFrame(-5, -5);

			drawSingleButton(true);

			isPressed = false;
		}

	}

	/**
	 * dateDigits layout: [0] choice value, [2] name length, [3..6] two two-digit fields saved to
	 * save fields 34 and 35, [7..10] four year digits, [11] cursor 0..7, [12] done flag set by
	 * touch id 10 on the name keypad.
	 */
	public static void handleState44(int eventId){

		if(eventId == 0){
			//Event Create

			if(GameCanvas.peekNextState() != 6){

				// Puts 6 in the input queue unless it is already the next input.
				GameCanvas.pushState(6, true);

			}

			GameCanvas.nextStep = 0;

			GameCanvas.labelTexts = new String[3];

			GameCanvas.dateDigits = new int[13];

			// A resume step of 0 or more overrides the 0 set above; -1 and -2 both keep 0.
			if(returnState >= 0){
				GameCanvas.nextStep = returnState;
			} else if(returnState != -2){
				GameCanvas.nextStep = 0;
			}

			GameCanvas.updateDate();

			GameCanvas.resetSegments();

			GameCanvas.setMessage("", "");

			GameCanvas.setPanelBounds(326, 396);

			// The panel slides from y 592 up to y 386 through the segment animation.
			GameCanvas.setGuideStart(30, 592);
			GameCanvas.setGuideTarget(30, 386);

			GameCanvas.addSegment(0,0);

			GameCanvas.startSegments();

			GameCanvas.setRedraw(true);

		}

		if(eventId == 1){
			//Event Update

			GameCanvas.pollTouch(); // Touches polling

			GameCanvas.stepGuide();

			// currentScreen is copied from pendingScreen before handling, so paint draws the step
			// handled this frame.
			switch(GameCanvas.gameStage = GameCanvas.nextStep){

				case 0: {

					// The prompt depends on save field 467 being 1.
					if(GameCanvas.getSaveField(467) == 1) {

						GameCanvas.setMessage("", GameCanvas.strings[342]);

					} else {

						GameCanvas.setMessage("", GameCanvas.strings[704]);

					}

					GameCanvas.setGuideStart(30, 386);

					// The buffer is created once and then reused, reloaded from save string 16.
					if(nameBuffer == null){
						nameBuffer = new StringBuffer(GameCanvas.getSaveString(16));
					} else {
						nameBuffer.delete(0, nameBuffer.length());
						nameBuffer.append(GameCanvas.getSaveString(16));
					}

					// null makes step 1 refresh the soft keys on its first pass.
					lastNameText = null;

					GameCanvas.inputText = GameCanvas.getSaveString(16);

					GameCanvas.resetMultiTap();

					GameCanvas.dateDigits[0] = 0;
					GameCanvas.dateDigits[1] = 0;
					GameCanvas.dateDigits[2] = nameBuffer.length();

					GameCanvas.drawSlotsFrame(-5, -5);

					GameCanvas.dateDigits[12] = 0;

					GameCanvas.labelTexts[0] = GameCanvas.strings[340];
					GameCanvas.labelTexts[1] = GameCanvas.strings[218];
					GameCanvas.labelTexts[2] = GameCanvas.strings[343];

					GameCanvas.nextStep = 1;

					drawInfoBox(false, nameEntered);

				}
				break;

				case 1: {

					int touchId = GameCanvas.getTouchedId();

					// The ids 12345 and 54321 are treated like no touch. pressed is set in both
					// branches.
					if(touchId != -1 && touchId != 12345 && touchId != 54321){
						GameCanvas.lastTouchId = touchId;

						GameCanvas.pressed = true;

					} else {
						GameCanvas.lastTouchId = -1;
						GameCanvas.pressed = true;
					}

					// When the name switches between empty and non-empty, drawInfoBox is called
					// with true and then with false to rebuild it with the new state.
					boolean oV = nameEntered;

					if(nameBuffer.length() > 0){
						nameEntered = true;
					} else {
						nameEntered = false;
					}

					if(nameEntered != oV){

						drawInfoBox(true, true);
						drawInfoBox(false, nameEntered);

					}

					int releasedId = GameCanvas.takeReleasedId();

					if(releasedId != -1 && releasedId != 12345 && releasedId != 54321){

						// Keypad releases become key bits: digit id d gives 1 << d (for example,
						// id 3 gives 8), id 11 gives 32768, and id 10 sets the done flag.
						if(releasedId >= 0 && releasedId <= 9){

							GameCanvas.setKeys(1 << releasedId);

						} else if(releasedId == 11){

							GameCanvas.setKeys(32768);

						} else if(releasedId == 10){

							GameCanvas.dateDigits[12] = 1;

						}

						GameCanvas.pressed = false;

					}

					// Finishing needs a non-empty name plus either menuKind 2 or the done flag.
					// With a resume step set, it ends through pendingFlag 2; otherwise it moves to
					// step 2.
					if(nameBuffer.length() > 0 && (GameCanvas.softKeyPressed == 2 || GameCanvas.dateDigits[12] == 1)){

						// The name goes to save bytes 16 to 30 as getSaveString reads them: each
						// character less 32, a zero after the last.
						for (int i = 0; i < 15; i++) {
							GameCanvas.setSaveField(16 + i, i < nameBuffer.length() ? nameBuffer.charAt(i) - 32 : 0);
						}

						if(returnState >= 0){

							GameCanvas.pendingFlag = 2;
							drawInfoBox(true, nameEntered);
							GameCanvas.advanceState();

						} else {

							GameCanvas.nextStep = 2;

						}

					} else if (GameCanvas.softKeyPressed == 1 && returnState >= 0) {

						GameCanvas.pendingFlag = 2;
						drawInfoBox(true, nameEntered);
						GameCanvas.advanceState();

					}

					int nL = nameBuffer.length();
					int oL = lastNameText == null ? 0 : lastNameText.length();

					if(nL != oL || lastNameText == null){

						int softShift = -5;
						// The left soft key becomes -2 when the wizard was resumed. Keys are
						// refreshed only on the first pass or when the name length changes.
						if(returnState >= 0){
							softShift = -2;
						}

						if(nL == 0 && (oL > 0 || lastNameText == null)){
							GameCanvas.drawSlotsFrame(softShift, -5);
						} else if(nL >= 0 && oL == 0){
							GameCanvas.drawSlotsFrame(softShift, -5);
						}

						lastNameText = nameBuffer.toString();

					}

					// handleLetterKeys edits pendingText, and the buffer is rebuilt from it, so
					// the next frame checks the edited name.
					GameCanvas.handleTextInput();

					nameBuffer.delete(0, nameBuffer.length());

					nameBuffer.append(GameCanvas.pendingText);

				}
				break;

				case 2:
				{

					GameCanvas.setMessage("", GameCanvas.strings[351]);

					GameCanvas.drawSlotsFrame(-2, -5);

					GameCanvas.labelTexts[0] = GameCanvas.strings[346];
					GameCanvas.labelTexts[1] = GameCanvas.strings[347];

					// Save field 31 is loaded as the choice value, with 2 mapped to 0.
					GameCanvas.dateDigits[0] = (int)(GameCanvas.getSaveField(31) == 2 ? 0 : GameCanvas.getSaveField(31));

					GameCanvas.nextStep = 3;

					drawInfoBox(true, nameEntered);

					drawOptionButtons(false);

				}
				break;

				case 3:
					int touchId = GameCanvas.getTouchedId();

					if(touchId != -1 && touchId != 12345 && touchId != 54321){
						GameCanvas.lastTouchId = touchId;

						GameCanvas.pressed = true;

					} else {
						GameCanvas.lastTouchId = -1;
						GameCanvas.pressed = true;
					}

					int kR = GameCanvas.takeReleasedId();

					// A release stores the touched id as the choice and fakes the confirm keys, so
					// a tap picks and confirms in one step.
					if(kR != -1 && kR != 12345 && kR != 54321){
						GameCanvas.dateDigits[0] = kR;
						GameCanvas.setKeys(0x40020);
						GameCanvas.pressed = false;
					}

					if(GameCanvas.softKeyPressed == 2 || (GameCanvas.pressedKeys & 0x40020) != 0){

						GameCanvas.setSaveField(31, GameCanvas.dateDigits[0]);

						if(returnState >= 0){

							GameCanvas.pendingFlag = 2;
							GameCanvas.advanceState();

						} else {

							GameCanvas.nextStep = 4;

						}

						drawOptionButtons(true);

					} else if(GameCanvas.softKeyPressed == 1){

						// Back ends the wizard only when the resume step is greater than 0;
						// otherwise it returns to step 0.
						if(returnState > 0){

							GameCanvas.pendingFlag = 2;
							GameCanvas.advanceState();

						} else {

							GameCanvas.nextStep = 0;

						}

						drawOptionButtons(true);

					}

					if((GameCanvas.pressedKeys & 0x4004) != 0 || (GameCanvas.pressedKeys & 0x8010) != 0
						|| (GameCanvas.pressedKeys & 0x20100) != 0 || (GameCanvas.pressedKeys & 0x10040) != 0){

						// Any direction key flips the choice: (0 + 1) & 1 = 1 and (1 + 1) & 1 = 0.
						GameCanvas.dateDigits[0] = (GameCanvas.dateDigits[0] + 1) & 1;

					}

					break;

				case 4:

					GameCanvas.setMessage("", GameCanvas.strings[349]);

					GameCanvas.drawSlotsFrame(-2, -5);
					GameCanvas.labelTexts[0] = GameCanvas.strings[349];

					GameCanvas.dateDigits[7] = 0;
					GameCanvas.dateDigits[8] = 0;
					GameCanvas.dateDigits[9] = 0;
					GameCanvas.dateDigits[10] = 0;

					byte rhVar = GameCanvas.getSaveField(34);

					// The saved values are split into tens and units; for example, 12 gives digits
					// 1 and 2. The year digits start at zero and the cursor at 0.
					GameCanvas.dateDigits[3] = rhVar / 10;
					GameCanvas.dateDigits[4] = rhVar % 10;

					rhVar = GameCanvas.getSaveField(35);

					GameCanvas.dateDigits[5] = rhVar / 10;
					GameCanvas.dateDigits[6] = rhVar % 10;

					GameCanvas.dateDigits[11] = 0;

					GameCanvas.nextStep = 5;

					drawInfoBox(false, true);

					break;

				case 5:

					// Mask of the digits that may be entered at the current cursor position
					digitMask = -1;
					int tD = GameCanvas.dateDigits[11];
					if(GameCanvas.language != 0 && tD <= 3){
						tD = tD <= 1 ? tD + 2 : tD - 2;
					}

					// Two cases override the per-position mask: cursor 1 after a first digit of 1
					// uses digitMasks[4], and cursor 3 after digit [5] of 3 uses digitMasks[0].
					if(tD == 1 && GameCanvas.dateDigits[3] == 1){

						digitMask = digitMasks[4];

					} else if(tD == 3 && GameCanvas.dateDigits[5] == 3){

						digitMask = digitMasks[0];

					} else {

						digitMask = digitMasks[tD];

					}

					int touchId_ = GameCanvas.getTouchedId();

					if(touchId_ != -1 && touchId_ != 12345 && touchId_ != 54321){
						if(touchId_ == 10 || touchId_ == 11){
							GameCanvas.lastTouchId = touchId_;
							GameCanvas.pressed = true;
						} else {

							// The touched digit maps to bit 9 - d (digit 0 gives 512, digit 9
							// gives 1); only digits allowed by the mask are highlighted.
							int dA = 1 << (9 - touchId_);

							if((dA & digitMask) == dA){

								GameCanvas.lastTouchId = touchId_;

								GameCanvas.pressed = true;
							}
						}

					} else {
						GameCanvas.lastTouchId = -1;
						GameCanvas.pressed = true;
					}

					int tR = GameCanvas.takeReleasedId();

					if(tR != -1 && tR != 12345 && tR != 54321){
						// Id 10 jumps the cursor to 7 and sends 0x40000, which together meet the
						// confirm test below. Id 11 sends 0x8000, which moves the cursor back. A
						// digit is stored at the cursor and 0x10000 moves the cursor forward.
						if(tR == 10){
							GameCanvas.dateDigits[11] = 7;

							GameCanvas.setKeys(262144);

						} else if(tR == 11){

							GameCanvas.setKeys(32768);

						} else {

							int dA = 1 << (9 - tR);

							if((dA & digitMask) == dA){

								GameCanvas.dateDigits[3 + tD] = tR;
								GameCanvas.setKeys(65536);

							}

						}
						GameCanvas.pressed = false;
					}

					// The year is read as four decimal digits; for example, 2,0,0,0 gives 2000.
					int YeR = 1000 * GameCanvas.dateDigits[7] + 100 * GameCanvas.dateDigits[8] + 10 * GameCanvas.dateDigits[9]
							+ GameCanvas.dateDigits[10];

					int Mo_Y = 10 * GameCanvas.dateDigits[3] + GameCanvas.dateDigits[4];

					int dY = 10 * GameCanvas.dateDigits[5] + GameCanvas.dateDigits[6];

					boolean hQV = dateValid;

					// Month is evaluated only when nonzero because of the && chain, so month - 1
					// never goes below 0 here.
					dateValid = dY != 0 && Mo_Y != 0 && YeR != 0;

					// A date is valid only when the day fits daysInMonth for its month and the
					// year is 1901 or later.
					if(dateValid && (dY > daysInMonth[Mo_Y - 1] || YeR < 1901)){

						dateValid = false;

					}

					if(dateValid != hQV){

						drawInfoBox(true, dateValid);

						drawInfoBox(false, dateValid);

					}

					// Confirm saves only the two two-digit fields and only when the date is valid;
					// hasInput runs in either resume mode.
					if(GameCanvas.softKeyPressed == 2 || (GameCanvas.dateDigits[11] == 7 && (GameCanvas.pressedKeys & 0x40000) != 0)){

						if(dateValid){

							GameCanvas.setSaveField(34, Mo_Y);
							GameCanvas.setSaveField(35, dY);

							if(returnState >= 0){
								GameCanvas.pendingFlag = 2;
								drawInfoBox(true, dateValid);
							}

							GameCanvas.advanceState();

						}

					} else if(GameCanvas.softKeyPressed == 1){

						// Back ends the wizard only when the resume step is greater than 0;
						// otherwise it returns to step 2.
						if(returnState > 0){

							GameCanvas.pendingFlag = 2;
							GameCanvas.advanceState();

						} else {

							GameCanvas.nextStep = 2;

						}

						drawInfoBox(true, dateValid);

					}

					// Held keys (repeatKeys) only affect up and down digit changes; cursor moves
					// and numpad entry need a fresh press.
					if((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {

						if((GameCanvas.pressedKeys & 0x4000) != 0
							|| (GameCanvas.repeatKeys & 0x4000) != 0
							|| (GameCanvas.pressedKeys & 0x20000) != 0
							|| (GameCanvas.repeatKeys & 0x20000) != 0) {

							int pos = 0;

							if((GameCanvas.pressedKeys & 0x4000) != 0 || (GameCanvas.repeatKeys & 0x4000) != 0){
								pos = 1;
							} else {
								pos = -1;
							}

							int pDP = GameCanvas.dateDigits[11];

							// For a nonzero language, cursor positions 0 and 1 edit digits [5] and
							// [6] and positions 2 and 3 edit [3] and [4], which matches the
							// swapped order painted below.
							if(GameCanvas.language != 0){

								if (pDP <= 1) {
									pDP = pDP + 2;

								} else if (pDP <= 3) {
									pDP = pDP - 2;

								}
							}

							// Adding 10 keeps the sum positive before the modulo, so 9 + 1 wraps
							// to 0 and 0 - 1 wraps to 9.
							GameCanvas.dateDigits[pDP + 3] = (10 + GameCanvas.dateDigits[pDP + 3] + pos) % 10;

							GameCanvas.clampDate(pDP);

						} else if ((GameCanvas.pressedKeys & 0x8000) != 0){

							// The cursor is clamped to 0..7.
							GameCanvas.dateDigits[11]--;

							if(GameCanvas.dateDigits[11] < 0){
								GameCanvas.dateDigits[11] = 0;
							}

						} else if ((GameCanvas.pressedKeys & 0x10000) != 0 || (GameCanvas.pressedKeys & 0x40000) != 0){

							GameCanvas.dateDigits[11]++;

							if(GameCanvas.dateDigits[11] > 7){
								GameCanvas.dateDigits[11] = 7;
							}

						} else if((GameCanvas.pressedKeys & (0b1111111111)) != 0){ // Numpad

							// A numpad digit replaces the digit under the cursor (with the same
							// language swap), clampDate runs, and the cursor moves forward.
							int yD = GameCanvas.dateDigits[11];

							if(GameCanvas.language != 0){

								if (yD <= 1) {
									yD = yD + 2;

								} else if (yD <= 3) {
									yD = yD - 2;

								}
							}

							GameCanvas.setEnteredNumber(GameCanvas.dateDigits[yD + 3]);

							GameCanvas.dateDigits[yD + 3] = GameCanvas.readDigit(9);

							GameCanvas.clampDate(yD);

							GameCanvas.dateDigits[11]++;

							if(GameCanvas.dateDigits[11] > 7){
								GameCanvas.dateDigits[11] = 7;
							}

						}

					}

					break;

				default:

					break;

			}


		}

		if(eventId == 2){
			//Event Paint

			GameCanvas.drawTopBar(0);

			// The background is clipped to below the top bar, then the clip is restored to the
			// full 240x432 screen.
			GameCanvas.graphics.setClip(0, 25, 240, 407);

			GameCanvas.spriteSlots[0].draw(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);

			GameCanvas.graphics.setClip(0, 0, 240, 432);

			switch(GameCanvas.gameStage){

				case 0:
				case 1:

					GameCanvas.group1Sprites[0].setStyle( 6 );
					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[0], 120, 36, 17);

					GameCanvas.graphics.setClip(75, 49, 90, 13);
					GameCanvas.graphics.setColor(3165023);
					GameCanvas.graphics.drawRect(75, 49, 89, 12);
					GameCanvas.graphics.setColor(10470638);
					GameCanvas.graphics.fillRect(76, 50, 88, 11);

					// Blinks between pendingText and inputText on blinkCounter parity; the width
					// is taken from pendingText, so both are centred the same way.
					String pollTouchText = GameCanvas.multiTapTimer % 2 == 0 ? GameCanvas.pendingText : GameCanvas.inputText;

					// measure leaves the width in Layout.lastWidth.
					GameCanvas.group1Sprites[0].setText(GameCanvas.pendingText);
					int ATs = Layout.textWidth;

					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, pollTouchText, 120 - ATs / 2, 51, 20);

					GameCanvas.graphics.setClip(0, 0, 240, 432);

					GameCanvas.drawLetterPad(120, 80, 60, true, null, false, GameCanvas.lastTouchId, nameEntered);

					break;

				case 2:
				case 3:

					GameCanvas.drawClippedBanner(120, 134, 120, 0, GameCanvas.lastTouchId == 0);
					GameCanvas.drawClippedBanner(120, 216, 120, 0, GameCanvas.lastTouchId == 1);

					GameCanvas.group1Sprites[0].setStyle( 6 );
					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[0], 120, 154, 3);
					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[1], 120, 236, 3);

					break;

				case 4:
				case 5:

					GameCanvas.group1Sprites[0].setStyle( 6 );
					GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[0], 120, 36, 3);

					// Ten slots 15 pixels apart from x 45 to 180; slots 2 and 5 are dots and the
					// other eight are digit boxes j = 0..7.
					int x = 45;
					for (int i = 0, j = 0; i < 10; i++, x += 15) {
						if (i == 2 || i == 5) {

							GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, ".", x, 58, 17);

						} else {

							GameCanvas.graphics.setColor(10066346);
							GameCanvas.graphics.drawRect(x - 5, 57, 11, 10);

							// The box under the cursor is filled with the border grey; the others
							// are filled light.
							if(j == GameCanvas.dateDigits[11]){

								GameCanvas.graphics.setColor(10066346);

							} else {

								GameCanvas.graphics.setColor(16777164);
							}

							GameCanvas.graphics.fillRect(x - 5 + 1, 58, 10, 10 - 1);

							// For a nonzero language, boxes 0 and 1 show digits [5] and [6] and
							// boxes 2 and 3 show [3] and [4], matching the input swap.
							if(GameCanvas.language != 0){

								if (i <= 1) {

									GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[j + 3 + 2], x, 58, 17);

								} else if (i <= 4) {

									GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[j + 3 - 2], x, 58, 17);

								} else {

									GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[j + 3], x, 58, 17);

								}

								j++;

							} else {
								GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[3 + j++], x, 58, 17);
							}

							// j has already been incremented, so j - 1 is the box just drawn;
							// arrows are drawn above and below it.
							if(j - 1 == GameCanvas.dateDigits[11]){ //11 - Cursor Position

								GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[1], 5, x, 51, 0, -1, 8);
								GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[1], 4, x, 73, 0, 1, 8);

							}

						}
					}

					GameCanvas.drawDigitPad(120, 81, 60, true, digitMask, GameCanvas.lastTouchId, dateValid);

					break;

				default:

					break;

			}

			GameCanvas.drawSegmentScreen(GameCanvas.graphics, GameCanvas.tier, 90);

			GameCanvas.drawSoftKeys();

		}

		// Removes all three sets of touch areas, saves the game, and resets the resume step, the
		// name text and the date validity, so the next entry starts fresh at step 0.
		if(eventId == 3){
			//Event Leave

			drawInfoBox(true, true);

			drawOptionButtons(true);

			drawInfoBox(true, dateValid);

			GameCanvas.saveGame(true);

			returnState = -1;
			lastNameText = null;

			dateValid = false;
		}

	}
}

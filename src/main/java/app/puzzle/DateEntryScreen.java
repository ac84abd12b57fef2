/*
 * Static helpers that drive several screens through phase-numbered handlers. In each handler,
 * phase 0 prepares state, 1 polls and advances, 2 draws and 3 tears down. handleEvent reads the
 * next screen id from GameCanvas.peekInput and fills GameCanvas's sprite, object and
 * sound-priority tables for that screen. It keeps the tier in frameCount, so the group-two button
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
    * Set in phase 0 of handleEvent and read again in its phase 3 and in handleTick, so both see
    * the screen chosen at load time.
    */
   private static int screenId;
   /**
    * Tier the group-two tables were last scheduled for; compared with GameCanvas.tier so that a
    * tier change triggers a reload, and updated only in handleEvent phase 3.
    */
   public static int frameCount;
   /**
    * Read in pairs: tier t supplies indices 2t and 2t+1 as pendingCount and flagBits, so tier 2
    * reads 10653704 and 13221218.
    */
   private static int[] palette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
   /**
    * Tick counter cleared in handleTick phase 0 and advanced in its phase 1 to delay leaving the
    * screen.
    */
   private static int lastKey;
   private static int pageIndex;
   private static int rangeMax = 15;
   private static int[] bitValues = {2, 2, 8, 64, 512};
   private static int[] bitMasks = {0, 1, 3, 7, 15};
   private static int selectedIndex = 0;
   public static boolean isMuted;
   private static String[] textLines;
   private static int textIndex;
   /**
    * Built once at class load from the MIDlet-Version property plus "|"; the cast requires
    * MidletHolder.midlet to be set before this class is first used, and a missing property appends
    * the text null.
    */
   private static String versionTag = new StringBuffer().append(((MIDlet) MidletHolder.midlet).getAppProperty("MIDlet-Version"))
         .append("|").toString();
   private static int[] barColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199,
         16711935, 0};
   private static boolean textDirty;
   private static int menuIndex;
   private static int menuCount;
   private static int menuTop;
   private static int menuOffset;
   private static int screenMode;
   private static int dragOffset;
   private static int cursorIndex;
   private static int frame;
   private static int[] itemIds;
   private static String[] itemNames;
   private static int[] itemValues;
   private static String[] itemLabels;
   private static int itemCount;
   private static int itemTotal;
   private static StringBuffer textBuffer;
   private static String pendingText;
   private static int choice = -1;
   /**
    * February holds 29, so a lookup by month index accepts the leap day in any year.
    */
   public static final byte[] daysInMonth;
   private static int[] gridMasks;
   private static int cursorPos;
   private static boolean flashOn;
   private static boolean quitRequested;
   private static boolean exitRequested;
   private static boolean resetNeeded;
   public static boolean showBar;
   private static long startTime;
   private static int splashTicks;
   private static boolean splashReady;
   private static boolean pendingReset;
   private static int lastHighlight;
   private static boolean redrawNeeded;
   private static int dragStartX;
   private static int dragStartY;
   public static boolean debugMode;
   static int[] screenList;
   static int[] extraScreens;
   private static int baseX;
   private static int baseY;
   private static boolean expanded;
   private static int fadeStep;
   private static boolean flashing;
   private static boolean gameOver;
   private static boolean inputLocked;
   private static boolean illuminated;
   private static int[] modeScreens;
   private static int dragDeltaX;
   private static int dragDeltaY;
   private static boolean hasReward;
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
   private static int blinkTimer;
   private static int pendingSlot;
   private static int cheatProgress;
   private static boolean cheatActive;
   private static boolean endScreenShown;
   private static int cheatTimer;
   private static int flashPhase;
   private static boolean confirmShown;
   private static int animFrame;
   private static int frameTicks;
   private static int frameCounter;
   private static int barUnit;
   static boolean altPalette;
   private static boolean paused;
   private static int lastInput;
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
      gridMasks = new int[]{768, 1023, 960, 1023, 896, 1023, 1023, 1023};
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
      modeScreens = new int[]{15, 0, 16, 0, 18, 0, 17, 0, 19, 0};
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
   public static void handleEvent(int phase) {
      if (phase == 0) {
         // screenId is assigned in the first operand, so it is always updated even when the whole
         // test fails. Group-two assets are rescheduled only for screen 6, screens 8 to 12, or a
         // tier other than frameCount.
         if ((screenId = GameCanvas.peekInput()) == 6 || frameCount != GameCanvas.tier || screenId >= 8 && screenId <= 12) {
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
                  -1,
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
               GameCanvas.spriteCount = 2;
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
         GameCanvas.hasInput();
      }

      if (phase == 2) {
         // Both soft keys get -5 while the loading screen is shown.
         GameCanvas.setSoftKeys(-5, -5);
         GameCanvas.drawLoadingScreen(GameCanvas.graphics);
      }

      if (phase == 3) {
         // Repeats the phase-0 test without the assignment, so frameCount takes the new tier
         // exactly when phase 0 rescheduled the group-two assets; later loads then see matching
         // tiers.
         if (screenId == 6 || frameCount != GameCanvas.tier || screenId >= 8 && screenId <= 12) {
            frameCount = GameCanvas.tier;
         }

         TextStyle.resetAll();
      }
   }

   /**
    * Phase 0 resets the canvas and, for screen 6 or a new tier, drops the group-two sprites so
    * createButtons must rebuild them. Phase 1 moves on after a short delay.
    */
   public static void handleTick(int phase) {
      if (phase == 0) {
         GameCanvas.reset();
         if (screenId == 6 || frameCount != GameCanvas.tier) {
            // The null test sits in the loop condition, so a missing sprite array skips the loop
            // instead of failing.
            for (int index = 0; GameCanvas.group2Sprites != null && index < GameCanvas.group2Sprites.length; index++) {
               if (GameCanvas.group2Sprites[index] != null) {
                  // Each sprite's image data is cleared before the array is dropped, so the image
                  // reference goes even if the TextStyle itself is still held elsewhere.
                  GameCanvas.group2Sprites[index].imageData = null;
               }
            }

            GameCanvas.group2Sprites = null;
            GameCanvas.group2Types = null;
         }

         TextStyle.resetAll();
         lastKey = 0;
      }

      if (phase == 1) {
         // Post-increment means calls see 0, 1, 2 and so on; the sixth call, which sees 5, and
         // every later one call hasInput.
         if (lastKey++ >= 5) {
            GameCanvas.hasInput();
         }
      }
   }

   /**
    * Only phase 0 does anything: it stores 213, 214 and 215, then queues screens 55 and 5 in that
    * order before calling hasInput.
    */
   public static void setupSlots(int phase) {
      if (phase == 0) {
         dragOffset = 213;
         cursorIndex = 214;
         frame = 215;
         GameCanvas.pushInput(55, true);
         GameCanvas.pushInput(5, true);
         GameCanvas.hasInput();
      }
   }

   /**
    * Phase 0 allocates the one-slot dateDigits array that drawButtons later writes and sets a
    * full-screen clip. In phase 1 startTime is set to 4001 just before the > 4000 test, so the
    * first phase-1 call always queues screen 2.
    */
   public static void setupCanvas(int phase) {
      if (phase == 0) {
         GameCanvas.dateDigits = new int[1];
         System.currentTimeMillis();
         GameCanvas.graphics.setClip(0, 0, 240, 432);
      }

      if (phase == 1) {
         startTime = 4001L;
         if (startTime > 4000L) {
            GameCanvas.pushInput(2, true);
            GameCanvas.hasInput();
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
   public static void handleSplash(int phase) {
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
         if ((touchId = GameCanvas.pollTouch()) != -1) {
            GameCanvas.lastTouchId = touchId;
            GameCanvas.simulateKey(262176);
         } else {
            GameCanvas.lastTouchId = -1;
            GameCanvas.pressed = false;
         }

         // any key except 0x1000 leaves the splash once it has been shown long enough
         if (splashReady && (GameCanvas.keyPressed | GameCanvas.keyHeld) != 0 && (GameCanvas.keyPressed & 0x1000) == 0) {
            // Sounds are stopped before screen 6 is queued, so splash audio does not carry into
            // the next screen.
            GameCanvas.stopSounds();
            GameCanvas.pushInput(6, true);
            GameCanvas.hasInput();
         }
      }

      if (phase == 2) {
         GameCanvas.graphics.setClip(0, 0, 240, 432);
         // The background is drawn at (120, 216), the midpoint of the 240 by 432 screen.
         GameCanvas.backgrounds[0].draw(GameCanvas.graphics, 2, 120, 216, 0, 0, 0);
         // splashReady is set in the draw phase, before the counter rises. splashTicks is 6 after
         // six draws, so the seventh draw sets the flag and key input is honoured only from then
         // on.
         if (splashTicks > 5) {
            splashReady = true;
         }

         // The label's palette is set to 6 on every frame before it is drawn.
         GameCanvas.labelStyles[0].setPalette(6);
         GameCanvas.drawStyled(GameCanvas.labelStyles[0], 120, 223, 17);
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
         // setupCanvas phase 0 does.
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
    * is reused if present, and handleTick nulls it on a tier change so it is made again here. Only
    * the first style takes the tier as its palette; the other two get option 1 set.
    */
   private static void createButtons() {
      if (GameCanvas.tier != lastHighlight) {
         if (GameCanvas.group2Sprites == null) {
            GameCanvas.group2Sprites = new TextStyle[3];
         }

         GameCanvas.group2Sprites[0] = new TextStyle(GameCanvas.loadResource(23, true), 0);
         GameCanvas.group2Sprites[0].setPalette(GameCanvas.tier);
         GameCanvas.group2Sprites[1] = new TextStyle(GameCanvas.loadResource(24, true), 0);
         GameCanvas.group2Sprites[2] = new TextStyle(GameCanvas.loadResource(25, true), 0);
         GameCanvas.group2Sprites[1].setOption(1, true);
         GameCanvas.group2Sprites[2].setOption(1, true);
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
}

/*
 * Runs the stage-selection screen and the per-frame actor bookkeeping, all in static state shared
 * across the class. updateMenuState loads sprites and builds the screen's actors one menuState
 * step per call, and its last step hands control to updateSubState, which starts at subScreen 1.
 * updateSubState then reads keyState2 to move between stages, animate the walker, boss and door or
 * enemy, and leave for a level or the main menu. drawHud, drawLeadActor and drawBoss render that
 * screen from the same mapIndex and checksumTable row. Actors live in objects (kept sorted by
 * facing), mActorSet5 and the flat mAllActors registry; refreshActors updates them while queuing
 * any insertions until its passes end, and serializeActors packs them in the same order.
 */
package game;
import SellaNia.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements TextRenderer, Runnable
{
   private static byte[] emptyBytes = new byte[0];
   static int centerX = 120;
   static int actionCode;
   private static int lastAction;
   static Sprite[] sprites;
   static Sprite font;
   static boolean initialized;
   private static String appName = "Chuk";
   private static int tickCount;
   private static boolean suspended = false;
   private static int pendingKey = -1;
   private static long lastTick = -1L;
   private static boolean isPlaying = false;
   private static boolean repaintPending;
   private static Image bufferImage;
   private static Graphics g2;
   private static Image buffer;
   private static Graphics bufferG;
   private static int menuState;
   private static int[] mainMenuItems = {68, 3, 4, 5, 22, 6, 7, 68, 61};
   private static int[] gameMenuItems = {68, 3, 37, 22, 7, 60, 61};
   private static short[] textTable;
   static boolean[] optionFlags;
   private static short[] chunkTable;
   static Actor player;
   static long elapsedTime;
   private static int bannerTimer;
   static int bannerStep;
   static int selectedSlot;
   private static int bonusFlag;
   private static Actor playerActor;
   private static Actor camera;
   static int scrollX3;
   static int cameraOffsetX;
   static final int[] stageTypes;
   private static int levelId;
   private static int bannerWidth;
   private static boolean fromMainMenu;
   private static int mapIndex;
   /**
    * One row per stage, indexed by mapIndex; the code reads column 0 (name chunk), 2 (sequence
    * base), 3 (matched against bonusFlag), 10 (price shown with "$"), 11 to 14 (enemy sequences,
    * 11 may be -1), 15 (start x) and 16 (availability rule).
    */
   private static int[][] checksumTable;
   private static int stageCount;
   /**
    * Per-stage value indexed like checksumTable: 0 draws chunk 397, 1 shows the price and allows
    * entry, any other value draws chunk 398.
    */
   static byte[] levelStates;
   private static int timer;
   private static int subScreen;
   private static Actor leadActor;
   private static Actor doorActor;
   private static Actor enemySprite;
   private static Actor bossActor;
   private static int spawnX;
   private static int spawnY;
   static Actor[] gateLinks;
   static Actor[] effectActors;
   /**
    * Holds objectCount actors sorted so facing never decreases; capacity is 450 as enforced by
    * insertActor.
    */
   static Actor[] objects;
   static int objectCount;
   /**
    * Holds cursorX extra actors, at most 256; they are registered in mAllActors but never sorted
    * into objects.
    */
   static Actor[] mActorSet5;
   static int cursorX;
   private static int bonusCount;
   /**
    * Queue of actors inserted while deferring is set, at most 112, with bonusCount entries in use.
    */
   private static Actor[] enemyWaves;
   private static int pooledCount;
   static Actor[] pooledActors;
   /**
    * Flat registry of 706 slots; insertions take the first null slot and removals null the
    * matching slot, so indexes are not dense.
    */
   static Actor[] mAllActors;
   /**
    * True only inside refreshActors, so actor updates that insert new actors cannot shift objects
    * while it is being iterated.
    */
   private static boolean deferring;
   /**
    * Reset to the identity order 0..objectCount-1 each time objects changes length.
    */
   private static int[] drawOrder;
   static int doorCount;
   static Actor[] animatedObjects;
   private static short[] layerData;
   private static short[] layerFlags;
   private static byte[] savedActors;
   private static byte savedSlot;
   private static int[] keyCodeTable;
   private static int[] keyMaskTable;
   static int keyState2;
   static int heldKeys;
   static int releasedKeys;
   private static int bestScore;

   private static void releaseLayerData() {
      layerFlags = null;
      layerData = null;
   }

   /**
    * Saves the selected slot and packs every actor into savedActors, objects first and then
    * mActorSet5; both passes must visit actors in the same order and each serialize call must
    * return the byte count it wrote.
    */
   static void serializeActors() {
      savedSlot = (byte) selectedSlot;
      // first pass only measures the size of every actor record
      int size = 0;
      // Every single record must fit in these 256 bytes, since each measuring call writes at
      // offset 0.
      byte[] scratch = new byte[256];
      for (int i = 0; i < objectCount; i++) {
         size += objects[i].serialize(scratch, 0);
      }
      for (int i = 0; i < cursorX; i++) {
         size += mActorSet5[i].serialize(scratch, 0);
      }
      // The exact total is allocated, so the second pass ends with offset equal to size.
      byte[] data = new byte[size];
      int offset = 0;
      for (int i = 0; i < objectCount; i++) {
         offset += objects[i].serialize(data, offset);
      }
      for (int i = 0; i < cursorX; i++) {
         offset += mActorSet5[i].serialize(data, offset);
      }
      savedActors = data;
      // Called only after savedActors holds the complete buffer.
      storeSnapshot();
   }

   /**
    * Records which text chunk the banner shows and clears bannerTimer, bannerStep and both action
    * codes so the banner starts from a known state.
    */
   static void startBanner(int textId) {
      levelId = textId;
      setScreen(4);
      bannerTimer = -1;
      setScreen(333);
      bannerStep = 0;
      lastAction = -1;
      actionCode = -1;
   }

   private static void drawLevelBanner() {
      byte[] str = getChunk(levelId);
      short[] size = font.measure(str, 170);
      // Width is the measured count clamped to at least 2, times 16, minus 4; a measure of 3 gives
      // 3*16-4 = 44 and a measure of 1 is treated as 2, giving 28.
      bannerWidth = ((size[0] < 2 ? 2 : size[0]) << 4) - 4;
      font.drawBytes(str, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
      if (levelId == 72) {
         font.setPaletteIndex(1);
         // The extra line's y depends on bannerWidth; with 44 it is (320-44)/2 - 16 = 122.
         font.drawBytes(getChunk(71), 120, (320 - bannerWidth) / 2 - 2 * 8, Graphics.HCENTER | Graphics.VCENTER);
      }
   }

   /**
    * Advances the stage screen by one frame according to subScreen; 0 is the interactive state, 1
    * and 2 play the boss intro in sequence, 3 waits on a stage entry, and 4 shows the lead actor
    * with its details.
    */
   private static void updateSubState() {
      switch (subScreen) {
         case 0: // main area screen
            // Both last-frame checks are taken before advanceFrame, so they report the frame that
            // was just shown, not the next one.
            boolean animEndAnim = leadActor.isAtLastFrame();
            boolean dinoAnimEnd = enemySprite.isAtLastFrame();

            leadActor.advanceFrame();
            bossActor.advanceFrame();
            
            // Stages 0 and 5 animate the door with sequence 0 or 1 respectively; every other stage
            // animates the enemy instead.
            if (mapIndex == 0 || mapIndex == 5) {
               if (mapIndex == 0) {
                  doorActor.setSequence(0);
               } else {
                  doorActor.setSequence(1);
               }
               doorActor.advanceFrame();
            } else {
               enemySprite.advanceFrame();
            }

            // A -1 in column 11 means the stage uses enemy sequence 0; otherwise columns
            // 11+2*direction (lead not in sequence 0 or 1) or 12+2*direction (lead in 0 or 1) are
            // used, so direction 1 picks 13 or 14.
            if (checksumTable[mapIndex][11] == -1) {
               enemySprite.setSequence(0);
            } else if (leadActor.animFrame2 != 0 && leadActor.animFrame2 != 1) {
               // The enemy switches only when its current animation has finished, which keeps it
               // from being cut mid-loop.
               if (dinoAnimEnd) {
                  if (enemySprite.animFrame2 != checksumTable[mapIndex][11 + (leadActor.direction << 1)]) {
                     enemySprite.setSequence(checksumTable[mapIndex][11 + (leadActor.direction << 1)]);
                  }
               }
            } else {
               if (dinoAnimEnd) {
                  enemySprite.setSequence(checksumTable[mapIndex][11 + (leadActor.direction << 1) + 1]);
               }
            }
            
            // The exit key drops every screen actor; from the main menu it also frees sprites 34,
            // 6 and 5 and reopens the menu on code 66, otherwise it goes to screen 10 and loads
            // the level.
            if ((keyState2 & 0x408000) != 0) {
               if (fromMainMenu) {
                  fromMainMenu = false;
                  loadMenu(mainMenuItems, indexOfCode(mainMenuItems, 66));
                  setScreen(2);
                  sprites[34] = null;
                  sprites[6] = null;
                  sprites[5] = null;
                  leadActor = null;
                  doorActor = null;
                  enemySprite = null;
                  bossActor = null;
                  return;
               }
               leadActor = null;
               doorActor = null;
               enemySprite = null;
               bossActor = null;
               setScreen(10);
               loadLevelData();
               return;
            }

            // Moves one stage back with wraparound; from 0 with stageCount 5 it lands on 4, then
            // keeps stepping back past stages isStageAvailable rejects, which relies on at least
            // one stage being available.
            if ((keyState2 & 0x1010) != 0) {
               actionCode = -1;
               playSound(13, 1);
               mapIndex--;
               if (mapIndex < 0) {
                  mapIndex = stageCount - 1;
               }

               while (!isStageAvailable(mapIndex)) {
                  mapIndex--;
                  if (mapIndex < 0) {
                     mapIndex = stageCount - 1;
                  }
               }

               leadActor.direction = 1;
               // Positions are fixed-point with 8 fractional bits, so the column-15 pixel x is
               // shifted left by 8.
               leadActor.posX = checksumTable[mapIndex][15] << 8;
               leadActor.setSequence(checksumTable[mapIndex][2] + leadActor.direction);
            } else if ((keyState2 & 0x2040) != 0) {
               actionCode = -1;
               playSound(13, 1);
               mapIndex++;
               if (mapIndex > stageCount - 1) {
                  mapIndex = 0;
               }

               while (!isStageAvailable(mapIndex)) {
                  mapIndex++;
                  if (mapIndex > stageCount - 1) {
                     mapIndex = 0;
                  }
               }

               leadActor.direction = 1;
               leadActor.posX = checksumTable[mapIndex][15] << 8;
               leadActor.setSequence(checksumTable[mapIndex][2] + leadActor.direction);
            }

            // Entering is only possible on stages whose levelStates value is 1.
            if (((keyState2 & 0x4020) != 0)
                  && (levelStates[mapIndex] == 1)) {
               subScreen = 3;
            }

            // When a non-idle sequence ends, the lead turns around, is placed at x 165 facing 0
            // (unless column 15 is 120) or at column 15 facing 1, and idles for 20 frames.
            if (animEndAnim) {
               if (leadActor.animFrame2 != 0 && leadActor.animFrame2 != 1) {
                  timer = 20;
                  leadActor.direction = 1 - leadActor.direction;

                  if (leadActor.direction == 0) {
                     if (checksumTable[mapIndex][15] != 120) {
                        leadActor.posX = 165 << 8;
                     }
                  } else {
                     leadActor.posX = checksumTable[mapIndex][15] << 8;
                  }

                  leadActor.setSequence(0 + leadActor.direction);
               }
            }

            if (timer >= 0) {
               timer--;
            }

            // Once the idle countdown passes below zero the walking sequence, column 2 plus
            // direction, is set again on every frame.
            if (timer < 0) {
               leadActor.setSequence(checksumTable[mapIndex][2] + leadActor.direction);
            }

            break;
         case 1:
            bossActor.advanceFrame();

            if (bossActor.isAtLastFrame()) {
               // Clears the flag set on the boss when it was created in menuState 6, then starts
               // sequence 2 from x 40.
               bossActor.flags &= ~0x20000;
               bossActor.setSequence(2);
               bossActor.posX = 40 << 8;
               subScreen = 2;
            }
            break;
         case 2:
            bossActor.advanceFrame();

            if (bossActor.isAtLastFrame()) {
               bossActor.setSequence(0);
               subScreen = 0;
            }
            break;
         case 3:
            // Stays in this state while the stage is owned and affordable (bestScore at least the
            // column-10 price) or while no key in the mask is down; otherwise it falls back to 0.
            if ((levelStates[mapIndex] == 1 && bestScore >= checksumTable[mapIndex][10])
                  || ((keyState2 & 0x408000) == 0)) {
               break;
            }
            subScreen = 0;
            break;
         case 4: // level details screen
            animEndAnim = leadActor.isAtLastFrame();
            leadActor.advanceFrame();

            if (animEndAnim) {
               timer = 20;
               leadActor.setSequence(0 + leadActor.direction);
            }

            if (timer >= 0) {
               timer--;
            }

            if (timer < 0) {
               leadActor.setSequence(checksumTable[mapIndex][2] + leadActor.direction);
            }
            
            // Bit 1 returns to the interactive state; the entry keys go to state 3 under the same
            // levelStates rule as state 0.
            if ((keyState2 & 1) != 0) {
               subScreen = 0;
            } else if (((keyState2 & 0x4020) != 0)
                  && (levelStates[mapIndex] == 1)) {
               subScreen = 3;
            }
            break;
      }
   }

   /**
    * Performs one loading or setup step for the stage screen, chosen by menuState, so the work is
    * spread over several frames.
    */
   private static void updateMenuState() {
      switch (menuState) {
         case 0:
            // unload the menu sprites except the ones kept for the stage screen
            for (int i = 0; i < 39; i++) {
               // Slots 5 to 11 survive; slots 5, 6 and 7 to 11 are reused by the stage screen for
               // the walker, marker and HUD.
               if ((i >= 7 && i < 12) || i == 5 || i == 6) {
                  continue;
               }
               sprites[i] = null;
            }
            sprites[45] = null;

            camera.posX = 0;
            camera.posY = 0;
            scrollX3 = 0;
            cameraOffsetX = 0;
            break;
         case 1: // load doors
            // Each sprite is loaded only when its slot is null, so returning to this screen
            // without freeing them skips the resource read.
            if (sprites[34] == null) {
               loadResources("/d8", false);
               sprites[34] = new Sprite();
               sprites[34].loadFrames(readChunk(0), 0);
               sprites[34].setBounds(0, 0, -1, -1);
               sprites[34].init();
               clearResourceState();
            }
            break;
         case 2: // load the free roam player sprite
            // Stage type 2 uses sprite 6; every other type uses sprite 5 with chunks 7 and 8 added
            // as frame data 0 and 1, frame 0 for type 1 and frame 1 otherwise.
            if (stageTypes[selectedSlot] == 2) {
               if (sprites[6] == null) {
                  loadResources("/d3", true);
                  sprites[6] = new Sprite();
                  sprites[6].loadFrames(readChunk(6), 0);
                  sprites[6].setBounds(0, 0, -1, -1);
                  sprites[6].init();
                  clearResourceState();
               }
               sprites[6].setFrame(0);
            } else {
               if (sprites[5] == null) {
                  loadResources("/d3", true);
                  sprites[5] = new Sprite();
                  sprites[5].loadFrames(readChunk(5), 0);
                  sprites[5].setBounds(0, 0, -1, -1);
                  sprites[5].init();
                  
                  // Both chunks are read before clearResourceState, which runs only after the
                  // frame data is installed.
                  byte[][] chunks = new byte[2][];
                  for (int i = 0; i < chunks.length; i++) {
                     chunks[i] = readChunk(i + 7);
                  }
                  
                  for (int i = 0; i < chunks.length; i++) {
                     sprites[5].setFrameData(i, chunks[i]);
                  }
                  
                  clearResourceState();
               }
               if (stageTypes[selectedSlot] == 1) {
                  sprites[5].setFrame(0);
               } else {
                  sprites[5].setFrame(1);
               }
            }
            break;
         case 3: // create the free roam player
            // The sprite index passed here must match the slot filled in step 2, since
            // drawLeadActor picks sprite 6 or 5 by the same stage type.
            if (stageTypes[selectedSlot] == 2) {
               leadActor = new Actor((byte) 1,
                     new int[]{1},
                     6, spawnX, spawnY, -1);
            } else {
               leadActor = new Actor((byte) 1,
                     new int[]{1},
                     5, spawnX, spawnY, -1);
            }

            leadActor.direction = 1;
            leadActor.posX = checksumTable[mapIndex][15] << 8;
            leadActor.setSequence(0 + leadActor.direction);
            break;
         case 4:
            break;
         case 6:
            doorActor = new Actor((byte) 1,
                  new int[]{0},
                  8, 67, 265, -1);
            enemySprite = new Actor((byte) 1,
                  new int[]{0},
                  10, 85, 120, -1);
            bossActor = new Actor((byte) 1,
                  new int[]{1},
                  34, 0, 220, -1);
            // This flag stays set until the boss intro in subScreen 1 finishes.
            bossActor.flags |= 0x20000;
            break;
         case 7:
            break;
         case 8: // wait for a key, then open the stage screen
            // With no key down the state is moved back to 7, which does nothing, and the stage
            // screen opens only on a call that sees keyState2 nonzero.
            if (keyState2 == 0) {
               menuState--;
               return;
            }
            setScreen(13);
            mapIndex = 0;
            // Starts on the row whose column 3 equals bonusFlag, unless coming from the main menu;
            // with 5 rows and no match the loop leaves mapIndex at 5, which the next check resets
            // to 0.
            if (bonusFlag != -1 && !fromMainMenu) {
               for (int i = 0; i < checksumTable.length; i++) {
                  if (checksumTable[i][3] == bonusFlag) {
                     break;
                  }
                  mapIndex++;
               }
            }
            if (mapIndex == checksumTable.length) {
               mapIndex = 0;
            }
            subScreen = 1;
            timer = 20;
            stageCount = checksumTable.length;
            break;
      }
   }
   
   /**
    * Draws the stage name, its status line and the best score; the side arrows appear only when
    * isInLevel is true.
    */
   private static void drawHud(boolean isInLevel) {
      sprites[8].drawLayer(16, 120, 308, 0);
      font.setPaletteIndex(0);
      font.drawText(getChunk(checksumTable[mapIndex][0]), 120, 232,
            Graphics.HCENTER);

      if (isInLevel) {
         // arrows on both sides of the stage name
         g2.setColor(0x000000);
         // The expression is (2*menuState)%3, so the arrows shift between 0, 2 and 1 pixels;
         // menuState 1 puts the left tip at 43 and the right at 197.
         int x = 45 - 2 * menuState % 3, y = 250;
         g2.fillTriangle(x, y, x + 7, y - 5, x + 7, y + 5);
         g2.setColor(0x000000);
         x = 195 + 2 * menuState % 3;
         g2.fillTriangle(x, y, x - 7, y - 5, x - 7, y + 5);
      }

      String buf = "$" + formatNumber(checksumTable[mapIndex][10]);
      String buffer = "$" + formatNumber(bestScore);

      if (levelStates[mapIndex] == 0) {
         font.drawText(getChunk(397), 120, 250, Graphics.HCENTER);
      } else if (levelStates[mapIndex] == 1) {
         // stage cost
         font.drawString(buf, 120, 250, Graphics.HCENTER);
      } else {
         font.drawText(getChunk(398), 120, 250, Graphics.HCENTER);
      }
      
      font.setPaletteIndex(0);
      font.drawString(buffer, 40, 53, Graphics.HCENTER);
   }

   /**
    * Converts the lead actor's fixed-point position to screen pixels, draws it, then plays sounds
    * tied to particular animFrame2 and height pairs.
    */
   private static void drawLeadActor(Graphics g2) {
      // Addition binds tighter than the shift, so the sum is formed first; posX 120<<8 with camera
      // and origin 0 gives pixel 120.
      int dirX = leadActor.posX + camera.posX - leadActor.originX >> 8;
      int dirY = (leadActor.posY + camera.posY - leadActor.originY >> 8) + cameraOffsetX;
      
      // The details screen draws the lead 115 pixels higher and 34 to the right.
      if (subScreen == 4) {
         dirY -= 115;
         dirX += 34;
      }
      
      if (stageTypes[selectedSlot] == 2) { 
         sprites[6].drawFrame(g2, leadActor.animFrame2, leadActor.height, dirX, dirY, leadActor.flags & ~0x10000);
      } else {
         sprites[5].drawFrame(g2, leadActor.animFrame2, leadActor.height, dirX, dirY, leadActor.flags & ~0x10000);
      }

      if ((leadActor.animFrame2 == 41 + leadActor.direction && leadActor.height == 0)
            || (leadActor.animFrame2 == 63 + leadActor.direction && leadActor.height == 0)
            || (leadActor.animFrame2 == 31 + leadActor.direction && leadActor.height == 0)
            || (leadActor.animFrame2 == 19 + leadActor.direction && leadActor.height == 0)
            || (leadActor.animFrame2 == 53 + leadActor.direction && leadActor.height == 0)
            || (leadActor.animFrame2 == 55 + leadActor.direction && leadActor.height == 0)
            || (leadActor.animFrame2 == 65 + leadActor.direction && leadActor.height == 4)
            || (leadActor.animFrame2 == 201 + leadActor.direction && leadActor.height == 1)) {
         // These sounds play only while bodyRadius differs from height.
         if (leadActor.bodyRadius != leadActor.height) {
            playSound(13, 1);
         }
      }

      if ((leadActor.animFrame2 == 171 + leadActor.direction && leadActor.height == 1)
            && (leadActor.bodyRadius != leadActor.height)) {
         playSound(8, 1);
      }

      if (leadActor.animFrame2 == 65 + leadActor.direction && leadActor.height == 7) {
         stopSound(13);
         playSound(4, 1);
      }

      // Because && binds tighter than ||, this is three alternatives: sequences 57 or 59 on
      // non-type-2 stages, sequence 59 at height 0 on type 2, or sequence 61 at height 1 with
      // bodyRadius differing on non-type-2 stages.
      if (((leadActor.animFrame2 == 57 + leadActor.direction && leadActor.height == 1)
            || (leadActor.animFrame2 == 59 + leadActor.direction && leadActor.height == 6))
            && stageTypes[selectedSlot] != 2
            || (leadActor.animFrame2 == 59 + leadActor.direction && leadActor.height == 0)
            && stageTypes[selectedSlot] == 2
            || (leadActor.animFrame2 == 61 + leadActor.direction && leadActor.height == 1)
            && (leadActor.bodyRadius != leadActor.height)
            && stageTypes[selectedSlot] != 2) {
         playSound(4, 1);
      }

      if (leadActor.animFrame2 == 57 + leadActor.direction && leadActor.height == 0
            && (leadActor.bodyRadius != leadActor.height)
            && stageTypes[selectedSlot] == 2) {
         playSound(6, 1);
      }

      drawMarker(g2, dirX, dirY + 1);
   }

   private static void drawBoss(Graphics g2) {
      int dirX = bossActor.posX + camera.posX - bossActor.originX >> 8;
      int dirY = (bossActor.posY + camera.posY - bossActor.originY >> 8) + cameraOffsetX;

      sprites[34].drawFrame(g2, bossActor.animFrame2, bossActor.height, dirX, dirY, bossActor.flags & ~0x10000);

      // The marker uses the boss's raw position shifted to pixels, without camera or origin, 20
      // pixels above it.
      drawMarker(g2, bossActor.posX >> 8, (bossActor.posY >> 8) - 20);
   }

   private static void drawMarker(Graphics g2, int x, int y) {
      sprites[7].setPaletteIndex(stageTypes[selectedSlot]);
      sprites[7].setPaletteIndex(2);
      
      sprites[7].drawFrameAt(g2, 0, x, y, 0);
   }

   /**
    * Column 16 decides: 2 is always available, 0 only for stage type 2, 1 only for other types,
    * and any other value is always available.
    */
   private static boolean isStageAvailable(int itemN) {
      if (checksumTable[itemN][16] == 2) {
         return true;
      } else if (checksumTable[itemN][16] == 0 && stageTypes[selectedSlot] != 2) {
         return false;
      } else if (checksumTable[itemN][16] == 1 && stageTypes[selectedSlot] == 2) {
         return false;
      }
      return true;
   }

   /**
    * Linear scan of all 706 registry slots for the actor whose coins equals the id; returns -1
    * when none matches.
    */
   static int findActorIndex(int collisionId) {
      for (int i = 0; i < 706; i++) {
         if (mAllActors[i] != null) {
            if (mAllActors[i].coins == collisionId) {
               return i;
            }
         }
      }
      return -1;
   }
   
   static int findPooledIndex(int collisionId) {
      for (int i = 0; i < pooledCount; i++) {
         if (pooledActors[i] != null) {
            if (pooledActors[i].coins == collisionId) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Scans the whole effectActors array, including slots past any count, skipping nulls.
    */
   static int findParticleIndex(int collisionId) {
      for (int i = 0; i < effectActors.length; i++) {
         if (effectActors[i] != null) {
            if (effectActors[i].coins == collisionId) {
               return i;
            }
         }
      }
      return -1;
   }

   static void addActor(Actor actor) {
      insertActor(actor, (byte) 6);
   }

   // keeps objects sorted by layer; while updating, new actors are queued instead
   static void insertActor(Actor actor, byte layer) {
      actor.facing = layer;
      if (deferring) {
         // A full queue or full objects array drops the actor without any signal to the caller.
         if (bonusCount == 112) {
            return;
         }
         enemyWaves[bonusCount++] = actor;
         return;
      }
      if (objectCount == 450) {
         return;
      }
      // If all 706 registry slots are taken the actor is still sorted into objects but is not
      // registered.
      for (int i = 0; i < 706; i++) {
         if (mAllActors[i] == null) {
            mAllActors[i] = actor;
            break;
         }
      }
      int index = objectCount;
      for (; index > 0 && objects[index - 1].facing > layer; --index) {
      }
      for (int i = objectCount; i > index; --i) {
         objects[i] = objects[i - 1];
      }
      objects[index] = actor;
      objectCount++;
      for (int i = 0; i < objectCount; i++) {
         drawOrder[i] = i;
      }
   }
   
   private static void addExtraActor(Actor actor) {
      if (cursorX == 256) {
         return;
      }
      for (int i = 0; i < 706; i++) {
         if (mAllActors[i] == null) {
            mAllActors[i] = actor;
            break;
         }
      }
      mActorSet5[cursorX] = actor;
      cursorX++;
   }

   /**
    * Reuses the first slot that is null or holds an actor in state 0; when every slot is live the
    * actor is not stored.
    */
   static void addToPool(Actor actor, Actor[] pool) {
      for (int i = 0; i < pool.length; i++) {
         if (pool[i] == null || pool[i].state == 0) {
            pool[i] = actor;
            return;
         }
      }
   }

   /**
    * Unlike the other finders, entries in state 0 are ignored here.
    */
   static int indexOfId(int collisionId, Actor[] pool) {
      for (int i = 0; i < pool.length; i++) {
         if (pool[i] != null && pool[i].state != 0) {
            if (pool[i].coins == collisionId) {
               return i;
            }
         }
      }
      return -1;
   }

   /**
    * Runs one update pass: removes objects in state 0, updates the rest, animated objects, the
    * player, gate links and extra actors, then inserts the actors queued meanwhile.
    */
   private static void refreshActors() {
      int deleted = 0;
      deferring = true;
      for (int i = 0; i < objectCount; i++) {
         Actor object;
         // The player is skipped here because it gets update2 separately below.
         if ((object = objects[i]) != playerActor && object != null) {
            if (object.state == 0) {
               for (int k = 0; k < 706; k++) {
                  if (mAllActors[k] == object) {
                     mAllActors[k] = null;
                     break;
                  }
               }
               objects[i] = null;
               deleted++;
            } else {
               object.update();
            }
         }
      }
      
      for (int i = 0; i < doorCount; i++) {
         animatedObjects[i].update();
      }
      // The player's position is copied into energy and cooldown3 before update2 runs.
      playerActor.energy = playerActor.posX;
      playerActor.cooldown3 = playerActor.posY;
      playerActor.update2();
      for (int i = 0; i < gateLinks.length; i++) {
         // A gate link is handled only when it is in state 3, visible, in one of five sequences
         // plus its direction, and bodyRadius differs from height.
         if (gateLinks[i] == null || gateLinks[i].state != 3 || !gateLinks[i].visible
               || (gateLinks[i].animFrame2 != 0x10 + gateLinks[i].direction
               && gateLinks[i].animFrame2 != 0x12 + gateLinks[i].direction
               && gateLinks[i].animFrame2 != 0x16 + gateLinks[i].direction
               && gateLinks[i].animFrame2 != 0x1e + gateLinks[i].direction
               && gateLinks[i].animFrame2 != 0x30 + gateLinks[i].direction)) {
            continue;
         }
         int[] points = gateLinks[i].getEndPoints();
         if (Actor.isValidRect(points)) {
            if (gateLinks[i].bodyRadius != gateLinks[i].height) {
               Actor particle;
               // The new actor is added during deferring, so it goes to the queue; its x is the
               // first endpoint when facing 1 and the third otherwise.
               insertActor(particle = new Actor((byte) 13, new int[] {
                     0x03, (gateLinks[i].posY >> 8) - points[1], 0x00
               }, 0x16, gateLinks[i].direction == 1 ? points[0] : points[2],
                     (gateLinks[i].posY >> 8) + 1, ++Actor.nextId), (byte) 6);
            }
         }
      }
      if (deleted > 0) {
         // close the gaps left by removed objects
         for (int i = 0, k = 0; k < objectCount; k++) {
            if (objects[k] == null) {
               if (i <= k) {
                  i = k + 1;
               }
               while (i < objectCount && objects[i] == null) {
                  i++;
               }
               if (i == objectCount) {
                  break;
               }
               objects[k] = objects[i];
               objects[i] = null;
            }
         }
         objectCount -= deleted;
         for (int i = 0; i < objectCount; i++) {
            drawOrder[i] = i;
         }
      }
      
      for (int i = 0; i < cursorX; i++) {
         mActorSet5[i].update();
      }
      
      // Cleared before the queue is flushed, so these insertActor calls sort into objects instead
      // of requeuing.
      deferring = false;
      for (int i = 0; i < bonusCount; i++) {
         insertActor(enemyWaves[i], enemyWaves[i].facing);
      }
      bonusCount = 0;
   }
}

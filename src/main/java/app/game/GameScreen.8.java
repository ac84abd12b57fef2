package app.game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {

   private static long lastTime;
   static long frameTime;
   private static int[] offsets = new int[3];
   static int cursorX4;
   private static int lastUpdate2;
   private static int actionCooldown;
   private static boolean initPending = true;
   private static boolean paused;
   public static int pointerX = 0;
   private static int hudStyle = 0;
   private static int menuOffset = 0;
   private static boolean menuOpen = false;
   private static boolean popupVisible = false;
   private static boolean hintVisible = false;
   static int cursorIndex = 0;
   private static boolean levelStarted = false;
   private static boolean levelFinished = false;
   private static boolean soundEnabled = false;
   static int subState;
   private static boolean loaded;
   private static boolean vibrationEnabled = false;
   static Sprite[] sprites;
   static Sprite[] bulletTypes;
   static Sprite2[] animations;
   private static boolean inputLocked = false;
   private static int[] scales = {65536, 128, 512, 8192, 32768};
   private static int speedLevel = 2;
   private static int selectedOption;
   private static int optionCount;
   private static int blockIndex2 = -1;
   private static boolean transitionActive = false;
   private static Sprite2[][] spriteGrid;
   private static short[][][] tileLayers;
   private static short[][][] elementCounts;
   // per slot: [0] state (0 free, 1 initialising, 2 focused, 4 in background), [1] mode, [18] cache slot
   private static int[][] contextSlots;
   private static int activeSlot = -1;
   private static int difficulty;
   private static int introStep;
   private static int boardCursor;
   private static int boardSize;
   private static boolean boardReady;
   private static int boardOffset;
   private static int scrollPos;
   private static int scrollLimit;
   private static byte[] scriptBytes;
   private static short[] levelCodes;
   private static byte[] unitFlags;
   private static int hitCount;
   private static int azFlag;
   private static int bbFlag;
   static int enemyCount2;
   static Entity[] enemies3;
   static Entity[] effects;
   static Entity[] props;
   static Entity[] crates;
   static Entity player;
   private static int[][] mapHeights;
   static int lastProgress;
   private static int bgmVolume;
   static int cursorIndex2;
   private static byte[] bestScores;
   static int blockIndex;
   private static short[] animFrames;
   private static boolean fileOpen;
   private static boolean dirty;
   private static boolean cameraLocked;
   private static boolean overlayVisible;
   private static Graphics backBuffer2;
   private static int cacheX;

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
            if(sprites[spriteIndex].frames.length < frame) {
               new StringBuffer().append("AURORA_INTERFACES_drawGraphItem WARNING: Frame not initialized element:").append(element).append(" sprite:").append(spriteIndex).append(" frame:").append(frame).append(" anim:").append(anim).toString();
            }

            sprites[spriteIndex].paintFrame(isStatic?backBuffer2:graphics, frame, x, y, 0);
         } else {
            // Sprite slot 10 takes its variant from player attribute 2 while display flag 128 is
            // set, and falls back to variant 1.
            if(spriteIndex == 10) {
               if(player != null && (Entity.displayFlags & 128) != 0) {
                  spriteGrid[screen][frame].sprite.setVariant(player.attributes[2]);
               } else {
                  spriteGrid[screen][frame].sprite.setVariant(1);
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
      if(contextSlots[activeSlot][0] == 1) {
         contextSlots[activeSlot][1] = mode;
      }

   }

   static void setContextTarget(int target) {
      if(contextSlots[activeSlot][0] == 1) {
         contextSlots[activeSlot][2] = target;
      }

   }

   /**
    * Binds the first prop whose id matches targetId. If no prop matches, the slot is left
    * unchanged. The slot caches the prop index, attributes 18 and 4, and the sprite index packed
    * from its frame info. Its values for animations 29 and 85 are stored alongside.
    */
   static void selectTarget(int targetId) {
      if(contextSlots[activeSlot][0] == 1) {
         for(int index = 0; index < props.length; ++index) {
            if(props[index].id == targetId) {
               contextSlots[activeSlot][5] = index;
               contextSlots[activeSlot][6] = props[index].attributes[18];
               contextSlots[activeSlot][7] = props[index].attributes[4];
               Entity.attachContext(props[index].attributes, activeSlot);
               int frameInfo = props[index].attributes[8];
               contextSlots[activeSlot][10] = packIndex(getFrameValue(frameInfo, 1), getFrameValue(frameInfo, 2));
               contextSlots[activeSlot][11] = getFrameValue(frameInfo, 4);
               contextSlots[activeSlot][12] = 29;
               contextSlots[activeSlot][13] = getFrameAttr(sprites[contextSlots[activeSlot][10]], 29, 0);
               contextSlots[activeSlot][14] = getFrameAttr(sprites[contextSlots[activeSlot][10]], 85, 0);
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
      contextSlots[activeSlot][5] = -1;
      contextSlots[activeSlot][6] = Entity.capacity - Entity.spent;
      contextSlots[activeSlot][7] = Entity.capacity;
      contextSlots[activeSlot][10] = spriteIndex;
      contextSlots[activeSlot][11] = 0;
      contextSlots[activeSlot][12] = 32;
      contextSlots[activeSlot][13] = getFrameAttr(sprites[contextSlots[activeSlot][10]], 32, 0);
      contextSlots[activeSlot][14] = getFrameAttr(sprites[contextSlots[activeSlot][10]], 39, 0);
   }

   static void setContextAction(int action) {
      contextSlots[activeSlot][4] = action;
      touchTimer(contextSlots[activeSlot][18]);
   }

   static void releaseContext(int slot) {
      freezeTimer(contextSlots[slot][18]);
   }

   static void stopContext(int slot) {
      thawTimer(contextSlots[slot][18]);
   }

   /**
    * The three slide setters keep exactly one of indices 15, 16 and 17 set and zero the other two.
    * Index 19 records the direction as -1, 1 or 0. A downward slide also forces mode 5.
    */
   static void setSlideLeft(int amount) {
      contextSlots[activeSlot][15] = amount;
      contextSlots[activeSlot][16] = 0;
      contextSlots[activeSlot][17] = 0;
      contextSlots[activeSlot][19] = -1;
   }

   static void setSlideRight(int amount) {
      contextSlots[activeSlot][16] = amount;
      contextSlots[activeSlot][15] = 0;
      contextSlots[activeSlot][17] = 0;
      contextSlots[activeSlot][19] = 1;
   }

   static void setSlideDown(int amount) {
      contextSlots[activeSlot][17] = amount;
      contextSlots[activeSlot][16] = 0;
      contextSlots[activeSlot][15] = 0;
      contextSlots[activeSlot][1] = 5;
      contextSlots[activeSlot][19] = 0;
   }

   static void setContextCount(int count) {
      contextSlots[activeSlot][20] = count;
   }

   static int getContextValue() {
      return contextSlots[activeSlot][16];
   }

   /**
    * Takes the first free slot for the new context and returns its index, or -1. Only indices 0 to
    * 9 are accepted, although 21 entries are scanned. A new slot is marked initialising, with
    * fields 1 to 19 at -1, count 0 and no cache slot.
    */
   static int allocateContext() {
      int index = 0;

      while(index < 21) {
         if(contextSlots[index][0] == 0) {
            activeSlot = index;
            break;
         }

         ++index;
      }

      if(activeSlot >= 10) {
         --activeSlot;
         return -1;
      } else if(contextSlots[activeSlot][0] != 0) {
         new StringBuffer().append("WARNING Bad contextual UI init state ").append(contextSlots[activeSlot][0]).toString();
         --activeSlot;
         return -1;
      } else {
         contextSlots[activeSlot][0] = 1;

         for(index = 1; index < 21; ++index) {
            contextSlots[activeSlot][index] = -1;
         }

         contextSlots[activeSlot][20] = 0;
         contextSlots[activeSlot][18] = -1;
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
      contextSlots[slot][0] = 4;
   }

   /**
    * Only a slot in the background (state 4) can be focused. Every other slot in use is pushed to
    * the background.
    */
   static void focusContext(int slot) {
      int index;
      if(contextSlots[slot][0] == 4) {
         for(index = 0; index < 10; ++index) {
            if(index == slot) {
               contextSlots[index][0] = 2;
            } else if(contextSlots[index][0] != 0) {
               contextSlots[index][0] = 4;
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
               contextSlots[index][0] = 2;
            } else {
               contextSlots[index][0] = 2;
            }
         } else if(contextSlots[index][0] != 0) {
            contextSlots[index][0] = 4;
         }

         ++index;
      }

      if(contextSlots[activeSlot][1] == 1) {
         contextSlots[activeSlot][18] = allocCacheSlot();
      }

      switch(contextSlots[activeSlot][1]) {
      case 1:
         animations[9].setAnimation(40);
         return;
      case 2:
         return;
      case 3:
         return;
      case 4:
         animations[8].setSprite(sprites[contextSlots[activeSlot][10]]);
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
      if(slot >= 0 && contextSlots[slot][0] != 0) {
         contextSlots[slot][0] = 0;
         releaseCacheSlot(contextSlots[slot][18]);
         contextSlots[slot][18] = -1;

         int index;
         // shift the following slots down by one and rebind them
         for(index = 0; index < 10; ++index) {
            if(index > slot) {
               int[] swap = contextSlots[index - 1];
               contextSlots[index - 1] = contextSlots[index];
               contextSlots[index] = swap;
               if(contextSlots[index - 1][0] != 0) {
                  if(contextSlots[index - 1][1] == 4 && contextSlots[index - 1][2] == 4) {
                     Entity.attachContext(props[contextSlots[index - 1][5]].attributes, index - 1);
                  } else if(contextSlots[index - 1][1] == 1 && contextSlots[index - 1][2] == 1) {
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
            if(contextSlots[index][0] != 0) {
               activeSlot = index;
               contextSlots[activeSlot][0] = 2;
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
         setElementState(10, 22, 2);
         setElementState(10, 23, 2);
         setElementState(10, 28, 1);
         setElementState(10, 29, 1);
      } else if(difficulty == 1) {
         setElementState(10, 22, 1);
         setElementState(10, 23, 1);
         setElementState(10, 28, 2);
         setElementState(10, 29, 2);
      } else {
         setElementState(10, 22, 1);
         setElementState(10, 23, 1);
         setElementState(10, 28, 1);
         setElementState(10, 29, 1);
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
      decodeLength(10, stage);
      switch(subState) {
      case 0:
         drawScreen(backBuffer2, 11, true, -1);
         boardCursor = 0;
         boardOffset = 0;
         boardReady = false;
         // A board size is read only when element 4 is of type 7. Otherwise it is 0.
         boardSize = tileLayers[11][4][0] == 7?(int)tileLayers[11][4][3]:0;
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
         boardCursor = 0;
         boardOffset = 0;
         boardReady = true;
         boardSize = 1;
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
      setDisplayValue(0, offsets[0]);
      setDisplayValue(1, offsets[1]);
      setDisplayValue(2, offsets[2]);
      int width = getElemWidth(17, 5);
      int height = getElemHeight(17, 5);
      int x = getElemX(17, 5);
      int y = getElemY(17, 5);
      graphics.getClipX();
      graphics.getClipY();
      graphics.getClipWidth();
      graphics.getClipHeight();
      setDisplayValue(0, offsets[0]);
      setDisplayValue(1, offsets[1]);
      setDisplayValue(2, offsets[2]);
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
            enemies3[entityIndex].animation.sprite.setVariant(variant);
            Sprite icon = enemies3[entityIndex].animation.sprite;
            int iconX = getElemX(15, row + 15) + (getElemWidth(15, row + 15) >> 1);
            icon.paintAnimFrame(backBuffer2, 29, 0, iconX, iconY, 0);
            int shown;
            // Only the displayed number is capped at 99. The collected total uses the full count.
            if((shown = getByteCounter(kind)) > 99) {
               shown = 99;
            }

            setDisplayValue(0, shown);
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
      setDisplayValue(0, percent);
      // The stored record is read first, and it is written back only when the new percentage beats
      // it.
      readRecord();
      if(percent > bestScores[lastProgress]) {
         bestScores[lastProgress] = (byte)percent;
         writeRecord();
      }

      drawElement(backBuffer2, 15, 25, 0, 90);
      setDisplayValue(0, getCounter(3));
      setDisplayValue(1, getCounter(4));
      drawElement(backBuffer2, 15, 26, 0, 89);
      setDisplayValue(0, getCounter(6));
      setDisplayValue(1, getCounter(7));
      drawElement(backBuffer2, 15, 27, 0, 59);
      setDisplayValue(0, getCounter(8));
      setDisplayValue(1, getCounter(9));
      drawElement(backBuffer2, 15, 28, 0, 59);
      if(hasBonus) {
         setVisibility(15, 31, true);
         drawElement(backBuffer2, 15, 32, 0, 93);
      } else {
         setVisibility(15, 31, false);
      }

      decodeLength(15, 0);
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
}

/*
 * Loads a level file and its sprite banks, decodes the level's header and per-type data into
 * static fields, and sets up the play area for the current world and level. The level file is read
 * once by loadLevel. That parses the header and remembers where the body starts. startLevel can
 * then rewind to that point and rebuild objects, the bubble queue and triggers without reading the
 * file again. Every reader advances the single shared cursor readPos, so the order of calls must
 * match the byte layout exactly. Vertical positions are kept in 16.16 fixed point, so a pixel
 * value is shifted left by 16.
 */
package game;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
   private static int screenState;
   /**
    * Shared read cursor into the current byte array, advanced by every readX method and reset
    * before each parse.
    */
   private static int readPos;
   private static int level;
   private static int world;
   private static SpriteBank cursorSprite = null;
   public static boolean[] flags;
   /**
    * unlockLevels, unlockWorlds and unlockValues are parallel tables indexed together by
    * findMaxRowLevel.
    */
   private static byte[] unlockLevels;
   private static byte[] unlockWorlds;
   private static byte[] unlockValues;
   private static int cursorIndex = -1;
   private static int lastPage = -1;
   private static boolean paused = false;
   private static int[] defaultIndices = {4};
   private static byte[] worldSpriteIds;
   private static byte[] lastLevelSpriteIds;
   public static int levelScore;
   public static int levelMultiplier;
   public static int levelType;
   private static int levelFlags;
   private static int levelOption;
   private static boolean levelToggle;
   public static int levelVariant;
   private static int rangeStart;
   private static int rangeLimit;
   private static int rangeEnd;
   /**
    * Holds exactly 13 slots; entries the file does not supply stay 0.
    */
   static int[] levelParams = new int[13];
   /**
    * The point, balloon and bird tables each have room for six entries, so a file may list at most
    * six of each.
    */
   private static int pointCount;
   private static int[] pointX = new int[6];
   private static int[] pointY = new int[6];
   private static int[] pointType = new int[6];
   private static byte[] pointSpeed = new byte[6];
   private static byte[] pointDelay = new byte[6];
   private static byte[] pointMode = new byte[6];
   private static int balloonCount;
   private static short[] balloonX = new short[6];
   private static short[] balloonY = new short[6];
   private static byte[] balloonType = new byte[6];
   private static byte[] balloonColor = new byte[6];
   private static byte[] balloonValue = new byte[6];
   private static int birdCount;
   private static short[] birdX = new short[6];
   private static short[] birdY = new short[6];
   private static byte[] birdType = new byte[6];
   private static byte[] birdColor = new byte[6];
   private static byte[] birdValue = new byte[6];
   /**
    * Holds the opening bubble sequence filled by startLevel; a level may list at most 20 entries.
    */
   private static byte[] bubbleQueue = new byte[20];
   private static int firstBubbleCursor;
   private static int firstBubbleCount;
   private static int backgroundId;
   private static int bonusTimer;
   private static int bonusDelay;
   public static int hudTop;
   private static SpriteBank[][] spriteGrid = null;
   public static int playTop;
   private static int playHeight;
   /**
    * These four lines sit at 25, 50, 75 and 90 percent of the play area, in fixed point, and are
    * computed in startLevel.
    */
   public static int quarterLine;
   public static int halfLine;
   public static int threeQuarterLine;
   public static int nearBottomLine;
   private static int playTopFixed;
   private static int headerBottom;
   private static int activeParam;
   private static int stageTheme;
   private static int paletteIndex;
   private static int musicIndex;
   private static int backgroundIndex;
   /**
    * itemCounts is the working copy; startItemCounts keeps the values parsed from the header, and
    * parseHeader sets both from the same bytes.
    */
   private static byte[] itemCounts = new byte[22];
   private static byte[] startItemCounts = new byte[22];
   private static int endlessLevelCount;
   private static byte[] endlessLength;
   private static byte[] endlessRowSpacing;
   private static byte[] endlessSpeed;
   private static byte[] endlessDensity;
   private static int[] endlessColorMasks;
   private static byte[] endlessBombChance;
   private static byte[] endlessStoneChance;
   private static byte[] endlessStarChance;
   private static byte[] endlessIceChance;
   private static byte[] endlessBonusChance;
   private static byte[] endlessMaxRows;
   private static byte[][] endlessWeights;
   private static byte[][] endlessItems;
   private static int endlessProgress;
   private static int endlessScroll;
   private static int endlessRowsAdded;
   private static int endlessLevel;
   private static int endlessTick;
   private static int[] endlessRow;
   private static int endlessBaseY;
   private static int endlessRowInterval;
   private static int endlessRowCounter;
   private static int endlessRowPhase;
   private static int endlessShift;
   public static Animation[] animations;
   /**
    * Raw bytes of the loaded level; dataOffset marks where the level body starts, just after the
    * header.
    */
   private static byte[] levelBytes;
   private static int dataOffset;

   /**
    * Loads animation data and adds one frame for each set bit of frameMask, lowest bit first, but
    * only when addFrames is set. The loop stops once no higher bits remain, so a mask of 5 (binary
    * 101) adds frames 0 and 2. finish runs only when both flags are true.
    */
   private static Animation buildMask(int resourceId, int frameMask, boolean addFrames, boolean finish) {
      Animation animation;
      (animation = new Animation()).load(BaseCanvas.readData(resourceId), 0);

      for(int frame = 0; frameMask >> frame != 0; ++frame) {
         if((frameMask >> frame & 1) != 0 && addFrames) {
            animation.addFrame(frame, 0, -1, -1);
         }
      }

      if(addFrames && finish) {
         animation.finish();
      }

      return animation;
   }

   // The two flags are ignored: frames are always added and the animation is always finished.
   private static Animation buildMaskWithOffsets(int resourceId, int frameMask, boolean addFrames, boolean finish, int[] offsets) {
      int finishEnabled = 1;
      int addEnabled = 1;
      Animation animation;
      (animation = new Animation()).load(BaseCanvas.readData(resourceId), 0);

      for(int frame = 0; frameMask >> frame != 0; ++frame) {
         if((frameMask >> frame & 1) != 0 && addEnabled != 0) {
            for(int index = 0; index < offsets.length; ++index) {
               animation.addFrameVariant(frame, offsets[index]);
            }
         }
      }

      if(addEnabled != 0 && finishEnabled != 0) {
         animation.finish();
      }

      return animation;
   }

   /**
    * Group 5 loads the world's own bank plus banks 15 to 20, and group 6 loads banks 22 and 26,
    * plus 29 when needed. Any other group loads nothing. An exception ends the loading at that
    * point and is swallowed, so later banks in the group stay unloaded.
    */
   private static void loadLevelResources(int group) {
      try {
         if(group == 5) {
            int spriteId = 4 + worldSpriteIds[world];
            // Level 12 takes its bank from lastLevelSpriteIds instead of the world's usual entry.
            if(level == 12) {
               spriteId = 4 + lastLevelSpriteIds[world];
            }

            SpriteBank.load(BaseCanvas.readData(spriteId), 1, spriteId, true);
            setSlotFlag(spriteId, 1);
            setSlotValue(spriteId, 0);
            SpriteBank.load(BaseCanvas.readData(15), 0, 15, true);
            setSlotFlag(15, 0);
            setSlotValue(15, 15);
            SpriteBank.load(BaseCanvas.readData(16), 0, 16, true);
            setSlotFlag(16, 0);
            setSlotValue(16, 15);
            SpriteBank.load(BaseCanvas.readData(17), 0, 17, true);
            setSlotFlag(17, 0);
            setSlotValue(17, 15);
            SpriteBank.load(BaseCanvas.readData(18), 0, 18, true);
            setSlotFlag(18, 0);
            setSlotValue(18, 15);
            SpriteBank.load(BaseCanvas.readData(19), 0, 19, true);
            setSlotFlag(19, 0);
            setSlotValue(19, 15);
            SpriteBank.load(BaseCanvas.readData(20), 0, 20, true);
            setSlotFlag(20, 0);
            setSlotValue(20, 15);
            return;
         }

         if(group == 6) {
            SpriteBank.load(BaseCanvas.readData(22), 0, 22, true);
            setSlotFlag(22, 0);
            setSlotValue(22, 15);
            SpriteBank.load(BaseCanvas.readData(26), 0, 26, true);
            setSlotFlag(26, 0);
            setSlotValue(26, 15);
            int theme;
            // Bank 29 is needed only for themes 2 and 5, or when flags[4] is set.
            if((theme = stageTheme) == 2 || theme == 5 || flags[4]) {
               SpriteBank.load(BaseCanvas.readData(29), 0, 29, true);
               setSlotFlag(29, 0);
               setSlotValue(29, 15);
            }
         }
      } catch (Exception e) {
      }
   }

   /**
    * Releases banks 4 to 11 and 15 to 31, which covers every bank id named in loadLevelResources.
    * An exception stops the remaining releases.
    */
   private static void clearSpriteTables() {
      try {
         for(int id = 4; id <= 11; ++id) {
            SpriteBank.release(id);
         }

         SpriteBank.release(15);
         SpriteBank.release(16);
         SpriteBank.release(17);
         SpriteBank.release(18);
         SpriteBank.release(19);
         SpriteBank.release(20);
         SpriteBank.release(21);
         SpriteBank.release(22);
         SpriteBank.release(23);
         SpriteBank.release(24);
         SpriteBank.release(25);
         SpriteBank.release(26);
         SpriteBank.release(27);
         SpriteBank.release(28);
         SpriteBank.release(29);
         SpriteBank.release(30);
         SpriteBank.release(31);
      } catch (Exception e) {
      }
   }

   /**
    * Must run before startLevel, because it fills levelBytes and dataOffset. nameIndex picks the
    * resource to open and resourceId the entry read from it. Score and multiplier are reset here,
    * not in startLevel, so restarting the same level keeps them.
    */
   private static void loadLevel(int resourceId, int nameIndex) {
      try {
         String name = Drawable.RESOURCE_NAMES[nameIndex];
         loadResource(name);
         levelBytes = BaseCanvas.readData(resourceId);
         BaseCanvas.closeData();
         readPos = 0;
         levelScore = 0;
         levelMultiplier = 1;
         parseHeader(levelBytes);
         // Everything after this offset is the level body that startLevel replays.
         dataOffset = readPos;
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Rewinds to the body and rebuilds objects according to levelType. It then reads the bubble
    * queue and triggers that follow the type-specific data, so each type's loader must leave
    * readPos at the end of its own section. Type 1 and unknown types load no body data.
    */
   private static void startLevel() {
      readPos = dataOffset;
      GameObject.removeAll();
      switch(levelType) {
      case 0:
         GameObject.loadAll(levelBytes);
         break;
      case 2:
         byte[] bytes = levelBytes;
         try {
            // Endless layout: the count of rows to prefill, the number of stages, then a fixed
            // 26-byte record per stage, in the order read below. At most 20 stages fit the arrays
            // allocated here.
            byte rowsToAdd = readByte(bytes);
            endlessLevelCount = readInt(bytes);
            (new StringBuffer()).append("m_endless_num_levels ").append(endlessLevelCount).toString();
            endlessLength = new byte[20];
            endlessRowSpacing = new byte[20];
            endlessSpeed = new byte[20];
            endlessDensity = new byte[20];
            endlessColorMasks = new int[20];
            endlessBombChance = new byte[20];
            endlessStoneChance = new byte[20];
            endlessStarChance = new byte[20];
            endlessIceChance = new byte[20];
            endlessBonusChance = new byte[20];
            endlessMaxRows = new byte[20];
            endlessItems = new byte[20][6];
            endlessWeights = new byte[20][4];

            for(int index = 0; index < endlessLevelCount; ++index) {
               endlessLength[index] = readByte(bytes);
               endlessRowSpacing[index] = readByte(bytes);
               endlessSpeed[index] = readByte(bytes);
               endlessDensity[index] = readByte(bytes);
               int colorMask = 0;

               // Color codes start at 7; negative values mean no color.
               for(int slot = 0; slot < 5; ++slot) {
                  int color;
                  if((color = readByte(bytes) - 7) >= 0) {
                     // A byte of 9 gives color 2 and sets bit 2, so the mask gains 4.
                     colorMask |= 1 << color;
                  }
               }

               endlessColorMasks[index] = colorMask;
               endlessBombChance[index] = readByte(bytes);
               endlessStoneChance[index] = readByte(bytes);
               endlessStarChance[index] = readByte(bytes);
               endlessIceChance[index] = readByte(bytes);
               endlessBonusChance[index] = readByte(bytes);
               endlessMaxRows[index] = readByte(bytes);
               endlessWeights[index][0] = readByte(bytes);
               endlessWeights[index][1] = readByte(bytes);
               endlessWeights[index][2] = readByte(bytes);
               endlessWeights[index][3] = readByte(bytes);
               endlessItems[index][0] = readByte(bytes);
               endlessItems[index][1] = readByte(bytes);
               endlessItems[index][2] = readByte(bytes);
               endlessItems[index][3] = readByte(bytes);
               endlessItems[index][4] = readByte(bytes);
               endlessItems[index][5] = readByte(bytes);
            }

            endlessLevel = 0;
            endlessTick = 0;
            endlessRowsAdded = 0;
            endlessScroll = 0;
            endlessShift = 0;
            // 1114112 equals 17 << 16, so the base sits 8 pixels above hudTop. With hudTop 20 the
            // result is 12 << 16.
            endlessBaseY = (hudTop + 9 << 16) - 1114112;
            // Eleven objects are spawned: one in the centre and five on each side, which matches
            // the 11-slot endlessRow.
            spawnObject(39, 0, 0, 0, 4194308);
            setSlotPosition(0, BaseCanvas.getScreenWidth() >> 1 << 16, endlessBaseY);

            for(int offset = 1; offset <= 5; ++offset) {
               spawnObject(39, 0, offset, 0, 4194308);
               spawnObject(39, 0, -offset, 0, 4194308);
            }

            endlessProgress = 0;
            // The stage must be set before the prefilled rows are added and before the row spacing
            // is looked up below.
            setEndlessLevel(0);

            for(int row = 0; row < rowsToAdd; ++row) {
               addEndlessRow();
            }

            endlessRow = new int[11];
            fillEndlessRow();
            // Spacing 3 gives an interval of 11 / 3 + 1 = 4, and the counter starts at -4.
            endlessRowCounter = -(endlessRowInterval = 11 / endlessRowSpacing[endlessLevel] + 1);
            endlessRowPhase = 0;
            GameObject.initAll();
         } catch (Exception e) {
            e.printStackTrace();
         }
         break;
      case 3:
         loadLevelData(levelBytes);
         break;
      case 4:
         loadGrid(levelBytes);
         break;
      case 5:
         loadColumns(levelBytes);
         break;
      case 6:
         loadPaths(levelBytes);
         break;
      case 7:
         loadBases(levelBytes);
         break;
      case 8:
         loadTrack(levelBytes);
         break;
      default:
         break;
      }

      // Bit 0 of levelFlags starts every object already active.
      if((levelFlags & 1) != 0) {
         GameObject.setAllActive(true, true);
      }

      int count = readInt(levelBytes);
      firstBubbleCursor = count;
      firstBubbleCount = count;
      (new StringBuffer()).append("m_nFirstBubbleCount ").append(firstBubbleCount).append(" m_nFirstBubbleCursor ").append(firstBubbleCursor).toString();

      // The queue is stored back to front.
      int index = count;
      // With a count of 3 the bytes land at indices 2, 1 and 0, in that order.
      while(index-- > 0) {
         bubbleQueue[index] = readByte(levelBytes);
      }

      loadTriggers(levelBytes);
      // Screen height 320 with hudTop 20 gives playTop 39 and a play height of 213 pixels.
      // halfLine is then 39 + 106.5, which is 145.5 pixels in fixed point.
      playTop = hudTop + 19;
      playHeight = BaseCanvas.getScreenHeight() - 68 - playTop << 16;
      quarterLine = (playTop << 16) + playHeight * 25 / 100;
      halfLine = (playTop << 16) + playHeight * 50 / 100;
      threeQuarterLine = (playTop << 16) + playHeight * 75 / 100;
      nearBottomLine = (playTop << 16) + playHeight * 90 / 100;
      playTopFixed = playTop << 16;
      // Without animation 26 the header bottom is left at 0.
      if(animations[26] != null) {
         // The whole sum is shifted, so the header bottom in pixels is hudTop plus the two sizes
         // plus 9.
         headerBottom = hudTop + animations[26].getSize(0) + animations[26].getSize(4) + 9 << 16;
      } else {
         headerBottom = 0;
      }
   }

   /**
    * Re-reads the header and object data for the current world and level straight from the
    * resource. This resets itemCounts and the other header fields. It leaves levelBytes,
    * dataOffset and the score alone, and rebuilds the body only for types 0 and 3.
    */
   public static final void reloadCurrentLevel() {
      try {
         int worldIndex = world;
         String name = Drawable.RESOURCE_NAMES[worldIndex];
         loadResource(name);
         byte[] bytes = BaseCanvas.readData(level);
         BaseCanvas.closeData();
         readPos = 0;
         parseHeader(bytes);
         switch(levelType) {
         case 0:
            GameObject.loadAll(bytes);
            break;
         case 3:
            loadLevelData(bytes);
            break;
         default:
            break;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * The fields must be read in file order. Values the game does not keep are still read and
    * discarded, only to move readPos past them. If an exception occurs, its stack trace is printed
    * and the fields read up to that point keep their new values.
    */
   private static void parseHeader(byte[] bytes) {
      try {
         levelType = readByte(bytes);
         levelFlags = readByte(bytes);
         levelOption = readShort(bytes);
         readByte(bytes);
         readByte(bytes);
         readShort(bytes);
         readByte(bytes);
         readByte(bytes);
         readShort(bytes);
         backgroundId = readByte(bytes);
         levelToggle = readByte(bytes) != 0;
         readByte(bytes);
         levelVariant = readByte(bytes);
         readInt(bytes);
         rangeStart = readInt(bytes);
         rangeLimit = readInt(bytes);
         // The file stores a start and a length, so rangeEnd is exclusive. A start of 100 with a
         // length of 40 gives 140.
         rangeEnd = rangeStart + readInt(bytes);
         paletteIndex = readByte(bytes);
         musicIndex = readByte(bytes);
         backgroundIndex = readByte(bytes);

         for(int index = 0; index < 22; ++index) {
            byte value = readByte(bytes);
            startItemCounts[index] = value;
            itemCounts[index] = value;
         }

         int paramCount;
         if((paramCount = readInt(bytes)) != 13) {
            (new StringBuffer()).append("numparams ").append(paramCount).toString();
         }

         for(int index = 0; index < 13; ++index) {
            // Only the first min(paramCount, 13) values are read from the file.
            levelParams[index] = index < paramCount ? readInt(bytes) : 0;
         }

         activeParam = levelParams[6];
         pointCount = readInt(bytes);

         for(int index = 0; index < pointCount; ++index) {
            pointX[index] = readShort(bytes);
            pointY[index] = readShort(bytes);
            pointType[index] = readByte(bytes);
            pointSpeed[index] = readByte(bytes);
            pointDelay[index] = readByte(bytes);
            pointMode[index] = readByte(bytes);
            readByte(bytes);
         }

         readShort(bytes);
         readShort(bytes);
         readByte(bytes);
         readByte(bytes);
         readByte(bytes);
         readByte(bytes);
         readByte(bytes);
         balloonCount = readInt(bytes);

         for(int index = 0; index < balloonCount; ++index) {
            balloonX[index] = readShort(bytes);
            balloonY[index] = readShort(bytes);
            balloonType[index] = readByte(bytes);
            balloonColor[index] = readByte(bytes);
            readByte(bytes);
            readByte(bytes);
            balloonValue[index] = readByte(bytes);
         }

         birdCount = readInt(bytes);

         for(int index = 0; index < birdCount; ++index) {
            birdX[index] = readShort(bytes);
            birdY[index] = readShort(bytes);
            birdType[index] = readByte(bytes);
            birdColor[index] = readByte(bytes);
            readByte(bytes);
            readByte(bytes);
            birdValue[index] = readByte(bytes);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /**
    * Returns a signed byte, so stored values from 128 to 255 come back negative.
    */
   public static byte readByte(byte[] bytes) {
      return bytes[readPos++];
   }

   // Little-endian 16-bit value.
   public static short readShort(byte[] bytes) {
      // The result is sign-extended, so bytes 0xFF, 0xFF read as -1.
      return (short)(bytes[readPos++] & 255 | (bytes[readPos++] & 255) << 8);
   }

   // Little-endian 32-bit value.
   public static int readInt(byte[] bytes) {
      return bytes[readPos++] & 255 | (bytes[readPos++] & 255) << 8 | (bytes[readPos++] & 255) << 16 | (bytes[readPos++] & 255) << 24;
   }

   // Big-endian length followed by big-endian values.
   private static int[] readIntArray(byte[] bytes) {
      // Unlike readInt, the array readers take the 4-byte length and the values in big-endian
      // order.
      int[] values = new int[(bytes[readPos++] & 255) << 24 | (bytes[readPos++] & 255) << 16 | (bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255];

      for(int index = 0; index < values.length; ++index) {
         values[index] = (bytes[readPos++] & 255) << 24 | (bytes[readPos++] & 255) << 16 | (bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255;
      }

      return values;
   }

   private static short[] readShortArray(byte[] bytes) {
      short[] values = new short[(bytes[readPos++] & 255) << 24 | (bytes[readPos++] & 255) << 16 | (bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255];

      for(int index = 0; index < values.length; ++index) {
         // Each element is two bytes, high byte first.
         values[index] = (short)((bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255);
      }

      return values;
   }

   private static byte[] readByteArray(byte[] bytes) {
      byte[] values = new byte[(bytes[readPos++] & 255) << 24 | (bytes[readPos++] & 255) << 16 | (bytes[readPos++] & 255) << 8 | bytes[readPos++] & 255];

      for(int index = 0; index < values.length; ++index) {
         values[index] = readByte(bytes);
      }

      return values;
   }

   /**
    * Walks the unlock tables in order and returns the largest value among the entries at or before
    * the current world and level. It stops at the first entry that lies strictly ahead. With
    * entries (world 0, level 5, value 2) and (world 1, level 0, value 3), world 0 level 7 gets 2.
    * It returns 0 when the first entry is already ahead.
    */
   private static int findMaxRowLevel() {
      byte best = 0;

      for(int index = 0; index < unlockWorlds.length; ++index) {
         if(world <= unlockWorlds[index] && (world != unlockWorlds[index] || level < unlockLevels[index])) {
            return best;
         }

         if(best < unlockValues[index]) {
            best = unlockValues[index];
         }
      }

      return best;
   }

   /**
    * The parameters shadow the fields, so the assignments qualify the fields with the class name.
    */
   private static void setPosition(int lastPage, int cursorIndex, boolean paused) {
      GameScreen.cursorIndex = cursorIndex;
      GameScreen.lastPage = lastPage;
      GameScreen.paused = paused;
   }
}

package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas
    implements SellaNia.TextRenderer, Updatable {
    static final String[] labels;
  private static long frameTime2;
  static long frameTime;
    private static int[] shakeOffsets = new int[3];
    private static boolean running2 = true;
    private static boolean paused2 = false;
    private static boolean fireHeld = false;
    private static boolean dirty2 = false;
    private static boolean ready = false;
  static int screenState;
    private static int counter;
  static int subState;
  static int mode;
    private static int dirtyFlag = 0;
    private static boolean cutscene = false;
    private static boolean waiting = false;
    private static int animTick2 = 0;
    private static int enemyCount = 0;
    private static int animPhase2 = 0;
  static Sprite[] sprites;
    private static int selectedIndex = -1;
    private static boolean busy = false;
  private static short[][][] tileLayers;
  static Entity[] bullets;
  static Entity[] enemies2;
    private static Entity[] boardSprites;
  static Entity[] enemies3;
  static Entity[] effects;
  static Entity player;
  private static short[][][] mapLayers;
    private static int[][][] mapTable;
  static int cameraX2;
  static int cameraY;
    private static Entity activeChunk;
    private static Camera audioPlayer;
    private static short[] clipY;
  static short[][][] animSequences;
  static short[][] animIds;
    private static int[] chargeState;
    private static int chargePhase;
    private static Image backBuffer;
    private static Graphics backGraphics;
    private static int[] lineBuffer;
  static int[] outputRow;
    private static short[][] spawnPoints;
    private static Image backgroundImage;
    private static Graphics backBuffer2;
    private static byte[] entryData;
    private static int bgOffset;
    private static short[] bgTileIds;
    private static byte[] bgRowBuffer;
    private static Sprite[] bgLayers;
    private static int activeCount2;
    private static Entity[] activeObjects;
    private static int entryCount;
    private static short[] entryOffsets;
    private static boolean[] entryLoaded;
    private static short[] entryLengths;
    private static int[] entryTimers;
    private static byte[] entryTypes;
    private static int[] entityFlags;
    private static int[] entityIndex;
    private static int[] entryPositions;
    private static int[] entryCounters;
    private static int[] entryStates;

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
         int targetY = rowToPixel(tileRow(baseY + record[3]) + 1);
         int offset = Entity.verticalOffset(0) >> 14;
         scrollCameraTo((player.sprite.x >> 14) + 1, targetY - offset, 300);
         chargePhase = 3;
         chargeState[1] = record[12];
         chargeState[3] = 0;
         chargeState[2] = record[14];
      }

      Entity.onStateChange();
      mode = newMode;
      decodeLength(screenState, 4);
   }

    private static void computeAnchor(int kind, int anchorType, int top, int height, boolean animate) {
      if(kind == 0) {
         if(anchorType == 1) {
            int column = tileColumn(player.sprite.x >> 14);
            int row;
            // step up from the player's row until checkTile matches
            for(row = tileRow(player.sprite.y >> 14); row >= 0 && !checkTile(column, row, 1690); row--) {
            }

            int rowY = rowToPixel(row);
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
      decodeLength(screenState, 0);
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

            drawScene(g, camX, camY, 0, 0);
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

            drawScene(g, camX, camY, 0, 0);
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
         entryData = data;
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
}

/*
 * Draws touch-driven soft-key buttons and, on one screen, the selection icons around the current
 * grid cell. It also keeps a list of items with a selection and scroll position, and fills the
 * message state that the show methods set up by wrapping text into the font sprite. A set of
 * drawing helpers paints bordered panels, arrows and tiled rows, and sound slots are sent to
 * playback channels by priority. All state is in static fields shared by every call, so the order
 * of calls matters. initPanels must run before showItemInfo because it creates backButton.
 * drawButtons needs sprites2 and exitSprite loaded, and requestSlot needs the slot and channel
 * arrays allocated.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so all callers share one set of menu, message and sound state.
 */
public final class GameScreen extends BaseCanvas  implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
   /**
    * When this equals 9, drawButtons also draws the four icons around the selected grid cell.
    */
   private static int lastSlot;
   private static int levelIndex;
   private static SoundPlayer cursorSprite = null;
   public static boolean[] unlockedFlags;
   private static byte[] buffer;
   /**
    * A value of -1 hides the key. The values -2, 0, 1, 2 and 5 pick an animated button, and any
    * other value on the left key is drawn as the text with that string id.
    */
   private static int leftSoftKey = -1;
   private static int rightSoftKey = -1;
   private static boolean softKeysActive = false;
   /**
    * Only the first categoryComponetCount entries are live, and the list holds at most 50.
    */
   private static int[] itemList = new int[50];
   private static int selectedIndex;
   private static int scrollOffset;
   private static int categoryComponetCount;
   private static int visibleCount;
   private static int[] layoutTable = {4};
   private static int messageType;
   private static int messageTextId;
   private static String titleText;
   private static int messageParam;
   private static boolean messageConfirm;
   private static int messageDuration;
   private static int dialogX;
   private static SoundPlayer backButton;
   private static int fontIndex = 3;
   private static int[] frameRect = new int[4];
   private static int fadeTime;
   private static int[] bubbleCounts2 = new int[5];
   private static int messageCount;
   private static Image backBuffer;
   private static Graphics graphics;
   private static Graphics overlayGraphics = null;
   private static int[] tileRgb;
   private static byte[] slotFlags;
   private static long[] timestamps;
   private static byte[] bubbleImage;
   private static byte[] flagStates;
   private static boolean soundOn2 = false;
   private static boolean eventsEnabled = false;
   private static int channelCount;
   private static boolean stateFlag = false;
   private static int selectedCell;
   private static int offsetX;
   private static int offsetY;
   private static boolean active;
   private static boolean blocked = false;
   private static boolean confirmed;
   private static int categoryType = 0;
   private static SoundPlayer exitSprite;
   /**
    * The value 257 means no pending cursor, and drawButtons compares against it to tell whether a
    * tap happened this frame.
    */
   private static int cursorId = 257;
   private static int nextCursorId = 257;
   /**
    * While true, the idle frame of the left button is drawn. A drag clears it while exitSprite
    * plays the press animation, and it is set again once that transition completes.
    */
   private static boolean frameOffsetX = true;
   private static boolean frameReverse = true;
   /**
    * Holds x and y pairs, one pair per cell index, so index n reads slots 2n and 2n+1 and the 28
    * slots hold 14 cells.
    */
   private static int[] cellPositions = new int[28];
   private static int buttonWidth = 30;
   private static int buttonHeight = 20;
   private static SoundPlayer iconTopLeft;
   private static SoundPlayer iconBottomLeft;
   private static SoundPlayer iconTopRight;
   private static SoundPlayer iconBottomRight;
   private static boolean iconTopLeftShown = false;
   private static boolean iconBottomLeftShown = false;
   private static boolean iconTopRightShown = false;
   private static boolean iconBottomRightShown = false;
   private static boolean iconTopLeftActive = false;
   private static boolean iconBottomLeftActive = false;
   private static boolean iconTopRightActive = false;
   private static boolean iconBottomRightActive = false;
   private static int iconCell = -1;
   private static int cursorX5 = 0;
   private static int cursorY3 = 0;
   private static int fIconOffsetTopLeftX = 12;
   private static int gIconOffsetTopLeftY = 60;
   private static int hIconOffsetBottomLeftY = 20;
   private static int iIconOffsetTopY = 12;
   private static int jIconOffsetTopRightX = 60;
   private static int kIconOffsetRightX = 25;
   public static Animation[] sprites2;
   private static String wrappedText;
   private static boolean needsRedraw;

   /**
    * Draws both soft keys each frame and turns touches into state. A drag inside a key's 37 by 50
    * region plays its animation on exitSprite, and a tap sets nextCursorId. Without a touch, the
    * idle frame is drawn.
    */
   private static void drawButtons() {
      if (sprites2[3] == null || exitSprite == null) return;
      // The palette is reset because drawText may have left another palette on the shared font
      // sprite.
      sprites2[3].setPalette(0);

      if (leftSoftKey != -1) {
         if (leftSoftKey == -2) {
            sprites2[32].drawFrame(BaseCanvas.screenGraphics, 0, 0, getScreenHeight(), 0);
         } else if (leftSoftKey == 2) {
            // The left hit region starts at x 0 and reaches from 50 pixels above the bottom edge
            // down to the bottom.
            if (isDragWithin(0, getScreenHeight() - 50, 37, 50)) {
               exitSprite.play(11, 1);
               exitSprite.setPosition(0, getScreenHeight());
               frameOffsetX = false;
               needsRedraw = true;
            } else {
               if (isTapWithin(0, getScreenHeight() - 50, 37, 50)) {
                  // Kept pending until the end of this method, where it is copied into cursorId.
                  nextCursorId = 19;
               } else if (frameOffsetX) {
                  sprites2[32].drawAnimFrame(BaseCanvas.screenGraphics, 11, 0, 0, getScreenHeight(), 0);
               }
            }
         } else if (leftSoftKey == 0 || leftSoftKey == 1) {
            if (isDragWithin(0, getScreenHeight() - 50, 37, 50)) {
               exitSprite.play(2, 1);
               exitSprite.setPosition(0, getScreenHeight());
               frameOffsetX = false;
               needsRedraw = true;
            } else {
               if (isTapWithin(0, getScreenHeight() - 50, 37, 50)) {
                  nextCursorId = 18;
               } else if (frameOffsetX) {
                  sprites2[32].drawAnimFrame(BaseCanvas.screenGraphics, 2, 0, 0, getScreenHeight(), 0);
               }
            }
         } else {
            // Text labels are anchored near the bottom-left corner, 3 pixels in from each edge.
            sprites2[3].drawString(BaseCanvas.screenGraphics, getString(leftSoftKey), 3, getScreenHeight() - 3, 36);
         }
      }

      if (rightSoftKey != -1) {
         if (rightSoftKey == -2) {
            // The right hit region starts at x 203, while the animation is placed at x 202.
            if (isDragWithin(203, getScreenHeight() - 50, 37, 50)) {
               exitSprite.play(9, 1);
               exitSprite.setPosition(202, getScreenHeight());
               frameReverse = false;
               needsRedraw = true;
            } else if (frameReverse) {
               sprites2[32].drawAnimFrame(BaseCanvas.screenGraphics, 9, 0, 202, getScreenHeight(), 0);
            }
         } else if (rightSoftKey == 2) {
            if (isDragWithin(203, getScreenHeight() - 50, 37, 50)) {
               exitSprite.play(11, 1);
               exitSprite.setPosition(202, getScreenHeight());
               frameReverse = false;
               needsRedraw = true;
            } else {
               if (isTapWithin(203, getScreenHeight() - 50, 37, 50)) {
                  nextCursorId = 19;
               } else if (frameReverse) {
                  sprites2[32].drawAnimFrame(BaseCanvas.screenGraphics, 11, 0, 202, getScreenHeight(), 0);
               }
            }
         } else if (rightSoftKey == 0 || rightSoftKey == 1) {
            if (isDragWithin(203, getScreenHeight() - 50, 37, 50)) {
               exitSprite.play(2, 1);
               exitSprite.setPosition(202, getScreenHeight());
               frameReverse = false;
            } else {
               if (isTapWithin(203, getScreenHeight() - 50, 37, 50)) {
                  nextCursorId = 18;
               } else if (frameReverse) {
                  sprites2[32].drawAnimFrame(BaseCanvas.screenGraphics, 2, 0, 202, getScreenHeight(), 0);
               }
            }
         } else if (rightSoftKey == 5) {
            if (isDragWithin(203, getScreenHeight() - 50, 37, 50)) {
               exitSprite.play(3, 1);
               exitSprite.setPosition(202, getScreenHeight());
               frameReverse = false;
               needsRedraw = true;
            } else {
               if (isTapWithin(203, getScreenHeight() - 50, 37, 50)) {
                  nextCursorId = 18;
               } else if (frameReverse) {
                  sprites2[32].drawAnimFrame(BaseCanvas.screenGraphics, 3, 0, 202, getScreenHeight(), 0);
               }
            }
         }

         if (lastSlot == 9) {
            // Example: with selectedCell 2, the cursor x is cellPositions[4] plus half of
            // buttonWidth 30, which is 15, minus offsetX, giving the centre of the cell's button.
            cursorX5 = cellPositions[selectedCell << 1] + buttonWidth / 2 - offsetX;
            cursorY3 = cellPositions[(selectedCell << 1) + 1] + buttonHeight / 2 - offsetY;
            // The four icon players are created lazily on first use and then reused on every later
            // frame.
            if (iconTopLeft == null) {
               iconTopLeft = new SoundPlayer(sprites2[32], 0, 0);
            }

            if (iconBottomLeft == null) {
               iconBottomLeft = new SoundPlayer(sprites2[32], 0, 0);
            }

            if (iconTopRight == null) {
               iconTopRight = new SoundPlayer(sprites2[32], 0, 0);
            }

            if (iconBottomRight == null) {
               iconBottomRight = new SoundPlayer(sprites2[32], 0, 0);
            }

            // The icons are shown only while the selected cell is the one stored in iconCell. Each
            // icon plays one of two sequences depending on its active flag.
            if (selectedCell == iconCell) {
               if (iconTopLeftShown) {
                  if (iconTopLeftActive) {
                     iconTopLeft.play(14, 1);
                     iconTopLeft.setPosition(cursorX5 - fIconOffsetTopLeftX, cursorY3 - gIconOffsetTopLeftY);
                     iconTopLeft.update();
                     iconTopLeft.render();
                  } else {
                     iconTopLeft.play(4, 1);
                     iconTopLeft.setPosition(cursorX5 - fIconOffsetTopLeftX, cursorY3 - gIconOffsetTopLeftY);
                     iconTopLeft.update();
                     iconTopLeft.render();
                  }
               }

               if (iconBottomLeftShown) {
                  if (iconBottomLeftActive) {
                     iconBottomLeft.play(15, 1);
                     iconBottomLeft.setPosition(cursorX5 - fIconOffsetTopLeftX, cursorY3 + hIconOffsetBottomLeftY);
                     iconBottomLeft.update();
                     iconBottomLeft.render();
                  } else {
                     iconBottomLeft.play(5, 1);
                     iconBottomLeft.setPosition(cursorX5 - fIconOffsetTopLeftX, cursorY3 + hIconOffsetBottomLeftY);
                     iconBottomLeft.update();
                     iconBottomLeft.render();
                  }
               }

               if (iconTopRightShown) {
                  if (iconTopRightActive) {
                     iconTopRight.play(12, 1);
                     iconTopRight.setPosition(cursorX5 - jIconOffsetTopRightX, cursorY3 - iIconOffsetTopY);
                     iconTopRight.update();
                     iconTopRight.render();
                  } else {
                     iconTopRight.play(6, 1);
                     iconTopRight.setPosition(cursorX5 - jIconOffsetTopRightX, cursorY3 - iIconOffsetTopY);
                     iconTopRight.update();
                     iconTopRight.render();
                  }
               }

               if (iconBottomRightShown) {
                  if (iconBottomRightActive) {
                     iconBottomRight.play(13, 1);
                     iconBottomRight.setPosition(cursorX5 + kIconOffsetRightX, cursorY3 - iIconOffsetTopY);
                     iconBottomRight.update();
                     iconBottomRight.render();
                  } else {
                     iconBottomRight.play(7, 1);
                     iconBottomRight.setPosition(cursorX5 + kIconOffsetRightX, cursorY3 - iIconOffsetTopY);
                     iconBottomRight.update();
                     iconBottomRight.render();
                  }
               }
            }
         }
      }

      // exitSprite is advanced and drawn on every call, even when neither key is set.
      exitSprite.update();
      exitSprite.render();
      // cursorId takes the pending value for exactly one frame. After a tap that set 19, cursorId
      // is 19 and nextCursorId goes back to 257, so on the next frame without a tap cursorId is
      // 257 again.
      int pendingCursor = nextCursorId;
      SoundPlayer sprite = exitSprite;
      if (pendingCursor != 257) {
         cursorId = pendingCursor;
         nextCursorId = 257;
      } else {
         cursorId = pendingCursor;
         // The idle frames come back only after the press animation has finished.
         if (sprite.isTransitionComplete()) {
            sprite.play(-1, 1);
            frameOffsetX = true;
            frameReverse = true;
         }
      }
   }

   private static void clearPending() {
      rightSoftKey = -1;
      leftSoftKey = -1;
      softKeysActive = false;
   }

   /**
    * Removes the first match by marking it and then shifting every later entry down by one.
    * Example: for [7, 3, 9] with a count of 3, removing 3 gives [7, 9] with a count of 2. If the
    * item is absent, nothing changes.
    */
   private static void removeItem(int item, boolean unused) {
      boolean found = false;

      for(int index = 0; index < categoryComponetCount; ++index) {
         if (itemList[index] == item) {
            itemList[index] |= Integer.MIN_VALUE;
            found = true;
         }

         if (found) {
            itemList[index] = itemList[index + 1];
         }
      }

      if (found) {
         --categoryComponetCount;
         // The selection is reset to 0 only when it goes beyond the new count.
         if (selectedIndex > categoryComponetCount) {
            selectedIndex = 0;
         }

         // Scrolls so that the selection is the last visible row. Example: with visibleCount 4 and
         // selectedIndex 5, scrollOffset becomes 2.
         if (selectedIndex > visibleCount - 1) {
            scrollOffset = selectedIndex - (visibleCount - 1);
         }
      }

   }

   /**
    * Swaps only the first matching entry, and does nothing if there is no match.
    */
   private static void replaceItem(int oldItem, int newItem) {
      for(int index = 0; index < categoryComponetCount; ++index) {
         if (itemList[index] == oldItem) {
            itemList[index] = newItem;
            return;
         }
      }

   }

   /**
    * Creates backButton, which showItemInfo needs before it can set a sequence on it.
    */
   private static void initPanels() {
      backButton = new SoundPlayer(sprites2[32], 0, 0);

      for(int index = 0; index < 5; ++index) {
         bubbleCounts2[index] = -1;
      }

   }

   /**
    * Shows a notice with a fixed text id at dialog position 160.
    */
   private static void showTitle(int unused) {
      showNotice(204, 3, 160);
   }

   /**
    * Stores the text id and position, then wraps the text to Positions.center minus 20 and loads
    * it into font sprite 3. It records the start time from Animation.getTimer and flags a redraw.
    */
   private static void showNotice(int textId, int unused, int y) {
      dialogX = y;
      fontIndex = 3;
      messageType = 0;
      messageTextId = textId;
      titleText = getString(textId);
      wrappedText = sprites2[fontIndex].wrapText(titleText, Positions.center - 20);
      sprites2[fontIndex].setText(wrappedText);
      messageDuration = Animation.getTimer();
      needsRedraw = true;
   }

   /**
    * A negative iconType gives a text-only message, type 2 at position 160. Types 0 to 5 add an
    * icon at position 280, using message type 3 when highlighted and 4 otherwise. Only iconType
    * values 0 to 5 select a sprite sheet.
    */
   private static void showItemInfo(int textId, int unused, int iconType, boolean highlighted) {
      fontIndex = 3;
      if (iconType < 0) {
         dialogX = 160;
         messageType = 2;
      } else {
         dialogX = 280;
         if (highlighted) {
            messageType = 3;
         } else {
            messageType = 4;
         }

         int spriteIndex = -1;
         switch(iconType) {
         case 0:
         case 1:
         case 2:
         case 4:
         case 5:
            spriteIndex = 61;
            break;
         case 3:
            spriteIndex = 60;
         }

         backButton.setSequence(sprites2[spriteIndex]);
         int sequence = -1;
         switch(iconType) {
         case 0:
            sequence = Categories.primaryIcons[categoryType];
            break;
         case 1:
            sequence = Categories.secondaryIcons[categoryType];
            break;
         case 2:
            sequence = Categories.tertiaryIcons[categoryType];
            break;
         case 3:
            sequence = levelIndex;
            break;
         case 4:
            // Types 4 and 5 use the next category and wrap around. Example: for the last category,
            // (length - 1 + 1) % length gives 0, the first entry.
            sequence = Categories.primaryIcons[(categoryType + 1) % Categories.primaryIcons.length];
            break;
         case 5:
            sequence = Categories.secondaryIcons[(categoryType + 1) % Categories.secondaryIcons.length];
         }

         backButton.play(sequence, -1);
      }

      messageTextId = textId;
      titleText = getString(textId);
      // Unlike showPrompt, this always stores a parameter of 4 rather than taking one from the
      // caller.
      messageParam = 4;
      wrappedText = sprites2[fontIndex].wrapText(titleText, Positions.center - 20);
      sprites2[fontIndex].setText(wrappedText);
      messageDuration = Animation.getTimer();
      needsRedraw = true;
   }

   /**
    * Joins two strings with a newline, where the warning's own text id is warningId plus 639. It
    * sets a 2000 fade time and a message count of 5, then requests sound slot 15.
    */
   public static void showWarning(int warningId) {
      messageType = 6;
      titleText = getString(487) + "\n" + getString(warningId + 639);
      fadeTime = 2000;
      messageCount = 5;
      needsRedraw = true;
      requestSlot(15);
   }

   /**
    * Centres the dialog vertically at half the screen height. It keeps the caller's parameter and
    * confirm flag for when the prompt is answered.
    */
   private static void showPrompt(int textId, int param, boolean confirm) {
      dialogX = getScreenHeight() >> 1;
      fontIndex = 3;
      messageType = 1;
      messageConfirm = confirm;
      messageTextId = textId;
      titleText = getString(textId);
      messageParam = param;
      wrappedText = sprites2[fontIndex].wrapText(titleText, Positions.center - 20);
      sprites2[fontIndex].setText(wrappedText);
      messageDuration = Animation.getTimer();
      needsRedraw = true;
   }

   private static void drawPanel(int x, int y, int width, int height) {
      drawBorder(x, y, width, height, 0);
   }

   /**
    * Each edge frame is drawn clipped to the span between corners, and the clip is restored after
    * each one. The four corner frames are drawn last without a clip, so they cover the ends of the
    * edges. Style 1 swaps in three other frames.
    */
   private static void drawBorder(int x, int y, int width, int height, int style) {
      int bottomLeftFrame = 2;
      int bottomRightFrame = 3;
      int rightEdgeFrame = 7;
      if (style == 1) {
         bottomLeftFrame = 8;
         bottomRightFrame = 9;
         rightEdgeFrame = 10;
      }

      int clipX = BaseCanvas.getClipX();
      int clipY = BaseCanvas.getClipY();
      int clipWidth = BaseCanvas.getClipWidth();
      int clipHeight = BaseCanvas.getClipHeight();
      // frameRect is one shared buffer, and each call to getFrameRect overwrites it before it is
      // used.
      sprites2[12].getFrameRect(4, 0, frameRect, 0);
      // This comes to width minus the frame's x offset. Example: with width 100 and an offset of
      // 6, the clip is 94 wide.
      int span = width + x - (x + frameRect[0]);
      BaseCanvas.setClip(x + frameRect[0], y + frameRect[1], span, frameRect[3]);
      sprites2[12].drawFrame(BaseCanvas.screenGraphics, 4, x, y, 0);
      BaseCanvas.restoreClip(clipX, clipY, clipWidth, clipHeight);
      sprites2[12].getFrameRect(5, 0, frameRect, 0);
      span = y + height - (y + frameRect[1]);
      BaseCanvas.setClip(x + frameRect[0] + width, y + frameRect[1], frameRect[2], span);
      sprites2[12].drawFrame(BaseCanvas.screenGraphics, 5, x + width, y, 0);
      BaseCanvas.restoreClip(clipX, clipY, clipWidth, clipHeight);
      sprites2[12].getFrameRect(6, 0, frameRect, 0);
      BaseCanvas.setClip(x + frameRect[0], y, frameRect[2], height);
      sprites2[12].drawFrame(BaseCanvas.screenGraphics, 6, x, y + height, 0);
      BaseCanvas.restoreClip(clipX, clipY, clipWidth, clipHeight);
      sprites2[12].getFrameRect(rightEdgeFrame, 0, frameRect, 0);
      BaseCanvas.setClip(x, y + frameRect[1] + height, width, frameRect[3]);
      sprites2[12].drawFrame(BaseCanvas.screenGraphics, rightEdgeFrame, x + width, y + height, 0);
      BaseCanvas.restoreClip(clipX, clipY, clipWidth, clipHeight);
      sprites2[12].drawFrame(BaseCanvas.screenGraphics, 0, x, y, 0);
      sprites2[12].drawFrame(BaseCanvas.screenGraphics, 1, x + width, y, 0);
      sprites2[12].drawFrame(BaseCanvas.screenGraphics, bottomLeftFrame, x, y + height, 0);
      sprites2[12].drawFrame(BaseCanvas.screenGraphics, bottomRightFrame, x + width, y + height, 0);
   }

   private static void drawHighlight(int x, int y, int width, int height) {
      // Grows the box by 10 pixels on each side and by 8 on the top and bottom. Example: a 40 by
      // 20 area becomes 60 by 36, starting at x minus 10 and y minus 8.
      int boxWidth = width + 20;
      int boxHeight = height + 16;
      BaseCanvas.screenGraphics.setColor(1996488704);
      fillBox(BaseCanvas.screenGraphics, x - 10, y - 8, boxWidth, boxHeight);
      drawBorder(x - 10, y - 8, boxWidth, boxHeight, 1);
   }

   /**
    * Gives the x of a point at the given radius and angle from x, by multiplying in fixed point
    * and then converting back.
    */
   private static int jitterX(int x, int radius, int angle) {
      return x + BaseCanvas.fromFixed(radius * BaseCanvas.fixedCos(BaseCanvas.toAngle(angle)));
   }

   private static int jitterY(int y, int radius, int angle) {
      return y + BaseCanvas.fromFixed(radius * BaseCanvas.fixedSin(BaseCanvas.toAngle(angle)));
   }

   /**
    * Compares distances without a square root. Differences above about 46340 overflow int when
    * squared.
    */
   private static int distanceSquared(int x1, int y1, int x2, int y2) {
      int dx = x1 - x2;
      int dy = y1 - y2;
      return dx * dx + dy * dy;
   }

   /**
    * When step reaches steps, this returns end exactly. That also covers steps of 0 with a step of
    * 0 or more, so no division by zero happens there. Example: from 0 to 100 at step 1 of 4,
    * progress is a quarter in fixed point, and the result is 25 if fromFixed undoes toFixed.
    */
   private static int interpolate(int start, int end, int step, int steps) {
      if (step >= steps) {
         return end;
      } else {
         int progress = BaseCanvas.toFixed(step) / steps;
         return start + BaseCanvas.fromFixed((end - start) * progress);
      }
   }

   private static String getText(int textId) {
      return getString(textId);
   }

   private static void drawBackground(Graphics target) {
      target.drawImage(backBuffer, 0, 0, 0);
   }

   /**
    * Fills graphics over the back buffer's full width and height with color 0, which is black.
    */
   private static void clearScreen(int unused) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, backBuffer.getWidth(), backBuffer.getHeight());
   }

   /**
    * Clamps into the range 0 to max, and the middle argument is ignored. Example: -3 gives 0, and
    * 12 with a max of 10 gives 10.
    */
   private static int clamp(int value, int unused, int max) {
      if (value < 0) {
         return 0;
      } else {
         return value > max ? max : value;
      }
   }

   /**
    * The palette stays set on font sprite 3 after this returns, which is why drawButtons sets
    * palette 0 again.
    */
   private static void drawText(int unused, int palette, String text, int x, int y, int anchor) {
      sprites2[3].setPalette(palette);
      sprites2[3].drawString(BaseCanvas.screenGraphics, text, x, y, anchor);
   }

   // direction: 0 up, 1 down, 2 left, otherwise right
   private static void drawArrow(int x, int y, int direction, int unused) {
      // Draws a filled triangle from lines that shrink by one pixel at each end. Example:
      // direction 0 at (50, 20) draws 45 to 55 at y 20, then 46 to 54 at y 19, and so on up to a
      // single point at y 15.
      if (direction != 0 && direction != 1) {
         int lineX = x;
         int top = y - 5;
         int bottom = y + 5;

         while (top <= bottom) {
            BaseCanvas.drawLine(lineX, top, lineX, bottom);
            ++top;
            --bottom;
            lineX += direction == 2 ? -1 : 1;
         }

      } else {
         int left = x - 5;
         int right = x + 5;
         int lineY = y;

         while (left <= right) {
            BaseCanvas.drawLine(left, lineY, right, lineY);
            ++left;
            --right;
            lineY += direction == 0 ? -1 : 1;
         }

      }
   }

   // Coordinates are fixed-point; the last partial tile is drawn clipped to the end.
   private static void drawTiled(int startX, int endX, int y) {
      int lastX = startX;
      // The tile width is tileSize squared, and each drawRgb call draws a single pixel row.
      int tileWidth = TileConfig.tileSize * TileConfig.tileSize;
      int step = BaseCanvas.toFixed(tileWidth);

      // Draws whole tiles while one more still fits. Example in pixels: with a width of 16, a
      // start of 0 and an end of 40, tiles are drawn at 0 and 16, and lastX is 16.
      for (int x = startX; x <= endX - step; x += step) {
         BaseCanvas.drawRgb(BaseCanvas.screenGraphics, tileRgb, 0, TileConfig.tileSize, BaseCanvas.fromFixed(x), BaseCanvas.fromFixed(y), tileWidth, 1, true);
         lastX = x;
      }

      int nextX = lastX + step;
      int remaining;
      // Continuing the example, nextX is 32, so 8 pixels remain, and a partial tile 8 wide is
      // drawn at 32. When exactly 0 remain, nothing more is drawn.
      if ((remaining = BaseCanvas.fromFixed(endX - nextX)) > 0) {
         BaseCanvas.drawRgb(BaseCanvas.screenGraphics, tileRgb, 0, remaining, BaseCanvas.fromFixed(nextX), BaseCanvas.fromFixed(y), remaining, 1, true);
         return;
      }

      // This case is reached when the loop never ran. Example: with an end of 10, nextX is 16, so
      // remaining is -6. previousX is 0, rest is 10, and a strip 10 wide is drawn at 0.
      if (remaining < 0) {
         int previousX = nextX - step;
         int rest;
         if ((rest = BaseCanvas.fromFixed(endX - previousX)) > 0) {
            BaseCanvas.drawRgb(BaseCanvas.screenGraphics, tileRgb, 0, rest, BaseCanvas.fromFixed(previousX), BaseCanvas.fromFixed(y), rest, 1, true);
            return;
         }

         // When the end lies before the start, the strip is drawn leftward from the start, with a
         // width of the negated rest.
         if (rest < 0) {
            BaseCanvas.drawRgb(BaseCanvas.screenGraphics, tileRgb, 0, -rest, BaseCanvas.fromFixed(previousX) + rest, BaseCanvas.fromFixed(y), -rest, 1, true);
         }
      }

   }

   private static void setSlotValue(int slotId, int value) {
      // Slot ids of 38 and above are ignored. The value is cut to a byte, and requestSlot reads it
      // back as 0 to 255.
      if (slotId < 38) {
         flagStates[slotId] = (byte) value;
      }

   }

   private static void setSlotFlag(int slotId, int value) {
      if (slotId < 38) {
         slotFlags[slotId] = (byte) value;
      }

   }

   private static void resetSlots() {
      SoundPlayer.updateAll();
   }

   /**
    * Types 1 and 2 stop only channel 0. Every other type stops all channels up to
    * SoundConfig.maxChannels.
    */
   private static void releaseSlots(int type) {
      if (type != 1 && type != 2) {
         for (int channel = 0; channel < SoundConfig.maxChannels; channel++) {
            SoundPlayer.stopSound(channel);
         }
         return;
      }

      SoundPlayer.stopSound(0);
   }

   /**
    * Starts a sound slot on a channel. If that slot is already playing, it does nothing. Otherwise
    * it picks the first free channel, and failing that the first channel whose stored priority the
    * slot beats.
    */
   static void requestSlot(int slotId) {
      if (!SoundPlayer.hasSound(slotId)) return;

      boolean ok = true;
      if (isFlagSet(993)) {
         try {
            ok = !SoundPlayer.isReady(0);
         } catch (Exception e) {
         }
      }

      // The later readiness check decides ok. If it throws, ok keeps the value it already had.
      try {
         ok = !SoundPlayer.isReady(0);
      } catch (Exception e) {
      }

      // Playback needs sound on, a zero flag in slotFlags for the slot, and channel 0 not ready.
      if (!soundOn2 || slotFlags[slotId] != 0 || !ok) return;

      // The byte is masked so that priorities read as 0 to 255 and not as negative numbers.
      int priority = flagStates[slotId] & 255;
      int channel = -1;

      try {
         boolean searching = true;
         // Refreshes bubbleImage with each channel's current sound id. A slot already on a channel
         // that is not free, with a timestamp other than -1, stops the search.
         for(int index = 0; index < channelCount; ++index) {
            bubbleImage[index] = (byte) SoundPlayer.getSoundIdForSlot(index);
            if (bubbleImage[index] == slotId && timestamps[index] != -1L) {
               searching = false;
            }
         }

         if (searching) {
            // prefer a free channel
            for(int index = 0; index < channelCount && searching; ++index) {
               if (timestamps[index] == -1L) {
                  channel = index;
                  searching = false;
               }
            }

            if (searching) {
               // otherwise take over a channel of lower priority
               for(int index = 0; index < channelCount && searching; ++index) {
                  // With flag 480 the slot needs strictly higher priority, and without it an equal
                  // priority is enough. Example: a priority of 5 against channels at 5 and 7 takes
                  // channel 0 without the flag, and no channel with it.
                  if (isFlagSet(480)) {
                     if (priority > (flagStates[index] & 255)) {
                        channel = index;
                        searching = false;
                     }
                  } else if (priority >= (flagStates[index] & 255)) {
                     channel = index;
                     searching = false;
                  }
               }
            }
         }
      } catch (Exception e) {
      }

      // Any exception leaves channel at -1, so nothing plays.
      if (channel >= 0) {
         // A timestamp of -2 marks the channel as claimed, which keeps it from counting as free
         // (-1) in the next search.
         timestamps[channel] = -2L;
         SoundPlayer.playSound(channel, slotId, 1, 100, priority);
      }

   }

   /**
    * Does nothing unless events are enabled. It always sends on channel 0, using the slot's
    * unsigned priority.
    */
   private static void sendSlotEvent(int slotId, int eventId) {
      if (eventsEnabled) {
         SoundPlayer.playSound(0, slotId, eventId, 100, flagStates[slotId] & 255);
      }

   }

   /**
    * Delegates to renderScreen with both flags false and zero.
    */
   private static void resetMenu() {
      renderScreen(false, false, 0);
   }
}

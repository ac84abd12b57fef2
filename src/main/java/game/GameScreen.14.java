/*
 * Runs a level-select screen and holds shared helpers for touch input, key polling, trigonometry
 * lookups and a fixed pool of ten actor slots. The level screen is built by initLevel2 from the
 * world, level tile data and the chosen index; drawLevelScreen then draws those buttons, its texts
 * and the badges from levelFlags. Pointer callbacks only record coordinates and flags into static
 * fields, and the tap and drag tests read them later. The sine and atan2 lookups use angles in
 * 1/1024 of a turn and need sineTable and arcTable filled first. initSlots must run before any
 * slot call, because every slot method dereferences actors[slot] directly.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, GameConstants {

  private static boolean cannonLoaded;
  private static int levelIndex;
  private static SoundPlayer cursorSprite = null;
  private static int cursorIndex = -1;
  private static int lastPage = -1;
  private static boolean paused3 = false;
  private static int[] currentArgs;
  private static int argIndex;
  private static int worldIndex;
  private static int currentTextId;
  private static int[] stepCounts = {4};
  private static Image background;
  private static Graphics clipGraphics = null;
  private static byte[] levelData3;
  public static int frameCount;
  private static boolean debugMode2;
  private static byte[] bufferA = new byte[6];
  private static byte[] ammoCounts = new byte[6];
  private static byte[] ammoLimits = new byte[6];
  private static short[][][] collisionMap = null;
  private static short[][][] levelTiles = null;
  private static SoundPlayer[] levelSprites = null;
  private static short[][] bubbleSpecs;
  private static SoundPlayer[][] spriteGrid = null;
  public static int[] unlockFlags;
  private static int[][] levelFlags;
  private static int[] buttonX;
  private static int[] buttonY;
  private static int[] buttonW;
  private static SoundPlayer arrowSprite = null;
  private static boolean displayFlag;
  private static SoundPlayer[] levelButtons = null;
  private static SoundPlayer cursorSprite5 = null;
  private static int columns;
  private static int rows;
  private static int timeLimit;
  private static int scrollX = 0;
  private static int cursorCol2 = 0;
  private static int cursorRow2 = 0;
  private static int viewX;
  private static int viewY;
  private static int viewW;
  private static int viewH;
  /**
   * 257 means no queued key. Any other value is returned by firstPressedKey and firstReleasedKey
   * ahead of the real key state.
   */
  private static int cursorId = 257;
  private static boolean clearPending = false;
  private static long lastTapTime = 0L;
  private static int lastActionA = -1;
  private static int lastActionB = -1;
  private static int nextActionA = -1;
  private static int nextActionB = -1;
  private static int lastIndexA = -1;
  private static int lastIndexB = -1;
  static int cursorY4 = -1;
  private static int cursorX6 = -1;
  private static boolean released = false;
  private static boolean dragged = false;
  /**
   * Horizontal and vertical margins in pixels that isTapOnBoard tests the last tap against.
   */
  private static int marginX = 37;
  private static int marginY = 50;
  private static boolean needsRedraw2 = false;
  private static int[] sineTable;
  private static byte[] arcTable;
  private static Animation fontSprite;
  private static int activeBubbles2;
  /**
   * Shared scratch array. getFramePosition writes x into element 0 and y into element 1, and the
   * caller reads them before the next call overwrites them.
   */
  private static int[] measureBuffer = new int[4];
  /**
   * Fixed pool of ten slots. findFreeSlot picks from it by the visible flag, and initSlots creates
   * the objects once.
   */
  static SpriteState[] actors = new SpriteState[10];
  private static Sprite[] sprites = new Sprite[10];
  private static Sprite[] pendingSprites = new Sprite[3];
  private static int difficulty3;
  public static Animation[] sprites2;

  /**
   * Builds the 5 x 6 grid of level buttons for the current world and places
   * the arrow and cursor sprites.
   */
  private static void initLevel2() {
    // Fixes the grid at 5 columns by 6 rows, so the button array always has 30 entries.
    scrollX = 0;
    rows = 6;
    columns = 5;
    timeLimit = 600;
    (arrowSprite = new SoundPlayer(sprites2[34], 0, 0)).play(0, -1);
    cursorSprite5 = new SoundPlayer(sprites2[9], 0, 0);
    // Splits the chosen level index into grid coordinates, for example argIndex 7 with 5 columns
    // gives row 1, column 2.
    cursorRow2 = argIndex / columns;
    cursorCol2 = argIndex % columns;
    levelButtons = new SoundPlayer[columns * rows];
    // Offset into the world's tile list, so the button at grid index i reads entry i plus start.
    int start = getStart(worldIndex);

    for (int row = 0; row < rows; ++row) {
      for (int col = 0; col < columns; ++col) {
        int index = row * columns + col;
        short tile = levelTiles[worldIndex][index + start][11];
        // The frame of sprites2[34] at the button's index gives the button's screen position
        // through measureBuffer.
        sprites2[34].getFramePosition(0, 0, index, measureBuffer, 0);
        levelButtons[index] = new SoundPlayer(sprites2[9], measureBuffer[0], measureBuffer[1]);
        // The animation is picked from the tile value in groups of seven: tile 2 plays 53 when
        // tileTypeAt(row) is 0 and 52 otherwise.
        if (tileTypeAt(row) == 0) {
          levelButtons[index].play(39 + tile * 7, -1);
        } else {
          levelButtons[index].play(38 + tile * 7, -1);
        }
      }
    }
  }

  /**
   * Reads unlockFlags through KeyTable.keysActive, so index must be a valid position in
   * keysActive, and the value found there must be a valid index into unlockFlags.
   */
  private static int tileTypeAt(int index) {
    return unlockFlags[KeyTable.keysActive[index]];
  }

  /**
   * Checks whether the given value is in the active-keys list.
   *
   * @param tile the value to check
   * @return true if the value is present in {@link KeyTable#keysActive}
   */
  private static boolean containsTile(int tile) {
    boolean found = false;
    // The loop condition stops at the first match, and an empty keysActive gives false.
    for (int i = 0; i < KeyTable.keysActive.length && !found; ++i) {
      if (KeyTable.keysActive[i] == tile) {
        found = true;
      }
    }
    return found;
  }

  /**
   * Draws a badge over each level button whose entry in {@code levelFlags}
   * is not negative.
   */
  private static void drawTiles() {
    // Indexes levelFlags in rows of ten starting at row 8, so the 30 buttons read rows 8 to 10,
    // columns 1 to 10. Column 0 is never read here.
    for (int i = 0; i < columns * rows; ++i) {
      int row = 8 + i / 10;
      int col = i % 10;
      int badge;
      if ((badge = levelFlags[row][col + 1]) >= 0) {
        sprites2[34].getFramePosition(0, 0, i, measureBuffer, 0);
        // The badge X is shifted left by scrollX, which keeps it aligned with the scrolled grid.
        sprites2[27].drawFrame(BaseCanvas.graphics, badge, measureBuffer[0] - scrollX,
            measureBuffer[1], 0);
      }
    }
  }

  /**
   * Draws the level grid, the title, the level counter and, for a locked
   * row, its hint text.
   */
  private static void drawLevelScreen() {
    arrowSprite.draw();
    for (int i = 0; i < levelButtons.length; i++) {
      levelButtons[i].draw();
    }
    cursorSprite5.draw();
    // drawTextFrom returns the Y below the text it drew, which chains the title, counter and hint
    // downward; -1 is passed as the Y of the first call.
    int textY = drawTextFrom(0, -1, BaseCanvas.getText(currentTextId), true);
    // Builds text 295, a space, then the one-based level number over the total, for example
    // argIndex 7 gives "... 8/30".
    String counter = new StringBuffer().append(BaseCanvas.getText(295)).append(" ").append(argIndex + 1)
        .append("/").append(columns * rows).toString();
    textY = drawTextFrom(0, textY, counter, false);
    // The hint text is chosen per row as 82 plus the cursor row, and it is shown only while
    // tileTypeAt for that row is 0.
    if (tileTypeAt(cursorRow2) == 0) {
      drawTextFrom(0, textY, BaseCanvas.getText(82 + cursorRow2), false);
    }
    // Drawn last so the badges sit on top of the buttons and text.
    drawTiles();
  }

  /**
   * Stores a rectangle.
   *
   * @param x left edge
   * @param y top edge
   * @param w width
   * @param h height
   */
  private static void setViewport(int x, int y, int w, int h) {
    viewX = x;
    viewY = y;
    viewW = w;
    viewH = h;
  }

  /**
   * Handles pointer-down events — records the position, and the time when
   * the press is in the top-left corner.
   *
   * @param x screen X coordinate
   * @param y screen Y coordinate
   */
  protected final void pointerPressed(int x, int y) {
    lastIndexA = x;
    lastIndexB = y;
    // The press point is stored twice: lastIndexA and lastIndexB keep it as the drag origin, while
    // cursorY4 and cursorX6 follow later drags.
    cursorY4 = x;
    cursorX6 = y;
    // A press inside the inclusive 40 by 30 box at the top-left corner stamps lastTapTime in
    // milliseconds.
    if (isDragWithin(0, 0, 40, 30)) {
      lastTapTime = System.currentTimeMillis();
    }
  }

  /**
   * Handles pointer-up events — stores the final position and ends a drag.
   *
   * @param x screen X coordinate
   * @param y screen Y coordinate
   */
  protected final void pointerReleased(int x, int y) {
    nextActionA = x;
    nextActionB = y;
    released = true;
    if (dragged) {
      dragged = false;
    }
  }

  /**
   * Handles pointer-drag events — marks drag if moved more than 5px from press point.
   *
   * @param x screen X coordinate
   * @param y screen Y coordinate
   */
  protected final void pointerDragged(int x, int y) {
    cursorY4 = x;
    cursorX6 = y;
    // A drag counts only after moving more than 5 pixels on either axis from the press point, and
    // it stays set until pointerReleased clears it.
    if (!dragged
        && (Math.abs(lastIndexA - x) > 5 || Math.abs(lastIndexB - y) > 5)) {
      dragged = true;
    }
  }

  /**
   * Checks whether the last tap landed inside the given axis-aligned rectangle.
   *
   * @param x rectangle left edge
   * @param y rectangle top edge
   * @param w rectangle width in pixels
   * @param h rectangle height in pixels
   * @return true if the last action coordinates are within the bounds
   */
  private static boolean hitTapArea(int x, int y, int w, int h) {
    return isTapWithin(x, y, w, h);
  }

  /**
   * Checks whether the last tap is within the given rectangle.
   *
   * @param x rectangle left edge
   * @param y rectangle top edge
   * @param w rectangle width in pixels
   * @param h rectangle height in pixels
   * @return true if the last action coordinates are within the bounds
   */
  private static boolean isTapWithin(int x, int y, int w, int h) {
    // Both edges are inclusive, so a rectangle of width w covers w + 1 pixel columns.
    if (lastActionA >= x && lastActionA <= x + w && lastActionB >= y
        && lastActionB <= y + h) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether the current drag cursor position is within the given rectangle.
   *
   * @param x rectangle left edge
   * @param y rectangle top edge
   * @param w rectangle width in pixels
   * @param h rectangle height in pixels
   * @return true if the cursor position is within the bounds
   */
  private static boolean isDragWithin(int x, int y, int w, int h) {
    if (cursorY4 >= x && cursorY4 <= x + w && cursorX6 >= y
        && cursorX6 <= y + h) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether the last tap Y coordinate lies between 0 and
   * {@link BaseCanvas#getScreenHeight()}.
   */
  private static boolean isTapOnScreen() {
    if (lastActionB >= 0 && lastActionB <= BaseCanvas.getScreenHeight()) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Checks whether the last tap was above the bottom margin, or between the
   * left and right margins.
   */
  private static boolean isTapOnBoard() {
    // Either test alone is enough: any tap in the band above the bottom margin passes, and below
    // that band only taps strictly between the two side margins pass.
    if (lastActionB < BaseCanvas.getScreenHeight() - marginY && lastActionB >= 0) {
      return true;
    } else if (lastActionA > marginX && lastActionA < 240 - marginX) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Binary search for the index whose [start, end] range contains
   * {@code value}.
   *
   * @param value  target key
   * @param starts interval starts, sorted
   * @param ends   interval ends parallel to starts
   * @return the index of the matching interval, or -1
   */
  private static int binarySearchRange(int value, int[] starts, int[] ends) {
    // Needs starts sorted ascending and ends at least as long as starts. For starts {0,40,80},
    // ends {30,70,110} and value 50, the first midpoint 1 matches. Value 35 moves hi to 0 and then
    // lo to 1, so the search ends with -1.
    int lo = 0;
    int hi = starts.length - 1;

    while (lo <= hi) {
      int mid = (lo + hi) / 2;
      int start = starts[mid];
      int end = ends[mid];
      if (start <= value) {
        if (value <= end) {
          return mid;
        }

        lo = mid + 1;
      } else if (start > value) {
        hi = mid - 1;
      }
    }

    return -1;
  }

  /**
   * Finds the button band containing the last tap and, if the tap is within
   * 60 pixels of that button's X, queues key 11 and requests a redraw.
   */
  private static void handleHit() {
    int band;
    // Uses buttonY as range starts and buttonW as range ends to find which band holds the tap's Y.
    if ((band = binarySearchRange(lastActionB, buttonY, buttonW)) == -1) {
      return;
    }
    // The band's X is read at twice the band index, and the tap passes when it is within 60 pixels
    // on either side, inclusive.
    if (lastActionA >= buttonX[band << 1] - 60
        && lastActionA <= buttonX[band << 1] + 60) {
      // Queues key 11 through cursorId, so the next key poll reports it as if it had been pressed.
      cursorId = 11;
      needsRedraw2 = true;
    }
  }

  /**
   * Returns the queued key if there is one, otherwise the lowest-numbered
   * pressed key.
   *
   * @return index (0..19) of the pressed key, or -1 if none
   */
  private static int firstPressedKey() {
    if (cursorId != 257) {
      // The queued key wins over real input. clearPending is raised, but cursorId itself is left
      // unchanged here.
      clearPending = true;
      return cursorId;
    } else {
      int i;
      // Key state comes in one of two forms: a per-key state array, where 1 means pressed, or a
      // bitmask with bit i for key i. Only keys 0 to 19 are checked, lowest first.
      if (LevelLoader.useKeyArray) {
        for (i = 0; i < 20; ++i) {
          if (BaseCanvas.keyStates[i] == 1) {
            return i;
          }
        }

        return -1;
      } else if (BaseCanvas.keysPressed == 0) {
        return -1;
      } else {

        for (i = 0; i < 20; ++i) {
          if ((BaseCanvas.keysPressed & 1 << i) != 0) {
            return i;
          }

        }

        return -1;
      }
    }
  }

  /**
   * Returns the queued key if there is one, otherwise the lowest-numbered
   * released key.
   *
   * @return index (0..19) of the released key, or -1 if none
   */
  private static int firstReleasedKey() {
    if (cursorId != 257) {
      clearPending = true;
      return cursorId;
    } else {
      int i;
      if (LevelLoader.useKeyArray) {
        for (i = 0; i < 20; ++i) {
          // In the array form any negative state counts as released, while the bitmask form tests
          // bit i of keysReleased.
          if (BaseCanvas.keyStates[i] < 0) {
            return i;
          }
        }

        return -1;
      } else if (BaseCanvas.keysReleased == 0) {
        return -1;
      } else {

        for (i = 0; i < 20; ++i) {
          if ((BaseCanvas.keysReleased & 1 << i) != 0) {
            return i;
          }

        }

        return -1;
      }
    }
  }

  /**
   * Integer sine lookup, with the angle in units of 1/1024 of a turn; the
   * table holds one quarter period.
   */
  public static final int sinLookup(int angle) {
    int index;
    // Masking with 1023 wraps any angle, negative ones included, into one turn. For example -1
    // becomes 1023 and gives -sineTable[0]. Angle 300 falls in the second quarter and reads the
    // mirrored index 255 - 44 = 211.
    if ((index = angle & 1023) < 256) {
      return sineTable[index];
    } else if (index < 512) {
      return sineTable[255 - (index & 255)];
    } else {
      // The third quarter reads the table forwards and negates it, and the fourth reads it
      // mirrored and negates it.
      return index < 768 ? -sineTable[index & 255]
          : -sineTable[255 - (index & 255)];
    }
  }

  /** Integer cosine lookup — cos(angle) = sin(angle + 90°). */
  public static final int cosLookup(int angle) {
    // Adding 256, a quarter turn, shifts sine into cosine, for example cos(0) reads sin(256).
    return sinLookup(angle + 256);
  }

  /**
   * Integer two-argument arctangent lookup. Returns the angle (in 1/1024 turns)
   * for the vector ({@code x}, {@code y}), picking the quadrant explicitly and
   * looking the ratio up in the table.
   */
  public static final int atan2Lookup(int y, int x) {
    if (x == 0) {
      // On the vertical axis the result is a quarter or three quarters of a turn. (0,0) returns
      // 256.
      return y >= 0 ? 256 : 768;
    } else {
      int ratio;
      if (x > 0) {
        if (y >= 0) {
          if (x >= y) {
            // Each octant divides the smaller magnitude by the larger and scales by 255, so the
            // index stays in 0 to 255. For example x 100, y 50 gives index 127.
            ratio = y * 255 / x;
            return arcTable[ratio];
          } else {
            ratio = x * 255 / y;
            // When |y| exceeds |x|, the table angle is taken from the nearest axis, here 256, to
            // mirror the octant.
            return 256 - arcTable[ratio];
          }
        } else {
          int negY = -y;
          if (x >= negY) {
            ratio = negY * 255 / x;
            return 1024 - arcTable[ratio];
          } else {
            ratio = x * 255 / negY;
            return 768 + arcTable[ratio];
          }
        }
      } else {
        int negX = -x;
        if (y >= 0) {
          if (negX >= y) {
            ratio = y * 255 / negX;
            return 512 - arcTable[ratio];
          } else {
            ratio = negX * 255 / y;
            return 256 + arcTable[ratio];
          }
        } else {
          int negY2 = -y;
          if (negX >= negY2) {
            ratio = negY2 * 255 / negX;
            return 512 + arcTable[ratio];
          } else {
            ratio = negX * 255 / negY2;
            return 768 - arcTable[ratio];
          }
        }
      }
    }
  }

  /**
   * Creates the fixed pool of 10 {@link SpriteState}s, each with a
   * 180-element tile array, resets all slots and picks the font sprite.
   */
  public static final void initSlots() {
    for (int i = 0; i < 10; ++i) {
      // Only empty entries are created, so calling this again keeps the existing slot objects and
      // their 180-entry tile arrays.
      if (actors[i] == null) {
        actors[i] = new SpriteState();
        actors[i].tiles = new Bubble[180];
      }
    }

    // This reset hands no sprites back, because resetSlots2 passes leaveHandlesBusy as true.
    resetSlots2();
    fontSprite = sprites2[23];
  }

  /**
   * Resets all 10 slots via {@link #releaseSlot}, clears the sprite arrays
   * and zeroes {@link #activeBubbles2}.
   */
  public static final void resetSlots2() {
    for (int i = 0; i < 10; ++i) {
      releaseSlot(i, true);
      sprites[i] = null;
    }

    for (int i = 0; i < 3; ++i) {
      pendingSprites[i] = null;
    }

    // Forced to zero after the per-slot subtractions in clearSlotBuffers, so the count starts
    // clean.
    activeBubbles2 = 0;
  }

  /**
   * Returns the lowest-indexed inactive slot, or -1 if all 10 are occupied.
   */
  private static int findFreeSlot() {
    for (int i = 0; i < 10; ++i) {
      if (!actors[i].visible) {
        return i;
      }
    }

    return -1;
  }

  /**
   * Clears one slot. Unless {@code leaveHandlesBusy} is set, the sprites of a
   * visible slot are handed back according to its kind; then all fields are
   * reset.
   */
  private static void releaseSlot(int slot, boolean leaveHandlesBusy) {
    SpriteState state = actors[slot];
    // Runs first for every slot, visible or not, so its tile count is always taken off
    // activeBubbles2.
    clearSlotBuffers(slot);
    if (state.visible) {
      // The width field holds the slot kind set by setSlotState, and it decides how the sprites go
      // back. Kinds other than 0, 2, 3, 4 and 8 return nothing.
      if (state.width == 0) {
        if (!leaveHandlesBusy) {
          Sprite.recycle(state.leftSprite, 5, 10);
          // Kind 0 also keeps the left sprite in the sprites array under this slot, then recycles
          // its first repeats animations.
          sprites[slot] = state.leftSprite;

          for (int i = 0; i < state.repeats; ++i) {
            Sprite.recycle(state.animList[i], 5, 10);
          }
        }
      } else if (state.width == 2) {
        if (!leaveHandlesBusy) {
          Sprite.recycle(state.leftSprite, 1, 10);
          for (int i = 0; i < 6; ++i) {
            // Kind 2 recycles six animations with consecutive values 14 to 19.
            Sprite.recycle(state.animList[i], i + 14, 10);
          }
        }
      } else if (state.width == 3) {
        if (!leaveHandlesBusy) {
          Sprite.recycle(state.leftSprite, 2, 30);
        }
      } else if (state.width == 4) {
        // Kind 4 frees its sprite only when cols is at least 20000, and kind 8 only while
        // difficulty3 is 1.
        if (state.cols >= 20000 && !leaveHandlesBusy) {
          Sprite.free(state.leftSprite);
        }
      } else if (state.width == 8 && difficulty3 == 1) {
        if (!leaveHandlesBusy) {
          Sprite.free(state.leftSprite);
        }
      }
    }

    state.height = 0;
    state.scrollX = 0;
    state.speed = 0;
    state.cols = 0;
    state.width = 0;
    // tileH resets to -1 rather than 0, and duration resets to BaseCanvas.defaultDuration.
    // variant, option, maxTicks and tick are left as they were.
    state.tileH = -1;
    // Clearing visible is what lets findFreeSlot hand this slot out again.
    state.visible = false;
    state.hp = 0;
    state.mp = 0;
    state.gold = 0;
    state.score = 0;
    state.tileOffset = 0;
    state.pointX = 0;
    state.pointY = 0;
    state.targetX = 0;
    state.targetY = 0;
    state.startX = 0;
    state.startY = 0;
    state.flipped = false;
    state.angle = 0;
    state.leftSprite = null;
    state.rightSprite = null;
    state.animList = null;
    state.frame = 0;
    state.blinking = false;
    state.phase = 0;
    state.startTime = 0;
    state.endTime = 0;
    state.duration = BaseCanvas.defaultDuration;
    state.delay = 0;
    state.index = 0;
    state.repeats = 0;
    state.data = null;
    state.active = false;
  }

  /**
   * Drops the tiles of a single slot, takes their count off
   * {@link #activeBubbles2}, and clears the tileset, clip and color fields.
   */
  private static void clearSlotBuffers(int slot) {
    SpriteState state = actors[slot];
    // tileW is the slot's share of activeBubbles2, so it is subtracted before being zeroed.
    activeBubbles2 -= state.tileW;

    for (int i = 0; i < 180; ++i) {
      state.tiles[i] = null;
    }

    state.tileW = 0;
    state.tileset = null;
    state.clipX = 0;
    state.clipY = 0;
    state.clipW = 0;
    state.red = 0;
    state.green = 0;
    state.blue = 0;
    state.alpha = 0;
  }

  /**
   * Sets the actor's position and its target to the same point.
   */
  public static final void setSlotPosition(int slot, int x, int y) {
    SpriteState state;
    (state = actors[slot]).pointX = x;
    state.pointY = y;
    // The target is set to the new point, so position and target start out equal.
    state.targetX = state.pointX;
    state.targetY = state.pointY;
  }

  /**
   * Writes the kind and the five state values of a slot in one call.
   */
  public static final void setSlotState(int slot, int kind, int tileH, int variant,
      int option, int maxTicks, int tick) {
    SpriteState state;
    (state = actors[slot]).width = kind;
    state.tileH = tileH;
    state.variant = variant;
    state.option = option;
    state.maxTicks = maxTicks;
    state.tick = tick;
  }

}

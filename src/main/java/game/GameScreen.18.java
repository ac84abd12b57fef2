/*
 * Drives a player sprite through two play modes that share one set of state constants. In the
 * stair mode, setState walks, climbs and aligns the sprite over half-column heights kept in
 * columnTops, and drops four-bubble pieces onto the lowest spots. In the ghost mode, updateFrame
 * and changeState run an idle hint, a ring of ghosts that rotates around the start block, and an
 * extra ghost that follows a saved aim. All state is static, so only one game runs at a time, and
 * initGame must run before updateFrame because it creates the sprite and the ghost arrays. Sprite
 * end events 68, 69 and 50 pass animation ends back to the state machines, and checkHit lets shots
 * act on the ghosts.
 */
package game;

/**
 * Every member shown is static, so the interfaces add no per-instance state, and all methods read
 * and write the same fields.
 */
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Updatable {

    // States shared by the stair-building mode and the ghost mode
    private static final int STATE_SLIDING_LEFT = 0;
    /**
     * Build states are tested as a range: setState treats values 2 through 4 as one contiguous
     * block and adds 5 separately, so the order of these values matters.
     */
    private static final int STATE_SLIDING_RIGHT = 1;
    private static final int STATE_BUILD_LEFT = 2;
    private static final int STATE_BUILD_RIGHT = 3;
    private static final int STATE_BUILD_COLUMN = 4;
    private static final int STATE_ALIGN = 5;
    private static final int STATE_NORMAL = 6;
    private static final int STATE_PAUSED = 1000;      // a life was lost
    private static final int STATE_OVER = 1001;
    private static final int HIT_IDLE = 1002;

    private static final int STAIR_HEIGHT = 1114112;  // 17 in 16.16 fixed point
    private static final int STAIR_WIDTH = 1245184;   // 19 in 16.16 fixed point
    private static final int MAX_AGENTS = 10;
    private static final int IDLE_DELAY = 15000;      // ms without a move before a hint starts
    private static final int NUM_GHOSTS = 6;

    private static SoundPlayer soundPlayer = null;
    private static byte[] packedBytes;
    private static byte[] rawBytes;
    private static boolean paused3 = false;
    private static int worldIndex;
    private static int difficulty2;
    private static int[] stepCounts = {4};
    private static int currentTextId;
    private static int bonusTimer;
    private static int dialogParam;
    private static int cooldown;
    private static int[] bubbleCounts2 = new int[5];
    private static byte[] levelBytes2;
    private static byte[] sequenceDirections = new byte[6];
    private static byte[] bufferedDirections = new byte[6];
    private static short[] previousDirections = new short[6];
    public static boolean demoMode;
    public static int ammo;
    public static int bombCount2;
    public static int comboCount2;
    private static SoundPlayer[][] spriteGrid = null;
    /**
     * Indexed by slot. Columns 0 and 1 are read as the slot's x and y when ghosts are moved and
     * hit-tested.
     */
    private static int[][] activeSlots = new int[50][11];
    private static int[] nextBubbleTypes = new int[8];
    private static int[] columnXs;
    private static int[] labelIds;
    private static boolean dirty2 = false;
    private static boolean inputLocked = false;
    private static boolean busy = false;
    private static boolean frozen = false;
    private static boolean columnsChanged;
    /**
     * Holds MAX_AGENTS entries. hasRunAhead reads every entry, so none may be null while it runs.
     */
    static SpriteState[] actors = new SpriteState[10];
    private static int difficulty3;
    private static Sprite backdrop2;
    /**
     * Current state of whichever machine is running. setState and changeState both write it and do
     * nothing further when the value does not change.
     */
    private static int actionType;
    /**
     * Lives left. initGame sets it to 3, and the life-lost branches count it down.
     */
    private static int hitsLeft;
    private static Bubble currentBall;
    private static int boardIndex;
    /**
     * Level grid of colour indices. Negative entries count as empty and are skipped when the used
     * colours are collected.
     */
    private static int[][] terrain;
    private static int usedTileMask;
    /**
     * Set by findNearestNeighbor to (i + 3) % 6, where i is the loop index of the winning
     * neighbour.
     */
    private static int bestDir;
    private static int destX2;
    private static int destY2;
    private static int maxTurns;
    private static SpriteState actor;
    private static int currentLevel;
    /**
     * Height the sprite stands on, compared against columnTops entries to detect steps.
     */
    private static int cursorHeight;
    private static int direction2;
    private static int pivotColumn;
    /**
     * boxX1/boxY1 and boxX2/boxY2 hold the start and end points of a build movement. BUILD_LEFT
     * sets them, and BUILD_COLUMN and ALIGN update the y values.
     */
    private static int boxX1;
    private static int boxY1;
    private static int boxX2;
    private static int boxY2;
    private static int shakeCounter;
    private static int spinAngle;
    private static boolean finishing;
    private static boolean aborted;
    private static boolean blockedTurn;
    /**
     * One entry per half column, 48 in all. centerColumn indexes the half column under the board's
     * point.
     */
    private static int[] columnTops;
    private static int centerColumn;
    private static int minColumn;
    private static int maxColumn;
    /**
     * Flipped on every column step. It picks the sign of the half-column board shift and the
     * parity of the minColumn and maxColumn limits.
     */
    private static boolean dropRequested;
    /**
     * Added to every animation index in setState, so the stair animations form one block that this
     * value selects.
     */
    private static int rowOffset;
    private static SpriteState startBlock;
    private static int idleTimer;
    private static int startX2;
    private static int startY2;
    private static boolean flipFlag;
    private static int angle3;
    /**
     * Slot of each ring ghost, or -1 when that place in the ring is empty.
     */
    private static int[] ghostIds;
    /**
     * Radius of each ring ghost in fixed point. It grows from 0 towards ghostLimit, and a value
     * past ghostLimit marks a ghost that is flying away.
     */
    private static int[] ghostTimers;
    private static boolean ghostsActive;
    private static int extraSlot;
    private static int targetTimer;
    private static int targetFromX;
    private static int targetFromY;
    private static int savedX;
    private static int savedY;
    private static int targetSteps;
    /**
     * Full ring radius, reached after one second, because timers grow by ghostLimit per 1000 ms of
     * frameTime.
     */
    private static int ghostLimit = BaseCanvas.toFixed(57);
    /**
     * Free cell found by the last successful findFreeSpace.
     */
    private static int curX;
    private static int curY;
    public static Animation[] sprites2;

    // Finds the tile of the current board nearest to the sprite and stores its column and row.
    private static void findNearestTile() {
        // These stay 0 when no tile qualifies, so callers get column 0, row 0 by default.
        destX2 = 0;
        destY2 = 0;
        int spriteX = Sprite.getX(backdrop2);
        int spriteY = Sprite.getY(backdrop2);
        // The search starts at the square of the larger screen side, so any tile nearer than that
        // distance replaces it.
        int side = BaseCanvas.max(BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        int best = side * side;
        SpriteState board = actors[boardIndex];
        // The loop runs downwards with a strict "<", so on equal distances the tile with the
        // higher index wins.
        for (int i = board.tileW - 1; i >= 0; i--) {
            Bubble b = board.tiles[i];
            int distance;
            // Tiles with flag 0x10000 are ignored here, as they are in every other board search in
            // this class.
            if (b != null && (b.flags & 0x10000) == 0
                    && (distance = BaseCanvas.square(distanceBetween(b.screenX, b.screenY, spriteX, spriteY))) < best) {
                best = distance;
                destX2 = b.column;
                destY2 = b.row;
            }
        }
    }

    // Walks the six neighbours of a cell and returns the one nearest to the board's centre.
    private static Bubble findNearestNeighbor(int board, int column, int row) {
        // Starts on the neighbour one column to the right. Each pass then steps in direction (i +
        // 2) % 6, so the six passes walk round the ring and visit each neighbour once.
        int bx = column + 1;
        int by = row;
        SpriteState state = actors[board];
        // The board centre is converted from 16.16 to whole pixels so it can be compared with
        // Bubble.lastX/lastY, which are shifted the same way.
        int centerX = state.pointX >> 16;
        int centerY = state.pointY >> 16;
        Bubble nearest = null;
        int side = BaseCanvas.max(BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        int best = side * side;
        for (int i = 0; i < 6; i++) {
            int d = (i + 2) % 6;
            Bubble b;
            if ((b = findNodeAt(board, bx, by)) != null && (b.flags & 0x10000) == 0) {
                // locate is called for its side effect: it fills Bubble.lastX/lastY with the
                // neighbour's position, which the next line reads.
                Bubble.locate(boardIndex, bx, by, true, true);
                int distance;
                if ((distance = BaseCanvas.square(distanceBetween(Bubble.lastX >> 16, Bubble.lastY >> 16, centerX, centerY))) < best) {
                    nearest = b;
                    bestDir = (i + 3) % 6;
                    best = distance;
                }
            }
            // The step comes after the test, so the cell at column + 1 is checked before the first
            // move.
            bx += Bubble.stepColumn(d);
            by += Bubble.stepRow(d);
        }
        return nearest;
    }

    // Replaces every colour of the level grid that is no longer available.
    private static void replaceUnavailableColors() {
        // The mask is rebuilt from scratch on every call. Bit n is set when colour n appears
        // anywhere in the grid.
        usedTileMask = 0;
        int rows = terrain.length;
        for (int i = 0; i < rows; i++) {
            int cols = terrain[i].length;
            for (int j = 0; j < cols; j++) {
                int value;
                if ((value = terrain[i][j]) >= 0) {
                    usedTileMask |= 1 << value;
                }
            }
        }
        // Only colours 0 to 6 are checked. A colour is replaced only when it is used in the grid
        // but missing from Bubble.availableColors().
        int available = Bubble.availableColors();
        for (int color = 0; color < 7; color++) {
            if (((1 << color) & available) == 0 && ((1 << color) & usedTileMask) != 0) {
                // One replacement is picked per colour, so every cell of that colour gets the same
                // new colour. For example, all 3s might become 5.
                int replacement = pickColorIndex();
                int rowCount = terrain.length;
                for (int i = 0; i < rowCount; i++) {
                    int cols = terrain[i].length;
                    for (int j = 0; j < cols; j++) {
                        // For a colour in range, this bit test is the same as terrain[i][j] ==
                        // color.
                        if (((1 << terrain[i][j]) & (1 << color)) != 0) {
                            terrain[i][j] = replacement;
                        }
                    }
                }
            }
        }
    }

    /**
     * The loop lets one call chain into another state: a BUILD_COLUMN step can turn into
     * STATE_OVER or STATE_ALIGN by setting newState and continuing. The build-phase checks then
     * run again with actionType already updated.
     */
    private static void setState(int newState) {
        while (true) {
            // While building, a lost life only interrupts the build unless it was the last one
            if (actionType >= STATE_BUILD_LEFT && actionType <= STATE_BUILD_COLUMN || actionType == STATE_ALIGN) {
                if (newState == STATE_PAUSED) {
                    // With 3 lives, a hit during a build calls setLives(2), sets finishing and
                    // leaves the state as it is. With 1 life, the same hit becomes STATE_OVER.
                    if (hitsLeft > 1) {
                        setLives(hitsLeft - 1);
                        finishing = true;
                        return;
                    }
                    newState = STATE_OVER;
                } else if (newState == HIT_IDLE) {
                    // During a build, HIT_IDLE only raises the aborted flag and never changes the
                    // state.
                    aborted = true;
                    return;
                }
            }
            final int prev = actionType;
            actionType = newState;
            // Re-entering the current state returns here, so its animation and fields are not
            // reset.
            if (prev == actionType) return;

            switch (actionType) {
                case STATE_SLIDING_LEFT:
                    // Each state uses a pair of animations, and direction2 == 1 selects the second
                    // one of the pair.
                    Sprite.setAnimation(backdrop2, (direction2 == 1 ? 4 : 3) + rowOffset, 20);
                    shakeCounter = 0;
                    return;
                case STATE_SLIDING_RIGHT:
                    Sprite.setAnimation(backdrop2, (direction2 == 1 ? 6 : 5) + rowOffset, 20);
                    shakeCounter = 0;
                    return;
                case STATE_BUILD_LEFT:
                    Sprite.setAnimation(backdrop2, (direction2 == 1 ? 10 : 7) + rowOffset, 30);
                    // End event 69 reports that the animation has finished.
                    Sprite.setEndEvent(backdrop2, 69);
                    shakeCounter = 0;
                    // The build movement runs from the sprite's current pixel position to the top
                    // of the pivot half column.
                    boxX1 = backdrop2.x;
                    boxY1 = backdrop2.y;
                    boxX2 = columnToX(pivotColumn);
                    boxY2 = rowToY(pivotColumn);
                    return;
                case STATE_BUILD_RIGHT:
                    Sprite.setAnimation(backdrop2, (direction2 == 1 ? 11 : 8) + rowOffset, 30);
                    return;
                case STATE_BUILD_COLUMN:
                    // Every tile of the board moves up one row index, and one column as well in
                    // drop mode. The stairs shift as a whole while the sprite stays in place.
                    for (int i = actor.tileW - 1; i >= 0; i--) {
                        Bubble b = actor.tiles[i];
                        b.row--;
                        if (dropRequested) b.column++;
                    }
                    // shift the board by half a column
                    setSlotPosition(0, actor.pointX + (dropRequested ? -622592 : 622592), actor.pointY);
                    // The sprite's height is lowered by one to match the rows that were just
                    // shifted.
                    cursorHeight--;
                    if (dropRequested) { currentLevel++; pivotColumn++; } else { currentLevel--; pivotColumn--; }
                    // Subtracting -17 adds 17 pixels, which is one STAIR_HEIGHT, to the target y.
                    boxY2 -= -17;
                    // The flag is toggled before buildColumnTops, because that method reads it to
                    // set minColumn and maxColumn.
                    dropRequested = !dropRequested;
                    buildColumnTops();
                    currentLevel = pivotColumn;
                    // If both halves under the new pivot are empty, there is nothing to stand on
                    // and the game ends.
                    if (columnTops[pivotColumn] == -1000 && columnTops[pivotColumn - 1] == -1000) {
                        newState = STATE_OVER;
                        continue;
                    }
                    // If the sprite is above both halves and at least one of them holds a tile, it
                    // still needs to come down, so the step becomes an ALIGN.
                    if (cursorHeight > columnTops[currentLevel] && cursorHeight > columnTops[currentLevel - 1]
                            && (columnTops[currentLevel] != -1000 || columnTops[currentLevel - 1] != -1000)) {
                        newState = STATE_ALIGN;
                        continue;
                    }
                    Sprite.setAnimation(backdrop2, (direction2 == 1 ? 12 : 9) + rowOffset, 30);
                    Sprite.setEndEvent(backdrop2, 69);
                    return;
                case STATE_ALIGN:
                    // ALIGN targets the half column at currentLevel when it has a tile, and
                    // otherwise the one just left of it.
                    Sprite.setAnimation(backdrop2, 15 + rowOffset, 30);
                    shakeCounter = 0;
                    boxY1 = backdrop2.y;
                    if (columnTops[currentLevel] != -1000) {
                        boxY2 = rowToY(currentLevel);
                        cursorHeight = columnTops[currentLevel];
                        return;
                    }
                    boxY2 = rowToY(currentLevel - 1);
                    cursorHeight = columnTops[currentLevel - 1];
                    return;
                case STATE_NORMAL: {
                    Sprite.setAnimation(backdrop2, (direction2 == 1 ? 1 : 0) + rowOffset, 30);
                    Sprite.setEndEvent(backdrop2, 69);
                    // lowest column on each side of the current one; ties are broken at random
                    int bestLeft = 0;
                    int bestLeftVal = 1000;
                    int bestRight = 0;
                    int bestRightVal = 1000;
                    int ties = 0;
                    // The left scan stops before currentLevel - 3 and the right scan stops at
                    // currentLevel + 2. This keeps out the half columns under and next to the
                    // sprite.
                    for (int i = minColumn; i < currentLevel - 3; i++) {
                        if (columnTops[i] == -1000) continue;
                        // A strictly lower column resets ties to 2. Equal columns replace the
                        // choice at random, with ties growing each time, so later equals win less
                        // often.
                        if (columnTops[i] < bestLeftVal) { bestLeft = i; bestLeftVal = columnTops[i]; ties = 2; }
                        else if (columnTops[i] == bestLeftVal && BaseCanvas.random(0, ties) == 0) { bestLeft = i; bestLeftVal = columnTops[i]; ties++; }
                    }
                    for (int i = maxColumn; i >= currentLevel + 2; i--) {
                        if (columnTops[i] == -1000) continue;
                        if (columnTops[i] < bestRightVal) { bestRight = i; bestRightVal = columnTops[i]; ties = 2; }
                        else if (columnTops[i] == bestRightVal && BaseCanvas.random(0, ties) == 0) { bestRight = i; bestRightVal = columnTops[i]; ties++; }
                    }
                    // A piece goes left when the sprite is right of centre or nothing was found on
                    // the right. At exactly centerColumn with candidates on both sides, neither
                    // branch places a piece.
                    if ((currentLevel > centerColumn || bestRightVal == 1000) && bestLeftVal != 1000) {
                        // A piece spans eight half columns, pos to pos + 7. Starting 7 to the left
                        // puts its right end over the lowest column, limited by minColumn.
                        int start = bestLeft - 7;
                        if (start < minColumn) start = minColumn;
                        addPiece(4, start);
                    }
                    if ((currentLevel < centerColumn || bestLeftVal == 1000) && bestRightVal != 1000) {
                        // A start too far right is pulled back, so pos + 7 never passes maxColumn.
                        if (bestRight + 7 > maxColumn) bestRight = maxColumn - 7;
                        addPiece(4, bestRight);
                    }
                    return;
                }
                case STATE_PAUSED: {
                    // The sprite snaps to the pixel position of its current half column before the
                    // life-lost animation plays.
                    int xMid = columnToX(currentLevel);
                    int yMid = rowToY(currentLevel);
                    Sprite.setPosition(backdrop2, xMid, yMid);
                    Sprite.setAnimation(backdrop2, (direction2 == 1 ? 14 : 13) + rowOffset, 30);
                    // The last life ends with event 68. updateFrame turns that event into
                    // STATE_OVER through changeState.
                    setLives(--hitsLeft);
                    if (hitsLeft <= 0) {
                        Sprite.setEndEvent(backdrop2, 68);
                        return;
                    }
                    Sprite.setEndEvent(backdrop2, 69);
                    return;
                }
                case STATE_OVER:
                    // The game-over animation signals its end with event 50, not 69.
                    setLives(0);
                    Sprite.setAnimation(backdrop2, 2 + rowOffset, 30);
                    Sprite.setEndEvent(backdrop2, 50);
                    Sprite.setMirror(backdrop2, 0);
                    return;
                case HIT_IDLE:
                    Sprite.setAnimation(backdrop2, (direction2 == 1 ? 1 : 0) + rowOffset, 20);
                    Sprite.setMirror(backdrop2, 0);
                    break;
                default:
                    break;
            }
            return;
        }
    }

    // Highest tile row per half column; empty columns hold -1000.
    private static void buildColumnTops() {
        // The array is created on first use with 48 entries, which puts centerColumn at 24.
        if (columnTops == null) {
            columnTops = new int[48];
            centerColumn = columnTops.length / 2;
        }
        for (int i = columnTops.length - 1; i >= 0; i--) columnTops[i] = -1000;
        for (int i = 0; i < actor.tileW; i++) {
            Bubble b = actor.tiles[i];
            // Linked tiles (link != -1) and tiles with flag 0x10000 do not count towards the
            // heights.
            if (b.link != -1 || (b.flags & 0x10000) != 0) continue;
            int yi = b.row;
            // Each tile covers two half columns, j and j - 1. For example, column 1 and row 2 give
            // j = 2 + 2 + 24 = 28, so the tile covers 27 and 28 at height 2.
            int j = (b.column << 1) + b.row + centerColumn;
            if (columnTops[j] < yi) columnTops[j] = yi;
            j--;
            if (columnTops[j] < yi) columnTops[j] = yi;
        }
        // With dropRequested set, the range is 9 to 34. Without it, the range is 10 to 35.
        minColumn = centerColumn - 12 - (dropRequested ? 3 : 2);
        maxColumn = centerColumn + 10 + (dropRequested ? 0 : 1);
    }

    /**
     * Half columns are 9.5 pixels apart. For example, half column 26 maps to the board x plus 19.
     */
    private static int columnToX(int i) { return (actor.pointX >> 16) + ((i - centerColumn) * 19 >> 1); }
    /**
     * Each unit of height lifts the y by 17 pixels, and the result is raised a further 9 pixels.
     * For example, a height of 2 gives 34 pixels above pointY, minus 9.
     */
    private static int rowToY(int j) { return ((actor.pointY + columnTops[j] * -STAIR_HEIGHT) >> 16) - 9; }

    // Looks for five flat half columns in the walking direction that no piece of type 15 covers.
    private static boolean hasRunAhead() {
        // run counts consecutive half columns of equal height, depth is where the current run
        // began, and ref is that height.
        int depth = 0, run = 0, ref = -1000;
        for (int c = currentLevel; direction2 == 1 && c <= maxColumn || direction2 == -1 && c >= minColumn; c += direction2) {
            int sx = columnToX(c) << 16;
            boolean blocked = false;
            for (int k = 0; k < MAX_AGENTS; k++) {
                SpriteState s = actors[k];
                // A half column counts as blocked when its x lies within a visible width-15 slot's
                // red..green span, widened by one STAIR_WIDTH on each side.
                if (s.visible && s.width == 15 && sx >= s.pointX + s.red - STAIR_WIDTH && sx <= s.pointX + s.green + STAIR_WIDTH) { blocked = true; break; }
            }
            // A blocked, empty or different-height column starts a new run at c.
            if (blocked || ref != columnTops[c] || columnTops[c] == -1000) {
                run = 0; depth = c; ref = columnTops[c];
            }
            if (++run >= 5) {
                // Five equal columns fix the pivot inside the run. A run that starts at 30 gives
                // 33 when moving with direction2 == 1, and 28 when direction2 == -1.
                pivotColumn = direction2 == 1 ? depth + 3 : depth - 2;
                cursorHeight = columnTops[pivotColumn];
                return true;
            }
        }
        return false;
    }

    private static boolean checkDivergence() {
        int pos = cursorHeight;
        boolean changed = false;
        // The four half columns from currentLevel - 2 to currentLevel + 1 are compared with
        // cursorHeight. If all four match, nothing has changed and the method returns false.
        for (int offset = -2; offset <= 1; offset++) if (pos != columnTops[currentLevel + offset]) { changed = true; break; }
        if (!changed) return false;
        // It tries to build ahead first, then reverses direction and tries again. If both fail, it
        // aligns when the sprite stands above two non-empty halves, and otherwise the game is
        // over. A reversal is kept even when the second try fails.
        if (hasRunAhead()) {
            setState(STATE_BUILD_LEFT);
        } else {
            direction2 = -direction2;
            if (hasRunAhead()) {
                setState(STATE_BUILD_LEFT);
            } else if (cursorHeight > columnTops[currentLevel] && cursorHeight > columnTops[currentLevel - 1] && columnTops[currentLevel] != -1000 && columnTops[currentLevel - 1] != -1000) {
                setState(STATE_ALIGN);
            } else {
                setState(STATE_OVER);
            }
        }
        return true;
    }

    private static boolean checkTurn() {
        // blockedTurn is set by addPiece when a piece would overlap the sprite. The next check
        // then settles into STATE_NORMAL, which tries to drop pieces again.
        if (actionType == STATE_SLIDING_RIGHT && blockedTurn) { blockedTurn = false; setState(STATE_NORMAL); return true; }
        // This is the half column just outside the sprite's footprint: three ahead when moving
        // with direction2 == 1, four behind otherwise.
        int next = (direction2 == 1) ? currentLevel + 3 : currentLevel - 4;
        int pos = columnTops[next];
        if (pos != cursorHeight) {
            if (hasRunAhead()) {
                setState(STATE_BUILD_LEFT);
            } else {
                direction2 = -direction2;
                // spinAngle counts reversals. After maxTurns of them it resets, and the sprite
                // enters STATE_NORMAL instead of sliding again.
                if (++spinAngle >= maxTurns) { spinAngle = 0; setState(STATE_NORMAL); }
                else setState(STATE_SLIDING_LEFT);
            }
            return true;
        }
        return false;
    }

    // Drops a row of four bubbles over the half columns starting at pos.
    private static void addPiece(final int type, int pos) {
        int maxY = -1000;
        // maxY becomes the highest of the eight half columns the piece would cover.
        for (int i = 0; i <= 7; i++) { if (columnTops[pos + i] > maxY) maxY = columnTops[pos + i]; }
        // When maxY + pos is odd, the piece moves by one half column. It moves right if the column
        // just past it is no higher and there is room, and left otherwise.
        if (((maxY + pos) & 1) == 1) {
            if (columnTops[pos + 7 + 1] <= maxY && pos + 7 < maxColumn) pos++;
            else pos--;
        }
        // A piece overlapping currentLevel - 3 to currentLevel + 1 is not placed. Only blockedTurn
        // is set.
        if (pos + 7 > currentLevel - 3 && pos < currentLevel + 2) {
            blockedTurn = true;
            return;
        }
        int baseCol = pos;
        int count = 4;
        int slot;
        setSlotState(slot = findFreeSlot(), 15, -1, 0, 0, 0, 0);
        for (int i = 0; i < count; i++) {
            Bubble b;
            // obtain can return null, and a piece then has fewer than four bubbles.
            if ((b = Bubble.obtain()) != null) {
                b.color = pickColorIndex();
                placeBubble(b, slot, i, 0);
            }
        }
        // The slot's x comes from the start half column in 16.16, and its y is 0.
        setSlotPosition(slot, actor.pointX + 589824 + STAIR_WIDTH * (baseCol - centerColumn) / 2, 0);
    }

    private static void initGame() {
        // Any sprite from an earlier game is released before the new one is created.
        Sprite.release(backdrop2);
        backdrop2 = Sprite.create(sprites2[59], 0, BaseCanvas.getScreenWidth() >> 1, BaseCanvas.getScreenHeight() >> 1, 0, 400, 20, 1);
        // The start block is always actors[0]. Its pixel position is the centre of the ghost ring
        // and the start point of the extra ghost.
        startX2 = (startBlock = actors[0]).pointX >> 16;
        startY2 = startBlock.pointY >> 16;
        Sprite.setPosition(backdrop2, startX2, startY2);
        actionType = STATE_SLIDING_LEFT;
        idleTimer = 0;
        flipFlag = true;
        hitsLeft = 3;
        setLives(3);
        angle3 = 0;
        ghostIds = new int[NUM_GHOSTS];
        ghostTimers = new int[NUM_GHOSTS];
        // -1 marks an empty place in the ring. updateFrame skips these entries.
        for (int i = 0; i < NUM_GHOSTS; i++) ghostIds[i] = -1;
        ghostsActive = false;
        extraSlot = -1;
    }

    private static void releaseGhosts() {
        for (int i = 0; i < NUM_GHOSTS; i++) if (ghostIds[i] >= 0) resetGroup(ghostIds[i]);
        // ghostIds becomes null afterwards, so initGame must run again before the next
        // updateFrame.
        ghostIds = null;
        if (extraSlot >= 0) resetGroup(extraSlot);
    }

    private static void updateFrame() {
        // Event 68 comes from the last life being lost and ends the game, whatever the current
        // state is.
        if (removeEvent(68)) changeState(STATE_OVER);
        switch (actionType) {
            case STATE_SLIDING_LEFT:
                // The idle timer only runs while ghosts are active and no extra ghost exists. Any
                // other frame in this state resets it.
                if (ghostsActive && extraSlot == -1) {
                    // After 15000 ms the hint starts. The sprite flips, the aim is saved, and an
                    // extra ghost is sent out from the start point to walk three steps.
                    if ((idleTimer += BaseCanvas.frameTime) >= IDLE_DELAY) {
                        flipFlag = !flipFlag;
                        Sprite.setAnimation(backdrop2, flipFlag ? 4 : 5, 30);
                        Sprite.setMirror(backdrop2, flipFlag ? 0 : 1, 20);
                        saveAim();
                        targetFromX = startX2; targetFromY = startY2; targetTimer = 0; targetSteps = 3;
                        if ((extraSlot = allocSlot(targetFromX, targetFromY, 0, -1)) >= 0) setGroupSpeedMode(extraSlot, 1);
                    }
                } else idleTimer = 0;
                // ghostsActive is set again only if a free cell lies on the ring at distance 2 or
                // 5 around cell (0, 0).
                if (columnsChanged) {
                    columnsChanged = false; ghostsActive = false;
                    if (!findFreeSpace(2) && !findFreeSpace(5)) break;
                    ghostsActive = true;
                }
                break;
            case STATE_SLIDING_RIGHT:
                // This state and the next two move on only when the current animation raises event
                // 69.
                if (removeEvent(69)) changeState(STATE_SLIDING_LEFT);
                break;
            case STATE_PAUSED:
                // blink while the life-lost animation runs
                Sprite.setMirror(backdrop2, (System.currentTimeMillis() & 0x100L) != 0L ? 1 : 0);
                if (removeEvent(69)) changeState(STATE_SLIDING_RIGHT);
                break;
            case STATE_OVER:
                if (removeEvent(69)) changeState(STATE_SLIDING_LEFT);
                break;
            case HIT_IDLE:
                if (removeEvent(69)) {
                    flipFlag = !flipFlag;
                    Sprite.setAnimation(backdrop2, flipFlag ? 4 : 5, 30);
                    Sprite.setEndEvent(backdrop2, 69);
                }
                break;
            default:
                break;
        }

        // rotate the ghost ring
        if ((angle3 += BaseCanvas.toFixed(25) * BaseCanvas.frameTime / 1000) >= BaseCanvas.toFixed(360)) {
            angle3 -= BaseCanvas.toFixed(360);
        }
        // angle3 grows by 25 degrees per second in fixed point and wraps at 360. Each ghost adds i
        // / 6 of fullTurn, so the six are spaced evenly.
        for (int i = 0; i < NUM_GHOSTS; i++) {
            if (ghostIds[i] == -1) continue;
            // Outside demo mode, a ghost's radius stops at ghostLimit. A ghost already past that
            // limit, as set by checkHit, keeps growing without end.
            if (ghostTimers[i] <= ghostLimit && !demoMode) {
                if (ghostTimers[i] < ghostLimit) {
                    ghostTimers[i] += ghostLimit * BaseCanvas.frameTime / 1000;
                    if (ghostTimers[i] > ghostLimit) ghostTimers[i] = ghostLimit;
                }
            } else ghostTimers[i] += ghostLimit * BaseCanvas.frameTime / 1000;
            int k = BaseCanvas.multiply(BaseCanvas.sin(BaseCanvas.fullTurn * i / 6 + angle3 / 360), ghostTimers[i]);
            int m = BaseCanvas.multiply(BaseCanvas.cos(BaseCanvas.fullTurn * i / 6 + angle3 / 360), ghostTimers[i]);
            setSlotPosition2(ghostIds[i], startX2 + BaseCanvas.fromFixed(k), startY2 + BaseCanvas.fromFixed(m));
            // A ghost whose radius exceeds the screen height is released and its place in the ring
            // is freed.
            if (BaseCanvas.fromFixed(ghostTimers[i]) > BaseCanvas.getScreenHeight()) {
                resetGroup(ghostIds[i]); ghostIds[i] = -1;
            }
        }
        // Extra ghost that walks back along the saved aim
        if (extraSlot != -1) {
            // The extra ghost moves one step every 2000 ms. When no steps are left, it is
            // released.
            if ((targetTimer += BaseCanvas.frameTime) >= 2000) {
                if (targetSteps == 0) { resetGroup(extraSlot); extraSlot = -1; }
                else {
                    // If the saved aim cell is empty, a type-39 bubble is placed there before the
                    // ghost moves on.
                    if (findNodeAt(0, savedX, savedY) == null) {
                        Bubble b;
                        (b = Bubble.obtain()).type = 39;
                        b.color = pickColorIndex();
                        b.setStyle(1);
                        placeBubble(b, 0, savedX, savedY);
                    }
                    targetFromX = activeSlots[extraSlot][0]; targetFromY = activeSlots[extraSlot][1];
                    // A failed saveAim ends the walk, so the ghost heads off on its next leg.
                    if (saveAim()) targetSteps--; else targetSteps = 0;
                    targetTimer = 0;
                }
            }
            if (extraSlot != -1) {
                int tx, ty;
                if (targetSteps > 0) {
                    Bubble.locate(0, savedX, savedY, true, true);
                    tx = Bubble.lastX >> 16; ty = Bubble.lastY >> 16;
                } else { tx = BaseCanvas.getScreenWidth() >> 1; ty = 0; }
                // Linear interpolation over 2000 ms: at 1000 ms the ghost is halfway. With no
                // steps left, it heads to the top centre of the screen.
                int ghostX = targetFromX + (tx - targetFromX) * targetTimer / 2000;
                int ghostY = targetFromY + (ty - targetFromY) * targetTimer / 2000;
                setSlotPosition2(extraSlot, ghostX, ghostY);
            }
        }
    }

    private static void changeState(int v) {
        int old = actionType;
        actionType = v;
        // Unlike setState, there is no build-phase check and no loop. Only the ghost mode uses
        // this method.
        if (old == actionType) return;
        switch (actionType) {
            case STATE_SLIDING_LEFT:
                Sprite.setMirror(backdrop2, 0);
                Sprite.setAnimation(backdrop2, flipFlag ? 0 : 1, 20);
                return;
            case STATE_SLIDING_RIGHT:
                // At 2 lives, ghosts are added at places 0, 2 and 4. At 1 life, every place is
                // filled again, and ghosts that were flying away are replaced first.
                if (hitsLeft == 2) for (int i = 0; i < 3; i++) spawnGhost(i << 1);
                else if (hitsLeft == 1) {
                    for (int i = 0; i < NUM_GHOSTS; i++) {
                        if (ghostIds[i] >= 0 && ghostTimers[i] > ghostLimit) { resetGroup(ghostIds[i]); ghostIds[i] = -1; }
                        if (ghostIds[i] == -1) spawnGhost(i);
                    }
                }
                Sprite.setMirror(backdrop2, 0);
                Sprite.setAnimation(backdrop2, flipFlag ? 4 : 5, 30);
                Sprite.setEndEvent(backdrop2, 69);
                return;
            case STATE_PAUSED:
                // As in setState, the last life ends with event 68, and any other loss ends with
                // event 69.
                setLives(--hitsLeft);
                Sprite.setAnimation(backdrop2, flipFlag ? 2 : 3, 30);
                if (hitsLeft <= 0) {
                    Sprite.setEndEvent(backdrop2, 68);
                    return;
                }
                Sprite.setEndEvent(backdrop2, 69);
                return;
            case STATE_OVER:
                setLives(0);
                Sprite.setMirror(backdrop2, 0);
                Sprite.setAnimation(backdrop2, 6, 30);
                Sprite.setEndEvent(backdrop2, 50);
                return;
            case HIT_IDLE:
                Sprite.setMirror(backdrop2, 0);
                Sprite.setAnimation(backdrop2, flipFlag ? 4 : 5, 30);
                Sprite.setEndEvent(backdrop2, 69);
                break;
            default:
                break;
        }
    }

    private static void spawnGhost(int i) {
        ghostIds[i] = allocSlot(startX2, startY2, 0, -1);
        // The radius starts at 0, so a new ghost grows outward from the start point.
        if (ghostIds[i] >= 0) { setGroupSpeedMode(ghostIds[i], 0); ghostTimers[i] = 0; }
    }

    // A shot that touches a ghost is deflected; touching the extra ghost sends it away.
    static final void checkHit(Bubble s) {
        // Ghosts only block shots when difficulty3 is 3.
        if (difficulty3 != 3) return;
        for (int i = 0; i < NUM_GHOSTS; i++) {
            // Empty places and ghosts already flying away cannot be hit.
            if (ghostIds[i] == -1 || ghostTimers[i] > ghostLimit) continue;
            // The hit box is 32 by 32 pixels, centred on the ghost slot's x and y.
            if (s.overlaps(activeSlots[ghostIds[i]][0] - 16, activeSlots[ghostIds[i]][1] - 16, 32, 32)) {
                // The shot is deflected: its horizontal speed is halved, its vertical speed is
                // cleared, and flag 0x80000 is set.
                s.state = -2; s.speedX >>= 1; s.speedY = 0; s.flags |= 0x80000;
                // A radius one above ghostLimit makes updateFrame push this ghost outward until it
                // leaves the screen.
                ghostTimers[i] = ghostLimit + 1; setGroupSpeedMode(ghostIds[i], 1); return;
            }
        }
        // With targetSteps at 0, the extra ghost turns from where it is now towards the top
        // centre, and it is released 2000 ms later.
        if (extraSlot != -1 && s.overlaps(activeSlots[extraSlot][0] - 16, activeSlots[extraSlot][1] - 16, 32, 32)) {
            targetFromX = activeSlots[extraSlot][0]; targetFromY = activeSlots[extraSlot][1];
            targetSteps = 0; targetTimer = 0;
        }
    }

    // Searches the ring at the given distance around the origin cell for a free cell.
    private static boolean findFreeSpace(final int rangeT) {
        // Starts at (rangeT, 0) and walks six sides of rangeT steps each, which covers 6 × rangeT
        // cells. For rangeT 2, that is 12 cells.
        int bx = rangeT, by = 0;
        for (int i = 0; i < 6; i++) {
            int d = (i + 2) % 6;
            for (int j = 0; j < rangeT; j++) {
                Bubble b = findNodeAt(0, bx, by);
                // The first empty cell found is stored in curX/curY, and the search stops there.
                if (b == null) { curX = bx; curY = by; return true; }
                bx += Bubble.stepColumn(d); by += Bubble.stepRow(d);
            }
        }
        return false;
    }
}

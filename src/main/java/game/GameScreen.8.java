/*
 * Builds and tears down the per-tile screens of the game from two tables of short records,
 * levelTiles and collisionMap, indexed by tile and then by entry. Entry 0 of a levelTiles tile is
 * a header that names the screen type, a start entry and the entry that stands for the cursor.
 * openScreen reads that header and the tileData row of a screen id, loads item codes and the
 * selection into shared static fields, then branches on the screen type to set up sprites, cursor
 * and layout. closeScreen later releases what that branch made. Both read worldIndex, so
 * closeScreen must run before another openScreen replaces it.
 */
package game;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, GameConstants, Drawable, Positions {

    /**
     * Number of cells slots nulled when a type 13 screen closes.
     */
    private static final int CELLS_PER_TILE = 12;
    private static int stateTimer;
    private static int stateStep;
    private static int stateValue;
    private static int flags2 = 0;
    private static int chunkCount;
    private static int menuIndex;
    private static boolean menuActive;
    private static int menuOffset;
    private static int levelIndex;
    private static SoundPlayer cursorSprite = null;
    private static boolean paused3 = false;
    /**
     * Last selection per screen id, read back by openScreen to restore argIndex; sized for screen
     * ids 0 to 20.
     */
    private static int[] cellStates = new int[21];
    private static int[] currentArgs;
    /**
     * Item codes of the open screen, copied from data[2] onward of its tileData row; the low 28
     * bits are used as a string id.
     */
    private static int[] itemCodes = new int[50];
    private static int argIndex;
    private static int currentPage;
    private static int animTimer;
    private static int itemCount;
    private static int pageSize;
    private static boolean hasBlink;
    private static int worldIndex;
    private static int currentTextId;
    private static boolean redrawNeeded;
    private static int[] tableValues;
    private static boolean soundOn2 = false;
    private static boolean dialogFlag = false;
    private static byte[] rawData;
    public static int gameMode;
    private static int[] optionDeltas = new int[6];
    private static int animTicks;
    /**
     * Short records per tile: [0] is the kind, [3] a key for kind 2 entries, and [8] a
     * levelSprites slot and [9] a shown flag for kind 5 entries.
     */
    private static short[][][] collisionMap = null;
    /**
     * Same record layout as collisionMap, with entry 0 as a header: [0][0] names the entry holding
     * rows, flag and coordinates, [0][1] is the screen type, [0][2] the first entry of a cursor
     * grid and [0][3] the entry moved by setPosition. Other entries use [1] and [2] as x and y,
     * [4] as an offset past sprites2[9], [5] as the animation to play and [12] as a row count.
     */
    private static short[][][] levelTiles = null;
    private static SoundPlayer[] levelSprites = null;
    private static int levelIndex2;
    private static int maxLevel;
    private static boolean dirty4 = false;
    public static int[] unlockFlags;
    private static int[] bubbleCleared;
    private static int currentRow;
    private static int startX;
    private static int startY;
    private static int animTargetX;
    private static int animTargetY;
    private static SoundPlayer gunAnim;
    private static SoundPlayer bubbleSprite;
    private static int animState;
    private static int confirmFlag;
    private static int flipped;
    private static int variant = 0;
    private static int lastY = 0;
    private static int currentCell = 0;
    private static int cursorCol;
    private static int cursorRow;
    private static SoundPlayer[] cells = null;
    private static SoundPlayer[] itemSprites = null;
    private static SoundPlayer cursorSprite3 = null;
    private static SoundPlayer footerSprite = null;
    /**
     * Two ints per menu item: x, always 0 here, then the item's vertical centre.
     */
    private static int[] buttonX;
    private static int[] buttonY;
    /**
     * Holds each item's bottom edge (sprite top plus height), while buttonY holds the top edge.
     */
    private static int[] buttonW;
    private static int angleBase;
    private static int panelWidth;
    private static int panelHeight;
    private static int padding;
    private static int lineGap;
    private static int pendingIndex;
    private static int cellFrame;
    private static int rowSpacing;
    private static int charHeight;
    private static int scrollLimit;
    private static int stepPhase;
    private static int cursorLimit;
    private static int modeFlag;
    private static int overlayMode;
    private static SoundPlayer arrowSprite = null;
    private static int currentState = 0;
    private static SoundPlayer cursorMarker = null;
    private static SoundPlayer buttonSprite2 = null;
    private static String[] leftLabels;
    private static String[] hintLabels;
    private static int[] labelIds;
    private static boolean fieldBlocked;
    private static SoundPlayer[] levelButtons = null;
    private static SoundPlayer cursorSprite5 = null;
    private static int lastNode = -1;
    private static boolean dirty2 = false;
    private static boolean busy = false;
    /**
     * Scratch for getFrameBounds; the code reads [1] as a top offset, [2] as a width and [3] as a
     * height.
     */
    private static int[] measureBuffer = new int[4];
    private static int eventsEnabled = 0;
    private static boolean isAiming = true;
    public static Animation[] sprites2;

    /**
     * Creates a sprite for every entry of kind 5, 11 or 23 from entry 1 on, stores it in the slot
     * named by [8] and sets [9] to 1. Each sprite uses sequence sprites2[9 + [4]] at ([1], [2])
     * and plays animation [5] with -1 as the second argument. The null test in the loop condition
     * makes a tile without records a no-op, and entry 0 is skipped because it is the header.
     */
    private static void spawnTileSprites(int tile) {
        for (int entry = 1; levelTiles[tile] != null && entry < levelTiles[tile].length;
                entry++) {
            if (levelTiles[tile][entry][0] == 5
                    || levelTiles[tile][entry][0] == 11) {
                final short idx = levelTiles[tile][entry][8];
                final int anim = 9 + levelTiles[tile][entry][4];
                final short x = levelTiles[tile][entry][1];
                final short y = levelTiles[tile][entry][2];
                levelSprites[idx] = new SoundPlayer(sprites2[anim], x, y);
                final short repeat = levelTiles[tile][entry][5];
                levelSprites[idx].play(repeat, -1);
                levelTiles[tile][entry][9] = 1;
            }
            // Kind 23 gets the same treatment as kinds 5 and 11, through a separate test.
            if (levelTiles[tile][entry][0] == 23) {
                final short idx = levelTiles[tile][entry][8];
                final int anim = 9 + levelTiles[tile][entry][4];
                final short x = levelTiles[tile][entry][1];
                final short y = levelTiles[tile][entry][2];
                levelSprites[idx] = new SoundPlayer(sprites2[anim], x, y);
                final short repeat = levelTiles[tile][entry][5];
                levelSprites[idx].play(repeat, -1);
                levelTiles[tile][entry][9] = 1;
            }
        }
    }

    /**
     * Drops the kind 5 sprites named by collisionMap and clears their [9] flags; unlike the
     * levelTiles helpers it starts at entry 0 and does not test the tile for null.
     */
    private static void clearCollisionSprites(int tile) {
        for (int entry = 0; entry < collisionMap[tile].length; entry++) {
            if (collisionMap[tile][entry][0] == 5) {
                final short idx = collisionMap[tile][entry][8];
                levelSprites[idx] = null;
                collisionMap[tile][entry][9] = 0;
            }
        }
    }

    /**
     * Reverse of spawnTileSprites for the same kinds, but it leaves each [9] flag at 1.
     */
    private static void clearTileSprites(int tile) {
        for (int entry = 1; levelTiles[tile] != null && entry < levelTiles[tile].length;
                entry++) {
            if (levelTiles[tile][entry][0] == 5
                    || levelTiles[tile][entry][0] == 11) {
                final short idx = levelTiles[tile][entry][8];
                levelSprites[idx] = null;
            }
            if (levelTiles[tile][entry][0] == 23) {
                final short idx = levelTiles[tile][entry][8];
                levelSprites[idx] = null;
            }
        }
    }

    /**
     * Header [0][3] gives the cursor entry, whose [8] gives the levelSprites slot; that slot must
     * already hold a sprite.
     */
    private static void playTileSprite(int tile, int animation) {
        final short idx1 = levelTiles[tile][0][3];
        final short idx2 = levelTiles[tile][idx1][8];
        levelSprites[idx2].play(animation, -1);
    }

    /**
     * The coordinates are narrowed to short, so values outside -32768 to 32767 wrap.
     */
    private static void setPosition(int tile, int x, int y) {
        final short idx = levelTiles[tile][0][3];
        levelTiles[tile][idx][1] = (short) x;
        levelTiles[tile][idx][2] = (short) y;
    }

    /**
     * Returns the first kind 2 entry whose [3] equals key; failing that, the last kind 2 entry
     * with [3] equal to 1, else -1. For kind 2 entries with [3] values 1, 3, 1 and key 5 the
     * result is entry 2; with key 3 the scan stops at entry 1.
     */
    private static int findEntry(int tile, int key) {
        int match = -1;
        int fallback = -1;
        for (int entry = 0;
                entry < collisionMap[tile].length && match == -1; entry++) {
            if (collisionMap[tile][entry][0] == 2) {
                if (collisionMap[tile][entry][3] == key) {
                    match = entry;
                } else if (collisionMap[tile][entry][3] == 1) {
                    fallback = entry;
                }
            }
        }
        if (match != -1) {
            return match;
        }

        return fallback;
    }

    private static int getStart(int tile) {
        final int start;
        return start = levelTiles[tile][0][2];
    }

    /**
     * Returns the last entry of the run of kind 4 entries that begins at the start entry. With
     * start 3, entries 3 to 5 of kind 4 and entry 6 of another kind, it returns 5; if the start
     * entry itself is not kind 4 it returns start.
     */
    private static int getEnd(int tile) {
        final int start;
        int end = start = getStart(tile);
        for (int entry = start;
                entry < levelTiles[tile].length
                && levelTiles[tile][entry][0] == 4;
                entry++) {
            end = entry;
        }

        return end;
    }

    // Sets up the screen of the given tile according to the tile's screen type.
    private static void openScreen(int screenId, int tile) {
        // screenId selects a tileData row whose [0] is the text id and whose entries from [2] on
        // are item codes; tile selects the levelTiles header that picks the branch below.
        short n = levelTiles[tile][0][0];
        final short face;
        // Entry [12] of the header's named entry gives the rows per page, and -1 there means the
        // default of 8.
        if ((face = levelTiles[tile][n][12]) == -1) {
            n = 8;
        } else {
            n = face;
        }
        final short rows = n;
        boolean active = false;
        n = levelTiles[tile][0][0];
        // hasBlink is true only when that entry's [9] flag is positive.
        if (levelTiles[tile][n][9] > 0) {
            active = true;
        }
        final int[] data = tileData[screenId];
        currentArgs = data;
        itemCount = data.length - 2;
        worldIndex = tile;
        currentTextId = data[0];
        hasBlink = active;
        for (int n4 = 2; n4 < itemCount + 2; ++n4) {
            itemCodes[n4 - 2] = data[n4];
        }

        currentPage = 0;
        animTimer = 0;
        pageSize = rows;
        // Restores the saved selection and falls back to 0 when it lies past the item count; an
        // index equal to itemCount is kept.
        argIndex = ((screenId < 0) ? 0 : cellStates[screenId]);
        if (argIndex > itemCount) {
            argIndex = 0;
        }

        // When the selection lies beyond the first page, animTimer receives how far past that
        // page's last row it is: pageSize 8 and argIndex 10 give 3.
        if (argIndex > pageSize - 1) {
            animTimer = argIndex - (pageSize - 1);
        }

        short type = levelTiles[worldIndex][0][1];
        switch (type) {
            case 3: {
                break;
            }
            case 13: {
                // currentCell becomes 1 once maxLevel reaches 1.
                currentCell = ((maxLevel >= 1) ? 1 : 0);
                locateCursor(2, 0, false);
                // cursorCol and cursorRow copy variant and lastY after locateCursor has run.
                cursorCol = variant;
                cursorRow = lastY;
                final int start = getStart(worldIndex);
                // The grid holds two entries per column, so the cursor entry is start + row + 2 *
                // col; column 1, row 0 is entry start + 2. The cursor entry is moved there before
                // initCells runs.
                final short x = levelTiles[worldIndex][start + cursorRow + (cursorCol << 1)][1];
                final short y = levelTiles[worldIndex][start + cursorRow + (cursorCol << 1)][2];
                setPosition(worldIndex, x, y);
                initCells();
                break;
            }
            case 10: {
                // type is reused here as the header's named entry, whose [13] and [14] give the
                // position passed to enterLevel after initLevel.
                type = levelTiles[worldIndex][0][0];
                final short x = levelTiles[worldIndex][type][13];
                final short y = levelTiles[worldIndex][type][14];
                initLevel();
                enterLevel(x, y);
                break;
            }
            case 24:
                switch (screenId) {
                    case 15:
                        setViewport(30, 116, 9, 10);
                        break;
                    case 19:
                        setViewport(14, 88, 8, 9);
                        break;
                }
                break;
            case 16: {
                switch (screenId) {
                    case 10:
                        setCursor(664, -1, 4, 19, 0, unlockFlags);
                        break;
                    case 11:
                        setCursor(706, 30, 0, -1, 2, bubbleCleared);
                        break;
                }
                break;
            }
            case 19: {
                initRows();
                break;
            }
            case 22: {
                initLevel2();
                break;
            }
            case 12: {
                // lastNode keeps levelIndex2 as it was on entry, before any branch below moves it.
                lastNode = levelIndex2;
                clearPending();
                clearVisited();
                flipped = 0;
                confirmFlag = 0;
                animState = 0;
                gunAnim = new SoundPlayer(sprites2[13], 0, 0);
                bubbleSprite = new SoundPlayer(sprites2[13], 0, 0);
                bubbleSprite.play(27 + maxLevel, -1);
                // If no world is selected, an animation starts from off-screen x -30 toward node 0
                // with animState 1; otherwise the cursor is placed directly on node levelIndex2
                // after advanceLevel. When chunkCount is 9 and levelIndex differs from
                // levelIndex2, animState 2 starts at node levelIndex2 and the bubble plays
                // animation 20 + levelIndex2 once.
                if (chunkCount != 9) {
                    if (hasSelectedWorld() == 0) {
                        argIndex = 0;
                        levelIndex2 = 0;
                        startX = -30;
                        startY = yOfIndex(0);
                        animTargetX = xOfIndex(argIndex);
                        animTargetY = yOfIndex(argIndex);
                        animTicks = 0;
                        flipped = 1;
                        setupLine();
                        animState = 1;
                    } else {
                        advanceLevel();
                        argIndex = levelIndex2;
                        currentRow = levelIndex2;
                        startX = xOfIndex(argIndex);
                        startY = yOfIndex(argIndex);
                        setPosition(worldIndex, startX, startY);
                    }
                } else if (levelIndex != levelIndex2) {
                    startX = xOfIndex(argIndex = levelIndex2);
                    startY = yOfIndex(argIndex);
                    animState = 2;
                    animTicks = 0;
                    flipped = 1;
                    confirmFlag = 1;
                    bubbleSprite.play(20 + levelIndex2, 1);
                    lastNode = levelIndex;
                } else {
                    advanceLevel();
                    argIndex = levelIndex2;
                    currentRow = levelIndex2;
                    startX = xOfIndex(argIndex);
                    startY = yOfIndex(argIndex);
                    setPosition(worldIndex, startX, startY);
                }
                break;
            }
            case 14: {
                resetState2();
                break;
            }
            case 20: {
                removeItem(189, true);
                removeItem(190, true);
                overlayMode = 0;
                modeFlag = 1;
                clearPending();
                if (eventsEnabled == 0) {
                    removeItem(76, true);
                }

                if (hasSelectedWorld() == 0) {
                    removeItem(211, true);
                }

                // Each pair of item codes is swapped one for the other by the state of isAiming,
                // soundOn2 and dialogFlag, so the menu shows the label that matches the current
                // setting.
                if (isAiming) {
                    replaceItem(194, 193);
                } else {
                    replaceItem(193, 194);
                }

                if (soundOn2) {
                    replaceItem(188, 187);
                } else {
                    replaceItem(187, 188);
                }

                if (dialogFlag) {
                    replaceItem(186, 185);
                } else {
                    replaceItem(185, 186);
                }

                if (gameMode == 2) {
                    removeItem(227, true);
                }

                stepPhase = 2;
                cursorLimit = 0;
                scrollLimit = 0;
                panelWidth = 120;
                panelHeight = 160;
                padding = 15;
                lineGap = 1;
                cellFrame = 5;
                pendingIndex = screenId;
                itemSprites = new SoundPlayer[itemCount];
                // charHeight is the height of one text line and textWidth the wrap width, both
                // measured from sprites2[20].
                sprites2[20].getFrameBounds(1, 0, 0, measureBuffer, 0, true);
                charHeight = measureBuffer[3];
                sprites2[20].getFrameBounds(1, 0, 1, measureBuffer, 0, true);
                final int textWidth = measureBuffer[2];
                int totalHeight = 0;
                if (cursorSprite3 == null) {
                    cursorSprite3 = new SoundPlayer(sprites2[20], 0, 0);
                }

                for (int n1 = 0; n1 < itemCount; ++n1) {
                    itemSprites[n1] = new SoundPlayer(sprites2[20], 0, 0);
                    // The mask keeps the low 28 bits of the code as the string id.
                    final String label = BaseCanvas.getString(itemCodes[n1] & 0xfffffff);
                    final Animation font = sprites2[cellFrame];
                    font.prepareText(label);
                    final short[] lines = font.wrapText(label, textWidth);
                    // One wrapped line picks animation 1, and two or more pick animation 2,
                    // because frame is capped at 1 before play(frame + 1).
                    int frame = lines[0] - 1;
                    new StringBuffer().append("size ").append(frame).toString();
                    if (frame > 1) {
                        frame = 1;
                    }
                    final int height = charHeight * lines[0];
                    itemSprites[n1].play(frame + 1, -1);
                    totalHeight += height;
                }

                // The top margin is 19% and the bottom margin 9% of the screen height: on a 320
                // pixel screen they are 60 and 28, which leaves 232.
                final int top = 19 * BaseCanvas.getScreenHeight() / 100;
                final int bottom = 9 * BaseCanvas.getScreenHeight() / 100;
                final int available = BaseCanvas.getScreenHeight() - top - bottom;
                // The free space is split into itemCount + 1 gaps and clamped to 5 to 16: 232
                // minus 120 of text over 6 items gives 112 / 7 = 16.
                if ((rowSpacing = (available - totalHeight) / (itemCount + 1)) > 16) {
                    rowSpacing = 16;
                }

                if (rowSpacing < 5) {
                    rowSpacing = 5;
                }

                buttonX = new int[itemCount << 1];
                buttonY = new int[itemCount];
                buttonW = new int[itemCount];
                // Items are stacked vertically, each centred between its neighbours.
                int y = top;
                int previousHeight = 0;
                for (int n1 = 0; n1 < itemCount; ++n1) {
                    final String label = BaseCanvas.getString(itemCodes[n1] & 0xfffffff);
                    final Animation font = sprites2[cellFrame];
                    font.prepareText(label);
                    final short[] lines = font.wrapText(label, textWidth);
                    final int height = charHeight * lines[0];
                    // Steps from the previous item's centre by half of each height plus the gap,
                    // so y is this item's centre; the first item lands at top + height / 2 +
                    // rowSpacing.
                    y += (height >> 1) + (previousHeight >> 1) + rowSpacing;
                    previousHeight = height;
                    buttonX[n1 << 1] = 0;
                    buttonX[(n1 << 1) + 1] = y;
                    final int currentFrame = itemSprites[n1].getCurrentFrame();
                    final int frame = itemSprites[n1].getFrame();
                    // The bounds of the frame the sprite is playing give its vertical extent
                    // around y.
                    itemSprites[n1].getSequence().getFrameBounds(currentFrame, frame, 0, measureBuffer, 0, true);
                    buttonY[n1] = y + measureBuffer[1];
                    buttonW[n1] = y + measureBuffer[1] + measureBuffer[3];
                }

                if (angleBase == 90) {
                    angleBase = 360;
                }

                updateRotation();
                footerSprite = new SoundPlayer(sprites2[20], 0, 0);
                footerSprite.play(0, -1);
                break;
            }
        }
    }

    // Releases what openScreen created for the current tile's screen type.
    private static void closeScreen() {
        final short type;
        // The branch comes from the header of worldIndex, which must still name the tile that was
        // opened last.
        switch (type = levelTiles[worldIndex][0][1]) {
            case 3: {
                break;
            }
            case 13: {
                for (int i1 = 0; i1 < CELLS_PER_TILE; ++i1) {
                    cells[i1] = null;
                }
                break;
            }
            case 10: {
                break;
            }
            case 12: {
                bubbleSprite = null;
                gunAnim = null;
                break;
            }
            case 16: {
                buttonSprite2 = (cursorMarker = null);
                break;
            }
            case 22: {
                for (int i1 = 0; i1 < levelButtons.length; ++i1) {
                    levelButtons[i1] = null;
                }

                levelButtons = null;
                cursorSprite5 = (arrowSprite = null);
                break;
            }
            case 19: {
                labelIds = null;
                hintLabels = null;
                leftLabels = null;
                break;
            }
            case 14: {
                currentState = -1;
                break;
            }
            case 20: {
                for (int i1 = 0; i1 < itemCount; ++i1) {
                    itemSprites[i1] = null;
                }

                // cursorSprite3 is not released, so openScreen reuses it on the next type 20
                // screen.
                itemSprites = null;
                footerSprite = null;
                break;
            }
        }
    }
}

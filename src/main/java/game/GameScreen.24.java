/*
 * Runs the per-state screen handlers of a state machine. Each runX(event) method takes an event
 * code: 0 enter, 1 update, 2 paint, 3 exit, and in the play state also 4. All of them share their
 * data through static fields. On update a handler reads firstReleasedKey() and treats 18, 5 or 11
 * as confirm and 19 as back; taps set cursorId to those same codes. A chosen action is staged in
 * actionCode, menuIndex, nextAction, nextArg1 and lastKey before requestSlot (14 after confirm, 13
 * after back), and every update ends with updateTransition(true). On exit most handlers store
 * argIndex into cellStates and set chunkCount, which later states read to decide where back or
 * confirm leads.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Per-state screen routines: scrolling credits text, world/level menu, board select,
// play screen, level select, results and paged story screens.
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {

    /**
     * Transition target staged before requestSlot or setCurrentIndex; read together with
     * actionCode, nextAction, nextArg1 and lastKey.
     */
    private static int menuIndex;

    private static int nextAction;

    /**
     * Second transition argument; stays -1 until some handler stages a transition that needs it.
     */
    private static int nextArg1 = -1;

    private static int lastKey = -1;

    /**
     * Marker of the state just left, written on exit (8, 9 or 23) or on confirm (20). Level
     * select, result and stage states branch on it to pick their return transition.
     */
    private static int chunkCount;

    /**
     * Vertical position of the scrolling credits text, in scaled units; converted with toScreenY
     * when drawn.
     */
    private static int menuIndex2;

    private static int activeCount;

    private static int frameCounter;

    private static int levelStep;

    private static int bonusStart;

    private static int difficulty;

    private static int levelIndex;

    private static byte[] buffer;

    private static byte[] levelData2;

    private static int cursorIndex = -1;

    private static int lastPage = -1;

    private static boolean paused3 = false;

    /**
     * Values saved per state, indexed by the state number given to enterState (6, 9, 10, 11) or by
     * a fixed slot (0, 1, 20); mostly copies of argIndex taken on exit.
     */
    private static int[] cellStates = new int[21];

    /**
     * String ids of selectable options; board select indexes it by levelIndex2, level select by
     * cursorRow + cursorCol * 2.
     */
    private static int[] itemCodes = new int[50];

    private static int argIndex;

    private static int currentPage;

    private static int itemCount;

    private static int actionCode;

    private static int worldIndex;

    private static int currentTextId;

    public static boolean achievementDone;

    private static boolean advanceRequested;

    private static int dialogTextId;

    private static int dialogParam;

    private static Image background;

    private static Graphics graphics;

    private static Image offscreenImage;

    private static byte[] byteBuffer;

    private static int moveSoundId;

    private static byte[] ammoCounts = new byte[6];

    private static int bannerY;

    private static int boardY;

    /**
     * The remaining fields hold screen-wide state that the handlers below read and write; the
     * comments on the handlers trace how each one is used.
     */
    private static Sprite banner;

    private static int fadeLevel;

    /**
     * Tile records per world; index 0 of each world is skipped and tile n is at n + 1, and element
     * 9 of a record is the flag that the play state's offscreen render sets and clears.
     */
    private static short[][][] levelTiles = null;

    private static int levelIndex2;

    /**
     * Per-row level cursor; slot 11 holds the main menu's level column, and the play state treats
     * -2 in a row as a special case.
     */
    private static int[] menuCursors;

    private static int menuRow;

    private static int maxLevel;

    private static int lastLevel;

    private static int lastLevelUnlocked;

    private static boolean dirty4 = false;

    private static int bonusFlag;

    /**
     * Per-row flag table with 14 columns; negative entries are reset to 0 for rows below maxLevel
     * when a new row unlocks.
     */
    private static int[][] levelFlags;

    private static int coinCount;

    private static int levelState;

    private static int phase = 0;

    private static int offsetX;

    private static int offsetY;

    private static int gridCols;

    private static int gridHeight;

    private static int orientation;

    private static int lastRow;

    /**
     * Set once the play board has been rendered offscreen, which switches play-state painting from
     * the two scrolled images to drawBackground.
     */
    private static boolean initialized = false;

    private static SoundPlayer bubbleSprite;

    private static int confirmFlag;

    private static int variant = 0;

    private static int lastVariant = 0;

    private static int lastY = 0;

    private static int cursorCol;

    private static int cursorRow;

    /**
     * Created lazily on first paint from sprites2[31] and then reused by both the stage and end
     * states for their page buttons.
     */
    private static SoundPlayer buttonSprite = null;

    private static boolean fieldDone;

    private static boolean fieldBlocked;

    /**
     * Key code injected by tap regions: 11 acts as confirm and 19 as back.
     */
    private static int cursorId = 257;

    private static boolean visible = true;

    /**
     * Eight x,y pairs; pair n is read at index n << 1 and (n << 1) + 1 by the board-select
     * highlight.
     */
    private static int[] buttonCoords = { 152, 299, 189, 241, 145, 239, 181, 179, 134, 179, 102, 159, 61, 131, 101, 98 };

    /**
     * One-shot flag: when set, board select treats the update as a confirm press and clears it.
     */
    private static boolean buttonDown = false;

    private static boolean dirty2 = false;

    private static int buttonIndex = 0;

    private static boolean active = false;

    private static boolean hasPrevPage = false;

    private static boolean hasNextPage = false;

    private static int lastTouchX = 0;

    private static int lastTouchY = 0;

    /**
     * Milliseconds spent in the play state since enter, summed from frameDelta.
     */
    private static int idleTicks;

    public static Animation[] sprites2;

    private static String labelText;

    private static int lineHeight;

    private static int columnCount2;

    private static long animTime;

    /**
     * Wrapped-line data of the credits text from wrapText, kept so drawing reuses it instead of
     * wrapping every frame.
     */
    private static short[] shortValues;

    private static boolean needsRedraw;


    /**
     * Loads the credits text (string 293), substitutes the app version into "%sN" placeholders,
     * wraps it to the view width less 20 and sets the scroll start.
     */
    private static void initTitleText() {
        labelText = BaseCanvas.getString(293);

        // Only args[0] exists, so only the pattern "%s0" can be filled.
        String[] args = { midlet.getAppProperty("MIDlet-Version") };

        // Replace "%sN" placeholders with args[N]
        String format = labelText;
        String result = "";
        int searchFrom;
        String formatted;
        // With no '%' at all, the text is used unchanged.
        if( (searchFrom = format.indexOf('%')) < 0 ) {
            formatted = format;
        } else {
            int copyFrom = 0;
            searchFrom = 0;

            // Example: "Ver %s0 end" with args[0] "2.1" finds '%' at 4, reads digit 0 at 6,
            // appends "Ver " then "2.1", and resumes at 7. The next search finds nothing, so "
            // end" is appended and the loop ends.
            do {
                int percent;
                // A '%' that is absent or is the last character ends the scan; the tail from
                // copyFrom is appended, and continue jumps to the while test, which exits on -1.
                if( (percent = format.indexOf('%', searchFrom)) < 0 || percent == format.length() - 1 ) {
                    result += format.substring(copyFrom);
                    searchFrom = -1;
                    continue;
                }

                if( format.charAt(percent + 1) != 115 ) {
                    new StringBuffer().append("Invalid string format pattern '").append(format).append("'").toString();
                }

                int argNumber;

                // Subtracting 48 turns the character after "%s" into a digit value; a non-digit
                // moves the search past this '%' without moving copyFrom, so that text is later
                // copied as written.
                if( (argNumber = format.charAt(percent + 2) - 48) < 0 || argNumber > 9 ) {
                    searchFrom = percent + 1;
                    continue;
                }

                result += format.substring(copyFrom, percent);
                searchFrom = percent + 3;
                result += args[argNumber];
                copyFrom = searchFrom;
            } while( searchFrom >= 0 );

            formatted = result;
        }

        labelText = formatted;
        // Wraps to 20 pixels less than the view width, leaving a margin.
        shortValues = sprites2[3].wrapText(labelText, BaseCanvas.viewWidth() - 20);
        sprites2[3].setText(labelText);
        lineHeight = Animation.fontHeight();

        // The scroll begins one view height down, so the text enters from the bottom edge.
        menuIndex2 = BaseCanvas.scaled(BaseCanvas.viewHeight());
    }

    /**
     * Moves the credits up at scaled(30) units per second and restarts them at the bottom once the
     * top edge is more than a line height above the screen.
     */
    private static void updateScroll() {
        if( BaseCanvas.toScreenY(menuIndex2) < -lineHeight ) {
            menuIndex2 = BaseCanvas.scaled(BaseCanvas.viewHeight());
        }

        // Multiplying before dividing by 1000 keeps precision: with scaled(30) = 30 and a 50 ms
        // frame the step is 1500 / 1000 = 1 unit.
        menuIndex2 -= BaseCanvas.scaled(30) * BaseCanvas.frameDelta / 1000;
    }

    private static void drawTitle() {
        sprites2[3].setFont(1);
        // Anchor 17 is HCENTER | TOP in MIDP Graphics, so the block is centred horizontally with
        // its top at the scroll position.
        sprites2[3].drawWrapped(BaseCanvas.screen, labelText, shortValues, BaseCanvas.viewWidth() >> 1, BaseCanvas.toScreenY(menuIndex2), 0, 999, 17);
    }

    /**
     * Debug-style level picker: a grid of worlds and level numbers where arrows move the cursor
     * and confirm starts the chosen level.
     */
    private static void runMainMenu(int event) {
        if( event == 0 ) {   // ENTER
            setPosition(2, 0, false);
            sprites2[21] = null;
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
            menuRow = 0;
            // Level column restarts at 0 on every entry; it is kept in menuCursors[11] between
            // updates.
            menuCursors[11] = 0;
        }

        if( event == 3 ) {   // EXIT
            cellStates[1] = argIndex;
            chunkCount = 8;
            menuRow = -1;
        }


        if( event == 1 ) {   // UPDATE
            int level;
            // Works on a local copy and writes it back to menuCursors[11] at the end of the
            // update.
            level = menuCursors[11];
            int key;
            if( (key = firstReleasedKey()) == 3 || key == 10 ) {
                // Adding count - 1 before the modulo steps back with wrap: with 5 levels, level 0
                // becomes 4.
                level += Drawable.levelCounts[menuRow] - 1;
                level %= Drawable.levelCounts[menuRow];
                needsRedraw = true;
            }

            if( key == 4 || key == 12) {
                level += 1;
                level %= Drawable.levelCounts[menuRow];
                needsRedraw = true;
            }

            if( key == 1 || key == 8) {
                // Adding 10 before the modulo wraps row 0 to row 10.
                menuRow = (menuRow + 11 - 1) % 11;

                int lastLevelInRow;
                // The new row may have fewer levels, so the column is clamped to its last level:
                // in a 3-level row, column 4 becomes 2.
                if( (lastLevelInRow = Drawable.levelCounts[menuRow] - 1) < level ) {
                    level = lastLevelInRow;
                }

                needsRedraw = true;
            }

            if( key == 2 || key == 14) {
                menuRow = ++menuRow % 11;

                int lastLevelInRow;
                if( (lastLevelInRow = Drawable.levelCounts[menuRow] - 1) < level ) {
                    level = lastLevelInRow;
                }

                needsRedraw = true;
            }

            // Confirm hands the row and column to levelIndex and difficulty, clears bonusFlag, and
            // requests transition slot 14.
            if( key == 18 || key == 5 || key == 11) {
                levelIndex = menuRow;
                difficulty = level;
                bonusFlag = 0;
                actionCode = 1;
                nextAction = 17;
                menuIndex = 2;
                requestSlot(14);
            }

            if( key == 19) {
                actionCode = 1;
                menuIndex = 1;
                nextAction = 6;

                requestSlot(13);
            }
            menuCursors[11] = level;
            updateTransition(true);
        }
        // Repaints only when something changed or a full redraw is forced, because the whole list
        // is redrawn from scratch.
        if ((event == 2) && (needsRedraw || BaseCanvas.forceRedraw)) {   // PAINT
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            setMenuFlags(-2147483393, -1);

            int y = Positions.midLine;
            int selected = 0;
            // counter grows before each test, so the first level overall gives selected = 0.
            // Example: if world 0 has 3 levels, world 1 level 0 gives selected 3.
            int counter = 1;

            for(int world = 0; world < 8; ++world) {
                int x = Positions.marginX + 6;
                String label = "World " + world;
                sprites2[3].setText(label);
                y += Animation.fontHeight();
                // Anchor 6 is LEFT | VCENTER, so labels are centred on row y; each world row sits
                // one font height below the last.
                sprites2[3].drawString(BaseCanvas.screen, label, x, y, 6);
                int levelX = x + (Positions.marginX + 45);
                int levels = Drawable.levelCounts[world];

                for(int level = 0; level < levels; ++level) {
                    levelX += 13;

                    label = "" + level;
                    counter += 1;

                    if( menuRow == world && menuCursors[11] == level ) {
                        selected = counter - 2;
                        // grey box behind the selected level number
                        sprites2[3].setText(label);
                        int boxHeight = Animation.fontHeight() + 2;
                        int boxWidth = Animation.maxWidth();
                        BaseCanvas.setColor(2236962);
                        // The box starts half its width left of the label and is twice the font's
                        // widest character wide, so it covers numbers of up to two digits.
                        BaseCanvas.fillRect(levelX - (boxWidth >> 1), y - (boxHeight >> 1), boxWidth << 1, boxHeight);
                    }

                    sprites2[3].drawString(BaseCanvas.screen, label, levelX, y, 6);
                }
            }


            // The footer shows the string for the selected level, counted across all worlds from
            // id 306, centred (anchor 3 is HCENTER | VCENTER).
            sprites2[3].drawString(BaseCanvas.screen, BaseCanvas.getString(306 + selected), BaseCanvas.viewWidth() >> 1, Positions.footerY + 10, 3);

            needsRedraw = false;
        }
    }

    /**
     * Board select: confirm is allowed only when getInvertedFlag() is 1, back only when
     * cursorIndex or lastPage is 2, and key 7 unlocks the next row.
     */
    private static void runBoardSelect(int event) {
        if( event == 0 ) {   // ENTER
            enterState(6, 10);
            columnCount2 = 0;

            animTime = 0L;
            needsRedraw = true;
            sendSlotEvent(1, 1);
        }

        if( event == 3 ) {   // EXIT
            leaveState();
            // Remembers the board choice in slot 6; the play state reads the same slot.
            cellStates[6] = argIndex;
        }

        if( event == 1 ) {   // UPDATE
            pollInput();

            // When both flags are set, the confirm transition fields are staged in advance,
            // without requesting a slot.
            if( getInvertedFlag() == 1 && confirmFlag == 1 ) {
                chunkCount = 20;
                actionCode = 1;
                menuIndex = 21;
                nextAction = 4;
                nextArg1 = 6;
                lastKey = 9;
            }

            int key = firstReleasedKey();

            // A pending buttonDown turns this update into a confirm press, whatever key was read.
            if( buttonDown ) {
                key = 18;
                buttonDown = false;
            }

            if( key == 18 || key == 5 || key == 11 ) {
                if( getInvertedFlag() == 1 ) {
                    chunkCount = 20;
                    actionCode = 1;
                    menuIndex = 21;
                    nextAction = 4;
                    nextArg1 = 6;
                    lastKey = 9;
                    // The highlighted board becomes the level the play state will load.
                    levelIndex = levelIndex2;
                    requestSlot(14);

                }
            }

            if( key == 19 && (cursorIndex == 2 || lastPage == 2 )) {
                actionCode = 1;
                menuIndex = 21;
                nextAction = 4;
                nextArg1 = 1;
                lastKey = 6;
                requestSlot(13);
            }
            // Unlocking stops at row 7.
            if( key == 7 && maxLevel < 7 ) {
                ++maxLevel;
                bubbleSprite.play(27 + maxLevel, -1);
                menuCursors[maxLevel] = 0;
                // Marks column 1 of the new row with -1; the clean-up below only touches rows
                // under maxLevel, so this marker stays. Example: going from 2 to 3 cleans rows 0
                // to 2 and leaves row 3 alone.
                levelFlags[maxLevel][1] = -1;


                for(int row = 0; row < maxLevel; ++row) {
                    for(int col = 0; col < 14; ++col) {
                        if( levelFlags[row][col] < 0 ) {
                            levelFlags[row][col] = 0;
                        }
                    }
                }

                lastLevel = 0;
                lastLevelUnlocked = 0;
                markNodeVisited();
            }
            updateTransition(true);
        }

        if( event == 2 ) {   // PAINT
            BaseCanvas.setClip(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            // runScript(-1) runs before needsRedraw is cleared and runScript(0) after it; the same
            // order is kept in every paint handler here.
            runScript(-1);
            needsRedraw = false;
            runScript(0);

            // A negative levelIndex2 means no board is highlighted, so no description is drawn.
            if( levelIndex2 >= 0 ) {
                int textId = itemCodes[levelIndex2];
                drawTextFrom(0, -1, BaseCanvas.getString(textId), true);
            }

            if( dirty2 ) {
                // Draws frame 66 at the x,y pair picked by buttonIndex.
                sprites2[13].drawFrame(BaseCanvas.screen, 66, buttonCoords[buttonIndex << 1], buttonCoords[(buttonIndex << 1) + 1], 0);
            }
        }
    }

    /**
     * Play screen: runs the board, turns taps into confirm or back, and on back renders the board
     * once into an offscreen image used by later paints.
     */
    private static void runPlayState(int event) {
        if( event == 0 ) {   // ENTER
            // Coming from board select's confirm path (chunkCount 20), the board choice is saved
            // in slot 6.
            if( chunkCount == 20 ) {
                cellStates[6] = argIndex;
            }

            // The content id is offset by the level index, so each level enters with its own id.
            enterState(7, 2 + levelIndex);
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
            sendSlotEvent(moveSoundId, 1);
            idleTicks = 0;
            // The play area uses a fixed 240 x 432 clip, which the paint handler also restores.
            BaseCanvas.screen.setClip(0, 0, 240, 432);
        }

        if( event == 3 ) {   // EXIT
            leaveState();
            chunkCount = 9;
        }

        if( event == 1 ) {   // UPDATE

            // idleTicks is reset only on enter, so once past 8000 ms this event is resent on every
            // update.
            if( (idleTicks += BaseCanvas.frameDelta) > 8000 ) {
                sendSlotEvent(moveSoundId, 1);
            }

            // A pending advance is consumed here; it restarts the animation and skips input for
            // this frame.
            if( advanceRequested ) {
                advanceRequested = false;
                animTime = 0L;
                columnCount2 = 1;
            } else {
                pollInput();
                int height = 50;
                int width = 37;
                int top = 382;
                int left = 203;
                // Tap regions are given as left, top, width, height: this one acts as back, the
                // next as confirm.
                if( isTapWithin(left, top, width, height) ) {
                    cursorId = 19;
                }

                height = 55;
                width = 55;
                top = 377;
                left = 92;
                if( isTapWithin(left, top, width, height) ) {
                    cursorId = 11;
                }

                int key = firstReleasedKey();
                // In phase 2 the target is chosen from the row's cursor: -2 picks one transition,
                // any other value saves levelIndex2 in slot 6 and picks another.
                if( phase == 2 ) {
                    if( menuCursors[levelIndex] == -2 ) {
                        menuIndex = 18;
                        nextAction = 4;
                        nextArg1 = 10;
                        lastKey = 20;
                        setCurrentIndex(4);
                    } else {
                        nextAction = 9;
                        menuIndex = 7;
                        cellStates[6] = levelIndex2;
                        setCurrentIndex(4);
                    }
                }

                if( !(key == 18 || key == 5 || key == 11) ) {
                    // Back or a forced redraw while levelState is 0 renders the board offscreen;
                    // at any other levelState, back does nothing here.
                    if( (key == 19 || BaseCanvas.forceRedraw) && levelState == 0 ) {
                        // render the board once into the offscreen target with all tiles flagged
                        cellStates[20] = 0;
                        clearScreen(0);
                        BaseCanvas.setTarget(graphics);
                        int tileCount = gridCols * gridHeight;

                        // Sets element 9 on every tile so the scripts below draw all of them into
                        // the offscreen target; the loop after drawing clears it again.
                        for(int tile = 0; tile < tileCount; ++tile) {
                            levelTiles[worldIndex][tile + 1][9] = 1;
                        }



                        BaseCanvas.setColor(0);
                        BaseCanvas.fillRect(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
                        BaseCanvas.setClip(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
                        runScript(-1);
                        needsRedraw = false;
                        runScript(0);
                        showNodeMarkers(false);

                        for(int tile = 0; tile < tileCount; ++tile) {
                            levelTiles[worldIndex][tile + 1][9] = 0;
                        }

                        // Passing null ends the offscreen target before the transition is
                        // requested.
                        BaseCanvas.setTarget((Graphics)null);
                        initialized = true;
                        actionCode = 4;
                        nextAction = 32;
                        requestSlot(13);
                    }
                } else {
                    boolean idle;

                    if( levelState == 0 ) {
                        idle = true;
                    } else {
                        idle = false;
                    }

                    int retry;
                    label110: {
                        // Confirm acts only when levelState is 0: with coins left (coinCount > 0)
                        // it stages a bonus retry, with none it stages the finish transition. At
                        // any other levelState confirm does nothing.
                        if( idle ) {
                            if( coinCount > 0 ) {
                                retry = 1;
                                break label110;
                            }
                        }

                        retry = 0;
                    }

                    if( retry != 0 ) {
                        bonusFlag = 1;
                        // The bonus difficulty is one below the cursor stored for the highlighted
                        // board.
                        difficulty = menuCursors[levelIndex2] - 1;
                        menuIndex = 18;
                        nextAction = 4;
                        nextArg1 = 2;
                        lastKey = 17;
                        setCurrentIndex(4);

                        requestSlot(14);
                    } else {
                        if( !(levelState == 0 && coinCount == 0) ) {
                            idle = false;
                        } else {
                            idle = true;
                        }

                        int finished;
                        label98: {
                            if( idle ) {
                                if( coinCount == 0 ) {
                                    finished = 1;
                                    break label98;
                                }
                            }

                            finished = 0;
                        }

                        if( finished != 0 ) {
                            // Finishing records argIndex in slot 9 and sets chunkCount to 9, which
                            // level select and the result state check.
                            cellStates[9] = argIndex;
                            chunkCount = 9;
                            menuIndex = 18;
                            nextAction = 4;
                            nextArg1 = 5;
                            lastKey = 23;
                            setCurrentIndex(4);
                            requestSlot(14);
                        }
                    }
                }

                updateTransition(true);
            }
        }

        if( event == 2 ) {   // PAINT
            if( initialized ) {
                clearPending();
                BaseCanvas.setClip(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
                drawBackground(BaseCanvas.screen);
            } else {
                // The clip is reset only when it differs from 240 x 432, so it is not set on every
                // frame.
                if( !(BaseCanvas.screen.getClipWidth() == 240
                                && BaseCanvas.screen.getClipHeight() == 432) ) {
                    BaseCanvas.screen.setClip(0, 0, 240, 432);
                }

                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
                int imageY = 0;
                int imageX = 0;
                // Orientation 0 lays the two images side by side horizontally, any other value
                // stacks them vertically. Example: lastRow 1, view width 240 and offsetX 260 put
                // the background at x = -20 and the offscreen image at 220.
                if( orientation == 0 ) {
                    imageX = lastRow * BaseCanvas.viewWidth();
                } else {
                    imageY = lastRow * BaseCanvas.viewHeight();
                }

                BaseCanvas.screen.drawImage(background, imageX - offsetX, imageY - offsetY, 0);
                if( orientation == 0 ) {
                    imageX += BaseCanvas.viewWidth();
                } else {
                    imageY += BaseCanvas.viewHeight();
                }

                BaseCanvas.screen.drawImage(offscreenImage, imageX - offsetX, imageY - offsetY, 0);
                runScript(-1);
                needsRedraw = false;
                runScript(0);
                showNodeMarkers(true);
            }
        }

        // Event 4 updates all sound players and then resends the slot event that enter sends.
        if( event == 4 ) {
            SoundPlayer.updateAll();
            sendSlotEvent(moveSoundId, 1);
        }
    }

    /**
     * Option picker with two tap boxes and a cursor column. Confirm sends it back to the state
     * named by chunkCount and saves the choice.
     */
    private static void runLevelSelect(int event) throws InterruptedException {
        if( event == 0 ) {   // ENTER
            // Saved so the previous variant can be compared after a new choice.
            lastVariant = variant;
            enterState(8, 11);
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
            // Starting the last-tap memory at the current cursor means a first tap on the option
            // already under the cursor confirms at once.
            lastTouchX = cursorCol;
            lastTouchY = cursorRow;
            sendSlotEvent(12, 0);
        }

        if( event == 3 ) {   // EXIT
            leaveState();
        }

        if( event == 1 ) {   // UPDATE
            // A forced redraw resends the slot event that enter sends.
            if( BaseCanvas.forceRedraw ) {
                sendSlotEvent(12, 0);
            }

            pollInput();
            // a second tap on the same option confirms it
            if( isTapWithin(18, 168, 85, 85) ) {

                // Taps change only cursorRow; cursorCol stays as it was.
                cursorRow = 0;

                if( lastTouchX == cursorCol && lastTouchY == cursorRow ) {
                    cursorId = 11;
                } else {
                    lastTouchX = cursorCol;
                    lastTouchY = cursorRow;
                }
            } else if( isTapWithin(138, 168, 85, 85) ) {
                cursorRow = 1;
                if( lastTouchX == cursorCol && lastTouchY == cursorRow ) {
                    cursorId = 11;
                } else {
                    lastTouchX = cursorCol;
                    lastTouchY = cursorRow;
                }
            }

            int key = firstReleasedKey();
            if( key == 18 || key == 5 || key == 11 ) {

                // Confirm waits for isDone(). chunkCount 6 and 20 lead to the same target, 9 and
                // 23 each have their own, and any other value keeps the staged fields but still
                // requests slot 14.
                if( isDone() ) {
                    if( chunkCount == 6 ) {
                        actionCode = 1;
                        menuIndex = 16;
                        nextAction = 4;
                        nextArg1 = 10;
                        lastKey = 20;
                    } else if( chunkCount == 9 ) {
                        actionCode = 1;
                        menuIndex = 16;
                        nextAction = 4;
                        nextArg1 = 6;
                        lastKey = 9;
                    } else if( chunkCount == 20 ) {
                        actionCode = 1;
                        menuIndex = 16;
                        nextAction = 4;
                        nextArg1 = 10;
                        lastKey = 20;
                    } else if( chunkCount == 23 ) {
                        actionCode = 1;
                        menuIndex = 16;
                        nextAction = 4;
                        nextArg1 = 5;
                        lastKey = 23;
                    }

                    requestSlot(14);
                    // The 20 ms sleep is why this handler declares InterruptedException.
                    Thread.sleep(20L);
                    // The confirmed column and row are stored as variant and lastY only after the
                    // slot request.
                    variant = cursorCol;
                    lastY = cursorRow;
                }
            }

            if( key == 19 ) {
                if( chunkCount == 6 ) {
                    // Backing out to the chunkCount 6 state also clears slot 0.
                    cellStates[0] = 0;
                    actionCode = 1;
                    menuIndex = 16;
                    nextAction = 4;
                    nextArg1 = 1;
                    lastKey = 6;
                } else if( chunkCount == 9 ) {
                    actionCode = 1;
                    menuIndex = 16;
                    nextAction = 4;
                    nextArg1 = 6;
                    lastKey = 9;
                } else if( chunkCount == 23 ) {
                    actionCode = 1;
                    menuIndex = 16;
                    nextAction = 4;
                    nextArg1 = 5;
                    lastKey = 23;
                }

                requestSlot(13);
            }
            updateTransition(true);
        }

        if( event == 2 ) {   // PAINT
            BaseCanvas.setClip(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            runScript(-1);
            needsRedraw = false;
            runScript(0);
            int textId = currentTextId;
            int nextY = drawTextFrom(0, -1, BaseCanvas.getString(textId), true);
            // Options are numbered row-major with two per column: cursorCol 1 and cursorRow 0 give
            // option 2. Its text is drawn under the heading at the y returned by the first draw.
            int option = cursorRow + (cursorCol << 1);
            textId = itemCodes[option];
            drawTextFrom(0, nextY, BaseCanvas.getString(textId), true);
        }

    }

    /**
     * Result screen: five tap areas all act as confirm, and the confirm target depends on
     * argIndex.
     */
    private static void runResultState(int event) {
        if( event == 0 ) {   // ENTER
            enterState(9, 12);
            setPosition(2, 0, false);
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }

        if( event == 3 ) {   // EXIT
            leaveState();
            chunkCount = 23;
        }

        if( event == 1 ) {   // UPDATE
            pollInput();
            if( isTapWithin(180, 130, 50, 110) ) {
                cursorId = 11;
            } else if( isTapWithin(40, 318, 52, 90) ) {
                cursorId = 11;
            } else if( isTapWithin(123, 333, 76, 70) ) {
                cursorId = 11;
            } else if( isTapWithin(15, 220, 58, 75) ) {
                cursorId = 11;
            } else if( isTapWithin(98, 115, 58, 98) ) {
                cursorId = 11;
            }

            int key = firstReleasedKey();
            // While fieldDone is set, pending input is cleared and no key is handled.
            if( fieldDone ) {
                clearPending();
                key = -1;
            }
            if( key != 18 && key != 5 && key != 11) {
                if( key == 19 ) {

                    // Back leads to nextAction 6 only when the previous state marker is 6;
                    // otherwise it stages the slot 6 / 9 return.
                    if( chunkCount != 9 && chunkCount == 6 ) {
                        nextAction = 6;
                    } else {
                        nextAction = 4;
                        nextArg1 = 6;
                        lastKey = 9;
                    }

                    actionCode = 1;
                    menuIndex = 17;
                    requestSlot(13);
                }
            } else {
                boolean handled = true;
                // The chosen option is stored in slot 9 before it is acted on.
                cellStates[9] = argIndex;
                if( argIndex == 0 ) {
                    actionCode = 1;
                    menuIndex = 17;
                    nextAction = 4;
                    lastKey = 22;
                    nextArg1 = 4;
                } else if( argIndex == 4 ) {
                    // Options 2 to 4 use actionCode 4 with their own nextAction and no menuIndex,
                    // while 0 and 1 use actionCode 1 with menuIndex 17.
                    actionCode = 4;
                    nextAction = 24;
                } else if( argIndex == 3 ) {
                    actionCode = 4;
                    nextAction = 25;
                } else if( argIndex == 2 ) {
                    actionCode = 4;
                    nextAction = 26;
                } else if( argIndex == 1 ) {
                    actionCode = 1;
                    menuIndex = 17;
                    nextAction = 4;
                    lastKey = 29;
                    nextArg1 = 9;
                } else {
                    // Any argIndex outside 0 to 4 requests no slot, so confirm has no effect.
                    handled = false;
                }

                if( handled ) {
                    requestSlot(14);
                }
            }
            updateTransition(true);
        }

        if (event == 2) {   // PAINT
            BaseCanvas.setClip(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            runScript(-1);
            needsRedraw = false;
            runScript(0);
        }

    }

    /**
     * Paged story screen: only back is handled, and painting draws prev/next page buttons over the
     * script output.
     */
    private static void runStageState(int event) {
        if( event == 0 ) {   // ENTER
            enterState(10, 13);
            setPosition(2, -1, false);
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }

        if( event == 3 ) {   // EXIT
            leaveState();
            cellStates[10] = argIndex;
        }

        if( event == 1 ) {   // UPDATE
            pollInput();
            int key;
            // Confirm keys are turned into -1, so this screen reacts only to back.
            if( (key = firstReleasedKey()) == 18 || key == 5 || key == 11) {
                key = -1;
            }

            if( key == 19 ) {
                // Back depends on the state marker: 27 and 23 each have a target; any other value
                // does nothing.
                if( chunkCount == 27 ) {
                    actionCode = 1;
                    menuIndex = 23;
                    nextAction = 4;
                    nextArg1 = 1;
                    lastKey = 27;
                    requestSlot(13);
                } else if( chunkCount == 23 ) {
                    actionCode = 4;
                    nextAction = 23;
                    requestSlot(13);
                }
            }

            updateTransition(true);
        }

        if( event == 2 ) {   // PAINT
            BaseCanvas.setClip(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            // With nothing to redraw, only runScript(0) and the buttons are drawn over the
            // previous frame.
            if( !needsRedraw && !BaseCanvas.forceRedraw ) {
                runScript(0);

                if( buttonSprite == null ) {

                    buttonSprite = new SoundPlayer(sprites2[31], 0, 0);

                }

                if( currentPage > 0 ) {
                    buttonSprite.play(0, 0);    // previous page button
                    buttonSprite.setOffset(65, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                // Frame 1 is drawn over frame 0 at the same spot when hasPrevPage is set; the next
                // button works the same with frames 4 and 5.
                if( hasPrevPage && currentPage > 0 ) {
                    buttonSprite.play(1, 0);
                    buttonSprite.setOffset(65, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                // Example: with itemCount 3, page 0 shows only next, page 1 shows both, and page 2
                // shows only previous.
                if( currentPage < itemCount - 1 ) {
                    buttonSprite.play(4, 0);    // next page button
                    buttonSprite.setOffset(175, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if( hasNextPage && currentPage < itemCount - 1 ) {
                    buttonSprite.play(5, 0);
                    buttonSprite.setOffset(175, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }
            } else {
                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
                drawBackground(BaseCanvas.screen);
                // Once achievementDone is set, the runScript(-1) pass is skipped.
                if( !achievementDone ) {
                    runScript(-1);
                }

                // needsRedraw stays true here, so later paints keep taking this full-repaint
                // branch.
                needsRedraw = true;
                runScript(0);


                if( buttonSprite == null ) {

                    buttonSprite = new SoundPlayer(sprites2[31], 0, 0);

                }

                if( currentPage > 0 ) {
                    buttonSprite.play(0, 0);    // previous page button
                    buttonSprite.setOffset(65, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if( hasPrevPage && currentPage > 0 ) {
                    buttonSprite.play(1, 0);
                    buttonSprite.setOffset(65, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if( currentPage < itemCount - 1 ) {
                    buttonSprite.play(4, 0);    // next page button
                    buttonSprite.setOffset(175, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if( hasNextPage && currentPage < itemCount - 1 ) {
                    buttonSprite.play(5, 0);
                    buttonSprite.setOffset(175, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }
            }
        }

    }

    /**
     * Final story screen: like the stage state, but an advance with dialog 39 and parameter 1
     * quits the application.
     */
    private static void runEndState(int event) {
        if( event == 0 ) {   // ENTER
            enterState(11, 13);
            setPosition(2, -1, false);
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }

        if( event == 3 ) {   // EXIT
            leaveState();
            cellStates[11] = argIndex;
        }

        if( event == 1 ) {   // UPDATE
            int key;

            if( advanceRequested ) {
                advanceRequested = false;
                animTime = 0L;
                columnCount2 = 1;
                // The quit returns before updateTransition, and sound players get a last update
                // just before the quit.
                if( dialogTextId == 39 && dialogParam == 1 ) {
                    SoundPlayer.updateAll();
                    BaseCanvas.quit();
                    return;
                }
            } else {
                pollInput();
                // Confirm keys are ignored; back always leads to actionCode 4 with nextAction 23,
                // whatever chunkCount is.
                if( (key = firstReleasedKey()) == 18 || key == 5 || key == 11) {
                    key = -1;
                }

                if( key == 19 ) {
                    actionCode = 4;
                    nextAction = 23;
                    requestSlot(13);
                }
            }

            updateTransition(true);
        }

        if (event == 2) {   // PAINT
            BaseCanvas.setClip(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
            // A full repaint clears, draws the background and runs the scripts; the else branch
            // only reruns runScript(0) and the buttons over the last frame.
            if (needsRedraw || BaseCanvas.forceRedraw) {
                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, BaseCanvas.viewWidth(), BaseCanvas.viewHeight());
                drawBackground(BaseCanvas.screen);
                if (!achievementDone) {
                    runScript(-1);
                }

                // Leaving needsRedraw true keeps later paints on this full-repaint branch.
                needsRedraw = true;
                runScript(0);

                if (buttonSprite == null) {
                    buttonSprite = new SoundPlayer(sprites2[31], 0, 0);
                }

                if (currentPage > 0) {
                    buttonSprite.play(0, 0);    // previous page button
                    buttonSprite.setOffset(65, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if (hasPrevPage && currentPage > 0) {
                    buttonSprite.play(1, 0);
                    buttonSprite.setOffset(65, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if (currentPage < itemCount - 1) {
                    buttonSprite.play(4, 0);    // next page button
                    buttonSprite.setOffset(175, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if (hasNextPage && currentPage < itemCount - 1) {
                    buttonSprite.play(5, 0);
                    buttonSprite.setOffset(175, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }
            } else {
                runScript(0);
                if (buttonSprite == null) {
                    buttonSprite = new SoundPlayer(sprites2[31], 0, 0);
                }

                // Page buttons are drawn after the script so they stay on top, with the same rules
                // as the full-repaint branch.
                if (currentPage > 0) {
                    buttonSprite.play(0, 0);    // previous page button
                    buttonSprite.setOffset(65, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if (hasPrevPage && currentPage > 0) {
                    buttonSprite.play(1, 0);
                    buttonSprite.setOffset(65, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if (currentPage < itemCount - 1) {
                    buttonSprite.play(4, 0);    // next page button
                    buttonSprite.setOffset(175, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }

                if (hasNextPage && currentPage < itemCount - 1) {
                    buttonSprite.play(5, 0);
                    buttonSprite.setOffset(175, 416);
                    buttonSprite.update();
                    buttonSprite.paint();
                }
            }
        }
    }

}

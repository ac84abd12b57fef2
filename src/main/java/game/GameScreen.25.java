/*
 * Runs several menu-style screens and an animated story sequence as static handlers that share one
 * set of static fields. Each handler takes a phase number and branches on it. Menu screens save
 * and restore their selection through cellStates, keyed by screen id. On input, they store a
 * pending destination in actionCode, menuIndex, nextAction, nextArg1 and lastKey, then call
 * requestSlot. The story handler steps through stages built by loadStage: stages 0 to 3 advance on
 * a timer, through dialog pairs or an effect timeline, and stage 4 shows a title until a confirm
 * code calls enterNextStage.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
    /**
     * Together with actionCode, nextAction, nextArg1 and lastKey, this field describes the next
     * destination. The handlers always fill all the values they need before calling requestSlot or
     * setCurrentIndex.
     */
    private static int menuIndex;
    private static int nextAction;
    private static int nextArg1 = -1;
    private static int lastKey = -1;
    private static int chunkCount;
    private static boolean cannonLoaded;
    private static int readPos;
    private static int difficulty;
    private static int levelIndex;
    private static SoundPlayer cursorSprite = null;
    private static byte[] buffer;
    private static int cursorIndex = -1;
    private static int lastPage = -1;
    private static boolean paused3 = false;
    /**
     * Stores the selection index remembered for each screen, using the screen id as the array
     * index (12, 13, 14, 15 or 19 here). A leave phase writes argIndex into its slot. The level
     * select enter phase reads its slot back.
     */
    private static int[] cellStates = new int[21];
    /**
     * menuState compares only the low 28 bits of each entry (mask 0xFFFFFFF) with its item codes,
     * so any higher bits do not change which item is chosen.
     */
    private static int[] itemCodes = new int[50];
    private static int argIndex;
    private static int currentPage;
    private static int actionCode;
    private static int worldIndex;
    private static int[] stepCounts = {4};
    /**
     * When true, help, menu and info skip runScript(-1) during their full repaint. The story
     * handler sets it each time a dialog line is shown.
     */
    public static boolean achievementDone;
    /**
     * Set elsewhere, and checked and cleared at the start of an update phase. While it is set,
     * that update skips key handling.
     */
    private static boolean advanceRequested;
    private static int dialogTextId;
    private static int dialogParam;
    private static int cooldown;
    private static int dialogX;
    private static Image background;
    private static Graphics graphics;
    private static byte[] byteBuffer;
    private static boolean debugMode2;
    private static byte[] ammoCounts = new byte[6];
    private static int bannerY;
    private static int boardY;
    private static Sprite banner;
    private static int fadeLevel;
    private static short[][][] levelTiles = null;
    private static int loadGeneration;
    private static int mapAnchor;
    private static boolean dirty4 = false;
    private static int bonusFlag;
    private static int variant = 0;
    /**
     * Shared by help, level select, info and list. It is created on the first paint that needs it,
     * from sprites2[31]. Frames 0 and 1 draw the previous-page button, and frames 4 and 5 draw the
     * next-page button.
     */
    private static SoundPlayer buttonSprite = null;
    private static SoundPlayer arrowSprite = null;
    private static boolean fieldBlocked;
    /**
     * Must already exist before level select enters, because the enter phase sets its frame and
     * position without a null check.
     */
    private static SoundPlayer cursorSprite5 = null;
    private static int columns;
    private static int scrollX = 0;
    private static int cursorCol2 = 0;
    private static int cursorRow2 = 0;
    private static int levelNumber;
    private static boolean visible = true;
    private static boolean hasPrevPage = false;
    private static boolean hasNextPage = false;
    private static int firstStage = 0;
    /**
     * Scratch space of four ints. getFramePosition writes x and y into entries 0 and 1, and
     * loadStage reads entry 3 after getFrameBounds.
     */
    private static int[] measureBuffer = new int[4];
    /**
     * The story stage currently loaded, 0 to 4. loadStage assigns it last, after the stage's
     * sprites and data are built.
     */
    private static int itemStart;
    /**
     * Time collected from frameDelta since the last dialog line or timeline step. Each of those
     * steps resets it to zero.
     */
    private static int itemEnd;
    /**
     * Dialog data for a story stage, as pairs: a text id at index 2k and its parameter at 2k+1.
     * lineCount counts the pairs already shown.
     */
    private static int[] itemX;
    private static int lineCount;
    private static Sprite[] effectLayers;
    /**
     * Effect steps of four ints each. fxIndex points at the first int of the next step, so it
     * always moves by 4.
     */
    private static int[] fxTimeline;
    private static int fxIndex;
    /**
     * Six sprites that fly across the screen, used only in story stage 3. The parallel arrays
     * below hold the timing and path for each one.
     */
    private static Sprite[] markers;
    /**
     * Elapsed flight time. A negative value counts up toward the start of the next flight.
     */
    private static int[] markerX;
    /**
     * Holds the duration of the current flight, not a position. It is the divisor when the elapsed
     * time is turned into a point on the path.
     */
    private static int[] markerY;
    /**
     * Holds the y where a flight starts; heights holds the y where it ends.
     */
    private static int[] particleEndY;
    private static int[] heights;
    /**
     * True sends the sprite from the right edge to the left edge, and also picks animation 0
     * instead of 1.
     */
    private static boolean[] particleLeft;
    private static boolean animating2;
    public static Animation[] sprites2;
    private static int columnCount2;
    private static long animTime;
    /**
     * Every enter phase sets this, which forces a full clear and redraw on the next paint.
     */
    private static boolean needsRedraw;

    // Screen state handlers: phase 0 enters, 1 updates, 2 paints, 3 leaves.
    private static void helpState(int phase) {
        if (phase == 0) {
            enterState(12, 14);
            setPosition(2, -1, false);
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }
        if (phase == 3) {
            leaveState();
            cellStates[12] = argIndex;
        }
        if (phase == 1) {
            if (advanceRequested) {
                advanceRequested = false;
                animTime = 0L;
                columnCount2 = 1;
                // Dialog 39 with parameter 1 shuts down the application. The return skips
                // updateTransition, because nothing more should run after shutdown.
                if (dialogTextId == 39 && dialogParam == 1) {
                    SoundPlayer.updateAll();
                    BaseCanvas.stopAll();
                    GameApp.shutdown();
                    return;
                }
            } else {
                drawActors();
                int n2 = firstReleasedKey();
                // Codes 18, 5 and 11 are one group, which this screen ignores. Code 19 chooses a
                // destination based on chunkCount. menuState sets chunkCount to 27 when it leaves,
                // so that value means help was reached from the menu.
                if (n2 != 18 && n2 != 5 && n2 != 11) {
                    if (n2 == 19) {
                        if (chunkCount == 27) {
                            actionCode = 1;
                            menuIndex = 24;
                            nextAction = 4;
                            nextArg1 = 1;
                            lastKey = 27;
                            requestSlot(13);
                        } else if (chunkCount == 23) {
                            actionCode = 4;
                            nextAction = 23;
                            requestSlot(13);
                        }
                    }
                }
            }
            updateTransition(true);
        }
        if (phase == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (needsRedraw || BaseCanvas.forceRepaint) {
                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                drawBackground(BaseCanvas.screenGraphics);
                if (!achievementDone) {
                    runScript(-1);
                }
                // The flag is set back to true here, so the clear and redraw repeat on every paint
                // of this screen.
                needsRedraw = true;
            }
            runScript(0);
            if (buttonSprite == null) {
                buttonSprite = new SoundPlayer(sprites2[31], 0, 0);
            }
            // Draws the previous-page button at (65,416) with frame 0, and draws frame 1 over it
            // when hasPrevPage is also set. The next-page button at (175,416) appears only on page
            // 0, so help has at most two pages.
            if (currentPage > 0) {
                buttonSprite.setFrame(0, 0);
                buttonSprite.moveTo(65, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (hasPrevPage && currentPage > 0) {
                buttonSprite.setFrame(1, 0);
                buttonSprite.moveTo(65, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (currentPage == 0) {
                buttonSprite.setFrame(4, 0);
                buttonSprite.moveTo(175, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (hasNextPage && currentPage == 0) {
                buttonSprite.setFrame(5, 0);
                buttonSprite.moveTo(175, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
        }
    }

    /**
     * Menu screen, entered as id 13. Its update reads a selection through handleHit and
     * getSelectedCode, not through firstReleasedKey.
     */
    private static void menuState(int phase) {
        if (phase == 0) {
            // Coming from context 6 resets the remembered menu entry to 0. The reset must happen
            // before enterState reads cellStates[13].
            if (chunkCount == 6) {
                cellStates[13] = 0;
            }
            enterState(13, 1);
            initLayer();
            clearPending();
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }
        if (phase == 3) {
            cellStates[13] = argIndex;
            // Marks the menu as the previous context for help (27). arrowSprite is cleared so that
            // it is created again on the next visit.
            chunkCount = 27;
            arrowSprite = null;
            leaveState();
        }
        if (phase == 1) {
            drawActors();
            handleHit();
            int n2 = getSelectedCode();
            if (n2 != 18 && n2 != 5 && n2 != 11) {
                if (n2 == 19) {
                    actionCode = 4;
                    nextAction = 6;
                    requestSlot(13);
                }
            } else if ((itemCodes[argIndex] & 0xFFFFFFF) == 73) {
                actionCode = 1;
                menuIndex = 25;
                nextAction = 4;
                nextArg1 = 8;
                lastKey = 28;
                requestSlot(14);
            } else if ((itemCodes[argIndex] & 0xFFFFFFF) == 72) {
                bonusFlag = 0;
                levelIndex = 11;
                difficulty = 0;
                actionCode = 1;
                menuIndex = 25;
                nextAction = 4;
                nextArg1 = 2;
                lastKey = 17;
                requestSlot(14);
            } else if ((itemCodes[argIndex] & 0xFFFFFFF) == 638) {
                actionCode = 1;
                menuIndex = 25;
                nextAction = 4;
                nextArg1 = 13;
                lastKey = 24;
                requestSlot(14);
            } else if ((itemCodes[argIndex] & 0xFFFFFFF) == 230) {
                actionCode = 1;
                menuIndex = 25;
                nextAction = 4;
                nextArg1 = 14;
                lastKey = 26;
                requestSlot(14);
            }
        }
        if (phase == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (needsRedraw || BaseCanvas.forceRepaint) {
                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                drawItemList();
                if (!achievementDone) {
                    runScript(-1);
                }
                needsRedraw = true;
            }
        }
    }

    /**
     * Level select grid, entered as id 14. It needs columns, levelTiles, sprites2[34] and
     * cursorSprite5 to be ready before it enters.
     */
    private static void levelSelectState(int phase) {
        if (phase == 0) {
            enterState(14, 15);
            setPosition(2, -1, false);
            // Splits the remembered linear index into row and column. For example, with 5 columns,
            // index 12 gives row 2 and column 2.
            cursorRow2 = cellStates[14] / columns;
            cursorCol2 = cellStates[14] % columns;
            argIndex = cellStates[14];
            int n2 = getStart(worldIndex);
            // Reads entry 11 of this level's tile record, offset by the world's starting index. It
            // picks the cursor frame 40 + s2 * 7, so s2 = 2 gives frame 54.
            short s2 = levelTiles[worldIndex][argIndex + n2][11];
            sprites2[34].getFramePosition(0, 0, argIndex, measureBuffer, 0);
            cursorSprite5.setFrame(40 + s2 * 7, -1);
            // The cursor x is moved left by scrollX, so the cursor follows the scrolled grid.
            cursorSprite5.moveTo(measureBuffer[0] - scrollX, measureBuffer[1]);
            if (setCurrentIndexHelper(cursorRow2) == 1) {
                setPosition(2, 0, false);
            } else {
                setPosition(2, -1, false);
            }
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }
        if (phase == 3) {
            cellStates[14] = argIndex;
            // Marks level select as the previous context (28).
            chunkCount = 28;
            leaveState();
        }
        if (phase == 1) {
            if (advanceRequested) {
                advanceRequested = false;
                animTime = 0L;
                columnCount2 = 1;
            } else {
                drawActors();
                int n2 = firstReleasedKey();
                if (n2 != 18 && n2 != 5 && n2 != 11) {
                    if (n2 == 19) {
                        actionCode = 1;
                        menuIndex = 19;
                        nextAction = 4;
                        nextArg1 = 1;
                        lastKey = 27;
                        requestSlot(13);
                    }
                } else if (setCurrentIndexHelper(cursorRow2) == 1) {
                    bonusFlag = 0;
                    levelIndex = 8 + argIndex / 10;
                    difficulty = argIndex % 10;
                    actionCode = 1;
                    menuIndex = 19;
                    nextAction = 4;
                    nextArg1 = 2;
                    lastKey = 17;
                    requestSlot(14);
                }
                updateTransition(true);
            }
        }
        if (phase == 2) {
            // This screen clears and redraws everything on every paint, whatever needsRedraw says.
            // It then sets needsRedraw to false.
            BaseCanvas.setColor(0);
            BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            runScript(-1);
            needsRedraw = false;
            runScript(0);
            if (buttonSprite == null) {
                buttonSprite = new SoundPlayer(sprites2[31], 0, 0);
            }
            // All four button frames are drawn at the same spot, (120,387). Which ones appear
            // depends on firstStage, hasPrevPage and hasNextPage, and frames 1 and 5 are drawn on
            // top of frames 0 and 4.
            if (firstStage == 1) {
                buttonSprite.setFrame(0, 0);
                buttonSprite.moveTo(120, 387);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (hasPrevPage) {
                buttonSprite.setFrame(1, 0);
                buttonSprite.moveTo(120, 387);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (firstStage == 0) {
                buttonSprite.setFrame(4, 0);
                buttonSprite.moveTo(120, 387);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (hasNextPage) {
                buttonSprite.setFrame(5, 0);
                buttonSprite.moveTo(120, 387);
                buttonSprite.update();
                buttonSprite.paint();
            }
        }
    }

    /**
     * Info screen, entered as id 15. Unlike help, dialog 39/1 here only stops sounds and playback;
     * it does not shut down.
     */
    private static void infoState(int phase) {
        if (phase == 0) {
            enterState(15, 16);
            setPosition(2, -1, false);
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }
        if (phase == 3) {
            leaveState();
            cellStates[15] = argIndex;
        }
        if (phase == 1) {
            if (advanceRequested) {
                advanceRequested = false;
                animTime = 0L;
                columnCount2 = 1;
                if (dialogTextId == 39 && dialogParam == 1) {
                    SoundPlayer.updateAll();
                    BaseCanvas.stopAll();
                    return;
                }
            } else {
                drawActors();
                int n2 = firstReleasedKey();
                if (n2 != 18 && n2 != 5 && n2 != 11) {
                    if (n2 == 19) {
                        // When the screen came from context 23, only the pending values are
                        // stored. In every other case, lastKey copies chunkCount, so the return
                        // goes back to the screen that opened info.
                        if (chunkCount == 23) {
                            actionCode = 1;
                            menuIndex = 20;
                            nextAction = 4;
                            nextArg1 = 5;
                            lastKey = 23;
                        } else {
                            actionCode = 1;
                            menuIndex = 20;
                            nextAction = 4;
                            nextArg1 = 1;
                            lastKey = chunkCount;
                            requestSlot(13);
                        }
                    }
                }
            }
            updateTransition(true);
        }
        if (phase == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            if (needsRedraw || BaseCanvas.forceRepaint) {
                BaseCanvas.setColor(0);
                BaseCanvas.fillRect(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                if (!achievementDone) {
                    runScript(-1);
                }
                needsRedraw = true;
            }
            runScript(0);
            if (buttonSprite == null) {
                buttonSprite = new SoundPlayer(sprites2[31], 0, 0);
            }
            if (currentPage > 0) {
                buttonSprite.setFrame(0, 0);
                buttonSprite.moveTo(65, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (hasPrevPage && currentPage > 0) {
                buttonSprite.setFrame(1, 0);
                buttonSprite.moveTo(65, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            // The next-page button appears until the last page, levelNumber - 1. For example, with
            // levelNumber 3, it shows on pages 0 and 1.
            if (currentPage < levelNumber - 1) {
                buttonSprite.setFrame(4, 0);
                buttonSprite.moveTo(175, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (hasNextPage && currentPage < levelNumber - 1) {
                buttonSprite.setFrame(5, 0);
                buttonSprite.moveTo(175, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
        }
    }

    /**
     * List screen, entered as id 19. It has no advanceRequested handling, and any code other than
     * 19 is ignored.
     */
    private static void listState(int phase) {
        if (phase == 0) {
            enterState(19, 18);
            setPosition(2, -1, false);
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }
        if (phase == 3) {
            leaveState();
            cellStates[19] = argIndex;
        }
        if (phase == 1) {
            drawActors();
            int n2 = firstReleasedKey();
            if (n2 != 18 && n2 != 5 && n2 != 11) {
                if (n2 == 19) {
                    actionCode = 4;
                    nextAction = 13;
                    requestSlot(13);
                }
            }
            updateTransition(true);
        }
        if (phase == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
            // This screen draws the background straight over the previous frame, without filling
            // it with colour 0 first.
            if (needsRedraw || BaseCanvas.forceRepaint) {
                drawBackground(BaseCanvas.screenGraphics);
                runScript(-1);
                needsRedraw = true;
            }
            runScript(0);
            if (buttonSprite == null) {
                buttonSprite = new SoundPlayer(sprites2[31], 0, 0);
            }
            if (currentPage > 0) {
                buttonSprite.setFrame(0, 0);
                buttonSprite.moveTo(65, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (hasPrevPage && currentPage > 0) {
                buttonSprite.setFrame(1, 0);
                buttonSprite.moveTo(65, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (currentPage < levelNumber - 1) {
                buttonSprite.setFrame(4, 0);
                buttonSprite.moveTo(175, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
            if (hasNextPage && currentPage < levelNumber - 1) {
                buttonSprite.setFrame(5, 0);
                buttonSprite.moveTo(175, 416);
                buttonSprite.update();
                buttonSprite.paint();
            }
        }
    }

    /**
     * Story sequence. The canvas runs at 240x320 while it is active and is set back to 240x432
     * when it leaves.
     */
    private static void storyState(int phase) {
        if (phase == 0) {
            ((BaseCanvas)GameApp.canvas).sizeChanged(240, 320);
            clearPending();
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
            animating2 = false;
            advanceRequested = false;
            // Stage 0 must be loaded before sendSlotEvent, so that the stage's sprites exist when
            // the event is handled.
            loadStage(0);
            sendSlotEvent(0, 0);
        }
        if (phase == 3) {
            ((BaseCanvas)GameApp.canvas).sizeChanged(240, 432);

            // Only the flying markers from stage 3 are released here. They are freed one by one
            // before the parallel arrays are dropped.
            if (markers != null) {
                for (int i = 0; i < 6; ++i) {
                    Sprite.release(markers[i]);
                    markers[i] = null;
                }
                markers = null;
                markerX = null;
                markerY = null;
                heights = null;
                particleEndY = null;
                particleLeft = null;
            }
            SoundPlayer.updateAll();
        }
        if (phase == 1) {
            int n2 = firstReleasedKey();
            itemEnd += BaseCanvas.frameDelta;
            if (advanceRequested) {
                advanceRequested = false;
                // A finished dialog with parameter 3 skips ahead to the title screen.
                if (dialogParam == 3) {
                    enterNextStage();
                }
            } else if (itemStart == 4) {
                updateScroll();
            } else if (itemX != null) {
                // A dialog line is shown once more than 2000 units have passed. For example, stage
                // 0 has three pairs, so it shows 617, 618 and 619 about two seconds apart, and
                // after another 2000 it loads stage 1. Stage 3 then goes on to stage 4.
                if (itemEnd > 2000) {
                    if (lineCount << 1 < itemX.length) {
                        int n3;
                        showItemInfo(n3 = itemX[lineCount << 1], 3, itemX[(lineCount << 1) + 1], true);
                        // Puts the dialog halfway between screenHeight and cooldown. For example,
                        // a height of 320 with cooldown 0 gives 160.
                        dialogX = (BaseCanvas.getScreenHeight() + cooldown >> 1);
                        achievementDone = true;
                        if (n3 == 624) {
                            Sprite.setAnimation(effectLayers[1], 12, 20);
                            Sprite.setAnimation(effectLayers[2], 12, 20);
                        }
                        ++lineCount;
                        itemEnd = 0;
                    } else if (itemStart < 4) {
                        loadStage(itemStart + 1);
                    }
                }
            } else if (fxTimeline != null) {
                // Timeline entries: delay, layer (negative ends the stage), animation, speed
                int n4 = fxTimeline[fxIndex];
                if (itemEnd >= n4) {
                    int n5;
                    // A step with a negative layer ends the stage. A step whose delay is 0 runs on
                    // the very next update, because itemEnd is reset to 0 and 0 >= 0. Each layer
                    // index must be less than the length of effectLayers.
                    if ((n5 = fxTimeline[fxIndex + 1]) >= 0) {
                        int n6 = fxTimeline[fxIndex + 2];
                        int n7 = fxTimeline[fxIndex + 3];
                        Sprite.setAnimation(effectLayers[n5], n6, n7);
                        fxIndex += 4;
                        itemEnd = 0;
                    } else {
                        loadStage(itemStart + 1);
                    }
                }
            }
            Sprite.updateAll();
            if (markers != null) {
                for (int i = 0; i < 6; ++i) {
                    // Elapsed time goes up every frame, both during a flight and while the timer
                    // is still negative.
                    markerX[i] += BaseCanvas.frameDelta;

                    // Start a new flight as soon as the timer crosses zero
                    if (markerX[i] >= 0 && markerX[i] - BaseCanvas.frameDelta < 0) {
                        // Each new flight picks a duration from 1000 to 3000, an end y in the top
                        // quarter of the screen, a start y between one quarter and one half of the
                        // height, and a direction.
                        markerY[i] = BaseCanvas.random(1000, 3000);
                        heights[i] = BaseCanvas.random(0, BaseCanvas.getScreenHeight() >> 2);
                        particleEndY[i] = BaseCanvas.random(
                                BaseCanvas.getScreenHeight() >> 2,
                                BaseCanvas.getScreenHeight() >> 1
                        );
                        particleLeft[i] = BaseCanvas.random(0, 2) == 0;
                        Sprite.setVisible(markers[i], true);
                        Sprite.setAnimation(markers[i], particleLeft[i] ? 0 : 1, 20);
                    }

                    if (markerX[i] >= 0) {
                        int startX;
                        int endX;

                        if (particleLeft[i]) {
                            startX = BaseCanvas.getScreenWidth() + 25;
                            endX   = -25;
                        } else {
                            startX = -25;
                            endX   = BaseCanvas.getScreenWidth() + 25;
                        }

                        // Linear interpolation, with the multiply done before the divide so
                        // integer division keeps precision. For example, with width 240 going
                        // right to left (265 to -25), elapsed 500 of 1000 gives x = 265 +
                        // (-290)*500/1000 = 120.
                        Sprite.setPosition(
                                markers[i],
                                startX + (endX - startX) * markerX[i] / markerY[i],
                                particleEndY[i] + (heights[i] - particleEndY[i]) * markerX[i] / markerY[i]
                        );

                        // Setting the timer to -1 makes it cross zero on the next frame with a
                        // positive frameDelta. So a finished sprite starts a new flight straight
                        // away.
                        if (markerX[i] > markerY[i]) {
                            Sprite.setVisible(markers[i], false);
                            markerX[i] = -1;
                        }
                    }
                }
            }

            BaseCanvas.updateFade(BaseCanvas.frameDelta);

            // On the title stage, a code in the 18/5/11 group leaves the story. This check runs
            // after the fade has been updated for this frame.
            if (itemStart == 4 && (n2 == 18 || n2 == 5 || n2 == 11)) {
                enterNextStage();
            }
        }
        if (phase == 2) {
            drawScene(false);
            if (BaseCanvas.isOverlayActive(1)) {
                BaseCanvas.drawOverlay(BaseCanvas.getOffscreenGraphics(), background);
            }
            if (itemStart == 4) {
                drawTitle();
            }
        }
    }

    /**
     * When useBuffer is true, both layers are drawn into the offscreen graphics instead of the
     * screen. The render target is always reset to null afterwards, so later drawing goes back to
     * the screen.
     */
    private static void drawScene(boolean useBuffer) {
        if (useBuffer) {
            BaseCanvas.setRenderTarget(graphics);
        }

        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
        // Layer 4 is drawn first and layer 1 second, so layer 1 ends up on top.
        Sprite.drawLayer(4);
        Sprite.drawLayer(1);

        if (useBuffer) {
            BaseCanvas.setRenderTarget((Graphics)null);
        }
    }

    private static void releaseLayers2() {
        if (effectLayers != null) {
            for (int i = 0; i < effectLayers.length; ++i) {
                Sprite.release(effectLayers[i]);
            }
            effectLayers = null;
        }
    }

    /**
     * Builds story stage mode (0 to 4). It resets the dialog and timeline counters, sets up the
     * layers and data for that stage, and records the stage in itemStart.
     */
    private static void loadStage(int mode) {
        if (mode == 0) {
            clearScreen(0);
        } else {
            // For later stages, the current scene is drawn into the offscreen buffer first, while
            // the old layers still exist, and only then are they released.
            drawScene(true);
        }
        itemEnd = 0;
        itemX = null;
        lineCount = 0;
        fxTimeline = null;
        fxIndex = 0;
        // Stage 4 keeps stage 3's layers and markers and starts no fade, so the title is drawn
        // over the last scene.
        if (mode != 4) {
            releaseLayers2();
            BaseCanvas.startFade(0, 255, -1);
            BaseCanvas.setFadeMode(1);
        }
        sprites2[44].getFrameBounds(measureBuffer, 22, 0, 0, 0, 0);
        // Entry 3 of the bounds for frame 22 of sprites2[44] gives an offset. Each stage places
        // that frame's layer at 120 - n2, above the companion layer at y = 120.
        int n2 = measureBuffer[3];
        switch (mode) {
            case 0: {
                itemX = new int[] { 617, 3, 618, 0, 619, 1 };
                effectLayers = new Sprite[]
                {
                    Sprite.create(sprites2[15], 0, 90, 300, 5, 100, 20, 1),
                    Sprite.create(sprites2[16], 0, 150, 300, 11, 100, 20, 1),
                    Sprite.create(sprites2[17], 0, 110, 300, 15, 100, 20, 1),
                    Sprite.create(sprites2[44], 0, 50, 120 - n2, 22, 200, 20, 1),
                    Sprite.create(sprites2[44], 0, 50, 120, 16, 300, 20, 1)
                };
                break;
            }
            case 1: {
                effectLayers = new Sprite[]
                {
                    Sprite.create(sprites2[15], 0, 120, variant == 0 ? 320 : 323, 0, 300, 20, 1),
                    Sprite.create(sprites2[16], 0, 150, 300, 11, 300, 20, 1),
                    Sprite.create(sprites2[17], 0, 140, 320, 0, 300, 20, 1),
                    Sprite.create(sprites2[44], 0, 50, 120 - n2, 22, 100, 20, 1),
                    Sprite.create(sprites2[44], 0, 50, 120, 9, 101, 20, 1),
                    Sprite.create(sprites2[25], 0, 151, 308, 28, variant == 0 ? 200 : 400, 20, 1),
                    Sprite.create(sprites2[30], 1, 50, 120, 16, 100, 20, 1)
                };
                fxTimeline = new int[]
                {
                    3000, 0, 1, 30, 0, 5, 46, 30,
                    1000, 0, 0, 20,
                    1500, 2, 1, 30,
                    2000, 4, 17, 30,
                    1200, 6, 15, 30,
                    3000, -1, -1, -1
                };
                break;
            }
            case 2: {
                itemX = new int[] { 620, 3, 621, 0, 622, 3, 623, 1, 624, 3, 625, 0 };
                effectLayers = new Sprite[]
                {
                    Sprite.create(sprites2[15], 0, 60, 300, 2, 100, 20, 1),
                    Sprite.create(sprites2[16], 0, 165, 302, 10, 100, 20, 1),
                    Sprite.create(sprites2[17], 0, 130, 300, 15, 100, 20, 1),
                    Sprite.create(sprites2[44], 0, 50, 120 - n2, 22, 200, 20, 1),
                    Sprite.create(sprites2[44], 0, 50, 120, 10, 300, 20, 1),
                    Sprite.create(sprites2[30], 1, 130, 295, 1, 300, 20, 1)
                };
                break;
            }
            case 3: {
                itemX = new int[] { 626, 3, 627, 0 };
                effectLayers = new Sprite[]
                {
                    Sprite.create(sprites2[16], 0, 135, 310, 20, 100, 20, 1),
                    Sprite.create(sprites2[17], 0, 100, 310, 18, 100, 20, 1),
                    Sprite.create(sprites2[15], 0, 48, 315, 6, 100, 20, 1),
                    Sprite.create(sprites2[46], 0, 40, 290, 4, 100, 20, 1),
                    Sprite.create(sprites2[46], 0, 120, 280, 5, 100, 20, 1),
                    Sprite.create(sprites2[46], 0, 210, 290, 6, 100, 20, 1),
                    Sprite.create(sprites2[44], 0, 50, 120 - n2, 22, 200, 20, 1),
                    Sprite.create(sprites2[44], 0, 50, 120, 9, 300, 20, 1)
                };
                markers = new Sprite[6];
                markerX = new int[6];
                markerY = new int[6];
                heights = new int[6];
                particleEndY = new int[6];
                particleLeft = new boolean[6];
                for (int i = 0; i < 6; ++i) {
                    // Each marker starts hidden, with a random negative timer from -2000 to -1, so
                    // their first flights begin at different times.
                    markers[i] = Sprite.create(sprites2[24], 0, 0, 0, 1, 200, 20, 1);
                    Sprite.setVisible(markers[i], false);
                    markerX[i] = BaseCanvas.random(-2000, -1);
                }
                break;
            }
            case 4:
                // Stage 4 sets itemX to an empty array and not null. Its update runs updateScroll,
                // because the itemStart == 4 check comes before the itemX check.
                itemX = new int[0];
                setPosition(-1, 0, false);
                initTitleText();
                break;
        }
        itemStart = mode;
    }

    /**
     * Stores the destination that follows the story (menuIndex 22, nextArg1 1, lastKey 6) and
     * switches through setCurrentIndex(4). menuState resets its remembered entry when it is
     * entered with chunkCount 6.
     */
    private static void enterNextStage() {
        menuIndex  = 22;
        nextAction = 4;
        nextArg1   = 1;
        lastKey    = 6;
        setCurrentIndex(4);
    }
}

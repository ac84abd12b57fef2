/*
 * Runs one game screen frame by frame, with all state held in static fields that every instance
 * shares. Each tick first applies pending changes through runState: state 3 and then 0 when
 * indexSet is raised, or just 0 when scrollPaused is raised. While achievementDone is set, tick
 * handles taps, drags and keys for a modal panel whose layout bonusTimer picks, and redraws it
 * behind a clip that widens with animTime; otherwise it runs states 1 and 2. It then advances
 * frame counters, ages per-slot timestamps, rolls the one-frame action fields and, for some
 * fieldCount values, paints a fixed bottom bar.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
    /**
     * Takes mapHeight's value when a pending index change is applied; the values 17 and 31 make
     * tick paint the bottom bar.
     */
    private static int fieldCount;
    /**
     * Value waiting to move into fieldCount; -1 means nothing is waiting.
     */
    private static int mapHeight;
    /**
     * When true, the next tick runs state 3, copies mapHeight into fieldCount and then forces
     * state 0.
     */
    private static boolean indexSet;
    /**
     * Request to zero the frame counters and run state 0; the constructor sets it so the first
     * tick does this setup.
     */
    private static boolean scrollPaused;
    /**
     * Frames counted since the last state-0 reset.
     */
    private static int scrollSpeed;
    /**
     * Sum of frameDelta since the last state-0 reset.
     */
    private static int scrollAccum;
    /**
     * actionTarget, nextAction, nextArg1 and nextArg2 are always set together just before
     * enterState(4).
     */
    private static int actionTarget;
    private static int nextAction;
    private static int nextArg1 = -1;
    private static int nextArg2 = -1;
    /**
     * A value of 9 adds the overlay fill in state 0; state 3 sets it to 32 before leaving.
     */
    private static int blockState;
    private static boolean pending;
    private static SoundPlayer mainPlayer = null;
    private static byte[] bufferData;
    private static byte[] extraData;
    /**
     * cursorIndex, lastPage and paused3 are saved before the modal buttons' setPosition call and
     * passed back to setPosition afterwards.
     */
    private static int cursorIndex = -1;
    private static int lastPage = -1;
    private static boolean paused3 = false;
    /**
     * Indexed by fixed slots: state 3 stores argIndex in slot 20, and item code 66 clears slot 18.
     */
    private static int[] cellStates = new int[21];
    /**
     * Read at argIndex, which must stay below 50; only the low 28 bits of an entry are compared
     * against item codes.
     */
    private static int[] itemCodes = new int[50];
    private static int argIndex;
    private static int auxIndex;
    /**
     * Values 2, 3 and 4 appear here; 3 marks a panel choice as already committed and stops the
     * arrow keys from toggling dialogParam.
     */
    private static int actionType;
    private static int[] sizeTable = {4};
    /**
     * Switches tick into modal panel mode when set.
     */
    public static boolean achievementDone;
    /**
     * Raised when a panel is closed or times out, and consumed by the state-1 branch to act on
     * dialogTextId and dialogParam.
     */
    private static boolean advanceRequested;
    /**
     * Chooses the panel layout and input rules: 1 is the two-button prompt, 3 and 4 have a back
     * button, 5 adds a measured frame, and 6 and 7 are timed title screens with bubbles.
     */
    private static int bonusTimer;
    private static int dialogTextId;
    private static String titleText;
    /**
     * Choice on the two-button panel, where 1 is the upper button and 0 the lower; the back key
     * sets 3.
     */
    private static int dialogParam;
    private static boolean dialogFlag;
    /**
     * Extra panel height; every panel is cooldown + 32 pixels high before per-mode additions.
     */
    private static int cooldown;
    /**
     * Vertical reference line of the panel: its centre in most modes and its bottom edge in mode
     * 3.
     */
    private static int dialogX;
    private static SoundPlayer backButton;
    private static int fontIndex = 3;
    /**
     * Milliseconds left in modes 6 and 7, reduced by frameDelta each frame.
     */
    private static int messageTimer;
    /**
     * Five handles returned by allocSlot; -1 marks a free entry, and only entries of 0 or more are
     * launched.
     */
    private static int[] bubbleCounts2 = new int[5];
    /**
     * Number of bubbles still to spawn; its decremented value is also the bubbleCounts2 index used
     * for the new handle.
     */
    private static int bonusMultiplier;
    private static Graphics overlayGraphics;
    private static Graphics secondaryGraphics = null;
    /**
     * Per-slot time: -2 is waiting for the player to become ready, -1 is idle, and 0 or more is a
     * start time that expires after 500 ms.
     */
    private static long[] timestamps;
    private static byte[] cacheData;
    private static int slotCount;
    private static short[] slotIds = new short[6];
    private static byte[] slotStates = new byte[6];
    private static Sound soundChannel;
    private static SoundPlayer cursorSprite3 = null;
    private static boolean finished;
    /**
     * frameLimit and cursorId reset to 257; panel taps set frameLimit to 11 or 19.
     */
    private static int frameLimit = 257;
    private static int cursorId = 257;
    private static boolean visible = true;
    private static boolean interactive = true;
    private static boolean clearPending = false;
    private static boolean touchEnabled = false;
    private static boolean optionVisibleA = false;
    private static boolean optionVisibleB = false;
    private static boolean busy = false;
    /**
     * lastActionA/B hold the previous frame's nextActionA/B values, which are then reset to -1
     * each tick.
     */
    private static int lastActionA = -1;
    private static int lastActionB = -1;
    private static int nextActionA = -1;
    private static int nextActionB = -1;
    private static int hoverA = -1;
    private static int hoverB = -1;
    static int cursorY4 = -1;
    private static int cursorX6 = -1;
    private static boolean redraw = false;
    /**
     * Written while drawing the two-button panel and read by the next frame's hit tests, so it is
     * 0 until that panel has been drawn once.
     */
    private static int menuTop = 0;
    /**
     * True when a tap landed on a panel button this frame; it picks the animated cursor over the
     * still frame 6.
     */
    private static boolean buttonEnabled = true;
    private static boolean hintShown = false;
    /**
     * measureFrame fills this buffer, and entry 3 plus 16 is added to the mode-5 panel height.
     */
    private static int[] measureBuffer = new int[4];
    public static Animation[] sprites2;
    private static String labelText;
    private static String bottomText;
    private static int columnCount2;
    /**
     * Reveal progress: the clip width is screenWidth * animTime / 200, so on a 240-pixel screen
     * animTime 100 gives a 120-pixel clip starting at x 60.
     */
    private static long animTime;
    private static boolean needsRedraw;
    private static boolean closing = false;

    /**
     * Handles state codes 0 to 3, the same numbers tick passes to runState: 0 sets the screen up,
     * 1 handles input, 2 redraws the background and 3 stores argIndex and leaves.
     */
    private static void onStateChange(int state) {
        if (state == 0) {
            SoundPlayer.updateAll();
            if (blockState == 9) {
                // Drawing is pointed at overlayGraphics only for this fill, and the target is
                // cleared afterwards.
                BaseCanvas.setTarget(overlayGraphics);
                BaseCanvas.graphics.setColor(-1258148864);
                fillBox(BaseCanvas.graphics, 0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                BaseCanvas.setTarget((Graphics) null);
            }
            prepareScreen(20, 1);
            setFlag(184, true);
            // Resetting animTime to 0 starts the panel reveal from a zero-width clip.
            columnCount2 = 1;
            animTime = 0L;
            needsRedraw = true;
        }
        if (state == 3) {
            // argIndex is saved into cellStates before leaveState runs.
            cellStates[20] = argIndex;
            blockState = 32;
            leaveState();
        }
        if (state == 1) {
            // A closed panel is answered here: the prompt ids 41, 214 and 39 match those opened
            // below, and only dialogParam 1 (the upper button) acts; any other answer simply falls
            // through.
            if (advanceRequested) {
                advanceRequested = false;
                animTime = 0L;
                columnCount2 = 1;
                if (dialogTextId == 41) {
                    if (dialogParam == 1) {
                        actionTarget = 18;
                        nextAction = 4;
                        // Prompt 41 queues action 4 on target 18 with arguments 10 and 20, while
                        // prompt 214 uses 1 and 6.
                        nextArg1 = 10;
                        nextArg2 = 20;
                        enterState(4);
                        return;
                    }
                } else if (dialogTextId == 214) {
                    if (dialogParam == 1) {
                        actionTarget = 18;
                        nextAction = 4;
                        nextArg1 = 1;
                        nextArg2 = 6;
                        enterState(4);
                        return;
                    }
                } else if (dialogTextId == 39 && dialogParam == 1) {
                    SoundPlayer.updateAll();
                    BaseCanvas.releaseResources();
                    // Confirming prompt 39 updates sounds, releases resources and shuts the host
                    // down without touching any further state.
                    GameHost.shutdown();
                    return;
                }
            } else {
                handleHit();
                int action = getSelectedCode();
                // Selection codes 18, 5 and 11 act on the highlighted item; 19 starts transition
                // 13 with nextAction 9; any other code does nothing here.
                if (action != 18 && action != 5 && action != 11) {
                    if (action == 19) {
                        actionType = 4;
                        nextAction = 9;
                        startTransition(13);
                    }
                } else {
                    // the selected item decides whether the screen is left
                    int handled = 1;
                    // The mask drops the top four bits, so for example a stored 0x100000D4
                    // compares as 0xD4, which is 212.
                    if ((itemCodes[argIndex] & 0xfffffff) == 212) {
                        actionType = 4;
                        nextAction = 9;
                    } else if ((itemCodes[argIndex] & 0xfffffff) == 66) {
                        cellStates[18] = 0;
                        actionType = 4;
                        nextAction = 14;
                    } else if ((itemCodes[argIndex] & 0xfffffff) == 70) {
                        actionType = 2;
                        // Items 70, 226 and 69 open prompts 41, 214 and 39; the answer returns
                        // through the advanceRequested branch above.
                        showPrompt(41, 0, true);
                    } else if ((itemCodes[argIndex] & 0xfffffff) == 226) {
                        actionType = 2;
                        showPrompt(214, 0, true);
                    } else if ((itemCodes[argIndex] & 0xfffffff) == 69) {
                        actionType = 2;
                        showPrompt(39, 0, true);
                    } else {
                        handled = 0;
                    }
                    // Only a recognised item starts transition 14; otherwise the screen stays as
                    // it is.
                    if (handled != 0) {
                        startTransition(14);
                    }
                }
                // A full repaint moves the selection back to the first item.
                if (BaseCanvas.fullRepaint) {
                    argIndex = 0;
                }
                clearPanel();
            }
        }
        if (state == 2) {
            BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
            drawBackground(BaseCanvas.graphics);
            runScript(0);
            // Redrawing the background covers any panel, so needsRedraw makes tick paint the panel
            // again on top.
            needsRedraw = true;
        }
    }

    /**
     * Registers this screen as the timer overlay's renderer with 15-pixel line spacing and clears
     * the pending-change fields; scrollPaused starts true so the first tick runs state 0.
     */
    GameScreen(Object host, Object link) {
        super(host, link);
        SellaNia.timerOverlay.setRenderer(this);
        SellaNia.timerOverlay.setLineSpacing(15);
        fieldCount = 1;
        mapHeight = -1;
        indexSet = false;
        scrollPaused = true;
        scrollSpeed = 0;
        scrollAccum = 0;
    }

    final void tick() {
        try {
            // The order matters: state 3 runs for the old value, fieldCount takes mapHeight, and
            // scrollPaused makes state 0 run in the same frame.
            if (indexSet) {
                runState(3);
                indexSet = false;
                scrollPaused = true;
                fieldCount = mapHeight;
                mapHeight = -1;
            }
            if (scrollPaused) {
                scrollPaused = false;
                scrollSpeed = 0;
                scrollAccum = 0;
                runState(0);
            }
            if (achievementDone) {
                // Both buttons are 150 by 24 and centred horizontally, at x 45 on a 240-pixel
                // screen; the -12 centres each box on its row, and the second row is 48 pixels
                // lower (40 spacing plus 8 padding), matching the drawing code.
                if (bonusTimer == 1) {
                    buttonEnabled = false;
                    int dialogWidth = 150;
                    int dialogHeight = 24;
                    if (isTapWithin(BaseCanvas.screenWidth() - dialogWidth >> 1, menuTop - 12, dialogWidth, dialogHeight)) {
                        frameLimit = 11;
                        buttonEnabled = true;
                    }
                    if (isTapWithin(BaseCanvas.screenWidth() - dialogWidth >> 1, menuTop + 40 + 8 - 12, dialogWidth, dialogHeight)) {
                        frameLimit = 11;
                        buttonEnabled = true;
                    }
                    if (dialogTextId == 203 && dialogParam == 1) {
                    }
                } else {
                    // Outside the two-button panel a tap anywhere in the left 240 pixels sets 11,
                    // and in modes 3 and 4 a later check on the 37 by 50 strip at x 203 along the
                    // bottom edge overrides that with 19.
                    if (isTapWithin(0, 0, 240, BaseCanvas.screenHeight())) {
                        frameLimit = 11;
                    }
                    if (bonusTimer == 3 || bonusTimer == 4) {
                        int backBtnY = BaseCanvas.screenHeight() - 50;
                        int backBtnH = 50;
                        int backBtnW = 37;
                        if (isTapWithin(203, backBtnY, backBtnW, backBtnH)) {
                            frameLimit = 19;
                        }
                    }
                }
                // The released key is read once per frame and shared by every key check below.
                int event = firstReleasedKey();

                if (bonusTimer == 1) {
                    int dialogWidth = 150;
                    int dialogHeight = 24;
                    if (isDragWithin(BaseCanvas.screenWidth() - dialogWidth >> 1, menuTop - 12, dialogWidth, dialogHeight)) {
                        dialogParam = 1;
                        needsRedraw = true;
                    }
                    if (isDragWithin(BaseCanvas.screenWidth() - dialogWidth >> 1, menuTop + 40 + 8 - 12, dialogWidth, dialogHeight)) {
                        dialogParam = 0;
                        needsRedraw = true;
                    }
                    // Arrow-like keys toggle the choice, for example 1 becomes (1 + 1) % 2 = 0,
                    // unless a choice is already committed.
                    if ((event == 2 || event == 14 || event == 1 || event == 8) && actionType != 3) {
                        dialogParam = (dialogParam + 1) % 2;
                        needsRedraw = true;
                    }
                    if (BaseCanvas.fullRepaint) {
                        dialogParam = 0;
                    }
                } else if (bonusTimer == 3 || bonusTimer == 4 || bonusTimer == 5) {
                    backButton.advance(BaseCanvas.frameDelta);
                } else if (bonusTimer == 6 || bonusTimer == 7) {
                    needsRedraw = true;
                    messageTimer -= BaseCanvas.frameDelta;
                    // One bubble spawns each time the timer falls below bonusMultiplier * 400 ms:
                    // starting at 5 and with at least 2000 ms left, bubbles appear at 2000, 1600,
                    // 1200, 800 and 400 ms, filling entries 4 down to 0.
                    if (bonusMultiplier > 0 && messageTimer < bonusMultiplier * 2000 / 5) {
                        bonusMultiplier--;
                        int bx = BaseCanvas.randomRange(BaseCanvas.screenWidth() / 4, BaseCanvas.screenWidth() * 3 / 4);
                        int by = BaseCanvas.randomRange(BaseCanvas.screenHeight() / 4, BaseCanvas.screenHeight() * 3 / 4);
                        bubbleCounts2[bonusMultiplier] = allocSlot(bx, by, 1, -1);
                    }
                    updateBubbles();
                    // When time runs out the panel commits like a key press, and every allocated
                    // bubble group is reset and its entry freed.
                    if (messageTimer < 0) {
                        actionType = 3;
                        advanceRequested = true;
                        for (int i = 0; i < 5; i++) {
                            if (bubbleCounts2[i] != -1) {
                                resetGroup(bubbleCounts2[i]);
                                bubbleCounts2[i] = -1;
                            }
                        }
                    }
                    BaseCanvas.advanceEffects(BaseCanvas.frameDelta);
                }
                // On the two-button panel keys 5 and 11 commit: the lower button (0) starts
                // transition 13 and the upper starts 14.
                if (bonusTimer == 1 && (event == 5 || event == 11)) {
                    actionType = 3;
                    advanceRequested = true;
                    Sound.play(7);
                    if (bonusTimer == 1 && dialogParam == 0) {
                        startTransition(13);
                    } else {
                        startTransition(14);
                    }
                }
                // Here bonusTimer is not 1, so the inner test is false and these keys always start
                // transition 14.
                if (bonusTimer != 1 && (event == 18 || event == 5 || event == 11)) {
                    actionType = 3;
                    advanceRequested = true;
                    Sound.play(7);
                    if (bonusTimer == 1 && dialogParam == 0) {
                        startTransition(13);
                    } else {
                        startTransition(14);
                    }
                }
                // The back key in modes 3 and 4 commits with dialogParam 3 and transition 13.
                if ((bonusTimer == 3 || bonusTimer == 4) && event == 19) {
                    advanceRequested = true;
                    actionType = 3;
                    dialogParam = 3;
                    startTransition(13);
                }
                updateTransition(true);
                // The panel body is repainted only on demand, after state 2 has redrawn the
                // background beneath it.
                if (needsRedraw || BaseCanvas.fullRepaint) {
                    runState(2);
                    needsRedraw = false;

                    if (achievementDone) {
                        int maxW = BaseCanvas.screenWidth();
                        int dw = (int) (maxW * animTime / 200L);
                        BaseCanvas.setClip(BaseCanvas.screenWidth() - dw >> 1, 0, dw, BaseCanvas.screenHeight());

                        int dialogY = dialogX;
                        int dialogH = cooldown + 32;

                        // Mode 0 centres the panel on dialogX, mode 3 puts its bottom edge at
                        // dialogX and mode 4 fixes the bottom edge at y 270.
                        if (bonusTimer == 0) {
                            BaseCanvas.graphics.setColor(-587202560);
                            BaseCanvas.graphics.fillRect(Positions.PANEL_LEFT, dialogX - (dialogH >> 1), Positions.PANEL_WIDTH, dialogH);
                            Animation font = sprites2[fontIndex];
                            font.setStyle(1);
                            font.drawString(BaseCanvas.graphics, labelText, BaseCanvas.screenWidth() >> 1, dialogY, 3);
                        } else if (bonusTimer == 3) {
                            int btnY = dialogX;
                            BaseCanvas.graphics.setColor(-587202560);
                            BaseCanvas.graphics.fillRect(Positions.PANEL_LEFT, btnY - dialogH, Positions.PANEL_WIDTH, dialogH);
                            Animation font = sprites2[fontIndex];
                            font.drawString(BaseCanvas.graphics, labelText, BaseCanvas.screenWidth() >> 1, btnY - (dialogH >> 1), 3);
                        } else if (bonusTimer == 4) {
                            int btnY = 270;
                            BaseCanvas.graphics.setColor(-587202560);
                            fillBox(BaseCanvas.graphics, Positions.PANEL_LEFT, btnY - dialogH, Positions.PANEL_WIDTH, dialogH);
                            Animation font = sprites2[fontIndex];
                            font.drawString(BaseCanvas.graphics, labelText, BaseCanvas.screenWidth() >> 1, btnY - (dialogH >> 1), 3);
                        } else if (bonusTimer == 2) {
                            BaseCanvas.graphics.setColor(-587202560);
                            BaseCanvas.graphics.fillRect(Positions.PANEL_LEFT, dialogX - (dialogH >> 1), Positions.PANEL_WIDTH, dialogH);
                            Animation font = sprites2[fontIndex];
                            font.drawString(BaseCanvas.graphics, labelText, BaseCanvas.screenWidth() >> 1, dialogY, 3);
                        } else if (bonusTimer == 5) {
                            backButton.getAnimation().measureFrame(backButton.getCurrentFrame(), 0, 0, measureBuffer, 0);
                            // The panel grows by the measured frame value plus 16, and the two
                            // texts sit a quarter of the box above and below its centre.
                            int boxH = dialogH + (measureBuffer[3] + 16);
                            BaseCanvas.graphics.setColor(-587202560);
                            BaseCanvas.graphics.fillRect(Positions.PANEL_LEFT, dialogX - (boxH >> 1), Positions.PANEL_WIDTH, boxH);
                            Animation font = sprites2[fontIndex];
                            font.drawString(BaseCanvas.graphics, labelText, BaseCanvas.screenWidth() >> 1, dialogY - (boxH >> 2), 3);
                            font.drawString(BaseCanvas.graphics, bottomText, BaseCanvas.screenWidth() >> 1, dialogY + (boxH >> 2), 3);
                            int textH = 38;
                            drawCaption(3, 1, BaseCanvas.getText(textH), BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() - 60, 3);
                        } else if (bonusTimer == 6) {
                            Animation dark = sprites2[4];
                            dark.drawString(BaseCanvas.graphics, titleText, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() >> 1, 3);
                        } else if (bonusTimer == 7) {
                            int color = BaseCanvas.makeColor(100, 70, 150);
                            Animation dark = sprites2[4];
                            // The tint is prepared before the tinted draw and ended right after
                            // it, so it does not reach later drawing.
                            dark.prepareTint();
                            dark.drawStringTinted(BaseCanvas.graphics, titleText, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() >> 1, 3, color);
                            BaseCanvas.endTint();
                        } else if (bonusTimer == 1) {
                            // drawY walks down the panel: for dialogX 200 and cooldown 16 the
                            // height is 48 + 112 = 160, the label sits at 144, the upper button
                            // row at 208 (stored in menuTop) and the lower one at 256.
                            int mapY = 40;
                            int padding = 8;
                            dialogH += 112;
                            int labelOffset = 16;
                            BaseCanvas.graphics.setColor(-587202560);
                            BaseCanvas.graphics.fillRect(Positions.PANEL_LEFT, dialogX - (dialogH >> 1), Positions.PANEL_WIDTH, dialogH);
                            Animation font = sprites2[fontIndex];
                            font.setStyle(1);
                            int drawY = dialogY - (dialogH >> 1) + labelOffset + (cooldown >> 1);
                            font.drawString(BaseCanvas.graphics, labelText, BaseCanvas.screenWidth() >> 1, drawY, 3);
                            drawY += labelOffset + (cooldown >> 1);
                            drawY += mapY;
                            menuTop = drawY;
                            BaseCanvas.setTextMode(-1);
                            Animation dark = sprites2[fontIndex];
                            dark.layoutText(BaseCanvas.getText(6));
                            // Created once, on first use, from sprites2[20], since both button
                            // rows may play it.
                            if (cursorSprite3 == null) {
                                cursorSprite3 = new SoundPlayer(sprites2[20], 0, 0);
                            }
                            // The selected row shows the cursor and style 0; the other row shows
                            // frame 4 and style 1.
                            if (dialogParam == 1) {
                                if (buttonEnabled) {
                                    cursorSprite3.play(3, 2);
                                    cursorSprite3.setOffset(BaseCanvas.screenWidth() >> 1, drawY);
                                    cursorSprite3.update();
                                    cursorSprite3.paint();
                                } else {
                                    sprites2[20].drawFrame(BaseCanvas.graphics, 6, BaseCanvas.screenWidth() >> 1, drawY, 0);
                                }
                            } else {
                                sprites2[20].drawFrame(BaseCanvas.graphics, 4, BaseCanvas.screenWidth() >> 1, drawY, 0);
                            }
                            dark.setStyle((dialogParam == 1) ? 0 : 1);
                            dark.drawLabel(BaseCanvas.graphics, BaseCanvas.getText(6), BaseCanvas.screenWidth() >> 1, drawY, 3);
                            drawY += mapY;
                            drawY += padding;
                            if (dialogParam == 0) {
                                if (buttonEnabled) {
                                    cursorSprite3.play(3, 2);
                                    cursorSprite3.setOffset(BaseCanvas.screenWidth() >> 1, drawY);
                                    cursorSprite3.update();
                                    cursorSprite3.paint();
                                } else {
                                    sprites2[20].drawFrame(BaseCanvas.graphics, 6, BaseCanvas.screenWidth() >> 1, drawY, 0);
                                }
                            } else {
                                sprites2[20].drawFrame(BaseCanvas.graphics, 4, BaseCanvas.screenWidth() >> 1, drawY, 0);
                            }
                            dark.setStyle((dialogParam == 0) ? 0 : 1);
                            dark.drawLabel(BaseCanvas.graphics, BaseCanvas.getText(7), BaseCanvas.screenWidth() >> 1, drawY, 3);
                            BaseCanvas.setTextMode(-1);
                        }
                    }
                }
                // Frames and decorations are drawn every modal frame, not only on redraw, under
                // the same reveal clip, on top of the panel body.
                if (achievementDone) {
                    int fullW = BaseCanvas.screenWidth();
                    int dw = (int) (fullW * animTime / 200L);
                    BaseCanvas.setClip(BaseCanvas.screenWidth() - dw >> 1, 0, dw, BaseCanvas.screenHeight());
                    int dialogH = cooldown + 32;
                    if (bonusTimer == 0) {
                        drawPanel(Positions.PANEL_LEFT, dialogX - (dialogH >> 1), Positions.PANEL_WIDTH, dialogH);
                    } else if (bonusTimer == 1) {
                        dialogH += 112;
                        drawPanel(Positions.PANEL_LEFT, dialogX - (dialogH >> 1), Positions.PANEL_WIDTH, dialogH);
                    }
                    if (bonusTimer == 2) {
                        drawPanel(Positions.PANEL_LEFT, dialogX - (dialogH >> 1), Positions.PANEL_WIDTH, dialogH);
                    } else if (bonusTimer == 3) {
                        backButton.setOffset(BaseCanvas.screenWidth(), dialogX - dialogH);
                        backButton.paint();
                        drawPanel(Positions.PANEL_LEFT, dialogX - dialogH, Positions.PANEL_WIDTH, dialogH);
                    } else if (bonusTimer == 4) {
                        backButton.setOffset(BaseCanvas.screenWidth(), 270 - dialogH);
                        backButton.paint();
                        drawPanel(Positions.PANEL_LEFT, 270 - dialogH, Positions.PANEL_WIDTH, dialogH);
                    } else if (bonusTimer == 5) {
                        backButton.getAnimation().measureFrame(backButton.getCurrentFrame(), 0, 0, measureBuffer, 0);
                        int boxH = dialogH + (measureBuffer[3] + 16);
                        backButton.setOffset(BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() >> 1);
                        backButton.paint();
                        drawPanel(Positions.PANEL_LEFT, dialogX - (boxH >> 1), Positions.PANEL_WIDTH, boxH);
                    } else if (bonusTimer == 6 || bonusTimer == 7) {
                        // Every allocated bubble group is launched again each frame while the
                        // timer runs.
                        for (int i = 0; i < 5; i++) {
                            if (bubbleCounts2[i] >= 0) {
                                launchGroup(bubbleCounts2[i], 0);
                            }
                        }
                    }
                    int oldFont = cursorIndex;
                    int oldBlend = lastPage;
                    boolean oldDirty = paused3;
                    if (bonusTimer == 1) {
                        if (dialogFlag) {
                            setPosition(2, 0, true);
                        } else {
                            setPosition(-1, 0, true);
                        }
                    } else if (bonusTimer == 6 || bonusTimer == 7) {
                        setPosition(-1, -1, true);
                    } else if (bonusTimer == 3 || bonusTimer == 4) {
                        setPosition(5, 1, true);
                    } else {
                        setPosition(-1, 1, true);
                    }

                    // The two-button panel draws its own buttons, so the shared buttons are
                    // skipped for it.
                    if (bonusTimer != 1) {
                        drawButtons();
                    }
                    setPosition(oldBlend, oldFont, oldDirty);
                }
                if (!achievementDone) {
                    BaseCanvas.graphics.setClip(0, 0, 240, 432);
                    BaseCanvas.commitFrame();
                    runState(1);
                }
            } else {
                // Outside modal mode, state 1 runs before state 2, and the draw is skipped if
                // state 1 turned modal mode on.
                runState(1);
                if (!achievementDone) {
                    runState(2);
                    // With hintShown set, the cursor position is cleared before the buttons are
                    // drawn.
                    if (hintShown) {
                        cursorY4 = -1;
                        cursorX6 = -1;
                    }
                    drawButtons();
                }
            }
            scrollSpeed++;
            scrollAccum += BaseCanvas.frameDelta;
            SoundPlayer.pumpSounds();
            // -2 marks a slot waiting to become ready; a set time expires after 500 ms
            try {
                int i = 0;
                for (; i < slotCount; i++) {
                    if (timestamps[i] == -2L) {
                        if (!SoundPlayer.isReady(i)) {
                            // A slot whose player is still not ready is stamped with the current
                            // time when flag 480 is set, or marked idle otherwise.
                            if (isFlagSet(480)) {
                                timestamps[i] = BaseCanvas.currentTime;
                            } else {
                                timestamps[i] = -1L;
                            }
                        }
                    } else if (timestamps[i] >= 0L && BaseCanvas.currentTime - timestamps[i] > 500L) {
                        timestamps[i] = -1L;
                    }
                }
            } catch (Exception e) {
            }
            if (redraw) {
                cursorY4 = -1;
                cursorX6 = -1;
                hoverA = -1;
                hoverB = -1;
                redraw = false;
            }
            // Actions recorded this frame become last frame's actions, so each is visible for one
            // following frame only.
            lastActionA = nextActionA;
            lastActionB = nextActionB;
            nextActionA = -1;
            nextActionB = -1;
            if (clearPending) {
                clearPending = false;
                frameLimit = 257;
                cursorId = 257;
            }
        } catch (Exception e) {
        }

        // The bar is painted outside the try block, so it is drawn even when the frame body threw:
        // a black 112-pixel strip from y 320, a base frame with three frames at x 40, 120 and 200,
        // and highlight frames for busy and the two options.
        if (fieldCount == 17 || closing || fieldCount == 31) {
            BaseCanvas.graphics.getClipX();
            BaseCanvas.graphics.getClipY();
            BaseCanvas.graphics.getClipWidth();
            BaseCanvas.graphics.getClipHeight();

            BaseCanvas.graphics.setClip(0, 0, 240, 432);
            BaseCanvas.graphics.setColor(0);
            BaseCanvas.graphics.fillRect(0, 320, 240, 112);

            if (sprites2[1] != null) {
                sprites2[1].drawFrameTransformed(BaseCanvas.graphics, 0, 0, 320, 0, 0, 0);
                sprites2[1].drawFrameTransformed(BaseCanvas.graphics, 1, 120, 376, 0, 0, 0);
                sprites2[1].drawFrameTransformed(BaseCanvas.graphics, 2, 40, 376, 0, 0, 0);
                sprites2[1].drawFrameTransformed(BaseCanvas.graphics, 3, 200, 376, 0, 0, 0);
                if (busy) {
                    sprites2[1].drawFrameTransformed(BaseCanvas.graphics, 4, 120, 376, 0, 0, 0);
                }
                if (optionVisibleA) {
                    sprites2[1].drawFrameTransformed(BaseCanvas.graphics, 5, 40, 376, 0, 0, 0);
                }
                if (optionVisibleB) {
                    sprites2[1].drawFrameTransformed(BaseCanvas.graphics, 6, 200, 376, 0, 0, 0);
                }
            }
        }
    }

    public static void fillBox(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /**
     * State 5 runs after the superclass has handled the hide.
     */
    public final void hideNotify() {
        super.hideNotify();
        runState(5);
    }

    /**
     * State 4 runs after the superclass has handled the show.
     */
    public final void showNotify() {
        super.showNotify();
        runState(4);
    }
}

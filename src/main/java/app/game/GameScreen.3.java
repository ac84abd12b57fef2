package app.game;

import SellaNia.GloftGLMH;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the whole game from one static state machine keyed by screenState and subState. All state
 * is static, so there is only one screen.
 */
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {
    private static long frameTime2;
    static long frameTime;
    private static int[] offsets = new int[3];
    static int inputFlags;
    static int cursorX4;
    static int cameraRow;
    static int keysRepeated;
    private static int cursorIndex;
    private static long deadlineTime;
    private static int actionCooldown;
    private static int heldKeys2;
    private static boolean running2 = true;
    private static boolean paused4;
    private static int menuIndex;
    private static boolean dirty;
    public static int pointerX;
    private static int pointerY;
    private static int lifeCount;
    private static int levelIndex;
    private static boolean paused2;
    private static boolean musicEnabled;
    private static boolean altPose;
    private static boolean dirty2;
    private static boolean dirty3;
    static int bonusPoints;
    static int defaultFlags;
    private static boolean ready;
    private static boolean dirty4;
    private static int animTick;
    private static boolean active;
    private static Graphics screenGraphics;
    static int screenState;
    static int subState;
    static int mode;
    private static boolean loaded;
    private static int activeCount;
    private static boolean ready2;
    static Sprite[] sprites;
    static Sprite[] bulletTypes;
    static Sprite2[] widgets;
    private static short[] keyHistory = new short[10];
    private static int bossPhase;
    private static int ammoCount;
    private static boolean cutscene;
    private static boolean busy3;
    private static int costTotal;
    private static int frameCounter;
    private static int mapRows;
    private static int animFrame;
    private static int backupPending;
    private static int backupCount;
    private static int menuIndex2;
    private static int[] clipRect = new int[8];
    static boolean gameOver;
    private static boolean busy;
    private static int accumulator;
    private static int lastEffectId = -1;
    private static Entity[] effects3;
    private static int[] tileIndexes;
    private static short[][][] tileLayers;
    private static int[][] actionTable;
    private static int activeSlot = -1;
    private static int difficulty;
    static int rowCount;
    private static int screenShake;
    private static int bufferSize;
    private static int pageCount;
    private static int lastUpdate2;
    private static int eventState;
    private static boolean boardReady;
    private static int hudStyle;
    private static byte[] scriptBytes;
    private static short[] levelCodes;
    private static byte[] unitFlags;
    private static int hitCount;
    static Entity[] bullets;
    static Entity[] armorList;
    static Entity[] accessoryList;
    static Entity[] crates;
    static Entity player;
    private static byte[][][] animData;
    private static int[][] mapHeights;
    static int blockIndex2;
    private static int bgmVolume;
    static byte[] flagBytes;
    private static short[] animFrames;
    private static boolean cameraLocked;
    private static Entity activeChunk;
    private static int cursorX3;
    private static int cursorY2;
    static int cameraMode;
    private static int[][] menuItemRects;
    static int[] pixelBuffer;
    private static int choiceIndex;
    static Entity cursorEntity;
    private static boolean busy2;
    private static boolean failed;
    private static boolean flagG;
    static int counterE;
    static int counterF;
    static int counterG;
    private static short[][] chunkTable;
    private static boolean fileOpen;
    static int flagI;
    private static Image backgroundImage;
    private static Graphics backBuffer2;
    private static short[] bgTileIds;
    private static int[][][] commandQueue;
    private static boolean pendingRestart;
    private static boolean musicFlag;
    private static int cursorY3;
    private static int[] actionDurations;
    private static int[][] commandTable;
    private static int commandCount;
    private static int commandIndex;
    private static int commandArg;
    private static int commandStack;
    private static boolean commandDone;
    private static int commandFlags;
    private static int[] commandLabels;
    private static int colIndex;
    private static int itemIndex;
    private static boolean resourceEof;
    private static boolean netReady;
    private static boolean resetRequested;
    private static int clockOffset;
    private static int clockDrift;
    private static int clockSync;
    private static int clockState;

    /**
     * Runs one frame in a fixed order: timing, key and touch input, the state update for
     * screenState, then drawing and audio. Input must come first because both later passes read
     * inputFlags and cursorX4 from this frame.
     */
    final void render() {
        // Clamp the frame delta and turn it into 76 ms animation steps
        long now = System.currentTimeMillis();
        frameTime = now - frameTime2;
        // The delta is clamped to 166 ms so a long stall yields at most two steps, plus one more
        // from the carried remainder. For example, a remainder of 70 plus 166 gives 236, which is
        // 3 steps with 8 ms carried over.
        if (frameTime > 166L) frameTime = 166L;
        frameTime2 = now;
        Sprite2.accumulated += (int) frameTime;
        // The step count is per frame. Only the sub-76 ms remainder carries into the next frame.
        Sprite2.steps = 0;
        while (Sprite2.accumulated >= 76) {
            Sprite2.accumulated -= 76;
            ++Sprite2.steps;
        }
        // Bits 1 to 19 map to key indexes 1 to 19, and bit 0 is never set. cursorX4 holds keys
        // that are down and inputFlags holds keys newly pressed this frame.
        cursorX4 = 0;
        inputFlags = 0;
        for (int i = 1; i < 20; i++) {
            if (GameCanvas.isHeld(i)) {
                cursorX4 |= 1 << i;
            }
            if (!GameCanvas.isPressed(i)) continue;
            inputFlags |= 1 << i;
        }
        // keysRepeated: the same key pressed again within 300 ms; cameraRow: a key held longer than 300 ms
        if ((cursorX4 |= inputFlags | heldKeys2) != 0) {
            long now2 = System.currentTimeMillis();
            // This compares against the previous press (cursorIndex, deadlineTime), so it must run
            // before they are overwritten below. Otherwise every press would be compared with
            // itself and count as a repeat.
            if (inputFlags != 0 && (inputFlags & cursorIndex) != 0 && now2 - deadlineTime <= 300L) {
                keysRepeated = inputFlags;
            } else {
                keysRepeated = 0;
            }
            if (inputFlags != 0) {
                deadlineTime = now2;
                cursorIndex = inputFlags;
            }
            // Hold time is measured from the last new press, so cameraRow stays 0 for the first
            // 300 ms a key is down.
            if ((cursorX4 & cursorIndex) != 0 && now2 - deadlineTime > 300L) {
                cameraRow = cursorX4;
            } else {
                cameraRow = 0;
            }
        } else {
            keysRepeated = 0;
            cameraRow = 0;
        }
        if (actionCooldown > 0) --actionCooldown;
        if (GameCanvas.firstReleased() != -1) {
            running2 = true;
        }
        Sprite.setGraphics(screenGraphics = GameCanvas.graphics);
        // A coordinate of -1000 means no pointer reading. In that case paused2 keeps its previous
        // value. The bounds are exclusive: x 135 to 239, y 408 to 431.
        if (pointerX > 134 && pointerY > 407 && pointerX < 240 && pointerY < 432) {
            paused2 = true;
        } else if (pointerX != -1000 && pointerY != -1000) {
            paused2 = false;
        }
        if (pointerX != -1000 || pointerY != -1000) {
            if (pointerX > 134 && pointerY > 407 && pointerX < 240 && pointerY < 432) {
                paused2 = true;
            } else if (pointerX != -1000 && pointerY != -1000) {
                paused2 = false;
            }
        }
        // Only one touch action fires per frame, and each action leaves through break touch.
        // lifeCount and levelIndex are tested here as a second x/y pair against the same screen
        // bounds as pointerX and pointerY.
        touch: {
            // Touch buttons are ignored on screen 4 while commandCount is one of the listed
            // values.
            if (screenState != 4 || commandCount != 2 && commandCount != 3 && commandCount != 4 && commandCount != 5 && commandCount != 6 && commandCount != 8 && commandCount != 14 && commandCount != 11 && commandCount != 12) {
                if (screenState == 777) {
                    if (lifeCount > 0 && levelIndex > 407 && lifeCount < 108 && levelIndex < 432) {
                        keyPressed(-6);
                        break touch;
                    }
                    if (lifeCount > 134 && levelIndex > 407 && lifeCount < 240 && levelIndex < 432) {
                        keyPressed(-7);
                        break touch;
                    }
                }
                if (screenState == 7) {
                    if (pointerX > 190 && pointerY > 10 && pointerX < 240 && pointerY < 42) {
                        altPose = true;
                        break touch;
                    }
                    if (pointerX != -1000 && pointerY != -1000) {
                        altPose = false;
                    }
                    // Timers are frozen before the screen change so they do not run on during it.
                    if (lifeCount > 190 && levelIndex > 10 && lifeCount < 240 && levelIndex < 42) {
                        freezeAllTimers();
                        loadScreen(1, true, -1);
                        break touch;
                    }
                } else if (lifeCount > 0 && levelIndex > 402 && lifeCount < 60 && levelIndex < 432 && screenState != 4) {
                    keyPressed(-6);
                }
                if (lifeCount > 180 && levelIndex > 402 && lifeCount < 240 && levelIndex < 432) {
                    if (screenState == 7 && subState != 1) {
                        Entity.resetCooldown(player);
                        resetPointer();
                    } else {
                        keyPressed(-7);
                    }
                }
            }
        }
        switch (screenState) {
        case 0:
            RadialMenu.setListener(this);
            RadialMenu.disableBuiltInDraw(false);
            RadialMenu.setLayout(60, 372, 8, 0.0, 45.0);
            RadialMenu.addItem(200, 332, 60, 55, true);
            RadialMenu.addItem(150, 392, 60, 55, true);
            resetPointer();
            break;
        case 2: 
            handleTap();
            resetPointer();
            break;
        case 3: 
            handleTap();
            resetPointer();
            break;
        case 4: {
            // Clearing inputFlags keeps the menu logic below from acting on keys during commandArg
            // 3. The break skips resetPointer, so the pointer position is kept for a later frame.
            if (commandArg == 3) {
                inputFlags = 0;
                break;
            }
            if (commandCount == 10) {
                if (pointerX > 28 && pointerX < 212 && pointerY > 130 && pointerY < 161) {
                    difficulty = 0;
                    keyPressed(-6);
                    commandArg = 2;
                    loaded = true;
                } else if (pointerX > 28 && pointerX < 212 && pointerY > 190 && pointerY < 221) {
                    difficulty = 1;
                    keyPressed(-6);
                    commandArg = 2;
                    loaded = true;
                }
                // One slot per button, holding its left x. Each button is 35 wide and sits at y 71
                // to 104. A bufferSize above 3 leaves the extra slots at 0, and 0 gives no
                // buttons.
                int[] tmp = new int[bufferSize];
                if (tmp.length == 1) {
                    tmp[0] = 25;
                } else if (tmp.length == 2) {
                    tmp[0] = 25;
                    if ((Entity.flags & 8) != 0) {
                        tmp[1] = 180;
                    } else {
                        tmp[1] = 100;
                    }
                } else if (tmp.length == 3) {
                    tmp[0] = 25;
                    tmp[1] = 100;
                    tmp[2] = 180;
                }
                for (int i = 0; i < tmp.length; ++i) {
                    if (pointerX <= tmp[i] || pointerX >= tmp[i] + 35 || pointerY <= 70 || pointerY >= 105) continue;
                    // The first tap on a button only selects it. Tapping the already selected
                    // button activates it.
                    if (commandFlags != i) {
                        commandFlags = i;
                        loaded = true;
                        continue;
                    }
                    keyPressed(-6);
                    loaded = true;
                }
                resetPointer();
                break;
            }
            // Top edge of each list row; the last entry is the bottom edge of the list
            int[] rowTops;
            // Rows are 48 high. The extra last entry is the list bottom raised by 10. For example,
            // firstTop 100 with three rows gives edges 100, 148, 196 and 234, so the last row is
            // 38 high. Without the extra entry for commandCount 7, one row fewer is tappable.
            if (commandCount == 7 && !isListExtended()) {
                rowTops = new int[getSelectedValue(commandStack)];
            } else if (commandCount == 0) {
                rowTops = new int[commandLabels.length + 1];
            } else {
                rowTops = new int[getSelectedValue(commandStack) + 1];
            }
            int firstTop = getElemY(commandStack, actionDurations[commandCount]);
            for (int i = 0; i < rowTops.length; i++) {
                if (i == rowTops.length - 1) {
                    rowTops[i] = firstTop + i * 48 - 10;
                } else {
                    rowTops[i] = firstTop + i * 48;
                }
            }
            int row = 0;
            while (row < rowTops.length - 1) {
                if (pointerX < 210 && pointerX > 30 && pointerY > rowTops[row] && pointerY < rowTops[row + 1]) {
                    // commandFlags is the absolute entry, offset by colIndex, while itemIndex is
                    // the row on screen.
                    commandFlags = row + colIndex;
                    itemIndex = row;
                    loaded = true;
                    ready = true;
                    dirty4 = true;
                    if (dirty2) {
                        keyPressed(53);
                    }
                    break;
                }
                ++row;
            }
            if (commandCount == 0 || commandCount == 1 || commandCount == 9 || commandCount == 13) {
                // The tap strips at x 101 to 137 send key codes 50 and 56 (MIDP's KEY_NUM2 and
                // KEY_NUM8).
                if (pointerX > 100 && pointerX < 138) {
                    if (pointerY > 40 && pointerY < 70) {
                        keyPressed(50);
                        resetPointer();
                        break;
                    }
                    if (pointerY > 402 && pointerY < 432) {
                        keyPressed(56);
                    }
                }
            }
            resetPointer();
            break;
        }
        case 7: 
            if (subState == 1 || subState == 2) {
                handleTap();
            }
            if (cursorEntity != null && cursorEntity.kind == 15 && blockIndex2 == 0 && subState == 0 && Entity.state != 10) {
                handleTap();
                resetPointer();
                break;
            }
            if (Entity.state == 10) {
                // This runs every frame while the entity state is 10, so defaultFlags grows by 80
                // per frame.
                defaultFlags += 80;
            }
            // In the listed entity states a tap does not turn the player. A tap exactly at x equal
            // to bonusPoints leaves the facing unchanged.
            if (pointerX > 0 && Entity.state != 21 && Entity.state != 0 && Entity.state != 12 && Entity.state != 15 && Entity.state != 22 && Entity.state != 9 && Entity.state != 10) {
                if (pointerX < bonusPoints) {
                    Entity.facing = 1032;
                } else if (pointerX > bonusPoints) {
                    Entity.facing = 4112;
                }
            }
            resetPointer();
            break;
        case 10: 
            if (subState == 0) {
                if (lifeCount > 0 && lifeCount < 40 && levelIndex > 100 && levelIndex < 150) {
                    keyPressed(52);
                } else if (lifeCount > 200 && lifeCount < 432 && levelIndex > 100 && levelIndex < 150) {
                    keyPressed(54);
                }
            }
            resetPointer();
            break;
        case 15: 
            handleTap();
            resetPointer();
            break;
        case 16: 
            handleTap();
            resetPointer();
            break;
        case 20: 
            handleTap();
            resetPointer();
            break;
        default:
            resetPointer();
            break;
        }
        // ready2 is consumed once here. The input lock is lifted before the per-screen follow-up
        // runs.
        if (ready2) {
            ready2 = false;
            setInputLock(0);
            loaded = true;
            switch (screenState) {
            case 4: {
                if (subState == 0) {
                    updateMusicState();
                }
                int page = -1;
                if (commandCount == 10 && difficulty == 2) {
                    page = pageCount;
                }
                if (page >= 0) {
                    initIntro();
                    pageCount = page;
                    // Pages 0 to 4 read tileLayers[10][46 + pageCount], so that layer needs at
                    // least 51 rows. Later pages set difficulty 0 instead.
                    if (page <= 4) {
                        bulletTypes[0].setFrame(0);
                        showPopup(0, tileLayers[10][46 + pageCount][3], tileLayers[10][46 + pageCount][4], tileLayers[10][46 + pageCount][1], tileLayers[10][46 + pageCount][2], tileLayers[10][46 + pageCount][5], true, false);
                    } else {
                        setDifficulty(0);
                    }
                }
                loadScreen(commandCount, false, -1);
                break;
            }
            case 7: 
                loadScreen(1, true, -1);
                break;
            case 10: 
                break;
            default: 
                updateMusicState();
                thawAllTimers();
                break;
            }
        }
        switch (screenState) {
        case 0: {
            clearCache();
            decodeLength(1, 1);
            break;
        }
        case 1: {
            switch (subState) {
                case 1: {
                    sprites = new Sprite[60];
                    bulletTypes = new Sprite[2];
                    widgets = new Sprite2[34];
                    // The old background image and its Graphics are dropped and collected before
                    // the new image is created. This way the two are never held at once.
                    if (backgroundImage != null) {
                        backgroundImage = null;
                        backBuffer2 = null;
                        System.gc();
                    }
                    clockOffset = 240;
                    clockDrift = 432;
                    clockSync = -1;
                    clockState = -1;
                    backBuffer2 = (backgroundImage = Image.createImage(256, 448)).getGraphics();
                    clearOverlay(0xFFFFFF);
                    initTracker();
                    initStatTable();
                    loadSettings();
                    loadHeader();
                    restoreBackup();
                    actionTable = new int[10][21];
                    activeSlot = -1;
                    for (int i = 0; i < 10; i++) {
                        actionTable[i][0] = 0;
                    }
                    widgets[8] = new Sprite2(null, 0, 0, null);
                    effects3 = new Entity[17];
                    tileIndexes = new int[13];
                    // -1 marks an empty tile slot.
                    for (int i = 0; i < 13; i++) {
                        tileIndexes[i] = -1;
                    }
                    for (int i = 0; i < 17; i++) {
                        effects3[i] = new Entity(-1, 0, 0, null, new int[31]);
                    }
                    cameraMode = 0;
                    // Only indexes 0, 1, 2, 3, 4, 8, 11 and 13 are allocated. The other entries
                    // stay null.
                    menuItemRects = new int[14][];
                    menuItemRects[0] = new int[2];
                    menuItemRects[1] = new int[1];
                    menuItemRects[2] = new int[2];
                    menuItemRects[3] = new int[6];
                    menuItemRects[8] = new int[1];
                    menuItemRects[4] = new int[4];
                    menuItemRects[11] = new int[7];
                    menuItemRects[13] = new int[3];
                    pixelBuffer = Sprite.pixels;
                    choiceIndex = 0;
                    scriptBytes = new byte[15];
                    levelCodes = new short[15];
                    unitFlags = new byte[11];
                    if (dirty) {
                        for (int i = 0; i < commandQueue[3].length; i++) {
                            if (commandQueue[3][i][0] == 3 && (commandQueue[3][i][3] == 35 || commandQueue[3][i][3] == 24)) {
                                commandQueue[3][i][4]++;
                            }
                        }
                    }
                    detectPlatform();
                    initSoundTables();
                    startSequence(0, false);
                    decodeLength(screenState, 2);
                    break;
                }
                case 2: {
                    // runScript always runs at least once. The loop ends on the first result with
                    // bit 0 set.
                    for (int i = 0; (i & 1) == 0; i = runScript()) {}
                    widgets[0].setPosition(0, 0);
                    break;
                }
                case 3: {
                    clearOverlay(0xFFFFFF);
                    widgets[0].paint(backBuffer2);
                    decodeLength(screenState, 4);
                    widgets[0].update();
                    break;
                }
                case 4: {
                    startSequence(1, false);
                    for (int i = 0; (i & 1) == 0; i = runScript()) {}
                    clearOverlay(0);
                    drawTileBlock(backBuffer2, bulletTypes, null, 4, 0, 0, 15, 0, 210, 432, 0, 3);
                    sprites[0].drawFrame(backBuffer2, 18, 0, 0, 0);
                    decodeLength(screenState, 5);
                    break;
                }
                case 5: {
                    System.currentTimeMillis();
                    startSequence(2, false);
                    for (int i = 0; (i & 1) == 0; i = runScript()) {}
                    System.currentTimeMillis();
                    startSequence(3, true);
                    break;
                }
                default:
                    break;
            }
            break;
        }
        case 2: {
            resourceEof = GloftGLMH.started;
            netReady = GloftGLMH.started;
            long start = System.currentTimeMillis();
            int elapsed = 0;
            // runScript runs until a result has any of its low 3 bits set or 1 s has passed. Time
            // is checked only after each call, so one slow call can overrun the budget.
            for (int result = 0; (result & 7) == 0 && elapsed < 1000; result = runScript(), elapsed = (int) (System.currentTimeMillis() - start)) {}
            break;
        }
        case 3: {
            switch (subState) {
                case 0: {
                    resourceEof = GloftGLMH.started;
                    netReady = GloftGLMH.started;
                    drawTitle();
                    decodeLength(3, 1);
                    break;
                }
                case 1: {
                    // Any new key press leaves the title. sprites[15] is released after the screen
                    // change.
                    if (inputFlags != 0) {
                        clearOverlay(0);
                        loadScreen(0, true, -1);
                        if (sprites[15] != null) {
                            sprites[15].release();
                            sprites[15] = null;
                        }
                    }
                    break;
                }
                default:
                    break;
            }
            break;
        }
        case 4: {
            if (commandCount == 8) {
                Entity.updatePlayer(player);
            }
            SellaNia.TimerOverlay.resume();
            if (commandStack != -1) {
                updateScreen(commandStack);
            }
            // commandArg runs the menu: 0 moves to 1 on the next frame, 1 reads navigation, 2
            // executes the chosen command, and 3 waits for animTick to reach 6.
            switch (commandArg) {
            case 0: {
                commandArg = 1;
                break;
            }
            case 1: {
                int[] nav = commandTable[commandCount];
                if (commandStack != -1) {
                    widgets[18].update();
                    widgets[23].update();
                    widgets[29].update();
                }
                // On commandCount 10, difficulty 2 is forced back to 0. The two other key groups
                // toggle between 0 and 1 with wraparound.
                if (commandCount == 10 && difficulty == 2) {
                    setDifficulty(0);
                } else if (commandCount == 10 && (inputFlags & 0x102) != 0) {
                    if (difficulty != 0) {
                        setDifficulty(0);
                    } else if (difficulty == 0) {
                        loaded = true;
                        setDifficulty(1);
                    }
                } else if (commandCount == 10 && (inputFlags & 0x4004) != 0) {
                    if (difficulty != 1) {
                        setDifficulty(1);
                    } else if (difficulty == 1) {
                        loaded = true;
                        setDifficulty(0);
                    }
                } else if ((inputFlags & 0x102) != 0) {
                    loaded = true;
                } else if ((inputFlags & 0x4004) != 0) {
                    loaded = true;
                } else if ((inputFlags & 0x40000) != 0) {
                    // The last two entries of a commandTable row are the commands for the 0x40000
                    // and 0x80000 keys. A value of -1 means no command.
                    if (nav[nav.length - 2] > -1) {
                        handleCommand(nav[nav.length - 2]);
                    }
                } else if ((inputFlags & 0x80000) != 0) {
                    if (nav[nav.length - 1] > -1) {
                        handleCommand(nav[nav.length - 1]);
                    }
                } else if (!active && (inputFlags & 0x820) == 0) {
                    if ((inputFlags & 0x408) != 0) {
                        if (!toggleSoundMenu() && isExitSelected()) {
                            toggleVibration();
                        }
                    } else if ((inputFlags & 0x1010) != 0 && !toggleSoundMenu() && isExitSelected()) {
                        toggleVibration();
                    }
                } else {
                    active = false;
                    if (!toggleSoundMenu()) {
                        if (isExitSelected()) {
                            toggleVibration();
                        } else {
                            commandArg = 2;
                        }
                    }
                }
                // This tests cursorX4 (keys held), not just new presses, so a held confirm key on
                // commandCount 10 executes again each frame.
                if (commandCount == 10 && (difficulty == 0 || difficulty == 1) && ((cursorX4 & 0x820) != 0 || (cursorX4 & 0x40000) != 0)) {
                    commandArg = 2;
                } else {
                    touchTimer(rowCount);
                }
                break;
            }
            case 2: {
                // commandFlags indexes commandLabels, and that value indexes the row of
                // commandTable. Both must be in range here.
                int cmd = commandTable[commandCount][commandLabels[commandFlags]];
                switch (commandCount) {
                case 0:
                case 1:
                case 7: {
                    switch (cmd) {
                    case 1: {
                        loaded = true;
                        break;
                    }
                    case 3: {
                        decodeLength(777, 0);
                        break;
                    }
                    case 4: {
                        enterStage(0);
                        break;
                    }
                    case 5: {
                        enterStage(1);
                        break;
                    }
                    case 6: {
                        switch (commandCount) {
                        case 0: {
                            loadScreen(2, true, -1);
                            break;
                        }
                        case 1: {
                            loadScreen(3, true, -1);
                            break;
                        }
                        default:
                            break;
                        }
                        loaded = true;
                        break;
                    }
                    case 7: {
                        SellaNia.TimerOverlay.pause();
                        updateMusicState();
                        if (commandCount == 1) {
                            renderMap();
                        }
                        popKeyHistory();
                        if (screenState == 12) {
                            initContext(player.slot, 1, 0);
                            gameOver = true;
                            renderWorld();
                            Entity.draw(backBuffer2);
                        }
                        setInputLock(1);
                        break;
                    }
                    case 8: {
                        if (commandCount == 1) {
                            loadScreen(4, true, -1);
                        }
                        loaded = true;
                        break;
                    }
                    case 9: {
                        setScreen(1);
                        break;
                    }
                    case 16: {
                        loadScreen(6, true, -1);
                        break;
                    }
                    case 28: {
                        loadScreen(9, true, -1);
                        break;
                    }
                    case 46: {
                        loadScreen(10, true, -1);
                        loaded = true;
                        break;
                    }
                    case 79: {
                        enterStage(2);
                        break;
                    }
                    case 106: {
                        commandDone = true;
                        decodeLength(99, 0);
                        break;
                    }
                    case 107: {
                        blockIndex2 = 0;
                        cursorY3 = 0;
                        setScreen(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 2:
                case 3: {
                    switch (cmd) {
                    case 10: {
                        decodeLength(99, 0);
                        break;
                    }
                    case 11: {
                        handleCommand(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 4: {
                    switch (cmd) {
                    case 10: {
                        updateKeyHistory(true);
                        break;
                    }
                    case 11: {
                        handleCommand(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 5: {
                    switch (cmd) {
                    case 10: {
                        resourceEof = true;
                        netReady = true;
                        break;
                    }
                    case 11: {
                        resourceEof = false;
                        netReady = false;
                        break;
                    }
                    default:
                        break;
                    }
                    drawTitle();
                    decodeLength(3, 1);
                    break;
                }
                case 6: {
                    switch (cmd) {
                    case 10: {
                        flagBytes[0] = 0;
                        resetRequested = true;
                        resetState();
                        break;
                    }
                    default:
                        break;
                    }
                    handleCommand(0);
                    break;
                }
                case 8: {
                    switch (cmd) {
                    case 26: {
                        popKeyHistory();
                        Entity.setState(6, player);
                        clearOverlay(0);
                        break;
                    }
                    case 27: {
                        popKeyHistory();
                        Entity.setState(7, player);
                        clearOverlay(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 9: {
                    // Command ids map to blocks from 29 upward: 29 is block 0 and 31 is block 2.
                    // State is backed up and settings saved before the screen change.
                    blockIndex2 = cmd - 29;
                    cursorY3 = 0;
                    resetSlotOwners();
                    fileOpen = false;
                    backupState();
                    saveSettings(true);
                    setScreen(2);
                    break;
                }
                case 10: {
                    int type = difficulty == 0 ? 0 : 1;
                    // The purchase amount is in 14-bit fixed point: each started 300 ms of hold
                    // time adds 163840, which is 10 progress units after the >> 14 below. For
                    // example, 650 ms gives (2 + 1) * 163840 = 491520, or 30 units. The cap of
                    // 3276800 (200 units) is reached from 5700 ms on.
                    screenShake = (getElapsed(rowCount) / 300 + 1) * 163840;
                    if (screenShake > 3276800) {
                        screenShake = 3276800;
                    }
                    if (!isSlotReady(commandIndex - 3, type)) {
                        int deficit;
                        // A positive deficit smaller than the amount caps the amount, so the bar
                        // is never pushed past full. A deficit of 0 leaves the amount unchanged.
                        if ((deficit = slotDeficit(commandIndex - 3, type)) < screenShake && deficit > 0) {
                            screenShake = deficit;
                        }
                        // Progress is applied only when Entity.addVelocity returns false.
                        // Otherwise only Entity.tick runs.
                        if (!Entity.addVelocity(player, 1, -screenShake)) {
                            int weapon = commandIndex - 3;
                            int amount = screenShake;
                            // A full progress bar moves to the next sub level, or to the next level after the last one
                            if (slotDeficit(weapon, type) == 0) {
                                if (getSubLevel(weapon, type) == getMaxSubLevel(weapon, type)) {
                                    chunkTable[weapon][type] = (short) (getMaxSubLevel(weapon, type) + 1);
                                    setSubLevel(weapon, type, (short) 0);
                                    setProgress(weapon, type, (short) 0);
                                } else {
                                    setSubLevel(weapon, type, (short) (getSubLevel(weapon, type) + 1));
                                    setProgress(weapon, type, (short) 0);
                                }
                            }
                            setProgress(weapon, type, (short) (getProgress(weapon, type) + (amount >> 14)));
                        }
                        Entity.tick(player, 1);
                    } else {
                        new StringBuffer().append("EQUIPMENT_Update weapon already reached MAX level weapon:").append(commandIndex - 3).append(" type:").append(type).toString();
                    }
                    // Returning to state 1 keeps the list open after a purchase.
                    commandArg = 1;
                    break;
                }
                case 11: {
                    switch (cmd) {
                    case 10: {
                        setMenuIndex(13);
                        break;
                    }
                    case 11: {
                        setMenuIndex(bgmVolume);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 12: {
                    switch (cmd) {
                    case 10: {
                        Entity.refresh();
                        setMenuIndex(bgmVolume);
                        break;
                    }
                    case 11: {
                        renderMap();
                        popKeyHistory();
                        setInputLock(1);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 13: {
                    // This is set first so every toggle below leaves the menu in its navigation
                    // state.
                    commandArg = 1;
                    switch (cmd) {
                    case 64: 
                    case 65: {
                        if (flagBytes[2] == 2) {
                            flagBytes[2] = 0;
                        } else {
                            flagBytes[2] = 2;
                        }
                        // Each flag flips between 0 and 2, and the table entry becomes the even id
                        // when the flag is 2 and the next id when it is 0. For example, 64 means 2
                        // and 65 means 0.
                        commandTable[commandCount][commandIndex] = 64 + (flagBytes[2] == 2 ? 0 : 1);
                        loaded = true;
                        break;
                    }
                    case 66: 
                    case 67: {
                        if (flagBytes[3] == 2) {
                            flagBytes[3] = 0;
                        } else {
                            flagBytes[3] = 2;
                        }
                        commandTable[commandCount][commandIndex] = 66 + (flagBytes[3] == 2 ? 0 : 1);
                        loaded = true;
                        break;
                    }
                    case 68: {
                        flagBytes[5] = 2;
                        break;
                    }
                    case 69: {
                        flagBytes[4] = 2;
                        Entity.unlockAll();
                        break;
                    }
                    case 70: {
                        flagBytes[6] = 2;
                        // 15 matches the maximum paired with counterF and counterE on the status
                        // screen below.
                        counterF = 15;
                        counterE = 15;
                        Entity.unlock(8);
                        Entity.unlock(7);
                        Entity.unlock(9);
                        Entity.refresh();
                        break;
                    }
                    case 71: 
                    case 72: {
                        if (flagBytes[0] == 2) {
                            flagBytes[0] = 0;
                        } else {
                            flagBytes[0] = 2;
                        }
                        commandTable[commandCount][commandIndex] = 71 + (flagBytes[0] == 2 ? 0 : 1);
                        loaded = true;
                        break;
                    }
                    case 73: 
                    case 74: {
                        if (flagBytes[1] == 2) {
                            flagBytes[1] = 0;
                        } else {
                            flagBytes[1] = 2;
                        }
                        commandTable[commandCount][commandIndex] = 73 + (flagBytes[1] == 2 ? 0 : 1);
                        loaded = true;
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 14: {
                    switch (cmd) {
                    case 10: {
                        resetState();
                        Audio.reset();
                        blockIndex2 = 0;
                        cursorY3 = 0;
                        setScreen(0);
                        break;
                    }
                    case 11: {
                        handleCommand(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                case 15: {
                    switch (cmd) {
                    case 10: {
                        resetState();
                        Audio.reset();
                        blockIndex2 = 0;
                        cursorY3 = 0;
                        setScreen(0);
                        break;
                    }
                    case 11: {
                        handleCommand(0);
                        break;
                    }
                    default:
                        break;
                    }
                    break;
                }
                default:
                    break;
                }
                break;
            }
            case 3: {
                if (animTick >= 6) {
                    animTick = 0;
                    if (commandCount != 7 && commandCount != 15) {
                        commandArg = 2;
                    } else {
                        active = true;
                        commandArg = 1;
                    }
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 5: {
            loadLevelData(blockIndex2);
            updateCamera();
            // null and -1 mark no chunk and no cursor cell until the level is used.
            activeChunk = null;
            cursorX3 = -1;
            cursorY2 = -1;
            break;
        }
        case 6: {
            buildLayout();
            break;
        }
        case 7: {
            SellaNia.TimerOverlay.pause();
            updateWorld(false);
            break;
        }
        case 10: {
            int savedFlags = inputFlags;
            // 0x40000 is treated as 0x820 only while this screen handles input. inputFlags is
            // restored from savedFlags at the end of the case.
            if ((inputFlags & 0x40000) != 0) {
                inputFlags |= 0x820;
            }
            switch (subState) {
            case 0: {
                updateScreen(11);
                // The 0x820 or 0x1010 bits step lastUpdate2 forward, and 0x408 steps it back. Both
                // wrap within 0 to eventState: with eventState 3, forward goes 0, 1, 2, 3, 0 and
                // back from 0 goes to 3.
                if ((inputFlags & 0x820) == 0 && (inputFlags & 0x1010) == 0) {
                    if ((inputFlags & 0x408) != 0) {
                        if (lastUpdate2 > 0) {
                            --lastUpdate2;
                        } else {
                            lastUpdate2 = eventState;
                        }
                        hudStyle = 0;
                    } else {
                        if ((inputFlags & 0x1010) == 0) {
                            break;
                        }
                        if (boardReady) {
                            if (eventState > lastUpdate2) {
                                ++lastUpdate2;
                            } else {
                                lastUpdate2 = 0;
                            }
                            hudStyle = 0;
                        } else {
                            ++hudStyle;
                        }
                    }
                } else {
                    if (eventState > lastUpdate2) {
                        ++lastUpdate2;
                    } else {
                        lastUpdate2 = 0;
                    }
                    hudStyle = 0;
                }
                loaded = true;
                break;
            }
            case 1: {
                updateScroll(true);
                break;
            }
            case 2: {
                updateScreen(13);
                break;
            }
            default:
                break;
            }
            // && binds tighter than ||. 0x80000 always leaves, while 0x20000 leaves only in
            // subState 0 with commandCount 1.
            if ((inputFlags & 0x80000) != 0 || (inputFlags & 0x20000) != 0 && subState == 0 && commandCount == 1) {
                switch (commandCount) {
                case 1: {
                    renderWorld();
                    break;
                }
                default:
                    break;
                }
                handleCommand(0);
            }
            inputFlags = savedFlags;
            break;
        }
        case 11: {
            switch (subState) {
            case 0: {
                if (updateScroll(false)) {
                    decodeLength(screenState, 1);
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 12: {
            Entity.updatePlayer(player);
            break;
        }
        case 13: {
            decodeLength(99, 0);
            break;
        }
        case 15: {
            updateScreen(15);
            if ((inputFlags & 0x40820) != 0) {
                switch (hitCount) {
                case 0: {
                    clearOverlay(0);
                    setMenuIndex(bgmVolume);
                    break;
                }
                case 1: {
                    clearOverlay(0);
                    setMenuIndex(bgmVolume);
                    break;
                }
                case 2: {
                    clearOverlay(0);
                    setMenuIndex(13);
                    break;
                }
                default:
                    break;
                }
            }
            break;
        }
        case 16: {
            saveProgress();
            break;
        }
        case 17: {
            updatePhase();
            break;
        }
        case 33: {
            // Two 100 ms sleeps delay the quit by about 200 ms. An interruption is ignored and the
            // quit still runs.
            try {
                Thread.sleep(100L);
                Thread.sleep(100L);
            } catch (Exception ignored) {}
            GameMidlet.instance.quit();
            break;
        }
        // This only arms the exit. The quit happens on the next frame in state 33.
        case 99: {
            if (commandDone) {
                GloftGLMH.ready = true;
            }
            screenState = 33;
            break;
        }
        case 777: {
            SellaNia.TimerOverlay.paint(GameCanvas.graphics, 0, 0, 240, 432, 144, 288, 0, 0, true, false);
            // 0x40820 confirms the quit and 0x80000 returns to screen 0.
            if ((inputFlags & 0x40820) != 0) {
                commandDone = true;
                decodeLength(99, 0);
                break;
            }
            if ((inputFlags & 0x80000) != 0) {
                loadScreen(0, true, -1);
            }
            break;
        }
        default:
            break;
        }
        // activeCount advances by animation steps, not by frames, so blinking keeps pace with real
        // time.
        activeCount += Sprite2.steps;
        Graphics cG = screenGraphics;
        switch (screenState) {
        case 0: {
            cG.setColor(0);
            cG.fillRect(0, 0, 240, 432);
            clearOverlay(0xFFFFFF);
            break;
        }
        case 1: {
            cG.setColor(0);
            cG.fillRect(0, 0, 240, 432);
            break;
        }
        case 2: {
            drawOverlay(cG);
            if (pendingRestart) {
                drawHeader(cG);
                break;
            }
            if (musicFlag) {
                if (getVisibility(16, 2) != 0) {
                    drawGlow(cG);
                }
                // activeCount counts 76 ms steps, so the element is shown for 2 steps and hidden
                // for 2, about 152 ms each.
                if (activeCount % 4 < 2) {
                    drawElement(cG, 16, 4, 1, 3);
                }
            }
            break;
        }
        case 3: {
            // Screen 3 draws only in subState 1.
            if (screenState == 3 && subState != 1) break;
            drawOverlay(cG);
            if (activeCount % 4 < 2) {
                drawElement(cG, 9, 1, 1, 1);
            }
            drawElement(cG, 9, 2, 4, 3);
            break;
        }
        case 4: {
            switch (commandArg) {
            case 0: {
                drawList(cG, true);
                drawOverlay(cG);
                break;
            }
            case 1: 
            case 2: {
                drawScreen(cG, true);
                break;
            }
            case 3: {
                drawList(cG, true);
                drawScreen(cG, true);
                drawOverlay(cG);
                break;
            }
            default:
                break;
            }
            if (commandCount == 8) {
                if (screenState != 4) {
                    drawOverlay(cG);
                }
                Entity.draw(cG);
            }
            break;
        }
        case 5: 
        case 6: {
            drawOverlay(cG);
            break;
        }
        case 7: {
            drawWorld(cG);
            break;
        }
        case 10: {
            drawOverlay(cG);
            if (loaded) {
                loaded = false;
            }
            switch (subState) {
            case 0: {
                drawScreenFiltered(cG, 11, false, -1, -1);
                drawElement(cG, 11, 5, 2, 1);
                // boardReady is read by the next frame's input handling for this screen, so it
                // always reflects the previous draw.
                boardReady = drawElementAt(cG, 11, 7, null, 0, 2, 22 + lastUpdate2, 0, 0, -1, hudStyle);
                drawElement(cG, 11, 6, 2, 3 + lastUpdate2);
                setTimeSlot(0, lastUpdate2 + 1);
                setTimeSlot(1, eventState + 1);
                drawElement(cG, 11, 8, 2, 2);
                break;
            }
            case 1: {
                drawHud(cG);
                break;
            }
            case 2: {
                drawScreenFiltered(cG, 13, false, -1, -1);
                if ((Entity.flags & 0x100) != 0) {
                    drawScreenFiltered(cG, 13, false, -1, 0);
                }
                if ((Entity.flags & 0x80) != 0 && blockIndex2 != 0) {
                    drawScreenFiltered(cG, 13, false, -1, 1);
                }
                if ((Entity.flags & 0x200) != 0) {
                    drawScreenFiltered(cG, 13, false, -1, 2);
                }
                // Each setTimeSlot pair is set just before the drawElement that follows it. Moving
                // these lines changes which values that element is drawn with.
                drawElement(cG, 13, 1, 0, 79);
                setTimeSlot(0, counterG);
                setTimeSlot(1, 5);
                drawElement(cG, 13, 10, 0, 80);
                setTimeSlot(0, counterF);
                setTimeSlot(1, 15);
                drawElement(cG, 13, 11, 0, 81);
                setTimeSlot(0, counterE);
                setTimeSlot(1, 15);
                drawElement(cG, 13, 12, 0, 82);
                if ((Entity.flags & 0x100) != 0) {
                    drawElement(cG, 13, 13, 0, 83);
                }
                if ((Entity.flags & 0x80) != 0 && blockIndex2 != 0) {
                    drawElement(cG, 13, 14, 0, 84);
                }
                if ((Entity.flags & 0x200) != 0) {
                    drawElement(cG, 13, 15, 0, 85);
                }
                break;
            }
            default:
                break;
            }
            drawIcon(cG, 0, 8);
            bulletTypes[1].setFrame(1);
            drawTileBlock(cG, bulletTypes, null, 2, 0, 1, 178, 400, 58, 32, 0, 3);
            break;
        }
        case 11: {
            // Screen 11 repaints only when loaded is set, then clears it.
            if (loaded) {
                drawOverlay(cG);
                switch (subState) {
                case 0: {
                    drawHud(cG);
                    break;
                }
                default:
                    break;
                }
                loaded = false;
            }
            break;
        }
        case 12: {
            decodeLength(99, 0);
            break;
        }
        case 13: {
            drawOverlay(cG);
            break;
        }
        case 15: {
            drawOverlay(cG);
            drawGlow(cG);
            drawOverlay(cG);
            drawGlow(cG);
            drawScreenLayout(cG, 15, false, -1);
            setTimeSlot(0, getCounter(0));
            drawElement(cG, 15, 14, 0, 92);
            if (activeCount % 4 < 2) {
                drawElement(cG, 15, 33, 1, 3);
            }
            break;
        }
        case 16: {
            drawOverlay(cG);
            switch (subState) {
            case 1: {
                if (activeCount % 4 < 2) {
                    drawElement(cG, 16, 4, 1, 3);
                }
                break;
            }
            default:
                break;
            }
            break;
        }
        case 17: {
            drawOverlay(cG);
            paintPhase(cG);
            break;
        }
        default:
            break;
        }
        // Audio is updated once per frame, after all drawing.
        updateAudio();
    }

}

/*
 * Runs a title-menu screen as a frame-driven state machine. handleScreen(0) resets the shared
 * GameCanvas state, handleScreen(1) runs one frame of logic for the sub-screen number held in
 * GameCanvas.pendingScreen, handleScreen(2) paints that same sub-screen, and handleScreen(3) calls
 * drawButtons(true). Sub-screens hand control on by writing a new pendingScreen number, and the
 * next update picks it up. For example, 0 goes to 1 or 14, 14 to 1, 2 to 3, and 10 to 11 to 12 to
 * 13. Almost all state lives in GameCanvas statics; this class keeps only the cheat-sequence
 * progress, a few selection values and the touch-area flag set by layoutItems.
 */
package app.puzzle;

import SellaNia.GloftGLMH;

import javax.microedition.midlet.MIDlet;

/**
 * All members are static, so there is a single screen state. handleScreen(0) must run before 1 or
 * 2, because the 0 branch allocates the fresh dateDigits and labelTexts arrays that the later
 * branches index into.
 */
public final class DateEntryScreen {
    private static int phase = 0;
    private static int dragOriginX = 0;
    private static int tapReleaseTime = 0;
    private static int cursorX = 0;
    /**
     * Read once per main-menu update: 2 or 1 triggers a one-frame action and is then cleared to 0.
     * That frame's menu selection is skipped.
     */
    private static int scrollOffset = 0;
    /**
     * Set by layoutItems: true after it adds its four touch areas, false after it removes them.
     */
    private static boolean menuOpen = false;
    private static int barLength = 0;
    private static int[] layoutData = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
    /**
     * Frames left to show the cheat on/off message; the cheat toggle sets it to 10 and each paint
     * decrements it.
     */
    private static int versionTimer = 0;
    private static long startTime = 0;
    private static boolean pasted = false;
    private static int pressedKeys = 0;
    /**
     * Mask of cheat-sequence steps done so far; it only ever holds 0 or one of the cheatSteps
     * values, and goes back to 0 after a completed sequence.
     */
    private static int history = 0;
    private static int frameSkip = 0;
    private static StringBuffer pendingClear = null;
    private static int rotatePending = 0;
    /**
     * Copied from save field 398 when screen 2 sets up; while it is 0, the expand keys on screen 3
     * do nothing.
     */
    private static int scrollTarget = 0;
    private static int rotatePendingX = 0;
    private static int menuState = 0;
    /**
     * Copied from save field 399 on screen 2; while 0 the collapse keys on screen 3 do nothing.
     * The cheat toggle writes 255 to both fields, so both directions work after it.
     */
    private static int lastTapTime = 0;
    private static String toastMessage = null;
    public static int frameCount = 0;
    private static int previewCellX = 0;
    private static int dragStartY = 0;
    public static boolean frameSkipEnabled = false;
    static boolean frameSkipFail = false;
    private static int resetTimer = 0;
    /**
     * Set together with confirmTextId 308 when main-menu item 7 is chosen, just before input 41 is
     * queued at the front.
     */
    private static boolean onlineConfirming = false;
    /**
     * Key bits for cheat steps 1 to 4; entry 0 is never read because the loop starts at 1.
     */
    private static int[] keyFlags = {2, 2, 8, 64, 512};
    private static int selectedIndex = -1;
    /**
     * Built during class initialization from the MIDlet-Version application property with a "|"
     * appended, so GameScreen.glApp must already hold the running MIDlet when this class is first
     * touched. A missing property yields the text null followed by "|".
     */
    private static String versionString = ((MIDlet) GameScreen.glApp).getAppProperty("MIDlet-Version") + "|";
    private static int currentTab = 0;
    private static int headerY = 0;
    private static int exitState = 0;
    private static String lastProfileId = null;
    /**
     * On screen 14 it records that the first key press already showed the follow-up text, so the
     * next press goes on to the main menu; cleared on init.
     */
    private static boolean screenDirty = false;
    private static int freeDigitValue = 0;
    private static int previewCellY = 0;
    /**
     * Recomputed on every main-menu paint: true when dayOfMonth differs from save field 462;
     * passed on to drawScorePanel.
     */
    private static boolean spawnOffset = false;
    /**
     * The value history reaches once all four steps are done; equal to cheatSteps[4].
     */
    private static int cheatComplete = 15;
    /**
     * Cumulative masks: step n is accepted only when history masked with cheatSteps[n] equals
     * cheatSteps[n-1], so the steps must come in order.
     */
    private static int[] cheatSteps = {0, 1, 3, 7, 15};
    private static String[] messageLines;
    private static String[] optionTexts;
    private static int confirmTextId;
    /**
     * Screen 3 toggle: selects label 621 when true and 622 when false, and sets subMode to 1 or 2.
     */
    private static boolean expanded;
    /**
     * Set on screen 11 to 15 + tier + subTier. Screen 13 queues it as an input, and the paint for
     * screens 12 and 13 subtracts 15 again to choose the heading.
     */
    private static int selectedMode;
    private static byte[] dataBytes;
    private static int rowIndex;
    private static int columnIndex;
    static int[] sharedValues;

    /**
     * Dispatches on command: 0 initializes, 1 updates one frame, 2 paints, 3 calls
     * drawButtons(true); any other value does nothing. The branches are separate ifs, but each
     * tests the same value, so at most one runs.
     */
    public static void handleScreen(int command) {
        if (command == 0) {
            // Puts the menu in its entry state: sub-screen 0, tier 6, soft keys (-5,-5), and three
            // segments between origin (30,592) and target (30,386), started before the title
            // sprite is set.
            frameSkipEnabled = false;
            GameCanvas.choiceSprite[0].setFrame(0);
            GameCanvas.dateDigits = new int[3];
            GameCanvas.labelTexts = new String[14];
            GameCanvas.pendingScreen = 0;
            GameCanvas.tier = 6;
            frameCount = 6;
            GameCanvas.setSoftKeys(-5, -5);
            GameCanvas.refreshDate();
            GameCanvas.drawPending = false;
            GameCanvas.resetSegments();
            GameCanvas.setAnchor(326, 396);
            GameCanvas.setOrigin(30, 592);
            GameCanvas.setTarget(30, 386);
            GameCanvas.addSegment(0, 1);
            GameCanvas.addSegment(3, 1);
            GameCanvas.addSegment(0, 0);
            GameCanvas.startSegments();
            GameCanvas.setTitleSprite(GameCanvas.group1Sprites[0], 10);
            GameCanvas.gameOver = false;
            GameCanvas.subMode = 0;
            screenDirty = false;
        }
        if (command == 1) {
            // Snapshot of pendingScreen used by both the switch below and the paint branch. A
            // sub-screen that writes a new pendingScreen is therefore still painted as itself this
            // frame, and the new screen runs from the next update.
            GameCanvas.bufferedPresses = GameCanvas.pendingScreen;
            GameCanvas.stepSegment();
            GameCanvas.pollTouch();
            switch (GameCanvas.bufferedPresses) {
                case 0:
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.setSoftKeys(-5, -5);
                    GameCanvas.extraCounter = 0;
                    // Main-menu labels go in slots 4 to 11, with item i using slot i + 4. Slot 2
                    // holds the default text that screen 10 falls back to. dateDigits[0] = 3 is
                    // the first grid item the paint loop draws.
                    GameCanvas.setMenuInfo(0, 8, 1, 2047);
                    GameCanvas.labelTexts[4] = GameCanvas.strings[756];
                    GameCanvas.labelTexts[5] = GameCanvas.strings[755];
                    GameCanvas.labelTexts[6] = GameCanvas.strings[25];
                    GameCanvas.labelTexts[7] = GameCanvas.strings[26];
                    GameCanvas.labelTexts[8] = GameCanvas.strings[29];
                    GameCanvas.labelTexts[9] = GameCanvas.strings[30];
                    GameCanvas.labelTexts[10] = GameCanvas.strings[34];
                    GameCanvas.labelTexts[11] = GameCanvas.strings[307];
                    GameCanvas.labelTexts[2] = GameCanvas.strings[339];
                    GameCanvas.dateDigits[0] = 3;
                    GameCanvas.setRedraw(false);
                    // With pendingFlag 2 it queues input 12 and leaves pendingScreen at 0, so this
                    // setup runs again next frame; repeatCount is not reset on that path.
                    if (GameCanvas.pendingFlag == 2) {
                        GameCanvas.pushInputFront(12);
                        break;
                    }
                    // With the intro flag set and save byte 435 still 0, it goes to screen 14 with
                    // status text in slot 3. dateDigits[1] = 0 lets screen 14 set its heading on
                    // its first frame. Clearing introShown sends later visits straight to screen
                    // 1.
                    if (GameCanvas.introShown && GameCanvas.saveData[435] == 0) {
                        GameCanvas.pendingScreen = 14;
                        GameCanvas.labelTexts[3] = GameCanvas.buildStatusText();
                        GameCanvas.dateDigits[1] = 0;
                        GameCanvas.introShown = false;
                        drawBlank(false);
                    } else {
                        GameCanvas.pendingScreen = 1;
                        drawBlank(true);
                        drawButtons(false);
                    }
                    GameCanvas.repeatCount = 0;
                    break;
                case 1: {
                    // a fixed key sequence toggles the cheat mode
                    if (((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0)) {
                        // Trace from history 0. A press containing bit 2 passes step 1 (0 & 1 ==
                        // 0) and sets history to 1. Bit 8 then passes step 2 (1 & 3 == 1) and
                        // gives 3, bit 64 gives 7, and bit 512 gives 15, which equals
                        // cheatComplete and flips the cheat. An out-of-order key changes nothing,
                        // because the assignment runs only after both checks pass. Keys held
                        // together can advance several steps in one frame, since steps are checked
                        // in ascending order.
                        for (int rem = 1; rem <= 4; rem++) {
                            if ((((GameCanvas.pressedKeys | GameCanvas.repeatKeys) & keyFlags[rem]) != 0)
                                    && (history & cheatSteps[rem]) == cheatSteps[rem - 1]
                                    && (history = cheatSteps[rem]) == cheatComplete) {
                                GameCanvas.cheatEnabled = !GameCanvas.cheatEnabled;
                                // Whether the cheat turns on or off, it writes 255 to save fields
                                // 398 and 399, which are the gates screen 2 loads. It also writes
                                // 15 to fields 436 to 439, restarts the sequence and shows the
                                // on/off text for 10 frames.
                                GameCanvas.setSaveField(398, 255);
                                GameCanvas.setSaveField(399, 255);
                                for (int i = 0; i < 4; i++) {
                                    GameCanvas.setSaveField(i + 436, 15);
                                }
                                history = 0;
                                versionTimer = 10;
                            }
                        }
                    }
                    // m keeps the cursor from before this frame's touch handling, and only a
                    // released touch replaces it. A finger resting on an item moves the highlight
                    // without making m that item.
                    int m = GameCanvas.menuCursor;

                    int touched;
                    if ((touched = GameCanvas.getTouchedId()) != -1) {
                        GameCanvas.lastTouchId = touched;
                        GameCanvas.menuCursor = touched;
                        GameCanvas.pressed = true;
                    } else {
                        GameCanvas.lastTouchId = -1;
                        GameCanvas.pressed = false;
                    }
                    int released;
                    // A released touch area selects its item: the cursor and m take its id, and
                    // key mask 262176 is passed to setKeys before moveMenuCursor is consulted.
                    if ((released = GameCanvas.takeReleasedId()) != -1) {
                        GameCanvas.menuCursor = released;
                        m = released;
                        GameCanvas.pressed = true;
                        GameCanvas.setKeys(262176);
                    }
                    // A pending scrollOffset action takes the whole frame: 2 stops sounds and
                    // clears bit 0 of frameFlags, and 1 calls drawButtons(false). The selection
                    // check waits for the next frame.
                    if (scrollOffset > 0) {
                        if (scrollOffset == 2) {
                            GameCanvas.frameFlags &= -2;
                            GameCanvas.stopSounds();
                        } else if (scrollOffset == 1) {
                            drawButtons(false);
                        }
                        scrollOffset = 0;
                        GameCanvas.setSoftKeys(-5, -5);
                    } else if (GameCanvas.moveMenuCursor()) {
                        GameCanvas.playSound(3);
                        if (m == 0) {
                            GameCanvas.stopSounds();
                            GameCanvas.frameFlags &= -2;
                            GloftGLMH.ready = true;
                        } else if (m == 1) {
                            GameCanvas.gameMode = 0;
                            GameCanvas.tier = -1;
                            GameCanvas.startMode(1, 20);
                            GameCanvas.pushInput(7, false);
                            GameCanvas.hasInput();
                            drawButtons(true);
                        } else if (m == 2) {
                            drawButtons(true);
                            resetConfirmState(false, false);
                        } else if (m == 3) {
                            drawButtons(true);
                            resetConfirmState(false, false);
                        } else if (m == 4) {
                            drawButtons(true);
                            resetConfirmState(false, false);
                        } else if (m == 5) {
                            GameCanvas.pushInputFront(11);

                            drawButtons(true);
                        } else if (m == 6) {
                            GameCanvas.pushInputFront(10);

                            drawButtons(true);
                        } else if (m == 7) {
                            onlineConfirming = true;
                            confirmTextId = 308;
                            GameCanvas.pushInputFront(41);
                            drawButtons(true);
                        }
                    }
                    break;
                }
                case 2:
                    // Screen 2 setup: tier 0, soft keys (-2,-5), and the two gates scrollTarget
                    // and lastTapTime loaded from save fields 398 and 399; the update then moves
                    // to screen 3.
                    GameCanvas.tier = 0;
                    createButtons();
                    expanded = false;
                    GameCanvas.repeatCount = 0;
                    GameCanvas.setRedraw(true);
                    if (expanded) {
                        GameCanvas.setLabels("", GameCanvas.strings[621]);
                    } else {
                        GameCanvas.setLabels("", GameCanvas.strings[622]);
                    }
                    GameCanvas.pendingScreen = 3;
                    GameCanvas.setSoftKeys(-2, -5);
                    drawTwoItems(false);
                    scrollTarget = GameCanvas.getSaveField(398);
                    lastTapTime = GameCanvas.getSaveField(399);
                    GameCanvas.repeatCount = 0;
                    break;
                case 3: {
                    // 12345 is ignored as a touch id
                    int touched;
                    if ((touched = GameCanvas.getTouchedId()) != -1 && touched != 12345) {
                        GameCanvas.lastTouchId = touched;
                    } else {
                        GameCanvas.lastTouchId = -1;
                    }
                    int released;
                    if ((released = GameCanvas.takeReleasedId()) != -1 && released != 12345) {
                        previewCellX = released;
                        GameCanvas.setKeys(262176);
                    }

                    // Recomputed each frame, so subMode always follows the expanded toggle: 1 when
                    // expanded, 2 otherwise.
                    GameCanvas.subMode = ((expanded) ? 1 : 2);
                    // Tests run in order, so menuKind 1 wins over any key. Next, mask 0x8010
                    // expands if scrollTarget is nonzero, 0x10040 collapses if lastTapTime is
                    // nonzero, and 0x40020 or menuKind 2 goes to screen 8. A key matching an
                    // earlier mask whose gate is 0 falls through to the later tests.
                    if ((GameCanvas.menuKind == 1)) {
                        // menuKind 1 returns to screen 0, clears the highlight and pressed state,
                        // and removes touch areas 0 to 5 before drawTwoItems(true).
                        GameCanvas.pendingScreen = 0;
                        int n2 = 1;
                        GameCanvas.lastTouchId = -1;
                        GameCanvas.pressed = false;
                        if (n2 != 0) {
                            for (int n7 = 0; n7 < 6; n7++) {
                                GameCanvas.removeTouchArea(n7);
                            }
                        } else {
                            int n4 = 56 + barLength;
                            int n5 = 64;
                            for (int n6 = 0; n6 < 6; n6++) {
                                GameCanvas.addTouchArea(n4, n5, 140, 25, n6);
                                n5 += 35;
                            }
                        }
                        drawTwoItems(true);
                    } else if (((GameCanvas.pressedKeys & 0x8010) != 0) && scrollTarget != 0) {
                        expanded = true;
                        GameCanvas.setLabels("", GameCanvas.strings[621]);
                    } else if (((GameCanvas.pressedKeys & 0x10040) != 0) && lastTapTime != 0) {
                        expanded = false;
                        GameCanvas.setLabels("", GameCanvas.strings[622]);
                    } else if (((GameCanvas.pressedKeys & 0x40020) != 0) || (GameCanvas.menuKind == 2)) {
                        GameCanvas.pendingScreen = 8;
                        GameCanvas.playSound(3);
                        drawTwoItems(true);
                    }
                    break;
                }
                case 4: {
                    // Two-choice screen: labels 649 and 650, and touch areas 0 and 1 at x 10, 220
                    // by 41, at y 91 and 144 (53 apart); then screen 5.
                    GameCanvas.setMenuInfo(0, 2, 0, 255);
                    GameCanvas.labelTexts[4] = GameCanvas.strings[649];
                    GameCanvas.labelTexts[5] = GameCanvas.strings[650];
                    GameCanvas.repeatCount = 0;
                    GameCanvas.setRedraw(true);
                    GameCanvas.setOrigin(30, 386);
                    GameCanvas.setLabels("", GameCanvas.strings[648]);
                    int n2 = 0;
                    n2 = 91;
                    for (int n = 0; n < 2; n++) {
                        GameCanvas.addTouchArea(10, n2, 220, 41, n);
                        n2 += 53;
                    }
                    GameCanvas.setSoftKeys(-2, -5);
                    GameCanvas.pendingScreen = 5;
                    GameCanvas.subMode = 0;
                    GameCanvas.repeatCount = 0;
                    break;
                }
                case 10: {
                    // Labels 4 and 5 start as the slot-2 default and are replaced by strings[tier]
                    // and strings[tier + 1] only when bits 0 and 1 of gameCount are set. The
                    // heading is string 75 when the low three bits are all set and 183 otherwise.
                    int gameCount = 0 >> GameCanvas.tier & 15;
                    GameCanvas.setMenuInfo(0, 1, 0, gameCount);
                    GameCanvas.labelTexts[4] = GameCanvas.labelTexts[2];
                    GameCanvas.labelTexts[5] = GameCanvas.labelTexts[2];
                    if ((gameCount & 1) != 0) {
                        GameCanvas.labelTexts[4] = GameCanvas.strings[GameCanvas.tier];
                    }
                    if ((gameCount & 2) != 0) {
                        GameCanvas.labelTexts[5] = GameCanvas.strings[GameCanvas.tier + 1];
                    }
                    GameCanvas.setRedraw(true);
                    GameCanvas.setOrigin(30, 386);
                    GameCanvas.setLabels("", GameCanvas.strings[((gameCount & 7) == 7) ? 75 : 183]);
                    GameCanvas.setSoftKeys(-2, -5);
                    GameCanvas.pendingScreen = 11;
                    drawSingleItem(false);
                    break;
                }
                case 11: {
                    int touched;
                    if ((touched = GameCanvas.getTouchedId()) != -1 && touched != 12345) {
                        GameCanvas.lastTouchId = touched;
                        GameCanvas.pressed = true;
                    } else {
                        GameCanvas.lastTouchId = -1;
                        GameCanvas.pressed = false;
                    }
                    int released;
                    // A release counts only if the item's bit is set in menuMask. With mask 5
                    // (binary 101), a release on item 1 gives 5 & 2 = 0, not 2, so it is rejected.
                    // Without a valid release the cursor is set to -1 before moveMenuCursor runs.
                    if ((released = GameCanvas.takeReleasedId()) != -1
                            && released != 12345
                            && (GameCanvas.menuMask & 1 << released) == 1 << released) {
                        GameCanvas.menuCursor = released;
                        GameCanvas.setKeys(262176);
                        GameCanvas.pressed = false;
                    } else {
                        GameCanvas.menuCursor = -1;
                    }
                    if (GameCanvas.moveMenuCursor()) {
                        GameCanvas.playSound(3);
                        // Selecting records subTier, copies the item's label to slot 1 and derives
                        // selectedMode. For tier 2 and item 1 that is 15 + 2 + 1 = 18; screen 13
                        // queues it, and the paint of screens 12 and 13 turns it back into 3 to
                        // show strings[5].
                        GameCanvas.subTier = GameCanvas.menuCursor;
                        GameCanvas.labelTexts[1] = GameCanvas.labelTexts[4 + GameCanvas.subTier];
                        selectedMode = 15 + GameCanvas.tier + GameCanvas.subTier;
                        GameCanvas.pendingScreen = 12;
                        drawSingleItem(true);
                    } else if ((GameCanvas.menuKind == 1)) {
                        GameCanvas.pendingScreen = 2;
                        drawSingleItem(true);
                    }
                    break;
                }
                case 12:
                    // Three-choice screen: labels 79 to 81 in slots 4 to 6, heading 77, soft keys
                    // (-2,-5); then screen 13.
                    GameCanvas.setMenuInfo(0, 3, 0, 255);
                    GameCanvas.labelTexts[4] = GameCanvas.strings[79];
                    GameCanvas.labelTexts[5] = GameCanvas.strings[80];
                    GameCanvas.labelTexts[6] = GameCanvas.strings[81];
                    GameCanvas.setRedraw(true);
                    GameCanvas.setTarget(30, 386);
                    GameCanvas.setLabels("", GameCanvas.strings[77]);
                    GameCanvas.setSoftKeys(-2, -5);
                    GameCanvas.pendingScreen = 13;
                    GameCanvas.repeatCount = 0;
                    drawThreeItems(false);
                    break;
                case 13: {
                    int touched;
                    if ((touched = GameCanvas.getTouchedId()) != -1 && touched != 12345) {
                        GameCanvas.lastTouchId = touched;
                        GameCanvas.pressed = true;
                    } else {
                        GameCanvas.lastTouchId = -1;
                        GameCanvas.pressed = false;
                    }
                    int released;
                    // Unlike screen 11, a released id here is not checked against menuMask.
                    if ((released = GameCanvas.takeReleasedId()) != -1 && released != 12345) {
                        GameCanvas.menuCursor = released;
                        GameCanvas.setKeys(262176);
                        GameCanvas.pressed = false;
                    } else {
                        GameCanvas.menuCursor = -1;
                    }
                    if (GameCanvas.moveMenuCursor()) {
                        // Selecting stores the chosen row as starRating and queues inputs
                        // selectedMode, 13 and 6 in that order. With sound on, the thread then
                        // sleeps 500 ms, and any exception from the sleep is ignored.
                        GameCanvas.startMode(1, 20);
                        GameCanvas.starRating = GameCanvas.menuCursor;
                        GameCanvas.pushInput(selectedMode, true);
                        GameCanvas.pushInput(13, true);
                        GameCanvas.pushInput(6, true);
                        GameCanvas.hasInput();
                        GameCanvas.playSound(3);
                        if (GameCanvas.soundEnabled) {
                            try {
                                Thread.sleep(500L);
                            } catch (Exception ex) {
                            }
                        }
                    } else if ((GameCanvas.menuKind == 1)) {
                        // menuKind 1 leads to screen 8 rather than back to screen 11.
                        GameCanvas.pendingScreen = 8;
                        drawThreeItems(true);
                    }
                    break;
                }
                case 14:
                    // dateDigits[1] acts as a first-frame flag. While it is 0, this block sets the
                    // heading (the status text when save field 467 is 1, otherwise string 645)
                    // plus origin and target; the increment then stops it repeating.
                    if ((GameCanvas.dateDigits[1] == 0)) {
                        GameCanvas.setRedraw(true);
                        if ((GameCanvas.getSaveField(467) == 1)) {
                            GameCanvas.setLabels("", GameCanvas.labelTexts[3]);
                        } else {
                            GameCanvas.setLabels("", GameCanvas.strings[645]);
                        }
                        GameCanvas.setOrigin(30, 592);
                        GameCanvas.setTarget(30, 386);
                        GameCanvas.dateDigits[1]++;
                    }
                    if (GameCanvas.takeReleasedId() != -1) {
                        GameCanvas.setKeys(262176);
                    }
                    // Any key press without bit 4096 moves on. If save field 467 is 1 or the
                    // follow-up text was already shown, it goes to the main menu (screen 1).
                    // Otherwise the first press only swaps in string 647 and sets screenDirty, so
                    // a second press is needed. A press including bit 4096 is ignored even when
                    // other bits are set.
                    if ((GameCanvas.pressedKeys | GameCanvas.repeatKeys) != 0) {
                        if ((GameCanvas.pressedKeys & 4096) == 0) {
                            if ((GameCanvas.getSaveField(467) == 1)
                                    || screenDirty) {
                                GameCanvas.setRedraw(false);
                                GameCanvas.pendingScreen = 1;
                                drawBlank(true);
                                drawButtons(false);
                            } else {
                                GameCanvas.setLabels("", GameCanvas.strings[647]);
                                screenDirty = true;
                            }
                        }
                    }
                    break;
                case 15:
                    // Ends the game and queues input 101, then picks the next screen: 0 when save
                    // string 16 is empty, 2 when save field 31 is 2; otherwise pendingScreen is
                    // left as it is. cursorX -1 and selectedIndex -2 are written on every pass.
                    GameCanvas.gameOver = true;
                    cursorX = -1;
                    GameCanvas.gameMode = 0;
                    GameCanvas.pushInput(101, false);
                    GameCanvas.hasInput();

                    if ((GameCanvas.getSaveString(16).length() == 0)) {
                        GameCanvas.pendingScreen = 0;
                    } else if ((GameCanvas.getSaveField(31) == 2)) {
                        GameCanvas.pendingScreen = 2;
                    }
                    selectedIndex = -2;
                    break;
                default:
                    break;
            }
        }
        if (command == 2) {
            // Nothing is painted while pendingFlag is positive or while the snapshot is screen 15,
            // so screen 15 never draws.
            if ((GameCanvas.pendingFlag > 0)) {
                return;
            }
            if (GameCanvas.bufferedPresses == 15) {
                return;
            }
            int menuSize = GameCanvas.menuSize;
            int m2 = GameCanvas.menuCursor;
            int n3 = 0;
            // The top-bar style is the tier, except that negative tiers and tiers 5 and 6 use 0;
            // the init value 6 therefore draws style 0.
            if (GameCanvas.tier >= 0) {
                if (GameCanvas.tier != 5) {
                    if (GameCanvas.tier != 6) {
                        n3 = GameCanvas.tier;
                    }
                }
            }
            // The background sprite is painted with the clip starting at y 25, so it leaves the
            // top 25 rows of the bar alone. The full 240 by 432 clip is then restored for the date
            // text at (188, 8).
            GameCanvas.graphics.setClip(0, 0, 240, 432);
            GameCanvas.drawTopBar(n3);
            GameCanvas.graphics.setClip(0, 25, 240, 407);
            GameCanvas.choiceSprite[0].paint(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
            GameCanvas.graphics.setClip(0, 0, 240, 432);
            GameCanvas.group1Sprites[0].setFrame(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.dateText, 188, 8, 24);
            switch (GameCanvas.bufferedPresses) {
                case 0:
                case 1:
                case 14: {
                    GameCanvas.group1Sprites[0].setFrame(6);
                    GameCanvas.group1Sprites[10].setFrame(0);
                    int m3 = 32;

                    // y is a language-dependent x shift for item 1's label, drawn at 84 + y. That
                    // gives 69 by default, 109 for languages 2 and 3, and 79 for language 1.
                    int y = -15;
                    if ((GameCanvas.language == 3) || (GameCanvas.language == 2)) {
                        y = 25;
                    }
                    if ((GameCanvas.language == 1)) {
                        y = -5;
                    }
                    // m3 spaces the rows: item 0 at 32, item 1 at 87, item 2 at 140, and the grid
                    // from 193. A row is highlighted when it is under the finger (lastTouchId) or
                    // the cursor.
                    if ((GameCanvas.lastTouchId == 0) || (GameCanvas.menuCursor == 0)) {
                        GameCanvas.drawBanner(120, m3, 1, true);
                    } else {
                        GameCanvas.drawBanner(120, m3, 1, false);
                    }
                    spawnOffset = GameCanvas.dayOfMonth != GameCanvas.getSaveField(462);
                    GameCanvas.altPalette = true;
                    GameCanvas.altPalette = false;

                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[4], 120, m3 + 16, 17);
                    m3 += 55;


                    if ((GameCanvas.lastTouchId == 1) || (GameCanvas.menuCursor == 1)) {
                        GameCanvas.drawBanner(120, m3, 0, true);
                    } else {
                        GameCanvas.drawBanner(120, m3, 0, false);
                    }
                    GameCanvas.drawScorePanel(45, m3 + 17, 0, spawnOffset);
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[5], 84 + y, m3 + 21, 2);
                    m3 += 53;
                    // When save field 467 is 0, item 2 and grid item 3 use banner style 5 and get
                    // sprite frame 30 drawn beside them; otherwise they use style 0.
                    if ((GameCanvas.getSaveField(467) == 0)) {
                        if ((GameCanvas.lastTouchId == 2) || (GameCanvas.menuCursor == 2)) {
                            GameCanvas.drawBanner(120, m3, 5, true);
                        } else {
                            GameCanvas.drawBanner(120, m3, 5, false);
                        }
                    } else if ((GameCanvas.lastTouchId == 2) || (GameCanvas.menuCursor == 2)) {
                        GameCanvas.drawBanner(120, m3, 0, true);
                    } else {
                        GameCanvas.drawBanner(120, m3, 0, false);
                    }
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[6], 60 + 31, m3 + 20, 3);
                    GameCanvas.spriteSlots[0].paint(GameCanvas.graphics, 17, 160, 133, 0, 0, 0);
                    if ((GameCanvas.getSaveField(467) == 0)) {
                        GameCanvas.spriteSlots[0].paint(GameCanvas.graphics, 30, 0, 147, 0, 0, 0);
                    }
                    if (m2 >= GameCanvas.dateDigits[0] + 6) {
                        int[] dateDigits = GameCanvas.dateDigits;
                        int n4 = 0;
                        int n5 = m2 - 6 + 1;
                        dateDigits[n4] = n5;
                    } else if (m2 < GameCanvas.dateDigits[0]) {
                        int[] dateDigits2 = GameCanvas.dateDigits;
                        int n6 = 0;
                        int n7 = (m2 < 3) ? 3 : m2;
                        dateDigits2[n6] = n7;
                    }
                    m3 += 53;
                    int n8 = 60;
                    GameCanvas.dateDigits[0] = 3;
                    int n9 = GameCanvas.menuCursor;
                    // Grid items 3 to 8 take labels from slots 7 to 12. Item 3 has its own
                    // full-width row at x 120. After an odd index the column returns to 60 and the
                    // row drops 53; after an even one the next item sits at x 180 on the same row.
                    // So items 4 and 5 share y 246, 6 and 7 share 299, and 8 starts at 352. A null
                    // label is skipped without moving the layout, but it increments n9, the cursor
                    // value compared against later items.
                    for (int i = GameCanvas.dateDigits[0]; i < GameCanvas.dateDigits[0] + 6; ++i) {
                        if (GameCanvas.labelTexts[i + 4] == null) {
                            ++n9;
                        } else {
                            if ((GameCanvas.getSaveField(467) == 0)
                                    && i == 3) {
                                if ((i == GameCanvas.lastTouchId) || (i == n9)) {
                                    GameCanvas.drawBanner(120, m3, 5, true);
                                } else {
                                    GameCanvas.drawBanner(120, m3, 5, false);
                                }
                            } else {
                                // A grid item lights up when it equals lastTouchId or n9 and at
                                // least one of those is 3 or more, that is, inside the grid.
                                if (((GameCanvas.lastTouchId >= 3) || (n9 >= 3))
                                        && (i == GameCanvas.lastTouchId || i == n9)) {
                                    if (i == 3) {
                                        GameCanvas.drawBanner(120, m3, 0, true);
                                    } else {
                                        GameCanvas.drawClippedBanner(n8, m3, 100, 0, true);
                                    }
                                } else if (i == 3) {
                                    GameCanvas.drawBanner(120, m3, 0, false);
                                } else {
                                    GameCanvas.drawClippedBanner(n8, m3, 100, 0, false);
                                }
                            }
                            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[i + 4], (i == 3) ? 60 + 60 : n8, m3 + 16, 17);
                            if ((GameCanvas.getSaveField(467) == 0)
                                    && i == 3) {
                                GameCanvas.spriteSlots[0].paint(GameCanvas.graphics, 30, 210, m3 + 2 - 20 + 41 - 15, 0, 0, 0);
                            }
                            if ((i == 4)) {
                                GameCanvas.spriteSlots[0].paint(GameCanvas.graphics, 30, 0, m3 + 2 - 20 + 41 - 15, 0, 0, 0);
                            }
                            if (i % 2 == 1) {
                                n8 = 60;
                                m3 += 53;
                            } else {
                                n8 = 180;
                            }
                        }
                    }
                    GameCanvas.graphics.setClip(0, 0, 240, 432);
                    break;
                }

                case 2:
                case 3:
                    GameCanvas.setSoftKeys(-2, -5);
                    break;
                case 10:
                case 11: {
                    GameCanvas.graphics.setClip(0, 0, 240, 432);
                    // One row per menuSize entry, starting at y 59 and stepping 53. An item whose
                    // menuMask bit is clear gets banner style 5 and sprite frame 30 at x 215; the
                    // others use the tier as style and highlight under the finger.
                    GameCanvas.spriteSlots[0].paint(GameCanvas.graphics, 9 + GameCanvas.tier, 100, 30, 0, 0, 0);
                    int tier2 = GameCanvas.tier;
                    int lastTouchId6 = menuSize;
                    int tier3 = tier2;
                    int n17 = 59;
                    GameCanvas.group1Sprites[0].setFrame(6);
                    for (int i = 0; i < lastTouchId6; ++i) {
                        if ((GameCanvas.menuMask & 1 << i) != 1 << i) {
                            GameCanvas.drawBanner(120, n17 + 2 + 1, 5, false);
                        } else if (i == GameCanvas.lastTouchId) {
                            GameCanvas.drawBanner(120, n17 + 2 + 1, tier3, true);
                        } else {
                            GameCanvas.drawBanner(120, n17 + 2 + 1, tier3, false);
                        }
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[i + 4], 60 - 45, n17 + 20, 20);
                        if ((GameCanvas.menuMask & 1 << i) != 1 << i) {
                            GameCanvas.spriteSlots[0].paint(GameCanvas.graphics, 30, 215, n17 + 15, 0, 0, 0);
                        }
                        n17 += 53;
                    }
                    break;
                }
                case 12:
                case 13: {
                    // The heading comes from selectedMode as strings[selectedMode - 15 + 2]. Rows
                    // start at y 94 and step 53, each with its label at x 55 and the number 0 at x
                    // 185.
                    GameCanvas.spriteSlots[0].paint(GameCanvas.graphics, 9 + GameCanvas.tier, 100, 33, 0, 0, 0);
                    int n18 = selectedMode - 15;
                    GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[n18 + 2], 120, 68, 17);
                    int n19 = 94;
                    GameCanvas.group1Sprites[0].setFrame(6);
                    for (int i = 0; i < menuSize; ++i) {
                        if (i == GameCanvas.lastTouchId) {
                            GameCanvas.drawBanner(120, n19, GameCanvas.tier, true);
                        } else {
                            GameCanvas.drawBanner(120, n19, GameCanvas.tier, false);
                        }
                        GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.labelTexts[i + 4], 60 - 5, n19 + 20, 6);
                        GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, 0, 185, n19 + 20, 10);
                        n19 += 53;
                    }
                    break;
                }
            }
            GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 90);

            // The blinking item at (120, 414) is drawn only on screen 14 while needsRedraw is
            // true.
            if (GameCanvas.needsRedraw() && ((GameCanvas.bufferedPresses == 14))) {
                GameCanvas.drawBlinking(GameCanvas.group1Sprites[0], 120, 414, 3);
            }
            // The cheat message starts at y 432 when versionTimer is 10 and rises one pixel per
            // frame. It reaches 423 on its last frame at 1, after which the decrement to 0 hides
            // it.
            if (versionTimer > 0) {
                GameCanvas.group1Sprites[0].setFrame(10);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.cheatEnabled ? "cheat is on" : "cheat is off", 120, 432 - (10 - versionTimer), 3);
                --versionTimer;
            }
            GameCanvas.drawSoftKeys();
        }
        if (command == 3) {
            drawButtons(true);
        }
    }

    /**
     * Adds or removes the four touch areas with ids 0 to 3 and records which in menuOpen;
     * lastTouchId is reset either way, so no old highlight survives. With onlineMode false the
     * areas are 220 by 41 at x 10 and y 66, 119, 172 and 225, because n2 grows by 53 before each
     * add. With true they are removed and pressed is cleared.
     */
    static void layoutItems(boolean onlineMode) {
        GameCanvas.lastTouchId = -1;
        if (onlineMode) {
            menuOpen = false;
            for (int i = 0; i < 4; i++) {
                GameCanvas.removeTouchArea(i);
            }
            GameCanvas.pressed = false;
        } else {
            menuOpen = true;
            int n = 0;
            int n2 = 13;
            for (int n3 = 0; n3 < 4; n3++) {
                n2 += 53;
                GameCanvas.addTouchArea(10, n2, 220, 41, n3);
            }
        }
    }
}

/*
 * Runs two menu screens, an options menu and a stats and profile screen, and keeps their state in
 * static fields. Each screen is one method that the caller invokes with a phase number: 0 to set
 * up, 1 to update, 2 to draw and 3 to leave. The update phase polls input, turns taps and key
 * presses into a selected row, and moves a small integer state machine forward. Both screens write
 * to GameCanvas's shared menu fields (menuState, menuTexts, hoverIndex, selectedIndex, soft keys
 * and touch areas), so only one of them should run at a time. Whatever update leaves in those
 * fields is what the next draw call renders.
 */
package app.puzzle;

import javax.microedition.midlet.MIDlet;

public final class DateEntryScreen {
    private static int auxState;
    public static int currentMode;
    private static int maxValue = 15;
    private static int[] levelThresholds = {2, 2, 8, 64, 512};
    private static int[] bitMasks = {0, 1, 3, 7, 15};
    /**
     * Built once, when the class is first used, from the MIDlet's "MIDlet-Version" property
     * followed by "|". Launcher.midlet must therefore already be set at that moment. If the
     * property is missing, getAppProperty returns null and StringBuffer appends the text "null".
     */
    private static String versionPrefix = new StringBuffer().append(((MIDlet) Launcher.midlet).getAppProperty("MIDlet-Version"))
            .append("|").toString();
    private static boolean dirty;
    private static int selectedItem;
    private static int cursorIndex;
    private static int itemCount;
    private static int keyCode;
    private static int offsetX;
    private static int offsetY;
    private static int rowCount;
    private static String[] lines;
    private static int dialogResult;
    private static int dialogId;
    private static String message;
    /**
     * Starts at -1 and is only set by the options screen's profile page, to selectedIndex shifted
     * left by one. For example, row 3 gives 6 and -1 gives -2.
     */
    private static int pendingOption = -1;
    private static boolean paused;
    private static boolean loaded;
    private static boolean closing;
    private static boolean redraw;
    public static boolean active;
    private static long startTime;
    private static int frame;
    private static int hour;
    private static int minute;
    static int[] values;
    private static int posX;
    private static int posY;
    private static int width;
    private static int height;
    private static int count;
    private static byte[] buffer;
    private static String[] statLabels;
    private static String[] statValues;
    private static int statsPage;
    private static String clockText;
    private static int frameCounter;
    private static String profileName;
    private static int rankIndex;
    private static int rankValue;
    private static int statsState;
    private static int sparkleFrame;
    /**
     * Tells stats state 1 whether its four touch areas have been registered. toggleMenuAreas
     * always clears it, so state 1 registers the areas again on its first frame and then sets it.
     */
    private static boolean menuAreasAdded;
    private static int lastKeys;
    private static int heldKeys;
    private static int repeatKeys;
    private static int releasedKeys;
    private static int pressedKeys;
    private static int pendingKeys;
    private static int lastPhase;
    private static int phaseState;

    // phase 0: init, 1: update, 2: draw, 3: leave
    public static void optionsScreen(int phase) {
        // Each entry allocates fresh arrays. menuTexts slot 0 holds the header and slots 4 and up
        // hold the row labels, so row r reads slot r + 4. Setting menuState to 0 makes the next
        // update rebuild the main list.
        if (phase == 0) {
            GameCanvas.menuOffsets = new int[3];
            GameCanvas.menuTexts = new String[14];
            GameCanvas.menuState = 0;
            GameCanvas.menuScroll = 0;
        }
        if (phase == 1) {
            // Update records the state it started from. Draw only renders when menuState still
            // equals this snapshot, so the frame on which the state changes is not drawn with
            // half-built labels.
            GameCanvas.drawnMenuState = GameCanvas.menuState;
            GameCanvas.pollInput();
            switch (GameCanvas.drawnMenuState) {
                case 0:
                    // State 0 builds the main list. The first three rows show a label followed by
                    // texts[42] or texts[43]. Sound and vibration show 42 when on, but save byte
                    // 435 shows 42 when it is 0, so its on/off sense is reversed.
                    GameCanvas.setMenuArea(326, 396);
                    GameCanvas.setupMenu(0, 5, 0, 255);
                    GameCanvas.menuTexts[4] = new StringBuffer().append(GameCanvas.texts[41]).append(GameCanvas.texts[GameCanvas.soundOn ? 42 : 43]).toString();
                    GameCanvas.menuTexts[5] = new StringBuffer().append(GameCanvas.texts[40]).append(GameCanvas.texts[GameCanvas.vibrationOn ? 42 : 43]).toString();
                    GameCanvas.menuTexts[6] = new StringBuffer().append(GameCanvas.texts[44]).append(GameCanvas.texts[GameCanvas.saveData[435] == 0 ? 42 : 43])
                            .toString();
                    GameCanvas.menuTexts[7] = GameCanvas.texts[45];
                    GameCanvas.menuTexts[8] = GameCanvas.texts[55];
                    GameCanvas.menuTexts[0] = GameCanvas.texts[29];
                    GameCanvas.setSoftKeyLabels("", GameCanvas.texts[213]);
                    GameCanvas.menuScroll = 0;
                    GameCanvas.setSoftKeys(-2, -5);
                    toggleOptionAreas(false);
                    // If requestedMenuState is 2 when the list is built, the screen goes straight
                    // to the profile page (state 2). The request is reset to 0 so it takes effect
                    // only once.
                    if (GameCanvas.requestedMenuState == 2) {
                        GameCanvas.menuState = 2;
                        GameCanvas.requestedMenuState = 0;
                        break;
                    }
                    GameCanvas.menuState = 1;
                    break;
                case 1:
                    {
                        int hovered;
                        // getHoverItem returns -1 when nothing is under the pointer, and then both
                        // hover fields are cleared.
                        if ((hovered = GameCanvas.getHoverItem()) != -1) {
                            GameCanvas.hoverIndex = hovered;
                            GameCanvas.hovering = true;
                        } else {
                            GameCanvas.hoverIndex = -1;
                            GameCanvas.hovering = false;
                        }
                        // items 3 and 4 can only be picked once unlocked
                        int tapped;
                        // A tap on row 3 or 4 is ignored until save byte 467 is nonzero. With no
                        // accepted tap this frame, both selection fields drop to -1, so chosen is
                        // -1 below and a confirm press matches no row.
                        if ((tapped = GameCanvas.getTappedItem()) != -1 && (GameCanvas.getSaveByte(467) != 0 || tapped != 3 && tapped != 4)) {
                            GameCanvas.selectedIndex = tapped;
                            selectedItem = tapped;
                            GameCanvas.consumeKeys(262176);
                        } else {
                            selectedItem = -1;
                            GameCanvas.selectedIndex = -1;
                        }
                        // A softKeyAction of 1 leaves the options menu: the state goes back to 0
                        // and onBack is called.
                        if (GameCanvas.softKeyAction == 1) {
                            GameCanvas.menuState = 0;
                            GameCanvas.onBack();
                            toggleOptionAreas(true);
                        }
                        int chosen = GameCanvas.selectedIndex;
                        // Handles the answer to dialog 311. A result of 2 resets progress and
                        // saves at once, then dialogId is moved to 312. The result is cleared
                        // whichever answer was given.
                        if (dialogResult > 0 && dialogId == 311) {
                            GameCanvas.setSoftKeys(-2, -5);
                            if (dialogResult == 2) {
                                GameCanvas.resetProgress(true);
                                GameCanvas.saveGame(true);
                                dialogId = 312;
                            }
                            dialogResult = 0;
                            toggleOptionAreas(false);
                        }
                        // dialogResult was already zeroed above whenever dialog 311 was answered,
                        // so this branch only sees results produced while dialogId is already 312.
                        if (dialogResult != 0 && dialogId == 312) {
                            GameCanvas.setSoftKeys(-2, -5);
                        }
                        if (GameCanvas.isConfirmPressed()) {
                            if (chosen == 0) {
                                // The assignment toggles soundOn inside the condition. Turning
                                // sound on plays sound 3 as feedback, and turning it off stops
                                // playback. The row label is then rebuilt from the new value.
                                if (GameCanvas.soundOn = !GameCanvas.soundOn) {
                                    GameCanvas.playSound(3);
                                } else {
                                    GameCanvas.stopSound();
                                }
                                GameCanvas.menuTexts[4] = new StringBuffer().append(GameCanvas.texts[41]).append(GameCanvas.texts[GameCanvas.soundOn ? 42 : 43])
                                        .toString();
                                break;
                            }
                            if (chosen == 1) {
                                GameCanvas.vibrationOn = !GameCanvas.vibrationOn;
                                GameCanvas.applyVibration();
                                GameCanvas.menuTexts[5] = new StringBuffer().append(GameCanvas.texts[40]).append(GameCanvas.texts[GameCanvas.vibrationOn ? 42 : 43])
                                        .toString();
                                break;
                            }
                            if (chosen == 2) {
                                // 1 - b flips the byte between 0 and 1, which assumes it only ever
                                // holds 0 or 1. For example, 0 becomes 1 and the label then shows
                                // texts[43].
                                GameCanvas.saveData[435] = (byte) (1 - GameCanvas.saveData[435]);
                                GameCanvas.menuTexts[6] = new StringBuffer().append(GameCanvas.texts[44])
                                        .append(GameCanvas.texts[GameCanvas.saveData[435] == 0 ? 42 : 43]).toString();
                                break;
                            }
                            // Rows 3 and 4 both restore the option areas and make the same
                            // enterSubScreen(false, false) call. Row 3 breaks early; row 4 simply
                            // falls to the end of the block.
                            if (chosen == 3) {
                                toggleOptionAreas(true);
                                enterSubScreen(false, false);
                                break;
                            }
                            if (chosen == 4) {
                                toggleOptionAreas(true);
                                enterSubScreen(false, false);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        // State 2 builds the three-row profile page. It removes touch areas 3 to 5
                        // and fills slots 4 to 10 with fixed labels, the name saved at offset 16,
                        // one of two texts chosen by save byte 31, and a date string.
                        GameCanvas.setupMenu(0, 3, 0, 255);
                        toggleOptionAreas(false);
                        GameCanvas.removeTouchArea(3);
                        GameCanvas.removeTouchArea(4);
                        GameCanvas.removeTouchArea(5);
                        GameCanvas.menuTexts[4] = GameCanvas.texts[348];
                        GameCanvas.menuTexts[5] = GameCanvas.texts[353];
                        GameCanvas.menuTexts[6] = GameCanvas.texts[354];
                        GameCanvas.menuTexts[7] = GameCanvas.texts[350];
                        GameCanvas.menuTexts[8] = GameCanvas.getSaveString(16);
                        GameCanvas.menuTexts[9] = GameCanvas.getSaveByte(31) == 0 ? GameCanvas.texts[346] : GameCanvas.texts[347];
                        byte first = GameCanvas.getSaveByte(34);
                        byte second = GameCanvas.getSaveByte(35);
                        // Joins save bytes 34 and 35 and a literal 0 with slashes. For example,
                        // bytes 12 and 5 give "12/5/0".
                        GameCanvas.menuTexts[10] = new StringBuffer().append(first).append("/").append(second).append("/").append(0)
                                .toString();
                        GameCanvas.menuTexts[0] = GameCanvas.texts[45];
                        GameCanvas.setSoftKeyLabels("", GameCanvas.texts[58]);
                        GameCanvas.setSoftKeys(-2, -5);
                        GameCanvas.menuState = 3;
                        break;
                    }
                case 3:
                    {
                        if (GameCanvas.softKeyAction == 1) {
                            GameCanvas.menuState = 0;
                            toggleOptionAreas(true);
                        }
                        int hovered;
                        // Hover and tap values of 12345 and 54321 are never treated as rows. When
                        // hover fails this test, hoverIndex becomes -1 but hovering is still set
                        // to true.
                        if ((hovered = GameCanvas.getHoverItem()) != -1 && hovered != 12345 && hovered != 54321) {
                            GameCanvas.hoverIndex = hovered;
                            GameCanvas.hovering = true;
                        } else {
                            GameCanvas.hoverIndex = -1;
                            GameCanvas.hovering = true;
                        }
                        int tapped;
                        if ((tapped = GameCanvas.getTappedItem()) != -1 && tapped != 12345 && tapped != 54321) {
                            GameCanvas.consumeKeys(262176);
                            GameCanvas.hovering = false;
                            GameCanvas.selectedIndex = tapped;
                        }
                        // Confirm plays sound 3, records the selection doubled in pendingOption,
                        // and moves to state 4 on the next update.
                        if (GameCanvas.isConfirmPressed()) {
                            GameCanvas.playSound(3);
                            pendingOption = GameCanvas.selectedIndex << 1;
                            GameCanvas.menuState = 4;
                            toggleOptionAreas(true);
                        }
                        break;
                    }
                case 4:
                    {
                        // State 4 closes the menu, requests states 44 and then 6 in that order,
                        // and starts the transition. Draw skips state 4, so nothing is rendered
                        // over the transition.
                        GameCanvas.closeMenu();
                        GameCanvas.changeState(44, false);
                        GameCanvas.changeState(6, false);
                        GameCanvas.startTransition();
                        break;
                    }
                default:
                    break;
            }
        }
        // Rendering needs update to have finished in the same state it started in, and never
        // happens for state 4.
        if (phase == 2 && GameCanvas.drawnMenuState == GameCanvas.menuState && GameCanvas.drawnMenuState != 4) {
            // The first clip covers the whole 240x432 screen for the title. The second starts at y
            // 25 so the background and rows stay below the title strip.
            GameCanvas.graphics.setClip(0, 0, 240, 432);
            GameCanvas.drawBackground(0);
            GameCanvas.sprites[0].drawString(GameCanvas.graphics, GameCanvas.texts[29], 120, 8, 17);
            GameCanvas.graphics.setClip(0, 25, 240, 407);
            GameCanvas.backgrounds[0].drawFrame(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
            GameCanvas.sprites[0].setPalette(6);
            // Rows start at y 45 and are 51 pixels apart, so row 2's bar sits at 45 + 102 + 3 =
            // 150 and its label at 168.
            int rowY = 45;
            GameCanvas.sprites[0].setPalette(6);
            for (int row = 0; row < GameCanvas.menuItemCount; row++) {
                if (row == GameCanvas.hoverIndex) {
                    GameCanvas.hovering = true;
                } else {
                    GameCanvas.hovering = false;
                }
                // Rows 3 and 4 always get the bar variant with the fifth flag set plus icon frame
                // 30 at x 39, whatever their lock state. The other rows move one pixel right and
                // down when hovered.
                if (row != 4 && row != 3) {
                    if (row != 4 && row != 3 || GameCanvas.getSaveByte(467) != 0) {
                        MenuBar.draw(50 + (GameCanvas.hovering ? 1 : 0), rowY + 2 + 1 + (GameCanvas.hovering ? 1 : 0), 140, row == GameCanvas.hoverIndex, false, true);
                    } else {
                        GameCanvas.drawLockedBar(120, rowY + 2, 140, 5, false);
                    }
                } else {
                    MenuBar.draw(50, rowY + 2 + 1, 140, false, true, true);
                    GameCanvas.icons[0].drawFrame(GameCanvas.graphics, 30, 39, rowY + 2 + 1 + 11, 0, 0, 0);
                }
                // Labels come from slot row + 4, so row 0 shows menuTexts[4].
                GameCanvas.sprites[0].drawString(GameCanvas.graphics, GameCanvas.menuTexts[row + 4], 63, rowY + 20 + 1, 4);
                rowY += 51;
            }
            GameCanvas.drawSoftKeys();
        }
        // Leaving restores the option areas and sets both soft keys to -5.
        if (phase == 3) {
            toggleOptionAreas(true);
            GameCanvas.setSoftKeys(-5, -5);
        }
    }

    // true removes the four menu touch areas, false registers them
    private static void toggleMenuAreas(boolean remove) {
        // Hover is cleared and menuAreasAdded reset on both paths, so a later stats update
        // registers the areas again.
        GameCanvas.hoverIndex = -1;
        GameCanvas.hovering = false;
        menuAreasAdded = false;
        if (remove) {
            for (int i = 0; i < 4; i++) {
                GameCanvas.removeTouchArea(i);
            }
        } else {
            // Four 220x41 areas at x 10, with tops at y 90, 143, 196 and 249. These match the
            // button positions drawn in stats state 1, and area i maps to button i.
            int y = 90;
            for (int area = 0; area < 4; area++) {
                GameCanvas.addTouchArea(10, y, 220, 41, area);
                y += 53;
            }
        }
    }

    // true removes the left/right page areas, false registers them
    private static void togglePageAreas(boolean remove) {
        if (remove) {
            GameCanvas.removeTouchArea(0);
            GameCanvas.removeTouchArea(1);
            return;
        }
        // Area 0 covers the left half of the upper 396 pixels and area 1 starts at x 120. Stats
        // state 2 treats a tap on them as a previous-page or next-page press.
        GameCanvas.addTouchArea(0, 0, 120, 396, 0);
        GameCanvas.addTouchArea(120, 0, 240, 396, 1);
    }

    // phase 0: init, 1: update, 2: draw, 3: leave
    public static void statsScreen(int phase) {
        if (phase == 0) {
            // Clearing musicStarted makes the first update play sound 0.
            GameCanvas.musicStarted = false;
            sparkleFrame = 0;
            statsPage = 0;
            DateEntryScreen.profileName = GameCanvas.getSaveString(16);
            // The rank byte is the sixth of a six-byte record at 334 + 6 * saveData[388].
            // rankIndex = (rank + 1) / 5 - 1, so 9 gives 1, 24 gives 4, and any value from -1 to 3
            // gives -1, which the rank view shows as no rank.
            rankIndex = ((rankValue = GameCanvas.saveData[334 + GameCanvas.saveData[388] * 6 + 5]) + 1) / 5 - 1;
            GameCanvas.refreshClock();
            GameCanvas.computeStats();
            GameCanvas.gamesPlayedText = new StringBuffer().append("").append(GameCanvas.gamesPlayed).toString();
            // Play time is split into hours, minutes and seconds, each padded to two digits. For
            // example, 3725 seconds gives "01:02:05". Hours above 99 simply print more digits.
            int hours = GameCanvas.playSeconds / 3600;
            int minutes = GameCanvas.playSeconds % 3600 / 60;
            int seconds = GameCanvas.playSeconds % 3600 % 60;
            GameCanvas.playTimeText = new StringBuffer().append(hours < 10 ? "0" : "").append(hours).append(":").append(minutes < 10 ? "0" : "")
                    .append(minutes).append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
            // Integer percentage, guarded against zero games. For example, 7 wins out of 9 games
            // gives 700 / 9 = 77, shown as "77%".
            GameCanvas.winRateText = GameCanvas.gamesPlayed == 0 ? "0%" : new StringBuffer().append(GameCanvas.gamesWon * 100 / GameCanvas.gamesPlayed).append("%").toString();
            // The average score per game is split at 1000 and joined with a comma, e.g. 12345
            // gives "12,345". The remainder is not zero-padded, so 12045 prints as "12,45". With
            // no games played, "0" is shown.
            int averageWhole = GameCanvas.gamesPlayed == 0 ? 0 : GameCanvas.totalScore / GameCanvas.gamesPlayed / 1000;
            int averageRest = GameCanvas.gamesPlayed == 0 ? 0 : GameCanvas.totalScore / GameCanvas.gamesPlayed % 1000;
            GameCanvas.averageScoreText = new StringBuffer()
                    .append(GameCanvas.gamesPlayed == 0 ? "0" : new StringBuffer().append(averageWhole).append(",").append(averageRest).toString())
                    .append(" ").append(GameCanvas.texts[635]).toString();
            // When the count is zero, texts[636] is used. Otherwise the index is offset into the
            // item texts (62 + n) or the mode texts (2 + n).
            GameCanvas.favoriteItemText = GameCanvas.favoriteItemCount == 0 ? GameCanvas.texts[636] : GameCanvas.texts[62 + GameCanvas.favoriteItemIndex];
            GameCanvas.favoriteModeText = GameCanvas.favoriteModeCount == 0 ? GameCanvas.texts[636] : GameCanvas.texts[2 + GameCanvas.favoriteModeIndex];
            (statLabels = new String[8])[0] = GameCanvas.texts[626];
            statLabels[2] = GameCanvas.texts[627];
            statLabels[1] = GameCanvas.texts[628];
            statLabels[5] = GameCanvas.texts[629];
            statLabels[6] = GameCanvas.texts[630];
            statLabels[7] = GameCanvas.texts[631];
            statLabels[3] = GameCanvas.texts[632];
            statLabels[4] = GameCanvas.texts[633];
            (statValues = new String[8])[0] = GameCanvas.playerNameText;
            statValues[2] = GameCanvas.rankText;
            statValues[1] = GameCanvas.playTimeText;
            statValues[5] = GameCanvas.gamesPlayedText;
            statValues[6] = GameCanvas.winRateText;
            statValues[7] = GameCanvas.averageScoreText;
            statValues[3] = GameCanvas.favoriteItemText;
            statValues[4] = GameCanvas.favoriteModeText;
            GameCanvas.menuOffsets = new int[3];
            GameCanvas.menuTexts = new String[14];
            GameCanvas.setSoftKeys(-2, -5);
            GameCanvas.setupMenu(0, 4, 0, 255);
            statsState = 0;
        }
        if (phase == 1) {
            // frameCounter only drives the clock's blinking colon in draw.
            frameCounter++;
            GameCanvas.refreshClock();
            GameCanvas.drawnMenuState = GameCanvas.menuState;
            GameCanvas.pollInput();
            // statsState 0 sets the button labels and goes to 1, the four-button menu. From 1 a
            // confirm opens screen 8 or 9, the stat pages (2) or the rank view (3). From 2 or 3,
            // back returns to 0.
            switch (statsState) {
                case 0:
                    GameCanvas.menuTexts[4] = GameCanvas.texts[638];
                    GameCanvas.menuTexts[6] = GameCanvas.texts[28];
                    GameCanvas.menuTexts[5] = GameCanvas.texts[639];
                    GameCanvas.menuTexts[7] = GameCanvas.texts[36];
                    GameCanvas.setSoftKeys(-2, -5);
                    toggleMenuAreas(false);
                    statsState = 1;
                    break;
                case 1:
                    {
                        selectedItem = GameCanvas.selectedIndex;
                        if (!menuAreasAdded) {
                            toggleMenuAreas(false);
                            menuAreasAdded = true;
                        }
                        int hovered;
                        if ((hovered = GameCanvas.getHoverItem()) != -1 && hovered != 12345) {
                            GameCanvas.hoverIndex = hovered;
                            GameCanvas.hovering = true;
                        } else {
                            GameCanvas.hoverIndex = -1;
                            GameCanvas.hovering = false;
                        }
                        int tapped;
                        // The 12345 check here tests this frame's hover value, not the tapped
                        // value.
                        if ((tapped = GameCanvas.getTappedItem()) != -1 && hovered != 12345) {
                            GameCanvas.selectedIndex = tapped;
                            selectedItem = tapped;
                            GameCanvas.hovering = true;
                            GameCanvas.consumeKeys(262176);
                        }
                        // Back leaves the stats screen, removes the button areas and clears
                        // musicStarted.
                        if (GameCanvas.softKeyAction == 1) {
                            GameCanvas.menuState = 0;
                            GameCanvas.onBack();
                            GameCanvas.musicStarted = false;
                            toggleMenuAreas(true);
                            break;
                        }
                        // Every confirm clears musicStarted and plays sound 3. The check at the
                        // end of this update then starts sound 0 again in the same frame.
                        if (GameCanvas.isConfirmPressed()) {
                            GameCanvas.musicStarted = false;
                            GameCanvas.playSound(3);
                            if (selectedItem == 2) {
                                GameCanvas.openScreen(8);
                                toggleMenuAreas(true);
                                break;
                            }
                            if (selectedItem == 3) {
                                GameCanvas.openScreen(9);
                                toggleMenuAreas(true);
                                break;
                            }
                            if (selectedItem == 1) {
                                statsState = 2;
                                GameCanvas.setSoftKeys(-2, -5);
                                toggleMenuAreas(true);
                                togglePageAreas(false);
                                break;
                            }
                            if (selectedItem == 0) {
                                statsState = 3;
                                GameCanvas.setSoftKeys(-2, -5);
                                toggleMenuAreas(true);
                            }
                        }
                        break;
                    }
                case 2:
                    {
                        int hovered;
                        if ((hovered = GameCanvas.getHoverItem()) != -1 && hovered != 12345) {
                            GameCanvas.hoverIndex = hovered;
                            GameCanvas.hovering = true;
                        } else {
                            GameCanvas.hoverIndex = -1;
                            GameCanvas.hovering = false;
                        }
                        int tapped;
                        // Tap masks 32784 and 65600 equal 0x8010 and 0x10040, the masks tested
                        // below, so tapping area 0 or 1 matches the previous-page or next-page
                        // test.
                        if ((tapped = GameCanvas.getTappedItem()) != -1 && hovered != 12345) {
                            if (tapped == 0) {
                                GameCanvas.consumeKeys(32784);
                            } else if (tapped == 1) {
                                GameCanvas.consumeKeys(65600);
                            }
                        }
                        if ((GameCanvas.keysPressed | GameCanvas.keysReleased) != 0) {
                            if ((GameCanvas.keysPressed & 0x8010) != 0) {
                                GameCanvas.playSound(3);
                                statsPage--;
                            } else if ((GameCanvas.keysPressed & 0x10040) != 0) {
                                GameCanvas.playSound(3);
                                statsPage++;
                            }
                        }
                        // two pages, wrapping around
                        if (statsPage > 1) {
                            statsPage = 0;
                        } else if (statsPage < 0) {
                            statsPage = 1;
                        }
                        if (GameCanvas.softKeyAction == 1) {
                            statsState = 0;
                            togglePageAreas(true);
                        }
                        break;
                    }
                case 3:
                    // Left can lower rankIndex to -1, which shows the no-rank text. Right can
                    // raise it to at most 20. After a move, all key state is zeroed so one press
                    // moves one step.
                    if (GameCanvas.keysReady && ((GameCanvas.keysPressed & 0x8010) != 0 || (GameCanvas.keysPressed & 0x10040) != 0)) {
                        if ((GameCanvas.keysPressed & 0x8010) != 0) {
                            if (rankIndex >= 0) {
                                rankIndex--;
                            }
                        } else if ((GameCanvas.keysPressed & 0x10040) != 0 && rankIndex < 20) {
                            rankIndex++;
                        }
                        GameCanvas.keysReleased = 0;
                        GameCanvas.keysPressed = 0;
                        GameCanvas.keysHeld = 0;
                        GameCanvas.keysRepeated = 0;
                        GameCanvas.keysLast = 0;
                        GameCanvas.keysTimer = 0;
                        break;
                    }
                    if (GameCanvas.softKeyAction == 1) {
                        statsState = 0;
                    }
                    break;
                default:
                    break;
            }
            // Replays sound 0 on the first update after entry and after any action that cleared
            // the flag.
            if (!GameCanvas.musicStarted) {
                GameCanvas.musicStarted = true;
                GameCanvas.playSound(0);
            }
        }
        if (phase == 2) {
            GameCanvas.drawBackground(0);
            GameCanvas.graphics.setClip(0, 0, 240, 432);
            GameCanvas.sprites[0].setPalette(6);
            GameCanvas.sprites[0].drawString(GameCanvas.graphics, GameCanvas.headerText, 238, 8, 24);
            GameCanvas.graphics.setClip(0, 25, 240, 407);
            GameCanvas.backgrounds[0].setPalette(0);
            GameCanvas.backgrounds[0].drawFrame(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
            int barOffset = 0;
            int barBottom = 64;
            int barTop = 27;
            int barColor = 9151709;
            int outlined = 0;
            int bottom = barBottom;
            int top = barTop;
            int barWidth = 240;
            int barLeft = 0;
            GameCanvas.graphics.setColor(9151709);
            GameCanvas.graphics.fillRect(0, top, 240, bottom - top);
            GameCanvas.graphics.drawLine(0, top - 2, 240, top - 2);
            GameCanvas.graphics.drawLine(0, bottom + 1, 240, bottom + 1);
            if (outlined != 0) {
                GameCanvas.graphics.setColor(0);
                GameCanvas.graphics.drawLine(0, top - 1, 240, top - 1);
                GameCanvas.graphics.drawLine(0, bottom, 240, bottom);
            }
            // day or night icon, then the clock with a blinking colon
            GameCanvas.sprites[16].drawFrame(GameCanvas.graphics, 7 <= GameCanvas.clockHour && GameCanvas.clockHour < 20 ? 0 : 1, 7, 28, 0, 0, 0);
            // The colon is shown for 9 frames and replaced by a space for the next 9. Minutes are
            // padded and hours are not, so 9:05 alternates between "9:05" and "9 05".
            clockText = new StringBuffer().append(GameCanvas.clockHour).append(frameCounter % 18 < 9 ? ":" : " ")
                    .append(GameCanvas.clockMinute < 10 ? new StringBuffer().append("0").append(GameCanvas.clockMinute).toString()
                    : new StringBuffer().append("").append(GameCanvas.clockMinute).toString()).toString();
            GameCanvas.sprites[0].drawString(GameCanvas.graphics, clockText, 48, 45, 6);
            switch (statsState) {
                case 1:
                    {
                        // Buttons start at y 90 and are 53 pixels apart, the same spacing as the
                        // touch areas. The hovered one is drawn highlighted.
                        GameCanvas.sprites[0].drawString(GameCanvas.graphics, GameCanvas.texts[26], 235, 45, 10);
                        int buttonY = 90;
                        for (int button = 0; button < 4; button++) {
                            if (button == GameCanvas.hoverIndex) {
                                GameCanvas.drawButton(120, buttonY, 0, true);
                            } else {
                                GameCanvas.drawButton(120, buttonY, 0, false);
                            }
                            GameCanvas.sprites[0].drawString(GameCanvas.graphics, GameCanvas.menuTexts[button + 4], 120, buttonY + 16, 17);
                            buttonY += 53;
                        }
                        break;
                    }
                case 2:
                    {
                        GameCanvas.sprites[0].drawString(GameCanvas.graphics, GameCanvas.texts[639], 235, 45, 10);
                        GameCanvas.sprites[0].setPalette(6);
                        GameCanvas.sprites[10].setPalette(0);
                        // Page indicator, e.g. "1 / 2" for statsPage 0. The arrows sit at x 10 and
                        // 230.
                        GameCanvas.sprites[0]
                                .drawString(GameCanvas.graphics, new StringBuffer().append(statsPage + 1).append(" / ").append(2).toString(), 120,
                                422, 3);
                        GameCanvas.drawArrow(GameCanvas.sprites[10], 3, 10, 216, -1, 0, 8);
                        GameCanvas.drawArrow(GameCanvas.sprites[10], 2, 230, 216, 1, 0, 8);
                        // Each stat draws its label, moves down 20, draws its value, then moves
                        // down lineGap + line height + 5. Page 0 adds an extra 20-pixel gap before
                        // slot 3.
                        int lineY = 84;
                        if (statsPage == 0) {
                            for (int stat = 0; stat < 5; stat++) {
                                if (stat == 3) {
                                    lineY += 20;
                                }
                                GameCanvas.sprites[0].setPalette(6);
                                GameCanvas.sprites[0].drawString(GameCanvas.graphics, statLabels[stat], 14, lineY, 20);
                                lineY += 20;
                                GameCanvas.sprites[0].setPalette(8);
                                GameCanvas.sprites[0].drawString(GameCanvas.graphics, statValues[stat], 14, lineY, 20);
                                lineY += TextMetrics.lineGap + GameCanvas.sprites[0].getLineHeight() + 5;
                            }
                            break;
                        }
                        if (statsPage == 1) {
                            for (int stat = 5; stat < 8; stat++) {
                                GameCanvas.sprites[0].setPalette(6);
                                GameCanvas.sprites[0].drawString(GameCanvas.graphics, statLabels[stat], 14, lineY, 20);
                                lineY += 20;
                                GameCanvas.sprites[0].setPalette(8);
                                GameCanvas.sprites[0].drawString(GameCanvas.graphics, statValues[stat], 14, lineY, 20);
                                lineY += TextMetrics.lineGap + GameCanvas.sprites[0].getLineHeight() + 5;
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        GameCanvas.sprites[0].drawString(GameCanvas.graphics, GameCanvas.texts[638], 235, 45, 10);
                        // The rank view shows the profile name loaded at entry. It does not reread
                        // the save while it is open.
                        GameCanvas.sprites[0].drawString(GameCanvas.graphics, DateEntryScreen.profileName, 120, 89, 17);
                        // With no rank, texts[637] and texts[636] are joined with "|" and drawn
                        // wrapped to 214 pixels.
                        if (rankIndex < 0) {
                            GameCanvas.sprites[0]
                                    .drawWrapped(GameCanvas.graphics,
                                    new StringBuffer().append(GameCanvas.texts[637]).append("|").append(GameCanvas.texts[636]).toString(),
                                    120, 196, 214, 432, 0, true);
                            break;
                        }
                        // Rank frame rankIndex is centred between two sparkles. The sparkles cycle
                        // through frames 0 to 4, advancing once per draw. The caption uses
                        // texts[485 + rankIndex], e.g. rank 2 uses text 487.
                        GameCanvas.sprites[17].drawFrame(GameCanvas.graphics, rankIndex, 120, 142, 0, 0, 0);
                        GameCanvas.sprites[14].drawAnimFrame(GameCanvas.graphics, 3, sparkleFrame, 50, 100, 0, 0, 0);
                        GameCanvas.sprites[14].drawAnimFrame(GameCanvas.graphics, 3, sparkleFrame, 190, 100, 0, 0, 0);
                        if (++sparkleFrame > 4) {
                            sparkleFrame = 0;
                        }
                        GameCanvas.sprites[0]
                                .drawWrapped(GameCanvas.graphics,
                                new StringBuffer().append(GameCanvas.texts[637]).append("|").append(GameCanvas.texts[rankIndex + 485]).toString(),
                                120, 196, 214, 432, 0, true);
                        break;
                    }
                default:
                    break;
            }
            GameCanvas.drawSoftKeys();
        }
        // Clearing musicStarted makes the music start again the next time the screen is entered.
        if (phase == 3) {
            GameCanvas.musicStarted = false;
        }
    }
}

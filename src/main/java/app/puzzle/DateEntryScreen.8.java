/*
 * Runs two menu screens, each driven in four phases: phase 0 builds the label tables and layout,
 * phase 1 runs once per tick and turns touch releases and key bits into cursor moves, phase 2
 * paints, and phase 3 drops the arrays. Both screens keep a cursor with two rows. One row steps
 * through five categories with wrap-around, the other through the options of the chosen category,
 * and a focus slot decides which row the horizontal keys move. Touch releases are injected as the
 * same key bits through GameCanvas.setKeys, so touch and keypad share one navigation path. All
 * state is static, so phase 0 must run before the other phases and after every phase 3.
 */
package app.puzzle;


import javax.microedition.midlet.MIDlet;

/**
 * Every field and method is static, so only one set of screen arrays exists at a time, shared by
 * whichever screen is running.
 */
public final class DateEntryScreen {
    static int[]       defaultItems;
    private static int cursor2;
    private static int itemCount;
    private static int blinkTimer;
    private static StringBuffer logBuffer;
    private static int animFrame;
    public  static int        frameCount;
    /**
     * Built once when the class initialises, by casting GameScreen.glApp to MIDlet, so glApp must
     * already be set by then. It is the "MIDlet-Version" property followed by "|", and a missing
     * property appends the text "null".
     */
    private static String versionTag = new StringBuffer().append(((MIDlet) GameScreen.glApp).getAppProperty("MIDlet-Version")).append("|").toString();
    private static int pressedKeys;
    private static int releasedKeys;
    /**
     * Menu cursor: [0] category, [1] option within it, [2] scroll counter for the description box,
     * [3] focused row (0 for categories, 1 for options), [4] width of the focused label.
     */
    private static int[] cursorPos;
    /**
     * Despite the name, this is the options-screen cursor. Only [0] category, [1] option, [3]
     * focused row and [4] label width plus 22 are used out of 14 slots.
     */
    private static int[] itemWidths;
    private static int dragOffset;
    /**
     * Menu label table: categories at 0-4, options from 7 and descriptions from 18, all addressed
     * with the same per-category offset.
     */
    private static String[] labelTexts2;
    /**
     * Options-screen names: categories at 0-4, and at 5-9 the single option of each category.
     */
    private static String[] choiceNames;
    private static int itemIdA;
    private static int cachedScreen;
    /**
     * When true, the menu screen skips key navigation and draws the message, timer and HUD overlay
     * instead of its own background and arrows.
     */
    public  static boolean inputLocked;
    private static int cursor;
    private static int hiScore;
    private static int lastHighlight = -1;
    private static int choice;
    private static int[] palette = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
    private static int[] barColors = {44530, 11067896, 15539236, 16754572, 16750848, 16776405, 3979384, 12448438, 8323199,
            16711935, 0};
    private static long startTime;
    /**
     * Entry n has its low n bits set, for example entry 3 is 7 (binary 111).
     */
    private static int[] bitMasks = {0, 1, 3, 7, 15};
    private static int nextState;
    private static int frameCounter;
    static int[] columnOffsets;
    private static String pendingText;
    private static String statusText;

    // ------------------------------------------------------------------
    // Menu screen
    // ------------------------------------------------------------------
    public static void runMenuScreen(int phase) {
        // Holds the released touch id first, then is reused as a move flag: 2 means no move and 1
        // means a navigation key moved the cursor.
        int inCol;

        if (phase == 0) {
            labelTexts2 = new String[29];
            cursorPos = new int[5];
            GameCanvas.setSoftKeys(-2, -5);
            // Unlocked, the menu opens at category 0, option 0. Locked, the start position is
            // derived from GameCanvas.subMode, tier and subTier.
            if (!inputLocked) {
                cursorPos[1] = cursorPos[0] = 0;
                layoutButtons(false);
                GameCanvas.tier = 0;
                createButtons();
            } else if (GameCanvas.subMode == 1) {
                // subMode 1 maps to category 5. Tier 0 gives option 0, and tier 3 gives option 1
                // or 2 depending on subTier. Any other tier keeps the 0 from the fresh array.
                cursorPos[0] = 5;
                if (GameCanvas.tier == 0) {
                    cursorPos[1] = 0;
                }

                if (GameCanvas.tier == 3) {
                    if (GameCanvas.subTier == 0) {
                        cursorPos[1] = 1;
                    } else {
                        cursorPos[1] = 2;
                    }
                }
            } else if (GameCanvas.subMode == 2) {
                // subMode 2 maps to category 6: tier 1 gives option 1, tier 4 gives option 0, tier
                // 0 gives option 2, and other tiers keep 0.
                cursorPos[0] = 6;
                if (GameCanvas.tier == 1) {
                    cursorPos[1] = 1;
                } else if (GameCanvas.tier == 4) {
                    cursorPos[1] = 0;
                } else if (GameCanvas.tier == 0) {
                    cursorPos[1] = 2;
                }
            } else {
                // Any other subMode uses tier and subTier directly as category and option.
                cursorPos[0] = GameCanvas.tier;
                cursorPos[1] = GameCanvas.subTier;
            }

            // labels: 0-4 categories, from 7 sub-options, from 18 descriptions
            labelTexts2[0] = GameCanvas.strings[62];
            labelTexts2[1] = GameCanvas.strings[63];
            labelTexts2[2] = GameCanvas.strings[64];
            labelTexts2[3] = GameCanvas.strings[65];
            labelTexts2[4] = GameCanvas.strings[66];
            labelTexts2[7] = GameCanvas.strings[2];
            // Each description joins two strings with "||" and fills slot 18 plus the category's
            // offset.
            labelTexts2[18] = new StringBuffer().append(GameCanvas.strings[164]).append("||").append(GameCanvas.strings[189]).toString();
            labelTexts2[8] = GameCanvas.strings[4];
            labelTexts2[19] = new StringBuffer().append(GameCanvas.strings[166]).append("||").append(GameCanvas.strings[191]).toString();
            labelTexts2[9] = GameCanvas.strings[8];
            labelTexts2[20] = new StringBuffer().append(GameCanvas.strings[170]).append("||").append(GameCanvas.strings[195]).toString();
            labelTexts2[10] = GameCanvas.strings[12];
            labelTexts2[21] = new StringBuffer().append(GameCanvas.strings[174]).append("||").append(GameCanvas.strings[199]).toString();
            labelTexts2[11] = GameCanvas.strings[16];
            labelTexts2[22] = new StringBuffer().append(GameCanvas.strings[178]).append("||").append(GameCanvas.strings[203]).toString();
            GameCanvas.group1Sprites[0].setPalette(6);
            // Layout.textWidth is read right after measureText, so the measurement must come first
            // for cursorPos[4] to hold this label's width.
            GameCanvas.group1Sprites[0].measureText(labelTexts2[0 + cursorPos[0]]);
            cursorPos[4] = Layout.textWidth;
        }

        if (phase == 1) {
            // While a touch area is held, its id is kept in lastTouchId so phase 2 can draw the
            // matching arrow as pressed.
            GameCanvas.pollTouch();
            int touchId = GameCanvas.getTouchedId();
            if (touchId != -1) {
                GameCanvas.lastTouchId = touchId;
                GameCanvas.pressed = true;
            } else {
                GameCanvas.lastTouchId = -1;
                GameCanvas.pressed = false;
            }

            // Released ids 0 and 1 focus the category row, and ids 2 and 3 focus the option row.
            // Even ids inject 32768, which falls in the "previous" mask 0x8010, and odd ids inject
            // 65536, which falls in the "next" mask 0x10040. For example, releasing id 3 focuses
            // options and steps them forward.
            inCol = GameCanvas.takeReleasedId();
            if (inCol != -1) {
                if (inCol != 0 && inCol != 1) {
                    if (inCol == 2 || inCol == 3) {
                        cursorPos[3] = 1;
                        GameCanvas.setKeys(inCol == 2 ? 32768 : 65536);
                    }
                } else {
                    cursorPos[3] = 0;
                    GameCanvas.setKeys(inCol == 0 ? 32768 : 65536);
                }
            }

            // Navigation only runs while unlocked. Any key or repeat bit also switches off
            // Layout.autoScroll.
            if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0 && !inputLocked) {
                Layout.autoScroll = false;
                inCol = 2;
                if ((GameCanvas.currentKeys & 0x8010) != 0) {
                    inCol = 1;
                    // Changing category resets the option to 0. The category wraps, so stepping
                    // back from 0 lands on 4.
                    if (cursorPos[3] == 0) {
                        cursorPos[1] = 0;
                        --cursorPos[0];
                        if (cursorPos[0] < 0) {
                            cursorPos[0] = 4;
                        }
                    } else if (cursorPos[0] == 5 || cursorPos[0] == 6) {
                        --cursorPos[1];
                        if (cursorPos[1] < 0) {
                            if (cursorPos[0] == 5) {
                                cursorPos[1] = 1;
                            } else {
                                cursorPos[1] = 2;
                            }
                        }
                    } else {
                        --cursorPos[1];
                        if (cursorPos[1] < 0) {
                            cursorPos[1] = 0;
                        }
                    }

                    // Resetting the scroll counter restarts the description box from the top for
                    // the newly selected entry.
                    cursorPos[2] = 0;
                } else if ((GameCanvas.currentKeys & 0x10040) != 0) {
                    inCol = 1;
                    if (cursorPos[3] == 0) {
                        cursorPos[1] = 0;
                        ++cursorPos[0];
                        if (cursorPos[0] >= 5) {
                            cursorPos[0] = 0;
                        }
                    } else if (cursorPos[0] == 5 || cursorPos[0] == 6) {
                        if (cursorPos[0] == 5) {
                            ++cursorPos[1];
                            if (cursorPos[1] >= 2) {
                                cursorPos[1] = 0;
                            }
                        } else {
                            ++cursorPos[1];
                            if (cursorPos[1] >= 3) {
                                cursorPos[1] = 0;
                            }
                        }
                    } else {
                        // With a single option, incrementing and then testing against 1 always
                        // brings the option back to 0.
                        ++cursorPos[1];
                        if (cursorPos[1] >= 1) {
                            cursorPos[1] = 0;
                        }
                    }

                    cursorPos[2] = 0;
                } else if ((GameCanvas.currentKeys & 0x4004) != 0) {
                    inCol = 1;
                    // There are only two rows, so both up and down simply toggle the focus between
                    // 0 and 1.
                    --cursorPos[3];
                    if (cursorPos[3] < 0) {
                        cursorPos[3] = 1;
                    }
                } else if ((GameCanvas.currentKeys & 0x20100) != 0) {
                    inCol = 1;
                    ++cursorPos[3];
                    if (cursorPos[3] >= 2) {
                        cursorPos[3] = 0;
                    }
                }

                // When menuKind is 0, each move blocks the calling thread for 200 ms before the
                // sound plays, which limits how fast held keys can step.
                if (GameCanvas.menuKind == 0 && inCol == 1) {
                    try {
                        Thread.sleep(200L);
                    } catch (InterruptedException e) {
                    }

                    GameCanvas.playSound(1);
                }

                GameCanvas.group1Sprites[0].setPalette(6);
                if (cursorPos[3] == 0) {
                    GameCanvas.group1Sprites[0].measureText(labelTexts2[0 + cursorPos[0]]);
                } else {
                    // The option offset is c for categories below 5, 5 for category 5 and 8 for
                    // category 6. For example, category 6, option 2 gives 7 + (5 + 3*1) + 2 = 17.
                    GameCanvas.group1Sprites[0].measureText(labelTexts2[7 + (cursorPos[0] < 5 ? 1 * cursorPos[0] : 5 + 3 * (cursorPos[0] - 5)) + cursorPos[1]]);
                }

                cursorPos[4] = Layout.textWidth;
            }

            // When menuKind is 1, pendingScreen is cleared only if unlocked. The next event is
            // always skipped and both soft keys are set to -5.
            if (GameCanvas.menuKind == 1) {
                if (!inputLocked) {
                    GameCanvas.pendingScreen = 0;
                }

                GameCanvas.skipNextEvent();
                GameCanvas.setSoftKeys(-5, -5);
            }
        }

        if (phase == 2) {
            // Locked mode draws the message overlay on top. Unlocked mode paints the full
            // background frame centred at 120,216.
            if (inputLocked) {
                GameCanvas.drawMessage(GameCanvas.graphics, GameCanvas.strings[GameCanvas.messageIndex]);
                GameCanvas.drawTimer();
                GameCanvas.drawHud();
                GameCanvas.drawTabBar(37, 358);
            } else {
                GameCanvas.group2Sprites[0].drawFrame(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
            }

            int textOffset = 61;
            if (!inputLocked) {
                GameCanvas.group1Sprites[0].setPalette(6);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[34], 120, 8, 17);
                if (cursorPos[0] < 5) {
                    GameCanvas.spriteSlots[0].drawFrame(GameCanvas.graphics, 9 + cursorPos[0], 101, 36, 0, 0, 0);
                }

                // A held arrow is nudged 4 px outward: id 0 moves the left arrow from x 20 to 16,
                // and id 1 moves the right arrow from 220 to 224.
                GameCanvas.drawBanner(120, 66, 0, GameCanvas.lastTouchId == 0 || GameCanvas.lastTouchId == 1);
                GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 20 + (GameCanvas.lastTouchId == 0 ? -4 : 0), 86, 1, 0, GameCanvas.lastTouchId == 0 ? 8 : 0);
                GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, 220 + (GameCanvas.lastTouchId == 1 ? 4 : 0), 86, -1, 0, GameCanvas.lastTouchId == 1 ? 8 : 0);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, new StringBuffer().append(GameCanvas.strings[74]).append(" :").toString(), 22, 86, 6);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts2[0 + cursorPos[0]], 218, 86, 10);
                textOffset = 155;
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, labelTexts2[7 + (cursorPos[0] < 5 ? 1 * cursorPos[0] : 5 + 3 * (cursorPos[0] - 5)) + cursorPos[1]], 120, 155, 3);
                // Every unlocked frame writes fixed values into GameCanvas.barColors and flagBits.
                GameCanvas.barColors = 16089387;
                GameCanvas.flagBits = 6858447;
            } else {
                textOffset += 13;
            }

            GameCanvas.group1Sprites[0].setPalette(6);
            GameCanvas.group1Sprites[0].setPalette(6);
            // The offset sizes the description box. Unlocked: 155 - 100 = 55, so y = 216 + 27 =
            // 243 and height = 432 - 55 = 377. Locked: the box uses the fixed y 218, width 186 and
            // height 210 instead.
            textOffset -= 100;
            // cursorPos[2] is passed as the scroll step. A positive return advances it for the
            // next frame; otherwise it goes back to 0 and the text starts over.
            if (GameCanvas.group1Sprites[0].drawTextBox(GameCanvas.graphics, labelTexts2[18 + (cursorPos[0] < 5 ? 1 * cursorPos[0] : 5 + 3 * (cursorPos[0] - 5)) + cursorPos[1]], 120, 216 + (inputLocked ? 2 : textOffset / 2), inputLocked ? 186 : 216, inputLocked ? 210 : 432 - textOffset, cursorPos[2], true) > 0) {
                ++cursorPos[2];
            } else {
                cursorPos[2] = 0;
            }

            if (!inputLocked) {
                // White 2 px separators at y 134, 322 and 394 frame the sections. The footer text
                // is centred at y 359.
                GameCanvas.graphics.setColor(16777215);
                GameCanvas.graphics.fillRect(2, 134, 236, 2);
                GameCanvas.graphics.fillRect(2, 322, 236, 2);
                GameCanvas.graphics.fillRect(2, 394, 236, 2);
                GameCanvas.group1Sprites[0].drawTextBox(GameCanvas.graphics, GameCanvas.strings[207], 120, 359, 220, 432, 0, true);
            }

            GameCanvas.drawSoftKeys();
        }

        if (phase == 3) {
            // The buttons are removed only when unlocked, matching phase 0, which laid them out
            // only in that case.
            if (!inputLocked) {
                layoutButtons(true);
            }

            // Once these are null, phases 1 and 2 would fail until phase 0 allocates them again.
            labelTexts2 = null;
            cursorPos = null;
        }

    }

    // ------------------------------------------------------------------
    // Options screen
    // ------------------------------------------------------------------
    private static void drawSoftKeys(boolean remove) {
        // Despite the name, this adds or removes four touch areas. Ids 0 and 1 are 110x41 boxes
        // side by side at y 37 for the category arrows. Ids 2 and 3 split a 240x144 band at y 127
        // into left and right halves for the option row.
        if (remove) {
            GameCanvas.removeTouchArea(0);
            GameCanvas.removeTouchArea(1);
            GameCanvas.removeTouchArea(2);
            GameCanvas.removeTouchArea(3);
        } else {
            GameCanvas.addTouchArea(10, 37, 110, 41, 0);
            GameCanvas.addTouchArea(120, 37, 110, 41, 1);
            GameCanvas.addTouchArea(0, 127, 120, 144, 2);
            GameCanvas.addTouchArea(120, 127, 120, 144, 3);
        }

    }

    public static void runOptionsScreen(int phase) {
        int inCol;

        if (phase == 0) {
            choiceNames = new String[10];
            itemWidths = new int[14];
            GameCanvas.setSoftKeys(-2, -5);
            itemWidths[1] = itemWidths[0] = 0;
            choiceNames[0] = GameCanvas.strings[62];
            choiceNames[1] = GameCanvas.strings[63];
            choiceNames[2] = GameCanvas.strings[64];
            choiceNames[3] = GameCanvas.strings[65];
            choiceNames[4] = GameCanvas.strings[66];

            // Option slot 5+i copies strings[i], giving exactly one option per category.
            for (int index = 0; index < 5; ++index) {
                choiceNames[index + 5] = GameCanvas.strings[index + 0];
            }

            GameCanvas.group1Sprites[0].measureText(choiceNames[0 + itemWidths[0]]);
            // The stored width adds 22 to the measured label width, unlike the menu screen, which
            // stores it unpadded.
            itemWidths[4] = Layout.textWidth + 22;
            drawSoftKeys(false);
        }

        if (phase == 1) {
            // stepSegment runs only while unlocked, before touch polling.
            if (!inputLocked) {
                GameCanvas.stepSegment();
            }

            GameCanvas.pollTouch();
            // Unlike the menu screen, the menuKind 1 exit is handled before touch input is read.
            if (GameCanvas.menuKind == 1) {
                if (!inputLocked) {
                    GameCanvas.pendingScreen = 0;
                }

                GameCanvas.skipNextEvent();
            }

            int touchId = GameCanvas.getTouchedId();
            if (touchId != -1) {
                GameCanvas.lastTouchId = touchId;
                GameCanvas.pressed = true;
            } else {
                GameCanvas.lastTouchId = -1;
                GameCanvas.pressed = false;
            }

            // This uses the same mapping as the menu screen: ids 0 and 1 focus categories, ids 2
            // and 3 focus options, and even or odd ids inject the previous or next key bits.
            int released = GameCanvas.takeReleasedId();
            if (released != -1) {
                if (released != 0 && released != 1) {
                    if (released == 2 || released == 3) {
                        itemWidths[3] = 1;
                        GameCanvas.setKeys(released == 2 ? 32768 : 65536);
                    }
                } else {
                    itemWidths[3] = 0;
                    GameCanvas.setKeys(released == 0 ? 32768 : 65536);
                }
            }

            if ((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0) {
                // inCol is only ever 2 (no move) or 3 (moved), never -1. So whenever menuKind is
                // 0, every key frame plays sound 2 or sound 3.
                inCol = 2;
                if ((GameCanvas.currentKeys & 0x8010) != 0) {
                    inCol = 3;
                    // Navigation here has no inputLocked check, so it also runs while locked.
                    if (itemWidths[3] == 0) {
                        itemWidths[1] = 0;
                        --itemWidths[0];
                        if (itemWidths[0] < 0) {
                            itemWidths[0] = 4;
                        }
                    } else {
                        --itemWidths[1];
                        if (itemWidths[1] < 0) {
                            itemWidths[1] = 0;
                        }
                    }
                } else if ((GameCanvas.currentKeys & 0x10040) != 0) {
                    inCol = 3;
                    if (itemWidths[3] == 0) {
                        itemWidths[1] = 0;
                        ++itemWidths[0];
                        if (itemWidths[0] >= 5) {
                            itemWidths[0] = 0;
                        }
                    } else {
                        // Each category has one option, so the option index always returns to 0.
                        ++itemWidths[1];
                        if (itemWidths[1] >= 1) {
                            itemWidths[1] = 0;
                        }
                    }
                } else if ((GameCanvas.currentKeys & 0x4004) != 0) {
                    inCol = 3;
                    --itemWidths[3];
                    if (itemWidths[3] < 0) {
                        itemWidths[3] = 1;
                    }
                } else if ((GameCanvas.currentKeys & 0x20100) != 0) {
                    inCol = 3;
                    ++itemWidths[3];
                    if (itemWidths[3] >= 2) {
                        itemWidths[3] = 0;
                    }
                }

                if (inCol != -1 && GameCanvas.menuKind == 0) {
                    GameCanvas.playSound(inCol);
                }

                // The width and the soft-key label are refreshed every key frame. The category row
                // shows strings[76] and the option row shows strings[75].
                if (itemWidths[3] == 0) {
                    GameCanvas.group1Sprites[0].measureText(choiceNames[0 + itemWidths[0]]);
                    GameCanvas.setLabels("", GameCanvas.strings[76]);
                } else {
                    GameCanvas.group1Sprites[0].measureText(choiceNames[5 + 1 * itemWidths[0] + itemWidths[1]]);
                    GameCanvas.setLabels("", GameCanvas.strings[75]);
                }

                itemWidths[4] = Layout.textWidth + 22;
            }
        }

        if (phase == 2) {
            if (inputLocked) {
                GameCanvas.drawTabBar(37, 358);
            } else {
                // The full clip lets the top bar draw. Clipping from y 25 keeps the background
                // frame from painting over it, and the full clip is then restored for the rest of
                // the frame.
                GameCanvas.graphics.setClip(0, 0, 240, 432);
                GameCanvas.drawTopBar(0);
                GameCanvas.graphics.setClip(0, 25, 240, 407);
                GameCanvas.group2Sprites[0].drawFrame(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);
                GameCanvas.graphics.setClip(0, 0, 240, 432);
                GameCanvas.group1Sprites[0].setPalette(6);
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.dateText, 238, 8, 24);
            }

            if (itemWidths[0] < 5) {
                GameCanvas.spriteSlots[0].drawFrame(GameCanvas.graphics, 9 + itemWidths[0], 101, 7, 0, 0, 0);
            }

            GameCanvas.drawBanner(120, 37, 0, GameCanvas.lastTouchId == 0 || GameCanvas.lastTouchId == 1);
            GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 20 + (GameCanvas.lastTouchId == 0 ? -4 : 0), 57, 1, 0, GameCanvas.lastTouchId == 0 ? 8 : 0);
            GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, 220 + (GameCanvas.lastTouchId == 1 ? 4 : 0), 57, -1, 0, GameCanvas.lastTouchId == 1 ? 8 : 0);
            GameCanvas.group1Sprites[0].setPalette(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, choiceNames[0 + itemWidths[0]], 120, 53, 17);
            GameCanvas.group1Sprites[0].setPalette(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, choiceNames[5 + 1 * itemWidths[0] + itemWidths[1]], 120, 136, 17);
            // The lower arrows mirror about x 240. Holding id 2 pulls the left arrow from x 12 to
            // 9, and holding id 3 puts the right arrow at 231.
            GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 3, 12 + (GameCanvas.lastTouchId == 2 ? -3 : 0), 216, 1, 0, 8);
            GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[10], 2, 240 - (12 + (GameCanvas.lastTouchId == 3 ? -3 : 0)), 216, -1, 0, 8);
            GameCanvas.group1Sprites[0].setPalette(6);
            GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[36], 120, 154, 17);
            GameCanvas.group1Sprites[0].setPalette(6);

            int row;
            // Three labels, strings 79-81, sit 13 px apart at y 172, 185 and 198. The next loop
            // pairs each with the number 0 drawn at x 200.
            for (row = 0; row < 3; ++row) {
                GameCanvas.group1Sprites[0].drawText(GameCanvas.graphics, GameCanvas.strings[row + 79], 40, 172 + row * 13, 20);
            }

            GameCanvas.group1Sprites[0].setPalette(6);

            for (row = 0; row < 3; ++row) {
                GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, 0, 200, 172 + row * 13, 24);
            }

            if (!inputLocked) {
                GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 90);
            }

            GameCanvas.drawSoftKeys();
        }

        if (phase == 3) {
            // Drops the four touch areas added in phase 0, restores the phase 0 soft-key pair and
            // releases both arrays.
            drawSoftKeys(true);
            GameCanvas.setSoftKeys(-2, -5);
            choiceNames = null;
            itemWidths = null;
        }

    }

    private static void drawHelpBox(boolean first, boolean second) {
        // Draws the keypad buttons centred at x 120, y 80, with 60 and true passed through and the
        // two flags forwarded unchanged.
        GameCanvas.drawKeypadButtons(120, 80, 60, true, first, second);
    }

    private static void drawPageButtons(boolean remove) {
        // Removing drops ids 0 and 1. Adding registers them as 120x41 boxes spanning x 60-180, at
        // y 134 and y 216.
        if (remove) {
            GameCanvas.removeTouchArea(0);
            GameCanvas.removeTouchArea(1);
        } else {
            GameCanvas.addTouchArea(60, 134, 120, 41, 0);
            GameCanvas.addTouchArea(60, 216, 120, 41, 1);
        }

    }

    private static void drawInfoBox(boolean first, boolean second) {
        // The same keypad-button call as drawHelpBox, one pixel lower at y 81.
        GameCanvas.drawKeypadButtons(120, 81, 60, true, first, second);
    }

}

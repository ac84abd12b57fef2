/*
 * Runs a results screen through one entry point whose argument picks the job: 0 sets it up, 1
 * advances it by one frame, 2 draws it and 3 tears it down. The per-frame logic is a state
 * machine. Its next state is stored in Engine.backSoftkeyTarget and copied into
 * Engine.scheduledScreen at the start of each update, so drawing shows the state the last update
 * ran. Engine.dateDigits holds the screen's timers, counters and percentage, which update and draw
 * share. States run in order: a pause, a score count-up, the result sounds, a message, then input
 * handling and the move to screen 2.
 */
package app.puzzle;

public final class DateEntryScreen {

    public static int framePhase;
    private static int valuesPerPhase = 15;
    private static int toggleCount;
    private static int repeatCount;
    private static String lastWord;
    private static boolean stageDone;
    /**
     * Score threshold that decides stageDone and whether the result is saved.
     */
    private static int barY;
    private static boolean gameOver;
    /**
     * Slide distance of the banners in drawProgressBars, grown there each frame until it reaches
     * 240.
     */
    private static int offsetY;

    public static void runPhase2(int panelState) {

        if (panelState == 0) {

            // Slots used here: [0] frame timer in ms, [1] up-vote percentage, [2] displayed score,
            // [3] count-up step, [4] bar width, [5] sound stage, [6] sound delay timer.
            Engine.dateDigits = new int[7];
            Engine.dateDigits[0] = 0;

            Engine.dateDigits[2] = 0;
            Engine.dateDigits[3] = 1;
            if (Engine.score < 0) {
                Engine.score = 0;
            }
            // Integer percentage of up votes, truncated: 3 up and 1 down gives 300 / 4 = 75. A
            // zero total keeps 0 and avoids dividing by zero.
            int totalVotes  = Engine.upCount + Engine.downCount;
            Engine.dateDigits[1]    = 0;
            if (totalVotes > 0) {
                Engine.dateDigits[1]   = (Engine.upCount * 100) / totalVotes;
            }
           ///Input Text///////
            Engine.group1Sprites[7].setText(Engine.strings[86]);


            Engine.dateDigits[4]  = Metrics.barWidth;
            Engine.backSoftkeyTarget  = 0;
            Engine.markDirty();
            Engine.dateDigits[5]     = 0;
            Engine.dateDigits[6]    = 0;
            barY            = 0;
            // Needs barY above zero, so with barY set to 0 just above, stageDone is false.
            stageDone       = (Engine.score >= barY) && (barY > 0);

            // Record the result and save.
            if (Engine.score >= barY) {
                // The slot is 447 plus tier*3, subTier*3 and starRating, so tier 1, subTier 2,
                // starRating 0 stores soundVolume at 456. Score was clamped to at least 0 and barY
                // is 0, so this save runs on every setup.
                Engine.setSaveField(447 + (Engine.tier * 3 + Engine.subTier * 3 + Engine.starRating), Engine.soundVolume);
                Engine.saveGame(true);
            }

            // Builds the opening segment list, which stepSegment then advances each frame in state
            // 1.
            Engine.resetSegments();
            Engine.setLabels("", "");
            Engine.setAnchor(326, 396);
            Engine.setOrigin(30, 592);
            Engine.setTarget(30, 386);
            Engine.addSegment(0, 0);
            Engine.startSegments();
            Engine.setRepaintAll(true);
        }

        if (panelState == 1) {

                // Copying first means a state chosen this frame only takes effect on the next
                // update.
                Engine.scheduledScreen = Engine.backSoftkeyTarget;
                Engine.stepSegment();

                switch (Engine.scheduledScreen) {

                    case 0:
                        // Pauses for just over 2000 ms of frame time, then resets the timer so
                        // state 2 can reuse it.
                        Engine.dateDigits[0] += Engine.frameMillis;
                        if (Engine.dateDigits[0] > 2000) {
                            Engine.dateDigits[0]  = 0;
                            Engine.backSoftkeyTarget = 1;
                        }
                        break;

                    case 1:
                        // The step grows by one each frame, so the shown score runs 1, 3, 6, 10
                        // and speeds up.
                        Engine.dateDigits[2] += Engine.dateDigits[3];
                        Engine.dateDigits[3]++;

                    // A released touch id is turned into a key press with a fixed mask, so a tap
                    // counts the same as a key below.
                    int bits1 = Engine.takeReleasedId();
                        if (bits1 != -1) {
                            Engine.setKeys(262176);
                        }

                        // Stops when the count reaches the score, or skips ahead on a new press.
                        // It clamps to the exact score because the triangular steps usually
                        // overshoot.
                        if (Engine.dateDigits[2] >= Engine.score || (((Engine.currentKeys | Engine.repeatKeys) != 0) && Engine.holdFlag == 0)) {
                            Engine.dateDigits[2] = Engine.score;
                            Engine.backSoftkeyTarget    = 2;
                            Engine.playSound(6);
                        }
                        break;

                    case 2:
                        // dateDigits[5]: 0 = first sound not played yet,
                        //   1 = waiting one second, 2 = result sound played
                        if (Engine.dateDigits[5] == 0) {
                            Engine.playSound(1);
                            Engine.dateDigits[5] = 1;
                        } else if (Engine.dateDigits[5] == 1) {
                            Engine.dateDigits[6] += Engine.frameMillis;
                            // After one second of frame time, a sound is chosen by soundVolume in
                            // pairs. Values outside 0 to 5 play nothing.
                            if (Engine.dateDigits[6] >= 1000 && Engine.dateDigits[5] == 1) {
                                Engine.dateDigits[5] = 2;
                                // Play a different sound depending on the result.
                                switch (Engine.soundVolume) {
                                    case 0:
                                    case 1:
                                        Engine.playSound(4);
                                        break;
                                    case 2:
                                    case 3:
                                        Engine.playSound(3);
                                        break;
                                    case 4:
                                    case 5:
                                        Engine.playSound(2);
                                        break;
                                }
                            }
                        }
                        // Runs alongside the sound steps. After 2000 ms the screen moves on,
                        // whether or not the second sound has played.
                        Engine.dateDigits[0] += Engine.frameMillis;
                        if (Engine.dateDigits[0] > 2000) {
                            Engine.dateDigits[0]  = 0;
                            Engine.backSoftkeyTarget = 3;
                        }
                        break;

                    case 3:
                        // State 2 left the timer at 0. Raising it to 1 at the end makes this setup
                        // run only once, even if the state is entered again.
                        if (Engine.dateDigits[0] == 0) {
                            Engine.resetSegments();
                            if (stageDone && (Engine.soundVolume == 0 || Engine.soundVolume == 1 || Engine.soundVolume == 2)) {
                                Engine.setLabels("", Engine.strings[641]);
                            } else {
                                // Picks one of three strings per soundVolume. With soundVolume 2
                                // and a random low byte of 200, 200 % 3 = 2 gives index 141 + 6 +
                                // 2 = 149.
                                Engine.setLabels("", Engine.strings[141 + 3 * Engine.soundVolume + (Engine.random.nextInt() & 255) % 3]);
                            }
                            Engine.setTarget(30, 386);
                            // The segment sequence depends on the result band: 0; 1 or 2; 3 or 4;
                            // anything else.
                            if (Engine.soundVolume == 0) {
                                Engine.addSegment(3, 1);
                                Engine.addSegment(6, 1);
                                Engine.addSegment(0, 0);
                            } else if (Engine.soundVolume == 1 || Engine.soundVolume == 2) {
                                Engine.addSegment(3, 1);
                                Engine.addSegment(0, 0);
                            } else if (Engine.soundVolume == 3 || Engine.soundVolume == 4) {
                                Engine.addSegment(5, 1);
                                Engine.addSegment(2, 0);
                            } else {
                                Engine.addSegment(4, 1);
                                Engine.addSegment(1, 0);
                            }
                            Engine.startSegments();
                            Engine.setRepaintAll(true);
                            Engine.dateDigits[0]++;
                        }
                        // The state always changes after one frame, so the message setup above
                        // never repeats.
                        Engine.backSoftkeyTarget = 4;
                        break;

                    case 4:
                        int bits4 = Engine.takeReleasedId();
                        if (bits4 != -1) {
                            Engine.setKeys(262176);
                        }
                        if (((Engine.currentKeys | Engine.repeatKeys) != 0) && Engine.holdFlag == 0) {
                            // A pending unlock goes to state 6 first. Otherwise hasInput is called
                            // whatever saveData[435] holds.
                            if (Engine.checkUnlocks()) {
                                Engine.backSoftkeyTarget = 6;
                            } else if (Engine.saveData[435] == 1) {
                                Engine.hasInput();
                            } else if (((Engine.currentKeys | Engine.repeatKeys) != 0) && Engine.holdFlag == 0) {
                                Engine.hasInput();
                            }
                        }
                        break;

                    case 5:
                        // Waits on handleIntro, which state 7 sets up, before handing over to
                        // hasInput.
                        if (Engine.handleIntro()) {
                            Engine.hasInput();
                        }
                        break;

                    case 6:
                        int bits6 = Engine.takeReleasedId();
                        if (bits6 != -1) {
                            Engine.setKeys(262176);
                        }
                        if (((Engine.currentKeys | Engine.repeatKeys) != 0) && Engine.holdFlag == 0) {
                            Engine.hasInput();
                        }
                        break;

                    case 7:
                        // Switches to screen 2, sets state 5 and starts a new segment layout for
                        // the intro shown there.
                        Engine.phaseTimer = 0;
                        Engine.backSoftkeyTarget = 5;
                        Engine.screen = 2;
                        Engine.resetSegments();
                        Engine.setAnchor(6, 160);
                        Engine.setOrigin(0, 360);
                        Engine.setTarget(70, 360);
                        Engine.addSegment(7, 1);
                        Engine.addSegment(8, 1);
                        Engine.addSegment(0, 0);
                        Engine.startSegments();
                        break;
                }
            }

            if (panelState == 2) {

                // States 0 to 4 show the result panel.
                if (Engine.scheduledScreen <= 4) {

                    Engine.drawMessage(Engine.graphics, Engine.strings[38]);

                    // Coloured header band.
                    Engine.graphics.setColor(Engine.flagBits);
                    // Fills a 63-pixel band from y 49 to 111, then draws white rules at y 50 and
                    // 110.
                    Engine.graphics.fillRect(0, 49, 240, 63);
                    Engine.graphics.setColor(16777215);
                    Engine.graphics.fillRect(0, 50, 240, 1);
                    Engine.graphics.fillRect(0, 110, 240, 1);

                    Engine.group1Sprites[0].setFrame(6);
                    Engine.group1Sprites[0].draw(Engine.graphics, Engine.strings[83], 40, 58, 0);
                    Engine.group1Sprites[0].draw(Engine.graphics, Engine.strings[84], 40, 76, 0);
                    Engine.group1Sprites[0].draw(Engine.graphics, Engine.strings[85], 40, 94, 0);
                    Engine.group1Sprites[0].draw(Engine.graphics, Engine.upCount, 180, 58, 24);
                    Engine.group1Sprites[0].draw(Engine.graphics, Engine.downCount, 180, 76, 24);
                    Engine.group1Sprites[0].draw(Engine.graphics, Engine.dateDigits[1], 180, 94, 24);
                    Engine.group1Sprites[0].draw(Engine.graphics, "%", 181, 94, 0);

                    // Score row with its bar.
                    if (Engine.scheduledScreen >= 1) {
                        // From state 1 on, shows the counting score. It is centred on x 60 with a
                        // one-pixel bar under it, drawn from 60 - width/2, so a width of 80 spans
                        // x 20 to 100.
                        Engine.group1Sprites[0].draw(Engine.graphics, Engine.strings[86], 60, 146, 17);
                        Engine.group1Sprites[0].draw(Engine.graphics, Engine.dateDigits[2], 60, 159, 17);
                        Engine.graphics.setColor(Engine.pendingCount);
                        Engine.graphics.fillRect(60 - (Engine.dateDigits[4] >> 1), 157, Engine.dateDigits[4], 1);
                    }

                    // Result icon.
                    if (Engine.scheduledScreen >= 2) {
                        // From state 2 on, soundVolume 0 shows frame 1 alone. Any other value
                        // shows frame 0 with a second sprite layered on top, using frame
                        // soundVolume - 1.
                        if (Engine.soundVolume == 0) {
                            Engine.spriteSlots[1].setFrame(1);
                            Engine.spriteSlots[1].draw(Engine.graphics, 1, 180, 157, 0, 0, 0);
                        } else {
                            Engine.spriteSlots[1].setFrame(0);
                            Engine.spriteSlots[1].draw(Engine.graphics, 0, 180, 157, 0, 0, 0);
                            Engine.spriteSlots[0].draw(Engine.graphics, Engine.soundVolume - 1, 180, 157, 0, 0, 0);
                        }
                    }

                } else if (Engine.scheduledScreen == 5 || Engine.scheduledScreen == 7) {
                    Engine.drawMessage(Engine.graphics, Engine.strings[39]);
                    Engine.drawTitle();
                } else if (Engine.scheduledScreen == 6) {
                    Engine.drawMessage(Engine.graphics, "");
                    Engine.drawInstructions();
                }

                // The cursor panel is shown in every state except 5, and the blinking prompt from
                // state 3 on, again except 5.
                if (Engine.scheduledScreen != 5) {
                    Engine.drawCursorPanel(Engine.graphics, Engine.tier, 90);
                }
                if (Engine.scheduledScreen != 5 && Engine.scheduledScreen >= 3) {
                    Engine.group1Sprites[0].setFrame(6);
                    Engine.drawBlinking(Engine.group1Sprites[0], 120, 413, 17);
                }
            }

            if (panelState == 3) {

                // Clears the selection to -1 and removes the full-screen area that setup relied
                // on.
                Engine.gameMode   = -1;
                Engine.tier     = -1;
                Engine.subTier  = -1;
                Engine.starRating   = -1;
                Engine.setRepaintAll(false);
                Engine.removeFullScreenArea();

            }
        }

    // -----------------------------------------------------------------------
    // Drawing helpers
    // -----------------------------------------------------------------------

    /**
     * Registers or removes the two touch zones.
     *
     * @param remove {@code true} to unregister the zones, {@code false} to add.
     */
    private static void drawChoiceButtons(boolean remove) {
        // Both zones are 220 by 41 pixels at x 10, with ids 0 and 1 and tops at y 88 and y 141.
        if (remove) {
            Engine.removeTouchArea(0);
            Engine.removeTouchArea(1);
            return;
        }
        Engine.addTouchArea(10, 88,  220, 41, 0);
        Engine.addTouchArea(10, 141, 220, 41, 1);
    }

    /**
     * Draws the two banners, sliding them towards the centre as offsetY grows.
     *
     * @param active {@code true} to draw the left banner.
     * @param reset  {@code true} to draw the right banner.
     */
    private static void drawProgressBars(boolean active, boolean reset) {

        // The first 18 pixels of growth leave the banners in place. After that, both move left by
        // offsetY - 18.
        int offset = offsetY - 0x12;
        if (offset < 0) {
            offset = 0;
        }

        // Grow the slide offset once dateDigits[14] + dateDigits[15] reaches dateDigits[13].
        if (Engine.dateDigits[14] + Engine.dateDigits[15] == Engine.dateDigits[13] && offsetY < 240) {
            // Integer growth: from 0 to 1, and from 10 to 10 + ((200/100)*20)/18 + 1 = 13. Growth
            // starts only when [14] + [15] equals [13].
            offsetY = offsetY + (offsetY * 20 / 100 * 20 / 18) + 1;
        }

        if (active) {
            Engine.drawBanner(0x3C - offset, 0xD8, Engine.dateDigits[14], false);
        }

        if (reset) {
            // The right banner stops at x 120, the centre, and sets gameOver the first time it
            // gets there.
            int sideX = 0xB4 - offset;
            if (sideX < 0x78) {
                sideX = 0x78;
                if (!gameOver) {
                    gameOver = true;
                }
            }
            Engine.drawBanner(sideX, 0xD8, Engine.dateDigits[14] + Engine.dateDigits[15], false);
        }

        // Blinking icon in state 4 before the banners start to slide.
        if (Engine.scheduledScreen == 4 && Engine.dateDigits[10] % 3 == 0 && offsetY == 0) {
            // Shown only in state 4 before any slide, on every third tick of dateDigits[10].
            Engine.group1Sprites[10].setFrame(0);
            Engine.group1Sprites[10].draw(Engine.graphics, 2, 0x78, 0xD8, 0, 0, 0);
        }
    }
}

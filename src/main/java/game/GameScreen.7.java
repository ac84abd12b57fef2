/*
 * Runs one level of a shooting game as a per-frame state machine stored in lastScore, and holds
 * the level's shared state in static fields. The states run in this order: intro messages, a title
 * banner, play, end-of-level scoring, a reward dialog, outro messages, achievement checks, result
 * rows, a prompt, and finally leaving for the menu. Other code talks to it only through numbered
 * events (addEvent, removeEvent, hasEvent) and the flags it reads each frame. When difficulty4 is
 * 2, play also steps a guided sub-machine in hintMode. loadLevelSprites turns the type-5 rows of a
 * collisionMap level into playing SoundPlayer instances.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * All state is static, so only one level can be in progress at a time, and every field keeps its
 * value from one level to the next unless a state resets it.
 */
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
    /**
     * menuIndex, nextAction, nextArg1 and lastKey are written only in state 23, just before
     * setCurrentIndex(4). Together they name where control goes after the level.
     */
    private static int menuIndex;
    private static int nextAction;

    /**
     * Stays -1 until state 23 picks a destination.
     */
    private static int nextArg1        = -1;
    private static int lastKey         = -1;
    /**
     * State 23 compares this with 28, 27 and 8 when bonusFlag is 0, then always sets it to 17.
     */
    private static int chunkCount;

    private static int readPos;
    /**
     * The level number within the world. Level 12 is treated as the last one: it drives the
     * world-end achievements and the maxLevel step.
     */
    private static int levelIndex;
    private static int worldIndex;

    private static SoundPlayer cursorSprite=null;

    public static boolean[] unlockedFlags;

    private static byte[] buffer;

    private static boolean paused3 = false;



    /**
     * Set true every time a message, notice or dialog is shown, both by the intro and outro steps
     * and by the achievement and prompt states.
     */
    public static boolean achievementDone;

    /**
     * Read and cleared by state 2, where it skips the intro, and by state 22, where it leaves the
     * prompt.
     */
    private static boolean advanceRequested;
    private static int bonusTimer;
    private static int dialogTextId;
    private static String titleText;
    /**
     * The value 3 makes state 2 skip the remaining intro messages. The value 1 makes state 22
     * leave as if the level were abandoned.
     */
    private static int dialogParam;
    private static int cooldown;
    private static int dialogX;
    private static SoundPlayer backButton;
    private static int fontIndex=3;
    private static int messageTimer;
    private static int bonusMultiplier;
    private static Graphics graphics;
    private static byte[] levelData3;
    public static int shotsFired;
    public static int frameCount;
    public static int gameMode;
    public static int difficulty2;
    /**
     * Time limits in the same milliseconds as bonusTimer2. Finishing under tier2Time earns tier 2,
     * and finishing under tier1Time earns tier 1.
     */
    private static int tier2Time;
    /**
     * Energy for the best tier. Half of it is paid for tier 1 or for raising tier 1 to tier 2.
     */
    private static int bonusBase;
    private static int tier1Time;
    private static int bonusTier;
    /**
     * The tier already recorded in levelFlags for this level, read in state 10. The values -1 and
     * -2 count as no tier yet in state 23.
     */
    private static int bonusLimit;
    private static int achievementIndex;

    /**
     * introLength entries of the fixed six-slot arrays are used. A zero introDuration entry stops
     * the intro skip loop.
     */
    private static int introLength;
    private static int[] introDelay=new int[6];
    private static int[] introDuration=new int[6];
    /**
     * Outro message offsets. birdTypes is used after a win and bonusRowsB after a loss.
     */
    private static short[] birdTypes=new short[6];
    private static byte[] ammoCounts=new byte[6];
    private static int outroLength;
    private static short[] bonusRowsB=new short[6];
    private static short[] bonusRowsC=new short[6];
    private static byte[] ammoSlots=new byte[6];

    public static boolean demoMode;

    /**
     * Set true by event 50 and false by events 51 and 72 in state 9. From then on it picks the
     * success branch of every later state.
     */
    public static boolean soundOn=false;

    /**
     * The value 2 turns on the guided mode, which skips the banner and runs hintMode. Hint step 4
     * sets it back to 1.
     */
    public static int difficulty4=1;
    private static int animPhase;
    private static int cursorX3;
    private static int cursorY;
    private static int shotTimer;
    public static int comboCount2;
    private static int balloonHits;
    public static int ammo;
    public static int bombCount2;
    public static int ammoCount;
    private static int birdHits;
    /**
     * elapsedTicks counts play frames. bonusTimer2 adds up frameTime during play and is the level
     * time used for tiers, best times and achievements 7 and 8.
     */
    private static int elapsedTicks;
    private static int bonusTimer2;
    /**
     * idleTicks1 is the time since the last event 9 and doubleTimer the time since the last event
     * 10. Each resets to 0 when its event is consumed.
     */
    private static int idleTicks1;
    private static int doubleTimer;
    public static int bowCount;
    private static int lastScore;
    private static int animTicks;
    private static int bonusCursor;
    private static int loadStep;
    private static int clearCount;
    /**
     * Set by event 72, which ends the level early. State 0 then routes through state 1, state 10
     * skips scoring, and state 23 returns to the menu without adding to the totals.
     */
    private static boolean bonusActive=false;
    private static boolean bonusActive2 = false;

    /**
     * A millisecond timer reused by states 10 to 21. It counts down 2000 in state 11, counts up to
     * 4050 in state 16 and counts down 200 in state 21.
     */
    private static int bannerY;
    /**
     * Counts up the 1500 ms the banner stays still in states 5 and 6.
     */
    private static int boardY;
    /**
     * Created in state 3. Released and nulled in state 7, or at once when event 72 arrives before
     * play.
     */
    private static Sprite banner;

    /**
     * Per-level rows indexed [level][row][column]. loadLevelSprites reads column 0 as the row
     * type, 1 and 2 as the position, 4 as the animation offset, 5 as the sequence, 8 as the slot,
     * and writes column 9.
     */
    private static short[][][] collisionMap=null;



    /**
     * Slots filled by loadLevelSprites at the index held in column 8 of a collisionMap row.
     */
    private static SoundPlayer[] levelSprites=null;

    private static int levelIndex2;



    /**
     * Compared with worldIndex in state 23. It goes up by one when level 12 of that same world is
     * won and the world is below 7.
     */
    private static int maxLevel;




    private static int lastLevel;


    private static boolean dirty4=false;

    /**
     * When zero, state 23 routes by chunkCount and records nothing. When nonzero, state 2 may
     * treat the level as a cut scene, and a win is recorded.
     */
    private static int bonusFlag;


    /**
     * Twenty-five achievement flags. A value of 0 means locked and 1 means earned in state 19.
     */
    public static int[] unlockFlags;






    /**
     * Indexed by difficulty2. An entry is set to 1 the first time that index is cleared with a
     * win. Achievement 9 needs every entry below FrameInfo.frameLastIndex set.
     */
    private static int[] bubbleCleared;








    /**
     * Best tier per [world][level + 1]. State 10 reads and raises it for worldIndex, and state 2
     * reads it for levelIndex2.
     */
    private static int[][] levelFlags;

    /**
     * These totals grow in state 23 on every level that ends without bonusActive.
     */
    private static int totalBubblesBurst;

    private static int totalTime;

    private static int totalAnimPhase;

    private static int totalShotTimer;

    private static int totalBirdHits;

    /**
     * Best (smallest) level times, kept apart by whether difficulty3 is -1. A value of -1 means no
     * time recorded yet.
     */
    private static int bestScore2;

    private static int bestScoreBonus;
    /**
     * Largest bonusTimer2 and heightCount, updated only when gameMode is 2.
     */
    private static int bestTotal;
    private static int bestHeight;
    private static boolean dialogOpen;
    private static SoundPlayer cursorSprite3=null;
    private static SoundPlayer buttonSprite=null;
    private static SoundPlayer arrowSprite=null;
    private static boolean fieldDone;
    /**
     * Set to 11 when the screen is tapped during state 16.
     */
    private static int cursorId =257;
    private static boolean editing=false;

    private static boolean dirty2=false;
    /**
     * The value -1 means plain column updates at the end of the level. Values 2 and 5 use
     * setState(1002) and 3 uses changeState(1002) on a loss. It also picks which best time state
     * 23 updates.
     */
    private static int difficulty3;
    private static int remainingTime;
    private static int gunFrame;
    private static int aimState;
    private static Sprite hubSprite;
    private static Sprite loadedBubbleSprite;
    private static Sprite nextBubbleSprite;
    public static int bestScore;
    public static int hintMode;

    /**
     * The current guided step. columnIndex << 1 indexes segStarts and segEnds, and (rowIndex,
     * columnIndex) is matched against edgeTable.
     */
    private static int rowIndex;
    public static int columnIndex;


    /**
     * Decremented every frame in hint step 2. The step acts only once it is negative.
     */
    private static int waitTimer;

    /**
     * While true, hint step 1 keeps waiting. It is cleared on every guided frame.
     */
    public static boolean musicEnabled;
    /**
     * Per-step notice text offset (added to 427) and parameter. A negative start means no notice
     * for that step.
     */
    private static int[] segStarts=new int[12];
    private static int[] segEnds=new int[12];
    static boolean[] bubbleActive = new boolean[6];
    /**
     * The closing notice shown when guided mode ends. A negative nextRowA shows nothing.
     */
    private static int nextRowA;
    private static int nextRowB;
    /**
     * Rows of {row, column, angle, angle}. The first row matching the current step gives aimAngle3
     * and aimAngleB.
     */
    private static int[][] edgeTable;
    private static int halfSegments;
    private static boolean segmentStarted;
    private static int aimAngle3;
    private static int aimAngleB;
    private static int heightCount;
    /**
     * Bit flags: 0x200 is cleared by event 9 and 0x800 by event 10.
     */
    private static int pulseTimer;


    private static Sprite dangerSprite;
    private static Sprite bossImage;
    private static Sprite ammoImage;
    private static Sprite activeEntry;
    /**
     * State 13 waits while activeEntry exists and these two differ.
     */
    private static int cellB;
    private static int cellC;


    /**
     * When false, state 2 skips the rest of the intro.
     */
    private static boolean isAiming=true;

    public static Animation[] sprites2;

    private static String labelText;
    private static String bottomText;
    private static int flashTimer;
    /**
     * Milliseconds spent in state 20, and reset when state 21 starts.
     */
    private static long animTime;


    private static boolean needsRedraw;
    private static boolean closing=false;

    // Per-frame state machine: level intro, play, result screens and leaving the level.
    private static void updateState() {
        int a;
        int b;
        int k;
        // Event 72 can end any state before play. Because the switch reads lastScore after this
        // jump, case 9 runs in this same call and can route straight to state 10.
        if (lastScore < 9 && hasEvent(72)) {
            lastScore = 9;
            addEvent(41);
            addEvent(39);
            Sprite.release(banner);
            banner = null;
        }
        switch (lastScore) {
            case 0:
                // States 0 and 1 each last one frame. An early exit from the last attempt adds the
                // extra frame in state 1 before the intro starts.
                bonusActive2 = false;
                if (bonusActive) {
                    lastScore = 1;
                } else {
                    lastScore = 2;
                }

                bonusActive = false;
                return;
            case 1:

                lastScore = 2;
                return;
            case 2:

                boolean cutScene = false;

                // The level counts as a cut scene when its levelFlags entry is 0 or more. In that
                // case the intro messages are skipped without waiting for input.
                if (bonusFlag != 0) {
                    if (levelFlags[levelIndex2][levelIndex + 1] > -1) {
                        cutScene = true;
                    } else {
                        cutScene = false;
                    }
                }

                if (advanceRequested || !isAiming || cutScene) {
                    advanceRequested = false;

                    if (dialogParam == 3 || !isAiming || cutScene) {
                        // The loop skips forward while entries have a nonzero duration. For
                        // example, with introLength 5 and durations {1500, 900, 0, ...}, animTicks
                        // goes 0 to 2 and stops at the zero entry.
                        for (; animTicks < introLength - 1 && introDuration[animTicks] != 0; animTicks++) {
                        }
                    }
                }

                // One intro message is shown per call, with text id 482 plus its offset. The next
                // call shows the next one, until animTicks reaches introLength - 1.
                if (animTicks < introLength - 1) {

                    showItemInfo(482 + introDelay[animTicks], 3, introDuration[animTicks] - 1, true);
                    achievementDone = true;
                    animTicks++;

                    return;
                }

                Sprite.setVisible(hubSprite, true);

                // In normal mode the banner states run first. Guided mode goes straight to play
                // and posts the same events 41 and 39 as the other paths into state 9.
                if (difficulty4 != 2) {
                    lastScore = 3;
                    return;
                }


                lastScore = 9;
                setPosition(-2, -1, false);
                addEvent(41);
                addEvent(39);


                return;
            case 3:

                setPosition(-2, -1, false);
                addEvent(38);

                lastScore = 4;



                // Centred banner. Event 71 is its done signal, which state 4 waits for.
                banner = Sprite.create(
                        sprites2[33],
                        0,
                        BaseCanvas.screenWidth() >> 1,
                        BaseCanvas.screenHeight() >> 1,
                        1,
                        1100,
                        30,
                        3,
                        71
                );

                return;
            case 4:

                // Event 71 means the banner has arrived. It is then held still while boardY counts
                // 1500 ms.
                if (removeEvent(71)) {
                    if (worldIndex < 11) {
                        lastScore = 5;
                    } else {
                        lastScore = 6;
                    }

                    boardY = 0;
                }
                return;
            case 5:

                boardY += BaseCanvas.frameTime;

                if (boardY > 1500) {
                    lastScore = 7;
                    // After the hold the banner moves off, and 71 is reused to signal that it has
                    // left, for state 7.
                    Sprite.setMotion(banner, 2, 30, -1, -1);
                    Sprite.setDoneEvent(banner, 71);
                }
                return;
            case 6:

                boardY += BaseCanvas.frameTime;

                if (boardY > 1500) {
                    lastScore = 7;
                    Sprite.setMotion(banner, 2, 30, -1, -1);
                    Sprite.setDoneEvent(banner, 71);
                }
                return;
            case 7:

                // Once the banner has left, this enters play exactly like the event-72 path above.
                if (removeEvent(71)) {
                    lastScore = 9;
                    addEvent(41);
                    addEvent(39);
                    Sprite.release(banner);
                    banner = null;
                }
                return;
            case 9:

                elapsedTicks++;
                bonusTimer2 += BaseCanvas.frameTime;

                // Events 9 and 10 are consumed here every frame. Their timers measure the time
                // since each last fired.
                if (removeEvent(9)) {
                    idleTicks1 = 0;
                    pulseTimer &= ~0x200;
                } else {
                    idleTicks1 += BaseCanvas.frameTime;
                }

                if (!removeEvent(10)) {
                    doubleTimer += BaseCanvas.frameTime;
                } else {
                    doubleTimer = 0;
                    pulseTimer &= ~0x800;
                }

                if (difficulty4 == 2) {
                    segmentStarted = false;

                    switch (hintMode) {
                        case 0:
                            // Each step uses the even slot. For example, columnIndex 2 reads slot
                            // 4.
                            int a4 = segStarts[columnIndex << 1];
                            int b4 = segEnds[columnIndex << 1];

                            if (a4 >= 0) {
                                showNotice(a4 + 427, 3, b4);
                                achievementDone = true;
                            }

                            idleTicks1 = 0;
                            waitTimer = 0;
                            Bubble.popping = false;
                            Bubble.landed = false;
                            hintMode = 1;
                            break;
                        case 1:
                            boolean doReinit = false;
                            boolean doIncrement = false;

                            // Step 1 waits while the shot is in flight or animating, bubbles are
                            // popping, or musicEnabled is set. During flight the edgeTable lookup
                            // is repeated each frame, because segmentStarted was reset above.
                            if (!Bubble.landed || Bubble.isAnimating() || Bubble.popping || musicEnabled) {
                                if (!Bubble.landed) {
                                    int a3 = rowIndex;
                                    int b3 = columnIndex;
                                    int j = a3;
                                    int i = 0;

                                    while (i < edgeTable.length && !segmentStarted) {
                                        if (edgeTable[i][0] == j && edgeTable[i][1] == b3) {
                                            segmentStarted = true;
                                            aimAngle3 = edgeTable[i][2];
                                            aimAngleB = edgeTable[i][3];
                                        }

                                        i++;
                                    }
                                }
                            } else if (!bubbleActive[columnIndex]) {
                                doReinit = true;
                            } else {
                                doIncrement = true;
                            }

                            if (doIncrement) {
                                columnIndex++;
                                shotsFired++;
                                hintMode = 2;
                            } else if (doReinit) {
                                startSegment();
                            }
                            break;
                        case 2:

                            // This reduces to waitTimer < 0. Case 0 set the timer to 0, so the
                            // first frame here only drops it to -1 and the choice is made on the
                            // following frame.
                            if ((waitTimer != 0 || shotsFired < frameCount) && waitTimer < 0) {
                                // Three outcomes. If all shots are done and the steps are past
                                // halfSegments, the closing notice shows and step 4 follows. If
                                // shots are done but steps remain, the shot count goes back one
                                // and step 0 shows the next notice. Otherwise the bubbles reset
                                // and step 3 reloads the level.
                                if (shotsFired >= frameCount && columnIndex >= halfSegments) {
                                    int a2 = nextRowA;

                                    if (a2 >= 0) {
                                        showNotice(a2 + 427, 3, nextRowB);
                                        achievementDone = true;
                                    }
                                    hintMode = 4;
                                } else if (shotsFired >= frameCount) {
                                    shotsFired--;
                                    hintMode = 0;
                                    bestScore = 0;
                                } else {
                                    Bubble.resetAll();
                                    hintMode = 3;
                                }
                            }

                            waitTimer--;
                            break;
                        case 3:
                            // Reloads the level and reloads the gun, choosing the next bubble
                            // before loading it, then starts again from step 0.
                            reloadCurrentLevel();
                            gunFrame = 0;
                            bestScore = 0;
                            cursorX3 = cursorY;
                            aimState = pickNextBubble();
                            loadNextBubble();
                            hintMode = 0;
                            break;
                        case 4:

                            // Ending guided mode here lets play go on normally.
                            difficulty4 = 1;
                    }

                    musicEnabled = false;
                }

                // At most one ending event is consumed per frame, in the order 51 (loss, counted
                // in clearCount), 50 (win), then 72 (early exit).
                if (removeEvent(51)) {
                    sendSlotEvent(3, 1);
                    soundOn = false;
                    lastScore = 10;
                    clearCount++;
                } else if (removeEvent(50)) {
                    sendSlotEvent(2, 1);
                    lastScore = 10;
                    soundOn = true;
                } else if (removeEvent(72)) {
                    soundOn = false;
                    lastScore = 10;
                    bonusActive = true;

                    if (difficulty4 == 2) {
                        bonusActive2 = true;
                    }
                }

                // Only an early exit redraws here. The other endings draw in later states.
                if (!bonusActive) {
                    return;
                }

                renderScreen(true, false, 0);
                return;
            case 10:
                // State 10 lasts one frame and settles scoring.
                setPosition(-1, -1, false);
                Sprite.setVisible(hubSprite, false);

                bonusCursor = 0;
                demoMode = true;

                // Wins and difficulty3 of -1 only update the columns. On a loss, states 2 and 5
                // call setState and state 3 calls changeState followed by the column update.
                if (difficulty3 == -1) {
                    updateAllColumns(false);
                } else if (soundOn) {
                    updateAllColumns(false);
                } else {
                    switch (difficulty3) {
                        case 2:
                        case 5:
                            setState(1002);
                            break;
                        case 3:
                            changeState(1002);
                            break;
                    }

                    if (difficulty3 == 3) {
                        updateAllColumns(false);
                    }
                }

                addEvent(40);

                // Each remaining bubble sprite is replaced by an effect spawned 38 pixels higher.
                if (loadedBubbleSprite != null) {
                    a = Sprite.getPosition(loadedBubbleSprite);
                    b = Sprite.getPosition(loadedBubbleSprite);
                    Sprite.destroy(loadedBubbleSprite);
                    Sprite.spawn(sprites2[35], 0, a, b - 38, 2, 0, 10, 1);
                }

                if (nextBubbleSprite != null) {
                    a = Sprite.getPosition(nextBubbleSprite);
                    b = Sprite.getPosition(nextBubbleSprite);
                    Sprite.destroy(nextBubbleSprite);
                    Sprite.spawn(sprites2[35], 0, a, b - 38, 2, 0, 10, 1);
                }

                gunFrame = 6;
                bonusTier = 0;
                bonusLimit = levelFlags[worldIndex][levelIndex + 1];

                // An early exit skips the animations and scoring and goes straight to state 23.
                if (bonusActive) {
                    lastScore = 23;
                } else {
                    boolean skipBonus;

                    if (soundOn) {
                        skipBonus = true;
                    } else {
                        skipBonus = false;
                    }

                    Sprite.setAnimation(bossImage, skipBonus ? 20 : 16, 20);
                    k = BaseCanvas.randomInt(5, 7);
                    Sprite.setAnimation(dangerSprite, skipBonus ? 8 : k, 20);

                    if (skipBonus) {
                        Sprite.setAnimation(ammoImage, 2, 20);
                    }

                    if (soundOn) {
                        // A first clear marks bubbleCleared. A repeat clear sets difficulty2 to
                        // -1, so state 12 skips the reward dialog.
                        if (!hasBubbleCleared(difficulty2)) {
                            int idx;

                            if ((idx = difficulty2) >= 0) {
                                bubbleCleared[idx] = 1;
                            }
                        } else {
                            difficulty2 = -1;
                        }

                        // For example, with tier2Time 60000, tier1Time 90000 and a time of 75000,
                        // bonusTier is 1. Times of 90000 or more leave it at 0.
                        if (bonusTimer2 < tier2Time) {
                            bonusTier = 2;
                        } else if (bonusTimer2 < tier1Time) {
                            bonusTier = 1;
                        }

                        // Only the rise over the recorded tier is paid. Tier 1 then tier 2 pays
                        // half and then the other half, so replays never add up to more than
                        // bonusBase.
                        if (bonusTier == 2 && bonusLimit != 2) {
                            if (bonusLimit != 1) {
                                addEnergy(bonusBase, true);
                            } else {
                                addEnergy(bonusBase >> 1, true);
                            }
                        } else if (bonusTier == 1 && bonusLimit != 2 && bonusLimit != 1) {
                            addEnergy(bonusBase >> 1, true);
                        }

                        // Only improvements are stored, so a slower replay keeps the better tier.
                        if (bonusTier > bonusLimit) {
                            levelFlags[worldIndex][levelIndex + 1] = bonusTier;
                        }
                    }

                    lastScore = 11;
                    // State 11 waits 2000 ms before going on.
                    bannerY = 2000;
                }

                achievementIndex = -1;
                return;
            case 11:

                bannerY -= BaseCanvas.frameTime;

                if (bannerY >= 0) {
                    return;
                }

                // Enemies stop and input is cleared before GameHost.shutdown, so no key held in
                // play reaches the result screens.
                stopAllEnemies();
                lastScore = 12;
                SoundPlayer.updateAll();
                BaseCanvas.clearKeys();
                GameHost.shutdown();
                return;
            case 12:
                // The reward dialog appears only after a win with a newly cleared difficulty2.
                // Every other path starts the result timer in state 16.
                if (soundOn && difficulty2 >= 0) {
                    lastScore = 13;
                    setCells(BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() >> 1, true);
                    return;
                }

                bannerY = 0;
                lastScore = 16;
                return;
            case 13:

                // Waits while activeEntry exists and cellB and cellC still differ.
                if ((activeEntry == null || cellB == cellC ? 0 : 1) != 0) {
                    break;
                }

                lastScore = 14;
                return;
            case 14:
                // Builds the reward dialog. Title 217 and body 691 + difficulty2 are wrapped to 20
                // pixels under the screen width, and cooldown is the height of both blocks added
                // together.
                requestSlot(19);
                dialogX = 160;
                fontIndex = 3;
                bonusTimer = 5;

                backButton.setSequence(sprites2[30]);
                backButton.play(difficulty2, -1);
                dialogTextId = 217;

                titleText = BaseCanvas.getText(217);
                labelText = sprites2[fontIndex].wrapText(titleText, Positions.SCREEN_WIDTH - 20);
                bottomText = sprites2[fontIndex].wrapText(BaseCanvas.getText(691 + difficulty2), Positions.SCREEN_WIDTH - 20);
                sprites2[fontIndex].layout(labelText);
                cooldown = Animation.getLastHeight();
                sprites2[fontIndex].layout(bottomText);
                cooldown += Animation.getLastHeight();

                needsRedraw = true;
                achievementDone = true;
                lastScore = 15;
                clearCountRelease();
                return;
            case 15:
                bannerY = 0;
                lastScore = 16;
                return;
            case 16:

                // This fires once, on the frame that crosses 2350 ms. For example, at 2340 with a
                // frameTime of 33 it fires, and the next frame starts at 2373 and fails the first
                // test.
                if (soundOn && bannerY < 2350 && bannerY + BaseCanvas.frameTime >= 2350) {
                    Sprite.spawnEffect(2, 0, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() >> 1, 100, 7);
                    Sprite.spawnEffect(3, 0, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() >> 1, 100, 7);
                    Sprite.spawnEffect(4, 0, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight() >> 1, 100, 7);
                }

                // After 4050 ms, gameMode 2 records its bests and goes to the result rows. Other
                // modes go on to the outro messages.
                if (bannerY > 4050) {
                    if (gameMode == 2) {
                        renderScreen(true, true, -872415232);

                        if (bonusTimer2 > bestTotal) {
                            bestTotal = bonusTimer2;
                        }

                        if (heightCount > bestHeight) {
                            bestHeight = heightCount;
                        }

                        buildResultRows(2);
                        lastScore = 21;
                        animTime = 0L;
                        bannerY = 0;
                    } else {
                        lastScore = 17;
                    }

                    Sprite.clearGroup(7);
                }

                if (isTapOnScreen()) {
                    cursorId = 11;
                }

                // These keys set the timer to 4050, so the += below pushes it past 4050 and the
                // next frame finishes, as long as frameTime is positive.
                if ((k = firstReleasedKey()) == 18 || k == 5 || k == 11) {
                    bannerY = 4050;
                }

                bannerY += BaseCanvas.frameTime;
                return;
            case 17:

                // One outro message per call, up to outroLength. The table used depends on win or
                // loss.
                if (soundOn && bonusCursor < outroLength) {
                    showItemInfo(482 + birdTypes[bonusCursor], 3, bonusRowsC[animTicks] - 1, true);
                    achievementDone = true;
                    bonusCursor++;
                    return;
                } else if (!soundOn && bonusCursor < outroLength) {
                    showItemInfo(482 + bonusRowsB[bonusCursor], 3, bonusRowsC[animTicks] - 1, true);
                    achievementDone = true;
                    bonusCursor++;
                    return;
                }

                // A win goes on to the achievement checks. A loss goes to the prompt in state 22.
                setPosition(-1, -1, false);
                if (soundOn) {
                    lastScore = 19;
                } else {
                    lastScore = 22;
                    advanceRequested = false;
                }

                renderScreen(true, false, 0);

                return;
            case 18:

                return;
            case 19:
                // Each pass resumes after the achievement shown last, so several can unlock in
                // turn with one message each. The state stays 19 until a pass finds none.
                int prevAchievement = achievementIndex;

                if (achievementIndex == -1) {
                    new StringBuffer().append("m_gunShotCount: ").append(remainingTime).toString();
                    new StringBuffer().append("m_nBalloonHits: ").append(balloonHits).toString();
                    new StringBuffer().append("m_nTotalBubblesBurst: ").append(bowCount).toString();
                    new StringBuffer().append("m_nCombos: ").append(comboCount2).toString();
                    new StringBuffer().append("m_nBigCombos: ").append(ammo).toString();
                    new StringBuffer().append("m_nBombExplosions: ").append(bombCount2).toString();
                    new StringBuffer().append("m_nReboundShots: ").append(ammoCount).toString();
                    new StringBuffer().append("m_nShotBirds: ").append(birdHits).toString();
                }

                boolean result = false;
                int newAchievement = -1;

                // When isActive() is false, no achievement is found and the state moves on.
                if (isActive()) {

                    // Find the next locked achievement whose condition is now met.
                    for (int i = prevAchievement + 1; !result && i < 25; i++) {
                        // Indices 2, 3, 5 and 14 have no case, so result stays false for them and
                        // they never unlock here.
                        if (unlockFlags[i] == 0) {
                            switch (i) {
                                case 0:
                                    result = comboCount2 >= remainingTime;
                                    break;
                                case 1:
                                    result = balloonHits > 0 && balloonHits == shotTimer;
                                    break;
                                case 4:
                                    result = bowCount == 0 && balloonHits == 0 && bombCount2 >= remainingTime;
                                    break;
                                case 6:
                                    result = ammoCount == remainingTime;
                                    break;
                                case 7:
                                    result = levelIndex == 12 && bonusTimer2 <= 30000;
                                    break;
                                case 8:
                                    result = bonusTimer2 >= 180000;
                                    break;
                                case 9:
                                    result = true;

                                    // Needs every bubbleCleared entry below
                                    // FrameInfo.frameLastIndex to be set.
                                    for (int i2 = 0; i2 < FrameInfo.frameLastIndex; i2++) {
                                        if (bubbleCleared[i2] == 0) {
                                            result = false;
                                            break;
                                        }
                                    }
                                    break;
                                case 10:
                                    result = checkThreshold(0, true);
                                    break;
                                case 11:
                                    result = checkThreshold(2, false);
                                    break;
                                case 12:
                                    result = checkThreshold(1, false);
                                    break;
                                case 13:
                                    result = checkThreshold(0, false);
                                    break;
                                case 15:
                                    result = remainingTime <= 3;
                                    break;
                                case 16:
                                    result = worldIndex == 0 && levelIndex == 12;
                                    break;
                                case 17:
                                    result = worldIndex == 1 && levelIndex == 12;
                                    break;
                                case 18:
                                    result = worldIndex == 2 && levelIndex == 12;
                                    break;
                                case 19:
                                    result = worldIndex == 3 && levelIndex == 12;
                                    break;
                                case 20:
                                    result = worldIndex == 4 && levelIndex == 12;
                                    break;
                                case 21:
                                    result = worldIndex == 5 && levelIndex == 12;
                                    break;
                                case 22:
                                    result = worldIndex == 6 && levelIndex == 12;
                                    break;
                                case 23:
                                    result = worldIndex == 7 && levelIndex == 12;
                                    break;
                                case 24:
                                    result = true;

                                    // Needs all 24 other flags. Its own flag is ignored, since it
                                    // is still 0 at this point.
                                    for (int i2 = 0; i2 < 25; i2++) {
                                        if (unlockFlags[i2] == 0 && i2 != 24) {
                                            result = false;
                                            break;
                                        }
                                    }
                                    break;
                            }

                            if (result) {
                                newAchievement = i;
                            }
                        }
                    }
                }


                // The loop stops at the first match, so one achievement at most is granted per
                // call.
                achievementIndex = newAchievement;

                if (achievementIndex != -1) {
                    unlockFlags[achievementIndex] = 1;
                    showWarning(achievementIndex);
                    achievementDone = true;
                } else {
                    // With nothing new to unlock, this shows either the dialog for text 689 or the
                    // 1000 ms wait in state 20, depending on containsTile.
                    if (containsTile(prevAchievement)) {
                        bonusTimer = 7;
                        titleText = BaseCanvas.getText(689);
                        messageTimer = 4000;
                        bonusMultiplier = 5;
                        needsRedraw = true;

                        requestSlot(15);

                        achievementDone = true;
                    } else {
                        flashTimer = 1;
                        animTime = 0L;
                        loadStep = 0;
                        bannerY = 200;
                        lastScore = 20;
                    }
                }

                return;
            case 20:

                // Waits 1000 ms before building the result rows.
                animTime += (long) BaseCanvas.frameTime;

                if (animTime > 1000L) {
                    renderScreen(true, true, -872415232);
                    buildResultRows(gameMode);
                    lastScore = 21;
                    animTime = 0L;
                    bannerY = 0;
                }
                return;
            case 21:

                // Steps every 200 ms. Step 0 repeats until update() returns true. Step 1 then
                // clears the rows and goes to state 22 for gameMode 2, or to 23 otherwise.
                closing = false;
                bannerY -= BaseCanvas.frameTime;
                updateTransition(true);

                if (bannerY < 0) {
                    if (loadStep == 0) {
                        if (update()) {
                            loadStep = 1;
                            flashTimer = -1;
                            bannerY = 200;
                            break;
                        }
                    } else if (loadStep == 1) {
                        loadStep = 0;
                        clearRows();

                        if (gameMode == 2) {
                            lastScore = 22;
                            advanceRequested = false;
                            break;
                        }

                        lastScore = 23;
                        break;
                    }
                }
                break;
            case 22:
                // The prompt is shown again every frame until advanceRequested arrives.
                if (advanceRequested) {
                    advanceRequested = false;

                    if (dialogParam == 1) {
                        bonusActive = true;
                        closing = false;
                    }

                    lastScore = 23;
                    return;
                }

                showPrompt(216, 1, false);
                flashTimer = 1;
                achievementDone = true;
                return;
            case 23:
                // After an early exit the menu is entered with argument 3 and key 17, and the
                // totals are not changed.
                if (bonusActive) {
                    menuIndex = 15;
                    nextAction = 4;
                    nextArg1 = 3;
                    lastKey = 17;
                    setCurrentIndex(4);
                    return;
                }

                // Adds this attempt's counters to the running totals.
                totalShotTimer += shotTimer;
                totalAnimPhase += animPhase;
                totalTime += bonusTimer2;
                totalBubblesBurst += bowCount;
                totalBirdHits += birdHits;

                if (bonusFlag == 0) {
                    if (chunkCount == 28) {
                        menuIndex = 15;
                        nextAction = 4;
                        nextArg1 = 8;
                        lastKey = 28;
                    } else if (chunkCount == 27) {
                        menuIndex = 15;
                        nextAction = 4;
                        nextArg1 = 1;
                        lastKey = 27;
                    } else if (chunkCount == 8) {
                        menuIndex = 15;
                        nextAction = 8;
                    } else {
                        menuIndex = 15;
                        nextAction = 4;
                        nextArg1 = 1;
                        lastKey = 6;
                    }
                } else {
                    // On a win, assignNeighbours runs when no tier was recorded yet (bonusLimit -1
                    // or -2) and the level is not past the last world's final level.
                    if (soundOn) {
                        int p0 = levelIndex, p1 = worldIndex;
                        new StringBuffer().append("LEVEL COMPLETED ").append(p0).toString();
                        lastLevel = p0;
                        if ((bonusLimit == -1 || bonusLimit == -2) && (lastLevel < 12 || levelIndex2 < 7)) {
                            dirty4 = true;
                            assignNeighbours(p0, p1);
                        }
                        if (p0 >= 12 && p1 < 7 && p1 == maxLevel) maxLevel++;
                    }
                    menuIndex = 15;
                    nextAction = 4;
                    // Winning level 12 of world 7 leads to the alternative destination 11 with key
                    // 31.
                    if (!soundOn || levelIndex != 12 || worldIndex != 7) {
                        nextArg1 = 6;
                        lastKey = 9;
                    } else {
                        nextArg1 = 11;
                        lastKey = 31;
                    }
                    // Keeps the smallest time. A stored -1 is always replaced, so the first finish
                    // sets it.
                    if (difficulty3 != -1) {
                        if (bonusTimer2 < bestScore2 || bestScore2 == -1) bestScore2 = bonusTimer2;
                    } else {
                        if (bonusTimer2 < bestScoreBonus || bestScoreBonus == -1) bestScoreBonus = bonusTimer2;
                    }
                }
                chunkCount = 17;
                setCurrentIndex(4);

        }

    }







    /**
     * For each row of collisionMap[i] whose column 0 is 5, builds a SoundPlayer on sprites2[column
     * 4 + 9] at (column 1, column 2) and stores it in levelSprites at slot column 8. It then plays
     * sequence column 5 with -1 and marks column 9 as 1. Rows of other types are left as they are.
     * Two rows with the same slot leave only the later player there. collisionMap[i] and
     * levelSprites must already exist, and each slot must lie within levelSprites.
     */
    private static void loadLevelSprites(int i) {
        for (int i2 = 0; i2 < collisionMap[i].length; i2++) {
            if (collisionMap[i][i2][0] == 5) {
                levelSprites[collisionMap[i][i2][8]] = new SoundPlayer(sprites2[collisionMap[i][i2][4] + 9], collisionMap[i][i2][1], collisionMap[i][i2][2]);
                levelSprites[collisionMap[i][i2][8]].play(collisionMap[i][i2][5], -1);
                collisionMap[i][i2][9] = 1;
            }
        }
    }
}

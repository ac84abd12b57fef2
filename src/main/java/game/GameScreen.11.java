/*
 * Simulates and draws groups of moving bubbles, enters a level on the world map, tracks which map
 * nodes link to which, and restores saved progress. Each group slot in activeSlots owns a fixed
 * block of 60 rows in bubbleStates. updateBubbles moves, ages and re-emits those rows every frame,
 * and launchGroup draws the live ones. enterLevel places the cursor from levelProgress and may
 * start walkers along the links that collectNeighbours and assignNeighbours read from levelTiles
 * columns 7 to 10. initArrays must run before resetState or loadProgress, because it allocates the
 * progress arrays that both of them fill.
 */
package game;

// GameScreen (partial): bubble group updates and drawing, level entry and
// neighbour bookkeeping, and loading of saved progress. It uses these members
// declared elsewhere in the class:
// distanceSquared(int, int, int, int)
// jitterX(int, int, int)
// jitterY(int, int, int)
// startMoveBackward(boolean)
// setPosition(int, int, boolean)
// startWalker(int, int, int, int, int)
// updateSelector()
// updateSelectorDirection()
// clampCamera()
// updateCamera(boolean)
// moveNode(int, int)
// clearPending()
// getNodeX(int)
// getNodeY(int)
// getStart(int)
// getNodeState(int)
// getNodeField(int, int)
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, Palette, Drawable, Positions {
    private static boolean cannonLoaded;
    private static boolean bonusEnabled = false;
    private static boolean firstFrame = true;
    private static int levelIndex;
    private static SoundPlayer shooterCursor = null;
    private static byte[] buffer;
    private static byte[] levelData2;
    private static boolean paused3 = false;
    private static int worldIndex;
    private static int[] bubbleCounts2 = new int[5];
    private static int[] colorBuffer;
    private static long[] timestamps;
    private static int[] introDelay = new int[6];
    private static short[] birdTypes = new short[6];
    private static byte[] birdLevels = new byte[6];
    private static short[][][] levelTiles = null;
    private static short[][] bubbleSpecs;
    private static short[][] burstSpecs;
    private static SoundPlayer[][] projectileSprites = null;
    /**
     * One row per bubble, 50 groups of 60 rows each. Columns 0 and 1 hold the fixed-point
     * position, 2 and 3 the velocity (for orbiting bubbles, the target radius and the angular
     * speed), 4 the remaining life with -1 meaning free, 5 the sprite variant, 7 the life per
     * animation frame, 8 an angle, 9 a fixed frame and 10 the current orbit radius.
     */
    private static int[][] bubbleStates = new int[3000][11];
    /**
     * One row per group. Columns 0 and 1 hold the centre in pixels, 2 the emission timer, 3 the
     * remaining emission time, 4 the active flag, 5 the index into bubbleSpecs and burstSpecs, 7
     * the random frame range, 8 the speed mode and 9 the size cap.
     */
    private static int[][] activeSlots = new int[50][11];
    /**
     * Reset to zero at the end of updateBubbles, so that launchGroup can count the bubbles it
     * draws in the same frame.
     */
    private static int activeBubbles = 0;
    /**
     * Number of rows per group that the update pass visits, 60 unless the live count forces it
     * lower.
     */
    private static int groupStepLimit = 0;
    private static int levelIndex2;
    private static int[] levelProgress;
    private static int maxLevel;
    private static int lastLevel;
    private static int lastLevelUnlocked;
    private static boolean dirty4 = false;
    private static int bonusFlag;
    public static int[] unlockFlags;
    private static int[] bubbleCleared;
    private static int scoreBase;
    private static int[][] levelFlags;
    private static int cumMisses;
    private static int cumScore;
    private static int chestsOpened;
    private static int cumBalloons;
    private static int cumBirds;
    private static int bestScore2;
    private static int bestScoreBonus;
    private static int bestTotal;
    private static int bestHeight;
    private static int pendingState;
    private static int extraCharsUnlocked;
    private static int itemIndex;
    private static int coinCount;
    private static int levelState;
    private static int cursorX4;
    private static int cursorY2;
    private static int direction;
    private static int pathCount;
    private static int pathIndex;
    /**
     * Holds the walker paths built in enterLevel as (from, to) node pairs, two entries per path.
     */
    private static int[] nextBubbleTypes = new int[8];
    /**
     * Filled by assignNeighbours with the nodes it has just revealed, and -1 in every slot that
     * has no link.
     */
    private static int[] neighbourLinks = new int[4];
    private static int phase = 0;
    private static int pendingLeft;
    private static int bossFlag;
    private static int offsetX;
    private static int offsetY;
    private static int gridCols;
    private static int gridHeight;
    private static int orientation;
    private static SoundPlayer playerSprite = null;
    private static SoundPlayer[] bubbleSprites = null;
    private static boolean dragging;
    private static boolean initialized = false;
    private static int variant = 0;
    private static int lastY = 0;
    private static boolean enabled = true;
    private static boolean blocked = false;
    private static int pendingSelection = -1;
    private static boolean buttonDown = false;
    private static boolean editing = false;
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean cleared = false;
    /**
     * Scratch list of target nodes that enterLevel gathers before it turns them into paths.
     */
    private static int[] measureBuffer = new int[4];
    private static boolean isAiming = true;

    /**
     * Runs in two passes over the active groups. The first pass counts the live bubbles to set
     * groupStepLimit. The second pass counts down the emission time, moves each visited bubble by
     * the motion mode in spec column 10, re-emits dead rows when the emission timer fires, and
     * clears the active flag of a group that has stopped emitting and has no bubbles left.
     */
    private static void updateBubbles() {
        activeBubbles = 0;
        groupStepLimit = 60;
        int activeGroups = 0;
        // Count the live bubbles of all active groups first, so the number of
        // bubbles updated per group can be lowered when there are too many
        for (int i = 0; i < activeSlots.length; i += 1) {
            // The count pass only looks at the first min(60, size cap) rows of a group, and only
            // rows with life above zero count as live.
            if (activeSlots[i][4] == 1) {
                int j = i;
                if (i >= 0 && j < activeSlots.length) {
                    int start = j * 60;
                    int count = 60;
                    if (60 > activeSlots[j][9]) {
                        count = activeSlots[j][9];
                    }
                    int end = start + count;
                    for (int k = start; k < end; k += 1) {
                        if (bubbleStates[k][4] > 0) {
                            activeBubbles += 1;
                        }
                    }
                }
                activeGroups += 1;
            }
        }
        // Each group contributes at most 60 live bubbles, so passing 1000 needs at least 17
        // groups, and the limit then stays below 60. For example, 20 active groups give 1000 / 20
        // = 50 rows updated per group.
        if (activeBubbles > 1000 && activeGroups > 0) {
            groupStepLimit = 1000 / activeGroups;
        }
        activeBubbles = 0;
        for (int i = 0; i < activeSlots.length; i += 1) {
            if (activeSlots[i][4] == 1) {
                int j = i;
                int frameTime = BaseCanvas.frameTime;
                if (j >= 0 && j < activeSlots.length) {
                    short[] shArr = bubbleSpecs[activeSlots[j][5]];
                    int start = j * 60;
                    // Emission time only counts down and is clamped at zero. Once it reaches zero,
                    // the group emits no more bubbles and can be switched off.
                    if (activeSlots[j][3] > 0) {
                        activeSlots[j][3] = activeSlots[j][3] - frameTime;
                        if (activeSlots[j][3] < 0) {
                            activeSlots[j][3] = 0;
                        }
                    }
                    boolean alive = false;
                    int end = start + groupStepLimit;
                    for (int k = start; k < end; k += 1) {
                        int[] iArr = bubbleStates[k];
                        // Rows with life zero are still moved. Only the -1 that resetGroup sets
                        // keeps a row out of the update.
                        if (iArr[4] >= 0) {
                            // Modes 1 and 4 never age their bubbles here, so those bubbles stay
                            // alive until resetGroup frees them.
                            if (!(shArr[10] == 1 || shArr[10] == 4)) {
                                iArr[4] = iArr[4] - frameTime;
                            }
                            iArr[0] = iArr[0] + (iArr[2] * frameTime);
                            iArr[1] = iArr[1] + (iArr[3] * frameTime);
                            // In mode 4 with speed mode 0, the integrated position is replaced by
                            // a point on a circle around the group centre. The angle advances by
                            // column 3 per 1000 units of frame time, and the radius grows by
                            // toFixed(20) per 1000 units until it reaches the target radius in
                            // column 2.
                            if (shArr[10] == 4) {
                                if (activeSlots[j][8] == 0) {
                                    int x = activeSlots[j][0];
                                    int y = activeSlots[j][1];
                                    iArr[8] = iArr[8] + ((iArr[3] * frameTime) / 1000);
                                    iArr[8] = iArr[8] % BaseCanvas.angleSteps;
                                    if (iArr[10] < iArr[2]) {
                                        iArr[10] = iArr[10] + ((BaseCanvas.toFixed(20) * frameTime) / 1000);
                                    }
                                    iArr[0] = BaseCanvas.toFixed(jitterX(x, BaseCanvas.toPixel(iArr[10]), BaseCanvas.normalizeAngle(iArr[8])));
                                    iArr[1] = BaseCanvas.toFixed(jitterY(y, BaseCanvas.toPixel(iArr[10]), BaseCanvas.normalizeAngle(iArr[8])));
                                } else {
                                    int x = BaseCanvas.toPixel(iArr[0]);
                                    int y = BaseCanvas.toPixel(iArr[1]);
                                    int angle2 = (BaseCanvas.angleOf(activeSlots[j][0] - x, activeSlots[j][1] - y) + BaseCanvas.angleOffset) % BaseCanvas.angleSteps;
                                    short speed2 = shArr[4];
                                    iArr[2] = (BaseCanvas.cosOf(angle2) * speed2) / 1000;
                                    iArr[3] = (BaseCanvas.sinOf(angle2) * speed2) / 1000;
                                }
                            } else if (shArr[10] == 1) {
                                int x = BaseCanvas.toPixel(iArr[0]);
                                int y = BaseCanvas.toPixel(iArr[1]);
                                int x2 = activeSlots[j][0] - x;
                                int y2 = activeSlots[j][1] - y;
                                int distance = distanceSquared(x, y, activeSlots[j][0], activeSlots[j][1]);
                                int targetAngle = BaseCanvas.angleOf(x2, y2);
                                int diff = targetAngle - iArr[8];
                                if (distance > 400) {
                                    iArr[8] = 0;
                                } else {
                                    iArr[8] = iArr[8] + BaseCanvas.random(0, (frameTime * 360) / 1000);
                                    iArr[8] = iArr[8] % BaseCanvas.angleSteps;
                                }
                                int speed3 = shArr[4];
                                // Speed mode 1 doubles the chase speed.
                                if (activeSlots[j][8] == 1) {
                                    speed3 = speed3 << 1;
                                }
                                iArr[2] = (BaseCanvas.cosOf(diff) * speed3) / 1000;
                                iArr[3] = (BaseCanvas.sinOf(diff) * speed3) / 1000;
                            } else {
                                iArr[3] = iArr[3] + ((BaseCanvas.toFixed(shArr[2]) * frameTime) / 1000000);
                                if (iArr[2] > 0) {
                                    iArr[2] = iArr[2] - ((BaseCanvas.toFixed(shArr[3]) * frameTime) / 1000000);
                                    if (iArr[2] < 0) {
                                        iArr[2] = 0;
                                    }
                                } else if (iArr[2] < 0) {
                                    iArr[2] = iArr[2] + ((BaseCanvas.toFixed(shArr[3]) * frameTime) / 1000000);
                                    if (iArr[2] > 0) {
                                        iArr[2] = 0;
                                    }
                                }
                            }
                            activeBubbles += 1;
                            alive = true;
                        }
                    }
                    // While emission time remains, the timer adds frame time. Each time it reaches
                    // the interval in spec column 7, the timer restarts and up to spec column 6
                    // dead rows (life zero or below) are re-emitted from the group centre.
                    if (activeSlots[j][3] != 0) {
                        activeSlots[j][2] = activeSlots[j][2] + frameTime;
                        if (activeSlots[j][2] >= shArr[7]) {
                            activeSlots[j][2] = 0;
                            int i7 = j;
                            if (j >= 0 && i7 < activeSlots.length) {
                                short[] shArr3 = bubbleSpecs[activeSlots[i7][5]];
                                short[] shArr4 = burstSpecs[activeSlots[i7][5]];
                                int first = i7 * 60;
                                int i9 = shArr3[6];
                                int count = 60;
                                if (60 > activeSlots[i7][9]) {
                                    count = activeSlots[i7][9];
                                }
                                int i10 = first + count;
                                for (int k = first; k < i10; k += 1) {
                                    int[] iArr2 = bubbleStates[k];
                                    // The sprite variant is rewritten on every visited row,
                                    // including live ones.
                                    iArr2[5] = shArr4[1];
                                    if (iArr2[4] <= 0) {
                                        int i11 = activeSlots[i7][0];
                                        // Spec column 11 adds random spread to the emit x only.
                                        if (shArr3[11] > 0) {
                                            i11 += BaseCanvas.random(0, shArr3[11]);
                                        }
                                        int i12 = activeSlots[i7][1];
                                        // An orbiting bubble gets a start angle from spec column 0
                                        // plus random spread from column 1. Its angular speed is a
                                        // random value between half and all of the spec speed in
                                        // angle units, and its target radius is a random 20 to 30
                                        // pixels in fixed point.
                                        if (shArr3[10] == 4) {
                                            int i6 = shArr3[0];
                                            if (shArr3[1] > 0) {
                                                i6 += BaseCanvas.random(0, shArr3[1]);
                                            }
                                            iArr2[8] = BaseCanvas.toAngle(i6);
                                            int speed = BaseCanvas.toAngle(shArr3[4]);
                                            iArr2[3] = BaseCanvas.random(speed >> 1, speed);
                                            iArr2[2] = BaseCanvas.toFixed(BaseCanvas.random(20, 30));
                                            iArr2[0] = i11;
                                            iArr2[1] = i12;
                                            iArr2[10] = 0;
                                        } else {
                                            // Other bubbles leave the centre along a random angle
                                            // at the spec speed plus up to spec column 5 of random
                                            // extra, split into x and y by cos and sin scaled by
                                            // 1000.
                                            int i5 = shArr3[0];
                                            if (shArr3[1] > 0) {
                                                i5 += BaseCanvas.random(0, shArr3[1]);
                                            }
                                            if (shArr4[5] > 0) {
                                                BaseCanvas.random(0, shArr4[5]);
                                            }
                                            int i6 = BaseCanvas.toAngle(i5);
                                            iArr2[8] = i6;
                                            iArr2[0] = BaseCanvas.toFixed(i11);
                                            iArr2[1] = BaseCanvas.toFixed(i12);
                                            int speed = shArr3[4];
                                            if (shArr3[5] > 0) {
                                                speed += BaseCanvas.random(0, shArr3[5]);
                                            }
                                            iArr2[2] = (BaseCanvas.cosOf(i6) * speed) / 1000;
                                            iArr2[3] = (BaseCanvas.sinOf(i6) * speed) / 1000;
                                        }
                                        // Life comes from burst column 2 plus up to column 3 of
                                        // random extra.
                                        iArr2[4] = shArr4[2];
                                        if (shArr4[3] > 0) {
                                            iArr2[4] = iArr2[4] + BaseCanvas.random(0, shArr4[3]);
                                        }
                                        iArr2[6] = 0;
                                        // Column 7 turns the remaining life into an animation
                                        // frame for launchGroup. For example, a life of 900 with 4
                                        // frames gives 900 / 3 = 300, so life / 300 runs from 3
                                        // down to 0. A single-frame sprite gets life + 1 instead,
                                        // which always yields frame 0 and avoids a division by
                                        // zero.
                                        int frames = projectileSprites[shArr4[0]][iArr2[5]].getFrameCount() - 1;
                                        if (frames > 0) {
                                            iArr2[7] = iArr2[4] / frames;
                                        } else {
                                            iArr2[7] = iArr2[4] + 1;
                                        }
                                        // Mode 3 bubbles keep one random frame from the group's
                                        // range for their whole life.
                                        if (shArr3[10] == 3) {
                                            iArr2[9] = BaseCanvas.random(0, activeSlots[i7][7]);
                                        }
                                        // Spec column 6 caps how many rows one firing may re-emit,
                                        // and the loop stops once that budget is used up.
                                        i9--;
                                        if (i9 <= 0) {
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    } else if (!alive) {
                        activeSlots[j][4] = 0;
                    }
                }
            }
        }
        // Zeroed so that the count launchGroup keeps starts fresh in every frame.
        activeBubbles = 0;
    }

    /**
     * Ends emission and marks all 60 rows free with -1. Because no further rows are emitted, the
     * next updateBubbles finds nothing alive and clears the group's active flag.
     */
    static void resetGroup(int i) {
        if (i >= 0 && i < activeSlots.length) {
            activeSlots[i][3] = 0;
            int i2 = i * 60;
            i = i2 + 60;
            for (i2 = i2; i2 < i; i2 += 1) {
                int[] iArr = bubbleStates[i2];
                if (iArr[4] >= 0) {
                    iArr[4] = -1;
                }
            }
        }
    }

    public static boolean isGroupActive(int i) {
        return activeSlots[i][4] == 1;
    }

    /**
     * Sets group column 10 to -1, a value that nothing in this file reads back.
     */
    public static void markGroupDone(int i) {
        activeSlots[i][10] = -1;
    }

    /**
     * Draws each bubble of group i whose life is above zero, using sequence frame i2, or the
     * bubble's own frame in mode 3, and an animation position of life divided by column 7. Each
     * drawn bubble is added to activeBubbles, and in mode 5 every drawn bubble also plays effect
     * 5.
     */
    public static void launchGroup(int i, int i2) {
        short[] shArr = burstSpecs[activeSlots[i][5]];
        short[] shArr2 = bubbleSpecs[activeSlots[i][5]];
        if (i >= 0 && i < activeSlots.length) {
            int i3 = i * 60;
            // Uses the row limit from the last update, capped by the group's size.
            int i4 = groupStepLimit;
            if (i4 > activeSlots[i][9]) {
                i4 = activeSlots[i][9];
            }
            i4 += i3;
            for (int i5 = i3; i5 < i4; i5 += 1) {
                int[] iArr = bubbleStates[i5];
                if (iArr[4] > 0) {
                    short s = shArr[0];
                    SoundPlayer soundPlayer = projectileSprites[s][iArr[5]];
                    int px = BaseCanvas.toPixel(iArr[0]);
                    int py = BaseCanvas.toPixel(iArr[1]);
                    if (shArr2[10] == 3) {
                        soundPlayer.getSequence().setFrame(iArr[9]);
                    } else {
                        soundPlayer.getSequence().setFrame(i2);
                    }
                    soundPlayer.setOffset(px, py);
                    soundPlayer.seek(iArr[4] / iArr[7]);
                    soundPlayer.paint();
                    activeBubbles += 1;
                    if (shArr2[10] == 5) {
                        BaseCanvas.playEffect(5);
                    }
                }
            }
        }
    }

    private static void setGroupSpeedMode(int i, int i2) {
        activeSlots[i][8] = i2;
    }

    /**
     * Scales the spec base count in column 8 by i2 / i3 to get the size cap. For example, 40 * 3 /
     * 4 = 30. Because of integer division, i3 must not be zero.
     */
    private static void setGroupSize(int i, int i2, int i3) {
        int i4 = bubbleSpecs[activeSlots[i][5]][8] * i2;
        int i5 = i3;
        activeSlots[i][9] = i4 / i5;
    }

    /**
     * Allocates the progress arrays, then fills them with the defaults from resetState. It must
     * run before resetState or loadProgress is called on its own.
     */
    private static void initArrays() {
        levelProgress = new int[12];
        levelFlags = new int[12][14];
        unlockFlags = new int[25];
        bubbleCleared = new int[BaseScreen.levelCount];
        resetState();
    }

    /**
     * Returns all progress to a new-game state. A -2 in levelProgress means a world was never
     * entered. Every node in levelFlags is hidden (-2) except node 0, which is set to 0.
     */
    private static void resetState() {
        int i;
        int i2;
        for (i = 0; i < 12; i++) {
            levelProgress[i] = -2;
        }
        for (i = 0; i < 12; i++) {
            levelFlags[i][0] = 0;
            for (i2 = 1; i2 < 14; i2++) {
                levelFlags[i][i2] = -2;
            }
        }
        maxLevel = 0;
        lastLevel = 0;
        lastLevelUnlocked = 0;
        for (i2 = 0; i2 < 25; i2++) {
            unlockFlags[i2] = 0;
        }
        for (i = 0; i < BaseScreen.levelCount; i++) {
            bubbleCleared[i] = 0;
        }
        scoreBase = 0;
        // A value of -1 means no world is selected, which hasSelectedWorld reports as 0.
        coinCount = -1;
        levelIndex2 = -1;
        coinCount = -1;
        levelIndex2 = -1;
        variant = 0;
        lastY = 0;
        bonusFlag = 0;
        cumMisses = 0;
        cumScore = 0;
        chestsOpened = 0;
        cumBalloons = 0;
        cumBirds = 0;
        bestTotal = 0;
        bestHeight = 0;
        // A value of -1 marks these two records as not yet set.
        bestScore2 = -1;
        bestScoreBonus = -1;
        extraCharsUnlocked = 0;
        pendingState = 1;
    }

    /**
     * A negative index yields false without touching the array. An index at or past levelCount
     * throws.
     */
    public static final boolean isLevelCompleted(int i) {
        return i >= 0 && bubbleCleared[i] == 1;
    }

    /**
     * Reads the progress record in a fixed byte order and then a one-byte options record. If
     * either record is missing, the values from resetState or the field defaults stay as they are.
     * Single-byte fields are signed, so the -2 and -1 markers survive the round trip. lastLevel is
     * not part of the record.
     */
    private static void loadProgress() {
        byte[] readRecord = BaseCanvas.readRecord("BubbleBash2_v102");
        if (readRecord != null) {
            int readInt;
            int i;
            int i2 = 0 + 1;
            levelIndex2 = readRecord[0];
            new StringBuffer().append("m_selectedWorld: ").append(levelIndex2).toString();
            // Bytes 1 to 12 hold the chosen node of each world.
            for (readInt = 0; readInt < 12; readInt++) {
                i = i2 + 1;
                levelProgress[readInt] = readRecord[i2];
                i2 = i;
                new StringBuffer().append("m_selectedLevel[").append(readInt).append("]: ").append(levelProgress[readInt]).toString();
            }
            // With a world byte and 12 node bytes before it, this value sits at offset 13. It is
            // followed by lastLevelUnlocked at 14 and pendingState at 15.
            maxLevel = readRecord[i2];
            i2++;
            new StringBuffer().append("m_lastWorldUnlocked: ").append(maxLevel).toString();
            lastLevelUnlocked = readRecord[i2];
            i2++;
            new StringBuffer().append("m_lastLevelInWorldUnlocked: ").append(lastLevelUnlocked).toString();
            pendingState = readRecord[i2];
            i2++;
            new StringBuffer().append("m_showTentTutorial: ").append(pendingState).toString();
            for (readInt = 0; readInt < 25; readInt++) {
                unlockFlags[readInt] = readRecord[i2];
                i2++;
            }
            // The 12 by 14 node flags take offsets 41 to 208, right after the 25 unlock flags at
            // offsets 16 to 40.
            for (readInt = 0; readInt < 12; readInt++) {
                for (i = 0; i < 14; i++) {
                    levelFlags[readInt][i] = readRecord[i2];
                    i2++;
                }
            }
            // Four-byte values move the offset by 4, which places the cleared-level bytes at
            // offset 213.
            scoreBase = BaseCanvas.readInt(readRecord, i2);
            int i3 = i2 + 4;
            for (i2 = 0; i2 < BaseScreen.levelCount; i2++) {
                bubbleCleared[i2] = readRecord[i3];
                i3++;
            }
            // Eight four-byte totals and records follow in sequence, then four single bytes.
            cumMisses = BaseCanvas.readInt(readRecord, i3);
            i3 += 4;
            new StringBuffer().append("m_storyModeBurstBubbles: ").append(cumMisses).toString();
            cumScore = BaseCanvas.readInt(readRecord, i3);
            i3 += 4;
            new StringBuffer().append("m_totalTimeSpent: ").append(cumScore).toString();
            chestsOpened = BaseCanvas.readInt(readRecord, i3);
            i3 += 4;
            new StringBuffer().append("m_totalFallenBubbles: ").append(chestsOpened).toString();
            cumBalloons = BaseCanvas.readInt(readRecord, i3);
            i3 += 4;
            new StringBuffer().append("m_totalBalloonFree: ").append(cumBalloons).toString();
            cumBirds = BaseCanvas.readInt(readRecord, i3);
            i3 += 4;
            new StringBuffer().append("m_totalShotBirds: ").append(cumBirds).toString();
            bestScore2 = BaseCanvas.readInt(readRecord, i3);
            i3 += 4;
            new StringBuffer().append("m_fastestBossTime: ").append(bestScore2).toString();
            bestScoreBonus = BaseCanvas.readInt(readRecord, i3);
            i3 += 4;
            new StringBuffer().append("m_fastestLevelTime: ").append(bestScoreBonus).toString();
            bestTotal = BaseCanvas.readInt(readRecord, i3);
            i3 += 4;
            new StringBuffer().append("m_highestSurvivalTime: ").append(bestTotal).toString();
            int i4 = i3 + 1;
            bestHeight = readRecord[i3];
            new StringBuffer().append("m_highestSurvivalLevel: ").append(bestHeight).toString();
            i3 = i4 + 1;
            variant = readRecord[i4];
            new StringBuffer().append("m_selectedSet: ").append(variant).toString();
            i4 = i3 + 1;
            lastY = readRecord[i3];
            new StringBuffer().append("m_selectedGender: ").append(lastY).toString();
            extraCharsUnlocked = readRecord[i4];
            new StringBuffer().append("m_extraCharsUnlocked: ").append(extraCharsUnlocked).toString();
        }
        readRecord = BaseCanvas.readRecord("BubbleBash2_o_v102");
        if (readRecord != null) {
            // Any byte other than 1 turns isAiming off. A missing record leaves its initial true.
            isAiming = readRecord[0] == 1;
            new StringBuffer().append("s_gameIsStoryEnabled: ").append(isAiming ? 1 : 0).toString();
        }
    }

    private static int hasSelectedWorld() {
        return levelIndex2 != -1 ? 1 : 0;
    }

    /**
     * Sets up the map for the world in levelIndex, with i rows and i2 columns. On a first visit it
     * reveals node 1 and moves backward. Otherwise it places the cursor on the saved node. If
     * dirty4 is set, it either starts walkers toward newly reachable nodes, advances to the next
     * world, or repositions. Finally it resets the tile markers, the camera, the nodes and the
     * player sprite.
     */
    private static void enterLevel(int i, int i2) {
        clearPending();
        pendingSelection = -1;
        gridCols = i2;
        gridHeight = i;
        // Orientation 0 means the grid is wider than it is tall, and 1 covers the square or tall
        // case.
        if (i2 > i) {
            orientation = 0;
        } else {
            orientation = 1;
        }
        pendingLeft = 2;
        bossFlag = 0;
        levelIndex2 = levelIndex;
        // bossFlag becomes 2 when a later world is already unlocked or node 13 of this world is
        // revealed.
        if (maxLevel > levelIndex2 || levelFlags[levelIndex2][13] > -1) {
            bossFlag = 2;
        }
        initialized = false;
        phase = 0;
        coinCount = levelProgress[levelIndex2];
        // A world never entered (-2) is marked as entered with no node (-1), and its node 1 is
        // revealed if it was still hidden.
        if (levelProgress[levelIndex2] == -2) {
            levelProgress[levelIndex2] = -1;
            if (levelFlags[levelIndex2][1] < -1) {
                levelFlags[levelIndex2][1] = -1;
            }
            direction = -1;
            startMoveBackward(false);
            levelState = 1;
        } else if (levelProgress[levelIndex2] == -1) {
            direction = -1;
            startMoveBackward(false);
            levelState = 1;
        } else {
            // The saved node index drives the cursor position and, for nodes other than 0, the
            // node sprite animation chosen from tile column 11. The animation restarts only if its
            // frame differs.
            cursorX4 = BaseCanvas.toFixed(getNodeX(coinCount));
            cursorY2 = BaseCanvas.toFixed(getNodeY(coinCount));
            if (coinCount != 0) {
                i2 = coinCount;
                i = i2 + getStart(worldIndex);
                int currentFrame = bubbleSprites[i2].getCurrentFrame();
                short s = levelTiles[worldIndex][i][11];
                if (currentFrame != 37 + (s * 7)) {
                    Animation sequence = bubbleSprites[i2].getSequence();
                    bubbleSprites[i2].setSequence(sequence);
                    bubbleSprites[i2].play(37 + (s * 7), 1);
                }
            }
            updateSelector();
            if (dirty4) {
                dirty4 = false;
                // Only while lastLevel is below 12 are paths built. Past that point, worlds below
                // 7 move on to the next world, and the rest reposition.
                if (lastLevel < 12) {
                    dragging = true;
                    levelState = 4;
                    direction = -1;
                    pathIndex = 0;
                    pathCount = 0;
                    int from = coinCount;
                    int found = 0;
                    // Targets come first from the links that assignNeighbours recorded, then from
                    // this node's tile links to higher revealed nodes below 14.
                    for (i = 0; i < 4; i++) {
                        if (neighbourLinks[i] != -1) {
                            measureBuffer[found] = neighbourLinks[i];
                            found++;
                        }
                    }
                    i2 = getStart(worldIndex);
                    for (i = 0; i < 4; i++) {
                        short s2 = levelTiles[worldIndex][i2 + from][i + 7];
                        if (s2 < 14 && s2 >= 0 && s2 > from && levelFlags[levelIndex2][s2] > -1) {
                            measureBuffer[found] = s2;
                            found++;
                        }
                    }
                    // Each path is stored as a (from, to) pair of nodes
                    for (i = 0; i < found; i++) {
                        // The post-increment gives pair slots 0, 2, 4, and so on. For example,
                        // with found = 2 and from = 3, the pairs become (3, a) and (3, b), and
                        // pathCount becomes 2.
                        int offset = pathCount++ << 1;
                        nextBubbleTypes[offset] = from;
                        nextBubbleTypes[offset + 1] = measureBuffer[i];
                    }
                    for (i = 0; i < pathCount; i++) {
                        int offset = i << 1;
                        int fromX = BaseCanvas.toFixed(getNodeX(nextBubbleTypes[offset]));
                        int fromY = BaseCanvas.toFixed(getNodeY(nextBubbleTypes[offset]));
                        int toX = BaseCanvas.toFixed(getNodeX(nextBubbleTypes[offset + 1]));
                        int toY = BaseCanvas.toFixed(getNodeY(nextBubbleTypes[offset + 1]));
                        startWalker(i, BaseCanvas.toPixel(fromX), BaseCanvas.toPixel(fromY), BaseCanvas.toPixel(toX), BaseCanvas.toPixel(toY));
                    }
                    // Counts the links that lead to a higher node. With exactly one way forward,
                    // itemIndex is taken from that node's field.
                    i = getStart(worldIndex);
                    int i5 = 0;
                    for (i2 = 0; i2 < 4; i2++) {
                        if (levelTiles[worldIndex][i + coinCount][i2 + 7] > coinCount) {
                            i5++;
                        }
                    }
                    if (i5 == 1) {
                        direction = -1;
                        int nodeState = getNodeState(coinCount);
                        itemIndex = getNodeField(coinCount, nodeState);
                    }
                } else if (levelIndex2 < 7) {
                    direction = -1;
                    // Moves to the next world, which is marked as never entered so that its first
                    // entry follows the first-visit branch.
                    levelIndex++;
                    bossFlag = 0;
                    startMoveForward(true);
                    levelProgress[levelIndex] = -2;
                } else {
                    setPosition(-2, 0, false);
                }
            } else {
                if (levelState == 1) {
                    updateSelectorDirection();
                } else {
                    setPosition(-2, 0, false);
                }
                // Standing on node 13 while moving forward in state 1 plays the other node
                // animation, sets bossFlag and starts moving backward.
                if (direction == 1 && levelProgress[levelIndex2] == 13 && levelState == 1) {
                    i2 = coinCount;
                    i = i2 + getStart(worldIndex);
                    int currentFrame2 = bubbleSprites[i2].getCurrentFrame();
                    short s3 = levelTiles[worldIndex][i][11];
                    if (currentFrame2 != 34 + (s3 * 7)) {
                        Animation sequence2 = bubbleSprites[i2].getSequence();
                        bubbleSprites[i2].setSequence(sequence2);
                        bubbleSprites[i2].play(34 + (s3 * 7), 1);
                    }
                    bossFlag = 2;
                    startMoveBackward(false);
                }
            }
        }
        // Clears tile column 9 for rows 1 to gridCols * gridHeight of this world's table. Row 0 is
        // skipped.
        i = gridCols * gridHeight;
        for (i2 = 0; i2 < i; i2++) {
            levelTiles[worldIndex][i2 + 1][9] = 0;
        }
        clampCamera();
        updateCamera(true);
        for (i2 = 0; i2 < bubbleSprites.length; i2++) {
            moveNode(i2, 0);
        }
        // The cursor is stored in fixed point, so it is converted to pixels and shifted by the
        // camera offset.
        playerSprite.setOffset(BaseCanvas.toPixel(cursorX4) - offsetX, BaseCanvas.toPixel(cursorY2) - offsetY);
    }

    /**
     * Writes into iArr each link of node i that leads to a higher node below 14 that is revealed
     * (flag -1 or above), and returns how many it wrote. If node i itself has a flag of -1 or
     * below, the count is 0.
     */
    private static int collectNeighbours(int i, int[] iArr) {
        int i2;
        int start = getStart(worldIndex);
        int i3 = 0;
        for (i2 = 0; i2 < 4; i2++) {
            short s = levelTiles[worldIndex][start + i][i2 + 7];
            // For example, with node 2 done and links {5, -1, 1, 9} where node 5 has flag -1 and
            // node 9 has flag -2, only 5 is written and the result is 1.
            if (s < 14 && s >= 0 && levelFlags[levelIndex2][s] >= -1 && levelFlags[levelIndex2][i] > -1 && s > i) {
                iArr[i3++] = s;
            }
        }
        return i3;
    }

    /**
     * Reads node i's links from tile table i2 + 2, at row start + i + 1. Each higher hidden node
     * (-2) below 14 becomes revealed (-1) in world i2 and is recorded in neighbourLinks. All other
     * slots are left at -1.
     */
    private static void assignNeighbours(int i, int i2) {
        int start = getStart(i2 + 2);
        for (int i3 = 0; i3 < 4; i3++) {
            neighbourLinks[i3] = -1;
            int i4 = i3 + 7;
            short s = levelTiles[i2 + 2][(start + i) + 1][i4];
            // A link value of 0 is never accepted. Because the flag is changed right away, a node
            // listed twice is recorded only once.
            if (s > 0 && s < 14 && levelFlags[i2][s] == -2 && s > i) {
                neighbourLinks[i3] = s;
                levelFlags[i2][s] = -1;
            }
        }
    }
}

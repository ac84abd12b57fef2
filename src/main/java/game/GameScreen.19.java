/*
 * Runs the in-game screen with all state held in static fields: a rotating cannon that fires
 * bubbles, flying bubbles that follow level-defined paths and may carry a colored bubble, and a
 * launcher sprite and a monkey sprite that carry a color toward a free board cell. Level bytes are
 * read by loadLevel, turned into sprites by createBubbleSprites, and advanced each frame by
 * updateBubbles, while updateGun drives aiming and firing through the gunState machine. Much of
 * the control flow is decoupled through numbered events that are posted with addEvent or sprite
 * end events and consumed with removeEvent. A fired ball is tested against flying bubbles, the
 * launcher and the monkey. Each successful hit detaches the ball, adds energy, counts toward an
 * unlock and may drop a new colored bubble onto the board.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
    private static int viewState;
    private static SoundPlayer soundPlayer = null;
    public static boolean[] unlockedFlags;
    private static byte[] levelData;
    private static byte[] buffer;
    private static boolean initialized = false;
    public static boolean achievementDone;
    private static int menuIndex;
    private static int menuCount = 3;
    private static int menuScroll;
    private static int menuTimer;
    private static Graphics graphics;
    private static int scoreDisplay;
    private static int scoreTarget;
    private static int comboCount;
    public static int gameMode;
    private static int levelTimer;
    private static int flashTimer;
    private static int fadeLevel;
    private static int shakeTimer;
    private static int pauseTimer;
    private static byte[] dirBuffer = new byte[6];
    private static short[] slotTimers = new short[6];
    private static short[] slotValues = new short[6];
    private static byte[] ammoSlots = new byte[6];
    public static boolean demoMode;
    public static int difficulty = 1;
    public static int targetCount;
    private static int targetsLeft;
    private static int swapShotThreshold;
    private static int bonusSlot;
    private static int lineTimer;
    public static int scoreValue;
    public static int bonusValue;
    private static int birdHits;
    private static int elapsedTicks;
    public static int levelNumber;
    private static int playState;
    public static int bombCount;
    private static SoundPlayer[] soundPlayers = null;
    private static short[][] bubbleSpecs;
    public static int[] unlockFlags;
    private static int[] nextBubbleTypes = new int[8];
    private static SoundPlayer musicPlayer = null;
    private static int[] buttonCoords =
            {
                    152, 299,
                    189, 241,
                    145, 239,
                    181, 179,
                    134, 179,
                    102, 159,
                    61, 131,
                    101, 98
            };
    private static boolean pathsActive = false;
    /**
     * Vertical tap position; in gunState 0 a value above 0 and below barOffset + 10 fires the
     * cannon.
     */
    private static int tapY = -1;
    /**
     * A value of -1 here or in pointerY means there is no pointer, so updateGun keeps aiming by
     * keys.
     */
    static int pointerX = -1;
    private static int pointerY = -1;
    /**
     * Receives the current monkey frame's bounds from getBounds as x and y offsets followed by
     * width and height.
     */
    private static int[] measureBuffer = new int[4];
    /**
     * Indexed by a board bubble's kind; pickNextTarget reads sideLinks from it to decide whether
     * directions 4 and 5 count.
     */
    static SpriteState[] actors = new SpriteState[10];
    private static int segmentCount;
    /**
     * Path points are scaled to screen pixels by loadLevel, and path steps index into this array
     * and segmentY.
     */
    private static int[] segmentX = new int[16];
    private static int[] segmentY = new int[16];
    private static Bubble currentBall;
    private static int savedX;
    private static int savedY;
    private static int curX;
    private static int curY;
    private static Bubble selectedCell;
    /**
     * Holds the cell where the last floodFillCells search reached its target, or null when the
     * target could not be reached.
     */
    private static Bubble bubbleChainHead = null;
    private static Sprite[] bubbleSprites = new Sprite[10];
    private static Sprite[] bubbleShadows = new Sprite[10];
    private static int[] bubbleX = new int[10];
    private static int[] bubbleY = new int[10];
    /**
     * Path index for each flying bubble slot; -1 means the slot waits to take its next path from
     * sequenceData.
     */
    private static byte[] bubbleSeqIndex = new byte[10];
    private static byte[] stepIndex = new byte[10];
    /**
     * Time spent on the current path leg, measured in the same units as pathDelays and advanced by
     * frameTime.
     */
    private static int[] stepTimer = new int[10];
    private static boolean[] bubbleGoesRight = new boolean[10];
    /**
     * Color carried by each flying bubble, or -1 when it carries nothing; the slot's shadow sprite
     * is shown only while this is 0 or more.
     */
    private static byte[] bubbleTarget = new byte[10];
    private static boolean[] bubbleHit = new boolean[10];
    private static byte[] pathLength = new byte[16];
    /**
     * These arrays allow up to 16 paths of up to 12 steps each; a step pairs a segment point index
     * with the duration of the leg that starts there.
     */
    private static byte[][] pathSteps = new byte[16][12];
    private static int[][] pathDelays = new int[16][12];
    /**
     * Read as pairs of a path index followed by a carried color; updateBubbles consumes two bytes
     * each time a slot starts a new path.
     */
    private static byte[] sequenceData = new byte[48];
    private static int bubbleCount;
    private static int pathCount;
    private static int sequenceLength;
    private static int sequencePos;
    private static int spawnedCount;
    private static Sprite animSprite;
    private static Sprite iconImage;
    /**
     * Launcher phase: 0 means idle, 1 means flying in toward its target, and 3 means leaving after
     * being hit; isBusy treats any nonzero value as busy.
     */
    private static int animPhase;
    private static int animTimerA;
    private static int animTimerB;
    private static int fxX;
    private static int fxY;
    private static int fxStartX;
    private static int fxStartY;
    private static int launchX;
    private static int launchY;
    private static Bubble chosenBubble;
    /**
     * Direction from chosenBubble toward the free cell the launcher or monkey aims at.
     */
    private static int aimSlot;
    private static int fxColor;
    private static boolean launchFromRight;
    private static int launchSkips;
    private static Sprite monkeySprite;
    private static int monkeyState;
    private static int monkeySkips;
    private static boolean monkeyFacingLeft;
    private static int centerX;
    private static int baseY;
    private static int altBaseY;
    /**
     * Cannon angle in 16.16 fixed point, clamped to plus or minus maxAngle (219 whole units).
     */
    private static int angleAcc;
    private static int prevAngle;
    private static int maxAngle;
    private static int angularVelocity;
    public static int spriteScale;
    private static int shotsFired;
    /**
     * Cannon state: 0 ready, 1 waiting for fire event 25, 2 setting up the line, 3 waiting for
     * reload, 4 swapping colors, 5 hidden until event 41, 6 idle.
     */
    private static int gunState;
    private static int savedGunState;
    private static int loadedType;
    private static int pendingNextType;
    private static int currentBubble;
    private static int nextBubble;
    private static Animation baseImage;
    private static int angleSteps;
    private static Sprite hubSprite;
    private static Sprite loadedBubbleSprite;
    private static Sprite nextBubbleSprite;
    /**
     * Countdown of the reload arc; 250 is the start of the arc and 0 means the next bubble sits in
     * the cannon.
     */
    private static int powerCharge;
    public static int bestScore;
    public static int barOffset;
    private static int bonusStreak;
    /**
     * While positive, it blocks firing; a streak of two quick shots sets it to 3000.
     */
    private static int bonusTimer;
    /**
     * Parallel to actionIds: the first pending event in this list selects the matching entry of
     * actionIds to pass to swapLoadedBubble.
     */
    private static short[] animIds;
    private static short[] actionIds;
    private static boolean fireLocked;
    private static Bubble[] flyingTargets;
    public static int hintMode;
    private static boolean animating;
    private static int bubbleDelay;
    private static int bubbleStartX;
    private static int altBaseFlag;
    private static Sprite dangerSprite;
    private static Sprite bossImage;
    private static int bonusItemX;
    private static Sprite ammoImage;
    private static int shownTargets;
    public static Animation[] sprites;

    /**
     * Copies the current aim point into savedX and savedY only when pointer event 2 or 5 is
     * pending, and reports whether it did.
     */
    private static boolean saveAim() {
        if (hasPointerEvent(2) || hasPointerEvent(5)) {
            savedX = curX;
            savedY = curY;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Breadth-first search from the start cell to the target cell; the found cell is left in bubbleChainHead.
     */
    private static void floodFillCells(int layer, int col, int row, int targetRow, int targetCol) {
        // Visited marks from an earlier search are cleared first; otherwise stale 0x8000 bits
        // would make cells look already explored.
        Bubble.clearMarks();

        // Queue 6 acts as the search frontier and is also the queue that findSpriteAt scans.
        Sprite.clearQueue(6);
        // The start node goes in with depth 0 and no parent, so each later node's parent chain
        // leads back to it.
        Sprite.enqueue(selectedCell = findNodeAt(layer, col, row), 0, null);
        selectedCell.flags |= 0x8000;  // mark visited

        boolean destinationFound = false;
        // The loop stops at the first time the target is dequeued, so the result is a cell reached
        // by the fewest steps.
        while (!Sprite.isQueueEmpty(6) && !destinationFound) {
            Sprite frontier = Sprite.dequeue(6);

            // Queue nodes carry only coordinates, so the board cell is looked up again here and
            // marked visited when dequeued, not when enqueued.
            bubbleChainHead = findNodeAt(layer, frontier.x, frontier.y);
            bubbleChainHead.flags |= 0x8000;

            if (bubbleChainHead.row == targetRow && bubbleChainHead.col == targetCol) {
                destinationFound = true;
            } else {
                for (int dir = 0; dir < 6; dir++) {
                    Bubble neighbor = bubbleChainHead.neighbors[dir];
                    // The 0x18000 mask skips neighbours that have either the visited bit 0x8000 or
                    // the 0x10000 bit set.
                    if (neighbor != null && (neighbor.flags & 0x18000) == 0) {
                        // The depth is one more than the current cell's, and the current cell is
                        // recorded as parent.
                        Sprite.enqueue(neighbor, bubbleChainHead.depth + 1, bubbleChainHead);
                    }
                }
            }

            // Each frontier node goes back to the pool once processed, including the node for the
            // target.
            Sprite.release(frontier);
        }

        // An emptied queue without a match leaves no result, so callers must check bubbleChainHead
        // for null.
        if (!destinationFound)
            bubbleChainHead = null;
    }

    /**
     * Scans queue 6 from its head and returns the first node whose x and y equal the ball's, or
     * null when none matches.
     */
    public static final Sprite findSpriteAt(Sprite ball) {
        Sprite node = Sprite.queues[6];
        Sprite other = null;
        while (node != null && other == null) {
            if (node.x == ball.x && node.y == ball.y) {
                other = node;
            }
            node = node.next;
        }
        return other;
    }

    private static void resetHoverState() {
        selectedCell = null;
        bubbleChainHead = null;
    }

    /**
     * Reads the level layout in a fixed order: segment points, then paths, then the bubble and
     * target counts, then the launch sequence. Each read call advances through data.
     */
    private static void loadLevel(byte[] data) {
        try {
            // --- Read path layout ---
            segmentCount = readInt(data);
            for (int i = 0; i < segmentCount; i++) {
                segmentX[i] = readShort(data);
                // Stored values are thousandths of the screen size, and multiplying before
                // dividing keeps precision; for example, 500 on a 240-wide screen becomes 500 *
                // 240 / 1000 = 120.
                segmentX[i] = segmentX[i] * BaseCanvas.screenWidth() / 1000;
                segmentY[i] = readShort(data);
                segmentY[i] = segmentY[i] * BaseCanvas.screenHeight() / 1000;
            }
            pathCount = readInt(data);
            for (int i = 0; i < pathCount; i++) {
                // Each path stores its length, followed by that many pairs of a byte point index
                // and a short leg duration.
                pathLength[i] = (byte) readInt(data);
                for (int j = 0; j < pathLength[i]; j++) {
                    pathSteps[i][j] = readByte(data);
                    pathDelays[i][j] = readShort(data);
                }
            }
            bubbleCount = readByte(data);
            // targetCount keeps the level total, while targetsLeft counts down as carried bubbles
            // are dropped.
            targetsLeft = targetCount = readByte(data);
            sequenceLength = readInt(data);
            for (int i = 0; i < sequenceLength; i++)
                sequenceData[i] = readByte(data);
        } catch (Exception e) {
            // A read failure only prints; the fields keep whatever was read so far, and the resets
            // below still run.
            e.printStackTrace();
        }
        // Setting each slot to -1 makes the first updateBubbles tick assign it a path from the
        // sequence.
        for (int i = 0; i < bubbleCount; i++)
            bubbleSeqIndex[i] = -1;
        sequencePos = 0;
        shownTargets = targetsLeft;
        updateTimerText(targetsLeft);
    }

    /**
     * Rebuilds a body sprite from sprites[24] and a hidden shadow from sprites[25] for each flying
     * slot, releasing old ones first. It relies on bubbleCount, so it must run after loadLevel.
     */
    private static void createBubbleSprites() {
        for (int i = 0; i < bubbleCount; i++) {
            if (bubbleSprites[i] != null) {
                Sprite.release(bubbleSprites[i]);
                bubbleSprites[i] = null;
            }
            bubbleSprites[i] = Sprite.create(sprites[24], 0, 0, 0, 0, 400, 30, 1);
            Sprite.setFlip(bubbleSprites[i], 0, 30);

            if (bubbleShadows[i] != null) {
                Sprite.release(bubbleShadows[i]);
                bubbleShadows[i] = null;
            }
            bubbleShadows[i] = Sprite.create(sprites[25], 0, 0, 0, 0, 300, 20, 1);
            Sprite.setVisible(bubbleShadows[i], false);
            bubbleHit[i] = false;
        }
        spawnedCount = 0;
    }

    private static void releaseBubbleSprites() {
        for (int i = 0; i < bubbleCount; i++) {
            if (bubbleSprites[i] != null) {
                Sprite.release(bubbleSprites[i]);
                bubbleSprites[i] = null;
            }
            if (bubbleShadows[i] != null) {
                Sprite.release(bubbleShadows[i]);
                bubbleShadows[i] = null;
            }
        }
    }

    /**
     * Advances flying bubbles only in gameMode 4, and only once elapsedTicks is nonzero.
     */
    private static void updateBubbles() {
        if (gameMode != 4)
            return;
        if (elapsedTicks == 0)
            return;
        for (int i = 0; i < bubbleCount; i++) {
            // --- Wait for next path activation ---
            if (bubbleSeqIndex[i] < 0) {
                // The position wraps only after both bytes are read, so the sequence loops; with a
                // length of 4 it goes 0, 2, 0.
                bubbleSeqIndex[i] = sequenceData[sequencePos++];
                bubbleTarget[i] = sequenceData[sequencePos++];
                if (bubbleTarget[i] >= 0) {
                    Sprite.setAnimation(bubbleShadows[i], bubbleTarget[i], 20);
                }
                sequencePos %= sequenceLength;
                stepIndex[i] = 0;
                stepTimer[i] = 1;
                bubbleHit[i] = false;
                if (!demoMode) {
                    // Demo play does not count toward spawnedCount.
                    spawnedCount++;
                }
            }

            // --- Interpolate position ---
            final byte from = pathSteps[bubbleSeqIndex[i]][stepIndex[i]];
            // The modulo wraps to step 0 on the last step, so a path's final leg runs from its
            // last point back to its first point before the slot is freed.
            final byte to = pathSteps[bubbleSeqIndex[i]][(stepIndex[i] + 1) % pathLength[bubbleSeqIndex[i]]];
            int steps = pathDelays[bubbleSeqIndex[i]][stepIndex[i]];
            // The body faces whichever way the current leg runs horizontally.
            bubbleGoesRight[i] = segmentX[from] < segmentX[to];
            Sprite.setFlip(bubbleSprites[i], bubbleGoesRight[i] ? 1 : 0, 30);

            if (bubbleHit[i]) {
                // a hit bubble flies off sideways and upward
                bubbleX[i] += (bubbleGoesRight[i] ? 200 : -200) * BaseCanvas.frameTime / 1000;
                bubbleY[i] -= 60 * BaseCanvas.frameTime / 1000;
                // Only leaving the screen horizontally frees a hit slot for a new path; moving off
                // the top does not.
                if (bubbleX[i] < 0 || bubbleX[i] > BaseCanvas.screenWidth()) {
                    bubbleSeqIndex[i] = -1;
                }
            } else {
                // A leg with a zero duration is not interpolated, so no division by zero occurs;
                // the bubble keeps its last position until the timer passes that leg.
                if (steps > 0) {
                    // Linear interpolation between the two points; for example, moving from x 0 to
                    // x 200 over 1000 with a timer of 250 gives x 50.
                    bubbleX[i] = segmentX[from] + (segmentX[to] - segmentX[from]) * stepTimer[i] / steps;
                    bubbleY[i] = segmentY[from] + (segmentY[to] - segmentY[from]) * stepTimer[i] / steps;
                }
                stepTimer[i] += BaseCanvas.frameTime;
                if (stepTimer[i] > steps) {
                    stepIndex[i]++;
                    // The timer restarts at 1, not 0, matching how a new path starts its timer.
                    stepTimer[i] = 1;
                    if (stepIndex[i] >= pathLength[bubbleSeqIndex[i]]) {
                        bubbleSeqIndex[i] = -1;  // path finished
                    }
                }
            }

            Sprite.setPosition(bubbleSprites[i], bubbleX[i], bubbleY[i]);
            Sprite.setPosition(bubbleShadows[i], bubbleX[i], bubbleY[i]);
            Sprite.setVisible(bubbleShadows[i], bubbleTarget[i] >= 0);
        }
    }

    /**
     * Checks the fired ball against the flying bubbles; a hit bubble drops the bubble it carries.
     */
    public static final void checkBubbleHits(Bubble firedBall) {
        // Each flying bubble's hit box is 30 by 30, centered on its position.
        for (int i = 0; i < bubbleCount; i++) {
            if (firedBall.intersects(bubbleX[i] - 15, bubbleY[i] - 15, 30, 30)) {
                // The ball is detached on any overlap, even with a bubble that was already hit.
                Bubble.detach(firedBall, 0, false);

                // Only the first hit on a bubble scores and drops its color; a later overlap just
                // consumes the ball.
                if (!bubbleHit[i]) {
                    bubbleHit[i] = true;
                    Sprite.setAnimation(bubbleSprites[i], bubbleGoesRight[i] ? 3 : 2, 30);

                    addEnergy(100, false);
                    countHitAndUnlock();

                    if (bubbleTarget[i] >= 0) {
                        // The dropped bubble gets kind -2 and flag 0x80000, the same setup
                        // stopLaunch gives the bubble the launcher carries.
                        Bubble projectile = Bubble.obtain();
                        projectile.color = bubbleTarget[i];
                        projectile.kind = -2;
                        projectile.moveTo(bubbleX[i], bubbleY[i]);
                        projectile.flags |= 0x80000;

                        updateTimerText(--targetsLeft);
                        if (targetsLeft == 0) {
                            // Event 50 is posted once all carried bubbles have been dropped;
                            // updateGun also posts it while key 7 is held.
                            addEvent(50);
                        }
                    }
                    // Clearing the color hides the shadow and prevents a second drop from the same
                    // bubble.
                    bubbleTarget[i] = -1;
                }
            }
        }
    }

    /**
     * Succeeds only for a cell whose kind is not -1, that has no neighbour in that direction, and
     * where canAttach allows attaching in that direction.
     */
    private static boolean isFreeNeighbour(Bubble n, int dir) {
        if (n.kind != -1 && n.neighbors[dir] == null) {
            if (n.canAttach(dir, false))
                return true;
        }
        return false;
    }

    /**
     * Collects every board cell with a free side, picks one at random, and then picks a direction
     * and a color for the launcher or monkey to bring. It returns false and leaves chosenBubble
     * null when no cell qualifies.
     */
    private static boolean pickNextTarget() {
        Bubble list[] = Bubble.scratch;

        chosenBubble = null;
        int listPos = 0;

        int d;
        for (d = 0; d < Bubble.gridCount; d++) {
            Bubble displayGridBubble = Bubble.grid[d];

            // Directions 0 to 3 qualify for every cell; directions 4 and 5 count only for cells
            // whose actor entry has nonzero sideLinks.
            if (isFreeNeighbour(displayGridBubble, 1) ||
                    isFreeNeighbour(displayGridBubble, 2) ||
                    isFreeNeighbour(displayGridBubble, 3) ||
                    isFreeNeighbour(displayGridBubble, 0)) {
                list[listPos++] = displayGridBubble;
                continue;
            }
            if (displayGridBubble.kind >= 0) {
                SpriteState state = actors[displayGridBubble.kind];
                if (state.sideLinks != 0 && (isFreeNeighbour(displayGridBubble, 4) || isFreeNeighbour(displayGridBubble, 5)))
                    list[listPos++] = displayGridBubble;
            }
        }
        if (listPos > 0) {
            chosenBubble = list[randomBelow(listPos)];

            // The whole shared scratch array is nulled, not just the filled part, so no references
            // are left behind for its next user.
            for (d = 0; d < list.length; d++)
                list[d] = null;

            // Directions are tried in the order 1, 2, 3, 4, 5, 0; if none is free, the loop ends
            // with aimSlot set to 0.
            for (d = 0; d < 6; d++) {
                aimSlot = (d + 1) % 6;
                if (isFreeNeighbour(chosenBubble, aimSlot))
                    break;
            }

            // use the last color unless it is unset or the special cell type
            fxColor = (Bubble.lastColor >= 0
                    && Bubble.lastColor != 28) ? Bubble.lastColor
                    : pickColorIndex();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Sends the launcher toward a random free cell unless the launcher or the monkey is already
     * active, in which case it only counts a skip.
     */
    private static void startLaunch() {
        if (isBusy()) {
            launchSkips++;
            return;
        }

        if (!pickNextTarget())
            return;

        // When lastSide is 3, the launcher enters from 25 pixels left of the screen; otherwise it
        // enters from 25 pixels past the right edge, always at mid height.
        if (launchFromRight = (Bubble.lastSide == 3)) {
            launchX = -25;  // edge exit margin
        } else {
            launchX = BaseCanvas.screenWidth() + 25;
        }
        launchY = BaseCanvas.screenHeight() >> 1;

        // The addition binds before the shift, so the whole fixed-point sum is shifted down by 16,
        // which makes the two constants 19 and 9.5 pixels per unit of dirX and dirY.
        int targetX = chosenBubble.fixedX + Bubble.dirX(aimSlot) * 1245184
                + Bubble.dirY(aimSlot) * 622592 >> 16;
        // The travel time grows with horizontal distance; for example, 120 pixels gives 120 * 1000
        // / 16 / 6 = 1250.
        animTimerA = animTimerB = (launchX - targetX < 0 ? -(launchX - targetX) : launchX - targetX) * 1000 / 16 / 6;
        // A zero distance would leave both timers at 0, so they are forced to 1.
        if (animTimerB == 0) {
            animTimerB = 1;
            animTimerA = 1;
        }

        animPhase = 1;

        int facing = (launchFromRight) ? 1 : 0;
        Sprite.setAnimation(animSprite, facing, 20);
        Sprite.setPosition(animSprite, launchX, launchY);
        Sprite.setVisible(animSprite, true);

        Sprite.setAnimation(iconImage, fxColor, 20);
        Sprite.setVisible(iconImage, true);
    }

    /**
     * Drops the carried bubble where the launcher was hit and sends the launcher back out.
     */
    private static void stopLaunch() {
        // Acts only while flying in, so a second hit or a hit during the exit does nothing here.
        if (animPhase == 1) {
            animPhase = 3;
            fxStartX = fxX;
            fxStartY = fxY;
            // The exit is on the opposite side from the entry: a launcher that came from the left
            // leaves past the right edge.
            if (!launchFromRight) {
                launchX = -25;
            } else {
                launchX = BaseCanvas.screenWidth() + 25;
            }
            launchY = BaseCanvas.screenHeight() >> 1;
            // The return time uses the same formula as the entry, based on the distance from the
            // current position to the exit point.
            int distance = (fxX - launchX < 0 ? -(fxX - launchX) : fxX - launchX);

            animTimerA = animTimerB = distance * 1000 / 16 / 6;

            Bubble dropped = Bubble.obtain();
            dropped.color = fxColor;
            dropped.kind = -2;
            dropped.moveTo(fxX, fxY);
            dropped.flags |= 0x80000;

            Sprite.setVisible(iconImage, false);
        }
    }

    public static final void checkLauncherHit(Bubble firedBall) {
        // The launcher's hit box is 40 by 20, centered on fxX and fxY. Any nonzero phase is
        // tested, so a hit during the exit still plays the animation and scores, while stopLaunch
        // leaves that phase unchanged.
        if (animPhase != 0 && firedBall.intersects(fxX - 20, fxY - 10, 40, 20)) {
            Sprite.setAnimation(animSprite, (launchFromRight) ? 3 : 2, 30);
            Sprite.setFlip(animSprite, (launchFromRight) ? 1 : 0, 20);
            stopLaunch();
            Bubble.detach(firedBall, 0, false);
            addEnergy(100, false);
            addEvent(45);
            countHitAndUnlock();
        }
    }

    private static void countHitAndUnlock() {
        // Hits on flying bubbles, the launcher and the monkey all add to this count.
        birdHits++;
        // The test is for exactly 12, so the unlock happens only if the 12th hit lands while
        // isActive is true and flag 14 is still clear.
        if (isActive() && birdHits == 12 && unlockFlags[14] == 0) {
            unlockFlags[14] = 1;
            showWarning(14);
            achievementDone = true;
        }
    }

    /**
     * Brings the monkey in, sharing the busy check and target choice with startLaunch; a busy
     * screen only counts a skip.
     */
    private static void startMonkey() {
        if (isBusy()) {
            monkeySkips++;
            return;
        }

        if (!pickNextTarget())
            return;

        monkeyState = 1;
        monkeyFacingLeft = (Bubble.lastSide == 3);

        int h = BaseCanvas.screenHeight();
        int x = (monkeyFacingLeft) ? 0 : BaseCanvas.screenWidth();
        // The monkey starts at mid height plus or minus an eighth of the screen; for a height of
        // 320, y is 160 plus a value from -40 to 40, because the unary minus binds before the
        // shift.
        Sprite.setPosition(monkeySprite, x, (h >> 1) + BaseCanvas.randomRange(-h >> 3, h >> 3));
        Sprite.setVisible(monkeySprite, true);

        Sprite.setAnimation(monkeySprite, (monkeyFacingLeft) ? 17 : 20, 30);
        Sprite.setLayer(monkeySprite, 73);
    }

    /**
     * Only one of the monkey and the launcher may be active at a time.
     */
    private static boolean isBusy() {
        if (monkeyState == 0 && animPhase == 0) {
            return false;
        }
        return true;
    }

    public static final void checkMonkeyHit(Bubble firedBall) {
        if (monkeyState == 1) {
            // The current frame's bounds give offsets from the sprite position, so the hit box
            // follows the animation.
            monkeySprite.player.getAnimation().getBounds(monkeySprite.player.getSequence(), monkeySprite.player.getFrame(), 0, measureBuffer, 0);

            if (firedBall.intersects(monkeySprite.x + measureBuffer[0], monkeySprite.y + measureBuffer[1], measureBuffer[2], measureBuffer[3])) {
                Sprite.setAnimation(monkeySprite, (monkeyFacingLeft) ? 19 : 22, 30);
                Sprite.setLayer(monkeySprite, 73);

                monkeyState = 3;  // block more hits
                Bubble.detach(firedBall, 0, false);
                addEnergy(100, false);
                addEvent(45);
                countHitAndUnlock();
            }
        }
    }

    /**
     * Sets the cannon pivot to mid screen, the angle limit, and the 51 rotation frames of the hub
     * sprite.
     */
    private static void initLayout() {
        centerX = BaseCanvas.screenWidth() >> 1;
        maxAngle = 14352384; // 219 << 16
        baseImage = sprites[36];
        angleSteps = 51;
    }

    private static void updateGun() {
        barOffset = baseY - 68;
        prevAngle = angleAcc;
        // Only difficulty 2 forbids firing while a bubble is still moving or the reload has not
        // finished.
        int allowEarlyShot = (difficulty == 2) ? 0 : 1;

        if (gunState != 5) {
            if (BaseCanvas.isKeyHeld(10) || BaseCanvas.isKeyHeld(3)) {
                // Pressing the opposite direction while turning first stops the cannon for a
                // frame; a held key then sets a fixed turn speed.
                if (angularVelocity >= 0) {
                    angularVelocity = 25000000;
                    if (25000000 > 157286400) {
                        angularVelocity = 157286400;
                    }
                } else {
                    angularVelocity = 0;
                }
            } else if (BaseCanvas.isKeyHeld(12) || BaseCanvas.isKeyHeld(4)) {
                if (angularVelocity <= 0) {
                    angularVelocity = -25000000;
                    if (-25000000 < -157286400) {
                        angularVelocity = -157286400;
                    }
                } else {
                    angularVelocity = 0;
                }
            } else {
                angularVelocity = 0;
            }
        } else {
            angularVelocity = 0;
        }

        if (BaseCanvas.isKeyHeld(7)) {
            addEvent(50);
        }

        // The division comes first to avoid overflow; with a frameTime of 50, one frame adds 25000
        // * 50 = 1250000, about 19 whole angle units.
        angleAcc += angularVelocity / 1000 * BaseCanvas.frameTime;

        // aim at the pointer when it is above the cannon
        if (pointerY != -1 && pointerX != -1 && pointerY < baseY - 38) {
            // A pointer above the cannon mouth overrides the keys and sets the angle directly,
            // still subject to the clamp below.
            angleAcc = (768 - atan2Lookup(pointerY - (baseY - 38), pointerX - centerX)) << 16;
        }

        if (angleAcc > maxAngle) {
            angleAcc = maxAngle;
        }
        if (angleAcc < -maxAngle) {
            angleAcc = -maxAngle;
        }

        // The hub frame is recomputed only when the angle changes; positive angles use frames 26
        // to 50 and negative ones use frames 0 to 25.
        if (prevAngle != angleAcc) {
            // The product stays within int range, since 219 << 16 times 25 is about 3.6e8; for
            // example, an angle of 100 gives 26 + 100 * 25 / 219 = 37.
            int frame = 26 + (angleAcc * (angleSteps >> 1) / 219 >> 16);
            if (angleAcc <= 0) {
                frame = -angleAcc * (angleSteps >> 1) / 219 >> 16;
            } else if (frame >= angleSteps) {
                frame = angleSteps - 1;
            }

            Sprite.setFrame(hubSprite, 0, frame);
        }

        if (removeEvent(30)) {
            Sprite.spawnEffect(225, BaseCanvas.screenWidth() >> 2, barOffset - sprites[3].getHeight(), 1);
        }

        // Only one of events 40, 38 and 39 is taken per frame, and the later ones are not checked
        // on that frame.
        if (removeEvent(40)) {
            if (gunState != 5) {
                // Entering state 5 twice does not overwrite the saved state with 5, so event 41
                // can restore the real prior state.
                savedGunState = gunState;
            }
            gunState = 5;
        } else if (removeEvent(38)) {
            fireLocked = true;
        } else if (removeEvent(39)) {
            fireLocked = false;
        }

        if (gunState != 5) {

            int selected = -1;
            // Only the first pending animation event is used each frame.
            for (int i = 0; i < animIds.length; i++) {
                if (removeEvent(animIds[i])) {
                    selected = i;
                    break;
                }
            }

            if (selected >= 0) {
                swapLoadedBubble(actionIds[selected]);
            }

            if (powerCharge <= 0) {
                Sprite.setPosition(loadedBubbleSprite, centerX, baseY - 38);
                Sprite.setPosition(nextBubbleSprite, centerX + 31, baseY + 5 - 38);
            } else if (!achievementDone) {
                // move the next bubble into the cannon along an arc
                int progress = (powerCharge << 16) / 250;

                int bx = centerX + (progress * 31 >> 16);
                int by = baseY + (progress * 5 >> 16);

                by -= sinLookup(progress << 9 >> 16) * 20 >> 16;

                Sprite.setPosition(loadedBubbleSprite, bx, by - 38);

                bx = centerX + 31;
                by = baseY + 5 + 6 * powerCharge / 250;

                Sprite.setPosition(nextBubbleSprite, bx, by - 38);

                powerCharge -= BaseCanvas.frameTime;

                if (powerCharge < 0) {
                    powerCharge = 0;
                }

                // In gameMode 2, each completed reload moves bubbleStartX by bubbleDelay, with a
                // cap of 11.
                if (gameMode == 2 && powerCharge == 0 && bubbleStartX < 11) {
                    bubbleStartX += bubbleDelay;
                    if (bubbleStartX > 11) {
                        bubbleStartX = 11;
                    }
                }
            }

            Sprite.setPosition(hubSprite, centerX, baseY - 38);

            // The danger animation restarts on the exact frame when the bonus lockout crosses
            // zero.
            if (bonusTimer > 0 && bonusTimer - BaseCanvas.frameTime <= 0) {
                Sprite.playAnimation(dangerSprite, 0, 20, -1, -1);
            }

            bonusTimer -= BaseCanvas.frameTime;
        }

        switch (gunState) {
            case 0: {
                Sprite.setVisible(loadedBubbleSprite, true);
                Sprite.setVisible(nextBubbleSprite, true);

                // animating is true only while ready and not locked out.
                boolean bonusRunning = bonusTimer > 0;
                animating = !bonusRunning;
                if (!bonusRunning && !fireLocked
                        && ((tapY > 0 && tapY < barOffset + 10)
                        || BaseCanvas.isKeyPressed(5) || BaseCanvas.isKeyPressed(11)
                        || removeEvent(37))) {
                    // A blocked shot leaves the state at 0 and also skips the color-swap check for
                    // this frame.
                    if ((allowEarlyShot == 0 && Bubble.isMoving())
                            || Sprite.getState(dangerSprite) == 1
                            || (difficulty == 2 && (Bubble.isSettling() || hintMode == 2))) {
                        break;
                    }

                    // bestScore counts time since the last shot, so shots less than 500 apart
                    // build the streak that case 1 turns into a 3000 lockout.
                    if (bestScore < 500) {
                        bonusStreak++;
                    } else {
                        bonusStreak = 0;
                    }

                    requestSlot(18);
                    Sprite.playAnimation(dangerSprite, 1, 30, 0, 20);
                    // The ball itself leaves in state 1, when the danger sprite's end event 25
                    // arrives.
                    Sprite.setEndEvent(dangerSprite, 25, 1);

                    Sprite.playAnimation(bossImage, 9, 30, bonusItemX, 20);
                    Sprite.playAnimation(ammoImage, 1, 30, 0, 20);
                    bestScore = 0;
                    gunState = 1;
                    break;
                }

                int msk;
                // After enough shots, a loaded or next color that has left the board is replaced;
                // this is never done on difficulty 2 or in gameMode 4.
                if (shotsFired >= swapShotThreshold && bonusSlot != -1 && difficulty != 2 && gameMode != 4
                        && (msk = Bubble.colorMask()) > 0) {
                    loadedType = currentBubble;
                    pendingNextType = nextBubble;

                    // replace bubbles whose color no longer exists on the board
                    if (currentBubble < 7 && (msk & (1 << currentBubble)) == 0) {
                        swapLoadedBubble(pickNextBubble());
                    }

                    if (nextBubble < 7 && (msk & (1 << nextBubble)) == 0) {
                        int k = pickNextBubble();

                        new StringBuffer().append("SwapNextBubble ").append(k).toString();
                        pendingNextType = k;

                        // The swap sprite's end event 48 lets state 4 apply the new colors, and
                        // state 4 then waits for event 49 before returning to ready.
                        Sprite spr = Sprite.createTagged(Bubble.bubbleAnim,
                                0,
                                centerX + 31,
                                baseY + 5 - 38,
                                0, 400, 10, 1, 49);

                        Sprite.setEndEvent(spr, 48, 3);
                        gunState = 4;
                    }
                }
                break;
            }
            case 1:
                animating = false;
                if (removeEvent(25)) {
                    // The shot counts and the state advances even when obtain returns null and no
                    // ball appears.
                    shotsFired++;

                    Bubble bubble = Bubble.obtain();
                    if (bubble != null) {
                        // A positive altBaseFlag fires from altBaseY instead of baseY.
                        int per = (altBaseFlag > 0) ? altBaseY : baseY;
                        bubble.moveTo(centerX, per - 38);
                        // Both velocity components come from the same lookup with offsets 256
                        // apart, and both are then scaled by spriteScale.
                        bubble.vx = sinLookup((angleAcc >> 16) + 512);
                        bubble.vy = sinLookup((angleAcc >> 16) + 512 + 256);
                        bubble.vx *= spriteScale;
                        bubble.vy *= spriteScale;

                        bubble.launch();
                        bubble.color = currentBubble;
                    }

                    gunState = 2;
                    // Two quick shots in a row start the 3000 lockout and reset the streak.
                    if (bonusStreak >= 2) {
                        bonusStreak = 0;
                        bonusTimer = 3000;
                    }

                    resetEnemyReady();
                }
                break;

            case 2:
                animating = false;
                setupLine();

                gunState = 3;
                break;
            case 3:
                animating = false;
                // Easier difficulties return to ready at once; difficulty 2 waits until the reload
                // arc ends.
                if (allowEarlyShot != 0 || powerCharge <= 0) {
                    gunState = 0;
                }
                break;
            case 4:
                animating = false;
                if (removeEvent(48)) {
                    currentBubble = loadedType;
                    Sprite.setAnimation(loadedBubbleSprite, currentBubble, 20);
                    nextBubble = pendingNextType;
                    Sprite.setAnimation(nextBubbleSprite, nextBubble, 20);
                }
                if (removeEvent(49)) {
                    gunState = 0;
                }
                break;
            case 5:
                animating = false;
                // The hub stays hidden in this state until event 41 restores the state saved when
                // event 40 arrived.
                Sprite.setVisible(hubSprite, false);

                if (removeEvent(41)) {
                    Sprite.setVisible(hubSprite, true);
                    gunState = savedGunState;
                }
                break;
            case 6:
                animating = false;
                break;
            default:
                break;
        }

        // This is the timer that the fire branch compares with 500; it only runs outside demo play
        // in playState 9.
        if (!demoMode && playState == 9) {
            bestScore += BaseCanvas.frameTime;
        }

        updateAimLine();
    }

    /**
     * Picks uniformly among the colors present on the board by choosing a set bit numbered 1 to
     * bitCount of the mask; an empty mask falls back to any of 7 colors.
     */
    private static int pickColorIndex() {
        int msk = Bubble.colorMask();
        if (msk > 0) {
            return findBit(msk, randomBelow(bitCount(msk)) + 1);
        } else {
            return randomBelow(7);
        }
    }
}

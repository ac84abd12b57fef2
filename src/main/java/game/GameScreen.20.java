/*
 * Picks the type of each bubble the launcher loads, and runs three timed systems: bubbles that arc
 * from actors onto free grid cells, enemies that grow on a bubble and then carry it away or chase
 * other bubbles, and effect sprites that walk from bubble to bubble and change their type. Each
 * system keeps fixed-size parallel arrays indexed by slot. An init method allocates them and a
 * release method nulls them. An update method, called each frame, adds BaseCanvas.frameTime to
 * each slot's age and moves the sprite with BaseCanvas.quadBezier or cosine easing. Enemies and
 * effects hold grid Bubble references and activeSlots group indices, so the init methods must run
 * before any add, spawn or start call.
 */
package game;
import javax.microedition.lcdui.Image;

// Part of the GameScreen class: the bubble launcher, the flying bubbles, the enemies and the
// effect sprites. These members are used here but declared elsewhere in the class:
//   static void requestSlot(int index)
//   private static int allocSlot(int i1, int i2, int i3, int i4)
//   private static void setSlotPosition2(int i1, int i2, int i3)
//   static void resetGroup(int index)
//   private static void setGroupSpeedMode(int i1, int i2)
//   private static void setGroupSize(int i1, int i2, int i3)
//   public static final void dropFloatingBubbles(int index)
//   private static int chooseSpawnColor(int index)
//   private static boolean isFreeNeighbour(Bubble bubble, int i1)
//   private static int pickColorIndex()
//   private static void resetNode(int index)
//   private static boolean isWalkable(Bubble bubble)
//   public static int randomBelow(int limit)
//   private static int bitCount(int value)
//   private static int findBit(int i1, int i2)
//   public static final void addEvent(int event)
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {

    private static SoundPlayer introSound = null;
    private static boolean paused3 = false;
    private static int[] buttonValue2 = new int[]{4};
    private static SoundPlayer launchSound;
    private static int[] bubbleCounts2 = new int[5];
    private static byte[] levelBytes;
    private static byte[] bubbleImage;
    public static int gameMode;
    private static int bonusBase;
    private static int flashTimer;
    private static int bonusTier;
    private static int bonusLimit;
    private static int achievementIndex;
    static int[] itemValues = new int[13];
    private static int introLength;
    private static int cursorX2;
    private static int bonusTimer;
    private static short[] bonusRowsB = new short[6];
    private static byte[] ammoSlots = new byte[6];
    private static byte[] ammoCounts2 = new byte[6];
    public static int bonusFront;
    private static int gameTimer;
    private static byte[] bubbleQueue = new byte[20];
    private static int cursorX3;
    private static int cursorY;
    private static int bonusSlot;
    public static int clipExtra;
    private static boolean bonusActive2 = false;
    public static int lives;
    /**
     * Group slots; row [0] and [1] are read as the slot's current x and y, which enemies use as
     * the start point of a new path.
     */
    private static int[][] activeSlots = new int[50][11];
    private static int[] allowedMask1 = new int[8];
    private static SoundPlayer popSound;
    private static SoundPlayer dropSound;
    private static SoundPlayer clearSound = null;
    private static int[] baseSpeeds = new int[]{145, 305, 182, 245, 134, 245, 174, 180, 128, 171, 92, 163, 52, 135, 90, 106};
    private static int[] buttonCoords = new int[]{152, 299, 189, 241, 145, 239, 181, 179, 134, 179, 102, 159, 61, 131, 101, 98};
    private static boolean leftHeld = false;
    private static boolean rightHeld = false;
    private static boolean downHeld = false;
    private static boolean bonusActive = false;
    private static boolean cleared = false;
    private static boolean active = false;
    private static int activeBubbles;
    static SpriteState[] actors = new SpriteState[10];
    private static Sprite cursorImage;
    private static short[] buttonIds;
    private static int centerX;
    private static int baseY2;
    private static int gunFrame;
    private static int gunNextFrame;
    private static int loadedType;
    private static int currentBubble;
    private static int aimState;
    private static Sprite loadedBubbleSprite;
    private static Sprite nextBubbleSprite;
    private static int powerCharge;
    private static int levelParamS;
    private static int levelParamT;
    private static int levelParamU;
    /**
     * One weight per entry of buttonIds for the weighted powerup draw in pickNextBubble; a total
     * of zero makes that draw fall back to pickColorIndex.
     */
    private static byte[] colorWeights = new byte[22];

    /**
     * Parallel arrays, one entry per flying bubble; a null sprite marks a free slot, and positions
     * are 16.16 fixed point since they are shifted right by 16 before drawing.
     */
    private static Sprite[] flyingSprites;
    private static int[] flyingXs;
    private static int[] flyingYs;
    private static int[] flyingTypes;
    private static int[] flyingTargetSide;
    private static int[] flyingAges;
    private static Bubble[] flyingTargets;

    private static int enemyCount;
    private static int enemyDelay;
    private static int enemyEndX;
    private static int enemyEndY;

    /**
     * Parallel per-enemy arrays of length five. Positions in enemyFromPos and enemyToPos are
     * packed as x in the high 16 bits and y in the low 16 bits, so y must stay within 0..65535.
     * enemyPaths holds a group slot, -1 before one is allocated, or -2 once released.
     */
    static int[] enemyStates;
    private static int[] enemyTimers;
    private static boolean[] enemyReady;
    private static Bubble[] enemyTargets;
    private static int[] enemyPaths;
    private static int[] enemyFromPos;
    private static int[] enemyToPos;
    private static int[] enemyAges;

    /**
     * Parallel arrays for at most three effect sprites; a null sprite marks a free slot, and
     * effectKinds holds the neighbour direction, 0 to 5, the effect heads for next.
     */
    private static Sprite[] effectSprites;
    private static Bubble[] effectTargets;
    private static int[] effectKinds;
    private static int[] effectTypes;
    private static int[] effectAges;
    private static int[] effectPositions;
    private static int[] effectRetries;
    /**
     * Scratch list of candidate directions shared by all calls of chooseEffectTarget and
     * overwritten on each call.
     */
    private static int[] candidateSlots = new int[6];

    private static int[] allowedPowerups;
    private static int spawnCursor;
    private static Image[] images;
    public static SpriteSheet[] sprites2;

    /**
     * Returns the type for the next bubble: a powerup with a growing chance, a type offered by an
     * actor, a queued type, or a random allowed color. A powerup is only possible once the
     * bubbleQueue cursor cursorX3 is zero. levelParamS is the percent chance: it drops to
     * levelParamT after a powerup and grows by levelParamU on each call made while the queue is
     * empty.
     */
    private static int pickNextBubble() {
        int allowedMask;
        if ((allowedMask = Bubble.allowedColorMask()) == 0 || gameMode == 4) {
            // 127 sets bits 0 to 6, matching the seven values randomBelow(7) can return below, so
            // every color is allowed.
            allowedMask = 127;
        }
        new StringBuffer().append("m_gunPowerupProba_currentval ").append(levelParamS).toString();
        int m_bubbleType;
        if (cursorX3 == 0
                && levelParamS > randomBelow(100)) {
            int type;
            if (gameMode == 2) {
                // Mode 2 takes a uniformly random set bit of the allowed powerup mask: idx runs
                // from 1 to the number of set bits and findBit maps it to a bit position that
                // indexes buttonIds.
                int powerupMask = allowedPowerups[spawnCursor];
                int itemCount = bitCount(powerupMask);
                int idx = randomBelow(itemCount) + 1;
                int bitIndex = findBit(powerupMask, idx);
                type = buttonIds[bitIndex];

            } else {
                int total = 0;
                for (int i = 0; i < 22; ++i) {
                    total += colorWeights[i];
                }

                // Weighted draw over the 22 weights: w accumulates weights until it reaches idx.
                // With weights 3 and 5, idx 2 stops after the first weight (t 1, entry 0) and idx
                // 5 goes on to w 8 (t 2, entry 1).
                if (total > 0) {
                    int idx = randomBelow(total);
                    int w = 0;
                    int t = 0;
                    do w += colorWeights[t++];
                    while (idx > w && t <= 22);

                    type = buttonIds[t - 1];
                } else {
                    type = pickColorIndex();
                }
            }

            m_bubbleType = type;

            levelParamS = levelParamT;
        } else {
            m_bubbleType = -1;

            // A type offered by a visible actor wins when flying bubbles are set up, but not if it
            // repeats the bubble already loaded.
            if (flyingSprites != null) {
                m_bubbleType = findPowerupType();
                if (m_bubbleType == currentBubble) {
                    m_bubbleType = -1;
                }
            }

            int a3;
            // In mode 6, half of the draws, when randomRange(0, 2) returns 0, let chooseSpawnColor
            // replace the type, unless it returns -1.
            if (gameMode == 6 && BaseCanvas.randomRange(0, 2) == 0) {
                a3 = chooseSpawnColor(currentBubble);
                if (a3 != -1) {
                    m_bubbleType = a3;
                }
            }

            if (m_bubbleType == -1) {
                if (cursorX3 <= 0) {
                    int a6 = 0;
                    // Redraws until the color's bit is set in allowedMask, giving up after 20
                    // draws and keeping the last one.
                    do {
                        m_bubbleType = randomBelow(7);
                        ++a6;
                    }
                    while (((allowedMask >> m_bubbleType & 1) == 0) && a6 < 20);

                } else {

                    // The queue is consumed from its end, since cursorX3 counts the entries left.
                    // Once it reaches zero it is refilled to length cursorY: bonusSlot -1 refills
                    // every time, a positive bonusSlot refills that many more times, and 0 stops
                    // refilling.
                    m_bubbleType = bubbleQueue[--cursorX3];
                    if (cursorX3 == 0 && (bonusSlot == -1 || bonusSlot > 0)) {
                        cursorX3 = cursorY;
                        if (bonusSlot > 0) {
                            bonusSlot--;
                        }
                    }

                }
            }
        }

        if (cursorX3 == 0) {
            levelParamS += levelParamU;
        }
        new StringBuffer().append("end m_gunPowerupProba_currentval ").append(levelParamS).toString();
        return m_bubbleType;
    }

    /**
     * Moves the queued type into the gun and draws a new queued type, so aimState always holds the
     * bubble that follows currentBubble. The next-bubble sprite gets its animation but is parked
     * off screen at y -100.
     */
    private static void loadNextBubble() {
        gunFrame = 3;
        gunNextFrame = 3;
        currentBubble = aimState;
        aimState = pickNextBubble();
        int i2 = 20;
        Sprite.setAnimation(loadedBubbleSprite, currentBubble, i2);
        Sprite.setVisible(loadedBubbleSprite, true);
        Sprite.setPosition(loadedBubbleSprite, centerX + 31, baseY2 + 5 - 38);

        Sprite.setAnimation(nextBubbleSprite, aimState, i2);
        Sprite.setVisible(nextBubbleSprite, true);
        Sprite.setPosition(nextBubbleSprite, 0, -100);
        powerCharge = 250;
    }

    /**
     * Records the new loaded type and spawns a one-off sprite at the gun mouth with an end
     * animation; gunFrame 4 marks the swap state, where a normal load sets 3.
     */
    private static void swapLoadedBubble(int newType) {
        new StringBuffer().append("SwapLoadedBubble ").append(newType).toString();
        loadedType = newType;
        int i1 = 400;
        int i2 = 49;
        Sprite m = Sprite.spawn(Bubble.bubbleSprite, 0, centerX, baseY2 - 38, 0, i1, 10, 1, i2);
        Sprite.setEndAnimation(m, 48, 3);
        gunFrame = 4;
    }

    /**
     * Must run before spawnFlyingBubble, which uses the arrays without a null check; every slot
     * starts free.
     */
    static final void initFlyingBubbles(int a) {
        flyingSprites = new Sprite[a];
        flyingXs = new int[a];
        flyingYs = new int[a];
        flyingTypes = new int[a];
        flyingTargetSide = new int[a];
        flyingAges = new int[a];
        flyingTargets = new Bubble[a];
        for (int i = 0; i < a; i++) {
            flyingSprites[i] = null;
            flyingTargets[i] = null;
        }
    }

    /**
     * Releases any sprites still flying and drops all arrays; afterwards updateFlyingBubbles does
     * nothing until initFlyingBubbles runs again.
     */
    private static void releaseFlyingBubbles() {
        if (flyingSprites != null) {
            for (int i = 0; i < flyingSprites.length; i++) {
                Sprite.release(flyingSprites[i]);
                flyingSprites[i] = null;
                flyingTargets[i] = null;
            }

            flyingSprites = null;
            flyingTargets = null;
            flyingXs = null;
            flyingYs = null;
            flyingTypes = null;
            flyingTargetSide = null;
            flyingAges = null;
        }
    }

    /**
     * Each flying bubble follows a quadratic curve for 1000 ms and then joins the grid beside its
     * chosen target bubble. If the target starts to drop (dropState not negative) or its chosen
     * side gets filled first, the sprite is released without adding a bubble.
     */
    private static void updateFlyingBubbles() {
        if (flyingSprites != null) {

            for (int i = 0; i < flyingSprites.length; i++) {
                if (flyingSprites[i] != null) {
                    if (flyingTargets[i].dropState < 0 && flyingTargets[i].neighbours[flyingTargetSide[i]] == null) {

                        // Marks the destination cell on every frame of the flight so it stays
                        // reserved while the bubble is in the air.
                        Bubble.markCell(flyingTargets[i].gridIndex,
                                flyingTargets[i].column + Bubble.neighbourDx(flyingTargetSide[i]),
                                flyingTargets[i].row + Bubble.neighbourDy(flyingTargetSide[i]),
                                true, true);

                        flyingAges[i] += BaseCanvas.frameTime;

                        // a is the midpoint of the start x and Bubble.anchorX; for a start at 200
                        // px and an anchor at 100 px, in fixed point, the control point's x is 150
                        // px.
                        int q = flyingXs[i] - Bubble.anchorX;
                        int a = flyingXs[i] - (q >> 1);
                        // control point lies 60 pixels above the higher end
                        int r = BaseCanvas.min(flyingYs[i], Bubble.anchorY) - 3932160;
                        // The age in ms is scaled so that 1000 ms maps to one fixed-point unit and
                        // is passed through BaseCanvas.limit with fixedOne before use as the curve
                        // parameter.
                        int t = BaseCanvas.limit((flyingAges[i] << SellaNia.TextRenderer.FIXED_SHIFT) / 1000, BaseCanvas.fixedOne);

                        BaseCanvas.quadBezier(flyingXs[i] >> 16, flyingYs[i] >> 16, a >> 16, r >> 16, Bubble.anchorX >> 16, Bubble.anchorY >> 16, t);
                        Sprite.setPosition(flyingSprites[i], BaseCanvas.bezierX, BaseCanvas.bezierY);

                        // While the flight lasts under 1000 ms only the position is updated; the
                        // slot stays busy.
                        if (flyingAges[i] < 1000) {
                            continue;
                        }

                        // A fresh pooled bubble takes the carried type and is attached on the
                        // recorded side of the target; the sprite is then freed below.
                        Bubble nb = Bubble.obtain();
                        nb.type = flyingTypes[i];
                        attachToNeighbour(nb, flyingTargets[i], flyingTargetSide[i]);
                    }

                    Sprite.release(flyingSprites[i]);
                    flyingSprites[i] = null;
                    flyingTargets[i] = null;
                }
            }

        }
    }

    /**
     * Launches a bubble of the given type from the actor's point toward a random grid bubble that
     * has side 1 or side 2 free. Nothing happens when all slots are busy or no bubble has such a
     * free side.
     */
    private static void spawnFlyingBubble(SpriteState a, int type) {
        int fB = -1;
        for (int i = 0; i < flyingSprites.length && fB < 0; i++) {
            if (flyingSprites[i] == null) {
                fB = i;
            }
        }

        if (fB >= 0) {
            flyingTargets[fB] = null;

            // Candidates are collected in a temporary array as large as the pool, so every pool
            // bubble can be listed.
            Bubble members[] = new Bubble[Bubble.poolSize];
            int count = 0;

            for (int i = 0; i < Bubble.poolSize; i++) {
                Bubble q = Bubble.pool[i];
                if (isFreeNeighbour(q, 1) || isFreeNeighbour(q, 2)) {
                    members[count] = q;
                    ++count;
                }
            }

            if (count <= 0) {
                return;
            }

            flyingTargets[fB] = members[randomBelow(count)];

            // Side 1 is preferred when both are free; the same test decides the cell that
            // updateFlyingBubbles later reserves.
            flyingTargetSide[fB] = isFreeNeighbour(flyingTargets[fB], 1) ? 1 : 2;
            flyingTypes[fB] = (type);

            flyingXs[fB] = a.pointX;
            flyingYs[fB] = a.pointY;
            flyingAges[fB] = 0;

            flyingSprites[fB] = Sprite.create(sprites2[25], 0, flyingXs[fB] >> 16, flyingYs[fB] >> 16, flyingTypes[fB], 499, 20, 1);
            // Requests slot 27 each time a bubble is launched.
            requestSlot(27);
        }
    }

    /**
     * Returns the animation of the second animList entry of the visible width-7 actor with hp
     * above zero and the most lives, or -1 if none. Since the test is lives >= best, a later actor
     * wins ties, and an actor with negative lives is never chosen.
     */
    private static int findPowerupType() {
        int m = -1,
                Q = 0;
        for (int i = 0; i < 10; i++) {
            SpriteState m2;
            if ((m2 = actors[i]).visible && m2.width == 7) {
                int O = m2.lives;
                if (m2.hp > 0 && O >= Q) {
                    Q = O;
                    m = Sprite.getAnimation(m2.animList[1]);
                }
            }
        }

        return m;
    }

    /**
     * Draws a color and checks it against the first a actors only. If one visible width-7 actor
     * already shows it, one more color is drawn and returned without a second check.
     */
    private static int pickUnusedType(int a) {
        int a3 = pickColorIndex();
        for (int i = 0; i < a; i++) {
            SpriteState m2;
            if ((m2 = actors[i]).visible && m2.width == 7 && a3 == Sprite.getAnimation(m2.animList[1])) {
                a3 = pickColorIndex();
                break;
            }
        }
        return a3;
    }

    /**
     * Sets up five enemy slots and resets the count. The grow-back delay comes from
     * itemValues[12], and (80, 260) is the end point that carried bubbles are taken to.
     */
    static final void initEnemies() {
        enemyStates = new int[5];
        enemyTimers = new int[5];
        enemyReady = new boolean[5];
        enemyTargets = new Bubble[5];
        enemyPaths = new int[5];
        enemyFromPos = new int[5];
        enemyToPos = new int[5];
        enemyAges = new int[5];

        enemyCount = 0;

        enemyDelay = itemValues[12];

        enemyEndX = 80;
        enemyEndY = 260;
    }

    /**
     * Stops every enemy first, because stopEnemy resets each group through enemyPaths, which is
     * nulled right after.
     */
    static final void releaseEnemies() {
        stopAllEnemies();

        enemyStates = null;
        enemyTimers = null;
        enemyReady = null;
        enemyTargets = null;
        enemyPaths = null;
        enemyFromPos = null;
        enemyToPos = null;
        enemyAges = null;
    }

    /**
     * Takes the next slot with no bounds check, so at most five enemies may be added after each
     * initEnemies. The slot index is stored in the bubble so later events can find its enemy; the
     * group slot itself is allocated on the next updateEnemies.
     */
    static void addEnemy(Bubble bubble) {
        enemyStates[enemyCount] = 0;
        enemyTimers[enemyCount] = 0;
        enemyReady[enemyCount] = true;
        enemyTargets[enemyCount] = bubble;
        enemyPaths[enemyCount] = -1;
        enemyAges[enemyCount] = 0;
        bubble.enemySlot = (enemyCount++);
    }

    /**
     * Only type-36 bubbles carry an enemy. An enemy whose current phase began less than 500 ms ago
     * drops back to state 0; an older one fades out. Either way it loses its target.
     */
    static void finishEnemy(Bubble a) {
        if (a.type != 36) {
            return;
        }

        int e = a.enemySlot;

        if (enemyAges[e] < 500) {

            enemyStates[e] = 0;
        } else {

            startEnemyFade(e);
        }
        enemyTargets[e] = null;
    }

    /**
     * State 4: the enemy flies from its current group position toward the left edge (x 0) or the
     * right edge (canvas width) at half the canvas height, over 3000 ms in updateEnemies.
     */
    private static void startEnemyFade(int a) {
        enemyStates[a] = 4;

        int d = activeSlots[enemyPaths[a]][0];
        int p = activeSlots[enemyPaths[a]][1];
        enemyFromPos[a] = (d << 16) | (p & 0xFFFF);

        // The edge is chosen by comparing the current x with half the canvas height: x below it
        // goes to 0, otherwise to the canvas width.
        int l = (d < (BaseCanvas.canvasHeight() >> 1) ? 0 : BaseCanvas.canvasWidth());
        int r = BaseCanvas.canvasHeight() >> 1;

        enemyToPos[a] = (l << 16) | (r & 0xFFFF);
        enemyAges[a] = 0;

        setGroupSpeedMode(enemyPaths[a], 0);
    }

    /**
     * Setting the path to -2 keeps stopAllEnemies and later updates from resetting the same group
     * twice.
     */
    private static void stopEnemy(int a) {
        resetGroup(enemyPaths[a]);

        enemyPaths[a] = -2;
        enemyStates[a] = 5;
    }

    private static void stopAllEnemies() {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemyPaths[i] >= 0) {
                stopEnemy(i);
            }
        }
    }

    /**
     * A type-36 bubble that is removed stops its own enemy if it is still growing. A plain bubble
     * (type below 7) that is removed makes every enemy chasing it pick a new target. Other types
     * are ignored.
     */
    static final void handleEnemyEvent(Bubble a) {
        if (a.type == 36) {
            int e;
            if (enemyStates[(e = a.enemySlot)] < 3) {
                stopEnemy(e);
            }

            if (enemyStates[e] != 6) {
                enemyTargets[e] = null;
            }
            return;
        }
        if (a.type >= 7) {
            return;
        }

        for (int i = 0; i < enemyCount; ++i) {
            if (enemyStates[i] == 6 && enemyTargets[i] == a) {
                chooseEnemyTarget(i);
            }
        }
    }

    /**
     * True while any enemy is carrying a bubble away (state 3).
     */
    static boolean hasHoldingEnemy() {
        for (int i = 0; i < enemyCount; ++i) {
            if (enemyStates[i] == 3) {
                return true;
            }
        }

        return false;
    }

    /**
     * Advances every enemy by one frame according to its state. States 0 to 2 sit on their target
     * bubble and shrink back one state each time enemyDelay ms pass. State 3 carries the bubble
     * off in two 1500 ms legs. State 4 fades to a screen edge over 3000 ms. State 6 chases
     * bubbles. State 5 is finished and left alone.
     */
    public static void updateEnemies() {
        for (int i = 0; i < enemyCount; i++) {
            if (enemyStates[i] < 3) {

                Bubble enemyTarget;
                if ((enemyTarget = enemyTargets[i]) != null) {
                    if (enemyPaths[i] == -1) {

                        int enemyPath = i;

                        // The group slot is allocated lazily on the first update after addEnemy,
                        // at the target's position.
                        enemyPaths[enemyPath] = allocSlot(enemyTarget.x, enemyTarget.y, 0, -1);
                        setGroupSize(enemyPaths[enemyPath], 1, 4);
                    } else {
                        setSlotPosition2(enemyPaths[i], enemyTarget.x, enemyTarget.y);
                    }

                    if (enemyStates[i] > 0) {
                        enemyTimers[i] += BaseCanvas.frameTime;
                        if (enemyTimers[i] > enemyDelay) {
                            enemyTimers[i] = 0;
                            enemyStates[i] -= 1;
                            setGroupSize(enemyPaths[i], enemyStates[i] + 1, 4);
                        }
                    }
                }
            } else if (enemyStates[i] == 3) {
                // a2 and a3 tell whether the age was under 1500 ms before and after this frame;
                // the frame that crosses 1500 starts the second leg from the midpoint toward
                // (enemyEndX, enemyEndY).
                boolean a2 = enemyAges[i] < 1500;
                enemyAges[i] += BaseCanvas.frameTime;

                boolean a3 = enemyAges[i] < 1500;

                if (a2 && !a3) {
                    enemyFromPos[i] = enemyToPos[i];
                    enemyToPos[i] = (enemyEndX << 16) | (enemyEndY & 0xFFFF);
                }

                int a4 = enemyAges[i];
                int a5 = BaseCanvas.fixedOne;
                // Each leg maps its 1500 ms to 0..fixedOne: at 750 ms the parameter is half of
                // fixedOne, and at 2250 ms it is again half. From 3000 ms the parameter stays at
                // fixedOne, event 51 is raised and the enemy ends in state 5.
                if (a4 < 1500) {
                    a5 = BaseCanvas.fixedOne * a4 / 1500;
                } else if (a4 < 3000) {
                    a5 = BaseCanvas.fixedOne * a4 / 1500 - BaseCanvas.fixedOne;
                } else {
                    addEvent(51);
                    enemyStates[i] = 5;
                }

                int x1 = enemyFromPos[i] >> 16;
                int y1 = enemyFromPos[i] & 0xFFFF;
                int x2 = enemyToPos[i] >> 16;
                int y2 = enemyToPos[i] & 0xFFFF;
                // The control point sits a quarter of the canvas width left of the midpoint on the
                // first leg and right of it on the second, so the path swings out and back.
                BaseCanvas.quadBezier(x1, y1, ((x1 + x2) >> 1) + ((a3 ? -BaseCanvas.canvasWidth() : BaseCanvas.canvasWidth()) >> 2), (y1 + y2) >> 1, x2, y2, a5);

                setSlotPosition2(enemyPaths[i], BaseCanvas.bezierX, BaseCanvas.bezierY);
            } else if (enemyStates[i] == 4) {
                enemyAges[i] += BaseCanvas.frameTime;
                if (enemyAges[i] <= 3000) {

                    int x1 = enemyFromPos[i] >> 16;
                    int y1 = enemyFromPos[i] & 0xFFFF;
                    int x2 = enemyToPos[i] >> 16;
                    int y2 = enemyToPos[i] & 0xFFFF;
                    // The control point is an eighth of the canvas height below the midpoint, and
                    // the parameter runs from 0 to fixedOne over 3000 ms.
                    BaseCanvas.quadBezier(x1, y1, (x1 + x2) >> 1, ((y1 + y2) >> 1) + (BaseCanvas.canvasHeight() >> 3), x2, y2, BaseCanvas.fixedOne * enemyAges[i] / 3000);

                    setSlotPosition2(enemyPaths[i], BaseCanvas.bezierX, BaseCanvas.bezierY);
                } else {
                    enemyStates[i] = 5;

                    resetGroup(enemyPaths[i]);

                    enemyPaths[i] = -2;

                }
            } else if (enemyStates[i] == 6) {
                // A chasing enemy moves in a straight line from where it was when the target was
                // chosen to the target's current position, reaching it at 2000 ms.
                enemyAges[i] += BaseCanvas.frameTime;
                int enemyAge = enemyAges[i];
                Bubble enemyTarget = enemyTargets[i];
                if (enemyAge <= 2000) {
                    int ex = enemyFromPos[i] >> 16;
                    int ey = enemyFromPos[i] & 0xFFFF;
                    int x2 = ex + ((enemyTarget.x - ex) * enemyAge / 2000);
                    int y2 = ey + ((enemyTarget.y - ey) * enemyAge / 2000);

                    setSlotPosition2(enemyPaths[i], x2, y2);
                } else {
                    int sprIdx;
                    // The bubble is removed only while it is still on a grid (gridIndex not
                    // negative). Each removal uses up one of the chase count kept in enemyTimers,
                    // and floating bubbles left behind are dropped.
                    if ((sprIdx = enemyTarget.gridIndex) >= 0) {

                        removeBubble(enemyTarget);
                        dropFloatingBubbles(sprIdx);
                        enemyTimers[i]--;
                    }

                    if (enemyTimers[i] <= 0) {
                        startEnemyFade(i);
                    } else {
                        chooseEnemyTarget(i);
                    }
                }
            }

        }

    }

    /**
     * Moves an enemy one growth step, at most once until resetEnemyReady runs. It only acts while
     * the enemy is growing, has a target with flag 0x0001 clear, and is ready. From state 2 it
     * starts the carry-off (state 3), first toward the midpoint between the target and the end
     * point.
     */
    static void advanceEnemy(int e) {

        if (enemyStates[e] < 3 && enemyTargets[e] != null && (enemyTargets[e].flags & 0x0001) == 0 && enemyReady[e]) {
            if (enemyStates[e] == 2) {
                int enemyState = e;
                Bubble enemyTarget;
                if ((enemyTarget = enemyTargets[enemyState]) != null && enemyStates[enemyState] < 3) {
                    enemyStates[enemyState] = 3;
                    enemyFromPos[enemyState] = (enemyTarget.x << 16) | (enemyTarget.y & 0xFFFF);

                    int m = (enemyTarget.x + enemyEndX) >> 1;
                    int p = (enemyTarget.y + enemyEndY) >> 1;

                    enemyToPos[enemyState] = (m << 16) | (p & 0xFFFF);
                    enemyAges[enemyState] = 0;

                    setGroupSpeedMode(enemyPaths[enemyState], 1);
                }
            } else {
                enemyStates[e] = (enemyStates[e] + 1);
                enemyReady[e] = false;
            }

            // Group size follows the state: state 0 shows one unit, state 2 shows three.
            setGroupSize(enemyPaths[e], enemyStates[e] + 1, 4);
        }
    }

    private static void resetEnemyReady() {
        for (int i = 0; i < enemyCount; ++i) {
            enemyReady[i] = true;
        }
    }

    /**
     * In the chase state enemyTimers is reused as the number of bubbles left to remove; it starts
     * at four, and the enemy fades once it reaches zero.
     */
    private static void startEnemyChase(int e) {

        enemyStates[e] = 6;
        enemyTimers[e] = 4;
        chooseEnemyTarget(e);

        setGroupSize(enemyPaths[e], 1, 1);
        setGroupSpeedMode(enemyPaths[e], 1);
    }

    /**
     * Chooses the next chase target and restarts the chase timing from the enemy's current group
     * position. With no active bubbles the enemy is stopped, and with no actor having more than
     * one tile it fades.
     */
    private static void chooseEnemyTarget(int e) {
        if (activeBubbles == 0) {
            stopEnemy(e);
            return;
        }

        Bubble m = null;
        // up to ten tries to find a plain, attached bubble on a random actor
        for (int t = 0; t < 10; t++) {
            SpriteState m2 = null;
            for (int i = 0; i < 10; ++i) {
                SpriteState nm;
                // Each actor with more than one tile replaces the current pick when randomRange(0,
                // 2) returns 0, except the first such actor, which is always taken.
                if ((nm = actors[i]).tileW > 1 && ((m2 == null) || (BaseCanvas.randomRange(0, 2) == 0))) {
                    m2 = nm;
                }
            }

            if (m2 == null) {
                startEnemyFade(e);
                return;
            }
            if ((m = m2.tiles[BaseCanvas.randomRange(0, m2.tileW)]).type < 7 && m.dropState == -1
                    && (m.flags & 0x0001) == 0 && (m.flags & 0x4000) == 0) {
                break;
            }
        }

        if (m == null) {
            startEnemyFade(e);
            return;
        }

        enemyTargets[e] = m;

        int d = activeSlots[enemyPaths[e]][0];
        int p = activeSlots[enemyPaths[e]][1];
        enemyFromPos[e] = (d << 16) | (p & 0xFFFF);

        enemyAges[e] = 0;
    }

    /**
     * Three effect slots; must run before startEffect or updateEffects, which use the arrays
     * without null checks.
     */
    private static void initEffects() {
        effectSprites = new Sprite[3];
        effectTargets = new Bubble[3];
        effectKinds = new int[3];
        effectTypes = new int[3];
        effectAges = new int[3];
        effectPositions = new int[3];
        effectRetries = new int[3];
    }

    private static void releaseEffects() {
        stopEffects();

        effectSprites = null;
        effectTargets = null;
        effectKinds = null;
        effectTypes = null;
        effectAges = null;
        effectPositions = null;
        effectRetries = null;
    }

    private static void stopEffects() {
        for (int i = 0; i < 3; i++) {
            if (effectSprites[i] != null) {
                Sprite.remove(effectSprites[i]);
                effectSprites[i] = null;
            }
        }
    }

    /**
     * Each effect runs in phases by age. Up to 500 ms it eases from its start position onto the
     * target bubble. From 500 to 2000 ms it sits on the bubble, and on the first frame of that
     * phase it changes the bubble's type. After 2000 ms it tries to step to a neighbour, up to ten
     * times, and then ends with an animation.
     */
    private static void updateEffects() {
        for (int i = 0; i < 3; ++i) {
            if (effectSprites[i] != null) {
                boolean a2 = effectAges[i] > 500;
                effectAges[i] += BaseCanvas.frameTime;

                int a = effectAges[i];
                Bubble d = effectTargets[i];

                if (a <= 500) {
                    int p = effectPositions[i] >> 16;
                    int q = effectPositions[i] & 0xffff;
                    int r = d.x;
                    int s = d.y;
                    // Half a turn spread over 500 ms gives a cosine running from 1 to -1.
                    int m = BaseCanvas.cos(a * (BaseCanvas.fullTurn >> 1) / 500);

                    // eased progress from 0 to 1
                    int v = (BaseCanvas.fixedOne - m) >> 1;

                    // At 250 ms the cosine is 0 and v is half of fixedOne, so the sprite is
                    // halfway between its start and the bubble.
                    Sprite.setPosition(effectSprites[i], p + BaseCanvas.fixedToInt((r - p) * v), q + BaseCanvas.fixedToInt((s - q) * v));
                } else if (a <= 2000) {
                    Sprite.setPosition(effectSprites[i], d.x, d.y);
                    // a2 was false on the previous frame only on the first frame past 500 ms, so
                    // the conversion and slot request 21 happen once per visit and only when the
                    // type differs.
                    if (!a2
                            && (d.type != effectTypes[i])) {
                        d.type = effectTypes[i];
                        d.refresh();

                        requestSlot(21);
                    }
                } else {
                    effectRetries[i] = (effectRetries[i] + 1);

                    if (effectRetries[i] < 10) {
                        boolean a3 = true;
                        // If the planned neighbour is no longer walkable, a new direction is
                        // chosen that avoids going straight back, the opposite side, unless that
                        // is the only way left.
                        if (!isWalkable(effectTargets[i].neighbours[effectKinds[i]])) {
                            a3 = chooseEffectTarget(i, Bubble.oppositeSide[effectKinds[i]]);
                        }

                        if (a3) {
                            Bubble m2 = effectTargets[i].neighbours[effectKinds[i]];
                            // Two effects must not head for the same bubble, so a clash picks a
                            // direction other than the current one.
                            for (int j = 0; j < 3; ++j) {
                                if (j != i && effectSprites[j] != null && (m2 == effectTargets[j])) {
                                    a3 = chooseEffectTarget(i, effectKinds[i]);

                                    break;
                                }
                            }
                            if (a3) {
                                resetNode(i);
                            }
                            continue;
                        }
                    }
                    // After ten steps, or with nowhere to go, the sprite plays its closing
                    // animation on sheet 49 and the slot is freed; the sprite is not removed with
                    // Sprite.remove here.
                    Sprite.playAnimation(effectSprites[i], sprites2[49], 12, 10);

                    effectSprites[i] = null;
                }
            }
        }

    }

    /**
     * Starts an effect on bubble v in the first free slot and silently does nothing when all three
     * are busy. The type it converts bubbles to is v.type - 29, and t is the direction to avoid on
     * the first step.
     */
    static final void startEffect(Bubble v, int t) {
        int orbit = -1;
        for (int i = 0; i < 3; ++i) {
            if (effectSprites[i] == null) {
                orbit = i;
                break;
            }
        }

        if (orbit == -1) {
            return;
        }

        effectTargets[orbit] = v;
        effectTypes[orbit] = v.type - 29;
        effectAges[orbit] = 0;
        effectRetries[orbit] = 0;
        chooseEffectTarget(orbit, t);
        effectSprites[orbit] = Sprite.create(sprites2[49], effectTypes[orbit], v.x, v.y, 0 + effectKinds[orbit], 100, 20, 1);
        resetNode(orbit);
    }

    static final void stopEffectsFor(Bubble a) {
        for (int i = 0; i < 3; ++i) {
            if (effectSprites[i] != null && effectTargets[i] == a) {
                Sprite.remove(effectSprites[i]);
                effectSprites[i] = null;
            }
        }
    }

    /**
     * Fills candidateSlots with every walkable neighbour direction of effect t's bubble except s
     * and picks one at random. When none is found it falls back to s itself if s is walkable.
     * Passing -1 excludes nothing and turns off the fallback. For example, with only direction s
     * walkable the result is s, and with no walkable neighbour the call returns false and
     * effectKinds stays unchanged.
     */
    private static boolean chooseEffectTarget(int t, int s) {
        Bubble v = effectTargets[t];
        int count = 0;
        for (int i = 0; i < 6; ++i) {
            if (i != s && isWalkable(v.neighbours[i])) {
                candidateSlots[count++] = i;
            }
        }

        if (count > 0) {
            effectKinds[t] = candidateSlots[BaseCanvas.randomRange(0, count)];
            return true;
        } else if (count == 0 && s != -1 && isWalkable(v.neighbours[s])) {
            effectKinds[t] = s;
            return true;
        }

        return false;
    }
}

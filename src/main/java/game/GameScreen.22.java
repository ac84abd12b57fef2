/*
 * Runs the bubble-shooter play screen from static state, handling aiming, endless-mode row
 * generation, level loading and scripted triggers. Each frame, updateAimLine traces the dotted aim
 * path. In endless mode, loadLevel picks a row of per-level tables indexed by spawnCursor, and
 * each updateEndlessRow call uses those tables, and the pattern fillRandomRows writes into
 * bubbleCounts, to colour a fresh line of eleven bubbles. Triggers are read once by loadTriggers.
 * runTriggers then compares them against the bit flags that updateTriggerFlags derives from game
 * state, and queues events with addEvent. loadLevelFile builds the stage sprites in two passes
 * over a packed record list, and releaseSprites frees them.
 */
package game;

/**
 * All state is static, so only one play screen exists, and every method reads and writes the same
 * fields.
 */
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {

    private static int mapHeight;
    private static int elapsedTime;
    private static String[] codeNames = {"W890", "K850", "K800", "K790", "W580", "W760", "W980", "W850", "G502", "S500"};
    private static int readPos;
    private static Sound sound = null;
    public static boolean[] achievementShown;
    private static boolean paused3 = false;
    private static int[] stepCounts = {4};
    public static boolean achievementDone;
    public static int shotsFired;
    public static int gameMode;
    static int[] itemValues = new int[13];
    private static short[] bonusRowsB = new short[6];
    private static short[] bonusRowsC = new short[6];

    // Set whenever the bubble layout changes.
    public static boolean layoutDirty = false;

    public static boolean demoMode;
    public static int difficulty = 1;
    private static int shootSoundDuration;
    private static int fallingDelay;
    private static int balloonHits;
    private static int elapsedTicks;
    private static int birdHits;
    private static int idleTicks;
    private static int doubleTimer;
    private static int lastScore;
    public static int clip;
    public static int levelDepth;
    public static int levelRows;
    private static Sound[] levelSprites = null;
    private static Sound[][] spriteGrid = null;
    public static int[] unlockFlags;
    private static int handedness = 0;
    private static Sound cursorSprite3 = null;
    private static Sound ceilingSprite = null;
    private static int[] pathPoints = {152, 299, 189, 241, 145, 239, 181, 179, 134, 179, 102, 159, 61, 131, 101, 98};
    /**
     * Actor slots; slot 0 holds the bubble that anchors the endless-mode grid.
     */
    static SpriteState[] actors = new SpriteState[10];
    private static short[] buttonIds;
    private static int centerX;
    private static int baseY2;
    private static int altBaseY;
    private static int angleAcc;
    private static int remainingTime;
    private static int currentBubble;
    public static int bestScore;
    private static int m_endless_templateRef;
    private static int m_endless_noisePow;
    private static int m_endless_strandLen;
    private static int sinIndex;
    private static int bubbleColor;
    private static boolean animating;
    private static int hardMode;
    private static int phase;
    private static Sprite[] bubbleSprites3 = new Sprite[10];
    private static int endlessLevelCount;
    private static byte[] frequencyTable;
    private static byte[] levelCountTable;
    private static int[] allowedPowerups;
    private static byte[] startPowerupTable;
    private static byte[] resetPowerupTable;
    private static byte[] powerupStepTable;
    private static byte[] levelParamTableS;
    private static byte[] levelParamTableT;
    private static byte[] levelParamTableU;
    /**
     * Per-level cumulative percentage tables; lookupDistribution turns a roll from 0 to 99 into an
     * index of each table, used as the number of triples or doubles in the row pattern.
     */
    private static byte[][] tripleChances;
    private static byte[][] doubleChances;
    private static int m_endless_totalLinesIteration;
    private static int killsInWave;
    private static int pendingRewards;
    private static int spawnCursor;
    private static int m_endless_currentLinePowerupProbability;
    /**
     * Colour pattern for the eleven row columns, indexed by column + 5, so column -5 maps to 0 and
     * column 5 maps to 10.
     */
    private static int[] bubbleCounts;
    private static int m_endless_bubbleBottomY;
    private static int destroyedBubbles;
    private static int baseHeight;
    private static int rowCount;
    private static int heightCopy;
    private static int levelIndex0;
    private static boolean triggersLoaded;
    private static int altBaseFlag;
    private static int altBaseActive;
    private static int pendingSpawns;
    private static int pendingKills;
    /**
     * Parallel trigger tables, filled by loadTriggers and capped at 50 entries; triggerOrder
     * permutes them so one-shot triggers can be removed by swapping.
     */
    private static int[] triggerActions = new int[50];
    private static int[] triggerFlags = new int[50];
    private static int[] triggerMustBeTrue = new int[50];
    private static int[] triggerMustBeFalse = new int[50];
    private static int[] triggerSwitchedOn = new int[50];
    private static int[] triggerSwitchedOff = new int[50];
    private static int[] triggerOrder = new int[50];
    private static int triggerCount;
    /**
     * Trigger condition bits for this update; prevFlags holds the previous update's bits, and
     * setFlags and clearFlags collect the edges between the two.
     */
    private static int curFlags;
    private static int setFlags;
    private static int clearFlags;
    private static int prevFlags;
    /**
     * Bits 9 and 11 stay set here once their timers have fired, so the matching conditions remain
     * true afterwards.
     */
    private static int latchedFlags;
    private static Animation playerWidget;
    private static Sprite dangerSprite;
    private static int panelX1;
    private static int panelY1;
    private static Animation bossWidget;
    private static Sprite buttonSprite;
    private static int buttonSpacing;
    private static int panelX2;
    private static int panelY2;
    private static Animation ammoWidget;
    private static int panelX3;
    private static int panelY3;
    private static Animation exitBackground;
    private static int panelX4;
    private static int panelY4;
    private static Animation bigBubbleAnim;
    private static Animation[] stageSprites;
    private static Animation[] stageSprites2;
    private static Sprite topSprite;
    private static Sprite[] rowSprites2;
    private static Sprite[] altRowSprites;
    private static Sprite[] staticSprites;
    public static Animation[] sprites2;

    private static void updateAimLine() {
        if (removeEvent(42)) {
            hardMode = 0;
            layoutDirty = true;
        }
        if (removeEvent(43)) {
            hardMode = 1;
            layoutDirty = true;
        }

        // The top 16 bits of angleAcc give the aim angle as a table index. The Y speed reads the
        // same table 256 entries further on.
        sinIndex = (angleAcc >> 16) + 512;
        if (bubbleColor != currentBubble) {
            bubbleColor = currentBubble < 7 ? currentBubble : 7;
            bubbleColor = currentBubble;
        }

        int speedX = sinLookup(sinIndex);
        int speedY = sinLookup(sinIndex + 256);
        // Events 42 and 43 switch hardMode, which gives a longer guide: 10 dots instead of 7, and
        // a floor 50% of the screen height above the launcher instead of 40%.
        int maxSteps = hardMode == 1 ? 10 : 7;
        int yOffset = hardMode == 1 ? 50 : 40;
        int floorY = baseY2 - yOffset * getScreenHeight() / 100;
        // phase cycles through 0 to 311 using the frame time, so subStep runs from 0 to 14. For
        // example, phase 156 gives 15*156/312 = 7. Dots are 15 speed-steps apart, so this offset
        // slides the dots along the line and wraps back without a visible jump.
        int subStep = 15 * phase / 312;
        phase += frameDelta;
        if (phase >= 312) {
            phase %= 312;
        }
        int baseY;
        // While a pause mode from setPauseTimer is active, the line starts from the launcher Y
        // saved at that call instead of the live baseY2.
        if (altBaseFlag > 0) {
            baseY = altBaseY;
        } else {
            baseY = baseY2;
        }
        // positions are 16.16 fixed point
        int x = (centerX << 16) + (subStep + 30) * speedX;
        int y = (baseY - 38 << 16) + (subStep + 30) * speedY;
        int dx = speedX * 15;
        int dy = speedY * 15;
        boolean finished = false;
        // Walks the ten guide sprites. Each visible dot is 15 steps past the previous one.
        // Crossing a side wall mirrors the point back inside and reverses dx. The first dot that
        // hits a wall tile or bubble, goes past maxSteps or rises above floorY ends the line, and
        // every later sprite is hidden. Nothing shows while animating is false.
        for (int i = 0; i < 10; i++) {
            if (!finished && animating) {
                if (x < Bubble.leftWall) {
                    x += 2 * (Bubble.leftWall - x);
                    dx = -dx;
                } else if (x > Bubble.rightWall) {
                    x -= 2 * (x - Bubble.rightWall);
                    dx = -dx;
                }
                boolean blocked = Bubble.isBlocked(x, y, 19) || findBubbleAt(x, y);
                if (!blocked && i < maxSteps && y >> 16 >= floorY) {
                    Sprite.moveTo(bubbleSprites3[i], x >> 16, y >> 16);
                    Sprite.setLayer(bubbleSprites3[i], bubbleColor);
                    Sprite.setVisible(bubbleSprites3[i], true);
                    x += dx;
                    y += dy;

                    continue;
                } else {
                    finished = true;
                }
            }
            Sprite.setVisible(bubbleSprites3[i], false);
        }
    }

    // Searches the cumulative chance table (0 = triples, 1 = doubles) of the current level for the roll.
    private static int lookupDistribution(int tableIndex, int value) {
        byte[] data;
        if (tableIndex == 0) {
            data = tripleChances[spawnCursor];
        } else {
            data = doubleChances[spawnCursor];
        }
        int length = data.length;
        int result = length >> 1;
        while (result != 0 && result != length) {
            if (value < data[result]) {
                if (value > data[result - 1]) {
                    return result;
                }
                result--;
                continue;
            }
            if (value == data[result]) {
                return result;
            }
            result++;
        }
        return 0;
    }

    private static void fillRandomRows() {
        int triples = lookupDistribution(0, randomBelow(100));
        int doubles = lookupDistribution(1, randomBelow(100));
        int tripleCells = triples * 3;
        // Caps the doubles so that they and the triples fit in eleven cells. For example, with 2
        // triples (6 cells) and 3 doubles rolled, 6 > 5, so doubles becomes 5 >> 1 = 2.
        if (doubles << 1 > 11 - tripleCells) {
            doubles = 11 - tripleCells >> 1;
        }
        new StringBuffer().append("num of triples: ").append(triples).toString();
        new StringBuffer().append("num of doubles: ").append(doubles).toString();
        int remaining = 12 - tripleCells;
        int nextPos = 0;
        int bitmask = 0;
        // Triples go in left to right. Each starts a random distance at or after the end of the
        // previous one, takes one random colour for three cells and sets their bits in bitmask.
        // For example, with one triple, remaining is 9 and the start falls in 0 to 8, which keeps
        // the triple within cells 0 to 10.
        for (int i = 0; i < triples; i++) {
            int value = randomBelow(frequencyTable[spawnCursor]);
            nextPos += randomBelow(remaining - nextPos);
            new StringBuffer().append("filling triple at pos: ").append(nextPos).toString();
            bitmask |= 7 << nextPos;
            bubbleCounts[nextPos++] = value;
            bubbleCounts[nextPos++] = value;
            bubbleCounts[nextPos++] = value;
            remaining += 3;
        }

        // Each double starts at a random cell and steps forward, wrapping at 11, to the first cell
        // whose bit is clear. It then takes that cell and the one after it, where cell 11 wraps to
        // 0.
        for (int i = 0; i < doubles; i++) {
            int value = randomBelow(frequencyTable[spawnCursor]);
            int idx;
            for (idx = randomBelow(11); (bitmask & 1 << idx) != 0; idx = (idx + 1) % 11) {
                ;
            }
            new StringBuffer().append("filling double at pos: ").append(idx).toString();
            bitmask |= 1 << idx;
            bubbleCounts[idx++] = value;
            int next = idx == 11 ? 0 : idx;
            bitmask |= 1 << next;
            bubbleCounts[next] = value;
        }
        // 0x7FF has the eleven cell bits set; any cell that no triple or double filled gets its
        // own random colour.
        if ((bitmask ^ 0x7FF) != 0) {
            for (int j = 0; j < 11; j++) {
                if ((bitmask & 1 << j) == 0) {
                    bubbleCounts[j] = randomBelow(frequencyTable[spawnCursor]);
                }
            }
        }
    }

    /**
     * Takes a pooled bubble with colour 39 and places it at the given grid column and row. The
     * bubble at column 0, row 0 is marked with 0x4000. The given flags are added before update and
     * finish.
     */
    private static Bubble createBubble(int type, int angle, int col, int row, int flags) {
        Bubble p = Bubble.obtain();
        if (col == 0 && row == 0) {
            p.flags |= 0x4000;
        }
        p.color = 39;
        placeBubble(p, 0, col, row);
        p.flags |= flags;
        p.update();
        p.finish();

        return p;
    }

    /**
     * Adds one line of eleven bubbles. Every other line starts at column -1, which shifts it half
     * a cell, and the screen anchor moves 9 pixels left to match. The new centre bubble takes over
     * actor slot 0 and the 0x4000 marker from the old one. New bubbles carry 0x400000, which
     * bubbleDestroyed counts, and 4, which is cleared when they are coloured.
     */
    private static void updateEndlessRow() {
        layoutDirty = true;
        Bubble.needsRefresh = true;
        boolean odd = (m_endless_totalLinesIteration & 1) != 0;
        Bubble oldPivot = actors[0].tileset;
        int col = odd ? -1 : 0;
        Bubble pivot = createBubble(39, 0, col, 1, 0x400004);
        for (int i = 1; i <= 5; i++) {
            createBubble(39, 0, col + i, 1, 0x400004);
            createBubble(39, 0, col - i, 1, 0x400004);
        }
        actors[0].tileset = pivot;
        oldPivot.flags &= ~0x4000;
        pivot.flags |= 0x4000;
        setSlotPosition(0, (getScreenWidth() >> 1) + (odd ? -9 : 0) << 16, m_endless_bubbleBottomY);
        // The powerup chance grows by the level's step on every line until a roll below it
        // succeeds. It then drops to the level's reset value.
        m_endless_currentLinePowerupProbability += powerupStepTable[spawnCursor];
        int lineMask = 0;
        new StringBuffer().append("m_endless_currentLinePowerupProbability ").append(m_endless_currentLinePowerupProbability).toString();
        if (m_endless_currentLinePowerupProbability > randomBelow(100)) {
            m_endless_currentLinePowerupProbability = resetPowerupTable[spawnCursor];
            int count = 1;
            // The powerup count starts at 1 and grows with chance 1/4 per try, up to the level's
            // limit.
            while (count < levelCountTable[spawnCursor] && randomBelow(4) == 0) {
                count++;
            }
            // mask starts with all eleven column bits set. Each pass clears one bit, chosen
            // through findBit with a random rank from 1 to the number of bits still set. Inverting
            // the mask leaves exactly the cleared columns as powerup columns.
            int mask = 2047;
            for (int j = 0; j < count; j++) {
                mask ^= 1 << findBit(mask, randomBelow(11 - j) + 1);
            }
            lineMask = ~mask;
        }
        // Only bubbles with countdown 0 are coloured. On even lines, a countdown-0 bubble in
        // column -5 is removed and flagged 0x10000. All other bubbles shift by -col, so on odd
        // lines the columns move one to the right, and their countdown goes down by one.
        for (int i = 0; i < Bubble.bubbleCount; i++) {
            Bubble b = Bubble.bubbles[i];
            if (b.index >= 0) {
                if (!odd && b.countdown == 0 && b.column == -5) {
                    removeBubble(b);
                    b.flags |= 0x10000;
                } else {
                    if (b.countdown == 0) {
                        b.flags &= ~4;
                        if ((1 << b.column + 5 & lineMask) != 0) {
                            int powerups = allowedPowerups[spawnCursor];
                            int count = randomBelow(bitCount(powerups)) + 1;
                            int bit = findBit(powerups, count);
                            b.color = buttonIds[bit];
                        } else if (pendingRewards == 0) {
                            b.color = randomBelow(frequencyTable[spawnCursor]);
                        } else {
                            b.color = bubbleCounts[b.column + 5];
                        }
                    }
                    b.column -= col;
                    b.countdown--;
                }
            }
        }
        m_endless_totalLinesIteration++;
    }

    private static void loadLevel(int id) {
        // The info text gets the id before clamping, but ids past the last endless level reuse
        // that level's tables.
        setInfoText(id);
        if (id >= endlessLevelCount) {
            id = endlessLevelCount - 1;
        }
        spawnCursor = id;
        // Clears per-level counters and loads the level's starting powerup chance and other
        // parameters, so that updateEndlessRow begins from fresh values.
        remainingTime = 0;
        Bubble.pendingCount = 0;
        killsInWave = 0;
        m_endless_currentLinePowerupProbability = startPowerupTable[spawnCursor];
        m_endless_templateRef = levelParamTableS[spawnCursor];
        m_endless_noisePow = levelParamTableT[spawnCursor];
        m_endless_strandLen = levelParamTableU[spawnCursor];
        new StringBuffer().append("m_endless_currentLevel ").append(spawnCursor).toString();
        new StringBuffer().append("m_endless_allowed_powerups: ").append(Integer.toBinaryString(allowedPowerups[spawnCursor])).toString();
    }

    /**
     * Counts destroyed bubbles only in mode 2 outside demo play. killsInWave counts only bubbles
     * created by updateEndlessRow. The unlock fires once, at exactly 1000 destroyed, and only
     * while unlockFlags[3] is still 0.
     */
    public static final void bubbleDestroyed(Bubble p) {
        if (gameMode != 2 || demoMode) {
            return;
        }
        if ((p.flags & 0x400000) != 0) {
            killsInWave++;
        }
        destroyedBubbles++;
        new StringBuffer().append("endless mode destroyed bubbles: ").append(destroyedBubbles).toString();
        if (destroyedBubbles == 1000 && unlockFlags[3] == 0) {
            unlockFlags[3] = 1;
            showWarning(3);
            achievementDone = true;
        }
    }

    /**
     * Exceptions are printed and swallowed. Fields after the failing step keep their old values,
     * including triggersLoaded and the pending counters.
     */
    private static void loadLevelData(byte[] packed) {
        try {
            levelIndex0 = shotsFired;
            Bubble.load(packed);
            Bubble.needsRefresh = true;
            // The X position is the screen centre. The Y position equals (clip - 8) << 16 in 16.16
            // form, since 65536 + 1048576 is 17 << 16; for example, clip 100 gives a Y of 92.
            setSlotPosition(levelIndex0, getScreenWidth() >> 1 << 16, (clip + 9 << 16) - 65536 - 1048576);
            rowCount = 13;
            heightCopy = baseHeight = getScreenHeight();
            triggersLoaded = false;
            pendingSpawns = 0;
            pendingKills = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A positive mode makes updateAimLine start from altBaseY, which is a copy of baseY2 taken
     * here.
     */
    private static void setPauseTimer(int mode, int count) {
        altBaseFlag = mode;

        altBaseActive = 1;
        altBaseY = baseY2;
    }

    /**
     * curFlags is set to -1 so the next updateTriggerFlags sees every bit as previously on. After
     * that update, setFlags is 0, so nothing counts as switched on, and every bit that is now off
     * lands in clearFlags.
     */
    private static void resetTriggers() {
        prevFlags = 0;
        curFlags = -1;
        setFlags = 0;
        clearFlags = 0;

        for (int i = 0; i < 50; i++) {
            triggerOrder[i] = i;
        }
    }

    /**
     * Reads a count, capped at 50, of seven-int records. Each record is copied trigcount times
     * into the trigger tables, and copies past 50 total are dropped. The final updateTriggerFlags
     * sets the baseline for edge detection. On a read exception, the triggers stored so far
     * remain.
     */
    private static void loadTriggers(byte[] data) {
        triggerCount = 0;

        try {
            int count = readInt(data);
            new StringBuffer().append("Total triggers ").append(count).toString();

            if (count >= 50) {
                new StringBuffer().append("count ").append(count).toString();
                count = 50;
            }

            while (count-- > 0) {
                int flags = readInt(data);
                new StringBuffer().append("flags ").append(flags).toString();
                int trigcount = readInt(data);
                new StringBuffer().append("trigcount ").append(trigcount).toString();
                int mustbetrue = readInt(data);
                new StringBuffer().append("mustbetrue ").append(mustbetrue).toString();
                int mustbefalse = readInt(data);
                new StringBuffer().append("mustbefalse ").append(mustbefalse).toString();
                int switchedOn = readInt(data);
                new StringBuffer().append("switchedOn ").append(switchedOn).toString();
                int switchedOff = readInt(data);
                new StringBuffer().append("switchedOff ").append(switchedOff).toString();
                int action = readInt(data);
                new StringBuffer().append("action ").append(action).toString();

                while (trigcount-- > 0) {
                    if (triggerCount < 50) {
                        triggerActions[triggerCount] = action;
                        triggerFlags[triggerCount] = flags;
                        triggerMustBeTrue[triggerCount] = mustbetrue;
                        triggerMustBeFalse[triggerCount] = mustbefalse;
                        triggerSwitchedOn[triggerCount] = switchedOn;
                        triggerSwitchedOff[triggerCount] = switchedOff;
                        triggerCount++;
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        updateTriggerFlags();
    }

    /**
     * Checks the active triggers in triggerOrder. A trigger fires when all mustbetrue bits are on,
     * all mustbefalse bits are off, and all switchedOn and switchedOff bits appear in this run's
     * edge sets. For example, curFlags 0x7 satisfies mustbetrue 0x3 and mustbefalse 0x8.
     */
    private static void runTriggers() {
        clearFlags = 0;
        setFlags = 0;
        updateTriggerFlags();

        int i = 0;
        while (i < triggerCount) {
            int cur = triggerOrder[i];
            int flags = triggerFlags[cur];
            int mustbetrue = triggerMustBeTrue[cur];
            int mustbefalse = triggerMustBeFalse[cur];
            int switchedOn = triggerSwitchedOn[cur];
            int switchedOff = triggerSwitchedOff[cur];

            if ((curFlags & mustbetrue) == mustbetrue && (~curFlags & mustbefalse) == mustbefalse && (setFlags & switchedOn) == switchedOn && (clearFlags & switchedOff) == switchedOff) {
                addEvent(triggerActions[cur]);
                // one-shot triggers are swapped out of the active range
                if ((flags & 0x01) != 0) {
                    // The fired entry swaps with the last active one and the count shrinks. i does
                    // not advance, so the swapped-in trigger is checked next.
                    int p = i;
                    if (i < triggerCount) {
                        triggerCount--;
                        int swap = triggerOrder[triggerCount];
                        triggerOrder[triggerCount] = triggerOrder[p];
                        triggerOrder[p] = swap;
                    }
                } else {
                    i++;
                }
                // Recomputing after each firing adds any new edges to setFlags and clearFlags; the
                // run cleared both only once at its start.
                updateTriggerFlags();
            } else {
                i++;
            }
        }
    }

    /**
     * Bit 0 is set when elapsedTicks is 1. Bits 1 to 6 are set by the danger sprite in state 0,
     * the button sprite reaching buttonSpacing, blinking, the focus actor's counter being a
     * positive multiple of itemValues[0], a pending drop, and Bubble.state 1. Bits 7 and 8 compare
     * bestScore with thresholds, except on difficulty 2.
     */
    private static void updateTriggerFlags() {
        prevFlags = curFlags;
        curFlags = 0;

        int bcValue = elapsedTicks;

        if (bcValue == 1) {
            curFlags = curFlags | 1;
        }

        if (hasDanger()) {
            curFlags = curFlags | 2;
        }

        if (buttonSprite != null && Sprite.getState(buttonSprite) == buttonSpacing) {
            curFlags = curFlags | 4;
        }

        if (Bubble.blinking) {
            curFlags = curFlags | 8;
        }

        int interval = itemValues[0];
        short counter;

        if (Bubble.focus != null && Bubble.focus.index >= 0 && (counter = actors[Bubble.focus.index].clipW) > 0 && counter % interval == 0) {
            curFlags = curFlags | 16;
        }

        if (Bubble.pendingDrop) {
            curFlags = curFlags | 32;
        }

        if (Bubble.state == 1) {
            curFlags = curFlags | 64;
        }

        if (difficulty != 2) {
            if (bestScore > itemValues[1]) {
                curFlags |= 1 << 7;
            }
            if (bestScore > itemValues[2]) {
                curFlags |= 1 << 8;
            }
        }

        // When idleTicks passes itemValues[3], bit 10 is set for this update only, bit 9 latches,
        // and the counter restarts. A threshold of 0 or less turns this off. Bits 11 and 12 work
        // the same way with doubleTimer.
        int ready = itemValues[3];
        if (ready > 0) {
            if (idleTicks > ready) {
                latchedFlags = latchedFlags | 1 << 9;
                curFlags = curFlags | 1 << 9;
                curFlags = curFlags | 1 << 10;
                idleTicks = 0;
            } else if ((latchedFlags & 1 << 9) != 0) {
                curFlags = curFlags | 1 << 9;
            }
        }

        ready = itemValues[4];
        if (ready > 0) {
            if (doubleTimer > ready) {
                latchedFlags = latchedFlags | 1 << 11;
                curFlags = curFlags | 1 << 11;
                curFlags = curFlags | 1 << 12;
                doubleTimer = 0;
            } else if ((latchedFlags & 1 << 11) != 0) {
                curFlags = curFlags | 1 << 11;
            }
        }

        // flags that turned on and flags that turned off since the last update
        setFlags = setFlags | (prevFlags ^ curFlags) & curFlags;
        clearFlags = clearFlags | (prevFlags ^ curFlags) & prevFlags;
    }

    private static void initSprites() {
        // Handedness swaps which of entries 16 and 17 is the player widget and which is the boss
        // widget. Widgets that are already set are kept, so only the panel anchors, at the bottom
        // centre of the screen, are recomputed on later calls.
        if (handedness == 0) {
            if (playerWidget == null)
                playerWidget = sprites2[16];
            if (bossWidget == null)
                bossWidget = sprites2[17];
        } else {
            if (playerWidget == null)
                playerWidget = sprites2[17];
            if (bossWidget == null)
                bossWidget = sprites2[16];
        }
        if (ammoWidget == null)
            ammoWidget = sprites2[15];

        if (exitBackground == null)
            exitBackground = sprites2[37];

        panelX1 = getScreenWidth() >> 1;
        panelY1 = getScreenHeight();

        panelX2 = getScreenWidth() >> 1;
        panelY2 = getScreenHeight();

        panelX3 = getScreenWidth() >> 1;
        panelY3 = getScreenHeight();

        panelX4 = getScreenWidth() >> 1;
        panelY4 = getScreenHeight();
    }

    private static boolean hasDanger() {
        if (dangerSprite != null && Sprite.getState(dangerSprite) == 0) {
            return true;
        }

        return false;
    }

    /**
     * loadLevelFile must have run first, since all four sprite arrays are dereferenced here. The
     * animation references are only cleared, not released.
     */
    private static void releaseSprites() {
        Sprite.release(topSprite);
        topSprite = null;

        for (int i = 0; i < rowSprites2.length; i++) {
            Sprite.release(rowSprites2[i]);
            rowSprites2[i] = null;
        }

        for (int i = 0; i < altRowSprites.length; i++) {
            Sprite.release(altRowSprites[i]);
            altRowSprites[i] = null;
        }

        for (int i = 0; i < staticSprites.length; i++) {
            Sprite.release(staticSprites[i]);
            staticSprites[i] = null;
        }

        bigBubbleAnim = null;

        for (int i = 0; i < stageSprites.length; i++) {
            stageSprites[i] = null;
        }

        for (int i = 0; i < stageSprites2.length; i++) {
            stageSprites2[i] = null;
        }
    }

    /**
     * Each record is a type byte, then X and Y shorts. Type 1 adds three shorts, types 2 and 3 add
     * three shorts, and type 4 adds four shorts. Records of any other type have nothing after the
     * position.
     */
    private static void loadLevelFile(boolean onlyStatics, int levelIndex) {
        loadResource("/29");

        byte[] data = BaseCanvas.loadData(levelIndex);

        BaseCanvas.closeResource();

        {
            int numstatic = 0;
            int numcollide = 0;
            int numdecor = 0;

            // There is one background sheet and one foreground sheet, so the sheet index b in type
            // 2 and type 3 records must be 0.
            int numbgs = 1;
            int numfgs = 1;

            int[] staticbase = new int[numbgs];
            int[] collidebase = new int[numfgs];
            boolean[] usedS = new boolean[numbgs];
            boolean[] usedC = new boolean[numfgs];

            for (int i = 0; i < usedS.length; i++) {
                staticbase[i] = 0;
                usedS[i] = false;
            }

            for (int i = 0; i < usedC.length; i++) {
                collidebase[i] = 0;
                usedC[i] = false;
            }

            stageSprites = new Animation[numbgs];
            stageSprites2 = new Animation[numfgs];
            rowSprites2 = null;
            altRowSprites = null;
            staticSprites = null;

            // first pass: count the entries and collect the frames each sheet needs
            readPos = 0;

            int readpos = 0;

            while (readPos < data.length) {
                int type = data[readPos++] & 0xFF;

                short posX = readShort(data);
                short posY = readShort(data);

                switch (type) {
                case 1:
                    short numofframes = readShort(data);
                    short delay = readShort(data);
                    short frame = readShort(data);

                    // Frame numbers become bits in an int mask, so buildMask is given only the
                    // frames used; this keeps frames to 0 to 31.
                    int mask = 1 << frame;

                    if (!onlyStatics) {
                        loadResource("/30");
                        bigBubbleAnim = buildMask(numofframes, mask, true, true);
                        BaseCanvas.closeResource();
                    }

                    // The top sprite is created in the first pass. With onlyStatics, it uses
                    // whatever bigBubbleAnim already holds, because resource /30 is not loaded.
                    topSprite = Sprite.create(bigBubbleAnim, frame, posX, posY, delay, readpos + 1, 20, 4);

                    break;

                case 2:
                    short b = readShort(data);
                    short e = readShort(data);
                    short f = readShort(data);
                    int k = 1 << f;

                    // Collects the frames each background sheet needs, so resource /31 is decoded
                    // only for those frames.
                    staticbase[b] |= k;

                    usedS[b] = true;
                    numstatic++;

                    break;

                case 3:
                    b = readShort(data);
                    e = readShort(data);
                    f = readShort(data);
                    k = 1 << f;

                    collidebase[b] |= k;

                    usedC[b] = true;
                    numcollide++;

                    break;

                case 4:
                    b = readShort(data);
                    e = readShort(data);
                    f = readShort(data);
                    k = readShort(data);
                    numdecor++;

                    break;
                }

                readpos++;
            }

            // The sheet resources are loaded only when onlyStatics is false. Otherwise the second
            // pass builds sprites from the freshly allocated arrays.
            if (!onlyStatics) {
                loadResource("/31");
                for (int g = 0; g < numbgs; g++) {
                    if (usedS[g]) {
                        stageSprites[g] = buildMask(g, staticbase[g], true, true);
                    }
                }

                BaseCanvas.closeResource();

                loadResource("/32");
                for (int g = 0; g < numfgs; g++) {
                    if (usedC[g]) {
                        stageSprites2[g] = buildMask(g, collidebase[g], true, true);
                    }
                }
                BaseCanvas.closeResource();
            }

            // The first-pass counts size the sprite arrays exactly. The counters are then reused
            // as fill indexes.
            rowSprites2 = new Sprite[numstatic];
            altRowSprites = new Sprite[numcollide];
            staticSprites = new Sprite[numdecor];

            numstatic = 0;
            numcollide = 0;
            numdecor = 0;

            // second pass: create the sprites
            readPos = 0;

            readpos = 0;
            while (readPos < data.length) {
                int type = data[readPos++] & 0xFF;

                short posX = readShort(data);
                short posY = readShort(data);

                switch (type) {
                case 1:
                    readShort(data);
                    readShort(data);
                    readShort(data);

                    break;

                case 2:
                    short b = readShort(data);
                    short e = readShort(data);
                    short f = readShort(data);

                    // readpos + 1 is the record's 1-based position in the file. It is passed to
                    // every sprite, so each created sprite gets its own ordinal.
                    rowSprites2[numstatic] = Sprite.create(stageSprites[b], f, posX, posY, e, readpos + 1, 20, 4);
                    numstatic++;

                    break;

                case 3:
                    b = readShort(data);
                    e = readShort(data);
                    f = readShort(data);

                    altRowSprites[numcollide] = Sprite.create(stageSprites2[b], f, posX, posY, e, readpos + 1, 20, 4);
                    numcollide++;

                    break;

                case 4:
                    b = readShort(data);
                    e = readShort(data);
                    f = readShort(data);
                    short s = readShort(data);

                    // Type 4 sprites take two entries of the colors table, chosen by the record's
                    // last two shorts, instead of an animation sheet.
                    staticSprites[numdecor] = Sprite.create(posX, posY, b, e, colors[f], colors[s], 32, readpos + 1, 4);
                    numdecor++;

                    break;
                }

                readpos++;
            }
        }
    }
}

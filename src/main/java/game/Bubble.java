/*
 * Manages a fixed pool of 180 bubbles that either sit in a column slot of GameScreen.actors, where
 * each bubble's position is derived from its slot's point, column and row, or fly freely, all in
 * 16.16 fixed-point world coordinates. The static updateShots method runs once per frame. It
 * compacts removed bubbles out of the live range, and moves free bubbles in four sub-steps with
 * wall bounces. It collides them against slotted bubbles through an 8-pixel spatial grid, attaches
 * a colliding bubble, clears clusters of three or more, and then runs each bubble's countdown timer
 * to pop it. updateGrid places the slotted bubbles after their slots moved, load builds the level's
 * bubbles from its data, render draws them, and updateStats gathers counts after each frame.
 * initAll must run first, because it creates the pool and the grid.
 */
package game;

public final class Bubble {

    /**
     * Permanent index of this instance in pool, set once by the constructor; bubbles[] gets
     * reordered, but the removal step in updateShots still finds the pool entry through this id.
     */
    private short typeId;

    /**
     * World position and velocity are 16.16 fixed point, so 5 << 16 means five pixels; screenX and
     * screenY hold only the integer part, refreshed by syncPixels.
     */
    int x;
    int y;
    int speedX;
    int speedY;
    int screenX;
    int screenY;
    /**
     * Sway state set by placeAt and consumed by render, which advances swayTimer by one on every
     * frame the bubble is drawn.
     */
    private int swayBase;
    private int swayAmount;
    private int swayTimer;
    private int swayDuration;
    /**
     * Cell of spatialGrid this bubble was written to, or -1 on both axes when it is not in the grid.
     */
    private int cellX;
    private int cellY;
    /**
     * Colours 0 to 6 are the plain colours counted by updateStats; 10 matches any colour, 11
     * triggers a new row, 36 is an enemy and 39 a locked bubble.
     */
    int color;
    /**
     * Look chosen by setState; 0 is the plain bubble.
     */
    int displayState;
    /**
     * Index into GameScreen.actors while the bubble is in a slot; -1 for a free flying bubble and
     * -2 for a falling one, and both are removed once the bubble leaves the screen. lastSlot keeps
     * the value from the start of the bubble's update turn so its former slot can still be
     * refreshed after it is removed.
     */
    int slot;
    private int lastSlot;
    /**
     * Column and row place a bubble relative to its slot's point; computePosition turns them into
     * offsets of 19 pixels per column and 9.5 pixels across and -17 pixels down per row.
     */
    int column;
    int row;
    /**
     * -1 means no pending action, a positive value counts down once per update, and 0 fires the
     * pop the next time updateShots reaches this bubble.
     */
    int timer;
    int flags;
    /**
     * Order in which the last cluster search reached this bubble; a cleared cluster pops in that
     * order.
     */
    int visitIndex;

    /**
     * Frames before the bubble is shown, set by setDelay; render skips it until they have passed.
     */
    private int bubbleDelay;
    /**
     * Six neighbour links indexed by direction code and kept symmetric: when a.neighbours[d] is
     * b, b.neighbours[dirSlot[d]] is a, which is what detach relies on.
     */
    Bubble[] neighbours;
    /**
     * Big bubble (flag 8) this bubble belongs to, set by markBigBubbleNeighbours; its colour
     * counts for this bubble in cluster searches.
     */
    Bubble parent;
    /**
     * Bubble from which a path search reached this one, and how many steps that search took.
     */
    Bubble pathParent;
    int depth;
    /**
     * Frames a falling bubble waits before it moves, set by launch; -1 while it is not falling.
     */
    int fallTimer;
    /**
     * Place of the bubble in a spawned bunch that is linked to a slot, or -1.
     */
    int slotIndex;
    /**
     * Enemy index of an enemy bubble (colour 36).
     */
    int enemySlot;

    /**
     * cellX and cellY are set to -1 before resetState because resetState calls updateCell, which
     * reads the old cell; otherwise cell (0,0) would be taken as occupied by this bubble.
     */
    private Bubble(short typeId) {
        this.typeId = typeId;
        this.neighbours = new Bubble[6];
        this.cellY = this.cellX = -1;
        this.resetState();
    }

    private void resetState() {
        // -1000 pixels puts the bubble far off screen, and because the coordinates are not
        // positive, updateCell assigns it no grid cell.
        this.x = -1000 << 16;
        this.y = -1000 << 16;
        this.speedX = 0;
        this.speedY = 0;
        this.screenX = 0;
        this.screenY = 0;
        this.swayTimer = 0;
        this.slot = -1;
        this.updateCell();
        this.color = 0;
        this.displayState = 0;
        this.column = 0;
        this.row = 0;
        // -1 means no timed action is pending; detach arms a bubble by moving its timer to 0.
        this.timer = -1;
        this.bubbleDelay = 0;
        this.flags = 0;
        this.parent = null;
        this.pathParent = null;
        this.fallTimer = -1;
        this.slotIndex = -1;
        this.enemySlot = -1;
        // Only this side of each link is cleared; the removal step in updateShots calls detach
        // first, so neighbours lose their links to this bubble too.
        for (int i = 0; i < 6; i++) {
            this.neighbours[i] = null;
        }
    }

    /**
     * A bubble is active unless the level gave it flag INACTIVE; setAllActive and activate clear
     * that flag.
     */
    final boolean isActive() {
        if ((this.flags & INACTIVE) == 0) {
            return true;
        }
        return false;
    }

    final void activate() {
        this.flags &= ~INACTIVE;
    }

    /**
     * A locked bubble is never armed and never followed by a colour search.
     */
    final void lock() {
        this.flags |= FROZEN;
    }

    final boolean isFixed() {
        if ((this.flags & FROZEN) != 0 || this.color == 39) {
            return true;
        }
        return false;
    }

    final boolean isRemovable() {
        return !this.isFixed() && this.timer < 0;
    }

    final boolean isRemoving() {
        return this.timer >= 0;
    }

    /**
     * Counted bubbles make up the slot's clipX, and a slot left with counted ones only falls
     * (GameScreen.updateActors): the locked ones. Plain bubbles hold a slot, and so does colour
     * 39, which endless lines carry until they are coloured.
     */
    final boolean isCounted() {
        return (this.flags & FROZEN) != 0;
    }

    /**
     * A bubble counts as idle when it has a plain colour below 7 and no pending timer.
     */
    private boolean isIdleType() {
        if (this.color < 7 && this.timer < 0) {
            return true;
        }
        return false;
    }

    /**
     * Render skips the bubble until delay frames have passed, so the bubbles of a bunch appear
     * one after another.
     */
    final void setDelay(int delay) {
        this.bubbleDelay = delay;
    }

    final void setState(int look) {
        this.displayState = look;
    }

    /**
     * swayBase is the direction's centre on the circle of BaseCanvas.fullTurn, shifted back by
     * half a sector and forward by a random part of one; the amplitude comes from
     * randomRange(6,12), or (3,6) when small, and the duration from randomRange(6,8).
     */
    private void placeAt(int slotIndex, boolean small) {
        int sector = BaseCanvas.fullTurn / 6;
        this.swayBase = slotIndex * sector - (sector >> 1) + BaseCanvas.random(0, sector);
        int min = 6;
        int max = 12;
        if (small) {
            min = 3;
            max = 6;
        }
        this.swayAmount = BaseCanvas.randomRange(min, max);
        this.swayTimer = this.swayDuration = BaseCanvas.randomRange(6, 8);
    }

    /**
     * Takes whole pixels and stores them shifted into 16.16 fixed point.
     */
    final void moveTo(int x, int y) {
        this.x = x << 16;
        this.y = y << 16;
        this.syncPixels();
    }

    /**
     * Places a slotted bubble from its slot's point, column and row, turned with the slot, and
     * moves its grid cell along.
     */
    final void refresh() {
        if (this.slot >= 0) {
            computePosition(this.slot, this.column, this.row, true, true);
            this.x = resultX;
            this.y = resultY;
            this.syncPixels();
            this.updateCell();
        }
    }

    /**
     * A flying shot: it leaves its slot and moves with speedX and speedY from updateShots on.
     */
    final void launch() {
        this.slot = -1;
        this.syncPixels();
        this.updateCell();
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so a world x of -0.5 pixel becomes
     * pixel -1.
     */
    private void syncPixels() {
        this.screenX = this.x >> 16;
        this.screenY = this.y >> 16;
    }

    /**
     * The 9-pixel margin on each side is the bubble's radius, so a bubble touching the pixel
     * rectangle counts.
     */
    final boolean intersects(int screenX, int screenY, int screenWidth, int screenHeight) {
        if (this.screenX >= screenX - 9
                && this.screenX <= screenX + screenWidth + 9
                && this.screenY >= screenY - 9
                && this.screenY <= screenY + screenHeight + 9) {
            return true;
        }
        return false;
    }

    /**
     * Breaks both sides of every link, using dirSlot to find this bubble's entry in the
     * neighbour's array; after the call no neighbour still points to this bubble.
     */
    final void detach() {
        for (int i = 0; i < 6; ++i) {
            Bubble child = this.neighbours[i];
            if (child != null) {
                this.neighbours[i] = null;
                child.neighbours[dirSlot[i]] = null;
            }
        }
    }

    /**
     * Computes where a neighbour in the given direction would sit, using the same 19, 9.5 and -17
     * pixel factors as computePosition. It refuses when the neighbour's row would rise above zero
     * or its x falls outside minX..maxX. When inBounds is false it also refuses a y below maxY.
     */
    final boolean canAttach(int direction, boolean inBounds) {
        int rowOff;
        int childX;
        byte xOff = offsetX[direction];
        byte yOff = offsetY[direction];
        childX = this.x + xOff * 1245184 + yOff * 622592;
        rowOff = this.row + yOff;
        if (!inBounds) {
            int childY;
            if ((childY = this.y + 0 + yOff * -1114112) > maxY) {
                return false;
            }
        }
        if (rowOff > 0 || childX < minX || childX > maxX) {
            return false;
        }
        return true;
    }

    /**
     * Pool entries are created only where the entry is still null, so repeated calls keep the
     * existing objects and leave bubbles[] in whatever order it has. The grid and the bounds are
     * sized from the screen.
     */
    private static void createPool() {
        computeBounds();
        gridCols = (BaseCanvas.screenWidth() >> 3) + 1;
        gridRows = (BaseCanvas.screenHeight() >> 3) + 1;
        spatialGrid = new Bubble[gridCols][gridRows];
        for (short i = 0; i < poolSize; ++i) {
            if (pool[i] == null) {
                Bubble unit = new Bubble(i);
                pool[i] = unit;
                bubbles[i] = unit;
            }
        }
    }

    /**
     * Starts a level on the bubbles it has already placed: the grid and bounds follow the screen,
     * the counters start again, and every live bubble is placed and put into the grid.
     */
    public static final void initAll() {
        createPool();
        needsRefresh = true;
        anyUnassigned = false;
        cooldown = 0;
        chainLength = 0;
        shotCount = 0;
        lastShotColor = -1;
        lastPopped = 0;
        lastDropped = 0;
        reachedBottom = false;
        updateGrid();
        updateStats();
    }

    /**
     * minX and maxX keep a bubble's 9-pixel radius inside the screen's sides, minY and maxY inside
     * its top and bottom, all in 16.16.
     */
    public static final void computeBounds() {
        leftEdge = 9;
        rightMargin = 9;
        minX = leftEdge << 16;
        maxX = BaseCanvas.screenWidth() - rightMargin << 16;
        minY = 9 << 16;
        maxY = BaseCanvas.screenHeight() - 9 << 16;
    }

    public static final int neighbourDx(int direction) {
        return offsetX[direction];
    }

    public static final int neighbourDy(int direction) {
        return offsetY[direction];
    }

    /**
     * Maps a step of -1..1 on each axis to a direction code through directionTable; for example
     * (1, 0) gives directionTable[2][1] = 0, and (0, 0), (-1, -1) and (1, 1) give -1.
     */
    public static final int dirIndex(int offsetX, int offsetY) {
        return directionTable[offsetX + 1][offsetY + 1];
    }

    /**
     * Position of a cell of a slot in 16.16: 19 pixels per column, 9.5 pixels across and -17
     * pixels down per row. turned rotates the offset by the slot's sine (endTime) and cosine
     * (duration); absolute adds the slot's point. The result is in resultX and resultY.
     */
    public static final void computePosition(int slot, int column, int row, boolean absolute, boolean turned) {
        SpriteState s = GameScreen.actors[slot];
        int ox = column * 1245184 + row * 622592;
        int oy = row * -1114112;
        if (turned) {
            int rx = BaseCanvas.multiply(ox, s.duration) - BaseCanvas.multiply(oy, s.endTime);
            oy = BaseCanvas.multiply(ox, s.endTime) + BaseCanvas.multiply(oy, s.duration);
            ox = rx;
        }
        if (absolute) {
            ox += s.pointX;
            oy += s.pointY;
        }
        resultX = ox;
        resultY = oy;
    }

    /**
     * Clears the search mark MARK only on the live bubbles in bubbles[0..bubbleCount), so a
     * cluster search starts from unmarked bubbles.
     */
    public static final void clearMarks() {
        for (int i = 0; i < bubbleCount; i++) {
            bubbles[i].flags &= ~MARK;
        }
    }

    /**
     * Recomputes, from scratch, the per-frame counters that other code reads after updateShots:
     * the mask of idle colours, whether any bubble is flying, falling, popping or waiting to
     * appear, and whether a slotted bubble is near the bottom.
     */
    private static void updateStats() {
        Bubble unit;
        int previousActiveCount;
        boolean anyInDanger = false;
        boolean anyFalling = false;

        typeMask = 0;
        pendingCount = 0;
        anyUnassigned = false;
        // The old count is kept so that the falling edge (some timers before, none now) can be
        // detected below.
        previousActiveCount = activeCount;
        activeCount = 0;

        for (int i = 0; i < bubbleCount; i++) {
            unit = bubbles[i];

            if (unit.timer != -1) {
                activeCount++;
            }

            if (unit.bubbleDelay > 0) {
                pendingCount++;
            }

            // Only plain colours 0 to 6 of slotted bubbles are counted, and only without a
            // pending timer, so a bubble of colour 3 adds 1 << 3 = 8.
            if (unit.slot >= 0) {
                if (unit.color < 7 && unit.timer < 0) {
                    typeMask |= (1 << unit.color);
                }

                // Any slotted bubble reaching within 9 pixels of the bottom puts the game into
                // the danger state.
                if (unit.screenY + 9 > maxY >> 16) {
                    anyInDanger = true;
                }
            }

            // Free bubbles (slot -1) set anyUnassigned, falling ones (slot -2) pendingDrop.
            if (unit.slot == -1) {
                anyUnassigned = true;
            }
            if (unit.slot == -2) {
                anyFalling = true;
            }
        }

        dangerLevel = anyInDanger ? 1 : 0;
        pendingDrop = anyFalling;
        blinking = pendingCount > 0;
        state = anyUnassigned ? 1 : 0;
        popping = activeCount > 0;

        // Once no bubble has a running pop timer any more, the shot that started them has landed.
        if (previousActiveCount > 0 && activeCount == 0 && awaitingPops) {
            awaitingPops = false;
            shotLanded = true;
        }

        // The bounce flag lives only while a free bubble is flying; once none is left it is
        // cleared so a later hit does not reuse it.
        if (!anyUnassigned) {
            bounced = false;
        }
    }

    /**
     * Bit c is set while a slotted bubble of plain colour c is left that is not popping.
     */
    public static final int colorMask() {
        return typeMask;
    }

    /**
     * A shot or a falling bubble is still moving.
     */
    public static final boolean isMoving() {
        return anyUnassigned || pendingDrop;
    }

    /**
     * Something is moving or popping.
     */
    public static final boolean isBusy() {
        return isMoving() || popping;
    }

    /**
     * Bubbles are still appearing.
     */
    public static final boolean isAnimating() {
        return pendingCount > 0;
    }

    /**
     * Record layout, read with GameScreen's little-endian readers from its shared read position:
     * byte slot count, then per slot short x and short y in thousandths of the screen, int bubble
     * count, and per bubble byte column, byte row, byte colour and short flags. Each slot is
     * reset and placed before its bubbles are added, and any read failure ends loading with
     * whatever was built so far.
     */
    public static final void load(byte[] data) {
        try {
            byte groupCount;
            groupCount = GameScreen.readByte(data);

            for (int i = 0; i < groupCount; i++) {
                // Example: x = 500 gives 500 * 240 / 1000 = 120 pixels on a 240-pixel screen.
                int px = GameScreen.readShort(data) * BaseCanvas.screenWidth() / 1000;
                int py = GameScreen.readShort(data) * BaseCanvas.screenHeight() / 1000;
                // A byte after the point gives the slot's kind (its width): 0 plain, 8 a boss's board.
                GameScreen.setSlotState(i, GameScreen.readByte(data), -1, 0, 0, 0, 0);
                GameScreen.setSlotPosition(i, px << 16, py << 16);

                int numUnits = GameScreen.readInt(data);

                for (int j = 0; j < numUnits; j++) {
                    Bubble unit = Bubble.obtain();

                    // The first bubble of each slot becomes its top bubble: flag 0x4000.
                    if (j == 0) {
                        unit.flags |= TOP;
                    }

                    byte column = GameScreen.readByte(data);
                    byte row = GameScreen.readByte(data);
                    unit.color = GameScreen.readByte(data);
                    // The flags read from the data are ORed in, so bits set earlier by obtain,
                    // resetState and the top step stay set.
                    unit.flags |= GameScreen.readShort(data);

                    GameScreen.placeBubble(unit, i, column, row);
                    // 0x400000 marks a bubble that came from the level, which bubbleDestroyed
                    // counts when it is removed.
                    unit.flags |= LEVEL;
                }
                GameScreen.markBigBubbleNeighbours(i);
            }
        } catch (Exception ignored) {
        }

        // Runs after every slot is loaded so that each slot already has its position when its
        // bubbles are placed relative to it.
        for (int k = 0; k < bubbleCount; k++) {
            bubbles[k].refresh();
        }

        updateStats();
    }

    /**
     * Activating clears INACTIVE on every live bubble, deactivating sets it; fast skips the
     * appear delay. Every live bubble is placed again in either case.
     */
    public static final void setAllActive(boolean active, boolean fast) {
        Bubble entity;
        for (int i = 0; i < bubbleCount; i++) {
            entity = bubbles[i];
            if (!active) {
                entity.flags |= INACTIVE;
            } else {
                entity.flags &= ~INACTIVE;
            }
            if (fast) {
                entity.setDelay(0);
            }
            entity.refresh();
        }
    }

    /**
     * A radius of 4 cells gathers columns and rows from cell - 2 to cell + 1. A hit is any
     * gathered bubble within a Manhattan distance of radius pixels of the point, which is given
     * in 16.16 world units.
     */
    public static final boolean isBlocked(int vectorX, int vectorY, int radius) {
        if (gatherNearby(vectorX, vectorY, 4)) {
            for (int i = 0; i < nearbyCount; i++) {
                Bubble unit = nearby[i];
                int deltaX = vectorX - unit.x;
                int deltaY = vectorY - unit.y;
                if ((deltaX < 0 ? -deltaX : deltaX) + (deltaY < 0 ? -deltaY : deltaY) <= radius << 16) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the Manhattan distance in 16.16 units, so two bubbles 3 pixels apart on x and 4 on y
     * give 7 << 16.
     */
    public static final int distance(Bubble unit, Bubble other) {
        int deltaX = other.x - unit.x;
        int deltaY = other.y - unit.y;
        return (deltaX < 0 ? -deltaX : deltaX) + (deltaY < 0 ? -deltaY : deltaY);
    }

    /**
     * Same Manhattan distance for raw coordinates, in whatever units the caller passes.
     */
    public static final int distance(int x1, int y1, int x2, int y2) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        return (deltaX < 0 ? -deltaX : deltaX) + (deltaY < 0 ? -deltaY : deltaY);
    }

    public static final void updateShots() {
        Bubble unit;
        shotLanded = false;

        for (int i = 0; i < Bubble.bubbleCount; i++) {
            unit = Bubble.bubbles[i];

            // Removal compaction: bubbles[0..bubbleCount) holds the live bubbles and the free ones
            // lie beyond, which is where obtain takes its next bubble.
            if ((unit.flags & REMOVED) != 0) {
                // Pool entry of the bubble, looked up by its id
                short id = unit.typeId;
                Bubble removed = id == -1 ? null : Bubble.pool[id];
                // bubbleCount is decremented before the swap, so bubbles[bubbleCount] is the last
                // live bubble.
                Bubble.bubbleCount--;

                removed.detach();

                int idx;
                // The search always ends at index i, since removed is the object that was found
                // there.
                for (idx = 0; Bubble.bubbles[idx] != removed; idx++) {
                }

                // The last live bubble moves into slot i and the removed bubble goes just past the
                // end; the moved-in bubble is not checked again until the next frame.
                Bubble.bubbles[idx] = Bubble.bubbles[Bubble.bubbleCount];
                Bubble.bubbles[Bubble.bubbleCount] = removed;
                removed.resetState();
            }
        }

        unitLoop:
        for (int idx = 0; idx < bubbleCount; idx++) {
            (unit = bubbles[idx]).lastSlot = unit.slot;

            // Free or falling bubbles more than 19 pixels outside the screen are removed.
            boolean oob = (unit.slot == -2 || unit.slot == -1)
                    && (unit.screenX < -19
                    || unit.screenX > BaseCanvas.screenWidth() + 19
                    || unit.screenY < -19
                    || unit.screenY > BaseCanvas.screenHeight() + 19);

            if (oob) {
                unit.flags |= REMOVED;
            }

            // Free bubbles are moved in four quarter steps so that fast bubbles do not pass
            // through neighbours.
            if (unit.slot == -1 && unit.timer < 0) {
                int remainingVX = unit.speedX >> 2;
                int remainingVY = unit.speedY >> 2;
                boolean bounced;

                for (int sub = 0; sub < 4; sub++) {
                    unit.x += remainingVX;
                    unit.y += remainingVY;

                    bounced = false;
                    // Reflects the position across the wall. Example: minX 9 pixels, x 7 pixels
                    // gives 7 + 2 * 2 = 11 pixels, and both velocity copies change sign.
                    if (unit.x < Bubble.minX) {
                        unit.x += 2 * (Bubble.minX - unit.x);
                        remainingVX = -remainingVX;
                        unit.speedX = -unit.speedX;
                        Bubble.bounced = true;
                        bounced = true;
                    } else if (unit.x > Bubble.maxX) {
                        unit.x -= 2 * (unit.x - Bubble.maxX);
                        remainingVX = -remainingVX;
                        unit.speedX = -unit.speedX;
                        Bubble.bounced = true;
                        bounced = true;
                    }

                    // Collisions are checked only once the bubble is below the top of the world
                    // (y > 0).
                    if (unit.y > 0) {
                        int probeX = unit.x;
                        int probeY = unit.y;
                        int probeVX = remainingVX;
                        int probeVY = remainingVY;
                        boolean collided = false;

                        // Radius 5 gathers at most a 5x5 block of cells, which matches the 25
                        // entries of nearby since each cell holds one bubble.
                        gatherNearby(probeX, probeY, 5);

                        for (int n = 0; n < nearbyCount; n++) {
                            Bubble candidate = nearby[n];
                            // After the first hit the remaining candidates are skipped, so
                            // focus is the first one found.
                            if (collided) {
                                continue;
                            }

                            // A cheap 21-pixel box test comes before the exact test, which needs
                            // the squared distance below 324, that is closer than 18 pixels.
                            int ddxp = candidate.screenX - (probeX >> 16);
                            if ((ddxp < 0 ? -ddxp : ddxp) > 21) {
                                continue;
                            }

                            int ddyp = candidate.screenY - (probeY >> 16);
                            if ((ddyp < 0 ? -ddyp : ddyp) > 21) {
                                continue;
                            }

                            if (ddxp * ddxp + ddyp * ddyp >= 324) {
                                continue;
                            }

                            int absVX = probeVX < 0 ? -probeVX : probeVX;
                            int absVY = probeVY < 0 ? -probeVY : probeVY;
                            // The number of walk steps is the larger velocity component in whole
                            // pixels, at least one. Example: 3 pixels on x and 1 on y give 3 steps
                            // of 1 pixel and one third of a pixel.
                            int steps = absVX > absVY ? absVX >> 16 : absVY >> 16;
                            if (steps < 1) {
                                steps = 1;
                            }

                            // Walk back along this sub-step to find the first touching point
                            int curX = probeX - probeVX;
                            int curY = probeY - probeVY;
                            // These increments walk from the start of the sub-step toward its end,
                            // one pixel at a time along the longer axis.
                            int incX = probeVX / steps;
                            int incY = probeVY / steps;

                            while (steps-- > 0) {
                                curX += incX;
                                curY += incY;

                                int cx = curX >> 16;
                                int cy = curY >> 16;

                                int dx = candidate.screenX - cx;
                                int dy = candidate.screenY - cy;
                                if (dx * dx + dy * dy < 324) {
                                    // The angle from the candidate to the contact point is sorted
                                    // into six sectors of a sixth of a turn, with half a sector
                                    // centring each; the result is the direction code in which the
                                    // free bubble will attach.
                                    int sector = BaseCanvas.fullTurn / 6;
                                    Bubble.facing = BaseCanvas.atan2(cx - candidate.screenX, cy - candidate.screenY);
                                    Bubble.facing = ((Bubble.facing + (sector >> 1)) / sector) % 6;

                                    // A contact in sector 4 or 5 counts only when the candidate's
                                    // row is below zero; otherwise the walk goes on.
                                    if (candidate.row < 0 || (Bubble.facing != 4 && Bubble.facing != 5)) {
                                        collided = true;
                                        Bubble.focus = candidate;
                                        break;
                                    }
                                }
                            }
                        }

                        // On a hit the free bubble joins the target's slot and any resulting
                        // cluster is resolved; after that, continue skips the rest of this
                        // bubble's turn, including its timer step.
                        if (collided) {
                            Bubble.landed = true;
                            Bubble active = unit;
                            Bubble.shotCount++;
                            Bubble.lastShotColor = active.color;
                            Bubble.lastPopped = 0;
                            Bubble.lastDropped = 0;
                            // The cooldown delays the bottom check for slotted bubbles by 8 frames
                            // after a plain bubble joins and by 20 frames after a special one.
                            Bubble.cooldown = active.isIdleType() ? 8 : 20;

                            // The x velocity is saved before attaching so that the later push
                            // still knows the side the bubble came from.
                            int savedVelocityX = active.speedX;

                            // Near a wall a contact in sector 2 is switched to 1, or 1 to 2, when
                            // the target's other side is free, so the new bubble is not placed
                            // beyond the wall.
                            if (Bubble.facing == 2
                                    && Bubble.focus.neighbours[1] == null
                                    && Bubble.focus.screenX - 10 < Bubble.leftEdge) {
                                Bubble.facing = 1;
                            } else if (Bubble.facing == 1
                                    && Bubble.focus.neighbours[2] == null
                                    && Bubble.focus.screenX + 10 > BaseCanvas.screenWidth() - Bubble.rightMargin) {
                                Bubble.facing = 2;
                            }

                            Bubble occupant = Bubble.focus;
                            int mineIndex;

                            // Attaching happens only when the target sits in a slot; a hit on
                            // a bubble in no slot only records the hit.
                            if ((mineIndex = Bubble.focus.slot) >= 0) {
                                // The top bubble is read before attaching and is used afterwards
                                // for the push direction.
                                Bubble anchor = GameScreen.actors[mineIndex].tileset;
                                // The shot pushes the slot where it lands (only the kinds that turn take it).
                                GameScreen.moveBubble(mineIndex, active.x, active.y, active.speedX, active.speedY);
                                GameScreen.attachToNeighbour(active, occupant, Bubble.facing);
                                active.updateCell();

                                Bubble neighbour;
                                // Each new neighbour sways away from the joining bubble.
                                for (int att = 0; att < 6; att++) {
                                    if ((neighbour = active.neighbours[att]) == null) {
                                        continue;
                                    }

                                    if (neighbour.isActive()) {
                                        neighbour.placeAt(att, false);
                                    }
                                }

                                // MARK is cleared on every bubble first so that only the bubbles
                                // countMoves marks for this hit are armed below.
                                Bubble.clearMarks();

                                // groupResult is the number of bubbles countMoves marked from the
                                // joining bubble.
                                int groupResult = active.slot >= 0 ? GameScreen.countMoves(active, 1) : 0;

                                // Fewer than three bubbles clear nothing; the slot is only nudged
                                // 6 pixels sideways when the bubble had bounced off a wall and the
                                // slot has a top bubble.
                                if (groupResult < 3) {
                                    if (Bubble.bounced && anchor != null) {
                                        GameScreen.moveActor(mineIndex,
                                                (savedVelocityX < 0
                                                        ? -6
                                                        : 6) << 16,
                                                0, 0, 0);
                                    }
                                } else {
                                    Bubble.awardScore(groupResult);

                                    // The slot is pushed 6 pixels toward the side where the top
                                    // bubble lies relative to the target, together with a speed
                                    // derived from that same horizontal offset.
                                    if (anchor != null) {
                                        GameScreen.moveActor(mineIndex,
                                                (anchor.x - Bubble.focus.x < 0
                                                        ? -6
                                                        : 6) << 16,
                                                0,
                                                anchor.x - Bubble.focus.x >> 2,
                                                0);
                                    }
                                }

                                // Consecutive shots that clear a cluster raise chainLength, and
                                // event 31 lets the game show the chain; a shot that clears
                                // nothing ends the chain.
                                if (groupResult >= 3) {
                                    Bubble.awaitingPops = true;
                                    Bubble.chainLength++;

                                    if (Bubble.chainLength > 1) {
                                        GameScreen.addEvent(31);
                                    }
                                } else {
                                    Bubble.chainLength = 0;
                                }

                                // The joining bubble sways back along the reverse of its attach
                                // direction, with the smaller amplitude.
                                active.placeAt(Bubble.dirSlot[Bubble.facing], true);
                            }

                            // A shot that clears nothing has landed now; one that clears a cluster
                            // lands once its pops are over, so the drops count too.
                            Bubble.shotLanded = !Bubble.awaitingPops;
                            continue unitLoop;
                        }

                        // A shot that reaches a flying bubble, the launcher, the monkey, a ghost
                        // or a boss is handled by the game; each check tests its own state.
                        GameScreen.checkHit(unit);
                        if (GameScreen.gameMode == 4) {
                            GameScreen.checkBubbleHits(unit);
                        }
                        GameScreen.checkLauncherHit(unit);
                        GameScreen.checkMonkeyHit(unit);
                        if (GameScreen.difficulty3 != -1) {
                            GameScreen.checkBossHit(unit);
                        }
                        if (unit.slot != -1 || unit.timer >= 0) {
                            continue unitLoop;
                        }
                    }
                }

                // The quarter velocities are shifted back to full velocity, which drops the lowest
                // two bits each frame. Example: 0x10003 becomes 0x4000 per sub-step and 0x10000
                // again.
                unit.syncPixels();
                unit.speedX = remainingVX << 2;
                unit.speedY = remainingVY << 2;

                // lastSide records 0 when the bubble moves right and 3 otherwise.
                Bubble.lastSide = unit.speedX > 0 ? 0 : 3;
            } else {
                if ((unit.flags & REMOVED) != 0) {
                    continue;
                }

                // Slotted bubbles are placed by updateGrid; falling bubbles wait out their
                // fallTimer and then integrate their own velocity, with gravity if flagged.
                if (unit.slot < 0) {
                    if (unit.fallTimer > 0) {
                        unit.fallTimer--;
                    } else {
                        unit.x += unit.speedX;
                        unit.y += unit.speedY;
                        if ((unit.flags & APPLY_GRAVITY) != 0) {
                            unit.speedY += 52428;
                        }
                    }
                    unit.syncPixels();
                }

                // A slotted bubble below the bottom ends the round, but only after the cooldown
                // ran out.
                if (unit.slot >= 0
                        && Bubble.cooldown <= 0
                        && unit.screenY > maxY >> 16) {
                    Bubble.reachedBottom = true;
                    // In mode 6 a bunch past the bottom has escaped: its slot falls.
                    if (GameScreen.gameMode == 6) {
                        GameScreen.advance(unit);
                    }
                }
            }

            // A positive timer only counts down; the pop happens when updateShots meets the
            // bubble with a timer of exactly 0.
            if (unit.timer > 0) {
                unit.timer--;
            } else if (unit.timer == 0) {
                // A slotted bubble leaves its slot, and whatever no longer hangs from the slot's
                // top drops.
                if (unit.slot >= 0) {
                    GameScreen.removeBubble(unit);
                    GameScreen.dropFloatingBubbles(unit.lastSlot);
                }
                GameScreen.bubbleDestroyed(unit);
                unit.flags |= REMOVED;
            }

            // The appear delay counts down one frame at a time.
            if (unit.bubbleDelay > 0) {
                unit.bubbleDelay--;
            }
        }

        // Statistics are gathered only after every bubble moved and popped, so the counts describe
        // the state at the end of the frame.
        Bubble.updateStats();

        // cooldown keeps falling every frame, below zero too; only the comparison with zero is
        // used.
        Bubble.cooldown--;
    }

    /**
     * Places every slotted bubble at its slot's current position. A full rebuild, requested by
     * needsRefresh, puts every slotted bubble back into its cell (pixel / 8, shift 19) and takes
     * the others out of the grid.
     */
    public static final void updateGrid() {
        Bubble unit;
        if (Bubble.needsRefresh) {
            Bubble.clearGrid();

            for (int i = 0; i < Bubble.bubbleCount; i++) {
                (unit = Bubble.bubbles[i]).cellX = -1;
                unit.cellY = -1;
            }

            Bubble.needsRefresh = false;
        }

        for (int i = 0; i < Bubble.bubbleCount; i++) {
            if ((unit = Bubble.bubbles[i]).slot >= 0 && (unit.flags & REMOVED) == 0) {
                unit.refresh();
            }
        }
    }

    /**
     * Draws every live bubble whose appear delay has passed with its colour's frame of frameSet,
     * swaying for a few frames after a neighbour joined it.
     */
    public static final void render() {
        for (int i = 0; i < bubbleCount; i++) {
            Bubble unit;
            if (((unit = bubbles[i]).flags & Bubble.REMOVED) == 0
                    && unit.bubbleDelay <= 0) {
                int drawX = unit.screenX;
                int drawY = unit.screenY;

                // The sway phase t runs from 0 toward three quarters of a turn as swayTimer
                // falls. Example: duration 6 with timer 3 left gives half of that.
                if (unit.swayTimer > 0) {
                    int t =
                            (unit.swayDuration - unit.swayTimer) * (BaseCanvas.fullTurn * 3 >> 2)
                                    / unit.swayDuration;
                    int sinT = t;
                    int sinValue = BaseCanvas.sin(sinT);
                    // Past a quarter turn the sine is halved and raised by 32768, half of 1.0 in
                    // the 16.16 scale of the shift below, which changes the shape of the rest
                    // of the sway.
                    if (sinT > BaseCanvas.fullTurn >> 2) {
                        sinValue = sinValue / 2 + 32768;
                    }
                    int swayOffset = sinValue * unit.swayAmount >> 16;
                    drawX += BaseCanvas.cos(unit.swayBase) * swayOffset >> 16;
                    drawY += BaseCanvas.sin(unit.swayBase) * swayOffset >> 16;
                    --unit.swayTimer;
                }

                frameSet.drawFrame(BaseCanvas.graphics, unit.color, drawX, drawY, 0);
            }
        }
    }

    private static void clearGrid() {
        for (int r = 0; r < gridRows; r++) {
            for (int c = 0; c < gridCols; c++) {
                spatialGrid[c][r] = null;
            }
        }
    }

    /**
     * Collects the grid occupants around a 16.16 point into nearby and returns whether any were
     * found. Example: radius 5 at cell (10, 20) scans columns 8..12 and rows 18..22.
     */
    private static boolean gatherNearby(int worldX, int worldY, int radius) {
        int cellY = worldY >> 19;
        int cellX = worldX >> 19;
        nearbyCount = 0;

        int minCol = cellX - (radius >> 1);
        int maxCol = minCol + radius;
        if (minCol < 0) {
            minCol = 0;
        }
        // The upper bounds are exclusive, so clamping them to the grid size keeps every scanned
        // index inside the arrays.
        if (maxCol >= gridCols) {
            maxCol = gridCols;
        }

        int minRow = cellY - (radius >> 1);
        int maxRow = minRow + radius;
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow >= gridRows) {
            maxRow = gridRows;
        }

        for (int col = minCol; col < maxCol; col++) {
            for (int row = minRow; row < maxRow; row++) {
                Bubble unit;
                if ((unit = spatialGrid[col][row]) != null) {
                    nearby[nearbyCount++] = unit;
                }
            }
        }

        return nearbyCount > 0;
    }

    /**
     * Moves this bubble's entry in spatialGrid to the cell under its current world position. Only
     * slotted bubbles inside the grid get a cell; everyone else ends with -1.
     */
    final void updateCell() {
        Bubble unit;
        int oldGridX;
        int oldGridY;
        int newGridX;
        int newGridY;

        // A bubble that is not in a slot has its old cell cleared first, which ensures free
        // bubbles are never found by gatherNearby.
        if ((this).slot < 0) {
            unit = this;
            oldGridX = unit.cellX;
            oldGridY = unit.cellY;
            if (oldGridX >= 0 && oldGridY >= 0 && spatialGrid[oldGridX][oldGridY] == unit) {
                spatialGrid[oldGridX][oldGridY] = null;
            }
            unit.cellX = -1;
            unit.cellY = -1;
        }

        oldGridX = this.cellX;
        oldGridY = this.cellY;
        newGridX = -1;
        newGridY = -1;

        // Only strictly positive coordinates give a cell; the off-screen reset position of -1000
        // pixels gives none.
        if (this.x > 0 && this.y > 0) {
            newGridX = this.x >> 19;
            newGridY = this.y >> 19;
        }

        if (oldGridX != newGridX || oldGridY != newGridY) {
            if (oldGridX >= 0 && spatialGrid[oldGridX][oldGridY] == this) {
                spatialGrid[oldGridX][oldGridY] = null;
            }
            if (this.slot >= 0
                    && newGridX >= 0 && newGridX < gridCols
                    && newGridY >= 0 && newGridY < gridRows) {
                spatialGrid[newGridX][newGridY] = this;
            } else {
                newGridX = -1;
                newGridY = -1;
            }
            this.cellX = newGridX;
            this.cellY = newGridY;
        }
    }

    // The delay and velocity arguments are not used: the timer always restarts at zero.
    public static final void detach(Bubble unit, int delay, boolean removeVelocity) {
        // FROZEN bubbles are never armed. Any timer other than 0 becomes 0 and all motion and
        // gravity stop, while a timer already at 0 is left alone.
        Bubble entity = unit;

        if ((entity.flags & FROZEN) != 0) {
            return;
        }

        if (entity.timer < 0 || entity.timer > 0) {
            entity.timer = 0;
            entity.speedX = 0;
            entity.speedY = 0;
            entity.flags &= ~APPLY_GRAVITY;
        }
    }

    /**
     * Sends a bubble that left its slot falling: it waits delay frames and then moves with its
     * speed and gravity until it leaves the screen. A bubble that is not popping counts as
     * dropped by the last shot.
     */
    public static final void launch(Bubble unit, int delay, boolean removeVelocity) {
        unit.slot = -2;
        unit.fallTimer = delay;
        unit.flags |= APPLY_GRAVITY;
        unit.updateCell();
        if (unit.timer < 0) {
            Bubble.lastDropped++;
        }
    }

    /**
     * Scores a cleared cluster: every bubble that the last countMoves marked with MARK is armed,
     * and the count becomes lastPopped.
     */
    public static final void awardScore(int groupResult) {
        GameScreen.scoreValue += groupResult * 100;
        Bubble.lastPopped += groupResult;

        for (int j = 0; j < Bubble.bubbleCount; j++) {
            Bubble victim;
            if (((victim = Bubble.bubbles[j]).flags & MARK) != 0) {
                Bubble.detach(victim, victim.visitIndex, true);
            }
        }
    }

    /**
     * Takes the first free bubble just past the live range, or null once all 180 are live; the
     * bubble still has the state resetState gave it.
     */
    public static final Bubble obtain() {
        if (Bubble.bubbleCount >= poolSize) {
            return null;
        }
        Bubble unit = Bubble.bubbles[Bubble.bubbleCount];
        Bubble.bubbleCount++;
        return unit;
    }

    /**
     * Resets every pool bubble, empties the live range and the grid, sized again from the screen,
     * so the next obtain starts from the front of bubbles[].
     */
    public static final void resetAll() {
        createPool();
        for (short i = 0; i < poolSize; i++) {
            Bubble.pool[i].resetState();
        }
        Bubble.bubbleCount = 0;
        Bubble.clearGrid();
        frameSet = GameScreen.sprites2[25];
    }

    /**
     * Frames of the bubble colours (entry 25 of GameScreen.sprites2), set by resetAll.
     */
    public static Animation frameSet;
    public static byte[] shapeTable;
    public static byte[] colorTable;
    public static byte[] sizeTable;

    private static int typeMask;
    public static boolean anyUnassigned;
    private static boolean bounced;
    public static int lastShotColor = -1;
    public static int lastSide;
    public static int chainLength;
    /**
     * Bubbles cleared and dropped since the last shot landed.
     */
    public static int lastPopped;
    public static int lastDropped;
    /**
     * A shot's results are complete this frame (shotLanded), or a shot landed since the game last
     * cleared landed.
     */
    public static boolean shotLanded;
    private static boolean awaitingPops;
    public static boolean landed;
    public static int shotCount;
    /**
     * Bubbles with a running pop timer, and whether there are any.
     */
    private static int activeCount;
    public static boolean popping;
    /**
     * 1 while a shot is flying, else 0.
     */
    public static int state;
    /**
     * Bubbles still waiting out their appear delay, and whether there are any.
     */
    public static int pendingCount;
    public static boolean blinking;
    /**
     * Bubbles are falling.
     */
    public static boolean pendingDrop;
    /**
     * 1 while a slotted bubble is within 9 pixels of the bottom, and whether one went past it.
     */
    public static int dangerLevel;
    public static boolean reachedBottom;
    /**
     * Colour the next shot must have, or -1 to let the game pick.
     */
    public static int forcedColor = -1;

    private static int leftEdge;
    private static int rightMargin;
    /**
     * Limits of the field in 16.16, set by computeBounds; free bubbles are reflected at minX and
     * maxX.
     */
    public static int minX;
    public static int maxX;
    public static int minY;
    public static int maxY;
    /**
     * Result of computePosition in 16.16.
     */
    public static int resultX;
    public static int resultY;

    /**
     * Frames left before a slotted bubble below the bottom counts.
     */
    private static int cooldown;

    /**
     * Set from elsewhere to request a full rebuild of spatialGrid in updateGrid.
     */
    public static boolean needsRefresh;

    /**
     * Column and row step per direction code 0 to 5: right, up right, up left, left, down left,
     * down right on screen.
     */
    public static byte[] offsetX = {1, 1, 0, -1, -1, 0};
    public static byte[] offsetY = {0, -1, -1, 0, 1, 1};
    /**
     * Indexed as [dx + 1][dy + 1]; the -1 entries mark the three offsets that have no direction.
     */
    private static byte[][] directionTable = {
            {-1, 3, 4},
            {2, -1, 5},
            {1, 0, -1}
    };
    /**
     * Opposite of each direction code.
     */
    public static byte[] dirSlot = {3, 4, 5, 0, 1, 2};

    /**
     * Columns and rows of 8 pixels that cover the screen, set by initAll.
     */
    private static int gridCols;
    private static int gridRows;

    /**
     * Each cell holds at most one bubble, indexed [column][row].
     */
    private static Bubble[][] spatialGrid;
    private static Bubble[] nearby = new Bubble[25];
    private static int nearbyCount;
    /**
     * Bubble the last shot landed on.
     */
    public static Bubble focus;
    private static int facing;

    /**
     * pool keeps the fixed pool order for lookup by typeId, while bubbles holds the same objects
     * in live-first order; scratch is a list as large as the pool for the game's searches.
     */
    static final int poolSize = 180;
    static Bubble[] pool = new Bubble[poolSize];
    static Bubble[] bubbles = new Bubble[poolSize];
    static Bubble[] scratch = new Bubble[poolSize];
    public static int bubbleCount;

    /**
     * Flag bits, each one bit lower than in the other version's class this one comes from.
     */
    private static final int TOP = 0x4000;
    private static final int MARK = 0x8000;
    private static final int REMOVED = 0x10000;
    private static final int LEVEL = 0x400000;
    private static final int INACTIVE = 0x800000;
    private static final int FROZEN = 0x80;
    private static final int APPLY_GRAVITY = 0x80000;

    /**
     * Last in the class, so the tables above exist: the pool and the grid are there from the
     * start, and resetAll and obtain work before any level called initAll.
     */
    static {
        createPool();
    }
}

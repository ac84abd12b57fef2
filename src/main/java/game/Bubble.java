/*
 * Manages a fixed pool of 180 units that either sit in groups, where each member's position is
 * derived from its group's anchor, or fly freely, all in 16.16 fixed-point world coordinates. The
 * static update method runs once per frame. It handles marker-release events, compacts removed
 * units out of the live range, and moves free units in four sub-steps with wall bounces. It
 * collides them against grouped units through an 8-pixel spatial grid, attaches a colliding unit,
 * clears clusters of three or more, and then runs each unit's countdown timer to fire a
 * state-specific action. load builds one wave from a stream, render and drawMarkers draw units and
 * invalidate screen areas, and updateStats gathers counts after each frame. initialize must run
 * first, because it creates the pool, the sprite sheets and the grid.
 */
package game2;

import java.io.DataInputStream;

public final class Unit {

    /**
     * Permanent index of this instance in unitPool, set once by the constructor; units[] gets
     * reordered and shuffled, but the removal step in update still finds the pool entry through
     * this id.
     */
    private short typeId;

    /**
     * World position and velocity are 16.16 fixed point, so 5 << 16 means five pixels; pixelX and
     * pixelY hold only the integer part, refreshed by syncPixels.
     */
    int worldX;
    int worldY;
    int velocityX;
    int velocityY;
    int pixelX;
    private int pixelY;
    /**
     * Pixel position at the time the unit was last committed as drawn; drawMarker invalidates the
     * area around it, and update compares it with the current pixel position to detect movement.
     */
    private int prevPixelX;
    private int prevPixelY;
    /**
     * Sway state set by placeAt and consumed by render, which advances swayTimer by one on every
     * frame the unit is drawn.
     */
    private int swayBase;
    private int swayAmount;
    private int swayTimer;
    private int swayDuration;
    /**
     * Cell of spatialGrid this unit was written to, or -1 on both axes when it is not in the grid.
     */
    private int gridX;
    private int gridY;
    /**
     * States 0 to 7 are the plain types counted by updateStats and copied between neighbours;
     * larger values select the special actions in update's timer switch, and 42 marks a unit that
     * render skips.
     */
    int state;
    int displayState;
    /**
     * Index into GameWorld.groups while the unit is attached; -1 for a free flying unit, and both
     * -1 and -2 are removed once the unit leaves the screen. lastGroup keeps the value from the
     * start of the unit's update turn so its former group can still be refreshed after it is
     * removed.
     */
    int groupIndex;
    private int lastGroup;
    /**
     * Slot and depth place a member relative to its group anchor; followParent turns them into
     * pixel offsets, and canReach never lets depth go above zero.
     */
    int slot;
    int depth;
    /**
     * -1 means no pending action, a positive value counts down once per update, and 0 fires the
     * state action the next time update reaches this unit.
     */
    int timer;
    int flags;
    int priority;

    /**
     * Look that render shows while bubbleFrames is still 3 or more, captured by startBubble before
     * the state changes.
     */
    private int savedDisplayState;
    private int bubbleFrames;
    private int bubbleDelay;
    /**
     * Six neighbour links indexed by direction code and kept symmetric: when a.attachments[d] is
     * b, b.attachments[reverseDir[d]] is a, which is what detachChildren relies on.
     */
    Unit[] attachments;

    /**
     * gridX and gridY are set to -1 before resetState because resetState calls updateGrid, which
     * reads the old cell; otherwise cell (0,0) would be taken as occupied by this unit.
     */
    private Unit(short typeId) {
        this.typeId = typeId;
        this.attachments = new Unit[6];
        this.gridY = this.gridX = -1;
        this.resetState();
    }

    private void resetState() {
        // -1000 pixels puts the unit far off screen, and because the coordinates are not positive,
        // updateGrid assigns it no grid cell.
        this.worldX = -1000 << 16;
        this.worldY = -1000 << 16;
        this.velocityX = 0;
        this.velocityY = 0;
        this.pixelX = 0;
        this.pixelY = 0;
        this.prevPixelX = 0;
        this.prevPixelY = 0;
        this.swayTimer = 0;
        this.updateGrid();
        this.state = 0;
        this.displayState = 0;
        this.groupIndex = -1;
        this.slot = 0;
        this.depth = 0;
        // -1 means no timed action is pending; cancelMove arms a unit by moving its timer to 0.
        this.timer = -1;
        this.bubbleFrames = 0;
        this.bubbleDelay = 0;
        this.flags = 0;
        // Starting with MOVED_THIS_FRAME set makes the next update copy the pixel position into
        // the previous position and refresh the grid cell before the unit is moved.
        this.flags |= 0x80000;
        // Only this side of each link is cleared; the removal step in update calls detachChildren
        // first, so neighbours lose their links to this unit too.
        for (int i = 0; i < 6; i++) {
            this.attachments[i] = null;
        }
    }

    /**
     * The mask 0x3f covers the six marker bits 1, 2, 4, 8, 16 and 32; for example flags 0x90010
     * gives true because of bit 0x10.
     */
    final boolean isActive() {
        if ((this.flags & 0x3f) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A unit counts as idle when it has a plain state below 8 and carries no marker bit.
     */
    private boolean isIdleType() {
        if (this.state < 8 && !this.isActive()) {
            return true;
        }
        return false;
    }

    /**
     * Returns true when flags has bit 1 or 8, or when status is in 2..4 and flags has bit 2 or 16,
     * or when status is outside 2..4 and flags has bit 4 or 32. Example: with flags 2, status 3
     * gives true, while status 0 gives false.
     */
    final boolean hasStatus(int status) {
        if ((this.flags & 9) == 0
                && (!isDiagonalCode(status) || (this.flags & 0x12) == 0)
                && (isDiagonalCode(status) || (this.flags & 0x24) == 0)) {
            return false;
        }
        return true;
    }

    /**
     * Render shows numberRenderer frames while bubbleFrames counts down from 5; the countdown in
     * update waits until bubbleDelay frames have passed, and savedDisplayState keeps the look from
     * before the change for the first frames.
     */
    final void startBubble(int delay) {
        this.bubbleDelay = delay;
        this.savedDisplayState = this.displayState;
        this.bubbleFrames = 5;
    }

    /**
     * Only idle plain units and units in state 11 or 21 switch to state 40; every other unit
     * ignores the call.
     */
    private void startFleeing() {
        if (this.isIdleType() || this.state == 11 || this.state == 21) {
            this.state = 40;
            this.startBubble(0);
        }
    }

    /**
     * Reaches the six direct neighbours only, not their neighbours, and then switches this unit as
     * well.
     */
    private void fleeWithChildren() {
        for (int i = 0; i < 6; ++i) {
            Unit child = this.attachments[i];
            if (child != null) {
                child.startFleeing();
            }
        }
        this.startFleeing();
    }

    /**
     * Sway is disabled in game modes 2 and 3. swayBase is the slot's direction centre on the
     * 170-per-sector scale used for facing, shifted back by 85 and forward by
     * GameWorld.random(170); for example slotIndex 1 with a random 85 gives 170. The amplitude
     * comes from randomRange(6,12), or (3,6) when small, and the duration from randomRange(6,8).
     */
    private void placeAt(int slotIndex, boolean small) {
        if (GameWorld.gameMode != 2 && GameWorld.gameMode != 3) {
            this.swayBase = slotIndex * 170 - 85 + GameWorld.random(170);
            int min = 6;
            int max = 12;
            if (small) {
                min = 3;
                max = 6;
            }
            this.swayAmount = GameWorld.randomRange(min, max);
            this.swayTimer = this.swayDuration = GameWorld.randomRange(6, 8);
        }
    }

    /**
     * Offsets are taken from the previous pixel position, which is where the unit was last drawn,
     * so the old image is the area that gets repainted.
     */
    private void drawPart(int xOff, int yOff, int width, int height) {
        GameWorld.markDirty(this.prevPixelX + xOff, this.prevPixelY + yOff, width, height);
    }

    /**
     * Invalidates the area the unit covered last frame when it moved or was removed. In the usual
     * render modes a box of 19x19 pixels is invalidated around the old centre, or only an 8-pixel
     * strip when the unit moved exactly one pixel vertically.
     */
    private void drawMarker() {
        if ((this.flags & MOVED_FRAME) != 0 || (this.flags & REMOVED) != 0) {
            int diffX = this.prevPixelX - this.pixelX;
            int diffY = this.prevPixelY - this.pixelY;
            if (GameWorld.renderMode != 3 && GameWorld.renderMode != 4) {
                // diffY of -1 means pixelY is one greater than before, so only the top strip (-9
                // to -2) of the old image is left uncovered; diffY of 1 uncovers the bottom strip
                // (2 to 9).
                if (diffY == -1 && diffX == 0) {
                    this.drawPart(-9, -9, 19, 8);
                } else if (diffY == 1 && diffX == 0) {
                    this.drawPart(-9, 2, 19, 8);
                } else {
                    this.drawPart(-9, -9, 19, 19);
                }
            } else {
                // Render modes 3 and 4 invalidate a stack of horizontal rows that follows a disc
                // of radius 9: the row heights 1,1,1,1,2,7,2,1,1,1,1 add up to 19 pixels, from -9
                // to 9.
                this.drawPart(-3, -9, 7, 1);
                this.drawPart(-5, -8, 11, 1);
                this.drawPart(-6, -7, 13, 1);
                this.drawPart(-7, -6, 15, 1);
                this.drawPart(-8, -5, 17, 2);
                this.drawPart(-9, -3, 19, 7);
                this.drawPart(-8, 4, 17, 2);
                this.drawPart(-7, 6, 15, 1);
                this.drawPart(-6, 7, 13, 1);
                this.drawPart(-5, 8, 11, 1);
                this.drawPart(-3, 9, 7, 1);
            }
        }
        // MOVED_FRAME is cleared even when nothing was invalidated, so each move causes at most
        // one repaint.
        this.flags &= ~MOVED_FRAME;
    }

    /**
     * Takes whole pixels and stores them shifted into 16.16 fixed point.
     */
    final void setPosition(int x, int y) {
        this.worldX = x << 16;
        this.worldY = y << 16;
    }

    /**
     * Makes the current position also the previous one, so drawMarker has no stale area to
     * invalidate, and flags the unit so the next update refreshes its grid cell.
     */
    final void savePosition() {
        this.syncPixels();
        this.prevPixelX = this.pixelX;
        this.prevPixelY = this.pixelY;
        this.flags |= MOVED_THIS_FRAME;
    }

    /**
     * Places a non-anchor member relative to its group's anchor: x moves 19 pixels (1245184) per
     * slot and 10 pixels (655360) per depth step, and y moves -17 pixels (-1114112) per depth
     * step. Example: slot 2, depth -1 gives x = anchor + 38 - 10 = anchor + 28 pixels and y =
     * anchor + 17 pixels.
     */
    final void followParent() {
        Unit parent;
        if (this.groupIndex >= 0 && (parent = GameWorld.groups[this.groupIndex].anchor) != null) {
            this.worldX = parent.worldX + this.slot * 1245184 + this.depth * 655360;
            int parentWorldY = parent.worldY;
            this.worldY = parentWorldY + 0 + this.depth * -1114112;
            this.syncPixels();
        }
    }

    /**
     * The arithmetic shift rounds toward negative infinity, so a world x of -0.5 pixel becomes
     * pixel -1.
     */
    private void syncPixels() {
        this.pixelX = this.worldX >> 16;
        this.pixelY = this.worldY >> 16;
    }

    /**
     * The 9-pixel margin on each side matches the 19-pixel box that drawMarker invalidates around
     * a unit centre.
     */
    final boolean isInside(int screenX, int screenY, int screenWidth, int screenHeight) {
        if (this.pixelX >= screenX - 9
                && this.pixelX <= screenX + screenWidth + 9
                && this.pixelY >= screenY - 9
                && this.pixelY <= screenY + screenHeight + 9) {
            return true;
        }
        return false;
    }

    /**
     * Breaks both sides of every link, using reverseDir to find this unit's entry in the
     * neighbour's array; after the call no neighbour still points to this unit.
     */
    final void detachChildren() {
        for (int i = 0; i < 6; ++i) {
            Unit child = this.attachments[i];
            if (child != null) {
                this.attachments[i] = null;
                child.attachments[reverseDir[i]] = null;
            }
        }
    }

    /**
     * Computes where a neighbour in the given direction would sit, using the same 19, 10 and -17
     * pixel factors as followParent. It refuses when the neighbour's depth would rise above zero
     * or its x falls outside minX..maxX. When inBounds is false it also refuses a y below
     * GameWorld.bottomLimit.
     */
    final boolean canReach(int direction, boolean inBounds) {
        int depthOff;
        int childX;
        byte xOff = offsetX[direction];
        byte yOff = offsetY[direction];
        childX = this.worldX + xOff * 1245184 + yOff * 655360;
        depthOff = this.depth + yOff;
        if (!inBounds) {
            int childY;
            if ((childY = this.worldY + 0 + yOff * -1114112) > GameWorld.bottomLimit << 16) {
                return false;
            }
        }
        if (depthOff > 0 || childX < minX || childX > maxX) {
            return false;
        }
        return true;
    }

    /**
     * Pool entries are created only where the slot is still null, so repeated calls keep the
     * existing objects and leave units[] in whatever order it has; unitCount 0 marks every entry
     * as free.
     */
    public static final void initialize() {
        unitCount = 0;
        for (short i = 0; i < 180; ++i) {
            if (unitPool[i] == null) {
                Unit unit = new Unit(i);
                unitPool[i] = unit;
                units[i] = unit;
            }
        }
        effectCount = 0;
        bulletSprite = GameWorld.loadSprite(165);
        anyUnassigned = false;
        cooldown = 0;
        escapedCount = 0;
        streak = 0;
        idleStreak = 0;
        hitCount = 0;
        lastType = -1;
        // The grid is cleared before resetWorld so that no cell still points to a unit from the
        // previous session.
        clearGrid();
        GameWorld.resetWorld();
        spriteRenderer = GameWorld.loadSprite(161);
        effectRenderer = GameWorld.loadSprite(162);
        numberRenderer = GameWorld.loadSprite(163);
    }

    /**
     * minX is 17 pixels and maxX is 240 minus rightMargin, both in 16.16; subtraction binds
     * tighter than the shift. Example: layoutMetrics[5] = 11 gives rightMargin 20 and maxX = 220
     * << 16.
     */
    public static final void computeBounds() {
        leftEdge = 17;
        rightMargin = GameWorld.layoutMetrics[5] + 9;
        minX = leftEdge << 16;
        maxX = 240 - rightMargin << 16;
    }

    public static final int getOffsetX(int direction) {
        return offsetX[direction];
    }

    public static final int getOffsetY(int direction) {
        return offsetY[direction];
    }

    /**
     * Maps a step of -1..1 on each axis to a direction code through directionTable; for example
     * (1, 0) gives directionTable[2][1] = 0, and (0, 0), (-1, -1) and (1, 1) give -1.
     */
    public static final int getDirection(int offsetX, int offsetY) {
        return directionTable[offsetX + 1][offsetY + 1];
    }

    private static boolean isDiagonalCode(int code) {
        if (code >= 2 && code <= 4) {
            return true;
        }
        return false;
    }

    /**
     * Clears DIRTY only on the live units in units[0..unitCount), so markCluster starts from
     * unmarked units.
     */
    public static final void clearFlag16() {
        for (int i = 0; i < unitCount; i++) {
            units[i].flags &= ~DIRTY;
        }
    }

    /**
     * Recomputes, from scratch, the per-frame counters that other code reads after update: type
     * counts, the mask of idle types, zone counts, whether any unit is free or moving, and how
     * many timers are running.
     */
    private static void updateStats() {
        Unit unit;
        int previousActiveCount;
        boolean anyInDanger = false;

        noneMoving = true;

        for (int i = 0; i < 8; i++) {
            typeCounts[i] = 0;
        }

        anyUnassigned = false;
        typeMask = 0;
        outsideCount = 0;
        zone3Count = 0;
        zone2Count = 0;
        zone1Count = 0;
        zone0Count = 0;
        // The old count is kept so that the falling edge (some timers before, none now) can be
        // detected below.
        previousActiveCount = activeCount;
        activeCount = 0;

        for (int i = 0; i < unitCount; i++) {
            unit = units[i];

            if (unit.depth != 0) {
                noneMoving = false;
            }

            if (unit.timer != -1) {
                activeCount++;
            }

            // Only plain states 0 to 7 are counted; the mask gets a bit only for units without a
            // marker and without a pending timer, so a free unit in state 3 adds 1 << 3 = 8.
            if (unit.state < 8) {
                typeCounts[unit.state]++;
                if (!unit.isActive() && unit.timer < 0) {
                    typeMask |= (1 << unit.state);
                }
            }

            if (unit.groupIndex >= 0) {
                // 589824 is 9 pixels in 16.16, so zones are judged by the lower edge of the unit
                // rather than its centre.
                int effectiveY = unit.worldY + 589824;

                if (effectiveY < GameWorld.zoneLimit1) {
                    zone0Count++;
                } else if (effectiveY < GameWorld.zoneLimit2) {
                    zone1Count++;
                } else if (effectiveY < GameWorld.zoneLimit3) {
                    zone2Count++;
                } else {
                    zone3Count++;
                }

                if (effectiveY > GameWorld.outsideLimit) {
                    outsideCount++;
                }

                // Any grouped unit reaching within 9 pixels of bottomLimit puts the world into the
                // danger state through setDanger below.
                if (unit.pixelY + 9 > GameWorld.bottomLimit) {
                    anyInDanger = true;
                }
            }

            // Free units (groupIndex -1) set anyUnassigned, and in game type 4 they also raise
            // alarmRaised, which nothing in this method clears again.
            if (unit.groupIndex == -1) {
                anyUnassigned = true;
                if (GameWorld.gameType == 4) {
                    alarmRaised = true;
                }
            }
        }

        // Example for the weighted sum below: two units in zone 0 and one in zone 3 give 2 + (1 <<
        // 3) = 10.
        GameWorld.setDanger(anyInDanger);

        // Weighted sum of the units in the four vertical zones
        score = zone0Count
                + (zone1Count << 1)
                + (zone2Count << 2)
                + (zone3Count << 3);

        // The bounce flag lives only while a free unit is flying; once none is left it is cleared
        // so a later hit does not reuse it.
        if (!anyUnassigned) {
            bounced = false;
        }

        // Notify once no unit has a running destruction timer any more
        if (previousActiveCount > 0 && activeCount == 0) {
            GameWorld.triggerEvent(33);
        }
    }

    public static final int getTypeMask() {
        return typeMask;
    }

    public static final boolean isAnyUnassigned() {
        return anyUnassigned;
    }

    /**
     * Record layout per group: short x and short y in thousandths of the 240x320 screen, byte
     * wave, int unit count, and then per unit byte slot, byte depth, byte state and short flags.
     * Only units of GameWorld.currentWave are created, and any read failure ends loading with
     * whatever was built so far.
     */
    public static final void load(DataInputStream stream) {
        try {
            // The appear-in-sequence effect is used only for waves after the first, and never in
            // game type 4.
            boolean flag = GameWorld.currentWave > 0;

            if (GameWorld.gameType == 4) {
                flag = false;
            }

            byte groupCount;
            GameWorld.groupCount = groupCount = stream.readByte();
            GameWorld.totalUnits = 0;
            GameWorld.loadedUnits = 0;

            for (int i = 0; i < groupCount; i++) {
                UnitGroup group;
                // Example: x = 500 gives 500 * 240 / 1000 = 120 pixels, and y = 500 gives 160
                // pixels.
                int px = stream.readShort() * 240 / 1000;
                int py = stream.readShort() * 320 / 1000;

                byte type;
                // waveCount grows to one more than the highest wave number seen, so it ends up
                // covering every wave in the stream.
                if ((type = stream.readByte()) >= GameWorld.waveCount) {
                    GameWorld.waveCount = type + 1;
                }

                // totalUnits counts units of every wave, while loadedUnits below counts only those
                // created for the current one.
                int numUnits = stream.readInt();
                GameWorld.totalUnits += numUnits;

                for (int j = 0; j < numUnits; j++) {
                    if (type == GameWorld.currentWave) {
                        GameWorld.loadedUnits++;

                        Unit unit = Unit.allocate();

                        // The first unit of each group becomes its anchor: flag 0x8000 and an
                        // absolute position; update never makes such a unit follow a parent.
                        if (j == 0) {
                            unit.flags |= 0x8000;
                            unit.worldX = px << 16;
                            unit.worldY = py << 16;
                        }

                        byte slot = stream.readByte();
                        byte depth = stream.readByte();
                        unit.state = stream.readByte();
                        // The flags read from the stream are ORed in, so bits set earlier by
                        // allocate, resetState and the anchor step stay set.
                        unit.flags |= stream.readShort();

                        // Flag 0x1000 turns the unit into state 35 and flag 0x2000 into state 41,
                        // but only while the player lacks GameWorld.specialItem.
                        if ((unit.flags & 0x1000) != 0) {
                            if (!GameWorld.hasItem(GameWorld.specialItem)) {
                                unit.state = 35;
                            }
                        } else if ((unit.flags & 0x2000) != 0
                                && !GameWorld.hasItem(GameWorld.specialItem)) {
                            unit.state = 41;
                        }

                        GameWorld.addToGroup(unit, i, slot, depth);
                        // 0x800000 marks a unit that came from the level, and only such units
                        // decrement remainingUnits when they are removed.
                        unit.flags |= 0x800000;

                        if ((unit.flags & 0x8000) != 0) {
                            unit.worldX = unit.worldX;
                            unit.worldY = unit.worldY;
                        }

                        // savePosition makes the previous and current positions equal, so the
                        // first frame invalidates nothing for this unit.
                        unit.savePosition();
                        unit.updateGrid();

                        // Each member starts with display state 42 and a bubble delayed by its
                        // index j, so the members of a group appear one after another.
                        if (flag) {
                            unit.displayState = 42;
                            unit.startBubble(j);
                        }
                    } else {
                        // Units of other waves are skipped by reading the same five bytes (three
                        // bytes and a short) that a created unit consumes, so the stream stays
                        // aligned.
                        stream.readByte();
                        stream.readByte();
                        stream.readByte();
                        stream.readShort();
                    }
                }

                (group = GameWorld.groups[i]).startCount = group.memberCount;
                // startCount is taken after all members were added; the step and clear counters of
                // the group start from zero for the new wave.
                group.stepCounter = 0;
                group.clearBalance = 0;
            }

            // remainingUnits starts at the total across all waves and is decremented in update as
            // level units are removed.
            GameWorld.remainingUnits = GameWorld.totalUnits;
        } catch (Exception ignored) {
        }

        // Runs after every group is loaded so that each anchor already has its position when its
        // members are placed relative to it.
        for (int k = 0; k < unitCount; k++) {
            units[k].followParent();
        }

        updateStats();

        // Shuffle
        for (int i = 0; i < unitCount; i++) {
            // Each entry is swapped with a random one, which varies the order in which update
            // processes units and render draws them.
            int l = GameWorld.random(unitCount - 1);
            Unit unit = units[i];
            units[i] = units[l];
            units[l] = unit;
        }
    }

    /**
     * Pausing copies the state into displayState and sets PAUSED once per unit; unpausing shows
     * look 24 and clears it. fast skips the bubble animation. Every live unit is flagged for
     * redraw in either case.
     */
    public static final void setPaused(boolean paused, boolean fast) {
        Unit entity;
        for (int i = 0; i < unitCount; i++) {
            entity = units[i];
            if (paused) {
                if ((entity.flags & PAUSED) == 0) {
                    entity.displayState = entity.state;
                    if (!fast) {
                        entity.startBubble(0);
                    }
                    entity.flags |= PAUSED;
                }
            } else if ((entity.flags & PAUSED) != 0) {
                entity.displayState = 24;
                if (!fast) {
                    entity.startBubble(0);
                }
                entity.flags &= ~PAUSED;
            }
            entity.flags |= MOVED_THIS_FRAME;
        }
    }

    /**
     * Only in render modes 3 and 4, flags for redraw every grid occupant within 9 pixels of the
     * given pixel rectangle, using 8-pixel cells. Example: x 20, width 10 gives columns (11 >> 3)
     * = 1 up to ((39 >> 3) + 1) = 5, exclusive.
     */
    public static final void markGridDirty(int entityX, int entityY, int entityWidth, int entityHeight) {
        if (GameWorld.renderMode == 3 || GameWorld.renderMode == 4) {
            int leftCol = (entityX - 9) >> 3;
            int topRow = (entityY - 9) >> 3;
            int rightCol = ((entityX + entityWidth + 9) >> 3) + 1;
            int bottomRow = ((entityY + entityHeight + 9) >> 3) + 1;

            if (leftCol < 0) {
                leftCol = 0;
            }
            if (topRow < 0) {
                topRow = 0;
            }
            if (rightCol > GRID_COLS) {
                rightCol = GRID_COLS;
            }
            if (bottomRow > GRID_ROWS) {
                bottomRow = GRID_ROWS;
            }

            for (int row = topRow; row < bottomRow; row++) {
                for (int col = leftCol; col < rightCol; col++) {
                    Unit occupant;
                    if ((occupant = spatialGrid[col][row]) != null) {
                        occupant.flags |= MOVED_THIS_FRAME;
                    }
                }
            }
        }
    }

    /**
     * Radius 4 gathers columns and rows from cell - 2 to cell + 1. A hit is any gathered unit
     * within a Manhattan distance of 19 pixels (1245184) of the point, which is given in 16.16
     * world units.
     */
    public static final boolean collidesWithUnit(int vectorX, int vectorY) {
        if (gatherNearby(vectorX, vectorY, 4)) {
            for (int i = 0; i < nearbyCount; i++) {
                Unit unit = nearby[i];
                int deltaX = vectorX - unit.worldX;
                int deltaY = vectorY - unit.worldY;
                if ((deltaX < 0 ? -deltaX : deltaX) + (deltaY < 0 ? -deltaY : deltaY) <= 1245184) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns the Manhattan distance in 16.16 units, so two units 3 pixels apart on x and 4 on y
     * give 7 << 16.
     */
    public static final int distance(Unit unit, Unit other) {
        int deltaX = other.worldX - unit.worldX;
        int deltaY = other.worldY - unit.worldY;
        return (deltaX < 0 ? -deltaX : deltaX) + (deltaY < 0 ? -deltaY : deltaY);
    }

    /**
     * Same Manhattan distance for raw coordinates, in whatever units the caller passes.
     */
    public static final int manhattanDistance(int x1, int y1, int x2, int y2) {
        int deltaX = x2 - x1;
        int deltaY = y2 - y1;
        return (deltaX < 0 ? -deltaX : deltaX) + (deltaY < 0 ? -deltaY : deltaY);
    }

    public static final void update() {
        Unit unit;
        // frameCounter cycles through 0..4; render halves it to choose the blink frame.
        frameCounter = ++frameCounter % 5;

        // Pause / unpause inputs
        if (GameWorld.pollEvent(46)) {
            // The sound plays only on the first event 46 while the pause is not already held.
            if (!swapHeld) {
                GameWorld.playSound(195);
            }
            setPaused(true, false);
            swapHeld = true;
        }
        if (GameWorld.pollEvent(47)) {
            setPaused(false, false);
            swapHeld = false;
        }

        // Event 25 releases the markers 1, 2 and 4 and triggers type 31
        if (GameWorld.pollEvent(25)) {
            for (int i = 0; i < Unit.unitCount; ++i) {
                unit = Unit.units[i];
                // Bits are tested 1, then 2, then 4, so each event releases at most one marker per
                // unit, and a unit with several markers needs several events.
                int bombFlag = -1;
                if ((unit.flags & 1) != 0) {
                    bombFlag = 1;
                } else if ((unit.flags & 2) != 0) {
                    bombFlag = 2;
                } else if ((unit.flags & 4) != 0) {
                    bombFlag = 4;
                }

                if (bombFlag != -1) {
                    unit.startBubble(0);
                    unit.flags &= ~bombFlag;
                    if (unit.groupIndex >= 0) {
                        // The group's marker count drops once per released marker, but only for a
                        // unit that is still in a group.
                        GameWorld.groups[unit.groupIndex].markerCount--;
                    }
                }

                // A unit in state 31 gets its timer set to 0, so its action fires when the timer
                // step below reaches it.
                if (unit.state == 31) {
                    Unit.stateChanged = true;
                    Unit.cancelMove(unit, 0, false);
                }
            }
        }

        // Event 26 releases the markers 8, 16 and 32 and triggers type 32
        if (GameWorld.pollEvent(26)) {
            for (int i = 0; i < Unit.unitCount; ++i) {
                unit = Unit.units[i];
                // Same one-marker-per-event rule for bits 8, 16 and 32.
                int tntFlag = -1;
                if ((unit.flags & 8) != 0) {
                    tntFlag = 8;
                } else if ((unit.flags & 0x10) != 0) {
                    tntFlag = 16;
                } else if ((unit.flags & 0x20) != 0) {
                    tntFlag = 32;
                }

                if (tntFlag != -1) {
                    unit.startBubble(0);
                    unit.flags &= ~tntFlag;
                    if (unit.groupIndex >= 0) {
                        GameWorld.groups[unit.groupIndex].markerCount--;
                    }
                }

                // Units in state 32 are armed the same way.
                if (unit.state == 32) {
                    Unit.stateChanged = true;
                    Unit.cancelMove(unit, 0, false);
                }
            }
        }

        GameWorld.preUpdate();

        for (int i = 0; i < Unit.unitCount; i++) {
            unit = Unit.units[i];

            // Removal compaction: units[0..unitCount) holds the live units and the free ones lie
            // beyond, which is where allocate takes its next unit.
            if ((unit.flags & REMOVED) != 0) {
                // Pool entry of the unit, looked up by its id
                short id = unit.typeId;
                Unit removed = id == -1 ? null : Unit.unitPool[id];
                // unitCount is decremented before the swap, so units[unitCount] is the last live
                // unit.
                Unit.unitCount--;

                // Removing a unit in state 31 or 32 raises the matching release event, which the
                // blocks at the top of update handle when they poll it.
                if (removed.state == 31) {
                    GameWorld.triggerEvent(25);
                }
                if (removed.state == 32) {
                    GameWorld.triggerEvent(26);
                }

                removed.detachChildren();

                int idx;
                // The search always ends at index i, since removed is the object that was found
                // there.
                for (idx = 0; Unit.units[idx] != removed; idx++) {
                }

                // The last live unit moves into slot i and the removed unit goes just past the
                // end; the moved-in unit is not checked again until the next frame.
                Unit.units[idx] = Unit.units[Unit.unitCount];
                Unit.units[Unit.unitCount] = removed;
                removed.resetState();
            }
        }

        // Commits last frame's movement for flagged units before anything moves, so the movement
        // check further down compares against the position that was actually drawn and the grid
        // cell matches it.
        for (int i = 0; i < unitCount; i++) {
            if (((unit = units[i]).flags & MOVED_THIS_FRAME) != 0) {
                unit.flags &= ~MOVED_THIS_FRAME;
                unit.prevPixelX = unit.pixelX;
                unit.prevPixelY = unit.pixelY;
                unit.updateGrid();
            }
        }

        Unit.wantsAttack = false;
        moveTicks = 0;

        if (Unit.unitCount > 0) {
            // rotation is wrapped to the live count and becomes the start index, so processing
            // starts at a different unit whenever units moved last frame.
            Unit.rotation %= Unit.unitCount;
        }
        int startIdx = Unit.rotation;

        unitLoop:
        for (int step = 0; step < unitCount; step++) {
            int idx = (step + startIdx) % unitCount;
            (unit = units[idx]).lastGroup = unit.groupIndex;

            // Free or detached units more than 19 pixels outside the 240x320 screen are removed;
            // only free units (-1) count as escaped.
            boolean oob = (unit.groupIndex == -2 || unit.groupIndex == -1)
                    && (unit.pixelX < -19
                    || unit.pixelX > 259
                    || unit.pixelY < -19
                    || unit.pixelY > 339);

            if (oob) {
                unit.flags |= REMOVED;
                if (unit.groupIndex == -1) {
                    Unit.escapedCount++;
                    Unit.escapedFlag = true;
                }
            }

            // Free units are redrawn every frame and moved in four quarter steps so that fast
            // units do not pass through neighbours.
            if (unit.groupIndex == -1) {
                unit.flags |= MOVED_FRAME;
                unit.flags |= MOVED_THIS_FRAME;
                Unit.lastType = unit.state;
                int remainingVX = unit.velocityX >> 2;
                int remainingVY = unit.velocityY >> 2;
                boolean bounced;

                for (int sub = 0; sub < 4; sub++) {
                    unit.worldX += remainingVX;
                    unit.worldY += remainingVY;

                    // Gravity adds 13107 per sub-step, 52428 over four, which matches the
                    // per-frame gravity applied to other moving units below.
                    if ((unit.flags & APPLY_GRAVITY) != 0) {
                        remainingVY += 13107;
                    }

                    bounced = false;
                    // Reflects the position across the wall. Example: minX 17 pixels, worldX 15
                    // pixels gives 15 + 2 * 2 = 19 pixels, and both velocity copies change sign.
                    if (unit.worldX < Unit.minX) {
                        unit.worldX += 2 * (Unit.minX - unit.worldX);
                        remainingVX = -remainingVX;
                        unit.velocityX = -unit.velocityX;
                        Unit.bounced = true;
                        bounced = true;
                    } else if (unit.worldX > Unit.maxX) {
                        unit.worldX -= 2 * (unit.worldX - Unit.maxX);
                        remainingVX = -remainingVX;
                        unit.velocityX = -unit.velocityX;
                        Unit.bounced = true;
                        bounced = true;
                    }

                    if (bounced) {
                        if (GameWorld.gameMode != 2 && GameWorld.gameMode != 3) {
                            // The velocity has already been reversed, so a negative x velocity
                            // means the unit struck the right wall.
                            int wallEffectX = (unit.velocityX < 0)
                                    ? 240 - Unit.rightMargin
                                    : Unit.leftEdge;
                            GameWorld.spawnAnimation(Unit.effectRenderer, 0, wallEffectX,
                                    unit.pixelY,
                                    0, 0, 1, true);

                            // The second effect is placed 15 pixels from the wall point along the
                            // angle derived from the reflected velocity.
                            int bounceAngle = GameWorld.angle(unit.velocityY,
                                    -unit.velocityX);
                            int sx = GameWorld.sin(bounceAngle + 256) * 15 >> 16;
                            int sy = GameWorld.cos(bounceAngle + 256) * -15 >> 16;
                            GameWorld.spawnAnimation(Unit.effectRenderer, 0,
                                    wallEffectX + sx,
                                    unit.pixelY + sy,
                                    1, 0, 1, true);
                        }
                    }

                    // Collisions and target hits are checked only once the unit is below the top
                    // of the world (worldY > 0).
                    if (unit.worldY > 0) {
                        int probeX = unit.worldX;
                        int probeY = unit.worldY;
                        int probeVX = remainingVX;
                        int probeVY = remainingVY;
                        boolean collided = false;

                        // Radius 5 gathers at most a 5x5 block of cells, which matches the 25
                        // entries of nearby since each cell holds one unit.
                        gatherNearby(probeX, probeY, 5);

                        for (int n = 0; n < nearbyCount; n++) {
                            Unit candidate = nearby[n];
                            // After the first hit the remaining candidates are skipped, so
                            // targetUnit is the first one found.
                            if (collided) {
                                continue;
                            }

                            // A cheap 21-pixel box test comes before the exact test, which needs
                            // the squared distance below 324, that is closer than 18 pixels.
                            int ddxp = candidate.pixelX - (probeX >> 16);
                            if ((ddxp < 0 ? -ddxp : ddxp) > 21) {
                                continue;
                            }

                            int ddyp = candidate.pixelY - (probeY >> 16);
                            if ((ddyp < 0 ? -ddyp : ddyp) > 21) {
                                continue;
                            }

                            if (ddxp * ddxp + ddyp * ddyp >= 324) {
                                continue;
                            }

                            int absVX = probeVX < 0 ? -probeVX : probeVX;
                            int absVY = probeVY < 0 ? -probeVY : probeVY;
                            // The number of walk steps is the larger velocity component in whole
                            // pixels. Example: 3 pixels on x and 1 on y give 3 steps of 1 pixel
                            // and one third of a pixel.
                            int steps = absVX > absVY ? absVX >> 16 : absVY >> 16;

                            // Walk back along this sub-step to find the first touching point
                            int curX = probeX - probeVX;
                            int curY = probeY - probeVY;
                            // These increments walk from the start of the sub-step toward its end,
                            // one pixel at a time along the longer axis.
                            int incX = probeVX / steps;
                            int incY = probeVY / steps;

                            while (steps-- > 0) {
                                int cx = curX >> 16;
                                int cy = curY >> 16;

                                int dx = candidate.pixelX - cx;
                                int dy = candidate.pixelY - cy;
                                if (dx * dx + dy * dy < 324) {
                                    // The angle from the candidate to the contact point is sorted
                                    // into six sectors of 170 units, with the +85 centring each
                                    // sector; the result is the direction code in which the free
                                    // unit will attach.
                                    Unit.facing = GameWorld.angle(cy - candidate.pixelY, cx - candidate.pixelX);
                                    Unit.facing = ((Unit.facing + 85) / 170) % 6;

                                    // A contact in sector 4 or 5 counts only when the candidate's
                                    // depth is below zero; otherwise the walk goes on.
                                    if (candidate.depth < 0 || (Unit.facing != 4 && Unit.facing != 5)) {
                                        collided = true;
                                        Unit.targetUnit = candidate;
                                        break;
                                    }
                                }

                                curX += incX;
                                curY += incY;
                            }
                        }

                        // On a hit the free unit joins the target's group and any resulting
                        // cluster is resolved; after that, continue skips the rest of this unit's
                        // turn, including its timer and bubble steps.
                        if (collided) {
                            Unit.wantsAttack = true;
                            Unit active = unit;
                            GameWorld.triggerEvent(23);
                            Unit.hitCount++;
                            GameWorld.redrawAll = true;
                            Unit.flashX = active.pixelX;
                            Unit.flashY = active.pixelY;
                            Unit.stateChanged = false;
                            // The cooldown delays the bottom-overflow check for grouped units by 8
                            // frames after a plain unit joins and by 20 frames after a special
                            // one.
                            Unit.cooldown = active.isIdleType() ? 8 : 20;

                            // The x velocity is saved before attachUnit so that the later push
                            // still knows the side the unit came from.
                            int savedVelocityX = active.velocityX;

                            // Near a wall a contact in sector 2 is switched to 1, or 1 to 2, when
                            // the target's other slot is free, so the new unit is not placed
                            // beyond the wall.
                            if (Unit.facing == 2
                                    && Unit.targetUnit.attachments[1] == null
                                    && Unit.targetUnit.pixelX - 10 < Unit.leftEdge) {
                                Unit.facing = 1;
                            } else if (Unit.facing == 1
                                    && Unit.targetUnit.attachments[2] == null
                                    && Unit.targetUnit.pixelX + 10 > 240 - Unit.rightMargin) {
                                Unit.facing = 2;
                            }

                            Unit occupant = Unit.targetUnit;
                            int mineIndex;

                            // Attaching happens only when the target belongs to a group; a hit on
                            // an ungrouped unit only records the hit.
                            if ((mineIndex = Unit.targetUnit.groupIndex) >= 0) {
                                // A unit in state 30 turns into a random type before it attaches.
                                if (active.state == 30) {
                                    int newTarget = GameWorld.randomType();
                                    active.state = newTarget;
                                    active.startBubble(0);
                                }

                                // The anchor is read before attaching and is used afterwards for
                                // the push direction.
                                Unit anchor = GameWorld.groups[mineIndex].anchor;
                                GameWorld.attachUnit(active, occupant, Unit.facing);
                                active.updateGrid();

                                // A unit in state 11 takes the type of the target if that is an
                                // idle plain unit; otherwise it takes the type of its first idle
                                // plain neighbour in a facing-dependent order. When no such
                                // neighbour exists, it keeps its state and flags.
                                if (active.state == 11) {
                                    boolean isActive = true;

                                    if (occupant.state < 8
                                            && !occupant.isActive()) {
                                        active.state = occupant.state;
                                    } else {
                                        int[] adjacencyOrder;
                                        if (Unit.facing == 1) {
                                            int[] order = {5, 3, 0, 2, 1};
                                            adjacencyOrder = order;
                                        } else {
                                            int[] order = {4, 0, 3, 1, 2};
                                            adjacencyOrder = order;
                                        }

                                        int adj;
                                        for (adj = 0; adj < 5; adj++) {
                                            Unit neighbour = active
                                                    .attachments[adjacencyOrder[adj]];
                                            if (neighbour != null && !neighbour.isActive()
                                                    && neighbour.state < 8) {
                                                break;
                                            }
                                        }
                                        if (adj == 5) {
                                            isActive = false;
                                        } else {
                                            int neighborDir = adjacencyOrder[adj];
                                            active.state = active.attachments[neighborDir].state;
                                        }
                                    }

                                    // On adoption all flags are dropped except MOVED_THIS_FRAME,
                                    // which removes any markers from the joining unit.
                                    if (isActive) {
                                        active.flags = 0;
                                        active.flags |= MOVED_THIS_FRAME;
                                        active.startBubble(0);
                                    }
                                }

                                Unit neighbour;
                                // Each new neighbour sways away from the joining unit, may raise
                                // rage, loses flag 0x40 and shows look 24, and a special neighbour
                                // may be armed through cancelMove.
                                for (int att = 0; att < 6; att++) {
                                    if ((neighbour = active.attachments[att]) == null) {
                                        continue;
                                    }

                                    if (!neighbour.isActive()) {
                                        neighbour.placeAt(att, false);
                                    }

                                    GameWorld.rageActive |= (neighbour.flags & 0x200) != 0;

                                    if ((neighbour.flags & 0x40) != 0) {
                                        neighbour.displayState = 24;
                                        neighbour.startBubble(0);
                                        neighbour.flags &= ~0x40;
                                    }

                                    // Neighbours in the listed special states are armed only when
                                    // they carry no marker; the other states get the specific
                                    // handling below.
                                    if (neighbour.state != 8
                                            && neighbour.state != 9
                                            && neighbour.state != 22
                                            && neighbour.state != 23
                                            && neighbour.state != 26
                                            && (neighbour.state < 12 || neighbour.state > 19)
                                            && neighbour.state != 27
                                            && neighbour.state != 28
                                            && neighbour.state != 29
                                            && neighbour.state != 10
                                            && neighbour.state != 35
                                            && neighbour.state != 41) {
                                        // A state-25 neighbour is armed when it has no marker, and
                                        // it also gets 0x800 when the joining unit is in state 8
                                        // or 10, which makes its own timer action skip the
                                        // spawning.
                                        if (neighbour.state == 25) {
                                            if (!neighbour.isActive()) {
                                                Unit.cancelMove(neighbour, 0, false);
                                            }
                                            if (active.state == 8 || active.state == 10) {
                                                neighbour.flags |= 0x800;
                                            }
                                        } else if (neighbour.state == 11) {
                                            // An unmarked state-11 neighbour copies the type of an
                                            // idle plain joining unit, along with its flags except
                                            // the level bit 0x800000.
                                            if (!neighbour.isActive() && active.isIdleType()) {
                                                neighbour.state = active.state;
                                                neighbour.flags = active.flags & ~0x800000;
                                                neighbour.flags |= MOVED_THIS_FRAME;
                                                neighbour.startBubble(0);
                                            }
                                        } else if (neighbour.state == 31 && !neighbour.isActive()) {
                                            Unit.stateChanged = true;
                                            Unit.cancelMove(neighbour, 0, false);
                                        } else if (neighbour.state == 32 && !neighbour.isActive()) {
                                            Unit.stateChanged = true;
                                            Unit.cancelMove(neighbour, 0, false);
                                        } else if (neighbour.state == 40) {
                                            Unit.stateChanged = true;
                                            Unit.cancelMove(neighbour, 0, false);
                                        }
                                    } else if (!neighbour.isActive()) {
                                        Unit.stateChanged = true;
                                        Unit.cancelMove(neighbour, 0, false);
                                    }
                                }

                                // DIRTY is cleared on every unit first so that only the units
                                // markCluster marks for this hit are armed below.
                                Unit.clearFlag16();

                                // groupResult is the number of units markCluster marked from the
                                // joining unit.
                                int groupResult = GameWorld.markCluster(active, 1);
                                int currentLevel = GameWorld.liveGroupCount();

                                // With more than one live group, the first unit of another group
                                // with the same state, no marker and within 38 pixels (2490368)
                                // adds its own cluster to the count.
                                if (currentLevel > 1) {
                                    for (int j = 0; j < Unit.unitCount; j++) {
                                        Unit witness;
                                        if ((witness = Unit.units[j]).groupIndex != active.groupIndex
                                                && witness.state == active.state && !witness.isActive()
                                                && Unit.distance(active, witness) < 2490368) {
                                            groupResult += GameWorld.markCluster(witness, 1);
                                            break;
                                        }
                                    }
                                }

                                // Fewer than three units clear nothing; the group is only nudged 6
                                // pixels sideways when the unit had bounced off a wall and the
                                // group has an anchor.
                                if (groupResult < 3) {
                                    if (Unit.bounced && anchor != null) {
                                        GameWorld.pushGroup(mineIndex,
                                                (savedVelocityX < 0
                                                        ? -6
                                                        : 6) << 16,
                                                0, 0, 0);
                                    }
                                } else {
                                    // Three or more units score 100 each, and every unit that
                                    // markCluster marked DIRTY is armed with its priority as the
                                    // delay.
                                    GameWorld.addScore(groupResult * 100);
                                    GameWorld.clearedCount += groupResult;
                                    GameWorld.groups[mineIndex].clearBalance--;

                                    for (int j = 0; j < Unit.unitCount; j++) {
                                        Unit victim;
                                        if (((victim = Unit.units[j]).flags & DIRTY) != 0) {
                                            Unit.stateChanged = true;
                                            Unit.cancelMove(victim, victim.priority, true);
                                        }
                                    }

                                    GameWorld.refreshGroup(mineIndex);

                                    // The group is pushed 6 pixels toward the side where the
                                    // anchor lies relative to the target, together with a value
                                    // derived from that same horizontal offset.
                                    GameWorld.pushGroup(mineIndex,
                                            (anchor.worldX - Unit.targetUnit.worldX < 0
                                                    ? -6
                                                    : 6) << 16,
                                            0,
                                            anchor.worldX - Unit.targetUnit.worldX >> 2 << 16,
                                            0);
                                }

                                // A joining unit that is itself one of the special states is armed
                                // right away.
                                if (active.state == 8
                                        || active.state == 22
                                        || active.state == 23
                                        || active.state == 26
                                        || active.state == 23
                                        || active.state == 40
                                        || active.state == 25
                                        || (active.state >= 12 && active.state <= 19)
                                        || active.state == 27
                                        || active.state == 28
                                        || active.state == 29
                                        || active.state == 10
                                        || active.state == 35
                                        || active.state == 41) {
                                    Unit.stateChanged = true;
                                    Unit.cancelMove(active, 0, true);
                                }

                                // State 21 spreads fleeing to the joining unit and its neighbours;
                                // a state-21 neighbour spreads it to its own neighbours and to the
                                // joining unit.
                                if (active.state == 21) {
                                    active.fleeWithChildren();
                                }

                                for (int j = 0; j < 6; j++) {
                                    Unit child;
                                    if ((child = active.attachments[j]) != null
                                            && child.state == 21) {
                                        child.fleeWithChildren();
                                        active.startFleeing();
                                    }
                                }

                                // stateChanged was set by any cancelMove during this hit;
                                // consecutive hits with changes raise streak, hits without change
                                // raise idleStreak.
                                if (Unit.stateChanged) {
                                    Unit.streak++;
                                    Unit.idleStreak = 0;

                                    if (Unit.streak > 1) {
                                        GameWorld.addScore(
                                                0 * (Unit.streak == 2 ? 2 : 1));
                                    }
                                } else {
                                    Unit.streak = 0;
                                    Unit.idleStreak++;
                                }

                                // The joining unit sways back along the reverse of its attach
                                // direction, with the smaller amplitude.
                                active.placeAt(Unit.reverseDir[Unit.facing], true);

                                if (!Unit.stateChanged) {
                                    GameWorld.playSound(196);
                                } else {
                                    GameWorld.playSound(197);
                                }
                            }

                            continue unitLoop;
                        }

                        // A free unit that reaches the target point is armed, and its group is
                        // scored when its state is the target type, state 11, 8 or 10, or the
                        // matching 12 + targetType; otherwise the target group is marked.
                        if (GameWorld.hitsTarget(unit.worldX, unit.worldY)) {
                            Unit.stateChanged = true;
                            Unit.cancelMove(unit, 0, true);
                            if (unit.state == GameWorld.targetType
                                    || unit.state == 11
                                    || unit.state == 8
                                    || unit.state == 10
                                    || unit.state == 12 + GameWorld.targetType) {
                                GameWorld.scoreGroup(GameWorld.targetGroup);
                            } else {
                                GameWorld.groups[GameWorld.targetGroup].marked = true;
                            }
                        }
                    }
                }

                // The quarter velocities are shifted back to full velocity, which drops the lowest
                // two bits each frame. Example: 0x10003 becomes 0x4000 per sub-step and 0x10000
                // again.
                unit.syncPixels();
                unit.velocityX = remainingVX << 2;
                unit.velocityY = remainingVY << 2;

                // Below layoutMetrics[0], lastSide records 0 when the unit moves right and 3
                // otherwise.
                if (unit.pixelY > GameWorld.layoutMetrics[0]) {
                    Unit.lastSide = unit.velocityX > 0 ? 0 : 3;
                }

                if (unit.worldY > 0) {
                    if (GameWorld.gameMode == 1) {
                        GameWorld.checkBreak(unit);
                    } else if (GameWorld.gameMode == 4) {
                        GameWorld.checkCoop(unit);
                    }
                    GameWorld.checkLanding(unit);
                }
            } else {
                if ((unit.flags & REMOVED) != 0) {
                    continue;
                }

                // Grouped members without the anchor flag copy their position from the anchor;
                // anchors and detached units integrate their own velocity, with gravity if
                // flagged.
                if (unit.groupIndex >= 0 && (unit.flags & 0x8000) == 0) {
                    unit.followParent();
                } else {
                    unit.worldX += unit.velocityX;
                    unit.worldY += unit.velocityY;
                    if ((unit.flags & APPLY_GRAVITY) != 0) {
                        unit.velocityY += 52428;
                    }
                }

                unit.syncPixels();

                // A grouped unit below bottomLimit ends or changes the round, but only after the
                // cooldown ran out and while the round is still going; the reaction depends on the
                // game mode and type.
                if (!GameWorld.roundOver && unit.groupIndex >= 0
                        && Unit.cooldown <= 0
                        && unit.pixelY > GameWorld.bottomLimit) {
                    if (GameWorld.gameMode == 1) {
                        GameWorld.breakOverflow(unit);
                    } else if (GameWorld.gameMode == 6) {
                        GameWorld.limitOverflow(unit);
                    } else if (GameWorld.gameType != 4) {
                        GameWorld.triggerEvent(53);
                    } else {
                        GameWorld.endRound();
                    }
                }

                // Movement is judged against the previous drawn pixel position.
                int movedX = unit.prevPixelX - unit.pixelX;
                int movedY2 = unit.prevPixelY - unit.pixelY;

                if (movedX != 0 || movedY2 != 0) {
                    moveTicks++;
                    // In render mode 4 only the first five moving units per frame are flagged for
                    // redraw; rotation still advances for them, so the start point shifts and
                    // other units get their turn next frame.
                    if (GameWorld.renderMode != 4 || moveTicks < 6) {
                        Unit.rotation++;
                        unit.flags |= MOVED_FRAME;
                        unit.flags |= MOVED_THIS_FRAME;
                    }
                }
            }

            // A positive timer only counts down; the action fires when update meets the unit with
            // a timer of exactly 0.
            if (unit.timer > 0) {
                unit.timer--;
            } else if (unit.timer == 0) {
                // action 1 removes the unit after the switch, and action 0 keeps it and returns
                // its timer to -1.
                int action = 1;

                GameWorld.rageActive |= (unit.flags & 0x200) != 0;

                // Units without gravity record their pixel position as the last fired position.
                if ((unit.flags & APPLY_GRAVITY) == 0) {
                    Unit.lastX = unit.pixelX;
                    Unit.lastY = unit.pixelY;
                }

                switch (unit.state) {
                    // States 8, 9 and 10 arm every unmarked neighbour with rising delays 1, 2, 3;
                    // state 10 also shakes the screen and arms the untimed unmarked neighbours of
                    // each neighbour, continuing the same delay counter.
                    case 8:
                    case 9:
                    case 10: {
                        if (unit.state == 10) {
                            GameWorld.shakeTimer = 15;
                            GameWorld.startShake();
                        }

                        int el = 1;
                        for (int j = 0; j < 6; j++) {
                            Unit child;
                            if ((child = unit.attachments[j]) != null
                                    && !child.isActive()) {
                                if (child.state == 25) {
                                    child.flags |= 0x800;
                                }

                                Unit.stateChanged = true;
                                Unit.cancelMove(child, el++, true);

                                if (unit.state == 10) {
                                    child.flags |= 0x400;
                                    for (int k = 0; k < 6; k++) {
                                        Unit grandchild = child.attachments[k];
                                        if (grandchild != null
                                                && !grandchild.isActive()
                                                && grandchild.timer < 0) {
                                            Unit.stateChanged = true;
                                            Unit.cancelMove(grandchild, el++, true);
                                        }
                                    }
                                }
                            }
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;
                    }

                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19: {
                        // States 12 to 19 arm the unmarked members of their own group whose state
                        // equals state - 12, with delays counting up from 0.
                        int microTarget = unit.state - 12;
                        if (unit.groupIndex >= 0) {
                            Unit[] groupUnits = GameWorld.groups[unit.groupIndex].members;
                            for (int gi = GameWorld.groups[unit.groupIndex].memberCount - 1, gel = 0; gi > 0; gi--) {
                                Unit gu;
                                if ((gu = groupUnits[gi - 1]).state == microTarget
                                        && !gu.isActive()) {
                                    Unit.stateChanged = true;
                                    Unit.cancelMove(gu, gel++, true);
                                }
                            }
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;
                    }

                    // State 21 arms only those neighbours that are also in state 21.
                    case 21: {
                        int el = 1;
                        for (int j = 0; j < 6; j++) {
                            Unit child;
                            if ((child = unit.attachments[j]) != null
                                    && !child.isActive()
                                    && child.state == 21) {
                                Unit.stateChanged = true;
                                Unit.cancelMove(child, el++, true);
                            }
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 2);
                        break;
                    }

                    // State 22 arms every unmarked member on the same depth row, with a delay
                    // equal to the slot distance, so the effect spreads outward from the unit.
                    case 22:
                        if (unit.groupIndex >= 0) {
                            UnitGroup bg;
                            int gi = (bg = GameWorld.groups[unit.groupIndex]).memberCount;
                            while (gi-- > 0) {
                                Unit gu;
                                if ((gu = bg.members[gi]).depth != unit.depth
                                        || gu.isActive()) {
                                    continue;
                                }
                                int dst = gu.slot - unit.slot;
                                if (gu.state == 25) {
                                    gu.flags |= 0x800;
                                }
                                Unit.stateChanged = true;
                                Unit.cancelMove(gu, dst < 0 ? -dst : dst, true);
                            }
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;

                    // State 23 stops time for its group.
                    case 23:
                        if (unit.groupIndex >= 0) {
                            GameWorld.groups[unit.groupIndex].timeStopped = true;
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;

                    // State 25, when grouped and without 0x800, fills each free reachable
                    // neighbour slot with a new unit, gives idle neighbours random types, then
                    // takes a random type itself and stays alive; with 0x800 or without a group it
                    // only plays an effect before removal.
                    case 25:
                        if (unit.groupIndex >= 0 && (unit.flags & 0x800) == 0) {
                            int el = 3;
                            int start = GameWorld.random(6);

                            for (int k = 0, dir; k < 6; k++) {
                                // The scan starts at a random position in sideOrder and wraps
                                // around, so the spawning order differs each time.
                                dir = sideOrder[(start + k) % 6];
                                if (unit.canReach(dir, true)) {
                                    Unit child;
                                    if ((child = unit.attachments[dir]) == null) {
                                        child = Unit.allocate();
                                        child.displayState = 42;
                                        GameWorld.attachUnit(child, unit, dir);
                                    }

                                    if (child.isIdleType()) {
                                        int childState = GameWorld.randomType();
                                        child.state = childState;
                                        child.startBubble(el);
                                    }
                                }
                                // The delay grows for every direction tried, including unreachable
                                // ones, so the bubbles appear in the scan order.
                                el++;
                            }

                            int newState = GameWorld.randomType();
                            unit.state = newState;
                            unit.startBubble(0);
                            action = 0;
                        } else {
                            Unit.spawnEffect(unit, 0);
                        }
                        break;

                    // State 26 marks its group; states 27, 28 and 29 push their group 15 pixels
                    // (983040) up, left or right respectively.
                    case 26:
                        if (unit.groupIndex >= 0) {
                            GameWorld.groups[unit.groupIndex].marked = true;
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;

                    case 27:
                        if (unit.groupIndex >= 0) {
                            GameWorld.pushGroup(unit.groupIndex, 0,
                                    -983040,
                                    0, 0);
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;

                    case 28:
                        if (unit.groupIndex >= 0) {
                            GameWorld.pushGroup(unit.groupIndex,
                                    -983040,
                                    0, 0, 0);
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;

                    case 29:
                        if (unit.groupIndex >= 0) {
                            GameWorld.pushGroup(unit.groupIndex,
                                    983040,
                                    0, 0, 0);
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;

                    // States 35 and 41 drop the configured item at their position unless the round
                    // was lost or no special item is set.
                    case 35:
                    case 41:
                        if ((!GameWorld.roundOver || GameWorld.roundWon) && GameWorld.specialItem >= 0) {
                            GameWorld.spawnItem(unit.pixelX, unit.pixelY,
                                    GameWorld.itemType, GameWorld.itemValue, false);
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 1);
                        break;

                    // State 40 arms the neighbours that are also in state 40.
                    case 40: {
                        int el = 1;
                        for (int j = 0; j < 6; j++) {
                            Unit child;
                            if ((child = unit.attachments[j]) != null
                                    && child.state == 40) {
                                Unit.stateChanged = true;
                                Unit.cancelMove(child, el++, true);
                            }
                        }
                        GameWorld.onUnitDestroyed(unit);
                        Unit.spawnEffect(unit, 2);
                        break;
                    }

                    // A grouped unit with a marker survives its timer and keeps the marker; any
                    // other unit is destroyed, with effect 1 when flag 0x400 is set.
                    default:
                        if (unit.isActive() && unit.groupIndex >= 0) {
                            action = 0;
                        } else {
                            GameWorld.onUnitDestroyed(unit);
                            if ((unit.flags & 0x400) != 0) {
                                Unit.spawnEffect(unit, 1);
                            } else {
                                Unit.spawnEffect(unit, 0);
                            }
                        }
                        break;
                }

                if (action != 0) {
                    unit.flags |= REMOVED;
                    if (!unit.isIdleType()) {
                        GameWorld.addScore(0);
                    }

                    // The group the unit belonged to at the start of its turn is refreshed, even
                    // if the unit left that group during the turn.
                    if (unit.lastGroup >= 0) {
                        GameWorld.refreshGroup(unit.lastGroup);
                    }

                    if ((unit.flags & 0x800000) != 0) {
                        GameWorld.remainingUnits--;

                        if (GameWorld.gameMode == 0) {
                            if (GameWorld.roundOver && GameWorld.roundWon) {
                                GameWorld.setProgress(0);
                            } else {
                                // Progress is the remaining share of level units as a percentage.
                                // Example: 30 remaining of 120 gives 25.
                                GameWorld.setProgress(GameWorld.remainingUnits * 100 / GameWorld.totalUnits);
                            }
                        }

                        GameWorld.destroyedCount++;
                    }
                } else {
                    unit.timer = -1;
                }
            }

            // The bubble delay counts down first; only then does bubbleFrames fall, one per frame,
            // forcing a redraw each time.
            if (unit.bubbleFrames > 0) {
                if (unit.bubbleDelay-- <= 0) {
                    unit.bubbleFrames--;
                    unit.flags |= MOVED_THIS_FRAME;
                }
            }
        }

        // Statistics are gathered only after every unit moved and fired, so the counts describe
        // the state at the end of the frame.
        Unit.updateStats();
        GameWorld.postUpdate();

        // In game mode 0, once no live group remains, the next wave is loaded, or event 52 is
        // raised after the last wave.
        if (GameWorld.gameType != 4
                && GameWorld.gameMode == 0
                && GameWorld.liveGroupCount() == 0
                && !GameWorld.roundOver) {
            if (++GameWorld.currentWave >= GameWorld.waveCount) {
                GameWorld.triggerEvent(52);
            } else {
                GameWorld.nextWave();
            }
        }

        // cooldown keeps falling every frame, below zero too; only the comparison with zero is
        // used.
        Unit.cooldown--;

        // A full rebuild puts every grouped unit back into its cell (pixel / 8, shift 19) and
        // takes ungrouped units out of the grid.
        if (Unit.gridDirty) {
            Unit.clearGrid();

            for (int i = 0; i < Unit.unitCount; i++) {
                if ((unit = Unit.units[i]) != null) {
                    if (unit.groupIndex >= 0) {
                        unit.gridX = unit.worldX >> 19;
                        unit.gridY = unit.worldY >> 19;
                        if (unit.gridX >= 0 && unit.gridY >= 0) {
                            Unit.spatialGrid[unit.gridX][unit.gridY] = unit;
                        }
                    } else {
                        unit.gridY = -1;
                        unit.gridX = -1;
                    }
                }
            }

            Unit.gridDirty = false;
        }
    }

    /**
     * Render mode 1 repaints the background and then invalidates only units that were not in a
     * group at their last update turn; the other modes invalidate around every live unit.
     */
    public static final void drawMarkers() {
        if (GameWorld.renderMode == 1) {
            GameWorld.drawBackground();

            for (int i = 0; i < Unit.unitCount; i++) {
                if (Unit.units[i].lastGroup < 0) {
                    Unit.units[i].drawMarker();
                }
            }
        } else {
            for (int i = 0; i < Unit.unitCount; i++) {
                Unit.units[i].drawMarker();
            }
        }
    }

    /**
     * Draws every live unit not in state 42. A unit is drawn only when a full redraw is requested,
     * it is near the bottom, it is flagged, or the render mode always redraws.
     */
    public static final void render() {
        GameWorld.beginRender();

        for (int i = 0; i < unitCount; i++) {
            Unit unit;
            if (((unit = units[i]).flags & Unit.REMOVED) == 0
                    && unit.state != 42) {
                boolean nearBottom = unit.pixelY
                        > GameWorld.bottomLimit - 19;
                if (GameWorld.redrawAll
                        || nearBottom
                        || (unit.flags & 0x80080) != 0
                        || GameWorld.renderMode == 2
                        || GameWorld.renderMode == 0
                        || GameWorld.renderMode == 1) {
                    int drawX = unit.pixelX;
                    int drawY = unit.pixelY;

                    // The sway phase t runs from 0 toward 768 as swayTimer falls. Example:
                    // duration 6 with timer 3 left gives t = 3 * 768 / 6 = 384.
                    if (unit.swayTimer > 0) {
                        int t =
                                (unit.swayDuration - unit.swayTimer) * 768
                                        / unit.swayDuration;
                        int sinT = t;
                        int sinValue = GameWorld.sin(sinT);
                        // Past phase 256 the sine is halved and raised by 32768, half of 1.0 in
                        // the 16.16 scale of the shift below, which changes the shape of the rest
                        // of the sway.
                        if (sinT > 256) {
                            sinValue = sinValue / 2 + 32768;
                        }
                        int swayOffset = sinValue * unit.swayAmount >> 16;
                        drawX += GameWorld.cos(unit.swayBase) * swayOffset >> 16;
                        drawY += GameWorld.sin(unit.swayBase) * swayOffset >> 16;
                        --unit.swayTimer;
                    }

                    // The look is chosen in order: the state, then look 33 or 34 for marker bit 1
                    // or 8, then look 24 for a paused or 0x40 unit once the bubble is below 3
                    // frames, or the saved look while the bubble is still young and the unit has
                    // no marker.
                    int displayState = unit.state;

                    if ((unit.flags & 1) != 0) {
                        displayState = 33;
                    } else if ((unit.flags & 8) != 0) {
                        displayState = 34;
                    }

                    if (unit.bubbleFrames < 3) {
                        if ((unit.flags & PAUSED) != 0
                                || (unit.flags & 0x40) != 0) {
                            displayState = 24;
                        }
                    } else if (!unit.isActive()) {
                        displayState = unit.savedDisplayState;
                    }

                    spriteRenderer.draw(GameWorld.graphics,
                            displayState, drawX, drawY);

                    // Marker overlays are drawn only when the unit is neither paused nor flagged
                    // 0x40.
                    if ((unit.flags & PAUSED) == 0
                            && (unit.flags & 0x40) == 0) {
                        if ((unit.flags & 0x10) != 0) {
                            spriteRenderer.draw(GameWorld.graphics,
                                    36, drawX, drawY);
                        }

                        if ((unit.flags & 0x20) != 0) {
                            spriteRenderer.draw(GameWorld.graphics,
                                    37, drawX, drawY);
                        }

                        if ((unit.flags & 2) != 0) {
                            spriteRenderer.draw(GameWorld.graphics,
                                    38, drawX, drawY);
                        }

                        if ((unit.flags & 4) != 0) {
                            spriteRenderer.draw(GameWorld.graphics,
                                    39, drawX, drawY);
                        }
                    }

                    // The look actually drawn is stored, so a later startBubble saves what was
                    // visible.
                    unit.displayState = displayState;

                    if (unit.bubbleFrames > 0 && unit.bubbleDelay <= 0) {
                        numberRenderer.drawFrame(GameWorld.graphics, 0, unit.bubbleFrames, drawX, drawY);
                    }

                    // Flag 0x80 draws a blinking frame 0 to 2, except in game type 4 while
                    // hintState is 0.
                    if ((unit.flags & 0x80) != 0
                            && (GameWorld.gameType != 4
                            || GameWorld.hintState != 0)) {
                        numberRenderer.drawFrame(
                                GameWorld.graphics,
                                2,
                                frameCounter >> 1,
                                drawX,
                                drawY);
                    }
                }
                // MOVED_FRAME is cleared for every live unit, drawn or not, after its area was
                // invalidated by drawMarker.
                unit.flags &= ~MOVED_FRAME;
            }
        }
    }

    private static void clearGrid() {
        for (int r = 0; r < GRID_ROWS; r++) {
            for (int c = 0; c < GRID_COLS; c++) {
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
        if (maxCol >= GRID_COLS) {
            maxCol = GRID_COLS;
        }

        int minRow = cellY - (radius >> 1);
        int maxRow = minRow + radius;
        if (minRow < 0) {
            minRow = 0;
        }
        if (maxRow >= GRID_ROWS) {
            maxRow = GRID_ROWS;
        }

        for (int col = minCol; col < maxCol; col++) {
            for (int row = minRow; row < maxRow; row++) {
                Unit unit;
                if ((unit = spatialGrid[col][row]) != null) {
                    nearby[nearbyCount++] = unit;
                }
            }
        }

        return nearbyCount > 0;
    }

    /**
     * Moves this unit's entry in spatialGrid to the cell under its current world position. Only
     * grouped units inside the grid get a cell; everyone else ends with -1.
     */
    final void updateGrid() {
        Unit unit;
        int oldGridX;
        int oldGridY;
        int newGridX;
        int newGridY;

        // A unit that is not in a group has its old cell cleared first, which ensures ungrouped
        // units are never found by gatherNearby.
        if ((this).groupIndex < 0) {
            unit = this;
            oldGridX = unit.gridX;
            oldGridY = unit.gridY;
            if (oldGridX >= 0 && oldGridY >= 0) {
                spatialGrid[oldGridX][oldGridY] = null;
            }
            unit.gridX = -1;
            unit.gridY = -1;
        }

        oldGridX = this.gridX;
        oldGridY = this.gridY;
        newGridX = -1;
        newGridY = -1;

        // Only strictly positive coordinates give a cell; the off-screen reset position of -1000
        // pixels gives none.
        if (this.worldX > 0 && this.worldY > 0) {
            newGridX = this.worldX >> 19;
            newGridY = this.worldY >> 19;
        }

        if (oldGridX != newGridX || oldGridY != newGridY) {
            if (oldGridX >= 0) {
                spatialGrid[oldGridX][oldGridY] = null;
            }
            if (this.groupIndex >= 0
                    && newGridX >= 0 && newGridX < GRID_COLS
                    && newGridY >= 0 && newGridY < GRID_ROWS) {
                spatialGrid[newGridX][newGridY] = this;
            } else {
                newGridX = -1;
                newGridY = -1;
            }
            this.gridX = newGridX;
            this.gridY = newGridY;
        }
    }

    // The delay and velocity arguments are not used: the timer always restarts at zero.
    public static final void cancelMove(Unit unit, int delay, boolean removeVelocity) {
        // FROZEN units are never armed. A unit with 0x40 loses it and shows look 24; then any
        // timer other than 0 becomes 0 and all motion and gravity stop, while a timer already at 0
        // is left alone.
        Unit entity = unit;

        if ((entity.flags & FROZEN) != 0) {
            return;
        }

        if ((entity.flags & 0x40) != 0) {
            entity.displayState = 24;
            entity.startBubble(0);
            entity.flags &= ~0x40;
        }

        if (entity.timer < 0 || entity.timer > 0) {
            entity.timer = 0;
            entity.velocityX = 0;
            entity.velocityY = 0;
            entity.flags &= ~APPLY_GRAVITY;
        }
    }

    /**
     * Raises event 24 before and after creating the effect. The effect variant is mirrored only
     * for type 0 and is forced to 3 after a lost round, and a unit in state 42 gets no effect at
     * all.
     */
    private static void spawnEffect(Unit unit, int effectType) {
        boolean flipX;
        GameWorld.triggerEvent(24);
        flipX = effectType > 0 ? false : true;

        if (GameWorld.roundOver && !GameWorld.roundWon) {
            effectType = 3;
        }
        if (unit.state == 42) {
            return;
        }

        Effect effect = GameWorld.createEffect(Unit.bulletSprite, 0, unit.pixelX, unit.pixelY, effectType, flipX ? 1 : 0, 1, true, true, -1, -1, 284);
        if (effect != null) {
            // effectCount counts effects created here; consumeAlarm lowers it once per event 28.
            Unit.effectCount++;
        }

        GameWorld.triggerEvent(24);
    }

    /**
     * Drains every pending event 28, lowering effectCount once per event, and clears stateChanged
     * when the count drops from its last effect.
     */
    public static final void consumeAlarm() {
        while (GameWorld.pollEvent(28)) {
            if (Unit.effectCount == 1) {
                Unit.stateChanged = false;
            }
            Unit.effectCount--;
        }
    }

    public static final boolean isEffectActive() {
        if (Unit.effectCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Takes the first free unit just past the live range, or null once all 180 are live, and tags
     * it with flag 0x4000; the unit still has the state resetState gave it.
     */
    public static final Unit allocate() {
        if (Unit.unitCount >= 180) {
            return null;
        }
        Unit unit = Unit.units[Unit.unitCount];
        Unit.escapedFlag = false;
        Unit.unitCount++;
        unit.flags |= 0x4000;
        return unit;
    }

    /**
     * Resets every pool unit, empties the live range and the grid, and clears the groups, so the
     * next allocate starts from the front of units[].
     */
    public static final void reset() {
        for (short i = 0; i < 180; i++) {
            Unit.unitPool[i].resetState();
        }
        Unit.unitCount = 0;
        GameWorld.resetGroups();
        Unit.clearGrid();
    }

    private static SpriteSheet spriteRenderer;
    public static SpriteSheet effectRenderer;
    public static SpriteSheet numberRenderer;

    /**
     * Number of units per plain state 0..7, rebuilt by updateStats.
     */
    private static int[] typeCounts = new int[8];
    private static int typeMask;
    public static boolean anyUnassigned;
    public static boolean alarmRaised;
    private static boolean bounced;
    public static boolean escapedFlag;
    public static int escapedCount;
    public static int lastType;
    public static int lastSide;
    public static int flashX;
    public static int flashY;
    public static int lastX;
    public static int lastY;
    public static int streak;
    public static int idleStreak;

    private static int activeCount;
    public static boolean wantsAttack;
    public static int hitCount;
    private static int moveTicks;
    /**
     * Start index for the next frame's update loop, advanced once per unit flagged as moved.
     */
    private static int rotation;

    private static int leftEdge;
    private static int rightMargin;
    /**
     * Horizontal limits for free units in 16.16, set by computeBounds; free units are reflected at
     * them.
     */
    public static int minX;
    public static int maxX;

    /**
     * Frames left before a grouped unit below bottomLimit triggers the overflow reaction.
     */
    private static int cooldown;
    private static int score;
    private static int zone0Count;
    private static int zone1Count;
    private static int zone2Count;
    private static int zone3Count;
    public static int outsideCount;

    public static boolean noneMoving;
    /**
     * Set from elsewhere to request a full rebuild of spatialGrid at the end of update.
     */
    public static boolean gridDirty;
    private static int frameCounter;

    public static byte[] offsetX;
    public static byte[] offsetY;
    /**
     * Indexed as [dx + 1][dy + 1]; the -1 entries mark the three offsets that have no direction.
     */
    private static byte[][] directionTable = {
            {-1, 3, 4},
            {2, -1, 5},
            {1, 0, -1}
    };
    public static byte[] reverseDir;
    public static byte[] sideOrder;

    /**
     * 31 columns and 41 rows of 8 pixels cover 248x328 pixels, slightly more than the 240x320
     * screen.
     */
    private static final int GRID_COLS = 31;
    private static final int GRID_ROWS = 41;

    private static boolean swapHeld = false;
    /**
     * Each cell holds at most one unit, indexed [column][row].
     */
    private static Unit[][] spatialGrid = new Unit[GRID_COLS][GRID_ROWS];
    private static Unit[] nearby = new Unit[25];
    private static int nearbyCount;
    public static Unit targetUnit;
    private static int facing;
    public static int effectCount;
    public static SpriteSheet bulletSprite;
    public static boolean stateChanged;

    /**
     * unitPool keeps the fixed pool order for lookup by typeId, while units holds the same objects
     * in live-first order.
     */
    private static Unit[] unitPool = new Unit[180];
    static Unit[] units = new Unit[180];
    public static int unitCount;

    /**
     * Flag bits above the six marker bits; MOVED_THIS_FRAME equals the 0x80000 that resetState
     * sets.
     */
    private static final int DIRTY = 65536;
    private static final int REMOVED = 131072;
    private static final int PAUSED = 16777216;
    private static final int FROZEN = 256;
    private static final int APPLY_GRAVITY = 1048576;
    private static final int MOVED_FRAME = 262144;
    private static final int MOVED_THIS_FRAME = 524288;
}

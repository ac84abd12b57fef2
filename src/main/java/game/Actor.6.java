/*
 * Actor stores the position, animation and state of one game object, and a large set of static
 * fields shared by the action logic. setAction2 maps an action code to an animation id, saves the
 * previous phase in frameTime and the new one in phase, and clears the static motion values
 * frameCount and score for every action except 1. queueAction holds a new action back while an
 * action other than 0 or 22 is running. moveTo sets facing and action, then builds motion from the
 * dxTable and dyTable entries picked by colorIndex and lastTick. chooseNextAction scans the World
 * actor arrays to choose an interaction, canMoveTo tests a fixed-point position against map bounds
 * and blocking actors, and setFacing turns colorIndex into direction.
 */
package game;

final class Actor {
    private static int[] baseSizes = {100, 60, 100, 100};
    /**
     * Passed to applyDamage by canMoveTo when an actor that is not in state 15 enters a zone whose
     * stats[1] is 2.
     */
    static short maxSpeed = 100;
    int direction = 0;
    int posX;
    int posY;
    int energy;
    int cooldown3;
    int originX;
    int originY;
    int flags;
    static Sprite[] frames;
    /**
     * Indexes the static frames array, which setFacing reads for a carried actor's frame boxes; -1
     * means no sprite is assigned yet.
     */
    byte spriteIndex = -1;
    short animFrame2;
    short height;
    short bodyRadius;
    private short attackPower;
    byte animIndex = -1;
    boolean dead;
    byte facing;
    byte state;
    int[] stats;
    private boolean actionDone = false;
    Actor target = null;
    Actor owner = null;
    static Actor player;
    static Actor player2;
    /**
     * Ids are made with ++nextId, so the first id handed out is 32768.
     */
    static int nextId = 32767;
    static int count = 0;
    boolean visible = false;
    private int actionCount = 0;
    /**
     * Current action code, written by setAction2; frameTime keeps the code it replaced.
     */
    static int phase;
    /**
     * Action held back by queueAction, or -1 when nothing is waiting.
     */
    private static int lastTargetId;
    private static int frameTime;
    /**
     * Set by setFacing; picks the dxTable and dyTable entry in moveTo and the animation variant
     * for actions 1, 19 and 23.
     */
    static int colorIndex;
    /**
     * -1 means no second direction; otherwise it is a second index into dxTable and dyTable and
     * switches animations to their alternate ids.
     */
    private static int lastTick;
    private static int lastButtons;
    static int bgX;
    static int bgY;
    static int spawnCount;
    /**
     * With score, the motion components written by moveTo; setAction2 zeroes both for any action
     * other than 1.
     */
    static int frameCount;
    static int score;
    private static int savedX;
    private static int savedY;
    private static int burstTicks;
    private static int animFrame;
    /**
     * Reset to 600 by setFacing each time colorIndex 2 or 3 is applied.
     */
    private static int bonusCount;
    static Actor boss;
    static Actor carriedActor;
    static Actor pendingTarget;
    static Actor grabbedActor;
    static Actor boss2;
    private static Actor cursorEffect;
    private static int spawnTimer;
    private static Actor pendingSpawn;
    /**
     * Offsets that canMoveTo adds to a whole-unit column and row.
     */
    static int[] hitBox;
    /**
     * Row is chosen at random through burstTicks in chooseNextAction and the column is animFrame;
     * the result is action 3's base animation id.
     */
    private static int[][] laneTable;
    private static int[] stepX;
    private static int[] sequenceFrames;
    private static int burstRadius;
    static boolean busy;
    static int angle2;
    private static int[] dxTable;
    private static int[] dyTable;
    private static int[][] actionTable;
    static final int[][] frameTable2 = animationIds;
    private static int[] lookupTable;
    private static int[] valueTable;
    private static int[][] attackTable;

    final void setAction2(int action) {
        // While pendingTarget is set, action 0 becomes 22, so the idle animation comes from the
        // pendingTarget's row of frameTable2.
        if (pendingTarget != null && action == 0) {
            action = 22;
        }
        // Must read phase before the next line overwrites it, otherwise the previous action is
        // lost.
        frameTime = phase;
        phase = action;
        // -1 means the current sequence stays; codes with no case, such as 30 and 37, leave it
        // unchanged, which is why chooseNextAction calls setSequence itself after action 30.
        int animId = -1;
        switch (action) {
            case 0:
                // Most cases add direction, which is 0 or 1, to a base id, so each base and the id
                // after it are the two directional variants; for example action 4 with direction 1
                // gives 10.
                animId = 0 + direction;
                break;
            case 1:
                // colorIndex 0 and 1 each have their own ids, using 181 or 183 when lastTick is
                // set. Any other colorIndex falls back on lastTick: 0 gives 181, 1 gives 183, and
                // anything else gives 6; so colorIndex 2 with lastTick 1 and direction 0 gives
                // 183.
                if (colorIndex == 0) {
                    if (lastTick != -1) {
                        animId = 181 + direction;
                    } else {
                        animId = 2 + direction;
                    }
                } else if (colorIndex == 1) {
                    if (lastTick != -1) {
                        animId = 183 + direction;
                    } else {
                        animId = 4 + direction;
                    }
                } else if (lastTick == 0) {
                    animId = 181 + direction;
                } else if (lastTick == 1) {
                    animId = 183 + direction;
                } else {
                    animId = 6 + direction;
                }
                break;
            case 2:
                animId = 8;
                break;
            case 3:
                // burstTicks must be a valid laneTable row; chooseNextAction draws it at random
                // when animFrame is 0.
                animId = laneTable[burstTicks][animFrame] + direction;
                break;
            case 4:
                animId = 9 + direction;
                break;
            case 5:
                animId = 21 + direction;
                break;
            case 6:
                animId = 19 + direction;
                break;
            case 7:
                animId = 23 + direction;
                break;
            case 8:
                animId = 25 + direction;
                break;
            case 9:
                animId = 27 + direction;
                break;
            case 10:
                animId = 29 + direction;
                break;
            case 11:
                animId = 197 + direction;
                break;
            case 12:
                animId = 31 + direction;
                break;
            case 13:
                animId = 35 + direction;
                break;
            case 14:
                animId = 37 + direction;
                break;
            case 15:
                animId = 39 + direction;
                break;
            case 16:
                animId = 41 + direction;
                break;
            case 17:
                animId = 45 + direction;
                break;
            case 18:
                animId = 43 + direction;
                break;
            case 19:
                // Uses the same colorIndex and lastTick scheme as action 1, with bases 185 and 187
                // for the alternate ids and 47, 49 or 51 otherwise.
                if (colorIndex == 0) {
                    if (lastTick != -1) {
                        animId = 185 + direction;
                    } else {
                        animId = 47 + direction;
                    }
                } else if (colorIndex == 1) {
                    if (lastTick != -1) {
                        animId = 187 + direction;
                    } else {
                        animId = 49 + direction;
                    }
                } else if (lastTick == 0) {
                    animId = 185 + direction;
                } else if (lastTick == 1) {
                    animId = 187 + direction;
                } else {
                    animId = 51 + direction;
                }
                break;
            case 20:
                // bgY must be at least 33, because values from 0 to 32 give index -1; for example
                // bgY 66 reads stepX[1].
                animId = stepX[bgY / 33 - 1] + direction;
                break;
            case 21:
                // Actions 21 to 28 and 58 need a non-null pendingTarget; its stats[1] picks the
                // frameTable2 row and the column picks the variant.
                animId = frameTable2[pendingTarget.stats[1]][1] + direction;
                break;
            case 22:
                animId = frameTable2[pendingTarget.stats[1]][0] + direction;
                break;
            case 23:
                // Follows the colorIndex and lastTick scheme of action 1, with columns 5 and 6 for
                // the alternate ids and columns 2, 3 or 4 otherwise.
                if (colorIndex == 0) {
                    if (lastTick != -1) {
                        animId = frameTable2[pendingTarget.stats[1]][5] + direction;
                    } else {
                        animId = frameTable2[pendingTarget.stats[1]][2] + direction;
                    }
                } else if (colorIndex == 1) {
                    if (lastTick != -1) {
                        animId = frameTable2[pendingTarget.stats[1]][6] + direction;
                    } else {
                        animId = frameTable2[pendingTarget.stats[1]][3] + direction;
                    }
                } else if (lastTick == 0) {
                    animId = frameTable2[pendingTarget.stats[1]][5] + direction;
                } else if (lastTick == 1) {
                    animId = frameTable2[pendingTarget.stats[1]][6] + direction;
                } else {
                    animId = frameTable2[pendingTarget.stats[1]][4] + direction;
                }
                break;
            case 24:
                animId = frameTable2[pendingTarget.stats[1]][7] + direction;
                break;
            case 25:
                animId = frameTable2[pendingTarget.stats[1]][8] + direction;
                break;
            case 26:
                animId = frameTable2[pendingTarget.stats[1]][9] + direction;
                break;
            case 27:
                animId = frameTable2[pendingTarget.stats[1]][11] + direction;
                break;
            case 28:
                animId = frameTable2[pendingTarget.stats[1]][12] + direction;
                break;
            case 29:
                animId = sequenceFrames[burstRadius] + direction;
                break;
            case 31:
                // Takes the id straight from target.stats[6] without adding direction, so target
                // must be set.
                animId = target.stats[6];
                break;
            case 32:
                animId = 130;
                break;
            case 33:
                animId = 131;
                break;
            case 34:
                animId = 142;
                break;
            case 35:
                animId = 134 + direction;
                break;
            case 36:
                animId = 136 + direction;
                break;
            case 38:
                animId = 132 + direction;
                break;
            case 39:
                animId = 143;
                break;
            case 40:
                // The sign of angle2 chooses the id, 146 when negative and 148 otherwise; action
                // 41 uses 147 and 149 the same way.
                animId = angle2 < 0 ? 146 : 148;
                break;
            case 41:
                animId = angle2 < 0 ? 147 : 149;
                break;
            case 42:
                // Needs grabbedActor to be set, since its stats[1] picks the attackTable row.
                animId = attackTable[grabbedActor.stats[1]][1] + direction;
                break;
            case 43:
                animId = attackTable[grabbedActor.stats[1]][4] + direction;
                break;
            case 44:
                animId = 199 + direction;
                break;
            case 45:
                animId = 203;
                break;
            case 46:
                animId = 16;
                break;
            case 47:
                animId = 204;
                break;
            case 48:
                animId = 0 + direction;
                break;
            case 49:
                animId = 130;
                break;
            case 50:
                animId = 131;
                break;
            case 51:
                animId = 131;
                break;
            case 52:
                animId = 171 + direction;
                break;
            case 53:
                animId = 173 + direction;
                break;
            case 54:
                animId = 175 + direction;
                break;
            case 55:
                animId = 178;
                break;
            case 56:
                animId = 1;
                break;
            case 57:
                animId = 17 + direction;
                break;
            case 58:
                animId = frameTable2[pendingTarget.stats[1]][10] + direction;
                break;
            case 59:
                animId = 33 + direction;
                break;
        }
        // Only action 1 keeps the motion values; moveTo writes them after calling setAction2, so
        // swapping those steps would clear them again.
        if (action != 1) {
            frameCount = 0;
            score = 0;
        }
        if (animId != -1) {
            setSequence(animId);
        }
    }

    private void queueAction(int action) {
        // While a phase other than 0 or 22 is active, the action goes into lastTargetId and
        // replaces any earlier one; otherwise it starts at once and the waiting slot is reset to
        // -1.
        if (phase != 0 && phase != 22) {
            lastTargetId = action;
        } else {
            setAction2(action);
            lastTargetId = -1;
        }
    }

    private void moveTo(int newFacing, int action) {
        setFacing(newFacing);
        setAction2(action);
        lastButtons = newFacing;
        // Scale 1024 is used for one axis. When lastTick names a second direction, both terms use
        // 727; if dxTable[colorIndex] is 1 and dxTable[lastTick] is 0, frameCount comes to 727.
        int scale = 1024;
        int offset = 0;
        if (lastTick != -1) {
            scale = 727;
            offset = 727;
        }
        // These writes must come after setAction2, which zeroes frameCount and score for any
        // action other than 1.
        frameCount = dxTable[colorIndex] * scale;
        score = dyTable[colorIndex] * scale;
        if (lastTick != -1) {
            frameCount += dxTable[lastTick] * offset;
            score += dyTable[lastTick] * offset;
        }
    }

    private void chooseNextAction() {
        // An event actor with stats[2] equal to 9, or a linked actor in state 0, stops every other
        // choice. Action 54 is set only when spawnTimer is exactly 100; otherwise the call returns
        // with the action unchanged.
        if (World.eventActor != null && World.eventActor.stats[2] == 9 || World.linkedActor != null && World.linkedActor.state == 0) {
            if (spawnTimer == 100) {
                setAction2(54);
            }
            return;
        }
        Actor best = null;
        int bestDist = 0;
        // Finds the nearest interactable among props in state 10, mounts in state 15 and triggers
        // in state 22. Each must be free of flag 0x40000, have stats[0] equal to 0 and overlap
        // this actor's box. Props and mounts must also lie on the side given by direction, greater
        // posX for direction 1.
        for (int index = 0; index < World.props.length; index++) {
            Actor other = World.props[index];
            int hit = 0;
            if (other != null && other.state == 10 && (other.flags & 0x40000) == 0) {
                if (other.stats[0] == 0 && (posX < other.posX && direction == 1 || posX >= other.posX && direction == 0) && rectsOverlap(getPositions(), other.getStartPoints())) {
                    hit = 1;
                }
                if (hit != 0) {
                    int dx = posX - other.posX;
                    int dy = posY - other.posY;
                    // Squared distance is enough for ordering; the strict less-than keeps the
                    // first actor found when two are tied.
                    int dist = dx * dx + dy * dy;
                    if (best == null || dist < bestDist) {
                        best = other;
                        bestDist = dist;
                    }
                }
            }
        }
        for (int index = 0; index < World.mounts.length; index++) {
            Actor other = World.mounts[index];
            int hit = 0;
            if (other != null && other.state == 15 && (other.flags & 0x40000) == 0) {
                if (other.stats[0] == 0 && (posX < other.posX && direction == 1 || posX >= other.posX && direction == 0) && rectsOverlap(getPositions(), other.getStartPoints())) {
                    hit = 1;
                }
                if (hit != 0) {
                    int dx = posX - other.posX;
                    int dy = posY - other.posY;
                    int dist = dx * dx + dy * dy;
                    if (best == null || dist < bestDist) {
                        best = other;
                        bestDist = dist;
                    }
                }
            }
        }
        for (int index = 0; index < World.triggers.length; index++) {
            Actor other = World.triggers[index];
            int hit = 0;
            if (other != null && other.state == 22 && (other.flags & 0x40000) == 0) {
                if (other.stats[0] == 0 && rectsOverlap(getPositions(), other.getPositions())) {
                    hit = 1;
                }
                if (hit != 0) {
                    int dx = posX - other.posX;
                    int dy = posY - other.posY;
                    int dist = dx * dx + dy * dy;
                    if (best == null || dist < bestDist) {
                        best = other;
                        bestDist = dist;
                    }
                }
            }
        }
        if (best != null) {
            switch (best.state) {
                case 10:
                    // Action 13 starts the carry, and setting stats[0] to 1 keeps later scans from
                    // picking the same prop again.
                    Actor.carriedActor = best;
                    setAction2(13);
                    carriedActor.stats[0] = 1;
                    return;
                case 14:
                    pendingTarget = best;
                    setAction2(21);
                    return;
                case 15:
                    Actor.carriedActor = best;
                    // Action 30 has no animation in setAction2, so the mount's stats[1] sets the
                    // sequence here. Facing 3 makes direction 1, the actor moves onto the mount,
                    // and the mount keeps bgX in stats[15] before World.refreshState runs.
                    setAction2(30);
                    setSequence(best.stats[1]);
                    setFacing(3);
                    best.stats[0] = 1;
                    best.setSequence(1);
                    posX = best.posX;
                    posY = best.posY;
                    target = best;
                    target.stats[15] = bgX;
                    World.refreshState();
                    return;
                case 19:
                    grabbedActor = best;
                    best.flags |= 0x40000;
                    savedX = posX;
                    savedY = posY;
                    posX = best.posX;
                    posY = best.posY;
                    setAction2(42);
                    boss2.flags &= ~0x40000;
                    boss2.posX = -player.posX + 30720;
                    boss2.posY = -player.posY + 40960;
                    if (grabbedActor.stats[3] != -1) {
                        World.followTarget = boss2;
                    }
                    return;
                case 22:
                    pendingSpawn = best;
                    // Marking the trigger with stats[0] 1 stops it firing twice; the new actor is
                    // placed at player2's position converted to whole units by the shift of 8.
                    best.stats[0] = 1;
                    World.triggerCount++;
                    World.addActor(new Actor((byte) 29, new int[]{200, 390}, -1, player2.posX >> 8, player2.posY >> 8, ++nextId),
                            (byte) 7);
                    World.startEffect(5);
                    World.queueEvent(17);
                    return;
            }
        }
        // Runs only when animFrame is 0 and World.random(100) is below spawnCount.
        if (animFrame == 0 && World.random(100) < spawnCount) {
            Actor self = this;
            int minDist = Integer.MAX_VALUE;
            Actor temp = null;
            for (int index = 0; index < World.enemies.length; index++) {
                Actor cand;
                // An enemy qualifies when it is in state 3, within 5120 vertically (20 whole
                // units), not of the excluded stats[0] kinds, free of flag 0x40000, and on the
                // side direction points to. cand.posX + player.posX must also lie strictly between
                // 0 and 61440, and the horizontally closest qualifying enemy wins.
                if ((cand = World.enemies[index]) != null && cand.state == 3 && Math.abs(cand.posY - self.posY) <= 5120
                        && cand.stats[0] != 2 && cand.stats[0] != 3 && cand.stats[0] != 4 && cand.stats[0] != 9 && cand.stats[0] != 19
                        && cand.stats[0] != 21 && cand.stats[0] != 20 && (cand.flags & 0x40000) == 0
                        && (self.direction == 1 && cand.posX > self.posX || self.direction == 0 && cand.posX < self.posX)
                        && Math.abs(cand.posX - self.posX) < minDist && cand.posX + player.posX > 0 && cand.posX + player.posX < 61440) {
                    minDist = Math.abs(cand.posX - self.posX);
                    temp = cand;
                }
            }
            // Always assigned, so a failed search clears the earlier cursorEffect.
            cursorEffect = temp;
            if (temp != null) {
                setAction2(52);
                // The effect sits at the chosen enemy's whole-unit position, one unit further
                // along y.
                World.addEffect(new Actor((byte) 13, new int[]{0, cursorEffect.stats[20], 100}, 22, cursorEffect.posX >> 8, (cursorEffect.posY >> 8) + 1,
                        ++nextId));
                loadUnit(314, 30);
                return;
            }
        }
        if (pendingTarget != null) {
            // Checks run in priority order: 58 when an enemy is near and skillLevels[3] is above
            // 1, then 28 when stats[3] is 0, then 26 when column 9 exists and an enemy is ahead.
            // Next comes 24 when column 7 exists and the phase is not already 24, so 24 alternates
            // with 25, and 25 otherwise.
            if (hasNearbyEnemy() && World.skillLevels[3] > 1) {
                setAction2(58);
            } else if (pendingTarget.stats[3] == 0) {
                setAction2(28);
            } else if (frameTable2[pendingTarget.stats[1]][9] != -1 && hasEnemyAhead()) {
                setAction2(26);
            } else if (frameTable2[pendingTarget.stats[1]][7] != -1 && phase != 24) {
                setAction2(24);
            } else {
                setAction2(25);
            }
        } else {
            if (animFrame == 0) {
                // A new laneTable row is drawn only when animFrame is 0; case 3 of setAction2
                // reads it.
                burstTicks = World.random(laneTable.length);
            }
            if (hasNearbyEnemy() && World.skillLevels[9] > 1) {
                setAction2(12);
            } else {
                setAction2(3);
            }
        }
    }

    private boolean hasNearbyEnemy() {
        // found and foundB act as flags for a qualifying enemy and a qualifying hazard.
        int found = 0;
        int foundB = 0;
        for (int index = 0; index < World.enemies.length; index++) {
            Actor other;
            // Enemies count when they are in state 3, visible, free of flag 0x40000, not of
            // stats[0] kinds 2, 3, 4 or 9, and within 5120 vertically and 15360 (60 units)
            // horizontally.
            if ((other = World.enemies[index]) != null && other.state == 3 && (other.flags & 0x40000) == 0
                    && other.visible
                    && Math.abs(posY - other.posY) <= 5120 && Math.abs(posX - other.posX) <= 15360 && other.stats[0] != 2 && other.stats[0] != 9
                    && other.stats[0] != 3 && other.stats[0] != 4) {
                // Any qualifying enemy on the side direction points to makes the result false at
                // once, whatever else is found.
                if (direction == 1 && posX < other.posX || direction == 0 && posX > other.posX) {
                    return false;
                }
                found = 1;
            }
        }
        for (int index = 0; index < World.hazards.length; index++) {
            Actor other;
            // Hazards count when they are in state 9, their actionTable row has a non-zero column
            // 4, and they are within 5120 vertically and 25600 (100 units) horizontally.
            if ((other = World.hazards[index]) != null && other.state == 9
                    && actionTable[other.stats[1]][4] != 0
                    && Math.abs(posY - other.posY) <= 5120 && Math.abs(posX - other.posX) <= 25600) {
                // A hazard facing the other way, or lying on the side direction points to, also
                // ends the search with false.
                if (direction != other.direction || direction == 1 && posX < other.posX || direction == 0 && posX > other.posX) {
                    return false;
                }
                foundB = 1;
            }
        }
        // True only when at least one enemy or hazard qualified and none caused an early false.
        if (foundB != 0 || found != 0) {
            return true;
        }
        return false;
    }

    // coordinates are fixed point with 8 fraction bits
    private boolean canMoveTo(int x, int y, boolean checkOnly) {
        // Zones come first: a zone in state 103 with flag 0x1000 that contains the point blocks
        // unless its stats[1] is non-zero and this actor is in state 2 or 15. When checkOnly is
        // false, a kind 1 zone deals 10 damage and blocks unless phase is 4, 17 or 27. A kind 2
        // zone calls countdownSpawn for state 15 or applyDamage(maxSpeed) otherwise, and the
        // checks go on.
        for (int index = 0; index < World.zoneCount; index++) {
            Actor other;
            if ((other = World.zones[index]) != null && other.state == 103
                    && (other.flags & 0x1000) != 0
                    && containsPoint(x, y, other.computeBounds())) {
                if (other.stats[1] != 0 && (state == 2 || state == 15)) {

                    if (!checkOnly) {
                        if (other.stats[1] == 1
                                && phase != 4 && phase != 17
                                && phase != 27) {
                            applyDamage(10);
                            return false;
                        }

                        if (other.stats[1] == 2) {
                            if (state == 15) {
                                countdownSpawn(stats[15]);
                            } else {
                                applyDamage(maxSpeed);
                            }
                        }
                    }
                } else {
                    return false;
                }
            }
        }
        // An actor in state 2 must stay inside a window relative to scrollX: x + player.posX -
        // scrollX must be at least 7680 and below 53760.
        if (state == 2 && (x + player.posX - World.scrollX < 7680 ||
                x + player.posX - World.scrollX >= 53760)) {
            return false;
        }
        // Horizontal map limits apply only when the current stage's exit entry is -1. The
        // multiplication binds before the shift, so a mapWidth of 10 gives 220 units, which is
        // 56320.
        if (World.stageExits[World.stageIndex] == -1) {
            if (x < 0) {
                return false;
            }
            if (x >= World.mapWidth * 22 << 8) {
                return false;
            }
        }
        // Vertical limits apply to every stage.
        if (y < 0) {
            return false;
        }
        if (y >= World.mapHeight * 22 << 8) {
            return false;
        }
        int row = y >> 8;
        int col = x >> 8;
        int[] box;
        (box = new int[4])[0] = hitBox[0] + col;
        box[1] = hitBox[1] + row;
        box[2] = hitBox[2] + col;
        box[3] = hitBox[3] + row;
        getPositions();
        // An actor in state 15 is not blocked by props or obstacles, but mounts and walls block
        // every state. Props and mounts block only while stats[0] is 0, and chooseNextAction sets
        // it to 1 when it interacts with one.
        if (state != 15) {
            for (int index = 0; index < World.props.length; index++) {
                Actor other;
                if ((other = World.props[index]) != null && other.state != 0
                        && other.stats[0] == 0
                        && containsPoint(x >> 8, y >> 8, other.getPositions())) {
                    return false;
                }
            }
        }

        for (int index = 0; index < World.mounts.length; index++) {
            Actor other;
            if ((other = World.mounts[index]) != null && other.state != 0
                    && other.stats[0] == 0
                    && containsPoint(x >> 8, y >> 8, other.getPositions())) {
                return false;
            }
        }

        for (int index = 0; index < World.walls.length; index++) {
            Actor other;
            if ((other = World.walls[index]) != null && other.state != 0
                    && containsPoint(x >> 8, y >> 8, other.getPositions())) {
                return false;
            }
        }
        if (state != 15) {
            for (int index = 0; index < World.obstacles.length; index++) {
                Actor other;
                int[] box2;
                // An obstacle is ignored when it is this actor's target, when its stats[4] is 1,
                // or when isValidRect rejects its box.
                if ((other = World.obstacles[index]) != null && other.state != 0
                        && target != other && other.stats[4] != 1
                        && isValidRect(box2 = other.getPositions())
                        && containsPoint(x >> 8, y >> 8, box2)) {
                    return false;
                }
            }
        }
        Actor gateActor;
        int[] box2;
        // The gate uses its own isInsideArea test instead of rectangle containment.
        if ((gateActor = World.gate) != null && gateActor.state != 0
                && isValidRect(box2 = gateActor.getPositions())
                && gateActor.isInsideArea(x >> 8, y >> 8)) {
            return false;
        }
        Actor barrierActor;
        if ((barrierActor = World.barrier) != null && barrierActor.state != 0
                && isValidRect(barrierActor.getPositions())
                && containsPoint(x >> 8, y >> 8, barrierActor.getPositions())) {
            return false;
        }
        // Reached only when no zone, bound or actor blocked the point.
        return true;
    }

    final void setFacing(int newFacing) {
        // colorIndex 3 sets direction 1 and colorIndex 2 sets direction 0, while 0 and 1 change
        // colorIndex only. In phase 14 or 19 a real flip mirrors the carried actor: it toggles
        // flag bit 1, negates stats[7] and reflects stats[8] as baseX + 2*baseY - old. With baseX
        // 4, baseY 10 and an old value of 6, the result is 18.
        Actor.colorIndex = newFacing;
        if (newFacing == 3) {
            if (phase == 19 || phase == 14) {
                if (direction == 0) {
                    carriedActor.flags ^= 1;
                    carriedActor.stats[7] = -carriedActor.stats[7];
                    int index = carriedActor.stats[5];
                    short baseX = frames[carriedActor.spriteIndex].frameBoxes[index][0];
                    short baseY = frames[carriedActor.spriteIndex].frameBoxes[index][2];
                    carriedActor.stats[8] = baseX + 2 * baseY - carriedActor.stats[8];
                }
            }
            direction = 1;
            bonusCount = 600;
        }
        // Reads the colorIndex just assigned, so at most one of the two branches runs per call.
        if (Actor.colorIndex == 2) {
            if (phase == 19 || phase == 14) {
                if (direction == 1) {
                    carriedActor.flags ^= 1;
                    carriedActor.stats[7] = -carriedActor.stats[7];
                    int index = carriedActor.stats[5];
                    short baseX = frames[carriedActor.spriteIndex].frameBoxes[index][0];
                    short baseY = frames[carriedActor.spriteIndex].frameBoxes[index][2];
                    carriedActor.stats[8] = baseX + 2 * baseY - carriedActor.stats[8];
                }
            }
            direction = 0;
            bonusCount = 600;
        }
    }
}

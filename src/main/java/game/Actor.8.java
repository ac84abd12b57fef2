/*
 * Holds one game entity's state and the static state of the key-driven actor that moves, carries
 * and attacks. Positions are fixed-point with 8 fraction bits, so a shift by 8 gives pixels and 20
 * * 256 means 20 pixels. moveAndAct runs the control step: it reads held keys into moveDir and
 * lastTick, starts actions or ends the round, then moves up to 4 pixels with collision sliding.
 * attackNearby, alertNearby, chainSpread and selectTarget test this actor's boxes against the
 * shared GameCanvas actor arrays. Static fields such as phase, moveDir, stepX, stepY, lastTargetId
 * and savedX carry state between these methods across ticks.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * Combines per-instance fields (position, stats, sequence frame) with class-wide fields that exist
 * once for the whole game, so the statics must be reset or overwritten between uses.
 */
final class Actor {
    /**
     * Sprite data indexed by spriteIndex; frameRects[f] gives a frame's x at index 0 and width at
     * index 2.
     */
    static Sprite[] frames;

    byte spriteIndex = -1;

    int[] bounds;
    byte facing, state;

    /**
     * General per-actor slots whose meaning depends on the actor kind; carried actors use indices
     * 5 to 13 for frame, offsets and anchor choices.
     */
    int[] stats;

    short coins;
    int direction = 0;
    Actor target = null;

    static Actor player;
    static Actor player2;
    static int count = 0;

    static short baseValue = 100;
    /**
     * Position and speed are fixed-point values: posX >> 8 is the pixel column.
     */
    int posX;
    int posY;
    int posZ;
    int speedX;
    int speedY;
    int flags;
    byte prevSpriteIndex = -1;
    boolean visible;
    static int[] bufferX = new int[32];
    static int[] bufferY = new int[32];

    /**
     * Current action code of the controlled actor; most branches below switch on it, e.g. 20 for
     * the round-ending strike and 22/23 while holding a pickup.
     */
    static int phase;

    static int frameCounter;
    /**
     * keyMask, dxTable and dyTable are indexed by direction 0 to 3; directions 0 and 1 move on the
     * Y axis and 2 and 3 on the X axis, and d ^ 1 is the reverse of d.
     */
    private static int keyMask[];

    static int bgX;
    static int bgY;

    private static int animFrame;
    static Actor boss;

    private static int levelParams[];
    private static int mapOriginX[];
    private static int levelIndex[];
    /**
     * Damage for action 20, indexed by bgY / 33 - 1, so bgY must lie in 33..164 to stay within the
     * four entries.
     */
    private static int baseSizes[] =
            {100, 60, 100, 100};

    static int pendingIndex;
    static int pan;
    static int alpha;
    static int angle;

    /**
     * Rows are indexed by a pushable's stats[1]; column 1 is a base sequence number and column 4
     * marks whether the row can be pushed further.
     */
    private static int actionTable[][];
    static private int lastTargetId;
    /**
     * Set to the held key that equals moveDir, or -1 if that key is not held.
     */
    private int rangeMin;
    /**
     * Set to the last held key, in index order, that differs from moveDir, or -1.
     */
    private int oppositeDir;
    /**
     * Secondary held direction for this tick, or -1; it adds a diagonal component and feeds
     * preferredDir.
     */
    private static int lastTick;
    private static int[][] laneTable;
    /**
     * Sideways direction tried when the way ahead is blocked; it keeps its value between ticks so
     * sliding stays on one side.
     */
    private static int preferredDir;

    static Actor pendingTarget;
    /**
     * The actor currently held; updateRider repositions it relative to this actor's end points.
     */
    static Actor carriedActor;
    private static int burstTicks;
    /**
     * savedX and lastTargetId are one-shot overrides for facing and action, consumed and reset to
     * -1 at the end of moveAndAct.
     */
    private static int savedX;
    /**
     * Set to 500 whenever attackNearby connects or runs a valid strike.
     */
    private static int burstCount;
    private static int cooldownTicks;
    private static int idleTicks;
    private static int bonusCount;
    static int moveDir;
    static int stepX;
    static int stepY;
    static int ammo;
    static int bonusLevel;
    short animFrame2;
    short height;
    short bodyRadius;
    private static int dxTable[];
    private static int dyTable[];

    /**
     * Moves the on-screen cursor 10 pixels per held direction key and clamps it to x in 10..230
     * and y in 10..310. Two held keys add both offsets, giving a diagonal move.
     */
    private static void adjustSteering() {
        for (int i = 0; i < 4; i++) {
            if ((GameCanvas.keysHeld & keyMask[i]) != 0) {
                GameCanvas.cursorX += dxTable[i] * 10;
                GameCanvas.cursorY += dyTable[i] * 10;
                if (GameCanvas.cursorX < 10) GameCanvas.cursorX = 10;
                if (GameCanvas.cursorX > 230) GameCanvas.cursorX = 230;
                if (GameCanvas.cursorY > 310) GameCanvas.cursorY = 310;
                if (GameCanvas.cursorY < 10) GameCanvas.cursorY = 10;
            }
        }
    }

    /**
     * A negative newPan clears pendingIndex and leaves the text measures unchanged. Otherwise the
     * string is wrapped at 192 and measured: alpha gets the largest per-line value at indices 2,
     * 4, 6 and so on, and angle gets the block height. For 3 lines with line height 12 and spacing
     * 2, angle = 3 * 12 + 2 * 2 = 40.
     */
    private static void loadUnit(int newPan, int newIndex) {
        if (newPan < 0) {
            pendingIndex = -1;
            return;
        }
        pan = newPan;
        pendingIndex = newIndex;
        GameCanvas.font.setStyle(2);
        short[] table;
        // Element 0 of the wrapped table is the line count; each line then has two entries
        // starting at index 1.
        short entries = (table = GameCanvas.font.wrapText(GameCanvas.getString(newPan), 192))[0];
        alpha = 0;
        for (int i = 0; i < entries; i++) {
            if (table[i * 2 + 2] > alpha) {
                alpha = table[i * 2 + 2];
            }
        }
        angle = entries * GameCanvas.font.getLineHeight() + ((entries - 1) * GameCanvas.font.getLineSpacing());
    }

    /**
     * Runs one strike from the end-point box. The phase picks damage, knock-back speed and whether
     * the hit is a lunge, then every overlapping enemy, breakable, guardian and obstacle takes
     * damage. With limitRange set, only targets within 20 pixels vertically are hit: the enemy
     * test uses <= and the others use <, so a target exactly 20 pixels away is hit only if it is
     * an enemy.
     */
    private void attackNearby(boolean limitRange) {
        int[] hitBox;
        boolean lunge;

        if (isValidRect(hitBox = getEndPoints())) {
            int damage;
            int speed;
            if (phase == 6) {
                damage = 20;
                speed = 18;
                lunge = true;
            } else if (phase == 9) {
                damage = 50;
                speed = 16;
                lunge = false;
            } else if (phase == 11) {
                damage = 10;
                speed = 18;
                lunge = true;
            } else if (phase == 16) {
                damage = 20;
                speed = 18;
                lunge = true;
            } else if (phase == 20) {
                // Phase 20 scales damage and speed with bgY; for example bgY = 70 gives index 70 /
                // 33 - 1 = 1, so damage 60.
                damage = baseSizes[bgY / 33 - 1];
                speed = levelParams[bgY / 33 - 1];
                lunge = false;
            } else if (phase == 25 || phase == 26) {
                damage = pendingTarget.stats[4];
                speed = 16;
                lunge = false;
            } else if (phase == 29) {
                damage = 20;
                speed = 18;
                lunge = true;
            } else {
                damage = 20;
                speed = 16;
                lunge = false;
                // The default strike gets the faster speed 18 only on the last step of the current
                // laneTable row.
                if (animFrame == laneTable[burstTicks].length - 1) {
                    speed = 18;
                }
            }


            strikeGroup(hitBox, limitRange, damage, player2, 12);

            if (phase == 20 && (animFrame2 == 61 || animFrame2 == 62))
                GameCanvas.showEffect(16);

            if (phase == 20 && (animFrame2 == 59 || animFrame2 == 60))
                GameCanvas.flashEffect(15);

            for (int i = 0; i < GameCanvas.enemies.length; i++) {
                Actor enemy;
                enemy = GameCanvas.enemies[i];
                if (enemy != null && enemy != this && enemy.state == 3 && (enemy.flags & 0x40000) == 0 && (!limitRange || Math.abs(posY - enemy.posY) <= 20 * 256)) {
                    if (rectsOverlap(hitBox, enemy.getStartPoints())) {
                        if (phase == 20) {
                            // In phase 20 the hit kind passed to applyHit is 2; frames 59/60
                            // double the damage when the enemy is within 44, e.g. 60 becomes 120.
                            if (GameCanvas.playerCharacters[GameCanvas.currentPlayer] == 2 && (animFrame2 == 57 || animFrame2 == 58)) {
                                GameCanvas.playSound(6);
                            }

                            if ((animFrame2 == 59 || animFrame2 == 60) && GameCanvas.isWithin(this, enemy, 44))
                                enemy.applyHit(damage * 2, speed, 2);
                            else
                                enemy.applyHit(damage, speed, 2);
                        } else {
                            GameCanvas.playSound(3);
                            // Lunging phases pass hit kind 1 and the others pass 0.
                            enemy.applyHit(damage, speed, lunge ? 1 : 0);
                        }
                        burstCount = 500;
                    }
                }
            }
            if (GameCanvas.breakable != null && GameCanvas.breakable.state != 0 && (!limitRange || Math.abs(posY - GameCanvas.breakable.posY) < 20 * 256)) {
                if (rectsOverlap(hitBox, GameCanvas.breakable.getStartPoints())) {
                    // Breakables take damage at their own pixel position, converted from fixed
                    // point.
                    GameCanvas.breakable.receiveDamage(damage, GameCanvas.breakable.posX >> 8, GameCanvas.breakable.posY >> 8);
                }
            }
            if (GameCanvas.guardian != null && GameCanvas.guardian.state != 0 && (!limitRange || Math.abs(posY - GameCanvas.guardian.posY) < 20 * 256)) {
                if (rectsOverlap(hitBox, GameCanvas.guardian.getStartPoints())) {
                    GameCanvas.playSound(3);
                    Actor guardian = GameCanvas.guardian;
                    // The guardian's health is stats[1]; stats[0] = 10 and sequence 18 + direction
                    // play its hurt reaction, and reaching 0 or less removes it and triggers a
                    // progress check.
                    if (isValidRect(guardian.getStartPoints()) && guardian.stats[1] > 0) {
                        guardian.stats[1] -= damage;
                        guardian.stats[0] = 10;
                        guardian.setSequence(18 + guardian.direction);
                        if (guardian.stats[1] <= 0) {
                            guardian.state = 0;
                            GameCanvas.checkProgress();
                        }
                    }
                }
            }
            if (GameCanvas.obstacle != null && GameCanvas.obstacle.state != 0 && (!limitRange || Math.abs(posY - GameCanvas.obstacle.posY) < 20 * 256)) {
                if (rectsOverlap(hitBox, GameCanvas.obstacle.getStartPoints())) {
                    GameCanvas.playSound(3);
                    Actor obstacle = GameCanvas.obstacle;
                    // The obstacle's health is stats[4]; on breaking it switches to the sequence
                    // in stats[2], otherwise to the optional hurt sequence in stats[3] (-1 means
                    // none).
                    obstacle.stats[4] -= damage;
                    if (obstacle.stats[4] <= 0) {
                        obstacle.stats[0] = 1;
                        obstacle.setSequence(obstacle.stats[2]);
                        GameCanvas.checkProgress();
                    } else if (obstacle.stats[3] != -1) {
                        obstacle.stats[0] = 2;
                        obstacle.setSequence(obstacle.stats[3]);
                    }
                }
            }
            // Cycles 0, 1, 2 so successive strikes step through three frames.
            animFrame = (animFrame + 1) % 3;
            burstCount = 500;
        }
    }

    /**
     * Runs one control tick. primary is the idle action and fallback the moving action passed to
     * queueAction, moveTo and setAction2. Held keys set moveDir through moveTo and an optional
     * cross direction in lastTick. Action keys may then start another action and return early;
     * otherwise the actor moves with wall sliding.
     */
    private void moveAndAct(int primary, int fallback) {
        int lastStepX = stepX;
        int lastStepY = stepY;
        rangeMin = -1;
        oppositeDir = -1;
        for (int i = 0; i < 4; ++i) {
            if ((GameCanvas.keysHeld & keyMask[i]) != 0) {
                if (i == moveDir) {
                    rangeMin = i;
                } else {
                    oppositeDir = i;
                }
            }
        }
        int lastM = moveDir;
        // With no key held the idle action is queued; a key other than moveDir alone turns to it,
        // keeping the idle action only if already idle.
        if (rangeMin == -1) {
            if (oppositeDir == -1) {
                queueAction(primary);
            } else {
                lastTick = -1;
                if (phase == primary) moveTo(oppositeDir, primary);
                else
                    moveTo(oppositeDir, fallback);
            }
        } else {
            // Holding both a direction and its reverse cancels the cross direction, so the actor
            // keeps going straight.
            if (oppositeDir == (rangeMin ^ 1)) {
                oppositeDir = -1;
            }

            lastTick = oppositeDir;
            // Directions 2 and 3 also set facing to 0 and 1. While carrying (phases 14 and 19) a
            // facing change mirrors the carried actor: flag bit 0 flips, stats[7] changes sign and
            // stats[8] is reflected. For frame x 4 and width 10, stats[8] 6 becomes 4 + 20 - 6 =
            // 18.
            if (lastTick == 2) {
                if (phase == 19 || phase == 14) {
                    if (direction == 1) {
                        // Mirror the carried actor's horizontal offset within its current frame
                        carriedActor.flags ^= 0x01;
                        carriedActor.stats[7] = -carriedActor.stats[7];
                        int f = carriedActor.stats[5];

                        int x = frames[carriedActor.spriteIndex].frameRects[f][0];
                        int width = frames[carriedActor.spriteIndex].frameRects[f][2];
                        carriedActor.stats[8] = x + 2 * width - carriedActor.stats[8];
                    }
                }
                direction = 0;
            }

            if (lastTick == 3) {
                if (phase == 19 || phase == 14) {
                    if (direction == 0) {
                        carriedActor.flags ^= 0x01;
                        carriedActor.stats[7] = -carriedActor.stats[7];
                        int f = carriedActor.stats[5];

                        int x = frames[carriedActor.spriteIndex].frameRects[f][0];
                        int width = frames[carriedActor.spriteIndex].frameRects[f][2];
                        carriedActor.stats[8] = x + 2 * width - carriedActor.stats[8];
                    }
                }

                direction = 1;
            }
            moveTo(rangeMin, fallback);
        }


        // Idle means no pending movement, so the step is cleared before any collision work.
        if (phase == primary) {
            stepX = 0;
            stepY = 0;
        }

        // Remembers a direction for sideways sliding; a held cross key takes priority over the
        // previous moveDir.
        if (moveDir != lastM)
            preferredDir = lastM;
        if (lastTick != -1)
            preferredDir = lastTick;

        if (lastStepX == stepX && lastStepY == stepY) {
        }

        // End the round once the exit key is pressed under the right conditions
        if ((GameCanvas.vehicle == null || GameCanvas.vehicle.stats[2] != 9)
                && (GameCanvas.escort == null || GameCanvas.escort.state != 0)
                && (phase == 0 || phase == 1 || phase == 22 || phase == 23 || phase == 14 || phase == 19)
                && (GameCanvas.keysPressed & 1) != 0 && bgY >= 33) {
            // The end delay is set before the busy checks, so a blocked attempt still leaves it at
            // 4000.
            GameCanvas.endDelay = 4 * 1000;

            // Any busy flag or the global busy state stops the round from ending this tick.
            for (int i = 0; i < GameCanvas.busyFlags.length; i++) {
                if (GameCanvas.busyFlags[i]) {
                    return;
                }
            }

            if (GameCanvas.busy) return;
            if (carriedActor != null) {
                carriedActor.state = 0;
            }

            // Action 20 drops the carried actor first. The bgY >= 33 test keeps the bgY / 33 - 1
            // index that attackNearby uses in phase 20 at 0 or above.
            setAction2(20);
            GameCanvas.playSound(-1);

            return;
        }
        if (phase != 0 && phase != 1) {
            if (phase == 22 || phase == 23) {
                // While holding a pickup, a press, or a repeat for pickup kinds marked 1 in
                // mapOriginX, moves to the next action; only phase 23 goes on to move.
                if ((GameCanvas.keysPressed & 0x4020) != 0 ||
                        (((GameCanvas.keysRepeated & 0x4020) != 0) && (mapOriginX[pendingTarget.stats[1]]) == 1))
                    chooseNextAction();
                selectTarget();

                if (phase != 23) return;
            }
        } else {
            if ((GameCanvas.vehicle == null || GameCanvas.vehicle.stats[2] != 9) &&
                    (GameCanvas.escort == null || GameCanvas.escort.state != 0)) {
                // Keys 2 or 8 start action 6 when bonusCount is positive and inventory slot 10
                // exceeds 1, otherwise action 5; a tapped key matching the facing side starts
                // action 11.
                if ((GameCanvas.keysPressed & 2) != 0 || (GameCanvas.keysPressed & 8) != 0) {
                    if (bonusCount > 0 && (GameCanvas.inventory[10]) > 1)
                        setAction2(6);
                    else
                        setAction2(5);
                } else if (GameCanvas.tapEnabled) {
                    if (((GameCanvas.keysTapped & 0x1010) != 0 && direction == 0) ||
                            ((GameCanvas.keysTapped & 0x2040) != 0 && direction == 1)) {
                        setAction2(11);
                    }
                }
            }
            if ((GameCanvas.keysPressed & 0x4020) != 0) {
                chooseNextAction();
            }
            selectTarget();

            // Only the moving phase 1 continues to the movement step; phase 0 ends here.
            if (phase != 1) return;
        }

        int step = 0;

        // Only phases 1, 19 and 23 move, at 4 pixels per tick (1024 in fixed point); others test
        // with a zero step.
        switch (phase) {
            case 1:
            case 19:
            case 23:
                step = 4;
                break;
        }
        int nextX = posX + dxTable[moveDir] * (step << 8);
        int nextY = posY + dyTable[moveDir] * (step << 8);
        int nextX2 = nextX;
        int nextY2 = nextY;

        boolean primaryOk, pass2, pass3;
        // Three probes: straight ahead, the cross direction alone and both combined. All three
        // must be clear for an unchanged diagonal move.
        primaryOk = canMoveTo(nextX, nextY, true);
        pass2 = pass3 = primaryOk;
        if (lastTick != -1) {
            nextX = posX + dxTable[lastTick] * (step << 8);
            nextY = posY + dyTable[lastTick] * (step << 8);
            nextX2 += dxTable[lastTick] * (step << 8);
            nextY2 += dyTable[lastTick] * (step << 8);
            pass2 = canMoveTo(nextX, nextY, true);
            pass3 = canMoveTo(nextX2, nextY2, true);
        }

        if (!primaryOk || !pass2 || !pass3) {
            if (!primaryOk) {
                // A blocked probe zeroes only the axis it moves on: Y for directions 0 and 1, X
                // for 2 and 3.
                if (moveDir <= 1)
                    stepY = 0;
                else
                    stepX = 0;
            }
            if (lastTick != -1) {
                if (lastTick <= 1)
                    stepY = 0;
                else
                    stepX = 0;
            }
            if (!primaryOk) {
                // Blocked straight ahead: try sliding sideways at half step
                if (preferredDir == -1 || preferredDir == (moveDir ^ 1)) {
                    preferredDir = moveDir ^ 2;
                }
                // Shifting by 7 instead of 8 makes the slide half a step: for step 4 it is 512,
                // i.e. 2 pixels.
                nextX = (dxTable[preferredDir] * step) << 7;
                nextY = (dyTable[preferredDir] * step) << 7;
                if (!canMoveTo(posX + nextX, posY + nextY, true)) {
                    if (moveDir == 2 || moveDir == 3) {
                        // If the preferred side is also blocked, a random perpendicular direction
                        // is chosen; it is used only if that probe is clear.
                        preferredDir = 0 + GameCanvas.random(2);
                    } else {
                        preferredDir = 2 + GameCanvas.random(2);
                    }
                    nextX = (dxTable[preferredDir] * step) << 7;
                    nextY = (dyTable[preferredDir] * step) << 7;
                }

                if (canMoveTo(posX + nextX, posY + nextY, true)) {
                    stepX = nextX;
                    stepY = nextY;
                }
            }
        }

        if (savedX != -1)
            setFacing(savedX);
        if (lastTargetId == -1)
            setAction2(primary);
        else
            setAction2(lastTargetId);

        lastTargetId = -1;
        savedX = -1;
    }

    /**
     * Draws icon 7 tinted with the current player's palette, centred on the hit box width at the
     * player's pixel x. The y value adds this actor's posY to the player's posY as an offset, then
     * the view offset. It is raised by ammo in state 2 and by stats[20] in state 3.
     */
    private void drawRider(Graphics graphics) {
        GameCanvas.icons[7].setPalette(GameCanvas.playerCharacters[GameCanvas.currentPlayer]);
        int[] hitbox;
        int offset = ((hitbox = getStartPoints())[2] - hitbox[0]) >> 1;
        int x = (player.posX >> 8) + hitbox[0] + offset;
        int y = (posY + player.posY) >> 8;
        y += GameCanvas.viewOffsetY;
        if (state == 2)
            y -= ammo;
        if (state == 3) {
            y -= (stats[20]);
        }

        GameCanvas.icons[7].paint(graphics, 0, x, y, 0);
    }

    /**
     * Pushes pushables in state 9 whose actionTable row can still advance, when they are within 20
     * pixels vertically and their box meets this actor's bounds in pixels. Outside phase 12 only a
     * target facing the other way on the side this actor faces away from is affected, and it then
     * takes this actor's facing. In phase 12 only a same-facing target ahead is affected, and it
     * is turned opposite. Each hit advances the target's row by one and restarts its sequence at
     * actionTable[row][1] plus its facing.
     */
    private void chainSpread() {
        int[] bounds = computeBounds();
        int[] sourceBounds = {bounds[0] >> 8, bounds[1] >> 8, bounds[2] >> 8, bounds[3] >> 8};

        for (int i = 0; i < GameCanvas.pushables.length; i++) {
            Actor target;
            if ((target = GameCanvas.pushables[i]) != null && target.state == 9 && actionTable[target.stats[1]][4] != 0) {
                int[] targetBounds = target.getStartPoints();
                if (((phase != 12 && target.direction != direction && ((posX > target.posX && direction == 0) || (posX <= target.posX && direction == 1))) || (phase == 12 && target.direction == direction && ((posX < target.posX && direction == 0) || (posX >= target.posX && direction == 1)))) && Math.abs(target.posY - posY) < 20 * 256) {
                    if (rectsOverlap(targetBounds, sourceBounds)) {
                        if (phase == 12)
                            target.direction = Math.abs(direction - 1);
                        else
                            target.direction = direction;

                        target.stats[1] += 1;
                        target.stats[0] = 0;
                        target.setSequence(actionTable[target.stats[1]][1] + target.direction);
                    }
                }
            }
        }
    }

    /**
     * Keeps the carried actor at the edge of this actor's end-point box while its stats[0] is 1 or
     * 2, and does nothing when bodyRadius equals height.
     */
    private void updateRider() {
        if (carriedActor.stats[0] != 1 && carriedActor.stats[0] != 2)
            return;
        if (bodyRadius == height) return;
        int[] pos;

        if (isValidRect(pos = getEndPoints())) {
            // The carried actor sits 1 pixel (256) below this actor. Its x is the left edge minus
            // stats[8] when facing 1, or the right edge minus stats[8] when facing 0.
            carriedActor.posY = posY + 256;
            if (direction == 1) {
                carriedActor.posX = (pos[0] - (carriedActor.stats[8])) << 8;
                if (phase == 13) {
                    int actor2 = carriedActor.stats[11];
                    // stats[7] takes an anchor value, negated when facing 1; phases 13, 15 and 18
                    // choose the anchor through stats[11], [12] and [13] and index it by height.
                    carriedActor.stats[7] = -GameCanvas.anchors[actor2].stats[height];
                } else if (phase == 15) {
                    int actor2 = carriedActor.stats[12];
                    carriedActor.stats[7] = -GameCanvas.anchors[actor2].stats[height];
                } else if (phase == 18) {
                    int actor2 = carriedActor.stats[13];
                    carriedActor.stats[7] = -GameCanvas.anchors[actor2].stats[height];
                } else if (phase == 14) {
                    int actor2 = carriedActor.stats[13];
                    // Phase 14 reads the anchor's entry for the last frame of sequence 43 instead
                    // of height.
                    int j = frames[spriteIndex].sequenceLength(43) - 1;
                    carriedActor.stats[7] = -GameCanvas.anchors[actor2].stats[j];
                }

            } else {
                carriedActor.posX = (pos[2] - (carriedActor.stats[8])) << 8;
                if (phase == 13) {
                    int actor2 = carriedActor.stats[11];
                    carriedActor.stats[7] = (GameCanvas.anchors[actor2].stats[height]);
                } else if (phase == 15) {
                    int actor2 = carriedActor.stats[12];
                    carriedActor.stats[7] = (GameCanvas.anchors[actor2].stats[height]);
                } else if (phase == 18) {
                    int actor2 = carriedActor.stats[13];
                    carriedActor.stats[7] = (GameCanvas.anchors[actor2].stats[height]);
                } else if (phase == 14) {
                    int actor2 = carriedActor.stats[13];
                    int j = frames[spriteIndex].sequenceLength(43) - 1;
                    carriedActor.stats[7] = (GameCanvas.anchors[actor2].stats[j]);
                }
            }

            // Vertical offset of the carried actor from the box top in pixels, plus its own
            // stats[9].
            carriedActor.stats[6] = ((carriedActor.posY) >> 8) - pos[1] + carriedActor.stats[9];

        } else {
            // Without valid end points in phase 15 the carried actor is released: stats[0] = 3
            // with a speed of 15 toward the facing side, then its state update runs once.
            if (phase == 15) {
                carriedActor.stats[10] = direction == 1 ? (5 * 3) : -(5 * 3);
                carriedActor.stats[0] = 3;
                carriedActor.updateState2();
                GameCanvas.playSound(13);
            }
        }
    }

    /**
     * Acts only on frame 41 + direction when height is 0, 4 or 8, or on frame 15 + direction.
     * Kickables in state 10 with stats[0] and stats[3] both 0, within 20 pixels vertically and
     * overlapping the end-point box, get stats[0] = 7 and are moved 1000 pixels down.
     */
    private void alertNearby() {
        int[] hitBox;

        if ((animFrame2 == 41 + direction && (height == 0 || height == 4 || height == 8))
                || animFrame2 == 15 + direction) {
            if (isValidRect(hitBox = getEndPoints())) {
                for (int i = 0; i < GameCanvas.kickables.length; i++) {
                    Actor enemy;
                    if ((enemy = GameCanvas.kickables[i]) != null && enemy != this && enemy.state == 10 && enemy.stats[0] == 0 && enemy.stats[3] == 0 && Math.abs(posY - enemy.posY) <= 20 * 256) {
                        int otherHitBox[] = enemy.computeHitBox(enemy.posX, enemy.posY);

                        // The kickable's box is built from entries 0, 1, 4 and 5 of its hit box.
                        if (rectsOverlap(hitBox, new int[]{otherHitBox[0], otherHitBox[1], otherHitBox[4], otherHitBox[5]})) {
                            enemy.stats[0] = 7;
                            enemy.posY += (256 * 1000);
                        }
                    }
                }
            }
        }
    }

    /**
     * True if any active enemy (state 3, not flagged 0x40000 and not in mode 3, 4, 9 or 21) is
     * within 20 pixels vertically and 60 horizontally on the side the actor faces; an equal posX
     * counts for both facings.
     */
    private boolean hasEnemyAhead() {
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            Actor enemy;
            if ((enemy = GameCanvas.enemies[i]) != null &&
                    enemy.state == 3 && enemy.stats[0] != 3 &&
                    enemy.stats[0] != 4 && enemy.stats[0] != 9 &&
                    enemy.stats[0] != 21 && (enemy.flags & 0x40000) == 0 &&
                    Math.abs(enemy.posY - posY) < 20 * 256 && Math.abs(enemy.posX - posX) < 60 * 256) {
                if ((direction == 1 && posX <= enemy.posX) || ((direction == 0 && posX >= enemy.posX))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Among pickups in state 14 with stats[0] 0, a kind marked 1 in levelIndex and a position box
     * overlapping this actor's, picks the nearest by squared distance; ties keep the earlier array
     * entry.
     */
    private void selectTarget() {
        Actor bestTarget = null;
        int bestDistSq = 0;

        for (int i = 0; i < GameCanvas.pickups.length; i++) {
            Actor candidate = GameCanvas.pickups[i];
            boolean candidateValid = false;

            if (candidate != null && candidate.state == 14 && (candidate.flags & 0x40000) == 0) {
                if (candidate.stats[0] == 0 && levelIndex[candidate.stats[1]] == 1 && rectsOverlap(getPositions(), candidate.getPositions())) {
                    candidateValid = true;
                }

                if (candidateValid && (bestTarget == null || (bestDistSq > ((posX - candidate.posX) * (posX - candidate.posX) + (posY - candidate.posY) * (posY - candidate.posY))))) {
                    bestTarget = candidate;
                    bestDistSq = ((posX - candidate.posX) * (posX - candidate.posX) + (posY - candidate.posY) * (posY - candidate.posY));
                }
            }
        }

        if (bestTarget != null) {
            // A best pickup of lower kind than the held one is ignored. A higher kind replaces the
            // held pickup and starts action 21, while the same kind adds its stats[3] amount to
            // the held pickup and removes itself.
            if (pendingTarget == null || pendingTarget.stats[1] <= bestTarget.stats[1]) {
                if (pendingTarget == null || pendingTarget.stats[1] != bestTarget.stats[1]) {
                    pendingTarget = bestTarget;
                    setAction2(21);
                } else {
                    // Same kind of pickup: merge its amount into the one already held
                    pendingTarget.stats[3] += bestTarget.stats[3];
                    bestTarget.state = 0;
                }
            }
        }
    }
}

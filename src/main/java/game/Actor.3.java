/*
 * Runs one tick of an actor's behaviour. update() first drops out for hidden, delayed or frozen
 * actors, then records the start position and dispatches on state. Several states are handled
 * inline and the others are handed to dedicated methods. State 3 is the largest: an inner switch
 * on stats[0] chains idle, approach, melee, ranged, dodge, retreat and aiming actions through
 * setAction and setSequence, with sequence numbers offset by direction. Most of these decisions
 * compare the actor's fixed-point position with player2's, and player.posX serves as a horizontal
 * offset into a 0–61440 window. Static fields carry scroll values, phase and counters that all
 * actors share.
 */
package game;

/**
 * An actor of the game world; update() advances it according to its state.
 * Positions are fixed-point values with 8 fractional bits.
 */
final class Actor {
    private static int[] baseSizes = {100, 60, 100, 100};
    /**
     * Caps bgX when a state-4 pickup adds to it, and is copied into stats[5] when action 4
     * finishes during phase 33.
     */
    static short maxSpeed = 100;
    /**
     * Added to each sequence base passed to setSequence (for example 42 + direction), and compared
     * with 0 and 1 in the side checks of the fighting logic.
     */
    int direction = 0;
    int posX;
    int posY;
    /**
     * energy and cooldown3 are overwritten with posX and posY at the start of each active tick,
     * before any state code runs, so after update they hold the position the tick began with.
     */
    int energy;
    int cooldown3;
    /**
     * Subtracted when the on-screen x is computed for the ranged-attack band check; the spawner
     * zeroes originX and originY together with its shape values.
     */
    int originX;
    int originY;
    /**
     * Bits 0x40000 and 0x80000 each stop update before any state code runs; 0x1000 enables the
     * trigger states 100 to 109, and 0x4000 is cleared when their tracked point leaves bounds.
     */
    int flags;
    byte spriteIndex = -1;
    short animFrame2;
    short height;
    /**
     * The hit effects of actions 6, 8, 23 and 26 only fire while bodyRadius differs from height;
     * the spawner sets them to -1 and 0 when it switches to its spawn sequence.
     */
    short bodyRadius;
    private short attackPower;
    /**
     * For states 100 to 109: the inclusive rectangle, as min x, min y, max x, max y, that the
     * tracked point must lie in.
     */
    int[] bounds;
    /**
     * While positive, each update only decrements it and returns, so the actor skips that many
     * ticks.
     */
    private byte hideCount;
    byte facing;
    byte state;
    /**
     * Per-actor parameters by index; each state's inner switch selects on stats[0], and other
     * indices serve as counters (14 as a wait, 16, 18, 21, 24) or as tuning values (3, 8, 9, 10).
     */
    int[] stats;
    short coins;
    /**
     * When set in state 3, the actor must stay inside the region this actor describes; leaving it
     * switches the actor to action 21, which clears this field again.
     */
    Actor target = null;
    /**
     * Set on the shots spawned by actions 8 and 26 to the actor that fired them.
     */
    Actor owner = null;
    /**
     * Its posX is added to actor x values as a horizontal offset: a sum between 0 and 61440 counts
     * as inside the window, 240 pixels wide after the 8-bit shift.
     */
    static Actor player;
    /**
     * The actor that the state-3 logic chases, faces and hits; all distances are measured from its
     * posX and posY.
     */
    static Actor player2;
    /**
     * Pre-incremented for each spawned actor, so the first id handed out is 32768.
     */
    static int nextId = 32767;
    /**
     * Refreshed by updateVisibility at the start of update; while false, only states 3, 6, 9 and
     * 18 keep running.
     */
    boolean visible = false;
    private int actionCount = 0;
    private static int alarmTimer;
    /**
     * Phase 33 turns a finishing action 4 into a frozen defeat instead of removal; phase 4 enables
     * the calls on player2 in actions 6 and 23.
     */
    static int phase;
    private static int lastTargetId;
    private static int frameTime;
    private static int lastTick;
    /**
     * Raised by 40 per state-4 pickup with stats[1] 0, and never above maxSpeed.
     */
    static int bgX;
    /**
     * Raised by 10 when action 4 or action 20 finishes and capped at 33 * bars; for example bars 3
     * caps it at 99.
     */
    static int bgY;
    static int bars;
    static int spawnCount;
    private static int cooldownTicks;
    private static int savedX;
    private static int savedY;
    static int pendingIndex;
    static int alpha;
    static int angle;
    /**
     * Must equal an actor's stats[20] before the approach branch of action 5 may act; it is also
     * shifted left 8 bits and used as a y offset on player2 in the state-4 pickup test.
     */
    static int ammo;
    private static int burstCount;
    private static int burstTicks;
    static Actor boss;
    static Actor carriedActor;
    static int score2;
    /**
     * Reset to 0 when an action-4 finish in phase 33 freezes the actor.
     */
    private static int cooldown;
    static int globalOffset;
    /**
     * dxTable[2..3] and dyTable[0..1] are multiplied by the teleport offsets to build the two
     * fallback positions in action 11.
     */
    private static int[] dxTable;
    private static int[] dyTable;
    /**
     * Decremented by GameCanvas.frameDelta on each state-3 tick while positive and set to 3000
     * after a dodge; action 11 is only chosen while it is at or below zero.
     */
    private int cooldown2;
    /**
     * actionTable[kind][0] supplies the sprite argument for shots of that kind in actions 8 and
     * 26.
     */
    private static int[][] actionTable;
    int bounceCount;
    /**
     * Rows are indexed by a weapon's stats[1]: column 0 is the aiming sequence, 1 the level shot,
     * and 2 and 3 the alternatives chosen by player2's y; -1 in column 2 means only the level shot
     * is used.
     */
    private static int[][] flashTable;
    /**
     * Maps a weapon's stats[1] to the shot kind spawned in action 26.
     */
    private static int[] tintTable;
    /**
     * Maps a weapon's stats[1] to the sound played when action 26 starts.
     */
    private static int[] bonusIds;
    private static int[][][] frameTable;

    /**
     * Called once per tick for each actor. States without a case fall to default and do nothing;
     * this includes state 0, which many branches set to retire an actor.
     */
    final void update() {
        updateVisibility();
        // States 3, 6, 9 and 18 keep ticking while not visible; every other state stops here.
        if (!visible && this.state != 3 && this.state != 6 && this.state != 18 && this.state != 9) {
            return;
        }
        // This is checked before the freeze flags, so a delayed actor keeps counting down even
        // while frozen.
        if (hideCount > 0) {
            hideCount--;
            return;
        }
        if ((flags & 0x40000) != 0) {
            return;
        }
        if ((flags & 0x80000) != 0) {
            return;
        }
        energy = posX;
        cooldown3 = posY;
        // The dispatch label lets the nested switches in states 4 and 6 end the whole tick with
        // break dispatch.
        dispatch: switch (this.state) {
            case 1:
                advanceFrame();
                return;
            case 2:
                return;
            case 3:
                {
                    Actor self = this;
                    // In this state stats[16] is a plain countdown that drops by one per tick
                    // until it reaches zero.
                    if (stats[16] > 0) {
                        self.stats[16]--;
                    }
                    // The position before advanceFrame is kept so that the collision and region
                    // checks below can restore it if the new position is rejected.
                    int oldX = self.posX;
                    int oldY = self.posY;
                    // finished is read before advanceFrame, so it reports whether the animation
                    // was already at its last frame when this tick began.
                    boolean finished = self.isAtLastFrame();
                    self.advanceFrame();
                    if (self.cooldown2 > 0) {
                        self.cooldown2 -= GameCanvas.frameDelta;
                    }
                    // Action 20 skips the collision check; every other action reverts to the saved
                    // position when canMoveTo rejects the new one.
                    if (self.stats[0] != 20 && !self.canMoveTo(self.posX, self.posY, false)) {
                        self.posX = oldX;
                        self.posY = oldY;
                    }
                    // The region leash applies to every action except 4, 19, 20 and 21; the last
                    // three of these clear or ignore the target themselves.
                    if (self.target != null && self.stats[0] != 20 && self.stats[0] != 19 && self.stats[0] != 21 && self.stats[0] != 4) {
                        int[] area = self.target.getPositions();
                        // For action 5, a step outside the area is undone first, so the region
                        // test below then checks the restored position.
                        if (self.stats[0] == 5 && !containsPoint(self.posX >> 8, self.posY >> 8, area)) {
                            self.posX = oldX;
                            self.posY = oldY;
                        }
                        // A target in state 12 with stats[4] equal to 2 is tested with its own
                        // containsLocalPoint instead of the area array. Leaving either region
                        // switches to action 21 with sequence 42 + direction and notifies the
                        // canvas.
                        if (self.target.state == 12 && self.target.stats[4] == 2) {
                            if (!self.target.containsLocalPoint(self.posX >> 8, self.posY >> 8)) {
                                self.setAction(21);
                                self.setSequence(42 + self.direction);
                                GameCanvas.notifyChange();
                            }
                        } else if (!containsPoint(self.posX >> 8, self.posY >> 8, area)) {
                            self.setAction(21);
                            self.setSequence(42 + self.direction);
                            GameCanvas.notifyChange();
                        }
                    }
                    // There are three exits. break idleOnEnd returns to action 5 once the
                    // animation finishes. A plain break out of the switch (actions 3 and 21) goes
                    // to action 4 with sequence 24. break actionDone skips both. All three then
                    // reach the dust check at the end of state 3.
                    actionDone: {
                        idleOnEnd: {
                            switch (self.stats[0]) {
                                case 2:
                                case 10:
                                case 15:
                                    break idleOnEnd;
                                case 3:
                                    break;
                                case 4:
                                    if (finished) {
                                        // The bgY rise is skipped while GameCanvas.comboTimer is
                                        // positive, but the cap is applied either way.
                                        if (GameCanvas.comboTimer <= 0L) {
                                            bgY += 10;
                                        }
                                        if (bgY >= 33 * bars) {
                                            bgY = 33 * bars;
                                        }
                                        // In phase 33 the actor is frozen with both flag bits,
                                        // counted in bossKills and set to action 5; in any other
                                        // phase it is retired to state 0.
                                        if (phase == 33) {
                                            self.flags |= 0x40000;
                                            self.flags |= 0x80000;
                                            self.setAction(5);
                                            GameCanvas.bossKills++;
                                            self.stats[5] = maxSpeed;
                                            GameCanvas.notifyChange();
                                            cooldown = 0;
                                        } else {
                                            self.state = 0;
                                        }
                                    }
                                    break actionDone;
                                case 5:
                                    // Action 5 picks the next move. stats[1] 3 takes its own
                                    // branch; otherwise the condition further down chooses between
                                    // the approach branch and the cooldownCheck branch.
                                    if (self.stats[1] == 3) {
                                        Actor unit = self;
                                        // stats[14] is a wait counter: while it stays positive
                                        // after the decrement, the actor does nothing this tick.
                                        // For example, 3 waits two ticks and acts on the third.
                                        if (self.stats[14] > 0) {
                                            unit.stats[14]--;
                                            if (unit.stats[14] > 0) {
                                                break actionDone;
                                            }
                                        }
                                        // The decision logic below only runs when height is at
                                        // least 4 or animFrame2 is 0 or 1; otherwise the actor
                                        // keeps its current action.
                                        boolean hasFloor = unit.height >= 4;
                                        if (unit.animFrame2 >= 0 && unit.animFrame2 <= 1) {
                                            hasFloor = true;
                                        }
                                        if (hasFloor) {
                                            // stats[21] counts the attacks started from this
                                            // branch. Once two are counted, it resets and picks a
                                            // finishing move: action 6 with sequence 10 if
                                            // random(100) is below 60, else action 23 with
                                            // sequence 63.
                                            if (unit.stats[21] >= 2) {
                                                unit.stats[21] = 0;
                                                if (GameCanvas.random(100) < 60) {
                                                    unit.setAction(6);
                                                    unit.setSequence(10 + unit.direction);
                                                } else {
                                                    unit.setAction(23);
                                                    unit.setSequence(63 + unit.direction);
                                                }
                                            } else {
                                                // Screen x in whole pixels: the world x plus the
                                                // player.posX offset minus originX, shifted down 8
                                                // bits.
                                                int screenX = unit.posX + player.posX - unit.originX >> 8;
                                                // A ranged opening needs all of these: random(10)
                                                // below 3, a horizontal gap between 76 and 116
                                                // pixels (19456 and 29696 raw), a vertical gap under
                                                // 20 pixels, an on-screen x, and direction 0 when
                                                // right of player2 or 1 when left. It then starts
                                                // action 6 with sequence 44 and waits stats[8]
                                                // ticks.
                                                if (GameCanvas.random(10) < 3 && Math.abs(unit.posX - player2.posX) < 29696
                                                        && Math.abs(unit.posX - player2.posX) > 19456
                                                        && Math.abs(unit.posY - player2.posY) < 5120 && screenX > 0
                                                        && screenX < GameCanvas.maxRange && (unit.posX > player2.posX && unit.direction == 0
                                                        || unit.posX <= player2.posX && unit.direction == 1)) {
                                                    unit.setAction(6);
                                                    unit.setSequence(44 + unit.direction);
                                                    unit.stats[14] = unit.stats[8];
                                                } else {
                                                    // horizontal becomes 3 when player2 is more than
                                                    // stats[9] to the right and 2 when more than
                                                    // stats[9] to the left. vertical becomes 0 when the
                                                    // actor's y exceeds player2's by more than 20
                                                    // pixels, and 1 in the opposite case. -1 means no
                                                    // move is needed on that axis.
                                                    int horizontal = -1;
                                                    int vertical = -1;
                                                    if (unit.posX + unit.stats[9] < player2.posX) {
                                                        horizontal = 3;
                                                    } else if (unit.posX - unit.stats[9] > player2.posX) {
                                                        horizontal = 2;
                                                    }
                                                    if (unit.posY - player2.posY > 5120) {
                                                        vertical = 0;
                                                    } else if (player2.posY - unit.posY > 5120) {
                                                        vertical = 1;
                                                    }
                                                    // The facing toward player2 is set first, so an
                                                    // actor with nothing to do still turns; the move
                                                    // chosen below may override it.
                                                    if (unit.posX < player2.posX) {
                                                        unit.setFacing2(3);
                                                    } else {
                                                        unit.setFacing2(2);
                                                    }
                                                    if (horizontal == -1 && vertical == -1) {
                                                        unit.setSequence(0 + unit.direction);
                                                    } else {
                                                        int randomResult;
                                                        // A coin flip decides which axis wins when both need
                                                        // movement; with only one axis set, both outcomes
                                                        // choose it. Example: horizontal 2 and vertical 0
                                                        // give facing 2 on a 1 and facing 0 otherwise.
                                                        if ((randomResult = GameCanvas.random(2)) == 1) {
                                                            if (horizontal == -1) {
                                                                unit.setFacing2(vertical);
                                                            } else {
                                                                unit.setFacing2(horizontal);
                                                            }
                                                        } else if (vertical != -1) {
                                                            unit.setFacing2(vertical); // Vertical
                                                        } else {
                                                            unit.setFacing2(horizontal); // Horizontal
                                                        }
                                                        unit.updateAnimation2();
                                                    }
                                                    unit.tryAdvance();
                                                    // While animFrame2 is outside 0–1 and the animation
                                                    // is still running, the first clause holds but
                                                    // nothing is done, so the current move continues. At
                                                    // frames 0–1 the attack needs random(100) at most
                                                    // stats[3]. A failed test idles the actor with a
                                                    // stats[8]-tick wait.
                                                    if (!unit.isAtLastFrame() && (unit.animFrame2 < 0 || unit.animFrame2 > 1)
                                                            || GameCanvas.random(100) <= unit.stats[3]) {
                                                        if (unit.animFrame2 >= 0 && unit.animFrame2 <= 1) {
                                                            int index = 0;
                                                            // Only one actor may be in action 6 at a time. If
                                                            // any other active, unfrozen state-3 actor already
                                                            // has stats[0] 6, this one idles and waits; if the
                                                            // scan finds none, it attacks with sequence 10 and
                                                            // counts the attack in stats[21].
                                                            while (true) {
                                                                if (index >= GameCanvas.actors.length) {
                                                                    unit.setAction(6);
                                                                    unit.setSequence(10 + unit.direction);
                                                                    unit.stats[21]++;
                                                                    break;
                                                                }
                                                                Actor other;
                                                                if ((other = GameCanvas.actors[index]) != null && other != unit
                                                                        && other.state == 3 && (other.flags & 0x40000) == 0
                                                                        && other.stats[0] == 6) {
                                                                    unit.setSequence(0 + unit.direction);
                                                                    unit.stats[14] = unit.stats[8];
                                                                    break;
                                                                }
                                                                index++;
                                                            }
                                                        }
                                                    } else {
                                                        unit.setSequence(0 + unit.direction);
                                                        unit.stats[14] = unit.stats[8];
                                                    }
                                                }
                                            }
                                        }
                                        break actionDone;
                                    }
                                    // The approach branch is skipped only when all of these hold:
                                    // stats[1] is 1 or 2; the actor is more than stats[9] from
                                    // player2 horizontally; and the point stats[10] beyond player2
                                    // on the direction's side lies inside the window. Example:
                                    // direction 0, player.posX 0, player2.posX 40000 and stats[10]
                                    // 10240 give 50240, below 61440, so cooldownCheck runs.
                                    if (self.stats[1] != 1 && self.stats[1] != 2 || Math.abs(self.posX - player2.posX) <= self.stats[9]
                                            || (self.direction != 0 || player2.posX + self.stats[10] >= -player.posX + 61440)
                                            && (self.direction != 1 || player2.posX - self.stats[10] <= -player.posX)) {
                                        Actor unit = self;
                                        // tryAdvance is called here before the wait check, so it
                                        // runs even on ticks the actor spends waiting.
                                        self.tryAdvance();
                                        waitDone: {
                                            if (unit.stats[14] > 0) {
                                                unit.stats[14]--;
                                                if (unit.stats[14] > 0) {
                                                    break waitDone;
                                                }
                                            }
                                            boolean hasFloor = unit.height >= 4;
                                            if (unit.animFrame2 >= 0 && unit.animFrame2 <= 1) {
                                                hasFloor = true;
                                            }
                                            // Besides the hasFloor test, this branch acts only
                                            // when the global ammo equals the actor's stats[20].
                                            // The rest mirrors the stats[1] 3 branch, except that
                                            // the vertical gaps use >=, there is no stats[21]
                                            // finishing-move check, and the attack sequence can
                                            // vary.
                                            if (hasFloor && ammo == unit.stats[20]) {
                                                int screenX = unit.posX + player.posX - unit.originX >> 8;
                                                if (GameCanvas.random(10) < 3 && Math.abs(unit.posX - player2.posX) < 29696
                                                        && Math.abs(unit.posX - player2.posX) > 19456
                                                        && Math.abs(unit.posY - player2.posY) < 5120 && screenX > 0
                                                        && screenX < GameCanvas.maxRange && (unit.posX > player2.posX && unit.direction == 0
                                                        || unit.posX <= player2.posX && unit.direction == 1)) {
                                                    unit.setAction(6);
                                                    unit.setSequence(44 + unit.direction);
                                                    unit.stats[14] = unit.stats[8];
                                                } else {
                                                    int horizontal = -1;
                                                    int vertical = -1;
                                                    if (unit.posX + unit.stats[9] < player2.posX) {
                                                        horizontal = 3;
                                                    } else if (unit.posX - unit.stats[9] > player2.posX) {
                                                        horizontal = 2;
                                                    }
                                                    if (unit.posY - player2.posY >= 5120) {
                                                        vertical = 0;
                                                    } else if (player2.posY - unit.posY >= 5120) {
                                                        vertical = 1;
                                                    }
                                                    if (unit.posX < player2.posX) {
                                                        unit.setFacing2(3);
                                                    } else {
                                                        unit.setFacing2(2);
                                                    }
                                                    if (horizontal == -1 && vertical == -1) {
                                                        unit.setSequence(0 + unit.direction);
                                                    } else {
                                                        int randomResult;
                                                        if ((randomResult = GameCanvas.random(2)) == 1) {
                                                            if (horizontal == -1) {
                                                                unit.setFacing2(vertical);
                                                            } else {
                                                                unit.setFacing2(horizontal);
                                                            }
                                                        } else if (vertical != -1) {
                                                            unit.setFacing2(vertical);
                                                        } else {
                                                            unit.setFacing2(horizontal);
                                                        }
                                                        unit.updateAnimation2();
                                                    }
                                                    unit.tryAdvance();
                                                    if (!unit.isAtLastFrame() && (unit.animFrame2 < 0 || unit.animFrame2 > 1)
                                                            || GameCanvas.random(100) <= unit.stats[3]) {
                                                        if (unit.animFrame2 >= 0 && unit.animFrame2 <= 1) {
                                                            int index = 0;
                                                            while (true) {
                                                                if (index >= GameCanvas.actors.length) {
                                                                    unit.setAction(6);
                                                                    // For stats[1] 4 the attack sequence depends on
                                                                    // pick: below 3 gives 61, below 7 gives 63, and
                                                                    // anything else gives 10. Other actors always use
                                                                    // 10.
                                                                    int pick = GameCanvas.random(10);
                                                                    if (unit.stats[1] == 4 && pick < 3) {
                                                                        unit.setSequence(61 + unit.direction);
                                                                    } else if (unit.stats[1] == 4 && pick < 7) {
                                                                        unit.setSequence(63 + unit.direction);
                                                                    } else {
                                                                        unit.setSequence(10 + unit.direction);
                                                                    }
                                                                    unit.stats[21]++;
                                                                    break;
                                                                }
                                                                Actor other;
                                                                if ((other = GameCanvas.actors[index]) != null && other != unit
                                                                        && other.state == 3 && (other.flags & 0x40000) == 0
                                                                        && other.stats[0] == 6) {
                                                                    unit.setSequence(0 + unit.direction);
                                                                    unit.stats[14] = unit.stats[8];
                                                                    break;
                                                                }
                                                                index++;
                                                            }
                                                        }
                                                    } else {
                                                        unit.setSequence(0 + unit.direction);
                                                        unit.stats[14] = unit.stats[8];
                                                    }
                                                }
                                            }
                                        }
                                        // Actors with stats[11] 1 are forced back to action 5 with
                                        // sequence 0 unless animFrame2 is 10 + direction.
                                        if (self.stats[11] == 1 && self.animFrame2 != 10 + self.direction) {
                                            self.setAction(5);
                                            self.setSequence(0 + self.direction);
                                        }
                                        break actionDone;
                                    }
                                    cooldownCheck: {
                                        // stats[11] 1 actors do not walk. They turn toward player2
                                        // and, when on screen, start action 8 with sequence 12 if
                                        // player2 is within stats[10] + 200 pixels horizontally
                                        // and 100 pixels vertically and the roll drawn before the
                                        // wait check is below 70.
                                        if (self.stats[11] == 1) {
                                            Actor unit = self;
                                            int chance = GameCanvas.random(100);
                                            if (unit.stats[14] > 0) {
                                                unit.stats[14]--;
                                                if (unit.stats[14] > 0) {
                                                    break cooldownCheck;
                                                }
                                            }
                                            if (unit.posX > player2.posX) {
                                                unit.setFacing2(2);
                                            } else {
                                                unit.setFacing2(3);
                                            }
                                            unit.setSequence(0 + unit.direction);
                                            if (unit.posX + player.posX > 0 && unit.posX + player.posX < 61440) {
                                                if (Math.abs(unit.posX - player2.posX) < unit.stats[10] + 51200
                                                        && Math.abs(unit.posY - player2.posY) < 25600 && chance < 70) {
                                                    unit.setAction(8);
                                                    unit.setSequence(12 + unit.direction);
                                                } else {
                                                    unit.setSequence(0 + unit.direction);
                                                }
                                            } else if ((unit.isAtLastFrame() || unit.animFrame2 >= 0 && unit.animFrame2 <= 1)
                                                    && GameCanvas.random(100) > unit.stats[3]) {
                                                unit.setSequence(0 + unit.direction);
                                                unit.stats[14] = unit.stats[8];
                                            }
                                        } else {
                                            Actor unit = self;
                                            int chance = GameCanvas.random(100);
                                            unit.tryAdvance();
                                            if (unit.stats[14] > 0) {
                                                unit.stats[14]--;
                                                if (unit.stats[14] > 0) {
                                                    break cooldownCheck;
                                                }
                                            }
                                            // Dodge: with stats[12] nonzero, player2 closer than
                                            // stats[10] minus 20 pixels, a roll under 35 and
                                            // cooldown2 spent, the actor starts action 11 with
                                            // sequence 36.
                                            if (unit.stats[12] != 0 && Math.abs(unit.posX - player2.posX) < unit.stats[10] - 5120
                                                    && chance < 35 && unit.cooldown2 <= 0) {
                                                unit.setAction(11);
                                                unit.setSequence(36 + unit.direction);
                                            } else {
                                                // stats[1] 1 keeps a horizontal gap between
                                                // stats[10] − 5120 and stats[10] + 5120. With
                                                // stats[10] 10240, it steps toward player2 beyond
                                                // 15360, steps away inside 5120, and turns inward
                                                // within 22 pixels (5632) of either window edge.
                                                if (unit.stats[1] == 1) {
                                                    if (unit.posX - player2.posX > unit.stats[10] + 5120 && unit.posX > player2.posX || player2.posX
                                                            - unit.posX < unit.stats[10] - 5120 && unit.posX < player2.posX
                                                            && unit.stats[1] == 1 || unit.posX + player.posX + 5632 > 61440) {
                                                        unit.setFacing2(2);
                                                        unit.updateAnimation2();
                                                    } else if (unit.posX - player2.posX < unit.stats[10] - 5120 && unit.posX > player2.posX
                                                            && unit.stats[1] == 1
                                                            || player2.posX - unit.posX > unit.stats[10] + 5120 && unit.posX < player2.posX
                                                            || unit.posX + player.posX - 5632 < 0) {
                                                        unit.setFacing2(3);
                                                        unit.updateAnimation2();
                                                    } else if (unit.posY - player2.posY > 5120) {
                                                        unit.setFacing2(0);
                                                        unit.updateAnimation2();
                                                    } else if (player2.posY - unit.posY > 5120) {
                                                        unit.setFacing2(1);
                                                        unit.updateAnimation2();
                                                    } else {
                                                        if (unit.posX > player2.posX) {
                                                            unit.setFacing2(2);
                                                        } else {
                                                            unit.setFacing2(3);
                                                        }
                                                        unit.setSequence(0 + unit.direction);
                                                    }
                                                } else if (unit.posX - player2.posX > unit.stats[10] + 5120 && unit.posX > player2.posX
                                                        || unit.posX + player.posX + 5632 > 61440) {
                                                    unit.setFacing2(2);
                                                    unit.updateAnimation2();
                                                } else if (player2.posX - unit.posX > unit.stats[10] + 5120 && unit.posX < player2.posX
                                                        || unit.posX + player.posX - 5632 < 0) {
                                                    unit.setFacing2(3);
                                                    unit.updateAnimation2();
                                                } else if (unit.posY - player2.posY > 5120) {
                                                    unit.setFacing2(0);
                                                    unit.updateAnimation2();
                                                } else if (player2.posY - unit.posY > 5120) {
                                                    unit.setFacing2(1);
                                                    unit.updateAnimation2();
                                                } else {
                                                    if (unit.posX > player2.posX) {
                                                        unit.setFacing2(2);
                                                    } else {
                                                        unit.setFacing2(3);
                                                    }
                                                    unit.setSequence(0 + unit.direction);
                                                }
                                                // Attack selection runs only on ticks where
                                                // tryAdvance returns true.
                                                if (unit.tryAdvance()) {
                                                    if (!unit.isAtLastFrame() && (unit.animFrame2 < 0 || unit.animFrame2 > 1)
                                                            || GameCanvas.random(100) <= unit.stats[3]) {
                                                        if (unit.animFrame2 >= 0 && unit.animFrame2 <= 1) {
                                                            // crowd counts the other active, unfrozen state-3
                                                            // actors within 20 pixels vertically that are
                                                            // horizontally closer to this actor than player2 is,
                                                            // and also closer to player2 than this actor is.
                                                            int crowd = 0;
                                                            int gap = Math.abs(unit.posX - player2.posX);
                                                            for (int index = 0; index < GameCanvas.actors.length; index++) {
                                                                Actor other;
                                                                if ((other = GameCanvas.actors[index]) != null && other != unit
                                                                        && other.state == 3 && (other.flags & 0x40000) == 0
                                                                        && Math.abs(unit.posY - other.posY) < 5120
                                                                        && gap > Math.abs(unit.posX - other.posX)
                                                                        && gap > Math.abs(other.posX - player2.posX)) {
                                                                    crowd++;
                                                                }
                                                            }
                                                            // Two or more such actors can trigger a dodge, under
                                                            // the same stats[12], roll and cooldown2 rules as
                                                            // above; otherwise the actor fires with action 8 and
                                                            // sequence 12.
                                                            if (unit.stats[12] != 0 && crowd >= 2 && GameCanvas.random(100) < 35
                                                                    && unit.cooldown2 <= 0) {
                                                                unit.setAction(11);
                                                                unit.setSequence(36 + unit.direction);
                                                            } else {
                                                                unit.setSequence(12 + unit.direction);
                                                                unit.setAction(8);
                                                            }
                                                        }
                                                    } else {
                                                        unit.setSequence(0 + unit.direction);
                                                        unit.stats[14] = unit.stats[8];
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Actors with stats[11] 1 are forced back to action 5 with
                                    // sequence 0 unless animFrame2 is 12 + direction.
                                    if (self.stats[11] == 1 && self.animFrame2 != 12 + self.direction) {
                                        self.setAction(5);
                                        self.setSequence(0 + self.direction);
                                    }
                                    break actionDone;
                                case 6:
                                    // Melee damage is applied on every tick on which the end-point
                                    // rectangle overlaps player2's start-point rectangle, not only
                                    // once per swing.
                                    if (self.bodyRadius != self.height && rectsOverlap(self.getEndPoints(), player2.getStartPoints())) {
                                        applyDamage(self.stats[6]);
                                        // In phase 4, a hit from a stats[1] 3 actor, or from a
                                        // stats[1] 4 actor on sequence 63 + direction at height 9,
                                        // also sets player2's direction by its side (1 when
                                        // player2 is left of this actor) and calls setAction2(38)
                                        // on it.
                                        if ((self.stats[1] == 3 || self.stats[1] == 4 && self.animFrame2 == 63 + self.direction && self.height == 9)
                                                && phase == 4) {
                                            if (player2.posX < self.posX) {
                                                player2.direction = 1;
                                            } else {
                                                player2.direction = 0;
                                            }
                                            player2.setAction2(38);
                                        }
                                    }
                                    // When the swing ends, stats[1] 3 actors go into action 24
                                    // with sequence 65; all others idle and wait stats[8] ticks.
                                    if (finished) {
                                        if (self.stats[1] == 3) {
                                            self.setSequence(65 + self.direction);
                                            self.setAction(24);
                                        } else {
                                            self.setSequence(0 + self.direction);
                                            self.setAction(5);
                                            self.stats[14] = self.stats[8];
                                        }
                                    }
                                    break actionDone;
                                case 8:
                                    if (self.bodyRadius != self.height) {
                                        int[] hit = self.getEndPoints();
                                        // Only stats[1] 1 and 2 actors spawn a shot, and only
                                        // while the end-point rectangle is valid.
                                        if ((self.stats[1] == 1 || self.stats[1] == 2) && isValidRect(hit)) {
                                            Actor shot;
                                            // The shot is built with first argument 9 and with
                                            // stats of kind stats[4], stats[7], direction, the
                                            // distance from the rectangle's top to the actor's y,
                                            // 0, and player2's position at firing time. Its x is
                                            // hit[0] for direction 1 and hit[2] otherwise. It is
                                            // added both to actorLayer and through addActor.
                                            GameCanvas.addToArray(shot = new Actor((byte) 9,
                                                    new int[]{self.stats[4], self.stats[7], self.direction, (self.posY >> 8) - hit[1], 0,
                                                    player2.posX, player2.posY}, actionTable[self.stats[4]][0], self.direction == 1 ? hit[0] : hit[2],
                                                    self.posY >> 8, ++nextId), GameCanvas.actorLayer);
                                            shot.owner = self;
                                            GameCanvas.addActor(shot);
                                            shot.updateVisibility();
                                        }
                                    }
                                    // When the shot animation ends, stats[1] 1 moves to action 14
                                    // with sequence 32, and stats[1] 2 idles with a stats[8] wait.
                                    if (finished) {
                                        if (self.stats[1] == 1) {
                                            self.setSequence(32 + self.direction);
                                            self.setAction(14);
                                        } else if (self.stats[1] == 2) {
                                            self.setSequence(0 + self.direction);
                                            self.setAction(5);
                                            self.stats[14] = self.stats[8];
                                        }
                                    }
                                    break actionDone;
                                case 9:
                                    {
                                        int[] area = self.getStartPoints();
                                        for (int index = 0; index < GameCanvas.actors.length; index++) {
                                            Actor other;
                                            if ((other = GameCanvas.actors[index]) != null && other != self && other.state == 3
                                                    && (other.flags & 0x40000) == 0 && self.stats[0] != 9 && self.stats[0] != 3
                                                    && self.stats[0] != 4 && Math.abs(self.posY - other.posY) < 5120
                                                    && rectsOverlap(area, other.getStartPoints())) {
                                                other.setAction(9);
                                                other.setSequence(18 + self.direction);
                                            }
                                        }
                                        // When the animation ends, action 9 hands over to action
                                        // 10 with sequence 20.
                                        if (finished) {
                                            self.setAction(10);
                                            self.setSequence(20 + self.direction);
                                        }
                                        break actionDone;
                                    }
                                case 11:
                                    if (finished) {
                                        // stats[12] 2 makes the dodge a pause: the actor turns
                                        // toward player2, idles and starts the 3000 cooldown at
                                        // once. Other values teleport the actor.
                                        if (self.stats[12] == 2) {
                                            if (self.posX > player2.posX) {
                                                self.setFacing2(2);
                                            } else {
                                                self.setFacing2(3);
                                            }
                                            self.setAction(5);
                                            self.setSequence(0 + self.direction);
                                            self.cooldown2 = 3000;
                                        } else {
                                            // Example: posX 30000, player2.posX 20000 and
                                            // stats[10] 10240 put the base point at 30240, so
                                            // destX is 32800 or 27680, and destY is posY plus or
                                            // minus 2560.
                                            int offsetX = GameCanvas.random(2) == 0 ? 2560 : -2560;
                                            int offsetY = GameCanvas.random(2) == 0 ? 2560 : -2560;
                                            int destX = offsetX + (self.posX > player2.posX ? player2.posX - self.stats[10] : player2.posX + self.stats[10]);
                                            int destY = offsetY + self.posY;
                                            // If the destination falls outside the window or
                                            // canMoveTo rejects it, two alternatives are tried in
                                            // order, each scaling the offsets by entries of
                                            // dxTable and dyTable. The first accepted one is used;
                                            // if neither is accepted, the actor stays put but
                                            // still enters action 12.
                                            if (destX + player.posX <= 0 || destX + player.posX >= 61440 || !self.canMoveTo(destX, destY, true)) {
                                                for (int attempt = 0; attempt < 2; attempt++) {
                                                    int tryX = self.posX + dxTable[attempt + 2] * offsetX;
                                                    int tryY = self.posY + dyTable[attempt] * offsetY;
                                                    if (tryX + player.posX > 0 && tryX + player.posX < 61440 && self.canMoveTo(tryX, tryY, true)) {
                                                        self.posX = tryX;
                                                        self.posY = tryY;
                                                        break;
                                                    }
                                                }
                                            } else {
                                                self.posX = destX;
                                                self.posY = destY;
                                            }
                                            if (self.posX > player2.posX) {
                                                self.setFacing2(2);
                                            } else {
                                                self.setFacing2(3);
                                            }
                                            self.setAction(12);
                                            self.setSequence(38 + self.direction);
                                        }
                                    }
                                    break actionDone;
                                case 12:
                                    // The 3000 cooldown starts when the reappear animation ends,
                                    // and idleOnEnd then returns the actor to action 5.
                                    if (finished) {
                                        self.cooldown2 = 3000;
                                    }
                                    break idleOnEnd;
                                case 13:
                                case 17:
                                    // Actions 13 and 17 both end in action 16 with sequence 28.
                                    if (finished) {
                                        self.setSequence(28 + self.direction);
                                        self.setAction(16);
                                    }
                                    break actionDone;
                                case 18:
                                    {
                                        Actor unit = self;
                                        // Action 18 uses the same stats[14] wait counter as action
                                        // 5.
                                        if (self.stats[14] > 0) {
                                            unit.stats[14]--;
                                            if (unit.stats[14] > 0) {
                                                break actionDone;
                                            }
                                        }
                                        // The random slack varies the stop distance each tick.
                                        // With stats[9] 5120, random(5120) is added to it, so the
                                        // actor stops retreating once it is farther than 5120 plus
                                        // that slack.
                                        int slack = GameCanvas.random(unit.stats[9]);
                                        if (Math.abs(unit.posX - player2.posX) > unit.stats[9] + slack) {
                                            unit.setAction(5);
                                            unit.setSequence(0 + unit.direction);
                                            unit.stats[14] = unit.stats[8];
                                            break actionDone;
                                        }
                                        // Step away from the player
                                        int retreatDir = 2;
                                        if (unit.posX > player2.posX) {
                                            retreatDir = 3;
                                        }
                                        unit.setFacing2(retreatDir);
                                        unit.updateAnimation2();
                                        unit.tryAdvance();
                                        break actionDone;
                                    }
                                case 19:
                                    // Clearing target keeps the region leash from firing while the
                                    // actor plays actions 19 and 20.
                                    self.target = null;
                                    if (finished) {
                                        self.setAction(20);
                                    }
                                    break actionDone;
                                case 20:
                                    // Unlike action 4, this finish raises bgY without the
                                    // comboTimer check and always retires the actor to state 0.
                                    if (finished) {
                                        if ((bgY += 10) >= 33 * bars) {
                                            bgY = 33 * bars;
                                        }
                                        self.state = 0;
                                    }
                                    break actionDone;
                                case 21:
                                    // stats[20] drains by 10 per tick; for example 25 becomes 15,
                                    // then 5, then -5, which is clamped to 0 and ends the drain on
                                    // the third tick.
                                    self.target = null;
                                    if (self.stats[20] > 0) {
                                        self.stats[20] -= 10;
                                    }
                                    if (self.stats[20] <= 0) {
                                        self.stats[20] = 0;
                                        break;
                                    }
                                    break actionDone;
                                case 23:
                                    // Each tick with a valid end-point rectangle shakes and
                                    // flashes the screen and calls applyDamage with stats[7]; in
                                    // phase 4 it also calls setAction2(35) on player2.
                                    if (isValidRect(self.getEndPoints())) {
                                        GameCanvas.shake(20);
                                        GameCanvas.flash(20);
                                        applyDamage(self.stats[7]);
                                        if (phase == 4) {
                                            player2.setAction2(35);
                                        }
                                        if (self.bodyRadius != self.height) {
                                            GameCanvas.playEffect(12);
                                        }
                                    }
                                    if (finished) {
                                        self.setSequence(65 + self.direction);
                                        self.setAction(24);
                                    }
                                    break actionDone;
                                case 24:
                                    if (finished) {
                                        self.setSequence(0 + self.direction);
                                        self.setAction(5);
                                        self.stats[14] = self.stats[8];
                                    }
                                    break actionDone;
                                case 25:
                                    {
                                        // Slope to the player, scaled by 256
                                        int slope = Integer.MAX_VALUE;
                                        if (self.posX != player2.posX) {
                                            slope = (Math.abs(self.posY - player2.posY) << 8) / Math.abs(self.posX - player2.posX);
                                        }
                                        // The actor fires only within stats[10] horizontally and
                                        // with slope below 443, that is, |dy| under about 1.73
                                        // times |dx|.
                                        if (Math.abs(self.posX - player2.posX) < self.stats[10] && slope < 443) {
                                            if (self.posX < player2.posX) {
                                                self.setFacing2(3);
                                            } else {
                                                self.setFacing2(2);
                                            }
                                            self.setAction(26);
                                            // The weapon is the actorSlots entry at stats[13]; its
                                            // stats[1] selects the sound, the flashTable row, and
                                            // later the shot kind.
                                            GameCanvas.playSound(bonusIds[GameCanvas.actorSlots[self.stats[13]].stats[1]], 2);
                                            if (flashTable[GameCanvas.actorSlots[self.stats[13]].stats[1]][2] != -1) {
                                                // Below 93 (|dy| under about 0.36 times |dx|) the
                                                // column-1 sequence is used; otherwise column 3 when
                                                // player2.posY is greater, and column 2 when not.
                                                if (slope < 93) {
                                                    self.setSequence(flashTable[GameCanvas.actorSlots[self.stats[13]].stats[1]][1] + self.direction);
                                                } else if (player2.posY > self.posY) {
                                                    self.setSequence(flashTable[GameCanvas.actorSlots[self.stats[13]].stats[1]][3] + self.direction);
                                                } else {
                                                    self.setSequence(flashTable[GameCanvas.actorSlots[self.stats[13]].stats[1]][2] + self.direction);
                                                }
                                            } else {
                                                self.setSequence(flashTable[GameCanvas.actorSlots[self.stats[13]].stats[1]][1] + self.direction);
                                            }
                                        }
                                        break actionDone;
                                    }
                                case 26:
                                    {
                                        int[] hit;
                                        // The shot takes its kind from tintTable, its second stat
                                        // from weapon.stats[2] and a fixed 7 in stats[4]; its x is
                                        // chosen by direction as in action 8.
                                        if (self.bodyRadius != self.height && isValidRect(hit = self.getEndPoints())) {
                                            Actor weapon = GameCanvas.actorSlots[self.stats[13]];
                                            Actor shot;
                                            GameCanvas.addToArray(shot = new Actor((byte) 9,
                                                    new int[]{tintTable[weapon.stats[1]], weapon.stats[2], self.direction, 0, 7, player2.posX,
                                                    player2.posY}, actionTable[tintTable[weapon.stats[1]]][0], self.direction == 1 ? hit[0] : hit[2],
                                                    self.posY >> 8, ++nextId), GameCanvas.actorLayer);
                                            shot.owner = self;
                                            GameCanvas.addActor(shot);
                                        }
                                        // When the shot animation ends, the actor returns to
                                        // aiming with the weapon's column-0 sequence, so actions
                                        // 25 and 26 alternate.
                                        if (finished) {
                                            self.setAction(25);
                                            self.setSequence(flashTable[GameCanvas.actorSlots[self.stats[13]].stats[1]][0] + self.direction);
                                        }
                                        break actionDone;
                                    }
                                case 27:
                                    if (finished) {
                                        self.setAction(25);
                                        self.setSequence(flashTable[GameCanvas.actorSlots[self.stats[13]].stats[1]][0] + self.direction);
                                    }
                                    break actionDone;
                                default:
                                    break actionDone;
                            }
                            // This point is reached by a plain break from action 3 or 21. Action
                            // 21 skips the finished test, so it moves to action 4 as soon as
                            // stats[20] is drained.
                            if (!finished && self.stats[0] != 21) {
                                break actionDone;
                            }
                            self.setSequence(24 + self.direction);
                            self.setAction(4);
                            break actionDone;
                        }
                        // This is reached through break idleOnEnd from actions 2, 10, 12 and 15.
                        if (finished) {
                            self.setAction(5);
                            self.setSequence(0 + self.direction);
                        }
                    }
                    int[] mid;
                    // Each state-3 tick with a valid getMidPoints rectangle spawns an actor with
                    // first argument 13 and sprite 22. It is placed at the rectangle's left x, one
                    // pixel below the actor, and carries the rectangle width and its offset above
                    // the actor.
                    if (isValidRect(mid = self.getMidPoints())) {
                        Actor dust = new Actor((byte) 13, new int[]{mid[2] - mid[0], (self.posY >> 8) - mid[1], 0}, 22, mid[0],
                                (self.posY >> 8) + 1, ++nextId);
                        GameCanvas.addActor(dust);
                    }
                    return;
                }
            case 4:
                {
                    Actor self = this;
                    boolean finished = isAtLastFrame();
                    self.advanceFrame();
                    switch (self.stats[0]) {
                        case 0:
                            // stats[1] picks the sequence pair: 0 shows 3 and then 1, and 1 shows
                            // 2 and then 0. After the last frame the actor switches to action 1
                            // and the tick ends.
                            switch (self.stats[1]) {
                                case 0:
                                    self.setSequence(3);
                                    break;
                                case 1:
                                    self.setSequence(2);
                                    break;
                                default:
                                    break;
                            }
                            if (finished) {
                                switch (self.stats[1]) {
                                    case 0:
                                        self.setSequence(1);
                                        break;
                                    case 1:
                                        self.setSequence(0);
                                        break;
                                    default:
                                        break;
                                }
                                self.setAction(1);
                                break dispatch;
                            }
                            break;
                        case 1:
                            // Collection needs player2 within 33 pixels (8448) horizontally and
                            // within 22 pixels (5632) vertically. Each y is first lowered by its
                            // own offset: stats[2] for this actor and ammo for player2, both
                            // shifted to fixed point.
                            if (Math.abs(self.posX - player2.posX) < 8448
                                    && Math.abs(self.posY - (self.stats[2] << 8) - (player2.posY - (ammo << 8))) < 5632) {
                                switch (self.stats[1]) {
                                    case 0:
                                        // Pickup kind 0 raises bgX by 40 up to maxSpeed, sets
                                        // cooldownTicks to 20 and retires the actor; kind 1
                                        // switches to action 2 with facing 7. Both play effect 17.
                                        if ((bgX += 40) > maxSpeed) {
                                            bgX = maxSpeed;
                                        }
                                        cooldownTicks = 20;
                                        self.state = 0;
                                        break;
                                    case 1:
                                        self.setAction(2);
                                        self.facing = 7;
                                        break;
                                    default:
                                        break;
                                }
                                GameCanvas.playEffect(17);
                                break dispatch;
                            }
                            break;
                        case 2:
                            // Drifts toward a fixed point; reaching it sets level flag 2
                            if (Math.abs(self.posX + player.posX - 55040) < 1280 && Math.abs(self.posY + player.posY - 5120) < 1280) {
                                GameCanvas.killCount++;
                                GameCanvas.levelFlags |= 2;
                                self.state = 0;
                            }
                            // Each tick closes one fifth of the remaining gap using integer
                            // division; for example a gap of 10000 becomes 8000, then 6400. The
                            // arrival check runs before the step, so arrival is noticed on the
                            // tick after the move that reaches the target.
                            self.posX += (55040 - self.posX - player.posX) / 5;
                            self.posY += (5120 - self.posY - player.posY) / 5;
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 5:
                advanceFrame();
                return;
            case 6:
                {
                    Actor self = this;
                    switch (stats[0]) {
                        case 1:
                            // stats[16] delays the first spawn and stats[24] spaces later ones;
                            // each waiting tick decrements one of them and ends there.
                            if (self.stats[16] > 0) {
                                self.stats[16]--;
                                break dispatch;
                            }
                            if (self.stats[24] > 0) {
                                self.stats[24]--;
                                break dispatch;
                            }
                            // stats[19] caps the number of active, unfrozen state-3 actors. At or
                            // above the cap the spawner keeps waiting and checks again next tick;
                            // -1 disables the cap.
                            if (self.stats[19] != -1) {
                                int alive = 0;
                                for (int index = 0; index < GameCanvas.actors.length; index++) {
                                    if (GameCanvas.actors[index] != null && GameCanvas.actors[index].state == 3 && (GameCanvas.actors[index].flags & 0x40000) == 0
                                            && (GameCanvas.actors[index].flags & 0x80000) == 0) {
                                        alive++;
                                    }
                                }
                                if (alive >= self.stats[19]) {
                                    break;
                                }
                            }
                            // The start position is saved in stats[25] and stats[26] so the spawn
                            // step can put the spawner back after its animation.
                            self.stats[25] = self.posX;
                            self.stats[26] = self.posY;
                            self.setAction(2);
                            // With a spawn sequence set in stats[21], the spawner switches to it
                            // and resets its shape values and attackPower.
                            if (self.stats[21] != -1) {
                                self.setSequence(self.stats[21]);
                                self.bodyRadius = -1;
                                self.height = 0;
                                self.attackPower = 0;
                                self.originX = 0;
                                self.originY = 0;
                            }
                            // stats[17] is reloaded into stats[24] here, so it sets the wait
                            // before the next spawn.
                            self.stats[24] = self.stats[17];
                            break dispatch;
                        case 2:
                            {
                                self.advanceFrame();
                                // With a spawn sequence, the spawn waits for its last frame;
                                // without one, it happens on the first tick of action 2.
                                if (self.stats[21] != -1 && !self.isAtLastFrame()) {
                                    break;
                                }
                                int spawnX = self.posX >> 8;
                                int spawnY = self.posY >> 8;
                                // The child's stats are the spawner's stats[1] through stats[16],
                                // moved down one index, so spawner stats[9] becomes child
                                // stats[8]. The last copied slot is then overwritten with -1.
                                int[] spawnStats = new int[16];
                                System.arraycopy(self.stats, 1, spawnStats, 0, spawnStats.length);
                                spawnStats[spawnStats.length - 1] = -1;
                                Actor spawned;
                                (spawned = new Actor((byte) 3, spawnStats, self.spriteIndex, spawnX, spawnY, ++nextId)).stats[20] = self.stats[23];
                                spawned.target = self.target;
                                GameCanvas.addToArray(spawned, GameCanvas.actors);
                                spawned.setAction(5);
                                GameCanvas.addActor(spawned);
                                spawned.updateVisibility();
                                // stats[18] counts the spawns left. The spawner returns to its
                                // saved position and to waiting in action 1.
                                self.stats[18]--;
                                self.posX = self.stats[25];
                                self.posY = self.stats[26];
                                self.setAction(1);
                                if (self.stats[18] <= 0) {
                                    // After the last spawn, a linked minion slot id in stats[20]
                                    // is located with indexOf and set to action 1, and the spawner
                                    // retires to state 0.
                                    if (self.stats[20] != -1) {
                                        GameCanvas.minionSlots[GameCanvas.indexOf(self.stats[20], GameCanvas.minionSlots)].setAction(1);
                                    }
                                    self.state = 0;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 8:
                return;
            // These states hand the whole tick to a dedicated method.
            case 9:
                updateState();
                return;
            case 10:
                updateState2();
                return;
            case 12:
                updateState3();
                return;
            case 13:
                {
                    Actor self = this;
                    boolean finished = isAtLastFrame();
                    self.advanceFrame();
                    switch (self.stats[0]) {
                        case 0:
                            {
                                int[] area;
                                // The blast hits on every tick its start-point rectangle is valid,
                                // not just once.
                                if (isValidRect(area = self.getStartPoints())) {
                                    GameCanvas.shake(4);
                                    GameCanvas.flash(4);
                                    for (int index = 0; index < GameCanvas.actors.length; index++) {
                                        Actor other;
                                        if ((other = GameCanvas.actors[index]) != null && other.state == 3 && (other.flags & 0x40000) == 0
                                                && rectsOverlap(area, other.getStartPoints())) {
                                            // Every active, unfrozen state-3 actor that overlaps
                                            // the blast gets applyHit with stats[3], with no
                                            // vertical-distance test.
                                            other.applyHit(self.stats[3], 18, 3);
                                        }
                                    }
                                    self.strikeTargets(area, false);
                                    self.strikeGroup(area, false, self.stats[3], null, -1);
                                    Actor focus;
                                    // The focus actor in state 21 is hit only within 20 pixels
                                    // vertically. The point passed is the blast's x and its y
                                    // raised by stats[2].
                                    if ((focus = GameCanvas.focusActor) != null && focus.state == 21) {
                                        int[] focusArea = focus.getStartPoints();
                                        if (Math.abs(focus.posY - self.posY) < 5120 && rectsOverlap(focusArea, area)) {
                                            focus.fireBullets(self.stats[3], self.posX >> 8, (self.posY >> 8) - self.stats[2]);
                                        }
                                    }
                                    Actor bossTarget;
                                    int[] bossArea;
                                    if ((bossTarget = GameCanvas.focusBoss) != null && bossTarget.state == 24 && rectsOverlap(bossArea = bossTarget.getStartPoints(), area)) {
                                        bossTarget.fireSpread(self.stats[3], self.posX >> 8, (self.posY >> 8) - self.stats[2]);
                                    }
                                }
                                if (finished) {
                                    self.state = 0;
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    return;
                }
            case 14:
                stepMotion();
                return;
            case 15:
                updateMovement();
                return;
            case 16:
                updateScripted();
                return;
            // stats[3] counts down by one per tick; once it reaches zero, the break leaves the
            // switch and nothing more happens.
            case 17:
                advanceFrame();
                if (stats[3] > 0) {
                    stats[3]--;
                    return;
                }
                break;
            case 18:
                updateChase();
                return;
            case 19:
                {
                    Actor self = this;
                    advanceFrame();
                    return;
                }
            case 20:
                {
                    Actor self = this;
                    advanceFrame();
                    switch (self.stats[0]) {
                        case 0:
                            // On contact with player2, a dust actor is spawned, applyDamage
                            // receives 25, and this actor retires to state 0.
                            if (rectsOverlap(player2.getPositions(), self.getPositions())) {
                                Actor dust = new Actor((byte) 13, new int[]{0, 0, 0}, 22, self.posX >> 8, (self.posY >> 8) + 1,
                                        ++nextId);
                                GameCanvas.addActor(dust);
                                applyDamage(25);
                                self.state = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 21:
                updateBoss();
                return;
            case 22:
                releaseTarget();
                return;
            case 23:
                updatePatrol();
                return;
            case 24:
                updateBossFight();
                return;
            case 25:
                updateShooter();
                return;
            case 26:
                updateMover();
                return;
            case 27:
                updateBoss2();
                return;
            case 28:
                updateTrigger();
                return;
            case 29:
                updateTimedDrop();
                return;
            case 30:
                {
                    Actor self = this;
                    boolean finished = isAtLastFrame();
                    self.advanceFrame();
                    switch (self.stats[0]) {
                        case 1:
                            // When the animation ends, the actor switches to action 0 and shows
                            // the sequence stored in stats[1].
                            if (finished) {
                                self.setAction(0);
                                self.setSequence(self.stats[1]);
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }
            case 31:
                updateSpawner();
                break;
            case 100:
            case 101:
            case 102:
            case 103:
            case 104:
            case 105:
            case 106:
            case 107:
            case 108:
            case 109:
                {
                    Actor self = this;
                    // Trigger states do nothing unless flag 0x1000 is set; the tracked point
                    // defaults to player2's position.
                    if ((flags & 0x1000) != 0) {
                        int targetX = player2.posX;
                        int targetY = player2.posY;
                        if (self.state == 100) {
                            // State 100 follows the actorSlots entry whose coins equals stats[2].
                            // The cached index in stats[4] is looked up again with findSlot
                            // whenever it is -1, points at an empty slot, or no longer matches; a
                            // failed lookup skips the tick.
                            if (self.stats[4] == -1 || GameCanvas.actorSlots[self.stats[4]] == null || GameCanvas.actorSlots[self.stats[4]].coins != self.stats[2]) {
                                self.stats[4] = GameCanvas.findSlot(self.stats[2]);
                            }
                            if (self.stats[4] == -1) {
                                break;
                            }
                            Actor tracked;
                            targetX = (tracked = GameCanvas.actorSlots[self.stats[4]]).posX;
                            targetY = tracked.posY;
                        }
                        // Outside the trigger bounds: clear the flag
                        if (targetX < self.bounds[0]) {
                            self.flags &= ~0x4000;
                            break;
                        }
                        if (targetX > self.bounds[2]) {
                            self.flags &= ~0x4000;
                            break;
                        }
                        if (targetY < self.bounds[1]) {
                            self.flags &= ~0x4000;
                            break;
                        }
                        if (targetY > self.bounds[3]) {
                            self.flags &= ~0x4000;
                            break;
                        }
                        // dispatchAction runs on every tick the point is inside the bounds, not
                        // only when it first enters.
                        self.dispatchAction();
                    }
                    return;
                }
            default:
                break;
        }
    }
}

/*
 * Simulates and draws one race car, whose mode selects the player (0), an AI rival (1) or a
 * traffic car (2). Track position is lap, segment and a subPosition of 0 to 1023 within the
 * segment, plus a sideways positionX. Each tick, update reads input or AI decisions and sets a
 * target speed, then moves the car through updateBoost and move; rivals and traffic then call
 * resolveCollision, which applies bit-flag effects through applyItemEffect. draw reads the screen
 * fields that isInView writes. Static fields are shared by every instance: steerFrame, written on
 * the player path, also selects every car's hitbox extents.
 */
package app.core;

final class Car {
    /**
     * Segment at which the current dodge was planned, or -1; while this car is still short of it,
     * updateAi re-checks that segment's roadside object instead of choosing afresh.
     */
    private int lastTargetSegment = 0;
    /**
     * Car this one last chose to react to; updateAi keeps it while this car stays behind it and
     * drops it once it has passed.
     */
    private Car targetCar = null;
    /**
     * Dodge decision from updateAi: -1 none, 0 and 1 shift positionX by step in opposite
     * directions, 2 (another car within 100 units) and 3 (still trailing targetCar) shift nothing;
     * any value other than -1 makes a racing rival hold its current speed.
     */
    private int aiAction = -1;
    /**
     * Set to bumpLockTime when the player scrapes an edge; while positive, move adds no curve yaw
     * push, and pressing a steering key clears it.
     */
    private int bumpTimer;
    /**
     * While positive, the player's steering keys count as released and the sideways step in
     * updateBoost is skipped; set by some rival side bumps and by landings.
     */
    private int spinTimer;
    /**
     * Time accumulated after the finish, used to pace the scripted steering pose changes.
     */
    static int tickCounter;
    /**
     * Steering pose from -4 to 4, shared by all cars: it indexes hitboxOffsets[5 + steerFrame] and
     * [5 - steerFrame] for every car's side extents and bodyTable sequence 4 + steerFrame for the
     * player sprite, so hitboxOffsets needs entries 1 to 9 and 11.
     */
    static int steerFrame;
    /**
     * steerFrame from the previous player update; limits pose changes to one step per update and
     * lets draw detect a direct flip between 1 and -1.
     */
    private static int lastSteer;
    /**
     * Small random vertical jitter for the player sprite, rerolled by updateSmoke and reset by
     * setPositionFull.
     */
    private static int bobOffset;
    /**
     * Countdown to the next bobOffset reroll; updateSmoke adds the interval to it instead of
     * setting it, so any overshoot carries into the next wait.
     */
    private static int smokeTimer;
    /**
     * Set to recoveryTime on braking, on steering during a drift and on pulling away from
     * standstill; skid puffs are emitted while it is within recoveryGrace of that start.
     */
    static int recoveryTimer;
    /**
     * While positive, draw plays flashSequences[0] over the player with progress flashDuration -
     * flashTimer.
     */
    static int flashTimer;
    /**
     * Overlay event shown beside the player: -1 none, otherwise a spriteTable sequence (0 or 1
     * from applyItemEffect) whose frame follows eventElapsed out of eventDuration.
     */
    private static int pendingEvent;
    private static int eventElapsed;
    private static int eventDuration;
    private static boolean eventLoop;
    /**
     * Time since the current event began, advanced only while one is pending; setEvent only
     * replaces an event older than 8.
     */
    private static int eventTimer;
    /**
     * Grid order among GameCanvas.cars: carAtIndex, previousIndex and nextIndex work on it, and
     * rival pacing derives rankFactor from it, giving index 0 the largest factor.
     */
    int index;
    int paletteIndex;
    /**
     * Registration slot passed to GameCanvas.registerCar by reset.
     */
    int slot;
    String name;
    /**
     * Rival sprite frame ids set by reset: frameLeft for the rear view, frameRight for the side
     * view and crash flight, frameBase for the crash landing.
     */
    private int frameLeft;
    private int frameRight;
    private int frameBase;
    /**
     * Percentages from GameCanvas.carStats: engineBase scales a rival's gear speed into its base
     * target, engineScale scales its drag in updateBoost.
     */
    private int engineBase;
    private int engineScale;
    static SequenceTable bodyTable;
    static SequenceTable wheelTable;
    static SequenceTable spriteTable;
    /**
     * Three-slot ring buffer of skid puffs in screen coordinates: skidLife counts down from
     * skidMax, skidNext is the slot overwritten next, and skidCooldown spaces emissions by
     * skidInterval.
     */
    private static int[] skidLife = new int[3];
    private static int[] skidMax = new int[3];
    private static int[] skidX = new int[3];
    private static int[] skidY = new int[3];
    private static int skidCooldown = 0;
    private static int skidNext = 0;
    // effect flags applied to the other car and to this car on a side bump
    private static int[][] bumpItems = new int[][]{{4, 2}, {128, 2}, {2, 4}, {64, 4}};
    /**
     * Set when the player meets an edge or roadside object while drifting; the next racing update
     * ends the drift and clears it.
     */
    static boolean hitWall;
    /**
     * Rival pacing mode (1 to 4) read in update; it is switched to 4 when the rival is on a
     * different fork branch from the player, and mode 1 also changes gear ratios in updateBoost
     * and skips other rivals in updateAi's search.
     */
    int aiMode = -1;
    static final int lowSpeed = GameCanvas.toSpeed(150);
    static final int midSpeed = GameCanvas.toSpeed(170);
    static final int highSpeed = GameCanvas.toSpeed(175);
    static final int hardSpeed = GameCanvas.toSpeed(210);
    static final int extremeSpeed = GameCanvas.toSpeed(210);
    static final int topLimit = GameCanvas.toSpeed(250);
    /**
     * Lower bounds on the target speed of rivals in aiMode 2 (aiSpeedMin), 4 (aiSpeedCap) and 3
     * (aiSpeedFloor).
     */
    static int aiSpeedMin;
    static int aiSpeedCap;
    static int aiSpeedFloor;
    int order;
    /**
     * 0 player, 1 rival, 2 traffic; -1 from the no-argument constructor.
     */
    int mode;
    /**
     * Inactive rivals skip their race logic; inactive traffic waits for the spawn timer and
     * resolves no collisions.
     */
    boolean active;
    /**
     * Traffic behaviour: 0 keep to gridX, 1 flee to the road side away from the player after a
     * hit, 3 crashed and about to deactivate; setPositionFull sets -1 and reset sets 0.
     */
    private int state;
    /**
     * True for oncoming traffic; resolveCollision compares it between the two cars to tell head-on
     * contacts from same-direction ones.
     */
    private boolean side;
    /**
     * Collision extents: entries 5 ± steerFrame are the left and right half widths, entry 11 the
     * length used both ahead of and behind a car.
     */
    int[] hitboxOffsets;
    int topSpeed;
    int thrust;
    int power;
    /**
     * speedSteps[g] is the speed at which gear g shifts up (the last entry is the top gear's
     * limit), gearRatios[g] divides that gear's acceleration rate, and speedCap bounds boost.
     */
    int maxSpeed;
    int speedCap;
    int[] speedSteps;
    int[] gearRatios;
    /**
     * Set to 2000 on a gear change; while positive, updateBoost's acceleration rate is zero, so
     * speed changes only through coasting drag, surface loss or slipstream.
     */
    private int boostTimer;
    /**
     * Kept between 1 and speedSteps.length - 1 by the shift loops in update.
     */
    int gear;
    /**
     * Drive state: 1 braking, 2 driving, 3 boosting; 0 makes getTargetSpeed return 0, and draw
     * overlays an extra body frame in state 1.
     */
    private int frameState;
    int speed;
    int prevSpeed;
    private int targetSpeed;
    /**
     * Last per-update speed change from updateBoost.
     */
    private int speedChange;
    /**
     * Distance to travel this update in track units, derived from speed and dt in updateBoost, and
     * in update for traffic.
     */
    private int speedScaled;
    /**
     * Drift sub-state: ±1 while holding, 3 with the same sign while pressing one key, 2 with the
     * opposite sign for the other; its magnitude picks the slide speed in updateBoost and any
     * change resets turbo.
     */
    private int steerStep;
    /**
     * Heading updateBoost uses to split travel into sideways and forward parts; held within
     * ±yawLimit under normal steering.
     */
    int yawRate;
    /**
     * Heading shown on screen: its gap to GameCanvas.cameraYaw picks steerFrame, and it eases
     * toward yawRate or the camera when no key is held.
     */
    private int steerOffset;
    private int steerInput;
    /**
     * Sideways velocity; traffic adds it to positionX each update, and a crash sets it from
     * positionX.
     */
    int lateralVel;
    /**
     * Drift direction: -1 or 1 while drifting, 0 otherwise.
     */
    int drift;
    /**
     * True while a drift is still rotating steerOffset toward its curve limit.
     */
    private boolean driftPending;
    /**
     * True while a drift's steerOffset is unwinding toward the next segment's curve; it zeroes the
     * drift slide speed.
     */
    private boolean steerLocked;
    /**
     * How long a steering key has been held; a fresh press restarts it and a drift starts only
     * above 2000.
     */
    private int pressTimer;
    /**
     * Boost countdown started at boostTime; state 3 returns to 2 when it runs out.
     */
    private int pitTimer;
    int segment;
    int prevSegment;
    int positionX;
    private int prevPositionX;
    /**
     * Position within the segment, kept in 0..1023 by move.
     */
    int subPosition;
    private int prevSubPosition;
    /**
     * Sideways push of ±100 from a side bump on a non-player car, paid out 20 per update.
     */
    private int nudge;
    /**
     * Height above the road; 0 means on the ground.
     */
    int airTime;
    int lap;
    int prevLap;
    private int peakAir;
    /**
     * Screen anchor and scale written by isInView and read by draw: screenYTop is the body point
     * raised by airTime, screenYBottom the ground point used for the shadow.
     */
    private int screenX;
    private int screenYTop;
    private int screenYBottom;
    private int screenScale;
    int rank;
    /**
     * Smoothed drift slide step, blended toward a speed chosen by steerStep.
     */
    private int turbo;
    /**
     * Slope of the segment reached after the last move, compared with the slope before it to
     * detect launches.
     */
    private int prevSlope;
    /**
     * Lane x a traffic car steers back to in state 0.
     */
    private int gridX;
    /**
     * Vertical velocity while airborne, reduced by gravity each update.
     */
    private int airVelocity;
    /**
     * True for the update in which the car came back down onto the road.
     */
    private boolean landed;
    /**
     * Off-road state set at the end of updateBoost: 0 on the road, 1 partly past a bound, 2 wholly
     * past it; nonzero values make sectorParam(sector, segment, k) supply penalties and surface
     * data.
     */
    int blockState;
    /**
     * Side last found off-road: 1 left, 2 right.
     */
    private int sector;
    /**
     * Surface slowdown: boostState is the last surface seen, boostDuration the time left,
     * boostAmount the speed lost each update while it lasts.
     */
    private int boostState;
    private int boostDuration;
    private int boostAmount;
    /**
     * Set on a player hit when it is the first of a recovery or no event is showing.
     */
    boolean bounceFlag;
    /**
     * Set by any applied effect; it clears when airHeight runs out for the player and rivals,
     * while traffic turns it into state 1 or 3.
     */
    boolean hasHit;
    /**
     * True during the crash sequence started by flag 16; collision checks skip such cars unless
     * they are the player.
     */
    boolean jumping;
    /**
     * Facing taken from the sign of steerFrame at the crash; selects the player's crash sprites.
     */
    private boolean facingLeft;
    /**
     * Countdown of the current hit or crash: hitRecoverTime after a hit, crashTime after flag 16.
     */
    private int airHeight;

    /**
     * Reports lateral contact: true when both cars share an x, when the side extents overlap, or
     * when the cars swapped sides since their previous positions so a fast crossing is still
     * caught. Example: this at 100 with leftExtent 40 and other at 40 with otherRight 30 gives 100
     * - 40 = 60 < 70, an overlap.
     */
    private boolean overlapsSideways(Car other) {
        int leftExtent = this.hitboxOffsets[5 + steerFrame];
        int rightExtent = this.hitboxOffsets[5 - steerFrame];
        int otherLeft = other.hitboxOffsets[5 + steerFrame];
        int otherRight = other.hitboxOffsets[5 - steerFrame];
        if (this.positionX == other.positionX) {
            return true;
        } else if (this.positionX > other.positionX && (this.prevPositionX < other.prevPositionX || this.positionX - leftExtent < other.positionX + otherRight)) {
            return true;
        } else {
            return this.positionX < other.positionX && (this.prevPositionX > other.prevPositionX || this.positionX + rightExtent > other.positionX - otherLeft);
        }
    }

    /**
     * Tests this car against other along and across the track and, unless probe is set, separates
     * them and applies effects. delta is this car's signed distance ahead of other, wrapped by
     * trackDelta. Side bumps, where the cars were already level before the step, move this car
     * sideways next to other; front and rear contacts move it along the track to the contact
     * distance. Returns true on contact; probe mode only answers whether other is in the way and
     * changes nothing.
     */
    private boolean resolveCollision(Car other, boolean probe) {
        if (this.active && (!this.jumping || this.mode == 0)) {
            if (this != other && (other.active && !other.jumping || other.mode == 0)) {
                int zone = this.getTrackZone();
                int otherZone = other.getTrackZone();
                // A car on a fork branch ignores cars not on the same branch; a car on the main
                // track (zone 0) still tests cars on either branch.
                if (zone != 0 && zone != otherZone) {
                    return false;
                }
                // Cars whose heights differ by more than 100 pass over each other.
                if (MathUtil.abs(this.airTime - other.airTime) > 100) {
                    return false;
                }
                int leftExtent = this.hitboxOffsets[5 + steerFrame];
                int rightExtent = this.hitboxOffsets[5 - steerFrame];
                int rearExtent = this.hitboxOffsets[11];
                int otherLeft = other.hitboxOffsets[5 + steerFrame];
                int otherRight = other.hitboxOffsets[5 - steerFrame];
                int otherFront = other.hitboxOffsets[11];
                int otherX = other.positionX;
                int delta = trackDelta(this.segment, this.subPosition, other.segment, other.subPosition);
                int prevDelta = trackDelta(this.prevSegment, this.prevSubPosition, other.prevSegment, other.prevSubPosition);
                // A change of more than half the track between the old and new delta comes from
                // wrapping at the lap line rather than from motion, so the pair is skipped.
                if ((MathUtil.abs(delta - prevDelta) >> 10) > GameCanvas.segmentCount >> 1) {
                    return false;
                }
                // Probe window: a same-direction car must be 0 to 3072 ahead of this one (delta
                // -3072 to 0), an oncoming car must have delta 0 to 3072.
                if (probe && ((delta > 0 || delta < -3072) && this.side == other.side || (delta < 0 || delta > 3072) && this.side != other.side)) {
                    return false;
                }
                // Shifts the probed delta by 3072 so the three-segment look-ahead falls into the
                // contact tests below; e.g. same side, delta -1000 becomes 2072.
                if (probe && (delta < 0 && this.side == other.side || delta > 0 && this.side != other.side)) {
                    if (delta < 0) {
                        delta += 3072;
                    } else {
                        delta -= 3072;
                    }
                }
                int speedGap = MathUtil.abs(other.speed - this.speed);
                // Side bump from ahead: this car was already within other's length before the step
                // and still is.
                if (prevDelta >= 0 && prevDelta - otherFront < 0 && delta - otherFront < 0) {
                    if (this.overlapsSideways(other)) {
                        if (!probe) {
                            if (this.prevPositionX < other.prevPositionX) {
                                // Placed just left of other, touching it; when a rival hits the
                                // player, bumpItems row 2 or 3 applies.
                                this.positionX = otherX - otherLeft - rightExtent;
                                if (other.mode == 0 && this.mode == 1) {
                                    int item = 2;
                                    if (MathUtil.chance(3)) {
                                        item++;
                                        GameCanvas.player.spinTimer = GameConstants.spinTime;
                                    }
                                    other.applyItemEffect(bumpItems[item][0]);
                                    this.applyItemEffect(bumpItems[item][1]);
                                }
                            } else {
                                // Placed just right of other; row 0 or 1 applies.
                                this.positionX = otherX + otherRight + leftExtent;
                                if (other.mode == 0 && this.mode == 1) {
                                    int item = 0;
                                    if (MathUtil.chance(4)) {
                                        item++;
                                        GameCanvas.player.spinTimer = GameConstants.spinTime;
                                    }
                                    other.applyItemEffect(bumpItems[item][0]);
                                    this.applyItemEffect(bumpItems[item][1]);
                                }
                            }
                        }
                        return true;
                    }
                } else if (prevDelta >= 0 && delta - otherFront < 0 && this.overlapsSideways(other)) {
                    if (!probe) {
                        // Head-on with an oncoming car: this car is pushed forward out of the
                        // overlap and gains a quarter of the closing speed. A traffic car crashes
                        // both (flag 16) above toSpeed(100); otherwise both take flag 32, the
                        // heavy slowdown.
                        if (this.side == !other.side) {
                            int closingSpeed = other.speed + this.speed;
                            this.move(otherFront - delta);
                            this.speed += closingSpeed >> 2;
                            if (this.mode == 2) {
                                if (closingSpeed > GameCanvas.toSpeed(100)) {
                                    other.applyItemEffect(16);
                                    this.applyItemEffect(16);
                                } else {
                                    other.applyItemEffect(32);
                                    this.applyItemEffect(32);
                                }
                            } else {
                                other.applyItemEffect(32);
                                this.applyItemEffect(32);
                            }
                            return true;
                        }
                        // Same direction with this car ahead: it is moved to exactly otherFront
                        // ahead and gains half the speed gap; the car behind takes flag 1 (a
                        // quarter of its speed lost) and this car only flag 8. Example: otherFront
                        // 300, delta 120 moves this car 180 forward.
                        this.move(otherFront - delta);
                        this.speed += speedGap >> 1;
                        other.applyItemEffect(1);
                        this.applyItemEffect(8);
                    }
                    return true;
                }
                // Side bump from behind, mirroring the case above with this car's own length.
                if (prevDelta <= 0 && prevDelta > -rearExtent && delta > -rearExtent) {
                    if (this.overlapsSideways(other)) {
                        if (!probe) {
                            if (this.prevPositionX < other.prevPositionX) {
                                this.positionX = otherX - otherLeft - rightExtent;
                                if (other.mode == 0 && this.mode == 1) {
                                    int item = 2;
                                    if (MathUtil.chance(3)) {
                                        item++;
                                        GameCanvas.player.spinTimer = GameConstants.spinTime;
                                    }
                                    other.applyItemEffect(bumpItems[item][0]);
                                    this.applyItemEffect(bumpItems[item][1]);
                                }
                            } else {
                                this.positionX = otherX + otherRight + leftExtent;
                                if (other.mode == 0 && this.mode == 1) {
                                    int item = 0;
                                    if (MathUtil.chance(4)) {
                                        item++;
                                        GameCanvas.player.spinTimer = GameConstants.spinTime;
                                    }
                                    other.applyItemEffect(bumpItems[item][0]);
                                    this.applyItemEffect(bumpItems[item][1]);
                                }
                            }
                        }
                        return true;
                    }
                } else if (prevDelta <= 0 && delta > -rearExtent && this.overlapsSideways(other)) {
                    if (!probe) {
                        this.move(-delta - rearExtent);
                        other.applyItemEffect(8);
                        this.applyItemEffect(1);
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * Applies a collision effect given as bit flags. At most one of 32, 1, 2, 4, 8, 64 and 128
     * takes effect, checked in that order, and 16 (crash) is added on top; each restarts airHeight
     * as the recovery countdown. A car already crashing is left alone. For the player some flags
     * vibrate the device and show a side event, and effect 12 plays, or 13 if the car crashed.
     */
    private void applyItemEffect(int flags) {
        if (this.jumping) {
            return;
        }

        if (this.mode == 0) {
            this.bounceFlag = (!this.hasHit || pendingEvent == -1) && !this.jumping;
        }

        this.hasHit = true;
        this.jumping = false;
        if ((flags & 32) != 0) {
            if (this.mode == 0) {
                GameCanvas.vibrate(1000, 1, 0, 4);
            }

            if (this.speed > GameCanvas.toSpeed(10)) {
                // Flag 32: above toSpeed(10) speed drops to a quarter.
                this.speed >>= 2;
            }

            this.airHeight = GameConstants.hitRecoverTime;
        } else if ((flags & 1) != 0) {
            if (this.mode == 0) {
                GameCanvas.vibrate(400, 1, 0, 2);
            }

            if (this.speed > GameCanvas.toSpeed(10)) {
                // Flag 1: above toSpeed(10) a quarter of the speed is lost.
                this.speed -= this.speed >> 2;
            }

            this.airHeight = GameConstants.hitRecoverTime;
        } else if ((flags & 2) != 0) {
            if (this.mode == 0) {
                // Flag 2 turns the player's heading by bumpYaw, shows event 0 and ends any drift;
                // other cars get a sideways nudge of +100 instead.
                setEvent(0, GameConstants.hitRecoverTime >> 1, false, 8);
                GameCanvas.vibrate(400, 1, 0, 2);
                this.yawRate = GameCanvas.bumpYaw;
                this.steerOffset = GameCanvas.bumpYaw;
                if (this.drift != 0) {
                    this.drift = 0;
                    this.driftPending = false;
                }
            } else {
                this.nudge = 100;
            }

            this.airHeight = GameConstants.hitRecoverTime;
        } else if ((flags & 4) != 0) {
            if (this.mode == 0) {
                // Flag 4 mirrors flag 2 with event 1, negative bumpYaw and a nudge of -100.
                setEvent(1, GameConstants.hitRecoverTime >> 1, false, 8);
                GameCanvas.vibrate(400, 1, 0, 2);
                this.yawRate = -GameCanvas.bumpYaw;
                this.steerOffset = -GameCanvas.bumpYaw;
                if (this.drift != 0) {
                    this.drift = 0;
                    this.driftPending = false;
                }
            } else {
                this.nudge = -100;
            }

            this.airHeight = GameConstants.hitRecoverTime;
        } else if ((flags & 8) != 0) {
            // Flag 8 only restarts the recovery countdown.
            this.airHeight = GameConstants.hitRecoverTime;
        } else if ((flags & 64) != 0) {
            if (this.mode == 0) {
                // Flag 64, used for left edge and object scrapes and rival bumps: the player's
                // heading and event change as for flag 2, and every car loses 1/32 of its speed
                // above toSpeed(50); other cars get no nudge.
                setEvent(0, GameConstants.hitRecoverTime >> 1, false, 8);
                GameCanvas.vibrate(400, 1, 0, 2);
                this.yawRate = GameCanvas.bumpYaw;
                this.steerOffset = GameCanvas.bumpYaw;
                if (this.drift != 0) {
                    this.drift = 0;
                    this.driftPending = false;
                }
            }

            if (this.speed > GameCanvas.toSpeed(50)) {
                this.speed -= this.speed >> 5;
            }

            this.airHeight = GameConstants.hitRecoverTime;
        } else if ((flags & 128) != 0) {
            if (this.mode == 0) {
                // Flag 128 mirrors flag 64 for the right side.
                setEvent(1, GameConstants.hitRecoverTime >> 1, false, 8);
                GameCanvas.vibrate(400, 1, 0, 2);
                this.yawRate = -GameCanvas.bumpYaw;
                this.steerOffset = -GameCanvas.bumpYaw;
                if (this.drift != 0) {
                    this.drift = 0;
                    this.driftPending = false;
                }
            }

            if (this.speed > GameCanvas.toSpeed(50)) {
                this.speed -= this.speed >> 5;
            }

            this.airHeight = GameConstants.hitRecoverTime;
        }

        if ((flags & 16) != 0) {
            // Flag 16 starts a crash: airHeight restarts at crashTime, lateralVel becomes -2 *
            // positionX in 12-bit fixed point divided by that time (positionX 300 gives -(600 <<
            // 12) / crashTime), and the car returns to driving with pitTimer cleared.
            this.facingLeft = steerFrame < 0;
            this.jumping = true;
            this.airHeight = GameConstants.crashTime;
            this.lateralVel = ((0 - (this.positionX << 1)) << 12) / this.airHeight;
            this.frameState = 2;
            this.pitTimer = 0;
            if (this.mode == 0) {
                GameCanvas.vibrate(1000, 0, 2, 4);
            }
        }

        if (this.mode == 0) {
            int effect;
            if (this.jumping) {
                effect = 13;
            } else {
                effect = 12;
            }

            GameCanvas.triggerEffect(1, effect, false);
        }
    }

    /**
     * Steers rivals and traffic around other cars and roadside objects. It first finds the nearest
     * car within 4096 that probeLane reports in the way: the player for rivals, other rivals
     * unless aiMode is 1, and GameCanvas.obstacleCar except for traffic. A roadside-object check
     * over this and the next two segments may then replace that choice. The result lands in
     * aiAction and is applied at once as a sideways shift of step units, larger the sooner the
     * hazard: 25 now, 20 one segment ahead, 15 two ahead.
     */
    private void updateAi(int unused) {
        boolean skip = MathUtil.abs(MathUtil.randomInt() % 100) > 100;
        // A traffic car fleeing after a hit (state 1) steers itself in update.
        if (this.mode == 2 && this.state == 1 || skip) {
            return;
        }
        int step = 15;
        this.aiAction = -1;
        int lane = -1;
        int nearest = 4096;
        int probed;
        int gap;
        // A rival considers the player first; the loop below never picks the player.
        if (this.mode == 1 && (probed = this.probeLane(GameCanvas.player)) != -1 && (gap = MathUtil.abs(this.distanceTo(GameCanvas.player))) < 4096) {
            lane = probed;
            nearest = gap;
            this.targetCar = GameCanvas.player;
        }

        if (this.aiMode != 1) {
            for (int i = 0; i < GameCanvas.cars.length; ++i) {
                if (GameCanvas.cars[i] != this && GameCanvas.cars[i] != GameCanvas.player) {
                    Car car = GameCanvas.cars[i];
                    int carLane;
                    int carGap;
                    if ((carLane = this.probeLane(car)) != -1 && (carGap = MathUtil.abs(this.distanceTo(car))) < nearest) {
                        lane = carLane;
                        nearest = carGap;
                        this.targetCar = car;
                    }
                }
            }
        }

        Car obstacle;
        int obstacleLane;
        int obstacleGap;
        if (this.mode != 2 && (obstacle = GameCanvas.obstacleCar) != null && obstacle != this && (obstacleLane = this.probeLane(obstacle)) != -1
                && (obstacleGap = MathUtil.abs(this.distanceTo(obstacle))) < nearest) {
            lane = obstacleLane;
            nearest = obstacleGap;
            this.targetCar = obstacle;
        }

        // Within 100 units the car holds speed rather than shifting.
        if (nearest < 100) {
            lane = 2;
        }

        if (lane != -1) {
            this.aiAction = lane;
            this.lastTargetSegment = this.segment;
            step = 25;
        } else if (this.targetCar != null) {
            // Nothing in the way now: keep trailing the previous target with action 3 while still
            // behind it (or up to 100 ahead within the same segment), otherwise forget it.
            if (this.segment <= this.targetCar.segment && (this.segment != this.targetCar.segment || this.subPosition <= this.targetCar.subPosition + 100)) {
                this.aiAction = 3;
                this.lastTargetSegment = -1;
            } else {
                this.targetCar = null;
            }
        }

        // getRightOfLane also clamps positionX to the current road edges as a side effect.
        int avoid = this.getRightOfLane();
        boolean sameSide = this.targetCar != null && this.targetCar.side == this.side;
        // Still short of the segment a dodge was planned for: re-check that segment, and hold with
        // action 3 when the check finds nothing.
        if (this.segment < this.lastTargetSegment && avoid == -1) {
            this.aiAction = this.getRightOfLaneAhead(this.lastTargetSegment - this.segment);
            if (this.lastTargetSegment == this.segment + 1) {
                step = 20;
            }

            if (this.aiAction == -1) {
                this.aiAction = 3;
            }
        } else if (this.segment > this.lastTargetSegment || this.segment == 0 || !sameSide) {
            int avoidNext = this.getRightOfLaneAhead(1);
            int avoidLater = this.getRightOfLaneAhead(2);
            if (avoid != -1) {
                this.aiAction = avoid;
                this.lastTargetSegment = this.segment;
                step = 25;
            } else if (avoidNext != -1) {
                this.aiAction = avoidNext;
                this.lastTargetSegment = this.segment + 1;
                step = 20;
            } else if (avoidLater != -1) {
                this.aiAction = avoidLater;
                this.lastTargetSegment = this.segment + 2;
                step = 15;
            } else {
                this.aiAction = -1;
            }
        }

        // Action 0 moves toward -x for cars on the player's side and toward +x for oncoming ones,
        // action 1 the reverse. The car stays a tenth of a lane inside the open lanes and eases
        // its target down by speed / 400, e.g. 40000 becomes 39900.
        if (this.aiAction == 0) {
            int margin = GameCanvas.laneWidth / 10;
            if (this.side == GameCanvas.player.side) {
                this.positionX -= step;
            } else {
                this.positionX += step;
            }

            if (this.positionX < this.getLeftBound() + margin) {
                this.positionX = this.getLeftBound() + margin;
            } else if (this.positionX > this.getRightBound() - margin) {
                this.positionX = this.getRightBound() - margin;
            }

            this.targetSpeed = this.speed - (this.speed / 100 >> 2);
        } else if (this.aiAction == 1) {
            int margin = GameCanvas.laneWidth / 10;
            if (this.side == GameCanvas.player.side) {
                this.positionX += step;
            } else {
                this.positionX -= step;
            }

            if (this.positionX < this.getLeftBound() + margin) {
                this.positionX = this.getLeftBound() + margin;
            } else if (this.positionX > this.getRightBound() - margin) {
                this.positionX = this.getRightBound() - margin;
            }

            this.targetSpeed = this.speed - (this.speed / 100 >> 2);
        }

        // With no action the dodge plan is dropped.
        if (this.aiAction == -1) {
            this.lastTargetSegment = -1;
        }
    }

    /**
     * Clamps positionX to the drivable edges of the current segment and, only when the car has
     * just entered it, checks the segment's roadside objects against the car's extents. Returns 0
     * or 1 as the dodge direction for an overlapping object (the last one found decides), or -1.
     * On equal overlaps, a car on the other side from the player gets 1 and others 0.
     */
    private int getRightOfLane() {
        int result = -1;
        int leftExtent = this.hitboxOffsets[5 + steerFrame];
        int rightExtent = this.hitboxOffsets[5 - steerFrame];
        int minX = this.positionX - leftExtent;
        int maxX = this.positionX + rightExtent;
        int leftLanes = GameCanvas.segmentFlags[this.segment] & 3;
        int leftOpen = (GameCanvas.segmentFlags[this.segment] & 32) >> 5;
        int rightLanes = GameCanvas.segmentFlags[this.segment] >> 2 & 3;
        int rightOpen = (GameCanvas.segmentFlags[this.segment] & 16) >> 4;
        // Closed lanes (flag bits 0-1 left, 2-3 right) narrow the road by a lane each, and bits 5
        // and 4 give back half a lane. Example: roadHalfWidth 1000, laneWidth 250, one closed left
        // lane with bit 5 set: -1000 + 250 - 125 = -875.
        int leftEdge = -GameCanvas.roadHalfWidth + leftLanes * GameCanvas.laneWidth - (leftOpen * GameCanvas.laneWidth >> 1);
        int rightEdge = GameCanvas.roadHalfWidth - rightLanes * GameCanvas.laneWidth + (rightOpen * GameCanvas.laneWidth >> 1);
        if (this.positionX < leftEdge + leftExtent) {
            this.positionX = leftEdge + leftExtent;
        }

        if (this.positionX > rightEdge - rightExtent) {
            this.positionX = rightEdge - rightExtent;
        }

        if (this.prevSegment != this.segment) {
            for (int i = 0; i < GameCanvas.objectsPerSegment; ++i) {
                short object;
                // Only objects whose top four bits equal 3 are tested; bit 0x800 places the object
                // mirrored on the left, and the low byte indexes GameCanvas.objectExtents.
                if (((object = GameCanvas.segmentObjects[this.segment * GameCanvas.objectsPerSegment + i]) & 0xf000) == 12288) {
                    boolean mirrored = (object & 0x800) != 0;
                    int id = object & 0xff;
                    if (GameCanvas.objectExtents[id] != null) {
                        int nearX;
                        int farX;
                        if (mirrored) {
                            nearX = -GameCanvas.objectExtents[id][1] - GameCanvas.roadHalfWidth + leftLanes * GameCanvas.laneWidth;
                            farX = -GameCanvas.objectExtents[id][0] - GameCanvas.roadHalfWidth + leftLanes * GameCanvas.laneWidth;
                        } else {
                            nearX = GameCanvas.objectExtents[id][0] + GameCanvas.roadHalfWidth - rightLanes * GameCanvas.laneWidth;
                            farX = GameCanvas.objectExtents[id][1] + GameCanvas.roadHalfWidth - rightLanes * GameCanvas.laneWidth;
                        }

                        // overlapLeft is how far the object reaches past the car's left side,
                        // overlapRight how far the car reaches past the object's near side; both
                        // positive means they overlap, and the larger decides the direction.
                        int overlapLeft = farX - minX;
                        int overlapRight = maxX - nearX;
                        if (overlapLeft > 0 && overlapRight > 0) {
                            if (overlapLeft > overlapRight) {
                                result = 0;
                            } else if (overlapRight > overlapLeft || this.side != GameCanvas.player.side) {
                                result = 1;
                            } else {
                                result = 0;
                            }
                        }
                    }
                }
            }
        }

        return result;
    }

    /**
     * Runs getRightOfLane as if the car were ahead segments further on, wrapping at the lap, then
     * restores segment and positionX because that call clamps positionX against the borrowed
     * segment. prevSegment is untouched, so the object check runs whenever the borrowed index
     * differs from it.
     */
    private int getRightOfLaneAhead(int ahead) {
        int savedSegment = this.segment;
        int savedX = this.positionX;
        this.segment = (this.segment + ahead) % GameCanvas.segmentCount;
        int result = this.getRightOfLane();
        this.segment = savedSegment;
        this.positionX = savedX;
        return result;
    }

    /**
     * Turns a probe hit on other into a dodge action for updateAi: -1 when other is not in the
     * way, 0 when other is moving toward +x, 1 when moving toward -x. When other is not moving
     * sideways, 0 is returned if this car is right of it and on the other side from the player, or
     * left of or level with it and on the player's side; otherwise 1.
     */
    private int probeLane(Car other) {
        int result = -1;
        if (this.resolveCollision(other, true)) {
            if (other.prevPositionX < other.positionX) {
                result = 0;
            } else {
                if (other.prevPositionX <= other.positionX) {
                    if (this.positionX > other.positionX) {
                        if (this.side != GameCanvas.player.side) {
                            return 0;
                        }
                    } else if (this.side == GameCanvas.player.side) {
                        return 0;
                    }
                }
                result = 1;
            }
        }

        return result;
    }

    /**
     * Projects the car for camera view index view from that view's per-subPosition scale and
     * offset tables. Returns false, leaving the screen fields unchanged, when the depth is not
     * positive; otherwise stores the ground point, the body point raised by airTime and a scale of
     * toFixed(900 - cameraDistance) / depth, so a car twice as deep is drawn at half size.
     */
    final boolean isInView(int view) {
        int depth;
        if ((depth = MathUtil.fromFixed(GameCanvas.camDepthScale[view] * this.subPosition) + GameCanvas.camDepthOffset[view]) <= 0) {
            return false;
        }
        int worldX = MathUtil.fromFixed(GameCanvas.camXScale[view] * this.subPosition) + this.positionX + GameCanvas.camXOffset[view];
        int worldY = MathUtil.fromFixed(GameCanvas.camYScale[view] * this.subPosition) + GameCanvas.camYOffset[view];
        int projectedX = GameCanvas.screenCenterX + worldX * GameCanvas.focalLength / depth;
        int groundY = GameCanvas.horizonY - worldY * GameCanvas.focalLength / depth;
        int bodyY;
        if (this.airTime == 0) {
            bodyY = groundY;
        } else {
            int liftedY = worldY + this.airTime;
            bodyY = GameCanvas.horizonY - liftedY * GameCanvas.focalLength / depth;
        }

        int scale = MathUtil.toFixed(900 - GameCanvas.cameraDistance) / depth;
        this.screenX = projectedX;
        this.screenYTop = bodyY;
        this.screenYBottom = groundY;
        this.screenScale = scale;
        return true;
    }

    /**
     * Draws the car at the screen position from the last isInView call, with separate paths for
     * the player, rivals and traffic; other modes draw nothing.
     */
    final void draw() {
        switch (this.mode) {
            case 0: {
                int x = this.screenX;
                int y = this.screenYTop;
                if (flashTimer > 0) {
                    drawBar(GameCanvas.flashSequences[0], 0, x, y, GameConstants.flashDuration - flashTimer, GameConstants.flashDuration);
                }

                int bodyY = y + bobOffset;
                // Tyre track lines are drawn under the car while the recovery timer runs on the
                // ground.
                if (this.airTime == 0 && recoveryTimer > 0) {
                    this.drawSkidMarks(2, 0);
                }

                int frame = steerFrame;
                int bodyFrame = frame + 4;
                // A direct flip between poses 1 and -1 shows the centred pose for this frame; this
                // writes the shared steerFrame.
                if (steerFrame == 1 && lastSteer == -1 || steerFrame == -1 && lastSteer == 1) {
                    steerFrame = 0;
                    bodyFrame = 4;
                    frame = 0;
                }

                // Wheel frames run from 4 at centre down to 0 at full lock; on stage 42, in a
                // full-lock drift, steering with the drift shows frame 5 and against it frame 6.
                int wheelFrame = 4 - MathUtil.abs(frame);
                if (GameCanvas.stageId == 42 && this.drift != 0 && MathUtil.abs(steerFrame) == 4) {
                    if (MathUtil.keyStates[3] > 0 && this.drift == -1 || MathUtil.keyStates[4] > 0 && this.drift == 1) {
                        wheelFrame = 5;
                    } else if (MathUtil.keyStates[3] > 0 && this.drift == 1 || MathUtil.keyStates[4] > 0 && this.drift == -1) {
                        wheelFrame = 6;
                    }
                }

                // Crashed: the crash sprite, plus spriteTable sequence 4 over the first third of
                // the crash time.
                if (this.jumping) {
                    this.drawSprite(x, bodyY + bobOffset);
                    if (this.airHeight > GameConstants.crashTime - GameConstants.crashTime / 3) {
                        drawBar(spriteTable, 4, x, bodyY, GameConstants.crashTime - this.airHeight, GameConstants.crashTime / 3);
                    }
                } else {
                    // The wheel frame alternates every frame while moving and stays at 0 when
                    // stopped.
                    int blink = GameCanvas.frameCounter & 1;
                    if (this.speed == 0) {
                        blink = 0;
                    }

                    // Draw order is the shadow at ground level, the body, the wheels tinted by the
                    // body sequence's last part value, then the extra frame in braking state;
                    // sprite ids are offsets from playerSpriteBase.
                    int partCount = bodyTable.partCount(bodyFrame);
                    int tint = bodyTable.partValue(bodyFrame, partCount - 1);
                    int wheel = wheelTable.frameFor(wheelFrame, blink);
                    // screenYBottom is shifted in place, so it carries the jitter until the next
                    // isInView.
                    this.screenYBottom += bobOffset;
                    GameCanvas.drawFrame(GameCanvas.playerSpriteBase + 9 + 14 + bodyFrame, this.screenScale, x, this.screenYBottom, 0);
                    GameCanvas.drawFrame(GameCanvas.playerSpriteBase + bodyFrame, this.screenScale, x, bodyY, 0);
                    GameCanvas.drawFrame(GameCanvas.playerSpriteBase + 9 + wheel, this.screenScale, x, bodyY, tint);
                    if (this.frameState == 1) {
                        GameCanvas.drawFrame(GameCanvas.playerSpriteBase + 9 + 14 + 9 + bodyFrame, this.screenScale, x, bodyY, 0);
                    }
                }

                // Skid puffs are drawn only on the ground; in the air layers stays 0 and nothing
                // is drawn.
                int layers = 0;
                if (this.airTime == 0) {
                    layers = 1;
                }

                this.drawSkidMarks(layers, bobOffset);
                // The event overlay is anchored at the body sequence's point 0 or 1, scaled to
                // screen.
                if (pendingEvent >= 0) {
                    int sequence = 4 + steerFrame;
                    int anchor = pendingEvent == 0 ? 0 : 1;
                    int offsetX = bodyTable.offsetX(sequence, anchor);
                    int offsetY = bodyTable.offsetY(sequence, anchor);
                    x += MathUtil.fromFixed(offsetX * this.screenScale);
                    bodyY += MathUtil.fromFixed(offsetY * this.screenScale);
                }

                if (pendingEvent >= 0) {
                    drawBar(spriteTable, pendingEvent, x, bodyY, eventElapsed, eventDuration);
                }
                return;
            }
            // Rivals: below farScale only the rear frame is used. Nearer, the side frame is used
            // when the rival is far along the track from the view, or level with it but at least
            // 50 + 10 * rank to the side, flipped by which side it is on. A negative rank draws
            // nothing.
            case 1: {
                int x = this.screenX;
                int y = this.screenYTop;
                int scale = this.screenScale;
                if (this.jumping) {
                    this.drawSprite(x, y);
                    return;
                }

                int shadow;
                int frame;
                boolean flipped;
                if (scale < GameConstants.farScale) {
                    shadow = 15;
                    frame = this.frameLeft;
                    flipped = false;
                } else {
                    int place;
                    if ((place = this.rank) < 0) {
                        return;
                    }

                    int depthGap = GameCanvas.rankPositions[place] - GameCanvas.viewPosition;
                    int sideGap = this.positionX - GameCanvas.player.positionX;
                    if (MathUtil.abs(depthGap) < GameConstants.nearDistance) {
                        if (MathUtil.abs(sideGap) >= 50 + place * 10) {
                            shadow = 16;
                            frame = this.frameRight;
                            flipped = sideGap < 0;
                        } else {
                            shadow = 15;
                            frame = this.frameLeft;
                            flipped = false;
                        }
                    } else {
                        shadow = 16;
                        frame = this.frameRight;
                        flipped = depthGap < 0;
                    }
                }

                this.screenYBottom += bobOffset;
                GameCanvas.drawFrame(shadow, scale, x, this.screenYBottom, flipped ? 1 : 0);
                GameCanvas.drawFrame(frame, scale, x, y, flipped ? 1 : 0);
                // Before the finish, a paletteIndex label is drawn above the sprite's anchor for
                // rivals whose paletteIndex is at least the player's minus 2.
                if (!GameCanvas.raceFinished && this.paletteIndex - GameCanvas.player.paletteIndex >= -2) {
                    int label = this.paletteIndex;
                    int markerWidth = GameCanvas.markerSequence.frameWidth(6);
                    int markerHeight = GameCanvas.markerSequence.frameHeight(6);
                    int markerY = y - MathUtil.fromFixed(GameCanvas.frameAnchors[frame][0][1] * scale) - markerHeight;
                    GameCanvas.drawSequence(GameCanvas.markerSequence, 6, label, x - (markerWidth >> 1), markerY);
                }
                return;
            }
            // Traffic uses frames 18 and 19 with the same view rules as rivals and no shadow.
            case 2: {
                int x = this.screenX;
                int y = this.screenYTop;
                int scale = this.screenScale;
                int frame;
                boolean flipped;
                if (scale < GameConstants.farScale) {
                    frame = 18;
                    flipped = false;
                } else {
                    int place;
                    if ((place = this.rank) < 0) {
                        return;
                    }

                    int depthGap = GameCanvas.rankPositions[place] - GameCanvas.viewPosition;
                    int sideGap = this.positionX - GameCanvas.player.positionX;
                    if (MathUtil.abs(depthGap) < GameConstants.nearDistance) {
                        if (MathUtil.abs(sideGap) >= 50 + place * 10) {
                            frame = 19;
                            flipped = sideGap < 0;
                        } else {
                            frame = 18;
                            flipped = false;
                        }
                    } else {
                        frame = 19;
                        flipped = depthGap < 0;
                    }
                }

                // oncoming traffic uses the rear-view frames
                if (this.targetSpeed < 0) {
                    if (frame == 19) {
                        flipped = !flipped;
                    }
                    frame += 2;
                }

                GameCanvas.drawFrame(frame, scale, x, y, flipped ? 1 : 0);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Draws the frame of a sequence matching elapsed out of duration and reports when the last
     * frame is reached. Example: 8 frames, elapsed 300, duration 1000 gives frame 2, while elapsed
     * 1000 or more is held at frame 7 and returns true. duration must not be zero.
     */
    private static boolean drawBar(SequenceTable table, int sequence, int x, int y, int elapsed, int duration) {
        boolean finished = false;
        int frames = table.frameCount(sequence);
        int frame;
        if ((frame = elapsed * frames / duration) > frames - 1) {
            frame = frames - 1;
            finished = true;
        }

        table.drawFrame(MathUtil.graphics, sequence, frame, x, y, 0);
        return finished;
    }

    /**
     * Crash sprite: above crashFlyTime the flying frame (player frame 0 or 8 by facing, rival
     * frameRight); below it the landing animation from crashFlyTime down to crashLandTime (player
     * spriteTable sequence 3 or 2, rival frameBase). Traffic draws nothing here.
     */
    private void drawSprite(int x, int y) {
        boolean flying = true;
        int frame = -1;
        if (this.airHeight > GameConstants.crashFlyTime) {
            if (this.mode == 0) {
                if (this.facingLeft) {
                    frame = 0;
                } else {
                    frame = 8;
                }
            }
        } else {
            if (this.mode == 0) {
                if (this.facingLeft) {
                    frame = 3;
                } else {
                    frame = 2;
                }
            }

            flying = false;
        }

        if (flying) {
            if (this.mode == 0) {
                GameCanvas.drawFrame(GameCanvas.playerSpriteBase + frame, MathUtil.fixedOne, x, y, 0);
                return;
            }
            if (this.mode == 1) {
                GameCanvas.drawFrame(this.frameRight, this.screenScale, x, y, 0);
                return;
            }
        } else {
            if (this.mode == 0) {
                drawBar(spriteTable, frame, x, y, GameConstants.crashFlyTime - this.airHeight, GameConstants.crashFlyTime - GameConstants.crashLandTime);
                return;
            }
            if (this.mode == 1) {
                GameCanvas.drawFrame(this.frameBase, this.screenScale, x, y, 0);
            }
        }
    }

    /**
     * Expires every skid puff and lets the next emission happen at once into slot 0.
     */
    static void resetSkids() {
        for (int i = 0; i < 3; ++i) {
            skidLife[i] = 0;
        }

        skidCooldown = 0;
        skidNext = 0;
    }

    /**
     * Ages all puffs by dt and, while emit is set, adds one every skidInterval at the car's screen
     * position with a small random x jitter, overwriting the oldest of the three slots.
     */
    private void updateSkids(int dt, int life, int unused, boolean emit) {
        for (int i = 0; i < 3; ++i) {
            if (skidLife[i] > 0) {
                skidLife[i] -= dt;
            }
        }

        if (emit) {
            if (skidCooldown > 0) {
                skidCooldown -= dt;
            }

            if (skidCooldown <= 0) {
                skidLife[skidNext] = life;
                skidMax[skidNext] = life;
                skidCooldown = GameConstants.skidInterval;
                skidX[skidNext] = this.screenX + MathUtil.randomRange(-1, 2);
                skidY[skidNext] = this.screenYTop;
                skidNext = (skidNext + 1) % 3;
            }
        }

    }

    /**
     * Draws skid effects at two wheel anchors: pass 1 at bodyTable point 4 and pass 2 at point 5
     * of the current pose. layers bit 1 draws the growing, rising puffs; bit 2 draws tyre track
     * lines.
     */
    private void drawSkidMarks(int layers, int yOffset) {
        int pass = 0;
        while (pass < 2) {
            pass++;
            // Without layer 1, wheelY stays at yOffset and layer 2's track starts from there.
            int wheelY = yOffset;
            if ((layers & 1) != 0) {
                int sequence = 4 + steerFrame;
                int offsetX = bodyTable.offsetX(sequence, pass == 2 ? 5 : 4);
                int offsetY = bodyTable.offsetY(sequence, pass == 2 ? 5 : 4);
                int wheelX = MathUtil.fromFixed(offsetX * this.screenScale);
                wheelY = yOffset + MathUtil.fromFixed(offsetY * this.screenScale);
                int style = 2;
                for (int i = 0; i < 3; ++i) {
                    if (skidLife[i] > 0) {
                        // Off the road the puff sprite comes from the sector's surface style
                        // instead of style 2.
                        if (this.blockState != 0) {
                            style = GameCanvas.sectorParam(this.sector, this.segment, 10);
                        }

                        int maxScale = GameConstants.skidMaxScale;
                        int sprite = GameCanvas.surfaceStyles[style][2];
                        // progress runs from 0 to fixedOne as the puff ages; size grows with it
                        // from skidMinScale toward skidMaxScale, enlarged up to four times as the
                        // heading turns away from the camera.
                        int progress = MathUtil.toFixed(skidMax[i] - skidLife[i]) / skidMax[i];
                        int scale = GameConstants.skidMinScale + MathUtil.fromFixed((maxScale - GameConstants.skidMinScale) * progress
                                * MathUtil.fromFixed(MathUtil.fixedOne + Math.abs(MathUtil.sin(this.steerOffset - GameCanvas.cameraYaw)) * 3));
                        int rise = GameConstants.skidRise;
                        int fall = GameConstants.skidFall;
                        // lift follows -progress * (progress - skidRise) * skidFall, a parabola
                        // that is 0 at the start and at skidRise; shift slants that path by the
                        // tangent of the view angle.
                        int lift = MathUtil.fromFixed(-MathUtil.fixedMul(MathUtil.fixedDiv(MathUtil.fixedMul(progress, progress - rise), MathUtil.fixedOne), fall));
                        int shift = lift * MathUtil.sin(GameCanvas.viewAngle) / MathUtil.cos(GameCanvas.viewAngle);
                        GameCanvas.drawFrame(sprite, scale, skidX[i] + wheelX + shift, skidY[i] + wheelY + lift, 0);
                    }
                }
            }

            if ((layers & 2) != 0) {
                int sequence = 4 + steerFrame;
                int offsetX = bodyTable.offsetX(sequence, pass == 2 ? 5 : 4);
                int offsetY = bodyTable.offsetY(sequence, pass == 2 ? 5 : 4);
                int wheelX = MathUtil.fromFixed(offsetX * this.screenScale);
                int trackY = wheelY + MathUtil.fromFixed(offsetY * this.screenScale);
                // The track band is 8 lines wide and 70 pixels tall, slanted by the view angle
                // less the yaw plus half the wheel offset; a drift adds a second band at points 2
                // and 3, and the band edges are redrawn in the second surface colour.
                int angle = GameCanvas.viewAngle - this.yawRate;
                int slant = 50 * MathUtil.sin(angle) / MathUtil.cos(angle) + (wheelX >> 1);
                int driftX = wheelX;
                int driftY = trackY;
                if (this.drift != 0) {
                    int driftOffsetX = bodyTable.offsetX(sequence, pass == 2 ? 3 : 2);
                    int driftOffsetY = bodyTable.offsetY(sequence, pass == 2 ? 3 : 2);
                    driftX = MathUtil.fromFixed(driftOffsetX * this.screenScale);
                    driftY = MathUtil.fromFixed(driftOffsetY * this.screenScale);
                }

                MathUtil.setColor(GameCanvas.surfaceStyles[2][0]);
                int lineX = this.screenX + wheelX;
                int lineY = this.screenYTop + trackY;
                int driftLineX = lineX;
                int driftLineY = lineY;
                for (int offset = -4; offset < 4; ++offset) {
                    MathUtil.drawLine(lineX + offset, lineY, lineX + offset + slant, lineY + 70);
                }

                if (this.drift != 0) {
                    driftLineX = this.screenX + driftX;
                    driftLineY = this.screenYTop + driftY;
                }

                if (this.drift != 0) {
                    for (int offset = -4; offset < 4; ++offset) {
                        MathUtil.drawLine(driftLineX + offset, driftLineY, driftLineX + offset + slant, driftLineY + 70);
                    }
                }

                MathUtil.setColor(GameCanvas.surfaceStyles[2][1]);
                MathUtil.drawLine(lineX - 4, lineY, lineX - 4 + slant, lineY + 70);
                MathUtil.drawLine(lineX + 4, lineY, lineX + 4 + slant, lineY + 70);
                if (this.drift != 0) {
                    MathUtil.drawLine(driftLineX - 4, driftLineY, driftLineX - 4 + slant, driftLineY + 70);
                    MathUtil.drawLine(driftLineX + 4, driftLineY, driftLineX + 4 + slant, driftLineY + 70);
                }
            }
        }

    }

    /**
     * Starts an overlay event for the player unless one is showing and is not yet older than 8.
     */
    private static void setEvent(int event, int duration, boolean unused, int unusedPriority) {
        if (pendingEvent == -1 || eventTimer > 8) {
            pendingEvent = event;
            eventElapsed = 0;
            eventDuration = duration;
            eventLoop = false;
            eventTimer = 0;
        }

    }

    /**
     * Clears the event overlay; eventTimer is set to 100 so the age test in setEvent passes.
     */
    static void clearMusicState() {
        pendingEvent = -1;
        eventElapsed = 0;
        eventTimer = 100;
    }

    /**
     * Creates a car in the given mode with every other field at its default.
     */
    Car(int mode) {
        this.mode = mode;
    }

    Car() {
        this.mode = -1;
    }

    /**
     * Turns this car into an active rival of carType: registers it under slot, takes engine
     * percentages from carStats (three entries per type, of which entries 1 and 2 are read) and
     * two sprite frames per type.
     */
    public final void reset(int carType) {
        this.mode = 1;
        GameCanvas.registerCar(this.slot, this);
        this.active = true;
        this.state = 0;
        this.engineBase = GameCanvas.carStats[carType * 3 + 1];
        this.engineScale = GameCanvas.carStats[carType * 3 + 2];
        this.frameLeft = carType * 2;
        this.frameRight = carType * 2 + 1;
        this.frameBase = 17;
    }

    /**
     * Puts every car on the grid in the last segments of the track, so the start line is crossed
     * at the wrap to segment 0, where move increments lap. Cars alternate between center + spread
     * and center - spread, each 512 (half a segment) behind the previous through the negative
     * distance passed to setPosition.
     */
    static void placeCars() {
        Car[] cars = GameCanvas.cars;
        Car last = GameCanvas.cars[cars.length - 1];
        int startSegment;
        // The start segment depends on game mode and race type: 50, 11, 3 or 1 segments before the
        // end.
        if (GameCanvas.gameMode == 3) {
            startSegment = GameCanvas.segmentCount - 50;
        } else if (GameCanvas.gameMode == 5 && GameCanvas.raceType != 5 && !GameCanvas.isEventRace()) {
            startSegment = GameCanvas.segmentCount - 11;
        } else if (GameCanvas.raceType == 4 && cars.length == 1) {
            startSegment = GameCanvas.segmentCount - 3;
        } else {
            startSegment = GameCanvas.segmentCount - 1;
        }

        int advance = 0;
        int halfLanes = GameCanvas.laneCount >> 1;
        int leftClosed = GameCanvas.segmentFlags[0] & 3;
        int rightClosed = GameCanvas.segmentFlags[0] >> 2 & 3;
        int laneSpan = GameCanvas.roadHalfWidth / GameCanvas.laneCount;
        // Centre of the open lanes on segment 0: e.g. laneCount 4, one closed left lane and none
        // on the right give -(2 - 1) + (2 - 0) = 1, halved, so center = roadHalfWidth / 2.
        int center = MathUtil.fromFixed((MathUtil.toFixed(-(halfLanes - leftClosed) + (halfLanes - rightClosed)) >> 1) * GameCanvas.roadHalfWidth);
        // With more than one open lane the cars sit one laneSpan either side of centre, otherwise
        // half that; a lone car sits at the centre, and spread is capped at 246.
        int spread = GameCanvas.laneCount - leftClosed - rightClosed > 1 ? laneSpan : laneSpan >> 1;
        if (cars.length == 1) {
            spread = 0;
        }

        if (spread > 246) {
            spread = 246;
        }

        int evenX = center + spread;
        int oddX = center - spread;
        for (int i = 0; i < cars.length - 1; ++i) {
            cars[i].setPosition(0, startSegment, 512, i % 2 == 0 ? evenX : oddX, advance);
            cars[i].index = i;
            advance -= 512;
        }

        // The last car is placed separately and also gets order, frameState 0 (so getTargetSpeed
        // gives 0) and zero speed.
        last.index = cars.length - 1;
        last.index = cars.length - 1;
        last.setPosition(0, startSegment, 512, last.index % 2 == 0 ? evenX : oddX, advance);
        last.order = cars.length - 1;
        last.frameState = 0;
        last.speed = 0;
        last.pitTimer = 0;
    }

    /**
     * setPositionFull with flags 0.
     */
    final void setPosition(int lap0, int segment0, int subPos0, int posX0, int speed0) {
        setPositionFull(lap0, segment0, subPos0, posX0, speed0, 0);
    }

    /**
     * Places the car and resets its motion, crash and drift state. The fifth argument is passed to
     * move as a distance along the track from segment0 and subPos0. The prev fields are copied
     * after that move, so collision sweeps do not see the placement as motion.
     */
    final void setPositionFull(int lap0, int segment0, int subPos0, int posX0, int speed0, int flags) {
        // Only the player resets the shared pose.
        if (this.mode == 0) {
            steerFrame = 0;
        }
        this.steerStep = 0;
        this.yawRate = 0;
        this.steerOffset = 0;
        this.positionX = posX0;
        this.prevPositionX = this.positionX;
        this.nudge = 0;
        this.lap = lap0;
        this.segment = segment0;
        this.subPosition = subPos0;
        this.move(speed0);
        this.prevLap = this.lap;
        this.prevSubPosition = this.subPosition;
        this.prevSegment = this.segment;
        this.airTime = 0;
        this.airVelocity = 0;
        this.prevSlope = 0;
        this.gridX = 0;
        this.speed = 0;
        this.prevSpeed = 0;
        this.speedChange = 0;
        this.speedScaled = 0;
        this.frameState = 2;
        this.targetSpeed = this.maxSpeed;
        this.pitTimer = 0;
        this.gear = 1;
        this.hasHit = false;
        this.bounceFlag = false;
        this.jumping = false;
        this.airHeight = 0;
        this.lateralVel = 0;
        this.drift = 0;
        this.driftPending = false;
        if (this.mode == 0) {
            bobOffset = 0;
            smokeTimer = GameConstants.smokeInterval;
            recoveryTimer = 0;
        }

        // state -1 marks a freshly placed car; a traffic spawn sets 0.
        this.state = -1;
        this.blockState = 0;
        this.active = true;
        this.side = false;
    }

    /**
     * Left edge of the open lanes: -roadHalfWidth plus one laneWidth per closed left lane (flag
     * bits 0-1).
     */
    private int getLeftBound() {
        int lanes = GameCanvas.segmentFlags[this.segment] & 3;
        return -GameCanvas.roadHalfWidth + lanes * GameCanvas.laneWidth;
    }

    /**
     * Mirror of getLeftBound using flag bits 2-3.
     */
    private int getRightBound() {
        int lanes = GameCanvas.segmentFlags[this.segment] >> 2 & 3;
        return GameCanvas.roadHalfWidth - lanes * GameCanvas.laneWidth;
    }

    /**
     * With flag bit 6 set, the segment has a centre strip spanning ±laneWidth that update keeps
     * cars out of; returns its half width, or 0.
     */
    private int getBankOffset() {
        if ((GameCanvas.segmentFlags[this.segment] >> 6 & 1) == 0) {
            return 0;
        }
        return GameCanvas.laneWidth;
    }

    /**
     * The current gear's shift speed, cut by the off-road penalty percent; 0 in frameState 0.
     * Example: speedSteps[gear] 8000 with penalty 25 gives 6000.
     */
    private int getTargetSpeed() {
        int penalty = 0;
        if (this.blockState != 0) {
            penalty = GameCanvas.sectorParam(this.sector, this.segment, 7);
        }

        int gearSpeed = this.speedSteps[this.gear];
        int base = this.frameState > 0 ? gearSpeed : 0;
        return MathUtil.min(base * (100 - penalty) / 100, gearSpeed);
    }

    /**
     * Per-tick update for all modes: crash countdown and recovery first, then the nudge and the
     * player's edge and object checks, then each mode's own logic. The player path reads keys and
     * runs drift, steering, boost, braking and gears before updateBoost moves it and the camera
     * follows; rivals pace themselves against the player; traffic spawns, steers and despawns.
     * Rivals and traffic end by resolving collisions.
     */
    final void update(int dt) {
        if (this.jumping) {
            // airHeight counts the crash down and stops at 0.
            if (this.airHeight > dt) {
                this.airHeight -= dt;
            } else {
                this.airHeight = 0;
            }

            if (this.mode == 0) {
                // Speed and lateralVel ease toward zero by min(1.5 * dt, fixedOne) parts in 4096
                // each update.
                this.speed += MathUtil.min(MathUtil.max(dt * 3 >> 1, 0), MathUtil.fixedOne) * (0 - this.speed) >> 12;
                this.lateralVel += MathUtil.min(MathUtil.max(dt * 3 >> 1, 0), MathUtil.fixedOne) * (0 - this.lateralVel) >> 12;
                // Once the crash has run out and the player has nearly stopped on the ground, it
                // is put back on the road: at the centre of the open lanes, or on a segment with a
                // centre strip in the middle of the half it is on, then moved 256 on.
                if (this.speed < GameCanvas.toSpeed(10) && MathUtil.abs(this.lateralVel) < 50 && this.airTime == 0 && this.airHeight == 0 && !GameCanvas.raceFinished) {
                    GameCanvas.respawned = true;
                    int resetX = getBankTarget();
                    int rightBound = this.getRightBound();
                    int bank = this.getBankOffset();
                    boolean leftSide = this.positionX < 0;
                    if (bank != 0) {
                        int middle = bank + (rightBound - bank) / 2;
                        resetX = leftSide ? -middle : middle;
                    }

                    this.setPosition(this.lap, this.segment, this.subPosition, resetX, 0);
                    this.move(256);
                    GameCanvas.respawnX = this.positionX;
                    this.hasHit = false;
                    this.jumping = false;
                    this.airHeight = 0;
                    clearMusicState();
                }
            } else if (!GameCanvas.raceFinished) {
                int cap;
                // A crashed rival or traffic car is held below 7/8 of the player's speed less
                // toSpeed(5), and never below zero.
                if ((cap = (GameCanvas.player.speed * 28 >> 5) - GameCanvas.toSpeed(5)) < this.speed) {
                    this.speed = cap;
                }

                if (this.speed <= 0) {
                    this.speed = 0;
                    this.lateralVel = 0;
                }

                // When the crash runs out the car recovers; a rival is also placed again at its
                // spot with zero speed.
                if (this.airHeight == 0) {
                    this.hasHit = false;
                    this.jumping = false;
                    if (this.mode == 1) {
                        this.setPosition(this.lap, this.segment, this.subPosition, this.positionX, 0);
                    }
                }
            }
        } else if (this.airHeight > 0) {
            // Hit recovery: hasHit clears when the countdown ends, so the next hit can set
            // bounceFlag.
            this.airHeight -= dt;
            if (this.airHeight <= 0) {
                this.hasHit = false;
            }
        }

        if (this.nudge != 0) {
            // A nudge of 100 moves the car 20 per update and is used up in 5 updates.
            this.positionX += this.nudge > 0 ? 20 : -20;
            this.nudge += this.nudge > 0 ? -20 : 20;
        }

        if (!GameCanvas.raceFinished) {
            int leftExtent = this.hitboxOffsets[5 + steerFrame];
            int rightExtent = this.hitboxOffsets[5 - steerFrame];
            int minX = this.positionX - leftExtent;
            int maxX = this.positionX + rightExtent;
            int leftLanes = GameCanvas.segmentFlags[this.segment] & 3;
            int leftOpen = (GameCanvas.segmentFlags[this.segment] & 32) >> 5;
            int rightLanes = GameCanvas.segmentFlags[this.segment] >> 2 & 3;
            int rightOpen = (GameCanvas.segmentFlags[this.segment] & 16) >> 4;
            if (this.mode == 0) {
                int leftEdge = -GameCanvas.roadHalfWidth + leftLanes * GameCanvas.laneWidth - (leftOpen * GameCanvas.laneWidth >> 1);
                int rightEdge = GameCanvas.roadHalfWidth - rightLanes * GameCanvas.laneWidth + (rightOpen * GameCanvas.laneWidth >> 1);
                // A solid edge hit on the ground scrapes (flag 64 left, 128 right) and locks the
                // curve yaw push for bumpLockTime; over an open verge or in the air the car is
                // only clamped, and its heading is straightened if no key is held.
                if (this.positionX < leftEdge + leftExtent) {
                    if (this.drift != 0) {
                        hitWall = true;
                    }

                    this.positionX = leftEdge + leftExtent;
                    if (leftOpen == 0 && this.airTime == 0) {
                        this.applyItemEffect(64);
                        this.bumpTimer = GameConstants.bumpLockTime;
                    } else if (this.steerInput == 0) {
                        this.yawRate = 0;
                        this.steerOffset = 0;
                    }
                }

                if (this.positionX > rightEdge - rightExtent) {
                    if (this.drift != 0) {
                        hitWall = true;
                    }

                    this.positionX = rightEdge - rightExtent;
                    if (rightOpen == 0 && this.airTime == 0) {
                        this.applyItemEffect(128);
                        this.bumpTimer = GameConstants.bumpLockTime;
                    } else if (this.steerInput == 0) {
                        this.yawRate = 0;
                        this.steerOffset = 0;
                    }
                }

                int bank;
                // Keeps the player out of the centre strip on whichever half it is on.
                if ((bank = this.getBankOffset()) > 0) {
                    if (this.positionX > 0) {
                        if (this.positionX < bank + leftExtent) {
                            this.applyItemEffect(64);
                            this.bumpTimer = GameConstants.bumpLockTime;
                            this.positionX = bank + leftExtent;
                        }
                    } else if (this.positionX > -bank - rightExtent) {
                        this.applyItemEffect(128);
                        this.bumpTimer = GameConstants.bumpLockTime;
                        this.positionX = -bank - rightExtent;
                    }
                }

                // Roadside objects are tested once, on entering a segment: within 100 of either
                // edge the car is pushed clear and scrapes, while a deeper overlap crashes it with
                // flag 16.
                if (this.prevSegment != this.segment) {
                    for (int i = 0; i < GameCanvas.objectsPerSegment; ++i) {
                        short object;
                        if (((object = GameCanvas.segmentObjects[this.segment * GameCanvas.objectsPerSegment + i]) & 0xf000) == 12288) {
                            boolean mirrored = (object & 0x800) != 0;
                            int id = object & 0xff;
                            if (GameCanvas.objectExtents[id] != null) {
                                int nearX;
                                int farX;
                                if (mirrored) {
                                    int leftBound = this.getLeftBound();
                                    nearX = -GameCanvas.objectExtents[id][1] + leftBound;
                                    farX = -GameCanvas.objectExtents[id][0] + leftBound;
                                } else {
                                    int rightBound = this.getRightBound();
                                    nearX = GameCanvas.objectExtents[id][0] + rightBound;
                                    farX = GameCanvas.objectExtents[id][1] + rightBound;
                                }

                                int overlapLeft = farX - minX;
                                int overlapRight = maxX - nearX;
                                if (overlapLeft > 0 && overlapRight > 0) {
                                    if (overlapLeft < 100) {
                                        this.positionX = farX + leftExtent;
                                        this.prevPositionX = this.positionX;
                                        this.applyItemEffect(64);
                                        if (this.drift != 0) {
                                            hitWall = true;
                                        }
                                    } else if (overlapRight < 100) {
                                        this.positionX = nearX - rightExtent;
                                        this.prevPositionX = this.positionX;
                                        this.applyItemEffect(128);
                                        if (this.drift != 0) {
                                            hitWall = true;
                                        }
                                    } else {
                                        this.applyItemEffect(16);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (this.mode == 0) {
            // Event overlay time advances; a looping event rewinds and any other clears when done.
            if (pendingEvent >= 0) {
                eventTimer += dt;
            }

            if (pendingEvent >= 0 && (eventElapsed += dt) > eventDuration) {
                if (eventLoop) {
                    eventElapsed -= eventDuration;
                } else {
                    clearMusicState();
                }
            }

            if (GameCanvas.raceFinished) {
                // after the finish the car slows down and drifts back to the grid centre
                this.lateralVel = 0;
                this.pitTimer = 0;
                // finishDecel is scaled by dt in 12-bit fixed point.
                this.speed -= GameConstants.finishDecel * dt >> 12;
                if (this.speed < 0) {
                    this.speed = 0;
                }

                this.targetSpeed = this.speed;
                this.updateBoost(dt, false);
                tickCounter += dt;
                // step is toSpeed(8) converted to a distance for this dt, as speedScaled is;
                // positionX moves by it toward the centre of the open lanes without overshooting.
                int step = this.speed == 0 ? 0 : MathUtil.fixedMul(GameCanvas.toSpeed(8), dt) / (10 * MathUtil.fixedOne / 1024);
                int target = getBankTarget();
                if (step != target) {
                    if (this.positionX < target) {
                        this.positionX += step;
                        if (this.positionX > target) {
                            this.positionX = target;
                        }
                    } else if (this.positionX > target) {
                        this.positionX -= step;
                        if (this.positionX < target) {
                            this.positionX = target;
                        }
                    }
                }

                if (!this.jumping) {
                    this.frameState = 1;
                    // Above toSpeed(60) the pose is scripted: after 300 ticks at centre it turns
                    // to -2 when right of centre or 2 otherwise, then gains a step every 200 ticks
                    // up to 4.
                    if (this.speed > GameCanvas.toSpeed(60)) {
                        if (steerFrame == 0) {
                            if (tickCounter > GameCanvas.toTicks(300)) {
                                if (this.positionX > 0) {
                                    steerFrame = -2;
                                } else {
                                    steerFrame = 2;
                                }
                                tickCounter = 0;
                            }
                        } else if (tickCounter > GameCanvas.toTicks(200)) {
                            tickCounter = 0;
                            if (steerFrame < 0) {
                                if (steerFrame > -4) {
                                    --steerFrame;
                                }
                            } else if (steerFrame > 0 && steerFrame < 4) {
                                ++steerFrame;
                            }
                        }

                        if (this.airTime == 0) {
                            this.updateSkids(dt, GameConstants.skidDuration, 1, steerFrame != 0 || recoveryTimer > GameConstants.recoveryTime - GameConstants.recoveryGrace);
                        }
                    } else {
                        resetSkids();
                    }
                }

                // Shift loops: climb while speed reaches the current gear's threshold, drop while
                // below the previous one. Example with speedSteps {0, 100, 200, 300}: speed 250 in
                // gear 1 climbs to gear 3 and stays there.
                if (this.speed != 0) {
                    if (this.gear <= 0) {
                        this.gear = 1;
                    }

                    while (this.gear < this.speedSteps.length - 1 && this.speed >= this.speedSteps[this.gear]) {
                        ++this.gear;
                    }

                    while (this.gear > 1 && this.speed < this.speedSteps[this.gear - 1]) {
                        --this.gear;
                    }
                    return;
                }

                this.gear = 1;
            } else {
                // Racing player.
                if (flashTimer > 0) {
                    flashTimer -= dt;
                }

                if (this.boostTimer > 0) {
                    this.boostTimer -= dt;
                }

                boolean onGround = this.airTime == 0;
                // keyStates 2, 3 and 4 are read as brake, left and right.
                byte brake = MathUtil.keyStates[2];
                byte left = MathUtil.keyStates[3];
                byte right = MathUtil.keyStates[4];
                if (this.bumpTimer <= GameConstants.bumpLockTime && this.bumpTimer > 0 && (left > 0 || right > 0)) {
                    this.bumpTimer = 0;
                }

                this.bumpTimer = countDown(this.bumpTimer, dt);
                this.spinTimer = countDown(this.spinTimer, dt);
                // While spinning, the steering keys count as released.
                if (this.spinTimer > 0 || GameCanvas.raceFinished) {
                    right = 0;
                    left = 0;
                    if (GameCanvas.raceFinished) {
                        brake = 0;
                    }
                }

                // Late in a crash the car brakes.
                if (this.jumping && this.airHeight < GameConstants.crashBrakeTime) {
                    brake = 1;
                }

                // A new press of either steering key restarts pressTimer; holding either adds dt.
                if (MathUtil.isKeyPressed(3) || MathUtil.isKeyPressed(4)) {
                    this.pressTimer = 0;
                }

                if (left > 0 || right > 0) {
                    this.pressTimer += dt;
                }

                if (this.drift == 0) {
                    // A drift starts on a curved segment when a steering key has been held for
                    // over 2000 at driftMinSpeed or more on the ground and matches the curve's
                    // sign: left on a positive curve gives drift -1, right on a negative one drift
                    // 1.
                    if (GameCanvas.driftEnabled && this.speed >= GameCanvas.driftMinSpeed && this.airTime == 0 && this.pressTimer > 2000 && GameCanvas.segmentCurves[this.segment] != 0) {
                        if (left > 0 && GameCanvas.segmentCurves[this.segment] > 0) {
                            this.drift = -1;
                            this.driftPending = true;
                            this.steerLocked = false;
                            this.steerStep = 0;
                            this.yawRate = 0;
                            this.turbo = 0;
                            GameCanvas.triggerEffect(1, 14, false);
                        } else if (right > 0 && GameCanvas.segmentCurves[this.segment] < 0) {
                            this.drift = 1;
                            this.driftPending = true;
                            this.steerLocked = false;
                            this.steerStep = 0;
                            this.yawRate = 0;
                            this.turbo = 0;
                            GameCanvas.triggerEffect(1, 14, false);
                        }
                    }
                } else {
                    // A drift ends on wall contact, below driftExitSpeed, in a crash, when the
                    // segment two ahead is straight, or when the curve turns the other way; both
                    // headings are straightened.
                    int curveAhead = GameCanvas.segmentCurves[(this.segment + 2) % GameCanvas.segmentCurves.length];
                    if (hitWall || this.speed < GameCanvas.driftExitSpeed || this.jumping || this.drift != 0 && curveAhead == 0
                            || this.drift == -1 && GameCanvas.segmentCurves[this.segment] < 0
                            || this.drift == 1 && GameCanvas.segmentCurves[this.segment] > 0) {
                        this.drift = 0;
                        this.driftPending = false;
                        this.steerLocked = false;
                        this.steerOffset = 0;
                        this.yawRate = this.steerOffset;
                        this.pressTimer = 0;
                        hitWall = false;
                    }
                }

                if (left > 0) {
                    this.steerInput = -1;
                } else if (right > 0) {
                    this.steerInput = 1;
                } else {
                    this.steerInput = 0;
                }

                int handlingLoss = 0;
                if (this.blockState != 0) {
                    handlingLoss = GameCanvas.sectorParam(this.sector, this.segment, 4);
                }

                // Steering per update is power cut by the off-road handling loss percent and
                // scaled by dt; drifting doubles it.
                int steerAmount = MathUtil.fixedMul(this.power * (100 - handlingLoss) / 100 << 1, dt) >> 1;
                if (this.drift != 0) {
                    steerAmount <<= 1;
                }

                int steer = this.steerInput * steerAmount;
                // With no steering, or when stopped, outside a drift, steerOffset closes half its
                // gap to yawRate each update and the camera turns by the same amount.
                if (this.drift == 0 && (steer == 0 || this.speed == 0)) {
                    int settle = this.yawRate - this.steerOffset;
                    this.steerOffset += settle >> 1;
                    GameCanvas.cameraYaw += settle >> 1;
                    this.pressTimer = 0;
                } else {
                    if (this.drift != 0 && steer != 0) {
                        // Steering during a drift keeps the recovery timer full, which keeps skid
                        // puffs coming.
                        recoveryTimer = GameConstants.recoveryTime;
                    }

                    if (this.drift != 0) {
                        int curve;
                        // Negative curve: while entering, steerOffset grows by driftYawStep until
                        // it passes min(-curve, driftMaxYaw), then is held there. After that it
                        // unwinds at half a step toward the next segment's limit while above it;
                        // otherwise the keys set the slide state.
                        if ((curve = GameCanvas.curveAt(this.segment)) < 0) {
                            if (this.driftPending) {
                                int limit = -curve < GameCanvas.driftMaxYaw ? -curve : GameCanvas.driftMaxYaw;
                                if (this.steerOffset > limit) {
                                    this.steerOffset = limit;
                                    this.driftPending = false;
                                } else {
                                    this.steerOffset += GameCanvas.driftYawStep;
                                }
                            } else {
                                int nextLimit = -GameCanvas.curveAt((this.segment + 1) % GameCanvas.segmentCount);
                                if (this.steerOffset > nextLimit) {
                                    this.steerLocked = true;
                                    this.steerOffset -= GameCanvas.driftYawStep >> 1;
                                    if (this.steerOffset < nextLimit) {
                                        this.steerOffset = nextLimit;
                                    }
                                } else {
                                    int previousStep = this.steerStep;
                                    this.steerStep = 1;
                                    this.yawRate = 2;
                                    if (MathUtil.keyStates[4] > 0) {
                                        this.steerStep = 3;
                                    } else if (MathUtil.keyStates[3] > 0) {
                                        this.steerStep = -2;
                                        this.yawRate = -1;
                                    }

                                    if (previousStep != this.steerStep) {
                                        this.turbo = 0;
                                    }
                                }
                            }
                        } else if (curve > 0) {
                            // Positive curve: the same steps with signs reversed.
                            if (this.driftPending) {
                                int limit = curve < GameCanvas.driftMaxYaw ? curve : GameCanvas.driftMaxYaw;
                                if (this.steerOffset < -limit) {
                                    this.steerOffset = -limit;
                                    this.driftPending = false;
                                } else {
                                    this.steerOffset -= GameCanvas.driftYawStep;
                                }
                            } else {
                                int nextLimit = -GameCanvas.curveAt((this.segment + 1) % GameCanvas.segmentCount);
                                if (this.steerOffset < nextLimit) {
                                    this.steerLocked = true;
                                    this.steerOffset += GameCanvas.driftYawStep >> 1;
                                    if (this.steerOffset > nextLimit) {
                                        this.steerOffset = nextLimit;
                                    }
                                } else {
                                    int previousStep = this.steerStep;
                                    this.steerStep = -1;
                                    this.yawRate = -2;
                                    if (MathUtil.keyStates[3] > 0) {
                                        this.steerStep = -3;
                                    } else if (MathUtil.keyStates[4] > 0) {
                                        this.steerStep = 2;
                                        this.yawRate = 1;
                                    }

                                    if (previousStep != this.steerStep) {
                                        this.turbo = 0;
                                    }
                                }
                            }
                        }
                    } else {
                        // Normal steering: the turn rate goes from steerRateLow to steerRateLow -
                        // steerRateRange as speed goes from steerLowSpeed to steerHighSpeed, e.g.
                        // steerRateLow - steerRateRange / 2 at the midpoint; both headings are
                        // held within a yaw limit that varies the same way with speed.
                        int lowSteerSpeed = GameCanvas.steerLowSpeed;
                        int highSteerSpeed = GameCanvas.steerHighSpeed;
                        int rate;
                        if (this.speed < lowSteerSpeed) {
                            rate = GameCanvas.steerRateLow;
                        } else if (this.speed > highSteerSpeed) {
                            rate = GameCanvas.steerRateHigh;
                        } else {
                            rate = GameCanvas.steerRateLow - GameCanvas.steerRateRange * GameCanvas.fromSpeed(this.speed - lowSteerSpeed) / GameCanvas.fromSpeed(highSteerSpeed - lowSteerSpeed);
                        }

                        int turn = MathUtil.fromFixed(steer * rate);
                        this.steerOffset += turn;
                        this.yawRate += turn;
                        int lowYawSpeed = GameCanvas.yawLowSpeed;
                        int highYawSpeed = GameCanvas.yawHighSpeed;
                        int yawLimit;
                        if (this.speed < lowYawSpeed) {
                            yawLimit = GameCanvas.yawLimitLow;
                        } else if (this.speed > highYawSpeed) {
                            yawLimit = GameCanvas.yawLimitHigh;
                        } else {
                            yawLimit = GameCanvas.yawLimitLow - GameCanvas.yawLimitRange * (this.speed - lowYawSpeed) / (highYawSpeed - lowYawSpeed);
                        }

                        if (this.yawRate < -yawLimit) {
                            this.yawRate = -yawLimit;
                        }

                        if (this.steerOffset < -yawLimit) {
                            this.steerOffset = -yawLimit;
                        }

                        if (this.yawRate > yawLimit) {
                            this.yawRate = yawLimit;
                        }

                        if (this.steerOffset > yawLimit) {
                            this.steerOffset = yawLimit;
                        }
                    }
                }

                if (this.pitTimer > 0) {
                    this.pitTimer -= dt;
                }

                // Boost starts when pressed with a gear engaged and no boost running, and lasts
                // boostTime; without the press the car returns to driving once the timer is out.
                int previousState = this.frameState;
                if (!this.jumping) {
                    if (GameCanvas.boostPressed() && this.gear != 0) {
                        if (this.pitTimer <= 0) {
                            this.frameState = 3;
                            this.pitTimer = GameConstants.boostTime;
                        }
                    } else if (this.pitTimer <= 0) {
                        this.frameState = 2;
                    }
                }

                // Braking cancels any boost and enters state 1 once, restarting the recovery
                // timer; effect 11 plays only for a brake value of 1.
                if (brake > 0) {
                    if (this.frameState > 2) {
                        this.pitTimer = 0;
                    }

                    if (this.frameState != 1) {
                        recoveryTimer = GameConstants.recoveryTime;
                        this.frameState = 1;
                        if (brake == 1) {
                            GameCanvas.triggerEffect(1, 11, false);
                        }
                    }
                }

                int previousGear = this.gear;
                if (this.speed == 0) {
                    this.gear = 1;
                } else {
                    if (this.gear <= 0) {
                        this.gear = 1;
                    }

                    while (this.gear < this.speedSteps.length - 1 && this.speed >= this.speedSteps[this.gear]) {
                        ++this.gear;
                    }

                    while (this.gear > 1 && this.speed < this.speedSteps[this.gear - 1]) {
                        --this.gear;
                    }

                    // A shift pauses acceleration for 2000 through boostTimer.
                    if (this.gear != previousGear) {
                        this.boostTimer = 2000;
                    }
                }

                // In the air (not crashing) the target is the current speed; in boost it gains the
                // margin between speedCap and the top gear's threshold; braking targets 0.
                if (!onGround && !this.jumping) {
                    this.targetSpeed = this.speed;
                } else if (this.frameState >= 2) {
                    this.targetSpeed = this.getTargetSpeed();
                    if (this.frameState == 3) {
                        this.targetSpeed = this.targetSpeed + this.speedCap - this.speedSteps[this.speedSteps.length - 1];
                    }
                } else {
                    this.targetSpeed = 0;
                }

                // Off the road the target is cut by the sector's penalty percent, halved when only
                // partly off, and the jitter ticks.
                if (this.blockState != 0 && this.frameState != 1 && onGround) {
                    int penalty = GameCanvas.sectorParam(this.sector, this.segment, 7);
                    if (this.blockState == 1) {
                        this.targetSpeed = this.targetSpeed * (100 - penalty / 2) / 100;
                    } else {
                        this.targetSpeed = this.targetSpeed * (100 - penalty) / 100;
                    }

                    this.updateSmoke(dt);
                }

                // Pressing on from standstill restarts the recovery timer and plays effect 14.
                if (this.frameState > 1 && this.speed == 0) {
                    recoveryTimer = GameConstants.recoveryTime;
                    GameCanvas.triggerEffect(1, 14, false);
                }

                // Recovery counts down only outside drifts and is dropped when braking or coasting
                // below toSpeed(50).
                if (recoveryTimer > 0) {
                    if (this.drift == 0) {
                        recoveryTimer -= dt;
                    }

                    if (this.frameState < 2 && this.speed < GameCanvas.toSpeed(50)) {
                        recoveryTimer = 0;
                    }
                }

                // Entering boost adds an eighth of the current speed at once, up to speedCap.
                if (previousState != this.frameState && this.frameState == 3) {
                    this.speed += this.speed >> 3;
                    if (this.speed >= this.speedCap) {
                        this.speed = this.speedCap;
                    }
                }

                this.updateBoost(dt, true);
                boolean grounded = this.airTime == 0;
                // Hard limit roadMargin beyond the road's half width on either side.
                if (this.positionX >= GameCanvas.roadHalfWidth + GameCanvas.roadMargin) {
                    this.positionX = GameCanvas.roadHalfWidth + GameCanvas.roadMargin;
                } else if (this.positionX <= -(GameCanvas.roadHalfWidth + GameCanvas.roadMargin)) {
                    this.positionX = -(GameCanvas.roadHalfWidth + GameCanvas.roadMargin);
                }

                // The view tilt eases toward twice the negated curve of the player's segment, and
                // viewAngle combines it with the camera yaw.
                int tiltTarget = -GameCanvas.segmentCurves[GameCanvas.player.segment] << 1;
                GameCanvas.curveTilt = GameCanvas.lerp(GameCanvas.curveTilt, tiltTarget, MathUtil.blendStep >> 3);
                GameCanvas.viewAngle = GameCanvas.cameraYaw + GameCanvas.curveTilt;
                int yawDiff = this.steerOffset - GameCanvas.cameraYaw;
                lastSteer = steerFrame;
                steerFrame = 0;
                // The pose target is the largest threshold the heading gap to the camera reaches,
                // with its sign; e.g. a gap between steerThreshold2 and steerThreshold3 gives ±2.
                if (yawDiff <= -GameCanvas.steerThreshold4) {
                    steerFrame = -4;
                } else if (yawDiff <= -GameCanvas.steerThreshold3) {
                    steerFrame = -3;
                } else if (yawDiff <= -GameCanvas.steerThreshold2) {
                    steerFrame = -2;
                } else if (yawDiff <= -GameCanvas.steerThreshold1) {
                    steerFrame = -1;
                } else if (yawDiff >= GameCanvas.steerThreshold4) {
                    steerFrame = 4;
                } else if (yawDiff >= GameCanvas.steerThreshold3) {
                    steerFrame = 3;
                } else if (yawDiff >= GameCanvas.steerThreshold2) {
                    steerFrame = 2;
                } else if (yawDiff >= GameCanvas.steerThreshold1) {
                    steerFrame = 1;
                }

                // the steering frame moves at most one step per update
                if (steerFrame < lastSteer) {
                    steerFrame = lastSteer - 1;
                } else if (steerFrame > lastSteer) {
                    steerFrame = lastSteer + 1;
                }

                // Normal steering stops at pose ±3; only a drift reaches ±4.
                int maxFrame = 3;
                if (this.drift == -1 || this.drift == 1) {
                    maxFrame = 4;
                }

                if (steerFrame > maxFrame) {
                    steerFrame = maxFrame;
                }

                if (steerFrame < -maxFrame) {
                    steerFrame = -maxFrame;
                }

                // Touching down locks steering for landSpinTime and plays effect 15.
                if (this.landed) {
                    this.spinTimer = GameConstants.landSpinTime;
                    GameCanvas.vibrate(400, 0, 2, 4);
                    GameCanvas.triggerEffect(1, 15, false);
                }

                // On the plain surface puffs come only in the first recoveryGrace of recovery or
                // when centred with the target under half the speed; off-road they come whenever
                // moving, and in the air or a crash they are cleared.
                if (grounded && !this.jumping) {
                    int surface = 2;
                    if (this.blockState != 0) {
                        surface = GameCanvas.sectorParam(this.sector, this.segment, 10);
                    }

                    if (surface == 2) {
                        this.updateSkids(dt, GameConstants.skidDuration, 1, this.speed > 0 && (recoveryTimer > GameConstants.recoveryTime - GameConstants.recoveryGrace || steerFrame == 0 && this.targetSpeed < this.speed >> 1));
                    } else {
                        this.updateSkids(dt, GameConstants.skidDuration, 1, this.speed > 0);
                    }
                } else {
                    resetSkids();
                }

                // Camera follow: in a drift it trails steerOffset by driftCameraLag and, once the
                // drift is established, is kept from crossing 0. Without steering, steerOffset
                // returns to the camera 5 per update. While steering, the camera is held within
                // cameraLag of steerOffset and, beyond cameraDeadZone, closes a sixteenth of the
                // gap.
                if (!this.jumping) {
                    int cameraDiff = this.steerOffset - GameCanvas.cameraYaw;
                    if (this.drift != 0) {
                        if (this.driftPending) {
                            if (cameraDiff > GameCanvas.driftCameraLag) {
                                GameCanvas.cameraYaw = GameCanvas.lerp(GameCanvas.cameraYaw, this.steerOffset - GameCanvas.driftCameraLag, MathUtil.blendStep >> 1);
                            } else if (cameraDiff < -GameCanvas.driftCameraLag) {
                                GameCanvas.cameraYaw = GameCanvas.lerp(GameCanvas.cameraYaw, this.steerOffset + GameCanvas.driftCameraLag, MathUtil.blendStep >> 1);
                            }
                        } else if (this.drift == -1) {
                            if ((GameCanvas.cameraYaw = GameCanvas.lerp(GameCanvas.cameraYaw, this.steerOffset + GameCanvas.driftCameraLag, MathUtil.blendStep >> 1)) > 0) {
                                GameCanvas.cameraYaw = 0;
                            }
                        } else if ((GameCanvas.cameraYaw = GameCanvas.lerp(GameCanvas.cameraYaw, this.steerOffset - GameCanvas.driftCameraLag, MathUtil.blendStep >> 1)) < 0) {
                            GameCanvas.cameraYaw = 0;
                        }
                    } else if (this.steerInput == 0) {
                        if (cameraDiff > 0) {
                            this.steerOffset -= 5;
                            if (this.steerOffset < GameCanvas.cameraYaw) {
                                this.steerOffset = GameCanvas.cameraYaw;
                            }
                        } else if (cameraDiff < 0) {
                            this.steerOffset += 5;
                            if (this.steerOffset > GameCanvas.cameraYaw) {
                                this.steerOffset = GameCanvas.cameraYaw;
                            }
                        }
                    } else if (cameraDiff > GameCanvas.cameraLag) {
                        GameCanvas.cameraYaw = this.steerOffset - GameCanvas.cameraLag;
                    } else if (cameraDiff < -GameCanvas.cameraLag) {
                        GameCanvas.cameraYaw = this.steerOffset + GameCanvas.cameraLag;
                    } else if (MathUtil.abs(cameraDiff) > GameCanvas.cameraDeadZone) {
                        GameCanvas.cameraYaw += cameraDiff / 16;
                    }
                }

                // The jitter also ticks while airborne.
                if (this.speed > 0 && this.airTime != 0) {
                    this.updateSmoke(dt);
                }
            }
            return;
        }

        // Rival: after the finish it matches the player's speed, while crashing it drifts toward
        // the player's x, and otherwise it paces itself as below.
        if (this.mode == 1) {
            if (this.active) {
                if (GameCanvas.raceFinished) {
                    this.speed = this.targetSpeed = GameCanvas.player.speed;
                    this.lateralVel = 0;
                    this.updateBoost(dt, false);
                } else if (this.jumping) {
                    this.updateBoost(dt, false);
                    int pull;
                    // The pull toward the player is capped at 5 before the second blend.
                    if ((pull = GameCanvas.lerp(0, GameCanvas.player.positionX - this.positionX, 10)) > 5) {
                        pull = 5;
                    }

                    this.positionX += GameCanvas.lerp(0, pull, 10);
                } else {
                    // Same shift loops as the player.
                    while (this.gear < this.speedSteps.length - 1 && this.speed >= this.speedSteps[this.gear]) {
                        ++this.gear;
                    }

                    while (this.gear > 1 && this.speed < this.speedSteps[this.gear - 1]) {
                        --this.gear;
                    }

                    int gearSpeed = this.getTargetSpeed();
                    // Base target is engineBase percent of the gear's speed; updateAi may then
                    // shift the car, and a dodge holds the current speed.
                    this.targetSpeed = this.engineBase * gearSpeed / 100;
                    this.updateAi(100);
                    if (this.active && !this.jumping) {
                        if (this.aiAction != -1) {
                            this.targetSpeed = this.speed;
                        } else {
                            Car player = GameCanvas.player;
                            Car[] cars = GameCanvas.cars;
                            int playerMax = player.maxSpeed;
                            int playerSpeed;
                            if ((playerSpeed = player.speed) > playerMax) {
                                playerSpeed = playerMax;
                            }

                            // Pacing: rankFactor is fixedOne * (cars - index) / cars, e.g. 6/8 of
                            // fixedOne for index 2 of 8. pace blends from 2/3 of the player's
                            // speed (capped at its maxSpeed) up to all of it by that factor, bonus
                            // blends from -2 to 8 by difficulty, and a boosting player takes 10
                            // points off.
                            int gap = this.distanceTo(player);
                            int rankFactor = MathUtil.fixedOne * (cars.length - this.index) / cars.length;
                            int pace = GameCanvas.lerp((playerSpeed << 1) / 3, playerSpeed, rankFactor);
                            int bonus = GameCanvas.lerp(-2, 8, MathUtil.fixedOne * GameCanvas.difficulty / 100);
                            int boostPenalty = 0;
                            if (GameCanvas.player.frameState == 3) {
                                boostPenalty = 10;
                            }

                            int zone = this.getTrackZone();
                            int playerZone = player.getTrackZone();
                            // A rival on a different fork branch from the player is switched to
                            // mode 4.
                            if (this.aiMode != 1 && this.aiMode != 4 && zone != 0 && zone != playerZone) {
                                this.aiMode = 4;
                            }

                            switch (this.aiMode) {
                                // Mode 1: 90 to 100 percent of pace, at least 30 percent of
                                // maxSpeed.
                                case 1:
                                    this.targetSpeed = pace * GameCanvas.lerp(90, 100, rankFactor) / 100;
                                    if (this.targetSpeed <= this.maxSpeed * 30 / 100) {
                                        this.targetSpeed = this.maxSpeed * 30 / 100;
                                    }

                                    this.frameState = 2;
                                    break;
                                // Mode 2: 80 to 85 percent of pace plus bonus, at least
                                // aiSpeedMin.
                                case 2:
                                    this.targetSpeed = pace * (GameCanvas.lerp(80, 85, rankFactor) + bonus - boostPenalty) / 100;
                                    if (this.targetSpeed < aiSpeedMin) {
                                        this.targetSpeed = aiSpeedMin;
                                    }

                                    this.frameState = 2;
                                    break;
                                // Mode 3: 100 to 105 percent of pace, or 103 to 109 within one
                                // segment (gap 1024 or less) of the player, maxSpeed while the
                                // player crashes, at least aiSpeedFloor; speed jumps straight to
                                // the target.
                                case 3:
                                    if (!player.jumping) {
                                        if (gap > 1024) {
                                            this.targetSpeed = pace * (GameCanvas.lerp(100, 105, rankFactor) + bonus - boostPenalty) / 100;
                                        } else {
                                            this.targetSpeed = pace * (GameCanvas.lerp(103, 109, rankFactor) + bonus - boostPenalty) / 100;
                                        }
                                    } else {
                                        this.targetSpeed = this.maxSpeed;
                                    }

                                    if (this.targetSpeed < aiSpeedFloor) {
                                        this.targetSpeed = aiSpeedFloor;
                                    }

                                    this.speed = this.targetSpeed;
                                    this.frameState = 2;
                                    break;
                                // Mode 4: 85 to 99 percent of pace, kept between aiSpeedCap and
                                // maxSpeed.
                                case 4:
                                    this.frameState = 2;
                                    this.targetSpeed = pace * (GameCanvas.lerp(85, 99, rankFactor) + bonus - boostPenalty) / 100;
                                    if (this.targetSpeed < aiSpeedCap) {
                                        this.targetSpeed = aiSpeedCap;
                                    }

                                    if (this.targetSpeed > this.maxSpeed) {
                                        this.targetSpeed = this.maxSpeed;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    }

                    // The same extent bounds both sides here, along with the centre strip.
                    int extent = this.hitboxOffsets[5 + steerFrame];
                    int minX = this.getLeftBound() + extent;
                    int maxX = this.getRightBound() - extent;
                    if (this.positionX < minX) {
                        this.positionX = minX;
                    }

                    if (this.positionX > maxX) {
                        this.positionX = maxX;
                    }

                    int bank;
                    if ((bank = this.getBankOffset()) > 0) {
                        if (this.positionX > 0) {
                            if (this.positionX < bank + extent) {
                                this.positionX = bank + extent;
                            }
                        } else if (this.positionX > -bank - extent) {
                            this.positionX = -bank - extent;
                        }
                    }

                    this.updateBoost(dt, true);
                }
            }

            // A rival resolves contact only with the player, and not while crashing.
            if (!this.jumping) {
                this.resolveCollision(GameCanvas.player, false);
                return;
            }
        } else if (this.mode == 2) {
            // Traffic snapshots its prev fields here, since updateBoost is not called for it.
            if (this.active) {
                this.prevPositionX = this.positionX;
                this.prevSegment = this.segment;
                this.prevSubPosition = this.subPosition;
                this.prevLap = this.lap;
                // A hit turns into state 3 when crashing, otherwise state 1.
                if (this.hasHit) {
                    if (this.jumping) {
                        this.state = 3;
                    } else {
                        this.state = 1;
                    }

                    this.hasHit = false;
                } else {
                    if (this.speed != this.targetSpeed) {
                        // Speed moves toward the target by trafficAccel per dt without
                        // overshooting.
                        int step = MathUtil.fromFixed(GameConstants.trafficAccel * dt);
                        if (this.speed < this.targetSpeed) {
                            this.speed += step;
                            if (this.speed > this.targetSpeed) {
                                this.speed = this.targetSpeed;
                            }
                        } else {
                            this.speed -= step;
                            if (this.speed < this.targetSpeed) {
                                this.speed = this.targetSpeed;
                            }
                        }
                    }

                    int sideOffset = 0;
                    // Fleeing heads to 200 beyond the bound on the side away from the player,
                    // halving the target speed each update once within 100 of that point.
                    if (this.state == 1) {
                        int escapeX;
                        if (GameCanvas.player.positionX - this.positionX < 0) {
                            escapeX = this.getRightBound() + 200;
                            if (this.positionX > escapeX - 100) {
                                this.targetSpeed >>= 1;
                            }
                        } else {
                            escapeX = this.getLeftBound() - 200;
                            if (this.positionX < escapeX + 100) {
                                this.targetSpeed >>= 1;
                            }
                        }

                        sideOffset = escapeX - this.positionX;
                    }

                    // A crashed car deactivates with x clamped to ±1024.
                    if (this.state == 3) {
                        this.active = false;
                        if (this.positionX > 1024) {
                            this.positionX = 1024;
                        } else if (this.positionX < -1024) {
                            this.positionX = -1024;
                        }
                    } else if (this.state != 1) {
                        sideOffset = this.gridX - this.positionX;
                    }

                    // lateralVel is blended with GameCanvas.lerp toward the remaining sideways
                    // offset by dt << 2, then moves the car.
                    this.lateralVel = GameCanvas.lerp(this.lateralVel, sideOffset, dt << 2);
                }

                this.positionX += MathUtil.fromFixed(this.lateralVel * dt);
                this.updateAi(100);
                // speedScaled is the track distance for this dt, negative for oncoming cars.
                this.speedScaled = MathUtil.fixedMul(this.speed, dt) / (10 * MathUtil.fixedOne / 1024);
                this.move(this.speedScaled);
                int gap;
                // Traffic deactivates once more than 1500 behind or 10740 ahead of the player.
                if ((gap = this.distanceTo(GameCanvas.player)) < -1500 || gap > 10740) {
                    this.active = false;
                }
            } else if ((GameCanvas.trafficTimer -= dt) <= 0 && GameCanvas.trafficCount > 0) {
                GameCanvas.trafficTimer = GameConstants.trafficInterval;
                // 40 percent of spawns are oncoming; same-direction cars appear 1000 behind the
                // player when it is at a quarter of topSpeed or less, otherwise 10240 ahead.
                boolean oncoming = MathUtil.randomRange(0, 100) < 40;
                boolean playerFast = GameCanvas.player.speed > GameCanvas.player.topSpeed >> 2;
                if (!GameCanvas.raceFinished && (GameCanvas.raceType != 4 && GameCanvas.raceType != 3)) {
                    this.lateralVel = 0;
                    this.speedChange = 0;
                    this.speedScaled = 0;
                    this.airTime = 0;
                    int advance = !oncoming && !playerFast ? -1000 : 10240;
                    this.lap = GameCanvas.player.lap;
                    Car player = GameCanvas.player;
                    this.segment = player.segment;
                    this.subPosition = player.subPosition;
                    this.move(advance);
                    this.prevSubPosition = this.subPosition;
                    this.prevSegment = this.segment;
                    this.prevPositionX = this.positionX;
                    this.prevLap = this.lap;
                    this.side = oncoming;
                    int halfLanes = GameCanvas.laneCount >> 1;
                    int laneRoll = MathUtil.randomRange(1, halfLanes + 1);
                    // laneRoll sets both lane and speed: trafficMaxSpeed - laneRoll * (max - min)
                    // / halfLanes, e.g. max 100, min 40 and halfLanes 2 give 70 for roll 1 and 40
                    // for roll 2. Oncoming cars move backwards at an eighth of it.
                    this.speed = GameConstants.trafficMaxSpeed - laneRoll * (GameConstants.trafficMaxSpeed - GameConstants.trafficMinSpeed) / halfLanes;
                    if (oncoming) {
                        this.speed = -(this.speed >> 3);
                    }

                    this.targetSpeed = this.speed;
                    int spawnSegment = this.segment;
                    int remaining = laneRoll;
                    byte lanes = GameCanvas.laneCount;
                    int leftClosed = GameCanvas.segmentFlags[spawnSegment] & 3;
                    int rightClosed = GameCanvas.segmentFlags[spawnSegment] >> 2 & 3;
                    // pick the rolled lane on the car's half of the road, or the first open one there
                    int lane = -1;
                    // Oncoming cars use lanes 0 to laneCount / 2, others the lanes above; counting
                    // reaches the laneRoll-th lane on that half, and if it is closed the next open
                    // one is taken.
                    for (int l = 0; l < lanes && (!oncoming || l <= lanes >> 1); l++) {
                        if ((oncoming || l > lanes >> 1) && --remaining <= 0 && l > leftClosed - 1 && l < lanes - rightClosed) {
                            lane = l;
                            break;
                        }
                    }

                    // If none qualified, the first open lane on that half is used; with none at
                    // all the car stays inactive.
                    if (lane < 0) {
                        for (int l = 0; l < GameCanvas.laneCount && (!oncoming || l <= lanes >> 1); l++) {
                            if ((oncoming || l > lanes >> 1) && l > leftClosed - 1 && l < lanes - rightClosed) {
                                lane = l;
                                break;
                            }
                        }
                    }

                    if (lane >= 0) {
                        this.positionX = GameCanvas.firstLaneX + GameCanvas.laneWidth * lane;
                        this.gridX = this.positionX;
                        this.lateralVel = 0;
                        this.state = 0;
                        this.active = true;
                        this.jumping = false;
                    }
                }
            }

            // Active traffic resolves contact with every car.
            if (!this.jumping && this.active) {
                for (int i = 0; i < GameCanvas.cars.length; ++i) {
                    if (GameCanvas.cars[i] != null && this.active) {
                        this.resolveCollision(GameCanvas.cars[i], false);
                    }
                }
            }
        }
    }

    /**
     * Integrates one update of motion for the player and rivals: snapshots the prev fields, moves
     * speed toward targetSpeed by drag, surface loss or the gear's acceleration rate, applies
     * curve slowing and slipstream, moves the car sideways and along the track, runs the airtime
     * model, then sets blockState and sector from the road bounds. applyCurvePush enables the
     * player's curve push.
     */
    private void updateBoost(int dt, boolean applyCurvePush) {
        this.prevPositionX = this.positionX;
        this.prevSubPosition = this.subPosition;
        this.prevSegment = this.segment;
        this.prevLap = this.lap;
        this.prevSpeed = this.speed;
        // dt is at least 1 because airVelocity is divided by it below.
        if (dt <= 0) {
            dt = 1;
        }

        int gripLoss = 0;
        if (this.blockState != 0) {
            gripLoss = GameCanvas.sectorParam(this.sector, this.segment, 9);
        }

        int slope = MathUtil.toDegrees(GameCanvas.segmentSlopes[this.segment]);
        // drag is thrust cut by the sector's grip loss percent, plus 4 percent per degree of
        // slope; e.g. thrust 1000, no loss and 5 degrees give 1200.
        int drag = this.thrust * (100 - gripLoss) / 100 * (100 + (slope << 2)) / 100;
        int accel;
        if (this.boostTimer > 0) {
            accel = 0;
        } else {
            int traction = 100;
            if (this.blockState != 0) {
                traction = GameCanvas.sectorParam(this.sector, this.segment, 8);
            }

            // The rate is the gear's speed band over the traction-weighted ratio, at least 1; e.g.
            // band 100 to 200, traction 100 and ratio 2 give 100 * 100 / 200 = 50 per dt.
            int ratio = this.gearRatios[this.gear];
            int lowStep = this.gear <= 1 ? 0 : this.speedSteps[this.gear - 1];
            int highStep = this.speedSteps[this.gear];
            // aiMode 1 rivals get ratio and shift speed blended by grid position.
            if (this.mode == 1 && this.aiMode == 1) {
                int position = 8 - GameCanvas.cars.length + this.index;
                int factor = MathUtil.fixedOne * (GameCanvas.cars.length - position) / GameCanvas.cars.length;
                ratio = GameCanvas.lerp(ratio * 12 / 10, ratio * 3 / 4, factor);
                highStep = GameCanvas.lerp((highStep << 3) / 10, highStep * 11 / 10, factor);
            }

            int rate;
            if ((rate = (highStep - lowStep) * 100 / (traction * ratio)) == 0) {
                rate = 1;
            }

            accel = rate;
        }

        boolean surfaceSlowdown;
        // Surface slowdown: on entering a non-plain surface the car loses sectorParam 5 percent of
        // its speed, spread over sectorParam 6 in frameTime steps; below speed 10 or during hit
        // recovery it is off.
        if (GameCanvas.fromSpeed(this.speed) < 10) {
            surfaceSlowdown = false;
        } else if (this.airHeight > 0) {
            surfaceSlowdown = false;
        } else {
            int surface = 2;
            if (this.blockState != 0) {
                surface = GameCanvas.sectorParam(this.sector, this.segment, 10);
            }

            if (surface != this.boostState) {
                this.boostState = surface;
                if (surface == 2) {
                    surfaceSlowdown = false;
                } else {
                    this.boostDuration = GameCanvas.sectorParam(this.sector, this.segment, 6);
                    this.boostAmount = GameCanvas.sectorParam(this.sector, this.segment, 5) * this.speed / 100 * GameCanvas.frameTime / this.boostDuration;
                    surfaceSlowdown = true;
                }
            } else {
                this.boostDuration -= GameCanvas.frameTime;
                if (this.boostDuration > 0) {
                    surfaceSlowdown = true;
                } else {
                    this.boostDuration = 0;
                    surfaceSlowdown = false;
                }
            }
        }

        if (this.mode == 1) {
            if (this.jumping && this.airHeight < GameConstants.crashBrakeTime) {
                this.targetSpeed = 0;
                this.speed = 0;
            }

            drag = drag * this.engineScale / 100;
        }

        // Slipstream: a rival up to 3072 ahead of the player and within 256 sideways, both above
        // slipstreamSpeed, loses speed / 400 each update.
        if (this.mode == 1) {
            Car player = GameCanvas.player;
            int playerSpeed = player.speed;
            int ownSpeed = this.speed;
            int gap;
            if (playerSpeed >= GameCanvas.slipstreamSpeed && ownSpeed >= GameCanvas.slipstreamSpeed && (gap = this.distanceTo(player)) >= 0 && gap <= 3072
                    && MathUtil.abs(this.positionX - player.positionX) < 256) {
                this.speed -= this.speed / 100 >> 2;
            }
        }

        // On a curve at curveMinSpeed or more, the target drops to speed / 800 below the current
        // speed, not under curveMinSpeed; the player is affected only while steering.
        if (GameCanvas.segmentCurves[this.segment] != 0
                && (this.mode == 0 && (GameCanvas.segmentCurves[this.segment] > 0 && this.steerInput != 0 || GameCanvas.segmentCurves[this.segment] < 0 && this.steerInput != 0) || this.mode == 1 || this.mode == 2)
                && this.speed >= GameCanvas.curveMinSpeed) {
            this.targetSpeed = this.speed - (this.speed / 100 >> 3);
            if (this.targetSpeed < GameCanvas.curveMinSpeed) {
                this.targetSpeed = GameCanvas.curveMinSpeed;
            }
        }

        // Coasting to a target of 0 uses drag; otherwise speed steps toward the target by dt *
        // accel. Slowing is 0.75 of that on a straight or in an on-road drift, 1.75 on a curve
        // while the player steers, and 1 otherwise, e.g. 100 becomes 75 or 175.
        if (this.targetSpeed == 0) {
            this.speedChange = -MathUtil.fromFixed(drag * dt);
            this.speed += this.speedChange;
            if (this.speed > this.maxSpeed) {
                this.speed = this.maxSpeed;
            }

            if (this.speed < 0) {
                this.speed = 0;
            }
        } else if (surfaceSlowdown) {
            this.speed -= this.boostAmount;
        } else if (this.targetSpeed < this.speed) {
            this.speedChange = dt * accel;
            if (GameCanvas.segmentCurves[this.segment] != 0 && (this.drift == 0 || this.blockState == 2)) {
                if (this.mode == 0 && (GameCanvas.segmentCurves[this.segment] > 0 && this.steerInput != 0 || GameCanvas.segmentCurves[this.segment] < 0 && this.steerInput != 0)) {
                    this.speed -= this.speedChange + (this.speedChange >> 1) + (this.speedChange >> 2);
                } else {
                    this.speed -= this.speedChange;
                }
            } else {
                this.speed -= (this.speedChange >> 1) + (this.speedChange >> 2);
            }

            if (this.speed < this.targetSpeed) {
                this.speed = this.targetSpeed;
            }
        } else {
            this.speed += dt * accel;
            if (this.speed > this.targetSpeed) {
                this.speed = this.targetSpeed;
            }
        }

        // speed above the top limit only counts a third for movement
        int effectiveSpeed = this.speed > GameCanvas.toSpeed(250) ? GameCanvas.toSpeed(250) + (this.speed - GameCanvas.toSpeed(250)) / 3 : this.speed;
        // The player is pushed sideways on curves in proportion to speed and curve, at most 40 per
        // update, 30 off-road.
        if (this.mode == 0 && applyCurvePush) {
            int curveFactor = MathUtil.toFixed(GameCanvas.segmentCurves[this.segment]) / GameConstants.curveDivisor;
            int push = MathUtil.fromFixed(MathUtil.fixedMul(MathUtil.fixedMul(3300, MathUtil.toFixed(effectiveSpeed) / GameConstants.speedDivisor), curveFactor) * dt * 50 / 100);
            if (this == GameCanvas.player) {
                if (push > 40) {
                    push = 40;
                }

                if (this.blockState != 0 && push > 30) {
                    push = 30;
                }
            }

            this.positionX += push;
        }

        int slopeBefore;
        if (this.mode == 0) {
            int yaw = this.yawRate;
            // Travel is split by yawRate into a sideways step and a forward distance; the cosine
            // gets the angle moved into the non-negative range.
            this.speedScaled = MathUtil.fixedMul(effectiveSpeed, dt) / (10 * MathUtil.fixedOne / 1024);
            int sideStep = MathUtil.fixedMul(MathUtil.sin(yaw), this.speedScaled);
            // Drifting: the sideways step is turbo, blended toward a slide speed set by
            // steerStep's magnitude (1: toSpeed(52), 2: toSpeed(-10), 3: toSpeed(55), 0 while
            // locked) and signed by steerStep, and the full distance goes forward.
            if (this.drift != 0) {
                int driftSpeed = 0;
                if (!this.steerLocked) {
                    if (MathUtil.abs(this.steerStep) == 1) {
                        driftSpeed = MathUtil.fixedMul(GameCanvas.toSpeed(52), dt) / (10 * MathUtil.fixedOne / 1024);
                    } else if (MathUtil.abs(this.steerStep) == 2) {
                        driftSpeed = MathUtil.fixedMul(GameCanvas.toSpeed(-10), dt) / (10 * MathUtil.fixedOne / 1024);
                    } else if (MathUtil.abs(this.steerStep) == 3) {
                        driftSpeed = MathUtil.fixedMul(GameCanvas.toSpeed(55), dt) / (10 * MathUtil.fixedOne / 1024);
                    }
                }

                this.turbo = GameCanvas.lerp(this.turbo, driftSpeed, MathUtil.blendStep);
                sideStep = this.steerStep > 0 ? this.turbo : -this.turbo;
            }

            // No sideways step while spinning, or while the player is crashing.
            if (this.spinTimer <= 0 && (this != GameCanvas.player || !this.jumping)) {
                this.positionX += sideStep;
            }

            int forward = MathUtil.fromFixed(MathUtil.cos(yaw < 0 ? yaw + MathUtil.fullAngle : yaw) * this.speedScaled);
            if (this.drift != 0) {
                forward = this.speedScaled;
            }

            this.speedScaled = forward;
            slopeBefore = GameCanvas.segmentSlopes[this.segment];
            this.move(this.speedScaled);
            this.prevSlope = GameCanvas.segmentSlopes[this.segment];
        } else {
            int yaw = this.yawRate;
            this.speedScaled = MathUtil.fixedMul(effectiveSpeed, dt) / (10 * MathUtil.fixedOne / 1024);
            int sideStep = MathUtil.fixedMul(MathUtil.sin(yaw), this.speedScaled);
            int forward = MathUtil.fromFixed(MathUtil.cos(yaw < 0 ? yaw + MathUtil.fullAngle : yaw) * this.speedScaled);
            this.positionX += sideStep;
            slopeBefore = GameCanvas.segmentSlopes[this.segment];
            this.move(forward);
            this.prevSlope = GameCanvas.segmentSlopes[this.segment];
        }

        this.landed = false;
        // The launch needs a slope drop of over 4 degrees while moving forward; airVelocity starts
        // from the previous slope's sine times the distance per dt, and airTime from one update of
        // it less the new slope's rise over subPosition.
        if (this.airTime == 0) {
            // a sharp drop in slope launches the car
            if (slopeBefore - this.prevSlope > MathUtil.toAngle(4) && this.speedScaled > 0) {
                this.airVelocity = MathUtil.sin(slopeBefore) * this.speedScaled / dt;
                this.airTime = MathUtil.fromFixed(MathUtil.fromFixed(this.airVelocity) * dt);
                this.airTime -= MathUtil.fromFixed(MathUtil.sin(this.prevSlope) * this.subPosition);
                this.peakAir = this.airTime;
            }
        } else {
            // In the air, height rises by airVelocity and falls with the road's slope, gravity
            // takes dt * 2200 off airVelocity, and touching down on flat road faster than 1200 *
            // fixedOne rebounds at a third of that speed.
            this.airTime += MathUtil.fromFixed(MathUtil.fromFixed(this.airVelocity) * dt);
            this.airTime -= MathUtil.fromFixed(MathUtil.sin(this.prevSlope) * this.speedScaled);
            if (this.airTime > this.peakAir) {
                this.peakAir = this.airTime;
            }

            this.airVelocity -= dt * 2200;
            if (this.airTime <= 0) {
                this.landed = true;
                if (this.airVelocity < -MathUtil.fixedOne * 1200 && this.prevSlope == 0) {
                    this.airVelocity = -(this.airVelocity / 3);
                    this.airTime = 1;
                } else {
                    this.airVelocity = 0;
                    this.airTime = 0;
                }
            }
        }

        // blockState is 1 when a side passes a bound and 2 when the whole car is past it; sector
        // records the side, the right one winning if both.
        this.blockState = 0;
        int minX = this.positionX - this.hitboxOffsets[5 + steerFrame];
        int maxX = this.positionX + this.hitboxOffsets[5 - steerFrame];
        int leftBound = this.getLeftBound();
        if (minX < leftBound) {
            this.sector = 1;
            if (maxX < leftBound) {
                this.blockState = 2;
            } else {
                this.blockState = 1;
            }
        }

        int rightBound = this.getRightBound();
        if (maxX > rightBound) {
            this.sector = 2;
            if (minX > rightBound) {
                this.blockState = 2;
                return;
            }
            this.blockState = 1;
        }
    }

    /**
     * Finds the car with the given grid index, or null when the index is out of range or no car
     * has it.
     */
    static Car carAtIndex(int position) {
        if (position >= 0 && position <= GameCanvas.cars.length - 1) {
            for (int i = 0; i < GameCanvas.cars.length; i++) {
                if (GameCanvas.cars[i].index == position) {
                    return GameCanvas.cars[i];
                }
            }
            return null;
        }
        return null;
    }

    /**
     * -1 at the front of the grid.
     */
    final int previousIndex() {
        if (this.index <= 0) {
            return -1;
        }
        return this.index - 1;
    }

    /**
     * -1 at the back of the grid.
     */
    final int nextIndex() {
        if (this.index >= GameCanvas.cars.length - 1) {
            return -1;
        }
        return this.index + 1;
    }

    final void setAiMode(int aiMode) {
        this.aiMode = aiMode;
    }

    /**
     * Counts a positive timer down by dt, stopping at 0; a timer at or below 0 is returned
     * unchanged.
     */
    private static int countDown(int timer, int dt) {
        if (timer > 0 && (timer -= dt) <= 0) {
            timer = 0;
        }
        return timer;
    }

    /**
     * When the interval runs out, rerolls the sprite jitter: off-road every toTicks(80), otherwise
     * at an interval by speed band (level 0 up to 40 percent of maxSpeed, 1 up to 70, 2 above), so
     * 55 percent uses smokeIntervals[1]. At 10 percent or less it sets 0 without rescheduling, so
     * the next call checks again.
     */
    private void updateSmoke(int dt) {
        if ((smokeTimer -= dt) <= 0) {
            int percent = this.speed * 100 / this.maxSpeed;
            if (this.blockState != 0 && this.frameState != 1 && this.airTime == 0 && this.speed > 0) {
                smokeTimer += GameCanvas.toTicks(80);
                bobOffset = MathUtil.randomRange(0, 2);
                MathUtil.randomRange(0, 2);
                return;
            }

            if (percent > 10) {
                int level;
                if (percent <= 40) {
                    level = 0;
                } else if (percent <= 70) {
                    level = 1;
                } else {
                    level = 2;
                }

                smokeTimer += GameCanvas.smokeIntervals[level];
                bobOffset = MathUtil.randomRange(-1, 2);
                return;
            }

            bobOffset = 0;
        }
    }

    /**
     * Moves the car distance along the track. On a curve (not for traffic) distance is first
     * scaled by radius / (radius + positionX), with positionX negated on negative curves; e.g.
     * radius 4000 and positionX 400 give about 91 percent. The player, unless bump-locked or
     * wholly off-road, then has its headings and the camera turned by half the curve per segment
     * crossed. subPosition gains 4/5 of the distance, and segments are stepped with fork and merge
     * jumps and lap counting.
     */
    private void move(int distance) {
        if (GameCanvas.segmentCurves[this.segment] != 0 && this.mode != 2) {
            // distance along a curve depends on the car's side of the road
            int curve = MathUtil.abs(GameCanvas.segmentCurves[this.segment]);
            // These lines work out to roughly radius = curveRadius * 1024 / abs(curve),
            // independent of distance.
            int scaled = MathUtil.fromFixed(MathUtil.toFixed((1024 - distance) * curve) / 1024);
            if (scaled != curve) {
                curve -= scaled;
            }

            int radius = MathUtil.fromFixed(MathUtil.toFixed(GameCanvas.curveRadius * distance) / curve);
            int laneRadius = radius + (GameCanvas.segmentCurves[this.segment] > 0 ? this.positionX : -this.positionX);
            MathUtil.abs(GameCanvas.segmentCurves[this.segment]);
            int adjusted = distance;
            if (laneRadius != 0) {
                adjusted = MathUtil.fromFixed(radius * (MathUtil.toFixed(GameCanvas.curveRadius * distance) / laneRadius) / GameCanvas.curveRadius);
            }

            distance = adjusted;
        }

        // The curve push is split into the rest of the current segment, each whole segment passed
        // and the part in the final one, each weighted by its own segment's curve at 50 percent.
        if (this.mode == 0 && this.blockState != 2 && this.bumpTimer <= 0) {
            int factor = MathUtil.toFixed(50) / 100;
            int push = MathUtil.fromFixed(GameCanvas.segmentCurves[this.segment] * distance / 1024 * factor);
            if (GameCanvas.raceFinished || this.drift != 0) {
                push = 0;
            }

            if (this.subPosition + distance < 1024) {
                if (this.drift == 0) {
                    this.yawRate += push;
                    this.steerOffset += push;
                    GameCanvas.cameraYaw += push;
                }
            } else {
                int total = distance;
                int firstPart = 1024 - this.subPosition;
                int firstPush = MathUtil.fromFixed(GameCanvas.segmentCurves[this.segment] * firstPart / 1024 * factor);
                if (this.drift == 0) {
                    this.yawRate += firstPush;
                    this.steerOffset += firstPush;
                    GameCanvas.cameraYaw += firstPush;
                }

                int remaining = total - firstPart;
                int nextSegment = this.segment;
                for (; remaining > 1024; remaining -= 1024) {
                    nextSegment++;
                    if (nextSegment == GameCanvas.segmentCount) {
                        nextSegment = 0;
                    }

                    int segmentPush = MathUtil.fromFixed(GameCanvas.segmentCurves[nextSegment] * factor);
                    if (this.drift == 0) {
                        this.yawRate += segmentPush;
                        this.steerOffset += segmentPush;
                        GameCanvas.cameraYaw += segmentPush;
                    }
                }

                if (remaining > 0) {
                    nextSegment++;
                    if (nextSegment == GameCanvas.segmentCount) {
                        nextSegment = 0;
                    }

                    int lastPush = MathUtil.fromFixed(GameCanvas.segmentCurves[nextSegment] * remaining / 1024 * factor);
                    if (this.drift == 0) {
                        this.yawRate += lastPush;
                        this.steerOffset += lastPush;
                        GameCanvas.cameraYaw += lastPush;
                    }
                }
            }
        }

        // 4/5 scaling: move(1000) advances subPosition by 800.
        this.subPosition += (distance << 2) / 5;
        while (this.subPosition >= 1024) {
            if (this.mode == 0) {
                GameCanvas.curveSum += GameCanvas.segmentCurves[this.segment];
                GameCanvas.slopeSum += GameCanvas.segmentSlopes[this.segment];
            }

            int fork;
            // At a fork the car takes the left branch when positionX <= 0, else the right; the
            // decrement cancels the increment below so it lands on the branch start. A merge jumps
            // the same way.
            if ((fork = GameCanvas.forkAt(this.segment)) != -1) {
                if (this.positionX <= 0) {
                    this.segment = GameCanvas.leftBranchStart(fork);
                } else {
                    this.segment = GameCanvas.rightBranchStart(fork);
                }
                this.segment--;
            } else {
                int merge;
                if ((merge = GameCanvas.mergeAt(this.segment)) != -1) {
                    this.segment = GameCanvas.mergeTarget(merge);
                    this.segment--;
                }
            }

            this.subPosition -= 1024;
            this.segment++;
            if (this.segment >= GameCanvas.segmentCount) {
                this.lap++;
                this.segment = 0;
            }
        }

        // Backward motion, as for oncoming traffic, steps segments down and unwinds laps.
        while (this.subPosition < 0) {
            if (this.mode == 0) {
                GameCanvas.curveSum -= GameCanvas.segmentCurves[this.segment];
                GameCanvas.slopeSum -= GameCanvas.segmentSlopes[this.segment];
            }

            this.subPosition += 1024;
            this.segment--;
            if (this.segment < 0) {
                this.segment = GameCanvas.segmentCount - 1;
                this.lap--;
            }
        }
    }

    /**
     * Signed distance in 1/1024 segment units, laps included; positive when this car is ahead.
     */
    final int distanceTo(Car other) {
        return ((this.lap - other.lap) * GameCanvas.segmentCount + (this.segment - other.segment) << 10) + this.subPosition - other.subPosition;
    }

    /**
     * Signed distance ignoring laps, with the segment gap wrapped into half a track; e.g. 100
     * segments, A at 2 and B at 98 give a gap of 4, so 4096 + subA - subB.
     */
    private static int trackDelta(int segmentA, int subA, int segmentB, int subB) {
        int diff;
        if (MathUtil.abs(diff = segmentA - segmentB) > GameCanvas.segmentCount >> 1) {
            if (diff > 0) {
                diff -= GameCanvas.segmentCount;
            } else {
                diff += GameCanvas.segmentCount;
            }
        }
        return (diff << 10) + subA - subB;
    }

    /**
     * -1 on the left branch of fork 0, 1 on its right branch, 0 elsewhere or when either branch is
     * null.
     */
    final int getTrackZone() {
        if (GameCanvas.leftBranch != null && GameCanvas.rightBranch != null) {
            if (this.segment >= GameCanvas.leftBranchStart(0) && this.segment <= GameCanvas.leftBranchEnd(0)) {
                return -1;
            }
            if (this.segment >= GameCanvas.rightBranchStart(0) && this.segment <= GameCanvas.rightBranchEnd(0)) {
                return 1;
            }
            return 0;
        }
        return 0;
    }

    /**
     * Centre of the open lanes on segment 0, the same formula placeCars uses for center.
     */
    private static int getBankTarget() {
        int halfLanes = GameCanvas.laneCount >> 1;
        return MathUtil.fromFixed((MathUtil.toFixed(-(halfLanes - (GameCanvas.segmentFlags[0] & 3)) + (halfLanes - (GameCanvas.segmentFlags[0] >> 2 & 3))) >> 1) * GameCanvas.roadHalfWidth);
    }
}

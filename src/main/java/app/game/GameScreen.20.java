package app.game;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, TextStyle
{
    private static long lastTime;
    static long frameDelta;
    private static int[] sharedInts = new int[3];
    private static boolean firstFrame = true;
    public static int pointerX = 0;
    private static int stateCounter = 0;
    private static boolean locked = false;
    private static boolean waiting = false;
    private static boolean dirty = false;
    private static Entity focusEntity = null;
    private static int tickCount;
    private static int tickLimit;
    private static int tickStep;
    private static int[] slotFlags = new int[8];
    private static boolean pendingReset = false;
    private static byte[] cacheData;
    static Entity[] enemies;
    private static Entity[] allies;
    static Entity[] projectiles;
    static Entity[] pickups;
    static Entity[] effects;
    private static Entity[] decorations;
    private static Entity[] spawners;
    static Entity player;
    static byte[] mapData;
    private static byte[][][] layerData;
    private static int[][] spawnTable;
    static int currentPage;
    private static int[][][] waveData;
    private static short[] costTable;
    private static short[] priceTable;
    private static byte[][] routeData;
    private static byte[] routeLengths;
    static byte[] tileFlags;
    private static byte[] tileTypes;
    static Entity boss;
    private static int[][] pathNodes;
    private static byte[] routeRows;
    private static byte[] routeSteps;
    private static byte[] routeSizes;
    private static int freeRouteCount;
    private static byte[] slotCounts;
    private static byte[][] slotCapacity;
    private static byte[][] slotLoad;
    private static byte[][] ringWidths;
    private static int[][] attackRanges;
    private static byte[] releaseQueue;
    private static int releaseQueueCount;
    private static int[] killFlags;
    static int typeOneKills;
    static int typeZeroKills;
    static int typeTwoKills;
    private static int firstBonusTier;
    private static int secondBonusTier;
    private static short[][] g_chargeLevels;
    private static short[] slotStates;
    private static byte[] slotAutosave;
    private static byte[] pageSlots;
    private static int finishState;
    private static byte currentMode;

    /**
     * @return coordinate of a route step, centred in its 16 pixel tile
     */
    private static int tileCoordFromIndex(final int cursorNum, final int step) {
        // Each cursor owns 25 bytes of row data. Tile 3 gives 3 * 16 + 8 = 56.
        return ((routeRows[cursorNum * 25 + step] & 0xff) << 4) + 8;
    }

    private static int getTileColumn(final int cursorNum) {
        int location = -1;
        final int code = routeSteps[cursorNum] & 0xff;
        if (code >= 0) {
            location = getTileHeight(cursorNum, code);
        }
        return location;
    }

    private static int getTileRow(final int cursorNum) {
        int location = -1;
        final int code = routeSteps[cursorNum] & 0xff;
        if (code >= 0) {
            location = tileCoordFromIndex(cursorNum, code);
        }
        return location;
    }

    /**
     * Advances to the next destination along the current route
     *
     * @param cursorNum Route/cursor number to be advanced
     * @return true if the end of the route was reached
     */
    private static boolean advanceFrame(final int cursorNum) {
        routeSteps[cursorNum]++;
        // Sizes and steps are compared unsigned. A size of 0 marks a free cursor, see releaseSlot.
        if ((routeSteps[cursorNum] & 0xff) >= (routeSizes[cursorNum] & 0xff)) {
            routeSteps[cursorNum] = 0;
            return true;
        }
        return false;
    }

    /**
     * Marks a cursor as free
     *
     * @param cursorNum Number of the cursor to be marked as free
     */
    static void releaseSlot(final int cursorNum) {
        // A negative cursor means none is held, so callers may pass attrs[48] directly.
        if (cursorNum >= 0) {
            routeSizes[cursorNum] = 0;
            freeRouteCount++;
        }
    }

    /**
     * The low 16 bits hold the engagement state: 0 is none, 1 is chasing or backing off, 2 is
     * orbiting. The upper bits are preserved.
     */
    private static void setLowBits(final Entity entity, final int value) {
        entity.attrs[18] = entity.attrs[18] & ~0xffff | value & 0xffff;
    }

    private static int getLowBits(final Entity e) {
        return e.attrs[18] & 0xffff;
    }

    /**
     * This only sets upper bits and never clears them, and the low half of value is ignored.
     */
    static void setHighBits(final Entity entity, final int value) {
        entity.attrs[18] |= value & ~0xffff;
    }

    static boolean stepEntity(final int listIndex, final Entity entity) {
        boolean isVisible = true;

        // Only kind 5 is simulated. Other kinds are reported visible unchanged.
        if (entity.kind != 5) {
            return true;
        }

        final int prevX = entity.position.x; // record previous location
        final int prevY = entity.position.y;
        // dist is compared with squared radii below, so it is a squared pixel distance.
        final int dist = getDistance(player.position.x >> 14, player.position.y >> 14,
                entity.position.x >> 14, entity.position.y >> 14);

        if (Entity.hasLineOfSight(entity, player) && isInRange(entity, player, 0, dist, 16)) {
            if (entity.attrs[21] != -1) {
                tryClaimSlot(0, entity, player);
                // The unit keeps orbiting without resetting its angle only while it is already
                // orbiting and the player is still at the stored centre.
                if (getLowBits(entity) == 2 && player.position.x == entity.attrs[22] && player.position.y == entity.attrs[23]) {
                    orbitTarget(entity, player.position.x, player.position.y, entity.attrs[30], dist);
                } else {
                    final int ring = entity.attrs[21];
                    int sum = 0;
                    if (ring > 0) {
                        for (int i = 0; i < ring; i++) {
                            sum += ringWidths[0][i] & 0xff;
                        }
                    }
                    // The inner radius is the sum of the widths of all rings before this one, and
                    // the outer radius adds this ring's own width. With widths 10 and 20 and ring
                    // 1, the band is 10 to 30 pixels, compared as 100 to 900 because dist is
                    // squared.
                    final int outer = sum + (ringWidths[0][ring] & 0xff);
                    final int minDist = sum * sum;
                    final int maxDist = outer * outer;
                    // Inside the band the unit orbits. Beyond it, it approaches with flipped 0.
                    // Closer than the inner radius, it backs away with flipped 1.
                    if (dist >= minDist) {
                        if (dist < maxDist) {
                            setLowBits(entity, 2);
                            if (entity.attrs[40] == 0 && nextRandom() % 2 > 0) {
                                entity.attrs[30] = -entity.attrs[30];
                            }
                            orbitTarget(entity, player.position.x, player.position.y, entity.attrs[30], dist);
                        } else {
                            setLowBits(entity, 1);
                            placeAndMove(entity, player.position.x, player.position.y, 0);
                        }
                    } else {
                        setLowBits(entity, 1);
                        placeAndMove(entity, player.position.x, player.position.y, 1);
                    }
                }
            } else {
                tryClaimSlot(0, entity, player);

                if (entity.attrs[21] == -1) {
                    final boolean inRange = isInRange(entity, player, 0, dist, 0);
                    // With no ring slot available, the route is dropped and the unit backs away
                    // while inside attack range.
                    releaseSlot(entity.attrs[48]);
                    entity.attrs[48] = -1;
                    if (inRange) {
                        placeAndMove(entity, player.position.x, player.position.y, 1);
                    }
                }
            }
        } else {
            if (entity.attrs[21] != -1) {
                // Out of sight, the ring slot is given up so other units can take it.
                assignSlot(0, entity.attrs[21], entity);
            }

            final int targetX = player.position.x;
            final int targetY = player.position.y;

            if (entity.attrs[40] == 0) {
                final int cursorNum = entity.attrs[48];
                if (cursorNum < 0) {
                    setHeading(entity, targetX, targetY, 1);
                    final int reach = attackRanges[0][2] >> 1;
                    final int aheadX = targetX + entity.attrs[19] * reach;
                    final int aheadY = targetY + entity.attrs[20] * reach;
                    int plotX = targetX;
                    int plotY = targetY;

                    // pick a spot beside the target to route around obstacles
                    switch (nextRandom() % 3) {
                        case 0:
                            plotX += aheadY - targetY;
                            plotY -= aheadX - targetX;
                            break;
                        case 1:
                            plotX -= aheadY - targetY;
                            plotY += aheadX - targetX;
                            break;
                        default:
                            break;
                    }

                    entity.attrs[48] = findSpawnSlot(entity.position.x >> 14, entity.position.y >> 14, entity.attrs[16], plotX >> 14, plotY >> 14);
                } else {
                    boolean reachedTarget = false;
                    final int nextX = getTileColumn(cursorNum) / 16;
                    final int nextY = getTileRow(cursorNum) / 16;

                    // getTileColumn and getTileRow return pixel centres, so dividing by 16 gives
                    // tile numbers. The route only advances once the unit stands in the same tile
                    // as the current step.
                    if (nextX == (entity.position.x >> 14) / 16 && nextY == (entity.position.y >> 14) / 16
                            && (reachedTarget = advanceFrame(cursorNum))) {
                        releaseSlot(cursorNum);
                        entity.attrs[48] = -1;
                    }

                    if (!reachedTarget) {
                        setHeading(entity, getTileColumn(cursorNum) << 14, getTileRow(cursorNum) << 14, 0);
                        moveEntity(entity, getFrameValue(entity.attrs[3], 20));
                    }
                }
            } else {
                moveEntity(entity, getFrameValue(entity.attrs[3], 20));
            }

            if (entity.attrs[40] == 0 && entity.attrs[48] < 0) // no route found
            {
                isVisible = false;
            }
        }

        if (entity.attrs[40] == 0) {
            final boolean hitWall = Entity.hitsWall(entity);
            final boolean hitPlayer = Entity.hitsEntity(entity, player);
            if (hitWall || hitPlayer) // hard stop when hit anything
            {
                entity.position.x = prevX;
                entity.position.y = prevY;

                releaseSlot(entity.attrs[48]); // free the cursor so it can be given to someone else
                entity.attrs[48] = -1;

                // A unit that is not orbiting tries the four axis moves in turn, starting at index
                // 0 when the horizontal heading dominates and at 2 otherwise. Each blocked try is
                // undone before the next.
                if (getLowBits(entity) != 2) {
                    int begin = 0; // direction to try first
                    final int xDir = entity.attrs[19];
                    final int yDir = entity.attrs[20];
                    if (abs(xDir) >= abs(yDir)) {
                        if (xDir != 0) {
                            begin = 0;
                        }
                    } else if (yDir != 0) {
                        begin = 2;
                    }

                    final int deltaTime = (int) frameDelta;

                    int deltaX = 0;
                    int deltaY = 0;

                    final int speed = getFrameValue(entity.attrs[3], 20) << 14;

                    for (int dirIndex = begin; dirIndex < begin + 4; ++dirIndex) {
                        switch (dirIndex % 4) {
                            case 0:
                                deltaY = -(speed * deltaTime / 1000);
                                break;
                            case 1:
                                deltaY = speed * deltaTime / 1000;
                                break;
                            case 2:
                                deltaX = speed * deltaTime / 1000;
                                break;
                            case 3:
                                deltaX = -(speed * deltaTime / 1000);
                                break;
                            default:
                                break;
                        }

                        entity.position.x += deltaX;
                        entity.position.y += deltaY;

                        if (!Entity.hitsWall(entity) && !Entity.hitsEntity(entity, player)) {
                            break;
                        }
                        entity.position.x = prevX;
                        entity.position.y = prevY;
                    }
                } else {
                    // A blocked orbiting unit reverses its orbit direction instead.
                    entity.attrs[30] = -entity.attrs[30];
                }
            }
        } else {
            final boolean sameRow = isSameRow(entity, player);
            boolean blocked = false;

            if (sameRow && player.kind == 0) {
                // The player's span is widened to whole 16 pixel tiles plus one tile to the right.
                // For edges 37 and 52 this gives 32 to 64. Only the two ends of the unit's span
                // are tested against it.
                final int lowEdge = (player.position.x >> 14) - Entity.offsetX;
                final int highEdge = lowEdge + Entity.spanX - 1;
                final int minX = lowEdge / 16 << 4;
                final int maxX = (highEdge / 16 << 4) + 16;
                final int spanX = getFrameValue(entity.attrs[3], 33);
                final int framePos = (entity.position.x >> 14) - (spanX >> 1);
                final int frameMax = framePos + spanX - 1;

                if (framePos >= minX && framePos <= maxX || frameMax >= minX && frameMax <= maxX) {
                    blocked = true;
                }
            }

            // Bit 0x10000 of attrs[18] selects a 16 pixel step offset. It is cleared at the end of
            // every step, so it lasts one frame.
            final int stepOffset = (entity.attrs[18] & 0x10000) != 0 ? 16 : 0;

            // Only x is restored because in this mode movement is horizontal, and the heading
            // flips so the unit walks back.
            if (blocked || Entity.canStep(entity, stepOffset) || Entity.isStuck(entity)) {
                entity.position.x = prevX;
                entity.attrs[19] = -entity.attrs[19];
            }
        }

        // turn to face the player
        if (entity.attrs[40] == 0) {
            final int deltaX = player.position.x - entity.position.x;
            final int deltaY = player.position.y - entity.position.y;

            if (abs(deltaX) < abs(deltaY)) {
                if (deltaY < 0) {
                    entity.attrs[16] = 258;
                } else {
                    entity.attrs[16] = 16388;
                }
            } else if (deltaX < 0) {
                entity.attrs[16] = 1032;
            } else {
                entity.attrs[16] = 4112;
            }

            Entity.updateFacing(entity);
        } else {
            if (isSameRow(entity, player)) {
                if (player.position.x - entity.position.x >= 0) {
                    entity.attrs[16] = 4112;
                } else {
                    entity.attrs[16] = 1032;
                }
            } else if (entity.attrs[19] >= 0) {
                entity.attrs[16] = 4112;
            } else {
                entity.attrs[16] = 1032;
            }

            Entity.updateFacing(entity);
        }

        // This clears the one-frame flag read above.
        entity.attrs[18] &= ~0x10000;

        return isVisible;
    }

    /**
     * Releases the slot held by a unit and queues the freed load
     */
    static void assignSlot(final int optionNum, final int cursorNum, final Entity client) {
        client.attrs[21] = -1;
        setLowBits(client, 0);
        final int width = client.attrs[13];
        int queueIndex;
        // Each queue record takes 4 bytes, and a first byte of -1 marks it as free.
        for (queueIndex = 0; queueIndex < releaseQueue.length && releaseQueue[queueIndex] != -1; queueIndex += 4) {
        }
        if (queueIndex < releaseQueue.length) {
            final int slotIndex = allocCacheSlot();
            if (slotIndex < 0) {
                // Without a cache slot the load is given back to the ring at once. Otherwise it
                // stays counted, and the queued record carries the width.
                slotLoad[optionNum][cursorNum] = (byte) ((slotLoad[optionNum][cursorNum] & 0xff) - width);
                return;
            }
            releaseQueue[queueIndex] = (byte) optionNum;
            releaseQueue[queueIndex + 1] = (byte) cursorNum;
            releaseQueue[queueIndex + 2] = (byte) width;
            releaseQueue[queueIndex + 3] = (byte) slotIndex; // cache slot index
            releaseQueueCount++;
        }
    }

    /**
     * Claims the first slot with enough free capacity for the unit
     */
    private static void tryClaimSlot(final int optionNum, final Entity client, final Entity otherUser) {
        // When the unit already holds a slot, only slots with a lower index are tried. Loads are
        // unsigned bytes, and a claim only succeeds if load plus width stays within the byte
        // capacity.
        int count = slotCounts[optionNum] & 0xff;
        if (client.attrs[21] != -1) // only slots closer than the current one
        {
            count = client.attrs[21];
        }
        for (int n = 0; n < count; ++n) {
            final boolean result;
            if (client.attrs[40] == 0) {
                result = (slotLoad[optionNum][n] & 0xff) + client.attrs[13] <= (slotCapacity[optionNum][n] & 0xff);
            } else {
                final boolean fits = (slotLoad[optionNum][n] & 0xff) + client.attrs[13] <= (slotCapacity[optionNum][n] & 0xff);
                final boolean sameRow = isSameRow(client, otherUser);
                result = fits && sameRow;
            }

            if (result) {
                if (client.attrs[21] != -1) // if already assigned
                {
                    assignSlot(optionNum, client.attrs[21], client); // release the old slot
                }

                // A unit holding a ring slot needs no route, so its cursor goes back to the pool.
                releaseSlot(client.attrs[48]);
                client.attrs[48] = -1;

                client.attrs[21] = n;

                setLowBits(client, 1);

                slotLoad[optionNum][n] = (byte) ((slotLoad[optionNum][n] & 0xff) + client.attrs[13]);
                return;
            }
        }
    }

    /**
     * Stores a normalized direction vector towards a point, or away from it if bit 1 of flipped is set
     */
    static void computeVelocity(final Entity e1, final int x, final int y, final int xDistAttr, final int yDistAttr, final int flipped) {
        int xDist;
        int yDist;

        if ((flipped & 0x01) != 0) {
            xDist = e1.position.x - x >> 14;
            yDist = e1.position.y - y >> 14;
        } else {
            xDist = x - e1.position.x >> 14;
            yDist = y - e1.position.y >> 14;
        }

        int distSq = xDist * xDist + yDist * yDist;
        int shift = 0;

        // Large squared distances are divided by 1024 before the root and the root is shifted left
        // by 5 afterwards, because sqrt(1024) = 32. At 32768000 or more the vector is zeroed and
        // distSq is set to 1 so the divisions below still have a divisor.
        if (distSq > 32000) {
            if (distSq < 32768000) {
                distSq >>= 10;
                shift = 5;
            } else {
                xDist = 0;
                yDist = 0;
                distSq = 1;
            }
        }

        final int distance = fixedSqrt(distSq, true) << shift;

        // setTarget shifts fixedSqrt results right by 14, so the root carries 14 fraction bits.
        // The quotient is then the unit vector with 14 fraction bits; for example, xDist 3 and
        // yDist 4 give 3 << 28 / (5 << 14) = 9830.
        e1.attrs[xDistAttr] = (int) (((long) xDist << 28) / distance);
        e1.attrs[yDistAttr] = (int) (((long) yDist << 28) / distance);
    }

    /**
     * Convenience method to move an entity along a vector.
     */
    static void moveEntity(final Entity entity, final int speed) {
        final int deltaTime = (int) frameDelta;

        // The unit vector has 14 fraction bits, multiplied by speed and elapsed milliseconds over
        // 1000.
        final int deltaX = entity.attrs[19] * speed * deltaTime / 1000;
        int deltaY = entity.attrs[20] * speed * deltaTime / 1000;

        // Mode 2 never moves vertically. frameDelta is in milliseconds, so speed is per second.
        if (entity.attrs[40] == 2) {
            deltaY = 0;
        }

        entity.position.x += deltaX;
        entity.position.y += deltaY;
    }

    /**
     * Convenience method to redirect an entity, and move them.
     */
    private static void placeAndMove(final Entity e, final int x, final int y, final int flipped) {
        setHeading(e, x, y, flipped);
        moveEntity(e, getFrameValue(e.attrs[3], 20));
    }

    /**
     * Sets up attributes for the circular pressure tactic
     */
    static void setTarget(final Entity e, final int x, final int y, final int distance) {
        e.attrs[22] = x;
        e.attrs[23] = y;
        e.attrs[24] = atan2(e.position.x - x >> 14, e.position.y - y >> 14);

        if (distance > 32000) {
            if (distance < 32768000) {
                // Radius in pixels uses the same scaling as computeVelocity. At 32768000 or more
                // the previous radius is kept.
                e.attrs[27] = fixedSqrt(distance >> 10, true) << 5 >> 14;
            }
        } else {
            e.attrs[27] = fixedSqrt(distance, true) >> 14;
        }
    }

    private static boolean isInRange(final Entity e1, final Entity e2, final int lineVal, final int distance, final int tolerance) {
        // Both sides are squared. stepEntity adds a tolerance of 16 so an engaged unit does not
        // drop out at the exact edge.
        final int range = attackRanges[lineVal][2] + tolerance;
        if (e1.attrs[40] == 0) {
            return distance <= range * range;
        }
        final boolean inRange = distance <= range * range;
        final boolean sameRow = isSameRow(e1, e2);
        return inRange && sameRow;
    }

    /**
     * Convenience method to redirect an entity.
     */
    static void setHeading(final Entity e, final int x, final int y, final int flipped) {
        if (e.attrs[40] == 0) {
            computeVelocity(e, x, y, 19, 20, flipped);
            return;
        }
        setDirection(e, x, 19, 20, flipped);
    }

    /**
     * Moves an entity in a spiral around the target point
     */
    private static void orbitTarget(final Entity e1, final int x, final int y, final int direction, final int distance) {
        if (e1.attrs[40] == 0) {
            if (x != e1.attrs[22] || y != e1.attrs[23]) // new centre point
            {
                setTarget(e1, x, y, distance);

                // Angles are degrees shifted left by 14. The spiral phase starts at random and its
                // amplitude restarts from zero for each new centre.
                e1.attrs[25] = nextRandom() % 360 << 14;
                e1.attrs[26] = 0;
            }

            int radius = e1.attrs[27];
            if (radius < 1) {
                radius = 1;
            }

            // Angular speed is divided by the radius, so the linear speed along the circle stays
            // about the same whatever the radius. The radius is clamped to at least 1 above, which
            // keeps this divisor from being zero.
            final int turnAngle = (direction * 360 << 14) / (radius * 102940 >> 14);
            final int deltaTime = (int) frameDelta;
            final int angle = e1.attrs[24] + turnAngle * deltaTime / 1000;

            e1.attrs[24] = angle;
            e1.position.x = x + (radius * sin(angle >> 14) << 6);
            e1.position.y = y + (radius * sin(90 - (angle >> 14)) << 6);

            // The same offset is added to both axes, so the spiral wobbles along a diagonal.
            final int spiralOffset = (e1.attrs[26] >> 14) * sin(90 - (e1.attrs[25] >> 14)) << 6;
            e1.position.x += spiralOffset;
            e1.position.y += spiralOffset;

            // Amplitude grows by 163840 per second, which is 10 << 14, and is capped at 131072,
            // which is 8 << 14, so the cap is reached after 0.8 s.
            if (e1.attrs[26] < 131072) {
                e1.attrs[26] += deltaTime * 163840 / 1000;

                if (e1.attrs[26] > 131072) {
                    e1.attrs[26] = 131072;
                }
            }
            // Phase advances 125 << 14 degrees per second and wraps at 360 << 14.
            e1.attrs[25] += deltaTime * 2048000 / 1000;

            if (e1.attrs[25] > 5898240) {
                e1.attrs[25] -= 5898240;
            }
            return;
        }
        // Clearing the stored centre makes the next free-mode orbit call setTarget again.
        e1.attrs[22] = -1;
        e1.attrs[23] = -1;
        moveEntity(e1, direction);
    }

    /**
     * Checks for equal positions on the Y axis
     */
    private static boolean isSameRow(final Entity e1, final Entity e2) {
        // Equal pixel rows are enough, except when e2 is kind 0 on level 10, where they count only
        // in phases 3 and 6.
        if (e1.position.y >> 14 == e2.position.y >> 14
                && (e2.kind != 0 || Entity.level != 10 || Entity.level == 10 && (Entity.levelPhase == 3 || Entity.levelPhase == 6))) // stage-specific exceptions
        {
            return true;
        }
        return false;
    }

    /**
     * Sets up attributes for linear motion
     */
    private static void setDirection(final Entity e1, final int x, final int xAttr, final int yAttr, final int flipped) {
        int direction;

        // Heading is purely horizontal. An equal x counts as positive.
        if (e1.position.x > x) {
            direction = -1;
        } else {
            direction = 1;
        }

        if ((flipped & 0x01) != 0) {
            direction = -direction;
        }

        e1.attrs[xAttr] = direction << 14;
        e1.attrs[yAttr] = 0;
    }

    private static void initTracker() {
        typeOneKills = 0;
        typeZeroKills = 0;
        typeTwoKills = 0;
        killFlags = new int[30];

        for (int n = 0; n < killFlags.length; ++n) {
            killFlags[n] = 0;
        }
    }

    /**
     * Records when an enemy has been killed.
     */
    static void recordKill(
            final int frameIndex,
            final int facing,
            final int num,
            final int kindOfEnemy) {
        // Each frame index keeps a bitmask of facings, so facing must be below 32 and frameIndex
        // below 30.
        killFlags[frameIndex] |= 1 << facing;

        // Kinds other than 0 to 2 still set the flag but are not counted.
        if (kindOfEnemy == 0) {
            typeZeroKills++;
        } else if (kindOfEnemy == 1) {
            typeOneKills++;
        } else if (kindOfEnemy == 2) {
            typeTwoKills++;
        }

        updateBonus();
    }

    /**
     * Returns when a certain enemy has already been killed.
     */
    static boolean isFlagSet(
            final int frameIndex,
            final int facing) {
        return (killFlags[frameIndex] & 1 << facing) != 0;
    }

    /**
     * Recalculates the hero's bonus based on how many enemies have been killed
     */
    static void updateBonus() {
        firstBonusTier = typeZeroKills / 5;
        secondBonusTier = typeOneKills / 5;

        final int[] attrs = player.attrs;
        final int frameSet = attrs[4];
        // Every 5 kills adds 50 before the shift. For example, 12 kills give (100 + base) << 14.
        attrs[17] = firstBonusTier * 50 + getFrameValue(frameSet, 3) << 14;
        attrs[18] = secondBonusTier * 50 + getFrameValue(frameSet, 5) << 14;
    }

    private static void initStatTable() {
        // Six columns hold three pairs of values, and z of 0 or 1 picks within a pair.
        g_chargeLevels = new short[5][6];

        for (int x = 0; x < 5; ++x) {
            for (int z = 0; z < 6; ++z) {
                g_chargeLevels[x][z] = 0;
            }
        }
    }

    private static short getStatOne(final int x, final int z) {
        return g_chargeLevels[x][z + 0];
    }

    private static short getStatTwo(final int x, final int z) {
        return g_chargeLevels[x][z + 2];
    }

    private static short getStatThree(final int x, final int z) {
        return g_chargeLevels[x][z + 4];
    }

    private static void setStatTwo(final int x, final int z, final short value) {
        g_chargeLevels[x][z + 2] = value;
    }

    private static void setStatThree(final int x, final int z, final short value) {
        g_chargeLevels[x][z + 4] = value;
    }

    private static int getSlotBonus(final int slot) {
        short result = 0;

        // Slots 5 and above give no bonus.
        if (slot < 5) {
            result = getStatOne(slot, 1);

            final short input = getMapCell(slot, 1);

            if (isSlotReady(slot, 1)) {
                result = input;
            }
        }

        return result;
    }

    static int applyStatBonus(final int slot, int amount) {
        short bonus = 0;

        if (slot < 5) {
            bonus = getStatOne(slot, 0);

            final short input = getMapCell(slot, 0);

            if (isSlotReady(slot, 0)) {
                bonus = input;
            }
        }

        if (bonus > 0) {
            // Each bonus point adds 20 percent, truncated. Bonus 3 turns 100 into 160.
            amount = amount * (10 + (bonus << 1)) / 10;
        }
        return amount;
    }

    static int applyPowerBonus(int amount) {
        final int bonus;

        // The power bonus applies only while Entity.slot is 3.
        if ((bonus = getSlotBonus(Entity.slot)) > 0 && Entity.slot == 3) {
            amount += amount * (bonus << 1) / 10;
        }
        return amount;
    }

    static int applyBaseBonus(int amount) {
        final int bonus;

        if ((bonus = getSlotBonus(2)) > 0) {
            // The amount is replaced, not scaled. Bonus 2 gives 14000.
            amount = 10000 + 10000 * (bonus << 1) / 10;
        }
        return amount;
    }

    private static void resetSlotOwners() {
        for (int n = 0; n < pageSlots.length; ++n) {
            pageSlots[n] = -1;
        }
    }

    private static void claimPageSlots(final int mapState) {
        // Each page covers 64 entries. The search stops early if the slot is already listed in
        // this page.
        final int low = 64 * currentPage;
        final int high = 64 * (currentPage + 1);

        for (int slot = 0; slot < slotStates.length; ++slot) {
            if (slotStates[slot] == mapState) {
                for (int m = low; m < pageSlots.length && m < high && pageSlots[m] != (byte) slot; ++m) {
                    if (pageSlots[m] < 0) {
                        pageSlots[m] = (byte) slot;
                        break;
                    }
                }
                // Autosave runs once for each matching slot that has it enabled.
                if (slotAutosave[slot] == 1) {
                    saveState(false, false);
                    initPanel();
                }
            }
        }
    }

    static boolean isFinished() {
        if (finishState == 1) {
            return true;
        }
        return false;
    }
}

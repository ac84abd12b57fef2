/*
 * Collision, cluster counting, bubble removal and drawing for up to ten actors held in static
 * slots, each owning a list of hexagonal-grid bubbles and a row of launcher entries. Positions are
 * 16.16 fixed point, shifted right by 16 whenever they reach the screen. updateBounds fills each
 * actor's bounding offsets; resolveCollisions reads them to find touching pairs, pushes those
 * pairs apart or merges one into the other, and scores matching colour clusters through
 * countMoves. removeUnit and reshuffleRow maintain the launcher entries, and drawActors renders
 * ropes, lines and curves for the actor kinds that need them.
 */
package game;

import javax.microedition.lcdui.Graphics;

// Actor grouping, collision, bubble and drawing routines of the game screen.
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {

    private static SoundPlayer cursorSprite = null;

    private static byte[] buffer;

    private static boolean paused3 = false;

    private static int[] cellStates = new int[21];

    private static int[] stepCounts = {4};

    private static Graphics graphics;

    /**
     * Modes 2 and 3 make moveActor do nothing, mode 5 limits it to vertical moves, and mode 8
     * switches off resolveCollisions entirely.
     */
    public static int gameMode;
    public static int difficulty4 = 1;

    private static int shotTimer;

    private static int balloonHits;

    private static boolean bonusActive = false;

    public static int bonusCount;

    private static SoundPlayer[] levelSprites = null;

    private static short[][] bubbleSpecs;

    private static SoundPlayer[][] spriteGrid = null;

    private static boolean initialized = false;

    private static boolean dialogOpen;

    private static boolean dirty;

    private static boolean fieldDone;

    private static boolean fieldBlocked;

    private static boolean visible = true;

    private static boolean enabled = true;

    /**
     * Lowered by one for every bubble that crushUnits moves out of an attacker.
     */
    private static int activeBubbles2;
    /**
     * Visit counter that countMoves resets to zero and countReachable stamps into each bubble's
     * visitIndex, so after a count the stamps give the order in which the flood fill reached the
     * bubbles.
     */
    private static int clusterCounter;
    /**
     * Apart from 28 and 7, the only colour removeUnit accepts; any other colour only sets the
     * actor blinking.
     */
    private static int bubbleColour;

    /**
     * Reused scratch space for Animation.measure in drawActors; its contents hold only until the
     * next measure call.
     */
    private static int[] measureBuffer = new int[4];

    /**
     * Ten fixed actor slots; the collision and counting loops walk all ten and treat a tileW of
     * zero as an empty slot.
     */
    static SpriteState[] actors = new SpriteState[10];
    private static Sprite[] sprites = new Sprite[10];
    /**
     * Filled by resolveCollisions: bit 1 marks overlapping bounds, bit 4 at [i][j] means actor i's
     * launcher area covers actor j and bit 2 marks the reverse; the diagonal entry collects every
     * bit its actor received, so zero there means no contact.
     */
    private static byte[][] pairFlags = new byte[10][10];

    private static int difficulty3;

    private static Bubble currentBall;
    private static SpriteState currentBunch;

    public static Animation[] sprites2;

    /**
     * Moves the actor's anchor to its highest-indexed tile with bit 16, shifts every column so
     * that tile takes the old anchor's column, and returns the last launcher entry that landed on
     * column 0, or -1.
     */
    private static int reshuffleRow(int actorIndex) {
        int result = -1;
        SpriteState actor = actors[actorIndex];
        Bubble anchor = null;

        // Scanning from the last tile down picks the highest index carrying bit 16; with no such
        // tile nothing changes and -1 is returned.
        for(int i = actor.tileW - 1; i >= 0; --i) {
            Bubble bubble;
            if (((bubble = actor.tiles[i]).flags & 16) != 0) {
                anchor = bubble;
                break;
            }
        }

        if (anchor != null) {
            setSlotPosition(actorIndex, anchor.posX, anchor.posY);
            // With tileset at column 3 and anchor at column 5 the shift is -2, so the anchor moves
            // to column 3 and every other tile keeps its column offset from it.
            int shift = actor.tileset.col - anchor.col;

            for(int i = actor.tileW - 1; i >= 0; --i) {
                Bubble bubble = actor.tiles[i];
                bubble.col += shift;
            }

            for(int i = 0; i < actor.index; ++i) {
                actor.data[i] += shift;
                // An entry that lands on column 0 is shifted a second time and its animation is
                // placed 19 px (1245184 in 16.16) per column to the side of the actor's point.
                if (actor.data[i] == 0) {
                    actor.data[i] += shift;
                    Sprite.setPos(actor.animList[i], actor.pointX + actor.data[i] * 1245184 >> 16, actor.pointY >> 16);
                    result = i;
                }
            }

            // The old and new anchors swap bits 16 and 16384, and the new one becomes the tileset,
            // which updateSlots then uses for its neighbour lookups.
            Bubble previous = actor.tileset;
            previous.flags &= -16385;
            actor.tileset.flags |= 16;
            anchor.flags |= 16384;
            anchor.flags &= -17;
            actor.tileset = anchor;
        }

        return result;
    }

    /**
     * Accepts a hit only in colour bubbleColour, 28 or 7; an accepted hit removes one launcher
     * entry, or updates the column when no entries are left, and counts toward balloonHits.
     */
    public static final void removeUnit(int actorIndex, int slot, int colour) {
        SpriteState actor = actors[actorIndex];
        if (colour != bubbleColour && colour != 28 && colour != 7) {
            actor.blinking = true;
            return;
        }

        if (actor.index > 0) {
            // Slot -1 lets reshuffleRow pick which entry to remove.
            if (slot == -1) {
                slot = reshuffleRow(actorIndex);
            }

            Sprite.setAnim(actor.animList[slot], 5, 10);
            Bubble node;
            (node = findNodeAt(actorIndex, actor.data[slot], 0)).flags &= -17;
            // Swap removal: with index 4 and slot 1, entry 3 is copied into slot 1 and index
            // becomes 3, so entry order is not kept.
            --actor.index;
            actor.data[slot] = actor.data[actor.index];
            actor.animList[slot] = actor.animList[actor.index];
            if (addEnergy(200, false)) {
                ++shotTimer;
            }
        } else {
            updateColumn(actorIndex, false);
        }

        // Reached by both branches, but never by a rejected colour.
        ++balloonHits;
    }

    /**
     * Stores each actor's bounds as offsets from its point: red and green hold the least and
     * greatest x offset, blue and alpha the least and greatest y offset, all in 16.16 and read by
     * resolveCollisions.
     */
    public static final void updateBounds() {
        for(int i = 0; i < 10; ++i) {
            SpriteState actor;
            (actor = actors[i]).red = 0;
            actor.blue = 0;
            actor.green = 0;
            actor.alpha = 0;

            // Every bound starts at zero, so the box always contains the point and an actor with
            // no tiles gets a zero box; because the lower bound stays at most zero and the upper
            // at least zero, the else-if never skips a needed update.
            for(int j = actor.tileW - 1; j >= 0; --j) {
                int dx = actor.tiles[j].posX - actor.pointX;
                int dy = actor.tiles[j].posY - actor.pointY;
                if (dx < actor.red) {
                    actor.red = dx;
                } else if (dx > actor.green) {
                    actor.green = dx;
                }

                if (dy < actor.blue) {
                    actor.blue = dy;
                } else if (dy > actor.alpha) {
                    actor.alpha = dy;
                }
            }
        }
    }

    /**
     * Counts slots with at least one tile; unless includeAll is set, actors of width 7 or 5 are
     * left out.
     */
    public static final int countActiveActors(boolean includeAll) {
        int count = 0;

        for(int i = 0; i < 10; ++i) {
            SpriteState actor;
            int width = (actor = actors[i]).width;
            if (actor.tileW > 0 && (includeAll || !(width == 7 | width == 5))) {
                ++count;
            }
        }

        return count;
    }

    /**
     * Adds dY to the vertical target in every mode that allows movement; outside mode 5 it also
     * adds dX to the horizontal target and speedX to startX.
     */
    public static final void moveActor(int actorIndex, int dX, int dY, int speedX, int speedY) {
        if (gameMode != 2 && gameMode != 3) {
            SpriteState actor = actors[actorIndex];
            actor.targetY += dY;
            actor.startY = actor.startY;
            if (gameMode != 5) {
                actor.targetX += dX;
                actor.startX += speedX;
                // A rightward move plays animation 6 and a leftward one animation 7; a dX of zero
                // leaves the animation as it was.
                if (dX > 0) {
                    Sprite.setAnim(actor.leftAnim, 6, 30);
                    Sprite.setAngle(actor.leftAnim, actor.angle, 20);
                    return;
                }

                if (dX < 0) {
                    Sprite.setAnim(actor.leftAnim, 7, 30);
                    Sprite.setAngle(actor.leftAnim, actor.angle, 20);
                }
            }
        }
    }

    /**
     * Linear scan over the first tileW tiles; returns the first tile whose column and row match,
     * or null.
     */
    public static final Bubble findNodeAt(int actorIndex, int x, int y) {
        SpriteState actor;
        short count = (actor = actors[actorIndex]).tileW;

        for(int i = 0; i < count; ++i) {
            Bubble node;
            if ((node = actor.tiles[i]).col == x && node.row == y) {
                return node;
            }
        }

        return null;
    }

    /**
     * Recursive flood fill over the six neighbours that returns how many bubbles it reached; mode
     * 0 follows any unmarked neighbour, mode 1 only neighbours of the given colour.
     */
    public static final int countReachable(Bubble bubble, int mode, int depth, int colour) {
        // Marking before visiting neighbours keeps the recursion from coming back to this bubble
        // through a cycle.
        bubble.flags |= 32768;
        bubble.visitIndex = clusterCounter;
        ++clusterCounter;
        int count = 1;

        for(int i = 0; i < 6; ++i) {
            Bubble neighbour;
            // 98304 is bits 32768 and 65536 together, so neighbours already visited or carrying
            // bit 65536 are skipped in every mode.
            if ((neighbour = bubble.neighbours[i]) != null && (neighbour.flags & 98304) == 0) {
                switch(mode) {
                    case 0:
                        if ((neighbour.flags & 65536) == 0) {
                            count += countReachable(neighbour, 0, depth + 1, 0);
                        }
                        break;
                    case 1:
                        // A child bubble is judged by its parent's colour, and colour 10 matches
                        // any colour; fixed bubbles are never followed.
                        int neighbourColour = neighbour.colour;
                        if (neighbour.parent != null) {
                            neighbourColour = neighbour.parent.colour;
                        }

                        if ((neighbourColour == colour || neighbourColour == 10) && !neighbour.isFixed()) {
                            // A bubble with a parent adds one less than its subtree, so with a
                            // parent it counts as zero and only what lies beyond it is added.
                            if (neighbour.parent != null) {
                                --count;
                            }

                            count += countReachable(neighbour, 1, depth + 1, colour);
                        }
                        break;
                    default:
                        break;
                }
            }
        }

        return count;
    }

    /**
     * Resets the visit counter and counts from the bubble using its own colour, not its parent's.
     */
    public static final int countMoves(Bubble bubble, int mode) {
        clusterCounter = 0;
        return countReachable(bubble, mode, 0, bubble.colour);
    }

    /**
     * Layer 1 adds connector lines, layer 5 draws launch lines, curves and width-5 frames, and
     * every other layer draws ropes, rows and width-14 frames; all coordinates are converted from
     * 16.16 to pixels.
     */
    private static void drawActors(int layer) {
        BaseCanvas.setColor(0);
        // A visible width-14 actor is linked to the next slot's actor if that one is visible; slot
        // 9 has no next slot.
        if (layer == 1) {
            for(int i = 0; i < 10; ++i) {
                SpriteState actor;
                SpriteState next;
                if ((actor = actors[i]).visible && actor.width == 14 && (next = i + 1 < 10 ? actors[i + 1] : null) != null && next.visible) {
                    BaseCanvas.drawLine(actor.pointX >> 16, actor.pointY >> 16, next.pointX >> 16, next.pointY >> 16);
                }
            }
        }

        for(int i = 0; i < 10; ++i) {
            SpriteState actor;
            if ((actor = actors[i]).visible) {
                // Launch lines start at leftAnim.anchorX with bonusCount as their y and are drawn
                // twice, one pixel apart, in two colours.
                if (layer == 5) {
                    if (actor.width == 9) {
                        int fromX = actor.leftAnim.anchorX;
                        int toX = actor.pointX >> 16;
                        int toY = actor.pointY >> 16;
                        BaseCanvas.setColor(16746496);
                        BaseCanvas.drawLine(fromX, bonusCount, toX, toY);
                        BaseCanvas.setColor(11162880);
                        BaseCanvas.drawLine(fromX + 1, bonusCount, toX + 1, toY);
                    } else if (actor.width == 11) {
                        int fromX = actor.leftAnim.anchorX;
                        int toX = actor.pointX >> 16;
                        int toY = actor.pointY >> 16;
                        if (actor.repeats >= 0) {
                            BaseCanvas.setColor(43520);
                            BaseCanvas.drawLine(fromX, bonusCount, toX, toY);
                            BaseCanvas.setColor(30464);
                            BaseCanvas.drawLine(fromX + 1, bonusCount, toX + 1, toY);
                        } else {
                            // Curve drawn in five straight segments through a control point
                            int controlX = (fromX + toX >> 1) - actor.repeats;
                            // With fromX 10, toX 30 and repeats -8, the control point's x is 20 +
                            // 8 = 28, and its y lies halfway between bonusCount and the actor.
                            int controlY = bonusCount + toY >> 1;
                            int fromY = bonusCount;
                            int prevX = fromX;
                            int prevY = fromY;

                            // drawSpoke leaves the point at fraction step/5 of extent in
                            // BaseCanvas.endX and endY, so each segment must be drawn right after
                            // its call and before the next call overwrites them.
                            for(int step = 1; step <= 5; ++step) {
                                BaseCanvas.drawSpoke(fromX, fromY, controlX, controlY, toX, toY, step * BaseCanvas.extent / 5);
                                BaseCanvas.setColor(43520);
                                BaseCanvas.drawLine(prevX, prevY, BaseCanvas.endX, BaseCanvas.endY);
                                BaseCanvas.setColor(30464);
                                BaseCanvas.drawLine(prevX + 1, prevY, BaseCanvas.endX + 1, BaseCanvas.endY);
                                prevX = BaseCanvas.endX;
                                prevY = BaseCanvas.endY;
                            }
                        }
                    } else if (actor.width == 5 && actor.mp >= 0) {
                        Bubble.frameSet.drawFrame(BaseCanvas.canvasGraphics, actor.mp, actor.pointX >> 16, actor.pointY >> 16, 0);
                    }
                } else if (actor.width == 1) {
                    Animation anim;
                    (anim = sprites2[26]).measure(0, 0, measureBuffer, 0);
                    measureBuffer[1] += bonusCount;
                    drawRowLine(anim, 3, actor.pointX >> 16, measureBuffer[1] + measureBuffer[3], (actor.pointY >> 16) - 9 - anim.getLength(4), actor.pointY >> 16);
                    // Only the lower-indexed partner draws the connecting row, so each pair draws
                    // it once, tiled with frame 2 and clipped to the span between the two x
                    // positions.
                    if (i < actor.partnerIndex) {
                        SpriteState partner = actors[actor.partnerIndex];
                        int fromX = actor.pointX >> 16;
                        int rowY = measureBuffer[1];
                        int toX = partner.pointX >> 16;
                        int partnerY = partner.pointY >> 16;
                        BaseCanvas.setClip(fromX, 0, toX - fromX + 1, BaseCanvas.getScreenWidth());
                        int step = anim.getStep(2);
                        int x;
                        // The start x is pulled back one step whenever the remainder lies right of
                        // fromX, so tiling always starts at or before the clip edge.
                        if ((x = (fromX + partnerY) % step) > fromX) {
                            x -= step;
                        }

                        while(x <= toX) {
                            anim.draw(BaseCanvas.canvasGraphics, 2, x, rowY, 0);
                            x += step;
                        }

                        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
                    }
                } else if (actor.width == 6) {
                    Animation anim;
                    drawRowLine(anim = sprites2[26], 3, actor.pointX >> 16, 0, (actor.pointY >> 16) - 9 - anim.getLength(4), 0);
                } else if (actor.width == 14) {
                    Bubble.frameSet.drawFrame(BaseCanvas.canvasGraphics, 62, actor.pointX >> 16, actor.pointY >> 16, 0);
                }
            }
        }
    }

    /**
     * Tiles frame 3 vertically inside a clip band from top to bottom, then restores the
     * full-screen clip so later drawing is not cut off.
     */
    private static void drawRowLine(Animation anim, int frame, int x, int top, int bottom, int offset) {
        BaseCanvas.setClip(0, top, BaseCanvas.getScreenWidth(), bottom - top + 1);
        int step = anim.getLength(3);
        int y;
        // With top 25, offset 0 and step 10, y starts at 5 and tiles fall at 5, 15, 25 and on, the
        // clip hiding everything above 25.
        if ((y = (top + offset) % step) > top) {
            y -= step;
        }

        while(y <= bottom) {
            anim.draw(BaseCanvas.canvasGraphics, 3, x, y, 0);
            y += step;
        }

        BaseCanvas.setClip(0, 0, BaseCanvas.getScreenWidth(), BaseCanvas.getScreenHeight());
    }

    /**
     * Sets each of the six direction animations: the base frame is 7 plus the direction when a
     * neighbour exists and the direction alone otherwise, and the state is the expected colour
     * plus one when that neighbour matches.
     */
    private static void updateSlots(int actorIndex) {
        SpriteState actor;
        if ((actor = actors[actorIndex]).tileset == null) return;

        for(int i = 0; i < 6; ++i) {
            Bubble bubble = actor.tileset.neighbours[i];
            Sprite.setAnim(actor.animList[i], (bubble != null ? 7 : 0) + i, 20);
            // Directions alternate between the colours speed and level2; with mp 0, direction 0
            // expects speed and direction 1 level2, and an odd mp swaps them.
            int colour = ((i + actor.mp) & 1) == 0 ? actor.speed : actor.level2;
            Sprite.setState(actor.animList[i], bubble != null && bubble.colour == colour ? colour + 1 : 0);
        }
    }

    /**
     * Needs updateBounds to have run this frame; a cheap box pass marks candidate pairs in
     * pairFlags, then a per-bubble pass pushes, merges or scores only the marked pairs.
     */
    public static final void resolveCollisions() {
        if (gameMode == 8) return;

        // Collisions need at least two actors with tiles.
        if (countActiveActors(true) < 2) return;

        for(int i = 0; i < 10; ++i) {
            for(int j = 0; j < 10; ++j) {
                pairFlags[i][j] = 0;
            }
        }

        // i runs from 9 down to 1 and j from i-1 down to 0, so each unordered pair is tested once.
        int i = 10;
        // Every bounding box is widened by 9 px (589824 in 16.16) on each side.
        int margin = 589824;
        int hits = 0;

        // First pass: mark pairs of actors whose bounds or launcher areas overlap
        while(--i > 0) {
            SpriteState actorA;
            if ((actorA = actors[i]).tileW > 0) {
                int j = i;
                int ax0 = actorA.red + actorA.pointX - margin;
                int ax1 = actorA.green + actorA.pointX + margin;
                int ay0 = actorA.blue + actorA.pointY - margin;
                int ay1 = actorA.alpha + actorA.pointY + margin;

                while(--j >= 0) {
                    SpriteState actorB;
                    if ((actorB = actors[j]).tileW > 0 && pairFlags[i][j] == 0) {
                        int bx0 = actorB.red + actorB.pointX - margin;
                        int bx1 = actorB.green + actorB.pointX + margin;
                        int by0 = actorB.blue + actorB.pointY - margin;
                        int by1 = actorB.alpha + actorB.pointY + margin;
                        if (overlaps(ax0, ax1, ay0, ay1, bx0, bx1, by0, by1)) {
                            pairFlags[i][j] |= 1;
                            pairFlags[i][i] |= 1;
                            pairFlags[j][i] |= 1;
                            pairFlags[j][j] |= 1;
                            ++hits;
                        }

                        // A width-0 actor's launcher area is 12 px to each side and 40 px above
                        // its point, repeated at every entry's column offset; one hit is enough,
                        // hence the break.
                        if (actorA.width == 0) {
                            for(int k = actorA.index - 1; k >= -1; --k) {
                                // k of -1 tests the area at the actor's own point before the loop
                                // ends.
                                int offset = k == -1 ? 0 : actorA.data[k] * 1245184;
                                if (overlaps(actorA.pointX - 786432 + offset, actorA.pointX + 786432 + offset, actorA.pointY - 2621440, actorA.pointY, bx0, bx1, by0, by1)) {
                                    pairFlags[i][j] |= 4;
                                    pairFlags[i][i] |= 4;
                                    pairFlags[j][i] |= 2;
                                    pairFlags[j][j] |= 2;
                                    ++hits;
                                    break;
                                }
                            }
                        }

                        if (actorB.width == 0) {
                            for(int k = actorB.index - 1; k >= -1; --k) {
                                int offset = k == -1 ? 0 : actorB.data[k] * 1245184;
                                if (overlaps(actorB.pointX - 786432 + offset, actorB.pointX + 786432 + offset, actorB.pointY - 2621440, actorB.pointY, ax0, ax1, ay0, ay1)) {
                                    pairFlags[i][j] |= 2;
                                    pairFlags[i][i] |= 2;
                                    pairFlags[j][i] |= 4;
                                    pairFlags[j][j] |= 4;
                                    ++hits;
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }

        // With no marked pair there is no bubble-level work to do.
        if (hits <= 0) {
            return;
        }

        // Second pass: test the bubbles of each marked pair against each other
        int n = 10;
        boolean found = false;
        Bubble firstHit = null;
        Bubble secondHit = null;

        while(--n > 0) {
            SpriteState actorA;
            // Only actors whose diagonal entry is set have any contact, which keeps the inner
            // loops short.
            if ((actorA = actors[n]).tileW > 0 && pairFlags[n][n] != 0) {
                // The same launcher area as in the first pass, now widened by the 9 px margin,
                // tested against single bubble positions.
                int aMinX = actorA.pointX - 786432 - 589824;
                int aMinY = actorA.pointY - 2621440 - 589824;
                int aMaxX = actorA.pointX + 786432 + 589824;
                int aMaxY = actorA.pointY;
                int m = n;

                while(--m >= 0) {
                    SpriteState actorB = actors[m];
                    byte f1 = pairFlags[n][m];
                    byte f2 = pairFlags[m][n];
                    if (actorB.tileW > 0 && f1 != 0) {
                        // canUp1 means A's launcher covers B and canUp2 means B's launcher covers
                        // A, both read from bit 4 of the two mirrored entries.
                        boolean canUp1 = (f1 & 4) > 0;
                        boolean canUp2 = (f2 & 4) > 0;
                        boolean canLat1 = (f1 & 1) > 0;
                        // Each pair is pushed at most once per call; the flag is reset for the
                        // next pair.
                        boolean pushed = false;
                        Bubble[] tilesA = actorA.tiles;
                        Bubble[] tilesB = actorB.tiles;
                        int bMinX = actorB.pointX - 786432 - 589824;
                        int bMinY = actorB.pointY - 2621440 - 589824;
                        int bMaxX = actorB.pointX + 786432 + 589824;
                        int bMaxY = actorB.pointY;

                        // Once a matching pair is found every remaining inner loop exits at once,
                        // though the outer loops still run to the end.
                        for(int p = actorA.tileW - 1; p >= 0 && !found; --p) {
                            Bubble tileA = tilesA[p];
                            if (canUp2 && !pushed) {
                                for(int k = actorB.index - 1; k >= -1; --k) {
                                    int offset = k == -1 ? 0 : actorB.data[k] * 1245184;
                                    if (tileA.posX >= bMinX + offset && tileA.posX <= bMaxX + offset && tileA.posY >= bMinY && tileA.posY <= bMaxY) {
                                        tileA.flags |= 2097152;
                                        pushed = true;
                                        pushApart(n, m, actorB.pointX + offset - tileA.posX, actorB.pointY - tileA.posY);
                                        break;
                                    }
                                }
                            }

                            for(int r = actorB.tileW - 1; r >= 0 && !found; --r) {
                                Bubble tileB = tilesB[r];
                                if (canUp1 && !pushed) {
                                    for(int k = actorA.index - 1; k >= -1; --k) {
                                        int offset = k == -1 ? 0 : actorA.data[k] * 1245184;
                                        if (tileB.posX >= aMinX + offset && tileB.posX <= aMaxX + offset && tileB.posY >= aMinY && tileB.posY <= aMaxY) {
                                            tileB.flags |= 2097152;
                                            pushed = true;
                                            pushApart(n, m, tileB.posX - (actorA.pointX + offset), tileB.posY - actorA.pointY);
                                            break;
                                        }
                                    }
                                }

                                // Bubbles touch when their distance is under 1638400 and they lie
                                // within 20 px of each other on both axes; both get bit 2097152.
                                if (canLat1 && Bubble.distance(tileA, tileB) < 1638400 && tileB.posX >= tileA.posX - 1310720
                                        && tileB.posX <= tileA.posX + 1310720 && tileB.posY >= tileA.posY - 1310720
                                        && tileB.posY <= tileA.posY + 1310720) {
                                    tileA.flags |= 2097152;
                                    tileB.flags |= 2097152;
                                    if (!pushed) {
                                        pushed = true;
                                        // A width-15 actor is merged into the other on its first
                                        // contact, and the method returns at once because the
                                        // slots have changed.
                                        if (actorA.width == 15) {
                                            crushUnits(n, m);
                                            return;
                                        }

                                        if (actorB.width == 15) {
                                            crushUnits(m, n);
                                            return;
                                        }

                                        pushApart(n, m, tileB.posX - tileA.posX, tileB.posY - tileA.posY);
                                    }

                                    // Colour is compared between parents when present, and only
                                    // when the root of tileA is removable.
                                    Bubble rootA = tileA.parent != null ? tileA.parent : tileA;
                                    Bubble rootB = tileB.parent != null ? tileB.parent : tileB;
                                    if (!found && actorA.width != 15 && actorB.width != 15 && rootA.isRemovable() && rootA.colour == rootB.colour) {
                                        firstHit = tileA;
                                        secondHit = tileB;
                                        found = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        if (found) {
            Bubble.clearHighlights();
            // The second count starts from an unmarked bubble but skips neighbours the first count
            // already marked; three or more bubbles in total earn a score.
            int totalFallen = countMoves(firstHit, 1) + countMoves(secondHit, 1);
            if (totalFallen >= 3) {
                Bubble.awardScore(totalFallen);
            }
        }
    }

    /**
     * Closed interval overlap on both axes, so boxes that only share an edge still count as
     * overlapping.
     */
    private static boolean overlaps(int x0, int x1, int y0, int y1, int ox0, int ox1, int oy0, int oy1) {
        return x1 >= ox0 && x0 <= ox1 && y1 >= oy0 && y0 <= oy1;
    }

    // Moves every bubble of the attacker into the victim's grid and frees the attacker
    private static void crushUnits(int attacker, int victim) {
        SpriteState attackerActor = actors[attacker];
        SpriteState victimActor = actors[victim];
        int deltaX_FP16 = victimActor.pointX - attackerActor.pointX;
        int deltaY_FP16;
        int deltaY_J;
        // The row difference is the y distance divided by 17 px (1114112), rounded half away from
        // zero and negated; a y distance of +17 px gives (17 + 8.5) / -17, which truncates to -1.
        if ((deltaY_FP16 = victimActor.pointY - attackerActor.pointY) >= 0) {
            deltaY_J = (deltaY_FP16 + 557056) / -1114112;
        } else {
            deltaY_J = (deltaY_FP16 - 557056) / -1114112;
        }

        // Every row of offset moves x by 9.5 px (622592), so that amount is removed before
        // converting x to columns of 19 px, again rounding half away from zero.
        int deltaXInRow_FP16 = deltaX_FP16 - deltaY_J * 622592;
        new StringBuffer().append("  deltaXInRow_FP16: ").append(deltaXInRow_FP16).append(" (").append(deltaXInRow_FP16 >> 16).append(")").toString();

        int deltaX_I;
        if (deltaXInRow_FP16 >= 0) {
            deltaX_I = (deltaXInRow_FP16 + 622592) / 1245184;
        } else {
            deltaX_I = (deltaXInRow_FP16 - 622592) / 1245184;
        }

        new StringBuffer().append("  DELTA I,J: ").append(deltaX_I).append(", ").append(deltaY_J).toString();

        // Each bubble loses bit 16384, is reset, and is placed in the victim's grid at its column
        // and row minus the offsets, with its old slot nulled.
        for(int i = attackerActor.tileW - 1; i >= 0; --i) {
            Bubble bubble = attackerActor.tiles[i];
            bubble.flags &= -16385;
            bubble.reset();
            moveActorOffsetBubble(bubble, victim, bubble.col - deltaX_I, bubble.row - deltaY_J);
            attackerActor.tiles[i] = null;
            --activeBubbles2;
        }

        // The attacker's slot is emptied and released, and the victim's tileH is brought in line
        // with its new tile count.
        attackerActor.tileW = 0;
        releaseSlot(attacker, true);
        victimActor.tileH = victimActor.tileW;
    }

    /**
     * Width-9 actors trade delay in proportion to their tile counts; other pairs step apart by
     * equal and opposite offsets unless either has width 5.
     */
    private static void pushApart(int firstIndex, int secondIndex, int dx, int dy) {
        SpriteState first = actors[firstIndex];
        SpriteState second = actors[secondIndex];
        if (first.width == 9) {
            short firstCount = first.tileW;
            short secondCount = second.tileW;
            int diff;
            // Acts only when the actor with the smaller delay is on the left or the one with the
            // larger delay is on the right.
            if ((diff = first.delay - second.delay) < 0 && first.pointX < second.pointX || diff > 0 && first.pointX > second.pointX) {
                int impulse = -BaseCanvas.scale(BaseCanvas.extent << 1, diff);
                // Dividing by tile counts is safe here because resolveCollisions passes only
                // actors with tileW above zero.
                int share = BaseCanvas.clamp(impulse, BaseCanvas.extent / firstCount + BaseCanvas.extent / secondCount);
                first.delay += share / firstCount;
                second.delay -= share / secondCount;
                clampSpeed(first);
                clampSpeed(second);
            }
        } else if (first.width != 5 && second.width != 5) {
            moveActorOffset(firstIndex, dx, dy);
            moveActorOffset(secondIndex, -dx, -dy);
        }
    }

    /**
     * Turns a push for width-0 actors into a new movement target, stops vertical movement for
     * width-1 actors and their partners, and sets the flipped flag for widths 4 and 6.
     */
    private static void moveActorOffset(int actorIndex, int dx, int dy) {
        SpriteState actor;
        if ((actor = actors[actorIndex]).width == 0) {
            int angle;
            // Reading the sine table 256 steps ahead yields the cosine, the same offset the code
            // uses for angle + 256.
            int sin = sinLookup(angle = atan2Lookup(dy, dx));
            int cos = sinLookup(angle + 256);
            int pushX;
            int pushY;
            // An active actor with no launcher entries is pushed four times harder and gets a
            // delay based on the push direction.
            if (actor.index == 0 && actor.active) {
                pushX = cos << 3;
                pushY = sin << 3;
                actor.delay = BaseCanvas.ticksFor(pushX > 0 ? 1 : -1) >> 1;
            } else {
                pushX = cos << 1;
                pushY = sin << 1;
            }

            actor.startX = 0;
            actor.startY = 0;
            // moveActor adds dX to targetX, so the new target becomes pointX - pushX: a push of
            // the given size opposite to (dx, dy).
            moveActor(actorIndex, actor.pointX - actor.targetX - pushX, actor.pointY - actor.targetY - pushY, 0, 0);
        } else if (actor.width == 1) {
            // Removing startY from pointY and copying it into targetY stops vertical motion for
            // the actor and its partner together.
            actor.pointY -= actor.startY;
            actor.targetY = actor.pointY;
            actor.startY = 0;
            SpriteState partner = actors[actor.partnerIndex];
            partner.pointY -= partner.startY;
            partner.targetY = partner.pointY;
            partner.startY = 0;
        } else if (actor.width == 4) {
            // A width-4 actor is left unflipped when difficulty3 is 3.
            if (difficulty3 != 3) {
                actor.flipped = true;
            }
        } else if (actor.width == 6) {
            actor.flipped = true;
        }
    }
}

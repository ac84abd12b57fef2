/*
 * Game objects share one class whose behaviour is chosen by the type in flags and the state in
 * stats[0]; x and y are kept scaled by 256, so shifting right by 8 gives pixels. The two update
 * methods each advance the animation and then run one case of a state machine that reads and
 * writes the actors in the GameCanvas arrays, carrying riders, striking enemies, spawning actors
 * with IDs from the static counter and steering the camera. checkHits joins the boxes at the
 * fallback and current positions into one polygon and tests it against enemies and pickups.
 * applyDamage2 moves an actor into state 1 or 3, and drawFrame paints a tiled panel relative to
 * the camera.
 */
package game;

// Represents a single game object (player, enemy, projectile, pickup, etc.)
final class Actor {
    private static int[] defaultBounds = {100, 60, 100, 100};
    static short defaultSpeed = 100;
    int x;                    // Current world X
    int y;                    // Current world Y
    int energy;               // Fallback X position
    int cooldown3;            // Fallback Y position, restored when a move is blocked
    int originX;              // Subtracted from the camera X when drawing
    int originY;              // Subtracted from the camera Y when drawing
    int renderFlags;
    /**
     * Shared sprite sets, indexed by each actor's spriteIndex; drawFrame always paints with entry
     * 7.
     */
    static SpriteSet[] frames;
    byte spriteIndex = -1;    // Index into Actor.frames
    short animation;
    short frame;
    short lastFrame;
    /**
     * When present, entries 0 and 2 are shifted together with x whenever a platform carries the
     * actor, so they hold X values in the same 256-scaled units as x.
     */
    int[] positions;
    byte flags;               // Actor type, 0 once removed
    /**
     * stats[0] selects the case run by the update methods; the meaning of the other indexes
     * depends on that behaviour.
     */
    int[] stats;              // Per-behaviour state parameters
    short hitRadius;
    Actor target = null;      // Actor this one stands on or rides along with
    static Actor camera;
    static Actor player;
    /**
     * Pre-incremented before each spawn, so the first spawned actor gets 32768.
     */
    static int carriedActorIndex = 32767; // Next auto-increment ID
    static int frameCounter = 0;
    private int actionCount = 0;
    static int playerState;
    static int phase2;
    static int phase3;
    static Actor lockActor;
    /**
     * In updateMovement a sprite-37 actor with stats[13] == 1 positions this actor and clears its
     * render bit 18, so it must be non-null whenever such an actor is updated.
     */
    static Actor carriedActor2;
    static int knownDrops;
    private static int[][] frameTable;
    static boolean worldFrozen;
    static int jumpForce;
    private static boolean tablesLoaded;
    /**
     * Entry 0 is tested for moving up (y decreases) and entry 1 for moving down in updateMovement;
     * it must be filled before that runs.
     */
    private static int[] keyMask;
    static final int[][] spawnTable;
    private static int[][][] frameOffsets;

    /**
     * Checks the area swept since the last position against enemies and pickups.
     * @param directional remove the actor once it is off screen, and stop it on a hit
     * @return whether anything was hit
     */
    private boolean checkHits(boolean directional) {
        boolean hit = false;
        // Boxes at the fallback position and at the current position; both are merged below into
        // one polygon covering the two positions.
        int[] feetbox = computeHitBox(energy, cooldown3);
        int[] playbox = computeHitBox(x, y);
        int[] bounds;

        // Directional mode first checks that at least one box vertex is still on screen on the
        // side the actor travels: moving right (stats[10] > 0) needs a vertex with screen x below
        // 262, moving left needs one above -22.
        if (directional) {
            boolean b = false;

            for(int i = 0; i < playbox.length / 2; ++i) {
                if (stats[10] > 0 && playbox[i << 1] + (camera.x >> 8) < 262) {
                    b = true;
                    break;
                }

                if (stats[10] < 0 && playbox[i << 1] + (camera.x >> 8) > -22) {
                    b = true;
                    break;
                }
            }

            // With no vertex visible the actor is removed by zeroing flags, and if the main
            // actor's stats[2] is 1 this counts as a miss; no hits are tested.
            if (!b) {
                this.flags = 0;
                if (GameCanvas.mainActor != null && GameCanvas.mainActor.stats[2] == 1) {
                    ++GameCanvas.missCount;
                    GameCanvas.checkLevelState();
                }

                return false;
            }
        }
        int[] box1 = playbox;
        int[] box2 = feetbox;
        bounds = new int[12];
        // Builds a 6-point polygon (12 ints) from the two 8-int boxes: the box whose entry 6 is
        // smaller contributes its points 2, 3 and 0, the other its points 0, 1 and 2.
        if (box2[6] >= box1[6]) {
            bounds[0] = box1[4];
            bounds[1] = box1[5];
            bounds[2] = box1[6];
            bounds[3] = box1[7];
            bounds[4] = box1[0];
            bounds[5] = box1[1];
            bounds[6] = box2[0];
            bounds[7] = box2[1];
            bounds[8] = box2[2];
            bounds[9] = box2[3];
            bounds[10] = box2[4];
            bounds[11] = box2[5];
        } else {
            bounds[0] = box2[4];
            bounds[1] = box2[5];
            bounds[2] = box2[6];
            bounds[3] = box2[7];
            bounds[4] = box2[0];
            bounds[5] = box2[1];
            bounds[6] = box1[0];
            bounds[7] = box1[1];
            bounds[8] = box1[2];
            bounds[9] = box1[3];
            bounds[10] = box1[4];
            bounds[11] = box1[5];
        }

        // The height of the current bounds widens the vertical range for targets: for a height of
        // 40 pixels the limit is 5120 + 5120, i.e. within 40 pixels of this y.
        int[] phy = getPositions();
        int[] polygon;
        int[] corners;
        int i0;
        for (i0 = 0; i0 < GameCanvas.enemies.length; ++i0) {
            Actor _a;
            // Skips enemies whose flags are not 3, whose state is 2, 3, 4, 9 or 21, or whose
            // render bit 18 is set.
            if ((_a = GameCanvas.enemies[i0]) != null && _a.flags == 3 && _a.stats[0] != 2 && _a.stats[0] != 9 && _a.stats[0] != 3 && _a.stats[0] != 21 && _a.stats[0] != 4 && (_a.renderFlags & 262144) == 0 && Math.abs(this.y - _a.y) <= 5120 + (((phy[3] - phy[1]) << 8) / 2)) {
                polygon = _a.getStartPoints();
                // Expands the start rectangle into its four corners in the order (0,1), (2,1),
                // (2,3), (0,3) of its entries, the point form polygonsOverlap takes.
                corners = new int[8];
                corners[0] = polygon[0];
                corners[1] = polygon[1];
                corners[2] = polygon[2];
                corners[3] = polygon[1];
                corners[4] = polygon[2];
                corners[5] = polygon[3];
                corners[6] = polygon[0];
                corners[7] = polygon[3];
                if (polygonsOverlap(bounds, corners)) {
                    hit = true;
                    // With stats[3] == 1 the actor passes through and strikes every overlapping
                    // enemy for 100; a directional actor strikes only the first, snaps its x to
                    // that enemy and enters state 6 with its stats[2] action; otherwise each
                    // overlap takes a weaker hit of 50.
                    if (stats[3] == 1) {
                        _a.applyHit(100, 18, 3);
                    } else if (directional) {
                        _a.applyHit(100, 18, 3);
                        this.x = _a.x;
                        this.stats[0] = 6;
                        this.setAction(stats[2]);
                        break;
                    } else {
                        _a.applyHit(50, 16, 3);
                    }
                }
            }
        }

        for (i0 = 0; i0 < GameCanvas.pickups.length; ++i0) {
            Actor _b;
            // Only idle pickups (flags 10, state 0) other than this actor are tested, with the
            // same vertical limit as enemies.
            if ((_b = GameCanvas.pickups[i0]) != null && _b != this && _b.flags == 10 && _b.stats[0] == 0 && Math.abs(this.y - _b.y) <= 5120 + (((phy[3] - phy[1]) << 8) / 2)) {
                polygon = bounds;
                corners = _b.computeHitBox(_b.x, _b.y);
                if (polygonsOverlap(polygon, corners)) {
                    // With stats[3] == 1 the pickup enters state 6, and this actor too when the
                    // pickup also has stats[3] == 1; a directional actor stops on the pickup and
                    // ends it only if the pickup's stats[3] is 0. A non-directional actor whose
                    // stats[3] is not 1 records no hit here.
                    if (stats[3] == 1) {
                        _b.stats[0] = 6;
                        _b.setAction(_b.stats[2]);
                        if (_b.stats[3] == 1) {
                            this.stats[0] = 6;
                            this.setAction(stats[2]);
                        }

                        hit = true;
                    } else if (directional) {
                        this.x = _b.x;
                        this.stats[0] = 6;
                        this.setAction(stats[2]);
                        if (_b.stats[3] == 0) {
                            _b.stats[0] = 6;
                            _b.setAction(_b.stats[2]);
                        }

                        hit = true;
                    }
                }
            }
        }
        // A player in state 18 at frame 3 also counts as a hit, apart from any geometry, but only
        // while its lastFrame differs from frame.
        if (playerState == 18 && player.frame == 3 && player.lastFrame != player.frame) {
            hit = true;
        }
        // With stats[4] == 1 any hit also ends this actor in state 6.
        if (hit && stats[4] == 1) {
                this.stats[0] = 6;
                this.setAction(stats[2]);
        }

        return hit;
    }

    /**
     * Draws a tiled panel: corner, edge and fill tiles of 9x6 pixels, snapped to the tile grid.
     */
    private void drawFrame(int sprite, int anim, int x, int y) {
        // Selects the current level's sequence on GameCanvas.sprites[7]; the tiles themselves are
        // painted from Actor.frames[7].
        GameCanvas.sprites[7].setSequence(GameCanvas.sequences[GameCanvas.levelIndex]);
        // A width off the 9-pixel grid is trimmed down to it and half the remainder moves the left
        // edge right, centring the panel: width 40 leaves 4, so sprite gains 2 and the width
        // becomes 36.
        if (x % 9 != 0) {
            sprite += x % 9 >> 1;
            x -= x % 9;
        }
        // The height is snapped to the 6-pixel grid the same way: height 20 leaves 2, so anim
        // gains 1 and the height becomes 18.
        if (y % 6 != 0) {
            anim += y % 6 >> 1;
            y -= y % 6;
        }
        // The top edge sits half the snapped height below anim, and the bottom edge a full height
        // below that top.
        int h = anim + (y / 2);
        // A minimum of 18 by 12 leaves room for the two corner tiles on each axis.
        if (x < 18) {
            x = 18;
        }
        if (y < 12) {
            y = 12;
        }
        // Converts panel coordinates to screen pixels: scale by 256, add the camera, subtract this
        // actor's origin and scale back; top and bottom also add the canvas vertical offset.
        int left = ((((sprite << 8) + camera.x) - this.originX) >> 8);
        int top = (((((h << 8) + camera.y) - this.originY) >> 8) + GameCanvas.offsetY);
        int right = ((((sprite + x) << 8) + camera.x) - this.originX) >> 8;
        int bottom = (((((h + y) << 8) + camera.y) - this.originY) >> 8) + GameCanvas.offsetY;
        // Top row: corner tile 2, edge tile 6 every 9 pixels, and corner tile 3 flush with the
        // right edge.
        frames[7].paint(2, left, top, 0);
        int i = left + 9;
        while (i < right - 9) {
            frames[7].paint(6, i, top, 0);
            i += 9;
        }
        frames[7].paint(3, right - 9, top, 0);
        // Middle rows every 6 pixels use left edge tile 8, fill tile 10 and right edge tile 9.
        int j = top + 6;
        while (j < bottom - 6) {
            frames[7].paint(8, left, j, 0);
            int k = left + 9;
            while (k < right - 9) {
                frames[7].paint(10, k, j, 0);
                k += 9;
            }
            frames[7].paint(9, right - 9, j, 0);
            j += 6;
        }
        // The bottom row uses tiles 4, 7 and 5 in the same pattern as the top.
        frames[7].paint(4, left, bottom - 6, 0);
        int m = left + 9;
        while (m < right - 9) {
            frames[7].paint(7, m, bottom - 6, 0);
            m += 9;
        }
        frames[7].paint(5, right - 9, bottom - 6, 0);
    }

    /**
     * Per-tick update: advances the animation, then runs the behaviour selected by stats[0].
     */
    private void updateState3() {
        // In state 4, render bit 17 is set only around the advanceFrame call and cleared straight
        // after it.
        if (stats[0] == 4) {
            this.renderFlags |= 131072;
        }

        this.advanceFrame();
        if (stats[0] == 4) {
            this.renderFlags &= -131073;
        }

        Actor other;
        int[] startBox;
        int[] box;
        int i;
        switch (stats[0]) {
            case 0:
            default:
                break;
            case 1:
                // Case 1: when stats[3] is not -1 it indexes GameCanvas.actors, and that actor
                // takes damage equal to its whole stats[8], which brings it to zero and so into
                // its own state 1.
                if (stats[3] != -1) {
                    other = GameCanvas.actors[stats[3]];
                    other.applyDamage2(other.stats[8]);
                }

                // A non-negative stats[7] spawns one type-13 actor one pixel below this position
                // with a fresh ID; resetting it to -1 keeps that to a single spawn.
                if (stats[7] != -1) {
                    GameCanvas.addActor(other = new Actor((byte)13, new int[]{stats[7], stats[12], 100}, 22, this.x >> 8, (this.y >> 8) + 1, ++carriedActorIndex));
                    stats[7] = -1;
                }

                startBox = this.getStartPoints();
                // With valid bounds, each enemy whose pixel position lies inside them is struck
                // with Integer.MAX_VALUE: those with stats[20] of 0 must also overlap the start
                // box, while those with a nonzero stats[20] are struck and get stats[20] set to
                // the distance between the tops of the bounds and the start box.
                if (isValidRect(box = this.getPositions())) {
                    for(i = 0; i < GameCanvas.enemies.length; ++i) {
                        if ((other = GameCanvas.enemies[i]) != null && other.flags == 3 && (other.renderFlags & 262144) == 0 && pointInRect(other.x >> 8, other.y >> 8, box)) {
                            if (other.stats[20] == 0 && rectsOverlap(startBox, other.getStartPoints())) {
                                other.applyHit(Integer.MAX_VALUE, 18, 3);
                            }

                            if (other.stats[20] != 0) {
                                other.applyHit(Integer.MAX_VALUE, 18, 3);
                                other.stats[20] = box[1] - startBox[1];
                            }
                        }
                    }
                }

                // stats[6] names an actor to remove; resetting to -1 makes that happen once.
                if (stats[6] != -1) {
                    GameCanvas.removeActor(stats[6], false);
                    stats[6] = -1;
                }

                other = this;
                // The frame flag is read only on frames 0 and 1; on each tick where it is 1,
                // stats[5] is 1 and the main actor's stats[2] is 2, a miss is counted.
                boolean frameTagged = this.frame <= 1 ? frames[other.spriteIndex].frameFlag(other.animation, other.frame) == 1 : false;
                if (frameTagged && stats[5] == 1 && GameCanvas.mainActor != null && GameCanvas.mainActor.stats[2] == 2) {
                    ++GameCanvas.missCount;
                    GameCanvas.checkLevelState();
                }

                // Removal waits until the animation reaches its last frame.
                if (this.isAtLastFrame()) {
                    this.flags = 0;
                }
                break;
            case 2:
                // Case 2: everything standing on this actor is shifted by stats[5] pixels before
                // the actor moves itself by the same amount, so riders keep their place on it; the
                // player is not carried while in state 30.
                if (playerState != 30 && player.target == this) {
                    player.x += stats[5] << 8;
                    if (player.positions != null) {
                        player.positions[0] += stats[5] << 8;
                        player.positions[2] += stats[5] << 8;
                    }
                }

                int[] otherStats;
                for(i = 0; i < GameCanvas.turrets.length; ++i) {
                    // Turrets (flags 15) in state 4 are not carried.
                    if ((other = GameCanvas.turrets[i]) != null && other.flags == 15 && other.target != null && other.target == this && other.stats[0] != 4) {
                        other.x += stats[5] << 8;
                        if (other.positions != null) {
                            other.positions[0] += stats[5] << 8;
                            other.positions[2] += stats[5] << 8;
                        }
                    }
                }

                for(i = 0; i < GameCanvas.enemies.length; ++i) {
                    if ((other = GameCanvas.enemies[i]) != null && other.flags == 3 && other.target != null && other.target == this) {
                        other.x += stats[5] << 8;
                        if (other.positions != null) {
                            other.positions[0] += stats[5] << 8;
                            other.positions[2] += stats[5] << 8;
                        }
                    }
                }

                for(i = 0; i < GameCanvas.doors.length; ++i) {
                    // Doors also shift stats[25] by the same amount.
                    if ((other = GameCanvas.doors[i]) != null && other.flags == 6 && other.target != null && other.target == this) {
                        other.x += stats[5] << 8;
                        otherStats = other.stats;
                        otherStats[25] += stats[5] << 8;
                        if (other.positions != null) {
                            other.positions[0] += stats[5] << 8;
                            other.positions[2] += stats[5] << 8;
                        }
                    }
                }

                for(i = 0; i < GameCanvas.crates.length; ++i) {
                    if ((other = GameCanvas.crates[i]) != null && other.flags == 4 && other.target != null && other.target == this) {
                        other.x += stats[5] << 8;
                        if (other.positions != null) {
                            other.positions[0] += stats[5] << 8;
                            other.positions[2] += stats[5] << 8;
                        }
                    }
                }

                // Only the first particleCount particles are scanned, and each needs a non-null
                // positions array because none is checked here.
                for(i = 0; i < GameCanvas.particleCount; ++i) {
                    if (GameCanvas.particles[i].target == this) {
                        GameCanvas.particles[i].x += stats[5] << 8;
                        otherStats = GameCanvas.particles[i].positions;
                        otherStats[0] += stats[5] << 8;
                        otherStats = GameCanvas.particles[i].positions;
                        otherStats[2] += stats[5] << 8;
                    }
                }

                this.x += stats[5] << 8;
                break;
            case 3:
                // Case 3: when the stats[9] action set by applyDamage2 finishes, the actor returns
                // to state 0 with its stats[1] action.
                if (this.isAtLastFrame()) {
                    this.stats[0] = 0;
                    this.setAction(this.stats[1]);
                }
                break;
            case 4:
                // Case 4: any enemy within 20 pixels vertically whose start box overlaps deals
                // this actor its whole remaining stats[8], so a single contact destroys it; the
                // same happens when its animation ends.
                startBox = this.getStartPoints();

                for(i = 0; i < GameCanvas.enemies.length; ++i) {
                    if ((other = GameCanvas.enemies[i]) != null && other.flags == 3 && (other.renderFlags & 262144) == 0 && Math.abs(this.y - other.y) < 5120 && rectsOverlap(startBox, other.getStartPoints())) {
                        this.applyDamage2(stats[8]);
                    }
                }

                if (this.isAtLastFrame()) {
                    this.applyDamage2(stats[8]);
                }
        }

    }

    /**
     * Subtracts damage from stats[8]. When it reaches zero, switches to state 1
     * with the action in stats[2]; otherwise plays the hit action in stats[9], if any.
     *
     * @param amount damage points to subtract
     */
    private void applyDamage2(int amount) {
        // With stats[8] = 30, an amount of 50 leaves -20 and enters state 1; an amount of 10
        // leaves 20 and, if stats[9] is 5, plays action 5 in state 3.
        stats[8] -= amount;
        if (stats[8] <= 0) {
            this.stats[0] = 1;
            this.setAction(this.stats[2]);
        } else if (this.stats[9] != -1) {
            this.stats[0] = 3;
            this.setAction(this.stats[9]);
        }

    }

    /**
     * Tests a point against this actor's bounds, slanted with depth.
     */
    private boolean containsPoint(int px, int py) {
        // The vertical test excludes both edges; the horizontal range moves left by 65/22 of the
        // distance above bounds[3], so a point 22 pixels above it is tested against a range 65
        // pixels further left.
        int[] bounds = getPositions();
        if (py > bounds[1] && py < bounds[3]) {
            int xAdj = ((bounds[3] - py) * 65) / 22;
            if (px > bounds[0] - xAdj && px < bounds[2] - xAdj) {
                return true;
            }
        }
        return false;
    }

    /**
     * Per-tick update for a steered actor: it reads isAtLastFrame before advancing the animation
     * and then runs the case in stats[0]; case 1 leads into 2, case 2 can start 4, and case 4
     * leads into 2 or 5.
     */
    private void updateMovement() {
        // Read before advanceFrame so case 1 reacts to the frame that was last at the start of
        // this tick.
        boolean wasLastFrame = this.isAtLastFrame();
        int[] bounds;
        int[] box;
        int i;
        Actor other;
        this.advanceFrame();
        switch (stats[0]) {
            default:
                break;
            case 1:
                if (wasLastFrame) {
                    this.stats[0] = 2;
                    // stats[13] == 1 selects action 6 everywhere in place of the direction actions
                    // 2, 3 and 4.
                    if (stats[13] == 1) {
                        this.setAction(6);
                    } else {
                        this.setAction(3);
                    }
                }
                break;
            case 2:
                // stats[10] is the horizontal speed and moves toward stats[9] by at most 100 per
                // tick: 250 toward 400 becomes 350, then 400.
                if (stats[10] < stats[9]) {
                    stats[10] += 100;
                    if (stats[10] > stats[9]) {
                        stats[10] = stats[9];
                    }
                }

                if (stats[10] > stats[9]) {
                    stats[10] -= 100;
                    if (stats[10] < stats[9]) {
                        stats[10] = stats[9];
                    }
                }

                if (stats[13] == 1 && GameCanvas.enabledTimer <= 0) {
                    GameCanvas.playEffect(6);
                }

                // The up mask moves y by stats[11] pixels and wins over the down mask.
                if ((GameCanvas.keysDown & keyMask[0]) != 0) {
                    if (stats[13] == 1) {
                        this.setAction(6);
                    } else {
                        this.setAction(2);
                    }

                    this.y -= stats[11] << 8;
                } else if ((GameCanvas.keysDown & keyMask[1]) != 0) {
                    if (stats[13] == 1) {
                        this.setAction(6);
                    } else {
                        this.setAction(4);
                    }

                    this.y += stats[11] << 8;
                } else if (stats[13] == 1) {
                    this.setAction(6);
                } else {
                    this.setAction(3);
                }

                this.x += stats[10];
                GameCanvas.cameraDirty = true;
                bounds = this.getPositions();
                // The camera target X is 120 minus the distance from the bounds' left edge to the
                // actor's pixel x: x at pixel 50 with bounds[0] = 30 gives 100.
                GameCanvas.cameraTargetX = 120 - ((this.x >> 8) - bounds[0]);
                GameCanvas.cameraTargetY = 0;
                if (isValidRect(bounds)) {
                    this.hitNearby();
                    Actor self = this;
                    box = self.getPositions();
                    // Bounds at the fallback position
                    int savedX = self.x;
                    // Swapping in the fallback coordinates lets getPositions compute the earlier
                    // box; x and y are put back before anything else reads them.
                    int savedY = self.y;
                    self.x = self.energy;
                    self.y = self.cooldown3;
                    int[] prevBox = self.getPositions();
                    self.x = savedX;
                    self.y = savedY;

                    // Overlapped flags-25 objects take 1000 damage and push this actor out: if it
                    // was wholly left of the object before, it moves back by the overlap plus 20
                    // pixels, takes half the object's stats[7] as speed and the object jumps 50
                    // pixels ahead; otherwise it moves 10 pixels clear below or above, depending
                    // on whose top is higher.
                    for(i = 0; i < GameCanvas.coinsArr.length; ++i) {
                        if ((other = GameCanvas.coinsArr[i]) != null && other.flags == 25) {
                            int[] otherBox = other.getPositions();
                            if (rectsOverlap(otherBox, box)) {
                                self.countdownSpawn(other.stats[4]);
                                other.takeDamage(1000);
                                if (prevBox[2] < otherBox[0]) {
                                    self.x -= (box[2] - otherBox[0]) << 8;
                                    self.x -= 5120;
                                    self.stats[10] = other.stats[7] / 2;
                                    other.x += 12800;
                                } else if (otherBox[1] < box[1]) {
                                    self.y += (otherBox[3] - box[1]) << 8;
                                    self.y += 2560;
                                    self.stats[10] = other.stats[7];
                                } else {
                                    self.y -= (box[3] - otherBox[1]) << 8;
                                    self.y -= 2560;
                                    self.stats[10] = other.stats[7];
                                }
                            }
                        }
                    }

                    // Flags-12 actors not in state 1: those with stats[4] of 0 are destroyed on
                    // overlap after countdownSpawn gets their stats[8]; those with stats[4] of 2
                    // or 3 count only when this pixel y lies strictly inside their vertical range,
                    // and the first of them ends the scan.
                    for(i = 0; i < GameCanvas.actors.length; ++i) {
                        if ((other = GameCanvas.actors[i]) != null && other.flags == 12 && other.stats[0] != 1) {
                            int[] otherBox = other.getPositions();
                            if (other.stats[4] == 0 && isValidRect(otherBox) && rectsOverlap(bounds, otherBox)) {
                                this.countdownSpawn(other.stats[8]);
                                other.applyDamage2(other.stats[8]);
                            }

                            if ((other.stats[4] == 3 || other.stats[4] == 2) && rectsOverlap(bounds, otherBox) && this.y >> 8 > otherBox[1] && this.y >> 8 < otherBox[3]) {
                                // An overlap deeper than one tick's movement in pixels calls
                                // countdownSpawn with stats[15]; a shallower one against type 3
                                // starts state 4 with that actor as target.
                                if (bounds[2] - otherBox[0] > stats[10] >> 8) {
                                    this.countdownSpawn(stats[15]);
                                } else {
                                    if (other.stats[4] == 3) {
                                        this.stats[0] = 4;
                                        this.setAction(3);
                                        this.target = other;
                                    }
                                }
                                break;
                            }
                        }
                    }

                    for(i = 0; i < GameCanvas.pickups.length; ++i) {
                        // Each overlapped idle pickup enters state 6; stats[3] == 1 pickups pass
                        // stats[15] to countdownSpawn, the rest pass 20 and play effect 12.
                        if ((other = GameCanvas.pickups[i]) != null && other.flags != 0 && other.stats[0] == 0 && rectsOverlap(bounds, other.getPositions())) {
                            if (other.stats[3] == 1) {
                                this.countdownSpawn(stats[15]);
                            } else {
                                this.countdownSpawn(20);
                                GameCanvas.playEffect(12);
                            }

                            other.stats[0] = 6;
                            other.setAction(other.stats[2]);
                        }
                    }
                }

                // Only the vertical move is undone when blocked; x keeps this tick's change.
                if (!this.canMoveTo(this.x, this.y, false)) {
                    this.y = this.cooldown3;
                }

                // Sprite 33 with stats[13] == 1 attacks through its end box: enemies within 20
                // pixels vertically are hit for 100, strikeTargets and strikeGroup run on the same
                // box, and a type-13 actor is spawned 70 pixels ahead.
                if (this.spriteIndex == 33 && stats[13] == 1 && isValidRect(box = this.getEndPoints())) {
                    for(i = 0; i < GameCanvas.enemies.length; ++i) {
                        if ((other = GameCanvas.enemies[i]) != null && other.flags == 3 && (other.renderFlags & 262144) == 0 && Math.abs(other.y - this.y) < 5120 && rectsOverlap(other.getStartPoints(), box)) {
                            other.applyHit(100, 16, 0);
                        }
                    }

                    this.strikeTargets(box, true);
                    this.strikeGroup(box, true, 100, (Actor)null, -1);
                    GameCanvas.addActor(other = new Actor((byte)13, new int[]{37, 0, 0}, 21, (this.x >> 8) + 70, this.y >> 8, ++carriedActorIndex));
                }

                if (this.spriteIndex == 37 && GameCanvas.enabledTimer <= 0) {
                    GameCanvas.playEffect(26);
                } else {
                    if (this.spriteIndex == 26) {
                        GameCanvas.playEffect(27);
                    }
                }

                // Sprite 37 with stats[13] == 1 drives carriedActor2: with a valid end box it is
                // shown, centred horizontally on the box, and stats[16] stores the box's vertical
                // centre; y snaps to that centre only while stats[16] is still 0.
                if (this.spriteIndex == 37 && stats[13] == 1) {
                    carriedActor2.renderFlags &= -262145;
                    if (isValidRect(box = this.getEndPoints())) {
                        carriedActor2.x = (box[0] + box[2]) / 2 << 8;
                        if (stats[16] == 0) {
                            carriedActor2.y = (box[1] + box[3]) / 2 << 8;
                        }

                        stats[16] = (box[1] + box[3]) / 2 << 8;
                        // A strip 30 pixels wide and 1 pixel tall at carriedActor2 deals 10 damage
                        // per tick to each overlapping flags-25 object.
                        int[] beamBox = new int[]{(carriedActor2.x >> 8) - 15, carriedActor2.y >> 8, (carriedActor2.x >> 8) + 15, (carriedActor2.y >> 8) + 1};

                        for(i = 0; i < GameCanvas.coinsArr.length; ++i) {
                            if ((other = GameCanvas.coinsArr[i]) != null && other.flags == 25 && rectsOverlap(other.getStartPoints(), beamBox)) {
                                other.takeDamage(10);
                            }
                        }

                        return;
                    } else {
                        // Without a valid end box, carriedActor2 keeps the horizontal speed and
                        // moves toward stats[16] by 3 pixels per tick without overshooting: 5
                        // pixels away takes two ticks.
                        carriedActor2.x += stats[10];
                        if (carriedActor2.y < stats[16]) {
                            carriedActor2.y += 768;
                            if (carriedActor2.y > stats[16]) {
                                carriedActor2.y = stats[16];
                                return;
                            }
                        } else {
                            carriedActor2.y -= 768;
                            if (carriedActor2.y < stats[16]) {
                                carriedActor2.y = stats[16];
                                return;
                            }
                        }
                    }
                }
                break;
            case 3:
                // Case 3: when stats[8] names a track, stats[14] takes that track's value for the
                // current frame; stats[12] then sinks by 15 per tick and is clamped at 0.
                if (stats[8] != -1) {
                    stats[14] = GameCanvas.tracks[stats[8]].stats[this.frame];
                }

                if (stats[12] > 0) {
                    stats[12] -= 15;
                    if (stats[12] <= 0) {
                        stats[12] = 0;
                        return;
                    }
                }
                break;
            case 4: {
                // Case 4 needs a non-null target, since its bounds are read without a check.
                int[] own = this.getPositions();
                int[] rampBox = this.target.getPositions();
                this.hitNearby();
                // Off a type-3 target, or past its right edge, stats[14] acts as an angle: x
                // advances by speed times its cosine, stats[12] grows by speed times its sine
                // scaled down by 256, and the angle rises by one each tick.
                if (this.target.stats[4] != 3 || own[2] >= rampBox[2]) {
                    // While the left edge is still short of the target's right edge, the angle
                    // stays at the negated slope stats[5].
                    if (this.target.stats[4] == 3 && own[0] < rampBox[2]) {
                        stats[14] = -this.target.stats[5];
                    }

                    this.x += (stats[10] >> 8) * GameCanvas.cos(-stats[14]);
                    stats[12] += (stats[10] >> 8) * GameCanvas.sin(-stats[14]) >> 8;
                    stats[14]++;
                    // Bounds raised by the current jump height
                    int[] shifted = this.getPositions();
                    shifted[1] += stats[12];
                    shifted[3] += stats[12];

                    // Against type-2 actors the height is compared: being lower than their
                    // stats[12] calls countdownSpawn with stats[15]; otherwise the actor becomes
                    // the target, unless the current target is already type 2 or not flags 12.
                    for(i = 0; i < GameCanvas.actors.length; ++i) {
                        if ((other = GameCanvas.actors[i]) != null && other.flags == 12 && other.stats[0] != 1 && other.stats[4] == 2) {
                            int[] otherBox = other.getPositions();
                            if (rectsOverlap(shifted, otherBox) && this.y >> 8 > otherBox[1] && this.y >> 8 < otherBox[3]) {
                                if (stats[12] < other.stats[12]) {
                                    this.countdownSpawn(stats[15]);
                                    break;
                                }

                                if (this.target != null && (this.target.flags != 12 || this.target.stats[4] == 2)) {
                                    break;
                                }

                                this.target = other;
                                break;
                            }
                        }
                    }

                    // Once the angle passes 0 it is held at 0 and stats[12] drops by 5 per tick
                    // toward the target's height.
                    if (stats[14] > 0) {
                        stats[14] = 0;
                        if (stats[12] > 0) {
                            stats[12] -= 5;
                            // Landing clamps stats[12] to the target's height; a target of type 1
                            // or 2 leads to state 5 with sound 27, any other to state 2, and the
                            // speed in pixels, cut to a byte, is reported as the impact.
                            if (stats[12] <= this.target.stats[12]) {
                                stats[12] = this.target.stats[12];
                                if (this.target.stats[4] != 2 && this.target.stats[4] != 1) {
                                    this.stats[0] = 2;
                                } else {
                                    GameCanvas.playSound(27);
                                    this.stats[0] = 5;
                                }

                                GameCanvas.playEffect(12);
                                this.setAction(3);
                                GameCanvas.setImpactSpeed((byte)(stats[10] >> 8));
                            }
                        }
                    }
                } else {
                    // On the target, the angle is the full slope once the left edge has passed the
                    // target's left edge; before that arcSin scales it by the share of the width
                    // already over it, so half the width over gives arcSin of half the slope's
                    // sine.
                    if (own[0] > rampBox[0]) {
                        stats[14] = -this.target.stats[5];
                    } else {
                        int rise = (own[2] - rampBox[0]) * GameCanvas.sin(-this.target.stats[5]);
                        stats[14] = GameCanvas.arcSin((long)(rise / (own[2] - own[0])));
                    }

                    this.x += (stats[10] >> 8) * GameCanvas.cos(-stats[14]);
                }

                GameCanvas.cameraDirty = true;
                bounds = this.getPositions();
                GameCanvas.cameraTargetX = 120 - ((this.x >> 8) - bounds[0]);
                GameCanvas.cameraTargetY = 0;
                break;
            }
            case 5:
                // Case 5 coasts at stats[10] and is removed once its x plus the camera x exceeds
                // 480 pixels.
                this.x += stats[10];
                this.hitNearby();
                if (this.x + camera.x > 122880) {
                    this.flags = 0;
                }
        }

    }

}

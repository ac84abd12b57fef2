/*
 * Game entities share this one class. Each actor keeps a fixed-point position, a `stats` array
 * whose slot 0 selects its behaviour branch, and bit `flags`, and the methods shown update
 * enemies, projectiles, effects and script triggers. Projectile and effect updates test their hit
 * box against the enemy list, the big enemy, the turret or the hero, and enemies then react in
 * `takeHit` by changing state, playing sounds and spawning pickup actors through
 * `GameCanvas.addActor`. `runTrigger` reads a trigger actor's stats and rewrites `GameCanvas`
 * globals, the static `hero`, the `player` scroll offset and other actors. Adding `player.posX` to
 * an actor's `posX` gives its on-screen X, which the off-screen checks rely on.
 */
package game;

final class Actor {
    private static int[] initialValues = {100, 60, 100, 100};
    /**
     * Sequence numbers passed to `setSequence` come in pairs, and adding `facing` (0 or 1) picks
     * the second or first of a pair. For example, 22 + facing selects 22 or 23.
     */
    static short startValue = 100;
    int facing = 0;
    // Positions are fixed-point values, shifted left by 8 bits.
    int posX;
    int posY;
    int startX;
    int startY;
    int offsetX;
    int offsetY;
    int flags;
    /**
     * `takeHit` only tests for 1 here, which picks sound 9 instead of 16 or 10.
     */
    byte side = -1;
    short animation;
    short frame;
    short bodyRadius;
    private short frameTick;
    byte subType;
    byte type;
    /**
     * Slot meanings depend on the actor type. For an enemy in `takeHit`, 5 is health, 13 is an
     * index into `GameCanvas.actors` or -1, 20 is a height and 21 counts hits. For a projectile, 5
     * and 6 hold the target position.
     */
    int[] stats;
    short coins;
    Actor target = null;
    Actor owner = null;
    static Actor player;
    static Actor hero;
    static Actor screenEffect;
    /**
     * Pre-incremented for each spawned pickup, so the first one gets id 32768.
     */
    static int nextId = 32767;
    static int[] scratchX = new int[32];
    static int[] scratchY = new int[32];
    static int sceneState;
    static int nextScene;
    static int unlockedLevel;
    static int progress;
    static int counter;
    static boolean locked;
    static int scrollX;
    static int scrollY;
    static int timer;
    static int delay;
    static int stage;
    static Actor lastActor;
    static Actor companion;
    static Actor cutsceneActor;
    static Actor cutsceneTarget;
    static boolean autoMode;
    static int scrollSpeed;
    static int autoTimer;
    private static int[] dirX;
    private static int[] dirY;
    private static boolean initialized;
    private static int[][] projectileData;
    static final int[][] effectData;
    private static int[] extraTable;
    private static int[] effectFlags;
    private static int[][] enemyData;
    private static int[][][] frameData;

    /**
     * Ignores hits while the actor is off-screen, flagged 0x40000 or in states 3, 21, 4 or 9.
     * Otherwise it counts the hit in `stats[21]` and subtracts `damage` from `stats[5]`. Enemies
     * in states 16 or 17 lose health but never react or die here.
     */
    private void takeHit(int damage, int hitAnimation, int dropKind) {
        if (isVisible(getHitBox()) && (flags & 0x40000) == 0) {
            if (stats[0] != 3 && stats[0] != 21 && stats[0] != 4 && stats[0] != 9) {
                stats[21]++;
                if (side == 1) {
                    GameCanvas.playSound(9);
                } else if (GameCanvas.options[GameCanvas.optionIndex] == 2) {
                    GameCanvas.playSound(16);
                } else {
                    GameCanvas.playSound(10);
                }
                stats[5] -= damage;
                if (stats[0] != 16 && stats[0] != 17) {
                    // On death, an actor with a nonzero `stats[20]` whose `stats[1]` is neither 3
                    // nor 4 goes to state 21. Every other actor goes to state 3 and first releases
                    // the actor linked in `stats[13]` by clearing its 0x40000 flag.
                    if (stats[5] <= 0) {
                        if (stats[20] != 0 && stats[1] != 3 && stats[1] != 4) {
                            stats[0] = 21;
                            setSequence(42 + facing);
                        } else {
                            if (stats[13] != -1) {
                                GameCanvas.actors[stats[13]].flags &= ~0x40000;
                                stats[13] = -1;
                            }
                            stats[0] = 3;
                            setSequence(22 + facing);
                        }
                        // The pickup spawns at the enemy's X and at its Y raised by `stats[20]`.
                        // For example, `posY` 20480 (80 px) with `stats[20]` 16 gives y 64. Both
                        // callers shown pass 0, so they always drop the first kind.
                        switch (dropKind) {
                            case 0:
                                GameCanvas.firstDropCount++;
                                GameCanvas.addActor(new Actor((byte) 29,
                                        new int[]{GameCanvas.firstDropSprites[GameCanvas.stageIndex], 386}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++nextId), (byte) 7);
                                break;
                            case 1:
                                GameCanvas.secondDropCount++;
                                GameCanvas.addActor(new Actor((byte) 29,
                                        new int[]{GameCanvas.secondDropSprites[GameCanvas.stageIndex], 389}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++nextId), (byte) 7);
                                break;
                            case 2:
                                GameCanvas.thirdDropCount++;
                                GameCanvas.addActor(new Actor((byte) 29,
                                        new int[]{GameCanvas.thirdDropSprites[GameCanvas.stageIndex], 387}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++nextId), (byte) 7);
                                break;
                            case 3:
                                GameCanvas.fourthDropCount++;
                                GameCanvas.addActor(new Actor((byte) 29,
                                        new int[]{GameCanvas.fourthDropSprites[GameCanvas.stageIndex], 388}, -1,
                                        posX >> 8, (posY >> 8) - stats[20], ++nextId), (byte) 7);
                                GameCanvas.playSound(-1);
                                break;
                            default:
                                break;
                        }
                        // The death sound is chosen by the same rule as the hit sound above, so it
                        // plays a second time.
                        GameCanvas.updateHud();
                        screenEffect.setSequence(2);
                        if (side == 1) {
                            GameCanvas.playSound(9);
                            return;
                        }
                        if (GameCanvas.options[GameCanvas.optionIndex] == 2) {
                            GameCanvas.playSound(16);
                            return;
                        }
                        GameCanvas.playSound(10);
                        return;
                    }
                    // Non-lethal hits are handled in order: `stats[1]` 3 staggers, a linked actor
                    // in `stats[13]` forces state 27, then `hitAnimation` picks the reaction.
                    if (stats[1] == 3) {
                        stats[0] = 2;
                        setSequence(16 + facing);
                        // Resetting `bodyRadius` and the frame counters restarts the hurt
                        // animation from its first frame.
                        bodyRadius = -1;
                        frame = 0;
                        frameTick = 0;
                        return;
                    }
                    if (stats[13] != -1) {
                        stats[0] = 27;
                        // The sequence comes from column 4 of the `enemyData` row chosen by the
                        // linked actor's `stats[1]`, not by this actor's own row.
                        setSequence(enemyData[GameCanvas.actors[stats[13]].stats[1]][4] + facing);
                        return;
                    }
                    // Animations 18, 40 and 48 lead to state 9. Since state 9 is skipped at the
                    // top, the actor takes no further hits until it leaves that state;
                    // `effectHitEnemies` always passes 18.
                    if (hitAnimation == 18 || hitAnimation == 40 || hitAnimation == 48) {
                        stats[0] = 9;
                        setSequence(hitAnimation + facing);
                        return;
                    }
                    // Animation 42 drops a first-kind pickup at the hero's position rather than
                    // the enemy's. It then moves the enemy 1000 px down (256000 >> 8) and sets
                    // flag 0x100000.
                    if (hitAnimation == 42) {
                        GameCanvas.firstDropCount++;
                        GameCanvas.addActor(new Actor((byte) 29,
                                new int[]{GameCanvas.firstDropSprites[GameCanvas.stageIndex], 386}, -1,
                                hero.posX >> 8, hero.posY >> 8, ++nextId), (byte) 7);
                        stats[0] = 19;
                        setSequence(hitAnimation + facing);
                        GameCanvas.updateHud();
                        posY += 256000;
                        flags |= 0x100000;
                        screenEffect.setSequence(2);
                        return;
                    }
                    stats[0] = 2;
                    setSequence(hitAnimation + facing);
                    bodyRadius = -1;
                    frame = 0;
                    frameTick = 0;
                }
            }
        }
    }

    /**
     * Only directions 2 and 3 change `facing`, to 0 and 1; directions 0 and 1 keep the current
     * facing. The direction is always stored in `stats[2]`, which indexes `dirX` and `dirY`.
     */
    private void setDirection(int direction) {
        if (direction == 3) {
            facing = 1;
        }
        if (direction == 2) {
            facing = 0;
        }
        stats[2] = direction;
    }

    /**
     * Directions 0 and 1 use sequences 2 and 4. Otherwise, if the hero is on the side the actor
     * faces away from, it turns and plays turn sequence 8; failing both, it plays 6.
     */
    private void playWalkAnimation() {
        if (stats[2] == 0) {
            setSequence(2 + facing);
            return;
        }
        if (stats[2] == 1) {
            setSequence(4 + facing);
            return;
        }
        if (facing == 1 && posX > hero.posX) {
            setDirection(2);
            setSequence(8 + facing);
            return;
        }
        if (facing == 0 && posX < hero.posX) {
            setDirection(3);
            setSequence(8 + facing);
            return;
        }
        setSequence(6 + facing);
    }

    // Checks the step ahead; when it is blocked, a new direction is picked.
    private boolean tryStep() {
        // Only animations 2 to 7 are checked, so during any other sequence the method returns true
        // without testing.
        if (this.animation >= 2 && this.animation <= 7) {
            // Probes 5 px ahead (1280 = 5 << 8) in the current direction.
            int nextX = posX + dirX[stats[2]] * 1280;
            int nextY = posY + dirY[stats[2]] * 1280;
            if (canMoveTo(nextX, nextY, true)) {
                int[] box = boxAt(nextX >> 8, nextY >> 8, 0);
                boolean blocked = false;
                // Another visible type-3 enemy that overlaps the probed box within 20 px (5120) of
                // vertical distance also blocks the step.
                for (int n = 0; n < GameCanvas.enemies.length; n++) {
                    Actor other;
                    if ((other = GameCanvas.enemies[n]) != null && other != this && other.type == 3
                            && (other.flags & 0x40000) == 0
                            && Math.abs(posY - other.posY) < 5120 && boxesOverlap(box, other.getHitBox())) {
                        blocked = true;
                        break;
                    }
                }
                if (!blocked) {
                    return true;
                }
            }
            int direction;
            // Picks a random direction different from the current one. For example, a current
            // direction of 2 and a roll of 2 become 3, and a roll of 3 when the current direction
            // is 3 wraps to 0.
            if ((direction = GameCanvas.random(4)) == stats[2]) {
                direction = (direction + 1) % 4;
            }
            setDirection(direction);
            playWalkAnimation();
            stats[14] = 10;
            // When `GameCanvas.random(10)` returns less than 5, the actor stops in idle sequence 0
            // + facing and the method returns false. Otherwise it keeps walking in the new
            // direction and returns true.
            if (GameCanvas.random(10) < 5) {
                setSequence(0 + facing);
                return false;
            }
        }
        return true;
    }

    private void updateProjectile() {
        // Read before `advanceFrame` so that `finished` describes the frame that was showing when
        // the update began.
        boolean finished = isAtLastFrame();
        advanceFrame();
        switch (stats[0]) {
            // State 0 is the launch animation. Column 5 of `projectileData` is the flight kind,
            // and when launch ends kind 4 is removed while the others enter flight state 1.
            case 0:
                if (this.owner.type == 2) {
                    projectileHitEnemies();
                } else {
                    projectileHitHero();
                }
                if (finished) {
                    if (projectileData[stats[1]][5] == 4) {
                        type = 0;
                        return;
                    }
                    stats[0] = 1;
                    setSequence(projectileData[stats[1]][2] + facing);
                    if (projectileData[stats[1]][5] == 0) {
                        // For kind 0, the launch point (lifted by the height in `stats[3]`) and
                        // the target are converted to screen pixels. `stats[7]` gets the vertical
                        // rise, `stats[8]` the signed horizontal distance (positive when the
                        // target lies to the left), and `stats[9]` the step count |distance + 6|.
                        int screenX = posX + player.posX - offsetX >> 8;
                        int screenY = (posY + player.posY - offsetY >> 8) + GameCanvas.groundOffset - stats[3];
                        int targetScreenX = stats[5] + player.posX - offsetX >> 8;
                        int targetScreenY = (stats[6] + player.posY - offsetY >> 8) + GameCanvas.groundOffset;
                        stats[7] = targetScreenY - screenY;
                        stats[8] = screenX - targetScreenX;
                        stats[9] = Math.abs(stats[8] + 6);
                        return;
                    }
                    if (projectileData[stats[1]][5] == 5) {
                        // Kind 5 flies straight at speed `stats[4]`. When the target is less than
                        // one pixel away horizontally, it moves along Y only.
                        if (stats[5] - posX >> 8 == 0) {
                            stats[10] = 0;
                            stats[11] = stats[4] << 8;
                            return;
                        }
                        // The slope is a fixed-point dy over pixel dx, so 256 means 45°, and X
                        // speed = speed·256 / √(slope² + 65536). Example: slope 256 and speed 4
                        // give 262144 / 362 ≈ 724 for X and 724 for Y, about 2.83 px each, or 4 px
                        // per frame in total.
                        int slope = Math.abs((stats[6] - posY) / (stats[5] - posX >> 8));
                        stats[10] = (int) ((stats[4] << 8 << 8) / GameCanvas.sqrt(slope * slope + 65536));
                        if (stats[5] - posX < 0) {
                            stats[10] = -stats[10];
                        }
                        stats[11] = Math.abs(stats[10] * slope >> 8);
                        if (stats[6] - posY < 0) {
                            stats[11] = -stats[11];
                            return;
                        }
                    }
                }
                break;
            case 1:
                // Kind 0 follows a parabola. Each frame it moves 6 px (1536) toward the target and
                // counts `stats[9]` down by 6, and at 0 it is marked finished.
                if (projectileData[stats[1]][5] == 0) {
                    stats[9] -= 6;
                    if (stats[9] < 0) {
                        stats[9] = 0;
                        finished = true;
                    }
                    double gravity = -0.045;
                    int height = stats[7];
                    int distance = stats[8];
                    int step = stats[9];
                    // Targets farther than 90 px get half the gravity, which gives a flatter,
                    // longer arc.
                    if (distance > 90) {
                        gravity /= 2.0;
                    }
                    double arc;
                    if (distance > 0) {
                        // The quadratic is 0 at step 0. `stats[3]` becomes that arc value plus the
                        // remaining vertical gap to the target row, so it is the drawn height
                        // above the target's ground line.
                        arc = gravity * step * step + (height - gravity * distance * distance) / distance * step;
                        posX -= 1536;
                    } else {
                        arc = gravity * step * step - (height - gravity * distance * distance) / distance * step;
                        posX += 1536;
                    }
                    stats[3] = (int) arc + (posY - stats[6] >> 8);
                }
                if (projectileData[stats[1]][5] == 5) {
                    posX += stats[10];
                    posY += stats[11];
                    // When column 7 is 1, the projectile only lives while its owner stays in its
                    // firing state: 26 for type 3, 4 for type 21, and 3 or 4 for type 24.
                    if (projectileData[stats[1]][7] == 1) {
                        if (this.owner.type == 3 && this.owner.stats[0] != 26) {
                            type = 0;
                            return;
                        }
                        if (this.owner.type == 21 && this.owner.stats[0] != 4) {
                            type = 0;
                            return;
                        }
                        if (this.owner.type == 24 && this.owner.stats[0] != 3 && this.owner.stats[0] != 4) {
                            type = 0;
                            return;
                        }
                    }
                }
                if (this.owner.type == 2) {
                    projectileHitEnemies();
                    // Hero shots are removed once they are more than 22 px (5632) past the left
                    // screen edge while facing left, or past 262 px (61440 + 5632) while facing
                    // right.
                    if (posX + player.posX + 5632 < 0 && facing == 0 || posX + player.posX - 5632 > 61440 && facing == 1) {
                        type = 0;
                        return;
                    }
                    break;
                }
                projectileHitHero();
                // An enemy's kind-1 projectile with column 7 set vanishes when its owner leaves
                // states 14 and 8. When its animation ends, it puts the owner into state 15 before
                // vanishing.
                if (projectileData[stats[1]][7] == 1 && projectileData[stats[1]][5] == 1
                        && this.owner.stats[0] != 14 && this.owner.stats[0] != 8) {
                    type = 0;
                    return;
                }
                if (finished && projectileData[stats[1]][5] == 1) {
                    this.owner.setSequence(14 + this.owner.facing);
                    this.owner.stats[0] = 15;
                    type = 0;
                    return;
                }
                if (projectileData[stats[1]][5] != 2 && projectileData[stats[1]][5] != 3 && projectileData[stats[1]][5] != 5) {
                    // Kinds other than 2, 3 and 5 land here: kind 0 when its step count reaches 0,
                    // snapping to the target row with zero height, and the others when their
                    // animation ends. All of them then show their impact sequence from column 3 in
                    // state 2.
                    if (projectileData[stats[1]][5] != 0 && finished || projectileData[stats[1]][5] == 0 && stats[9] == 0) {
                        if (projectileData[stats[1]][5] == 0) {
                            posY = stats[6];
                            stats[3] = 0;
                        }
                        setSequence(projectileData[stats[1]][3] + facing);
                        stats[0] = 2;
                        return;
                    }
                    break;
                }
                if (posX + player.posX + 5632 < 0 && facing == 0 || posX + player.posX - 5632 > 61440 && facing == 1) {
                    type = 0;
                    return;
                }
                break;
            // State 2 is the impact. A visible hero shot can still hit scenery and objects, any
            // other case tests the hero, and the actor is removed when the animation ends.
            case 2:
                {
                    int[] box;
                    if (isVisible(box = getHitBox()) && this.owner.type == 2) {
                        hitsScenery(box, false);
                        hitsObjects(box, false, stats[2], null, -1);
                    } else {
                        projectileHitHero();
                    }
                    if (finished) {
                        type = 0;
                    }
                    break;
                }
            default:
                break;
        }
    }

    /**
     * Column 6 of `projectileData` is the hit animation passed to `takeHit`. Only kind 2 switches
     * to its impact on contact; other kinds keep flying and can hit several enemies.
     */
    private void projectileHitEnemies() {
        int[] box = getHitBox();
        for (int n = 0; n < GameCanvas.enemies.length; n++) {
            Actor enemy;
            if ((enemy = GameCanvas.enemies[n]) != null && enemy.type == 3 && enemy.stats[0] != 2 && (enemy.flags & 0x40000) == 0
                    && Math.abs(enemy.posY - posY) < 5120 && boxesOverlap(enemy.getHitBox(), box)) {
                enemy.takeHit(stats[2], projectileData[stats[1]][6], 0);
                if (projectileData[stats[1]][5] == 2) {
                    setSequence(projectileData[stats[1]][3] + facing);
                    stats[0] = 2;
                }
            }
        }
        if ((hitsScenery(box, true) || hitsObjects(box, true, stats[2], null, -1)) && projectileData[stats[1]][5] == 2) {
            setSequence(projectileData[stats[1]][3] + facing);
            stats[0] = 2;
        }
        Actor bigEnemy;
        if ((bigEnemy = GameCanvas.bigEnemy) != null && bigEnemy.type == 21) {
            int[] bigEnemyBox = bigEnemy.getHitBox();
            if (Math.abs(bigEnemy.posY - posY) < 5120 && boxesOverlap(bigEnemyBox, box)) {
                // The big enemy is struck at the horizontal centre of its hit box and at the
                // projectile's drawn Y, which is its ground Y minus its height.
                bigEnemy.hitAt(stats[2], (bigEnemyBox[0] + bigEnemyBox[2]) / 2, (posY >> 8) - stats[3]);
                if (projectileData[stats[1]][5] == 2) {
                    setSequence(projectileData[stats[1]][3] + facing);
                    stats[0] = 2;
                }
            }
        }
        Actor turret;
        int[] turretBox;
        // Unlike the other targets, the turret test has no 20 px vertical band and relies on box
        // overlap alone.
        if ((turret = GameCanvas.turret) != null && turret.type == 24 && boxesOverlap(turretBox = turret.getHitBox(), box)) {
            turret.strikeAt(stats[2], (turretBox[0] + turretBox[2]) / 2, (posY >> 8) - stats[3]);
            if (projectileData[stats[1]][5] == 2) {
                setSequence(projectileData[stats[1]][3] + facing);
                stats[0] = 2;
            }
        }
    }

    private void projectileHitHero() {
        int[] box;
        if (isVisible(box = getHitBox())) {
            Actor shield;
            // While the hero's `target` is a type-15 actor, shots test only that actor and never
            // the hero, so a miss on it cannot hurt the hero.
            if ((shield = hero.target) != null && shield.type == 15) {
                if (boxesOverlap(shield.getHitBox(), box)) {
                    shield.absorbHit(stats[2]);
                    if (projectileData[stats[1]][5] == 2) {
                        setSequence(projectileData[stats[1]][3] + facing);
                        stats[0] = 2;
                        return;
                    }
                }
            } else if (Math.abs(hero.posY - posY) < 5120 && boxesOverlap(hero.getHitBox(), box)) {
                hitHero(stats[2]);
                if (projectileData[stats[1]][5] == 2) {
                    setSequence(projectileData[stats[1]][3] + facing);
                    stats[0] = 2;
                }
            }
        }
    }

    /**
     * States: 0 loops and is removed after a cycle only when `effectFlags` marks it one-shot; 1 is
     * always one-shot; 2 is a charge; 3 is a travelling wave.
     */
    private void updateEffect() {
        boolean finished = isAtLastFrame();
        advanceFrame();
        switch (stats[0]) {
            case 0:
                if (finished && effectFlags[stats[1]] == 1) {
                    type = 0;
                    return;
                }
                break;
            case 1:
                if (finished) {
                    type = 0;
                    return;
                }
                break;
            case 2:
                // A charge with `stats[2]` of 0 is harmless and removed when it ends. Otherwise it
                // hits enemies and then becomes a wave using column 3 of `effectData`.
                if (stats[2] != 0) {
                    effectHitEnemies();
                }
                if (finished) {
                    if (stats[2] == 0) {
                        type = 0;
                        return;
                    }
                    stats[0] = 3;
                    setSequence(effectData[stats[1]][3] + facing);
                    return;
                }
                break;
            case 3:
                // The wave moves 15 px (3840) per frame and is removed once its screen X passes
                // 262 or drops below -22.
                posX += facing == 1 ? 3840 : -3840;
                effectHitEnemies();
                if (facing == 1 && posX + player.posX >> 8 > 262) {
                    type = 0;
                }
                if (facing == 0 && posX + player.posX >> 8 < -22) {
                    type = 0;
                }
                break;
            default:
                break;
        }
    }

    private void effectHitEnemies() {
        int[] box = getHitBox();
        for (int n = 0; n < GameCanvas.enemies.length; n++) {
            Actor enemy;
            if ((enemy = GameCanvas.enemies[n]) != null && enemy.type == 3 && (enemy.flags & 0x40000) == 0
                    && Math.abs(enemy.posY - posY) < 5120 && boxesOverlap(enemy.getHitBox(), box)) {
                // The hit reaction is always 18, so every enemy struck enters state 9. With
                // `stats[2]` 1 the effect is marked for removal, but the loop still finishes, so
                // every enemy it overlaps in this frame is hit.
                enemy.takeHit(stats[4], 18, 0);
                if (stats[2] == 1) {
                    type = 0;
                }
            }
        }
    }

    /**
     * Flag 0x4000 marks the trigger as fired and is set before acting, so it runs once. Cases 101,
     * 102, 104, 106, 107 and 108 clear it again so they can fire later, while 100 and 105 stay
     * one-shot.
     */
    private void runTrigger() {
        if ((flags & 0x4000) != 0) {
            return;
        }
        flags |= 0x4000;
        // When 0x2000 is set, firing also clears 0x1000, the bit that case 104 sets to ask for a
        // retry.
        if ((flags & 0x2000) != 0) {
            flags &= ~0x1000;
        }
        switch (stats[0]) {
            // `stats[1]` selects the text, and `stats[3]` of 0 shows it as a message rather than a
            // dialog.
            case 100:
                if (stats[3] == 0) {
                    GameCanvas.showMessage(stats[1]);
                    return;
                }
                GameCanvas.showDialog(stats[1], false);
                return;
            case 101:
                {
                    int index;
                    // An id that `indexOfActor` cannot find (-1) clears the speaker instead of
                    // failing.
                    if ((index = GameCanvas.indexOfActor(stats[2])) == -1) {
                        GameCanvas.speaker = null;
                    } else {
                        GameCanvas.speaker = GameCanvas.actors[index];
                    }
                    GameCanvas.speakerPose = (byte) stats[1];
                    GameCanvas.dialogX = stats[3];
                    GameCanvas.dialogY = stats[4];
                    flags &= ~0x4000;
                    return;
                }
            case 102:
                {
                    int index = GameCanvas.indexOfActor(stats[1]);
                    Actor actor = GameCanvas.actors[index];
                    actor.stats[0] = 1;
                    screenEffect.setSequence(4);
                    flags &= ~0x4000;
                    return;
                }
            case 104:
                // Only one trigger can be active at a time. A second one re-arms itself and sets
                // 0x1000 so it can fire again later.
                if (GameCanvas.activeTrigger != null) {
                    flags &= ~0x4000;
                    flags |= 0x1000;
                    return;
                }
                GameCanvas.activeTrigger = this;
                GameCanvas.triggerTime = 0L;
                GameCanvas.triggerStep = 0;
                flags &= ~0x4000;
                // Variants 3 and 6 scroll so that this trigger sits at screen X 0 and place the
                // hero 30 px (7680) to its right at y 310 (79360). The companion is removed by
                // setting its type to 0.
                if (GameCanvas.activeTrigger.stats[2] == 3 || GameCanvas.activeTrigger.stats[2] == 6) {
                    if (GameCanvas.activeTrigger.stats[2] == 6) {
                        hero.setState(51);
                    } else {
                        hero.setState(32);
                    }
                    player.posX = -posX;
                    hero.posY = 79360;
                    hero.posX = -player.posX + 7680;
                    GameCanvas.cutsceneTime = 0L;
                    GameCanvas.overlay.setSequence(37);
                    if (companion != null) {
                        companion.type = 0;
                    }
                }
                // Variant 5 places the hero 20 px (5120) right of the trigger and locks the
                // camera.
                if (GameCanvas.activeTrigger.stats[2] == 5) {
                    hero.setState(49);
                    GameCanvas.cutsceneTime = 0L;
                    player.posX = -posX;
                    hero.posY = 79360;
                    hero.posX = -player.posX + 5120;
                    GameCanvas.cameraLocked = true;
                    if (companion != null) {
                        companion.type = 0;
                    }
                }
                // Variant 10 starts the hero 50 px (12800) left of the anchor and sets
                // `scrollSpeed` to -64 px (-16384) in fixed point.
                if (GameCanvas.activeTrigger.stats[2] == 10) {
                    hero.setState(56);
                    hero.posX = GameCanvas.anchor.posX - 12800;
                    hero.posY = GameCanvas.anchor.posY;
                    scrollSpeed = -16384;
                    if (companion != null) {
                        companion.type = 0;
                    }
                }
                if (GameCanvas.activeTrigger.stats[2] == 9) {
                    cutsceneActor = null;
                    cutsceneTarget = null;
                    hero.setState(0);
                    return;
                }
                break;
            case 105:
                if (stats[1] == 1) {
                    // A scene change is ignored while `sceneState` is 2. While it is 30 the change
                    // is only recorded as pending, and otherwise the hero enters state 57 and the
                    // scene resets immediately.
                    if (sceneState == 2) {
                        return;
                    }
                    GameCanvas.prepareTransition();
                    if (sceneState == 30) {
                        GameCanvas.pendingState = 30;
                        nextScene = stats[2];
                        return;
                    }
                    hero.setState(57);
                    if (companion != null) {
                        companion.type = 0;
                        companion = null;
                    }
                    nextScene = stats[2];
                    GameCanvas.resetScene();
                    GameCanvas.playSound(25);
                    return;
                }
                if (stats[1] == 0) {
                    // Centers the camera on this trigger, then restores the hero's position.
                    int[] bounds = computeBounds();
                    int savedX = hero.posX;
                    int savedY = hero.posY;
                    hero.posX = (bounds[0] + bounds[2]) / 2;
                    hero.posY = (bounds[1] + bounds[3]) / 2;
                    GameCanvas.updateCamera();
                    hero.posX = savedX;
                    hero.posY = savedY;
                    return;
                }
                if (stats[1] == 2) {
                    // Raises `progress` to at least 1 and `unlockedLevel` to at least `stats[2]`,
                    // so replaying an earlier trigger never lowers either one.
                    GameCanvas.unlocks[2] = 2;
                    if (progress < 1) {
                        progress = 1;
                    }
                    if (unlockedLevel < stats[2]) {
                        unlockedLevel = stats[2];
                        return;
                    }
                    break;
                }
                if (stats[1] == 3) {
                    // Only the first switchable whose `coins` field equals `stats[2]` is switched
                    // to state 2.
                    for (int n = 0; n < GameCanvas.switchables.length; n++) {
                        Actor actor;
                        if ((actor = GameCanvas.switchables[n]) != null && actor.coins == stats[2]) {
                            actor.stats[0] = 2;
                            return;
                        }
                    }
                    break;
                }
                if (stats[1] == 4) {
                    GameCanvas.cutsceneTime = 0L;
                    hero.setState(39);
                    // `stats[2]` of 1 starts auto mode with a timer of 24, and any other value
                    // turns auto mode off.
                    if (stats[2] == 1) {
                        autoTimer = 24;
                        autoMode = true;
                        return;
                    }
                    autoMode = false;
                    return;
                }
                if (stats[1] == 5) {
                    hero.setState(0);
                    if (stats[2] == 1) {
                        autoMode = false;
                        return;
                    }
                    break;
                }
                if (stats[1] == 6) {
                    // A turret in state 8 is left alone; any other turret is reset to state 0 and
                    // sequence 0.
                    if (GameCanvas.turret != null && GameCanvas.turret.stats[0] != 8) {
                        GameCanvas.turret.stats[0] = 0;
                        GameCanvas.turret.setSequence(0);
                        return;
                    }
                    break;
                }
                if (stats[1] == 7 && hero.target != null && hero.target.type == 15) {
                    // Both shield slots get `stats[2]` in pixels, shifted to fixed point. For
                    // example, 3 becomes 768.
                    hero.target.stats[9] = stats[2] << 8;
                    hero.target.stats[10] = stats[2] << 8;
                    return;
                }
                break;
            case 106:
                GameCanvas.pendingEvent = this;
                GameCanvas.pendingEventTime = 0L;
                flags &= ~0x4000;
                break;
            case 107:
                {
                    // Activates the actor with id `stats[1]` and zeroes its `stats[10]`. Case 108
                    // does the same but zeroes `stats[5]` instead.
                    int index = GameCanvas.indexOfActor(stats[1]);
                    Actor actor = GameCanvas.actors[index];
                    actor.stats[0] = 1;
                    GameCanvas.actors[index].stats[10] = 0;
                    flags &= ~0x4000;
                    return;
                }
            case 108:
                {
                    int index = GameCanvas.indexOfActor(stats[1]);
                    Actor actor = GameCanvas.actors[index];
                    actor.stats[0] = 1;
                    GameCanvas.actors[index].stats[5] = 0;
                    flags &= ~0x4000;
                    return;
                }
            default:
                break;
        }
    }
}

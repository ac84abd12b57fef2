/*
 * Per-frame behaviour routines for several kinds of scripted actor: a crusher that slides left, a
 * flyer, a runner, a boss, a timed bomb, a rising object and a speaker that cycles text. Each
 * routine keeps its state in the actor's data array, with data[0] as the state selector in most of
 * them, and drives the sprite through advanceFrame, isAtLastFrame and setSequence. They share
 * static state: the player, camera, level and id counter here, plus the GameCanvas actor lists,
 * where new actors are added with ids from ++nextId. Positions are fixed point with 8 fractional
 * bits, so x >> 8 gives whole units and 256 is one unit. Setting an actor's type to 0 removes it.
 */
package game;

final class Actor {
    private static int[] baseStats = {100, 60, 100, 100};
    static short baseValue = 100;
    int facing = 0;
    int x;
    int y;
    int width;
    int height;
    int velocityX;
    int velocityY;
    int flags;
    byte animation = -1;
    short frameCount;
    short frameTimer;
    short frameIndex;
    private short frameDelay;
    byte nextAnimation = -1;
    boolean visible;
    int[] rect;
    byte type;
    int[] data;
    short layer;
    /**
     * Actor this one rides on; updateCrusher moves every object whose attachedTo is the crusher by
     * the same step.
     */
    Actor attachedTo = null;
    Actor attachment = null;
    static Actor camera;
    static Actor player;
    static Actor target;
    /**
     * Id counter for spawned actors; each spawn takes ++nextId, so the first id handed out is
     * 32768.
     */
    static int nextId = 32767;
    static int[] tempValues = new int[32];
    private static int[][] offsetTable = {{0, 0, 0, 0, 0}, {5, 5, 1, 1, -5}, {10, 10, 2, 2, -10}};
    private int counter = 0;
    static int level;
    static int nextLevel;
    static int mode;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    static int scrollSpeed;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean paused;
    /**
     * Each pattern is a list of shots given as x offset, y offset and a value; updateBoss adds the
     * offsets to its fixed-point position and passes the third entry as the shot's data.
     */
    private static int[][][] shotPatterns = formations;

    // Moves left each frame, carrying attached objects and removing what its slanted front touches.
    private void updateCrusher() {
        // Attached objects move one unit (256) left with the crusher, and their rect's left and
        // right edges shift too, so their stored bounds stay in step.
        for (int i = 0; i < GameCanvas.objectCount; i++) {
            if (GameCanvas.objects[i].attachedTo == this) {
                GameCanvas.objects[i].x -= 256;
                GameCanvas.objects[i].rect[0] -= 256;
                GameCanvas.objects[i].rect[2] -= 256;
            }
        }
        x -= 256;
        getBounds();
        // The player's fixed-point position is shifted down to whole units to match the bounds;
        // contact costs 15, and on levels 4 and 27 it also sets the player's facing to 1 and
        // forces action 38.
        if (hitsFront(player.x >> 8, player.y >> 8)) {
            damagePlayer(15);
            if (level == 4 || level == 27) {
                player.facing = 1;
                player.setAction(38);
            }
        }
        // Enemies of type 19, props of type 14 without flag 0x40000, and pickups of type 4 are
        // removed when the front reaches them; other types are left alone.
        for (int i = 0; i < GameCanvas.enemies.length; i++) {
            Actor actor;
            if ((actor = GameCanvas.enemies[i]) != null && actor.type == 19 && hitsFront(actor.x >> 8, actor.y >> 8)) {
                actor.type = 0;
            }
        }
        for (int i = 0; i < GameCanvas.props.length; i++) {
            Actor actor;
            if ((actor = GameCanvas.props[i]) != null && actor.type == 14 && hitsFront(actor.x >> 8, actor.y >> 8) && (actor.flags & 0x40000) == 0) {
                actor.type = 0;
            }
        }
        for (int i = 0; i < GameCanvas.pickups.length; i++) {
            Actor actor;
            if ((actor = GameCanvas.pickups[i]) != null && actor.type == 4 && hitsFront(actor.x >> 8, actor.y >> 8)) {
                actor.type = 0;
            }
        }
        // Once x drops below 61440 (240 whole units) the crusher sets state 5 and sequence 4;
        // nothing here checks the state, so the movement above still runs on later calls.
        if (x < 61440) {
            data[0] = 5;
            setSequence(4);
        }
    }

    // Tests a point against the slanted front edge of the bounds.
    private boolean hitsFront(int px, int py) {
        int[] bounds = getBounds();
        // Only points strictly between the top and bottom edges of the bounds can hit.
        if (py > bounds[1] && py < bounds[3]) {
            // The front slopes by 83/92 of the height above the bottom edge, measured from the
            // actor's own y when the point is above it: bottom 200, y>>8 = 150 and py = 180 give
            // depth 20*83/92 = 18.
            int depth = (bounds[3] - (py < y >> 8 ? y >> 8 : py)) * 83 / 92;
            if (py < y >> 8) {
                // Points above y lose a further 40, so with bottom 200, y>>8 = 150 and py = 120
                // the depth is 50*83/92 - 40 = 5.
                depth -= 40;
            }
            // A hit is any point right of the left edge pushed out by depth.
            if (px > bounds[0] - depth) {
                return true;
            }
        }
        return false;
    }

    private void updateFlyer() {
        // Sampled before advanceFrame, so this reports the animation state from the previous
        // frame.
        boolean done = isAtLastFrame();
        advanceFrame();
        switch (data[0]) {
            case 0:
                // Starts moving once x - player.x is below 102400 (400 units); the difference is
                // signed, so a player to the right also qualifies.
                if (x - player.x < 102400) {
                    data[0] = 1;
                }
                break;
            case 1:
                accelerate();
                // When data[6] is 1 and x + camera.x falls below 61440, the flyer takes its target
                // speed from the player's carrier's data[9], enters state 4 with a vertical step
                // of 768 and sets data[13] on that carrier; this needs player.attachedTo to be
                // set.
                if (data[6] == 1 && x + camera.x < 61440) {
                    data[3] = player.attachedTo.data[9];
                    data[0] = 4;
                    data[8] = 768;
                    player.attachedTo.data[13] = 1;
                }
                break;
            case 2:
                {
                    // While destroyed, a type-13 actor is spawned every call at a horizontal
                    // offset from random(100); when the sequence had ended the flyer is removed,
                    // and unless data[10] is -1 a switch to level data[10] starts with the
                    // transition timer at 30, except on level 2, which returns before the
                    // spawn-rect check below.
                    GameCanvas.addActor(new Actor((byte) 13, new int[]{11, 0, 100}, 22, (x >> 8) + GameCanvas.random(100),
                            (y >> 8) + 1, ++nextId));
                    if (done) {
                        type = 0;
                        if (data[10] != -1) {
                            if (level == 2) {
                                return;
                            }
                            GameCanvas.beginTransition();
                            GameCanvas.transitionTimer = 30;
                            nextLevel = data[10];
                        }
                    }
                    break;
                }
            case 4:
                {
                    accelerate();
                    int oldY = y;
                    // The vertical step in data[8] reverses when canMoveTo rejects the new y,
                    // which is then restored, and otherwise reverses whenever random(10) returns
                    // below 1.
                    y += data[8];
                    if (!canMoveTo(x, y, true)) {
                        y = oldY;
                        data[8] = -data[8];
                    } else if (GameCanvas.random(10) < 1) {
                        data[8] = -data[8];
                    }
                    if (done) {
                        setSequence(data[1]);
                    }
                    // The camera follows the flyer while it is in this state.
                    GameCanvas.cameraTarget = this;
                    break;
                }
            default:
                break;
        }
        int[] spawnRect;
        // A valid spawn rect adds a type-13 actor whose data holds the rect's width and the
        // distance from its top down to the flyer's y.
        if (isValidRect(spawnRect = getSpawnRect())) {
            GameCanvas.addActor(new Actor((byte) 13, new int[]{spawnRect[2] - spawnRect[0], (y >> 8) - spawnRect[1], 0}, 22, spawnRect[0],
                    (y >> 8) + 1, ++nextId));
        }
    }

    private void takeDamage(int amount) {
        // Health is data[4]; once it is at or below zero further hits are ignored, so death is
        // entered only once. A hit reaching zero clamps it, sets state 2 and plays sequence
        // data[2]; any other hit plays sequence data[9].
        if (data[4] <= 0) {
            return;
        }
        data[4] -= amount;
        if (data[4] <= 0) {
            data[4] = 0;
            data[0] = 2;
            setSequence(data[2]);
            return;
        }
        setSequence(data[9]);
    }

    // Moves the speed toward the target speed in steps of 100, then moves.
    private void accelerate() {
        // data[7] is the current speed and data[3] the target, moved in steps of 100.
        if (data[7] < data[3]) {
            data[7] += 100;
        }
        // With the step above this lands exactly on the target: at 200 with target 250 the first
        // test gives 300, this one drops it to 200 and the clamp sets 250.
        if (data[7] > data[3]) {
            data[7] -= 100;
            if (data[7] < data[3]) {
                data[7] = data[3];
            }
        }
        x += data[7];
    }

    private void updateRunner() {
        // data[6] accumulates frameTime; state 2 waits until data[6] / 1000 reaches data[5], so
        // data[5] = 3 waits until data[6] is 3000.
        data[6] += GameCanvas.frameTime;
        boolean done = isAtLastFrame();
        advanceFrame();
        switch (data[0]) {
            case 0:
                // On level 51 the idle runner starts its wait at once with the timer reset; on
                // other levels it stays in state 0.
                if (level == 51) {
                    data[0] = 2;
                    data[6] = 0;
                }
                break;
            case 1:
                // data[4] is a speed in whole units, shifted into fixed point.
                x += data[4] << 8;
                break;
            case 2:
                if (data[6] / 1000 >= data[5]) {
                    data[0] = 1;
                    setSequence(data[1]);
                }
                break;
            case 3:
                x += data[4] << 8;
                break;
            case 4:
                // State 4 keeps moving and, when the sequence was at its last frame before this
                // call, spawns a type-13 actor at its position and removes itself.
                x += data[4] << 8;
                if (done) {
                    GameCanvas.addActor(new Actor((byte) 13, new int[]{11, 0, 0}, 22, x >> 8, (y >> 8) + 1, ++nextId));
                    type = 0;
                }
                break;
            default:
                break;
        }
        int[] spawnRect;
        if (isValidRect(spawnRect = getSpawnRect())) {
            GameCanvas.addActor(new Actor((byte) 13, new int[]{spawnRect[2] - spawnRect[0], (y >> 8) - spawnRect[1], 0}, 22, spawnRect[0], (y >> 8) + 1,
                    ++nextId));
        }
    }

    private void updateBoss() {
        // data[16] is the text display countdown that showText sets to 60.
        if (data[16] > 0) {
            data[16]--;
        }
        boolean done = isAtLastFrame();
        advanceFrame();
        switch (data[0]) {
            case 0:
                // The boss waits until the level actor's data[2] is 8, then runs down the delay in
                // data[6] before entering state 1 at a sequence end.
                if (GameCanvas.levelActor != null && GameCanvas.levelActor.data[2] == 8) {
                    if (data[6] > 0) {
                        data[6]--;
                        return;
                    }
                    if (done) {
                        data[0] = 1;
                        // Sequences come in facing pairs, so base + facing picks the variant for
                        // the current direction.
                        setSequence(6 + facing);
                        return;
                    }
                }
                break;
            case 1:
                if (done) {
                    data[0] = 2;
                    setSequence(8 + facing);
                    return;
                }
                break;
            case 2:
                // data[7] rises by 5 per call; once past 100 it is clamped and the boss enters
                // wait state 3 with two extra volleys in data[5], state 6 queued in data[8] and a
                // delay of 60.
                data[7] += 5;
                if (data[7] > 100) {
                    data[7] = 100;
                    data[0] = 3;
                    setSequence(8 + facing);
                    data[5] = 2;
                    data[8] = 6;
                    data[6] = 60;
                    return;
                }
                break;
            case 3:
                // State 3 is a hub: after the delay in data[6] and at a sequence end it jumps to
                // the state queued in data[8]; 6 fires, 7 starts the attack, and 4 begins the
                // retreat and shows text 266.
                if (data[6] > 0) {
                    data[6]--;
                    return;
                }
                if (done) {
                    data[0] = data[8];
                    if (data[8] == 6) {
                        setSequence(2 + facing);
                        return;
                    }
                    if (data[8] == 7) {
                        setSequence(12 + facing);
                        return;
                    }
                    if (data[8] == 4) {
                        setSequence(20 + facing);
                        showText(266, 60);
                        return;
                    }
                }
                break;
            case 4:
                // data[7] falls by 5 per call; below 0 it is clamped and the boss goes to state 5,
                // which then waits 96 calls in state 12 before state 1 again.
                data[7] -= 5;
                if (data[7] < 0) {
                    data[7] = 0;
                    data[0] = 5;
                    setSequence(10 + facing);
                    return;
                }
                break;
            case 5:
                if (done) {
                    data[0] = 12;
                    setSequence(22 + facing);
                    data[6] = 96;
                    return;
                }
                break;
            case 6:
                if (done) {
                    // A random pattern adds one type-28 shot per entry; + binds tighter than >>,
                    // so each position is (x + offset) >> 8.
                    int pattern = GameCanvas.random(shotPatterns.length);
                    for (int i = 0; i < shotPatterns[pattern].length; i++) {
                        GameCanvas.addActor(new Actor((byte) 28, new int[]{shotPatterns[pattern][i][2]}, 38, x + shotPatterns[pattern][i][0] >> 8,
                                y + shotPatterns[pattern][i][1] >> 8, ++nextId));
                    }
                    // data[5] counts volleys left; set to 2 by state 2, it gives three volleys
                    // before state 7 is queued for the attack.
                    if (data[5] > 0) {
                        data[5]--;
                        data[0] = 3;
                        setSequence(8 + facing);
                        data[6] = 60;
                    } else {
                        data[8] = 7;
                        data[0] = 3;
                        setSequence(8 + facing);
                        data[6] = 60;
                    }
                    GameCanvas.playSound(13);
                    return;
                }
                break;
            case 7:
                if (done) {
                    data[0] = 8;
                    setSequence(16 + facing);
                    data[6] = 60;
                    showText(data[2], 60);
                    return;
                }
                break;
            case 8:
                {
                    int[] attackRect;
                    // During the attack the player takes 5 per call while inside the attack rect
                    // and within 5120 (20 units) vertically; playSound(28) is called every call
                    // and stopSound when the sequence ends.
                    if (isValidRect(attackRect = getAttackRect()) && Math.abs(player.y - y) < 5120 && intersects(attackRect, player.getHitRect())) {
                        damagePlayer(5);
                    }
                    GameCanvas.playSound(28);
                    if (data[6] > 0) {
                        data[6]--;
                        return;
                    }
                    if (done) {
                        data[0] = 9;
                        setSequence(14 + facing);
                        // The actors whose ids sit in data[9] to data[14] are released;
                        // releaseActor skips -1 entries.
                        releaseActor(data[9]);
                        releaseActor(data[10]);
                        releaseActor(data[11]);
                        releaseActor(data[12]);
                        releaseActor(data[13]);
                        releaseActor(data[14]);
                        GameCanvas.stopSound(28);
                        return;
                    }
                    break;
                }
            case 9:
                if (done) {
                    // Queues the retreat state 4 after a delay of 30.
                    data[0] = 3;
                    setSequence(8 + facing);
                    data[6] = 30;
                    data[8] = 4;
                    return;
                }
                break;
            case 10:
                // data[6] counts down every call; at a sequence end the boss returns to state 1 if
                // it has run out, otherwise it rests in state 12.
                data[6]--;
                if (done) {
                    if (data[6] <= 0) {
                        data[0] = 1;
                        setSequence(6 + facing);
                        return;
                    }
                    data[0] = 12;
                    setSequence(22 + facing);
                    return;
                }
                break;
            case 12:
                // Counts down without waiting for a sequence end, then restarts the cycle at state
                // 1.
                data[6]--;
                if (data[6] <= 0) {
                    data[0] = 1;
                    setSequence(6 + facing);
                }
                break;
            default:
                break;
        }
    }

    private static void releaseActor(int id) {
        // -1 marks an empty slot. The found actor gets data[18] = 2, its current position copied
        // to data[25] and data[26], state 2 and data[16] = Integer.MAX_VALUE.
        if (id != -1) {
            int index = GameCanvas.indexOfActor(id);
            GameCanvas.sceneActors[index].data[18] = 2;
            GameCanvas.sceneActors[index].data[25] = GameCanvas.sceneActors[index].x;
            GameCanvas.sceneActors[index].data[26] = GameCanvas.sceneActors[index].y;
            GameCanvas.sceneActors[index].data[0] = 2;
            GameCanvas.sceneActors[index].data[16] = Integer.MAX_VALUE;
            // When data[21] holds a sequence it is started with frameIndex -1 and timers at zero,
            // and the actor's velocity is cleared.
            if (GameCanvas.sceneActors[index].data[21] != -1) {
                GameCanvas.sceneActors[index].setSequence(GameCanvas.sceneActors[index].data[21]);
                GameCanvas.sceneActors[index].frameIndex = -1;
                GameCanvas.sceneActors[index].frameTimer = 0;
                GameCanvas.sceneActors[index].frameDelay = 0;
                GameCanvas.sceneActors[index].velocityX = 0;
                GameCanvas.sceneActors[index].velocityY = 0;
            }
        }
    }

    // Stores the text id and measures the wrapped text's widest line and total height.
    private void showText(int textId, int duration) {
        data[15] = textId;
        data[16] = 60;
        GameCanvas.font.setStyle(2);
        short[] lines;
        // wrapText returns the line count in element 0 and line i's width at element i*2+2, so
        // data[3] ends as the widest line.
        short lineCount = (lines = GameCanvas.font.wrapText(GameCanvas.getString(textId), 192))[0];
        data[3] = 0;
        for (int i = 0; i < lineCount; i++) {
            if (lines[i * 2 + 2] > data[3]) {
                data[3] = lines[i * 2 + 2];
            }
        }
        // Height is lines times line height plus the gaps between them: 3 lines of height 10 with
        // spacing 2 give 34.
        data[4] = lineCount * GameCanvas.font.getLineHeight() + (lineCount - 1) * GameCanvas.font.getLineSpacing();
    }

    private void updateBomb() {
        advanceFrame();
        switch (data[0]) {
            case 0:
                // data[1] is the fuse, reduced by frameTime; when it runs out a type-13 actor is
                // spawned and the blast is applied on the next call.
                data[1] -= GameCanvas.frameTime;
                if (data[1] <= 0) {
                    data[0] = 1;
                    GameCanvas.addActor(new Actor((byte) 13, new int[]{0, 0, 0}, 22, x >> 8, (y >> 8) + 1, ++nextId));
                    return;
                }
                break;
            case 1:
                // Damage 25 reaches the player within 8960 (35 units) on both axes; the bomb is
                // removed on that call either way.
                if (Math.abs(x - player.x) < 8960 && Math.abs(y - player.y) < 8960) {
                    damagePlayer(25);
                }
                type = 0;
                break;
            default:
                break;
        }
    }

    private void updateRising() {
        switch (data[0]) {
            case 0:
                // Launch is gated by the shared GameCanvas.spawnCooldown; each launch sets it to
                // 500, so other rising actors wait until it is at or below zero again.
                if (GameCanvas.spawnCooldown <= 0L) {
                    data[0] = 1;
                    GameCanvas.spawnCooldown = 500L;
                    data[3] = 16;
                    return;
                }
                break;
            case 1:
                // Rises 1280 (5 units) per call for 16 calls and is removed on the 16th, which
                // still moves y.
                data[3]--;
                if (data[3] == 0) {
                    type = 0;
                }
                y -= 1280;
                break;
            default:
                break;
        }
    }

    private void updateSpeaker() {
        // data[10] is the delay before the next text; when it reaches zero a new text is chosen
        // and measured, and the delay restarts at 60.
        if (data[10] > 0) {
            data[10]--;
        } else {
            // Cycles through the three text ids
            if (data[11] == data[6]) {
                data[11] = data[7];
            } else if (data[11] == data[7]) {
                data[11] = data[8];
            } else {
                // Any value matching neither data[6] nor data[7] resets the cycle to data[6].
                data[11] = data[6];
            }
            data[10] = 60;
            GameCanvas.font.setStyle(2);
            short[] lines;
            // Same measurement as showText, storing the widest line in data[12] and the height in
            // data[13].
            short lineCount = (lines = GameCanvas.font.wrapText(GameCanvas.getString(data[11]), 192))[0];
            data[12] = 0;
            for (int i = 0; i < lineCount; i++) {
                if (lines[i * 2 + 2] > data[12]) {
                    data[12] = lines[i * 2 + 2];
                }
            }
            data[13] = lineCount * GameCanvas.font.getLineHeight() + (lineCount - 1) * GameCanvas.font.getLineSpacing();
        }
        advanceFrame();
        switch (data[0]) {
            case 1:
                // In state 1 the type-13 actor for data[5] is spawned once, then data[5] becomes
                // -1 so later calls skip it; the speaker is removed at its last frame.
                if (data[5] != -1) {
                    GameCanvas.addActor(new Actor((byte) 13, new int[]{data[5], 0, 100}, 22, x >> 8, (y >> 8) + 1, ++nextId));
                    data[5] = -1;
                }
                if (isAtLastFrame()) {
                    type = 0;
                    return;
                }
                break;
            case 2:
                // State 2 plays to its last frame, then returns to state 0 with sequence data[1].
                if (isAtLastFrame()) {
                    data[0] = 0;
                    setSequence(data[1]);
                }
                break;
            default:
                break;
        }
    }
}

/*
 * Game objects that keep a 24.8 fixed-point position, an animated sprite and a numeric behaviour
 * state, plus static fields for the player, boss, camera and linked actors that all instances
 * share. writeTo and readFrom save and restore a per-state byte layout, and the two must stay in
 * step field by field. Animation runs through setSequence, advanceFrame and updateFrameOffset,
 * which can fold the frame's offset into the position; drawWithCamera and drawFrame remove that
 * offset again when rendering. applyDamage works only on the shared statics (player2, boss,
 * carriedActor, rideDamage, phase, bgX) and chooses the player's next action from the current
 * phase.
 */
package game;

import javax.microedition.lcdui.Graphics;

/**
 * A game object with a position, an animated sprite and a behaviour state.
 */
final class Actor {

    private static int[] baseStats = {100, 60, 100, 100};

    /** Full health of the player; a hit of exactly this amount ignores the player's protections. */
    static short maxHealth = 100;

    /**
     * Added to a base sequence number when an animation is chosen; applyDamage copies the player's
     * level onto a released rideDamage actor before picking its sequence.
     */
    int level = 0;

    // ===================== Position =====================

    /** Position in 24.8 fixed point. */
    int x;
    /**
     * writeTo saves only the integer part (y >> 8), so the fraction is lost: 0x1280 is saved as 18
     * and restored as 0x1200.
     */
    int y;
    int w;

    /** Offset added to the position by the current animation frame. */
    int frameOffsetX;
    /**
     * When flag 0x20000 is set, these are also folded into x and y by updateFrameOffset, and
     * drawWithCamera subtracts them back out.
     */
    int frameOffsetY;

    /**
     * Bits used here: 1 and 2 flip the frame offsets horizontally and vertically, 0x10000 keeps
     * kill from deactivating the actor and is masked out before drawing, 0x20000 makes frame
     * offsets move the position, and 0x40000 is the bit saved by state 5 and checked on
     * rideDamage.
     */
    int flags;

    // ===================== Sprite State =====================

    static Sprite[] sprites;

    /** Index into {@link #sprites}; {@code -1} = no sprite. */
    byte spriteId = -1;

    /** Current animation sequence. */
    short sequence;

    /** Current frame within the sequence. */
    short frame;

    /** Frame shown before the last advance; {@code -1} after a sequence change. */
    short prevFrame;

    /** Ticks spent on the current frame. */
    private short frameTick;

    private byte stepFlag;

    /** Cleared whenever the frame changes. */
    boolean frameProcessed;

    /**
     * Rectangle as {left, top, right, bottom} in the same units as x and y; readFrom shifts it so
     * that left and top equal the restored position while width and height are kept.
     */
    int[] bounds;

    /** Current behavior state (0 = inactive). */
    byte state;

    /** General-purpose data slots (var[0] = action). */
    int[] var;

    /**
     * Written first by writeTo and used by readFrom to turn saved references back into actors by
     * linear search; -1 means the actor is not saved.
     */
    short id;

    /**
     * Saved by id in states 2 and 15 and resolved again by readFrom.
     */
    Actor targetActor = null;

    /**
     * drawWithCamera adds this actor's x and y to every drawn position.
     */
    static Actor camera;
    /**
     * The player actor that applyDamage checks and moves to a new action.
     */
    static Actor player2;
    /**
     * Its sequence is set to 3 on every hit that gets past applyDamage's early returns.
     */
    static Actor pendingTarget;

    private int tickCount = 0;

    /**
     * The player's current action number; state 2 saves it as one byte, and readFrom passes it to
     * setAction2 on load.
     */
    static int phase;

    /**
     * These four indices, with selectedIndex, are set back to -1 by reset.
     */
    private static int cachedIndex;
    private static int heldIndex;
    private static int lockedIndex;
    private static int pendingIndex;

    /** Current health of the player; set to {@link #maxHealth} when loaded. */
    static int bgX;

    /**
     * Saved as one unsigned byte in state 2, so values above 255 wrap.
     */
    static int savedOption;

    /**
     * Set back to 0 by reset.
     */
    private static int stepCount;

    static int selectedIndex;

    static int savedStatus;

    /**
     * While set, applyDamage turns a hit of at most 100 into 0.
     */
    static boolean invulnerable = false;

    /**
     * applyDamage moves the boss out of actions 13, 16 and 17 into action 5.
     */
    static Actor boss;
    /**
     * Saved by id in state 2; in some phases applyDamage sets its action to 5.
     */
    static Actor carriedActor;
    /**
     * Saved by id in state 2; when the player dismounts or dies in a riding phase, applyDamage
     * clears its 0x40000 bit, sets action 1 and places it at the player's position.
     */
    static Actor rideDamage;

    /**
     * Id looked up by reset; -1 means no actor is linked.
     */
    static int linkedId;

    static int[][] FRAME_LAYOUT_TABLE;

    /**
     * The same array reference as actionTable; rows are indexed by an actor's var[1], and column 1
     * is the base sequence to which level is added.
     */
    static final int[][] actionAnimOffset = actionTable;

    private static int[] scratch;

    int extraValue;

    private static int[][] scratchTable;

    // ===================== Persistence =====================

    /** Writes this actor's state and returns the number of bytes written. */
    final int writeTo(byte[] buf, int offset) {
        // An actor with id -1 or state 0 writes nothing and returns 0, so the caller can skip it.
        if (id == -1) {
            return 0;
        }
        if (state == 0) {
            return 0;
        }

        // The returned length includes the 2-byte id and 1-byte state header, e.g. state 6 gives 2
        // + 1 + 2 + 2 = 7.
        int start = offset;
        offset = GameCanvas.writeShort(buf, offset, id);
        // readFrom reads only the payload after these three bytes, so the caller has to read id
        // and state itself and set state before calling it.
        buf[offset++] = state;

        switch (state) {
            case 2:
                // State 2 layout: x, y and maxHealth as shorts, then four single bytes, then four
                // reference ids as shorts, which is 18 payload bytes.
                offset = GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)),
                        (short) (y >> 8)), maxHealth);
                // Elapsed time is stored in whole seconds in one byte; 300000 ms becomes 300,
                // which is stored as 44.
                buf[offset++] = (byte) (GameCanvas.elapsedTime / 1000);
                buf[offset++] = (byte) savedStatus;
                buf[offset++] = (byte) savedOption;
                buf[offset++] = (byte) phase;
                // Each reference is stored as the target's id, or -1 when it is null.
                if (targetActor != null) {
                    offset = GameCanvas.writeShort(buf, offset, targetActor.id);
                } else {
                    offset = GameCanvas.writeShort(buf, offset, (short) -1);
                }
                if (carriedActor != null) {
                    offset = GameCanvas.writeShort(buf, offset, carriedActor.id);
                } else {
                    offset = GameCanvas.writeShort(buf, offset, (short) -1);
                }
                if (rideDamage != null) {
                    offset = GameCanvas.writeShort(buf, offset, rideDamage.id);
                } else {
                    offset = GameCanvas.writeShort(buf, offset, (short) -1);
                }
                // This id is resolved against GameCanvas.items on load, not against the actors.
                if (GameCanvas.activeItem != null) {
                    offset = GameCanvas.writeShort(buf, offset, GameCanvas.activeItem.id);
                } else {
                    offset = GameCanvas.writeShort(buf, offset, (short) -1);
                }
                break;
            case 3:
                // States 3 and 4 share one layout: x, y, the flags int, then action and sequence
                // as single bytes, which is 10 payload bytes.
                offset = GameCanvas.writeInt(buf, GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)),
                        (short) (y >> 8)), flags);
                buf[offset++] = (byte) var[0];
                buf[offset++] = (byte) sequence;
                break;
            case 4:
                offset = GameCanvas.writeInt(buf, GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)),
                        (short) (y >> 8)), flags);
                buf[offset++] = (byte) var[0];
                buf[offset++] = (byte) sequence;
                break;
            case 5:
                // State 5 stores only the 0x40000 bit, as a 0 or 1 byte.
                if ((flags & 0x40000) == 0) {
                    buf[offset++] = 0;
                } else {
                    buf[offset++] = 1;
                }
                break;
            case 6:
                offset = GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)), (short) (y >> 8));
                break;
            case 10:
                offset = GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)), (short) (y >> 8));
                // var[0], var[4] and var[18] are cut to bytes and the other slots to shorts, so
                // larger values wrap.
                buf[offset++] = (byte) var[0];
                buf[offset++] = (byte) var[4];
                offset = GameCanvas.writeShort(buf, offset, (short) var[6]);
                offset = GameCanvas.writeShort(buf, offset, (short) var[7]);
                offset = GameCanvas.writeShort(buf, offset, (short) var[8]);
                offset = GameCanvas.writeShort(buf, offset, (short) var[9]);
                offset = GameCanvas.writeShort(buf, offset, (short) var[10]);
                offset = GameCanvas.writeShort(buf, offset, (short) var[17]);
                buf[offset++] = (byte) var[18];
                break;
            case 12:
                offset = GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)), (short) (y >> 8));
                buf[offset++] = (byte) var[0];
                break;
            case 15:
                // var[9] and var[10] are saved as their integer part (>> 8) in one byte each; the
                // maxHealth short that follows is read back into var[15].
                offset = GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)), (short) (y >> 8));
                buf[offset++] = (byte) var[0];
                buf[offset++] = (byte) sequence;
                buf[offset++] = (byte) var[12];
                buf[offset++] = (byte) var[14];
                buf[offset++] = (byte) (var[9] >> 8);
                buf[offset++] = (byte) (var[10] >> 8);
                offset = GameCanvas.writeShort(buf, offset, maxHealth);
                if (targetActor != null) {
                    offset = GameCanvas.writeShort(buf, offset, targetActor.id);
                } else {
                    offset = GameCanvas.writeShort(buf, offset, (short) -1);
                }
                break;
            case 17:
                // State 17 stores only the flags.
                offset = GameCanvas.writeInt(buf, offset, flags);
                break;
            case 24:
                offset = GameCanvas.writeInt(buf, GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)),
                        (short) (y >> 8)), flags);
                break;
            case 25:
                offset = GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)), (short) (y >> 8));
                buf[offset++] = (byte) var[0];
                // Only the integer part of var[3] and var[7] is kept, one byte each.
                buf[offset++] = (byte) (var[3] >> 8);
                buf[offset++] = (byte) (var[7] >> 8);
                break;
            case 103:
            case 104:
            case 105:
                // States 103 to 105 write 8 payload bytes and the other 100-range states write 4.
                offset = GameCanvas.writeShort(buf, GameCanvas.writeShort(buf, offset, (short) (x >> 8)), (short) (y >> 8));
                // fall through: these states also store the flags
            case 100:
            case 101:
            case 102:
            case 106:
            case 107:
            case 108:
            case 109:
                offset = GameCanvas.writeInt(buf, offset, flags);
                break;
            default:
                break;
        }

        return offset - start;
    }

    /** Reads the state written by {@link #writeTo} and returns the number of bytes read. */
    final int readFrom(byte[] buf, int offset) {
        int start = offset;
        // Dispatches on the state this actor already holds; it has to match the state the record
        // was written with, or this and every later record is read from the wrong offsets.
        switch (state) {
            case 2: {
                // Shorts are shifted back into 24.8 fixed point with a zero fraction.
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                maxHealth = GameCanvas.readShort(buf, offset);
                offset += 2;
                // Current health is set equal to the loaded maxHealth.
                bgX = maxHealth;
                GameCanvas.elapsedTime = (buf[offset++] & 0xFF) * 1000;
                // Caps the restored time at 30 s before the level limit: with a limit of 120 s the
                // cap is 90000 ms, so a saved 100 s is restored as 90000.
                if (GameCanvas.elapsedTime > GameCanvas.levelTimes[GameCanvas.levelIndex] * 1000 - 30000) {
                    GameCanvas.elapsedTime = GameCanvas.levelTimes[GameCanvas.levelIndex] * 1000 - 30000;
                }
                savedStatus = buf[offset++] & 0xFF;
                savedOption = buf[offset++] & 0xFF;
                phase = buf[offset++] & 0xFF;
                // If the id is -1 or no actor matches, targetActor keeps whatever value it already
                // had.
                short targetId = GameCanvas.readShort(buf, offset);
                offset += 2;
                if (targetId != -1) {
                    for (int j = 0; j < GameCanvas.actorCount; j++) {
                        if (GameCanvas.actors[j].id == targetId) {
                            targetActor = GameCanvas.actors[j];
                            break;
                        }
                    }
                }
                short carriedId = GameCanvas.readShort(buf, offset);
                offset += 2;
                if (carriedId != -1) {
                    for (int j = 0; j < GameCanvas.actorCount; j++) {
                        if (GameCanvas.actors[j].id == carriedId) {
                            carriedActor = GameCanvas.actors[j];
                            break;
                        }
                    }
                }
                short rideId = GameCanvas.readShort(buf, offset);
                offset += 2;
                if (rideId != -1) {
                    for (int j = 0; j < GameCanvas.actorCount; j++) {
                        if (GameCanvas.actors[j].id == rideId) {
                            rideDamage = GameCanvas.actors[j];
                            break;
                        }
                    }
                }
                short itemId = GameCanvas.readShort(buf, offset);
                offset += 2;
                if (itemId != -1) {
                    // Finding the saved item also resets its timer and item state.
                    for (int j = 0; j < GameCanvas.itemCount; j++) {
                        if (GameCanvas.items[j].id == itemId) {
                            GameCanvas.activeItem = GameCanvas.items[j];
                            GameCanvas.itemTimer = 0L;
                            GameCanvas.itemState = 0;
                            break;
                        }
                    }
                }
                // Runs only after every field is restored, using the loaded phase.
                setAction2(phase);
                break;
            }
            case 3: {
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                flags = GameCanvas.readInt(buf, offset);
                offset += 4;
                int rawKind0 = (int) buf[offset++] & 0xFF;
                var[0] = rawKind0;
                int rawFrame = (int) buf[offset++] & 0xFF;
                // setSequence resets the animation only when this sequence differs from the
                // current one.
                setSequence(rawFrame);
                break;
            }
            case 4: {
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                flags = GameCanvas.readInt(buf, offset);
                offset += 4;
                int rawKind0 = (int) buf[offset++] & 0xFF;
                var[0] = rawKind0;
                int rawFrame = (int) buf[offset++] & 0xFF;
                setSequence(rawFrame);
                break;
            }
            case 5:
                // Any nonzero byte sets the bit.
                if (buf[offset++] == 0) {
                    flags &= ~0x40000;
                } else {
                    flags |= 0x40000;
                }
                break;
            case 6:
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                break;
            case 10:
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                var[0] = buf[offset++] & 0xFF;
                var[4] = buf[offset++] & 0xFF;
                var[6] = GameCanvas.readShort(buf, offset);
                offset += 2;
                var[7] = GameCanvas.readShort(buf, offset);
                offset += 2;
                var[8] = GameCanvas.readShort(buf, offset);
                offset += 2;
                var[9] = GameCanvas.readShort(buf, offset);
                offset += 2;
                var[10] = GameCanvas.readShort(buf, offset);
                offset += 2;
                var[17] = GameCanvas.readShort(buf, offset);
                offset += 2;
                var[18] = buf[offset++] & 0xFF;
                break;
            case 12: {
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                int rawKind0 = (int) buf[offset++] & 0xFF;
                var[0] = rawKind0;
                break;
            }
            case 15: {
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                int rawKind0 = (int) buf[offset++] & 0xFF;
                var[0] = rawKind0;
                int rawFrame = (int) buf[offset++] & 0xFF;
                setSequence(rawFrame);
                var[12] = buf[offset++] & 0xFF;
                // Unlike var[12], this byte is read signed, so a stored 0xFF comes back as -1.
                var[14] = buf[offset++];
                // Restored in 24.8 fixed point, whole pixels only.
                var[9] = (buf[offset++] & 0xFF) << 8;
                var[10] = (buf[offset++] & 0xFF) << 8;
                // Loaded from the slot writeTo filled with maxHealth.
                var[15] = GameCanvas.readShort(buf, offset);
                offset += 2;
                short targetId = GameCanvas.readShort(buf, offset);
                offset += 2;
                if (targetId != -1) {
                    for (int j = 0; j < GameCanvas.actorCount; j++) {
                        if (GameCanvas.actors[j].id == targetId) {
                            targetActor = GameCanvas.actors[j];
                            break;
                        }
                    }
                }
                break;
            }
            case 17:
                flags = GameCanvas.readInt(buf, offset);
                offset += 4;
                break;
            case 24:
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                flags = GameCanvas.readInt(buf, offset);
                offset += 4;
                break;
            case 25: {
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                int rawKind0 = (int) buf[offset++] & 0xFF;
                var[0] = rawKind0;
                var[3] = (buf[offset++] & 0xFF) << 8;
                var[7] = (buf[offset++] & 0xFF) << 8;
                break;
            }
            case 103:
            case 104:
            case 105:
                x = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                y = GameCanvas.readShort(buf, offset) << 8;
                offset += 2;
                // move the bounds along with the new position
                bounds[2] = bounds[2] - bounds[0] + x;
                bounds[0] = x;
                bounds[3] = bounds[3] - bounds[1] + y;
                bounds[1] = y;
                // fall through: these states also store the flags
            case 100:
            case 101:
            case 102:
            case 106:
            case 107:
            case 108:
            case 109:
                flags = GameCanvas.readInt(buf, offset);
                offset += 4;
                break;
            default:
                break;
        }

        return offset - start;
    }

    final void setAction(int action) {
        var[0] = action;
    }

    /** Advances the animation; a non-looping actor that has shown its last frame is deactivated instead. */
    private void kill() {
        // isAtLastFrame indexes sprites with spriteId, so this needs a sprite. Without the loop
        // bit 0x10000, the actor is deactivated on the tick when the next advance would wrap to
        // frame 0.
        if (isAtLastFrame() && (flags & 0x10000) == 0) {
            state = 0;
            return;
        }
        advanceFrame();
    }

    /**
     * Renders the sprite with the camera offset applied.
     *
     * @param g Graphics context
     */
    final void drawWithCamera(Graphics g) {
        if (spriteId != -1) {
            // The shift applies to the whole sum, because >> binds looser than + and -. Example: x
            // 0x2000, camera.x -0x800, frameOffsetX 0x100 give 0x1700 >> 8 = 23 px; viewOffsetY is
            // added afterwards in pixels.
            drawFrame(g, x + camera.x - frameOffsetX >> 8, (y + camera.y - frameOffsetY >> 8) + GameCanvas.viewOffsetY);
        }
    }

    // ===================== Frame Management =====================

    /** Sets the active sprite sequence for this actor. */
    final void setSequence(int i) {
        // Setting the sequence that is already current does nothing, so calling this every tick
        // does not restart the animation.
        if (i != this.sequence) {
            this.sequence = (short) i;
            this.prevFrame = -1;
            this.frame = 0;
            this.frameTick = 0;
            this.frameOffsetX = 0;
            this.frameOffsetY = 0;
            this.frameProcessed = false;
            // The offsets were zeroed above, so updateFrameOffset adds only frame 0's offset to x
            // and y.
            if ((this.flags & 0x20000) != 0) {
                updateFrameOffset();
            }
        }
    }

    /**
     * Recalculates the rendering offset from the frame offset tables.
     *
     * Subtracts the old offset from {@code x/y},
     * then adds the new frame's offset. The {@code flags} bits 0–1 apply horizontal/vertical
     * flipping by negating the offset value.
     */
    private void updateFrameOffset() {

        // Removing the old offset first keeps x and y equal to the base position plus exactly one
        // frame offset.
        this.x -= this.frameOffsetX;
        this.y -= this.frameOffsetY;

        // frameOffsets[sequence] is where the sequence starts in the flat per-frame tables; a
        // sequence starting at 12 on frame 2 reads entry 14.
        int index = sprites[this.spriteId].frameOffsets[this.sequence] + this.frame;
        // Table values are in pixels and are shifted into 24.8 fixed point.
        this.frameOffsetX = sprites[this.spriteId].spriteFrameOffsetX[index] << 8;
        if ((this.flags & 1) != 0) {
            this.frameOffsetX = -this.frameOffsetX;
        }

        this.frameOffsetY = sprites[this.spriteId].spriteFrameOffsetY[index] << 8;
        if ((this.flags & 2) != 0) {
            this.frameOffsetY = -this.frameOffsetY;
        }

        this.x += this.frameOffsetX;
        this.y += this.frameOffsetY;
    }

    /**
     * True when the last frame of the sequence is shown and its duration is used up.
     */
    final boolean isAtLastFrame() {
        if (this.frame != sprites[this.spriteId].frameCount(this.sequence) - 1) {
            return false;
        }
        int duration = sprites[this.spriteId].frameDuration(this.sequence, this.frame);
        // advanceFrame leaves frameTick between 0 and duration - 1, so this is true on the last
        // tick before it wraps: with 3 frames of duration 4, at frame 2 and tick 3.
        if (this.frameTick == duration - 1) {
            return true;
        }
        return false;
    }

    /**
     * Draws the current frame, the whole sequence or a single frame, whichever is set.
     *
     * {@code flags & ~0x10000} clears the "loop" bit before passing to the renderer.
     */
    final void drawFrame(Graphics g, int baseX, int baseY) {

        // A negative frameTick draws the whole sequence through drawAnim; a negative sequence with
        // a non-negative frame draws that single frame; if all three are negative, nothing is
        // drawn.
        if (this.frameTick >= 0) {
            sprites[this.spriteId].drawAnimFrame(g, this.sequence, this.frame, baseX, baseY, this.flags & ~0x10000);
        } else if (this.sequence >= 0) {
            sprites[this.spriteId].drawAnim(g, this.sequence, baseX, baseY, this.flags & ~0x10000);
        } else if (this.frame >= 0) {
            sprites[this.spriteId].drawFrameOnly(g, this.frame, baseX, baseY, this.flags & ~0x10000);
        }
    }

    // ===================== Animation =====================

    /**
     * Advances the animation frame timer; wraps to frame 0 at the end of the sequence.
     * In state 3 the timer only advances every third game tick.
     */
    final void advanceFrame() {

        if (this.spriteId == -1) {
            return;
        }

        // A negative frameTick marks the draw modes that do not advance here.
        if (this.frameTick < 0) {
            return;
        }

        int duration;
        // A frame with duration 0 holds forever.
        if ((duration = sprites[this.spriteId].frameDuration(this.sequence, this.frame)) == 0) {
            return;
        }

        // In state 3 the tick counts only on every third game tick, so a duration of 2 lasts 6
        // game ticks.
        if ((this.state != 3) || (GameCanvas.frameCounter % 3 == 0)) {
            this.frameTick++;
        }

        // After a change of frame this keeps the frame shown before it; otherwise it equals frame.
        this.prevFrame = this.frame;

        // Each frame lasts duration calls: with duration 3, ticks 1 and 2 return here and tick 3
        // advances.
        if (duration > this.frameTick) {
            return;
        }

        this.frameTick = 0;
        this.frame++;
        this.frameProcessed = false;
        // On wrap the offsets are zeroed, so with 0x20000 set the update below adds only frame 0's
        // offset.
        if (this.frame >= sprites[this.spriteId].frameCount(this.sequence)) {
            this.frame = 0;
            this.frameOffsetX = 0;
            this.frameOffsetY = 0;
        }

        if ((this.flags & 0x20000) != 0) {
            updateFrameOffset();
        }
    }

    // ===================== Combat =====================

    /**
     * Resets all mode state and, if a linked actor in state 15 exists, attaches it to this actor.
     */
    final void reset() {
        pendingIndex = -1;
        lockedIndex = -1;
        cachedIndex = -1;
        // Clears the horizontal-flip bit 1 and bits 0x40000 and 0x80000.
        flags &= ~0xc0001;
        heldIndex = -1;
        selectedIndex = -1;
        GameCanvas.specialActive = false;
        GameCanvas.pendingDx = 0;
        GameCanvas.pendingDy = 0;
        stepCount = 0;
        if (linkedId != -1) {
            // The returned index is used directly on actorTable, and the actor is attached only if
            // it is in state 15.
            int index = GameCanvas.findActor(linkedId);
            Actor linked;
            if ((linked = GameCanvas.actorTable[index]).state == 15) {
                this.targetActor = linked;
                this.targetActor.setAction(2);
                this.targetActor.setSequence(3);
                // The linked actor takes this actor's position, and the current health goes into
                // its var[15].
                this.targetActor.x = x;
                this.targetActor.y = y;
                this.targetActor.var[15] = bgX;
                // Called on this actor, not on the linked one.
                setAction2(30);
            }
        }
    }

    /**
     * Applies {@code value} damage to the player.
     *
     * <p>Nothing happens in phases 2 and 57 or for a non-positive value. Unless {@code value}
     * equals {@link #maxHealth}, the player is also spared while {@code isValidRect} fails
     * and in phases 20 and 30.</p>
     *
     * <p>Otherwise the boss leaves actions 13, 16 and 17, the health in {@link #bgX}
     * drops by {@code value} (by nothing while invulnerable and {@code value <= 100})
     * and the player changes state depending on the current phase; at zero health
     * carried and ridden actors are released.</p>
     *
     * @param value damage amount
     */
    private static void applyDamage(int value) {
        if (phase == 2 || value <= 0 || phase == 57) {
            return;
        }
        // A hit equal to maxHealth skips this check and the next: with maxHealth 100, a hit of 100
        // lands in phase 20 but a hit of 40 does not.
        if (!isValidRect(player2.getStartPoints()) && value != maxHealth) {
            return;
        }
        if (value != maxHealth && (phase == 20 || phase == 30)) {
            return;
        }
        if (Actor.boss != null && (Actor.boss.var[0] == 13 || Actor.boss.var[0] == 16 || Actor.boss.var[0] == 17)) {
            int i = 5;
            Actor.boss.setAction(i);
            Actor.boss.setSequence(0 + Actor.boss.level);
        }
        // These run before the invulnerability check, so a hit reduced to 0 still sets the flag,
        // the mode and pendingTarget's sequence.
        GameCanvas.flagBits |= 0x20;
        GameCanvas.setMode(2);
        // Only hits of at most 100 are cancelled; an invulnerable player still takes a hit of 150
        // in full.
        if (invulnerable && value <= 100) {
            value = 0;
        }
        Actor.bgX -= value;
        Actor.pendingTarget.setSequence(3);
        if (Actor.bgX <= 0) {
            Actor.bgX = 0;
            // && binds tighter than ||, so the carriedActor action checks apply only to phase 15.
            if (phase == 13 || phase == 14 || phase == 18 || phase == 19 || phase == 17 || phase == 15 && Actor.carriedActor.var[0] != 3 && Actor.carriedActor.var[0] != 6) {
                int i2 = 5;
                Actor.carriedActor.setAction(i2);
            }
            // The 0x40000 test applies only to phases 21 and 28, and only phase 28 checks
            // rideDamage for null.
            if (phase == 22 || phase == 23 || phase == 24 || phase == 25 || phase == 26 || phase == 21 && (Actor.rideDamage.flags & 0x40000) != 0 || phase == 27 || phase == 28 && Actor.rideDamage != null && (Actor.rideDamage.flags & 0x40000) != 0) {
                Actor.rideDamage.flags &= ~0x40000;
                int i3 = 1;
                Actor.rideDamage.setAction(i3);
                Actor.rideDamage.level = player2.level;
                Actor.rideDamage.setSequence(actionAnimOffset[Actor.rideDamage.var[1]][1] + Actor.rideDamage.level);
                Actor.rideDamage.x = player2.x;
                Actor.rideDamage.y = player2.y;
            }
            // At zero health the player ends in action 2 and the mode goes to 0.
            player2.setAction2(2);
            GameCanvas.setMode(0);
            return;
        }
        // A surviving hit in phases 14, 17, 18 or 19, or in phase 15 while the carried actor's
        // action is not 3 or 6, skips this block and ends in action 17.
        if (phase != 14 && phase != 18 && phase != 19 && phase != 17 && (phase != 15 || Actor.carriedActor.var[0] == 3 || Actor.carriedActor.var[0] == 6)) {
            if (phase == 22 || phase == 23 || phase == 24 || phase == 25 || phase == 26 || phase == 21 && (Actor.rideDamage.flags & 0x40000) != 0 || phase == 27 || phase == 28 && Actor.rideDamage != null && (Actor.rideDamage.flags & 0x40000) != 0) {
                // In riding phases the player goes to action 27, except in phases 21 and 28 when
                // rideDamage.var[3] is 0; then the player takes action 4 and the ridden actor is
                // released.
                if (phase != 21 && phase != 28 || Actor.rideDamage.var[3] != 0) {
                    player2.setAction2(27);
                    return;
                }
                player2.setAction2(4);
                Actor.rideDamage.flags &= ~0x40000;
                int i4 = 1;
                Actor.rideDamage.setAction(i4);
                Actor.rideDamage.level = player2.level;
                Actor.rideDamage.setSequence(actionAnimOffset[Actor.rideDamage.var[1]][1] + Actor.rideDamage.level);
                Actor.rideDamage.x = player2.x;
                Actor.rideDamage.y = player2.y;
                return;
            }
            // Other phases map to a new action: 33 to 34, 39 to 41 to 40, 42 to 43, 44 to 45, and
            // anything else to 4, with phase 13 also setting the carried actor to action 5.
            if (phase == 33) {
                player2.setAction2(34);
                return;
            } else if (phase != 39 && phase != 41 && phase != 40) {
                if (phase == 42) {
                    player2.setAction2(43);
                    return;
                } else if (phase == 44) {
                    player2.setAction2(45);
                    return;
                } else {
                    if (phase == 13) {
                        int i5 = 5;
                        Actor.carriedActor.setAction(i5);
                    }
                    player2.setAction2(4);
                    return;
                }
            } else {
                player2.setAction2(40);
                return;
            }
        }
        player2.setAction2(17);
    }
}

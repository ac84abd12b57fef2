package game;

import javax.microedition.lcdui.Graphics;

/**
 * The animated objects. Each plays an animation of its sheet at x, y through a SoundPlayer (the
 * animator), speed giving the ticks a second its step times count in (20 plays them as written).
 * A playing animation repeats until another is queued, an end event is set, or it is to be freed;
 * then at its end the event is raised through GameScreen.addEvent, the queued animation follows,
 * or the object is freed, and otherwise it holds its last step.
 * Objects sit in one list ordered by depth; group is a mask of the layers (drawLayer, updateLayer)
 * that take them. An object without a sheet is a box of two colours, or a line of text rising for
 * a second (spawnEffect).
 * The setters pass over a null object (a HUD piece the level has not made).
 * The same objects serve as the nodes of the search queues (queues, enqueue, dequeue).
 */
final class Sprite {
    /** The objects in play, by depth, lowest first. */
    private static Sprite first;
    /** Head of each search queue. */
    static Sprite[] queues = new Sprite[8];

    Sprite next;
    int x;
    int y;
    SoundPlayer animator;
    private Animation sheet;
    private int palette;
    private int depth;
    private int group;
    private int speed;
    private boolean visible = true;
    private boolean active = true;
    private boolean stopped;
    /** Flags bit 0 mirrors, the angle's quarter turns give bits 0-2 too. */
    private int mirror;
    private int turn;
    private boolean loop = true;
    /** Animations to play next, with their speeds. */
    private int[] queued = new int[8];
    private int queuedCount;
    private int endEvent = -1;
    /** An event raised once the animation reaches a step. */
    private int stepEvent = -1;
    private int eventStep;
    private boolean freeAtEnd;
    /** A box: size and colours; a text: its id and the ms it has left. */
    private int width;
    private int height;
    private int fill;
    private int border;
    private int corner;
    private String text;
    private int life;

    /** An object playing animation anim of sheet at x, y, in the layers of group, drawn above lower depths. */
    static Sprite create(Animation sheet, int palette, int x, int y, int anim, int depth, int speed, int group) {
        Sprite s = new Sprite();
        s.sheet = sheet;
        s.palette = palette;
        s.x = x;
        s.y = y;
        s.group = group;
        s.animator = new SoundPlayer(sheet, 0, 0);
        add(s, depth);
        setAnimation(s, anim, speed);
        return s;
    }

    /** As create, raising event at the end of the animation. */
    static Sprite create(Animation sheet, int palette, int x, int y, int anim, int depth, int speed, int group, int event) {
        Sprite s = create(sheet, palette, x, y, anim, depth, speed, group);
        setEndEvent(s, event);
        return s;
    }

    /** A w x h box at x, y filled with fill, its edge of colour border, `corner` its edge's rounding. */
    static Sprite create(int x, int y, int w, int h, int fill, int border, int corner, int depth, int group) {
        Sprite s = new Sprite();
        s.x = x;
        s.y = y;
        s.width = w;
        s.height = h;
        s.fill = fill;
        s.border = border;
        s.corner = corner;
        s.group = group;
        add(s, depth);
        return s;
    }

    /** Text id rising from x, y for a second, in the fourth sheet's font. */
    static Sprite spawnEffect(int id, int palette, int x, int y, int depth, int group) {
        Sprite s = new Sprite();
        s.sheet = GameScreen.sprites2[3];
        s.palette = palette;
        s.text = BaseCanvas.getText(id);
        s.life = 1000;
        s.x = x;
        s.y = y;
        s.group = group;
        add(s, depth);
        return s;
    }

    static Sprite spawnEffect(int id, int x, int y, int group) {
        return spawnEffect(id, 0, x, y, 1000, group);
    }

    private static void add(Sprite s, int depth) {
        s.depth = depth;
        if (first == null || first.depth > depth) {
            s.next = first;
            first = s;
            return;
        }
        Sprite at = first;
        while (at.next != null && at.next.depth <= depth) {
            at = at.next;
        }
        s.next = at.next;
        at.next = s;
    }

    /** Takes the object out of play. */
    static void release(Sprite s) {
        if (s == null) {
            return;
        }
        if (first == s) {
            first = s.next;
        } else {
            for (Sprite at = first; at != null; at = at.next) {
                if (at.next == s) {
                    at.next = s.next;
                    break;
                }
            }
        }
        s.next = null;
        s.active = false;
    }

    /** Takes every object out of play. */
    static void resetAll() {
        first = null;
        for (int i = 0; i < queues.length; ++i) {
            queues[i] = null;
        }
    }

    /** Every object stops where it is. */
    static void stopAll() {
        for (Sprite s = first; s != null; s = s.next) {
            s.stopped = true;
        }
    }

    /** Takes the objects of the layers of mask out of play. */
    static void clearGroup(int mask) {
        for (Sprite s = first; s != null;) {
            Sprite n = s.next;
            if ((s.group & mask) != 0) {
                release(s);
            }
            s = n;
        }
    }

    static void setPosition(Sprite s, int x, int y) {
        if (s == null) {
            return;
        }
        s.x = x;
        s.y = y;
    }

    static int getX(Sprite s) {
        return s.x;
    }

    static int getY(Sprite s) {
        return s.y;
    }

    static void setVisible(Sprite s, boolean visible) {
        if (s == null) {
            return;
        }
        s.visible = visible;
    }

    /** An inactive object is not moved on: it stays drawn, still, at its step (setVisible hides it). */
    static void setActive(Sprite s, boolean active) {
        if (s == null) {
            return;
        }
        s.active = active;
    }

    static void setPalette(Sprite s, int palette) {
        if (s == null) {
            return;
        }
        s.palette = palette;
    }

    /** The playing animation goes on at speed until it ends into what is queued. */
    static void setBlend(Sprite s, int speed) {
        if (s == null) {
            return;
        }
        s.speed = speed;
    }

    /** Bit 0 mirrors the object horizontally, bit 1 vertically. */
    static void setMirror(Sprite s, int mirror) {
        if (s == null) {
            return;
        }
        s.mirror = mirror;
    }

    /** Mirrors the object and plays its animation at speed. */
    static void setMirror(Sprite s, int mirror, int speed) {
        if (s == null) {
            return;
        }
        s.mirror = mirror;
        s.speed = speed;
    }

    /** Turns the object by angle (degrees in 16.16) in quarter turns, and plays its animation at speed. */
    static void setAngle(Sprite s, int angle, int speed) {
        if (s == null) {
            return;
        }
        s.turn = new int[] { 0, 4, 3, 7 }[((angle >> 16) + 45) / 90 & 3];
        s.speed = speed;
    }

    /** Moves the object to depth, among the objects drawn before and after it. */
    static void setLayer(Sprite s, int depth) {
        if (s == null) {
            return;
        }
        boolean active = s.active;
        release(s);
        s.active = active;
        add(s, depth);
    }

    /** Plays animation anim, restarting it unless it is already playing. */
    static void setAnimation(Sprite s, int anim, int speed) {
        if (s == null) {
            return;
        }
        s.speed = speed;
        s.stopped = false;
        s.animator.play(anim, 1);
    }

    /** As setAnimation; an animation not to loop holds its last step. */
    static void setAnimation(Sprite s, int anim, int speed, boolean loop) {
        if (s == null) {
            return;
        }
        s.loop = loop;
        setAnimation(s, anim, speed);
    }

    /** Plays animation anim of another sheet. */
    static void playAnimation(Sprite s, Animation sheet, int anim, int speed) {
        if (s == null) {
            return;
        }
        s.sheet = sheet;
        s.animator.setSequence(sheet);
        setAnimation(s, anim, speed);
    }

    /** Plays anim, then next (unless -1) at nextSpeed. */
    static void playAnimation(Sprite s, int anim, int speed, int next, int nextSpeed) {
        if (s == null) {
            return;
        }
        s.queuedCount = 0;
        setAnimation(s, anim, speed);
        if (next >= 0) {
            queueAnimation(s, next, nextSpeed);
        }
    }

    /** Plays anim once the animations before it have ended. */
    static void queueAnimation(Sprite s, int anim, int speed) {
        if (s == null) {
            return;
        }
        if (s.animator.isFinished() && s.queuedCount == 0) {
            setAnimation(s, anim, speed);
            return;
        }
        s.queued[s.queuedCount++] = anim;
        s.queued[s.queuedCount++] = speed;
    }

    /** Drops the queued animations; the playing one goes on at speed. */
    static void resetAnimation(Sprite s, int speed) {
        if (s == null) {
            return;
        }
        s.queuedCount = 0;
        s.speed = speed;
    }

    /** True once the animation has ended with nothing queued after it. */
    static boolean isFinished(Sprite s) {
        return s.animator.isFinished() && s.queuedCount == 0;
    }

    /** Ends the playing animation now, so what is queued starts (with nothing queued, it plays on). */
    static void clearAnimations(Sprite s) {
        if (s == null) {
            return;
        }
        if (s.queuedCount > 0) {
            s.animator.seek(s.animator.getFrameCount() - 1);
            s.animator.advance(1 << 20);
            s.ended();
        }
    }

    /** Plays anim once, then frees the object. */
    static void recycle(Sprite s, int anim, int speed) {
        if (s == null) {
            return;
        }
        s.freeAtEnd = true;
        s.queuedCount = 0;
        s.animator.play(anim, 1);
        s.speed = speed;
    }

    /** Shows animation anim at the step it has reached. */
    static void setFrame(Sprite s, int anim) {
        if (s == null) {
            return;
        }
        if (s.animator.getCurrentFrame() != anim) {
            int step = s.animator.getFrame();
            s.animator.play(anim, 1);
            s.animator.seek(Math.min(step, s.animator.getFrameCount() - 1));
        }
    }

    /** Holds step `step` of animation anim. */
    static void setFrame(Sprite s, int anim, int step) {
        if (s == null) {
            return;
        }
        s.animator.play(anim, 1);
        s.animator.seek(step);
        s.stopped = true;
    }

    /** Raises event when the playing animation ends. */
    static void setEndEvent(Sprite s, int event) {
        if (s == null) {
            return;
        }
        s.endEvent = event;
    }

    /** Raises event when the playing animation reaches step (or ends before it). */
    static void setEndEvent(Sprite s, int event, int step) {
        if (s == null) {
            return;
        }
        s.stepEvent = event;
        s.eventStep = step;
    }

    static Animation getAnimation(Sprite s) {
        return s.sheet;
    }

    /** The animation playing. */
    static int getAnimationFrame(Sprite s) {
        if (s == null) {
            return -1;
        }
        return s.animator.getCurrentFrame();
    }

    /** Moves on every object. */
    static void updateAll() {
        updateLayer(-1);
    }

    /** Moves on the objects of the layers of mask by this frame's time. */
    static void updateLayer(int mask) {
        for (Sprite s = first; s != null;) {
            Sprite n = s.next;
            if ((s.group & mask) != 0 && s.active) {
                s.update();
            }
            s = n;
        }
    }

    private void update() {
        if (this.text != null) {
            this.y -= BaseCanvas.frameDelta * 30 / 1000;
            if ((this.life -= BaseCanvas.frameDelta) <= 0) {
                release(this);
            }
            return;
        }
        if (this.animator == null || this.stopped || this.animator.isFinished()) {
            return;
        }
        this.animator.advance(BaseCanvas.frameDelta * this.speed / LevelLoader.tickRate);
        if (this.stepEvent != -1 && (this.animator.getFrame() >= this.eventStep || this.animator.isFinished())) {
            GameScreen.addEvent(this.stepEvent);
            this.stepEvent = -1;
        }
        if (this.animator.isFinished()) {
            this.ended();
        }
    }

    private void ended() {
        boolean raised = false;
        if (this.endEvent != -1) {
            GameScreen.addEvent(this.endEvent);
            this.endEvent = -1;
            raised = true;
        }
        if (this.queuedCount > 0) {
            int anim = this.queued[0];
            int speed = this.queued[1];
            System.arraycopy(this.queued, 2, this.queued, 0, this.queuedCount -= 2);
            setAnimation(this, anim, speed);
        } else if (this.freeAtEnd) {
            release(this);
        } else if (this.loop && !raised) {
            this.animator.play(this.animator.getCurrentFrame(), 1);
        }
    }

    /** Draws the visible objects of the layers of mask, lowest depth first. */
    static void drawLayer(int mask) {
        Graphics g = BaseCanvas.graphics;
        for (Sprite s = first; s != null; s = s.next) {
            if ((s.group & mask) != 0 && s.visible) {
                s.draw(g);
            }
        }
    }

    private void draw(Graphics g) {
        if (this.text != null) {
            this.sheet.setPalette(this.palette);
            this.sheet.drawString(g, this.text, this.x, this.y, 3);
        } else if (this.sheet == null) {
            g.setColor(this.fill);
            g.fillRoundRect(this.x, this.y, this.width, this.height, this.corner, this.corner);
            g.setColor(this.border);
            g.drawRoundRect(this.x, this.y, this.width - 1, this.height - 1, this.corner, this.corner);
        } else if (this.animator.getCurrentFrame() >= 0) {
            this.sheet.setPalette(this.palette);
            this.sheet.drawAnimFrame(g, this.animator.getCurrentFrame(), this.animator.getFrame(), this.x, this.y, this.mirror ^ this.turn);
        }
    }

    // ---- search queues

    static void clearQueue(int q) {
        queues[q] = null;
    }

    static boolean isQueueEmpty(int q) {
        return queues[q] == null;
    }

    /** Puts a node for cell at the end of search queue 6, giving the cell its depth and parent. */
    static void enqueue(Bubble cell, int depth, Bubble parent) {
        cell.depth = depth;
        cell.pathParent = parent;
        Sprite s = new Sprite();
        s.x = cell.column;
        s.y = cell.row;
        if (queues[6] == null) {
            queues[6] = s;
            return;
        }
        Sprite at = queues[6];
        while (at.next != null) {
            at = at.next;
        }
        at.next = s;
    }

    /** Takes the first node of queue q. */
    static Sprite dequeue(int q) {
        Sprite s = queues[q];
        queues[q] = s.next;
        s.next = null;
        return s;
    }
}

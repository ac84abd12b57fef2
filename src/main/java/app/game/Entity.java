package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * The platformer's actors: the player (type 0), enemies, projectiles, items, exits, barriers and
 * effects. Each actor has one Sprite2 (position in 18.14 fixed point, animation) and one int array
 * of values. The player's control state (state, action, facing, heading, exit box, items) is static,
 * because there is one player.
 *
 * Headings are key masks, two key codes per direction: 0x102 up, 0x408 left, 0x1010 right and
 * 0x4004 down.
 */
final class Entity
{
	static final int UP = 0x102;
	static final int LEFT = 0x408;
	static final int RIGHT = 0x1010;
	static final int DOWN = 0x4004;
	// Tile flag of solid cells (tile type 0 and unknown types, GameScreen.tileToFlag).
	private static final int SOLID = 1;
	// Gravity and the speed cap in fixed point per second.
	private static final int GRAVITY = 1200 << 14;
	private static final int MAX_FALL = 600 << 14;
	// Values of the array: current stats from 13 on (0 health, 1 charge, 2 energy, 3 progress),
	// their maxima from 17 on; 5..8 the bounds box; 0 the owner slot, -1 when unused.
	private static final int STAT = 13;
	private static final int STAT_MAX = 17;
	private static final int VALUES = 49;
	// States the player takes on its own: 0 stands, 3 runs, 4 jumps, 6 is dead, 18 dashes.
	private static final int STANDING = 0;
	private static final int RUNNING = 3;
	private static final int JUMPING = 4;
	private static final int DEAD = 6;
	private static final int DASHING = 18;

	// ---- the actor

	int id;
	int type;
	int kind;
	int slot;
	int depth;
	int sortKey;
	int variant;
	int layerId;
	/** One array read as params, attrs, stats and attributes. */
	int[] params;
	int[] attrs;
	int[] stats;
	int[] attributes;
	Sprite2 sprite;

	private int speedX;
	private int speedY;
	private boolean onGround;
	private boolean frozen;
	private boolean done;
	private boolean removed;
	private int timer;
	private Entity owner;
	private short[][] cells;

	Entity(int id, int type, int kind, Sprite2 sprite, int[] values)
	{
		this.id = id;
		this.type = type;
		this.kind = kind;
		this.sprite = sprite;
		setValues(values);
	}

	Entity(int id, int type, int kind, int variant, int[] values)
	{
		this(id, type, kind, (Sprite2) null, values);
		this.variant = variant;
	}

	Entity(Sprite2 sprite, int id, int type, int[] values)
	{
		this(id, type, 0, sprite, values);
	}

	private void setValues(int[] values)
	{
		if (values == null)
		{
			values = new int[VALUES];
		}
		params = attrs = stats = attributes = values;
		slot = -1;
	}

	void setSprite(Sprite s)
	{
		if (sprite == null)
		{
			sprite = new Sprite2(s, 0, 0, null);
		}
		else
		{
			sprite.setSprite(s);
		}
	}

	/** One frame: player physics or the actor's own motion, then its animation. */
	void update()
	{
		if (frozen || sprite == null)
		{
			return;
		}
		if (type == 0)
		{
			updatePlayer(this);
			return;
		}
		int dt = frameMs();
		if (speedX != 0 || speedY != 0)
		{
			sprite.x += (int) ((long) speedX * dt / 1000);
			sprite.y += (int) ((long) speedY * dt / 1000);
			// Projectiles end on walls.
			if (isProjectile(this) && hitsWall(this))
			{
				remove(this);
			}
		}
		if (timer > 0 && (timer -= dt) <= 0)
		{
			timer = 0;
			if (isProjectile(this))
			{
				remove(this);
			}
		}
		sprite.update();
	}

	void paint(Graphics g, boolean withCamera)
	{
		if (sprite == null || sprite.sprite == null || removed)
		{
			return;
		}
		int x = sprite.x >> 14;
		int y = sprite.y >> 14;
		if (withCamera)
		{
			x -= GameScreen.cameraX2 >> 14;
			y -= GameScreen.cameraY >> 14;
		}
		int flags = type == 0 && facing == LEFT ? 1 : 0;
		sprite.sprite.paintAnimFrame(g, sprite.animation, sprite.frame, x, y, flags);
	}

	void release(boolean all)
	{
		speedX = speedY = 0;
		frozen = false;
		done = false;
		timer = 0;
		owner = null;
		if (all)
		{
			cells = null;
			if (sprite != null)
			{
				sprite.setSprite(null);
			}
		}
	}

	// ---- the player's control state

	static int state;
	static int subState;
	static int stateIndex;
	static int step;
	static int stage;
	static int area;
	static int level;
	static int levelPhase;
	static int sceneMode;
	static int sceneStage;
	static int round;
	static int facing = RIGHT;
	static int direction;
	static int flags;
	static int displayFlags;
	static int stateFlags;
	static int statusFlags;
	static int controlState;
	static int activeSkill;
	static int itemMode;
	static int currentIndex;
	static int pendingFrame = -1;
	static int selectedTarget = -1;
	static boolean hitLanded;
	static int mountHeight = 16;
	static int fallMargin = 64;
	static int offsetX;
	static int spanX = 1;
	/**
	 * The player's box for moves (GameScreen.canMoveEntity): left and top offsets from its anchor
	 * at the feet, width, height, and the tile mask that blocks it.
	 */
	static int exitX = 8;
	static int exitY = 32;
	static int exitWidth = 16;
	static int exitHeight = 32;
	static int exitTarget = SOLID;
	static int amount;
	static int capacity;
	static int spent;
	static int totalCount;
	static int remainingCount;
	static int scrollPhase;
	static int scrollX;
	static int scrollY;
	static Entity scrollTrigger;
	static Entity highlighted;
	static Entity currentTarget;
	static int firstSlot = -1;
	static int secondSlot = -1;
	static int thirdSlot = -1;
	static Sprite[] slots = new Sprite[4];
	/** The player's sprite sheets, filled by the script's sprite ops (findSlot gives the index). */
	static Sprite[] spriteTable = new Sprite[8];
	static short[][] boxCache;
	static Object frameCache;
	static int[][] sharedData;
	// Sprite slots the player's sheets use (loadSpriteFrames): rows, then second columns.
	static byte[] primarySlots = new byte[14];
	static byte[] secondarySlots = new byte[0];
	static byte[] spawnTypes = new byte[0];
	static int[] rowOffsets = { -1, -1, -1, -1, -1, 0, -1 };

	private static int action = -1;
	private static int speed = 0x280000;
	private static int dashTime;
	private static int hurtTime;
	private static boolean mounted;
	private static boolean busy;
	private static int items;
	private static int route = -1;
	private static int cooldown;
	private static Entity[] projectiles = new Entity[0];
	private static Entity[] effectPool = new Entity[0];
	private static Entity[] exits = new Entity[0];
	private static Entity camera;

	private static int frameMs()
	{
		int dt = (int) GameScreen.frameTime;
		return dt < 0 ? 0 : dt > 100 ? 100 : dt;
	}

	/** The player's state; another actor only plays the state's animation. */
	static void setState(int s, Entity e)
	{
		if (e == null || e.type == 0)
		{
			state = s;
			onStateChange();
		}
		if (e != null && e.sprite != null)
		{
			e.sprite.setAnimation(s, s == DEAD ? -1 : 0);
		}
	}

	static void changeState(int s, Entity e)
	{
		if (state != s || e != null && e.type != 0)
		{
			setState(s, e);
		}
	}

	static void onStateChange()
	{
		subState = 0;
		stateIndex = 0;
		step = 0;
		hitLanded = false;
	}

	static void setAction(int a, Entity e)
	{
		action = a;
		if (a == DEAD)
		{
			setState(DEAD, e);
		}
		else if (e != null && e.sprite != null)
		{
			e.sprite.setAnimation(a, -1);
		}
	}

	static void triggerAction(int a, Entity e)
	{
		if (e != null)
		{
			e.params[14] = a;
			setAnimation(e, a, -1);
		}
	}

	static void endAction(Sprite2 s)
	{
		action = -1;
		if (s != null)
		{
			s.setAnimation(state, 0);
		}
	}

	static void stop()
	{
		direction = 0;
		speed = 0;
		dashTime = 0;
	}

	static void setDirection(int heading)
	{
		direction = heading;
		if ((heading & (LEFT | RIGHT)) != 0)
		{
			facing = heading & (LEFT | RIGHT);
		}
	}

	static void setSpeed(int s)
	{
		speed = s;
	}

	static void applyInput(int keys)
	{
		setDirection(directionForKeys(keys));
	}

	/** The heading of the held keys; left wins over right and up over down. */
	static int directionForKeys(int keys)
	{
		int heading = 0;
		if ((keys & LEFT) != 0)
		{
			heading = LEFT;
		}
		else if ((keys & RIGHT) != 0)
		{
			heading = RIGHT;
		}
		if ((keys & UP) != 0)
		{
			heading |= UP;
		}
		else if ((keys & DOWN) != 0)
		{
			heading |= DOWN;
		}
		return heading;
	}

	static void setLevelFlags(int heading)
	{
		facing = heading;
	}

	static void setFocus(Sprite2 s)
	{
		alignSprite(s);
	}

	/** Snaps a sprite to whole pixels, so a turn does not leave it between two. */
	static void alignSprite(Sprite2 s)
	{
		if (s != null)
		{
			s.x = s.x >> 14 << 14;
			s.y = s.y >> 14 << 14;
		}
	}

	static void setControlFlags(int heading)
	{
		controlState = heading == DOWN ? 0 : 3;
		facing = (heading & (LEFT | RIGHT)) != 0 ? heading : facing;
		direction = 0;
	}

	static void setActive(Entity e, boolean active)
	{
		e.frozen = !active;
		e.speedX = e.speedY = 0;
	}

	static void setMounted(Entity e, boolean on)
	{
		mounted = on;
		e.speedX = e.speedY = 0;
		e.onGround = !on;
		// Getting off hands the player back to its own physics (the mount froze it).
		if (!on)
		{
			e.frozen = false;
		}
		controlState = on ? 3 : 0;
	}

	static void dismount(Entity e)
	{
		if (mounted)
		{
			e.sprite.y -= mountHeight << 14;
		}
		setMounted(e, false);
		setState(JUMPING, e);
	}

	static void updateMounted(Entity e)
	{
		if (!mounted)
		{
			return;
		}
		int dt = frameMs();
		if ((direction & LEFT) != 0)
		{
			e.sprite.x -= (int) ((long) speed * dt / 1000);
		}
		else if ((direction & RIGHT) != 0)
		{
			e.sprite.x += (int) ((long) speed * dt / 1000);
		}
		updateCamera();
	}

	static void attachCamera(int mode, Entity e)
	{
		camera = e;
		scrollPhase = mode;
		updateCamera();
	}

	private static void updateCamera()
	{
		if (camera != null && camera.sprite != null)
		{
			scrollX = camera.sprite.x;
			scrollY = camera.sprite.y;
		}
	}

	/**
	 * The camera's offset from the player's anchor to the centre of its box, plus extra, in fixed
	 * point (the form GameScreen.computeFocusOffset takes for other actors from their bounds).
	 */
	static int centerX(int extra)
	{
		return (exitX - (exitWidth >> 1) + extra) << 14;
	}

	static int centerY(int extra)
	{
		return (exitY - (exitHeight >> 1) + extra) << 14;
	}

	static int verticalOffset(int extra)
	{
		return (exitHeight + extra) << 14;
	}

	static int scrollDirection(int request)
	{
		return request == 0 ? LEFT : request == 1 ? RIGHT : request == 2 ? UP : DOWN;
	}

	static int scrollLimitX(int request, int x)
	{
		if (request == 0 && x > scrollX)
		{
			return scrollX;
		}
		if (request == 1 && x < scrollX)
		{
			return scrollX;
		}
		return x;
	}

	static int scrollLimitY(int request)
	{
		return scrollY;
	}

	/** The player's frame: heading, gravity, moves against solid tiles, landing and the camera. */
	static void updatePlayer(Entity e)
	{
		if (e == null || e.sprite == null || e.frozen)
		{
			return;
		}
		int dt = frameMs();
		if (state != DEAD && !mounted)
		{
			if (dashTime > 0)
			{
				if ((dashTime -= dt) <= 0)
				{
					dashTime = 0;
					e.speedX = 0;
					changeState(e.onGround ? STANDING : JUMPING, e);
				}
			}
			else if ((direction & LEFT) != 0)
			{
				e.speedX = -speed;
			}
			else if ((direction & RIGHT) != 0)
			{
				e.speedX = speed;
			}
			else
			{
				e.speedX = 0;
			}
			if (e.speedX != 0)
			{
				facing = e.speedX < 0 ? LEFT : RIGHT;
			}
		}
		else
		{
			e.speedX = 0;
		}
		if (!mounted)
		{
			e.speedY += (int) ((long) GRAVITY * dt / 1000);
			if (e.speedY > MAX_FALL)
			{
				e.speedY = MAX_FALL;
			}
		}
		moveX(e, (int) ((long) e.speedX * dt / 1000));
		e.onGround = moveY(e, (int) ((long) e.speedY * dt / 1000));
		if (state != DEAD && dashTime == 0 && (action < 0 || e.sprite.isFinished()))
		{
			if (!e.onGround)
			{
				changeState(JUMPING, e);
			}
			else
			{
				changeState(e.speedX != 0 ? RUNNING : STANDING, e);
			}
		}
		if (hurtTime > 0)
		{
			hurtTime -= dt;
		}
		if (cooldown > 0)
		{
			cooldown -= dt;
		}
		updateCamera();
		e.sprite.update();
	}

	private static int left(Entity e)
	{
		return (e.sprite.x >> 14) - exitX;
	}

	private static int top(Entity e)
	{
		return (e.sprite.y >> 14) - exitY;
	}

	private static boolean solidColumn(int x, int y, int h)
	{
		for (int py = y; py < y + h; py += 8)
		{
			if (GameScreen.hasFlagAt(x, py, SOLID))
			{
				return true;
			}
		}
		return GameScreen.hasFlagAt(x, y + h - 1, SOLID);
	}

	private static boolean solidRow(int x, int y, int w)
	{
		for (int px = x; px < x + w; px += 8)
		{
			if (GameScreen.hasFlagAt(px, y, SOLID))
			{
				return true;
			}
		}
		return GameScreen.hasFlagAt(x + w - 1, y, SOLID);
	}

	private static void moveX(Entity e, int dx)
	{
		if (dx == 0)
		{
			return;
		}
		e.sprite.x += dx;
		int y = top(e);
		// Back out tile by tile to the first free column.
		int edge = dx > 0 ? left(e) + exitWidth - 1 : left(e);
		boolean hit = false;
		while (solidColumn(edge, y, exitHeight) && Math.abs(edge - (dx > 0 ? left(e) + exitWidth - 1 : left(e))) <= Math.abs(dx >> 14) + 16)
		{
			edge = dx > 0 ? (edge >> 4 << 4) - 1 : (edge >> 4 << 4) + 16;
			hit = true;
		}
		if (hit)
		{
			e.sprite.x = (dx > 0 ? edge - exitWidth + 1 + exitX : edge + exitX) << 14;
			e.speedX = 0;
		}
	}

	/** Moves vertically; true when the actor stands on a solid tile afterwards. */
	private static boolean moveY(Entity e, int dy)
	{
		e.sprite.y += dy;
		int x = left(e);
		int start = dy >= 0 ? top(e) + exitHeight - 1 : top(e);
		int edge = start;
		// Back out tile by tile to the first free row: onto the floor, or under the ceiling.
		while (solidRow(x, edge, exitWidth) && Math.abs(edge - start) <= Math.abs(dy >> 14) + 16)
		{
			edge = dy >= 0 ? (edge >> 4 << 4) - 1 : (edge >> 4 << 4) + 16;
		}
		if (edge != start)
		{
			e.sprite.y = (dy >= 0 ? edge - exitHeight + 1 + exitY : edge + exitY) << 14;
			e.speedY = 0;
		}
		return solidRow(x, top(e) + exitHeight, exitWidth);
	}

	static boolean canJump(Entity e)
	{
		return e.onGround && state != DEAD && !mounted;
	}

	static boolean canDash(Entity e)
	{
		return dashTime == 0 && state != DEAD && !mounted && e.onGround;
	}

	/** A jump reaching height pixels, moving forward at dx pixels per second. */
	static void jump(Entity e, int dx, int height)
	{
		e.speedY = -(fixedSqrt(2 * (GRAVITY >> 14) * height) << 14);
		if ((direction & (LEFT | RIGHT)) != 0)
		{
			e.speedX = (facing == LEFT ? -dx : dx) << 14;
		}
		e.onGround = false;
		setState(JUMPING, e);
	}

	/** A dash of distance pixels in the heading, lasting duration milliseconds times 4. */
	static void dash(Entity e, int heading, int distance, int duration)
	{
		facing = (heading & LEFT) != 0 ? LEFT : RIGHT;
		dashTime = duration * 4;
		e.speedX = (facing == LEFT ? -distance : distance) * 1000 / dashTime << 14;
		setState(DASHING, e);
	}

	private static int fixedSqrt(int v)
	{
		int r = 0;
		while ((r + 1) * (r + 1) <= v)
		{
			r++;
		}
		return r;
	}

	/** The shop's payment: stat i pays -amount when it holds that much; true when it cannot. */
	static boolean addVelocity(Entity e, int i, int amount)
	{
		if (e.params[STAT + i] + amount < 0)
		{
			return true;
		}
		addStat(e, i, amount);
		return false;
	}

	static void tick(Entity e, int frames)
	{
		e.sprite.frame += frames;
		if (e.sprite.frame < 0)
		{
			e.sprite.frame = 0;
		}
	}

	static void resetCooldown(Entity e)
	{
		cooldown = 0;
		e.speedX = 0;
	}

	static void placeAt(Entity e, int x, int y)
	{
		e.sprite.setPosition(x, y);
		e.speedX = e.speedY = 0;
		e.onGround = false;
		updateCamera();
	}

	static void setPositionAt(Entity e, short x, short y)
	{
		placeAt(e, x, y);
	}

	static void setTarget(Entity e, short x, short y)
	{
		if (e != null)
		{
			e.params[1] = x << 14;
			e.params[2] = y << 14;
			currentTarget = e;
		}
	}

	static void setRoute(int r)
	{
		route = r;
	}

	static void resetRoute(Entity e)
	{
		route = -1;
		e.speedX = 0;
	}

	static void setCurrent(Entity e)
	{
		highlighted = e;
	}

	// ---- animation

	static void setAnimation(Entity e, int anim, int dir)
	{
		if (e != null && e.sprite != null)
		{
			e.sprite.setAnimation(anim, dir);
		}
	}

	static void playAnimation(int anim, int dir, Entity e)
	{
		setAnimation(e, anim, dir);
	}

	static void setFrame(Entity e, int frame, int dir)
	{
		e.sprite.setFrame(frame);
		e.sprite.direction = dir;
		pendingFrame = frame;
	}

	static void setFrame(Entity e, short frame, int dir)
	{
		setFrame(e, (int) frame, dir);
	}

	/** A player frame past the first sheet's count, shown from the player's current sheet. */
	static void setExtraFrame(int frame)
	{
		if (GameScreen.player != null && frame >= 0)
		{
			GameScreen.player.sprite.setFrame(frame);
		}
	}

	static void updateFacing(Entity e)
	{
		if (e.sprite != null)
		{
			e.sprite.direction = 0;
		}
		e.speedX = (e.attrs[16] == LEFT ? -1 : 1) * Math.abs(e.speedX);
	}

	// ---- stats, items and unlocks

	static int getStat(Entity e, int i)
	{
		return e.params[STAT + i];
	}

	static void setAttribute(Entity e, int i, int max)
	{
		e.params[STAT_MAX + i] = max;
		e.params[STAT + i] = max;
	}

	static void addStat(Entity e, int i, int delta)
	{
		int v = e.params[STAT + i] + delta;
		int max = e.params[STAT_MAX + i];
		e.params[STAT + i] = v < 0 ? 0 : max > 0 && v > max ? max : v;
	}

	/** Moves a stat by delta; true once it reached zero or its maximum. */
	static boolean applyStatDelta(Entity e, int i, int delta)
	{
		addStat(e, i, delta);
		int v = e.params[STAT + i];
		return v == 0 || v == e.params[STAT_MAX + i];
	}

	/** A new item counts towards the level's completion: the player's progress stat grows by one. */
	static void addItem(short item)
	{
		if ((items & 1 << item) == 0)
		{
			if (remainingCount > 0)
			{
				remainingCount--;
			}
			if (GameScreen.player != null)
			{
				addStat(GameScreen.player, 3, 1 << 14);
			}
		}
		items |= 1 << item;
	}

	static void removeItem(short item)
	{
		items &= ~(1 << item);
	}

	static void equipItem(Entity e, int item, int mode, boolean on)
	{
		if (on)
		{
			e.slot = item;
			activeSkill = item;
			itemMode = mode;
		}
		else if (e.slot == item)
		{
			e.slot = -1;
		}
	}

	/** Unlocks are bits of flags (the equipment screen reads 0x80, 0x100 and 0x200). */
	static void unlock(int item)
	{
		flags |= 1 << item;
	}

	static void unlockAll()
	{
		flags = -1;
		refresh();
	}

	static void fillAmount()
	{
		amount = capacity;
		spent = 0;
	}

	static void refresh()
	{
		Entity p = GameScreen.player;
		if (p != null)
		{
			for (int i = 0; i < 3; i++)
			{
				p.params[STAT + i] = p.params[STAT_MAX + i];
			}
		}
		fillAmount();
	}

	static void prepareRefresh()
	{
		highlighted = null;
		currentTarget = null;
		selectedTarget = -1;
	}

	static void attachContext(int[] values, int contextSlot)
	{
		capacity = values[18];
		spent = 0;
		activeSkill = contextSlot;
	}

	static void attachEmptyContext(int contextSlot)
	{
		capacity = 0;
		spent = 0;
		activeSkill = contextSlot;
	}

	// ---- fighting

	/** The player's shot: a free projectile leaves at the player in its facing. */
	static void interact(Entity e)
	{
		if (cooldown > 0 || state == DEAD)
		{
			return;
		}
		for (int i = 0; i < projectiles.length; i++)
		{
			Entity b = projectiles[i];
			if (b != null && b.params[0] < 0)
			{
				b.params[0] = 0;
				b.owner = e;
				b.sprite.x = e.sprite.x;
				b.sprite.y = e.sprite.y - (exitHeight >> 1 << 14);
				b.speedX = facing == LEFT ? -(speed << 1) : speed << 1;
				b.speedY = 0;
				b.timer = 1000;
				// Damage grows with the weapon level bought in the shop.
				b.params[STAT] = GameScreen.applyStatBonus(2, 1 << 14);
				b.frozen = false;
				cooldown = 250;
				return;
			}
		}
	}

	static boolean isProjectile(Entity e)
	{
		for (int i = 0; i < projectiles.length; i++)
		{
			if (projectiles[i] == e)
			{
				return true;
			}
		}
		return false;
	}

	/** Flying shots (GameScreen moves them) hit the actors they touch; actors touching the player hurt it. */
	static void updateEffects(Entity p, Entity[] list, int count)
	{
		for (int i = 0; i < projectiles.length; i++)
		{
			Entity b = projectiles[i];
			if (b != null && b.params[0] >= 0)
			{
				hitTargets(b, list, count, b.params[STAT]);
				if (hitLanded)
				{
					remove(b);
				}
			}
		}
		if (p == null || state == DEAD)
		{
			return;
		}
		for (int i = 0; i < count && i < list.length; i++)
		{
			Entity o = list[i];
			if (o != null && o != p && fights(o) && hitsEntity(o, p) && hurtTime <= 0)
			{
				addStat(p, 0, -(1 << 14));
				hurtTime = 1000;
				// At 0 health it dies (action 6, as script op 140 has it): its variant names the script run before restart().
				if (getStat(p, 0) <= 0)
				{
					setAction(DEAD, p);
					GameScreen.startScriptEnding(p.variant, 1);
					return;
				}
			}
			// An item (type 5) the player touches is collected: its kind's count (the results' completion) grows.
			if (o != null && o.type == 5 && isAlive(o) && hitsEntity(o, p))
			{
				GameScreen.incrementSlot(o);
				remove(o);
			}
		}
		// An exit the player reaches ends the level: its target is the script that runs before the results.
		for (int i = 0; i < exits.length; i++)
		{
			if (exits[i] != null && hitsEntity(exits[i], p))
			{
				GameScreen.startScriptEnding(exits[i].variant, 2);
				return;
			}
		}
	}

	static void hitTargets(Entity src, Entity[] list, int count, int damage)
	{
		hitLanded = false;
		for (int i = 0; i < count && i < list.length; i++)
		{
			Entity t = list[i];
			if (t != null && t != src && t != src.owner && fights(t) && hitsEntity(src, t))
			{
				addStat(t, 0, -(damage < 1 << 14 ? damage << 14 : damage));
				hitLanded = true;
				if (getStat(t, 0) <= 0)
				{
					spawnEffect(t, 6);
					remove(t);
				}
			}
		}
	}

	/** An effect actor from the pool starts at e with animation anim. */
	static void spawnEffect(Entity e, int anim)
	{
		for (int i = 0; i < effectPool.length; i++)
		{
			Entity f = effectPool[i];
			if (f != null && f.params[0] < 0 && f.sprite != null)
			{
				f.params[0] = 0;
				f.frozen = false;
				f.sprite.x = e.sprite.x;
				f.sprite.y = e.sprite.y;
				f.sprite.setAnimation(anim, -1);
				return;
			}
		}
	}

	static Entity findTarget(Entity from, Entity[] list, int count)
	{
		Entity best = null;
		int bestDist = Integer.MAX_VALUE;
		for (int i = 0; i < count && i < list.length; i++)
		{
			Entity t = list[i];
			if (t != null && t != from && isAlive(t))
			{
				int d = Math.abs((t.sprite.x - from.sprite.x) >> 14) + Math.abs((t.sprite.y - from.sprite.y) >> 14);
				if (d < bestDist)
				{
					best = t;
					bestDist = d;
				}
			}
		}
		return best;
	}

	static boolean isInReach(Entity a, Entity b)
	{
		return b != null && Math.abs((a.sprite.x - b.sprite.x) >> 14) < exitWidth + 16
				&& Math.abs((a.sprite.y - b.sprite.y) >> 14) < exitHeight;
	}

	static boolean isFacing(Entity e, Entity p, int heading)
	{
		int dx = (e.sprite.x - p.sprite.x) >> 14;
		return Math.abs(dx) < 32 && (heading == LEFT ? dx <= 0 : dx >= 0);
	}

	static boolean hasLineOfSight(Entity a, Entity b)
	{
		return !GameScreen.isLineBlocked(a.sprite.x >> 14, a.sprite.y >> 14, b.sprite.x >> 14, b.sprite.y >> 14, SOLID);
	}

	static boolean hitsEntity(Entity a, Entity b)
	{
		int[] r = box(a);
		int[] s = box(b);
		return r[0] < s[2] && s[0] < r[2] && r[1] < s[3] && s[1] < r[3];
	}

	/** The frame's bounds; without a frame, the move box around the anchor at the feet. */
	private static int[] box(Entity e)
	{
		int[] b = e.sprite.getBounds();
		if (b[0] == b[2])
		{
			b[0] = (e.sprite.x >> 14) - exitX;
			b[1] = (e.sprite.y >> 14) - exitY;
			b[2] = b[0] + exitWidth;
			b[3] = b[1] + exitHeight;
		}
		return b;
	}

	static boolean hitsWall(Entity e)
	{
		return GameScreen.hasFlagAt(e.sprite.x >> 14, (e.sprite.y >> 14) - 1, SOLID);
	}

	static boolean canStep(Entity e, int ahead)
	{
		int x = (e.sprite.x >> 14) + (e.attrs[19] < 0 ? -ahead - 1 : ahead + 1);
		// True when the next step has no ground under it.
		return !GameScreen.hasFlagAt(x, (e.sprite.y >> 14) + 1, SOLID);
	}

	static boolean isStuck(Entity e)
	{
		return hitsWall(e);
	}

	static boolean contains(int x, int y, Entity e)
	{
		if (e == null || e.sprite == null)
		{
			return false;
		}
		int ex = e.sprite.x >> 14;
		int ey = e.sprite.y >> 14;
		int w = e.params.length > 8 && e.params[7] > 0 ? e.params[7] : 16;
		int h = e.params.length > 8 && e.params[8] > 0 ? e.params[8] : 16;
		// An actor with its own collision map covers the map's cells from its anchor.
		if (e.cells != null && e.cells.length > 0)
		{
			w = e.cells.length << 4;
			h = e.cells[0].length << 4;
		}
		return x >= ex && x < ex + w && y >= ey && y < ey + h;
	}

	/** Actors with health (enemies) fight: they hurt the player and take hits. */
	private static boolean fights(Entity e)
	{
		return e.params.length > STAT_MAX && e.params[STAT_MAX] > 0 && isAlive(e);
	}

	static boolean isAlive(Entity e)
	{
		return e != null && (e.params.length <= STAT || e.params[STAT_MAX] == 0 || e.params[STAT] > 0)
				&& !e.removed;
	}

	static void remove(Entity e)
	{
		// A pooled shot or effect is free again (value 0 = -1); any other actor is gone.
		if (isProjectile(e) || contains(effectPool, e))
		{
			e.params[0] = -1;
		}
		else
		{
			e.removed = true;
		}
		e.speedX = e.speedY = 0;
		e.frozen = true;
	}

	private static boolean contains(Entity[] list, Entity e)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			if (list[i] == e)
			{
				return true;
			}
		}
		return false;
	}

	static void markCleared(Entity e)
	{
		remove(e);
	}

	static void markDone(Entity e)
	{
		e.done = true;
	}

	static void clearDone(Entity e)
	{
		e.done = false;
	}

	static void reset(Entity e)
	{
		e.release(false);
		if (e.params.length > STAT_MAX)
		{
			e.params[STAT] = e.params[STAT_MAX];
		}
		e.removed = false;
	}

	static void resetAttrs(int[] values)
	{
		for (int i = 1; i < values.length; i++)
		{
			values[i] = 0;
		}
	}

	// ---- lists of actors

	static void initProjectiles(Entity[] list)
	{
		projectiles = list == null ? new Entity[0] : list;
		for (int i = 0; i < projectiles.length; i++)
		{
			if (projectiles[i] != null)
			{
				projectiles[i].params[0] = -1;
			}
		}
	}

	static void initAll(Entity[] list)
	{
		effectPool = list == null ? new Entity[0] : list;
		for (int i = 0; i < effectPool.length; i++)
		{
			if (effectPool[i] != null)
			{
				effectPool[i].params[0] = -1;
			}
		}
	}

	static void initActive(Entity[] list)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			list[i].release(false);
		}
	}

	static void initBarriers(Entity[] list)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			list[i].frozen = false;
		}
	}

	static void initCursors(Entity[] list)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			list[i].sortKey = i;
		}
	}

	static void initEnemy(Entity e)
	{
		reset(e);
	}

	static void finishInit()
	{
		totalCount = remainingCount = countItems();
		busy = false;
	}

	private static int countItems()
	{
		int n = 0;
		Entity[] list = GameScreen.pickups;
		for (int i = 0; list != null && i < list.length; i++)
		{
			n++;
		}
		return n;
	}

	static void clearEntities(Entity[] list)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			list[i].done = false;
		}
	}

	static void assignRange(Entity[] list, int first, int last)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			list[i].layerId = first + i % (last - first + 1);
		}
	}

	static void linkExits(Entity[] list)
	{
		exits = list == null ? new Entity[0] : list;
	}

	static void linkExitsAll(Entity[] list)
	{
		linkExits(list);
	}

	static void linkEffect(Entity e)
	{
		e.owner = GameScreen.player;
	}

	static void link(Entity[] list, Entity e)
	{
		for (int i = 0; i < list.length; i++)
		{
			if (list[i] != null && list[i].id == e.params[0])
			{
				e.owner = list[i];
				return;
			}
		}
	}

	static void setOwner(Entity e, int ownerSlot)
	{
		e.params[0] = ownerSlot;
	}

	static void bind(int mode, Entity e)
	{
		camera = mode == 0 ? null : e;
	}

	static void resetList()
	{
		highlighted = null;
		scrollTrigger = null;
	}

	static void resetPlayer(Entity e)
	{
		state = STANDING;
		onStateChange();
		action = -1;
		direction = 0;
		speed = 0x280000;
		dashTime = hurtTime = cooldown = 0;
		mounted = false;
		e.release(false);
		attachCamera(0, e);
	}

	static void resetAll()
	{
		state = STANDING;
		onStateChange();
		stage = 0;
		area = 0;
		flags = 0;
		items = 0;
		amount = spent = 0;
		mounted = false;
		route = -1;
		highlighted = currentTarget = scrollTrigger = null;
	}

	/** Leaves the area through the exit the player stands in: the exit's target becomes the area. */
	static void leaveArea(Entity e, int mode)
	{
		for (int i = 0; i < exits.length; i++)
		{
			Entity x = exits[i];
			if (x != null && contains(e.sprite.x >> 14, (e.sprite.y >> 14) - 1, x))
			{
				area = x.variant;
				setState(mode, e);
				return;
			}
		}
	}

	static void setVariant(Entity e, short v)
	{
		e.variant = v;
	}

	static void setSize(Entity e, short heading)
	{
		e.attrs[16] = heading;
	}

	static void setArg(Entity e, short heading)
	{
		e.attrs[16] = heading;
		updateFacing(e);
	}

	static void setDirection(Entity e, short heading)
	{
		e.attrs[16] = heading;
		e.frozen = heading == 0;
	}

	static void freezeAll(Entity[] list)
	{
		for (int i = 0; i < list.length; i++)
		{
			list[i].frozen = true;
		}
	}

	static void thawAll(Entity[] list)
	{
		for (int i = 0; i < list.length; i++)
		{
			list[i].frozen = false;
		}
	}

	static void releaseAll(Entity[] list, boolean all)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			list[i].release(all);
		}
	}

	static void releaseShared(boolean all)
	{
		sharedData = null;
		if (all)
		{
			projectiles = effectPool = exits = new Entity[0];
		}
	}

	static void clearShared()
	{
		boxCache = null;
		frameCache = null;
		sharedData = null;
	}

	static void releaseSlots()
	{
		firstSlot = secondSlot = thirdSlot = -1;
		for (int i = 0; i < slots.length; i++)
		{
			slots[i] = null;
		}
	}

	static int findSlot(int id)
	{
		return id >= 0 && id < spriteTable.length ? id : -1;
	}

	static Sprite spriteById(int id)
	{
		return id >= 0 && id < spriteTable.length ? spriteTable[id] : null;
	}

	static void updateAll(Entity[] list)
	{
		for (int i = 0; list != null && i < list.length; i++)
		{
			if (isAwake(list[i]))
			{
				list[i].update();
			}
		}
	}

	static void updateGroup(Entity[] list, int count)
	{
		for (int i = 0; i < count && i < list.length; i++)
		{
			if (list[i] != null)
			{
				list[i].update();
			}
		}
	}

	static void beginFrame()
	{
		busy = false;
	}

	static void endFrame()
	{
		busy = dashTime > 0 || hurtTime > 0;
	}

	static boolean isBusy()
	{
		return busy;
	}

	static void postUpdate(Entity e)
	{
		if (e.params.length > 0 && e.params[0] >= 0 && e.sprite != null && e.sprite.isFinished())
		{
			e.params[0] = -1;
		}
	}

	static boolean isAwake(Entity e)
	{
		return e != null && !e.frozen && isOnScreen(e);
	}

	static boolean isOnScreen(Entity e)
	{
		int x = (e.sprite.x - GameScreen.cameraX2) >> 14;
		int y = (e.sprite.y - GameScreen.cameraY) >> 14;
		return x > -64 && x < 240 + 64 && y > -64 && y < 432 + 64;
	}

	/** An actor is ready once it has its sheet. */
	static boolean checkReady(Entity e)
	{
		return e.sprite != null && e.sprite.sprite != null;
	}

	static boolean isVisible(Entity e)
	{
		return isAlive(e) && !e.done;
	}

	static boolean isSelectable(Entity e)
	{
		return isAlive(e) && !e.done;
	}

	static boolean isRaised(Entity e)
	{
		return e.done;
	}

	static boolean isPartEffect(Entity e)
	{
		return e.owner != null;
	}

	static boolean isEffectActive(Entity e)
	{
		return e.params[0] >= 0;
	}

	static boolean isEffectVisible(Entity e)
	{
		return e.params[0] >= 0 && isOnScreen(e);
	}

	static boolean isItemVisible(Entity e)
	{
		return (items & 1 << e.variant) == 0;
	}

	static boolean isMarkerVisible(Entity e)
	{
		return !e.done;
	}

	static boolean isSummonVisible(Entity e)
	{
		return e.params[0] >= 0;
	}

	static boolean isPartVisible(Entity e)
	{
		return e.owner == null || isAlive(e.owner);
	}

	static boolean isFlagVisible(Entity e)
	{
		return (flags & 1 << (e.variant & 31)) == 0;
	}

	static boolean isOverlayVisible(Entity e)
	{
		return !e.frozen;
	}

	static boolean hasFootprint(Entity e)
	{
		return isAlive(e) && !e.frozen;
	}

	static int footprintSize(int width, byte height)
	{
		return height < 0 ? width : width * height;
	}

	static short[][] getCollisionMap(Entity e)
	{
		if (e.cells == null)
		{
			int w = e.params.length > 8 && e.params[7] > 0 ? e.params[7] : 16;
			int h = e.params.length > 8 && e.params[8] > 0 ? e.params[8] : 16;
			e.cells = new short[(w + 15) >> 4][(h + 15) >> 4];
		}
		return e.cells;
	}

	static boolean canMoveProp(Entity e)
	{
		return !e.frozen && !e.done;
	}

	static boolean canMoveUnit(Entity e)
	{
		return isAlive(e) && !e.frozen;
	}

	/** The first actor whose box holds the point, among the active ones. */
	static Entity findAt(int x, int y, boolean all)
	{
		Entity[] list = GameScreen.activeEntities;
		return list == null ? null : findAt(x, y, list, 0, list.length, all, false);
	}

	static Entity findAt(int x, int y, Entity[] list, int from, int to, boolean all, boolean nested)
	{
		return findAmong(x, y, list, from, to, all, nested);
	}

	static Entity findAmong(int x, int y, Entity[] list, int from, int to, boolean all, boolean nested)
	{
		for (int i = from; i < to && i < list.length; i++)
		{
			Entity e = list[i];
			if (e != null && (all || !e.frozen) && contains(x, y, e))
			{
				return e;
			}
		}
		return null;
	}

	static Entity findOverlapping(int x, int y, Entity[] list, int from, int to, boolean strict, boolean nested)
	{
		return findAmong(x, y, list, from, to, !strict, nested);
	}

	static int findNext(int layer, Entity[] list, int from, int slot)
	{
		int i = from;
		while (i < list.length && (list[i] == null || list[i].attrs[2] == layer || list[i].slot != slot && slot >= 0))
		{
			i++;
		}
		return i;
	}

	/** Marks in used the sprite modules of the actors in slot whose border is border. */
	static void fillBlock(Entity[] list, int slot, int border, Sprite s, byte[] used)
	{
		for (int i = 0; i < list.length; i++)
		{
			Entity e = list[i];
			if (e != null && e.attrs[2] == border && e.sprite != null && e.sprite.sprite == s)
			{
				int m = e.sprite.frame;
				if (m >= 0 && m < used.length)
				{
					used[m] = 1;
				}
			}
		}
	}

	// ---- keys for the draw order

	static int groundKey(Entity e)
	{
		return ((e.sprite.y >> 14) + exitHeight << 8) + (e.sprite.x >> 14);
	}

	static int flagKey(Entity e)
	{
		return ((e.sprite.y >> 14) << 8) + (e.sprite.x >> 14) + 1;
	}

	static int overlayKey(Entity e)
	{
		return Integer.MAX_VALUE - e.depth;
	}

	static int tileKey(Entity e)
	{
		return ((e.sprite.y >> 14) << 8) + (e.type - 80);
	}

	// ---- emitters

	static void releaseEmitter(Entity e, int slot)
	{
		if (e.slot == slot)
		{
			e.slot = -1;
		}
		remove(e);
	}

	static void finishEmitter(Entity e)
	{
		e.done = true;
	}

	static void setBulletFlag(Entity e)
	{
		e.params[0] = -1;
	}

	// ---- script ops run on actors

	static boolean isParsable(int op)
	{
		return op >= 120 && op <= 170;
	}

	/** Remaps the actor ids of a parsed op through the first column of the remap tables. */
	static void parseOp(byte[] code, int op, int pc, int[][] first, int[][] second)
	{
		if (pc + 1 >= code.length || first == null)
		{
			return;
		}
		int v = (code[pc] & 0xFF) | code[pc + 1] << 8;
		for (int i = 0; i < first.length; i++)
		{
			if (first[i] != null && first[i].length > 1 && first[i][0] == v)
			{
				code[pc] = (byte) first[i][1];
				code[pc + 1] = (byte) (first[i][1] >> 8);
				return;
			}
		}
	}

	/** Ops on the player that the script carries out even when actions are skipped. */
	static void execute(byte[] code, int op, int pc, boolean skip)
	{
		if (op == 165 && !skip)
		{
			busy = true;
		}
	}

	static boolean isTriggered(int op)
	{
		return op == 165 || op == 166;
	}

	// ---- drawing

	static void draw(Graphics g)
	{
		Entity p = GameScreen.player;
		if (p != null)
		{
			p.paint(g, true);
		}
		paintEffectsFront(g);
	}

	static void drawAll(Graphics g)
	{
		Entity[] list = GameScreen.activeEntities;
		for (int i = 0; list != null && i < list.length; i++)
		{
			drawBounds(g, GameScreen.cameraX2 >> 14, GameScreen.cameraY >> 14, list[i], 0xFFFF00);
		}
	}

	/** The actor's box (debug pages); part -1 draws the move box, 0 and 1 its sprite bounds. */
	static void drawActor(Graphics g, int viewX, int viewY, Entity e, int part, int alpha, boolean outline)
	{
		int x = (e.sprite.x >> 14) - viewX;
		int y = (e.sprite.y >> 14) - viewY;
		g.setColor(alpha < 255 ? 0x808080 : 0xFFFFFF);
		if (part < 0)
		{
			g.drawRect(x - exitX, y - exitY, exitWidth - 1, exitHeight - 1);
			return;
		}
		int[] b = e.sprite.getBounds();
		if (outline)
		{
			g.drawRect(b[0] - viewX, b[1] - viewY, b[2] - b[0], b[3] - b[1]);
		}
		else
		{
			g.fillRect(b[0] - viewX, b[1] - viewY, b[2] - b[0], b[3] - b[1]);
		}
	}

	static void drawBounds(Graphics g, int viewX, int viewY, Entity e, int color)
	{
		if (e == null || e.sprite == null)
		{
			return;
		}
		int[] b = e.sprite.getBounds();
		g.setColor(color);
		g.drawRect(b[0] - viewX, b[1] - viewY, b[2] - b[0], b[3] - b[1]);
	}

	static void drawItem(Graphics g, int[] values, int x, int y)
	{
		Sprite s = GameScreen.sprites[16];
		if (s != null)
		{
			s.paintFrame(g, values[2], x, y, 0);
		}
	}

	static void drawEmitter(Graphics g, Entity e)
	{
		e.paint(g, true);
	}

	static void paintScaled(Entity e, Graphics g, boolean scaled)
	{
		if (hurtTime > 0 && (hurtTime / 100 & 1) != 0)
		{
			return;
		}
		e.paint(g, true);
	}

	static void paintEffectsBack(Graphics g)
	{
		for (int i = 0; i < effectPool.length; i++)
		{
			if (effectPool[i] != null && effectPool[i].params[0] >= 0 && effectPool[i].depth <= 0)
			{
				effectPool[i].paint(g, true);
			}
		}
	}

	static void paintEffectsFront(Graphics g)
	{
		for (int i = 0; i < effectPool.length; i++)
		{
			if (effectPool[i] != null && effectPool[i].params[0] >= 0 && effectPool[i].depth > 0)
			{
				effectPool[i].paint(g, true);
			}
		}
	}
}

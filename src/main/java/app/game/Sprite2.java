package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * A small animated object: a sheet, a position (18.14 fixed point, relative to a parent object
 * when it has one), an animation, the shown aframe and the ticks spent on it. update() moves on by
 * the ticks the frame clock counted (steps); an animation that reached its last aframe reports
 * finished and starts again, unless its direction is -1 (stop at endFrame) or 1 (backwards).
 */
final class Sprite2
{
	/** Frame clock: milliseconds not yet turned into ticks, and the ticks of this frame. */
	static int accumulated;
	static int steps;
	static int loadFlag;

	Sprite sprite;
	Sprite2 parent;
	int x;
	int y;
	int animation;
	int frame;
	int endFrame;
	int timer;
	int direction;
	private boolean finished;

	Sprite2(Sprite sprite, int x, int y, Sprite2 parent)
	{
		this.sprite = sprite;
		this.x = x << 14;
		this.y = y << 14;
		this.parent = parent;
		setAnimation(0);
	}

	void setSprite(Sprite sprite)
	{
		this.sprite = sprite;
	}

	void setPosition(int x, int y)
	{
		this.x = x << 14;
		this.y = y << 14;
	}

	void setX(int x)
	{
		this.x = x << 14;
	}

	void setY(int y)
	{
		this.y = y << 14;
	}

	void setAnimation(int anim)
	{
		setAnimation(anim, 0);
	}

	/** Starts an animation from its first aframe; direction as in the class comment. */
	void setAnimation(int anim, int direction)
	{
		animation = anim;
		this.direction = direction;
		endFrame = count() - 1;
		frame = direction == 1 ? endFrame : 0;
		timer = 0;
		finished = false;
	}

	void setFrame(int frame)
	{
		this.frame = frame;
		timer = 0;
	}

	/** Back to the first aframe, not finished. */
	void rewind()
	{
		frame = direction == 1 ? endFrame : 0;
		timer = 0;
		finished = false;
	}

	private int count()
	{
		if (sprite == null || sprite.subFrameCounts == null || animation < 0 || animation >= sprite.subFrameCounts.length)
		{
			return 0;
		}
		return sprite.getFrameCount(animation);
	}

	private int delay(int aframe)
	{
		return sprite.delayTimes[(sprite.frameStart[animation] & 0xFFFF) + aframe] & 0xFF;
	}

	/** Ticks the whole animation lasts. */
	int getLength()
	{
		int length = 0;
		for (int i = count() - 1; i >= 0; i--)
		{
			length += delay(i);
		}
		return length;
	}

	boolean isFinished()
	{
		return finished;
	}

	/** Holds the shown aframe: finished, and update() no longer moves on. */
	void stop()
	{
		finished = true;
		direction = -1;
		endFrame = frame;
		timer = 0;
	}

	boolean isActive()
	{
		return !finished;
	}

	/** Moves on by the ticks of this frame (steps). */
	void update()
	{
		int n = count();
		if (n == 0)
		{
			return;
		}
		timer += steps;
		while (frame >= 0 && frame < n && timer >= delay(frame))
		{
			// a time of 0 holds the aframe
			if (delay(frame) == 0)
			{
				break;
			}
			timer -= delay(frame);
			if (direction == 1 ? frame > 0 : frame < endFrame)
			{
				frame += direction == 1 ? -1 : 1;
			} else
			{
				finished = true;
				if (direction == -1)
				{
					timer = 0;
					break;
				}
				frame = direction == 1 ? endFrame : 0;
			}
		}
	}

	/** Box of the shown frame on screen: left, top, right, bottom. */
	int[] getBounds()
	{
		int[] box = { 0, 0, 0, 0 };
		if (frame < 0 || frame >= count())
		{
			return box;
		}
		Sprite s = sprite;
		int a = (s.frameStart[animation] & 0xFFFF) + frame;
		int f = (s.frameIndex[a] & 0xFF) | (s.frameFlags[a] & 0xC0) << 2;
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (int p = s.cellStart[f] & 0xFFFF, end = p + (s.cellCount[f] & 0xFF); p < end; p++)
		{
			byte[] r = s.getFrameRect(f, p - (s.cellStart[f] & 0xFFFF));
			left = Math.min(left, r[0]);
			top = Math.min(top, r[1]);
			right = Math.max(right, r[0] + (r[2] & 0xFF));
			bottom = Math.max(bottom, r[1] + (r[3] & 0xFF));
		}
		if (left == Integer.MAX_VALUE)
		{
			return box;
		}
		int px = drawX() + s.frameX[a], py = drawY() + s.frameY[a];
		box[0] = px + left;
		box[1] = py + top;
		box[2] = px + right;
		box[3] = py + bottom;
		return box;
	}

	/** Pixels of an 18.14 fixed-point coordinate. */
	static int screenX(int x)
	{
		return x >> 14;
	}

	static int screenY(int y)
	{
		return y >> 14;
	}

	private int drawX()
	{
		return (x >> 14) + (parent != null ? parent.drawX() : 0);
	}

	private int drawY()
	{
		return (y >> 14) + (parent != null ? parent.drawY() : 0);
	}

	void paint(Graphics g)
	{
		if (count() == 0 || frame < 0 || frame >= count())
		{
			return;
		}
		sprite.paintAnimFrame(g, animation, frame, drawX(), drawY(), 0);
	}
}

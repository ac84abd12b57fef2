/*
 * Models one game entity with a fixed-point position (8 fractional bits, so posX >> 8 is a pixel),
 * a state code, a per-state stats array and a sprite from the shared frames table. Rectangles are
 * int[4] {left, top, right, bottom} and polygons are flat x,y lists. computeBounds caches a sprite
 * rectangle until dead is cleared. The player's position is added to world coordinates as the
 * camera offset before visibility tests and drawing, and canvas.hudTop shifts screen y.
 * handleEvent applies event codes, runTimedAction steps the phase held in stats[0], and the draw
 * methods render sprites, a selection box and HUD bars.
 */
package game;

import javax.microedition.lcdui.Graphics;

final class Actor {
	static int count = 0;
	/**
	 * Handed out with pre-increment, so the first id given is 0x8000.
	 */
	static int nextId = 0x7fff;
	static short maxSpeed = 100;
	static Actor player;
	static Actor player2;
	/**
	 * Fixed point with 8 fractional bits; shifting right by 8 gives pixels.
	 */
	int	posX;
	int	posY;
	int	flags;
	int originX;
	int originY;
	int energy;
	int direction = 0;
	/**
	 * Cached {left, top, right, bottom} in fixed point, relative to originX/originY; filled by
	 * computeBounds.
	 */
	int[] bounds;
	int[] stats;
	byte state;
	byte facing;
	byte spriteIndex = -1;
	byte animIndex = -1;
	Actor target = null;
	short height;
	short bodyRadius;
	short animFrame2;
	private short attackPower;
	static boolean busy;
	static int[] bufferA = new int[32];
	boolean visible = false;
	/**
	 * Bit mask; updateVisibility2 sets it to 15 or 0 and isVisible reads only bit 0.
	 */
	int hitState;
	static int score;
	private static int[][] laneTable;
	static Actor carriedActor;
	static int ammo;
	static int alpha;
	static int bars;
	private static int[] baseSizes = { 100, 60, 100, 100 };
	static final int[][] frameTable2;
	/**
	 * Pen position for drawLineTo; each call draws from here and then moves it.
	 */
	private static int indexA;
	private static int indexB;
	static int angle;
	static Sprite[] frames;
	// set once the cached bounds are up to date
	boolean dead;

	/**
	 * Returns true when every nonzero edge cross product has the same sign, so points inside or on
	 * the edge of a convex polygon pass. Collinear edges are skipped, and an empty list returns
	 * true. Example: square (0,0),(10,0),(10,10),(0,10) with point (5,5) gives 50 and 50 on the
	 * first two edges, same sign.
	 */
	private static boolean pointInPolygon(int x, int y, int[] pts) {
		int sign = 0;
		for (int k = 0; k < pts.length; k += 2) {
			int cross = (y - pts[k + 1]) * (pts[(k + 2) % pts.length] - pts[k])
					- (x - pts[k]) * (pts[(k + 3) % pts.length] - pts[k + 1]);
			if (cross == 0)
				continue;
			if (sign == 0)
				sign = cross > 0 ? 1 : -1;
			else if (sign * cross < 0)
				return false;
		}
		return true;
	}

	/**
	 * First tests every edge pair for a crossing, then checks whether any vertex of one polygon
	 * lies inside the other; the second stage catches one polygon fully inside the other, where no
	 * edges cross.
	 */
	private boolean polygonsOverlap(int[] is, int[] is1) {
		for (int e1 = 0; e1 < is.length; e1 += 2) {
			for (int e2 = 0; e2 < is1.length; e2 += 2) {
				int ax = is[e1];
				int ay = is[e1 + 1];
				int bx = is[(e1 + 2) % is.length];
				int by = is[(e1 + 3) % is.length];
				int cx = is1[e2];
				int cy = is1[e2 + 1];
				int dx = is1[(e2 + 2) % is1.length];
				int dy = is1[(e2 + 3) % is1.length];
				int dx0 = dx;
				int dy0 = cy;
				int cx0 = cx;
				int by0 = by;
				int bx0 = bx;
				int ay0 = ay;
				int ax0 = ax;
				int denom = (dy - dy0) * (bx0 - ax0) - (dx0 - cx0) * (by0 - ay0);
				int ta = (dx0 - cx0) * (ay0 - dy0) - (dy - dy0) * (ax0 - cx0);
				int ub = (bx0 - ax0) * (ay0 - dy0) - (by0 - ay0) * (ax0 - cx0);
				int hit;
				if (ta == 0 && ub == 0 && denom == 0) {
					hit = (Math.max(cx0, dx0) >= Math.max(ax0, bx0) && Math.min(cx0, dx0) <= Math.max(ax0, bx0)
							|| Math.max(ax0, bx0) >= Math.max(cx0, dx0) && Math.min(ax0, bx0) <= Math.max(cx0, dx0))
							&& Math.max(cy, dy) >= Math.min(ay0, by0) && Math.min(cy, dy) <= Math.max(ay0, by0) ? 1
							: 0;
				} else if (denom != 0) {
					// The edge parameters are scaled by 256 before the integer divide, so 256
					// means the far end of an edge. The strict bounds reject crossings exactly at
					// an endpoint.
					int ta256 = (ta << 8) / denom;
					int ub256 = (ub << 8) / denom;
					if (ta256 < 256 && ta256 > 0 && ub256 < 256 && ub256 > 0) {
						hit = 1;
					} else {
						hit = 0;
					}
				} else {
					hit = 0;
				}
				if (hit != 0) {
					return true;
				}
			}
		}
		for (int e1 = 0; e1 < is.length; e1 += 2) {
			if (pointInPolygon(is[e1], is[e1 + 1], is1)) {
				return true;
			}
		}
		for (int e1 = 0; e1 < is1.length; e1 += 2) {
			if (pointInPolygon(is1[e1], is1[e1 + 1], is)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Sprite bounds are in pixels at the pixel position; they are shifted into fixed point and
	 * made origin-relative. The first non-negative of attackPower, animFrame2 and height picks
	 * which bounds call is used. With no sprite the array is returned untouched and the cache flag
	 * stays unset.
	 */
	final int[] computeBounds() {
		if (dead) {
			return bounds;
		}
		if (bounds == null) {
			bounds = new int[4];
		}
		if (spriteIndex != -1) {
			if (attackPower >= 0) {
				frames[spriteIndex].getBounds(bounds, animFrame2, height, posX >> 8, posY >> 8, flags & ~0x10000);
			} else if (animFrame2 >= 0) {
				frames[spriteIndex].getAnimationBounds(bounds, animFrame2, posX >> 8, posY >> 8, flags & ~0x10000);
			} else if (height >= 0) {
				frames[spriteIndex].getFrameBounds(bounds, height, posX >> 8, posY >> 8, flags & ~0x10000);
			}
			bounds[0] = (bounds[0] << 8) - originX;
			bounds[1] = (bounds[1] << 8) - originY;
			bounds[2] = (bounds[2] << 8) - originX;
			bounds[3] = (bounds[3] << 8) - originY;
			dead = true;
		}
		return bounds;
	}

	/**
	 * Requires strictly positive width and height; a zero-width rectangle is invalid.
	 */
	static boolean isValidRect(int[] is) {
		if (is[2] - is[0] <= 0) {
			return false;
		}
		if (is[3] - is[1] <= 0) {
			return false;
		}
		return true;
	}

	/**
	 * Edges are inclusive, so rectangles that only touch count as overlapping.
	 */
	static boolean rectsOverlap(int[] is, int[] is1) {
		if (is[0] > is1[2]) {
			return false;
		}
		if (is[2] < is1[0]) {
			return false;
		}
		if (is[1] > is1[3]) {
			return false;
		}
		if (is[3] < is1[1]) {
			return false;
		}
		return true;
	}

	static boolean containsPoint(int x, int y, int[] is) {
		if (x < is[0]) {
			return false;
		}
		if (x > is[2]) {
			return false;
		}
		if (y < is[1]) {
			return false;
		}
		if (y > is[3]) {
			return false;
		}
		return true;
	}

	/**
	 * A set 0x100000 flag forces full visibility, and state 0 leaves hitState as it was. Otherwise
	 * the bounds, offset by the player position, are compared with the view size in fixed point.
	 */
	final void updateVisibility2() {
		if ((flags & 0x100000) != 0) {
			hitState = 15;
			return;
		}
		if (state == 0) {
			return;
		}
		int x = 0 + player.posX;
		int y = 0 + player.posY;
		int[] is = computeBounds();
		hitState = 0;
		if (is[0] + x - (canvas.viewWidth << 8) < 0 && is[2] + x >= 0 && is[1] + y - (canvas.viewHeight << 8) < 0
				&& is[3] + y >= 0) {
			hitState = 15;
		}
	}

	/**
	 * The argument is not read; only bit 0 of hitState decides.
	 */
	final boolean isVisible(int i) {
		if ((hitState & 1) != 0)
			return true;
		return false;
	}

	/**
	 * i is the event code and i1 and i2 are its arguments. The first switch handles state-specific
	 * events; the second applies to every state afterwards, so event 25 can zero state after the
	 * first switch ran.
	 */
	final void handleEvent(int i, int i1, int i2) {
		switch (state) {
		case 2:
			if (i == 40) {
				loadUnit(i1, i2);
			}
			break;
		case 3:
			if (i == 40) {
				int i3 = i2;
				int i4 = i1;
				Actor actor = this;
				// A negative text id clears the entry to -1. Otherwise the text is wrapped at 192
				// px, ss[0] is the line count and line widths sit at ss[2], ss[4], and so on.
				if (i4 < 0) {
					actor.stats[16] = -1;
				} else {
					actor.stats[15] = i4;
					actor.stats[16] = i3;
					canvas.renderer.setFont(2);
					short[] ss = canvas.renderer.wrapText(canvas.readBytes(i4), 192);
					short s = ss[0];
					actor.stats[17] = 0;
					for (int i5 = 0; i5 < s; i5++) {
						if (ss[i5 * 2 + 2] > actor.stats[17]) {
							actor.stats[17] = ss[i5 * 2 + 2];
						}
					}
					// Total text height is line count times frameWidth plus the gaps between
					// lines, e.g. 3 lines, width 10, gap 2 gives 34.
					actor.stats[18] = s * canvas.renderer.frameWidth() + (s - 1) * canvas.renderer.frameGap();
				}
			}
			break;
		case 100:
		case 101:
		case 102:
		case 103:
		case 104:
		case 105:
		case 106:
		case 107:
		case 108:
		case 109:
			// Event 11 sets 0x1000 and clears 0x4000, 12 clears 0x1000, and 5 clears 0x4000 before
			// dispatching.
			switch (i) {
			case 11:
				flags |= 0x1000;
				flags &= ~0x4000;
				break;
			case 12:
				flags &= ~0x1000;
				break;
			case 5:
				flags &= ~0x4000;
				dispatchAction();
				break;
			}
			break;
		case 17:
			if (i == 40) {
				int i3 = i2;
				int i4 = i1;
				Actor actor = this;
				if (i4 < 0) {
					actor.stats[0] = -1;
				} else {
					actor.stats[0] = i4;
					actor.stats[3] = i3;
					canvas.renderer.setFont(2);
					short[] ss = canvas.renderer.wrapText(canvas.readBytes(i4), 192);
					short s = ss[0];
					actor.stats[1] = 0;
					for (int i5 = 0; i5 < s; i5++) {
						if (ss[i5 * 2 + 2] > actor.stats[1]) {
							actor.stats[1] = ss[i5 * 2 + 2];
						}
					}
					actor.stats[2] = s * canvas.renderer.frameWidth() + (s - 1) * canvas.renderer.frameGap();
				}
			}
			break;
		}
		switch (i) {
		case 22:
			flags |= 0x80000;
			break;
		case 23:
			flags &= ~0x80000;
			break;
		case 21:
			flags |= 0x40000;
			break;
		case 20:
			flags &= ~0x40000;
			break;
		case 25:
			state = 0;
			break;
		case 26:
			facing = (byte) i1;
			break;
		}
	}

	private void drawSprite(Graphics graphics) {
		// Shift has lower precedence than + and -, so the whole camera-adjusted sum is converted
		// to pixels.
		int x = posX + player.posX - originX >> 8;
		int y = (posY + player.posY - originY >> 8) + canvas.hudTop;
		if (state == 2) {
			y -= ammo;
		}
		if (state == 3) {
			y -= stats[20];
		}
		frames[spriteIndex].paintAt(graphics, animFrame2, height, x, y, flags & ~0x10000);
		// Resets the sprite's frame after painting, so the next actor sharing this Sprite starts
		// from frame 0.
		frames[spriteIndex].setFrame(0);
	}

	/**
	 * Replaces the id in stats[i] with the index of its first match among the first count entries
	 * of bufferA. It is left as is when it is -1 or not found.
	 */
	private void remapId(int i) {
		if (stats[i] != -1) {
			for (int i1 = 0; i1 < count; i1++) {
				if (bufferA[i1] == stats[i]) {
					stats[i] = i1;
					break;
				}
			}
		}
	}

	private static void drawLineTo(Graphics graphics, int x, int y) {
		graphics.drawLine(indexA, indexB, x, y);
		indexA = x;
		indexB = y;
	}

	/**
	 * Draws a label box over the actor. i is the text id, and i1 and i2 are the content width and
	 * height; the box is i1 + 5 wide and i2 + 7 tall.
	 */
	final void drawSelection(Graphics graphics, int i, int i1, int i2) {
		Sprite.prepare(graphics);
		int[] is = computeBounds();
		int i3;
		if ((i3 = (posX - originX >> 8) - i1 / 2) < 9) {
			i3 = 9;
		}
		int i4 = i3 + (player.posX >> 8);
		int i5 = (is[1] + player.posY >> 8) + canvas.hudTop - 11 - i2 - 3;
		if (state == 27) {
			i5 -= stats[7];
		}
		if (state == 2) {
			i5 -= ammo;
		}
		if (i5 < 0) {
			i5 = 0;
		}
		// Keeps the box top at y 43 or lower on screen.
		if (i5 < 43) {
			i5 = 43;
		}
		int i6 = i1 + 6 - 1;
		int i7 = i2 + 6 + 1;
		int i8 = posX + player.posX - originX >> 8;
		// When the box runs off the left edge it moves to min(0, i4 + half width) plus 2; the
		// right edge is handled the same way against viewWidth.
		if (i4 < 0) {
			i4 = 0 < i4 + i6 / 2 ? 0 : i4 + i6 / 2;
			i4 += 2;
		}
		if (i4 + i6 > 0 + canvas.viewWidth) {
			i4 = 0 + canvas.viewWidth - i6 > i4 - i6 / 2 ? 0 + canvas.viewWidth - i6 : i4 - i6 / 2;
			i4 -= 3;
		}
		graphics.setClip(0, canvas.hudTop, canvas.viewWidth, canvas.viewHeight);
		graphics.setColor(16777215);
		graphics.fillRect(i4, i5, i6 + 1, i7 + 1);
		if (this == player2) {
			graphics.setColor(16711680);
		} else {
			graphics.setColor(255);
		}
		int i9 = i4 + 1;
		int i10 = i5 - 1;
		int i11 = i9;
		// Seeds the pen one pixel in from the corner; the eight segments that follow trace a
		// border with cut corners.
		indexA = i9;
		indexB = i10;
		drawLineTo(graphics, i4 + i6 - 1, i5 - 1);
		drawLineTo(graphics, i4 + i6 + 1, i5 + 1);
		drawLineTo(graphics, i4 + i6 + 1, i5 + i7 - 1);
		drawLineTo(graphics, i4 + i6 - 1, i5 + i7 + 1);
		drawLineTo(graphics, i4 + 1, i5 + i7 + 1);
		drawLineTo(graphics, i4 - 1, i5 + i7 - 1);
		drawLineTo(graphics, i4 - 1, i5 + 1);
		drawLineTo(graphics, i4 + 1, i5 - 1);
		canvas.effects[10].show(57, i8, i5 + i7 + 1, 0);
		canvas.renderer.setColor(4);
		canvas.renderer.setFont(3);
		byte[] bs = canvas.readBytes(i);
		short[] ss = canvas.renderer.wrapText(bs, 192);
		canvas.renderer.paintBitmap(bs, ss, i4 + 3, i5 + 3, 0, -1, 20);
	}

	/**
	 * The value i4 is clamped to 0..i5 and drawn as a share of a 58 px fill inside a fixed 60x7
	 * frame. Example: 50 of 100 gives 29 px; i5 must be nonzero.
	 */
	static void drawHealthBar(Graphics graphics, int i, int i1, int i2, int i3, int i4, int i5, int i6) {
		if (i4 < 0) {
			i4 = 0;
		}
		if (i4 > i5) {
			i4 = i5;
		}
		graphics.setColor(16777215);
		graphics.fillRect(172, 305, 60, 7);
		int i7 = i4 * 58 / i5;
		graphics.setColor(i6);
		graphics.fillRect(173, 306, i7, 5);
	}

	static void drawPowerBar(Graphics graphics, int x, int y, int level) {
		if (level < 0) {
			level = 0;
		}
		if (level >= 99) {
			level = 99;
		}
		// Computes level * 60 / 99 pixels rounded to nearest. The 8.8 value gets 256 added when
		// its fraction bit 7 is set. Example: level 50 gives 7757, whose bit 7 is clear, so 7757
		// >> 8 = 30.
		int i3 = (level << 8) * 20 * 3 / 99 + ((level << 8) * 20 * 3 / 99 << 1 & 0x100) >> 8;
		// Each of the bars segments holds up to 20 px and sits 24 px right of the last. i3 drops
		// by 20 per segment, and MIDP draws nothing for widths of zero or less, so later segments
		// stay empty.
		for (int i4 = 1; i4 <= bars; i4++) {
			frames[8].drawAt(graphics, 7, x, 25, 0);
			graphics.setColor(16775516);
			graphics.fillRect(x + 3, 27, (i3 > 20 ? 20 : i3) - 2, 1);
			graphics.setColor(16766976);
			graphics.fillRect(x + 2, 28, i3 > 20 ? 20 : i3, 8);
			graphics.setColor(16753152);
			graphics.fillRect(x + 3, 36, (i3 > 20 ? 20 : i3) - 2, 1);
			i3 -= 20;
			x += 24;
		}
		if (bars > 0) {
			frames[8].drawAt(graphics, 8, x - 20 - 4, 25, 0);
		}
	}

	/**
	 * Marks each visible, idle (stats[0] == 0) enemy in state 10 whose rotated hitbox overlaps is.
	 * When z is set, only enemies within 5120 (20 px) vertically count. Hit enemies enter phase 6
	 * with sequence stats[2]. Returns whether any was hit.
	 */
	private boolean strikeTargets(int[] is, boolean z) {
		boolean z1 = false;
		if (!isValidRect(is)) {
			return false;
		}
		for (int i = 0; i < canvas.enemies.length; i++) {
			Actor actor;
			if ((actor = canvas.enemies[i]) != null && actor != this && actor.state == 10) {
				if (actor.stats[0] == 0) {
					// An invisible candidate is skipped, and the scan goes on with the rest.
					if (!actor.visible) {
						continue;
					}
					if (!z || Math.abs(posY - actor.posY) <= 5120) {
						int[] is1 = actor.computeHitBox(actor.posX, actor.posY);
						// Uses opposite corners 0 and 2 of the rotated box as an axis-aligned
						// rectangle.
						if (rectsOverlap(is, new int[] { is1[0], is1[1], is1[4], is1[5] })) {
							int i1 = 6;
							Actor actor1 = actor;
							actor.stats[0] = i1;
							actor.setSequence(actor.stats[2]);
							z1 = true;
						}
					}
				}
			}
		}
		return z1;
	}

	/**
	 * Like strikeTargets but over canvas.actors in state 12. A target with both side sequences is
	 * knocked back only if the attacker faces it; otherwise it takes damage i. Event i1 is queued
	 * per hit.
	 */
	private boolean strikeGroup(int[] is, boolean z, int i, Actor actor, int i1) {
		boolean z1 = false;
		if (!isValidRect(is)) {
			return false;
		}
		for (int i2 = 0; i2 < canvas.actors.length; i2++) {
			Actor actor1;
			if ((actor1 = canvas.actors[i2]) != null && actor1 != this && actor1.visible
					&& actor1.state == 12) {
				if (actor1.stats[4] == 0) {
					if (!z || Math.abs(posY - actor1.posY) <= 5120) {
						if (rectsOverlap(is, actor1.hitRect())) {
							if (actor != null && actor1.stats[10] != -1 && actor1.stats[11] != -1) {
								if (actor.posX < actor1.posX && actor.direction == 1
										|| actor.posX > actor1.posX && actor.direction == 0) {
									int i3 = 4;
									Actor actor2 = actor1;
									actor1.stats[0] = i3;
									actor1.setSequence(
											actor.posX < actor1.posX ? actor1.stats[10] : actor1.stats[11]);
									z1 = true;
								} else {
										// i1 is the parameter itself, so from this point no event
										// is queued for this or any later target in the loop.
										i1 = -1;
									}
							} else {
								actor1.applyDamage2(i);
								z1 = true;
							}
							if (i1 != -1) {
								canvas.queueEvent(i1);
							}
						}
					}
				}
			}
		}
		return z1;
	}

	/**
	 * stats[0] holds the phase and stats[18] counts ticks within phases 7 and 8.
	 */
	private void runTimedAction() {
		switch (stats[0]) {
		case 0:
			advanceFrame();
			break;
		case 3:
			posX += stats[10] << 8;
			if (checkHits(true)) {
				canvas.queueEvent(12);
			}
			break;
		case 6: {
			if (height == 0 && attackPower == 0 && canvas.leadActor != null
					&& canvas.leadActor.stats[2] == 1) {
				canvas.kills++;
				canvas.refresh();
			}
			int i = stats[14];
			int i1;
			// The spawn id is reset to -1 after use, so phase 6 spawns at most one actor.
			if ((i1 = stats[15]) != -1) {
				Actor actor;
				canvas.addActor(actor = new Actor((byte) 13, new int[] { i1, stats[6], 100 }, 22, posX >> 8,
						(posY >> 8) + 1, ++nextId));
				stats[15] = -1;
			}
			if (i != -1) {
				canvas.actors[i].applyDamage2(canvas.actors[i].stats[8]);
			}
			advanceFrame();
			// Example: stats[6] of 12 goes 7, 2, then 0 on the third tick.
			stats[6] -= 5;
			if (stats[6] < 0) {
				stats[6] = 0;
			}
			if (isAtLastFrame()) {
				state = 0;
			}
			break;
		}
		case 7: {
			if (height == 0 && attackPower == 0 && canvas.leadActor != null
					&& canvas.leadActor.stats[2] == 1) {
				canvas.kills++;
				canvas.refresh();
			}
			int i;
			if ((i = stats[14]) != -1) {
				canvas.actors[i].applyDamage2(canvas.actors[i].stats[8]);
			}
			stats[17] += 20 + stats[18] * 20;
			// Reaching 8 moves to phase 8 with the counter reset; the ++ below makes it 1. From
			// there, ticks at counts 6 through 13 each move 30 px down, 240 px in all, and count
			// 13 ends the actor.
			if (stats[18] == 8) {
				stats[17] -= 20 + height * 20 + 120;
				canvas.playSound(10);
				canvas.stopSound(10);
				int i1 = 8;
				Actor actor = this;
				stats[0] = i1;
				stats[18] = 0;
			}
			stats[18]++;
			break;
		}
		case 8:
			if (stats[18] > 5) {
				posY += 30 << 8;
			}
			if (stats[18] == 13) {
				state = 0;
			}
			stats[18]++;
			break;
		// The same decay as phase 6; when stats[6] would go below 0, the actor switches to phase 6
		// and starts sequence stats[2].
		case 5:
			stats[6] -= 5;
			if (stats[6] < 0) {
				stats[6] = 0;
				int i = 6;
				Actor actor = this;
				stats[0] = i;
				setSequence(stats[2]);
			}
			break;
		}
	}

	/**
	 * Builds the screen-space box of anchor frame stats[5], with anchors giving width, height and
	 * offsets. The box is taken relative to a pivot offset by stats[8] and stats[9] and lifted by
	 * stats[6], then rotated by stats[7]. It returns four corners as x,y pairs with the camera
	 * offset removed.
	 */
	private int[] computeHitBox(int i, int i1) {
		int i2 = i + player.posX - this.originX >> 8;
		int i3 = (i1 + player.posY - originY >> 8) + canvas.hudTop;
		int i4 = i2 + stats[8];
		int i5 = i3 + stats[9] - stats[6];
		int i6 = i3 - stats[6];
		int i7 = stats[7];
		int i8 = stats[5];
		int[] is = new int[4];
		int[] is1 = new int[4];
		short s = frames[spriteIndex].anchors[i8][0];
		short s1 = frames[spriteIndex].anchors[i8][1];
		short s2 = frames[spriteIndex].anchors[i8][2];
		short s3 = frames[spriteIndex].anchors[i8][3];
		is[0] = i2 + s2 - i4;
		is1[0] = i6 + s3 - i5;
		is[1] = i2 + s2 + s - i4;
		is1[1] = i6 + s3 - i5;
		is[2] = i2 + s2 + s - i4;
		is1[2] = i6 + s3 + s1 - i5;
		is[3] = i2 + s2 - i4;
		is1[3] = i6 + s3 + s1 - i5;
		int[] is2 = new int[4];
		int[] is3 = new int[4];
		int f = canvas.sinOf(i7);
		int e = canvas.cosOf(i7);
		// rotate the four corners around the pivot
		for (int i9 = 0; i9 < 4; i9++) {
			// The sine and cosine are in 8-bit fixed point, so the products are shifted back down
			// by 8.
			is2[i9] = is[i9] * e - is1[i9] * f >> 8;
			is3[i9] = is[i9] * f + is1[i9] * e >> 8;
		}
		return new int[] { is2[0] + i4 - (player.posX >> 8), is3[0] + i5 - (player.posY >> 8),
				is2[1] + i4 - (player.posX >> 8), is3[1] + i5 - (player.posY >> 8),
				is2[2] + i4 - (player.posX >> 8), is3[2] + i5 - (player.posY >> 8),
				is2[3] + i4 - (player.posX >> 8), is3[3] + i5 - (player.posY >> 8) };
	}
}

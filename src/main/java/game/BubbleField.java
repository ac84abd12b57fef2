/*
 * Keeps a hanging field of bubbles in up to ten column slots, each a SpriteState in actors that
 * holds its bubble list, counters, card sprites and motion. placeBubble attaches a bubble to a
 * slot, links it to adjacent bubbles in six directions and builds the slot's sprites on its first
 * bubble. removeBubble and dropFloatingBubbles take bubbles out again, launching them to fall off
 * screen. The drift and bounds helpers swing a slot by its weight and stop turns that would push
 * it further past Bubble.minX and Bubble.maxX. All methods share static state and the scratch
 * measureBuffer, so calls must not overlap.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class BubbleField extends BaseScreen implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
	private static int stateCounter;
	private static Layer mainLayer = null;
	public static boolean[] warningShown;
	private static byte[] saveData;
	private static boolean initialized = false;
	private static int[] startLevels = { 4 };
	public static boolean achievementDone;
	private static Graphics bufferGraphics;
	private static byte[] levelData;
	public static int gameMode;
	static int[] itemValues = new int[13];
	private static byte[] scoreDigits = new byte[6];
	public static boolean demoMode;
	private static int animPhase;
	private static int dropTimer2;
	private static int shotTimer;
	private static boolean paused = false;
	public static int bonusCount;
	private static Layer[][] layerGrid = null;
	public static int[] unlockFlags;
	private static Layer overlayLayer = null;
	private static boolean keyPressed;
	private static boolean keyReleased;
	private static boolean pointerDown;
	private static boolean needsRepaint = true;
	private static long lastTickTime = 0L;
	private static int[] baseSpeeds = { 145, 305, 182, 245, 134, 245, 174, 180, 128, 171, 92, 163, 52, 135, 90, 106 };
	private static boolean loading = false;
	private static Animation fontSprite;
	private static int activeBubbles;
	private static int bubbleColour;
	/**
	 * Scratch for x, y, width and height of a measured box; every getBounds, measureFrame or
	 * getReferencePoint call overwrites it, so values are read right after each call.
	 */
	private static int[] measureBuffer = new int[4];
	/**
	 * Set whenever a bubble is attached or removed, marking that column contents changed.
	 */
	private static boolean columnsChanged;
	/**
	 * Ten column slots; every loop here walks exactly ten, and a slot is in use while its visible
	 * flag is set.
	 */
	static SpriteState[] actors = new SpriteState[10];
	private static Sprite[] sprites = new Sprite[10];
	private static int difficulty;
	private static Bubble selectedBubble;
	private static boolean ammoLimitsFlip;
	public static Animation[] sprites2;

	/**
	 * Coordinates are 16.16 fixed point and are shifted to pixels before being compared with the
	 * three boxes measured from the current animation frame. Only visible slots with width 5 are
	 * tested. Any hit returns true, but the reaction (counting gold, resetting lives, recording
	 * posX, playing animation 6 or 14 and sound 69 or 70 by mode) runs only while gold is below 2
	 * and mp is -1 or less, so gold caps the reactions at 2.
	 */
	public static final boolean checkTouchHazard(int cx, int cy) {
		for (int i = 0; i < 10; i ++) {
			SpriteState as = actors[i];
			if (!as.visible || as.width != 5) {
				continue;
			}
			int mode = as.tick;
			Sprite s = as.leftAnim;
			Animation anim = s.animator.current();
			int frame = s.animator.frameIndex();
			int t = s.animator.frameCount();

			anim.getBounds( frame, t, 2, measureBuffer, 0 );
			int bx1 = s.posX + measureBuffer[ 0 ];
			int by1 = s.posY + measureBuffer[ 1 ];
			int bx2 = bx1 + measureBuffer[ 2 ];
			int by2 = by1 + measureBuffer[ 3 ];

			/* This box is widened by 9 pixels on both sides. */
			anim.getBounds( frame, t, 3, measureBuffer, 0 );
			int lx1 = s.posX + measureBuffer[ 0 ];
			int ly1 = s.posY + measureBuffer[ 1 ];
			int lx2 = bx1 + measureBuffer[ 2 ];
			int ly2 = by1 + measureBuffer[ 3 ];

			anim.getBounds( frame, t, 1, measureBuffer, 0 );
			int rx1 = s.posX + measureBuffer[ 0 ];
			int ry1 = s.posY + measureBuffer[ 1 ];
			int rx2 = rx1 + measureBuffer[ 2 ];
			int ry2 = ry1 + measureBuffer[ 3 ];

			if ( (cx >> 16 >= bx1 && cx >> 16 <= bx2
			      && cy >> 16 >= by1 && cy >> 16 <= by2)
			     || (cx >> 16 >= lx1 - 9 && cx >> 16 <= lx2 + 9
			         && cy >> 16 >= ly1 && cy >> 16 <= ly2)
			     || (cx >> 16 >= rx1 && cx >> 16 <= rx2
			         && cy >> 16 >= ry1 && cy >> 16 <= ry2) ) {
				if ( as.gold < 2 && as.mp <= -1 ) {
					as.gold ++;
					as.lives = 0;
					as.score = s.posX;
					as.rows = 1000;
					Sprite.play( s, mode == 2 ? 6 : 14, 30 );
					Sprite.playSound( s, mode == 2 ? 69 : 70 );
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Keeps the turning speed in delay within plus or minus limit(180); for example, if that gave
	 * 400, a delay of -500 becomes -400 and 300 is left alone.
	 */
	private static void clampSpeed(SpriteState as) {
		int maxSpeed = BaseScreen.limit( 180 );
		if ( as.delay > maxSpeed ) {
			as.delay = maxSpeed;
			return;
		}
		if ( as.delay < -maxSpeed ) {
			as.delay = -maxSpeed;
		}
	}

	/**
	 * Turns the slot by angle, measures how far its bubbles then overhang Bubble.minX on the left
	 * and Bubble.maxX on the right, and returns true if either overhang grows compared with the
	 * current angle. The sine and cosine are saved and restored, but red, green, blue and alpha
	 * keep the bounds of the turned angle.
	 */
	private static boolean wouldOverlapAfterTurn(int slot, int angle) {
		SpriteState s = actors[slot];
		int ox = BaseScreen.max( 0, Bubble.minX - ( s.pointX + s.red ) );
		int oy = BaseScreen.max( 0, s.pointX + s.green - Bubble.maxX );

		int angle2 = s.startTime + angle;
		int oldSin = s.endTime;
		int oldCos = s.duration;
		// The summed angle wraps once by a full turn of limit(360), so the argument passed to sin
		// and cos stays in one turn.
		if ( angle2 < 0 ) {
			angle2 += BaseScreen.limit( 360 );
		} else if ( angle2 >= BaseScreen.limit( 360 ) ) {
			angle2 -= BaseScreen.limit( 360 );
		}
		/* Measure the bounds with the turned angle, then restore it. */
		s.endTime = BaseScreen.sin( angle2 / 360 );
		s.duration = BaseScreen.cos( angle2 / 360 );
		// Bounds start at zero, so the measured box always includes the slot's own point.
		s.red = 0;
		s.blue = 0;
		s.green = 0;
		s.alpha = 0;
		for ( int i = s.tileW - 1; i >= 0; i-- ) {
			Bubble bubble = s.tiles[i];
			Bubble.computePosition( slot, bubble.column, bubble.row, false, true );
			int bx = Bubble.tmpX;
			int by = Bubble.tmpY;
			if ( bx < s.red )
				s.red = bx;
			else if ( bx > s.green ) s.green = bx;
			if ( by < s.blue )
				s.blue = by;
			else if ( by > s.alpha ) s.alpha = by;
		}
		s.endTime = oldSin;
		s.duration = oldCos;
		int nx = BaseScreen.max( 0, Bubble.minX - ( s.pointX + s.red ) );
		int ny = BaseScreen.max( 0, s.pointX + s.green - Bubble.maxX );
		if ( nx <= ox && ny <= oy ) return false;
		return true;
	}

	private static void updateDrift(int slot) {
		SpriteState s = actors[slot];
		// flipped skips the update for exactly one call; it is cleared at the end either way.
		if ( !s.flipped ) {
			int total = 0;
			for ( int i = 0; i < s.tileW; i++ ) {
				total += s.tiles[i].x - s.pointX;
			}
			// The average horizontal offset of the bubbles from the slot's point, shifted down by
			// 8, is the angle the slot leans toward; a small lean at low speed is snapped to zero
			// so the slot settles instead of jittering.
			int average = total / s.tileW;
			int targetAngle = average >> 8;
			int speed = s.delay;
			if ( BaseScreen.abs( targetAngle ) < BaseScreen.threshold
					&& BaseScreen.abs( speed ) < ( BaseScreen.threshold >> 2 ) ) {
				targetAngle = 0;
			}

			/* Accelerate. */
			int delta = speed + ( ( targetAngle * 5 / 100 ) << 4 ) * BaseScreen.stepMs / 1000;
			// level collects elapsed milliseconds; each full 100 beyond it damps the speed by 7
			// percent. With stepMs of 250 and level 0, two passes give delta times 0.93 twice and
			// leave level at 50.
			s.level += BaseScreen.stepMs;
			while ( s.level > 100 ) {
				delta = delta * 93 / 100;
				s.level -= 100;
			}
			if ( delta > 262144 ) {
				delta = 262144;
			} else if ( delta < -262144 ) {
				delta = -262144;
			}

			s.delay = delta;
			// A turn that would push the bubbles further past the side limits cancels the speed
			// for this step.
			if ( wouldOverlapAfterTurn( slot, s.delay ) ) {
				s.delay = 0;
			}

			/* Move. */
			s.startTime += ( s.delay << 4 ) * BaseScreen.stepMs / 1000;
		}
		s.flipped = false;
	}

	private static boolean isInsideBounds(int slot, int dx, int dy) {
		SpriteState s = actors[slot];
		// Moves from the slot's point by dx and dy grid steps in 16.16 units, then requires the x
		// result inside Bubble.minX to Bubble.maxX and the y result between bonusCount plus 9
		// pixels and 9 pixels above the screen bottom.
		int xx = s.pointX + dx * 1245184 + dy * 622592;
		int yy = s.pointY + 0 + dy * -1114112;
		if ( xx >= Bubble.minX && xx <= Bubble.maxX
				&& yy >= ( bonusCount + 9 ) << 16 && yy <= ( BaseScreen.screenHeight() - 9 ) << 16 ) {
			return true;
		}
		return false;
	}

	public static final void attachToNeighbour(Bubble bubble, Bubble neighbor, int dir) {
		// A neighbour in no slot gives nothing to attach to; otherwise the bubble goes one step
		// from it in direction dir.
		if ( neighbor.slot < 0 ) return;
		int xx = neighbor.column + Bubble.dx( dir );
		int yy = neighbor.row + Bubble.dy( dir );
		placeBubble( bubble, neighbor.slot, xx, yy );
		SpriteState as = actors[neighbor.slot];
		if ( as.width == 3 ) {
			Sprite.play( as.leftAnim, 0, 30 );
			Sprite.moveTo( as.leftAnim, 1, 20 );
		}
	}

	/**
	 * When the target cell is taken, the bubble moves to the first empty direction of the
	 * occupant, checked in order 0 to 5; with all six full it gets flag 0x10000 and is not
	 * attached, leaving the counters unchanged.
	 */
	public static final void placeBubble(Bubble bubble, int slot, int col, int row) {
		if ( bubble == null || slot < 0 ) return;
		Bubble b = findNodeAt(slot, col, row);
		/* Test if there is free space at this position. */
		/* If not, try to find a neighboring free space. */
		if ( b != null ) {
			boolean free = false;
			for ( int i = 0; i < 6; i ++ ) {
				if ( b.neighbours[i] == null ) {
					col += Bubble.dx( i );
					row += Bubble.dy( i );
					free = true;
					break;
				}
			}
			/* If none is free, the bubble is flagged and not attached. */
			if ( !free ) {
				bubble.flags |= 0x10000;
				return;
			}
		}

		columnsChanged = true;
		activeBubbles ++;

		SpriteState as = actors[slot];
		as.bubblesAdded ++;
		as.bubblesAddedTotal ++;
		// The slot's sprites depend on width and are built only once, when its first bubble
		// arrives.
		if ( !as.visible ) {
			/* This is the first bubble in the column, init it. */
			as.visible = true;

			if ( as.width == 0 ) {
				as.leftAnim = Sprite.create(fontSprite, bubbleColour,
						( as.pointX >> 16 ),
						( as.pointY >> 16 ),
						as.angle, 300, 20, 1 );

			} else if ( as.width == 1 ) {
				as.rightAnim = Sprite.create(sprites2[26], 0,
						( as.pointX >> 16 ), bonusCount,
						slot < as.height ? 0 : 1, 300, 20, 1 );
				as.leftAnim = Sprite.create(sprites2[26], 0,
						( as.pointX >> 16 ), 0,
						4, 300, 20, 1 );

			} else if ( as.width == 2 ) {
				as.animList = new Sprite[6];
				as.leftAnim = Sprite.create(sprites2[41], 0,
						( as.pointX >> 16 ),
						( as.pointY >> 16 ),
						0, 200, 20, 5 );

				for ( int i = 0; i < 6; i ++ ) {
					as.animList[i] = Sprite.create(sprites2[42], 0,
							( as.pointX >> 16 ),
							( as.pointY >> 16 ),
							i + 0, 300, 20, 5 );
				}
			} else if ( as.width == 3 ) {
				int h = sprites2[43].frameHeight( 1 );
				as.leftAnim = Sprite.create(sprites2[43], 0,
						( as.pointX >> 16 ),
						( as.pointY >> 16 ) - h,
						1, 300, 20, 5 );
				// Width 3 keeps itemValues[9] in cols.
				as.cols = itemValues[9];
			} else if ( as.width == 4 || as.width == 8 ) {
				if ( difficulty != 3 ) {
					as.leftAnim = Sprite.create(sprites2[25], 0,
							( as.pointX >> 16 ),
							( as.pointY >> 16 ), 32, 300, 20, 1 );
				}
			} else if ( as.width == 6 ) {
				as.leftAnim = Sprite.create(sprites2[26], 0,
						( as.pointX >> 16 ),
						( as.pointY >> 16 ) - 9, 4, 300, 20,
						1 );
			} else if ( as.width == 7 ) {
				int type = as.tick;
				int frame = ((type == 1) ? 21 : 22);
				sprites2[44].measureFrame( measureBuffer, frame, 0, 0, 0, 0 );
				int h = measureBuffer[3];
				as.rightAnim = Sprite.create(sprites2[44], 0,
						( as.pointX >> 16 ),
						( as.pointY >> 16 ) - h,
						frame, 200, 20, 1 );
				as.leftAnim = Sprite.create(sprites2[44], 0,
						( as.pointX >> 16 ),
						( as.pointY >> 16 ),
						( type == 1 ) ? 0 : 9,
						300, 20, 1 );

				as.animList = new Sprite[2];
				as.animList[0] = Sprite.create(sprites2[51], 0,
						( as.pointX >> 16 ),
						( as.pointY >> 16 ),
						( ( as.pointX >> 16 ) < BaseScreen.screenWidth() >> 1 )
								? 0 : 1, 399, 20, 1 );

				Sprite.setVisible( as.animList[0], false );

				int unusedType = pickUnusedType( slot );

				int f = Sprite.frameOf( as.animList[0] );
				Animation c = Sprite.animationOf( as.animList[0] );
				c.getReferencePoint( f, 0, 0, measureBuffer, 0, true );

				as.animList[1] = Sprite.create(sprites2[25], 0,
						( as.pointX >> 16 ) + measureBuffer[0],
						( as.pointY >> 16 ) + measureBuffer[1],
						unusedType, 400, 20, 1 );
				Sprite.setVisible( as.animList[1], false );
			} else if ( as.width == 5 ) {
				int mode = as.tick;
				as.leftAnim = Sprite.create(sprites2[45], 0,
						( mode == 2 ) ? -20 : BaseScreen.screenWidth() + 20, 180,
						( mode == 2 ) ? 3 : 11, 100, 20,
						5 );
				as.level = 1;
				as.mp = -1;
			} else if ( as.width == 9 || as.width == 11 ) {
				as.leftAnim = Sprite.create(sprites2[26], 0,
						( as.pointX >> 16 ), bonusCount, 4, 300, 20, 1 );
				as.mp = ( as.pointY >> 16 ) - bonusCount;
			} else if ( as.width == 12 ) {
				// Width 12 recentres the slot 9 pixels right of the screen middle, keeping its y.
				setSlotPosition(slot, (BaseScreen.screenWidth() >> 1) + 9 << 16, as.pointY);
			}
		}

		/* Attach bubble to structure. */
		as.tiles[as.tileW] = bubble;
		as.tileW ++;
		// clipX counts only bubbles for which isCounted holds; removeBubble and the split in
		// dropFloatingBubbles decrement it to match.
		if ( bubble.isCounted() ) {
			as.clipX ++;
		}
		if ( ( bubble.flags & 0x4000 ) != 0
				|| ( col == 0 && row == 0 ) ) {
			/* This is the top bubble of the column. */
			as.topBubble = bubble;
			bubble.flags |= 0x4000;
		}
		// Flag 0x10 marks a card bubble: index counts cards, data records each card's column so
		// releaseFromColumn can find its sprite, and both arrays hold two entries.
		if ( ( bubble.flags & 0x10 ) != 0 ) {
			/* Add a card animation. */
			if ( as.data == null ) {
				as.data = new int[2];
				as.animList = new Sprite[2];
			}

			as.animList[as.index] = Sprite.create(fontSprite, bubbleColour, 0, 0,
					as.angle, 300, 20, 1 );
			as.data[as.index] = col;
			as.index ++;
			as.active = true;
		}
		bubble.slot = (byte) ( slot );
		bubble.column = (byte) ( col );
		bubble.row = (byte) ( row );

		/* Hook it up. */
		int last = as.tileW;
		// Links run both ways: the new bubble points at b in direction bdir, and b points back
		// through dirSlot[bdir], so removing either side must clear both links.
		for ( int i = 0; i < last; i ++ ) {
			b = as.tiles[i];
			int bdx = b.column - col;
			int bdy = b.row - row;
			if ( bdx < -1 || bdx > 1 ) continue;
			if ( bdy < -1 || bdy > 1 ) continue;
			int bdir = Bubble.dirIndex( bdx, bdy );
			if ( bdir == -1 ) continue;
			bubble.neighbours[bdir] = b;
			b.neighbours[Bubble.dirSlot[bdir]] = bubble;
		}
		bubble.speedX = 0;
		bubble.speedY = 0;
		bubble.refresh();

		/* The top bubble picks two further colours, differing from its own. */
		if ( ( bubble.flags & 0x4000 ) != 0 ) {
			int bcolour = bubble.colour;
			as = actors[slot];
			// Colours are kept modulo 7; a first pick equal to the top bubble's colour moves to
			// the next one, for example colour 6 turns into 0.
			if ( as.altColour1 == -1 ) {
				as.altColour1 = BaseScreen.randomInt( 0, 7 );
				if ( as.altColour1 == bcolour ) {
					as.altColour1 = ( as.altColour1 + 1 ) % 7;
				}
			}
			if ( as.altColour2 == -1 ) {
				as.altColour2 = BaseScreen.randomInt( 0, 7 );
				// The second colour steps on until it differs from both the top colour and the
				// first alternate colour.
				while ( as.altColour2 == bcolour || as.altColour2 == as.altColour1 ) {
					as.altColour2 = ( as.altColour2 + 1 ) % 7;
				}
			}
			// Width 2 surrounds its top bubble with six locked bubbles whose colours alternate
			// between the two picked colours.
			if ( as.width == 2 ) {
				for ( int i = 0; i < 6; i++ ) {
					Bubble neighbor = Bubble.newBubble();
					neighbor.colour = (i & 1) == 0 ? as.altColour1 : as.altColour2;
					placeBubble( neighbor, slot, Bubble.dx( i ), Bubble.dy( i ) );
					neighbor.flags |= 0x400000;
					neighbor.activate();
					neighbor.lock();
				}
			}
		}

		if ( as.width == 2 ) {
			updateSlots( slot );
		}
	}

	/**
	 * Every bubble with flag 8 becomes parentBubble of each bubble linked to it, walking the
	 * slot's list from the end.
	 */
	public static final void markBigBubbleNeighbours(int actorIndex) {
		SpriteState actorState = actors[actorIndex];
		for ( int i = actorState.tileW - 1; i >= 0; i-- ) {
			Bubble bubble = actorState.tiles[i];
			if ( ( bubble.flags & 8 ) != 0 ) {
				new StringBuffer().append( "PREPARE BIG BUBBLE " ).append( i ).toString();
				for ( int b = 0; b < 6; b++ ) {
					Bubble neighbor = bubble.neighbours[b];
					if ( neighbor != null ) {
						neighbor.parentBubble = bubble;
					}
				}
			}
		}
	}

	/**
	 * Releases every bubble of a visible slot and sends each falling with twice its offset from
	 * the slot's point as speed. When addEnergy(200, false) succeeds and skipCheck is false,
	 * outside game mode 3 and difficulty 3, each bubble with a negative fallTimer adds energy and
	 * counts toward unlockBonus.
	 */
	private static void updateColumn(int slot, boolean skipCheck) {
		SpriteState as = actors[slot];
		if ( !as.visible ) return;
		boolean rewarded = false;
		if ( gameMode != 3 && difficulty != 3 && !skipCheck && addEnergy( 200, false ) ) {
			rewarded = true;
			shotTimer++;
		}
		int counter = 0;
		int last = as.tileW;
		for ( int i = 0; i < last; i++ ) {
			Bubble bubble = as.tiles[i];
			if ( bubble == null )
				continue;

			if ( rewarded && bubble.fallTimer < 0 ) {
				animPhase++;
				counter++;
				addEnergy( 200, false );
			}
			/* The bubble is dead, it is no longer useful. */
			bubble.slot = (byte) -2;
			bubble.detach();
			bubble.speedX = bubble.x - as.pointX << 1;
			bubble.speedY = bubble.y - as.pointY << 1;
			// Flag 0x80000 is set on every bubble sent falling, here and in removeBubble.
			bubble.flags |= 0x80000;
			Bubble.launch( bubble, randomRange( 2, 8 ), false );
			if ( !demoMode && bubble.colour == 36 ) {
				startEnemyChase( bubble.enemyId );
			}
		}
		if ( rewarded ) {
			unlockBonus( counter );
		}

		// Depending on width, the slot is either cleared through clearSlotBuffers or released
		// through releaseSlot; skipCheck always takes releaseSlot.
		if ( !skipCheck && ( as.width == 1 || as.width == 6 || ( as.width == 4 && as.cols < 20000 )
				|| ( as.width == 8 && difficulty != 1 ) || as.width == 5 || as.width == 12 ) ) {
			clearSlotBuffers( slot );
		} else {
			releaseSlot( slot, false );
		}

		// In game modes 5 to 7 every emptied column counts dropTimer2 down; event 50 fires when it
		// reaches zero, except in demo mode.
		if ( gameMode == 5 || gameMode == 6 || gameMode == 7 ) {
			if ( !demoMode && --dropTimer2 == 0 ) {
				addEvent( 50 );
			}
			updateTimerText( dropTimer2 );
		}
	}

	private static void updateAllColumns(boolean skipCheck) {
		for ( int i = 0; i < 10; i++ ) {
			updateColumn( i, skipCheck );
		}
	}

	public static final void removeBubble(Bubble bubble) {
		int slot = bubble.slot;
		if ( slot < 0 ) return;
		// Colour 39 never falls: it gets flag 0x10000 and is not launched.
		boolean noFallAnim = ( bubble.colour == 39 );

		columnsChanged = true;

		SpriteState as = actors[slot];
		if ( bubble.isCounted() ) {
			as.clipX--;
		}

		// A normal bubble, or a top bubble while the slot still holds cards or has width 12, is
		// removed alone; a top bubble in any other slot empties the whole slot.
		if ( ( bubble.flags & 0x4000 ) == 0 || as.index != 0 || as.width == 12 ) {
			if ( ( bubble.flags & 0x4000 ) != 0 && as.index > 0 ) {
				reshuffleRow( slot );
			}

			activeBubbles--;
			if ( !noFallAnim ) {
				/* Prepare for falling off the screen. */
				int idiff, jdiff;
				// Width 12 gives a gentler push: an x offset of 4 pixels adds 1 pixel of speed
				// there, but 8 pixels elsewhere.
				if ( as.width == 12 ) {
					idiff = bubble.x - as.pointX >> 2;
					jdiff = bubble.y - as.pointY >> 1;
				} else {
					idiff = bubble.x - as.pointX << 1;
					jdiff = bubble.y - as.pointY << 1;
				}
				bubble.speedX += idiff;
				bubble.speedY += jdiff;
				bubble.flags |= 0x80000;
			}

			int last = as.tileW;
			for ( int i = 0; i < last; i++ ) {
				if ( as.tiles[i] != bubble ) {
					continue;
				}

				/* Move in the empty space. */
				as.tiles[i] = as.tiles[last - 1];
				as.tiles[last - 1] = null;
				as.tileW--;
				break;
			}

			// Losing a card bubble drops its sprite with a fade and may add energy.
			if ( ( bubble.flags & 0x10 ) != 0 ) {
				releaseFromColumn( bubble, true );
				if ( addEnergy( 200, false ) ) {
					shotTimer++;
				}
			}
		} else {
			/* The top bubble without cards takes the whole column down. */
			updateColumn( slot, false );
		}

		bubble.detach();
		if ( as.width == 2 ) {
			updateSlots( bubble.slot );
		}

		bubble.slot = (byte) -2;

		if ( noFallAnim ) {
			bubble.flags |= 0x10000;
			return;
		}
		Bubble.launch( bubble, randomRange( 2, 8 ), false );
	}

	/**
	 * Marks every bubble still held, through the top bubble or, at width 12, through a side edge,
	 * and removes all unmarked bubbles of the slot, with flag 0x8000 read as the mark. A card
	 * bubble cut off from the top first takes its connected part into a free slot as a new column.
	 * Nothing happens at difficulty 3 for width 4.
	 */
	public static final void dropFloatingBubbles(int slot) {
		SpriteState as = actors[slot];
		boolean dropUnmarked = false;
		if ( difficulty != 3 || as.width != 4 ) {
			if ( as.width == 12 ) {
				Bubble.clearGrid();

				/* Mark everything that is connected to a side edge. */
				for ( int j = 0; j < as.tileW; j++ ) {
					Bubble tile = as.tiles[j];
					if ( tile != null && ( tile.flags & 0x8000 ) == 0
							&& ( tile.flags & 0x10000 ) == 0 ) {
						// The edge column adds half the shifted row rounded up, for negative rows
						// too; column 3 on shifted row 4 gives 5, which is the right edge of an
						// even row, so that bubble seeds the marking. The left edge is -6 and the
						// right edge is 6 on odd rows.
						int shiftedRow = ammoLimitsFlip ? tile.row + 1 : tile.row;
						int edge = ( (shiftedRow & 1) == 0 ? 5 : 6 );
						int edgeColumn = tile.column + ( shiftedRow >= 0 ? shiftedRow + 1 >> 1 : -( -shiftedRow >> 1 ) );
						if ( edgeColumn == -6 || edgeColumn == edge ) {
							markConnected( tile, 0 );
						}
					}
				}
				dropUnmarked = true;
			} else {
				if ( as.index > 0 ) {
					SpriteState source = actors[slot];
					Bubble topBubble = source.topBubble;
					if ( topBubble != null ) {
						Bubble linkBubble = null;
						Bubble.clearGrid();
						markConnected( topBubble, 0 );

						/* Locate a card bubble not connected to the top. */
						for ( int i = source.tileW - 1; i >= 0; i-- ) {
							Bubble b = source.tiles[i];
							if ( b.slot == slot && ( b.flags & 0x8000 ) == 0 && ( b.flags & 0x10 ) != 0 ) {
								linkBubble = b;
								break;
							}
						}
						if ( linkBubble != null ) {
							// Clearing 0x10 keeps the link bubble from counting as a card again
							// once it leads its own column.
							linkBubble.flags &= ~0x10;
							releaseFromColumn( linkBubble, false );
							Bubble.clearGrid();
							markConnected( linkBubble, 0 );

							/* Move the part connected to it into a new column. */
							int nslot = findFreeSlot();
							SpriteState as2 = actors[nslot];
							int oldCol = linkBubble.column;
							int oldRow = linkBubble.row;
							// The new slot sits at the link bubble, and moved bubbles keep their
							// cells relative to it.
							setSlotPosition( nslot, linkBubble.x, linkBubble.y );
							setSlotState( nslot, source.width, -1, 0, 0, 0, 0 );
							as2.active = true;

							// Walking from the end means the entry swapped in from the tail has
							// already been visited.
							for ( int i = source.tileW - 1; i >= 0; i-- ) {
								Bubble bubble = source.tiles[i];
								if ( ( bubble.flags & 0x8000 ) != 0 ) {
									if ( ( bubble.flags & 0x10 ) != 0 ) {
										releaseFromColumn( bubble, false );
									}
									placeBubble( bubble, nslot, bubble.column - oldCol, bubble.row - oldRow );
									if ( bubble.isCounted() ) {
										source.clipX--;
									}
									source.tiles[i] = source.tiles[source.tileW - 1];
									source.tiles[source.tileW - 1] = null;
									source.tileW--;
									activeBubbles--;
								}
							}

							// clipY of both slots is set to their new bubble counts.
							source.clipY = source.tileW;
							as2.clipY = as2.tileW;

							/* Start moving the new column. */
							moveActor( nslot, source.pointX - source.targetX, source.pointY - source.targetY, 0, 0 );
						}
					}
				}
				Bubble topBubble = as.topBubble;
				if ( topBubble != null ) {
					Bubble.clearGrid();
					markConnected( topBubble, 0 );
					dropUnmarked = true;
				}
			}
		}

		if ( dropUnmarked ) {
			int i = 0;
			int dropped = 0;
			while ( i < as.tileW ) {
				Bubble bubble = as.tiles[i];
				if ( bubble.slot == slot && ( bubble.flags & 0x8000 ) == 0 ) {
					if ( bubble.fallTimer < 0 ) {
						addEnergy( 200, false );
						animPhase++;
						dropped++;
					}
					if ( bubble.colour == 36 ) {
						startEnemyChase( bubble.enemyId );
					}
					/* Removing shrinks the list, so the index stays. */
					removeBubble( bubble );
					continue;
				}
				i++;
			}
			unlockBonus( dropped );
		}
	}

	private static void unlockBonus(int count) {
		// A single drop of 15 or more bubbles unlocks flag 5 once, showing warning 5 and setting
		// achievementDone.
		if ( achievementsEnabled() && count >= 15 && unlockFlags[5] == 0 ) {
			unlockFlags[5] = 1;
			showWarning( 5 );
			achievementDone = true;
		}
	}

	/**
	 * Finds the card sprite recorded for the bubble's column, fades it out or removes it at once,
	 * and moves the last card's column and sprite into the freed entry.
	 */
	private static void releaseFromColumn(Bubble bubble, boolean fadeAnim) {
		SpriteState s = actors[bubble.slot];
		for ( int i = 0; i < s.index; i++ ) {
			if ( bubble.column != s.data[i] ) {
				continue;
			}
			if ( fadeAnim ) {
				Sprite.play( s.animList[i], 5, 10 );
			} else {
				Sprite.remove( s.animList[i] );
			}

			/* Move the last card into the freed place. */
			s.data[i] = s.data[s.index - 1];
			s.animList[i] = s.animList[s.index - 1];
			break;
		}
		s.index--;
	}
}

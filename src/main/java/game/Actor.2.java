/*
 * Holds an actor's fixed-point position, its state and a stats array, and resolves references to
 * other actors and to candidate rectangles once per actor. applyAction branches on state, rewrites
 * stats slots through GameCanvas.resolveA, resolveB and mapIndex, and picks a target from
 * GameCanvas.candidates or GameCanvas.leader. updateVisibility sets visible by testing the actor's
 * bounds, offset by the player's position, against a window around GameCanvas.viewX and viewY.
 */
package game;

final class Actor {
	int direction = 0, posX, posY, flags;
	static Sprite[] frames;
	short animFrame2;
	byte facing;
	byte state;

	static short baseSpeed = 100;
	private static int[] baseSizes = new int[] { 0x64, 0x3C, 0x64, 0x64 };
	int[] stats;
	
	private boolean actionDone = false;
	Actor target = null, owner = null;
	 static Actor player;
	 boolean visible = false;
	static Actor carriedActor;
	static boolean busy;

	private static int[][] flashTable;

	/**
	 * After the switch runs, actionDone is set, so any later call returns at once and no slot is
	 * resolved twice.
	 */
	final void applyAction() {
		if (actionDone)
			return;

		switch (state) {
		case 10:
			stats[11] = GameCanvas.resolveA(stats[11]);
			stats[12] = GameCanvas.resolveA(stats[12]);
			stats[13] = GameCanvas.resolveA(stats[13]);
			stats[14] = GameCanvas.resolveB(stats[14]);
			break;

		case 4:
			// Takes the first candidate in state 12 with nonzero stats[4] whose rectangle contains
			// this position shifted right by 8, and copies its stats[12].
			target = findTarget(posX, posY);

			if (target != null)
				stats[2] = target.stats[12];
			break;

		case 15:
			stats[8] = GameCanvas.resolveA(stats[8]);
			break;

		case 3:
			target = findTarget(posX, posY);

			if (target != null)
				stats[20] = target.stats[12];

			// A value of -1 means no linked actor; any other value is mapped before it indexes
			// GameCanvas.actors.
			if (stats[13] != -1) {
				stats[13] = GameCanvas.mapIndex(stats[13]);
				Actor a;

				// A linked actor in state 19 gets flag bit 65536, and this actor moves to its
				// position and takes a sequence from flashTable, picked by that actor's stats[1]
				// plus direction.
				if ((a = GameCanvas.actors[stats[13]]).state == 19) {
					a.flags |= 64 * 1024;
					posX = a.posX;
					posY = a.posY;
					stats[0] = 25;
					setSequence(flashTable[a.stats[1]][0] + direction);
				}
			}
			break;

		case 5:
			remapId(0);
			break;

		case 6:
			remapId(22);

			target = findTarget(posX, posY);

			if (target != null)
				stats[23] = target.stats[12];
			break;

		case 100:
			stats[4] = GameCanvas.mapIndex(stats[2]);
			break;

		case 103:
		case 104:
		case 105:
			int[] rect = computeBounds();
			int[] actorRect = new int[4];
			// Shifting right by 8 puts the bounds on the same scale that findTarget uses for
			// containsPoint, for example 0x1A00 becomes 26.
			actorRect[0] = (rect[0] >> 8);
			actorRect[1] = (rect[1] >> 8);
			actorRect[2] = (rect[2] >> 8);
			actorRect[3] = (rect[3] >> 8);
			target = null;

			// first candidate whose bounds overlap this actor's bounds
			for (int i = 0; i < GameCanvas.candidates.length; i++)
				if ((target = GameCanvas.candidates[i]) != null
						&& target.state == 12 && target.stats[4] != 0
						&& isValidRect(rect = target.getPositions())
						&& rectsOverlap(actorRect, rect))
					break;
				else
					target = null;

			// The leader is tried only when no candidate overlapped, and only in state 24.
			if (target == null && GameCanvas.leader != null
					&& GameCanvas.leader.state == 24
					&& isValidRect(rect = GameCanvas.leader.getPositions())
					&& rectsOverlap(actorRect, rect))
				target = GameCanvas.leader;
			break;

		case 12:
			stats[3] = GameCanvas.resolveB(stats[3]);
			break;

		case 18:
			remapId(5);
			break;

		case 21:
			if (stats[2] != -1) {
				stats[2] = GameCanvas.mapIndex(stats[2]);
				GameCanvas.actors[stats[2]].flags |= 64 * 1024;
			}
			break;

		case 22:
			if (stats[4] != -1)
				stats[4] = GameCanvas.mapIndex(stats[4]);
			break;

		case 19:
			if (stats[3] != -1)
				remapId(3);
		}

		actionDone = true;
	}

	/**
	 * Scans candidates in array order and returns the first match, or null when none qualifies.
	 */
	private static Actor findTarget(int param_x, int param_y) {
		Actor result;
		int[] rect;

		for (int i = 0; i < GameCanvas.candidates.length; i++)
			if (((result = GameCanvas.candidates[i]) != null)
					&& result.state == 12 && result.stats[4] != 0
					&& isValidRect(rect = result.getPositions()))
				if (containsPoint(param_x >> 8, param_y >> 8, rect))
					return result;

		return null;
	}

	// to decide whether to hide the actor
	public final void updateVisibility() {
		int offsetX, offsetY;
		offsetX = 0;
		offsetY = 0;

		// A carried actor with stats[0] of 2 or 3 skips the window test, and state 0 is always
		// hidden.
		if (this == carriedActor && (stats[0] == 2 || stats[0] == 3)) {
			visible = true;
			return;
		}
		
		if (state == 0) {
			visible = false;
			return;
		}

		offsetX += player.posX;
		offsetY += player.posY;

		int[] bounds = computeBounds();
		int extra = 0;

		// For state 3 with stats[0] 19 or 20, subtracting 256000 lets the actor sit that much
		// further past the lower view limit and still count as visible.
		if (state == 3 && (stats[0] == 0x13 || stats[0] == 0x14))
			extra = 250 * 1024;

		// Hidden when the offset left edge is at or past (viewX+110)<<8, for example 28160 when
		// viewX is 0, or the right edge is below -(110<<8); the vertical test uses 66.
		if ((bounds[0] + offsetX - ((GameCanvas.viewX + 110) << 8) >= 0
				|| bounds[2] + offsetX + (110 << 8) < 0
				|| bounds[1] + offsetY - extra
						- ((GameCanvas.viewY + 66) << 8) >= 0 || bounds[3]
				+ offsetY + (66 << 8) < 0))
			visible = false;
		else
			visible = true;
	}
}

/*
 * Runs one frame of update logic for whichever screen is active. updateScene reads the screen type
 * from levelTiles[worldIndex][0][1] and dispatches to a node map, a level path map, a two-cell
 * chooser, a five-item picker, several paged lists, a turning panel or a scrolling level grid.
 * Every routine shares the class's static fields: it reads input through firstReleasedKey,
 * isDragWithin and isTapWithin, then writes cursor, selection, camera and animation fields that
 * other code draws from. Key codes come in pairs, such as 1 or 8 and 3 or 10, that each mean one
 * direction. Each row of levelTiles[worldIndex] works as a record, and column 9 serves as a 0/1
 * flag that this code sets. Every call ends by advancing all non-null levelSprites by
 * BaseCanvas.frameTime.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements SellaNia.FrameListener, GameConstants, ResourceIds, ScreenIds {

	private static int screenState;

	private static int nextScreenState;

	private static int previousScreenState;

	private static int frameCount = 0;

	private static int nextAction;

	private static int menuSelection;

	private static boolean paused;

	private static boolean soundEnabled;

	private static boolean vibrationEnabled = false;

	private static boolean musicEnabled = true;

	private static int levelIndex;

	private static Sprite titleSprite = null;

	private static byte[] saveData;

	private static boolean initialized = false;

	private static int[] scoreTable = new int[50];

	private static int argIndex;

	private static int currentPage;

	private static int itemCount;

	private static int actionCode;

	private static int worldIndex;

	public static boolean achievementDone;

	private static boolean advanceRequested;

	private static int dialogParam;

	private static boolean loading;

	private static Sprite backButton;

	private static Graphics graphics = null;

	private static boolean resourcesLoaded = false;

	private static int moveSoundId;

	private static boolean keyRepeat;

	private static int introLength;

	/**
	 * Holds six entries, as does introDuration; both are indexed by animTicks only while animTicks
	 * is below introLength.
	 */
	private static int[] introDelay = new int[6];

	private static int[] introDuration = new int[6];

	private static byte[] slotStates = new byte[6];

	private static byte[] slotLevels = new byte[6];

	private static byte[] slotWorlds = new byte[6];

	private static int animTicks;

	private static short[][][] collisionMap = null;

	private static short[][][] levelTiles = null;

	private static Sprite[] levelSprites = null;

	private static int loadGeneration;

	private static int mapAnchor;

	private static int levelIndex2;

	private static int[] menuCursors;

	private static int maxLevel;

	private static boolean gameOver = false;

	/**
	 * Indexed as [map][node]. A move to a higher node needs the target's value to be >= -1 and the
	 * current node's value to be > -1. A move to a lower node needs the reverse, so a value of
	 * exactly -1 only lets the player in from one side, and anything below -1 blocks the node.
	 */
	private static int[][] levelFlags;

	private static int itemIndex;

	/**
	 * In screen type 10, the node the player stands on. It is copied into menuCursors[levelIndex2]
	 * at the end of every frame.
	 */
	private static int coinCount;

	/**
	 * Node-map state: 0 waits for a direction, 1 walks towards destX/destY, 3 decides what follows
	 * an arrival, and 4 runs the walkers until they finish.
	 */
	private static int levelState;

	/**
	 * Fixed-point x of the walking player (see BaseCanvas.toFixed/fromFixed), stepped towards
	 * destX; cursorY2 is the matching y.
	 */
	private static int cursorX4;

	private static int cursorY2;

	private static int destX;

	private static int destY;

	/**
	 * Set to -1 when walking towards a higher node index and to 1 when walking towards a lower
	 * one.
	 */
	private static int direction;

	/**
	 * A value of -1 means a single walker at index 0 is updated instead of pathCount walkers.
	 */
	private static int pathCount;

	private static int pathIndex;

	private static int[] hitFlags = new int[2];

	/**
	 * Set to 1 when a walk leaves the map, and turned into 2 when that walk arrives; 0 means an
	 * ordinary walk between nodes.
	 */
	private static int phase = 0;

	private static int pendingLeft;

	private static int bossFlag;

	private static int offsetX;

	private static int offsetY;

	private static int gridCols;

	private static int gridHeight;

	private static Sprite playerSprite = null;

	private static Sprite gridSprite = null;

	private static Sprite[] bubbleSprites = null;

	private static boolean dragging;

	private static int currentRow;

	private static int startX;

	private static int startY;

	private static int animTargetX;

	private static int animTargetY;

	private static Sprite gunAnim;

	private static Sprite bubbleSprite;

	private static int animState;

	private static boolean dialogOpen;

	/**
	 * stepX/stepY are the per-step increments of the line walk in screen type 12, and errorInit,
	 * errorIncMajor and errorIncMinor drive its error term. errorIncMinor itself serves as the
	 * running error.
	 */
	private static int stepX;

	private static int stepY;

	private static int errorInit;

	private static int errorIncMajor;

	private static int errorIncMinor;

	private static int cursorCol;

	private static int cursorRow;

	private static Sprite[] cells = null;

	private static int[] buttonX;

	private static int[] rangeStarts;

	private static int[] rangeEnds;

	private static int angleBase;

	private static int panelWidth;

	private static int pendingIndex;

	private static int cursorLimit;

	private static int rotationMode;

	private static int modeFlag;

	private static int overlayMode;

	private static Sprite arrowSprite = null;

	private static int pendingRow;

	private static int pendingCol;

	private static int prevSelected;

	private static int currentState = 0;

	private static boolean dirty;

	private static int[] frameDelays = null;

	private static boolean fieldDone;

	private static Sprite cursorMarker = null;

	private static Sprite buttonSprite2 = null;

	private static int menuY;

	private static int menuWidth;

	private static int[] columnXs;

	private static int firstRow;

	private static int rowEnd;

	private static Sprite[] levelButtons = null;

	private static Sprite cursorSprite5 = null;

	private static int columns;

	private static int rows;

	private static int timeLimit;

	private static int scrollX = 0;

	private static int cursorCol2 = 0;

	private static int cursorRow2 = 0;

	private static int optionCount;

	private static int viewW;

	private static int viewH;

	private static int cursorId = 257;

	private static boolean firstRun = true;

	private static int targetNode = -1;

	/**
	 * Read as eight x/y pairs, one per level, giving the top-left corners of square touch boxes of
	 * side hitSize in screen type 12.
	 */
	private static int[] baseSpeeds = {145, 305, 182, 245, 134, 245, 174, 180, 128, 171, 92, 163, 52, 135, 90, 106};

	private static int hitSize = 30;

	private static int lastNode = -1;

	private static boolean buttonDown = false;

	private static boolean editing = false;

	private static boolean dirty2 = false;

	private static int buttonIndex = 0;

	private static int moveDelay = 0;

	/**
	 * Holds 14 x/y pairs, one per node, indexed by node << 1, which matches the node limit of 14
	 * used by the map walk.
	 */
	private static int[] cellPos = new int[28];

	private static int cellWidth = 30;

	private static int cellHeight = 20;

	private static boolean leftHeld = false;

	private static boolean rightHeld = false;

	private static boolean cleared = false;

	private static boolean downHeld = false;

	private static boolean iconTopLeftHover = false;

	private static boolean iconBottomLeftHover = false;

	private static boolean iconTopRightHover = false;

	private static boolean iconBottomRightHover = false;

	private static int hoverIndex = -1;

	private static int cursorX5 = 0;

	private static int cursorY3 = 0;

	private static int cellH = 35;

	private static int cellW = 25;

	/**
	 * These offsets, measured from a node's centre, place the four arrow touch boxes. Up and down
	 * boxes are cellW wide and cellH tall; left and right boxes swap the two sizes.
	 */
	private static int iconOffsetTopLeftX = 12;

	private static int iconOffsetTopLeftY = 60;

	private static int iconOffsetBottomLeftY = 20;

	private static int iconOffsetSideY = 12;

	private static int iconOffsetLeftX = 60;

	private static int iconOffsetRightX = 25;

	static int cursorY4 = -1;

	private static int searchKey = -1;

	private static boolean hasPrevPage = false;

	private static boolean hasNextPage = false;

	private static int levelNumber = 0;

	/**
	 * A scratch array of four ints that receives bounds from getBounds as x, y, width, height.
	 * Each call overwrites it, so read it straight after the call.
	 */
	private static int[] measureBuffer = new int[4];

	private static boolean isAiming = true;

	public static Animation[] sprites2;

	/**
	 * Direction of the panel animation in screen type 20: positive runs animTime up to 1000,
	 * negative runs it down to 0, and 0 means idle.
	 */
	private static int columnCount2;

	/**
	 * Panel animation progress in milliseconds, kept within 0..1000 by screen type 20.
	 */
	private static long animTime;

	private static boolean needsRedraw;

	// ------------------------------------------------------------------
	//  Per-frame update dispatcher.  Runs the update routine for the
	//  current screen type, stored at levelTiles[worldIndex][0][1].
	// ------------------------------------------------------------------
	private static void updateScene() {
		// Screen types not listed below only get the shared sprite advance at the end of the
		// method.
		switch (levelTiles[worldIndex][0][1]) {
			case 3:
				moveSelection();
				break;
			case 10: {
				// Captured before the state switch and later handed to moveNode for every bubble.
				final int elapsed = BaseCanvas.frameTime;
				final int key = firstReleasedKey();

				switch (levelState) {
				case 0: {
					// Keys map to a link column of getNodeField: 1/8 gives 0, 2/14 gives 1, 3/10
					// gives 2 and 4/12 gives 3. A tap on an arrow box below overwrites this
					// choice.
					int dir = -1;
					switch (key) {
					case 1:
					case 8:
						dir = 0;
						break;

					case 3:
					case 10:
						dir = 2;
						break;

					case 4:
					case 12:
						dir = 3;
						break;

					case 2:
					case 14:
						dir = 1;
						break;
					}

					hoverIndex = coinCount;
					// All eight arrow flags are cleared every frame, so only the links that are
					// usable now are shown or hovered.
					leftHeld = (rightHeld = (cleared = (downHeld = (iconTopLeftHover = (iconBottomLeftHover = (iconTopRightHover = (iconBottomRightHover = false)))))));
					// Gives the current node's centre in screen space: the cellPos pair plus half
					// a cell, minus the camera. For example, node 3 with cellPos[6] = 100,
					// cellWidth 30 and offsetX 40 gives 100 + 15 - 40 = 75.
					cursorX5 = cellPos[coinCount << 1] + cellWidth / 2 - offsetX;
					cursorY3 = cellPos[(coinCount << 1) + 1] + cellHeight / 2 - offsetY;
					int neighbour;
					// getNodeField returns -1 for no link. -2 links back to the previous map. 14
					// links forward to the next map, and only when the current node's flag is > -1
					// and maxLevel is above levelIndex2. Every other value is a node on this map.
					if ((neighbour = getNodeField(coinCount, 0)) != -1) {
						switch (neighbour) {
						case -2:
							leftHeld = true;
							if (isDragWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 - iconOffsetTopLeftY, cellW, cellH)) {
								iconTopLeftHover = true;
							}
							if (isTapWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 - iconOffsetTopLeftY, cellW, cellH)) {
								dir = 0;
							}
							break;

						case 14:
							if (levelFlags[levelIndex2][coinCount] > -1 && maxLevel > levelIndex2) {
								leftHeld = true;
								if (isDragWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 - iconOffsetTopLeftY, cellW, cellH)) {
									iconTopLeftHover = true;
								}
								if (isTapWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 - iconOffsetTopLeftY, cellW, cellH)) {
									dir = 0;
								}
							}
							break;

						default:
							// Same passability rule as levelFlags: forwards needs neighbour >= -1
							// and current > -1, backwards needs neighbour > -1 and current >= -1.
							if (levelFlags[levelIndex2][neighbour] >= -1 && neighbour > coinCount && levelFlags[levelIndex2][coinCount] > -1
									|| levelFlags[levelIndex2][neighbour] > -1 && neighbour < coinCount && levelFlags[levelIndex2][coinCount] >= -1) {
								leftHeld = true;
								if (isDragWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 - iconOffsetTopLeftY, cellW, cellH)) {
									iconTopLeftHover = true;
								}
								if (isTapWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 - iconOffsetTopLeftY, cellW, cellH)) {
									dir = 0;
								}
							}
							break;
						}
					}
					if ((neighbour = getNodeField(coinCount, 1)) != -1) {
						switch (neighbour) {
						case -2:
							rightHeld = true;
							if (isDragWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 + iconOffsetBottomLeftY, cellW, cellH)) {
								iconBottomLeftHover = true;
							}
							if (isTapWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 + iconOffsetBottomLeftY, cellW, cellH)) {
								dir = 1;
							}
							break;

						case 14:
							if (levelFlags[levelIndex2][coinCount] > -1 && maxLevel > levelIndex2) {
								rightHeld = true;
								if (isDragWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 + iconOffsetBottomLeftY, cellW, cellH)) {
									iconBottomLeftHover = true;
								}
								if (isTapWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 + iconOffsetBottomLeftY, cellW, cellH)) {
									dir = 1;
								}
							}
							break;

						default:
							if (levelFlags[levelIndex2][neighbour] >= -1 && neighbour > coinCount && levelFlags[levelIndex2][coinCount] > -1
									|| levelFlags[levelIndex2][neighbour] > -1 && neighbour < coinCount && levelFlags[levelIndex2][coinCount] >= -1) {
								rightHeld = true;
								if (isDragWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 + iconOffsetBottomLeftY, cellW, cellH)) {
									iconBottomLeftHover = true;
								}
								if (isTapWithin(cursorX5 - iconOffsetTopLeftX, cursorY3 + iconOffsetBottomLeftY, cellW, cellH)) {
									dir = 1;
								}
							}
							break;
						}
					}
					if ((neighbour = getNodeField(coinCount, 2)) != -1) {
						switch (neighbour) {
						case -2:
							cleared = true;
							if (isDragWithin(cursorX5 - iconOffsetLeftX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
								iconTopRightHover = true;
							}
							if (isTapWithin(cursorX5 - iconOffsetLeftX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
								dir = 2;
							}
							break;

						case 14:
							if (levelFlags[levelIndex2][coinCount] > -1 && maxLevel > levelIndex2) {
								cleared = true;
								if (isDragWithin(cursorX5 - iconOffsetLeftX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
									iconTopRightHover = true;
								}
								if (isTapWithin(cursorX5 - iconOffsetLeftX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
									dir = 2;
								}
							}
							break;

						default:
							if (levelFlags[levelIndex2][neighbour] >= -1 && neighbour > coinCount && levelFlags[levelIndex2][coinCount] > -1
									|| levelFlags[levelIndex2][neighbour] > -1 && neighbour < coinCount && levelFlags[levelIndex2][coinCount] >= -1) {
								cleared = true;
								if (isDragWithin(cursorX5 - iconOffsetLeftX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
									iconTopRightHover = true;
								}
								if (isTapWithin(cursorX5 - iconOffsetLeftX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
									dir = 2;
								}
							}
							break;
						}
					}
					if ((neighbour = getNodeField(coinCount, 3)) != -1) {
						switch (neighbour) {
						case -2:
							downHeld = true;
							if (isDragWithin(cursorX5 + iconOffsetRightX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
								iconBottomRightHover = true;
							}
							if (isTapWithin(cursorX5 + iconOffsetRightX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
								dir = 3;
							}
							break;

						case 14:
							if (levelFlags[levelIndex2][coinCount] > -1 && maxLevel > levelIndex2) {
								downHeld = true;
								if (isDragWithin(cursorX5 + iconOffsetRightX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
									iconBottomRightHover = true;
								}
								if (isTapWithin(cursorX5 + iconOffsetRightX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
									dir = 3;
								}
							}
							break;

						default:
							if (levelFlags[levelIndex2][neighbour] >= -1 && neighbour > coinCount && levelFlags[levelIndex2][coinCount] > -1
									|| levelFlags[levelIndex2][neighbour] > -1 && neighbour < coinCount && levelFlags[levelIndex2][coinCount] >= -1) {
								downHeld = true;
								if (isDragWithin(cursorX5 + iconOffsetRightX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
									iconBottomRightHover = true;
								}
								if (isTapWithin(cursorX5 + iconOffsetRightX, cursorY3 - iconOffsetSideY, cellH, cellW)) {
									dir = 3;
								}
							}
							break;
						}
					}
					// dir comes either from the key or from the last arrow box tapped, and it is
					// checked against the same link rules again before any move starts.
					if (dir != -1) {
						final int target;
						if ((target = getNodeField(coinCount, dir)) != -1) {
							// The move sound plays whenever any link exists, even if the flag
							// checks below then refuse the move.
							sendSlotEvent(moveSoundId, 1);
						}
						switch (target) {
						case -2:
							// Leaves for the previous map, whose saved node becomes 13. The phase
							// is 1, so the walk ends in phase 2 instead of landing on a node.
							requestSlot(32);
							clearPending();
							direction = 1;
							levelIndex = levelIndex2 - 1;
							menuCursors[levelIndex] = 13;
							startMoveForward(false);
							phase = 1;
							levelState = 1;
							break;

						case -1:
							break;

						case 14:
							if (levelFlags[levelIndex2][coinCount] > -1 && maxLevel > levelIndex2) {
								requestSlot(32);
								clearPending();
								direction = -1;
								levelIndex = levelIndex2 + 1;
								// The next map's saved node is set to -1 before the move starts.
								menuCursors[levelIndex] = -1;
								levelState = 1;
								startMoveForward(false);
								phase = 1;
							}
							break;

						default:
							if (levelFlags[levelIndex2][target] >= -1 && target > coinCount && levelFlags[levelIndex2][coinCount] > -1
									|| levelFlags[levelIndex2][target] > -1 && target < coinCount && levelFlags[levelIndex2][coinCount] >= -1) {
								requestSlot(32);
								clearPending();
								// An ordinary link: the target node becomes itemIndex and its
								// centre, converted to fixed point, becomes the walk destination.
								itemIndex = target;
								if (target > coinCount) {
									direction = -1;
								} else {
									direction = 1;
								}
								destX = BaseCanvas.toFixed(getNodeX(itemIndex));
								destY = BaseCanvas.toFixed(getNodeY(itemIndex));
								moveSelector(dir);
								levelState = 1;
							}
							break;
						}
					}
					break;
				}

				case 1:
					// Each axis moves at Spacing.baseHeight units per second, scaled by the
					// frame's milliseconds, and is clamped so it never passes the destination. For
					// example, 200 units/s over 50 ms moves 10 units.
					if (cursorX4 < destX) {
						cursorX4 = BaseCanvas.min(cursorX4 += Spacing.baseHeight * BaseCanvas.frameTime / 1000, destX);
					} else if (cursorX4 > destX) {
						cursorX4 = BaseCanvas.max(cursorX4 -= Spacing.baseHeight * BaseCanvas.frameTime / 1000, destX);
					}
					if (cursorY2 < destY) {
						cursorY2 = BaseCanvas.min(cursorY2 += Spacing.baseHeight * BaseCanvas.frameTime / 1000, destY);
					} else if (cursorY2 > destY) {
						cursorY2 = BaseCanvas.max(cursorY2 -= Spacing.baseHeight * BaseCanvas.frameTime / 1000, destY);
					}
					clampCamera();
					updateCamera(false);
					playerSprite.setOffset(BaseCanvas.fromFixed(cursorX4) - offsetX, BaseCanvas.fromFixed(cursorY2) - offsetY);
					// the bubble being left switches to its leaving animation
					if (coinCount > 0 && distanceToNode(coinCount) > 35) {
						final int node = coinCount;
						final int tile = node + getStart(worldIndex);
						final int frame = bubbleSprites[node].getCurrentFrame();
						final short style = levelTiles[worldIndex][tile][11];
						// The check keeps the animation from restarting every frame. The leaving
						// animation is frame 35 + style * 7, and it later loops on 34 + style * 7;
						// style 1 gives 42 and 41.
						if (frame != 35 + style * 7 && frame != 34 + style * 7) {
							final Animation sequence = bubbleSprites[node].getSequence();
							bubbleSprites[node].setSequence(sequence);
							bubbleSprites[node].play(35 + style * 7, 1);
						}
					}
					// the bubble being approached switches to its arriving animation
					if (itemIndex > 0 && distanceToNode(itemIndex) < 35) {
						final int node = itemIndex;
						final int tile = node + getStart(worldIndex);
						final int frame = bubbleSprites[node].getCurrentFrame();
						final short style = levelTiles[worldIndex][tile][11];
						// Arriving uses 36 + style * 7 and then loops on 37 + style * 7; style 2
						// gives 50 and 51.
						if (frame != 36 + style * 7 && frame != 37 + style * 7) {
							final Animation sequence = bubbleSprites[node].getSequence();
							bubbleSprites[node].setSequence(sequence);
							bubbleSprites[node].play(36 + style * 7, 1);
						}
					}
					// The walk counts as done only when both fixed-point coordinates equal the
					// destination exactly; the min/max clamps above guarantee this is reached.
					if (cursorX4 == destX && cursorY2 == destY) {
						if (phase == 1) {
							phase = 2;
						} else if (phase == 0 && itemIndex < 14 && itemIndex >= 0) {
							coinCount = itemIndex;
							if (targetNode == -1) {
								setSoftKeys(-2, 0, false);
							} else if (coinCount == targetNode) {
								setSoftKeys(-2, 0, false);
							}
							dragging = true;
							levelState = 0;
							updateSelector();
						}
						// Landing on node 0 while heading towards higher nodes does not stop
						// there; it queues node 1 and lets state 3 start that walk.
						if (coinCount == 0 && direction == -1) {
							clearPending();
							levelState = 3;
							itemIndex = 1;
							destX = BaseCanvas.toFixed(getNodeX(1));
							destY = BaseCanvas.toFixed(getNodeY(itemIndex));
						}
					}
					break;

				// If itemIndex still differs from the current node, the walk resumes. For 14 and
				// -2 the previous destination is kept; otherwise control returns to input.
				case 3:
					if (itemIndex != coinCount) {
						clearPending();
						levelState = 1;
						if (itemIndex != 14 && itemIndex != -2) {
							destX = BaseCanvas.toFixed(getNodeX(itemIndex));
							destY = BaseCanvas.toFixed(getNodeY(itemIndex));
							updateSelectorDirection();
						}
					} else {
						setSoftKeys(-2, 0, false);
						levelState = 0;
					}
					break;

				case 4: {
					final int step = BaseCanvas.frameTime;
					// pathCount of -1 means one walker at index 0; otherwise every walker up to
					// pathCount is stepped by the same frame time.
					if (pathCount == -1) {
						updateWalker(step, 0);
					} else {
						for (int i = 0; i < pathCount; ++i) {
							updateWalker(step, i);
						}
					}
					// Stays in state 4 until pathIndex reaches pathCount.
					if (pathIndex < pathCount && pathCount > 0) {
						break;
					}
					// For the single walker, state 4 waits until hitFlags[0] returns to -1.
					// pendingLeft and bossFlag then move from 1 to 2.
					if (pathCount == -1) {
						if (hitFlags[0] != -1) {
							break;
						}
						if (pendingLeft == 1) {
							++pendingLeft;
						}
						if (bossFlag == 1) {
							++bossFlag;
						}
						pathIndex = 0;
					}
					levelState = 3;
					break;
				}

				default:
					break;
				}

				setOrigin(offsetX, offsetY);
				// Object records follow record 0 and a grid of gridCols * gridHeight entries; a 4
				// by 3 grid puts the first object at index 13.
				final int firstObject = 1 + gridCols * gridHeight;
				// The visible rectangle in map coordinates, starting at loadGeneration/mapAnchor
				// and one screen in size.
				final int viewLeft = loadGeneration;
				final int viewTop = mapAnchor;
				final int viewRight = loadGeneration + BaseCanvas.screenWidth();
				final int viewBottom = mapAnchor + BaseCanvas.screenHeight();
				// mark the platform objects that overlap the visible area
				for (int tileCount = levelTiles[worldIndex].length, i = firstObject; i < tileCount; ++i) {
					final short type;
					// Only types 5 and 11 with column 7 equal to 0 are tested. Column 8 is the
					// sprite index and columns 1 and 2 are the position that the frame bounds are
					// added to.
					if (((type = levelTiles[worldIndex][i][0]) == 5 || type == 11) && levelTiles[worldIndex][i][7] == 0) {
						final short spriteIndex = levelTiles[worldIndex][i][8];
						final short tileX = levelTiles[worldIndex][i][1];
						final short tileY = levelTiles[worldIndex][i][2];
						levelSprites[spriteIndex].getSequence().getBounds(levelSprites[spriteIndex].getCurrentFrame(), 0, 0, measureBuffer, 0);
						final int left = tileX + measureBuffer[0];
						final int top = tileY + measureBuffer[1];
						final int right = left + measureBuffer[2];
						final int bottom = top + measureBuffer[3];
						levelTiles[worldIndex][i][9] = 0;
						// Overlap test on both axes. For example, an object spanning x 90..130
						// against a view spanning 100..340 passes, because 130 > 100 and 90 <=
						// 340.
						if ((right > viewLeft && left <= viewRight || left < viewRight && right >= viewLeft)
								&& (bottom > viewTop && top <= viewBottom || top < viewBottom && bottom >= viewTop)) {
							levelTiles[worldIndex][i][9] = 1;
						}
					}
				}
				for (int i = 0; i < bubbleSprites.length; ++i) {
					moveNode(i, elapsed);
					// Node 0 is skipped. A finished leaving animation switches to its looping
					// follow-on frame, and so does a finished arriving one.
					if (bubbleSprites[i].isFinished() && i != 0) {
						final int start = getStart(worldIndex);
						final int frame = bubbleSprites[i].getCurrentFrame();
						final short style = levelTiles[worldIndex][i + start][11];
						if (frame == 35 + style * 7) {
							bubbleSprites[i].play(34 + style * 7, -1);
						}
						if (frame == 36 + style * 7) {
							bubbleSprites[i].play(37 + style * 7, -1);
						}
					}
				}
				gridSprite.advance(BaseCanvas.frameTime);
				playerSprite.advance(BaseCanvas.frameTime);
				menuCursors[levelIndex2] = coinCount;
				// dragging stays set for only one frame after an arrival.
				if (dragging) {
					dragging = false;
				}
				break;
			}
			case 12: {
				bubbleSprite.advance(BaseCanvas.frameTime);
				gunAnim.advance(BaseCanvas.frameTime);
				setPosition(worldIndex, startX, startY);
				// State 3 shows the queued messages one per frame.
				if (animState == 3) {
					if (advanceRequested || !isAiming) {
						advanceRequested = false;
						if (dialogParam == 3 || !isAiming) {
							// A skip request jumps animTicks straight to introLength, so no
							// further messages are shown.
							while (animTicks < introLength) {
								++animTicks;
							}
						}
					}
					if (animTicks < introLength) {
						columnCount2 = 1;
						// The message id is 482 plus the delay entry; an entry of 5 gives 487.
						showItemInfo(482 + introDelay[animTicks], 3, introDuration[animTicks] - 1, false);
						achievementDone = true;
						++animTicks;
					} else {
						// After the messages the map goes idle. On the first pass lastNode is
						// still -1, so it is set to the current level.
						animState = 0;
						if (lastNode == -1) {
							setSoftKeys(2, 0, false);
							lastNode = levelIndex2;
						}
					}
				}
				if (animState == 0) {
					editing = false;
					dirty2 = false;
					buttonIndex = 0;
					moveDelay = 0;
					// Touch is read only while no tapped level is pending. A level above maxLevel
					// is ignored. Hovering the current level shows frame 39 instead of 9, tapping
					// another level stores it in lastNode, and tapping the current one sets
					// buttonDown.
					if (lastNode == levelIndex2) {
						for (int i = 0; i < baseSpeeds.length / 2; ++i) {
							if (isDragWithin(baseSpeeds[i << 1], baseSpeeds[(i << 1) + 1], hitSize, hitSize) && i <= maxLevel) {
								if (lastNode == i) {
									editing = true;
								} else if (i <= maxLevel) {
									dirty2 = true;
									buttonIndex = i;
								}
							}
							if (isTapWithin(baseSpeeds[i << 1], baseSpeeds[(i << 1) + 1], hitSize, hitSize) && i <= maxLevel) {
								if (lastNode != i) {
									lastNode = i;
								} else {
									buttonDown = true;
								}
							}
						}
						if (editing) {
							setSpriteFrame(worldIndex, 39);
						} else {
							setSpriteFrame(worldIndex, 9);
						}
					}
					// Eight directions select link columns 7..14 of the current level's record: 7
					// gives 0, 1/8 give 1, 9 gives 2, 3/10 give 3, 4/12 give 4, 13 gives 5, 2/14
					// give 6 and 15 gives 7.
					int dir = -1;
					switch (firstReleasedKey()) {
					case 7:
						dir = 0;
						break;

					case 1:
					case 8:
						dir = 1;
						break;

					case 9:
						dir = 2;
						break;

					case 3:
					case 10:
						dir = 3;
						break;

					case 4:
					case 12:
						dir = 4;
						break;

					case 13:
						dir = 5;
						break;

					case 2:
					case 14:
						dir = 6;
						break;

					case 15:
						dir = 7;
						break;
					}
					// A tapped level further away is reached one level at a time. From level 2
					// with lastNode 5 the next step is 3, and lastNode is left unchanged so the
					// walk continues after each arrival.
					if (dir != -1 || lastNode != levelIndex2) {
						final int current = argIndex;
						int next = levelTiles[worldIndex][getStart(worldIndex) + current][dir + 7];
						if (dir == -1) {
							if (lastNode > levelIndex2) {
								next = levelIndex2 + 1;
							} else {
								next = levelIndex2 - 1;
							}
						}
						// Moves only along an existing link and never past maxLevel.
						if (next != -1 && next <= maxLevel) {
							argIndex = next;
							currentRow = levelIndex2;
							levelIndex2 = argIndex;
							if (dir != -1) {
								lastNode = levelIndex2;
							}
							animTargetX = levelTargetX(levelIndex2);
							animTargetY = levelTargetY(levelIndex2);
							initPathStep();
							animState = 1;
						}
					}
				}
				if (animState == 1) {
					// integer line stepping along the major axis towards the target
					int major = startX;
					int minor = startY;
					// When dialogOpen is set, y is treated as the major axis; the values are
					// swapped back after each step.
					if (dialogOpen) {
						final int swap = major;
						major = minor;
						minor = swap;
					}
					// Moves 80 steps per second, so a 50 ms frame makes 4 steps. A positive error
					// steps the minor axis and adds errorIncMajor; otherwise errorInit is added.
					// Reaching the exact target calls advanceLevel and stops early.
					for (int steps = 80 * BaseCanvas.frameTime / 1000, i = 0; i < steps; ++i) {
						major += stepX;
						if (errorIncMinor > 0) {
							errorIncMinor += errorIncMajor;
							minor += stepY;
						} else {
							errorIncMinor += errorInit;
						}
						if (dialogOpen) {
							startX = minor;
							startY = major;
						} else {
							startX = major;
							startY = minor;
						}
						if (startX == animTargetX && startY == animTargetY) {
							advanceLevel();
							break;
						}
					}
				}
				// State 2 waits for bubbleSprite to finish, then heads for the next level with
				// animation 27 + maxLevel looping.
				if (animState == 2 && bubbleSprite.isFinished()) {
					animTargetX = levelTargetX(++levelIndex2);
					animTargetY = levelTargetY(levelIndex2);
					initPathStep();
					bubbleSprite.play(27 + maxLevel, -1);
					animState = 1;
				}
				break;
			}
			case 13: {
				updateState();
				final int oldCol = cursorCol;
				final int oldRow = cursorRow;
				// Two 85-pixel touch boxes select row 0 or row 1.
				if (isDragWithin(18, 168, 85, 85)) {
					cursorCol = 0;
					cursorRow = 0;
				} else if (isDragWithin(138, 168, 85, 85)) {
					cursorCol = 0;
					cursorRow = 1;
				}
				final int key;
				if ((key = firstReleasedKey()) != 0) {
					switch (key) {
					case 3:
					case 10:
						--cursorRow;
						break;

					case 4:
					case 12:
						++cursorRow;
						break;

					case 1:
					case 8:
						--cursorCol;
						break;

					case 2:
					case 14:
						++cursorCol;
						break;
					}
				}
				// The column always ends at 0 and the row within 0..1, so only two cells can be
				// chosen.
				if (cursorCol < 0) {
					cursorCol = 0;
				} else if (cursorCol > 0) {
					cursorCol = 0;
				}
				if (cursorRow < 0) {
					cursorRow = 0;
				} else if (cursorRow > 1) {
					cursorRow = 1;
				}
				// On a change, the soft key depends on isDone, and the marker moves to the record
				// at start + row + col * 2.
				if (oldCol != cursorCol || cursorRow != oldRow) {
					if (isDone()) {
						setSoftKeys(2, 0, false);
					} else {
						setSoftKeys(2, -1, false);
					}
					final int start = getStart(worldIndex);
					final short x = levelTiles[worldIndex][start + cursorRow + (cursorCol << 1)][1];
					final short y = levelTiles[worldIndex][start + cursorRow + (cursorCol << 1)][2];
					setPosition(worldIndex, x, y);
				}
				// Exactly three cell sprites are advanced, so cells needs at least three entries.
				for (int i = 0; i < 3; ++i) {
					cells[i].advance(BaseCanvas.frameTime);
				}
				break;
			}
			case 14:
				switch (currentState) {
				case 1:
					// Waits for fieldDone and then for the cursorLimit countdown to pass below
					// zero before moving on to the next message.
					if (fieldDone && (cursorLimit -= BaseCanvas.frameTime) < 0) {
						++animTicks;
						switch (currentState) {
						case 1:
							// Ticks 0..4 select a frame-delay table from Canvas2; any other tick
							// keeps the previous table.
							switch (animTicks) {
							case 0:
								frameDelays = Canvas2.step0;
								break;

							case 1:
								frameDelays = Canvas2.step1;
								break;

							case 2:
								frameDelays = Canvas2.step2;
								break;

							case 3:
								frameDelays = Canvas2.step3;
								break;

							case 4:
								frameDelays = Canvas2.step4;
								break;
							}
							break;

						default:
							break;
						}
						if (advanceRequested) {
							advanceRequested = false;
							if (dialogParam == 3) {
								while (animTicks < introLength) {
									++animTicks;
								}
							}
						}
						// While messages remain, the next one is shown. The countdown is 5000 ms
						// if the table has entries, otherwise 0, which advances on the next frame.
						if (animTicks < introLength) {
							columnCount2 = 1;
							animTime = 0L;
							showItemInfo(introDelay[animTicks], 3, introDuration[animTicks] - 1, false);
							achievementDone = true;
							if (frameDelays.length > 0) {
								cursorLimit = 5000;
							} else {
								cursorLimit = 0;
							}
						} else {
							// After the last message the field resets and the screen returns to
							// state 0.
							dirty = false;
							fieldDone = false;
							setSoftKeys(2, 0, false);
							currentState = 0;
							resetState2();
						}
					}
					break;

				default: {
					if (currentState == 0) {
						// pendingCol and pendingRow return to -1 once their sprites finish, so
						// they mark animations still running.
						if (pendingCol != -1 && levelSprites[pendingCol].isFinished()) {
							pendingCol = -1;
						}
						if (pendingRow != -1 && levelSprites[pendingRow].isFinished()) {
							pendingRow = -1;
						}
					}
					// Keys 3/10 give 0, 1/8 give 1, 4/12 give 2 and 2/14 give 3; these select link
					// columns 5..8 of the current item's record.
					int dir = -1;
					switch (firstReleasedKey()) {
					case 1:
					case 8:
						dir = 1;
						break;

					case 2:
					case 14:
						dir = 3;
						break;

					case 3:
					case 10:
						dir = 0;
						break;

					case 4:
					case 12:
						dir = 2;
						break;
					}

					int selected = argIndex;
					// The first matching touch zone wins, and it picks items 0 to 4.
					if (isDragWithin(180, 130, 50, 110)) {
						selected = 0;
					} else if (isDragWithin(40, 318, 52, 90)) {
						selected = 2;
					} else if (isDragWithin(123, 333, 76, 70)) {
						selected = 3;
					} else if (isDragWithin(15, 220, 58, 75)) {
						selected = 1;
					} else if (isDragWithin(98, 115, 58, 98)) {
						selected = 4;
					}

					// restart the animation of the item being left, then of the new one
					if (selected != argIndex) {
						final int start = getStart(worldIndex);
						final short oldEntry = levelTiles[worldIndex][start + argIndex][4];
						// The leaving sprite is found with findEntry(entry, 5) and the arriving
						// one with findEntry(entry, 0). In both cases column 8 of the following
						// collisionMap row gives the sprite index.
						final int oldOffset = findEntry(oldEntry, 5);
						final short oldSprite = collisionMap[oldEntry][oldOffset + 1][8];
						final Animation oldSequence = levelSprites[oldSprite].getSequence();
						final int oldFrame = levelSprites[oldSprite].getCurrentFrame();
						levelSprites[oldSprite].setSequence(oldSequence);
						levelSprites[oldSprite].play(oldFrame, 1);
						pendingRow = oldSprite;
						prevSelected = argIndex;
						argIndex = selected;
						final short newEntry = levelTiles[worldIndex][start + argIndex][4];
						final int newOffset = findEntry(newEntry, 0);
						final short newSprite = collisionMap[newEntry][newOffset + 1][8];
						final Animation newSequence = levelSprites[newSprite].getSequence();
						final int newFrame = levelSprites[newSprite].getCurrentFrame();
						levelSprites[newSprite].setSequence(newSequence);
						levelSprites[newSprite].play(newFrame, 1);
						pendingCol = newSprite;
					}

					// A key moves along the chosen link column when it is not -1, restarting the
					// old and new sprites in the same way as a touch change.
					if (dir != -1) {
						final int current = argIndex;
						final int start = getStart(worldIndex);
						final short next = levelTiles[worldIndex][start + current][dir + 5];
						if (next != -1) {
							final int start2 = getStart(worldIndex);
							final short oldEntry = levelTiles[worldIndex][start2 + argIndex][4];
							final int oldOffset = findEntry(oldEntry, 5);
							final short oldSprite = collisionMap[oldEntry][oldOffset + 1][8];
							final Animation oldSequence = levelSprites[oldSprite].getSequence();
							final int oldFrame = levelSprites[oldSprite].getCurrentFrame();
							levelSprites[oldSprite].setSequence(oldSequence);
							levelSprites[oldSprite].play(oldFrame, 1);
							pendingRow = oldSprite;
							prevSelected = argIndex;
							argIndex = next;
							final short newEntry = levelTiles[worldIndex][start2 + argIndex][4];
							final int newOffset = findEntry(newEntry, 0);
							final short newSprite = collisionMap[newEntry][newOffset + 1][8];
							final Animation newSequence = levelSprites[newSprite].getSequence();
							final int newFrame = levelSprites[newSprite].getCurrentFrame();
							levelSprites[newSprite].setSequence(newSequence);
							levelSprites[newSprite].play(newFrame, 1);
							pendingCol = newSprite;
						}
					}
					break;
				}
				}
				break;

			case 16: {
				// The previous and next buttons are 30-pixel boxes at (50,402) and (155,402).
				// Hovering lights them, and a tap sets cursorId to 3 or 4.
				if (isDragWithin(50, 402, 30, 30)) {
					hasPrevPage = true;
				} else {
					hasPrevPage = false;
				}
				if (isDragWithin(155, 402, 30, 30)) {
					hasNextPage = true;
				} else {
					hasNextPage = false;
				}
				if (isTapWithin(50, 402, 30, 30)) {
					cursorId = 3;
				}
				if (isTapWithin(155, 402, 30, 30)) {
					cursorId = 4;
				}
				// Keys move the page but keep it within 0..itemCount-1.
				switch (firstReleasedKey()) {
				case 3:
				case 10:
					if (currentPage > 0) {
						--currentPage;
					}
					break;

				case 4:
				case 12:
					if (currentPage < itemCount - 1) {
						++currentPage;
					}
					break;
				}
				if (cursorMarker != null) {
					// The sprite's sequence is fed columnXs[currentPage] before playing; null
					// sprites are skipped.
					cursorMarker.getSequence().readCommand(columnXs[currentPage]);
					cursorMarker.play(currentPage + menuY, -1);
					cursorMarker.advance(BaseCanvas.frameTime);
				}
				if (buttonSprite2 != null) {
					buttonSprite2.getSequence().readCommand(columnXs[currentPage]);
					buttonSprite2.play(menuWidth, -1);
					buttonSprite2.advance(BaseCanvas.frameTime);
				}
				// Records 9 and 10 get their column-9 flag from the page: the first page clears 9,
				// and the last page clears 10.
				if (currentPage == 0) {
					levelTiles[worldIndex][9][9] = 0;
					levelTiles[worldIndex][10][9] = 1;
				} else {
					levelTiles[worldIndex][9][9] = 1;
					if (currentPage < itemCount - 1) {
						levelTiles[worldIndex][10][9] = 1;
					} else {
						levelTiles[worldIndex][10][9] = 0;
					}
				}
				break;
			}

			case 19: {
				if (isDragWithin(50, 402, 30, 30)) {
					hasPrevPage = true;
				} else {
					hasPrevPage = false;
				}
				if (isDragWithin(155, 402, 30, 30)) {
					hasNextPage = true;
				} else {
					hasNextPage = false;
				}
				if (isTapWithin(50, 402, 30, 30)) {
					cursorId = 3;
				}
				if (isTapWithin(155, 402, 30, 30)) {
					cursorId = 4;
				}
				switch (firstReleasedKey()) {
				case 3:
				case 10:
					--currentPage;
					break;

				case 4:
				case 12:
					++currentPage;
					break;
				}
				// Only two pages exist: page 0 uses firstRow 0 and rowEnd 13, page 1 uses 13 and
				// itemCount.
				if ((currentPage = clamp(currentPage, 0, 1)) == 0) {
					firstRow = 0;
					rowEnd = 13;
				} else if (currentPage == 1) {
					firstRow = 13;
					rowEnd = itemCount;
				}
				break;
			}

			case 20: {
				final int hit;
				// The range containing searchKey is accepted only if cursorY4 lies within 60 of
				// its buttonX entry. For hit 2 with buttonX[4] = 200, that means 140..260.
				if ((hit = binarySearchRange(searchKey, rangeStarts, rangeEnds)) != -1
						&& cursorY4 >= buttonX[hit << 1] - 60 && cursorY4 <= buttonX[hit << 1] + 60) {
					argIndex = hit;
				}
				if (isIdle() == 1) {
					moveSelection();
				}
				// a pending action turns the panel until it lies flat again
				if (actionCode != 0 && columnCount2 == 0) {
					clearPending();
					rotationMode = 2;
					// Speeds the turn up so the panel lies flat again. With angleBase 90, animTime
					// 500 and panelWidth 120, the angle is 150, 30 degrees remain, and 60 is
					// added, giving 180. The animation then runs backwards.
					final int angle = angleBase + (int) animTime * panelWidth / 1000;
					final int remaining = 180 - angle % 360 % 180;
					final int speed = remaining * 1000 / (int) animTime;
					panelWidth += speed;
					columnCount2 = -1;
				}
				// Forward run: when it reaches 1000 ms it stops, and the soft keys are chosen by
				// pendingIndex.
				if (columnCount2 > 0) {
					animTime += (long) BaseCanvas.frameTime;
					needsRedraw = true;
					if (animTime > 1000L) {
						animTime = 1000L;
						columnCount2 = 0;
						switch (pendingIndex) {
						case 0:
							setSoftKeys(-1, 0, false);
							break;

						case 2:
						case 5:
						case 13:
						case 18:
						case 20:
							setSoftKeys(2, 0, false);
							break;

						default:
							break;
						}
					}
				} else if (columnCount2 < 0) {
					// Backward run: on reaching 0 the pending action is applied. 4 opens
					// nextAction and 1 opens 4. 2 and 3 restart the forward run with
					// achievementDone true or false, and 3 also gives backButton sprites2[32]. The
					// action is then cleared.
					animTime -= (long) BaseCanvas.frameTime;
					needsRedraw = true;
					if (animTime <= 0L) {
						animTime = 0L;
						columnCount2 = 0;
						if (actionCode == 4) {
							setCurrentIndex(nextAction);
						} else if (actionCode == 1) {
							setCurrentIndex(4);
						} else if (actionCode == 2) {
							panelWidth = 120;
							achievementDone = true;
							columnCount2 = 1;
						} else if (actionCode == 3) {
							achievementDone = false;
							columnCount2 = 1;
							backButton.setSequence(sprites2[32]);
						}
						actionCode = 0;
					}
				}
				// A key flip turns for 700 ms, and a pending action turns until animTime hits
				// 1000; both then settle at angle 90.
				if (rotationMode == 1) {
					if ((cursorLimit -= BaseCanvas.frameTime) < 0) {
						rotationMode = 0;
						cursorLimit = 0;
						angleBase = 90;
					}
				} else if (rotationMode == 2 && animTime >= 1000L) {
					rotationMode = 0;
					cursorLimit = 0;
					angleBase = 90;
				}
				final int key;
				// Keys 1, 2, 8 and 14 only act while no turn is running. They toggle modeFlag
				// between 0 and 1 and add 180 degrees only when it becomes 1.
				if (((key = firstReleasedKey()) == 1 || key == 14 || key == 2 || key == 8) && rotationMode == 0) {
					modeFlag = ++modeFlag % 2;
					angleBase += 180 * modeFlag;
					rotationMode = 1;
					cursorLimit = 700;
				}
				if (rotationMode != 0) {
					// The angle advances panelWidth degrees per second, wrapped to 0..359; 120
					// over 50 ms adds 6.
					angleBase = (angleBase += panelWidth * BaseCanvas.frameTime / 1000) % 360;
				}
				updateRotation();
				if (achievementDone) {
					overlayMode = 0;
				} else {
					overlayMode = 1;
				}
				break;
			}

			case 22: {
				final int oldCol = cursorCol2;
				final int oldRow = cursorRow2;
				final int oldScroll = scrollX;
				// The grid holds rows >> 1 rows per page. Cell boxes are 37 by 47 at 22 + col * 40
				// and 68 + row * 65, so column 2, row 1 starts at (102,133).
				for (int row = 0; row < rows >> 1; ++row) {
					for (int col = 0; col < columns; ++col) {
						if (isDragWithin(22 + col * 40, 68 + row * 65, 37, 47)) {
							cursorRow2 = row + levelNumber * (rows >> 1);
							cursorCol2 = col;
						}
						if (isTapWithin(22 + col * 40, 68 + row * 65, 37, 47)) {
							cursorId = 11;
						}
					}
				}
				// One toggle button at (105,372) shows next if a lower page exists and previous
				// otherwise; a tap moves one page that way.
				hasPrevPage = (hasNextPage = false);
				if (isDragWithin(105, 372, 30, 30) && cursorRow2 + (rows >> 1) < rows) {
					hasNextPage = true;
				}
				if (isDragWithin(105, 372, 30, 30) && cursorRow2 - (rows >> 1) >= 0) {
					hasPrevPage = true;
				}
				if (isTapWithin(105, 372, 30, 30)) {
					if (cursorRow2 + (rows >> 1) < rows) {
						++levelNumber;
						cursorRow2 += rows >> 1;
					} else {
						--levelNumber;
						cursorRow2 -= rows >> 1;
					}
				}
				// levelNumber is recomputed from the row, so it always matches the page the cursor
				// is on.
				if (cursorRow2 < rows >> 1) {
					levelNumber = 0;
				} else if (cursorRow2 >= rows >> 1 && cursorRow2 < rows) {
					levelNumber = 1;
				}
				// Up and down stay inside the current page. Left and right wrap to the other
				// page's last or first column.
				switch (firstReleasedKey()) {
				case 1:
				case 8:
					if (cursorRow2 != rows >> 1 && cursorRow2 > 0) {
						--cursorRow2;
					}
					break;

				case 2:
				case 14:
					if (cursorRow2 != (rows >> 1) - 1 && cursorRow2 != rows - 1) {
						++cursorRow2;
					}
					break;

				case 3:
				case 10:
					if (cursorCol2 > 0) {
						--cursorCol2;
					} else if (cursorRow2 - (rows >> 1) >= 0) {
						cursorCol2 = columns - 1;
						cursorRow2 -= rows >> 1;
					}
					break;

				case 4:
				case 12:
					if (cursorCol2 < columns - 1) {
						++cursorCol2;
					} else if (cursorRow2 + (rows >> 1) < rows) {
						cursorRow2 += rows >> 1;
						cursorCol2 = 0;
					}
					break;
				}
				// Row-major index; with 5 columns, row 3 and column 2 give 17.
				argIndex = cursorRow2 * columns + cursorCol2;
				// scroll towards the page holding the selected entry
				if (argIndex < columns * rows >> 1) {
					if (scrollX > 0 && (scrollX -= timeLimit * BaseCanvas.frameTime / 1000) < 0) {
						scrollX = 0;
					}
				} else if (scrollX < BaseCanvas.screenWidth() && (scrollX += timeLimit * BaseCanvas.frameTime / 1000) > BaseCanvas.screenWidth()) {
					scrollX = BaseCanvas.screenWidth();
				}
				if (oldCol != cursorCol2 || oldRow != cursorRow2) {
					// The soft key depends on tileTypeAt for the new row, and the cursor sprite
					// takes the cell's style and bounds.
					if (tileTypeAt(cursorRow2) == 1) {
						setSoftKeys(2, 0, false);
					} else {
						setSoftKeys(2, -1, false);
					}
					final int start = getStart(worldIndex);
					final int cell = cursorRow2 * columns + cursorCol2;
					final short style = levelTiles[worldIndex][cell + start][11];
					sprites2[34].getBounds(0, 0, cell, measureBuffer, 0);
					if (cell == argIndex) {
						cursorSprite5.play(40 + style * 7, -1);
						cursorSprite5.setOffset(measureBuffer[0] - scrollX, measureBuffer[1]);
					}
				}
				for (int i = 0; i < columns * rows; ++i) {
					// Buttons are repositioned only on frames when the scroll changed, but all of
					// them are advanced every frame.
					if (scrollX != oldScroll) {
						sprites2[34].getBounds(0, 0, i, measureBuffer, 0);
						levelButtons[i].setOffset(measureBuffer[0] - scrollX, measureBuffer[1]);
						if (argIndex == i) {
							cursorSprite5.setOffset(measureBuffer[0] - scrollX, measureBuffer[1]);
						}
					}
					levelButtons[i].advance(BaseCanvas.frameTime);
				}
				cursorSprite5.advance(BaseCanvas.frameTime);
				// The arrow and the draw origin follow the scroll.
				arrowSprite.setOffset(-scrollX, 0);
				setOrigin(scrollX, 0);
				break;
			}

			case 24: {
				// Works like the paged list above, but uses records viewW and viewH and a limit of
				// optionCount.
				if (currentPage == 0) {
					levelTiles[worldIndex][viewW][9] = 0;
					levelTiles[worldIndex][viewH][9] = 1;
				} else {
					levelTiles[worldIndex][viewW][9] = 1;
					if (currentPage < optionCount - 1) {
						levelTiles[worldIndex][viewH][9] = 1;
					} else {
						levelTiles[worldIndex][viewH][9] = 0;
					}
				}
				if (isDragWithin(50, 402, 30, 30)) {
					hasPrevPage = true;
				} else {
					hasPrevPage = false;
				}
				if (isDragWithin(155, 402, 30, 30)) {
					hasNextPage = true;
				} else {
					hasNextPage = false;
				}
				if (isTapWithin(50, 402, 30, 30)) {
					cursorId = 3;
				}
				if (isTapWithin(155, 402, 30, 30)) {
					cursorId = 4;
				}
				switch (firstReleasedKey()) {
				case 3:
				case 10:
					if (currentPage > 0) {
						--currentPage;
					}
					break;

				case 4:
				case 12:
					if (currentPage < optionCount - 1) {
						++currentPage;
					}
					break;
				}
				break;
			}

			default:
				break;
		}
		// Runs after every screen type, so level sprites keep animating whichever screen is
		// active.
		for (int i = 0; i < levelSprites.length; ++i) {
			if (levelSprites[i] != null) {
				levelSprites[i].advance(BaseCanvas.frameTime);
			}
		}
	}

}

/*
 * Draws and drives a world map screen on which a marker moves between up to 14 nodes joined by
 * dotted lines. Node positions, exits and background ids come from the mapNodes table, and every
 * state is kept in static fields that the methods read and write in turn. createMapSprites must
 * run before any method that positions or draws sprites, and releaseMapSprites drops those sprites
 * again. Entering and leaving the map animates a dotted path toward a point just beyond a map
 * edge, one 8-pixel dot at a time. A camera moves in whole-screen background pages, and the page
 * after the current one is rendered ahead of time.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Updatable {
    private static int mapTimer;
    private static int mapTick;
    private static boolean mapStarted;
    private static boolean mapShown;
    private static boolean mapPaused = false;
    private static boolean mapNeedsRedraw = true;
    private static int loadCursor;
    private static int maxWorldToLoad;
    private static Sprite mapCursor = null;
    private static byte[] mapData;
    private static byte[] progressData;
    private static boolean mapLoaded = false;
    private static int[] mapValues = new int[50];
    private static boolean mapReady;
    private static int currentWorld;
    private static boolean mapChanged;
    private static Image backgroundImage;
    private static Graphics backgroundGraphics;
    private static Image nextBackgroundImage;
    private static Graphics nextBackgroundGraphics;
    private static int entryCount;
    /**
     * Entry arrays hold at most 6 entries, and loadWorldEntries keeps to that limit by resetting
     * any larger count it reads to 0.
     */
    private static int[] entryXs = new int[6];
    private static int[] entryYs = new int[6];
    private static int[] entryValues = new int[6];
    private static byte[] entryTypes = new byte[6];
    // Per world and node: [1] x, [2] y, [5] next exit, [6] back exit, [8] background, [9] exit mark, [11] node type
    private static short[][][] mapNodes = null;
    private static Sprite[] backgroundSprites = null;
    private static int selectedLevel;
    private static int lastLevel;
    private static boolean mapBusy = false;
    private static int[][] levelStatus;
    private static int targetNode;
    private static int playerNode;
    private static int playerState;
    private static int playerX;
    private static int playerY;
    private static int targetX;
    private static int targetY;
    private static int moveDirection;
    private static int pathCount;
    private static int finishedPaths;
    /**
     * Holds node pairs (from, to) for each animated path, so path p uses slots 2p and 2p+1;
     * drawMap draws that pair as a finished connection once the path's step is -1.
     */
    private static int[] pathEnds = new int[8];
    /**
     * These four arrays are indexed by path slot 0 or 1: the current dot count (-1 once done), the
     * last step index, and the signed per-dot offsets of 8, 0 or -8 on each axis.
     */
    private static int[] pathStep = new int[2];
    private static int[] pathLength = new int[2];
    private static int[] pathStepX = new int[2];
    private static int[] pathStepY = new int[2];
    private static int mapPhase = 0;
    private static int entryPathState;
    private static int exitPathState;
    private static int cameraX;
    private static int cameraY;
    private static int screensAcross;
    private static int screensDown;
    private static int scrollAxis;
    private static Sprite arrowSprite = null;
    private static Sprite labelSprite = null;
    private static Sprite statusSprite = null;
    private static Sprite playerSprite = null;
    private static Sprite[] pathSprites = null;
    private static Sprite[] nodeSprites = null;
    private static boolean inputLocked;
    private static int currentScreen;
    private static int cameFromLevel;
    private static int mapMode;
    private static int returnMode;
    private static int pendingDialog = -1;
    private static int celebrateLevel = -1;
    private static boolean nodeTouched = false;
    // Hit rectangles of the nodes: left and top for each node
    private static int[] nodeRects = new int[28];
    private static int nodeWidth = 30;
    private static int nodeHeight = 20;
    private static boolean keyLeft = false;
    private static boolean keyRight = false;
    private static boolean keyUp = false;
    private static boolean keyDown = false;
    private static boolean keyFire = false;
    private static boolean keySoftLeft = false;
    private static boolean keySoftRight = false;
    /**
     * Scratch buffer shared by drawNodeInfo (frame bounds) and drawMap (neighbour list), so it is
     * valid only until the next call that fills it.
     */
    private static int[] tempValues = new int[4];
    public static SpriteSheet[] sheets;

    /**
     * Must run after currentWorld is set and before any drawing, since every draw and update
     * method dereferences the sprites created here. Node sprites and hit rectangles use indices
     * relative to firstNode, so node first+3 lands in nodeSprites[3] and nodeRects[6..7].
     */
    private static void createMapSprites() {
        setDrawMode(0);
        int width = BaseCanvas.screenWidth();
        int height = BaseCanvas.screenHeight();
        int savedWidth = width;
        // Off-screen buffer one screen in size, which refreshBackground fills with the background
        // page that follows the current one.
        nextBackgroundGraphics = (nextBackgroundImage = Image.createImage(width, height)).getGraphics();
        nodeSprites = new Sprite[14];
        int first = firstNode(currentWorld);
        int last = lastNode(currentWorld);
        playerSprite = new Sprite(sheets[62], 0, 0);
        labelSprite = new Sprite(sheets[9], 0, 0);
        statusSprite = new Sprite(sheets[27], 0, 0);
        arrowSprite = new Sprite(sheets[9], 0, 0);
        pathSprites = new Sprite[2];
        for (int k = 0; k < pathSprites.length; k++) {
            pathSprites[k] = new Sprite(sheets[9], 0, 0);
        }
        short startX = mapNodes[currentWorld][first][1];
        short startY = mapNodes[currentWorld][first][2];
        // Each hit rectangle is stored as its top-left corner: the node centre minus half of the
        // 30x20 node size, e.g. a node at (100, 60) gives (85, 50).
        nodeRects[0] = startX - nodeWidth / 2;
        nodeRects[1] = startY - nodeHeight / 2;
        nodeSprites[0] = new Sprite(sheets[9], startX, startY);
        nodeSprites[0].setAnimation(30, -1);
        for (int node = first + 1; node <= last; node++) {
            short x = mapNodes[currentWorld][node][1];
            short y = mapNodes[currentWorld][node][2];
            // The subtraction binds tighter than the shift, so this is (node - first) * 2, two
            // ints per node.
            nodeRects[node - first << 1] = x - nodeWidth / 2;
            nodeRects[(node - first << 1) + 1] = y - nodeHeight / 2;
            short type = mapNodes[currentWorld][node][11];
            nodeSprites[node - first] = new Sprite(sheets[9], x, y);
            // Each node type takes a block of 7 animations starting at 34, so type 2 plays
            // animation 48; the first node always plays animation 30 regardless of its type.
            nodeSprites[node - first].setAnimation(34 + type * 7, -1);
        }
    }

    private static void releaseMapSprites() {
        for (int k = 0; k < nodeSprites.length; k++) {
            nodeSprites[k] = null;
        }
        for (int k = 0; k < pathSprites.length; k++) {
            pathSprites[k] = null;
        }
        arrowSprite = null;
        labelSprite = null;
        statusSprite = null;
        playerSprite = null;
        nextBackgroundImage = null;
        nextBackgroundGraphics = null;
    }

    /**
     * Converts the node's map position to screen coordinates by subtracting the camera, then
     * advances its animation by delta; index is relative to firstNode.
     */
    private static void updateNodeSprite(int index, int delta) {
        int first = firstNode(currentWorld);
        short x = mapNodes[currentWorld][first + index][1];
        short y = mapNodes[currentWorld][first + index][2];
        nodeSprites[index].setPosition(x - cameraX, y - cameraY);
        nodeSprites[index].update(delta);
    }

    /**
     * Chooses the exit by moveDirection: 1 takes the current node's next exit and sets targetNode
     * to -2, and any other value takes its back exit with targetNode 14. Both values fall outside
     * the 0..13 node range, marking a target off the map.
     */
    private static void startLeaving(boolean drawPath) {
        mapPhase = 1;
        int exit;
        if (moveDirection == 1) {
            targetNode = -2;
            exit = nodeNextExit(playerNode);
        } else {
            targetNode = 14;
            exit = nodeBackExit(playerNode);
        }
        // The target starts at the player's node in fixed point, and then only the axis that the
        // exit crosses is moved 30 pixels past the map edge.
        targetX = BaseCanvas.toFixed(nodeX(playerNode));
        targetY = BaseCanvas.toFixed(nodeY(playerNode));
        // Target lies just outside the map edge the exit points to
        switch (exit) {
            case 0:
                targetY = BaseCanvas.toFixed(-30);
                break;
            case 1:
                targetY = BaseCanvas.toFixed(screensDown * BaseCanvas.screenHeight() + 30);
                break;
            case 2:
                targetX = BaseCanvas.toFixed(-30);
                break;
            case 3:
                targetX = BaseCanvas.toFixed(screensAcross * BaseCanvas.screenWidth() + 30);
                break;
            default:
                break;
        }
        // With drawPath the move becomes an animated dotted path in slot 0 (playerState 4), and
        // pathCount -1 tells drawMap to draw only that slot; otherwise the player walks directly
        // in state 1 under an arrow for the exit.
        if (drawPath) {
            pathCount = -1;
            exitPathState = 1;
            startPath(0, BaseCanvas.fromFixed(playerX), BaseCanvas.fromFixed(playerY), BaseCanvas.fromFixed(targetX), BaseCanvas.fromFixed(targetY));
            playerState = 4;
            return;
        }
        playerState = 1;
        setArrowDirection(exit);
    }

    /**
     * Places the player just outside the map edge that the entry node's exit points to, with the
     * target set to the node itself, so the following movement runs inward. Moving backward (-1)
     * enters at node 0 through its next exit, and any other direction enters at node 13 through
     * its back exit.
     */
    private static void startArriving(boolean instant) {
        int arrow = 0;
        int exit;
        if (moveDirection == -1) {
            targetNode = 0;
            exit = nodeNextExit(0);
        } else {
            targetNode = 13;
            exit = nodeBackExit(13);
        }
        playerX = BaseCanvas.toFixed(nodeX(targetNode));
        playerY = BaseCanvas.toFixed(nodeY(targetNode));
        targetX = playerX;
        targetY = playerY;
        // The player enters from outside the map edge the exit points to
        switch (exit) {
            case 0:
                // The arrow points the opposite way to the exit, inward: a top exit (0) gives
                // arrow 1, and a left exit (2) gives arrow 3.
                arrow = 1;
                playerY = BaseCanvas.toFixed(-30);
                break;
            case 1:
                arrow = 0;
                playerY = BaseCanvas.toFixed(screensDown * BaseCanvas.screenHeight() + 30);
                break;
            case 2:
                arrow = 3;
                playerX = BaseCanvas.toFixed(-30);
                break;
            case 3:
                arrow = 2;
                playerX = BaseCanvas.toFixed(screensAcross * BaseCanvas.screenWidth() + 30);
                break;
            default:
                break;
        }
        // The camera is centred on the off-map start point, and the background is redrawn with
        // force because the camera may have jumped to another page.
        centerCamera();
        refreshBackground(true);
        setArrowDirection(arrow);
    }

    /**
     * Works out which screen-sized page the camera is on along the scroll axis (0 means
     * horizontal), e.g. cameraX 250 with a 240-pixel width gives page 1. It redraws only when the
     * page changes or force is set. The page's background and variant come from row 1 + page of
     * the world's table, read without the firstNode offset.
     */
    private static void refreshBackground(boolean force) {
        int screen;
        if (scrollAxis == 0) {
            screen = cameraX / BaseCanvas.screenWidth();
        } else {
            screen = cameraY / BaseCanvas.screenHeight();
        }
        if (screen != currentScreen || force) {
            currentScreen = screen;
            short variant;
            // A negative variant in field 6 falls back to variant 0.
            if ((variant = mapNodes[currentWorld][1 + currentScreen][6]) < 0) {
                variant = 0;
            }
            short background = mapNodes[currentWorld][1 + currentScreen][8];
            setDrawMode(0);
            // The shared canvas graphics is pointed at the background buffer for the draw and
            // reset to null afterward, so later drawing does not land in the buffer.
            BaseCanvas.setGraphics(backgroundGraphics);
            BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
            if (backgroundSprites[background].getSheet().getVariant() != variant) {
                backgroundSprites[background].getSheet().setVariant(variant);
            }
            backgroundSprites[background].setPosition(0, 0);
            backgroundSprites[background].draw();
            BaseCanvas.setGraphics((Graphics) null);
            // The look-ahead buffer is cleared to black first, so on the last page it stays black
            // instead of keeping an older page.
            nextBackgroundGraphics.setColor(0);
            nextBackgroundGraphics.fillRect(0, 0, nextBackgroundImage.getWidth(), nextBackgroundImage.getHeight());
            // Pre-render the following screen, if there is one
            if (currentScreen < BaseCanvas.max(screensAcross, screensDown) - 1) {
                short nextBackground = mapNodes[currentWorld][1 + currentScreen + 1][8];
                BaseCanvas.setGraphics(nextBackgroundGraphics);
                backgroundSprites[nextBackground].setPosition(0, 0);
                backgroundSprites[nextBackground].draw();
                BaseCanvas.setGraphics((Graphics) null);
            }
        }
    }

    /**
     * Node accessors add firstNode(currentWorld) to a relative index, so index 0 is the world's
     * first node. The exit fields hold 0 top, 1 bottom, 2 left and 3 right, as the edge handling
     * in startLeaving shows, and -1 where there is no exit.
     */
    private static int nodeX(int index) {
        int first = firstNode(currentWorld);
        short value;
        return value = mapNodes[currentWorld][first + index][1];
    }

    /**
     * Links are read from field 7 onward, so slot 0 is field 7.
     */
    private static int nodeLink(int index, int slot) {
        int first = firstNode(currentWorld);
        short value;
        return value = mapNodes[currentWorld][first + index][slot + 7];
    }

    private static int nodeY(int index) {
        int first = firstNode(currentWorld);
        short value;
        return value = mapNodes[currentWorld][first + index][2];
    }

    private static int nodeBackExit(int index) {
        int first = firstNode(currentWorld);
        short value;
        return value = mapNodes[currentWorld][first + index][6];
    }

    private static int nodeNextExit(int index) {
        int first = firstNode(currentWorld);
        short value;
        return value = mapNodes[currentWorld][first + index][5];
    }

    /**
     * Uses the next exit when there is no back exit or the player is moving forward, as long as a
     * next exit exists. Animation is exit + 1, so "no exit" (-1) maps to animation 0.
     */
    private static void updateArrow() {
        int exit = nodeBackExit(playerNode);
        int nextExit = nodeNextExit(playerNode);
        if ((exit <= -1 || moveDirection > 0) && nextExit >= 0) {
            exit = nextExit;
        }
        arrowSprite.setAnimation(exit + 1, -1);
    }

    /**
     * Skips nodes below 0, such as the off-map target -2 used while leaving.
     */
    private static void showMoveArrow() {
        if (playerNode >= 0) {
            int exit;
            if (moveDirection == -1) {
                exit = nodeBackExit(playerNode);
            } else {
                exit = nodeNextExit(playerNode);
            }
            setArrowDirection(exit);
        }
    }

    /**
     * Arrow animations for the four directions start at 5, so direction 3 plays animation 8.
     */
    private static void setArrowDirection(int direction) {
        arrowSprite.setAnimation(direction + 5, -1);
    }

    /**
     * Returns the larger of the horizontal and vertical pixel gaps rather than a true distance.
     * For a player at (100, 50) and a node at (90, 80) the gaps are 10 and 30, so it returns 30.
     */
    private static int distanceToNode(int index) {
        int first = firstNode(currentWorld);
        short x = mapNodes[currentWorld][first + index][1];
        short y = mapNodes[currentWorld][first + index][2];
        int dx = BaseCanvas.fromFixed(playerX) - x;
        int dy = BaseCanvas.fromFixed(playerY) - y;
        if (BaseCanvas.abs(dx) > BaseCanvas.abs(dy)) {
            return BaseCanvas.abs(dx);
        }
        return BaseCanvas.abs(dy);
    }

    /**
     * Centres the view on the player and clamps it to the map. With a 240-pixel screen and 3
     * screens across, a player at x 700 gives 580, which is clamped to 480, and x 20 gives -100,
     * which is clamped to 0.
     */
    private static void centerCamera() {
        cameraX = BaseCanvas.fromFixed(playerX) - (BaseCanvas.screenWidth() >> 1);
        int maxX = (screensAcross - 1) * BaseCanvas.screenWidth();
        cameraX = clamp(cameraX, 0, maxX);
        cameraY = BaseCanvas.fromFixed(playerY) - (BaseCanvas.screenHeight() >> 1);
        int maxY = (screensDown - 1) * BaseCanvas.screenHeight();
        cameraY = clamp(cameraY, 0, maxY);
    }

    /**
     * Node labels are drawn only while the player stands still (state 0) and no dialog is pending.
     * Node 0 has its own label, and nodes 1..13 get a type label plus a status icon when their
     * status is 0 or more.
     */
    private static void drawNodeInfo(boolean showTitle) {
        if (playerState == 0 && pendingDialog == -1) {
            if (playerNode == 0) {
                labelSprite.setAnimation(31, -1);
                labelSprite.getSheet().getFrameBounds(31, labelSprite.getFrame(), 0, tempValues, 0, true);
                labelSprite.setAnimation(31, -1);
                // The frame bounds written into tempValues are used to centre the label
                // horizontally and lift it 27 pixels above the bottom edge.
                labelSprite.setPosition((BaseCanvas.screenWidth() >> 1) - tempValues[0] - (tempValues[2] >> 1), BaseCanvas.screenHeight() - tempValues[1] - (tempValues[3] >> 1) - 27);
                labelSprite.draw();
            } else if (playerNode <= 13 && playerNode > 0) {
                int first = firstNode(currentWorld);
                int animation = 38 + mapNodes[currentWorld][first + playerNode][11] * 7;
                labelSprite.setAnimation(animation, -1);
                labelSprite.getSheet().getFrameBounds(animation, labelSprite.getFrame(), 0, tempValues, 0, true);
                labelSprite.setAnimation(animation, -1);
                labelSprite.setPosition((BaseCanvas.screenWidth() >> 1) - tempValues[0] - (tempValues[2] >> 1), BaseCanvas.screenHeight() - tempValues[1] - (tempValues[3] >> 1) - 27);
                labelSprite.draw();
                int status;
                if ((status = levelStatus[selectedLevel][playerNode]) >= 0) {
                    statusSprite.setAnimation(status, -1);
                    statusSprite.setPosition(MapHud.statusX, MapHud.statusY);
                    statusSprite.draw();
                }
            }
        }
        if (showTitle) {
            int textId;
            // Level titles are text ids 195 onward, one for each selected level.
            showMessage(0, -1, BaseCanvas.getText(textId = 195 + selectedLevel), true);
        }
    }

    /**
     * Draws in layers: any animated path, the entry and exit dotted lines, the connections and
     * status dots of each node, then the node sprites. Nodes at or above the player's map y are
     * drawn before the arrow and player, and the others after them. playerScreenY holds the
     * player's map y, not a screen y, and is compared with node map y values.
     */
    private static void drawMap() {
        int first = firstNode(currentWorld);
        int playerScreenY = BaseCanvas.fromFixed(playerY);
        if (playerState == 4) {
            if (pathCount == -1) {
                drawPath(0);
            } else {
                for (int path = 0; path < pathCount; path++) {
                    if (pathStep[path] == -1) {
                        int end = path << 1;
                        // A finished path (step -1) is drawn as a static connection between its
                        // stored node pair.
                        drawConnection(pathEnds[end], pathEnds[end + 1]);
                    } else {
                        drawPath(path);
                    }
                }
            }
        }
        // Dotted line from the map edge to the first node
        if (entryPathState == 2) {
            int endX = nodeX(0);
            int endY = nodeY(0);
            int startX = endX;
            int startY = endY;
            int exit;
            switch (exit = nodeNextExit(0)) {
                case 0:
                    endY = -30;
                    break;
                case 1:
                    endY = screensDown * BaseCanvas.screenHeight() + 30;
                    break;
                case 2:
                    endX = -30;
                    break;
                case 3:
                    endX = screensAcross * BaseCanvas.screenWidth() + 30;
                    break;
                default:
                    break;
            }
            // Exits 0 and 1 give a vertical dotted line (frame 59), and exits 2 and 3 a horizontal
            // one (frame 55).
            if (exit != 3 && exit != 2) {
                if (exit == 0 || exit == 1) {
                    int distance;
                    // Each dot is 8 pixels from the last in the direction of travel, and half the
                    // remainder centres the run. For a distance of -70 the step is -8, count 8 and
                    // offset -3, so dots fall at start-11 through start-67.
                    int step = (distance = endY - startY) / BaseCanvas.abs(distance) * 8;
                    int count = BaseCanvas.abs(distance / 8);
                    int rest;
                    int position = startY + ((rest = distance % 8) >> 1);
                    for (int k = 0; k < count; k++) {
                        position += step;
                        sheets[9].drawFrame(BaseCanvas.graphics, 59, startX - cameraX, position - cameraY, 0);
                    }
                }
            } else {
                int distance;
                int step = (distance = endX - startX) / BaseCanvas.abs(distance) * 8;
                int count = BaseCanvas.abs(distance / 8);
                int rest;
                int position = startX + ((rest = distance % 8) >> 1);
                for (int k = 0; k < count; k++) {
                    position += step;
                    sheets[9].drawFrame(BaseCanvas.graphics, 55, position - cameraX, startY - cameraY, 0);
                }
            }
        }
        // Dotted line from the last node to the map edge
        if (exitPathState == 2) {
            int exit = nodeBackExit(13);
            int startX = nodeX(13);
            int startY = nodeY(13);
            int endX = startX;
            int endY = startY;
            switch (exit) {
                case 0:
                    endY = -30;
                    break;
                case 1:
                    endY = screensDown * BaseCanvas.screenHeight() + 30;
                    break;
                case 2:
                    endX = -30;
                    break;
                case 3:
                    endX = screensAcross * BaseCanvas.screenWidth() + 30;
                    break;
                default:
                    break;
            }
            if (exit != 3 && exit != 2) {
                if (exit == 0 || exit == 1) {
                    int distance;
                    int step = (distance = endY - startY) / BaseCanvas.abs(distance) * 8;
                    int count = BaseCanvas.abs(distance / 8);
                    int rest;
                    int position = startY + ((rest = distance % 8) >> 1);
                    for (int k = 0; k < count; k++) {
                        position += step;
                        sheets[9].drawFrame(BaseCanvas.graphics, 59, startX - cameraX, position - cameraY, 0);
                    }
                }
            } else {
                int distance;
                int step = (distance = endX - startX) / BaseCanvas.abs(distance) * 8;
                int count = BaseCanvas.abs(distance / 8);
                int rest;
                int position = startX + ((rest = distance % 8) >> 1);
                for (int k = 0; k < count; k++) {
                    position += step;
                    sheets[9].drawFrame(BaseCanvas.graphics, 55, position - cameraX, startY - cameraY, 0);
                }
            }
        }
        // During an animated path (state 4) the player's node skips its connections, leaving that
        // stretch to the path animation.
        for (int node = 0; node < nodeSprites.length; node++) {
            if (playerState == 4) {
                if (node != playerNode) {
                    int linkCount = neighbors(node, tempValues);
                    for (int k = 0; k < linkCount; k++) {
                        drawConnection(node, tempValues[k]);
                    }
                }
            } else {
                int linkCount = neighbors(node, tempValues);
                for (int k = 0; k < linkCount; k++) {
                    drawConnection(node, tempValues[k]);
                }
            }
            short x = mapNodes[currentWorld][first + node][1];
            short y = mapNodes[currentWorld][first + node][2];
            // Status -1 or -2 shows dot frame 47, and statuses 0..2 show frames 48..50. Node 0 is
            // always drawn with status 0, whatever the table holds.
            int status = levelStatus[selectedLevel][node];
            int frame = 47;
            if (node == 0) {
                status = 0;
            }
            switch (status) {
                case -2:
                case -1:
                    frame = 47;
                    break;
                case 0:
                case 1:
                case 2:
                    frame = status + 48;
                    break;
                default:
                    break;
            }
            sheets[9].drawFrame(BaseCanvas.graphics, frame, x - cameraX, y - cameraY, 0);
        }
        // Nodes above the player are drawn behind it, the others in front
        for (int node = 0; node < nodeSprites.length; node++) {
            short y;
            if ((y = mapNodes[currentWorld][first + node][2]) <= playerScreenY) {
                nodeSprites[node].draw();
            }
        }
        arrowSprite.draw();
        // The player sprite is drawn only while standing still, facing the exit chosen by the same
        // rule as updateArrow.
        if (playerState == 0) {
            int screenY = BaseCanvas.fromFixed(playerY);
            int screenX = BaseCanvas.fromFixed(playerX);
            int exit = nodeBackExit(playerNode);
            int nextExit = nodeNextExit(playerNode);
            if ((exit <= -1 || moveDirection > 0) && nextExit >= 0) {
                exit = nextExit;
            }
            playerSprite.setAnimation(exit + 0, -1);
            playerSprite.setPosition(screenX - cameraX, screenY - cameraY);
            playerSprite.draw();
        }
        for (int node = 0; node < nodeSprites.length; node++) {
            short y;
            if ((y = mapNodes[currentWorld][first + node][2]) > playerScreenY) {
                nodeSprites[node].draw();
            }
        }
    }

    /**
     * Sets up dotted path slot index from one map point to another. The step count is the larger
     * per-axis count of 8-pixel dots, less one, because pathStep counts from 0. For dy -70 that
     * gives 8 - 1 = 7 and a y step of -8.
     */
    private static void startPath(int index, int fromX, int fromY, int toX, int toY) {
        pathStep[index] = 0;
        int dx = toX - fromX;
        int dy = toY - fromY;
        pathLength[index] = BaseCanvas.abs(dx / 8) > BaseCanvas.abs(dy / 8) ? BaseCanvas.abs(dx / 8) : BaseCanvas.abs(dy / 8);
        pathLength[index]--;
        int restX = dx % 8;
        int restY = dy % 8;
        // Half of each axis remainder centres the dots on the span, and the starting position is
        // turned into screen space with the camera at this moment.
        int offsetX = restX >> 1;
        int offsetY = restY >> 1;
        int signX = 0;
        if (dx != 0) {
            signX = dx / BaseCanvas.abs(dx);
        }
        int signY = 0;
        if (dy != 0) {
            signY = dy / BaseCanvas.abs(dy);
        }
        pathStepX[index] = signX * 8;
        pathStepY[index] = signY * 8;
        SpriteSheet sheet = pathSprites[index].getSheet();
        pathSprites[index].setSheet(sheet);
        pathSprites[index].setPosition(fromX + offsetX - cameraX, fromY + offsetY - cameraY);
        // Played once (argument 1). A horizontal step uses animation 74 and a vertical one 73.
        pathSprites[index].setAnimation(73 + BaseCanvas.abs(pathStepX[index]) / 8, 1);
    }

    /**
     * Advances slot index only when its one-shot dot animation has finished. It then moves the
     * sprite one step further and replays the animation. Once the step count passes pathLength,
     * the slot is marked -1 and finishedPaths goes up by one, so a caller can compare that counter
     * with the number of paths.
     */
    private static void updatePath(int delta, int index) {
        pathSprites[index].update(delta);
        if (pathStep[index] != -1 && pathSprites[index].isFinished()) {
            pathStep[index]++;
            if (pathStep[index] > pathLength[index]) {
                finishedPaths++;
                pathStep[index] = -1;
                return;
            }
            SpriteSheet sheet = pathSprites[index].getSheet();
            int x = pathSprites[index].x + pathStepX[index];
            int y = pathSprites[index].y + pathStepY[index];
            pathSprites[index].setSheet(sheet);
            pathSprites[index].setPosition(x, y);
            pathSprites[index].setAnimation(73 + BaseCanvas.abs(pathStepX[index]) / 8, 1);
        }
    }

    /**
     * Draws the pathStep dots already laid, walking back one step at a time from the moving
     * sprite, then the sprite itself on top.
     */
    private static void drawPath(int index) {
        int x = pathSprites[index].x - pathStepX[index];
        int y = pathSprites[index].y - pathStepY[index];
        for (int k = 0; k < pathStep[index]; k++) {
            if (pathStepX[index] != 0) {
                sheets[9].drawFrame(BaseCanvas.graphics, 55, x, y, 0);
            } else {
                sheets[9].drawFrame(BaseCanvas.graphics, 59, x, y, 0);
            }
            x -= pathStepX[index];
            y -= pathStepY[index];
        }
        pathSprites[index].draw();
    }

    /**
     * Lays dots from the 'to' node toward the 'from' node. A link with any horizontal offset is
     * drawn as a horizontal run at to's y, and only links with no horizontal offset are drawn as
     * vertical runs.
     */
    private static void drawConnection(int from, int to) {
        int first = firstNode(currentWorld);
        short fromX = mapNodes[currentWorld][first + from][1];
        short fromY = mapNodes[currentWorld][first + from][2];
        short toX = mapNodes[currentWorld][first + to][1];
        short toY = mapNodes[currentWorld][first + to][2];
        int dx = fromX - toX;
        int dy = fromY - toY;
        if (dx != 0) {
            int step = dx / BaseCanvas.abs(dx) * 8;
            int count = BaseCanvas.abs(dx / 8);
            int rest;
            int position = toX + ((rest = dx % 8) >> 1);
            for (int k = 0; k < count; k++) {
                position += step;
                sheets[9].drawFrame(BaseCanvas.graphics, 55, position - cameraX, toY - cameraY, 0);
            }
        } else {
            int step = dy / BaseCanvas.abs(dy) * 8;
            int count = BaseCanvas.abs(dy / 8);
            int rest;
            int position = toY + ((rest = dy % 8) >> 1);
            for (int k = 0; k < count; k++) {
                position += step;
                sheets[9].drawFrame(BaseCanvas.graphics, 59, toX - cameraX, position - cameraY, 0);
            }
        }
    }

    /**
     * Reads each world's entry block in order, for worlds 0 through maxWorld, and every block
     * overwrites the arrays. Only the last world's entries remain, with entryCount matching them.
     */
    private static void loadWorldEntries() {
        byte[] data = BaseCanvas.loadResource(1);
        loadCursor = 0;
        int world = 0;
        entryCount = 0;
        int maxWorld = maxWorldToLoad;
        // With no progress only world 0 is read, and a limit of 8 or more reads nothing and leaves
        // entryCount at 0.
        if (progressLevel() == 0) {
            maxWorld = 0;
        }
        if (maxWorld < 8) {
            for (; world <= maxWorld; world++) {
                new StringBuffer().append("Counter ").append(world).append(" max world to load ").append(maxWorld).toString();
                // A count above the 6-slot capacity is treated as 0, and no coordinates are read
                // for that world.
                if ((entryCount = readInt(data)) > entryXs.length) {
                    entryCount = 0;
                }
                for (int k = 0; k < entryCount; k++) {
                    entryXs[k] = readShort(data);
                    entryYs[k] = readShort(data);
                }
            }
        }
    }

    /**
     * Returns 1 only in map mode 0 and 0 in every other mode.
     */
    private static int idleFlag() {
        if (mapMode == 0) {
            return 1;
        }
        return 0;
    }

    /**
     * Exits 0..3 map to rows 3..6 of the world table, and field 9 of those rows is set to mark an
     * edge as open. The back exit is marked only while selectedLevel is below lastLevel, and the
     * next exit whenever it exists.
     */
    private static void markExits() {
        int backExit = nodeBackExit(selectedLevel);
        int nextExit = nodeNextExit(selectedLevel);
        if (backExit != -1 && selectedLevel < lastLevel) {
            mapNodes[currentWorld][backExit + 3][9] = 1;
        }
        if (nextExit != -1) {
            mapNodes[currentWorld][nextExit + 3][9] = 1;
        }
    }

    /**
     * Undoes markExits by zeroing field 9 on all four exit rows.
     */
    private static void clearExitMarks() {
        for (int k = 0; k < 4; k++) {
            mapNodes[currentWorld][k + 3][9] = 0;
        }
    }

    /**
     * Marks the open exits, starts the celebration effect if this level is flagged, and picks map
     * mode 3 or 0 from returnMode. It then records an exit for the world.
     */
    private static void enterSelectedLevel() {
        markExits();
        if (celebrateLevel == selectedLevel) {
            startEffect(2, 0, false);
        }
        if (returnMode == 1) {
            mapMode = 3;
        } else {
            mapMode = 0;
        }
        int offset;
        int exit;
        // Arriving from the same or an earlier level uses the back exit, and arriving from a later
        // one uses the next exit; e.g. cameFromLevel 5 and selectedLevel 4 give offset 1, which
        // selects the next exit.
        if ((offset = cameFromLevel - selectedLevel) <= 0) {
            exit = nodeBackExit(selectedLevel);
        } else {
            exit = nodeNextExit(selectedLevel);
        }
        // With no exit in the table, level 0 falls back to exit 0 and any other level to exit 1.
        if (exit == -1) {
            if (selectedLevel == 0) {
                exit = 0;
            } else {
                exit = 1;
            }
        }
        // The exit is stored as a world value offset by 9, so exits 0..3 become 9..12.
        setWorldValue(currentWorld, exit + 9);
    }
}

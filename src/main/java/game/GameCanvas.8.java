/*
 * Keeps a tile map scrolling through a wrapping 286 by 418 pixel buffer of 13 by 19 tiles, each 22
 * pixels square, and copies the visible window to the screen in up to four pieces. Each frame,
 * renderWorld clamps the camera, refreshes the tile collections when the camera enters a new 88
 * pixel block, updates object visibility, and calls scrollTo. scrollTo redraws only the columns or
 * rows that newly came into view through redrawRegion and drawTile. The same static state also
 * drives moving streak effects, message boxes, a title band, and level entry, restart and reset,
 * which set selectedSlot, the timers and the screen.
 */
package game;

import SellaNia.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
extends Canvas
implements TextRenderer, Runnable {

    private static byte[] emptyBytes = new byte[0];
    static int centerX = 120;
    static int actionCode;
    private static int redrawFlag;
    static Sprite[] sprites;
    static Sprite font;
    static Sprite currentSprite;
    private static String versionKey = "MIDlet-Version";
    private static GameCanvas instance;
    private static boolean running = false;
    private static boolean loaded = false;
    private static boolean ready;
    static int frameCounter = 0;
    private static Image backImage;
    private static Graphics bufferGraphics;
    private static Graphics offscreenGraphics;
    static int tick;
    private static int pendingSlot;
    private static int[] gameKeys = {68, 3, 37, 22, 7, 60, 61};
    private static int[] keySet;
    private static int[] currentKeys;
    private static int[] colCacheA;
    private static int[] colCacheB;
    private static int loadIndex;
    static boolean[] flags;
    static Actor player;
    static Actor activeTarget;
    static Actor cameraTarget;
    static byte mode;
    static int camX;
    static int camY;
    private static int difficulty;
    static int selectedSlot;
    private static int bonusFlag;
    private static Actor hero;
    private static Actor camera;
    private static int hintTimer;
    private static int lastNitro;
    private static int scrollX2;
    private static int scrollY2;
    /**
     * Map column and row of the tile held at the buffer's logical top left corner, in tiles.
     */
    private static int tileOriginX;
    private static int tileOriginY;
    /**
     * Buffer column and row where tileOriginX and tileOriginY are drawn; scrollTo moves them
     * modulo 13 and 19 as the origin shifts.
     */
    private static int wrapX;
    private static int wrapY;
    /**
     * When true, the next scrollTo redraws the whole buffer instead of a strip; resetLevelState
     * sets it and scrollTo clears it.
     */
    private static boolean atEdge;
    static int lives;
    private static byte animPhaseA;
    private static byte animPhaseB;
    static int coins;
    private static int lastNudgeY;
    static int cameraOffsetX;
    static int clipWidth;
    static int bottomLimit;
    static final int[] stageTypes;
    static final int[] levelWalls;
    private static int[] levelTable;
    private static byte[] tileBytes;
    static int mapWidth;
    static int mapHeight;
    private static int cellCount;
    private static boolean dirty;
    private static int stateTimer;
    private static int stateAux;
    private static boolean levelStarted;
    private static boolean flushPending;
    private static byte[] helpText;
    private static int bannerIndex;
    static int gridOffset;
    static byte[] levelStates;
    static Actor[] objects;
    static int objectCount;
    static int cursorX;
    private static int bonusCount;
    /**
     * redrawRegion clears cellDirty for each index stored in dirtyList, up to the count kept in
     * layerCounts[2].
     */
    private static boolean[] cellDirty;
    private static int[] layerCounts;
    private static short[] dirtyList;
    /**
     * The 88 pixel camera block last passed to collectTilesInRect for layers 0 and 1, so they are
     * only recollected when the block changes.
     */
    private static int lastCellX;
    private static int lastCellY;
    private static byte characterId;
    /**
     * animateSparks uses these as the x and y of 200 streaks: the first 100 are short, the last
     * 100 are long.
     */
    private static int[] particleOffsetX;
    private static int[] hitTimers;
    /**
     * Moves toward fadeTarget by 4 per call; the streaks are drawn only while it is at least
     * fadeStep.
     */
    private static int fadeLevel;
    static int fadeTarget;
    static int fadeTime;
    private static int blinkCounter;
    private static int fadeStep;
    static int speedLimit;
    private static boolean flagA;
    private static int countdown;
    private static boolean flagB;
    private static int bestScore;
    private static short delayA;
    private static short delayB;
    private static int drawX;
    private static int elapsed;
    private static boolean bannerShown;
    private static int bannerTimer;

    /**
     * Called once per frame; fades the streak effect in or out, counts time for a repeating sound,
     * and draws and moves the streaks in the view rectangle.
     */
    private static void animateSparks() {
        // While the effect is active, the strong setting (128, step 96, limit 6) is chosen when
        // Actor.busy is set, or when phase is 20, hero frame is 61 or 62 and the stage type is 2;
        // otherwise the light setting (64, 48, 10) applies.
        if (fadeLevel != 0 && fadeTarget != 0) {
            if (!Actor.busy && (Actor.phase != 20 || hero.animFrame2 != 61 && hero.animFrame2 != 62 || stageTypes[GameCanvas.selectedSlot] != 2)) {
                fadeTarget = 64;
                fadeStep = 48;
                GameCanvas.speedLimit = 10;
            } else {
                fadeTarget = 128;
                fadeStep = 96;
                GameCanvas.speedLimit = 6;
            }
        }
        fadeTime += frameCounter;
        // Steps up by 4 and clamps, e.g. level 62 with target 64 becomes 66 and is then clamped to
        // 64.
        if (fadeLevel < fadeTarget && (fadeLevel += 4) > fadeTarget) {
            fadeLevel = fadeTarget;
        }
        if (fadeLevel > fadeTarget) {
            if ((fadeLevel -= 4) < fadeTarget) {
                fadeLevel = fadeTarget;
            }
            // Once the effect has fully faded out, the particles are cleared.
            if (fadeLevel == 0) {
                GameCanvas.clearParticles(true);
            }
        }
        if (fadeLevel != 0) {
            int p;
            int slantX;
            int slantY;
            // fadeTime keeps adding frameCounter; once fadeTime / 1000 exceeds speedLimit (for
            // limit 10, from 11000 on), blinkCounter counts down each call, plays sound 4 at 5 and
            // restarts the cycle at 0.
            if (fadeTime / 1000 > speedLimit) {
                if (--blinkCounter == 5) {
                    int sound = 4;
                    GameCanvas.playSound(4, 1);
                }
                if (blinkCounter == 0) {
                    fadeTime = 0;
                    blinkCounter = 8;
                }
            }
            // Streak direction vector; it is longer while Actor.busy is set.
            if (Actor.busy) {
                slantX = 9;
                slantY = 7;
            } else {
                slantX = 7;
                slantY = 5;
            }
            // With fadeStep 48, nothing is drawn until fadeLevel has climbed to 48 or more.
            if (fadeLevel >= fadeStep) {
                // Limits drawing to the view rectangle so streaks do not cover the rest of the
                // screen.
                offscreenGraphics.setClip(0, cameraOffsetX, clipWidth, bottomLimit);
                offscreenGraphics.setColor(9408399);
                p = 0;
                // Each short streak is a 1 by 3 head and then one slant segment, in two colours.
                while (p < 100) {
                    offscreenGraphics.drawLine(particleOffsetX[p], hitTimers[p], particleOffsetX[p] - 1, hitTimers[p] + 3);
                    ++p;
                }
                offscreenGraphics.setColor(7500402);
                p = 0;
                while (p < 100) {
                    offscreenGraphics.drawLine(particleOffsetX[p] - 1, hitTimers[p] + 3, particleOffsetX[p] - slantX, hitTimers[p] + slantY);
                    ++p;
                }
                // Each long streak is two slant segments laid end to end, so it is twice the slant
                // length.
                offscreenGraphics.setColor(11119017);
                p = 100;
                while (p < 200) {
                    offscreenGraphics.drawLine(particleOffsetX[p], hitTimers[p], particleOffsetX[p] - slantX, hitTimers[p] + slantY);
                    ++p;
                }
                offscreenGraphics.setColor(9868950);
                p = 100;
                while (p < 200) {
                    offscreenGraphics.drawLine(particleOffsetX[p] - slantX, hitTimers[p] + slantY, particleOffsetX[p] - (slantX << 1), hitTimers[p] + (slantY << 1));
                    ++p;
                }
                // Every streak moves 5 left and 18 down each frame; once it leaves the left edge
                // or passes the view bottom, it respawns just above the view top at a random x up
                // to twice clipWidth.
                p = 0;
                while (p < 200) {
                    particleOffsetX[p] = particleOffsetX[p] - 5;
                    hitTimers[p] = hitTimers[p] + 18;
                    if (particleOffsetX[p] < 0 || hitTimers[p] > cameraOffsetX + bottomLimit) {
                        particleOffsetX[p] = 0 + GameCanvas.randomInt(clipWidth << 1);
                        hitTimers[p] = cameraOffsetX + GameCanvas.randomInt(16) - 16;
                    }
                    ++p;
                }
                // Restores the full 240 by 320 clip for later drawing.
                offscreenGraphics.setClip(0, 0, 240, 320);
            }
        }
    }

    /**
     * Shifts the buffer's tile window so it covers camera pixel (x, y), and redraws only the tiles
     * that came into view. A move of 13 or more columns, or 19 or more rows, forces a full redraw.
     */
    private static void scrollTo(int x, int y) {
        int dx;
        int dy;
        int steps;
        boolean full = atEdge;
        if (!full) {
            // Camera offset from the buffer's left edge. For x 100 and origin 5, dx is -10, steps
            // is (10 + 21) / 22 = 1, so the origin becomes 4 and one new column is redrawn.
            dx = x - tileOriginX * 22;
            if (dx < 0) {
                if ((steps = (-dx + 21) / 22) >= 13) {
                    full = true;
                } else {
                    tileOriginX -= steps;
                    if ((wrapX -= steps) < 0) {
                        wrapX += 13;
                    }
                    GameCanvas.redrawRegion(tileOriginX, tileOriginY, steps, 19);
                }
            } else if (dx > 46) {
                if ((steps = (dx - 23) / 22) >= 13) {
                    full = true;
                } else {
                    tileOriginX += steps;
                    if ((wrapX += steps) >= 13) {
                        wrapX -= 13;
                    }
                    // New columns enter on the right, so the strip starts 13 - steps columns past
                    // the new origin.
                    GameCanvas.redrawRegion(tileOriginX + 13 - steps, tileOriginY, steps, 19);
                }
            }
        }
        if (!full) {
            dy = y - tileOriginY * 22;
            if (dy < 0) {
                if ((steps = (-dy + 21) / 22) >= 19) {
                    full = true;
                } else {
                    tileOriginY -= steps;
                    if ((wrapY -= steps) < 0) {
                        wrapY += 19;
                    }
                    GameCanvas.redrawRegion(tileOriginX, tileOriginY, 13, steps);
                }
            } else if (dy > 98) {
                if ((steps = (dy - 67) / 22) >= 19) {
                    full = true;
                } else {
                    tileOriginY += steps;
                    if ((wrapY += steps) >= 19) {
                        wrapY -= 19;
                    }
                    GameCanvas.redrawRegion(tileOriginX, tileOriginY + 19 - steps, 13, steps);
                }
            }
        }
        if (full) {
            // A full redraw resets the wrap to 0 and clamps the origin to the map's last window.
            // Any overshoot is put into wrapX or wrapY; with mapWidth 20 and x 400, the origin
            // becomes 7 and wrapX becomes 11.
            tileOriginX = x / 22;
            tileOriginY = y / 22;
            wrapX = 0;
            wrapY = 0;
            if (tileOriginX > mapWidth - 13) {
                wrapX = tileOriginX - (mapWidth - 13);
                tileOriginX = mapWidth - 13;
            }
            if (tileOriginY > mapHeight - 19) {
                wrapY = tileOriginY - (mapHeight - 19);
                tileOriginY = mapHeight - 19;
            }
            GameCanvas.redrawRegion(tileOriginX, tileOriginY, 13, 19);
        }
        // drawTile narrows the clip to single cells, so the full buffer clip is restored here.
        bufferGraphics.setClip(0, 0, 286, 418);
        GameCanvas.atEdge = false;
        // renderWorld uses these pixel positions to work out where the view falls inside the
        // buffer.
        GameCanvas.scrollX2 = x;
        GameCanvas.scrollY2 = y;
    }

    /**
     * Redraws map tiles in the given tile rectangle into the buffer, clipped to the current 13 by
     * 19 window. Coordinates wrap at the buffer edges.
     */
    private static void redrawRegion(int startX, int startY, int width, int height) {
        int index = 0;
        // Resets the dirty marks from the previous layer 2 collection before recollecting.
        while (index < layerCounts[2]) {
            GameCanvas.cellDirty[GameCanvas.dirtyList[index]] = false;
            ++index;
        }
        GameCanvas.layerCounts[2] = 0;
        // Converts the tile rectangle to 4 tile blocks, rounding the size up; start 9 and width 1
        // give block 2 and a count of (1 + 3) / 4 = 1.
        GameCanvas.collectTilesInRect(2, startX / 4, startY / 4, (width + 4 - 1) / 4, (height + 4 - 1) / 4);
        int endX = startX + width;
        int endY = startY + height;
        if (startX < tileOriginX) {
            startX = tileOriginX;
        }
        if (endX > tileOriginX + 13) {
            endX = tileOriginX + 13;
        }
        if (startY < tileOriginY) {
            startY = tileOriginY;
        }
        if (endY > tileOriginY + 19) {
            endY = tileOriginY + 19;
        }
        // The requested region lies wholly outside the buffer window, so there is nothing to draw.
        if (startX >= endX || startY >= endY) {
            return;
        }
        bufferGraphics.setClip(0, 0, 286, 418);
        Sprite.prepareClip(bufferGraphics);
        index = startY * GameCanvas.mapWidth;
        // Buffer pixel of the first tile. With origin 4, wrapX 12 and startX 4, this is 12 * 22 =
        // 264; the next column reaches 286 and wraps to 0 in the loops below.
        int px = (startX + (wrapX - tileOriginX)) % 13 * 22;
        int py = (startY + (wrapY - tileOriginY)) % 19 * 22;
        int n;
        // Single column and single row strips get their own loops; any other region is drawn
        // column by column, each column top to bottom.
        if (width == 1) {
            n = py;
            int row = startY;
            while (row < endY) {
                if (n >= 418) {
                    n -= 418;
                }
                GameCanvas.drawTile(startX + index, px, n);
                index += GameCanvas.mapWidth;
                n += 22;
                ++row;
            }
        } else if (height == 1) {
            n = px;
            int col = startX;
            while (col < endX) {
                if (n >= 286) {
                    n -= 286;
                }
                GameCanvas.drawTile(col + index, n, py);
                n += 22;
                ++col;
            }
        } else {
            n = px;
            int col = startX;
            while (col < endX) {
                if (n >= 286) {
                    n -= 286;
                }
                int rowCell = index;
                int tilePy = py;
                int row = startY;
                while (row < endY) {
                    if (tilePy >= 418) {
                        tilePy -= 418;
                    }
                    GameCanvas.drawTile(col + rowCell, n, tilePy);
                    rowCell += GameCanvas.mapWidth;
                    tilePy += 22;
                    ++row;
                }
                n += 22;
                ++col;
            }
        }
    }

    private static void drawTile(int cellIndex, int x, int y) {
        // Indexes outside the map are ignored, so strips partly off the map still draw.
        if (cellIndex >= 0 && cellIndex < cellCount) {
            int tileType = GameCanvas.tileBytes[cellIndex] & 255;
            // 255 marks an empty cell
            if (tileType == 255) {
                return;
            }
            // The clip keeps the tile image to its 22 by 22 cell in the buffer.
            bufferGraphics.setClip(x, y, 22, 22);
            sprites[45].drawPart(tileType, x, y, 0);
        }
    }

    /**
     * Camera positions are negative world offsets. The camera is clamped to the map; horizontal
     * clamping applies only when the slot's levelWalls entry is -1.
     */
    private static void renderWorld(Graphics graphics) {
        // Drop the sub-pixel part of the camera position (8.8 fixed point).
        camera.posX &= ~0xff;
        camera.posY &= ~0xff;
        // Lowest allowed posX, with the shift done before the negation. For mapWidth 30 and
        // clipWidth 240, this is -((660 - 240) << 8) = -107520.
        int worldW = -(mapWidth * 22 - GameCanvas.clipWidth << 8);
        int worldH = -(mapHeight * 22 - GameCanvas.bottomLimit << 8);
        if (levelWalls[GameCanvas.selectedSlot] == -1) {
            if (camera.posX > 0) {
                camera.posX = 0;
            }
            if (camera.posX < worldW) {
                camera.posX = worldW;
            }
        }
        if (camera.posY > 0) {
            camera.posY = 0;
        }
        if (camera.posY < worldH) {
            camera.posY = worldH;
        }
        int camPixX = -(camera.posX >> 8);
        int camPixY = -(camera.posY >> 8);
        // 88 pixels is 4 tiles of 22, matching the 4 tile blocks used by collectTilesInRect.
        int cellX = camPixX / 88;
        int cellY = camPixY / 88;
        if (cellX != lastCellX || cellY != lastCellY) {
            lastCellX = cellX;
            lastCellY = cellY;
            GameCanvas.collectTilesInRect(0, cellX, cellY, 3, 4);
            GameCanvas.collectTilesInRect(1, cellX, cellY, 3, 4);
        }
        // Visibility is updated before drawing, after the camera is clamped.
        for (int index = 0; index < objectCount; ++index) {
            objects[index].updateVisibility2();
        }
        // An exception while scrolling or blitting is caught here, and the clip below is still
        // set.
        try {
            GameCanvas.scrollTo(camPixX, camPixY);
            Graphics worldGraphics = graphics;
            int wrapPx = wrapX * 22;
            int wrapPy = wrapY * 22;
            // Buffer pixel at the view's left edge. With wrapX 2, origin 10 and scrollX2 230, this
            // is -176 + 230 = 54.
            int offX = (wrapX - tileOriginX) * 22 + scrollX2;
            int offY = (wrapY - tileOriginY) * 22 + scrollY2;
            if (offX > 286) {
                offX -= 286;
            }
            if (offY > 418) {
                offY -= 418;
            }
            // The buffer wraps around; the view may need to be drawn in up to four pieces.
            int noSplitX = offX >= wrapPx && offX > 286 - clipWidth ? 0 : 1;
            int noSplitY = offY >= wrapPy && offY > 418 - bottomLimit ? 0 : 1;
            if (noSplitX != 0) {
                if (noSplitY != 0) {
                    // The buffer is drawn shifted by -offX and -offY, so buffer pixel offX lands
                    // at screen x 0.
                    GameCanvas.drawClippedImage(worldGraphics, 0, cameraOffsetX, clipWidth, bottomLimit, 0 - offX, cameraOffsetX - offY);
                } else {
                    // The rows above the split come from the bottom of the buffer, and the rest
                    // from its top at buffer y 0. For example, offY 400 gives a split of 18.
                    int split = 418 - offY;
                    GameCanvas.drawClippedImage(worldGraphics, 0, cameraOffsetX, clipWidth, split, 0 - offX, cameraOffsetX - offY);
                    GameCanvas.drawClippedImage(worldGraphics, 0, cameraOffsetX + split, clipWidth, bottomLimit - split, 0 - offX, cameraOffsetX + split);
                }
            } else if (noSplitY != 0) {
                int split = 286 - offX;
                GameCanvas.drawClippedImage(worldGraphics, 0, cameraOffsetX, split, bottomLimit, 0 - offX, cameraOffsetX - offY);
                GameCanvas.drawClippedImage(worldGraphics, split + 0, cameraOffsetX, clipWidth - split, bottomLimit, split + 0, cameraOffsetX - offY);
            } else {
                int split = 286 - offX;
                int splitRow = 418 - offY;
                GameCanvas.drawClippedImage(worldGraphics, 0, cameraOffsetX, split, splitRow, 0 - offX, cameraOffsetX - offY);
                GameCanvas.drawClippedImage(worldGraphics, split + 0, cameraOffsetX, clipWidth - split, splitRow, split + 0, cameraOffsetX - offY);
                GameCanvas.drawClippedImage(worldGraphics, 0, cameraOffsetX + splitRow, split, bottomLimit - splitRow, 0 - offX, cameraOffsetX + splitRow);
                GameCanvas.drawClippedImage(worldGraphics, split + 0, cameraOffsetX + splitRow, clipWidth - split, bottomLimit - splitRow, split + 0, cameraOffsetX + splitRow);
            }
        } catch (Exception exception) {
        }
        // Leaves the clip on the view rectangle for drawing that follows.
        graphics.setClip(0, cameraOffsetX, clipWidth, bottomLimit);
    }

    /**
     * Sets the clip so that blitting the whole back image shows only one piece of the wrapped
     * view.
     */
    private static void drawClippedImage(Graphics graphics, int x, int y, int w, int h, int srcX, int srcY) {
        graphics.setClip(x, y, w, h);
        graphics.drawImage(backImage, srcX, srcY, 0);
    }

    private static void drawMessageBox(Graphics graphics) {
        // A negative stats[1] means there is no message to show.
        if (activeTarget.stats[1] >= 0) {
            short[] lines;
            int id = activeTarget.stats[1];
            int boxY = 0;
            // Messages 190 and 155 are drawn 100 pixels lower and without the icon.
            if (id == 190) {
                boxY = 100;
            }
            int boxX = 35;
            if (id == 155) {
                boxY = 100;
            }
            byte[] inputchunk = GameCanvas.getChunk(activeTarget.stats[1]);
            lines = currentSprite.wrapText(inputchunk, 170);
            // The box is at least two lines tall; lines[0] is used as the line count. Three lines
            // of height 12 give 3 * 18 = 54 pixels.
            int boxH = (lines[0] < 2 ? (short) 2 : lines[0]) * (currentSprite.getLineHeight() + 6);
            GameCanvas.currentSprite.setAlignment(3);
            GameCanvas.currentSprite.setStyle(4);
            graphics.setColor(16777215);
            graphics.fillRoundRect(boxX, boxY + 43, 190, boxH, 20, 20);
            graphics.setColor(16711680);
            graphics.drawRoundRect(boxX, boxY + 43, 190, boxH, 20, 20);
            if (id != 190 && id != 155) {
                sprites[10].drawAt(graphics, 75, boxX, 43 + boxH / 2, 0);
            }
            // The text is centred vertically on the box middle, including its offset.
            currentSprite.drawWrapped(inputchunk, lines, 130, 43 + boxH / 2 + boxY, 0, -1, 3);
            Actor.activeEffect.setStyle(1);
        }
    }

    /**
     * Draws a gradient band from y 100 to 149, a sprite part, the text chunk, and white lines at
     * its top and bottom.
     */
    private static void drawTitleScreen(Graphics graphics, int chunkId) {
        int r0;
        int g0;
        int b0;
        int color1 = 15967766;
        int color2 = 16711680;
        int radius = 50;
        int rx = 240;
        int ry = 100;
        int x = 0;
        r0 = 255;
        g0 = 0;
        b0 = 0;
        int y2 = 100;
        // The loop stops at 150, so only the d = y2 branch runs. At y 100 the colour is (255 - 7,
        // 103, 13) = (248, 103, 13), and at y 149 it is (244, 154, 20).
        while (y2 < 150) {
            int d;
            if (y2 < 160) {
                d = y2;
            } else if (y2 == 160) {
                r0 = 243;
                g0 = 166;
                b0 = 22;
                d = 0;
            } else {
                d = 160 - y2;
            }
            graphics.setColor(r0 + d * (-12) / 160, g0 + d * 166 / 160, b0 + d * 22 / 160);
            graphics.drawLine(0, y2, 240, y2);
            ++y2;
        }
        sprites[9].drawPart(17, 10, 145, 0);
        font.setStyle(1);
        font.drawText(GameCanvas.getChunk(chunkId), 140, 125, 3);
        graphics.setColor(16777215);
        graphics.fillRect(0, 100, 240, 1);
        graphics.fillRect(0, 150, 240, 1);
    }

    /**
     * Builds a w by h array of one colour and draws it with drawRGB with alpha processing on, so
     * the colour's alpha byte is applied. Zero width or height draws nothing, and a negative
     * product throws NegativeArraySizeException.
     */
    private static void fillRgbRect(Graphics graphics, int x, int y, int w, int h, int color) {
        int[] pixels = new int[w * h];
        for (int index = 0; index < w * h; ++index) {
            pixels[index] = color;
        }
        graphics.drawRGB(pixels, 0, w, x, y, w, h, true);
    }

    private static void drawHorizontalBand(Graphics graphics, int y, int h, int pad, int fillColor, int lineColor) {
        GameCanvas.fillRgbRect(graphics, 0, y, 240, h, fillColor);
        graphics.setColor(lineColor);
        // The border lines sit one pixel outside the filled rows, at y - 1 and y + h.
        graphics.drawLine(0, y - 1, 240, y - 1);
        graphics.drawLine(0, y + h, 240, y + h);
    }

    /**
     * Switches to a level. Levels listed in levelTable raise difficulty, reset the speed values
     * and start the banner screen 333; others go to screen 10. Level 1000 instead clears the stack
     * and opens screen 100.
     */
    static void enterLevel(int level, int x, int y, int variant) {
        bonusFlag = GameCanvas.selectedSlot;
        int n = 0;
        int unlocked = 0;
        bannerIndex = -1;
        int i = 0;
        // For a level found at index 2 while difficulty is 1, difficulty becomes 3 and bannerIndex
        // becomes 2; a level already passed leaves bannerIndex at -1.
        while (i < GameCanvas.levelTable.length) {
            if (GameCanvas.levelTable[i] != level) {
                ++i;
                continue;
            }
            n = 1;
            unlocked = 1;
            if (difficulty < i + 1) {
                difficulty = i + 1;
                bannerIndex = i;
            }
            break;
        }
        // Tested before bgX is reset below, so delayA is 500 only if the speed was already at
        // maximum on entry.
        if (Actor.bgX == Actor.maxSpeed) {
            delayA = 500;
        } else {
            delayA = 0;
        }
        if (unlocked != 0) {
            Actor.bgX = Actor.maxSpeed;
            Actor.bgY = 0;
            lastNitro = Actor.bgX;
        }
        int flag = 1;
        // The record is saved before selectedSlot changes.
        GameCanvas.persistRecord(true);
        if (level == 1000) {
            characterId = -1;
            GameCanvas.clearStack();
            GameCanvas.setScreen(100);
            actionCode = -1;
            redrawFlag = -1;
            return;
        }
        GameCanvas.selectedSlot = level;
        stateTimer = 0;
        stateAux = 0;
        // The hero's action and facing are reset before the level's help text is loaded and the
        // screen changes.
        hero.setAction2(0);
        hero.setFacing(0);
        GameCanvas.loadLevelData();
        if (n != 0) {
            pendingSlot = -1;
            flagA = false;
            countdown = 0;
            if (0 < 0) {
                countdown = 0;
            }
            flagB = true;
            GameCanvas.setScreen(333);
            delayB = -1;
            drawX = 120;
            elapsed = 0;
            bannerShown = false;
            bannerTimer = 120;
        } else {
            GameCanvas.setScreen(10);
        }
        // flushPending and levelStarted are set on every path except level 1000.
        flushPending = true;
        levelStarted = false;
        actionCode = -1;
    }

    /**
     * Starts a new game: slot 0, speed values at their starting state, all levelStates cleared.
     * Then the stats are reset, followed by the level state, which itself loads the help text and
     * opens screen 10.
     */
    private static void resetGame() {
        bonusFlag = -1;
        GameCanvas.selectedSlot = 0;
        Actor.bgX = Actor.maxSpeed;
        Actor.bgY = 0;
        Actor.dead = 0;
        Actor.health = 0;
        lastNitro = Actor.bgX;
        bestScore = 0;
        for (int index = 0; index < levelStates.length; ++index) {
            GameCanvas.levelStates[index] = 0;
        }
        flushPending = true;
        levelStarted = false;
        GameCanvas.resetStats();
        GameCanvas.resetLevelState();
    }

    /**
     * Shared reset for new games and restarts; it also makes the camera follow the hero.
     */
    private static void resetLevelState() {
        actionCode = -1;
        redrawFlag = -1;
        // Forces the next scrollTo to redraw the whole buffer, because the old tile window no
        // longer matches.
        atEdge = true;
        cameraTarget = hero;
        mode = 0;
        camX = 0;
        camY = 0;
        hintTimer = 0;
        GameCanvas.loadLevelData();
        bannerIndex = -1;
        GameCanvas.setScreen(10);
        GameCanvas.dirty = false;
        animPhaseA = 0;
        animPhaseB = 0;
        GameCanvas.coins = 0;
        lastNudgeY = 0;
        GameCanvas.lives = 0;
    }

    static void setAnimPhaseA(int value) {
        // Only the low 8 bits are kept, so 300 is stored as 44.
        animPhaseA = (byte)value;
    }

    static void setAnimPhaseB(int value) {
        animPhaseB = (byte)value;
    }

    /**
     * Pops saved states while loadIndex is 1 or more, pushes one state, then restarts the given
     * level with the speed values reset.
     */
    private static void restartLevel(int level) {
        while (loadIndex >= 1) {
            GameCanvas.popState();
        }
        GameCanvas.pushState();
        bonusFlag = -1;
        GameCanvas.selectedSlot = level;
        flushPending = true;
        levelStarted = false;
        Actor.bgX = Actor.maxSpeed;
        Actor.bgY = 0;
        lastNitro = Actor.bgX;
        GameCanvas.resetLevelState();
    }

    private static void loadLevelData() {
        // Runs on every level entry and reset, so the help text chunk is picked again each time.
        helpText = GameCanvas.getChunk(GameCanvas.randomInt(41) + 101);
    }
}

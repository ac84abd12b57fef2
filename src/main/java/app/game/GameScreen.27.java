package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// One part of the class GameScreen. It holds the drawing of text blocks, the tile and map drawing,
// map loading, the cache slot table and the scroll state used while the background buffer is drawn.
// Members declared in other parts and used here:
//   private static int getFrameValue2(int row, int col);
//   private static int getFrameDelta(int row, int col, int start);
//   lineHeight(Sprite font)
//   layoutLines(Sprite[] fonts, Sprite font, byte[] text, int start, int length, int width, int height, int block)
//   computeBounds(Sprite[] fonts, Sprite font, byte[] text, int start, int count, int x, int y)
//   static int frameForPercent(Sprite sprite, int frame, int shift);
//   static short readShort(byte[] bytes, int offset);
//   static int abs(int value);
//   private static boolean isFrozen(int slot);
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {
    private static long frameTime2;
    static long startTime;
    private static int[] offsets = new int[3];
    private static boolean running2 = true;
    private static boolean paused2 = false;
    static int mode;
    private static int currentTick;
    private static int coinCount = 0;
    private static boolean waiting = false;
    private static int[] tileIndexes;
    private static int[] elemIndex = new int[20];
    private static short[][][] tileLayers;
    private static int lastUpdate2;
    private static int eventState;
    private static boolean boardReady;
    private static byte[] scriptBytes;
    static Entity currentEntity;
    static Entity[] entities;
    private static byte[] chunkHeader;
    private static byte[] chunkData;
    private static byte[] mapData;
    private static Entity activeEntity;
    private static short[] clipY;
    private static Image backgroundImage;
    private static Graphics backBuffer2;
    static final String[] labels;
    private static byte[][] frameData2;
    private static int textFlags;
    private static int cacheX;
    private static int cacheY;
    private static byte cacheCol;
    private static byte cacheRow;
    private static byte textEffect;
    private static int cacheWidth;
    private static int[] lineEnds;
    private static int[] lineWidths;
    private static byte[] lineFonts;
    private static int cacheStart;
    private static int[] blockTextStarts;
    private static int[] colEnds;
    private static int[] blockWidths;
    private static byte[] blockEffects;
    private static byte[] blockFonts;
    private static byte[] blockPalettes;
    private static byte blockIndex;
    private static int cursorPos;
    private static int hexValue;
    private static byte[] hexBuffer;
    private static int clockOffset;
    private static int clockDrift;
    private static int clockSync;
    private static int clockState;
    private static long[] cacheStamps;

    // Draws one block of a text and advances its reveal cursor.
    // Bit 2 of the result: the block is fully shown; bit 1: it is the last block of the text.
    private static int drawColumnLayer(Graphics g, Sprite[] fonts, Sprite font, int row, int col, int fontIndex, int x,
            int y, int width, int height, int block, int align, int step, int flags) {
        // A different text or flag 1 restarts the reveal from the first block.
        if (row != cacheX || col != cacheY || (flags & 1) != 0) {
            blockIndex = 0;
            cacheStart = 0;
            cacheX = row;
            cacheY = col;
            cacheCol = (byte) fontIndex;
            // cacheWidth is the gap added between lines, on top of each line's own height.
            cacheWidth = fonts[fontIndex].getHeight();
            cacheRow = 0;
            textEffect = 0;
        }
        int textStart = getFrameValue2(row, col);
        int textLength = getFrameDelta(row, col, textStart);
        byte[] contents = frameData2[row];
        int result = 0;
        // The first block starts at the text start; later blocks continue one byte past a recorded
        // line end.
        int blockStart = blockIndex == 0 ? textStart : lineEnds[colEnds[blockIndex]] + 1;
        int lineX = x;
        Sprite.paint(g);

        // Layout is recomputed only for blocks at or past blockIndex; earlier blocks reuse the
        // stored line arrays.
        if (block >= blockIndex) {
            layoutLines(fonts, font, contents, blockStart,
                    blockIndex == 0 ? textLength : textStart + textLength - blockStart, width, height, block);
        }
        int blockEnd = colEnds[block + 1];

        // Flag 8 makes the cursor count lines; otherwise it counts bytes, and step is taken as the
        // starting offset.
        if ((flags & 1) != 0) {
            if ((flags & 8) != 0) {
                cursorPos = colEnds[block];
            } else {
                cursorPos = blockStart + step;
            }
        }

        // Flag 2 shows the whole block at once.
        if ((flags & 2) != 0) {
            if ((flags & 8) != 0) {
                cursorPos = blockEnd;
            } else {
                cursorPos = lineEnds[blockEnd - 1];
            }
        }

        // The block is centred vertically; the shift applies to the whole difference, so height
        // 100 and block height 60 give lineY = y + 20.
        int lineY = y + (height - blockWidths[block] >> 1);
        if ((flags & 4) != 0) {
            // scroll up so that the line holding the cursor stays in view
            int scrolledY = y + ((height - blockWidths[block] >> 1) + (blockWidths[block] >> 1));
            for (int line = colEnds[block]; line < colEnds[block + 1]; line++) {
                int lineStart = line == 0 ? textStart : lineEnds[line - 1] + 1;
                if ((flags & 8) != 0 ? cursorPos < line : cursorPos < lineStart) {
                    break;
                }
                scrolledY -= cacheWidth + lineHeight(fonts[lineFonts[line]]);
            }
            if (scrolledY > lineY) {
                lineY = scrolledY;
            }
        }
        // computeBounds runs while textEffect and cacheCol hold the block's values; the previous
        // values are put back before returning.
        byte savedEffect = textEffect;
        textEffect = blockEffects[block];
        byte savedFont = cacheCol;
        cacheCol = blockFonts[block];
        // With textFlags bit 2 set, the font keeps its current frame instead of the block palette.
        if ((textFlags & 2) == 0) {
            fonts[cacheCol].setFrame(blockPalettes[block]);
        }
        for (int line = colEnds[block]; line < blockEnd; line++) {
            // Align 8 right-aligns and align 1 centres; otherwise lines start at x.
            if ((align & 8) != 0) {
                lineX = x + width - lineWidths[line];
            } else if ((align & 1) != 0) {
                lineX = x + (width - lineWidths[line] >> 1);
            }
            int lineStart = line == 0 ? textStart : lineEnds[line - 1] + 1;
            int count;
            // In line mode every line up to the cursor line is drawn whole; in byte mode the last
            // visible line is cut at the cursor.
            if ((flags & 8) != 0) {
                if (cursorPos < line) {
                    break;
                }
                count = lineEnds[line] - lineStart;
            } else {
                if (cursorPos < lineStart) {
                    break;
                }
                // Clamped to the line length: a line from 10 to 30 with the cursor at 45 draws 20
                // bytes.
                if ((count = cursorPos - lineStart) > lineEnds[line] - lineStart) {
                    count = lineEnds[line] - lineStart;
                }
            }
            // A line in a taller font than the block font is shifted down by the height
            // difference.
            computeBounds(fonts, font, contents, lineStart, count, lineX,
                    lineY + (lineHeight(fonts[lineFonts[line]]) - lineHeight(fonts[cacheCol])));
            if ((textFlags & 1) != 0) {
                int extra = lineHeight(fonts[lineFonts[line]]);
                g.setColor(6934259);
                g.drawLine(x, lineY + extra + (cacheWidth >> 1), x + width, lineY + extra + (cacheWidth >> 1));
            }
            // No gap is added after the last line.
            if (line < blockEnd - 1) {
                lineY += cacheWidth + lineHeight(fonts[lineFonts[line]]);
            }
        }
        if ((flags & 8) != 0) {
            // line by line: one more line after every step ticks
            if (hexValue > currentTick) {
                hexValue = currentTick;
            } else if (currentTick - hexValue >= step) {
                cursorPos++;
                hexValue = currentTick;
            }
            if (cursorPos >= blockEnd) {
                cursorPos = blockEnd;
                result = 2;
            }
        } else if ((cursorPos += step) >= lineEnds[blockEnd - 1]) {
            cursorPos = lineEnds[blockEnd - 1];
            result = 2;
        }
        textEffect = savedEffect;
        cacheCol = savedFont;
        // Bit 1 is set when this block ends exactly at the end of the text.
        if (blockTextStarts[block + 1] == textStart + textLength) {
            result |= 1;
        }
        return result;
    }

    static int getTileX(int x) {
        int anchorX = 0;
        Entity anchor = currentEntity;
        if (anchor != null) {
            Sprite2 sprite = anchor.sprite;
            // posX carries 14 fractional bits; the shift leaves whole pixels.
            anchorX = sprite.posX >> 14;
        }
        if (x >= anchorX) {
            return (x - anchorX) / 16;
        } else {
            // Negative offsets are scaled by 2^14 before dividing and shifted back after, so the
            // arithmetic shift rounds toward minus infinity: an offset of -5 gives tile -1, where
            // plain division would give 0. Offsets beyond about 131072 pixels overflow the shift.
            return ((x - anchorX) << 14) / 16 >> 14;
        }
    }

    static int getTileY(int y) {
        int anchorY = 0;
        Entity anchor = currentEntity;
        if (anchor != null) {
            Sprite2 sprite = anchor.sprite;
            anchorY = sprite.posY >> 14;
        }
        if (y >= anchorY) {
            return (y - anchorY) / 16;
        } else {
            return ((y - anchorY) << 14) / 16 >> 14;
        }
    }

    static int toScreenX(int tileX) {
        int anchorX = 0;
        Entity anchor = currentEntity;
        if (anchor != null) {
            Sprite2 sprite = anchor.sprite;
            anchorX = sprite.posX >> 14;
        }
        // Inverse of getTileX at 16 pixels per tile: tile 3 maps to anchor + 48.
        return anchorX + (tileX << 4);
    }

    static int toScreenY(int tileY) {
        int anchorY = 0;
        Entity anchor = currentEntity;
        if (anchor != null) {
            Sprite2 sprite = anchor.sprite;
            anchorY = sprite.posY >> 14;
        }
        return anchorY + (tileY << 4);
    }

    private static int layerCount;

    private static void setLayerCount(int count) {
        // At most two layers are drawn; hexBuffer[i] is the index, in the sprite array passed to
        // drawLayers and drawRegion, of the tiles for layer i.
        if (count > 2) {
            layerCount = 2;
        } else {
            layerCount = count;
        }
        hexBuffer[0] = 0x12;
        hexBuffer[1] = 19;
    }

    static short[][][] loadMap(byte[] data, byte[] hdr) {
        int w = hdr[0] & 0xFF;
        int h = hdr[1] & 0xFF;
        // Cells are stored row by row, two bytes each, but the array is indexed [layer][x][y];
        // with width 20, cell (3, 2) is read from byte 86. Width and height are unsigned header
        // bytes, so at most 255.
        short[][][] layers = new short[1][w][h];
        for (int x = 0; x < w; x++) {
            for (int y = 0; y < h; y++) {
                layers[0][x][y] = readShort(data, (y * w + x) << 1);
            }
        }
        return layers;
    }

    private static short[][][] loadMapPair(byte[] data, byte[] hdr, byte[] data2, byte[] hdr2) {
        int w1 = hdr[0] & 0xFF;
        int h1 = hdr[1] & 0xFF;
        int w2 = hdr2[0] & 0xFF;
        int h2 = hdr2[1] & 0xFF;
        // Both layers are cut to the smaller width and the smaller height.
        if (w1 != w2 || h1 != h2) {
            if (w2 < w1) w1 = w2;
            if (h2 < h1) h1 = h2;
            new StringBuffer().append("WARNING maps have different sizes map1: ").append(w1).append("x").append(h1).append(" map2: ").append(w2).append("x").append(h2).toString();
        }
        short[][][] layers = new short[2][w1][h1];
        for (int x = 0; x < w1; x++) {
            for (int y = 0; y < h1; y++) {
                layers[0][x][y] = readShort(data, (y * w1 + x) << 1);
                layers[1][x][y] = readShort(data2, (y * w1 + x) << 1);
            }
        }
        return layers;
    }

    static void drawMapTiles(Graphics g, short[][] map, Sprite tiles, int sx, int sy, int dx, int dy, int w, int h) {
        int startCol = sx / 16;
        int startRow = sy / 16;
        int endCol = (sx + w) / 16;
        int endRow = (sy + h) / 16;
        // Only the far edges are clamped to the map; the start comes straight from sx and sy.
        if (endCol >= map.length) {
            endCol = map.length - 1;
        }
        if (endRow >= map[0].length) {
            endRow = map[0].length - 1;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        // clipRect narrows the current clip, and the saved clip is restored after drawing.
        g.clipRect(dx, dy, w, h);
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                // Negative cells are empty.
                if (map[x][y] >= 0) {
                    tiles.drawFrame(g, map[x][y] & 0xFFFF, -sx + dx + (x << 4), -sy + dy + (y << 4), 0);
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    static void drawMapTilesWithFrame(Graphics g, short[][] map, Sprite tiles, Sprite2 anim, int sx, int sy, int dx, int dy, int w, int h) {
        int startCol = sx / 16;
        int startRow = sy / 16;
        int endCol = (sx + w) / 16;
        int endRow = (sy + h) / 16;
        if (endCol >= map.length) {
            endCol = map.length - 1;
        }
        if (endRow >= map[0].length) {
            endRow = map[0].length - 1;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(dx, dy, w, h);
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                if (map[x][y] >= 0) {
                    int id = map[x][y] & 0xFFFF;
                    int frame = anim.frame;
                    // Tiles with fewer sub-frames hold their last one: animation frame 5 on a tile
                    // with 3 gives frame 2.
                    if (anim.frame >= (tiles.subFrameCounts[id] & 0xFF)) {
                        frame = (tiles.subFrameCounts[id] & 0xFF) - 1;
                    }
                    tiles.drawFrameOffset(g, id, frame, -sx + dx + (x << 4), -sy + dy + (y << 4), 0);
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private static void drawLayers(Graphics g, short[][][] map, Sprite[] maps, int bar, int sx, int sy, int dx, int dy, int w, int h) {
        int startCol = sx / 16;
        int startRow = sy / 16;
        int endCol = (sx + w) / 16;
        int endRow = (sy + h) / 16;
        if (endCol >= map[0].length) {
            endCol = map[0].length - 1;
        }
        if (endRow >= map[0][0].length) {
            endRow = map[0][0].length - 1;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(dx, 0, w, h);
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                // Layer 0 is drawn first and layer 1 over it.
                for (int i = 0; i < layerCount; i++) {
                    if (map[i][x][y] >= 0) {
                        Sprite tiles = maps[hexBuffer[i] & 0xFF];
                        int id = map[i][x][y] & 0xFFFF;
                        tiles.drawFrameOffset(g, id, frameForPercent(tiles, id, bar), -sx + dx + (x << 4), -sy + (y << 4), 0);
                    }
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private static void drawVisibleTiles(Graphics g, short[][] map, Sprite tiles, int bar, int sx, int sy, int dx, int dy, int w, int h) {
        int startCol = sx / 16;
        int startRow = sy / 16;
        // Range and clip use a fixed 240 by 432 area at the origin.
        int endCol = (sx + 240) / 16;
        int endRow = (sy + 432) / 16;
        if (endCol >= map.length) {
            endCol = map.length - 1;
        }
        if (endRow >= map[0].length) {
            endRow = map[0].length - 1;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.clipRect(0, 0, 240, 432);
        for (int x = startCol; x <= endCol; x++) {
            for (int y = startRow; y <= endRow; y++) {
                if (map[x][y] >= 0) {
                    Sprite s = tiles;
                    int id = map[x][y] & 0xFFFF;
                    s.drawFrameOffset(g, id, frameForPercent(s, id, bar), -sx + (x << 4), -sy + (y << 4), 0);
                }
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private static void updateTiles(Entity[] guys, Sprite tileSprite, int tileSlot) {
        byte[] used = new byte[tileSprite.frameCount];
        int borderSlot = -1;
        int slot = chunkHeader[0] & 0xff;
        byte rightSlot = chunkHeader[8];
        // If tileSlot is one of the two chunk slots, header bytes 0 and 8, the matching border
        // slot from byte 2 or 10 is filled and its images loaded first.
        if (slot == tileSlot || rightSlot == tileSlot) {
            int slotToScan = slot;
            if (slot == tileSlot) {
                borderSlot = chunkHeader[2] & 0xff;
            } else {
                borderSlot = chunkHeader[10] & 0xFF;
                slotToScan = rightSlot;
            }
            Entity.fillBlock(guys, slotToScan, borderSlot, tileSprite, used);
            loadTileImages(tileSprite, borderSlot, 2);
        }
        int i = 0;
        while (i < guys.length) {
            // findNext returns guys.length when nothing is left, which ends the loop.
            if ((i = Entity.findNext(borderSlot, guys, i, tileSlot)) < guys.length) {
                // Cleared before each fill so only this slot's frames are marked.
                for (int j = 0; j < used.length; j++) {
                    used[j] = (byte) 0;
                }
                int borderSlot2 = guys[i].attrs[2];
                Entity.fillBlock(guys, tileSlot, borderSlot2, tileSprite, used);
                byte[] used2 = used;
                int slot2 = borderSlot2;
                Sprite tileSprite2 = tileSprite;
                // drop the frame images that this slot no longer needs
                for (int j2 = 0; j2 < tileSprite2.frameCount; j2++) {
                    if ((((tileSprite2.slotFlags[slot2] & 2) != 0 && tileSprite2.slotImages[slot2][j2] != null) || ((tileSprite2.slotFlags[slot2] & 4) != 0 && tileSprite2.slotMasks[slot2][j2] != null)) && used2[j2] == 0) {
                        // Slot flag 2 selects the image array; any other flag clears the mask
                        // array.
                        if ((tileSprite2.slotFlags[slot2] & 2) != 0) {
                            tileSprite2.slotImages[slot2][j2] = null;
                        } else {
                            tileSprite2.slotMasks[slot2][j2] = null;
                        }
                    }
                }
                loadTileImages(tileSprite, borderSlot2, 2);
                i++;
            }
        }
    }

    static void markUsedTiles(short[][] map, Sprite tiles, boolean useAll, byte[] aux) {
        for (int i = 0; i < tiles.frameCount; i++) {
            boolean used = false;
            int j = 0;
            while (j < map.length) {
                int k = 0;
                while (k < map[0].length) {
                    if (map[j][k] >= 0) {
                        int id = map[j][k] & 0xffff;
                        int count = useAll ? (tiles.subFrameCounts[id] & 0xff) : 1;
                        for (int f = 0; f < count; f++) {
                            int frame = 0;
                            if (useAll) {
                                // Frame numbers have 10 bits: the low byte plus the top two flag
                                // bits as bits 8 and 9, so byte 5 with flags 0x40 gives 261.
                                int fr = (tiles.frameStart[id] & 0xffff) + f;
                                frame = tiles.frameIndex[fr] & 0xff;
                                frame |= ((tiles.frameFlags[fr] & 0xc0) << 2);
                            } else {
                                frame = id;
                            }
                            for (int m = tiles.cellStart[frame]; m < (tiles.cellStart[frame] & 0xffff) + (tiles.cellCount[frame] & 0xff); m++) {
                                int cidx = tiles.cellIndexLow[m] & 0xff | ((tiles.cellIndexHigh[m] & 0xff) & 0xc0) << 2;
                                if (cidx == i) {
                                    aux[cidx] = (byte) 1;
                                    used = true;
                                    break;
                                }
                            }
                        }
                    }
                    // Once one cell of the map uses sprite cell i, the scan for i stops; the cost
                    // is up to frameCount times the map size.
                    if (used) {
                        break;
                    }
                    k++;
                }
                if (used) {
                    break;
                }
                j++;
            }
        }
    }

    private static void loadTileImages(Sprite s, int slot, int flags) {
        // Arrays are created lazily, and only missing frames are loaded, so repeated calls only
        // set the flag.
        if (s.slotImages == null) {
            s.slotImages = new Image[s.slotCount][];
        }
        if (s.slotImages[slot] == null) {
            s.slotImages[slot] = new Image[s.frameCount];
        }
        s.slotFlags[slot] = 2;
        for (int i = 0; i < s.frameCount; i++) {
            if (s.slotImages[slot][i] == null) {
                s.loadFrame(i, slot, 2);
            }
        }
    }

    private static void resetScroll() {
        // -1 marks no previous scroll position, so the next drawScrolled redraws the whole view.
        clockSync = -1;
        clockState = -1;
    }

    private static void drawScrolled(short[][][] map, Sprite[] tiles, int sx, int sy) {
        Sprite t = tiles[hexBuffer[0] & 0xFF];
        t.setFrame(chunkHeader[2] & 0xff);
        if (layerCount > 1) {
            tiles[hexBuffer[1] & 0xFF].setFrame(chunkHeader[10] & 0xFF);
        }
        // The buffer is patched only when the previous position is known and the move is smaller
        // than the view on both axes. Example: view 240 wide, old (100, 50), new (110, 50): the
        // first call draws x 340 to 350, the column newly exposed on the right, and the second
        // gets an empty y range and returns at once.
        if (clockSync >= 0 && abs(sx - clockSync) < clockOffset && abs(sy - clockState) < clockDrift) {
            // only the strips uncovered by the scroll are drawn again
            int minX = sx > clockSync ? clockSync : sx;
            int minY = sy > clockState ? clockState : sy;
            int maxX = sx + clockSync - minX;
            int maxY = sy + clockState - minY;
            int stripX1 = sx > clockSync ? minX + clockOffset : minX;
            int stripX2 = stripX1 + (maxX - minX);
            int stripY = sy > clockState ? maxY : minY;
            drawRegion(map, tiles, stripX1, stripY, stripX2, stripY + clockDrift);
            drawRegion(map, tiles, maxX, sy > clockState ? minY + clockDrift : minY, minX + clockOffset, sy > clockState ? maxY + clockDrift : maxY);
        } else {
            drawRegion(map, tiles, sx, sy, sx + clockOffset, sy + clockDrift);
        }
        // Stored after drawRegion, which compares against the previous position.
        clockSync = sx;
        clockState = sy;
    }

    private static void drawRegion(short[][][] map, Sprite[] tiles, int sx1, int sy1, int sx2, int sy2) {
        if (sx1 == sx2 || sy1 == sy2) {
            return;
        }
        backBuffer2.setColor(0);
        int startCol = sx1 / 16;
        int startRow = sy1 / 16;
        // sx2 and sy2 are exclusive: both 352 and 350 give last column 21.
        int endCol = sx2 % 16 == 0 ? sx2 / 16 - 1 : sx2 / 16;
        int endRow = sy2 % 16 == 0 ? sy2 / 16 - 1 : sy2 / 16;
        int bgW = backgroundImage.getWidth();
        int bgH = backgroundImage.getHeight();
        if (endCol >= map[0].length) {
            endCol = map[0].length - 1;
        }
        if (endRow >= map[0][0].length) {
            endRow = map[0][0].length - 1;
        }
        boolean hasAnimation = mode == 2;
        for (int y = startRow; y <= endRow; y++) {
            for (int x = startCol; x <= endCol; x++) {
                int gx = x << 4;
                int gy = y << 4;
                // Distance of the tile from the previous view's near edge on each axis; a tile
                // inside the previous view is already in the buffer and is skipped.
                int dx = gx > clockSync ? gx - clockSync : clockSync + clockOffset - gx - 16;
                int dy = gy > clockState ? gy - clockState : clockState + clockDrift - gy - 16;
                // clockSync still holds the previous position here; a negative value means there
                // is none, so every tile in range is drawn.
                if (clockSync < 0 || dy >= clockDrift || dx >= clockOffset) {
                    // Tiles left of or above the map are skipped.
                    if (x >= 0 && y >= 0) {
                        for (int i = 0; i < layerCount; i++) {
                            if (map[i][x][y] >= 0) {
                                Sprite tiles2 = tiles[hexBuffer[i] & 0xFF];
                                // Mode 2 draws the last sub-frame of each tile; other modes draw
                                // frame 0.
                                int frame = hasAnimation ? (tiles2.subFrameCounts[map[i][x][y] & 0xffff] & 0xff) - 1 : 0;
                                // The buffer works as a ring: a tile goes to its map pixel
                                // position modulo the buffer size, so with a 256 wide buffer the
                                // tile at x 272 lands at 16, over whatever was there.
                                tiles2.drawFrameOffset(backBuffer2, map[i][x][y] & 0xffff, frame, gx % bgW, gy % bgH, 0);
                            }
                        }
                    }
                }
            }
        }
    }

    private static void drawBackground(Graphics g, int sx, int sy, int bar, int dy) {
        int bgW = backgroundImage.getWidth();
        int bgH = backgroundImage.getHeight();
        // The ring buffer reaches the screen in up to four pieces where it wraps. Example: buffer
        // 256 wide, sx 300, view 240: offset 44, the first piece is 212 wide and the second 28
        // wide, drawn at x 212.
        int startOffX = sx % bgW;
        int startOffY = sy % bgH;
        int w1t = bgW - startOffX;
        int w1 = w1t > clockOffset ? clockOffset : w1t;
        int w2 = clockOffset - w1;
        int h1t = bgH - startOffY;
        int h1 = h1t > clockDrift ? clockDrift : h1t;
        int h2 = clockDrift - h1;
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(0, 0, w1, h1);
        // Intersecting with the saved clip keeps each piece inside the caller's clip; anchor 20 is
        // TOP | LEFT.
        g.clipRect(oldX, oldY, oldW, oldH);
        g.drawImage(backgroundImage, 0 - startOffX, 0 - startOffY, 20);
        if (w2 > 0) {
            g.setClip(oldX, oldY, oldW, oldH);
            g.clipRect(0 + w1, 0, w2, h1);
            g.drawImage(backgroundImage, 0 + w1, 0 - startOffY, 20);
        }
        if (h2 > 0) {
            g.setClip(oldX, oldY, oldW, oldH);
            g.clipRect(0, 0 + h1, w1, h2);
            g.drawImage(backgroundImage, 0 - startOffX, 0 + h1, 20);
            if (w2 > 0) {
                g.setClip(oldX, oldY, oldW, oldH);
                g.clipRect(0 + w1, 0 + h1, w2, h2);
                g.drawImage(backgroundImage, 0 + w1, 0 + h1, 20);
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    private static void initCache(int gap) {
        // All 230 slots start free, marked -1.
        cacheStamps = new long[230];
        clearCache();
    }

    private static void clearCache() {
        for (int i = 0; i < cacheStamps.length; i++) {
            cacheStamps[i] = -1L;
        }
    }

    // Takes a free slot and stamps it with the current time; -1 when all are taken.
    static int allocCacheSlot() {
        for (int i = 0; i < cacheStamps.length; i++) {
            if (cacheStamps[i] == -1) {
                cacheStamps[i] = frameTime2;
                return i;
            }
        }
        return -1;
    }

    static void releaseCacheSlot(int i) {
        // Out-of-range or free slots are left unchanged.
        if (isCacheSlotUsed(i)) {
            cacheStamps[i] = -1;
        }
    }

    private static boolean isCacheSlotUsed(int i) {
        return i >= 0 && i < cacheStamps.length && cacheStamps[i] != -1;
    }

    /**
     * Free or out-of-range slots are reusable at once; a used slot becomes reusable lifetime ticks
     * after its stamp unless it is frozen, and reuse stamps it again.
     */
    static boolean canReuseCacheSlot(int i, int lifetime) {
        if (!isCacheSlotUsed(i)) {
            return true;
        }
        if (!isFrozen(i) && frameTime2 >= cacheStamps[i] + lifetime) {
            cacheStamps[i] = frameTime2;
            return true;
        }
        return false;
    }
}

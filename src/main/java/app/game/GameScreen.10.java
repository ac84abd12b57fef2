package app.game;

/**
 * Positions are 14-bit fixed point (>> 14 gives pixels), cells are 16 pixels, and the grids are
 * indexed [column][row].
 */
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {
    private static long frameTime2;
    static long frameTime;
    private static int[] offsets = new int[3];
    static int inputFlags;
    static int cameraRow;
    private static long deadlineTime;
    private static boolean running2 = true;
    private static boolean paused2 = false;
    private static int activeCount;
    static Sprite2[] widgets;
    private static boolean paused3 = false;
    private static short[][][] tileLayers;
    static short[][] cellGrid;
    static Entity currentEntity;
    private static int[] scratchRows;
    static Entity[] entityPool;
    static Entity[] activeEntities;
    private static short[][][] mapLayers;
    static short[][] blockFlags;
    private static byte[] chunkHeader;
    private static int bgmVolume;
    private static int[] paintQueue;
    private static int markCount;
    static int entityCount;
    static Entity[] jumpOps;
    static int cameraX2;
    static int cameraY;
    private static Entity activeChunk;
    private static short[] tileAttributes;
    private static byte state2;

    static int findSnapOffset(int x, int y, boolean horizontal, boolean reverse, boolean strict) {
        int left = cameraX2 >> 14;
        int top = cameraY >> 14;
        Entity[] list;
        int count;
        // A point inside the 240x432 pixel window at the camera searches jumpOps up to
        // entityCount. Otherwise it searches every active entity.
        if (pointInRect(left, top, left + 240, top + 432, x, y)) {
            list = jumpOps;
            count = entityCount;
        } else {
            list = activeEntities;
            count = activeEntities.length;
        }
        Entity savedEntity = currentEntity;
        int index = 0;
        int best = -1;
        while (index < count) {
            Entity found;
            // Each overlapping entity is made currentEntity before its tile and screen conversion.
            // The caller's currentEntity is restored before returning.
            if ((found = Entity.findOverlapping(x, y, list, index, count, strict, false)) != null) {
                setCurrentEntity(found);
                int value;
                if (horizontal) {
                    value = toScreenX(getTileX(x));
                } else {
                    value = toScreenY(getTileY(y));
                }
                if (best < 0 || (reverse && value < best) || (!reverse && value > best)) {
                    best = value;
                }
                while (index < count && found != list[index]) index++;
                index++;
            } else {
                index = count;
            }
        }
        // With no overlap, the conversion is done with no currentEntity.
        if (best < 0) {
            setCurrentEntity(null);
            if (horizontal) {
                best = toScreenX(getTileX(x));
            } else {
                best = toScreenY(getTileY(y));
            }
        }
        setCurrentEntity(savedEntity);
        return best;
    }

    static int findSnapOffsetX(int x, int y, boolean reverse) {
        int left = cameraX2 >> 14;
        int top = cameraY >> 14;
        Entity[] list;
        int count;
        if (pointInRect(left, top, left + 240, top + 432, x, y)) {
            list = jumpOps;
            count = entityCount;
        } else {
            list = activeEntities;
            count = activeEntities.length;
        }
        Entity savedEntity = currentEntity;
        int index = 0;
        int best = -1;
        while (index < count) {
            Entity found;
            if ((found = Entity.findOverlapping(x, y, list, index, count, true, false)) != null) {
                setCurrentEntity(found);
                int value = toScreenX(getTileX(x));
                if (best < 0 || (reverse && value < best) || (!reverse && value > best)) {
                    best = value;
                }
                while (index < count && found != list[index]) index++;
                index++;
            } else {
                index = count;
            }
        }
        if (best < 0) {
            setCurrentEntity(null);
            best = toScreenX(getTileX(x));
        }
        setCurrentEntity(savedEntity);
        return best;
    }

    /**
     * A null array is a no-op, and every entry is snapped to its tile origin.
     */
    private static void refreshEntities(Entity[] entities) {
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) stampEntity(entities[i], true);
        }
    }

    static void clearFlags(short[][] cells, int mask) {
        for (int row = 0; row < cells.length; row++) {
            // Clears bits 0x400, 0x10 and 0x8 in every cell. The 64, 128, 2048 and 4096 footprint
            // flags stay set.
            for (int col = 0; col < cells[row].length; col++) cells[row][col] &= ~0x418;
        }
    }

    // mode 0 sets the 0x10 flag under the entity's footprint, mode 1 clears it
    static void applyFootprint(Entity entity, int mode) {
        // Mode 1 skips the hasFootprint test, so a footprint can be cleared even when the entity
        // no longer reports one.
        if (entity != null && entity.type == 5 && (mode == 1 || Entity.hasFootprint(entity))) {
            int type = entity.params[3];
            int cy = entity.pos.y >> 14;
            int hw;
            int hh;
            int startY;
            // params[40] == 0 centres the box vertically, shifted by frame value 30. Otherwise the
            // box sits with its bottom at the entity's y.
            if (entity.params[40] == 0) {
                hw = getFrameValue(type, 31);
                hh = getFrameValue(type, 32);
                startY = cy - (hh >> 1) + getFrameValueSigned(type, 30);
            } else {
                hw = getFrameValue(type, 33);
                hh = getFrameValue(type, 34);
                startY = cy - hh;
            }
            int startX = (entity.pos.x >> 14) - (hw >> 1);
            int slot = entity.params[44];
            int step = 16;
            int m = mode;
            int rowsLeft = hh - 1;
            int y = startY;
            // Walks the footprint in 16-pixel steps, and the last step is shortened so the far
            // edge is probed exactly: hw=40 probes x offsets 0, 16, 32 and 39. The loop ends once
            // colsLeft reaches -16.
            while (rowsLeft > -step) {
                int x = startX;
                int colsLeft = hw - 1;
                while (colsLeft > -step) {
                    int bx = x / 16;
                    int by = y / 16;
                    if (bx < blockFlags.length && bx >= 0 && by < blockFlags[bx].length && by >= 0) {
                        switch (m) {
                            case 0:
                                blockFlags[bx][by] |= 0x10;
                                break;
                            case 1:
                                blockFlags[bx][by] &= ~0x10;
                                break;
                        }
                    }
                    // params[44] names a slot in activeEntities. Points inside that entity are
                    // also marked in cellGrid, converted to tiles while it is currentEntity, then
                    // currentEntity is restored.
                    if (slot >= 0) {
                        Entity other = activeEntities[slot];
                        if (Entity.contains(x, y, other)) {
                            Entity savedEntity = currentEntity;
                            setCurrentEntity(other);
                            int tx = getTileX(x);
                            int ty = getTileY(y);
                            if (tx < cellGrid.length && tx >= 0 && ty < cellGrid[tx].length && ty >= 0) {
                                switch (m) {
                                    case 0:
                                        cellGrid[tx][ty] |= 0x10;
                                        break;
                                    case 1:
                                        cellGrid[tx][ty] &= ~0x10;
                                        break;
                                }
                            }
                            setCurrentEntity(savedEntity);
                        }
                    }
                    if (colsLeft > 0 && colsLeft < step) {
                        x += colsLeft;
                        colsLeft = 0;
                    } else {
                        x += step;
                        colsLeft -= step;
                    }
                }
                if (rowsLeft > 0 && rowsLeft < step) {
                    y += rowsLeft;
                    rowsLeft = 0;
                } else {
                    y += step;
                    rowsLeft -= step;
                }
            }
        }
    }

    private static int footprintFlag(Entity entity) {
        switch (entity.type) {
            case 13:
                return 1024;
            case 15:
                if (entity.params[17] == 1) return 64;
                else if (entity.params[17] == 2) return 128;
                else return 8;
            case 17:
                return 4096;
            case 63:
                return 2048;
            default:
                return 8;
        }
    }

    /**
     * Marks a params[2] by params[3] block of cells from the entity's tile with the same flag that
     * clearEntityFootprint removes. Type 16 is never marked here. Null entities are ignored.
     */
    static void stampEntity(Entity entity, boolean stamp) {
        if (entity != null) {
            int flag = footprintFlag(entity);
            Entity savedEntity = currentEntity;
            setCurrentEntity(null);
            int tx = getTileX(entity.pos.x >> 14);
            int ty = getTileY(entity.pos.y >> 14);
            if (entity.type != 16) {
                for (int dx = 0; dx < entity.params[2]; dx++) {
                    for (int dy = 0; dy < entity.params[3]; dy++) {
                        if ((tx + dx >= 0) && (ty + dy >= 0) && (tx + dx < cellGrid.length) && (ty + dy < cellGrid[tx + dx].length)) {
                            cellGrid[tx + dx][ty + dy] |= flag;
                        }
                    }
                }
            }
            // With stamp set, the position snaps to the tile origin, except for type 15 entities
            // whose params[14] is non-zero.
            if (stamp && !(entity.type == 15 && entity.params[14] != 0)) {
                entity.pos.setX(toScreenX(tx));
                entity.pos.setY(toScreenY(ty));
            }
            setCurrentEntity(savedEntity);
        }
    }

    static void clearEntityFootprint(Entity entity) {
        if (entity != null) {
            int flag = footprintFlag(entity);
            Entity savedEntity = currentEntity;
            setCurrentEntity(null);
            int tx = getTileX(entity.pos.x >> 14);
            int ty = getTileY(entity.pos.y >> 14);
            for (int dx = 0; dx < entity.params[2]; dx++) {
                for (int dy = 0; dy < entity.params[3]; dy++) {
                    if ((tx + dx >= 0) && (ty + dy >= 0) && (tx + dx < cellGrid.length) && (ty + dy < cellGrid[tx + dx].length)) {
                        cellGrid[tx + dx][ty + dy] &= ~flag;
                    }
                }
            }
            setCurrentEntity(savedEntity);
        }
    }

    static boolean isAreaFree(int x, int y, int w, int h) {
        int tx1 = getTileX(x);
        int ty1 = getTileY(y);
        int tx2 = getTileX(x + w);
        int ty2 = getTileY(y + h);
        // Only checks that the corner tiles fall inside cellGrid; no cell flags are read. Row
        // length is checked for both corner columns because columns may differ in length.
        return (tx2 < cellGrid.length) && (tx1 >= 0) && (ty2 < cellGrid[tx1].length) && (ty2 < cellGrid[tx2].length) && (ty1 >= 0);
    }

    static boolean inBounds(short[][] cells, int x, int y) {
        int bx = x / 16;
        int by = y / 16;
        return bx < cells.length && bx >= 0 && by < cells[bx].length && by >= 0;
    }

    static boolean hasBlockedCell(int x, int y, int w, int h, int mask) {
        boolean found = false;
        int endX = x + w;
        int endY = y + h;
        for (int cx = x; cx <= endX; cx++) {
            for (int cy = y; cy <= endY; cy++) {
                if (hasFlagAt(cx, cy, 8422)) {
                    found = true;
                    break;
                }
            }
        }
        return found;
    }

    static boolean isLineBlocked(int x, int y, int len, int off, int flags, int mask) {
        return scanLine(x, y, len, off, flags, mask, false);
    }

    // strict: every probed cell must be flagged; otherwise any flagged cell counts
    static boolean scanLine(int x, int y, int len, int off, int flags, int mask, boolean strict) {
        // 0x4106 scans along x on row y + off, 0x1418 along y. Probes at start, start+15,
        // start+31, and so on, so every 16-pixel cell the span touches is probed once: x=8, len=32
        // probes 8, 23 and 39, which is cells 0, 1 and 2. For an empty span, strict returns true
        // and non-strict returns false.
        if ((flags & 0x4106) != 0) {
            int pos = x;
            while (pos < x + len) {
                boolean hit = hasFlagAt(pos, y + off, mask);
                if (strict) {
                    if (!hit) return false;
                } else if (hit) return true;
                if (pos == x) pos += 15;
                else pos += 16;
            }
            if (strict) return true;
            else return false;
        } else if ((flags & 0x1418) != 0) {
            int pos = y;
            while (pos < y + len) {
                boolean hit = hasFlagAt(x + off, pos, mask);
                if (strict) {
                    if (!hit) return false;
                } else if (hit) return true;
                if (pos == y) pos += 15;
                else pos += 16;
            }
            if (strict) return true;
            else return false;
        }
        return false;
    }

    static boolean canMoveEntity(Entity entity, int dx, int dy, int w, int h, int mode) {
        int x0 = entity.pos.x >> 14;
        int y0 = entity.pos.y >> 14;
        int flags = mode & ~0x10;
        int nx = x0 - dx;
        int flagsCopy = flags;
        int maskA = 16388;
        int zero = 0;
        int spanW = w;
        int ny = y0 - dy + h;
        int nx2 = nx;
        boolean blocked;
        // The row just below the box decides most cases: if it is fully flagged the move is
        // refused, and if it is entirely clear the move is allowed.
        if ((blocked = scanLine(nx, ny, spanW, zero, 16388, flagsCopy, true))) return false;
        if (!(blocked = isLineBlocked(x0 - dx, y0 - dy + h, w, 0, 16388, flags))) return true;
        boolean leftHit;
        // When that row is only partly flagged, an unflagged left or right corner is checked
        // against a vertical line placed by getHeightAt, and a hit there refuses the move.
        if (!(leftHit = hasFlagAt(x0 - dx, y0 - dy + h, flags)) && (blocked = isLineBlocked(x0 - dx, y0 - dy, h, getHeightAt(x0 - dx + 16 - 1, y0 - dy + h) - 16 - (x0 - dx), 1032, flags))) return false;
        boolean rightHit;
        if (!(rightHit = hasFlagAt(x0 - dx + w - 1, y0 - dy + h, flags)) && (blocked = isLineBlocked(x0 - dx + w, y0 - dy, h, 16 - (x0 - dx + w - (getHeightAt(x0 - dx + w - 16, y0 - dy + h) + 16)) - 1, 4112, flags))) return false;
        return true;
    }

    static boolean anyCellBlocked(int x, int y, int w, int h, int mask) {
        boolean found = false;
        int endX = x + w;
        int endY = y + h;
        int cy = y;
        while (cy < endY && !found) {
            int cx = x;
            while (cx < endX && !found) {
                found = hasFlagAt(cx, cy, mask);
                // The last probe is clamped to the far edge: x=0, w=40 probes 0, 16, 32 and 39.
                if (cx + 16 >= endX && cx < endX - 1) cx = endX - 1;
                else cx += 16;
            }
            if (cy + 16 >= endY && cy < endY - 1) cy = endY - 1;
            else cy += 16;
        }
        return found;
    }

    static boolean anyCellBlockedSparse(int x, int y, int w, int h, int mask) {
        boolean found = false;
        int endX = x + w;
        int endY = y + h;
        int cy = y;
        while (cy < endY && !found) {
            int cx = x;
            while (cx < endX && !found) {
                found = hasFlagAt(cx, cy, mask);
                // First step 15, then 16, so each touched cell is probed once, as in scanLine.
                if (cx == x) cx += 15;
                else cx += 16;
            }
            if (cy == y) cy += 15;
            else cy += 16;
        }
        return found;
    }

    // returns 0x200000 when the move is blocked, 0 otherwise
    static int resolveMove(Entity entity, int dx, int dy, int w, int h, int flags, int mask, boolean strict) {
        // Each direction bit is swapped for its opposite (0x1010 with 0x408, 0x4004 with 0x102)
        // before probing. Only the 0x200000 blocked bit is returned.
        int moveFlags = 0;
        if ((flags & 0x1010) != 0) moveFlags = 1032;
        else if ((flags & 0x408) != 0) moveFlags = 4112;
        if ((flags & 0x4004) != 0) moveFlags |= 0x102;
        else if ((flags & 0x102) != 0) moveFlags |= 0x4004;
        int axes = 0;
        if ((moveFlags & 0x1418) != 0) axes++;
        if ((moveFlags & 0x4106) != 0) axes++;
        int result = resolveAxis(entity, dx, dy, w, h, moveFlags, mask, strict);
        // For a diagonal move, the second pass gets the first pass's result, which has the already
        // resolved axis's bits cleared, so it resolves the remaining axis.
        if (axes > 1 && (result & 0x200000) == 0) result = resolveAxis(entity, dx, dy, w, h, result, mask, strict);
        return result & 0x200000;
    }

    private static int resolveAxis(Entity entity, int dx, int dy, int w, int h, int flags, int mask, boolean strict) {
        int startX = entity.pos.x;
        int startY = entity.pos.y;
        int offX = (entity.pos.x >> 14) - dx;
        int offY = (entity.pos.y >> 14) - dy;
        int maxX = offX + w - 1;
        int maxY = offY + h - 1;
        // Map width in pixels (cells * 16) in 14-bit fixed point, used as the "not probed"
        // displacement.
        int xLimit = mapLayers[0].length << 4 << 14;
        if ((flags & 0x1010) != 0) {
            int pos = findClearPosition(offX, offY, 4112, mask, dx, dy, w, h);
            // In strict mode, a line still flagged at the new position sets the 0x200000 blocked
            // bit, and the position is left unchanged.
            if (strict && isLineBlocked(pos - dx + w - 1, offY, h, 0, 16, mask)) flags |= 0x200000;
            else if (pos != startX >> 14) {
                entity.pos.setX(pos);
                xLimit = (pos << 14) - startX;
            } else xLimit = 0;
        } else if ((flags & 0x408) != 0) {
            int pos = findClearPosition(maxX, offY, 1032, mask, dx, dy, w, h);
            if (strict && isLineBlocked(pos - dx, offY, h, 0, 8, mask)) flags |= 0x200000;
            else if (pos != startX >> 14) {
                entity.pos.setX(pos);
                xLimit = startX - (pos << 14);
            } else xLimit = 0;
        }
        int yLimit = mapLayers[0][0].length << 4 << 14;
        if ((flags & 0x4004) != 0) {
            int pos = findClearPosition(offX, offY, 16388, mask, dx, dy, w, h);
            if (strict && isLineBlocked(offX, pos - dy + h - 1, w, 0, 4, mask)) flags |= 0x200000;
            else if (pos != startY >> 14) {
                entity.pos.setY(pos);
                yLimit = (pos << 14) - startY;
            } else yLimit = 0;
        } else if ((flags & 0x102) != 0) {
            int pos = findClearPosition(offX, maxY, 258, mask, dx, dy, w, h);
            if (strict && isLineBlocked(offX, pos - dy, w, 0, 2, mask)) flags |= 0x200000;
            else if (pos != startY >> 14) {
                entity.pos.setY(pos);
                yLimit = startY - (pos << 14);
            } else yLimit = 0;
        }
        // keep only the axis with the smaller displacement
        int result;
        if ((yLimit >= xLimit && xLimit >= 0) || (yLimit < 0)) {
            entity.pos.y = startY;
            result = flags & ~0x1418;
            if (entity.pos.x != startX) result &= ~0x200000;
        } else {
            entity.pos.x = startX;
            result = flags & ~0x4106;
            if (entity.pos.y != startY) result &= ~0x200000;
        }
        return result;
    }

    // finds the nearest coordinate along the given direction where the box no longer overlaps flagged cells
    private static int findClearPosition(int x, int y, int flags, int mask, int base, int offX, int w, int h) {
        int count = 0;
        int cx = x;
        int cy = y;
        if ((flags & 0x1418) != 0) {
            int anyEntity = 0;
            int yEnd = y + h - 1;
            while (cy <= yEnd) {
                boolean hit;
                if ((hit = hasFlagAt(x, cy, mask))) {
                    scratchRows[count++] = cy;
                    if (anyEntity == 0) anyEntity = Entity.findAt(x, cy, false) != null ? 1 : 0;
                }
                if (cy == y) cy += 15;
                else cy += 16;
            }
            if ((flags & 0x1010) != 0) {
                int result;
                if (count > 0) {
                    int limit = x + 16 + 80;
                    boolean ok = true;
                    int lane = 0;
                    int probe;
                    for (probe = x + 16; probe < limit && ok; probe += 16) {
                        for (lane = 0; lane < count && ok; lane++) ok = hasFlagAt(probe, scratchRows[lane], mask);
                    }
                    // lane - 1 is the row that ended the scan, or the last row when the 80-pixel
                    // limit was reached. count > 0 ensures the loop ran at least once, so it is
                    // never -1. probe has already stepped 16 past the column that ended the scan.
                    if (anyEntity == 0) return getHeightAt(probe - 16, scratchRows[lane - 1]) + base;
                    int start;
                    result = (start = probe - 32) - 16;
                    for (int k = 0; k < count; k++) {
                        int cand;
                        if ((cand = findSnapOffset(start, scratchRows[k], true, false, true)) > result) result = cand;
                    }
                } else result = x - 16;
                return result + 16 + base;
            }
            int result;
            if (count > 0) {
                int limit = x - 16 - 80;
                boolean ok = true;
                int lane = 0;
                int probe;
                for (probe = x - 15; probe > limit && ok; probe -= 16) {
                    for (lane = 0; lane < count && ok; lane++) ok = hasFlagAt(probe, scratchRows[lane], mask);
                }
                if (anyEntity == 0) return getHeightAt(probe + 16, scratchRows[lane - 1]) + 16 - w + base;
                int start;
                result = start = probe + 32;
                for (int k = 0; k < count; k++) {
                    int cand;
                    if ((cand = findSnapOffset(start, scratchRows[k], true, true, true)) < result) result = cand;
                }
            } else result = x + 1;
            return result - w + base;
        } else if ((flags & 0x4106) != 0) {
            int anyEntity = 0;
            int xEnd = x + w - 1;
            while (cx <= xEnd) {
                boolean hit;
                if ((hit = hasFlagAt(cx, y, mask))) {
                    scratchRows[count++] = cx;
                    if (anyEntity == 0) anyEntity = Entity.findAt(cx, y, false) != null ? 1 : 0;
                }
                if (cx == x) cx += 15;
                else cx += 16;
            }
            if ((flags & 0x4004) != 0) {
                int result;
                if (count > 0) {
                    int limit = y + 16 + 80;
                    boolean ok = true;
                    int lane = 0;
                    int probe;
                    for (probe = y + 16; probe < limit && ok; probe += 16) {
                        for (lane = 0; lane < count && ok; lane++) ok = hasFlagAt(scratchRows[lane], probe, mask);
                    }
                    if (anyEntity == 0) return getScoreAt(scratchRows[lane - 1], probe - 16) + offX;
                    int start;
                    result = (start = probe - 32) - 16;
                    for (int k = 0; k < count; k++) {
                        int cand;
                        if ((cand = findSnapOffset(scratchRows[k], start, false, false, true)) > result) result = cand;
                    }
                } else result = y - 16;
                return result + 16 + offX;
            }
            int result;
            if (count > 0) {
                int limit = y - 16 - 80;
                boolean ok = true;
                int lane = 0;
                int probe;
                for (probe = y - 15; probe > limit && ok; probe -= 16) {
                    for (lane = 0; lane < count && ok; lane++) ok = hasFlagAt(scratchRows[lane], probe, mask);
                }
                if (anyEntity == 0) return getScoreAt(scratchRows[lane - 1], probe + 16) + 16 - h + offX;
                int start;
                result = start = probe + 32;
                for (int k = 0; k < count; k++) {
                    int cand;
                    if ((cand = findSnapOffset(scratchRows[k], start, false, true, true)) < result) result = cand;
                }
            } else result = y + 1;
            return result - h + offX;
        }
        return x;
    }

    static boolean testFootprint(Entity entity, int x, int y, int w, int h, int mask) {
        Entity savedEntity = currentEntity;
        setCurrentEntity(entity);
        int startY = y;
        int endY = y + h;
        boolean found = false;
        while (startY < endY && !found) {
            int startX = x;
            int endX = x + w;
            while (startX < endX && !found) {
                // Tiles are taken in the given entity's frame, and the caller's currentEntity is
                // restored afterwards.
                found = checkFlag(getTileX(startX), getTileY(startY), mask);
                if (startX == x) startX += 15;
                else startX += 16;
            }
            if (startY == y) startY += 15;
            else startY += 16;
        }
        setCurrentEntity(savedEntity);
        return found;
    }

    static void setLockedAxis(int value) {
        bgmVolume = value;
    }

    static void flagUnlocks(int[] flags, int slot, int key) {
        // Keys other than 0, 5 and 40 leave flags unchanged.
        switch (key) {
            case 0:
                flags[11] = 1;
                return;
            case 5:
                flags[46] = 1;
                return;
            case 40:
                flags[33] = 1;
            default:
                return;
        }
    }

    private static void resetRowMarks() {
        // -1 marks an empty slot.
        for (int i = 0; i < paintQueue.length; i++) paintQueue[i] = -1;
        markCount = 0;
    }
}

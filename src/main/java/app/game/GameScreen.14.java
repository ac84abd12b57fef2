package app.game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {
    private static long frameTime2;
    static long frameTime;
    private static int[] counters = new int[3];
    static int tickCount;
    private static boolean paused = true;
    private static boolean running2 = false;
    static int debugMode = 0;
    static int screenState;
    static int mode;
    static Sprite[] sprites;
    static boolean gameOver = false;
    // cell grid, indexed [column][row]
    static short[][] cellGrid;
    static Entity[] bullets;
    private static short[][][] layers;
    private static byte[] map_header;
    static byte[] opTileSetIndex;
    static int enemyCount2;
    static Entity[] drawables;
    static int objectCount;
    private static int effectCount;
    static Entity[] effectList;
    static int ifOpCount;
    static Entity[] ifOps;
    static int entityCount;
    static Entity[] jumpOps;
    private static int drawOpCount;
    private static Entity[] drawOps;
    private static int clearOpCount;
    private static Entity[] clearOps;
    private static int frameOpCount;
    static boolean debugDraw;
    static int cameraX2;
    static int cameraY;
    private static short[][] mapTileMeta;
    static int[][] buttonStates;
    private static Entity[] buttonSprite;
    private static short[] clipY;
    private static boolean[][] cellMask;
    private static int layerCount;
    private static byte[] hexBuffer;

    // Marks, in each entity's slot, the tiles it uses from the tile set of the given layer.
    private static void markEntityTiles(boolean[][] masks, Entity[] entities, int layer) {
        for (int i = 0; i < entities.length; i++) {
            Entity obj = entities[i];
            int slot = typeSlotIndex(obj);
            if (obj.type != 10 && obj.type != 11 && obj.type != 12 && obj.type != 13 && obj.type != 15 && obj.type != 20 && obj.type != 17) {
                if (obj.type == 30) {
                    int owner = obj.params[4];
                    // Types 30 and 21 take their layer from the owning bullet rather than from
                    // their own params.
                    if (layer == 30 + bullets[owner].params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[6], -1);
                        markTiles(masks[slot], sprite, obj.params[7], -1);
                    }
                } else if (obj.type == 16) {
                    // Type 16 marks into the slot given by column 13 of its mapTileMeta row, not
                    // its own type slot. It marks that tile and the next one.
                    short metaSlot = mapTileMeta[obj.params[2]][13];
                    if (layer == 30 + obj.params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[metaSlot], sprite, mapTileMeta[obj.params[2]][3], -1);
                        markTiles(masks[metaSlot], sprite, mapTileMeta[obj.params[2]][3] + 1, -1);
                    }
                } else if (obj.type == 34) {
                    if (layer == 30 + obj.params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[2], -1);
                    }
                } else if (obj.type == 21) {
                    int owner = obj.params[0];
                    if (layer == 30 + bullets[owner].params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[10], -1);
                    }
                } else if (obj.type == 61) {
                    if (layer == 30 + obj.params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[5], slot);
                        markTiles(masks[slot], sprite, obj.params[10], -1);
                        markTiles(masks[slot], sprite, obj.params[11], -1);
                    }
                } else if (obj.type == 62) {
                    if (layer == 30 + obj.params[1]) {
                        Sprite sprite = sprites[opTileSetIndex[layer]];
                        markTiles(masks[slot], sprite, obj.params[9], -1);
                        markTiles(masks[slot], sprite, obj.params[10], -1);
                        markTiles(masks[slot], sprite, obj.params[11], -1);
                        markTiles(masks[slot], sprite, obj.params[12], -1);
                    }
                } else if (obj.type == 63 && layer == 30 + obj.params[1]) {
                    Sprite sprite = sprites[opTileSetIndex[layer]];
                    markTiles(masks[slot], sprite, obj.params[8], -1);
                    markTiles(masks[slot], sprite, obj.params[9], -1);
                    markTiles(masks[slot], sprite, obj.params[10], -1);
                    markTiles(masks[slot], sprite, obj.params[11], -1);
                }
            } else {
                int objLayer = 30 + obj.params[1];
                // Within this group, params[0] of 26 is skipped. A non-negative params[4] selects
                // markTilesFor, and otherwise params[5] is marked directly.
                if (obj.params[0] != 26 && layer == objLayer) {
                    Sprite sprite = sprites[opTileSetIndex[layer]];
                    if (obj.params[4] >= 0) {
                        markTilesFor(masks[slot], sprite, obj.params[4], -1);
                    } else {
                        markTiles(masks[slot], sprite, obj.params[5], -1);
                    }
                }
            }
        }
    }

    private static int mapScreenWidth() {
        // With no map loaded the size is 0. Width comes from the column count of layer 0, height
        // from its row count.
        if (layers != null && layers[0] != null) {
            return toScreenX(layers[0].length);
        }
        return 0;
    }

    private static int mapScreenHeight() {
        if (layers != null && layers[0] != null) {
            return toScreenY(layers[0][0].length);
        }
        return 0;
    }

    // Resets all draw list counters; with clear set, also empties the lists.
    private static void resetLists(boolean clear) {
        enemyCount2 = 0;
        objectCount = 0;
        effectCount = 0;
        ifOpCount = 0;
        entityCount = 0;
        clearOpCount = 0;
        drawOpCount = 0;
        frameOpCount = 0;
        if (clear) {
            // Without clear, old references stay in the arrays, but they lie past the zeroed
            // counts.
            for (int i = 0; i < drawables.length; i++) {
                drawables[i] = null;
            }
            for (int i = 0; i < effectList.length; i++) {
                effectList[i] = null;
            }
            for (int i = 0; i < ifOps.length; i++) {
                ifOps[i] = null;
            }
            for (int i = 0; i < jumpOps.length; i++) {
                jumpOps[i] = null;
            }
            for (int i = 0; i < drawOps.length; i++) {
                drawOps[i] = null;
            }
            for (int i = 0; i < clearOps.length; i++) {
                clearOps[i] = null;
            }
        }
    }

    static void enqueue(Entity obj) {
        // When drawables already holds 110 entries, the entity is dropped and no list or counter
        // changes.
        if (enemyCount2 < 110) {
            // Keys are fixed when the entity is queued. Type 5 sorts by the mode in its own
            // params[40]; every other type uses the current screen mode.
            if (obj.type == 5) obj.sortKey = computeSortKey(obj, obj.params[40]);
            else obj.sortKey = computeSortKey(obj, GameScreen.mode);

            // Type 21 never enters drawables, but it can still reach effectList below.
            if (obj.type != 21) drawables[enemyCount2++] = obj;

            if (obj.type == 20) frameOpCount++;

            if (obj.type != 5 && (obj.type != 21 || !Entity.isPartEffect(obj)) && obj.type != 62 && obj.type != 87) {
                if (obj.type == 0) {
                    // Type 0 is capped at 15 and never reaches drawOps.
                    if (ifOpCount < 15) {
                        ifOps[ifOpCount++] = obj;
                    }
                    return;
                }
                if (obj.type == 50) {
                    if (entityCount < 20) {
                        if (obj.params[21] != 0) {
                            jumpOps[entityCount++] = obj;
                            return;
                        }
                        drawables[enemyCount2--] = null;
                    }
                    return;
                }
                // Only entities raised or marked by these params go to drawOps; others stay in
                // drawables alone.
                boolean flag = ((obj.type == 15 || obj.type == 1) && obj.params[8] == 1) || (obj.type == 61 && obj.params[13] == 1) || (obj.type == 13 && Entity.isRaised(obj));

                if (flag && drawOpCount < 20) {
                    drawOps[drawOpCount++] = obj;
                }
            } else {
                if (objectCount < 40) {
                    effectList[objectCount++] = obj;
                }
                if (obj.type == 5) {
                    effectCount++;
                }
            }
        }
    }

    // Mode 0 orders by position; any other mode orders by draw layer, then by x.
    static int computeSortKey(Entity obj, int mode) {
        int id;

        if (mode == 0) {
            if ((obj.type != 10 && obj.type != 11 && obj.type != 13 && obj.type != 17 || obj.params[7] != 1)
                    && (obj.type != 15 || obj.params[15] != 1)) {
                if (obj.type == 300) {
                    // Mode 0 keys are (row << 8) + column in pixels, so the row dominates and the
                    // column breaks ties. For example y = 10 and x = 20 give 2580. Adding 432 rows
                    // and 240 columns moves an entity past every ordinary key so it sorts after
                    // them.
                    id = (((obj.pos.y >> 14) + 432) << 8) + (obj.pos.x >> 14) + 240;
                } else if (obj.type == 16 && obj.params[3] >= 0) {
                    Entity owner = bullets[obj.params[3]];
                    id = ((owner.pos.y >> 14) << 8) + (owner.pos.x >> 14) + 1;
                } else if (obj.type == 302 && obj.params[3] == 1 || obj.type == 63) {
                    id = ((obj.pos.y >> 14) << 1) + (obj.pos.x >> 14) + obj.params[9];
                } else if (obj.type == 0) {
                    id = Entity.groundKey(obj);
                } else if (obj.type == 21 && obj.params[9] <= 0 && obj.params[19] == 1) {
                    Entity owner = bullets[obj.params[0]];
                    // This also overwrites the owner's stored sort key with its plain x, so the
                    // owner's key changes as a side effect.
                    owner.sortKey = owner.pos.x >> 14;
                    id = owner.pos.x >> 14;
                } else if (obj.type == 303) {
                    int slot = obj.params[0];
                    int key = ((obj.pos.y >> 14) << 8) + (obj.pos.x >> 14);
                    if (buttonSprite[slot] != null && buttonSprite[slot].type == 5) {
                        if (buttonSprite[slot].params[3] == 8) {
                            key = (((obj.pos.y >> 14) + 432) << 8) + (obj.pos.x >> 14) + 240;
                        }
                    } else if (buttonSprite[slot] != null && buttonSprite[slot].type == 86 && buttonStates[slot][5] == 12) {
                        key = (((obj.pos.y >> 14) + 432) << 8) + (obj.pos.x >> 14) + 240;
                    } else if (buttonSprite[slot] != null && (buttonSprite[slot].type == 86 || buttonSprite[slot].type == 88)) {
                        key = ((buttonSprite[slot].pos.y >> 14) << 8) + (buttonSprite[slot].pos.x >> 14);
                    }
                    id = key;
                } else if (obj.type == 69) {
                    id = Entity.flagKey(obj);
                } else if (obj.type == 306) {
                    id = Entity.overlayKey(obj);
                } else if (obj.type >= 80 && obj.type <= 87) {
                    id = Entity.tileKey(obj);
                } else {
                    id = ((obj.pos.y >> 14) << 8) + (obj.pos.x >> 14);
                    if (obj.variant == 143) {
                        id++;
                    }
                }
            } else {
                id = (((obj.pos.y >> 14) + 432) << 8) + (obj.pos.x >> 14) + 240;
            }
        } else {
            int layer;
            if (obj.type == 10 || obj.type == 11 || obj.type == 12 || obj.type == 13 || obj.type == 17) {
                if (obj.params[7] == 1) {
                    layer = 11;
                } else {
                    layer = obj.params[8];
                }
            } else if (obj.type == 15) {
                if (obj.params[15] == 1) {
                    layer = 11;
                } else {
                    layer = obj.params[12];
                }
            } else if (obj.type == 20) {
                layer = obj.params[8];
            } else if (obj.type == 50) {
                layer = obj.params[10];
            } else if (obj.type == 62 || obj.type == 63) {
                layer = obj.params[4];
            } else if (obj.type == 300) {
                layer = 8;
            } else if (obj.type == 16 && obj.params[3] >= 0) {
                Entity owner = bullets[obj.params[3]];
                if (owner.params[7] == 1) {
                    layer = 11;
                } else {
                    layer = owner.params[8];
                }
            } else if (obj.type == 0) {
                layer = 5;
            } else if (obj.type == 300) {
                layer = 9;
            } else if (obj.type == 301) {
                layer = 6;
            } else if (obj.type == 303) {
                layer = 8;
            } else if (obj.type == 5) {
                layer = obj.params[9];
            } else if (obj.type == 305) {
                layer = obj.params[8];
            } else if (obj.type == 1 || obj.type == 3) {
                layer = obj.params[15];
            } else if (obj.type >= 80 && obj.type <= 87) {
                layer = obj.params[5];
            } else if (obj.type == 306) {
                layer = 8;
            } else if (obj.type == 69) {
                layer = obj.params[1];
            } else if (obj.type == 302) {
                layer = obj.params[9];
            } else {
                layer = 1;
            }
            // The layer is shifted past the x term, so layer decides order first and x only breaks
            // ties. For example layer 5 at x = 100 gives 82020.
            id = (layer << 14) + (obj.pos.x >> 14);
        }

        return id;
    }

    private static void sortByKey(int l, int r) {
        while (true) {
            int i = l;
            int j = r;

            // The pivot is the middle element. The caller must pass an l..r range that holds only
            // non-null entries.
            int k = drawables[(l + r) >> 1].sortKey;

            do {
                while ((i < r) && (drawables[i].sortKey < k)) i++;
                while ((j > l) && (drawables[j].sortKey > k)) j--;

                if (i <= j) {
                    Entity r1 = drawables[i];
                    drawables[i] = drawables[j];
                    drawables[j] = r1;
                    i++;
                    j--;
                }
            } while (i < j);

            // Only the left part recurses. The right part is handled by looping, which keeps
            // recursion shallower on that side. The sort is ascending by sortKey.
            if (l < j) {
                sortByKey(l, j);
            }
            if (r > i) {
                l = i;
                continue;
            }
            break;
        }
    }

    private static void processBatch(Entity[] l, int count) {
        // A null list queues nothing. count must not exceed the list length.
        if (l == null) return;

        for (int i = 0; i < count; i++) {
            // Types in this list pass regardless of position. Any other type passes only with a
            // non-null position that isSpriteVisible accepts.
            boolean inFilter = (l[i].type == 16)
                    || (l[i].type == 18)
                    || (l[i].type == 300)
                    || (l[i].type == 86)
                    || (l[i].type == 88)
                    || (l[i].type == 301)
                    || (l[i].type == 303)
                    || (l[i].type == 21)
                    || (l[i].type == 12)
                    || (l[i].type == 81)
                    || ((l[i].type == 5) && (Entity.isEffectActive(l[i])))
                    || ((l[i].pos != null && isSpriteVisible(l[i].pos)));

            // An entity also needs its type-specific visibility test to pass. Type 303 with a
            // negative params[0] is always hidden.
            boolean hidden = (l[i].type == 5 && !Entity.isEffectVisible(l[i]))
                    || (l[i].type == 16 && l[i].params[4] != 1)
                    || (l[i].type == 18 && !Entity.isItemVisible(l[i]))
                    || (l[i].type == 300 && !Entity.isMarkerVisible(l[i]))
                    || (l[i].type == 301 && !Entity.isSummonVisible(l[i]))
                    || (l[i].type == 303 && !(l[i].params[0] > -1 ? isOnScreen((l[i].pos.x >> 14) - 30, (l[i].pos.y >> 14) - 54, 60, 108) : false))
                    || (l[i].type == 21 && !Entity.isPartVisible(l[i]))
                    || (l[i].type == 69 && !Entity.isFlagVisible(l[i]))
                    || (l[i].type == 305 && !Entity.isOverlayVisible(l[i]));

            if (!hidden && inFilter) {
                enqueue(l[i]);
            }
        }
    }

    static void renderLayers(Graphics g, int screenX1, int screenY1, int screenX2, int screenY2, int anchorY, int anchorX, boolean isBehindLulu, int faceDir) {
        // Cells are 16 pixels square, so pixel coordinates divide by 16 to give cell indices. For
        // example anchorY = 40 gives row 2 with offsetY 8.
        int cellLeft = screenX1 / 16;
        int cellTop = screenY1 / 16;
        int cellRight = screenX2 / 16;
        int cellBottom = screenY2 / 16;
        int startY = anchorY / 16;
        int startX = anchorX / 16;
        int offsetY = anchorY % 16;

        int flag1 = 4;
        int flag2 = 0;

        // With isBehindLulu set, flag1 and flag2 are 6, and flag2 becomes 70 (6 | 0x40) when
        // faceDir is 0. flag2 keeps that value for both passes.
        if (isBehindLulu) {
            flag1 = 6;
            flag2 = 6;

            if (faceDir == 0) {
                flag2 = 70;
            }
        }

        // first loop to keep drawing cells from here to right of map
        for (int i = startX; i <= cellRight; i++) {
            boolean toTop = true;

            // Rows are scanned bottom to top. The first non-passable cell at or above the anchor
            // row turns toTop off for the rest of the column.
            for (int j = cellBottom; j >= cellTop; j--) {
                if (i < 0 || i >= cellGrid.length || j < 0 || j >= cellGrid[0].length) continue;

                boolean passable, passableSilhouette;

                if ((flag1 != flag2)) {
                    passable = checkFlag(i, j, flag1);
                    // The silhouette test keeps only the leftmost cell of a horizontal run that
                    // has flag2.
                    passableSilhouette = checkFlag(i, j, flag2) && !checkFlag(i - 1, j, flag2);
                } else {
                    passable = checkFlag(i, j, flag1);
                    passableSilhouette = false;
                }

                if (((offsetY == 0 && j < startY) || (offsetY != 0 && j <= startY)) && !passable && !passableSilhouette) {
                    toTop = false;
                }

                // A cell is drawn if its span holds anchorY, or if it lies below the anchor. A
                // cell above the anchor is drawn only while toTop holds.
                if ((passable || passableSilhouette) && ((anchorY >= j << 4 && anchorY <= (j + 1) << 4) || anchorY <= j << 4 || (anchorY >= (j + 1) << 4 && toTop))) {
                    if (isBehindLulu && faceDir == 0) {
                        // Adding 0x40 to flag1 changes the passable test for every later cell in
                        // this pass.
                        flag1 |= 0x40;
                    }

                    drawTileCell(g, screenX1, screenY1, screenX2, screenY2, i, j, faceDir);
                }
            }
        }

        // flag1 is reset because the first pass may have added 0x40 to it. flag2 is not reset.
        flag1 = 4;

        if (isBehindLulu) {
            flag1 = 6;
        }

        // second loop to keep drawing cells from here to left of map
        for (int i = startX; i >= cellLeft; i--) {
            boolean toTop = true;

            for (int j = cellBottom; j >= cellTop; j--) {
                if (i < 0 || i >= cellGrid.length || j < 0 || j >= cellGrid[0].length) continue;

                boolean passable, passableSilhouette;

                if ((flag1 != flag2)) {
                    passable = checkFlag(i, j, flag1);
                    // Mirroring the first pass, only the rightmost cell of a flag2 run counts
                    // here.
                    passableSilhouette = checkFlag(i, j, flag2) && !checkFlag(i + 1, j, flag2);
                } else {
                    passable = checkFlag(i, j, flag1);
                    passableSilhouette = false;
                }

                if (((offsetY == 0 && j < startY) || (offsetY != 0 && j <= startY)) && !passable && !passableSilhouette) {
                    toTop = false;
                }

                if ((passable || passableSilhouette) && ((anchorY >= j << 4 && anchorY <= (j + 1) << 4) || anchorY <= j << 4 || (anchorY >= (j + 1) << 4 && toTop))) {
                    if (isBehindLulu && faceDir == 0) {
                        flag1 |= 0x40;
                    }

                    drawTileCell(g, screenX1, screenY1, screenX2, screenY2, i, j, faceDir);
                }
            }
        }
    }

    private static void drawTileCell(Graphics g, int x1, int y1, int x2, int y2, int screenX, int screenY, int faceDir) {
        int ca = g.getClipX();
        int cb = g.getClipY();
        int cc = g.getClipWidth();
        int cd = g.getClipHeight();

        int layerOffset = faceDir == 2 ? 1 : 0;

        // The bounds are converted from world pixels to screen pixels by subtracting the camera.
        // For example camera x 100 and x1 = 120 give a clip x of 20.
        g.clipRect(-(cameraX2 >> 14) + x1, -(cameraY >> 14) + y1, x2 - x1, y2 - y1);

        for (int i = 0; i < layerCount; i++) {
            // A negative entry means no tile in that layer at this cell.
            if (layers[i][screenX][screenY] < 0) continue;
            // hexBuffer maps each layer to a sprite index, read as an unsigned byte.
            int map_idx = hexBuffer[i] & 0xff;
            // When faceDir is 2, the value from frameMap minus one is passed as the extra
            // argument; for any other direction it is 0.
            int od = layerOffset != 0 ? (sprites[map_idx].frameMap[layers[i][screenX][screenY] & 0xffff] & 0xff) - 1 : 0;

            sprites[map_idx].draw(g, layers[i][screenX][screenY] & 0xffff, od, -(cameraX2 >> 14) + (screenX << 4), -(cameraY >> 14) + (screenY << 4), 0);
        }

        // The clip saved on entry is restored, so the narrowing applies only to this cell.
        g.setClip(ca, cb, cc, cd);
    }

}

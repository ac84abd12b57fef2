package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * This is the game canvas. All state is static, and drawing assumes a fixed 240x432 screen.
 */
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextStyle {
    private static long baseTime;
    static long frameTime;
    private static int[] offsets = new int[3];
    static int inputFlags;
    private static int cursorIndex;
    private static int actionCooldown;
    private static int heldKeys2;
    private static boolean running2 = true;
    private static int menuIndex;
    private static boolean dirty;
    private static boolean paused2 = false;
    private static boolean fireHeld = false;
    private static boolean altPose = false;
    static int screenState;
    static int subState;
    static int mode;
    private static boolean ready2 = false;
    static SpriteSheet[] sprites;
    static SpriteSheet[] bulletTypes;
    static Sprite2[] widgets;
    private static boolean dirty5 = false;
    private static int scrollOffset = 0;
    private static int platformFlags = 0;
    private static String[] modelNames = {"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
    private static int phase = 0;
    private static int coinCount = 0;
    private static int ammoCount = 0;
    private static SpriteSheet[] activeList = null;
    private static int cursor = 0;
    private static int actionStep = 0;
    private static SpriteSheet focusSprite = null;
    private static int cameraLock2 = 0;
    private static boolean cutscene = false;
    private static int actionKind = 0;
    private static int alignMode;
    private static Entity currentMusic = null;
    private static int currentTrack2 = -1;
    private static boolean waiting = false;
    private static int gravityLevel = 2;
    private static boolean inputLocked = false;
    private static boolean active2 = false;
    private static int cooldown2 = 0;
    private static boolean busy3 = false;
    private static int scriptOffset;
    private static int costTotal;
    private static int packedOptions;
    private static int cursorEnd;
    private static int popupWidth;
    private static int cursorX;
    private static int cursorY;
    private static int popupAnchor;
    private static boolean busy = false;
    private static boolean soundEnabled = true;
    private static int awardTime = 0;
    private static Entity[] effects3;
    private static int[] tileIndexes;
    private static boolean boardReady;
    private static byte[] scriptBytes;
    private static byte[] unitFlags;
    static Entity[] enemies2;
    static Entity[] crates;
    static Entity player;
    private static short[][][] mapLayers;
    private static byte[] chunkHeader;
    private static byte[] chunkData;
    private static int[][] dialogStyles;
    static int blockIndex2;
    private static int levelResult;
    static int selectedItem;
    static byte[] flagBytes;
    private static byte[] bestScores;
    static int enemyCount2;
    static Entity[] drawables;
    static int cameraX2;
    static int cameraY;
    static int cameraLock;
    private static int focusY;
    private static boolean overlayShown;
    private static byte[] keyBuffer;
    private static int debugPage;
    private static int debugFlags;
    static byte[] scriptCode;
    static int scriptPos;
    private static int[][] buttonRects;
    private static int resultTimer;
    static short[][][] animSequences;
    private static int[] chargeState;
    private static int cursorMode;
    private static Graphics backBuffer2;
    static final String[] labels;
    private static byte[][] textData;
    private static int drawFlags;
    private static int cacheX;
    private static int cacheY;
    private static byte cacheCol;
    private static byte cacheRow;
    private static byte argIndex;
    private static int cacheWidth;
    private static int cacheStart;
    private static byte blockIndex;
    private static int layerCount;
    private static byte[] layerSprites;

    private static void drawGameScreen(Graphics graphics) {
        int bottomInset = 0;
        int opcode;
        // While the current script opcode is 171 or 178, the dialog panel covers the bottom of the
        // screen. bottomInset matches the panel height that drawMenu computes: costTotal + 18 +
        // text height + frame height.
        if (subState == 1 && ((opcode = scriptCode[scriptPos] & 0xff) == 171 || opcode == 178)) {
            int[] rect;
            bottomInset = costTotal + 18 + (1 + magnitude(getTileCode(sprites[17], 13, 0)))
                    + ((rect = getTileRectAt(sprites[4], 0))[3] - rect[1]);
        }
        // A positive awardTime reserves that many rows at the top, and at least as many at the
        // bottom.
        if (awardTime > bottomInset) {
            bottomInset = awardTime;
        }
        int topInset = 0;
        // A negative awardTime is cancelled by topInset, so the clip top stays at 0. For example,
        // awardTime -10 gives clip y 0 and height 432 - bottomInset.
        if (awardTime < 0) {
            topInset = 0 - awardTime;
        }
        graphics.setClip(0, awardTime + topInset, 240, 432 - awardTime - bottomInset - topInset);
        if ((subState == 4 || mode == 2) && drawPerspective(graphics)) {
            if (chargeState[11] == 0) {
                int edge;
                if ((edge = (cameraY >> 14) + 432 - chargeState[1]) > bottomInset) {
                    graphics.setClip(0, awardTime + topInset, 240, 432 - awardTime - edge - topInset);
                }
            } else {
                int top;
                if ((top = chargeState[1] - (cameraY >> 14) + chargeState[2]) > awardTime + topInset) {
                    graphics.setClip(0, top, 240, 432 - top - bottomInset);
                }
            }
        }
        byte scaleX = chunkHeader[6];
        byte scaleY = chunkHeader[7];
        // Camera coordinates carry 14 fractional bits, and chunkHeader scales are percentages. For
        // example, cameraX2 = 400 << 14 with scaleX 50 gives parallaxX 200.
        int parallaxX = (cameraX2 >> 14) * scaleX / 100;
        int parallaxY = (cameraY >> 14) * scaleY / 100;
        // Parallax applies only to layer 0. layerCount is cut to 1 for the call below and restored
        // right after. Layer 1 is then drawn separately at the unscaled camera position.
        int savedLayers = layerCount;
        if (layerCount > 1 && (scaleX != 100 || scaleY != 100)) {
            layerCount = 1;
        }
        drawMapLayers(graphics, parallaxX, parallaxY, 0, 0);
        layerCount = savedLayers;
        if (savedLayers > 1 && (scaleX != 100 || scaleY != 100)) {
            int layerMode = mode == 2 ? 100 : 0;
            sprites[layerSprites[1] & 0xff].setFrame(chunkHeader[2] & 0xff);
            prepareTiles();
            drawLayer(graphics, mapLayers[1], sprites[layerSprites[1] & 0xff], layerMode, cameraX2 >> 14, cameraY >> 14,
                    0, 0, 240, 432);
        }
        if (subState == 4) {
            prepareTiles();
            if (cursorMode == 0) {
                int tick = computeProgress();
                prepareTiles();
                int viewX = cameraX2 >> 14;
                int viewY = cameraY >> 14;
                // These are visible 16-pixel cells. For example, viewX 100 gives columns 6 to 21.
                // The last row and column are clamped to the map size.
                int firstCol = viewX / 16;
                int firstRow = viewY / 16;
                int lastCol = (viewX + 240) / 16;
                int lastRow = (viewY + 432) / 16;
                if (lastCol >= mapLayers[0].length) {
                    lastCol = mapLayers[0].length - 1;
                }
                if (lastRow >= mapLayers[0][0].length) {
                    lastRow = mapLayers[0][0].length - 1;
                }
                // Each animated cell sets its own clip, so the incoming clip is saved here and
                // restored after the loop.
                int clipX = graphics.getClipX();
                int clipY = graphics.getClipY();
                int clipWidth = graphics.getClipWidth();
                int clipHeight = graphics.getClipHeight();
                // animated tiles are redrawn cell by cell over the static map
                for (int col = firstCol; col <= lastCol; col++) {
                    for (int row = firstRow; row <= lastRow; row++) {
                        for (int layer = 0; layer < layerCount; layer++) {
                            // Negative entries are empty cells. Only tiles with more than one
                            // frame are redrawn, using a frame picked from the shared progress
                            // tick.
                            if (mapLayers[layer][col][row] >= 0) {
                                SpriteSheet sheet = sprites[layerSprites[layer] & 0xff];
                                int tile = mapLayers[layer][col][row] & 0xffff;
                                if (sheet.getFrameCount(tile) > 1) {
                                    int x = -viewX + (col << 4);
                                    int y = -viewY + (row << 4);
                                    // clipRect only narrows the current clip, so the clip is reset
                                    // to the full screen first. Otherwise each cell would be
                                    // intersected with the previous cell's 16x16 box and usually
                                    // end up empty.
                                    graphics.setClip(0, 0, 240, 432);
                                    graphics.clipRect(x, y, 16, 16);
                                    sheet.drawFrame(graphics, tile, frameForPercent(sheet, tile, tick), x, y, 0);
                                }
                            }
                        }
                    }
                }
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        // This reapplies the inset clip, which drops any perspective narrowing set above, before
        // the scene is painted.
        graphics.setClip(0, awardTime + topInset, 240, 432 - awardTime - bottomInset - topInset);
        paintScene(graphics);
        // The HUD icons are drawn with no clip. The scene clip is saved here and restored
        // afterwards for the debug overlays.
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, 240, 432);
        if (screenState == 7) {
            if (altPose) {
                sprites[17].draw(graphics, 13, 190, 41, 0);
            } else {
                sprites[17].draw(graphics, 12, 190, 41, 0);
            }
            if (awardTime >= 58 && subState == 1 && soundEnabled) {
                drawIcon(graphics, 0, 8);
                drawTextBlock(graphics, bulletTypes, null, 1, 12, 1, 178, 400, 56, 32, 0, 3);
            }
            if (subState == 0 && (Entity.state == 0 || Entity.state == 3) && Entity.slot != -1
                    && widgets[11].isActive()) {
                drawIcon(graphics, 3, 8);
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (flagBytes[1] == 2) {
            int viewX = cameraX2 >> 14;
            int viewY = cameraY >> 14;
            if ((inputFlags & 0x10000) != 0) {
                if ((debugFlags & 0x80000000) != 0) {
                    debugFlags &= 0x7fffffff;
                } else {
                    debugFlags |= 0x80000000;
                }
            }
            if ((debugFlags & 0x80000000) != 0) {
                new StringBuffer().append("framerate: ").append(1000 / (int) frameTime).toString();
            }
            // The debug pages cycle 0 to 4. Page 4 falls to the default case and draws nothing.
            if ((inputFlags & 0x40) != 0 && ++debugPage > 4) {
                debugPage = 0;
            }
            switch (debugPage & 0xff) {
                case 0:
                    drawDebugTiles(graphics);
                    drawDebugInfo(graphics);
                    Entity.drawAll(graphics);
                    break;
                case 1:
                    {
                        drawDebugTiles(graphics);
                        Entity.drawActor(graphics, viewX, viewY, player, -1, 255, true);
                        graphics.setColor(16711680);
                        // This box outlines a 240x432 view centred on the player, offset by the
                        // camera lock and focus. 120 and 216 are half the screen size.
                        graphics.drawRect((player.sprite.x >> 14) - 120 - (cameraX2 + cameraLock >> 14),
                                (player.sprite.y >> 14) - 216 - (cameraY + focusY >> 14), 240, 432);
                        graphics.setColor(255, 0, 0);
                        graphics.drawLine(120, 0, 120, 432);
                        graphics.drawLine(0, 216, 240, 216);
                        break;
                    }
                case 2:
                    {
                        drawDebugTiles(graphics);
                        Entity.drawActor(graphics, viewX, viewY, player, 0, 255, false);
                        Entity.drawActor(graphics, viewX, viewY, player, 1, 128, true);
                        graphics.setColor(16777215);
                        int boxCount = getSpriteFrame(player.sprite);
                        for (int box = 0; box < boxCount; box++) {
                            int[] rect = getSpriteRectPart(player.sprite, box, true);
                            graphics.drawRect(Sprite2.screenX(player.sprite.x) - viewX + rect[0],
                                    Sprite2.screenY(player.sprite.y) - viewY + rect[1], rect[2], rect[3]);
                        }
                        int column = 0;
                        if (mode == 2) {
                            column = 1;
                        }
                        for (int n = 0; n < enemyCount2; n++) {
                            if (drawables[n] != null && drawables[n].type == 5) {
                                graphics.setColor(16777215);
                                graphics.drawRect(
                                        Sprite2.screenX(drawables[n].sprite.x) - viewX
                                                + animSequences[drawables[n].attributes[3]][column][0],
                                        Sprite2.screenY(drawables[n].sprite.y) - viewY
                                                + animSequences[drawables[n].attributes[3]][column][1],
                                        animSequences[drawables[n].attributes[3]][column][2],
                                        animSequences[drawables[n].attributes[3]][column][3]);
                                Entity.drawBounds(graphics, viewX, viewY, drawables[n], 65280);
                                drawCross(graphics, drawables[n].sprite, 0);
                            }
                        }
                        break;
                    }
                case 3:
                    drawLabels(graphics, false);
                    break;
                default:
                    break;
            }
        }
        if (subState == 0 || subState == 4) {
            RadialMenu.draw(graphics);
        }
        // The timer starts on the first frame drawn. Once it expires, state 99 is loaded.
        if (!SellaNia.timer.isRunning()) {
            SellaNia.timer.startDefaultTimer();
        } else if (SellaNia.timer.isExpired()) {
            loadGame(99, 0);
        }
        // Any exception from drawing the timer box is ignored so that the frame still finishes.
        try {
            SellaNia.timer.drawTimerBox(graphics, 5, 59, 230, 15, 2, 2, 11480599, 0);
        } catch (Exception e) {
        }
    }

    private static void restart() {
        // Input and entities are cleared before state 13 is loaded.
        resetKeyQueue();
        Entity.resetAll();
        loadGame(13, 0);
    }

    static void showTitle() {
        loadGame(16, 1);
        clearOverlay(0);
        drawTextBlock(backBuffer2, bulletTypes, null, 3, 21, 0, 15, 0, 210, 402, 0, 3);
    }

    private static void saveProgress() {
        switch (subState) {
            case 1:
                if ((inputFlags & 0x820) != 0) {
                    int collected = 0;
                    int index = 0;
                    for (int n = 0; n < unitFlags[1]; n++) {
                        // A negative result adds nothing, and the next search then starts again
                        // from 0.
                        int found = findNextIndex(index);
                        index = found + 1;
                        if (found >= 0) {
                            collected += getByteCounter(found);
                        }
                    }
                    int percent = 0;
                    // The percent stays 0 when the counter is 0, which avoids dividing by zero,
                    // and is capped at 100. For example, 45 of 60 gives 75.
                    if (getCounter(2) > 0 && (percent = collected * 100 / getCounter(2)) > 100) {
                        percent = 100;
                    }
                    readRecord();
                    // The record is rewritten only when the new percent beats the stored best.
                    if (percent > bestScores[blockIndex2]) {
                        bestScores[blockIndex2] = (byte) percent;
                        writeRecord();
                    }
                    if (levelResult == 99) {
                        // The popup and the load of state 17 happen only the first time
                        // flagBytes[0] becomes 2. The early return skips showResults.
                        if (flagBytes[0] != 2) {
                            clearOverlay(0);
                            showPopup(0, 0, 94, 120, 216, -1, false, false, 432, 3);
                            loadGame(17, 0);
                        }
                        flagBytes[0] = 2;
                        resultTimer = 0;
                        saveHeader();
                        return;
                    }
                    showResults();
                }
                break;
            default:
                break;
        }
    }

    private static void detectPlatform() {
        platformFlags = 0;
        String platform;
        // A failing property read leaves platform null. The null access below is caught, so
        // platformFlags stays 0.
        try {
            platform = System.getProperty("microedition.platform");
        } catch (Exception e) {
            platform = null;
        }
        try {
            if (platform.startsWith("SonyEricsson")) {
                for (int i = 0; i < modelNames.length; i++) {
                    if (modelNames[i] != null
                            && platform.startsWith(new StringBuffer().append("SonyEricsson").append(modelNames[i]).toString())) {
                        // Bit i is set when the platform string starts with the vendor prefix
                        // followed by modelNames[i]. hasPlatformFlag expects such a mask, for
                        // example 1 << i.
                        platformFlags |= 1 << i;
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    static boolean hasPlatformFlag(int flag) {
        return (platformFlags & flag) != 0;
    }

    static void setupMenu(SpriteSheet[] list, int unusedA, int unusedB, int group, int textId, SpriteSheet focus, int kind) {
        activeList = list;
        cursor = 0;
        actionStep = 1;
        coinCount = group;
        ammoCount = textId;
        focusSprite = null;
        cameraLock2 = 0;
        actionKind = kind;
        gravityLevel = 2;
        inputLocked = false;
        active2 = true;
        cooldown2 = 0;
        phase = 0;
        alignMode = 0;
        // The style's third column sets the reveal speed. 1 halves gravityLevel (2 to 1), 2
        // doubles it (2 to 4), and 3 holds a cache slot that phase 0 waits on.
        switch (dialogStyles[actionKind][2]) {
            case 1:
                gravityLevel >>= 1;
                break;
            case 2:
                gravityLevel <<= 1;
                break;
            case 3:
                alignMode |= 0x10;
                if (currentTrack2 == -1) {
                    currentTrack2 = allocCacheSlot();
                }
                break;
            default:
                break;
        }
        int textHeight = 1 + magnitude(getTileCode(sprites[17], 13, 0));
        widgets[2].setAnim(2);
        getTileRectAt(sprites[4], 0);
        costTotal = 72;
        // The arrow sits at the right edge, just above the 72-pixel panel and its 18-pixel frame.
        widgets[2].setPosition(240, 432 - costTotal - 18 - textHeight);
        list[0].setColorIndex(4);
        busy3 = true;
    }

    static boolean updateMenu(boolean force) {
        int done = 0;
        tickSpinner();
        switch (phase) {
            case 0:
                if ((alignMode & 0x10) != 0) {
                    // With bit 0x10 set, phase 0 waits until the cache slot allocated in setupMenu
                    // can be reused, then releases it.
                    if (canReuseCacheSlot(currentTrack2, 300)) {
                        releaseCacheSlot(currentTrack2);
                        currentTrack2 = -1;
                        phase = 1;
                    }
                    break;
                }
                phase = 1;
                break;
            case 1:
                // The first press only sets inputLocked. A later press advances only after
                // cooldown2 has counted at least 5 frames while locked. It then either turns the
                // page or, on the last page, moves to phase 2.
                if ((inputFlags & 0x820) != 0) {
                    if (!inputLocked) {
                        inputLocked = true;
                        touchTimer(currentTrack2);
                    } else if (cooldown2 >= 5) {
                        cooldown2 = 0;
                        if (!cutscene) {
                            cameraLock2++;
                            inputLocked = false;
                        } else {
                            phase = 2;
                            cameraLock2 = 0;
                            inputLocked = false;
                            active2 = true;
                        }
                    }
                }
                if (inputLocked) {
                    widgets[2].advance();
                    cooldown2++;
                }
                break;
            case 2:
                done = 1;
                break;
            default:
                break;
        }
        boolean finished;
        // This runs when phase 2 is reached or when the caller forces the close. It frees effect
        // slot tileIndexes[10] if one is held.
        if (finished = done != 0 || force) {
            if (tileIndexes[10] >= 0) {
                effects3[tileIndexes[10]].type = -1;
                tileIndexes[10] = -1;
            }
            currentMusic = null;
            busy3 = false;
            setInputLock(1);
        }
        return finished;
    }

    private static void tickSpinner() {
        if (currentMusic != null) {
            if (widgets[6].animPhase != 3) {
                widgets[6].setAnim(3);
                // The first call only switches to animation 3, so advancing starts on the next
                // frame.
                return;
            }
            widgets[6].advance();
        }
    }

    static void drawMenu(Graphics graphics) {
        int[] rect;
        int frameHeight = (rect = getTileRectAt(sprites[4], 0))[3] - rect[1];
        int textHeight = 1 + magnitude(getTileCode(sprites[17], 13, 0));
        int panelTop;
        // panelTop uses the same formula that setupMenu used to place the arrow widget, so the two
        // stay aligned.
        int textY = (panelTop = 432 - (costTotal + 18) - textHeight) + 9;
        int frameTop = panelTop - frameHeight;
        int shakeX = 0;
        int shakeY = 0;
        switch (phase) {
            case 0:
                if ((alignMode & 0x10) != 0 && currentTrack2 != -1) {
                    // This gives -1, 0 or 1 even when nextRandom() is negative, because Java's %
                    // keeps the sign of the dividend.
                    shakeX = -1 + (nextRandom() % 2 + 1);
                    shakeY = -1 + (nextRandom() % 2 + 1);
                }
                break;
            default:
                break;
        }
        sprites[0].draw(graphics, 7, 0, frameTop + shakeY, 0);
        sprites[4].draw(graphics, 0, 0, frameTop, 0);
        sprites[4].draw(graphics, 1, 0, panelTop, 0);
        int titleGroup = 5;
        int titleId = dialogStyles[actionKind][1];
        if (phase >= 3) {
            titleGroup = coinCount;
            titleId = ammoCount;
        }
        activeList[cursor].setFrame(actionStep);
        activeList[0].setFrame(0);
        activeList[1].setFrame(2);
        drawFlags = 2;
        int[] iconRect;
        int iconWidth = (iconRect = getTileRectAt(sprites[3], 87))[2] - iconRect[0];
        int[] bannerRect;
        int bannerHeight = (bannerRect = getTileRectAt(sprites[0], 7))[3] - bannerRect[1];
        int[] baseRect;
        int baseHeight = (baseRect = getTileRectAt(sprites[0], 0))[3] - baseRect[1];
        int titleHeight = bannerHeight - baseHeight;
        int[] rawRect = getTileRawRect(sprites[0], 7, 0);
        drawTextBlock(graphics, activeList, focusSprite, titleGroup, titleId, 1, shakeX + 9 + iconWidth,
                frameTop + shakeY - (rawRect[3] >> 1) - baseHeight + 6, 231, titleHeight, 0, 20);
        drawFlags = 0;
        sprites[3].draw(graphics, 87, 0, frameTop + shakeY, 0);
        int portrait = dialogStyles[actionKind][0] + 95;
        sprites[3].draw(graphics, portrait, 0, frameTop + shakeY, 0);
        int[] arrowRect;
        int arrowWidth = (arrowRect = widgets[2].getBounds())[2] - arrowRect[0];
        if (phase == 1) {
            int textFlags = 12;
            if (inputLocked) {
                textFlags = 14;
            }
            // active2 is one-shot: bit 1 is added to textFlags only on the first draw after it was
            // set.
            if (active2) {
                textFlags |= 1;
                active2 = false;
            }
            int result;
            if (waiting) {
                result = setupMenuItem(graphics, activeList, focusSprite, coinCount, ammoCount, cursor, 9, textY,
                        222 - arrowWidth, costTotal, cameraLock2, 4, gravityLevel, textFlags);
            } else {
                // The plain text path always sets bit 2, so the page counts as fully shown at
                // once. Bit 1 comes from whether drawTextBlock reached the end of the text.
                result = 2 | (drawTextBlock(graphics, activeList, focusSprite, coinCount, ammoCount, cursor, 9, textY,
                        222 - arrowWidth, costTotal, cameraLock2, 4) ? 1 : 0);
            }
            // Bit 1 marks the last page, which updateMenu uses to move to phase 2. Bit 2 means the
            // page is complete, so input is locked and the continue arrow is shown.
            cutscene = (result & 1) != 0;
            if (inputLocked = (result & 2) != 0) {
                widgets[2].draw(graphics);
                return;
            }
        } else if (phase >= 3) {
            // Setting cacheX to -1 makes the next showPopup call see a new text and reset its
            // layout state.
            cacheX = -1;
            int[] cursorRect;
            int cursorWidth = (cursorRect = widgets[4].getBounds())[2] - cursorRect[0];
            int optionX = 9 + (cursorWidth << 1);
            short firstText = readShort(scriptCode, scriptOffset + 6);
            short secondText = readShort(scriptCode, scriptOffset + 8);
            int firstHeight = measureLine(activeList, focusSprite, coinCount, firstText, cursor, 222, 432, 0);
            int secondHeight = measureLine(activeList, focusSprite, coinCount, secondText, cursor, 222, 432, 0);
            int lineGap = activeList[cursor].getWidth();
            int selected = getByteLane(packedOptions, 3);
            int choice = getByteLane(packedOptions, 0);
            int highlightY = textY - 2;
            widgets[4].setX(optionX - 2);
            int highlightWidth;
            int highlightHeight;
            if (choice == 0) {
                highlightWidth = 4 + measureBlock(activeList, focusSprite, coinCount, firstText, cursor,
                        222 - (cursorWidth << 1), 432, 0);
                highlightHeight = firstHeight + 4;
                measureBlock(activeList, focusSprite, coinCount, secondText, cursor, 222 - (cursorWidth << 1), 432, 0);
                widgets[4].setY(textY + (firstHeight >> 1));
            } else {
                measureBlock(activeList, focusSprite, coinCount, firstText, cursor, 222 - (cursorWidth << 1), 432, 0);
                highlightY += firstHeight + lineGap;
                highlightWidth = 4 + measureBlock(activeList, focusSprite, coinCount, secondText, cursor,
                        222 - (cursorWidth << 1), 432, 0);
                highlightHeight = secondHeight + 4;
                widgets[4].setY(textY + firstHeight + lineGap + (secondHeight >> 1));
            }
            // Phases 4, 5 and 6 add the first option, the second option, and then the highlight
            // and cursor. In phase 7 the highlight shows only while the selected lane is 1.
            if (phase >= 6 && (phase != 7 || selected == 1)) {
                graphics.setColor(1179903);
                graphics.fillRect(optionX - 2, highlightY, highlightWidth, highlightHeight);
            }
            if (phase >= 4) {
                drawTextBlock(graphics, activeList, focusSprite, coinCount, firstText, cursor, optionX, textY,
                        222 - (cursorWidth << 1), firstHeight, 0, 4);
            }
            if (phase >= 5) {
                drawTextBlock(graphics, activeList, focusSprite, coinCount, secondText, cursor, optionX,
                        textY + firstHeight + lineGap, 222 - (cursorWidth << 1), secondHeight, 0, 4);
            }
            if (phase >= 6) {
                widgets[4].draw(graphics);
            }
        }
    }

    private static void showPopup(int fontIndex, int textGroup, int textId, int x, int y, int anchor, boolean typewriter,
            boolean instant) {
        showPopup(fontIndex, textGroup, textId, x, y, anchor, typewriter, instant, 98, 0);
    }

    private static void showPopup(int fontIndex, int textGroup, int textId, int x, int y, int anchor, boolean typewriter,
            boolean instant, int maxHeight, int alignFlags) {
        popupAnchor = anchor;
        y += 5;
        cursorX = x;
        cursorY = y;
        SpriteSheet[] fontList = bulletTypes;
        SpriteSheet font = sprites[16];
        // Layout state is reset only when a different group or id is shown. Repeating the same
        // text keeps the current block and line position.
        if (textGroup != cacheX || textId != cacheY) {
            blockIndex = 0;
            cacheStart = 0;
            cacheX = textGroup;
            cacheY = textId;
            cacheCol = (byte) fontIndex;
            cacheWidth = fontList[fontIndex].getWidth();
            cacheRow = 0;
            argIndex = 0;
        }
        int textStart = getFrameValue2(textGroup, textId);
        int textLength = getFrameDelta(textGroup, textId, textStart);
        int block = 0;
        int last = textStart - 1;
        // The text is laid out block by block until the last consumed index reaches the text's
        // end. For example, start 100 and length 50 loop until last is at least 149.
        do {
            int start = last + 1;
            int length = blockIndex == 0 ? textLength : textStart + textLength - start;
            last = layoutLines(fontList, font, textData[textGroup], start, length, 160, maxHeight, block);
            block++;
        } while (last < textStart + textLength - 1);
        byte lines = blockIndex;
        popupWidth = 0;
        for (int line = 0; line < lines; line++) {
            int lineWidth;
            if ((lineWidth = measureLine(bulletTypes, sprites[16], textGroup, textId, fontIndex, 160, maxHeight, line)) > popupWidth) {
                // A 20-pixel margin is added to the widest line found.
                popupWidth = lineWidth + 20;
            }
        }
        cursorEnd = -20;
        if ((alignFlags & 1) != 0) {
            cursorX -= 90;
        }
        if ((alignFlags & 2) != 0) {
            cursorY -= (popupWidth >> 1) + 10;
        }
        coinCount = textGroup;
        ammoCount = textId;
        cursor = fontIndex;
        cameraLock2 = 0;
        cutscene = false;
        // This uses the gravityLevel left by the previous dialog, so it must run before
        // gravityLevel is reset to 2 below.
        cursorEnd -= gravityLevel;
        waiting = typewriter;
        gravityLevel = 2;
        inputLocked = false;
        // Instant popups open straight into phase 1 with cursorEnd at the full width. Otherwise
        // they start at phase 0 from -20 minus the old gravityLevel.
        if (instant) {
            phase = 1;
            cursorEnd = popupWidth;
        } else {
            phase = 0;
        }
        alignMode = 0;
        // Without typewriter mode, input is locked from the start.
        if (typewriter) {
            alignMode |= 2;
            alignMode |= 8;
        } else {
            inputLocked = true;
        }
        if (instant) {
            alignMode |= 4;
        }
        widgets[2].setAnim(38);
    }
}

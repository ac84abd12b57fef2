package app.game;

import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable
{
    /**
     * Flash speed in units per second.
     */
    private static final int FLASH_CYCLE = 200;
    /**
     * 100 in 14-bit fixed point (100 << 14).
     */
    private static final int FLASH_MAX = 1638400;
    private static long lastTickTime;
    static long frameDelta;
    private static int[] savedValues = new int[3];
    static int gameMode;
    static int subState;
    private static boolean firstFrame = true;
    private static boolean loaded = false;
    private static boolean paused = false;
    private static boolean keyLocked = false;
    private static boolean exitRequested = false;
    private static int loadStep = 0;
    private static boolean resuming = false;
    static int screenState;
    private static int nextScreenState;
    private static boolean needsRepaint;
    private static boolean soundOn = false;
    static Sprite[] sprites;
    static Sprite[] fonts;
    static Widget[] widgets;
    private static String[] phoneModels = {"W890", "K850", "K800", "K790", "W580", "W760", "W980"};
    private static boolean specialModel = false;
    private static boolean smallScreen = false;
    private static int flashColor = 0;
    private static short[][][] layerTiles;
    private static boolean layersReady;
    private static byte[] tileAttributes;
    private static int markerMode;
    static int comboTimer;
    private static int pulseTimer;
    private static int comboFadeTimer;
    private static int comboState;
    static int comboCount;
    private static int bonusTimer;
    private static int bonusState;
    private static int bonusTextId;
    private static int bonusDuration;
    private static int specialFade;
    private static int specialFadeDir;
    private static int healthFlash;
    private static int healthFlashDir;
    private static int defaultFadeLevel;
    static int fadeTimer;
    private static int fadeLevel;
    private static int fadeMode;
    private static int fadeAlpha;
    static short[][] collisionMap;
    static Entity collisionEntity;
    static Entity[] entities;
    static Entity[] mapEntities;
    static Entity[] enemies;
    static Entity player;
    private static Entity[] heightZones;
    private static Entity[] triggerZones;
    static short[][] baseCollisionMap;
    private static byte[] tileTypes;
    static int mapWidth;
    static int cameraX;
    static int cameraY;
    private static boolean cameraLocked;
    private static byte[] mapData;
    private static Entity focusEntity;
    private static int healthFrame;
    private static int energyFrame;
    private static short[] columnOffsets;
    private static short[] rowOffsets;
    private static int drawFlags;

    /**
     * Draws the health and energy bars only when barPos is set. The combo and bonus texts appear
     * only in screenState 7. The gauge at the bottom is always drawn. Player params are 14-bit
     * fixed point.
     */
    private static void drawStatusPanel(Graphics g, int x, int y, boolean barPos)
    {
        // Elements 4 and 5 are pinned to x 0 and the given y on every call.
        setElemX(6, 4, (short) 0);
        setElemX(6, 5, (short) 0);
        setElemY(6, 4, (short) y);
        setElemY(6, 5, (short) y);

        if (barPos)
        {
            int panelY = getElemY(6, 4);
            int frameOffset = healthFrame;
            // frameDelta is in milliseconds, shifted into the same 14-bit fixed point as the flash
            // values.
            int delta = (int) frameDelta << 14;
            byte[] data = sprites[3].getFrameRect(frameOffset + 66, 0);
            // Bar width scales with params[13] over params[17], both in whole units. For a
            // 60-pixel frame with 30 of 120 that gives 15. params[17] must be at least 1 << 14.
            int w0 = (data[2] & 0xff) * (player.params[13] >> 14) / (player.params[17] >> 14);
            int barY = data[1] + getElemY(6, 4);

            // Keeps a sliver visible while the value is positive but the ratio rounds below 2
            // pixels.
            if (player.params[13] > 0 && w0 < 2)
            {
                w0 = 2;
            }

            byte barX = data[0];

            if (healthFlashDir != 0)
            {
                // The flash rises at FLASH_CYCLE units per second, then falls back and stops at 0.
                // With frameDelta 50 ms the step is 10 << 14, so 500 ms up and 500 ms down. delta
                // * FLASH_CYCLE stays in int range only while frameDelta is below about 655 ms.
                if ((healthFlash += delta * FLASH_CYCLE / 1000 * healthFlashDir) > FLASH_MAX)
                {
                    healthFlash = FLASH_MAX;
                    healthFlashDir = -1;
                }
                else if (healthFlash < 0)
                {
                    healthFlash = 0;
                    healthFlashDir = 0;
                }

                // Maps 0..100 (14-bit fixed) to 0..255 in the red channel. At FLASH_MAX: 255 *
                // 1638400 / 100 >> 14 = 255.
                int intVal = 255 * healthFlash / 100 >> 14;
                flashColor = (intVal & 0xff) << 16;
                int max = player.params[17] >> 14;
                int dif = max - (player.params[13] >> 14);
                // While flashing, the empty part of the bar is drawn in the flash colour instead
                // of black.
                drawGauge(g, flashColor, flashColor, max, dif, barX, barY, data[2] & 0xff, data[3] & 0xff, 0, 0, 17);
            }
            else
            {
                g.setColor(0);
                g.fillRect(barX + w0, barY, (data[2] & 0xff) - w0, data[3] & 0xff);
            }

            if (w0 > 0)
            {
                drawVerticalGradient(g, barX, barY, w0, data[3] & 0xff, 3509249, 15264774);
            }

            // While widget 20 is animating it replaces the static frame, and widget 19 is drawn at
            // the frame's origin.
            if (widgets[20].isFinished())
            {
                sprites[3].drawFrame(g, frameOffset + 66, 0, panelY, 0);
            }
            else
            {
                widgets[20].setPosition(0, panelY);
                widgets[20].paint(g);
                byte[] frameData = sprites[3].getFrameRect(frameOffset + 66, 0);
                widgets[19].setPosition(0 + frameData[0], panelY + frameData[1]);
                widgets[19].paint(g);
            }

            // The second bar is shown only for the first five levels
            if ((0x1f & 1 << Entity.currentLevel) != 0)
            {
                int energyY = getElemY(6, 4);
                int energyOffset = energyFrame;
                byte[] energyData = sprites[3].getFrameRect(energyOffset + 73, 0);
                int energyFill = (energyData[2] & 0xff) * (player.params[15] >> 14) / (player.params[18] >> 14);
                byte energyX = energyData[0];
                int energyBarY = energyData[1] + getElemY(6, 4);
                g.setColor(0);
                g.fillRect(energyX + energyFill, energyBarY, (energyData[2] & 0xff) - energyFill, energyData[3] & 0xff);

                if (energyFill > 0)
                {
                    drawVerticalGradient(g, energyX, energyBarY, energyFill, energyData[3] & 0xff, 150200, 457156);
                }

                int chargeFill;

                // The charge fill uses the same scale as the energy fill and is drawn over it.
                if ((chargeFill = (energyData[2] & 0xff) * (player.params[14] >> 14) / (player.params[18] >> 14)) > 0)
                {
                    drawVerticalGradient(g, energyX, energyBarY, chargeFill, energyData[3] & 0xff, 16380162, 16777215);

                    // In marker mode 1, widget 19 sits at the right end of the charge fill.
                    if (markerMode == 1)
                    {
                        widgets[19].setPosition(energyX + chargeFill, energyBarY);
                        widgets[19].paint(g);
                    }
                }

                if (widgets[21].isFinished())
                {
                    sprites[3].drawFrame(g, energyOffset + 73, 0, energyY, 0);
                }
                else
                {
                    widgets[21].setPosition(0, energyY);
                    widgets[21].paint(g);
                    byte[] frameData = sprites[3].getFrameRect(energyOffset + 73, 0);
                    widgets[19].setPosition(0 + frameData[0], energyY + frameData[1]);
                    widgets[19].paint(g);
                }
            }
        }

        if (screenState == 7)
        {
            if (comboCount > 0)
            {
                // A combo expires 1500 ms after comboTimer was last restarted by incrementCombo.
                boolean expired = getElapsed(comboTimer) > 1500;
                boolean pulseDone = true;
                int dur = 100;

                if (pulseTimer > -1)
                {
                    pulseDone = canReuseCacheSlot(pulseTimer, 1000);
                    int elapsed = getElapsed(pulseTimer);

                    if (pulseDone)
                    {
                        releaseCacheSlot(pulseTimer);
                        pulseTimer = -1;
                    }
                    else if (elapsed > 0)
                    {
                        // dur ≈ 200 - elapsed/10, falling from 200 at 0 ms to 100 at 1000 ms. For
                        // elapsed 500: 16384000/500 = 32768, 1638400/32768 = 50, so dur = 150.
                        dur = 100 + (100 - 1638400 / (16384000 / elapsed));
                    }
                    else
                    {
                        dur += 100;
                    }
                }

                // State 1 becomes 2 and state 3 becomes 0 once the fade slot has run 500 ms. This
                // runs before the expiry test, so a finished fade-out reaches state 0 and resets
                // comboCount in the same frame.
                if ((comboState == 1 || comboState == 3) && getElapsed(comboFadeTimer) >= 500)
                {
                    if (comboState == 1)
                    {
                        comboState = 2;
                    }
                    else if (comboState == 3)
                    {
                        comboState = 0;
                    }

                    releaseCacheSlot(comboFadeTimer);
                    comboFadeTimer = -1;
                }

                // An expired combo that never reached state 2 is dropped at once. One in state 2
                // or 3 fades out first (state 3) and cancels any pending bonus text.
                if (expired && comboState != 3 && comboState != 2)
                {
                    comboCount = 0;
                }
                else
                {
                    if (expired)
                    {
                        comboState = 3;

                        if (bonusState != 0)
                        {
                            bonusState = 0;
                            releaseCacheSlot(bonusTimer);
                            bonusTimer = -1;
                        }

                        if (comboFadeTimer < 0)
                        {
                            comboFadeTimer = allocCacheSlot();
                        }
                    }

                    if (!pulseDone)
                    {
                        setFlags(1);
                        setSetting(0, 0, dur);
                    }

                    int savedX = widgets[16].x;
                    widgets[16].x = savedX;
                    widgets[16].update();
                    widgets[16].paint(g);
                    widgets[16].x = savedX;
                    drawFlags = 2;
                    // Palette 1 is used only for the combo text. The saved palette is put back
                    // afterwards.
                    int savedPalette = fonts[1].getPalette();
                    fonts[1].setPalette(1);
                    byte[] srd = sprites[7].getFrameRect(0, 0);
                    setTimeSlot(0, comboCount);

                    if (!pulseDone)
                    {
                        unsetFlags(1);
                    }

                    int labelX;

                    // For srd[0] = 20 the label starts at -10, is clamped to 0, and is drawn at
                    // 10.
                    if ((labelX = srd[0] - 30) < 0)
                    {
                        labelX = 0;
                    }

                    // Frame rectangles are shifted down by 162 pixels (432 - 270).
                    drawTextBlock(g, fonts, null, 6, 0, 1, labelX + 10, 432 + srd[1] - 270, srd[2], srd[3], 0, 40);
                    byte[] srd2 = sprites[7].getFrameRect(0, 1);
                    fonts[1].setPalette(1);
                    byte countX;

                    if ((countX = srd2[0]) < 0)
                    {
                        countX = 0;
                    }

                    drawTextBlock(g, fonts, null, 6, 2, 1, countX, 432 + srd2[1] - 270, srd2[2], srd2[3], 0, 36);
                    fonts[1].setPalette(savedPalette);
                }
            }

            if (bonusState > 0)
            {
                if (getElapsed(bonusTimer) > bonusDuration)
                {
                    touchTimer(bonusTimer);

                    // A bonus shows 500 ms in state 1, then 1500 ms in state 2, and then its slot
                    // is released.
                    if (bonusState == 1)
                    {
                        bonusState = 2;
                        bonusDuration = 1500;
                    }
                    else if (bonusState == 2)
                    {
                        bonusState = 0;
                        releaseCacheSlot(bonusTimer);
                        bonusTimer = -1;
                    }
                    else if (bonusState == 2)
                    {
                        bonusState = 3;
                        bonusDuration = 500;
                    }
                }

                byte[] bonusData = sprites[7].getFrameRect(0, 2);
                drawFlags = 2;
                int savedPalette = fonts[1].getPalette();
                fonts[1].setPalette(1);
                drawTextBlock(g, fonts, null, 6, bonusTextId, 1, bonusData[0], 432 + bonusData[1] - 270, bonusData[2] & 0xff, bonusData[3] & 0xff, 0, 36);
                fonts[1].setPalette(savedPalette);
            }
        }

        drawElement(g, 6, 4, -getElemX(6, 4), 0, false);
        byte[] trd = sprites[3].getFrameRect(33, 0);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Percentage of params[16] over params[19], in whole units. For 30 of 120: (3000 << 14) /
        // 120 >> 14 = 25. The shift by 14 overflows once params[16] exceeds about 1310 whole
        // units.
        int percent = ((player.params[16] >> 14) * 100 << 14) / (player.params[19] >> 14) >> 14;
        int fillHeight = percent * (trd[3] & 0xff) / 100;
        // The fill grows upward from the bottom edge of the frame rectangle. The clip limits
        // element 5 to that band and must be restored before drawing anything else.
        int fillTop = trd[1] + (trd[3] & 0xff) - fillHeight;

        g.setClip(trd[0] + getElemX(6, 4), fillTop + getElemY(6, 4), trd[2] & 0xff, fillHeight);
        drawElement(g, 6, 5, 0, 0, false);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int delta = (int) frameDelta << 14;

        // Uses the same ramp as the health flash and advances every frame, even when the bars are
        // not drawn.
        if (specialFadeDir != 0)
        {
            if ((specialFade += delta * FLASH_CYCLE / 1000 * specialFadeDir) > FLASH_MAX)
            {
                specialFade = FLASH_MAX;
                specialFadeDir = -1;
            }
            else if (specialFade < 0)
            {
                specialFade = 0;
                specialFadeDir = 0;
            }
        }

        byte[] valueData = sprites[3].getFrameRect(33, 1);
        int savedPalette = fonts[0].getPalette();
        fonts[0].setPalette(0);
        setTimeSlot(0, player.params[20]);

        // The value text is skipped while its left edge is at or below 30.
        if (valueData[0] + getElemX(6, 4) > 30)
        {
            drawTextBlock(g, fonts, null, 6, 1, 0, valueData[0] + getElemX(6, 4), valueData[1] + getElemY(6, 4), valueData[2], valueData[3], 0, 3);
        }

        fonts[0].setPalette(savedPalette);
    }

    static void incrementCombo()
    {
        // A fresh combo, or one fading out, fades in again from state 1.
        if (comboCount <= 0 || comboState == 3)
        {
            comboState = 1;
        }

        if (comboState == 1 && comboCount <= 0 || comboState == 3)
        {
            if (comboFadeTimer < 0)
            {
                comboFadeTimer = allocCacheSlot();
            }
            else
            {
                touchTimer(comboFadeTimer);
            }
        }

        comboCount++;
        // Counter 0 holds the highest combo count reached.
        int best = getCounter(0);

        if (comboCount > best)
        {
            setCounter(0, comboCount);
        }

        // A running pulse is not restarted, only started when none exists.
        if (pulseTimer < 0)
        {
            pulseTimer = allocCacheSlot();
        }

        touchTimer(comboTimer);

        // A bonus is shown at counts 5, 11, 17 and so on. The text id is 4 + count / 5, so 5 gives
        // 5 and 11 gives 6, capped at 14 from count 50 on.
        if (comboCount % 6 == 5)
        {
            if (bonusTimer < 0)
            {
                bonusTimer = allocCacheSlot();
            }
            else
            {
                touchTimer(bonusTimer);
            }

            bonusDuration = 500;
            bonusState = 1;

            if ((bonusTextId = 4 + comboCount / 5) > 14)
            {
                bonusTextId = 14;
            }
        }
    }

    private static void drawIcon(Graphics g, int icon, int frame, int x, int y)
    {
        // -1 means no icon. Codes without a frame, such as 4, also draw nothing.
        if (icon == -1)
        {
            return;
        }

        int[] shiftVal = getAnchorOffset(widgets[11], frame, true);
        int drawX = x + shiftVal[0];
        int drawY = y + shiftVal[1];
        int frmId = -1;

        switch (icon)
        {
            case 0:
                frmId = 81;
                break;

            case 1:
                frmId = 80;
                break;

            case 2:
                frmId = 88;
                break;

            case 3:
                frmId = 83;
                break;

            case 5:
                frmId = 82;
                break;

            default:
                break;
        }

        if (frmId > -1)
        {
            widgets[11].sprite.drawFrame(g, frmId, drawX, drawY, 0);
        }
    }

    static void updateCursorAnimation()
    {
        if (Entity.selectedTarget == -1)
        {
            // Animation 64 when nothing is targeted, 63 otherwise.
            widgets[11].setAnimation(64, 0);
            return;
        }

        widgets[11].setAnimation(63, 0);
    }

    static void resetCursor()
    {
        // Element coordinates are converted to 14-bit fixed point.
        widgets[11].x = getElemX(6, 7) << 14;
        widgets[11].y = getElemY(6, 7) << 14;
        updateCursorAnimation();
        resetFrame(widgets[11]);
    }

    static void touchFadeTimer()
    {
        touchTimer(fadeTimer);

        // In fade mode -1 a touch also resets alpha to 128 and the level to its default.
        if (fadeMode == -1)
        {
            fadeAlpha = 128;
            fadeLevel = defaultFadeLevel;
        }
    }

    static short[][] mapTiles(short[][] tiles, byte[] tileMap)
    {
        // Rows are assumed equal in length. Negative tiles are empty and get flag 1.
        short[][] result = new short[tiles.length][tiles[0].length];

        for (int row = 0; row < tiles.length; ++row)
        {
            for (int col = 0; col < tiles[row].length; ++col)
            {
                if (tiles[row][col] < 0)
                {
                    result[row][col] = 1;
                }
                else
                {
                    result[row][col] = (short) tileToFlag(tileMap[tiles[row][col] & 0xffff]);
                }
            }
        }

        return result;
    }

    private static short[][] mapTilesBlended(short[][][] layers, byte[] baseMap, byte[] overlayMap)
    {
        // Both layers must have the dimensions of layer 0.
        short[][] result = new short[layers[0].length][layers[0][0].length];

        for (int row = 0; row < layers[0].length; ++row)
        {
            for (int col = 0; col < layers[0][row].length; ++col)
            {
                short baseTile = layers[0][row][col];
                short overlayTile = layers[1][row][col];
                int baseFlag;

                if (baseTile < 0)
                {
                    baseFlag = 1;
                }
                else
                {
                    baseFlag = tileToFlag(baseMap[baseTile]);
                }

                int overlayFlag;

                if (overlayTile < 0)
                {
                    overlayFlag = 1;
                }
                else
                {
                    overlayFlag = tileToFlag(overlayMap[overlayTile]);
                }

                // The overlay wins unless it has the default flag
                if (overlayFlag == 1)
                {
                    result[row][col] = (short) baseFlag;
                }
                else
                {
                    result[row][col] = (short) overlayFlag;
                }
            }
        }

        return result;
    }

    private static int tileToFlag(int tile)
    {
        switch (tile)
        {
            case 0:
                return 1;
            case 4:
                return 4;
            case 6:
                return 32;
            case 7:
                return 8192;
            case 8:
                return 128;
            case 10:
                return 64;
            case 12:
                return 2;
            case 14:
                return 512;
            // Unknown tile types get flag 1, the same as type 0.
            default:
                return 1;
        }
    }

    static void setCurrentEntity(Entity entity)
    {
        // Type 50 entities carry their own collision map. Everything else falls back to the base
        // map.
        if (entity != null && entity.type == 50)
        {
            collisionMap = Entity.getCollisionMap(entity);
            collisionEntity = entity;
            return;
        }

        collisionMap = baseCollisionMap;
        collisionEntity = null;
    }

    private static void applyZoneTriggers()
    {
        for (int zone = 0; zone < heightZones.length; ++zone)
        {
            int left = heightZones[zone].widget.x >> 14;
            int top = heightZones[zone].widget.y >> 14;
            int firstCol = getTileX(left);
            int lastCol = getTileX(left + heightZones[zone].params[0]);
            int firstRow = getTileY(top);
            int lastRow = getTileY(top + heightZones[zone].params[1]);
            int df = heightZones[zone].params[2];

            // Heights are clamped to 0 or -1.
            if (df > 0)
            {
                df = 0;
            }
            else if (df < -1)
            {
                df = -1;
            }

            // The height is stored in the top bits of each cell
            for (int col = firstCol; col <= lastCol; ++col)
            {
                for (int row = firstRow; row <= lastRow; ++row)
                {
                    // Only -1 or 0 reach here. -1 sets both top bits (0xC000 after the short
                    // cast), 0 changes nothing, and the OR never clears a height already set.
                    collisionMap[col][row] |= (short) ((df & 0xf) << 14);
                }
            }
        }
    }

    private static int getZoneHeight(int x, int y)
    {
        int col = getTileX(x);
        int row = getTileY(y);
        int height = 0;

        // Points off the map have height 0.
        if (col < collisionMap.length && col >= 0 && row < collisionMap[col].length && row >= 0)
        {
            int sign;

            if ((collisionMap[col][row] & 0x8000) != 0)
            {
                sign = -16;
            }
            else
            {
                sign = 0;
            }

            // The cell is a short, so >> 14 already sign-extends. 0xC000 gives -1, 0x4000 gives 1,
            // and a cell without those bits gives 0.
            height = sign | collisionMap[col][row] >> 14;
        }
        else
        {
            new StringBuffer().append("COL_GetZFromCollisionMap out of range: (").append(x).append(",").append(y)
                    .append(")").toString();
        }

        return height;
    }

    static int getZoneDelta(int x, int y, int direction, int width, int originX, int height, int originY)
    {
        int checkX = x;
        int checkY = y;

        // Each direction code moves the point to the matching edge of the box described by width,
        // height and origin. The probe goes 16 pixels further out. Any other code compares the
        // point with itself and gives 0.
        switch (direction)
        {
            case 258:
                checkY = (y -= originY) - 16;
                break;

            case 1032:
                checkX = (x -= originX) - 16;
                break;

            case 4112:
                checkX = (x += width - originX - 1) + 16;
                break;

            case 16388:
                checkY = (y += height - originY - 1) + 16;
                break;

            default:
                break;
        }

        int fromHeight = getZoneHeight(x, y);
        int toHeight = getZoneHeight(checkX, checkY);
        return toHeight - fromHeight;
    }

    private static void releaseButtons()
    {
        for (int zone = 0; zone < triggerZones.length; ++zone)
        {
            int type = triggerZones[zone].type;
            int left = triggerZones[zone].widget.x >> 14;
            int top = triggerZones[zone].widget.y >> 14;
            int firstCol = getTileX(left);
            int lastCol = getTileX(left + triggerZones[zone].params[0]);
            int firstRow = getTileY(top);
            int lastRow = getTileY(top + triggerZones[zone].params[1]);

            for (int col = firstCol; col <= lastCol; ++col)
            {
                for (int row = firstRow; row <= lastRow; ++row)
                {
                    switch (type)
                    {
                        // Type 67 zones mark their cells with 0x100, the bit isBlockedDirectional
                        // reads.
                        case 67:
                            collisionMap[col][row] |= 0x100;
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // The zones are released and the array is cleared, so this can run only once per map. A
        // second call fails on the null array.
        for (int zone = 0; zone < triggerZones.length; ++zone)
        {
            triggerZones[zone].release(true);
            triggerZones[zone] = null;
        }

        triggerZones = null;
    }

    static boolean isBlockedDirectional(int x, int y, int direction, int width, int originX, int height, int originY)
    {
        // Same edge shift as getZoneDelta but without the 16-pixel probe. Points off the map are
        // never blocked.
        switch (direction)
        {
            case 258:
                y -= originY;
                break;

            case 1032:
                x -= originX;
                break;

            case 4112:
                x += width - originX - 1;
                break;

            case 16388:
                y += height - originY - 1;
                break;

            default:
                break;
        }

        int col = getTileX(x);
        int row = getTileY(y);

        if (col >= 0 && col < collisionMap.length && row >= 0 && row < collisionMap[0].length)
        {
            if ((collisionMap[col][row] & 0x100) != 0)
            {
                return true;
            }

            return false;
        }

        return false;
    }

    private static void setEntityAt(int x, int y, boolean unused)
    {
        int viewX = cameraX >> 14;
        int viewY = cameraY >> 14;
        boolean onScreen = pointInRect(viewX, viewY, viewX + 240, viewY + 432, x, y);

        // Resets to the base map first, so the isSolidAt test reads base cells. If the base cell
        // has any bit of 650, or lies off the map, no entity is searched.
        setCurrentEntity((Entity) null);

        if (!isSolidAt(getTileX(x), getTileY(y), 650))
        {
            Entity found;

            // The on-screen test uses a 240 by 432 view at the camera position. Off screen, only
            // mapEntities is searched.
            if (onScreen)
            {
                found = Entity.findAt(x, y, false);
            }
            else
            {
                found = Entity.findAmong(x, y, mapEntities, 0, mapEntities.length, false, false);
            }

            setCurrentEntity(found);
        }
    }

    static boolean hasFlagAt(int x, int y, int mask)
    {
        // The current map is saved and restored so callers keep whatever map they had selected.
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);

        boolean found = isSolidAt(getTileX(x), getTileY(y), mask);

        setCurrentEntity(prev);
        return found;
    }

    static boolean isLineClear(int x1, int y1, int x2, int y2, int mask)
    {
        int dx = x2 - x1;
        int dy = y2 - y1;
        int adx = abs(dx);
        int ady = abs(dy);
        int lineY0 = 0;

        // Returns true as soon as any sample point hits the mask. Segments shorter than 8 on both
        // axes return false without sampling.
        if (adx < 8 && ady < 8)
        {
            return false;
        }

        boolean found = false;

        // Walk along the longer axis in steps of 8
        if (adx < ady && ady != 0 || adx == 0)
        {
            if (dy < 0)
            {
                x1 = x2;
                dx = -dx;
                int t = y1;
                y1 = y2;
                y2 = t;
                dy = -dy;
            }

            if (dx != 0)
            {
                lineY0 = y1 - dy * x1 / dx;
            }

            int px = x1;
            int py = y1;

            while (py <= y2 && !found)
            {
                if (dx != 0)
                {
                    px = (py - lineY0) * dx / dy;
                }

                found = hasFlagAt(px, py, mask);
                py += 8;
            }
        }
        else
        {
            if (dx < 0)
            {
                int t = x1;
                x1 = x2;
                x2 = t;
                dx = -dx;
                y1 = y2;
                dy = -dy;
            }

            int intercept = y1 - dy * x1 / dx;
            int px = x1;

            while (px <= x2 && !found)
            {
                found = hasFlagAt(px, dy * px / dx + intercept, mask);
                px += 8;
            }
        }

        return found;
    }

    /**
     * Outside the map, a cell counts as solid on the base map but as open on an entity's own map.
     */
    private static boolean isSolidAt(int col, int row, int mask)
    {
        if (col < collisionMap.length && col >= 0 && row < collisionMap[col].length && row >= 0)
        {
            if ((collisionMap[col][row] & mask) != 0)
            {
                return true;
            }

            return false;
        }

        if (collisionEntity == null)
        {
            return true;
        }

        return false;
    }

    static boolean testFlagAt(int x, int y, int mask)
    {
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);

        int col = getTileX(x);
        int row = getTileY(y);
        // Unlike isSolidAt, points off the map never match.
        boolean found = col < collisionMap.length && col >= 0 && row < collisionMap[col].length && row >= 0
                ? (collisionMap[col][row] & mask) != 0 : false;

        setCurrentEntity(prev);
        return found;
    }

    static int getTileValue(int x, int y)
    {
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);

        int col = getTileX(x);
        int row = getTileY(y);
        // Out of range, the value is 2 on the base map and 0 on an entity's map.
        short tile = col < collisionMap.length && col >= 0 && row < collisionMap[col].length && row >= 0
                ? collisionMap[col][row]
                : collisionEntity == null ? (short) 2 : (short) 0;

        setCurrentEntity(prev);
        return tile;
    }

    static boolean isObstacleAt(int x, int y)
    {
        // 8224 is 8192 | 32, the flags tileToFlag gives tile types 7 and 6.
        return hasFlagAt(x, y, 8224);
    }

    static int getHeightAt(int x, int y)
    {
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);
        // The result is toScreenX of the tile column, taken while the map at (x, y) is current.
        int value = toScreenX(getTileX(x));
        setCurrentEntity(prev);
        return value;
    }

    static int getScoreAt(int x, int y)
    {
        Entity prev = collisionEntity;
        setEntityAt(x, y, false);
        // The result is toScreenY of the tile row, taken while the map at (x, y) is current.
        int value = toScreenY(getTileY(y));
        setCurrentEntity(prev);
        return value;
    }
}

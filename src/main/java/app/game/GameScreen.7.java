package app.game;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends GameCanvas
    implements SellaNia.TextRenderer, Updatable
{

    static long frameTime;
    static int inputFlags;
    private static boolean running2 = true;

    private static int pointerY = 0;
    private static int lifeCount = 0;
    private static boolean paused2 = false;

    public static int backgroundColor = -256;

    private static long frameTime2;
    private static boolean dirty3 = false;

    private static boolean ready = false;
    private static boolean dirty4 = false;
    private static boolean active = false;
    static Sprite[] sprites;
    static Sprite[] bulletTypes;
    static Sprite2[] widgets;
    private static int phase = 0;

    private static int coinCount = 0;
    private static int ammoCount = 0;
    private static int cursor = 0;

    private static int actionStep = 0;
    private static int cameraLock2 = 0;
    private static boolean cutscene = false;

    private static int cameraX;
    private static boolean waiting = false;

    private static int gravityLevel = 2;
    private static boolean inputLocked = false;

    private static boolean busy3 = false;
    private static int mapRows;
    private static int animFrame;
    private static int cursorX;
    private static int cursorY;
    private static int alignMode;
    private static int[] cooldowns = new int[3];
    private static int[] cooldownRates = new int[3];
    private static int backupPending = 0;
    private static int[] clipRect = new int[8];

    static boolean gameOver = false;

    private static boolean busy = false;
    private static boolean soundEnabled = true;

    private static int accumulator = 0;

    private static int[] battleArgs = new int[8];
    private static int[] channelStates = new int[4];
    private static int[] elemIndex = new int[20];
    private static Sprite2 spriteGrid[][];
    private static short layerA[][];
    private static short layerB[][];
    private static short tileLayers[][][];
    private static short elementCounts[][][];

    static Entity animSlots[];
    static Entity props[];
    static Entity player;
    private static byte chunkData[];
    private static byte mapData[];
    private static boolean flagG;
    private static boolean fileOpen;
    static int flagI;
    private static byte frameData2[][];
    private static int drawFlags;
    private static int cacheX;
    private static int cacheY;
    private static byte cacheCol;
    private static byte cacheRow;
    private static byte argIndex;

    private static int cacheWidth;
    private static int cacheStart;

    private static byte blockIndex;

    /**
     * Panel state machine. Phase 0 grows mapRows to animFrame, phase 1 reacts to input and phase 2
     * shrinks mapRows to 0. Returns true when the panel has shrunk away or when bit 4 of cameraX
     * ends it from phase 1.
     */
    private static boolean updatePhase()
    {
        boolean done = false;
        switch(phase)
        {
        case 0: // '\0'
            // Grows 20 per frameStep unit and is clamped so the height never overshoots animFrame.
            mapRows += 20 * Sprite2.frameStep;
            if(mapRows >= animFrame)
            {
                mapRows = animFrame;
                phase = 1;
            }
            break;

        case 1: // '\001'
            widgets[2].update();
            // Either bit of 0x820 acts on the panel. cutscene holds bit 1 of the last draw result,
            // so the panel can only close or finish once the text has reported that bit. Until
            // then each press advances cameraLock2 and sets bit 8 as a one-shot request.
            if((inputFlags & 0x820) != 0)
            {
                if(cutscene)
                {
                    // With bit 2 of cameraX set, a press is ignored until inputLocked is already
                    // set. The first press only sets inputLocked, at the end of this case.
                    if((cameraX & 2) == 0 || inputLocked)
                        if((cameraX & 4) != 0)
                        {
                            done = true;
                            setInputLock(1);
                        } else
                        {
                            phase = 2;
                        }
                } else
                {
                    cameraLock2++;
                    cameraX |= 8;
                }
                if((cameraX & 2) != 0)
                    inputLocked = true;
            }
            break;

        case 2: // '\002'
            mapRows -= 20 * Sprite2.frameStep;
            if(mapRows <= 0)
            {
                mapRows = 0;
                done = true;
            }
            break;
        }
        return done;
    }

    private static void paintPhase(Graphics g)
    {
        int x = cursorX;
        int y = cursorY;
        switch(phase)
        {
        default:
            break;

        case 0: // '\0'
        case 2: // '\002'
            drawPanel(g, x, y, 180, mapRows, 0, 0xf7dc46, 0xf19a45, 1);
            break;

        case 1: // '\001'
        {
            bulletTypes[cursor].setTextStyle(7);
            bulletTypes[cursor].setPalette(actionStep);
            int fontIndex = cursor;
            int textId = coinCount;
            int textParam = ammoCount;
            int panelHeight = mapRows;
            int panelFlags = cameraX;
            byte outlineFlags = 1;
            int borderColor = 0xf7dc46;
            int fillColor = 0;
            int height = panelHeight;
            int width = 180;
            int top = y;
            int left = x;
            int param = textParam;
            int id = textId;
            int font = fontIndex;
            Graphics g1 = g;
            if((panelFlags & 4) == 0)
                drawPanel(g1, left, top, width, height, fillColor, borderColor, 0xf19a45, outlineFlags);
            if((panelFlags & 2) != 0)
            {
                int drawMode = 0;
                if(inputLocked)
                    drawMode = 2;
                // Consumes the one-shot bit 8 set by updatePhase: drawMode bit 1 applies to this
                // single paint, then bit 8 is cleared.
                if((panelFlags & 8) != 0)
                {
                    drawMode |= 1;
                    cameraX &= -9;
                }
                int result = drawColumnLayer(g1, bulletTypes, sprites[16], id, param, font, left + 10, top, 160, height, cameraLock2, 1, gravityLevel, drawMode);
                // Result bit 2 drives inputLocked and bit 1 drives cutscene, which updatePhase
                // reads on the next input.
                inputLocked = (result & 2) != 0;
                cutscene = (result & 1) != 0;
            } else
            {
                cutscene = drawTextBlock(g1, bulletTypes, sprites[16], id, param, font, left + 10, top, 160, height, cameraLock2, 1);
            }
            // Restores text style 4 after the temporary style 7 used for this panel.
            bulletTypes[cursor].setTextStyle(4);
            int v = 0;
            drawFlags = v;
            if(inputLocked)
            {
                // Places the widget at the panel's right edge, one line plus two line spacings
                // below the panel height.
                widgets[2].setPosition(x + 180, y + mapRows + lineHeight(bulletTypes[cursor]) + (bulletTypes[cursor].getLineSpacing() << 1));
                widgets[2].paint(g);
            }
            break;
        }
        }
    }

    private static void drawPanel(Graphics g, int x, int y, int w, int h, int fillColor, int borderColor, int shadowColor, int flags)
    {
        int corner = alignMode;
        // The drawn panel is always 5 px taller than requested.
        h += 5;
        if((flags & 1) != 0) {
            if((flags & 2) != 0) {
                g.setColor(fillColor);
                g.fillRect(x, y, w, h);
                g.setColor(borderColor);
                g.drawRect(x, y, w, h);
            } else {
                // The shadow is filled first, offset by 1 px, so fill and border cover all but its
                // lower-right edge.
                g.setColor(shadowColor);
                g.fillRoundRect(x + 1, y + 1, w + 1, h + 1, 30, 20);
                g.setColor(fillColor);
                g.fillRoundRect(x, y, w, h, 30, 20);
                g.setColor(borderColor);
                g.drawRoundRect(x, y, w, h, 30, 20);
            }
        } else
        if((flags & 2) != 0) {
            g.setColor(fillColor);
            g.fillRect(x, y, w, h);
        } else {
            g.setColor(fillColor);
            g.fillRoundRect(x, y, w, h, 30, 20);
        }
        // The corner sprite appears only once the panel is at least animFrame tall, which phase 0
        // reaches when mapRows is clamped to animFrame. Corners 0 and 7 go bottom-left, 3 and 4
        // top-right, 5 and 6 bottom-right, any other top-left. The frame used is corner + 3.
        if(corner > -1 && animFrame <= h)
        {
            int cornerX = x;
            int cornerY = y;
            switch(corner) {
                default:
                    break;

                case 0: // '\0'
                case 7: // '\007'
                    cornerY = y + h;
                    break;

                case 3: // '\003'
                case 4: // '\004'
                    cornerX = x + w;
                    break;

                case 5: // '\005'
                case 6: // '\006'
                    cornerX = x + w;
                    cornerY = y + h;
                    break;
            }
            sprites[4].paintFrame(g, corner + 3, cornerX, cornerY, 0);
        }
    }

    /**
     * The pool holds |amount| in 14-bit fixed point and the rate spreads the signed amount over
     * 500 time units. For amount 10, the pool grows by 163840 and the rate is 327. |amount| must
     * stay below 131072 or the shift overflows an int.
     */
    static void addCooldown(int slot, int amount)
    {
        cooldowns[slot] += abs(amount) << 14;
        cooldownRates[slot] = (amount << 14) / 500;
    }

    private static boolean tickCooldowns()
    {
        boolean done = false;
        for(int i = 0; i < 3; i++)
            if(cooldowns[i] > 0)
            {
                // Delta for this frame: rate times frameTime, for example 327 * 50 = 16350.
                // backupPending keeps the last delta computed.
                backupPending = cooldownRates[i] * (int)frameTime;
                // When applyStatDelta returns true, the slot ends at once whatever remains in its
                // pool.
                if(Entity.applyStatDelta(player, i, backupPending))
                {
                    done = true;
                    cooldowns[i] = 0;
                    cooldownRates[i] = 0;
                } else
                {
                    cooldowns[i] -= abs(backupPending);
                    // Only an overdrawn pool ends the slot. One that reaches exactly 0 is skipped
                    // by the > 0 test on later calls.
                    if(cooldowns[i] < 0)
                    {
                        cooldowns[i] = 0;
                        done = true;
                        cooldownRates[i] = 0;
                    }
                }
            }

        return done;
    }

    private static void drawGradientBar(Graphics g, int x, int y, int len, int steps, int startColor, int endColor)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        // Widens the clip to draw past the caller's clip. The saved clip is restored at the end.
        g.setClip(-1000, -1000, 2000, 2000);
        // Channels are kept as value << 8 (8.8 fixed point) so fractional steps accumulate. Red
        // 0x00 to 0xFF over 4 steps gives dr = 0x3FC0, and each line takes the high byte. steps
        // must be nonzero or the division throws.
        int a1 = (startColor & 0xff000000) >>> 16;
        int r1 = (startColor & 0xff0000) >> 8;
        int g1 = startColor & 0xff00;
        int b1 = (startColor & 0xff) << 8;
        int da = (((endColor & 0xff000000) >>> 16) - a1) / steps;
        int dr = (((endColor & 0xff0000) >> 8) - r1) / steps;
        int dg = ((endColor & 0xff00) - g1) / steps;
        int db = (((endColor & 0xff) << 8) - b1) / steps;
        int i = 0;
        int yy = y;
        do {
            if(i >= steps) {
                break;
            }
            // only lines whose alpha is zero are drawn
            if(a1 == 0) {
                // Rebuilds 0xRRGGBB from the high byte of each fixed-point channel.
                g.setColor(g1 & 0xff00 | (r1 & 0xff00) << 8 | b1 >> 8);
                g.drawLine(x, yy, (x + len) - 1, yy);
            }
            a1 += da;
            r1 += dr;
            g1 += dg;
            b1 += db;
            i++;
            yy++;
        } while(true);
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * The colour changes from left to right, one full-height line per column. w must be nonzero.
     */
    private static void drawVerticalGradient(Graphics g, int x, int y, int w, int h, int startColor, int endColor)
    {
        int r1 = (startColor & 0xff0000) >> 8;
        int g1 = startColor & 0xff00;
        int b1 = (startColor & 0xff) << 8;
        int dr = (((endColor & 0xff0000) >> 8) - r1) / w;
        int dg = ((endColor & 0xff00) - g1) / w;
        int db = (((endColor & 0xff) << 8) - b1) / w;
        int xx = x;
        for(int j = 0; j < w; j++)
        {
            g.setColor(g1 & 0xff00 | (r1 & 0xff00) << 8 | b1 >> 8);
            g.drawLine(xx, y, xx, (y + h) - 1);
            r1 += dr;
            g1 += dg;
            b1 += db;
            xx++;
        }

    }

    /**
     * value is capped at total, and total must be nonzero. Negative values are not clamped. Mode
     * bit 1 right-aligns the scaled width. Bits 2 or 4 keep full width and scale the height, with
     * bit 4 bottom-aligning it. Otherwise the width grows from the left. Example: total 100, value
     * 25, outerW 50, padX 5 gives w = 10, and x + 35 with bit 1.
     */
    private static int[] computeRect(int total, int value, int x, int y, int outerW, int outerH, int padX, int padY, int mode)
    {
        if(value > total)
            value = total;
        int h = outerH - (padY << 1);
        int w = ((outerW - (padX << 1)) * value) / total;
        int xx = x + padX;
        int yy = y + padY;
        if((mode & 1) != 0)
            xx += (outerW - (padX << 1)) - w;
        else
        if((mode & 6) != 0)
        {
            w = outerW - (padX << 1);
            h = (h * value) / total;
            if((mode & 4) != 0)
                yy += (outerH - (padY << 1)) - h;
        }
        // Returns the shared clipRect, so the next call overwrites the result.
        clipRect[0] = xx;
        clipRect[1] = yy;
        clipRect[2] = w;
        clipRect[3] = h;
        clipRect[4] = 0;
        clipRect[5] = 0;
        clipRect[6] = 0;
        clipRect[7] = 0;
        return clipRect;
    }

    private static void drawFramedRect(Graphics g, int outerColor, int innerColor, int total, int value, int x, int y, int w, int h, int padX, int padY, 
            int mode)
    {
        computeRect(total, value, x, y, w, h, padX, padY, mode);
        // Mode bit 0x10 skips the outer background and fills only the inner part.
        if((mode & 0x10) == 0)
        {
            g.setColor(outerColor);
            g.fillRect(x, y, w, h);
        }
        g.setColor(innerColor);
        g.fillRect(clipRect[0], clipRect[1], clipRect[2], clipRect[3]);
    }

    private static void resetPanel()
    {
        accumulator = 0;
        busy = false;
        gameOver = false;
        soundEnabled = true;
        busy3 = false;
    }

    private static void paintBattlePanel(Graphics g)
    {
        // battleArgs[0] == 0 hides the panel. battleArgs[7] is x in 14-bit fixed point and
        // battleArgs[6] its total width.
        if(battleArgs[0] == 0)
            return;
        int bracketBounds[] = frameBounds(sprites[3], 5);
        int bracketW = bracketBounds[2] - bracketBounds[0];
        int bracketH = bracketBounds[3] - bracketBounds[1];
        // The middle stretch is the width minus two widths of left bracket frame 5, assumed equal
        // for right bracket frame 7.
        int barW = battleArgs[6] - (bracketW << 1);
        int tileBounds[] = frameBounds(sprites[3], 6);
        int tileW = tileBounds[2] - tileBounds[0];
        int x = battleArgs[7] >> 14;
        int y = 72;
        sprites[3].paintFrame(g, 5, x, y, 0);
        int oldClipX = g.getClipX();
        int oldClipY = g.getClipY();
        int oldClipW = g.getClipWidth();
        int oldClipH = g.getClipHeight();
        g.clipRect(x + bracketW, y, barW, bracketH);
        // One extra tile covers the remainder and the clip trims the overhang. For example, barW
        // 50 with tileW 16 draws 4 tiles spanning 64, cut to 50.
        for(int i = 0; i < (barW / tileW) + 1; i++)
            sprites[3].paintFrame(g, 6, (x + bracketW) + i * tileW, y, 0);

        g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        sprites[3].paintFrame(g, 7, (x + battleArgs[6]) - bracketW, y, 0);
        bulletTypes[0].setPalette(1);
        // While battleArgs[2] is 0, the first slot tracks player.stats[5] on every paint.
        if(battleArgs[2] == 0)
            battleArgs[1] = player.stats[5];
        setTimeSlot(0, battleArgs[1]);
        setTimeSlot(1, battleArgs[3]);
        int textX = x + (battleArgs[6] >> 1);
        int textY = y + (bracketH >> 1);
        int textIndex = battleArgs[4];
        int textParam = battleArgs[5];
        Sprite fontList[] = bulletTypes;
        Graphics g1 = g;
        int totalChars = getFrameValue2(textIndex, textParam);
        int keyIndex = getFrameDelta(textIndex, textParam, totalChars);
        cacheStart = 0;
        argIndex = 0;
        cacheCol = 0;
        blockIndex = 0;
        cacheX = textIndex;
        cacheY = textParam;
        cacheWidth = fontList[0].getLineSpacing();
        cacheRow = 0;
        cacheX = -1;
        drawText(g1, fontList, null, frameData2[textIndex], totalChars, keyIndex, textX, textY, 3);
    }

    static void initPanel()
    {
        channelStates[0] = 1;
        int bracketBounds[] = frameBounds(sprites[3], 8);
        // Subtraction binds tighter than the shifts here and below. This is twice the frame 8
        // width, and the start position is -width in 14-bit fixed point.
        channelStates[1] = bracketBounds[2] - bracketBounds[0] << 1;
        // Both slots hold 99 while the line width is measured.
        setTimeSlot(0, 99);
        setTimeSlot(1, 99);
        channelStates[1] += measureLine(bulletTypes[0], 1, 7);
        channelStates[2] = 0 - channelStates[1] << 14;
    }

    private static void reloadTimers()
    {
        int frameCount = sprites[10].frames.length;
        if(layerA != null)
        {
            for(int i = 0; i < 20; i++)
                if(layerA[i] != null)
                {
                    for(int j = 0; j < layerA[i].length; j++)
                        if(layerA[i][j] == 10)
                        {
                            // layerB holds a frame index spanning sprites[10] then sprites[11].
                            // With 12 frames in sprites[10], index 14 becomes animation 2 of
                            // sprites[11].
                            int frame = layerB[i][j];
                            spriteGrid[i][j].animTime = 0;
                            if(frame < frameCount)
                                spriteGrid[i][j].setSprite(sprites[10]);
                            else
                            {
                                spriteGrid[i][j].setSprite(sprites[11]);
                                frame -= frameCount;
                            }
                            spriteGrid[i][j].setAnimation(frame);
                        }

                }

        }
    }

    private static void updateScreen(int screen)
    {
        for(int i = 0; i < tileLayers[screen].length; i++)
        {
            short elem[] = tileLayers[screen][i];
            short type = elem[0];
            if(type == 0)
            {
                short spriteId = elem[4];
                short frameId = elem[5];
                if(frameId >= 0)
                    spriteGrid[screen][spriteId].update();
            } else
            if(type == 1)
            {
                // Type 1 elements count field 15 down by frameTime, truncated to 16 bits and
                // clamped at 0.
                short timer = (short)(int)(elem[15] - frameTime);
                if(timer < 0)
                    timer = 0;
                elem[15] = timer;
            }
        }

    }

    private static void drawScreen(Graphics g, int screen, boolean highlighted, int viewIndex)
    {
        drawElements(g, screen, 0, 0, highlighted, viewIndex, -1);
    }

    private static void drawScreenFiltered(Graphics g, int screen, boolean highlighted, int viewIndex, int group)
    {
        drawElements(g, screen, 0, 0, false, -1, group);
    }

    private static void drawElements(Graphics g, int screen, int offsetX, int offsetY, boolean highlighted, int viewIndex, int group)
    {
        for(int i = 0; i < tileLayers[screen].length; i++)
        {
            short type = tileLayers[screen][i][0];
            switch(type) {
                case 0: // '\0'
                    // Only type 0 elements with a nonzero field 6 are drawn. A viewIndex of -1
                    // accepts any field 8, but field 9 must equal group, so drawScreen draws only
                    // group -1.
                    if(tileLayers[screen][i][6] != 0 && (viewIndex == -1 || tileLayers[screen][i][8] == viewIndex) && tileLayers[screen][i][9] == group)
                        drawScreenElement(g, screen, i, offsetX, offsetY, highlighted);
                    break;

                default:
                    break;
            }
        }

    }

    private static void copyScreenState(int screen)
    {
        short elements[][] = tileLayers[screen];
        short origins[][] = elementCounts[screen];
        short target[][] = elements;
        for(int i = 0; i < target.length; i++)
        {
            // Resets positions from the origins row by row. elementCounts[screen] needs at least
            // as many rows.
            target[i][1] = origins[i][0];
            target[i][2] = origins[i][1];
        }

    }

    private static void updateTimerStates(int screen)
    {
        short elements[][] = tileLayers[screen];
        for(int i = 0; i < elements.length; i++)
        {
            short elem[] = elements[i];
            short type = elem[0];
            if(type == 1)
            {
                // A negative duration means a default. With no movement it becomes 0 and the
                // element is skipped, otherwise 1000.
                if(elem[14] < 0)
                {
                    if(elem[11] == 0 && elem[12] == 0)
                    {
                        elem[14] = 0;
                        continue;
                    }
                    elem[14] = 1000;
                }
                // remaining = duration + delay, so drawElementAt holds the full offset for the
                // delay, then slides to rest.
                elem[15] = (short)(elem[14] + elem[13]);
            }
        }

    }

    private static int getElemX(int screen, int elem)
    {
        return tileLayers[screen][elem][1];
    }

    static int getElemY(int screen, int elem)
    {
        return tileLayers[screen][elem][2];
    }

    private static void setElemX(int screen, int elem, short value)
    {
        tileLayers[6][elem][1] = 0;
    }

    private static void setVisibility(int screen, int elem, boolean visible)
    {
        // Only type 0 elements carry a visibility field, so other types are left unchanged.
        if(tileLayers[screen][elem][0] == 0)
            tileLayers[screen][elem][6] = (short)(visible ? 1 : 0);
        else
            (new StringBuffer()).append("AURORA_INTERFACES_setVisibility WARNING: it is not a k_GFE_GraphItem, screen:").append(screen).append(" elemId:").append(elem).toString();
    }

    private static boolean hasElement(int screen)
    {
        if(elemIndex[screen] != -1)
            return true;
        else
            return false;
    }

    private static int getSelectedValue(int screen)
    {
        // Selection sentinel -1 means none; the value returned is field 14 of the selected
        // element.
        if(hasElement(screen))
            return tileLayers[screen][elemIndex[screen]][14];
        else
            return -1;
    }

    private static short getVisibility(int screen, int elem)
    {
        if(tileLayers[16][2][0] == 0)
            return tileLayers[16][2][6];
        else
        {
            (new StringBuffer()).append("AURORA_INTERFACES_setVisibility WARNING: it is not a k_GFE_GraphItem, screen:").append(16).append(" elemId:").append(2).toString();
            return 0;
        }
    }

    private static void setPalette(int screen, int elem, int palette)
    {
        // Type 1 keeps its palette in field 9 and type 0 in field 10. Other types are left
        // unchanged.
        if(tileLayers[10][elem][0] == 1)
            tileLayers[10][elem][9] = (short)palette;
        else
        if(tileLayers[10][elem][0] == 0)
            tileLayers[10][elem][10] = (short)palette;
        else
            (new StringBuffer()).append("AURORA_INTERFACES_setElementPalette WARNING: neither k_GFE_TextAreaItem nor k_GFE_GraphItem").append(", screen:").append(10).append(" id:").append(elem).toString();
    }

    private static void setElemY(int screen, int elem, short value)
    {
        tileLayers[screen][elem][2] = value;
    }

    private static int getElemWidth(int screen, int elem)
    {
        return tileLayers[screen][elem][3];
    }

    private static int getElemHeight(int screen, int elem)
    {
        // For type 0 the height comes from the sprite frame bounds, and a negative frame id yields
        // -1. Other types store it in field 4.
        if(tileLayers[screen][elem][0] == 0)
        {
            short frameId = tileLayers[screen][elem][4];
            if(frameId >= 0)
            {
                short spriteId = tileLayers[screen][elem][3];
                int bounds[] = frameRect(sprites[spriteId], frameId, 0, 0, 0);
                return bounds[3] - bounds[1];
            } else
            {
                (new StringBuffer()).append("AURORA_INTERFACES_getHeight WARNING: it is neither k_GFE_RectItem nor ").append(", screen:").append(screen).append(" elemId:").append(elem).toString();
                return -1;
            }
        } else
        {
            return tileLayers[screen][elem][4];
        }
    }

    private static void drawElement(Graphics g, int screen, int elem, int textId, int textParam)
    {
        drawElementAt(g, screen, elem, null, 0, textId, textParam, 0, 0, -1, -1);
    }

    private static boolean drawElementAt(Graphics g, int screen, int elem, byte data[], int dataIndex, int textId, int textParam, int offsetX, int offsetY, int paletteOverride, 
            int extraArg)
    {
        int slideX = 0;
        int slideY = 0;
        short elemData[] = tileLayers[screen][elem];
        short duration = elemData[14];
        short remaining = elemData[15];
        short moveX = elemData[11];
        short moveY = elemData[12];
        // Example: duration 1000, delay 200, moveX -50. At remaining 1200 the offset is -50, at
        // 500 it is -25 and at 0 it is 0. duration 0 leaves no offset until remaining exceeds it.
        if(remaining <= duration)
        {
            if(duration > 0)
            {
                slideX = (moveX * remaining) / duration;
                slideY = (moveY * remaining) / duration;
            }
        } else
        {
            slideX = moveX;
            slideY = moveY;
        }
        int drawX = getElemX(screen, elem) + offsetX + slideX;
        int drawY = getElemY(screen, elem) + offsetY + slideY;
        int fontOverride = -1;
        short fontIndex = fontOverride == -1 ? tileLayers[screen][elem][7] : (short)fontOverride;
        int palette = paletteOverride == -1 ? (int)tileLayers[screen][elem][9] : paletteOverride;
        short width = tileLayers[screen][elem][3];
        short height = tileLayers[screen][elem][4];
        int flags = 0;
        // Field 6 values 0, 1, 2 map to flags 4, 1, 8, and field 5 values 0, 1, 2 add 0x10, 2,
        // 0x20.
        if(tileLayers[screen][elem][6] == 0)
            flags = 4;
        else if(tileLayers[screen][elem][6] == 1)
            flags = 1;
        else if(tileLayers[screen][elem][6] == 2)
            flags = 8;
        if(tileLayers[screen][elem][5] == 0)
            flags |= 0x10;
        else if(tileLayers[screen][elem][5] == 1)
            flags |= 2;
        else if(tileLayers[screen][elem][5] == 2)
            flags |= 0x20;
        int clipX1 = g.getClipX();
        int clipY1 = g.getClipY();
        int clipX2 = clipX1 + g.getClipWidth();
        int clipY2 = clipY1 + g.getClipHeight();
        int drawX1 = drawX;
        int drawY1 = drawY;
        int drawX2 = drawX1 + width;
        int drawY2 = drawY1 + height;
        // Elements whose box misses the current clip are not drawn and return false.
        if(drawX1 <= clipX2 && drawX2 >= clipX1 && drawY1 <= clipY2 && drawY2 >= clipY1)
        {
            int clipL = maxInt(drawX1, clipX1);
            int clipT = maxInt(drawY1, clipY1);
            int clipR = minInt(drawX2, clipX2);
            int clipB = minInt(drawY2, clipY2);
            // The clip extends 2 px above the intersection. The caller's clip is restored before
            // returning, but the font palette change remains.
            g.setClip(clipL, clipT - 2, clipR - clipL, clipB - (clipT - 2));
            bulletTypes[fontIndex].setPalette(palette);
            boolean success;
            if(extraArg > -1)
                success = drawTextBlock(g, bulletTypes, null, textId, textParam, fontIndex, drawX, drawY, width, height, extraArg, flags);
            else
                success = drawTextBlock(g, bulletTypes, null, textId, textParam, fontIndex, drawX, drawY, width, height, 0, flags);
            g.setClip(clipX1, clipY1, clipX2 - clipX1, clipY2 - clipY1);
            return success;
        } else
        {
            return false;
        }
    }

}

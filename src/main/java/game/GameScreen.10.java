/*
 * Draws menu and help screens from script tables and keeps a fixed pool of effect slots.
 * levelTiles holds a list of entries for each script, and each entry begins with a type code;
 * collisionMap holds a list of entries for each frame, and its row 0 gives the box and anchors.
 * runScript and the frame drawer pass every entry to runCommandEx, which either draws a sprite or
 * text box itself or hands off to a panel painter, based on the entry type and a level threshold.
 * The text helpers step through type-6 entries in order, so the index one call returns is the
 * start point for the next, and successive text boxes fill up. All state is static and shared by
 * every call.
 */
package game;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions
{

    private static int menuTimer;
    private static int menuScroll;
    private static int menuScrollMax;
    private static int menuTick;
    private static Animation activeAnimation = null;
    private static int lastScreen = -1;
    private static boolean busy = false;
    /**
     * Page title string ids, indexed by currentPage when the type-16 page frame is drawn.
     */
    private static int[] pageTitleIds = new int[50];
    private static int currentPage;
    private static int pageCount;
    private static int currentScript;
    private static int titleTextId;
    private static int[] stepSizes = {4};
    private static Image backgroundImage;
    /**
     * Indexed [frame][entry][field]; row 0 of each frame is a header with left, top, width, height
     * and the vertical and horizontal anchor in fields 1 to 6, and the rows after it are commands.
     */
    private static short[][][] collisionMap = null;
    /**
     * Indexed [script][entry][field]; in entry 0, field 0 holds the index of another entry in the
     * same script whose fields 7, 10 and 11 pick the frame, and the commands start at entry 1.
     */
    private static short[][][] levelTiles = null;
    private static Animation[] sprites2 = null;
    private static int offsetX;
    private static int offsetY;
    private static short[][] effectTemplates;
    // per slot: 0 x, 1 y, 2 frame, 3 template[9], 4 active, 5 template, 6 value, 7 state, 8 timer, 9 template[8], 10 owner
    private static int[][] effects = new int[50][11];
    private static int cursorIndex;
    private static boolean loaded = false;
    private static Animation cursorAnimation;
    private static Animation menuAnimation;
    private static int cursorMode;
    private static Animation headerAnimation = null;
    private static int headerMode;
    private static int panelMode = 0;
    private static Animation iconAnimation = null;
    private static Animation overlayAnimation = null;
    private static int pageTextOffset;
    private static String pageLabel;
    private static int hintCount;
    private static int hintTextBase;
    private static boolean dirty = false;
    private static boolean visible = false;
    /**
     * Shared scratch box of x, y, width, height, written by findFrameCoords and getFrameRect; each
     * call overwrites it, so a value read from it holds only until the next fill.
     */
    private static int[] rect = new int[4];
    public static SpriteSheet[] spriteSheets;

    /**
     * These offsets are subtracted from sprite entries of type 5 and 11 whose field 7 is 0, so
     * those sprites move with the view while the others stay fixed on screen.
     */
    private static void setOffset(int x, int y) {
        offsetX = x;
        offsetY = y;
    }

    /**
     * Starts at 1 to skip the header entry; force is false, so an entry is skipped whenever level
     * is greater than its field 3.
     */
    private static void runScript(int level) {
        for (int i = 1; i < levelTiles[currentScript].length; i++) {
            runCommand(levelTiles[currentScript][i], 0, 0, null, level, false);
        }
    }

    /**
     * The search starts after startpos, so -1, which is clamped to 0, begins at entry 1; it copies
     * x, y, width and height from fields 1, 2, 4 and 5 of the first type-6 entry and returns that
     * entry's index, or -1 with out left untouched.
     */
    private static int findFrameCoords(int startpos, int[] out) {
        int fpos = -1;
        if (startpos < 0) startpos = 0;
        for (int i = startpos + 1; i < levelTiles[currentScript].length && fpos == -1; i++) {
            switch (levelTiles[currentScript][i][0]) {
                case 6:
                    out[0] = levelTiles[currentScript][i][1];
                    out[1] = levelTiles[currentScript][i][2];
                    out[2] = levelTiles[currentScript][i][4];
                    out[3] = levelTiles[currentScript][i][5];
                    fpos = i;
                    break;
            }
        }
        return fpos;
    }

    /**
     * count starts at -1, so num 0 stands for the first type-6 entry, and a script with no type-6
     * entries draws nothing.
     */
    private static void drawLabelAt(int level, int num, String str, boolean loInd) {
        int count = -1;
        int i;
        for (i = 1; i < levelTiles[currentScript].length && count != num; i++) {
            switch (levelTiles[currentScript][i][0]) {
                case 6:
                    count++;
                    break;
            }
        }
        if (count != -1)
            runCommandEx(levelTiles[currentScript][i], 0, 0, str, 0, false, false);
    }

    /**
     * Passes a level of 0 and no highlight to drawTextFrom, whatever tid is given.
     */
    private static int drawText(int tid, int startpos, String str) {
        return drawTextFrom(0, startpos, str, false);
    }

    /**
     * Draws str into the next type-6 box after startpos and returns that box's index, so chained
     * calls fill boxes in script order; when no box is left it returns -1, and the next call with
     * that value starts again from entry 1.
     */
    private static int drawTextFrom(int tid, int startpos, String str, boolean loInd) {
        int fpos = -1;
        if (startpos < 0) startpos = 0;
        for (int i = startpos + 1; i < levelTiles[currentScript].length && fpos == -1; i++) {
            switch (levelTiles[currentScript][i][0]) {
                case 6:
                    runCommandEx(levelTiles[currentScript][i], 0, 0, str, tid, false, loInd);
                    fpos = i;
                    break;
            }
        }
        return fpos;
    }

    /**
     * When bit 0 of field 3 is set, the frame comes from the script header; otherwise field 4
     * names the frame directly.
     */
    private static void drawObjectItem(int script, int entry, int XO, int YO, int fontID, String overrideText) {
        int x = levelTiles[script][entry][1];
        int y = levelTiles[script][entry][2];
        int flags = levelTiles[script][entry][3];
        if ((flags & 1) == 1)
            drawObjectAt(script, x, y, fontID, null);
        else
            drawFrameTree(script, x, y, fontID, null, false, -1, levelTiles[script][entry][4]);
    }

    private static void drawObjectAt(int script, int x, int y, int fontID, String overrideText) {
        drawObjectEx(script, x, y, fontID, overrideText, false, -1);
    }

    /**
     * Only overrideText and LForm reach drawFrameTree; the frame override is always -1, so the
     * frame always comes from the script header.
     */
    private static void drawObjectEx(int script, int x, int y, int fontID, String overrideText, boolean LForm, int fontIDOverride) {
        drawFrameTree(script, x, y, fontID, overrideText, LForm, -1,-1);
    }

    /**
     * With LForm set and field 10 of the header-selected entry equal to 1, the frame is taken from
     * field 11 instead of field 7; any LRes of 0 or more replaces both.
     */
    private static void drawFrameTree(int script, int x, int y, int fontID, String overrideText, boolean LForm, int fontIDOverride,int LRes) {
        boolean useMirror = LForm ? (levelTiles[script][levelTiles[script][0][0]][10] == 1 ? true : false) : false;
        int frame = LRes <= -1? (useMirror ? levelTiles[script][levelTiles[script][0][0]][11] : levelTiles[script][levelTiles[script][0][0]][7]):LRes;
        int fpos = findEntry(frame, fontID);
        int etype = -1;
        int nentries = collisionMap[frame].length;

        int left = (int) collisionMap[frame][0][1];
        int top = (int) collisionMap[frame][0][2];
        int width = (int) collisionMap[frame][0][3];
        int height = (int) collisionMap[frame][0][4];
        int v_anchor = (int) collisionMap[frame][0][5];
        int h_anchor = (int) collisionMap[frame][0][6];

        // Anchors shift the frame origin: with height 40 and a vertical anchor of 1 the top moves
        // up 20, and with width 30 and a horizontal anchor of 2 the left moves 30.
        int hleft = x + left;
        int hvtop = y + top;
        switch (v_anchor) {
            case 0:
                break;
            case 1:
                hvtop -= (height >> 1);
                break;
            case 2:
                hvtop -= (height);
                break;
        }

        switch (h_anchor) {
            case 0:
                break;
            case 1:
                hleft -= (width >> 1);
                break;
            case 2:
                hleft -= (width);
                break;
        }

        // Runs the entries after fpos until a type-2 entry has been handed over; that type-2 entry
        // is still passed on, and the loop ends after it.
        for (int i = fpos + 1; i < nentries && etype != 2; i++) {
            etype = collisionMap[frame][i][0];
            // force is true, so the level check is skipped, and fontIDOverride arrives as the
            // level argument.
            runCommand(collisionMap[frame][i], hleft, hvtop, overrideText, fontIDOverride, true);
        }
    }

    /**
     * Always draws with sheet 3, so sizeType and alignX have no effect on the output.
     */
    private static void drawLabelSprite(int x, int y, String text, int sizeType, int alignX, int anchor, int palette) {
        if (text != null) {
            spriteSheets[3].setPalette(palette);
            // 2 = VCENTER
            spriteSheets[3].drawString(BaseCanvas.graphics, text, x, y, anchor | 2);
        }
    }

    private static void runCommand(short[] cmd, int XO, int YO, String text, int level, boolean force) {
        runCommandEx(cmd, XO, YO, text, level, force, false);
    }

    // Executes one script/frame entry; entries above the given level are skipped unless forced.
    private static void runCommandEx(short[] cmd, int XO, int YO, String text, int level, boolean force, boolean highlight) {
        short etype = cmd[0];
        // XO and YO place the entry within its frame; script entries get 0 for both.
        int x = XO + cmd[1];
        int y = YO + cmd[2];
        switch (etype) {
            case 3:
                if (!force && level > cmd[3]) {
                    break;
                }
                setOverlayColor(-2147483393, -1);
                drawOverlay(Positions.PANEL_Y + (Positions.PANEL_HEIGHT >> 1));
                // Resets the clip to the whole screen after the overlay, so later entries are not
                // held to any clip left set before this point.
                BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                return;
            case 4:
                return;
            case 5: {
                if (!force && level > cmd[3] || cmd[9] != 1) {
                    break;
                }
                short id = cmd[8];
                short palette = cmd[6];
                SpriteSheet sheet = sprites2[id].getSheet();
                // A negative palette becomes 0 here, unlike type 23, where -1 keeps the sheet's
                // current palette; the palette is set on the shared sheet, so it stays in force
                // for other sprites that use that sheet.
                if (palette < 0) {
                    palette = 0;
                }
                if (sheet.getPalette() != palette) {
                    sheet.setPalette(palette);
                }
                if (cmd[7] == 0) {
                    x -= offsetX;
                    y -= offsetY;
                }
                sprites2[id].setPosition(x, y);
                sprites2[id].draw();
                return;
            }
            case 6: {
                if (!force && level > cmd[3] || text == null) {
                    break;
                }
                // Field 7 picks a font counted from sheet 3; measure has to run first because
                // lastWidth and lastHeight read what the most recent measure stored.
                int font = cmd[7] + 3;
                spriteSheets[font].measure(text);
                int textWidth = SpriteSheet.lastWidth();
                int textHeight = SpriteSheet.lastHeight();
                int anchor = 0;
                short boxWidth = cmd[4];
                short boxHeight = cmd[5];
                short vAlign = cmd[9];
                short hAlign = cmd[10];
                // x and y become the anchor point passed to drawString, while hx and hy track the
                // top-left of the measured text for the highlight; with a box height of 20 and a
                // text height of 10, a centred entry moves y down 10 and hy down 5.
                int hx = x;
                int hy = y;
                // anchors: 16 TOP, 2 VCENTER, 32 BOTTOM, 4 LEFT, 1 HCENTER, 8 RIGHT
                switch (vAlign) {
                    case 0:
                        anchor = 16;
                        break;
                    case 1:
                        anchor = 2;
                        y += boxHeight >> 1;
                        hy += (boxHeight >> 1) - (textHeight >> 1);
                        break;
                    case 2:
                        anchor = 32;
                        y += boxHeight;
                        break;
                }
                switch (hAlign) {
                    case 0:
                        anchor |= 4;
                        break;
                    case 1:
                        anchor |= 1;
                        x += boxWidth >> 1;
                        hx += (boxWidth >> 1) - (textWidth >> 1);
                        break;
                    case 2:
                        anchor |= 8;
                        x += boxWidth;
                        hx += boxWidth - textWidth;
                        break;
                }
                spriteSheets[font].setPalette(cmd[8]);
                // A mode of 0 in field 6 draws one line, 1 wraps the text, and any other value
                // draws nothing.
                if (cmd[6] == 0) {
                    if (highlight) {
                        drawTextHighlight(hx, hy, textWidth, textHeight);
                    }
                    spriteSheets[font].drawString(BaseCanvas.graphics, text, x, y, anchor);
                    return;
                }
                if (cmd[6] == 1) {
                    short[] lines = spriteSheets[font].wrapText(text, boxWidth);
                    // Line count comes from the box: a height of 50 with a line height of 12 and
                    // spacing of 3 allows 3 lines.
                    int maxLines = boxHeight / (spriteSheets[font].lineHeight() + spriteSheets[font].lineSpacing());
                    spriteSheets[font].drawWrapped(BaseCanvas.graphics, text, lines, x, y, 0, maxLines, anchor, 300);
                }
                break;
            }
            case 10:
                if (!force && level > cmd[3]) {
                    break;
                }
                paintStatus();
                return;
            case 11: {
                if (!force && level > cmd[3] || cmd[9] != 1) {
                    break;
                }
                short id = cmd[8];
                if (cmd[7] == 0) {
                    x -= offsetX;
                    y -= offsetY;
                }
                sprites2[id].setPosition(x, y);
                sprites2[id].draw();
                return;
            }
            case 12:
                if (!force && level > cmd[3]) {
                    break;
                }
                // The cursor is drawn only in mode 0 with an index of 0 or more, uses animation 1
                // + cursorIndex, and takes its position from frame cursorIndex of sheet 13; the
                // menu animation is drawn in every case.
                if (cursorMode == 0 && cursorIndex >= 0) {
                    cursorAnimation.setAnimation(1 + cursorIndex, -1);
                    spriteSheets[13].getFrameRect(0, cursorIndex, rect, 0);
                    cursorAnimation.setPosition(rect[0], rect[1]);
                    cursorAnimation.draw();
                }
                menuAnimation.draw();
                return;
            case 13:
                if (!force && level > cmd[3]) {
                    break;
                }
                paintList();
                return;
            case 14:
                if (!force && level > cmd[3]) {
                    break;
                }
                switch (panelMode) {
                    case 1:
                        paintDetail();
                        return;
                    default:
                        paintSummary();
                        return;
                }
            case 16: {
                if (!force && level > cmd[3]) {
                    break;
                }
                // Boxes are used in script order: the first gives the background and border, and
                // the next ones take the title, the page title, the page text, the page number and
                // the total; the box after the total places the centred icon and overlay.
                int pos = findFrameCoords(-1, rect);
                BaseCanvas.graphics.setColor(-587202560);
                fillTranslucentRect(BaseCanvas.graphics, rect[0], rect[1], rect[2], rect[3]);
                drawFrameBorder(rect[0], rect[1], rect[2], rect[3]);
                pos = drawTextFrom(0, pos, BaseCanvas.getString(titleTextId), true);
                pos = drawTextFrom(0, pos, BaseCanvas.getString(pageTitleIds[currentPage]), false);
                pos = drawTextFrom(0, pos, BaseCanvas.getString(currentPage + pageTextOffset), false);
                pageLabel = "";
                // Pages count from 0 but are shown from 1: page 0 of 5 shows 1 and /5.
                pageLabel += (currentPage + 1);
                pos = drawTextFrom(0, pos, pageLabel, false);
                findFrameCoords(drawTextFrom(0, pos, "/" + pageCount, false), rect);
                if (iconAnimation != null) {
                    iconAnimation.setPosition(rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1));
                    iconAnimation.draw();
                }
                if (overlayAnimation != null) {
                    overlayAnimation.setPosition(rect[0] + (rect[2] >> 1), rect[1] + (rect[3] >> 1));
                    overlayAnimation.draw();
                }
                return;
            }
            case 19:
                if (!force && level > cmd[3]) {
                    break;
                }
                paintHelp();
                return;
            case 20:
                // This type has no level check, so it draws at every level; the header is painted
                // before the animation, which is placed at the top centre of the screen.
                if (headerMode == 1) {
                    paintHeader();
                }
                headerAnimation.setPosition(BaseCanvas.screenWidth() >> 1, 0);
                headerAnimation.draw();
                drawTextFrom(0, -1, BaseCanvas.getString(titleTextId), true);
                return;
            case 22:
                if (!force && level > cmd[3]) {
                    break;
                }
                paintRecords();
                return;
            case 23: {
                // Drawn only when field 7 equals currentPage + 1, which makes these sprites belong
                // to one page; they ignore the view offsets.
                if (!force && level > cmd[3] || cmd[9] != 1 || cmd[7] != currentPage + 1) {
                    break;
                }
                short id = cmd[8];
                short palette = cmd[6];
                SpriteSheet sheet = sprites2[id].getSheet();
                if (palette != -1 && sheet.getPalette() != palette) {
                    sheet.setPalette(palette);
                }
                sprites2[id].setPosition(x, y);
                sprites2[id].draw();
                return;
            }
            case 24: {
                if (!force && level > cmd[3]) {
                    break;
                }
                int pos = findFrameCoords(-1, rect);
                BaseCanvas.graphics.setColor(-587202560);
                // Uses a plain fillRect, not the translucent fill of type 16.
                BaseCanvas.graphics.fillRect(rect[0], rect[1], rect[2], rect[3]);
                drawFrameBorder(rect[0], rect[1], rect[2], rect[3]);
                pos = drawTextFrom(0, pos, BaseCanvas.getString(titleTextId), true);
                // Every hint page uses two strings: with a base of 100, page 2 reads ids 104 and
                // 105.
                pos = drawTextFrom(0, pos, BaseCanvas.getString(hintTextBase + (currentPage << 1)), false);
                pos = drawTextFrom(0, pos, BaseCanvas.getString(hintTextBase + (currentPage << 1) + 1), false);
                pageLabel = "";
                pageLabel += (currentPage + 1);
                pos = drawTextFrom(0, pos, pageLabel, false);
                pageLabel = "/" + hintCount;
                drawTextFrom(0, pos, pageLabel, false);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Value and owner are both -1, so the slot takes the template's default value and can be
     * reused once it goes inactive.
     */
    private static int spawnDefaultEffect(int x, int y, int templateId, int unused) {
        return spawnEffect(x, y, templateId, -1, -1);
    }

    // Fills the first free effect slot from the template; returns the slot or -1 if none is free.
    static int spawnEffect(int x, int y, int templateId, int value, int owner) {
        // Slots are scanned from 0, so the lowest free slot is used; a slot with an owner of 0 or
        // more is never reused, even when inactive.
        for (int slot = 0; slot < effects.length; slot++) {
            if (effects[slot][4] == 0 && effects[slot][10] <= -1) {
                effects[slot][3] = effectTemplates[templateId][9];
                effects[slot][0] = x;
                effects[slot][1] = y;
                // A template whose field 10 is 2 starts at frame 0; any other template starts at
                // its field 7.
                if (effectTemplates[templateId][10] == 2) {
                    effects[slot][2] = 0;
                } else {
                    effects[slot][2] = effectTemplates[templateId][7];
                }
                effects[slot][5] = templateId;
                effects[slot][4] = 1;
                // A value of 0 counts as given; only a negative value falls back to the template's
                // field 0.
                if (value >= 0) {
                    effects[slot][6] = value;
                } else {
                    effects[slot][6] = effectTemplates[templateId][0];
                }
                // Each new effect starts with state 3 and timer 0.
                effects[slot][7] = 3;
                effects[slot][8] = 0;
                effects[slot][9] = effectTemplates[templateId][8];
                effects[slot][10] = owner;
                return slot;
            }
        }
        return -1;
    }

    /**
     * Writes the position with no check that the slot is active, so an inactive slot's position
     * can change too.
     */
    private static void moveEffect(int slot, int x, int y) {
        effects[slot][0] = x;
        effects[slot][1] = y;
    }
}

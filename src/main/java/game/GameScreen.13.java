/*
 * Menu and level-select screen logic, with all state kept in static fields that every method reads
 * and writes. Selection moves through itemCodes and skips entries whose top bit is set. A timed
 * transition moves animTime between 0 and 200, and when a closing pass ends it dispatches on
 * actionCode. The drawing methods render a scrolling text list, a grid of level cells, and a wheel
 * of item sprites whose x positions updateRotation recomputes each frame. Shared scratch arrays
 * such as measureBuffer are overwritten by nearly every measuring call, so a caller must read them
 * before making the next call.
 */
package game;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, TextPanel, Drawable, Positions {
    private static int stateTimer;
    private static int pendingParam;
    private static int savedParam;
    private static int modeIndex = 0;
    private static int currentScreen;
    private static int nextAction;
    private static int selectedLevel = -1;
    private static int selectedItem = -1;
    private static int scrollX;
    private static int scrollY;
    private static int scrollLimit;
    private static boolean isPaused;
    private static int pauseTimer;
    private static SoundPlayer titleSprite = null;
    private static boolean menuLoaded = false;
    private static int[] currentArgs;
    /**
     * Each entry holds a text id in its low 28 bits (mask 268435455), and its sign bit marks an
     * item that selection skips and drawing greys out.
     */
    private static int[] itemCodes = new int[50];
    /**
     * Index of the selected item, in the range 0 to itemCount - 1.
     */
    private static int argIndex;
    private static int currentPage;
    /**
     * Index of the first visible list row, which acts as the scroll window's top.
     */
    private static int animTimer;
    private static int itemCount;
    private static int pageSize;
    private static int actionCode;
    /**
     * When true, moving past either end of the list wraps around; when false, the selection stops
     * at the nearest selectable item.
     */
    private static boolean hasBlink;
    private static int worldIndex;
    private static int currentTextId;
    private static int[] defaultOptions = {4};
    public static boolean achievementDone;
    private static boolean showTitle;
    private static SoundPlayer backButton;
    private static int[] clipRect = new int[4];
    private static Image background;
    private static boolean backgroundLoaded = false;
    private static int introLength;
    private static int[] introDelay = new int[6];
    private static int[] introDuration = new int[6];
    private static int[] optionDeltas = new int[6];
    private static byte[] keyX = new byte[6];
    private static byte[] ammoCounts = new byte[6];
    private static int animTicks;
    private static SceneData sceneData;
    private static short[][][] levelTiles = null;
    private static boolean levelLoaded = false;
    private static int pendingState;
    private static boolean introShown = false;
    private static int startX;
    private static int startY;
    private static int animTargetX;
    private static int animTargetY;
    private static int deltaX;
    private static int deltaY;
    private static boolean dialogOpen;
    private static int stepX;
    private static int stepY;
    private static int errorIncMinor;
    private static int errorIncMajor;
    private static int errorInit;
    private static int currentCell = 0;
    private static int cursorCol;
    private static SoundPlayer[] cells = null;
    private static SoundPlayer[] itemSprites = null;
    private static SoundPlayer cursorSprite3 = null;
    /**
     * Interleaved pairs, with the x of item i at index 2i and the odd entry at 2i+1;
     * updateRotation rewrites only the even slots.
     */
    private static int[] buttonX;
    private static int angleBase;
    private static int angle;
    private static int panelHeight;
    private static int padding;
    private static int lineGap;
    private static int radiusOffset;
    private static int cellFrame;
    private static int charHeight;
    private static int cursorLimit;
    private static SoundPlayer arrowSprite = null;
    private static SoundPlayer cursorSprite4 = null;
    private static SoundPlayer ceilingSprite = null;
    private static SoundPlayer layer4 = null;
    private static int pendingRow;
    private static int pendingCol;
    private static int prevSelected;
    private static int currentState = 0;
    private static boolean dirty;
    private static int[] frameDelays = null;
    private static boolean fieldDone;
    private static SoundPlayer cursorMarker = null;
    private static SoundPlayer buttonSprite2 = null;
    private static int levelOffset;
    private static int menuY;
    private static int menuWidth;
    private static int[] columnXs;
    private static int cursorId = 257;
    private static int flags2 = 0;
    private static boolean hintShown = false;
    private static boolean tutorialShown = false;
    private static boolean needsRedraw2 = false;
    /**
     * Scratch buffer of x, y, width and height, overwritten by every bounds query in this class.
     */
    private static int[] measureBuffer = new int[4];
    public static Animation[] sprites2;
    /**
     * Transition direction: positive while animTime rises to 200, negative while it falls to 0,
     * and zero when idle.
     */
    private static int columnCount2;
    /**
     * Transition progress in milliseconds, clamped by updateTransition to the range 0 to 200.
     */
    private static long animTime;
    private static boolean needsRedraw;

    // Prepares a Bresenham-style walk from (startX, startY) to (animTargetX, animTargetY).
    private static void setupLine() {
        int sx = startX;
        int sy = startY;
        int ex = animTargetX;
        int ey = animTargetY;
        deltaX = ex - sx;
        deltaY = ey - sy;
        // dialogOpen is reused here as the steep-line flag, true when the vertical distance is at
        // least the horizontal one.
        dialogOpen = BaseCanvas.abs(deltaY) >= BaseCanvas.abs(deltaX);
        int frame = 0;
        // Facing frame: a steep line moving down gives 1, a steep line moving up keeps 0, a
        // shallow line moving right gives 3, and one moving left gives 2; it is offset by 9 below.
        // For example, (0,0) to (3,10) is steep and downward, which selects animation 10.
        if (dialogOpen) {
            if (deltaY >= 0) {
                frame = 1;
            }
        } else if (deltaX > 0) {
            frame = 3;
        } else {
            frame = 2;
        }
        setWorldAnimation(worldIndex, frame + 9);
        flags2 = 0;
        // Once the axes are swapped, deltaX always holds the major-axis distance, so the step loop
        // can advance one unit on that axis per step.
        if (dialogOpen) {
            // steep line: walk along the other axis
            deltaX = ey - sy;
            deltaY = ex - sx;
        }
        stepX = 1;
        if (deltaX < 0) {
            stepX = -1;
            deltaX = -deltaX;
        }
        stepY = 1;
        if (deltaY < 0) {
            stepY = -1;
            deltaY = -deltaY;
        }
        // The error terms for a major distance of 10 and a minor distance of 3 are errorIncMinor
        // 6, errorIncMajor -14 and errorInit -4.
        errorIncMajor = (errorIncMinor = 2 * deltaY) - 2 * deltaX;
        errorInit = errorIncMinor - deltaX;
        // This runs only after the deltas, step signs and error terms are all set.
        startLineMove();
        updateLineMove();
    }

    /**
     * Returns the x offset of frame (frame + 8) of sprites2[13], which it reads through
     * measureBuffer.
     */
    private static int getFrameX(int frame) {
        sprites2[13].getFrameBounds(0, frame + 8, measureBuffer, 0);
        return measureBuffer[0];
    }

    /**
     * Same query as getFrameX, but it returns the y offset.
     */
    private static int getFrameY(int frame) {
        sprites2[13].getFrameBounds(0, frame + 8, measureBuffer, 0);
        return measureBuffer[1];
    }

    /**
     * Key codes 1 and 8 move the selection up, and 2 and 14 move it down. Each do-while keeps
     * stepping until it lands on an item without the sign bit set, so at least one selectable item
     * must exist.
     */
    private static void moveSelection() {
        int key = firstReleasedKey();
        if (key == 1 || key == 8) {
            do {
                argIndex--;
                // Scrolls the window up one row when the selection rises above its top.
                if (argIndex < animTimer) {
                    animTimer--;
                }
                if (argIndex < 0) {
                    if (hasBlink) {
                        argIndex = itemCount - 1;
                        // Wrapping to the last item shows the final page. With 10 items and a page
                        // size of 4, the top becomes 6, and it never drops below 0.
                        animTimer = 0 > itemCount - pageSize ? 0 : itemCount - pageSize;
                    } else {
                        argIndex = 0;
                        int i = 0;
                        // Scans forward from index 0 for the first item without the sign bit. The
                        // assignment lags the counter by one, so argIndex ends on the first
                        // selectable index.
                        while (i < itemCount && ((itemCodes[argIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE)) {
                            argIndex = i;
                            i++;
                        }
                        animTimer = argIndex;
                    }
                }
            } while ((itemCodes[argIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
        if (key == 2 || key == 14) {
            do {
                argIndex++;
                // Scrolls down one row when the selection passes the last visible row.
                if (argIndex > (animTimer + pageSize) - 1) {
                    animTimer++;
                }
                if (argIndex == itemCount) {
                    if (hasBlink) {
                        argIndex = 0;
                        animTimer = 0;
                    } else {
                        argIndex--;
                        int i2 = 1;
                        // Scans backward from the last item for the last selectable one.
                        while (i2 <= itemCount && ((itemCodes[argIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE)) {
                            argIndex = (itemCount - i2);
                            i2++;
                        }
                        // Keeps the selection on the bottom row of the window. For example,
                        // argIndex 9 with a page size of 4 gives a top of 6.
                        animTimer = 0 > (argIndex + 1) - pageSize ? 0 : (argIndex + 1) - pageSize;
                    }
                }
            } while ((itemCodes[argIndex] & Integer.MIN_VALUE) == Integer.MIN_VALUE);
            needsRedraw = true;
        }
    }

    /**
     * Advances the transition by one frame and returns true only on the frame a phase finishes. At
     * a frameTime of 50, an opening pass reaches 200 after four frames without finishing, and the
     * fifth frame clamps animTime to 200 and returns true.
     */
    private static boolean updateTransition(boolean zb) {
        // A pending action starts a closing pass only when no transition is running.
        if (actionCode != 0 && columnCount2 == 0) {
            columnCount2 = -1;
        }
        if (columnCount2 > 0) {
            animTime += (long) BaseCanvas.frameTime;
            needsRedraw = true;
            if (animTime > 200) {
                animTime = 200;
                columnCount2 = 0;
                return true;
            }
        } else if (columnCount2 < 0) {
            animTime -= BaseCanvas.frameTime;
            needsRedraw = true;
            if (animTime <= 0) {
                animTime = 0;
                columnCount2 = 0;
                // When closing ends, it dispatches on actionCode: 4 switches to nextAction, 1
                // switches to index 4, and 2 and 3 set achievementDone and reopen at once, with 3
                // also changing backButton's source.
                if (actionCode == 4) {
                    setCurrentIndex(nextAction);
                } else if (actionCode == 1) {
                    setCurrentIndex(4);
                } else if (actionCode == 2) {
                    achievementDone = true;
                    columnCount2 = 1;
                } else if (actionCode == 3) {
                    achievementDone = false;
                    columnCount2 = 1;
                    backButton.setSource(sprites2[32]);
                }
                actionCode = 0;
                return true;
            }
        }
        return false;
    }

    private static void drawProgress(int col, int col2) {
        // The clip width grows with animTime and stays centred, so the boxes appear from the
        // middle outward. On a 240-pixel screen at animTime 100, w is 120 and the clip starts at x
        // 60.
        int w = (int) ((animTime * (long) BaseCanvas.getScreenWidth()) / 200);
        BaseCanvas.setClip((BaseCanvas.getScreenWidth() - w) >> 1, 0, w, BaseCanvas.getScreenHeight());
        BaseCanvas.graphics.setColor(col);
        fillBox(BaseCanvas.graphics, midLine, span, topLine, bottomLine);
        fillBox(BaseCanvas.graphics, midLine, innerSpan, topLine, 20);
        BaseCanvas.setColor(-1);
        BaseCanvas.drawRect(midLine, span, topLine, bottomLine);
        BaseCanvas.drawRect(midLine, innerSpan, topLine, 20);
    }

    /**
     * Draws up to pageSize rows spaced 40 apart, centred on visibleOffset, with an arrow above the
     * first row and another below the last.
     */
    private static void drawList(int visibleOffset) {
        String title;
        if (currentTextId > -1) {
            drawObjectEx(worldIndex, BaseCanvas.getScreenWidth() >> 1, innerSpan + 10, 1, BaseCanvas.getText(currentTextId), true, -1);
        }
        // With 4 visible rows and visibleOffset 200, the rows fall at y 140, 180, 220 and 260.
        int startY = (visibleOffset - (((itemCount < pageSize ? itemCount : pageSize) - 1) * 20));
        BaseCanvas.setColor(-1);
        drawArrow(BaseCanvas.getScreenWidth() >> 1, startY - 16, 0, 5);
        for (int i = 0; i < (itemCount < pageSize ? itemCount : pageSize); i++) {
            // The modulo lets the window read past the end of itemCodes by wrapping to the start.
            int index = (animTimer + i) % itemCount;
            int state = 0;
            if (index >= 0) {
                // With no currentArgs, each row shows text 0 followed by its 1-based number
                // instead of the item's own text.
                if (currentArgs != null) {
                    title = BaseCanvas.getText(itemCodes[index] & 268435455);
                } else {
                    title = BaseCanvas.getText(0) + " " + (index + 1);
                }
                int h = Animation.getFontHeight();
                // Skippable items draw with state 3. The selected row draws with state 4 over a
                // dark bar as tall as the font, and every other row draws with state 1.
                if ((itemCodes[index] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                    state = 3;
                } else if (i + animTimer == argIndex) {
                    BaseCanvas.setColor(2236962);
                    BaseCanvas.fillRect(midLine + 1, startY - (h >> 1), topLine - 1, h);
                    state = 4;
                } else {
                    state = 1;
                }
                drawObjectAt(worldIndex, BaseCanvas.getScreenWidth() >> 1, startY, state, title);
            }
            startY += 40;
        }
        BaseCanvas.setColor(-1);
        drawArrow(BaseCanvas.getScreenWidth() >> 1, (startY - 40) + 16, 1, 5);
    }

    /**
     * Builds 12 cell players on sprites2[61], each set to the animation that matches its index.
     */
    private static void initCells() {
        if (currentCell < 1) {
            replaceItem(634, 50);
            replaceItem(635, 50);
        }
        cells = new SoundPlayer[12];
        for (int i = 0; i < 12; i++) {
            Animation anim = sprites2[61];
            cells[i] = new SoundPlayer(anim, 0, 0);
            cells[i].setAnimation(i, -1);
        }
    }

    private static boolean isDone() {
        return cursorCol <= currentCell;
    }

    /**
     * Objects are taken in pairs: j is the pair number and k is the position inside the pair.
     * Pairs beyond currentCell draw as locked (status 3).
     */
    private static void drawCells() {
        int start = getStart(worldIndex);
        int end = getEnd(worldIndex);
        for (int i = start; i <= end; i++) {
            int j = (i - start) / 2;
            int k = (i - start) % 2;
            int status = 1;
            if (j > currentCell) {
                status = 3;
            }
            drawObject(worldIndex, i, 0, 0, status, null);
            // Entries 1 and 2 of the tile hold the cell's position on screen.
            short x = levelTiles[worldIndex][i][1];
            short y = levelTiles[worldIndex][i][2];
            int li = k + (j * 2);
            short x2 = x;
            short y2 = y;
            int li2 = li;
            cells[k].getAnimation().setPalette(0);
            // Locked cells reuse player k + 4 under palette 1, while unlocked cells use player 2j
            // + k. For example, offset 3 gives j 1 and k 1, so it uses player 3 when unlocked and
            // player 5 when locked. Since only 12 players exist, the range can cover at most 12
            // objects.
            if (status == 3) {
                li2 = k + 4;
                cells[li2].getAnimation().setPalette(1);
            } else {
                li2 = li;
            }
            cells[li2].setPosition(x2, y2);
            cells[li2].paint();
            Animation anim = sprites2[14];
            anim.getModuleBounds(3, 0, 0, measureBuffer, 0);
            // Centres a panel the size of module 3 of sprites2[14] on the cell.
            drawPanel(x2 - (measureBuffer[2] >> 1), y2 - (measureBuffer[3] >> 1), measureBuffer[2], measureBuffer[3]);
            // Resets the palette so the next player starts from palette 0.
            cells[li2].getAnimation().setPalette(0);
        }
    }

    /**
     * Writes the bounds of item i's current frame into step, shifted by the item's stored x and y.
     * Callers pass measureBuffer itself as step.
     */
    private static void measureItem(int i, int[] step, int truncateId) {
        int w = itemSprites[i].getAnimationIndex();
        int h = itemSprites[i].getFrameIndex();
        itemSprites[i].getAnimation().getFrameBoundsAt(w, h, truncateId, measureBuffer, 0, true);
        for (int j = 0; j < 4; j++) {
            step[j] = measureBuffer[j];
        }
        int x = buttonX[i << 1];
        int y = buttonX[(i << 1) + 1];
        step[0] = step[0] + x;
        step[1] = step[1] + y;
    }

    /**
     * A cursorId other than 257 overrides input and is returned as it stands. Otherwise it returns
     * a key only while no transition runs, and -1 while one does.
     */
    private static int getSelectedCode() {
        if (cursorId != 257) {
            return cursorId;
        }
        int ret = -1;
        if (isIdle() == 1) {
            ret = firstReleasedKey();
        }
        return ret;
    }

    private static int isIdle() {
        if (columnCount2 == 0) {
            return 1;
        }
        return 0;
    }

    private static void updateRotation() {
        // The angle advances by panelHeight degrees per second. At panelHeight 90 and a frameTime
        // of 100, that is 9 degrees.
        angle = (angle + ((panelHeight * BaseCanvas.frameTime) / 1000)) % 360;
        // The radius offset shrinks from 210 as animTime grows, reaching 168 at animTime 200.
        radiusOffset = (int) ((210 * animTime) / 1000);
        radiusOffset = 210 - radiusOffset;
        padding = cursorLimit * 15 / 700;
        int iX = (padding + radiusOffset) * BaseCanvas.cos(BaseCanvas.toAngle(angleBase));
        // The last item's odd entry divides 360 into per-unit steps, so that entry must be
        // nonzero.
        int tmp = 360 / buttonX[(itemCount - 1 << 1) + 1];
        for (int i = 0; i < itemCount; i++) {
            int deg = ((tmp * buttonX[(i << 1) + 1]) + angle);
            // Only the x slot is rewritten, from the screen centre plus the cosine-based offset of
            // the item's angle. The odd slots are left untouched.
            buttonX[i << 1] = (BaseCanvas.getScreenWidth() >> 1) + BaseCanvas.fromFixed(iX + (lineGap * BaseCanvas.cos(BaseCanvas.toAngle(deg))));
        }
    }

    /**
     * First tiles track frame 2 down the wheel, then paints each item with its wrapped label, its
     * selection cursor, and any palette, lock or fade marking.
     */
    private static void drawWheel() {
        sprites2[20].getFrameBounds(2, 0, measureBuffer, 0);
        int width = measureBuffer[3];
        int iX = (padding + radiusOffset) * BaseCanvas.cos(BaseCanvas.toAngle(angleBase));
        int tmp = 360 / buttonX[(itemCount - 1 << 1) + 1];
        // The local angle doubles as the tile's y position and as the angle factor, and it
        // advances by one frame height per tile. GameScreen.angle adds the current rotation.
        int count = buttonX[(itemCount - 1 << 1) + 1] / width;
        int angle = 0;
        for (int i = 0; i < count; i++) {
            int deg = ((tmp * angle) + GameScreen.angle);
            sprites2[20].paintFrame(BaseCanvas.graphics, 2, (BaseCanvas.getScreenWidth() >> 1) + BaseCanvas.fromFixed(iX + (lineGap * BaseCanvas.cos(BaseCanvas.toAngle(deg)))), angle, 0);
            angle += width;
        }
        Animation a2 = sprites2[cellFrame];
        for (int i = 0; i < itemCount; i++) {
            a2.setPalette(0);
            int offset = i << 1;
            int x = buttonX[offset];
            int y = buttonX[offset + 1];
            itemSprites[i].setPosition(x, y);
            itemSprites[i].paint();
            if (argIndex == i) {
                int w = itemSprites[i].getAnimationIndex();
                int h = itemSprites[i].getFrameIndex();
                itemSprites[i].getAnimation().getFrameBoundsAt(w, h, 0, measureBuffer, 0, true);
                sprites2[20].paintFrame(BaseCanvas.graphics, w + 5, x, y, 0);
                // The cursor animation restarts whenever it has stopped, and also once when
                // needsRedraw2 is set.
                if (!cursorSprite3.isPlaying()) {
                    cursorSprite3.setAnimation(w + 2, 3);
                    cursorSprite3.setPosition(x, y);
                    cursorSprite3.update();
                    cursorSprite3.paint();
                }
                if (needsRedraw2) {
                    cursorSprite3.setAnimation(w + 2, 3);
                    cursorSprite3.setPosition(x, y);
                    cursorSprite3.update();
                    cursorSprite3.paint();
                    needsRedraw2 = false;
                }
            }
            String str = BaseCanvas.getText(itemCodes[i] & 268435455);
            boolean checkLock = false;
            // Text 61 switches to palette 1, while texts 64 and 66 switch to palette 2 and add a
            // lock icon.
            if (!str.equals(BaseCanvas.getText(61))) {
                if (!str.equals(BaseCanvas.getText(64))) {
                    if (str.equals(BaseCanvas.getText(66))) {
                        a2.setPalette(2);
                        checkLock = true;
                    }
                } else {
                    a2.setPalette(2);
                    checkLock = true;
                }
            } else {
                a2.setPalette(1);
            }
            a2.prepareText(str);
            measureItem(i, measureBuffer, 1);
            // Wraps the label to the item frame's width; the first entry of the result is used as
            // the line count for placing the frame below the last item.
            short[] currentLine = a2.wrapText(str, measureBuffer[2]);
            int line = currentLine[0] * charHeight;
            if (i == itemCount - 1) {
                sprites2[20].paintFrame(BaseCanvas.graphics, 3, x, y + (line >> 1), 0);
            }
            int rawHeight = measureBuffer[3];
            // Limits the number of drawn lines to how many rows of characters fit in the frame
            // height.
            int height = rawHeight / (a2.getCharHeight() + a2.getLineSpacing());
            a2.drawWrappedText(BaseCanvas.graphics, str, currentLine, measureBuffer[0] + (measureBuffer[2] >> 1), measureBuffer[1] + (measureBuffer[3] >> 1), 0, height, 3, 300);
            if (checkLock) {
                SellaNia.lockIcon.draw(BaseCanvas.graphics, measureBuffer[0] + measureBuffer[2] + 10, measureBuffer[1], 240, 432);
            }
            if (argIndex == i) {
                // Clamps the selected item's bounds in measureBuffer so that the stored rectangle
                // lies on screen.
                measureItem(i, measureBuffer, 0);
                try {
                    int x2 = measureBuffer[0];
                    int y2 = measureBuffer[1];
                    if (x2 < BaseCanvas.getScreenWidth() && y2 < BaseCanvas.getScreenHeight() && x2 + measureBuffer[2] > 0 && y2 + measureBuffer[3] > 0) {
                        if (x2 < 0) {
                            measureBuffer[2] = measureBuffer[2] + x2;
                        }
                        if (y2 < 0) {
                            measureBuffer[3] = measureBuffer[3] + y2;
                        }
                        if (measureBuffer[0] + measureBuffer[2] > BaseCanvas.getScreenWidth()) {
                            measureBuffer[2] = measureBuffer[2] - ((measureBuffer[0] + measureBuffer[2]) - BaseCanvas.getScreenWidth());
                        }
                        if (measureBuffer[1] + measureBuffer[3] > BaseCanvas.getScreenHeight()) {
                            measureBuffer[3] = measureBuffer[3] - ((measureBuffer[1] + measureBuffer[3]) - BaseCanvas.getScreenHeight());
                        }
                    }
                } catch (Exception e) {
                }
            }
            // Skippable items get a fade drawn over them.
            if ((itemCodes[i] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                BaseCanvas.fadeOverlay();
            }
            a2.finishText();
            a2.resetText();
        }
    }

    private static void initLayer() {
        Animation anim = sprites2[21];
        arrowSprite = new SoundPlayer(anim, 0, 0);
        arrowSprite.setAnimation(0, -1);
    }

    private static void releaseLayer() {
        // Clears only this slot of sprites2; it does not touch arrowSprite.
        sprites2[21] = null;
    }

    /**
     * Drops the four players so that they must be recreated before they are painted again.
     */
    private static void releaseLayers() {
        cursorSprite4 = null;
        ceilingSprite = null;
        layer4 = null;
        arrowSprite = null;
    }

    private static boolean isZero(int id) {
        int index = BaseCanvas.getValue(0, id);
        return index == 0;
    }

    private static void drawLayer() {
        arrowSprite.setPosition(0, 0);
        arrowSprite.paint();
    }

    /**
     * Applies pendingState. State 1 also loads a five-step intro table, leaves animTicks at -1 so
     * the intro has not started, and clears pendingState so the setup is not repeated.
     */
    private static void resetState2() {
        currentState = pendingState;
        if (currentState == 1) {
            pendingState = 0;
            animTicks = -1;
            introLength = 5;
            introDelay[0] = 628;
            introDuration[0] = 1;
            introDelay[1] = 629;
            introDuration[1] = 2;
            introDelay[2] = 630;
            introDuration[2] = 1;
            introDelay[3] = 631;
            introDuration[3] = 2;
            introDelay[4] = 632;
            introDuration[4] = 1;
            fieldDone = true;
        }
        dirty = false;
        // Records the current selection as the previous one, and sets both pending markers to -1
        // to mean nothing is pending.
        prevSelected = argIndex;
        pendingRow = -1;
        pendingCol = -1;
    }

    private static void drawItems() {
        int start = getStart(worldIndex);
        int end = getEnd(worldIndex);
        boolean contains = false;
        for (int i = start; i <= end; i++) {
            int status = 1;
            // Highlighting applies only while the intro tick lies in the range 0 to introLength -
            // 1, and only to objects whose offset appears in frameDelays.
            if (animTicks >= 0 && animTicks < introLength) {
                int j = i - start;
                int k = 0;
                while (true) {
                    if (k >= frameDelays.length) {
                        contains = false;
                        break;
                    } else if (frameDelays[k] == j) {
                        contains = true;
                        break;
                    } else {
                        k++;
                    }
                }
                // blink the highlighted items during the intro
                if (contains && (((cursorLimit & 1024) == 0 || cursorLimit <= 500 || cursorLimit >= 4500))) {
                    contains = false;
                }
            }
            if (contains) {
                status = 4;
            }
            drawObject(worldIndex, i, 0, 0, status, null);
            if (contains) {
                drawLabelAt(0, i - start, BaseCanvas.getText(itemCodes[i - start]), false);
            }
        }
        sprites2[20].paintFrame(BaseCanvas.graphics, 0, BaseCanvas.getScreenWidth() >> 1, 0, 0);
        drawTextFrom(0, -1, BaseCanvas.getText(currentTextId), true);
    }

    /**
     * Status is chosen per object. While a row is pending, the previous selection uses 5 and the
     * current one uses 0; otherwise the current selection uses 4. The current selection's status
     * wins when both refer to the same object.
     */
    private static void drawHighlight() {
        int start = getStart(worldIndex);
        int end = getEnd(worldIndex);
        for (int i = start; i <= end; i++) {
            int status = 1;
            if (prevSelected == i - start) {
                if (pendingRow != -1) {
                    status = 5;
                } else {
                    status = 1;
                }
            }
            if (argIndex == i - start) {
                if (pendingRow != -1) {
                    status = 0;
                } else {
                    status = 4;
                }
            }
            drawObject(worldIndex, i, 0, 0, status, null);
        }
        drawLabelAt(0, argIndex, BaseCanvas.getText(itemCodes[argIndex]), false);
        sprites2[20].paintFrame(BaseCanvas.graphics, 0, BaseCanvas.getScreenWidth() >> 1, 0, 0);
        drawTextFrom(0, -1, BaseCanvas.getText(currentTextId), true);
    }

    /**
     * Resets to page 0 and stores the layout values. A null ptr keeps the earlier column
     * positions, and a sprite id of -1 leaves the matching player null.
     */
    private static void setCursor(int id, int id2, int id3, int id4, int id5, int[] ptr) {
        currentPage = 0;
        levelOffset = id;
        menuY = id3;
        menuWidth = id5;
        if (ptr != null) {
            columnXs = ptr;
        }
        if (id2 == -1) {
            cursorMarker = null;
        } else {
            cursorMarker = new SoundPlayer(sprites2[id2], 0, 0);
        }
        if (id4 == -1) {
            buttonSprite2 = null;
        } else {
            buttonSprite2 = new SoundPlayer(sprites2[id4], 0, 0);
        }
    }

}

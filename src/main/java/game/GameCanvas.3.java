/*
 * Paints one frame of the game into an off-screen frame buffer, choosing what to draw from
 * gameState. The screens are gameplay with its hint box and round timer, loading and help pages, a
 * two-option dialog, the map screen, an options and info menu, a pause menu, and an animated
 * results tally. All state is kept in static fields: paintFrame reads them and clears the ones it
 * consumes, mainly ready, redrawFlag and actionCode. Screens with a fixed background rebuild it
 * into backImage through bufferGraphics only while redrawFlag is set, and otherwise just copy that
 * image each frame. A frame is painted only after ready has been set, and each call clears it
 * again.
 */
package game;
import SellaNia.TextRenderer;
import SellaNia.Hud;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every field is static, so all instances share one set of buffers, counters and screen state.
 * paintFrame also reads and changes state held by Sprite and Hud, such as Sprite.flushCount and
 * the Hud timer.
 */
public final class GameCanvas extends Canvas implements TextRenderer, Runnable {

    private static byte[] emptyBytes = new byte[0];
    private static byte[] defaultFlags = {2};
    private static int emptyLength = GameCanvas.emptyBytes.length;

    /**
     * Half of the 240 by 320 area that the painting code clears and clips to, which gives the
     * centre point 120, 160.
     */
    static int centerX = 120;
    static int centerY = 160;

    /**
     * Non-zero makes the dialog screen (5) and the menu screen (23) repaint, and each sets it back
     * to 0 after drawing. Gameplay sets it to -1 whenever redrawFlag is set, and the map screen
     * sets it to -1 before opening a dialog so that the dialog paints at once.
     */
    static int actionCode;
    /**
     * Non-zero asks the screens that cache a background to rebuild backImage through
     * bufferGraphics. Gameplay and screens 23 and 24 reset it to 0 once they have used it, so the
     * rebuild happens on one frame only.
     */
    private static int redrawFlag;
    /**
     * Indexed directly by slot: slots 8, 10, 34 and 41 are drawn here. Only slot 41 is checked for
     * null before use.
     */
    static Sprite[] sprites;
    /**
     * Palette and style set on font and currentSprite stay set for later calls, which is why
     * nearly every block sets them again before it draws text.
     */
    static Sprite font;
    static Sprite currentSprite;
    static boolean loaded;

    private static String appVersion = "x.x.x";
    /**
     * When this is 1, the dialog screen repaints even while actionCode is 0.
     */
    private static int loadStep;
    private static boolean running = false;

    private static boolean clearScreen = false;
    private static long lastTick2 = -1L;
    /**
     * Set to true when paintFrame reaches gameState 333.
     */
    private static boolean loaded2 = false;
    /**
     * Gate for paintFrame: true allows exactly one frame to be painted, and paintFrame sets it
     * back to false before any drawing starts.
     */
    private static boolean ready;
    private static long elapsedTime2;

    /**
     * Cached background layer. Screens draw their fixed parts into it through bufferGraphics only
     * on a redraw, or every frame on the map screen, and then copy backImage into the frame
     * buffer.
     */
    private static Image backImage;
    private static Graphics bufferGraphics;

    /**
     * Frame buffer. When backImage2 exists, every draw in paintFrame goes through backGraphics,
     * and offscreenGraphics points to it only while a frame is being painted.
     */
    private static Image backImage2;
    private static Graphics backGraphics;
    private static Graphics offscreenGraphics;

    /**
     * Frame counter used for blinking and animation by modulo. tick % 8 < 4 gives four frames on
     * palette 0 and then four frames on palette 1.
     */
    static int tick;
    /**
     * Progress value for the loading, help and message screens. It is compared with 2, 5, 7 and 14
     * and is passed to drawProgressBar.
     */
    private static int stage;
    /**
     * Selects the screen that paintFrame draws; a value with no case draws nothing.
     */
    static int gameState;

    private static int[] gameKeys = {68, 3, 37, 22, 7, 60, 61};

    private static int[] keySet;
    private static int[] currentKeys;
    /**
     * Highlighted row of the dialog. Rows are 16 pixels tall, so cursor << 4 gives the offset of
     * the highlight: cursor 1 puts it 16 pixels below row 0.
     */
    private static int cursor;
    private static int[] colCacheA;
    /**
     * Chunk id of the dialog's body text. levelIndex and optionTwo hold the chunk ids of the first
     * and second option rows.
     */
    private static int textIdA;
    private static int levelIndex;
    private static int optionTwo;
    /**
     * On screen 1, the value -2 shows the blinking prompt with chunk 83, and 0 or above shows
     * chunk 367. The value is also handed to drawProgressBar on screens 0 and 1.
     */
    private static int animOffset;
    private static short[] layerIds;
    private static int[] cellTypes;
    private static int[] cellStates;
    /**
     * When this is true and no hint is showing, the exitCode 110 view adds the caption from chunk
     * 84 below the top of the play strip.
     */
    private static boolean cutscenePlaying;
    /**
     * On screen 23 this indexes listIds when actionFlag is 0. When actionFlag is 1, it counts
     * separators to pick a text section.
     */
    private static int menuState;
    /**
     * Chooses the list menu (0, title chunk 22) or the text pages (1, title chunk 6) on screen 23.
     */
    private static int actionFlag;
    private static int[] listIds;
    /**
     * False while layoutMenu only measures the menu, true when it should also draw it.
     */
    private static boolean drawEnabled;
    /**
     * Y position of the animated marker drawn beside the list entry whose id is 364.
     */
    private static int menuY;

    static Actor player;
    /**
     * Row of the tally multiplier tables and of bonusTable used for the current results.
     */
    static int levelIndex2;
    /**
     * Per-level multipliers of the results tally, each indexed by levelIndex2: priceTableA for
     * healthStat, priceTableB for energyStat, priceTableC for ammoStat, jumpTable for boostStat
     * and frameTable2 for coinsStat.
     */
    static final int[] priceTableA = bronzeValues;
    static final int[] priceTableB = silverValues;
    static final int[] priceTableC = goldValues;
    static final int[] jumpTable = platinumValues;
    private static int[] frameTable2 = percentSteps;
    /**
     * Indexed by levelIndex2 and then by dexterityStat, which is capped at 5.
     */
    private static int[][] bonusTable;
    /**
     * Sub-mode of gameplay screen 4. The values 110, 111, 0 and 11 each draw a different layout;
     * any other value draws only the hint box and the timer.
     */
    static int exitCode;
    /**
     * Screen 100 adds its prompt only when this is at least 30.
     */
    static int score;
    /**
     * Copied into characterId at the last tally step, just before the world is reset and saved.
     */
    static int selectedSlot;
    /**
     * Levels whose checksumTable column 3 equals this value are switched to state 1 when the tally
     * opens. The value 0 also selects a different button pair once the tally is finished.
     */
    private static int bonusFlag;
    /**
     * Its position is added to enemySprite's position before the sum is converted to map pixels.
     */
    private static Actor camera;
    /**
     * Fill colour of the bands above and below the play strip.
     */
    private static int backgroundColor;
    /**
     * While above 0, the hint box is drawn over gameplay and the cutscene caption is hidden.
     */
    private static int hintTimer;
    /**
     * Horizontal offset added to the hint text and its arrow. When it is 0 or below, it and
     * scrollY are both reset to 0.
     */
    private static int scrollX;
    private static int scrollY;
    /**
     * Set to true by gameplay whenever redrawFlag is non-zero.
     */
    private static boolean atEdge;

    /**
     * Used as vertical values: the play strip runs from y = cameraOffsetX for bottomLimit pixels.
     * With 20 and 260, the bands cover 0 to 20 and 280 to 320.
     */
    static int cameraOffsetX;
    static int bottomLimit;
    /**
     * Screen 24 uses its value directly as the chunk id of the message it shows.
     */
    private static int fadeTimer;
    private static int[] levelTable;
    /**
     * Text bytes laid out and drawn by help screens 10 and 12.
     */
    private static byte[] helpText;

    /**
     * The value -1 means screen 10 has no title. Any other value adds chunk 86 + bannerIndex after
     * chunk 99 in the title.
     */
    private static int bannerIndex;
    /**
     * When this is 72, the upper rule of the exitCode 11 view is drawn 20 pixels higher.
     */
    private static int levelId;
    /**
     * Height of the centred banner area in the exitCode 11 view. The rules and the prompt are
     * placed from (320 - bannerWidth) / 2 and (320 + bannerWidth) / 2.
     */
    private static int bannerWidth;
    /**
     * True draws the dialog as an overlay on backImage centred on y 100; false draws it full
     * screen centred on y 80. The map screen sets it before starting a level dialog.
     */
    private static boolean confirmShown;
    /**
     * Chooses the button pair shown in map subScreen 0.
     */
    private static boolean exitRequested;
    /**
     * Row of checksumTable and levelStates shown on the map screen. Maps 0 and 5 show the door
     * actor and a single bar instead of the enemy marker and three bars.
     */
    private static int mapIndex;
    /**
     * One row per level. This code reads columns 0 and 1 as chunk ids, column 3 as the group
     * matched against bonusFlag, columns 4 to 9 as three pairs of bar values and column 10 as the
     * bestScore threshold.
     */
    private static int[][] checksumTable;
    /**
     * Per-level state byte. The value 1 adds chunk texts on the map screen and lets subScreen 3
     * open the level dialog; the tally changes 0 to 1.
     */
    static byte[] levelStates;
    /**
     * Panel of map screen 13: 0 shows actors and buttons, 1 the boss only, 2 the boss with the
     * chunk 403 selection box, 3 the score check and 4 the details with bars.
     */
    private static int subScreen;
    private static Actor doorActor;
    private static Actor enemySprite;
    private static Actor bossActor;
    private static int bonusCount;

    private static byte characterId;
    private static int[] dirtyRows;

    static boolean soundEnabled;
    /**
     * Key bit mask read by pause screen 444, where 0x20, 0x408000 and 0x810000 select the actions.
     */
    static int keyState2;
    /**
     * Milliseconds shown as minutes and seconds in the tally. Under 240 seconds earns a time bonus
     * of 1000 instead of 500.
     */
    private static int counterA;
    /**
     * Running total of the tally. Each step adds its bonus, step 13 adds the total to bestScore
     * and step 14 grades it.
     */
    private static int countdown;
    /**
     * When set, the tally saves once after its current step and then clears it.
     */
    private static boolean flagB;

    /**
     * Accumulates the total of each tally. The map screen compares it with checksumTable column 10
     * before allowing the level dialog.
     */
    private static int bestScore;
    /**
     * Counts that the tally multiplies by this level's entry in the per-level tables.
     */
    static short healthStat;
    static short energyStat;
    static short ammoStat;
    static short boostStat;
    static short coinsStat;

    /**
     * Selects the bonusTable column, capped at 5.
     */
    private static short dexterityStat;
    /**
     * Worth 200 each in the tally, so 3 give 600.
     */
    static short nitroStat;
    /**
     * delayA is added unchanged at tally step 10. delayB is the tally step: -1 starts the tally, 0
     * to 15 are the steps, 16 to 19 only count up, and from 20 on the steps are skipped.
     */
    private static short delayA;
    private static short delayB;

    /**
     * X position of the label that is sliding in. It is reset to bannerTimer after each row
     * settles and lowered by 20 every frame.
     */
    private static int slideX;
    /**
     * Y position of the next tally row; most completed rows add 15.
     */
    private static int rowY;
    /**
     * Extra shift of the tally rows below the list of newly unlocked levels. It is set to 26 when
     * at least one level is listed.
     */
    private static int listOffset;

    /**
     * When true, a finished tally step advances delayB itself and falls straight into the next
     * step in the same frame, instead of waiting for the next frame.
     */
    private static boolean bannerShown;
    /**
     * Starting x position of every sliding tally label.
     */
    private static int bannerTimer;

    /**
     * Paints one frame for gameState into backGraphics. The method is synchronized, so two paints
     * never overlap, and it returns at once unless ready is set. The screen graphics passed in is
     * kept in offscreenGraphics only until backImage2 is found. Any exception is swallowed, which
     * ends the frame where it failed, and offscreenGraphics is reset to null afterwards.
     */
    private synchronized void paintFrame(Graphics screen) {
        if (!ready) {
            return;
        }
        // Cleared before drawing, so one ready signal never paints two frames, even if drawing
        // throws.
        ready = false;
        offscreenGraphics = screen;
        // Without a frame buffer, nothing at all is drawn for this frame.
        if (backImage2 != null) {

            offscreenGraphics = backGraphics;
            Graphics buffer = backGraphics;
            try {
                // Label that lets the results tally leave the whole screen switch while a row is
                // still sliding. Leaving this way skips the delayB increment after the inner
                // switch.
                paint:
                switch (gameState) {
                    case 4: {
                        Graphics graphics = buffer;
                        Sprite.flushCount = 0;
                        // A redraw request also forces actionCode to -1 and sets atEdge, before
                        // the sub-mode is drawn.
                        if (redrawFlag != 0) {
                            actionCode = -1;
                        }
                        if (redrawFlag != 0) {
                            atEdge = true;
                        }
                        switch (exitCode) {
                            // Framed view: the world first, then coloured bands above and below
                            // the strip, then sprites clipped to the strip, then overlays drawn
                            // with a full-screen clip.
                            case 110:
                                renderWorld(graphics);

                                graphics.setClip(0, 0, 240, 320);

                                graphics.setColor(backgroundColor);
                                // Top band from 0 to cameraOffsetX, bottom band from the strip end
                                // to 320. With 20 and 260, the bottom band starts at 280 and is 40
                                // pixels tall.
                                graphics.fillRect(0, 0, 240, cameraOffsetX);
                                graphics.fillRect(0, cameraOffsetX + bottomLimit, 240, 320 - cameraOffsetX - bottomLimit);

                                // Clipping to the strip keeps sprites from drawing over the bands.
                                graphics.setClip(0, cameraOffsetX, 240, bottomLimit);

                                drawSprites(graphics);

                                animateSparks();

                                graphics.setClip(0, 0, 240, 320);

                                if (cutscenePlaying && (hintTimer <= 0)) {
                                    graphics.setClip(0, 0, 240, 320);

                                    currentSprite.setPalette(0);
                                    // The caption is drawn 284 pixels below the strip top,
                                    // horizontally centred at 120.
                                    currentSprite.drawBytes(graphics, getChunk(84), 120, cameraOffsetX + 284, 17);
                                }

                                drawEffects2(graphics);

                                break;
                            // Same framed view without the caption or the second effects pass.
                            // animateSparks runs twice here, so sparks advance two steps per
                            // frame.
                            case 111:
                                renderWorld(graphics);

                                graphics.setClip(0, 0, 240, 320);
                                graphics.setColor(backgroundColor);
                                graphics.fillRect(0, 0, 240, cameraOffsetX);
                                graphics.fillRect(0, cameraOffsetX + bottomLimit, 240, 320 - cameraOffsetX - bottomLimit);

                                graphics.setClip(0, cameraOffsetX, 240, bottomLimit);

                                drawSprites(graphics);

                                animateSparks();
                                animateSparks();

                                break;
                            // Unframed view: world, sprites, effects and HUD drawn over the whole
                            // screen with no bands.
                            case 0:

                                renderWorld(graphics);

                                drawSprites(graphics);

                                drawEffects(graphics);

                                animateSparks();

                                drawHud(graphics);

                                drawEffects2(graphics);

                                break;
                            // Banner view: the fixed backdrop is rebuilt into backImage on a
                            // redraw and copied each frame, and the blinking prompt and two rules
                            // are added on top.
                            case 11:
                                drawHud(graphics);

                                clearScreen = false;

                                graphics.setClip(0, 0, 240, 320);
                                if (redrawFlag != 0) {
                                    redrawFlag = 0;

                                    // Rebuild of the backdrop: black screen and band, pending
                                    // sprites flushed, then the banner drawn into the buffer.
                                    bufferGraphics.setClip(0, 0, 240, 320);
                                    bufferGraphics.setColor(0);
                                    bufferGraphics.fillRect(0, 0, 240, 320);
                                    bufferGraphics.setColor(0);
                                    bufferGraphics.fillRect(0, 116, 240, 88);

                                    Sprite.flush(bufferGraphics);

                                    font.setPalette(0);
                                    drawTitleBanner();
                                }
                                if (clearScreen) {
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 240, 320);
                                    drawTitleBanner();
                                } else {
                                    graphics.drawImage(backImage, 0, 0, 0);
                                }
                                Sprite.flush(graphics);

                                // Blinks chunk 77 on an 8-frame cycle: palette 0 for four frames,
                                // then palette 1 for four.
                                currentSprite.setPalette(tick % 8 < 4 ? 0 : 1);
                                // With bannerWidth 100, the prompt sits at (320 + 100) / 2 + 10 =
                                // 220.
                                currentSprite.drawBytes(getChunk(77), 120, (320 + bannerWidth) / 2 + 10, 3);
                                bufferGraphics.setColor(16711680);
                                // Upper rule at (320 - bannerWidth) / 2 - 5, or 20 pixels higher
                                // when levelId is 72; with bannerWidth 100 that is 105 or 85. The
                                // rules go into bufferGraphics, not into the frame buffer.
                                if (levelId == 72) {
                                    bufferGraphics.drawLine(0, (320 - bannerWidth) / 2 - 25, 240, (320 - bannerWidth) / 2 - 25);
                                } else {
                                    bufferGraphics.drawLine(0, (320 - bannerWidth) / 2 - 5, 240, (320 - bannerWidth) / 2 - 5);
                                }
                                // Lower rule 18 pixels below the banner area: 228 for bannerWidth
                                // 100.
                                bufferGraphics.drawLine(0, (320 + bannerWidth) / 2 + 18, 240, (320 + bannerWidth) / 2 + 18);
                                break;
                            default:
                                break;
                        }
                        // Hint box drawn over whichever gameplay sub-mode ran, after pending
                        // sprites are flushed, so it covers them.
                        if (hintTimer > 0) {
                            Sprite.flush(graphics);

                            graphics.setColor(0);

                            currentSprite.setStyle(4);

                            short[] lines = currentSprite.layoutLines(null, 216);

                            short lineCount = lines[0];

                            // Box height is the line count times the glyph height, plus the gaps
                            // between lines, plus 10. For 2 lines of height 8 with spacing 2 this
                            // gives 16 + 2 + 10 = 28.
                            int boxHeight = lineCount * currentSprite.getHeight() + (lineCount - 1) * currentSprite.getSpacing();
                            boxHeight += 10;

                            // Centres the box in the play strip: with cameraOffsetX 20 and
                            // bottomLimit 260, a 28-pixel box starts at 20 + 116 = 136.
                            int boxTop = cameraOffsetX + (bottomLimit - boxHeight) / 2;

                            graphics.fillRect(0, boxTop, 240, boxHeight);

                            currentSprite.setPalette(0);
                            // Text is centred at x 128 + scrollX, vertically on the middle of the
                            // box.
                            currentSprite.drawRows(null, lines, 128 + scrollX, boxTop + boxHeight / 2, 0, -1, 3);

                            // widest line; widths are stored at every second entry from index 2
                            int widest = 0;
                            for (int line = 0, index = 2; line < lineCount; index += 2) {
                                if (lines[index] > widest) {
                                    widest = lines[index];
                                }
                                line++;
                            }
                            int arrowX;
                            // The arrow sits 16 pixels left of the widest centred line, and is
                            // moved to 10 when it would fall below 8. widest 200 gives 128 - 100 -
                            // 16 = 12 and is kept; widest 220 gives 2 and becomes 10.
                            if ((arrowX = 128 - widest / 2 - 16 + scrollX) < 8) {
                                arrowX = 10;
                            }
                            sprites[10].placeAt(0, arrowX, boxTop + boxHeight / 2, 0);
                            // Once scrolled to 0 or past it, both scroll offsets are pinned at 0.
                            if ((scrollX = scrollX) <= 0) {
                                scrollX = 0;
                                scrollY = 0;
                            }
                        }
                        // Consumes the redraw request for every gameplay sub-mode, including ones
                        // that did not use it.
                        redrawFlag = 0;
                        // The round timer is started with 91 on the first frame it is not running,
                        // ends the screen through setScreen(333) when it runs out, and is drawn on
                        // every other frame. The start and expiry frames therefore show no timer.
                        if (!Hud.isTimerRunning()) {
                            Hud.startTimer(91);
                        } else if (Hud.isTimeUp()) {
                            setScreen(333);
                        } else {
                            Hud.drawTimer(buffer, 31, 27, 145, 14, 2, 2, 11480599, 0);
                        }
                        break;
                    }
                    // Loading screen: plain black while stage is 2 or less, then the progress bar
                    // is drawn into the cached background and that image is copied with anchor 20,
                    // which is TOP|LEFT.
                    case 0: {
                        Graphics graphics = buffer;
                        if (stage <= 2) {
                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);
                        } else {
                            drawProgressBar(bufferGraphics, 300, animOffset, 4);
                            graphics.drawImage(backImage, 0, 0, 20);
                        }
                        break;
                    }
                    // Second loading screen: animOffset -2 shows the blinking prompt and chunk 83
                    // at the bottom, and 0 or above shows chunk 367 instead.
                    case 1: {
                        Graphics graphics = buffer;
                        if (stage >= 0) {
                            graphics.fillRect(0, 0, 240, 320);
                            graphics.drawImage(backImage, 0, 0, 20);

                            drawProgressBar(graphics, 300, animOffset, 21);
                            if (animOffset == -2) {
                                // tick % 10 < 5 shows the prompt for five frames and hides it for
                                // five.
                                if (tick % 10 < 5) {
                                    font.setPalette(0);
                                    drawChunk(font, graphics, 77, 120, 201, 3);
                                }
                                font.setPalette(0);
                                font.drawBytes(graphics, getChunk(83), 120, 308, 17);
                            } else if (animOffset >= 0) {
                                font.setPalette(0);
                                drawChunk(font, graphics, 367, 120, 261, 3);
                            }
                        }
                        break;
                    }
                    // Both states are drawn by paintFrame2 into the same frame buffer.
                    case 2:
                    case 6:
                        paintFrame2(buffer);
                        break;
                    // Two-option dialog, repainted only when actionCode is non-zero or loadStep is
                    // 1. Clearing actionCode at the end keeps later frames from redrawing it until
                    // something sets it again.
                    case 5: {
                        Graphics graphics = buffer;
                        // Overlay form: the cached background is copied first, and the dialog box
                        // is centred on y 100.
                        if (confirmShown) {
                            if ((actionCode != 0) || (loadStep == 1)) {
                                graphics.setClip(0, 0, 240, 320);
                                graphics.drawImage(backImage, 0, 0, 0);
                                Sprite.flush(graphics);
                                graphics.setClip(0, 0, 240, 320);
                                int lineGap = font.getHeight();
                                drawFillRectA2(graphics, 1, 100, 238, 92, -843467302);

                                byte[] text = getChunk(textIdA);
                                font.setPalette(0);
                                font.setStyle(1);
                                short[] lines = font.layoutLines(text, 240);
                                // Box height is the line count plus 2, times the line pitch. 3
                                // lines at pitch 12 give 60, so the box spans 70 to 130.
                                int boxHeight = (lines[0] + 2) * (font.getSpacing() + lineGap);
                                drawFillRectA2(graphics, 1, 100 - (boxHeight >> 1), 238, boxHeight, -181746);
                                graphics.setColor(-1);
                                graphics.drawLine(1, 100 - (boxHeight >> 1), 238, 100 - (boxHeight >> 1));
                                graphics.drawLine(1, 100 + (boxHeight >> 1), 238, 100 + (boxHeight >> 1));
                                font.drawRows(text, lines, 120, 100, 0, -1, 3);
                                // Option rows are 16 pixels tall starting at 140. Cursor 0
                                // highlights 140 to 156 and cursor 1 highlights 156 to 172; the
                                // middles, 148 and 164, are where the option texts are drawn.
                                drawFillRectA2(graphics, 1, 140 + (cursor << 4), 238, 16, -181746);
                                graphics.setColor(-1);
                                graphics.drawLine(1, 140 + (cursor << 4), 238, 140 + (cursor << 4));
                                graphics.drawLine(1, 140 + (cursor + 1 << 4), 238, 140 + (cursor + 1 << 4));

                                graphics.drawLine(0, 100 - (boxHeight >> 1), 0, 192);
                                graphics.drawLine(239, 100 - (boxHeight >> 1), 239, 192);
                                graphics.drawLine(0, 192, 239, 192);

                                currentSprite.setPalette(0);
                                currentSprite.drawBytes(getChunk(levelIndex), 120, 148, 3);
                                currentSprite.drawBytes(getChunk(optionTwo), 120, 164, 3);

                                drawButtons(graphics, 68, 61);

                                actionCode = 0;
                            }
                        } else if ((actionCode != 0) || (loadStep == 1)) {
                            Sprite.flush(graphics);
                            graphics.setClip(0, 0, 240, 320);
                            int lineGap = font.getHeight();

                            graphics.setColor(0);
                            graphics.fillRect(0, 0, 240, 320);

                            byte[] text = getChunk(textIdA);
                            font.setPalette(0);
                            font.setStyle(1);
                            short[] lines = font.layoutLines(text, 240);
                            int boxHeight = (lines[0] + 3) * (font.getSpacing() + lineGap);
                            drawFillRectA2(graphics, 0, 80 - (boxHeight >> 1), 240, boxHeight, -181746);

                            graphics.setColor(-1);
                            graphics.drawLine(0, 80 - (boxHeight >> 1), 240, 80 - (boxHeight >> 1));
                            graphics.drawLine(0, 80 + (boxHeight >> 1), 240, 80 + (boxHeight >> 1));

                            font.drawRows(text, lines, 120, 81, 0, -1, 3);
                            drawFillRectA2(graphics, 0, 160 + (cursor << 4), 240, 16, -181746);
                            graphics.setColor(-1);
                            graphics.drawLine(0, 160 + (cursor << 4), 240, 160 + (cursor << 4));
                            graphics.drawLine(0, 160 + (cursor + 1 << 4), 240, 160 + (cursor + 1 << 4));

                            currentSprite.setPalette(0);
                            currentSprite.drawBytes(getChunk(levelIndex), 120, 168, 3);
                            currentSprite.drawBytes(getChunk(optionTwo), 120, 184, 3);

                            drawButtons(graphics, 68, 61);

                            actionCode = 0;
                        }
                        break;
                    }
                    // Loading page: chunk 78 is centred, and the progress bar at y 213 is given
                    // stage and 6.
                    case 11: {
                        Graphics graphics = buffer;

                        buffer.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);

                        drawChunk(currentSprite, graphics, 78, 120, 160, 3);

                        drawProgressBar(graphics, 213, stage, 6);

                        break;
                    }
                    // Help page with helpText laid out 232 pixels wide. At stage 7 the blinking
                    // chunk 77 prompt replaces the chunk 78 line and the progress bar.
                    case 12: {
                        Graphics graphics = buffer;

                        buffer.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);

                        currentSprite.setPalette(0);
                        currentSprite.setStyle(6);

                        short[] lines = currentSprite.layoutLines(helpText, 232);

                        currentSprite.drawRowsAt(graphics, helpText, lines, 120, 106, 0, -1, 3);

                        currentSprite.setPalette(0);
                        if (stage == 7) {
                            // Blinks on a 14-frame cycle: 7 frames on palette 0, then 7 on palette
                            // 1.
                            currentSprite.setPalette(tick % 14 < 7 ? 0 : 1);
                            currentSprite.drawBytes(getChunk(77), 120, 276, 3);
                        } else {
                            drawChunk(currentSprite, graphics, 78, 120, 276, 3);

                            drawProgressBar(graphics, 298, stage, 8);
                        }
                        break;
                    }
                    // The backdrop is built only on a redraw: sprite 41 when loaded, bands with
                    // chunks 79 and 80, and the chunk 77 prompt when score is at least 30. Every
                    // frame just copies backImage, with anchor 0 placing it top-left as MIDP
                    // treats 0 as TOP|LEFT.
                    case 100: {
                        Graphics graphics = buffer;
                        if (redrawFlag != 0) {
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 240, 320);
                            if (sprites[41] != null) {
                                sprites[41].setPalette(1);
                                sprites[41].drawAt(bufferGraphics, 0, 120, 160, 0);
                            } else {
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 240, 320);
                            }

                            byte[] text = getChunk(80);
                            drawHorizontalBand(bufferGraphics, 58, 20, -3004672, -181746, 16777215);
                            font.setPalette(0);
                            font.drawBytes(getChunk(79), 120, 68, 3);
                            drawHorizontalBand(bufferGraphics, 80, 160, -847151431, -843467302, 16777215);

                            short[] lines = font.layoutLines(text, 230);
                            font.setPalette(0);
                            font.setStyle(3);
                            font.drawRowsAt(bufferGraphics, text, lines, 120, 160, 0, -1, 3);

                            if (score >= 30) {
                                currentSprite.setPalette(0);
                                drawChunk(currentSprite, bufferGraphics, 77, 120, 261, 3);
                            }
                        }
                        graphics.drawImage(backImage, 0, 0, 0);
                        break;
                    }
                    // Shows the cached background unchanged.
                    case 101: {
                        buffer.drawImage(backImage, 0, 0, 20);
                        break;
                    }
                    // Help page with an optional title. With a title, the body moves from y 106
                    // down to 160 to make room.
                    case 10: {
                        Graphics graphics = buffer;

                        buffer.setColor(0);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.fillRect(0, 0, 240, 320);

                        currentSprite.setPalette(0);
                        currentSprite.setStyle(6);

                        int textY = 106;
                        if (bannerIndex != -1) {
                            // The title is chunk 99 followed by chunk 86 + bannerIndex; for
                            // example, bannerIndex 2 uses chunk 88.
                            byte[] title = appendBytes(getChunk(99), getChunk(86 + bannerIndex));
                            font.setPalette(0);
                            font.setStyle(3);
                            short[] titleLines = font.layoutLines(title, 232);
                            drawHorizontalBand(graphics, 5, 34, -3004672, -181746, 16777215);
                            font.drawRowsAt(graphics, title, titleLines, 120, 10, 0, -1, 17);
                            textY = 160;
                        }
                        short[] lines = currentSprite.layoutLines(helpText, 232);
                        currentSprite.drawRowsAt(graphics, helpText, lines, 120, textY, 0, -1, 3);

                        currentSprite.setPalette(0);
                        // At stage 14 the progress bar gives way to the blinking chunk 77 prompt.
                        if (stage == 14) {
                            currentSprite.setPalette(tick % 14 < 7 ? 0 : 1);
                            currentSprite.drawBytes(getChunk(77), 120, 276, 3);
                        } else {
                            drawChunk(currentSprite, graphics, 78, 120, 276, 3);
                            drawProgressBar(graphics, 298, stage, 12);
                        }
                        break;
                    }
                    // Map screen: the whole background is rebuilt into backImage on every frame,
                    // the subScreen panel is drawn on it, and the result is copied to the frame
                    // buffer at the end.
                    case 13: {
                        Graphics graphics = buffer;

                        bufferGraphics.setClip(0, 0, 240, 320);
                        bufferGraphics.setColor(4899);
                        bufferGraphics.fillRect(0, 0, 240, 320);

                        Sprite.flush(bufferGraphics);
                        // Sprite 34 is placed twice, with indexes 0 and 1, at bottom centre.
                        sprites[34].placeAt(0, 120, 320, 0);
                        sprites[34].placeAt(1, 120, 320, 0);

                        drawMapOverlay(true);

                        // Levels in state 1 get chunk 391 below the map.
                        if (levelStates[mapIndex] == 1) {
                            font.drawBytes(getChunk(391), 120, 285, 1);
                        }
                        switch (subScreen) {
                            case 0:
                                // Actors are clipped to the top 226 pixels, and the clip is
                                // widened again before the door and buttons.
                                bufferGraphics.setClip(0, 0, 240, 226);
                                drawBoss(bufferGraphics);
                                drawLeadActor(bufferGraphics);
                                if ((mapIndex != 0) && (mapIndex != 5)) {
                                    Graphics mapGraphics = bufferGraphics;
                                    // Positions are fixed point with 8 fractional bits. The +
                                    // binds before >>, so the sum is shifted first and then
                                    // offset: a sum of 10240 gives 40 + 31 = 71. Bit 0x10000 is
                                    // cleared from the flags before drawing.
                                    int x = (enemySprite.posX + camera.posX >> 8) + 31;
                                    int y = (enemySprite.posY + camera.posY >> 8) + cameraOffsetX;
                                    sprites[10].drawFrameAt(mapGraphics, enemySprite.animFrame2, enemySprite.height, x, y,
                                            enemySprite.flags & ~0x10000);
                                }
                                bufferGraphics.setClip(0, 0, 240, 320);
                                if ((mapIndex == 0) || (mapIndex == 5)) {
                                    doorActor.drawWithCamera(bufferGraphics);
                                }
                                if (exitRequested) {
                                    drawButtons(bufferGraphics, 60, 68);
                                } else {
                                    drawButtons(bufferGraphics, 64, 68);
                                }
                                break;
                            case 1:
                                drawBoss(bufferGraphics);
                                break;
                            case 2: {
                                drawBoss(bufferGraphics);
                                short[] lines;
                                int width;
                                int height;
                                // Text that wraps past 192 pixels gets a box 194 wide and 8 pixels
                                // per line. A single line uses its measured width and a height of
                                // 8.
                                if ((lines = currentSprite.layoutLines(getChunk(403), 192))[0] > 1) {
                                    width = 194;
                                    height = 8 * lines[0];
                                } else {
                                    width = currentSprite.drawBytes(getChunk(403));
                                    height = 8;
                                }
                                bossActor.drawSelection(bufferGraphics, 403, width, height);
                                break;
                            }
                            case 3:
                                // Below the threshold in column 10, a notice and buttons are
                                // shown. Otherwise a level in state 1 opens the level dialog, with
                                // confirmShown set for the overlay form and actionCode set to -1
                                // so that the dialog paints at once.
                                if (bestScore < checksumTable[mapIndex][10]) {
                                    drawFillRectA2(bufferGraphics, 0, 100, 240, 60, -843467302);
                                    font.setPalette(1);
                                    short[] lines = font.layoutLines(getChunk(399), 210);
                                    font.drawRows(getChunk(399), lines, 120, 120, 0, -1, 1);
                                    drawButtons(bufferGraphics, 60, 68);
                                } else if (levelStates[mapIndex] == 1) {
                                    actionCode = -1;
                                    confirmShown = true;
                                    startLevel(393, 396, 395);
                                }
                                break;
                            case 4: {
                                // Details panel: a framed box with three labelled bar rows, or a
                                // single row for maps 0 and 5, then the description chunk from
                                // column 1, the lead actor and the overlay.
                                font.setPalette(0);
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(7, 8, 226, 208);
                                bufferGraphics.setColor(-138846);
                                bufferGraphics.fillRect(9, 10, 222, 204);
                                bufferGraphics.setColor(0);
                                bufferGraphics.drawRect(16, 115, 208, 94);
                                if ((mapIndex != 0) && (mapIndex != 5)) {
                                    font.drawBytes(getChunk(400), 21, 121, 20);
                                    font.drawBytes(getChunk(401), 21, 133, 20);
                                    font.drawBytes(getChunk(402), 21, 145, 20);

                                    for (int row = 0; row < 3; row++) {
                                        bufferGraphics.setColor(0);
                                        bufferGraphics.drawRect(101, 120 + row * 12, 115, 10);

                                        bufferGraphics.setColor(16711680);
                                        // Each row reads a pair of columns: 4 and 5 for row 0, 6
                                        // and 7 for row 1, 8 and 9 for row 2. Values are scaled by
                                        // 120 / 100, so 50 gives 60 pixels. The second value is
                                        // drawn over the first in another colour, so the first
                                        // shows only where it is longer.
                                        int maxWidth = checksumTable[mapIndex][4 + (row << 1)] * 120 / 100;
                                        bufferGraphics.fillRect(102, 120 + row * 12 + 1, maxWidth, 9);

                                        bufferGraphics.setColor(65280);
                                        int currentWidth = checksumTable[mapIndex][5 + (row << 1)] * 120 / 100;
                                        bufferGraphics.fillRect(102, 120 + row * 12 + 1, currentWidth, 9);
                                    }
                                } else {
                                    font.drawBytes(getChunk(404), 21, 133, 20);
                                    bufferGraphics.setColor(0);
                                    bufferGraphics.drawRect(101, 132, 115, 10);
                                    bufferGraphics.setColor(16711680);
                                    bufferGraphics.fillRect(102, 133, 18, 9);
                                    bufferGraphics.setColor(65280);
                                }

                                font.setPalette(0);
                                short[] lines = font.layoutLines(getChunk(checksumTable[mapIndex][1]), 198);

                                font.drawRowsAt(bufferGraphics, getChunk(checksumTable[mapIndex][1]), lines, 120,
                                        183, 0, -1, 3);

                                drawLeadActor(bufferGraphics);

                                drawMapOverlay(false);

                                if (levelStates[mapIndex] == 1) {
                                    font.drawBytes(getChunk(405), 120, 285, 1);
                                }
                                font.drawBytes(getChunk(406), 120, 285, 1);
                                break;
                            }
                            default:
                                break;
                        }
                        // The buffer image now carries the whole map screen, which is copied with
                        // a full clip.
                        Sprite.flush(graphics);
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(backImage, 0, 0, 0);

                        break;
                    }
                    case 14:
                        paintFrame2(buffer);
                        break;
                    // Options and info menu. The fixed page is built into backImage only on a
                    // redraw; each frame with actionCode set copies it and may add the animated
                    // marker.
                    case 23: {
                        Graphics graphics = buffer;
                        if (redrawFlag != 0) {
                            redrawFlag = 0;

                            drawBackground();

                            drawHorizontalBand(bufferGraphics, 33, 31, -3004672, -181746, 16777215);

                            font.setPalette(0);
                            font.drawBytes(bufferGraphics, getChunk(actionFlag == 0 ? 22 : 6), 120, 49, 3);

                            drawHorizontalBand(bufferGraphics, 65, 220, -847151431, -843467302, 16777215);

                            drawButtons(bufferGraphics, 60, 68);

                            font.setStyle(2);
                            font.setPalette(0);

                            switch (actionFlag) {
                                case 0: {
                                    font.setStyle(2);
                                    font.setPalette(0);
                                    Sprite.flush(bufferGraphics);
                                    font.drawBytes(getChunk(listIds[menuState]), 120, 70, 17);
                                    // first pass only measures the menu, second pass draws it centred
                                    drawEnabled = false;
                                    int menuHeight = layoutMenu(0);
                                    drawEnabled = true;
                                    // For example, a menu 100 pixels high starts at 175 - 50 + 10
                                    // = 135.
                                    layoutMenu(175 - menuHeight / 2 + 10);
                                    break;
                                }
                                case 1: {
                                    font.setStyle(3);
                                    // sections in chunks 443..463 are separated by chunks holding a single '*'
                                    int first = 0;
                                    int separatorsSeen = 0;
                                    // Section 0 starts at chunk 443, and section n starts after
                                    // the n-th separator. With separators at indexes 4 and 9,
                                    // menuState 1 starts at index 5.
                                    if (menuState != 0) {
                                        for (int index = 0; index < 21; index++) {
                                            byte[] chunk = getChunk(443 + index);
                                            if ((chunk != null) && (chunk.length == 1) && (chunk[0] == 42)) {
                                                separatorsSeen++;
                                                if (separatorsSeen == menuState) {
                                                    first = index + 1;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // The section ends at the next separator after its first
                                    // chunk, or at 21. In the example above it ends at 9, so
                                    // chunks 448 to 451 are shown.
                                    int end = 21;
                                    for (int index = first + 1; index < 21; index++) {
                                        byte[] chunk = getChunk(443 + index);
                                        if ((chunk != null) && (chunk.length == 1) && (chunk[0] == 42)) {
                                            end = index;

                                            break;
                                        }
                                    }
                                    byte[] text = "".getBytes();
                                    // Each chunk is appended, and the chunk at index 2 gets
                                    // appVersion after it. Every line but the last gets a newline,
                                    // then two spaces are added and overwritten with the values 1
                                    // and 15.
                                    for (int index = first; index < end; index++) {
                                        byte[] line = appendBytes(text, getChunk(443 + index));
                                        appVersion = appVersion == null ? "1.0.0" : appVersion;
                                        if (index == 2) {
                                            line = appendString(line, appVersion);
                                        }
                                        if (index != end - 1) {
                                            line = appendString(line, "\n");
                                        }
                                        text = appendString(line, "  ");

                                        text[(text.length - 2)] = 1;
                                        text[(text.length - 1)] = 15;
                                    }

                                    short[] lines = font.layoutLines(text, 202);

                                    font.drawRows(text, lines, 120, 175, 0, -1, 3);
                                    break;
                                }
                                default:
                                    break;
                            }

                            sprites[8].drawAt(bufferGraphics, 15, 10, 175, 0);
                            sprites[8].drawAt(bufferGraphics, 14, 229, 175, 0);
                        }
                        // actionCode drives the per-frame output: the cached page is copied, and
                        // for the list entry whose id is 364, frame set 19 of sprite 10 is drawn
                        // at tick % frames. With 4 frames, tick 10 shows frame 2.
                        if (actionCode != 0) {
                            actionCode = 0;
                            graphics.drawImage(backImage, 0, 0, 20);
                            if ((actionFlag == 0) && (listIds[menuState] == 364)) {
                                int frames = sprites[10].frameCount(19);
                                sprites[10].drawFrameAt(graphics, 19, tick % frames, 120, menuY, 0);
                            }
                        }
                        break;
                    }
                    case 24: {
                        Graphics graphics = buffer;
                        if (redrawFlag != 0) {
                            redrawFlag = 0;

                            bufferGraphics.setClip(0, 0, 240, 320);
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 240, 320);

                            drawHorizontalBand(bufferGraphics, 125, 70, -847151431, -843467302, 16777215);
                            short[] lines = font.layoutLines(getChunk(fadeTimer), 236);
                            font.setPalette(0);
                            font.setStyle(1);
                            font.drawRowsAt(bufferGraphics, getChunk(fadeTimer), lines, 120, 160, 0, -1, 3);
                            if (stage >= 5) {
                                currentSprite.setPalette(0);
                                drawChunk(currentSprite, bufferGraphics, 77, 120, 261, 3);
                            }
                        }
                        graphics.drawImage(backImage, 0, 0, 0);
                        break;
                    }
                    // The pause menu reads keys while painting. Bits 0x20 or 0x408000 call
                    // setScreen(2). Bits 0x810000 turn sound off, set the quit flag, call
                    // setScreen(333) and pop the state, in that order. The Hud menu is drawn in
                    // every case.
                    case 444:
                        if (((keyState2 & 0x20) != 0) || ((keyState2 & 0x408000) != 0)) {
                            setScreen(2);
                        } else if ((keyState2 & 0x810000) != 0) {
                            soundEnabled = false;
                            setQuitFlag();
                            setScreen(333);
                            popState();
                        }
                        Hud.drawMenu(buffer, 0, 0, 240, 320, 106, 213, 0, 0, true, false);
                        break;
                    case 25: {
                        // Results screen: each step slides a row in from the right, then adds its bonus
                        Graphics graphics = buffer;
                        // Steps run while delayB is below 20. A step whose label is still sliding
                        // leaves through break paint, so delayB stays put and the same step runs
                        // again next frame. A settled step either breaks the inner switch, so
                        // delayB is advanced below, or, with bannerShown set, advances delayB
                        // itself and falls into the next step.
                        if (delayB < 20) {
                            Sprite.flush(bufferGraphics);
                            switch (delayB) {
                                // Opening step: both buffers are cleared, and every level in state
                                // 0 whose column 3 equals bonusFlag is listed and switched to
                                // state 1. The heading is drawn once, before the first such level,
                                // and each name takes 15 pixels.
                                case -1: {
                                    bufferGraphics.setClip(0, 0, 240, 320);
                                    bufferGraphics.setColor(0);
                                    bufferGraphics.fillRect(0, 0, 240, 320);
                                    graphics.setColor(0);
                                    graphics.fillRect(0, 0, 240, 320);

                                    rowY = 12;
                                    font.setPalette(0);
                                    boolean firstUnlock = true;
                                    for (int level = 0; level < checksumTable.length; level++) {
                                        if ((levelStates[level] == 0) && (checksumTable[level][3] == bonusFlag)) {
                                            levelStates[level] = 1;
                                            if (firstUnlock) {
                                                drawHorizontalBand(bufferGraphics, rowY - 12 + 1, 21, -3004672, -181746, 16777215);
                                                drawHorizontalBand(bufferGraphics, rowY + 12, 45, -847151431, -843467302,
                                                        16777215);
                                                font.setPalette(1);
                                                font.drawBytes(getChunk(384), 120, rowY, 3);
                                                rowY += 22;
                                                firstUnlock = false;
                                            }
                                            font.setPalette(0);
                                            font.drawBytes(getChunk(checksumTable[level][0]), 120, rowY, 1);
                                            rowY += 15;
                                            listOffset = 26;
                                        }
                                    }
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 0: {
                                    // Header of the tally. Rows start at 79 + listOffset, which is
                                    // 105 after an unlock list.
                                    rowY = 79 + listOffset;
                                    bufferGraphics.setClip(0, 0, 240, 320);
                                    drawHorizontalBand(bufferGraphics, 47 + listOffset + 1, 21, -3004672, -181746, 16777215);
                                    drawHorizontalBand(bufferGraphics, 71 + listOffset, 200, -847151431, -843467302,
                                            16777215);
                                    font.setPalette(0);
                                    font.drawBytes(getChunk(369), 120, 59 + listOffset, 3);
                                    // Sets the starting x for the first row's slide.
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 1: {
                                    drawNumbers(bufferGraphics);
                                    font.setPalette(0);
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 2: {
                                    drawNumbers(bufferGraphics);
                                    // slideX drops by 20 each frame from bannerTimer. With 240 the
                                    // label is drawn at 220, 200 and so on down to 20, and the row
                                    // settles on the frame that slideX reaches 0.
                                    slideX -= 20;

                                    byte[] label = getChunk(371);
                                    // counterA 125000 gives 125 seconds, shown as minutes 2 and
                                    // seconds 05.
                                    int seconds = counterA / 1000;
                                    String minutesText = new StringBuffer().append("").append(seconds / 60).toString();
                                    String padding = "";
                                    int secondsPart;
                                    if ((secondsPart = seconds % 60) < 10) {
                                        padding = new StringBuffer().append(padding).append("0").toString();
                                    }
                                    String secondsText = new StringBuffer().append(padding).append(secondsPart).toString();

                                    int timeBonus;
                                    // A time under 240 seconds earns a bonus of 1000, otherwise
                                    // 500.
                                    if (counterA / 1000 < 240) {
                                        timeBonus = 1000;
                                    } else {
                                        timeBonus = 500;
                                    }
                                    if (slideX > 5) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        font.drawString(":", slideX + 70, rowY, 3);
                                        font.drawString(minutesText, slideX + 67, rowY, 10);
                                        font.drawString(secondsText, slideX + 73, rowY, 6);

                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 5, rowY, 2);
                                    font.drawString(":", 75, rowY, 3);
                                    font.drawString(minutesText, 72, rowY, 10);
                                    font.drawString(secondsText, 78, rowY, 6);
                                    countdown += timeBonus;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(timeBonus)).toString(), 235,
                                            rowY, 10);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 3: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(372);
                                    if (slideX > 5) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 5, rowY, 2);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 4: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(373);
                                    // Stat rows settle at x 10 instead of 5.
                                    if (slideX > 10) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 10, rowY, 2);
                                    // The bonus is the stat times this level's multiplier, cast to
                                    // short before it is added. The row shows both factors rather
                                    // than the product.
                                    short bonus = (short) (healthStat * priceTableA[levelIndex2]);
                                    countdown += bonus;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(healthStat)).append(" X ")
                                            .append(priceTableA[levelIndex2]).toString(), 235, rowY, 10);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 5: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(374);
                                    if (slideX > 10) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 10, rowY, 2);
                                    short bonus = (short) (energyStat * priceTableB[levelIndex2]);
                                    countdown += bonus;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(energyStat)).append(" X ")
                                            .append(priceTableB[levelIndex2]).toString(), 235, rowY, 10);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 6: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(375);
                                    if (slideX > 10) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 10, rowY, 2);
                                    short bonus = (short) (boostStat * jumpTable[levelIndex2]);
                                    countdown += bonus;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(boostStat)).append(" X ")
                                            .append(jumpTable[levelIndex2]).toString(), 235, rowY, 10);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 7: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(376);
                                    if (slideX > 10) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 10, rowY, 2);
                                    short bonus = (short) (ammoStat * priceTableC[levelIndex2]);
                                    countdown += bonus;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(ammoStat)).append(" X ")
                                            .append(priceTableC[levelIndex2]).toString(), 235, rowY, 10);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 8: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(377);
                                    if (slideX > 5) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 5, rowY, 2);
                                    short bonus = (short) (coinsStat * frameTable2[levelIndex2]);
                                    countdown += bonus;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(coinsStat)).append(" X ")
                                            .append(frameTable2[levelIndex2]).toString(), 235, rowY, 10);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 9: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(378);
                                    if (slideX > 5) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }

                                    font.drawBytes(label, 5, rowY, 2);

                                    // dexterityStat above 4 reads column 5; values 0 to 4 read
                                    // their own column.
                                    countdown += bonusTable[levelIndex2][(dexterityStat > 4 ? (short) 5 : dexterityStat)];
                                    font.drawString(new StringBuffer().append("")
                                            .append(formatNumber(bonusTable[levelIndex2][(dexterityStat > 4 ? (short) 5 : dexterityStat)]))
                                            .toString(), 235, rowY, 10);

                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 10: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(379);
                                    if (slideX > 5) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 5, rowY, 2);
                                    // Adds delayA as it is, and shows it as the row value.
                                    short bonus = delayA;
                                    countdown += bonus;
                                    font.drawString(new StringBuffer().append("").append(formatNumber(bonus)).toString(), 235,
                                            rowY, 10);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 11: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    byte[] label = getChunk(380);
                                    if (slideX > 5) {
                                        font.drawBytes(label, slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(label, 5, rowY, 2);
                                    // nitroStat is multiplied as an int, so there is no short cast
                                    // here.
                                    int bonus = nitroStat * 200;
                                    countdown += bonus;
                                    font.drawString(new StringBuffer().append("").append(nitroStat).append(" X ").append(200).toString(),
                                            235, rowY, 10);
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                // Copies the buffer and sets the next slide's starting x without
                                // drawing a row.
                                case 12: {
                                    graphics.drawImage(backImage, 0, 0, 0);
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 13: {
                                    drawNumbers(bufferGraphics);
                                    slideX -= 20;

                                    font.setPalette(0);
                                    if (slideX > 5) {
                                        font.drawBytes(getChunk(381), slideX, rowY, 2);
                                        Sprite.flush(graphics);
                                        graphics.setClip(0, 0, 240, 300);
                                        graphics.drawImage(backImage, 0, 0, 0);
                                        break paint;
                                    }
                                    font.drawBytes(getChunk(381), 5, rowY, 2);
                                    font.drawString(new StringBuffer().append("").append(formatNumber(countdown)).toString(), 235,
                                            rowY, 10);
                                    // Adds this tally's total into bestScore before the summary
                                    // lines are drawn.
                                    bestScore += countdown;
                                    rowY += 15;
                                    slideX = bannerTimer;
                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                case 14: {
                                    bufferGraphics.setColor(12874550);
                                    bufferGraphics.setClip(0, 0, 240, 320);

                                    font.setPalette(1);
                                    font.drawBytes(getChunk(383), 5, 264 + listOffset + 1, 2);

                                    font.drawString(new StringBuffer().append("").append(formatNumber(bestScore)).toString(), 235,
                                            264 + listOffset + 1, 10);

                                    font.drawBytes(getChunk(382), 5, 249 + listOffset, 2);
                                    // Grade from the total: above 1800 is A, above 1000 is B,
                                    // anything else is C. 1500 gives B, and exactly 1000 gives C.
                                    if (countdown > 1800) {
                                        font.drawString("A", 235, 249 + listOffset, 10);
                                    } else if (countdown > 1000) {
                                        font.drawString("B", 235, 249 + listOffset, 10);
                                    } else {
                                        font.drawString("C", 235, 249 + listOffset, 10);
                                    }

                                    if (!bannerShown) {
                                        break;
                                    }
                                    delayB = (short) (delayB + 1);
                                }
                                // Final step: the slot is recorded as characterId, then the world
                                // and stats are reset, tile data is packed and the state is saved,
                                // in that order.
                                case 15:
                                    characterId = (byte) selectedSlot;
                                    resetWorld();
                                    resetStats();
                                    packTileData();
                                    saveState(true);
                                    break;
                                default:
                                    break;
                            }
                            // Advances the step after a step that ended with break. Values 16 to
                            // 19 only count up until the steps stop at 20.
                            delayB = (short) (delayB + 1);
                            Sprite.flush(graphics);
                            // A pending save request runs once, after the current step.
                            if (flagB) {
                                saveState(true);
                                flagB = false;
                            }
                        }
                        // Every tally frame ends by copying the buffer and drawing buttons. Before
                        // step 15 it shows one pair; afterwards the pair depends on whether
                        // bonusFlag is 0.
                        graphics.setClip(0, 0, 240, 320);
                        graphics.drawImage(backImage, 0, 0, 0);
                        if (bonusFlag == 0) {
                            if (delayB < 15) {
                                drawButtons(graphics, 65, 68);
                            } else {
                                drawButtons(graphics, 68, 66);
                            }
                        } else if (delayB < 15) {
                            drawButtons(graphics, 65, 68);
                        } else {
                            drawButtons(graphics, 64, 66);
                        }
                        break;
                    }
                    // Records that this state was reached; nothing is drawn.
                    case 333:
                        loaded2 = true;
                        break;
                    default:
                        break;
                }
            } catch (Exception ignored) {
            }
            // The frame buffer reference is dropped again once the frame is finished.
            offscreenGraphics = null;
        }
    }

}

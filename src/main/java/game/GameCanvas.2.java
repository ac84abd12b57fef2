/*
 * Runs the game's frame loop and its per-frame state machine on a canvas. run() samples the clock
 * and folds pending key bits into held and newly-pressed masks. It then calls tick() to advance
 * the screen chosen by gameState, draws into an off-screen buffer, repaints and caps the frame
 * length. tick() handles start-up loading one step per frame, menus and dialogs, and the play
 * state, which updates actors, timers, a play clock and the scrolling camera. Almost all state is
 * static and shared with Actor, Hud, GameState and GloftGLMH. renderTicks counts frames, and
 * several screens act only on a particular count.
 */
package game;

import SellaNia.GloftGLMH;
import SellaNia.GameState;
import SellaNia.Hud;
import SellaNia.TextRenderer;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Both the surface that is painted and the Runnable whose run() loop drives every frame; all game
 * fields are static, so they are shared by run(), tick() and the other classes that read them.
 */
public final class GameCanvas extends Canvas implements TextRenderer, Runnable {
    private static byte[] emptyBytes = new byte[0];
    private static byte[] defaultFlags = {2};
    static int centerX = 120;
    static int centerY = 160;
    /**
     * Set to -1 together with redrawFlag whenever a menu selection changes; in play it is OR-ed
     * with 6 on the frame hintTimer runs out.
     */
    static int actionCode;
    private static int redrawFlag;
    static Sprite[] sprites;
    static Sprite font;
    static Sprite currentSprite;
    /**
     * Progress through the five-step key sequence checked at the end of each run() frame, from 0
     * to 5; a wrong fresh press while below 5 resets it to 0, and it stays at 5 once reached.
     */
    private static int bitIndex;
    static boolean loaded;
    private static String versionKey = "MIDlet-Version";
    private static String appName = "Chuk";
    private static int loadStep;
    private static boolean running = false;
    /**
     * Countdown used in state 4; reaching 0 takes the same pause path as key bit 0x10000, and -1
     * leaves it idle.
     */
    private static int lastKey = -1;
    /**
     * Tick number from which a replay of sound 22 is timed; tick() fires it exactly 20 ticks later
     * if the screen still qualifies, and -1 disables it.
     */
    private static long lastTick2 = -1L;
    /**
     * run() keeps looping until this becomes true, then destroys GameState.instance.
     */
    private static boolean loaded2 = false;
    /**
     * Set false just before tick() and true right after it, so it is false exactly while a state
     * update is in progress.
     */
    private static boolean ready;
    private static long elapsedTime2;
    /**
     * Milliseconds between the starts of the current and previous run() frames; every millisecond
     * timer in tick() moves by this amount.
     */
    static int frameCounter = 0;
    private static long elapsedTime3 = 0L;
    private static Image backImage;
    private static Graphics bufferGraphics;
    private static Image backImage2;
    private static Graphics backGraphics;
    static int tickCount;
    /**
     * Frame counter that several screens test for a specific value; it is set back to 0 when the
     * exitCode 11 branch switches screens.
     */
    private static int renderTicks;
    static int gameState;
    private static int[] frameTable = {68, 3, 4, 5, 22, 6, 7, 68, 61};
    private static int[] indexTable = {5, 14, 16, 18, 21, 60, 61};
    private static int[] gameKeys = {68, 3, 37, 22, 7, 60, 61};
    private static int[] keySet;
    /**
     * tick() compares this with frameTable by reference (==), not by contents, to tell which menu
     * table is active.
     */
    private static int[] currentKeys;
    /**
     * Selected entry of the two-option screen 5, always kept at 0 or 1.
     */
    private static int cursor;
    private static int[] colCacheB;
    private static boolean inBattle;
    private static int levelIndex;
    private static int optionTwo;
    private static long startTime2;
    private static boolean hasAction;
    /**
     * During loading it counts steps from 0 and is set to -1 when loading finishes; in state 1 a
     * value of -2 both enables the frame cap and allows the sound-22 replay.
     */
    private static int animOffset;
    static int exitTimer;
    static boolean[] flags;
    private static int[] cellTargets;
    private static int[] cellTimers;
    private static int[] cellDirections;
    private static short[] shortTable;
    private static int menuState;
    private static int selectedItem;
    private static int actionFlag;
    private static int[] listIds;
    static Actor player;
    /**
     * Milliseconds spent under the player's stats[1] limit, which is compared in whole seconds.
     */
    static long elapsedMillis;
    static long cooldownMs;
    static Actor effectOwner;
    static long gameTime;
    static long elapsedTime;
    static Actor player2;
    /**
     * Camera mode read in play: 0 follows player2 with an offset, 1 moves screen by screen, 2 and
     * 3 use updateCamera().
     */
    static byte mode;
    static boolean cameraActive;
    /**
     * Horizontal offset in pixels that camera mode 0 slides its target toward.
     */
    static int cameraLimit;
    /**
     * Origin of the current screen cell in camera mode 1, in 1/256-pixel units; a change of cell
     * triggers a scroll.
     */
    private static int gridX;
    private static int gridY;
    static final int[] jumpTable;
    private static int[] frameTable2;
    /**
     * Sub-state of play: 0 is normal play, 1 lasts one frame, 11 is the end-of-level wait, 110 and
     * 111 hand over to updateFrame and updateTransition.
     */
    static int exitCode;
    /**
     * When not -1, copied into exitCode on the next normal-play frame and then set to -1.
     */
    private static int focusIndex;
    static int score;
    static int selectedSlot;
    private static int bonusFlag;
    private static Actor hero;
    /**
     * Its posX/posY are the negated view offset in 1/256 pixels: 0 shows the map's top-left edge,
     * and more negative values scroll right or down.
     */
    private static Actor camera;
    private static int backgroundColor;
    /**
     * Upper bound of the pulsing backgroundColor value; fadeRadius is the signed step added each
     * play frame.
     */
    private static int fadeAlpha;
    private static int fadeRadius;
    /**
     * Point, in the same units as hero.posX, whose distance from hero sets the pulse speed; -1
     * turns that off.
     */
    private static int focusX;
    private static int focusY;
    /**
     * While positive, play does nothing else that frame.
     */
    private static int hintTimer;
    /**
     * Key masks that must be freshly pressed in order during normal play; menuCursor is the
     * progress and menuPage the frames left before progress resets.
     */
    private static int[] bufX;
    private static int menuCursor;
    private static int menuPage;
    private static int[] bufY;
    private static byte[] cacheBuffer;
    /**
     * Frames until cacheBuffer is released; 0 means no countdown.
     */
    private static int blinkTick;
    private static boolean atEdge;
    static int lives;
    /**
     * Horizontal screen-shake strength, lowered by 1 each play frame; animPhaseB does the same
     * vertically.
     */
    private static byte animPhaseA;
    private static byte animPhaseB;
    /**
     * Horizontal shake offset added to the camera this frame, which is taken off again at the
     * start of the next play frame.
     */
    static int coins;
    /**
     * Vertical counterpart of coins for the shake offset.
     */
    private static int lastNudgeY;
    static int clipWidth;
    static int bottomLimit;
    private static boolean fading;
    static final int[] stageTypes;
    static final int[] levelWalls;
    /**
     * Milliseconds played in the current level, measured against levelTimeLimits for the selected
     * slot.
     */
    static int cursorX2;
    /**
     * Per-slot time limit in seconds; -1 means the level has no limit.
     */
    static final int[] levelTimeLimits = itemLimits;
    static int mapWidth;
    static int mapHeight;
    private static boolean levelStarted;
    private static boolean flushPending;
    private static int bannerIndex;
    static Actor[] coinLinks;
    static int cursorX;
    private static int bonusCount;
    static int doorCount;
    private static int[] hitPoints;
    private static short[] deltaTable;
    static boolean soundEnabled;
    private static int hintTimer2;
    /**
     * Keys currently down as a bit mask; keyState2 holds only the bits that went down this frame,
     * and cooldown holds last frame's keyState.
     */
    static int keyState;
    static int keyState2;
    static int cooldown;
    private static int idleFrames;
    /**
     * Frames left in the repeat-press window; demoFlag is the mask that opened it and keyEvent
     * reports a repeat inside it.
     */
    private static int lastKeyCode;
    static int demoFlag;
    static boolean keyEvent;
    /**
     * Key bits reported since the last frame; heldMask bits are dropped from keyState at the next
     * merge unless pressedMask sets them again.
     */
    private static int pressedMask;
    private static int heldMask;
    /**
     * Loaded resource data by slot; slot 0 is released before the language files are read.
     */
    private static byte[][] dataChunks;
    private static short[][] chunkIndexes;
    /**
     * Play-clock bookkeeping: elapsedMillis2 is the baseline, lastTimeMark the last sample,
     * counterA the elapsed milliseconds, and timeStarted asks the next running frame to skip the
     * time spent away.
     */
    private static boolean timeStarted;
    private static long lastTimeMark;
    private static long elapsedMillis2;
    private static int counterA;
    private static short dexterityStat;
    /**
     * Compared with 15 in state 25 to decide whether keys merely skip the banner or act on the
     * screen.
     */
    private static short delayB;
    private static boolean bannerShown;
    private static int bannerTimer;

    /**
     * Body of the game thread: each loop pass is one frame, and while running is true a pass only
     * yields, so updates and drawing stop until it clears.
     */
    public final void run() {
        // State 0 is set first so the opening frames run the loading steps in tick().
        setScreen(0);
        while (!loaded2) {
            // Measures the gap since the previous frame start, e.g. starts at 1000 and 1041 ms
            // give frameCounter 41; the new start stays in elapsedTime2 for the frame cap.
            frameCounter = (int) ((elapsedTime2 = System.currentTimeMillis()) - elapsedTime3);
            elapsedTime3 = elapsedTime2;
            // Yields on every pass, paused or not, so other threads get processor time.
            Thread.yield();
            if (!running) {
                // hintTimer2 drops by one per unpaused frame and stops at 0.
                if (hintTimer2 > 0)
                    hintTimer2--;
                // Merge pending key events, then work out the keys newly pressed this frame
                keyState = (keyState &= ~heldMask) | pressedMask;
                // heldMask keeps only the bits that were re-pressed, and pressedMask is emptied so
                // each reported event is merged once.
                heldMask &= pressedMask;
                pressedMask = 0;
                // Edge detection: if last frame had 0x4 down and this frame has 0x6, keyState2 is
                // 0x2, so holding a key yields it only on its first frame.
                keyState2 = keyState & ~cooldown;
                // Saved for the next frame's edge test, which is why this must follow the
                // keyState2 computation.
                cooldown = keyState;
                // Counts frames in which any key is down.
                if (keyState != 0)
                    idleFrames++;
                // After a fresh press the counter runs 4, 3, 2, 1, 0, -1; pressing the same mask
                // freshly again inside that window sets keyEvent, which stays true until the
                // window closes.
                if (lastKeyCode >= 0) {
                    lastKeyCode--;
                    if (keyState2 == demoFlag)
                        keyEvent = true;
                } else {
                    keyEvent = false;
                    // A new window opens only on a fresh press while no window is open, and it
                    // records that press's mask in demoFlag.
                    if (keyState2 != 0) {
                        lastKeyCode = 4;
                        demoFlag = keyState2;
                    }
                }
                ready = false;
                tick();
                ready = true;
                // The frame is drawn into the back buffer first; serviceRepaints blocks until the
                // pending paint is done, so the next tick cannot change state during painting.
                paintFrame(bufferGraphics);
                repaint();
                serviceRepaints();
                boolean sleep = true;
                // Frames run unthrottled in state 21, in state 0 on every frame except renderTicks
                // 1, and in state 1 unless animOffset is -2; all other frames are capped.
                if (gameState == 21 || gameState == 0 && renderTicks != 1 || gameState == 1 && animOffset != -2)
                    sleep = false;
                if (sleep) {
                    // Hold each frame to at least 41 ms
                    try {
                        // Sleeps in 10 ms steps until 41 ms have passed since the frame start,
                        // about 24 frames a second at most; the second test stops waiting if the
                        // clock reads earlier than the frame start.
                        for (long currentTimeMillis = System.currentTimeMillis(); currentTimeMillis - elapsedTime2 < 41L
                                && currentTimeMillis >= elapsedTime2; currentTimeMillis = System.currentTimeMillis())
                            Thread.sleep(10L);
                    } catch (Exception ex) {
                    }
                }
                // The play clock advances only in state 4 while canStartRace() allows it; counterA
                // is milliseconds since the baseline elapsedMillis2.
                if (gameState == 4 && (gameState != 4 || canStartRace())) {
                    // On the first start the baseline is set 1 ms back, so counterA becomes 1,
                    // which is nonzero and marks the clock as started.
                    if (counterA == 0)
                        elapsedMillis2 = System.currentTimeMillis() - 1L;
                    // Returning after time outside this branch moves the baseline forward by that
                    // gap: if counterA was 5000 and 2000 ms passed away, it resumes at about 5000.
                    if (timeStarted) {
                        if (counterA != 0)
                            elapsedMillis2 += System.currentTimeMillis() - lastTimeMark;
                        timeStarted = false;
                    }
                    lastTimeMark = System.currentTimeMillis();
                    counterA = (int) (System.currentTimeMillis() - elapsedMillis2);
                } else {
                    // Any frame outside the branch flags that the next running frame must skip the
                    // gap.
                    timeStarted = true;
                }
                // Five-key sequence, one key code per byte of the constant
                if (bitIndex < 5 && keyState2 != 0)
                    if ((keyState2 & 1 << (int) (77326780163L >> (5 - bitIndex - 1 << 3) & 0xffL)) != 0) {
                        bitIndex++;
                    } else {
                        bitIndex = 0;
                    }
            }
        }
        // Runs once, after loaded2 ends the loop.
        GameState.instance.destroy();
    }

    // Advances the current game state by one frame.
    private static synchronized void tick() {
        // One try covers the whole update, so any exception silently ends this frame's update
        // where it stopped, and the next frame runs normally; as a static synchronized method it
        // holds the class lock throughout.
        try {
            tickCount++;
            renderTicks++;
            // Replays sound 22 once, exactly 20 ticks after lastTick2, if screen 2 still shows the
            // frameTable menu or state 1 has animOffset -2; it then resets lastTick2 to -1.
            if (lastTick2 != -1L && tickCount == lastTick2 + 20L && (gameState == 2 && currentKeys == frameTable || gameState == 1 && animOffset == -2)) {
                stopAllSounds();
                int sound = 22;
                playSound(sound, 1);
                lastTick2 = -1L;
            }
            switch (gameState) {
                case 0:
                    // Start-up loading, one step per frame
                    switch (renderTicks) {
                        // renderTicks picks the loading step: 0 and 1 do nothing, 2 to 8 each load
                        // one piece, and later frames reach the default branch, which finishes and
                        // leaves the state.
                        case 0:
                        case 1:
                            break;
                        case 2:
                            try {
                                // The 286x418 back buffer is cleared only inside a 240x320 clip;
                                // if image creation fails the exception is swallowed and the
                                // step-3 clear then throws into tick's outer catch.
                                int imgH = 418;
                                int imgW = 286;
                                backImage = Image.createImage(286, imgH);
                                bufferGraphics = backImage.getGraphics();
                                bufferGraphics.setClip(0, 0, 240, 320);
                                bufferGraphics.setColor(0);
                                bufferGraphics.fillRect(0, 0, 240, 320);
                                int backH = 320;
                                int backW = 240;
                                backImage2 = Image.createImage(backW, backH);
                                backGraphics = backImage2.getGraphics();
                                break;
                            } catch (Exception ex) {
                            }
                            break;
                        case 3:
                            bufferGraphics.setColor(0);
                            bufferGraphics.fillRect(0, 0, 240, 320);
                            startTime2 = System.currentTimeMillis();
                            break;
                        case 4:
                            // The 46-slot array is shared as Actor.frames, so both classes use the
                            // same array object.
                            sprites = new Sprite[46];
                            Actor.frames = sprites;
                            animOffset = 0;
                            persistRecord(false);
                            break;
                        case 5:
                            animOffset++;
                            loadResources("/d12", false);
                            clearResourceState();
                            break;
                        case 6:
                            animOffset++;
                            // Slots 39 and 40 become font and currentSprite, built from chunks 0
                            // and 1 of /d1.
                            loadResources("/d1", true);
                            sprites[39] = new Sprite();
                            font = sprites[39];
                            font.load(readChunk(0), 0);
                            sprites[40] = new Sprite();
                            currentSprite = sprites[40];
                            currentSprite.load(readChunk(1), 0);
                            break;
                        case 7:
                            animOffset++;
                            int pos = 0;
                            // Reads 181 little-endian 16-bit values, 362 bytes, from chunk 5:
                            // bytes 0x34 then 0x12 give 0x1234, and the short cast makes values
                            // from 0x8000 up negative.
                            deltaTable = new short[181];
                            byte data[] = readChunk(5);
                            for (int n = 0; n < 181; n++) {
                                deltaTable[n] = (short) ((data[pos++] & 0xff) + ((data[pos++] & 0xff) << 8));
                            }

                            // Chunk 5 has to be read before clearResourceState and the /d2 load
                            // replace the current data.
                            clearResourceState();
                            loadResources("/d2", true);
                            break;
                        case 8:
                            animOffset++;
                            sprites[41] = new Sprite();
                            sprites[41].load(readChunk(0), 0);
                            if (isUnlocked(41))
                                sprites[41].setBounds(0, 0, -1, -1);
                            clearResourceState();
                            break;

                        default:
                            if (-1L >= startTime2 && -1L - startTime2 <= 3000L)
                                break;
                            // The last step marks loading done with animOffset -1.
                            animOffset = -1;
                            int index = 0;
                            // Slot 0 data is dropped and collection requested before the larger
                            // language files are loaded.
                            chunkIndexes[0] = null;
                            dataChunks[0] = null;
                            System.gc();
                            String lastError = GloftGLMH.lastError;
                            // The file name is /s_ followed by GloftGLMH.lastError; it is loaded
                            // through loadResources with chunks 0 and 1 and then through
                            // loadResource, after which /s is loaded.
                            loadResources(new StringBuffer().append("/s_").append(lastError).toString(), false);
                            loadChunks(0, readChunk(0), readChunk(1));
                            clearResourceState();
                            loadResource(new StringBuffer().append("/s_").append(lastError).toString());
                            clearResourceState();
                            loadResource("/s");
                            clearResourceState();
                            // font and currentSprite end up sharing one data object, the one
                            // returned by pauseTimer().
                            font.data = pauseTimer();
                            currentSprite.data = font.data;
                            setScreen(101);
                            break;
                    }
                    break;

                case 1:
                    advanceState();
                    break;

                case 2:
                    // On the first frame of screen 2 with the frameTable menu, sound 22 plays
                    // unless hasAction was set; hasAction is cleared in both cases.
                    if (renderTicks == 1 && currentKeys == frameTable)
                        if (!hasAction) {
                            int sound = 22;
                            playSound(sound, 1);
                            hasAction = false;
                        } else {
                            hasAction = false;
                        }
                    handleInput();
                    break;

                case 4:
                    if (lastKey >= 0)
                        lastKey--;
                    // Pausing happens only if canStartRace() allows it: sounds stop, the state is
                    // pushed, the gameKeys menu loads, the HUD timer pauses and screen 6 opens,
                    // and the rest of the frame is skipped.
                    if ((keyState2 & 0x10000) != 0 || lastKey == 0) {
                        boolean handled = false;
                        if (!canStartRace())
                            handled = false;
                        else {
                            stopAllSounds();
                            System.gc();
                            pushState();
                            loadMenu(gameKeys, 1);
                            Hud.pauseTimer();
                            setScreen(6);
                            handled = true;
                        }
                        if (handled)
                            break;
                    }
                    // When the countdown reaches exactly 0, cacheBuffer is released.
                    if (blinkTick > 0 && --blinkTick == 0)
                        cacheBuffer = null;
                    // gameTime and elapsedTime are millisecond timers reduced by the frame length,
                    // so they can end up to one frame below zero; while gameTime is positive
                    // effectOwner animates.
                    if (gameTime > 0L) {
                        effectOwner.advanceFrame();
                        gameTime -= frameCounter;
                    }
                    if (elapsedTime > 0L)
                        elapsedTime -= frameCounter;
                    // Pulse speed from hero's distance to the focus in pixels: dist2 above 774400
                    // (880 squared) gives 4, 0 gives 8, and values between scale linearly, e.g.
                    // 387200 gives 8 - 2 = 6; fadeRadius keeps its sign.
                    if (focusX != -1) {
                        int dx = (hero.posX - focusX) >> 8;
                        int dy = (hero.posY - focusY) >> 8;
                        int dist2 = dx * dx + dy * dy;
                        int limit = 774400;
                        int step;
                        if (dist2 > limit) {
                            step = 4;
                        } else if (dist2 == 0) {
                            step = 8;
                        } else {
                            step = 8 - dist2 * 4 / limit;
                        }
                        if (fadeRadius < 0)
                            fadeRadius = -step << 16;
                        else
                            fadeRadius = step << 16;
                    }
                    // backgroundColor bounces between 0 and fadeAlpha, and fadeRadius is reversed
                    // at each end.
                    if ((backgroundColor += fadeRadius) >= fadeAlpha) {
                        backgroundColor = fadeAlpha;
                        fadeRadius = -fadeRadius;
                    }
                    if (backgroundColor <= 0) {
                        backgroundColor = 0;
                        fadeRadius = -fadeRadius;
                    }
                    // While hintTimer runs, actors and the camera are not updated; on the frame it
                    // expires actionCode gets the bits of 6.
                    if (hintTimer > 0) {
                        if (--hintTimer <= 0)
                            actionCode |= 6;
                        break;
                    }
                    switch (exitCode) {
                        case 0:
                            // Normal play: actors update first, then time limits, the sequence
                            // check and cooldowns.
                            refreshActors();
                            processActors();
                            if (focusIndex != -1) {
                                exitCode = focusIndex;
                                focusIndex = -1;
                            }
                            if (player != null) {
                                // player.stats[1] is a limit in whole seconds, with -1 for none;
                                // below it sound 21 is requested every frame, effects stop on the
                                // very first frame, and once it is reached startLevel(72) runs.
                                if (player.stats[1] != -1 && elapsedMillis / 1000L < player.stats[1]) {
                                    if (elapsedMillis == 0L)
                                        stopEffects();
                                    int sound = 21;
                                    playSound(sound, 1);
                                } else if (player.stats[1] != -1 && elapsedMillis / 1000L >= player.stats[1])
                                    startLevel(72);
                                elapsedMillis += frameCounter;
                            }
                            // cursorX2 adds frame milliseconds only while exitTimer is not
                            // positive and Actor.phase is not 57; a 90 s limit ends the level once
                            // cursorX2 reaches 90000.
                            if (levelTimeLimits[selectedSlot] != -1 && exitTimer <= 0 && Actor.phase != 57)
                                if ((cursorX2 += frameCounter) >= levelTimeLimits[selectedSlot] * 1000)
                                    startLevel(72);
                            // In stage type 2, during the first 10 seconds of counterA, sound 15
                            // plays on frames where randomInt(20) equals counterA mod 15.
                            if (stageTypes[selectedSlot] == 2 && counterA < 10000 && randomInt(20) == counterA % 15) {
                                int sound = 15;
                                playSound(sound, 1);
                            }
                            updateBonusTimer();
                            // Each match refreshes a 20-frame limit, and completing every entry in
                            // order toggles Actor.invulnerable; a miss does not reset progress at
                            // once, but 20 frames without a match do.
                            if ((keyState2 & bufX[menuCursor]) != 0) {
                                if (++menuCursor == bufX.length) {
                                    Actor.invulnerable = !Actor.invulnerable;
                                    menuCursor = 0;
                                }
                                menuPage = 20;
                            } else if (--menuPage <= 0) {
                                menuPage = 20;
                                menuCursor = 0;
                            }
                            // cooldownMs is cut by the frame length, so it can end slightly below
                            // zero.
                            if (cooldownMs > 0L)
                                cooldownMs -= frameCounter;
                            break;

                        case 1:
                            // Sub-state 1 lasts exactly one frame before play resumes.
                            exitCode = 0;
                            break;

                        case 11:
                            // score counts frames here: sound 19 plays on the fifth, and from the
                            // seventh a fresh press loads the next level and switches to screen
                            // 10.
                            if (++score == 5) {
                                stopEffects();
                                int sound = 19;
                                playSound(sound, 1);
                            }
                            if (score > 6 && keyState2 != 0) {
                                dexterityStat++;
                                levelStarted = true;
                                flushPending = false;
                                loadLevelData();
                                bannerIndex = -1;
                                setScreen(10);
                                renderTicks = 0;
                                actionCode = -1;
                                redrawFlag = -1;
                            }
                            // Returning here skips the camera code, so the view stays fixed during
                            // this wait.
                            return;

                        case 110:
                            updateBonusTimer();
                            updateFrame();
                            break;

                        case 111:
                            updateTransition();
                            break;

                        default:
                            break;
                    }
                    // Checked again because the branches above may have moved the game out of
                    // state 4.
                    if (gameState == 4) {
                        // Removes last frame's shake after rounding it down to a multiple of 256,
                        // e.g. a stored -384 is taken off as -512.
                        camera.posX -= coins & -256;
                        coins = 0;
                        camera.posY -= lastNudgeY & -256;
                        lastNudgeY = 0;
                        // Follow code runs only outside sub-states 110 and 111; the break at its
                        // end leaves the whole state-4 case, so the shake block after it serves
                        // only those two sub-states.
                        if (exitCode != 110 && exitCode != 111) {
                            switch (mode) {
                                case 0:
                                    // targetX/targetY measure player2's distance from screen point
                                    // (120, 182) in 1/256 pixels: 30720 is 120, and 40960 + 5632
                                    // is 160 + 22.
                                    if (player2 != null && cameraActive) {
                                        int targetX = 30720 - (camera.posX + player2.posX);
                                        int targetY = (40960 - (camera.posY + player2.posY)) + 5632;
                                        int step = 8;
                                        int extra = 0;
                                        // While Actor.phase is 30, the step comes from
                                        // hero.target.stats[10] in pixels plus a tenth of it, at
                                        // least 2; a grabbing target of state 12 adds its stats[5]
                                        // as extra.
                                        if (player2.state == 2 && Actor.phase == 30) {
                                            int bonus;
                                            if ((bonus = hero.target.stats[10] / 10 >> 8) < 2)
                                                bonus = 2;
                                            step = (hero.target.stats[10] >> 8) + bonus;
                                        } else if (player2.state == 2 && hero.target != null && hero.target.state == 12
                                                && hero.target.stats[0] == 2)
                                            extra = hero.target.stats[5];
                                        // Slides the horizontal offset toward cameraLimit and the
                                        // vertical offset toward 0 by step pixels a frame without
                                        // overshooting; Actor.colorIndex values 2, 3, 0 and 1 each
                                        // block one of these four moves.
                                        if (targetX < cameraLimit << 8) {
                                            if (Actor.colorIndex != 2 || extra != 0)
                                                if ((targetX += (step + extra) << 8) > cameraLimit << 8)
                                                    targetX = cameraLimit << 8;
                                        } else if (targetX > cameraLimit << 8 && (Actor.colorIndex != 3 || extra != 0))
                                            if ((targetX -= (step - extra) << 8) < cameraLimit << 8)
                                                targetX = cameraLimit << 8;
                                        if (targetY < 0) {
                                            if (Actor.colorIndex != 0 && (targetY += step << 8) > 0)
                                                targetY = 0;
                                        } else if (targetY > 0 && Actor.colorIndex != 1 && (targetY -= step << 8) < 0)
                                            targetY = 0;
                                        // Candidate camera x that keeps player2 at the adjusted
                                        // offset; 61440 below is the 240-pixel view width.
                                        int cameraX = -player2.posX + 30720 - targetX;
                                        // With Actor.boss2 the view is kept inside the grabbed
                                        // actor's area from the Actor buffers, otherwise inside
                                        // player's bounds; with no player the camera only moves
                                        // toward smaller posX.
                                        if (player2 == Actor.boss2) {
                                            int idx = Actor.grabbedActor.stats[3];
                                            int bounds[] = new int[4];
                                            bounds[0] = Actor.bufferB[idx];
                                            bounds[1] = Actor.bufferC[idx];
                                            bounds[2] = Actor.bufferD[idx];
                                            bounds[3] = Actor.bufferE[idx];
                                            // If moving would cross the left bound going left or
                                            // the right bound going right, the camera pins to the
                                            // right edge when that side is crossed and otherwise
                                            // stays put; if not, it takes the candidate.
                                            if (-cameraX < bounds[0] && cameraX >= camera.posX || -cameraX + 61440 > bounds[2] && cameraX <= camera.posX) {
                                                if (-cameraX + 61440 >= bounds[2])
                                                    camera.posX = 61440 - bounds[2];
                                            } else {
                                                camera.posX = cameraX;
                                            }
                                        } else if (player != null) {
                                            int bounds[] = player.computeBounds();
                                            // Same rule as the boss case, except that a player
                                            // whose stats[2] is 7 also pins the view to the left
                                            // bound.
                                            if (-cameraX < bounds[0] && cameraX >= camera.posX || -cameraX + 61440 > bounds[2] && cameraX <= camera.posX) {
                                                if (-cameraX + 61440 >= bounds[2])
                                                    camera.posX = 61440 - bounds[2];
                                                else if (-cameraX <= bounds[0] && cameraX > camera.posX && player != null
                                                        && player.stats[2] == 7)
                                                    camera.posX = -bounds[0];
                                            } else {
                                                camera.posX = cameraX;
                                            }
                                        } else if (camera.posX > cameraX) {
                                            camera.posX = cameraX;
                                        }
                                        // Vertical position always follows, with no bounds check
                                        // here.
                                        camera.posY = -player2.posY + 40960 - targetY + 5632;
                                    }
                                    break;

                                case 1:
                                    // Screen-by-screen mode: cells are 264x220 pixels (67584 and
                                    // 56320 in 1/256 units), and the cell is found 44 pixels above
                                    // player2's posY by truncating division, so x 150000 falls in
                                    // cell 2 at 135168.
                                    if (player2 != null) {
                                        int targetX = -player2.posX + 30720;
                                        int targetY = -player2.posY + 40960 + 5632;
                                        int curX = -camera.posX;
                                        int curY = -camera.posY;
                                        if (player2 != null) {
                                            curX = player2.posX;
                                            curY = player2.posY - 11264;
                                        }
                                        int cellX = curX / 67584 * 67584;
                                        int cellY = curY / 56320 * 56320;
                                        // Entering a new cell scrolls the map there and snaps the
                                        // camera to its target, so easing only happens within one
                                        // cell.
                                        if (gridX != cellX || gridY != cellY) {
                                            gridX = cellX;
                                            gridY = cellY;
                                            atEdge = true;
                                            scrollTo(cellX >> 8, cellY >> 8);
                                            camera.posX = targetX;
                                            camera.posY = targetY;
                                        }
                                        // Moves 1/8 of the gap per frame when Actor.phase is 0 and
                                        // 1/4 otherwise, e.g. posX -8000 toward -16000 becomes
                                        // -9000 at 1/8.
                                        if (Actor.phase == 0) {
                                            camera.posX = (7 * camera.posX + targetX) >> 3;
                                            camera.posY = (7 * camera.posY + targetY) >> 3;
                                        } else {
                                            camera.posX = (3 * camera.posX + targetX) >> 2;
                                            camera.posY = (3 * camera.posY + targetY) >> 2;
                                        }
                                        // Keeps the 240-pixel view inside the 264-pixel cell
                                        // horizontally; the vertical offset is not clamped to the
                                        // cell.
                                        if (-camera.posX < cellX)
                                            camera.posX = -cellX;
                                        if (-camera.posX + 61440 > cellX + 67584)
                                            camera.posX = -cellX - 67584 + 61440;
                                    }
                                    break;

                                // Mode 2 lasts one frame: it switches to mode 0 and follows hero
                                // from then on.
                                case 2:
                                    mode = 0;
                                    updateCamera();
                                    player2 = hero;
                                    break;

                                case 3:
                                    updateCamera();
                                    break;
                            }
                            // lives drops by one per follow frame and stops at 0.
                            if (lives > 0)
                                lives--;
                            // Lowest allowed offsets are the map size in 22-pixel tiles minus the
                            // view: 40 tiles wide with clipWidth 240 gives 880 - 240 = 640 pixels,
                            // so minX is -163840.
                            int minX = -((mapWidth * 22 - clipWidth) << 8);
                            int minY = -((mapHeight * 22 - bottomLimit) << 8);
                            // With levelWalls -1 both horizontal edges clamp; otherwise only
                            // passing the right end acts, by calling scrollTrack.
                            if (levelWalls[selectedSlot] == -1) {
                                if (camera.posX > 0)
                                    camera.posX = 0;
                                if (camera.posX < minX)
                                    camera.posX = minX;
                            } else if (camera.posX < minX) {
                                scrollTrack();
                            }
                            if (camera.posY > 0)
                                camera.posY = 0;
                            if (camera.posY < minY)
                                camera.posY = minY;
                            // Shake amplitude is strength times 128, half a pixel per step, with
                            // alternating sign: 4, 3, 2, 1 give +512, -384, +256, -128; each
                            // offset is saved for removal next frame.
                            if (animPhaseA > 0) {
                                camera.posX += animPhaseA % 2 != 0 ? -(animPhaseA << 7) : animPhaseA << 7;
                                coins = animPhaseA % 2 != 0 ? -(animPhaseA << 7) : animPhaseA << 7;
                                animPhaseA--;
                            }
                            if (animPhaseB > 0) {
                                camera.posY += animPhaseB % 2 != 0 ? -(animPhaseB << 7) : animPhaseB << 7;
                                lastNudgeY = animPhaseB % 2 != 0 ? -(animPhaseB << 7) : animPhaseB << 7;
                                animPhaseB--;
                            }
                            break;
                        }
                        // The same shake for sub-states 110 and 111, which skip the follow code
                        // above.
                        if (animPhaseA > 0) {
                            camera.posX += animPhaseA % 2 != 0 ? -(animPhaseA << 7) : animPhaseA << 7;
                            coins = animPhaseA % 2 != 0 ? -(animPhaseA << 7) : animPhaseA << 7;
                            animPhaseA--;
                        }
                        if (animPhaseB > 0) {
                            camera.posY += animPhaseB % 2 != 0 ? -(animPhaseB << 7) : animPhaseB << 7;
                            lastNudgeY = animPhaseB % 2 != 0 ? -(animPhaseB << 7) : animPhaseB << 7;
                            animPhaseB--;
                        }
                    }
                    break;

                case 5:
                    // Two-option menu: either mask moves the cursor and wraps between 0 and 1, and
                    // redraws are requested.
                    if ((keyState2 & 0x900) != 0) {
                        if (++cursor > 1)
                            cursor = 0;
                        actionCode = -1;
                        redrawFlag = -1;
                        break;
                    }
                    if ((keyState2 & 0x404) != 0) {
                        if (--cursor < 0)
                            cursor = 1;
                        actionCode = -1;
                        redrawFlag = -1;
                        break;
                    }
                    // Confirm plays sound 3 and acts on optionTwo when the cursor is 1, or on
                    // levelIndex when it is 0.
                    if ((keyState2 & 0x810000) != 0 || (keyState2 & 0x4020) != 0) {
                        int sound = 3;
                        playSound(sound, 1);
                        handleAction(cursor != 0 ? optionTwo : levelIndex);
                    }
                    break;

                case 6:
                    handleInput();
                    break;

                case 10:
                    prepareState();
                    break;

                case 11:
                    cleanupState();
                    break;

                case 12:
                    updateMenuState();
                    break;

                case 13:
                    updateSubState();
                    break;

                case 14:
                    handleInput();
                    break;

                case 23:
                    // Moves through selectedItem entries with wrap-around in both directions; the
                    // back mask pops to the previous state.
                    if ((keyState2 & 0x1010) != 0) {
                        actionCode = -1;
                        redrawFlag = -1;
                        if (--menuState < 0)
                            menuState = selectedItem - 1;
                    }
                    if ((keyState2 & 0x2040) != 0) {
                        actionCode = -1;
                        redrawFlag = -1;
                        if (++menuState >= selectedItem)
                            menuState = 0;
                    }
                    if ((keyState2 & 0x408000) != 0) {
                        actionCode = -1;
                        redrawFlag = -1;
                        atEdge = true;
                        popState();
                    }
                    // With actionFlag 0, actionCode is forced to -1 every frame.
                    if (actionFlag == 0)
                        actionCode = -1;
                    break;

                case 24:
                    // On the first frame, if fading is set, the record is saved once and fading is
                    // cleared.
                    if (renderTicks == 1 && fading) {
                        fading = false;
                        boolean flag = true;
                        persistRecord(true);
                    }
                    if (renderTicks < 5)
                        break;
                    if (renderTicks == 5)
                        redrawFlag = -1;
                    // Input is ignored for the first 5 frames; after that a fresh press closes the
                    // screen, and without one it closes by itself once more than 60 frames have
                    // passed.
                    if (keyState2 == 0) {
                        if (renderTicks > 60)
                            redrawFlag = -1;
                        else
                            break;
                    }
                    redrawFlag = -1;
                    popState();
                    break;

                case 25:
                    // The back mask returns to screen 10 only when bonusFlag is set and the intro
                    // part is over.
                    if ((keyState2 & 0x408000) != 0 && bonusFlag != 0 && delayB >= 15)
                        setScreen(10);
                    // While delayB is below 15, confirm or back only sets bannerTimer to 5 and
                    // bannerShown.
                    if (delayB < 15) {
                        if ((keyState2 & 0x4020) != 0 || (keyState2 & 0x408000) != 0) {
                            bannerTimer = 5;
                            bannerShown = true;
                        }
                        break;
                    }
                    // Afterwards, confirm resets the stats and opens screen 12.
                    if ((keyState2 & 0x4020) == 0 && (keyState2 & 0x810000) == 0)
                        break;
                    resetStats();
                    setScreen(12);
                    break;

                case 100:
                    // score counts frames: a redraw is requested at 30, and from then on any fresh
                    // press continues.
                    if (++score == 30)
                        redrawFlag = -1;
                    if (score >= 30 && keyState2 != 0) {
                        // Loads the frameTable menu, selects screen 2, pushes state and only then
                        // switches to screen 11.
                        loadMenu(frameTable, 1);
                        setScreen(2);
                        pushState();
                        setScreen(11);
                    }
                    break;

                case 101:
                    // Copies the sound setting before the first real state begins.
                    soundEnabled = GloftGLMH.soundEnabled;
                    setScreen(1);
                    break;
            }
        } catch (Exception ex) {
        }
    }

}

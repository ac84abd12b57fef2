/*
 * Runs the game's screen flow as one static state machine. stateMachine(n) switches on
 * currentState, and inside each state on the message n. The branches show n 0 doing setup, 1
 * updating and reading input, 2 drawing, 3 tearing down, and 4 restarting music in state 5. All
 * state lives in static fields shared across calls, so values one state leaves behind (nextAction,
 * nextArg1, queuedAction, menuIndex) steer the next one. Boot runs state 1, then state 2 loads
 * assets and hands over through loading screen 4 to state 6, while state 3 routes through 4 to
 * state 5. State 17 runs the per-frame gameplay: touch buttons, mode rules, bubble steal and throw
 * sequences, bosses and the HUD clock.
 */
package game;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Every member is static, so there is a single game screen state for the whole program. Positions
 * supplies the TITLE_Y, MENU_Y and MENU_HEIGHT constants used to lay out the menu in state 15.
 */
public final class GameScreen extends BaseCanvas implements SellaNia.TextRenderer, Palette, Drawable, Positions
{
    /**
     * State id that stateMachine switches on. An id with no case reaches only the default branch.
     */
    private static int currentState;
    private static int lastState;
    /**
     * Bit set read by hasFlag; it starts with no bits set.
     */
    private static int flags2 = 0;
    private static int menuIndex;
    private static int nextAction;
    /**
     * Argument for the next loading screen; -1 means none. Loading screen 4 copies it into
     * menuIndex when it is left and then resets it. At entry it adds loadingSteps(nextArg1) to the
     * bar length when the next state is itself the loading screen.
     */
    private static int nextArg1 = -1;
    /**
     * Second-level follow-up. When loading screen 4 hands over to nextAction, this value moves
     * into nextAction and goes back to -1, giving a two-step chain of states.
     */
    private static int queuedAction = -1;
    private static int chunkCount;
    /**
     * When true, entering the loading screen calls stopSound(1). Entry sets it back to true every
     * time, so clearing it spares only one entry.
     */
    private static boolean needsReset = true;
    private static int menuIndex2;
    private static int activeCount;
    /**
     * Set on loading-screen entry and cleared when that screen hands over, so the handover happens
     * once. Together with paused2 it gates leaving the screen.
     */
    private static boolean cannonLoaded;
    private static boolean paused2;
    private static int frameCounter;
    private static int levelStep;
    /**
     * Set when the loading screen hands over to another loading screen. The next entry then keeps
     * frameCounter and levelStep, so both loads fill one bar, and clears the flag again.
     */
    private static boolean bonusEnabled = false;
    private static int bonusStart;
    /**
     * True only when the loading counters were freshly reset at entry. A new random tip or hint is
     * drawn only then, so a chained load keeps the same text.
     */
    private static boolean firstFrame = true;
    private static int readPos;
    private static int difficulty;
    private static int levelIndex;
    /**
     * Created once in state 2 from animation 9 and looped with play(28, -1). The loading bar moves
     * it to the filled edge on every draw.
     */
    private static SoundPlayer cursorSprite = null;
    private static byte buffer[];
    private static int cursorIndex = -1;
    private static int lastPage = -1;
    private static boolean paused3 = false;
    /**
     * Twenty-one shared cells. In the code here, index 3 receives argIndex when state 15 is left,
     * and index 2 is zeroed before the switch to state 13.
     */
    private static int cellStates[] = new int[21];
    private static int currentArgs[];
    private static int argIndex;
    private static int hintIndex;
    private static int animTimer;
    private static int actionCode;
    private static int worldIndex;
    private static int currentTextId;
    /**
     * Single entry, copied into fontSet when state 1 starts.
     */
    private static int stepCounts[] = new int[] { 4 };
    public static boolean achievementDone;
    /**
     * One-shot flag consumed by state 3; dialogTextId and dialogParam decide its effect.
     */
    private static boolean advanceRequested;
    private static int dialogTextId;
    private static int dialogParam;
    private static int cooldown;
    private static int bonusMultiplier;
    private static Image background;
    /**
     * Draws into the screen-sized background image built in state 2. States redirect BaseCanvas to
     * it with setTarget to paint images[0] into it.
     */
    private static Graphics graphics;
    private static Graphics clipGraphics = null;
    private static int colorKey;
    private static byte flagStates[];
    private static boolean soundOn2 = false;
    private static boolean eventsEnabled = false;
    private static byte byteBuffer[];
    private static byte levelBytes2[];
    private static byte levelData3[];
    private static int moveSoundId;
    public static int gameMode;
    private static int dropTimer;
    private static boolean countdown;
    private static int prevMenu;
    private static int bonusTier;
    static int itemValues[] = new int[13];
    private static byte bufferA[] = new byte[6];
    private static byte ammoCounts[] = new byte[6];
    private static byte ammoLimits[] = new byte[6];
    private static short bonusRowsC[] = new short[6];
    public static boolean layoutDirty = false;
    public static boolean demoMode;
    public static int difficulty4 = 1;
    private static int animPhase;
    private static int dropTimer2;
    private static int cursorX3;
    private static int cursorY;
    private static int bonusSlot;
    private static int balloonHits;
    public static int ammo;
    private static int birdHits;
    private static int bonusTimer2;
    public static int bowCount;
    private static int stageType;
    private static int clearCount;
    private static boolean quickLoad = false;
    private static int bannerY;
    private static int boardY;
    private static Sprite banner;
    private static int fadeLevel;
    private static short collisionMap[][][] = null;
    private static SoundPlayer levelSprites[] = null;
    private static boolean dragging;
    private static boolean initialized = false;
    private static boolean dialogOpen;
    private static SoundPlayer cursorSprite3 = null;
    private static SoundPlayer footerSprite = null;
    private static SoundPlayer ceilingSprite = null;
    private static int frameDelays[] = null;
    private static boolean fieldDone;
    private static int columnXs[];
    private static int labelIds[];
    private static SoundPlayer exitSprite;
    /**
     * Starts at 257. The code here sets it to 7 on a held top-left touch in state 20, and to 11
     * whenever an exit key check succeeds.
     */
    private static int cursorId = 257;
    private static boolean primaryEnabled = true;
    private static boolean secondaryEnabled = true;
    private static boolean clearPending = false;
    /**
     * Time of the last accepted top-left long press. It is 0 while nothing is held, so a new press
     * fires at once; repeats then wait over 1000 ms.
     */
    private static long lastTapTime = 0L;
    private static boolean buttonDown = false;
    private static boolean holdPending = false;
    private static int prevStateId = 0;
    /**
     * The three button flags are cleared at the start of every gameplay update. They are set again
     * only while the matching touch area is held, so they always describe the current frame.
     */
    private static boolean leftPressed = false;
    private static boolean rightPressed = false;
    private static boolean centerPressed = false;
    private static boolean touchHandled = false;
    private static boolean hintLocked = false;
    /**
     * Scratch rectangle as x, y, width, height. The loading screen fills it from layoutTextBox for
     * the tip box, then overwrites it with the bar frame rectangle. The box must therefore be
     * drawn before the bar code reuses the array.
     */
    private static int boxRect[] = new int[4];
    /**
     * Ten actor slots. allocateActor returns an index into this array, and the boss logic reads
     * the cannon's rotation from actors[cannonActor].
     */
    static SpriteState actors[] = new SpriteState[10];
    /**
     * Selects the boss logic during gameplay. -1 skips it, 0 and 4 use the setCannonBossState
     * handler, 1 the jumper handler, 2 and 5 the walker handler, and 3 calls updateBossType3.
     */
    private static int bossType;
    private static Sprite backdrop2;
    /**
     * Sub-state of the active boss. It is written through setCannonBossState, setJumperBossState
     * and setWalkerBossState, and set directly to -1 before some walker transitions.
     */
    private static int actionType;
    /**
     * Step of the jumper boss's jump while actionType is 5: 0 waits for a still board, 1 moves
     * down to the target's height, 2 winds up, 3 orbits outward and 4 spirals in.
     */
    private static int phase2;
    private static int cannonActor;
    private static int angle2;
    private static int aimAngle2;
    private static int aimStep;
    private static int aimRange;
    /**
     * Grid bubble the cannon projectile homes on. attackVariant is the neighbor direction whose
     * empty cell receives the new bubble.
     */
    private static Bubble currentBall;
    private static int attackVariant;
    private static int aimAngle;
    /**
     * aimX and aimY hold the projectile position in BaseCanvas fixed point. velX and velY are
     * per-millisecond steps in the same scale.
     */
    private static int aimX;
    private static int aimY;
    private static int velX;
    private static int velY;
    private static Sprite aimMarker;
    /**
     * Compared after each landed projectile against a cap of 2 for boss type 0 and 3 for type 4.
     */
    private static int hitCount;
    /**
     * Despite the name, this accumulates milliseconds from frameTime and is compared with a 10000
     * or 3000 ms timeout.
     */
    private static int idleFrames;
    private static int flashMode;
    private static int flashTimer2;
    private static int bossBubbleIdx;
    private static int curRow;
    private static int curCol;
    private static int targetRow;
    private static int targetCol;
    /**
     * Indexed as terrain[gridOffsetX + column][gridOffsetY + row]. A negative value means no
     * bubble is added; otherwise the value becomes the new bubble's color.
     */
    private static int terrain[][];
    private static int gridOffsetX;
    private static int gridOffsetY;
    private static int bestRow;
    private static int bestCol;
    private static int attackDir;
    private static int destX2;
    private static int destY2;
    /**
     * Jump orbit parameters: jumpAngle in degrees from 0 to 359, jumpRadius as the distance from
     * the target bubble, and jumpProgress as an interpolation counter measured against angleScale.
     */
    private static int jumpAngle;
    private static int jumpRadius;
    private static int jumpProgress;
    private static int attackTimer;
    private static int fallbackAction;
    private static boolean bossBlink;
    /**
     * Index of the walker's current slot, used with walkerX, walkerY and slotHeights. It moves by
     * direction2 after every 500 ms of walking.
     */
    private static int currentLevel;
    private static int cursorHeight;
    private static int direction2;
    private static int boxX1;
    private static int boxY1;
    private static int boxX2;
    private static int boxY2;
    private static int walkTimer;
    private static boolean blinkPending;
    private static boolean haltPending;
    private static int slotHeights[];
    private static Sprite animSprite;
    private static Sprite iconImage;
    /**
     * Steal sequence step: 0 idle, 1 approaching the empty cell beside targetBubble, 2 a 3 ms hold
     * that ends by attaching carriedColor, and 3 or 4 leaving the screen.
     */
    private static int stealPhase;
    private static int stealTimer;
    private static int stealDuration;
    private static int stealX;
    private static int stealY;
    private static int stealStartX;
    private static int stealStartY;
    private static int stealEndX;
    private static int stealEndY;
    private static Bubble targetBubble;
    private static int targetDir;
    private static int carriedColor;
    private static boolean exitRight;
    private static int pendingSteals;
    private static Sprite cursorSprite2;
    /**
     * Throw sequence step: 0 idle, 1 waiting for event 73 to release the bubble, 2 playing the
     * follow-through until the bubble lands, 3 waiting for event 73 before the follow-through
     * starts.
     */
    private static int throwPhase;
    private static int pendingThrows;
    private static boolean throwerFacingRight;
    private static Sprite cursorImage;
    /**
     * True while the thrown bubble is in its 300 ms flight; hoverTime counts that flight in
     * milliseconds.
     */
    private static boolean throwInFlight;
    private static int hoverTime;
    private static int ceilingY;
    public static int bestScore;
    public static int barOffset;
    private static int cheerPending;
    /**
     * Mode 7 waves spawn waveSize actors from baseIds, one every spawnInterval ms after an initial
     * spawnDelay. waveTime is the clock; spawnedCount and waveStep track progress.
     */
    private static int waveSize;
    private static int baseIds[] = new int[20];
    private static int spawnInterval;
    private static int spawnDelay;
    private static int actorSpeed;
    private static int waveTime;
    private static int spawnedCount;
    private static int waveStep;
    /**
     * Mode 8 scrolling: scrollOffset advances by scrollSpeed per second and wraps at scrollPeriod.
     * scrollStep holds the step of the current frame.
     */
    private static int scrollSpeed;
    private static int scrollOffset;
    private static int scrollPeriod;
    private static int scrollStep;
    private static int bonusScore;
    /**
     * Both arrays are indexed by spawnCursor in mode 2. rowShotLimits holds the shots allowed
     * before a new row arrives; waveKillTargets holds the kills needed to finish the wave.
     */
    private static byte rowShotLimits[];
    private static byte waveKillTargets[];
    private static int killsInWave;
    /**
     * Rows owed to the player in mode 2. One is spawned per frame until the count reaches zero.
     */
    private static int pendingRewards;

    /**
     * Handles message n for currentState. Before dispatch it checks the top-left long press, and
     * it replays exitSprite when the state id changed since the last call. Every state handler
     * runs inside one try block, so an exception from any of them ends at the catch at the bottom
     * and never reaches the caller.
     */
    private static void stateMachine(int n)
    {
        // Holding the 40 by 30 area in the top-left corner acts at most once per second: state 20
        // sets cursorId to 7, and gameplay state 17 raises event 50. With the finger down from
        // t=0, it fires at once because lastTapTime is 0, then again near 1001 ms and 2002 ms.
        if (isTouchHeld(0, 0, 40, 30))
        {
            if (currentState == 20)
            {
                if (System.currentTimeMillis() - lastTapTime > 1000L)
                {
                    cursorId = 7;
                    lastTapTime = System.currentTimeMillis();
                }
            }
            else if (currentState == 17 && System.currentTimeMillis() - lastTapTime > 1000L)
            {
                triggerEvent(50);
                lastTapTime = System.currentTimeMillis();
            }
        }
        else
        {
            // Releasing resets the timer, so the next press acts immediately instead of waiting
            // out the second.
            lastTapTime = 0L;
        }

        try
        {
            // This comparison runs on the first call after a state change, whatever its message.
            // exitSprite is thus replayed once per state change if it has not finished playing.
            if (prevStateId != currentState)
            {
                if (exitSprite != null && !exitSprite.isFinished())
                {
                    exitSprite.play(-1, 1);
                }
                prevStateId = currentState;
            }

            switch (currentState)
            {
                // Boot state. Entry loads text pack "/1", sets UTF-8, allocates one image slot and
                // 63 animation slots, and copies GloftGLMH.started into both sound flags. The
                // first update moves straight to state 2.
                case 1:
                {
                    if (n == 0)
                    {
                        loadTextPack("/1", 0, 1);
                        BaseCanvas.setEncoding("UTF-8");
                        images = new Image[1];
                        sprites2 = new Animation[63];
                        soundOn2 = GloftGLMH.started;
                        eventsEnabled = GloftGLMH.started;
                        confirmed = false;
                        fontSet = stepCounts[0];
                    }
                    if (n == 1)
                    {
                        changeState(2);
                    }
                    break;
                }

                case 2:
                {
                    if (n == 0)
                    {
                        // Animations 0 to 2 come from resource "/20". sprites2[2] later supplies
                        // both the loading screen art and its progress bar frame.
                        loadResource("/20");
                        sprites2[0] = loadAnimation(0, 1, true, true);
                        sprites2[1] = loadAnimation(1, 1, true, true);
                        sprites2[2] = loadAnimation(2, 1, true, true);
                        BaseCanvas.closeResource();

                        // needsRedraw makes the next menu draw repaint fully.
                        needsRedraw = true;
                        loadTextPack("/1", 0, 1);
                    }
                    if (n == 1)
                    {
                        // All heavy asset loading happens in the first update of state 2. The
                        // sound flags are read again here, so a change to GloftGLMH.started since
                        // entry is picked up.
                        soundOn2 = GloftGLMH.started;
                        eventsEnabled = GloftGLMH.started;
                        loadResource("/21");
                        byte bytes[] = BaseCanvas.loadBytes(0);
                        // images[0] is decoded from the resource bytes and painted once into an
                        // off-screen image the size of the screen. setTarget points BaseCanvas.gfx
                        // at that buffer for the draw and is set back to null before the resource
                        // closes.
                        images[0] = Image.createImage(bytes, 0, bytes.length);
                        int sysWidth = BaseCanvas.screenWidth();
                        int sysHeight = BaseCanvas.screenHeight();
                        background = Platform.createImage(sysWidth, sysHeight);
                        graphics = background.getGraphics();
                        BaseCanvas.setTarget(graphics);
                        BaseCanvas.gfx.drawImage(images[0], 0, 0, 0);
                        BaseCanvas.setTarget((Graphics) null);
                        BaseCanvas.closeResource();

                        String prefix = "/SL_";
                        String filename;
                        // The language pack name is "/SL_" plus GloftGLMH.pendingUrl, except that
                        // "SP" loads "/SL_ES"; a pendingUrl of "FR" gives "/SL_FR".
                        if (GloftGLMH.pendingUrl.equals("SP"))
                        {
                            filename = new StringBuffer().append(prefix).append("ES").toString();
                        }
                        else
                        {
                            filename = new StringBuffer().append(prefix).append(GloftGLMH.pendingUrl).toString();
                        }
                        loadLanguagePack(filename, 0);
                        loadResource("/17");

                        sprites2[4] = loadAnimation(1, 3, false, false);
                        sprites2[5] = loadAnimation(2, 3, false, true);
                        sprites2[3] = loadAnimation(3, 3, false, true);

                        // One character map from resource "/17" is shared by the three font
                        // animations in slots 3, 4 and 5. All three must be loaded before it is
                        // applied.
                        final short charMap[] = (short[]) BaseCanvas.loadObject(0);
                        sprites2[3].setCharMap(charMap);
                        sprites2[4].setCharMap(charMap);
                        sprites2[5].setCharMap(charMap);

                        BaseCanvas.closeResource();
                        // Resource "/36" fills slots 9, 12, 20, 27 and 32; slot 9 feeds the
                        // loading cursor and slot 32 the exit sprite.
                        loadResource("/36");
                        sprites2[9] = loadAnimation(0, 1, true, true);
                        // cursorSprite and exitSprite are created only when null. Running state 2
                        // again reuses them, and the looping play(28, -1) starts only once.
                        if (cursorSprite == null)
                        {
                            cursorSprite = new SoundPlayer(sprites2[9], 0, 0);
                            cursorSprite.play(28, -1);
                        }
                        sprites2[12] = loadAnimation(4, 1, true, true);
                        sprites2[20] = loadAnimation(6, 1, true, true);
                        sprites2[27] = loadAnimation(9, 1, true, true);
                        sprites2[32] = loadAnimation(10, 1, true, true);
                        if (exitSprite == null)
                        {
                            exitSprite = new SoundPlayer(sprites2[32], 0, 0);
                        }

                        BaseCanvas.closeResource();
                        // After loading, the loading screen is entered with nextAction 6, so state
                        // 6 follows once that screen finishes.
                        startSplashScreen();
                        nextAction = 6;
                        changeState(4);
                    }
                    if (n == 3)
                    {
                        // Leaving state 2 drops the reference held in sprites2[0].
                        sprites2[0] = null;
                    }
                    break;
                }

                case 3:
                {
                    // Entry blanks the soft keys, shows dialog 28, marks achievementDone, and
                    // paints images[0] into the background buffer again.
                    if (n == 0)
                    {
                        setSoftKeys(-1, -1, false);
                        showDialog(28, 0, false);
                        achievementDone = true;
                        columnCount2 = 1;
                        animTime = 0L;
                        BaseCanvas.setTarget(graphics);
                        BaseCanvas.gfx.drawImage(images[0], 0, 0, 0);
                        BaseCanvas.setTarget((Graphics) null);
                    }
                    if (n == 1)
                    {
                        if (advanceRequested)
                        {
                            // The request is cleared before use so it acts only once. For dialog
                            // 28, dialogParam 1 turns both sound flags on and any other value
                            // turns them off; then loading kind 0 leads to state 5.
                            advanceRequested = false;
                            if (dialogTextId == 28)
                            {
                                if (dialogParam == 1)
                                {
                                    eventsEnabled = true;
                                    soundOn2 = true;
                                }
                                else
                                {
                                    eventsEnabled = false;
                                    soundOn2 = false;
                                }
                                menuIndex = 0;
                                nextAction = 5;
                                changeState(4);
                            }
                        }
                        // An exit key sets cursorId to 11. pollKey runs afterwards on every update
                        // to consume the key state.
                        if (checkExitKey())
                        {
                            cursorId = 11;
                        }
                        pollKey();
                    }
                    if (n == 2)
                    {
                        drawBackground(BaseCanvas.gfx);
                    }
                    break;
                }

                case 4:
                {
                    if (n == 0)
                    {
                        // Loading screen entry. activeCount is the step count of loading kind
                        // menuIndex. Unless a chained load carried over, frameCounter restarts at
                        // 0 and levelStep is that count, plus the steps of kind nextArg1 when the
                        // next state is another loading screen. Example: kind 0 (18 steps) chained
                        // to kind 2 (21 steps) gives a bar of 39 steps.
                        setSoftKeys(-1, -1, false);
                        paused2 = false;
                        cannonLoaded = true;
                        menuIndex2 = 0;
                        activeCount = loadingSteps(menuIndex);
                        if (needsReset)
                        {
                            // Skipped only for the one entry after needsReset was cleared
                            // elsewhere.
                            stopSound(1);
                        }
                        needsReset = true;
                        firstFrame = false;
                        if (!bonusEnabled)
                        {
                            frameCounter = 0;
                            levelStep = activeCount;
                            if (nextAction == 4)
                            {
                                levelStep += loadingSteps(nextArg1);
                            }
                            firstFrame = true;
                        }
                        // Cleared right after use, so only the entry immediately following a
                        // chained handover keeps the counters.
                        bonusEnabled = false;
                        showingTip = false;
                        showingHint = false;
                        // A hint shows for kind 2, or when the chained load is kind 2. A tip shows
                        // for any other kind except 0, and kind 0 shows neither.
                        if (menuIndex != 2 && (nextAction != 4 || nextArg1 != 2))
                        {
                            if (menuIndex != 0)
                            {
                                showingTip = true;
                                setHintRange(17, 19);
                                if (firstFrame)
                                {
                                    // A new tip text id is drawn from random(747, 762) only on a
                                    // fresh load. The heading above it is always text 762.
                                    bonusStart = BaseCanvas.random(747, 762);
                                }
                            }
                        }
                        else
                        {
                            showingHint = true;
                            // setHintRange may change the hint index, so keep the previous one
                            int previousHint = hintIndex;
                            setHintRange(16, 17);

                            if (firstFrame)
                            {
                                // The hint number selects two consecutive texts: 88 + 2 × hint for
                                // the title and the next id for the body. Hint 3 uses texts 94 and
                                // 95.
                                hintIndex = BaseCanvas.random(1, 1 + hintCount());
                            }
                            else
                            {
                                hintIndex = previousHint;
                            }
                        }
                    }
                    if (n == 3)
                    {
                        // On leaving, the queued argument becomes the next loading kind and
                        // nextArg1 returns to -1. A value set before changeState(4) is therefore
                        // used exactly once.
                        menuIndex = nextArg1;
                        nextArg1 = -1;
                        hintLocked = false;
                    }
                    if (n == 1)
                    {
                        // updateLoading runs on every update before the exit key and the handover
                        // test.
                        updateLoading();
                        if (checkLoadingExitKey())
                        {
                            cursorId = 11;
                        }
                        // Handover needs cannonLoaded (not yet handed over) and paused2. While a
                        // tip or hint shows, it also needs key 5 or 11, unless the next state is a
                        // loading screen or the kind is 3.
                        int keyCode = pollKey();
                        if ((!showingTip && !showingHint
                             || nextAction == 4
                             || menuIndex == 3
                             || keyCode == 5
                             || keyCode == 11) && (cannonLoaded
                            && paused2))
                        {
                            if (nextAction == 4)
                            {
                                // Chaining into another loading screen sets bonusEnabled so that
                                // the next entry keeps the bar's counters.
                                bonusEnabled = true;
                            }
                            changeState(nextAction);
                            cannonLoaded = false;
                            // queuedAction slides into nextAction. A plan such as loading, loading
                            // again, then state X thus drains one step per handover.
                            nextAction = queuedAction;
                            queuedAction = -1;
                        }
                    }
                    if (n == 2)
                    {
                        // After handover for kind 2, the frame is drawn into the background buffer
                        // rather than to the screen.
                        if (!cannonLoaded && menuIndex == 2)
                        {
                            BaseCanvas.setTarget(graphics);
                        }
                        BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                        if (menuIndex == 0)
                        {
                            // Kind 0 draws the buffered background; every other kind draws frame 0
                            // of sprites2[2].
                            drawBackground(BaseCanvas.gfx);
                        }
                        else
                        {
                            sprites2[2].drawFrame(BaseCanvas.gfx, 0, 0, 0, 0);
                        }
                        if (showingHint
                            || showingTip)
                        {
                            // layoutTextBox fills boxRect with the panel rectangle and returns the
                            // y of the first text line. The box is filled and bordered before any
                            // text is drawn on it.
                            int textY = layoutTextBox(-1, boxRect);
                            BaseCanvas.gfx.setColor(-587202560);
                            BaseCanvas.gfx.fillRect(boxRect[0], boxRect[1], boxRect[2], boxRect[3]);
                            drawBoxBorder(boxRect[0], boxRect[1], boxRect[2], boxRect[3]);
                            setFont(-1);
                            setFont(0);

                            if (showingHint)
                            {
                                // The inner call draws the title and returns the y below it. The
                                // outer call uses that y to place the body directly underneath.
                                drawWrappedText(
                                    0,
                                    drawWrappedText(
                                        0,
                                        textY,
                                        getText(88 + (hintIndex << 1))
                                    ),
                                    getText(88 + (hintIndex << 1) + 1)
                                );
                            }
                            else
                            {
                                drawWrappedText(
                                    0,
                                    drawWrappedText(
                                        0,
                                        textY,
                                        getText(762)
                                    ),
                                    getText(bonusStart)
                                );
                            }
                        }
                        // Kind 3, or kind 15 during quickLoad, paints the plain background over
                        // the frame instead of a prompt or a bar.
                        if (menuIndex == 3
                            || (quickLoad && menuIndex == 15))
                        {
                            drawBackground(BaseCanvas.gfx);
                        }
                        else
                        {
                            // Once the load is ready with a tip or hint shown and the kind is
                            // below 15, the bar is replaced by prompt text 38. It blinks because
                            // bit 0x200 of the millisecond clock flips every 512 ms.
                            if (paused2
                                && (showingHint
                                    || showingTip)
                                && menuIndex < 15)
                            {
                                if (((System.currentTimeMillis() & 0x200L) != 0L))
                                {
                                    drawTextLine(
                                        3,
                                        1,
                                        getText(38),
                                        BaseCanvas.screenWidth() >> 1,
                                        BaseCanvas.screenHeight() - 58,
                                        3
                                    );
                                }
                            }
                            else
                            {
                                // Loading progress bar
                                sprites2[2].drawFrame(BaseCanvas.gfx, 1, 0, 147, 0);
                                // The bar frame is drawn 147 pixels down, and its rectangle gives
                                // the bar's full width and height. The same 147 offset is added to
                                // the fill and cursor positions.
                                sprites2[2].getFrameRect(1, 0, boxRect, 0);
                                int barWidth = boxRect[2];
                                int progress = 0;
                                // Fill width is proportional to finished steps: width 200 with
                                // frameCounter 9 of levelStep 18 gives 100. The levelStep check
                                // avoids dividing by zero for unknown kinds, and the clamp caps
                                // the fill when frameCounter passes levelStep.
                                if (levelStep != 0)
                                {
                                    progress = barWidth * frameCounter / levelStep;
                                }
                                if (progress > barWidth)
                                {
                                    progress = barWidth;
                                }
                                BaseCanvas.setColor(13492224);
                                BaseCanvas.fillRect(boxRect[0], boxRect[1] + 147, progress, boxRect[3]);
                                // The cursor sits at the fill's right edge, centered on the bar's
                                // height.
                                cursorSprite.moveTo(boxRect[0] + progress, boxRect[1] + (boxRect[3] >> 1) + 147);
                                cursorSprite.draw();
                            }
                        }
                    }
                    break;
                }

                case 5:
                {
                    if (n == 0)
                    {
                        setSoftKeys(-1, -1, false);
                        columnCount2 = 1;
                        animTime = 0L;
                        // Title state entry starts music track 0 only when sound was accepted in
                        // state 3.
                        if (eventsEnabled)
                        {
                            playMusic(0, 1);
                        }
                    }

                    if (n == 1)
                    {
                        if (checkExitKey())
                        {
                            cursorId = 11;
                        }
                        int keyCode = pollKey();
                        // Key 5 or 11 leaves the title for state 6.
                        if (keyCode == 5
                            || keyCode == 11)
                        {
                            changeState(6);
                        }
                    }
                    if (n == 2)
                    {
                        drawBackground(BaseCanvas.gfx);

                        // The prompt blinks with bit 0x200 of the clock, about 512 ms on and 512
                        // ms off. Text 43 stays drawn near the bottom in palette 1.
                        if ((System.currentTimeMillis() & 0x200L) != 0L)
                        {
                            drawTextLine(
                                3,
                                1,
                                getText(38),
                                BaseCanvas.screenWidth() >> 1,
                                BaseCanvas.screenHeight() - 120,
                                3
                            );
                        }

                        sprites2[3].setPaletteIndex(1);
                        sprites2[3].drawString(
                            BaseCanvas.gfx,
                            getText(43),
                            BaseCanvas.screenWidth() >> 1,
                            BaseCanvas.screenHeight() - 15,
                            3
                        );
                    }
                    // Message 4 stops and restarts track 0.
                    if (n == 4)
                    {
                        stopMusic();
                        playMusic(0, 1);
                    }
                    break;
                }

                case 6:
                {
                    // Passes the message on unchanged; the other runStateN cases below follow the
                    // same pattern.
                    runState6(n);
                    break;
                }

                case 8:
                {
                    runState8(n);
                    break;
                }

                case 9:
                {
                    runState9(n);
                    break;
                }

                case 10:
                {
                    runState10(n);
                    break;
                }

                case 12:
                {
                    runState12(n);
                    break;
                }

                case 13:
                {
                    runState13(n);
                    break;
                }

                case 14:
                {
                    runState14(n);
                    break;
                }

                case 15:
                {
                    if (n == 0)
                    {
                        // Entry sets needsRedraw so the menu paints fully on the first draw
                        // message.
                        setSoftKeys(2, 0, false);
                        columnCount2 = 1;
                        animTime = 0L;
                        needsRedraw = true;
                    }

                    if (n == 3)
                    {
                        // Leaving state 15 stores argIndex in cellStates[3].
                        cellStates[3] = argIndex;
                    }

                    if (n == 1)
                    {
                        // Menu input is processed before pollKey reads the key for this frame.
                        updateMenuInput();
                        int keyCode = pollKey();

                        // Keys 18, 5, 11 and 19 all lead to the same result, actionCode 4 with
                        // nextAction 14. The menu scroll still updates in the same frame.
                        if (keyCode != 18
                            && keyCode != 5
                            && keyCode != 11)
                        {
                            if (keyCode == 19)
                            {
                                actionCode = 4;
                                nextAction = 14;
                            }
                        }
                        else
                        {
                            actionCode = 4;
                            nextAction = 14;
                        }
                        updateMenuScroll(true);
                    }

                    if (n == 2)
                    {
                        // The menu paints only when flagged or after an interruption, and the flag
                        // is cleared afterwards. Idle frames therefore leave the previous image on
                        // screen.
                        if (needsRedraw || BaseCanvas.wasInterrupted)
                        {
                            drawMenuBackground();
                            drawOverlay(-2147483393, -1);

                            sprites2[5].drawText(
                                BaseCanvas.gfx,
                                getText(29),
                                BaseCanvas.screenWidth() >> 1,
                                Positions.TITLE_Y + 10,
                                3
                            );
                            // The menu is centered on the middle of the MENU_Y area, and the clip
                            // is then widened back to the whole screen.
                            drawMenu(Positions.MENU_Y + (Positions.MENU_HEIGHT >> 1));
                            BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());

                            needsRedraw = false;
                        }
                    }
                    break;
                }

                case 17:
                {
                    // Gameplay entry resizes the canvas to 240 by 320, and leaving restores 240 by
                    // 432. The two sizes must stay paired with entry and exit.
                    if (n == 0)
                    {
                        ((BaseCanvas) Platform.canvas).sizeChanged(240, 320);

                        // Stage types 3 to 9 get the -2 soft key. The same range enables the pause
                        // exit at the end of the update.
                        if (stageType <= 9 && stageType >= 3)
                        {
                            setSoftKeys(-2, -1, false);
                        }
                        menuIndex = -1;
                        // Event 43 starts play when clearCount is positive, event 42 otherwise.
                        if (clearCount > 0)
                        {
                            triggerEvent(43);
                        }
                        else
                        {
                            triggerEvent(42);
                        }
                        columnCount2 = 1;
                        animTime = 0L;
                        // The music track is 4 plus the level's byte, taken from levelData3
                        // instead of levelBytes2 when difficulty is 12; a byte of 2 gives track 6.
                        int musicTrack = 4 + levelBytes2[levelIndex];
                        if (difficulty == 12)
                        {
                            musicTrack = 4 + levelData3[levelIndex];
                        }
                        playMusic(musicTrack, 1);

                        // confirmed is cleared so that one interruption can later trigger the
                        // pause exit.
                        confirmed = false;
                    }
                    if (n == 3)
                    {
                        ((BaseCanvas) Platform.canvas).sizeChanged(240, 432);
                    }
                    if (n == 1)
                    {
                        // The touch areas are 50 by 50. Left at (10, 350) presses simulated key 3,
                        // right at (175, 350) presses key 4, and the center at (95, 351) sets
                        // centerPressed while held but presses key 11 only on a tap.
                        leftPressed = false;
                        rightPressed = false;
                        centerPressed = false;

                        // On-screen touch buttons act as key presses
                        if (currentState == 17)
                        {
                            if (isTouchHeld(10, 350, 50, 50))
                            {
                                BaseCanvas.simulatedKeys[3] = 1;
                                leftPressed = true;
                            }
                            if (isTouchHeld(175, 350, 50, 50))
                            {
                                BaseCanvas.simulatedKeys[4] = 1;
                                rightPressed = true;
                            }
                            if (isTouchHeld(95, 351, 50, 50))
                            {
                                centerPressed = true;
                            }
                            if (wasTapped(95, 351, 50, 50))
                            {
                                BaseCanvas.simulatedKeys[11] = 1;
                            }
                        }
                        // Input goes through handleGameInput and updateAim before pollKey, so the
                        // simulated keys set just above take effect in this frame.
                        handleGameInput();
                        updateAim();

                        pollKey();
                        Sprite.updateAll();

                        // Mode 2 rules. Owed rows arrive one per frame, and each resets the row
                        // timer and refreshes the rows. A new row is owed whenever the shot
                        // counter reaches this wave's limit or the last shot had color 11.
                        if (gameMode == 2 && !demoMode)
                        {
                            if (pendingRewards > 0)
                            {
                                spawnRow();
                                pendingRewards--;

                                rowSpawnTimer = 0;

                                refreshRows();
                            }
                            if (Bubble.shotCount >= rowShotLimits[spawnCursor] || Bubble.lastShotColor == 11)
                            {
                                Bubble.shotCount = 0;
                                pendingRewards++;
                            }

                            if (killsInWave >= waveKillTargets[spawnCursor])
                            {
                                // Reaching the wave's kill target advances the wave, adds 200
                                // bonus and starts a 2000 ms level-up timer. It also sets rowBonus
                                // to 11 / shot limit + 1, so a limit of 4 gives 3.
                                setWave(++heightCount);
                                addBonus(200, false);
                                levelUpTimer = 2000;
                                rowBonus = 11 / rowShotLimits[spawnCursor] + 1;
                            }

                            // pageWidth is wave progress in percent: 3 kills of a target of 10
                            // gives 30.
                            pageWidth = killsInWave * 100 / waveKillTargets[spawnCursor];

                            if (levelUpTimer > 0)
                            {
                                levelUpTimer -= BaseCanvas.frameTime;
                            }
                        }

                        // Mode 3 rules. Two overlay sprites are spawned once at the bottom center,
                        // and reaching the bottom raises event 50 unless difficulty4 is 2. The
                        // ceiling lowers by ceilingStep only after the drop is armed and no bubble
                        // is busy.
                        if (gameMode == 3 && !demoMode)
                        {
                            if (helpButton == null)
                            {
                                helpButton = Sprite.spawn(sprites2[55], 0, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight(), 0, 97, 20, 1);
                            }

                            if (glowImage == null)
                            {
                                glowImage = Sprite.spawn(sprites2[55], 0, BaseCanvas.screenWidth() >> 1, BaseCanvas.screenHeight(), 3, 98, 20, 1);
                            }

                            if (Bubble.reachedBottom
                                && difficulty4 != 2)
                            {
                                triggerEvent(50);
                            }

                            if (triggersLoaded
                                && !Bubble.isBusy()
                                && !demoMode)
                            {
                                ceilingBase -= ceilingStep;
                                triggersLoaded = false;
                                Bubble.ceilingMoved = true;
                            }

                            // Warning sounds play on the shot two before and the shot one before
                            // the limit in itemValues[5]. With a limit of 8, sound 24 plays at the
                            // sixth shot and sound 36 at the seventh; the eighth arms the drop and
                            // resets the counter.
                            if (Bubble.shotLanded
                                && Bubble.shotCount == itemValues[5] - 2)
                            {
                                playSound(24, 1);
                            }

                            if (Bubble.shotLanded
                                && Bubble.shotCount == itemValues[5] - 1)
                            {
                                playSound(36, 1);
                            }

                            if (Bubble.shotCount >= itemValues[5])
                            {
                                triggersLoaded = true;
                                Bubble.shotCount = 0;
                                shakeTimer = 0;
                            }

                            int shakenY = ceilingBase;

                            // While shakeTimer runs, the ceiling alternates by shakeAmount each
                            // frame: up on even counts, down on odd ones. The timer is zeroed when
                            // a drop is armed.
                            if (shakeTimer > 0)
                            {
                                shakenY += (shakeTimer & 1) == 0 ? shakeAmount : -shakeAmount;
                                shakeTimer--;
                            }

                            // Decor, mascot, face and overlay sprites all follow the shaken
                            // ceiling. layoutDirty is ORed in, so it stays set until something
                            // else clears it.
                            leftDecorY = shakenY;
                            ceilingY = shakenY;
                            rightDecorY = shakenY;
                            faceY = shakenY;
                            mascotY = shakenY;

                            Sprite.setPosition(helpButton, BaseCanvas.screenWidth() >> 1, shakenY);
                            Sprite.setPosition(glowImage, BaseCanvas.screenWidth() >> 1, shakenY);

                            layoutDirty |= shakenY != lastCeilingY;
                            lastCeilingY = shakenY;

                            // Two spark sprites spawn once more than 50 ms has gathered. A dust
                            // sprite spawns after a random 3000 to 10000 ms wait, somewhere
                            // between a sixteenth of the screen height above and an eighth below
                            // the ceiling.
                            if ((sparkTimer += BaseCanvas.frameTime) > 50)
                            {
                                Sprite.spawn(sprites2[55], 0, BaseCanvas.screenWidth() >> 1, shakenY, BaseCanvas.random(4, 37), 98, 10, 1);
                                Sprite.spawn(sprites2[55], 0, BaseCanvas.screenWidth() >> 1, shakenY, BaseCanvas.random(4, 37), 98, 10, 1);
                                sparkTimer = 0;
                            }
                            if ((dustTimer -= BaseCanvas.frameTime) < 0)
                            {
                                Sprite.spawn(
                                    sprites2[55],
                                    0,
                                    BaseCanvas.screenWidth() >> 1,
                                    shakenY + BaseCanvas.random(
                                        -BaseCanvas.screenHeight() >> 4,
                                        BaseCanvas.screenHeight() >> 3
                                    ),
                                    BaseCanvas.random(37, 39),
                                    200,
                                    10,
                                    1
                                );
                                dustTimer = BaseCanvas.random(3000, 10000);
                            }
                        }

                        updateModeTimers();
                        updatePowerups();

                        updateHud();

                        // Mode 7 waves. waveStep counts elapsed intervals, and the next actor
                        // spawns at spawnedCount × spawnInterval + spawnDelay ms; with 1000 and
                        // 500 that is 500, 1500 and 2500 ms. At most one actor spawns per frame.
                        if (gameMode == 7)
                        {
                            waveTime += BaseCanvas.frameTime;

                            if (waveStep < waveSize && waveTime >= (waveStep + 1) * spawnInterval)
                            {
                                waveStep++;
                            }

                            if (spawnedCount < waveSize && waveTime >= spawnedCount * spawnInterval + spawnDelay)
                            {
                                int slot = allocateActor();
                                // The spawn position is in 16.16 fixed point: the screen center
                                // for x, and 20 percent of the screen height for y.
                                spawnActor(baseIds[spawnedCount], slot, BaseCanvas.screenWidth() >> 1 << 16, BaseCanvas.screenHeight() * 20 / 100 << 16, 13, 42);

                                SpriteState powerup = actors[slot];
                                powerup.speed = actorSpeed;

                                spawnedCount++;
                            }
                        }
                        if (gameMode == 8)
                        {
                            // The scroll step is pixels per second times frame time: speed 120
                            // over a 50 ms frame gives 6. A single subtraction keeps the offset
                            // below scrollPeriod only while the step does not exceed it.
                            scrollStep = scrollSpeed * BaseCanvas.frameTime / 1000;
                            if ((scrollOffset += scrollStep) >= scrollPeriod)
                            {
                                scrollOffset -= scrollPeriod;
                            }

                            updateScrollMode();

                            // Mode 8 ends with event 50 once no actors remain.
                            if (!demoMode && countActors(false) == 0)
                            {
                                triggerEvent(50);
                            }
                        }

                        if (!demoMode)
                        {
                            // A pending cheer is queued on the mascot only while it is idle.
                            if (cheerPending > 0 && isMascotIdle())
                            {
                                Sprite.queueAnimation(mascotSprite, 4, 20, 0, 20);
                            }

                            if (Bubble.shotLanded)
                            {
                                int multiplier = Bubble.lastDropped;
                                int streak = Bubble.lastPopped;

                                // After a landed shot, dropping 2, 3 or 4 or more bubbles plays
                                // face reaction 17, 18 or 19. Otherwise, with no danger, popping
                                // 4, 5 or 6 or more plays 13, 14 or 15.
                                if (multiplier >= 2)
                                {
                                    int animType;
                                    if (multiplier >= 4)
                                    {
                                        animType = 19;
                                    }
                                    else if (multiplier >= 3)
                                    {
                                        animType = 18;
                                    }
                                    else
                                    {
                                        animType = 17;
                                    }

                                    Sprite.queueAnimation(faceSprite, animType, 30, faceAnim, 20);
                                }
                                else if (Bubble.dangerLevel == 0 && streak >= 4)
                                {
                                    int animType;
                                    if (streak >= 6)
                                    {
                                        animType = 15;
                                    }
                                    else if (streak >= 5)
                                    {
                                        animType = 14;
                                    }
                                    else
                                    {
                                        animType = 13;
                                    }

                                    Sprite.queueAnimation(faceSprite, animType, 30, faceAnim, 20);
                                }
                            }

                            int progressType;

                            // The face's base animation is 12 in danger, 10 above a best score of
                            // 6000, and 11 otherwise. It is reset only on a change, so the loop
                            // does not restart every frame.
                            if (Bubble.dangerLevel > 0)
                            {
                                progressType = 12;
                            }
                            else if (bestScore > 6000)
                            {
                                progressType = 10;
                            }
                            else
                            {
                                progressType = 11;
                            }

                            if (progressType != faceAnim)
                            {
                                faceAnim = progressType;

                                Sprite.resetAnimation(faceSprite, 30);
                                Sprite.setBaseAnimation(faceSprite, faceAnim, 20);
                            }

                            // The HUD sprites are repositioned every frame from coordinates the
                            // mode code above may have moved.
                            Sprite.setPosition(mascotSprite, mascotX, mascotY);
                            Sprite.setPosition(faceSprite, faceX, faceY);
                            Sprite.setPosition(leftDecor, leftDecorX, leftDecorY);
                            Sprite.setPosition(rightDecor, rightDecorX, rightDecorY);
                        }

                        // Shots and the grid update before the steal and throw code, so those
                        // sequences test this frame's grid.
                        Bubble.updateShots();
                        Bubble.updateGrid();

                        // A steal starts on event 28. Queued steals start one at a time whenever
                        // no sequence is playing.
                        if (eventFired(28))
                        {
                            startBubbleSteal();
                        }

                        if (!isSequencePlaying() && pendingSteals > 0)
                        {
                            pendingSteals--;
                            startBubbleSteal();
                        }

                        if (stealPhase != 0)
                        {
                            int spawnStep = 0;

                            if (stealPhase == 1)
                            {
                                // In phase 1 the steal needs an empty cell beside a bubble that is
                                // still in the grid and not being removed. The destination is
                                // recomputed each frame so it tracks the grid; otherwise the steal
                                // is cancelled.
                                if (targetBubble.gridIndex >= 0
                                    && targetBubble.removeDelay < 0
                                    && targetBubble.neighbors[targetDir] == null)
                                {
                                    Bubble.computeScreenPosition(
                                        targetBubble.gridIndex,
                                        targetBubble.gridX + Bubble.neighborDx(targetDir),
                                        targetBubble.gridY + Bubble.neighborDy(targetDir),
                                        true,
                                        true
                                    );

                                    stealStartX = Bubble.screenX >> 16;
                                    stealStartY = Bubble.screenY >> 16;

                                    spawnStep = stealTimer;
                                }
                                else
                                {
                                    cancelBubbleSteal();
                                }
                            }

                            if (stealPhase == 3
                                || stealPhase == 4)
                            {
                                spawnStep = stealDuration - stealTimer;
                            }

                            // The ease argument is 256 - 256 × spawnStep / stealDuration. In phase
                            // 1 spawnStep is the remaining time, so the argument runs 0 to 256; in
                            // phases 3 and 4 it is elapsed time, so it runs 256 to 0; in phase 2
                            // it stays at 256. The result, out of 65536, is how far the sprite
                            // sits from start toward end.
                            int eased = 65536 - ease(256 - (spawnStep << 8) / stealDuration);
                            stealX = stealStartX - ((stealStartX - stealEndX) * eased >> 16);
                            stealY = stealStartY - ((stealStartY - stealEndY) * eased >> 16);

                            Sprite.setPosition(animSprite, stealX, stealY);
                            Sprite.setPosition(iconImage, stealX, stealY);

                            // On timer expiry, phase 1 moves to a 3 ms phase 2. Phase 2 attaches a
                            // carriedColor bubble beside the target, hides the icon and flies
                            // toward the side given by exitRight. Phases 3 and 4 hide the sprite,
                            // clear targetBubble and raise event 29.
                            if ((stealTimer -= BaseCanvas.frameTime) <= 0)
                            {
                                switch (stealPhase)
                                {
                                    case 1:
                                    {
                                        stealPhase = 2;
                                        stealTimer = stealDuration = 3;

                                        break;
                                    }

                                    case 2:
                                    {
                                        stealPhase = 3;
                                        // The end point lies 25 pixels beyond the left or right
                                        // edge at half the screen height, so the sprite leaves the
                                        // screen fully.
                                        stealEndX = !exitRight ? -25 : BaseCanvas.screenWidth() + 25;
                                        stealEndY = BaseCanvas.screenHeight() >> 1;
                                        int xA = stealX - stealEndX;
                                        // The exit duration is distance × 1000 / 16 / 6 ms, so 200
                                        // pixels away gives 2083 ms.
                                        stealTimer = stealDuration = (xA < 0 ? -xA : xA) * 1000 / 16 / 6;

                                        Bubble pang = Bubble.obtain();
                                        pang.color = carriedColor;
                                        attachBubble(pang, targetBubble, targetDir);
                                        Sprite.setVisible(iconImage, false);

                                        break;
                                    }

                                    case 3:
                                    case 4:
                                    {
                                        Sprite.setVisible(animSprite, false);

                                        stealPhase = 0;
                                        targetBubble = null;

                                        triggerEvent(29);

                                        break;
                                    }

                                    default:
                                    {
                                        break;
                                    }
                                }
                            }
                        }

                        // Throws start the same way as steals: on event 61, or from the queue when
                        // no sequence plays.
                        if (eventFired(61))
                        {
                            startBubbleThrow();
                        }

                        if (!isSequencePlaying() && pendingThrows > 0)
                        {
                            pendingThrows--;
                            startBubbleThrow();
                        }

                        if (throwPhase == 1)
                        {
                            // Event 73 releases the bubble 30 pixels ahead of the thrower in its
                            // facing direction. The thrower then switches to animation 18 or 21,
                            // whose end raises event 73 again.
                            if (eventFired(73))
                            {
                                throwInFlight = true;
                                hoverTime = 0;

                                int startX = Sprite.getX(cursorSprite2) + (throwerFacingRight ? 30 : -30);
                                int startY = Sprite.getY(cursorSprite2);

                                Sprite.setPosition(cursorImage, startX, startY);

                                Sprite.setAnimation(cursorImage, carriedColor, 20);
                                Sprite.setVisible(cursorImage, true);

                                throwPhase = 2;

                                Sprite.setAnimation(cursorSprite2, throwerFacingRight ? 18 : 21, 30);
                                Sprite.setEndEvent(cursorSprite2, 73);
                            }
                        }
                        else if (throwPhase == 2)
                        {
                            // The thrower hides only after the bubble has landed and the
                            // follow-through animation has ended.
                            if (!throwInFlight && eventFired(73))
                            {
                                throwPhase = 0;
                                Sprite.setVisible(cursorSprite2, false);
                            }
                        }
                        else if (throwPhase == 3)
                        {
                            if (eventFired(73))
                            {
                                // Phase 3 holds until event 73, then starts the same
                                // follow-through as phase 2.
                                throwPhase = 2;
                                Sprite.setAnimation(cursorSprite2, throwerFacingRight ? 18 : 21, 30);
                                Sprite.setEndEvent(cursorSprite2, 73);
                            }
                        }

                        if (throwInFlight)
                        {
                            if (targetBubble.gridIndex >= 0
                                && targetBubble.removeDelay < 0
                                && targetBubble.neighbors[targetDir] == null)
                            {
                                // The flight lasts 300 ms and moves linearly from the thrower's
                                // hand toward the empty cell, with both ends recomputed each
                                // frame; at 150 ms the bubble is halfway. After 300 ms the bubble
                                // joins the grid beside the target.
                                if ((hoverTime += BaseCanvas.frameTime) < 300)
                                {
                                    int startX = Sprite.getX(cursorSprite2) + (throwerFacingRight ? 30 : -30);
                                    int startY = Sprite.getY(cursorSprite2);

                                    Bubble.computeScreenPosition(
                                        targetBubble.gridIndex,
                                        targetBubble.gridX + Bubble.neighborDx(targetDir),
                                        targetBubble.gridY + Bubble.neighborDy(targetDir),
                                        true,
                                        true
                                    );

                                    int flightX = startX + ((Bubble.screenX >> 16) - startX) * hoverTime / 300;
                                    int flightY = startY + ((Bubble.screenY >> 16) - startY) * hoverTime / 300;

                                    Sprite.setPosition(cursorImage, flightX, flightY);
                                }
                                else
                                {
                                    Bubble pang = Bubble.obtain();
                                    pang.color = carriedColor;
                                    attachBubble(pang, targetBubble, targetDir);

                                    Sprite.setVisible(cursorImage, false);

                                    throwInFlight = false;
                                }
                            }
                            else
                            {
                                // The target spot is gone: let the bubble fly off freely
                                Bubble pang = Bubble.obtain();
                                pang.color = carriedColor;
                                // A gridIndex of -2 keeps the bubble outside the grid. Its
                                // horizontal speed of 0x140000 points toward the thrower's facing
                                // side.
                                pang.gridIndex = -2;
                                pang.placeAt(Sprite.getX(cursorImage), Sprite.getY(cursorImage));
                                pang.velocityX = throwerFacingRight ? 0x140000 : -0x140000;
                                pang.flags |= 0x80000;

                                Sprite.setVisible(cursorImage, false);

                                throwInFlight = false;
                            }
                        }

                        // Enemies, particles, popups and the timer update after every sequence
                        // above has moved its sprites.
                        updateEnemies();

                        updateParticles();
                        updatePopups();
                        updateTimer();

                        Sprite.setPosition(subtitleSprite, 0, barOffset);

                        // In debug play the subtitle uses palette 1 for the first 64 ms of each
                        // 128 ms of the bonus timer.
                        if (debugMode
                            && !demoMode
                            && (bonusTimer2 & 0x7F) < 64)
                        {
                            Sprite.setPalette(subtitleSprite, 1);
                        }
                        else
                        {
                            Sprite.setPalette(subtitleSprite, 0);
                        }

                        int secs;
                        // The seconds shown count up from bonusTimer2, or down from itemValues[3]
                        // when countdown is set, and never go below 0.
                        if ((secs = (countdown ? itemValues[3] - bonusTimer2 : bonusTimer2) / 1000) < 0)
                        {
                            secs = 0;
                        }

                        // Format the time as mm:ss
                        byte b[] = timeText;
                        int l2 = secs;

                        // Digits are written as ASCII into the first five bytes, so 125 seconds
                        // becomes "02:05". Minutes past 99 wrap, because only two digits are kept.
                        if (b.length >= 5)
                        {
                            int minutes = l2 / 60;
                            int seconds = l2 % 60;
                            b[0] = (byte) (48 + minutes / 10 % 10);
                            b[1] = (byte) (48 + minutes % 10);
                            b[2] = 58;
                            b[3] = (byte) (48 + seconds / 10 % 10);
                            b[4] = (byte) (48 + seconds % 10);
                        }

                        displayedBonus = bonusScore;

                        // At 90 displayed seconds the music stops, BaseCanvas resources are
                        // released and the application exits.
                        if (secs >= 90)
                        {
                            stopMusic();
                            BaseCanvas.release();
                            Platform.exit();
                        }

                        // Boss logic runs only when bossType is not -1. The label lets inner cases
                        // leave the whole boss switch at once.
                        if (bossType != -1)
                        {
                            bossSwitch:
                            switch (bossType)
                            {
                                case 0:
                                case 4:
                                {
                                    // For boss types 0 and 4, event 68 or a cannon rotation
                                    // strictly between 81 and 279 puts the boss into state 1001.
                                    if (!eventFired(68))
                                    {
                                        SpriteState me = actors[cannonActor];

                                        int rotation = BaseCanvas.fromFixed(me.angle);
                                        boolean clockwise = false;

                                        if (rotation < 279 && rotation > 81)
                                        {
                                            clockwise = true;
                                        }

                                        if (clockwise)
                                        {
                                            setCannonBossState(1001);
                                        }
                                    }
                                    else
                                    {
                                        setCannonBossState(1001);
                                    }

                                    // A flash in mode 1 ends after 5000 ms.
                                    if (flashMode == 1
                                        && (flashTimer2 += BaseCanvas.frameTime) > 5000)
                                    {
                                        flashMode = 0;
                                        flashTimer2 = 0;
                                    }

                                    // The palette is reset every frame, and the blinking states
                                    // below override it again.
                                    Sprite.setPalette(backdrop2, 0);

                                    switch (actionType)
                                    {
                                        case 0:
                                        {
                                            // Idle state 0 shows animation 0 when angle2 shifted
                                            // by LevelLoader.fixedShift lies between -1 and 1, and
                                            // animation 4 otherwise. It then continues into the
                                            // shared aiming code below the inner switch.
                                            if (angle2 >> LevelLoader.fixedShift <= 1
                                                && angle2 >> LevelLoader.fixedShift >= -1)
                                            {
                                                Sprite.switchAnimation(backdrop2, bossAnim(0), 20);
                                                break;
                                            }
                                            Sprite.switchAnimation(backdrop2, bossAnim(4), 20);
                                            break;
                                        }

                                        case 1:
                                        {
                                            break;
                                        }

                                        case 20:
                                        {
                                            // The projectile homes on the empty neighbor cell of
                                            // currentBall, stepping by cos and sin of the heading
                                            // scaled by 200/1000 per millisecond. Once a
                                            // coordinate passes the target, its difference changes
                                            // sign, so that axis snaps and stops. When both axes
                                            // have stopped, a bubble of color aimAngle joins the
                                            // grid.
                                            if (currentBall.removeDelay < 0
                                                && currentBall.neighbors[attackVariant] == null)
                                            {
                                                Bubble.computeScreenPosition(
                                                    currentBall.gridIndex,
                                                    currentBall.gridX + Bubble.neighborDx(attackVariant),
                                                    currentBall.gridY + Bubble.neighborDy(attackVariant),
                                                    true,
                                                    true
                                                );

                                                int ballX = Bubble.screenX >> 16;
                                                int ballY = Bubble.screenY >> 16;
                                                int dx = ballX - BaseCanvas.fromFixed(aimX);
                                                int dy = ballY - BaseCanvas.fromFixed(aimY);

                                                int v = BaseCanvas.atan2(dx, dy);

                                                velX = BaseCanvas.cos(v) * 200 / 1000;
                                                velY = BaseCanvas.sin(v) * 200 / 1000;

                                                aimX += velX * BaseCanvas.frameTime;
                                                aimY += velY * BaseCanvas.frameTime;

                                                int newDx = ballX - BaseCanvas.fromFixed(aimX);
                                                int newDy = ballY - BaseCanvas.fromFixed(aimY);

                                                // Snap to the target once the projectile passes it
                                                if (!BaseCanvas.sameSign(dx, newDx))
                                                {
                                                    aimX = BaseCanvas.toFixed(ballX);
                                                    velX = 0;
                                                }

                                                if (!BaseCanvas.sameSign(dy, newDy))
                                                {
                                                    aimY = BaseCanvas.toFixed(ballY);
                                                    velY = 0;
                                                }

                                                Sprite.setPosition(aimMarker, BaseCanvas.fromFixed(aimX), BaseCanvas.fromFixed(aimY));

                                                if (velX == 0
                                                    && velY == 0)
                                                {
                                                    Bubble pang = Bubble.obtain();
                                                    pang.color = aimAngle;
                                                    attachBubble(pang, currentBall, attackVariant);

                                                    Sprite.destroy(aimMarker);
                                                    aimMarker = null;

                                                    currentBall = null;

                                                    // The boss throws again until hitCount reaches 2 for
                                                    // type 0, or 3 for type 4, and then returns to idle.
                                                    int hitCap = bossType == 0 ? 2 : 3;
                                                    if (hitCount < hitCap)
                                                    {
                                                        prepareNextThrow();
                                                        Sprite.playAnimation(backdrop2, bossAnim(12), 30, true);
                                                    }
                                                    else
                                                    {
                                                        setCannonBossState(0);
                                                    }
                                                }
                                            }
                                            else
                                            {
                                                // If the target cell fills or the bubble starts
                                                // being removed, the attack ends and the marker is
                                                // destroyed.
                                                setCannonBossState(0);
                                                Sprite.destroy(aimMarker);
                                                aimMarker = null;
                                                currentBall = null;
                                            }

                                            updateBossAnimation();

                                            break bossSwitch;
                                        }

                                        case 30:
                                        {
                                            // State 30 blinks the palette and returns to idle on
                                            // event 69. State 1000 below only blinks.
                                            if (eventFired(69))
                                            {
                                                setCannonBossState(0);
                                            }

                                            boolean highlight = (System.currentTimeMillis() & 0x100L) != 0L;
                                            Sprite.setPalette(backdrop2, (highlight ? 1 : 0));

                                            updateBossAnimation();

                                            break bossSwitch;
                                        }

                                        case 1000:
                                        {
                                            updateBossAnimation();

                                            boolean highlight = (System.currentTimeMillis() & 0x100L) != 0L;
                                            Sprite.setPalette(backdrop2, (highlight ? 1 : 0));

                                            break bossSwitch;
                                        }

                                        default:
                                        {
                                            break bossSwitch;
                                        }
                                    }

                                    // Only states 0 and 1 reach this point. State 1 plays turn
                                    // animation 6 when angle2 is positive, and 5 otherwise.
                                    if (actionType == 1)
                                    {
                                        if (angle2 >> LevelLoader.fixedShift > 0)
                                        {
                                            Sprite.playAnimation(backdrop2, bossAnim(6), 20, false);
                                        }
                                        else
                                        {
                                            Sprite.playAnimation(backdrop2, bossAnim(5), 20, false);
                                        }
                                    }

                                    idleFrames += BaseCanvas.frameTime;

                                    SpriteState me = actors[cannonActor];

                                    int rotation = BaseCanvas.fromFixed(me.angle);
                                    boolean clockwise = false;
                                    // After 10000 ms for type 0, or 3000 ms otherwise, the boss
                                    // attacks, but only while the cannon rotation is strictly
                                    // between 20 and 340. The plain break then leaves the boss
                                    // switch without updating the animation.
                                    int timeout = bossType == 0 ? 10000 : 3000;

                                    if (idleFrames > timeout && rotation < 340 && rotation > 20)
                                    {
                                        clockwise = true;
                                    }

                                    if (clockwise)
                                    {
                                        setCannonBossState(20);
                                        break;
                                    }

                                    SpriteState cannon = actors[cannonActor];

                                    int cannonRotation = BaseCanvas.fromFixed(cannon.angle);

                                    // The boss's target angle follows the cannon only near the
                                    // wrap point. Above 310 it is (360 - rotation) × aimRange /
                                    // 50, below 50 it is rotation × aimStep / 50, and in between
                                    // it keeps its last value. A rotation of 335 gives aimRange /
                                    // 2.
                                    if (cannonRotation > 310)
                                    {
                                        int offset = BaseCanvas.abs(cannonRotation - 360);
                                        aimAngle2 = offset * aimRange / 50;
                                    }
                                    else if (cannonRotation < 50)
                                    {
                                        aimAngle2 = cannonRotation * aimStep / 50;
                                    }

                                    // The boss idles when its angle matches the target, and
                                    // otherwise enters turning state 1.
                                    if (angle2 == aimAngle2)
                                    {
                                        setCannonBossState(0);
                                    }
                                    else
                                    {
                                        setCannonBossState(1);
                                    }

                                    updateBossAnimation();

                                    break;
                                }

                                case 1:
                                {
                                    // The jumper's palette blinks every 256 ms while bossBlink is
                                    // set.
                                    if (bossBlink)
                                    {
                                        boolean highlight = (System.currentTimeMillis() & 0x100L) != 0L;
                                        Sprite.setPalette(backdrop2, (highlight ? 1 : 0));
                                    }
                                    else
                                    {
                                        Sprite.setPalette(backdrop2, 0);
                                    }

                                    if (eventFired(68))
                                    {
                                        setJumperBossState(1001);
                                    }

                                    Bubble boss = getBubble(bossBubbleIdx, curRow, curCol);

                                    // If no bubble remains under the jumper and it is neither
                                    // relocating nor in state 1001, it starts the relocation jump
                                    // of state 5.
                                    if (boss == null
                                        && actionType != 5
                                        && actionType != 1001)
                                    {
                                        setJumperBossState(5);
                                    }

                                    switch (actionType)
                                    {
                                        case 0:
                                        {
                                            moveJumper(true);

                                            // chooseBossMove fills bestRow and bestCol. When both
                                            // are 0 the jumper enters state 1; otherwise, once the
                                            // board is still, it heads out in state 4 and
                                            // continues with state 2 on arrival.
                                            chooseBossMove();

                                            if (bestRow == 0
                                                && bestCol == 0)
                                            {
                                                setJumperBossState(1);
                                            }
                                            else if (!Bubble.hasMovingBubbles()
                                                && !Bubble.isPopping)
                                            {
                                                setJumperBossState(4);
                                                fallbackAction = 2;
                                            }

                                            break;
                                        }

                                        case 1:
                                        {
                                            moveJumper(true);

                                            // State 1 returns to idle on reaching targetRow and
                                            // targetCol. Popping bubbles divert it through state 4
                                            // and back to idle.
                                            if (curRow == targetRow
                                                && curCol == targetCol)
                                            {
                                                setJumperBossState(0);
                                            }
                                            else if (Bubble.isPopping)
                                            {
                                                setJumperBossState(4);
                                                fallbackAction = 0;
                                            }

                                            break;
                                        }

                                        case 2:
                                        {
                                            moveJumper(true);

                                            // State 2 aborts to idle when bubbles pop, and starts
                                            // the attack of state 3 on arrival.
                                            if (Bubble.isPopping)
                                            {
                                                setJumperBossState(0);
                                            }
                                            else if (curRow == targetRow
                                                && curCol == targetCol)
                                            {
                                                setJumperBossState(3);
                                            }
                                            break;
                                        }

                                        case 3:
                                        {
                                            moveJumper(true);

                                            // After 500 ms the attack resolves. The terrain value
                                            // of the cell beside the target in attackDir, unless
                                            // negative, becomes the color of a new bubble attached
                                            // there; the jumper then idles.
                                            if ((attackTimer += BaseCanvas.frameTime) >= 500)
                                            {
                                                finishBossAttack();

                                                int col = targetRow + Bubble.neighborDx(attackDir);
                                                int row = targetCol + Bubble.neighborDy(attackDir);

                                                int bgType = terrain[gridOffsetX + col][gridOffsetY + row];
                                                int bgType2 = bgType;
                                                int bgType3 = bgType;

                                                if (bgType >= 0)
                                                {
                                                    Bubble pang = Bubble.obtain();
                                                    pang.color = bgType3;
                                                    attachBubble(pang, getBubble(bossBubbleIdx, targetRow, targetCol), attackDir);
                                                }

                                                setJumperBossState(0);
                                            }

                                            break;
                                        }

                                        case 4:
                                        {
                                            moveJumper(true);

                                            if (curRow == targetRow
                                                && curCol == targetCol)
                                            {
                                                // On arrival the jumper enters whichever state was
                                                // stored in fallbackAction.
                                                setJumperBossState(fallbackAction);
                                            }

                                            break;
                                        }

                                        case 5:
                                        {
                                            switch (phase2)
                                            {
                                                case 0:
                                                {
                                                    // Jump phase 0 waits until nothing moves or pops. It
                                                    // then starts animation 9 and the jump, with both
                                                    // timers zeroed.
                                                    if (!Bubble.hasMovingBubbles()
                                                        && !Bubble.isPopping)
                                                    {
                                                        phase2 = 1;
                                                        Sprite.setAnimation(backdrop2, 9, 20);
                                                        attackTimer = 0;

                                                        startBossJump();

                                                        jumpProgress = 0;
                                                    }
                                                    break;
                                                }

                                                case 1:
                                                {
                                                    // Every jump phase first checks isJumpTargetValid
                                                    // and drops to state 1001 if it fails. Phase 1 moves
                                                    // the boss down by 70 units per second until its y
                                                    // reaches the destination bubble's y.
                                                    if (isJumpTargetValid())
                                                    {
                                                        Bubble target = getBubble(bossBubbleIdx, destX2, destY2);

                                                        int dirY = target.y;
                                                        int y = Sprite.getY(backdrop2);

                                                        if (y >= dirY)
                                                        {
                                                            phase2 = 2;
                                                        }
                                                        else
                                                        {
                                                            y += BaseCanvas.fromFixed(BaseCanvas.toFixed(70) * BaseCanvas.frameTime / 1000);
                                                            int x = Sprite.getX(backdrop2);

                                                            Sprite.setPosition(backdrop2, x, y);
                                                            if (y >= dirY)
                                                            {
                                                                phase2 = 2;
                                                            }
                                                        }
                                                    }
                                                    else
                                                    {
                                                        setJumperBossState(1001);
                                                    }
                                                    break;
                                                }

                                                case 2:
                                                {
                                                    if (isJumpTargetValid())
                                                    {
                                                        // Phase 2 winds up at jumpRiseSpeed per second. Past
                                                        // angleScale it records the angle from the boss to
                                                        // the target and the straight-line distance as the
                                                        // orbit radius.
                                                        if ((jumpProgress += TextStyle.jumpRiseSpeed * BaseCanvas.frameTime / 1000) > BaseCanvas.angleScale)
                                                        {
                                                            phase2 = 3;

                                                            jumpProgress = 0;

                                                            Bubble target = getBubble(bossBubbleIdx, destX2, destY2);
                                                            // lerp maps atan2's result, measured against
                                                            // angleScale, onto 0 to 360 degrees. Subtracting 180
                                                            // and adding 360 when negative keeps the angle
                                                            // within 0 to 359.
                                                            jumpAngle = (
                                                                lerp(
                                                                    0,
                                                                    360,
                                                                    BaseCanvas.atan2(
                                                                        target.x
                                                                        - Sprite.getX(backdrop2),
                                                                        target.y
                                                                        - Sprite.getY(backdrop2)
                                                                    ),
                                                                    BaseCanvas.angleScale
                                                                )
                                                                - 180
                                                            );

                                                            if (jumpAngle < 0)
                                                            {
                                                                jumpAngle += 360;
                                                            }

                                                            // The radius is the square root of the squared
                                                            // distance, taken through abs before sqrt.
                                                            jumpRadius = BaseCanvas.sqrt(
                                                                    BaseCanvas.abs(
                                                                        distanceSquared(
                                                                                Sprite.getX(backdrop2),
                                                                                Sprite.getY(backdrop2),
                                                                        target.x,
                                                                        target.y
                                                                        )
                                                                    )
                                                            );
                                                        }
                                                    }
                                                    else
                                                    {
                                                        setJumperBossState(1001);
                                                    }
                                                    break;
                                                }

                                                case 3:
                                                {
                                                    if (isJumpTargetValid())
                                                    {
                                                        jumpProgress += TextStyle.jumpOrbitSpeed * BaseCanvas.frameTime / 1000;

                                                        Bubble target = getBubble(bossBubbleIdx, destX2, destY2);

                                                        // attackTimer now serves as a phase that advances by
                                                        // angleScale per second. It adds a sine wobble,
                                                        // scaled by 10 / angleScale, to the orbit angle.
                                                        int height = BaseCanvas.sin(BaseCanvas.wrapAngle(attackTimer += BaseCanvas.angleScale * BaseCanvas.frameTime / 1000));

                                                        // Phase 3 swings the angle from jumpAngle toward 90
                                                        // while the radius grows by 40. It ends once
                                                        // jumpProgress exceeds twice angleScale, fixing the
                                                        // angle at 90 and the radius 40 larger.
                                                        int weaponAngle = lerp(jumpAngle, 90, jumpProgress, BaseCanvas.angleScale) + height * 10 / BaseCanvas.angleScale;
                                                        int distance = lerp(jumpRadius, jumpRadius + 40, jumpProgress, BaseCanvas.angleScale);

                                                        int x = orbitX(target.x, distance, weaponAngle);
                                                        int y = orbitY(target.y, distance, weaponAngle);

                                                        Sprite.setPosition(backdrop2, x, y);

                                                        if (jumpProgress > BaseCanvas.angleScale << 1)
                                                        {
                                                            jumpAngle = 90;
                                                            jumpRadius += 40;
                                                            phase2 = 4;
                                                            jumpProgress = 0;
                                                        }
                                                    }
                                                    else
                                                    {
                                                        setJumperBossState(1001);
                                                    }
                                                    break;
                                                }

                                                case 4:
                                                {
                                                    if (isJumpTargetValid())
                                                    {
                                                        jumpProgress += TextStyle.jumpReturnSpeed * BaseCanvas.frameTime / 1000;

                                                        Bubble target = getBubble(bossBubbleIdx, destX2, destY2);

                                                        int height = BaseCanvas.sin(BaseCanvas.wrapAngle(attackTimer += BaseCanvas.angleScale * BaseCanvas.frameTime / 1000));

                                                        int weaponAngle = jumpAngle + height * 10 / BaseCanvas.angleScale;
                                                        // Phase 4 shrinks the radius to 0 at the fixed
                                                        // angle, so the boss lands on the target. Past
                                                        // angleScale, the destination becomes its cell and
                                                        // it idles.
                                                        int distance = lerp(jumpRadius, 0, jumpProgress, BaseCanvas.angleScale);

                                                        int x = orbitX(target.x, distance, weaponAngle);
                                                        int y = orbitY(target.y, distance, weaponAngle);

                                                        Sprite.setPosition(backdrop2, x, y);

                                                        if (jumpProgress > BaseCanvas.angleScale)
                                                        {
                                                            curRow = destX2;
                                                            curCol = destY2;
                                                            setJumperBossState(0);
                                                        }
                                                    }
                                                    else
                                                    {
                                                        setJumperBossState(1001);
                                                    }
                                                    break;
                                                }

                                                default:
                                                {
                                                    break;
                                                }
                                            }
                                            break;
                                        }

                                        default:
                                        {
                                            break;
                                        }
                                    }
                                    break;
                                }

                                case 2:
                                case 5:
                                {
                                    // Walker types 2 and 5 enter state 1001 on event 68 from any
                                    // state.
                                    if (eventFired(68))
                                    {
                                        setWalkerBossState(1001);
                                    }

                                    switch (actionType)
                                    {
                                        case 0:
                                        {
                                            if (!isWalkerBlocked())
                                            {
                                                // Standing in state 0, the walker calls
                                                // chooseWalkerDirection only once 2000 ms have
                                                // passed, because of short-circuit evaluation. A
                                                // false result starts walking in state 1.
                                                if ((walkTimer += BaseCanvas.frameTime) >= 2000 && !chooseWalkerDirection())
                                                {
                                                    setWalkerBossState(1);
                                                }
                                                int playerX = walkerX(currentLevel);
                                                int playerY = walkerY(currentLevel);
                                                Sprite.setPosition(backdrop2, playerX, playerY);
                                            }
                                            break;
                                        }

                                        case 1:
                                        {
                                            if (!isWalkerBlocked())
                                            {
                                                walkTimer += BaseCanvas.frameTime;

                                                // Walking moves 9 pixels per 500 ms in direction2,
                                                // so at 250 ms the offset is 4. Each full 500 ms
                                                // moves currentLevel by one slot, keeps the
                                                // remaining time, updates cursorHeight and picks a
                                                // direction again.
                                                int playerX = walkerX(currentLevel) + direction2 * 9 * walkTimer / 500;
                                                int playerY = walkerY(currentLevel);

                                                Sprite.setPosition(backdrop2, playerX, playerY);

                                                if (walkTimer >= 500)
                                                {
                                                    walkTimer -= 500;
                                                    currentLevel += direction2;
                                                    cursorHeight = slotHeights[currentLevel];
                                                    chooseWalkerDirection();
                                                }
                                            }
                                            break;
                                        }

                                        case 2:
                                        {
                                            // State 2 waits for event 69 before the jump of state
                                            // 3.
                                            if (eventFired(69))
                                            {
                                                setWalkerBossState(3);
                                            }
                                            break;
                                        }

                                        case 3:
                                        {
                                            if ((walkTimer += BaseCanvas.frameTime) <= 1000)
                                            {
                                                // The jump is a 1000 ms quadratic curve from (boxX1,
                                                // boxY1) to (boxX2, boxY2), with the control point
                                                // at their midpoint raised 57 pixels. Time is scaled
                                                // to angleScale for quadBezier, which leaves the
                                                // point in curveX and curveY.
                                                int targetX = boxX1 + boxX2 >> 1;
                                                int targetY = (boxY1 + boxY2 >> 1) - 57;

                                                BaseCanvas.quadBezier(
                                                    boxX1,
                                                    boxY1,
                                                    targetX,
                                                    targetY,
                                                    boxX2,
                                                    boxY2,
                                                    walkTimer * BaseCanvas.angleScale / 1000
                                                );

                                                int headX = BaseCanvas.curveX, headY = BaseCanvas.curveY;

                                                Sprite.setPosition(backdrop2, headX, headY);

                                                if (blinkPending)
                                                {
                                                    boolean highlight = (System.currentTimeMillis() & 0x100L) != 0L;
                                                    Sprite.setPalette(backdrop2, (highlight ? 1 : 0));
                                                }
                                            }
                                            else
                                            {
                                                setWalkerBossState(4);
                                            }
                                            break;
                                        }

                                        case 4:
                                        {
                                            Sprite.setPosition(backdrop2, boxX2, boxY2);

                                            if (blinkPending)
                                            {
                                                boolean highlight = (System.currentTimeMillis() & 0x100L) != 0L;
                                                Sprite.setPalette(backdrop2, (highlight ? 1 : 0));
                                            }

                                            // Landing ends on event 69. A pending halt wins over a
                                            // pending blink, and actionType is set to -1 before
                                            // either setter is called.
                                            if (eventFired(69))
                                            {
                                                if (haltPending)
                                                {
                                                    haltPending = false;
                                                    actionType = -1;
                                                    setWalkerBossState(1002);
                                                }
                                                else if (blinkPending)
                                                {
                                                    blinkPending = false;
                                                    actionType = -1;
                                                    setWalkerBossState(1000);
                                                }
                                                else
                                                {
                                                    setWalkerBossState(0);
                                                }
                                            }
                                            break;
                                        }

                                        case 5:
                                        {
                                            walkTimer += BaseCanvas.frameTime;
                                            int playerX = walkerX(currentLevel);

                                            // State 5 drops straight from boxY1 to boxY2 over 250
                                            // ms, reaching halfway at 125 ms. It then resolves
                                            // halt, blink or idle the same way state 4 does.
                                            if (walkTimer <= 250)
                                            {
                                                int playerY = boxY1 + (boxY2 - boxY1) * walkTimer / 250;
                                                Sprite.setPosition(backdrop2, playerX, playerY);

                                                if (blinkPending)
                                                {
                                                    boolean highlight = (System.currentTimeMillis() & 0x100L) != 0L;
                                                    Sprite.setPalette(backdrop2, (highlight ? 1 : 0));
                                                }
                                            }
                                            else
                                            {
                                                int playerY = boxY2;
                                                Sprite.setPosition(backdrop2, playerX, playerY);
                                                if (haltPending)
                                                {
                                                    haltPending = false;
                                                    actionType = -1;
                                                    setWalkerBossState(1002);
                                                }
                                                else if (blinkPending)
                                                {
                                                    blinkPending = false;
                                                    actionType = -1;
                                                    setWalkerBossState(1000);
                                                }
                                                else
                                                {
                                                    setWalkerBossState(0);
                                                }
                                            }
                                            break;
                                        }

                                        case 6:
                                        {
                                            // State 6 holds the walker at its slot until event 69
                                            // returns it to idle.
                                            if (!isWalkerBlocked())
                                            {
                                                int playerX = walkerX(currentLevel);
                                                int playerY = walkerY(currentLevel);

                                                Sprite.setPosition(backdrop2, playerX, playerY);

                                                if (eventFired(69))
                                                {
                                                    setWalkerBossState(0);
                                                }
                                            }
                                            break;
                                        }

                                        case 1000:
                                        {
                                            // State 1000 blinks until event 69, then restores
                                            // palette 0 and idles. State 1002 only holds the
                                            // walker at its slot.
                                            boolean highlight = (System.currentTimeMillis() & 0x100L) != 0L;
                                            Sprite.setPalette(backdrop2, (highlight ? 1 : 0));

                                            int playerX = walkerX(currentLevel);
                                            int playerY = walkerY(currentLevel);
                                            Sprite.setPosition(backdrop2, playerX, playerY);

                                            if (eventFired(69))
                                            {
                                                Sprite.setPalette(backdrop2, 0);
                                                setWalkerBossState(0);
                                            }
                                            break;
                                        }

                                        case 1002:
                                        {
                                            int playerX = walkerX(currentLevel);
                                            int playerY = walkerY(currentLevel);

                                            Sprite.setPosition(backdrop2, playerX, playerY);

                                            break;
                                        }

                                        default:
                                        {
                                            break;
                                        }
                                    }
                                    break;
                                }

                                case 3:
                                {
                                    updateBossType3();
                                    break;
                                }

                                default:
                                {
                                    break;
                                }
                            }
                        }

                        if (slidingPanel != null)
                        {
                            // An opening panel moves up by bannerSpeed per second and stops at
                            // panelTargetY. A closing panel moves down and calls closePanel once
                            // past it, and slidingPanel is tested again before it is positioned.
                            if (panelOpening)
                            {
                                if ((panelY -= Tuning.bannerSpeed * BaseCanvas.frameTime / 1000) < panelTargetY)
                                {
                                    panelY = panelTargetY;
                                }
                            }
                            else if ((panelY += Tuning.bannerSpeed * BaseCanvas.frameTime / 1000) > panelTargetY)
                            {
                                closePanel();
                            }
                            if (slidingPanel != null)
                            {
                                Sprite.setPosition(slidingPanel, BaseCanvas.fromFixed(panelX), BaseCanvas.fromFixed(panelY));
                            }
                        }

                        // updateLayer and updateTransitions run after all game logic has placed
                        // this frame's sprites.
                        Sprite.updateLayer(1);
                        updateTransitions();

                        int keyCode = pollKey();

                        // For stage types 3 to 9, key 19, a tap on the 37 by 50 area at the bottom
                        // right, or an unconfirmed interruption stops the music and opens state
                        // 13. confirmed keeps an ongoing interruption from triggering it again.
                        if (stageType <= 9 && stageType >= 3
                            && (keyCode == 19
                                || BaseCanvas.wasInterrupted && !confirmed
                                || wasTapped(203, BaseCanvas.screenHeight() - 50, 37, 50)))
                        {
                            stopMusic();
                            confirmed = true;
                            cellStates[2] = 0;
                            changeState(13);
                        }
                    }
                    if (n == 2)
                    {
                        // Drawing clips to the full screen and draws the background, then the
                        // game. Stage type 21 adds prompt 38 near the bottom, blinking every 512
                        // ms.
                        BaseCanvas.setClip(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                        drawMenuBackground();
                        drawGame();
                        if (stageType == 21 && (System.currentTimeMillis() & 0x200L) != 0L)
                        {
                            drawTextLine(
                                3,
                                1,
                                getText(38),
                                BaseCanvas.screenWidth() >> 1,
                                BaseCanvas.screenHeight() - 20,
                                3
                            );
                        }
                    }
                    break;
                }

                case 18:
                {
                    if (n == 0)
                    {
                        // State 18 reads its own list input. Key 19 leaves for state 10 with menu
                        // 13 selected, and updateState18 still runs in that frame.
                        setSoftKeys(2, -1, true);
                        enterState18();
                    }

                    if (n == 1)
                    {
                        int keyCode = pollListKey();

                        if (keyCode == 19)
                        {
                            changeState(10);
                            selectMenu(13);
                        }
                        updateState18();
                    }
                    if (n == 2)
                    {
                        // The screen is cleared to color 0 before drawState18 paints over it.
                        BaseCanvas.setColor(0);
                        BaseCanvas.fillRect(0, 0, BaseCanvas.screenWidth(), BaseCanvas.screenHeight());
                        drawState18();
                    }
                    break;
                }

                case 20:
                {
                    runState20(n);
                    break;
                }

                case 22:
                {
                    runState22(n);
                    break;
                }

                case 23:
                {
                    runState23(n);
                    break;
                }

                case 24:
                {
                    runState24(n);
                    break;
                }

                case 25:
                {
                    runState25(n);
                    break;
                }

                case 26:
                {
                    runState26(n);
                    break;
                }

                case 27:
                {
                    runState27(n);
                    break;
                }

                case 28:
                {
                    runState28(n);
                    break;
                }

                case 29:
                {
                    runState29(n);
                    break;
                }

                case 30:
                {
                    runState30(n);
                    break;
                }

                case 31:
                {
                    runState31(n);
                    break;
                }

                case 32:
                {
                    runState32(n);
                    break;
                }

                default:
                {
                    new StringBuffer()
                        .append("State [")
                        .append(currentState)
                        .append("] is undefined.")
                        .toString();
                    break;
                }
            }
        }
        catch (Exception e)
        {
            new StringBuffer()
                .append("Exception from StateMachine messageID[")
                .append(n)
                .append("] and stateID[")
                .append(currentState)
                .append("]")
                .toString();
        }
    }

    /**
     * True when any bit of f is set in flags2: with flags2 at 5, f 4 gives true and f 2 gives
     * false, and f 0 always gives false.
     */
    private static boolean hasFlag(int f)
    {
        boolean result;
        return result = (flags2 & f) != 0;
    }

    // Number of loading steps for each kind of loading screen
    private static int loadingSteps(int type)
    {
        // Kinds 0 to 25 have step counts from 1 to 21. Any other kind counts 0, including the -1
        // of an empty nextArg1, and the loading bar guards against a total of 0.
        switch (type)
        {
            case 0:
                return 18;
            case 1:
                return 4;
            case 2:
                return 21;
            case 3:
                return 1;
            case 4:
                return 5;
            case 5:
                return 7;
            case 6:
                return 6;
            case 7:
                return 3;
            case 8:
                return 4;
            case 9:
                return 4;
            case 10:
                return 4;
            case 11:
                return 3;
            case 12:
                return 2;
            case 13:
                return 4;
            case 14:
                return 4;
            case 15:
                return 3;
            case 16:
                return 3;
            case 17:
                return 2;
            case 18:
                return 3;
            case 19:
                return 2;
            case 20:
                return 2;
            case 21:
                return 2;
            case 22:
                return 2;
            case 23:
                return 2;
            case 24:
                return 2;
            case 25:
                return 2;
            default:
                return 0;
        }
    }
}

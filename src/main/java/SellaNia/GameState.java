/*
 * Runs the app's menu front end on a full-screen 240x432 canvas as a state machine with its own
 * thread. run() repaints about every 66 ms, and paint() first turns raw key events into a mask of
 * newly pressed keys, then switches on screenState to draw the current screen and react to input.
 * Screen changes go through enterState, which sets state 21: the outgoing screen's animation
 * plays, then the incoming one's, and only then does the target become current. Resources come
 * from packed record files through loadTextData and readData, strings from the tables built by
 * buildTextTables, and fades from frames precomputed into fadeCache. Touch handlers hit-test fixed
 * rectangles and mostly feed back into the key path through tapKey, while a one-byte record store
 * keeps the chosen mode.
 */
package SellaNia;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameState extends Canvas implements Runnable {

    /**
     * Loaded from record 0 of "/d2" with palette 0 cached. Supplies the soft key frames 0 to 3,
     * the stage select arrow frames 4 to 7, and the plain and selected button frames 8 and 9.
     */
    private SpriteSheet menuSprite;

    /**
     * Glyph sheet built by loadTextFont. It must exist before any screen draws text, which splash
     * step 82 or the checks in state 4 ensure.
     */
    private SpriteSheet textFont;

    /**
     * Nine-frame spinner from record 1 of "/d2"; the waiting screens pick frame frameCounter % 9.
     */
    private SpriteSheet spinnerSprite;

    /**
     * Sheet from record 3 of "/d1". Its animation 0 paints bgImage and, drawn with palette 2, the
     * base of stageBackgrounds[4].
     */
    private SpriteSheet iconSprite;

    /**
     * Owner of this canvas: it supplies the back graphics, the openLink and exitApp calls made
     * after the loop ends, and the per-stage screens started from drawSplash.
     */
    private GloftGLMH host;

    /**
     * Set when the canvas is shown or a state is entered. Each screen paints its full background
     * once while it is true and then clears it, so later frames only redraw what changed.
     */
    private boolean repaintNeeded;

    /**
     * Tells drawMenu to repaint its labels this frame. Key handling and every successful hitTest
     * set it, and drawMenu clears it after drawing.
     */
    private boolean redrawPending = true;

    /**
     * The host's back-buffer graphics, fetched once in the constructor.
     */
    private Graphics hostGraphics;

    /**
     * Created at step 2 of the loading screen (state 6); its play and stop calls follow the stage
     * shown in the carousel.
     */
    private SaveManager saveManager;

    /**
     * Mode codes. Their count sets how many entries the mode list has, how modeIndex wraps, and
     * how many rects buildButtonRects makes; the chosen code is handed to GloftGLMH.pendingUrl.
     */
    private static String[] modeNames = {
	"SP", "BR"
    };

    /**
     * Index into modeNames. buildTextTables reads string records 2*modeIndex and 2*modeIndex+1, so
     * a new value only shows in text after the tables are rebuilt.
     */
    static int modeIndex;

    /**
     * Stage in the middle of the carousel. It indexes stageBackgrounds and thumbnails (five each),
     * and stageIcons only for values 0 to 3.
     */
    int stageIndex;

    /**
     * Starts at 1, the splash. State 21 is used only for transitions that enterState sets up.
     */
    int screenState = 1;

    /**
     * Per-screen frame count that enterState resets to 0. It sequences the loading steps of state
     * 6, drives the 20-frame pulse of state 20, and times the spinner screens.
     */
    private int frameCounter = 0;

    /**
     * End time of the previous frame, used by run to pace frames at 66 ms.
     */
    private long lastFrameTime = System.currentTimeMillis();

    /**
     * Ends the run loop once the current frame completes.
     */
    boolean exitRequested = false;

    /**
     * Stage index stored by drawIntro. When it is 0 or more after the loop, run passes it to
     * host.openLink and then exits the app; -1 means nothing is pending.
     */
    private static int pendingExitCode = -1;

    /**
     * Makes run call host.exitApp once the loop ends.
     */
    private static boolean quitFlag = false;

    /**
     * Number of offsets in the loaded record file. Only records 0 to dataCount-2 can be read,
     * because each record needs the next offset as its end.
     */
    private int dataCount;

    /**
     * Record that readData's uncached path expects the stream to be positioned at; earlier records
     * can no longer be reached that way.
     */
    private int dataNext;

    /**
     * Offsets from the file header. Only their differences are used, as record sizes and skip
     * lengths.
     */
    private int recordOffsets[];

    /**
     * One array per record, filled eagerly by loadTextData and set to null by releaseData.
     */
    private byte recordCache[][];

    private InputStream dataStream;

    /**
     * UTF-8 bytes of every string for the current mode.
     */
    private byte textBytes[];

    /**
     * For each string, the offset just past its terminating byte. getText reads these back as
     * unsigned 16-bit values, so offsets up to 65535 work even though they are stored in shorts.
     */
    private short textOffsets[];

    /**
     * Key mask as it stood at the previous frame, used to find new presses.
     */
    private int keyHeld;

    /**
     * Keys that went down since the previous frame. Every screen reacts to this mask rather than
     * to held keys, so holding a key acts once.
     */
    int keyPressedEdge;

    /**
     * Current mask from the key callbacks. A new press replaces it rather than adding to it, so
     * only one key is tracked at a time.
     */
    private int keyDown;

    /**
     * Releases that arrived before paint saw the key as held. They are applied only after the edge
     * has been computed, so a tap shorter than a frame still counts once.
     */
    private int keyUp;

    /**
     * Pointer highlight for the left soft key: menuSprite frame 1 instead of 0.
     */
    private static boolean option1Selected = false;

    /**
     * Pointer highlight for the right soft key: frame 3 instead of 2.
     */
    private static boolean okPressed = false;

    /**
     * Pointer highlight for the upper stage select arrow: frame 5 instead of 4.
     */
    private static boolean option3Selected = false;

    /**
     * Pointer highlight for the lower arrow: frame 7 instead of 6.
     */
    private static boolean option2Selected = false;

    /**
     * 240x432 backdrop drawn from iconSprite in the constructor. If it is still null,
     * drawBackground loads "/bk1" instead.
     */
    private Image bgImage;

    /**
     * Selection that drawMenu last painted; -1 makes it repaint every label.
     */
    private int lastSelected = -1;

    /**
     * Frame count of the splash, starting at -1 so the first increment gives 0.
     */
    private int splashStep = -1;

    /**
     * One colour per band for drawWaveBars, indexed by band number.
     */
    private int palette[] = {
        0x9f4310, 0x9b690d, 0xdb8a4f, 0xea5918, 0xf7ce40, 0xf3cf70, 0xffffff, 0xffffff
    };

    /**
     * Left and right edge insets for 8 bands of 20 rows each, so 320 values, filled at splash step
     * 10.
     */
    private int waveOffsets[] = new int[320];

    /**
     * Sheet from record 0 of "/d1", drawn on the splash, on the state 4 notice and in the state 1
     * fade.
     */
    private SpriteSheet titleSprite;

    private Random random = new Random();

    /**
     * Frames counted by drawLoadingProgress since the carrier logo first appeared.
     */
    private int imageLoadCount = 0;

    /**
     * Logo named by the CARRIER app property. It is loaded in enterState(16) and dropped when a
     * transition lands on state 0.
     */
    private Image carrierLogo;

    /**
     * Text index of each mode's label: 55 plus the position modeTextIndex gives for its code.
     */
    private int modeLabels[];

    /**
     * Text indices (1 and 2) of the two entries in states 0 and 22; menuSel chooses between them.
     */
    private static int modeSelection[] = new int[2];

    /**
     * Selection in the two-entry menus. The state 22 transition forces it back to 1.
     */
    private static int menuSel = 1;

    private static boolean useIntroImage = true;

    /**
     * Vertical offsets by step for the two placeholder buttons in the transitions of states 0, 22
     * and 24; each value is drawn at offset + 55.
     */
    private int slideOffsetA[] = {
        0, 0, 0, 39, 69, 94, 114, 129, 139, 145, 
        150, 154, 157, 159, 160
    };

    /**
     * Offsets for the second placeholder button. At the last step it rests at 190, 30 px below the
     * first button's 160.
     */
    private int slideOffsetB[] = {
        0, 35, 75, 105, 130, 150, 165, 175, 180, 184, 
        187, 189, 190, 190, 190
    };

    /**
     * Selection in the option menu (state 11) and in the two-entry list of state 24.
     */
    private int listIndex;

    /**
     * Screen-sized opaque black image, built once by ensureCanvasBuffer and faded into the
     * translucent overlay of fade slot 7.
     */
    private static Image blurImage = null;

    private static int blurPixels[] = null;

    private static Image overlayImage = null;

    /**
     * Set to -1 in state 11 and passed as drawMenu's title index, which means no title is drawn.
     */
    private int optionScroll;

    /**
     * Screen the option menu goes back to. It also picks the list shown: 2 and 20 use
     * optionMenuItems, 3 uses mainMenuItems.
     */
    private int returnState;

    /**
     * List drawn by state 11. It keeps its previous value when returnState is none of 2, 3 or 20.
     */
    private int currentMenuItems[];

    /**
     * Text indices that also serve as action codes in state 11: 28 returns, 29 opens stage select,
     * 30 the text screen, 31 state 24, 32 state 22 and 33 the mode list.
     */
    private int mainMenuItems[] = {
        28, 29, 33, 32, 30, 31
    };

    private int optionMenuItems[] = {
        28, 33, 32, 30, 31
    };

    /**
     * Codes for state 24: 34 leads to state 26, which ends the app, and 35 returns to the option
     * menu.
     */
    private int pauseMenuItems[] = {
        34, 35
    };

    /**
     * Stage background darkened by fade slot 7, composed on first use by drawCachedBackground. It
     * is dropped when leaving the option menu, so it follows stage changes.
     */
    private Image cachedBackground;

    /**
     * Upward offsets for sliding lists, one row per item, so a list can have at most seven items.
     * Each row starts one column after the row above, so items move one after another; for
     * example, column 3 gives 55, 30, 15, 8, 0, 0, 0.
     */
    private static int slideTable[][] = {
        {
            8, 15, 30, 55, 80, 100, 150, 200, 250, 250, 
            250, 250, 250, 250, 250
        }, {
            0, 8, 15, 30, 55, 80, 100, 150, 200, 250, 
            250, 250, 250, 250, 250
        }, {
            0, 0, 8, 15, 30, 55, 80, 100, 150, 200, 
            250, 250, 250, 250, 250
        }, {
            0, 0, 0, 8, 15, 30, 55, 80, 100, 150, 
            200, 250, 250, 250, 250
        }, {
            0, 0, 0, 0, 8, 15, 30, 55, 80, 100, 
            150, 200, 250, 250, 250
        }, {
            0, 0, 0, 0, 0, 8, 15, 30, 55, 80, 
            100, 150, 200, 250, 250
        }, {
            0, 0, 0, 0, 0, 0, 8, 15, 30, 55, 
            80, 100, 150, 200, 250
        }
    };

    /**
     * True when the option menu is entered fresh, so its transition fades the dark overlay in. It
     * is false on returns from the menu's own sub-screens, where the overlay is drawn at full
     * strength from the start.
     */
    private boolean wasMainMenu = true;

    /**
     * Peak alpha of fade slot 7, so the overlay reaches 117 of 255.
     */
    private int hudY = 117;

    /**
     * Choice on the stage title screen (state 9): 0 leads to state 5, 1 to state 15.
     */
    private int toggleIndex = 1;

    /**
     * Y positions by step for the first button in the state 9 transition; 50 is added when
     * drawing.
     */
    private int scoreTableA[] = {
        320, 290, 250, 235, 227, 213, 211, 210, 210, 210
    };

    /**
     * Y positions for the second button in the same transition.
     */
    private int scoreTableB[] = {
        350, 350, 350, 320, 271, 265, 260, 246, 243, 241
    };

    /**
     * True while the pointer is over btnSound on the notice screen; shineImage is then drawn
     * behind the prompt.
     */
    private static boolean infoShown = false;

    /**
     * Frames left in the carousel move, counting 5 down to 0. Key input and drag steps wait while
     * it is above 0.
     */
    private int transitionFrames;

    /**
     * Stage the carousel is moving to; it becomes stageIndex when the move ends.
     */
    private int transitionTarget;

    /**
     * Direction of the carousel move, which picks the set of thumbnail paths that drawStageSelect
     * uses.
     */
    private boolean slideForward;

    /**
     * Stage backdrops: 0 to 3 are loaded from resources, and 4 is composed by
     * buildStageBackground.
     */
    private Image stageBackgrounds[];

    /**
     * Title art for stages 0 to 3.
     */
    private Image stageIcons[];

    /**
     * Per stage, index 0 is the full image and 1 to 4 are copies scaled to roughly 90, 80, 70 and
     * 60 percent.
     */
    private Image thumbnails[][];

    private Image shineImage;

    private Image glowImage;

    /**
     * Six frames of the current stage's animation, filled by an ImageLoader thread. Entries may
     * still be null while that thread runs.
     */
    private Image animFrames[];

    /**
     * Frames until animIndex advances; reset to 40 after each advance.
     */
    private int animTimer;

    /**
     * Frame of animFrames on screen; -1 until the first advance after a carousel move.
     */
    private int animIndex;

    private Image shadowImage;

    private Image leftBarImage;

    /**
     * Set by startTransition(0) and not cleared anywhere in this class. Landing on state 20
     * replays and reloads only while it is still false.
     */
    private boolean pendingSave;

    private static boolean soundFlag = false;

    private static boolean toggleA = false;

    private static boolean toggleB = false;

    private static boolean toggleC = false;

    private static boolean toggleD = false;

    /**
     * Nine slots of precomputed fade frames: 0 from bgImage, 1 to 4 from stage backgrounds 0 to 3,
     * 5 from stage background 4, 6 from the current stage background, 7 the dark overlay, and 8
     * the current stage icon.
     */
    private Image fadeCache[][];

    /**
     * Frames left in the current half of a screen transition.
     */
    private int transitionStep;

    /**
     * 1 while the outgoing screen animates, -1 while the incoming one does, 0 when idle.
     */
    private int transitionDirection;

    /**
     * Screen whose animation state 21 is drawing. It is swapped to the target halfway and becomes
     * screenState at the end.
     */
    private int transitionFromState;

    private int transitionToState;

    private boolean transitioning;

    /**
     * Set when a saved mode skips the mode list. The incoming state 0 animation then fades in from
     * white instead of redrawing the backdrop.
     */
    private boolean stageLoaded;

    /**
     * 240x432 scratch buffer where a logo or title is drawn before being faded onto the screen.
     */
    private Image offscreenImage;

    private Graphics offscreenGraphics;

    /**
     * Carousel slot the drag has reached: 0 the previous thumbnail, 1 the centre, 2 the next and 3
     * the one after; -1 when no drag is active.
     */
    private static int pointerSlot = -1;

    /**
     * Slot under the pointer; adjustToggles steps pointerSlot toward it, one slot at a time.
     */
    private static int pointerTarget = -1;

    /**
     * Set once a drag has moved the carousel, so the release does not also act as a tap.
     */
    private static boolean pointerDragged = false;

    /**
     * -1 while the pointer is up.
     */
    private static int pointerX = -1;

    private static int pointerY = -1;

    /**
     * Touch rects laid out as {x, y, width, height, action}; on release the action goes to
     * playSoundFor. These two match the entries of state 0.
     */
    private static int buttonsA[][] = {
        {
            20, 205, 194, 25, 2
        }, {
            20, 235, 194, 25, 2
        }
    };

    /**
     * Built in run from modeLabels, used for hit tests in state 13.
     */
    private static int buttonsModes[][];

    /**
     * Entries of the stage title screen (state 9).
     */
    private static int buttonsB[][] = {
        {
            23, 250, 194, 25, 2
        }, {
            23, 280, 194, 25, 2
        }
    };

    /**
     * Built the same way as buttonsModes, used in state 25.
     */
    private static int buttonsLevels[][];

    /**
     * Entries of state 24.
     */
    private static int buttonsC[][] = {
        {
            23, 205, 194, 25, 2
        }, {
            23, 235, 194, 25, 2
        }
    };

    /**
     * Entries of the option menu (state 11).
     */
    private static int buttonsD[][] = {
        {
            23, 145, 194, 25, 2
        }, {
            23, 175, 194, 25, 2
        }, {
            23, 205, 194, 25, 2
        }, {
            23, 235, 194, 25, 2
        }, {
            23, 265, 194, 25, 2
        }
    };

    /**
     * Entries of state 22.
     */
    private static int buttonsE[][] = {
        {
            23, 205, 194, 25, 2
        }, {
            23, 235, 194, 25, 2
        }
    };

    /**
     * Large area on the notice screen (state 4); its action 2 taps '5'.
     */
    private static int btnSound[] = {
        23, 294, 194, 40, 2
    };

    /**
     * Bottom-right soft key area; action 1 taps key code 7.
     */
    private static int btnOk[] = {
        160, 412, 80, 20, 1
    };

    /**
     * Bottom-left soft key area; action 0 taps key code 6.
     */
    private static int btnBack[] = {
        0, 412, 80, 20, 0
    };

    /**
     * Upper stage select arrow; action 4 taps '2'.
     */
    private static int toggleRectA[] = {
        121, 75, 30, 35, 4
    };

    /**
     * Lower stage select arrow; action 3 taps '8'.
     */
    private static int toggleRectB[] = {
        121, 170, 30, 35, 3
    };

    /**
     * Text area on stage select for stages 0 to 3; action 2 taps '5', which opens the stage.
     */
    private static int toggleRectC[] = {
        2, 247, 115, 80, 2
    };

    /**
     * The same area for stage 4 and above.
     */
    private static int toggleRectD[] = {
        2, 105, 115, 100, 2
    };

    /**
     * Previous-stage thumbnail. A tap acts as '8', moving the carousel back one stage, and a press
     * here puts the drag at slot 0.
     */
    private static int toggleRectE[] = {
        150, 60, 90, 45, 3
    };

    /**
     * Next-stage thumbnail. A tap acts as '2', moving forward one stage, and a press here means
     * slot 2.
     */
    private static int toggleRectF[] = {
        150, 180, 90, 45, 4
    };

    /**
     * Thumbnail after the next. A tap moves the carousel two stages; a press here means slot 3.
     */
    private static int toggleRectG[] = {
        150, 225, 90, 45, 6
    };

    /**
     * Centre image. A tap acts as '5' and opens the stage; a press here means slot 1.
     */
    private static int toggleRectH[] = {
        115, 105, 125, 55, 2
    };

    /**
     * Sets the transition and carousel fields, builds the mode labels and offscreen buffer, loads
     * iconSprite, paints bgImage from it, makes this canvas current and starts the frame thread.
     * The host must already be able to provide its back graphics.
     */
    GameState(GloftGLMH GLES) {
        transitionFrames = 0;
        transitionTarget = 0;
        slideForward = true;
        stageBackgrounds = new Image[5];
        stageIcons = new Image[4];
        thumbnails = new Image[5][5];
        shineImage = null;
        glowImage = null;
        animTimer = 0;
        animIndex = -1;
        pendingSave = false;
        fadeCache = new Image[9][];
        transitionStep = 0;
        transitionDirection = 0;
        transitionFromState = 0;
        transitionToState = 0;
        transitioning = false;
        stageLoaded = false;
        ((Canvas) (this)).setFullScreenMode(true);
        host = GLES;
        hostGraphics = host.getBackGraphics();
        repaintNeeded = true;
        // Must run before run() builds the button rects, which size themselves from modeLabels.
        buildModeLabels();
        offscreenImage = Image.createImage(240, 432);
        offscreenGraphics = offscreenImage.getGraphics();
        // The record file is released again as soon as the sprite has been read, so only the
        // sprite stays in memory.
        if (iconSprite == null) {
            loadTextData("/d1", true);
            iconSprite = new SpriteSheet();
            iconSprite.load(readData(3, false), 0);
            releaseData();
        }
        // If creating the image fails, bgImage stays null and drawBackground later loads it from a
        // resource.
        try{
            bgImage = Image.createImage(240, 432);
            Graphics g = bgImage.getGraphics();
            iconSprite.drawAnimation(g, 0, 0, 212, 0, 0, 0);
        }catch (Exception e) {
        }

        // The thread starts last, so its first paint sees a fully set-up canvas.
        Display.getDisplay(GLES).setCurrent(this);
        (new Thread(this)).start();
    }

    /**
     * On hide, stage select (20) queues the option menu with a return to 20, and stops playback if
     * it was running; state 3 likewise queues the menu with a return to itself.
     */
    protected final void hideNotify() {
        repaintNeeded = false;
        if (screenState == 20) {
            returnState = 20;
            wasMainMenu = true;
            if (GloftGLMH.started) {
                try {
                    saveManager.stop();
                }
                catch (Exception ex) {
                }
            }
            enterState(11);
            // enterState has already zeroed the counter. These two lines make the menu open on its
            // first entry.
            frameCounter = 0;
            listIndex = 0;
            return;
        }
        if (screenState == 3) {
            returnState = screenState;
            enterState(11);
        }
    }

    /**
     * Forgets the last painted selection and any pointer position, so the first frame after
     * reappearing repaints everything.
     */
    protected final void showNotify() {
        lastSelected = -1;
        pointerX = -1;
        pointerY = -1;
        repaintNeeded = true;
    }

    /**
     * Thread body: loads the saved mode byte, builds the touch rects, and then repaints until
     * exitRequested is set. After the loop it opens a pending link or exits the app, and drops the
     * large sprites.
     */
    public final void run() {
        syncRecordStore(false);
        // Built separately, so each screen's array is its own even though both have the same
        // content.
        buttonsModes = buildButtonRects();
        buttonsLevels = buildButtonRects();
        while (!exitRequested) {
            this.repaint();
            this.serviceRepaints();
            long currentTime = System.currentTimeMillis();
            try {
                // Paces frames to about 66 ms. For example, a frame that took 20 ms sleeps 46 ms;
                // a frame at or over 66 ms, or a clock that did not move forward, skips the sleep.
                if (currentTime - lastFrameTime < 66L && currentTime - lastFrameTime > 0L) {
                    Thread.sleep(66L - (currentTime - lastFrameTime));
                }
            }
            catch (Exception ex) {
            }
            lastFrameTime = System.currentTimeMillis();
        }
        // pendingExitCode is set only by drawIntro, and the link is opened only after the loop has
        // stopped drawing.
        if (pendingExitCode > -1) {
            host.openLink(pendingExitCode);
            quitFlag = true;
        }
        if (quitFlag) {
            host.exitApp();
        }
        menuSprite = null;
        textFont = null;
        spinnerSprite = null;
        System.gc();
    }

    /**
     * Draws one frame and handles input for the current screen. Any exception ends just that
     * frame, and the next repaint tries again.
     */
    protected final void paint(Graphics g) {
        // Requests a collection every 25 frames, counted per screen since enterState resets
        // frameCounter.
        if (frameCounter % 25 == 1) {
            try {
                Runtime.getRuntime().freeMemory();
                System.gc();
            }
            catch (Exception ex) {
            }
        }
        try {
            // Edge detection: a bit counts as pressed only if it is down now but was not at the
            // last frame. For example, keyHeld 0x20 and keyDown 0x820 give an edge of 0x800. The
            // deferred releases in keyUp are applied after the edge is taken.
            keyPressedEdge = ~keyHeld & keyDown;
            keyHeld = keyDown;
            keyDown &= ~keyUp;
            keyUp = 0;
            switch (screenState) {
            // Two-entry menu shown first after the mode is known; updateSoundMenu handles its
            // input.
            case 0: // '\0'
            {
                Graphics g2 = g;
                GameState self = this;
                if (self.repaintNeeded) {
                    modeSelection[0] = 1;
                    modeSelection[1] = 2;
                    g2.setClip(0, 0, 240, 432);
                    self.textFont.setPalette(0);
                    // On a fresh entry the backdrop is painted once, and later frames only repaint
                    // the labels that changed.
                    if (useIntroImage) {
                        self.drawBackground(g2, true);
                    } else {
                        g2.drawImage(self.stageBackgrounds[self.stageIndex], 0, 0, 0);
                    }
                    self.repaintNeeded = false;
                    self.redrawPending = true;
                }
                self.drawMenu(g2, modeSelection, menuSel, 0);
                self.updateSoundMenu();
                break;
            }

            // Splash timeline, one step per frame. The screen is cleared white; at step 10 the
            // random band edges are made; at steps 11 to 18 the bands animate; at 19 the title
            // appears; at 23 the fade frames are built; and at 82 fonts and sprites load before
            // the mode list opens.
            case 1: // '\001'
            {
                // The first test uses the count before the increment, so the title sprite is
                // reloaded on the frame after the white clear of step 10.
                if (splashStep == 10 || frameCounter == 0) {
                    loadTitleSprite();
                }
                splashStep++;
                if (splashStep == 10 || frameCounter == 0) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 0, 240, 432);
                    frameCounter++;
                }
                if (splashStep == 10) {
                    // random band edges, pulled inwards the farther a row is from the band's middle
                    int idx = 0;
                    for (int band = 0; band < 8; band++) {
                        for (int row = 0; row < 20; row++) {
                            int dist = row - 10;
                            if (dist < 0) {
                                dist = -dist;
                            }
                            int curve = dist * dist;
                            waveOffsets[idx++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                            waveOffsets[idx++] = Math.abs(random.nextInt() % 50) + band * 20 + curve;
                        }
                    }
                }
                // Clears the strip from y 196 to 236 that holds the bands, so each step draws over
                // a blank area.
                if (splashStep >= 11 && splashStep <= 19) {
                    g.setColor(0xffffff);
                    g.fillRect(0, 196, 240, 40);
                }
                if (splashStep >= 11 && splashStep <= 14) {
                    // Shift binds looser than minus, so this is (splashStep-10)*2. For example,
                    // step 12 draws 4 bands and pushes their edges 2*(9-4)*10 = 100 px outward,
                    // and the spread shrinks as the step rises.
                    int rows = splashStep - 10 << 1;
                    drawWaveBars(g, rows, 2 * (9 - rows));
                }
                if (splashStep >= 15 && splashStep <= 18) {
                    // Second phase: 2 to 8 bands again, now with the spread growing by rows*10 px.
                    int rows = splashStep - 14 << 1;
                    drawWaveBars(g, rows, rows);
                }
                if (splashStep == 19 && titleSprite != null) {
                    titleSprite.drawAnimation(g, 0, 120, 216, 0, 0, 0);
                }
                // Builds fade slot 0 from bgImage, then the slot 7 overlay, which needs blurImage
                // and so needs ensureCanvasBuffer first.
                if (splashStep == 23) {
                    buildFadeFrames(bgImage, 15, 0);
                    buildFadeFrames(bgImage, 15, 0);
                    ensureCanvasBuffer();
                    buildFadeFramesAlpha(blurImage, 8, 7, hudY);
                }
                // About 82 frames of 66 ms, roughly five seconds, after the splash starts.
                if (splashStep == 82) {
                    loadTextFont();
                    buildTextTables();
                    loadMenuSprite();
                    loadSpinner();
                    enterState(13);
                    break;
                }
                return;
            }

            // Notice screen: loads what it needs on demand, then shows stage-dependent text with a
            // blinking prompt. The exit key quits, and the 0x14020 keys (code 5, code 6 or '5')
            // continue to state 15.
            case 4: // '\004'
            {
                Graphics gfx3 = g;
                GameState st = this;
                if (st.textFont == null) {
                    st.loadMenuSprite();
                    st.buildTextTables();
                    st.loadTextFont();
                }
                if (st.titleSprite == null) {
                    st.loadTitleSprite();
                }
                // When the host reports ready, this jumps to state 15 without a transition.
                if (GloftGLMH.ready) {
                    st.screenState = 15;
                    break;
                }
                if (st.glowImage == null) {
                    st.loadShineImages();
                }
                if (st.repaintNeeded) {
                    st.frameCounter = 0;
                    st.repaintNeeded = false;
                }
                gfx3.setClip(0, 0, 240, 432);
                gfx3.drawImage(bgImage, 0, 0, 0);
                st.titleSprite.drawAnimation(gfx3, 0, 120, 25, 0, 0, 0);
                st.textFont.setPalette(1);
                // Only the stage's version tag selects between the two message layouts.
                if (GloftGLMH.instance.versionTags[st.stageIndex].equals("MBRC")) {
                    st.textFont.setPalette(0);
                    String s1 = st.getText(43);
                    st.textFont.drawMultilineText(gfx3, st.wrapTextToWidth(s1, 235), 120, 230, 3);
                } else {
                    st.textFont.setPalette(0);
                    st.textFont.drawMultilineText(gfx3, st.wrapTextToWidth(st.getText(44), 235), 120, 250, 3);
                    String s2;
                    int i;
                    StringBuffer sb = new StringBuffer(s2 = st.getText(42));
                    // Replaces the first '#' in string 42 with string 85+stageIndex+1. With no
                    // '#', deleteCharAt throws and the outer catch drops the rest of this frame.
                    i = s2.indexOf('#');
                    sb.deleteCharAt(i).insert(i, st.getText(84 + st.stageIndex + 1));
                    st.textFont.drawMultilineText(gfx3, st.wrapTextToWidth(sb.toString(), 235), 120, 196, 3);
                }
                st.drawRightSoftKey(gfx3, st.getText(6), 0);
                st.textFont.measureText(st.getText(24));
                if (infoShown) {
                    gfx3.drawImage(shineImage, 120, 312, 3);
                }
                // The counter cycles 0 to 7, so the prompt text shows on 3 frames out of every 8.
                if (st.frameCounter >= 5) {
                    st.textFont.setPalette(1);
                    st.textFont.drawMultilineText(gfx3, st.getText(24), 120, 312, 3);
                }
                st.frameCounter++;
                st.frameCounter &= 7;
                if ((st.keyPressedEdge & 0x8000) != 0) {
                    st.exitRequested = true;
                    quitFlag = true;
                    break;
                }
                if ((st.keyPressedEdge & 0x14020) != 0) {
                    st.enterState(15);
                }
                return;
            }

            case 5: // '\005'
                drawSplash(g);
                break;

            // Loading screen: each frame draws the spinner and performs one loading step keyed by
            // the counter, so work is spread over frames instead of freezing the screen.
            case 6: // '\006'
            {
                Graphics gfx = g;
                boolean flag = false;
                GameState st = this;
                st.drawBackground(gfx, true);
                if (st.textFont != null) {
                    st.textFont.setPalette(0);
                    st.textFont.drawText(gfx, st.getText(8), 120, 380, 17);
                }
                st.spinnerSprite.drawFrame(gfx, 0, st.frameCounter % 9, 120, 216, 0, 0, 0);
                switch (st.frameCounter++) {
                case 0: // '\0'
                    st.loadShadow();
                    break;

                case 1: // '\001'
                    st.loadLeftBar();
                    break;

                case 2: // '\002'
                    // Must come before step 7, which calls saveManager.loadTrack.
                    st.saveManager = new SaveManager();
                    st.loadShineImages();
                    break;

                case 3: // '\003'
                case 4: // '\004'
                case 5: // '\005'
                case 6: // '\006'
                    break;

                case 7: // '\007'
                    st.saveManager.loadTrack(4);
                    break;

                case 8: // '\b'
                    // Step 8 fills thumbnails[4][0], which step 10 scales into its smaller copies.
                    st.loadLmgImage();
                    break;

                case 9: // '\t'
                    // Needs iconSprite from the constructor; it also fills fade slot 5.
                    st.buildStageBackground();
                    break;

                case 10: // '\n'
                    st.buildThumbnails(4);
                    break;

                default:
                    // the counter has already been advanced here
                    int i = st.frameCounter - 12;
                    if (i > 3) {
                        if (i <= 7) {
                            st.loadLogoImage((i - 3) - 1);
                            break;
                        }
                        if (i <= 11) {
                            st.loadStageBackground((i - 6) - 2);
                            break;
                        }
                        if (i <= 15) {
                            // Runs after logos 0 to 3 have loaded, because scaling reads
                            // thumbnails[k][0].
                            st.buildThumbnails((i - 9) - 3);
                            break;
                        }
                        if (i <= 19) {
                            st.loadStageIcon((i - 12) - 4);
                            break;
                        }
                        st.buildFadeFrames(st.stageBackgrounds[0], 10, 6);
                        flag = true;
                    }
                    break;
                }
                // Frees memory, starts the current stage's animation load and playback, and then
                // moves to stage select.
                if (flag) {
                    System.gc();
                    st.startTransition(0);
                    st.enterState(20);
                }
                break;
            }

            case 9: // '\t'
                drawTitleMenu(g);
                break;

            // Option menu: the up and down masks wrap the selection, the exit key returns to
            // returnState, and select runs the code of the chosen item.
            case 11: // '\013'
            {
                Graphics gfx4 = g;
                GameState st = this;
                switch (returnState) {
                case 2: // '\002'
                    st.currentMenuItems = st.optionMenuItems;
                    break;
                case 3: // '\003'
                    st.currentMenuItems = st.mainMenuItems;
                    break;
                case 20: // '\024'
                    st.currentMenuItems = st.optionMenuItems;
                    break;
                }
                st.optionScroll = -1;
                if (st.repaintNeeded) {
                    st.drawCachedBackground(gfx4);
                    st.repaintNeeded = false;
                    st.redrawPending = true;
                }
                st.drawMenu(gfx4, st.currentMenuItems, st.listIndex, st.optionScroll);
                st.drawRightSoftKey(gfx4, st.getText(3), 0);
                st.redrawPending = false;
                // 0x900 is '8' or key code 2 and moves down; 0x404 is '2' or key code 1 and moves
                // up. Both wrap at the ends of the list.
                if ((st.keyPressedEdge & 0x900) != 0) {
                    if (st.listIndex == st.currentMenuItems.length - 1) {
                        st.listIndex = 0;
                    } else {
                        st.listIndex++;
                    }
                    st.redrawPending = true;
                }
                if ((st.keyPressedEdge & 0x404) != 0) {
                    if (st.listIndex == 0) {
                        st.listIndex = st.currentMenuItems.length - 1;
                    } else {
                        st.listIndex--;
                    }
                    st.redrawPending = true;
                }
                if ((st.keyPressedEdge & 0x8000) != 0) {
                    st.enterState(st.returnState);
                    // Dropping the composed background makes the next visit rebuild it from the
                    // current stage.
                    st.cachedBackground = null;
                    st.repaintNeeded = true;
                }
                // 0x4020 is key code 5 or '5'. Every choice except code 28 marks the return as
                // coming from a sub-screen, so the menu's overlay animation is skipped later.
                if ((st.keyPressedEdge & 0x4020) != 0) {
                    st.wasMainMenu = false;
                    switch (st.currentMenuItems[st.listIndex]) {
                    case 28: // '\034'
                        st.wasMainMenu = true;
                        st.cachedBackground = null;
                        st.enterState(st.returnState);
                        break;

                    case 32: // ' '
                        st.enterState(22);
                        break;

                    case 33: // '!'
                        st.enterState(25);
                        break;

                    case 29: // '\035'
                        st.enterState(20);
                        break;

                    case 30: // '\036'
                        st.enterState(23);
                        break;

                    case 31: // '\037'
                        st.enterState(24);
                        break;
                    }
                    st.frameCounter = 0;
                    st.listIndex = 0;
                    st.repaintNeeded = true;
                }
                break;
            }

            case 13: // '\r'
                drawLevelSelect(g);
                break;

            case 15: // '\017'
                drawIntro(g);
                break;

            // Shows the carrier logo for 50 frames, then the mode list.
            case 16: // '\020'
                if (drawLoadingProgress(g, 50)) {
                    enterState(13);
                    break;
                }
                return;

            case 17: // '\021'
                break;

            // Stage select carousel. Keys start moves only while no move is running; the centre or
            // select key opens the stage, and key code 6 opens the option menu.
            case 20: // '\024'
            {
                Graphics gfx5 = g;
                GameState st = this;
                // Counts 0 to 19, so drawStageSelect can bob the arrows by up to 10 px and blink
                // the text.
                st.frameCounter++;
                if (st.frameCounter == 20) {
                    st.frameCounter = 0;
                }
                if (st.transitionFrames == 0) {
                    // 0x1010 ('4' or code 3) and the down mask move back one stage; 0x2040 ('6' or
                    // code 4) and the up mask move forward.
                    if ((st.keyPressedEdge & 0x1010) != 0 || (st.keyPressedEdge & 0x900) != 0) {
                        st.startTransition(-1);
                    } else if ((st.keyPressedEdge & 0x2040) != 0 || (st.keyPressedEdge & 0x404) != 0) {
                        st.startTransition(1);
                    } else if ((st.keyPressedEdge & 0x10000) != 0) {
                        st.returnState = 20;
                        st.wasMainMenu = true;
                        st.enterState(11);
                        return;
                    } else if ((st.keyPressedEdge & 0x4020) != 0) {
                        // Stages 0 to 3 have a title screen, whose transition needs the icon's
                        // fade frames in slot 8. Later stages go straight to state 15.
                        if (st.stageIndex <= 3) {
                            st.enterState(9);
                            st.buildFadeFrames(st.stageIcons[st.stageIndex], 10, 8);
                        } else {
                            st.enterState(15);
                        }
                        st.repaintNeeded = true;
                    }
                }
                // Runs each frame so a drag that is waiting for a running move to end still
                // advances afterwards.
                st.adjustToggles();
                st.drawStageSelect(gfx5);
                break;
            }

            // Transition player: draws transitionFromState's animation at transitionStep, then
            // counts down. When the outgoing half ends it switches to the target counting from its
            // own duration, and when the incoming half ends the target becomes screenState.
            case 21: // '\025'
            {
                Graphics gfx6 = g;
                GameState st = this;
                if (transitioning) {
                    switch (transitionFromState) {
                    default:
                        break;

                    case 0: // '\0'
                    {
                        int step = transitionStep;
                        // reverse means the screen is leaving. The same code draws both halves,
                        // because the step counts down in each.
                        boolean reverse = transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        int i = 0;
                        // When leaving, or entering without a saved mode, the backdrop is drawn
                        // plainly. Otherwise it fades in over white through slot 0 frames 2 to 13
                        // as the step falls from 13 to 2, with step 1 drawing the full image.
                        if (reverse || !ts.stageLoaded) {
                            ts.drawBackground(tg, true);
                        } else {
                            tg.setClip(0, 0, 240, 432);
                            tg.setColor(0xffffff);
                            tg.fillRect(0, 0, 240, 432);
                            if (1 < step && step < 14) {
                                ts.drawFadeFrame(tg, 15 - step, 0);
                            } else if (step == 1) {
                                tg.drawImage(ts.bgImage, 0, 0, 0);
                            }
                        }
                        // Maps the step to the offset tables. Entering over 15 steps gives indices
                        // 0 to 14, so the buttons move from y 55 to 215 and 245.
                        i = reverse ? step - 1 : 15 - step;
                        ts.drawCenteredText(tg, null, 120, ts.slideOffsetA[i] + 55);
                        ts.drawCenteredText(tg, null, 120, ts.slideOffsetB[i] + 55);
                        break;
                    }

                    case 1: // '\001'
                    {
                        int step = transitionStep;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        tg.setClip(0, 0, 240, 432);
                        tg.setColor(0xffffff);
                        tg.fillRect(0, 0, 240, 432);
                        ts.offscreenGraphics.setClip(0, 0, 240, 432);
                        ts.offscreenGraphics.setColor(0xffffff);
                        ts.offscreenGraphics.fillRect(0, 0, 240, 432);
                        ts.titleSprite.drawAnimation(ts.offscreenGraphics, 0, 120, 216, 0, 0, 0);
                        // Alpha is step*25, so the title fades out over 10 frames from 250 down to
                        // 25.
                        drawFadedImage(tg, ts.offscreenImage, step * 25, 0, 0);
                        break;
                    }

                    case 5: // '\005'
                    {
                        int step = transitionStep;
                        boolean reverse = transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        if (reverse) {
                            tg.drawImage(ts.bgImage, 0, 0, 0);
                        } else {
                            tg.drawImage(ts.bgImage, 0, 0, 0);
                            // Entering fades stage backgrounds[stageIndex] in from slot 6 frames 1
                            // to 8 as the step falls, and step 10 shows it in full.
                            if (1 < step && step < 10) {
                                ts.drawFadeFrame(tg, step - 1, 6);
                            } else if (step == 10) {
                                tg.drawImage(ts.stageBackgrounds[ts.stageIndex], 0, 0, 0);
                            }
                        }
                        break;
                    }

                    case 6: // '\006'
                    {
                        int step = transitionStep;
                        boolean reverse = transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        if (reverse) {
                            tg.drawImage(ts.bgImage, 0, 0, 0);
                            ts.spinnerSprite.drawFrame(ts.hostGraphics, 0, ts.frameCounter % 9, 120, 216, 0, 0, 0);
                            // Leaving walks slot 6 from frame 1 to 8 as the step falls from 8 to
                            // 1.
                            if (step > 0 && step < 9) {
                                ts.drawFadeFrame(tg, 10 - step - 1, 6);
                            } else if (step == 0) {
                                tg.drawImage(ts.stageBackgrounds[0], 0, 0, 0);
                            }
                        } else {
                            ts.drawBackground(tg, true);
                        }
                        break;
                    }

                    case 9: // '\t'
                    {
                        int step = transitionStep;
                        boolean reverse = transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        tg.setClip(0, 0, 240, 432);
                        tg.drawImage(ts.stageBackgrounds[ts.stageIndex], 0, 0, 0);
                        // Leaving fades the stage icon out through slot 8; entering fades it in,
                        // and steps 0 and 1 show it solid.
                        if (reverse) {
                            if (1 < step && step < 10) {
                                ts.drawFadeFrameAt(tg, step - 1, 8, 120, 52, 17);
                            } else if (step == 10) {
                                tg.drawImage(ts.stageIcons[ts.stageIndex], 120, 52, 17);
                            } else if (step == 1) {
                                ts.fadeCache[8] = null;
                            }
                        } else if (1 < step && step < 10) {
                            ts.drawFadeFrameAt(tg, 10 - step, 8, 120, 52, 17);
                        } else if (step < 2) {
                            tg.drawImage(ts.stageIcons[ts.stageIndex], 120, 52, 17);
                        }
                        // Both score tables have 10 entries, so the buttons only move on steps 0
                        // to 9. Entering reads the tables from the end, so the buttons rise into
                        // place.
                        if (step < ts.scoreTableA.length) {
                            ts.drawCenteredText(tg, null, 120, ts.scoreTableA[reverse ? step : 10 - step] + 50);
                            ts.drawCenteredText(tg, null, 120, ts.scoreTableB[reverse ? step : 10 - step] + 50);
                        }
                        int i = reverse ? step - 1 : 15 - step;
                        // The soft key drops by 30/(i+1) px. For example, i = 0 pushes it 30 px
                        // below the edge, and i = 14 just 2 px.
                        ts.drawRightSoftKey(tg, ts.getText(3), 30 / (i + 1));
                        break;
                    }

                    // Option menu slide: the overlay fades in over 7 steps only on a fresh entry,
                    // and items slide in from above one after another.
                    case 11: // '\013'
                    {
                        int step = transitionStep;
                        boolean reverse = transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        ts.listIndex = 0;
                        tg.drawImage(ts.stageBackgrounds[ts.stageIndex], 0, 0, 0);
                        ts.ensureCanvasBuffer();
                        // Same layout rule as drawMenu. For 5 items, 216 - 90 + 30 = 156 is the
                        // first row.
                        int y = 216 - (30 * (ts.optionMenuItems.length + 1) >> 1) + 30;
                        int idx = 0;
                        if (reverse) {
                            if (ts.wasMainMenu && step > 0 && step < 7) {
                                ts.drawFadeFrame(tg, step, 7);
                            } else if (!ts.wasMainMenu || step == 7) {
                                ts.drawFadeFrame(tg, 6, 7);
                            }
                        } else {
                            if (ts.wasMainMenu && step > 0 && step < 7) {
                                ts.drawFadeFrame(tg, 7 - step, 7);
                            } else if (!ts.wasMainMenu || step == 0) {
                                ts.drawFadeFrame(tg, 6, 7);
                            }
                        }
                        // Entering goes from idx 6 down to 0 and leaving from 0 up to 6; the
                        // idx<<1 column makes each step cover two columns of slideTable. For
                        // example, idx 6 lifts row 4 by 200 px and idx 0 lifts only row 0, by 8
                        // px.
                        idx = reverse ? 7 - step : step - 1;
                        for (int i = 0; i < ts.optionMenuItems.length; i++) {
                            ts.drawButton(tg, null, 120, y + 30 * i - slideTable[i][idx << 1], false);
                        }
                        ts.drawRightSoftKey(tg, ts.getText(3), 30 / ((7 - idx) + 1));
                        break;
                    }

                    case 13: // '\r'
                    {
                        int step = transitionStep;
                        boolean reverse = transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        if (reverse) {
                            ts.drawBackground(tg, true);
                        } else {
                            tg.setClip(0, 0, 240, 432);
                            tg.setColor(0xffffff);
                            tg.fillRect(0, 0, 240, 432);
                            if (1 < step && step < 14) {
                                ts.drawFadeFrame(tg, 15 - step, 0);
                            } else if (step == 1) {
                                tg.drawImage(ts.bgImage, 0, 0, 0);
                            }
                        }
                        // Leaving the mode list walks columns 0 to 14 as the step falls, lifting
                        // the items away. The list must have at most seven labels, since
                        // slideTable has seven rows.
                        int i = reverse ? step - 1 : 15 - step;
                        int y2 = 216 - (30 * (ts.modeLabels.length + 1) >> 1) + 30;
                        for (int i1 = 0; i1 < ts.modeLabels.length; i1++) {
                            ts.drawCenteredText(tg, null, 120, y2 + 30 * i1 - slideTable[i1][slideTable[i1].length - (i + 1)]);
                        }
                        break;
                    }

                    case 15: // '\017'
                    {
                        int step = transitionStep;
                        boolean reverse = transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        // Without a loaded backdrop for the stage, only bgImage is drawn.
                        if (reverse || ts.stageBackgrounds == null || ts.stageBackgrounds[ts.stageIndex] == null) {
                            tg.drawImage(ts.bgImage, 0, 0, 0);
                        } else {
                            Image bg = ts.bgImage;
                            Image thumb = ts.stageBackgrounds[ts.stageIndex];
                            // The stage background fades in over bgImage with alpha step*25, so
                            // entering starts near opaque at 250 and ends at 25.
                            int offset = step * 25;
                            Image thumbImg = thumb;
                            Image bgImg = bg;
                            Graphics tg2 = tg;
                            tg2.drawImage(bgImg, 0, 0, 0);
                            drawFadedImage(tg2, thumbImg, offset, 0, 0);
                        }
                        break;
                    }

                    case 16: // '\020'
                    {
                        int step = transitionStep;
                        boolean reverse = transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        tg.setClip(0, 0, 240, 432);
                        tg.setColor(0xffffff);
                        tg.fillRect(0, 0, 240, 432);
                        ts.offscreenGraphics.setClip(0, 0, 240, 432);
                        tg.setColor(0xffffff);
                        ts.offscreenGraphics.fillRect(0, 0, 240, 432);
                        ts.offscreenGraphics.drawImage(ts.carrierLogo, 120, 216, 3);
                        // Entering raises alpha from 0 to 225 and leaving lowers it from 250 to
                        // 25, each in steps of 25.
                        drawFadedImage(tg, ts.offscreenImage, 25 * (reverse ? step : 10 - step), 0, 0);
                        break;
                    }

                    case 20: // '\024'
                        // Stage select leaves by sliding its thumbnails right and enters by
                        // sliding them back; see drawSlideMenu.
                        st.drawSlideMenu(gfx6, st.transitionStep, st.transitionDirection == 1);
                        break;

                    case 22: // '\026'
                    {
                        int step = st.transitionStep;
                        boolean reverse = st.transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        // Resets the two-entry selection each time this transition runs.
                        menuSel = 1;
                        tg.drawImage(ts.stageBackgrounds[ts.stageIndex], 0, 0, 0);
                        ts.ensureCanvasBuffer();
                        int i = reverse ? step - 1 : 15 - step;
                        ts.drawFadeFrame(tg, 6, 7);
                        ts.drawCenteredText(tg, null, 120, ts.slideOffsetA[i] + 55);
                        ts.drawCenteredText(tg, null, 120, ts.slideOffsetB[i] + 55);
                        ts.drawRightSoftKey(tg, ts.getText(3), 30 / (i + 1));
                        break;
                    }

                    case 23: // '\027'
                    {
                        int step = st.transitionStep;
                        boolean reverse = st.transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        tg.drawImage(ts.stageBackgrounds[ts.stageIndex], 0, 0, 0);
                        ts.ensureCanvasBuffer();
                        int i = reverse ? step - 1 : 10 - step;
                        ts.drawFadeFrame(tg, 6, 7);
                        ts.drawRightSoftKey(tg, ts.getText(3), 30 / (i + 1));
                        break;
                    }

                    case 24: // '\030'
                    {
                        int step = st.transitionStep;
                        boolean reverse = st.transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        st.listIndex = 1;
                        tg.drawImage(ts.stageBackgrounds[ts.stageIndex], 0, 0, 0);
                        ts.ensureCanvasBuffer();
                        int i = reverse ? step - 1 : 10 - step;
                        ts.drawFadeFrame(tg, 6, 7);
                        ts.drawCenteredText(tg, null, 120, ts.slideOffsetA[i] + 55);
                        ts.drawCenteredText(tg, null, 120, ts.slideOffsetB[i] + 55);
                        ts.drawRightSoftKey(tg, ts.getText(3), 30 / (i + 1));
                        break;
                    }

                    case 25: // '\031'
                    {
                        int step = st.transitionStep;
                        boolean reverse = st.transitionDirection == 1;
                        Graphics tg = gfx6;
                        GameState ts = st;
                        int y3 = 216 - (30 * (ts.modeLabels.length + 1) >> 1) + 30;
                        tg.drawImage(ts.stageBackgrounds[ts.stageIndex], 0, 0, 0);
                        ts.ensureCanvasBuffer();
                        int i = reverse ? step - 1 : 15 - step;
                        ts.drawFadeFrame(tg, 6, 7);
                        for (int i2 = 0; i2 < ts.modeLabels.length; i2++) {
                            ts.drawCenteredText(tg, null, 120, y3 + 30 * i2 - slideTable[i2][slideTable[i2].length - (i + 1)]);
                        }
                        ts.drawRightSoftKey(tg, ts.getText(3), 30 / (i + 1));
                        break;
                    }
                    }
                    // The step is checked only after drawing, so each half draws steps from its
                    // duration down to 1.
                    st.transitionStep--;
                    if (st.transitionStep == 0) {
                        if (st.transitionDirection == 1) {
                            // first half done: run the incoming screen's half backwards
                            int target = st.transitionToState;
                            GameState ts = st;
                            st.transitionFromState = target;
                            // For example, enterState(11) from state 20 plays 15 frames of the
                            // stage select slide out, then 7 frames of the menu sliding in.
                            ts.transitionStep = stateDuration(target);
                            ts.transitionDirection = -1;
                            ts.transitioning = true;
                            return;
                        }
                        // The first landing on stage select restarts playback and the animation
                        // load, which set pendingSave.
                        switch (st.screenState) {
                        case 20: // '\024'
                            if (!st.pendingSave) {
                                st.saveManager.play(0);
                                st.startTransition(0);
                            }
                            break;
                        }
                        st.transitionDirection = 0;
                        st.transitioning = false;
                        st.screenState = st.transitionFromState;
                        // State 0 has no use for the logo or the scratch buffer, so both are freed
                        // here.
                        if (st.screenState == 0) {
                            GameState ts = st;
                            st.offscreenGraphics = null;
                            ts.offscreenImage = null;
                            st.carrierLogo = null;
                        }
                    }
                }
                break;
            }

            // Two-entry menu reached from the option menu; selecting starts or stops playback at
            // once.
            case 22: // '\026'
            {
                if (repaintNeeded) {
                    modeSelection[0] = 1;
                    modeSelection[1] = 2;
                    g.setClip(0, 0, 240, 432);
                    textFont.setPalette(0);
                    drawCachedBackground(g);
                    repaintNeeded = false;
                    redrawPending = true;
                }
                drawMenu(g, modeSelection, menuSel, 0);
                drawRightSoftKey(g, getText(3), 0);
                updateSoundOptions();
                break;
            }

            // Static text screen: string 85, string 37, the MIDlet-Version property and string 38,
            // drawn once. The exit key returns to the option menu.
            case 23: // '\027'
            {
                if (repaintNeeded) {
                    drawCachedBackground(g);
                    textFont.setPalette(0);
                    textFont.drawMultilineText(g,
                            new StringBuffer().append(getText(85)).append(getText(37))
                            .append(((MIDlet) (GloftGLMH.instance)).getAppProperty("MIDlet-Version")).append(getText(38))
                            .toString(), 120, 216, 3);
                    frameCounter = 0;
                    drawRightSoftKey(g, getText(3), 0);
                    repaintNeeded = false;
                }
                if ((keyPressedEdge & 0x8000) != 0) {
                    repaintNeeded = true;
                    frameCounter = 0;
                    enterState(11);
                }
                break;
            }

            // Two-entry confirm list; item 34 leads to state 26, which ends the app.
            case 24: // '\030'
            {
                if (repaintNeeded) {
                    g.setClip(0, 0, 240, 432);
                    textFont.setPalette(0);
                    drawCachedBackground(g);
                    repaintNeeded = false;
                    redrawPending = true;
                }
                drawMenu(g, pauseMenuItems, listIndex, 36);
                drawRightSoftKey(g, getText(3), 0);
                if ((keyPressedEdge & 0x900) != 0) {
                    if (listIndex == pauseMenuItems.length - 1) {
                        listIndex = 0;
                    } else {
                        listIndex++;
                    }
                    redrawPending = true;
                }
                if ((keyPressedEdge & 0x404) != 0) {
                    if (listIndex == 0) {
                        listIndex = pauseMenuItems.length - 1;
                    } else {
                        listIndex--;
                    }
                    redrawPending = true;
                }
                if ((keyPressedEdge & 0x8000) != 0) {
                    listIndex = 0;
                    enterState(11);
                }
                if ((keyPressedEdge & 0x4020) != 0) {
                    switch (pauseMenuItems[listIndex]) {
                    case 34: // '"'
                        enterState(26);
                        return;

                    case 35: // '#'
                        listIndex = 0;
                        enterState(11);
                        break;
                    }
                }
                break;
            }

            case 25: // '\031'
                drawLevelSelect(g);
                break;

            // Ends the loop, and run then calls host.exitApp.
            case 26: // '\032'
                exitRequested = true;
                quitFlag = true;
                break;

            default:
                return;
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Reads a packed resource: a 2-byte little-endian count, count 4-byte little-endian offsets,
     * then the records back to back. Because records are read in order right after the header,
     * only offset differences matter; offsets 0, 100, 106 give a 100-byte record 0 and a 6-byte
     * record 1. Any exception is swallowed, leaving the tables partly filled.
     */
    private void loadTextData(String filename, boolean release) {
        // Frees any previous file first, so only one record file is held at a time.
        releaseData();
        try {
            // Absolute resource paths resolve from the root of the class path, whichever class
            // does the lookup.
            dataStream = "a".getClass().getResourceAsStream(filename);
            // header: record count, then one little-endian offset per record
            dataCount = dataStream.read() & 0xff;
            dataCount += (dataStream.read() & 0xff) << 8;
            recordOffsets = new int[dataCount];
            for (int i = 0; i < dataCount; i++) {
                recordOffsets[i] = dataStream.read() & 0xff;
                recordOffsets[i] += (dataStream.read() & 0xff) << 8;
                recordOffsets[i] += (dataStream.read() & 0xff) << 16;
                recordOffsets[i] += (dataStream.read() & 0xff) << 24;
            }

            recordCache = new byte[dataCount][];
            for (int j = 0; j < dataCount - 1; j++) {
                int size = recordOffsets[j + 1] - recordOffsets[j];
                // Zero-length records keep a null entry, and readData reports them as null.
                if (size > 0) {
                    byte record[] = new byte[size];
                    new DataInputStream(dataStream).readFully(record);
                    recordCache[j] = record;
                }
            }

            dataStream.close();
            dataStream = null;
            System.gc();
        }
        catch (Exception ex) {
        }
        System.gc();
    }

    /**
     * Closes the stream and drops the offsets and cache. Arrays that callers have already taken
     * stay valid.
     */
    private void releaseData() {
        if (dataStream != null) {
            try {
                dataStream.close();
                dataStream = null;
            }
            catch (Exception ex) {
            }
        }
        recordOffsets = null;
        recordCache = null;
        dataCount = 0;
        System.gc();
    }

    /**
     * Drops one cached record so it can be collected once callers no longer hold it.
     */
    private void releaseRecord(int index) {
        if (index < 0 || index >= dataCount - 1 || recordCache == null) {
            return;
        }
        recordCache[index] = null;
    }

    /**
     * Returns null for an out-of-range or empty record. With a cache it returns the cached array
     * itself, not a copy. Otherwise it reads forward through dataStream, so a record before
     * dataNext can no longer be read. A short or failed read gives null.
     */
    private byte[] readData(int index, boolean keepCache) {
        if (index < 0 || index >= dataCount - 1) {
            return null;
        }
        int size = recordOffsets[index + 1] - recordOffsets[index];
        if (size == 0) {
            return null;
        }
        if (recordCache != null) {
            return recordCache[index];
        }
        byte result[] = null;
        try {
            // Uncached reading only moves forward through the stream.
            if (index < dataNext) {
                return null;
            }
            // Skips the bytes between the current position and the record. For example, with
            // dataNext 1 and index 3 it skips offsets[3] - offsets[1].
            int skip = recordOffsets[index] - recordOffsets[dataNext];
            if (skip > 0) {
                dataStream.skip(skip);
            }
            result = new byte[size];
            new DataInputStream(dataStream).readFully(result);
            dataNext = index + 1;
        }
        catch (Exception ex) {
            result = null;
        }
        System.gc();
        return result;
    }

    /**
     * Loads the current mode's strings from "/d4": record 2*modeIndex holds the string bytes and
     * the next record holds an optional offset table. For modeIndex 1 these are records 2 and 3.
     */
    private void buildTextTables() {
        loadTextData("/d4", true);
        byte data[] = readData(modeIndex << 1, false);
        byte offsets[] = readData((modeIndex << 1) + 1, false);
        textBytes = data;
        if (offsets != null) {
            // The table starts with a 2-byte little-endian count, followed by one 2-byte
            // little-endian end offset per string.
            int count = offsets[0] & 0xff | (offsets[1] & 0xff) << 8;
            textOffsets = new short[count];
            int i = 2;
            for (int g = 0; g < count; g++) {
                // Java evaluates operands left to right, so the first i++ reads the low byte and
                // the second the high byte.
                textOffsets[g] = (short) ((offsets[i++] & 0xff) + ((offsets[i++] & 0xff) << 8));
            }

        } else {
            // no offset table: strings are zero-terminated
            int count = 0;
            for (int k = 0; k < textBytes.length; k++) {
                if (textBytes[k] == 0) {
                    count++;
                }
            }

            textOffsets = new short[count];
            int j = 0;
            for (int l = 0; l < textBytes.length; l++) {
                if (textBytes[l] == 0) {
                    // Stores the position just past each zero, the same form that getText expects
                    // from a table.
                    textOffsets[j++] = (short) (l + 1);
                }
            }
        }
        // textBytes keeps its own reference, so releasing the records only frees the offset table
        // and the cache slots.
        releaseRecord(modeIndex << 1);
        releaseRecord((modeIndex << 1) + 1);
        releaseData();
    }

    /**
     * Returns string index using the previous end as its start. For example, with offsets {6, 12},
     * string 0 is bytes 0 to 4 and string 1 is bytes 6 to 10, leaving out each terminating byte.
     * Out-of-range indices and empty strings give "", and a decoding failure gives "00".
     */
    private String getText(int index) {
        if (index < 0 || index >= textOffsets.length) {
            return "";
        }
        int start = index == 0 ? 0 : textOffsets[index - 1] & 0xffff;
        int end = textOffsets[index] & 0xffff;
        int length = end - start - 1;
        if (length == 0) {
            return "";
        }
        try {
            return new String(textBytes, start, length, "UTF-8");
        }
        catch (Exception ex) {
        }
        return "00";
    }

    /**
     * Turns newlines into spaces and lets the font reflow the text to maxWidth. If a later step
     * fails, the flattened text is returned.
     */
    private String wrapTextToWidth(String text, int maxWidth) {
        try {
            text = text.replace('\n', ' ');
            char chars[] = new char[text.length()];
            text.getChars(0, chars.length, chars, 0);
            chars = textFont.wrapText(chars, maxWidth);
            return new String(chars);
        }
        catch (Exception ex) {
        }
        return text;
    }

    /**
     * Replaces, not adds to, the mask, so a new key takes over from one still held.
     */
    protected final void keyPressed(int keyCode) {
        keyDown = keyToMask(keyCode);
    }

    /**
     * A repeat behaves like a fresh press; paint still acts only if the mask changed since the
     * last frame.
     */
    protected final void keyRepeated(int keyCode) {
        keyDown = keyToMask(keyCode);
    }

    /**
     * If paint has already seen the key held, the release applies at once. Otherwise it waits in
     * keyUp until after the next edge is computed, so a quick tap still registers one press.
     */
    protected final void keyReleased(int keyCode) {
        int mask = keyToMask(keyCode);
        if ((keyHeld & mask) != 0) {
            keyDown &= ~mask;
            return;
        } else {
            keyUp |= mask;
            return;
        }
    }

    /**
     * Folds negative key codes to positive ones, so -7 and 7 map to the same bit. Digits '0' to
     * '9' take bits 0 to 9, '*' and '#' take higher bits, codes 1 to 7 take their own bits, and
     * any other code gives 0.
     */
    private static int keyToMask(int keyCode) {
        if (keyCode < 0) {
            keyCode *= -1;
        }
        switch (keyCode) {
        case 48: // '0'
            return 1;

        case 49: // '1'
            return 2;

        case 50: // '2'
            return 4;

        case 51: // '3'
            return 8;

        case 52: // '4'
            return 0x10;

        case 53: // '5'
            return 0x20;

        case 54: // '6'
            return 0x40;

        case 55: // '7'
            return 0x80;

        case 56: // '8'
            return 256;

        case 57: // '9'
            return 0x200;

        case 42: // '*'
            return 0x20000;

        case 35: // '#'
            return 0x40000;

        case 7: // '\007'
            return 32768;

        case 5: // '\005'
            return 16384;

        case 2: // '\002'
            return 2048;

        case 1: // '\001'
            return 1024;

        case 6: // '\006'
            return 0x10000;

        case 3: // '\003'
            return 4096;

        case 4: // '\004'
            return 8192;

        default:
            return 0;
        }
    }

    /**
     * Loads or saves GloftGLMH.savedState as the single byte of the first record in store "jb".
     * Loading an empty store throws InvalidRecordIDException on nextRecordId and returns false.
     * The finally block destroys the enumeration and closes the store on every path.
     */
    private boolean syncRecordStore(boolean save) {
        RecordStore rs = null;
        RecordEnumeration enum1 = null;
        try {
            rs = RecordStore.openRecordStore("jb", true);
            enum1 = rs.enumerateRecords(null, null, false);
            if (save) {
                try {
                    byte d[] = new byte[1];
                    // Only the low 8 bits are stored, and loading reads them back as a signed
                    // byte.
                    d[0] = (byte)GloftGLMH.savedState;
                    if (enum1.hasNextElement()) {
                        // Overwrites the existing record, so the store keeps a single record.
                        rs.setRecord(enum1.nextRecordId(), d, 0, d.length);
                    } else {
                        rs.addRecord(d, 0, d.length);
                    }
                    return true;
                }
                 catch (Exception e) {
                    enum1.reset();
                    return true;
                }
            } else {
                try {
                    GloftGLMH.savedState = rs.getRecord(enum1.nextRecordId())[0];
                    return true;
                }
                catch (InvalidRecordIDException e) {
                    enum1.reset();
                    return false;
                }
            }
        }
         catch(RecordStoreException e) {
        }
        catch(Exception e) {
            e.printStackTrace();
            return false;
        }
         finally {
            if (enum1 != null) {
                enum1.destroy();
            }
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (RecordStoreException e) {
                }
            }
            System.gc();
        }
        return false;
    }

    /**
     * Draws the left soft key label at the bottom-left corner.
     */
    private void drawLeftSoftKey(Graphics g, String label, int yOff) {
        // option1Selected is the pointer highlight, which picks frame 1. yOff pushes the key down
        // during transitions, and anchor 36 is BOTTOM|LEFT.
        boolean flag = option1Selected;
        int yy = yOff;
        String s1 = label;
        Graphics gfx = g;
        GameState self = this;
        self.menuSprite.drawAnimation(gfx, flag ? 1 : 0, 0, yy + 432, 0, 0, 0);
        self.textFont.setPalette(0);
        self.textFont.drawText(gfx, s1, 5, yy + 427, 36);
    }

    /**
     * Right-hand counterpart: frame 3 when highlighted, label anchored BOTTOM|RIGHT (40) at x 235.
     */
    private void drawRightSoftKey(Graphics g, String label, int yOff) {
        boolean flag = okPressed;
        int yy = yOff;
        String s1 = label;
        Graphics gfx = g;
        GameState self = this;
        self.menuSprite.drawAnimation(gfx, flag ? 3 : 2, 240, yy + 432, 0, 0, 0);
        self.textFont.setPalette(0);
        self.textFont.drawText(gfx, s1, 235, yy + 427, 40);
    }

    /**
     * Draws an unselected button centred at x 120, whatever x is passed. A null text draws the
     * bare button, as the transitions do.
     */
    private void drawCenteredText(Graphics g, String text, int x, int y) {
        drawButton(g, text, 120, y, false);
    }

    /**
     * Frame 9 marks the selected button and 8 an ordinary one; the label is centred on it both
     * ways (anchor 3).
     */
    private void drawButton(Graphics g, String text, int x, int y, boolean selected) {
        menuSprite.drawAnimation(g, selected ? 9 : 8, x, y, 0, 0, 0);
        if (text != null) {
            textFont.setPalette(0);
            textFont.drawText(g, text, x, y, 3);
        }
    }

    /**
     * Draws bgImage centred (anchor 3), which covers the 240x432 screen. It loads "/bk1" if the
     * image is still missing, and ignores failures.
     */
    private void drawBackground(Graphics g,  boolean redraw) {
        try {
            if (bgImage == null) {
                bgImage = Image.createImage("/bk1");
            }
            g.setClip(0, 0, 240, 432);
            g.drawImage(bgImage, 120, 216, 3);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Lays out items 30 px apart, centred on y 216. For 6 items the block is 210 px and startY =
     * 216 - 105 + 30 = 141. A title adds 24 px and moves items down 15. Only the selected and the
     * previously selected labels are repainted unless lastSelected is -1.
     */
    private void drawMenu(Graphics g, int items[], int selectedIdx, int titleIdx) {
        String s[] = new String[items.length];
        for (int i = 0; i < items.length; i++) {
            s[i] = getText(items[i]);
        }

        String title = titleIdx >= 0 ? getText(titleIdx) : null;
        Graphics g1 = g;
        int selected = selectedIdx;
        String menuItems[] = s;
        int lineH = 30;
        int blockH = lineH * (menuItems.length + 1);
        int startY = 216 - (blockH >> 1) + lineH;
        String titleStr = title;
        GameState s1 = this;
        int h = blockH;
        if (titleStr != null) {
            h += 24;
            startY += 15;
        }
        // The option menu's sub-screens repaint the darkened stage background; other screens use
        // bgImage.
        if (s1.repaintNeeded) {
            if (s1.screenState == 11 || s1.screenState == 22 || s1.screenState == 23 || s1.screenState == 24 || s1.screenState == 25) {
                s1.drawCachedBackground(g1);
            } else {
                g1.drawImage(s1.bgImage, 0, 0, 0);
            }
            s1.repaintNeeded = false;
            s1.redrawPending = true;
        }
        if (s1.redrawPending) {
            s1.textFont.setPalette(0);
            if (titleStr != null) {
                // Clears just the 20 px title strip before redrawing the title over it.
                g1.setClip(0, 216 - (h >> 1) + 15, 240, 20);
                if (s1.screenState == 11 || s1.screenState == 22 || s1.screenState == 23 || s1.screenState == 24 || s1.screenState == 25) {
                    s1.drawCachedBackground(g1);
                } else {
                    g1.drawImage(s1.bgImage, 0, 0, 0);
                }
                g1.setClip(0, 0, 240, 432);
                s1.textFont.drawText(g1, titleStr, 120, 216 - (h >> 1) + 15, 17);
            }
            for (int j = 0; j < menuItems.length; j++) {
                if (j == selected) {
                    String s2 = menuItems[j];
                    int y = startY + lineH * j;
                    s1.drawButton(g1, s2, 120, y, true);
                } else if (s1.lastSelected == -1 || (s1.lastSelected != selected && s1.lastSelected == j)) {
                    String s3 = menuItems[j];
                    int k = startY + lineH * j;
                    s1.drawCenteredText(g1, s3, 120, k);
                }
            }
            s1.lastSelected = selected;
            s1.redrawPending = false;
        }
    }

    /**
     * Draws topRows bands, each as 20 lines at y 206 to 225 in that band's colour. Each later band
     * is inset by about 20 px more, so it sits inside the earlier ones. bottomRows*10 widens every
     * band on both sides, and a row is skipped where its edges cross.
     */
    private void drawWaveBars(Graphics g, int topRows, int bottomRows) {
        int offIdx = 0;
        for (int i = 0; i < topRows; i++) {
            g.setColor(palette[i]);
            for (int r = 0; r < 20; r++) {
                int x1 = waveOffsets[offIdx++] - bottomRows * 10;
                int x2 = 240 - waveOffsets[offIdx++] + bottomRows * 10;
                if (x1 < x2) {
                    g.drawLine(x1, r + 206, x2, r + 206);
                }
            }
        }
    }

    /**
     * Shows the carrier logo on the first call and returns true once it has been called 50 times.
     */
    private boolean drawLoadingProgress(Graphics g, int frames) {
        if (imageLoadCount == 0) {
            try {
                g.setClip(0, 0, 240, 432);
                g.drawImage(carrierLogo, 120, 216, 3);
            }
            catch (Exception ex) {
            }
        }
        imageLoadCount++;
        if (imageLoadCount < 50) {
            return false;
        }
        return true;
    }

    /**
     * Mode list: the up and down masks wrap modeIndex, and select saves the choice, rebuilds the
     * strings in the new mode and moves on. The first run (state 13) goes to state 0, while state
     * 25 returns to the option menu.
     */
    private void drawLevelSelect(Graphics g) {
        // Title and soft key strings are chosen per mode: 47 plus the index for the title, 71 plus
        // the index for the key.
        int textIdx = modeTextIndex(modeIndex);
        if (repaintNeeded) {
            if (screenState == 25) {
                drawCachedBackground(g);
            } else {
                drawBackground(g, true);
            }
            repaintNeeded = false;
            redrawPending = true;
        }
        g.setClip(0, 0, 240, 432);
        drawMenu(g, modeLabels, modeIndex, textIdx + 47);
        textFont.setPalette(0);
        if (screenState != 13) {
            drawRightSoftKey(g, getText(textIdx + 71), 0);
        }
        if ((keyPressedEdge & 0x900) != 0) {
            modeIndex = ++modeIndex % modeNames.length;
            redrawPending = true;
            return;
        }
        if ((keyPressedEdge & 0x404) != 0) {
            if (--modeIndex < 0) {
                modeIndex = modeNames.length - 1;
            }
            redrawPending = true;
            return;
        }
        // On the first run the exit key only forces a repaint, so it cannot leave this list.
        if ((keyPressedEdge & 0x8000) != 0) {
            if (screenState == 25) {
                enterState(11);
            }
            repaintNeeded = true;
            return;
        }
        if ((keyPressedEdge & 0x4020) != 0) {
            GloftGLMH.savedState = modeIndex;
            GloftGLMH.pendingUrl = modeNames[modeIndex];
            // Saves before the tables are rebuilt, so the choice persists even if the rebuild
            // fails.
            syncRecordStore(true);
            if (screenState != 25) {
                enterState(0);
            } else {
                enterState(11);
                repaintNeeded = true;
            }
            buildTextTables();
        }
    }

    private void buildModeLabels() {
        modeLabels = new int[modeNames.length];
        for (int i = 0; i < modeNames.length; i++) {
            // For example, "BR" maps to 1, giving label 56.
            modeLabels[i] = 55 + modeTextIndex(i);
        }
    }

    /**
     * Maps a mode code to its block of strings; any unlisted code maps to 0.
     */
    private static int modeTextIndex(int index) {
        String code = modeNames[index];
        if (code.equals("SP")) {
            return 0;
        }
        if (code.equals("BR")) {
            return 1;
        }
        if (code.equals("EN")) {
            return 2;
        }
        if (code.equals("DE")) {
            return 3;
        }
        if (code.equals("FR")) {
            return 4;
        }
        if (code.equals("IT")) {
            return 5;
        }
        if (code.equals("PU")) {
            return 6;
        }
        if (code.equals("RU")) {
            return 7;
        }
        return 0;
    }

    /**
     * Input for the first-run two-entry menu. Select (0x14020) stores whether entry 0 was chosen
     * in GloftGLMH.started, then starts the loading screen and frees fade slot 0.
     */
    private void updateSoundMenu() {
        if ((keyPressedEdge & 0x900) != 0) {
            menuSel = ++menuSel % modeSelection.length;
            redrawPending = true;
            return;
        }
        if ((keyPressedEdge & 0x404) != 0) {
            if (--menuSel < 0) {
                menuSel = modeSelection.length - 1;
            }
            redrawPending = true;
            return;
        }
        if ((keyPressedEdge & 0x8000) != 0) {
            if (!useIntroImage) {
                repaintNeeded = true;
                return;
            }
        } else if ((keyPressedEdge & 0x14020) != 0) {
            // The assignment happens inside the test, so started is set before the stop is
            // considered.
            if (!(GloftGLMH.started = menuSel == 0) && !useIntroImage) {
                try {
                    saveManager.stop();
                }
                catch (Exception ex) {
                }
            }
            repaintNeeded = true;
            enterState(6);
            fadeCache[0] = null;
            fadeCache[0] = null;
            System.gc();
        }
    }

    /**
     * Input for the option menu's two-entry screen. Choosing entry 0 plays the current stage at
     * once; the other entry stops it.
     */
    private void updateSoundOptions() {
        if ((keyPressedEdge & 0x900) != 0) {
            menuSel = ++menuSel % modeSelection.length;
            redrawPending = true;
            return;
        }
        if ((keyPressedEdge & 0x404) != 0) {
            if (--menuSel < 0) {
                menuSel = modeSelection.length - 1;
            }
            redrawPending = true;
            return;
        }
        if ((keyPressedEdge & 0x8000) != 0) {
            enterState(11);
            return;
        }
        if ((keyPressedEdge & 0x4020) != 0) {
            if (!(GloftGLMH.started = menuSel == 0)) {
                try {
                    saveManager.stop();
                }
                catch (Exception ex) {
                }
            } else {
                saveManager.play(stageIndex);
            }
            enterState(11);
        }
    }

    /**
     * Builds, once per run, a canvas-sized image of opaque black pixels. It must exist before fade
     * slot 7 or drawCachedBackground is used, since both take their size from it.
     */
    private void ensureCanvasBuffer() {
        try {
            if (blurImage == null) {
                // opaque black, screen sized
                blurPixels = new int[getWidth() * getHeight()];
                for (int i = 0; i < blurPixels.length; i++) {
                    blurPixels[i] = 0xff000000;
                }
                blurImage = Image.createRGBImage(blurPixels, getWidth(), getHeight(), true);
            }
        }
        catch (Exception ex) {
        }
    }

    /**
     * Composes the darkened background only once. It needs blurImage and
     * stageBackgrounds[stageIndex] to exist already.
     */
    private void drawCachedBackground(Graphics g) {
        if (cachedBackground == null) {
            cachedBackground = Image.createImage(blurImage.getWidth(), blurImage.getHeight());
            Graphics cg = cachedBackground.getGraphics();
            cg.drawImage(stageBackgrounds[stageIndex], 0, 0, 0);
            drawFadeFrame(cg, 6, 7);
        }
        g.drawImage(cachedBackground, 0, 0, 0);
    }

    /**
     * Stage title screen: icon and two buttons, with up or down switching between them. Select
     * goes to state 5 or 15 after freeing every fade slot except 8, which the leaving transition
     * still reads, and rebuilding slot 6 for the stage.
     */
    private void drawTitleMenu(Graphics g) {
        g.setClip(0, 0, 240, 432);
        g.drawImage(stageBackgrounds[stageIndex], 0, 0, 0);
        g.drawImage(stageIcons[stageIndex], 120, 52, 17);
        drawButton(g, getText(40), 120, 260, toggleIndex == 0);
        drawButton(g, getText(41), 120, 290, toggleIndex == 1);
        drawRightSoftKey(g, getText(3), 0);
        if ((keyPressedEdge & 0x8000) != 0) {
            enterState(20);
            toggleIndex = 1;
            return;
        }
        if ((keyPressedEdge & 0x14020) != 0) {
            if (GloftGLMH.started) {
                try {
                    saveManager.stop();
                }
                catch (Exception ex) {
                }
            }
            if (toggleIndex == 0) {
                enterState(5);
            } else {
                enterState(15);
            }
            for (int i = 0; i < fadeCache.length; i++) {
                if (i != 8) {
                    fadeCache[i] = null;
                }
            }
            buildFadeFrames(stageBackgrounds[stageIndex], 10, 6);
            return;
        }
        if ((keyPressedEdge & 0x404) != 0 || (keyPressedEdge & 0x900) != 0) {
            toggleIndex ^= 1;
        }
    }

    /**
     * Waiting screen before a stage. It sleeps 125 ms per frame, and once the counter passes 20,
     * roughly 2.6 s, it records the stage in GloftGLMH.savedProgress and asks the host for that
     * stage's screen.
     */
    private void drawSplash(Graphics g) {
        g.setClip(0, 0, 240, 432);
        g.drawImage(bgImage, 0, 0, 0);
        repaintNeeded = false;
        spinnerSprite.drawFrame(g, 0, frameCounter++ % 9, 120, 216, 0, 0, 0);
        textFont.setPalette(0);
        textFont.drawText(g, getText(8), 120, 380, 17);
        textFont.setPalette(0);
        textFont.drawMultilineText(g, wrapTextToWidth(getText(45), 238), 120, 54, 17);
        if (frameCounter > 20) {
            GloftGLMH.savedProgress = stageIndex;
            try {
                switch (stageIndex + 1) {
                case 1: // '\001'
                    host.showFirstScreen();
                    break;

                case 2: // '\002'
                    host.showSecondScreen();
                    break;

                case 3: // '\003'
                    host.showThirdScreen();
                    break;

                case 4: // '\004'
                    host.showFourthScreen();
                    break;
                }
            }
            catch (Exception ex) {
            }
        } else {
            try {
                Thread.sleep(125L);
            }
            catch (Exception ex) {
            }
        }
    }

    /**
     * Waiting screen before the app exits with a link. The counter rises by 2 per frame (spinner
     * draw and else branch), so it passes 20 on the 11th frame, after about 1.4 s at 125 ms each.
     */
    private void drawIntro(Graphics g) {
        if (repaintNeeded) {
            frameCounter = 0;
            repaintNeeded = false;
        }
        g.setClip(0, 0, 240, 432);
        g.drawImage(bgImage, 0, 0, 0);
        if (spinnerSprite == null) {
            loadSpinner();
        }
        spinnerSprite.drawFrame(g, 0, frameCounter++ % 9, 120, 216, 0, 0, 0);
        textFont.setPalette(0);
        textFont.drawText(g, getText(8), 120, 380, 17);
        if (frameCounter > 20) {
            pendingExitCode = stageIndex;
            exitRequested = true;
            return;
        } else {
            frameCounter++;
            try {
                Thread.sleep(125L);
            }
            catch (Exception ex) {
            }
            return;
        }
    }

    /**
     * Title sprite from record 0 of "/d1". Records come from the cache, so the order of reads does
     * not matter.
     */
    private void loadTitleSprite() {
        loadTextData("/d1", true);
        titleSprite = new SpriteSheet();
        titleSprite.load(readData(0, false), 0);
        releaseData();
    }

    private void loadSpinner() {
        if (spinnerSprite == null) {
            loadTextData("/d2", true);
            spinnerSprite = new SpriteSheet();
            spinnerSprite.load(readData(1, false), 0);
            releaseData();
        }
    }

    private void loadMenuSprite() {
        if (menuSprite == null) {
            loadTextData("/d2", true);
            menuSprite = new SpriteSheet();
            menuSprite.load(readData(0, false), 0);
            menuSprite.cachePalette(0, 0, -1, -1);
            releaseData();
        }
    }

    /**
     * Font from "/d1": record 1 is the character map and record 2 the glyph sheet. Palettes 0 and
     * 1 are cached because screens switch between them.
     */
    private void loadTextFont() {
        loadTextData("/d1", true);
        textFont = new SpriteSheet();
        textFont.charMap = readData(1, false);
        textFont.load(readData(2, false), 0);
        textFont.setSpacing(4);
        textFont.cachePalette(0, 0, -1, -1);
        textFont.cachePalette(1, 0, -1, -1);
        releaseData();
    }

    /**
     * Closes the stream even when decoding fails. A missing resource makes createImage throw, and
     * callers catch that.
     */
    Image loadResourceImage(String name) throws java.io.IOException {
        InputStream in = getClass().getResourceAsStream(name);
        try {
            return Image.createImage(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (Exception ex) {
                }
            }
        }
    }

    /**
     * Logo images "/lg1" to "/lg4" become the full-size thumbnails of stages 0 to 3.
     */
    private void loadLogoImage(int index) {
        try {
            thumbnails[index][0] = loadResourceImage(
                    new StringBuffer().append("/lg").append(index + 1).toString());
        }
        catch (Exception ex) {
        }
    }

    private void loadLmgImage() {
        try {
            thumbnails[4][0] = loadResourceImage("/lmg");
        }
        catch (Exception ex) {
        }
    }

    /**
     * If the glow image fails to load, the shine image is not attempted.
     */
    private void loadShineImages() {
        try {
            glowImage = loadResourceImage("/shine_gl");
            shineImage = loadResourceImage("/shine");
        }
        catch (Exception ex) {
        }
    }

    /**
     * Composes stage 4's backdrop from iconSprite drawn with palette 2 and "/bkch1" anchored
     * BOTTOM|LEFT at the bottom edge, then builds its fade frames in slot 5. The palette change
     * stays set on iconSprite.
     */
    private void buildStageBackground() {
        try {
            stageBackgrounds[4] = Image.createImage(240, 432);
            Graphics g = stageBackgrounds[4].getGraphics();
            iconSprite.setPalette(2);
            iconSprite.drawAnimation(g, 0, 0, 212, 0, 0, 0);
            Image img = loadResourceImage("/bkch1");
            g.drawImage(img, 0, 432, 36);
            buildFadeFrames(stageBackgrounds[4], 5, 5);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Loads "/sbg1" to "/sbg4" and builds 5-frame fades in slots 1 to 4, of which only frames 1 to
     * 3 are created.
     */
    private void loadStageBackground(int index) {
        try {
            stageBackgrounds[index] = loadResourceImage(
                    new StringBuffer().append("/sbg").append(index + 1).toString());
            buildFadeFrames(stageBackgrounds[index], 5, index + 1);
        }
        catch (Exception ex) {
        }
    }

    private void loadStageIcon(int index) {
        try {
            stageIcons[index] = loadResourceImage(
                    new StringBuffer().append("/games").append(index + 1).toString());
        }
        catch (Exception ex) {
        }
    }

    /**
     * Makes four nearest-neighbour copies at 1 - 0.1*t of the size for t = 1 to 4. A 100x80 source
     * gives about 90x72 at t = 1, and pixel (x, y) copies source (x*100/90, y*80/72).
     * thumbnails[index][0] must already be loaded.
     */
    private void buildThumbnails(int index) {
        float scaleStep = 0.1F;
        for (int t = 1; t < 5; t++) {
            float scale = (float) (1.0 - scaleStep * t);
            Image src = thumbnails[index][0];
            Image img = src;
            float useScale = scale;
            int newW = img.getWidth();
            int newH = img.getHeight();
            int w, h;
            w = (int) (newW * useScale);
            h = (int) (newH * useScale);
            int scaled[] = new int[w * h];
            newW = img.getWidth();
            newH = img.getHeight();
            int originalPixels[] = new int[newW * newH];
            img.getRGB(originalPixels, 0, newW, 0, 0, newW, newH);
            int y = 0;
            for (; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    scaled[x + y * w] = originalPixels[(x * newW) / w + ((y * newH) / h) * newW];
                }

            }

            img = Image.createRGBImage(scaled, w, h, true);
            thumbnails[index][t] = img;
        }
    }

    private void loadShadow() {
        try {
            shadowImage = loadResourceImage("/shadow");
        }
        catch (Exception ex) {
        }
    }

    private void loadLeftBar() {
        try {
            leftBarImage = loadResourceImage("/leftbar");
        }
        catch (Exception ex) {
        }
    }

    /**
     * Stage select frame: backdrop, side bar, bobbing arrows, pointer highlights, neighbour
     * thumbnails, and the centre image. During a carousel move it crossfades the backdrops and
     * moves the thumbnails; when idle it cycles the stage animation and blinks the caption.
     */
    private void drawStageSelect(Graphics g) {
        g.setClip(0, 0, 240, 432);
        g.drawImage(stageBackgrounds[stageIndex], 0, 0, 0);
        g.drawImage(leftBarImage, 240, 180, 10);
        // Triangle wave over the 20-frame cycle: 0 up to 10 and back, so the arrows move apart and
        // together.
        int val = frameCounter < 10 ? frameCounter : 20 - frameCounter;
        // Repaints the small areas behind the two arrows before they are drawn at new positions.
        g.setClip(121, 75, 25, 25);
        g.drawImage(stageBackgrounds[stageIndex], 0, 0, 0);
        g.drawImage(leftBarImage, 240, 180, 10);
        g.setClip(121, 170, 25, 25);
        g.drawImage(stageBackgrounds[stageIndex], 0, 0, 0);
        g.drawImage(leftBarImage, 240, 180, 10);
        g.setClip(0, 0, 240, 432);
        int s5 = option3Selected ? 5 : 4;
        menuSprite.drawAnimation(g, s5, 133, 100 - val, 0, 0, 0);
        int s6_val = option2Selected ? 7 : 6;
        menuSprite.drawAnimation(g, s6_val, 133, 170 + val, 0, 0, 0);
        if (toggleA) {
            g.drawImage(shineImage, 200, 50, 17);
        }
        if (toggleB) {
            g.drawImage(shineImage, 188, 170, 17);
        }
        if (toggleC) {
            g.drawImage(shineImage, 200, 213, 17);
        }
        if (toggleD) {
            g.drawImage(glowImage, 175, 95, 17);
        }
        // Neighbours wrap around the five stages, so stage 0's previous stage is 4.
        int prevIdx = wrapIndex(stageIndex, -1, thumbnails.length);
        g.drawImage(thumbnails[prevIdx][4], 200, 60, 17);
        int nextIdx = wrapIndex(stageIndex, 1, thumbnails.length);
        g.drawImage(thumbnails[nextIdx][4], 188, 180, 17);
        int nextnextIdx = wrapIndex(stageIndex, 2, thumbnails.length);
        g.drawImage(thumbnails[nextnextIdx][4], 200, 225, 17);
        g.drawImage(thumbnails[stageIndex][0], 175, 105, 17);
        if (stageIndex <= 3) {
            g.drawImage(shadowImage, 0, 72, 0);
        }
        repaintNeeded = false;
        if (transitionFrames > 0) {
            g.setClip(0, 0, 240, 432);
            g.drawImage(stageBackgrounds[transitionTarget], 0, 0, 0);
            g.drawImage(leftBarImage, 240, 180, 10);
            // Draws the old stage's backdrop fading out over the new one, using slot 1+stageIndex
            // frames 1 to 3 while the count is 2 to 4, and the full old backdrop on the first
            // frame (5).
            if (1 < transitionFrames && transitionFrames < 5) {
                drawFadeFrame(g, transitionFrames - 1, 1 + stageIndex);
            } else if (transitionFrames == 5) {
                g.drawImage(stageBackgrounds[stageIndex], 0, 0, 0);
            }
            // Moving forward, each thumbnail slides one place up the arc. The one leaving the
            // centre shrinks, through scale index 5-transitionFrames, while the target grows from
            // index 4 toward 0.
            if (slideForward) {
                int prevIndex = wrapIndex(transitionTarget, -2, thumbnails.length);
                drawBlinkThumb(g, thumbnails[prevIndex][4], 200, 60, 260, -20, 5 - transitionFrames, 5, 17);
                prevIndex = wrapIndex(transitionTarget, -1, thumbnails.length);
                drawBlinkThumb(g, thumbnails[prevIndex][5 - transitionFrames], 175, 105, 200, 60, 5 - transitionFrames, 5, 17);
                drawBlinkThumb(g, thumbnails[transitionTarget][transitionFrames - 1], 188, 180, 175, 105, 5 - transitionFrames, 5, 17);
                prevIndex = wrapIndex(transitionTarget, 1, thumbnails.length);
                drawBlinkThumb(g, thumbnails[prevIndex][4], 200, 225, 188, 180, 5 - transitionFrames, 5, 17);
                prevIndex = wrapIndex(transitionTarget, 2, thumbnails.length);
                drawBlinkThumb(g, thumbnails[prevIndex][4], 260, 275, 200, 225, 5 - transitionFrames, 5, 17);
            } else {
                int prevIndex = wrapIndex(transitionTarget, -1, thumbnails.length);
                drawBlinkThumb(g, thumbnails[prevIndex][4], 260, -20, 200, 60, 5 - transitionFrames, 5, 17);
                drawBlinkThumb(g, thumbnails[transitionTarget][transitionFrames - 1], 200, 60, 175, 105, 5 - transitionFrames, 5, 17);
                prevIndex = wrapIndex(transitionTarget, 1, thumbnails.length);
                drawBlinkThumb(g, thumbnails[prevIndex][5 - transitionFrames], 175, 105, 188, 180, 5 - transitionFrames, 5, 17);
                prevIndex = wrapIndex(transitionTarget, 2, thumbnails.length);
                drawBlinkThumb(g, thumbnails[prevIndex][4], 188, 180, 200, 225, 5 - transitionFrames, 5, 17);
                prevIndex = wrapIndex(transitionTarget, 3, thumbnails.length);
                drawBlinkThumb(g, thumbnails[prevIndex][4], 200, 225, 260, 275, 5 - transitionFrames, 5, 17);
            }
            // When the count reaches 0 the target becomes current, its playback starts, and stages
            // 0 to 3 restart their animation timer.
            transitionFrames--;
            if (transitionFrames == 0) {
                stageIndex = transitionTarget;
                repaintNeeded = true;
                saveManager.play(stageIndex);
                if (transitionTarget < 4) {
                    resetAnimation();
                }
            }
        } else {
            if (stageIndex < 4) {
                try {
                    // The catch covers index -1 and frames that the loader thread has not
                    // delivered yet.
                    g.drawImage(animFrames[animIndex], 3, 75, 0);
                }
                catch (Exception ex) {
                }
                // Advances the animation every 41 frames (timer 40 down to -1) and loops over
                // frames 0 to 5.
                animTimer--;
                if (animTimer < 0) {
                    animTimer = 40;
                    animIndex++;
                    if (animIndex > 5) {
                        animIndex = 0;
                    }
                }
            }
            if (soundFlag) {
                if (stageIndex <= 3) {
                    g.drawImage(shineImage, 60, 241, 17);
                } else {
                    g.drawImage(glowImage, 60, 105, 17);
                }
            }
            // Shows the caption only on the second half of each 20-frame cycle, so it blinks.
            // Stage 4 uses string 21 at the top, stage 5 string 18, and the others string 15 lower
            // down.
            if (frameCounter >= 10) {
                int textIdx;
                switch (stageIndex) {
                case 4: // '\004'
                    textIdx = 21;
                    break;

                case 5: // '\005'
                    textIdx = 18;
                    break;

                default:
                    textIdx = 15;
                    break;
                }
                g.setClip(0, 0, 240, 432);
                textFont.setPalette(0);
                switch (stageIndex) {
                case 4: // '\004'
                    textFont.drawMultilineText(g, getText(textIdx), 60, 105, 17);
                    break;

                case 5: // '\005'
                    textFont.drawMultilineText(g, getText(textIdx), 60, 105, 3);
                    break;

                default:
                    textFont.drawMultilineText(g, getText(textIdx), 60, 247, 17);
                    break;
                }
            }
        }
        drawLeftSoftKey(g, getText(46), 0);
    }

    /**
     * Draws stage select pushed right by offsetX, used in both halves of its transition. With
     * value = step when entering, step 15 gives lerp(175, 300, 15, 15) - 175 = 125 px and step 1
     * gives 8 px, so the content slides back into place.
     */
    private void drawSlideMenu(Graphics gfx, int step, boolean reverse) {
        int offsetX;
        int value = reverse ? 15 - step : step;
        offsetX = lerp(175, 300, value, 15) - 175;
        gfx.setClip(0, 0, 240, 432);
        gfx.drawImage(stageBackgrounds[stageIndex], 0, 0, 0);
        gfx.drawImage(leftBarImage, 240, 180, 10);
        int i = wrapIndex(stageIndex, -1, thumbnails.length);
        gfx.drawImage(thumbnails[i][4], offsetX + 200, 60, 17);
        i = wrapIndex(stageIndex, 1, thumbnails.length);
        gfx.drawImage(thumbnails[i][4], offsetX + 188, 180, 17);
        i = wrapIndex(stageIndex, 2, thumbnails.length);
        gfx.drawImage(thumbnails[i][4], offsetX + 200, 225, 17);
        gfx.drawImage(thumbnails[stageIndex][0], offsetX + 175, 105, 17);
        if (stageIndex < 4) {
            try {
                if (stageIndex <= 3) {
                    gfx.drawImage(shadowImage, 0 - offsetX, 72, 0);
                }
                gfx.drawImage(animFrames[animIndex], 3 - offsetX, 75, 0);
            }
            catch (Exception ex) {
            }
        }
        int idx = reverse ? step - 1 : 15 - step;
        drawLeftSoftKey(gfx, getText(46), 30 / (idx + 1));
    }

    private void resetAnimation() {
        animTimer = 40;
        animIndex = 0;
    }

    /**
     * A non-zero direction starts a 5-frame carousel move to the wrapped target, stops playback
     * and resets the animation. For targets 0 to 3 it then starts a thread that loads that stage's
     * frames. Direction 0 marks pendingSave and plays the current stage instead.
     */
    private void startTransition(int direction) {
        if (direction != 0) {
            transitionFrames = 5;
            // Wraps over the five backdrops: stage 0 with -1 gives 4, and stage 4 with +2 gives 1.
            transitionTarget = wrapIndex(stageIndex, direction, stageBackgrounds.length);
            slideForward = direction > 0;
            if (transitionTarget < 0) {
                transitionTarget = 5;
            }
            if (transitionTarget > 5) {
                transitionTarget = 0;
            }
            saveManager.stop();
            animTimer = 0;
            animIndex = -1;
        }
        if (transitionTarget < 4) {
            // The loader is given a 1-based stage number and fills the fresh 6-entry animFrames
            // array asynchronously.
            final int i = transitionTarget + 1;
            final GameState self = (this);
            final int frames = 5;
            self.animFrames = new Image[frames + 1];
            Thread t = new Thread(new ImageLoader(self, i));
            try {
                t.start();
            }
            catch (Exception ex) {
            }
        }
        // With direction 0, transitionTarget keeps its previous value (0 at first), so the loader
        // fetches that stage's frames.
        if (direction == 0) {
            pendingSave = true;
            if (transitionTarget < 4) {
                resetAnimation();
            }
            saveManager.play(stageIndex);
        }
    }

    /**
     * Copies the image's pixels and gives every non-zero pixel the given alpha while keeping its
     * colour. Pixels that are 0 stay fully transparent. For example, alpha 125 turns 0xff336699
     * into 0x7d336699. It allocates width*height ints on each call.
     */
    private static void drawFadedImage(Graphics g, Image img, int alpha, int x, int y) {
        int rgb[] = new int[img.getWidth() * img.getHeight()];
        img.getRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight());
        for (int i = 0; i < rgb.length; i++) {
            if (rgb[i] != 0) {
                rgb[i] = (rgb[i] & 0xffffff) + (alpha << 24);
            }
        }

        g.drawRGB(rgb, 0, img.getWidth(), 0, 0, img.getWidth(), img.getHeight(), true);
    }

    /**
     * Moves an image from one point to another over 5 steps, anchored TOP|HCENTER (17). For
     * example, from (200, 60) to (175, 105) at step 2 it draws at (190, 78).
     */
    private void drawBlinkThumb(Graphics g, Image img, int fromX, int fromY, int toX, int toY, int step, int totalSteps, int anchor) {
        int x = lerp(fromX, toX, step, 5);
        int y = lerp(fromY, toY, step, 5);
        g.drawImage(img, x, y, 17);
    }

    private void buildFadeFrames(Image srcImage, int totalFrames, int slotIdx) {
        buildFadeFramesAlpha(srcImage, totalFrames, slotIdx, 255);
    }

    /**
     * Fills a slot with frames 1 to totalFrames-2 at alpha frame*maxAlpha/(totalFrames-1); frame 0
     * and the last frame stay null. For 10 frames at 255, frame 1 is 28 and frame 8 is 226. A slot
     * that is already filled is left untouched, so rebuilding requires nulling it first.
     */
    private void buildFadeFramesAlpha(Image srcImage, int totalFrames, int slotIdx, int maxAlpha) {
        try {
            if (fadeCache[slotIdx] == null) {
                fadeCache[slotIdx] = new Image[totalFrames];
                for (int frame = 1; frame < totalFrames - 1; frame++) {
                    fadeCache[slotIdx][frame] = Image.createImage(srcImage.getWidth(), srcImage.getHeight());
                    int alpha = (frame * maxAlpha) / (totalFrames - 1);
                    int pixels[] = new int[fadeCache[slotIdx][frame].getWidth() * fadeCache[slotIdx][frame].getHeight()];
                    srcImage.getRGB(pixels, 0, srcImage.getWidth(), 0, 0, srcImage.getWidth(), srcImage.getHeight());
                    for (int p = 0; p < pixels.length; p++) {
                        if (pixels[p] != 0) {
                            pixels[p] = (pixels[p] & 0xffffff) + (alpha << 24);
                        }
                    }

                    // The mutable image made above only provides the size; it is replaced by the
                    // translucent RGB image.
                    fadeCache[slotIdx][frame] = Image.createRGBImage(pixels, fadeCache[slotIdx][frame].getWidth(),
                            fadeCache[slotIdx][frame].getHeight(), true);
                }

            }
        }
        catch (Exception ex) {
        }
    }

    private void drawFadeFrame(Graphics g, int frameIdx, int slotIdx) {
        drawFadeFrameAt(g, frameIdx, slotIdx, 0, 0, 0);
    }

    /**
     * A missing slot or frame, such as frame 0 or the last frame, draws nothing because the
     * exception is swallowed.
     */
    private void drawFadeFrameAt(Graphics g, int frameIdx, int slotIdx, int x, int y, int anchor) {
        try {
            g.drawImage(fadeCache[slotIdx][frameIdx], x, y, anchor);
        }
        catch (Exception ex) {
        }
    }

    /**
     * Integer division truncates. For example, lerp(175, 300, 14, 15) = 175 + 1750/15 = 175 + 116
     * = 291.
     */
    private static int lerp(int a, int b, int t, int duration) {
        return a + (b - a) * t / duration;
    }

    /**
     * Wraps base+delta into 0 to max-1 for small deltas. For example, (0, -1, 5) gives 5 - 1 = 4
     * and (4, 2, 5) gives 6 % 5 = 1.
     */
    private static int wrapIndex(int base, int delta, int max) {
        int result = base + delta;
        if (result < 0) {
            result = max - Math.abs(result) % max;
        } else if (result >= max) {
            result %= max;
        }
        return result;
    }

    /**
     * Frames each screen's half of a transition lasts; unlisted states take 10.
     */
    private static int stateDuration(int state) {
        switch (state) {
        case 0: // '\0'
            return 15;

        case 1: // '\001'
            return 10;

        case 5: // '\005'
            return 10;

        case 6: // '\006'
            return 10;

        case 9: // '\t'
            return 10;

        case 11: // '\013'
            return 7;

        case 24: // '\030'
            return 10;

        case 23: // '\027'
            return 10;

        case 13: // '\r'
            return 15;

        case 25: // '\031'
            return 15;

        case 15: // '\017'
            return 10;

        case 17: // '\021'
            return 10;

        case 16: // '\020'
            return 10;

        case 20: // '\024'
            return 15;

        case 22: // '\026'
            return 10;

        case 26: // '\032'
            return 1;
        }
        return 10;
    }

    /**
     * Resets per-screen state and starts a transition out of the current screen. State 16 needs
     * the carrier logo and goes to the mode list when the CARRIER property is absent, blank or
     * "NA". State 13 is replaced by state 0 when a mode was already saved.
     */
    private void enterState(int newState) {
        lastSelected = -1;
        repaintNeeded = true;
        frameCounter = 0;
        switch (newState) {
        case 16: // '\020'
            try {
                if (carrierLogo == null) {
                    String carrier = ((MIDlet) (GloftGLMH.instance)).getAppProperty("CARRIER");
                    if (carrier != null && !carrier.trim().equals("") && !carrier.equals("NA")) {
                        carrierLogo = Image.createImage(new StringBuffer().append("/carrier_logo_").append(carrier).append(".png").toString());
                    } else {
                        // The nested call sets up the whole transition itself, so this call must
                        // return before overwriting it.
                        enterState(13);
                        return;
                    }
                }
            }catch (Exception ex) {
            }
            break;
        case 13: // '\r'
            if (GloftGLMH.savedState >= 0) {
                // language already chosen: skip straight to the first menu
                modeIndex = GloftGLMH.savedState;
                GloftGLMH.pendingUrl = modeNames[modeIndex];
                buildTextTables();
                // Redirects the transition target, so the mode list is never shown on later
                // starts.
                newState = 0;
                stageLoaded = true;
            }
            break;
        }
        int oldState = screenState;
        GameState t = this;
        t.transitionFromState = oldState;
        t.transitionToState = newState;
        // The outgoing half lasts as long as the current screen's own animation.
        t.transitionStep = stateDuration(oldState);
        t.transitionDirection = 1;
        t.transitioning = true;
        t.screenState = 21;
    }

    /**
     * Updates the per-screen selection and highlights under the finger; nothing is activated until
     * release. On stage select, a press on a thumbnail sets both drag slots, so later drag steps
     * count from that spot.
     */
    protected final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        int px = pointerX;
        int py = pointerY;
        int ptX = px;
        GameState self = this;
        switch (screenState) {
        case 0: // '\0'
            for (int i = 0; i < buttonsA.length; i++) {
                if (self.hitTest(buttonsA[i], ptX, py)) {
                    menuSel = i;
                }
            }
        break;

        case 4: // '\004'
            if (self.hitTest(btnSound, ptX, py)) {
                infoShown = true;
            } else {
                infoShown = false;
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 22: // '\026'
            for (int i = 0; i < buttonsE.length; i++) {
                if (self.hitTest(buttonsE[i], ptX, py)) {
                    menuSel = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 23: // '\027'
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 24: // '\030'
            for (int i = 0; i < buttonsC.length; i++) {
                if (self.hitTest(buttonsC[i], ptX, py)) {
                    self.listIndex = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 25: // '\031'
            for (int i = 0; i < buttonsLevels.length; i++) {
                if (self.hitTest(buttonsLevels[i], ptX, py)) {
                    modeIndex = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 9: // '\t'
            for (int i = 0; i < buttonsB.length; i++) {
                if (self.hitTest(buttonsB[i], ptX, py)) {
                    self.toggleIndex = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 11: // '\013'
            for (int i = 0; i < buttonsD.length; i++) {
                if (self.hitTest(buttonsD[i], ptX, py)) {
                    self.listIndex = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 13: // '\r'
            for (int i = 0; i < buttonsModes.length; i++) {
                if (self.hitTest(buttonsModes[i], ptX, py)) {
                    modeIndex = i;
                }
            }
            break;

        case 20: // '\024'
            if (self.stageIndex <= 3) {
                if (self.hitTest(toggleRectC, ptX, py)) {
                    soundFlag = true;
                } else {
                    soundFlag = false;
                }
            } else {
                if (self.hitTest(toggleRectD, ptX, py)) {
                    soundFlag = true;
                } else {
                    soundFlag = false;
                }
            }
            if (self.hitTest(toggleRectB, ptX, py)) {
                option2Selected = true;
            } else {
                option2Selected = false;
            }
            if (self.hitTest(toggleRectA, ptX, py)) {
                option3Selected = true;
            } else {
                option3Selected = false;
            }
            if (self.hitTest(btnBack, ptX, py)) {
                option1Selected = true;
            } else {
                option1Selected = false;
            }
            if (self.hitTest(toggleRectE, ptX, py)) {
                toggleA = true;
                pointerSlot = 0;
                pointerTarget = 0;
            } else {
                toggleA = false;
            }
            if (self.hitTest(toggleRectF, ptX, py)) {
                toggleB = true;
                pointerSlot = 2;
                pointerTarget = 2;
            } else {
                toggleB = false;
            }
            if (self.hitTest(toggleRectG, ptX, py)) {
                toggleC = true;
                pointerSlot = 3;
                pointerTarget = 3;
            } else {
                toggleC = false;
            }
            if (self.hitTest(toggleRectH, ptX, py)) {
                toggleD = true;
                pointerSlot = 1;
                pointerTarget = 1;
            } else {
                toggleD = false;
            }
            break;
        }
    }

    /**
     * Activates whatever lies under the release point through playSoundFor, then clears
     * highlights. On stage select a thumbnail acts only if no drag moved the carousel; after a
     * drag the slots are cleared instead.
     */
    protected final void pointerReleased(int x, int y) {
        pointerX = -1;
        pointerY = -1;
        int py = y;
        int px = x;
        GameState self = this;
        switch (screenState) {
        case 0: // '\0'
            for (int i = 0; i < buttonsA.length; i++) {
                if (self.hitTest(buttonsA[i], px, py)) {
                    self.playSoundFor(buttonsA[i][4]);
                }
            }
        break;

        case 4: // '\004'
            if (self.hitTest(btnSound, px, py)) {
                self.playSoundFor(btnSound[4]);
                infoShown = false;
            }
            if (self.hitTest(btnOk, px, py)) {
                self.playSoundFor(btnOk[4]);
                okPressed = false;
            }
        break;

        case 22: // '\026'
            for (int i = 0; i < buttonsE.length; i++) {
                if (self.hitTest(buttonsE[i], px, py)) {
                    self.playSoundFor(buttonsE[i][4]);
                }
            }
            if (self.hitTest(btnOk, px, py)) {
                self.playSoundFor(btnOk[4]);
                okPressed = false;
            }
        break;

        case 23: // '\027'
            if (self.hitTest(btnOk, px, py)) {
                self.playSoundFor(btnOk[4]);
                okPressed = false;
            }
        break;

        case 24: // '\030'
            for (int i = 0; i < buttonsC.length; i++) {
                if (self.hitTest(buttonsC[i], px, py)) {
                    self.playSoundFor(buttonsC[i][4]);
                }
            }
            if (self.hitTest(btnOk, px, py)) {
                self.playSoundFor(btnOk[4]);
                okPressed = false;
            }
        break;

        case 25: // '\031'
            for (int i = 0; i < buttonsLevels.length; i++) {
                if (self.hitTest(buttonsLevels[i], px, py)) {
                    self.playSoundFor(buttonsLevels[i][4]);
                }
            }
            if (self.hitTest(btnOk, px, py)) {
                self.playSoundFor(btnOk[4]);
                okPressed = false;
            }
        break;

        case 9: // '\t'
            for (int i = 0; i < buttonsB.length; i++) {
                if (self.hitTest(buttonsB[i], px, py)) {
                    self.playSoundFor(buttonsB[i][4]);
                }
            }
            if (self.hitTest(btnOk, px, py)) {
                self.playSoundFor(btnOk[4]);
                okPressed = false;
            }
        break;

        case 11: // '\013'
            for (int i = 0; i < buttonsD.length; i++) {
                if (self.hitTest(buttonsD[i], px, py)) {
                    self.playSoundFor(buttonsD[i][4]);
                }
            }
            if (self.hitTest(btnOk, px, py)) {
                self.playSoundFor(btnOk[4]);
                okPressed = false;
            }
        break;

        case 13: // '\r'
            for (int i = 0; i < buttonsModes.length; i++) {
                if (self.hitTest(buttonsModes[i], px, py)) {
                    self.playSoundFor(buttonsModes[i][4]);
                }
            }
        break;

        case 20: // '\024'
            if (self.stageIndex <= 3) {
                if (self.hitTest(toggleRectC, px, py)) {
                    self.playSoundFor(toggleRectC[4]);
                    soundFlag = false;
                }
            } else if (self.hitTest(toggleRectD, px, py)) {
                self.playSoundFor(toggleRectD[4]);
                soundFlag = false;
            }
            if (self.hitTest(toggleRectB, px, py)) {
                self.playSoundFor(toggleRectB[4]);
                option2Selected = false;
            } else if (self.hitTest(toggleRectA, px, py)) {
                self.playSoundFor(toggleRectA[4]);
                option3Selected = false;
            } else if (self.hitTest(btnBack, px, py)) {
                self.playSoundFor(btnBack[4]);
                option1Selected = false;
            }
            if (self.hitTest(toggleRectE, px, py)) {
                if (!pointerDragged) {
                    self.playSoundFor(toggleRectE[4]);
                } else {
                    pointerSlot = -1;
                    pointerTarget = -1;
                }
                toggleA = false;
            } else if (self.hitTest(toggleRectF, px, py)) {
                if (!pointerDragged) {
                    self.playSoundFor(toggleRectF[4]);
                } else {
                    pointerSlot = -1;
                    pointerTarget = -1;
                }
                toggleB = false;
            } else if (self.hitTest(toggleRectG, px, py)) {
                if (!pointerDragged) {
                    self.playSoundFor(toggleRectG[4]);
                } else {
                    pointerSlot = -1;
                    pointerTarget = -1;
                }
                toggleC = false;
            } else if (self.hitTest(toggleRectH, px, py)) {
                if (!pointerDragged) {
                    self.playSoundFor(toggleRectH[4]);
                } else {
                    pointerSlot = -1;
                    pointerTarget = -1;
                }
                toggleD = false;
            }
        break;
        }
        // Cleared last, so the checks above still saw whether this gesture dragged.
        pointerDragged = false;
    }

    /**
     * Like a press, the selection follows the finger. On stage select only the target slot
     * changes, and adjustToggles steps toward it at once.
     */
    protected final void pointerDragged(int x, int y) {
        pointerX = x;
        pointerY = y;
        int px = pointerX;
        int py = pointerY;
        int ptX = px;
        GameState self = this;
        switch (screenState) {
        case 0: // '\0'
            for (int i = 0; i < buttonsA.length; i++) {
                if (self.hitTest(buttonsA[i], ptX, py)) {
                    menuSel = i;
                }
            }
        break;

        case 4: // '\004'
            if (self.hitTest(btnSound, ptX, py)) {
                infoShown = true;
            } else {
                infoShown = false;
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 22: // '\026'
            for (int i = 0; i < buttonsE.length; i++) {
                if (self.hitTest(buttonsE[i], ptX, py)) {
                    menuSel = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 23: // '\027'
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 24: // '\030'
            for (int i = 0; i < buttonsC.length; i++) {
                if (self.hitTest(buttonsC[i], ptX, py)) {
                    self.listIndex = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 25: // '\031'
            for (int i = 0; i < buttonsLevels.length; i++) {
                if (self.hitTest(buttonsLevels[i], ptX, py)) {
                    modeIndex = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 9: // '\t'
            for (int i = 0; i < buttonsB.length; i++) {
                if (self.hitTest(buttonsB[i], ptX, py)) {
                    self.toggleIndex = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 11: // '\013'
            for (int i = 0; i < buttonsD.length; i++) {
                if (self.hitTest(buttonsD[i], ptX, py)) {
                    self.listIndex = i;
                }
            }
            if (self.hitTest(btnOk, ptX, py)) {
                okPressed = true;
                return;
            } else {
                okPressed = false;
                return;
            }

        case 13: // '\r'
            for (int i = 0; i < buttonsModes.length; i++) {
                if (self.hitTest(buttonsModes[i], ptX, py)) {
                    modeIndex = i;
                }
            }
            break;

        case 20: // '\024'
            if (self.stageIndex <= 3) {
                if (self.hitTest(toggleRectC, ptX, py)) {
                    soundFlag = true;
                } else {
                    soundFlag = false;
                }
            } else {
                if (self.hitTest(toggleRectD, ptX, py)) {
                    soundFlag = true;
                } else {
                    soundFlag = false;
                }
            }
            if (self.hitTest(toggleRectB, ptX, py)) {
                option2Selected = true;
            } else {
                option2Selected = false;
            }
            if (self.hitTest(toggleRectA, ptX, py)) {
                option3Selected = true;
            } else {
                option3Selected = false;
            }
            if (self.hitTest(btnBack, ptX, py)) {
                option1Selected = true;
            } else {
                option1Selected = false;
            }
            if (self.hitTest(toggleRectE, ptX, py)) {
                toggleA = true;
                pointerTarget = 0;
                self.adjustToggles();
            } else {
                toggleA = false;
            }
            if (self.hitTest(toggleRectF, ptX, py)) {
                toggleB = true;
                pointerTarget = 2;
                self.adjustToggles();
            } else {
                toggleB = false;
            }
            if (self.hitTest(toggleRectG, ptX, py)) {
                toggleC = true;
                pointerTarget = 3;
                self.adjustToggles();
            } else {
                toggleC = false;
            }
            if (self.hitTest(toggleRectH, ptX, py)) {
                toggleD = true;
                pointerTarget = 1;
                self.adjustToggles();
            } else {
                toggleD = false;
            }
            break;
        }
    }

    /**
     * Same layout as an untitled drawMenu list, one 194x25 rect per mode at x 23 with action 2.
     * With two modes the block is 90 px, giving rows at y 201 and 231.
     */
    private int[][] buildButtonRects() {
        int totalH = 30 * (modeLabels.length + 1);
        int startY = 216 - (totalH >> 1) + 30;
        int rects[][] = new int[modeLabels.length][5];
        for (int i = 0; i < modeLabels.length; i++) {
            rects[i][0] = 23;
            rects[i][1] = startY + i * 30;
            rects[i][2] = 194;
            rects[i][3] = 25;
            rects[i][4] = 2;
        }

        return rects;
    }

    /**
     * Hit test with strict bounds, so edge pixels miss: rect {23, 205, 194, 25} accepts x 24 to
     * 216 and y 206 to 229. A hit also requests a menu redraw.
     */
    private boolean hitTest(int rect[], int px, int py) {
        if (px > rect[0] && px < rect[0] + rect[2] && py > rect[1] && py < rect[1] + rect[3]) {
            redrawPending = true;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Moves the drag slot one place toward the pointer, and only when no carousel move is running,
     * so a long drag becomes a series of single-stage moves.
     */
    private void adjustToggles() {
        if (pointerSlot < pointerTarget && transitionFrames <= 0) {
            pointerSlot++;
            // Slot rising means the finger moved down the arc, which brings the previous stage to
            // the centre (code 7 moves by -1).
            playSoundFor(7);
            pointerDragged = true;
        }
        if (pointerSlot > pointerTarget && transitionFrames <= 0) {
            pointerSlot--;
            playSoundFor(5);
            pointerDragged = true;
        }
    }

    /**
     * Turns a touch action into input: codes 0 to 4 tap key codes 6, 7, '5', '8' and '2', while 5
     * to 7 start carousel moves of +1, +2 and -1 when none is running.
     */
    private void playSoundFor(int s) {
        switch (s) {
        case 1: // '\001'
            tapKey(7);
            break;

        case 2: // '\002'
            tapKey(53);
            break;

        case 3: // '\003'
            tapKey(56);
            break;

        case 4: // '\004'
            tapKey(50);
           break;

        case 0: // '\0'
            tapKey(6);
            break;

        case 5: // '\005'
            if (transitionFrames <= 0) {
                startTransition(1);
            }
            break;

        case 6: // '\006'
            if (transitionFrames <= 0) {
                startTransition(2);
            }
            break;

        case 7: // '\007'
            if (transitionFrames <= 0) {
                startTransition(-1);
            }
            break;
        }
    }

    /**
     * Fakes a press and release on the calling thread. The 100 ms pause usually spans one 66 ms
     * frame, so paint sees the key; if not, keyReleased defers the release so the press still
     * counts.
     */
    private void tapKey(int key) {
        keyPressed(key);
        try {
            Thread.sleep(100L);
        }
        catch (Exception ex) {
        }
        keyReleased(key);
    }

    /**
     * Gives the loader thread access to the frame array created by startTransition.
     */
    static Image[] getAnimFrames(GameState state) {
        return state.animFrames;
    }
}

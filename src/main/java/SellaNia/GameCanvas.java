/*
 * Runs a 240x320 MIDP canvas front end on its own thread: run() repaints about every 66 ms, and
 * paint() turns key events into per-frame presses, then dispatches on screenState to draw the
 * current screen and react to input. The screens include an intro animation, language and sound
 * choices, and a loading screen that fills image arrays one asset per frame. After loading come a
 * stage carousel and an in-game menu, plus screens that pass a stage to the host MIDlet or end the
 * loop so the host opens its store link. Every changeScreen call goes through transition state 21,
 * which plays the old screen's fade-out frames and then the new screen's fade-in frames before
 * switching. Text and sprites come from packed resources read by loadStageData and readEntry, and
 * the chosen language index is kept as one byte in a record store.
 */
package SellaNia;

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

public final class GameCanvas extends Canvas implements Runnable
{
	/**
	 * UI pieces from /d2 entry 0: pieces 0 and 1 are the bottom-left and bottom-right label
	 * frames, 2 and 3 the bobbing markers, 4 and 5 the highlighted and plain menu items.
	 */
	private SpriteLayer frameSprite;
	/**
	 * Text renderer built from /d1 entries 1 and 2; every string on screen is drawn through it.
	 */
	private SpriteLayer fontSprite;
	/**
	 * Nine-frame animation used on the loading, intro and splash screens.
	 */
	private SpriteLayer animSprite;
	/**
	 * Sprite from /d1 entry 3, drawn into bgImage and into stage backgrounds 4 and 5.
	 */
	private SpriteLayer splashSprite;
	private GloftGLMH host;
	/**
	 * Set by changeScreen and by menu input to ask static screens to redraw; screens that draw
	 * only once clear it after drawing.
	 */
	private boolean needsRepaint;
	private Graphics screenGraphics;
	/**
	 * Created on frame 2 of the loading screen (state 6) and then used for stage music.
	 */
	private SoundPlayer saver;
	private static String[] languageCodes;
	/**
	 * Index into languageCodes; wraps in both directions on the language screen.
	 */
	static int languageIndex;
	/**
	 * Current stage, 0..5; selects the background, thumbnail, title image and music track.
	 */
	int stageIndex;
	/**
	 * Current screen id; 21 means a transition is running and nextScreen holds the screen being
	 * drawn.
	 */
	int screenState;
	/**
	 * Reset to 0 by changeScreen; each screen gives it its own meaning (step counter, blink phase,
	 * loading step).
	 */
	private int frameCounter;
	private long lastFrameTime;
	boolean quitRequested;
	/**
	 * -1 means none; otherwise the stage index the host receives in openStoreLink after the loop
	 * ends.
	 */
	private static int exitCode;
	private static boolean shouldExit;
	/**
	 * Number of offsets in the open pack; entries 0..entryCount-2 can be read.
	 */
	private int entryCount;
	/**
	 * First entry not yet consumed by the streaming path of readEntry.
	 */
	private int loadedIndex;
	private int[] entryOffsets;
	private byte[][] entryCache;
	private InputStream dataStream;
	/**
	 * UTF-8 bytes of every string for the current language, back to back with one terminator byte
	 * after each.
	 */
	private byte[] textBytes;
	/**
	 * End offset of each string, one past its terminator; read as unsigned 16-bit values.
	 */
	private short[] textOffsets;
	/**
	 * heldKeys as sampled by the previous paint, used to find new presses.
	 */
	private int prevKeyState;
	// Keys that went down since the previous frame
	int pressedKeys;
	/**
	 * Flag of the key currently down, as set by keyPressed and keyRepeated.
	 */
	private int heldKeys;
	/**
	 * Keys released before any paint saw them; they are cleared from heldKeys only after the next
	 * edge is taken.
	 */
	private int releasedKeys;
	/**
	 * 240x320 backdrop holding the splash sprite; reused behind many screens.
	 */
	private Image bgImage;
	/**
	 * Starts at -1 and advances once per frame on the intro screen.
	 */
	private int introStep;
	/**
	 * One colour for each of the eight ripple bands.
	 */
	private int[] stripeColors;
	/**
	 * Eight bands of 20 rows with two insets per row, 8 * 20 * 2 = 320 values.
	 */
	private int[] particleOffsets;
	private SpriteLayer logoSprite;
	private Random random;
	private int fadeCounter;
	private Image carrierLogo;
	/**
	 * For each entry of languageCodes, the string id of its name: 48 plus its languageToId slot.
	 */
	private int[] languageIds;
	/**
	 * String ids of the two sound choices; choosing index 0 turns sound on.
	 */
	private static int[] optionIds;
	private static int selectedOption;
	private static boolean firstRun;
	/**
	 * Y position per transition frame for the upper blank item; index 14 gives 160.
	 */
	private int[] topOffsets;
	/**
	 * Y position per transition frame for the lower blank item; index 14 gives 190.
	 */
	private int[] bottomOffsets;
	private int menuIndex;
	/**
	 * Canvas-sized opaque black image, created once by ensureScreenBuffer and shared; drawn dimmed
	 * over backgrounds.
	 */
	private static Image screenshot;
	private static int[] screenPixels;
	private static Image unusedImage;
	private int hoverIndex;
	/**
	 * Screen that the in-game menu returns to; also picks which menu list it shows.
	 */
	private int returnScreen;
	/**
	 * String ids of the menu being shown; each id also decides the action taken when it is chosen.
	 */
	private int[] activeMenu;
	private int[] fullMenu;
	private int[] shortMenu;
	private int[] confirmMenu;
	/**
	 * Seven staggered ramps of 15 columns; row k is row 0 shifted right by k, so at most seven
	 * items can be animated.
	 */
	private static int[][] slideOffsets;
	/**
	 * When true, the in-game menu's dim overlay ramps during its transition instead of staying
	 * fixed.
	 */
	private boolean reverseSlide;
	/**
	 * Alpha 117 used for the black dimming overlay.
	 */
	private int slideDistance;
	/**
	 * Start-screen choice, 0 or 1; 1 is the default and is restored on leaving.
	 */
	private int optionSelection;
	/**
	 * Y positions per transition frame for the start screen's upper item, ending at 210.
	 */
	private int[] pageXs;
	/**
	 * Y positions per transition frame for the lower item, ending at 241.
	 */
	private int[] pageYs;
	/**
	 * True for stages 4 and 5, which have no animation frames and load no ImageLoader.
	 */
	private static final boolean[] lockedStages;
	/**
	 * Frames left in a carousel slide, 5 down to 0; input is ignored while it is above 0.
	 */
	private int transitionSteps;
	private int transitionTarget;
	/**
	 * True when sliding to the next stage (offset +1), false for the previous one.
	 */
	private boolean slideLeft;
	private Image[] backgrounds;
	private Image[] titleImages;
	/**
	 * Per stage, slot 0 is the full thumbnail and slots 1..4 are copies at 90%, 80%, 70% and 60%
	 * size.
	 */
	private Image[][] thumbnails;
	/**
	 * Six frames for the current stage's animation, replaced by startStageChange before each load.
	 */
	private Image[] animFrames;
	/**
	 * Frames until the next animation frame; counts from 40 down past 0.
	 */
	private int frameDelay;
	/**
	 * Index into animFrames, 0..5; -1 right after a stage change, so drawing it throws and is
	 * skipped.
	 */
	private int animFrame;
	private Image shadowImage;
	private Image leftBarImage;
	private boolean actionPending;
	/**
	 * Frames left in the current phase of a transition, counting down to 0.
	 */
	private int transitionFrames;
	/**
	 * 1 while the old screen fades out, -1 while the new one fades in, 0 when idle.
	 */
	private int transitionType;
	/**
	 * Screen whose transition frames are drawn: the screen being left, then the target.
	 */
	private int nextScreen;
	/**
	 * Target screen kept until the fade-out phase ends.
	 */
	private int pendingAction;
	private boolean transitioning;
	/**
	 * Set when a saved language lets screen 13 be skipped; screens 0 and 13 then fade in from
	 * bgImage.
	 */
	private boolean skipTransition;
	/**
	 * Scratch buffer for the logo fades of screens 1 and 16; dropped on reaching screen 0.
	 */
	private Image offscreenImage;
	private Graphics offscreenGraphics;
	
	/**
	 * Sets defaults, builds languageIds, creates the scratch buffer and renders the splash sprite
	 * into bgImage, opening /d1 only for that read. The canvas is made current and the frame
	 * thread started only after these fields exist.
	 */
	GameCanvas(final GloftGLMH host) {
		this.screenState = 1;
		this.frameCounter = 0;
		this.lastFrameTime = System.currentTimeMillis();
		this.quitRequested = false;
		this.loadedIndex = 0;
		this.introStep = -1;
		this.stripeColors = new int[] { 10437392, 10184973, 14387791, 15358232, 16240192, 15978352, 16777215, 16777215 };
		this.particleOffsets = new int[320];
		this.random = new Random();
		this.fadeCounter = 0;
		this.topOffsets = new int[] { 0, 0, 0, 39, 69, 94, 114, 129, 139, 145, 150, 154, 157, 159, 160 };
		this.bottomOffsets = new int[] { 0, 35, 75, 105, 130, 150, 165, 175, 180, 184, 187, 189, 190, 190, 190 };
		this.fullMenu = new int[] { 21, 22, 26, 25, 23, 24 };
		this.shortMenu = new int[] { 21, 26, 25, 23, 24 };
		this.confirmMenu = new int[] { 27, 28 };
		this.reverseSlide = true;
		this.slideDistance = 117;
		this.optionSelection = 1;
		this.pageXs = new int[] { 320, 290, 250, 235, 227, 213, 211, 210, 210, 210 };
		this.pageYs = new int[] { 350, 350, 350, 320, 271, 265, 260, 246, 243, 241 };
		this.transitionSteps = 0;
		this.transitionTarget = 0;
		this.slideLeft = true;
		this.backgrounds = new Image[6];
		this.titleImages = new Image[4];
		this.thumbnails = new Image[6][5];
		this.frameDelay = 0;
		this.animFrame = -1;
		this.actionPending = false;
		this.transitionFrames = 0;
		this.transitionType = 0;
		this.nextScreen = 0;
		this.pendingAction = 0;
		this.transitioning = false;
		this.skipTransition = false;
		this.setFullScreenMode(true);
		this.host = host;
		this.screenGraphics = host.getBackGraphics();
		this.needsRepaint = true;
		this.buildLanguageIds();
		this.offscreenImage = Image.createImage(240, 320);
		this.offscreenGraphics = this.offscreenImage.getGraphics();
		if (this.splashSprite == null) {
			this.loadStageData("/d1", true);
			(this.splashSprite = new SpriteLayer()).loadData(this.readEntry(3, false), 0);
			this.closeStageData();
		}
		// A failure here leaves bgImage null, in which case drawBackground loads /bk1 in its
		// place.
		try {
			this.bgImage = Image.createImage(240, 320);
			final Graphics gfx = this.bgImage.getGraphics();
			this.splashSprite.draw(gfx, 0, 0, 110, 0, 0, 0);
		}
		catch (Exception ex) {}
		Display.getDisplay(host).setCurrent(this);
		new Thread(this).start();
	}
	
	/**
	 * Hiding the canvas during the carousel (20) or state 3 opens the in-game menu (11) and
	 * records where to return; from the carousel it also stops playback when sound is on and
	 * resets menu selection to the top.
	 */
	protected final void hideNotify() {
		this.needsRepaint = false;
		if (this.screenState == 20) {
			this.returnScreen = 20;
			this.reverseSlide = true;
			if (GloftGLMH.soundEnabled) {
				try {
					this.saver.stopPlayback();
				}
				catch (Exception ex) {}
			}
			this.changeScreen(11);
			this.frameCounter = 0;
			this.menuIndex = 0;
		}
		else if (this.screenState == 3) {
			this.returnScreen = this.screenState;
			this.changeScreen(11);
		}
	}
	
	protected final void showNotify() {
		this.needsRepaint = true;
	}
	
	/**
	 * Loads the saved language byte before the first frame, then repaints synchronously and sleeps
	 * out the rest of a 66 ms frame budget. Example: if 20 ms passed since lastFrameTime it sleeps
	 * 46 ms; after 66 ms or more, or if the clock went back, it does not sleep.
	 */
	public final void run() {
		this.syncSaveRecord(false);
		while (!this.quitRequested) {
			this.repaint();
			this.serviceRepaints();
			System.gc();
			final long currentTimeMillis = System.currentTimeMillis();
			try {
				if (currentTimeMillis - this.lastFrameTime < 66L && currentTimeMillis - this.lastFrameTime > 0L) {
					Thread.sleep(66L - (currentTimeMillis - this.lastFrameTime));
				}
			}
			catch (Exception ex) {}
			this.lastFrameTime = System.currentTimeMillis();
		}
		// exitCode is set by the splash screen to the stage index; a value of 0 or more makes the
		// host open that link and forces the app to exit.
		if (GameCanvas.exitCode > -1) {
			this.host.openStoreLink(GameCanvas.exitCode);
			GameCanvas.shouldExit = true;
		}
		if (GameCanvas.shouldExit) {
			this.host.exitApp();
		}
		// Sprites are dropped when the loop ends without exiting so the memory can be collected.
		this.frameSprite = null;
		this.fontSprite = null;
		this.animSprite = null;
		System.gc();
	}
	
	/**
	 * Each frame first takes key edges, then runs the branch for screenState; any exception aborts
	 * only the rest of this frame. Branches that call changeScreen return or break at once, since
	 * state 21 takes over next frame.
	 */
	protected final void paint(final Graphics gfx) {
		try {
			// A bit is pressed only if it is held now but was not held last frame, so holding a
			// key fires once. Releases that paint has not seen yet are applied after this, so a
			// tap shorter than a frame still counts once.
			this.pressedKeys = (this.heldKeys & ~this.prevKeyState);
			this.prevKeyState = this.heldKeys;
			this.heldKeys &= ~this.releasedKeys;
			this.releasedKeys = 0;
			switch (this.screenState) {
				// Intro: the logo data loads on the first frame and again around step 10, bands
				// are seeded at step 10, steps 11..18 draw the ripple lines, step 19 the logo, and
				// at step 77 the remaining sprites and text load before the language screen (13).
				case 1: {
					if (this.introStep == 10 || this.frameCounter == 0) {
						this.loadLogoSprite();
					}
					++this.introStep;
					if (this.introStep == 10 || this.frameCounter == 0) {
						gfx.setColor(16777215);
						gfx.fillRect(0, 0, 240, 320);
						++this.frameCounter;
					}
					if (this.introStep == 10) {
						// Each band i has 20 rows j with two insets: random 0..49 plus 20*i plus
						// (j-10) squared, so middle rows get the smallest insets. Example: band 2,
						// row 4 gets 40 + 36 + random.
						final int n = 0;
						int n2 = n;
						for (int i = 0; i < 8; ++i) {
							for (int j = 0; j < 20; ++j) {
								int index;
								if ((index = j - 10) < 0) {
									index = -index;
								}
								int n3 = index * index;
								this.particleOffsets[n2++] = Math.abs(this.random.nextInt() % 50) + i * 20 + n3;
								this.particleOffsets[n2++] = Math.abs(this.random.nextInt() % 50) + i * 20 + n3;
							}
						}
					}
					// The band around the lines is cleared to white so each step replaces the last
					// one.
					if (this.introStep >= 11 && this.introStep <= 19) {
						gfx.setColor(16777215);
						gfx.fillRect(0, 140, 240, 40);
					}
					// Steps 11..14 draw 2, 4, 6, 8 bands with spread 14, 10, 6, 2, so the lines
					// pull in; steps 15..18 draw the same counts with spread 2, 4, 6, 8, so they
					// widen again.
					if (this.introStep >= 11 && this.introStep <= 14) {
						final int n = this.introStep - 10 << 1;
						this.drawRipples(gfx, n, 2 * (9 - n));
					}
					if (this.introStep >= 15 && this.introStep <= 18) {
						final int n = this.introStep - 14 << 1;
						this.drawRipples(gfx, n, n);
					}
					if (this.introStep == 19 && this.logoSprite != null) {
						this.logoSprite.draw(gfx, 0, 120, 160, 0, 0, 0);
					}
					if (this.introStep == 77) {
						this.loadSpriteB();
						this.loadTextTables();
						this.loadSpriteA();
						this.loadSpriteC();
						this.changeScreen(13);
						return;
					}
					break;
				}
				case 17: {
					break;
				}
				case 13: {
					this.drawLanguageSelect(gfx);
					break;
				}
				case 9: {
					this.drawStartScreen(gfx);
					break;
				}
				case 16: {
					if (this.drawFadeIn(gfx, 50)) {
						this.changeScreen(13);
						return;
					}
					break;
				}
				case 5: {
					this.drawIntroScreen(gfx);
					break;
				}
				// Screen 4 loads whatever sprites are missing and jumps to 15 when
				// GloftGLMH.initialized is set. frameCounter is masked to 0..7, so the screen is
				// redrawn at 0 and string 16 is drawn only at 4, blinking on an eight-frame cycle.
				case 4: {
					if (this.fontSprite == null) {
						this.loadSpriteA();
						this.loadTextTables();
						this.loadSpriteB();
					}
					if (this.logoSprite == null) {
						this.loadLogoSprite();
					}
					if (GloftGLMH.initialized) {
						this.screenState = 15;
						break;
					}
					if (this.needsRepaint) {
						this.frameCounter = 0;
						this.needsRepaint = false;
					}
					if (this.frameCounter == 0) {
						gfx.setClip(0, 0, 240, 320);
						gfx.drawImage(this.bgImage, 0, 0, 0);
						this.logoSprite.draw(gfx, 0, 120, 25, 0, 0, 0);
						this.fontSprite.setFont(1);
						// For the stage whose store code is MBRC only string 36 is shown;
						// otherwise string 37 appears with string 35, whose '#' (char code 35) is
						// replaced by string 78 + stageIndex.
						if (GloftGLMH.instance.storeCodes[this.stageIndex].equals("MBRC")) {
							this.fontSprite.drawTextBlock(gfx, this.wrapText(this.getString(36), 235), 120, 160, 3);
						}
						else {
							this.fontSprite.setFont(0);
							this.fontSprite.drawTextBlock(gfx, this.wrapText(this.getString(37), 235), 120, 180, 3);
							final String string = this.getString(35);
							final int index2 = string.indexOf(35);
							final StringBuffer buffer;
							(buffer = new StringBuffer(string)).deleteCharAt(index2).insert(index2, this.getString(77 + this.stageIndex + 1));
							this.fontSprite.drawTextBlock(gfx, this.wrapText(buffer.toString(), 235), 120, 140, 3);
						}
						this.drawLeftLabel(gfx, this.getString(5), 0);
						this.drawRightLabel(gfx, this.getString(6), 0);
					}
					this.fontSprite.setText(this.getString(16));
					if (this.frameCounter == 4) {
						this.fontSprite.setFont(1);
						this.fontSprite.drawTextBlock(gfx, this.getString(16), 120, 242, 3);
					}
					++this.frameCounter;
					this.frameCounter &= 0x7;
					// 0x8000 is keyToFlag's bit for key code 7; 0x14020 joins the bits for codes 5
					// and 6 and digit 5.
					if ((this.pressedKeys & 0x8000) != 0x0) {
						this.quitRequested = true;
						GameCanvas.shouldExit = true;
						break;
					}
					if ((this.pressedKeys & 0x14020) != 0x0) {
						this.changeScreen(15);
						return;
					}
					break;
				}
				case 15: {
					this.drawSplashScreen(gfx);
					break;
				}
				// Loading screen: each frame draws the animation and loads one asset chosen by the
				// pre-increment frameCounter. Scaled copies are built only after their slot 0
				// image: stage 5 at step 6 after /lcg at step 4, stage 4 at step 10 after /lmg at
				// step 8.
				case 6: {
					final boolean b = false;
					boolean b2 = b;
					this.drawBackground(gfx, true);
					if (this.fontSprite != null) {
						this.fontSprite.setFont(0);
						this.fontSprite.drawText(gfx, this.getString(8), 120, 268, 17);
					}
					this.animSprite.drawAnimFrame(gfx, 0, this.frameCounter % 9, 120, 160, 0, 0, 0);
					switch (this.frameCounter++) {
						case 0: {
							this.loadShadowImage();
							break;
						}
						case 1: {
							this.loadLeftBarImage();
							break;
						}
						case 2: {
							this.saver = new SoundPlayer();
							break;
						}
						case 3: {
							this.saver.loadStream(5);
							break;
						}
						case 4: {
							this.loadLcgImage();
							break;
						}
						case 5: {
							this.buildBkch2Image();
							break;
						}
						case 6: {
							this.buildScaledImages(5);
							break;
						}
						case 7: {
							this.saver.loadStream(4);
							break;
						}
						case 8: {
							this.loadLmgImage();
							break;
						}
						case 9: {
							this.buildBkch1Image();
							break;
						}
						case 10: {
							this.buildScaledImages(4);
							break;
						}
						default: {
							// frameCounter is already incremented here, so n = step - 11. Steps
							// 11..14 do nothing, steps 15..18 load logos 0..3, 19..22 backgrounds
							// 0..3, 23..26 scaled thumbnails 0..3, 27..30 title images 0..3, and
							// step 31 ends loading.
							final int n;
							if ((n = this.frameCounter - 12) > 3) {
								if (n <= 7) {
									this.loadLevelLogo(n - 3 - 1);
								}
								else if (n <= 11) {
									this.loadSbgImage(n - 6 - 2);
								}
								else if (n <= 15) {
									this.buildScaledImages(n - 9 - 3);
								}
								else if (n <= 19) {
									this.loadGamesImage(n - 12 - 4);
								}
								else {
									b2 = true;
								}
							}
							break;
						}
					}
					// Loading ends by starting stage 0's animation and music and opening the
					// carousel.
					if (b2) {
						System.gc();
						this.startStageChange(0);
						this.changeScreen(20);
						return;
					}
					break;
				}
				// Carousel: frameCounter cycles 0..19 to drive the blinking text and bobbing
				// markers. Keys are read only between slides: digit 4, code 3, digit 8 or code 2
				// go to the previous stage, digit 6, code 4, digit 2 or code 1 to the next, code 6
				// opens the menu, and digit 5 or code 5 opens the start screen (stages 0..3) or
				// screen 15.
				case 20: {
					++this.frameCounter;
					if (this.frameCounter == 20) {
						this.frameCounter = 0;
					}
					if (this.transitionSteps == 0) {
						if ((this.pressedKeys & 0x1010) != 0x0 || (this.pressedKeys & 0x900) != 0x0) {
							this.startStageChange(-1);
						}
						else if ((this.pressedKeys & 0x2040) != 0x0 || (this.pressedKeys & 0x404) != 0x0) {
							this.startStageChange(1);
						}
						else if ((this.pressedKeys & 0x10000) != 0x0) {
							this.returnScreen = 20;
							this.reverseSlide = true;
							this.changeScreen(11);
							return;
						}
						else if ((this.pressedKeys & 0x4020) != 0x0) {
							if (this.stageIndex <= 3) {
								this.changeScreen(9);
							}
							else {
								this.changeScreen(15);
							}
							this.needsRepaint = true;
						}
					}
					this.drawStageView(gfx);
					break;
				}
				// Sound option screen reached from the menu; the two choices are string ids 1 and
				// 2.
				case 22: {
					optionIds[0] = 1;
					optionIds[1] = 2;
					this.needsRepaint = false;
					gfx.setClip(0, 0, 240, 320);
					this.fontSprite.setFont(0);
					this.drawSavedScreenshot(gfx);
					this.drawMenu(gfx, GameCanvas.optionIds, GameCanvas.selectedOption, 0);
					this.needsRepaint = false;
					this.drawLeftLabel(gfx, this.getString(4), 0);
					this.drawRightLabel(gfx, this.getString(3), 0);
					this.handleOptionInput();
					break;
				}
				// About screen: strings 78 and 30, the MIDlet-Version property and string 31,
				// drawn once per visit; code 7 returns to the menu.
				case 23: {
					if (this.needsRepaint) {
						this.needsRepaint = false;
						this.drawSavedScreenshot(gfx);
						this.fontSprite.setFont(0);
						this.fontSprite.drawTextBlock(gfx, new StringBuffer().append(this.getString(78)).append(this.getString(30)).append(((MIDlet) GloftGLMH.instance).getAppProperty("MIDlet-Version")).append(this.getString(31)).toString(), 120, 160, 3);
						this.frameCounter = 0;
						this.drawRightLabel(gfx, this.getString(3), 0);
					}
					if ((this.pressedKeys & 0x8000) != 0x0) {
						this.needsRepaint = true;
						this.frameCounter = 0;
						this.changeScreen(11);
						break;
					}
					break;
				}
				// In-game menu: the list depends on returnScreen, and up and down wrap around.
				// Choosing an id maps to a screen: 22 the carousel, 23 the about screen, 24 quit
				// confirmation, 26 language, 25 sound, 21 back to returnScreen.
				case 11: {
					switch (this.returnScreen) {
						case 20: {
							this.activeMenu = this.shortMenu;
							break;
						}
						case 2: {
							this.activeMenu = this.shortMenu;
							break;
						}
						case 3: {
							this.activeMenu = this.fullMenu;
							break;
						}
					}
					this.hoverIndex = -1;
					if (this.needsRepaint) {
						this.drawSavedScreenshot(gfx);
						this.drawMenu(gfx, this.activeMenu, this.menuIndex, this.hoverIndex);
						this.needsRepaint = false;
						this.drawLeftLabel(gfx, this.getString(4), 0);
						this.drawRightLabel(gfx, this.getString(3), 0);
					}
					if ((this.pressedKeys & 0x900) != 0x0) {
						if (this.menuIndex == this.activeMenu.length - 1) {
							this.menuIndex = 0;
						}
						else {
							++this.menuIndex;
						}
						this.needsRepaint = true;
					}
					if ((this.pressedKeys & 0x404) != 0x0) {
						if (this.menuIndex == 0) {
							this.menuIndex = this.activeMenu.length - 1;
						}
						else {
							--this.menuIndex;
						}
						this.needsRepaint = true;
					}
					if ((this.pressedKeys & 0x8000) != 0x0) {
						this.changeScreen(this.returnScreen);
						this.needsRepaint = true;
					}
					if ((this.pressedKeys & 0x14020) != 0x0) {
						this.reverseSlide = false;
						switch (this.activeMenu[this.menuIndex]) {
							case 22: {
								this.changeScreen(20);
								break;
							}
							case 23: {
								this.changeScreen(23);
								break;
							}
							case 24: {
								this.changeScreen(24);
								break;
							}
							case 26: {
								this.changeScreen(25);
								break;
							}
							case 25: {
								this.changeScreen(22);
								break;
							}
							case 21: {
								this.reverseSlide = true;
								this.changeScreen(this.returnScreen);
								break;
							}
						}
						this.frameCounter = 0;
						this.menuIndex = 0;
						this.needsRepaint = true;
					}
					break;
				}
				// Quit confirmation with title string 29: id 27 leads to screen 26, which ends the
				// loop, and id 28 or code 7 returns to the menu.
				case 24: {
					gfx.setClip(0, 0, 240, 320);
					this.fontSprite.setFont(0);
					this.drawSavedScreenshot(gfx);
					this.drawMenu(gfx, this.confirmMenu, this.menuIndex, 29);
					this.drawLeftLabel(gfx, this.getString(4), 0);
					this.drawRightLabel(gfx, this.getString(3), 0);
					if ((this.pressedKeys & 0x900) != 0x0) {
						if (this.menuIndex == this.confirmMenu.length - 1) {
							this.menuIndex = 0;
						}
						else {
							++this.menuIndex;
						}
						this.needsRepaint = true;
					}
					if ((this.pressedKeys & 0x404) != 0x0) {
						if (this.menuIndex == 0) {
							this.menuIndex = this.confirmMenu.length - 1;
						}
						else {
							--this.menuIndex;
						}
						this.needsRepaint = true;
					}
					if ((this.pressedKeys & 0x8000) != 0x0) {
						this.changeScreen(11);
					}
					if ((this.pressedKeys & 0x14020) != 0x0) {
						switch (this.confirmMenu[this.menuIndex]) {
							case 28: {
								this.changeScreen(11);
								break;
							}
							case 27: {
								this.changeScreen(26);
								return;
							}
						}
					}
					break;
				}
				case 25: {
					this.drawLanguageSelect(gfx);
					break;
				}
				// Sets shouldExit so run() calls the host's exitApp after the loop.
				case 26: {
					this.quitRequested = true;
					GameCanvas.shouldExit = true;
					break;
				}
				case 21: {
					// Screen transition: first the old screen fades out, then the new one fades in
					if (this.transitioning) {
						// Each case maps transitionFrames, counting down to 1, and the direction
						// flag n2 (1 while fading out) to alphas or positions for the screen in
						// nextScreen.
						switch (this.nextScreen) {
							case 16: {
								// Alpha 25*frames while leaving and 25*(10-frames) while arriving.
								// Example: arriving with 4 frames left gives 150.
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g2 = gfx;
								final GameCanvas g3 = this;
								gfx.setClip(0, 0, 240, 320);
								g2.setColor(16777215);
								g2.fillRect(0, 0, 240, 320);
								g3.offscreenGraphics.setClip(0, 0, 240, 320);
								g2.setColor(16777215);
								g3.offscreenGraphics.fillRect(0, 0, 240, 320);
								g3.offscreenGraphics.drawImage(g3.carrierLogo, 120, 160, 3);
								drawFadedImage(g2, g3.offscreenImage, 25 * ((n2 != 0) ? n3 : (10 - n3)), 0, 0);
								break;
							}
							// Alpha frames*25 in both phases, so the logo fades from 250 down to
							// 25 each time.
							case 1: {
								final int transitionFrames = this.transitionFrames;
								final Graphics g4 = gfx;
								final GameCanvas g5 = this;
								gfx.setClip(0, 0, 240, 320);
								g4.setColor(16777215);
								g4.fillRect(0, 0, 240, 320);
								g5.offscreenGraphics.setClip(0, 0, 240, 320);
								g5.offscreenGraphics.setColor(16777215);
								g5.offscreenGraphics.fillRect(0, 0, 240, 320);
								g5.logoSprite.draw(g5.offscreenGraphics, 0, 120, 160, 0, 0, 0);
								drawFadedImage(g4, g5.offscreenImage, transitionFrames * 25, 0, 0);
								break;
							}
							// n4 runs 14..0 while leaving and 0..14 while arriving; it indexes the
							// two blank items' y positions and lowers the left label by 30/(n4+1).
							// Example: n4 = 2 puts the items at y 0 and 75 and the label 10 pixels
							// low.
							case 0: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g6 = gfx;
								final GameCanvas g7 = this;
								if (n2 != 0 || !g7.skipTransition) {
									g7.drawBackground(g6, true);
								}
								else {
									g6.setClip(0, 0, 240, 320);
									g6.setColor(16777215);
									g6.fillRect(0, 0, 240, 320);
									drawFadedImage(g6, g7.bgImage, 17 * (15 - n3), 0, 0);
								}
								final int n4 = (n2 != 0) ? (n3 - 1) : (15 - n3);
								g7.drawLabel(g6, null, 120, g7.topOffsets[n4]);
								g7.drawLabel(g6, null, 120, g7.bottomOffsets[n4]);
								g7.drawLeftLabel(g6, g7.getString(4), 30 / (n4 + 1));
								break;
							}
							// While arriving, the stage background is drawn over bgImage at alpha
							// frames*25, 250 down to 25; while leaving only bgImage shows.
							case 5: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g8 = gfx;
								final GameCanvas g9 = this;
								if (n2 != 0) {
									g8.drawImage(g9.bgImage, 0, 0, 0);
								}
								else {
									drawImageOver(g8, g9.bgImage, g9.backgrounds[g9.stageIndex], n3 * 25);
								}
								break;
							}
							// While leaving, stage 0's background fades in over bgImage at alpha
							// 25*(10-frames); the animation goes to the host's back buffer, not to
							// gfx.
							case 6: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g24 = gfx;
								final GameCanvas g25 = this;
								if (n2 != 0) {
									g24.drawImage(g25.bgImage, 0, 0, 0);
									g25.animSprite.drawAnimFrame(g25.screenGraphics, 0, g25.frameCounter % 9, 120, 160, 0, 0, 0);
									drawFadedImage(g24, g25.backgrounds[0], 25 * (10 - n3), 0, 0);
								}
								else {
									g25.drawBackground(g24, true);
								}
								break;
							}
							// The carousel thumbnails slide right by up to 125 pixels while
							// leaving and slide back while arriving.
							case 20: {
								this.drawSlideView(gfx, this.transitionFrames, this.transitionType == 1);
								break;
							}
							// The title's alpha floor is 255-255/frames while leaving (230 down to
							// 0) and 255/frames while arriving (25 up to 255). The two items take
							// pageXs and pageYs at index frames or 10-frames, skipped at 10
							// frames. Example: arriving with 9 left uses index 1, y 290 and 350.
							case 9: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g10 = gfx;
								final GameCanvas g11 = this;
								gfx.setClip(0, 0, 240, 320);
								g10.drawImage(g11.backgrounds[g11.stageIndex], 0, 0, 0);
								g10.drawImage(fadeImage(g11.titleImages[g11.stageIndex], (n2 != 0) ? (255 - 255 / n3) : (255 / n3)), 120, 2, 17);
								if (n3 < g11.pageXs.length) {
									g11.drawLabel(g10, null, 120, g11.pageXs[(n2 != 0) ? n3 : (10 - n3)]);
									g11.drawLabel(g10, null, 120, g11.pageYs[(n2 != 0) ? n3 : (10 - n3)]);
								}
								final int n5 = (n2 != 0) ? (n3 - 1) : (15 - n3);
								g11.drawLeftLabel(g10, g11.getString(4), 30 / (n5 + 1));
								g11.drawRightLabel(g10, g11.getString(3), 30 / (n5 + 1));
								break;
							}
							case 25: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g12 = gfx;
								final GameCanvas g13 = this;
								// Y of the first item, as drawMenu places it: 160 minus half of
								// 30*(items+1), plus 30. With 2 languages that is 145.
								final int n6 = 160 - (30 * (g13.languageIds.length + 1) >> 1) + 30;
								g12.drawImage(g13.backgrounds[g13.stageIndex], 0, 0, 0);
								g13.ensureScreenBuffer();
								final int n5 = (n2 != 0) ? (n3 - 1) : (15 - n3);
								g12.drawImage(fadeImage(GameCanvas.screenshot, g13.slideDistance), 0, 0, 0);
								for (int k = 0; k < g13.languageIds.length; ++k) {
									// Reads column 14 - n5 of row k: at n5 = 0 every row gives 250
									// and the items sit lifted off, and as n5 nears 14 rows with
									// larger k reach 0 first, so lower items land earlier.
									g13.drawLabel(g12, null, 120, n6 + 30 * k - GameCanvas.slideOffsets[k][GameCanvas.slideOffsets[k].length - (n5 + 1)]);
								}
								g13.drawLeftLabel(g12, g13.getString(4), 30 / (n5 + 1));
								g13.drawRightLabel(g12, g13.getString(3), 30 / (n5 + 1));
								break;
							}
							case 13: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g14 = gfx;
								final GameCanvas g15 = this;
								if (n2 != 0) {
									g15.drawBackground(g14, true);
								}
								else {
									g14.setClip(0, 0, 240, 320);
									g14.setColor(16777215);
									g14.fillRect(0, 0, 240, 320);
									drawFadedImage(g14, g15.bgImage, 17 * (15 - n3), 0, 0);
								}
								final int n5 = (n2 != 0) ? (n3 - 1) : (15 - n3);
								final int n6 = 160 - (30 * (g15.languageIds.length + 1) >> 1) + 30;
								for (int l = 0; l < g15.languageIds.length; ++l) {
									g15.drawLabel(g14, null, 120, n6 + 30 * l - GameCanvas.slideOffsets[l][GameCanvas.slideOffsets[l].length - (n5 + 1)]);
								}
								g15.drawLeftLabel(g14, g15.getString(4), 30 / (n5 + 1));
								break;
							}
							case 15: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g26 = gfx;
								final GameCanvas g27 = this;
								if (n2 == 0 && g27.backgrounds != null && g27.backgrounds[g27.stageIndex] != null) {
									drawImageOver(g26, g27.bgImage, g27.backgrounds[g27.stageIndex], n3 * 25);
								}
								else {
									g26.drawImage(g27.bgImage, 0, 0, 0);
								}
								break;
							}
							// In-game menu transition of 7 frames; it resets menuIndex to the top.
							case 11: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g16 = gfx;
								final GameCanvas g17 = this;
								g17.menuIndex = 0;
								g16.drawImage(g17.backgrounds[g17.stageIndex], 0, 0, 0);
								g17.ensureScreenBuffer();
								final int n6 = 160 - (30 * (g17.shortMenu.length + 1) >> 1) + 30;
								if (n2 != 0) {
									// With reverseSlide the overlay alpha ramps: leaving
									// 117*frames/7 goes from 117 to 16, arriving 117*(7-frames)/7
									// goes from 0 to 100; otherwise it stays at 117.
									int alpha = g17.slideDistance;
									if (g17.reverseSlide) {
										alpha = g17.slideDistance * n3 / 7;
									}
									drawFadedImage(g16, GameCanvas.screenshot, alpha, 0, 0);
								}
								else {
									int alpha = g17.slideDistance;
									if (g17.reverseSlide) {
										alpha = g17.slideDistance * (7 - n3) / 7;
									}
									drawFadedImage(g16, GameCanvas.screenshot, alpha, 0, 0);
								}
								// n7 runs 0..6 while leaving and 6..0 while arriving; doubled, it
								// walks every other column so seven frames span the 15-column
								// table. Item count comes from shortMenu whatever menu is active.
								final int n7 = (n2 != 0) ? (7 - n3) : (n3 - 1);
								for (int n8 = 0; n8 < g17.shortMenu.length; ++n8) {
									g17.drawHighlightLabel(g16, null, 120, n6 + 30 * n8 - GameCanvas.slideOffsets[n8][n7 << 1], false);
								}
								g17.drawLeftLabel(g16, g17.getString(4), 30 / (7 - n7 + 1));
								g17.drawRightLabel(g16, g17.getString(3), 30 / (7 - n7 + 1));
								break;
							}
							case 23: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g18 = gfx;
								final GameCanvas g19 = this;
								g18.drawImage(g19.backgrounds[g19.stageIndex], 0, 0, 0);
								g19.ensureScreenBuffer();
								final int n5 = (n2 != 0) ? (n3 - 1) : (10 - n3);
								g18.drawImage(fadeImage(GameCanvas.screenshot, g19.slideDistance), 0, 0, 0);
								g19.drawRightLabel(g18, g19.getString(3), 30 / (n5 + 1));
								break;
							}
							// Preselects confirmMenu[1], id 28, which leads back to the menu.
							case 24: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g20 = gfx;
								final GameCanvas g21 = this;
								g21.menuIndex = 1;
								g20.drawImage(g21.backgrounds[g21.stageIndex], 0, 0, 0);
								g21.ensureScreenBuffer();
								final int n5 = (n2 != 0) ? (n3 - 1) : (10 - n3);
								g20.drawImage(fadeImage(GameCanvas.screenshot, g21.slideDistance), 0, 0, 0);
								g21.drawLabel(g20, null, 120, g21.topOffsets[n5]);
								g21.drawLabel(g20, null, 120, g21.bottomOffsets[n5]);
								g21.drawLeftLabel(g20, g21.getString(4), 30 / (n5 + 1));
								g21.drawRightLabel(g20, g21.getString(3), 30 / (n5 + 1));
								break;
							}
							// Preselects the second sound choice.
							case 22: {
								final int transitionFrames = this.transitionFrames;
								final int n2 = (this.transitionType == 1) ? 1 : 0;
								final int n3 = transitionFrames;
								final Graphics g22 = gfx;
								final GameCanvas g23 = this;
								GameCanvas.selectedOption = 1;
								g22.drawImage(g23.backgrounds[g23.stageIndex], 0, 0, 0);
								g23.ensureScreenBuffer();
								final int n5 = (n2 != 0) ? (n3 - 1) : (15 - n3);
								g22.drawImage(fadeImage(GameCanvas.screenshot, g23.slideDistance), 0, 0, 0);
								g23.drawLabel(g22, null, 120, g23.topOffsets[n5]);
								g23.drawLabel(g22, null, 120, g23.bottomOffsets[n5]);
								g23.drawLeftLabel(g22, g23.getString(4), 30 / (n5 + 1));
								g23.drawRightLabel(g22, g23.getString(3), 30 / (n5 + 1));
								break;
							}
						}
						// When a phase ends: after fade-out the target becomes nextScreen and its
						// fade-in starts with its own frame count; after fade-in the target
						// becomes screenState.
						--this.transitionFrames;
						if (this.transitionFrames == 0) {
							if (this.transitionType == 1) {
								this.nextScreen = this.pendingAction;
								this.transitionFrames = transitionFrameCount(this.nextScreen);
								this.transitionType = -1;
								this.transitioning = true;
								return;
							}
							switch (this.screenState) {
								case 20: {
									if (!this.actionPending) {
										this.saver.playTrack(0);
										this.startStageChange(0);
										break;
									}
									break;
								}
							}
							this.transitionType = 0;
							this.transitioning = false;
							this.screenState = this.nextScreen;
							// Only the transitions into 16 and 1 use the scratch buffer and
							// carrier logo, so they are released on reaching screen 0.
							if (this.screenState == 0) {
								this.offscreenGraphics = null;
								this.offscreenImage = null;
								this.carrierLogo = null;
							}
						}
						break;
					}
					break;
				}
				// First sound choice after the language screen; the choice, read by
				// handleLanguageInput, leads to loading (6). On the first run the plain backdrop
				// is shown and there is no right label.
				case 0: {
					optionIds[0] = 1;
					optionIds[1] = 2;
					this.needsRepaint = false;
					gfx.setClip(0, 0, 240, 320);
					this.fontSprite.setFont(0);
					if (GameCanvas.firstRun) {
						this.drawBackground(gfx, true);
					}
					else {
						gfx.drawImage(this.backgrounds[this.stageIndex], 0, 0, 0);
					}
					this.drawMenu(gfx, GameCanvas.optionIds, GameCanvas.selectedOption, 0);
					this.needsRepaint = false;
					this.drawLeftLabel(gfx, this.getString(4), 0);
					if (!GameCanvas.firstRun) {
						this.drawRightLabel(gfx, this.getString(3), 0);
					}
					this.handleLanguageInput();
					break;
				}
			}
		}
		catch (Exception ex) {}
	}
	
	// Opens a data pack: entry count, offset table, then the entry bytes, all read into memory
	private void loadStageData(final String s, final boolean b) {
		this.closeStageData();
		try {
			this.dataStream = "a".getClass().getResourceAsStream(s);
			final int n = this.dataStream.read() & 0xFF;
			this.entryCount = (n + ((this.dataStream.read() & 0xFF) << 8));
			this.entryOffsets = new int[this.entryCount];
			for (int i = 0; i < this.entryCount; ++i) {
				this.entryOffsets[i] = (this.dataStream.read() & 0xFF);
				this.entryOffsets[i] += (this.dataStream.read() & 0xFF) << 8;
				this.entryOffsets[i] += (this.dataStream.read() & 0xFF) << 16;
				this.entryOffsets[i] += (this.dataStream.read() & 0xFF) << 24;
			}
			this.entryCache = new byte[this.entryCount][];
			for (int j = 0; j < this.entryCount - 1; ++j) {
				final int n2;
				if ((n2 = this.entryOffsets[j + 1] - this.entryOffsets[j]) > 0) {
					this.entryCache[j] = new byte[n2];
					this.dataStream.read(this.entryCache[j]);
				}
			}
			this.dataStream.close();
			this.dataStream = null;
			System.gc();
		}
		catch (Exception ex) {}
		System.gc();
	}
	
	/**
	 * Clears the pack tables; entryCount 0 makes readEntry and releaseEntry return at once.
	 */
	private void closeStageData() {
		if (this.dataStream != null) {
			try {
				this.dataStream.close();
				this.dataStream = null;
			}
			catch (Exception ex) {}
		}
		this.entryOffsets = null;
		this.entryCache = null;
		this.entryCount = 0;
		System.gc();
	}
	
	/**
	 * Drops the cache's reference to entry n so it can be collected once callers let go of it too.
	 */
	private void releaseEntry(final int n) {
		if (n < 0 || n >= this.entryCount - 1 || this.entryCache == null) {
			return;
		}
		this.entryCache[n] = null;
	}
	
	/**
	 * Returns the cached array itself when the pack was fully read. Otherwise it reads forward
	 * from the stream: entries before loadedIndex give null, and the bytes between them and entry
	 * n are skipped. Empty or out-of-range entries give null.
	 */
	private byte[] readEntry(final int n, final boolean b) {
		if (n < 0 || n >= this.entryCount - 1) {
			return null;
		}
		final int n2;
		if ((n2 = this.entryOffsets[n + 1] - this.entryOffsets[n]) == 0) {
			return null;
		}
		if (this.entryCache != null) {
			return this.entryCache[n];
		}
		byte[] array = null;
		try {
			if (n < this.loadedIndex) {
				return null;
			}
			final int n3;
			if ((n3 = this.entryOffsets[n] - this.entryOffsets[this.loadedIndex]) > 0) {
				this.dataStream.skip(n3);
			}
			array = new byte[n2];
			this.dataStream.read(array);
			this.loadedIndex = n + 1;
		}
		catch (Exception ex) {}
		System.gc();
		return array;
	}
	
	/**
	 * Reads the current language's text from /d4: entry 2*languageIndex holds the bytes and entry
	 * 2*languageIndex+1 the offset table, a little-endian count followed by that many
	 * little-endian 16-bit end offsets.
	 */
	private void loadTextTables() {
		this.loadStageData("/d4", true);
		final byte[] entry = this.readEntry(GameCanvas.languageIndex << 1, false);
		final byte[] entry2 = this.readEntry((GameCanvas.languageIndex << 1) + 1, false);
		this.textBytes = entry;
		if (entry2 != null) {
			int i = entry2[0] & 0xFF | (entry2[1] & 0xFF) << 8;
			this.textOffsets = new short[i];
			int n = 2;
			for (int j = 0; j < i; ++j) {
				this.textOffsets[j] = (short)((entry2[n++] & 0xFF) + ((entry2[n++] & 0xFF) << 8));
			}
		}
		else {
			// Without an offset table the strings are separated by zero bytes
			int n2 = 0;
			for (int k = 0; k < this.textBytes.length; ++k) {
				if (this.textBytes[k] == 0) {
					++n2;
				}
			}
			this.textOffsets = new short[n2];
			int l = 0;
			for (int n3 = 0; n3 < this.textBytes.length; ++n3) {
				if (this.textBytes[n3] == 0) {
					this.textOffsets[l++] = (short)(n3 + 1);
				}
			}
		}
		this.releaseEntry(GameCanvas.languageIndex << 1);
		this.releaseEntry((GameCanvas.languageIndex << 1) + 1);
		this.closeStageData();
	}
	
	/**
	 * String n starts at the end offset of n-1 (0 for n = 0) and stops one byte before its own end
	 * offset, leaving out the terminator. Example: bytes "Hi" 0 "Yo" 0 give offsets {3, 6}, so
	 * string 1 starts at 3 with length 6-3-1 = 2. Out-of-range ids give an empty string, and a
	 * decode failure gives "00".
	 */
	private String getString(final int n) {
		if (n < 0 || n >= this.textOffsets.length) {
			return "";
		}
		final int n2 = (n == 0) ? 0 : (this.textOffsets[n - 1] & 0xFFFF);
		final int n3;
		if ((n3 = (this.textOffsets[n] & 0xFFFF) - n2 - 1) == 0) {
			return "";
		}
		try {
			return new String(this.textBytes, n2, n3, "UTF-8");
		}
		catch (Exception ex) {
			return "00";
		}
	}
	
	/**
	 * Folds newlines into spaces and lets TextWrapper break the text for width n; if wrapping
	 * throws, the unwrapped text is returned.
	 */
	private String wrapText(String s, final int n) {
		try {
			final char[] array = new char[(s = s.replace('\n', ' ')).length()];
			s.getChars(0, array.length, array, 0);
			final char[] wrap = TextWrapper.wrap(array, n);
			return new String(wrap);
		}
		catch (Exception ex) {
			return s;
		}
	}
	
	/**
	 * Replaces heldKeys instead of adding to it, so only the most recent key is tracked.
	 */
	protected final void keyPressed(final int n) {
		this.heldKeys = keyToFlag(n);
	}
	
	protected final void keyRepeated(final int n) {
		this.heldKeys = keyToFlag(n);
	}
	
	/**
	 * If a paint already saw the key, it is cleared now; otherwise the release waits in
	 * releasedKeys so the next paint still reports the press.
	 */
	protected final void keyReleased(final int n) {
		final int key;
		if ((this.prevKeyState & (key = keyToFlag(n))) != 0x0) {
			this.heldKeys &= ~key;
		}
		else {
			this.releasedKeys |= key;
		}
	}
	
	/**
	 * Drops the sign, then gives digit keys 48..57 bits 0..9, codes 1..5 bits 10..14, code 7 bit
	 * 15, code 6 bit 16, '*' (42) bit 17 and '#' (35) bit 18; any other code gives 0. Example:
	 * digit 8 gives 256 and code 2 gives 2048, which together form the 0x900 mask.
	 */
	private static int keyToFlag(int i) {
		if (i < 0) {
			i *= -1;
		}
		switch (i) {
			case 50: {
				return 4;
			}
			case 56: {
				return 256;
			}
			case 52: {
				return 16;
			}
			case 54: {
				return 64;
			}
			case 48: {
				return 1;
			}
			case 49: {
				return 2;
			}
			case 51: {
				return 8;
			}
			case 53: {
				return 32;
			}
			case 55: {
				return 128;
			}
			case 57: {
				return 512;
			}
			case 1: {
				return 1024;
			}
			case 2: {
				return 2048;
			}
			case 3: {
				return 4096;
			}
			case 4: {
				return 8192;
			}
			case 5: {
				return 16384;
			}
			case 6: {
				return 65536;
			}
			case 7: {
				return 32768;
			}
			case 35: {
				return 262144;
			}
			case 42: {
				return 131072;
			}
			default: {
				return 0;
			}
		}
	}
	
	// Writes (true) or reads (false) the saved language index in the record store
	private boolean syncSaveRecord(final boolean b) {
		RecordStore open = null;
		RecordEnumeration enumerateRecords = null;
		try {
			open = RecordStore.openRecordStore("jb", true);
			enumerateRecords = open.enumerateRecords(null, null, false);
			if (b) {
				try {
					final byte[] data;
					(data = new byte[1])[0] = (byte) GloftGLMH.savedState;
					if (enumerateRecords.hasNextElement()) {
						open.setRecord(enumerateRecords.nextRecordId(), data, 0, data.length);
					}
					else {
						open.addRecord(data, 0, data.length);
					}
					return true;
				}
				catch (Exception ex) {
					enumerateRecords.reset();
					return true;
				}
			}
			try {
				final byte[] record = open.getRecord(enumerateRecords.nextRecordId());
				GloftGLMH.savedState = record[0];
				return true;
			}
			catch (InvalidRecordIDException ex2) {
				enumerateRecords.reset();
				return false;
			}
		}
		catch (RecordStoreException ex3) {}
		catch (Exception ex3) {
			ex3.printStackTrace();
			return false;
		}
		finally {
			if (enumerateRecords != null) {
				enumerateRecords.destroy();
			}
			if (open != null) {
				try {
					open.closeRecordStore();
				}
				catch (RecordStoreException ex4) {}
			}
			System.gc();
		}
		return false;
	}
	
	/**
	 * n moves the corner frame and text down; transitions pass 30/(step+1) so the label rises into
	 * place. Text is anchored bottom-left at x 5.
	 */
	private void drawLeftLabel(final Graphics graphics, final String s, final int n) {
		this.frameSprite.draw(graphics, 0, 0, n + 320, 0, 0, 0);
		this.fontSprite.setFont(0);
		this.fontSprite.drawText(graphics, s, 5, n + 315, 36);
	}
	
	/**
	 * Mirror of drawLeftLabel, with text anchored bottom-right at x 235.
	 */
	private void drawRightLabel(final Graphics graphics, final String s, final int n) {
		this.frameSprite.draw(graphics, 1, 240, n + 320, 0, 0, 0);
		this.fontSprite.setFont(0);
		this.fontSprite.drawText(graphics, s, 235, n + 315, 40);
	}
	
	/**
	 * The frame is always centred at x 120; only the y position and text are passed on.
	 */
	private void drawLabel(final Graphics graphics, final String s, final int n, final int n2) {
		this.drawHighlightLabel(graphics, s, 120, n2, false);
	}
	
	/**
	 * A null string draws just the empty item frame, as transition frames do.
	 */
	private void drawHighlightLabel(final Graphics graphics, final String s, final int n, final int n2, final boolean b) {
		this.frameSprite.draw(graphics, b ? 4 : 5, n, n2, 0, 0, 0);
		if (s != null) {
			this.fontSprite.setFont(0);
			this.fontSprite.drawText(graphics, s, n, n2, 3);
		}
	}
	
	private void drawMarker(final Graphics graphics, final int n, final int n2, final boolean b) {
		this.frameSprite.draw(graphics, b ? 2 : 3, n, n2, 0, 0, 0);
	}
	
	/**
	 * Centres bgImage on the full screen, loading /bk1 first if it is still null.
	 */
	private void drawBackground(final Graphics graphics, final boolean b) {
		try {
			if (this.bgImage == null) {
				this.bgImage = Image.createImage("/bk1");
			}
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(this.bgImage, 120, 160, 3);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Items are 30 pixels apart and centred around y 160, and a title adds 24 to the height and
	 * pushes the items 15 lower. Example: two items give a height of 90 and item y 145 and 175;
	 * with a title the height is 114, the title sits at y 118 and the items at 160 and 190. The
	 * backdrop is redrawn only when needsRepaint is set.
	 */
	private void drawMenu(final Graphics graphics, final int[] indices, final int n, final int n2) {
		final String[] array = new String[indices.length];
		for (int i = 0; i < indices.length; ++i) {
			array[i] = this.getString(indices[i]);
		}
		final String string = (n2 >= 0) ? this.getString(n2) : null;
		final int n3 = n;
		final String[] array2 = array;
		final Graphics graphics2 = graphics;
		final GameCanvas gameCanvas = this;
		int n4 = 30 * (array2.length + 1);
		int n6 = 160 - (n4 >> 1) + 30;
		if (string != null) {
			n4 += 24;
			n6 += 15;
		}
		if (gameCanvas.needsRepaint) {
			if (gameCanvas.screenState == 11 || gameCanvas.screenState == 22 || gameCanvas.screenState == 23 || gameCanvas.screenState == 24 || gameCanvas.screenState == 25) {
				gameCanvas.drawSavedScreenshot(graphics2);
			}
			else {
				graphics2.drawImage(gameCanvas.bgImage, 0, 0, 0);
			}
		}
		gameCanvas.fontSprite.setFont(0);
		if (string != null) {
			gameCanvas.fontSprite.drawText(graphics2, string, 120, 160 - (n4 >> 1) + 15, 17);
		}
		for (int i = 0; i < array2.length; ++i) {
			if (i == n3) {
				gameCanvas.drawHighlightLabel(graphics2, array2[i], 120, n6 + 30 * i, true);
			}
			else {
				gameCanvas.drawLabel(graphics2, array2[i], 120, n6 + 30 * i);
			}
		}
	}
	
	/**
	 * Draws image fully, then image2 over it at alpha n.
	 */
	private void drawImageOver(final Graphics graphics, final Image image, final Image image2, final int n) {
		graphics.drawImage(image, 0, 0, 0);
		drawFadedImage(graphics, image2, n, 0, 0);
	}
	
	/**
	 * Draws rows y 150..169 for the first n bands; each line runs from the left inset minus 10*n2
	 * to 240 minus the right inset plus 10*n2, and is skipped when its ends cross.
	 */
	private void drawRipples(final Graphics graphics, final int n, final int n2) {
		int n3 = 0;
		for (int i = 0; i < n; ++i) {
			graphics.setColor(this.stripeColors[i]);
			for (int j = 0; j < 20; ++j) {
				final int n4 = this.particleOffsets[n3++] - n2 * 10;
				final int x2 = 240 - this.particleOffsets[n3++] + n2 * 10;
				if (n4 < x2) {
					graphics.drawLine(n4, j + 150, x2, j + 150);
				}
			}
		}
	}
	
	/**
	 * Draws the carrier logo once, on the first call, and reports done from the 50th call on.
	 */
	private boolean drawFadeIn(final Graphics gfx, final int i) {
		if (this.fadeCounter == 0) {
			try {
				gfx.setClip(0, 0, 240, 320);
				gfx.drawImage(this.carrierLogo, 120, 160, 3);
			}
			catch (Exception ex) {}
		}
		++this.fadeCounter;
		return this.fadeCounter >= 50;
	}
	
	/**
	 * Language list with title string id+40 and left label id+56, where id is the languageToId
	 * slot of the current choice. The right label id+64 appears only when opened from the menu
	 * (25). Choosing a language saves it, reloads the text tables and goes to the sound choice (0)
	 * or back to the menu.
	 */
	private void drawLanguageSelect(final Graphics gfx) {
		final Graphics g2 = gfx;
		final GameCanvas g3 = this;
		final int id = languageToId(GameCanvas.languageIndex);
		g3.drawBackground(g2, true);
		g3.drawMenu(g2, g3.languageIds, GameCanvas.languageIndex, id + 40);
		gfx.setClip(0, 0, 240, 320);
		g3.fontSprite.setFont(0);
		g3.drawLeftLabel(g2, g3.getString(id + 56), 0);
		if (g3.screenState != 13) {
			g3.drawRightLabel(g2, g3.getString(id + 64), 0);
		}
		if ((this.pressedKeys & 0x900) != 0x0) {
			// Advances and wraps through languageCodes. Example: with two codes, index 1 becomes
			// 0.
			GameCanvas.languageIndex = ++GameCanvas.languageIndex % GameCanvas.languageCodes.length;
			g3.needsRepaint = true;
		}
		else if ((g3.pressedKeys & 0x404) != 0x0) {
			if (--GameCanvas.languageIndex < 0) {
				GameCanvas.languageIndex = GameCanvas.languageCodes.length - 1;
			}
			g3.needsRepaint = true;
		}
		else if ((g3.pressedKeys & 0x8000) != 0x0) {
			if (g3.screenState == 25) {
				g3.changeScreen(11);
			}
			g3.needsRepaint = true;
		}
		else if ((g3.pressedKeys & 0x14020) != 0x0) {
			GloftGLMH.savedState = GameCanvas.languageIndex;
			GloftGLMH.lastError = GameCanvas.languageCodes[GameCanvas.languageIndex];
			g3.syncSaveRecord(true);
			if (g3.screenState != 25) {
				g3.changeScreen(0);
			}
			else {
				g3.changeScreen(11);
				g3.needsRepaint = true;
			}
			g3.loadTextTables();
		}
	}
	
	/**
	 * Each language's name string sits at id 48 plus its slot, so the list reads right whatever
	 * order languageCodes has.
	 */
	private void buildLanguageIds() {
		this.languageIds = new int[GameCanvas.languageCodes.length];
		for (int i = 0; i < GameCanvas.languageCodes.length; ++i) {
			this.languageIds[i] = 48 + languageToId(i);
		}
	}
	
	/**
	 * Fixed slots 0..7 for the known codes; any other code falls back to slot 0.
	 */
	private static int languageToId(int n) {
		final String s;
		if ((s = GameCanvas.languageCodes[n]).equals("SP")) {
			n = 0;
		}
		else if (s.equals("BR")) {
			n = 1;
		}
		else if (s.equals("EN")) {
			n = 2;
		}
		else if (s.equals("DE")) {
			n = 3;
		}
		else if (s.equals("FR")) {
			n = 4;
		}
		else if (s.equals("IT")) {
			n = 5;
		}
		else if (s.equals("PU")) {
			n = 6;
		}
		else if (s.equals("RU")) {
			n = 7;
		}
		else {
			n = 0;
		}
		return n;
	}
	
	/**
	 * Sound choice on screen 0: selectedOption wraps over the two options, and choosing sets
	 * soundEnabled when option 0 is chosen. Playback is stopped only when not on the first run,
	 * then loading (6) starts.
	 */
	private void handleLanguageInput() {
		if ((this.pressedKeys & 0x900) != 0x0) {
			GameCanvas.selectedOption = ++GameCanvas.selectedOption % GameCanvas.optionIds.length;
		}
		else if ((this.pressedKeys & 0x404) != 0x0) {
			if (--GameCanvas.selectedOption < 0) {
				GameCanvas.selectedOption = GameCanvas.optionIds.length - 1;
			}
		}
		else if ((this.pressedKeys & 0x8000) != 0x0) {
			if (!GameCanvas.firstRun) {
				this.needsRepaint = true;
			}
		}
		else if ((this.pressedKeys & 0x14020) != 0x0) {
			if (!(GloftGLMH.soundEnabled = (GameCanvas.selectedOption == 0)) && !GameCanvas.firstRun) {
				try {
					this.saver.stopPlayback();
				}
				catch (Exception ex) {}
			}
			this.changeScreen(6);
		}
	}
	
	/**
	 * Sound choice from the menu: choosing option 0 turns sound on and plays the current stage's
	 * track, the other option stops playback, and either way the menu returns.
	 */
	private void handleOptionInput() {
		if ((this.pressedKeys & 0x900) != 0x0) {
			GameCanvas.selectedOption = ++GameCanvas.selectedOption % GameCanvas.optionIds.length;
			this.needsRepaint = true;
		}
		else if ((this.pressedKeys & 0x404) != 0x0) {
			if (--GameCanvas.selectedOption < 0) {
				GameCanvas.selectedOption = GameCanvas.optionIds.length - 1;
			}
			this.needsRepaint = true;
		}
		else if ((this.pressedKeys & 0x8000) != 0x0) {
			this.changeScreen(11);
		}
		else if ((this.pressedKeys & 0x14020) != 0x0) {
			if (!(GloftGLMH.soundEnabled = (GameCanvas.selectedOption == 0))) {
				try {
					this.saver.stopPlayback();
				}
				catch (Exception ex) {}
			}
			else {
				this.saver.playTrack(this.stageIndex);
			}
			this.changeScreen(11);
		}
	}
	
	// Creates the full-screen opaque black image used as a dimming overlay
	private void ensureScreenBuffer() {
		try {
			if (GameCanvas.screenshot == null) {
				GameCanvas.screenPixels = new int[this.getWidth() * this.getHeight()];
				for (int i = 0; i < GameCanvas.screenPixels.length; ++i) {
					GameCanvas.screenPixels[i] = -16777216;
				}
				GameCanvas.screenshot = Image.createRGBImage(GameCanvas.screenPixels, this.getWidth(), this.getHeight(), true);
			}
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Draws the stage background and the black overlay through fadeImage at alpha 117, which dims
	 * it for menus.
	 */
	private void drawSavedScreenshot(final Graphics graphics) {
		graphics.drawImage(this.backgrounds[this.stageIndex], 0, 0, 0);
		this.ensureScreenBuffer();
		graphics.drawImage(fadeImage(GameCanvas.screenshot, this.slideDistance), 0, 0, 0);
	}
	
	/**
	 * Start screen with strings 33 and 34 at y 210 and 240. Code 7 returns to the carousel, up or
	 * down flips the choice, and choosing stops the music and opens the intro (5) for choice 0 or
	 * screen 15 for choice 1.
	 */
	private void drawStartScreen(final Graphics gfx) {
		final Graphics g2 = gfx;
		final GameCanvas g3 = this;
		gfx.setClip(0, 0, 240, 320);
		g2.drawImage(g3.backgrounds[g3.stageIndex], 0, 0, 0);
		g2.drawImage(g3.titleImages[g3.stageIndex], 120, 2, 17);
		g3.drawHighlightLabel(g2, g3.getString(33), 120, 210, g3.optionSelection == 0);
		g3.drawHighlightLabel(g2, g3.getString(34), 120, 240, g3.optionSelection == 1);
		g3.drawLeftLabel(g2, g3.getString(4), 0);
		g3.drawRightLabel(g2, g3.getString(3), 0);
		if ((this.pressedKeys & 0x8000) != 0x0) {
			this.changeScreen(20);
			this.optionSelection = 1;
			return;
		}
		if ((this.pressedKeys & 0x14020) != 0x0) {
			if (GloftGLMH.soundEnabled) {
				try {
					this.saver.stopPlayback();
				}
				catch (Exception ex) {}
			}
			if (this.optionSelection == 0) {
				this.changeScreen(5);
				return;
			}
			this.changeScreen(15);
			return;
		}
		if ((this.pressedKeys & 0x404) != 0x0 || (this.pressedKeys & 0x900) != 0x0) {
			this.optionSelection ^= 0x1;
		}
	}
	
	/**
	 * Shows the animation and text for about 20 frames, sleeping 125 ms on each, then stores
	 * stageIndex in GloftGLMH.pendingState and calls one of four host methods for stages 0..3;
	 * stages 4 and 5 call none.
	 */
	private void drawIntroScreen(final Graphics gfx) {
		gfx.setClip(0, 0, 240, 320);
		gfx.drawImage(this.bgImage, 0, 0, 0);
		this.needsRepaint = false;
		this.animSprite.drawAnimFrame(gfx, 0, this.frameCounter++ % 9, 120, 160, 0, 0, 0);
		this.fontSprite.setFont(0);
		this.fontSprite.drawText(gfx, this.getString(8), 120, 268, 17);
		this.fontSprite.setFont(0);
		this.fontSprite.drawTextBlock(gfx, this.wrapText(this.getString(38), 238), 120, 40, 17);
		if (this.frameCounter > 20) {
			GloftGLMH.pendingState = this.stageIndex;
			try {
				switch (this.stageIndex + 1) {
					case 1: {
						this.host.showIntro();
						break;
					}
					case 2: {
						this.host.showMenu();
						break;
					}
					case 3: {
						this.host.showLoading();
						break;
					}
					case 4: {
						this.host.showHelp();
						break;
					}
				}
			}
			catch (Exception ex) {}
		}
		else {
			try {
				Thread.sleep(125L);
			}
			catch (Exception ex2) {}
		}
	}
	
	/**
	 * frameCounter grows twice per frame here, so the loop ends on the 11th frame, after ten 125
	 * ms sleeps, with exitCode set to the stage index.
	 */
	private void drawSplashScreen(final Graphics graphics) {
		if (this.needsRepaint) {
			this.frameCounter = 0;
			this.needsRepaint = false;
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.bgImage, 0, 0, 0);
		if (this.animSprite == null) {
			this.loadSpriteC();
		}
		this.animSprite.drawAnimFrame(graphics, 0, this.frameCounter++ % 9, 120, 160, 0, 0, 0);
		this.fontSprite.setFont(0);
		this.fontSprite.drawText(graphics, this.getString(8), 120, 268, 17);
		if (this.frameCounter > 20) {
			GameCanvas.exitCode = this.stageIndex;
			this.quitRequested = true;
		}
		else {
			++this.frameCounter;
			try {
				Thread.sleep(125L);
			}
			catch (Exception ex) {}
		}
	}
	
	private void loadLogoSprite() {
		this.loadStageData("/d1", true);
		(this.logoSprite = new SpriteLayer()).loadData(this.readEntry(0, false), 0);
		this.closeStageData();
	}
	
	private void loadSpriteC() {
		if (this.animSprite == null) {
			this.loadStageData("/d2", true);
			(this.animSprite = new SpriteLayer()).loadData(this.readEntry(1, false), 0);
			this.closeStageData();
		}
	}
	
	private void loadSpriteA() {
		if (this.frameSprite == null) {
			this.loadStageData("/d2", true);
			(this.frameSprite = new SpriteLayer()).loadData(this.readEntry(0, false), 0);
			this.closeStageData();
		}
	}
	
	/**
	 * The pack is read again on each call, replacing fontSprite; entry 1 becomes the image data
	 * and entry 2 the layout.
	 */
	private void loadSpriteB() {
		this.loadStageData("/d1", true);
		(this.fontSprite = new SpriteLayer()).imageData = this.readEntry(1, false);
		this.fontSprite.loadData(this.readEntry(2, false), 0);
		this.fontSprite.setSpacing(4);
		this.fontSprite.setRegion(0, 0, -1, -1);
		this.fontSprite.setRegion(1, 0, -1, -1);
		this.closeStageData();
	}
	
	/**
	 * Fills the full-size thumbnail slot for stage n from /lg(n+1); a failure leaves it null.
	 */
	private void loadLevelLogo(final int n) {
		try {
			this.thumbnails[n][0] = Image.createImage(this.getClass().getResourceAsStream(new StringBuffer().append("/lg").append(n + 1).toString()));
		}
		catch (Exception ex) {}
	}
	
	private void loadLcgImage() {
		try {
			this.thumbnails[5][0] = Image.createImage(this.getClass().getResourceAsStream("/lcg"));
		}
		catch (Exception ex) {}
	}
	
	private void loadLmgImage() {
		try {
			this.thumbnails[4][0] = Image.createImage(this.getClass().getResourceAsStream("/lmg"));
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Composes stage 5's background: the splash sprite in mode 1, then /bkch2 anchored bottom-left
	 * at the bottom edge.
	 */
	private void buildBkch2Image() {
		try {
			this.backgrounds[5] = Image.createImage(240, 320);
			final Graphics graphics = this.backgrounds[5].getGraphics();
			this.splashSprite.setFont(1);
			this.splashSprite.draw(graphics, 0, 0, 110, 0, 0, 0);
			graphics.drawImage(Image.createImage(this.getClass().getResourceAsStream("/bkch2")), 0, 320, 36);
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Same as buildBkch2Image for stage 4, with mode 2 and /bkch1.
	 */
	private void buildBkch1Image() {
		try {
			this.backgrounds[4] = Image.createImage(240, 320);
			final Graphics graphics = this.backgrounds[4].getGraphics();
			this.splashSprite.setFont(2);
			this.splashSprite.draw(graphics, 0, 0, 110, 0, 0, 0);
			graphics.drawImage(Image.createImage(this.getClass().getResourceAsStream("/bkch1")), 0, 320, 36);
		}
		catch (Exception ex) {}
	}
	
	private void loadSbgImage(final int n) {
		try {
			this.backgrounds[n] = Image.createImage(this.getClass().getResourceAsStream(new StringBuffer().append("/sbg").append(n + 1).toString()));
		}
		catch (Exception ex) {}
	}
	
	private void loadGamesImage(final int n) {
		try {
			this.titleImages[n] = Image.createImage(this.getClass().getResourceAsStream(new StringBuffer().append("/games").append(n + 1).toString()));
		}
		catch (Exception ex) {}
	}
	
	// Fills thumbnail slots 1..4 with copies of slot 0 scaled down by 10% steps
	private void buildScaledImages(final int n) {
		final float n2 = 0.1f;
		for (int i = 1; i < 5; ++i) {
			final Image[] array = this.thumbnails[n];
			final int index = i;
			final Image image = this.thumbnails[n][0];
			final float n4 = (float)(1.0 - n2 * i);
			final int width = image.getWidth();
			final int height = image.getHeight();
			final int n3 = (int)(width * n4);
			final int n5 = (int)(height * n4);
			final int[] rgb = new int[n3 * n5];
			final Image image2 = image;
			final int width2 = image2.getWidth();
			final Image image3;
			final int height2 = (image3 = image2).getHeight();
			final int[] array2;
			image3.getRGB(array2 = new int[width2 * height2], 0, width2, 0, 0, width2, height2);
			final int[] array3 = array2;
			for (int y2 = 0; y2 < n5; ++y2) {
				for (int x2 = 0; x2 < n3; ++x2) {
					rgb[x2 + y2 * n3] = array3[x2 * width / n3 + y2 * height / n5 * width];
				}
			}
			array[index] = Image.createRGBImage(rgb, n3, n5, true);
		}
	}
	
	private void loadShadowImage() {
		try {
			this.shadowImage = Image.createImage(this.getClass().getResourceAsStream("/shadow"));
		}
		catch (Exception ex) {}
	}
	
	private void loadLeftBarImage() {
		try {
			this.leftBarImage = Image.createImage(this.getClass().getResourceAsStream("/leftbar"));
		}
		catch (Exception ex) {}
	}
	
	/**
	 * Draws the carousel: the stage background, the right-hand bar, neighbour thumbnails at the
	 * smallest size and the current one at full size. During a slide it cross-fades to the target
	 * stage and moves five thumbnails one slot over five frames.
	 */
	private void drawStageView(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.backgrounds[this.stageIndex], 0, 0, 0);
		graphics.drawImage(this.leftBarImage, 240, 0, 24);
		graphics.drawImage(this.thumbnails[wrapIndex(this.stageIndex, -1, this.thumbnails.length)][4], 200, 10, 17);
		graphics.drawImage(this.thumbnails[wrapIndex(this.stageIndex, 1, this.thumbnails.length)][4], 188, 130, 17);
		graphics.drawImage(this.thumbnails[wrapIndex(this.stageIndex, 2, this.thumbnails.length)][4], 200, 175, 17);
		graphics.drawImage(this.thumbnails[this.stageIndex][0], 175, 55, 17);
		if (this.stageIndex <= 3) {
			graphics.drawImage(this.shadowImage, 0, 22, 0);
		}
		this.needsRepaint = false;
		if (this.transitionSteps > 0) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(this.backgrounds[this.transitionTarget], 0, 0, 0);
			graphics.drawImage(this.leftBarImage, 240, 0, 24);
			// The old background is drawn over the target one at alpha 255, 204, 153, 102, 51 as
			// steps go from 5 to 1.
			drawFadedImage(graphics, this.backgrounds[this.stageIndex], this.transitionSteps * 255 / 5, 0, 0);
			if (this.slideLeft) {
				// Sliding forward, the old current thumbnail shrinks through sizes 0..4 toward the
				// top slot while the target grows from size 4 to 0 into the centre; the end
				// thumbnails enter from and leave past the screen edge.
				drawImageSlide(graphics, this.thumbnails[wrapIndex(this.transitionTarget, -2, this.thumbnails.length)][4], 200, 10, 260, -20, 5 - this.transitionSteps, 5, 17);
				drawImageSlide(graphics, this.thumbnails[wrapIndex(this.transitionTarget, -1, this.thumbnails.length)][5 - this.transitionSteps], 175, 55, 200, 10, 5 - this.transitionSteps, 5, 17);
				drawImageSlide(graphics, this.thumbnails[this.transitionTarget][this.transitionSteps - 1], 188, 130, 175, 55, 5 - this.transitionSteps, 5, 17);
				drawImageSlide(graphics, this.thumbnails[wrapIndex(this.transitionTarget, 1, this.thumbnails.length)][4], 200, 175, 188, 130, 5 - this.transitionSteps, 5, 17);
				drawImageSlide(graphics, this.thumbnails[wrapIndex(this.transitionTarget, 2, this.thumbnails.length)][4], 260, 225, 200, 175, 5 - this.transitionSteps, 5, 17);
			}
			else {
				drawImageSlide(graphics, this.thumbnails[wrapIndex(this.transitionTarget, -1, this.thumbnails.length)][4], 260, -20, 200, 10, 5 - this.transitionSteps, 5, 17);
				drawImageSlide(graphics, this.thumbnails[this.transitionTarget][this.transitionSteps - 1], 200, 10, 175, 55, 5 - this.transitionSteps, 5, 17);
				drawImageSlide(graphics, this.thumbnails[wrapIndex(this.transitionTarget, 1, this.thumbnails.length)][5 - this.transitionSteps], 175, 55, 188, 130, 5 - this.transitionSteps, 5, 17);
				drawImageSlide(graphics, this.thumbnails[wrapIndex(this.transitionTarget, 2, this.thumbnails.length)][4], 188, 130, 200, 175, 5 - this.transitionSteps, 5, 17);
				drawImageSlide(graphics, this.thumbnails[wrapIndex(this.transitionTarget, 3, this.thumbnails.length)][4], 200, 175, 260, 225, 5 - this.transitionSteps, 5, 17);
			}
			--this.transitionSteps;
			// At the end of a slide the target becomes the current stage and its music starts.
			if (this.transitionSteps == 0) {
				this.stageIndex = this.transitionTarget;
				this.needsRepaint = true;
				this.saver.playTrack(this.stageIndex);
				if (!GameCanvas.lockedStages[this.transitionTarget]) {
					this.resetAnimation();
				}
			}
		}
		else {
			// Unlocked stages show animFrames; each frame stays for 41 paints and the index wraps
			// after 5. A frame that is null or an index of -1 throws and is skipped.
			if (!GameCanvas.lockedStages[this.stageIndex]) {
				try {
					graphics.drawImage(this.animFrames[this.animFrame], 3, 25, 0);
				}
				catch (Exception ex) {}
				--this.frameDelay;
				if (this.frameDelay < 0) {
					this.frameDelay = 40;
					++this.animFrame;
					if (this.animFrame > 5) {
						this.animFrame = 0;
					}
				}
			}
			// Text appears for the second half of the 20-frame cycle, so it blinks.
			if (this.frameCounter >= 10) {
				graphics.setClip(0, 0, 240, 320);
				this.fontSprite.setFont(0);
				switch (this.stageIndex) {
					case 4: {
						this.fontSprite.drawTextBlock(graphics, this.getString(14), 60, 55, 17);
						break;
					}
					case 5: {
						this.fontSprite.drawTextBlock(graphics, this.getString(15), 60, 55, 17);
						break;
					}
					default: {
						this.fontSprite.drawTextBlock(graphics, this.getString(12), 60, 197, 17);
						break;
					}
				}
			}
			// n rises 0..9 then falls 10..1, bobbing the two markers; the two 25x25 squares are
			// repainted first to erase their last positions.
			int n = (this.frameCounter < 10) ? this.frameCounter : (20 - this.frameCounter);
			final Graphics g2 = graphics;
			final GameCanvas g3 = this;
			g2.setClip(121, 25, 25, 25);
			g2.drawImage(g3.backgrounds[g3.stageIndex], 0, 0, 0);
			g2.drawImage(g3.leftBarImage, 240, 0, 24);
			g2.setClip(120 + 1, 120, 25, 25);
			g2.drawImage(g3.backgrounds[g3.stageIndex], 0, 0, 0);
			g2.drawImage(g3.leftBarImage, 240, 0, 24);
			graphics.setClip(0, 0, 240, 320);
			this.drawMarker(graphics, 120 + 13, 50 - n, true);
			this.drawMarker(graphics, 120 + 13, 120 + n, false);
		}
		this.drawLeftLabel(graphics, this.getString(39), 0);
	}
	
	/**
	 * Slides the carousel right by lerp(175, 300, t, 15) - 175 pixels, with t = 15 - n while
	 * leaving and t = n while arriving. Example: t = 7 gives 175 + 125*7/15 = 233, an offset of
	 * 58.
	 */
	private void drawSlideView(final Graphics graphics, final int n, final boolean b) {
		final int lerp = lerp(175, 300, b ? (15 - n) : n, 15);
		final int n2 = lerp - 175;
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.backgrounds[this.stageIndex], 0, 0, 0);
		graphics.drawImage(this.leftBarImage, 240, 0, 24);
		graphics.drawImage(this.thumbnails[wrapIndex(this.stageIndex, -1, this.thumbnails.length)][4], 200 + n2, 10, 17);
		graphics.drawImage(this.thumbnails[wrapIndex(this.stageIndex, 1, this.thumbnails.length)][4], 188 + n2, 130, 17);
		graphics.drawImage(this.thumbnails[wrapIndex(this.stageIndex, 2, this.thumbnails.length)][4], 200 + n2, 175, 17);
		graphics.drawImage(this.thumbnails[this.stageIndex][0], 175 + n2, 55, 17);
		if (!GameCanvas.lockedStages[this.stageIndex]) {
			try {
				if (this.stageIndex <= 3) {
					graphics.drawImage(this.shadowImage, 0 - n2, 22, 0);
				}
				graphics.drawImage(this.animFrames[this.animFrame], 3 - n2, 25, 0);
			}
			catch (Exception ex) {}
		}
		final int n3 = b ? (n - 1) : (15 - n);
		this.drawLeftLabel(graphics, this.getString(39), 30 / (n3 + 1));
	}
	
	/**
	 * Restarts the animation on frame 0 with a full 40-frame hold.
	 */
	private void resetAnimation() {
		this.frameDelay = 40;
		this.animFrame = 0;
	}
	
	/**
	 * A non-zero n starts a five-frame slide to the wrapped target and stops the music. For
	 * unlocked targets a fresh six-slot frame array is made and an ImageLoader thread is started
	 * with stage number target + 1. n = 0 keeps the current target, marks actionPending and starts
	 * the current stage's music.
	 */
	private void startStageChange(final int n) {
		if (n != 0) {
			this.transitionSteps = 5;
			this.transitionTarget = wrapIndex(this.stageIndex, n, this.backgrounds.length);
			this.slideLeft = (n > 0);
			if (this.transitionTarget < 0) {
				this.transitionTarget = 5;
			}
			if (this.transitionTarget > 5) {
				this.transitionTarget = 0;
			}
			this.saver.stopPlayback();
			this.frameDelay = 0;
			this.animFrame = -1;
		}
		if (!GameCanvas.lockedStages[this.transitionTarget]) {
			final int n2 = this.transitionTarget + 1;
			final int n3 = n2;
			final GameCanvas g3 = this;
			g3.animFrames = new Image[6];
			// The stage animation frames are loaded in the background
			final Thread thread = new Thread(new ImageLoader(g3, n3));
			try {
				thread.start();
			}
			catch (Exception ex) {}
		}
		if (n == 0) {
			this.actionPending = true;
			if (!GameCanvas.lockedStages[this.transitionTarget]) {
				this.resetAnimation();
			}
			this.saver.playTrack(this.stageIndex);
		}
	}
	
	/**
	 * Moves from (n, n2) at n5 = 0 toward (n3, n4), reached at n5 = 5; the anchor is always
	 * HCENTER|TOP.
	 */
	private void drawImageSlide(final Graphics graphics, final Image image, final int n, final int n2, final int n3, final int n4, final int n5, final int n6, final int n7) {
		graphics.drawImage(image, lerp(n, n3, n5, 5), lerp(n2, n4, n5, 5), 17);
	}
	
	// Draws the image at the origin with every non-zero pixel given the alpha n
	private static void drawFadedImage(final Graphics graphics, final Image image, final int n, final int n4, final int n5) {
		final int[] array;
		image.getRGB(array = new int[image.getWidth() * image.getHeight()], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < array.length; ++i) {
			if (array[i] != 0) {
				final int[] array2 = array;
				final int n2 = i;
				// Keeps the colour and replaces the alpha byte with n, so n must be 0..255.
				array2[n2] &= 0xFFFFFF;
				final int[] array3 = array;
				final int n3 = i;
				array3[n3] += n << 24;
			}
		}
		graphics.drawRGB(array, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight(), true);
	}
	
	// Returns a copy in which partly transparent pixels below the alpha n are raised to it
	private static Image fadeImage(final Image image, final int n) {
		final int[] array;
		image.getRGB(array = new int[image.getWidth() * image.getHeight()], 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
		for (int i = 0; i < array.length; ++i) {
			// The comparison is on signed ints, so an alpha of 0x80 or more reads as negative.
			// Example: the opaque black overlay has alpha 0xFF, which is below 117 << 24, so it is
			// redrawn at alpha 117.
			if (array[i] != 0 && (array[i] & 0xFF000000) != 0x0 && (array[i] & 0xFF000000) < n << 24) {
				final int[] array2 = array;
				final int n2 = i;
				array2[n2] &= 0xFFFFFF;
				final int[] array3 = array;
				final int n3 = i;
				array3[n3] += n << 24;
			}
		}
		return Image.createRGBImage(array, image.getWidth(), image.getHeight(), true);
	}
	
	/**
	 * Integer interpolation from n to n2 at n3 out of n4; the division truncates toward zero.
	 */
	private static int lerp(final int n, final int n2, final int n3, final int n4) {
		return n + (n2 - n) * n3 / n4;
	}
	
	// Adds an offset to an index and wraps it into [0, size)
	private static int wrapIndex(final int n, final int n2, final int n3) {
		int n4;
		if ((n4 = n + n2) < 0) {
			n4 = n3 - Math.abs(n4) % n3;
		}
		else if (n4 >= n3) {
			n4 %= n3;
		}
		return n4;
	}
	
	/**
	 * Length of a transition phase for each screen: 15 frames for 0, 13, 20 and 25, 7 for the
	 * menu, 1 for the exit screen and 10 for all others.
	 */
	private static int transitionFrameCount(final int n) {
		switch (n) {
			case 0:
			case 13:
			case 20:
			case 25: {
				return 15;
			}
			case 11: {
				return 7;
			}
			case 26: {
				return 1;
			}
			default: {
				return 10;
			}
		}
	}
	
	/**
	 * Every screen change starts a transition through state 21. Target 16 loads /carrier_logo_
	 * plus the CARRIER property, or goes to 13 when the property is missing, blank or NA. Target
	 * 13 goes straight to the sound choice (0) when a saved language exists.
	 */
	private void changeScreen(int n) {
		this.needsRepaint = true;
		this.frameCounter = 0;
		switch (n) {
			case 16: {
				try {
					if (this.carrierLogo != null) {
						break;
					}
					final String appProperty;
					if ((appProperty = ((MIDlet) GloftGLMH.instance).getAppProperty("CARRIER")) != null && !appProperty.trim().equals("") && !appProperty.equals("NA")) {
						this.carrierLogo = Image.createImage(new StringBuffer().append("/carrier_logo_").append(appProperty).append(".png").toString());
						break;
					}
					// The nested call sets up its own transition and this call returns, so only
					// one transition starts.
					this.changeScreen(13);
					return;
				}
				catch (Exception ex) {}
				break;
			}
			case 13: {
				if (GloftGLMH.savedState >= 0) {
					GameCanvas.languageIndex = GloftGLMH.savedState;
					GloftGLMH.lastError = GameCanvas.languageCodes[GameCanvas.languageIndex];
					this.loadTextTables();
					n = 0;
					this.skipTransition = true;
				}
				break;
			}
		}
		// The current screen becomes the first phase's content, so the old screen fades out before
		// the target fades in.
		this.nextScreen = this.screenState;
		this.pendingAction = n;
		this.transitionFrames = transitionFrameCount(this.nextScreen);
		this.transitionType = 1;
		this.transitioning = true;
		this.screenState = 21;
	}
	
	/**
	 * Returns the array that startStageChange last created for the canvas.
	 */
	static Image[] getAnimFrames(final GameCanvas gameCanvas) {
		return gameCanvas.animFrames;
	}
	
	static {
		// Only Spanish and Brazilian codes are offered, so the language screen lists two entries.
		GameCanvas.languageCodes = new String[] { "SP", "BR" };
		GameCanvas.screenshot = null;
		GameCanvas.screenPixels = null;
		GameCanvas.unusedImage = null;
		GameCanvas.exitCode = -1;
		GameCanvas.shouldExit = false;
		GameCanvas.optionIds = new int[2];
		GameCanvas.selectedOption = 0;
		GameCanvas.firstRun = true;
		// Row k is row 0 delayed by k columns, giving menu items their staggered slide.
		GameCanvas.slideOffsets = new int[][] { { 8, 15, 30, 55, 80, 100, 150, 200, 250, 250, 250, 250, 250, 250, 250 }, { 0, 8, 15, 30, 55, 80, 100, 150, 200, 250, 250, 250, 250, 250, 250 }, { 0, 0, 8, 15, 30, 55, 80, 100, 150, 200, 250, 250, 250, 250, 250 }, { 0, 0, 0, 8, 15, 30, 55, 80, 100, 150, 200, 250, 250, 250, 250 }, { 0, 0, 0, 0, 8, 15, 30, 55, 80, 100, 150, 200, 250, 250, 250 }, { 0, 0, 0, 0, 0, 8, 15, 30, 55, 80, 100, 150, 200, 250, 250 }, { 0, 0, 0, 0, 0, 0, 8, 15, 30, 55, 80, 100, 150, 200, 250 } };
		// Stages 4 and 5 are locked: they have no animation frames and no shadow overlay.
		lockedStages = new boolean[] { false, false, false, false, true, true };
	}
}

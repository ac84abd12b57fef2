/*
 * Runs three screens, each driven by an event id: 0 create, 1 update, 2 paint and 3 leave.
 * runChoiceScreen offers two options by touch or keys and leaves the pick in choiceResult.
 * runConfirmScreen shows one button whose touch is turned into the confirm key bits 0x40020.
 * handleDateEntry is a wizard over GameCanvas.pendingScreen: step 0 sets up name entry and step 1
 * edits it, step 2 sets up a two-way choice and step 3 handles it, step 4 sets up date digits and
 * step 5 edits and checks them. State is shared through these static fields and GameCanvas
 * statics, and the leave event removes touch areas and resets per-session values.
 */
package app.puzzle;

import SellaNia.GloftGLMH;

import javax.microedition.midlet.MIDlet;

public final class DateEntryScreen
{
	private static int stateTimer;
	public static int frameCount;
	private static int[] paletteColors = {18293, 6858447, 10303048, 16619433, 10653704, 13221218, 1079149, 6145210, 65535, 7967};
	private static int fullMask = 15;
	/**
	 * Each entry i has its low i bits set (2^i - 1), for example index 3 gives 7.
	 */
	private static int[] bitMasks = {0, 1, 3, 7, 15};
	public static boolean homeSelectPressed;
	/**
	 * Built when the class is loaded, so GameMidlet.instance must already be set by then; the
	 * result is the MIDlet-Version property followed by "|".
	 */
	private static String versionPrefix = new StringBuffer().append(((MIDlet) GameMidlet.instance).getAppProperty("MIDlet-Version"))
			.append("|").toString();
	private static int selectedIndex;
	private static int itemCount;
	private static int firstOptionTextId;
	private static int secondOptionTextId;
	private static String[] lines;
	private static int choiceResult;
	private static int choiceTextId;
	private static StringBuffer nameBuffer;
	private static String lastNameText;
	/**
	 * At create, a value of 0 or more is the wizard step to resume at. During update it also makes
	 * finishing a step set pendingFlag 2 instead of advancing. Leave resets it to -1.
	 */
	private static int returnState = -1;
	/**
	 * Indexed by month minus one when the date in step 5 is validated.
	 */
	public static final byte[] daysInMonth;
	/**
	 * Indexed by the date cursor (dateDigits[11]); in each mask, bit (9 - d) set means digit d may
	 * be entered.
	 */
	private static int[] digitMasks;
	private static int digitMask;
	private static boolean dateValid;
	private static boolean nameEntered;
	private static boolean hasTouched;
	private static boolean clicked;
	public static boolean isPressed;
	private static long startTime;
	private static int timer;
	private static boolean loaded;
	private static boolean quitRequested;
	private static int stepIndex;
	private static boolean enabled;
	private static int modeIndex;
	static int[] primaryValues;
	static int[] secondaryValues;
	private static String statusText;
	private static int savedX;
	private static int savedY;
	private static int savedWidth;
	private static int savedHeight;
	private static int savedMode;
	private static int savedState;
	private static int[] buttonColors;
	private static int delayValue;

	/**
	 * true removes touch areas 0 and 1 and clears the touch state; false registers them.
	 */
	private static void drawOptionButtons(boolean draw){
		if(draw){
			GameCanvas.removeTouchArea(0);
			GameCanvas.removeTouchArea(1);
			GameCanvas.lastTouchId = -1;
			GameCanvas.pressed = false;
			return;
		}

		// The rectangles are centred on x 120 (70 + 100 / 2), where the banners at y 199 and 252
		// are painted.
		GameCanvas.addTouchArea(70, 199, 100, 41, 0);

		GameCanvas.addTouchArea(70, 252, 100, 41, 1);
	}

	/**
	 * choiceResult is 2 for the first option (id or cursor 0), 1 for the second, and 0 while
	 * nothing is chosen.
	 */
	public static void runChoiceScreen(int eventId){
		if(eventId == 0){
			//Event Create

			choiceResult = 0;

			// The key cursor starts on the second option.
			GameCanvas.choiceCursor = 1;

			drawOptionButtons(false);

		}

		if(eventId == 1){
			//Event Update

			GameCanvas.setSoftKeys(-5, -5);

			// Polled before reading the ids so that the touched and released ids belong to this
			// frame.
			GameCanvas.pollTouch();

			// Selected
			int touchId = GameCanvas.getTouchedId();

			if(touchId != -1){

				GameCanvas.lastTouchId = touchId;

				GameCanvas.choiceCursor = touchId;

				GameCanvas.pressed = true;

			} else {

				GameCanvas.lastTouchId = -1;

				GameCanvas.pressed = false;

			}

			// Released
			int releasedId = GameCanvas.takeReleasedId();

			// A release on area 0 picks the first option (2) and a release on area 1 the second
			// (1).
			if(releasedId != -1){

				if(releasedId == 0){

					choiceResult = 2;

				} else if (releasedId == 1) {

					choiceResult = 1;

				}

				GameCanvas.pressed = true;

			} else {

				// Cleared on every frame without a release, so a result only survives the frame it
				// was made in unless the key checks below set it.
				choiceResult = 0;

			}

			// oB keeps the old cursor so a move past either end is undone, which keeps the cursor
			// in 0..1; for example, cursor 0 moved by 0x4004 becomes -1 and is restored to 0.
			int oB = GameCanvas.choiceCursor;
			if((GameCanvas.currentKeys & 0x4004) != 0){

				GameCanvas.choiceCursor--;

				if(GameCanvas.choiceCursor < 0){

					GameCanvas.choiceCursor = oB;

				}

			} else if((GameCanvas.currentKeys & 0x20100) != 0){

				GameCanvas.choiceCursor++;

				if(GameCanvas.choiceCursor >= 2){

					GameCanvas.choiceCursor = oB;

				}

			} else if((GameCanvas.currentKeys & 0x40020) != 0 || GameCanvas.menuKind == 2){


				// Confirm keys (0x40020) or menuKind 2 turn the cursor into the same result a
				// touch would give.
				if(GameCanvas.choiceCursor == 0){

					choiceResult = 2;

				} else if (GameCanvas.choiceCursor == 1) {

					choiceResult = 1;

				}

			}


			// Key bit 0x1000 forces the second result whatever the cursor and any earlier pick.
			if((GameCanvas.currentKeys & 0x1000) != 0){

				choiceResult = 1;

			}

			// Any result skips the next event.
			if(choiceResult != 0){

				GameCanvas.skipNextEvent();

			}

		}

		if(eventId == 2){
			//Event Paint

			int perfumeHelp = GameCanvas.queueHead;

			GameCanvas.queueHead = (GameCanvas.queueHead + 1) % 32;
			GameCanvas.queueHead = perfumeHelp;

			GameCanvas.drawTabBar(37, 358);

			GameCanvas.group1Sprites[0].setPalette(6);

			GameCanvas.group1Sprites[0].drawWrapped(GameCanvas.graphics, GameCanvas.strings[choiceTextId], 120, 163, 145, 313, 0, true);

			// Below tier 6 the banner colour comes from buttonColors[tier], so buttonColors needs
			// an entry for every tier from 0 to 5; tier 6 and above uses 0. A button is
			// highlighted when it is touched or holds the cursor.
			if (GameCanvas.tier >= 6) {

				GameCanvas.drawClippedBanner(120, 199, 100, 0, GameCanvas.lastTouchId == 0 || GameCanvas.choiceCursor == 0);

			} else {

				GameCanvas.drawClippedBanner(120, 199, 100, buttonColors[GameCanvas.tier], GameCanvas.lastTouchId == 0 || GameCanvas.choiceCursor == 0);

			}

			GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, GameCanvas.strings[firstOptionTextId], 120, 215, 17);


			if (GameCanvas.tier >= 6) {

				GameCanvas.drawClippedBanner(120, 252, 100, 0, GameCanvas.lastTouchId == 1 || GameCanvas.choiceCursor == 1);

			} else {

				GameCanvas.drawClippedBanner(120, 252, 100, buttonColors[GameCanvas.tier], GameCanvas.lastTouchId == 1 || GameCanvas.choiceCursor == 1);

			}

			GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, GameCanvas.strings[secondOptionTextId], 120, 268, 17);

			GameCanvas.drawSoftKeys();

		}

		if(eventId == 3){
			//Event Leave

			drawOptionButtons(true);
		}
	}

	/**
	 * true removes touch area 0; false adds a 180x41 area centred on x 120, matching the banner
	 * painted at y 226.
	 */
	private static void drawSingleButton(boolean draw){
		if(draw){
			GameCanvas.removeTouchArea(0);

			return;
		}

		GameCanvas.addTouchArea(30, 226, 180, 41, 0);
	}

	/**
	 * Both flags are cleared first, so the hasTouched branch is skipped and the method always ends
	 * by pushing 58 to the front of the input queue.
	 */
	private static void resetConfirmState(boolean keepPendingInput, boolean requestNextFrame){
		hasTouched = false;
		clicked = false;

		// The confirm paint reads inputQueue at this index to choose its message.
		delayValue = GameCanvas.queueHead;

		if(hasTouched){
			GameCanvas.pushInput(58, true);
			GameCanvas.hasInput();
			return;
		}

		GameCanvas.pushInputFront(58);
	}

	/**
	 * In update, a touch release is converted to the confirm key bits so that touch and keys share
	 * one confirm path.
	 */
	public static void runConfirmScreen(int eventId){

		if(eventId == 0){
			//Event Create

			if(clicked)
				isPressed = true;

			GameCanvas.setSoftKeys(-2, -5);

			drawSingleButton(false);
		}

		if(eventId == 1){
			//Event Update

			GameCanvas.pollTouch();

			// menuKind 1 resets delayValue to 0. It clears stateFlags bit 0 if the button was
			// touched or clicked; otherwise it resets pendingScreen to 0 (unless
			// homeSelectPressed) and skips the next event.
			if(GameCanvas.menuKind == 1){

				delayValue = 0;

				if(hasTouched || clicked){

					GameCanvas.stateFlags &= ~1;

				} else {

					if(!homeSelectPressed)
						GameCanvas.pendingScreen = 0;

					GameCanvas.skipNextEvent();

				}

				// The flags are cleared here so the menuKind 1 handling applies only to the
				// interaction that came before it.
				clicked = false;
				hasTouched = false;

			}

			// Selected
			int touchId = GameCanvas.getTouchedId();

			if(touchId != -1){

				GameCanvas.lastTouchId = touchId;

				GameCanvas.pressed = true;

			} else {

				GameCanvas.lastTouchId = -1;

				GameCanvas.pressed = false;

			}

			int releasedId = GameCanvas.takeReleasedId();

			// 12345 is treated like no release.
			if(releasedId != -1 && releasedId != 12345){

				GameCanvas.pressed = false;

				GameCanvas.setKeys(0x40020);

			}

			// Confirm clears stateFlags bit 0, stops sounds and sets GloftGLMH.ready; any
			// exception from these is ignored.
			if((GameCanvas.currentKeys & 0x40020) != 0){

				try{

					GameCanvas.stateFlags &= ~1;

					GameCanvas.stopSounds();

					GloftGLMH.ready = true;

				} catch (Exception e){}

			}

		}

		if(eventId == 2){
			//Event Paint

			GameCanvas.backgrounds[0].drawFrame(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);

			// Message 759 is shown when the queued input is 12, or when it is 6 and no quit was
			// requested; otherwise message 758 is shown.
			if (GameCanvas.inputQueue[delayValue] == 6 && !quitRequested || GameCanvas.inputQueue[delayValue] == 12) {

				GameCanvas.group1Sprites[0].setPalette(0);
				GameCanvas.group1Sprites[0].drawWrapped(GameCanvas.graphics, GameCanvas.strings[759], 127, 146, 220, 90, 0, true);

			} else {

				GameCanvas.group1Sprites[0].setPalette(0);
				GameCanvas.group1Sprites[0].drawWrapped(GameCanvas.graphics, GameCanvas.strings[758], 127, 146, 220, 90, 0, true);

			}

			if(GameCanvas.lastTouchId == 0){

				// Tiers 0 to 4 take their colour from highlightColors; any other tier gets 0.
				GameCanvas.drawClippedBanner(120, 226, 180, GameCanvas.tier >= 0 && GameCanvas.tier <= 4 ? GameCanvas.highlightColors[GameCanvas.tier] : 0, true);

			} else {

				GameCanvas.drawClippedBanner(120, 226, 180, GameCanvas.tier >= 0 && GameCanvas.tier <= 4 ? GameCanvas.highlightColors[GameCanvas.tier] : 0, false);

			}

			GameCanvas.group1Sprites[0].setPalette( 6 );
			// The button label shows text 760 after a click and text 761 otherwise.
			if(clicked){

				GameCanvas.group1Sprites[0].drawWrapped(GameCanvas.graphics, GameCanvas.strings[760], 120, 246, 180, 41, 0, true);

			} else {

				GameCanvas.group1Sprites[0].drawWrapped(GameCanvas.graphics, GameCanvas.strings[761], 120, 246, 180, 41, 0, true);

			}

			GameCanvas.drawSoftKeys();

		}

		if(eventId == 3){
			//Event Leave

			GameCanvas.setSoftKeys(-5, -5);

			drawSingleButton(true);

			isPressed = false;
		}

	}

	/**
	 * dateDigits layout: [0] choice value, [2] name length, [3..6] two two-digit fields saved to
	 * save fields 34 and 35, [7..10] four year digits, [11] cursor 0..7, [12] done flag set by
	 * touch id 10 on the name keypad.
	 */
	public static void handleDateEntry(int eventId){

		if(eventId == 0){
			//Event Create

			if(GameCanvas.peekInput() != 6){

				// Puts 6 in the input queue unless it is already the next input.
				GameCanvas.pushInput(6, true);

			}

			GameCanvas.pendingScreen = 0;

			GameCanvas.labelTexts = new String[3];

			GameCanvas.dateDigits = new int[13];

			// A resume step of 0 or more overrides the 0 set above; -1 and -2 both keep 0.
			if(returnState >= 0){
				GameCanvas.pendingScreen = returnState;
			} else if(returnState != -2){
				GameCanvas.pendingScreen = 0;
			}

			GameCanvas.refreshDate();

			GameCanvas.resetSegments();

			GameCanvas.setLabels("", "");

			GameCanvas.setAnchor(326, 396);

			// The panel slides from y 592 up to y 386 through the segment animation.
			GameCanvas.setOrigin(30, 592);
			GameCanvas.setTarget(30, 386);

			GameCanvas.addSegment(0,0);

			GameCanvas.startSegments();

			GameCanvas.setRedraw(true);

		}

		if(eventId == 1){
			//Event Update

			GameCanvas.pollTouch(); // Touches polling

			GameCanvas.stepSegment();

			// currentScreen is copied from pendingScreen before handling, so paint draws the step
			// handled this frame.
			switch(GameCanvas.currentScreen = GameCanvas.pendingScreen){

				case 0: {

					// The prompt depends on save field 467 being 1.
					if(GameCanvas.getSaveField(467) == 1) {

						GameCanvas.setLabels("", GameCanvas.strings[342]);

					} else {

						GameCanvas.setLabels("", GameCanvas.strings[704]);

					}

					GameCanvas.setOrigin(30, 386);

					// The buffer is created once and then reused, reloaded from save string 16.
					if(nameBuffer == null){
						nameBuffer = new StringBuffer(GameCanvas.getSaveString(16));
					} else {
						nameBuffer.delete(0, nameBuffer.length());
						nameBuffer.append(GameCanvas.getSaveString(16));
					}

					// null makes step 1 refresh the soft keys on its first pass.
					lastNameText = null;

					GameCanvas.inputText = GameCanvas.getSaveString(16);

					GameCanvas.resetInput();

					GameCanvas.dateDigits[0] = 0;
					GameCanvas.dateDigits[1] = 0;
					GameCanvas.dateDigits[2] = nameBuffer.length();

					GameCanvas.setSoftKeys(-5, -5);

					GameCanvas.dateDigits[12] = 0;

					GameCanvas.labelTexts[0] = GameCanvas.strings[340];
					GameCanvas.labelTexts[1] = GameCanvas.strings[218];
					GameCanvas.labelTexts[2] = GameCanvas.strings[343];

					GameCanvas.pendingScreen = 1;

					drawInfoBox(false, nameEntered);

				}
				break;

				case 1: {

					int touchId = GameCanvas.getTouchedId();

					// The ids 12345 and 54321 are treated like no touch. pressed is set in both
					// branches.
					if(touchId != -1 && touchId != 12345 && touchId != 54321){
						GameCanvas.lastTouchId = touchId;

						GameCanvas.pressed = true;

					} else {
						GameCanvas.lastTouchId = -1;
						GameCanvas.pressed = true;
					}

					// When the name switches between empty and non-empty, drawInfoBox is called
					// with true and then with false to rebuild it with the new state.
					boolean oV = nameEntered;

					if(nameBuffer.length() > 0){
						nameEntered = true;
					} else {
						nameEntered = false;
					}

					if(nameEntered != oV){

						drawInfoBox(true, true);
						drawInfoBox(false, nameEntered);

					}

					int releasedId = GameCanvas.takeReleasedId();

					if(releasedId != -1 && releasedId != 12345 && releasedId != 54321){

						// Keypad releases become key bits: digit id d gives 1 << d (for example,
						// id 3 gives 8), id 11 gives 32768, and id 10 sets the done flag.
						if(releasedId >= 0 && releasedId <= 9){

							GameCanvas.setKeys(1 << releasedId);

						} else if(releasedId == 11){

							GameCanvas.setKeys(32768);

						} else if(releasedId == 10){

							GameCanvas.dateDigits[12] = 1;

						}

						GameCanvas.pressed = false;

					}

					// Finishing needs a non-empty name plus either menuKind 2 or the done flag.
					// With a resume step set, it ends through pendingFlag 2; otherwise it moves to
					// step 2.
					if(nameBuffer.length() > 0 && (GameCanvas.menuKind == 2 || GameCanvas.dateDigits[12] == 1)){

						nameBuffer.toString();

						if(returnState >= 0){

							GameCanvas.pendingFlag = 2;
							drawInfoBox(true, nameEntered);
							GameCanvas.hasInput();

						} else {

							GameCanvas.pendingScreen = 2;

						}

					} else if (GameCanvas.menuKind == 1 && returnState >= 0) {

						GameCanvas.pendingFlag = 2;
						drawInfoBox(true, nameEntered);
						GameCanvas.hasInput();

					}

					int nL = nameBuffer.length();
					int oL = lastNameText == null ? 0 : lastNameText.length();

					if(nL != oL || lastNameText == null){

						int softShift = -5;
						// The left soft key becomes -2 when the wizard was resumed. Keys are
						// refreshed only on the first pass or when the name length changes.
						if(returnState >= 0){
							softShift = -2;
						}

						if(nL == 0 && (oL > 0 || lastNameText == null)){
							GameCanvas.setSoftKeys(softShift, -5);
						} else if(nL >= 0 && oL == 0){
							GameCanvas.setSoftKeys(softShift, -5);
						}

						lastNameText = nameBuffer.toString();

					}

					// handleLetterKeys edits pendingText, and the buffer is rebuilt from it, so
					// the next frame checks the edited name.
					GameCanvas.handleLetterKeys();

					nameBuffer.delete(0, nameBuffer.length());

					nameBuffer.append(GameCanvas.pendingText);

				}
				break;

				case 2:
				{

					GameCanvas.setLabels("", GameCanvas.strings[351]);

					GameCanvas.setSoftKeys(-2, -5);

					GameCanvas.labelTexts[0] = GameCanvas.strings[346];
					GameCanvas.labelTexts[1] = GameCanvas.strings[347];

					// Save field 31 is loaded as the choice value, with 2 mapped to 0.
					GameCanvas.dateDigits[0] = (int)(GameCanvas.getSaveField(31) == 2 ? 0 : GameCanvas.getSaveField(31));

					GameCanvas.pendingScreen = 3;

					drawInfoBox(true, nameEntered);

					drawYesNoButtons(false);

				}
				break;

				case 3:
					int touchId = GameCanvas.getTouchedId();

					if(touchId != -1 && touchId != 12345 && touchId != 54321){
						GameCanvas.lastTouchId = touchId;

						GameCanvas.pressed = true;

					} else {
						GameCanvas.lastTouchId = -1;
						GameCanvas.pressed = true;
					}

					int kR = GameCanvas.takeReleasedId();

					// A release stores the touched id as the choice and fakes the confirm keys, so
					// a tap picks and confirms in one step.
					if(kR != -1 && kR != 12345 && kR != 54321){
						GameCanvas.dateDigits[0] = kR;
						GameCanvas.setKeys(0x40020);
						GameCanvas.pressed = false;
					}

					if(GameCanvas.menuKind == 2 || (GameCanvas.currentKeys & 0x40020) != 0){

						GameCanvas.setSaveField(31, GameCanvas.dateDigits[0]);

						if(returnState >= 0){

							GameCanvas.pendingFlag = 2;
							GameCanvas.hasInput();

						} else {

							GameCanvas.pendingScreen = 4;

						}

						drawYesNoButtons(true);

					} else if(GameCanvas.menuKind == 1){

						// Back ends the wizard only when the resume step is greater than 0;
						// otherwise it returns to step 0.
						if(returnState > 0){

							GameCanvas.pendingFlag = 2;
							GameCanvas.hasInput();

						} else {

							GameCanvas.pendingScreen = 0;

						}

						drawYesNoButtons(true);

					}

					if((GameCanvas.currentKeys & 0x4004) != 0 || (GameCanvas.currentKeys & 0x8010) != 0
						|| (GameCanvas.currentKeys & 0x20100) != 0 || (GameCanvas.currentKeys & 0x10040) != 0){

						// Any direction key flips the choice: (0 + 1) & 1 = 1 and (1 + 1) & 1 = 0.
						GameCanvas.dateDigits[0] = (GameCanvas.dateDigits[0] + 1) & 1;

					}

					break;

				case 4:

					GameCanvas.setLabels("", GameCanvas.strings[349]);

					GameCanvas.setSoftKeys(-2, -5);
					GameCanvas.labelTexts[0] = GameCanvas.strings[349];

					GameCanvas.dateDigits[7] = 0;
					GameCanvas.dateDigits[8] = 0;
					GameCanvas.dateDigits[9] = 0;
					GameCanvas.dateDigits[10] = 0;

					byte rhVar = GameCanvas.getSaveField(34);

					// The saved values are split into tens and units; for example, 12 gives digits
					// 1 and 2. The year digits start at zero and the cursor at 0.
					GameCanvas.dateDigits[3] = rhVar / 10;
					GameCanvas.dateDigits[4] = rhVar % 10;

					rhVar = GameCanvas.getSaveField(35);

					GameCanvas.dateDigits[5] = rhVar / 10;
					GameCanvas.dateDigits[6] = rhVar % 10;

					GameCanvas.dateDigits[11] = 0;

					GameCanvas.pendingScreen = 5;

					drawDateBox(false, true);

					break;

				case 5:

					// Mask of the digits that may be entered at the current cursor position
					digitMask = -1;

					// Two cases override the per-position mask: cursor 1 after a first digit of 1
					// uses digitMasks[4], and cursor 3 after digit [5] of 3 uses digitMasks[0].
					if(GameCanvas.dateDigits[11] == 1 && GameCanvas.dateDigits[3] == 1){

						digitMask = digitMasks[4];

					} else if(GameCanvas.dateDigits[11] == 3 && GameCanvas.dateDigits[5] == 3){

						digitMask = digitMasks[0];

					} else {

						digitMask = digitMasks[GameCanvas.dateDigits[11]];

					}

					int touchId_ = GameCanvas.getTouchedId();

					if(touchId_ != -1 && touchId_ != 12345 && touchId_ != 54321){
						if(touchId_ == 10 || touchId_ == 11){
							GameCanvas.lastTouchId = touchId_;
							GameCanvas.pressed = true;
						} else {

							// The touched digit maps to bit 9 - d (digit 0 gives 512, digit 9
							// gives 1); only digits allowed by the mask are highlighted.
							int dA = 1 << (9 - touchId_);

							if((dA & digitMask) == dA){

								GameCanvas.lastTouchId = touchId_;

								GameCanvas.pressed = true;
							}
						}

					} else {
						GameCanvas.lastTouchId = -1;
						GameCanvas.pressed = true;
					}

					int tR = GameCanvas.takeReleasedId();

					if(tR != -1 && tR != 12345 && tR != 54321){
						// Id 10 jumps the cursor to 7 and sends 0x40000, which together meet the
						// confirm test below. Id 11 sends 0x8000, which moves the cursor back. A
						// digit is stored at the cursor and 0x10000 moves the cursor forward.
						if(tR == 10){
							GameCanvas.dateDigits[11] = 7;

							GameCanvas.setKeys(262144);

						} else if(tR == 11){

							GameCanvas.setKeys(32768);

						} else {

							int dA = 1 << (9 - tR);

							if((dA & digitMask) == dA){

								GameCanvas.dateDigits[3 + GameCanvas.dateDigits[11]] = tR;
								GameCanvas.setKeys(65536);

							}

						}
						GameCanvas.pressed = false;
					}

					// The year is read as four decimal digits; for example, 2,0,0,0 gives 2000.
					int YeR = 1000 * GameCanvas.dateDigits[7] + 100 * GameCanvas.dateDigits[8] + 10 * GameCanvas.dateDigits[9]
							+ GameCanvas.dateDigits[10];

					int Mo_Y = 10 * GameCanvas.dateDigits[3] + GameCanvas.dateDigits[4];

					int dY = 10 * GameCanvas.dateDigits[5] + GameCanvas.dateDigits[6];

					boolean hQV = dateValid;

					// Month is evaluated only when nonzero because of the && chain, so month - 1
					// never goes below 0 here.
					dateValid = dY != 0 && Mo_Y != 0 && YeR != 0;

					// A date is valid only when the day fits daysInMonth for its month and the
					// year is 1901 or later.
					if(dateValid && (dY > daysInMonth[Mo_Y - 1] || YeR < 1901)){

						dateValid = false;

					}

					if(dateValid != hQV){

						drawDateBox(true, dateValid);

						drawDateBox(false, dateValid);

					}

					// Confirm saves only the two two-digit fields and only when the date is valid;
					// hasInput runs in either resume mode.
					if(GameCanvas.menuKind == 2 || (GameCanvas.dateDigits[11] == 7 && (GameCanvas.currentKeys & 0x40000) != 0)){

						if(dateValid){

							GameCanvas.setSaveField(34, Mo_Y);
							GameCanvas.setSaveField(35, dY);

							if(returnState >= 0){
								GameCanvas.pendingFlag = 2;
								drawDateBox(true, dateValid);
							}

							GameCanvas.hasInput();

						}

					} else if(GameCanvas.menuKind == 1){

						// Back ends the wizard only when the resume step is greater than 0;
						// otherwise it returns to step 2.
						if(returnState > 0){

							GameCanvas.pendingFlag = 2;
							GameCanvas.hasInput();

						} else {

							GameCanvas.pendingScreen = 2;

						}

						drawDateBox(true, dateValid);

					}

					// Held keys (repeatKeys) only affect up and down digit changes; cursor moves
					// and numpad entry need a fresh press.
					if((GameCanvas.currentKeys | GameCanvas.repeatKeys) != 0) {

						if((GameCanvas.currentKeys & 0x4000) != 0
							|| (GameCanvas.repeatKeys & 0x4000) != 0
							|| (GameCanvas.currentKeys & 0x20000) != 0
							|| (GameCanvas.repeatKeys & 0x20000) != 0) {

							int pos = 0;

							if((GameCanvas.currentKeys & 0x4000) != 0 || (GameCanvas.repeatKeys & 0x4000) != 0){
								pos = 1;
							} else {
								pos = -1;
							}

							int pDP = GameCanvas.dateDigits[11];

							// For a nonzero language, cursor positions 0 and 1 edit digits [5] and
							// [6] and positions 2 and 3 edit [3] and [4], which matches the
							// swapped order painted below.
							if(GameCanvas.language != 0){

								if (pDP <= 1) {
									pDP = pDP + 2;

								} else if (pDP <= 3) {
									pDP = pDP - 2;

								}
							}

							// Adding 10 keeps the sum positive before the modulo, so 9 + 1 wraps
							// to 0 and 0 - 1 wraps to 9.
							GameCanvas.dateDigits[pDP + 3] = (10 + GameCanvas.dateDigits[pDP + 3] + pos) % 10;

							GameCanvas.clampDate(pDP);

						} else if ((GameCanvas.currentKeys & 0x8000) != 0){

							// The cursor is clamped to 0..7.
							GameCanvas.dateDigits[11]--;

							if(GameCanvas.dateDigits[11] < 0){
								GameCanvas.dateDigits[11] = 0;
							}

						} else if ((GameCanvas.currentKeys & 0x10000) != 0 || (GameCanvas.currentKeys & 0x40000) != 0){

							GameCanvas.dateDigits[11]++;

							if(GameCanvas.dateDigits[11] > 7){
								GameCanvas.dateDigits[11] = 7;
							}

						} else if((GameCanvas.currentKeys & (0b1111111111)) != 0){ // Numpad

							// A numpad digit replaces the digit under the cursor (with the same
							// language swap), clampDate runs, and the cursor moves forward.
							int yD = GameCanvas.dateDigits[11];

							if(GameCanvas.language != 0){

								if (yD <= 1) {
									yD = yD + 2;

								} else if (yD <= 3) {
									yD = yD - 2;

								}
							}

							GameCanvas.setDigitBuffer(GameCanvas.dateDigits[yD + 3]);

							GameCanvas.dateDigits[yD + 3] = GameCanvas.readDigit(9);

							GameCanvas.clampDate(yD);

							GameCanvas.dateDigits[11]++;

							if(GameCanvas.dateDigits[11] > 7){
								GameCanvas.dateDigits[11] = 7;
							}

						}

					}

					break;

				default:

					break;

			}


		}

		if(eventId == 2){
			//Event Paint

			GameCanvas.drawTopBar(0);

			// The background is clipped to below the top bar, then the clip is restored to the
			// full 240x432 screen.
			GameCanvas.graphics.setClip(0, 25, 240, 407);

			GameCanvas.backgrounds[0].drawFrame(GameCanvas.graphics, 0, 120, 216, 0, 0, 0);

			GameCanvas.graphics.setClip(0, 0, 240, 432);

			switch(GameCanvas.currentScreen){

				case 0:
				case 1:

					GameCanvas.group1Sprites[0].setPalette( 6 );
					GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, GameCanvas.labelTexts[0], 120, 36, 17);

					GameCanvas.graphics.setClip(75, 49, 90, 13);
					GameCanvas.graphics.setColor(3165023);
					GameCanvas.graphics.drawRect(75, 49, 89, 12);
					GameCanvas.graphics.setColor(10470638);
					GameCanvas.graphics.fillRect(76, 50, 88, 11);

					// Blinks between pendingText and inputText on blinkCounter parity; the width
					// is taken from pendingText, so both are centred the same way.
					String pollTouchText = GameCanvas.blinkCounter % 2 == 0 ? GameCanvas.pendingText : GameCanvas.inputText;

					// measure leaves the width in TextStyle.lastWidth.
					GameCanvas.group1Sprites[0].measure(GameCanvas.pendingText);
					int ATs = TextStyle.lastWidth;

					GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, pollTouchText, 120 - ATs / 2, 51, 20);

					GameCanvas.graphics.setClip(0, 0, 240, 432);

					GameCanvas.drawLetterKeypad(120, 80, 60, true, null, false, GameCanvas.lastTouchId, nameEntered);

					break;

				case 2:
				case 3:

					GameCanvas.drawClippedBanner(120, 134, 120, 0, GameCanvas.lastTouchId == 0);
					GameCanvas.drawClippedBanner(120, 216, 120, 0, GameCanvas.lastTouchId == 1);

					GameCanvas.group1Sprites[0].setPalette( 6 );
					GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, GameCanvas.labelTexts[0], 120, 154, 3);
					GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, GameCanvas.labelTexts[1], 120, 236, 3);

					break;

				case 4:
				case 5:

					GameCanvas.group1Sprites[0].setPalette( 6 );
					GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, GameCanvas.labelTexts[0], 120, 36, 3);

					// Ten slots 15 pixels apart from x 45 to 180; slots 2 and 5 are dots and the
					// other eight are digit boxes j = 0..7.
					int x = 45;
					for (int i = 0, j = 0; i < 10; i++, x += 15) {
						if (i == 2 || i == 5) {

							GameCanvas.group1Sprites[0].drawString(GameCanvas.graphics, ".", x, 58, 17);

						} else {

							GameCanvas.graphics.setColor(10066346);
							GameCanvas.graphics.drawRect(x - 5, 57, 11, 10);

							// The box under the cursor is filled with the border grey; the others
							// are filled light.
							if(j == GameCanvas.dateDigits[11]){

								GameCanvas.graphics.setColor(10066346);

							} else {

								GameCanvas.graphics.setColor(16777164);
							}

							GameCanvas.graphics.fillRect(x - 5 + 1, 58, 10, 10 - 1);

							// For a nonzero language, boxes 0 and 1 show digits [5] and [6] and
							// boxes 2 and 3 show [3] and [4], matching the input swap.
							if(GameCanvas.language != 0){

								if (i <= 1) {

									GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[j + 3 + 2], x, 58, 17);

								} else if (i <= 4) {

									GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[j + 3 - 2], x, 58, 17);

								} else {

									GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[j + 3], x, 58, 17);

								}

								j++;

							} else {
								GameCanvas.group1Sprites[0].drawNumber(GameCanvas.graphics, GameCanvas.dateDigits[3 + j++], x, 58, 17);
							}

							// j has already been incremented, so j - 1 is the box just drawn;
							// arrows are drawn above and below it.
							if(j - 1 == GameCanvas.dateDigits[11]){ //11 - Cursor Position

								GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[1], 5, x, 51, 0, -1, 8);
								GameCanvas.drawSpriteOffset(GameCanvas.group1Sprites[1], 4, x, 73, 0, 1, 8);

							}

						}
					}

					GameCanvas.drawDigitKeypad(120, 81, 60, true, digitMask, GameCanvas.lastTouchId, dateValid);

					break;

				default:

					break;

			}

			GameCanvas.drawCursorPanel(GameCanvas.graphics, GameCanvas.tier, 90);

			GameCanvas.drawSoftKeys();

		}

		// Removes all three sets of touch areas, saves the game, and resets the resume step, the
		// name text and the date validity, so the next entry starts fresh at step 0.
		if(eventId == 3){
			//Event Leave

			drawInfoBox(true, true);

			drawYesNoButtons(true);

			drawDateBox(true, dateValid);

			GameCanvas.saveGame(true);

			returnState = -1;
			lastNameText = null;

			dateValid = false;
		}

	}

	
}

package app.game;

/**
 * Build settings read by GameCanvas: frame rate, key codes, LZMA settings and loop options.
 */
final class Config
{
	/** Frames per second of the loop: 20 gives 50 ms a frame. */
	static final int fps = 20;
	/** LZMA pb and lc of the packs (property byte 93). */
	static final int posBits = 2;
	static final int litBits = 3;
	/** Left soft key gives key 18 and right soft key 19, as GameScreen reads them. */
	static final boolean swapSoftKeys = true;
	static final int leftSoftKey = -6;
	static final int rightSoftKey = -7;
	static final int keyFire = -5;
	static final int keyUp = -1;
	static final int keyDown = -2;
	static final int keyLeft = -3;
	static final int keyRight = -4;
	/** GameScreen's own pause stops the sound, and its resume starts the music again. */
	static final boolean stopSoundOnPause = false;
	static final boolean serviceRepaints = true;
	static final boolean sleepInLoop = true;
	/** The loop's end returns to the launcher (GameMenu.destroy) instead of closing the MIDlet. */
	static final boolean keepAlive = true;
	static final boolean trackTime = true;
	static final boolean compressed = true;
	static final boolean forceGc = true;
}

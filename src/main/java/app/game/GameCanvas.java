/*
 * Runs a MIDP canvas game: the constructor binds the canvas to the display and builds key tables,
 * start2 launches a thread whose run loop calls repaint at a fixed frame interval, and each paint
 * snapshots input and timing before calling the subclass's render. Key events set bits in static
 * masks, and paint copies them into the last* snapshot that isHeld, isPressed, isReleased and
 * firstReleased read, so a press or release is seen for one rendered frame. decompress is an
 * LZMA-style range decoder that fills the static output array, and getPage reads UTF-8 strings
 * from the static pages array.
 */
package app.game;

import java.util.Hashtable;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/*
 * J2ME game loop and input wrapper.
 * Subclasses implement render().
 */
public abstract class GameCanvas extends Canvas
	implements Runnable
{
	/**
	 * Called only from paint, after graphics has been set to the current Graphics; any exception
	 * thrown here sets running to -1 and ends the loop.
	 */
	abstract void render();

	private Image buffer = null;
	private Graphics bufferG = null;

	private static MIDlet midlet = null;
	private static Display display = null;
	/**
	 * While true, paint returns at once and run only idles.
	 */
	static boolean paused = false;
	private static long lastFrameTime = 0L;
	/**
	 * Milliseconds between the last two frames, clamped to 0..1000 when trackTime is set;
	 * totalTime sums these values.
	 */
	private static int elapsed = 0;
	private static long lastUpdate = 0L;
	private static int totalTime = 0;
	private static int frameCount = 0;
	/**
	 * Holds paint's argument, so it is meant for use during render.
	 */
	public static Graphics graphics = null;
	/**
	 * Blocks paint while true: from construction until run starts, and while render is running.
	 */
	private static boolean painting = false;
	/**
	 * Per-frame snapshot read by the query methods; heldKeys, pressedKeys and releasedKeys below
	 * collect events between frames, with bit n standing for mapped key n.
	 */
	private static int lastHeld = 0;
	private static int lastPressed = 0;
	private static int lastReleased = 0;
	private static int heldKeys = 0;
	private static int pressedKeys = 0;
	private static int releasedKeys = 0;
	private static int noKey = -9999;
	/**
	 * Maps a raw key code to a bit index; mapKey checks keyMap before gameKeyMap, so a code found
	 * in both takes the keyMap value.
	 */
	private static Hashtable keyMap = null;
	private static Hashtable gameKeyMap = null;
	// -1 when stopped, 0 while the loop thread runs
	private static int running;
	/**
	 * Target milliseconds per frame; integer division truncates, so fps 20 gives 50 and fps 30
	 * gives 33.
	 */
	private static int frameInterval = 1000 / Config.fps;
	/**
	 * Start time of the current frame; run keeps it no later than the clock and waits for whatever
	 * is left of frameInterval after it.
	 */
	private long nextFrameTime;
	private static int posMask = 1 << Config.posBits;
	private static Random random = null;
	private static int litMask = 1 << Config.litBits;
	private static int lzmaHeaderBits = 1686629713 >> 29 - Config.posBits;
	static byte[][] pages;
	/**
	 * Range decoder state shared by readByte, decodeBit and decompress; input and probs are set
	 * only for the duration of decompress.
	 */
	private static byte[] input;
	private static int inputLength;
	private static long range;
	private static long code;
	static byte[] output;
	private static int inputPos;
	private static short[] probs;

	/**
	 * Leaves running at -1 and painting true, so nothing is drawn until start2's thread runs.
	 * Codes 48..57, 35 and 42 are the MIDP codes for the digit keys, '#' and '*'.
	 */
	public GameCanvas(Object midlet, Object display)
	{
		GameCanvas.running = -1;
		GameCanvas.painting = true;
		GameCanvas.midlet = (MIDlet)midlet;
		GameCanvas.display = (Display)display;
		this.bindDisplay();
		GameCanvas.gameKeyMap = new Hashtable();
		GameCanvas.keyMap = new Hashtable();
		GameCanvas.keyMap.put(new Integer(48), new Integer(6));
		GameCanvas.keyMap.put(new Integer(49), new Integer(7));
		GameCanvas.keyMap.put(new Integer(50), new Integer(1));
		GameCanvas.keyMap.put(new Integer(51), new Integer(9));
		GameCanvas.keyMap.put(new Integer(52), new Integer(3));
		GameCanvas.keyMap.put(new Integer(53), new Integer(5));
		GameCanvas.keyMap.put(new Integer(54), new Integer(4));
		GameCanvas.keyMap.put(new Integer(55), new Integer(13));
		GameCanvas.keyMap.put(new Integer(56), new Integer(2));
		GameCanvas.keyMap.put(new Integer(57), new Integer(15));
		GameCanvas.keyMap.put(new Integer(35), new Integer(17));
		GameCanvas.keyMap.put(new Integer(42), new Integer(16));
		// swapSoftKeys decides which soft key gets bit 18 and which gets bit 19.
		if (Config.swapSoftKeys) {
			GameCanvas.keyMap.put(new Integer(Config.leftSoftKey), new Integer(18));
			GameCanvas.keyMap.put(new Integer(Config.rightSoftKey), new Integer(19));
		} else {
			GameCanvas.keyMap.put(new Integer(Config.leftSoftKey), new Integer(19));
			GameCanvas.keyMap.put(new Integer(Config.rightSoftKey), new Integer(18));
		}
		GameCanvas.gameKeyMap.put(new Integer(Config.keyFire), new Integer(5));
		GameCanvas.gameKeyMap.put(new Integer(Config.keyUp), new Integer(1));
		GameCanvas.gameKeyMap.put(new Integer(Config.keyDown), new Integer(2));
		GameCanvas.gameKeyMap.put(new Integer(Config.keyLeft), new Integer(3));
		GameCanvas.gameKeyMap.put(new Integer(Config.keyRight), new Integer(4));
		// Starts the frame clock, so the first elapsed value counts from construction.
		GameCanvas.lastUpdate = System.currentTimeMillis();
		this.nextFrameTime = GameCanvas.lastUpdate;
	}

	/**
	 * Does nothing while a loop thread is already running; otherwise it reseeds the shared Random
	 * from the clock and starts a new thread.
	 */
	protected final void start2()
	{
		if (GameCanvas.running >= 0) {
			return;
		}
		long now = System.currentTimeMillis();
		if (random == null) {
			random = new Random(now);
		} else {
			random.setSeed(now);
		}
		GameCanvas.running = 0;
		new Thread(this).start();
	}

	protected void pause()
	{
		GameCanvas.paused = true;
		// Sound errors are swallowed, so pausing always completes.
		if (Config.stopSoundOnPause) {
			try {
				SoundPlayer.stopAll();
				SoundPlayer.release();
			}
			catch (Exception exception) {}
		}
	}

	protected void resume()
	{
		// Acts only after a pause. Resetting lastUpdate and nextFrameTime keeps the paused time
		// out of the next elapsed value and the next frame wait, and resetInput ensures that no
		// key stays held across the pause.
		if (GameCanvas.paused) {
			GameCanvas.lastFrameTime = System.currentTimeMillis();
			GameCanvas.lastUpdate = GameCanvas.lastFrameTime;
			this.nextFrameTime = GameCanvas.lastFrameTime;
			GameCanvas.paused = false;
			this.bindDisplay();
			this.repaint();
			GameCanvas.resetInput();
		}
	}

	public void hideNotify()
	{
		this.pause();
	}

	public void showNotify()
	{
		this.resume();
	}

	public void sizeChanged(int width, int height) {}

	/**
	 * Makes this canvas the current displayable if it is not already, then switches it to
	 * full-screen mode.
	 */
	private void bindDisplay()
	{
		if (display.getCurrent() != this) {
			display.setCurrent(this);
		}
		this.setFullScreenMode(true);
	}

	protected static void stop()
	{
		// run sees this at its next loop check and then tears down.
		GameCanvas.running = -1;
	}

	public void run()
	{
		try {
			this.bindDisplay();
			// From here on, paint may render.
			GameCanvas.painting = false;
			while (GameCanvas.running >= 0) {
				if (!GameCanvas.paused) {
					long now;
					this.repaint();
					if (Config.serviceRepaints) {
						this.serviceRepaints();
					}
					// Because nextFrameTime never passes now, now - nextFrameTime is the time
					// spent since the frame began, repaint included. For example, with
					// frameInterval 50 and 12 ms spent, the sleep is 38 ms; an overrun frame still
					// sleeps 1 ms.
					this.nextFrameTime = Math.min(this.nextFrameTime, now = System.currentTimeMillis());
					if (Config.sleepInLoop) {
						try {
							Thread.sleep(Math.max(1L, (long)frameInterval - (now - this.nextFrameTime)));
						}
						catch (Exception exception) {}
					} else {
						// Busy-wait variant that yields until frameInterval has passed since the
						// frame began.
						while (now - this.nextFrameTime < (long)frameInterval) {
							Thread.yield();
							now = System.currentTimeMillis();
							this.nextFrameTime = Math.min(this.nextFrameTime, now);
						}
					}
					// The next frame is timed from after the wait.
					this.nextFrameTime = System.currentTimeMillis();
					continue;
				}
				// While paused, the loop only idles, keeping nextFrameTime no later than the
				// clock.
				this.nextFrameTime = Math.min(this.nextFrameTime, System.currentTimeMillis());
				if (Config.sleepInLoop) {
					try {
						Thread.sleep(1L);
					}
					catch (Exception exception) {}
					continue;
				}
				Thread.yield();
			}
		}
		catch (Exception exception) {
			GameCanvas.running = -1;
		}
		// Drops the page data; unless keepAlive is set, the MIDlet is then destroyed, so stopping
		// the loop ends the application.
		GameCanvas.pages = null;
		GameCanvas.gcIfEnabled();
		if (!Config.keepAlive) {
			midlet.notifyDestroyed();
		}
	}

	public void paint(Graphics graphics)
	{
		// Skipped while paused, before run starts, or if paint is entered again while render is
		// still running.
		if (GameCanvas.paused || painting) {
			return;
		}
		GameCanvas.painting = true;
		// Snapshot, then clear: presses and releases since the last frame are visible for this
		// frame only, while the held state carries over.
		lastPressed = GameCanvas.pressedKeys;
		lastReleased = GameCanvas.releasedKeys;
		lastHeld = GameCanvas.heldKeys;
		GameCanvas.pressedKeys = 0;
		GameCanvas.releasedKeys = 0;
		GameCanvas.lastFrameTime = System.currentTimeMillis();
		if (Config.trackTime) {
			GameCanvas.elapsed = (int)(GameCanvas.lastFrameTime - GameCanvas.lastUpdate);
			// A 3000 ms gap after a stall counts as 1000, and a clock that goes backwards counts
			// as 0.
			if (GameCanvas.elapsed < 0) {
				GameCanvas.elapsed = 0;
			}
			if (GameCanvas.elapsed > 1000) {
				GameCanvas.elapsed = 1000;
			}
			GameCanvas.lastUpdate = GameCanvas.lastFrameTime;
			GameCanvas.totalTime += GameCanvas.elapsed;
		}
		++GameCanvas.frameCount;
		try {
			GameCanvas.graphics = graphics;
			this.render();
		}
		catch (Exception exception) {
			GameCanvas.running = -1;
		}
		GameCanvas.painting = false;
	}

	protected void keyPressed(int keyCode)
	{
		// Unmapped codes map to 0, so they all share bit 0.
		int bit = 1 << GameCanvas.mapKey(keyCode);
		pressedKeys |= bit;
		heldKeys |= bit;
	}

	protected void keyReleased(int keyCode)
	{
		int bit = 1 << GameCanvas.mapKey(keyCode);
		releasedKeys |= bit;
		heldKeys &= ~bit;
	}

	/**
	 * Returns the bit index for a key code, looking in keyMap first and then in gameKeyMap, with 0
	 * as the fallback.
	 */
	private static byte mapKey(int keyCode)
	{
		Integer key = new Integer(keyCode);
		Integer mapped = (Integer)keyMap.get((Object)key);
		if (mapped != null) {
			return mapped.byteValue();
		}
		mapped = (Integer)gameKeyMap.get((Object)key);
		if (mapped != null) {
			return mapped.byteValue();
		}
		return 0;
	}

	/**
	 * Clears both the pending masks and the current snapshot.
	 */
	public static void resetInput()
	{
		lastReleased = 0;
		lastPressed = 0;
		lastHeld = 0;
		releasedKeys = 0;
		pressedKeys = 0;
		heldKeys = 0;
	}

	/**
	 * Lifting the pointer lets go of the keys a touch held down.
	 */
	static void onPointerUp()
	{
		// Every held bit is reported as released on the next frame.
		releasedKeys |= heldKeys;
		heldKeys = 0;
	}

	public static boolean isHeld(int key)
	{
		if ((lastHeld & 1 << key) != 0) {
			return true;
		}
		return false;
	}

	/**
	 * Scans bits 0..19, lowest first: lastReleased 0b10100 gives 2. The result is -1 when nothing
	 * is released or only bits above 19 are set.
	 */
	public static int firstReleased()
	{
		if (lastReleased == 0) {
			return -1;
		}
		for (int i = 0; i < 20; ++i) {
			if ((lastReleased & 1 << i) == 0) continue;
			return i;
		}
		return -1;
	}

	public static boolean isPressed(int key)
	{
		if ((lastPressed & 1 << key) != 0) {
			return true;
		}
		return false;
	}

	public static boolean isReleased(int key)
	{
		if ((lastReleased & 1 << key) != 0) {
			return true;
		}
		return false;
	}

	static String getPage(int index)
	{
		// An index past the end, or a failure while decoding, gives the empty string.
		if (index >= pages.length) {
			return "";
		}
		try {
			return new String(pages[index], "UTF-8");
		}
		catch (Exception exception) {
			return "";
		}
	}

	private static int readByte()
	{
		// Past the end of input it yields 255 instead of failing.
		if (inputPos == inputLength) {
			return 255;
		}
		return input[inputPos++] & 0xFF;
	}

	private static int decodeBit(int index)
	{
		// probs[index] is the chance of a 0 on an 11-bit scale, where 2048 means certain. The
		// range is split at bound, and a code below bound means the bit is 0.
		long bound = (range >> 11) * (long)probs[index];
		if (code < bound) {
			range = bound;
			// The probability moves 1/32 of the way toward the decoded bit: from 1024, a 0 gives
			// 1056 and a 1 gives 1024 - 32 = 992.
			probs[index] = (short)(probs[index] + (2048 - probs[index] >> 5));
			// Once range drops below 2^24, the next input byte is shifted in so the range keeps
			// enough precision.
			if (range < 16777216L) {
				code = code << 8 | (long)GameCanvas.readByte();
				range <<= 8;
			}
			return 0;
		}
		range -= bound;
		code -= bound;
		probs[index] = (short)(probs[index] - (probs[index] >> 5));
		if (range < 16777216L) {
			code = code << 8 | (long)GameCanvas.readByte();
			range <<= 8;
		}
		return 1;
	}

	/**
	 * Reads numBits bits, most significant first, walking a tree of probabilities rooted at base +
	 * 1. For example, bits 1,0,1 take symbol from 1 to 3, 6 and 13, and 13 - 8 gives 5.
	 */
	private static int decodeBits(int base, int numBits)
	{
		int symbol = 1;
		int count = numBits;
		while (count > 0) {
			symbol = (symbol << 1) + GameCanvas.decodeBit(base + symbol);
			--count;
		}
		return symbol - (1 << numBits);
	}

	/**
	 * Two choice bits pick 0..7 or 8..15 from tables of 8 entries per posState, or 16..271 from
	 * one shared 8-bit tree; the caller adds 2 to the result.
	 */
	private static int decodeLength(int base, int posState)
	{
		if (GameCanvas.decodeBit(base) == 0) {
			return GameCanvas.decodeBits(base + 2 + (posState << 3), 3);
		}
		if (GameCanvas.decodeBit(base + 1) == 0) {
			return 8 + GameCanvas.decodeBits(base + 130 + (posState << 3), 3);
		}
		return 16 + GameCanvas.decodeBits(base + 258, 8);
	}

	/**
	 * Same tree walk as decodeBits, but the first bit decoded is the least significant: bits 1,1,0
	 * give 3 here, where decodeBits would give 6.
	 */
	private static int decodeBitTree(int base, int numBits)
	{
		int index = 1;
		int symbol = 0;
		int i = 0;
		while (i < numBits) {
			int bit = GameCanvas.decodeBit(base + index);
			index = (index << 1) + bit;
			symbol |= bit << i;
			++i;
		}
		return symbol;
	}

	public static void decompress(byte[] bytes)
	{
		// Runs only when compressed is set. The first 13 bytes are a header and the rest is the
		// coded stream; the result is left in output.
		if (Config.compressed) {
			byte[] data = new byte[13];
			byte[] body = new byte[bytes.length - 13];
			System.arraycopy(bytes, 0, data, 0, 13);
			System.arraycopy(bytes, 13, body, 0, body.length);
			int[] properties = new int[5];
			for (int i = 0; i < 5; ++i) {
				properties[i] = data[i] & 0xFF;
			}
			int outSize = 0;
			// Bytes 5..8 hold the output size, least significant first: 00 10 00 00 gives 4096.
			for (int i = 0; i < 4; ++i) {
				outSize += (data[i + 5] & 0xFF) << (i << 3);
			}
			// properties[0] packs pb*45 + lp*9 + lc, so 93 gives pb 2, lp 0 and lc 3.
			int pb = properties[0] / 45;
			int rest = properties[0] % 45;
			int lp = rest / 9;
			int lc = rest % 9;
			// 1846 fixed probabilities are followed by 768 per literal context; with lc 3 and lp 0
			// that is 1846 + 768*8 = 7990.
			int probCount = 1846 + (768 << lc + lp);
			output = new byte[outSize];
			probs = new short[probCount];
			int probBytes = probCount << 1;
			int bodyLength = body.length;
			int numProbs = 1846 + (768 << lc + lp);
			short[] probArray = probs;
			int state = 0;
			int prevMatch = 0;
			int prevByte = 0;
			// The last four match distances, kept one higher than the decoded value so that
			// output[pos - rep0] is the byte being copied.
			int rep0 = 1;
			int rep1 = 1;
			int rep2 = 1;
			int rep3 = 1;
			int pos = 0;
			int posStateMask = (1 << pb) - 1;
			int litPosMask = (1 << lp) - 1;
			if (probBytes >= numProbs << 1) {
				// 1024 means even odds for every bit at the start.
				for (int i = 0; i < numProbs; ++i) {
					probArray[i] = 1024;
				}
				input = body;
				inputLength = bodyLength;
				inputPos = 0;
				code = 0L;
				range = 0xFFFFFFFFL;
				// The decoder begins by loading five bytes into code.
				for (int i = 0; i < 5; ++i) {
					code = code << 8 | (long)GameCanvas.readByte();
				}
				while (pos < outSize) {
					int posState = pos & posStateMask;
					// Table layout: match flags at state*16 + posState, rep flags at 192, 204, 216
					// and 228 plus state, rep0-long flags from 240, distance slots from 432,
					// distance tails before 688, align bits at 802, match lengths at 818, rep
					// lengths at 1332, and literals from 1846.
					if (GameCanvas.decodeBit((state << 4) + posState) == 0) {
						// The literal context comes from the low lp bits of pos and the top lc
						// bits of the previous byte, with 768 probabilities per context.
						int litBase = 1846 + 768 * (((pos & litPosMask) << lc) + ((prevByte & 0xFF) >> 8 - lc));
						if (state < 4) {
							state = 0;
						} else if (state < 10) {
							state -= 3;
						} else {
							state -= 6;
						}
						if (prevMatch != 0) {
							// literal decoded against the byte at the last match distance
							int matchByte = output[pos - rep0];
							int symbol = 1;
							do {
								int matchBit = matchByte >> 7 & 1;
								matchByte <<= 1;
								int bit = GameCanvas.decodeBit(litBase + ((1 + matchBit << 8) + symbol));
								symbol = symbol << 1 | bit;
								// Once a decoded bit differs from the match byte, the rest is
								// decoded as a plain literal.
								if (matchBit != bit) {
									while (symbol < 256) {
										symbol = symbol << 1 | GameCanvas.decodeBit(litBase + symbol);
									}
									break;
								}
							} while (symbol < 256);
							prevByte = symbol & 0xFF;
							prevMatch = 0;
						} else {
							int symbol = 1;
							while (symbol < 256) {
								symbol = symbol << 1 | GameCanvas.decodeBit(litBase + symbol);
							}
							prevByte = symbol & 0xFF;
						}
						output[pos] = (byte)prevByte;
						++pos;
						continue;
					}
					prevMatch = 1;
					int length;
					// A 1 here reuses a recent distance; a 0 means a new distance follows.
					if (GameCanvas.decodeBit(state + 192) == 1) {
						if (GameCanvas.decodeBit(state + 204) == 0) {
							// A single byte copied from rep0, with no length.
							if (GameCanvas.decodeBit(240 + (state << 4) + posState) == 0) {
								state = state < 7 ? 9 : 11;
								prevByte = output[pos - rep0] & 0xFF;
								output[pos] = (byte)prevByte;
								++pos;
								continue;
							}
						} else {
							int distance;
							// The chosen distance moves to rep0 and the ones in front of it shift
							// down, so the order of recent distances is kept.
							if (GameCanvas.decodeBit(state + 216) == 0) {
								distance = rep1;
							} else {
								if (GameCanvas.decodeBit(state + 228) == 0) {
									distance = rep2;
								} else {
									distance = rep3;
									rep3 = rep2;
								}
								rep2 = rep1;
							}
							rep1 = rep0;
							rep0 = distance;
						}
						length = GameCanvas.decodeLength(1332, posState);
						state = state < 7 ? 8 : 11;
					} else {
						// A new match pushes rep0..rep2 down before rep0 is replaced.
						rep3 = rep2;
						rep2 = rep1;
						rep1 = rep0;
						state = state < 7 ? 7 : 10;
						length = GameCanvas.decodeLength(818, posState);
						// Lengths 0, 1 and 2 have their own slot tables, and every longer length
						// shares table 3.
						int lenState = length < 4 ? length : 3;
						int slot = GameCanvas.decodeBits(432 + (lenState << 6), 6);
						// Slots 0..3 are the distance itself. Slot 9 gives numDirectBits 3 and
						// base 24, so the distance is 24..31, with the low bits read from a
						// reversed tree.
						if (slot >= 4) {
							int numDirectBits = (slot >> 1) - 1;
							int base = (2 | slot & 1) << numDirectBits;
							if (slot < 14) {
								rep0 = base + GameCanvas.decodeBitTree(base + 688 - slot - 1, numDirectBits);
							} else {
								// Large slots take all but the low 4 bits as direct bits at even
								// odds, by halving the range without any probability, then take 4
								// align bits from the reversed tree at 802.
								numDirectBits -= 4;
								long localRange = range;
								long localCode = code;
								int directBits = 0;
								int count = numDirectBits;
								while (count > 0) {
									localRange >>= 1L;
									if (localCode >= localRange) {
										localCode -= localRange;
										directBits = directBits << 1 | 1;
									} else {
										directBits <<= 1;
									}
									if (localRange < 16777216L) {
										localRange <<= 8L;
										localCode = localCode << 8L | (long)GameCanvas.readByte();
									}
									--count;
								}
								range = localRange;
								code = localCode;
								rep0 = base + (directBits << 4);
								rep0 += GameCanvas.decodeBitTree(802, 4);
							}
						} else {
							rep0 = slot;
						}
						rep0 += 1;
					}
					// The shortest match copies 2 bytes.
					length += 2;
					do {
						prevByte = output[pos - rep0] & 0xFF;
						output[pos] = (byte)prevByte;
						// The copy never writes past outSize, even if the length runs longer.
						++pos;
					} while (--length > 0 && pos < outSize);
				}
			}
			// Only output survives; the decoder tables and input are released.
			probs = null;
			input = null;
			GameCanvas.gcIfEnabled();
		}
	}

	static final void gcIfEnabled()
	{
		if (Config.forceGc) {
			System.gc();
		}
	}
}

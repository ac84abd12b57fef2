/*
 * Keeps all game state in static fields and provides three services: sound playback through MMAPI
 * players, keypad input collection, and reading of packed resource files with a text index.
 * Platform key callbacks turn key codes into bit masks, OR them into pressedMask or heldMask and
 * push presses onto a 32-slot ring, while resetInput clears all of it and can hold presses off.
 * openResource reads a header of chunk offsets and may cache every chunk, after which readChunk
 * serves chunk bytes from the cache or by reopening the stream. buildTextIndex fills
 * chunkIndexes[0] with entry start positions, which getText and drawText then use to slice
 * dataChunks[0].
 */
package game;
import SellaNia.TextRenderer;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;

public final class GameCanvas extends Canvas implements TextRenderer, Runnable {

    /**
     * Shared zero-length array, so callers need not allocate one for an empty result.
     */
    private static byte[] emptyBytes = new byte[0];
    /**
     * 120 is half of the 240-pixel width that drawStatusLine clips and fills.
     */
    static int centerX = 120;
    private static int bitIndex;
    static boolean loaded;
    private static int loadStep;
    private static boolean running = false;
    private static int lastKey = -1;
    private static boolean loaded2 = false;
    private static long elapsedTime3 = 0;
    private static Graphics bufferGraphics;
    static int menuSelection;
    private static byte[] offsets;
    private static int[] colCacheA;
    static boolean[] cellStates;
    private static int[] cellFlags;
    private static short[] shortTable;
    static Actor player;
    static long gameTime;
    static long elapsedTime;
    private static int bonusCount;
    static boolean soundEnabled;
    private static boolean autoPlay;
    static boolean soundPlaying;
    static ByteArrayInputStream[] soundData;
    static javax.microedition.media.Player[] musicPlayers;
    private static byte[] mimeIndex;
    private static long lastVibrateTime;
    static String[] mimeTypes;
    /**
     * Filled by playSoundLooped with the playing state of each of the 32 sound ids at the moment
     * of the call.
     */
    private static boolean[] soundActive;
    private static int hintTimer2;
    static int keyState;
    static int keyState2;
    static int cooldown;
    private static int idleFrames;
    private static int lastKeyCode;
    static boolean keyEvent;
    private static int pressedMask;
    private static int heldMask;
    /**
     * Ring of key masks; the index wraps with & 31, so it must have at least 32 slots.
     */
    private static int[] keyQueue;
    private static int queueHead;
    private static int queueSize;
    /**
     * Slot 0 holds the text bytes that chunkIndexes[0] indexes.
     */
    private static byte[][] dataChunks;
    private static short[][] chunkIndexes;
    private static String currentResource;
    /**
     * Byte offsets of chunk boundaries from openResource; chunk i spans fileOffsets[i] up to
     * fileOffsets[i + 1].
     */
    private static int[] fileOffsets;
    private static int fileCount;
    private static byte[][] cachedChunks;
    private static int counterA;
    private static int savedCounterA;
    private static int bestScore;
    private static int coinsCollected;
    static short healthStat;
    static short currentLives;
    static short score;
    static short coins;
    static short bombs;
    static short bombLevel;
    private static short initLives;
    private static short initAmmo;
    private static short initCoins;
    private static short initBombs;
    private static short bombRegen;
    private static short burstRegen;
    private static int clipTop;
    private static int elapsed;

    /**
     * Plays the sound once by passing a loop count of 1.
     */
    static void playSound(int soundId) {
        playSoundLooped(soundId, 1);
    }

    static void playSoundLooped(int soundId, int loopCount) {
        // Nothing starts while isPlaying reports the requested id as playing.
        for (int i = 0; i < 32; i++) {
            if (i == soundId && isPlaying(i)) {
                return;
            }
        }

        // -1 requests a vibration instead of a sound
        if (soundId == -1) {
            // Vibrates only with autoPlay set, for 500 ms, and at most once every 1000 ms.
            if (autoPlay && System.currentTimeMillis() - lastVibrateTime > 1000) {
                Display.getDisplay(SellaNia.GameState.game).vibrate(500);
                lastVibrateTime = System.currentTimeMillis();
            }
            return;
        }
        if (!soundEnabled || soundId < 0 || soundData == null) {
            return;
        }
        // A negative MIME index marks an id that has no sound.
        if (mimeIndex[soundId] < 0) {
            return;
        }
        if (isPlaying(soundId)) {
            return;
        }

        // Counts the playing ids and records each one in soundActive for the checks below.
        int activeSounds = 0;
        for (int i = 0; i < 32; i++) {
            if (isPlaying(i)) {
                activeSounds++;
                soundActive[i] = true;
            } else {
                soundActive[i] = false;
            }
        }

        // Sounds of MIME type 2 are held back while any of ids 18, 20, 21, 23 or 24 is playing.
        if (mimeIndex[soundId] == 2 && (soundActive[23] || soundActive[20] || soundActive[18] || soundActive[21] || soundActive[24])) {
            return;
        }
        // At most five sounds may play at once.
        if (activeSounds >= 5) {
            return;
        }

        soundPlaying = false;
        try {
            // An existing player is reused, with its loop count and volume (75) set again before
            // it starts.
            if (musicPlayers[soundId] != null) {
                musicPlayers[soundId].setLoopCount(loopCount);
                ((javax.microedition.media.control.VolumeControl) ((javax.microedition.media.Controllable) musicPlayers[soundId])
                        .getControl("VolumeControl")).setLevel(75);
                musicPlayers[soundId].start();
            } else {
                // The stream is rewound first, since an earlier player may have read it to the
                // end.
                soundData[soundId].reset();
                musicPlayers[soundId] = Manager.createPlayer(soundData[soundId], mimeTypes[mimeIndex[soundId]]);
                musicPlayers[soundId].realize();
                musicPlayers[soundId].prefetch();
                musicPlayers[soundId].setLoopCount(loopCount);
                musicPlayers[soundId].start();
            }
            // Starting sound 22 clears the loaded flag.
            if (soundId == 22) {
                loaded = false;
            }
        } catch (Exception e) {
            if (musicPlayers != null && musicPlayers[soundId] != null && soundData[soundId] != null) {
                musicPlayers[soundId].close();
                musicPlayers[soundId] = null;
            }
        }
    }

    /**
     * Rewinds to time 0 after stopping, so the next start plays from the beginning; ids with no
     * player are ignored.
     */
    public static void stopSound(int soundId) {
        if (musicPlayers != null && musicPlayers[soundId] != null) {
            try {
                musicPlayers[soundId].stop();
                musicPlayers[soundId].setMediaTime(0L);
            } catch (Exception e) {
            }
        }
    }

    private static void stopAllSounds() {
        for (int i = 0; i < 32; i++) {
            stopSound(i);
        }
    }

    public static void stopEffectSounds() {
        // Only ids 18 to 31 stop, so ids 0 to 17 keep playing.
        for (int i = 18; i < 32; i++) {
            stopSound(i);
        }
    }

    /**
     * While hintTimer2 is positive, keyPressed and keyRepeated drop input; keyReleased does not
     * check it.
     */
    static void resetInput(int delay) {
        hintTimer2 = delay;
        keyState = 0;
        keyState2 = 0;
        cooldown = 0;
        pressedMask = 0;
        heldMask = 0;
        queueHead = 0;
        queueSize = 0;
        lastKeyCode = -1;
        keyEvent = false;
    }

    protected final void keyPressed(int keyCode) {
        if (hintTimer2 > 0) {
            return;
        }
        int mask = keyMask(keyCode);

        // The mask is ORed in so several keys can register in one frame, and it is also queued so
        // the order of presses is kept.
        pressedMask |= mask;
        keyQueue[queueHead] = mask;
        // With 32 slots, head 31 wraps to 0; queueSize stops at 32, so the oldest entry is then
        // overwritten.
        queueHead = (queueHead + 1) & 31;
        if (queueSize < 32) {
            queueSize++;
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (hintTimer2 > 0) {
            return;
        }
        pressedMask |= keyMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        // Releases accumulate in heldMask and reset the idle frame count.
        heldMask |= keyMask(keyCode);
        idleFrames = 0;
    }

    /**
     * Digits '0' to '9' map to bits 0 to 9 ('0' gives 1, '9' gives 512), '*' and '#' to bits 18
     * and 19, and the other codes to bits 10 to 17 and 20 to 23; unknown codes give 0 and change
     * nothing.
     */
    private static int keyMask(int keyCode) {
        switch (keyCode) {
            case 48: return 1;
            case 49: return 2;
            case 50: return 4;
            case 51: return 8;
            case 52: return 16;
            case 53: return 32;
            case 54: return 64;
            case 55: return 128;
            case 56: return 256;
            case 57: return 512;
            case 35: return 524288;
            case 42: return 262144;
            case -1: return 1024;
            case -2: return 2048;
            case -3: return 4096;
            case -4: return 8192;
            case -5: return 16384;
            case -6: return 65536;
            case -7: return 32768;
            case 255: return 131072;
            case 256: return 1048576;
            case 257: return 2097152;
            case 258: return 4194304;
            case 259: return 8388608;
        }
        return 0;
    }

    private static void buildTextIndex(int count, byte[] indexData, byte[] txtData) {
        dataChunks[0] = indexData;

        if (txtData != null) {
            // Precomputed form: a little-endian 16-bit count followed by that many 16-bit start
            // offsets, so bytes 03 00 give three entries.
            int totalEntries = (txtData[0] & 0xFF) | ((txtData[1] & 0xFF) << 8);
            chunkIndexes[0] = new short[totalEntries];
            for (int i = 0; i < totalEntries; i++) {
                chunkIndexes[0][i] = (short)((txtData[(i << 1) + 2] & 0xFF) + ((txtData[(i << 1) + 3] & 0xFF) << 8));
            }
        } else {
            // Entries are zero-terminated; bytes 1 and 2 escape the following byte
            int textIndex = 0;
            int bufLen = dataChunks[textIndex].length;
            int entryCount = 0;

            // The first pass counts terminators so the second can fill an array of exactly that
            // size; an escaped byte is skipped in both passes and is never taken for a terminator.
            for (int pos = 0; pos < bufLen; pos++) {
                byte ch;
                if ((ch = dataChunks[textIndex][pos]) == 2 || ch == 1) {
                    pos++;
                } else if (ch == 0) {
                    entryCount++;
                }
            }

            chunkIndexes[textIndex] = new short[entryCount];
            int entryIdx = 0;
            for (int pos = 0; pos < bufLen; pos++) {
                byte ch;
                if ((ch = dataChunks[textIndex][pos]) == 2 || ch == 1) {
                    pos++;
                } else if (ch == 0) {
                    // Records the position after each terminator, so for "A\0BC\0" the zeros at 1
                    // and 4 give starts {2, 5}.
                    chunkIndexes[textIndex][entryIdx++] = (short)(pos + 1);
                }
            }
        }
    }

    /**
     * A null argument counts as empty; the result is always a new array of the combined length.
     */
    private static byte[] concat(byte[] first, byte[] second) {
        int len1 = 0, len2 = 0;
        if (first != null) {
            len1 = first.length;
        }
        if (second != null) {
            len2 = second.length;
        }

        byte[] result = new byte[len1 + len2];
        if (first != null) {
            System.arraycopy(first, 0, result, 0, len1);
        }
        if (second != null) {
            System.arraycopy(second, 0, result, len1, len2);
        }
        return result;
    }

    private static byte[] append(byte[] base, String s) {
        // Converts with the platform default encoding.
        return concat(base, s.getBytes());
    }

    static byte[] getText(int index) {
        // Missing text or an index out of range yields a single space byte (32) rather than null.
        if (dataChunks[0] == null || index < 0 || index >= chunkIndexes[0].length) {
            byte[] result = new byte[1];
            result[0] = 32;
            return result;
        }

        short start = chunkIndexes[0][index];
        int length;
        // An entry's length is the next start minus its own; with starts {2, 5}, entry 0 is 3
        // bytes long, terminator included, and a length of 0 returns null.
        if ((length = chunkIndexes[0][index + 1] - chunkIndexes[0][index]) == 0) {
            return null;
        }

        byte[] result = new byte[length];
        System.arraycopy(dataChunks[0], start, result, 0, length);
        return result;
    }

    private static void drawText(BitmapFont font, Graphics g, int index, int offsetY, int drawFlags, int drawX) {
        if (dataChunks[0] == null || index < 0 || index >= chunkIndexes[0].length) {
            return;
        }

        short start = chunkIndexes[0][index];
        int length;
        if ((length = chunkIndexes[0][index + 1] - chunkIndexes[0][index]) == 0) {
            return;
        }

        // Limits the font to this entry's byte range inside the shared buffer instead of copying
        // it, then sets the range back to -1 so later draws are not limited.
        BitmapFont.rangeStart = start;
        BitmapFont.rangeEnd = start + length;
        font.selectStyle(0);
        font.drawBytes(g, dataChunks[0], 120, drawFlags, 3);
        BitmapFont.rangeStart = -1;
        BitmapFont.rangeEnd = -1;
    }

    /**
     * Layout: a little-endian 16-bit count, count 32-bit offsets, then chunk data, so count
     * offsets describe count - 1 chunks; returns false on any exception, including a missing
     * resource, where getResourceAsStream gives null.
     */
    private static boolean openResource(String filename, boolean cache) {
        closeResource();
        currentResource = filename;

        try {
            System.gc();
            InputStream is = "a".getClass().getResourceAsStream(SellaNia.GameState.resourcePath(filename));
            System.gc();

            fileCount = (is.read() & 0xFF);
            fileCount += ((is.read() & 0xFF) << 8);
            fileOffsets = new int[fileCount];

            for (int i = 0; i < fileCount; i++) {
                fileOffsets[i] = (is.read() & 0xFF);
                fileOffsets[i] += ((is.read() & 0xFF) << 8);
                fileOffsets[i] += ((is.read() & 0xFF) << 16);
                fileOffsets[i] += ((is.read() & 0xFF) << 24);
            }

            int dataSize;
            if (cache) {
                cachedChunks = new byte[fileCount][];
                // Reads the chunks one after another, so it assumes each chunk directly follows
                // the previous one; empty chunks stay null.
                for (int i = 0; i < fileCount - 1; i++) {
                    if ((dataSize = fileOffsets[i + 1] - fileOffsets[i]) > 0) {
                        cachedChunks[i] = new byte[dataSize];
                        is.read(cachedChunks[i]);
                    }
                }
            }
            is.close();
            System.gc();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void closeResource() {
        currentResource = null;
        fileOffsets = null;
        cachedChunks = null;
        fileCount = 0;
        System.gc();
    }

    private static byte[] readChunk(int index) {
        byte[] data = null;
        // Valid indexes are 0 to fileCount - 2, since the last offset only closes the last chunk.
        if (index < 0 || index >= fileCount - 1) {
            return null;
        }

        int dataSize;
        if ((dataSize = fileOffsets[index + 1] - fileOffsets[index]) == 0) {
            return null;
        }

        if (cachedChunks != null) {
            data = cachedChunks[index];
        } else {
            try {
                InputStream is = "a".getClass().getResourceAsStream(SellaNia.GameState.resourcePath(currentResource));
                // Skip the 2-byte count and the offset table
                is.skip(2 + (4 * fileCount) + fileOffsets[index]);
                data = new byte[dataSize];
                int total = 0;
                int n;
                while (total < dataSize && (n = is.read(data, total, dataSize - total)) > 0) {
                    total += n;
                }
                if (total < dataSize) {
                    data = null;
                }
                is.close();
            } catch (Exception e) {
                data = null;
            }
            System.gc();
        }
        return data;
    }

    private static void drawStatusLine(Graphics g) {
        // The clip is a 16-pixel band centred on clipTop, so the full-screen black fill only
        // clears that band.
        g.setClip(0, clipTop - 8, 240, 16);
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
        // Draws through bufferGraphics rather than g, with x shifted right by elapsed.
        drawLabel(bufferGraphics, 71 + elapsed, 200, -847151431, -843467302, 16777215);
    }

    /**
     * Copies the current counters and stats into the saved fields.
     */
    private static void saveStats() {
        coinsCollected = bestScore;
        savedCounterA = counterA;
        initLives = healthStat;
        initAmmo = currentLives;
        initCoins = score;
        initBombs = coins;
        bombRegen = bombs;
        burstRegen = bombLevel;
    }
}

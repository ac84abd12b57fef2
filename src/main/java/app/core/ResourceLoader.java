package app.core;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The race canvas base: full screen, a frame thread that calls updateFrame and paints into
 * frameX, the game keys into MathUtil.keyStates, and the reader of the packs under /FEGT/ (a
 * little-endian u16 record count, one u32 offset a record, then the records; the last offset
 * only ends the record before it).
 */
abstract class ResourceLoader extends Canvas implements Runnable {
    private static int width;
    private static int height;
    /**
     * Set while the game is paused: sound loops are dropped and stops run at once.
     */
    static boolean active;
    static Graphics frameX;
    /**
     * Type of the last entry read: 0 MIDI, 1 WAV.
     */
    static int sampleRate;
    private static byte[] pack;
    private static int[] offsets;
    private Thread thread;
    boolean running;

    ResourceLoader() {
        this.setFullScreenMode(true);
        width = this.getWidth();
        height = this.getHeight();
    }

    abstract void initialize();

    /**
     * One frame of game logic; true when the frame must be painted.
     */
    abstract boolean updateFrame();

    abstract void drawScreen();

    static int screenWidth() {
        return width;
    }

    static int screenHeight() {
        return height;
    }

    final void startThread() {
        if (this.thread == null || !this.thread.isAlive()) {
            this.running = true;
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void run() {
        while (this.running) {
            long start = System.currentTimeMillis();
            if (!active && this.updateFrame()) {
                this.repaint();
                this.serviceRepaints();
            }
            long wait = 50 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    protected final void paint(Graphics g) {
        frameX = g;
        MathUtil.graphics = g;
        this.drawScreen();
    }

    private static int gameKey(Canvas canvas, int keyCode) {
        switch (keyCode) {
            case KEY_NUM2:
                return 1;
            case KEY_NUM8:
                return 2;
            case KEY_NUM4:
                return 3;
            case KEY_NUM6:
                return 4;
            case KEY_NUM5:
                return 5;
        }
        try {
            switch (canvas.getGameAction(keyCode)) {
                case UP:
                    return 1;
                case DOWN:
                    return 2;
                case LEFT:
                    return 3;
                case RIGHT:
                    return 4;
                case FIRE:
                    return 5;
            }
        } catch (IllegalArgumentException e) {
        }
        return 0;
    }

    protected final void keyPressed(int keyCode) {
        int key = gameKey(this, keyCode);
        if (key > 0) {
            MathUtil.keyStates[key] = 1;
        }
    }

    protected final void keyReleased(int keyCode) {
        int key = gameKey(this, keyCode);
        if (key > 0) {
            MathUtil.keyStates[key] = 0;
        }
    }

    /**
     * Reads the pack /FEGT/name whole.
     */
    static void prepare(String name) {
        flush();
        try {
            InputStream in = "".getClass().getResourceAsStream("/FEGT/" + name);
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedByte() + (data.readUnsignedByte() << 8);
            offsets = new int[count];
            for (int i = 0; i < count; ++i) {
                offsets[i] = data.readUnsignedByte() + (data.readUnsignedByte() << 8) + (data.readUnsignedByte() << 16) + (data.readUnsignedByte() << 24);
            }
            pack = new byte[offsets[count - 1]];
            data.readFully(pack);
            data.close();
        } catch (Exception e) {
            flush();
        }
    }

    /**
     * One entry of the prepared pack, or null when it is missing or empty.
     */
    static byte[] readTrackBytes(int entry) {
        if (pack == null || entry < 0 || entry >= offsets.length - 1 || offsets[entry + 1] == offsets[entry]) {
            return null;
        }
        byte[] bytes = new byte[offsets[entry + 1] - offsets[entry]];
        System.arraycopy(pack, offsets[entry], bytes, 0, bytes.length);
        sampleRate = bytes[0] == 'M' ? 0 : 1;
        return bytes;
    }

    static String mimeType(int type) {
        return type == 0 ? "audio/midi" : "audio/x-wav";
    }

    static void flush() {
        pack = null;
        offsets = null;
    }
}

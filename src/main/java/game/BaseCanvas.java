package game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Engine base of the game canvas. A frame thread runs tick() every 1000 / LevelLoader.tickRate ms
 * into a back buffer, which commitFrame puts on the screen. Everything the game reads of it is
 * static: the frame Graphics and timing, the key state, the open resource pack, the text table and
 * the 16.16 fixed-point and angle maths, where a full turn is fullTurn (one fixed-point unit).
 */
public abstract class BaseCanvas extends Canvas implements Runnable {

    /** 16.16 fixed point: one, and a full turn of the angles. */
    static final int fixedOne = 1 << LevelLoader.fixedShift;
    static final int fullTurn = fixedOne;
    static final int fullAngle = fullTurn;
    static final int angleSteps = fullTurn;
    static final int angleScale = fullTurn;
    /** The angle atan2 gives for straight down, the rest position of a hanging body. */
    static final int angleBase = fullTurn >> 2;
    /** Turns a heading towards a point into the tangent around it. */
    static final int angleOffset = fullTurn >> 2;
    /** The whole run of a curve parameter. */
    static final int extent = fixedOne;
    /** Below this a lean is taken for none. */
    static final int threshold = fixedOne;
    /** The bit the Shifts table is built from. */
    static final int baseFlag = 1;
    /** Default timer length in ms. */
    static final int defaultDuration = 1000;
    /** One progress entry a node of the 12 worlds of 14 nodes. */
    static final int levelCount = 12 * 14;

    /** The Graphics the frame draws with; setTarget points it elsewhere for a while. */
    static Graphics graphics;
    /** The Graphics the animated objects paint into: the frame's. */
    static Graphics mixBuffer;
    /** Milliseconds of the last frame, and the time it started. */
    static int frameTime;
    static int frameDelta;
    static int stepMs;
    static long currentTime;
    /** Set for the frame after the screen was shown or resized: everything is to be drawn. */
    static boolean fullRepaint;
    static boolean forceRedraw;
    static boolean forceRepaint;
    /** Set for the frame after the screen was covered or the program paused. */
    static boolean wasInterrupted;
    static boolean touchEnabled;
    /** Set when a sound Player changed, until the end of the frame. */
    static boolean soundDirty;
    /** -1 once the game asked to quit: the frame thread ends. */
    static int exitCode;

    /**
     * Keys by index: 1-5 up, down, left, right, fire; 6-15 the digits 0-9; 16 star; 17 pound;
     * 18 and 19 the left and right soft keys. keyStates[i] is 1 in the frame a key went down,
     * then 2 while held, -1 in the frame it went up; keysPressed and keysReleased have bit i for
     * the keys that went down or up since the last frame. The game sets simulatedKeys[i] for a key
     * its touch buttons press: held this frame, pressed and released the next.
     */
    static int[] keyStates = new int[20];
    static int keysPressed;
    static int keysReleased;
    static int[] simulatedKeys = new int[20];
    private static int keysHeld;
    private static int pendingPressed;
    private static int pendingReleased;

    /** The last curve points computed by quadBezier and drawSpoke. */
    static int bezierX;
    static int bezierY;
    static int curveX;
    static int curveY;
    static int endX;
    static int endY;

    /** MIME type of each sound type, set by the game. */
    static byte[][] mimeTypes;

    private static BaseCanvas canvas;
    private static Display display;
    private static Thread thread;
    private static boolean paused;
    private static boolean repaintPending;
    private static boolean interruptPending;
    private static Image buffer;
    private static Graphics bufferGraphics;
    private static int width = 240;
    private static int height = 432;
    private static Random random = new Random();

    /** The open pack: u16 LE count, count u32 LE offsets, then the entries. */
    private static byte[] pack;
    private static int[] offsets;
    private static int dataStart;
    private static String encoding = "UTF-8";
    private static String[] texts = new String[0];

    private static int fadeFrom;
    private static int fadeTo;
    private static int fadeDuration;
    private static int fadeTime;
    private static int fadeLevel;
    private static int fadeMode;

    protected BaseCanvas(Object host, Object display) {
        BaseCanvas.display = (Display) display;
        canvas = this;
        setFullScreenMode(true);
    }

    /** Builds the back buffer the frames are drawn into. */
    public void init() {
        exitCode = 0;
        touchEnabled = hasPointerEvents();
        buffer = Image.createImage(getWidth(), getHeight());
        bufferGraphics = buffer.getGraphics();
        setTarget(null);
        clearKeys();
    }

    /** Puts the canvas on the screen and runs the frames. */
    public void show() {
        paused = false;
        display.setCurrent(this);
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /** Called by the platform when the program is paused: no frames until show. */
    static void pauseGame() {
        paused = true;
        interruptPending = true;
    }

    abstract void tick();

    public void run() {
        long last = System.currentTimeMillis();
        while (thread == Thread.currentThread() && exitCode == 0) {
            long now = System.currentTimeMillis();
            if (!paused) {
                frameTime = frameDelta = stepMs = (int) (now - last);
                currentTime = now;
                frame();
            }
            last = now;
            long rest = 1000 / LevelLoader.tickRate - (System.currentTimeMillis() - now);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    private void frame() {
        synchronized (keyStates) {
            keysPressed = pendingPressed;
            keysReleased = pendingReleased;
            pendingPressed = 0;
            pendingReleased = 0;
        }
        fullRepaint = forceRedraw = forceRepaint = repaintPending;
        repaintPending = false;
        wasInterrupted = interruptPending;
        interruptPending = false;
        setTarget(null);
        tick();
        if (buffer != null) {
            commitFrame();
        }
        synchronized (keyStates) {
            for (int i = 0; i < 20; i++) {
                if (keyStates[i] == 1) {
                    keyStates[i] = 2;
                } else if (keyStates[i] < 0) {
                    keyStates[i] = 0;
                }
                // A key the touch buttons pressed this frame reaches the next frame's masks.
                if (simulatedKeys[i] != 0) {
                    pendingPressed |= 1 << i;
                    pendingReleased |= 1 << i;
                    simulatedKeys[i] = 0;
                }
            }
        }
        soundDirty = false;
    }

    /** Puts the back buffer on the screen now. */
    static void commitFrame() {
        if (canvas != null) {
            canvas.repaint();
            canvas.serviceRepaints();
        }
    }

    protected void paint(Graphics g) {
        if (buffer != null) {
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Sets the size the game lays itself out in, which may be less than the canvas. */
    public void sizeChanged(int w, int h) {
        width = w;
        height = h;
        repaintPending = true;
    }

    protected void hideNotify() {
        interruptPending = true;
    }

    protected void showNotify() {
        repaintPending = true;
    }

    /**
     * Stops the frame thread and drops the pack, the texts and the back buffer. The frame that
     * calls it draws on into the old buffer, which is no longer shown.
     */
    static void release() {
        thread = null;
        closeResource();
        texts = new String[0];
        buffer = null;
        bufferGraphics = null;
    }

    static void releaseResources() {
        release();
    }

    static void stopAll() {
        release();
    }

    /** Ends the game and returns to the launcher. */
    static void quit() {
        release();
        GameHost.shutdown();
    }

    // Keys

    private static int keyIndex(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 6 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
            case -6:
                return 18;
            case -7:
                return 19;
        }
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
        return -1;
    }

    protected void keyPressed(int keyCode) {
        int i = keyIndex(keyCode);
        if (i >= 0) {
            synchronized (keyStates) {
                keyStates[i] = 1;
                keysHeld |= 1 << i;
                pendingPressed |= 1 << i;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int i = keyIndex(keyCode);
        if (i >= 0) {
            synchronized (keyStates) {
                keyStates[i] = -1;
                keysHeld &= ~(1 << i);
                pendingReleased |= 1 << i;
            }
        }
    }

    static boolean isKeyHeld(int key) {
        return (keysHeld & 1 << key) != 0 || simulatedKeys[key] != 0;
    }

    static boolean isKeyPressed(int key) {
        return (keysPressed & 1 << key) != 0 || simulatedKeys[key] != 0;
    }

    static void clearKeys() {
        synchronized (keyStates) {
            for (int i = 0; i < 20; i++) {
                keyStates[i] = 0;
                simulatedKeys[i] = 0;
            }
            keysHeld = keysPressed = keysReleased = pendingPressed = pendingReleased = 0;
        }
    }

    // Frame Graphics and size

    /** Draws with g until setTarget(null) goes back to the frame, as each frame begins by doing. */
    static void setTarget(Graphics g) {
        graphics = mixBuffer = g != null ? g : bufferGraphics;
    }

    static void setGraphics(Graphics g) {
        setTarget(g);
    }

    static void setRenderTarget(Graphics g) {
        setTarget(g);
    }

    static Graphics getOffscreenGraphics() {
        return bufferGraphics;
    }

    static int screenWidth() {
        return width;
    }

    static int screenHeight() {
        return height;
    }

    static int getScreenWidth() {
        return width;
    }

    static int getScreenHeight() {
        return height;
    }

    static int viewWidth() {
        return width;
    }

    static int viewHeight() {
        return height;
    }

    static int canvasWidth() {
        return width;
    }

    static int canvasHeight() {
        return height;
    }

    static void setClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static void restoreClip(int x, int y, int w, int h) {
        graphics.setClip(x, y, w, h);
    }

    static int getClipX() {
        return graphics.getClipX();
    }

    static int getClipY() {
        return graphics.getClipY();
    }

    static int getClipWidth() {
        return graphics.getClipWidth();
    }

    static int getClipHeight() {
        return graphics.getClipHeight();
    }

    static void setColor(int color) {
        graphics.setColor(color);
    }

    static int makeColor(int r, int g, int b) {
        return (r << 16) | (g << 8) | b;
    }

    static void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void drawRect(int x, int y, int w, int h) {
        graphics.drawRect(x, y, w, h);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawRgb(Graphics g, int[] rgb, int offset, int scanLength, int x, int y, int w, int h, boolean alpha) {
        g.drawRGB(rgb, offset, scanLength, x, y, w, h, alpha);
    }

    /** Darkens the clip of the frame by half, over what is drawn there. */
    static void fadeOverlay() {
        int w = graphics.getClipWidth();
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = 0x80000000;
        }
        for (int y = 0; y < graphics.getClipHeight(); y++) {
            graphics.drawRGB(row, 0, w, graphics.getClipX(), graphics.getClipY() + y, w, 1, true);
        }
    }

    /** A fade of the overlay level from from to to (0-255) in duration ms, or the default if negative. */
    static void startFade(int from, int to, int duration) {
        fadeFrom = fadeLevel = from;
        fadeTo = to;
        fadeDuration = duration < 0 ? defaultDuration : duration;
        fadeTime = 0;
    }

    static void setFadeMode(int mode) {
        fadeMode = mode;
    }

    static void updateFade(int delta) {
        if (fadeTime < fadeDuration) {
            fadeTime = Math.min(fadeTime + delta, fadeDuration);
            fadeLevel = fadeFrom + (fadeTo - fadeFrom) * fadeTime / fadeDuration;
        }
    }

    /** The text mode the sprite sheets draw text in; -1 is plain. */
    static int textMode = -1;
    /** The tint a sprite sheet prepared for its next tinted draw; -1 is none. */
    static int tint = -1;
    /** The effect last played and the ms it has run. */
    static int effect = -1;
    static int effectTime;

    static void setTextMode(int mode) {
        textMode = mode;
    }

    static void endTint() {
        tint = -1;
    }

    static void playEffect(int id) {
        if (effect != id) {
            effect = id;
            effectTime = 0;
        }
    }

    static void advanceEffects(int delta) {
        effectTime += delta;
    }

    /** Puts what the loader has drawn so far on the screen before its next step. */
    static void showLoading() {
        commitFrame();
    }

    /** Whether the fade of this mode is still running. */
    static boolean isOverlayActive(int mode) {
        return fadeMode == mode && fadeTime < fadeDuration;
    }

    /** Draws the image over g, opaque at fade level 0 and gone at 255. */
    static void drawOverlay(Graphics g, Image image) {
        int w = image.getWidth();
        int[] row = new int[w];
        for (int y = 0; y < image.getHeight(); y++) {
            image.getRGB(row, 0, w, 0, y, w, 1);
            for (int x = 0; x < w; x++) {
                row[x] = (255 - fadeLevel << 24) | (row[x] & 0xFFFFFF);
            }
            g.drawRGB(row, 0, w, 0, y, w, 1, true);
        }
    }

    // Resources: a pack is opened whole, its entries are read by index, and it is closed.

    /** Opens the pack at this path; a missing one leaves no pack open. */
    static void loadResource(String name) {
        closeResource();
        try {
            InputStream in = "".getClass().getResourceAsStream(name);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] block = new byte[1024];
            int r;
            while ((r = in.read(block)) > 0) {
                out.write(block, 0, r);
            }
            in.close();
            byte[] data = out.toByteArray();
            int count = (data[0] & 0xFF) | (data[1] & 0xFF) << 8;
            offsets = new int[count];
            for (int i = 0; i < count; i++) {
                offsets[i] = readInt(data, 2 + 4 * i);
            }
            dataStart = 2 + 4 * count;
            pack = data;
        } catch (Exception e) {
            closeResource();
        }
    }

    /** Entry i of the open pack, or null when there is none. */
    static byte[] loadBytes(int i) {
        if (pack == null || i < 0 || i >= offsets.length - 1) {
            return null;
        }
        byte[] entry = new byte[offsets[i + 1] - offsets[i]];
        System.arraycopy(pack, dataStart + offsets[i], entry, 0, entry.length);
        return entry;
    }

    static byte[] readData(int i) {
        return loadBytes(i);
    }

    static byte[] loadData(int i) {
        return loadBytes(i);
    }

    static byte[] resourceData(int i) {
        return loadBytes(i);
    }

    static byte[] loadResource(int i) {
        return loadBytes(i);
    }

    /**
     * Entry i as an array: a type byte (0 byte[], 1 short[], 2 int[]), a u16 LE count and the LE
     * values.
     */
    static Object loadObject(int i) {
        byte[] b = loadBytes(i);
        int n = (b[1] & 0xFF) | (b[2] & 0xFF) << 8;
        if (b[0] == 0) {
            byte[] a = new byte[n];
            System.arraycopy(b, 3, a, 0, n);
            return a;
        } else if (b[0] == 1) {
            short[] a = new short[n];
            for (int j = 0; j < n; j++) {
                a[j] = (short) ((b[3 + 2 * j] & 0xFF) | (b[4 + 2 * j] & 0xFF) << 8);
            }
            return a;
        }
        int[] a = new int[n];
        for (int j = 0; j < n; j++) {
            a[j] = readInt(b, 3 + 4 * j);
        }
        return a;
    }

    static void closeResource() {
        pack = null;
        offsets = null;
    }

    static void closeData() {
        closeResource();
    }

    static void closeResources() {
        closeResource();
    }

    static void finishLoad() {
        closeResource();
    }

    static void reloadResources() {
        closeResource();
    }

    /** Opens the pack and keeps only the entries first to last - 1. */
    static void loadResourceAt(String name, int first, int last) {
        loadResource(name);
        if (pack != null) {
            int[] kept = new int[last - first + 1];
            System.arraycopy(offsets, first, kept, 0, kept.length);
            offsets = kept;
        }
    }

    /** Opens the pack and keeps only entry id, as entry 0. */
    static void loadResourceWithId(String name, int id) {
        loadResourceAt(name, id, id + 1);
    }

    // Text: entries of zero-terminated strings, read into one table by id.

    static void setEncoding(String name) {
        encoding = name;
    }

    /** Reads count entries from first of the pack name under /BUB2 as the text table. */
    static void loadTextPack(String name, int first, int count) {
        loadResource("/BUB2" + name);
        String[] table = new String[0];
        for (int i = first; i < first + count; i++) {
            String[] part = readStrings(loadBytes(i));
            String[] joined = new String[table.length + part.length];
            System.arraycopy(table, 0, joined, 0, table.length);
            System.arraycopy(part, 0, joined, table.length, part.length);
            table = joined;
        }
        texts = table;
        closeResource();
    }

    /** Reads entry i of the language pack name under /BUB2 as the text table. */
    static void loadLanguagePack(String name, int i) {
        loadTextPack(name, i, 1);
    }

    private static String[] readStrings(byte[] b) {
        if (b == null) {
            return new String[0];
        }
        int n = 0;
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0) {
                n++;
            }
        }
        String[] s = new String[n];
        int start = 0;
        n = 0;
        for (int i = 0; i < b.length; i++) {
            if (b[i] == 0) {
                try {
                    s[n] = new String(b, start, i - start, encoding);
                } catch (Exception e) {
                    s[n] = new String(b, start, i - start);
                }
                n++;
                start = i + 1;
            }
        }
        return s;
    }

    static String getText(int id) {
        return id >= 0 && id < texts.length ? texts[id] : "";
    }

    static String getString(int id) {
        return getText(id);
    }

    // Records and bytes

    /** The first record of the store name, or null when there is none. */
    static byte[] readRecord(String name) {
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            try {
                return rs.getRecord(1);
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** The little-endian int at b[i]. */
    static int readInt(byte[] b, int i) {
        return (b[i] & 0xFF) | (b[i + 1] & 0xFF) << 8 | (b[i + 2] & 0xFF) << 16 | (b[i + 3] & 0xFF) << 24;
    }

    // Sound hooks of SoundPlayer

    static String contentType(int type) {
        return new String(mimeTypes[type]);
    }

    static void notifySoundChanged() {
        soundDirty = true;
    }

    private static int channel;

    static void selectChannel(int c) {
        channel = c;
    }

    static void sendCommand(int c, int command, int value) {
        System.out.println("channel " + channel + "/" + c + " command " + command + " " + value);
    }

    static void endCommand() {
        System.out.println("channel " + channel + " done");
    }

    // Fixed point

    static int toFixed(int v) {
        return v << LevelLoader.fixedShift;
    }

    static int fromFixed(int v) {
        return v >> LevelLoader.fixedShift;
    }

    static int toPixel(int v) {
        return fromFixed(v);
    }

    static int fixedToInt(int v) {
        return fromFixed(v);
    }

    static int scaled(int v) {
        return toFixed(v);
    }

    static int toScreenY(int v) {
        return fromFixed(v);
    }

    /** Degrees in 16.16, the unit of the turning bodies. */
    static int limit(int degrees) {
        return toFixed(degrees);
    }

    static int limit(int v, int max) {
        return v < max ? v : max;
    }

    /** v kept within -range..range. */
    static int clamp(int v, int range) {
        return v > range ? range : v < -range ? -range : v;
    }

    static int multiply(int a, int b) {
        return (int) ((long) a * b >> LevelLoader.fixedShift);
    }

    static int scale(int a, int b) {
        return multiply(a, b);
    }

    static int abs(int v) {
        return v < 0 ? -v : v;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int sqrt(int v) {
        return (int) Math.sqrt(v);
    }

    static int square(int v) {
        return v * v;
    }

    static boolean sameSign(int a, int b) {
        return (a ^ b) >= 0;
    }

    /** Turning speed in 16.16 degrees a second for a push of n: n turns of 1 / tickRate a tick. */
    static int ticksFor(int n) {
        return toFixed(n * LevelLoader.tickRate);
    }

    // Angles, a full turn being fullTurn; sin and cos are 16.16.

    static int toAngle(int degrees) {
        return degrees * (fullTurn / 8) / 45;
    }

    static int wrapAngle(int a) {
        return a & (fullTurn - 1);
    }

    /** The angle in whole degrees, 0-359. */
    static int normalizeAngle(int a) {
        return wrapAngle(a) * 45 / (fullTurn / 8);
    }

    /** A 16.16 angle in degrees, rounded to whole degrees, 0-359. */
    static int roundAngle(int a) {
        return ((a + (fixedOne >> 1)) >> LevelLoader.fixedShift) % 360;
    }

    static int sin(int a) {
        return (int) (Math.sin(wrapAngle(a) * (2 * Math.PI / fullTurn)) * fixedOne);
    }

    static int cos(int a) {
        return sin(a + (fullTurn >> 2));
    }

    static int sinOf(int a) {
        return sin(a);
    }

    static int cosOf(int a) {
        return cos(a);
    }

    static int fixedSin(int a) {
        return sin(a);
    }

    static int fixedCos(int a) {
        return cos(a);
    }

    /** The angle of the vector (x, y), from the x axis towards y, 0 to fullTurn - 1. */
    static int atan2(int x, int y) {
        int ax = abs(x);
        int ay = abs(y);
        if (ax == 0 && ay == 0) {
            return 0;
        }
        int a = ax >= ay ? octant(ay, ax) : (fullTurn >> 2) - octant(ax, ay);
        if (x < 0) {
            a = (fullTurn >> 1) - a;
        }
        if (y < 0) {
            a = fullTurn - a;
        }
        return wrapAngle(a);
    }

    static int angleOf(int x, int y) {
        return atan2(x, y);
    }

    /** The angle up to an eighth of a turn whose tangent is small / large. */
    private static int octant(int small, int large) {
        double ratio = (double) small / large;
        int lo = 0;
        int hi = fullTurn >> 3;
        while (lo < hi) {
            int mid = (lo + hi + 1) >> 1;
            if (Math.tan(mid * (2 * Math.PI / fullTurn)) <= ratio) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /** The point at t (0 to fixedOne) of the curve from (x0, y0) by (x1, y1) to (x2, y2). */
    static void quadBezier(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        int u = fixedOne - t;
        bezierX = curveX = (int) (((long) u * u * x0 + 2L * u * t * x1 + (long) t * t * x2) >> (2 * LevelLoader.fixedShift));
        bezierY = curveY = (int) (((long) u * u * y0 + 2L * u * t * y1 + (long) t * t * y2) >> (2 * LevelLoader.fixedShift));
    }

    /** The point at t of the curve, left in endX and endY. */
    static void drawSpoke(int x0, int y0, int x1, int y1, int x2, int y2, int t) {
        quadBezier(x0, y0, x1, y1, x2, y2, t);
        endX = bezierX;
        endY = bezierY;
    }

    // Random

    /** A random value from min up to max - 1, or min when max is not above it. */
    static int random(int min, int max) {
        return max > min ? min + (random.nextInt() >>> 1) % (max - min) : min;
    }

    static int randomInt(int min, int max) {
        return random(min, max);
    }

    static int randomRange(int min, int max) {
        return random(min, max);
    }

    static int getValue(int min, int max) {
        return random(min, max);
    }
}

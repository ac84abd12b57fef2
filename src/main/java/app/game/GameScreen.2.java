package app.game;

import SellaNia.GloftGLMH;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Main game canvas: key input, recording of released keys and text drawing.
 */
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable {
    private static long lastTime;
    static long currentTime;
    private static boolean hasBlood;
    private static int[] versionDigits = new int[3];
    private static int heldKeys2;

    static int keysPressed;
    static int cursorX;
    static int heldKeys;
    static int keysRepeated;

    private static int lastPressed;
    private static long keyTime1;

    private static int localInputLock;
    private static boolean running2 = false;
    private static boolean firstRun = true;

    private static int[] argBuffer = new int[5];
    private static boolean paused4 = false;
    private static int menuIndex;

    private static boolean paused2 = false;

    public static int backgroundColor = -256;

    static Sprite[] sprites;
    static Sprite[] bulletTypes;

    private static boolean busy3 = false;

    private static byte[] mapData;

    private static int commandArg;

    public final void drawText(Graphics g, int x, int y, byte fontType, String text, int anchor) {
        byte[] bs;
        try {
            bs = text.getBytes("UTF-8");
        } catch (Exception e) {
            // Falls back to the platform default encoding if UTF-8 is unavailable.
            bs = text.getBytes();
        }

        // Font types 2 and 6 use palette 1 of the font sprite, all others palette 0
        if (fontType == 2 || fontType == 6) {
            bulletTypes[1].setPalette(1);
        } else {
            bulletTypes[1].setPalette(0);
        }

        // Drawing errors are swallowed so a bad string cannot abort the frame.
        try {
            drawString(g, bulletTypes, null, bs, 0, bs.length, x, y, anchor);
        } catch (Exception e) {
        }
    }

    public final byte getLanguage() {
        if (GloftGLMH.pendingUrl != null) {
            // "BR" selects language 1; every other value, and no value, gives 0.
            if (GloftGLMH.pendingUrl.equals("BR")) {
                return 1;
            }
            if (GloftGLMH.pendingUrl.equals("SP")) {
                return 0;
            }
        }
        return 0;
    }

    public final void paintFrame(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 432);
    }

    GameScreen(Object dashLevel, Object partKeys) {
        super(dashLevel, partKeys);

        // Every other character of the version string is taken as one digit
        String ver = ((MIDlet) GameMain.midlet).getAppProperty("MIDlet-Version");
        int n = ver.length();
        for (int i = 0; i < n; i += 2) {
            if (i >> 1 < versionDigits.length) {
                versionDigits[i >> 1] = ver.charAt(i) - '0';
            }
        }

        hasBlood = false;
        String s = ((MIDlet) GameMain.midlet).getAppProperty("Has_Blood");
        if (s != null) {
            // Blood is enabled only when the property trims to exactly "0"; a missing property
            // leaves it off.
            hasBlood = s.trim().equals("0");
        }

        SellaNia.TimerOverlay.setRenderer(this);
        SellaNia.TimerOverlay.setLineSpacing(12);
    }

    public final void hideNotify() {
        SellaNia.TimerOverlay.resume();
        pause();
    }

    public final void showNotify() {
        super.resume();
    }

    protected final void pause() {
        // Timers are frozen and audio stopped before the base class pauses.
        running2 = true;
        GameScreen.freezeAllTimers();
        Audio.stopAll(0);

        super.pause();

    }

    protected final void resume() {

        super.resume();

    }

    public static void bindDisplay() {
        // Starts recording and empties the queue; stopRecording keeps the queue so it can still be
        // read.
        paused4 = true;
        menuIndex = 0;
    }

    public static void stopRecording() {
        paused4 = false;
    }

    public static void resetKeyQueue() {
        menuIndex = 0;
    }

    public static int getKeyCode(int index) {
        // Valid indices are 0 to getKeyQueueSize() - 1.
        return argBuffer[index];
    }

    public static int getKeyQueueSize() {
        return menuIndex;
    }

    protected final void keyPressed(int keyCode) {
        if (localInputLock > 0) {
            return;
        } else {
            // With commandArg 3 presses are ignored, but releases are still handled and queued.
            if (commandArg == 3) {
                return;
            }

            super.keyPressed(keyCode);

            // Remembers the raw code of the last pressed key
            backgroundColor = keyCode;
            if (abs(keyCode) == -7) {
                heldKeys2 |= 524288;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        if (localInputLock > 0) {
            return;
        } else {
            super.keyReleased(keyCode);

            if (paused4) {
                // While recording, released keys are queued as key bits
                int mappedKeyCode;

                // The key code is made non-negative before matching.
                int key = keyCode;
                if (key < 0) {
                    key = -key;
                }

                switch (key) {
                case -7:
                    mappedKeyCode = 524288;
                    break;

                case -6:
                    mappedKeyCode = 262144;
                    break;

                case -5:
                    mappedKeyCode = 32;
                    break;

                case 1:
                    mappedKeyCode = 2;
                    break;

                case 2:
                    mappedKeyCode = 4;
                    break;

                case 3:
                    mappedKeyCode = 8;
                    break;

                case 4:
                    mappedKeyCode = 16;
                    break;

                case 35: // Hash
                    mappedKeyCode = 131072;
                    break;

                case 42: // Star
                    mappedKeyCode = 65536;
                    break;

                case 48: // Zero
                    mappedKeyCode = 64;
                    break;

                case 49: // One
                    mappedKeyCode = 128;
                    break;

                case 50: // Two
                    mappedKeyCode = 256;
                    break;

                case 51: // Three
                    mappedKeyCode = 512;
                    break;

                case 52: // Four
                    mappedKeyCode = 1024;
                    break;

                case 53: // Five
                    mappedKeyCode = 2048;
                    break;

                case 54: // Six
                    mappedKeyCode = 4096;
                    break;

                case 55: // Seven
                    mappedKeyCode = 8192;
                    break;

                case 56: // Eight
                    mappedKeyCode = 16384;
                    break;

                case 57: // Nine
                    mappedKeyCode = 32768;
                    break;

                default:
                    mappedKeyCode = 0;
                    break;
                }

                // The queue holds at most five entries; further releases are dropped until
                // resetKeyQueue or bindDisplay sets the count back to zero. Unmapped keys are
                // still queued, as 0.
                if (menuIndex < argBuffer.length) {
                    argBuffer[menuIndex] = mappedKeyCode;
                    ++menuIndex;
                }
            }

            if (abs(keyCode) == -7) {
                heldKeys2 &= -524289;
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        if (localInputLock > 0) {
            return;
        } else {
            super.keyRepeated(keyCode);
        }
    }

    static void setInputLock(int i) {
        // Clearing all key state here means a key held while the lock is set cannot fire once
        // input is unlocked.
        localInputLock = i;
        keysPressed = 0;
        keysRepeated = 0;
        heldKeys = 0;
        cursorX = 0;
        lastPressed = 0;
        heldKeys2 = 0;
        GameCanvas.clearKeyStates();
    }

    static boolean isFirstRun() {
        return firstRun;
    }

    static void clearFirstRun() {
        firstRun = false;
    }

    static boolean isKeyHeld(int key, int idx) {
        boolean ok = false;
        // Any nonzero lock blocks this check, while the key handlers only block on a positive
        // lock.
        if (localInputLock != 0) {
            return false;
        } else {
            long ts = System.currentTimeMillis();

            if (lastPressed != 0 && (lastPressed & 2080) != 0) {
                for (int cnt = 1; cnt < 20 && !ok; ++cnt) {
                    // Mask 2080 is bits 5 and 11 (32 | 2048), the queue codes for keys 5 and Five,
                    // so the loop only tests those two bits. Either one held counts only within
                    // 300 ms of keyTime1.
                    if ((2080 & (1 << cnt)) != 0) {
                        ok = GameCanvas.isPressed(cnt)
                                && ts - keyTime1 <= 300L;
                    }
                }
            }
            return ok;
        }
    }

}

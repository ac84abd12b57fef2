package app.core;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * 12-bit fixed point helpers (fixedOne is 1.0), a sine table over fullAngle units per turn, the
 * random source, the key state and the frame Graphics the cars draw lines with.
 */
final class MathUtil {
    static final int fixedOne = 4096;
    static final int fullAngle = 1024;
    /**
     * Blend weight per frame in 1/4096, set by the canvas from the frame time.
     */
    static int blendStep = fixedOne;
    static Graphics graphics;
    /**
     * Indexed by game key (1 up, 2 brake, 3 left, 4 right, 5 fire): 0 up, 1 pressed this frame,
     * 2 held.
     */
    static byte[] keyStates = new byte[6];
    private static Random random = new Random();
    // sine of 0..fullAngle/4 in fixed point
    private static int[] sineTable = new int[fullAngle / 4 + 1];

    static {
        for (int i = 0; i <= fullAngle / 4; ++i) {
            sineTable[i] = (int) (Math.sin(i * Math.PI * 2 / fullAngle) * fixedOne + 0.5);
        }
    }

    static boolean isKeyPressed(int key) {
        return keyStates[key] == 1;
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int toFixed(int a) {
        return a << 12;
    }

    static int fromFixed(int a) {
        return a >> 12;
    }

    static int fixedMul(int a, int b) {
        return (int) ((long) a * b >> 12);
    }

    static int fixedDiv(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    /**
     * Any angle, negative ones included, wraps into one turn.
     */
    static int sin(int angle) {
        angle &= fullAngle - 1;
        int quarter = fullAngle / 4;
        if (angle <= quarter) {
            return sineTable[angle];
        } else if (angle <= quarter * 2) {
            return sineTable[quarter * 2 - angle];
        } else if (angle <= quarter * 3) {
            return -sineTable[angle - quarter * 2];
        }
        return -sineTable[fullAngle - angle];
    }

    static int cos(int angle) {
        return sin(angle + fullAngle / 4);
    }

    static int toAngle(int degrees) {
        return degrees * fullAngle / 360;
    }

    static int toDegrees(int angle) {
        return angle * 360 / fullAngle;
    }

    static int randomInt() {
        return random.nextInt();
    }

    static int randomRange(int low, int high) {
        return low + abs(random.nextInt() % (high - low));
    }

    /**
     * True one time in n.
     */
    static boolean chance(int n) {
        return randomRange(0, n) == 0;
    }

    static void setColor(int rgb) {
        graphics.setColor(rgb);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }
}

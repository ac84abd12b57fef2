package app.game;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

/**
 * Game side of the midlet lifecycle for the platformer; keeps the midlet, the last constructed
 * instance and one shared canvas.
 */
public final class GameMenu implements SellaNia.GameLifecycle {
    static GloftGLMH midlet;
    static GameMenu instance;
    private static GameScreen canvas = null;

    public GameMenu(GloftGLMH midlet) {
        GameMenu.midlet = midlet;
        instance = this;
    }

    /**
     * The canvas is built and its loop started only on the first call; later calls resume it.
     */
    public final void start3() {
        if (canvas == null) {
            // GameScreen's state is static: a new canvas starts again from its first screen, not
            // from the last game's quit, and unpaused (the launcher's return hid the last one).
            GameScreen.screenState = 0;
            GameCanvas.paused = false;
            final GameScreen screen = canvas = new GameScreen(midlet, Display.getDisplay(midlet));
            // The loop starts once the canvas has been made current: setCurrent is deferred, and
            // a second setCurrent from the loop's bindDisplay would hide, so pause, the canvas.
            Display.getDisplay(midlet).callSerially(new Runnable() {
                public void run() {
                    screen.start2();
                }
            });
        } else {
            // Shows the canvas again when it was hidden, and lets its loop run on.
            canvas.resume();
        }
    }

    public final void pause() {
        canvas.pause();
    }

    /**
     * Stops sound and the loop, then hands back to the launcher; the saved game is restored
     * before midlet is cleared, because it is read through midlet.
     */
    public final void destroy() {
        SoundPlayer.stopAll();
        GameScreen.closeSoundPack();
        GameCanvas.stop();
        midlet.restoreSavedGame();
        midlet = null;
        canvas = null;
        System.gc();
    }

    /**
     * The in-game exit.
     */
    final void quit() {
        GameCanvas.stop();
        destroy();
    }

    /**
     * CLDC has no Math.atan. Arguments above 1 fold to pi/2 - arctan(1/x), those above 0.25 are
     * halved as an angle (arctan x = 2 arctan(x / (1 + sqrt(1 + x*x)))), then the series runs.
     */
    static double arctan(double x) {
        if (x < 0) {
            return -arctan(-x);
        }
        if (x > 1) {
            return Math.PI / 2 - arctan(1 / x);
        }
        if (x > 0.25) {
            return 2 * arctan(x / (1 + Math.sqrt(1 + x * x)));
        }
        double sum = 0;
        double term = x;
        for (int n = 1; n < 24; n += 2) {
            sum += term / n;
            term = -term * x * x;
        }
        return sum;
    }
}

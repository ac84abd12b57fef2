/*
 * Routes lifecycle callbacks to one static GameCanvas. The first start3 builds and initializes it,
 * each start3 resumes it, and pause, which needs a prior start3, pauses it. destroy calls the
 * midlet's restoreSavedGame; releaseCanvas makes the next start3 build a new canvas.
 */
package app.core;

import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;

public final class GameController implements SellaNia.GameLifecycle {
    private static GameCanvas canvas = null;
    public static GameController instance;
    private static GloftGLMH midlet;

    public GameController(GloftGLMH midlet) {
        GameController.midlet = midlet;
        instance = this;
    }

    public final void start3() {
        if (canvas == null) {
            // The canvas is initialized only once, here, not on later resumes.
            ResourceLoader loader = canvas = new GameCanvas(midlet, Display.getDisplay(midlet));
            loader.initialize();
        }
        canvas.resumeGame();
    }

    public final void pause() {
        canvas.pauseGame();
    }

    public final void destroy() {
        midlet.restoreSavedGame();
        midlet = null;
        System.gc();
    }

    public static void releaseCanvas() {
        canvas = null;
        System.gc();
    }
}

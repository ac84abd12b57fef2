/*
 * Ties the application object to one shared game canvas. The constructor stores the app and
 * publishes the instance in static fields. start3 gets the display and builds the canvas on first
 * use, then starts the canvas's thread. destroy and quit tear down through the app and unload
 * canvas resources.
 */
package app.puzzle;

import SellaNia.GloftGLMH;
import SellaNia.GameLifecycle;

import javax.microedition.lcdui.Display;

public final class GameScreen implements GameLifecycle {
  public static GameCanvas gameCanvas = null;
  
  public static GloftGLMH glApp;
  
  private static Display display = null;
  
  public static GameScreen instance;
  
  public GameScreen(GloftGLMH app) {
    glApp = app;
    System.gc();
    instance = this;
  }
  
  public final void start3() {
    if (display == null)
      display = Display.getDisplay(glApp); 
    // While gameCanvas is non-null, later calls only make it current again and start no second
    // thread.
    if (gameCanvas == null) {
      gameCanvas = new GameCanvas();
      display.setCurrent(gameCanvas);
      (new Thread(gameCanvas)).start();
      return;
    } 
    display.setCurrent(gameCanvas);
  }
  
  public final void pause() {}
  
  public final void destroy() {
    // The app must be told before glApp is cleared below.
    glApp.restoreSavedGame();
    glApp = null;
    System.gc();
    if (gameCanvas != null) {
      GameCanvas.unloadResources();
      gameCanvas = null;
    } 
  }
  
  /**
   * Called by the canvas when its loop ends: leaves the game for the launcher.
   */
  public final void quit() {
    destroy();
  }
  
  public static String resourcePath(String name) {
    // Both "a.png" and "/a.png" map to "/MBRC/a.png".
    return (name.indexOf("/") == 0) ? ("/MBRC" + name) : ("/MBRC/" + name);
  }
}

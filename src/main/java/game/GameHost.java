/*
 * Connects the midlet lifecycle to one shared GameScreen. The midlet-taking constructor stores the
 * midlet and this object in statics, and start3 builds and initialises the screen only while none
 * exists, then shows it. pause forwards to GameScreen, and destroy tears the screen down.
 */
package game;

import SellaNia.GameLifecycle;
import SellaNia.GloftGLMH;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

public class GameHost implements GameLifecycle { 
  public static GloftGLMH host = null;
  public static GameScreen canvas = null;
  public static GameHost instance = null;
  
  public GameHost() {}
  
  public static Image createImage(int width, int height)
  {
    return Image.createImage(width, height);
  }
  
  public GameHost(GloftGLMH midlet)
  {
    host = midlet;
    instance = this;
  }
  
  public void start3()
  {
    if (canvas == null) {
      canvas = new GameScreen(host, Display.getDisplay(host));
      canvas.init();
    }
    canvas.show();
  }
  
  public void pause()
  {
    GameScreen.pauseGame();
  }
  
  public void destroy()
  {
    // The frame thread stops and the canvas goes, so the next start builds a new one.
    BaseCanvas.release();
    canvas = null;
    host.restoreSavedGame();
    host = null;
    System.gc();
  }
  
  /**
   * Needs the midlet-taking constructor to have run first, since it calls destroy on the stored
   * instance.
   */
  public static void shutdown()
  {
    GameScreen.exitCode = -1;
    instance.destroy();
  }
}

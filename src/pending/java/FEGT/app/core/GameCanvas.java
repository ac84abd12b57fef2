package app.core;

/** Temporary placeholder until the real app.core canvas compiles: only what GameController calls. */
public class GameCanvas extends ResourceLoader {
    public GameCanvas(SellaNia.GloftGLMH midlet, javax.microedition.lcdui.Display display) {}
    public void resumeGame() {}
    public void pauseGame() {}
}

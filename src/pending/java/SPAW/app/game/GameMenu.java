package app.game;

/** Temporary placeholder until the real SPAW entry compiles: only what GloftGLMH calls. */
public class GameMenu implements SellaNia.GameLifecycle {
    public GameMenu(SellaNia.GloftGLMH midlet) {}
    public void start3() {}
    public void pause() {}
    public void destroy() {}
}

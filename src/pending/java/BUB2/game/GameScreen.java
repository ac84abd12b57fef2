package game;

/** Temporary placeholder until the real BUB2 canvas compiles: only what GameHost calls. */
public class GameScreen {
    public static int exitCode;
    public GameScreen(Object host, Object display) {}
    public static void pauseGame() {}
    public void init() {}
    public void show() {}
}

package app.game;

/** Temporary placeholder until the real SPAW canvas compiles: only what GameMenu calls. */
final class GameScreen extends GameCanvas {
    GameScreen(Object midlet, Object display) {
        super(midlet, display);
    }

    void render() {}

    static void closeSoundPack() {}
}

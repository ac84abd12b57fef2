package game;

interface Metrics {

	/** Game screen width. */
	static final int screenWidth = GameScreen.screenWidth();

	/** Game screen height. */
	static final int screenHeight = GameScreen.screenHeight();
}

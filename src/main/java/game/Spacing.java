package game;

interface Spacing {

    /** 130 shifted left by the spacing shift. */
    public static final int baseHeight = 130 << LevelLoader.spacingShift;

    /** 52 pixels above the screen height. */
    public static final int footerY = GameScreen.screenHeight() - 12 - 20 - 20;

    /** Board center shift. */
    public static final int centerY = (GameScreen.screenWidth() >> 1) + 12 + 12;
}

package game;

interface Layout {

    /** Top view screen margin. */
    public static final int topMargin = GameScreen.screenWidth() - 24;

    /** Bottom view screen margin. */
    public static final int bottomMargin = GameScreen.screenHeight() - 40 - 10 - 60;

    /** Inner pad. */
    public static final int innerMargin = 12 + topMargin - 10;

    /** Three fifths of the screen width. */
    public static final int thirdHeight = (GameScreen.screenWidth() * 3) / 5;
}

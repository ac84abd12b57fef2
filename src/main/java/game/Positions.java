package game;

interface Positions {

	/** Top line. */
	public static final int topLine = GameScreen.screenWidth() - 12 - 8;

	/** Board bottom line. */
	public static final int bottomLine = GameScreen.screenHeight() - 12 - 24 - 24;

	/** Right line. */
	public static final int rightLine = GameScreen.screenHeight() - 12 - 8;

	/** Center line inside. */
	public static final int midLine = (GameScreen.screenWidth() - topLine) >> 1;

	/** Lines. */
	public static final int span = rightLine - bottomLine;

	/** Inner span. */
	public static final int innerSpan = (rightLine - bottomLine) - 10 - 20;

	/** Top line. */
	public static final int innerTop = GameScreen.screenWidth() - 12 - 8;

	/** Bottom line. */
	public static final int innerBottom = GameScreen.screenHeight() - 12 - 8;

	/** Inner right line. */
	public static final int innerRight = innerTop - 12 - 8;

	/** Inner left line. */
	public static final int innerLeft = innerBottom - 12 - 8;

	/** Center line after corner. */
	public static final int pad = innerRight - 24 - 16;

    /** Center line after corner. */
    public static final int padded = innerLeft - 10 - 40;

	/** Board center. */
	public static final int center = GameScreen.screenWidth() - 18 - 12;

	/** Half of the space between the screen width and the board center. */
	public static final int sideMargin = (GameScreen.screenWidth() - center) >> 1;

	/** Panel box: left edge, width, top and height. */
	public static final int PANEL_LEFT = 10;
	public static final int PANEL_WIDTH = GameScreen.screenWidth() - 20;
	public static final int PANEL_Y = 20;
	public static final int PANEL_HEIGHT = GameScreen.screenHeight() - 40;

	/** Menu screen: title line, and top and height of the item area. */
	public static final int TITLE_Y = 20;
	public static final int MENU_Y = 60;
	public static final int MENU_HEIGHT = GameScreen.screenHeight() - 120;

	/** Game screen width. */
	public static final int SCREEN_WIDTH = GameScreen.screenWidth();

	/** Left margin of a list. */
	public static final int marginX = 20;
}

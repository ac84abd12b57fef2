package game;

interface MapHud {

    /** The level status icon of the world map, bottom right. */
    public static final int statusX = BaseCanvas.screenWidth() - 30;

    public static final int statusY = BaseCanvas.screenHeight() - 27;
}

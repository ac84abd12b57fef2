/*
 * Values are derived from ResourceLoader's screen size when the interface is initialized; a width
 * of 240 gives halfWidthBound 120 and widthOffset 220.
 */
package app.core;

interface ViewportMetrics {
    public static final int halfWidthBound = ResourceLoader.screenWidth() >> 1;

    public static final int widthOffset = ResourceLoader.screenWidth() - 20;

    public static final int heightOffset = ResourceLoader.screenHeight() - 60;

    public static final int heightMargin = ResourceLoader.screenHeight() - 20;

    public static final int widthMargin = ResourceLoader.screenWidth() - 20;

    public static final int heightLimit = ResourceLoader.screenHeight() - 60;
}

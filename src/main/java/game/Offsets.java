/*
 * Half the screen height, shifted left by LevelLoader's bit flag.
 */
package game;

interface Offsets {

    /** Half band offset. */
    public static final int halfBandOffset = (GameScreen.screenHeight() / 2) << LevelLoader.bitFlag;
}

/*
 * Half the screen width by right shift, plus a fixed list of fourteen 24-bit RGB colours.
 */
package game;

interface Palette {

    /** Precomputed halfway screen width. */
    public static final int halfWidth = GameScreen.screenWidth() >> 1;

    /** Color list. */
    public static final int[] colors = {0xFF0000, 0x00FF00, 0x0000FF, 0xB34102,
            0xFFC12C, 0x93CEE5, 0xC2EAF9, 0xA8B6CE, 0xD9CDCA, 0xF9F8EA, 0xFF9836,
            0xFFEDBE, 0x86BFFF, 0xBFEDFF };
}

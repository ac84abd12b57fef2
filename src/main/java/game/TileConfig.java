package game;

interface TileConfig {

    /** Side of a tile of the tiled fill, in pixels; a row of the tile is one drawRGB call. */
    public static final int tileSize = 1;
}

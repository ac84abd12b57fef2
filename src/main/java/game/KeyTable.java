package game;

interface KeyTable {

    /** The unlock flags the achievement list shows, in its row order. */
    public static final int[] keysActive = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
}

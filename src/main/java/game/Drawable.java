package game;

interface Drawable {

    /** Level pack of each of the 12 worlds; entry i of a pack is level i of the world. */
    public static final String[] RESOURCE_NAMES = {"/2", "/3", "/4", "/5", "/6", "/7", "/8", "/9",
            "/10", "/11", "/12", "/13"};

    /** Levels of each world. */
    public static final int[] levelCounts = {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14};
}

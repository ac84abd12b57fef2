package game;

interface Indices {

    /** The commands to test for. */
    public static final int[] cmdRed = {7, 9};

    /** The commands to test for. */
    public static final int[] cmdGreen = {6, 8};

    /** The commands to test for. */
    public static final int[] cmdBlue = {10, 11};
}

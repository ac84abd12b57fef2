package game;

interface Keys {

    /** The commands to test for. */
    public static final int[] keyCodesA = {16,17,19,20,22,23};
}

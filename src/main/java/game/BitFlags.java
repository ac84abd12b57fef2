package game;

interface BitFlags {

    /** The initial bit to test for. */
    public static final int bitMask = 1 << LevelLoader.bitFlag;
}

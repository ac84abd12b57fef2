package game;

interface Limits {

    /** Configured sprite count. */
    public static final int playerLimit = LevelLoader.spriteCount;
}

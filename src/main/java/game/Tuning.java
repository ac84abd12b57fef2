package game;

interface Tuning {

    /** The sliding panel moves this many 16.16 pixels per second. */
    public static final int bannerSpeed = 480 << LevelLoader.fixedShift;
}

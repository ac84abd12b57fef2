package game;

interface StepTimer {

    /** Cells per second of a bubble on its path, in 16.16. */
    public static final int rate = 4 << LevelLoader.fixedShift;
}

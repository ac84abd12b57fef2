package game;

/**
 * Build configuration of the game: the switches of the sound engine, the input form and the
 * fixed-point shifts. Read once, when the classes that copy them are initialised.
 */
final class LevelLoader {

    /** Sounds are loaded and played. */
    static final boolean soundEnabled = true;

    /** One Player per sound is created when it loads, instead of one per play. */
    static final boolean preloadSounds = false;

    /** A worker thread drains the sound queues; otherwise the frame calls pumpSounds. */
    static final boolean threadedSound = false;

    /** Debug tracing of the sound channels. */
    static final boolean debugEnabled = false;

    /** Ticks per second; animation durations are in ticks, 20 gives 50 ms a tick and a frame. */
    static final int tickRate = 20;

    /** Number of sound channels. */
    static final int spriteCount = 1;

    /** An animation update moves at most one frame. */
    static final boolean singleStep = false;

    /** A stopped channel closes its Player. */
    static final boolean releaseOnStop = false;

    /** The sound worker sleeps 1000 / threadSleepDivisor ms between passes. */
    static final int threadSleepDivisor = 20;

    /** Sound errors are caught in SoundPlayer.tick. */
    static final boolean catchErrors = true;

    /** Key state is kept in BaseCanvas.keyStates instead of the keysPressed/keysReleased masks. */
    static final boolean useKeyArray = false;

    /** Fraction bits of the 16.16 fixed-point values. */
    static final int fixedShift = 16;

    /** Fraction bits of an angle given in nodes. */
    static final int angleShift = 16;

    /** Fraction bits of the per-second speeds of BitFlags and Offsets. */
    static final int bitFlag = 16;

    /** Fraction bits of the per-second speeds of Spacing. */
    static final int spacingShift = 16;
}

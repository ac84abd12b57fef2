package game;

interface TextStyle {

    /** The boss jump, in 16.16 turns per second: the wind-up, the orbit and the way back. */
    public static final int jumpRiseSpeed = 2 << LevelLoader.angleShift;

    public static final int jumpOrbitSpeed = 1 << LevelLoader.angleShift;

    public static final int jumpReturnSpeed = 2 << LevelLoader.angleShift;
}

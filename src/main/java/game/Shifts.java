package game;

interface Shifts {

	/** Precomputed shift left by one step. */
	public static final int shiftLeft1 = GameScreen.baseFlag << 1;

	/** Precomputed shift left by two steps. */
	public static final int shiftLeft2 = GameScreen.baseFlag << 2;

	/** Precomputed identity copy of the base flag. */
	public static final int baseFlags = GameScreen.baseFlag;

	/** Precomputed shift right by one steps. */
	public static final int shiftRight1 = GameScreen.baseFlag >> 1;
}

package game;

interface Ids {

	/** The commands to test for. */
	public static final int[] keyCodesB = {7,9,13,15};
}

package game;

interface IntTables {

	/**
	 * Shared zero-length array; callers must not expect to add to it.
	 */
	static final int[] emptyList = new int[0];

	/** Constant array. */
	public static final int[] descending = {4, 3};

	/** Constant array. */
	public static final int[] ascending = {2, 1};

	/** Constant array. */
	public static final int[] emptyTable = new int[0];

	/** Constant array. */
	public static final int[] zeroTable = {0};
}

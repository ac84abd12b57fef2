/*
 * Eight package-private compile-time integer constants, inlined into each class compiled against
 * them, so changes require recompiling those classes.
 */
package app.core;

interface BoardMetrics {
	public static final int valueA = 41;

	public static final int valueB = -87;

	public static final int valueC = 82;

	public static final int valueD = 392;

	public static final int valueE = 204;

	public static final int valueF = 215;

	public static final int valueG = 426;

	public static final int valueH = 213;

}

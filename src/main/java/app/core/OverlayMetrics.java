/*
 * Six package-private integer constants; valueA and valueB hold the same value, 312.
 */
package app.core;

interface OverlayMetrics {
	public static final int valueA = 312;

	public static final int valueB = 312;

	public static final int valueC = 268;

	public static final int valueD = 412;

	public static final int valueE = 218;

	public static final int valueF = 120;

}

/*
 * Four package-private integer constants; valueA and valueD are both 432.
 */
package app.core;

interface ScreenMetrics {
	public static final int valueA = 432;

	public static final int valueB = 240;
	public static final int valueC = 405;
	public static final int valueD = 432;
}

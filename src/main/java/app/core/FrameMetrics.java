/*
 * Holds one mutable static integer, unlike the final constants elsewhere.
 */
package app.core;

final class FrameMetrics {
	public static int valueA = 67200;

}

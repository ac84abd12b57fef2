/*
 * Four package-private integer constants shared within app.core.
 */
package app.core;

interface ButtonMetrics {
	public static final int valueA = 412;

	public static final int valueB = 140;

	public static final int valueC = 33;

	public static final int valueD = 12;

}

/*
 * Four package-private integer constants shared within app.core.
 */
package app.core;

interface TextMetrics {
	public static final int valueA = 33;

	public static final int valueB = 97;

	public static final int valueC = 123;

	public static final int valueD = 412;

}

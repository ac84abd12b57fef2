/*
 * Five integer constants; valueE is valueC plus 56, which is 167.
 */
package app.core;

interface ListMetrics {
	public static final int valueA = 168;

	public static final int valueB = 140;

	public static final int valueC = 111;

	public static final int valueD = 111 + 4;

	public static final int valueE = ListMetrics.valueC + 56;

}

/*
 * Six package-private compile-time integer constants, copied into each class that reads them.
 */
package app.core;

interface DialogMetrics {
	public static final int valueA = 216;

	public static final int valueB = 86;

	public static final int valueC = 322;

	public static final int valueD = 140;

	public static final int valueE = 222;

	public static final int valueF = 120;

}

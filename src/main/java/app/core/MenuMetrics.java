/*
 * Two package-private integer constants, usable unqualified by implementing classes.
 */
package app.core;

interface MenuMetrics {
	public static final int valueA = 146;

	public static final int valueB = 412;

}

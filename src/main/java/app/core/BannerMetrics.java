/*
 * Two integer constants, visible only inside package app.core.
 */
package app.core;

interface BannerMetrics {
	public static final int valueA = 153;

	public static final int valueB = 123;

}

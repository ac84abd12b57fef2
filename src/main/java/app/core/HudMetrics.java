/*
 * A single package-private integer constant for classes in app.core.
 */
package app.core;

interface HudMetrics {
	public static final int valueA = 60;

}

/*
 * A single integer constant visible only inside app.core.
 */
package app.core;

interface TitleMetrics {
	public static final int valueA = 217;

}

/*
 * One integer constant, visible only within package app.core.
 */
package app.core;

interface IconMetrics {
	public static final int valueA = 214;

}

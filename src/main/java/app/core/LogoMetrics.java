/*
 * A single compile-time integer constant for package app.core.
 */
package app.core;

interface LogoMetrics {
	public static final int valueA = 412;

}

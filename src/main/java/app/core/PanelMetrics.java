/*
 * Six integer constants; valueC is derived as valueA minus 135, giving 13.
 */
package app.core;

interface PanelMetrics {
	public static final int valueA = 148;

	public static final int valueB = 128;

	public static final int valueC = PanelMetrics.valueA - 135;

	public static final int valueD = 216;

	public static final int valueE = 163;

	public static final int valueF = 126;

}

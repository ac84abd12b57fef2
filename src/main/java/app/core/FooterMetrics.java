/*
 * Nine package-private integer constants; valueF is derived from valueA as 52 plus 56, giving 108,
 * and follows any change to valueA.
 */
package app.core;

interface FooterMetrics {
	public static final int valueA = 52;

	public static final int valueB = 174;

	public static final int valueC = 187;

	public static final int valueD = 204;

	public static final int valueE = 68;

	public static final int valueF = FooterMetrics.valueA + 56;

	public static final int valueG = 216;

	public static final int valueH = 216;

	public static final int valueI = 76;

}

/*
 * Ten package-private integer constants; valueC and valueF are literals plus two, giving 47 and
 * 188, and do not track valueB or valueE.
 */
package app.core;

interface CardMetrics {
	public static final int valueA = 324;

	public static final int valueB = 45;

	public static final int valueC = 45 + 2;

	public static final int valueD = 432;

	public static final int valueE = 186;

	public static final int valueF = 186 + 2;

	public static final int valueG = 432;

	public static final int valueH = 187;

	public static final int valueI = 112;

	public static final int valueJ = 324;

}

package game;

interface FrameInfo {

	/** Second to last index of frame row 11. */
	public static final int frameLastIndex = GameCanvas.tileRows[11].length - 1 - 1;
}

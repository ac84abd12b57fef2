package game;

interface FrameInfo {

	/** Second to last level index. */
	public static final int frameLastIndex = BaseCanvas.levelCount - 1 - 1;
}

package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Listener of RadialMenu: touch events, and drawing of its items and centre.
 */
interface TextStyle
{
	/** Event 0 cleared, 1 pressed, 2 released; selected counts the sectors, then the areas. */
	void onEvent(int event, int selected);

	void drawItem(Graphics graphics, int item, boolean selected, int x, int y);

	/** sector is the selected sector, or -1. */
	void drawCenter(Graphics graphics, int sector, int x, int y);
}

package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * Listener of RadialMenu: touch events, and drawing of its items and centre.
 */
interface TextStyle
{
	/** Event 0 cleared, 1 pressed, 2 released; button is the selection (sectors, then areas). */
	void pressKey(int source, int button);

	void drawIcon(Graphics graphics, int icon, boolean active, int x, int y);

	/** value is the selected sector, or -1. */
	void drawHud(Graphics graphics, int value, int x, int y);
}

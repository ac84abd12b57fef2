/*
 * Draws text and frames for TimerOverlay and reports the language that selects its string file.
 */
package SellaNia;

import javax.microedition.lcdui.Graphics;

public interface TextRenderer
{
    /** Fraction bits of the 16.16 fixed-point values. */
    int FIXED_SHIFT = 16;

    public abstract void paintFrame(Graphics g);

    public abstract void drawText(Graphics g, int x, int y, byte i, String s, int iFlag);
    
    public abstract byte getLanguage();
}

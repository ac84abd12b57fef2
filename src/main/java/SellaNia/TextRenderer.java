package SellaNia;

import javax.microedition.lcdui.Graphics;

/**
 * Platform hooks used by TimerOverlay for framing, styled text and current language.
 */
public interface TextRenderer
{
    public abstract void paintFrame(Graphics g);

    public abstract void drawText(Graphics g, int x, int y, byte i, String s, int iFlag);
    
    public abstract byte getLanguage();
}

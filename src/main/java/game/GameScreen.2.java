/*
 * Holds the game screen's shared state as static fields and adds resource-loading and text-drawing
 * helpers on top of BaseCanvas. The three load methods put the "/BUB2" folder in front of a name
 * and pass it to the BaseCanvas loader of the same shape. drawText turns a bubble type into a text
 * style. For two of the types it first draws an outlined rounded box beside the point, then hands
 * everything to the six-argument drawText. getLanguage picks a language byte from
 * GloftGLMH.pendingUrl, and setCurrentIndex stores an index along with a flag saying it was set.
 */
package game;

import SellaNia.GloftGLMH;
import SellaNia.TextRenderer;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends BaseCanvas implements TextRenderer, Palette, Drawable, Positions {
    private static int          mapHeight;
    private static boolean      indexSet;
    private static EditorCursor cursor     = null;
    private static boolean      closing    = false;
    private static Sprite[]     dotSprites = new Sprite[3];
    private static byte[]       flags      = new byte[5];
    private static String       thumbName;
    private static int          cellA;
    private static int          cellB;
    private static int          cellC;
    private static int          itemCount;
    private static String       infoText;
    public static boolean       debugMode;
    private static Sprite       activeEntry;
    private static int          itemStart;
    private static int          itemEnd;
    private static int          lastIndex;
    private static boolean      needsRedraw;
    private static int          lineCount;
    private static int          amount     = 0;
    private static boolean      paused;
    private static boolean      visible2;
    private static boolean      enabled    = false;
    private static int          idleTicks;
    private static int          fxIndex;
    private static int          columnCount;
    private static int[]        itemX;
    private static int          lineHeight;
    private static Sprite[]     effectLayers;
    private static int[]        fxTimeline;
    private static int          pageWidth;
    private static Sprite[]     markers;
    private static int[]        markerX;
    private static int[]        markerY;
    private static int[]        particleX;
    private static int[]        particleEndY;
    private static boolean[]    particleLeft;
    private static boolean      confirmed;
    private static int          columnCount2;
    private static boolean      needsRedraw2;
    private static boolean      isAiming   = true;
    private static Image[]      images;
    public static Animation[]   sprites2;
    private static byte[]       data;
    private static int          loadedCount2;
    private static String       helpText;
    private static String       bottomText;
    private static int          frameCount2;
    private static int          langIndex;
    private static long         animTime;
    private static short[]      shortValues;
    private static boolean      closing2;
    private static boolean      dirty3     = false;

    // Resource names are resolved below the game's "/BUB2" folder.
    public static void loadResource(String name) {
        // The folder and name are joined with no separator, so a name such as "/a.png" becomes
        // "/BUB2/a.png", while "a.png" would become "/BUB2a.png".
        BaseCanvas.loadResource(new StringBuffer().append("/BUB2").append(name).toString());
    }

    public static void loadResourceAt(String name, int x, int y) {
        BaseCanvas.loadResourceAt(new StringBuffer().append("/BUB2").append(name).toString(), x, y);
    }

    public static void loadResourceWithId(String name, int id) {
        BaseCanvas.loadResourceWithId(new StringBuffer().append("/BUB2").append(name).toString(), id);
    }

    /**
     * Types 0, 1 and anything above 4 draw with style 0 at the given point, and type 2 only
     * switches to style 1.
     */
    public final void drawText(Graphics graphics, int x, int y, byte bubbleType, String text, int anchor) {
        int style = 0;
        switch (bubbleType) {
            case 2:
                style = 1;
                break;
            case 3:
                // outlined box extending to the right of the point
                x += 5;
                // For type 3 at (100, 50) the box spans x 103 to 193 and y 25 to 45, and the text
                // starts at (105, 42).
                y -= 5;
                graphics.setColor(0);
                graphics.drawRoundRect(x - 2, y - 20, 90, 20, 4, 4);
                y -= 3;
                break;
            case 4:
                // outlined box extending to the left of the point
                x -= 5;
                // The box ends at the shifted point, so for (100, 50) it spans x 5 to 95, and the
                // text starts at (90, 42), five pixels inside its right edge.
                y -= 5;
                graphics.setColor(0);
                graphics.drawRoundRect(x - 90, y - 20, 90, 20, 4, 4);
                x -= 5;
                y -= 3;
        }

        this.drawText(3, style, text, x, y, anchor);
    }

    public final byte getLanguage() {
        // Returns 0 only when pendingUrl equals exactly "SP" and 1 for any other value, and a null
        // pendingUrl throws a NullPointerException here.
        return (byte)(GloftGLMH.pendingUrl.equals("SP") ? 0 : 1);
    }

    /**
     * Left empty, so a call draws nothing.
     */
    public final void paintFrame(Graphics graphics) {
    }

    /**
     * Nothing in this class clears indexSet again once it is set.
     */
    private static void setCurrentIndex(int index) {
        mapHeight = index;
        indexSet  = true;
    }

}

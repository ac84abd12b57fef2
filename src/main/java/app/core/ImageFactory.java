/*
 * Creates blank mutable images of a given size through MIDP's Image.
 */
package app.core;

import javax.microedition.lcdui.Image;

public final class ImageFactory {
    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }
}

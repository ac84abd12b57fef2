/*
 * Returns the display to the game canvas whenever any command on the screen it listens to is
 * fired.
 */
package SellaNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class BackCommandListener implements CommandListener {

    @Override
    public final void commandAction(Command arg0, Displayable arg1) {
        Display.getDisplay(GloftGLMH.instance).setCurrent(GloftGLMH.canvas);
    }

}

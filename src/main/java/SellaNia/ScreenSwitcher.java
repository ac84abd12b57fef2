/*
 * Reacts to any command on any screen by putting GloftGLMH.currentScreen on the display of
 * GloftGLMH.instance.
 */
package SellaNia;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

final class ScreenSwitcher implements CommandListener {
    public final void commandAction(Command command, Displayable displayable) {
        Display.getDisplay(GloftGLMH.instance).setCurrent(GloftGLMH.currentScreen);
    }
}

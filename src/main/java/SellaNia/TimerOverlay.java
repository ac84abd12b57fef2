/*
 * Holds static helpers for a countdown timer that discounts paused time, draws a timer box and a
 * menu panel through the shared TextRenderer, and lazily loads 24 localized lines from "/chep_"
 * plus a language suffix. setRenderer has to be called before drawMenuPanel without background and
 * before any string lookup, because both use the renderer without a null check.
 */
package SellaNia;

import java.io.InputStreamReader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TimerOverlay
{

    private static TextRenderer renderer;
    /**
     * The vertical distance between text rows in drawMenuPanel.
     */
    private static int lineSpacing;
    /**
     * Each entry is one line of the resource file; the table is rebuilt when the renderer's
     * language differs from language.
     */
    private static String localizedStrings[];
    private static byte language;
    private static int durationMs;
    /**
     * -1 means no timer has been started, so elapsed time stays 0 and the timer never expires.
     */
    private static long startTime = -1L;
    /**
     * Milliseconds spent paused, which getElapsedTime subtracts.
     */
    private static long pausedTotal = 0L;
    /**
     * -1 when the timer is not paused, otherwise the time the pause began.
     */
    private static long pauseStart = -1L;
    private static long lastCheck = -1L;
    private static Image lockIcon;

    public static void setRenderer(TextRenderer r)
    {
        renderer = r;
    }

    public static void setLineSpacing(int spacing)
    {
        lineSpacing = spacing;
    }

    /**
     * A negative color skips the fill or the border; the width - 1 and height - 1 keep the outline
     * inside the box.
     */
    public static void drawTimerBox(Graphics g, int x, int y, int width, int height, int textOffX, int textOffY, int fillColor, int borderColor)
    {
        if(fillColor >= 0)
        {
            g.setColor(fillColor);
            g.fillRect(x, y, width, height);
        }
        if(borderColor >= 0)
        {
            g.setColor(borderColor);
            g.drawRect(x, y, width - 1, height - 1);
        }
        if(renderer != null)
        {
            TextRenderer textRenderer;
            int tx;
            int ty;
            StringBuffer str;
            int totalSeconds;
            textRenderer = renderer;
            tx = x + textOffX;
            ty = y + textOffY;
            str = new StringBuffer();
            str.append(getLocalizedString(0)).append(" ");
            // Truncates to whole seconds, e.g. 91000 ms minus 500 ms elapsed gives 90, and the
            // next line clamps overrun to 0.
            totalSeconds = (int)(((long)durationMs - getElapsedTime()) / 1000L);
            if (totalSeconds < 0)
                totalSeconds = 0;
            textRenderer.drawText(g, tx, ty, (byte)0, str.append(totalSeconds).toString(), 0x14);
        }
    }

    /**
     * Ignores its position and highlight arguments and always draws a 200x300 panel at (20, 67)
     * with highlight on and a background.
     */
    public static void drawMenu(Graphics g, int ictrlcx, int iRightcitrcy, int nWinWidth, int nWinHeight, 
                                int txtStartY, int iRowLdY, int btnBgColor, int btnBorderColor, boolean highlight) 
    {
        drawMenuPanel(g, 20, 67, 200, 300, 20, 150
                , btnBgColor, btnBorderColor, true, true);
    }

    /**
     * Draws the menu panel with its text rows and the two soft-key labels.
     * @param needBackground fill and outline the panel, otherwise let the renderer paint the frame
     */
    public static void drawMenuPanel(Graphics g, int iLeftPos, int iTopPos, int nWinWidth, int nWinHeight, 
                                int txtStartY, int iRowLdY, int btnBgColor, int btnBorderColor, boolean highlight, boolean needBackground) 
    {
        if( needBackground ) {
            g.setColor(btnBgColor);
            g.fillRect(iLeftPos, iTopPos, nWinWidth, nWinHeight);
            g.setColor(btnBorderColor);
            g.drawRect(iLeftPos, iTopPos, nWinWidth - 1, nWinHeight - 1);
        }
        else {
            // When needBackground is false, the renderer must already be set, because this runs
            // before the null check below.
            renderer.paintFrame(g);
        }
        if(renderer != null)
        {
            // Strings 1 to 4 go centered in the panel, one lineSpacing apart from txtStartY.
            for(int i1 = 0; i1 < 4; i1++)
                 renderer.drawText(g, iLeftPos + nWinWidth / 2, iTopPos + txtStartY + i1 * lineSpacing, (byte)1, getLocalizedString(i1 + 1), 0x11);

            // Strings 16 and 17 form a second block that starts at iRowLdY.
            for(int i1 = 0; i1 < 2; i1++)
                renderer.drawText(g, iLeftPos + nWinWidth / 2, iTopPos + iRowLdY + i1 * lineSpacing, (byte)2, getLocalizedString(i1 + 16), 0x11);

            // Strings 9 and 10 are the bottom-corner labels; highlight swaps their sides and their
            // styles 3 and 4.
            renderer.drawText(g, iLeftPos + 2, (iTopPos + nWinHeight) - 2, highlight ? (byte)3 : (byte)4, highlight ? getLocalizedString(9) : getLocalizedString(10), 36);
            renderer.drawText(g, (iLeftPos + nWinWidth) - 2, (iTopPos + nWinHeight) - 2, highlight ? (byte)4 : (byte)3, highlight ? getLocalizedString(10) : getLocalizedString(9), 40);
        }
    }

    private static String getLocalizedString(int index)
    {
        // Indexes past the 24-entry table return an empty string without loading anything.
        if(index >= 24)
            return "";
        byte lang = renderer.getLanguage();
        if(lang != language || localizedStrings == null)
        {
            localizedStrings = new String[24];
            String suffix = "";
            java.io.InputStream inputStream = null;
            try
            {
                Class clazz = "".getClass();
                StringBuffer resourceName = new StringBuffer();
                resourceName.append("/chep_");
                // Languages 0 to 6 pick a suffix; any other value leaves it empty, so the name is
                // just "/chep_".
                switch(lang)
                {
                default:
                    break;

                case 0: // '\0'
                    suffix = "SP";
                    break;

                case 1: // '\001'
                    suffix = "BR";
                    break;

                case 2: // '\002'
                    suffix = "EN";
                    break;

                case 3: // '\003'
                    suffix = "FR";
                    break;

                case 4: // '\004'
                    suffix = "DE";
                    break;

                case 5: // '\005'
                    suffix = "IT";
                    break;

                case 6: // '\006'
                    suffix = "RU";
                    break;
                }
                resourceName.append(suffix);
                inputStream = clazz.getResourceAsStream(resourceName.toString());
                // Russian (6) is decoded as UTF-8 and every other language as ISO-8859-1.
                java.io.Reader reader = new InputStreamReader(inputStream, lang != 6 ? "ISO-8859-1" : "UTF-8");
                char c[] = new char[50];
                StringBuffer strBuffer = new StringBuffer();
                int stringIndex = 0;
                int i1;
                while((i1 = reader.read(c)) > 0) 
                    strBuffer.append(new String(c, 0, i1));
                // Each '\n' ends one entry and a preceding '\r' is trimmed, e.g. "Time\r\nPlay\n"
                // gives "Time" and "Play"; text after the last newline is not stored.
                for(int textIndex = 0; textIndex < strBuffer.length();)
                    if(strBuffer.charAt(textIndex) != '\n')
                        textIndex++;
                    else
                    {
                        boolean trimCR = textIndex != 0 && strBuffer.charAt(textIndex - 1) == '\r';
                        String line = strBuffer.toString().substring(0, trimCR ? textIndex - 1 : textIndex);
                        localizedStrings[stringIndex++] = line;
                        strBuffer.delete(0, textIndex + 1);
                        textIndex = 0;
                    }

                // language changes only after a full read, so a failed or partial load is tried
                // again on the next call.
                language = lang;
                inputStream.close();
                inputStream = null;
            }
            catch(Exception exception)
            {
                // If nothing was loaded, the table is dropped so the next call retries; otherwise
                // the lines read so far are kept.
                if(localizedStrings[0] == null)
                {
                    localizedStrings = null;
                    return "";
                }
            }
            finally
            {
                try
                {
                    if(inputStream != null)
                        inputStream.close();
                }
                catch(Exception exception1) { }
            }
            System.gc();
        }
        return localizedStrings[index];
    }

    public static void startDefaultTimer()
    {
        // Starts a 91-second countdown, which is 91000 ms.
        startTimer(91);
    }

    public static void startTimer(int seconds)
    {
        // A new start also clears all pause accounting.
        durationMs = seconds * 1000;
        startTime = System.currentTimeMillis();
        pausedTotal = 0L;
        pauseStart = -1L;
    }

    public static boolean isRunning()
    {
        return startTime != -1L;
    }

    /**
     * Starts a paused interval by recording its start time; a second call while paused keeps the
     * first time.
     */
    public static void resume()
    {
        if(startTime == -1L)
            return;
        if(pauseStart == -1L)
            pauseStart = System.currentTimeMillis();
    }

    /**
     * Ends a paused interval, e.g. paused at 5000 and called at 8000 adds 3000 to pausedTotal.
     */
    public static void pause()
    {
        if(startTime == -1L)
            return;
        if(pauseStart != -1L)
        {
            pausedTotal += System.currentTimeMillis() - pauseStart;
            pauseStart = -1L;
        }
    }

    /**
     * While paused, the value is frozen at pauseStart; e.g. started at 1000 with 2000 paused and
     * now at 10000 gives 7000.
     */
    private static long getElapsedTime()
    {
        if(startTime == -1L)
            return 0L;
        lastCheck = System.currentTimeMillis();
        if(pauseStart == -1L)
            return lastCheck - startTime - pausedTotal;
        else
            return (pauseStart - startTime) - pausedTotal;
    }

    public static boolean isExpired()
    {
        if(startTime == -1L)
            return false;
        // Expiry needs elapsed time strictly above the duration, so exactly 91000 ms is not yet
        // expired.
        if(getElapsedTime() > (long)durationMs)
            return true;
        else
            return false;
    }

    /**
     * The icon is loaded once; the clip is set to (0, 0, width, height) rather than to x and y,
     * and the caller's clip is then restored; a failed load draws nothing.
     */
    public static void drawLock(Graphics g, int x, int y, int width, int height)
    {
        try
        {
            if(lockIcon == null)
                lockIcon = Image.createImage("/lock.png");
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            g.setClip(0, 0, width, height);
            g.drawImage(lockIcon, x, y, 20);
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
        catch(Exception exception) { }
    }

}

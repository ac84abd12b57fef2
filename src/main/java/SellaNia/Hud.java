/*
 * Static HUD helpers draw a countdown timer, a menu of localized text lines and a lock icon
 * through a shared TextRenderer. Texts come from a per-language resource that getText loads lazily
 * and caches until the renderer reports a different language. The timer keeps its start time,
 * accumulated pause time and current pause start as shared static state. startTimer must run
 * before elapsed time can be anything but zero, and pauseTimer/resumeTimer shift elapsed time by
 * the paused span. setRenderer and setLineHeight should be called before drawing, because all text
 * drawing is skipped while no renderer is set.
 */
package SellaNia;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {
	private static TextRenderer renderer = null;
	
	private static int lineHeight;
	
	/**
	 * Cache of up to 0x16 text lines for loadedLanguage; null until the first load.
	 */
	private static String[ /* 0x16 */] texts = null;
	
	private static byte loadedLanguage;
	
	private static int timeLimitMs;
	
	/**
	 * -1 means unset: a startTime of -1 means no timer has started, and a pauseStart of -1 means
	 * the timer is not paused.
	 */
	private static long startTime = -1, pausedTotal = 0, pauseStart = -1,
			lastTick = -1;
	
	public static void setRenderer(TextRenderer r) {
		renderer = r;
	}

	public static void setLineHeight(int lineHeight) {
		Hud.lineHeight = lineHeight;
	}

	public static void drawTimer(Graphics g, int timerX, int timerY,
			int timerW, int timerH, int timerText_X, int timerText_Y,
			int timerBgColor, int timerOutlineColor) {
		if (timerBgColor >= 0) {
			g.setColor(timerBgColor);
			g.fillRect(timerX, timerY, timerW, timerH);
		}
		if (timerBgColor >= 0) {
			g.setColor(timerOutlineColor);
			g.drawRect(timerX, timerY, timerW - 1, timerH - 1);
		}
		if (renderer != null) {
			// Remaining time in whole seconds, truncated and clamped at zero, e.g. a 60000 ms
			// limit with 3800 ms elapsed gives 56.
			int k = (int) ((timeLimitMs - elapsedTime()) / 1000);
			if (k < 0) {
				k = 0;
			}
			renderer.drawText(g, timerX + timerText_X, timerY + timerText_Y,
					(byte) 0, getText(0) + " " + k,
					Graphics.TOP | Graphics.LEFT);
		}
	}

	public static void drawMenu(Graphics g, int menu_Top, int menu_X,
			int itemTextRows, int itemAlignX,
			int menu_Y_alignLeft, int menu_Y_alignRight, int opt_Left_X,
			int opt_Right_X, boolean optLeftSelected, boolean optRightSelected) {
		if (renderer != null) {
			renderer.paintFrame(g);
			
			int itemTextY = menu_Y_alignLeft;
			// Texts 1 to 4 are stacked one lineHeight apart and centred on x=120, the middle of a
			// 240-pixel-wide screen.
			for (int ite = 0; ite < 4; ite++) {
				renderer.drawText(g, 120, itemTextY + ite * lineHeight,
						(byte) 1, getText(ite + 0x01),
						Graphics.TOP | Graphics.HCENTER);
			}
			
			itemTextY = menu_Y_alignRight;
			// Texts 5 and 6 are stacked the same way from the second start y.
			for (int itemR = 0; itemR < 2; itemR++) {
				renderer.drawText(g, 120, itemTextY + itemR * lineHeight,
						(byte) 2, getText(itemR + 0x05),
						Graphics.TOP | Graphics.HCENTER);
			}
			
			// Texts 9 and 10 are anchored to the bottom-left and bottom-right corners of a 240x320
			// screen, 2 pixels in.
			renderer.drawText(g, 2, 318, (byte) 3,
					getText(0x09), Graphics.BOTTOM | Graphics.LEFT);
			renderer.drawText(g, 240 - 2, 320 - 2, (byte) 4,
					getText(0x0A), Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	private static String getText(int i) {
		// Indices past the cache size give an empty string instead of indexing out of range.
		if (i >= 0x16) {
			return "";
		}
		
		byte lang = renderer.getLanguage();
		
		// The cache is reused only while the renderer's language matches the one last parsed.
		if (lang == loadedLanguage && texts != null) {
			return texts[i];
		}
		
		texts = new String[0x16];
		InputStream is = null; // loai AutoCloseable cho MIDP
		int len;

		try {
			String tmpT = "";
			Class gur = tmpT.getClass();
			
			String to = "/chep_";
			
			// The renderer's language code picks the resource suffix; an unknown code gives the
			// bare prefix.
			switch (lang) {
				case 0:
					tmpT = "SP";
					break;
				case 1:
					tmpT = "BR";
					break;
				case 2:
					tmpT = "EN";
					break;
				case 3:
					tmpT = "FR";
					break;
				case 4:
					tmpT = "DE";
					break;
				case 5:
					tmpT = "IT";
					break;
				case 6:
					tmpT = "RU";
					break;
				default:
					tmpT = "";
					break;
			}
			to += tmpT;
			
			is = gur.getResourceAsStream(to);
			// Language 6 is decoded as UTF-8, and every other code as ISO-8859-1.
			Reader txt = new InputStreamReader(is, lang == 6 ? "UTF-8"
					: "ISO-8859-1");
			char[] ara_s = new char[50];
			StringBuffer sb = new StringBuffer();
			while ((len = txt.read(ara_s)) > 0) {
				String tes_S = new String(ara_s, 0, len);
				sb.append(tes_S);
			}
			
			// Split into lines, dropping a trailing '\r' before each '\n'
			final char lineSeparator = '\n';
			int item = 0;
			// Each '\n' ends one entry: the text before it is stored, a '\r' just before it is
			// dropped, and the consumed part is deleted so scanning restarts at 0. For "A\r\nB\n"
			// the entries are "A" and "B"; text after the last '\n' is not stored.
			for (int q = 0; q < sb.length();) {
				int i1 = 0;
				if (sb.charAt(q) == lineSeparator) {
					if (q != 0 && sb.charAt(q - 1) == 0x0D) {
						i1 = 1;
					}
					
					texts[item] = sb.toString().substring(0, i1 == 1 ? q - 1 : q);
					item++;
					sb.delete(0, q + 1);
					q = 0;
				} else {
					q++;
				}
			}
			// Set only after a full parse, so a failed load keeps the old code and the next call
			// tries again.
			loadedLanguage = lang;
			is.close();
			is = null;
		} catch (Exception e) {
		} finally {
			try {
				if (is != null) {
					is.close();
				}
			} catch (Exception e) {
			}
		}
		
		System.gc();
		return texts[i];
	}

	public static void startTimer(int seconds) {
		// Converts to milliseconds and clears any pause left from a previous run.
		timeLimitMs = seconds * 0x03E8;
		startTime = System.currentTimeMillis();
		pausedTotal = 0;
		pauseStart = -1;
	}

	public static boolean isTimerRunning() {
		return startTime != -1;
	}

	public static void pauseTimer() {
		if (startTime == -1) {
			return;
		}
		
		// Only the first pause is recorded; repeated calls keep the earlier start.
		if (pauseStart == -1) {
			pauseStart = System.currentTimeMillis();
		}
	}

	public static void resumeTimer() {
		if (startTime == -1) {
			return;
		}
		
		if (pauseStart != -1) {
			// The paused span is added to the total so that it is excluded from elapsed time.
			pausedTotal += System.currentTimeMillis() - pauseStart;
			pauseStart = -1;
		}
	}

	private static long elapsedTime() {
		if (startTime == -1) {
			return 0;
		}
		lastTick = System.currentTimeMillis();
		// While paused, time is frozen at pauseStart. Example: a start at 1000 with 200 ms paused
		// earlier, running at 5000, gives 5000-1000-200 = 3800.
		return ((pauseStart == -1) ? lastTick : pauseStart) - startTime
				- pausedTotal;
	}

	public static boolean isTimeUp() {
		if (startTime == -1) {
			return false;
		}
		
		// True only strictly after the limit, and false before startTimer.
		return elapsedTime() > timeLimitMs;
	}

	/** Lock icon image. */
	private static Image imgL;

	/**
	 * Draws the lock icon at (cx, cy) over the whole screen clip.
	 */
	public static void drawLock(Graphics g, int cx, int cy, int w, int h) {
		try {
			if (imgL == null) {
				// Loaded on first use and kept for later calls.
				imgL = Image.createImage("/lock.png");
			}
			
			final int backupX, backupY, backupWidth, backupHeight;
			backupX = g.getClipX();
			backupY = g.getClipY();
			backupWidth = g.getClipWidth();
			backupHeight = g.getClipHeight();
			
			// The clip is opened to the full screen so the caller's clip cannot cut off the icon,
			// then restored.
			g.setClip(0, 0, 240, 320);
			g.drawImage(imgL, cx, cy, Graphics.TOP | Graphics.LEFT);
			g.setClip(backupX, backupY, backupWidth, backupHeight);
		} catch (Exception e) {
		}
	}
	
}

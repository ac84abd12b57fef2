package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet or bitmap font, read from one record in the launcher's SellaNia.SpriteSheet
 * layout: modules (images), frames made of parts (module, x, y, flags), aframes (frame, time, ox,
 * oy, flags) and animations (count, first aframe), then palettes and the module pixels. Images are
 * made per palette row and module on first use and kept in frames[row][module]. Flags bit 0
 * mirrors horizontally, bit 1 vertically; the top two bits of a part's flags are bits 8 and 9 of
 * its module, those of an aframe's flags bits 8 and 9 of its frame.
 * A font is a sheet whose frame 0 holds one part per glyph; charMap gives the glyph of a
 * character, module 0 is the space (its width) and the line (its height).
 */
final class Sprite
{
	// Palette and pixel formats of the record.
	private static final int ARGB8888 = 0x8888;
	private static final int INDEX8 = 22018;
	private static final int RLE = 22258;

	/** Graphics the glyphs and the frames drawn without one go to (drawText sets it). */
	static Graphics graphics;
	/** Character code to glyph (part of frame 0), the same for every font: script op 1's chunk. */
	static byte[] charMap;
	/** Shared ARGB buffer: module pixels are decoded here, and the screen effects reuse it. */
	static int[] pixels = new int[240 * 432];
	/** Height of the last measured text. */
	static int textHeight;

	/** The record; null once released. */
	byte[] imageData;
	/** Modules: their count and sizes. */
	int cols;
	byte[] moduleWidths;
	byte[] moduleHeights;
	/** Parts: module (low 8 bits), flags, offset. For a font these are the glyphs. */
	byte[] glyphModules;
	byte[] cellIndexHigh;
	short[] glyphOffsetsX;
	short[] glyphOffsetsY;
	/** Frames: first part and part count. */
	short[] cellStart;
	byte[] cellCount;
	/** Aframes: frame (low 8 bits), time in ticks, offset and flags. */
	byte[] frameIndex;
	byte[] delayTimes;
	byte[] frameX;
	byte[] frameY;
	byte[] frameFlags;
	/** Animations: first aframe and aframe count. */
	short[] frameStart;
	byte[] subFrameCounts;
	/** Per animation: its shown aframe plus one (1 = the first), read by the map painter. */
	byte[] frameMap;
	/** Palettes, one ARGB table a row. */
	int[][] palette;
	int rows;
	/** Images per palette row and module, and per row the kind of cache it holds (2 = images). */
	Image[][] frames;
	byte[] rowFlags;
	/** Mask images of rows of kind 4; no record asks for them. */
	Image[][] slotMasks;

	private int pixelFormat;
	private int[] pixelStart;
	private int current;
	private int spacing;

	/** Sets the Graphics that glyphs and frames drawn without one go to. */
	static void setGraphics(Graphics g)
	{
		graphics = g;
	}

	/** Clears the shared pixel buffer before a level reuses it. */
	static void initPool()
	{
		for (int i = 0; i < pixels.length; i++)
		{
			pixels[i] = 0;
		}
	}

	private static int u16(byte[] d, int n)
	{
		return (d[n] & 0xFF) | (d[n + 1] & 0xFF) << 8;
	}

	/**
	 * Reads a record and selects palette row pal. A null record (a pack that is not there) leaves
	 * the sheet as it was.
	 */
	void load(int pal, byte[] d)
	{
		if (d == null)
		{
			return;
		}
		imageData = d;
		int flags = u16(d, 2) | u16(d, 4) << 16;
		cols = u16(d, 6);
		int n = 9;
		moduleWidths = new byte[cols];
		moduleHeights = new byte[cols];
		for (int i = 0; i < cols; i++)
		{
			if ((flags & 0x2) != 0)
			{
				n += 2;
			} else if ((flags & 0x20) != 0)
			{
				n += 4;
			}
			if ((flags & 0x10) != 0)
			{
				moduleWidths[i] = d[n];
				moduleHeights[i] = d[n + 2];
				n += 4;
			} else
			{
				moduleWidths[i] = d[n++];
				moduleHeights[i] = d[n++];
			}
		}
		int parts = u16(d, n);
		n += 2;
		glyphModules = new byte[parts];
		cellIndexHigh = new byte[parts];
		glyphOffsetsX = new short[parts];
		glyphOffsetsY = new short[parts];
		for (int i = 0; i < parts; i++)
		{
			glyphModules[i] = d[n++];
			if ((flags & 0x400) != 0)
			{
				glyphOffsetsX[i] = (short) u16(d, n);
				glyphOffsetsY[i] = (short) u16(d, n + 2);
				n += 4;
			} else
			{
				glyphOffsetsX[i] = d[n++];
				glyphOffsetsY[i] = d[n++];
			}
			cellIndexHigh[i] = d[n++];
		}
		int count = u16(d, n);
		n += 2;
		cellCount = new byte[count];
		cellStart = new short[count];
		for (int i = 0; i < count; i++)
		{
			cellCount[i] = d[n];
			cellStart[i] = (short) u16(d, n + 2);
			n += 4;
		}
		// the 4-byte boxes are skipped; a frame's box is the extent of its parts
		n += count << 2;
		count = u16(d, n);
		n += 2;
		frameIndex = new byte[count];
		delayTimes = new byte[count];
		frameX = new byte[count];
		frameY = new byte[count];
		frameFlags = new byte[count];
		for (int i = 0; i < count; i++)
		{
			frameIndex[i] = d[n++];
			delayTimes[i] = d[n++];
			frameX[i] = d[n++];
			frameY[i] = d[n++];
			frameFlags[i] = d[n++];
		}
		count = u16(d, n);
		n += 2;
		subFrameCounts = new byte[count];
		frameStart = new short[count];
		frameMap = new byte[count];
		for (int i = 0; i < count; i++)
		{
			subFrameCounts[i] = d[n];
			frameStart[i] = (short) u16(d, n + 1);
			frameMap[i] = 1;
			n += 3;
		}
		frames = null;
		rows = 0;
		if (cols > 0)
		{
			// only ARGB8888 palettes are written for this game
			n += 2;
			rows = d[n++] & 0xFF;
			int colours = d[n++] & 0xFF;
			if (colours == 0)
			{
				colours = 256;
			}
			palette = new int[rows][colours];
			for (int p = 0; p < rows; p++)
			{
				for (int i = 0; i < colours; i++, n += 4)
				{
					palette[p][i] = u16(d, n) | u16(d, n + 2) << 16;
				}
			}
			pixelFormat = u16(d, n);
			n += 2;
			pixelStart = new int[cols];
			for (int i = 0; i < cols; i++)
			{
				pixelStart[i] = n + 2;
				n += 2 + u16(d, n);
			}
		}
		rowFlags = new byte[rows];
		setPalette(pal);
		System.gc();
	}

	/**
	 * Makes the images of modules first to last (last -1: the last module) in palette row, with
	 * the colours of that row, or of palette pal when the record has no such row.
	 */
	void setFrame(int pal, int first, int last, int unused, int row, int flags)
	{
		if (last < 0 || last >= cols)
		{
			last = cols - 1;
		}
		for (int m = first; m <= last; m++)
		{
			setCell(m, row < rows ? row : pal, flags);
		}
	}

	/** Makes the image of one module in one palette row; flags is the row's cache kind. */
	void setCell(int module, int row, int flags)
	{
		if (imageData == null || row < 0 || row >= rows || module >= cols)
		{
			return;
		}
		if (frames == null || frames.length <= row)
		{
			frames = new Image[rows][];
		}
		if (frames[row] == null)
		{
			frames[row] = new Image[cols];
		}
		rowFlags[row] = (byte) flags;
		frames[row][module] = decode(module, row);
	}

	/** Makes again every image held, after a palette or the pixels changed. */
	void rebuild()
	{
		if (frames == null)
		{
			return;
		}
		for (int r = 0; r < frames.length; r++)
		{
			for (int m = 0; frames[r] != null && m < frames[r].length; m++)
			{
				if (frames[r][m] != null)
				{
					frames[r][m] = decode(m, r);
				}
			}
		}
		System.gc();
	}

	/** Drops the images and the record. */
	void release()
	{
		frames = null;
		imageData = null;
		System.gc();
	}

	private Image decode(int module, int row)
	{
		int w = moduleWidths[module] & 0xFF;
		int h = moduleHeights[module] & 0xFF;
		if (w == 0 || h == 0 || imageData == null)
		{
			return null;
		}
		int[] argb = pixels;
		int[] pal = palette[row];
		byte[] d = imageData;
		int n = pixelStart[module];
		for (int p = 0, size = w * h; p < size;)
		{
			int run = d[n++] & 0xFF;
			if (pixelFormat == INDEX8)
			{
				argb[p++] = pal[run];
			} else if (run > 127)
			{
				// run-length: a literal run, or a count of one repeated entry
				for (run -= 128; run-- > 0;)
				{
					argb[p++] = pal[d[n++] & 0xFF];
				}
			} else
			{
				for (int c = pal[d[n++] & 0xFF]; run-- > 0;)
				{
					argb[p++] = c;
				}
			}
		}
		return Image.createRGBImage(argb, w, h, true);
	}

	void setPalette(int pal)
	{
		current = pal < rows ? pal : 0;
	}

	int getPalette()
	{
		return current;
	}

	/** Extra pixels between text lines. */
	void setTextStyle(int lineSpacing)
	{
		spacing = lineSpacing;
	}

	int getLineSpacing()
	{
		return spacing;
	}

	/** Number of aframes of an animation. */
	int getFrameCount(int anim)
	{
		return subFrameCounts[anim] & 0xFF;
	}

	/** Offset and size of one part of a frame: x, y, width, height. */
	byte[] getFrameRect(int frame, int part)
	{
		int p = (cellStart[frame] & 0xFFFF) + part;
		int m = module(p);
		return new byte[] { (byte) glyphOffsetsX[p], (byte) glyphOffsetsY[p], moduleWidths[m], moduleHeights[m] };
	}

	private int module(int part)
	{
		return (glyphModules[part] & 0xFF) | (cellIndexHigh[part] & 0xC0) << 2;
	}

	/** Draws a frame's parts at x, y. */
	void paintFrame(Graphics g, int frame, int x, int y, int flags)
	{
		if (cellStart == null || frame >= cellStart.length)
		{
			return;
		}
		int first = cellStart[frame] & 0xFFFF;
		for (int p = first, end = first + (cellCount[frame] & 0xFF); p < end; p++)
		{
			paintPart(g, p, x, y, flags);
		}
	}

	/** Draws a frame at x, y on the Graphics of setGraphics. */
	void paintFrame(int frame, int x, int y, int flags)
	{
		paintFrame(graphics, frame, x, y, flags);
	}

	/** Draws one aframe of an animation, moved by its offset, its flags added to flags. */
	void paintAnimFrame(Graphics g, int anim, int aframe, int x, int y, int flags)
	{
		if (frameStart == null || anim >= frameStart.length)
		{
			return;
		}
		int a = (frameStart[anim] & 0xFFFF) + aframe;
		if (a < 0 || a >= frameIndex.length)
		{
			return;
		}
		int ox = (flags & 1) != 0 ? -frameX[a] : frameX[a];
		int oy = (flags & 2) != 0 ? -frameY[a] : frameY[a];
		paintFrame(g, (frameIndex[a] & 0xFF) | (frameFlags[a] & 0xC0) << 2, x + ox, y + oy, flags ^ (frameFlags[a] & 3));
	}

	/** Draws one glyph (part) of a frame at x, y on the Graphics of setGraphics. */
	void drawGlyph(int frame, int part, int x, int y, int flags)
	{
		paintPart(graphics, (cellStart[frame] & 0xFFFF) + part, x, y, flags);
	}

	private void paintPart(Graphics g, int p, int x, int y, int flags)
	{
		int m = module(p);
		int w = moduleWidths[m] & 0xFF;
		int h = moduleHeights[m] & 0xFF;
		if (frames == null || current >= frames.length || frames[current] == null || frames[current][m] == null)
		{
			setCell(m, current, 2);
		}
		if (frames == null || current >= frames.length || frames[current] == null || frames[current][m] == null)
		{
			return;
		}
		int f = flags ^ (cellIndexHigh[p] & 3);
		int px = (flags & 1) != 0 ? x - glyphOffsetsX[p] - w : x + glyphOffsetsX[p];
		int py = (flags & 2) != 0 ? y - glyphOffsetsY[p] - h : y + glyphOffsetsY[p];
		// bit 0 mirrors horizontally (MIRROR), bit 1 vertically (MIRROR_ROT180), both: ROT180
		int transform = (f & 3) == 1 ? 2 : (f & 3) == 2 ? 1 : f & 3;
		g.drawRegion(frames[current][m], 0, 0, w, h, transform, px, py, Graphics.TOP | Graphics.LEFT);
	}
}

/*
 * Parses one sprite record into lookup tables and draws its frames, animations and device-font
 * text. The constructor walks the record once, in order, keeping image sizes, part offsets, frame
 * and animation tables, palettes and the byte offset of each image's pixel runs. Pixels become an
 * Image only when a part is first drawn, and are then cached per palette. The current style picks
 * both the palette of those images and the text colour. Text measuring writes the static textWidth
 * and rowHeight, which every instance shares, so callers read them straight after the call that
 * set them.
 */
package app.puzzle;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite record in the format SellaNia.SpriteSheet reads: images (w x h, run-length coded
 * palette indices, format 22258), frames
 * made of image parts, animations of frame records, and palettes. Text is drawn with the device
 * font in the colour of palette entry 1 of the current style.
 */
public class Layout {
	/** Text width and row height of the last setText, read by the callers after measuring. */
	public static int textWidth;
	public static int rowHeight;
	/** Number of title rows kept between a title and its body text. */
	public static int spacing = 1;
	/**
	 * When set, drawText, and through it drawNumber and the rows of drawBoxed and drawWrapped,
	 * draws nothing; drawWrapped still counts rows.
	 */
	public static boolean skipDraw;
	public static boolean visible;
	public static boolean autoScroll;

	private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

	/** The record this sprite was read from; dropped when its screen is unloaded. */
	public byte[] imageData;
	public boolean alphaTestMode;
	/** metrics[0] is the text row height. */
	public int[] metrics = { font.getHeight() };
	public int padding;

	private int imageCount;
	private int[] imageWidth;
	private int[] imageHeight;
	private int[] partImage;
	private int[] partX;
	private int[] partY;
	private int[] frameParts;
	private int[] frameStart;
	private int[] recordFrame;
	private int[] recordX;
	private int[] recordY;
	private int[] animLength;
	private int[] animStart;
	private int[][] palettes;
	/**
	 * Index in imageData of each image's first run byte, just past its 16-bit length.
	 */
	private int[] pixelOffsets;
	/**
	 * Decoded images by style, then by image index, filled lazily by image().
	 */
	private Image[][] images;
	private int style;
	private int anim;
	private int animFrame;
	private boolean animLoop;

	public Layout(byte[] data, int offset) {
		imageData = data;
		// Flags form a little-endian 32-bit word: bit 0x10 selects 16-bit image sizes and bit
		// 0x400 selects 16-bit signed part offsets; otherwise both are single bytes.
		int flags = u16(data, offset + 2) | u16(data, offset + 4) << 16;
		int n = offset + 9;
		imageCount = u16(data, offset + 6);
		imageWidth = new int[imageCount];
		imageHeight = new int[imageCount];
		for (int i = 0; i < imageCount; i++) {
			if ((flags & 0x10) != 0) {
				imageWidth[i] = u16(data, n);
				imageHeight[i] = u16(data, n + 2);
				n += 4;
			} else {
				imageWidth[i] = data[n++] & 0xFF;
				imageHeight[i] = data[n++] & 0xFF;
			}
		}
		int count = u16(data, n);
		n += 2;
		partImage = new int[count];
		partX = new int[count];
		partY = new int[count];
		for (int i = 0; i < count; i++) {
			partImage[i] = data[n++] & 0xFF;
			if ((flags & 0x400) != 0) {
				partX[i] = (short) u16(data, n);
				partY[i] = (short) u16(data, n + 2);
				n += 4;
			} else {
				partX[i] = data[n++];
				partY[i] = data[n++];
			}
			// Skips the part's trailing byte, which is not kept.
			n++;
		}
		count = u16(data, n);
		n += 2;
		frameParts = new int[count];
		frameStart = new int[count];
		for (int i = 0; i < count; i++) {
			frameParts[i] = data[n] & 0xFF;
			frameStart[i] = u16(data, n + 2);
			n += 4;
		}
		// Skips a 4-byte block for each frame that follows the frame table.
		n += count << 2;
		count = u16(data, n);
		n += 2;
		recordFrame = new int[count];
		recordX = new int[count];
		recordY = new int[count];
		for (int i = 0; i < count; i++) {
			recordFrame[i] = data[n] & 0xFF;
			recordX[i] = data[n + 2];
			recordY[i] = data[n + 3];
			// Records are 5 bytes: the frame, a skipped byte, signed x and y offsets, and a byte
			// that is not read.
			n += 5;
		}
		count = u16(data, n);
		n += 2;
		animLength = new int[count];
		animStart = new int[count];
		for (int i = 0; i < count; i++) {
			animLength[i] = data[n] & 0xFF;
			animStart[i] = u16(data, n + 1);
			n += 3;
		}
		// With no images the record ends here and palettes stays null, so image() returns null,
		// setStyle changes nothing and text is drawn black.
		if (imageCount <= 0) {
			return;
		}
		n += 2;
		int paletteCount = data[n++] & 0xFF;
		int colours = data[n++] & 0xFF;
		// A colour count of 0 stands for 256, the full range of a one-byte pixel index.
		if (colours == 0) {
			colours = 256;
		}
		palettes = new int[paletteCount][colours];
		for (int p = 0; p < paletteCount; p++) {
			for (int c = 0; c < colours; c++) {
				palettes[p][c] = u16(data, n) | u16(data, n + 2) << 16;
				n += 4;
			}
		}
		n += 2;
		pixelOffsets = new int[imageCount];
		for (int i = 0; i < imageCount; i++) {
			pixelOffsets[i] = n + 2;
			// Each image's runs are preceded by their byte length, so skipping the length plus 2
			// reaches the next image.
			n += 2 + u16(data, n);
		}
		images = new Image[paletteCount][imageCount];
	}

	private static int u16(byte[] data, int n) {
		return (data[n] & 0xFF) | (data[n + 1] & 0xFF) << 8;
	}

	public static void finishLoad() {
		System.gc();
	}

	public static void releaseAll() {
		textWidth = 0;
		rowHeight = 0;
		System.gc();
	}

	public void setStyle(int style) {
		// Out-of-range styles are ignored and the last valid one is kept, since style indexes both
		// palettes and the images cache.
		if (palettes != null && style >= 0 && style < palettes.length) {
			this.style = style;
		}
	}

	public int getFrame() {
		return style;
	}

	public void setFrame(int style, boolean keep) {
		setStyle(style);
	}

	public void applyPalette(int style) {
		setStyle(style);
	}

	public int getFrameCount(int anim) {
		return anim < animLength.length ? animLength[anim] : 0;
	}

	/**
	 * Width of the image of the frame's first part; 0 for a frame past the table or a frame with
	 * no parts.
	 */
	public int frameWidth(int frame) {
		return frame < frameParts.length && frameParts[frame] > 0 ? imageWidth[partImage[frameStart[frame]]] : 0;
	}

	public int frameHeight(int frame) {
		return frame < frameParts.length && frameParts[frame] > 0 ? imageHeight[partImage[frameStart[frame]]] : 0;
	}

	/**
	 * Draws frame at x, y; bit 0 of flags mirrors it, dx and dy shift it.
	 */
	public void draw(Graphics g, int frame, int x, int y, int flags, int dx, int dy) {
		if (frame < 0 || frame >= frameParts.length) {
			return;
		}
		for (int i = 0; i < frameParts[frame]; i++) {
			int part = frameStart[frame] + i;
			Image image = image(partImage[part]);
			if (image != null) {
				// Transform 2 mirrors horizontally, and anchor 20 is TOP|LEFT. Mirroring reflects
				// the part about x: with partX 3 and width 10 at x 50, the part spans 37 to 47
				// instead of 53 to 63.
				g.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), (flags & 1) != 0 ? 2 : 0,
						(flags & 1) != 0 ? x - partX[part] - image.getWidth() + dx : x + partX[part] + dx,
						y + partY[part] + dy, 20);
			}
		}
	}

	public void drawAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags, int dx, int dy) {
		if (anim >= animLength.length || animLength[anim] == 0) {
			return;
		}
		// Frame numbers wrap by the animation length: with length 4, frame 6 uses record animStart
		// + 2. The record's offset is added to x and y before its frame is drawn.
		int record = animStart[anim] + frame % animLength[anim];
		draw(g, recordFrame[record], x + recordX[record], y + recordY[record], flags, dx, dy);
	}

	public void setAnimation(int anim, boolean loop) {
		this.anim = anim;
		animFrame = 0;
		animLoop = loop;
	}

	public boolean isFinished() {
		// Also true for an animation index past the table, so drawAnimation draws nothing for it.
		return anim >= animLength.length || animFrame >= animLength[anim];
	}

	/** Draws the current frame of the animation set by setAnimation and steps to the next. */
	public void drawAnimation(Graphics g, int x, int y, int flags, int dx, int dy) {
		if (isFinished()) {
			if (!animLoop || anim >= animLength.length) {
				return;
			}
			animFrame = 0;
		}
		// The step advances once per call, not by elapsed time.
		drawAnimFrame(g, anim, animFrame++, x, y, flags, dx, dy);
	}

	private Image image(int index) {
		if (palettes == null || index >= imageCount || imageWidth[index] == 0 || imageHeight[index] == 0) {
			return null;
		}
		if (images[style][index] == null) {
			// Decoding happens once per image and style; later calls return the cached image.
			int size = imageWidth[index] * imageHeight[index];
			int[] rgb = new int[size];
			int[] palette = palettes[style];
			int n = pixelOffsets[index];
			// A count above 127 is followed by count - 128 single entries, otherwise by one entry
			// repeated count times.
			for (int i = 0; i < size;) {
				int count = imageData[n++] & 0xFF;
				if (count > 127) {
					for (count -= 128; count > 0 && i < size; count--) {
						rgb[i++] = palette[imageData[n++] & 0xFF];
					}
				} else {
					int colour = palette[imageData[n++] & 0xFF];
					for (; count > 0 && i < size; count--) {
						rgb[i++] = colour;
					}
				}
			}
			images[style][index] = Image.createRGBImage(rgb, imageWidth[index], imageHeight[index], true);
		}
		return images[style][index];
	}

	public void setText(String text) {
		textWidth = 0;
		// Every line counts, so "ab\ncd" gives two line heights, and an empty string gives one
		// line height with width 0.
		rowHeight = getLineHeight();
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				textWidth = Math.max(textWidth, font.substringWidth(text, start, i - start));
				if (i < text.length()) {
					rowHeight += getLineHeight();
				}
				start = i + 1;
			}
		}
	}

	public int getLineHeight() {
		return font.getHeight();
	}

	public void drawText(Graphics g, String text, int x, int y, int anchor) {
		if (skipDraw || text == null) {
			return;
		}
		setText(text);
		if ((anchor & Graphics.VCENTER) != 0) {
			// The whole block is shifted rather than each line, so multi-line text centres as one
			// block.
			y -= rowHeight >> 1;
		} else if ((anchor & Graphics.BOTTOM) != 0) {
			y -= rowHeight;
		}
		// Only the horizontal bits are kept, because each line is drawn with TOP after the
		// vertical shift above.
		anchor = (anchor & (Graphics.HCENTER | Graphics.RIGHT)) == 0 ? Graphics.LEFT : anchor & (Graphics.HCENTER | Graphics.RIGHT);
		g.setFont(font);
		// The colour is palette entry 1 of the current style without its alpha byte, or black when
		// there are no palettes.
		g.setColor(palettes != null && palettes[style].length > 1 ? palettes[style][1] & 0xFFFFFF : 0);
		int start = 0;
		for (int i = 0; i <= text.length(); i++) {
			if (i == text.length() || text.charAt(i) == '\n') {
				g.drawSubstring(text, start, i - start, x, y, anchor | Graphics.TOP);
				y += getLineHeight();
				start = i + 1;
			}
		}
	}

	public void drawNumber(Graphics g, int number, int x, int y, int anchor) {
		drawText(g, "" + number, x, y, anchor);
	}

	/**
	 * Draws page `page` of the text wrapped to width w, as many rows as fit in height h, centred on
	 * x, y; page -1 draws every row. Returns the rows left after the page, so > 0 while pages remain.
	 */
	public int drawBoxed(Graphics g, String text, int x, int y, int w, int h, int page, boolean draw) {
		return drawWrapped(g, text, x, y, w, h, page, draw, Graphics.HCENTER | Graphics.VCENTER);
	}

	public int drawWrapped(Graphics g, String text, int x, int y, int w, int h, int page, boolean draw, int anchor) {
		// At most one row per character plus one, since each break consumes at least one
		// character.
		String[] rows = new String[text.length() + 1];
		int count = 0;
		int start = 0;
		int space = -1;
		for (int i = 0; i <= text.length(); i++) {
			// A virtual newline past the end closes the last row.
			char c = i < text.length() ? text.charAt(i) : '\n';
			if (c == ' ') {
				space = i;
			}
			// A row breaks at a newline, or at the last space once its width exceeds w; a word
			// wider than w with no earlier space stays whole. Setting i to end makes the loop
			// resume just after the break.
			if (c == '\n' || font.substringWidth(text, start, i - start) > w && space > start) {
				int end = c == '\n' ? i : space;
				rows[count++] = text.substring(start, end);
				start = end + 1;
				space = -1;
				i = end;
			}
		}
		// Rows per page, at least 1 even when h is smaller than one line.
		int perPage = Math.max(1, h / getLineHeight());
		int first = page < 0 ? 0 : page * perPage;
		// For example, with 7 rows and 3 per page, page 1 draws rows 3 to 5 and returns 1, and
		// page 2 draws row 6 and returns 0.
		int last = page < 0 ? count : Math.min(count, first + perPage);
		if (draw) {
			if ((anchor & Graphics.VCENTER) != 0) {
				// VCENTER centres only the rows of this page around y.
				y -= (last - first) * getLineHeight() >> 1;
			}
			for (int i = first; i < last; i++) {
				// Each row goes through drawText, so after drawing, textWidth and rowHeight
				// describe the last row drawn.
				drawText(g, rows[i], x, y + (i - first) * getLineHeight(), anchor & ~Graphics.VCENTER | Graphics.TOP);
			}
		}
		return count - last;
	}
}

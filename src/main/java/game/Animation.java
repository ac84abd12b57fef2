package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet and bitmap font in the launcher's SpriteSheet record layout: modules (images),
 * frames made of parts (module, x, y, flags) with a 4-byte box, 5-byte steps (frame, time, ox, oy,
 * flags) and animations (count, first step). Module pixels are palette entries, 8 bits each or
 * run-length coded, over ARGB8888 palettes. Flags bit 0 mirrors horizontally, bit 1 vertically,
 * bit 2 turns a quarter clockwise (before the mirrors).
 * A font is a sheet whose frame 0 holds one part a glyph; the character map gives each character's
 * part, part 0's x is the spacing and module 0 the size of a space and a line.
 */
final class Animation {
    /** The MIDP transform for each value of flags bits 0-2. */
    private static final int[] TRANSFORMS = { 0, 2, 1, 3, 5, 4, 7, 6 };

    private int[] moduleWidth;
    private int[] moduleHeight;
    private byte[][] modulePixels;
    private byte[] partModule;
    private short[] partX;
    private short[] partY;
    private byte[] partFlags;
    private int[] framePartCount;
    private int[] framePartStart;
    private byte[] steps;
    /** Steps of each animation, and the first step of each. */
    int[] frames;
    private int[] animStart;

    private int[][] palettes;
    private int paletteCount;
    /** The first palette addFrameVariant added. */
    private int firstVariant;
    private int palette;
    private int variant;
    /** Images of each palette's modules, made when first drawn (or by addFrame). */
    private Image[][] images;
    /** The last tinted module image, its module and tint. */
    private Image tinted;
    private int tintedModule = -1;
    private int tintedColor;
    private int tintedPalette;

    private short[] charMap;

    /** Size of the text last measured or wrapped, and the font that did it. */
    private static int lastWidth;
    private static int lastHeight;
    private static Animation lastFont;

    final void load(byte[] d, int n) {
        int flags = (d[n + 2] & 0xFF) + ((d[n + 3] & 0xFF) << 8) + ((d[n + 4] & 0xFF) << 16) + ((d[n + 5] & 0xFF) << 24);
        int modules = (d[n + 6] & 0xFF) + ((d[n + 7] & 0xFF) << 8);
        n += 9;
        this.moduleWidth = new int[modules];
        this.moduleHeight = new int[modules];
        for (int i = 0; i < modules; ++i) {
            if ((flags & 0x2) != 0) {
                n += 2;
            } else if ((flags & 0x20) != 0) {
                n += 4;
            }
            if ((flags & 0x10) != 0) {
                this.moduleWidth[i] = (d[n] & 0xFF) + ((d[n + 1] & 0xFF) << 8);
                this.moduleHeight[i] = (d[n + 2] & 0xFF) + ((d[n + 3] & 0xFF) << 8);
                n += 4;
            } else {
                this.moduleWidth[i] = d[n++] & 0xFF;
                this.moduleHeight[i] = d[n++] & 0xFF;
            }
        }
        int parts = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.partModule = new byte[parts];
        this.partX = new short[parts];
        this.partY = new short[parts];
        this.partFlags = new byte[parts];
        for (int i = 0; i < parts; ++i) {
            this.partModule[i] = d[n++];
            if ((flags & 0x400) != 0) {
                this.partX[i] = (short) ((d[n] & 0xFF) + ((d[n + 1] & 0xFF) << 8));
                this.partY[i] = (short) ((d[n + 2] & 0xFF) + ((d[n + 3] & 0xFF) << 8));
                n += 4;
            } else {
                this.partX[i] = d[n++];
                this.partY[i] = d[n++];
            }
            this.partFlags[i] = d[n++];
        }
        int count = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.framePartCount = new int[count];
        this.framePartStart = new int[count];
        for (int i = 0; i < count; ++i) {
            this.framePartCount[i] = d[n] & 0xFF;
            this.framePartStart[i] = (d[n + 2] & 0xFF) + ((d[n + 3] & 0xFF) << 8);
            n += 4;
        }
        // the 4-byte boxes are skipped; a frame's bounds are the extent of its parts
        n += count << 2;
        count = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.steps = new byte[count * 5];
        System.arraycopy(d, n, this.steps, 0, count * 5);
        n += count * 5;
        count = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.frames = new int[count];
        this.animStart = new int[count];
        for (int i = 0; i < count; ++i) {
            this.frames[i] = d[n] & 0xFF;
            this.animStart[i] = (d[n + 1] & 0xFF) + ((d[n + 2] & 0xFF) << 8);
            n += 3;
        }
        if (modules == 0) {
            return;
        }
        n += 2;
        this.paletteCount = this.firstVariant = d[n++] & 0xFF;
        int colors = d[n++] & 0xFF;
        if (colors == 0) {
            colors = 256;
        }
        this.palettes = new int[16][];
        for (int p = 0; p < this.paletteCount; ++p) {
            this.palettes[p] = new int[colors];
            for (int i = 0; i < colors; ++i) {
                this.palettes[p][i] = (d[n] & 0xFF) + ((d[n + 1] & 0xFF) << 8) + ((d[n + 2] & 0xFF) << 16) + ((d[n + 3] & 0xFF) << 24);
                n += 4;
            }
        }
        int format = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.modulePixels = new byte[modules][];
        for (int i = 0; i < modules; ++i) {
            int length = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
            byte[] pixels = this.modulePixels[i] = new byte[this.moduleWidth[i] * this.moduleHeight[i]];
            for (int p = 0, at = n; p < pixels.length;) {
                int run = d[at++] & 0xFF;
                if (format == 22018) {
                    pixels[p++] = (byte) run;
                } else if (run > 127) {
                    // run-length: a literal run, or a count of one repeated entry
                    for (run -= 128; run-- > 0;) {
                        pixels[p++] = d[at++];
                    }
                } else {
                    for (byte c = d[at++]; run-- > 0;) {
                        pixels[p++] = c;
                    }
                }
            }
            n += length;
        }
        this.images = new Image[16][];
    }

    /** Makes the module images of palette p now rather than when first drawn. */
    final void addFrame(int p, int unused, int first, int last) {
        for (int m = 0; m < this.moduleWidth.length; ++m) {
            this.image(p, m);
        }
    }

    /**
     * Adds a variant of palette p, its colours made lighter by offset (darker when negative), as
     * the next palette; setVariant(v) draws with the v-th variant added.
     */
    final void addFrameVariant(int p, int offset) {
        int[] from = this.palettes[p];
        int[] to = new int[from.length];
        for (int i = 0; i < from.length; ++i) {
            int c = from[i];
            int r = Math.max(0, Math.min(255, (c >> 16 & 0xFF) + offset));
            int g = Math.max(0, Math.min(255, (c >> 8 & 0xFF) + offset));
            int b = Math.max(0, Math.min(255, (c & 0xFF) + offset));
            to[i] = c & 0xFF000000 | r << 16 | g << 8 | b;
        }
        this.palettes[this.paletteCount++] = to;
    }

    /** Once every image wanted is made, the palette entries of the modules are dropped. */
    final void finish() {
        for (int p = 0; p < this.paletteCount; ++p) {
            for (int m = 0; m < this.moduleWidth.length; ++m) {
                this.image(p, m);
            }
        }
        this.modulePixels = null;
    }

    private Image image(int p, int m) {
        if (this.images[p] == null) {
            this.images[p] = new Image[this.moduleWidth.length];
        }
        if (this.images[p][m] == null && this.modulePixels != null && this.modulePixels[m].length > 0) {
            this.images[p][m] = Image.createRGBImage(this.argb(p, m), this.moduleWidth[m], this.moduleHeight[m], true);
        }
        return this.images[p][m];
    }

    /** The module's pixels in palette p. */
    private int[] argb(int p, int m) {
        byte[] pixels = this.modulePixels[m];
        int[] argb = new int[pixels.length];
        for (int i = 0; i < pixels.length; ++i) {
            argb[i] = this.palettes[p][pixels[i] & 0xFF];
        }
        return argb;
    }

    final void setPalette(int palette) {
        this.palette = palette;
    }

    final int getPalette() {
        return this.palette;
    }

    final void setVariant(int variant) {
        this.variant = variant;
    }

    final int getVariant() {
        return this.variant;
    }

    final void setCharMap(short[] charMap) {
        this.charMap = charMap;
        lastFont = this;
    }

    // ---- animation data

    /** Steps of an animation. */
    final int frameCount(int anim) {
        return this.frames[anim];
    }

    /** Time of a step, in ticks. */
    final int frameDuration(int anim, int step) {
        return this.steps[(this.animStart[anim] + step) * 5 + 1] & 0xFF;
    }

    /** The frame a step of an animation shows. */
    final int sampleFrame(int anim, int step, int part, boolean mirrorX, boolean mirrorY) {
        return this.steps[(this.animStart[anim] + step) * 5] & 0xFF;
    }

    /** Height of a frame's bounds. */
    final int frameHeight(int frame) {
        int[] r = new int[4];
        this.getFrameRect(frame, -1, r, 0);
        return r[3];
    }

    // ---- drawing

    /** The palette drawn with: variant v > 0 is the v-th palette addFrameVariant added, else the one set. */
    private int drawnPalette() {
        return this.variant > 0 && this.firstVariant + this.variant <= this.paletteCount ? this.firstVariant + this.variant - 1 : this.palette;
    }

    private void drawPart(Graphics g, int i, int x, int y, int flags) {
        int m = this.partModule[i] & 0xFF;
        int w = this.moduleWidth[m];
        int h = this.moduleHeight[m];
        int[] r = transform(this.partX[i], this.partY[i], w, h, flags);
        int p = this.drawnPalette();
        Image image;
        if (BaseCanvas.tint != -1 && this.image(p, m) != null) {
            if (this.tintedModule != m || this.tintedColor != BaseCanvas.tint || this.tintedPalette != p) {
                int[] argb = new int[w * h];
                this.images[p][m].getRGB(argb, 0, w, 0, 0, w, h);
                for (int k = 0; k < argb.length; ++k) {
                    if ((argb[k] & 0xFF000000) != 0) {
                        argb[k] = argb[k] & 0xFF000000 | BaseCanvas.tint & 0xFFFFFF;
                    }
                }
                this.tinted = Image.createRGBImage(argb, w, h, true);
                this.tintedModule = m;
                this.tintedColor = BaseCanvas.tint;
                this.tintedPalette = p;
            }
            image = this.tinted;
        } else {
            image = this.image(p, m);
        }
        if (image != null) {
            g.drawRegion(image, 0, 0, w, h, TRANSFORMS[(flags ^ this.partFlags[i]) & 7], x + r[0], y + r[1], 0);
        }
    }

    /** The box x, y, w, h around the anchor turned (flags bit 2) and mirrored (bits 0, 1). */
    private static int[] transform(int x, int y, int w, int h, int flags) {
        if ((flags & 4) != 0) {
            int t = x;
            x = -y - h;
            y = t;
            t = w;
            w = h;
            h = t;
        }
        if ((flags & 1) != 0) {
            x = -x - w;
        }
        if ((flags & 2) != 0) {
            y = -y - h;
        }
        return new int[] { x, y, w, h };
    }

    /** Draws a frame's parts around x, y. */
    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        int end = this.framePartStart[frame] + this.framePartCount[frame];
        for (int i = this.framePartStart[frame]; i < end; ++i) {
            this.drawPart(g, i, x, y, flags);
        }
    }

    /** Draws a step of an animation, its frame moved by the step's offset, around x, y. */
    final void drawAnimFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        int s = (this.animStart[anim] + step) * 5;
        int[] r = transform(this.steps[s + 2], this.steps[s + 3], 0, 0, flags);
        this.drawFrame(g, this.steps[s] & 0xFF, x + r[0], y + r[1], flags ^ this.steps[s + 4] & 7);
    }

    // ---- geometry

    /**
     * Writes x, y, w, h of a frame's part around its anchor into out at off; a part of -1 (or past
     * the frame's last) gives the bounds of all its parts.
     */
    final void getFrameRect(int frame, int part, int[] out, int off) {
        this.rect(frame, part, 0, 0, 0, out, off);
    }

    /** As getFrameRect(frame, part, out, off) for the frame a step of an animation shows, with its offset. */
    final void getFrameRect(int anim, int step, int part, int[] out, int off) {
        int s = (this.animStart[anim] + step) * 5;
        this.rect(this.steps[s] & 0xFF, part, this.steps[s + 2], this.steps[s + 3], this.steps[s + 4] & 7, out, off);
    }

    private void rect(int frame, int part, int dx, int dy, int flags, int[] out, int off) {
        int first = this.framePartStart[frame];
        int end = first + this.framePartCount[frame];
        if (part >= 0 && first + part < end) {
            first += part;
            end = first + 1;
        }
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int i = first; i < end; ++i) {
            int m = this.partModule[i] & 0xFF;
            int[] r = transform(this.partX[i], this.partY[i], this.moduleWidth[m], this.moduleHeight[m], flags);
            if (i == first || r[0] < left) {
                left = r[0];
            }
            if (i == first || r[1] < top) {
                top = r[1];
            }
            if (i == first || r[0] + r[2] > right) {
                right = r[0] + r[2];
            }
            if (i == first || r[1] + r[3] > bottom) {
                bottom = r[1] + r[3];
            }
        }
        out[off] = dx + left;
        out[off + 1] = dy + top;
        out[off + 2] = right - left;
        out[off + 3] = bottom - top;
    }

    // ---- text

    /** The part of frame 0 that draws character c. */
    private int glyph(char c) {
        return c < this.charMap.length ? this.charMap[c] : 0;
    }

    /** Width a character advances the pen by; a space is module 0 and the spacing. */
    private int advance(char c) {
        if (c == ' ') {
            return this.moduleWidth[0] + this.partX[0];
        }
        int i = this.framePartStart[0] + this.glyph(c);
        return this.moduleWidth[this.partModule[i] & 0xFF] - this.partX[i] + this.partX[0];
    }

    private int width(String s, int from, int to) {
        int w = 0;
        for (int i = from; i < to; ++i) {
            w += this.advance(s.charAt(i));
        }
        return w > 0 ? w - this.partX[0] : 0;
    }

    /** Height of a character. */
    final int lineHeight() {
        return this.moduleHeight[0];
    }

    /** Room between lines. */
    final int lineSpacing() {
        return 2;
    }

    /** Line height of the font that last measured or wrapped text. */
    static int fontHeight() {
        return lastFont.lineHeight() + lastFont.lineSpacing();
    }

    static int lastWidth() {
        return lastWidth;
    }

    static int lastHeight() {
        return lastHeight;
    }

    /** Width of the widest character of the font that last measured or wrapped text. */
    static int maxWidth() {
        int w = 0;
        for (int i = 0; i < lastFont.framePartCount[0]; ++i) {
            int p = lastFont.framePartStart[0] + i;
            w = Math.max(w, lastFont.moduleWidth[lastFont.partModule[p] & 0xFF] - lastFont.partX[p]);
        }
        return w;
    }

    /** Measures text of lines ended by '\n' into lastWidth and lastHeight. */
    final void measure(String s) {
        lastFont = this;
        lastWidth = 0;
        lastHeight = 0;
        for (int from = 0; from <= s.length();) {
            int to = s.indexOf('\n', from);
            if (to < 0) {
                to = s.length();
            }
            lastWidth = Math.max(lastWidth, this.width(s, from, to));
            lastHeight += (this.lineHeight() + this.lineSpacing());
            from = to + 1;
        }
        lastHeight -= this.lineSpacing();
    }

    /**
     * Breaks text into lines no wider than width, at spaces and '\n': [0] is the line count, then
     * each line's end. lastWidth and lastHeight get the widest line and the block's height.
     */
    final short[] wrapText(String s, int width) {
        short[] lines = new short[s.length() + 2];
        int count = 0;
        lastFont = this;
        lastWidth = 0;
        int from = 0;
        while (from <= s.length()) {
            int end = from;
            int space = -1;
            while (end < s.length() && s.charAt(end) != '\n') {
                if (s.charAt(end) == ' ') {
                    space = end;
                }
                if (this.width(s, from, end + 1) > width && space > from) {
                    end = space;
                    break;
                }
                ++end;
            }
            lines[++count] = (short) end;
            lastWidth = Math.max(lastWidth, this.width(s, from, end));
            from = end + 1;
        }
        lines[0] = (short) count;
        lastHeight = count * (this.lineHeight() + this.lineSpacing()) - this.lineSpacing();
        return lines;
    }

    /** The text with '\n' put in place of the spaces where wrapText breaks its lines. */
    final String wrapLines(String s, int width) {
        short[] lines = this.wrapText(s, width);
        StringBuffer b = new StringBuffer(s);
        for (int i = 1; i < lines[0]; ++i) {
            b.setCharAt(lines[i], '\n');
        }
        return b.toString();
    }

    /** Draws a line at x, y, placed by the MIDP anchor (HCENTER 1, VCENTER 2, RIGHT 8, BOTTOM 32). */
    final void drawString(Graphics g, String s, int x, int y, int anchor) {
        this.drawWrapped(g, s, this.wrapText(s, Integer.MAX_VALUE), x, y, 0, Integer.MAX_VALUE, anchor);
    }

    private void drawLine(Graphics g, String s, int from, int to, int x, int y, int anchor) {
        int w = this.width(s, from, to);
        if ((anchor & 8) != 0) {
            x -= w;
        } else if ((anchor & 1) != 0) {
            x -= w >> 1;
        }
        if ((anchor & 32) != 0) {
            y -= this.lineHeight();
        } else if ((anchor & 2) != 0) {
            y -= this.lineHeight() >> 1;
        }
        for (int i = from; i < to; ++i) {
            char c = s.charAt(i);
            if (c != ' ') {
                this.drawPart(g, this.framePartStart[0] + this.glyph(c), x, y, 0);
            }
            x += this.advance(c);
        }
    }

    /** Draws text drawn in one colour. */
    final void drawStringTinted(Graphics g, String s, int x, int y, int anchor, int color) {
        BaseCanvas.tint = color;
        this.drawString(g, s, x, y, anchor);
    }

    /** Starts a tinted draw: no tint until drawStringTinted gives its colour. */
    final void prepareTint() {
        BaseCanvas.tint = -1;
    }

    /**
     * Draws lines first to first + max - 1 of wrapped text, the block placed at x, y by the anchor.
     */
    final void drawWrapped(Graphics g, String s, short[] lines, int x, int y, int first, int max, int anchor) {
        int count = Math.min(lines[0] - first, max);
        int h = count * (this.lineHeight() + this.lineSpacing()) - this.lineSpacing();
        if ((anchor & 32) != 0) {
            y -= h;
        } else if ((anchor & 2) != 0) {
            y -= h >> 1;
        }
        for (int i = first; i < first + count; ++i) {
            int from = i == 0 ? 0 : lines[i] + 1;
            this.drawLine(g, s, from, lines[i + 1], x, y, anchor & ~34);
            y += (this.lineHeight() + this.lineSpacing());
        }
    }

    /** The frame clock in ms. */
    static int getTimer() {
        return (int) BaseCanvas.currentTime;
    }

    /** After an item's text: the plain palette again. */
    final void resetText() {
        this.palette = 0;
    }

    /** After an item's text: no tint reaches later text. */
    final void finishText() {
        BaseCanvas.tint = -1;
    }
}

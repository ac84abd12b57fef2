/*
 * Parses one sprite record from a byte array into flat arrays for modules, parts, frames and
 * animations, builds an RGB image for each module and draws frames from them. The constructor
 * walks the record with a single cursor n, so each section must be read in order and its size
 * decides where the next begins; all counts are little-endian. Callers draw a frame directly with
 * paint, or an animation step with drawFrame, which adds the step's offset and XORs its flip bits
 * into the caller's flags.
 */
package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One sprite record in the launcher's SpriteSheet layout: modules (images), frames made of parts
 * (module, x, y, flags) with a 4-byte box, 5-byte aframes (frame, time, ox, oy, flags) and
 * animations (count, first aframe). Module pixels are read 8 bits an entry or run-length coded,
 * over the first ARGB8888 palette. Flags bit 0 mirrors horizontally, bit 1 vertically.
 */
final class SequenceTable {
    private int[] moduleWidth;
    private int[] moduleHeight;
    private int[] moduleColor;
    private Image[] moduleImage;
    private byte[] partModule;
    private short[] partX;
    private short[] partY;
    private byte[] partFlags;
    private int[] framePartCount;
    private int[] framePartStart;
    private int[] frameWidth;
    private int[] frameHeight;
    private byte[] aframes;
    private int[] animLength;
    private int[] animStart;

    SequenceTable(byte[] d) {
        // Flag bits choose field widths: 0x2 or 0x20 add 2 or 4 skipped bytes a module, 0x10 makes
        // module sizes 16-bit, 0x400 makes part offsets 16-bit.
        int flags = (d[2] & 0xFF) + ((d[3] & 0xFF) << 8) + ((d[4] & 0xFF) << 16) + ((d[5] & 0xFF) << 24);
        int modules = (d[6] & 0xFF) + ((d[7] & 0xFF) << 8);
        // Past bytes 0-1, the flags in 2-5, the module count in 6-7 and byte 8.
        int n = 9;
        this.moduleWidth = new int[modules];
        this.moduleHeight = new int[modules];
        for (int i = 0; i < modules; ++i) {
            // When both bits are set, 0x2 wins and only 2 bytes are skipped.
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
        // Java evaluates operands left to right, so the first n++ reads the low byte.
        int parts = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.partModule = new byte[parts];
        this.partX = new short[parts];
        this.partY = new short[parts];
        this.partFlags = new byte[parts];
        for (int i = 0; i < parts; ++i) {
            this.partModule[i] = d[n++];
            if ((flags & 0x400) != 0) {
                // Cast to short, 16-bit offsets above 32767 become negative; 8-bit ones are signed
                // bytes, -128 to 127.
                this.partX[i] = (short) ((d[n] & 0xFF) + ((d[n + 1] & 0xFF) << 8));
                this.partY[i] = (short) ((d[n + 2] & 0xFF) + ((d[n + 3] & 0xFF) << 8));
                n += 4;
            } else {
                this.partX[i] = d[n++];
                this.partY[i] = d[n++];
            }
            this.partFlags[i] = d[n++];
        }
        int frames = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.framePartCount = new int[frames];
        this.framePartStart = new int[frames];
        for (int i = 0; i < frames; ++i) {
            // A 4-byte frame record: part count in byte 0, byte 1 skipped, first part in bytes
            // 2-3.
            this.framePartCount[i] = d[n] & 0xFF;
            this.framePartStart[i] = (d[n + 2] & 0xFF) + ((d[n + 3] & 0xFF) << 8);
            n += 4;
        }
        // the 4-byte boxes are skipped; a frame's size is the extent of its parts
        n += frames << 2;
        int count = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        // Aframes are kept raw; a step's bytes start at (animStart + aframe) * 5.
        this.aframes = new byte[count * 5];
        System.arraycopy(d, n, this.aframes, 0, count * 5);
        n += count * 5;
        int anims = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.animLength = new int[anims];
        this.animStart = new int[anims];
        for (int i = 0; i < anims; ++i) {
            // A 3-byte animation record: length, then first aframe.
            this.animLength[i] = d[n] & 0xFF;
            this.animStart[i] = (d[n + 1] & 0xFF) + ((d[n + 2] & 0xFF) << 8);
            n += 3;
        }
        // Without modules there is no palette or pixel data, so images and frame sizes are not
        // built.
        if (modules == 0) {
            return;
        }
        // one ARGB8888 palette is used; the others are skipped
        n += 2;
        int palettes = d[n++] & 0xFF;
        int colors = d[n++] & 0xFF;
        // The colour count is a byte, so 0 stands for 256.
        if (colors == 0) {
            colors = 256;
        }
        int[] palette = new int[colors];
        for (int i = 0; i < colors; ++i) {
            palette[i] = (d[n] & 0xFF) + ((d[n + 1] & 0xFF) << 8) + ((d[n + 2] & 0xFF) << 16) + ((d[n + 3] & 0xFF) << 24);
            n += 4;
        }
        // Only the first palette is kept; the cursor jumps the rest.
        n += (palettes - 1) * colors * 4;
        int format = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
        this.moduleColor = new int[modules];
        this.moduleImage = new Image[modules];
        for (int i = 0; i < modules; ++i) {
            int length = (d[n++] & 0xFF) + ((d[n++] & 0xFF) << 8);
            int size = this.moduleWidth[i] * this.moduleHeight[i];
            if (size > 0) {
                int[] argb = new int[size];
                for (int p = 0, at = n; p < size;) {
                    int run = d[at++] & 0xFF;
                    // Format 22018 stores one palette index a pixel; any other format is
                    // run-length coded.
                    if (format == 22018) {
                        argb[p++] = palette[run];
                    } else if (run > 127) {
                        // run-length: a literal run, or a count of one repeated entry
                        for (run -= 128; run-- > 0;) {
                            // A byte of 130 copies the next two bytes as two pixels.
                            argb[p++] = palette[d[at++] & 0xFF];
                        }
                    } else {
                        // A byte below 128 repeats the next palette entry that many times: 5 then
                        // 7 fills five pixels with palette[7].
                        for (int c = palette[d[at++] & 0xFF]; run-- > 0;) {
                            argb[p++] = c;
                        }
                    }
                }
                // The middle pixel becomes the fill colour for scaled drawing.
                this.moduleColor[i] = argb[size >> 1];
                this.moduleImage[i] = Image.createRGBImage(argb, this.moduleWidth[i], this.moduleHeight[i], true);
            }
            // n advances by the stored length, since pixel decoding ran on its own cursor.
            n += length;
        }
        this.frameWidth = new int[frames];
        this.frameHeight = new int[frames];
        for (int f = 0; f < frames; ++f) {
            // Bounds start at 0, so a frame's box always includes its origin: parts at x -10 width
            // 20 and x 5 width 8 give left -10, right 13, width 23.
            int left = 0, top = 0, right = 0, bottom = 0;
            for (int i = this.framePartStart[f]; i < this.framePartStart[f] + this.framePartCount[f]; ++i) {
                int m = this.partModule[i] & 0xFF;
                left = Math.min(left, this.partX[i]);
                top = Math.min(top, this.partY[i]);
                right = Math.max(right, this.partX[i] + this.moduleWidth[m]);
                bottom = Math.max(bottom, this.partY[i] + this.moduleHeight[m]);
            }
            this.frameWidth[f] = right - left;
            this.frameHeight[f] = bottom - top;
        }
    }

    final int frameCount(int anim) {
        return this.animLength[anim];
    }

    final int elementCount(int anim) {
        // Same value as frameCount.
        return this.animLength[anim];
    }

    final int durationOf(int anim, int aframe) {
        return this.aframes[(this.animStart[anim] + aframe) * 5 + 1] & 0xFF;
    }

    final int frameFor(int anim, int aframe) {
        return this.aframes[(this.animStart[anim] + aframe) * 5] & 0xFF;
    }

    final int partCount(int frame) {
        return this.framePartCount[frame];
    }

    final int partValue(int frame, int part) {
        // Returns the part's flags byte, signed.
        return this.partFlags[this.framePartStart[frame] + part];
    }

    final int offsetX(int frame, int part) {
        return this.partX[this.framePartStart[frame] + part];
    }

    final int offsetY(int frame, int part) {
        return this.partY[this.framePartStart[frame] + part];
    }

    final int frameWidth(int frame) {
        return this.frameWidth[frame];
    }

    final int frameHeight(int frame) {
        return this.frameHeight[frame];
    }

    /**
     * Draws one aframe of an animation with its offset at x, y.
     */
    final void drawFrame(Graphics g, int anim, int aframe, int x, int y, int flags) {
        int a = (this.animStart[anim] + aframe) * 5;
        // Offsets are signed bytes; the step's flip bits are XORed with the caller's.
        this.paint(g, this.aframes[a] & 0xFF, MathUtil.fixedOne, x + this.aframes[a + 2], y + this.aframes[a + 3], flags ^ (this.aframes[a + 4] & 3));
    }

    final void render(Graphics g, int anim, int aframe, int x, int y, int flags, int unused1, int unused2) {
        this.drawFrame(g, anim, aframe, x, y, flags);
    }

    /**
     * Draws a frame's parts around x, y. At full scale the module images are drawn; scaled, each
     * module is filled as a box of its colour.
     */
    final void paint(Graphics g, int frame, int scale, int x, int y, int flags) {
        int end = this.framePartStart[frame] + this.framePartCount[frame];
        for (int i = this.framePartStart[frame]; i < end; ++i) {
            int m = this.partModule[i] & 0xFF;
            if (this.moduleImage[m] == null) {
                continue;
            }
            // Scale is in 1/4096: 2048 halves a 16-pixel module to 8.
            int w = this.moduleWidth[m] * scale >> 12;
            int h = this.moduleHeight[m] * scale >> 12;
            int px = this.partX[i] * scale >> 12;
            int py = this.partY[i] * scale >> 12;
            if ((flags & 1) != 0) {
                // Mirroring reflects the part across the anchor so it keeps its width: x 4, width
                // 10 becomes -14.
                px = -px - w;
            }
            if ((flags & 2) != 0) {
                py = -py - h;
            }
            if (scale == MathUtil.fixedOne) {
                // The part's own flips combine with the draw flags; horizontal maps to
                // Sprite.TRANS_MIRROR (2), vertical to TRANS_MIRROR_ROT180 (1), and both to
                // TRANS_ROT180 (3).
                int mirror = (flags ^ this.partFlags[i]) & 3;
                int transform = ((mirror & 1) << 1) | (mirror >> 1);
                g.drawRegion(this.moduleImage[m], 0, 0, w, h, transform, x + px, y + py, 0);
            } else if (w > 0 && h > 0) {
                g.setColor(this.moduleColor[m]);
                g.fillRect(x + px, y + py, w, h);
            }
        }
    }
}

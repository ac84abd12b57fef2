package SellaNia;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteSheet {
    private static int[] scratch = new int[16384];

    private int frameCount;
    private short[] anchorX;
    private short[] anchorY;
    private short[] frameWidth;
    private short[] frameHeight;

    private byte[] animLength;
    private short[] animStart;
    private byte[] animFrameData;

    private int spareCount = 0;

    private byte[] partFrame;
    private short[] partX;
    private short[] partY;
    private byte[] partFlags;

    private byte[] subFrameIndex;
    private byte[] frameRecords;
    private short[] subFrameOffset;

    private int[][] palettes;
    private int paletteCount;
    private int paletteIndex;
    private boolean needsAlphaBlend;

    private short pixelFormat;
    private byte[] pixelData;
    private int[] pixelOffsets;

    private Image[][] imageCache;

    // sprite indices for Cyrillic capitals U+0410..U+042F
    private int[] charIndexMap;

    byte[] charMap;
    private int lineSpacing;

    private static int textWidth;
    private static int textHeight;
    private static int lineStart = -1;
    private static int lineEnd = -1;

    SpriteSheet() {
        this.charIndexMap = new int[] { 69, 70, 71, 72, 73, 74, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89,
                90, 91, 92, 93, 94, 101, 95, 96, 97, 98, 129, 130 };
        this.lineSpacing = 0;
    }

    final void load(byte[] array, int n) {
        try {
            System.gc();
            n++;
            n++;
            n++;
            // flags and frame count are read from fixed header offsets
            final int n2 = 0 + (array[2] & 0xFF) + ((array[3] & 0xFF) << 8) + ((array[4] & 0xFF) << 16)
                    + ((array[5] & 0xFF) << 24);
            n += 4;
            this.frameCount = (0 + (array[6] & 0xFF) + ((array[7] & 0xFF) << 8));
            n += 2;
            if (this.frameCount > 0) {
                if ((n2 & 0x22) != 0x0) {
                    this.anchorX = new short[this.frameCount];
                    this.anchorY = new short[this.frameCount];
                }
                this.frameWidth = new short[this.frameCount];
                this.frameHeight = new short[this.frameCount];
                for (int i = 0; i < this.frameCount; ++i) {
                    if ((n2 & 0x2) != 0x0) {
                        this.anchorX[i] = (short) array[n++];
                        this.anchorY[i] = (short) array[n++];
                    } else if ((n2 & 0x20) != 0x0) {
                        final short[] anchorX = this.anchorX;
                        final int n3 = i;
                        final int n4 = 0 + (array[n++] & 0xFF);
                        final int n5 = n;
                        ++n;
                        anchorX[n3] = (short) (n4 + ((array[n5] & 0xFF) << 8));
                        final short[] anchorY = this.anchorY;
                        final int n6 = i;
                        final int n7 = 0 + (array[n++] & 0xFF);
                        final int n8 = n;
                        ++n;
                        anchorY[n6] = (short) (n7 + ((array[n8] & 0xFF) << 8));
                    }
                    if ((n2 & 0x10) != 0x0) {
                        final short[] frameWidth = this.frameWidth;
                        final int n9 = i;
                        final int n10 = 0 + (array[n++] & 0xFF);
                        final int n11 = n;
                        ++n;
                        frameWidth[n9] = (short) (n10 + ((array[n11] & 0xFF) << 8));
                        final short[] frameHeight = this.frameHeight;
                        final int n12 = i;
                        final int n13 = 0 + (array[n++] & 0xFF);
                        final int n14 = n;
                        ++n;
                        frameHeight[n12] = (short) (n13 + ((array[n14] & 0xFF) << 8));
                    } else {
                        this.frameWidth[i] = (short) array[n++];
                        this.frameHeight[i] = (short) array[n++];
                    }
                }
            }
            final int n16 = 0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n16 > 0) {
                this.partFrame = new byte[n16];
                this.partX = new short[n16];
                this.partY = new short[n16];
                this.partFlags = new byte[n16];
                for (int j = 0; j < n16; ++j) {
                    this.partFrame[j] = array[n++];
                    if ((n2 & 0x400) != 0x0) {
                        this.partX[j] = (short) (0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                        this.partY[j] = (short) (0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                    } else {
                        this.partX[j] = array[n++];
                        this.partY[j] = (short) array[n++];
                    }
                    this.partFlags[j] = array[n++];
                }
            }
            final int n18 = 0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n18 > 0) {
                this.animLength = new byte[n18];
                this.animStart = new short[n18];
                for (int k = 0; k < n18; ++k) {
                    this.animLength[k] = (byte) array[n++];
                    ++n;
                    this.animStart[k] = (short) (0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
                final int n19 = n18 << 2;
                this.animFrameData = new byte[n19];
                for (int l = 0; l < n19; ++l) {
                    this.animFrameData[l] = array[n++];
                }
            }
            final int n21 = 0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n21 > 0) {
                this.frameRecords = new byte[n21 * 5];
                System.arraycopy(array, n, this.frameRecords, 0, this.frameRecords.length);
                n += this.frameRecords.length;
            }
            final int n23 = 0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
            if (n23 > 0) {
                this.subFrameIndex = new byte[n23];
                this.subFrameOffset = new short[n23];
                for (int n24 = 0; n24 < n23; ++n24) {
                    this.subFrameIndex[n24] = (byte) array[n++];
                    this.subFrameOffset[n24] = (short) (0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                }
            }
            if (this.frameCount <= 0) {
                System.gc();
                return;
            }
            final short n26 = (short) (0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
            this.paletteCount = (array[n++] & 0xFF);
            int i2 = array[n++] & 0xFF;
            if (i2 == 0) {
                i2 = 256;
            }
            this.palettes = new int[16][];
            for (int n27 = 0; n27 < this.paletteCount; ++n27) {
                this.palettes[n27] = new int[i2];
                switch (n26) {
                    case 25861: {
                        // RGB565, magenta is transparent
                        for (int n28 = 0; n28 < i2; ++n28) {
                            final int n30 = (0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
                            int n32 = -16777216;
                            if (n30 == 63519) {
                                n32 = 0;
                                this.needsAlphaBlend = true;
                            }
                            this.palettes[n27][n28] = (n32 | (0xF800 & n30) << 8 | (0x7E0 & n30) << 5 | (n30 & 0x1F) << 3);
                        }
                        break;
                    }
                    case -30584: {
                        // ARGB8888
                        for (int n33 = 0; n33 < i2; ++n33) {
                            final int n34 = 0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8)
                                    + ((array[n++] & 0xFF) << 16) + (0 + (array[n++] & 0xFF) << 24);
                            if ((n34 & 0xFF000000) != 0xFF000000) {
                                this.needsAlphaBlend = true;
                            }
                            this.palettes[n27][n33] = n34;
                        }
                        break;
                    }
                    case 17476: {
                        // ARGB4444
                        for (int n35 = 0; n35 < i2; ++n35) {
                            final int n36 = 0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                            if ((n36 & 0xF000) != 0xF000) {
                                this.needsAlphaBlend = true;
                            }
                            this.palettes[n27][n35] = ((n36 & 0xF000) << 16 | (n36 & 0xF000) << 12 | (n36 & 0xF00) << 12
                                    | (n36 & 0xF00) << 8 | (n36 & 0xF0) << 8 | (n36 & 0xF0) << 4 | (n36 & 0xF) << 4
                                    | (n36 & 0xF));
                        }
                        break;
                    }
                    case 21781: {
                        // ARGB1555
                        for (int n37 = 0; n37 < i2; ++n37) {
                            final int n38 = 0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                            int n40 = -16777216;
                            if ((n38 & 0x8000) != 0x8000) {
                                n40 = 0;
                                this.needsAlphaBlend = true;
                            }
                            this.palettes[n27][n37] = (n40 | (n38 & 0x7C00) << 9 | (n38 & 0x3E0) << 6 | (n38 & 0x1F) << 3);
                        }
                        break;
                    }
                }
            }
            this.pixelFormat = (short) (0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8));
            if (this.frameCount > 0) {
                this.pixelOffsets = new int[this.frameCount];
                int n42 = 0;
                int n43 = n;
                for (int n44 = 0; n44 < this.frameCount; ++n44) {
                    final int n45 = 0 + (array[n43++] & 0xFF) + ((array[n43++] & 0xFF) << 8);
                    this.pixelOffsets[n44] = n42;
                    n43 += n45;
                    n42 += n45;
                }
                this.pixelData = new byte[n42];
                for (int n46 = 0; n46 < this.frameCount; ++n46) {
                    final int n47 = 0 + (array[n++] & 0xFF) + ((array[n++] & 0xFF) << 8);
                    System.arraycopy(array, n, this.pixelData, this.pixelOffsets[n46], n47);
                    n += n47;
                }
            }
            System.gc();
        } catch (Exception ex) {}
    }

    final void cachePalette(final int paletteIndex, final int n, final int n2, final int n3) {
        if (this.frameCount == 0) {
            return;
        }
        final int n4 = this.frameCount - 1;
        if (this.imageCache == null) {
            this.imageCache = new Image[this.paletteCount][];
        }
        if (this.imageCache[paletteIndex] == null) {
            this.imageCache[paletteIndex] = new Image[this.frameCount];
        }
        final int paletteIndex2 = this.paletteIndex;
        this.paletteIndex = paletteIndex;
        System.gc();
        for (int i = 0; i <= n4; ++i) {
            final int n5 = 0 + (this.frameWidth[i] & 0xFF);
            final int n6 = 0 + (this.frameHeight[i] & 0xFF);
            if (n5 > 0 && n6 > 0) {
                final int[] decodeFrame = this.decodeFrame(i);
                if (decodeFrame == null) {
                    continue;
                }
                boolean b = false;
                for (int n7 = n5 * n6, j = 0; j < n7; ++j) {
                    if ((decodeFrame[j] & 0xFF000000) != 0xFF000000) {
                        b = true;
                        break;
                    }
                }
                this.imageCache[paletteIndex][i] = Image.createRGBImage(decodeFrame, n5, n6, b);
            }
        }
        System.gc();
        this.paletteIndex = paletteIndex2;
        System.gc();
    }

    final void drawFrame(final Graphics graphics, final int n, int n2, final int n3, final int n4, final int n5, final int n6,
            final int n7) {
        n2 = (this.subFrameOffset[0] + n2) * 5;
        final int n8 = this.frameRecords[n2] & 0xFF;
        final int n9 = 0 - this.frameRecords[n2 + 2];
        final int n10 = 0 - this.frameRecords[n2 + 3];
        this.drawAnimation(graphics, n8, 120 - n9, 216 - n10, (0 ^ this.frameRecords[n2 + 4] & 0xF), n9, n10);
    }

    final void drawAnimation(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5,
            final int n6) {
        for (int n7 = 0 + (this.animLength[n] & 0xFF), i = 0; i < n7; ++i) {
            this.drawPart(graphics, n, i, n2, n3, n4);
        }
    }

    private void drawPart(final Graphics graphics, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = this.animStart[n] + n2;
        final int n7 = 0 + (this.partFlags[n6] & 0xFF);
        final int n8 = 0 + (this.partFrame[n6] & 0xFF);
        int n10 = (((n5 & 0x1) != 0x0) ? (n3 - this.partX[n6]) : (n3 + this.partX[n6]));
        int n12 = (((n5 & 0x2) != 0x0) ? (n4 - this.partY[n6]) : (n4 + this.partY[n6]));
        if ((n5 & 0x1) != 0x0) {
            n10 -= (0 + (this.frameWidth[n8] & 0xFF));
        }
        if ((n5 & 0x2) != 0x0) {
            n12 -= (0 + (this.frameHeight[n8] & 0xFF));
        }
        this.drawFrameImage(graphics, n8, n10, n12, n5 ^ (n7 & 0xF));
    }

    private void drawFrameImage(final Graphics graphics, final int n, final int n2, final int n3, final int n4) {
        final int n5 = 0 + (this.frameWidth[n] & 0xFF);
        final int n6 = 0 + (this.frameHeight[n] & 0xFF);
        if (n5 <= 0 || n6 <= 0) {
            return;
        }
        Image image = null;
        if (this.imageCache != null && this.imageCache[this.paletteIndex] != null) {
            image = this.imageCache[this.paletteIndex][n];
        }
        if (image == null) {
            final int[] decodeFrame = this.decodeFrame(n);
            if (decodeFrame == null) {
                return;
            }
            image = Image.createRGBImage(decodeFrame, n5, n6, this.needsAlphaBlend);
        }
        final int width = image.getWidth();
        final int height = image.getHeight();
        // bit 0 mirrors horizontally, bit 1 vertically
        if ((n4 & 0x1) != 0x0) {
            if ((n4 & 0x2) != 0x0) {
                graphics.drawRegion(image, 0, 0, width, height, 3, n2, n3, 0);
            } else {
                graphics.drawRegion(image, 0, 0, width, height, 2, n2, n3, 0);
            }
        } else if ((n4 & 0x2) != 0x0) {
            graphics.drawRegion(image, 0, 0, width, height, 1, n2, n3, 0);
        } else {
            graphics.drawRegion(image, 0, 0, width, height, 0, n2, n3, 0);
        }
    }

    private int[] decodeFrame(final int n) {
        if (this.pixelData == null || this.pixelOffsets == null) {
            return null;
        }
        final int n2 = 0 + (this.frameWidth[n] & 0xFF);
        final int n3 = 0 + (this.frameHeight[n] & 0xFF);
        final int[] array = SpriteSheet.scratch;
        final int[] array2 = this.palettes[this.paletteIndex];
        if (array2 == null) {
            return null;
        }
        final byte[] pixelData = this.pixelData;
        int n4 = this.pixelOffsets[n];
        int i = 0;
        final int n5 = n2 * n3;
        if (this.pixelFormat == 10225) {
            // run-length: high bit marks a run of one palette entry
            while (i < n5) {
                final int n6 = 0 + (pixelData[n4++] & 0xFF);
                if (n6 > 127) {
                    final int n7 = array2[0 + (pixelData[n4++] & 0xFF)];
                    int n8 = n6 - 128;
                    while (n8-- > 0) {
                        array[i++] = n7;
                    }
                } else {
                    array[i++] = array2[n6];
                }
            }
        } else if (this.pixelFormat == 5632) {
            // 4 bits per pixel
            while (i < n5) {
                array[i++] = array2[0 + (pixelData[n4] >> 4 & 0xF)];
                array[i++] = array2[0 + (pixelData[n4] & 0xF)];
                ++n4;
            }
        } else if (this.pixelFormat == 1024) {
            // 2 bits per pixel
            while (i < n5) {
                array[i++] = array2[0 + (pixelData[n4] >> 6 & 0x3)];
                array[i++] = array2[0 + (pixelData[n4] >> 4 & 0x3)];
                array[i++] = array2[0 + (pixelData[n4] >> 2 & 0x3)];
                array[i++] = array2[0 + (pixelData[n4] & 0x3)];
                ++n4;
            }
        } else if (this.pixelFormat == 512) {
            // 1 bit per pixel
            while (i < n5) {
                array[i++] = array2[0 + (pixelData[n4] >> 7 & 0x1)];
                array[i++] = array2[0 + (pixelData[n4] >> 6 & 0x1)];
                array[i++] = array2[0 + (pixelData[n4] >> 5 & 0x1)];
                array[i++] = array2[0 + (pixelData[n4] >> 4 & 0x1)];
                array[i++] = array2[0 + (pixelData[n4] >> 3 & 0x1)];
                array[i++] = array2[0 + (pixelData[n4] >> 2 & 0x1)];
                array[i++] = array2[0 + (pixelData[n4] >> 1 & 0x1)];
                array[i++] = array2[0 + (pixelData[n4] & 0x1)];
                ++n4;
            }
        } else if (this.pixelFormat == 22018) {
            // 8 bits per pixel
            while (i < n5) {
                array[i++] = array2[0 + (pixelData[n4++] & 0xFF)];
            }
        } else if (this.pixelFormat == 22258) {
            // run-length: high bit marks a literal run, otherwise a repeated entry
            while (i < n5) {
                final int n9 = 0 + (pixelData[n4++] & 0xFF);
                if (n9 > 127) {
                    int n10 = n9 - 128;
                    while (n10-- > 0) {
                        array[i++] = array2[0 + (pixelData[n4++] & 0xFF)];
                    }
                } else {
                    final int n11 = array2[0 + (pixelData[n4++] & 0xFF)];
                    int n12 = n9;
                    while (n12-- > 0) {
                        array[i++] = n11;
                    }
                }
            }
        }
        return array;
    }

    final void setPalette(final int paletteIndex) {
        this.paletteIndex = paletteIndex;
    }

    final void setSpacing(final int n) {
        this.lineSpacing = 4;
    }

    final void measureText(final String s) {
        SpriteSheet.textWidth = 0;
        SpriteSheet.textHeight = (0 + (this.frameHeight[0] & 0xFF));
        int n = 0;
        final int n3 = (SpriteSheet.lineStart >= 0) ? SpriteSheet.lineStart : 0;
        for (int n4 = (SpriteSheet.lineEnd >= 0) ? SpriteSheet.lineEnd : s.length(), i = n3; i < n4; ++i) {
            boolean b = false;
            final int index = s.charAt(i);
            int n5;
            if (index > 32) {
                if (index >= 1040 && index <= 1103) {
                    int n6 = index;
                    if (n6 >= 1072) {
                        n6 -= 32;
                    }
                    n5 = 0 + this.charIndexMap[n6 - 1040];
                    b = true;
                } else {
                    int n7 = index;
                    if (n7 > 255) {
                        n7 = 0;
                    }
                    if (this.charMap == null) {
                        break;
                    }
                    n5 = 0 + (this.charMap[n7] & 0xFF);
                }
            } else if (index == 32) {
                n += 0 + (this.frameWidth[0] & 0xFF) + this.partX[0];
                continue;
            } else if (index == 10) {
                if (n > SpriteSheet.textWidth) {
                    SpriteSheet.textWidth = n;
                }
                n = 0;
                SpriteSheet.textHeight += this.lineSpacing + (0 + (this.frameHeight[0] & 0xFF));
                continue;
            } else if (index == 1) {
                // palette switch, argument char is skipped
                ++i;
                continue;
            } else if (index != 2) {
                continue;
            } else {
                // raw glyph index in the next char
                ++i;
                n5 = s.charAt(i);
            }
            if (b) {
                final int n8 = 0 + (this.frameWidth[n5] & 0xFF);
                n += n8;
            } else {
                final int n9 = 0 + (this.partFrame[n5] & 0xFF);
                final int n10 = 0 + (this.frameWidth[n9] & 0xFF) - this.partX[n5] + this.partX[0];
                n += n10;
            }
        }
        if (n > SpriteSheet.textWidth) {
            SpriteSheet.textWidth = n;
        }
        if (SpriteSheet.textWidth > 0) {
            SpriteSheet.textWidth -= this.partX[0];
        }
    }

    final void drawText(final Graphics graphics, final String s, final int n, final int n2, final int n3) {
        int n4 = n;
        int n5 = n2 - this.partY[0];
        if ((n3 & 0x2B) != 0x0) {
            this.measureText(s);
            if ((n3 & 0x8) != 0x0) {
                n4 -= SpriteSheet.textWidth;
            } else if ((n3 & 0x1) != 0x0) {
                n4 -= SpriteSheet.textWidth >> 1;
            }
            if ((n3 & 0x20) != 0x0) {
                n5 -= SpriteSheet.textHeight;
            } else if ((n3 & 0x2) != 0x0) {
                n5 -= SpriteSheet.textHeight >> 1;
            }
        }
        int n6 = n4;
        int n7 = n5;
        int n8 = 0;
        final int paletteIndex = this.paletteIndex;
        final int n9 = (SpriteSheet.lineStart >= 0) ? SpriteSheet.lineStart : 0;
        for (int n10 = (SpriteSheet.lineEnd >= 0) ? SpriteSheet.lineEnd : s.length(), i = n9; i < n10; ++i) {
            boolean b = false;
            final int index = s.charAt(i);
            if (index > 32 && (index < 1040 || index > 1103)) {
                try {
                    n8 = 0 + (this.charMap[index] & 0xFF);
                } catch (Throwable t) {
                    n8 = 0 + (this.charMap[0] & 0xFF);
                }
            } else {
                if (index == 32) {
                    n6 += 0 + (this.frameWidth[0] & 0xFF) + this.partX[0];
                    continue;
                }
                if (index == 10) {
                    n6 = n4;
                    n7 += this.lineSpacing + (0 + (this.frameHeight[0] & 0xFF));
                    continue;
                }
                if (index >= 1040 && index <= 1103) {
                    b = true;
                    int n11 = index;
                    if (n11 >= 1072) {
                        n11 -= 32;
                    }
                    n8 = 0 + this.charIndexMap[n11 - 1040];
                } else {
                    if (index == 1) {
                        // the next char selects the palette
                        ++i;
                        this.paletteIndex = s.charAt(i);
                        continue;
                    }
                    if (index != 2) {
                        continue;
                    }
                    ++i;
                    n8 = s.charAt(i);
                }
            }
            final int n12 = 0 + (this.partFrame[n8] & 0xFF);
            if (b) {
                this.drawFrameImage(graphics, n8, n6, n7 + 3, 0);
                n6 += 0 + (this.frameWidth[n8] & 0xFF);
            } else {
                this.drawPart(graphics, 0, n8, n6, n7, 0);
                n6 += 0 + (this.frameWidth[n12] & 0xFF) - this.partX[n8] + this.partX[0];
            }
        }
        this.paletteIndex = paletteIndex;
    }

    final void drawMultilineText(final Graphics graphics, final String s, final int n, int n2, final int n3) {
        final int n4 = 0;
        int n5 = 0;
        final int length = s.length();
        final int[] array = new int[100];
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == '\n') {
                array[n5++] = i;
            }
        }
        array[n5++] = length;
        final int n6 = this.lineSpacing + (0 + (this.frameHeight[0] & 0xFF));
        if ((n3 & 0x20) != 0x0) {
            n2 -= n6 * (n4 + n5 - 1);
        } else if ((n3 & 0x2) != 0x0) {
            n2 -= n6 * (n4 + n5 - 1) >> 1;
        }
        for (int j = n4; j < n5; ++j) {
            SpriteSheet.lineStart = ((j > 0) ? (array[j - 1] + 1) : 0);
            SpriteSheet.lineEnd = array[j];
            this.drawText(graphics, s, n, n2 + j * n6, n3);
        }
        SpriteSheet.lineStart = -1;
        SpriteSheet.lineEnd = -1;
    }

    public final char[] wrapText(final char[] array, final int maxWidth) {
        final int length = array.length;
        short lineWidth = 0;
        short lastSpace = 0;
        final int spaceWidth = this.frameWidth[this.charMap[65]] & 0xFF;
        boolean cyrillic = false;
        char c;
        for (int i = 0; i < length; ++i) {
            if ((c = array[i]) == ' ') {
                lineWidth += spaceWidth;
                lastSpace = (short) i;
                if (lineWidth > maxWidth) {
                    while (lastSpace < length) {
                        if ((array[lastSpace] & 0xFF) != 0x20) {
                            break;
                        }
                        ++lastSpace;
                    }
                    i = --lastSpace;
                    lineWidth = 0;
                    array[i] = '\n';
                }
            } else if (c == '\n') {
                lineWidth = 0;
            } else {
                int glyph;
                cyrillic = false;
                if (c < ' ') {
                    if (c == '\u0001') {
                        ++i;
                        continue;
                    }
                    if (c != '\u0002') {
                        continue;
                    }
                    ++i;
                    glyph = array[i] & 0xFF;
                } else if (c >= 1040 && c <= 1103) {
                    int upper = c;
                    if (upper >= 1072) {
                        upper -= 32;
                    }
                    glyph = this.charIndexMap[upper - 1040];
                    cyrillic = true;
                } else {
                    glyph = this.charMap[c] & 0xFF;
                }
                if (glyph >= (this.animLength[0] & 0xFF)) {
                    glyph = 0;
                }
                if ((this.charMap[glyph] & 0xFF) >= this.frameCount) {
                    glyph = 0;
                }
                int glyphWidth;
                if (cyrillic) {
                    glyphWidth = this.frameWidth[glyph] & 0xFF;
                } else {
                    final int frame = this.partFrame[glyph] & 0xFF;
                    glyphWidth = (this.frameWidth[frame] & 0xFF) - this.partX[glyph] + this.partX[0];
                }
                // break the line at the last space seen
                if ((lineWidth += glyphWidth) > maxWidth && array[lastSpace] == ' ') {
                    lineWidth = 0;
                    i = lastSpace;
                    array[i] = '\n';
                }
            }
        }
        return array;
    }
}

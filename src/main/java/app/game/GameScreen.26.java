package app.game;

import javax.microedition.lcdui.Graphics;

/**
 * All text state lives in static fields shared by every call: cacheCol is the current font index,
 * cacheRow its palette, argIndex the next entry of intArgs, cacheStart the current line and
 * blockIndex the current page. Calls are therefore not independent of each other.
 */
public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, TextStyle {
    private static long frameTime2;
    static long frameTime;
    private static boolean running2 = true;
    private static boolean paused2 = false;
    private static boolean waiting = false;
    private static int pageCount;
    private static int bufferSize;
    private static byte[] chunkData;
    private static short[][] fontBitmaps;
    static int scaleFlags;
    private static int[][] scaleTable;
    private static byte[][] frameData2;
    private static int drawFlags;
    private static int cacheX;
    private static byte cacheCol;
    private static byte cacheRow;
    private static byte argIndex;
    private static int cacheWidth;
    private static int[] rowEnds;
    private static int[] lineWidths;
    private static byte[] cellKinds;
    private static int cacheStart;
    private static int[] colEnds;
    private static int[] blockStarts;
    private static int[] blockWidths;
    private static int[] measuredWidths;
    private static byte[] blockIds2;
    private static byte[] blockAlign;
    private static byte[] padTextC;
    private static byte blockIndex;
    private static int[] intArgs;
    private static int[] bounds;
    private static byte[] digitBuffer;
    private static byte[] digitChars;

    /**
     * Breaks text into lines no wider than maxWidth and pages no taller than maxHeight.
     * Escapes: %[width]n number argument, %i image frame, %f font, %p palette, %j page break,
     * %% percent sign, \n line break.
     */
    private static int layoutLines(Sprite[] fonts, Sprite image, byte[] text, int start, int length, int maxWidth, int maxHeight, int maxPages) {
        int end = start + length;
        int savedX = 0;
        int savedWidth = 0;
        byte savedKind = 0;
        byte savedArgX = 0;
        byte curCol = cacheCol;
        byte curRow = cacheRow;
        byte curArgIndex = argIndex;
        int wrote = 0;
        int freshPage = 0;
        int lineH = lineHeight(fonts[cacheCol]);
        // Only a layout starting at line 0 resets the first line and page; otherwise the call
        // appends to the lines and pages already stored.
        if (cacheStart == 0) {
            lineWidths[0] = 0;
            colEnds[0] = 0;
            blockStarts[0] = 0;
            blockAlign[0] = curCol;
            blockIds2[0] = 0;
            cellKinds[0] = curCol;
            padTextC[0] = curRow;
            freshPage = 1;
        }
        // The step adds charLength, so a two-byte UTF-8 character advances as one.
        for (int i = start; i < end; i += charLength(text, i) + 1) {
            int c = decodeChar(text, i);
            if (c > 32) {
                glyph: {
                    if (c == 37) {
                        i++;
                        int digit = text[i] & 255;
                        int count = -1;
                        while ((digit >= 48) && (digit <= 57)) {
                            if (count < 0) {
                                count = 0;
                            }
                            count = count * 10;
                            count += digit - 48;
                            i++;
                            digit = text[i] & 255;
                        }
                        // A padded number is measured as count widths of the '0' glyph, whatever
                        // its digits, so the laid-out width does not depend on the argument value.
                        for (int q = 0; q < count; q++) {
                            c = Sprite.charMap[48] & 255;
                            int count2 = fonts[cacheCol].glyphModules[c] & 255;
                            lineWidths[cacheStart] += charWidth(fonts[cacheCol], count2) - fonts[cacheCol].glyphOffsetsX[c]
                                    + fonts[cacheCol].glyphOffsetsX[0];
                        }
                        c = text[i] & 255;
                        if (c == 110) {
                            if (count == -1) {
                                count = writeDigits(intArgs[argIndex], 10, -1);
                                for (int q = 0; q < count; q++) {
                                    c = Sprite.charMap[digitBuffer[q]] & 255;
                                    int w = fonts[cacheCol].glyphModules[c] & 255;
                                    lineWidths[cacheStart] += charWidth(fonts[cacheCol], w) - fonts[cacheCol].glyphOffsetsX[c]
                                            + fonts[cacheCol].glyphOffsetsX[0];
                                }
                            }
                            argIndex = (byte) (argIndex + 1);
                            break glyph;
                        }
                        if (c == 105) {
                            if ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                    && (text[i + 1] <= 57)) {
                                i++;
                                c = text[i] - 48;
                                while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                        && (text[i + 1] <= 57)) {
                                    i++;
                                    c = c * 10 + text[i] - 48;
                                }
                            } else {
                                c = intArgs[argIndex];
                                argIndex = (byte) (argIndex + 1);
                            }
                            // A frame index outside the image adds no width and is otherwise
                            // ignored.
                            if ((image != null) && (c < image.frames.length)) {
                                int[] Y = getTileRectAt(image, c);
                                lineWidths[cacheStart] += Y[2] - Y[0]
                                        + fonts[cacheCol].glyphOffsetsX[0];
                            }
                            break glyph;
                        }
                        if (c == 102) {
                            i++;
                            c = text[i] - 48;
                            while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                    && (text[i + 1] <= 57)) {
                                i++;
                                c = c * 10 + text[i] - 48;
                            }
                            if (c < fonts.length) {
                                lineH = lineHeight(fonts[c]);
                                // cellKinds[cacheStart] keeps the tallest font used on the line,
                                // and computeBounds takes the line's height from it.
                                if (lineH > lineHeight(fonts[cellKinds[cacheStart]])) {
                                    cellKinds[cacheStart] = (byte) c;
                                }
                                cacheCol = (byte) c;
                                cacheRow = 0;
                            }
                            break glyph;
                        }
                        if (c == 112) {
                            i++;
                            c = text[i] - 48;
                            while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                    && (text[i + 1] <= 57)) {
                                i++;
                                c = c * 10 + text[i] - 48;
                            }
                            if (c < fonts[cacheCol].paletteCount) {
                                cacheRow = (byte) c;
                            }
                            break glyph;
                        }
                        if (c == 106) {
                            i++;
                            rowEnds[cacheStart] = i;
                            lineWidths[cacheStart] = savedWidth;
                            cellKinds[cacheStart] = savedKind;
                            argIndex = savedArgX;
                            lineWidths[cacheStart] -= fonts[cacheCol].glyphOffsetsX[0];
                            if (freshPage != 0) {
                                blockWidths[blockIndex] = fonts[cellKinds[cacheStart]].moduleHeights[0] & 255;
                            } else {
                                blockWidths[blockIndex] += cacheWidth + (fonts[cellKinds[cacheStart]].moduleHeights[0] & 255);
                            }
                            // %j closes the line and the page at once. The new page entry records
                            // where the text, line, font, palette and argument index resume.
                            nextPage();
                            colEnds[blockIndex] = (rowEnds[cacheStart] + 1);
                            blockStarts[blockIndex] = (cacheStart + 1);
                            blockIds2[blockIndex] = argIndex;
                            blockAlign[blockIndex] = cacheCol;
                            padTextC[blockIndex] = cacheRow;
                            freshPage = 1;
                            if (i < end - 1) {
                                nextLine();
                                lineWidths[cacheStart] = 0;
                                cellKinds[cacheStart] = cacheCol;
                                savedX = 0;
                            }
                            // Once more than maxPages pages exist, layout stops and returns the
                            // text index reached. With maxPages 0 this happens after the first
                            // page closes.
                            if (maxPages < blockIndex) {
                                return i;
                            }
                            curCol = cacheCol;
                            curRow = cacheRow;
                            curArgIndex = argIndex;
                            break glyph;
                        }
                        // only "%%" goes on to be measured as a glyph
                        if (c != 37) {
                            break glyph;
                        }
                    } else if ((c == 92) && ((text[i + 1] & 255) == 110)) {
                        i++;
                        rowEnds[cacheStart] = i;
                        wrote = 1;
                        break glyph;
                    }
                    int ro = Sprite.charMap[c] & 255;
                    int count = fonts[cacheCol].glyphModules[ro] & 255;
                    lineWidths[cacheStart] += charWidth(fonts[cacheCol], count) - fonts[cacheCol].glyphOffsetsX[ro]
                            + fonts[cacheCol].glyphOffsetsX[0];
                }
                // line too wide: wrap back at the last space
                if (lineWidths[cacheStart] > maxWidth && savedX > 0) {
                    rowEnds[cacheStart] = savedX;
                    lineWidths[cacheStart] = savedWidth;
                    cellKinds[cacheStart] = savedKind;
                    argIndex = savedArgX;
                    // Resuming from the space lets the loop step continue at the word that did not
                    // fit. savedX > 0 means a space was seen on this line, so a single word wider
                    // than maxWidth is never split and the line simply overflows.
                    i = savedX;
                    wrote = 1;
                }
            } else if (c == 32) {
                // State is saved before the space's width is added, so a line broken here does not
                // include the trailing space.
                savedX = i;
                savedWidth = lineWidths[cacheStart];
                savedKind = cellKinds[cacheStart];
                savedArgX = argIndex;
                lineWidths[cacheStart] += charWidth(fonts[cacheCol], 0) + fonts[cacheCol].glyphOffsetsX[0];
            } else if (c == 10) {
                rowEnds[cacheStart] = i;
                wrote = 1;
            }
            // True when the character at i is the last one in the run, so the final line is closed
            // even without a trailing line break.
            if (i + charLength(text, i) == end - 1) {
                rowEnds[cacheStart] = (end);
                wrote = 1;
            }
            if (wrote != 0) {
                // Every glyph adds glyphOffsetsX[0] as spacing after itself, and the spacing after
                // the last glyph on the line is taken back here.
                lineWidths[cacheStart] -= fonts[cacheCol].glyphOffsetsX[0];
                if (freshPage != 0) {
                    blockWidths[blockIndex] = lineH;
                    measuredWidths[blockIndex] = lineWidths[cacheStart];
                    freshPage = 0;
                } else {
                    int dif = cacheWidth + lineH;
                    blockWidths[blockIndex] += dif;
                    if (blockWidths[blockIndex] > maxHeight) {
                        // This line does not fit on the page, so its height is taken back and it
                        // opens a new page. That page starts in the text just after the previous
                        // line's end and restores the font, palette and argument index this line
                        // began with. A previous line always exists here because the page is not
                        // fresh.
                        blockWidths[blockIndex] -= dif;
                        nextPage();
                        colEnds[blockIndex] = (rowEnds[cacheStart - 1] + 1);
                        blockStarts[blockIndex] = cacheStart;
                        blockWidths[blockIndex] = lineH;
                        measuredWidths[blockIndex] = lineWidths[cacheStart];
                        blockIds2[blockIndex] = curArgIndex;
                        blockAlign[blockIndex] = curCol;
                        padTextC[blockIndex] = curRow;
                    } else if (lineWidths[cacheStart] > measuredWidths[blockIndex]) {
                        measuredWidths[blockIndex] = lineWidths[cacheStart];
                    }
                }
                // A new line is opened only while text remains, so cacheStart ends on the last
                // real line, which drawText and computeBounds read.
                if (i + charLength(text, i) < end - 1) {
                    nextLine();
                    lineWidths[cacheStart] = 0;
                    cellKinds[cacheStart] = cacheCol;
                    savedX = 0;
                }
                if (maxPages < blockIndex) {
                    return i;
                }
                // These keep the font, palette and argument index at the start of the next line,
                // for use if that line moves to a new page.
                curCol = cacheCol;
                curRow = cacheRow;
                curArgIndex = argIndex;
                wrote = 0;
            }
        }
        // This final nextPage leaves blockIndex one past the last filled page. colEnds there marks
        // the end of the text, and blockStarts marks the line after the last one.
        nextPage();
        colEnds[blockIndex] = end;
        blockStarts[blockIndex] = (cacheStart + 1);
        return end;
    }

    /** Draws a run of text at (x, y) and stores the covered rectangle in bounds. */
    private static void computeBounds(Sprite[] fonts, Sprite image, byte[] text, int start, int length, int x, int y) {
        int curX = x;
        int baseY = (y - fonts[cacheCol].glyphOffsetsY[0]);
        int lineH = lineHeight(fonts[cacheCol]);
        int end = start + length;
        for (int i = start; i < end; i += charLength(text, i) + 1) {
            int c = decodeChar(text, i);
            if (c > 32) {
                if (c == 37) {
                    i++;
                    int digit = text[i] & 255;
                    int count = -1;
                    while ((digit >= 48) && (digit <= 57)) {
                        if (count < 0) {
                            count = 0;
                        }
                        count = count * 10;
                        count += digit - 48;
                        i++;
                        digit = text[i] & 255;
                    }
                    if (digit == 110) {
                        int digits = writeDigits(intArgs[argIndex], 10, count);
                        // leading zeros of a padded number are left blank
                        for (int q = 0; q < digits; q++) {
                            if (digitBuffer[q] != 48) {
                                count = 0;
                            }
                            c = Sprite.charMap[digitBuffer[q]] & 255;
                            int count2 = fonts[cacheCol].glyphModules[c] & 255;
                            // count holds the places left in the pad width until the first
                            // non-zero digit sets it to 0. The last place always reaches 1, so 5
                            // at width 3 shows as "  5" and 0 shows as "  0".
                            if (count <= 1) {
                                fonts[cacheCol].drawGlyph(0, c, curX, baseY, 0);
                            }
                            curX += charWidth(fonts[cacheCol], count2) - fonts[cacheCol].glyphOffsetsX[c]
                                    + fonts[cacheCol].glyphOffsetsX[0];
                            count--;
                        }
                        argIndex = (byte) (argIndex + 1);
                    } else if (digit == 105) {
                        if ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                && (text[i + 1] <= 57)) {
                            i++;
                            c = text[i] - 48;
                            while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                    && (text[i + 1] <= 57)) {
                                i++;
                                c = c * 10 + text[i] - 48;
                            }
                        } else {
                            c = intArgs[argIndex];
                            argIndex = (byte) (argIndex + 1);
                        }
                        if ((image != null) && (c < image.frames.length)) {
                            image.paintFrame(c, curX, baseY, 0);
                            int[] Y = getTileRectAt(image, c);
                            curX += Y[2] - Y[0] + fonts[cacheCol].glyphOffsetsX[0];
                        }
                    } else if (digit == 102) {
                        i++;
                        c = text[i] - 48;
                        while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                && (text[i + 1] <= 57)) {
                            i++;
                            c = c * 10 + text[i] - 48;
                        }
                        if (c < fonts.length) {
                            // Shifting baseY by the height difference keeps glyphs of different
                            // fonts bottom-aligned. Switching from height 16 to height 12 moves
                            // baseY down by 4.
                            baseY += lineH - lineHeight(fonts[c]);
                            cacheCol = (byte) c;
                            // A font switch resets the palette to 0, matching cacheRow = 0 in
                            // layoutLines.
                            fonts[c].setPalette(0);
                        }
                        lineH = lineHeight(fonts[cacheCol]);
                    } else if (digit == 112) {
                        i++;
                        c = text[i] - 48;
                        while ((i + 1 < end) && (text[i + 1] != 10) && (text[i + 1] >= 48)
                                && (text[i + 1] <= 57)) {
                            i++;
                            c = c * 10 + text[i] - 48;
                        }
                        if (c < fonts[cacheCol].paletteCount) {
                            fonts[cacheCol].setPalette(c);
                        }
                    } else if (digit == 106) {
                        i++;
                    } else if (digit == 37) {
                        c = Sprite.charMap[digit] & 255;
                        int count2 = fonts[cacheCol].glyphModules[c] & 255;
                        fonts[cacheCol].drawGlyph(0, c, curX, baseY, 0);
                        curX += charWidth(fonts[cacheCol], count2) - fonts[cacheCol].glyphOffsetsX[c] + fonts[cacheCol].glyphOffsetsX[0];
                    }
                    continue;
                }
                if ((c == 92) && ((text[i + 1] & 255) == 110)) {
                    curX = x;
                    i++;
                    continue;
                }
                c = Sprite.charMap[c] & 255;
                int count2 = fonts[cacheCol].glyphModules[c] & 255;
                fonts[cacheCol].drawGlyph(0, c, curX, baseY, 0);
                curX += charWidth(fonts[cacheCol], count2) - fonts[cacheCol].glyphOffsetsX[c] + fonts[cacheCol].glyphOffsetsX[0];
                continue;
            }
            if ((c == 32) || (c == 10)) {
                curX += charWidth(fonts[cacheCol], 0) + fonts[cacheCol].glyphOffsetsX[0];
            }
        }
        bounds[0] = x;
        bounds[1] = y;
        bounds[2] = curX;
        // The height comes from the tallest font layoutLines recorded for the current line, not
        // from the last font drawn.
        bounds[3] = (y + lineHeight(fonts[cellKinds[cacheStart]]));
    }

    private static void nextLine() {
        cacheStart = (cacheStart + 1);
        int size = rowEnds.length;
        // Line arrays grow by 100 entries and keep their contents. The old arrays are dropped
        // before System.gc() so only the copies stay reachable.
        if (cacheStart >= size) {
            new StringBuffer().append("STR TOOLS WARNING: carry buffer is too small, change to ")
                    .append(size + 100).toString();
            int[][] temp = new int[2][size + 100];
            byte[] temp2 = new byte[size + 100];
            for (int i = 0; i < size; i++) {
                temp[0][i] = rowEnds[i];
                temp[1][i] = lineWidths[i];
                temp2[i] = cellKinds[i];
            }
            rowEnds = null;
            lineWidths = null;
            cellKinds = null;
            System.gc();
            rowEnds = temp[0];
            lineWidths = temp[1];
            cellKinds = temp2;
        }
    }

    private static void nextPage() {
        // blockIndex is a byte, so page indices go up to 127.
        blockIndex = (byte) (blockIndex + 1);
        int size = colEnds.length;
        // Page arrays grow by 10 entries, all seven copied together so their indices stay aligned.
        if (blockIndex >= size) {
            new StringBuffer().append("STR TOOLS WARNING: page buffer is too small, change to: ")
                    .append(size + 10).toString();
            int[][] temp = new int[4][size + 10];
            byte[][] temp2 = new byte[3][size + 10];
            for (int i = 0; i < size; i++) {
                temp[0][i] = colEnds[i];
                temp[1][i] = blockStarts[i];
                temp[2][i] = blockWidths[i];
                temp[3][i] = measuredWidths[i];
                temp2[0][i] = blockIds2[i];
                temp2[1][i] = blockAlign[i];
                temp2[2][i] = padTextC[i];
            }
            colEnds = null;
            blockStarts = null;
            blockWidths = null;
            measuredWidths = null;
            blockIds2 = null;
            blockAlign = null;
            padTextC = null;
            System.gc();
            colEnds = temp[0];
            blockStarts = temp[1];
            blockWidths = temp[2];
            measuredWidths = temp[3];
            blockIds2 = temp2[0];
            blockAlign = temp2[1];
            padTextC = temp2[2];
        }
    }

    private static void drawText(Graphics graphics, Sprite[] fonts, Sprite image, byte[] text, int start, int length, int x, int y, int flags) {
        Sprite.setGraphics(graphics);
        // 0x2B combines the MIDP Graphics anchors HCENTER (1), VCENTER (2), RIGHT (8) and BOTTOM
        // (32). Only these need a measured size, so layout runs just for them.
        if ((flags & 0x2B) != 0) {
            // This measures at most the first page within 240 by 432. argIndex is reset afterwards
            // so drawing consumes the same arguments from the start.
            layoutLines(fonts, image, text, start, length, 240, 432, 0);
            argIndex = 0;
            if ((flags & 0x8) != 0) {
                x -= lineWidths[cacheStart];
            } else if ((flags & 0x1) != 0) {
                x -= lineWidths[cacheStart] >> 1;
            }
            if ((flags & 0x20) != 0) {
                y -= lineHeight(fonts[cacheCol]);
            } else if ((flags & 0x2) != 0) {
                y -= lineHeight(fonts[cacheCol]) >> 1;
            }
        }
        computeBounds(fonts, image, text, start, length, x, y);
        if ((drawFlags & 0x1) != 0) {
            int wgf = lineHeight(fonts[cellKinds[cacheStart]]);
            int lwi = lineWidths[cacheStart];
            graphics.setColor(6934259);
            graphics.drawLine(x, y + wgf + (cacheWidth >> 1) - fonts[cacheCol].glyphOffsetsY[0], x + lwi,
                    y + wgf + (cacheWidth >> 1) - fonts[cacheCol].glyphOffsetsY[0]);
        }
    }

    private static int charWidth(Sprite font, int module) {
        int width = font.moduleWidths[module] & 0xff;
        if ((scaleFlags & 1) != 0) {
            // scaleTable[0][0] is a percentage applied when bit 0 of scaleFlags is set. Integer
            // division truncates, so width 7 at 150 gives 10.
            width = width * scaleTable[0][0] / 100;
        }
        return width;
    }

    private static int lineHeight(Sprite font) {
        int height = font.moduleHeights[0] & 0xff;
        if ((scaleFlags & 1) != 0) {
            height = height * scaleTable[0][0] / 100;
        }
        return height;
    }

    private static int measureLine(Sprite font, int frame, int act) {
        int start = getFrameValue2(frame, act);
        int length = getFrameDelta(frame, act, start);
        // Only spaces and line feeds are handled here; '%' escapes and "\n" sequences are measured
        // as plain glyphs. The return value is the last line's width, and lineWidths holds each
        // line's width.
        cacheStart = 0;
        argIndex = 0;
        cacheX = -1;

        byte[] str = frameData2[frame];
        int len = length;
        int p = start;
        byte[] nameBuffer = str;
        Sprite font2 = font;
        Sprite.textHeight = lineHeight(font);
        int count = 0;
        int end = p + len;
        for (int i = p; i < end; i++) {
            int c = decodeChar(nameBuffer, i);
            if (c > 32) {
                int count2 = Sprite.charMap[c] & 255;
                count += charWidth(font2, font2.glyphModules[count2] & 255) - font2.glyphOffsetsX[count2] + font2.glyphOffsetsX[0];
                i += charLength(nameBuffer, i);
            } else if (c == 32) {
                count += charWidth(font2, 0) + font2.glyphOffsetsX[0];
            } else if (c == 10) {
                lineWidths[cacheStart] = count - font2.glyphOffsetsX[0];
                nextLine();
                count = 0;
                Sprite.textHeight += font2.lineSpacing() + Sprite.textHeight;
            }
        }
        lineWidths[cacheStart] = count - font2.glyphOffsetsX[0];
        return lineWidths[cacheStart];
    }

    private static int writeDigits(int value, int radix, int width) {
        // A negative width means use the natural digit count, and a value of 0 still takes one
        // digit.
        if (width < 0) {
            int size = value;
            width = 0;
            while (size >= 1) {
                size /= 10;
                width++;
            }
            if (value == 0) {
                width = 1;
            }
        }
        // Digits fill from right to left. A fixed width pads with digitChars[0] and drops high
        // digits that do not fit, so 1234 at width 2 gives 34.
        for (int i = width; i != 0; i--) {
            digitBuffer[i - 1] = digitChars[value % 10];
            value /= 10;
        }
        return width;
    }

    /** Reads one character, decoding two-byte UTF-8 sequences. */
    private static int decodeChar(byte[] str, int i) {
        // A lead byte of the form 110xxxxx starts a two-byte UTF-8 sequence, so 0xC3 0xA9 gives (3
        // << 6) | 41 = 233. Any other byte, including the lead byte of a longer sequence, is
        // returned as it is.
        if ((str[i] & 224) == 192) {
            return (str[i] & 31) << 6 | str[i + 1] & 63;
        }
        return str[i] & 255;
    }

    /** Number of extra bytes taken by the character at i. */
    private static int charLength(byte[] str, int i) {
        if ((str[i] & 224) == 192) {
            return 1;
        }
        return 0;
    }
}

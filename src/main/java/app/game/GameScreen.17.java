package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends GameCanvas implements SellaNia.TextRenderer, Updatable
{
	private static long lastTickTime;
	static long frameTime;
	private static int[] smallValues = new int[3];
	private static boolean activeFlag = true;
	private static boolean pendingFlag = false;

	static Sprite[] sprites;

	private static int settingLevel = 2;
	private static int settingIndex = 0;
	private static int settingValue;
	private static byte[] auxBytes;
	static Entity[] entities;
	static Entity[] activeEntities;

	static int cameraX2;

	static int cameraY;

	private static byte[] extraBytes;

	static int cameraMode;
	private static int[][] menuItemRects;
	static int[] pixelBuffer;

	private static int angle;

	private static int clipX0;
	private static int clipY0;

	private static int clipWidth;

	private static int clipHeight;
	private static int bufferOffset;
	private static int optionValue;
	static byte[] scriptCode;
	private static int[] scriptOffsets;
	private static byte[] dataBytes;
	private static long[] recordTimes;
	private static int nextScriptBlock;
	static int scriptPos;
	private static int currentLabel;
	private static int blockTicks;
	private static int delayTicks;
	private static short[] chunkSizes;
	private static byte[] fileBuffer;
	private static Image backgroundImage;
	static final String[] texts;
	private static int[] layoutBounds;
	private static int lineCount;

	/**
	 * Replaces the alpha of every pixel with one level taken from a percentage clamped to 0..100,
	 * keeping RGB; for example 50 gives 255 * 50 / 100 = 127. The result is the shared
	 * pixelBuffer, so the next user of that buffer overwrites it.
	 */
	static int[] applyAlpha(int[] image, int width, int height)
	{
		int percent = menuItemRects[1][0];

		int clamped;
		if (percent < 0) {
			clamped = 0;
		} else if (percent > 100) {
			clamped = 100;
		} else {
			clamped = percent;
		}

		final int alpha = 255 * clamped / 100;

		for (int x = 0; x < width; ++x) {
			for (int y = 0; y < height; ++y) {
				final int index = y * width + x;
				pixelBuffer[index] = ((alpha & 255) << 24 | (image[index] & 0xFFFFFF));
			}
		}

		return pixelBuffer;
	}

	/**
	 * Builds a white mask that is transparent everywhere except inside a horizontal band, and
	 * there only on opaque pixels that are not pure black.
	 */
	static void drawAlphaMask(Graphics graphics, int x, int y, int[] image, int width, int height) {
		// The band start is kept in fixed point with 14 fraction bits, so this turns it into whole
		// pixels.
		final int bandStart = menuItemRects[2][0] >> 14;
		final int bandWidth = menuItemRects[2][1];
		int row = 0;
		int index = 0;

		while (row < height) {
			for (int col = 0; col < width; ++col) {
				int alpha = 0;
				if (col > bandStart && col < bandStart + bandWidth) {
					if ((image[index] & 0xFF000000) != 0x0 && (image[index] & 0xFFFFFF) != 0x0) {
						// fades out from the middle of the band towards its edges
						alpha = 255 - (abs(col - (bandStart + (bandWidth >> 1))) << 8) / (bandWidth >> 1);
					}
				}
				pixelBuffer[index] = ((alpha & 255) << 24 | 0xFFFFFF);
				++index;
			}
			++row;
		}
		graphics.drawRGB(pixelBuffer, 0, width, x, y, width, height, true);
	}

	static void drawLayer(Graphics graphics) {
		GameScreen.sprites[menuItemRects[3][2]].setFrame(menuItemRects[3][5]);
		GameScreen.sprites[menuItemRects[3][2]].paint(graphics, menuItemRects[3][3], menuItemRects[3][4], menuItemRects[3][0], menuItemRects[3][1], 0);
	}

	/**
	 * Only four mode values draw anything. Each draws a 10-pixel strip beside the area and then
	 * the area itself, with the two colours swapped between the calls. Any other mode draws
	 * nothing.
	 */
	static void drawEdgeFade(Graphics graphics, final int x, final int y, final int width, final int height) {
		final int mode;
		if ((mode = menuItemRects[13][2]) == 1032)
		{
			drawVerticalGradient(graphics, x + width, y, 10, height, menuItemRects[13][1], menuItemRects[13][0]);
			drawVerticalGradient(graphics, x, y, width, height, menuItemRects[13][0], menuItemRects[13][1]);
			return;
		}
		if (mode == 4112)
		{
			drawVerticalGradient(graphics, x - 10, y, 10, height, menuItemRects[13][0], menuItemRects[13][1]);
			drawVerticalGradient(graphics, x, y, width, height, menuItemRects[13][1], menuItemRects[13][0]);
			return;
		}
		if (mode == 258)
		{
			drawGradientBar(graphics, x, y + height, width, 10, menuItemRects[13][1], menuItemRects[13][0]);
			drawGradientBar(graphics, x, y, width, height, menuItemRects[13][0], menuItemRects[13][1]);
			return;
		}
		if (mode == 16388)
		{
			drawGradientBar(graphics, x, y, width, 10, menuItemRects[13][0], menuItemRects[13][1]);
			drawGradientBar(graphics, x, y, width, height, menuItemRects[13][1], menuItemRects[13][0]);
		}
	}

	/**
	 * Slot 6 of row 11 indexes the next free slot in that same row. A negative slot means none is
	 * left, and then nothing is spawned and the cursor stays put.
	 */
	static void spawnEffect(final int x, final int y) {
		final int next = menuItemRects[11][6];
		final int slot;
		if ((slot = menuItemRects[11][next + 0]) >= 0) {
			// Positions have 14 fraction bits, so x = 3 becomes 49152. The camera offset is cut to
			// whole units so the effect sits on the pixel grid.
			setObjectPosition(slot, (x << 14) + (cameraX2 >> 14 << 14), (y << 14) + (GameScreen.cameraY >> 14 << 14));
			++menuItemRects[11][6];
		}
	}

	/**
	 * Per channel the result is t + s * t / 64, capped at 255. For example s = 64 and t = 100 give
	 * 200, and s = 32 gives 150. The alpha byte of the result is always zero. Returns the index
	 * after the row so the caller can continue from it.
	 */
	private static int blendRow(final int[] source, int sourceIndex, final int[] target, int targetIndex, int count) {
		--count;
		while (count >= 0) {
			final int sourcePixel = source[sourceIndex];
			final int targetPixel = target[targetIndex];
			final int sourceRed = sourcePixel >> 16 & 255;
			final int sourceGreen = sourcePixel >> 8 & 255;
			final int sourceBlue = sourcePixel & 255;
			final int targetRed = targetPixel >> 16 & 255;
			final int targetGreen = targetPixel >> 8 & 255;
			final int targetBlue = targetPixel & 255;
			int red;
			if ((red = (sourceRed * targetRed >> 6) + targetRed) > 255) {
				red = 255;
			}
			final int redBits = red << 16;
			int green;
			if ((green = (sourceGreen * targetGreen >> 6) + targetGreen) > 255) {
				green = 255;
			}
			final int greenBits = green << 8;
			int blue;
			if ((blue = (sourceBlue * targetBlue >> 6) + targetBlue) > 255) {
				blue = 255;
			}
			target[targetIndex] = (redBits | greenBits | blue);
			++sourceIndex;
			++targetIndex;
			--count;
		}
		return targetIndex;
	}

	// Adds one row of source pixels onto the target with saturation; a non-zero tint
	// first shifts coloured pixels from blue towards red.
	private static int applyAddBlend(final int[] source, int sourceIndex, final int sourceStep, final int[] target, int targetIndex, final int count, final int tint) {
		for (int i = count - 1; i >= 0; i--) {
			final int sourcePixel = source[sourceIndex];
			final int targetPixel = target[targetIndex];
			// Channels stay in place rather than being shifted down, so the caps below are
			// 0xFF0000, 0xFF00 and 0xFF.
			int red = sourcePixel & 0xff0000;
			final int green = sourcePixel & 0xff00;
			int blue = sourcePixel & 0xff;
			if (tint != 0 && (red != 0 || green != 0) && blue != 0) {
				if ((red += tint << 16) > 16711680) {
					red = 16711680;
				}
				if ((blue -= tint) < 0) {
					blue = 0;
				}
			}
			int redSum;
			if ((redSum = red + (targetPixel & 0xff0000)) > 16711680) {
				redSum = 16711680;
			}
			int greenSum;
			if ((greenSum = green + (targetPixel & 0xff00)) > 65280) {
				greenSum = 65280;
			}
			int blueSum;
			if ((blueSum = blue + (targetPixel & 0xff)) > 255) {
				blueSum = 255;
			}
			target[targetIndex] = redSum | greenSum | blueSum;
			sourceIndex += sourceStep;
			targetIndex++;
		}
		return targetIndex;
	}

	static void drawBlended(final Graphics graphics, int x, int y, final int[] image, final int width, final int height, final int transform) {
		int skipX = 0;
		int skipY = 0;
		int drawWidth = width;
		int drawHeight = height;
		final int clipX = graphics.getClipX();
		final int clipY = graphics.getClipY();
		final int clipWidth = graphics.getClipWidth();
		final int clipHeight = graphics.getClipHeight();
		int tint = 0;

		// With camera bit 0x100 set, the tint comes from a percentage: 50 gives 127, and anything
		// above 100 is capped at 255.
		if ((GameScreen.cameraMode & 0x100) != 0x0 && (tint = 255 * menuItemRects[8][0] / 100) > 255) {
			tint = 255;
		}
		// Transform bit 0x4 is a quarter turn, so width and height swap. Bits 0x1 and 0x2 pick the
		// mirrored scan direction.
		if ((transform & 0x4) != 0x0) {
			drawWidth = drawHeight;
			drawHeight = width;
		}
		int visibleWidth = drawWidth;
		int visibleHeight = drawHeight;

		if (y + visibleHeight > clipHeight + clipY) {
			visibleHeight = clipHeight + clipY - y;
		}
		if (x + visibleWidth > clipWidth + clipX) {
			visibleWidth = clipWidth + clipX - x;
		}
		if (x < clipX) {
			skipX = clipX - x;
			visibleWidth = drawWidth - skipX;
			x = 0;
		}
		if (y < clipY) {
			skipY = clipY - y;
			visibleHeight = drawHeight - skipY;
			y = 0;
		}

		if (drawWidth <= 0) return;
		if (drawHeight <= 0) return;

		((Image)null).getRGB(pixelBuffer, 0, visibleWidth, x, y, visibleWidth, visibleHeight);
		// The visible part was read packed at visibleWidth per row. This spreads it into the full
		// drawWidth layout at (skipX, skipY). Going from the last row back means no row is
		// overwritten before it has been copied, because every destination lies at or after its
		// source.
		if (visibleWidth != drawWidth || visibleHeight != drawHeight) {
			for (int row = visibleHeight - 1; row >= 0; --row) {
				System.arraycopy(pixelBuffer, row * visibleWidth, pixelBuffer, skipX + (row + skipY) * drawWidth, visibleWidth);
			}
		}
		int targetIndex = 0;
		if ((transform & 0x4) != 0x0) {
			int start = 0;
			int end = drawHeight;
			int step = 1;
			if ((transform & 0x1) != 0x0) {
				start = drawHeight - 1;
				end = -1;
				step = -1;
			}
			for (int line = start; line != end; line += step) {
				final int sourceIndex;
				if ((transform & 0x2) != 0x0) {
					sourceIndex = line;
				}
				else {
					sourceIndex = line + (drawWidth - 1) * drawHeight;
				}
				int next = 0;
				// Both blend bits may be set. The multiply blend then runs on top of the additive
				// result in the same row.
				if ((GameScreen.cameraMode & 0x10) != 0x0) {
					if ((transform & 0x2) != 0x0) {
						next = applyAddBlend(image, sourceIndex, drawHeight, pixelBuffer, targetIndex, drawWidth, tint);
					}
					else {
						next = applyAddBlend(image, sourceIndex, -drawHeight, pixelBuffer, targetIndex, drawWidth, tint);
					}
				}
				if ((GameScreen.cameraMode & 0x20) != 0x0) {
					next = blendRow(image, sourceIndex, pixelBuffer, targetIndex, drawWidth);
				}
				targetIndex = next;
			}
		}
		else {
			int start = 0;
			int end = drawHeight;
			int step = 1;
			if ((transform & 0x2) != 0x0) {
				start = drawHeight - 1;
				end = -1;
				step = -1;
			}
			for (int line = start; line != end; line += step) {
				final int rowStart = line * width;
				int next = 0;
				if ((GameScreen.cameraMode & 0x10) != 0x0) {
					if ((transform & 0x1) != 0x0) {
						next = applyAddBlend(image, rowStart + drawWidth - 1, -1, pixelBuffer, targetIndex, drawWidth, tint);
					}
					else {
						next = applyAddBlend(image, rowStart, 1, pixelBuffer, targetIndex, drawWidth, tint);
					}
				}
				if ((GameScreen.cameraMode & 0x20) != 0x0) {
					next = blendRow(image, rowStart, pixelBuffer, targetIndex, drawWidth);
				}
				targetIndex = next;
			}
		}
		// processAlpha is false because both blend functions leave the alpha byte at zero.
		graphics.drawRGB(pixelBuffer, 0, drawWidth, x - skipX, y - skipY, drawWidth, drawHeight, false);
	}

	/**
	 * pixelBuffer is used as three blocks of bufferOffset ints: block 0 is blur scratch, block 1
	 * is a copy of the background and block 2 is the output. Each block has 4 spare rows beyond
	 * clipHeight, and the vertical pass in drawGlow reads one of them. For example, a 100 x 20
	 * area gives clipWidth 130, clipHeight 24 and bufferOffset 130 * 28 = 3640, so the buffer
	 * needs at least 10920 ints.
	 */
	private static void loadBounds() {
		final int[] bounds = layoutBounds;
		optionValue = lineCount;
		final int left = bounds[0];
		final int top = bounds[1];
		final int width = bounds[2] - bounds[0];
		final int height = bounds[3] - bounds[1];
		clipX0 = left - 15;
		clipY0 = top - 2;
		clipWidth = width + 30;
		clipHeight = height + 4;
		bufferOffset = clipWidth * (clipHeight + 4);
		for (int i = 0; i < bufferOffset * 3; ++i) {
			pixelBuffer[i] = 0;
		}
		backgroundImage.getRGB(pixelBuffer, bufferOffset, clipWidth, clipX0, clipY0, clipWidth, clipHeight);
	}

	private static int computeWaveY(final int speed, final int min, final int max) {
		// speed is the number of full turns per 1000 units of angle. sin of 90 minus the angle is
		// the cosine, and the >> 8 treats it as fixed point with 8 fraction bits.
		final int degrees = angle * 360 * speed / 1000;
		final int cosine = sin(90 - degrees % 360);
		final int halfRange = max - min >> 1;
		return min + halfRange + (halfRange * cosine >> 8);
	}

	private static void drawGlow(final Graphics graphics) {
		// An option value of 2 or more turns the glow off. angle then stops advancing, so the glow
		// resumes its wave where it stopped.
		if (optionValue >= 2) {
			return;
		}
		angle += (int) frameTime;
		final int horizontalBlur = computeWaveY(2, 4, 112);
		final int verticalBlur = computeWaveY(1, 4, 64);
		final int glowStrength = computeWaveY(1, 16, 72);
		final int left = clipX0;
		final int top = clipY0;
		final int width = clipWidth;
		final int height = clipHeight;
		try {
			final int outputOffset = bufferOffset << 1;
			int redBlue = 0;
			int green = 0;
			if (clipWidth * clipHeight <= pixelBuffer.length) {
				// horizontal blur of the bright parts of the source, both directions
				for (int row = 0; row < clipHeight; ++row) {
					final int rowStart = row * clipWidth;
					final int sourceStart = rowStart + bufferOffset;
					for (int col = clipWidth - 1; col >= 0; --col) {
						final int pixel = pixelBuffer[sourceStart + col];
						int pixelRedBlue = pixel & 0xff00ff;
						int pixelGreen = pixel & 0xff00;
						// Pixels above these thresholds in every channel are zeroed before
						// blurring, so they add no glow of their own.
						if (pixelRedBlue > 11272192 && pixelGreen > 26624 && (pixel & 0xff) > 2) {
							pixelRedBlue = 0;
							pixelGreen = 0;
						}
						// Red and blue share one int so a single multiply blurs both. The weight
						// is out of 128: new = pixel + (previous - pixel) * w / 128, so w = 64
						// lands halfway.
						redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * horizontalBlur >> 7) & 0xff00ff;
						green = pixelGreen + ((green - pixelGreen) * horizontalBlur >> 7) & 0xff00;
						pixelBuffer[rowStart + col] = redBlue | green;
					}
					for (int col = 0; col < clipWidth; ++col) {
						final int pixel = pixelBuffer[rowStart + col];
						final int pixelRedBlue = pixel & 0xff00ff;
						final int pixelGreen = pixel & 0xff00;
						redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * horizontalBlur >> 7) & 0xff00ff;
						green = pixelGreen + ((green - pixelGreen) * horizontalBlur >> 7) & 0xff00;
						pixelBuffer[rowStart + col] = redBlue | green;
					}
				}
				// vertical blur, both directions
				for (int col = 0; col < clipWidth; ++col) {
					int index = col;
					for (int row = clipHeight - 1; row >= 0; --row) {
						final int pixel = pixelBuffer[index];
						final int pixelRedBlue = pixel & 0xff00ff;
						final int pixelGreen = pixel & 0xff00;
						redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * verticalBlur >> 7) & 0xff00ff;
						green = pixelGreen + ((green - pixelGreen) * verticalBlur >> 7) & 0xff00;
						pixelBuffer[index] = redBlue | green;
						index += clipWidth;
					}
					for (int row = 0; row < clipHeight; ++row) {
						final int pixel = pixelBuffer[index];
						final int pixelRedBlue = pixel & 0xff00ff;
						final int pixelGreen = pixel & 0xff00;
						redBlue = pixelRedBlue + ((redBlue - pixelRedBlue) * verticalBlur >> 7) & 0xff00ff;
						green = pixelGreen + ((green - pixelGreen) * verticalBlur >> 7) & 0xff00;
						pixelBuffer[index] = redBlue | green;
						index -= clipWidth;
					}
				}
				// add the scaled glow onto the source into the output block
				final int glowScale = glowStrength * glowStrength >> 3;
				for (int row = 0; row < clipHeight; ++row) {
					final int rowStart = row * clipWidth;
					final int sourceStart = rowStart + bufferOffset;
					final int outputStart = rowStart + outputOffset;
					for (int col = clipWidth - 1; col >= 0; --col) {
						final int glow = pixelBuffer[rowStart + col];
						final int source = pixelBuffer[sourceStart + col];
						final int glowRed = (glow >> 16 & 0xff) * glowScale >> 8 << 16;
						final int glowGreen = (glow >> 8 & 0xff) * glowScale >> 8 << 8;
						final int glowBlue = (glow & 0xff) * glowScale >> 8;
						int redSum;
						if ((redSum = glowRed + (source & 0xff0000)) > 16711680) {
							redSum = 16711680;
						}
						int greenSum;
						if ((greenSum = glowGreen + (source & 0xff00)) > 65280) {
							greenSum = 65280;
						}
						int blueSum;
						if ((blueSum = glowBlue + (source & 0xff)) > 255) {
							blueSum = 255;
						}
						pixelBuffer[outputStart + col] = redSum | greenSum | blueSum;
					}
				}
			}
			graphics.drawRGB(pixelBuffer, bufferOffset << 1, width, left, top, width, height, false);
		}
		catch (Exception e) {
			// drawing errors are ignored
		}
	}

	/**
	 * This is the counting pass. Records start with a code byte in 101..199. Code 101 has a
	 * two-byte id, then a length byte and length bytes of data, and its first data byte set to 1
	 * marks it as flagged. Other codes have a length byte followed by length byte pairs. On the
	 * first byte outside that range, the offset is stepped back so that byte is left for the
	 * caller.
	 */
	private static int countEntries(final byte[] data, int offset, final int[] counts, final boolean secondList) {
		boolean scanning = true;
		while (scanning && offset < data.length) {
			int code;
			// Counter slots: 0 counts all 101 records, 1 and 2 count records per list, 4 holds
			// script bytes including two header bytes per instruction, and 5 counts flagged
			// records.
			if ((code = data[offset++] & 0xFF) >= 101 && code < 200) {
				if (code == 101) {
					offset += 2;
				}
				final int length = data[offset++] & 0xFF;
				switch (code) {
					case 101: {
						++counts[0];
						if (secondList) {
							++counts[1];
						}
						else {
							++counts[2];
						}
						if (data[offset] == 1) {
							++counts[5];
						}
						offset += length;
						continue;
					}
					default:
					{
						counts[4] += (length << 1) + 2;
						offset += length << 1;
						continue;
					}
				}
			}
			scanning = false;
			--offset;
		}
		return offset;
	}

	/**
	 * Must run between countEntries and parseEntries. The counters are reset here because
	 * parseEntries reuses them as write cursors.
	 */
	private static void allocateTables(final int[] counts) {
		GameScreen.scriptCode = new byte[counts[4]];
		GameScreen.scriptOffsets = new int[counts[0]];
		GameScreen.dataBytes = new byte[counts[0]];
		// Ten saved states, matching the depth limit in pushState.
		GameScreen.recordTimes = new long[10];
		GameScreen.nextScriptBlock = -1;
		final int flagCount = counts[5];
		GameScreen.chunkSizes = new short[flagCount];
		GameScreen.fileBuffer = new byte[flagCount];
		for (int i = 0; i < flagCount; ++i) {
			// -1 marks a flag slot that parseEntries has not filled yet.
			GameScreen.chunkSizes[i] = -1;
		}
		if (flagCount >= 64) {
			new StringBuffer().append("WARNING max flags number reached! Please, upgrade GameSavesDefs.k_MAX_LEVEL_FLAGS. Current flags: ").append(flagCount).toString();
		}
		for (int i = 0; i < 6; ++i) {
			counts[i] = 0;
		}
		GameScreen.delayTicks = -1;
	}

	/**
	 * Each entry is {id, record index}. Codes 110 and up append to the script of the most recent
	 * 101 record, so one must come first. dataBytes holds each record's instruction count.
	 */
	private static int parseEntries(final byte[] data, int offset, final int[] counts, final boolean secondList, final int[][][] entries) {
		if (data != null) {
			boolean scanning = true;
			while (scanning && offset < data.length) {
				int code;
				if ((code = data[offset++] & 0xFF) >= 101 && code < 200) {
					short id = 0;
					if (code == 101) {
						id = readShort(data, offset);
						offset += 2;
					}
					final int length = data[offset++] & 0xFF;
					switch (code) {
						case 101: {
							if (secondList) {
								entries[1][counts[1]][0] = id;
								entries[1][counts[1]++][1] = counts[0];
							}
							else {
								entries[0][counts[2]][0] = id;
								entries[0][counts[2]++][1] = counts[0];
							}
							if (data[offset] == 1) {
								// Flagged records store their record index, together with the byte
								// that follows the flag.
								GameScreen.chunkSizes[counts[5]] = (short)counts[0];
								GameScreen.fileBuffer[counts[5]] = data[offset + 1];
								++counts[5];
							}
							GameScreen.scriptOffsets[counts[0]] = counts[4];
							dataBytes[counts[0]++] = 0;
							offset += length;
							continue;
						}
						default: {
							if (code >= 110) {
								++dataBytes[counts[0] - 1];
								scriptCode[counts[4]++] = (byte)code;
								scriptCode[counts[4]++] = (byte)length;
								for (int i = 0; i < length << 1; ++i) {
									scriptCode[counts[4]++] = data[offset++];
								}
								continue;
							}
							scanning = false;
							continue;
						}
					}
				}
				scanning = false;
				--offset;
			}
		}
		return offset;
	}

	/**
	 * Packs scriptPos into the high 32 bits and blockTicks and currentLabel into 16 bits each. For
	 * example 5, 3 and 7 give 0x0000000500030007. Once ten states are saved, further pushes are
	 * dropped.
	 */
	private static void pushState() {
		if (GameScreen.nextScriptBlock < 9) {
			++GameScreen.nextScriptBlock;
			recordTimes[GameScreen.nextScriptBlock] = (long)scriptPos << 32 | (blockTicks & 0xFFFF) << 16 | (currentLabel & 0xFFFF);
		}
	}

	/**
	 * Unwinds saved states while the current block has no ticks left. It stops at the first
	 * restored state with ticks remaining, or when the stack is empty (index -1).
	 */
	private static void popState() {
		while (GameScreen.nextScriptBlock >= 0 && blockTicks == 0) {
			scriptPos = (int)(recordTimes[GameScreen.nextScriptBlock] >> 32);
			blockTicks = (int)(recordTimes[GameScreen.nextScriptBlock] >> 16 & 0xFFFFL);
			currentLabel = (int)(recordTimes[GameScreen.nextScriptBlock] & 0xFFFFL);
			--GameScreen.nextScriptBlock;
		}
	}
}

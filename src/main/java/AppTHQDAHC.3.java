import java.io.DataInputStream;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

public class AppTHQDAHC extends MIDlet implements PlayerListener, Runnable {
	public static AppTHQDAHC midlet;

	public static Graphics graphics;

	public static int screenHeight;

	private static final byte[] buffer = new byte[10];
	private static boolean enabled = true;
	private static boolean paused4;
	public static int[] counters;

	public static final byte[] audioData;
	public static DataInputStream audioStream = null;

	public static int audioMask;
	public static int audioIndex;
	public static int index;
	public static int[] channelRates;
	private static boolean ready;
	private static byte[][] frameData;
	private static byte[][] frameDataB;
	private static byte[][] frameDataC;
	private static Image[] frameImages;
	private static byte[] mapData;
	private static int bonusTimer;
	private static boolean paused;
	private static byte[] pixels;
	private static int cursorX2;
	private static int cursorY2;
	private static boolean dirtyFlag;
	private static byte[][] GLYPH_TILE_INDEX;
	private static short[][] GLYPH_RANGES;
	private static byte[][] GLYPH_TILE_INDEX2;
	private static short[][] GLYPH_RANGES2;
	private static byte[][] fontTable;
	private static byte[][] FONTS_LIB3;
	private static short[][] FONTS_LIB2;
	private static Font[] LIB_FONTS;
	public static String message;
	public static int counter;
	private static long startTime;
	private static long lastTime;

	public static int[][] layerTable;
	public static int[] levelScores;
	private static int step;
	private static short[] actorAngles;
	public static int currentStage;
	public static int itemCount2;
	private static long timestamp;

	private static int[] angleTable;
	private static int[] workTable;
	private static int[] auxTable;
	private static int[] tempTable;
	public static boolean busy;
	public static byte[] buildingType;
	public static int itemCount;

	public static final int getPartOffsetX(int part) {
        return frameData[part][6] & 0xFF;
     }

    public static final int getPartOffsetY(int part) {
        return frameData[part][7] & 0xFF;
     }

    public static final Image getImage(int group, int slot) {
        int imageIndex = getPartIndex(group, slot);
        return frameImages[imageIndex];
     }

    public static final void loadOutfits() {
		DataInputStream stream;
		// Any exception ends loading silently, leaving the tables filled only up to that point.
		try {
			stream = new DataInputStream(midlet.getClass().getResourceAsStream("/outfits"));
			stream.skipBytes(3);
			bonusTimer = stream.readUnsignedShort();
			frameDataB = new byte[bonusTimer][];
			mapData = new byte[bonusTimer];
			frameImages = new Image[bonusTimer];

			// Image slot headers
			for (int slot = 0; slot < bonusTimer; slot++) {
				// Bytes 2..4 come from the file: flags, then the big-endian group read by
				// getImageGroup. Bytes 0, 1 and 5 are filled from the group header below, which
				// must happen before decodeImage uses them.
				byte[] slotInfo = new byte[3 + 3];
				readFullyInto(stream, slotInfo, 2, 3);
				frameDataB[slot] = slotInfo;
			}

            // Part groups
			int entryCount = stream.readUnsignedShort();
			for (int entry = 0; entry < entryCount; entry++) {
				byte[] header;
				readFullyInto(stream, header = new byte[9], 0, 9);

				int tileCount;
				byte[] tileList = new byte[(tileCount = stream.readByte() & 255) << 2];
				readFullyInto(stream, tileList, 0, tileCount << 2);
				int pairCount;
				byte[] pairList = new byte[(pairCount = stream.readUnsignedShort()) << 1];
				readFullyInto(stream, pairList, 0, pairCount << 1);
				// Block layout: 9 header bytes, the tile count at byte 9, four bytes per tile from
				// byte 10, a big-endian slot count, then two bytes per slot index. With 3 tiles
				// and 2 slots that is 10 + 12 + 2 + 4 = 28 bytes. getPartCount and getPartIndex
				// rely on this layout.
				byte[] frameBlock = new byte[10 + (tileCount << 2) + 2 + (pairCount << 1)];
				frameData[entry] = frameBlock;
				System.arraycopy(header, 0, frameBlock, 0, 9);
				frameBlock[9] = (byte) tileCount;
				System.arraycopy(tileList, 0, frameBlock, 10, tileCount << 2);
				frameBlock[10 + (tileCount << 2)] = (byte) (pairCount >> 8);
				frameBlock[10 + (tileCount << 2) + 1] = (byte) pairCount;
				System.arraycopy(pairList, 0, frameBlock, 10 + (tileCount << 2) + 2, pairCount << 1);
				int imageCount = getPartCount(entry);

				// Copy the group's settings into each of its image slots
				for (int part = 0; part < imageCount; part++) {
					int imageSlot = getPartIndex(entry, part);
					frameDataB[imageSlot][0] = header[0];
					frameDataB[imageSlot][1] = header[1];
					frameDataB[imageSlot][5] = header[8];
				}
			}

			int sizeCount;
			frameDataC = new byte[sizeCount = stream.readUnsignedShort()][];
			for (int slot = 0; slot < sizeCount; slot++) {
				// Palette, three bytes per entry
				byte[] chunk;
				// A count of 16 reads 48 bytes.
				readFullyInto(stream, chunk = new byte[stream.readUnsignedShort() * 3], 0, chunk.length);
				frameDataC[slot] = chunk;
			}

			stream.close();
		} catch (Exception ex) {
		}
	}

	public static final int countPendingImages() {
		int count = 0;

        // Clear mapData
		for (int n = 0; n < bonusTimer; n++) {
			mapData[n] = 0;
        }

        // Mark the image slots of all needed groups
		for (int group = 0; group < 83; group++) {
			if (isNeeded(group)) {
				int partCount = getPartCount(group);
				for (int p = 0; p < partCount; p++) {
					int slot = getPartIndex(group, p);
					mapData[slot] = 1;
                }
            }
        }

		// Slots not needed drop their image. The count is the needed slots still without one.
		for (int n = 0; n < bonusTimer; n++) {
			if (mapData[n] == 0)  {
				// Release images that are no longer needed
				frameImages[n] = null;
			} else if (frameImages[n] == null) {
				count++;
            }
        }

        // Restart loading from the first slot
		audioIndex = 0;
		// Restarting at slot 0 with this flag set makes the next pass treat the first group's
		// pixel block as unread.
		paused = true;

		return count;
     }

	public static final boolean finishImageLoading() {
		// Decodes at most one image per call, so loading can be spread over frames. Returns true
		// once every slot has been walked and the stream is closed.
		for (boolean loaded = false; audioIndex < bonusTimer && !loaded;) {
			loaded = loadNextImageEntry();
		}

		if (audioIndex == bonusTimer) {
			try {
				audioStream.close();
			} catch (Exception e) {
			}
			audioStream = null;

			return true;
		}

		return false;
	}

	public static byte[] transformPixels(byte[] src, int srcWidth, int srcHeight, int dstWidth, int dstHeight, int mode) {
		if (mode == 0) {
			// Mode 0 returns src itself, not a copy.
			return src;
		}

        // Rotate the image when required
		byte[] dst;
		dst = new byte[srcWidth * srcHeight];
		// The low two bits rotate by quarter turns. For 1 and 3, pass dstWidth = srcHeight and
		// dstHeight = srcWidth. With a 2-wide, 3-high source, mode 1 moves the top-left pixel to
		// (2-0-1)*3+0 = 3, the bottom-left of the 3x2 result, a counter-clockwise turn. Mode 3
		// moves it to the top-right.
		switch (mode & 3) {
		case 1:
			for (int row = 0; row < srcHeight; row++) {
				for (int col = 0; col < srcWidth; col++) {
					// row = Y, col = X
					dst[(dstHeight - col - 1) * dstWidth + row] =
					    src[row * srcWidth + col];
				}
			}
			break;

		case 2:
			for (int row = 0; row < srcHeight; row++) {
				for (int col = 0; col < srcWidth; col++) {
					dst[(srcHeight - row - 1) * srcWidth + (srcWidth - col - 1)] =
					    src[row * srcWidth + col];
				}
			}
			break;

		case 3:
			for (int row = 0; row < srcHeight; row++) {
				for (int col = 0; col < srcWidth; col++) {
					dst[col * dstWidth + (dstWidth - row - 1)] =
					    src[row * srcWidth + col];
				}
			}
			break;

		default:
			System.arraycopy(src, 0, dst, 0, srcWidth * srcHeight);
			break;
		}

		// Flip vertically when required
		if ((mode & 8) != 0) {
			// Flips run after rotation, vertical (bit 8) before horizontal (bit 4).
			int half = dstHeight >> 1;
			for (int col = 0; col < dstWidth; col++) {
				for (int row = 0; row < half; row++) {
					int idxA = row * dstWidth + col;
					int idxB = (dstHeight - row - 1) * dstWidth + col;
					byte tmp = dst[idxA];
					dst[idxA] = dst[idxB];
					dst[idxB] = tmp;
				}
			}
		}

		// Mirror horizontally when required
		if ((mode & 4) != 0) {
			int half = dstWidth >> 1;
			for (int row = 0; row < dstHeight; row++) {
				for (int col = 0; col < half; col++) {
					int idxA = row * dstWidth + col;
					int idxB = row * dstWidth + dstWidth - col - 1;
					byte tmp = dst[idxA];
					dst[idxA] = dst[idxB];
					dst[idxB] = tmp;
				}
			}
		}

		return dst;
	}

	private static boolean loadNextImageEntry() {
		boolean loaded = false;
		try {
			if (audioStream == null) {
				audioStream = new DataInputStream(midlet.getClass().getResourceAsStream("/images"));
				audioStream.skipBytes(5);
			}

            // Compare group for current image with group from previous image
			int group = getImageGroup(audioIndex);
			if (audioIndex != 0 && group != getImageGroup(audioIndex - 1)) {
                // Changed group

				// The pixel buffer no longer holds this group's data
				dirtyFlag = false;

				// Skip the previous group's data if it was never read
				if (paused) {
                    // The previous group's pixel block was never read, so width*height bytes are
                    // skipped to keep the stream on the next group's block.
                    int size = readImageSize();
					audioStream.skipBytes(size);
                }

                // The new group's data is still unread
				paused = true;
            }

            // Check whether this group's pixels are already in the buffer
			boolean sibling = findLoadedSibling(group, audioIndex);

            // Decode the image if it is needed and not loaded yet
			if (mapData[audioIndex] == 1 && frameImages[audioIndex] == null) {
				paused = false;

                frameImages[audioIndex] = loadImage(sibling);
    			loaded = true;
            }
		} catch (Exception ex) {
		}
		// Advances even after an exception, so a failing slot is passed over rather than retried.
		audioIndex++;

		return loaded;
	}
 
    private static boolean isExcluded(int value) {
		if (channelRates != null) {
            for (int n = channelRates.length - 1; n >= 0; n--) {
				if (channelRates[n] == value) {
					return true;
                }
            }
		}
		return false;
     }

    private static boolean isNeeded(int group) {
		// A group is needed when it has a sprite and either its flag mask meets audioMask or it is
		// listed in channelRates.
		if (hasSprite(group) && ((getFlagMask(6, group, 0) & audioMask) != 0 || isExcluded(group))) {
			return true;
        }

		return false;
     }

	private static boolean findLoadedSibling(int group, int slot) {
		// Slots of one group share one pixel block. The buffer is reused only when it was filled
		// for this group and an earlier slot of the group already has an image.
		if (dirtyFlag && slot > 0 && group == getImageGroup(slot - 1)) {
			// Found image in current group, so it is loaded
			if (frameImages[slot - 1] != null) {
				return true;
            }

			// Continue search
			return findLoadedSibling(group, slot - 1);
        }

		return false;
     }

    private static int getImageGroup(int slot) {
        byte[] data = frameDataB[slot];
		return ((data[3] & 255) << 8) | (data[4] & 255);
    }

    private static int getPartCount(int group) {
        byte[] data = frameData[group];
        int offset = 10 + ((data[9] & 255) << 2);
        return ((data[offset    ] & 255) << 8)
			|   (data[offset + 1] & 255);
    }

    private static int getPartIndex(int group, int part) {
        byte[] data = frameData[group];
        int offset = 10 + ((data[9] & 255) << 2);
		// Part numbers wrap modulo the group's slot count, so part 6 of a 4-slot group reads entry
		// 2, at 10 + 4*tileCount + 2 + 2*2. A group with zero slots throws ArithmeticException
		// here.
		offset +=      2 + ((part % (((data[offset] & 255) << 8) | (data[offset + 1] & 255))) << 1);
		return ((data[offset] & 255) << 8) | (data[offset + 1] & 255);
     }

    private static int readImageSize() throws Exception {
		cursorX2 = AppTHQDAHC.audioStream.readUnsignedShort();
		cursorY2 = AppTHQDAHC.audioStream.readUnsignedShort();
		return cursorX2 * cursorY2;
    }

	private static Image loadImage(boolean sibling) throws Exception {
		Image image = null;

        // Lazy-load image
		image = decodeImage(sibling);
		counters[1]++;

		return image;
	}
    
    private static final Image decodeImage(boolean sibling) throws Exception {
		byte[] data = frameDataB[audioIndex];

        // Get image settings
		int width = ((data[0] & 255) << 8) | (data[1] & 255);
        int flags = data[2] & 255;
		if (!sibling) {
            cursorX2 = AppTHQDAHC.audioStream.readUnsignedShort();
            cursorY2 = AppTHQDAHC.audioStream.readUnsignedShort();
			dirtyFlag = true;
            // Pixels are read into the shared audioData array, overwriting what it held.
            pixels = audioData;
            readFullyInto(audioStream, pixels, 0, cursorX2 * cursorY2);
        }
        byte[] palette = frameDataC[width];
		Image image = null;
		// The byte is read unsigned, so only a zero builds the image. Otherwise null is returned
		// after the pixels have been consumed.
		if ((data[5] & 255) <= 0) {
            image =
			    AppTHQDAHC.createImage(pixels, cursorX2, cursorY2, palette, null, flags);
		}

		return image;
	}

	private static final void drawPart(Graphics g, int sprite, byte[] part, int x, int y, int frame) {
		x += part[4];
		y += part[5];
		final int w = part[6] & 0xFF;
		final int h = part[7] & 0xFF;
		final byte transformation = part[2];

		// number of animation frames
		final int partCount = (part[9] & 255);
		// non-zero: draw a layer instead
		int image = (part[8] & 0xff);

		if (image > 0) {
			drawLayer(image, g, x, y, w, h, frame);
			return;
		}

		// 0x83 gives 30 ticks per frame and 0x05 gives 5. A value of 0 or 0x80 with frames present
		// divides by zero below.
		byte timeScale = part[3];
		int timeScaleVal;

		// high bit scales the frame duration by ten
		if ((timeScale & 128) != 0) {
			timeScaleVal = ((timeScale & 127) * 10);
		} else {
			timeScaleVal = (timeScale & 127);
		}

		int imageSlot = frame;
		byte isRaw = 0;
		// Frame 47 at 10 ticks over 3 frames picks (47/10)%3 = 1, the entry at byte 14. Each entry
		// is slot, tint, dx, dy. With no frames, the frame argument itself is the image slot.
		if (partCount > 0) {
			// entry of the current animation frame
			int parts = 10 + (((frame / timeScaleVal) % partCount) << 2);

			isRaw = part[parts + 1];
			x += part[parts + 2];
			y += part[parts + 3];
			imageSlot = part[parts] & 0xff;
        }
		Image base = null;

		boolean oversized = true;
		// Only blocks with fewer than two image slots can be oversized. A block is 10 + 4*frames +
		// 2 + 2*slots bytes, so this test holds once 2*slots exceeds 3.
		if (part.length > 10 + (partCount << 2) + 2 + 3) {
			oversized = false;
		} else {
			base = getImage(sprite, 0);
			int baseW = base.getWidth();
			int baseH = base.getHeight();
			// The cell path is taken only when the box is set and slot 0's image fits it in
			// neither orientation.
			if (w == 0 || h == 0 || (baseW <= w && baseH <= h) || (baseH <= w && baseW <= h)) {
				oversized = false;
			} else {
				oversized = true;
			}
		}

		// drawCell takes a top-left corner, so the Graphics anchor bits (8 right, 1 horizontal
		// centre, 32 bottom, 2 vertical centre) are applied by hand.
		if (oversized) {
			// apply the anchor to the cell's box
			if ((transformation & 8) > 0) {
				x -= w;
			} else if ((transformation & 1) > 0) {
				x -= (w >> 1);
			}
			if ((transformation & 32) > 0) {
				y -= h;
			} else if ((transformation & 2) > 0) {
				y -= (h >> 1);
			}

			drawCell(g, x, y, w, h, base, imageSlot, isRaw);
		} else {
			Image image1 = getImage(sprite, imageSlot);

			if (isRaw == 0) {
				// just put the image
				g.drawImage(image1, x, y, transformation);
			} else {
				drawTintedImage(g, image1, x, y, transformation, isRaw);
			}
		}
	}

    public static final Font getDefaultFont() {
		return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
     }

	public static final int drawText(int fontId, String str, int x, int y, int anchor) {
		return drawStringAt(fontId, graphics, str, x, y, anchor);
     }

	public static final int drawTextObject(int fontId, Graphics gr, Object str,  int offset, int len,  int x, int y, int anchor) {
		// str may be a String or a char[]; offset and len pick the span.
		if (fontTable[fontId][0] == 1) {
            return drawRichText(fontId, gr, str, offset, len, x, y, anchor);
        }

        return drawPlainText(fontId, gr, str, offset, len,  x, y, anchor);
    }

	public static final int drawStringAt(int fontId, Graphics gr, String str, int x, int y, int anchor) {
		return drawTextObject(fontId, gr, str, 0, str.length(), x, y, anchor);
     }

    public static final int getCharWidth(int fontId, char chr) {
		if (fontTable[fontId][0] == 1) {
            return getCharAdvance(fontId, chr);
        }

		// Byte 0 == 1 marks a sprite font. Otherwise byte 1 selects 0 for an alias to the font in
		// byte 2, 1 for a fixed width in byte 5, and anything else for the platform default. Alias
		// chains must end, or this recursion never returns.
		switch (fontTable[fontId][1]) {
			case 0:
				// delegate to the referenced font
				return getCharWidth(fontTable[fontId][2], chr);
			case 1:
				return fontTable[fontId][5];
			default:
				return getDefaultAdvance();
        }
     }

    public static final int getCharOffset(int fontId, char chr) {
		if (fontTable[fontId][0] == 1) {
            return getCharTrailing(fontId, chr);
        }

		switch (fontTable[fontId][1]) {
			case 0:
				return getCharOffset(fontTable[fontId][2], chr);
			default:
				return 0;
        }
     }

    public static final int measureText(int fontId, Object str) {
		if (str instanceof String) {
            return measureChars(fontId, str, 0, ((String)str).length());
        }

		return measureChars(fontId, str, 0, ((char[])str).length);
     }

	public static final int measureChars(int fontId, Object str,  int from, int to) {
		if (fontTable[fontId][0] == 1) {
            return measureRichText(fontId, str, from, to);
        }

		switch (fontTable[fontId][1]) {
			case 0:
				return measureChars(fontTable[fontId][2], str, from, to);
			case 1:
				return getCharsWidth(fontId, to);
			default:
				return getDefaultHeight();
        }
     }
    
    public static final int getFontHeight(int fontId) {
			if (fontTable[fontId][0] == 1) {
            return getGlyphHeight(fontId);
        }

		switch (fontTable[fontId][1]) {
			case 0:
				return getFontHeight(fontTable[fontId][2]);
			default:
				return fontTable[fontId][4];
        }
     }

    public static final int getFontBaseline(int fontId) {
		if (fontTable[fontId][0] == 1) {
            return getGlyphBaseline(fontId);
        }

		switch (fontTable[fontId][1]) {
			case 0:
				return getFontBaseline(fontTable[fontId][2]);
			default:
				return fontTable[fontId][3];
        }
     }

    public static final boolean hasMissingGlyph(String str, int fontId) {
        for (int n = 0, len = str.length(); n < len; n++) {
			char chr = str.charAt(n);
			// Markup characters are exempt. -2 is the table value for a missing glyph, while -1
			// means outside every range.
			if (chr != '{' && chr != '}' && chr != '|' && chr != '_' && getGlyphIndex(fontId, chr) == -2) {
				return true;
            }
        }

		return false;
     }

    public static final int getFontType(int fontId) {
		return fontTable[fontId][0];
     }

	// Reads a set of character ranges and their glyph bytes
    private static final int loadGlyphRanges(int slot, byte[][] glyphs, short[][] ranges, int pos) {
        // Record: a 2-byte glyph byte total, a range count, then per range the lo and hi shorts
        // and hi-lo+1 glyph bytes. A total of 0 leaves the slot null. With 'A'..'C' and 'a'..'c'
        // the offsets are 0 and 3, so 'b' maps to byte 3 + 1 = 4.
        short length = readShort(AppTHQDAHC.audioData, pos);
        pos += 2;
		if (length > 0) {
			// 27 shorts: up to 8 (lo, hi, offset) triples, then the range count at 24, the first
			// char at 25 and the last char at 26. At most 8 ranges are held.
			short[] ranges1 = new short[27];
            ranges[slot] = ranges1;
            glyphs[slot] = new byte[length];
            int offset = 0;
			byte rangeCount = AppTHQDAHC.audioData[pos++];
			for (int r = 0; r < rangeCount; r++) {
                short lo = readShort(AppTHQDAHC.audioData, pos);
                pos += 2;
                short hi = readShort(AppTHQDAHC.audioData, pos);
                pos += 2;
                int n = hi - lo + 1;
				System.arraycopy(AppTHQDAHC.audioData, pos, glyphs[slot], offset, n);
                pos += n;
				ranges1[3 * r + 0] = lo;
				ranges1[3 * r + 1] = hi;
				ranges1[3 * r + 2] = (short) offset;
                offset += n;
            }
            // rangeCount
			ranges1[24] = (short) rangeCount;
            // Min
            ranges1[25] = ranges1[0];
            // Max
            ranges1[26] = ranges1[3 * (rangeCount - 1) + 1];
        }
		return pos;
    }

    public static final void loadFonts() {
		loadResource("/fnt");
		int pos = 3;

		int groupCount;
		int group;
		int rangesEnd;
		int itemTotal;
		int item;
		int rowCount;
		int row;

		groupCount = AppTHQDAHC.audioData[pos++];
		GLYPH_RANGES = new short[groupCount][];
		GLYPH_TILE_INDEX = new byte[groupCount][];
		GLYPH_RANGES2 = new short[groupCount][];
		GLYPH_TILE_INDEX2 = new byte[groupCount][];

		for (group = 0; (group < groupCount); group++) {
			pos += 2;

			rangesEnd = loadGlyphRanges(group, GLYPH_TILE_INDEX, GLYPH_RANGES, pos);
			pos = loadGlyphRanges(group, GLYPH_TILE_INDEX2, GLYPH_RANGES2, rangesEnd);
			itemTotal = getItemCount();

			for (item = 0; (item < itemTotal); item++) {
				rowCount = readSignedByte(AppTHQDAHC.audioData, pos);
				pos++;
				row = 0;
				while (true) {
					if (row >= rowCount) {
						break;
                    }
					// Rows are 4 bytes: char, glyph and second glyph. Only the current stage's
					// rows are applied, and each char must lie in a range of both tables.
					if (item == getCurrentStage()) {
						// per-character overrides: char, glyph, second glyph
						char chrChar = readChar(AppTHQDAHC.audioData, pos);
						pos += 2;
						byte dbVal = readSignedByte(AppTHQDAHC.audioData, pos);
						pos++;
						byte dbChar2 = readSignedByte(AppTHQDAHC.audioData, pos);
						pos++;
						int rangeA = findRange(GLYPH_RANGES[group], chrChar);
						GLYPH_TILE_INDEX[group][GLYPH_RANGES[group][rangeA * 3 + 2]
								+ chrChar - GLYPH_RANGES[group][rangeA * 3 + 0]] = dbVal;
						int rangeB = findRange(GLYPH_RANGES2[group], chrChar);
						GLYPH_TILE_INDEX2[group][GLYPH_RANGES2[group][rangeB * 3 + 2]
								+ chrChar - GLYPH_RANGES2[group][rangeB * 3 + 0]] = dbChar2;
					} else {
						// skip all entries of this item at once
						pos += (rowCount << 2);
						break;
                    }
                    row++;
                }
            }
        }

		groupCount = AppTHQDAHC.audioData[pos++];
        FONTS_LIB2 = new short[groupCount][];
        FONTS_LIB3 = new byte[groupCount][];
		for (group = 0; (group < groupCount); group++) {
			pos += 2;
			int pos2;
			pos2 = readShort(AppTHQDAHC.audioData, pos);
			pos += 2;
            fontTable[group] = new byte[pos2];
			System.arraycopy(AppTHQDAHC.audioData, pos, fontTable[group], 0, pos2);
			pos += pos2;
			// A sprite font with byte 10 set carries its own range set right after its bytes.
			if (fontTable[group][0] == 1 && fontTable[group][10] == 1) {
				pos = loadGlyphRanges(group, FONTS_LIB3, FONTS_LIB2, pos);
			}
		}

		// Only the first six fonts get a platform Font.
		for (group = 0; group < 6; group++) {
			if (fontTable[group][0] == 0) {
				// face, style and size packed into one byte
				byte flags = fontTable[group][1];
				// Byte 1 packs MIDP Font constants: face in bits 5-6, style in bits 0-2, size in
				// bits 3-4.
				LIB_FONTS[group] = Font.getFont(flags & 0x60, flags & 7, flags & 0x18);
             }
		}
    }

    private static final int drawRichText(int fontId, Graphics graphics, Object str, int offset, int to, int x, int y, int p) {
        if (to == 0) {
            return 0;
        }

        byte[] data = fontTable[fontId];
        boolean isString = (str instanceof String);

        // Byte 3 shifts every glyph down before anchoring.
        y += data[3];

        byte primarySprite = data[7];

        byte shadowSprite = data[9];

        int hasShadow = data[8];
		hasShadow = hasShadow == 0? 0: 1;

        int baseline = getGlyphBaseline(fontId);

        int offsetX = getPartOffsetX(primarySprite);

        byte shadowOffsetY = data[6];

        if ((p & 8) > 0) {
            x -= measureRichText(fontId, str, offset, to);
		} else if ((p & 1) > 0) {
            x -= (measureRichText(fontId, str, offset, to) >> 1);
        }

		// 64 is the Graphics BASELINE bit, which lifts y by the baseline minus byte 4.
		if ((p & 32) > 0) {
            y -= baseline;
		} else if ((p & 2) > 0) {
            y -= (baseline >> 1);
		} else if ((p & 64) > 0) {
            y -= (baseline - data[4]);
        }

        int startX = x;

        int advance = 0;

        // charX adds the previous character's trailing space, held in advance. After the last
        // character, only an undrawn one (-1) adds its own.
        for (int n = offset; n < offset + to; n++) {
            int charX = x + advance;

			char chr = isString ? ((String)str).charAt(n) : ((char[])str)[n];
            int glyphIdx = getGlyphIndex(fontId, chr);
            advance = getCharTrailing(fontId, chr);
			if (glyphIdx == -2) {
				// missing glyph: red box
				graphics.setColor(0xFF0000);
                // The box width is the primary sprite's part byte 6.
                fillRect(graphics, charX, y, offsetX, baseline);
			} else if (glyphIdx != -1) {
                paintSpriteAt(graphics, primarySprite, charX, y, glyphIdx);

                int shadowIdx;
                if (hasShadow != 0 && (shadowIdx = getGlyphMap(fontId, chr)) != -1) {
                    paintSpriteAt(graphics, shadowSprite, charX, y + shadowOffsetY, shadowIdx);
                }
            }

            x = charX + getCharAdvance(fontId, chr);
			if (glyphIdx == -1 && n == offset + to - 1) {
                x += advance;
            }
        }

		if (to == 0) {
			return 0;
		}

		return x - startX;
    }

    // Index of the range holding ch, or -1
    private static int findRange(short[] ranges, char ch) {
		for (int r = 0; r < ranges[24]; r++) {
			int base = r * 3;
			if (ch >= ranges[base + 0] && ch <= ranges[base + 1]) {
				return r;
            }
        }
		return -1;
    }

    private static final int getGlyphIndex(int fontId, char chr) {
		byte display = fontTable[fontId][11];
		short[] ranges;
		int rangeIdx;
		if ((rangeIdx = findRange(ranges = GLYPH_RANGES[display], chr)) >= 0) {
			return GLYPH_TILE_INDEX[display][ranges[rangeIdx * 3 + 2] + chr - ranges[rangeIdx * 3 + 0]];
		}

		return -1;
    }

    private static final int getGlyphMap(int fontId, char chr) {
		byte display = fontTable[fontId][11];
		short[] ranges;
		int rangeIdx;
		if ((rangeIdx = findRange(ranges = GLYPH_RANGES2[display], chr)) >= 0) {
			return GLYPH_TILE_INDEX2[display][ranges[rangeIdx * 3 + 2] + chr - ranges[rangeIdx * 3 + 0]];
		}

		return -1;
    }
}

/*
 * Holds one image resource of up to 15 frames and turns its frames into MIDP Images on demand.
 * readHeader (from an array) or readHeaderStream (from ResourceReader) must run first. They parse
 * either palette-indexed pixels with one palette per frame, optionally run-packed, or an encoded
 * image whose palette bytes are swapped per frame. selectFrame and buildFrame create images
 * lazily, caching one per frame or, with singleFrame, reusing one slot, and the draw methods
 * render currentFrame. Palette edits, tints and inversion rebuild cached images; release drops the
 * source data.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class SpriteSheet {

	/**
	 * When set, frames holds one Image that is rebuilt whenever a different frame is selected.
	 */
	public boolean singleFrame;
	/**
	 * When set, the stream reader refills the existing palettes and pixels arrays (pixels from
	 * dataOffset) instead of allocating, and release keeps them.
	 */
	protected boolean sharedData;
	public int width;
	public int height;

	/**
	 * Used by type-0 sheets: the byte length of the encoded image, and the size of each frame's
	 * palette block inside it.
	 */
	protected int dataLength;
	protected int paletteLength;
	protected byte[] pixels;

	/**
	 * After loading this is 32 for palette-indexed pixels (raw or run-packed) or 0 for an encoded
	 * image; a header value of 48 is stored as 32 with compressed set.
	 */
	protected byte frameType;
	protected int frameCount;

	protected Image[] frames;
	/**
	 * -1 means no frame is known to occupy the current slot; drawing then selects frame 0 first.
	 */
	protected int currentFrame = -1;

	protected int paletteSize;
	/**
	 * One ARGB palette of paletteSize entries per frame, all indexed by the same pixel bytes.
	 */
	protected int[][] palettes;

	protected int dataOffset;

	protected byte[][] paletteData;

	protected boolean compressed;

	/**
	 * Number of run bytes in pixels when compressed; remapPixels walks exactly this many.
	 */
	protected int runCount;

	/**
	 * runShift is the bit count of the largest palette index and runMask its low-bit mask; each
	 * run byte is split at that bit.
	 */
	protected int runShift;
	protected int runMask;
	protected int pixelCount;

	/**
	 * Parses a type-32 body after the header byte. It reads a palette size (0 means 256), then
	 * frameCount palettes of little-endian ARGB ints, then little-endian width and height. What
	 * follows is either width*height index bytes or, when compressed, a 16-bit run-byte count and
	 * those run bytes.
	 */
	private void readFrame(byte[] buffer, int offset, boolean compressed) {
		this.paletteSize = buffer[offset++] & 0xFF;

		if (this.paletteSize == 0) {
			this.paletteSize = 256;
		}

		this.palettes = new int[this.frameCount][this.paletteSize];

		for (int i = 0; i < this.frameCount; i++) {
			for (int j = 0; j < this.paletteSize; j++) {
				this.palettes[i][j] = (buffer[offset++] & 0xFF)
						| (buffer[offset++] & 0xFF) << 8
						| (buffer[offset++] & 0xFF) << 16
						| (buffer[offset++] & 0xFF) << 24;
			}
		}

		this.width = buffer[offset++] & 0xFF
				| (buffer[offset++] & 0xFF) << 8;

		this.height = buffer[offset++] & 0xFF
				| (buffer[offset++] & 0xFF) << 8;

		this.compressed = compressed;
		int pixelCount = this.width * this.height;

		if (compressed) {
			pixelCount = (buffer[offset++] & 0xFF)
					| (buffer[offset++] & 0xFF) << 8;

			this.runCount = pixelCount;

			// Counts the bits needed for the largest index: paletteSize 16 gives 15, 7, 3, 1, 0,
			// so runShift is 4 and runMask is 0xF, leaving the upper four bits for runs of 1 to
			// 16.
			int i = this.paletteSize - 1;

			for (this.runShift = 0; i != 0; i >>= 1) {
				this.runShift++;
			}

			this.runMask = 0;

			for (i = this.runShift; i != 0; i--) {
				this.runMask = (this.runMask << 1) + 1;
			}
		}

		this.pixels = new byte[pixelCount];

		for (int i = 0; i < pixelCount; i++) {
			this.pixels[i] = buffer[offset++];
		}
	}

	/**
	 * Works like readFrame but pulls the data through ResourceReader. With sharedData set, the
	 * existing arrays must already be large enough.
	 */
	private void readFrameStream(boolean compressed) {
		this.paletteSize = ResourceReader.readUnsignedByte();

		if (this.paletteSize == 0) {
			this.paletteSize = 256;
		}

		if (!this.sharedData) {
			this.palettes = new int[this.frameCount][this.paletteSize];
		}

		for (int i = 0; i < this.frameCount; i++) {
			for (int j = 0; j < this.paletteSize; j++) {
				this.palettes[i][j] = ResourceReader.readIntLittle();
			}
		}

		this.width = ResourceReader.readShortLittle();
		this.height = ResourceReader.readShortLittle();

		this.compressed = compressed;
		this.pixelCount = this.width * this.height;

		if (compressed) {
			this.pixelCount = ResourceReader.readShortLittle();

			this.runCount = this.pixelCount;

			int i = this.paletteSize - 1;

			for (this.runShift = 0; i != 0; i >>= 1) {
				this.runShift++;
			}

			this.runMask = 0;

			for (i = this.runShift; i != 0; i--) {
				this.runMask = (this.runMask << 1) + 1;
			}
		}

		if (!this.sharedData) {
			this.pixels = new byte[this.pixelCount];
		}

		for (int i = 0; i < this.pixelCount; i++) {
			this.pixels[this.dataOffset + i] = ResourceReader.readByte();
		}
	}

	/**
	 * Expands the frame's indices through its own palette into an ARGB image that keeps alpha;
	 * with singleFrame set the image goes into slot 0.
	 */
	private void rebuildImage(int frame) {
		int[] argb = remapPixels(0, 0, this.width, this.height, 0,
				this.palettes[frame]);

		this.frames[this.singleFrame ? 0 : frame] = Image.createRGBImage(argb,
				this.width, this.height, true);

		System.gc();
	}

	/**
	 * Returns ARGB for a width by height window at x,y. flags bit 1 mirrors horizontally and bit 2
	 * flips vertically; both apply only to uncompressed pixels.
	 */
	private int[] remapPixels(int x, int y, int width, int height, int flags,
			int[] palette) {
		int[] argb = new int[width * height];
		int offset = y * this.width + x;

		int stride = this.width;
		int destOffset = 0;

		if (this.compressed) {
			// Each byte is a run: the high bits hold the run length - 1,
			// the low bits the palette index.
			int pos = 0;

			while (pos >= offset + width) {
				offset += stride;
			}

			// With runShift 4, byte 0x23 is a run of 3 pixels of index 3. Pixels outside the
			// window's current row are skipped, and reaching the row's end moves the window one
			// stride down.
			for (int i = 0; i < this.runCount; i++) {
				int runLength = ((this.pixels[this.dataOffset + i] & 0xFF) >> this.runShift)
						+ 1;

				int paletteIndex = this.pixels[this.dataOffset + i]
						& this.runMask;

				if (pos + runLength >= offset) {
					for (int j = 0; j < runLength; j++) {
						int pixel = pos + j;

						if (pixel == offset + width) {
							offset += stride;
						}

						if (pixel >= offset && pixel < offset + width) {
							argb[destOffset++] = palette[paletteIndex];
						}
					}
				}

				pos += runLength;
			}
		} else {
			// For a vertical flip, reading starts at the window's last row and moves upward with a
			// negative stride.
			if ((flags & 2) != 0) {
				offset += stride * (height - 1);
				stride = -stride;
			}

			for (int j = 0; j < height; j++) {
				for (int i = 0; i < width; i++) {
					int srcIdx;

					if ((flags & 1) == 0) {
						srcIdx = offset + i;
					} else {
						srcIdx = offset + width - i - 1;
					}

					int colorIndex = this.pixels[this.dataOffset + srcIdx]
							& 0xFF;

					argb[destOffset++] = palette[colorIndex];
				}

				offset += stride;
			}
		}

		return argb;
	}

	/**
	 * Maps this class's flags to Sprite transform codes. Bit 1 gives 2 (mirror), bit 2 gives 1
	 * (mirror rotated 180, a vertical flip), and both give 3 (rotate 180).
	 */
	private void drawRegion(Graphics g, int x, int y, int width, int height,
			int flags, int cx, int cy, int anchor) {
		int index = this.currentFrame;

		if (this.singleFrame) {
			index = 0;
		}

		int spriteFlags = 0;

		if ((flags & 1) != 0) {
			spriteFlags = 2;
		}

		if ((flags & 2) != 0) {
			spriteFlags |= 1;
		}

		g.drawRegion(this.frames[index], x, y, width, height, spriteFlags, cx,
				cy, anchor);
	}

	/**
	 * Changes one stored palette entry, so the change also survives later rebuilds, and rebuilds
	 * that frame's image; index -1 changes nothing.
	 */
	final void setPaletteColor(int frame, int index, int color) {
		if (index == -1) {
			return;
		}

		releaseFrame(frame);

		this.palettes[frame][index] = color;

		rebuildImage(frame);

		// The slot now holds the rebuilt frame, but with currentFrame at -1 the next selectFrame
		// rebuilds again, and drawFrame selects frame 0.
		if (this.singleFrame) {
			this.currentFrame = -1;
		}
	}

	/**
	 * Example: base 200, value 1, delta 10, scale 8 gives 280, clamped to 255; a negative product
	 * can clamp to 0.
	 */
	static int clampColor(int base, int value, int delta, int scale) {
		int result = base + value * delta * scale;

		if (result > 255) {
			return 255;
		}
		if (result < 0) {
			return 0;
		}

		return result;
	}

	/**
	 * Shifts colours by value*delta*scale per channel through a temporary palette. The stored
	 * palette is untouched, so a later rebuild restores the original colours. Out-of-range frames
	 * are ignored.
	 */
	final void tintFrame(int value, int delta, int scale, int frame,
			boolean redOnly) {
		if (frame < 0 || frame >= this.frameCount) {
			return;
		}

		releaseFrame(frame);

		int[] palette = new int[this.paletteSize];

		for (int i = 0; i < this.paletteSize; i++) {
			int r = (this.palettes[frame][i] & 0xFF0000) >> 16;

			r = clampColor(r, value, delta, scale);

			// redOnly keeps alpha, green and blue and replaces only the red byte.
			if (redOnly) {
				palette[i] = this.palettes[frame][i] & ~0xFF0000;
				palette[i] += r << 16;
			} else {
				int g = (this.palettes[frame][i] & 0xFF00) >> 8;
				int b = this.palettes[frame][i] & 0xFF;

				g = clampColor(g, value, delta, scale);
				b = clampColor(b, value, delta, scale);

				palette[i] = this.palettes[frame][i] & 0xFF000000;
				palette[i] += r << 16;
				palette[i] += g << 8;
				palette[i] += b;
			}
		}

		int[] argb = remapPixels(0, 0, this.width, this.height, 0, palette);

		this.frames[this.singleFrame ? 0 : frame] = Image.createRGBImage(argb,
				this.width, this.height, true);

		System.gc();

		// A single-frame sheet's one slot now holds this frame, tinted; a later select keeps it.
		if (this.singleFrame) {
			this.currentFrame = frame;
		}
	}

	final void invertFrame(int index) {
		releaseFrame(index);

		int[] saved = new int[this.paletteSize];

		for (int i = 0; i < this.paletteSize; i++) {
			saved[i] = this.palettes[index][i];

			// XOR with 0xFFFFFF inverts red, green and blue and keeps alpha.
			this.palettes[index][i] = this.palettes[index][i] ^ 0xFFFFFF;
		}

		rebuildImage(index);

		// The palette is restored so that only the cached image stays inverted.
		for (int i = 0; i < this.paletteSize; i++) {
			this.palettes[index][i] = saved[i];
		}

		if (this.singleFrame) {
			this.currentFrame = index;
		}
	}

	final void readHeader(byte[] buffer, int pos) {
		// The low four bits give the frame count and bits 4 to 6 the format.
		this.frameCount = (byte) (buffer[pos] & 0xF);
		this.frameType = (byte) (buffer[pos] & 0x70);

		if (this.frameType == 32) {
			readFrame(buffer, pos + 1, false);
		} else if (this.frameType == 48) {
			this.frameType = 32;

			readFrame(buffer, pos + 1, true);
		}

		// Allocated after the body is parsed, so every cache slot starts empty.
		this.frames = new Image[this.singleFrame ? 1 : this.frameCount];

		// Type 0 gives a 32-bit length, a 16-bit palette block length, the encoded image bytes,
		// then one palette block for each further frame.
		if (this.frameType == 0) {
			this.dataLength = (buffer[pos + 1] & 0xFF)
					| (buffer[pos + 2] & 0xFF) << 8
					| (buffer[pos + 3] & 0xFF) << 16
					| (buffer[pos + 4] & 0xFF) << 24;

			this.paletteLength = (buffer[pos + 5] & 0xFF)
					| (buffer[pos + 6] & 0xFF) << 8;

			pos += 7;

			this.pixels = new byte[this.dataLength];

			for (int i = 0; i < this.dataLength; i++) {
				this.pixels[i] = (byte) (buffer[pos++] & 0xFF);
			}

			// Width and height come from big-endian 16-bit values at bytes 18-19 and 22-23 of the
			// encoded image.
			this.width = (this.pixels[18] & 0xFF) << 8
					| this.pixels[19] & 0xFF;

			this.height = (this.pixels[22] & 0xFF) << 8
					| this.pixels[23] & 0xFF;

			// Frame 0's palette block is the one already at byte 33 of the image; the blocks for
			// the other frames follow the image.
			if (this.frameCount > 1) {
				this.paletteData = new byte[this.frameCount][this.paletteLength];

				for (int i = 0; i < this.paletteLength; i++) {
					this.paletteData[0][i] = this.pixels[33 + i];
				}

				for (int j = 1; j < this.frameCount; j++) {
					for (int i = 0; i < this.paletteLength; i++) {
						this.paletteData[j][i] = (byte) (buffer[pos++] & 0xFF);
					}
				}
			}
		}

		// A one-frame sheet is built at once.
		if (this.frameCount == 1) {
			selectFrame(0);
		}
	}

	final void readHeaderStream() {
		byte header = ResourceReader.readByte();
		this.frameCount = (byte) (header & 0xF);
		this.frameType = (byte) (header & 0x70);

		// Forces the next select to rebuild, since the shared arrays are about to be overwritten.
		if (this.sharedData) {
			this.currentFrame = -1;
		}

		if (this.frameType == 32) {
			readFrameStream(false);
		} else if (this.frameType == 48) {
			this.frameType = 32;

			readFrameStream(true);
		}

		this.frames = new Image[this.singleFrame ? 1 : this.frameCount];

		if (this.frameType == 0) {
			this.dataLength = ResourceReader.readIntLittle();
			this.paletteLength = ResourceReader.readShortLittle();

			this.pixels = ResourceReader.readBytes(this.dataLength);

			this.width = ((this.pixels[18] & 0xFF) << 8) | (this.pixels[19] & 0xFF);
			this.height = ((this.pixels[22] & 0xFF) << 8) | (this.pixels[23] & 0xFF);

			if (this.frameCount > 1) {
				this.paletteData = new byte[this.frameCount][];

				this.paletteData[0] = new byte[this.paletteLength];

				for (int i = 0; i < this.paletteLength; i++) {
					this.paletteData[0][i] = this.pixels[33 + i];
				}

				for (int i = 1; i < this.frameCount; i++) {
					this.paletteData[i] = ResourceReader
							.readBytes(this.paletteLength);
				}
			}
		}

		if (this.frameCount == 1) {
			selectFrame(0);
		}
	}

	/**
	 * Makes index current and builds its image only if needed: in singleFrame mode when a
	 * different frame occupies the slot, otherwise when its slot is empty. Indexes at or above
	 * frameCount are ignored.
	 */
	final void selectFrame(int index) {
		if (index >= this.frameCount) {
			return;
		}

		if (this.singleFrame) {
			if (this.currentFrame != index) {
				buildFrame(index);
			}
		} else if (this.frames[index] == null) {
			buildFrame(index);
		}

		this.currentFrame = index;
	}

	final void buildFrame(int index) {
		if (index >= this.frameCount) {
			return;
		}

		if (this.frameType == 32) {
			if (this.singleFrame) {
				if (this.currentFrame != index) {
					rebuildImage(index);
				}
			} else {
				if (this.frames[index] == null) {
					rebuildImage(index);
				}
			}

			return;
		}

		// For type 0, this frame's palette block is written over byte 33 onward and the whole
		// image is decoded; pixels keeps that palette afterwards.
		if (this.frameCount > 1) {
			for (int i = 0; i < this.paletteLength; i++) {
				this.pixels[33 + i] = this.paletteData[index][i];
			}
		}

		this.frames[this.singleFrame ? 0 : index] = Image.createImage(
				this.pixels, 0, this.dataLength);
	}

	/**
	 * If no frame is current, frame 0 is selected first.
	 */
	final void drawFrame(Graphics g, int x, int y, int anchor) {
		if (this.currentFrame == -1) {
			selectFrame(0);
		}

		g.drawImage(
				this.frames[this.singleFrame ? 0 : this.currentFrame], x, y,
				anchor);
	}

	final void drawClipped(Graphics g, int srcX, int srcY, int width,
			int height, int flags, int cx, int cy, int anchor) {
		if (this.currentFrame == -1) {
			selectFrame(0);
		}

		// A source rectangle lying wholly outside the sheet draws nothing.
		if (srcX >= this.width) {
			return;
		}

		if (srcY >= this.height) {
			return;
		}

		if (srcX + width <= 0) {
			return;
		}

		if (srcY + height <= 0) {
			return;
		}

		// Trims the rectangle to the sheet. For example, srcX -3 with width 10 on a 16-wide sheet
		// becomes srcX 0 with width 7.
		if (srcX < 0) {
			width += srcX;
			srcX = 0;
		}

		if (srcY < 0) {
			height += srcY;
			srcY = 0;
		}

		if (srcX + width >= this.width) {
			width = this.width - srcX;
		}

		if (srcY + height >= this.height) {
			height = this.height - srcY;
		}

		// Type-32 images are drawn through drawRegion, which applies the mirror and flip flags.
		if (this.frameType == 32) {
			drawRegion(g, srcX, srcY, width, height, flags, cx, cy, anchor);

			return;
		}

		// Type-0 images draw the whole image offset by the source position, and the clip limits
		// output to the region. The clip stays set afterward, and with flag bit 1 set nothing is
		// drawn.
		g.setClip(cx, cy, width, height);

		if ((flags & 0x1) != 0) {
			return;
		}

		g.drawImage(
				this.frames[this.singleFrame ? 0 : this.currentFrame], cx
						- srcX, cy - srcY, anchor);
	}

	/**
	 * Drops a frame's cached image. In singleFrame mode it does so only when that frame occupies
	 * the slot, and clearing currentFrame makes the next draw reselect.
	 */
	final void releaseFrame(int frame) {
		if (frame >= this.frameCount) {
			return;
		}

		if (this.singleFrame) {
			if (this.currentFrame == frame) {
				this.frames[0] = null;
			}
		} else {
			this.frames[frame] = null;
		}

		if (this.currentFrame == frame) {
			this.currentFrame = -1;
		}
	}

	/**
	 * Already built images stay cached, but palettes and pixels are gone, so no frame can be
	 * rebuilt afterward; shared data is kept.
	 */
	final void release() {
		if (this.sharedData) {
			return;
		}

		this.palettes = null;
		this.paletteData = null;
		this.pixels = null;

		System.gc();
	}
}

/*
 * Reads a packed sprite description through ResourceReader into parallel arrays and draws it with
 * MIDP Graphics. Parts are rectangles in an image, frames place parts or other frames at offsets,
 * and cells are timed sequences of frames; per-frame and per-cell start offsets index into flat
 * tables. load must fill these tables before any getter or draw call, and loadImage attaches the
 * SpriteSheet that holds pixels and palettes. drawAnimated picks the entry for a time,
 * drawCellInternal walks the frame and recurses into nested frames, and drawImagePart clips each
 * part against the static sclip rectangle.
 */
import javax.microedition.lcdui.Graphics;

final class SpriteSheet2 {

    /**
     * Format bits read first by load. They choose byte or short widths and which optional tables
     * exist, and getAnchorX, getPackPartsX and their Y twins test the same bits, so the bits must
     * stay as loaded while drawing.
     */
    short flags;
    /**
     * When true, load reuses the arrays it already has instead of allocating, so the stream's
     * counts must not exceed their lengths.
     */
    boolean loaded;
    short numParts;
    byte[] partX;
    byte[] partY;
    short[] partXS;
    short[] partYS;
    short numFrames;
    short[] anchorX;
    byte[] shortAnchorX;
    short[] anchorY;
    byte[] shortAnchorY;
    short[] frameWidth;
    short[] frameHeight;
    byte[] numFrameParts;
    /**
     * Start of each frame's run in the pack tables, a running sum of numFrameParts.
     */
    short[] idxFrameParts;
    /**
     * For each placement, a part index, or a frame index when its flag has bit 4.
     */
    short[] packParts;
    short[] packPartsX;
    byte[] shortPackPartsX;
    short[] packPartsY;
    byte[] shortPackPartsY;
    /**
     * Per placement: bits 1 and 2 flip, bit 4 nests a frame, and bit 8 makes it a command instead
     * of a drawn part.
     */
    byte[] packPartsFlags;
    short numPackFrames;
    /**
     * Start of each cell's run in packFrameIds and the other per-entry tables.
     */
    short[] indexPackFrames;
    byte[] numCellEntries;
    short[] packFrameIds;
    short[] packFrameX;
    short[] packFrameY;
    byte[] durationPackFrame;
    byte[] mirrorPackFrame;
    /**
     * Palette selected in frameSet before each image part is drawn; it persists between draw
     * calls.
     */
    int activePalette;

    /**
     * -1 means unset; any other value replaces activePalette for each draw, and palette commands
     * inside frames are then ignored.
     */
    int palette = -1;
    /**
     * -1 turns mirroring off; otherwise each image part is flipped across this x.
     */
    int mirrorAxis = -1;
    /**
     * Nonzero makes drawAnimated draw frames as a skewed stack of two-pixel rows.
     */
    byte spacingMode = 0;
    public boolean effectsEnabled = false;
    /**
     * Time of the current drawAnimated call, or -1 outside it; shared by all instances.
     */
    static int animationTime = -1;
    SpriteSheet frameSet;
    /**
     * Static clip rectangle read by drawImagePart. Vertical clipping applies only when sclip_h is
     * not -1, and horizontal only when sclip_w is not -1; callers must restore -1, or later draws
     * stay clipped.
     */
    static int sclip_x = -1;
    static int sclip_y = -1;
    static int sclip_w = -1;
    static int sclip_h = -1;
    /**
     * Scratch bounds filled by findBoundingRect during load and shared by all instances.
     */
    static int min_x;
    static int min_y;
    static int max_x;
    static int max_y;


    /**
     * Drops the arrays load allocates, so a fresh load sizes them anew.
     */
    private void releaseStorage() {
        partX = null;
        partY = null;
        partXS = null;
        partYS = null;
        frameWidth = null;
        frameHeight = null;
        anchorX = null;
        shortAnchorX = null;
        anchorY = null;
        shortAnchorY = null;
        packParts = null;
        packPartsX = null;
        shortPackPartsX = null;
        packPartsY = null;
        shortPackPartsY = null;
        packPartsFlags = null;
        numCellEntries = null;
        packFrameIds = null;
        packFrameX = null;
        packFrameY = null;
        durationPackFrame = null;
        mirrorPackFrame = null;
        numFrameParts = null;
    }

    /**
     * Keeps a frameSet whose sharedData is set, so loadImage reuses it instead of creating a new
     * one.
     */
    private void releaseFrameSet() {
        if (frameSet != null && !frameSet.sharedData) {
            frameSet = null;
        }
    }

     final void load() {
        if (!loaded) {
            releaseStorage();
        }
        // Every read below follows stream order, so each flag test must match the layout of the
        // data exactly, or all later values shift.
        flags  = ResourceReader.readShortLittle();

        // Flag 0x0004 selects whether the part count is one unsigned byte or a little-endian
        // short; 0x0008 does the same for the frame count.
        if ((flags & 0x0004) == 0x0000) {
            numParts = ResourceReader.readUnsignedByte();
        } else {
            numParts = ResourceReader.readShortLittle();
        }
        // Part arrays are sized from numParts only on a first load.
        if (!loaded) {
            partX = new byte[this.numParts];
            partY = new byte[this.numParts];
            partXS = new short[this.numParts];
            partYS = new short[this.numParts];
        }
        // Part X and Y origins are read only when flags 0x0001 and 0x0002 are clear; otherwise
        // they keep their allocated values, which are 0 on a first load.
        for (int j = 0; j < this.numParts; j++) {
            if ((flags & 0x0001) == 0x0000) {
                partX[j] = (byte) ResourceReader.readUnsignedByte();
            }
        }
        for (int j = 0; j < this.numParts; j++) {
            if ((flags & 0x0002) == 0x0000) {
                partY[j] = (byte) ResourceReader.readUnsignedByte();
            }
        }
        // Part widths and heights take one byte each unless 0x0100 or 0x0200 is set, in which case
        // they are little-endian shorts.
        for (int j = 0; j < this.numParts; j++) {
            if ((flags & 0x0100) == 0x0000) {
                partXS[j] = (byte) ResourceReader.readUnsignedByte();
            } else {
                partXS[j] = ResourceReader.readShortLittle();
            }
        }
        for (int j = 0; j < this.numParts; j++) {
            if ((flags & 0x0200) == 0x0000) {
                partYS[j] = (byte) ResourceReader.readUnsignedByte();
            } else {
                partYS[j] = ResourceReader.readShortLittle();
            }
        }

        if ((flags & 0x0008) == 0x0000) {
            numFrames = ResourceReader.readUnsignedByte();
        } else {
            numFrames = ResourceReader.readShortLittle();
        }
        // Anchors are signed bytes unless 0x1000 (X) or 0x2000 (Y) is set. Only the matching array
        // is allocated, and getAnchorX and getAnchorY read that same one.
        if (!loaded) {
            if ((flags & 0x1000) == 0x0000) {
                this.shortAnchorX = new byte[numFrames];
            } else {
                this.anchorX = new short[this.numFrames];
            }
            if ((flags & 0x2000) == 0x0000) {
                this.shortAnchorY = new byte[numFrames];
            } else {
                this.anchorY = new short[this.numFrames];
            }
            this.frameWidth = new short[this.numFrames];
            this.frameHeight = new short[this.numFrames];
            this.numFrameParts = new byte[this.numFrames];
        }
        // Frame sizes are stored only with 0x0080, and their widths follow 0x0400 and 0x0800;
        // without that flag the sizes are derived at the end of load.
        if ((flags & 0x0080) != 0x0000) {
            for (int j = 0; j < this.numFrames; j++) {
                if ((flags & 0x0400) == 0x0000) {
                    frameWidth[j] = (byte) ResourceReader.readUnsignedByte();
                } else {
                    frameWidth[j] = ResourceReader.readShortLittle();
                }
            }
            for (int j = 0; j < this.numFrames; j++) {
                if ((flags & 0x0800) == 0x0000) {
                    frameHeight[j] = (byte) ResourceReader.readUnsignedByte();
                } else {
                    frameHeight[j] = ResourceReader.readShortLittle();
                }
            }
        }
        for (int j = 0; j < this.numFrames; j++) {
            if ((flags & 0x1000) == 0x0000) {
                this.shortAnchorX[j] = ResourceReader.readByte();
            } else {
                this.anchorX[j] = ResourceReader.readShortLittle();
            }
        }
        for (int j = 0; j < this.numFrames; j++) {
            if ((flags & 0x2000) == 0x0000) {
                this.shortAnchorY[j] = ResourceReader.readByte();
            } else {
                this.anchorY[j] = ResourceReader.readShortLittle();
            }
        }

        // Builds start offsets as a running sum. Example: part counts 2, 3 and 1 give starts 0, 2
        // and 5 and a total i of 6, which is the length of every pack table.
        int i = 0;
        if (!loaded) {
            this.idxFrameParts = new short[this.numFrames];
        }
        for (int j = 0; j < this.numFrames; j++) {
            this.numFrameParts[j] = ResourceReader.readByte();
            this.idxFrameParts[j] = (short) i;
            i += this.numFrameParts[j] & 0xff;
        }
        if (!loaded) {
            this.packParts = new short[i];
            if ((flags & 0x4000) == 0x0000) {
                this.shortPackPartsX = new byte[i];
            } else {
                this.packPartsX = new short[i];
            }
            if ((flags & 0x8000) == 0x0000) {
                this.shortPackPartsY = new byte[i];
            } else {
                this.packPartsY = new short[i];
            }
            this.packPartsFlags = new byte[i];
        }

        // Part flag bytes are present only with flag 0x0040; without it every part keeps
        // flags 0.
        if ((flags & 0x0040) != 0x0000) {
            for (int j = 0; j < i; j++) {
                packPartsFlags[j] = ResourceReader.readByte();
            }
        }

        for (int j = 0; j < i; j++) {
            packParts[j] = ResourceReader.readShortLittle();
        }
        // Placement offsets are signed bytes unless 0x4000 or 0x8000 is set.
        for (int j = 0; j < i; j++) {
            if ((flags & 0x4000) == 0x0000) {
                shortPackPartsX[j] = (byte) ResourceReader.readUnsignedByte();
            } else {
                packPartsX[j] = ResourceReader.readShortLittle();
            }
        }
        for (int j = 0; j < i; j++) {
            if ((flags & 0x8000) == 0x0000) {
                this.shortPackPartsY[j] = (byte) ResourceReader.readUnsignedByte();
            } else {
                this.packPartsY[j] = ResourceReader.readShortLittle();
            }
        }

        // The cell count is always one unsigned byte, so there are at most 255 cells.
        numPackFrames = ResourceReader.readUnsignedByte();
        if (!loaded) {
            this.numCellEntries = new byte[this.numPackFrames];
            this.indexPackFrames = new short[this.numPackFrames];
        }
        // The same running sum is built for cells; i ends as the total number of entries across
        // all cells.
        i = 0;
        for (int j = 0; j < this.numPackFrames; j++) {
            this.numCellEntries[j] = ResourceReader.readByte();
            this.indexPackFrames[j] = (short) i;
            i += this.numCellEntries[j] & 0xff;
        }
        // With no entries, the per-entry arrays are not allocated and the loops below read
        // nothing.
        if (!loaded && i > 0) {
            this.packFrameX = new short[i];
            this.packFrameY = new short[i];
            this.durationPackFrame = new byte[i];
            this.mirrorPackFrame = new byte[i];
            this.packFrameIds = new short[i];
        }
        // Frame ids take their width from flag 0x0008, the frame count's flag, because they index
        // frames.
        for (int j = 0; j < i; j++) {
            if ((flags & 0x0008) == 0x0000) {
                packFrameIds[j] = ResourceReader.readUnsignedByte();
            } else {
                packFrameIds[j] = ResourceReader.readShortLittle();
            }
        }
        for (int j = 0; j < i; j++) {
            this.durationPackFrame[j] = ResourceReader.readByte();
            // A duration of 255 is stored as 0, so that entry adds no time to its cell.
            if ((this.durationPackFrame[j] & 0xff) == 255) {
                this.durationPackFrame[j] = 0;
            }
        }
        // Entry offsets are read only with 0x0020 and use the anchor width flags; otherwise they
        // keep their allocated values.
        if ((flags & 0x0020) != 0x0000) {
            for (int j = 0; j < i; j++) {
                if ((flags & 0x1000) == 0x0000) {
                    this.packFrameX[j] = ResourceReader.readByte();
                } else {
                    this.packFrameX[j] = ResourceReader.readShortLittle();
                }
            }
            for (int j = 0; j < i; j++) {
                if ((flags & 0x2000) == 0x0000) {
                    this.packFrameY[j] = ResourceReader.readByte();
                } else {
                    this.packFrameY[j] = ResourceReader.readShortLittle();
                }
            }
        }
        // Entry mirror bytes share flag 0x40 with the placement flags.
        if ((flags & 0x40) != 0x0000) {
            for (int j = 0; j < i; j++) {
                this.mirrorPackFrame[j] = ResourceReader.readByte();
            }
        }

        // One trailing byte is read and discarded, so the stream moves past it.
        ResourceReader.readByte();

        // Frame sizes are not stored, so derive them from the bounding box of the parts
        if ((flags & 0x0080) == 0x0000) {
            // For each frame the sentinels 1024 and -1024 are reset. If no drawn part widens them,
            // min_x stays 1024 and the size keeps its earlier value. Example: parts at x -4 with
            // width 10 and at x 3 with width 5 give min -4, max 8 and width 12.
            for (int b = 0; b < this.numFrames; b++) {
                min_x = 1024;
                max_x = -1024;
                min_y = 1024;
                max_y = -1024;
                findBoundingRect(b, 0, 0);
                if (min_x != 1024) {
                    this.frameWidth[b] = (short) (max_x - min_x);
                    this.frameHeight[b] = (short) (max_y - min_y);
                }
            }
        }
    }

     /**
      * Fetches or creates the SpriteSheet, sets its singleFrame mode and has it read its header.
      */
     final void loadImage(boolean singleFrame) {
        this.releaseFrameSet();
        if (this.frameSet == null) {
            this.frameSet = new SpriteSheet();
        }
        this.frameSet.singleFrame = singleFrame;
        this.frameSet.readHeaderStream();
    }

    /**
     * Grows min and max to cover frame iFrame with its origin at (tx, ty). Command placements are
     * skipped, and nested frames recurse with their own anchor subtracted, so only image parts
     * count. It reads part sizes, not frame sizes, so frame order in the stream does not matter.
     * It runs only while flag 0x0080 is clear, so getPackPartsX adds no centre offset here.
     */
    private void findBoundingRect(int iFrame, int tx, int ty) {
        for (int b = 0; b < (this.numFrameParts[iFrame] & 0xFF); b++) {
            int iPart = this.packParts[this.idxFrameParts[iFrame] + b];
            if ((this.packPartsFlags[this.idxFrameParts[iFrame] + b] & 8) == 0) {
                if ((this.packPartsFlags[this.idxFrameParts[iFrame] + b] & 4) != 0) {
                    this.findBoundingRect(iPart, tx - getAnchorX(iPart) + getPackPartsX(iFrame, b), ty - getAnchorY(iPart) + getPackPartsY(iFrame, b));
                } else {
                    int t;
                    if (min_x > (t = tx + getPackPartsX(iFrame, b))) {
                        min_x = t;
                    }
                    if (max_x < (t += this.partXS[iPart])) {
                        max_x = t;
                    }
                    if (min_y > (t = ty + getPackPartsY(iFrame, b))) {
                        min_y = t;
                    }
                    if (max_y < (t += this.partYS[iPart])) {
                        max_y = t;
                    }
                }
            }
        }
    }

     /**
      * Sums the entry durations of a cell. Example: durations 3, 0 and 5 give 8; a stored 255 was
      * already turned into 0 by load.
      */
     final int getCellLength(int cell) {
        int len = 0;
        for (int b = 0; b < (this.numCellEntries[cell] & 0xFF); b++) {
            len += this.durationPackFrame[this.indexPackFrames[cell] + b] & 0xFF;
        }
        return len;
    }

     /**
      * Draws a frame by its anchor, using transform bits trans.
      */
     final void drawSpriteEx(Graphics g, int iFrame, int x, int y, int trans) {
        drawCellInternal(g, iFrame, x, y, trans, true);
    }

     /**
      * With atAnchor false, the anchor is first added back and then subtracted below, so x
      * and y give the frame's top-left corner rather than its anchor.
      */
     final void drawCellInternal(Graphics g, int iFrame, int x, int y, int trans, boolean atAnchor) {
        int iPack;
        // Negative frame indexes draw nothing.
        if (iFrame < 0) {
            return;
        }
        // When set, palette wins over any palette command for this whole draw, nested frames
        // included.
        if (palette != -1) {
            activePalette = palette;
        }
        if (!atAnchor) {
            x += getAnchorX(iFrame);
            y += getAnchorY(iFrame);
        }
        // Bit 1 flips horizontally around the anchor: with width 20 and anchor 5, x moves left by
        // 15 instead of 5. Bit 2 does the same vertically.
        if ((trans & 0x1) == 0) {
            x -= getAnchorX(iFrame);
        } else {
            x -= frameWidth[iFrame] - getAnchorX(iFrame);
        }
        if ((trans & 0x2) == 0) {
            y -= getAnchorY(iFrame);
        } else {
            y -= frameHeight[iFrame] - getAnchorY(iFrame);
        }
        int iPart = 0;
        // Placements are drawn from last to first, so the first placement ends on top.
        for (iPack = (this.numFrameParts[iFrame] & 0xFF) - 1; iPack >= 0; iPack--) {
            int posX;
            int posY;
            int index = this.idxFrameParts[iFrame] + iPack;
            iPart = this.packParts[index];
            int transX = getPackPartsX(iFrame, iPack);
            int transY = getPackPartsY(iFrame, iPack);
            // Bit 8 parts are not drawn. An X of 100 sets the palette from Y, unless palette
            // overrides it; any other X runs an effect when effectsEnabled is set.
            if ((this.packPartsFlags[this.idxFrameParts[iFrame] + iPack] & 8) != 0) {
                if (getPackPartsX(iFrame, iPack) == 100) {
                    if (palette == -1) {
                        activePalette = getPackPartsY(iFrame, iPack);
                    }
                } else if (effectsEnabled) {
                    playEffect(g, (byte) getPackPartsX(iFrame, iPack), (byte) getPackPartsY(iFrame, iPack), animationTime);
                }
                continue;
            }
            // When flipped, the offset is mirrored within the frame, and an image part is moved
            // left by its width so that its right edge lands where its left edge was.
            if ((trans & 0x1) == 0) {
                posX = x + transX;
            } else {
                transX = frameWidth[iFrame] - transX;
                posX = x + transX;
                if ((this.packPartsFlags[this.idxFrameParts[iFrame] + iPack] & 4) == 0) {
                    posX -= partXS[iPart];
                }
            }
            if ((trans & 0x2) == 0) {
                posY = y + transY;
            } else {
                transY = frameHeight[iFrame] - transY;
                posY = y + transY;
                if ((this.packPartsFlags[this.idxFrameParts[iFrame] + iPack] & 4) == 0) {
                    posY -= partYS[iPart];
                }
            }

            // The placement's own bits are XORed with the frame's, so a flipped part inside a
            // flipped frame is drawn unflipped.
            int tr = trans ^ this.packPartsFlags[this.idxFrameParts[iFrame] + iPack];
            if ((this.packPartsFlags[this.idxFrameParts[iFrame] + iPack] & 4) == 0) {
                drawImagePart(g, iPart, posX, posY, tr);
                continue;
            }
            // For a nested frame whose placement flips it, this shift cancels the anchor move made
            // in drawSpriteEx, so the frame turns in place. Example, with tr carrying bit 1: width
            // 20 and anchor 5 move posX right by 10, drawSpriteEx then subtracts 15, and the frame
            // lands 5 to the left, as it would unflipped.
            if ((this.packPartsFlags[this.idxFrameParts[iFrame] + iPack] & 1) != 0) {
                posX -= 2 * getAnchorX(iPart) - getFrameWidth(iPart);
            }
            if ((this.packPartsFlags[this.idxFrameParts[iFrame] + iPack] & 2) != 0) {
                posY -= 2 * getAnchorY(iPart) - getFrameHeight(iPart);
            }
            drawSpriteEx(g, iPart, posX, posY, tr);
        }
    }

    /**
     * Draws one image part with its top-left corner at (x, y). It applies mirrorAxis, the static
     * clip and the transform bits, then selects activePalette and blits through frameSet.
     */
    private void drawImagePart(Graphics g, int iPart, int x, int y, int trans) {
        // Source X and Y are read as unsigned bytes, from 0 to 255.
        int clip_x = this.partX[iPart] & 0xFF;
        int clip_y = this.partY[iPart] & 0xFF;
        int clip_w = this.partXS[iPart];
        int clip_h = this.partYS[iPart];
        if (mirrorAxis != -1) {
            trans ^= 1;
            // Mirrors the part around the column mirrorAxis. Example: mirrorAxis 100, x 90 and width
            // 20 give x 90.
            x = 2 * mirrorAxis - x - clip_w;
        }
        int addPixelX = 0;
        int addPixelY = 0;
        // Vertical clip: parts wholly above or below are rejected, then the top is trimmed by
        // moving the source down, and the bottom is trimmed. Example: a clip from y 50 with height
        // 10 and a part at y 45 with height 20 give addPixelY 5, y 50 and clip_h 10.
        if (sclip_h != -1) {
            if (y >= sclip_y + sclip_h) {
                return;
            }
            if (y + clip_h <= sclip_y) {
                return;
            }
            if (y < sclip_y) {
                addPixelY = sclip_y - y;
                y += addPixelY;
                clip_h -= addPixelY;
            }
            if (y + clip_h > sclip_y + sclip_h) {
                clip_h -= y + clip_h - (sclip_y + sclip_h);
            }
            if (clip_h <= 0) {
                return;
            }
        }
        // The horizontal clip trims left and right the same way; a part wholly outside ends with
        // clip_w of 0 or less and is skipped.
        if (sclip_w != -1) {
            if (x < sclip_x) {
                addPixelX = sclip_x - x;
                x += addPixelX;
                clip_w -= addPixelX;
            }
            if (x + clip_w > sclip_x + sclip_w) {
                clip_w -= x + clip_w - (sclip_x + sclip_w);
            }
            if (clip_w <= 0) {
                return;
            }
        }
        // Only bits 1 and 2 of trans reach the blit; higher placement bits are dropped here.
        byte flipFlags = 0;
        if ((trans & 0x1) != 0) {
            flipFlags = 1;
        }
        if ((trans & 0x2) != 0) {
            flipFlags = (byte) (flipFlags | 2);
        }
        // Selecting activePalette here overrides any earlier usePalette call as soon as the next
        // part is drawn.
        this.frameSet.selectFrame(activePalette);
        this.frameSet.drawClipped(g, clip_x + addPixelX, clip_y + addPixelY, clip_w, clip_h, flipFlags, x, y,0);
    }

     /**
      * Byte anchors are signed, from -128 to 127.
      */
     final int getAnchorX(int iFrame) {
        if ((flags & 0x1000) == 0) {
            return this.shortAnchorX[iFrame];
        }
        return this.anchorX[iFrame];
    }

     final int getAnchorY(int iFrame) {
        if ((flags & 0x2000) == 0) {
            return this.shortAnchorY[iFrame];
        }
        return this.anchorY[iFrame];
    }

     final int getFrameWidth(int iFrame) {
        return this.frameWidth[iFrame];
    }

     final int getFrameHeight(int iFrame) {
        return this.frameHeight[iFrame];
    }

     /**
      * Size of the frame shown by the given entry of a cell.
      */
     final int getEntryFrameWidth(int cell, int entry) {
        return this.frameWidth[this.packFrameIds[this.indexPackFrames[cell] + entry]];
    }

     final int getEntryFrameHeight(int cell, int entry) {
        return this.frameHeight[this.packFrameIds[this.indexPackFrames[cell] + entry]];
    }

     /**
      * With 0x80, stored offsets are measured from the frame centre, so half the width is added.
      * Example: width 30 and a stored -5 give 10. Command placements keep their raw value, since
      * their X and Y carry the command and its argument.
      */
     final int getPackPartsX(int iFrame, int idxPackPart) {
        int addX = 0;
        if ((flags & 0x80) != 0 && (this.packPartsFlags[this.idxFrameParts[iFrame] + idxPackPart] & 8) == 0) {
            addX = this.frameWidth[iFrame] / 2;
        }
        if ((flags & 0x4000) == 0) {
            return this.shortPackPartsX[this.idxFrameParts[iFrame] + idxPackPart] + addX;
        }
        return this.packPartsX[this.idxFrameParts[iFrame] + idxPackPart] + addX;
    }

     final int getPackPartsY(int iFrame, int idxPackPart) {
        int addY = 0;
        if ((flags & 0x80) != 0 && (this.packPartsFlags[this.idxFrameParts[iFrame] + idxPackPart] & 8) == 0) {
            addY = this.frameHeight[iFrame] / 2;
        }
        if ((flags & 0x8000) == 0) {
            return this.shortPackPartsY[this.idxFrameParts[iFrame] + idxPackPart] + addY;
        }
        return this.packPartsY[this.idxFrameParts[iFrame] + idxPackPart] + addY;
    }

     public final void tintPalette(int value, int delta, int scale, int palette) {
        this.frameSet.tintFrame(value, delta, scale, palette, false);
    }

     public final void tintPaletteRed(int value, int delta, int scale, int palette) {
        this.frameSet.tintFrame(value, delta, scale, palette, true);
    }

     /**
      * Applies the same tint to every palette index from 0 up to, but not including,
      * frameSet.frameCount.
      */
     public final void tintAllPalettes(int value, int delta, int scale) {
        for (int palette = 0; palette < this.frameSet.frameCount; palette++) {
            this.frameSet.tintFrame(value, delta, scale, palette, false);
        }
    }

     public final void usePalette(int palette) {
        this.frameSet.selectFrame(palette);
    }

     public final void setScaledPaletteColor(int frame, int index, int rgb, int level) {
        // Opaque color with each channel scaled by level / 255
        int color = -16777216 + ((rgb >> 16 & 0xff) * level / 255 << 16) + ((rgb >> 8 & 0xff) * level / 255 << 8)
                + (rgb & 0xff) * level / 255;
        // Example: rgb 0x804020 at level 128 scales the channels to 0x40, 0x20 and 0x10, giving
        // 0xFF402010.
        this.frameSet.setPaletteColor(frame, index, color);
    }

    /**
     * Runs a command placement's effect. time is animationTime, so outside drawAnimated it is -1.
     */
    private static void playEffect(Graphics g, byte effectId, byte value, int time) {
        switch (effectId) {
            // Effect 0 plays only when the raw, unwrapped time is exactly 0, which also rules it
            // out at -1 outside drawAnimated.
            case 0:
                if (time != 0) {
                    break;
                }
                GameScreen.playSound(1, value);
                break;
            case 1:
                // value is used as a grey level on all three channels; a negative byte spills into
                // the higher bits.
                g.setColor((value << 16) + (value << 8) + value);
                // The fill happens only on even times; -1 % 2 is -1, so outside drawAnimated it
                // never fills.
                if (time % 2 != 0) {
                    break;
                }
                // When Display2.current.currentValue is 5, the bottom 93 rows (21 + 72) are left
                // unfilled.
                if (Display2.current.currentValue == 5) {
                    g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    break;
                }
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                break;
            case 2:
                if (BattleScene.turnOrder[BattleScene.turnIndex] >= 4) {
                    Display2.vibrate(66);
                }
                break;
        }
    }

     /**
      * Returns true once time has reached the cell's total length, meaning the animation is
      * finished. It returns false for cell indexes past the end.
      */
     public final boolean isFinished(int cell, int time) {
        if (cell >= this.numPackFrames) {
            return false;
        }
        // An empty cell has length 0, so it counts as finished for any time from 0 up.
        if (time >= getCellLength(cell)) {
            return true;
        }
        return false;
    }

     final void drawCellAt(Graphics g, int iFrame, int x, int y) {
        drawCellInternal(g, iFrame, x, y, 0, true);
    }

     /**
      * Draws a frame in horizontal strips, each clipped to its own rows and shifted sideways, then
      * restores the clip.
      */
     public final void drawWave(Graphics g, int iFrame, int x, int y, int phase, int frequency, int amplitude, int stripHeight) {
        sclip_w = getFrameWidth(iFrame) - getAnchorX(iFrame);
        int height = getFrameHeight(iFrame);
        // Rounds the strip count up: height 25 with stripHeight 10 gives 3 strips, the last one 5
        // rows tall. stripHeight must be nonzero.
        int strips = height / stripHeight;
        if (height % stripHeight != 0) {
            strips++;
        }
        // Each horizontal strip is shifted sideways by a sine offset
        for (int strip = 0; strip < strips; strip++) {
            sclip_h = stripHeight;
            if (sclip_h > height - strip * stripHeight) {
                sclip_h = height - strip * stripHeight;
            }
            // The GameScreen.getSin value is scaled by amplitude and divided by 1000. The same
            // shift moves both the clip and the drawing, which uses top-left placement.
            sclip_x = x + amplitude * GameScreen.getSin(frequency * (phase + y + strip)) / 1000;
            sclip_y = y + strip * stripHeight;
            drawCellInternal(g, iFrame, sclip_x, y, 0, false);
        }
        // Resets every clip field so that later draws are unclipped.
        sclip_x = -1;
        sclip_y = -1;
        sclip_w = -1;
        sclip_h = -1;
    }

     /**
      * With shake, draws the frame whole down to amount rows above its bottom, then draws the
      * remaining rows one pixel high in a zigzag; without shake, draws bands amount rows tall
      * every spacing rows.
      */
     public final void drawDistorted(Graphics g, int iFrame, int x, int y, int spacing, int amount, boolean shake) {
        sclip_w = getFrameWidth(iFrame) - getAnchorX(iFrame);
        int height = getFrameHeight(iFrame);
        if (shake) {
            // Above 10, an even amount moves the frame 2 to the right and an odd one 2 to the
            // left.
            if (amount > 10) {
                if (amount % 2 == 0) {
                    x += 2;
                } else {
                    x -= 2;
                }
            }
            // Example: height 40 and amount 5 clip the whole draw to 35 rows from y, then draw
            // five one-pixel rows below them, shifted by 0, -1, 2, -3 and 4. At most 30 such rows
            // are drawn, and rows that would fall above the top, when amount exceeds height, are
            // skipped.
            int top = height - amount;
            if (top > 0) {
                sclip_x = x;
                sclip_y = y;
                sclip_h = top;
                drawCellInternal(g, iFrame, x, y, 0, true);
            }
            // The lower rows are drawn one by one, shifted alternately right and left
            for (int row = 0; row < 30 && top + row < height; row++) {
                if (top + row >= 0) {
                    sclip_y = y + row + top;
                    sclip_h = 1;
                    if (row % 2 == 0) {
                        sclip_x = x + row;
                        drawCellInternal(g, iFrame, x + row, y, 0, true);
                    } else {
                        sclip_x = x - row;
                        drawCellInternal(g, iFrame, x - row, y, 0, true);
                    }
                }
            }
        } else {
            // Bands start at the first placement's Y offset minus the anchor. spacing must be
            // nonzero, and a band that would run past the frame height is cut short.
            int offsetY = getPackPartsY(iFrame, 0) - getAnchorY(iFrame);
            sclip_x = x;
            sclip_h = amount;
            // Height 20 with spacing 8 gives 3 bands, at 0, 8 and 16.
            int lines = height / spacing + 1;
            for (int line = 0; line < lines; line++) {
                if (height < getAnchorY(iFrame) + line * spacing + sclip_h) {
                    sclip_h = height - getAnchorY(iFrame) - line * spacing;
                }
                sclip_y = y + offsetY + line * spacing;
                drawCellInternal(g, iFrame, x, y, 0, true);
            }
        }
        sclip_x = -1;
        sclip_y = -1;
        sclip_w = -1;
        sclip_h = -1;
    }

    /**
     * Maps a time in a cell to the index of the entry showing at that time. When cyclic is true,
     * the time wraps into range, so -1 in a cell of length 10 becomes 9. Returns -1 for an empty
     * cell, or when cyclic is false and the time is out of range.
     */
    private int findEntryAtTime(int cell, int time, boolean cyclic) {
        int length;
        int entry;
        if ((length = this.getCellLength(cell)) == 0) {
            return -1;
        }
        if (cyclic) {
            while (time < 0) {
                time += length;
            }
            time %= length;
        } else {
            if (time < 0 || time >= length) {
                return -1;
            }
        }
        // Walks the entries, subtracting durations. Example: durations 3, 0 and 5 with time 4 pass
        // entry 0 (time drops to 1) and the zero-length entry 1, then return 2. Zero-length
        // entries are never chosen.
        entry = 0;
        for (int b = 0; b < (this.numCellEntries[cell] & 0xFF); b++) {
            if (time < (this.durationPackFrame[this.indexPackFrames[cell] + b] & 0xFF)) {
                return entry;
            }
            ++entry;
            time -= this.durationPackFrame[this.indexPackFrames[cell] + b] & 0xFF;
        }
        return entry;
    }

     /**
      * Draws a cell at a time, wrapping the time around the cell length.
      */
     final void drawFrame(Graphics g, int cell, int time, int x, int y) {
        drawAnimated(g, cell, time, x, y, true);
    }

    /**
     * Draws like drawFrame, shaken: the offset (dx, dy) flips its sign every `period` frames.
     */
     final void drawAnimationOffset(Graphics g, int cell, int x, int y, int time, int dx, int dy, int period) {
        int sign = (time / period) % 2 == 0 ? 1 : -1;
        drawFrame(g, cell, time, x + sign * dx, y + sign * dy);
    }

     /**
      * Looks up the entry shown at time, then draws its frame with the entry's offset and mirror
      * bits.
      */
     final void drawAnimated(Graphics g, int cell, int time, int x, int y, boolean cyclic) {
        int index;
        if ((index = this.findEntryAtTime(cell, time, cyclic)) < 0) {
            return;
        }
        // animationTime holds the time index while the frame draws, so playEffect can decide which
        // effects fire. It is reset to -1 afterwards.
        animationTime = time;

        // Turns the entry number into an index in the flat per-entry tables.
        index += this.indexPackFrames[cell];

        if (this.spacingMode != 0) {
            int iFrame = this.packFrameIds[index];
            int px = x + this.packFrameX[index];
            int py = y + this.packFrameY[index];
            byte tr = this.mirrorPackFrame[index];
            int height = getFrameHeight(iFrame);
            int offsetY = getAnchorY(iFrame);
            sclip_h = 2;
            // Draws two-pixel rows from the bottom up, each centred for its height
            for (int line = height; line >= 0; line -= sclip_h) {
                // Example: height 20 draws rows at 20, 18 and so on down to 0, with x shifted by
                // 0, 1 and so on up to 10, so the top leans right.
                sclip_y = py - offsetY + line;
                // Rows whose clip lies wholly above y 0, that is at -2 or below, are skipped.
                if (sclip_y > -sclip_h) {
                    drawSpriteEx(g, iFrame, px + height / 2 - line / 2, py, tr);
                }
            }
            // Only the vertical clip was set here, so only it is reset.
            sclip_h = -1;
            sclip_y = -1;
        } else {
            drawSpriteEx(g, this.packFrameIds[index], x + this.packFrameX[index], y + this.packFrameY[index], this.mirrorPackFrame[index]);
        }
        animationTime = -1;
    }
}

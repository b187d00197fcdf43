/*
 * Holds a sprite's geometry and pixel data and draws or measures its frames through one static
 * Painter shared by all instances. readFrames must run before readPalettes and readAlpha, which
 * size their tables by its element count. A frame is a span of pieces, and each piece places one
 * element (a rectangle of pixels) at an offset with three orientation bits: 0x1 mirror x, 0x2
 * mirror y, 0x4 quarter turn. drawFrame folds any caller flip into each piece, then either hands
 * an image region to the renderer, decodes pixels with decodeElement, or, under drawMode 2, grows
 * the static bounds. Cells are lists of frame numbers that drawCell draws by entry, and
 * measureFrame saves and restores the shared drawMode around its measuring pass.
 */
package unnamed;

import java.io.IOException;

// Sprite/animation class: frames are built from pieces that refer to palette-indexed images.
public final class Anim implements Layout {
    private int spriteId;

    /**
     * Shared by all instances: 0 draws, 2 measures into bounds, and decodeElement also composites
     * in mode 3.
     */
    static int drawMode;
    /**
     * Shared result of measureFrame, written by every instance. drawCentered uses entries 0 and 1
     * as the left and top edges and entries 2 and 3 as the right and bottom edges.
     */
    static int[] bounds = new int[4];
    /**
     * Every instance draws through this painter. setRenderer must be called before drawFrame in
     * drawMode 0 reaches a draw call.
     */
    private static Painter renderer;

    /**
     * Maps the internal orientation bits to the value handed to the renderer: 1 and 2 swap, 4 goes
     * to 5, 5 to 7, 6 to 4 and 7 to 6, and 0 and 3 stay.
     */
    private static int[] orientationMap = {0, 2, 1, 3, 5, 7, 4, 6};

    /**
     * Bit set read across the class: bit i enables palette i for buildImages, 0x40 draws through
     * cached images, 0x80 turns on per-pixel alpha, 0x100 gives each element its own image, and
     * 0x800 marks frame data as loaded.
     */
    int flags;
    private int elementCount;
    /**
     * Where each element sits in the shared per-palette image when 0x100 is clear. The values are
     * read as unsigned, so they range from 0 to 65535.
     */
    private short[] elementX, elementY;
    /**
     * Element sizes are read as unsigned bytes, so each is 0 to 255 pixels. They size the decoded
     * arrays and the drawn regions.
     */
    private byte[] elementWidth, elementHeight;
    private int frameCount;
    /**
     * Prefix sums of per-frame piece counts. Frame f uses pieces from frameStarts[f] up to but not
     * including frameStarts[f + 1], so the array has frameCount + 1 entries.
     */
    short[] frameStarts;
    private int pieceCount;
    /**
     * Per piece: the offset from the draw point, the element number (an unsigned byte, so only the
     * first 256 elements can be addressed) and the orientation bits in pieceFlags.
     */
    short[] pieceOffsetX, pieceOffsetY;
    byte[] pieceIndex;
    private byte[] pieceFlags;
    private int cellCount;
    /**
     * Prefix sums like frameStarts. The entries of cell c start at cellStarts[c]; each holds a
     * frame number in cellData and a matching byte in cellAlpha.
     */
    short[] cellStarts;
    /**
     * Total number of cell entries, which is also the length of cellData and cellAlpha.
     */
    private int maskCount;
    byte[] cellData;
    private byte[] cellAlpha;
    private int paletteIndex;
    /**
     * One image per palette, used only when 0x100 is clear. drawFrame cuts element regions out of
     * images[paletteIndex].
     */
    ImageHolder[] images;
    /**
     * Per-palette, per-element images built by getElementImage. Rows are created lazily, so either
     * level may be null.
     */
    private ImageHolder[][] imageCache;
    private int pixelFormat;
    /**
     * Start of each element's bytes in pixelData, with the total at index elementCount.
     * decodeElement reads alphaData at the same offsets.
     */
    private int[] frameOffsets;
    /**
     * All elements' encoded data joined together. Format 24 uses width * height index bytes per
     * element, and format 50 uses a run-length byte stream.
     */
    byte[] pixelData;
    int[][] palettes;
    /**
     * Used only by format 24 with 0x80, where each byte picks an entry in the current alpha table.
     * Format 50 uses the alpha tables directly, with four bytes per color index.
     */
    byte[] alphaData;
    byte[][] alphaPalettes;
    /**
     * Scratch values written by decodeElement. They always equal the output width and height of
     * the element being decoded.
     */
    private static int clipWidth, clipHeight;

    /**
     * The field is static, so this replaces the painter for every instance.
     */
    static void setRenderer(final Painter canvas) {
        renderer = canvas;
    }

    Anim(final int flags, final int spriteId) {
        this.flags = flags;
        this.spriteId = spriteId;
    }

    /**
     * Drops every loaded array. Counts such as elementCount and frameCount are kept.
     */
    final void release() {
        elementX = null;
        elementY = null;
        elementWidth = null;
        elementHeight = null;
        frameStarts = null;
        pieceOffsetX = null;
        pieceOffsetY = null;
        pieceIndex = null;
        pieceFlags = null;
        cellStarts = null;
        cellData = null;
        cellAlpha = null;
        if (images != null) {
            // Empties the image array itself, so any other reference to the same array also sees
            // null entries.
            for (int i = 0; i < images.length; ++i) images[i] = null;
        }
        images = null;
        imageCache = null;
        frameOffsets = null;
        pixelData = null;
        palettes = null;
        alphaData = null;
        alphaPalettes = null;
        // 0x83f is 0x800 | 0x3f. It clears the loaded mark set by readFrames and the palette bits
        // 0 to 5 used by buildImages, while 0x40, 0x80 and 0x100 stay.
        flags &= ~0x83f;
        // Asks the JVM to collect the dropped arrays now.
        System.gc();
    }

    /**
     * Combines a piece orientation with a further flip. Without the quarter-turn bit the mirrors
     * commute, so a plain XOR works. With it the axes are exchanged: a mirror in x toggles bit
     * 0x2, a mirror in y toggles bit 0x1, and another quarter turn XORs all three bits. Example:
     * orientation 4 with flip 1 gives 4 ^ 2 = 6, and orientation 5 with flip 4 gives 5 ^ 7 = 2.
     */
    private static int applyFlip(final int orientation, final int flip) {
        if ((orientation & 0x4) == 0x0) return orientation ^ flip;
        int result = orientation;
        if ((flip & 0x1) != 0x0) result ^= 0x2;
        if ((flip & 0x2) != 0x0) result ^= 0x1;
        if ((flip & 0x4) != 0x0) result ^= 0x7;
        return result;
    }

    /**
     * Treats one entry of the cell as a frame number and draws that frame. applyFlip(0, flip)
     * returns flip itself, because 0 has no 0x4 bit.
     */
    final void drawCell(final int cell, final int index, final int x, final int y, final int flip) {
        drawFrame(cellData[cellStarts[cell] + index] & 0xff, x, y, applyFlip(0, flip));
    }

    /**
     * Measures the frame at the origin, then picks a reference point from anchor and draws so that
     * this point lands on (x, y). The originX argument is overwritten before use. Bit 0x2 wins
     * over 0x1 and 0x20 wins over 0x10; with none of them set, the top left of the bounds is used.
     */
    final void drawCentered(final int frame, final int x, final int y, int originX, final int anchor) {
        measureFrame(frame, 0, 0, 0);
        // Shift binds weaker than +, so the middle case is the midpoint (bounds[0] + bounds[2]) >>
        // 1. Example: bounds -10, -20, 30, 0 with anchor 0x11 give originX 10 and originY -10, so
        // the frame is drawn at x - 10, y + 10.
        if ((anchor & 0x2) != 0x0) originX = bounds[2];
        else if ((anchor & 0x1) != 0x0) originX = bounds[0] + bounds[2] >> 1;
        else originX = bounds[0];
        int originY;
        if ((anchor & 0x20) != 0x0) originY = bounds[3];
        else if ((anchor & 0x10) != 0x0) originY = bounds[1] + bounds[3] >> 1;
        else originY = bounds[1];
        drawFrame(frame, x - originX, y - originY, 0);
    }

    /**
     * Draws or measures each piece of frame at (x, y). flip uses the same three bits as the piece
     * orientations and turns the whole frame about (x, y). Only drawMode 0 and 2 act here; in any
     * other mode the pieces are walked but nothing happens.
     */
    final void drawFrame(final int frame, final int x, final int y, final int flip) {
        try {
            // The piece count is frameStarts[frame + 1] - frameStarts[frame], so frame must be
            // below frameCount. An empty frame draws nothing.
            for (int pieceTotal = frameStarts[frame + 1] - frameStarts[frame], i = 0; i < pieceTotal; ++i) {
                final int piece = frameStarts[frame] + i;
                int offsetX = pieceOffsetX[piece];
                int offsetY = pieceOffsetY[piece];
                // Bytes are read unsigned, so element is 0 to 255. Only the low three bits of
                // pieceFlag are used as orientation.
                final int element = pieceIndex[piece] & 0xff;
                int pieceFlag = pieceFlags[piece] & 0xff;
                if ((flip & 0x7) != 0x0) {
                    final int w;
                    final int h;
                    // A piece whose own orientation has the 0x4 bit shows with width and height
                    // exchanged, so its on-screen size is used to mirror the offset.
                    if ((pieceFlag & 0x4) == 0x0) {
                        w = (elementWidth[element] & 0xff);
                        h = (elementHeight[element] & 0xff);
                    } else {
                        w = (elementHeight[element] & 0xff);
                        h = (elementWidth[element] & 0xff);
                    }
                    // Mirroring keeps the piece's rectangle on the far side of the axis. Offset 3
                    // with width 10 becomes -13, so the piece spans -13 to -3 instead of 3 to 13.
                    if ((flip & 0x1) != 0x0) offsetX = -offsetX - w;
                    if ((flip & 0x2) != 0x0) offsetY = -offsetY - h;
                    // Quarter turn of the offset, applied after the mirrors: (x, y) becomes (-y -
                    // h, x). Here h is the on-screen height before the turn, which is the width
                    // after it.
                    if ((flip & 0x4) != 0x0) {
                        final int tmp = offsetX;
                        offsetX = -offsetY - h;
                        offsetY = tmp;
                    }
                    // The piece's own orientation is combined with the flip, so its pixels turn
                    // the same way as its offset.
                    pieceFlag = applyFlip(pieceFlag, flip);
                }
                final int orientIdx = pieceFlag & 0x7;
                if (drawMode == 0) {                     // normal
                    // Without 0x100, every element is a region of one image per palette, located
                    // at elementX and elementY. With 0x100, each element is its own image.
                    if ((flags & 0x100) == 0x0) {       // region of a shared image
                        // When images is null the piece is skipped. Otherwise the mapped
                        // orientation and the fixed 20 are passed straight to the painter.
                        if (images != null) {
                            renderer.drawRegion(images[paletteIndex], elementX[element] & 0xffff, elementY[element] & 0xffff, elementWidth[element] & 0xff, elementHeight[element] & 0xff, orientationMap[orientIdx], x + offsetX, y + offsetY, 20);
                        }
                    } else {                                // per-element ImageHolder images
                        ImageHolder image = null;
                        if (imageCache != null && imageCache[paletteIndex] != null)
                            image = imageCache[paletteIndex][element];
                        // No cached image exists for this palette and element. Without 0x40 the
                        // pixels are decoded on every draw with the orientation baked in. With
                        // 0x40 an unturned image is built and cached, and the painter turns it.
                        if (image == null) {
                            final int fw = elementWidth[element] & 0xff;
                            final int fh = elementHeight[element] & 0xff;
                            if ((flags & 0x40) == 0x0) {    // draw decoded pixels directly
                                final int[] px = decodeElement(element, orientIdx);
                                if ((orientIdx & 0x4) == 0x0) {
                                    // The decoded array's row length is passed as its scan length.
                                    // A turned element is fh wide and fw tall, which matches the
                                    // stride decodeElement used.
                                    renderer.drawRgb(px, fw, x + offsetX, y + offsetY, fw, fh, true);
                                } else {
                                    renderer.drawRgb(px, fh, x + offsetX, y + offsetY, fh, fw, true);
                                }
                                // Skips the region draw below, which serves only the image path.
                                continue;
                            }
                            image = getElementImage(element);
                        }
                        // Cached images are stored unturned, so the orientation is handed to the
                        // painter here.
                        renderer.drawRegion(image, 0, 0, elementWidth[element] & 0xff, elementHeight[element] & 0xff, orientationMap[orientIdx], x + offsetX, y + offsetY, 20);
                    }
                } else if (drawMode == 2) {     // measure bounds
                    int bw = elementWidth[element] & 0xff;
                    int bh = elementHeight[element] & 0xff;
                    // A turned piece takes up height by width on screen.
                    if ((orientIdx & 0x4) != 0x0) {
                        final int tmp = bw; bw = bh; bh = tmp;
                    }
                    // Grows bounds by this piece's rectangle, placed at the offset after any flip.
                    Geometry.unionRect(bounds, bounds, Geometry.setRect(Geometry.result, x + offsetX, y + offsetY, bw, bh));
                }
            }
        } catch (final Exception ex) {
            new StringBuffer().append("DrawFrame sprite=").append(spriteId).append(", frame=").append(frame);
        }
    }

    /**
     * Reads in a fixed order: element rectangles, per-frame piece counts, pieces, per-cell entry
     * counts, then cell entries. elementX and elementY are present only without 0x100, so flags
     * must already match the stream. Any read error is swallowed. 0x800 is set only after the
     * whole block is read.
     */
    public final void readFrames(final DataReader input) {
        try {
            // The leading byte is read and discarded.
            input.read();
            elementCount = (input.readShort() & 0xffff);
            // Element positions exist only for the shared-image layout. With 0x100 set, the stream
            // goes straight to the sizes.
            if ((flags & 0x100) == 0x0) {
                elementX = Geometry.readShorts(input, elementCount, null, 0);
                elementY = Geometry.readShorts(input, elementCount, null, 0);
            }
            // Sizes arrive as two runs of elementCount bytes, all widths before all heights.
            elementWidth = Geometry.readBytes(input, elementCount, null);
            elementHeight = Geometry.readBytes(input, elementCount, null);
            frameCount = (input.readShort() & 0xffff);
            frameStarts = new short[frameCount + 1];
            frameStarts[0] = 0;
            int offset = 0;
            // Each count is one unsigned byte, so a frame has at most 255 pieces. Example: counts
            // 3, 0, 2 give frameStarts 0, 3, 3, 5, and frame 1 is empty. The running sum is stored
            // as a short, so it must stay at or below 32767 to be usable as an index.
            for (int i = 1; i <= frameCount; ++i) {
                offset += (input.read() & 0xff);
                frameStarts[i] = (short) offset;
            }
            // Pieces are read field by field: all x offsets, then all y offsets, then element
            // numbers, then orientation bytes.
            pieceCount = (input.readShort() & 0xffff);
            pieceOffsetX = Geometry.readShorts(input, pieceCount, null, 0);
            pieceOffsetY = Geometry.readShorts(input, pieceCount, null, 0);
            pieceIndex = Geometry.readBytes(input, pieceCount, null);
            pieceFlags = Geometry.readBytes(input, pieceCount, null);
            cellCount = (input.readShort() & 0xffff);
            cellStarts = new short[cellCount + 1];
            cellStarts[0] = 0;
            int cellOffset = 0;
            for (int j = 1; j <= cellCount; ++j) {
                cellOffset += (input.read() & 0xff);
                cellStarts[j] = (short) cellOffset;
            }
            maskCount = (input.readShort() & 0xffff);
            // Two blocks of maskCount bytes are skipped before cellData and one more after
            // cellAlpha. Their contents are not kept.
            input.skip(maskCount);
            input.skip(maskCount);
            cellData = Geometry.readBytes(input, maskCount, null);
            cellAlpha = Geometry.readBytes(input, maskCount, null);
            input.skip(maskCount);
            // Set last, so a stream that fails partway never gets 0x800, even though the arrays
            // read so far remain.
            flags |= 0x800;
        } catch (final Exception ex) {
        }
    }

    /**
     * Must run after readFrames, since frameOffsets is sized by elementCount. pixelFormat selects
     * the decodeElement branch: 24 or 50, and anything else decodes to all zero. Errors are
     * swallowed, keeping whatever was read so far.
     */
    public final void readPalettes(final DataReader input) {
        try {
            // The header is four unsigned bytes: pixel format, palette type, palette count and
            // colors per palette. A palette therefore has at most 255 colors.
            pixelFormat = input.read() & 0xff;
            final int paletteType = input.read() & 0xff;
            final int paletteCount = input.read() & 0xff;
            final int colorCount = input.read() & 0xff;
            palettes = new int[paletteCount][];
            for (int i = 0; i < paletteCount; ++i) {
                palettes[i] = new int[colorCount];
                // Palette types other than 5, 0x45 and 129 read nothing for the palette and leave
                // it zero-filled.
                switch (paletteType) {
                    case 5: case 0x45: {
                        final short[] colors = Geometry.readShorts(input, colorCount, null, 0);
                        for (int j = 0; j < colorCount; ++j) {
                            int argb;
                            final short rgb565;
                            // The 16-bit value 0xf81f becomes 0x00ff00ff, with a zero top byte.
                            // Every other color gets a top byte of 0xff.
                            if (((rgb565 = colors[j]) & 0xffff) == 0xf81f) {
                                argb = 16711935;
                            } else {
                                // Each channel is moved to the top of its byte, leaving the low
                                // bits zero, and the masks also drop the sign extension of the
                                // short. Example: 0x07e0 gives 0x7e0 << 5 = 0xfc00, so argb is
                                // 0xff00fc00.
                                argb = (0xff000000 | (rgb565 & 0xf800) << 8 | (rgb565 & 0x7e0) << 5 | (rgb565 & 0x1f) << 3);
                            }
                            palettes[i][j] = argb;
                        }
                        break;
                    }
                    case 129: {
                        // Type 129 stores full 32-bit colors as they are.
                        for (int k = 0; k < colorCount; ++k) palettes[i][k] = input.readInt();
                        break;
                    }
                }
            }
            frameOffsets = new int[elementCount + 1];
            int offset = 0;
            // Each element's byte size is an unsigned short. Example: sizes 12, 0 and 7 give
            // offsets 0, 12, 12 and a total of 19, which is also the length of pixelData.
            for (int l = 0; l < elementCount; ++l) {
                frameOffsets[l] = offset;
                offset += (input.readShort() & 0xffff);
            }
            frameOffsets[elementCount] = offset;
            pixelData = Geometry.readBytes(input, offset, null);
        } catch (final Exception ex) {
        }
    }

    /**
     * Unlike the other readers, this one lets I/O errors propagate. It reads count alpha tables of
     * size bytes each, then per-element sizes whose sum is the length of alphaData. decodeElement
     * reads alphaData at the same positions as pixelData, so these sizes must match the pixel
     * sizes.
     */
    public final void readAlpha(final DataReader input) throws IOException {
        // Two header bytes are read and ignored.
        input.read();
        input.read();
        final int count = input.read() & 0xff;
        // Both values are unsigned bytes, so there are at most 255 tables of at most 255 bytes
        // each. Format 50 blending reads four bytes at index * 4, so with a 255-byte table only
        // color indexes up to 62 have all four.
        final int size = input.read() & 0xff;
        alphaPalettes = new byte[count][];
        for (int i = 0; i < count; ++i) {
            alphaPalettes[i] = new byte[size];
            for (int j = 0; j < size; ++j) alphaPalettes[i][j] = (byte)input.read();
        }
        int total = 0;
        // Sizes are only summed and no per-element offsets are kept, because decodeElement reuses
        // frameOffsets for alphaData.
        for (int k = 0; k < elementCount; ++k) total += (input.readShort() & 0xffff);
        alphaData = Geometry.readBytes(input, total, null);
    }

    /**
     * Resets bounds to 1 << 30 for the first pair and -(1 << 30) for the second, runs drawFrame in
     * drawMode 2 and restores the caller's mode. A frame with no pieces returns those starting
     * values. The returned array is the shared static bounds, so the next measure by any instance
     * overwrites it.
     */
    final int[] measureFrame(final int frame, final int x, final int y, final int flip) {
        Geometry.setRect(bounds, 1073741824, 1073741824, -1073741824, -1073741824);
        final int savedMode = drawMode;
        drawMode = 2;
        // drawFrame catches exceptions itself, so a bad frame number still reaches the restore
        // below.
        drawFrame(frame, x, y, flip);
        drawMode = savedMode;
        return bounds;
    }

    final int getCellCount(final int cell) {
        // Example: cellStarts 0, 4, 6 give cell 1 two entries. cell must be below cellCount.
        return cellStarts[cell + 1] - cellStarts[cell];
    }

    final int getCellAlpha(final int cell, final int index) {
        return cellAlpha[cellStarts[cell] + index] & 0xff;
    }

    final int getCellData(final int cell, final int index) {
        return cellData[cellStarts[cell] + index] & 0xff;
    }

    /**
     * Expands one element into a new ARGB array with its orientation already applied. The row
     * stride of the array is the element's on-screen width. Colors come from
     * palettes[paletteIndex] and, when alphaPalettes exists, from alphaPalettes[paletteIndex]. A
     * zero width or height returns an empty array.
     */
    private int[] decodeElement(final int element, final int orientation) {
        final int width = elementWidth[element] & 0xff;
        final int height = elementHeight[element] & 0xff;
        final int[] palette = palettes[paletteIndex];
        // Sized width * height in either orientation; a turned element only changes the stride.
        final int[] out = new int[width * height];
        final byte[] alphaPalette = (alphaPalettes == null) ? null : alphaPalettes[paletteIndex];
        int stride = width;
        int outHeight = height;
        if ((orientation & 0x4) != 0x0) {
            stride = height;
            outHeight = width;
        }
        // The clip is the output's own size, so maxX and maxY below come out as the full stride
        // and outHeight, and nothing is clipped.
        clipWidth = stride;
        clipHeight = outHeight;
        final int format = this.pixelFormat;
        final byte[] pixels = this.pixelData;
        final byte[] alphas = this.alphaData;
        int srcPos = frameOffsets[element];
        // the clip origin is always 0 here
        final int minX = Math.max(0, 0);
        final int minY = Math.max(0, 0);
        int rotatedWidth;
        int rotatedHeight;
        if ((orientation & 0x4) != 0x0) {
            rotatedWidth = height;
            rotatedHeight = width;
        } else {
            rotatedWidth = width;
            rotatedHeight = height;
        }
        final int maxX = Math.min(clipWidth, rotatedWidth);
        final int maxY = Math.min(clipHeight, rotatedHeight);
        // cols is the output width and rows the output height.
        final int cols = maxX - minX;
        final int rows = maxY - minY;
        if (cols > 0 && rows > 0) {
            int srcSkip = 0;
            int srcRowSkip = 0;
            int lineCount = 0;
            int dstPos = 0;
            int dstRowStep = 0;
            int dstStep = 0;
            // Each case sets where the first source pixel lands and how dstPos moves: by dstStep
            // along a source row and by dstRowStep between rows. Cases 0 to 3 copy source rows to
            // output rows, going leftward with 0x1 and starting from the bottom with 0x2. Cases 4
            // to 7 write source row r down or up an output column: case 4 fills column cols - 1 -
            // r top to bottom, case 6 fills column r, and cases 5 and 7 fill those same columns
            // bottom to top.
            switch (orientation) {
                case 0:
                    dstPos = minY * stride + minX;
                    dstRowStep = stride - cols;
                    dstStep = 1;
                    // With minX and minY at zero and cols and rows spanning the whole output,
                    // srcSkip and srcRowSkip come out 0 in every case. Each line therefore reads
                    // one full source row of width bytes.
                    srcSkip = minY * width + minX;
                    srcRowSkip = width - cols;
                    lineCount = rows;
                    break;
                case 1:
                    // After a row written leftward, dstPos sits one place before the row's start,
                    // and stride + cols reaches the next row's last column.
                    dstPos = minY * stride + minX + cols - 1;
                    dstRowStep = stride + cols;
                    dstStep = -1;
                    srcSkip = minY * width + width - minX - cols;
                    srcRowSkip = width - cols;
                    lineCount = rows;
                    break;
                case 2:
                    dstPos = (minY + rows - 1) * stride + minX;
                    dstRowStep = -stride - cols;
                    dstStep = 1;
                    srcSkip = (height - minY - rows) * width + minX;
                    srcRowSkip = width - cols;
                    lineCount = rows;
                    break;
                case 3:
                    dstPos = (minY + rows - 1) * stride + minX + cols - 1;
                    dstRowStep = -stride + cols;
                    dstStep = -1;
                    srcSkip = (height - minY - rows) * width + width - minX - cols;
                    srcRowSkip = width - cols;
                    lineCount = rows;
                    break;
                case 4:
                    // Example: width 3 and height 2 give stride 2, cols 2 and rows 3. Source row 0
                    // goes to indexes 1, 3 and 5 (column 1); then -rows * stride - 1 = -7 takes
                    // dstPos from 7 to 0, and row 1 fills 0, 2 and 4.
                    dstPos = minY * stride + minX + cols - 1;
                    dstRowStep = -rows * stride - 1;
                    dstStep = stride;
                    srcSkip = (height - minX - cols) * width + minY;
                    srcRowSkip = width - rows;
                    lineCount = cols;
                    break;
                case 5:
                    dstPos = (minY + rows - 1) * stride + minX + cols - 1;
                    dstRowStep = rows * stride - 1;
                    dstStep = -stride;
                    srcSkip = (height - minX - cols) * width + width - minY - rows;
                    srcRowSkip = width - rows;
                    lineCount = cols;
                    break;
                case 6:
                    dstPos = minY * stride + minX;
                    dstRowStep = -rows * stride + 1;
                    dstStep = stride;
                    srcSkip = minX * width + minY;
                    srcRowSkip = width - rows;
                    lineCount = cols;
                    break;
                case 7:
                    dstPos = (minY + rows - 1) * stride + minX;
                    dstRowStep = rows * stride + 1;
                    dstStep = -stride;
                    srcSkip = minX * width + width - minY - rows;
                    srcRowSkip = width - rows;
                    lineCount = cols;
                    break;
                default:
                    break;
            }
            // lineLen is therefore width, the number of source bytes each line consumes.
            final int lineLen = width - srcRowSkip;
            switch (format) {
                case 24:
                    if (drawMode == 0) {
                        if ((flags & 0x80) == 0) {
                            int src = srcPos + srcSkip;
                            int line = 0;
                            while (true) {
                                int col = 0;
                                while (col < lineLen) {
                                    // Format 24 stores one palette index byte per pixel. Without
                                    // 0x80, the palette color is copied with its own top byte.
                                    out[dstPos] = palette[pixels[src++] & 0xff];
                                    col++;
                                    dstPos += dstStep;
                                }
                                if (++line >= lineCount) {
                                    break;
                                }
                                dstPos += dstRowStep;
                                src += srcRowSkip;
                            }
                            break;
                        }
                        int src = srcPos + srcSkip;
                        int line = 0;
                        while (true) {
                            int col = 0;
                            while (col < lineLen) {
                                // With 0x80 the top byte comes from the alpha table entry picked
                                // by alphaData at the same position, and the palette supplies only
                                // the low 24 bits.
                                out[dstPos] = (alphaPalette[alphas[src] & 0xff] & 0xff) << 24 | palette[pixels[src++] & 0xff] & 0xffffff;
                                col++;
                                dstPos += dstStep;
                            }
                            if (++line >= lineCount) {
                                break;
                            }
                            dstPos += dstRowStep;
                            src += srcRowSkip;
                        }
                        break;
                    }
                    if (drawMode == 3) {
                        if ((flags & 0x80) == 0) {
                            int src = srcPos + srcSkip;
                            int line = 0;
                            while (true) {
                                int col = 0;
                                while (col < lineLen) {
                                    int color;
                                    // Mode 3 without 0x80 writes only colors whose int is
                                    // negative, meaning the top bit of the top byte is set. The
                                    // rest of out is left as it was.
                                    if ((color = palette[pixels[src++] & 0xff]) < 0) {
                                        out[dstPos] = color;
                                    }
                                    col++;
                                    dstPos += dstStep;
                                }
                                if (++line >= lineCount) {
                                    break;
                                }
                                dstPos += dstRowStep;
                                src += srcRowSkip;
                            }
                            break;
                        }
                        int src = srcPos + srcSkip;
                        int line = 0;
                        while (true) {
                            int col = 0;
                            while (col < lineLen) {
                                final int alpha = alphaPalette[alphas[src] & 0xff] & 0xff;
                                final int color = palette[pixels[src++] & 0xff];
                                // Each channel becomes (color * alpha + old * (255 - alpha)) >> 8,
                                // and the top byte of the result is zero. Example: red 200 over
                                // old 0 at alpha 128 gives 25600 >> 8 = 100. Alpha 0 leaves the
                                // pixel unchanged.
                                if (alpha != 0) {
                                    final int red = color >> 16 & 0xff;
                                    final int green = color >> 8 & 0xff;
                                    final int blue = color & 0xff;
                                    final int old = out[dstPos];
                                    final int oldRed = old >> 16 & 0xff;
                                    out[dstPos] = blue * alpha + (old & 0xff) * (255 - alpha) >> 8 & 0xff
                                            | (green * alpha + (old >> 8 & 0xff) * (255 - alpha) >> 8 & 0xff) << 8
                                            | (red * alpha + oldRed * (255 - alpha) >> 8 & 0xff) << 16;
                                }
                                col++;
                                dstPos += dstStep;
                            }
                            if (++line >= lineCount) {
                                break;
                            }
                            dstPos += dstRowStep;
                            src += srcRowSkip;
                        }
                    }
                    break;
                case 50: {
                    // run-length encoded: a code with bit 7 set starts a run of (code & 0x7f) + 1 pixels of the next byte's color
                    if (drawMode == 0) {
                        // A code without bit 7 is a single pixel whose palette index is the code
                        // itself, 0 to 127.
                        int runColor = 0;
                        // runLeft is the number of pixels the current run still owes, minus one;
                        // -1 means no run is pending. It carries a run across line ends.
                        int runLeft = -1;
                        // Consumes srcSkip pixels before the first line, and a run longer than the
                        // skip leaves its rest in runLeft. With srcSkip at 0 this loop does not
                        // run.
                        while (srcSkip > 0) {
                            final int code = pixels[srcPos++] & 0xff;
                            if ((code & 0x80) != 0) {
                                runColor = pixels[srcPos++] & 0xff;
                                final int extra = code & 0x7f;
                                final int runLength = extra + 1;
                                if (runLength > srcSkip) {
                                    runLeft = extra - srcSkip;
                                    srcSkip = 0;
                                    continue;
                                }
                                runLeft = -1;
                                srcSkip -= runLength;
                                continue;
                            }
                            runLeft = -1;
                            srcSkip--;
                        }
                        int line = 0;
                        while (true) {
                            int remaining = lineLen;
                            // A run carried from the previous line is finished first, up to one
                            // whole line.
                            if (runLeft >= 0) {
                                int count;
                                if ((count = runLeft + 1) > lineLen) {
                                    runLeft -= lineLen;
                                    count = lineLen;
                                    remaining = 0;
                                } else {
                                    remaining = lineLen - count;
                                    runLeft = -1;
                                }
                                final int color = palette[runColor];
                                while (count > 0) {
                                    out[dstPos] = color;
                                    count--;
                                    dstPos += dstStep;
                                }
                            }
                            while (remaining > 0) {
                                final int code = pixels[srcPos++] & 0xff;
                                if ((code & 0x80) != 0) {
                                    runColor = pixels[srcPos++] & 0xff;
                                    final int extra = code & 0x7f;
                                    int count;
                                    // A run longer than what is left of the line is cut, and
                                    // runLeft keeps the overflow. Example: code 0x85 is a run of
                                    // 6; with 4 pixels left, 4 are written and runLeft becomes 5 -
                                    // 4 = 1, so 2 more land at the start of the next line.
                                    if ((count = extra + 1) > remaining) {
                                        runLeft = extra - remaining;
                                        count = remaining;
                                        remaining = 0;
                                    } else {
                                        remaining -= count;
                                        runLeft = -1;
                                    }
                                    final int color = palette[runColor];
                                    while (count > 0) {
                                        out[dstPos] = color;
                                        count--;
                                        dstPos += dstStep;
                                    }
                                    continue;
                                }
                                out[dstPos] = palette[code];
                                dstPos += dstStep;
                                runLeft = -1;
                                remaining--;
                            }
                            if (++line >= lineCount) {
                                break;
                            }
                            dstPos += dstRowStep;
                            int toSkip;
                            // Pixels still owed by a carried run count toward the row skip. With
                            // srcRowSkip at 0, toSkip is -(runLeft + 1) and never positive, so the
                            // carried run simply continues on the next line.
                            if ((toSkip = srcRowSkip - (runLeft + 1)) <= 0) {
                                runLeft -= srcRowSkip;
                                continue;
                            }
                            // Skips source pixels between lines the same way as the initial skip,
                            // keeping the rest of a cut run in runLeft.
                            do {
                                final int code = pixels[srcPos++] & 0xff;
                                if ((code & 0x80) != 0) {
                                    runColor = pixels[srcPos++] & 0xff;
                                    final int extra = code & 0x7f;
                                    if (extra + 1 > toSkip) {
                                        runLeft = extra - toSkip;
                                        toSkip = 0;
                                    } else {
                                        runLeft = -1;
                                        toSkip -= extra + 1;
                                    }
                                } else {
                                    runLeft = -1;
                                    toSkip--;
                                }
                            } while (toSkip > 0);
                        }
                        break;
                    }
                    if (drawMode == 3) {
                        if ((flags & 0x80) == 0) {
                            int runColor = 0;
                            int runLeft = -1;
                            while (srcSkip > 0) {
                                final int code = pixels[srcPos++] & 0xff;
                                if ((code & 0x80) != 0) {
                                    runColor = pixels[srcPos++] & 0xff;
                                    final int extra = code & 0x7f;
                                    final int runLength = extra + 1;
                                    if (runLength > srcSkip) {
                                        runLeft = extra - srcSkip;
                                        srcSkip = 0;
                                        continue;
                                    }
                                    runLeft = -1;
                                    srcSkip -= runLength;
                                    continue;
                                }
                                runLeft = -1;
                                srcSkip--;
                            }
                            int line = 0;
                            while (true) {
                                int remaining = lineLen;
                                if (runLeft >= 0) {
                                    int count;
                                    if ((count = runLeft + 1) > lineLen) {
                                        runLeft -= lineLen;
                                        count = lineLen;
                                        remaining = 0;
                                    } else {
                                        remaining = lineLen - count;
                                        runLeft = -1;
                                    }
                                    int color;
                                    // A positive palette entry (top bit clear, nonzero) only
                                    // advances past the run's pixels; zero or negative entries are
                                    // written.
                                    if ((color = palette[runColor]) > 0) {
                                        dstPos += count * dstStep;
                                    } else {
                                        while (count > 0) {
                                            out[dstPos] = color;
                                            count--;
                                            dstPos += dstStep;
                                        }
                                    }
                                }
                                while (remaining > 0) {
                                    final int code = pixels[srcPos++] & 0xff;
                                    if ((code & 0x80) != 0) {
                                        runColor = pixels[srcPos++] & 0xff;
                                        final int extra = code & 0x7f;
                                        int count;
                                        if ((count = extra + 1) > remaining) {
                                            runLeft = extra - remaining;
                                            count = remaining;
                                            remaining = 0;
                                        } else {
                                            remaining -= count;
                                            runLeft = -1;
                                        }
                                        int color;
                                        if ((color = palette[runColor]) > 0) {
                                            dstPos += count * dstStep;
                                            continue;
                                        }
                                        while (count > 0) {
                                            out[dstPos] = color;
                                            count--;
                                            dstPos += dstStep;
                                        }
                                        continue;
                                    }
                                    int color;
                                    // Single pixels are written only for negative entries, as in
                                    // format 24 mode 3.
                                    if ((color = palette[code]) < 0) {
                                        out[dstPos] = color;
                                    }
                                    dstPos += dstStep;
                                    runLeft = -1;
                                    remaining--;
                                }
                                if (++line >= lineCount) {
                                    break;
                                }
                                dstPos += dstRowStep;
                                int toSkip;
                                if ((toSkip = srcRowSkip - (runLeft + 1)) <= 0) {
                                    runLeft -= srcRowSkip;
                                    continue;
                                }
                                do {
                                    final int code = pixels[srcPos++] & 0xff;
                                    if ((code & 0x80) != 0) {
                                        runColor = pixels[srcPos++] & 0xff;
                                        final int extra = code & 0x7f;
                                        if (extra + 1 > toSkip) {
                                            runLeft = extra - toSkip;
                                            toSkip = 0;
                                        } else {
                                            runLeft = -1;
                                            toSkip -= extra + 1;
                                        }
                                    } else {
                                        runLeft = -1;
                                        toSkip--;
                                    }
                                } while (toSkip > 0);
                            }
                            break;
                        }
                        // Each color index owns four alphaPalette bytes starting at index*4: a
                        // weight, then a blue, a green and a red term. Weight 0 writes the palette
                        // color, weight 255 (the byte read unsigned) leaves the pixel as it is, and
                        // other weights mix with what out already holds.
                        int runColor = 0;
                        int runLeft = -1;
                        while (srcSkip > 0) {
                            final int code = pixels[srcPos++] & 0xff;
                            if ((code & 0x80) != 0) {
                                runColor = pixels[srcPos++] & 0xff;
                                final int extra = code & 0x7f;
                                final int runLength = extra + 1;
                                if (runLength > srcSkip) {
                                    runLeft = extra - srcSkip;
                                    srcSkip = 0;
                                    continue;
                                }
                                runLeft = -1;
                                srcSkip -= runLength;
                                continue;
                            }
                            runLeft = -1;
                            srcSkip--;
                        }
                        int line = 0;
                        while (true) {
                            int remaining = lineLen;
                            if (runLeft >= 0) {
                                int count;
                                if ((count = runLeft + 1) > lineLen) {
                                    runLeft -= lineLen;
                                    count = lineLen;
                                    remaining = 0;
                                } else {
                                    remaining = lineLen - count;
                                    runLeft = -1;
                                }
                                // Each palette index owns four table bytes, so the alpha table is
                                // read at runColor * 4.
                                final int alphaIndex = runColor << 2;
                                int alpha;
                                if ((alpha = alphaPalette[alphaIndex] & 0xff) == 255) {
                                    dstPos += count * dstStep;
                                } else if (alpha == 0) {
                                    final int color = palette[runColor];
                                    while (count > 0) {
                                        out[dstPos] = color;
                                        count--;
                                        dstPos += dstStep;
                                    }
                                } else {
                                    final byte addBlue = alphaPalette[alphaIndex + 1];
                                    final byte addGreen = alphaPalette[alphaIndex + 2];
                                    final byte addRed = alphaPalette[alphaIndex + 3];
                                    while (count > 0) {
                                        final int old = out[dstPos];
                                        // Each channel is (term + old * weight) >> 8. Blue gets
                                        // this by shifting; green by masking 0xff00, where the
                                        // product already sits; red by masking and then shifting
                                        // up 8. Example: weight 128, old blue 200 and term 0 give
                                        // 25600 >> 8 = 100. The top byte stays zero.
                                        out[dstPos] = addBlue + (old & 0xff) * alpha >> 8 & 0xff
                                                | addGreen + (old >> 8 & 0xff) * alpha & 0xff00
                                                | (addRed + (old >> 16 & 0xff) * alpha & 0xff00) << 8;
                                        count--;
                                        dstPos += dstStep;
                                    }
                                }
                            }
                            while (remaining > 0) {
                                final int code = pixels[srcPos++] & 0xff;
                                if ((code & 0x80) != 0) {
                                    runColor = pixels[srcPos++] & 0xff;
                                    final int extra = code & 0x7f;
                                    int count;
                                    if ((count = extra + 1) > remaining) {
                                        runLeft = extra - remaining;
                                        count = remaining;
                                        remaining = 0;
                                    } else {
                                        remaining -= count;
                                        runLeft = -1;
                                    }
                                    final int alphaIndex = runColor << 2;
                                    int alpha;
                                    if ((alpha = alphaPalette[alphaIndex] & 0xff) == 255) {
                                        dstPos += count * dstStep;
                                        continue;
                                    }
                                    if (alpha == 0) {
                                        final int color = palette[runColor];
                                        while (count > 0) {
                                            out[dstPos] = color;
                                            count--;
                                            dstPos += dstStep;
                                        }
                                        continue;
                                    }
                                    final byte addBlue = alphaPalette[alphaIndex + 1];
                                    final byte addGreen = alphaPalette[alphaIndex + 2];
                                    final byte addRed = alphaPalette[alphaIndex + 3];
                                    while (count > 0) {
                                        final int old = out[dstPos];
                                        out[dstPos] = addBlue + (old & 0xff) * alpha >> 8 & 0xff
                                                | addGreen + (old >> 8 & 0xff) * alpha & 0xff00
                                                | (addRed + (old >> 16 & 0xff) * alpha & 0xff00) << 8;
                                        count--;
                                        dstPos += dstStep;
                                    }
                                    continue;
                                }
                                final int alphaIndex = code << 2;
                                int alpha;
                                // Weights below 255 change the pixel; weight 255 leaves it and
                                // only advances.
                                if ((alpha = alphaPalette[alphaIndex] & 0xff) < 255) {
                                    final int color = palette[code];
                                    if (alpha == 0) {
                                        out[dstPos] = color;
                                    } else {
                                        final byte addBlue = alphaPalette[alphaIndex + 1];
                                        final byte addGreen = alphaPalette[alphaIndex + 2];
                                        final byte addRed = alphaPalette[alphaIndex + 3];
                                        final int old = out[dstPos];
                                        out[dstPos] = addBlue + (old & 0xff) * alpha >> 8 & 0xff
                                                | addGreen + (old >> 8 & 0xff) * alpha & 0xff00
                                                | (addRed + (old >> 16 & 0xff) * alpha & 0xff00) << 8;
                                    }
                                }
                                dstPos += dstStep;
                                runLeft = -1;
                                remaining--;
                            }
                            if (++line >= lineCount) {
                                break;
                            }
                            dstPos += dstRowStep;
                            int toSkip;
                            if ((toSkip = srcRowSkip - (runLeft + 1)) <= 0) {
                                runLeft -= srcRowSkip;
                                continue;
                            }
                            do {
                                final int code = pixels[srcPos++] & 0xff;
                                if ((code & 0x80) != 0) {
                                    runColor = pixels[srcPos++] & 0xff;
                                    final int extra = code & 0x7f;
                                    if (extra + 1 > toSkip) {
                                        runLeft = extra - toSkip;
                                        toSkip = 0;
                                    } else {
                                        runLeft = -1;
                                        toSkip -= extra + 1;
                                    }
                                } else {
                                    runLeft = -1;
                                    toSkip--;
                                }
                            } while (toSkip > 0);
                        }
                        break;
                    }
                    // Any drawMode other than 0 and 3 takes this path. Runs are decoded the same
                    // way, and pixels whose palette entry is zero or positive, or has a zero low
                    // byte, leave out unchanged.
                    int runColor = 0;
                    int runLeft = -1;
                    while (srcSkip > 0) {
                        final int code = pixels[srcPos++] & 0xff;
                        if ((code & 0x80) != 0) {
                            runColor = pixels[srcPos++] & 0xff;
                            final int extra = code & 0x7f;
                            final int runLength = extra + 1;
                            if (runLength > srcSkip) {
                                runLeft = extra - srcSkip;
                                srcSkip = 0;
                                continue;
                            }
                            runLeft = -1;
                            srcSkip -= runLength;
                            continue;
                        }
                        runLeft = -1;
                        srcSkip--;
                    }
                    int line = 0;
                    while (true) {
                        int remaining = lineLen;
                        if (runLeft >= 0) {
                            int count;
                            if ((count = runLeft + 1) > lineLen) {
                                runLeft -= lineLen;
                                count = lineLen;
                                remaining = 0;
                            } else {
                                remaining = lineLen - count;
                                runLeft = -1;
                            }
                            int color;
                            if ((color = palette[runColor]) > 0) {
                                dstPos += count * dstStep;
                            } else {
                                int shade;
                                if ((shade = color & 0xff) <= 0) {
                                    dstPos += count * dstStep;
                                } else {
                                    // there is no shade table here, so this lookup always fails
                                    final int sub = ((int[]) null)[shade];
                                    while (count > 0) {
                                        final int old = out[dstPos];
                                        final int oldRed = old >> 18 & 0xff;
                                        final int oldGreen = old >> 9 & 0xff;
                                        final int oldBlue = old & 0xff;
                                        final int subRed = sub >> 18 & 0xff;
                                        final int subGreen = sub >> 9 & 0xff;
                                        final int subBlue = sub & 0xff;
                                        int red;
                                        if ((red = oldRed - subRed) < 0) {
                                            red = 0;
                                        }
                                        int green;
                                        if ((green = oldGreen - subGreen) < 0) {
                                            green = 0;
                                        }
                                        int blue;
                                        if ((blue = oldBlue - subBlue) < 0) {
                                            blue = 0;
                                        }
                                        out[dstPos] = red << 18 | green << 9 | blue;
                                        count--;
                                        dstPos += dstStep;
                                    }
                                }
                            }
                        }
                        while (remaining > 0) {
                            final int code = pixels[srcPos++] & 0xff;
                            if ((code & 0x80) != 0) {
                                runColor = pixels[srcPos++] & 0xff;
                                final int extra = code & 0x7f;
                                int count;
                                if ((count = extra + 1) > remaining) {
                                    runLeft = extra - remaining;
                                    count = remaining;
                                    remaining = 0;
                                } else {
                                    remaining -= count;
                                    runLeft = -1;
                                }
                                int color;
                                if ((color = palette[runColor]) > 0) {
                                    dstPos += count * dstStep;
                                    continue;
                                }
                                int shade;
                                if ((shade = color & 0xff) <= 0) {
                                    dstPos += count * dstStep;
                                    continue;
                                }
                                final int sub = ((int[]) null)[shade];
                                while (count > 0) {
                                    final int old = out[dstPos];
                                    final int oldRed = old >> 18 & 0xff;
                                    final int oldGreen = old >> 9 & 0xff;
                                    final int oldBlue = old & 0xff;
                                    final int subRed = sub >> 18 & 0xff;
                                    final int subGreen = sub >> 9 & 0xff;
                                    final int subBlue = sub & 0xff;
                                    int red;
                                    if ((red = oldRed - subRed) < 0) {
                                        red = 0;
                                    }
                                    int green;
                                    if ((green = oldGreen - subGreen) < 0) {
                                        green = 0;
                                    }
                                    int blue;
                                    if ((blue = oldBlue - subBlue) < 0) {
                                        blue = 0;
                                    }
                                    out[dstPos] = red << 18 | green << 9 | blue;
                                    count--;
                                    dstPos += dstStep;
                                }
                                continue;
                            }
                            int color;
                            int shade;
                            if ((color = palette[code]) < 0 && (shade = color & 0xff) > 0) {
                                final int sub = ((int[]) null)[shade];
                                final int old = out[dstPos];
                                final int oldRed = old >> 18 & 0xff;
                                final int oldGreen = old >> 9 & 0xff;
                                final int oldBlue = old & 0xff;
                                final int subRed = sub >> 18 & 0xff;
                                final int subGreen = sub >> 9 & 0xff;
                                final int subBlue = sub & 0xff;
                                int red;
                                if ((red = oldRed - subRed) < 0) {
                                    red = 0;
                                }
                                int green;
                                if ((green = oldGreen - subGreen) < 0) {
                                    green = 0;
                                }
                                int blue;
                                if ((blue = oldBlue - subBlue) < 0) {
                                    blue = 0;
                                }
                                out[dstPos] = red << 18 | green << 9 | blue;
                            }
                            dstPos += dstStep;
                            runLeft = -1;
                            remaining--;
                        }
                        if (++line >= lineCount) {
                            break;
                        }
                        dstPos += dstRowStep;
                        int toSkip;
                        if ((toSkip = srcRowSkip - (runLeft + 1)) <= 0) {
                            runLeft -= srcRowSkip;
                            continue;
                        }
                        do {
                            final int code = pixels[srcPos++] & 0xff;
                            if ((code & 0x80) != 0) {
                                runColor = pixels[srcPos++] & 0xff;
                                final int extra = code & 0x7f;
                                if (extra + 1 > toSkip) {
                                    runLeft = extra - toSkip;
                                    toSkip = 0;
                                } else {
                                    runLeft = -1;
                                    toSkip -= extra + 1;
                                }
                            } else {
                                runLeft = -1;
                                toSkip--;
                            }
                        } while (toSkip > 0);
                    }
                    break;
                }
                default:
                    break;
            }
        }
        // Pixels that were never written stay 0.
        return out;
    }

    /**
     * Decodes the element unturned with the current palette and stores it at
     * imageCache[paletteIndex][element]. Every call decodes again and replaces what is stored.
     * paletteIndex must be below palettes.length.
     */
    private ImageHolder getElementImage(final int element) {
        // imageCache has one row per palette, so palettes must be loaded first. Each row holds
        // elementCount images.
        if (imageCache == null) imageCache = new ImageHolder[palettes.length][];
        if (imageCache[paletteIndex] == null) imageCache[paletteIndex] = new ImageHolder[elementCount];
        if (imageCache[paletteIndex][element] == null) imageCache[paletteIndex][element] = Log.createImage(1, 1);
        // Decoded with orientation 0, so the cached image is unturned and drawFrame passes the
        // orientation to the painter.
        final int[] rgb = decodeElement(element, 0);
        final int w = elementWidth[element] & 0xff;
        final int h = elementHeight[element] & 0xff;
        imageCache[paletteIndex][element] = Log.createImage(rgb, w, h, 256);
        return imageCache[paletteIndex][element];
    }

    /**
     * Builds images for each palette i whose bit 1 << i is set in flags, then restores
     * paletteIndex. Java masks shift counts to 5 bits, so from palette 32 on the bits repeat (1 <<
     * 32 is 1).
     */
    public final void buildImages() {
        final int length = palettes.length;
        // getElementImage reads paletteIndex, so it is switched for each palette and put back
        // afterwards.
        final int savedPalette = this.paletteIndex;
        for (int i = 0; i < length; ++i) {
            if ((flags & 1 << i) != 0x0) {
                this.paletteIndex = i;
                // Every element is rebuilt, replacing any image already cached for palette i.
                for (int j = 0; j < elementCount; ++j) getElementImage(j);
            }
        }
        this.paletteIndex = savedPalette;
    }

    /**
     * Selects the palette used by decodeElement and the images and imageCache slot. It must be
     * below palettes.length.
     */
    final void setPaletteIndex(final int paletteIndex) {
        this.paletteIndex = paletteIndex;
    }
}

/*
 * Keeps a scrolling background image of a tile map in step with the camera and copies it to the
 * screen, optionally darkening it with coloured light sprites; it also holds a packed grid of
 * 4-bit cell values. initLayout fixes tile, cell and ring sizes, which initView, loadTileMap and
 * loadGrid then rely on, and updateView is run per frame before drawViewWrapped copies the result
 * to a Painter. In wrapView mode the bitmap is a 240x322 pixel ring, and newly exposed strips are
 * queued in drawQueue and rendered by renderRegion. Otherwise it is a ring of whole tiles one tile
 * wider and taller than needed, refilled through drawHorizontalStrip, drawVerticalStrip and
 * drawTileRegion. Each render draws tiles with drawTile, draws objects through
 * Player.redrawVisible with Camera moved to the region's origin and then restored, and, when
 * blendEnabled, paints the light sources from readPaletteEntry into lightBuffer and merges them
 * into the pixels with blendShade.
 */
package unnamed;

import java.io.IOException;

public final class Effects
{

    /**
     * Number of tileTable entries, read as one unsigned byte, so 0 to 255.
     */
    private static int entryCount;
    /**
     * Maps the tile index byte of a map cell to a sprite id of the layer at layerIndex; a negative
     * entry makes drawTile skip that cell.
     */
    public static short[] tileTable;
    /**
     * Two bytes per map cell in row-major order: the tile index, where 255 means empty, then the
     * flag byte handed to drawFrame.
     */
    public static byte[] tileData;
    /**
     * Tile size in pixels: 32, or 16 in game modes 2 and 3.
     */
    private static int tileW, tileH;
    /**
     * Map size in tiles; each side is read as one unsigned byte, so at most 255.
     */
    private static int mapCols, mapRows, mapCells;
    public static int mapPixelW, mapPixelH;
    /**
     * Pixel extent of the nibble grid; getCell and setCell treat coordinates outside it specially.
     */
    private static int gridPixelW, gridPixelH;
    /**
     * Working buffer of 12288 pixels; every region rendered through it is split first, so that its
     * width times height fits.
     */
    private static int[] scratchPixels;

    public static byte[] cellNibbles;
    public static int cellCols;
    public static int cellRows;
    public static int cellCount;
    public static int cellW, cellH;

    /**
     * Selects whether lights are loaded and applied; initLayout reads it, so it must be set before
     * initLayout runs.
     */
    static boolean blendEnabled = true;
    /**
     * When set, regions are composed in scratchPixels and then copied to viewGraphics, instead of
     * being drawn onto viewGraphics directly.
     */
    static boolean bufferedDraw = true;
    /**
     * Chooses the pixel-ring scrolling mode; otherwise updateView keeps a ring of whole tiles.
     */
    static boolean wrapView = true;

    /**
     * Index into Player.layers used for tiles; it stays -1 until loadTileMap sets it, so the map
     * must be loaded before anything calls drawTile.
     */
    private static int layerIndex =  -1;
    public static ImageHolder viewBitmap;
    public static Painter viewGraphics;
    /**
     * Requests a full redraw on the next updateView, which clears it again.
     */
    public static boolean viewReset;

    /**
     * Size of the tile ring: one tile more than needed to cover 240x322, so a partly scrolled tile
     * at each edge still fits.
     */
    private static int viewTilesW, viewTilesH;
    private static int viewPixelsW, viewPixelsH;

    /**
     * World tile column and row of the logical first column and row held in the tile ring.
     */
    private static int tileOffsetX, tileOffsetY;
    /**
     * Ring column (row) that holds tileOffsetX (tileOffsetY); ring columns from here to the end
     * hold the next columns, and the columns before it hold the ones that wrapped round.
     */
    private static int ringX, ringY;
    /**
     * In wrap mode, the bitmap pixel shown at the screen's top-left corner, kept in 0..viewWidth-1
     * and 0..viewHeight-1.
     */
    private static int pixelOffsetX, pixelOffsetY;

    /**
     * Camera position at the previous updateView, used to get the scroll distance.
     */
    private static int lastX, lastY;
    /**
     * World pixel position drawn at bitmap position (pixelOffsetX, pixelOffsetY), that is, at the
     * screen's top-left.
     */
    private static int anchorX, anchorY;
    private static int viewWidth, viewHeight;
    /**
     * Number of valid drawQueue entries; one updateView queues at most four per axis, or a single
     * entry after a reset, within the 24 slots.
     */
    private static int drawCount;
    public static DrawOp[] drawQueue = new DrawOp[24];
    private static int dirtyMark;
    /**
     * Per-pixel light for the region being rendered, packed like shadeRamps with 9 bits per
     * channel, and refilled with lightBase before each use.
     */
    private static int[] lightBuffer;

    private static int colorCount;
    /**
     * Distinct light colours as 0xRRGGBB, at most 100; a colour's slot is also its ramp index in
     * shadeRamps.
     */
    private static int[] colorKeys;
    private static byte[] shadeTable;
    /**
     * For each colour key, 256 brightness levels packed as red<<18 | green<<9 | blue.
     */
    private static int[][] shadeRamps;

    /**
     * Number of stored light sources; each takes seven shorts in lightSources, and the 1400-entry
     * array matches the cap of 200 in readPaletteEntry.
     */
    private static short shadeCount;
    private static short[] lightSources;
    private static int lightBase;

    /**
     * Offsets from readHeader that applyLight adds to every light source position.
     */
    private static int lightOffsetX;
    private static int lightOffsetY;

    /**
     * Sets tile and cell sizes for the current game mode, derives the tile-ring size from them
     * and, when blending is on, allocates the light tables; it must run before initView and before
     * any map or grid is loaded.
     */
    static void initLayout()
    {
        Effects.tileW = 32;
        Effects.tileH = 32;
        Effects.cellW = 8;
        Effects.cellH = 8;
        switch (Player.gameMode)
        {
            case 2:
            case 3:
                Effects.tileW >>= 1;
                Effects.tileH >>= 1;
                Effects.cellW >>= 1;
                Effects.cellH >>= 1;
                break;
        }
        // Ceiling of the screen size over the tile size, plus one: with 32-pixel tiles,
        // (240+31)/32+1 = 9 columns (288 pixels) and (322+31)/32+1 = 12 rows (384 pixels); with
        // 16-pixel tiles, 16 columns and 22 rows.
        Effects.viewTilesW = (240 + Effects.tileW - 1) / Effects.tileW + 1;
        Effects.viewTilesH = (322 + Effects.tileH - 1) / Effects.tileH + 1;
        Effects.viewPixelsW = Effects.viewTilesW * Effects.tileW;
        Effects.viewPixelsH = Effects.viewTilesH * Effects.tileH;
        if (Effects.blendEnabled)
        {
            Effects.lightBuffer = new int[12288];
            Effects.shadeTable = new byte[1024];
            // 32x32 lookup table multiplying two 5-bit channel values
            for (int y = 0; y < 32; ++y)
                for (int x = 0; x < 32; ++x)
                {
                    // Example: y = x = 16 gives 16*16*7/124 = 14, while y = x = 31 gives 54, which
                    // is clamped to 31, so every entry fits in 5 bits.
                    int val = y * x * 7 / 124;
                    if (val > 31)
                        val = 31;
                    Effects.shadeTable[(y << 5) + x] = (byte) val;
                }
            Effects.colorKeys = new int[100];
            Effects.shadeRamps = new int[100][256];
            Effects.shadeCount = 0;
            Effects.lightSources = new short[1400];
            // Default fill of lightBuffer until readHeader replaces it with the colour from the
            // file.
            Effects.lightBase = 39398550;
        }
    }

    /**
     * Creates the bitmap that updateView draws into and the Painter used for it; it needs the ring
     * sizes that initLayout computes.
     */
    static void initView()
    {
        if (Effects.wrapView)
        {
            // Wrap mode keeps a bitmap exactly the size of the screen and scrolls by moving
            // pixelOffsetX and pixelOffsetY inside it.
            Effects.viewBitmap = Log.createImage(240, 322);
            Effects.viewWidth = 240;
            Effects.viewHeight = 322;
        }
        else
            Effects.viewBitmap = Log.createImage(Effects.viewPixelsW, Effects.viewPixelsH);
        Effects.viewGraphics = Effects.viewBitmap.getGraphics();
        // The scratch buffer also serves the blend-only path, since renderRegionBlend reads the
        // view pixels back into it.
        if (Effects.bufferedDraw || Effects.blendEnabled)
            Effects.scratchPixels = new int[12288];
    }

    /**
     * Reads a tile map: a layer-kind byte, the entry count and that many shorts for tileTable,
     * then column and row bytes and two data bytes per cell.
     */
    static void loadTileMap(int stream)
    {
        // An exception ends loading silently, and fields already assigned keep their new values.
        try
        {
            DataReader in = new DataReader(stream);
            // The byte is not masked, so values of 128 and above index defaultKinds as negative
            // numbers.
            Effects.layerIndex = Player.defaultKinds[in.read()];
            Effects.entryCount = in.read() & 0xff;
            Effects.tileTable = new short[Effects.entryCount];
            for (int i = 0; i < Effects.entryCount; ++i)
                Effects.tileTable[i] = in.readShort();
            Effects.mapCols = in.read() & 0xff;
            Effects.mapRows = in.read() & 0xff;
            Effects.mapCells = Effects.mapCols * Effects.mapRows;
            Effects.mapPixelW = Effects.mapCols * Effects.tileW;
            Effects.mapPixelH = Effects.mapRows * Effects.tileH;
            Effects.tileData = Geometry.readBytes(in, (Effects.mapCells << 1), null);
            in.close();
            DataReader.releaseCache();
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Brings the view bitmap up to date with Camera.tileX and Camera.tileY, which it treats as
     * world pixel positions; in wrap mode it queues and renders only the newly exposed strips, and
     * in tile mode it redraws only the ring columns and rows that scrolled in.
     */
    static void updateView()
    {
        if (Effects.wrapView)
        {
            int tx = Camera.tileX, ty = Camera.tileY;
            // dirtyMark is only written in the shown code: 0 at the start, -1 after a reset,
            // otherwise the queue length after the horizontal pass.
            Effects.dirtyMark = 0;
            if (Effects.viewReset)
            {
                resetView(tx, ty);
                Effects.viewReset = false;
            }
            else
            {
                // Entries left from the previous frame are dropped before new strips are queued.
                clearDrawQueue();
                Effects.drawCount = 0;
                int dx = tx - Effects.lastX;
                // A move of a full view width or more leaves no reusable pixels, so the whole view
                // is redrawn instead.
                if ( dx > -Effects.viewWidth && dx < Effects.viewWidth)
                {
                    if (dx != 0)
                    {
                        // scroll the wrapped buffer horizontally and queue the newly exposed columns
                        int d = Effects.pixelOffsetX;
                        // Example with viewWidth 240, pixelOffsetX 200 and dx 60: the offset wraps
                        // to 20, then 40 columns from world anchorX+240 go to bitmap x 200 and 20
                        // more from anchorX+280 go to bitmap x 0.
                        if ((Effects.pixelOffsetX += dx) >= Effects.viewWidth)
                        {
                            Effects.pixelOffsetX -= Effects.viewWidth;
                            queueExposedColumns(Effects.anchorX + Effects.viewWidth, d, Effects.viewWidth - d);
                            queueExposedColumns((Effects.anchorX + Effects.viewWidth) + (Effects.viewWidth - d), 0, Effects.pixelOffsetX);
                        }
                        else if (Effects.pixelOffsetX < 0)
                        {
                            Effects.pixelOffsetX += Effects.viewWidth;
                            // Example with pixelOffsetX 10 and dx -30: the offset becomes 220, 20
                            // columns from anchorX-30 go to bitmap x 220 and 10 columns from
                            // anchorX-10 go to bitmap x 0.
                            queueExposedColumns((Effects.anchorX + dx), Effects.pixelOffsetX, Effects.viewWidth - Effects.pixelOffsetX);
                            queueExposedColumns((Effects.anchorX + dx + Effects.viewWidth - Effects.pixelOffsetX), 0, d);
                        }
                        else if (dx > 0)
                        {
                            queueExposedColumns(Effects.anchorX + Effects.viewWidth, d, dx);
                        }
                        else
                        {
                            queueExposedColumns((Effects.anchorX + dx), d + dx, -dx);
                        }
                    }
                    // anchorX and pixelOffsetX are final before the vertical pass, so new rows
                    // span the new column range; the columns above were queued at the old anchorY,
                    // and the row strips then cover the corner.
                    Effects.anchorX = tx;
                    Effects.lastX = tx;
                    if (Effects.dirtyMark != -1)
                    {
                        Effects.dirtyMark = Effects.drawCount;
                    }
                    // The vertical pass mirrors the horizontal one, with queueExposedRows and
                    // viewHeight.
                    int dy = ty - Effects.lastY;
                    if ( dy > -Effects.viewHeight && dy < Effects.viewHeight)
                    {
                        if (dy != 0)
                        {
                            int d = Effects.pixelOffsetY;
                            if ((Effects.pixelOffsetY += dy) >= Effects.viewHeight)
                            {
                                Effects.pixelOffsetY -= Effects.viewHeight;
                                queueExposedRows(Effects.anchorY + Effects.viewHeight, d, Effects.viewHeight - d);
                                queueExposedRows((Effects.anchorY + Effects.viewHeight) + (Effects.viewHeight - d), 0, Effects.pixelOffsetY);
                            }
                            else if (Effects.pixelOffsetY < 0)
                            {
                                Effects.pixelOffsetY += Effects.viewHeight;
                                queueExposedRows((Effects.anchorY + dy), Effects.pixelOffsetY, Effects.viewHeight - Effects.pixelOffsetY);
                                queueExposedRows((Effects.anchorY + dy + Effects.viewHeight - Effects.pixelOffsetY), 0, d);
                            }
                            else if (dy > 0)
                            {
                                queueExposedRows(Effects.anchorY + Effects.viewHeight, d, dy);
                            }
                            else
                            {
                                queueExposedRows((Effects.anchorY + dy), d + dy, -dy);
                            }
                        }
                        Effects.anchorY = ty;
                        Effects.lastY = ty;
                    }
                    else
                    {
                        resetView(tx, ty);
                    }
                }
                else
                {
                    resetView(tx, ty);
                }
            }
            // Each queued entry names a bitmap destination and a world source, both in pixels, and
            // is rendered into viewGraphics.
            for (int i = 0; i < Effects.drawCount; ++i)
            {
                DrawOp d = Effects.drawQueue[i];
                renderRegion(d.dstX, d.dstY, d.w, d.h, d.srcX, d.srcY, false);
            }
        }
        else
        {
            if (!Effects.viewReset)
            {
                // Camera x relative to the world x of the first tile column held in the ring.
                int rem = Camera.tileX - Effects.tileOffsetX * Effects.tileW;
                if (rem < 0)
                {
                    // Ceiling of -rem over tileW: with 32-pixel tiles, rem -5 needs 1 column and
                    // rem -33 needs 2.
                    int shift = (Effects.tileW - 1 - rem) / Effects.tileW;
                    // A shift of a whole ring width or more makes every held column stale, so the
                    // update falls back to a full reset.
                    if (shift >= Effects.viewTilesW)
                    {
                        Effects.viewReset = true;
                    }
                    else
                    {
                        // The offsets move first, so the strip calls below receive the new world
                        // columns; example with viewTilesW 9, ringX 1, tileOffsetX 10 and shift 3:
                        // ringX goes to -2, world column 9 goes to ring column 0, then ringX
                        // becomes 7 and world columns 7 and 8 fill ring columns 7 and 8.
                        Effects.ringX -= shift;
                        Effects.tileOffsetX -= shift;
                        if (Effects.ringX < 0)
                        {
                            int len = shift + Effects.ringX;
                            if (len != 0)
                            {
                                drawHorizontalStrip(0, len, Effects.tileOffsetX - Effects.ringX);
                            }
                            Effects.ringX += Effects.viewTilesW;
                            drawHorizontalStrip(Effects.ringX, shift - len, Effects.tileOffsetX);
                        }
                        else
                        {
                            drawHorizontalStrip(Effects.ringX, shift, Effects.tileOffsetX);
                        }
                    }
                }
                else if (rem > Effects.viewPixelsW - 240)
                {
                    // Needed when the screen's right edge passes the ring's right edge; with a
                    // 288-pixel ring the margin is 48, so rem 50 gives (2+31)/32 = 1 new column.
                    int shift = (rem - (Effects.viewPixelsW - 240) + (Effects.tileW - 1)) / Effects.tileW;
                    if (shift >= Effects.viewTilesW)
                    {
                        Effects.viewReset = true;
                    }
                    else
                    {
                        // New columns replace the oldest ones starting at ringX; a non-negative
                        // len means the write passes the ring's end and len columns continue at
                        // ring column 0.
                        int len = Effects.ringX + shift - Effects.viewTilesW;
                        if (len >= 0)
                        {
                            drawHorizontalStrip(Effects.ringX, Effects.viewTilesW - Effects.ringX, Effects.tileOffsetX + Effects.viewTilesW);
                            if (len != 0)
                            {
                                drawHorizontalStrip(0, len, Effects.tileOffsetX + Effects.viewTilesW + Effects.viewTilesW - Effects.ringX);
                            }
                            Effects.ringX = len;
                        }
                        else
                        {
                            drawHorizontalStrip(Effects.ringX, shift, Effects.tileOffsetX + Effects.viewTilesW);
                            Effects.ringX += shift;
                        }
                        // tileOffsetX moves only after drawing, because the strip calls above
                        // compute world columns from the old value.
                        Effects.tileOffsetX += shift;
                    }
                }
            }
            // Runs after the horizontal pass, so vertical strips use the updated ringX and
            // tileOffsetX and cover the new column set.
            if (!Effects.viewReset)
            {
                int rem = Camera.tileY - Effects.tileOffsetY * Effects.tileH;
                if (rem < 0)
                {
                    int shift = (Effects.tileH - 1 - rem) / Effects.tileH;
                    if (shift >= Effects.viewTilesH)
                    {
                        Effects.viewReset = true;
                    }
                    else
                    {
                        Effects.ringY -= shift;
                        Effects.tileOffsetY -= shift;
                        if (Effects.ringY < 0)
                        {
                            int len = shift + Effects.ringY;
                            if (len != 0)
                            {
                                drawVerticalStrip(0, len, Effects.tileOffsetY - Effects.ringY);
                            }
                            Effects.ringY += Effects.viewTilesH;
                            drawVerticalStrip(Effects.ringY, shift - len, Effects.tileOffsetY);
                        }
                        else
                        {
                            drawVerticalStrip(Effects.ringY, shift, Effects.tileOffsetY);
                        }
                    }
                }
                else if (rem > Effects.viewPixelsH - 322)
                {
                    int shift = (rem - (Effects.viewPixelsH - 322) + (Effects.tileH - 1)) / Effects.tileH;
                    if (shift >= Effects.viewTilesH)
                    {
                        Effects.viewReset = true;
                    }
                    else
                    {
                        int len = Effects.ringY + shift - Effects.viewTilesH;
                        if (len >= 0)
                        {
                            drawVerticalStrip(Effects.ringY, Effects.viewTilesH - Effects.ringY, Effects.tileOffsetY + Effects.viewTilesH);
                            if (len != 0)
                            {
                                drawVerticalStrip(0, len, Effects.tileOffsetY + Effects.viewTilesH + Effects.viewTilesH - Effects.ringY);
                            }
                            Effects.ringY = len;
                        }
                        else
                        {
                            drawVerticalStrip(Effects.ringY, shift, Effects.tileOffsetY + Effects.viewTilesH);
                            Effects.ringY += shift;
                        }
                        Effects.tileOffsetY += shift;
                    }
                }
            }
            if (Effects.viewReset)
            {
                Effects.viewReset = false;
                Effects.tileOffsetX = Camera.tileX / Effects.tileW;
                // Clamped so the ring does not reach past the map's last column; ringX and ringY
                // restart at 0 and the whole ring is redrawn.
                if (Effects.tileOffsetX > Effects.mapCols - Effects.viewTilesW)
                {
                    Effects.tileOffsetX = Effects.mapCols - Effects.viewTilesW;
                }
                Effects.tileOffsetY = Camera.tileY / Effects.tileH;
                if (Effects.tileOffsetY > Effects.mapRows - Effects.viewTilesH)
                {
                    Effects.tileOffsetY = Effects.mapRows - Effects.viewTilesH;
                }
                Effects.ringX = 0;
                Effects.ringY = 0;
                drawTileRegion(0, 0, Effects.viewTilesW, Effects.viewTilesH, Effects.tileOffsetX, Effects.tileOffsetY);
            }
        }
    }

    /**
     * Redraws colCount ring columns starting at ringCol with world columns from tileCol, over
     * every ring row.
     */
    private static void drawHorizontalStrip(int ringCol, int colCount, int tileCol)
    {
        if (Effects.ringY > 0)
        {
            // With ringY above 0, ring rows 0..ringY-1 hold the wrapped world rows starting at
            // tileOffsetY+viewTilesH-ringY, so the column is drawn in two pieces.
            drawTileRegion(ringCol, 0, colCount, Effects.ringY, tileCol, Effects.tileOffsetY + Effects.viewTilesH - Effects.ringY);
            drawTileRegion(ringCol, Effects.ringY, colCount, Effects.viewTilesH - Effects.ringY, tileCol, Effects.tileOffsetY);
        }
        else
        {
            drawTileRegion(ringCol, 0, colCount, Effects.viewTilesH, tileCol, Effects.tileOffsetY);
        }
    }

    /**
     * Redraws rowCount ring rows starting at ringRow with world rows from tileRow, splitting at
     * ringX in the same way drawHorizontalStrip splits at ringY.
     */
    private static void drawVerticalStrip(int ringRow, int rowCount, int tileRow)
    {
        if (Effects.ringX > 0)
        {
            drawTileRegion(0, ringRow, Effects.ringX, rowCount, Effects.tileOffsetX + Effects.viewTilesW - Effects.ringX, tileRow);
            drawTileRegion(Effects.ringX, ringRow, Effects.viewTilesW - Effects.ringX, rowCount, Effects.tileOffsetX, tileRow);
        }
        else
        {
            drawTileRegion(0, ringRow, Effects.viewTilesW, rowCount, Effects.tileOffsetX, tileRow);
        }
    }

    /**
     * Draws a block of w by h tiles whose top-left is ring tile (x, y), taking map tiles from
     * world tile (tx, ty); tile units are converted to pixels here.
     */
    private static void drawTileRegion(int x, int y, int w, int h, int tx, int ty)
    {
        if (Effects.bufferedDraw)
        {
            drawRegionSplit(x, y, w, h, tx, ty);
        }
        else
        {
            int px = x * Effects.tileW;
            int py = y * Effects.tileH;
            int pw = w * Effects.tileW;
            int ph = h * Effects.tileH;
            int srcPx = tx * Effects.tileW;
            int srcPy = ty * Effects.tileH;
            Effects.viewGraphics.setClip(px, py, pw, ph);
            NavGrid.bind(Effects.viewGraphics);
            int endX = px + pw;
            int endY = py + ph;
            // Row-major cell index; each ring row advances it by one map row.
            int index = tx + ty * Effects.mapCols;
            for (int pixY = py; pixY < endY; pixY += Effects.tileH)
            {
                int cell = index;
                for (int pixX = px; pixX < endX; pixX += Effects.tileW)
                {
                    drawTile(cell++, pixX, pixY);
                }
                index += Effects.mapCols;
            }
            // Objects are drawn over the tiles with the camera mapped to the region; lights are
            // then blended into the same screen area.
            renderRegionDirect(px, py, pw, ph, srcPx, srcPy);
            if (Effects.blendEnabled)
            {
                renderRegionBlend(px, py, pw, ph, srcPx, srcPy);
            }
        }
    }

    /**
     * Renders a tile block through scratchPixels: tiles, then objects, then lights, then a copy
     * into the view bitmap at the block's ring position.
     */
    private static void drawRegionSplit(int x, int y, int w, int h, int tx, int ty)
    {
        int pw;
        int ph;

        // split the region until it fits into the scratch buffer
        while (true)
        {
            pw = w * Effects.tileW;
            ph = h * Effects.tileH;
            // Example with 32-pixel tiles: 9x12 tiles is 288x384 = 110592 pixels, so rows are
            // halved; 9x6 is still too big, so columns split 4 and 5, and 4x6 (128x192 = 24576)
            // splits again to 4x3 = 12288, which fits.
            if (pw * ph <= 12288)
                break;
            if (w > h)
            {
                drawRegionSplit(x, y, w >> 1, h, tx, ty);
                x += w >> 1;
                tx += w >> 1;
                w -= w >> 1;
            }
            else
            {
                drawRegionSplit(x, y, w, h >> 1, tx, ty);
                y += h >> 1;
                ty += h >> 1;
                h -= h >> 1;
            }
        }

        // Clearing to 0 matters because blendShade skips zero pixels and drawRgb copies the whole
        // block.
        Geometry.fill(Effects.scratchPixels, 0);
        NavGrid.renderMode = 3;
        // The row stride is the block width, so pixels are packed without gaps, matching the size
        // checked above.
        NavGrid.setBuffer(Effects.scratchPixels, pw);
        NavGrid.setSize(pw, ph);
        int index = tx + ty * Effects.mapCols;
        for (int pixY = 0; pixY < ph; pixY += Effects.tileH)
        {
            int cell = index;
            for (int pixX = 0; pixX < pw; pixX += Effects.tileW)
            {
                drawTile(cell++, pixX, pixY);
            }
            index += Effects.mapCols;
        }

        int px = x * Effects.tileW;
        int py = y * Effects.tileH;
        int tpx = tx * Effects.tileW;
        int tpy = ty * Effects.tileH;
        // The camera is moved to the block's world origin so objects land at block-local
        // coordinates, and it is restored before anyone else reads it.
        int savedX = Camera.tileX;
        int savedY = Camera.tileY;
        Camera.tileX = tpx;
        Camera.tileY = tpy;
        Player.resetRange(tpx, tpy, Effects.viewPixelsW, Effects.viewPixelsH);
        Player.redrawVisible();
        Camera.tileX = savedX;
        Camera.tileY = savedY;

        if (Effects.blendEnabled)
        {
            NavGrid.renderMode = 4;
            Geometry.fill(Effects.lightBuffer, Effects.lightBase);
            NavGrid.setBuffer(Effects.lightBuffer, pw);
            int count = 0;
            int light = 0;
            // Light sources are walked by their offset into lightSources, seven shorts per source.
            while (count < Effects.shadeCount)
            {
                applyLight(light, tpx, tpy);
                ++count;
                light += 7;
            }
            // Light is merged into the tile and object pixels before the block reaches the bitmap.
            blendShade(Effects.scratchPixels, Effects.lightBuffer, pw * ph);
        }
        Effects.viewGraphics.setClip(px, py, pw, ph);
        Effects.viewGraphics.drawRgb(Effects.scratchPixels, pw, px, py, pw, ph, false);
        NavGrid.renderMode = 0;
    }

    /**
     * Draws visible objects for a world region straight onto the bound Painter; setting the camera
     * to tx-x makes screen x map to world tx.
     */
    private static void renderRegionDirect(int x, int y, int w, int h, int tx, int ty)
    {
        int savedX = Camera.tileX;
        int savedY = Camera.tileY;
        Camera.tileX = tx - x;
        Camera.tileY = ty - y;
        Player.resetRange(tx, ty, w, h);
        Player.redrawVisible();
        Camera.tileX = savedX;
        Camera.tileY = savedY;
    }

    /**
     * Renders a rectangle of x, y, w, h bitmap pixels whose content starts at world pixel (tx,
     * ty); unlike drawRegionSplit, these are pixel units.
     */
    private static void renderRegion(int x, int y, int w, int h, int tx, int ty, boolean direct)
    {
        // Splits the longer side in half until w*h fits the 12288-pixel buffers.
        while (w * h > 12288)
        {
            if (w > h)
            {
                renderRegion(x, y, w >> 1, h, tx, ty, direct);
                x += w >> 1;
                tx += w >> 1;
                w -= w >> 1;
            }
            else
            {
                renderRegion(x, y, w, h >> 1, tx, ty, direct);
                y += h >> 1;
                ty += h >> 1;
                h -= h >> 1;
            }
        }
        if (Effects.bufferedDraw)
        {
            Geometry.fill(Effects.scratchPixels, 0);
            NavGrid.renderMode = 3;
            NavGrid.setBuffer(Effects.scratchPixels, w);
            NavGrid.setSize(w, h);
            // Drawing starts at the tile containing tx, with a non-positive offset: with 32-pixel
            // tiles, tx 70 gives cellX 2 and offX 64-70 = -6.
            int cellX = tx / Effects.tileW;
            int cellY = ty / Effects.tileH;
            int cell = cellX + cellY * Effects.mapCols;
            int offX = cellX * Effects.tileW - tx;
            int offY = cellY * Effects.tileH - ty;
            while (offY < h)
            {
                int cellIt = cell;
                int pixX = offX;
                while (pixX < w)
                {
                    drawTile(cellIt++, pixX, offY);
                    pixX += Effects.tileW;
                }
                offY += Effects.tileH;
                cell += Effects.mapCols;
            }
            int savedX = Camera.tileX;
            int savedY = Camera.tileY;
            Camera.tileX = tx;
            Camera.tileY = ty;
            Player.resetRange(tx, ty, w, h);
            Player.redrawVisible();
            Camera.tileX = savedX;
            Camera.tileY = savedY;
        }
        else
        {
            Effects.viewGraphics.setClip(x, y, w, h);
            NavGrid.bind(Effects.viewGraphics);
            int cellX = tx / Effects.tileW;
            int cellY = ty / Effects.tileH;
            int cell = cellX + cellY * Effects.mapCols;
            // Same walk as above, shifted by the destination x and y because it draws straight
            // onto viewGraphics.
            int offX = cellX * Effects.tileW - tx + x;
            int offY = cellY * Effects.tileH - ty + y;
            while (offY < h + y)
            {
                int cellIt = cell;
                int pixX = offX;
                while (pixX < w + x)
                {
                    drawTile(cellIt++, pixX, offY);
                    pixX += Effects.tileW;
                }
                offY += Effects.tileH;
                cell += Effects.mapCols;
            }
            renderRegionDirect(x, y, w, h, tx, ty);
        }

        // In buffered mode the lights go into lightBuffer and merge with scratchPixels; otherwise
        // renderRegionBlend reads the drawn pixels back from the bitmap.
        if (Effects.blendEnabled)
        {
            if (Effects.bufferedDraw)
            {
                NavGrid.renderMode = 4;
                Geometry.fill(Effects.lightBuffer, Effects.lightBase);
                NavGrid.setBuffer(Effects.lightBuffer, w);
                int count = 0;
                int light = 0;
                while (count < Effects.shadeCount)
                {
                    applyLight(light, tx, ty);
                    ++count;
                    light += 7;
                }
                blendShade(Effects.scratchPixels, Effects.lightBuffer, w * h);
            }
            else
            {
                renderRegionBlend(x, y, w, h, tx, ty);
            }
        }

        if (Effects.bufferedDraw)
        {
            if (direct)
            {
                ((Painter)null).setClip(x, y, w, h);
                ((Painter)null).drawRgb(Effects.scratchPixels, w, x, y, w, h, false);
            }
            else
            {
                // The finished block is copied from scratchPixels into the view bitmap at its
                // destination.
                Effects.viewGraphics.setClip(x, y, w, h);
                Effects.viewGraphics.drawRgb(Effects.scratchPixels, w, x, y, w, h, false);
            }
        }

        // Restores the normal render mode for later drawing.
        NavGrid.renderMode = 0;
    }

    /**
     * Copies the ring bitmap to g so that it appears as one continuous image aligned with the
     * camera.
     */
    static void drawViewWrapped(Painter g)
    {
        if (Effects.wrapView)
        {
            // draw the four quadrants of the wrapped buffer
            if (Effects.viewWidth - Effects.pixelOffsetX != 0)
            {
                if (Effects.viewHeight - Effects.pixelOffsetY != 0)
                {
                    // Example with pixelOffsetX 200: bitmap columns 200 to 239 go to screen x 0 to
                    // 39, and the pieces below put columns 0 to 199 at screen x 40.
                    g.drawRegion(Effects.viewBitmap, Effects.pixelOffsetX, Effects.pixelOffsetY, Effects.viewWidth - Effects.pixelOffsetX, Effects.viewHeight - Effects.pixelOffsetY, 0, 0, 0, 20);
                }
                if (Effects.pixelOffsetY != 0)
                {
                    g.drawRegion(Effects.viewBitmap, Effects.pixelOffsetX, 0, Effects.viewWidth - Effects.pixelOffsetX, Effects.pixelOffsetY, 0, 0, Effects.viewHeight - Effects.pixelOffsetY, 20);
                }
            }
            if (Effects.pixelOffsetX != 0)
            {
                if (Effects.viewHeight - Effects.pixelOffsetY != 0)
                {
                    g.drawRegion(Effects.viewBitmap, 0, Effects.pixelOffsetY, Effects.pixelOffsetX, Effects.viewHeight - Effects.pixelOffsetY, 0, Effects.viewWidth - Effects.pixelOffsetX, 0, 20);
                }
                if (Effects.pixelOffsetY != 0)
                {
                    g.drawRegion(Effects.viewBitmap, 0, 0, Effects.pixelOffsetX, Effects.pixelOffsetY, 0, Effects.viewWidth - Effects.pixelOffsetX, Effects.viewHeight - Effects.pixelOffsetY, 20);
                }
            }
            return;
        }
        
        // Camera position relative to the world pixel of ring column 0 when read without wrapping.
        int offX = Camera.tileX - (Effects.tileOffsetX - Effects.ringX) * Effects.tileW;
        int offY = Camera.tileY - (Effects.tileOffsetY - Effects.ringY) * Effects.tileH;
        int rightW;
        // rightW is the visible width left before the ring's right edge: a negative value puts the
        // whole screen in the wrapped copy, a value over 240 needs one piece, and anything between
        // splits the screen.
        if ((rightW = Effects.viewPixelsW - offX) < 0)
        {
            int dstX = 0 + Effects.viewPixelsW - offX;
            int botH;
            if ((botH = Effects.viewPixelsH - offY) < 0)
            {
                int dstY = 0 + Effects.viewPixelsH - offY;
                g.setClip(0, 0, 240, 322);
                g.drawImage(Effects.viewBitmap, dstX, dstY, 0);
            }
            else if (botH > 322)
            {
                int dstY = 0 - offY;
                g.setClip(0, 0, 240, 322);
                g.drawImage(Effects.viewBitmap, dstX, dstY, 0);
            }
            else
            {
                int wrapH = 322 - botH;
                int dstY = 0 - offY;
                int wrapDstY = 0 + Effects.viewPixelsH - offY;
                g.setClip(0, 0, 240, botH);
                g.drawImage(Effects.viewBitmap, dstX, dstY, 0);
                g.setClip(0, wrapDstY, 240, wrapH);
                g.drawImage(Effects.viewBitmap, dstX, wrapDstY, 0);
            }
        }
        else if (rightW > 240)
        {
            int dstX = 0 - offX;
            int botH;
            if ((botH = Effects.viewPixelsH - offY) < 0)
            {
                int dstY = 0 + Effects.viewPixelsH - offY;
                g.setClip(0, 0, 240, 322);
                g.drawImage(Effects.viewBitmap, dstX, dstY, 0);
            }
            else if (botH > 322)
            {
                int dstY = 0 - offY;
                g.setClip(0, 0, 240, 322);
                g.drawImage(Effects.viewBitmap, dstX, dstY, 0);
            }
            else
            {
                int wrapH = 322 - botH;
                int dstY = 0 - offY;
                int wrapDstY = 0 + Effects.viewPixelsH - offY;
                g.setClip(0, 0, 240, botH);
                g.drawImage(Effects.viewBitmap, dstX, dstY, 0);
                g.setClip(0, wrapDstY, 240, wrapH);
                g.drawImage(Effects.viewBitmap, dstX, wrapDstY, 0);
            }
        }
        else
        {
            // Split case: the left rightW screen columns come from the unwrapped image, and the
            // remaining splitW columns come from the bitmap drawn again one ring width further
            // right.
            int splitW = 240 - rightW;
            int leftX = 0 - offX;
            int rightX = 0 + Effects.viewPixelsW - offX;
            int botH;
            if ((botH = Effects.viewPixelsH - offY) < 0)
            {
                int dstY = 0 + Effects.viewPixelsH - offY;
                g.setClip(0, 0, rightW, 322);
                g.drawImage(Effects.viewBitmap, leftX, dstY, 0);
                g.setClip(rightX, 0, splitW, 322);
                g.drawImage(Effects.viewBitmap, rightX, dstY, 0);
            }
            else if (botH > 322)
            {
                int dstY = 0 - offY;
                g.setClip(0, 0, rightW, 322);
                g.drawImage(Effects.viewBitmap, leftX, dstY, 0);
                g.setClip(rightX, 0, splitW, 322);
                g.drawImage(Effects.viewBitmap, rightX, dstY, 0);
            }
            else
            {
                int wrapH = 322 - botH;
                int dstY = 0 - offY;
                int wrapDstY = 0 + Effects.viewPixelsH - offY;
                g.setClip(0, 0, rightW, botH);
                g.drawImage(Effects.viewBitmap, leftX, dstY, 0);
                g.setClip(0, wrapDstY, rightW, wrapH);
                g.drawImage(Effects.viewBitmap, leftX, wrapDstY, 0);
                g.setClip(rightX, 0, splitW, botH);
                g.drawImage(Effects.viewBitmap, rightX, dstY, 0);
                g.setClip(rightX, wrapDstY, splitW, wrapH);
                g.drawImage(Effects.viewBitmap, rightX, wrapDstY, 0);
            }
        }
        // Leaves g clipped to the full 240x322 screen for the next caller.
        g.setClip(0, 0, 240, 322);
    }

    /**
     * Draws the map cell with row-major index cell at (x, y) of whatever target NavGrid is bound
     * to; out-of-range, empty or unmapped cells draw nothing.
     */
    private static void drawTile(int cell, int x, int y)
    {
        int idx;
        // The index is doubled because each cell has two bytes; a negative result also rejects
        // negative indices.
        if ( (idx = cell << 1) < 0 || idx >= Effects.tileData.length)
        {
            return;
        }
        int tileIdx;
        if ( (tileIdx = (Effects.tileData[idx] & 0xff)) == 255)
        {
            return;
        }
        short spriteId;
        if ((spriteId = Effects.tileTable[tileIdx]) < 0)
        {
            return;
        }
        int flags = Effects.tileData[idx + 1] & 0xff;
        int dx = x, dy = y;
        // adjust the anchor for the tile's flip/rotation flags
        if ((flags & 4) != 0)
        {
            if ((flags & 1) != 0)
                dy = y + Effects.tileH;
            if ((flags & 2) == 0)
                dx = x + Effects.tileW;
        }
        else
        {
            // Example without bit 4: flags 1 moves the x anchor to the cell's right edge and flags
            // 2 moves the y anchor to its bottom edge, so a transformed sprite still covers its
            // own cell.
            if ((flags & 1) != 0)
                dx = x + Effects.tileW;
            if ((flags & 2) != 0)
                dy = y + Effects.tileH;
        }
        // The flag byte is passed on unchanged, so the sprite layer applies the same transform
        // that picked the anchor.
        Player.layers[Effects.layerIndex].drawFrame(spriteId, dx, dy, flags);
    }

    /**
     * Forgets every queued strip and queues one redraw of the whole view with the camera at the
     * top-left of an unscrolled bitmap.
     */
    private static void resetView(int camX, int camY)
    {
        Effects.dirtyMark = -1;
        Effects.anchorX = camX;
        Effects.anchorY = camY;
        Effects.pixelOffsetX = 0;
        Effects.pixelOffsetY = 0;
        Effects.lastX = camX;
        Effects.lastY = camY;
        Effects.drawCount = 0;
        queueDraw(camX, camY, Effects.pixelOffsetX, Effects.pixelOffsetY, Effects.viewWidth, Effects.viewHeight);
    }

    /**
     * Queues a vertical strip of len columns, taken from world x srcX and drawn at bitmap x dstX,
     * over the full view height at anchorY; when pixelOffsetY is not 0 the strip is split at the
     * vertical wrap point.
     */
    private static void queueExposedColumns(int srcX, int dstX, int len)
    {
        if (len == 0)
            return;
        queueDraw(srcX, Effects.anchorY, dstX, Effects.pixelOffsetY, len, Effects.viewHeight - Effects.pixelOffsetY);
        if (Effects.pixelOffsetY != 0)
        {
            queueDraw(srcX, Effects.anchorY + (Effects.viewHeight - Effects.pixelOffsetY), dstX, 0, len, Effects.pixelOffsetY);
        }
    }

    /**
     * Queues a horizontal strip of len rows from world y srcY to bitmap y dstY across the full
     * view width at anchorX, split at pixelOffsetX when the horizontal ring is wrapped.
     */
    private static void queueExposedRows(int srcY, int dstY, int len)
    {
        if (len == 0)
            return;
        queueDraw(Effects.anchorX, srcY, Effects.pixelOffsetX, dstY, Effects.viewWidth - Effects.pixelOffsetX, len);
        if (Effects.pixelOffsetX != 0)
        {
            queueDraw(Effects.anchorX + (Effects.viewWidth - Effects.pixelOffsetX), srcY, 0, dstY, Effects.pixelOffsetX, len);
        }
    }

    /**
     * Appends one queue entry; coordinates are stored as shorts, so they must fit in
     * -32768..32767, and the append has no capacity check.
     */
    private static void queueDraw(int srcX, int srcY, int dstX, int dstY, int width, int height)
    {
        DrawOp op = new DrawOp();
        op.srcX = (short)srcX;
        op.srcY = (short)srcY;
        op.dstX = (short)dstX;
        op.dstY = (short)dstY;
        op.w = (short)width;
        op.h = (short)height;
        Effects.drawQueue[Effects.drawCount++] = op;
    }

    /**
     * Merges lights into a rectangle of bitmap pixels that is already drawn: it fills lightBuffer
     * for world pixel (tx, ty), reads the bitmap back, blends and writes the result.
     */
    private static void renderRegionBlend(int x, int y, int w, int h, int tx, int ty)
    {
        // Only the width is halved here, with the left part handled recursively.
        while (w * h > 12288)
        {
            renderRegionBlend(x, y, w >> 1, h, tx, ty);
            x += w >> 1;
            tx += w >> 1;
            w >>= 1;
        }
        NavGrid.setBuffer(Effects.scratchPixels, w);
        NavGrid.setSize(w, h);
        int savedMode = NavGrid.renderMode;
        int savedX = Camera.tileX;
        int savedY = Camera.tileY;
        NavGrid.renderMode = 4;
        Camera.tileX = tx;
        Camera.tileY = ty;
        Geometry.fill(Effects.lightBuffer, Effects.lightBase);
        NavGrid.setBuffer(Effects.lightBuffer, w);
        int count = 0;
        int light = 0;
        while (count < Effects.shadeCount)
        {
            applyLight(light, tx, ty);
            ++count;
            light += 7;
        }
        NavGrid.renderMode = savedMode;
        Camera.tileX = savedX;
        Camera.tileY = savedY;
        // Loads the pixels already drawn, since in this path nothing was composed in
        // scratchPixels.
        Effects.viewBitmap.getPixels(Effects.scratchPixels, w, x, y, w, h);
        blendShade(Effects.scratchPixels, Effects.lightBuffer, w * h);
        Effects.viewGraphics.drawRgb(Effects.scratchPixels, w, x, y, w, h, false);
    }

    /**
     * Nulls every slot so that entries from the last frame cannot be reused.
     */
    public static void clearDrawQueue()
    {
        if (Effects.drawQueue != null)
        {
            for (int i = 0; i < Effects.drawQueue.length; ++i)
            {
                if (Effects.drawQueue[i] != null)
                {
                    Effects.drawQueue[i] = null;
                }
            }
        }
    }

    /**
     * Returns the 4-bit grid value at pixel (x, y); any point outside the grid reads as 2.
     */
    static int getCell(int x, int y)
    {
        if (x < 0 || y < 0 || x >= Effects.gridPixelW || y >= Effects.gridPixelH)
        {
            return 2;
        }
        return getNibble(y / Effects.cellW * Effects.cellCols + x / Effects.cellH);
    }

    // cells are packed as 4-bit values, two per byte
    static int getNibble(int index)
    {
        // Example: index 5 gives byte 2 and shift 4, so odd indices use the high nibble and even
        // ones the low nibble.
        return Effects.cellNibbles[index << 2 >> 3] >> (index << 2 & 0x7) & 0xf;
    }

    /**
     * Writes the low 4 bits of value into the grid cell at pixel (x, y); points outside the grid
     * are ignored.
     */
    static void setCell(int x, int y, int value)
    {
        if (x < 0 || y < 0 || x >= Effects.gridPixelW || y >= Effects.gridPixelH)
        {
            return;
        }
        int index;
        int byteIdx = (index = y / Effects.cellW * Effects.cellCols + x / Effects.cellH) << 2 >> 3;
        int shift = index << 2 & 0x7;
        // The nibble is cleared before the OR, so the old value cannot leave bits behind.
        Effects.cellNibbles[byteIdx] &= ~(0xf << shift);
        Effects.cellNibbles[byteIdx] |= (value & 0xf) << shift;
    }

    /**
     * Fills shadeRamps for every colour key collected so far; it must run after readPaletteEntry
     * has added the colours.
     */
    static void buildShadeRamps()
    {
        for (int i = 0; i < Effects.colorCount; ++i)
        {
            int rChannel = Effects.colorKeys[i] >> 16 & 0xff;
            int gChannel = Effects.colorKeys[i] >> 8 & 0xff;
            int bChannel = Effects.colorKeys[i] & 0xff;
            for (int level = 0; level < 256; ++level)
            {
                int rValue = rChannel * level / 255;
                int gValue = gChannel * level / 255;
                int bValue = bChannel * level / 255;
                // Example: red 200 at level 128 gives 200*128/255 = 100; each channel takes 9
                // bits, so the full value 255 never reaches the next field.
                Effects.shadeRamps[i][level] = rValue << 18 | gValue << 9 | bValue;
            }
        }
    }

    /**
     * Combines count pixels with the light at the same index, channel by channel, through
     * shadeTable, using the top 5 bits of each; the result is written back as 8-bit channels with
     * the low 3 bits zero.
     */
    private static void blendShade(int[] pixels, int[] light, int count)
    {
        for (int i = 0; i < count; ++i)
        {
            int pixel;
            // Zero pixels stay zero, so areas left empty get no light colour.
            if ((pixel = pixels[i]) != 0)
            {
                int l = light[i];
                // Example: a red byte of 0xF8 gives 31, and light red 128 in its 9-bit field gives
                // 16; shadeTable[31*32+16] = 31*16*7/124 = 28, so the red output is 28<<3 = 224.
                pixels[i] = Effects.shadeTable[((pixel >> 19 & 0x1f) << 5) + (l >> 21 & 0x1f)] << 19 | Effects.shadeTable[((pixel >> 11 & 0x1f) << 5) + (l >> 12 & 0x1f)] << 11 | Effects.shadeTable[((pixel >> 3 & 0x1f) << 5) + (l >> 3 & 0x1f)] << 3;
            }
        }
    }

    /**
     * Reads the light header: the global light offsets and a 5:5:5 colour that replaces lightBase
     * when blending is on; the other shorts are read only to advance the stream.
     */
    static void readHeader(DataReader in) throws IOException
    {
        in.readShort();
        Effects.lightOffsetX = in.readShort();
        Effects.lightOffsetY = in.readShort();
        in.readShort();
        in.readShort();
        short color = in.readShort();
        if (Effects.blendEnabled)
        {
            // Each 5-bit channel is scaled to 8 bits and placed in the 9-bit fields of the light
            // format: a channel of 31 becomes 248.
            Effects.lightBase = (color >> 10 & 0x1f) << 3 << 18 | (color >> 5 & 0x1f) << 3 << 9 | (color & 0x1f) << 3;
        }
    }

    /**
     * Reads one light source record; the whole record is always consumed, but it is stored only
     * when blending is on and fewer than 200 sources exist.
     */
    static void readPaletteEntry(DataReader in) throws IOException
    {
        short kind = in.readShort();
        short offX = in.readShort();
        short offY = in.readShort();
        in.readShort();
        short spriteId = in.readShort();
        int red = in.read() & 0xff;
        int green = in.read() & 0xff;
        int blue = in.read() & 0xff;
        int levelA = in.read() & 0xff;
        int levelB = in.read() & 0xff;
        if (Effects.blendEnabled)
        {
            if (Effects.shadeCount >= 200)
            {
                return;
            }
            int key = red << 16 | green << 8 | blue;
            int slot;
            // Searches for the colour; when it is missing and there is room among the 100 keys, it
            // is appended.
            for (slot = 0; slot < Effects.colorCount && Effects.colorKeys[slot] != key; ++slot);
            if (slot == Effects.colorCount && Effects.colorCount < 100)
            {
                Effects.colorKeys[slot] = key;
                ++Effects.colorCount;
            }
            int found;
            // The second search finds either the stored key or, when the key table was full,
            // nothing, in which case ramp 0 is used.
            for (found = 0; found < Effects.colorCount && Effects.colorKeys[found] != key; ++found);
            int rampIndex;
            if (found == Effects.colorCount)
            {
                rampIndex = 0;
            }
            else
            {
                rampIndex = found;
            }
            // each light source takes seven shorts
            int base = Effects.shadeCount * 7;
            Effects.lightSources[base] = kind;
            Effects.lightSources[base + 1] = spriteId;
            Effects.lightSources[base + 2] = offX;
            Effects.lightSources[base + 3] = offY;
            Effects.lightSources[base + 4] = (short) rampIndex;
            Effects.lightSources[base + 5] = (short) levelA;
            Effects.lightSources[base + 6] = (short) levelB;
            ++Effects.shadeCount;
        }
    }

    /**
     * Reads the nibble grid: two skipped shorts, column and row counts, then the rows of packed
     * cells; pixel sizes follow from cellW and cellH, so initLayout must run first.
     */
    static void loadGrid(int stream)
    {
        try
        {
            DataReader in;
            (in = new DataReader(stream)).readShort();
            in.readShort();
            Effects.cellCols = in.readShort();
            Effects.cellRows = in.readShort();
            Effects.cellCount = Effects.cellCols * Effects.cellRows;
            // Rounded up, so an odd cell count has room for its last nibble.
            Effects.cellNibbles = new byte[Effects.cellCount + 1 << 2 >> 3];
            int value = 0;
            for (int row = 0; row < Effects.cellRows; ++row)
            {
                // each byte read holds two 4-bit cells; toggle marks when a new byte is needed
                int toggle = 1;
                for (int col = 0; col < Effects.cellCols; ++col)
                {
                    // Each row starts on a fresh input byte, so a row with an odd column count
                    // leaves the high nibble of its last byte unused, although cellNibbles packs
                    // rows without gaps.
                    if (toggle != 0)
                        value = in.read();
                    toggle = (toggle == 0 ? 1 : 0);
                    int nib = value & 0xf;
                    int byteIdx = (row * Effects.cellCols + col << 2) >> 3;
                    // The array starts zeroed and each nibble is written once, so the addition
                    // acts as an OR.
                    Effects.cellNibbles[byteIdx] += (byte)(nib << ((row * Effects.cellCols + col << 2) & 0x7));
                    value >>= 4;
                }
            }
            in.close();
            Effects.gridPixelW = Effects.cellCols * Effects.cellW;
            Effects.gridPixelH = Effects.cellRows * Effects.cellH;
        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Paints the light source whose record starts at lightSources[index] into the current NavGrid
     * buffer, positioned relative to the region origin (viewX, viewY).
     */
    private static void applyLight(int index, int viewX, int viewY)
    {
        short spriteId = Effects.lightSources[index + 1];
        // The stored offset is shifted by the global offset from readHeader to give the light's
        // world position.
        int lx = Effects.lightSources[index + 2] + Effects.lightOffsetX;
        int ly = Effects.lightSources[index + 3] + Effects.lightOffsetY;
        // Layer 17 draws every light; the call runs before the bounds test below.
        Player.layers[17].measure(spriteId, lx, ly, 0);
        Geometry.buildRect(Geometry.rect, viewX, viewY, 240, 322);
        if (Geometry.intersects(Geometry.rect, NavGrid.bounds))
        {
            // The light is painted only where the 240x322 view at (viewX, viewY) meets
            // NavGrid.bounds; the & 0xffff reads the stored shorts back as unsigned.
            NavGrid.setPalette(Effects.shadeRamps[Effects.lightSources[index + 4] & 0xffff], Effects.lightSources[index + 5] & 0xffff, Effects.lightSources[index + 6] & 0xffff);
            // The draw position is made relative to the region, so the sprite lands at buffer
            // coordinates in lightBuffer.
            Player.layers[17].drawFrame(spriteId, lx - viewX, ly - viewY, 0);
        }
    }

}

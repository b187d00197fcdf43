package unnamed;
import java.util.Vector;

public final class Player implements ViewListener, Tickable, Drawable {

    public static byte gameState;
    public static byte gameMode;
    public static Hero player;
    public static Entity[] entities;
    public static Tile[] tiles;
    public static ObjectState[] items;
    private static ObjectState[] reserveObjects;
    private static EffectSprite[] effects;
    public static GameSprite[] checkpoints;
    public static GameSprite[] pickups;
    public static ObjectState[] spawnedObjects;
    public static ObjectState[] queuedObjects;
    private static Vector dynamicObjects;
    public static int activeIndex;
    public static int elapsedTime;
    public static int scoreTotal;
    private static short[] tileTypes;
    private static int heapSize;
    private static short[] dirtyFlags;
    private static int[] indexBuffer;
    private static short[] nodeOrder = new short[1153];
    private static int[] candidateIds = new int[100];
    private static int[] candidateRefs = new int[100];
    private static int candidateCount;
    public static boolean running;
    public static long timestamp;
    public static boolean gameOver;
    private static Tile currentTile;
    private static int[] pairBuffer = new int[2];
    private static int[] offsets = {-2560, -2560, 2304, 2304, 2304, -2048, -2048, 1280, 1024};
    private static int stepCounter = 0;
    private static int tickIndex;
    public static ByteText textBuffer = new ByteText(64);
    private static int animFrame;
    private static long lastTick;
    private static int[] palette2 = new int[240];
    private static boolean dirty = false;
    public static short[] statValues = new short[6];
    private static Button selectedButton;
    private static int selection;
    static Bounds[] layers;

    private static int[] cellPacked = new int[1153];
    private static int[] cellInfo = new int[1153];
    private static Button[] buttons = new Button[12];
    private static int[] levels = new int[12];
    private static int[] angleTable;
    public static int[] stepX;
    public static int[] stepY;

    /** Draw a single entity slot from the sorted render buffer. */
    private static void renderEntry(int idx, Painter g) {
        // Entries are packed as slot << 16 | tag, and each tag is a single bit. Tag 1 ignores the
        // slot, and an unknown tag draws nothing.
        int tag = colHist[idx] & 0xFFFF;
        int slot = (colHist[idx] >> 16) & 0xFFFF;
        switch (tag) {
            case 2:   entities[slot].draw(g);          break;
            case 16:  tiles[slot].draw(g);             break;
            case 64:  checkpoints[slot].onEvent(g);    break;
            case 1:   player.draw(g);                  break;
            case 32:  effects[slot].onEvent(g);        break;
            case 4:   items[slot].onEvent(g);          break;
            case 8:   ((ObjectState) dynamicObjects.elementAt(slot)).onEvent(g); break;
            case 128: pickups[slot].onEvent(g);        break;
        }
    }

    /** Draw a single tile cell from the spatial-sorted list. */
    private static void drawSprite(int idx) {
        // cellPacked holds x in the low half and y in the high half. cellInfo holds layer, pose,
        // flags and type in bytes 0 to 3.
        int x = cellPacked[idx] & 0xFFFF;
        int y = (cellPacked[idx] >> 16) & 0xFFFF;
        if (gameOver) {
            x -= 120 - x + Camera.tileX;
            y -= 161 - y + Camera.tileY;
        }
        // Flag 0x10 also hides 0x80 cells, checked just below, but not 0x40 cells, which are
        // handled before it.
        if (hasFlag80(idx)) {
/* Flag 0x80: drawn through the button that owns this cell */
            if ((cellInfo[idx] >> 16 & 0xFF & 0x10) != 0)
                return;
            for (int b = 0; b < 12; b++) {
                if (levels[b] == idx) {
                    // The owning button draws at the uncorrected x and y, and advances only when
                    // drawn. A cell with no owning button draws nothing.
                    buttons[b].draw(Bounds.drawAnchor, x, y);
                    buttons[b].advance();
                    return;
                }
            }
            return;
        }
        int layer = cellInfo[idx] & 0xFF;
        int pose = cellInfo[idx] >> 8 & 0xFF;
        int flags = cellInfo[idx] >> 16 & 0xFF;
/* Flag 0x40: pose is taken from the lookup table */
        if ((flags & 0x40) != 0) {
            int slot = findTableIndex(layer, pose);
            if (slot != -1) {
                int cx = x - Camera.tileX;
                int cy = y - Camera.tileY;
                // heapCost holds records of four ints: layer, pose, then the pose actually drawn
                // at offset 2.
                int pp = slot * 4;
                layers[layer].draw(heapCost[pp + 2], cx, cy, flags);
            }
            return;
        }
/* Flag 0x10: not drawn */
        if ((flags & 0x10) != 0)
            return;
        int cx = x - Camera.tileX;
        int cy = y - Camera.tileY;
        layers[layer].draw(pose, cx, cy, flags);
    }

    /** Fill the screen area with color 0. */
    private static void renderBackdrop(Painter g) {
        // The clip is reset to the whole 240 by 322 area before filling.
        g.setClip(0, 0, 240, 322);
        g.setColor(0);
        g.fillRect(0, 0, 240, 322);
    }

    /**
     * Format a time value as MM:SS into a display buffer.
     * @param frames total count to convert
     * @param buf    output buffer (cleared before writing)
     */
    public static void appendTime(int frames, ByteText buf) {
        buf.clear();
        // The count is split by 60. 125 gives "02:05", and 6000 gives "100:00" because only values
        // under 10 are padded.
        int mins = frames / 60;
        int secs = frames % 60;
        if (mins < 10) buf.appendString("0");
        buf.appendInt(mins);
        buf.appendString(":");
        if (secs < 10) buf.appendString("0");
        buf.appendInt(secs);
    }

    /**
     * These are 8.8 fixed-point unit vectors per direction: 0 up, 2 right, 4 down, 6 left. 179 is
     * close to 256 / sqrt 2, and index 8 is the zero vector.
     */
    public static final int[] dirDeltaX = {0, 179, 256, 179, 0, -179, -256, -179, 0};

    /**
     * This holds the y component for each direction, so up is -256.
     */
    public static final int[] cosTable  = {-256, -179, 0, 179, 256, 179, 0, -179, 0};


    private static short[] outX = new short[64];
    private static short[] outY = new short[64];
    private static int floodCount;

    private static boolean addFloodCell(int col, int row) {
        // outX and outY hold 64 points, and floodCount is not reset here.
        outX[floodCount] = (short) col;
        outY[floodCount] = (short) row;
        floodCount++;
        return floodFill(col, row);
    }

    /** Recursively convert connected cells of type 3 to type 15. */
    private static boolean floodFill(int col, int row) {
        boolean found = false;
        // The cell becomes 15 before recursing, so no cell is entered twice, and recursion depth
        // grows with the region's size. The result is true only when the starting cell was type 3.
        if (Effects.getCell(col, row) == 3) {
            Effects.setCell(col, row, 15);
            floodFill(col - Effects.cellW, row);
            floodFill(col + Effects.cellW, row);
            floodFill(col, row - Effects.cellH);
            floodFill(col, row + Effects.cellH);
            found = true;
        }
        return found;
    }

    /** Check whether the cell at world coordinates (x, y) has type 1. */
    public static boolean isPathCell(int x, int y) {
        return Effects.getCell(x, y) == 1;
    }

    /** Check whether the cell at world coordinates (x, y) has type 15. */
    public static boolean isExitCell(int x, int y) {
        return Effects.getCell(x, y) == 15;
    }

    // ───── tile attribute queries ─────
    /**
     * Cast a ray from (startCol, startRow) toward (endCol, endRow),
     * stopping at the first cell matching targetVal.
     */
    private static int traceLine(int startCol, int startRow, int endCol, int endRow, int targetVal) {
        int col = startCol;
        int row = startRow;
        int dc = endCol - startCol;
        int dr = endRow - startRow;
        int sc, sr;
        if (dc > 0) { sc = 1; } else if (dc < 0) { sc = -1; } else { sc = 0; }
        if (dr > 0) { sr = 1; } else if (dr < 0) { sr = -1; } else { sr = 0; }
        int cellIdx = startRow * Effects.cellCols + startCol;
        int rowStride = Effects.cellCols * sr;
        int adc, adr;
        if (dc < 0) { adc = -dc; } else { adc = dc; }
        if (dr < 0) { adr = -dr; } else { adr = dr; }
        // x is the major axis only when its span is strictly longer; equal spans take the row
        // branch.
        if (adc > adr) {
            int err = adr - adc;
            // Both the start and end cells are tested. cellIdx advances in step with col and row.
            // The result is row << 16 | col, or -1 when no cell matches.
            while (Effects.getNibble(cellIdx) != targetVal) {
                if (col == endCol) return -1;
                if (err >= 0) { err -= adc; row += sr; cellIdx += rowStride; }
                col += sc;
                err += adr;
                cellIdx += sc;
            }
        } else {
            int err = adc - adr;
            while (Effects.getNibble(cellIdx) != targetVal) {
                if (row == endRow) return -1;
                if (err >= 0) { err -= adr; col += sc; cellIdx += sc; }
                row += sr;
                err += adc;
                cellIdx += rowStride;
            }
        }
        return row << 16 | col;
    }

    /**
     * Search near a point for a type-1 cell, then step from it away from (px, py)
     * for a type-15 cell.
     */
    public static int findAdjacentExit(int x, int y, int px, int py) {
        // The shift binds after the addition, so (3x + px) >> 10 weights the point 3:1 toward (x,
        // y) and divides by 1024. With x = px = 25600, the result is 100.
        int bestIdx = searchRing(x * 3 + px >> 10, y * 3 + py >> 10, 24, 1);
        if (bestIdx == -1) return -1;
        int tx = (px >> 8) / Effects.cellH;
        int ty = (py >> 8) / Effects.cellW;
        int srcRow = bestIdx >> 16;
        int srcCol = bestIdx & 0xFF;
        int sx, sy;
        // The step points away from (px, py), and the loop checks 1 to 9 cells beyond the found
        // cell.
        if (srcCol > tx) sx = 1; else if (srcCol < tx) sx = -1; else sx = 0;
        if (srcRow > ty) sy = 1; else if (srcRow < ty) sy = -1; else sy = 0;
        for (int i = 1; i < 10; i++) {
            int idx = (srcRow + sy * i) * Effects.cellCols + (srcCol + sx * i);
            if (Effects.getNibble(idx) == 15)
                return (srcRow + sy * i) << 16 | (srcCol + sx * i);
        }
        return -1;
    }

    /** Spiral ring search outward from (startX, startY) for a nibble type. */
    public static int searchRing(int startX, int startY, int ringSize, int targetType) {
        int col = startX / Effects.cellH;
        int row = startY / Effects.cellW;
        int step = -1;
        for (int ring = 1; ring < ringSize; ring++) {
            // t starts at 1, so the start cell is never tested. The first hit in scan order is
            // returned, and it need not be the nearest.
            for (int t = 1; t < ring; t++) {
                int cellIdx = (row + step * t) * Effects.cellCols + col;
                if (cellIdx < Effects.cellCount && Effects.getNibble(cellIdx) == targetType)
                    return col | (row + step * t) << 16;
                cellIdx = (row + step * (ring - 1)) * Effects.cellCols + (col + step * t);
                if (cellIdx < Effects.cellCount && Effects.getNibble(cellIdx) == targetType)
                    return (row + step * (ring - 1)) << 16 | (col + step * t);
            }
            col += step * (ring - 1);
            row += step * (ring - 1);
            step = -step;
        }
        return -1;
    }

    /** Check whether a ray from (ax, ay) to (bx, by) is blocked by targetVal. */
    public static boolean lineBlocked(int ax, int ay, int bx, int by, int targetVal) {
        return traceLine(ax / Effects.cellH, ay / Effects.cellW,
                bx / Effects.cellH, by / Effects.cellW, targetVal) != -1;
    }

    /** Test on which side of the line through (ax, ay) in direction d the point (bx, by) lies. */
    public static boolean isAboveSlope(int ax, int ay, int d, int bx, int by) {
        // This is the sign of the dot product of (b - a) with direction d, with the x part
        // weighted twice. It is true when b lies ahead of a or level with it, and direction 8
        // always gives true.
        return cosTable[d] * (by - ay) >= -(dirDeltaX[d] << 1) * (bx - ax);
    }

    /** Test whether a ray from (ax, ay) to (bx, by) meets no type-0 cell. */
    public static boolean isClearPath(int ax, int ay, int bx, int by) {
        return traceLine(ax / Effects.cellH, ay / Effects.cellW,
                bx / Effects.cellH, by / Effects.cellW, 0) == -1;
    }

    /** Check whether a ray from (ax, ay) to (bx, by) meets a type-0 cell. */
    public static boolean isPathBlocked(int ax, int ay, int bx, int by) {
        return traceLine(ax / Effects.cellH, ay / Effects.cellW,
                bx / Effects.cellH, by / Effects.cellW, 0) != -1;
    }

    /** Attempt a diagonal wall slide along a cell ridge. */
    public static boolean moveAlongWall(int ax, int ay, int bx, int by, boolean isPlayer) {
        int sx = ax / Effects.cellH, sy = ay / Effects.cellW;
        int ex = bx / Effects.cellH, ey = by / Effects.cellW;
        int hit = traceLine(sx, sy, ex, ey, 1);
        if (hit == -1) return false;
        int hx = hit & 0xFFFF, hy = hit >> 16 & 0xFFFF;
        // A hit is tried only when it lies within 2 cells of the start on at least one axis.
        if (Math.abs(hy - sy) > 2 && Math.abs(hx - sx) > 2) return false;
        // Two L-shaped legs are tried: along column hx from sy to hy, then along row hy from sx to
        // hx.
        if (isStraightClear(hx, sy, hx, hy)) {
            // The result is shifted back into 8.8 fixed point, with the angle taken from the
            // direction of travel from start to end.
            if (isPlayer) createSprite(hx * Effects.cellH << 8, (hy - 2) * Effects.cellW << 8, 8, angleTable[directionIndex(ex, ey, sx, sy)]);
            return true;
        }
        if (isStraightClear(sx, hy, hx, hy)) {
            if (isPlayer) createSprite(hx * Effects.cellH << 8, (hy - 2) * Effects.cellW << 8, 8, angleTable[directionIndex(ex, ey, sx, sy)]);
            return true;
        }
        return false;
    }

    /** Check that every tile between (x1, y1) and (x2, y2) has type 1. */
    private static boolean isStraightClear(int x1, int y1, int x2, int y2) {
        if (x1 > x2) { x1 ^= x2; x2 ^= x1; x1 ^= x2; }
        if (y1 > y2) { y1 ^= y2; y2 ^= y1; y1 ^= y2; }
        int cellIdx = y1 * Effects.cellCols + x1;
        // Endpoints are inclusive. When the columns differ, only row y1 is walked; x1 = 3 and x2 =
        // 5 test three cells.
        if (x1 == x2) {
            for (int y = y1; y <= y2; y++, cellIdx += Effects.cellCols)
                if (Effects.getNibble(cellIdx) != 1) return false;
        } else {
            while (x1++ <= x2) {
                if (Effects.getNibble(cellIdx++) != 1) return false;
            }
        }
        return true;
    }

    /** 8-direction index of the vector from (dx2, dy2) to (dx1, dy1). */
    private static int directionIndex(int dx1, int dy1, int dx2, int dy2) {
        return directionOf(dx1 - dx2, dy1 - dy2);
    }

    /** Check for path tiles in the immediate direction around the entity. */
    public static boolean hasNearbyFloor(int x, int y, int dir, boolean wide) {
        if (wide) {
            int col = (x / Effects.cellH) - 2;
            int row = (y / Effects.cellW) - 2;
            int cellIdx = row * Effects.cellCols + col;
            for (int r = 0; r <= 4; r++, cellIdx += Effects.cellCols) {
                for (int c = 0; c <= 4; c++) {
                    if (cellIdx + c > 0 && cellIdx + c < Effects.cellCount
                            && Effects.getNibble(cellIdx + c) == 1)
                        return true;
                }
            }
        } else {
            int col = x / Effects.cellH;
            int row = y / Effects.cellW;
            int cellIdx = row * Effects.cellCols + col;
            int stride = stepX[dir] + stepY[dir] * Effects.cellCols;
            for (int r = 0; r < 2; r++) {
                // Only the cells one and two steps along dir are tested, never the entity's own
                // cell.
                cellIdx += stride;
                if (cellIdx > 0 && cellIdx < Effects.cellCount
                        && Effects.getNibble(cellIdx) == 1)
                    return true;
            }
        }
        return false;
    }

    /** Packed row/column of the first type-0 cell on the ray from (ax, ay) to (bx, by), or -1. */
    public static int findBlockingCell(int ax, int ay, int bx, int by) {
        return traceLine(ax / Effects.cellH, ay / Effects.cellW,
                bx / Effects.cellH, by / Effects.cellW, 0);
    }

    /** Map a normalized direction vector to an 8-direction index (0–7). */
    static int directionOf(int tx, int safeType) {
        int dist = Geometry.length(tx, safeType);
        if (dist > 0) {
            // ratio is -dy scaled by 256 over the length. 97 and 237 lie near 256·sin 22.5° and
            // 256·cos 22.5°, giving eight sectors clockwise from 0 up. For (100, -100) with a
            // length of 141, 25600 / 141 = 181 gives 1. A zero length gives 0.
            int ratio = (-safeType << 8) / dist;
            if (ratio < 97 && ratio > -97 && tx > 0)  return 2;
            if (ratio < 97 && ratio > -97 && tx < 0)   return 6;
            if (ratio <= -237) return 4;
            if (ratio >= 237)  return 0;
            if (ratio >= 97 && ratio < 237 && tx > 0)  return 1;
            if (ratio >= 97 && ratio < 237 && tx < 0)  return 7;
            if (ratio <= -97 && ratio > -237 && tx > 0) return 3;
            if (ratio <= -97 && ratio > -237 && tx < 0) return 5;
        }
        return 0;
    }

    /** Map a normalized direction vector to a 16-direction index (0–15). */
    static int directionOf16(int tx, int safeType) {
        int dist = Geometry.length(tx, safeType);
        if (dist > 0) {
            // Sixteen sectors use the same scheme: 49, 140, 212 and 250 lie near 256 times sin
            // 11.25°, sin 33.75°, cos 33.75° and cos 11.25°. Even results equal twice the
            // 8-direction index.
            int ratio = (-safeType << 8) / dist;
            if (ratio > -49 && ratio < 49 && tx > 0)    return 4;
            if (ratio > -49 && ratio < 49 && tx < 0)    return 12;
            if (ratio <= -250) return 8;
            if (ratio >= 250)  return 0;
            if (ratio >= 49 && ratio < 140 && tx > 0)    return 3;
            if (ratio >= 140 && ratio < 212 && tx > 0)   return 2;
            if (ratio >= 212 && ratio < 250 && tx > 0)   return 1;
            if (ratio >= 49 && ratio < 140 && tx < 0)    return 13;
            if (ratio >= 140 && ratio < 212 && tx < 0)   return 14;
            if (ratio >= 212 && ratio < 250 && tx < 0)   return 15;
            if (ratio <= -49 && ratio > -140 && tx > 0) return 5;
            if (ratio <= -140 && ratio > -212 && tx > 0) return 6;
            if (ratio <= -212 && ratio > -250 && tx > 0)  return 7;
            if (ratio <= -49 && ratio > -140 && tx < 0)   return 11;
            if (ratio <= -140 && ratio > -212 && tx < 0)  return 10;
            if (ratio <= -212 && ratio > -250 && tx < 0)  return 9;
        }
        return 0;
    }

    /**
     * Fill a w-by-h area with a single color by drawing a
     * 1-pixel-tall strip image h times.
     */
    static void drawTileRun(Painter g, int color, int x, int y, int w, int h) {
        if (w <= 0 || h <= 0) return;
        Geometry.fill(palette2, color);
        // All 240 entries of palette2 are filled, whatever w is. A new one-row image is built on
        // every call and drawn once per row.
        ImageHolder tmp = Log.createImage(palette2, w, 1, 256);
        for (int r = 0; r < h; r++) {
            g.drawImage(tmp, x, y + r, 0);
        }
    }

    /**
     * Shared by addPending and renderEntry, with room for 50 entries.
     */
    private static int[] colHist = new int[50];

    /**
     * Build a kd-tree node over the entries start..end by partitioning them on the
     * key selected by depth. Returns the node index.
     */
    private static int sortByKey(int start, int end, int depth) {
        // Node layout: indexBuffer holds left | right << 16, with 0 meaning leaf. This works
        // because the root is node 0 and is never a child. dirtyFlags holds key << 1 | axis for
        // inner nodes and entry index << 1 | axis for leaves, so node indices must fit in 16 bits,
        // and keys and entry indices must stay below 16384 to fit the short.
        int newIdx = heapSize++;
        if (end > start) {
            int center = end;
            int mid = start + (end - start) / 2;
            int lo = start;
            int k1 = 0;
            // Depth 0 splits on x, the low half of cellPacked, and depth 1 on y (shift 16); ~depth
            // & 1 alternates them.
            int shift = depth << 4;
            // Each pass moves a pivot to center, partitions around it, and narrows to the side
            // holding mid. It stops once the pivot lands on mid, so no entry left of mid has a
            // larger key.
            while (true) {
                swapEntries(center, Geometry.pivotIndex(lo, center));
                int pivotKey = cellPacked[center] >> shift & 0xFFFF;
                k1 = lo;
                for (int i = lo; i < center; i++) {
                    if ((cellPacked[i] >> shift & 0xFFFF) <= pivotKey) {
                        swapEntries(k1, i);
                        k1++;
                    }
                }
                swapEntries(k1, center);
                if (mid == k1) break;
                if (mid < k1) {
                    center = k1 - 1;
                } else {
                    lo = k1 + 1;
                }
            }
            int mp = k1;
            int pivotKey = cellPacked[mp] >> shift & 0xFFFF;
            // The median stays in the left range start..mp. For entries 0 to 4, mid is 2, left
            // covers 0..2 and right covers 3..4, so the right range is never empty.
            int left = sortByKey(start, mp, ~depth & 1);
            int right = sortByKey(mp + 1, end, ~depth & 1);
            indexBuffer[newIdx] = left + (right << 16);
            dirtyFlags[newIdx] = (short) ((pivotKey << 1) + depth);
        } else {
            dirtyFlags[newIdx] = (short) ((start << 1) + depth);
            indexBuffer[newIdx] = 0;
        }
        return newIdx;
    }

    /** Swap two entries across all parallel cell data arrays. */
    private static void swapEntries(int a, int b) {
        // Every array indexed by entry must be swapped here; any array left out would lose its
        // pairing with cellPacked.
        int t3 = cellPacked[a];
        cellPacked[a] = cellPacked[b];
        cellPacked[b] = t3;
        t3 = cellInfo[a];
        cellInfo[a] = cellInfo[b];
        cellInfo[b] = t3;
        short ts = tileTypes[a];
        tileTypes[a] = tileTypes[b];
        tileTypes[b] = ts;
        ts = nodeOrder[a];
        nodeOrder[a] = nodeOrder[b];
        nodeOrder[b] = ts;
    }

    /** Pack type and id into a single int, or return value directly when type==0. */
    private static int packEntry(int type, int value, int id) {
        // For type 0 the value is returned unchanged; otherwise only the low 16 bits of id are
        // kept.
        return type == 0 ? value : (type << 16) | (id & 0xFFFF);
    }

    // ───── rect / range helpers ─────
    private static void addPending(int val, int entry) {
        // Entries past 50 are dropped silently.
        if (queueSize >= 50) return;
        colHist[queueSize] = val;
        pendingKeys[queueSize] = entry;
        queueSize++;
    }

    /** Set the query rect and its enlarged copy used by the kd-tree search. */
    static void resetRange(int x1, int y1, int x2, int y2) {
        // buffer4a is the exact rect tested per entry. buffer4b, with a limit of 50 in mode 3 and
        // 100 otherwise, is used only for pruning tree nodes.
        Geometry.buildRect(buffer4a, x1, y1, x2, y2);
        int limit = gameMode == 3 ? 50 : 100;
        Geometry.copyLimited(buffer4b, buffer4a, limit);
    }

    private static int[] pendingKeys = new int[50];
    private static int queueSize;
    private static int[] buffer4a = new int[4];
    private static int[] buffer4b = new int[4];

    /** Start the kd-tree query from the root node. */
    private static void beginSearch(boolean jointed) {
        candidateCount = 0;
        forwardSearch = jointed;
        // The root box spans 0 to 0x0FFFFFFF, wider than any 16-bit key.
        searchRecurse(0, 0, 0, 268435455, 268435455);
    }

    private static boolean forwardSearch;

    private static int[] dirCost = new int[4];

    /** Recursively traverse the kd-tree to find entries in the search box. */
    private static void searchRecurse(int jointed, int sx0, int sy0, int sx1, int sy1) {
        while (true) {
            if (indexBuffer[jointed] != 0) {
                int leftChild = indexBuffer[jointed] & 0xFFFF;
                int rightChild = indexBuffer[jointed] >> 16 & 0xFFFF;
                Geometry.setRect(dirCost, sx0, sy0, sx1, sy1);
                if (checkSegment(jointed, true, dirCost)) {
                    // Pruning uses the widened box buffer4b. Exact overlap with buffer4a is still
                    // tested per entry in collectCandidate, which is why a whole contained subtree
                    // can be taken without per-node tests.
                    if (Geometry.containedIn(Geometry.result, buffer4b)) {
                        collectLeaf(leftChild);
                    } else if (Geometry.intersects(Geometry.result, buffer4b)) {
                        searchRecurse(leftChild, Geometry.result[0], Geometry.result[1],
                                Geometry.result[2], Geometry.result[3]);
                    }
                }
                // The recursive call above overwrites dirCost and Geometry.result, so the box is
                // set again before the right child is tested.
                Geometry.setRect(dirCost, sx0, sy0, sx1, sy1);
                if (checkSegment(jointed, false, dirCost)) {
                    if (Geometry.containedIn(Geometry.result, buffer4b)) {
                        collectLeaf(rightChild);
                    } else if (Geometry.intersects(Geometry.result, buffer4b)) {
                        // Geometry.result is copied into locals because the next pass overwrites
                        // it. The right child is walked by this loop, not by recursion, so stack
                        // depth grows only on left descents.
                        jointed = rightChild;
                        sx0 = Geometry.result[0];
                        sy0 = Geometry.result[1];
                        sx1 = Geometry.result[2];
                        sy1 = Geometry.result[3];
                        continue;
                    }
                }

            } else {
                // A leaf's dirtyFlags holds entry index << 1, so >> 1 gives the entry.
                if (checkEntry(dirtyFlags[jointed] >> 1, buffer4b)) {
                    collectCandidate(dirtyFlags[jointed] >> 1);
                }
            }
            break;
        }
    }

    /** Check whether a kd-tree child node overlaps the search rect. */
    private static boolean checkSegment(int nodeIdx, boolean flag, int[] rect) {
        int dim = dirtyFlags[nodeIdx] & 1;
        int node = dirtyFlags[nodeIdx] >> 1;
        if (dim == 0) {
            // A split outside the current box on its axis rejects that child.
            if (node < rect[0] || node > rect[2]) return false;
            // The left box runs from the box minimum up to the split and the right box from the
            // split to the maximum. Both include the split because equal keys went left during the
            // build.
            Geometry.setRect(Geometry.result, flag ? rect[0] : node, rect[1],
                    flag ? node : rect[2], rect[3]);
            return true;
        }
        if (node < rect[1] || node > rect[3]) return false;
        Geometry.setRect(Geometry.result, rect[0], flag ? rect[1] : node,
                rect[2], flag ? node : rect[3]);
        return true;
    }

    /** Test whether a grid cell entry has flag 0x08 set. */
    private static boolean hasFlag8(int entryIdx) {
        return (cellInfo[entryIdx] >> 16 & 0xFF & 0x08) != 0;
    }

    /** Test whether a grid cell entry has flag 0x80 set. */
    private static boolean hasFlag80(int entryIdx) {
        return (cellInfo[entryIdx] >> 16 & 0xFF & 0x80) != 0;
    }

    /** Test whether an entry's sprite bounds overlap the given rect. */
    private static boolean checkEntry(int entryIdx, int[] rect) {
        int layer = cellInfo[entryIdx] & 0xFF;
        int cx = cellPacked[entryIdx] & 0xFFFF;
        int cy = cellPacked[entryIdx] >> 16 & 0xFFFF;
        int pose = cellInfo[entryIdx] >> 8 & 0xFF;
/* Flag 0x80: pose comes from the frame data of the owning button */
        if ((cellInfo[entryIdx] & 0x00800000) != 0) {
            for (int b = 0; b < 12; b++) {
                if (levels[b] == entryIdx) {
                    Button bb = buttons[b];
                    Bounds ll = layers[bb.layer];
                    pose = ll.frameData[ll.frameOffsets[bb.slot] + bb.slot];
                    break;
                }
            }
        }
        int flags = cellInfo[entryIdx] >> 16 & 0xFF;
        // Bounds.viewRect is read right after setPose for this entry, so these two calls must stay
        // in this order.
        layers[layer].setPose(pose, cx, cy, flags);
        return Geometry.intersects(rect, Bounds.viewRect);
    }

    /** Depth-first collect all leaf entries under a node. */
    private static void collectLeaf(int jointed) {
        while (indexBuffer[jointed] != 0) {
            int left = indexBuffer[jointed] & 0xFFFF;
            int right = indexBuffer[jointed] >> 16 & 0xFFFF;
            collectLeaf(left);
            jointed = right;
        }
        int off = dirtyFlags[jointed] >> 1;
        collectCandidate(off);
    }

    /**
     * Leaf callback during the search. Adds the entry to the candidate list
     * if it overlaps the query rect, lacks flag 0x08 and its type byte matches
     * the search mode.
     */
    private static void collectCandidate(int entryIdx) {
        // Candidates past 100 are dropped silently.
        if (candidateCount >= 100) return;
        if (!checkEntry(entryIdx, buffer4a)) return;
        if (hasFlag8(entryIdx)) return;
        // The top byte is read unsigned. A forward search keeps only entries whose top byte is 0;
        // any other search keeps only the rest.
        int layer = cellInfo[entryIdx] >>> 24;
        if (forwardSearch && layer != 0) return;
        if (!forwardSearch && layer == 0) return;
        // This is the upper half of cellPacked, the same field drawSprite reads as y.
        int slot = cellPacked[entryIdx] >> 16 & 0xFFFF;
        candidateRefs[candidateCount] = entryIdx;
        candidateIds[candidateCount] = packEntry(layer, tileTypes[entryIdx], slot);
        candidateCount++;
    }

    /** Merge extra flag bits into a cell's flag byte. */
    public static void setFlagBits(int idx, int bits) {
        int flag = cellInfo[idx] >> 16 & 0xFF;
        flag |= bits;
        // Bits are only ever ORed in, so this never clears a flag.
        cellInfo[idx] |= flag << 16;
    }

    /** Linear search heapCost[] for a matching (layer, pose) pair. Returns slot index or -1. */
    private static int findTableIndex(int layer, int pose) {
        // A trailing partial record is ignored by the >> 2, and the first matching record wins.
        for (int i = 0; i < heapCost.length >> 2; i++) {
            if (layer == heapCost[i << 2] && pose == heapCost[(i << 2) + 1]) return i;
        }
        return -1;
    }

    // ───── private state ─────
    private static int[] heapCost;

}

package unnamed;

import java.io.IOException;

/**
 * The strategy map: a grid of 8-pixel cells for movement, territory, sight and path finding, and
 * a grid of visual tiles drawn from the tileset sprite. Map chunk, big-endian:
 * u8 tileset (sprite slot, 30..35), u8 tileW, u8 tileH (visual tile size in pixels),
 * u16 cols, u16 rows (cells), u8 cells[cols * rows] row by row,
 * u8 tiles[tileCols * tileRows] row by row: the tileset frame of each visual tile, where
 * tileCols = (cols * 8 + tileW - 1) / tileW and tileRows likewise.
 * Cell values (low 7 bits): 0 and 4 free ground, 1..3 territory of team value - 1; above 4
 * blocked.
 * A blocked cell also blocks sight when its value is above the viewer's eye height (10, or 16 for
 * long range units and buildings), except the footprint value 12: buildings block no sight.
 * Bit 0x80 is the closed mark of PathFinder2's search.
 */
public final class TileMap {
	public static final int FOOTPRINT = 12;

	public static int tileset = -1;
	public static int tileW;
	public static int tileH;
	public static int cols;
	public static int rows;
	public static int cellCount;
	public static byte[] cells;
	public static int pixelWidth;
	public static int pixelHeight;

	// Result of findFreeTile, in cells.
	public static int foundX;
	public static int foundY;

	private static int tileCols;
	private static int tileRows;
	private static byte[] tiles;

	// The map under the view is kept in an image one tile larger than the view, its top left
	// corner on a tile corner at (backgroundX, backgroundY); redraw is the part of it, in map
	// pixels {left, top, right, bottom}, to paint again before the next blit.
	private static ImageHolder background;
	private static Painter backgroundPainter;
	private static int backgroundX;
	private static int backgroundY;
	private static int[] redraw = new int[4];

	static void load(DataReader in) throws IOException {
		tileset = in.read();
		tileW = in.read();
		tileH = in.read();
		cols = in.readUnsignedShort();
		rows = in.readUnsignedShort();
		cellCount = cols * rows;
		// Cells are 8 pixels: 40 columns make 320 pixels.
		pixelWidth = cols << 3;
		pixelHeight = rows << 3;
		cells = Geometry.readBytes(in, cellCount, null);
		// Rounds up so a partial tile at the edge is drawn: 320 pixels with tileW 24 give 14 tile
		// columns.
		tileCols = (pixelWidth + tileW - 1) / tileW;
		tileRows = (pixelHeight + tileH - 1) / tileH;
		tiles = Geometry.readBytes(in, tileCols * tileRows, null);
		// A new map is painted whole on the next draw.
		backgroundX = -1;
		// Empty, so markDirty replaces it instead of growing it.
		Geometry.setRect(redraw, 0, 0, 0, 0);
	}

	// Cells outside the map read as blocked.
	public static int cellAt(int cx, int cy) {
		if (cx < 0 || cy < 0 || cx >= cols || cy >= rows) {
			// 0x7f is above every eye height and is not FOOTPRINT, so the map edge blocks both
			// movement and sight.
			return 0x7f;
		}
		// The mask drops PathFinder2's closed mark.
		return cells[cy * cols + cx] & 0x7f;
	}

	public static int cellAtPixel(int px, int py) {
		return cellAt(px >> 3, py >> 3);
	}

	// Keeps the search mark of a running path search.
	public static void setCell(int cx, int cy, int v) {
		int i = cy * cols + cx;
		// v must fit in 7 bits; a higher bit would be read as the closed mark.
		cells[i] = (byte) (cells[i] & 0x80 | v);
	}

	/**
	 * Looks for a free cell (value 4 or less) on the square rings round (cx, cy), nearest ring
	 * first, up to radius rings out; the cell found goes to foundX, foundY.
	 */
	public static boolean findFreeTile(int cx, int cy, int radius) {
		for (int r = 0; r <= radius; r++) {
			for (int y = cy - r; y <= cy + r; y++) {
				for (int x = cx - r; x <= cx + r; x++) {
					// Only the ring's border is tested, top row first, left to right; radius 0
					// tests (cx, cy) alone.
					if ((y == cy - r || y == cy + r || x == cx - r || x == cx + r) && cellAt(x, y) <= 4) {
						foundX = x;
						foundY = y;
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Walks the cells on the line between the two units, their own cells left out; a cell whose
	 * value is above the eye height ends the sight, unless it is a building footprint.
	 */
	public static boolean hasLineOfSight(Unit from, Unit to, int height) {
		int x = from.x >> 3;
		int y = from.y >> 3;
		int endX = to.x >> 3;
		int endY = to.y >> 3;
		int dx = Math.abs(endX - x);
		int dy = Math.abs(endY - y);
		int stepX = x < endX ? 1 : -1;
		int stepY = y < endY ? 1 : -1;
		int error = dx - dy;
		// Each pass steps before testing, so the start cell is never tested, and the end cell
		// returns true before it is tested; two units in one cell always see each other.
		while (true) {
			int twice = error << 1;
			if (twice > -dy) {
				error -= dy;
				x += stepX;
			}
			if (twice < dx) {
				error += dx;
				y += stepY;
			}
			if (x == endX && y == endY) {
				return true;
			}
			int v = cellAt(x, y);
			if (v > height && v != FOOTPRINT) {
				return false;
			}
		}
	}

	// rect is {left, top, right, bottom} in map pixels, as Anim.measureFrame gives it.
	public static void markDirty(int[] rect) {
		// An empty redraw is replaced outright, so the box at 0, 0 is not merged in.
		if (redraw[0] >= redraw[2] || redraw[1] >= redraw[3]) {
			Geometry.setRect(redraw, rect[0], rect[1], rect[2], rect[3]);
			return;
		}
		Geometry.setRect(redraw, Math.min(redraw[0], rect[0]), Math.min(redraw[1], rect[1]),
			Math.max(redraw[2], rect[2]), Math.max(redraw[3], rect[3]));
	}

	/**
	 * Draws the map under the camera into the play field (from Config.viewTop down), painting
	 * the background image again where the view moved to other tiles or where it was marked
	 * dirty. Leaves g as the renderer of Anim and its clip on the whole screen.
	 */
	static void draw(Painter g) {
		// One tile larger, so a view not on a tile corner is still covered.
		int width = Config.viewWidth + tileW;
		int height = Config.viewHeight + tileH;
		if (background == null) {
			background = Log.createImage(width, height);
			backgroundPainter = background.getGraphics();
			backgroundX = -1;
		}
		// Snaps to a tile corner: scrollX 50 with tileW 16 gives 48.
		int left = Camera2.scrollX - Camera2.scrollX % tileW;
		int top = Camera2.scrollY - Camera2.scrollY % tileH;
		if (left != backgroundX || top != backgroundY) {
			backgroundX = left;
			backgroundY = top;
			Geometry.setRect(redraw, left, top, left + width, top + height);
		}
		// Only the part inside the background image is painted.
		int l = Math.max(redraw[0], backgroundX);
		int t = Math.max(redraw[1], backgroundY);
		int r = Math.min(redraw[2], backgroundX + width);
		int b = Math.min(redraw[3], backgroundY + height);
		if (l < r && t < b) {
			paint(l, t, r, b);
		}
		// Dirty parts outside the image are dropped; a later move repaints the whole image anyway.
		Geometry.setRect(redraw, 0, 0, 0, 0);
		Anim.setRenderer(g);
		// The clip keeps the image off the screen above Config.viewTop.
		g.setClip(0, Config.viewTop, Config.viewWidth, Config.viewHeight);
		g.drawImage(background, backgroundX - Camera2.scrollX, backgroundY - Camera2.scrollY + Config.viewTop, 20);
		g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
	}

	// Paints the tiles and then the ground decals of the map pixels [l, r) x [t, b) into the
	// background image.
	private static void paint(int l, int t, int r, int b) {
		Painter p = backgroundPainter;
		Anim.setRenderer(p);
		p.setClip(l - backgroundX, t - backgroundY, r - l, b - t);
		p.setColor(0);
		p.fillRect(l - backgroundX, t - backgroundY, r - l, b - t);
		Anim sprite = ObjectTable.slots[tileset];
		// r and b are exclusive, hence r - 1; tiles past the map's edge are not drawn.
		int lastCol = Math.min((r - 1) / tileW, tileCols - 1);
		int lastRow = Math.min((b - 1) / tileH, tileRows - 1);
		for (int row = t / tileH; row <= lastRow; row++) {
			for (int col = l / tileW; col <= lastCol; col++) {
				sprite.drawFrame(tiles[row * tileCols + col] & 0xff, col * tileW - backgroundX, row * tileH - backgroundY, 0);
			}
		}
		byte[] records = World.decalRecords;
		// Five bytes a decal: a flag byte (0x80 skips it), cell x, cell y, sprite slot, frame; + 4
		// puts it at the cell's centre.
		for (int i = 0; i < World.decalRecordBytes; i += 5) {
			if ((records[i] & 0x80) == 0) {
				ObjectTable.slots[records[i + 3]].drawFrame(records[i + 4] & 0xff, ((records[i + 1] & 0xff) << 3) + 4 - backgroundX,
					((records[i + 2] & 0xff) << 3) + 4 - backgroundY, 0);
			}
		}
	}
}

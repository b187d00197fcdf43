package unnamed;

import java.io.IOException;
import java.util.Random;

/**
 * Static math, random, rectangle, hit-test, sort and array-reading helpers for both halves.
 * A rect array holds its corners {x0, y0, x1, y1}, both ends included. A shape array holds
 * {kind, x, y, w, h}: a box offset by (x, y) (signed) from its owner's position, w by h in size
 * (unsigned). Tables read by readArray and readTable hold big-endian s32 values.
 */
public final class Geometry
{
	// Scratch rects of callers that need no array of their own.
	public static int[] rect = new int[4];
	public static int[] result = new int[4];

	private static Random random = new Random();

	public static void seed(long seed)
	{
		random.setSeed(seed);
	}

	// 0 to n - 1.
	public static int random(int n)
	{
		return random.nextInt(n);
	}

	// lo to hi, both included.
	public static int randomRange(int lo, int hi)
	{
		return lo + random.nextInt(hi - lo + 1);
	}

	// Length of the vector (dx, dy), rounded down.
	public static int distance(int dx, int dy)
	{
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	public static boolean hasFlag(int value, int bit)
	{
		return (value & bit) != 0;
	}

	public static int stepUp(int value)
	{
		return value + 1;
	}

	public static int stepDown(int value)
	{
		return value - 1;
	}

	// Point (px, py) in the w by h box at (x, y); the right and bottom edges are outside.
	public static boolean contains(int px, int py, int x, int y, int w, int h)
	{
		return px >= x && px < x + w && py >= y && py < y + h;
	}

	// Point (px, py) in the circle of radius r round (cx, cy), its edge included.
	public static boolean hitTest(int px, int py, int cx, int cy, int r)
	{
		int dx = px - cx;
		int dy = py - cy;
		return dx * dx + dy * dy <= r * r;
	}

	// Shape a placed at (x, y) overlaps shape b placed at (px, py).
	public static boolean hitTest(short x, short y, byte[] a, int px, int py, byte[] b)
	{
		int ax = x + a[1];
		int ay = y + a[2];
		int bx = px + b[1];
		int by = py + b[2];
		return ax < bx + (b[3] & 255) && bx < ax + (a[3] & 255)
			&& ay < by + (b[4] & 255) && by < ay + (a[4] & 255);
	}

	// The box (x1, y1, w1, h1) meets the box (x2, y2, w2, h2), edges included, so a box of size 0
	// is a point.
	public static boolean pointInQuad(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}

	// The w by h box at (x, y) meets the circle of radius r round (px, py).
	public static boolean segmentHits(int x, int y, int w, int h, int px, int py, int r)
	{
		int nx = px < x ? x : px > x + w ? x + w : px;
		int ny = py < y ? y : py > y + h ? y + h : py;
		return hitTest(nx, ny, px, py, r);
	}

	public static void setRect(int[] r, int x0, int y0, int x1, int y1)
	{
		r[0] = x0;
		r[1] = y0;
		r[2] = x1;
		r[3] = y1;
	}

	// Corners of the w by h box at (x, y).
	public static void buildRect(int[] r, int x, int y, int w, int h)
	{
		setRect(r, x, y, x + w, y + h);
	}

	// dst becomes src grown by margin on every side.
	public static void copyLimited(int[] dst, int[] src, int margin)
	{
		setRect(dst, src[0] - margin, src[1] - margin, src[2] + margin, src[3] + margin);
	}

	public static boolean intersects(int[] a, int[] b)
	{
		return a[0] <= b[2] && b[0] <= a[2] && a[1] <= b[3] && b[1] <= a[3];
	}

	// a lies wholly inside b.
	public static boolean containedIn(int[] a, int[] b)
	{
		return a[0] >= b[0] && a[1] >= b[1] && a[2] <= b[2] && a[3] <= b[3];
	}

	public static boolean hasCell(int[] r, int x, int y)
	{
		return x >= r[0] && x <= r[2] && y >= r[1] && y <= r[3];
	}

	// Sorts keys[0..last] ascending and moves idx[0..last] along with them; equal keys keep their
	// order.
	public static void sortIndices(int[] keys, int[] idx, int last)
	{
		for (int i = 1; i <= last; i++)
		{
			int key = keys[i];
			int index = idx[i];
			int j = i - 1;
			while (j >= 0 && keys[j] > key)
			{
				keys[j + 1] = keys[j];
				idx[j + 1] = idx[j];
				j--;
			}
			keys[j + 1] = key;
			idx[j + 1] = index;
		}
	}

	public static void fill(int[] a, int value)
	{
		for (int i = 0; i < a.length; i++)
		{
			a[i] = value;
		}
	}

	// n bytes, into reuse when it has exactly that length.
	public static byte[] readBytes(DataReader in, int n, byte[] reuse) throws IOException
	{
		if (reuse == null || reuse.length != n)
		{
			reuse = new byte[n];
		}
		in.readFully(reuse);
		return reuse;
	}

	// n values, into reuse when it has exactly that length.
	public static int[] readArray(DataReader in, int n, int[] reuse) throws IOException
	{
		if (reuse == null || reuse.length != n)
		{
			reuse = new int[n];
		}
		for (int i = 0; i < n; i++)
		{
			reuse[i] = in.readInt();
		}
		return reuse;
	}

	// s16 row count, then each row as s16 length and its values.
	public static int[][] readTable(DataReader in, int[][] reuse) throws IOException
	{
		int rows = in.readShort();
		if (reuse == null || reuse.length != rows)
		{
			reuse = new int[rows][];
		}
		for (int i = 0; i < rows; i++)
		{
			reuse[i] = readArray(in, in.readShort(), reuse[i]);
		}
		return reuse;
	}
}

package unnamed;

import java.io.IOException;
import java.util.Random;

/**
 * Static math, random, rectangle, hit-test, sort, array-reading and small drawing helpers for both
 * halves.
 * A rect array holds its corners {x0, y0, x1, y1}, both ends included. A shape array holds
 * {kind, x, y, w, h}: a box offset by (x, y) (signed) from its owner's position, w by h in size
 * (unsigned). Tables read by readArray and readTable hold big-endian s32 values.
 */
public final class Geometry
{
	// Scratch rects of callers that need no array of their own.
	public static int[] rect = new int[4];
	public static int[] result = new int[4];

	// Steps of the 8 facings, 0 up, then clockwise to 7 up-left.
	public static int[] dirX = { 0, 1, 1, 1, 0, -1, -1, -1 };
	public static int[] dirY = { -1, -1, 0, 1, 1, 1, 0, -1 };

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
		// Squares are taken in double, so dx * dx cannot overflow int.
		return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
	}

	// Upward speed of an arc that is back at height 0 after steps ticks of h += v, v -= gravity.
	public static int launchSpeed(int steps, int gravity)
	{
		// e.g. steps 5, gravity 4 gives 8: h runs 8, 12, 12, 8, 0 with v 8, 4, 0, -4, -8. An odd
		// gravity * (steps - 1) rounds down, so the arc may land short of 0.
		return gravity * (steps - 1) / 2;
	}

	// Frame of a shot in its arc: its facing toward the ground offset (dx, dy) to its target, 0 to
	// 7 as dirX (a 2:1 slope between a side and a diagonal), plus 8 while it falls (vz < 0); 16
	// once it is over the target.
	public static int shadowFrame(int dx, int dy, int vz)
	{
		int ax = Math.abs(dx);
		int ay = Math.abs(dy);
		if (ax + ay == 0)
		{
			return 16;
		}
		// A side facing is used when one axis is at least twice the other (shift binds tighter
		// than >=). (5, 2) gives 2 (right); (3, 2) gives 3 (down-right).
		int facing = ax >= ay << 1 ? (dx < 0 ? 6 : 2) : ay >= ax << 1 ? (dy < 0 ? 0 : 4) : dx < 0 ? (dy < 0 ? 7 : 5) : (dy < 0 ? 1 : 3);
		return vz < 0 ? facing + 8 : facing;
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
		// Sizes are masked to unsigned, so a size byte of -56 is 200. The tests are strict, so
		// boxes that only touch do not overlap.
		return ax < bx + (b[3] & 255) && bx < ax + (a[3] & 255)
			&& ay < by + (b[4] & 255) && by < ay + (a[4] & 255);
	}

	// The box (x1, y1, w1, h1) meets the box (x2, y2, w2, h2), edges included, so a box of size 0
	// is a point.
	public static boolean pointInQuad(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		return x1 <= x2 + w2 && x2 <= x1 + w1 && y1 <= y2 + h2 && y2 <= y1 + h1;
	}

	// The w by h box at (x, y) meets the circle of radius r round (cx, cy).
	public static boolean boxMeetsCircle(int x, int y, int w, int h, int cx, int cy, int r)
	{
		// The point of the box nearest the centre, with the right and bottom edges x + w and y + h
		// counted in.
		int nx = cx < x ? x : cx > x + w ? x + w : cx;
		int ny = cy < y ? y : cy > y + h ? y + h : cy;
		return hitTest(nx, ny, cx, cy, r);
	}

	public static int[] setRect(int[] r, int x0, int y0, int x1, int y1)
	{
		r[0] = x0;
		r[1] = y0;
		r[2] = x1;
		r[3] = y1;
		return r;
	}

	// Corners of the w by h box at (x, y).
	public static void buildRect(int[] r, int x, int y, int w, int h)
	{
		setRect(r, x, y, x + w, y + h);
	}

	// dst becomes src grown by margin on every side.
	public static void copyGrown(int[] dst, int[] src, int margin)
	{
		setRect(dst, src[0] - margin, src[1] - margin, src[2] + margin, src[3] + margin);
	}

	// dst becomes the corners round the corner rect box and the box xywh, given as {x, y, w, h}.
	public static void unionRect(int[] dst, int[] box, int[] xywh)
	{
		setRect(dst, Math.min(box[0], xywh[0]), Math.min(box[1], xywh[1]), Math.max(box[2], xywh[0] + xywh[2]), Math.max(box[3], xywh[1] + xywh[3]));
	}

	// src copied into dst, or into a new array when dst is null.
	public static int[] copy(int[] dst, int[] src)
	{
		if (dst == null)
		{
			dst = new int[src.length];
		}
		System.arraycopy(src, 0, dst, 0, src.length);
		return dst;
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
		// last is an index, not a count: n keys take last = n - 1, and 0 or less leaves them as
		// they are.
		for (int i = 1; i <= last; i++)
		{
			int key = keys[i];
			int index = idx[i];
			int j = i - 1;
			// Shifting only on > keeps equal keys in order.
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

	// The w by h box at (x, y) in the ARGB colour argb, blended over what is there.
	public static void fillTranslucent(Painter g, int argb, int x, int y, int w, int h)
	{
		// Only the part inside the clip: MicroEmulator's drawRGB fails past the edge of the screen.
		javax.microedition.lcdui.Graphics graphics = g.graphics;
		// Clipped to the clip rect: x = -10, w = 50 in a clip from 0 gives x = 0, w = 40.
		w = Math.min(x + w, graphics.getClipX() + graphics.getClipWidth()) - Math.max(x, graphics.getClipX());
		h = Math.min(y + h, graphics.getClipY() + graphics.getClipHeight()) - Math.max(y, graphics.getClipY());
		x = Math.max(x, graphics.getClipX());
		y = Math.max(y, graphics.getClipY());
		// This returns before new int[w], which would throw on a negative size. h <= 0 only draws
		// no rows.
		if (w <= 0)
		{
			return;
		}
		// One row is filled once and drawn h times, so no w * h buffer is needed.
		int[] row = new int[w];
		fill(row, argb);
		for (int i = 0; i < h; i++)
		{
			g.drawRgb(row, w, x, y + i, w, 1, true);
		}
	}

	// value in decimal, after as many '0's as it takes to make digits chars (0 for none).
	public static void formatNumber(ByteText text, int value, int digits)
	{
		// e.g. 7 with digits 3 gives 007; 1234 with digits 3 stays 1234.
		for (int n = Integer.toString(value).length(); n < digits; n++)
		{
			text.appendString("0");
		}
		text.appendInt(value);
	}

	// page, sep and count drawn as one text, e.g. 2/5.
	public static void drawPageCount(int page, int count, ByteText sep, int x, int y, int anchor)
	{
		// 22 makes room for two ints of up to 11 chars each, such as -2147483648.
		Log.drawString(new ByteText(sep.length() + 22, sep.getEncoding()).appendInt(page).append(sep).appendInt(count), x, y, anchor);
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

	// n s16 values into dst from off, or into a new array of n when dst is null.
	public static short[] readShorts(DataReader in, int n, short[] dst, int off) throws IOException
	{
		// A given dst must hold off + n values.
		if (dst == null)
		{
			dst = new short[n];
		}
		for (int i = 0; i < n; i++)
		{
			dst[off + i] = in.readShort();
		}
		return dst;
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
			// A row keeps its old array only when the length matches; other rows get new ones.
			reuse[i] = readArray(in, in.readShort(), reuse[i]);
		}
		return reuse;
	}
}

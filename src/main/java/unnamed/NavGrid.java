package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet, one of Player.layers. A frame is a list of pieces, each a rectangle of the
 * sheet's image set at an offset from the frame's anchor; an animation is a list of frames, each
 * shown for a number of ticks. The image comes in one or more palettes (setPalette(int) picks
 * one). All sheets draw through one static target: the painter given to bind (renderMode 0) or
 * the int[] buffer of setBuffer/setSize (renderMode 3 copies the pixels, renderMode 4 adds the
 * light ramp of setPalette(int[],int,int)). While halfRes is set, every offset, size and image is
 * halved; the positions passed in are not.
 *
 * Data, big-endian, through DataReader:
 * header (read):
 *   u8  kind: 0 when the body comes in the shared palettes Player.layoutRow
 *   u16 frame count, then per frame u8 piece count
 *   per piece: s16 x, s16 y (offset from the anchor), u16 u, u16 v, u8 w, u8 h (its rectangle in
 *              the image), u8 flip (1 mirrors x, 2 mirrors y, 4 turns a quarter clockwise after
 *              the mirrors)
 *   u16 animation count, then per animation u8 frame count
 *   per animation frame: u16 frame, u8 ticks
 * body: one PNG image; with flag 1 readBody reads it whole, otherwise DataReader.loadSprite loads
 *   it in each palette asked for.
 * extra (flag 4, the resource after the body; readExtra): per frame u8 point count, then every
 *   point as s16 x, s16 y.
 */
public final class NavGrid
{
	// Flip bits (pieceFlip) to the lcdui Sprite transform.
	private static final int[] transforms = { 0, 2, 1, 3, 5, 7, 4, 6 };

	public static Painter painter;
	public static int renderMode;
	// The box left by the last measure: left, top, right, bottom.
	public static int[] bounds = new int[4];
	public static boolean halfRes;
	// Set once buildHalfImages has prepared the loaded sheets; changing the screen clears it.
	public static boolean imagesBuilt;
	// Depth of pushScale; while above 0 the drawing is a screen overlay (see Button.draw).
	static int depth;
	/**
	 * pushScale nests at most four deep; a fifth push without a pop runs past the end of saved.
	 */
	private static boolean[] saved = new boolean[4];
	private static boolean cullRows;
	private static int[] target;
	private static int stride, targetW, targetH;
	private static int[] ramp;
	private static int rampLow, rampHigh;
	private static int[] pixels = new int[256];
	private static int boxX, boxY, boxW, boxH;

	public int flags;
	public int kind;
	public int group;
	// The gameMode the sheet was last prepared for.
	public int state;
	// ImageHolder[], one image per palette.
	public Object data;
	// The half-scale images, per palette, made when first needed.
	public ImageHolder[] cache;
	// The sheet's slot in Player.layers.
	public int id;
	private int palette;

	// Pieces of frame f: starts[f] up to starts[f + 1].
	public short[] starts;
	public short[] xs, ys;
	private short[] imageX, imageY;
	private byte[] widths, heights, pieceFlip;
	// Frames of animation a: frameData[frameOffsets[a]] up to frameData[frameOffsets[a + 1]], each
	// shown for frameTimes ticks.
	public short[] frameOffsets, frameData;
	public byte[] frameTimes;
	// The extra points of frame f, x and y pairs from offsets[offsetStart[f]].
	public short[] offsetStart, offsets;

	public NavGrid(int flags, int id)
	{
		this.flags = flags;
		this.id = id;
	}

	public static void bind(Painter painter)
	{
		NavGrid.painter = painter;
	}

	public static void setBuffer(int[] buffer, int width)
	{
		target = buffer;
		stride = width;
	}

	public static void setSize(int width, int height)
	{
		targetW = width;
		targetH = height;
	}

	// The light ramp of renderMode 4: a light pixel of grey level g adds
	// levels[low + (high - low) * g / 255].
	public static void setPalette(int[] levels, int low, int high)
	{
		ramp = levels;
		rampLow = low;
		rampHigh = high;
	}

	public static void setHalfRes(boolean half)
	{
		halfRes = half;
	}

	// Draws at the given scale until the matching popScale.
	public static void pushScale(boolean half)
	{
		saved[depth++] = halfRes;
		halfRes = half;
	}

	// Player.paint pops once more than it pushes (briefing pages, scope view): a pop with nothing
	// pushed keeps the scale as it is.
	public static void popScale()
	{
		if (depth > 0)
		{
			halfRes = saved[--depth];
		}
	}

	// While set, pieces drawn to the painter that lie wholly above or below its clip are skipped.
	public static void clipVertical(boolean on)
	{
		cullRows = on;
	}

	// Builds the half-scale images the loaded sheets draw with, before play draws them.
	public static void buildHalfImages()
	{
		if (imagesBuilt)
		{
			return;
		}
		if (halfRes)
		{
			for (int i = 0; i < Player.layers.length; i++)
			{
				NavGrid sheet = Player.layers[i];
				if (sheet != null && sheet.data != null)
				{
					sheet.halfImage(sheet.palette);
				}
			}
		}
		imagesBuilt = true;
	}

	public void read(DataReader in) throws IOException
	{
		kind = in.readUnsignedByte();
		int count = in.readUnsignedShort();
		// starts[0] stays 0 and each entry is the running piece total: piece counts 3, 0, 2 give
		// starts 0, 3, 3, 5, so frame 1 has no pieces.
		starts = new short[count + 1];
		for (int f = 0; f < count; f++)
		{
			// The short cast holds only while the total piece count stays below 32768.
			starts[f + 1] = (short) (starts[f] + in.readUnsignedByte());
		}
		count = starts[count];
		xs = new short[count];
		ys = new short[count];
		imageX = new short[count];
		imageY = new short[count];
		// Widths and heights are kept as signed bytes; every use masks them with 255, so a stored
		// 200 still reads as 200.
		widths = new byte[count];
		heights = new byte[count];
		pieceFlip = new byte[count];
		for (int i = 0; i < count; i++)
		{
			xs[i] = in.readShort();
			ys[i] = in.readShort();
			imageX[i] = in.readShort();
			imageY[i] = in.readShort();
			widths[i] = in.readByte();
			heights[i] = in.readByte();
			pieceFlip[i] = in.readByte();
		}
		count = in.readUnsignedShort();
		frameOffsets = new short[count + 1];
		for (int a = 0; a < count; a++)
		{
			// Same running total as starts: frame counts 2, 4 give frameOffsets 0, 2, 6.
			frameOffsets[a + 1] = (short) (frameOffsets[a] + in.readUnsignedByte());
		}
		count = frameOffsets[count];
		frameData = new short[count];
		frameTimes = new byte[count];
		for (int i = 0; i < count; i++)
		{
			frameData[i] = in.readShort();
			frameTimes[i] = in.readByte();
		}
	}

	public void readBody(DataReader in) throws IOException
	{
		// Everything left in the stream is taken as the PNG, so the stream must hold the image and
		// nothing after it.
		byte[] png = new byte[in.available()];
		in.readFully(png);
		ImageHolder image = new ImageHolder();
		image.setImage(Image.createImage(png, 0, png.length));
		data = new ImageHolder[] { image };
	}

	public void readExtra(DataReader in) throws IOException
	{
		// Needs read first: the frame count comes from starts.
		int count = starts.length - 1;
		offsetStart = new short[count + 1];
		for (int f = 0; f < count; f++)
		{
			// Each point is two shorts, so 3 points take 6 entries.
			offsetStart[f + 1] = (short) (offsetStart[f] + (in.readUnsignedByte() << 1));
		}
		offsets = new short[offsetStart[count]];
		for (int i = 0; i < offsets.length; i++)
		{
			offsets[i] = in.readShort();
		}
	}

	public void setPalette(int palette)
	{
		this.palette = palette;
	}

	// Readies the sheet for half-scale play: with all, the half-scale images of every palette are
	// built now; without keep, the full-scale images are dropped, so the sheet then draws only at
	// half scale.
	public void apply(boolean keep, boolean all)
	{
		if (all)
		{
			// Needs data: every palette's half image is made from its full image.
			for (int p = 0; p < ((ImageHolder[]) data).length; p++)
			{
				halfImage(p);
			}
		}
		if (!keep)
		{
			// With data gone, only half images already in cache can be drawn or kept.
			data = null;
		}
	}

	// Builds the half-scale image of the current palette anew.
	public void refresh()
	{
		if (cache != null)
		{
			// Clearing the entry first makes halfImage build it again instead of returning the old
			// one.
			cache[palette] = null;
		}
		halfImage(palette);
	}

	// Drops the half-scale images; each is built again when first drawn.
	public void reset()
	{
		cache = null;
	}

	private ImageHolder halfImage(int p)
	{
		if (cache == null)
		{
			// One entry per palette, sized on first use.
			cache = new ImageHolder[((ImageHolder[]) data).length];
		}
		if (cache[p] == null)
		{
			ImageHolder full = ((ImageHolder[]) data)[p];
			int w = full.image.getWidth();
			int h = full.image.getHeight();
			int[] rgb = new int[w * h];
			full.getPixels(rgb, w, 0, 0, w, h);
			// Every second pixel of every second row.
			int hw = w + 1 >> 1;
			int hh = h + 1 >> 1;
			int[] half = new int[hw * hh];
			for (int y = 0; y < hh; y++)
			{
				for (int x = 0; x < hw; x++)
				{
					half[y * hw + x] = rgb[(y << 1) * w + (x << 1)];
				}
			}
			cache[p] = Log.createImage(half, hw, hh, 256);
		}
		return cache[p];
	}

	// Puts the box of piece i, drawn in a frame flipped by flip, relative to the anchor in
	// boxX..boxH, and returns the piece's own flip composed with the frame's.
	private int place(int i, int flip, int shift)
	{
		// The arithmetic shift rounds negative offsets down: -3 becomes -2.
		int x = xs[i] >> shift;
		int y = ys[i] >> shift;
		int w = (widths[i] & 255) >> shift;
		int h = (heights[i] & 255) >> shift;
		int own = pieceFlip[i] & 7;
		// A piece turned a quarter covers h by w.
		if ((own & 4) != 0)
		{
			int t = w;
			w = h;
			h = t;
		}
		if ((flip & 1) != 0)
		{
			// Mirrors the box about the anchor: x 2, w 4 (2..6) becomes -6..-2.
			x = -x - w;
		}
		if ((flip & 2) != 0)
		{
			y = -y - h;
		}
		if ((flip & 4) != 0)
		{
			// A clockwise quarter turn about the anchor takes (x, y) to (-y, x), so the box's new
			// left edge is -(y + h).
			int t = x;
			x = -y - h;
			y = t;
			t = w;
			w = h;
			h = t;
		}
		boxX = x;
		boxY = y;
		boxW = w;
		boxH = h;
		// A mirror after a quarter turn is the other mirror before it, and two quarter turns make
		// both mirrors.
		if ((own & 4) == 0)
		{
			// With no turn of its own, the mirrors of piece and frame cancel or add by xor.
			return own ^ flip;
		}
		if ((flip & 1) != 0)
		{
			own ^= 2;
		}
		if ((flip & 2) != 0)
		{
			own ^= 1;
		}
		if ((flip & 4) != 0)
		{
			own ^= 7;
		}
		return own;
	}

	// Draws frame with its anchor at (x, y); the low three bits of flags flip it as pieceFlip does.
	public void drawFrame(int frame, int x, int y, int flags)
	{
		int shift = halfRes ? 1 : 0;
		ImageHolder image = halfRes ? halfImage(palette) : ((ImageHolder[]) data)[palette];
		for (int i = starts[frame]; i < starts[frame + 1]; i++)
		{
			int flip = place(i, flags & 7, shift);
			// u, v, w, h are the unturned rectangle in the image; boxW, boxH hold the drawn size.
			int u = imageX[i] >> shift;
			int v = imageY[i] >> shift;
			int w = (widths[i] & 255) >> shift;
			int h = (heights[i] & 255) >> shift;
			int left = x + boxX;
			int top = y + boxY;
			// Half scale can shrink a 1-pixel side to 0; such pieces are skipped.
			if (w == 0 || h == 0)
			{
				continue;
			}
			if (renderMode == 0)
			{
				int clipTop = painter.graphics.getClipY();
				// Culling applies only to painter drawing and tests rows alone.
				if (!cullRows || top < clipTop + painter.graphics.getClipHeight() && top + boxH > clipTop)
				{
					// Anchor 20 is Graphics.TOP | LEFT: left, top is the piece's top left corner.
					painter.drawRegion(image, u, v, w, h, transforms[flip], left, top, 20);
				}
			}
			else
			{
				// The scratch buffer is shared by all sheets and only grows.
				if (pixels.length < w * h)
				{
					pixels = new int[w * h];
				}
				image.getPixels(pixels, w, u, v, w, h);
				blit(w, h, flip, left, top);
			}
		}
	}

	// Copies the w by h piece in pixels, flipped, into the target buffer (renderMode 3), or adds
	// its light there (renderMode 4). Fully transparent pixels are left out.
	private static void blit(int w, int h, int flip, int left, int top)
	{
		// A turned piece is h wide and w tall in the target.
		boolean turn = (flip & 4) != 0;
		int dw = turn ? h : w;
		int dh = turn ? w : h;
		for (int dy = 0; dy < dh; dy++)
		{
			int ty = top + dy;
			if (ty < 0 || ty >= targetH)
			{
				continue;
			}
			for (int dx = 0; dx < dw; dx++)
			{
				int tx = left + dx;
				if (tx < 0 || tx >= targetW)
				{
					continue;
				}
				// Undoes the quarter turn first and then the mirrors, the reverse of the order
				// they are applied.
				int mx = turn ? dy : dx;
				int my = turn ? h - 1 - dx : dy;
				if ((flip & 1) != 0)
				{
					mx = w - 1 - mx;
				}
				if ((flip & 2) != 0)
				{
					my = h - 1 - my;
				}
				int pixel = pixels[my * w + mx];
				// Pixels with alpha 0 leave the target as it is.
				if (pixel >>> 24 == 0)
				{
					continue;
				}
				// stride may be wider than targetW; only targetW, targetH bound the writes.
				int at = ty * stride + tx;
				if (renderMode == 3)
				{
					target[at] = pixel;
				}
				else
				{
					// Light values hold 9-bit channels at 18, 9 and 0; each sum stops at 255.
					int add = ramp[rampLow + (rampHigh - rampLow) * (pixel & 255) / 255];
					int r = (target[at] >> 18 & 511) + (add >> 18 & 511);
					int g = (target[at] >> 9 & 511) + (add >> 9 & 511);
					int b = (target[at] & 511) + (add & 511);
					target[at] = (r > 255 ? 255 : r) << 18 | (g > 255 ? 255 : g) << 9 | (b > 255 ? 255 : b);
				}
			}
		}
	}

	// The box frame covers when drawn at (x, y) with flags, into bounds and returned; nothing is
	// drawn. A frame without pieces gives the empty box at (x, y).
	public int[] measure(int frame, int x, int y, int flags)
	{
		int shift = halfRes ? 1 : 0;
		// bounds is shared: the next measure overwrites the array this returns.
		Geometry.setRect(bounds, x, y, x, y);
		for (int i = starts[frame]; i < starts[frame + 1]; i++)
		{
			place(i, flags & 7, shift);
			int left = x + boxX;
			int top = y + boxY;
			// The first piece replaces the box at (x, y), so the anchor itself is not counted in.
			if (i == starts[frame])
			{
				Geometry.setRect(bounds, left, top, left + boxW, top + boxH);
			}
			else
			{
				Geometry.setRect(bounds, Math.min(bounds[0], left), Math.min(bounds[1], top), Math.max(bounds[2], left + boxW), Math.max(bounds[3], top + boxH));
			}
		}
		return bounds;
	}
}

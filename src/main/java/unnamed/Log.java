package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Text, bitmap fonts, language, record store and images, for both halves. Formats, big-endian,
 * chars as UTF-16:
 * - /hdr (given to check): u8 language count, then per language its locale code (u8 length and
 *   that many ASCII bytes, e.g. "en") and its variant texts (u8 count, then per text u8 length
 *   and the chars): 0 the language's name, 1 the language title, 2 the confirm label.
 * - The texts of language n: the file DataReader.folder + "text" + n: u16 count, a u16 length per
 *   text, then the chars of all texts in order. Without that file the language has no texts.
 * - Font metrics (for load): u8 line height, s8 spacing after each glyph, u16 glyph count, then
 *   per glyph u16 char, u16 x, u16 y, u8 width: a cell of the font image one line high. A char
 *   with no glyph takes no room.
 * - Lines made by wrapText: [0] the line count, then per line k (from 1) [2k - 1] its first char
 *   and [2k] the char after its last.
 * - Record n: the only record of the record store named DataReader.folder + n.
 * - One-byte text codes above 127 are Latin-1.
 */
public final class Log
{
	static final class Font
	{
		ImageHolder image;
		int height;
		int spacing;
		char[] chars;
		int[] x, y, width;
	}

	private static byte[] header;
	private static String[] codes;
	private static int[][] variantStarts;
	private static int[][] variantLengths;

	/**
	 * -1 makes the first select always differ and drop the texts.
	 */
	private static int language = -1;
	private static byte[] texts;
	private static int[] textStarts;

	private static Vector fonts = new Vector();
	private static Font font;
	private static Painter target;
	private static int extraSpacing;

	// Reads the language table of /hdr and returns the number of languages.
	public static int readLanguages(byte[] hdr)
	{
		header = hdr;
		int count = hdr[0] & 255;
		codes = new String[count];
		variantStarts = new int[count][];
		variantLengths = new int[count][];
		int at = 1;
		for (int i = 0; i < count; i++)
		{
			int length = hdr[at++] & 255;
			// Locale codes are ASCII, so the platform's default charset reads them as is.
			codes[i] = new String(hdr, at, length);
			at += length;
			int variants = hdr[at++] & 255;
			variantStarts[i] = new int[variants];
			variantLengths[i] = new int[variants];
			for (int v = 0; v < variants; v++)
			{
				variantLengths[i][v] = hdr[at++] & 255;
				variantStarts[i][v] = at;
				// The length counts UTF-16 chars, two bytes each: a 3-char text moves at on by 6.
				at += variantLengths[i][v] << 1;
			}
		}
		return count;
	}

	// The language whose code begins the device's locale, or fallback when none does.
	public static int find(int fallback)
	{
		String locale = System.getProperty("microedition.locale");
		// A null locale gives fallback. The first code that prefixes the locale wins, so "en"
		// matches "en-US".
		for (int i = 0; locale != null && i < codes.length; i++)
		{
			if (locale.startsWith(codes[i]))
			{
				return i;
			}
		}
		return fallback;
	}

	// Its texts are read when the first one is asked for.
	public static void select(int lang)
	{
		if (lang != language)
		{
			language = lang;
			texts = null;
		}
	}

	// The selected language, -1 before any.
	public static int getCurrent()
	{
		return language;
	}

	// Text id of the selected language, copied into reuse when that is a writable text with room
	// for it, else into a new writable text with room to append; null when there is no such text.
	public static ByteText loadString(int id, ByteText reuse)
	{
		if (texts == null)
		{
			readTexts();
		}
		// textStarts holds count + 1 offsets, so ids run 0 to count - 1. With no text file it is
		// {0}, and every id gives null.
		if (id < 0 || id >= textStarts.length - 1)
		{
			return null;
		}
		// The span is in bytes, halved to chars (minus binds tighter than shift): offsets 10 and
		// 16 give 3 chars.
		ByteText text = point(null, texts, textStarts[id], textStarts[id + 1] - textStarts[id] >> 1);
		// Flags 0x80 marks a writable text; point makes read-only ones with flags 0. The data
		// needs 2 bytes a char.
		if (reuse == null || reuse.flags != (byte) 0x80 || reuse.data.length < text.count << 1)
		{
			reuse = new ByteText(text.count + 32);
		}
		reuse.clear();
		return reuse.append(text);
	}

	// Variant text of a language from /hdr, in reuse when it is given.
	public static ByteText loadStringVariant(int lang, int variant, ByteText reuse)
	{
		return point(reuse, header, variantStarts[lang][variant], variantLengths[lang][variant]);
	}

	private static void readTexts()
	{
		// Empty tables are set first. A missing or unreadable file then leaves texts non-null and
		// is not read again on every call.
		texts = new byte[0];
		textStarts = new int[1];
		InputStream stream = Log.class.getResourceAsStream(new StringBuffer(DataReader.folder).append("text").append(language).toString());
		if (stream == null)
		{
			return;
		}
		try
		{
			DataInputStream in = new DataInputStream(stream);
			int count = in.readUnsignedShort();
			int[] starts = new int[count + 1];
			for (int i = 0; i < count; i++)
			{
				// Lengths are in chars and are doubled to byte offsets. starts[count] is the byte
				// size of all the chars.
				starts[i + 1] = starts[i] + (in.readUnsignedShort() << 1);
			}
			byte[] chars = new byte[starts[count]];
			in.readFully(chars);
			in.close();
			texts = chars;
			textStarts = starts;
		}
		catch (IOException e)
		{
			error(e.toString());
		}
	}

	// Read-only UTF-16 text over length chars of data from byte offset.
	private static ByteText point(ByteText text, byte[] data, int offset, int length)
	{
		if (text == null)
		{
			text = new ByteText();
		}
		text.data = data;
		text.offset = offset;
		text.count = (short) length;
		text.flags = 0;
		return text;
	}

	public static short encodeChar(short c)
	{
		// One-byte text holds only codes 0 to 255; any other char becomes '?'.
		return (c & 0xFFFF) > 255 ? (short) '?' : c;
	}

	public static short decodeChar(short code)
	{
		return (short) (code & 255);
	}

	private static int charAt(ByteText text, int i)
	{
		int c = text.charAt(i) & 0xFFFF;
		// In a text of nonzero encoding, a code above 127 keeps only its low byte, read as
		// Latin-1.
		if (c > 127 && text.getEncoding() != 0)
		{
			c = decodeChar((short) c);
		}
		return c;
	}

	// A font from its image and metrics; selectFont(n) takes the n-th font made.
	public static Object load(ImageHolder image, byte[] metrics)
	{
		Font f = new Font();
		f.image = image;
		f.height = metrics[0] & 255;
		f.spacing = metrics[1];
		int count = (metrics[2] & 255) << 8 | metrics[3] & 255;
		f.chars = new char[count];
		f.x = new int[count];
		f.y = new int[count];
		f.width = new int[count];
		// The glyph records start after the 4-byte head, 7 bytes each: glyph i is at 4 + 7i.
		for (int i = 0, at = 4; i < count; i++, at += 7)
		{
			f.chars[i] = (char) ((metrics[at] & 255) << 8 | metrics[at + 1] & 255);
			f.x[i] = (metrics[at + 2] & 255) << 8 | metrics[at + 3] & 255;
			f.y[i] = (metrics[at + 4] & 255) << 8 | metrics[at + 5] & 255;
			f.width[i] = metrics[at + 6] & 255;
		}
		fonts.addElement(f);
		return f;
	}

	public static void selectFont(int n)
	{
		setAsset(fonts.elementAt(n));
	}

	public static void setAsset(Object f)
	{
		font = (Font) f;
	}

	public static Object getFont()
	{
		return font;
	}

	// The painter text is drawn with.
	public static void attach(Painter painter)
	{
		target = painter;
	}

	// Pixels added to every glyph's advance, of any font, in wrapping, widths and drawing, until
	// set back to 0.
	public static void setExtraSpacing(int spacing)
	{
		extraSpacing = spacing;
	}

	public static int lineHeight()
	{
		return font.height;
	}

	private static int glyph(int c)
	{
		for (int i = 0; i < font.chars.length; i++)
		{
			if (font.chars[i] == c)
			{
				return i;
			}
		}
		return -1;
	}

	private static int advance(int c)
	{
		int g = glyph(c);
		// A char with no glyph adds no width here and is skipped in draw, so measuring and drawing
		// agree.
		return g < 0 ? 0 : font.width[g] + font.spacing + extraSpacing;
	}

	private static int width(ByteText text, int from, int to)
	{
		int w = 0;
		for (int i = from; i < to; i++)
		{
			w += advance(charAt(text, i));
		}
		return w;
	}

	public static int lineWidth(ByteText text)
	{
		return width(text, 0, text.length());
	}

	// Breaks text into lines no wider than width, and after each sep char, which is not drawn.
	// A line broken for width ends before its last space when it has one.
	public static short[] wrapText(ByteText text, short[] lines, int width, short sep)
	{
		int count = 0;
		int start = 0;
		int length = text.length();
		while (start < length)
		{
			int end = start;
			int next;
			int w = 0;
			int space = -1;
			while (true)
			{
				if (end == length)
				{
					next = end;
					break;
				}
				int c = charAt(text, end);
				if (c == sep)
				{
					next = end + 1;
					break;
				}
				int charWidth = advance(c);
				// end > start puts at least one char on every line, even one wider than width, so
				// the loop always moves on.
				if (w + charWidth > width && end > start)
				{
					// The breaking space is used up and not drawn; the next line starts after it.
					if (c == ' ')
					{
						next = end + 1;
					}
					else if (space > start)
					{
						end = space;
						next = space + 1;
					}
					else
					{
						next = end;
					}
					break;
				}
				if (c == ' ')
				{
					space = end;
				}
				w += charWidth;
				end++;
			}
			count++;
			// e.g. "ab cd" with 1-px glyphs and width 3 gives lines [0, 2) and [3, 5), so the
			// table is {2, 0, 2, 3, 5}.
			lines = put(lines, (count << 1) - 1, start);
			lines = put(lines, count << 1, end);
			start = next;
		}
		// The count is written last. Empty text gives 0, in a new array of 16 when lines was null.
		return put(lines, 0, count);
	}

	private static short[] put(short[] lines, int index, int value)
	{
		if (lines == null || index >= lines.length)
		{
			// Growing to index + 16 makes room for several more lines per copy.
			short[] grown = new short[index + 16];
			if (lines != null)
			{
				System.arraycopy(lines, 0, grown, 0, lines.length);
			}
			lines = grown;
		}
		lines[index] = (short) value;
		return lines;
	}

	// Lines first to first + count - 1 of a wrapped text, the anchor taken for the whole block.
	public static void drawSpan(ByteText text, short[] lines, int first, int count, int x, int y, int anchor)
	{
		int height = font.height;
		if ((anchor & Graphics.VCENTER) != 0)
		{
			// The block moves up by half its height for VCENTER: 3 lines of 10 px at y 100 start
			// at 85.
			y -= count * height >> 1;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y -= count * height;
		}
		for (int k = first; k < first + count; k++)
		{
			// Only the horizontal anchor bits go on, since each line is placed by its top.
			draw(text, lines[(k << 1) - 1], lines[k << 1], x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
			y += height;
		}
	}

	public static void drawString(ByteText text, int x, int y, int anchor)
	{
		if ((anchor & Graphics.VCENTER) != 0)
		{
			y -= font.height >> 1;
		}
		else if ((anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0)
		{
			y -= font.height;
		}
		draw(text, 0, text.length(), x, y, anchor & (Graphics.HCENTER | Graphics.RIGHT));
	}

	// Chars from to to - 1 on one line with its top at y; anchor 1 centres it on x, 8 ends it at x.
	private static void draw(ByteText text, int from, int to, int x, int y, int anchor)
	{
		if (anchor != 0)
		{
			int w = width(text, from, to);
			// HCENTER moves back half the width; any other nonzero anchor (RIGHT) moves back the
			// whole width.
			x -= anchor == Graphics.HCENTER ? w >> 1 : w;
		}
		for (int i = from; i < to; i++)
		{
			int g = glyph(charAt(text, i));
			if (g >= 0)
			{
				target.drawRegion(font.image, font.x[g], font.y[g], font.width[g], font.height, 0, x, y, Graphics.TOP | Graphics.LEFT);
				x += font.width[g] + font.spacing + extraSpacing;
			}
		}
	}

	// A mutable image.
	public static ImageHolder createImage(int w, int h)
	{
		ImageHolder image = new ImageHolder();
		image.setImage(Image.createImage(w, h));
		return image;
	}

	// An image of ARGB pixels; flag 256 keeps their alpha.
	public static ImageHolder createImage(int[] argb, int w, int h, int flags)
	{
		ImageHolder image = new ImageHolder();
		image.setImage(Image.createRGBImage(argb, w, h, (flags & 256) != 0));
		return image;
	}

	private static String storeName(int rec)
	{
		return new StringBuffer(DataReader.folder).append(rec).toString();
	}

	// true when record rec is empty or absent.
	public static boolean recordMissing(int rec)
	{
		return read(rec) == null;
	}

	public static byte[] read(int rec)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName(rec), false);
			// Only record id 1 is used; a store with no records reads as null.
			byte[] data = store.getNumRecords() == 0 ? null : store.getRecord(1);
			store.closeRecordStore();
			return data;
		}
		catch (RecordStoreException e)
		{
			// A store that does not exist throws RecordStoreNotFoundException, a
			// RecordStoreException, so it also reads as null.
			return null;
		}
	}

	public static void write(int rec, byte[] data)
	{
		try
		{
			RecordStore store = RecordStore.openRecordStore(storeName(rec), true);
			if (store.getNumRecords() == 0)
			{
				// The first write adds record 1; later writes overwrite it.
				store.addRecord(data, 0, data.length);
			}
			else
			{
				store.setRecord(1, data, 0, data.length);
			}
			store.closeRecordStore();
		}
		catch (RecordStoreException e)
		{
			error(e.toString());
		}
	}

	public static void remove(int rec)
	{
		try
		{
			// The whole store is deleted, not just its record.
			RecordStore.deleteRecordStore(storeName(rec));
		}
		catch (RecordStoreException e)
		{
			// there was no such record
		}
	}

	public static void error(String message)
	{
		System.err.println(message);
	}
}

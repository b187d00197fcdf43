package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Image;

/**
 * A big-endian stream over one resource. Resource id n is the file folder + n in the jar (for
 * example /shooter/312); each half sets folder once at its start. Images are PNG files. A palette
 * is a file of RGB triples, 3 bytes a colour, that takes the place of the PLTE chunk of an indexed
 * PNG image.
 */
public class DataReader extends DataInputStream
{
	/**
	 * Folder "/strategy/" with id 5 reads the file "/strategy/5".
	 */
	public static String folder = "/";

	private static int[] crcTable;

	public DataReader(int id) throws IOException
	{
		super(new ByteArrayInputStream(load(id)));
	}

	private static byte[] load(int id) throws IOException
	{
		String name = new StringBuffer(folder).append(id).toString();
		InputStream in = DataReader.class.getResourceAsStream(name);
		// A missing file is reported as an IOException carrying its name.
		if (in == null)
		{
			throw new IOException(name);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int n;
		// Reads stop at -1, the end of the stream.
		while ((n = in.read(buffer)) > 0)
		{
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}

	// The whole resource, or null when it can't be read.
	public static byte[] readBytes(int id)
	{
		try
		{
			return load(id);
		}
		catch (IOException e)
		{
			return null;
		}
	}

	public static ImageHolder loadImage(int id)
	{
		return toImage(readBytes(id));
	}

	// One image per entry: -1 gives the image as it is, any other entry is the id of a palette.
	public static ImageHolder[] loadImages(int imageId, int[] paletteIds)
	{
		// The PNG is read once, and each palette builds its own patched copy of it.
		byte[] png = readBytes(imageId);
		ImageHolder[] images = new ImageHolder[paletteIds.length];
		for (int i = 0; i < paletteIds.length; i++)
		{
			images[i] = toImage(paletteIds[i] == -1 ? png : withPalette(png, readBytes(paletteIds[i])));
		}
		return images;
	}

	// The images of a sprite, as loadImages gives them.
	public static Object loadSprite(int id, int[] paletteIds)
	{
		return loadImages(id, paletteIds);
	}

	public static void releaseCache()
	{
		// Nothing is kept: every id is a file of its own, read when it is asked for.
	}

	private static ImageHolder toImage(byte[] png)
	{
		ImageHolder image = new ImageHolder();
		image.setImage(Image.createImage(png, 0, png.length));
		return image;
	}

	private static byte[] withPalette(byte[] png, byte[] rgb)
	{
		// Chunks follow the 8-byte signature: length, type, data, CRC of type and data.
		int start = 8;
		// The image must be an indexed PNG with a PLTE chunk.
		while (png[start + 4] != 'P' || png[start + 5] != 'L' || png[start + 6] != 'T' || png[start + 7] != 'E')
		{
			// A chunk takes 12 bytes plus its data. A 13-byte IHDR is 25 bytes, so the search
			// moves from offset 8 to 33.
			start += 12 + getInt(png, start);
		}
		int end = start + 12 + getInt(png, start);
		// The old PLTE chunk is swapped for one of 12 + rgb.length bytes; 16 colours make a
		// 60-byte chunk.
		byte[] out = new byte[png.length - (end - start) + 12 + rgb.length];
		// Copies up to and including the chunk type "PLTE". The length is then overwritten.
		System.arraycopy(png, 0, out, 0, start + 8);
		putInt(out, start, rgb.length);
		System.arraycopy(rgb, 0, out, start + 8, rgb.length);
		// The CRC covers the type and the new data, 4 + rgb.length bytes from the type.
		putInt(out, start + 8 + rgb.length, crc(out, start + 4, 4 + rgb.length));
		System.arraycopy(png, end, out, start + 12 + rgb.length, png.length - end);
		return out;
	}

	private static int getInt(byte[] b, int at)
	{
		// & 255 undoes the sign of Java bytes.
		return (b[at] & 255) << 24 | (b[at + 1] & 255) << 16 | (b[at + 2] & 255) << 8 | b[at + 3] & 255;
	}

	private static void putInt(byte[] b, int at, int value)
	{
		b[at] = (byte) (value >> 24);
		b[at + 1] = (byte) (value >> 16);
		b[at + 2] = (byte) (value >> 8);
		b[at + 3] = (byte) value;
	}

	private static int crc(byte[] b, int offset, int length)
	{
		if (crcTable == null)
		{
			// Built once, on first use.
			crcTable = new int[256];
			for (int n = 0; n < 256; n++)
			{
				int c = n;
				for (int k = 0; k < 8; k++)
				{
					// The CRC-32 that PNG requires, with the reflected polynomial 0xEDB88320.
					c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
				}
				crcTable[n] = c;
			}
		}
		// PNG's CRC starts from all ones and is inverted at the end.
		int c = -1;
		for (int i = offset; i < offset + length; i++)
		{
			c = crcTable[(c ^ b[i]) & 255] ^ (c >>> 8);
		}
		return ~c;
	}
}

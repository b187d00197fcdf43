/*
 * Checks DataReader on numbered test resources: reads come out big-endian and available counts the
 * bytes left. A missing resource gives null from readBytes but an IOException from the
 * constructor.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import org.junit.jupiter.api.Test;

class DataReaderTest
{
	@Test
	void readsBigEndian() throws IOException
	{
		DataReader.folder = "/test/";
		DataReader in = new DataReader(1);
		// 13 is two shorts, two ints and one byte: 4 + 8 + 1.
		assertEquals(13, in.available());
		assertEquals(0x1234, in.readShort());
		assertEquals(-2, in.readShort());
		assertEquals(0x01020304, in.readInt());
		assertEquals(Integer.MIN_VALUE, in.readInt());
		assertEquals(7, in.read());
		assertEquals(0, in.available());
		in.close();
		assertEquals(13, DataReader.readBytes(1).length);
	}

	@Test
	void missingResource()
	{
		DataReader.folder = "/test/";
		assertNull(DataReader.readBytes(2));
		assertThrows(IOException.class, () -> new DataReader(2));
	}
}

/*
 * Checks Log's text helpers and its record store. It wraps ByteText to a pixel width using a
 * hand-built test font, checks ByteText marker replacement and char narrowing, and writes,
 * overwrites, reads and removes a numbered record in the emulated in-memory store.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogTest
{
	// A font whose glyphs 'a', 'b', 'c' and ' ' are 5 pixels wide, 1 apart: 6 pixels a char.
	private static void useFont()
	{
		byte[] metrics = { 8, 1, 0, 4, 0, 'a', 0, 0, 0, 0, 5, 0, 'b', 0, 5, 0, 0, 5, 0, 'c', 0, 10, 0, 0, 5, 0, ' ', 0, 15, 0, 0, 5 };
		Log.setAsset(Log.load(null, metrics));
	}

	@Test
	void wrapsAtWidthAndSeparator()
	{
		useFont();
		short[] lines = Log.wrapText(new ByteText("aaa bbb|cc"), null, 40, (short) '|');
		// lines[0] is the line count, and each later pair holds a start and end index. "aaa bbb"
		// is 7 chars, more than 40 pixels at 6 a char, so it breaks at the space, and the '|' at
		// index 7 ends the second line.
		assertEquals(3, lines[0]);
		assertArrayEquals(new short[] { 0, 3, 4, 7, 8, 10 }, java.util.Arrays.copyOfRange(lines, 1, 7));
	}

	@Test
	void breaksWordWiderThanLine()
	{
		useFont();
		short[] lines = Log.wrapText(new ByteText("aaaaaaaaa"), new short[3], 40, (short) '|');
		// Six chars fit in 40 pixels and seven do not, so the unbroken word splits after index 6.
		// The 3-slot buffer is too small for two lines, yet five entries come back, so a larger
		// array is returned.
		assertEquals(2, lines[0]);
		assertArrayEquals(new short[] { 0, 6, 6, 9 }, java.util.Arrays.copyOfRange(lines, 1, 5));
	}

	@Test
	void replaceLeavesMarkersWithoutArgument()
	{
		// Only "\0" has an argument; "\1" stays as it is.
		assertEquals("a\\1bx", new ByteText("a\\1b\\0").replace("x").toString());
	}

	@Test
	void builtTextMapsWideChars()
	{
		// Chars up to 255 are kept; a wider one becomes '?', as setChar stores it.
		assertEquals("\u00e9?", new ByteText("\u00e9\u0151").toString());
	}

	@Test
	void recordStore() throws Exception
	{
		Emulator.start();
		DataReader.folder = "/test/";
		// Removing first makes the test start without record 5, whatever the store already held.
		Log.remove(5);
		assertTrue(Log.recordMissing(5));
		Log.write(5, new byte[] { 1, 2, 3 });
		assertFalse(Log.recordMissing(5));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Log.read(5));
		// A one-byte write replaces the whole record, and none of the earlier three bytes remain.
		Log.write(5, new byte[] { 9 });
		assertArrayEquals(new byte[] { 9 }, Log.read(5));
		Log.remove(5);
		assertTrue(Log.recordMissing(5));
		assertNull(Log.read(5));
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * A sheet loaded by Player.acquireModel from /sheet/ (1 the header, 2 the 8 by 4 image: a blue
 * column, three red ones, four green ones; 3 the extra points) and a Monster animating on it.
 * Frame 0 is the red square at (-2, -4); frame 1 is the green square at (0, 0) and the red one
 * mirrored at (4, 2). Animation 0 shows frame 0 for 2 ticks, then frame 1 for 3.
 */
class SheetTest
{
	/**
	 * Player's fields are private and static, so they are set by reflection.
	 */
	private static void set(String field, Object value) throws Exception
	{
		Field f = Player.class.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, value);
	}

	@BeforeEach
	void load() throws Exception
	{
		Emulator.start();
		DataReader.folder = "/sheet/";
		Player.layers = new NavGrid[21];
		Player.gameMode = 1;
		// Sheet 3: header 1, body 2, stream mode 0, flag 4 (extra data), group 9.
		set("modelTable", new int[][] { null, null, null, { 1, 2, 0, 4, 9 } });
		Player.acquireModel(3);
	}

	@AfterEach
	void restore()
	{
		// Static state is shared with other test classes, so it is restored after each test.
		Player.gameMode = 0;
		Camera.tileX = 0;
		Camera.tileY = 0;
		NavGrid.halfRes = false;
		NavGrid.renderMode = 0;
	}

	@Test
	void measuresFrames() throws Exception
	{
		NavGrid sheet = Player.layers[3];
		assertEquals(9, sheet.group);
		assertEquals(1, sheet.state);
		assertEquals(-7, sheet.offsets[sheet.offsetStart[0] + 1]);
		// Frame 0's 4 by 4 square at (-2, -4) drawn from (10, 20) covers (8, 16) to (12, 20).
		assertArrayEquals(new int[] { 8, 16, 12, 20 }, sheet.measure(0, 10, 20, 0));
		// The green square spans 10 to 14 and the red one, at (4, 2), spans 14 to 18 and 22 to 26;
		// the union is (10, 20)-(18, 26).
		assertArrayEquals(new int[] { 10, 20, 18, 26 }, sheet.measure(1, 10, 20, 0));
		// Mirroring reflects about x 10: 10 - 8 = 2 to 10.
		assertArrayEquals(new int[] { 2, 20, 10, 26 }, sheet.measure(1, 10, 20, 1));
		// Half scale: mode 2 builds the half-size image and drops the full one.
		Player.gameMode = 2;
		Player.acquireModel(3);
		// The full-size image is dropped once the half-size one is built.
		assertNull(sheet.data);
		assertEquals(4, sheet.cache[0].image.getWidth());
		NavGrid.pushScale(true);
		// At half scale the 8 by 6 extent becomes 4 by 3.
		assertArrayEquals(new int[] { 10, 20, 14, 23 }, sheet.measure(1, 10, 20, 0));
		// Every pushScale needs a popScale, which restores halfRes.
		NavGrid.popScale();
		assertEquals(false, NavGrid.halfRes);
	}

	@Test
	void monsterPlaysItsBody() throws Exception
	{
		set("dynamicObjects", new Vector());
		Camera.tileX = 100;
		// With the camera at (100, 200), the sprite at (110, 210) is drawn at screen (10, 10).
		Camera.tileY = 200;
		Monster effect = Player.createSprite(110 << 8, 210 << 8, 3, 0);
		assertEquals(2, effect.body.getFrameCount());
		// 2 + 3 ticks.
		assertEquals(5, effect.body.totalTime());
		int ticks = 0;
		// dirty marks the effect for removal.
		while (!effect.dirty)
		{
			effect.tick();
			ticks++;
		}
		// Five ticks play the animation; the sixth finds it finished and drops the effect.
		assertEquals(6, ticks);
		assertEquals(1, effect.body.frame);

		// The last frame lands at the screen position (10, 10); the mirrored red square has its
		// blue column on the right.
		ImageHolder image = Log.createImage(20, 20);
		NavGrid.bind(image.getGraphics());
		effect.onEvent(NavGrid.painter);
		int[] rgb = new int[400];
		image.getPixels(rgb, 20, 0, 0, 20, 20);
		// A new mutable image starts white, so (5, 5) stays white where nothing is drawn.
		assertEquals(0x00ff00, rgb[11 * 20 + 11] & 0xffffff);
		assertEquals(0xff0000, rgb[13 * 20 + 14] & 0xffffff);
		assertEquals(0x0000ff, rgb[13 * 20 + 17] & 0xffffff);
		assertEquals(0xffffff, rgb[5 * 20 + 5] & 0xffffff);

		// The same frame into a pixel buffer.
		int[] buffer = new int[400];
		// Mode 3 draws into an int buffer of stride 20; drawn pixels carry alpha 0xff and
		// untouched ones stay 0.
		NavGrid.renderMode = 3;
		NavGrid.setBuffer(buffer, 20);
		NavGrid.setSize(20, 20);
		effect.onEvent(NavGrid.painter);
		assertArrayEquals(new int[] { 0xff00ff00, 0xffff0000, 0xff0000ff, 0 }, new int[] { buffer[11 * 20 + 11], buffer[13 * 20 + 14], buffer[13 * 20 + 17], buffer[5 * 20 + 5] });
	}
}

/*
 * Checks Geometry's hit tests on small fixed cases, each with one input just inside and one just
 * outside a boundary. Also checks its helpers for rectangles held as four-int arrays: building,
 * growing, testing a cell, overlap, containment and union.
 */
package unnamed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GeometryTest
{
	@Test
	void pointInBox()
	{
		assertTrue(Geometry.contains(0, 282, 0, 282, 60, 40));
		assertFalse(Geometry.contains(60, 300, 0, 282, 60, 40));
	}

	@Test
	void pointInCircle()
	{
		// (13, 14) lies exactly 5 from (10, 10) by 3-4-5 and counts as inside; (14, 14) lies about
		// 5.66 away.
		assertTrue(Geometry.hitTest(13, 14, 10, 10, 5));
		assertFalse(Geometry.hitTest(14, 14, 10, 10, 5));
	}

	@Test
	void shapesOverlap()
	{
		byte[] a = { 2, -5, -5, 10, 10 };
		byte[] b = { 2, 0, 0, 4, 4 };
		assertTrue(Geometry.hitTest((short) 100, (short) 100, a, 96, 96, b));
		assertFalse(Geometry.hitTest((short) 100, (short) 100, a, 91, 100, b));
	}

	@Test
	void boxesMeet()
	{
		assertTrue(Geometry.pointInQuad(5, 5, 0, 0, 0, 0, 10, 10));
		assertFalse(Geometry.pointInQuad(11, 5, 0, 0, 0, 0, 10, 10));
	}

	@Test
	void boxMeetsCircle()
	{
		// The same two points as in pointInCircle, tested against the box corner at (10, 10).
		assertTrue(Geometry.boxMeetsCircle(0, 0, 10, 10, 13, 14, 5));
		assertFalse(Geometry.boxMeetsCircle(0, 0, 10, 10, 14, 14, 5));
	}

	@Test
	void cornerRects()
	{
		int[] view = new int[4];
		int[] wide = new int[4];
		Geometry.buildRect(view, 100, 100, 240, 322);
		// The asserts below place the grown box at x 0 to 440 and y 0 to 522, edges included: the
		// 240 by 322 view at (100, 100) widened by 100 on every side.
		Geometry.copyGrown(wide, view, 100);
		assertTrue(Geometry.hasCell(wide, 0, 522));
		assertFalse(Geometry.hasCell(wide, -1, 300));
		assertTrue(Geometry.intersects(new int[] { 430, 0, 500, 10 }, wide));
		assertFalse(Geometry.intersects(new int[] { 441, 0, 500, 10 }, wide));
		assertTrue(Geometry.containedIn(view, wide));
		assertFalse(Geometry.containedIn(wide, view));
	}

	@Test
	void unionTakesSecondBoxAsXywh()
	{
		// The bounds start inverted, min 2^30 and max -2^30, so the first union takes the box as
		// it is.
		int[] bounds = { 1 << 30, 1 << 30, -1 << 30, -1 << 30 };
		Geometry.unionRect(bounds, bounds, new int[] { -4, 2, 10, 6 });
		Geometry.unionRect(bounds, bounds, new int[] { 0, 0, 3, 3 });
		// {-4, 2, 10, 6} read as x, y, w, h spans x -4 to 6 and y 2 to 8; adding 0 to 3 on both
		// axes only lowers the top to 0.
		assertArrayEquals(new int[] { -4, 0, 6, 8 }, bounds);
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Soldiers read from level records (resources in /walker/: 1 an 8 by 3 cell grid with a wall at
 * column 5 of row 1, 2 the player's record 2, 3 an ally's record 16, 4 a 3 by 3 cell grid with a
 * wall in its last cell) acting on that grid.
 */
class WalkerTest
{
	private GameCanvas canvas;

	@BeforeEach
	void setUp() throws Exception
	{
		Emulator.start();
		canvas = GameCanvas.getInstance();
		// The canvas is one shared instance, so key state left by an earlier test is cleared
		// first.
		GameCanvas.clearKeys(0);
		DataReader.folder = "/walker/";
		Effects.cellW = 8;
		Effects.cellH = 8;
		Effects.loadGrid(1);
		// Sized after loadGrid, which sets cellCols and cellRows.
		PathFinder.setMapSize(Effects.cellCols, Effects.cellRows);
		// Steps for the 8 facings clockwise from up: facing 2 is (1, 0), to the right, the way key
		// 6 walks.
		Player.stepX = new int[] { 0, 1, 1, 1, 0, -1, -1, -1 };
		Player.stepY = new int[] { -1, -1, 0, 1, 1, 1, 0, -1 };
		// Every animation is 0 (one frame of a tick) except reloading, 1 (one frame of 3 ticks).
		for (Field f : Walker.class.getFields())
		{
			if (f.getName().endsWith("Frames"))
			{
				f.set(null, new int[8]);
			}
		}
		// Set after the loop, which would otherwise zero it too.
		Walker.reloadFrames = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
		NavGrid sheet = new NavGrid(0, 3);
		sheet.frameOffsets = new short[] { 0, 1, 2 };
		sheet.frameData = new short[] { 0, 0 };
		sheet.frameTimes = new byte[] { 1, 3 };
		Player.layers = new NavGrid[21];
		// Slot 3 because the player's record names sheet 3.
		Player.layers[3] = sheet;
		// The rifle: kind 0, damage 10, 3 ticks between shots, range 100, clip of 5.
		ObjectState rifle = new ObjectState(9);
		rifle.params[1] = 10;
		rifle.params[2] = 3;
		rifle.params[3] = 100;
		rifle.params[4] = 5;
		Player.itemTypes = new ObjectState[] { rifle };
		// These counts are static and would carry over from the previous test.
		Player.itemTypeCount = 1;
		Player.visibleEnemyCount = 0;
		Player.hidingPlaceCount = 0;
		Player.pickupCount = 0;
	}

	private Walker player() throws Exception
	{
		Walker w = new Walker();
		w.observer = new Observer(w);
		w.readState(new DataReader(2));
		// Positions carry 8 fraction bits: 12 << 8 is pixel 12, the centre of cell (1, 1) of
		// 8-pixel cells.
		w.screenX = 12 << 8;
		w.screenY = 12 << 8;
		w.facing = 2;
		Player.player = w;
		w.reset();
		return w;
	}

	@Test
	void readsRecord() throws Exception
	{
		Walker w = player();
		assertEquals(1, w.flag);
		assertEquals(8, w.params[3]);
		assertEquals(3, w.animator.sheet);
		assertEquals(50, w.health);
		assertEquals(50, w.maxHealth);
		assertEquals(256, w.speed);
		assertEquals(1, w.slotCount);
		assertEquals(0, w.kind());
		assertEquals(12, w.slotValues[0]);
		assertEquals(5, w.slotFlags[0]);
	}

	@Test
	void walksUntilTheWall() throws Exception
	{
		Walker w = player();
		canvas.keyPressed(Canvas.KEY_NUM6);
		w.tick();
		assertEquals(1, w.state);
		// One tick at 1 pixel a tick: 12 to 13.
		assertEquals(13 << 8, w.screenX);
		for (int i = 0; i < 60; i++)
		{
			w.tick();
		}
		// 1 pixel a tick, 2 once running after 20 ticks; column 5 starts at x 40, so the soldier
		// stops at 38, in row 1.
		assertEquals(38 << 8, w.screenX);
		assertEquals(12 << 8, w.screenY);
		canvas.keyReleased(Canvas.KEY_NUM6);
		w.tick();
		assertEquals(0, w.state);
	}

	@Test
	void firesAndReloads() throws Exception
	{
		Walker w = player();
		canvas.keyPressed(Canvas.KEY_NUM5);
		w.tick();
		assertEquals(2, w.state);
		// The first shot takes a round from both: 12 to 11 in all, 5 to 4 in the clip.
		assertEquals(11, w.slotValues[0]);
		assertEquals(4, w.slotFlags[0]);
		// One shot every 3 ticks until the clip is empty, then a reload of 3 ticks.
		for (int i = 0; i < 12; i++)
		{
			w.tick();
		}
		assertEquals(3, w.state);
		// Five shots in all: 12 - 5 = 7 rounds left, none in the clip.
		assertEquals(7, w.slotValues[0]);
		assertEquals(0, w.slotFlags[0]);
		canvas.keyReleased(Canvas.KEY_NUM5);
		for (int i = 0; i < 4; i++)
		{
			w.tick();
		}
		assertEquals(0, w.state);
		// The reload fills the clip to 5 but leaves the 7 as they were.
		assertEquals(5, w.slotFlags[0]);
		assertEquals(7, w.slotValues[0]);
	}

	@Test
	void diesWhenDamageExceedsHealth() throws Exception
	{
		Walker w = player();
		w.damage(30, 0, 0);
		assertEquals(20, w.health);
		assertEquals(0, w.state);
		w.damage(30, 0, 0);
		// 20 - 30 stops at 0, and the soldier dies (state 6).
		assertEquals(0, w.health);
		assertEquals(6, w.state);
		w.damage(30, 0, 0);
		// Damage to a dead soldier leaves health at 0.
		assertEquals(0, w.health);
	}

	@Test
	void allyWalksToItsWaypoint() throws Exception
	{
		player();
		Patroller ally = new Patroller();
		ally.observer = new Observer(ally);
		ally.readState(new DataReader(3));
		assertEquals(16, ally.type);
		assertEquals(2, ally.flag);
		assertEquals(4 << 8, ally.screenX);
		Player.allies = new Patroller[] { ally };
		Player.allyCount = 1;
		ally.reset();
		ally.tick();
		assertEquals(5, ally.state);
		for (int i = 0; i < 60; i++)
		{
			ally.tick();
		}
		// At the centre of the waypoint's cell, turned the way its flags give.
		assertEquals(60 << 8, ally.screenX);
		assertEquals(20 << 8, ally.screenY);
		assertEquals(0, ally.state);
		assertEquals(1, ally.facing);
	}

	@Test
	void findsPathsSearchAfterSearch()
	{
		// The search markers wrap within 128 searches; each search still finds the 4 cells along
		// row 0.
		short[] x = new short[96], y = new short[96];
		for (int i = 0; i < 128; i++)
		{
			assertEquals(4, PathFinder.findPath(0, 0, 3, 0, x, y, new int[] { 15 }));
		}
	}

	@Test
	void pathToTheStartCell()
	{
		// Start and goal the same: a path of that one cell.
		short[] x = new short[96], y = new short[96];
		assertEquals(1, PathFinder.findPath(2, 1, 2, 1, x, y, new int[] { 15 }));
		assertEquals(2, x[0]);
		assertEquals(1, y[0]);
	}

	@Test
	void ringSearchAtTheTopEdge()
	{
		// From column 6 of row 0 the rings pass the row above the grid before they meet the wall
		// (kind 0) at column 5 of row 1.
		assertEquals(1 << 16 | 5, Player.searchRing(52, 4, 5, 0));
	}

	@Test
	void loadsGridOfOddCellCount()
	{
		// 9 cells: the last one, the wall at (20, 20), is read, and the grid ends at x 24.
		Effects.loadGrid(4);
		assertEquals(0, Effects.getCell(20, 20));
		// x 28 is past the grid's three columns (x 0 to 23).
		assertEquals(2, Effects.getCell(28, 4));
	}
}

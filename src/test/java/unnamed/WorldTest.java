package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Level 0 of src/test/resources/world (formats at the top of World and TileMap):
 * 146 the tables (unit type 0, the footprint of building kind 0: 2 by 2 cells from (-8, -8),
 * level 0: map 200, records 201, no briefing, no scripts);
 * 200 the map, 16 by 12 cells, a wall of value 20 in column 8 from row 0 to row 8;
 * 201 a unit of type 0, team 0, action code 3 at (36, 20), and a one-shot rule that gives a
 * team-0 unit entering (88, 8)-(112, 32) the action code 7;
 * 300 a sprite layout: one 8 by 8 piece, 40 animations of one frame of one tick.
 */
public class WorldTest
{
	@BeforeEach
	void loadLevel() throws IOException
	{
		// Boot, as the host does it.
		DataReader.folder = "/world/";
		// Set here as well, since the fog test turns this static flag on.
		Config.fogEnabled = false;
		ObjectTable.initEntries();
		ObjectTable2.allocRules();
		ObjectTable2.allocPaths();
		ObjectTable2.allocItems();
		ObjectTable2.allocSlots();
		TutorialManager.initSlots();
		// What World.loadLevel(0) does, with the sprites (the unit's and the explosion's) read
		// here instead of through ObjectTable, and the scripts set up as TextPager.init does.
		World.loadTables();
		World.stage = 0;
		World.clearLevel();
		// Entry 1 of level 0 is the map, 200; entry 2 its records, 201.
		World.readMap(World.levelData(0, 1));
		ObjectTable.slots[14].readFrames(new DataReader(300));
		ObjectTable.slots[19].readFrames(new DataReader(300));
		World.readRecords(World.levelData(0, 2));
		World.activateLoaded();
		ScriptRunner.setup(0);
		ScriptRunner.loadScripts(0);
	}

	// One tick, as the host runs it.
	private static void tick()
	{
		World.update();
		ObjectTable2.tickRules();
		ObjectTable2.decayItemTimers();
		ScriptRunner.updateAll();
		PathFinder2.stepSearch();
		Camera2.update();
	}

	@Test
	void orderedUnitWalksRoundTheWallToItsGoal()
	{
		// The unit from record 201, found by its action code 3.
		GameUnit unit = (GameUnit) World.findUnit(5, 3);
		assertNotNull(unit);
		assertEquals(1, World.playerUnits);
		unit.setAction(2, -1, 100, 20);
		unit.setGoal(100, 20);
		int lowest = unit.y;
		for (int i = 0; i < 500 && (unit.x != 100 || unit.y != 20); i++)
		{
			tick();
			// The wall's value, 20, is never stood on.
			assertTrue(TileMap.cellAtPixel(unit.x, unit.y) <= 4);
			lowest = Math.max(lowest, unit.y);
		}
		assertEquals(100, unit.x);
		assertEquals(20, unit.y);
		// The way round passes below the wall's last row, 8.
		assertTrue(lowest >= 72);
		tick();
		tick();
		// The rule at the goal fired once the unit stood in it.
		assertEquals(7, unit.actionCode);
	}

	@Test
	void dyingUnitFreesItsSlotAndCounters()
	{
		GameUnit unit = (GameUnit) World.findUnit(5, 3);
		int handle = unit.handle();
		assertEquals(1, World.countUnits(5, 0, 0));
		unit.applyDamage(1000, 0, -1);
		for (int i = 0; i < 30; i++)
		{
			tick();
		}
		// Thirty ticks let the death and the explosion it leaves run out.
		assertNull(World.unitById(handle));
		assertNull(World.findUnit(5, 3));
		assertEquals(0, World.playerUnits);
		assertEquals(0, World.countUnits(5, 0, 0));
		// The explosion left at the death is gone too.
		for (int i = 0; i < 454; i++)
		{
			// With the only unit dead and its explosion gone, none of the 454 slots is in use.
			assertEquals(0, World.slotUsed[i]);
		}
		// A new unit takes the slot; the old handle does not find it.
		GameUnit next = World.createUnit(0, 36, 20, 1, 0, (byte) 0);
		assertSame(unit, next);
		assertNull(World.unitById(handle));
		assertSame(next, World.unitById(next.handle()));
		// Team 1 counts as enemy, and countUnits' last argument is the team.
		assertEquals(1, World.enemyUnits);
		assertEquals(1, World.countUnits(5, 0, 1));
	}

	@Test
	void unitBelowItsHealLevelHealsOnceTheFirstTechCellIsResearched()
	{
		// Type 0 heals 5 every 14 ticks from upgrade level 1 on.
		World.unitStats[15] = 5;
		World.unitStats[16] = 1;
		// -3 leaves the cell unresearched, so no healing yet.
		AiState.grid[0][0] = -3;
		GameUnit unit = World.createUnit(0, 36, 84, 0, 0, (byte) 0);
		unit.health = 50;
		for (int i = 0; i < 30; i++)
		{
			tick();
		}
		assertEquals(50, unit.health);
		// Script op 121 (3, 31, 5) marks the cell researched.
		AiState.grid[0][0] = -1;
		for (int i = 0; i < 30; i++)
		{
			tick();
		}
		// Two heals in 30 ticks at one per 14: 50 + 2 * 5.
		assertEquals(60, unit.health);
	}

	private static Unit marker(int x, int y)
	{
		Unit u = World.spawnUnit(117);
		u.x = x;
		u.y = y;
		return u;
	}

	@Test
	void wallsBlockSightByHeightAndBuildingsDoNot()
	{
		Unit west = marker(36, 20);
		Unit east = marker(100, 20);
		assertFalse(TileMap.hasLineOfSight(west, east, 10));
		assertFalse(TileMap.hasLineOfSight(east, west, 16));
		// Below the wall the view is open.
		Unit southWest = marker(36, 84);
		Unit southEast = marker(100, 84);
		assertTrue(TileMap.hasLineOfSight(southWest, southEast, 10));
		// A low wall (14) stops the eye at 10, not at 16.
		TileMap.setCell(6, 10, 14);
		assertFalse(TileMap.hasLineOfSight(southWest, southEast, 10));
		assertTrue(TileMap.hasLineOfSight(southWest, southEast, 16));
		TileMap.setCell(6, 10, 0);
		// A building footprint blocks the way but not the view, and is freed on release.
		World.stampFootprint(84, 88, 0);
		// The 2 by 2 footprint starts one cell up and left of (84, 88)'s cell (10, 11): cells 9 to
		// 10 by 10 to 11.
		assertEquals(TileMap.FOOTPRINT, TileMap.cellAt(9, 10));
		assertEquals(TileMap.FOOTPRINT, TileMap.cellAt(10, 11));
		assertTrue(TileMap.hasLineOfSight(southWest, southEast, 10));
		World.clearFootprint(84, 88, 0, 0);
		World.flushQueue();
		// Checked only after flushQueue, which carries out the queued release.
		assertEquals(0, TileMap.cellAt(9, 10));
		assertEquals(0, TileMap.cellAt(10, 11));
	}

	@Test
	void freeTileSearchSkipsBlockedCells()
	{
		// On the wall: not the cell itself, the first free cell of the next ring.
		assertFalse(TileMap.findFreeTile(8, 3, 0));
		assertTrue(TileMap.findFreeTile(8, 3, 1));
		// Ring 1 is searched from its top left corner, (7, 2).
		assertEquals(7, TileMap.foundX);
		assertEquals(2, TileMap.foundY);
		// Walled in by a ring of blocked cells: found on the second ring.
		for (int y = 3; y <= 5; y++)
		{
			for (int x = 3; x <= 5; x++)
			{
				TileMap.setCell(x, y, 20);
			}
		}
		assertFalse(TileMap.findFreeTile(4, 4, 1));
		assertTrue(TileMap.findFreeTile(4, 4, 2));
		// Ring 2 around (4, 4) starts at (2, 2).
		assertEquals(2, TileMap.foundX);
		assertEquals(2, TileMap.foundY);
		// Outside the map counts as blocked.
		TileMap.setCell(0, 0, 20);
		// Cells left of and above (0, 0) are skipped, so (1, 0) is the first free one.
		assertTrue(TileMap.findFreeTile(0, 0, 1));
		assertEquals(1, TileMap.foundX);
		assertEquals(0, TileMap.foundY);
	}

	@Test
	void fogShowsWhatTeamZeroHasSeen()
	{
		Config.fogEnabled = true;
		World.readMap(World.levelData(0, 1));
		// Inclusive corners: 32 by 16 pixels, 4 by 2 cells, each a quarter of the answer's 100 in
		// a row.
		int[] rect = {0, 0, 31, 15};
		assertEquals(0, World.visibilityAt(rect));
		// Cells (0..1, 0..1) of the 4 by 2 cells under rect.
		World.uncoverFog(8, 8, 6);
		assertEquals(50, World.visibilityAt(rect));
		// Uncovers the other four cells, (2..3, 0..1).
		World.uncoverFog(24, 8, 12);
		assertEquals(100, World.visibilityAt(rect));
		Config.fogEnabled = false;
	}

	@Test
	void scriptSelectsUnitsOfTheTypeOnTheTeamGiven()
	{
		GameUnit own = (GameUnit) World.findUnit(5, 3);
		GameUnit enemy = World.createUnit(0, 36, 84, 1, 0, (byte) 0);
		// Op 0 (type 0, team 0, select) as a script of its own.
		ScriptRunner.scripts[0] = new short[] {0, 0, 0, 1, -1};
		ScriptOpcodes.updateSelectionFlags(0, 0, 0);
		assertTrue(own.selected);
		assertFalse(enemy.selected);
	}

	@Test
	void capturePointOrderGoesToThePriorityUnit() throws Exception
	{
		// In the map's middle third (region 5, 42..85 by 32..64): a priority unit at full health
		// and, after it, a lower one with less.
		GameUnit priority = World.createUnit(0, 50, 40, 0, 0, (byte) 0);
		priority.upgradeLevel = 3;
		GameUnit hurt = World.createUnit(0, 70, 40, 0, 0, (byte) 0);
		hurt.health = 20;
		GameUnit raider = World.createUnit(0, 100, 84, 1, 0, (byte) 0);
		raider.ownerSlot = 9;
		ScriptRunner.scripts[0] = new short[] {0, 9, 5, -1};
		ScriptOpcodes.captureNearestPoi(0, 0, 0);
		// The raider, owner slot 9 as the script names, heads for the priority unit's x, 50, not
		// the hurt unit's 70.
		assertEquals((short) 50, Shooter.field(GameUnit.class, raider, "goalX"));
	}

	@Test
	void pathRequestsEndFoundOrFailed()
	{
		// A map of 100 by 100 cells in eleven corridors of 8 rows, joined at alternate ends: the
		// search opens some 8800 nodes on its way down them.
		TileMap.cols = 100;
		TileMap.rows = 100;
		TileMap.cellCount = 10000;
		TileMap.cells = new byte[10000];
		for (int row = 8; row < 100; row += 9)
		{
			for (int col = 0; col < 100; col++)
			{
				// Row 8 opens at column 99, row 17 at column 0, and so on, alternating with row /
				// 9.
				TileMap.cells[row * 100 + col] = (byte) (col == (row / 9 % 2 == 0 ? 99 : 0) ? 0 : 20);
			}
		}
		PathFinder2.resetSearch();
		int request = PathFinder2.requestPath(4, 4, 4, 796);
		// State 2 is found and -1 failed; 1000 steps bound the loop.
		for (int i = 0; i < 1000 && PathFinder2.getRequestState(request) < 2 && PathFinder2.getRequestState(request) != -1; i++)
		{
			PathFinder2.stepSearch();
		}
		assertEquals(2, PathFinder2.getRequestState(request));
		// All blocked: no free cell near the start.
		java.util.Arrays.fill(TileMap.cells, (byte) 20);
		request = PathFinder2.requestPath(4, 4, 400, 400);
		PathFinder2.stepSearch();
		PathFinder2.stepSearch();
		assertEquals(-1, PathFinder2.getRequestState(request));
	}

	@Test
	void structuresTakeTheirHits()
	{
		// A kind-13 structure of variant 2 (params: variant, -, max health, health).
		Unit post = World.spawnUnit(13);
		post.spriteSet = 19;
		post.x = 36;
		post.y = 84;
		post.params[0] = 2;
		post.params[2] = 100;
		post.params[3] = 100;
		int decals = World.decalRecordBytes;
		post.applyDamage(1000, 0, -1);
		assertEquals(4, post.animation);
		// The wreck adds one decal record of 5 bytes.
		assertEquals(decals + 5, World.decalRecordBytes);
		// A wreck is not wrecked again.
		post.applyDamage(10, 0, -1);
		assertEquals(decals + 5, World.decalRecordBytes);
		// A barrel hit by a shell whose shooter is gone is armed all the same.
		Unit barrel = World.spawnUnit(7);
		barrel.subState = 2;
		Config.vibrationOn = false;
		Unit shooter = World.findUnit(5, 3);
		World.removeUnit(shooter);
		// The shooter's handle is stale, since it was removed just before.
		barrel.applyDamage(10, 0, shooter.handle());
		assertEquals(-2, barrel.subState);
	}
}

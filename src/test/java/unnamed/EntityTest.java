package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * An enemy and two objectives read by Player.loadLevelData (resources in /entity/: 1 a 16 by 8
 * cell grid, open but for a wall in column 8 from row 0 to row 5; 2 the records: 3 a template of
 * 100 hit points, shots of 10 every 5 ticks, range 60, speed 1 pixel a tick, sheet 3; 4 an enemy
 * of flag 7 at (20, 20) facing right, patrolling to (60, 20) and back, accuracy 127; 18 objective
 * 5 of kind 1 linked to flag 7, and 18 objective 6 of kind 4 waiting for objective 0; 3 a record
 * 1, a tile at (40000, 24)).
 */
class EntityTest
{
	private Entity enemy;
	private Walker player;

	@BeforeEach
	void setUp() throws Exception
	{
		DataReader.folder = "/entity/";
		// Cells are 8 pixels square: the 16 by 8 grid spans 128 by 64 pixels, and the wall covers
		// x 64 to 71 and y 0 to 47.
		Effects.cellW = 8;
		Effects.cellH = 8;
		Effects.loadGrid(1);
		// The path finder must be sized to the grid just loaded.
		PathFinder.setMapSize(Effects.cellCols, Effects.cellRows);
		// Every animation is 0 (one frame of a tick) except dying, 1 (one frame of 3 ticks).
		Entity.walkFrames = Entity.idleFrames = Entity.shootFrames = new int[8];
		Entity.dieFrames = new int[] { 1, 1, 1, 1, 1, 1, 1, 1 };
		NavGrid sheet = new NavGrid(0, 3);
		sheet.frameOffsets = new short[] { 0, 1, 2 };
		sheet.frameData = new short[] { 0, 0 };
		sheet.frameTimes = new byte[] { 1, 3 };
		// Slot 3 matches the template's sheet 3.
		Player.layers = new NavGrid[21];
		Player.layers[3] = sheet;
		Player.gameMode = 1;
		// Counts and tables are static and start empty, so no entity from an earlier test remains.
		Player.entityTemplates = new ObjectState[14];
		Player.entities = new Entity[89];
		Player.entityCount = 0;
		Player.objectives = new Cell[8];
		Player.objectiveCount = 0;
		Player.allyCount = 0;
		Player.pickupCount = 0;
		// loadLevelData is private; record resource 2 holds the enemy and both objectives.
		Method load = Player.class.getDeclaredMethod("loadLevelData", int.class);
		load.setAccessible(true);
		load.invoke(null, 2);
		enemy = Player.entities[0];
		// The player stands far off, behind the wall.
		player = new Walker();
		player.observer = new Observer(player);
		player.health = player.maxHealth = 100;
		// Positions carry 8 fraction bits: 120 << 8 is pixel 120.
		player.screenX = 120 << 8;
		player.screenY = 20 << 8;
		Player.player = player;
	}

	private void tick(int n)
	{
		for (int i = 0; i < n; i++)
		{
			enemy.tick();
		}
	}

	@Test
	void readsRecordAndPatrols()
	{
		assertEquals(1, Player.entityCount);
		assertEquals(7, enemy.flag);
		assertEquals(20 << 8, enemy.screenX);
		assertEquals(100, enemy.hp);
		assertEquals(3, enemy.sprite.sheet);
		assertEquals(60, enemy.waypoints[2]);
		// As Player.resetLevel starts it: waypoints and flag 2 make it patrol.
		enemy.setState(7);
		// One tick at the first waypoint, then a pixel a tick along row 2 to (60, 20).
		tick(21);
		assertEquals(40 << 8, enemy.screenX);
		assertEquals(20 << 8, enemy.screenY);
		assertEquals(2, enemy.facing);
		// Another 20 pixels reach (60, 20), and the path index wraps back to waypoint 0.
		tick(21);
		assertEquals(60 << 8, enemy.screenX);
		assertEquals(0, enemy.pathIndex);
		// Going back, 10 ticks cover 10 pixels, now facing 6, the opposite of 2.
		tick(10);
		assertEquals(50 << 8, enemy.screenX);
		assertEquals(6, enemy.facing);
		assertEquals(7, enemy.state);
	}

	@Test
	void spotsChasesAndShoots()
	{
		enemy.setState(0);
		tick(5);
		// Behind the wall, 100 pixels off: unseen.
		assertEquals(0, enemy.state);
		// At x 50 the player is 30 pixels off, within range 60 and on the enemy's side of the wall
		// at x 64.
		player.screenX = 50 << 8;
		tick(1);
		assertEquals(13, enemy.state);
		tick(11);
		assertEquals(2, enemy.state);
		// Two shots of 10 in 10 ticks, fired without moving.
		tick(10);
		assertEquals(80, player.health);
		assertEquals(20 << 8, enemy.screenX);
		// The player steps behind the wall, 70 pixels off: the enemy walks round its end at row 6
		// and opens fire again once it sees the player from the other side.
		player.screenX = 90 << 8;
		// At x 90 the player is 70 pixels off, beyond range 60.
		tick(20);
		assertTrue(enemy.screenY > 20 << 8);
		assertEquals(80, player.health);
		tick(60);
		// 64 is the wall's left edge.
		assertTrue(enemy.screenX > 64 << 8);
		assertTrue(player.health < 80);
		assertEquals(2, enemy.state);
	}

	@Test
	void diesAndCompletesItsObjectives()
	{
		Cell kill = Player.objectives[0];
		Cell after = Player.objectives[1];
		assertEquals(2, Player.objectiveCount);
		assertEquals(0, kill.state);
		// The script shows both objectives (commands 10 and 70).
		Player.setObjectiveState(5, 1);
		Player.setObjectiveState(6, 1);
		assertEquals(1, kill.state);
		assertEquals(1, after.state);
		assertEquals(1, Player.currentObjective);
		assertEquals(100 << 8, kill.x);
		// The kill objective stays open while its enemy lives.
		Player.updateObjectives(1);
		assertEquals(1, kill.state);
		// A hit of 60, then a fatal one: the dying body plays for 3 ticks, then the enemy is dead.
		enemy.setState(0);
		// A hit that leaves hit points turns the enemy to attacking, state 2.
		enemy.damage(60, 100 << 8, 20 << 8);
		assertEquals(40, enemy.hp);
		assertEquals(2, enemy.state);
		enemy.damage(60, 100 << 8, 20 << 8);
		assertEquals(17, enemy.state);
		tick(2);
		assertEquals(17, enemy.state);
		assertEquals(1, kill.state);
		tick(1);
		assertEquals(1, enemy.state);
		assertEquals(2, kill.state);
		assertEquals(2, after.state);
	}

	@Test
	void alertedTakesCoverThenAttacks()
	{
		// As level loading step 8 binds it: the open cell (kind 15) met first within 4 rings.
		enemy.assignStructure(Player.searchRing(20, 20, enemy.range, enemy.kind));
		enemy.setState(0);
		// A shot at (30, 20) from the player at (120, 20), heard within 50 pixels.
		Player.enemyOrder = new byte[25];
		Player.visibleEnemyCount = 1;
		Player.alertNearby(30, 20, 120, 20, 50);
		assertEquals(11, enemy.state);
		assertEquals(2, enemy.facing);
		// The 40-tick bound ends the loop if the enemy never leaves state 11.
		for (int i = 0; i < 40 && enemy.state == 11; i++)
		{
			enemy.tick();
		}
		// (2, 3) is the first open cell the ring search meets; its corner is (16, 24).
		assertEquals(16 << 8, enemy.screenX);
		assertEquals(24 << 8, enemy.screenY);
		assertEquals(2, enemy.state);
	}

	@Test
	void readsTileAtXAbove32767() throws Exception
	{
		// The tile's x, 40000, fills the low half of its packed cell and leaves y, 24, the high one.
		Method load = Player.class.getDeclaredMethod("loadLevelData", int.class);
		load.setAccessible(true);
		load.invoke(null, 3);
		// cellPacked is private.
		Field cells = Player.class.getDeclaredField("cellPacked");
		cells.setAccessible(true);
		// This holds only if x is taken unsigned: a sign-extended 40000 would set every bit of the
		// high half.
		assertEquals(24 << 16 | 40000, ((int[]) cells.get(null))[0]);
	}

	@Test
	void barracksSendsSoldiersAllRound()
	{
		// A barracks at (60, 40) sends 8 soldiers of template 0, one a tick, to (100, 40); each
		// roams within 60 pixels (template value 3) of it, left and up as well as right and down.
		Monster barracks = new Monster(13);
		barracks.screenX = 60 << 8;
		barracks.screenY = 40 << 8;
		// params[0] is the number of soldiers to send.
		barracks.params[0] = 8;
		barracks.setTarget(100, 40);
		Player.enemyOrder = new byte[25];
		// A fixed seed makes the roam targets repeat from run to run.
		Geometry.seed(1);
		for (int i = 0; i < 8; i++)
		{
			barracks.tick();
		}
		int left = 0, up = 0;
		// The enemy fills slot 0, so the soldiers are entities 1 to 8.
		for (int i = 1; i < 9; i++)
		{
			left = Math.min(left, Player.entities[i].targetX - barracks.screenX);
			up = Math.min(up, Player.entities[i].targetY - barracks.screenY);
		}
		// -1 << 8 is -256, one pixel left or up of the barracks.
		assertTrue(left < -1 << 8 && up < -1 << 8);
	}
}

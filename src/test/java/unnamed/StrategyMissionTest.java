package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The mission of src/main/resources/strategy played through the host's own key handling: started
 * from the title menu, its briefing read, the tutorial hints followed, the outpost taken, the
 * ridge crossed and the raiders and their tower destroyed; and lost once the player's units fall.
 */
public class StrategyMissionTest
{
	private static Config host;
	private static Painter painter = new Painter();

	@BeforeAll
	static void boot() throws Exception
	{
		Emulator.start();
		host = new Config(null);
		host.boot();
		Config.vibrationOn = false;
		painter.setGraphics(Image.createImage(Config.screenWidth, Config.screenHeight).getGraphics());
	}

	// One tick of the host, and its frame drawn.
	private static void tick()
	{
		Config.tick();
		Config.draw(painter);
	}

	private static void ticks(int n)
	{
		for (int i = 0; i < n; i++)
		{
			tick();
		}
	}

	private static void press(int keyCode)
	{
		host.keyPressed(keyCode);
		host.keyReleased(keyCode);
		tick();
	}

	// Closes the dialog pages as they come, until none has shown for 20 ticks.
	private static void closeDialogs()
	{
		// quiet goes back to 0 whenever a page shows, so this returns only after 20 ticks in a row
		// without one.
		for (int quiet = 0; quiet < 20; quiet++)
		{
			tick();
			if (AiState.state == 4)
			{
				quiet = 0;
				// A page is closed only on every fourth frame, not on every tick.
				if (Config.frame % 4 == 0)
				{
					press(Canvas.KEY_NUM5);
				}
			}
		}
	}

	// Holds the direction keys until the cursor is on (x, y), the camera following it.
	private static void moveCursor(int x, int y)
	{
		// Capped at 400 ticks, with a 3-pixel tolerance.
		for (int i = 0; i < 400 && (Math.abs(Pointer.x - x) > 3 || Math.abs(Pointer.y - y) > 3); i++)
		{
			hold(Canvas.KEY_NUM4, Pointer.x - x > 3);
			hold(Canvas.KEY_NUM6, x - Pointer.x > 3);
			hold(Canvas.KEY_NUM2, Pointer.y - y > 3);
			hold(Canvas.KEY_NUM8, y - Pointer.y > 3);
			tick();
		}
		// Every direction key released, and one tick so the host sees it.
		hold(Canvas.KEY_NUM4, false);
		hold(Canvas.KEY_NUM6, false);
		hold(Canvas.KEY_NUM2, false);
		hold(Canvas.KEY_NUM8, false);
		tick();
	}

	/**
	 * One bit per number key held.
	 */
	private static int held;

	private static void hold(int keyCode, boolean down)
	{
		// The shift takes the whole difference, as subtraction binds tighter: KEY_NUM6 gives 1 <<
		// 6 = 64.
		int bit = 1 << keyCode - Canvas.KEY_NUM0;
		// Press and release go out only when the state changes, so a held key is one press to the
		// host.
		if (down && (held & bit) == 0)
		{
			host.keyPressed(keyCode);
		}
		else if (!down && (held & bit) != 0)
		{
			host.keyReleased(keyCode);
		}
		held = down ? held | bit : held & ~bit;
	}

	private static void selectAll()
	{
		// 64 unit slots; free slots, other teams, the dead and those already selected are skipped.
		for (int i = 0; i < 64; i++)
		{
			GameUnit unit = (GameUnit) World.units[i];
			if (World.slotUsed[i] == 1 && unit.team == 0 && unit.health > 0 && !unit.selected)
			{
				moveCursor(unit.x, unit.y);
				// Fire only when the cursor is over this unit, so no other unit is selected in its
				// place.
				if (Pointer.getMode() == 4 && World.unitById(Pointer.hoverId) == unit)
				{
					press(Canvas.KEY_NUM5);
				}
			}
		}
	}

	private static GameUnit unit(int scriptId)
	{
		return (GameUnit) World.findUnit(5, scriptId);
	}

	// From the title menu through the mission choice and both briefing pages into play.
	private static void startMission()
	{
		Menu.open(0);
		// Set after Menu.open, to the value the menu's key handling uses.
		Config.screenMode = 4;
		press(Canvas.KEY_NUM5);
		assertEquals(6, Menu.current);
		press(Canvas.KEY_NUM6);
		assertEquals(0, World.stage);
		press(Canvas.KEY_NUM5);
		assertEquals(1, Config.screenMode);
		tick();
		assertEquals(8, Menu.current);
		assertEquals(60, TileMap.cols);
		assertEquals(6, World.playerUnits);
		assertEquals(4, World.enemyUnits);
		press(Canvas.KEY_NUM5);
		assertEquals(8, Menu.current);
		press(Canvas.KEY_NUM5);
		assertEquals(25, Menu.current);
		ticks(2);
		assertEquals(2, Config.screenMode);
	}

	@Test
	void missionIsWon()
	{
		startMission();
		// The first hint asks for the commander: the cursor on him, fire selects him.
		for (int i = 0; i < 40 && AiState.state != 4; i++)
		{
			tick();
		}
		assertEquals(4, AiState.state);
		closeDialogs();
		GameUnit leader = World.leaders[0];
		moveCursor(leader.x, leader.y);
		assertEquals(4, Pointer.getMode());
		press(Canvas.KEY_NUM5);
		assertTrue(leader.selected);
		closeDialogs();
		assertTrue(TutorialManager.slots[0][0] == 1 || TutorialManager.slots[1][0] == 1);
		// All to the outpost, which they take; it pays, and the commander gets his weapons.
		selectAll();
		Unit outpost = World.findUnit(13, 40);
		moveCursor(outpost.x, outpost.y + 20);
		press(Canvas.KEY_NUM5);
		// params[1] reaches 0 once the outpost is taken; up to 600 ticks.
		for (int i = 0; i < 600 && outpost.params[1] != 0; i++)
		{
			tick();
		}
		assertEquals(0, outpost.params[1]);
		// The dialog's choice: * opens the build bar; riflemen are bought, as many as the gold pays.
		for (int i = 0; i < 200 && AiState.state != 4; i++)
		{
			tick();
		}
		assertEquals(2, World.leaderStage);
		ticks(40);
		press(Canvas.KEY_STAR);
		assertEquals(2, AiState.state);
		int units = World.playerUnits;
		int gold = World.gold;
		press(Canvas.KEY_NUM5);
		for (int i = 0; i < 5; i++)
		{
			press(Canvas.KEY_NUM8);
		}
		press(Canvas.KEY_NUM5);
		// 100 gold a rifleman, at most 6: with 750 gold 6 are bought and 750 % 100 + (7 - 6) * 100
		// = 150 is left.
		assertEquals(units + Math.min(6, gold / 100), World.playerUnits);
		assertEquals(gold % 100 + Math.max(0, gold / 100 - 6) * 100, World.gold);
		closeDialogs();
		// Research: 1 opens the grid, its second row holds the heal ability.
		press(Canvas.KEY_NUM1);
		assertEquals(7, AiState.state);
		press(Canvas.KEY_NUM8);
		press(Canvas.KEY_NUM5);
		press(Canvas.KEY_NUM5);
		// Bit 2 is the heal.
		assertTrue((World.playerTech & 1 << 2) != 0);
		press(-7);
		assertEquals(1, AiState.state);
		closeDialogs();
		// Across the ridge: the path leads through its gap; the raiders meet them.
		selectAll();
		// A point beyond the ridge; the leader north of y 170, or down, counts as crossed.
		moveCursor(380, 110);
		press(Canvas.KEY_NUM5);
		boolean crossed = false;
		for (int i = 0; i < 1500 && !crossed; i++)
		{
			tick();
			// closeDialogs runs at least 20 ticks, so 1500 bounds the passes, not the ticks.
			closeDialogs();
			crossed = leader.y < 170 || leader.health <= 0;
		}
		assertTrue(crossed);
		// The raiders, then their tower: each attacked with the cursor on it.
		for (int round = 0; round < 30 && Config.screenMode == 2; round++)
		{
			// The tower unless a living team-1 unit is found; the last one in slot order is taken.
			Unit target = World.findUnit(6, 30);
			for (int i = 0; i < 64; i++)
			{
				GameUnit enemy = (GameUnit) World.units[i];
				if (World.slotUsed[i] == 1 && enemy.team == 1 && enemy.health > 0)
				{
					target = enemy;
				}
			}
			if (target != null)
			{
				selectAll();
				moveCursor(target.x, target.y);
				// Attack only when the cursor shows mode 3, over an enemy.
				if (Pointer.getMode() == 3)
				{
					press(Canvas.KEY_NUM5);
				}
			}
			for (int i = 0; i < 150 && Config.screenMode == 2; i++)
			{
				tick();
				if (AiState.state == 4 && Config.frame % 4 == 0)
				{
					press(Canvas.KEY_NUM5);
				}
			}
		}
		assertEquals(0, World.enemyUnits);
		assertEquals(0, World.enemyBuildings);
		assertTrue(World.decalRecordBytes > 0);
		boolean upgraded = false;
		for (int i = 0; i < 64; i++)
		{
			upgraded |= World.slotUsed[i] == 1 && ((GameUnit) World.units[i]).upgradeLevel > 0;
		}
		assertTrue(upgraded);
		assertTrue(World.won);
		assertEquals(4, Config.screenMode);
		assertEquals(24, Menu.current);
		press(Canvas.KEY_NUM5);
		assertEquals(0, Menu.current);
	}

	// Opens the order menu and gives the order of the given row.
	private static void order(int row)
	{
		// The left soft key (-6) opens the order menu (state 3).
		press(-6);
		assertEquals(3, AiState.state);
		for (int i = 0; i < row; i++)
		{
			press(Canvas.KEY_NUM8);
		}
		press(Canvas.KEY_NUM5);
	}

	@Test
	void commanderGuardsAndMovesOn()
	{
		startMission();
		closeDialogs();
		GameUnit leader = World.leaders[0];
		moveCursor(leader.x, leader.y);
		press(Canvas.KEY_NUM5);
		closeDialogs();
		assertTrue(leader.selected);
		// Guard (the sixth row): he turns, kneels and stays guarding.
		order(5);
		ticks(30);
		assertTrue(leader.guarding);
		assertEquals(0, leader.subState);
		// Guard again clears it, and a Move order (the second row) takes him to the cursor.
		order(5);
		ticks(10);
		assertFalse(leader.guarding);
		int x = leader.x + 40;
		int y = leader.y;
		moveCursor(x, y);
		order(1);
		// Up to 200 ticks to come within 8 pixels.
		for (int i = 0; i < 200 && Math.abs(leader.x - x) > 8; i++)
		{
			tick();
		}
		assertTrue(Math.abs(leader.x - x) <= 8);
	}

	@Test
	void missionIsLost()
	{
		startMission();
		closeDialogs();
		// Pause and resume.
		press(-7);
		assertEquals(5, AiState.state);
		assertTrue(World.paused);
		press(Canvas.KEY_NUM5);
		assertFalse(World.paused);
		// The grenadiers stun through the order menu (its fourth row).
		GameUnit grenadier = unit(5);
		moveCursor(grenadier.x, grenadier.y);
		press(Canvas.KEY_NUM5);
		closeDialogs();
		order(3);
		ticks(2);
		assertTrue(grenadier.cooldown > 0);
		// The player's units fall: the defeat page, then the mission choice.
		for (int i = 0; i < 64; i++)
		{
			if (World.slotUsed[i] == 1 && ((GameUnit) World.units[i]).team == 0)
			{
				// 5000 damage to each team-0 unit.
				World.units[i].applyDamage(5000, 0, -1);
			}
		}
		for (int i = 0; i < 400 && Config.screenMode == 2; i++)
		{
			tick();
			if (AiState.state == 4 && Config.frame % 4 == 0)
			{
				press(Canvas.KEY_NUM5);
			}
		}
		assertTrue(World.lost);
		assertFalse(World.won);
		assertEquals(6, Menu.current);
		assertNotNull(Config.fonts[0]);
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Shooter.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The bombing run (level 1) and the sniper (level 2) on the data of src/main/resources/shooter,
 * entered from the menu and played under the keys through GameCanvas: each paused and resumed,
 * won, then lost.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ShooterModesTest
{
	/**
	 * The assert after the loop makes a timeout fail the test.
	 */
	private static void until(int mode, int most)
	{
		for (int i = 0; i < most && Player.mode != mode; i++)
		{
			ticks(1);
		}
		assertEquals(mode, Player.mode);
	}

	// From the menu through the loading screen; the briefing message closed.
	private static void enter(int level) throws Exception
	{
		// Enters the level directly, without going through the menu's rows.
		menu().enterLevel(level);
		assertEquals(4, screen());
		ticks(15);
		key(KEY5, 1);
		assertEquals(1, screen());
		until(3, 50);
		key(FIRE, 2);
		assertEquals(0, Player.mode);
	}

	// Waits for bombing target t to be locked, puts the sight on it as it passes and drops a bomb.
	private static void bomb(int t) throws Exception
	{
		// Two ints a target, x then y: target 3 is at indices 6 and 7.
		int[] at = (int[]) field("targetXY");
		// Up to 400 frames for the target to reach state 2 (locked).
		for (int i = 0; i < 400 && ((byte[]) field("targetStates"))[t] != 2; i++)
		{
			ticks(1);
		}
		for (int i = 0; i < 100; i++)
		{
			// The aim carries 8 fraction bits; the target's world position minus the camera puts
			// both on the screen.
			int dx = at[t << 1] - Camera.tileX - ((Integer) field("aimX") >> 8);
			int dy = at[(t << 1) + 1] - Camera.tileY - ((Integer) field("aimY") >> 8);
			if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4)
			{
				break;
			}
			steer(dx, dy, 4);
		}
		// All arrows released, so the sight stands still as the bomb drops.
		steer(0, 0, 0);
		key(FIRE, 1);
	}

	@Test
	@Order(1)
	void bombingRun() throws Exception
	{
		bootToMenu();
		enter(1);
		assertEquals(2, Player.gameMode);
		pauseAndResume();
		// Play goes on at half size.
		assertTrue(NavGrid.halfRes);
		// The readout's labels: two letters and a number.
		for (ByteText label : (ByteText[]) field("readoutLabels"))
		{
			assertTrue(label.toString().matches("[A-Z]{2}[1-9][0-9]{2}"), label.toString());
		}
		// The convoy's middle truck (one bomb takes all three), then the gun: the enemies on the
		// targets die.
		bomb(1);
		bomb(3);
		ticks(30);
		for (int i = 0; i < 4; i++)
		{
			assertEquals(1, Player.entities[i].state);
		}
		// Three at once: achievement 15, in record 2. The path's end completes the objective and
		// the level; back goes to the menu with level 2 open.
		assertTrue(Player.achievementUnlocked[15]);
		assertEquals(1, Log.read(2)[15]);
		assertEquals(1, Player.objectives[0].state);
		// Up to 600 frames for the path's end (mode 10).
		until(10, 600);
		assertEquals(2, Player.objectives[0].state);
		key(SOFT2, 20);
		assertEquals(2, screen());
		assertEquals(2, Player.unlockedLevel);

		// No bomb: at the path's end the targets stand, the message, the level lost.
		enter(1);
		until(3, 600);
		key(FIRE, 2);
		until(2, 100);
		assertEquals(3, Player.objectives[0].state);
		key(KEY5, 20);
		assertEquals(2, screen());
	}

	@Test
	@Order(2)
	void sniper() throws Exception
	{
		enter(2);
		assertEquals(3, Player.gameMode);
		ticks(10);
		assertTrue((Boolean) field("scopeOpen"));
		pauseAndResume();
		// Play goes on at half size.
		assertTrue(NavGrid.halfRes);
		// Each enemy in turn: the view's centre panned onto its head, one shot.
		for (int n = 0; n < 3; n++)
		{
			Entity e = Player.entities[n];
			for (int i = 0; i < 600; i++)
			{
				int dx = (e.screenX >> 8) - 120 - Camera.tileX;
				int dy = (e.screenY >> 8) - 167 - Camera.tileY;
				if (dx == 0 && dy == 0)
				{
					break;
				}
				steer(dx, dy, 0);
				// Near it, one pixel a press.
				if (Math.abs(dx) < 12 && Math.abs(dy) < 12)
				{
					steer(0, 0, 0);
				}
			}
			steer(0, 0, 0);
			key(FIRE, 1);
			ticks(30);
			assertEquals(1, e.state);
		}
		// Three head shots: achievement 11, in record 2. The last level ends on the objectives
		// list, then the menu.
		assertTrue(Player.achievementUnlocked[11]);
		assertEquals(1, Log.read(2)[11]);
		until(9, 100);
		assertEquals(2, Player.objectives[0].state);
		assertEquals(2, Player.objectives[1].state);
		for (int i = 0; i < 3 && screen() == 1; i++)
		{
			key(FIRE, 20);
		}
		assertEquals(2, screen());

		// Nobody shot: the officer reaches the truck, the level is lost.
		enter(2);
		until(3, 2000);
		key(FIRE, 2);
		until(2, 100);
		assertTrue(Player.entities[2].state != 1);
		key(KEY5, 20);
		assertEquals(2, screen());
	}
}

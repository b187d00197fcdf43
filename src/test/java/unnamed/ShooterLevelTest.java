package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Shooter.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The on-foot level (level 0) on the data of src/main/resources/shooter, started from the title
 * menu and played under the keys through GameCanvas: won (guards shot, crate emptied, the far
 * corner reached), then lost (the player falls to a guard, and the level is taken up again).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ShooterLevelTest
{
	// Holds the arrows towards (x, y) until the player stands there.
	private static void walk(int x, int y)
	{
		// Capped at 400 frames, and it stops as soon as mode leaves 0 (play), so a death or a
		// message ends the walk.
		for (int i = 0; i < 400 && Player.mode == 0; i++)
		{
			// Positions carry 8 fraction bits: 77824 >> 8 is pixel 304.
			int dx = x - (Player.player.screenX >> 8);
			int dy = y - (Player.player.screenY >> 8);
			// Same 3-pixel tolerance as the slack given to steer, so the loop ends where steer
			// stops pushing.
			if (Math.abs(dx) <= 3 && Math.abs(dy) <= 3)
			{
				break;
			}
			steer(dx, dy, 3);
		}
		// Nothing stays held into the next step.
		for (int k : ARROWS)
		{
			canvas.keyReleased(k);
		}
	}

	// Fires until the enemy is down.
	private static void shoot(Entity enemy)
	{
		canvas.keyPressed(FIRE);
		// Capped at 200 frames; state 1 is down.
		for (int i = 0; i < 200 && enemy.state != 1; i++)
		{
			tick();
		}
		canvas.keyReleased(FIRE);
	}

	// From the title menu: New game (after the progress prompt, if it comes), the briefing, the
	// radio message of the start.
	private static void newGame() throws Exception
	{
		choose(MenuScreen.menuItems, 5);
		// Screen 8 is the progress prompt, which comes only with progress kept; the left soft key
		// accepts it.
		if (screen() == 8)
		{
			key(SOFT1, 1);
		}
		assertEquals(4, screen());
		ticks(15);
		key(KEY5, 1);
		assertEquals(1, screen());
		// Up to 50 frames for the radio message (mode 3); fire held 3 frames closes it.
		for (int i = 0; i < 50 && Player.mode != 3; i++)
		{
			tick();
		}
		key(FIRE, 3);
		assertEquals(0, Player.mode);
		assertEquals(1, Player.objectives[0].state);
		assertEquals(1, Player.objectives[1].state);
	}

	@Test
	@Order(1)
	void winsTheLevel() throws Exception
	{
		bootToMenu();
		newGame();
		assertEquals(1, Player.gameMode);
		// The ground under the player is drawn (sand, not the black backdrop).
		int[] pixel = new int[1];
		// Canvas position is world pixel minus camera; 4 rows below the player's point lands on
		// the ground.
		frame.getRGB(pixel, 0, 1, (Player.player.screenX >> 8) - Camera.tileX, (Player.player.screenY >> 8) - Camera.tileY + 4, 1, 1);
		// The red channel above 0x80.
		assertTrue((pixel[0] & 0xFF0000) > 0x800000, Integer.toHexString(pixel[0]));

		// Paused when the application is hidden; Continue resumes.
		pauseAndResume();

		// Through the gap (a checkpoint: saved, the ally leaves its post), the guards shot.
		walk(304, 560);
		walk(304, 400);
		// The checkpoint writes record 1.
		assertTrue(!Log.recordMissing(1));
		shoot(Player.entities[0]);
		walk(352, 260);
		shoot(Player.entities[1]);
		assertEquals(2, Player.objectives[0].state);
		assertEquals(1, Player.allies[0].waypointIndex);

		// The crate: rounds and grenades, and the level's achievement in record 2.
		int rounds = Player.player.slotValues[0];
		walk(340, 440);
		walk(548, 548);
		key(FIRE, 1);
		ticks(40);
		assertEquals(3, Player.items[0].state);
		assertTrue(Player.player.slotValues[0] > rounds);
		assertEquals(5, Player.player.slotValues[1]);
		assertEquals(1, Log.read(2)[20]);

		// The far corner completes the objective and the level; the right soft key goes back to
		// the menu with the next level open.
		walk(340, 440);
		walk(340, 300);
		walk(540, 100);
		assertEquals(10, Player.mode);
		assertEquals(2, Player.objectives[1].state);
		key(SOFT2, 20);
		assertEquals(2, screen());
		assertEquals(1, Player.unlockedLevel);
		assertEquals(1, Player.continueLevel);
	}

	@Test
	@Order(2)
	void losesTheLevelAndTakesItUpAgain() throws Exception
	{
		// Starts from the menu the first case ends on; the static state carries over, so the order
		// matters.
		newGame();
		// In sight of the first guard, short of the gap.
		walk(304, 432);
		// Up to 4000 frames for the guard to bring the player down.
		for (int i = 0; i < 4000 && Player.mode == 0; i++)
		{
			tick();
		}
		assertEquals(2, Player.mode);
		assertEquals(6, Player.player.state);
		key(KEY5, 20);
		assertEquals(2, screen());
		// Continue starts the level again.
		choose(MenuScreen.menuItems, 11);
		assertEquals(4, screen());
		assertEquals(0, Player.currentLevel);
		assertEquals(1, Player.gameMode);
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The strategy host driven by its own key handling on the half's data (src/main/resources/strategy:
 * one mission on a map of 60 by 50 cells, with a briefing).
 */
public class StrategyHostTest
{
	private static Config host;

	@BeforeAll
	static void boot() throws Exception
	{
		Emulator.start();
		host = new Config(null);
		host.boot();
		Config.vibrationOn = false;
	}

	// The mission in play: the left soft key skips the briefing; the mission's script first puts
	// the camera and the cursor on the player's base.
	private static void startMission()
	{
		World.stage = 0;
		Config.startMission();
		Config.tick();
		host.keyPressed(-6);
		host.keyReleased(-6);
		for (int i = 0; i < 11; i++)
		{
			Config.tick();
		}
		assertEquals(2, Config.screenMode);
	}

	@Test
	void heldDirectionKeySpeedsTheCursorUp()
	{
		// Without the tutorial's hints, whose pages would take the keys.
		Config.tutorialsEnabled = false;
		startMission();
		int start = Pointer.x;
		host.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 10; i++)
		{
			Config.tick();
		}
		host.keyReleased(Canvas.KEY_NUM6);
		// 2 pixels a tick would make 20.
		assertTrue(Pointer.x > start + 30);
		Config.tutorialsEnabled = true;
	}

	@Test
	void towerTakesAimAtAUnitInRange()
	{
		startMission();
		Creature tower = (Creature) World.findUnit(6, 30);
		// A rifleman beside it, clear of the raiders.
		World.createUnit(0, tower.x + 30, tower.y + 10, 0, 0, (byte) 0);
		for (int i = 0; i < 10; i++)
		{
			Config.tick();
		}
		// Unit's update turns the tower through changeState, which is Creature's onEvent.
		assertEquals(1, tower.subState);
	}
}

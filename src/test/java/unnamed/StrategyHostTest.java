package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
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

	// A key pressed and released, then a tick.
	private static void press(int keyCode)
	{
		host.keyPressed(keyCode);
		host.keyReleased(keyCode);
		Config.tick();
	}

	private static void paint()
	{
		Painter painter = new Painter();
		painter.setGraphics(Image.createImage(Config.screenWidth, Config.screenHeight).getGraphics());
		Config.draw(painter);
	}

	@Test
	void titleMenuLeadsThroughTheMissionChoiceIntoAMission()
	{
		Menu.open(0);
		World.stage = 0;
		assertEquals(4, Config.screenMode);
		assertNotNull(Config.fonts[3]);
		paint();
		// Play, then the only mission (right finds no other), then start it.
		press(Canvas.KEY_NUM5);
		assertEquals(6, Menu.current);
		press(Canvas.KEY_NUM6);
		assertEquals(0, World.stage);
		paint();
		press(Canvas.KEY_NUM5);
		assertEquals(1, Config.screenMode);
		paint();
		// The next tick loads the level: its map is read and its briefing shows; the left soft key
		// skips it.
		Config.tick();
		assertEquals(0, World.stage);
		assertEquals(60, TileMap.cols);
		assertEquals(8, Menu.current);
		paint();
		press(-6);
		assertEquals(25, Menu.current);
		Config.tick();
		assertEquals(2, Config.screenMode);
		assertEquals(1, AiState.state);
		paint();
	}

	@Test
	void cursorSelectsAUnitAndFireAndTheOrderMenuOrderIt()
	{
		// Without the tutorial's hints, whose pages would take the keys.
		Config.tutorialsEnabled = false;
		World.stage = 0;
		Config.startMission();
		Config.tick();
		press(-6);
		// The mission's script first puts the camera and the cursor on the player's base.
		for (int i = 0; i < 10; i++)
		{
			Config.tick();
		}
		assertEquals(2, Config.screenMode);
		GameUnit unit = World.createUnit(0, 200, 140, 0, 0, (byte) 0);
		Pointer.x = 200;
		Pointer.y = 140;
		Config.tick();
		assertEquals(unit.handle(), Pointer.hoverId);
		assertEquals(4, Pointer.getMode());
		press(Canvas.KEY_NUM5);
		assertTrue(unit.selected);
		assertTrue(Pointer.active);
		// Held right, the cursor speeds up; off the unit, fire means move here.
		host.keyPressed(Canvas.KEY_NUM6);
		for (int i = 0; i < 10; i++)
		{
			Config.tick();
		}
		host.keyReleased(Canvas.KEY_NUM6);
		assertTrue(Pointer.x > 230);
		assertEquals(2, Pointer.getMode());
		int goal = Pointer.x;
		press(Canvas.KEY_NUM5);
		assertEquals(2, unit.action);
		for (int i = 0; i < 20; i++)
		{
			Config.tick();
		}
		assertTrue(unit.x > 200 && unit.x <= goal);
		paint();
		// The order menu at the cursor: its first row holds the unit where it stands.
		press(-6);
		assertEquals(3, AiState.state);
		paint();
		press(Canvas.KEY_NUM5);
		assertEquals(1, unit.action);
		assertEquals(1, AiState.state);
		Config.tutorialsEnabled = true;
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The strategy host driven by its own key handling on the data of src/test/resources/strategy:
 * 0-4 a font without glyphs, 5 the HUD tables, 42/43 and 91/102 the startup sprites, 146 World's
 * tables (unit type 0 of the world tests, two levels: map 200 of 40 by 40 free cells, records
 * 201 with nothing in them, no briefing, no scripts), 300 the sprite layout of the world tests,
 * the images and palettes of the sprite slots a level loads, and text0.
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
		// Play, then mission 2 (stage 1), then start it.
		press(Canvas.KEY_NUM5);
		assertEquals(6, Menu.current);
		press(Canvas.KEY_NUM6);
		assertEquals(1, World.stage);
		paint();
		press(Canvas.KEY_NUM5);
		assertEquals(1, Config.screenMode);
		paint();
		// The next tick loads the level: its map is read, and without a briefing it plays.
		Config.tick();
		assertEquals(1, World.stage);
		assertEquals(40, TileMap.cols);
		assertEquals(25, Menu.current);
		Config.tick();
		assertEquals(2, Config.screenMode);
		assertEquals(1, AiState.state);
		paint();
	}

	@Test
	void cursorSelectsAUnitAndFireAndTheOrderMenuOrderIt() throws IOException
	{
		World.stage = 0;
		Config.startMission();
		Config.tick();
		Config.tick();
		assertEquals(2, Config.screenMode);
		ObjectTable.slots[14].readFrames(new DataReader(300));
		ObjectTable.slots[19].readFrames(new DataReader(300));
		GameUnit unit = World.createUnit(0, 100, 100, 0, 0, (byte) 0);
		Pointer.x = 100;
		Pointer.y = 100;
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
		assertTrue(Pointer.x > 130);
		assertEquals(2, Pointer.getMode());
		int goal = Pointer.x;
		press(Canvas.KEY_NUM5);
		assertEquals(2, unit.action);
		for (int i = 0; i < 20; i++)
		{
			Config.tick();
		}
		assertTrue(unit.x > 100 && unit.x <= goal);
		paint();
		// The order menu at the cursor: its first row holds the unit where it stands.
		press(-6);
		assertEquals(3, AiState.state);
		paint();
		press(Canvas.KEY_NUM5);
		assertEquals(1, unit.action);
		assertEquals(1, AiState.state);
	}
}

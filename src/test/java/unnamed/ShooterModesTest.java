package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;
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
	private static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT2 = -7, KEY5 = 53;
	private static final int[] ARROWS = { RIGHT, LEFT, DOWN, UP };
	private static Player game;
	private static GameCanvas canvas;
	private static long time;

	private static Object field(Class<?> type, Object owner, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	private static Object field(String name) throws Exception
	{
		return field(Player.class, null, name);
	}

	private static void ticks(int n)
	{
		for (int i = 0; i < n; i++)
		{
			time += 60;
			game.update(time);
			GameCanvas.setKeyMask(1);
			Painter painter = new Painter();
			painter.setGraphics(Image.createImage(240, 322).getGraphics());
			game.paint(painter);
		}
	}

	private static void key(int code, int n)
	{
		canvas.keyPressed(code);
		ticks(n);
		canvas.keyReleased(code);
	}

	// One frame with the arrows towards (dx, dy) held, the others released.
	private static void steer(int dx, int dy, int slack)
	{
		boolean[] on = { dx > slack, dx < -slack, dy > slack, dy < -slack };
		for (int k = 0; k < 4; k++)
		{
			if (on[k])
			{
				canvas.keyPressed(ARROWS[k]);
			}
			else
			{
				canvas.keyReleased(ARROWS[k]);
			}
		}
		ticks(1);
	}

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
		((MenuScreen) field("menu")).enterLevel(level);
		assertEquals(4, field("bgOffset"));
		ticks(15);
		key(KEY5, 1);
		assertEquals(1, field("bgOffset"));
		until(3, 50);
		key(FIRE, 2);
		assertEquals(0, Player.mode);
	}

	// Hidden, the game pauses to the menu; Continue takes play up again at half size.
	private static void pauseAndResume() throws Exception
	{
		canvas.hideNotify();
		ticks(20);
		assertEquals(2, field("bgOffset"));
		canvas.showNotify();
		for (int i = 0; i < MenuScreen.optionItems.length; i++)
		{
			if (MenuScreen.optionItems[i] == 11)
			{
				((MenuScreen) field("menu")).selectedIndex = i;
			}
		}
		key(FIRE, 1);
		ticks(19);
		assertEquals(1, field("bgOffset"));
		assertEquals(0, Player.mode);
		assertTrue(NavGrid.halfRes);
	}

	// Waits for bombing target t to be locked, puts the sight on it as it passes and drops a bomb.
	private static void bomb(int t) throws Exception
	{
		int[] at = (int[]) field("boundsXY");
		for (int i = 0; i < 400 && ((byte[]) field("dataBytes"))[t] != 2; i++)
		{
			ticks(1);
		}
		for (int i = 0; i < 100; i++)
		{
			int dx = at[t << 1] - Camera.tileX - ((Integer) field("cursorX3") >> 8);
			int dy = at[(t << 1) + 1] - Camera.tileY - ((Integer) field("cursorY2") >> 8);
			if (Math.abs(dx) <= 4 && Math.abs(dy) <= 4)
			{
				break;
			}
			steer(dx, dy, 4);
		}
		steer(0, 0, 0);
		key(FIRE, 1);
	}

	@Test
	@Order(1)
	void bombingRun() throws Exception
	{
		Emulator.start();
		DataReader.folder = "/shooter/";
		System.setProperty("microedition.locale", "en");
		canvas = GameCanvas.getInstance();
		game = new Player();
		game.initGame();
		Field ready = GameCanvas.class.getDeclaredField("ready");
		ready.setAccessible(true);
		ready.set(canvas, true);
		Field loop = GameCanvas.class.getDeclaredField("loop");
		loop.setAccessible(true);
		loop.set(canvas, new Thread());
		ticks(1);
		key(SOFT2, 1);
		time += 2600;
		ticks(30);
		assertEquals(2, field("bgOffset"));

		enter(1);
		assertEquals(2, Player.gameMode);
		pauseAndResume();
		// The convoy's middle truck (one bomb takes all three), then the gun: the objective is
		// done before the end of the path, and the enemies on the targets die.
		bomb(1);
		bomb(3);
		assertEquals(2, Player.buttons2[0].state);
		ticks(30);
		for (int i = 0; i < 4; i++)
		{
			assertEquals(1, Player.entities[i].state);
		}
		// Three at once: achievement 15, in record 2. The path's end completes the level; back
		// goes to the menu with level 2 open.
		assertTrue(Player.checkedFlags[15]);
		assertEquals(1, Log.read(2)[15]);
		until(10, 600);
		key(SOFT2, 20);
		assertEquals(2, field("bgOffset"));
		assertEquals(2, Player.difficulty);

		// No bomb: at the path's end the targets stand, the message, the level lost.
		enter(1);
		until(3, 600);
		key(FIRE, 2);
		until(2, 100);
		assertEquals(3, Player.buttons2[0].state);
		key(KEY5, 20);
		assertEquals(2, field("bgOffset"));
	}

	@Test
	@Order(2)
	void sniper() throws Exception
	{
		enter(2);
		assertEquals(3, Player.gameMode);
		ticks(10);
		assertTrue((Boolean) field("fadeIn"));
		pauseAndResume();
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
		assertTrue(Player.checkedFlags[11]);
		assertEquals(1, Log.read(2)[11]);
		until(9, 100);
		assertEquals(2, Player.buttons2[0].state);
		assertEquals(2, Player.buttons2[1].state);
		for (int i = 0; i < 3 && (Integer) field("bgOffset") == 1; i++)
		{
			key(FIRE, 20);
		}
		assertEquals(2, field("bgOffset"));

		// Nobody shot: the officer reaches the truck, the level is lost.
		enter(2);
		until(3, 2000);
		key(FIRE, 2);
		until(2, 100);
		assertTrue(Player.entities[2].state != 1);
		key(KEY5, 20);
		assertEquals(2, field("bgOffset"));
	}
}

package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import javax.microedition.lcdui.Image;

/**
 * Runs the shooter on the data of src/main/resources/shooter for the Shooter tests: boots it, runs
 * its frames as the canvas loop does, sends keys through GameCanvas and reads Player's private
 * state.
 */
final class Shooter
{
	/**
	 * Negative codes are what the canvas gets for the arrows, fire and the soft keys; 53 is the
	 * character code of '5'.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, KEY5 = 53;
	/**
	 * Same order as the on array in steer: right, left, down, up.
	 */
	static final int[] ARROWS = { RIGHT, LEFT, DOWN, UP };
	static Player game;
	static GameCanvas canvas;
	static long time;
	// The last frame drawn.
	static Image frame;

	/**
	 * Reads a declared field, private or not; owner is null for a static field.
	 */
	static Object field(Class<?> type, Object owner, String name) throws Exception
	{
		Field f = type.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	// A static field of Player.
	static Object field(String name) throws Exception
	{
		return field(Player.class, null, name);
	}

	// Player's screen (changeMode).
	static int screen() throws Exception
	{
		return (Integer) field("currentScreen");
	}

	static MenuScreen menu() throws Exception
	{
		return (MenuScreen) field("menu");
	}

	// The game under the device locale given, up to initGame: at the language list or the sound
	// prompt.
	static void boot(String locale) throws Exception
	{
		Emulator.start();
		DataReader.folder = "/shooter/";
		System.setProperty("microedition.locale", locale);
		canvas = GameCanvas.getInstance();
		game = new Player();
		game.initGame();
	}

	// Booted in English, with the canvas forwarding keys and hide/show to the game, as once its
	// loop runs; the sound prompt answered with the right soft key, the splash over: at the title
	// menu.
	static void bootToMenu() throws Exception
	{
		boot("en");
		// With ready set and loop not null, the canvas forwards keys and hide/show as once its
		// loop runs; the Thread is never started.
		Field ready = GameCanvas.class.getDeclaredField("ready");
		ready.setAccessible(true);
		ready.set(canvas, true);
		Field loop = GameCanvas.class.getDeclaredField("loop");
		loop.setAccessible(true);
		loop.set(canvas, new Thread());
		tick();
		key(SOFT2, 1);
		// The splash runs on the test's clock, so moving it 2600 ms on ends it.
		time += 2600;
		ticks(30);
		assertEquals(2, screen());
	}

	// Hidden, the game pauses to the menu; Continue takes play up again.
	static void pauseAndResume() throws Exception
	{
		canvas.hideNotify();
		ticks(20);
		assertEquals(2, screen());
		canvas.showNotify();
		choose(MenuScreen.optionItems, 11);
		assertEquals(1, screen());
		assertEquals(0, Player.mode);
	}

	// One frame, as the canvas loop runs it, then drawn into an image.
	static void tick()
	{
		// A fixed 60 ms a frame keeps every run the same.
		time += 60;
		game.update(time);
		// Same order as the canvas loop: update, clear keys, paint.
		GameCanvas.clearKeys(1);
		Painter painter = new Painter();
		painter.setGraphics((frame = Image.createImage(240, 322)).getGraphics());
		game.paint(painter);
	}

	static void ticks(int n)
	{
		for (int i = 0; i < n; i++)
		{
			tick();
		}
	}

	// A key held for n frames, as the canvas gets it (the prompts poll held keys).
	static void key(int code, int n)
	{
		canvas.keyPressed(code);
		ticks(n);
		canvas.keyReleased(code);
	}

	// One frame with the arrows towards (dx, dy) held, the others released.
	static void steer(int dx, int dy, int slack)
	{
		// An axis within slack of zero holds neither of its arrows; dx 2 with slack 3 holds
		// neither right nor left.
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
		tick();
	}

	// Puts the menu on the entry id of items.
	static void select(int[] items, int id) throws Exception
	{
		for (int i = 0; i < items.length; i++)
		{
			if (items[i] == id)
			{
				// If id appears twice, the last match wins; if it is absent, the selection stays
				// as it was.
				menu().selectedIndex = i;
			}
		}
	}

	// Selects the entry and fires, then time for the slide to end.
	static void choose(int[] items, int id) throws Exception
	{
		select(items, id);
		key(FIRE, 1);
		// With the frame in key, 20 frames in all.
		ticks(19);
	}
}

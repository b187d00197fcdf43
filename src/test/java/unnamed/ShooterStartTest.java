package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static unnamed.Shooter.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The shooter's start path on the data of src/main/resources (shooter, hdr, moregames): the
 * language list or the sound prompt, the splash, the loading steps and the title menu; each menu
 * entry opens its screen and Back returns; the settings record is read again by a fresh initGame;
 * a drag over a menu list selects the row under it. The first case needs the empty record store of
 * a first start, so it runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ShooterStartTest
{
	// The menu's own screen.
	private static int menuScreen() throws Exception
	{
		// The MenuScreen's own state, apart from Player's screen.
		return (Integer) field(MenuScreen.class, menu(), "screenState");
	}

	// A key event (the menus take events), then time for the slide to end.
	private static void press(int mask)
	{
		// Straight to the game with a mask: 16 opens the entry, 64 goes back.
		game.keyPressed(mask);
		ticks(20);
	}

	// From the title menu, entry id opens menu screen expected; Back (right soft key) returns.
	private static void openAndBack(int id, int expected) throws Exception
	{
		select(MenuScreen.menuItems, id);
		// 16 opens the selected entry.
		press(16);
		assertEquals(2, screen());
		assertEquals(expected, menuScreen(), "entry " + id);
		// 64 is Back.
		press(64);
		assertEquals(1, menuScreen(), "back from " + id);
	}

	@Test
	@Order(1)
	void bootsToTheTitleMenuAndEveryEntryOpensAndReturns() throws Exception
	{
		// With no language for the device's locale the language list comes first.
		boot("xx-XX");
		assertEquals(1, Player.languageCount);
		assertEquals(9, screen());
		tick();
		key(SOFT1, 1);
		assertEquals(0, Log.getCurrent());
		assertEquals(5, screen());
		key(SOFT1, 1);
		assertTrue(Player.soundPlayer.isEnabled());
		assertEquals(6, screen());
		// Moves the clock past the splash.
		time += 2600;
		tick();
		assertEquals(0, screen());
		// The loading steps, up to 100 frames.
		for (int i = 0; i < 100 && screen() == 0; i++)
		{
			tick();
		}
		assertEquals(2, screen());
		assertNotNull(Player.layers[7]);
		assertNotNull(Player.layers[10]);
		assertNotNull(Player.layers[13]);
		assertEquals(3, Player.levelData.length);
		assertEquals(1, Player.levelData[0][3]);
		assertEquals(2, Player.levelData[1][3]);
		assertEquals(3, Player.levelData[2][3]);
		ticks(20);
		assertEquals(1, menuScreen());

		// 203 and 202 both open menu screen 7.
		openAndBack(119, 6);
		openAndBack(47, 5);
		openAndBack(203, 7);
		openAndBack(202, 7);
		openAndBack(13, 3);

		// More games: its own screen (3) until Back.
		select(MenuScreen.menuItems, 6);
		press(16);
		assertEquals(3, screen());
		assertTrue(Player.moreGames.hasMore());
		game.keyPressed(64);
		ticks(20);
		assertEquals(2, screen());

		// Exit asks first (7); No returns to the menu.
		press(64);
		assertEquals(7, screen());
		key(SOFT2, 1);
		ticks(20);
		assertEquals(2, screen());

		// Options: sound and hints switch; hints is kept in the settings record.
		select(MenuScreen.menuItems, 13);
		press(16);
		select(MenuScreen.toggleItems, 15);
		press(16);
		assertFalse(Player.soundPlayer.isEnabled());
		select(MenuScreen.toggleItems, 70);
		assertTrue(Player.musicEnabled);
		press(16);
		assertFalse(Player.musicEnabled);
		press(64);
		assertEquals(1, menuScreen());

		// Select level, first level: with progress kept a prompt (8) comes first, then the level
		// loads (4).
		MenuScreen.confirmRequired = true;
		select(MenuScreen.menuItems, 119);
		press(16);
		// Row 0 is the first level.
		menu().selectedIndex = 0;
		game.keyPressed(16);
		assertEquals(8, screen());
		tick();
		key(SOFT1, 1);
		assertEquals(4, screen());
		assertEquals(1, Player.gameMode);
		ticks(3);

		// The application ends, then starts anew: the record gives back what was set.
		game.release();
		Player.musicEnabled = true;
		Player.continueLevel = -1;
		game = new Player();
		game.initGame();
		assertFalse(Player.musicEnabled);
		assertEquals(0, Player.continueLevel);
		assertEquals(0, Log.getCurrent());
		assertEquals(5, screen());
		assertNotEquals(null, Log.loadString(5, null));
	}

	@Test
	@Order(2)
	void dragSelectsTheTitleMenuRowUnderIt() throws Exception
	{
		// No game saved and, as at a first start, no settings and no level entered: Continue (11)
		// is hidden, so the second of the rows, 18 pixels apart from y 100, is Select level (119).
		// A drag to y 137 on the canvas is y 127 in the menu.
		Log.remove(0);
		Player.continueLevel = -1;
		bootToMenu();
		// 137 on the canvas is 127 in the menu; (127 - 100) / 18 = 1, the second row.
		canvas.pointerDragged(120, 137);
		tick();
		assertEquals(119, MenuScreen.menuItems[menu().selectedIndex]);
	}

	@Test
	@Order(3)
	void dragSelectsTheLanguageRowUnderIt() throws Exception
	{
		// Two languages (a header of two entries, as /hdr holds): their rows, a line and a 5-pixel
		// gap (20 pixels) apart, start at y 141, so a drag to y 178 (188 on the canvas) is on the
		// second.
		bootToMenu();
		// The header of two languages, as /hdr holds it.
		Player.languageCount = Log.readLanguages(new byte[] { 2, 2, 'e', 'n', 2, 1, 0, 'E', 1, 0, 'L', 2, 'd', 'e', 2, 1, 0, 'D', 1, 0, 'S' });
		select(MenuScreen.menuItems, 13);
		press(16);
		// Toggle 1 opens the language list (menu screen 0).
		select(MenuScreen.toggleItems, 1);
		press(16);
		assertEquals(0, menuScreen());
		// 188 on the canvas is 178 in the menu; (178 - 141) / 20 = 1, the second row.
		canvas.pointerDragged(120, 188);
		tick();
		assertEquals(1, menu().selectedIndex);
	}
}

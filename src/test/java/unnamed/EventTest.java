package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the scripts of test resource /event/900 through Player's commands. The resource holds
 * three scripts (the byte layout is documented in Event):
 *
 * script 1: 0 SETFLAG 3,7 | 4 SETVALUE 6,2 | 8 CALL 12 (objective 5 done) | 11 GETVALUE 3,r0
 *           | 14 WAIT 2 | 17 CALL 25 (r0 = mode) | 19 START 2 | 22 WAITFLAG 4,1
 *           | 26 CALL 24 9 (menu action 9: the level is over) | 29 END
 * script 2: 0 IFFLAG 3,7 -> 7 | 6 END | 7 CALL 68 0 0 (r1 = 240, r2 = 322) | 11 IFREG r1,240 -> 18
 *           | 17 END | 18 IFLESS r2,323 -> 25 | 24 END | 25 SETFLAG 4,1 | 29 END
 * script 3: 0 IFREG r0,5 -> 7 | 6 END | 7 SETFLAG 5,1 | 11 WAIT 1 | 14 JUMP 11
 */
class EventTest
{
	private Event scene;
	private Cell objective;

	@BeforeEach
	void setUp() throws Exception
	{
		DataReader.folder = "/event/";
		scene = new Event();
		scene.owner = new Player();
		// Scripts use flags 3, 4 and 5.
		scene.flags = new int[50];
		Player.scene = scene;
		scene.load(900);

		objective = new Cell();
		objective.id = 5;
		objective.state = 1;
		Player.objectives = new Cell[] { objective };
		Player.objectiveCount = 1;
		Player.soundPlayer = MediaPlayer.getInstance();
		// menu is private; menu action 9 of script 1 goes through it.
		Field menu = Player.class.getDeclaredField("menu");
		menu.setAccessible(true);
		menu.set(null, new MenuScreen());
		Player.mode = 1;
	}

	@Test
	void levelScriptReachesPlayer()
	{
		scene.start(1, -1);
		scene.update();
		assertEquals(7, scene.flags[3]);
		assertEquals(2, scene.owner.getValueAt(6));
		assertEquals(2, objective.state);
		// r0 holds value 3, and the script waits two frames.
		assertEquals(240, scene.table[scene.activeList[0]][6]);
		scene.update();
		assertEquals(0, scene.flags[4]);
		scene.update();
		// Script 1 read the mode into r0, started script 2 and waits for flag 4, which script 2 set
		// in the same frame before it ended.
		assertEquals(1, scene.table[scene.activeList[0]][6]);
		assertEquals(1, scene.flags[4]);
		assertEquals(1, scene.activeCount);
		// The mode changes only on the next frame, when WAITFLAG passes.
		assertEquals(1, Player.mode);
		scene.update();
		assertEquals(9, Player.mode);
		assertEquals(0, scene.activeCount);
	}

	@Test
	void argumentsStopAndReset()
	{
		// Script 99 does not exist, so nothing starts.
		scene.start(99, -1);
		assertEquals(0, scene.activeCount);
		// Argument 5 becomes r0, so script 3 takes its IFREG branch and loops on WAIT.
		scene.start(3, -1, new int[] { 5 });
		scene.update();
		scene.update();
		assertEquals(1, scene.flags[5]);
		assertEquals(1, scene.activeCount);
		// Stopping takes effect at the next update.
		scene.stop(0);
		scene.update();
		assertEquals(0, scene.activeCount);
		// After reset, script 3 no longer starts, as with the absent script 99.
		scene.reset();
		scene.start(3, -1);
		assertEquals(0, scene.activeCount);
	}

	@Test
	void levelLoadStopsEveryScript() throws Exception
	{
		// Sixteen copies run; releaseResources must end them all by the next update.
		for (int i = 0; i < 16; i++)
		{
			scene.start(3, -1, new int[] { 5 });
		}
		Method release = Player.class.getDeclaredMethod("releaseResources");
		release.setAccessible(true);
		release.invoke(null);
		scene.update();
		assertEquals(0, scene.activeCount);
	}
}

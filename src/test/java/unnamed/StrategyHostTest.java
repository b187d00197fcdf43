package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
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
	private static Painter painter = new Painter();

	@BeforeAll
	static void boot() throws Exception
	{
		Emulator.start();
		// The host is booted without a display.
		host = new Config(null);
		host.boot();
		// Off for the whole class.
		Config.vibrationOn = false;
		// A screen-sized image to draw into.
		painter.setGraphics(Image.createImage(Config.screenWidth, Config.screenHeight).getGraphics());
	}

	// The mission in play: the left soft key skips the briefing; the mission's script first puts
	// the camera and the cursor on the player's base.
	private static void startMission()
	{
		// Stage 0 is the only mission in the data.
		World.stage = 0;
		Config.startMission();
		Config.tick();
		// -6 is the left soft key; press and release skip the briefing.
		host.keyPressed(-6);
		host.keyReleased(-6);
		// 11 ticks let the mission's script set the camera and cursor on the base.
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
		// Statics persist across the class's tests, so the setting is put back.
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

	// A rifleman of the team given, dx pixels east of the commander.
	private static GameUnit unitBesideTheLeader(int team, int dx)
	{
		GameUnit leader = World.leaders[0];
		return World.createUnit(0, leader.x + dx, leader.y, team, 0, (byte) 0);
	}

	private static void set(Object owner, String name, Object value) throws Exception
	{
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(owner, value);
	}

	@Test
	void abilitiesFireOnceAndRechargeFromTheirOwnCooldowns() throws Exception
	{
		startMission();
		// The table holds 8 shorts per ability: ability 2's field 2 is at 2 * 8 + 2 = 18, ability
		// 4's at 34.
		short[] abilities = (short[]) Shooter.field(World.class, null, "abilities");
		// Cooldowns (field 2) of 50 for the heal (ability 2) and 60 for the damage buff (4).
		abilities[2 * 8 + 2] = 50;
		abilities[4 * 8 + 2] = 60;
		// A rifleman heals: once, and the cooldown runs down from the heal's own.
		GameUnit medic = unitBesideTheLeader(0, 0);
		medic.setHighlighted(true);
		Config.tick();
		// Set from 50 and counted down once in the same tick, hence 49.
		assertEquals(49, medic.cooldown);
		Config.tick();
		assertEquals(48, medic.cooldown);
		// With the damage buff as the type's ability.
		World.unitStats[30] = 4;
		GameUnit captain = unitBesideTheLeader(0, 0);
		captain.setHighlighted(true);
		Config.tick();
		assertEquals(59, captain.cooldown);
		World.unitStats[30] = 2;
	}

	@Test
	void linkedUnitActsAgainOnceItsLinkRunsOut() throws Exception
	{
		startMission();
		GameUnit unit = unitBesideTheLeader(0, 0);
		set(unit, "marked", true);
		set(unit, "linkTimer", 2);
		unit.cooldown = 10;
		// Held on the first tick; released on the second, then its own ticks run again.
		for (int i = 0; i < 5; i++)
		{
			Config.tick();
		}
		assertEquals(6, unit.cooldown);
	}

	@Test
	void chargeBlastMarksTheUnitsItHits()
	{
		startMission();
		GameUnit raider = unitBesideTheLeader(1, 30);
		// A team-0 charge, as a level record places it, beside the raider.
		Unit charge = World.spawnUnit(126);
		charge.x = raider.x;
		charge.y = raider.y;
		// Until the charge's slot is freed, at most 100 ticks.
		for (int i = 0; i < 100 && World.slotUsed[charge.slot] == 1; i++)
		{
			Config.tick();
		}
		assertTrue(raider.health < raider.maxHealth);
		// The hit marker left on the raider is drawn.
		Unit marker = World.findUnit(127, 0);
		// Bounds start inverted (min 2^30, max -2^30), so bounds[0] < bounds[2] holds only if
		// render extended them.
		Geometry.setRect(Anim.bounds, 1 << 30, 1 << 30, -(1 << 30), -(1 << 30));
		Anim.drawMode = 2;
		marker.render(painter);
		// Back to 0 for the other tests.
		Anim.drawMode = 0;
		assertTrue(Anim.bounds[0] < Anim.bounds[2]);
	}

	@Test
	void splashShotDealsEveryUnitInItsConeTheSameDamage()
	{
		startMission();
		GameUnit gunner = unitBesideTheLeader(0, 0);
		GameUnit near = unitBesideTheLeader(1, 20);
		GameUnit far = unitBesideTheLeader(1, 40);
		// Health high enough that neither falls, so their damage can be compared.
		near.health = far.health = 20000;
		// Cells are 8 pixels (x >> 3), so stepping x by 8 sets each cell on the row once.
		for (int x = gunner.x; x <= far.x; x += 8)
		{
			TileMap.setCell(x >> 3, gunner.y >> 3, 0);
		}
		// Ability 9 readied: weapon 8 hits all in the cone it faces.
		gunner.coneShotReady = true;
		gunner.facing = Unit.directionOf(1, 0);
		gunner.dispatch(0, 0, 8, 1, near.handle(), new int[] {gunner.x, gunner.y});
		assertTrue(near.health < 20000);
		assertEquals(near.health, far.health);
	}

	@Test
	void tutorialHintsRunToTheirEnd() throws Exception
	{
		startMission();
		TutorialManager.clearSlots();
		// Cleared so the hints start from no dialog.
		World.dialogState = 0;
		// A delay holds the pointer for its ticks, then lets it go.
		TutorialManager.startDelay(1, 3);
		assertTrue(Pointer.waiting);
		for (int i = 0; i < 5; i++)
		{
			TutorialManager.update();
		}
		assertFalse(Pointer.waiting);
		// An arrow hint and a message box show the pages they are given.
		TutorialManager.startArrowHint(1, 2, 143);
		TutorialManager.update();
		assertEquals(143, Shooter.field(TextPager.class, null, "currentPageId"));
		TutorialManager.clearSlots();
		World.dialogState = 0;
		TutorialManager.startMessageBox(144, 143, 144, 143, 144, 0, 0, 0, -1, -1, -1);
		TutorialManager.update();
		assertEquals(144, Shooter.field(TextPager.class, null, "currentPageId"));
		TutorialManager.clearSlots();
		// An order hint whose unit is gone waits instead of failing.
		GameUnit unit = unitBesideTheLeader(0, 0);
		unit.actionCode = 99;
		TutorialManager.startOrderHint(143, 144, 143, 99, 2);
		// Up to 100 updates for slot 0 to reach step 3; the camera is updated with it.
		for (int i = 0; i < 100 && TutorialManager.slots[0][17] != 3; i++)
		{
			TutorialManager.update();
			Camera2.update();
		}
		World.removeUnit(unit);
		TutorialManager.update();
		assertEquals(3, TutorialManager.slots[0][17]);
		TutorialManager.clearSlots();
		// With every plain slot taken, a followed unit gets no marker; the hint still follows it.
		while (World.spawnUnit(2) != null)
		{
		}
		unit = unitBesideTheLeader(0, 0);
		unit.actionCode = 99;
		TutorialManager.startFollow(1, 0, 0, 143, 99);
		TutorialManager.update();
		// -1 in field 7 is no marker; field 0 still 1, the hint running.
		assertEquals(-1, TutorialManager.slots[0][7]);
		assertEquals(1, TutorialManager.slots[0][0]);
	}
}

package unnamed;

import java.io.IOException;

/**
 * A soldier on the cell grid: the player (Player.player, level record 2) and, through Patroller,
 * the allies. Positions are 8.8 fixed point; speed is in 1/256 pixel per tick.
 *
 * States: 0 stands, 1 walks under the keys, 2 fires, 3 reloads, 5 walks a path, 6 dies (body
 * animation; the player stays in 6, as Entity and ChaserUnit expect, an ally goes on to 9, dead),
 * 7 is thrown by a blast towards targetX/targetY, 8 mans a machine gun (carrier), 13 is out of
 * play, 16 plants a bomb. Patroller adds its own uses of 11 and 12.
 *
 * Weapons are the type 9 objects of the level (Player.findItemType): params[0] kind (0 to 3, the
 * HUD icon; kind 1 has endless rounds, kind 3 is thrown as a grenade), params[1] damage (a
 * grenade's blast power), params[2] ticks between shots, params[3] range in pixels (a grenade's
 * blast reach), params[4] rounds in a full clip, values[0] the sound of a shot. slotValues holds
 * the rounds a slot has in all, slotFlags those in its clip.
 */
public class Walker extends ObjectState
{
	// Cell values a soldier may stand on: 1 path, 15 open ground (see Player.isPathCell, isExitCell).
	public static final int[] walkableTiles = { 1, 15 };

	// Set by Player.applyBlast when an explosion reaches an enemy.
	public static boolean blasted;

	// Animation ids, eight to a table, indexed by facing (resource 48, Player.update step 3).
	// aimFrames holds the frames of the aim arrow in HUD sheet 10 instead.
	public static int[] idleFrames, walkFrames, runFrames, crouchFrames, proneFrames, crawlFrames, aimFrames,
			shootFrames, crouchShootFrames, proneShootFrames, reloadFrames, throwFrames, knifeFrames, hitFrames,
			dieFrames, deadFrames, hideFrames, unhideFrames, climbFrames, jumpFrames, landFrames, rollFrames,
			turnFrames, pickupFrames, carryFrames, dropFrames, plantFrames, defuseFrames, healFrames,
			saluteFrames, waveFrames, victoryFrames, surrenderFrames, mountFrames, dismountFrames,
			gunnerFrames, swimFrames, fallFrames, stunFrames;

	public int startKind;	// weapon kind held at the start
	public int facing;	// 0 up, then clockwise to 7
	public int facingCount;	// facing at the start of the level (objective kind 6 waits for a turn)
	public int speed;
	public boolean sprinting;
	public boolean nearCover;	// cover (path cells) at hand, see Player.hasNearbyFloor
	public boolean busy;	// emptying a crate
	public boolean hidden;	// inside a hiding place
	public int health;
	public int maxHealth;
	public int healTimer;
	public int period;	// ticks between two health gains of rate (allies)
	public int rate;
	public int tickCount;
	public int[] timers = new int[4];	// ticks until each weapon slot may fire again
	public int timerSlot;
	public int step;	// index in the path; the path ends at stepTotal - 1
	public int stepTotal;
	public int targetX;
	public int targetY;
	public boolean finished;	// the blast that threw the soldier was fatal
	public int layer;	// 1 draws the soldier under the world, see Player.paint
	public int attrib;	// free value of the scripts (commands 43, 44)
	public int[] flagWords = new int[4];	// free bits of the scripts (commands 47, 48)
	public ChaserUnit carrier;	// machine gun offered (state 0) or manned (state 3)
	public Observer observer;
	public Button animator;	// the figure
	public Button bodySprite;	// dying, dead and thrown
	public ObjectState[] slotItems = new ObjectState[4];
	public short[] slotValues = new short[4];
	public byte[] slotFlags = new byte[4];
	public int slotCount;
	public int activeSlot;

	private int stance;	// 0 standing, 2 crouching, 3 prone; stance() gives 1 while running
	private int moveTicks;
	private Monster hideSpot;
	private short[] pathX = new short[96];
	private short[] pathY = new short[96];

	public Walker()
	{
		super(2);
		animator = new Button();
		bodySprite = new Button();
		// The body animations play once and keep their last frame.
		bodySprite.flags = 0x800;
	}

	/**
	 * Record 2, and the first part of Patroller's record 16: u8 flag, u8 x 5 hit shape (params 0 to
	 * 4), u8 sprite sheet, u8 weapon kind held, u8 health, s16 speed, u8 period, u8 rate, u8 slot
	 * count, then per slot u8 weapon kind and s16 rounds. The weapon records (type 9) must come
	 * before it in the level, and an ally's period must be at least 1.
	 */
	public void readState(DataReader in)
	{
		try
		{
			flag = in.read() & 255;
			readHeader(in);
			params[5] = (byte) in.read();
			startKind = in.read();
			health = maxHealth = in.read();
			speed = in.readShort();
			period = in.read();
			rate = in.read();
			slotCount = in.read();
			// The loop runs on activeSlot itself because reload() fills the clip of the slot in
			// hand, so each slot starts with a full clip, or with all its rounds when it has
			// fewer.
			for (activeSlot = 0; activeSlot < slotCount; activeSlot++)
			{
				slotItems[activeSlot] = Player.findItemType(in.read());
				slotValues[activeSlot] = in.readShort();
				reload();
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		animator.sheet = bodySprite.sheet = params[5];
		activeSlot = 0;
		// The last slot of that kind wins; with none, slot 0 stays in hand.
		setKind(startKind);
	}

	// Level start: keeps place, state and weapons, forgets path, aim and offers.
	public void reset()
	{
		step = stepTotal = 0;
		facingCount = facing;
		finished = busy = hidden = false;
		carrier = null;
		observer.target = null;
		observer.kind = observer.phase = 0;
		refreshFrame();
	}

	// Takes the weapon of the given kind in hand, if the soldier carries one.
	public void setKind(int kind)
	{
		for (int i = 0; i < slotCount; i++)
		{
			if (slotItems[i].params[0] == kind)
			{
				activeSlot = i;
			}
		}
	}

	public int kind()
	{
		return slotCount == 0 ? -1 : slotItems[activeSlot].params[0];
	}

	public int stance()
	{
		return sprinting ? 1 : stance;
	}

	public void setActiveSlot(int slot)
	{
		activeSlot = slot;
	}

	public void cycleSlot()
	{
		if (slotCount > 0)
		{
			setActiveSlot((activeSlot + 1) % slotCount);
		}
	}

	public void setDirection(int dir)
	{
		facing = dir;
		refreshFrame();
	}

	// Direction to the aimed-at enemy, or the facing without one.
	public int aimDirection()
	{
		Entity e = observer.target;
		return e == null ? facing : Player.directionOf(e.screenX - screenX, e.screenY - screenY);
	}

	public void setState(int newState)
	{
		state = newState;
		if (newState == 6 || newState == 7 || newState == 9)
		{
			bodySprite.setAnimation((newState == 6 ? dieFrames : newState == 7 ? fallFrames : deadFrames)[facing]);
		}
		refreshFrame();
	}

	// Puts the animation of the present state, stance and facing on the figure.
	public void refreshFrame()
	{
		int[] table;
		switch (state)
		{
			case 1:
			case 5:
				table = stance == 3 ? crawlFrames : sprinting ? runFrames : walkFrames;
				break;
			case 2:
				table = kind() == 3 ? throwFrames : stance == 3 ? proneShootFrames : stance == 2 ? crouchShootFrames : shootFrames;
				break;
			case 3:
				table = reloadFrames;
				break;
			case 8:
				table = gunnerFrames;
				break;
			case 16:
				table = plantFrames;
				break;
			default:
				table = busy ? pickupFrames : healTimer > 0 ? healFrames : stance == 3 ? proneFrames : stance == 2 ? crouchFrames : idleFrames;
				break;
		}
		// refreshFrame runs every tick, so the animation is only set again when the table changes,
		// which keeps it from starting over.
		if (animator.current != table[facing])
		{
			animator.setAnimation(table[facing]);
		}
	}

	public void tickTimers()
	{
		for (int i = 0; i < timers.length; i++)
		{
			if (timers[i] > 0)
			{
				timers[i]--;
			}
		}
	}

	// One shot of the weapon in hand at the aimed-at enemy; an emptied clip starts a reload.
	public void fireShot()
	{
		if (slotCount == 0 || slotFlags[activeSlot] <= 0)
		{
			return;
		}
		ObjectState weapon = slotItems[activeSlot];
		slotFlags[activeSlot]--;
		if (weapon.params[0] != 1)
		{
			slotValues[activeSlot]--;
		}
		Player.playSound(weapon.values[0]);
		// The shot is heard within 150 pixels.
		Player.alertNearby(screenX >> 8, screenY >> 8, screenX >> 8, screenY >> 8, 150);
		Entity e = observer.target;
		// Round and sound are spent even without a target or a clear line.
		if (e != null && Player.isClearPath(screenX >> 8, screenY >> 8, e.screenX >> 8, e.screenY >> 8))
		{
			// The damage is read unsigned, so a stored -56 counts as 200.
			e.damage(weapon.params[1] & 255, screenX, screenY);
		}
		// A reload only starts while rounds are left; kind 1 always reloads.
		if (slotFlags[activeSlot] == 0 && (weapon.params[0] == 1 || slotValues[activeSlot] > 0))
		{
			setState(3);
		}
	}

	// Refills the clip of the slot in hand from its rounds.
	public void reload()
	{
		ObjectState weapon = slotItems[activeSlot];
		int clip = weapon.params[4] & 255;
		// The clip takes the smaller of its size and the rounds left, except for kind 1, which
		// always fills it; with a clip of 30, 12 rounds give 12 and 100 give 30. slotValues still
		// counts the rounds in the clip.
		slotFlags[activeSlot] = (byte) (weapon.params[0] == 1 || slotValues[activeSlot] > clip ? clip : slotValues[activeSlot]);
	}

	// Path goal in pixels; the soldier walks it in state 5 (followPath).
	public void setPosition(int x, int y)
	{
		step = 0;
		stepTotal = PathFinder.findPath((screenX >> 8) / Effects.cellH, (screenY >> 8) / Effects.cellW,
				x / Effects.cellH, y / Effects.cellW, pathX, pathY, walkableTiles);
	}

	public void moveTo(int x, int y)
	{
		setPosition(x, y);
		setState(5);
	}

	// Whether cover is at hand (Player.hasNearbyFloor): an ally's at each change of state
	// (Patroller.setState), the player's every tick.
	public void setCover(boolean cover)
	{
		nearCover = cover;
	}

	// One tick along the path, towards the centre of the next cell; the end of it stops the walk.
	public void followPath()
	{
		// A stepTotal of 0 (no path) or 1 (already in the goal cell) ends the walk at once.
		if (step >= stepTotal - 1)
		{
			setState(0);
			return;
		}
		// The shift applies to the whole sum, giving the centre of the next cell in 8.8; with
		// cellH 16 and column 3 that is (48 + 8) << 8.
		int tx = pathX[step + 1] * Effects.cellH + (Effects.cellH >> 1) << 8;
		int ty = pathY[step + 1] * Effects.cellW + (Effects.cellW >> 1) << 8;
		int dx = tx - screenX;
		int dy = ty - screenY;
		int dist = Geometry.distance(dx, dy);
		// Within one tick's move the soldier snaps onto the centre, so he never overshoots, and
		// dist is never 0 in the divisions below.
		if (dist <= speed)
		{
			screenX = tx;
			screenY = ty;
			if (++step >= stepTotal - 1)
			{
				setState(0);
			}
			return;
		}
		screenX += dx * speed / dist;
		screenY += dy * speed / dist;
		facing = Player.directionOf(dx, dy);
	}

	// Ends a throw; finished tells whether it killed the soldier.
	public void endThrow(boolean fatal)
	{
		// A throw also ends in death when the blast took the health to 0 or below.
		finished = fatal || health <= 0;
	}

	// A blast within reach: the soldier loses power and is thrown 12 pixels backwards.
	public void push(int power)
	{
		// Hidden soldiers, and those already falling, thrown, dead or out of play, take no further
		// blast.
		if (hidden || state == 6 || state == 7 || state == 9 || state == 13)
		{
			return;
		}
		if (state == 8)
		{
			// The gun is let go, so it is free again.
			carrier.setManned(false);
		}
		health -= power;
		targetX = screenX - Player.dirDeltaX[facing] * 12;
		targetY = screenY - Player.cosTable[facing] * 12;
		// When the landing spot is blocked the throw plays on the spot.
		if (!walkable(targetX, targetY))
		{
			targetX = screenX;
			targetY = screenY;
		}
		setState(7);
	}

	public void damage(int amount, int fromX, int fromY)
	{
		// State 7 is not excluded: a shot during a throw can kill and stop it.
		if (hidden || state == 6 || state == 9 || state == 13)
		{
			return;
		}
		if ((health -= amount) <= 0)
		{
			health = 0;
			setState(6);
		}
	}

	// A machine gun next to the soldier offers itself, every tick while it is free.
	public void offerGun(ChaserUnit gun)
	{
		// While manning a gun, other offers do not replace it.
		if (state != 8)
		{
			carrier = gun;
		}
	}

	public void beginInteraction()
	{
		busy = true;
		setState(0);
	}

	public void endInteraction()
	{
		busy = false;
	}

	public void onEvent(Painter painter)
	{
		if (hidden)
		{
			return;
		}
		int px = screenX >> 8;
		int py = screenY >> 8;
		if (Player.scopeZoomed)
		{
			// This makes px 2 * px - 120 - Camera.tileX.
			px -= 120 - px + Camera.tileX;
			py -= 161 - py + Camera.tileY;
		}
		(state == 6 || state == 7 || state == 9 ? bodySprite : animator).draw(painter, px, py);
	}

	// The player's soldier, once a frame in game mode 1. Patroller has its own tick.
	public void tick()
	{
		tickTimers();
		if (healTimer > 0)
		{
			healTimer--;
		}
		// A free gun that is no longer next to the soldier stops being offered.
		if (carrier != null && carrier.state == 0 && !carrier.isAdjacent())
		{
			carrier = null;
		}
		nearCover = Player.hasNearbyFloor(screenX >> 8, screenY >> 8, facing, stance == 3);
		bodySprite.update();
		observer.applyTarget();
		switch (state)
		{
			case 6:
				// Once the soldier has fallen, the game is lost (mode 2 ends the ticks).
				if (bodySprite.isFinished())
				{
					Player.applyMenuAction(2);
				}
				// Returning here skips refreshFrame and the figure's update.
				return;
			case 7:
				if (bodySprite.isFinished())
				{
					endThrow(false);
					screenX = targetX;
					screenY = targetY;
					setState(finished ? 6 : 0);
				}
				else
				{
					// The rest of the way is shared out over the ticks left.
					int left = bodySprite.totalTime() - bodySprite.elapsed;
					// The remainder of the integer division is left over each tick; the snap to
					// targetX/targetY at the end makes up for it. With 12 pixels and 4 ticks left,
					// 3 pixels go each tick.
					screenX += (targetX - screenX) / left;
					screenY += (targetY - screenY) / left;
				}
				return;
			case 13:
				return;
			case 8:
				carrier.steer();
				// downFlag is cleared so the same press does not also reach act next tick.
				if (GameCanvas.wasPressed(0x80) || Player.downFlag)
				{
					Player.downFlag = false;
					carrier.setManned(false);
					setState(0);
				}
				break;
			case 3:
			case 16:
				if (animator.isFinished())
				{
					if (state == 3)
					{
						reload();
					}
					else
					{
						armBomb();
					}
					setState(0);
				}
				break;
			default:
				control();
				break;
		}
		refreshFrame();
		animator.update();
	}

	// Keys and touch pad: move, fire, reload, change weapon, hide or change stance, man a gun.
	private void control()
	{
		int dir = 8;
		// The rows of the key table refine each other, so two held keys give a diagonal.
		for (int i = 0; i < Player.shapeTable.length; i++)
		{
			if (GameCanvas.isKeyHeld(Player.shapeTable[i][0]) && dir == Player.shapeTable[i][1])
			{
				dir = Player.shapeTable[i][2];
			}
		}
		// The touch pad wins over the keys; padDirection is one more than the direction, 0 for
		// none.
		if (Player.clickPending && Player.padDirection > 0)
		{
			dir = Player.padDirection - 1;
		}
		if (Player.pressedRight)
		{
			Player.pressedRight = false;
			cycleSlot();
		}
		// The press is used up even while busy or hidden.
		boolean action = GameCanvas.wasPressed(0x80) || Player.downFlag;
		Player.downFlag = false;
		if (busy)
		{
			return;
		}
		if (hidden)
		{
			if (action || dir != 8)
			{
				hidden = false;
				hideSpot.setState(0);
			}
			return;
		}
		if (action)
		{
			act();
		}
		boolean fire = GameCanvas.isKeyHeld(0x1010) || Player.fireRequested;
		// Fire next to a free gun mans it instead of shooting.
		if (carrier != null && carrier.state == 0
				&& (fire || carrier.isUnderPointer() && Player.consumePointerRelease()))
		{
			carrier.setManned(true);
			setState(8);
			return;
		}
		aim();
		if (fire && slotCount > 0)
		{
			if (slotFlags[activeSlot] > 0)
			{
				// Each slot has its own timer, so changing weapons does not share the wait.
				if (timers[activeSlot] == 0)
				{
					timers[activeSlot] = slotItems[activeSlot].params[2];
					setState(2);
					if (kind() == 3)
					{
						throwGrenade();
					}
					else
					{
						fireShot();
					}
				}
			}
			else if (kind() == 1 || slotValues[activeSlot] > 0)
			{
				setState(3);
			}
			// While fire is held the soldier does not move.
			return;
		}
		if (state == 2)
		{
			setState(0);
		}
		move(dir);
	}

	// The nearest visible enemy within the weapon's range and about the facing.
	private void aim()
	{
		Entity best = null;
		// Without a weapon the range is 0 and nothing is aimed at.
		int bestDist = slotCount == 0 ? 0 : slotItems[activeSlot].params[3] & 255;
		for (int i = 0; i < Player.visibleEnemyCount; i++)
		{
			Entity e = Player.entities[Player.enemyOrder[i]];
			int dist = Geometry.distance(e.screenX - screenX, e.screenY - screenY) >> 8;
			if (e.state != 1 && e.state != 17 && e.state != 14 && dist < bestDist
					&& (Player.directionOf(e.screenX - screenX, e.screenY - screenY) - facing + 9) % 8 <= 2
					&& Player.isClearPath(screenX >> 8, screenY >> 8, e.screenX >> 8, e.screenY >> 8))
			{
				best = e;
				bestDist = dist;
			}
		}
		observer.target = best;
		observer.kind = best == null ? 0 : 1;
	}

	// Hides in a free hiding place within 25 pixels, or else goes from standing to crouching to
	// prone and back.
	private void act()
	{
		// The first free place in the list is taken, not the nearest.
		for (int i = 0; i < Player.hidingPlaceCount; i++)
		{
			Monster spot = Player.hidingPlaces[i];
			if (spot.state == 0 && Geometry.distance(spot.screenX - screenX, spot.screenY - screenY) >> 8 < 25)
			{
				hideSpot = spot;
				hidden = true;
				spot.setState(1);
				setState(0);
				return;
			}
		}
		// Stance goes 0, 2, 3, then back to 0.
		stance = stance == 0 ? 2 : stance == 2 ? 3 : 0;
	}

	private void throwGrenade()
	{
		// Without a target the grenade lands 80 pixels ahead.
		int tx = screenX + Player.dirDeltaX[facing] * 80;
		int ty = screenY + Player.cosTable[facing] * 80;
		if (observer.target != null)
		{
			tx = observer.target.screenX;
			ty = observer.target.screenY;
		}
		slotFlags[activeSlot]--;
		slotValues[activeSlot]--;
		// Thrown from 20 pixels above the feet; kind 0 counts its kills for the player.
		observer.shell = Player.createProjectile(screenX, screenY, tx, ty, 20 << 8, 0, 0);
		observer.phase = 1;
	}

	// The bomb site the soldier stands at starts its countdown.
	private void armBomb()
	{
		// Every bomb site near the player is armed.
		for (int i = 0; i < Player.pickupCount; i++)
		{
			if (Player.pickups[i].isNearPlayer())
			{
				Player.pickups[i].setState(1);
			}
		}
	}

	private void move(int dir)
	{
		if (dir == 8)
		{
			moveTicks = 0;
			sprinting = false;
			// Without a direction, a path set by setPosition is walked on.
			if (step < stepTotal - 1)
			{
				if (state != 5)
				{
					setState(5);
				}
				followPath();
			}
			else if (state == 1 || state == 5)
			{
				setState(0);
			}
			return;
		}
		// Any move key drops the path.
		stepTotal = 0;
		facing = dir;
		// Standing soldiers break into a run after 20 ticks of walking.
		sprinting = stance == 0 && ++moveTicks > 20;
		// With speed 512: prone 128, crouching 256, walking 512, running 1024.
		int v = stance == 3 ? speed >> 2 : stance == 2 ? speed >> 1 : sprinting ? speed << 1 : speed;
		int nx = screenX + (Player.dirDeltaX[dir] * v >> 8);
		int ny = screenY + (Player.cosTable[dir] * v >> 8);
		// Against a wall the soldier slides along whichever axis is still open.
		if (!walkable(nx, ny))
		{
			// The x axis is tried first.
			if (walkable(nx, screenY))
			{
				ny = screenY;
			}
			else if (walkable(screenX, ny))
			{
				nx = screenX;
			}
			else
			{
				nx = screenX;
				ny = screenY;
			}
		}
		screenX = nx;
		screenY = ny;
		if (state != 1)
		{
			setState(1);
		}
	}

	private static boolean walkable(int x, int y)
	{
		int cell = Effects.getCell(x >> 8, y >> 8);
		for (int i = 0; i < walkableTiles.length; i++)
		{
			if (cell == walkableTiles[i])
			{
				return true;
			}
		}
		return false;
	}
}

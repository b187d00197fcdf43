package unnamed;

import java.io.IOException;

/**
 * An enemy soldier (level record 4, or sent out by a barracks). States: 0 on guard, 2 attacking
 * the player, 6 walking to targetX/targetY, 7 patrolling its waypoints, 10 and 11 running to
 * stepX/stepY (where 10 mans its machine gun (gun), if it has one), 13 has just spotted the player,
 * 17 dying, 1 dead.
 *
 * Its template is the type 3 record Player.entityTemplates[values[0]]: values[0] hit points, values[1]
 * damage of a shot, values[2] ticks between shots, values[3] range in pixels (sight and fire; a
 * barracks spreads its soldiers this far), params[6] sprite sheet, params[9] speed in 1/16 pixel
 * a tick.
 */
public final class Entity extends ObjectState
{
	// Animation ids, one per facing, in the order setMode numbers them.
	public static int[] walkFrames;
	public static int[] idleFrames;
	public static int[] shootFrames;
	public static int[] dieFrames;

	/**
	 * Scratch space shared by every soldier, holding up to 96 cells. walkTo copies the result into
	 * the soldier's own path at once.
	 */
	private static short[] pathX = new short[96];
	private static short[] pathY = new short[96];

	public int kind;	// collision code of its structure (assignStructure), found within range rings
	public int range;
	public int facing;	// 0 to 7 as Player.directionOf gives them
	public int hp;
	public int maxHp;
	public int homeX;	// a roaming soldier paces around this x (pixels)
	public int targetX = -1;	// its post (8.8); -1 while none is saved
	public int targetY;
	// Where states 10 and 11 run to (8.8): its structure, a gun, or where a barracks or a sniper
	// shot sends it.
	public int stepX;
	public int stepY;
	public int pathIndex;
	public int priority;
	// 2 patrols its waypoints, 4 marked for the bombing run, 8 may man a machine gun, 16 flying
	// (lower hit boxes in the sniper view, takes no cover); barracks soldiers get 1.
	public int flags;
	public boolean roaming;
	public boolean solid = true;	// takes cover from machine gun fire
	public boolean dead;	// setState put it in state 1; a dying soldier (17) is neither alive nor dead
	public boolean alerted;	// knows of the player, so it ducks behind cover while attacking
	public boolean flying;
	public Button sprite;	// the figure
	public Button shadow;	// the dying body
	public ChaserUnit gun;
	public int[] waypoints;	// x,y pairs in pixels
	public byte[] waypointFlags;	// bit 0 holds it at that waypoint
	private boolean active = true;
	private int timer;
	private int[] path;	// cells col | row << 16 from PathFinder, the start first
	private int node;
	private int goalCol = -1;
	private int goalRow;

	public Entity()
	{
		super(4);
		sprite = new Button();
		shadow = new Button();
		shadow.flags = 0x800;
	}

	public static boolean isEntity(ObjectState o)
	{
		return o.type == 4;
	}

	// Whether a soldier may stand at the 8.8 point.
	public static boolean isOpen(int x, int y)
	{
		int code = Effects.getCell(x >> 8, y >> 8);
		for (int i = 0; i < Walker.walkableTiles.length; i++)
		{
			if (code == Walker.walkableTiles[i])
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * u8 flag, s16 x, s16 y, u8 template, u8 facing, u8 flags, u8 structure kind, u8 structure
	 * range, u8 accuracy, u8 reluctance, u8 n, n * (s16 x, s16 y, u8 waypoint flags). The
	 * template's record must come first.
	 */
	public void readState(DataReader in)
	{
		try
		{
			// & 255 turns an end-of-data -1 into 255.
			flag = in.read() & 255;
			// Pixels to 8.8: x 100 becomes 25600.
			screenX = in.readShort() << 8;
			screenY = in.readShort() << 8;
			values[0] = (short) in.read();
			facing = in.read();
			flags = in.read();
			kind = in.read();
			range = in.read();
			params[0] = (byte) in.read();
			params[3] = (byte) in.read();
			int n = in.read();
			if (n > 0)
			{
				// With no waypoints the arrays stay null; state 7 is only entered when waypoints
				// is set.
				waypoints = new int[n << 1];
				waypointFlags = new byte[n];
				for (int i = 0; i < n; i++)
				{
					waypoints[i << 1] = in.readShort();
					waypoints[(i << 1) + 1] = in.readShort();
					waypointFlags[i] = (byte) in.read();
				}
			}
		}
		catch (IOException e)
		{
			// A short record keeps the fields read so far, and the set-up below still runs.
			e.printStackTrace();
		}
		flying = (flags & 16) != 0;
		solid = !flying;
		// The template must already be in Player.entityTemplates, or this fails.
		hp = maxHp = getTemplate().values[0];
		sprite.sheet = shadow.sheet = getTemplate().params[6];
		// Until a structure, gun or target is assigned, states 10 and 11 run to where it already
		// stands.
		stepX = screenX;
		stepY = screenY;
	}

	public ObjectState getTemplate()
	{
		return Player.entityTemplates[values[0]];
	}

	// The cell from Player.searchRing (col | row << 16, -1 for none) it runs to when alerted.
	public void assignStructure(int cell)
	{
		if (cell != -1)
		{
			// cell is col | row << 16, so 0x00020003 is column 3, row 2. The point is the cell's
			// corner, not its centre.
			stepX = Effects.cellH * (cell & 0xFFFF) << 8;
			stepY = Effects.cellW * (cell >> 16) << 8;
		}
	}

	// A point in pixels to run to, for a barracks soldier.
	public void assignTarget(int x, int y)
	{
		stepX = x << 8;
		stepY = y << 8;
	}

	public void assignGun(ChaserUnit gun)
	{
		this.gun = gun;
		stepX = gun.screenX;
		stepY = gun.screenY;
		// State 10 keeps gun. Any later state other than 10 or 11 drops it.
		setState(10);
	}

	public void setActive(boolean active)
	{
		this.active = active;
	}

	public boolean isAwake()
	{
		return active;
	}

	public boolean isAlive()
	{
		return hp > 0;
	}

	// 0 to 127, see shotMisses.
	public void setAccuracy(int accuracy)
	{
		params[0] = (byte) accuracy;
	}

	// True when a shot over distance (8.8) misses: a random pixel of the distance lies in the
	// range at or beyond the accuracy.
	public boolean shotMisses(int distance)
	{
		// Accuracy 0 misses every shot, since no draw is below 0.
		return Geometry.random((distance >> 8) + 1) >= params[0];
	}

	public void faceAngle(int direction)
	{
		facing = direction;
	}

	// Whether it stands in the cell of the pixel point.
	public boolean reachedAt(int x, int y)
	{
		return (screenX >> 8) / Effects.cellH == x / Effects.cellH
				&& (screenY >> 8) / Effects.cellW == y / Effects.cellW;
	}

	public void damage(int amount, int fromX, int fromY)
	{
		hp -= amount;
		facing = Player.directionOf(fromX - screenX, fromY - screenY);
		if (hp <= 0)
		{
			setState(17);
		}
		else if (state == 0 || state == 6 || state == 7)
		{
			alerted = true;
			setState(2);
		}
	}

	// A noise near the player at the pixel point: it takes cover at its structure, then attacks.
	public void alert(int x, int y)
	{
		// Noises only count in game mode 1.
		if (Player.gameMode == 1 && (state == 0 || state == 6 || state == 7))
		{
			alerted = true;
			facing = Player.directionOf((x << 8) - screenX, (y << 8) - screenY);
			setState(11);
		}
	}

	public void setState(int state)
	{
		this.state = state;
		dead = state == 1;
		timer = 0;
		// Only states 10 and 11 may keep a gun.
		if (state != 10 && state != 11)
		{
			gun = null;
		}
		switch (state)
		{
			case 1:
				// Dead soldiers may complete kind 1 objectives.
				Player.updateObjectives(1);
				break;
			case 2:
				// The post is saved only on the first attack, and cleared once it is walked back
				// to in state 6.
				if (targetX == -1)
				{
					targetX = screenX;
					targetY = screenY;
				}
				break;
			case 17:
				setMode(3);
				break;
		}
	}

	// Puts the animation of mode 0 walk, 1 idle or 2 shoot for its facing on the figure, unless it
	// plays already; mode 3 starts the dying body.
	public void setMode(int mode)
	{
		if (mode == 3)
		{
			shadow.setAnimation(dieFrames[facing]);
			return;
		}
		int anim = (mode == 0 ? walkFrames : mode == 1 ? idleFrames : shootFrames)[facing];
		// Restarting only on change keeps the animation from resetting every tick.
		if (sprite.current != anim)
		{
			sprite.setAnimation(anim);
		}
	}

	public void tick()
	{
		// Inactive or dead soldiers skip the whole tick, animation included.
		if (!active || state == 1)
		{
			return;
		}
		timer++;
		sprite.update();
		switch (state)
		{
			case 0:
				setMode(1);
				// A roaming soldier paces to a new x around homeX now and then.
				if (roaming && timer > 50)
				{
					// A post already saved, from an attack, is walked back to before any new
					// pacing.
					if (targetX == -1)
					{
						int r = getTemplate().values[3];
						// The shift applies to the sum: homeX 200 and range 40 give an x from 160
						// to 240 pixels, in 8.8.
						targetX = homeX + Geometry.randomRange(-r, r) << 8;
						targetY = screenY;
					}
					setState(6);
				}
				lookOut();
				break;
			case 2:
				attack();
				break;
			case 6:
				if (walkTo(targetX, targetY))
				{
					targetX = -1;
					// Patrols only with waypoints and flag 2; otherwise it stands guard.
					setState(waypoints != null && (flags & 2) != 0 ? 7 : 0);
				}
				lookOut();
				break;
			case 7:
				if ((flags & 2) == 0)
				{
					setState(0);
				}
				else if (walkTo(waypoints[pathIndex << 1] << 8, waypoints[(pathIndex << 1) + 1] << 8)
						&& (waypointFlags[pathIndex] & 1) == 0)
				{
					// Wraps back to the first waypoint. A waypoint with bit 0 set holds it there,
					// since the index never moves on.
					pathIndex = (pathIndex + 1) % waypointFlags.length;
				}
				lookOut();
				break;
			case 10:
			case 11:
				if (!walkTo(stepX, stepY))
				{
					break;
				}
				if (gun == null)
				{
					// Arriving without a gun: alerted soldiers attack, the rest stand guard.
					setState(alerted ? 2 : 0);
				}
				else
				{
					// At the gun: it faces the gun's way and arms it.
					facing = gun.facing;
					if (gun.state == 0)
					{
						gun.arm();
					}
				}
				break;
			case 13:
				if (timer > 10)
				{
					setState(2);
				}
				break;
			case 17:
				shadow.update();
				if (shadow.isFinished())
				{
					setState(1);
				}
				break;
		}
	}

	public void draw(Painter g)
	{
		int x = screenX >> 8;
		int y = screenY >> 8;
		if (Player.scopeZoomed)
		{
			// This gives 2x - 120 - tileX; x 100 with tileX 30 gives 50.
			x -= 120 - x + Camera.tileX;
			y -= 161 - y + Camera.tileY;
		}
		(state == 17 ? shadow : sprite).draw(g, x, y);
	}

	private void lookOut()
	{
		if (seesPlayer(true))
		{
			alerted = true;
			setMode(1);
			setState(13);
		}
	}

	// The player within range and sight; unless it is attacking, only ahead of it (its facing and
	// the directions either side).
	private boolean seesPlayer(boolean ahead)
	{
		Walker p = Player.player;
		if (Player.gameMode != 1 || p.health <= 0 || p.hidden || p.state == 13)
		{
			return false;
		}
		int dx = p.screenX - screenX;
		int dy = p.screenY - screenY;
		return Geometry.distance(dx, dy) >> 8 < getTemplate().values[3]
				&& (!ahead || ((Player.directionOf(dx, dy) - facing + 9) & 7) <= 2)
				&& Player.isClearPath(screenX >> 8, screenY >> 8, p.screenX >> 8, p.screenY >> 8);
	}

	// Shoots while it sees the player, else follows it; a player out of the game sends it back to
	// its post.
	private void attack()
	{
		Walker p = Player.player;
		if (Player.gameMode != 1 || p.health <= 0 || p.hidden || p.state == 13)
		{
			setState(6);
		}
		else if (seesPlayer(false))
		{
			int dx = p.screenX - screenX;
			int dy = p.screenY - screenY;
			facing = Player.directionOf(dx, dy);
			setMode(2);
			ObjectState t = getTemplate();
			// Fires on every values[2]-th tick of the state while it sees the player.
			if (timer % t.values[2] == 0 && !shotMisses(Geometry.distance(dx, dy)))
			{
				p.damage(t.values[1], screenX, screenY);
			}
		}
		else
		{
			walkTo(p.screenX, p.screenY);
		}
	}

	/**
	 * One step toward the 8.8 point along a PathFinder path over open cells; true once there. A
	 * new goal cell, or the end of a path that stopped short of it, plans again from here; past
	 * the path it heads straight for the point.
	 */
	private boolean walkTo(int x, int y)
	{
		int col = (x >> 8) / Effects.cellH;
		int row = (y >> 8) / Effects.cellW;
		int here = (screenX >> 8) / Effects.cellH | (screenY >> 8) / Effects.cellW << 16;
		if (col != goalCol || row != goalRow
				|| node >= path.length && path.length > 1 && path[path.length - 1] != (col | row << 16))
		{
			goalCol = col;
			goalRow = row;
			path = new int[PathFinder.findPath(here & 0xFFFF, here >> 16, col, row, pathX, pathY,
					Walker.walkableTiles)];
			for (int i = 0; i < path.length; i++)
			{
				path[i] = pathX[i] | pathY[i] << 16;
			}
			// Node 0 is the start cell, where it already stands.
			node = 1;
		}
		int tx = x;
		int ty = y;
		if (node < path.length)
		{
			// The centre of a cell: with cellH 16, column 3 gives 3 * 16 + 8 = 56 pixels.
			tx = (path[node] & 0xFFFF) * Effects.cellH + (Effects.cellH >> 1) << 8;
			ty = (path[node] >> 16) * Effects.cellW + (Effects.cellW >> 1) << 8;
		}
		int dx = tx - screenX;
		int dy = ty - screenY;
		int d = Geometry.distance(dx, dy);
		// 1/16 pixel is 16 in 8.8, so params[9] of 24 moves 384, that is 1.5 pixels a tick.
		int speed = getTemplate().params[9] << 4;
		if (d > speed)
		{
			screenX += dx * speed / d;
			screenY += dy * speed / d;
			facing = Player.directionOf(dx, dy);
			setMode(0);
			return false;
		}
		screenX = tx;
		screenY = ty;
		// Reaching a path cell moves on to the next one. True comes only once the final point is
		// reached past the path's end.
		if (node++ < path.length)
		{
			setMode(0);
			return false;
		}
		setMode(1);
		return true;
	}
}

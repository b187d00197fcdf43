package unnamed;

/**
 * What one soldier aims at and what the camera watches for it. kind is 0 with no target, 1 while
 * the player's soldier holds an aim and 2 while an ally attacks. phase 1 means posX, posY follow
 * a thrown grenade until it has gone off; otherwise they follow the target.
 */
public final class Observer
{
	// Targets farther than this, in pixels, are dropped (the allies' sight range).
	private static final int SIGHT = 200;

	public Entity target;
	public int kind;
	public int phase;
	public int posX;
	public int posY;
	Monster shell;
	private Walker owner;

	public Observer(Walker owner)
	{
		this.owner = owner;
	}

	// Drops a target that is down, out of sight or out of range, and moves the watched point.
	public void applyTarget()
	{
		// The grenade is followed before the target checks, so it is tracked even with no target.
		if (phase == 1)
		{
			posX = shell.screenX;
			posY = shell.screenY;
			if (!shell.isActive())
			{
				phase = 0;
			}
		}
		if (target == null)
		{
			kind = 0;
			return;
		}
		// screenX, screenY hold 8 fraction bits; >> 8 gives pixels.
		int dist = Geometry.distance(target.screenX - owner.screenX, target.screenY - owner.screenY) >> 8;
		// Positions are at half scale in game mode 3, as in Patroller's sight test.
		if (Player.gameMode == 3)
		{
			dist <<= 1;
		}
		if (target.state == 1 || target.state == 17 || target.state == 14 || dist >= SIGHT
				|| !Player.isClearPath(owner.screenX >> 8, owner.screenY >> 8, target.screenX >> 8, target.screenY >> 8))
		{
			target = null;
			kind = 0;
			return;
		}
		// While a grenade is out, posX, posY keep following it instead of the target.
		if (phase != 1)
		{
			posX = target.screenX;
			posY = target.screenY;
		}
	}

	// True once the owner faces its target.
	public boolean isDone()
	{
		return target != null && owner.aimDirection() == owner.facing;
	}
}

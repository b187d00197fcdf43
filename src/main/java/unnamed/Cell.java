package unnamed;

/**
 * One mission objective (level record 18, filled by Player.loadLevelData). state is 0 hidden,
 * 1 active, 2 done, 3 failed. links hold the flags of the enemies (kind 1), allies (kind 2) or
 * bunkers (kind 3) it waits for, or the indexes of other objectives (kind 4); see
 * Player.updateObjectives.
 */
public final class Cell
{
	public short id;	// text id of the objective's line in the objectives list
	public int kind;
	/**
	 * 0 to 3 as above; setting it through setState also moves the heading arrow or checks kind 4
	 * objectives.
	 */
	public int state;
	public int progress;
	public int delay;
	public int duration;
	public int interval;
	public int limit;
	public int minValue;
	public int maxValue;
	public int x;	// 8.8, the point the heading arrow leads to
	public int y;
	public int linkCount;
	public short[] links;

	public void setState(int state)
	{
		// Stored before the calls below, so they run with the new state already in place.
		this.state = state;
		// A newly shown objective becomes the one the heading arrow leads to; a finished one may
		// complete the kind 4 objectives that wait for it.
		if (state == 1)
		{
			Player.selectObjective(id);
		}
		else if (state == 2)
		{
			Player.updateObjectives(4);
		}
	}
}

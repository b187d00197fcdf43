package unnamed;

/**
 * Advanced once a frame by GameCanvas; time is the frame's time in ms.
 */
public interface Tickable
{
	/**
	 * Called once per frame, with time in milliseconds.
	 */
	public void update(long time);
}

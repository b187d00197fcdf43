package unnamed;

/**
 * Painted once a frame by GameCanvas.
 */
public interface Drawable
{
	/**
	 * Called once a frame, with the painter of that frame.
	 */
	public void paint(Painter g);
}

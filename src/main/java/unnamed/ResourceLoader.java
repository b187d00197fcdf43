package unnamed;

/**
 * Gives the bytes of a resource by id; MediaPlayer reads its sounds through one.
 */
public interface ResourceLoader
{
	/**
	 * The whole resource comes back as one array.
	 */
	public byte[] loadBytes(int id);
}

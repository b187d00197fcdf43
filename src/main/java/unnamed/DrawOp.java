package unnamed;

/**
 * One queued copy of a w by h region from (srcX, srcY) to (dstX, dstY).
 */
public final class DrawOp
{
	/**
	 * Every field is a short, so values must lie between -32768 and 32767.
	 */
	public short srcX, srcY;
	public short dstX, dstY;
	public short w, h;
}

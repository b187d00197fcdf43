/*
 * Wraps a ForwardingHandler built around this buffer and hands every write, read, flush and query
 * straight to it, returning its results unchanged; logError alone skips the handler and goes to
 * Log.error.
 */
package unnamed;

public final class PacketBuffer
{

    /**
     * Assigned once in the constructor and never replaced, so every call reaches the same handler.
     */
    private BaseHandler handler;

    public PacketBuffer()
    {
        // The handler is given this buffer, so it holds a reference back to its wrapper.
        handler = new ForwardingHandler(this);
    }

    public final void writeString(String text)
    {
        handler.writeText(text);
    }

    public final void flush()
    {
        handler.flush();
    }

    public final boolean hasData()
    {
        return handler.hasData();
    }

    public final void writeRecord(Painter painter)
    {
        handler.writeRecord(painter);
    }

    public final void writeObjects(Object[] arr)
    {
        handler.writeObjects(arr);
    }

    public final byte readByte(int modifier)
    {
        return handler.readByte(modifier);
    }

    public final void writeBytes(byte[] arr)
    {
        handler.writeBytes(arr);
    }

    public final boolean hasMore()
    {
        return handler.hasMore();
    }

    protected final void writeRecordBlock(Painter painter)
    {
        handler.writeRecordBlock(painter);
    }

    protected final void writeMessage(ByteText text)
    {
        handler.writeMessage(text);
    }

    protected final void writeFrame(ByteText text)
    {
        handler.writeFrame(text);
    }

    protected static void logError(String message)
    {
        Log.error(message);
    }

    public final void setXY(int x, int y)
    {
        handler.setXY(x, y);
    }
}

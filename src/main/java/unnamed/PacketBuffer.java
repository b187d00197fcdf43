package unnamed;

/**
 * Thin wrapper; every call goes to one ForwardingHandler built from this instance.
 */
public final class PacketBuffer
{

    private BaseHandler buffer;

    public PacketBuffer()
    {
        // The handler receives this wrapper, so it can call back into it.
        buffer = new ForwardingHandler(this);
    }

    public final void writeString(String text)
    {
        buffer.writeText(text);
    }

    public final void flush()
    {
        buffer.flush();
    }

    public final boolean hasData()
    {
        return buffer.hasData();
    }

    public final void writeRecord(Painter painter)
    {
        buffer.writeRecord(painter);
    }

    public final void writeObjects(Object[] arr)
    {
        buffer.writeObjects(arr);
    }

    /**
     * The modifier is passed through unchanged; its meaning rests with the handler.
     */
    public final byte readByte(int modifier)
    {
        return buffer.readByte(modifier);
    }

    public final void writeBytes(byte[] arr)
    {
        buffer.writeBytes(arr);
    }

    public final boolean hasMore()
    {
        return buffer.hasMore();
    }

    protected final void writeRecordBlock(Painter painter)
    {
        buffer.writeRecordBlock(painter);
    }

    protected final void writeMessage(ByteText text)
    {
        buffer.writeMessage(text);
    }

    protected final void writeFrame(ByteText text)
    {
        buffer.writeFrame(text);
    }

    /**
     * Static so it can be called without an instance; sends the message to Log.error.
     */
    protected static void logError(String message)
    {
        Log.error(message);
    }

    public final void setXY(int x, int y)
    {
        buffer.setXY(x, y);
    }
}

/*
 * Stand-in for the maker's "more games" catalogue (its ad service), which can't be had. Written
 * from its callers: PacketBuffer forwards every call to it and ForwardingHandler implements its
 * hooks. It is a plain screen: it lists the /moregames data handed to writeBytes (Latin-1 text
 * lines; the first line is the title, every further line an entry, a 0 byte ends the data), and
 * Back closes it; no entry can be opened. Fonts handed to writeObjects: [0] title, [1] entry,
 * [3] Back label.
 */
package unnamed;

import java.util.Vector;

abstract class BaseHandler
{
	private static final ByteText BACK = new ByteText("Back");
	private static final int TOP = 40;

	private ByteText[] lines = new ByteText[0];
	private Object[] fonts;
	private boolean open;

	// Draws the background.
	protected abstract void forwardEvent(Painter painter);

	// Draws the Back label.
	protected abstract void forwardMessage(ByteText message);

	// Draws the title.
	protected abstract void forwardBroadcast(ByteText message);

	// Reports an error.
	protected abstract void forwardText(String text);

	public final void writeBytes(byte[] data)
	{
		Vector found = new Vector();
		int start = 0;
		for (int i = 0; i <= data.length; i++)
		{
			if (i == data.length || data[i] == 0 || data[i] == '\n')
			{
				int end = i > start && data[i - 1] == '\r' ? i - 1 : i;
				if (end > start)
				{
					ByteText line = new ByteText();
					line.data = data;
					line.offset = start;
					line.count = (short) (end - start);
					line.flags = 1;
					found.addElement(line);
				}
				if (i == data.length || data[i] == 0)
				{
					break;
				}
				start = i + 1;
			}
		}
		lines = new ByteText[found.size()];
		found.copyInto(lines);
	}

	public final void writeObjects(Object[] fonts)
	{
		this.fonts = fonts;
	}

	// The catalogue has entries.
	public final boolean hasData()
	{
		return lines.length > 1;
	}

	// The screen is open.
	public final boolean hasMore()
	{
		return open;
	}

	// Opens the screen; from names the caller.
	public final void writeText(String from)
	{
		if (!hasData())
		{
			forwardText(new StringBuffer("more games: no catalogue for ").append(from).toString());
			return;
		}
		open = true;
	}

	// Once a frame; the screen has nothing that moves.
	public final void flush()
	{
	}

	// A key mask; returns 1 when it was Back, which closes the screen.
	public final byte readByte(int key)
	{
		if (open && (key & (64 | 0x80000)) != 0)
		{
			open = false;
			return 1;
		}
		return 0;
	}

	// A pointer press in the Back area closes the screen.
	public final void setXY(int x, int y)
	{
		if (x >= 160 && y >= 282)
		{
			open = false;
		}
	}

	public final void writeRecord(Painter painter)
	{
		Object previous = Log.getFont();
		Log.attach(painter);
		forwardEvent(painter);
		Log.setAsset(fonts[0]);
		forwardBroadcast(lines[0]);
		Log.setAsset(fonts[1]);
		int h = Log.lineHeight() + 6;
		for (int i = 1, y = TOP; i < lines.length && y + h <= 282; i++, y += h)
		{
			Log.drawString(lines[i], 120, y, 17);
		}
		Log.setAsset(fonts[3]);
		forwardMessage(BACK);
		Log.setAsset(previous);
	}

	public void writeRecordBlock(Painter painter)
	{
		painter.setColor(0);
		painter.fillRect(0, 0, 240, 322);
	}

	public void writeFrame(ByteText message)
	{
		Log.drawString(message, 120, 10, 17);
	}

	public void writeMessage(ByteText message)
	{
		Log.drawString(message, 236, 318, 40);
	}
}

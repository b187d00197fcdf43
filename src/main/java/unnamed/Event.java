package unnamed;

import java.io.IOException;
import java.util.Hashtable;

/**
 * The shooter's level script machine. load() reads scripts, start() runs one, and update() runs
 * every running script once a frame, each until it waits or ends. A script calls the owner's
 * commands (onMessage), reads and writes its values (getValueAt/setValue) and keeps the 50
 * script flags (flags, saved with the game).
 *
 * Script resource (through DataReader, big-endian):
 *   s16 count, then count times: s16 script id, u16 code length, the code bytes.
 * A later load adds its scripts; a script id loaded again replaces the earlier one.
 *
 * Code: one opcode byte, then its operands. u8/s8 one byte, s16/u16 two bytes high first. An
 * address is a byte offset from the start of the script's own code. Any other opcode ends the
 * script.
 *   0  END                          the script ends
 *   1  CALL   cmd:u8 ...            owner.onMessage(cmd); the command reads its operand bytes
 *                                   itself (readByte s8, readUnsignedByte u8), as many as it takes
 *   2  WAIT   n:u16                 go on n frames later (0 acts as 1)
 *   3  JUMP   addr:u16
 *   4  IFFLAG  f:u8 v:s16 addr:u16  jump when flags[f] == v
 *   5  IFVALUE id:u8 v:s16 addr:u16 jump when owner.getValueAt(id) == v
 *   6  IFREG   r:u8 v:s16 addr:u16  jump when register r == v
 *   7  IFLESS  r:u8 v:s16 addr:u16  jump when register r < v
 *   8  WAITFLAG  f:u8 v:s16         wait until flags[f] == v (tested once a frame)
 *   9  WAITVALUE id:u8 v:s16        wait until owner.getValueAt(id) == v
 *   10 SETFLAG  f:u8 v:s16          flags[f] = v
 *   11 GETFLAG  f:u8 r:u8           register r = flags[f]
 *   12 SETVALUE id:u8 v:s16         owner.setValue(id, v)
 *   13 GETVALUE id:u8 r:u8          register r = owner.getValueAt(id)
 *   14 START  id:s16                start script id, as a child of this run
 *   15 STOP   id:s16                stop every run of script id (this one too, if it is one)
 *
 * Registers r0 to r7 belong to each run: start() puts its arguments there, and the values a
 * command writes back (writeInt) go to r0, r1, ... in the order written, the command's result
 * first.
 */
public class Event
{
	private static final int END = 0, CALL = 1, WAIT = 2, JUMP = 3, IFFLAG = 4, IFVALUE = 5, IFREG = 6,
		IFLESS = 7, WAITFLAG = 8, WAITVALUE = 9, SETFLAG = 10, GETFLAG = 11, SETVALUE = 12, GETVALUE = 13,
		START = 14, STOP = 15;

	// At most this many scripts run at once; a start beyond that is dropped.
	private static final int SLOTS = 16;

	// Columns of a row of table, one row per running script: the next code offset (-1 once
	// ended or stopped), the script id, the frames still to wait, the values the last command
	// wrote, the run's group, the group of the run that started it (-1 when the game did), then
	// the registers.
	private static final int PC = 0, ID = 1, DELAY = 2, RESULTS = 3, GROUP = 4, PARENT = 5, REGS = 6;
	/**
	 * Registers r0 to r7 of a run.
	 */
	private static final int REG_COUNT = 8;

	public ViewListener owner;
	public int[] flags;

	// Rows of the running scripts by slot; activeList holds the slots of the first activeCount,
	// and has room for index activeCount too (Player.releaseResources reads from there down).
	public int[][] table = new int[SLOTS][];
	/**
	 * One entry more than SLOTS, so reads at activeCount stay inside.
	 */
	public int[] activeList = new int[SLOTS + 1];
	public int activeCount;
	// The position in activeList of the script update() is running.
	public int currentIndex;

	private final Hashtable scripts = new Hashtable();
	/**
	 * Each run keeps its own code, so a later load of the same id leaves running scripts
	 * unchanged.
	 */
	private final byte[][] code = new byte[SLOTS][];
	/**
	 * Grows with every start; groups are never reused here.
	 */
	private int nextGroup;

	// The row and code of the script running now, which the command operands are read from.
	private int[] row;
	private byte[] bytes;

	public void load(int resId) throws IOException
	{
		DataReader in = new DataReader(resId);
		// A count of 0 or less loads nothing.
		for (int count = in.readShort(); count > 0; count--)
		{
			int id = in.readShort();
			// The length is unsigned, up to 65535 bytes.
			byte[] body = new byte[in.readShort() & 0xFFFF];
			in.readFully(body);
			scripts.put(new Integer(id), body);
		}
		in.close();
	}

	// Drops every loaded and running script. The flags are left as they are.
	public void reset()
	{
		scripts.clear();
		for (int slot = 0; slot < SLOTS; slot++)
		{
			table[slot] = null;
			code[slot] = null;
		}
		activeCount = 0;
		currentIndex = 0;
	}

	public void start(int scriptId, int parent)
	{
		start(scriptId, parent, null);
	}

	// Runs script scriptId from its start, with args (at most 8) in its first registers. parent is
	// the group of the run that starts it, -1 for the game. A script not loaded does not run.
	public void start(int scriptId, int parent, int[] args)
	{
		byte[] body = (byte[]) scripts.get(new Integer(scriptId));
		if (body == null)
		{
			return;
		}
		// Takes the first free slot. With all 16 slots in use, the start is dropped without
		// notice.
		for (int slot = 0; slot < SLOTS; slot++)
		{
			if (table[slot] == null)
			{
				int[] r = new int[REGS + REG_COUNT];
				r[ID] = scriptId;
				r[GROUP] = nextGroup++;
				r[PARENT] = parent;
				if (args != null)
				{
					for (int i = 0; i < args.length; i++)
					{
						r[REGS + i] = args[i];
					}
				}
				table[slot] = r;
				code[slot] = body;
				// Appended to the list: update() reads activeCount on every pass, so the new run
				// also runs this frame.
				activeList[activeCount++] = slot;
				return;
			}
		}
	}

	// Stops the script at position activeIdx of activeList. It leaves the list at the end of the
	// next update(), so positions stay as they are until then.
	public void stop(int activeIdx)
	{
		// Only the PC is marked. The slot is freed when update() compacts the list.
		table[activeList[activeIdx]][PC] = -1;
	}

	public void update()
	{
		// Scripts started meanwhile join the end of the list and run in this frame too.
		for (currentIndex = 0; currentIndex < activeCount; currentIndex++)
		{
			run(activeList[currentIndex]);
		}
		// Compacts the list in place, keeping the order of the runs that are left.
		int kept = 0;
		for (int i = 0; i < activeCount; i++)
		{
			int slot = activeList[i];
			if (table[slot][PC] < 0)
			{
				table[slot] = null;
				code[slot] = null;
			}
			else
			{
				activeList[kept++] = slot;
			}
		}
		activeCount = kept;
	}

	private void run(int slot)
	{
		int[] r = table[slot];
		// WAIT 3 in frame f resumes in frame f + 3, with DELAY going 2, 1, 0. WAIT 0 and WAIT 1
		// both resume in the next frame.
		if (r[PC] < 0 || r[DELAY] > 0 && --r[DELAY] > 0)
		{
			return;
		}
		row = r;
		bytes = code[slot];
		// A loop needs a WAIT in it, or this does not return.
		while (r[PC] >= 0)
		{
			// The instruction's own offset, so a WAIT test can rewind to it.
			int at = r[PC];
			int op = readByte();
			switch (op)
			{
			case CALL:
				{
					int cmd = readUnsignedByte();
					// Results start again at r0 with every command.
					r[RESULTS] = 0;
					owner.onMessage(cmd, this);
					break;
				}
			case WAIT:
				r[DELAY] = readShort() & 0xFFFF;
				return;
			case JUMP:
				r[PC] = readShort() & 0xFFFF;
				break;
			case IFFLAG:
			case IFVALUE:
			case IFREG:
			case IFLESS:
				{
					int index = readUnsignedByte();
					// Compared as signed, so -1 matches the bytes FF FF.
					int value = readShort();
					int target = readShort() & 0xFFFF;
					boolean jump;
					if (op == IFFLAG)
					{
						jump = flags[index] == value;
					}
					else if (op == IFVALUE)
					{
						jump = owner.getValueAt(index) == value;
					}
					else if (op == IFREG)
					{
						jump = r[REGS + index] == value;
					}
					else
					{
						jump = r[REGS + index] < value;
					}
					if (jump)
					{
						r[PC] = target;
					}
					break;
				}
			case WAITFLAG:
			case WAITVALUE:
				{
					int index = readUnsignedByte();
					int value = readShort();
					if ((op == WAITFLAG ? flags[index] : owner.getValueAt(index)) != value)
					{
						// Rewinds to the opcode, so the test runs again next frame.
						r[PC] = at;
						return;
					}
					break;
				}
			case SETFLAG:
				{
					int index = readUnsignedByte();
					flags[index] = readShort();
					break;
				}
			case GETFLAG:
				{
					int index = readUnsignedByte();
					r[REGS + readUnsignedByte()] = flags[index];
					break;
				}
			case SETVALUE:
				{
					int index = readUnsignedByte();
					owner.setValue(index, readShort());
					break;
				}
			case GETVALUE:
				{
					int index = readUnsignedByte();
					r[REGS + readUnsignedByte()] = owner.getValueAt(index);
					break;
				}
			case START:
				// The new run records this run's group as its parent.
				start(readShort(), r[GROUP]);
				break;
			case STOP:
				{
					int id = readShort();
					for (int i = 0; i < activeCount; i++)
					{
						if (table[activeList[i]][ID] == id)
						{
							// STOP of its own id sets this run's PC to -1, which ends the while
							// loop after the break.
							stop(i);
						}
					}
					break;
				}
			case END:
			default:
				// An unknown opcode also ends the script.
				r[PC] = -1;
				break;
			}
		}
	}

	// The next operand byte of the running script, signed.
	public int readByte()
	{
		return bytes[row[PC]++];
	}

	public int readUnsignedByte()
	{
		return bytes[row[PC]++] & 0xFF;
	}

	private int readShort()
	{
		int high = readByte();
		// The high byte is signed: FF FE gives -2, and & 0xFFFF turns it into 65534.
		return high << 8 | readUnsignedByte();
	}

	// One value of the command's answer, into the running script's next register.
	public void writeInt(int value)
	{
		// RESULTS counts the writes since the last CALL, so the first value goes to r0.
		row[REGS + row[RESULTS]++] = value;
	}
}

package unnamed;

import com.ea.sdk.SDKMIDlet;
import javax.microedition.lcdui.Graphics;

/**
 * The full-screen canvas the shooter runs on. When first shown it starts the frame loop, which
 * sets the data folder, runs initGame once and then updates and repaints the game about every
 * 60 ms while the application runs. Key and pointer events reach the game once initGame is done;
 * all calls into the game are made under this canvas's lock.
 */
public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable
{
	/**
	 * Each frame lasts this long when update and paint are quick; a slower frame still sleeps at
	 * least 10 ms.
	 */
	private static final int FRAME_MS = 60;

	private static GameCanvas instance;

	// Key bits held now, and pressed since the last frame.
	private static int held;
	private static int pressed;
	private static long frameTime;

	private final Player game = new Player();
	private final Tickable ticker = game;
	private final Drawable view = game;
	private final Painter painter = new Painter();
	private Thread loop;
	private boolean ready;

	public static GameCanvas getInstance()
	{
		if (instance == null)
		{
			instance = new GameCanvas();
		}
		return instance;
	}

	private GameCanvas()
	{
		setFullScreenMode(true);
	}

	public static boolean isKeyHeld(int mask)
	{
		return (held & mask) != 0;
	}

	public static boolean wasPressed(int mask)
	{
		return (pressed & mask) != 0;
	}

	// 0 forgets every key; any other value forgets only the presses not yet seen, held keys stay.
	public static void clearKeys(int keepHeld)
	{
		if (keepHeld == 0)
		{
			held = 0;
		}
		pressed = 0;
	}

	// The time of the current frame, in ms.
	public static long now()
	{
		return frameTime;
	}

	public void run()
	{
		DataReader.folder = "/shooter/";
		frameTime = System.currentTimeMillis();
		game.initGame();
		// ready is set under the lock, so a handler or paint that takes the lock afterwards sees
		// initGame finished. Events before that are dropped, but keys still mark held and pressed.
		synchronized (this)
		{
			ready = true;
		}
		while (SDKMIDlet.a_2())
		{
			frameTime = System.currentTimeMillis();
			synchronized (this)
			{
				ticker.update(frameTime);
				// pressed is cleared under the same lock as the update, so a press after the
				// update is kept for the next frame and not lost.
				pressed = 0;
			}
			repaint();
			serviceRepaints();
			// The rest of the frame: a frame that took 45 ms sleeps 15; one that took 55 ms or
			// more sleeps 10, which leaves time for key and paint events.
			long rest = FRAME_MS - (System.currentTimeMillis() - frameTime);
			try
			{
				Thread.sleep(rest > 10 ? rest : 10);
			}
			catch (InterruptedException e)
			{
			}
		}
	}

	protected void paint(Graphics g)
	{
		painter.setGraphics(g);
		synchronized (this)
		{
			if (ready)
			{
				view.paint(painter);
			}
		}
	}

	// Left soft, right soft and clear key codes of common handsets (and MicroEmulator). A digit
	// key gives its digit bit, any other key the bit of its game action: the game tests a key
	// event for one bit, and the held keys with masks that join a digit to its direction.
	private int maskOf(int keyCode)
	{
		switch (keyCode)
		{
			case -6:
				return 32;
			case -7:
				return 64;
			case -8:
				return 0x80000;
			case KEY_NUM0:
				return 0x80;
		}
		if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9)
		{
			// Shift binds looser than minus: key 5 gives 0x100 << 4 = 0x1000.
			return 0x100 << keyCode - KEY_NUM1;
		}
		switch (getGameAction(keyCode))
		{
			case UP:
				return 1;
			case DOWN:
				return 2;
			case LEFT:
				return 4;
			case RIGHT:
				return 8;
			case FIRE:
				return 16;
		}
		return 0;
	}

	protected synchronized void keyPressed(int keyCode)
	{
		int mask = maskOf(keyCode);
		held |= mask;
		pressed |= mask;
		// held and pressed track the key even before ready; only the call into the game waits for
		// initGame.
		if (ready)
		{
			game.keyPressed(mask);
		}
	}

	protected synchronized void keyReleased(int keyCode)
	{
		held &= ~maskOf(keyCode);
	}

	protected synchronized void pointerPressed(int x, int y)
	{
		if (ready)
		{
			game.pointerPressed(x, y);
		}
	}

	protected synchronized void pointerReleased(int x, int y)
	{
		if (ready)
		{
			game.pointerReleased(x, y, System.currentTimeMillis());
		}
	}

	protected synchronized void pointerDragged(int x, int y)
	{
		if (ready)
		{
			game.pointerDragged(x, y);
		}
	}

	// The application ends: the game saves its settings and stops its scripts and sound.
	public synchronized void release()
	{
		if (ready)
		{
			game.release();
		}
	}

	public synchronized void hideNotify()
	{
		if (ready)
		{
			game.onCancelPressed();
		}
	}

	public synchronized void showNotify()
	{
		// The loop thread starts on the first show only. Later shows after initGame call
		// game.reset instead.
		if (loop == null)
		{
			loop = new Thread(this);
			loop.start();
		}
		else if (ready)
		{
			game.reset();
		}
	}
}

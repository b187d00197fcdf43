package unnamed;

import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.control.ToneControl;

/**
 * The strategy half's host: a full-screen canvas. When first shown it starts the frame loop,
 * which boots the half once, then runs a tick and repaints every 70 ms (14 ticks a second, the
 * rate the scripts count in) until the player exits. Key and pointer events and the loop all
 * run under the canvas's lock. screenMode: 0 booting, 1 loading a mission, 2 playing it, 4 the
 * front end (Menu and the pages of TextPager).
 * Resources are the files DataReader.folder + id, the folder being /strategy/: 0 the font
 * metrics (Log.load), 1 the font image (font 0) with 2, 3 and 4 the palettes of fonts 1-3, 5 the
 * HUD tables (readTables); World reads its own (World.loadTables). The texts are
 * /strategy/text0 (Log).
 */
public final class Config extends javax.microedition.lcdui.Canvas implements Runnable {
	/**
	 * About 14 ticks a second (1000 / 70). run sleeps whatever is left of it, and never less than
	 * 10 ms.
	 */
	static final int TICK_MS = 70;

	public static javax.microedition.lcdui.Display display;
	// The painter of the frame being drawn.
	static Painter painter = new Painter();

	public static int screenWidth;
	public static int screenHeight;
	// The play field fills the screen under the HUD.
	public static int viewWidth;
	public static int viewHeight;
	public static int viewTop;
	public static int viewRight;
	// Height of the status bar, which the cursor keeps clear of.
	public static int anchorY = 16;
	// The build bar: the x of its icons, the y of its lower scroll marker, the icons shown.
	public static int panelX;
	public static int panelBottom;
	public static int visibleSlots;

	// 0 normal, 3 title; 1 and 2 the same glyphs in other colours.
	public static Object[] fonts = new Object[4];
	public static ByteText scratchText = new ByteText("");

	public static boolean tutorialsEnabled = true;
	public static boolean fogEnabled = true;
	public static boolean vibrationOn = true;
	// Option bits of hasOption: 3 team 0 takes no damage.
	static int options;

	public static int frame;
	public static long now;
	public static int lastAbilityTick;
	public static int screenMode;
	// Loading step 1-9 of World.loadLevel, which picks ObjectTable.loadSlots's slots.
	public static int loadStep;

	private static javax.microedition.midlet.MIDlet midlet;
	private static boolean running = true;
	private Thread loop;

	Config(javax.microedition.midlet.MIDlet owner) {
		midlet = owner;
		setFullScreenMode(true);
	}

	public static boolean hasOption(int option) {
		// Option n is bit n, so option 3 tests the value 8.
		return (options & 1 << option) != 0;
	}

	/**
	 * Sound effect id, looping or once, from a unit or from a script. The strategy half has no
	 * sound data, so the effect sounds as a short tone pitched by its id; the two flags have
	 * nothing to act on.
	 */
	public static void playSound(boolean loop, int id, boolean script) {
		try {
			// ToneControl.C4 is MIDI note 60, so id 5 plays note 65 for 150 ms at volume 80.
			Manager.playTone(ToneControl.C4 + id, 150, 80);
		} catch (MediaException e) {
			// no tone generator
		}
	}

	void boot() {
		DataReader.folder = "/strategy/";
		screenWidth = getWidth();
		screenHeight = getHeight();
		viewWidth = screenWidth;
		viewHeight = screenHeight;
		viewTop = 0;
		viewRight = viewWidth;
		// Build-bar icons are 39 pixels apart from y 99, with an 8-pixel marker under the last.
		visibleSlots = (screenHeight - 112) / 39;
		panelBottom = 84 + visibleSlots * 39;
		panelX = screenWidth - 24;
		now = Keys.now();
		Log.select(0);
		byte[] metrics = DataReader.readBytes(0);
		// Font 0 uses the image as it is. Fonts 1 to 3 are copies of the same image with palettes
		// 2, 3 and 4.
		ImageHolder[] images = DataReader.loadImages(1, new int[] {-1, 2, 3, 4});
		for (int i = 0; i < 4; i++) {
			fonts[i] = Log.load(images[i], metrics);
		}
		World.loadTables();
		readTables();
		ObjectTable.initEntries();
		ObjectTable.loadStartup();
		TutorialManager.initSlots();
		ObjectTable2.allocRules();
		ObjectTable2.allocPaths();
		ObjectTable2.allocItems();
		ObjectTable2.allocSlots();
		PathFinder2.resetSearch();
		Menu.open(0);
		// boot runs under the canvas lock, so paint and key events only see this mode once
		// everything above is loaded.
		screenMode = 4;
	}

	/**
	 * Resource 5, big-endian: AiState.lanes as 2 factions x 6 rows x 2 columns s8, u8 lists and
	 * u8 missions followed by lists x missions x 6 s8 of AiState.tileRows, and lists s32 of
	 * AiState.tileMask.
	 */
	private static void readTables() {
		try {
			DataReader in = new DataReader(5);
			for (int faction = 0; faction < 2; faction++) {
				for (int row = 0; row < 6; row++) {
					AiState.lanes[faction][row][0] = in.readByte();
					AiState.lanes[faction][row][1] = in.readByte();
				}
			}
			// Both counts are single unsigned bytes, so there are at most 255 lists and 255
			// missions.
			int lists = in.read();
			int missions = in.read();
			AiState.tileRows = new byte[lists][missions][];
			for (int list = 0; list < lists; list++) {
				for (int mission = 0; mission < missions; mission++) {
					AiState.tileRows[list][mission] = Geometry.readBytes(in, 6, null);
				}
			}
			AiState.tileMask = new int[lists];
			for (int list = 0; list < lists; list++) {
				AiState.tileMask[list] = in.readInt();
			}
			in.close();
		} catch (IOException e) {
			// A read error leaves the tables filled only as far as they were read, and boot goes
			// on.
			Log.error(e.toString());
		}
	}

	// One tick of the mode shown.
	static void tick() {
		now = Keys.now();
		switch (screenMode) {
			case 1:
				load();
				break;
			case 2:
				play();
				break;
			case 4:
				// Menu 25 is the loading screen that startMission opens. Once load() has run and
				// returned to mode 4, the next tick starts play.
				if (Menu.current == 25) {
					Menu.close();
					screenMode = 2;
					AiState.start();
					Keys.consume(2);
				} else if (Menu.current == 8 || Menu.current == 27) {
					TextPager.tick();
				} else {
					Menu.update();
				}
				break;
		}
		// Runs in every mode, so key state moves on even while loading.
		Keys.endTick();
		frame++;
	}

	// The level loads its sprites and opens its briefing (TextPager.init); without one, 25 plays
	// at once.
	private static void load() {
		World.loadLevel(World.stage);
		screenMode = 4;
	}

	private static void play() {
		AiState.update();
		// While paused, AiState, TutorialManager and Camera2 still update, so the pause dialog and
		// the view keep responding.
		if (!World.paused) {
			World.update();
			ObjectTable2.tickRules();
			ObjectTable2.decayItemTimers();
			ScriptRunner.updateAll();
			ResourceManager.tick();
		}
		TutorialManager.update();
		if (!World.paused) {
			PathFinder2.stepSearch();
		}
		Camera2.update();
		// The mission ends once decided or asked for, no dialog open and no objective just done.
		if (screenMode == 2 && AiState.state != 4 && AiState.delay <= 0
				&& (World.won || World.lost || AiState.endRequested || AiState.closeRequested)) {
			screenMode = 4;
			// Menu 24 follows a win. Every other ending, including a loss or a request to end,
			// opens menu 6.
			Menu.open(World.won ? 24 : 6);
		}
	}

	// Mission World.stage: the loading screen shows for a frame, the next tick loads it.
	static void startMission() {
		ResourceManager.clear();
		AiState.clear();
		Menu.open(25);
		// Mode 1 paints the loading text (string 928) for one frame. The next tick calls load().
		screenMode = 1;
	}

	static void quitMission() {
		screenMode = 4;
		Menu.open(0);
	}

	static void quit() {
		// The loop stops after the tick that is running now.
		running = false;
		midlet.notifyDestroyed();
	}

	public void run() {
		// Holding the lock keeps paint and input events out until boot has finished.
		synchronized (this) {
			boot();
		}
		while (running) {
			long start = Keys.now();
			synchronized (this) {
				tick();
			}
			repaint();
			// Called outside the lock: paint takes the same lock on the event thread, so waiting
			// for it while holding the lock would never return.
			serviceRepaints();
			// A tick that took 50 ms sleeps 20 ms. One that took 65 ms or more still sleeps 10 ms,
			// so events get a turn at the lock.
			long rest = TICK_MS - (Keys.now() - start);
			try {
				Thread.sleep(rest > 10 ? rest : 10);
			} catch (InterruptedException e) {
			}
		}
	}

	protected void paint(Graphics g) {
		painter.setGraphics(g);
		synchronized (this) {
			draw(painter);
		}
	}

	static void draw(Painter g) {
		painter = g;
		Anim.setRenderer(g);
		Log.attach(g);
		g.setClip(0, 0, screenWidth, screenHeight);
		switch (screenMode) {
			case 2:
				World.render(g);
				AiState.draw(g);
				TutorialManager.draw(g);
				if (AiState.state == 4) {
					TextPager.draw(g);
				}
				break;
			case 4:
				Menu.render(g, true);
				if (Menu.current == 8 || Menu.current == 27) {
					TextPager.draw(g);
				}
				break;
			// Modes 0 and 1 clear the screen to black. Mode 1 also shows the loading text in the
			// middle.
			default:
				g.setColor(0);
				g.fillRect(0, 0, screenWidth, screenHeight);
				if (screenMode == 1) {
					Log.setAsset(fonts[0]);
					Log.drawString(Log.loadString(928, scratchText), screenWidth >> 1, screenHeight >> 1, 3);
				}
				break;
		}
	}

	// Left soft, right soft and clear key codes of common handsets (and MicroEmulator). A digit
	// key gives its digit bit together with the bit of its game action, if it has one.
	private int maskOf(int keyCode) {
		switch (keyCode) {
			case -6:
				return Keys.SOFT_LEFT;
			case -7:
				return Keys.SOFT_RIGHT;
			case -8:
				// The clear key has no Keys constant, only this bit.
				return 0x80000;
			case KEY_STAR:
				return Keys.STAR;
			case KEY_POUND:
				return Keys.POUND;
		}
		int mask = 0;
		if (keyCode == KEY_NUM0) {
			mask = Keys.KEY0;
		} else if (keyCode >= KEY_NUM1 && keyCode <= KEY_NUM9) {
			// KEY_NUM5 gives KEY1 << 4.
			mask = Keys.KEY1 << keyCode - KEY_NUM1;
		}
		switch (getGameAction(keyCode)) {
			case UP:
				// Direction bits: 1 up, 2 down, 4 left, 8 right, 16 fire.
				return mask | 1;
			case DOWN:
				return mask | 2;
			case LEFT:
				return mask | 4;
			case RIGHT:
				return mask | 8;
			case FIRE:
				return mask | 16;
		}
		return mask;
	}

	/**
	 * Synchronized so a tick never sees a key half applied.
	 */
	protected synchronized void keyPressed(int keyCode) {
		Keys.keyDown(maskOf(keyCode));
	}

	protected synchronized void keyReleased(int keyCode) {
		Keys.keyUp(maskOf(keyCode));
	}

	protected synchronized void pointerPressed(int x, int y) {
		// Pointer input counts only during play; every other screen ignores it.
		if (screenMode == 2) {
			Pointer.press(x, y);
		}
	}

	protected synchronized void pointerDragged(int x, int y) {
		if (screenMode == 2) {
			Pointer.drag(x, y);
		}
	}

	protected synchronized void pointerReleased(int x, int y) {
		if (screenMode == 2) {
			Pointer.release(x, y);
		}
	}

	// Hidden during play (a call, another application): the game pauses.
	protected synchronized void hideNotify() {
		// Only from state 1, so hiding again while the pause dialog is already up does nothing
		// more.
		if (screenMode == 2 && AiState.state == 1) {
			World.paused = true;
			AiState.setState(5, true);
		}
	}

	protected synchronized void showNotify() {
		// showNotify comes every time the canvas is shown again; only the first time starts the
		// loop.
		if (loop == null) {
			loop = new Thread(this);
			loop.start();
		}
	}
}

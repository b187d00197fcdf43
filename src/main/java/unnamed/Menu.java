package unnamed;

/**
 * The front-end menus. Ids: 0 title menu (play, options, exit), 1 options, 6 mission choice (left
 * and right pick World.stage, fire starts it), 24 after a won mission (next mission, title menu),
 * 25 play the loaded mission (the host starts it), 8 and 27 the pages of TextPager before and
 * after a mission (the pager takes the keys; the menu has no items there). Up and down pick an
 * item, fire or the left soft key takes it, the right soft key goes back.
 */
public final class Menu {
	// The missions of the data (World's level table holds one).
	static final int MISSIONS = 1;

	private static final int T_TITLE = 912;
	private static final int T_PLAY = 913;
	private static final int T_OPTIONS = 914;
	private static final int T_EXIT = 915;
	private static final int T_MISSION = 916;
	private static final int T_TUTORIALS = 917;
	private static final int T_FOG = 918;
	private static final int T_VIBRATION = 919;
	private static final int T_INVULNERABLE = 920;
	private static final int T_SKIN = 921;
	private static final int T_ON = 922;
	private static final int T_OFF = 923;
	private static final int T_VICTORY = 924;
	private static final int T_NEXT = 925;
	private static final int T_TITLE_MENU = 926;
	private static final int T_SELECT = 927;
	private static final int T_BACK = 19;

	// The items of the menu shown, its texts need rebuilding.
	public static boolean dirty;
	// Set while a mission runs (TextPager sets it as it opens 25); opening a front-end menu
	// clears it, and the menu takes no keys while it is set.
	public static boolean locked;
	// Option: the player's leader takes the primary skin (GameUnit types 11 and 13).
	public static boolean primarySkin = true;
	// Line table for Log.wrapText, shared with Unit's labels.
	public static short[] wrapBuf;

	static int current = -1;
	private static int selected;
	private static int[] items = new int[0];
	private static ByteText[] texts = new ByteText[5];

	public static void open(int id) {
		current = id;
		selected = 0;
		dirty = true;
		// Opening 25 keeps locked as TextPager set it; every other id clears it.
		if (id != 25) {
			locked = false;
		}
		switch (id) {
			case 0:
				items = new int[] {T_PLAY, T_OPTIONS, T_EXIT};
				break;
			case 1:
				items = new int[] {T_TUTORIALS, T_FOG, T_VIBRATION, T_INVULNERABLE, T_SKIN};
				break;
			case 6:
				items = new int[] {T_MISSION};
				break;
			case 24:
				// Next is offered only when a later mission exists. With MISSIONS 1, only the
				// title menu item appears.
				items = World.stage < MISSIONS - 1 ? new int[] {T_NEXT, T_TITLE_MENU} : new int[] {T_TITLE_MENU};
				break;
			default:
				items = new int[0];
				break;
		}
	}

	public static void close() {
		current = -1;
		items = new int[0];
	}

	public static void update() {
		int n = items.length;
		// An empty item list returns here, which also guards the % n and items[selected] below.
		if (locked || n == 0) {
			return;
		}
		if (Keys.isPressed(Keys.UP)) {
			// Adding n - 1 keeps the result non-negative: with 3 items, up from 0 gives 2.
			selected = (selected + n - 1) % n;
		} else if (Keys.isPressed(Keys.DOWN)) {
			selected = (selected + 1) % n;
		} else if (Keys.isPressed(Keys.LEFT) && current == 6 && World.stage > 0) {
			World.stage--;
			dirty = true;
		} else if (Keys.isPressed(Keys.RIGHT) && current == 6 && World.stage < MISSIONS - 1) {
			World.stage++;
			dirty = true;
		} else if (Keys.isPressed(Keys.FIRE | Keys.SOFT_LEFT)) {
			choose(items[selected]);
		} else if (Keys.isPressed(Keys.SOFT_RIGHT) && current != 0) {
			open(0);
		}
	}

	private static void choose(int item) {
		switch (item) {
			case T_PLAY:
				open(6);
				break;
			case T_OPTIONS:
				open(1);
				break;
			case T_EXIT:
				Config.quit();
				break;
			case T_MISSION:
				Config.startMission();
				break;
			case T_NEXT:
				World.stage++;
				Config.startMission();
				break;
			case T_TITLE_MENU:
				open(0);
				break;
			case T_TUTORIALS:
				Config.tutorialsEnabled = !Config.tutorialsEnabled;
				break;
			case T_FOG:
				Config.fogEnabled = !Config.fogEnabled;
				break;
			case T_VIBRATION:
				Config.vibrationOn = !Config.vibrationOn;
				break;
			case T_INVULNERABLE:
				// This flips bit 3 (value 8) of Config.options.
				Config.options ^= 1 << 3;
				break;
			case T_SKIN:
				primarySkin = !primarySkin;
				break;
		}
		// After a toggle, dirty makes the next render show the new on or off.
		dirty = true;
	}

	// The item's label with its setting or mission number.
	private static ByteText itemText(int i) {
		// Five slots, the most items any menu has (options).
		ByteText text = texts[i] == null ? texts[i] = new ByteText(64) : texts[i];
		text.clear();
		text.append(Log.loadString(items[i], Config.scratchText));
		boolean on;
		switch (items[i]) {
			case T_MISSION:
				text.appendString(" ");
				text.appendInt(World.stage + 1);
				// The mission number is 1-based: stage 0 shows 1.
				return text;
			case T_TUTORIALS:
				on = Config.tutorialsEnabled;
				break;
			case T_FOG:
				on = Config.fogEnabled;
				break;
			case T_VIBRATION:
				on = Config.vibrationOn;
				break;
			case T_INVULNERABLE:
				on = Config.hasOption(3);
				break;
			case T_SKIN:
				on = primarySkin;
				break;
			default:
				return text;
		}
		text.appendString(": ");
		text.append(Log.loadString(on ? T_ON : T_OFF, Config.scratchText));
		return text;
	}

	/**
	 * full draws the background and the title first; then the items, one a line from a third of
	 * the way down, the selected one on a banner, and the soft-key labels.
	 */
	public static void render(Painter g, boolean full) {
		if (locked) {
			return;
		}
		// Item texts are rebuilt only after a change, not every frame.
		if (dirty) {
			for (int i = 0; i < items.length; i++) {
				itemText(i);
			}
			dirty = false;
		}
		int w = Config.screenWidth;
		if (full) {
			g.setColor(0x000C20);
			g.fillRect(0, 0, w, Config.screenHeight);
			// Menus without a title (25, 8, 27) draw only the background.
			int title = current == 0 ? T_TITLE : current == 1 ? T_OPTIONS : current == 6 ? T_MISSION : current == 24 ? T_VICTORY : -1;
			if (title >= 0) {
				Log.setAsset(Config.fonts[3]);
				Log.drawString(Log.loadString(title, Config.scratchText), w >> 1, Config.screenHeight / 6, 3);
			}
		}
		if (items.length == 0) {
			return;
		}
		Log.setAsset(Config.fonts[0]);
		int h = Log.lineHeight() + 8;
		for (int i = 0; i < items.length; i++) {
			// e.g. a 320 px screen and 12 px lines put items at 106, 126, 146.
			int y = Config.screenHeight / 3 + i * h;
			if (i == selected) {
				// The banner starts 4 px above the text and is 2 px shorter than the step, leaving
				// a gap between banners.
				drawBanner(w, h - 2, 0, y - 4);
			}
			Log.drawString(texts[i], w >> 1, y, 1);
		}
		AiState.showPanel(T_SELECT, true, 0, false, 0);
		if (current != 0) {
			AiState.showPanel(T_BACK, false, 0, false, 0);
		}
	}

	/**
	 * A bar w by h at (x, y) in the colours of World.sideA (those of TextPager's header line):
	 * the middle colour with an outer line on top and the corner colour at the bottom.
	 */
	public static void drawBanner(int w, int h, int x, int y) {
		Painter g = Config.painter;
		g.setColor(World.sideA == 0 ? 431097 : 10229784);
		g.fillRect(x, y, w, h);
		g.setColor(World.sideA == 0 ? 145123 : 9114901);
		g.fillRect(x, y, w, 1);
		g.setColor(World.sideA == 0 ? 133947 : 2426374);
		g.fillRect(x, y + h - 1, w, 1);
	}
}

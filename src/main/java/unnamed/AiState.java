package unnamed;

/**
 * The in-game screens and the HUD. state: 1 map (the cursor, fire selects own units and orders
 * the selected ones), 2 build bar (list 0 buys unit types at the leader, list 1 sets off the
 * abilities of the selected units), 3 order menu at the cursor, 4 dialog (TextPager), 5 pause
 * menu, 6 minimap (keys 1-9 jump to a ninth of the map), 7 tech grid, 8 a grid cell to research.
 * A screen closes to pendingState, or to the map when that is 0.
 * Keys on the map: directions move the cursor, fire acts on what is under it (Pointer.getMode),
 * left soft opens the order menu (units selected) or the build bar, right soft pauses, * and #
 * open the two lists of the build bar, 0 the minimap, 1 the tech grid.
 */
public final class AiState {
	private static final int T_ORDERS = 929;
	private static final int T_BUILD = 930;
	private static final int T_MENU = 931;
	private static final int T_PAUSED = 932;
	private static final int T_RESUME = 933;
	private static final int T_QUIT = 934;
	private static final int T_RESEARCH = 935;
	// Order menu rows, labelled 72 + row: hold, move, attack (actions 1, 2, 3, so row = action -
	// 1), ability, rally at the leader, guard on or off (leaders only).
	static final int ORDER_ROWS = 6;

	public static int state;
	public static int prevState;
	public static int pendingState;
	public static int prevPending;
	public static int subState;
	public static int savedSub = -1;
	// HUD bits: 2 the build list has entries (the leader lives), 4 the ability list has entries.
	// A dialog takes * and # as shortcuts to the two lists only while they are set.
	public static int flags;
	// The list the build bar opens with (0 or 1), set by a dialog's * or #; -1 none.
	public static int choice = -1;
	// Ticks before a dialog takes * and #.
	public static int timer;
	public static boolean closeRequested;
	public static boolean endRequested;
	// Ms the end of the mission waits after an objective completed (ObjectTable2).
	public static int delay;
	public static boolean blinkOn = true;
	// Set by script ops 185-187: research points left and spent on the tech grid, and whether the
	// grid closes by itself once none are left.
	public static byte actionsLeft;
	public static byte actionsUsed;
	public static boolean autoEnd;
	public static int autoFlags;
	public static int capturePoints;
	public static int turnTimer;
	public static int[] powerTimers = new int[32];
	// [0] handle of the player's leader, shown on the minimap; 0 without one.
	public static int[] markers = new int[1];

	// Build bar: list 0 unit types, list 1 abilities.
	public static int activeList;
	public static byte[][] slotCodes = new byte[2][32];
	public static byte[] slotCount = new byte[2];
	public static byte[] activeSlot = {-1, -1};
	public static byte[] firstVisible = new byte[2];
	// [ability] 1 while no selected unit with that ability is ready.
	public static int[] lockState = new int[32];
	public static int selectedType;
	public static int targetType;
	// Units to buy, preset by the tutorial (TutorialManager.startUnitWatch).
	public static int requiredCount;
	private static int buyCount;

	// Tech grid: grid[row][col] -3 locked, -2 open, -1 researched; lanes[faction][row][col] the
	// tech bit of a cell; a row shows when tileMask[0] has the bit tileRows[0][mission][row].
	public static byte[][] grid = new byte[6][2];
	public static byte[][][] lanes = new byte[2][6][2];
	public static byte[][][] tileRows;
	public static int[] tileMask;
	public static int scrollRow;
	public static int cursorRow;
	public static int cursorCol;

	// Minimap: the ninth of the map chosen last (1-9).
	public static int selectedRegion;

	private static int orderRow;
	private static int pauseRow;
	private static boolean cutscene;

	private static ByteText hintText = new ByteText(96);
	private static int hintTime;
	private static boolean hintPersistent;
	private static int hintFont;
	private static ByteText label = new ByteText(64);

	// A new mission: everything back to its start, before the level loads.
	static void clear() {
		state = 0;
		prevState = 0;
		pendingState = 0;
		prevPending = 0;
		subState = 0;
		savedSub = -1;
		flags = 0;
		choice = -1;
		timer = 0;
		closeRequested = false;
		endRequested = false;
		delay = 0;
		blinkOn = true;
		actionsLeft = 0;
		actionsUsed = 0;
		autoEnd = false;
		autoFlags = 0;
		capturePoints = 0;
		turnTimer = 0;
		markers[0] = 0;
		activeList = 0;
		requiredCount = 0;
		selectedRegion = 0;
		cutscene = false;
		hintTime = 0;
		for (int i = 0; i < 32; i++) {
			powerTimers[i] = 0;
			lockState[i] = 0;
		}
		for (int list = 0; list < 2; list++) {
			slotCount[list] = 0;
			activeSlot[list] = -1;
			firstVisible[list] = 0;
		}
		for (int row = 0; row < 6; row++) {
			grid[row][0] = -3;
			grid[row][1] = -3;
		}
		Pointer.enabled = true;
		Pointer.waiting = false;
		Pointer.active = false;
		Pointer.hoverId = -1;
	}

	// Play begins on the map, with the cursor in the middle of the view; a dialog the level
	// opened stays and returns to the map.
	static void start() {
		if (state == 4) {
			prevState = 1;
		} else {
			state = 1;
		}
		Pointer.x = Camera2.scrollX + (Config.viewWidth >> 1);
		Pointer.y = Camera2.scrollY + (Config.viewHeight >> 1);
		refresh();
	}

	public static void setState(int s, boolean save) {
		// With save, the screen and the state it closes to are kept in prevState and prevPending.
		// close passes false, so closing never overwrites them.
		if (save) {
			prevState = state;
			prevPending = pendingState;
		}
		state = s;
		// Entering the build bar rebuilds its lists. Entering a dialog holds off * and # for 14
		// ticks.
		if (s == 2) {
			refresh();
		} else if (s == 4) {
			timer = 14;
		}
	}

	// The state the current screen closes to.
	public static void setPendingState(int s) {
		pendingState = s;
	}

	public static void setSubState(int s) {
		subState = s;
	}

	private static void close() {
		// A pendingState of 0 means the map. pendingState and subState are cleared before the
		// switch so the next screen does not inherit them.
		int next = pendingState != 0 ? pendingState : 1;
		pendingState = 0;
		subState = 0;
		setState(next, false);
	}

	public static void beginCutscene() {
		cutscene = true;
	}

	public static void endCutscene() {
		cutscene = false;
	}

	// kind 0 unlocks bit in World.unlockMask (unit types of the build list), kind 1 clears it in
	// World.lockMask (powers), as script op 180 does.
	public static void enable(int kind, int bit) {
		if (kind == 0) {
			World.unlockMask |= 1 << bit;
		} else if (kind == 1) {
			World.lockMask &= ~(1 << bit);
		}
		refresh();
	}

	public static void disable(int kind, int bit) {
		if (kind == 0) {
			World.unlockMask &= ~(1 << bit);
		} else if (kind == 1) {
			World.lockMask |= 1 << bit;
		}
		refresh();
	}

	public static void setFontSize(int font) {
		hintFont = font;
	}

	/**
	 * A timed message under the status bar: text textId, then arg when it is not negative, for
	 * time ticks. A persistent message is not replaced by a plain one while it shows.
	 */
	public static void showHint(int textId, int arg, int time, boolean persistent) {
		// A plain message that arrives while a persistent one still shows is dropped. A persistent
		// message always replaces the current one.
		if (hintTime > 0 && hintPersistent && !persistent) {
			return;
		}
		hintText.clear();
		hintText.append(Log.loadString(textId, Config.scratchText));
		if (arg >= 0) {
			hintText.appendString(" ");
			hintText.appendInt(arg);
		}
		hintTime = time;
		hintPersistent = persistent;
	}

	/**
	 * Rebuilds the build bar: list 0 holds the unit types unlocked in World.unlockMask (leaders
	 * excepted) while the player's leader lives, list 1 the abilities of the selected units that
	 * World.playerTech allows.
	 */
	public static void refresh() {
		GameUnit leader = World.leaders[0];
		boolean leaderAlive = leader != null && leader.health > 0;
		int n = 0;
		// unitStats holds 34 values per unit type. The loop stops at once when the leader is dead
		// or missing, so list 0 stays empty then. Types 11 to 14 never enter the list.
		for (int type = 0; type < World.unitStats.length / 34 && leaderAlive; type++) {
			if ((World.unlockMask & 1 << type) != 0 && (type < 11 || type > 14)) {
				slotCodes[0][n++] = (byte) type;
			}
		}
		slotCount[0] = (byte) n;
		n = 0;
		// Every ability starts locked. It unlocks when at least one selected own unit that has it
		// is at cooldown 0.
		for (int i = 0; i < 32; i++) {
			lockState[i] = 1;
		}
		for (int i = 0; i < 64; i++) {
			GameUnit unit;
			// Only slots 0 to 63 hold GameUnits, so the scan and the cast stay within them.
			if (World.slotUsed[i] == 1 && (unit = (GameUnit) World.units[i]).selected && unit.team == 0 && unit.health > 0) {
				int ability = World.unitParam(unit.unitType, 30);
				// Ability 0 means none. The ability also needs its bit set in playerTech.
				if (ability > 0 && (1 << ability & World.playerTech) != 0) {
					int k = 0;
					// Each ability appears once, in the order of the first selected unit that has
					// it.
					while (k < n && slotCodes[1][k] != ability) {
						k++;
					}
					if (k == n) {
						slotCodes[1][n++] = (byte) ability;
					}
					if (unit.cooldown == 0) {
						lockState[ability] = 0;
					}
				}
			}
		}
		slotCount[1] = (byte) n;
		// Bit 2 << list tells whether list 0 or list 1 has entries. openBuildBar tests it that
		// way.
		flags = (slotCount[0] > 0 ? 2 : 0) | (slotCount[1] > 0 ? 4 : 0);
		markers[0] = leaderAlive ? leader.handle() : 0;
		for (int list = 0; list < 2; list++) {
			// Codes past the count become -1, so an empty list reads -1 at index 0.
			for (int i = slotCount[list]; i < 32; i++) {
				slotCodes[list][i] = -1;
			}
			// Keeps activeSlot inside the list: it is -1 exactly when the list is empty, and 0 to
			// count - 1 otherwise. For example, 5 entries with slot 4 that shrink to 2 leave slot
			// 1.
			if (activeSlot[list] >= slotCount[list]) {
				activeSlot[list] = (byte) (slotCount[list] - 1);
			}
			if (activeSlot[list] < 0 && slotCount[list] > 0) {
				activeSlot[list] = 0;
			}
			scrollTo(list);
		}
	}

	/**
	 * Keeps the active entry among the Config.visibleSlots entries shown from firstVisible. With 3
	 * shown, first 0 and active 5, first becomes 3. An active slot of -1 resets first to 0.
	 */
	private static void scrollTo(int list) {
		if (activeSlot[list] < firstVisible[list]) {
			firstVisible[list] = (byte) (activeSlot[list] < 0 ? 0 : activeSlot[list]);
		}
		if (activeSlot[list] >= firstVisible[list] + Config.visibleSlots) {
			firstVisible[list] = (byte) (activeSlot[list] - Config.visibleSlots + 1);
		}
	}

	// Gives a unit an order as the player does, with its goal for the target line.
	static void order(GameUnit unit, int action, int target, int x, int y) {
		unit.setAction(action, target, x, y);
		unit.setGoal(x, y);
		unit.drawLinks = true;
	}

	private static void orderSelected(int action, int target, int x, int y) {
		for (int i = 0; i < 64; i++) {
			GameUnit unit;
			if (World.slotUsed[i] == 1 && (unit = (GameUnit) World.units[i]).selected && unit.isSelectable(true)) {
				order(unit, action, target, x, y);
			}
		}
	}

	private static void updateSelection() {
		// Pointer.active tells whether any own unit is selected. Soft left reads it to choose
		// between the order menu and the build bar, and the HUD reads it for its label.
		Pointer.active = false;
		for (int i = 0; i < 64; i++) {
			GameUnit unit;
			if (World.slotUsed[i] == 1 && (unit = (GameUnit) World.units[i]).selected && unit.team == 0) {
				Pointer.active = true;
			}
		}
		refresh();
	}

	static void update() {
		// The dialog timer and the hint count down even while paused. delay, turnTimer and
		// powerTimers count down only while play runs. delay is in ms and may end below zero.
		if (timer > 0) {
			timer--;
		}
		if (hintTime > 0) {
			hintTime--;
		}
		if (!World.paused) {
			if (delay > 0) {
				delay -= Config.TICK_MS;
			}
			if (turnTimer > 0) {
				turnTimer--;
			}
			for (int i = 0; i < 32; i++) {
				if (powerTimers[i] > 0) {
					powerTimers[i]--;
				}
			}
		}
		// A dialog keeps ticking during a cutscene, but every other screen takes no input then.
		if (state == 4) {
			TextPager.tick();
			return;
		}
		if (cutscene) {
			return;
		}
		switch (state) {
			case 1:
				updateMap();
				break;
			case 2:
				updateBuildBar();
				break;
			case 3:
				updateOrders();
				break;
			case 5:
				updatePause();
				break;
			case 6:
				updateMinimap();
				break;
			case 7:
			case 8:
				updateGrid();
				break;
		}
	}

	private static void updateMap() {
		Pointer.update();
		if (Keys.isPressed(Keys.KEY5)) {
			World.key5Pressed = true;
		}
		if (Keys.isPressed(Keys.FIRE)) {
			Unit hovered = World.unitById(Pointer.hoverId);
			// Modes 0 and 1 (held and free) do nothing on fire.
			switch (Pointer.getMode()) {
				case 2:
					orderSelected(2, -1, Pointer.x, Pointer.y);
					break;
				case 3:
					orderSelected(3, Pointer.hoverId, hovered.x, hovered.y);
					break;
				case 4:
					((GameUnit) hovered).selected = !((GameUnit) hovered).selected;
					updateSelection();
					break;
			}
		} else if (Keys.isPressed(Keys.SOFT_LEFT)) {
			// Without a selection, soft left opens the unit list. With one, it opens the order
			// menu, unless World.menuLocked is set.
			if (!Pointer.active) {
				openBuildBar(0);
			} else if (!World.menuLocked) {
				orderRow = 0;
				setState(3, true);
			}
		} else if (Keys.isPressed(Keys.SOFT_RIGHT)) {
			// The game pauses before the menu opens. Both ways out of the pause menu unpause it.
			World.paused = true;
			pauseRow = 0;
			setState(5, true);
		} else if (Keys.isPressed(Keys.STAR)) {
			openBuildBar(0);
		} else if (Keys.isPressed(Keys.POUND)) {
			openBuildBar(1);
		} else if (Keys.isPressed(Keys.KEY0)) {
			setState(6, true);
		} else if (Keys.isPressed(Keys.KEY1)) {
			scrollRow = 0;
			// Starts at the first shown row from the top, or at row 0 when no row is shown.
			cursorRow = nextRow(-1, 1);
			cursorCol = 0;
			setState(7, true);
		}
	}

	private static void openBuildBar(int list) {
		if (World.hudLocked) {
			return;
		}
		// refresh runs first, so the bit reflects the leader and the selection at this moment. A
		// list with no entries does not open.
		refresh();
		if ((flags & 2 << list) != 0) {
			activeList = list;
			subState = 0;
			setState(2, true);
		}
	}

	private static void updateBuildBar() {
		// A list picked by a dialog's * or # takes effect once and drops any pending count prompt.
		if (choice >= 0) {
			activeList = choice;
			choice = -1;
			subState = 0;
		}
		int list = activeList;
		// subState 1 is the count prompt of list 0: up and down pick 1 to 6, and soft right goes
		// back to the list.
		if (subState == 1) {
			if (Keys.isPressed(Keys.UP) && buyCount > 1) {
				buyCount--;
			} else if (Keys.isPressed(Keys.DOWN) && buyCount < 6) {
				buyCount++;
			} else if (Keys.isPressed(Keys.FIRE)) {
				buy(slotCodes[0][activeSlot[0]], buyCount);
				close();
			} else if (Keys.isPressed(Keys.SOFT_RIGHT)) {
				subState = 0;
			}
			return;
		}
		// The list can empty while the bar is open, since refresh also runs from enable, disable
		// and research. The bar then closes.
		if (slotCount[list] == 0 || Keys.isPressed(Keys.SOFT_RIGHT)) {
			close();
			return;
		}
		if (Keys.isPressed(Keys.UP) && activeSlot[list] > 0) {
			activeSlot[list]--;
		} else if (Keys.isPressed(Keys.DOWN) && activeSlot[list] < slotCount[list] - 1) {
			activeSlot[list]++;
		} else if (Keys.isPressed(Keys.LEFT | Keys.RIGHT) && slotCount[1 - list] > 0) {
			activeList = 1 - list;
		} else if (Keys.isPressed(Keys.FIRE)) {
			if (list == 0) {
				// The count prompt starts at the tutorial's requiredCount when that is set.
				buyCount = requiredCount > 0 ? requiredCount : 1;
				subState = 1;
			} else {
				useAbility(slotCodes[1][activeSlot[1]]);
				close();
			}
		}
		scrollTo(activeList);
		// With an empty list these read the -1 that refresh puts at index 0.
		selectedType = slotCodes[0][activeSlot[0] < 0 ? 0 : activeSlot[0]];
		targetType = slotCodes[1][activeSlot[1] < 0 ? 0 : activeSlot[1]];
	}

	// Up to count units of type from the leader, each for its cost (unit field 10) of gold.
	private static void buy(int type, int count) {
		GameUnit leader = World.leaders[0];
		int cost = World.unitParam(type, 10);
		// Gold is taken per unit only after the unit spawns. Buying stops when gold falls short or
		// spawning fails. A cost of 100 with 250 gold and count 3 buys 2 units and leaves 50.
		for (int k = 0; k < count && World.gold >= cost; k++) {
			GameUnit unit = leader.spawnUnit(type, 0);
			if (unit == null) {
				return;
			}
			unit.snapToFreeTile();
			// A move where it stands: on arrival it steps clear of the units there (clearOverlap).
			unit.setAction(2, -1, unit.x, unit.y);
			World.gold -= cost;
			// Holds the handle of the last unit of this type bought.
			World.placements[0][type] = unit.handle();
		}
	}

	private static void useAbility(int ability) {
		for (int i = 0; i < 64; i++) {
			GameUnit unit;
			if (World.slotUsed[i] == 1 && (unit = (GameUnit) World.units[i]).selected && unit.isSelectable(true)
					&& World.unitParam(unit.unitType, 30) == ability && unit.cooldown == 0) {
				// Only selected units that have this exact ability and are ready (cooldown 0) are
				// marked.
				unit.setHighlighted(true);
			}
		}
	}

	private static void updateOrders() {
		if (Keys.isPressed(Keys.UP) && orderRow > 0) {
			orderRow--;
		} else if (Keys.isPressed(Keys.DOWN) && orderRow < ORDER_ROWS - 1) {
			orderRow++;
		} else if (Keys.isPressed(Keys.SOFT_RIGHT)) {
			close();
		} else if (Keys.isPressed(Keys.FIRE)) {
			Unit hovered = World.unitById(Pointer.hoverId);
			GameUnit leader = World.leaders[0];
			for (int i = 0; i < 64; i++) {
				GameUnit unit;
				if (World.slotUsed[i] != 1 || !(unit = (GameUnit) World.units[i]).selected || !unit.isSelectable(true)) {
					continue;
				}
				// Rows follow the menu order: hold, move, attack, ability, rally, guard.
				switch (orderRow) {
					case 0:
						order(unit, 1, -1, -1, -1);
						break;
					case 1:
						order(unit, 2, -1, Pointer.x, Pointer.y);
						break;
					case 2:
						// Attack goes for the hovered unit when the cursor is in attack mode.
						// Otherwise it gives action 9 at the cursor position.
						if (Pointer.getMode() == 3) {
							order(unit, 3, Pointer.hoverId, hovered.x, hovered.y);
						} else {
							order(unit, 9, -1, Pointer.x, Pointer.y);
						}
						break;
					case 3:
						int ability = World.unitParam(unit.unitType, 30);
						if (ability > 0 && (1 << ability & World.playerTech) != 0 && unit.cooldown == 0) {
							unit.setHighlighted(true);
						}
						break;
					case 4:
						// Rally needs a living leader, and the leader itself is skipped.
						if (leader != null && leader.health > 0 && unit != leader) {
							unit.orderMoveToLeader();
						}
						break;
					case 5:
						unit.setGuard(!unit.guarding);
						break;
				}
			}
			close();
		}
	}

	private static void updatePause() {
		if (Keys.isPressed(Keys.UP | Keys.DOWN)) {
			pauseRow = 1 - pauseRow;
		} else if (Keys.isPressed(Keys.SOFT_RIGHT) || Keys.isPressed(Keys.FIRE) && pauseRow == 0) {
			World.paused = false;
			close();
		} else if (Keys.isPressed(Keys.FIRE)) {
			World.paused = false;
			Config.quitMission();
		}
	}

	private static void updateMinimap() {
		for (int k = 1; k <= 9; k++) {
			// Keys 1 to 9 are consecutive bits starting at KEY1.
			if (Keys.isPressed(Keys.KEY1 << k - 1)) {
				selectedRegion = k;
				// The centre of the ninth k, counted row by row from the top left.
				int x = ((k - 1) % 3 * 2 + 1) * TileMap.pixelWidth / 6;
				int y = ((k - 1) / 3 * 2 + 1) * TileMap.pixelHeight / 6;
				// Half the view is taken off so the point lands mid-view. Key 1 gives a sixth of
				// the map's width and height, and key 5 gives half of each.
				Camera2.centerOn(x - (Config.viewWidth >> 1), y - (Config.viewHeight >> 1));
				close();
				return;
			}
		}
		if (Keys.isPressed(Keys.SOFT_RIGHT | Keys.KEY0 | 16)) {
			close();
		}
	}

	private static boolean rowShown(int row) {
		return (tileMask[0] & 1 << tileRows[0][World.stage][row]) != 0;
	}

	// The next shown row from row in direction step, or row itself when there is none.
	private static int nextRow(int row, int step) {
		// With rows 0, 2 and 5 shown, nextRow(2, 1) is 5, nextRow(5, 1) stays 5, and nextRow(-1,
		// 1) is 0.
		for (int r = row + step; r >= 0 && r < 6; r += step) {
			if (rowShown(r)) {
				return r;
			}
		}
		return row < 0 ? 0 : row;
	}

	private static void updateGrid() {
		int row = scrollRow + cursorRow;
		int col = cursorCol;
		if (state == 8) {
			if (Keys.isPressed(Keys.FIRE)) {
				// Only an open cell can be researched, and only with points left. The cell's tech
				// bit for the player's side goes into playerTech, and refresh brings any new
				// abilities into list 1.
				if (grid[row][col] == -2 && actionsLeft > 0) {
					grid[row][col] = -1;
					World.playerTech |= 1 << lanes[World.sideA][row][col];
					actionsLeft--;
					actionsUsed++;
					refresh();
				}
				// With autoEnd, fire closes the grid once no points are left, even on a cell that
				// cannot be researched.
				if (autoEnd && actionsLeft == 0) {
					close();
					return;
				}
				// This uses plain assignment rather than setState, so prevState and prevPending
				// stay as the grid found them.
				state = 7;
			} else if (Keys.isPressed(Keys.SOFT_RIGHT)) {
				state = 7;
			}
			return;
		}
		if (Keys.isPressed(Keys.UP)) {
			row = nextRow(row, -1);
		} else if (Keys.isPressed(Keys.DOWN)) {
			row = nextRow(row, 1);
		} else if (Keys.isPressed(Keys.LEFT)) {
			cursorCol = 0;
		} else if (Keys.isPressed(Keys.RIGHT)) {
			cursorCol = 1;
		} else if (Keys.isPressed(Keys.FIRE)) {
			state = 8;
		} else if (Keys.isPressed(Keys.SOFT_RIGHT)) {
			close();
			return;
		}
		// Three rows show at a time.
		if (row < scrollRow) {
			scrollRow = row;
		}
		if (row > scrollRow + 2) {
			scrollRow = row - 2;
		}
		cursorRow = row - scrollRow;
	}

	static void draw(Painter g) {
		// The minimap and the tech grid fill the screen without the status bar. The hint draws
		// over every screen.
		if (state == 6) {
			drawMinimap(g);
		} else if (state == 7 || state == 8) {
			drawGrid(g);
		} else if (!cutscene) {
			drawStatusBar(g);
			switch (state) {
				case 1:
					drawCursor(g);
					// A tutorial highlight (TutorialManager type 4) blinks the soft-key labels.
					if (blinkOn) {
						showPanel(Pointer.active ? T_ORDERS : T_BUILD, true, 0, false, World.sideA);
						showPanel(T_MENU, false, 0, false, World.sideA);
					}
					break;
				case 2:
					drawBuildBar(g);
					break;
				case 3:
					drawCursor(g);
					drawOrders(g);
					break;
				case 5:
					drawPause(g);
					break;
			}
		}
		if (hintTime > 0) {
			Log.setAsset(Config.fonts[hintFont]);
			// y 18 sits just under the 16-pixel status bar.
			Log.drawString(hintText, Config.screenWidth >> 1, 18, 1);
		}
	}

	private static void drawStatusBar(Painter g) {
		g.setColor(0);
		g.fillRect(0, 0, Config.screenWidth, 16);
		label.clear();
		label.appendInt(World.gold);
		label.appendString("$");
		Log.setAsset(Config.fonts[0]);
		Log.drawString(label, 2, 2, 20);
	}

	// Colour by Pointer.getMode: held, free, move, attack, select.
	private static final int[] CURSOR_COLORS = {0x808080, 0xFFFFFF, 0x00FF00, 0xFF0000, 0xFFFF00};

	private static void drawCursor(Painter g) {
		int x = Pointer.x - Camera2.scrollX;
		// Converts world pixels to screen pixels. The view starts Config.viewTop pixels down the
		// screen.
		int y = Config.viewTop + Pointer.y - Camera2.scrollY;
		g.setColor(CURSOR_COLORS[Pointer.getMode()]);
		g.drawLine(x - 7, y, x - 2, y);
		g.drawLine(x + 2, y, x + 7, y);
		g.drawLine(x, y - 7, x, y - 2);
		g.drawLine(x, y + 2, x, y + 7);
	}

	// Entries 39 pixels apart from y 99 at Config.panelX, the active one standing out to the left.
	private static void drawBuildBar(Painter g) {
		int list = activeList;
		Anim icons = ObjectTable.slots[World.sideA == 0 ? 38 : 21];
		int active = activeSlot[list];
		int first = firstVisible[list];
		// activeSlot is -1 only for an empty list, which has nothing to draw.
		if (active < 0) {
			return;
		}
		for (int i = first; i < first + Config.visibleSlots && i < slotCount[list]; i++) {
			int y = 99 + (i - first) * 39;
			int left = i == active ? Config.panelX - 24 : Config.panelX - 11;
			g.setColor(0);
			g.fillRect(left, y - 16, 32, 32);
			g.setColor(i == active ? 0xFFFF00 : 0x808080);
			g.drawRect(left, y - 16, 32, 32);
			// The icon frame is the entry's code: a unit type or an ability.
			icons.drawFrame(slotCodes[list][i], left + 16, y, 0);
		}
		g.setColor(0xFFFF00);
		// Yellow bars mark entries scrolled off above or below.
		if (first > 0) {
			g.fillRect(Config.panelX - 11, 75, 28, 8);
		}
		if (first + Config.visibleSlots < slotCount[list]) {
			g.fillRect(Config.panelX - 11, Config.panelBottom, 28, 8);
		}
		Log.setAsset(Config.fonts[0]);
		int code = slotCodes[list][active];
		label.clear();
		if (list == 0) {
			label.append(Log.loadString(31 + code, Config.scratchText));
			label.appendString(" ");
			label.appendInt(World.unitParam(code, 10));
			label.appendString("$");
		} else {
			label.append(Log.loadString(GameUnit.abilityTextId(code), Config.scratchText));
		}
		Log.drawString(label, Config.panelX - 28, 99 + (active - first) * 39, 10);
		if (subState == 1) {
			// Count rows 1 to 6; the tutorial frames the row of requiredCount.
			int h = Log.lineHeight() + 4;
			// The six rows are centred vertically on the screen.
			int top = (Config.screenHeight - 6 * h) >> 1;
			int x = Config.screenWidth >> 1;
			g.setColor(0);
			g.fillRect(x - 30, top - 4, 60, 6 * h + 8);
			for (int k = 1; k <= 6; k++) {
				int y = top + (k - 1) * h;
				label.clear();
				label.appendInt(k);
				Log.drawString(label, x, y + 2, 1);
				if (k == buyCount) {
					g.setColor(0xFFFF00);
					g.drawRect(x - 24, y, 48, h - 1);
				}
				if (k == requiredCount) {
					TutorialManager.cursorX = x - 26;
					TutorialManager.cursorY = y - 1;
					TutorialManager.cursorW = 52;
					TutorialManager.cursorH = h + 1;
				}
			}
		}
		showPanel(927, true, 0, false, World.sideA);
		showPanel(19, false, 0, false, World.sideA);
	}

	// Rows 19 pixels apart under the cursor, kept inside the view, as the tutorial frames them.
	private static void drawOrders(Painter g) {
		Log.setAsset(Config.fonts[0]);
		int mx = Pointer.x - Camera2.scrollX;
		int my = Config.viewTop + Pointer.y - Camera2.scrollY;
		// Keeps the menu anchor at least 32 pixels from the left, 96 from the right and 96 from
		// the top.
		if (mx < 32) {
			mx = 32;
		}
		if (mx > Config.viewWidth - 96) {
			mx = Config.viewWidth - 96;
		}
		if (my < 96) {
			my = 96;
		}
		// The rows reach half a line, 22 pixels and 19 a row below the anchor.
		if (my > Config.viewHeight - (Log.lineHeight() >> 1) - 22 - 19 * ORDER_ROWS) {
			my = Config.viewHeight - (Log.lineHeight() >> 1) - 22 - 19 * ORDER_ROWS;
		}
		// All rows are boxed at the width of the first row's text plus half a line.
		int width = Log.lineWidth(Log.loadString(72, Config.scratchText)) + (Log.lineHeight() >> 1);
		int top = my + (Log.lineHeight() >> 1) + 22;
		g.setColor(0);
		g.fillRect(mx + 36 - (width >> 1) - 4, top - 4, width + 8, 19 * ORDER_ROWS + 4);
		for (int row = 0; row < ORDER_ROWS; row++) {
			Log.drawString(Log.loadString(72 + row, Config.scratchText), mx + 36, top + 19 * row, 1);
		}
		g.setColor(0xFFFF00);
		g.drawRect(mx + 36 - (width >> 1), top + 19 * orderRow, width, Log.lineHeight() - 3);
		showPanel(927, true, 0, false, World.sideA);
		showPanel(19, false, 0, false, World.sideA);
	}

	private static void drawPause(Painter g) {
		Log.setAsset(Config.fonts[3]);
		int h = Log.lineHeight() + 8;
		int y = (Config.screenHeight >> 1) - h;
		Menu.drawBanner(Config.screenWidth, 3 * h + 8, 0, y - 4);
		Log.drawString(Log.loadString(T_PAUSED, Config.scratchText), Config.screenWidth >> 1, y, 1);
		Log.setAsset(Config.fonts[0]);
		for (int row = 0; row < 2; row++) {
			int rowY = y + (row + 1) * h;
			Log.drawString(Log.loadString(row == 0 ? T_RESUME : T_QUIT, Config.scratchText), Config.screenWidth >> 1, rowY, 1);
			if (row == pauseRow) {
				g.setColor(0xFFFF00);
				g.drawRect(16, rowY - 2, Config.screenWidth - 32, Log.lineHeight() + 3);
			}
		}
		showPanel(927, true, 0, false, World.sideA);
		showPanel(T_RESUME, false, 0, false, World.sideA);
	}

	/**
	 * The map scaled into the board under a 20-pixel margin, one rectangle per run of equal
	 * cells: open ground, territory of team 0, 1 and 2, blocked. Units are dots, the view a
	 * rectangle, and lines split the board into the nine parts of keys 1-9.
	 */
	private static final int[] CELL_COLORS = {0x305020, 0x2050C0, 0xC02020, 0xC0C020, 0x404040};

	private static void drawMinimap(Painter g) {
		int boardW = Config.screenWidth - 20;
		int boardH = Config.screenHeight - 100 - 20;
		int cols = TileMap.cols;
		int rows = TileMap.rows;
		// The scale is in thousandths of a pixel per cell, the smaller of the two fits. A 240x320
		// screen gives a 220x200 board. A 64x64 map gives 3437 and 3125, so the scale is 3125 and
		// the map draws at 200x200.
		int scale = boardW * 1000 / cols <= boardH * 1000 / rows ? boardW * 1000 / cols : boardH * 1000 / rows;
		int w = cols * scale / 1000;
		int h = rows * scale / 1000;
		int left = (Config.screenWidth - w) / 2;
		int top = 20 + (boardH - h) / 2;
		g.setColor(0);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		for (int cy = 0; cy < rows; cy++) {
			int y0 = top + cy * scale / 1000;
			int y1 = top + (cy + 1) * scale / 1000;
			int start = 0;
			while (start < cols) {
				// The top bit of a cell is masked off before its colour is chosen.
				int color = cellColor(TileMap.cells[cy * cols + start] & 0x7f);
				int end = start + 1;
				while (end < cols && cellColor(TileMap.cells[cy * cols + end] & 0x7f) == color) {
					end++;
				}
				g.setColor(CELL_COLORS[color]);
				int x0 = left + start * scale / 1000;
				// Each run is at least 1 pixel high, so rows are not lost when a cell is smaller
				// than a pixel.
				g.fillRect(x0, y0, left + end * scale / 1000 - x0, y1 - y0 > 0 ? y1 - y0 : 1);
				start = end;
			}
		}
		// Slots 0 to 63 hold GameUnits, and slots 64 to 159 hold Creatures. Other teams' units
		// show only once seen. Creatures always show, at twice the size.
		for (int i = 0; i < 160; i++) {
			if (World.slotUsed[i] != 1) {
				continue;
			}
			Unit u = World.units[i];
			int team;
			if (i < 64) {
				GameUnit unit = (GameUnit) u;
				if (unit.health <= 0 || unit.team != 0 && !unit.seen) {
					continue;
				}
				team = unit.team;
			} else {
				team = ((Creature) u).team;
			}
			g.setColor(team == 0 ? 0x80C0FF : 0xFF8080);
			int size = i < 64 ? 2 : 4;
			g.fillRect(left + u.x * w / TileMap.pixelWidth - (size >> 1), top + u.y * h / TileMap.pixelHeight - (size >> 1), size, size);
		}
		Unit leader = World.unitById(markers[0]);
		// The leader's frame blinks: shown for 4 frames, hidden for 4.
		if (markers[0] != 0 && leader != null && (Config.frame & 4) == 0) {
			g.setColor(0xFFFFFF);
			g.drawRect(left + leader.x * w / TileMap.pixelWidth - 3, top + leader.y * h / TileMap.pixelHeight - 3, 6, 6);
		}
		g.setColor(0x808080);
		// Lines at the thirds mark the same ninths as keys 1-9 in updateMinimap.
		for (int k = 1; k < 3; k++) {
			g.drawLine(left + k * w / 3, top, left + k * w / 3, top + h);
			g.drawLine(left, top + k * h / 3, left + w, top + k * h / 3);
		}
		g.setColor(0xFFFFFF);
		g.drawRect(left + Camera2.scrollX * w / TileMap.pixelWidth, top + Camera2.scrollY * h / TileMap.pixelHeight,
				Config.viewWidth * w / TileMap.pixelWidth, Config.viewHeight * h / TileMap.pixelHeight);
		showPanel(19, false, 0, false, World.sideA);
	}

	private static int cellColor(int cell) {
		// Values 0 to 3 keep their colour, 4 takes colour 0, and anything above 4 takes colour 4.
		return cell > 4 ? 4 : cell > 3 ? 0 : cell;
	}

	// Cells of 37 pixels, 65 apart across and 62 down, as the tutorial frames them; three rows
	// from scrollRow. A cell shows its tech bit; 8 adds what fire does to the cursor's cell.
	private static void drawGrid(Painter g) {
		g.setColor(0);
		g.fillRect(0, 0, Config.screenWidth, Config.screenHeight);
		Log.setAsset(Config.fonts[3]);
		label.clear();
		label.append(Log.loadString(T_RESEARCH, Config.scratchText));
		label.appendString(" ");
		label.appendInt(actionsLeft);
		Log.drawString(label, Config.screenWidth >> 1, 20, 1);
		Log.setAsset(Config.fonts[0]);
		int shown = 0;
		// Draws up to three shown rows from scrollRow. Hidden rows are skipped without taking a
		// place.
		for (int row = scrollRow; row < 6 && shown < 3; row++) {
			if (!rowShown(row)) {
				continue;
			}
			for (int col = 0; col < 2; col++) {
				int x = 96 + col * 65;
				int y = 74 + shown * 62;
				int cell = grid[row][col];
				g.setColor(cell == -3 ? 0x303030 : cell == -2 ? 0x2050C0 : cell == -1 ? 0x20A020 : 0xC0C020);
				g.fillRect(x, y, 37, 37);
				label.clear();
				label.appendInt(lanes[World.sideA][row][col]);
				Log.drawString(label, x + 18, y + 18, 3);
				if (row == scrollRow + cursorRow && col == cursorCol) {
					g.setColor(state == 8 ? 0xFFFFFF : 0xFFFF00);
					g.drawRect(x - 2, y - 2, 40, 40);
				}
			}
			shown++;
		}
		// The left label offers research only when fire would research.
		showPanel(state == 8 && grid[scrollRow + cursorRow][cursorCol] == -2 && actionsLeft > 0 ? T_RESEARCH : 927, true, 0, false, World.sideA);
		showPanel(19, false, 0, false, World.sideA);
	}

	// Selection marker of a building: its footprint (World.footprintBound) framed as
	// GameUnit.drawSelection frames a unit.
	public static void drawMarker(Painter g, int kind, int x, int y) {
		int left = x + World.footprintBound(kind, 0);
		int top = y + World.footprintBound(kind, 1);
		// Footprint widths and heights are in tiles of 8 pixels, hence the << 3.
		int w = World.footprintBound(kind, 2) << 3;
		int h = World.footprintBound(kind, 3) << 3;
		g.setColor(10222532);
		g.drawRect(left, top, w, h);
		g.setColor(184645);
		g.drawRect(left - 1, top - 1, w + 2, h + 2);
	}

	/**
	 * A soft-key label: text in the bottom left (left) or right corner, dy pixels up, on a plate
	 * in the colour of theme (0 or 1, as World.sideA); blink shows it every other 8 frames.
	 */
	public static void showSoftKey(ByteText text, boolean left, int dy, boolean blink, boolean plate, int theme) {
		// Blinking hides the label while bit 8 of the frame count is set: 8 frames shown, 8
		// hidden.
		if (blink && (Config.frame & 8) != 0) {
			return;
		}
		Log.setAsset(Config.fonts[0]);
		int w = Log.lineWidth(text) + 6;
		int h = Log.lineHeight() + 4;
		int x = left ? 0 : Config.screenWidth - w;
		int y = Config.screenHeight - h - dy;
		if (plate) {
			Config.painter.setColor(theme == 0 ? 145123 : 9114901);
			Config.painter.fillRect(x, y, w, h);
		}
		Log.drawString(text, x + 3, y + 2, 20);
	}

	public static void showPanel(int textId, boolean left, int dy, boolean blink, int theme) {
		showSoftKey(Log.loadString(textId, Config.scratchText), left, dy, blink, true, theme);
	}
}

package unnamed;

import java.io.IOException;

/**
 * The strategy game's world: the unit pool, counters, money, technology, stat tables, mission
 * and dialog flags, fog, ground decals, level loading, and the per-tick and per-frame unit loops.
 *
 * Pool slots (the constructors take the slot): 0-63 GameUnit (kind 5), 64-159 Creature (kind 6),
 * 160-445 Unit (structures, scenery, effects; the level's first plain units take 160 on),
 * 446-453 EffectTrigger (kind 105). A handle is group << 16 | slot, group the serial given at
 * spawn.
 *
 * Data, big-endian, through DataReader:
 * - Tables, chunk TABLES (146), read by loadTables when the half boots:
 *   u16 n, s16 unitStats[n] (34 a unit type); u16 n, s16 buildingStats[n] (22 a building kind);
 *   u16 n, s16 weapons[n] (8 a weapon: 0 damage, 1 damage class, 2 speed, 3 splash radius,
 *   4 sprite, 5 animation, 6 impact sprite, 7 impact animation);
 *   u16 n, s16 abilities[n] (8 an ability: 2 cooldown, 4 range, 5 amount, 6 second amount,
 *   7 duration; 0, 1, 3 unused);
 *   u16 n, s16 powers[n] (10 a power: 0 recharge seconds, 3 damage class, 4 radius, 5 damage or
 *   amount, 6 lifetime, 7 second damage class, 8 second radius, 9 second damage; 1, 2 unused);
 *   u16 n, s8 damageFactors[n];
 *   u8 building kinds, per kind its footprint: s16 x, s16 y (pixel offset of the top left cell
 *   from the building), u8 w, u8 h (cells), u8 cells[w * h] row by row (12 = covered, 0 = not);
 *   u8 levels, u8 fields, s32 levelData[levels * fields].
 * - levelData fields: 0 theme (1 = the second dialog theme), 1 map chunk (TileMap), 2 records
 *   chunk, 3 sideA (faction of team 0), 4 sideB (faction of team 1), 5 briefing script id
 *   (-1 = none), 6 playerTech, 7 enemyTech, 8-12 unused, 13 first script chunk, 14 last script
 *   chunk (-1 = none).
 * - Records chunk: u16 n, units: u8 kind, then what Unit.readState reads; u16 n, rules
 *   (ObjectTable2.addRule, 31 bytes); u16 n, paths (addPath, 10 bytes); u16 n, items (addItem,
 *   7 bytes); u16 n, zones (PathFinder2.addZone, 11 bytes).
 * - decalRecords, 5 bytes a decal: [0] the flag bits placeDecal gets (0x80 leaves the record
 *   out), [1] x / 8, [2] y / 8, [3] sprite slot, [4] frame; drawn at the centre of that cell.
 */
public final class World {
	public static final int TABLES = 146;

	public static Unit[] units;
	public static byte[] slotUsed;
	private static short[] loaded = new short[454];
	private static int loadedCount;

	public static int stage;
	public static int sideA;
	public static int sideB;

	public static short[] unitStats;
	public static short[] buildingStats;
	private static short[] weapons;
	private static short[] abilities;
	private static short[] powers;
	public static byte[] damageFactors;
	private static byte[][] footprints;
	private static int[] footprintBounds;
	private static int[] levels;
	private static int levelFields;

	// Live units and buildings of teams 0 and 1, and the population per kind, type and team.
	public static int playerUnits;
	public static int enemyUnits;
	public static int playerBuildings;
	public static int enemyBuildings;
	public static int[][] unitCountTable = new int[4][17];
	private static int[][] buildingCounts = new int[4][8];
	private static int[][] structureCounts = new int[4][4];

	public static GameUnit[] leaders = new GameUnit[4];
	public static int gold;
	public static int enemyGold;
	public static int playerTech;
	public static int enemyTech;
	public static int leaderStage;
	public static int stanceMode;
	public static int lockMask;
	public static int unlockMask;
	public static int[] hasteLevel = new int[4];
	public static boolean instantBuild;
	public static int[] instantBuildFor = new int[4];
	public static int[][] costTable = new int[4][8];
	public static int[][] placements = new int[2][17];
	// [2]/[3] units produced by team 0/1, [4]/[5] buildings of team 1/0 destroyed.
	public static int[] stats = new int[6];
	public static int alive;

	// Values the scripts set and read; won and lost they only read.
	public static int[] cooldowns = new int[32];
	public static int timer;
	public static int timerTicks;
	public static int maxCount;
	public static int scoreValue;
	public static int killCount;
	public static boolean won;
	public static boolean lost;
	public static boolean autoPlay;
	public static boolean pendingReset;
	public static int dirtyCount;
	public static byte[][] mapFlags;

	// Dialog, tutorial and HUD state.
	public static int dialogState;
	public static boolean paused;
	public static int lastEvent;
	public static boolean abilityHints;
	public static boolean tutorialActive;
	public static boolean inputLocked;
	public static boolean scrollLocked;
	public static boolean menuLocked;
	public static boolean hudLocked;
	public static boolean key5Pressed;
	public static boolean scriptDone;

	// One byte a map cell: 1 once team 0 has seen it.
	private static byte[] fog;

	public static byte[] decalRecords = new byte[5 * 64];
	public static int decalRecordBytes;

	// Footprints released but not yet written back to the map: x, y, kind, value each.
	private static int[] releases = new int[4 * 8];
	private static int releaseCount;

	private static int[] depths = new int[454];
	private static int[] order = new int[454];

	/**
	 * Reads the level: the map, then the units (setKind, readState, prepare), rules, paths, items
	 * and zones; loads the sprites the level needs, activates the units, then runs the briefing
	 * through TextPager.init, which also loads the level's scripts.
	 */
	public static void loadLevel(int stage) {
		World.stage = stage;
		clearLevel();
		readMap(levelData(stage, 1));
		// The structures pick their animations in prepare, from sprite slot 39.
		ObjectTable.slots[39].flags |= 0x401;
		// The first load brings in slot 39 for prepare; the second loads what the records and
		// updateFlags asked for.
		loadSprites();
		readRecords(levelData(stage, 2));
		ObjectTable.updateFlags();
		loadSprites();
		// Units are activated only after their sprites are resident.
		activateLoaded();
		TextPager.init(levelData(stage, 5), false, true);
	}

	public static void loadTables() {
		try {
			DataReader in = new DataReader(TABLES);
			unitStats = Geometry.readShorts(in, in.readUnsignedShort(), null, 0);
			buildingStats = Geometry.readShorts(in, in.readUnsignedShort(), null, 0);
			weapons = Geometry.readShorts(in, in.readUnsignedShort(), null, 0);
			abilities = Geometry.readShorts(in, in.readUnsignedShort(), null, 0);
			powers = Geometry.readShorts(in, in.readUnsignedShort(), null, 0);
			damageFactors = Geometry.readBytes(in, in.readUnsignedShort(), null);
			int kinds = in.read();
			footprints = new byte[kinds][];
			footprintBounds = new int[kinds * 4];
			for (int i = 0; i < kinds; i++) {
				footprintBounds[i * 4] = in.readShort();
				footprintBounds[i * 4 + 1] = in.readShort();
				footprintBounds[i * 4 + 2] = in.read();
				footprintBounds[i * 4 + 3] = in.read();
				footprints[i] = Geometry.readBytes(in, footprintBounds[i * 4 + 2] * footprintBounds[i * 4 + 3], null);
			}
			int count = in.read();
			levelFields = in.read();
			levels = new int[count * levelFields];
			for (int i = 0; i < levels.length; i++) {
				levels[i] = in.readInt();
			}
			in.close();
		} catch (IOException ignored) {
		}
	}

	// Empties the pool and every table of the level before the next one is read.
	static void clearLevel() {
		// The pool is built once; later levels reuse the same objects.
		if (units == null) {
			units = new Unit[454];
			slotUsed = new byte[454];
			for (int i = 0; i < 454; i++) {
				if (i < 64) {
					units[i] = new GameUnit(i);
				} else if (i < 160) {
					units[i] = new Creature(i);
				} else if (i < 446) {
					units[i] = new Unit(i);
				} else {
					units[i] = new EffectTrigger(i);
				}
			}
		}
		// Slots are freed without release().
		for (int i = 0; i < 454; i++) {
			slotUsed[i] = 0;
		}
		loadedCount = 0;
		// loadTables and the stage must come first, as these read levelData.
		sideA = levelData(stage, 3);
		sideB = levelData(stage, 4);
		playerTech = levelData(stage, 6);
		enemyTech = levelData(stage, 7);
		playerUnits = 0;
		enemyUnits = 0;
		playerBuildings = 0;
		enemyBuildings = 0;
		clearCounts(unitCountTable);
		clearCounts(buildingCounts);
		clearCounts(structureCounts);
		clearCounts(costTable);
		for (int i = 0; i < 4; i++) {
			leaders[i] = null;
			hasteLevel[i] = 0;
			instantBuildFor[i] = 0;
		}
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 17; j++) {
				// -1 means no placement.
				placements[i][j] = -1;
			}
		}
		for (int i = 0; i < 6; i++) {
			stats[i] = 0;
		}
		for (int i = 0; i < 32; i++) {
			cooldowns[i] = 0;
		}
		gold = 0;
		enemyGold = 0;
		leaderStage = 0;
		stanceMode = 0;
		lockMask = 0;
		unlockMask = 0;
		instantBuild = false;
		alive = 0;
		timer = 0;
		timerTicks = 0;
		maxCount = 0;
		scoreValue = 0;
		killCount = 0;
		won = false;
		lost = false;
		autoPlay = false;
		pendingReset = false;
		dirtyCount = 0;
		dialogState = 0;
		paused = false;
		// -1 means no event yet.
		lastEvent = -1;
		// The idle-unit ability hint (Unit.renderStatus) is one of the hints of the tutorials option.
		abilityHints = Config.tutorialsEnabled;
		tutorialActive = false;
		inputLocked = false;
		scrollLocked = false;
		menuLocked = false;
		hudLocked = false;
		key5Pressed = false;
		scriptDone = false;
		decalRecordBytes = 0;
		releaseCount = 0;
		ObjectTable2.clearRules();
		ObjectTable2.clearPaths();
		ObjectTable2.clearItems();
		ObjectTable2.clearSlots();
		TutorialManager.clearSlots();
		PathFinder2.resetSearch();
	}

	private static void clearCounts(int[][] table) {
		for (int i = 0; i < table.length; i++) {
			for (int j = 0; j < table[i].length; j++) {
				table[i][j] = 0;
			}
		}
	}

	static void readMap(int chunk) {
		try {
			DataReader in = new DataReader(chunk);
			TileMap.load(in);
			in.close();
		} catch (IOException ignored) {
		}
		// Without fog of war everything counts as seen.
		fog = new byte[TileMap.cellCount];
		if (!Config.fogEnabled) {
			for (int i = 0; i < fog.length; i++) {
				fog[i] = 1;
			}
		}
		mapFlags = new byte[TileMap.rows][TileMap.cols];
	}

	// The units are read first, while no rule can count them with the data of a slot's last
	// occupant.
	static void readRecords(int chunk) {
		try {
			DataReader in = new DataReader(chunk);
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				Unit u = spawnUnit(in.read());
				u.readState(in);
				u.prepare();
				// The slot is kept for activateLoaded.
				loaded[loadedCount++] = u.slot;
			}
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				ObjectTable2.addRule(in);
			}
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				ObjectTable2.addPath(in);
			}
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				ObjectTable2.addItem(in);
			}
			for (int n = in.readUnsignedShort(); n > 0; n--) {
				PathFinder2.addZone(in);
			}
			in.close();
		} catch (IOException ignored) {
		}
	}

	// Loads every wanted sprite slot that is not resident, one loading step after the other.
	private static void loadSprites() {
		// loadStep runs 1 to 9, then goes back to 0.
		for (Config.loadStep = 1; Config.loadStep <= 9; Config.loadStep++) {
			ObjectTable.loadSlots();
		}
		Config.loadStep = 0;
	}

	static void activateLoaded() {
		for (int i = 0; i < loadedCount; i++) {
			units[loaded[i]].activate();
		}
	}

	public static int levelData(int level, int field) {
		// Level-major layout: with 15 fields, level 2 field 5 is levels[35].
		return levels[level * levelFields + field];
	}

	public static int unitParam(int type, int field) {
		return unitStats[type * 34 + field];
	}

	public static int buildingParam(int kind, int field) {
		return buildingStats[kind * 22 + field];
	}

	public static int weaponParam(int weapon, int field) {
		return weapons[weapon * 8 + field];
	}

	public static int abilityParam(int ability, int field) {
		return abilities[ability * 8 + field];
	}

	public static int powerParam(int id, int field) {
		return powers[id * 10 + field];
	}

	public static byte[] footprint(int kind) {
		return footprints[kind];
	}

	// 0 x, 1 y: pixel offset of the footprint from the building; 2 w, 3 h: its size in cells.
	public static int footprintBound(int kind, int i) {
		return footprintBounds[kind * 4 + i];
	}

	/**
	 * One tick of every live unit; then the mission's goal: no enemy unit or building left wins,
	 * no player unit left loses.
	 */
	public static void update() {
		// A unit spawned into a later slot during the loop is updated this same tick.
		for (int i = 0; i < 454; i++) {
			if (slotUsed[i] == 1) {
				units[i].update();
			}
		}
		// Both flags latch until clearLevel; both can turn true in the same tick.
		won |= enemyUnits == 0 && enemyBuildings == 0;
		lost |= playerUnits == 0;
	}

	/**
	 * The map, then the units layer by layer (renderMode 0 to 6, each from top to bottom), the
	 * selection frames and target lines of the units, and the status text of the unit under the
	 * pointer.
	 */
	public static void render(Painter g) {
		Anim.setRenderer(g);
		TileMap.draw(g);
		for (int layer = 0; layer <= 6; layer++) {
			// last is the index of the last entry, -1 for none; sortIndices takes it inclusive.
			int last = -1;
			for (int i = 0; i < 454; i++) {
				if (slotUsed[i] == 1 && units[i].renderMode == layer) {
					last++;
					depths[last] = units[i].y;
					order[last] = i;
				}
			}
			Geometry.sortIndices(depths, order, last);
			for (int i = 0; i <= last; i++) {
				units[order[i]].render(g);
			}
		}
		// Slots 0 to 63 always hold GameUnit, so the cast holds.
		for (int i = 0; i < 64; i++) {
			if (slotUsed[i] == 1) {
				GameUnit u = (GameUnit) units[i];
				u.drawTargetLines(g);
				u.drawSelection(g);
			}
		}
		Unit hovered = unitById(Pointer.hoverId);
		if (hovered != null) {
			hovered.renderStatus();
		}
	}

	/**
	 * Takes the first free slot of the kind's range and gives it the kind and a new serial;
	 * null when the range is full.
	 */
	public static Unit spawnUnit(int kind) {
		int first;
		int end;
		switch (kind) {
			case 5:
				first = 0;
				end = 64;
				break;
			case 6:
				first = 64;
				end = 160;
				break;
			case 105:
				first = 446;
				end = 454;
				break;
			default:
				first = 160;
				end = 446;
				break;
		}
		for (int i = first; i < end; i++) {
			if (slotUsed[i] != 1) {
				Unit u = units[i];
				u.setKind(kind);
				// A new serial makes the old handles of this slot fail in unitById.
				u.group = Unit.nextSerial();
				slotUsed[i] = 1;
				return u;
			}
		}
		return null;
	}

	public static GameUnit createUnit(int type, int x, int y, int team, int facing, byte group) {
		GameUnit u = (GameUnit) spawnUnit(5);
		if (u == null) {
			return null;
		}
		u.unitType = (byte) type;
		u.team = (byte) team;
		u.facing = (byte) facing;
		u.ownerSlot = group;
		u.x = x;
		u.y = y;
		u.prepare();
		u.activate();
		return u;
	}

	// An AI purchase: a unit of the type for the team at spawn point spawnId (a kind-117 marker).
	public static void buyUnit(int type, int team, int cost, int spawnId) {
		Unit spawn = findUnit(117, spawnId);
		// Nothing is charged without a spawn point or a free slot.
		if (spawn == null || createUnit(type, spawn.x, spawn.y, team, 0, (byte) 0) == null) {
			return;
		}
		if (team == 0) {
			gold -= cost;
		} else {
			enemyGold -= cost;
		}
	}

	public static void removeUnit(Unit u) {
		if (u == null) {
			return;
		}
		// The unit is released before its slot becomes free.
		u.release();
		slotUsed[u.slot] = 0;
	}

	public static void freeSlot(int handle) {
		removeUnit(unitById(handle));
	}

	public static Unit unitAt(int slot) {
		return units[slot];
	}

	// null for -1, a free slot, or a slot taken again since the handle was made.
	public static Unit unitById(int handle) {
		if (handle == -1) {
			return null;
		}
		int slot = handle & 0xffff;
		// handle 0x00030005 is slot 5 with serial 3; a slot taken again has another serial.
		if (slot >= 454 || slotUsed[slot] != 1 || (units[slot].group & 0xffff) != handle >>> 16) {
			return null;
		}
		return units[slot];
	}

	// The first live unit of the kind (-1 any) whose action code is id.
	public static Unit findUnit(int kind, int id) {
		for (int i = 0; i < 454; i++) {
			// The first match in slot order wins.
			if (slotUsed[i] == 1 && (kind == -1 || units[i].kind == kind) && units[i].actionCode == id) {
				return units[i];
			}
		}
		return null;
	}

	// Distance between the units with the script ids idA and idB; 0 when one of them is gone,
	// as the script fields of a missing unit read 0.
	public static int unitDistance(int idA, int idB) {
		Unit a = findUnit(-1, idA);
		Unit b = findUnit(-1, idB);
		if (a == null || b == null) {
			return 0;
		}
		return Geometry.distance(b.x - a.x, b.y - a.y);
	}

	public static void addCount(int kind, int type, int team) {
		counts(kind)[team][type]++;
	}

	public static void removeCount(int kind, int type, int team) {
		counts(kind)[team][type]--;
	}

	public static int countUnits(int kind, int type, int team) {
		return counts(kind)[team][type];
	}

	// Kind 5 units, 6 buildings, 13 structures.
	private static int[][] counts(int kind) {
		// Any kind other than 5 and 6 counts as a structure.
		switch (kind) {
			case 5:
				return unitCountTable;
			case 6:
				return buildingCounts;
			default:
				return structureCounts;
		}
	}

	public static void registerOwner(GameUnit u, int ownerSlot) {
		u.ownerSlot = (byte) ownerSlot;
	}

	// A unit dies or leaves team 0: it is no longer selected, and the pointer stays active only
	// while a team-0 unit is.
	public static void unregister(GameUnit u) {
		u.selected = false;
		Pointer.active = false;
		for (int i = 0; i < 64; i++) {
			if (slotUsed[i] == 1 && ((GameUnit) units[i]).team == 0 && ((GameUnit) units[i]).selected) {
				Pointer.active = true;
			}
		}
	}

	// AI group op 107: the units of the group leave it.
	public static void clearGroup(int group) {
		for (int i = 0; i < 64; i++) {
			if (slotUsed[i] == 1 && ((GameUnit) units[i]).ownerSlot == group) {
				((GameUnit) units[i]).ownerSlot = 0;
			}
		}
		ResourceManager.groupCounts[group][0] = 0;
	}

	// Every damage path calls this first; nothing in this half reads more from it.
	public static void onDamage() {
	}

	// Every live unit within radius (Manhattan) of (x, y) takes the damage.
	public static void splashDamage(int x, int y, int radius, int damage, int dmgClass, int ownerHandle) {
		for (int i = 0; i < 454; i++) {
			// Manhattan distance with a strict bound: a unit exactly radius away is untouched; the
			// owner's own units are hit too.
			if (slotUsed[i] == 1 && Math.abs(units[i].x - x) + Math.abs(units[i].y - y) < radius) {
				units[i].applyDamage(damage, dmgClass, ownerHandle);
			}
		}
	}

	// A floating text (text id) rising from (x, y) for life ticks.
	public static void showLabel(int x, int y, int life, int textId) {
		EffectTrigger label = (EffectTrigger) spawnUnit(105);
		if (label != null) {
			label.configure(0, x, y, life, textId, null, 33, -1);
		}
	}

	// The same with a text made by the caller; owner is the script id of the unit that a type-1
	// text follows.
	public static void showText(int type, int x, int y, int life, ByteText text, int owner) {
		EffectTrigger label = (EffectTrigger) spawnUnit(105);
		if (label != null) {
			label.configure(type, x, y, life, -1, text, 33, owner);
		}
	}

	// An icon (frame of the HUD icon sprite) over a floating text.
	public static void spawnIconText(int icon, int type, int x, int y, int life, int textId, int anchor, int owner) {
		Unit mark = spawnUnit(118);
		if (mark != null) {
			mark.initEffect(icon, x, y, life, textId);
		}
		EffectTrigger label = (EffectTrigger) spawnUnit(105);
		if (label != null) {
			label.configure(type, x, y, life, textId, null, anchor, owner);
		}
	}

	// Script op 174: a speech bubble (type 1) with the text, over the unit with script id owner.
	public static void attachBubble(int type, int life, int textId, int anchor, int owner) {
		EffectTrigger label = (EffectTrigger) spawnUnit(105);
		if (label != null) {
			label.configure(type, 0, 0, life, textId, null, anchor, owner);
		}
	}

	/**
	 * Adds a ground decal (frame of the sprite slot) that the map keeps drawing; when the list is
	 * full the oldest goes. The caller marks the map dirty under it.
	 */
	public static void placeDecal(int x, int y, int slot, int frame, int a, int b) {
		if (decalRecordBytes == decalRecords.length) {
			// A full list drops the oldest record, shifting the other 63 down.
			System.arraycopy(decalRecords, 5, decalRecords, 0, decalRecordBytes - 5);
			decalRecordBytes -= 5;
		}
		int i = decalRecordBytes;
		decalRecords[i] = (byte) (a | b);
		decalRecords[i + 1] = (byte) (x >> 3);
		decalRecords[i + 2] = (byte) (y >> 3);
		decalRecords[i + 3] = (byte) slot;
		decalRecords[i + 4] = (byte) frame;
		decalRecordBytes += 5;
	}

	// The wreck of a broken structure: frame kind of the debris sprite (slot 2).
	public static void spawnWreck(int x, int y, int kind) {
		placeDecal(x, y, 2, kind, 0, 1);
		// This fills Anim.bounds, which the next line marks dirty.
		ObjectTable.slots[2].measureFrame(kind, x, y, 0);
		TileMap.markDirty(Anim.bounds);
	}

	// Building placed: its covered cells block the map, where the map was free.
	public static void stampFootprint(int x, int y, int kind) {
		// Only cells with values 0 to 4 are overwritten.
		writeFootprint(x, y, kind, 0, 4, TileMap.FOOTPRINT);
	}

	// Building released: its footprint is freed (set to v) by the next flushQueue.
	public static void clearFootprint(int x, int y, int kind, int v) {
		// Up to 8 releases wait for flushQueue.
		releases[releaseCount * 4] = x;
		releases[releaseCount * 4 + 1] = y;
		releases[releaseCount * 4 + 2] = kind;
		releases[releaseCount * 4 + 3] = v;
		releaseCount++;
	}

	public static void flushQueue() {
		for (int i = 0; i < releaseCount * 4; i += 4) {
			// Only cells still holding FOOTPRINT get v, so a cell changed since is kept.
			writeFootprint(releases[i], releases[i + 1], releases[i + 2], TileMap.FOOTPRINT, TileMap.FOOTPRINT, releases[i + 3]);
		}
		releaseCount = 0;
	}

	// Sets the covered cells of the footprint whose value lies in [low, high] to v.
	private static void writeFootprint(int x, int y, int kind, int low, int high, int v) {
		byte[] cells = footprints[kind];
		// Map cells are 8 pixels; a negative offset divides towards zero.
		int left = (x + footprintBounds[kind * 4]) / 8;
		int top = (y + footprintBounds[kind * 4 + 1]) / 8;
		int w = footprintBounds[kind * 4 + 2];
		int i = 0;
		for (int row = 0; row < footprintBounds[kind * 4 + 3]; row++) {
			for (int col = 0; col < w; col++, i++) {
				int c = TileMap.cellAt(left + col, top + row);
				if (cells[i] == TileMap.FOOTPRINT && c >= low && c <= high) {
					TileMap.setCell(left + col, top + row, v);
				}
			}
		}
	}

	// Reveals the map cells whose centre lies within radius pixels of (x, y).
	public static void uncoverFog(int x, int y, int radius) {
		for (int cy = Math.max(0, (y - radius) >> 3); cy <= Math.min(TileMap.rows - 1, (y + radius) >> 3); cy++) {
			for (int cx = Math.max(0, (x - radius) >> 3); cx <= Math.min(TileMap.cols - 1, (x + radius) >> 3); cx++) {
				// The centre of a cell is 4 pixels in: cell 2 has it at 20.
				int dx = (cx << 3) + 4 - x;
				int dy = (cy << 3) + 4 - y;
				if (dx * dx + dy * dy <= radius * radius) {
					fog[cy * TileMap.cols + cx] = 1;
				}
			}
		}
	}

	/**
	 * After territory changed round (x, y): the cells of owner's territory (owner + 1) within r
	 * map tiles are seen by that team, which for the fog means team 0.
	 */
	public static void refreshArea(int x, int y, int r, int owner) {
		// Only team 0 has fog.
		if (owner != 0) {
			return;
		}
		// r is in map tiles, the fog in 8-pixel cells.
		int cx0 = Math.max(0, (x - r * TileMap.tileW) >> 3);
		int cy0 = Math.max(0, (y - r * TileMap.tileH) >> 3);
		int cx1 = Math.min(TileMap.cols - 1, (x + r * TileMap.tileW) >> 3);
		int cy1 = Math.min(TileMap.rows - 1, (y + r * TileMap.tileH) >> 3);
		for (int cy = cy0; cy <= cy1; cy++) {
			for (int cx = cx0; cx <= cx1; cx++) {
				// Cell value 1 is owner 0's territory.
				if (TileMap.cellAt(cx, cy) == 1) {
					fog[cy * TileMap.cols + cx] = 1;
				}
			}
		}
	}

	public static void refreshArea(int x, int y, int r) {
		refreshArea(x, y, r, 0);
	}

	/**
	 * How much of the rect {left, top, right, bottom} (map pixels) team 0 has seen, 0 to 100;
	 * 40 and up counts as visible.
	 */
	public static int visibilityAt(int[] rect) {
		int cx0 = Math.max(0, rect[0] >> 3);
		int cy0 = Math.max(0, rect[1] >> 3);
		int cx1 = Math.min(TileMap.cols - 1, rect[2] >> 3);
		int cy1 = Math.min(TileMap.rows - 1, rect[3] >> 3);
		int total = 0;
		int seen = 0;
		for (int cy = cy0; cy <= cy1; cy++) {
			for (int cx = cx0; cx <= cx1; cx++) {
				total++;
				// Fog bytes are 0 or 1, so the sum counts the seen cells.
				seen += fog[cy * TileMap.cols + cx];
			}
		}
		// total is 0 only when the rect lies wholly off the map.
		if (total == 0) {
			return 0;
		}
		// 6 seen out of 15 gives 40, just visible.
		return seen * 100 / total;
	}

	// Script op 171: a live unit of the team (-1 any) stands on the map cell of pixel (x, y).
	public static boolean isTileOccupied(int x, int y, int team) {
		for (int i = 0; i < 64; i++) {
			GameUnit u;
			if (slotUsed[i] == 1 && (u = (GameUnit) units[i]).health > 0 && (team < 0 || u.team == team)
				&& u.x >> 3 == x >> 3 && u.y >> 3 == y >> 3) {
				return true;
			}
		}
		return false;
	}

	// Script op 124: a feature that blocks the w by h cells at (col, row), where they are free.
	public static void placeFeature(int col, int row, int w, int h) {
		for (int cy = row; cy < row + h; cy++) {
			for (int cx = col; cx < col + w; cx++) {
				// Cells above 4 are left as they are.
				if (TileMap.cellAt(cx, cy) <= 4) {
					TileMap.setCell(cx, cy, TileMap.FOOTPRINT);
				}
			}
		}
	}

	// Script op 125: flags the w by h cells at (col, row); op 123 tests a flag.
	public static void markArea(int col, int row, int w, int h) {
		for (int cy = Math.max(0, row); cy < Math.min(TileMap.rows, row + h); cy++) {
			for (int cx = Math.max(0, col); cx < Math.min(TileMap.cols, col + w); cx++) {
				mapFlags[cy][cx] = 1;
			}
		}
	}

	// Script op 129: the w by h cells at (col, row) become open ground.
	public static void setTerrain(int col, int row, int w, int h) {
		for (int cy = Math.max(0, row); cy < Math.min(TileMap.rows, row + h); cy++) {
			for (int cx = Math.max(0, col); cx < Math.min(TileMap.cols, col + w); cx++) {
				TileMap.setCell(cx, cy, 0);
			}
		}
	}

	// Script op 165: the event that ends a tutorial highlight (TutorialManager, type 4).
	public static void setLastEvent(int event) {
		lastEvent = event;
	}
}

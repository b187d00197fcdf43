/*
 * Runs the whole game as one mostly static controller: it loads assets and levels a step per
 * frame, holds every per-level object pool, advances the pools each frame, paints the screen and
 * answers script commands. update(long) switches on currentScreen. On screen 1 it also switches on
 * the play sub-state mode and the rule set gameMode (1, 2 or 3), and gameMode decides whether
 * positions are full or half scale. Static map cells live in parallel arrays indexed by a kd-tree,
 * which drawWorld, applyBlast and attackInRange query through beginSearch and read back from
 * candidateEntries. Settings, the mid-level save and achievements pass through one 1024-byte
 * buffer into storage records 0, 1 and 2, and each record's write order must match its read order.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * update, paint, onMessage and the pointer and key handlers are the instance entry points. Nearly
 * all state below is static and shared by every method.
 */
public final class Player implements ViewListener, Tickable, Drawable
{

	// Number of entity slots cleared on release
	public static final int ENEMY_COUNT = 89;

	/**
	 * Sub-state of screen 1. applyMenuAction stores its action here, and update and paint branch
	 * on it: 0 runs the full simulation, 1 runs scripts without the gameMode 2 and 3 handling, 3
	 * and 4 show panels, 6 and 7 run menu slides, 9 and 11 show lists, 10 shows a confirm panel
	 * and 12 counts down to the menu.
	 */
	public static byte mode;
	/**
	 * Mode that changeMode(1) copies back into mode. It is set before a trip to the menu or to
	 * startReplay(8), so play resumes in the same sub-state.
	 */
	public static byte defaultMode;
	/**
	 * Rule set of the current level, written only by setState with levelData[level][3] or a script
	 * value. 1 keeps full-scale positions and the player. 2 and 3 run at half scale after
	 * halveScales, 2 with the bomb cursor and flight path and 3 with the scope.
	 */
	public static byte gameMode;
	public static Walker player;
	/**
	 * Created with 89 slots in load phase 1. Only indices below entityCount hold units, and
	 * addUnit appends at entityCount.
	 */
	public static Entity[] entities;
	/**
	 * Holds entity indices of up to 25 units inside the scan window, rebuilt by
	 * computeVisibleObjects, with visibleEnemyCount saying how many are valid. drawWorld,
	 * alertNearby, updateGame and the default paint path walk only this list.
	 */
	public static byte[] enemyOrder;
	/**
	 * Frames since the last visibility scan. The play screen rescans at 50, and
	 * computeVisibleObjects sets it back to 0.
	 */
	private static int scanAge;
	/**
	 * Camera tile position when computeVisibleObjects last ran.
	 */
	public static int scanX;
	public static int scanY;
	/**
	 * Allies from type-16 records, allyCount of them and 23 slots. Each gets its own Observer when
	 * loaded.
	 */
	public static Patroller[] allies;
	/**
	 * Level objects from record types 11 and 15, objectCount of them. Type 15 marks itself with
	 * values[1] == 1 once blown up, and applyBlast, updateGame and command 9 test that before
	 * starting another blast.
	 */
	public static ObjectState[] items;
	/**
	 * Record types 6 and 24 share this pool of 24 in load order, so an index means the same
	 * trigger in a save record and after a reload.
	 */
	private static ObjectState[] triggers;
	/**
	 * ChaserUnit records of type 14. updateAll ticks them only in gameMode 1, and updateGame ticks
	 * them in gameMode 3.
	 */
	private static ChaserUnit[] machineGuns;
	/**
	 * Type-13 records. attackInRange and command 50 give a target only to one in state 0.
	 */
	private static Monster[] barracks;
	public static Monster[] hidingPlaces;
	/**
	 * Type-27 records with pickupCount in use. Their state and params[2] are saved in record 1,
	 * and commands 61 and 69 set states 1 and 2 by flag.
	 */
	public static Monster[] pickups;
	/**
	 * Type-3 templates stored at the slot named by their own flag, not in load order, so each flag
	 * must be below 14.
	 */
	public static ObjectState[] entityTemplates;
	public static ObjectState[] itemTypes;
	public static ObjectState[] lootTypes;
	/**
	 * Objects created during play: effect sprites (104), projectiles (103), drops (25) and
	 * deferred cell blasts (105). updateAll purges those with dirty set and ticks the rest.
	 * drawWorld draws types 25, 103 and 104.
	 */
	private static Vector dynamicObjects;
	public static int entityCount;
	public static int visibleEnemyCount;
	public static int objectCount;
	public static int allyCount;
	private static int triggerCount;
	private static int barracksCount;
	public static int hidingPlaceCount;
	public static int pickupCount;
	private static int machineGunCount;
	public static int itemTypeCount;
	public static int lootTypeCount;
	/**
	 * Facing seen on the previous followTarget call. A change restarts the look-ahead at 0.
	 */
	private static int lastFacing;
	/**
	 * Player state on the previous followTarget call. The look-ahead jumps to speed * 6 only when
	 * this and the current state are both 1.
	 */
	private static int lastPlayerState;
	/**
	 * Pixels the camera leads the player by. followTarget grows it by one per frame and snaps to
	 * the target once it reaches the distance.
	 */
	private static int lookAhead;
	/**
	 * Number of static cell entries read from type 1 and 8 records. Every cell array is sized
	 * 1153, so that is the most a level can hold.
	 */
	private static int cellEntryCount;
	/**
	 * Records of four ints read at start-up: layer, pose, the pose drawn once destroyed, and a
	 * value that, when 1, defers the destruction to a type-105 object. findTableIndex matches the
	 * first two.
	 */
	private static int[] destroyedPoses;
	/**
	 * Load order index of each cell, swapped along with the cell by swapEntries. saveState stores
	 * it, and collectCandidate uses it as the draw key for type-0 cells.
	 */
	private static short[] cellLoadIndex;
	/**
	 * Next free node while sortByKey builds the tree. n entries use 2n - 1 nodes, which the 2n + 1
	 * sized arrays hold.
	 */
	private static int treeNodeCount;
	private static short[] treeKeys;
	private static int[] treeChildren;
	/**
	 * Cell position in world pixels: x in the low 16 bits, y in the high 16. halveScales halves
	 * both halves in place.
	 */
	private static int[] cellPacked = new int[1153];
	/**
	 * Cell attributes: bits 0 to 7 layer, 8 to 15 pose, 16 to 23 flag byte (0x08 skip in search,
	 * 0x10 hidden, 0x20 deferred, 0x40 destroyed pose, 0x80 button-driven), 24 to 31 the type byte
	 * that collectCandidate filters on.
	 */
	private static int[] cellInfo = new int[1153];
	/**
	 * Buttons for cells with flag 0x80, at the same index as their cell in animatedCells.
	 * resetLevel fills them in cell order, and there are at most 12.
	 */
	private static Button[] buttons = new Button[12];
	private static int[] animatedCells = new int[12];
	/**
	 * First short of each cell record, kept aligned with the other cell arrays through
	 * swapEntries.
	 */
	private static short[] nodeOrder = new short[1153];
	/**
	 * Sort keys of the last search's results, parallel to candidateEntries and capped at 100 by
	 * collectCandidate.
	 */
	private static int[] candidateKeys = new int[100];
	private static int[] candidateEntries = new int[100];
	private static int candidateCount;
	/**
	 * Dynamic objects queued by drawWorld this frame, at most 50. pendingEntries holds a tag in
	 * the low 16 bits and a slot in the high 16, and pendingKeys holds the draw key.
	 */
	private static int pendingCount;
	private static int[] pendingKeys = new int[50];
	private static int[] pendingEntries = new int[50];
	/**
	 * queryRect is the exact search box, pruneRect the same box widened for pruning tree nodes,
	 * and nodeRect the scratch box of the node being split.
	 */
	private static int[] queryRect = new int[4];
	private static int[] pruneRect = new int[4];
	private static int[] nodeRect = new int[4];
	/**
	 * Set by beginSearch. true keeps only cells whose type byte is 0, and false keeps the others.
	 */
	private static boolean forwardSearch;
	/**
	 * Exchanged with the script engine through key 1 of getValueAt and setValue.
	 */
	private static boolean musicOn;
	public static boolean timerEnabled;
	public static int timerTextId;
	/**
	 * -1 means no countdown. paint shows it when it is 0 or more, and command 32 sets it.
	 */
	public static int timerSeconds = -1;
	public static long timerLastTick;
	/**
	 * Per-frame flag in paint: set once the magnified scope view was drawn this frame, and read by
	 * drawSprite to double screen offsets.
	 */
	public static boolean scopeZoomed;
	/**
	 * Scroll state of the overlay texts: excess is how much wider than 240 the text is, scroll the
	 * current offset, and dir the step of plus or minus one. pushText resets them.
	 */
	private static int newestExcess = -1;
	private static int newestScroll = 0;
	private static int newestScrollDir = -1;
	private static int olderExcess = -1;
	private static int olderScroll = 0;
	private static int olderScrollDir = -1;
	/**
	 * Ally the gameMode 3 camera, focus search and health bar use. It is null when level flag 4 is
	 * set.
	 */
	private static Patroller activeAlly;
	/**
	 * Unit nearest the active ally chosen by updateGame. paint draws an edge marker towards it
	 * when it is far from the view centre.
	 */
	public static Entity focusedEnemy;
	/**
	 * Two text ids, newest last, with -1 for an empty slot. pushText shifts them left.
	 */
	private static int[] textQueue = new int[2];
	private static int[] recoilOffsets =  { -2560, -2560,   2304,  2304,   2304, -2048, -2048, 1280, 1024 };
	/**
	 * Index of the next recoilOffsets entry. A shot sets it to 0, and at the array length no
	 * recoil runs.
	 */
	private static int recoilStep;
	/**
	 * Frames of slowed play left, set by command 45.
	 */
	private static int slowMotionTimer;
	/**
	 * True once the scope has finished rising. Only then can a shot be fired, and paint magnifies
	 * the view.
	 */
	private static boolean scopeOpen;
	/**
	 * Index into scopePositions while the scope moves. It rests at -1 or at scopePositions.length
	 * when idle.
	 */
	private static int scopeStep;
	/**
	 * Direction of the scope move: true counts scopeStep up from 0, false counts it down to below
	 * 0, which sets scopeOpen.
	 */
	private static boolean scopeClosing;
	/**
	 * Screen positions of the scope frame for each step of its move, drawn by paint while
	 * scopeMoving holds.
	 */
	private static int[][] scopePositions = {
		{ 150, 161 },
		{ 180, 201 },
		{ 210, 241 },
		{ 240, 281 },
	};
	/**
	 * Frames until the next shot. It is set to 25 by a shot and drops every frame.
	 */
	private static int shotCooldown = 0;
	/**
	 * Pan step in pixels. It grows by one per frame to 10 and resets when no pan input is held.
	 */
	private static int panSpeed = 0;
	/**
	 * Highest level reached. nextLevel and mode 10 only ever raise it, and it is stored in record
	 * 0.
	 */
	public static int unlockedLevel = 0;
	/**
	 * Chosen language. It is stored in record 0, and a negative stored value sends initGame to the
	 * slot lookup.
	 */
	private static int languageIndex = 0;
	/**
	 * Top-level screen: 0 start-up load, 1 play, 2 menu, 3 moregames, 4 level load and briefing, 5
	 * and 7 to 9 prompt screens, 6 splash. Only changeMode writes it.
	 */
	private static int currentScreen;
	/**
	 * Read from the type-5 header. 1 switches layers 6 and 1 to palette 1 in load phase 8.
	 */
	private static int levelType;
	/**
	 * Whether the play HUD and soft keys are drawn. Command 30 sets it, and resetLevel turns it
	 * on.
	 */
	private static boolean hudShown;
	/**
	 * Action update applies when a menu slide finishes. -1 applies nothing, and -2, -3 and -4 call
	 * setState with gameMode 2, 3 and 1 instead.
	 */
	private static int nextMode;
	static final int[] defaultKinds = { 6 };
	public static PacketBuffer moreGames;
	public static MediaPlayer soundPlayer;
	/**
	 * Script engine created in start-up step 5. Its 50-entry flags array is written whole into
	 * record 1.
	 */
	public static Event scene;
	/**
	 * Font assets: 0 to 3 from initGame, 4 the title font, 5 and 6 small, 7 and 8 menu, 9 and 10
	 * large, all from start-up step 1.
	 */
	public static Object[] assetTable;
	public static ByteText hudText = new ByteText("");
	private static ByteText briefingText = new ByteText("");
	public static ByteText messageBuffer = new ByteText(64);
	/**
	 * Output of Log.wrapText: element 0 is the line count and line data starts at index 1.
	 */
	public static short wrapLines[] = new short[128];
	private static short briefingLines[] = new short[50];
	/**
	 * Actor the camera follows in mode 1, set by command 18. Commands 23, 34 and 58 clear it.
	 */
	private static ObjectState followedActor;
	public static int languageCount;
	/**
	 * -1 means the model tables are not read yet. Start-up step 6 reads them first, then loads one
	 * model of modelLists[0] per frame.
	 */
	private static int startupModelIndex;
	/**
	 * Row 0 lists scripts loaded for every level, and row currentLevel + 1 lists the level's own.
	 */
	private static int[][][] levelScripts;
	/**
	 * One row per level: column 0 tile map, 1 grid, 2 level data resource, 3 gameMode, 4 title
	 * text, 5 briefing text, 6 bit flags (2, 4, 8 and 16 are tested here). Command 55 can change
	 * column 6.
	 */
	public static int[][] levelData;
	public static int currentLevel;
	/**
	 * Frames of play since resetLevel. It times the slot switch and the weapon icon blink.
	 */
	private static long frameStamp;
	/**
	 * Pixel row reused by drawTileRun, one entry per screen column.
	 */
	private static int[] rowPixels = new int[240];
	private static boolean flagA = false;
	/**
	 * Set by action 1 and given back on leaving mode 1. When a mode 3 panel closes with it set,
	 * the result list (action 9) follows instead of play.
	 */
	public static boolean flagB = false;
	private static boolean busy2 = false;
	/**
	 * Set by command 65. While set, drawWipe keeps growing the letterbox bars whatever the mode.
	 */
	private static boolean letterboxForced = false;
	/**
	 * Level offered for continuing, or -1. It is stored in record 0, cleared by saveState, and set
	 * to the next level when mode 10 is confirmed.
	 */
	public static int continueLevel = -1;
	/**
	 * Height of each letterbox bar. It grows by 3 per frame while mode 1 or the forced letterbox
	 * holds and is only reset by action 1 or command 65.
	 */
	private static int letterboxHeight = 0;
	/**
	 * Index into fadeColors. At fadeColors.length nothing is drawn, and mode 12 reuses it as a
	 * countdown.
	 */
	private static int fadeStep;
	/**
	 * Frames left for the save notice. saveState sets 40, and the play screen counts down.
	 */
	private static int saveNoticeTimer = 0;
	/**
	 * HUD values copied by updateAll: 0 facing, 1 weapon kind, 2 slot value, 3 slot flags, 4 blink
	 * bits, 5 blink counter.
	 */
	public static short[] hudValues = new short[6];
	/**
	 * Set when the active slot's value reaches 0. updateAll either cancels it on refill or cycles
	 * slots after 10 frames.
	 */
	public static boolean slotSwitchPending;
	private static long slotEmptiedAt;
	private static Button panel;
	private static Button selectionPanel;
	/**
	 * Two five-character readouts, two random letters and a number, drawn on the gameMode 2 HUD
	 * and made fresh each level.
	 */
	private static ByteText[] readoutLabels = new ByteText[2];
	private static MenuScreen menu;
	/**
	 * Start-up bar in percent, fed by addProgress and forced to 100 at the end.
	 */
	private static int loadProgress;
	/**
	 * Start-up load step, 0 to 7. It reaches 7 one frame after the last model.
	 */
	private static int loadStep;
	/**
	 * Level load phase, 0 to 11. At 11 loading is done and the briefing waits for input.
	 */
	private static int loadPhase;
	/**
	 * Briefing page, nine wrapped lines per page.
	 */
	private static int briefingPage;
	/**
	 * When set, the level starts as soon as loading ends, without waiting on the briefing.
	 */
	private static boolean skipBriefing;
	/**
	 * Text ids drawn in the open panel. -1 leaves that part out and adds no height in layoutPanel.
	 */
	private static int messageTextId;
	private static int captionTextId;
	/**
	 * Panel height in pixels computed by layoutPanel and updateLayout, and used by
	 * drawProgressBar.
	 */
	private static short panelBarHeight;
	private static short panelBarWidth;
	/**
	 * 30 when a panel opens while an achievement message shows, else 0. drawPanel adds it to y.
	 */
	private static short panelShiftY;
	/**
	 * Panel layout chosen when opened: 6 pans the camera, 7 is a plain panel, 8 adds the selection
	 * panel, 9 and 10 are bar-only.
	 */
	private static byte panelType;
	/**
	 * Set when a dialog or panel closes. While set, command 10 opens no dialog, and command 30 or
	 * action 3 clears it.
	 */
	private static boolean exitRequested;
	private static short panelX;
	private static short panelY;
	private static short panelTextId;
	/**
	 * 0 while a type-6 panel shows, 1 once back was pressed and the camera pans home.
	 */
	private static byte cameraReturning;
	/**
	 * View centre to pan back to after a type-6 panel, in 8.8 fixed point.
	 */
	private static int returnX;
	private static int returnY;
	/**
	 * -1 means no delayed dialog. Action 10 sets it to 0, and the play loop counts a positive
	 * value down and opens dialog type 8 at 0.
	 */
	private static short dialogDelay;
	/**
	 * Stored in record 0. Command 31 opens its panel only while this is set.
	 */
	public static boolean musicEnabled = true;
	/**
	 * Sprite sheets by model number, 21 slots. acquireModel fills them, and releaseLayers drops
	 * all but 5, 7, 10, 13, 15 and 17.
	 */
	static NavGrid[] layers;
	private static int[][] modelTable;
	/**
	 * Row 0 lists the models loaded at start-up, and row gameMode the models loaded for each
	 * level.
	 */
	private static int[][] modelLists;
	private static int[] layoutRow;
	/**
	 * Exchanged through key 5. It hides the gameMode 2 counters and cursor.
	 */
	public static boolean hideRadar;
	/**
	 * Type-20 nodes as (x, y, speed, script) quadruples, positions halved into 8.8 fixed point.
	 */
	private static int[] flightPath;
	/**
	 * Target points in half-scale world pixels, x and y pairs, one per targetStates entry.
	 */
	private static int[] targetXY;
	private static int aimX;
	private static int aimY;
	/**
	 * Sensor points in 8.8 screen pixels, one pair per target.
	 */
	private static int[] sensorXY;
	/**
	 * Per target: 0 not seen, 1 sensor moving, 2 sensor arrived, 3 hit by a bomb.
	 */
	private static byte[] targetStates;
	/**
	 * Index of the node at the end of the current flight segment. It starts at 1.
	 */
	private static int flightNode;
	/**
	 * Script started by keys 32, 4096 or 16 in play, or -1. It is exchanged through key 6.
	 */
	private static int fireScript;
	private static int maxBombs;
	/**
	 * (x, y, fuse) triples in 8.8 fixed point, one per bomb slot.
	 */
	private static int[] bombs;
	/**
	 * Index of the last filled bomb slot, raised before each drop.
	 */
	private static int lastBomb;
	private static int targetsHit;
	private static int bombReach;
	private static int bombPower;
	/**
	 * Time screen 6 started, used to leave the splash after 2.5 seconds.
	 */
	private static long promptTime;
	private static ImageHolder splashImage;
	private static boolean slideFinished;
	// Draws the backdrop once more over the whole frame; nothing sets it.
	private static boolean overlayActive;
	private static boolean blink;
	/**
	 * Objectives from type-18 records, up to 8. updateObjectives advances them, and saveState
	 * stores state and position.
	 */
	public static Cell[] objectives;
	public static int objectiveCount;
	/**
	 * Index into objectives, or -1 for none. updateAll points heading at it.
	 */
	public static int currentObjective;
	/**
	 * Direction 0 to 15 from directionOf16 towards the current objective. 16 is the value before
	 * any is computed.
	 */
	public static int heading;
	public static boolean autoPlay = true;
	/**
	 * Compared with 1, 3, 5 and 10 for achievements 0 to 3.
	 */
	public static int machineGunKills = 0;
	/**
	 * Compared with 1, 3, 5 and 10 for achievements 4 to 7.
	 */
	public static int tint = 0;
	/**
	 * Entities killed by slot-1 blasts this frame. It is cleared at the start of each mode 0 frame
	 * and needs 2, 3 or 5 for achievements 8 to 10.
	 */
	private static int multiKills;
	/**
	 * Entities killed by slot-3 blasts this frame, including bombs. It needs 3 or 5 for
	 * achievements 15 and 16.
	 */
	private static int multiDestroys;
	/**
	 * Head shots in total, saved in record 2, for achievements 11 to 13.
	 */
	private static int headShots;
	public static int volume;
	public static int perfectLevels = 0;
	/**
	 * Set by events that might earn an achievement. The play loop checks the list only on a frame
	 * where it is set.
	 */
	public static boolean checkAchievements;
	public static boolean[] achievementUnlocked = null;
	private static boolean[] achievementsShown = null;
	public static boolean[] achievementNew = null;
	public static int[] achievementTextIds = null;
	/**
	 * Index of the achievement whose message paint shows, or -1.
	 */
	private static int lastAchievement;
	/**
	 * Time the current achievement message started, or -1 when none shows.
	 */
	private static long messageStart;
	public static int achievementCount;
	/**
	 * Page of the achievement list, four entries a page. resultCount is how many entries qualify.
	 */
	private static int resultPage = 0;
	private static int resultCount = 0;
	/**
	 * Shared serialization buffer for records 0, 1 and 2. Every writer starts at bufferPos 0, so
	 * only one record can be built at a time.
	 */
	private static byte[] buffer = new byte[1024];
	/**
	 * In-memory copy of the player's facing and slots, built by saveState on levels 3, 5 and 7.
	 * nextLevel keeps it into levels 4, 6 and 8, and loadState applies it.
	 */
	public static byte[] cache = null;
	/**
	 * Read and write position in buffer. The sections below share it.
	 */
	private static int bufferPos;
	private static int cachePos;
	private static int sectionStart;
	private static int sectionCount;
	/**
	 * Flood start points recorded so far. loadState replays them so flooded regions come back.
	 */
	private static int floodCount;
	/**
	 * entityCount right after the level file is read, before loadState. saveState scans only these
	 * units.
	 */
	private static int initialEnemyCount;
	/**
	 * Flood start points, 64 of them. saveState writes them as section 5.
	 */
	private static short[] floodX = new short[64];
	private static short[] floodY = new short[64];
	/**
	 * Camera limits in world pixels, -1 when unset. setState halves them on entering gameMode 3
	 * and doubles them on leaving it.
	 */
	public static int cameraMinX = -1;
	public static int cameraMaxX = -1;
	public static int cameraMinY = -1;
	public static int cameraMaxY = -1;
	/**
	 * Frame buffer used only in gameMode 3. paint draws into it and then copies it to the screen,
	 * so the scope can read its pixels.
	 */
	private static ImageHolder offscreenImage = null;
	/**
	 * Rows of (key mask, from direction, to direction). followTarget applies a row when its mask
	 * is held and the running direction equals the middle column, with 8 meaning none so far.
	 */
	public static final int[][] shapeTable =
	{
		{ 0x201, 8, 0 },
		{ 0x201, 2, 1 },
		{ 0x201, 6, 7 },
		{ 0x201, 4, 8 },
		{ 0x8002, 8, 4 },
		{ 0x8002, 2, 3 },
		{ 0x8002, 6, 5 },
		{ 0x8002, 0, 8 },
		{ 0x804, 8, 6 },
		{ 0x804, 0, 7 },
		{ 0x804, 4, 5 },
		{ 0x804, 2, 8 },
		{ 0x2008, 8, 2 },
		{ 0x2008, 7, 0 },
		{ 0x2008, 5, 4 },
		{ 0x2008, 0, 1 },
		{ 0x2008, 4, 3 },
		{ 0x2008, 6, 8 },
		{ 0x10000, 8, 3 },
		{ 0x4000, 8, 5 },
		{ 0x100, 8, 7 },
		{ 0x400, 8, 1 },
	};
	/**
	 * x step per direction 0 to 7 scaled by 256. Index 8 gives no offset.
	 */
	public static final int[] dirDeltaX =
	{
		0, 179, 256, 179, 0, -179, -256, -179, 0,
	};
	/**
	 * y step per direction 0 to 7 scaled by 256, paired with dirDeltaX. Index 8 gives no offset.
	 */
	public static final int[] cosTable =
	{
		-256, -179, 0, 179, 256, 179, 0, -179, 0,
	};
	/**
	 * Look-ahead target per facing, an (x, y) offset in 8.8 fixed point added to the player
	 * position.
	 */
	private static int[][] lookAheadOffsets =
	{
		{ 0, -32000 },
		{ 14320, -27208 },
		{ 20480, 0 },
		{ 14320, 19153 },
		{ 0, 20480 },
		{ -14320, 19153 },
		{ -20480, 0 },
		{ -14320, -27208 },
	};
	/**
	 * Read at start-up. createProjectile takes entry speed as the projectile's frame.
	 */
	private static int[] prefixSum;
	/**
	 * Read at start-up. moveAlongWall takes the animation for its sprite from it by direction.
	 */
	private static int[] angleTable;
	public static int[] typeRanks;
	/**
	 * Per-direction cell steps read at start-up. hasNearbyFloor turns them into a grid stride.
	 */
	public static int[] stepX;
	public static int[] stepY;
	private static ImageHolder[] fontImages;
	private static ImageHolder[] menuFontImages;
	private static ImageHolder[] largeFontImages;
	private static ImageHolder[] shadowSets;
	private static ImageHolder titleFontImage;
	/**
	 * Times of the last health and ammo drops. spawnDrop wants more than 24000 between drops of
	 * the same kind.
	 */
	private static long lastHealthDrop = 0L;
	private static long lastAmmoDrop = 0L;
	/**
	 * True from press to release.
	 */
	public static boolean pointerDown = false;
	/**
	 * Set on release and consumed once by consumePointerRelease.
	 */
	private static boolean releasePending = false;
	private static boolean pointerDragging = false;
	/**
	 * Point of the last press. clearInput moves it to -1.
	 */
	public static int cursorX = 0;
	public static int cursorY = 0;
	/**
	 * Latest press or drag point. followTarget sets it to -1 after using a tap.
	 */
	public static int clickX = 0;
	public static int clickY = 0;
	/**
	 * Pad direction, 0 for none or directionOf + 1.
	 */
	public static int padDirection = 0;
	/**
	 * Set by a press on the pad and cleared on release.
	 */
	public static boolean clickPending = false;
	/**
	 * Set by the fire zone, by a press inside the scope frame, or by release in gameMode 2, and
	 * cleared when used.
	 */
	public static boolean fireRequested = false;
	/**
	 * Held while the button above fire is pressed. On release it becomes downFlag.
	 */
	private static boolean downPending = false;
	public static boolean downFlag = false;
	private static boolean lockFlag = false;
	/**
	 * Set on release when the press started in the strip above the buttons.
	 */
	public static boolean pressedRight = false;
	/**
	 * Set by clearInput and cleared by the next press. While set, a release does nothing.
	 */
	private static boolean inputCleared = false;
	/**
	 * Back and confirm set by pointer zones and consumed by the play and prompt screens.
	 */
	public static boolean backFlag = false;
	public static boolean confirmFlag = false;
	/**
	 * Script that may be skipped and the script to start instead. Both are set by command 57, and
	 * -1 disables skipping.
	 */
	private static int skipScriptId = -1;
	private static int skipTargetScript = -1;
	public static boolean enabled = true;
	/**
	 * Next index of modelLists[gameMode] to load in phases 3 to 7.
	 */
	private static int spriteLoadCursor = 0;
	/**
	 * Fourteen colours for drawTileRun. Index 0 is used first after a reset, and the table length
	 * marks the end.
	 */
	private static int[] fadeColors =
	{
		Integer.MIN_VALUE, 1610612736, 1073741824, 805306368, 536870912, 402653184, 268435456,
		167772160, 134217728, 100663296, 67108864, 50331648, 33554432, 16777216
	};
	/**
	 * End points of the two aim cone lines per facing, relative to the player in screen pixels.
	 */
	private static int[] coneAX = { -53, 16, 78, 90, 53, -15, -78, -90 };
	private static int[] coneBX = { 54, 90, 78, 16, -54, -90, -79, -16 };
	private static int[] coneAY = { -77, -91, -55, 15, 78, 90, 53, -16 };
	private static int[] coneBY = { -77, -16, 52, 90, 78, 16, -54, -90 };
	/**
	 * Panel opening heights in percent, one per frame. drawProgressBar then stays at 100.
	 */
	private static final int[] progressSteps =
	{
		5, 25, 50, 70, 90
	};
	/**
	 * Next index into progressSteps. layoutPanel resets it when a panel opens.
	 */
	private static int progressStep = 0;
	// hudValues[4] blink bit of each weapon type 0 to 3, as paint tests them
	public static final int[] itemFlagBits = { 0x10, 8, 4, 2 };

	/**
	 * Runs once before the first update. It creates the sound, menu and panel objects, reads the
	 * language header, loads the four base fonts and picks the first screen from the saved
	 * settings. It ends on screen 9 when no slot can be found, otherwise on screen 5.
	 */
	public final void initGame()
	{

		// Starts the bomb cursor at the view centre, 120 << 8 and 161 << 8 in 8.8 fixed point.
		aimX = 30720;
		aimY = 41216;

		dialogDelay = -1;

		// Slots 0 to 3 get the base fonts below, and slots 4 to 10 are filled in start-up step 1.
		assetTable = new Object[11];
		for (int i = 0; i < assetTable.length; i++)
		{
			assetTable[i] = null;
		}


		moreGames = new PacketBuffer();
		(soundPlayer = MediaPlayer.getInstance()).init();
		soundPlayer.setSource(new ResourceAdapter());
		soundPlayer.setEnabled(false);
		soundPlayer.setDelay(50);
		menu = new MenuScreen();
		// 21 sprite sheet slots indexed by model number, all empty until acquireModel or
		// changeMode(0) fills them.
		layers = new NavGrid[21];
		panel = new Button();

		// Reads at most 1024 bytes in one call. An IOException is only printed, and Log.readLanguages
		// still runs on whatever the buffer holds.
		byte[] header = new byte[1024];
		try
		{
			InputStream resourceAsStream;
			(resourceAsStream = getClass().getResourceAsStream("/hdr")).read(header);
			resourceAsStream.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		languageCount = Log.readLanguages(header);

		// Index 1 is selected before the saved settings are read, so the fonts below can load. A
		// saved or found index replaces it further down.
		Log.select(1);

		byte[] data = DataReader.readBytes(312);
		fontImages = DataReader.loadImages(313, new int[]
										{
											-1, 314, 315, 316
										});
		// All four font images are loaded against the same data block read from entry 312.
		assetTable[0] = Log.load(fontImages[0], data);
		assetTable[1] = Log.load(fontImages[1], data);
		assetTable[2] = Log.load(fontImages[2], data);
		assetTable[3] = Log.load(fontImages[3], data);

		// Evaluated before the saved settings are read, so the continueLevel tested here is the value
		// held before readInt below can replace it.
		MenuScreen.confirmRequired = !Log.recordMissing(1) || continueLevel != -1;
		// No slot copy carries over from an earlier session. Only saveState builds one.
		cache = null;

		byte[] saved;
		int slot;
		// When record 0 is missing, the slot comes from Log.find(-1). A negative result switches to
		// mode 9; otherwise the slot is selected, the settings are saved and mode 5 starts.
		if (Log.recordMissing(0))
		{
			if ((slot = Log.find(-1)) < 0)
			{
				changeMode(9);
			}
			else
			{
				Log.select(slot);
				saveSettings();
				changeMode(5);
			}

		}
		else
		{
			// restore the saved settings, if any
			if (!Log.recordMissing(0) && (saved = Log.read(0)) != null)
			{
				// The saved record must fit the 1024-byte buffer. Its layout is read in order:
				// level byte, unlockedLevel byte, music flag, continueLevel int, language index int, starting
				// from read position bufferPos = 0.
				System.arraycopy(saved, 0, buffer, 0, saved.length);
				bufferPos = 0;
				currentLevel = readUnsignedByte();
				unlockedLevel = readUnsignedByte();
				musicEnabled = readBool();
				continueLevel = readInt();
				languageIndex = readInt();
			}

			// A negative language index falls back to the same Log.find(-1) slot lookup as above.
			if (languageIndex < 0)
			{
				if ((slot = Log.find(-1)) < 0)
				{
					changeMode(9);
				}
				else
				{
					Log.select(slot);
					saveSettings();
					changeMode(5);
				}
			}
			else
			{
				Log.select(languageIndex);
				saveSettings();
				changeMode(5);
			}
		}

		Log.setAsset(assetTable[0]);
		defaultMode = 0;
		// Sets fadeStep to 14, the number of entries in fadeColors.
		fadeStep = fadeColors.length;
		letterboxForced = false;
	}

	/**
	 * Drops every level pool so it can be collected, then clears Effects' level tables and
	 * requests a collection. The loop bounds match the capacities load phase 1 allocates: 89
	 * entities, 14 templates, 5 item and 5 loot types, 24 triggers, 5 barracks, 16 machine guns,
	 * 16 items, 23 allies, 8 hiding places, 8 pickups and 8 objectives.
	 */
	public static void releaseObjectPools()
	{

		if (player != null)
		{
			player = null;
		}

		if (entities != null)
		{
			for (int i = 0; i < ENEMY_COUNT; i++)
			{
				if (entities[i] != null)
				{
					entities[i] = null;
				}
			}
			entities = null;
		}

		if (entityTemplates != null)
		{
			for (int i = 0; i < 14; i++)
			{
				if (entityTemplates[i] != null)
				{
					entityTemplates[i] = null;
				}
			}
			entityTemplates = null;
		}


		if (itemTypes != null)
		{
			for (int i = 0; i < 5; i++)
			{
				if (itemTypes[i] != null)
				{
					itemTypes[i] = null;
				}
			}
			itemTypes = null;
		}

		if (lootTypes != null)
		{
			for (int i = 0; i < 5; i++)
			{
				if (lootTypes[i] != null)
				{
					lootTypes[i] = null;
				}
			}
			lootTypes = null;
		}

		if (triggers != null)
		{
			for (int i = 0; i < 24; i++)
			{
				if (triggers[i] != null)
				{
					triggers[i] = null;
				}
			}
			triggers = null;

		}

		if (barracks != null)
		{
			for (int i = 0; i < 5; i++)
			{
				if (barracks[i] != null)
				{
					barracks[i] = null;
				}
			}
			barracks = null;
		}

		if (machineGuns != null)
		{
			for (int i = 0; i < 16; i++)
			{
				if (machineGuns[i] != null)
				{
					machineGuns[i] = null;
				}
			}
			machineGuns = null;
		}

		if (items != null)
		{
			for (int i = 0; i < 16; i++)
			{
				if (items[i] != null)
				{
					items[i] = null;
				}
			}
			items = null;
		}

		if (dynamicObjects != null)
		{
			int i = -1;
			while (true)
			{
				if (++i >= dynamicObjects.size())
				{
					break;
				}
				dynamicObjects.removeElementAt(i);
			}
			dynamicObjects = null;
		}

		if (allies != null)
		{
			for (int i = 0; i < 23; i++)
			{
				if (allies[i] != null)
				{
					allies[i] = null;
				}
			}
			allies = null;
		}

		if (hidingPlaces != null)
		{
			for (int i = 0; i < 8; i++)
			{
				if (hidingPlaces[i] != null)
				{
					hidingPlaces[i] = null;
				}
			}
			hidingPlaces = null;
		}

		if (pickups != null)
		{
			for (int i = 0; i < 8; i++)
			{
				if (pickups[i] != null)
				{
					pickups[i] = null;
				}
			}
			pickups = null;
		}

		if (enemyOrder != null)
		{
			enemyOrder = null;
		}

		if (objectives != null)
		{
			for (int i = 0; i < 8; i++)
			{
				if (objectives[i] != null)
				{
					objectives[i] = null;
				}
			}
			objectives = null;
		}

		// Effects' draw queue and tile tables belong to the level as well and are released with
		// it.
		Effects.clearDrawQueue();
		Effects.drawQueue = null;
		Effects.tileTable = null;
		Effects.tileData = null;
		Effects.cellNibbles = null;
		Effects.viewBitmap = null;
		Effects.drawQueue = null;
		Effects.viewGraphics = null;
		System.gc();
	}

	/**
	 * Prepares a freshly loaded level for play. It resets per-level flags and unit states and does
	 * the gameMode-specific setup, which halves positions in modes 2 and 3. It then builds the
	 * kd-tree over the static cells, attaches buttons to flag-0x80 cells, switches to screen 1 and
	 * starts the opening slide.
	 */
	private static void resetLevel()
	{

		// Each level starts with the HUD shown, no achievement message pending and no save notice.
		hudShown = true;
		followedActor = null;
		checkAchievements = false;
		lastAchievement = -1;
		messageStart = -1L;
		lastAmmoDrop = 0L;
		flagB = false;
		saveNoticeTimer = 0;
		for (int i = 0; i < entityCount; i++)
		{
			ObjectState e;
			Entity entity;
			// Entities in states 11, 1 or 17 keep their state. The rest go to state 7 when they
			// have waypoints and flag bit 0x2, otherwise to state 0. entities must hold at least
			// entityCount slots.
			if ((e = (entity = entities[i])).state != 11 && e.state != 1 && e.state != 17)
			{
				if (entity.waypoints != null && (entity.flags & 0x2) != 0)
				{
					entity.setState(7);
				}
				else
				{
					entity.setState(0);
				}
			}
		}
		(selectionPanel = new Button()).sheet = 15;
		selectionPanel.setAnimation(3);
		switch (gameMode)
		{
			case 3:
			{
				for (int i = 0; i < textQueue.length; i++)
				{
					textQueue[i] = -1;
				}
				scopeOpen = false;
				scopeClosing = false;
				scopeStep = -1;
				focusedEnemy = null;
				// Converts the full-scale positions just loaded, including any restored by
				// loadState, to the half scale this mode draws at.
				halveScales();
				// With bit 4 set in word 6 of the level data, every ally follows its
				// path and the camera snaps to a fixed point. Otherwise only allies[0] moves and
				// becomes the active ally the camera centres on.
				if (Geometry.hasFlag(levelData[currentLevel][6], 4))
				{
					activeAlly = null;
					for (int i = 0; i < allyCount; i++)
					{
						allies[i].reset();
					}
					Camera.snapTo(56960, 380032);
				}
				else
				{
					(activeAlly = allies[0]).reset();
					Camera.snapTo(activeAlly.screenX, activeAlly.screenY);
				}
				slowMotionTimer = 0;
				// Sets recoilStep to the length of recoilOffsets, which is 9.
				recoilStep = recoilOffsets.length;
				break;
			}

			case 2:
			{
				for (int i = 0; i < textQueue.length; i++)
				{
					textQueue[i] = -1;
				}
				halveScales();
				for (int i = 0; i < 2; i++)
				{
					readoutLabels[i] = new ByteText(5);
					// Each label is two random letters from 'A'..'Z' followed by a number from
					// randomRange(100, 999), in a buffer sized for five characters. setChar does
					// not raise the length, so two places are appended for the letters first.
					readoutLabels[i].appendString("  ");
					readoutLabels[i].setChar(0, (char) Geometry.randomRange(65, 90));
					readoutLabels[i].setChar(1, (char) Geometry.randomRange(65, 90));
					readoutLabels[i].appendInt(Geometry.randomRange(100, 999));
				}
				// The camera starts at the first flight node, which loadLevelData already stored
				// at half scale in 8.8.
				Camera.snapTo(flightPath[0], flightPath[1]);
				break;
			}

			default:
			{
				// gameMode 1 resets the player and every ally and centres the camera on the
				// player.
				player.reset();
				for (int i = 0; i < allyCount; i++)
				{
					allies[i].reset();
				}
				Camera.snapTo(player.screenX, player.screenY);
				break;
			}
		}
		// frameStamp restarts so slot-switch timing and the weapon icon blink count from the level
		// start.
		frameStamp = 0L;
		slotSwitchPending = false;
		// No bombs dropped and no targets hit yet.
		lastBomb = 0;
		targetsHit = 0;
		// 16 lies outside the 0 to 15 range directionOf16 returns and stays until updateAll
		// computes a heading.
		heading = 16;
		// Both buffers hold 2 * cellEntryCount + 1 entries; cellEntryCount 10 gives 21.
		treeKeys = new short[(cellEntryCount << 1) + 1];
		treeChildren = new int[(cellEntryCount << 1) + 1];
		cellLoadIndex = new short[cellEntryCount];
		// Starts cellLoadIndex as 0..cellEntryCount-1, the same range sortByKey is given below;
		// treeNodeCount is reset before that call.
		for (int i = 0; i < cellEntryCount; i++)
		{
			cellLoadIndex[i] = (short) i;
		}
		// sortByKey picks random pivots, so the generator is seeded before the tree is built.
		Geometry.seed(System.currentTimeMillis());
		treeNodeCount = 0;
		// Builds the whole tree from node 0, splitting first on x (depth 0). The arrays are in
		// load order until this call reorders them.
		sortByKey(0, cellEntryCount - 1, 0);
		int i;
		int j;
		Button button;
		// Records, in index order, each cell for which hasFlag80 holds; buttons and animatedCells
		// hold 12 entries, so more than 12 such cells throws ArrayIndexOutOfBoundsException. For cellInfo
		// 0x0305 the button gets sheet 5 and animation 3.
		for (j = (i = 0); j < cellEntryCount; j++)
		{
			if (hasFlag80(j))
			{
				(button = new Button()).sheet = cellInfo[j] & 255;
				button.setAnimation(cellInfo[j] >> 8 & 255);
				animatedCells[i] = j;
				buttons[i] = button;
				i++;
			}
		}
		// Switches to the play screen. changeMode(1) also copies defaultMode into mode.
		changeMode(1);
		// Mode 1 clears the NavGrid flag and modes 2 and 3 set it; any other mode leaves it
		// unchanged before buildHalfImages runs.
		switch (gameMode)
		{
			case 1:
				NavGrid.setHalfRes(false);
				break;
			case 2:
			case 3:
				NavGrid.setHalfRes(true);
				break;
			default:
				break;
		}
		// The view and the visible list are rebuilt for the new camera position before the first
		// frame.
		Effects.viewReset = true;
		Effects.updateView();
		NavGrid.buildHalfImages();
		computeVisibleObjects();
		// No fire or skip script is active at level start.
		fireScript = -1;
		skipScriptId = (skipTargetScript = -1);
		GameCanvas.clearKeys(0);
		// Each startGame call stores nextMode and restarts the slide-out, and only the last call
		// counts. nextMode ends as 1 for level 2 in gameMode 1 and as 0 otherwise.
		startGame(0);
		if (currentLevel == 2 && gameMode == 1)
		{
			startGame(1);
			return;
		}
		startGame(0);
	}

	private static void addProgress(int amount)
	{
		// Amounts are millionths of the bar: 50000 adds 5 percent and 100000 adds 10. 5000 adds 0
		// because the integer division drops it.
		if ((loadProgress += amount * 100 / 1000000) > 100)
		{
			loadProgress = 100;
		}
	}

	// Applies an action to the first objective with the given id, or selects that objective
	// instead when it is in state 1 and the action is 1
	public static void setObjectiveState(int id, int state)
	{
		for (int idx = 0; idx < objectiveCount; idx++)
		{
			if (objectives[idx].id == id)
			{
				// Only the first objective with a matching id is affected.
				if (objectives[idx].state == 1 &&
					state == 1)
				{
					currentObjective = idx;
					return;
				}
				// Any other state, or state 1 on an objective not yet in state 1, goes through the
				// objective's setState.
				objectives[idx].setState(state);
				return;
			}
		}
	}

	// Selects the objective with a given id
	public static void selectObjective(int id)
	{
		for (int idx = 0; idx < objectiveCount; idx++)
		{
			if (objectives[idx].id == id)
			{
				// currentObjective drives heading in updateAll. An id that matches nothing leaves
				// it unchanged.
				currentObjective = idx;
				return;
			}
		}
	}

	// Advances the active objectives of the given kind once all their linked objects are done
	public static void updateObjectives(int kind)
	{
	label_1:
		for (int idx = 0; idx < objectiveCount; idx++)
		{
			if (objectives[idx].state != 1 ||
				objectives[idx].kind != kind)
			{
				continue;
			}
			// Each kind waits on a different pool. Kind 2 needs every ally whose flag is linked in
			// state 6 and moves to state 3. Kind 1 needs every linked entity in state 1 and kind 3
			// every linked pickup in state 2, and both move to state 2. An objective with no links
			// moves at once.
			switch (kind)
			{
			case 2: // '\002'
				for (int patrollerIdx = 0; patrollerIdx < allyCount; patrollerIdx++)
				{
					for (int linkIdx = 0; linkIdx < objectives[idx].linkCount; linkIdx++)
					{
						if (objectives[idx].links[linkIdx] == allies[patrollerIdx].flag &&
							allies[patrollerIdx].state != 6)
						{
							// Leaving through label_1 ends the scan of all objectives, so later
							// objectives wait for another call.
							break label_1;
						}
					}

				}

				objectives[idx].setState(3);
				break;

			case 1: // '\001'
				for (int entIdx = 0; entIdx < entityCount; entIdx++)
				{
					for (int linkIdx = 0; linkIdx < objectives[idx].linkCount; linkIdx++)
					{
						if (objectives[idx].links[linkIdx] == entities[entIdx].flag &&
							entities[entIdx].state != 1)
						{
							break label_1;
						}
					}

				}

				objectives[idx].setState(2);
				break;

			case 3: // '\003'
				for (int pickupIdx = 0; pickupIdx < pickupCount; pickupIdx++)
				{
					for (int linkIdx = 0; linkIdx < objectives[idx].linkCount; linkIdx++)
					{
						if (objectives[idx].links[linkIdx] == pickups[pickupIdx].flag &&
							pickups[pickupIdx].state != 2)
						{
							break label_1;
						}
					}

				}

				objectives[idx].setState(2);
				break;

			case 6: // '\006'
				// Kind 6 moves to state 3 as soon as player.facing differs from
				// player.facingCount. This break only leaves the switch.
				if (player.facing == player.facingCount)
				{
					break;
				}
				objectives[idx].setState(3);
				break;

			case 4: // '\004'
				for (int linkIdx = 0; linkIdx < objectives[idx].linkCount; linkIdx++)
				{
					// For kind 4, links are indexes into objectives. The objective advances only when
					// every linked objective is in state 2.
					if (objectives[objectives[idx].links[linkIdx]].state != 2)
					{
						break label_1;
					}
				}

				objectives[idx].setState(2);
				break;
			}
		}
	}

	/**
	 * Starts a counted list by skipping two bytes that endSection fills with sectionCount.
	 * Sections cannot nest, since sectionStart and sectionCount are single fields.
	 */
	private static void beginSection()
	{
		sectionCount = 0;
		sectionStart = bufferPos;
		bufferPos += 2;
	}

	/**
	 * Writes sectionCount into the 2 bytes reserved by beginSection, then resumes after the entries. A
	 * section starting at 0 with 3 two-byte entries becomes 00 03 followed by 6 bytes, leaving
	 * bufferPos at 8.
	 */
	private static void endSection()
	{
		int tmp = bufferPos;
		bufferPos = sectionStart;
		writeShort(sectionCount);
		bufferPos = tmp;
	}

	private static void writeBool(boolean flag)
	{
		buffer[bufferPos++] = (byte)(flag ? 1 : 0);
	}

	/**
	 * Only the low 8 bits are kept, and readUnsignedByte returns 0 to 255. Values outside that
	 * range do not survive a round trip.
	 */
	private static void writeByte(int value)
	{
		buffer[bufferPos++] = (byte)value;
	}

	/**
	 * Does not advance cachePos; the caller moves it.
	 */
	private static void writeAuxByte(int value)
	{
		cache[cachePos] = (byte)value;
	}

	/**
	 * Big-endian, high byte first, so 0x1234 is stored as 12 34 and readShort reads it back.
	 */
	private static void writeShort(int value)
	{
		buffer[bufferPos++] = (byte)(value >> 8);
		buffer[bufferPos++] = (byte)value;
	}

	/**
	 * Writes at cachePos and cachePos + 1 without moving cachePos.
	 */
	private static void writeAuxShort(int value)
	{
		cache[cachePos] = (byte)(value >> 8);
		cache[cachePos + 1] = (byte)value;
	}

	/**
	 * Big-endian over four bytes. readInt rebuilds the signed value, so -1 survives.
	 */
	private static void writeInt(int value)
	{
		buffer[bufferPos++] = (byte)(value >> 24);
		buffer[bufferPos++] = (byte)(value >> 16);
		buffer[bufferPos++] = (byte)(value >> 8);
		buffer[bufferPos++] = (byte)value;
	}

	/**
	 * Any byte other than 1 reads as false.
	 */
	private static boolean readBool()
	{
		if (buffer[bufferPos++] == 1)
		{
			return true;
		} else
		{
			return false;
		}
	}

	private static int readUnsignedByte()
	{
		return buffer[bufferPos++] & 0xff;
	}

	/**
	 * Reads at cachePos without moving it, so the caller advances.
	 */
	private static int readAuxByte()
	{
		return cache[cachePos] & 0xff;
	}

	/**
	 * Unsigned, so a stored -1 reads back as 65535. loadState casts to short or byte to get
	 * negatives back.
	 */
	private static int readAuxShort()
	{
		return ((cache[cachePos] & 0xff) << 8) | (cache[cachePos + 1] & 0xff);
	}

	/**
	 * Unsigned, 0 to 65535. Callers that stored negative values cast the result to short.
	 */
	private static int readShort()
	{
		int result = ((buffer[bufferPos] & 0xff) << 8) | (buffer[bufferPos + 1] & 0xff);
		bufferPos += 2;
		return result;
	}

	private static int readInt()
	{
		int result = ((buffer[bufferPos] & 0xff) << 24) |
					 ((buffer[bufferPos + 1] & 0xff) << 16) |
					 ((buffer[bufferPos + 2] & 0xff) << 8) |
					 (buffer[bufferPos + 3] & 0xff);
		bufferPos += 4;
		return result;
	}

	/**
	 * Removes only record 1, the mid-level save. Settings and achievements stay.
	 */
	public static void deleteSavedGame()
	{
		Log.remove(1);
	}

	// Saves the current game state to storage record 1, then rewrites the settings record
	private static void saveState()
	{
		// The write order in this method is exactly the order loadState reads back. Adding,
		// removing or moving any write shifts every later field. continueLevel is cleared first so that
		// the settings record written at the end stores -1.
		continueLevel = -1;
		// paint shows the save icon and text for the next 40 frames.
		saveNoticeTimer = 40;
		bufferPos = 0;
		beginSection();
		// Section 1: indices of entities in state 1. loadState puts them back in state 1 with
		// priority 2.
		for (int id = 0; id < initialEnemyCount; id++)
		{
			if (entities[id].state == 1)
			{
				writeShort(id);
				sectionCount++;
			}
		}

		endSection();
		beginSection();
		// Section 2: indices of entities in state 17, which loadState restores through
		// setState(17).
		for (int id = 0; id < initialEnemyCount; id++)
		{
			if (entities[id].state == 17)
			{
				writeShort(id);
				sectionCount++;
			}
		}

		endSection();
		beginSection();
		// Section 3: cells whose flag byte has 0x10, 0x20 or 0x40, stored by cellLoadIndex.
		// loadState runs before resetLevel rebuilds the tree, when the arrays are still in load
		// order, so it uses the number as the array index.
		for (int pos = 0; pos < cellEntryCount; pos++)
		{
			if ((cellInfo[pos] >> 16 & 0xff & 0x70) != 0)
			{
				writeShort(cellLoadIndex[pos]);
				sectionCount++;
			}
		}

		endSection();
		beginSection();
		// Section 4: drops (type 25), each with its position in whole pixels and one state byte.
		for (int id = 0; id < dynamicObjects.size(); id++)
		{
			ObjectState e;
			if ((e = (ObjectState) dynamicObjects.elementAt(id)).type == 25)
			{
				writeShort(((Monster) e).screenX >> 8);
				writeShort(((Monster) e).screenY >> 8);
				writeByte(e.state);
				sectionCount++;
			}
		}

		endSection();
		beginSection();
		// Section 5: every flood start point in order.
		for (int idx = 0; idx < floodCount; idx++)
		{
			writeShort(floodX[idx]);
			writeShort(floodY[idx]);
			sectionCount++;
		}

		endSection();
		beginSection();
		// Section 6: indices of triggers in state 1.
		for (int id = 0; id < triggerCount; id++)
		{
			if (triggers[id].state == 1)
			{
				writeShort(id);
				sectionCount++;
			}
		}

		endSection();
		beginSection();
		// Section 7: one short per type 11 or 15 item in items order. Type 11 stores its state and
		// type 15 its values[1].
		for (int id = 0; id < objectCount; id++)
		{
			if (items[id].type == 11)
			{
				writeShort(items[id].state);
				sectionCount++;
				continue;
			}
			if (items[id].type != 15)
			{
				continue;
			}
			writeShort(items[id].values[1]);
			sectionCount++;
		}

		endSection();
		cache = null;
		cachePos = 0;
		// The slot copy is only built on levels 7, 3 and 5. nextLevel keeps cache when entering 8,
		// 4 and 6, so these levels hand the player's slots on to the next one.
		if (currentLevel == 7 || currentLevel == 3 || currentLevel == 5)
			cache = new byte[1024];
		// From here on the record has no counts. Its length follows the current allyCount,
		// objectiveCount, scene.flags.length and pickupCount, which must be the same at load.
		writeShort(player.screenX >> 8);
		writeShort(player.screenY >> 8);
		writeByte(player.health);
		if (cache != null)
		{
			// The aux writers do not move cachePos, so each call is followed by its own advance: 1
			// per byte, 2 per short, and 5 bytes per slot.
			cachePos = 0;
			writeAuxByte(player.facing);
			cachePos++;
			writeAuxByte(player.activeSlot);
			cachePos++;
			writeAuxByte(player.slotCount);
			cachePos++;
		}
		writeByte(player.facing);
		writeByte(player.activeSlot);
		writeByte(player.slotCount);
		for (int idx = 0; idx < player.slotCount; idx++)
		{
			writeByte(player.slotItems[idx].params[0]);
			writeShort(player.slotValues[idx]);
			writeShort(player.slotFlags[idx]);
			if (cache != null)
			{
				writeAuxByte(player.slotItems[idx].params[0]);
				cachePos++;
				writeAuxShort(player.slotValues[idx]);
				cachePos += 2;
				writeAuxShort(player.slotFlags[idx]);
				cachePos += 2;
			}
		}

		// Eight bytes per ally: x and y, waypoint index, flags, state and layer.
		for (int idx = 0; idx < allyCount; idx++)
		{
			Patroller e = allies[idx];
			if (gameMode == 1)
			{
				writeShort(e.screenX >> 8);
				writeShort(e.screenY >> 8);
			} else
			{
				writeShort(e.screenX >> 7);
				writeShort(e.screenY >> 7);
			}
			writeByte(e.waypointIndex);
			writeByte(e.flags);
			writeByte(e.state);
			writeByte(e.layer);
		}

		// currentObjective is stored as a full int so that -1, which updateAll treats as no current
		// objective, survives the round trip.
		writeInt(currentObjective);
		for (int idx = 0; idx < objectiveCount; idx++)
		{
			writeByte(objectives[idx].state);
			writeShort(objectives[idx].x >> 8);
			writeShort(objectives[idx].y >> 8);
		}

		// The number of ints written follows scene.flags.length, so the array must have the same
		// length when loading.
		for (int idx = 0; idx < scene.flags.length; idx++)
		{
			writeInt(scene.flags[idx]);
		}

		for (int idx = 0; idx < pickupCount; idx++)
		{
			writeByte(pickups[idx].state);
			writeByte(pickups[idx].params[2]);
		}

		// Camera position, the timer and the four camera limits close the record.
		writeShort(Camera.tileX);
		writeShort(Camera.tileY);
		writeInt(timerSeconds);
		writeInt(cameraMinY);
		writeInt(cameraMaxY);
		writeInt(cameraMinX);
		writeInt(cameraMaxX);
		// Record 1 must be written before saveSettings runs, because saveSettings resets bufferPos to 0 and
		// overwrites the start of the same buffer with the settings.
		Log.write(1, buffer);
		saveSettings();
	}

	// Restores the in-memory slot copy, then loads the saved game state from storage record 1
	private static void loadState()
	{
		// The slot copy is applied first. When record 1 exists, its own slot data further down
		// replaces it.
		if(cache != null)
		{
			cachePos = 0;
			player.facing = readAuxByte();
			cachePos++;
			player.activeSlot = readAuxByte();
			cachePos++;
			player.slotCount = readAuxByte();
			cachePos++;
			for(int idx = 0; idx < player.slotCount; idx++)
			{
				player.slotItems[idx] = findItemType(readAuxByte());
				cachePos++;
				player.slotValues[idx] = (short)readAuxShort();
				cachePos += 2;
				player.slotFlags[idx] = (byte)readAuxShort();
				cachePos += 2;
			}
			player.setActiveSlot(player.activeSlot);
		}
		// Without record 1 the level starts fresh, with the camera limits cleared.
		if(Log.recordMissing(1))
		{
			cameraMaxY = -1;
			cameraMinY = -1;
			cameraMinX = -1;
			cameraMaxX = -1;
			return;
		}
		byte data[];
		if((data = Log.read(1)) != null)
		{
			// The record must fit the 1024-byte buffer, or arraycopy throws.
			System.arraycopy(data, 0, buffer, 0, data.length);
			bufferPos = 0;
			int count = readShort();
			for(int idx = 0; idx < count; idx++)
			{
				int id = readShort();
				// The state is set directly, without setState.
				entities[id].state = 1;
				entities[id].priority = 2;
			}
			count = readShort();
			for(int idx = 0; idx < count; idx++)
			{
				int id = readShort();
				entities[id].setState(17);
			}
			count = readShort();
			for(int idx = 0; idx < count; idx++)
			{
				int pos = readShort();
				// A cell with a destroyedPoses entry comes back as flag 0x40 and is drawn with its
				// replacement pose. Any other comes back as 0x10, which drawSprite skips. A cell
				// saved with 0x20 therefore returns as 0x40 when it has an entry.
				if(findTableIndex(cellInfo[pos] & 0xff, cellInfo[pos] >> 8 & 0xff) != -1)
					cellInfo[pos] |= 0x400000;
				else
					cellInfo[pos] |= 0x100000;
			}
			count = readShort();
			for(int idx = 0; idx < count; idx++)
			{
				ObjectState e;
				(e = new Monster(25)).screenX = readShort() << 8;
				e.screenY = readShort() << 8;
				e.state = readUnsignedByte();
				dynamicObjects.addElement(e);
			}
			count = readShort();
			for(int idx = 0; idx < count; idx++)
			{
				// addFloodCell appends the point again and refloods its region. Java evaluates the
				// two reads left to right, so x is read first.
				addFloodCell(readShort(), readShort());
			}
			count = readShort();
			for(int idx = 0; idx < count; idx++)
			{
				int id = readShort();
				triggers[id].state = 1;
			}
			int used;
			// Stored values are handed out by walking items in the same order saveState used,
			// stopping once used values are placed.
			if((used = readShort()) > 0)
			{
				int found = 0;
				for(int idx = 0; idx < items.length; idx++)
				{
					if(items[idx].type == 11)
					{
						((Monster) items[idx]).setState(readShort());
						found++;
						if(found == used)
							break;
					} else
					if(items[idx].type == 15)
					{
						items[idx].values[1] = (short)readShort();
						found++;
						if(found == used)
							break;
					}
				}

			}
			// Player fields follow in exactly the order saveState wrote them.
			player.screenX = readShort() << 8;
			player.screenY = readShort() << 8;
			player.health = readUnsignedByte();
			player.facing = readUnsignedByte();
			player.activeSlot = readUnsignedByte();
			player.slotCount = readUnsignedByte();
			for(int idx = 0; idx < player.slotCount; idx++)
			{
				player.slotItems[idx] = findItemType(readUnsignedByte());
				player.slotValues[idx] = (short)readShort();
				player.slotFlags[idx] = (byte)readShort();
			}

			player.setActiveSlot(player.activeSlot);
			for(int idx = 0; idx < allyCount; idx++)
			{
				// Outside game mode 1 saveState stored the half-scale position >> 7, in whole
				// pixels; halveScales halves what is read here after the load.
				allies[idx].screenX = readShort() << 8;
				allies[idx].screenY = readShort() << 8;
				allies[idx].waypointIndex = readUnsignedByte();
				allies[idx].flags = (byte)readUnsignedByte();
				int state;
				// Only states 5, 11, 13 and 6 survive. State 5 restarts the walk to the saved
				// waypoint, the other three are set directly, and any other state becomes 0.
				if((state = readUnsignedByte()) == 5)
				{
					allies[idx].moveTo(allies[idx].waypoints[2 * allies[idx].waypointIndex], allies[idx].waypoints[(2 * allies[idx].waypointIndex) + 1]);
				} else
				if(state == 11)
					allies[idx].state = 11;
				else
				if(state == 13)
					allies[idx].state = 13;
				else
				if(state == 6)
					allies[idx].state = 6;
				else
					allies[idx].state = 0;
				allies[idx].layer = readUnsignedByte();
			}

			currentObjective = readInt();
			for(int idx = 0; idx < objectiveCount; idx++)
			{
				objectives[idx].state = readUnsignedByte();
				objectives[idx].x = readShort() << 8;
				objectives[idx].y = readShort() << 8;
			}

			for(int idx = 0; idx < scene.flags.length; idx++)
			{
				scene.flags[idx] = readInt();
			}

			for(int idx = 0; idx < pickupCount; idx++)
			{
				pickups[idx].state = readUnsignedByte();
				// A pickup in state 2 shows frame params[0], and one in state 1 gets the current
				// time in ids[0].
				if(pickups[idx].state == 2)
					pickups[idx].body.frame = pickups[idx].params[0];
				pickups[idx].params[2] = (byte)readUnsignedByte();
				if(pickups[idx].state == 1)
					pickups[idx].ids[0] = (int)System.currentTimeMillis();
			}

			Camera.tileX = readShort();
			Camera.tileY = readShort();
			timerSeconds = readInt();
			cameraMinY = readInt();
			cameraMaxY = readInt();
			cameraMinX = readInt();
			cameraMaxX = readInt();
		} else
		{
			cameraMaxY = -1;
			cameraMinY = -1;
			cameraMinX = -1;
			cameraMaxX = -1;
		}
	}

	// Writes the settings (level, unlockedLevel, music flag, continueLevel) to storage record 0
	public static void saveSettings()
	{
		bufferPos = 0;
		writeByte(currentLevel);
		writeByte(unlockedLevel);
		writeBool(musicEnabled);
		writeInt(continueLevel);
		// Record 0 is 11 bytes: level, unlockedLevel, music flag, continueLevel, then Log.getValue(), or
		// -1 when currentScreen is 9.
		if(currentScreen != 9)
			writeInt(Log.getCurrent());
		else
			writeInt(-1);
		Log.write(0, buffer);
	}

	// Writes the flag arrays and counters to storage record 2
	public static void saveAchievements()
	{
		// Record 2 holds achievementCount bytes of achievementUnlocked, achievementCount bytes of
		// achievementNew, then two ints. The total of 2 * achievementCount + 8 bytes must fit in the
		// 1024-byte buffer.
		bufferPos = 0;
		for(int idx = 0; idx < achievementCount; idx++)
			writeBool(achievementUnlocked[idx]);

		for(int idx = 0; idx < achievementCount; idx++)
			writeBool(achievementNew[idx]);

		writeInt(headShots);
		writeInt(perfectLevels);
		Log.write(2, buffer);
	}

	// Collects up to 25 entities positioned in or around the visible area
	public static void computeVisibleObjects()
	{
		// Restarts the 50-frame interval after which the play loop scans again.
		scanAge = 0;
		int viewW = 240;
		int viewH = 322;
		if(gameMode != 1)
		{
			viewW *= 2;
			viewH *= 2;
		}
		// The window runs from half a view before Camera.tileX to one and a half views after it. A
		// 240-pixel view at tileX 1000 covers x 880 to 1360, with both edges excluded.
		int left = Camera.tileX - (viewW >> 1);
		int top = Camera.tileY - (viewH >> 1);
		int right = Camera.tileX + viewW + (viewW >> 1);
		int bottom = Camera.tileY + viewH + (viewH >> 1);

		scanX = Camera.tileX;
		scanY = Camera.tileY;

		visibleEnemyCount = 0;
		for(int idx = 0; idx < entityCount; idx++)
		{
			ObjectState e = entities[idx];
			if((e.screenX >> 8) <= left ||
			   (e.screenX >> 8) >= right ||
			   (e.screenY >> 8) <= top ||
			   (e.screenY >> 8) >= bottom ||
			   e.state == 1)
				continue;
			// enemyOrder has 25 slots, so further units in index order are left out until the next
			// scan.
			if(visibleEnemyCount >= 25)
				return;
			enemyOrder[visibleEnemyCount++] = (byte)idx;
		}
	}

	private static void tickTimer()
	{
		// Counts timerSeconds down by one per second, and only while timerEnabled. It stops at 0.
		if (!timerEnabled || timerSeconds <= 0)
			return;
		long now;
		if((now = System.currentTimeMillis()) - timerLastTick >= 1000L)
		{
			timerSeconds--;
			timerLastTick = now;
		}
	}

	private static void updateAllies()
	{
		for(int idx = 0; idx < allyCount; idx++)
			allies[idx].tick();

	}

	// Updates all NPCs
	private void updateAll()
	{
		// Ticks run in a fixed order: entities, barracks, then in gameMode 1 machine guns and
		// triggers, then pickups, items, dynamic objects, the player in gameMode 1, and finally
		// the camera.
		for(int idx = 0; idx < entityCount; idx++)
		{
			entities[idx].tick();
		}

		for(int idx = 0; idx < barracksCount; idx++)
		{
			barracks[idx].tick();
		}

		if(gameMode == 1)
		{
			for(int idx = 0; idx < machineGunCount; idx++)
			{
				machineGuns[idx].tick();
			}

			for(int idx = 0; idx < triggerCount; idx++)
			{
				triggers[idx].tick();
			}

		}
		for(int idx = 0; idx < pickupCount; idx++)
		{
			pickups[idx].tick();
		}

		for(int idx = 0; idx < objectCount; idx++)
		{
			items[idx].tick();
		}

		// Dirty objects are purged before ticking, so an object marked dirty during a tick stays
		// in the list until the next call.
		int pos = -1;
		while (++pos < dynamicObjects.size())
		{
			ObjectState e;
			if((e = (ObjectState) dynamicObjects.elementAt(pos)).dirty)
			{
				// The next object moves into pos, so pos is tested again.
				dynamicObjects.removeElement(e);
				pos--;
			}
		}

		// size is taken before the loop, so objects added by a tick wait until the next frame.
		// When a tick removes the current object, pos2 and size step back so the next object is
		// not skipped.
		int size = dynamicObjects.size();
		for(int pos2 = 0; pos2 < size; pos2++)
		{
			ObjectState e;
			(e = (ObjectState) dynamicObjects.elementAt(pos2)).tick();
			if(pos2 < dynamicObjects.size() && dynamicObjects.elementAt(pos2) != e)
			{
				pos2--;
				size--;
			}
		}

		if(gameMode == 1)
		{
			player.tick();
			// A slot that reaches 0 starts a pending switch stamped with frameStamp. Refilling the
			// slot cancels it.
			if(player.slotValues[player.activeSlot] == 0 && !slotSwitchPending)
			{
				slotSwitchPending = true;
				slotEmptiedAt = frameStamp;
			}
			if(slotSwitchPending && player.slotValues[player.activeSlot] != 0)
				slotSwitchPending = false;
			else
			{
				// After more than 10 frames empty, cycleSlot runs until a slot with a positive
				// value is active or slotCount + 1 tries are spent. Levels with flag bit 2 never
				// switch.
				if(slotSwitchPending && frameStamp - slotEmptiedAt > 10L)
				{
					slotSwitchPending = false;
					if(!Geometry.hasFlag(levelData[currentLevel][6], 2))
					{
						int value = 0;
						do
						{
							player.cycleSlot();
							value++;
						} while(player.slotValues[player.activeSlot] <= 0 && value <= player.slotCount);
					}
				}
				// These copies let paint draw the HUD without touching the player's slot arrays.
				hudValues[1] = (short)player.kind();
				hudValues[2] = player.slotValues[player.activeSlot];
				hudValues[3] = player.slotFlags[player.activeSlot];
				hudValues[0] = (short)player.facing;
				// heading points from the player to the current objective in 16 directions,
				// computed on the 8.8 delta.
				if(currentObjective != -1)
					heading = directionOf16(objectives[currentObjective].x - player.screenX, objectives[currentObjective].y - player.screenY);
			}
		}
		followTarget();
	}

	/**
	 * Enters play sub-state action after clearing input and stopping sound. Most actions also set
	 * up fields of that state, and an action without a case only changes mode.
	 */
	public static void applyMenuAction(int action)
	{
		clearInput();
		soundPlayer.stop();
		// Leaving mode 1 gives flagB back the value action 1 saved in flagA.
		switch(mode)
		{
		default:
			break;

		case 1: // '\001'
			flagB = flagA;
			break;
		}
		switch(action)
		{
		case 0: // '\0'
			if(gameMode == 1)
				hudShown = true;
			break;

		case 1: // '\001'
			flagA = flagB;
			flagB = true;
			// Unless the letterbox is forced, action 1 restarts the fade and, outside mode 3, the
			// bars.
			if(!letterboxForced)
			{
				if(mode != 3)
					letterboxHeight = 0;
				fadeStep = 0;
			}
			break;

		case 3: // '\003'
			exitRequested = false;
			// Action 3 shows a dialog. The height is recomputed for the texts openDialog set.
			updateLayout();
			break;

		case 4: // '\004'
			cameraReturning = 0;
			updateLayout();
			break;

		case 6: // '\006'
			// Action 6 slides the menu out from offset 0, and action 7 slides it in from 100.
			// update applies nextMode once menu.slideDone is set.
			menu.animating = true;
			menu.slidingOut = true;
			menu.pendingState = currentScreen;
			menu.slideDone = false;
			menu.slideOffset = 0;
			slideFinished = false;
			break;

		case 7: // '\007'
			menu.animating = true;
			menu.slidingOut = false;
			menu.pendingState = currentScreen;
			menu.slideDone = false;
			menu.slideOffset = 100;
			slideFinished = false;
			break;

		case 8: // '\b'
			blink = false;
			changeMode(2);
			menu.changeState(2);
			menu.selectedIndex = 0;
			break;

		case 9: // '\t'
			menu.scrollOffset = 0;
			menu.selectedIndex = 0;
			resultCount = 0;
			// resultCount counts what mode 11 lists: new achievements and unlocked ones not shown
			// yet. pointerReleased and update page through it.
			for(int idx = 0; idx < achievementCount; idx++)
				if(achievementNew[idx] || !achievementsShown[idx] && achievementUnlocked[idx])
					resultCount++;

			break;

		case 10: // '\n'
			// When dialogDelay is not -1, it is set to 0 and the method returns before mode is
			// updated.
			if(dialogDelay != -1)
			{
				dialogDelay = 0;
				busy2 = true;
				return;
			}
			if(action == 3)
			{
				busy2 = true;
				return;
			} else
			{
				enabled = true;
				panel.sheet = 10;
				panel.setAnimation(2);
				panel.flags &= 0xfffff7ff;
				break;
			}

		case 11: // '\013'
		case 12: // '\f'
			// Actions 11 and 12 count fadeStep down from 13. Mode 12 opens the menu when it
			// reaches 0.
			enabled = true;
			// fadeStep is set to the last index of fadeColors, which is 13.
			fadeStep = fadeColors.length - 1;
			break;
		}
		mode = (byte)action;
		GameCanvas.clearKeys(0);
	}

	/**
	 * Afterwards only achievements unlocked later count as unshown in the result list.
	 */
	public static void markAchievementsShown()
	{
		for (int id = 0; id < achievementCount; id++)
		{
			achievementsShown[id] = achievementUnlocked[id];
		}
	}

	/**
	 * Advances to the next level. It deletes the mid-level save, updates settings and
	 * achievements, and loads the new level through setState with that level's gameMode and its
	 * briefing shown. Past the last level it returns to menu screen 2.
	 */
	private static void nextLevel() {
		if (currentLevel < levelData.length - 1) {
			currentLevel++;
			// Levels 4, 6 and 8 keep the cache and the achievementNew flags from the previous level.
			// Every other level clears both.
			if (currentLevel != 8 && currentLevel != 4 && currentLevel != 6) cache = null;
			Log.remove(1);
			int i;
			if (currentLevel != 8 && currentLevel != 4 && currentLevel != 6) {
				for (i = 0; i < achievementCount; i++) achievementNew[i] = false;
				saveAchievements();
			}
			// unlockedLevel only rises and records the highest level reached.
			unlockedLevel = Math.max(currentLevel, unlockedLevel);
			saveSettings();
			menu.stackDepth = 0;
			markAchievementsShown();
			// Column 3 of levelData is the gameMode of the new level, and the briefing is not
			// skipped.
			setState((byte) levelData[currentLevel][3], false, false);
			GameCanvas.clearKeys(1);

		} else changeMode(2);
	}

	/**
	 * Queues newMode, an action number or -1 for none, and starts a slide-out. update applies it
	 * when the slide ends.
	 */
	public static void startGame(int newMode) {
		nextMode = newMode;
		blink = false;
		slideFinished = false;
		applyMenuAction(6);
	}

	/**
	 * Like startGame, but it slides the menu in, and update sets blink when the slide ends.
	 */
	private static void startReplay(int newMode) {
		nextMode = newMode;
		blink = false;
		slideFinished = false;
		applyMenuAction(7);
	}

	/**
	 * Moves the camera in gameMode 1 and then updates it. The branches, in order of precedence,
	 * are: no observer, player state 8, player state 13 with manual panning, observer phase 1, a
	 * finished observer or one of kind 1, and the facing look-ahead. In mode 1 the camera follows
	 * followedActor instead.
	 */
	private static void followTarget() {
		if (gameMode != 1) return;
		if (mode == 0) {
			if (player.observer == null) {
				Camera.update();
				return;
			}
			// State 8 centres between the player and the carrier's target.
			if (Player.player.state == 8) {
				Camera.scrollTo((Player.player.screenX + Player.player.carrier.targetX >> 1), (Player.player.screenY + Player.player.carrier.targetY >> 1));

			} else if (Player.player.state == 13) {
				int px = Player.player.screenX >> 8;
				int py = Player.player.screenY >> 8;
				int tx = px;
				int dir = 8;
				// Rows apply in table order and each fires only when dir equals its middle column,
				// so a second held mask can turn an earlier result into another direction. With
				// masks 0x201 and 0x2008 both held, row 0 gives 0 and row 15 turns it into 1.
				for (int i = 0; i < shapeTable.length; i++) {
					if (GameCanvas.isKeyHeld(shapeTable[i][0]) && dir == shapeTable[i][1]) dir = shapeTable[i][2];
				}
				// A tap inside the screen overrides the keys, and its coordinates are cleared so
				// it is used once.
				if (Player.clickX >= 0 && Player.clickX <= 240 && Player.clickY >= 0 && Player.clickY <= 322) {
					Player.clickPending = false;
					//clickX,clickY相对窗口中心
					int dx = Player.clickX - 120;
					int dy = Player.clickY - 161;
					dir = directionOf(dx, dy);
					Player.clickX = -1;
					Player.clickY = -1;
				}
				// The camera moves 20 pixels in the chosen direction from the current view centre.
				if (dir != 8) {
					int cx = Camera.tileX + 120 + ((dirDeltaX[dir] * 20) >> 8);
					int cy = Camera.tileY + 161 + ((cosTable[dir] * 20) >> 8);

					// If the player would be more than half a view away on an axis, that axis
					// stays at the current centre.
					if ((tx - cx) > 120 || (tx - cx) < -120) cx = Camera.tileX + 120;
					if ((py - cy) > (161) || (py - cy) < -(161)) cy = Camera.tileY + 161;
					Camera.scrollTo(cx << 8, cy << 8);
				}
			} else if (Player.player.observer.phase == 1) {
				// Observer phase 1 puts the camera on the observer's position.
				Camera.scrollTo(Player.player.observer.posX, Player.player.observer.posY);

			} else if (Player.player.observer.isDone() || Player.player.observer.kind == 1) {
				// Centres halfway between the player and the observer's target, and records the
				// player state for the look-ahead.
				ObjectState target = Player.player.observer.target;
				int tx = target.screenX - Player.player.screenX;
				int ty = target.screenY - Player.player.screenY;
				Camera.scrollTo((Player.player.screenX + (tx >> 1)), (Player.player.screenY + (ty >> 1)));
				lastPlayerState = Player.player.state;

			} else {
				if (lastFacing != Player.player.facing) {
					lastFacing = Player.player.facing;
					lookAhead = 0;

				} else {
					int tx = Player.player.screenX + lookAheadOffsets[Player.player.facing][0];
					int ty = Player.player.screenY + lookAheadOffsets[Player.player.facing][1];
					int cx = Camera.viewX + 120 * 256;
					int cy = Camera.viewY + 161 * 256;
					int dist;
					// dist is forced to at least 1 so the divisions below cannot divide by zero.
					if ((dist = Geometry.distance(tx - cx >> 8, ty - cy >> 8)) == 0) dist = 1;
					// The look-ahead jumps to six times the player's speed once the player stays
					// in state 1 for two frames with no facing change.
					if (lookAhead == 0 && lastPlayerState == 1 && Player.player.state == 1)
						lookAhead = Player.player.speed * 6;
					// The two offsets move the view centre lookAhead pixels toward the target.
					// The target delta is in 1/256 units, and dist is in pixels.
					int dx = lookAhead * (tx - cx) / dist;
					int dy = lookAhead * (ty - cy) / dist;
					if (lookAhead < dist) Camera.scrollTo(cx + dx, cy + dy);
					else Camera.scrollTo(tx, ty);
					lookAhead++;
				}
				lastPlayerState = Player.player.state;
			}
		} else if (mode == 1 && followedActor != null) {
			// Mode 1 follows followedActor, reading screenX and screenY from whichever class the
			// actor is.
			Camera.scrollTo(Entity.isEntity(followedActor) ? ((Entity) followedActor).screenX : (Patroller.isPlaced(followedActor) ? ((Patroller) followedActor).screenX : ((Walker) followedActor).screenX),
					Entity.isEntity(followedActor) ? ((Entity) followedActor).screenY : (Patroller.isPlaced(followedActor) ? ((Patroller) followedActor).screenY : ((Walker) followedActor).screenY));
		}
		Camera.update();
	}

	/**
	 * Explosion at (x, y) in 8.8 with radius reach in pixels. range and side also serve as the
	 * sheet and animation of the explosion sprite, and side 1 also damages static cells. It pushes
	 * the player and allies, damages entities, counts kills for the multi-kill and multi-destroy
	 * counters, chains into unexploded type-15 items in gameMode 1, and ends with sound 41.
	 */
	public static void applyBlast(int x, int y, int range, int side, int reach, int power, byte slotIndex) {
		int i;
		createSprite(x, y, range, side);
		if (gameMode == 1) {
			// The player's push is power halved, or quartered while sprinting.
			if (Geometry.distance(player.screenX - x, player.screenY - y) >> 8 < reach)
				player.push(power >> (player.sprinting ? 2 : 1));
		}
		// Allies take half the power in gameModes 1 and 3.
		if (gameMode == 1 || gameMode == 3)
			for (i = 0; i < Player.allyCount; i++)
				if (Geometry.distance(Player.allies[i].screenX - x, Player.allies[i].screenY - y) >> 8 < reach)
					Player.allies[i].push(power >> 1);

		Entity e;
		int kills = 0;
		for (i = 0; i < Player.entityCount; i++) {
			e = Player.entities[i];
			// Entities in states 1 and 17 are ignored. Distances are 8.8 values shifted down to
			// pixels before comparing with reach.
			if (e.state != 1 && e.state != 17) {
				if (Geometry.distance(e.screenX - x, e.screenY - y) >> 8 < reach) {
					if (range == 9) Walker.blasted = true;
					e.damage(power, x, y);
					// Every entity whose hp is at or below 0 after the hit counts as a kill.
					// checkAchievements is set only when more than one entity dies in a single blast.
					if (e.hp <= 0) kills++;
				}
			}
		}
		// Slot 1 blasts add to multiKills and slot 3 to multiDestroys. Slot 0 only damages.
		if (slotIndex == 1) {
			multiKills += kills;
			checkAchievements = kills > 1;
		} else if (slotIndex == 3) {
			multiDestroys += kills;
			checkAchievements = kills > 1;
		}
		if (gameMode == 1) {
			ObjectState o;
			for (i = 0; i < Player.objectCount; i++) {
				o = Player.items[i];
				// values[1] is set to 1 before the recursive blast, so the same item cannot set
				// itself off again.
				if (o.type == 15 && o.values[1] != 1) {
					if (Geometry.distance(((Monster) o).screenX - x, ((Monster) o).screenY - y) >> 8 < reach) {
						o.values[1] = 1;
						applyBlast(((Monster) o).screenX, ((Monster) o).screenY, 9, Geometry.random(1), 106, power, (byte) 0);
					}
				}
			}
		}
		// The cell search covers a square of side 4 * reach centred on the blast. Pass 0 finds
		// type-0 cells and pass 1 the others.
		if (side == 1) {
			int[] hitCells = new int[90];
			int hitCellCount = 0;
			for (int pass = 0; pass < 2; pass++) {
				// resetRange takes pixel coordinates, so x and y are shifted down from 8.8.
				resetRange((x >> 8) - (reach << 1), (y >> 8) - (reach << 1), reach << 2, reach << 2);
				beginSearch(pass == 0);
				for (int k = 0; k < Player.candidateCount; k++) {
					int entry = Player.candidateEntries[k];
					int layer = Player.cellInfo[entry] & 0xFF;
					int tile = (Player.cellInfo[entry] >> 8) & 0xFF;
					int rot = (Player.cellInfo[entry] >> 16) & 0xFF;
					int xi = Player.cellPacked[entry] & 0xFFFF;
					int yi = (Player.cellPacked[entry] >> 16) & 0xFFFF;
					// Cells on a type-3 grid square get flag 0x10, which hides them, and are
					// queued as flood points for after both passes. The hitCells array has room
					// for 45.
					if (Effects.getCell(xi, yi) == 3) {
						int[] rect = Player.layers[layer].measure(tile, xi, yi, rot);
						if (Geometry.boxMeetsCircle(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1], x >> 8, y >> 8, reach)) {
							setFlagBits(entry, 0x10);
							hitCells[hitCellCount << 1] = xi;
							hitCells[(hitCellCount << 1) + 1] = yi;
							hitCellCount++;
							Effects.viewReset = true;
						}
					} else {
						// Other cells are hit only if they have a destroyedPoses entry and no 0x20
						// flag yet. They become flag 0x40, or 0x20 with a type-105 object when the
						// record defers.
						int idx = findTableIndex(layer, tile);
						if ((rot & 0x20) == 0 && idx != -1) {
							int[] rect = Player.layers[layer].measure(tile, xi, yi, rot);
							if (Geometry.boxMeetsCircle(rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1], x >> 8, y >> 8, reach)) {
								// destroyedPoses holds 4 ints per entry. When element 3 is 1, the hit is
								// deferred to a type-105 object that carries all the blast
								// parameters.
								if (Player.destroyedPoses[(idx << 2) + 3] == 1) {
									setFlagBits(entry, 0x20);
									ObjectState sprite = new ObjectState(105);
									sprite.values[0] = (short) xi;
									sprite.values[1] = (short) yi;
									sprite.values[2] = (short) range;
									sprite.values[3] = (short) side;
									sprite.values[5] = (short) reach;
									sprite.values[4] = (short) power;
									sprite.values[6] = (short) entry;
									sprite.values[7] = (short) tile;
									dynamicObjects.addElement(sprite);
								} else {
									setFlagBits(entry, 0x40);
									Effects.viewReset = true;
								}
								// Tile 0 of layer 14 also sets to state 2 every type-24 trigger
								// that meets a box of side reach centred on the blast.
								if (tile == 0 && layer == 14) {
									int d = reach >> 1;
									if (d <= 0) d = 1;
									byte[] box;
									(box = new byte[5])[0] = 2;
									box[1] = (byte) -d;
									box[2] = (byte) -d;
									box[3] = (byte) (d << 1);
									box[4] = (byte) (d << 1);
									for (int t = 0; t < triggerCount; t++)
										if (triggers[t].type == 24 && Geometry.hitTest(triggers[t].values[0], triggers[t].values[1], triggers[t].params, x >> 8, y >> 8, box))
											triggers[t].state = 2;
								}
							}
						}
					}
				}
			}
			// A square is flooded only if it is still type 3 after both passes.
			for (int k = 0; k < hitCellCount; k++) {
				if (Effects.getCell(hitCells[k << 1], hitCells[(k << 1) + 1]) == 3)
					addFloodCell(hitCells[k << 1], hitCells[(k << 1) + 1]);
			}
		}
		playSound(41);
	}

	/**
	 * May leave a health drop (state 6) or an ammo drop (state 0) near (x, y), an 8.8 position.
	 * This happens only in gameMode 1 and within 600 pixels of the player.
	 */
	public static void spawnDrop(int x, int y) {
		if (gameMode != 1) return;
		if (Geometry.distance(player.screenX - x, player.screenY - y) > 600 << 8) return;
		int roll = Geometry.random(100);
		int state = -1;
		long t = GameCanvas.now();
		// roll is 0 to 99. At health 50 or below there is a 50% chance. At 20 or below the second
		// branch adds 10 <= roll < 50, which makes 90% in total. Both branches share the 24000 gap on
		// lastHealthDrop.
		if (player.health <= 50 && roll >= 50 && t - lastHealthDrop > 24000) {
			state = 6;
			lastHealthDrop = t;
		} else if (player.health <= 20 && roll >= 10 && t - lastHealthDrop > 24000) {
			state = 6;
			lastHealthDrop = t;
		} else if (!Geometry.hasFlag(levelData[currentLevel][6], 2)) {
			// A slot on cooldown is considered only when roll >= 50 and the cooldown is at most half
			// of params[4]. The loop stops at the first slot that passes the checks, even if that
			// slot spawns nothing.
			for (int i = 0; i < player.slotCount; i++) {
				if (player.slotValues[i] != 0 && (player.slotValues[i] > player.slotItems[i].params[4] >> 1 || roll < 50))
					continue;
				if (player.slotItems[i].params[0] == 1) continue;
				if (t - lastAmmoDrop <= 24000) continue;
				// Only a slot whose item type is 0 yields an ammo drop. Other types stop the loop
				// without one.
				switch (player.slotItems[i].params[0]) {
					case 0:
						state = 0;
						lastAmmoDrop = t;
						break;
				}
				break;
			}
		}
		if (state == -1) return;
		// The drop goes to the first type-0xF cell searchRing finds within 50 rings. Columns are
		// scaled back by Effects.cellH and rows by Effects.cellW, the same way searchRing divided
		// them.
		int packed = searchRing(x >> 8, y >> 8, 50, 0xF);
		int xi = packed & 0xFF;
		int yi = packed >> 16;
		ObjectState drop = new Monster(25);
		drop.screenX = xi * Effects.cellH << 8;
		drop.screenY = yi * Effects.cellW << 8;
		drop.state = state;
		dynamicObjects.addElement(drop);
	}

	/**
	 * Adds a one-off effect of type 104 at an 8.8 position, using sheet and animation directly.
	 */
	public static Monster createSprite(int x, int y, int sheet, int animation) {
		Monster sprite = new Monster(104);
		sprite.screenX = x;
		sprite.screenY = y;
		sprite.body.sheet = sheet;
		sprite.body.flags |= 2048;
		sprite.body.setAnimation(animation);
		dynamicObjects.addElement(sprite);
		return sprite;
	}

	/**
	 * Alerts up to five visible units within radius pixels of (x, y) and points them at (lookX,
	 * lookY). Units in states 1 and 17 are passed over, and radius 0 alerts none.
	 */
	public static void alertNearby(int x, int y, int lookX, int lookY, int radius) {
		if (radius == 0) return;
		int alerted = 0;
		Entity e;
		for (int i = 0; i < visibleEnemyCount; i++) {
			e = entities[enemyOrder[i]];
			int ex = e.screenX >> 8;
			int ey = e.screenY >> 8;
			if (e.state == 1 || e.state == 17) continue;
			if (Geometry.distance(x - ex, y - ey) < radius) {
				alerted++;
				if (alerted > 5) return;//最多引发5个
				e.alert(lookX, lookY);
			}
		}
	}

	/**
	 * Gives point (x, y) in pixels to every idle barracks (state 0) within r pixels, unless its
	 * position lies inside a cell flagged 0x40. Visible units near the point are then alerted
	 * towards the player.
	 */
	public static void attackInRange(int x, int y, int r) {
		for (int i = 0; i < barracksCount; i++) {
			if (barracks[i].state != 0) continue;
			int cx = barracks[i].screenX >> 8;
			int cy = barracks[i].screenY >> 8;
			if (Geometry.distance(x - cx, y - cy) < r) {
				int exposed = 1;
				for (int pass = 0; pass < 2; pass++) {
					// beginSearch uses the rects left by the last resetRange call, which this
					// method does not set.
					beginSearch(pass == 0);
					if (exposed == 0) continue;
					for (int k = 0; k < candidateCount; k++) {
						int entry = candidateEntries[k];
						int layer = cellInfo[entry] & 0xFF;
						int tile = (cellInfo[entry] >> 8) & 0xFF;
						int rot = (cellInfo[entry] >> 16) & 0xFF;
						int xi = cellPacked[entry] & 0xFFFF;
						int yi = (cellPacked[entry] >> 16) & 0xFFFF;
						int[] rt = layers[layer].measure(tile, xi, yi, rot);
						if ((rot & 0x40) == 0) continue;
						// A barracks whose position lies inside a 0x40-flagged cell is not given the
						// target.
						if (cx >= rt[0] && cx <= rt[2] && cy >= rt[1] && cy <= rt[3]) {
							exposed = 0;
							break;
						}
					}
				}
				if (exposed != 0) barracks[i].setTarget(x, y);
			}
		}
		alertNearby(x, y, player.screenX >> 8, player.screenY >> 8, r);
	}

	/**
	 * Lobs a type-103 projectile from (bx, by) towards (tx, ty), with z as its starting height.
	 * kind 1 uses shorter steps and a lower value in ids[8]. The frame comes from
	 * prefixSum[speed].
	 */
	public static Monster createProjectile(int bx, int by, int tx, int ty, int z, int speed, int kind) {
		Monster proj = new Monster(103);
		proj.body.frame = prefixSum[speed];
		proj.params[0] = 3;
		proj.params[1] = 0;
		proj.params[3] = 1;
		proj.ids[0] = bx;
		proj.ids[1] = by;
		proj.ids[7] = z;
		proj.ids[4] = z;
		// The delta aims from the raised start point, by - z, to the target.
		proj.ids[2] = tx - bx;
		proj.ids[3] = ty - (by - z);
		int distance = Geometry.distance(proj.ids[2], proj.ids[3]);
		// Step count is the distance over 1500 (kind 1) or 3000, at least 1.
		proj.params[2] = (byte) (distance / (kind == 1 ? 1500 : 3000));
		if (proj.params[2] == 0) proj.params[2] = 1;
		// 240 * 3000 >> 8 is 2812 for kind 1, and 300 * 3000 >> 8 is 3515 otherwise.
		proj.ids[8] = (kind == 1 ? 240 : 300) * 3000 >> 8;
		proj.ids[5] = proj.ids[8];
		// Per-step change of ids[5]: twice ids[5] divided over the step count.
		proj.ids[6] = (proj.ids[5] << 1) / proj.params[2];

		proj.params[4] = (byte) kind;
		dynamicObjects.addElement(proj);
		return proj;
	}

	/**
	 * Returns the first item type in itemTypes whose params[0] matches, or null.
	 */
	public static ObjectState findItemType(int type) {
		for (int i = 0; i < Player.itemTypeCount; i++) {
			if (Player.itemTypes[i].params[0] == type) return Player.itemTypes[i];
		}
		return null;
	}

	/**
	 * Title screen used by modes 9 and 11: title font, text 33, a full-screen dimming run, frame
	 * 19 of layer 10 and text 216 wrapped to 240 pixels.
	 */
	private static void drawTitle(Painter p) {
		Log.setAsset(assetTable[4]);
		MenuScreen.drawTitle(33);
		drawTileRun(p, Integer.MIN_VALUE, 0, 0, 240, 322);

		layers[10].drawFrame(19, 120, 33 + Log.lineHeight(), 0);
		hudText = Log.loadString(216, hudText);
		wrapLines = Log.wrapText(hudText, wrapLines, 240, (short) 124);
		Log.drawSpan(hudText, wrapLines, 1, wrapLines[0], 120, 18, 17);
	}

	/**
	 * Letterbox and fade. While mode 1 or the forced letterbox holds, the bars grow by 3 per frame
	 * until at least 25. Otherwise, outside mode 3, fadeStep advances until it runs past
	 * fadeColors, after which no bars are drawn.
	 */
	private static void drawWipe(Painter p) {
		if (mode == 1 || letterboxForced) {
			if (letterboxHeight < 25) letterboxHeight += 3;
		} else if (mode == 3 || letterboxForced) {
		} else if (fadeStep < fadeColors.length) fadeStep++;

		if (fadeStep < fadeColors.length) {
			drawTileRun(p, fadeColors[fadeStep], 0, 0, 240, letterboxHeight);
			drawTileRun(p, fadeColors[fadeStep], 0, 322 - letterboxHeight, 240, 322);
		}
	}

	/**
	 * Draws only type-0 cells in the current query rects, sorted by key. It depends on the rects
	 * of the last resetRange call.
	 */
	public static void redrawVisible() {
		beginSearch(true);
		// Sorts candidateEntries by candidateKeys, so cells draw back to front. The last index is
		// passed, not the count.
		Geometry.sortIndices(candidateKeys, candidateEntries, candidateCount - 1);
		int candidate = 0;
		while (candidate < candidateCount) {
			drawSprite(candidateEntries[candidate]);
			candidate++;
		}
	}

	/**
	 * Draws the world for the current view. Static cells from the tree and dynamic objects are
	 * each sorted by key and then merged. A key is the type byte shifted up 16 with y below, so
	 * draw order is by type, then by y. A type-1 cell at y 200 has key 65736 and draws before an
	 * ally at y 210 with key 65746.
	 */
	private static void drawWorld(Painter p) {
		NavGrid.bind(p);
		//以取景区剪裁矩阵
		Player.resetRange(Camera.tileX, Camera.tileY, 240, 322);
		// false keeps every cell whose type byte is not 0, so type-0 cells are left to
		// redrawVisible.
		beginSearch(false);
		Geometry.sortIndices(candidateKeys, candidateEntries, candidateCount - 1);
		Geometry.buildRect(queryRect, Camera.tileX, Camera.tileY, 240, 322);
		// Dynamic objects are tested against the view widened by 100 pixels, to match resetRange.
		Geometry.copyGrown(pruneRect, queryRect, 100);
		pendingCount = 0;
		int q;
		if (gameMode == 1) {
			// The player is queued with key 1 << 16 | y, tag 1.
			if (Geometry.hasCell(pruneRect, Player.player.screenX >> 8, Player.player.screenY >> 8))
				addPending(0x0001, Player.packEntry(1, 0, Player.player.screenY >> 8));
			for (int i = 0; i < Player.hidingPlaceCount; i++) {
				q = i;
				ObjectState o = Player.hidingPlaces[q];
				int xi = o.screenX >> 8;
				int yi = o.screenY >> 8;
				if (Geometry.hasCell(pruneRect, xi, yi))
					addPending(0x40 | (q << 16), Player.packEntry(0, 0, yi));
			}
		}
		if (gameMode == 1 || gameMode == 3) {
			for (int i = 0; i < Player.allyCount; i++) {
				q = i;
				ObjectState o = Player.allies[q];
				int xi = o.screenX >> 8;
				int yi = o.screenY >> 8;
				if (Geometry.hasCell(pruneRect, xi, yi))
					addPending(0x10 | (q << 16), Player.packEntry(1, 0, yi));
			}
		}
		//绘制pickups
		for (int i = 0; i < Player.pickupCount; i++) {
			q = i;
			Monster o = Player.pickups[q];
			int xi = o.screenX >> 8;
			int yi = o.screenY >> 8;
			// Pickups are tested by their measured frame bounds rather than their position.
			Player.layers[o.body.sheet].measure(o.body.frame, xi, yi, 0);
			if (
					Geometry.intersects(Player.pruneRect, NavGrid.bounds)
			)
				addPending(0x80 | (q << 16), Player.packEntry(1, 0, yi));
		}
		// Enemies are queued by their entity index, not by their position in enemyOrder.
		for (int i = 0; i < Player.visibleEnemyCount; i++) {
			q = i;
			ObjectState o = Player.entities[Player.enemyOrder[q]];
			int xi = o.screenX >> 8;
			int yi = o.screenY >> 8;
			if (Geometry.hasCell(pruneRect, xi, yi))
				addPending(0x2 | (Player.enemyOrder[q] << 16), Player.packEntry(1, 0, yi));
		}
		//绘制effect
		for (int i = 0; i < Player.machineGunCount; i++) {
			q = i;
			ObjectState o = Player.machineGuns[q];
			int xi = o.screenX >> 8;
			int yi = o.screenY >> 8;
			if (Geometry.hasCell(pruneRect, xi, yi))
				addPending(0x20 | (q << 16), Player.packEntry(2, 0, yi));
		}
		// Drops sort with level 1 and effects and projectiles with level 2, so the latter draw
		// over same-row units.
		for (int i = 0; i < Player.dynamicObjects.size(); i++) {
			ObjectState o = (ObjectState) Player.dynamicObjects.elementAt(i);
			if (o.type == 103 || o.type == 104 || o.type == 25) {
				int xi = ((Monster) o).screenX >> 8;
				int yi = ((Monster) o).screenY >> 8;
				if (Geometry.hasCell(pruneRect, xi, yi))
					addPending(0x08 | (i << 16), Player.packEntry(o.type == 25 ? 1 : 2, 0, yi));
			}
		}
		//绘制items
		for (int i = 0; i < Player.objectCount; i++) {
			ObjectState o = Player.items[i];
			if (Monster.isTargetType(o)) {
				int xi = ((Monster) o).screenX >> 8;
				int yi = ((Monster) o).screenY >> 8;
				if (Geometry.hasCell(pruneRect, xi, yi))
					addPending(0x04 | (i << 16), Player.packEntry(1, 0, yi));
			}
		}
		// Sorting takes the last index, so an empty list passes -1.
		Geometry.sortIndices(pendingKeys, pendingEntries, pendingCount - 1);
		int candidate = 0;
		int pending = 0;
		// On equal keys the dynamic object draws first, since the test is strictly less.
		while (candidate < candidateCount && pending < pendingCount) {
			if (candidateKeys[candidate] < pendingKeys[pending]) {
				drawSprite(candidateEntries[candidate]);
				candidate++;
			} else {
				renderEntry(pending, p);
				pending++;
			}
		}
		while (candidate < candidateCount) {
			drawSprite(candidateEntries[candidate]);
			candidate++;
		}
		while (pending < pendingCount) {
			renderEntry(pending, p);
			pending++;
		}
	}

	/** Draw a single entity slot from the sorted render buffer. */
	private static void renderEntry(int idx, Painter g) {
		// The tag decides the pool and the high half the slot. An unknown tag draws nothing.
		int tag = pendingEntries[idx] & 0xFFFF;
		int slot = (pendingEntries[idx] >> 16) & 0xFFFF;
		switch (tag) {
			case 2:   entities[slot].draw(g);          break;
			case 16:  allies[slot].onEvent(g);          break;
			case 64:  hidingPlaces[slot].onEvent(g);    break;
			case 1:   player.onEvent(g);               break;
			case 32:  machineGuns[slot].onEvent(g);        break;
			case 4:   items[slot].onEvent(g);          break;
			case 8:   ((ObjectState) dynamicObjects.elementAt(slot)).onEvent(g); break;
			case 128: pickups[slot].onEvent(g);        break;
		}
	}

	/** Draw a single tile cell from the spatial-sorted list. */
	private static void drawSprite(int idx) {
		int x = cellPacked[idx] & 0xFFFF;
		int y = (cellPacked[idx] >> 16) & 0xFFFF;
		// Zoomed drawing doubles the offset from Camera.tileX and shifts it left by 120: a cell
		// 100 pixels right of tileX lands at 80.
		if (scopeZoomed) {
			x -= 120 - x + Camera.tileX;
			y -= 161 - y + Camera.tileY;
		}
		if (hasFlag80(idx)) {
/* Flag 0x80: drawn through the button that owns this cell */
			if ((cellInfo[idx] >> 16 & 0xFF & 0x10) != 0)
				return;
			// The cell is drawn by its button, which also advances one frame per draw.
			for (int b = 0; b < 12; b++) {
				if (animatedCells[b] == idx) {
					buttons[b].draw(NavGrid.painter, x, y);
					buttons[b].update();
					return;
				}
			}
			return;
		}
		int layer = cellInfo[idx] & 0xFF;
		int pose = cellInfo[idx] >> 8 & 0xFF;
		int flags = cellInfo[idx] >> 16 & 0xFF;
/* Flag 0x40: pose is taken from the lookup table */
		if ((flags & 0x40) != 0) {
			int slot = findTableIndex(layer, pose);
			if (slot != -1) {
				int cx = x - Camera.tileX;
				int cy = y - Camera.tileY;
				// destroyedPoses holds records of four ints: layer, pose, then the pose actually drawn
				// at offset 2.
				layers[layer].drawFrame(destroyedPoses[slot * 4 + 2], cx, cy, flags);
			}
			return;
		}
/* Flag 0x10: not drawn */
		if ((flags & 0x10) != 0)
			return;
		int cx = x - Camera.tileX;
		int cy = y - Camera.tileY;
		layers[layer].drawFrame(pose, cx, cy, flags);
	}

	/** Fill the screen area with color 0. */
	private static void renderBackdrop(Painter g) {
		g.setClip(0, 0, 240, 322);
		g.setColor(0);
		g.fillRect(0, 0, 240, 322);
	}

	/**
	 * Format a time value as MM:SS into a display buffer.
	 * @param frames total count to convert
	 * @param buf    output buffer (cleared before writing)
	 */
	public static void appendTime(int frames, ByteText buf) {
		buf.clear();
		int mins = frames / 60;
		int secs = frames % 60;
		if (mins < 10) buf.appendString("0");
		buf.appendInt(mins);
		buf.appendString(":");
		if (secs < 10) buf.appendString("0");
		buf.appendInt(secs);
	}

	private static boolean addFloodCell(int col, int row) {
		// floodX and floodY hold 64 points, and floodCount is not reset here.
		floodX[floodCount] = (short) col;
		floodY[floodCount] = (short) row;
		floodCount++;
		return floodFill(col, row);
	}

	/** Recursively convert connected cells of type 3 to type 15. */
	private static boolean floodFill(int col, int row) {
		boolean found = false;
		if (Effects.getCell(col, row) == 3) {
			Effects.setCell(col, row, 15);
			floodFill(col - Effects.cellW, row);
			floodFill(col + Effects.cellW, row);
			floodFill(col, row - Effects.cellH);
			floodFill(col, row + Effects.cellH);
			found = true;
		}
		return found;
	}

	/** Check whether the cell at world coordinates (x, y) has type 1. */
	public static boolean isPathCell(int x, int y) {
		return Effects.getCell(x, y) == 1;
	}

	/** Check whether the cell at world coordinates (x, y) has type 15. */
	public static boolean isExitCell(int x, int y) {
		return Effects.getCell(x, y) == 15;
	}

	// ───── tile attribute queries ─────
	/**
	 * Cast a ray from (startCol, startRow) toward (endCol, endRow),
	 * stopping at the first cell matching targetVal.
	 */
	private static int traceLine(int startCol, int startRow, int endCol, int endRow, int targetVal) {
		int col = startCol;
		int row = startRow;
		int dc = endCol - startCol;
		int dr = endRow - startRow;
		int sc, sr;
		if (dc > 0) { sc = 1; } else if (dc < 0) { sc = -1; } else { sc = 0; }
		if (dr > 0) { sr = 1; } else if (dr < 0) { sr = -1; } else { sr = 0; }
		// Cells are addressed as row * cellCols + col in the nibble grid and stepped by sc and
		// rowStride.
		int cellIdx = startRow * Effects.cellCols + startCol;
		int rowStride = Effects.cellCols * sr;
		int adc, adr;
		if (dc < 0) { adc = -dc; } else { adc = dc; }
		if (dr < 0) { adr = -dr; } else { adr = dr; }
		// Steps along the longer axis each iteration. The start cell and the end cell are both
		// tested. From (2, 5) to (6, 7) it visits (2,5), (3,5), (4,6), (5,6) and (6,7).
		if (adc > adr) {
			int err = adr - adc;
			while (Effects.getNibble(cellIdx) != targetVal) {
				if (col == endCol) return -1;
				if (err >= 0) { err -= adc; row += sr; cellIdx += rowStride; }
				col += sc;
				err += adr;
				cellIdx += sc;
			}
		} else {
			int err = adc - adr;
			while (Effects.getNibble(cellIdx) != targetVal) {
				if (row == endRow) return -1;
				if (err >= 0) { err -= adr; col += sc; cellIdx += sc; }
				row += sr;
				err += adc;
				cellIdx += rowStride;
			}
		}
		// Row in the high half and column in the low half. -1 means no match up to the end cell.
		return row << 16 | col;
	}

	/**
	 * Search near a point for a type-1 cell, then step from it away from (px, py)
	 * for a type-15 cell.
	 */
	public static int findAdjacentExit(int x, int y, int px, int py) {
		// The ring search starts three quarters of the way from (px, py) to (x, y): (3x + px) >>
		// 10 averages the 8.8 values and converts to pixels.
		int bestIdx = searchRing(x * 3 + px >> 10, y * 3 + py >> 10, 24, 1);
		if (bestIdx == -1) return -1;
		int tx = (px >> 8) / Effects.cellH;
		int ty = (py >> 8) / Effects.cellW;
		int srcRow = bestIdx >> 16;
		int srcCol = bestIdx & 0xFF;
		int sx, sy;
		// Stepping goes away from the player's cell on each axis, or stays on an axis that
		// matches.
		if (srcCol > tx) sx = 1; else if (srcCol < tx) sx = -1; else sx = 0;
		if (srcRow > ty) sy = 1; else if (srcRow < ty) sy = -1; else sy = 0;
		// Up to nine cells beyond the type-1 cell are tested for type 15.
		for (int i = 1; i < 10; i++) {
			int idx = (srcRow + sy * i) * Effects.cellCols + (srcCol + sx * i);
			if (Effects.getNibble(idx) == 15)
				return (srcRow + sy * i) << 16 | (srcCol + sx * i);
		}
		return -1;
	}

	/** Spiral ring search outward from (startX, startY) for a nibble type. */
	public static int searchRing(int startX, int startY, int ringSize, int targetType) {
		int col = startX / Effects.cellH;
		int row = startY / Effects.cellW;
		int step = -1;
		// Walks a growing square spiral: each ring tests a vertical leg then a horizontal leg of
		// ring - 1 cells, and the walk direction flips every ring.
		for (int ring = 1; ring < ringSize; ring++) {
			// t starts at 1, so the start cell is never tested. The first hit in scan order is
			// returned, and it need not be the nearest. Cells off the grid are not tested.
			for (int t = 1; t < ring; t++) {
				int cellIdx = (row + step * t) * Effects.cellCols + col;
				if (cellIdx >= 0 && col >= 0 && col < Effects.cellCols && cellIdx < Effects.cellCount && Effects.getNibble(cellIdx) == targetType)
					return col | (row + step * t) << 16;
				cellIdx = (row + step * (ring - 1)) * Effects.cellCols + (col + step * t);
				if (cellIdx >= 0 && col + step * t >= 0 && col + step * t < Effects.cellCols && cellIdx < Effects.cellCount
						&& Effects.getNibble(cellIdx) == targetType)
					return (row + step * (ring - 1)) << 16 | (col + step * t);
			}
			// The corner moves to the end of this ring's legs before the next ring.
			col += step * (ring - 1);
			row += step * (ring - 1);
			step = -step;
		}
		return -1;
	}

	/** Check whether a ray from (ax, ay) to (bx, by) is blocked by targetVal. */
	public static boolean lineBlocked(int ax, int ay, int bx, int by, int targetVal) {
		return traceLine(ax / Effects.cellH, ay / Effects.cellW,
				bx / Effects.cellH, by / Effects.cellW, targetVal) != -1;
	}

	/** Test on which side of the line through (ax, ay) in direction d the point (bx, by) lies. */
	public static boolean isAboveSlope(int ax, int ay, int d, int bx, int by) {
		// Sign test of the offset (bx - ax, by - ay) against direction d, using the x step
		// doubled.
		return cosTable[d] * (by - ay) >= -(dirDeltaX[d] << 1) * (bx - ax);
	}

	/** Test whether a ray from (ax, ay) to (bx, by) meets no type-0 cell. */
	public static boolean isClearPath(int ax, int ay, int bx, int by) {
		return traceLine(ax / Effects.cellH, ay / Effects.cellW,
				bx / Effects.cellH, by / Effects.cellW, 0) == -1;
	}

	/** Check whether a ray from (ax, ay) to (bx, by) meets a type-0 cell. */
	public static boolean isPathBlocked(int ax, int ay, int bx, int by) {
		return traceLine(ax / Effects.cellH, ay / Effects.cellW,
				bx / Effects.cellH, by / Effects.cellW, 0) != -1;
	}

	/** Attempt a diagonal wall slide along a cell ridge. */
	public static boolean moveAlongWall(int ax, int ay, int bx, int by, boolean isPlayer) {
		int sx = ax / Effects.cellH, sy = ay / Effects.cellW;
		int ex = bx / Effects.cellH, ey = by / Effects.cellW;
		// Finds the first type-1 cell on the ray. Without one no slide is possible.
		int hit = traceLine(sx, sy, ex, ey, 1);
		if (hit == -1) return false;
		int hx = hit & 0xFFFF, hy = hit >> 16 & 0xFFFF;
		// The hit must be within two cells of the start on at least one axis.
		if (Math.abs(hy - sy) > 2 && Math.abs(hx - sx) > 2) return false;
		// A clear column from the start row to the hit, or a clear row from the start column to
		// the hit, allows the slide. Only the player spawns the sprite, two rows above the hit.
		if (isStraightClear(hx, sy, hx, hy)) {
			if (isPlayer) createSprite(hx * Effects.cellH << 8, (hy - 2) * Effects.cellW << 8, 8, angleTable[directionIndex(ex, ey, sx, sy)]);
			return true;
		}
		if (isStraightClear(sx, hy, hx, hy)) {
			if (isPlayer) createSprite(hx * Effects.cellH << 8, (hy - 2) * Effects.cellW << 8, 8, angleTable[directionIndex(ex, ey, sx, sy)]);
			return true;
		}
		return false;
	}

	/** Check that every tile between (x1, y1) and (x2, y2) has type 1. */
	private static boolean isStraightClear(int x1, int y1, int x2, int y2) {
		// The swaps order both ranges, so the arguments may come in either direction.
		if (x1 > x2) { x1 ^= x2; x2 ^= x1; x1 ^= x2; }
		if (y1 > y2) { y1 ^= y2; y2 ^= y1; y1 ^= y2; }
		int cellIdx = y1 * Effects.cellCols + x1;
		if (x1 == x2) {
			for (int y = y1; y <= y2; y++, cellIdx += Effects.cellCols)
				if (Effects.getNibble(cellIdx) != 1) return false;
		} else {
			// Callers pass either a column (x1 == x2) or a row, and the row case uses only y1.
			// This loop tests x1 through x2 inclusive.
			while (x1++ <= x2) {
				if (Effects.getNibble(cellIdx++) != 1) return false;
			}
		}
		return true;
	}

	/** 8-direction index of the vector from (fromX, fromY) to (toX, toY). */
	private static int directionIndex(int toX, int toY, int fromX, int fromY) {
		return directionOf(toX - fromX, toY - fromY);
	}

	/** Check for path tiles in the immediate direction around the entity. */
	public static boolean hasNearbyFloor(int x, int y, int dir, boolean wide) {
		// wide scans a 5 by 5 block centred on the cell. Otherwise two cells are checked one
		// stride after another in direction dir.
		if (wide) {
			int col = (x / Effects.cellH) - 2;
			int row = (y / Effects.cellW) - 2;
			int cellIdx = row * Effects.cellCols + col;
			for (int r = 0; r <= 4; r++, cellIdx += Effects.cellCols) {
				for (int c = 0; c <= 4; c++) {
					if (cellIdx + c > 0 && cellIdx + c < Effects.cellCount
							&& Effects.getNibble(cellIdx + c) == 1)
						return true;
				}
			}
		} else {
			int col = x / Effects.cellH;
			int row = y / Effects.cellW;
			int cellIdx = row * Effects.cellCols + col;
			// stepX and stepY give the direction's cell step, folded into one index stride.
			int stride = stepX[dir] + stepY[dir] * Effects.cellCols;
			for (int r = 0; r < 2; r++) {
				cellIdx += stride;
				if (cellIdx > 0 && cellIdx < Effects.cellCount
						&& Effects.getNibble(cellIdx) == 1)
					return true;
			}
		}
		return false;
	}

	/** Packed row/column of the first type-0 cell on the ray from (ax, ay) to (bx, by), or -1. */
	public static int findBlockingCell(int ax, int ay, int bx, int by) {
		return traceLine(ax / Effects.cellH, ay / Effects.cellW,
				bx / Effects.cellH, by / Effects.cellW, 0);
	}

	/** Map a normalized direction vector to an 8-direction index (0–7). */
	static int directionOf(int dx, int dy) {
		int dist = Geometry.distance(dx, dy);
		if (dist > 0) {
			// ratio is -dy * 256 / dist, so a negative dy (up the screen) is positive. 0 means
			// smaller y, 4 larger y, 2 positive x and 6 negative x, and 1, 3, 5 and 7 lie between.
			// A zero vector, or dx 0 with a ratio inside the side bands, returns 0.
			int ratio = (-dy << 8) / dist;
			if (ratio < 97 && ratio > -97 && dx > 0)  return 2;
			if (ratio < 97 && ratio > -97 && dx < 0)   return 6;
			if (ratio <= -237) return 4;
			if (ratio >= 237)  return 0;
			if (ratio >= 97 && ratio < 237 && dx > 0)  return 1;
			if (ratio >= 97 && ratio < 237 && dx < 0)  return 7;
			if (ratio <= -97 && ratio > -237 && dx > 0) return 3;
			if (ratio <= -97 && ratio > -237 && dx < 0) return 5;
		}
		return 0;
	}

	/** Map a normalized direction vector to a 16-direction index (0–15). */
	static int directionOf16(int dx, int dy) {
		int dist = Geometry.distance(dx, dy);
		if (dist > 0) {
			// Same scheme as directionOf with 16 bands: 0 is towards smaller y, 4 positive x, 8
			// larger y, 12 negative x, numbered clockwise.
			int ratio = (-dy << 8) / dist;
			if (ratio > -49 && ratio < 49 && dx > 0)    return 4;
			if (ratio > -49 && ratio < 49 && dx < 0)    return 12;
			if (ratio <= -250) return 8;
			if (ratio >= 250)  return 0;
			if (ratio >= 49 && ratio < 140 && dx > 0)    return 3;
			if (ratio >= 140 && ratio < 212 && dx > 0)   return 2;
			if (ratio >= 212 && ratio < 250 && dx > 0)   return 1;
			if (ratio >= 49 && ratio < 140 && dx < 0)    return 13;
			if (ratio >= 140 && ratio < 212 && dx < 0)   return 14;
			if (ratio >= 212 && ratio < 250 && dx < 0)   return 15;
			if (ratio <= -49 && ratio > -140 && dx > 0) return 5;
			if (ratio <= -140 && ratio > -212 && dx > 0) return 6;
			if (ratio <= -212 && ratio > -250 && dx > 0)  return 7;
			if (ratio <= -49 && ratio > -140 && dx < 0)   return 11;
			if (ratio <= -140 && ratio > -212 && dx < 0)  return 10;
			if (ratio <= -212 && ratio > -250 && dx < 0)  return 9;
		}
		return 0;
	}

	/**
	 * Fill a w-by-h area with a single color by drawing a
	 * 1-pixel-tall strip image h times.
	 */
	static void drawTileRun(Painter g, int color, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) return;
		Geometry.fill(rowPixels, color);
		// All 240 entries of rowPixels are filled, whatever w is. A new one-row image is built on
		// every call and drawn once per row.
		ImageHolder tmp = Log.createImage(rowPixels, w, 1, 256);
		for (int r = 0; r < h; r++) {
			g.drawImage(tmp, x, y + r, 0);
		}
	}

	/**
	 * Build a kd-tree node over the entries start..end by partitioning them on the
	 * key selected by depth. Returns the node index.
	 */
	private static int sortByKey(int start, int end, int depth) {
		// Node layout: treeChildren holds left | right << 16, with 0 meaning leaf. This works
		// because the root is node 0 and is never a child. treeKeys holds key << 1 | axis for
		// inner nodes and entry index << 1 | axis for leaves, so node indices must fit in 16 bits,
		// and keys and entry indices must stay below 16384 to fit the short.
		int newIdx = treeNodeCount++;
		// A single entry, or the empty range when cellEntryCount is 0, becomes a leaf.
		if (end > start) {
			int hi = end;
			int mid = start + (end - start) / 2;
			int lo = start;
			int pivotPos = 0;
			// shift 0 reads the x half of cellPacked and 16 the y half. depth flips every level.
			int shift = depth << 4;
			// Each pass moves a pivot to hi, partitions around it, and narrows to the side
			// holding mid. It stops once the pivot lands on mid, so no entry left of mid has a
			// larger key.
			while (true) {
				// A random pivot keeps the expected partition cost low whatever the load order.
				swapEntries(hi, Geometry.randomRange(lo, hi));
				int pivotKey = cellPacked[hi] >> shift & 0xFFFF;
				pivotPos = lo;
				for (int i = lo; i < hi; i++) {
					if ((cellPacked[i] >> shift & 0xFFFF) <= pivotKey) {
						swapEntries(pivotPos, i);
						pivotPos++;
					}
				}
				swapEntries(pivotPos, hi);
				if (mid == pivotPos) break;
				if (mid < pivotPos) {
					hi = pivotPos - 1;
				} else {
					lo = pivotPos + 1;
				}
			}
			int median = pivotPos;
			int pivotKey = cellPacked[median] >> shift & 0xFFFF;
			// The median stays in the left range start..median. For entries 0 to 4, mid is 2, left
			// covers 0..2 and right covers 3..4, so the right range is never empty.
			int left = sortByKey(start, median, ~depth & 1);
			int right = sortByKey(median + 1, end, ~depth & 1);
			treeChildren[newIdx] = left + (right << 16);
			treeKeys[newIdx] = (short) ((pivotKey << 1) + depth);
		} else {
			// A leaf stores its entry index in place of a key.
			treeKeys[newIdx] = (short) ((start << 1) + depth);
			treeChildren[newIdx] = 0;
		}
		return newIdx;
	}

	/** Swap two entries across all parallel cell data arrays. */
	private static void swapEntries(int a, int b) {
		int tmp = cellPacked[a];
		cellPacked[a] = cellPacked[b];
		cellPacked[b] = tmp;
		tmp = cellInfo[a];
		cellInfo[a] = cellInfo[b];
		cellInfo[b] = tmp;
		short tmpShort = cellLoadIndex[a];
		cellLoadIndex[a] = cellLoadIndex[b];
		cellLoadIndex[b] = tmpShort;
		tmpShort = nodeOrder[a];
		nodeOrder[a] = nodeOrder[b];
		nodeOrder[b] = tmpShort;
	}

	/** Pack type and id into a single int, or return value directly when type==0. */
	private static int packEntry(int type, int value, int id) {
		return type == 0 ? value : (type << 16) | (id & 0xFFFF);
	}

	// ───── rect / range helpers ─────
	private static void addPending(int val, int entry) {
		if (pendingCount >= 50) return;
		pendingEntries[pendingCount] = val;
		pendingKeys[pendingCount] = entry;
		pendingCount++;
	}

	/** Set the query rect and its enlarged copy used by the kd-tree search. */
	static void resetRange(int x, int y, int w, int h) {
		// queryRect is the exact rect tested per entry. pruneRect, with a margin of 50 in mode 3 and
		// 100 otherwise, is used only for pruning tree nodes.
		Geometry.buildRect(queryRect, x, y, w, h);
		int margin = gameMode == 3 ? 50 : 100;
		Geometry.copyGrown(pruneRect, queryRect, margin);
	}

	/** Start the kd-tree query from the root node. */
	private static void beginSearch(boolean forward) {
		candidateCount = 0;
		forwardSearch = forward;
		searchRecurse(0, 0, 0, 268435455, 268435455);
	}

	/** Recursively traverse the kd-tree to find entries in the search box. */
	private static void searchRecurse(int node, int sx0, int sy0, int sx1, int sy1) {
		while (true) {
			// An inner node tests its left child by recursion and its right child by looping,
			// which keeps the recursion to one side.
			if (treeChildren[node] != 0) {
				int leftChild = treeChildren[node] & 0xFFFF;
				int rightChild = treeChildren[node] >> 16 & 0xFFFF;
				Geometry.setRect(nodeRect, sx0, sy0, sx1, sy1);
				if (checkSegment(node, true, nodeRect)) {
					// Pruning uses the widened box pruneRect. Exact overlap with queryRect is still
					// tested per entry in collectCandidate, which is why a whole contained subtree
					// can be taken without per-node tests.
					if (Geometry.containedIn(Geometry.result, pruneRect)) {
						collectLeaf(leftChild);
					} else if (Geometry.intersects(Geometry.result, pruneRect)) {
						searchRecurse(leftChild, Geometry.result[0], Geometry.result[1],
								Geometry.result[2], Geometry.result[3]);
					}
				}
				// The recursive call above overwrites nodeRect and Geometry.result, so the box is
				// set again before the right child is tested.
				Geometry.setRect(nodeRect, sx0, sy0, sx1, sy1);
				// The right side gets the same test against its own half of the box.
				if (checkSegment(node, false, nodeRect)) {
					if (Geometry.containedIn(Geometry.result, pruneRect)) {
						collectLeaf(rightChild);
					} else if (Geometry.intersects(Geometry.result, pruneRect)) {
						node = rightChild;
						sx0 = Geometry.result[0];
						sy0 = Geometry.result[1];
						sx1 = Geometry.result[2];
						sy1 = Geometry.result[3];
						continue;
					}
				}

			} else {
				// A leaf's treeKeys holds entry index << 1, so >> 1 gives the entry.
				if (checkEntry(treeKeys[node] >> 1, pruneRect)) {
					collectCandidate(treeKeys[node] >> 1);
				}
			}
			break;
		}
	}

	/** Check whether a kd-tree child node overlaps the search rect. */
	private static boolean checkSegment(int nodeIdx, boolean flag, int[] rect) {
		// dim 0 splits on x and 1 on y. flag true keeps the low part of rect up to the key and
		// false the high part from it, written to Geometry.result. A key outside rect on that axis
		// rejects the side.
		int dim = treeKeys[nodeIdx] & 1;
		int node = treeKeys[nodeIdx] >> 1;
		if (dim == 0) {
			if (node < rect[0] || node > rect[2]) return false;
			Geometry.setRect(Geometry.result, flag ? rect[0] : node, rect[1],
					flag ? node : rect[2], rect[3]);
			return true;
		}
		if (node < rect[1] || node > rect[3]) return false;
		Geometry.setRect(Geometry.result, rect[0], flag ? rect[1] : node,
				rect[2], flag ? node : rect[3]);
		return true;
	}

	/** Test whether a grid cell entry has flag 0x08 set. */
	private static boolean hasFlag8(int entryIdx) {
		return (cellInfo[entryIdx] >> 16 & 0xFF & 0x08) != 0;
	}

	/** Test whether a grid cell entry has flag 0x80 set. */
	private static boolean hasFlag80(int entryIdx) {
		return (cellInfo[entryIdx] >> 16 & 0xFF & 0x80) != 0;
	}

	/** Test whether an entry's sprite bounds overlap the given rect. */
	private static boolean checkEntry(int entryIdx, int[] rect) {
		int layer = cellInfo[entryIdx] & 0xFF;
		int cx = cellPacked[entryIdx] & 0xFFFF;
		int cy = cellPacked[entryIdx] >> 16 & 0xFFFF;
		int pose = cellInfo[entryIdx] >> 8 & 0xFF;
/* Flag 0x80: pose comes from the frame data of the owning button */
		if ((cellInfo[entryIdx] & 0x00800000) != 0) {
			for (int b = 0; b < 12; b++) {
				if (animatedCells[b] == entryIdx) {
					Button button = buttons[b];
					NavGrid sheet = layers[button.sheet];
					pose = sheet.frameData[sheet.frameOffsets[button.current] + button.frame];
					break;
				}
			}
		}
		int flags = cellInfo[entryIdx] >> 16 & 0xFF;
		// NavGrid.bounds is read right after measure for this entry, so these two calls must stay
		// in this order.
		layers[layer].measure(pose, cx, cy, flags);
		return Geometry.intersects(rect, NavGrid.bounds);
	}

	/** Depth-first collect all leaf entries under a node. */
	private static void collectLeaf(int node) {
		// Left subtrees recurse and right subtrees loop, so every leaf under node is collected.
		while (treeChildren[node] != 0) {
			int left = treeChildren[node] & 0xFFFF;
			int right = treeChildren[node] >> 16 & 0xFFFF;
			collectLeaf(left);
			node = right;
		}
		collectCandidate(treeKeys[node] >> 1);
	}

	/**
	 * Leaf callback during the search. Adds the entry to the candidate list
	 * if it overlaps the query rect, lacks flag 0x08 and its type byte matches
	 * the search mode.
	 */
	private static void collectCandidate(int entryIdx) {
		if (candidateCount >= 100) return;
		if (!checkEntry(entryIdx, queryRect)) return;
		if (hasFlag8(entryIdx)) return;
		int layer = cellInfo[entryIdx] >>> 24;
		if (forwardSearch && layer != 0) return;
		if (!forwardSearch && layer == 0) return;
		int slot = cellPacked[entryIdx] >> 16 & 0xFFFF;
		candidateEntries[candidateCount] = entryIdx;
		// A type-0 cell's key is its load index. Any other type's key is type << 16 | y, as
		// drawWorld's pending keys are built.
		candidateKeys[candidateCount] = packEntry(layer, cellLoadIndex[entryIdx], slot);
		candidateCount++;
	}

	/** Merge extra flag bits into a cell's flag byte. */
	public static void setFlagBits(int idx, int bits) {
		int flag = cellInfo[idx] >> 16 & 0xFF;
		flag |= bits;
		// Bits are OR-ed in, so existing flags stay and no flag is ever cleared here.
		cellInfo[idx] |= flag << 16;
	}

	/** Linear search destroyedPoses[] for a matching (layer, pose) pair. Returns slot index or -1. */
	private static int findTableIndex(int layer, int pose) {
		// Linear over length / 4 records, returning the first match.
		for (int i = 0; i < destroyedPoses.length >> 2; i++) {
			if (layer == destroyedPoses[i << 2] && pose == destroyedPoses[(i << 2) + 1]) return i;
		}
		return -1;
	}

	/**
	 * Advances one frame for the current screen. Start-up (0) and level loading (4) do one step
	 * per call. Play (1) dispatches on mode. Menu (2), moregames (3) and the prompt screens (5 to
	 * 9) mostly wait for input and call changeMode. Any exception ends the frame silently.
	 */
	public final void update(long time) {
		try {
			switch (currentScreen) {
				case 0:
					// Start-up loading, one step per frame
					if (loadStep >= 7) {
						changeMode(2);
						menu.changeState(1);
						return;
					}
					// loadStep 0 falls to default and only advances, so the first frame after
					// changeMode(0) loads nothing.
					switch (loadStep) {
						case 1:
							{
								// Title font goes to asset slot 4, small fonts to 5 and 6, menu
								// fonts to 7 and 8, large fonts to 9 and 10. Each pair shares one
								// metrics block.
								byte[] titleMetrics = DataReader.readBytes(27);
								titleFontImage = DataReader.loadImage(28);
								assetTable[4] = Log.load(titleFontImage, titleMetrics);
								addProgress(50000);
								byte[] smallMetrics = DataReader.readBytes(29);
								fontImages = DataReader.loadImages(30, new int[]{-1, 31});
								assetTable[5] = Log.load(fontImages[0], smallMetrics);
								assetTable[6] = Log.load(fontImages[1], smallMetrics);
								byte[] menuMetrics = DataReader.readBytes(32);
								menuFontImages = DataReader.loadImages(33, new int[]{-1, 34});
								assetTable[7] = Log.load(menuFontImages[0], menuMetrics);
								assetTable[8] = Log.load(menuFontImages[1], menuMetrics);
								addProgress(25000);
								byte[] largeMetrics = DataReader.readBytes(35);
								largeFontImages = DataReader.loadImages(36, new int[]{-1, 37});
								assetTable[9] = Log.load(largeFontImages[0], largeMetrics);
								assetTable[10] = Log.load(largeFontImages[1], largeMetrics);
								addProgress(25000);
								// At most 1024 bytes of the moregames resource are read. A read
								// error is only printed.
								byte[] moreGamesData = new byte[1024];
								try {
									InputStream in;
									(in = getClass().getResourceAsStream("/moregames")).read(moreGamesData);
									in.close();
								} catch (IOException ex) {
									ex.printStackTrace();
								}
								moreGames.writeBytes(moreGamesData);
								Object[] moreGamesFonts;
								(moreGamesFonts = new Object[5])[0] = assetTable[7];
								moreGamesFonts[2] = assetTable[8];
								moreGamesFonts[3] = assetTable[7];
								moreGamesFonts[4] = assetTable[0];
								moreGamesFonts[1] = assetTable[7];
								moreGames.writeObjects(moreGamesFonts);
								fontImages = null;
								loadStep++;
								addProgress(50000);
								break;
							}
						case 2:
							// Sounds 38 to 46 are loaded in one frame.
							for (int soundId = 38; soundId <= 46; soundId++) {
								soundPlayer.loadTrack(soundId);
							}
							loadStep++;
							addProgress(5000);
							break;
						case 3:
							try {
								// Each menu array is preceded by its length as a short.
								DataReader menuReader = new DataReader(47);
								MenuScreen.menuItems = Geometry.readArray(menuReader, menuReader.readShort(), null);
								MenuScreen.optionItems = Geometry.readArray(menuReader, menuReader.readShort(), null);
								MenuScreen.toggleItems = Geometry.readArray(menuReader, menuReader.readShort(), null);
								menuReader.close();
								DataReader.releaseCache();
								addProgress(50000);
								// Animation tables for Walker and Entity are read in the fixed
								// order of resource 48. The unassigned readArray calls skip tables
								// so later fields stay aligned.
								DataReader reader = new DataReader(48);
								Walker.idleFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.walkFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.runFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.crouchFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.proneFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.crawlFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.aimFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.shootFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.crouchShootFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.proneShootFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.reloadFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.throwFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.knifeFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.hitFrames = Geometry.readArray(reader, reader.readShort(), null);
								Geometry.readArray(reader, reader.readShort(), null);
								Walker.dieFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.deadFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.hideFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.unhideFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.climbFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.jumpFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.landFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.rollFrames = Geometry.readArray(reader, reader.readShort(), null);
								addProgress(50000);
								Walker.turnFrames = Geometry.readArray(reader, reader.readShort(), null);
								Geometry.readArray(reader, reader.readShort(), null);
								Walker.pickupFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.carryFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.dropFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.plantFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.defuseFrames = Geometry.readArray(reader, reader.readShort(), null);
								Geometry.readArray(reader, reader.readShort(), null);
								Walker.healFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.saluteFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.waveFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.victoryFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.surrenderFrames = Geometry.readArray(reader, reader.readShort(), null);
								Geometry.readArray(reader, reader.readShort(), null);
								Walker.mountFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.dismountFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.gunnerFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.swimFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.fallFrames = Geometry.readArray(reader, reader.readShort(), null);
								Walker.stunFrames = Geometry.readArray(reader, reader.readShort(), null);
								Entity.walkFrames = Geometry.readArray(reader, reader.readShort(), null);
								Entity.idleFrames = Geometry.readArray(reader, reader.readShort(), null);
								Entity.shootFrames = Geometry.readArray(reader, reader.readShort(), null);
								Entity.dieFrames = Geometry.readArray(reader, reader.readShort(), null);
								reader.close();
								DataReader.releaseCache();
							} catch (IOException ex) {
								ex.printStackTrace();
							}
							loadStep++;
							addProgress(5000);
							break;
						case 4:
							try {
								DataReader reader = new DataReader(49);
								// Resource 49 holds, in order, destroyedPoses, the script sets,
								// levelData and seven lookup arrays.
								destroyedPoses = Geometry.readArray(reader, reader.readShort(), null);
								int[][][] scripts = null;
								short scriptSetCount;
								// A script set count of 0 leaves levelScripts null.
								if ((scriptSetCount = reader.readShort()) > 0) {
									scripts = new int[scriptSetCount][][];
									for (int index = 0; index < scriptSetCount; index++) {
										scripts[index] = Geometry.readTable(reader, scripts[index]);
									}
								}
								levelScripts = scripts;
								levelData = Geometry.readTable(reader, null);
								prefixSum = Geometry.readArray(reader, reader.readShort(), null);
								angleTable = Geometry.readArray(reader, reader.readShort(), null);
								ChaserUnit.posTableX = Geometry.readArray(reader, reader.readShort(), null);
								ChaserUnit.posTableY = Geometry.readArray(reader, reader.readShort(), null);
								typeRanks = Geometry.readArray(reader, reader.readShort(), null);
								stepX = Geometry.readArray(reader, reader.readShort(), null);
								stepY = Geometry.readArray(reader, reader.readShort(), null);
								reader.close();
								DataReader.releaseCache();
								addProgress(50000);
								// 20 fixed achievements plus one per level
								achievementUnlocked = new boolean[achievementCount = 20 + levelData.length];
								achievementsShown = new boolean[achievementCount];
								achievementNew = new boolean[achievementCount];
								(achievementTextIds = new int[achievementCount])[0] = 28;
								achievementTextIds[1] = 29;
								achievementTextIds[2] = 30;
								achievementTextIds[3] = 31;
								achievementTextIds[4] = 32;
								achievementTextIds[5] = 33;
								achievementTextIds[6] = 34;
								achievementTextIds[7] = 35;
								achievementTextIds[8] = 36;
								achievementTextIds[9] = 37;
								achievementTextIds[10] = 38;
								achievementTextIds[11] = 44;
								achievementTextIds[12] = 45;
								achievementTextIds[13] = 46;
								achievementTextIds[14] = 39;
								achievementTextIds[15] = 40;
								achievementTextIds[16] = 41;
								achievementTextIds[17] = 42;
								achievementTextIds[18] = 43;
								achievementTextIds[19] = 290;
								// All per-level achievements, from index 20 on, share text 217.
								for (int index = 20; index < achievementCount; index++) {
									achievementTextIds[index] = 217;
								}
								// Record 2 is laid out in read order: achievementCount unlock
								// flags, achievementCount new flags, then headShots and
								// perfectLevels. The count depends on levelData.length, so a
								// record written with a different number of levels does not line
								// up. A record longer than the 1024-byte buffer throws in
								// arraycopy, and the catch below lets start-up go on without saved
								// progress. achievementsShown is not restored.
								if (!Log.recordMissing(2)) {
									byte[] saved;
									System.arraycopy(saved = Log.read(2), 0, buffer, 0, saved.length);
									bufferPos = 0;
									for (int index = 0; index < achievementCount; index++) {
										achievementUnlocked[index] = readBool();
									}
									for (int index = 0; index < achievementCount; index++) {
										achievementNew[index] = readBool();
									}
									headShots = readInt();
									perfectLevels = readInt();
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
							loadStep++;
							addProgress(50000);
							break;
						case 5:
							{
								Event created = new Event();
								scene = created;
								created.owner = this;
								// scene.flags gets 50 ints. saveState writes all of them, so
								// changing the length changes the record 1 layout.
								created.flags = new int[50];
								System.gc();
								addProgress(50000);
								loadStep++;
								break;
							}
						case 6:
							// The first frame of step 6 reads the model tables (startupModelIndex
							// -1). Each later frame loads one model of modelLists[0], and the step
							// ends after the last one.
							switch (startupModelIndex) {
								case -1:
									try {
										DataReader reader;
										modelTable = Geometry.readTable(reader = new DataReader(50), null);
										layoutRow = Geometry.readArray(reader, reader.readShort(), null);
										modelLists = Geometry.readTable(reader, null);
										reader.close();
										DataReader.releaseCache();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
									addProgress(50000);
									break;
								default:
									try {
										acquireModel(modelLists[0][startupModelIndex]);
										DataReader.releaseCache();
										addProgress(100000);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									break;
							}
							if (++startupModelIndex >= modelLists[0].length) {
								loadStep++;
							}
							break;
						default:
							loadStep++;
							break;
					}
					// The bar is forced full once every step ran, whatever addProgress summed to.
					if (loadStep >= 7) {
						loadProgress = 100;
						DataReader.releaseCache();
					}
					return;
				case 1:
					// The save notice runs down one per frame of play.
					if (saveNoticeTimer > 0) {
						saveNoticeTimer--;
					}
					frameStamp += 1L;
					// This method never lowers scanAge; computeVisibleObjects resets it, so the
					// scan runs again once 50 frames have passed since the last one.
					if (++scanAge >= 50) {
						computeVisibleObjects();
					}
					switch (mode) {
						case 0:
							checkAchievements = false;
							multiDestroys = 0;
							multiKills = 0;
							// The pad is hit-tested as x < 20 + bounds[2] and y above 304
							// minus its height, using the bounds left by the measure call
							// just above. Keep that call before these reads. The direction is
							// measured from the pad centre and offset by one, so 0 still means no
							// direction. A pointer outside the pad keeps the previous direction.
							if (clickPending) {
								layers[7].measure(29, 0, 0, 0);
								int padRight = 20 + NavGrid.bounds[2];
								int padTop = 304 - (NavGrid.bounds[3] - NavGrid.bounds[1]);
								if (clickX < padRight && clickY > padTop) {
									padDirection = directionOf(clickX - (20 + (NavGrid.bounds[2] >> 1)),
											clickY - (304 - (NavGrid.bounds[3] - NavGrid.bounds[1] >> 1))) + 1;
								}
							} else {
								padDirection = 0;
							}
							// On odd frames only updateGame and the view run, and on even frames
							// the full update follows.
							if (slowMotionTimer > 0) {
								slowMotionTimer--;
								// Only every other frame is simulated while slowed down
								if ((frameStamp & 1L) != 0L) {
									updateGame();
									Effects.updateView();
									return;
								}
							}
							// A command run by scene.update can leave the play screen, so play
							// continues only while currentScreen is still 1.
							scene.update();
							if (currentScreen == 1) {
								updateAll();
								if (gameMode == 2) {
									// Aiming cursor in 8.8 fixed point
									if (pointerDown) {
										aimX = clickX << 8;
										aimY = clickY << 8;
									}
									if (GameCanvas.isKeyHeld(32770)) {
										aimY += 2000;
									}
									if (GameCanvas.isKeyHeld(513)) {
										aimY -= 2000;
									}
									if (GameCanvas.isKeyHeld(8200)) {
										aimX += 2000;
									}
									if (GameCanvas.isKeyHeld(2052)) {
										aimX -= 2000;
									}
									// Clamps the cursor to the 240 by 322 view: 61440 and 82432
									// are 240 << 8 and 322 << 8.
									if (aimX >> 8 < 0) {
										aimX = 0;
									}
									if (aimY >> 8 < 0) {
										aimY = 0;
									}
									if (aimX >> 8 > 240) {
										aimX = 61440;
									}
									if (aimY >> 8 > 322) {
										aimY = 82432;
									}
									// Bombs are stored as (x, y, fuse) triples
									for (int bomb = 0; bomb <= lastBomb; bomb++) {
										if (bomb * 3 + 2 < bombs.length) {
											// A fuse reaches 0 once, eight frames after the drop,
											// and then rests at -1 so the blast is not repeated.
											if (--bombs[bomb * 3 + 2] == 0) {
												// Bombs blast with sheet 9 and animation 1, which
												// damages cells, and count as slot 3.
												applyBlast(bombs[bomb * 3], bombs[bomb * 3 + 1], 9, 1, bombReach, bombPower, (byte) 3);
												attackInRange(bombs[bomb * 3] >> 8, bombs[bomb * 3 + 1] >> 8, 100);
											}
											if (bombs[bomb * 3 + 2] < 0) {
												bombs[bomb * 3 + 2] = -1;
											}
										}
									}
									if (GameCanvas.wasPressed(4112) || fireRequested) {
										fireRequested = false;
										// Drops stop at maxBombs - 1 because lastBomb is raised
										// before each store. This matches the maxBombs - lastBomb
										// - 1 count paint shows.
										if (lastBomb < maxBombs - 1) {
											// Bomb position is the cursor plus Camera.viewX and
											// viewY, all in 8.8.
											bombs[3 * ++lastBomb] = Camera.viewX + aimX;
											bombs[3 * lastBomb + 1] = Camera.viewY + aimY;
											bombs[3 * lastBomb + 2] = 8;
											// Hits are decided when the bomb is dropped, not when
											// it explodes. Any target not in state 3 or 4 within
											// 20 px of the cursor is marked destroyed. updateObjectives
											// has no rule for kind 5, so the objective is left as it
											// is; the end of the flight path decides it.
											if (sensorXY != null) {
												for (int target = 0; target < sensorXY.length >> 1; target++) {
													if (targetStates[target] != 3 && targetStates[target] != 4 && Geometry.distance((aimX >> 8)
															- (targetXY[target << 1] - Camera.tileX),
															(aimY >> 8) - (targetXY[(target << 1) + 1] - Camera.tileY)) <= 20) {
														targetStates[target] = 3;
														targetsHit++;
														updateObjectives(5);
													}
												}
											}
										}
									}
									// Flight path nodes are (x, y, speed, script) quadruples
									if (flightNode < flightPath.length >> 2) {
										// flightNode must be at least 1 here, since the segment
										// runs from node flightNode - 1 to node flightNode.
										// Consecutive nodes must be at least one pixel apart, or
										// length is 0 and the divisions below throw.
										int dx = -(flightPath[flightNode - 1 << 2] - flightPath[4 * flightNode]);
										int dy = -(flightPath[(flightNode - 1 << 2) + 1] - flightPath[4 * flightNode + 1]);
										int length = Geometry.distance((flightPath[4 * (flightNode - 1)] >> 8) - (flightPath[4 * flightNode] >> 8),
												(flightPath[4 * (flightNode - 1) + 1] >> 8) - (flightPath[4 * flightNode + 1] >> 8));
										int speed;
										// speed * dx / length turns the 8.8 segment delta into a
										// step of speed pixels in 8.8. Nodes 100 pixels apart on x
										// at speed 2 give 2 * 25600 / 100 = 512, two pixels per
										// frame.
										int stepX = (speed = flightPath[4 * (flightNode - 1) + 2]) * dx / length;
										int stepY = speed * dy / length;
										// 30720 and 41216 are 120 << 8 and 161 << 8, turning the
										// view corner into its centre.
										int centerX = Camera.viewX + stepX + 30720;
										int centerY = Camera.viewY + stepY + 41216;
										Camera.snapTo(centerX, centerY);
										Camera.update();
										// A node counts as reached within speed << 4 pixels, which
										// is 32 at speed 2.
										if (Geometry.distance(flightPath[4 * flightNode] - centerX >> 8, flightPath[4 * flightNode + 1] - centerY >> 8) <= speed << 4) {
											if (flightPath[(flightNode << 2) + 3] != -1) {
												scene.start(flightPath[(flightNode << 2) + 3], -1);
											}
											if (++flightNode >= flightPath.length / 4) {
												// After the last node, the first kind-5 objective
												// becomes 2 when every target was hit and 3
												// otherwise.
												int found = -1;
												for (int index = 0; index < objectiveCount; index++) {
													if (objectives[index].kind == 5) {
														found = index;
														break;
													}
												}
												if (found != -1) {
													if (targetStates.length - targetsHit <= 0) {
														objectives[found].setState(2);
													} else {
														objectives[found].setState(3);
													}
												}
											}
										}
									}
									if (targetStates != null) {
										for (int target = 0; target < targetStates.length; target++) {
											// Target state 0 becomes 1 once the target's point is
											// inside the view. Its sensor then starts at a random
											// x on the bottom edge.
											if (targetStates[target] == 0) {
												if (targetXY[target << 1] - Camera.tileX > 0 && targetXY[target << 1] - Camera.tileX < 240
														&& targetXY[(target << 1) + 1] - Camera.tileY > 0
														&& targetXY[(target << 1) + 1] - Camera.tileY < 322) {
													targetStates[target] = 1;
													sensorXY[target << 1] = Geometry.random(240) << 8;
													sensorXY[(target << 1) + 1] = 82432;
												}
											} else if (targetStates[target] == 1) {
												int dx = -(sensorXY[target << 1] >> 8) + (targetXY[target << 1] - Camera.tileX);
												int dy = -(sensorXY[(target << 1) + 1] >> 8) + (targetXY[(target << 1) + 1] - Camera.tileY);
												int distance;
												int step;
												// The sensor covers half the remaining distance per
												// frame, never less than 5 pixels. Within 5 pixels
												// the target becomes state 2.
												if ((step = (distance = Geometry.distance(dx, dy)) / 2) < 5) {
													step = 5;
												}
												int moveX = step * dx / distance;
												int moveY = step * dy / distance;
												sensorXY[target << 1] += moveX << 8;
												sensorXY[(target << 1) + 1] += moveY << 8;
												if (Geometry.distance((sensorXY[target << 1] >> 8) - (targetXY[target << 1] - Camera.tileX),
														(sensorXY[(target << 1) + 1] >> 8) - (targetXY[(target << 1) + 1] - Camera.tileY)) < 5) {
													targetStates[target] = 2;
													sensorXY[target << 1] += targetXY[target << 1] - Camera.tileX;
													sensorXY[(target << 1) + 1] += targetXY[(target << 1) + 1] - Camera.tileY;
												}
											}
										}
									}
								}
								if (gameMode == 1 || gameMode == 3) {
									updateAllies();
								}
								// A positive dialogDelay counts down. Reaching 0 opens dialog type
								// 8 with texts 0 and 0 and returns it to -1.
								if (dialogDelay > 0) {
									dialogDelay--;
								} else if (dialogDelay == 0) {
									dialogDelay = -1;
									openDialog(0, 0, 8);
								}
								updateGame();
								Effects.updateView();
								tickTimer();
								// At most one achievement is awarded per frame
								if (checkAchievements) {
									// Mode 0 clears checkAchievements at the start of every frame.
									// A counter that passes two thresholds at once therefore earns
									// the second only when a later event sets the flag again.
									if (machineGunKills >= 1 && !achievementUnlocked[0]) {
										achievementUnlocked[0] = true;
										achievementNew[0] = true;
										lastAchievement = 0;
										saveAchievements();
										return;
									}
									if (machineGunKills >= 3 && !achievementUnlocked[1]) {
										achievementUnlocked[1] = true;
										achievementNew[1] = true;
										lastAchievement = 1;
										saveAchievements();
										return;
									}
									if (machineGunKills >= 5 && !achievementUnlocked[2]) {
										achievementUnlocked[2] = true;
										achievementNew[2] = true;
										lastAchievement = 2;
										saveAchievements();
										return;
									}
									if (machineGunKills >= 10 && !achievementUnlocked[3]) {
										achievementUnlocked[3] = true;
										achievementNew[3] = true;
										lastAchievement = 3;
										saveAchievements();
										return;
									}
									if (tint >= 1 && !achievementUnlocked[4]) {
										achievementUnlocked[4] = true;
										achievementNew[4] = true;
										lastAchievement = 4;
										saveAchievements();
										return;
									}
									if (tint >= 3 && !achievementUnlocked[5]) {
										achievementUnlocked[5] = true;
										achievementNew[5] = true;
										lastAchievement = 5;
										saveAchievements();
										return;
									}
									if (tint >= 5 && !achievementUnlocked[6]) {
										achievementUnlocked[6] = true;
										achievementNew[6] = true;
										lastAchievement = 6;
										saveAchievements();
										return;
									}
									if (tint >= 10 && !achievementUnlocked[7]) {
										achievementUnlocked[7] = true;
										achievementNew[7] = true;
										lastAchievement = 7;
										saveAchievements();
										return;
									}
									// Multi-kill tiers are tested highest first and also unlock
									// the lower ones, so jumping to 5 grants 8, 9 and 10 together.
									if (multiKills >= 5 && !achievementUnlocked[10]) {
										achievementUnlocked[10] = true;
										achievementUnlocked[9] = true;
										achievementUnlocked[8] = true;
										achievementNew[10] = true;
										achievementNew[9] = true;
										achievementNew[8] = true;
										lastAchievement = 10;
										saveAchievements();
										return;
									}
									if (multiKills >= 3 && !achievementUnlocked[9]) {
										achievementUnlocked[9] = true;
										achievementUnlocked[8] = true;
										achievementNew[9] = true;
										achievementNew[8] = true;
										lastAchievement = 9;
										saveAchievements();
										return;
									}
									if (multiKills >= 2 && !achievementUnlocked[8]) {
										achievementUnlocked[8] = true;
										achievementNew[8] = true;
										lastAchievement = 8;
										saveAchievements();
										return;
									}
									if (multiDestroys >= 5 && !achievementUnlocked[16]) {
										achievementUnlocked[16] = true;
										achievementUnlocked[15] = true;
										achievementNew[16] = true;
										achievementNew[15] = true;
										lastAchievement = 16;
										saveAchievements();
										return;
									}
									if (multiDestroys >= 3 && !achievementUnlocked[15]) {
										achievementUnlocked[15] = true;
										achievementNew[15] = true;
										lastAchievement = 15;
										saveAchievements();
										return;
									}
									// Head-shot tiers are also tested highest first but unlock
									// only their own index.
									if (headShots >= 10 && !achievementUnlocked[13]) {
										achievementUnlocked[13] = true;
										achievementNew[13] = true;
										lastAchievement = 13;
										saveAchievements();
										return;
									}
									if (headShots >= 5 && !achievementUnlocked[12]) {
										achievementUnlocked[12] = true;
										achievementNew[12] = true;
										lastAchievement = 12;
										saveAchievements();
										return;
									}
									if (headShots >= 3 && !achievementUnlocked[11]) {
										achievementUnlocked[11] = true;
										achievementNew[11] = true;
										lastAchievement = 11;
										saveAchievements();
										return;
									}
									if (volume >= 15 && !achievementUnlocked[14]) {
										achievementUnlocked[14] = true;
										achievementNew[14] = true;
										lastAchievement = 14;
										saveAchievements();
										return;
									}
									if (perfectLevels >= 3 && !achievementUnlocked[17]) {
										achievementUnlocked[17] = true;
										achievementNew[17] = true;
										lastAchievement = 17;
										saveAchievements();
										return;
									}
									if (perfectLevels >= 5 && !achievementUnlocked[18]) {
										achievementUnlocked[17] = true;
										achievementUnlocked[18] = true;
										achievementNew[17] = true;
										achievementNew[18] = true;
										lastAchievement = 18;
										saveAchievements();
										return;
									}
									// The per-level achievement 20 + currentLevel needs level flag
									// 8 and every type-11 item in state 3. On level 3 it unlocks
									// without the message.
									if (Geometry.hasFlag(levelData[currentLevel][6], 8) && !achievementUnlocked[20 + currentLevel]) {
										boolean remaining = false;
										for (int index = 0; index < objectCount; index++) {
											if (items[index].type == 11 && items[index].state != 3) {
												remaining = true;
											}
											if (remaining) {
												break;
											}
										}
										if (!remaining) {
											achievementUnlocked[20 + currentLevel] = true;
											achievementNew[20 + currentLevel] = true;
											if (currentLevel != 3) {
												lastAchievement = 20 + currentLevel;
											}
											saveAchievements();
											return;
										}
									}
								}
								checkAchievements = false;
								return;
							}
							break;
						case 1:
							// Mode 1 runs scripts, units and allies. It skips the gameMode 2 and 3
							// handling, dialogDelay and the achievement checks, and allows a
							// script skip.
							scene.update();
							if (skipScriptId != -1 && skipTargetScript != -1 && (GameCanvas.wasPressed(4144) || backFlag)) {
								backFlag = false;
								confirmFlag = false;
								Event queue = scene;
								int skippedScript = skipScriptId;
								// Every active event running skipScriptId is stopped, together
								// with the active events whose column 5 equals its column 4.
								// skipTargetScript then starts.
								for (int active = 0; active < queue.activeCount; active++) {
									if (queue.table[queue.activeList[active]][1] == skippedScript) {
										int group = queue.table[queue.activeList[active]][4];
										for (int other = 0; other < queue.activeCount; other++) {
											if (queue.table[queue.activeList[other]][5] == group) {
												queue.stop(other);
											}
										}
										queue.stop(active);
									}
								}
								scene.start(skipTargetScript, -1);
							}
							updateAll();
							updateAllies();
							Effects.updateView();
							tickTimer();
							return;
						case 2:
							// Mode 2 only waits for back, then returns to menu state 1.
							if (!GameCanvas.wasPressed(4144) && !backFlag) {
								break;
							}
							backFlag = false;
							confirmFlag = false;
							changeMode(2);
							menu.changeState(1);
							return;
						case 3:
							// Mode 3 animates the dialog. Confirm slides to mode 8, while back or
							// a released pointer closes the dialog.
							if (panel != null && panelType != 9 && panelType != 10) {
								panel.update();
							}
							if (panelType == 8 && panel.isFinished()) {
								selectionPanel.update();
							}
							if (confirmFlag) {
								confirmFlag = false;
								backFlag = false;
								defaultMode = mode;
								startReplay(8);
								return;
							}
							if (GameCanvas.wasPressed(4144) || backFlag) {
								backFlag = false;
								confirmFlag = false;
								exitRequested = true;
								// flagB sends the close to the result list (action 9) instead of
								// play (action 0).
								if (flagB) {
									flagB = false;
									applyMenuAction(9);
								} else {
									applyMenuAction(0);
								}
							}
							if (!GameCanvas.wasPressed(4112) && !consumePointerRelease()) {
								break;
							}
							exitRequested = true;
							if (flagB) {
								flagB = false;
								applyMenuAction(9);
								return;
							}
							applyMenuAction(0);
							return;
						case 4:
							followTarget();
							Effects.updateView();
							selectionPanel.update();
							// panelType 7 has no camera pan, so it closes straight to play.
							if (panelType == 7) {
								panel.update();
								if (confirmFlag) {
									confirmFlag = false;
									backFlag = false;
									defaultMode = mode;
									startReplay(8);
									return;
								}
								if (!GameCanvas.wasPressed(4144) && !backFlag && !consumePointerRelease()) {
									break;
								}
								backFlag = false;
								confirmFlag = false;
								applyMenuAction(0);
								return;
							}
							// While the pan is still running (cameraReturning 0), the message box
							// ticks whenever Camera.state is 0. After confirm (cameraReturning 1),
							// Camera.state 0 means the camera is back and play resumes.
							if (Camera.state == 0) {
								if (cameraReturning == 0) {
									panel.update();
								} else {
									applyMenuAction(0);
								}
							}
							if (confirmFlag) {
								confirmFlag = false;
								backFlag = false;
								defaultMode = mode;
								startReplay(8);
								return;
							}
							if (!GameCanvas.wasPressed(4144) && !backFlag && !consumePointerRelease()) {
								break;
							}
							backFlag = false;
							confirmFlag = false;
							// Back pans home at speed 4 to the point openPanel saved. The
							// Camera.state test above then ends the mode.
							Camera.scrollToWithSpeed(returnX, returnY, 4);
							cameraReturning = 1;
							return;
						case 6:
						case 7:
							// Until the slide finishes only the menu animates. nextMode is then
							// applied once, and afterwards the scene runs.
							if (!slideFinished) {
								menu.animateSlide();
								if (menu.slideDone) {
									slideFinished = true;
									if (mode == 7) {
										blink = true;
									}
									if (mode != nextMode && nextMode != -1) {
										if (nextMode == -4) {
											setState((byte) 1, true, true);
											return;
										}
										if (nextMode == -2) {
											setState((byte) 2, false, true);
											return;
										}
										if (nextMode == -3) {
											setState((byte) 3, true, true);
											return;
										}
										// The half-resolution flag is set for gameMode again
										// before the action, as resetLevel does.
										switch (gameMode) {
											case 1:
												NavGrid.setHalfRes(false);
												break;
											case 2:
											case 3:
												NavGrid.setHalfRes(true);
												break;
											default:
												break;
										}
										applyMenuAction(nextMode);
										return;
									}
								}
								break;
							}
							scene.update();
							break;
						case 9:
							// Mode 9 turns back and a released pointer into keyPressed(32) and
							// keyPressed(16), which handle the list.
							if (backFlag) {
								backFlag = false;
								confirmFlag = false;
								keyPressed(32);
								return;
							}
							if (consumePointerRelease()) {
								keyPressed(16);
								return;
							}
							break;
						case 10:
							// Back opens the result list. Confirm marks and unlocks the next level
							// for continuing and opens the menu.
							panel.update();
							if (!GameCanvas.wasPressed(4144) && !backFlag) {
								if (!GameCanvas.wasPressed(64) && !confirmFlag) {
									break;
								}
								backFlag = false;
								confirmFlag = false;
								continueLevel = currentLevel + 1;
								unlockedLevel = Math.max(currentLevel + 1, unlockedLevel);
								changeMode(2);
								menu.changeState(1);
								return;
							}
							backFlag = false;
							confirmFlag = false;
							applyMenuAction(9);
							return;
						case 11:
							if (consumePointerRelease()) {
								clearInput();
								// There are four entries per page, and (resultPage + 1) << 2 is the
								// first entry of the next page. With resultCount 10, resultPage goes 0,
								// 1, 2, and a release on resultPage 2 ends the credits because 12 is
								// not below 10.
								if (resultPage + 1 << 2 < resultCount) {
									resultPage++;
									return;
								}
								resultPage = 0;
								nextLevel();
								return;
							}
							break;
						case 12:
							// fadeStep counts frames down before the menu opens.
							if (fadeStep > 0) {
								fadeStep--;
								return;
							}
							menu.changeState(1);
							changeMode(2);
							return;
						default:
							break;
					}
					return;
				case 2:
					menu.update();
					return;
				case 3:
					// moreGames runs until it has nothing more, then the menu returns.
					// MenuScreen.countdown, set to 20 on entry, restarts sound 38 once when sound
					// is enabled.
					if (moreGames.hasMore()) {
						moreGames.flush();
					} else {
						changeMode(2);
					}
					if (MenuScreen.countdown > 0 && --MenuScreen.countdown == 0 && soundPlayer.isEnabled()) {
						soundPlayer.stop();
						playSound(38);
						MenuScreen.countdown = -1;
						return;
					}
					break;
				case 4:
					// Level loading, one step per frame
					if (loadPhase < 11) {
						try {
							switch (loadPhase) {
								case 0:
									{
										offscreenImage = null;
										System.gc();
										addProgress(50000);
										// Phase 0 resets the script engine and its flags, releases
										// old scripts, the tree and path nodes, and loads the
										// shared scripts (row 0) and this level's (row
										// currentLevel + 1).
										scene.currentIndex = 0;
										Event queue;
										(queue = scene).reset();
										if (queue.flags != null) {
											for (int index = 0; index < queue.flags.length; index++) {
												queue.flags[index] = 0;
											}
										}
										releaseResources();
										for (int index = 0; index < levelScripts[0].length; index++) {
											scene.load(levelScripts[0][index][0]);
										}
										int levelSlot = currentLevel + 1;
										if (levelScripts[levelSlot] != null) {
											for (int index = 0; index < levelScripts[levelSlot].length; index++) {
												scene.load(levelScripts[levelSlot][index][0]);
											}
										}
										DataReader.releaseCache();
										addProgress(150000);
										break;
									}
								case 1:
									// Phase 1 clears the cell arrays and buttons and allocates
									// every pool at its fixed capacity, with all counts back at 0.
									cellInfo = new int[1153];
									for (int index = 0; index < cellInfo.length; index++) {
										cellInfo[index] = 0;
									}
									cellPacked = new int[1153];
									for (int index = 0; index < cellInfo.length; index++) {
										cellPacked[index] = 0;
									}
									for (int index = 0; index < buttons.length; index++) {
										buttons[index] = null;
									}
									releaseObjectPools();
									cellEntryCount = 0;
									entities = new Entity[89];
									enemyOrder = new byte[25];
									entityCount = 0;
									floodCount = 0;
									entityTemplates = new ObjectState[14];
									itemTypes = new ObjectState[5];
									lootTypes = new ObjectState[5];
									itemTypeCount = 0;
									lootTypeCount = 0;
									triggers = new ObjectState[24];
									triggerCount = 0;
									barracks = new Monster[5];
									barracksCount = 0;
									hidingPlaces = new Monster[8];
									for (int index = 0; index < 8; index++) {
										hidingPlaces[index] = null;
									}
									hidingPlaceCount = 0;
									pickups = new Monster[8];
									for (int index = 0; index < 8; index++) {
										pickups[index] = null;
									}
									pickupCount = 0;
									machineGuns = new ChaserUnit[16];
									machineGunCount = 0;
									items = new ObjectState[16];
									allies = new Patroller[23];
									allyCount = 0;
									objectCount = 0;
									objectives = new Cell[8];
									objectiveCount = 0;
									currentObjective = -1;
									busy2 = false;
									dynamicObjects = new Vector();
									addProgress(50000);
									break;
								case 2:
									// Phase 2 drops the level-specific sprite sheets so the models
									// below reload for this gameMode.
									releaseLayers();
									addProgress(50000);
									break;
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
									{
										// Sprites are spread over five steps
										int budget = modelLists[gameMode].length / 5;
										// budget + 1 models load per phase because the test is
										// budget >= 0. With 12 models the budget is 2, so phases 3
										// to 6 load 3 each and phase 7 loads none.
										for (int index = spriteLoadCursor; index < modelLists[gameMode].length; index++) {
											if (budget >= 0) {
												spriteLoadCursor++;
												acquireModel(modelLists[gameMode][index]);
												addProgress(50000);
												DataReader.releaseCache();
												budget--;
											}
										}
										break;
									}
								case 8:
									// Phase 8 reads the common records of resource 271 before the
									// level's own, then the tile map and the grid.
									Effects.initLayout();
									loadLevelData(271);
									DataReader.releaseCache();
									addProgress(50000);
									loadLevelData(levelData[currentLevel][2]);
									DataReader.releaseCache();
									addProgress(50000);
									Effects.loadTileMap(levelData[currentLevel][0]);
									DataReader.releaseCache();
									addProgress(50000);
									Effects.loadGrid(levelData[currentLevel][1]);
									DataReader.releaseCache();
									addProgress(50000);
									// Enemies are bound to structures only here, because
									// searchRing needs the cell grid loaded just above.
									for (int index = 0; index < entityCount; index++) {
										entities[index].assignStructure(searchRing(entities[index].screenX >> 8,
												entities[index].screenY >> 8, entities[index].range,
												entities[index].kind));
									}
									System.out.println(new StringBuffer().append("currentLevel : ").append(currentLevel)
											.toString());
									System.out.println(new StringBuffer().append("numStaticDecorators : ").append(cellEntryCount)
											.toString());
									System.out.println(new StringBuffer().append("numEnemies : ").append(entityCount).toString());
									System.out.println(new StringBuffer().append("numBarracks : ").append(barracksCount).toString());
									System.out.println(new StringBuffer().append("numMachineguns : ").append(machineGunCount)
											.toString());
									System.out.println(new StringBuffer().append("numHidingPlaces : ").append(hidingPlaceCount)
											.toString());
									System.out.println(new StringBuffer().append("numTriggers : ").append(triggerCount).toString());
									System.out.println(new StringBuffer().append("numEntities : ").append(objectCount)
											.toString());
									System.out.println(new StringBuffer().append("numObjectives : ").append(objectiveCount)
											.toString());
									System.out.println(new StringBuffer().append("numAllies : ").append(allyCount).toString());
									System.out.println(new StringBuffer().append("numCrateClasses : ").append(lootTypeCount)
											.toString());
									System.out.println(new StringBuffer().append("levelType : ").append(levelType).toString());
									// levelType 1 puts layers 6 and 1 on palette 1. Layer 16 stays
									// on palette 0 either way.
									if (levelType == 1) {
										layers[6].setPalette(1);
										layers[1].setPalette(1);
										layers[16].setPalette(0);
										break;
									}
									layers[6].setPalette(0);
									layers[1].setPalette(0);
									layers[16].setPalette(0);
									break;
								case 9:
									// Phase 9 sizes the path finder to the loaded grid and builds
									// the view.
									PathFinder.setMapSize(Effects.cellCols, Effects.cellRows);
									Effects.initView();
									break;
								case 10:
									// Phase 10 records the loaded unit count before loadState.
									// gameMode 2 drops any restored camera limits, and gameMode 3
									// gets the offscreen buffer paint draws into.
									initialEnemyCount = entityCount;
									loadState();
									if (gameMode == 2) {
										cameraMaxY = -1;
										cameraMinX = -1;
										cameraMinY = -1;
										cameraMaxX = -1;
									}
									if (gameMode == 3) {
										offscreenImage = Log.createImage(240, 322);
									}
									break;
								default:
									break;
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						// An IOException still advances the phase, so loading goes on past a
						// missing resource.
						loadPhase++;
						System.gc();
						return;
					}
					// After the last step, the level waits here each frame until skipBriefing is set,
					// then starts.
					if (skipBriefing) {
						Camera.state = 0;
						resetLevel();
					}
					break;
				case 5:
					// Confirm disables sound, back enables it, and both go to the splash screen 6.
					if (confirmFlag || GameCanvas.isKeyHeld(524352)) {
						confirmFlag = false;
						soundPlayer.setEnabled(false);
						changeMode(6);
						promptTime = time;
					}
					if (!backFlag && !GameCanvas.isKeyHeld(4144)) {
						break;
					}
					backFlag = false;
					soundPlayer.setEnabled(true);
					changeMode(6);
					promptTime = time;
					return;
				case 6:
					// The splash shows for 2.5 seconds from promptTime, then start-up loading
					// begins.
					if (time - promptTime > 2500L) {
						changeMode(0);
					}
					Thread.sleep(10L);
					return;
				case 7:
					// Confirm returns to the menu, and back calls SDKMIDlet.c().
					if (confirmFlag || GameCanvas.isKeyHeld(524352)) {
						confirmFlag = false;
						changeMode(2);
					}
					if (!backFlag && !GameCanvas.isKeyHeld(4144)) {
						break;
					}
					backFlag = false;
					SDKMIDlet.c();
					return;
				case 8:
					if (confirmFlag || GameCanvas.isKeyHeld(524352)) {
						confirmFlag = false;
						changeMode(2);
					}
					if (!backFlag && !GameCanvas.isKeyHeld(4144)) {
						break;
					}
					// Back clears every new-achievement mark, saves them, and enters the level for
					// menu.subMode.
					for (int index = 0; index < achievementCount; index++) {
						achievementNew[index] = false;
					}
					saveAchievements();
					backFlag = false;
					menu.enterLevel(menu.subMode);
					return;
				case 9:
					{
						// The keys move the choice with wraparound. A drag picks the line under
						// the pointer when it falls inside the list.
						if (GameCanvas.wasPressed(513)) {
							if (--languageIndex < 0) {
								languageIndex = languageCount - 1;
							}
						} else if (GameCanvas.wasPressed(32770)) {
							languageIndex = (languageIndex + 1) % languageCount;
						}
						int lineHeight = Log.lineHeight();
						int listTop = 161 - (lineHeight * languageCount >> 1);
						int dragY;
						if ((dragY = getDragY()) != -1) {
							int previous = languageIndex;
							if ((languageIndex = (dragY - listTop) / lineHeight) < 0 || languageIndex >= languageCount) {
								languageIndex = previous;
							}
						}
						if (!backFlag && !GameCanvas.isKeyHeld(4144)) {
							break;
						}
						backFlag = false;
						confirmFlag = false;
						Log.select(languageIndex);
						saveSettings();
						changeMode(5);
						return;
					}
				default:
					break;
			}
			return;
		} catch (Exception ex) {
			return;
		}
	}

	/**
	 * Switches the level to rule set newState and starts reloading it on screen 4. With
	 * saveAndResume the current state is first written to record 1, and load phase 10 restores it
	 * under the new rules.
	 */
	public static void setState(byte newState, boolean saveAndResume, boolean noBriefing) {
		if (saveAndResume) {
			saveState();
		}

		// Effects flags start from the gameMode 1 setting and are narrowed per mode below.
		Effects.bufferedDraw = true;
		Effects.wrapView = false;
		Effects.blendEnabled = true;

		// Handle transition from state 3 to other states
		if (gameMode == 3 && cameraMaxX != -1) {
			// Leaving state 3 doubles the camera limits back up. This must run before
			// gameMode is overwritten, since it tests the old state. Going from 3 to 3 doubles and
			// then halves, so the values come back unchanged.
			cameraMaxY <<= 1;
			cameraMinX <<= 1;
			cameraMaxX <<= 1;
			cameraMinY <<= 1;
		}

		gameMode = newState;

		switch (newState) {
			case 2:
				Effects.blendEnabled = false;
				NavGrid.setHalfRes(true);
				break;
			case 3:
				Effects.bufferedDraw = false;
				Effects.wrapView = false;
				Effects.blendEnabled = false;
				NavGrid.setHalfRes(true);

				// State 3 works at half scale, so the camera limits are halved to match. Odd
				// values round down, so 7 becomes 3 and doubles back to 6.
				if (cameraMaxX != -1) {
					cameraMaxY >>= 1;
					cameraMinX >>= 1;
					cameraMaxX >>= 1;
					cameraMinY >>= 1;
				}
				break;
			default:
				NavGrid.setHalfRes(false);
				break;
		}

		// setState always ends on the loading screen.
		skipBriefing = noBriefing;
		changeMode(4);
	}

	/**
	 * Halves every stored position for the half-scale modes 2 and 3: units and their waypoints,
	 * template params[9], allies with their speed and waypoints, cells, target-type items, machine
	 * guns and barracks. Running it twice on one load would quarter them.
	 */
	private static void halveScales() {
		for (int i = 0; i < entityCount; i++) {
			entities[i].screenX >>= 1;
			entities[i].screenY >>= 1;
			if (entities[i].waypoints != null) {
				int j = entities[i].waypoints.length;
				for (int k = 0; k < j >> 1; k++) {
					entities[i].waypoints[k << 1] >>= 1;
					entities[i].waypoints[(k << 1) + 1] >>= 1;
				}
			}

			// Units walking a path restart it from waypoint 0 after the halving.
			if (entities[i].state == 7) {
				entities[i].pathIndex = 0;
			}
		}

		for (int i = 0; i < entityTemplates.length; i++) {
			if (entityTemplates[i] != null) {
				entityTemplates[i].params[9] >>= 1;
			}
		}

		for (int i = 0; i < allyCount; i++) {
			allies[i].screenX >>= 1;
			allies[i].screenY >>= 1;
			allies[i].speed >>= 1;
			if (allies[i].waypoints != null) {
				int j = allies[i].waypoints.length;
				for (int k = 0; k < j >> 1; k++) {
					allies[i].waypoints[k << 1] >>= 1;
					allies[i].waypoints[(k << 1) + 1] >>= 1;
				}
			}
		}

		// Halve both 16-bit halves of each packed cell coordinate
		for (int i = 0; i < cellEntryCount; i++) {
			// x 300 and y 500, packed as 500 << 16 | 300, become 250 << 16 | 150.
			cellPacked[i] = cellPacked[i] >> 17 << 16 | (cellPacked[i] & 0xFFFF) >> 1;
		}

		for (int i = 0; i < objectCount; i++) {
			if (Monster.isTargetType(items[i])) {
				((Monster)items[i]).screenX >>= 1;
				((Monster)items[i]).screenY >>= 1;
			}
		}

		for (int i = 0; i < machineGunCount; i++) {
			machineGuns[i].screenX >>= 1;
			machineGuns[i].screenY >>= 1;
		}

		for (int i = 0; i < barracksCount; i++) {
			barracks[i].screenX >>= 1;
			barracks[i].screenY >>= 1;
		}
	}

	private static void layoutPanel(int type) {
		progressStep = 0;

		// Types 9 and 10 use a wider bar. The text wraps at panelBarWidth - 20, which is 200 here and 140
		// otherwise.
		if (type == 10 || type == 9) {
			panelBarWidth = 220;
		} else {
			panelBarWidth = 160;
		}

		// Height starts at 8 pixels of padding. A caption adds 4 plus one line, and the message
		// adds one line per wrapped line.
		panelBarHeight = 8;
		panelType = (byte)type;
		Log.setAsset(assetTable[0]);

		if (captionTextId != -1) {
			panelBarHeight += 4;
			panelBarHeight += Log.lineHeight();
		}

		if (messageTextId != -1) {
			hudText = Log.loadString(messageTextId, hudText);
			wrapLines = Log.wrapText(hudText, wrapLines, panelBarWidth - 20, (short)124);
			// The height grows by one line height for each wrapped line. wrapLines[0] is used as the
			// line count.
			panelBarHeight += wrapLines[0] * Log.lineHeight();
		}
	}

	/**
	 * This reuses panelBarWidth from the last layoutPanel call and leaves progressStep and panelType
	 * unchanged.
	 */
	public static void updateLayout() {
		panelBarHeight = 8;
		Log.setAsset(assetTable[0]);

		if (captionTextId != -1) {
			panelBarHeight += 4;
			panelBarHeight += Log.lineHeight();
		}

		if (messageTextId != -1) {
			hudText = Log.loadString(messageTextId, hudText);
			wrapLines = Log.wrapText(hudText, wrapLines, panelBarWidth - 20, (short)124);
			panelBarHeight += wrapLines[0] * Log.lineHeight();
		}
	}

	/**
	 * Switches currentScreen and does nothing when it is already newMode. It clears input, stops
	 * sound, marks sheet images for rebuild, cleans up the old screen and prepares the new one.
	 */
	public static void changeMode(int newMode) {
		if (currentScreen == newMode) {
			return;
		}

		Player.clearInput();
		GameCanvas.clearKeys(0);
		soundPlayer.stop();
		NavGrid.imagesBuilt = false;

		// Cleanup previous mode state
		switch (currentScreen) {
			case 0:
				loadProgress = 0;
				loadStep = 0;
				splashImage = null;
				DataReader.releaseCache();
				break;
			case 4:
				briefingPage = 0;
				break;
		}

		// Initialize new mode state
		switch (newMode) {
			case 0:
				// Screen 0 loads layer 13 from resources 25 and 26 once. releaseLayers never drops
				// it.
				if (layers[13] == null) {
					try {
						DataReader reader = new DataReader(25);
						NavGrid navGrid = new NavGrid(0, 13);
						navGrid.read(reader);
						reader.close();
						loadModelStream(navGrid, 26, 0);
						layers[13] = navGrid;
						DataReader.releaseCache();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				loadStep = 0;
				startupModelIndex = -1;
				break;
			case 1:
				Effects.viewReset = true;
				if (Effects.blendEnabled) {
					Effects.buildShadeRamps();
				}
				// Entering play restores the saved sub-state.
				mode = defaultMode;
				break;
			case 4:
				loadPhase = 0;
				spriteLoadCursor = 0;
				Log.setAsset(assetTable[0]);
				// The briefing is wrapped at 210 pixels into briefingLines, with element 0 the
				// line count.
				briefingText = Log.loadString(levelData[currentLevel][5], briefingText);
				if (briefingText != null) {
					briefingLines = Log.wrapText(briefingText, briefingLines, 210, (short)124);
				}
				break;
			case 2:
				// The menu slides in, and after 20 frames its sound restarts.
				menu.beginSlideIn();
				MenuScreen.countdown = 20;
				break;
			case 3:
				Log.selectFont(2);
				moreGames.writeString("mnu");
				MenuScreen.countdown = 20;
				break;
			case 6:
				splashImage = DataReader.loadImage(24);
				break;
		}

		// currentScreen changes last, so the cleanup switch above still sees the old screen.
		currentScreen = newMode;
	}

	/**
	 * Paints one frame for currentScreen. In gameMode 3 everything goes into offscreenImage, which
	 * is copied to the screen at the end so the scope can read its pixels. Any exception while
	 * drawing leaves the frame partly drawn.
	 */
	public final void paint(Painter painter) {
		Painter screen = painter;
		// while playing, the frame is drawn into an off-screen image first
		if (gameMode == 3 && offscreenImage != null) {
			painter = offscreenImage.getGraphics();
		}
		try {
			// Each frame starts black, and text and sprite drawing are bound to the chosen
			// painter.
			renderBackdrop(painter);
			Log.attach(painter);
			NavGrid.bind(painter);
			switch (currentScreen) {
				case 0:
					hudText = Log.loadString(9, hudText);
					NavGrid.pushScale(false);
					if (layers[13] != null) {
						layers[13].drawFrame(2, 0, 0, 0);
					}
					NavGrid.popScale();
					drawBar(painter, loadProgress);
					break;

				case 1:
					// scopeZoomed acts as a per-frame flag in this case and is cleared on entry and
					// on exit.
					scopeZoomed = false;
					// break scene leaves the remaining overlay steps but still reaches the reset
					// of scopeZoomed below.
					scene: {
						// Mode 9 draws the title and the item list from y 99.
						if (mode == 9) {
							NavGrid.pushScale(false);
							drawTitle(painter);
							menu.drawItemList(painter, 99, false);
							drawStatusBar();
							NavGrid.popScale();
						} else if (mode == 11) {
							NavGrid.pushScale(false);
							drawTitle(painter);
							int y = 99;
							// The first resultPage * 4 qualifying entries only raise count to
							// zero and are not drawn, and at most four are drawn. With
							// resultPage 1, entries one to four are passed over, five to eight
							// drawn, and the ninth ends the loop.
							int count = -(resultPage << 2);
							Log.setAsset(assetTable[0]);
							Log.setAsset(assetTable[0]);
							for (int i = 0; i < achievementCount; i++) {
								// This reads as new, or unlocked and not yet shown. achievementNew,
								// achievementsShown and achievementUnlocked need at least
								// achievementCount entries.
								if (achievementNew[i] || !achievementsShown[i] && achievementUnlocked[i]) {
									if (++count > 4) {
										break;
									}
									if (count > 0) {
										hudText = Log.loadString(achievementTextIds[i], hudText);
										messageBuffer.clear();
										messageBuffer.append(hudText);
										if (i >= 20) {
											// Per-level entries show only for levels with flag 8.
											// Entries 23 and 25 never show and use no place.
											// Entries 24 and 26 are skipped, still using a place,
											// until 23 and 25 are unlocked.
											if (!Geometry.hasFlag(levelData[i - 20][6], 8) || i == 23 || i == 25) {
												count--;
												continue;
											}
											if (i == 24 && !achievementUnlocked[23] || i == 26 && !achievementUnlocked[25]) {
												continue;
											}
											messageBuffer.appendString("\"");
											hudText = Log.loadString(levelData[i - 20][4], hudText);
											messageBuffer.append(hudText);
											messageBuffer.appendString("\"");
										}
										layers[10].drawFrame(9, 118, y, 0);
										// wrap fills wrapLines for a width of 180. Element 0 is read
										// as the line count, and lines start at index 1.
										wrapLines = Log.wrapText(messageBuffer, wrapLines, 180, (short) 124);
										Log.drawSpan(messageBuffer, wrapLines, 1, wrapLines[0], 50, y + 21 - 4, 6);
										// Each entry takes 43 pixels. contentHeight tells
										// pointerReleased where the list ends.
										y += 43;
										MenuScreen.contentHeight = y;
									}
								}
							}
							drawStatusBar();
							NavGrid.popScale();
						} else {
							painter.setClip(0, 0, 240, 322);
							Effects.drawViewWrapped(painter);
							NavGrid.bind(painter);
							Log.setAsset(assetTable[0]);
							switch (gameMode) {
								case 2:
									// gameMode 2 draws the world clipped vertically, then the bomb
									// HUD unless level flag 16 is set.
									NavGrid.clipVertical(true);
									drawWorld(painter);
									if (mode == 12) {
										drawTileRun(painter, -16777216 - fadeStep * 301989888, 0, 0, 240, 322);
										break scene;
									}
									if (!Geometry.hasFlag(levelData[currentLevel][6], 16)) {
										Painter g0 = painter;
										NavGrid.pushScale(false);
										layers[5].drawFrame(24, 120, 161, 3);
										NavGrid.popScale();
										// The angle readout is random between 567790 and 567990
										// each frame.
										int angle = Geometry.randomRange(567790, 567990);
										messageBuffer.clear();
										messageBuffer.appendString("ANG:");
										messageBuffer.appendInt(angle);
										Log.drawString(messageBuffer, 240, 0, 24);
										messageBuffer.clear();
										messageBuffer.appendString("GBU-28 : ");
										// Bombs left, matching the drop limit in update.
										messageBuffer.appendInt(maxBombs - lastBomb - 1);
										int lineH = Log.lineHeight();
										int width = Log.lineWidth(messageBuffer);
										int y = 298 - lineH;
										if (!hideRadar) {
											drawTileRun(g0, -864585865, 2, y, width + 4, lineH + 4);
											Log.drawString(messageBuffer, 4 + width / 2, y + 2, 17);
											if (targetStates != null) {
												messageBuffer.clear();
												hudText = Log.loadString(61, hudText);
												messageBuffer.append(hudText).appendString(" : ");
												// Targets not hit yet.
												messageBuffer.appendInt(targetStates.length - targetsHit);
												lineH = Log.lineHeight();
												int width2 = Log.lineWidth(messageBuffer);
												int x2 = 234 - width2;
												int y2 = 298 - lineH;
												drawTileRun(g0, -864585865, x2, y2, width2 + 4, lineH + 4);
												Log.drawString(messageBuffer, x2 + 2 + width2 / 2, y2 + 2, 17);
											}
										}
										// cursor coordinates and labels on the left side
										int row = 322 - (lineH << 2) - 6 >> 1;
										messageBuffer.clear();
										// The raw 8.8 aim values are printed.
										messageBuffer.appendInt(aimX);
										Log.drawString(messageBuffer, 0, row, 20);
										row += lineH + 2;
										messageBuffer.clear();
										messageBuffer.appendInt(aimY);
										Log.drawString(messageBuffer, 0, row, 20);
										row += lineH + 2;
										Log.drawString(readoutLabels[0], 0, row, 20);
										Log.drawString(readoutLabels[1], 0, row + (lineH + 2), 20);
										// letter column on the right side
										row = 322 - lineH * 9 - 10 - 54 >> 1;
										messageBuffer.clear();
										messageBuffer.appendString("N");
										Log.drawString(messageBuffer, 240, row, 24);
										row += lineH + 2;
										messageBuffer.clear();
										messageBuffer.appendString("T");
										Log.drawString(messageBuffer, 240, row, 24);
										row += lineH + 18;
										messageBuffer.clear();
										messageBuffer.appendString("S");
										Log.drawString(messageBuffer, 240, row, 24);
										row += lineH + 2;
										messageBuffer.clear();
										messageBuffer.appendString("F");
										Log.drawString(messageBuffer, 240, row, 24);
										row += lineH + 18;
										messageBuffer.clear();
										messageBuffer.appendString("O");
										Log.drawString(messageBuffer, 240, row, 24);
										row += lineH + 2;
										messageBuffer.clear();
										messageBuffer.appendString("Z");
										Log.drawString(messageBuffer, 240, row, 24);
										row += lineH + 18;
										messageBuffer.clear();
										messageBuffer.appendString("T");
										Log.drawString(messageBuffer, 240, row, 24);
										row += lineH + 2;
										messageBuffer.clear();
										messageBuffer.appendString("G");
										Log.drawString(messageBuffer, 240, row, 24);
										row += lineH + 2;
										messageBuffer.clear();
										messageBuffer.appendString("T");
										Log.drawString(messageBuffer, 240, row, 24);
										drawOverlay(g0);
									}
									drawWipe(painter);
									drawStatusBar();
									if (!hideRadar) {
										NavGrid.pushScale(false);
										// The cursor sprite goes at aim >> 8, in screen pixels.
										layers[5].drawFrame(25, aimX >> 8, aimY >> 8, 0);
										if (!Geometry.hasFlag(levelData[currentLevel][6], 16) && targetStates != null
												&& sensorXY != null) {
											// targetXY holds x,y pairs, one per targetStates entry.
											// sensorXY is in fixed point, while targetXY is in
											// world pixels and only needs the camera offset.
											for (int i = 0; i < sensorXY.length >> 1; i++) {
												if (targetStates[i] == 1) {
													layers[5].drawFrame(0, sensorXY[i << 1] >> 8, sensorXY[(i << 1) + 1] >> 8, 0);
												} else if (targetStates[i] == 2) {
													if (Geometry.distance((aimX >> 8) - (targetXY[i << 1] - Camera.tileX),
															(aimY >> 8) - (targetXY[(i << 1) + 1] - Camera.tileY)) > 20) {
														layers[5].drawFrame(22, targetXY[i << 1] - Camera.tileX, targetXY[(i << 1) + 1] - Camera.tileY, 0);
													} else {
														layers[5].drawFrame(23, targetXY[i << 1] - Camera.tileX, targetXY[(i << 1) + 1] - Camera.tileY, 0);
													}
												} else if (targetStates[i] == 3) {
													layers[5].drawFrame(1, targetXY[i << 1] - Camera.tileX, targetXY[(i << 1) + 1] - Camera.tileY, 0);
												}
											}
										}
										NavGrid.popScale();
									}
									break;

								case 3:
									// gameMode 3 draws its HUD only when the zoomed view was not
									// drawn this frame.
									NavGrid.clipVertical(true);
									drawWorld(painter);
									if (!scopeZoomed) {
										NavGrid.pushScale(false);
										drawWipe(painter);
										drawStatusBar();
										Painter g0 = painter;
										if (hudShown) {
											NavGrid.pushScale(false);
											if (timerEnabled && timerSeconds >= 0) {
												Object previousFont = Log.getFont();
												Log.setAsset(assetTable[4]);
												appendTime(timerSeconds, messageBuffer);
												Log.drawString(messageBuffer, 120, 0, 1);
												Log.setAsset(previousFont);
											}
											if (!Geometry.hasFlag(levelData[currentLevel][6], 4)) {
												// health bar of the active target
												layers[10].measure(42, 0, 0, 0);
												// The bar frame is right-aligned at x 240 and moved
												// up by bounds[1] so its top sits at y 0.
												layers[10].drawFrame(42, 240 - NavGrid.bounds[2], -NavGrid.bounds[1], 0);
												int barWidth = NavGrid.bounds[2] - NavGrid.bounds[0];
												int barY = NavGrid.bounds[3] - NavGrid.bounds[1];
												// barWidth 60, health 30 and maxHealth 120 give 15 filled
												// pixels, starting at the bar's left end against the
												// right screen edge. A null activeAlly or a zero
												// maxHealth throws here and ends the frame through the
												// catch.
												int filled = barWidth * activeAlly.health / activeAlly.maxHealth;
												if (activeAlly.state != 6) {
													g0.setColor(1175057);
													g0.fillRect(240 - barWidth, barY, filled, 10);
												}
											}
											layers[10].measure(41, 0, 0, 0);
											// Frame 41 sits at the left edge at y 249.
											// pointerPressed hit-tests the same frame to toggle
											// the scope.
											layers[10].drawFrame(41, 0 - NavGrid.bounds[0], 249, 0);
											drawOverlay(g0);
											NavGrid.popScale();
										}
										NavGrid.popScale();
									}
									break;

								default:
									// Kind 2 in mode 0 gets an aim cone: two lines from the player
									// to the coneA and coneB points for its facing, drawn before
									// the world.
									if (player.kind() == 2 && player.state != 8
											&& !player.hidden && !player.busy) {
										Painter g0 = painter;
										if (mode == 0) {
											int x = (player.screenX >> 8) - Camera.tileX;
											int y = (player.screenY >> 8) - Camera.tileY;
											layers[10].drawFrame(Walker.aimFrames[player.facing], x, y, 0);
											g0.setColor(10027008);
											g0.drawLine(x + coneAX[player.facing], y + coneAY[player.facing], x, y);
											g0.drawLine(x + coneBX[player.facing], y + coneBY[player.facing], x, y);
										}
									}
									for (int i = 0; i < visibleEnemyCount; i++) {
										Entity entity = entities[enemyOrder[i]];
										Painter g0 = painter;
										// Units in state 13 get frame 28 over their sprite.
										if (entity.state == 13) {
											entity.sprite.draw(g0, entity.screenX >> 8, entity.screenY >> 8);
											entity.sprite.drawFrame(g0, 28, entity.screenX >> 8, entity.screenY >> 8);
										}
									}
									// The world is drawn only when there is a player. Layer 1
									// puts the player beneath the world; any other layer puts it
									// on top.
									if (player != null) {
										if (player.layer == 1) {
											player.onEvent(painter);
											drawWorld(painter);
										} else {
											drawWorld(painter);
											player.onEvent(painter);
										}
									}
									// True only in mode 0, or mode 4 with panelType 7, and only
									// while hudShown is set; the second test rules out mode 1.
									if ((mode == 0 || mode == 4 && panelType == 7 || mode == 1) && mode != 1 && hudShown) {
										// measure must run before NavGrid.bounds is read,
										// because it leaves that frame's extents there and every
										// position that follows uses them.
										layers[7].measure(29, 0, 0, 0);
										// The pad frame follows padDirection: 29 for none, 30 to
										// 37 for directions 1 to 8.
										int weaponY = 304 - NavGrid.bounds[3];
										if (player.state != 13) {
											if (player.layer != 1) {
												switch (padDirection) {
													case 0:
														layers[7].drawFrame(29, 20, weaponY, 0);
														break;
													case 1:
														layers[7].drawFrame(30, 20, weaponY, 0);
														break;
													case 2:
														layers[7].drawFrame(31, 20, weaponY, 0);
														break;
													case 3:
														layers[7].drawFrame(32, 20, weaponY, 0);
														break;
													case 4:
														layers[7].drawFrame(33, 20, weaponY, 0);
														break;
													case 5:
														layers[7].drawFrame(34, 20, weaponY, 0);
														break;
													case 6:
														layers[7].drawFrame(35, 20, weaponY, 0);
														break;
													case 7:
														layers[7].drawFrame(36, 20, weaponY, 0);
														break;
													case 8:
														layers[7].drawFrame(37, 20, weaponY, 0);
														break;
													default:
														break;
												}
											}
											layers[7].measure(25, 0, 0, 0);
											// Fire button right-aligned at x 235 with its bottom
											// at 313. The second button sits 5 pixels above it.
											int buttonX = 235 - NavGrid.bounds[2];
											int buttonY = 313 - NavGrid.bounds[3];
											if (player.state != 8) {
												if (fireRequested) {
													layers[7].drawFrame(26, buttonX, buttonY, 0);
												} else {
													layers[7].drawFrame(25, buttonX, buttonY, 0);
												}
											}
											int upperButtonY = buttonY - 5 - NavGrid.bounds[3];
											if (downPending) {
												layers[7].drawFrame(28, buttonX, upperButtonY, 0);
											} else {
												layers[7].drawFrame(27, buttonX, upperButtonY, 0);
											}
										}
										layers[7].measure(0, 0, 0, 0);
										int iconHeight = NavGrid.bounds[3];
										short weaponType;
										int offsetY;
										boolean showIcon;
										// weaponType is -1 in state 8 and -3 when hidden, busy, in
										// state 13 or on a flag-2 level. Otherwise it is
										// hudValues[1].
										if (player.state == 8) {
											weaponType = -1;
											offsetY = iconHeight;
											showIcon = true;
										} else if (!player.hidden && !player.busy && player.state != 13
												&& !Geometry.hasFlag(levelData[currentLevel][6], 2)) {
											weaponType = hudValues[1];
											offsetY = iconHeight;
											// With slotSwitchPending set the icon blinks; it is hidden
											// whenever bit 1 of frameStamp is clear.
											showIcon = !(slotSwitchPending && (frameStamp & 2L) == 0L);
										} else {
											weaponType = -3;
											offsetY = iconHeight;
											showIcon = true;
										}
										int iconFrame = 0;
										int ammoFrame = -1;
										int barCount = 0;
										// Each type gets an icon frame, a column of barCount
										// frame-8 cells and an ammo frame. -3 and -1 show only an
										// icon.
										switch (weaponType) {
											case -3:
												iconFrame = 39;
												break;
											case -2:
												iconFrame = 17;
												break;
											case -1:
												iconFrame = 17;
												break;
											case 0:
												barCount = 20;
												iconFrame = 3;
												ammoFrame = 2;
												break;
											case 1:
												barCount = 10;
												iconFrame = 10;
												ammoFrame = 2;
												break;
											case 2:
												barCount = 6;
												iconFrame = 12;
												ammoFrame = 14;
												break;
											case 3:
												barCount = 2;
												iconFrame = 11;
												ammoFrame = 15;
												break;
											default:
												break;
										}
										int baseY = computeOffset();
										layers[7].measure(8, 0, 0, 0);
										int cellH = NavGrid.bounds[3];
										int cellW = NavGrid.bounds[2];
										for (int n = 1; n <= barCount; n++) {
											layers[7].drawFrame(8, 235 - cellW, baseY - n * cellH - offsetY, 0);
										}
										if (ammoFrame > 0) {
											layers[7].measure(9, 0, 0, 0);
											layers[7].drawFrame(9, 235 - cellW, baseY - barCount * cellH - NavGrid.bounds[3] - offsetY, 0);
											layers[7].drawFrame(9, 235 - cellW + NavGrid.bounds[2], baseY + NavGrid.bounds[3] - offsetY, 3);
											boolean ammoVisible = true;
											// Bit 0x40 of hudValues[4] blinks the ammo column. It
											// is hidden on the lower 7 of every 14 counts of
											// hudValues[5] and the bit clears when the counter
											// runs out.
											if ((hudValues[4] & 0x40) != 0) {
												if (hudValues[5] % 14 < 7) {
													ammoVisible = false;
												}
												if (hudValues[5]-- == 0) {
													hudValues[4] = 0;
												}
											}
											if (ammoVisible) {
												int ammoBaseY = computeOffset();
												layers[7].measure(ammoFrame, 0, 0, 0);
												int ammoInset = cellW + 5 - (cellW - NavGrid.bounds[2] >> 1);
												// Frame 15 is drawn once, and any other ammo frame
												// once per unit of hudValues[3].
												if (ammoFrame != 15) {
													for (int n = 1; n <= hudValues[3]; n++) {
														layers[7].drawFrame(ammoFrame, 240 - ammoInset, ammoBaseY - n * NavGrid.bounds[3] - offsetY, 0);
													}
												} else {
													layers[7].drawFrame(ammoFrame, 240 - ammoInset, ammoBaseY - NavGrid.bounds[3] - offsetY, 0);
												}
											}
										}
										layers[7].measure(iconFrame, 0, 0, 0);
										if (showIcon) {
											int iconX = 235 - (NavGrid.bounds[2] - NavGrid.bounds[0]);
											int iconY = 322 - (offsetY << 1);
											if (weaponType == 3) {
												iconX -= 5;
											}
											layers[7].drawFrame(iconFrame, iconX, iconY, 0);
										}
										// The count shows hudValues[2] unless the weapon kind is 1
										// or the player cannot use it. Frame 21 of layer 5 is
										// drawn instead then.
										if (hudValues[1] != 1 && player.state != 8 && player.state != 13
												&& !player.hidden && !player.busy
												&& !Geometry.hasFlag(levelData[currentLevel][6], 2)) {
											Log.setAsset(assetTable[0]);
											layers[7].measure(8, 0, 0, 0);
											messageBuffer.clear();
											messageBuffer.appendInt(hudValues[2]);
											Log.drawString(messageBuffer, 235 - (NavGrid.bounds[2] >> 1), computeOffset(), 17);
										} else {
											layers[7].measure(8, 0, 0, 0);
											layers[5].drawFrame(21, 235 - (NavGrid.bounds[2] >> 1), computeOffset(), 17);
										}
										boolean weaponsVisible = true;
										if (hudValues[4] != 0) {
											if (hudValues[5] % 14 < 7) {
												weaponsVisible = false;
											}
											if (hudValues[5]-- == 0) {
												// A carrier in state 0 restarts the counter at 28,
												// so the blink continues while it exists.
												if (player.carrier != null && player.carrier.state == 0) {
													hudValues[5] = 28;
												} else {
													hudValues[4] = 0;
												}
											}
										}
										if (!Geometry.hasFlag(levelData[currentLevel][6], 2)) {
											if (player.carrier != null && player.carrier.state == 0) {
												if (weaponsVisible) {
													measureWeaponIcon(-1);
												}
											} else {
												for (int w = 0; w < player.slotCount; w++) {
													if (w != player.activeSlot) {
														if (!weaponsVisible) {
															// while blinking, only the flagged weapons are hidden
															boolean show;
															switch (player.slotItems[w].params[0]) {
																case 0:
																	show = (hudValues[4] & 0x10) == 0;
																	break;
																case 1:
																	show = (hudValues[4] & 8) == 0;
																	break;
																case 2:
																	show = (hudValues[4] & 4) == 0;
																	break;
																case 3:
																	show = (hudValues[4] & 2) == 0;
																	break;
																default:
																	show = true;
																	break;
															}
															if (!show) {
																continue;
															}
														}
														measureWeaponIcon(player.slotItems[w].params[0]);
													}
												}
												if (player.state == 8) {
													measureWeaponIcon(player.slotItems[player.activeSlot].params[0]);
												}
											}
										}
									}
									drawWipe(painter);
									// The timer shows in modes 0 and 1, and in mode 4 with
									// panelType 7.
									if ((mode == 0 || mode == 4 && panelType == 7 || mode == 1) && timerEnabled && timerSeconds >= 0) {
										Object previousFont = Log.getFont();
										Log.setAsset(assetTable[4]);
										appendTime(timerSeconds, messageBuffer);
										Log.drawString(messageBuffer, 120, 0, 1);
										Log.setAsset(previousFont);
									}
									drawStatusBar();
									break;
							}
							// Mode 2 dims the frame and shows text 8, and mode 10 does the same
							// with text 216 and the panel.
							if (mode == 2) {
								drawTileRun(painter, -1439485133, 0, 0, 240, 322);
								hudText = Log.loadString(8, hudText);
								Log.setAsset(assetTable[9]);
								Log.drawString(hudText, 120, 161, 3);
								drawStatusBar();
							} else if (mode == 10) {
								drawTileRun(painter, -1439485133, 0, 0, 240, 322);
								hudText = Log.loadString(216, hudText);
								Log.setAsset(assetTable[9]);
								Log.drawString(hudText, 120, 161, 3);
								NavGrid.pushScale(false);
								panel.draw(painter, 120, 130);
								NavGrid.popScale();
								drawStatusBar();
							} else {
								if (!scopeZoomed && gameMode == 3) {
									Painter g0 = painter;
									// scopeMoving is the same test updateGame uses: steps remain
									// in the current direction.
									boolean scopeMoving = !scopeOpen && (scopeClosing && scopeStep < scopePositions.length
											|| !scopeClosing && scopeStep >= 0);
									if (scopeOpen && !scopeMoving) {
										scopeZoomed = true;
										// magnify the centre of the frame twice into the scope
										int[] pixels = new int[3840];
										offscreenImage.getPixels(pixels, 64, 88, 130, 64, 60);
										ImageHolder zoomed;
										Painter zoomPainter = (zoomed = Log.createImage(128, 120)).getGraphics();
										int[] line = new int[128];
										// Each source pixel is written twice across and each row
										// twice down, turning 64 by 60 pixels into the 128 by 120
										// image drawn at (56, 101).
										for (int row = 0; row < 60; row++) {
											for (int col = 0; col < 64; col++) {
												line[col << 1] = pixels[col + (row << 6)];
												line[(col << 1) + 1] = pixels[col + (row << 6)];
											}
											zoomPainter.drawRgb(line, 128, 0, row << 1, 128, 1, true);
											zoomPainter.drawRgb(line, 128, 0, (row << 1) + 1, 128, 1, true);
										}
										g0.drawImage(zoomed, 56, 101, 0);
										NavGrid.pushScale(false);
										g0.setClip(0, 0, 240, 322);
										layers[11].drawFrame(0, 120, 161, 0);
										NavGrid.popScale();
										// markers on the scope edge pointing to distant targets
										if (focusedEnemy != null) {
											int dx = focusedEnemy.screenX - Camera.getWorldX();
											int dy = focusedEnemy.screenY - Camera.getWorldY();
											int dist;
											// Markers appear only for points more than 8320 from
											// the view centre, 32.5 pixels in 8.8. They sit 20
											// pixels outside the scope frame, in the point's
											// direction.
											if ((dist = Geometry.distance(dx, dy)) > 8320) {
												NavGrid.pushScale(true);
												layers[11].measure(0, 0, 0, 0);
												NavGrid.popScale();
												int radius = (NavGrid.bounds[2] - NavGrid.bounds[0]) / 2 + 20 << 8;
												int mx = Camera.getWorldX() + dx * radius / dist >> 8;
												int my = Camera.getWorldY() + dy * radius / dist >> 8;
												g0.setColor(16711680);
												g0.drawDot(mx - Camera.tileX - 4, my - Camera.tileY - 4);
											}
										}
										if (activeAlly != null) {
											int dx = activeAlly.screenX - Camera.getWorldX();
											int dy = activeAlly.screenY - Camera.getWorldY();
											int dist;
											if ((dist = Geometry.distance(dx, dy)) > 8320) {
												NavGrid.pushScale(true);
												layers[11].measure(0, 0, 0, 0);
												NavGrid.popScale();
												int radius = (NavGrid.bounds[2] - NavGrid.bounds[0]) / 2 + 20 << 8;
												int mx = Camera.getWorldX() + dx * radius / dist >> 8;
												int my = Camera.getWorldY() + dy * radius / dist >> 8;
												// Same placement as the marker above, in a different
												// colour for activeAlly.
												g0.setColor(65280);
												g0.drawDot(mx - Camera.tileX - 4, my - Camera.tileY - 4);
											}
										}
										if (shotCooldown > 0) {
											// The integer steps run in this order. shotCooldown 25
											// gives 2500 / 25 = 100, times 50 is 5000, over 100 is
											// 50 pixels; shotCooldown 10 gives 20. The line grows
											// upward from y 241.
											int length = shotCooldown * 100 / 25 * 50 / 100;
											g0.setColor(65280);
											g0.drawLine(120, 241, 120, 241 - length);
										}
										NavGrid.popScale();
									} else if (scopeMoving) {
										NavGrid.pushScale(false);
										layers[11].drawFrame(0, scopePositions[scopeStep][0], scopePositions[scopeStep][1], 0);
										NavGrid.popScale();
									}
								}
								// In gameMode 3 the dialog is drawn only when the scope is down or
								// its zoomed view was drawn this frame.
								if (mode == 3 && (gameMode != 3 || scopeZoomed || !scopeOpen)) {
									drawPanel(painter);
								}
								if (mode == 4 && (gameMode != 3 || scopeZoomed || !scopeOpen) && Camera.state == 0) {
									NavGrid.pushScale(false);
									// Once the panel's animation finishes it blinks with
									// hudValues[5], shown on 7 of every 14 frames.
									if (!panel.isFinished() || hudValues[5]++ % 14 < 7) {
										if (panelType == 7) {
											panel.draw(painter, panelX, panelY);
										} else {
											panel.drawStatic(painter, panelX, panelY);
										}
									}
									NavGrid.popScale();
									if (panel.isFinished()) {
										drawPanel(painter);
									}
								}
								if (lastAchievement != -1) {
									// Per-level achievement messages on level 6 are dropped
									// without being shown.
									if (currentLevel == 6 && lastAchievement >= 20) {
										lastAchievement = -1;
										break scene;
									}
									if (messageStart == -1L) {
										messageStart = GameCanvas.now();
									}
									// the message stays for six seconds
									if (GameCanvas.now() < messageStart + 6000L) {
										NavGrid.pushScale(false);
										layers[10].drawFrame(26, 118, 0, 0);
										NavGrid.popScale();
										hudText = Log.loadString(achievementTextIds[lastAchievement], hudText);
										messageBuffer.clear();
										messageBuffer.append(hudText);
										if (lastAchievement >= 20) {
											messageBuffer.appendString("\"");
											hudText = Log.loadString(levelData[currentLevel][4], hudText);
											messageBuffer.append(hudText);
											messageBuffer.appendString("\"");
										}
										Log.setAsset(assetTable[0]);
										wrapLines = Log.wrapText(messageBuffer, wrapLines, 180, (short) 124);
										Log.drawSpan(messageBuffer, wrapLines, 1, wrapLines[0], 146, 38, 3);
										hudText = Log.loadString(48, hudText);
										Log.setAsset(assetTable[5]);
										// Text 48 moves to y 0 when the message wraps to two lines
										// and sits at y 20 otherwise.
										Log.drawString(hudText, 146, wrapLines[0] == 2 ? 0 : 20, 17);
									} else {
										lastAchievement = -1;
										messageStart = -1L;
									}
								}
								// The icon shows for 10 of every 15 saveNoticeTimer counts: 0 to 4
								// hidden, 5 to 14 shown, 15 to 19 hidden again. The text below
								// shows whenever the timer is above zero.
								if (saveNoticeTimer / 5 % 3 > 0) {
									NavGrid.pushScale(false);
									layers[7].drawFrame(56, 11, 14, 0);
									NavGrid.popScale();
								}
								if (saveNoticeTimer > 0) {
									Log.setAsset(assetTable[5]);
									Log.drawString(hudText = Log.loadString(319, hudText), 23, 9, 6);
								}
								NavGrid.pushScale(false);
								if (mode == 6 || mode == 7) {
									menu.paintTransition(painter);
								}
								if (overlayActive) {
									renderBackdrop(painter);
								}
								NavGrid.popScale();
							}
						}
					}
					scopeZoomed = false;
					break;

				case 2:
					menu.draw(painter);
					break;

				case 3:
					if (moreGames.hasMore()) {
						moreGames.writeRecord(painter);
					}
					break;

				case 4:
					NavGrid.pushScale(false);
					layers[13].drawFrame(0, 0, 0, 0);
					NavGrid.popScale();
					drawTileRun(painter, Integer.MIN_VALUE, 0, 0, 240, 322);
					if (!skipBriefing && levelData != null && levelData[currentLevel] != null) {
						Log.setAsset(assetTable[4]);
						if ((hudText = Log.loadString(levelData[currentLevel][4], hudText)) != null) {
							// Titles 223 and 220 are wrapped at 210 pixels and raised one line
							// when they wrap. Other titles are drawn on one line.
							if (levelData[currentLevel][4] != 223 && levelData[currentLevel][4] != 220) {
								Log.drawString(hudText, 120, 40, 17);
							} else {
								wrapLines = Log.wrapText(hudText, wrapLines, 210, (short) 124);
								Log.drawSpan(hudText, wrapLines, 1, wrapLines[0], 120, 40 - (wrapLines[0] > 1 ? Log.lineHeight() : 0), 17);
							}
						}
						Log.setAsset(assetTable[0]);
						if (briefingText != null) {
							// nine lines per page
							int lines = briefingLines[0] - briefingPage * 9 > 9 ? 9 : briefingLines[0] - briefingPage * 9;
							Log.drawSpan(briefingText, briefingLines, briefingPage * 9 + 1, lines, 15, 80, 20);
							// pages is the line count over 9 rounded up, at least 1: 20 lines give
							// 3.
							int pages = 1;
							int remaining = briefingLines[0];
							while (true) {
								remaining -= 9;
								if (remaining <= 0) {
									break;
								}
								pages++;
							}
							if (pages > 1) {
								messageBuffer.clear();
								messageBuffer.appendInt(briefingPage + 1).appendString(" / ");
								messageBuffer.appendInt(pages);
								Log.drawString(messageBuffer, 120, 321, 33);
								if (loadPhase == 11) {
									NavGrid.pushScale(false);
									if (briefingPage > 0) {
										layers[7].drawFrame(54, 98, 313, 0);
									}
									if (briefingPage < pages - 1) {
										layers[7].drawFrame(55, 142, 313, 0);
									}
								}
							}
							NavGrid.popScale();
						}
					}
					// After loading, a prompt replaces the bar unless the briefing is skipped.
					if (loadPhase >= 11 && !skipBriefing) {
						Log.setAsset(assetTable[9]);
						Log.drawString(hudText = Log.loadString(27, hudText), 240 - Log.lineWidth(hudText) >> 1, 274, 6);
						break;
					}
					// Progress runs over 12 parts: phase 0 shows 8 percent and phase 10 shows 91.
					drawBar(painter, (loadPhase + 1) * 100 / 12);
					break;

				// Screens 5, 7 and 8 show one centred prompt, texts 63, 138 and menu.promptTextId,
				// with soft-key labels 64 and 65.
				case 5:
					drawHud(63);
					break;

				case 6:
					painter.drawImage(splashImage, 120, 161, 3);
					break;

				case 7:
					drawHud(138);
					break;

				case 8:
					drawHud(menu.promptTextId);
					break;

				// Language list centred on y 161, with the chosen line in font 3.
				case 9:
					{
						Log.setAsset(assetTable[0]);
						Log.loadStringVariant(languageIndex, 1, hudText);
						Log.drawString(hudText, 120, 18, 17);
						Log.setAsset(assetTable[0]);
						int lineH = Log.lineHeight();
						// This centres languageCount lines around y 161, half of the 322-pixel height.
						int y = 161 - (lineH * languageCount >> 1);
						for (int i = 0; i < languageCount; i++) {
							Log.loadStringVariant(i, 0, hudText);
							if (i == languageIndex) {
								Log.setAsset(assetTable[3]);
								Log.drawString(hudText, 120, y, 17);
								Log.setAsset(assetTable[0]);
							} else {
								Log.drawString(hudText, 120, y, 1);
							}
							y += lineH;
						}
						Log.loadStringVariant(languageIndex, 2, hudText);
						Log.drawString(hudText, 0, 322, 36);
						break;
					}

				default:
					break;
			}
		} catch (Exception e1) {
			// a failed frame is skipped
		}
		// The offscreen frame is copied once at the end, even after a failed draw.
		if (gameMode == 3 && offscreenImage != null && screen != null) {
			screen.drawImage(offscreenImage, 0, 0, 0);
		}
	}

	/**
	 * Reads records from resourceId until the stream is empty. Each starts with a type byte that
	 * selects the pool it goes into, and the pool counts grow as records arrive. Any exception is
	 * printed and ends the read.
	 */
	private static void loadLevelData(int resourceId)
	{
		int records = 0;
		try
		{
			DataReader dr = new DataReader(resourceId);
			while (dr.available() != 0)
			{
				int type = dr.read() & 255;
				// Every 400 records add 5 percent to the bar.
				if (records++ % 400 == 0) addProgress(50000);
				switch (type)
				{
					case 1: // fall through
					case 8:
						// Type 1 and 8 records fill nodeOrder, cellPacked and cellInfo at the same
						// cellEntryCount, so the three arrays stay parallel. Their capacity is 1153
						// entries.
						nodeOrder[cellEntryCount] = dr.readShort();
						cellPacked[cellEntryCount] = dr.readShort() & 0xFFFF;
						// The first short fills the low half of the packed value (unsigned, so it
						// leaves the upper half clear) and the second short is shifted into the
						// upper 16 bits.
						cellPacked[cellEntryCount] |= (dr.readShort() << 16);
						cellInfo[cellEntryCount] = 0;
						// Layer goes into bits 0 to 7 and pose into 8 to 15. Type 1 then reads a
						// flag byte and a type byte. Type 8 instead gets flag 0x80 and type byte
						// 1.
						cellInfo[cellEntryCount] |= dr.read();
						cellInfo[cellEntryCount] |= (dr.read() << 8);
						if (type == 8)
						{
							cellInfo[cellEntryCount] |= 0x800000;
							cellInfo[cellEntryCount] |= 0x1000000;
						}
						else
						{
							cellInfo[cellEntryCount] |= (dr.read() << 16);
							cellInfo[cellEntryCount] |= (dr.read() << 24);
						}
						cellEntryCount++;
						break;
					case 2:
						// Type 2 creates the player with its observer, and type 5 may then place
						// it.
						player = new Walker();
						player.observer = new Observer(player);
						player.readState(dr);
						break;
					case 3:
						ObjectState template = new ObjectState(3);
						template.readState(dr);
						entityTemplates[template.flag] = template;
						break;
					case 4:
						Entity npc = new Entity();
						npc.readState(dr);
						addUnit(npc);
						break;
					case 5:
						// Type 5 header: one skipped byte, start x and y (moving the player when
						// it exists), levelType, bomb reach and power, bomb count, facing, timer
						// flag and timer text.
						dr.read();
						if (player != null)
						{
							player.screenX = dr.readShort() << 8;
							player.screenY = dr.readShort() << 8;
							Camera.snapTo(player.screenX, player.screenY);
						}
						else
							Camera.snapTo(dr.readShort() << 8, dr.readShort() << 8);
						levelType = dr.read();
						bombReach = dr.readShort();
						bombPower = dr.readShort();
						maxBombs = dr.read();
						// Room for maxBombs (x, y, fuse) triples.
						bombs = new int[(3 * maxBombs)];
						byte dir = (byte) dr.read();
						if (player != null)
						{
							player.facing = dir;
						}
						// The timer starts unset until command 32 gives it seconds.
						timerSeconds = -1;
						timerEnabled = dr.read() == 1;
						timerTextId = dr.readShort();
						break;
					case 6:
						ObjectState entryTrigger = new ObjectState(6);
						entryTrigger.readState(dr);
						// Type 6 and type 24 records share triggers and triggerCount.
						triggers[triggerCount++] = entryTrigger;
						break;
					case 9:
						ObjectState itemType = new ObjectState(9);
						itemType.readState(dr);
						itemTypes[itemTypeCount++] = itemType;
						break;
					case 10:
						ObjectState lootType = new ObjectState(10);
						lootType.readState(dr);
						lootTypes[lootTypeCount++] = lootType;
						break;
					case 11: // fall through
					case 15:
						Monster item = new Monster(type);
						item.readState(dr);
						items[objectCount++] = item;
						break;
					case 13:
						Monster spawner = new Monster(13);
						spawner.readState(dr);
						barracks[barracksCount++] = spawner;
						break;
					case 14:
						ChaserUnit effect = new ChaserUnit();
						effect.readState(dr);
						machineGuns[machineGunCount++] = effect;
						break;
					case 16:
						allies[allyCount] = new Patroller();
						allies[allyCount].observer = new Observer(allies[allyCount]);
						allies[allyCount++].readState(dr);
						break;
					case 18:
						// Type 18 objective. If a read fails partway, the partly filled Cell is
						// still added.
						Cell cell = new Cell();
						try
						{
							cell.id = dr.readShort();
							cell.kind = dr.read() & 255;
							cell.progress = 0;
							cell.delay = dr.readShort();
							cell.duration = dr.readShort();
							cell.interval = dr.readShort();
							cell.limit = dr.readShort();
							cell.minValue = dr.readShort();
							cell.maxValue = dr.readShort();
							cell.x = dr.readShort() << 8;
							cell.y = dr.readShort() << 8;
							cell.linkCount = dr.read() & 255;
							if (cell.linkCount > 0)
							{
								cell.links = new short[cell.linkCount];
								for (int i = 0; i < cell.linkCount; i++)
								{
									cell.links[i] = dr.readShort();
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						objectives[objectiveCount++] = cell;
						break;
					case 20:
						// Type 20: a count byte, then per node x and y halved into 8.8 (100
						// becomes 12800), speed and script.
						flightPath = new int[(dr.read() & 255) << 2];
						for (int i = 0; i < (flightPath.length >> 2); i++)
						{
							flightPath[i << 2] = (dr.readShort() << 8) >> 1;
							flightPath[(i << 2) + 1] = (dr.readShort() << 8) >> 1;
							flightPath[(i << 2) + 2] = dr.readShort();
							flightPath[(i << 2) + 3] = dr.readShort();
							// Only the first entry's fourth value is passed to start.
							if (i == 0) scene.start(flightPath[3], -1);
						}
						// flightNode starts at 1, the end of the first segment.
						flightNode = 1;
						break;
					case 22:
						int count = dr.read() & 255;
						if (count > 0)
						{
							// Type 22 targets are halved to match half-scale play, and each sensor
							// starts at a random x on the bottom edge.
							targetXY = new int[(count << 1)];
							sensorXY = new int[(count << 1)];
							targetStates = new byte[count];
							for (int i = 0; i < (targetXY.length >> 1); i++)
							{
								targetXY[i << 1] = dr.readShort() >> 1;
								targetXY[(i << 1) + 1] = dr.readShort() >> 1;
								sensorXY[i << 1] = Geometry.random(240) << 8;
								sensorXY[(i << 1) + 1] = 82432;
							}
						}
						break;
					case 24:
						ObjectState zoneTrigger = new ObjectState(24);
						zoneTrigger.readState(dr);
						triggers[triggerCount++] = zoneTrigger;
						break;
					case 26:
						Monster hidingPlace = new Monster(type);
						hidingPlace.readState(dr);
						// hidingPlaceCount serves as the fill count of hidingPlaces.
						hidingPlaces[hidingPlaceCount++] = hidingPlace;
						break;
					case 27:
						Monster pickup = new Monster(type);
						pickup.readState(dr);
						pickups[pickupCount++] = pickup;
						break;
					case 101:
						Effects.readHeader(dr);
						break;
					case 102:
						Effects.readPaletteEntry(dr);
						break;
				}
			}
			dr.close();
			DataReader.releaseCache();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * With flag bit 1 clear, the image data comes from loadSprite, using layoutRow for kind 0 or a
	 * -1 prefix followed by mode when mode is not 0. With the bit set, the body is read from
	 * resource id.
	 */
	private static void loadModelStream(NavGrid model, int id, int mode) throws IOException
	{
		if ((model.flags & 1) == 0)
		{
			int[] args;
			if (model.kind == 0)
				args = layoutRow;
			else
				if (mode == 0)
				{
					args = new int[1];
					args[0] = -1;
				}
				else
				{
					args = new int[2];
					args[0] = -1;
					args[1] = mode;
				}
			model.data = DataReader.loadSprite(id, args);
		}
		else
		{
			DataReader dr = new DataReader(id);
			model.readBody(dr);
			dr.close();
		}
	}

	public final byte[] readResource(int id)
	{
		return DataReader.readBytes(id);
	}

	/**
	 * modelTable rows hold, in order: the header resource, the body resource, the stream mode, the
	 * flags and the group.
	 */
	private static void loadModel(int modelIndex) throws IOException
	{
		NavGrid model = layers[modelIndex];
		DataReader dr = new DataReader(modelTable[modelIndex][0]);
		model.read(dr);
		dr.close();
		loadModelStream(model, modelTable[modelIndex][1], modelTable[modelIndex][2]);
		if ((modelTable[modelIndex][3] & 4) != 0)
		{
			DataReader dr2 = new DataReader(modelTable[modelIndex][1] + 1);
			layers[modelIndex].readExtra(dr2);
			dr2.close();
		}
	}

	/**
	 * Returns the sheet for modelIndex, creating or reloading it for the current gameMode.
	 * model.state records the mode a sheet was last prepared for, and a sheet already prepared for
	 * this mode is returned unchanged.
	 */
	public static NavGrid acquireModel(int modelIndex) throws IOException
	{
		boolean exists = true;
		NavGrid model;
		if (layers[modelIndex] == null)
		{
			model = new NavGrid(modelTable[modelIndex][3], modelIndex);
			layers[modelIndex] = model;
			exists = false;
		}
		else
			model = layers[modelIndex];
		model.group = modelTable[modelIndex][4];
		load:
		{
			if (model.state == gameMode && exists)
				break load;
			// A new sheet is read at once. Mode 2 applies it, with the custom flag only for models
			// listed in modelLists[0].
			if (!exists)
			{
				loadModel(modelIndex);
				// For a new model in mode 2, the custom flag is true only when the index is listed
				// in modelLists[0].
				if (gameMode == 2)
				{
					boolean custom = false;
					for (int n = 0; n < modelLists[0].length; n++)
					{
						if (modelIndex == modelLists[0][n])
						{
							custom = true;
							break;
						}
					}
					layers[modelIndex].apply(custom, true);
					break load;
				}
				if (gameMode != 3)
				{
					break load;
				}
			}
			else
				switch (gameMode)
				{
					case 1:
						// Coming from mode 3, the model is reloaded in place after dropping its
						// cache. From any other mode it is replaced by a fresh NavGrid.
						if (model.state == 3)
						{
							model.cache = null;
							loadModel(modelIndex);
							break load;
						}
						layers[modelIndex] = null;
						layers[modelIndex] = new NavGrid(modelTable[modelIndex][3], modelIndex);
						model = layers[modelIndex];
						loadModel(modelIndex);
						break load;
					// Mode 2 reloads a sheet coming from mode 3 and applies it, with model 5 as
					// the custom one.
					case 2:
						if (model.state == 3)
						{
							model.cache = null;
							loadModel(modelIndex);
						}
						if (modelIndex != 5)
						{
							layers[modelIndex].apply(false, true);
							break load;
						}
						layers[modelIndex].apply(true, true);
						break load;
					// Mode 3 rebuilds a sheet coming from mode 2, then falls through to the mode 3
					// steps below.
					case 3:
						if (model.state == 2)
						{
							layers[modelIndex] = null;
							layers[modelIndex] = new NavGrid(modelTable[modelIndex][3], modelIndex);
							model = layers[modelIndex];
							loadModel(modelIndex);
						}
						break;
					default:
						break load;
				}
			// Reached only in gameMode 3, for new and existing sheets. Layers 6 and 1 get palette
			// 0 and a reset, and every other layer a refresh.
			layers[modelIndex].apply(true, false);
			if (modelIndex != 6 && modelIndex != 1)
				layers[modelIndex].refresh();
			else
			{
				layers[modelIndex].setPalette(0);
				layers[modelIndex].reset();
			}
		}
		model.state = gameMode;
		return model;
	}

	/**
	 * Appends at entityCount. The pool has 89 slots.
	 */
	public static void addUnit(Entity npc)
	{
		entities[entityCount++] = npc;
	}

	/**
	 * Draws the text queue. gameMode 3 shows label 182 on a bar, the newest text in font 0
	 * (scrolling when too wide), and older texts beneath in font 5. Other modes show only the
	 * newest text, wrapped, on a dark box ending at y 304.
	 */
	private static void drawOverlay(Painter g)
	{
		int ly = 266;
		if (gameMode == 3)
		{
			layers[10].measure(34, 0, 0, 0);
			int y = 304 - (NavGrid.bounds[3] - NavGrid.bounds[1]);
			layers[10].drawFrame(34, 0, y, 0);
			Log.setAsset(assetTable[5]);
			Log.drawString(hudText = Log.loadString(182, hudText), 0, y + 2, 36);
			if (textQueue[textQueue.length - 1] != -1)
			{
				hudText = Log.loadString(textQueue[textQueue.length - 1], hudText);
				Log.setAsset(assetTable[0]);
				// text wider than the screen scrolls back and forth
				if ((newestExcess = Log.lineWidth(hudText) - 240) > 0)
				{
					Log.drawString(hudText, 120 + newestScroll, 266, 1);
					if (newestScroll < -newestExcess)
					{
						newestScrollDir = 1;
					}
					if (newestScroll > newestExcess)
					{
						newestScrollDir = -1;
					}
					newestScroll += newestScrollDir;
					ly = 266 + Log.lineHeight();
				}
				else
				{
					Log.drawString(hudText, 120, 266, 1);
					ly = 266 + Log.lineHeight();
				}
			}
			Log.setAsset(assetTable[5]);
			// Older entries are drawn newest first, each moving the line down two line heights.
			for (int k = textQueue.length - 2; k >= 0; k--)
			{
				if (textQueue[k] != -1)
				{
					hudText = Log.loadString(textQueue[k], hudText);
					if ((olderExcess = Log.lineWidth(hudText) - 240) > 0)
					{
						Log.drawString(hudText, 120 + olderScroll, ly, 1);
						if (olderScroll < -olderExcess)
						{
							olderScrollDir = 1;
						}
						if (olderScroll > olderExcess)
						{
							olderScrollDir = -1;
						}
						olderScroll += olderScrollDir;
						ly += Log.lineHeight();
					}
					else
					{
						Log.drawString(hudText, 120, ly, 1);
						ly += Log.lineHeight();
					}
					ly += Log.lineHeight();
				}
			}
			return;
		}
		if (textQueue[textQueue.length - 1] != -1)
		{
			hudText = Log.loadString(textQueue[textQueue.length - 1], hudText);
			wrapLines = Log.wrapText(hudText, wrapLines, 240, (short) 124);
			// wrapLines[0] holds the line count produced by wrapText and sizes the dark box above y
			// 304.
			int y = 304 - wrapLines[0] * Log.lineHeight();
			drawTileRun(g, 0xAA000000, 0, y, 240, wrapLines[0] * Log.lineHeight());
			Log.drawSpan(hudText, wrapLines, 1, wrapLines[0], 120, y, 17);
		}
	}

	/**
	 * Puts textId last in the queue and shifts older ids left, dropping the oldest. -1 empties the
	 * queue first and then still shifts in -1. Scroll offsets restart for the new text.
	 */
	private static void pushText(int textId)
	{
		if (textId == -1)
		{
			for (int k = 0; k < textQueue.length; k++)
			{
				textQueue[k] = -1;
			}
		}
		for (int k = 0; k < textQueue.length - 1; k++)
		{
			textQueue[k] = textQueue[k + 1];
		}
		textQueue[textQueue.length - 1] = textId;
		newestScroll = 0;
		newestScrollDir = -1;
		olderScroll = 0;
		olderScrollDir = -1;
	}

	/**
	 * Per-frame gameMode 3 logic. It moves the scope, pans the camera with keys or pointer and
	 * plays the recoil. It fires when ready, scoring head or body hits on visible units and
	 * setting off type-15 items. It then picks the unit to focus on and ticks the machine guns.
	 */
	private void updateGame()
	{
		if (gameMode != 3)
		{
			return;
		}
		boolean skip = false;
		// panSpeed grows by one per frame up to 10 and drops to 0 when nothing is held, so panning
		// starts slow.
		panSpeed = ++panSpeed > 10 ? 10 : panSpeed;
		if (!scopeOpen)
		{
			// While the transition runs, scopeStep steps by one each frame and the rest of the
			// frame is skipped. Counting up stops at scopePositions.length. Counting down below 0 sets
			// scopeOpen.
			if (scopeClosing)
			{
				if (scopeStep < scopePositions.length)
				{
					scopeStep++;
					skip = true;
				}
			}
			else
				if (scopeStep >= 0)
				{
					if (--scopeStep < 0)
					{
						scopeOpen = true;
					}
					else
					{
						skip = true;
					}
				}
		}
		if (skip)
		{
			return;
		}
		int dpx = 0;
		int dpy = 0;
		// While recoilStep is inside recoilOffsets, the camera plays one offset per frame instead of
		// taking input. The nine offsets sum to 0, so the camera ends where it started.
		if (recoilStep >= recoilOffsets.length)
		{
			if (pointerDown)
			{
				// The scope frame is centred. A press outside it pans towards the press, and a
				// press inside it asks for a shot.
				layers[11].measure(0, 0, 0, 0);
				int ax = 240 - (NavGrid.bounds[2] - NavGrid.bounds[0]) >> 1;
				int ay = (322 - (NavGrid.bounds[3] - NavGrid.bounds[1])) >> 1;
				if (clickX < ax)
				{
					dpx = -panSpeed;
				}
				else
					if (clickX > ax + (NavGrid.bounds[2] - NavGrid.bounds[0]))
					{
						dpx = panSpeed;
					}
				if (clickY < ay)
				{
					dpy = -panSpeed;
				}
				else
					if (clickY > ay + (NavGrid.bounds[3] - NavGrid.bounds[1]))
					{
						dpy = panSpeed;
					}
				// cursorX and cursorY hold the press point, and clickX and clickY the latest drag
				// point.
				if (Geometry.contains(cursorX, cursorY, ax, ay, NavGrid.bounds[2] - NavGrid.bounds[0], NavGrid.bounds[3] - NavGrid.bounds[1]))
				{
					fireRequested = true;
				}
			}
			if (GameCanvas.isKeyHeld(0x0804) || GameCanvas.isKeyHeld(0x2008))
			{
				dpx = GameCanvas.isKeyHeld(0x0804) ? -panSpeed : panSpeed;
			}
			if (GameCanvas.isKeyHeld(0x0201) || GameCanvas.isKeyHeld(0x8002))
			{
				dpy = GameCanvas.isKeyHeld(0x0201) ? -panSpeed : panSpeed;
			}
			if (!GameCanvas.isKeyHeld(0xAA0F) && !pointerDown)
			{
				panSpeed = 0;
			}
			if (dpx != 0 || dpy != 0)
			{
				Camera.snapTo(Camera.getWorldX() + (dpx << 8), Camera.getWorldY() + (dpy << 8));
			}
			else
				if (GameCanvas.isKeyHeld(0x0080) || downFlag)
				{
					// Key mask 0x0080 or a released down button scrolls back to the active ally,
					// unless level flag 4 is set.
					if (!Geometry.hasFlag(levelData[currentLevel][6], 4))
					{
						downFlag = false;
						Camera.scrollTo(activeAlly.screenX, activeAlly.screenY);
					}
				}
			// This toggles the transition. From scopeOpen it counts up from 0. Otherwise it counts
			// down from the last index, which ends with scopeOpen set.
			if (GameCanvas.wasPressed(0x10000))
			{
				if (!(scopeClosing = scopeOpen))
				{
					scopeStep = scopePositions.length - 1;
				}
				else
					scopeStep = 0;
				if (scopeOpen)
				{
					scopeOpen = false;
				}
			}
		}
		else
		{
			Camera.snapTo(Camera.getWorldX(), Camera.getWorldY() + recoilOffsets[recoilStep]);
			recoilStep++;
		}
		Camera.update();
		// shotCooldown drops each time this test runs, so a shot is allowed 25 frames after the
		// last one, and only with the scope up.
		if (--shotCooldown <= 0 && (GameCanvas.wasPressed(0x1010) || fireRequested) && scopeOpen)
		{
			fireRequested = false;
			shotCooldown = 25;
			soundPlayer.stop();
			playSound(45);
			recoilStep = 0;
			// The shot lands at the screen centre, converted to world pixels.
			int shotX = 120 + Camera.tileX;
			int shotY = 161 + Camera.tileY;
			// A shot onto a type-15 grid square leaves an effect sprite there.
			if (Effects.getCell(shotX, shotY) == 15)
			{
				createSprite(shotX << 8, shotY << 8, 8, 0);
			}
			for (int n = 0; n < visibleEnemyCount; ++n)
			{
				Entity npc = entities[enemyOrder[n]];
				if (npc.state != 1 && npc.state != 17 && npc.isAlive())
				{
					int sx = npc.screenX >> 8;
					int sy = npc.screenY >> 8;
					int[] rect = layers[5].measure(14, sx, sy, 0);
					// Subtraction binds tighter than >>, so boxW is (width - 12) / 2. For a 52 by 69
					// rect, boxH is 20 and boxW is 20. The upper box then starts 16 pixels in and is
					// 20 wide. The lower box starts 6 pixels in and is 40 wide.
					int boxH = (rect[3] - rect[1] - 9) / 3;
					int boxW = rect[2] - rect[0] - 12 >> 1;
					// upper box: a hit here is counted
					int upperX = rect[0] + 6 + (boxW >> 1);
					int upperY = rect[1] + 3 + (npc.flying ? boxH + 3 : 0);
					if (npc.state == 10)
					{
						upperY = rect[1] + 10;
					}
					// lower box: only alerts the unit
					int lowerX = rect[0] + 6;
					int lowerY = rect[1] + 3 + boxH + (npc.flying ? boxH + 3 : 0);
					if (npc.state == 10)
					{
						lowerY = rect[1] + 10 + boxH;
					}
					if (Geometry.contains(shotX, shotY, upperX, upperY, boxW, boxH))
					{
						headShots++;
						checkAchievements = true;
						pushText(97);
						// This is (shotY + offset) << 8, because + binds tighter than <<.
						npc.damage(100, shotX << 8, shotY + (npc.flying ? 35 : 50) << 8);
						break;
					}
					if (Geometry.contains(shotX, shotY, lowerX, lowerY, boxW << 1, npc.flying ? boxH : boxH << 1))
					{
						npc.damage(100, shotX << 8, shotY + (npc.flying ? 35 : 50) << 8);
						break;
					}
				}
			}
			// Every shot, hit or miss, disturbs units within 100 pixels.
			alertUnitsNear(shotX, shotY, 100);
			for (int n = 0; n < objectCount; ++n)
			{
				ObjectState obj = items[n];
				if (obj.type == 15
						&& obj.values[1] != 1)
				{
					int[] rect = layers[2].measure(obj.values[0], ((Monster) obj).screenX >> 8, ((Monster) obj).screenY >> 8, 0);
					if (Geometry.contains(shotX, shotY, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]))
					{
						obj.values[1] = 1;
						applyBlast(((Monster) obj).screenX, ((Monster) obj).screenY, 9, Geometry.random(1), 53, 100, (byte) 0);
						break;
					}
				}
			}
		}
		// Focus goes to the nearest unit within 200 pixels of the active ally that has flag 4 and
		// a template range of at least that distance. Failing that, and unless level flag 4 is
		// set, it goes to the nearest unit within 200.
		int bestKey = 0xFFFFFF;
		Entity bestUnit = null;
		for (int nn = 0; nn < entityCount; nn++)
		{
			int dist;
			if (entities[nn].state != 1 && entities[nn].state != 17 && (entities[nn].flags & 4) != 0
					&& (dist = Geometry.distance(entities[nn].screenX - activeAlly.screenX >> 8, entities[nn].screenY - activeAlly.screenY >> 8)) < 200
					&& entities[nn].getTemplate().values[3] >= dist && dist < bestKey)
			{
				bestKey = dist;
				bestUnit = entities[nn];
			}
		}
		if (bestUnit == null && !Geometry.hasFlag(levelData[currentLevel][6], 4))
		{
			bestKey = 0xFFFFFF;
			for (int nn = 0; nn < entityCount; nn++)
			{
				int dist;
				if (entities[nn].state != 1 && entities[nn].state != 17 && (dist = Geometry.distance(entities[nn].screenX - activeAlly.screenX >> 8, entities[nn].screenY - activeAlly.screenY >> 8)) < 200 && dist < bestKey)
				{
					bestKey = dist;
					bestUnit = entities[nn];
				}
			}
		}
		// bestKey stays 0xFFFFFF when nothing was found, so this tests for a result.
		if (bestKey < 322)
		{
			int reticle = (bestUnit.flags & 4) != 0 ? 1 : 0;
			if (focusedEnemy != bestUnit && reticle != 0)
			{
				int dx = bestUnit.screenX - Camera.getWorldX();
				int dy = bestUnit.screenY - Camera.getWorldY();
				// The prompt depends on which axis dominates the offset: 179 or 181 on x and 180
				// or 178 on y, by sign.
				int reticleId = 0;
				if (Math.abs(dx) > Math.abs(dy))
				{
					reticleId = dx > 0 ? 179 : 181;
				}
				else
					reticleId = dy > 0 ? 180 : 178;
				pushText(reticleId);
			}
			focusedEnemy = bestUnit;
		}
		else
		{
			focusedEnemy = null;
		}
		for (int n = 0; n < machineGunCount; n++)
		{
			machineGuns[n].tick();
		}
	}

	/**
	 * Makes units within 100 pixels of (hx, hy), given in pixels, step away from it. Each unit
	 * rolls against params[3], remembers where it stood when no target is recorded, and goes to
	 * state 11 when the flee point is open.
	 */
	public static void alertUnitsNear(int hx, int hy, int amount)
	{
		for (int n = 0; n < entityCount; n++)
		{
			if (entities[n].state != 1 && entities[n].isAlive()
					&& Geometry.distance(entities[n].screenX - (hx << 8), entities[n].screenY - (hy << 8)) < 25600)
			{
				Entity npc = entities[n];
				if (Geometry.random(100) > npc.params[3])
				{
					if (npc.targetX == -1)
					{
						npc.targetX = npc.screenX;
						npc.targetY = npc.screenY;
					}
					if (!npc.reachedAt(hx, hy))
					{
						int fromX = hx << 8;
						int fromY = hy << 8;
						int distance = Geometry.distance(fromX - npc.screenX, fromY - npc.screenY) >> 8;
						// The flee step in pixels is 50 - params[3] / 4. With params[3] 40 the
						// unit moves 40 pixels straight away from the point.
						int step = 50 - (npc.params[3] >> 2);
						if (distance > 0)
						{
							// step away from the disturbance
							int fleeX = npc.screenX + (npc.screenX - fromX) * step / distance;
							int fleeY = npc.screenY + (npc.screenY - fromY) * step / distance;
							if (Entity.isOpen(fleeX, fleeY))
							{
								npc.stepX = fleeX;
								npc.stepY = fleeY;
								npc.setState(11);
							}
						}
					}
				}
			}
		}
	}

	// Handles command id: reads its arguments from ev and writes its results back.
	// Unless a case returns early, one more value (result) is written after the case.
	public final void onMessage(int id, Event ev) {
		int result = 0;
		switch (id) {

		case 0: // distance between two points
		{
			int ax = ev.readUnsignedByte(), bx = ev.readUnsignedByte();
			int ay = ev.readUnsignedByte(), by = ev.readUnsignedByte();
			ev.writeInt(Geometry.distance(ax - bx, ay - by));
			// Three more zeros and the result follow.
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 1: // player position in tiles
			ev.readUnsignedByte();
			ev.readUnsignedByte();
			ev.writeInt(0);
			ev.writeInt(player.screenX >> 8);
			// Replies 0, x, then y through result.
			result = player.screenY >> 8;
			break;

		case 2: // entity position in tiles, -1 if missing or in state 1
		{
			ev.readUnsignedByte(); ev.readUnsignedByte();
			// The first two bytes are read and ignored.
			int idx = ev.readUnsignedByte();
			int x = -1, y = -1;
			if (idx >= 0 && idx < entityCount && entities[idx].state != 1) { x = entities[idx].screenX >> 8; y = entities[idx].screenY >> 8; }
			ev.writeInt(0); ev.writeInt(x); ev.writeInt(y);
			break;
		}
		case 3:
		{
			int idx = ev.readUnsignedByte();
			entities[idx].setState(2);
			ev.writeInt(0);
			break;
		}
		case 6:
		{
			int active = ev.readUnsignedByte(), idx = ev.readUnsignedByte();
			// Replies three zeros and skips the result.
			entities[idx].setActive(active == 1);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			return;
		}
		case 7:
			ev.writeInt(Geometry.random(ev.readUnsignedByte()));
			break;

		case 8: // set the ally flag on allies within radius of the player
		{
			int radius = ev.readUnsignedByte(), flagVal = ev.readByte();
			for (int j = 0; j < allyCount; j++) {
				int dist = Geometry.distance(player.screenX - allies[j].screenX, player.screenY - allies[j].screenY) >> 8;
				// Ally flags are set through setAllyFlag, where 0 sets bit 0, 1 clears it and 2
				// clears the current waypoint's bit.
				if (dist < radius) setAllyFlag(allies[j], (byte) flagVal);
			}
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 9: // blast at every type-15 item with the given flag
		{
			int flag = ev.readUnsignedByte();
			for (int j = 0; j < objectCount; j++) {
				Monster item = (Monster) items[j];
				if (items[j].type == 15 && items[j].flag == flag && items[j].values[1] != 1)
					applyBlast(item.screenX, item.screenY, 9, Geometry.random(1), 106, 100, (byte) 0);
			}
			ev.writeInt(0);
			break;
		}
		case 10: // showDialog
		{
			int captionId = ev.readUnsignedByte(), messageId = ev.readUnsignedByte(), type = ev.readByte();
			// While exitRequested is set the dialog is not opened, but the reply is the same.
			if (!exitRequested) openDialog(captionId, messageId, type);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 11:
			// Commands 11 and 70 both activate an objective with setObjectiveState(id, 1) and
			// differ only in autoPlay.
			autoPlay = true;
			setObjectiveState(ev.readUnsignedByte(), 1);
			ev.writeInt(0);
			break;

		case 12:
			setObjectiveState(ev.readUnsignedByte(), 2);
			ev.writeInt(0);
			break;

		case 13: // set the ally flag on allies of a spawn type
		{
			int targetType = ev.readByte();
			byte flagVal = (byte) ev.readByte();
			byte target = (byte) targetType;
			for (int j = 0; j < allyCount; j++) {
				if (allies[j] != null && allies[j].spawnType == target) setAllyFlag(allies[j], flagVal);
			}
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 14: // moveSpriteToPosition
		{
			int flag = ev.readUnsignedByte(), x = ev.readUnsignedByte(), y = ev.readUnsignedByte();
			// Coordinates are halved in gameMode 3 only. Only the first matching unit not in state
			// 1 or 17 moves.
			if (gameMode == 3) { x >>= 1; y >>= 1; }
			for (int j = 0; j < entityCount; j++)
				if (entities[j].flag == flag && entities[j].state != 1 && entities[j].state != 17) {
					entities[j].screenX = x << 8; entities[j].screenY = y << 8; entities[j].setState(11); break;
				}
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 15: // showMessageBox
			// Text id, x and y open a type-6 panel, which pans the camera.
			openPanel(ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(), 6, 0);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;

		case 16:
		{
			int newState = ev.readUnsignedByte();
			// 1 and any value other than 2 save and resume. 2 reloads without saving.
			if (newState == 1) setState((byte) 1, true, true);
			else if (newState == 2) setState((byte) 2, false, true);
			else setState((byte) 3, true, true);
			ev.writeInt(0);
			break;
		}
		case 17: // snapPlayerToPosition
		{
			int x = ev.readUnsignedByte(), y = ev.readUnsignedByte();
			player.setState(0);
			player.screenX = x << 8;
			player.screenY = y << 8;
			player.tick();
			// The camera snaps only in gameMode 1.
			if (gameMode == 1) Camera.snapTo(player.screenX, player.screenY);
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 18: // select actor: kind 0 entity, 1 ally, 2 player, else none
		{
			int kind = ev.readByte(), flag = ev.readUnsignedByte();
			if (kind > 2) { followedActor = null; ev.writeInt(0); ev.writeInt(0); break; }
			if (kind == 2) { followedActor = player; ev.writeInt(0); ev.writeInt(0); break; }
			int count = (kind == 0) ? entityCount : allyCount;
			ObjectState[] list = (kind == 0) ? entities : allies;
			boolean found = false;
			for (int j = 0; j < count; j++)
				if (list[j].flag == flag) { followedActor = list[j]; ev.writeInt(0); ev.writeInt(0); found = true; break; }
			// An unknown flag writes nothing, not even the result.
			if (!found) return;
			break;
		}
		case 19: // markActorFlags
		{
			int flag = ev.readUnsignedByte(); byte bits = (byte) ev.readByte();
			// Bits are OR-ed into flags of every matching unit.
			for (int j = 0; j < entityCount; j++) if (entities[j].flag == flag) entities[j].flags |= bits;
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 20: // setPlayerPosition
		{
			int x, y;
			x = ev.readUnsignedByte(); y = ev.readUnsignedByte();
			player.setPosition(x, y);
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 21: // triggerExplosion
		{
			int x = ev.readUnsignedByte(), y = ev.readUnsignedByte();
			// Outside gameMode 1 coordinates are halved. Reach and power are the next two bytes,
			// and the reply is five zeros with no result.
			if (gameMode != 1) { x >>= 1; y >>= 1; }
			applyBlast(x << 8, y << 8, 9, 1, ev.readUnsignedByte(), ev.readUnsignedByte(), (byte) 0);
			for (int j = 0; j < 5; j++) ev.writeInt(0);
			return;
		}
		case 22:
			ev.readUnsignedByte(); ev.readUnsignedByte();
			ev.writeInt(0);
			// Replies 0, then the view centre in world pixels: Camera.tileX + 120 and Camera.tileY
			// + 161.
			ev.writeInt(Camera.tileX + 120);
			result = Camera.tileY + 161;
			break;

		case 23: // scrollMapToPosition
		{
			int x, y;
			x = ev.readUnsignedByte(); y = ev.readUnsignedByte();
			followedActor = null;
			if (gameMode != 1) { x >>= 1; y >>= 1; }
			Camera.snapTo(x << 8, y << 8);
			followTarget();
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 24:
			applyMenuAction(ev.readUnsignedByte());
			ev.writeInt(0);
			break;

		case 25:
			// Replies only the current sub-state.
			result = mode;
			break;

		case 26: // state of the entity with the given flag, -1 if none
		{
			int flag = ev.readUnsignedByte();
			boolean found = false;
			for (int j = 0; j < entityCount; j++)
				if (entities[j].flag == flag) { ev.writeInt(entities[j].state); found = true; break; }
			// A found unit replies only its state and returns. With no match -1 is the only reply.
			if (!found) { result = -1; break; }
			return;
		}
		case 27:
		{
			int flag = ev.readUnsignedByte(), action = ev.readUnsignedByte();
			for (int j = 0; j < entityCount; j++)
				if (entities[j].flag == flag) { entities[j].setState(action); break; }
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 28:
			startGame(-1);
			break;

		case 29:
			startReplay(-1);
			break;

		case 30:
			// Both branches clear exitRequested. Only hudShown depends on the argument: 0 clears it,
			// any other value sets it.
			if (ev.readByte() == 0) { hudShown = false; exitRequested = false; }
			else { hudShown = true; exitRequested = false; }
			ev.writeInt(0);
			break;

		case 31:
		{
			int textId = ev.readUnsignedByte(), x = ev.readUnsignedByte(), y = ev.readUnsignedByte();
			int animation = ev.readByte();
			if (musicEnabled) openPanel(textId, x, y, 7, animation);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 32: // setTimerSeconds
			// Seconds run down through tickTimer while timerEnabled.
			timerSeconds = ev.readUnsignedByte();
			ev.writeInt(0);
			break;

		case 33: // set state 1 on type-6 triggers with the given flag
		{
			int flag = ev.readUnsignedByte();
			for (int j = 0; j < triggerCount; j++) {
				if (triggers[j].type == 6 && triggers[j].flag == flag) triggers[j].state = 1;
			}
			ev.writeInt(0);
			break;
		}
		case 34: // scrollToLocation
		{
			int x, y;
			x = ev.readUnsignedByte(); y = ev.readUnsignedByte(); followedActor = null;
			if (gameMode != 1) { x >>= 1; y >>= 1; }
			// The camera pans at speed 4 rather than snapping.
			Camera.scrollToWithSpeed(x << 8, y << 8, 4);
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 35: // getItemState
			// Assumes flag names an existing ally, since the lookup result is used directly. Cases
			// 38, 43, 44, 47 and 48 make the same assumption.
			ev.writeInt(findAlly(ev.readUnsignedByte()).state);
			break;

		case 36: // setItemState
		{
			int flag = ev.readUnsignedByte(), state = ev.readUnsignedByte();
			Patroller ally;
			if ((ally = findAlly(flag)) != null)
				ally.setState(state);
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 37: // respawnItem
		{
			Patroller ally = findAlly(ev.readUnsignedByte());
			ally.screenX = ev.readUnsignedByte() << 8;
			ally.screenY = ev.readUnsignedByte() << 8;
			// The ally is placed and its walk counters restart before it moves again.
			ally.finished = false; ally.setState(0); ally.step = 0; ally.stepTotal = 0;
			for (int j = 0; j < 4; j++) ev.writeInt(0);
			return;
		}
		case 38: // setItemPosY
			findAlly(ev.readUnsignedByte()).layer = ev.readUnsignedByte();
			ev.writeInt(0); ev.writeInt(0);
			break;

		case 39: // setDirection
		{
			int target = ev.readByte(), flag = ev.readUnsignedByte(), dir = ev.readUnsignedByte();
			// Target 1 turns the player, target 2 turns a found ally, and target 3 stores dir as param
			// on the first entity with the flag. Any other target changes nothing.
			if (target == 1) player.setDirection(dir);
			else if (target == 2) { Walker ally; if ((ally = findAlly(flag)) != null) ally.setDirection(dir); }
			else if (target == 3) { for (int j = 0; j < entityCount; j++) if (entities[j].flag == flag) { entities[j].facing = dir; break; } }
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 40:
			applyMenuAction(2);
			break;

		case 41:
			saveState();
			break;

		case 42: // point-in-quad test
			ev.writeInt(Geometry.pointInQuad(ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(),
								ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte()) ? 1 : 0);
			// Replies 1 or 0, then six zeros, with no result.
			for (int j = 0; j < 6; j++) ev.writeInt(0);
			return;

		case 43:
			ev.writeInt(findAlly(ev.readUnsignedByte()).attrib);
			break;

		case 44:
		{
			int flag = ev.readUnsignedByte(), value = ev.readUnsignedByte();
			findAlly(flag).attrib = value;
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 45:
			// Frames of slowed play, during which the full update runs every other frame.
			slowMotionTimer = ev.readUnsignedByte();
			ev.writeInt(0);
			break;

		case 46:
		{
			boolean flag = ev.readByte() == 1;
			// scopeMoving is true while scopeStep is still inside scopePositions for the current
			// direction. scopeClosing counts upward from 0, and the other direction counts down to 0.
			boolean scopeMoving = (scopeClosing && scopeStep < scopePositions.length)
						   || (!scopeClosing && scopeStep >= 0);
			// The move is restarted only when the requested flag differs from scopeOpen and the
			// previous move has run past its end.
			if (flag != scopeOpen && !scopeMoving) {
				// Sets scopeClosing to the current scopeOpen and restarts from index 0 when it is true,
				// or from the last index (3 with four ranges) otherwise.
				scopeStep = (scopeClosing = scopeOpen) ? 0 : scopePositions.length - 1;
				if (scopeOpen) scopeOpen = false;
			}
			ev.writeInt(0);
			break;
		}
		case 47: // setActorFlagBit
		{
			int flag = ev.readUnsignedByte(), word = ev.readUnsignedByte(), bit = ev.readUnsignedByte();
			findAlly(flag).flagWords[word] |= (1 << bit);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 48: // clearActorFlagBit
		{
			int flag = ev.readUnsignedByte(), word = ev.readUnsignedByte(), bit = ev.readUnsignedByte();
			findAlly(flag).flagWords[word] &= ~(1 << bit);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 49:
			// The entity is used directly, so the flag must match one.
			findEntity(ev.readUnsignedByte()).setAccuracy(ev.readByte());
			ev.writeInt(0); ev.writeInt(0);
			break;

		case 50: // send the first idle barracks with the given flag to the player
		{
			int flag = ev.readUnsignedByte();
			// Only a barracks in state 0 is sent, and at most one per command. The target is the
			// player's tile position.
			for (int j = 0; j < barracksCount; j++)
				if (barracks[j].flag == flag && barracks[j].state == 0) {
					barracks[j].setTarget(player.screenX >> 8, player.screenY >> 8); break;
				}
			ev.writeInt(0);
			break;
		}
		case 51:
			pushText(ev.readUnsignedByte());
			ev.writeInt(0);
			break;

		case 52: // remove status bits from all entities with the given flag
		{
			int flag = ev.readUnsignedByte(); byte bits = (byte) ev.readByte();
			for (int j = 0; j < entityCount; j++) if (entities[j].flag == flag) entities[j].flags &= ~bits;
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 53:
		{
			int blend = ev.readByte();
			// The view is rebuilt only when the blend setting really changes.
			if (Effects.blendEnabled != (blend == 1)) { Effects.blendEnabled = (blend == 1); Effects.viewReset = true; }
			ev.writeInt(0);
			break;
		}
		case 54:
			addFloodCell(ev.readUnsignedByte(), ev.readUnsignedByte());
			ev.writeInt(0); ev.writeInt(0);
			break;

		case 55:
			// 0 applies Geometry.stepUp and anything else stepDown to the level's flag word.
			if (ev.readByte() == 0) levelData[currentLevel][6] = Geometry.stepUp(levelData[currentLevel][6]);
			else levelData[currentLevel][6] = Geometry.stepDown(levelData[currentLevel][6]);
			ev.writeInt(0);
			break;

		case 56: // set or clear bit 0 (hold) of an entity's waypoint flag
		{
			int flag = ev.readUnsignedByte(), waypoint = ev.readByte(), hold = ev.readByte();
			Entity entity = findEntity(flag);
			if (waypoint < entity.waypointFlags.length) {
				if (hold == 1) entity.waypointFlags[waypoint] |= 1;
				else entity.waypointFlags[waypoint] &= ~1;
			}
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 57:
		{
			int scriptId = ev.readUnsignedByte(), targetScript = ev.readUnsignedByte();
			// Sets the script skip that mode 1 offers on back.
			skipScriptId = scriptId; skipTargetScript = targetScript;
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 58: // scroll to location with a given speed
		{
			int x, y;
			x = ev.readUnsignedByte(); y = ev.readUnsignedByte(); int speed = ev.readUnsignedByte();
			followedActor = null;
			if (gameMode != 1) { x >>= 1; y >>= 1; }
			Camera.scrollToWithSpeed(x << 8, y << 8, speed);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 59: // clear bit 19 from flagged cells
			for (int j = 0; j < cellEntryCount; j++)
				if (hasFlag8(j)) cellInfo[j] &= ~0x80000;
			break;

		case 60:
			// Limits arrive in whole pixels and are halved in gameMode 3, as setState does.
			cameraMinX = ev.readUnsignedByte(); cameraMinY = ev.readUnsignedByte();
			cameraMaxX = ev.readUnsignedByte(); cameraMaxY = ev.readUnsignedByte();
			if (gameMode == 3 && cameraMaxX != -1) {
				cameraMaxY >>= 1; cameraMinX >>= 1; cameraMaxX >>= 1; cameraMinY >>= 1;
			}
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;

		case 61:
		{
			int flag = ev.readUnsignedByte();
			// Commands 61 and 69 set matching pickups to state 1 and 2 and write no reply.
			for (int j = 0; j < pickupCount; j++) { if (pickups[j].flag == flag) pickups[j].setState(1); }
			return;
		}
		case 62: // mark flag 19 the first time
			// The guard makes this fire at most once. achievementUnlocked starts out null, so it must be
			// allocated before this command arrives.
			if (!achievementUnlocked[19]) { achievementUnlocked[19] = true; lastAchievement = 19; saveAchievements(); }
			break;

		case 63:
			// skipBriefing is set after nextLevel, whose setState cleared it, so the next level
			// starts without its briefing.
			nextLevel(); skipBriefing = true;
			break;

		case 64: // reposition objectives by id
		{
			int objectiveId = ev.readUnsignedByte(); int x = ev.readUnsignedByte(); int y = ev.readUnsignedByte();
			// Every objective with the id is moved, not just the first.
			for (int j = 0; j < objectiveCount; j++) { if (objectives[j].id == objectiveId) { objectives[j].x = x << 8; objectives[j].y = y << 8; } }
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 65:
			if (ev.readByte() == 0) letterboxForced = false;
			else { letterboxForced = true; fadeStep = 0; letterboxHeight = 0; }
			ev.writeInt(0);
			break;

		case 66: // send the first matching entity to a destination
		{
			int flag = ev.readUnsignedByte(), x = ev.readUnsignedByte(), y = ev.readUnsignedByte();
			if (gameMode == 3) { x >>= 1; y >>= 1; }
			for (int j = 0; j < entityCount; j++) { if (entities[j].flag == flag && entities[j].state != 1 && entities[j].state != 17) { entities[j].targetX = x << 8; entities[j].targetY = y << 8; entities[j].setState(6); break; } }
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 67:
			ev.readByte();
			ev.writeInt(0);
			// Replies 0, then 1 as the result while the scope is up, else 0.
			if (scopeOpen) result = 1;
			break;

		case 68:
			ev.readUnsignedByte(); ev.readUnsignedByte();
			// Replies 0, then the screen size 240 and 322.
			ev.writeInt(0); ev.writeInt(240);
			result = 322;
			break;

		case 69:
		{
			int flag = ev.readUnsignedByte();
			for (int j = 0; j < pickupCount; j++)
				if (pickups[j].flag == flag) pickups[j].setState(2);
			return;
		}
		case 70:
			autoPlay = false;
			setObjectiveState(ev.readUnsignedByte(), 1);
			ev.writeInt(0);
			break;

		default:
			return;
		}
		// The closing value for every case that reaches here.
		ev.writeInt(result);
	}

	/**
	 * Returns the first of the first {@link #allyCount} allies whose
	 * flag equals the given tag, or null.
	 */
	private static Patroller findAlly(int flag) {
		int idx = 0;
		while (idx < allyCount) {
			// Only the first allyCount slots are scanned, so allies beyond that count are
			// never matched.
			if (allies[idx].flag == flag)
				return allies[idx];
			idx++;
		}
		return null;
	}

	/**
	 * Opens the panel. For layout 6 the camera is also scrolled towards
	 * the panel position.
	 */
	private static void openPanel(int textId, int x, int y, int type, int animation) {
		panel.sheet = 15;
		panel.setAnimation(animation);
		panel.flags |= 0x800;
		if (type == 6) {
			// Panel coordinates reach the camera shifted left by 8 bits. The y target sits 90
			// units below the panel, so y = 100 gives (100 + 90) << 8 = 48640.
			int scrollX = x << 8;
			int scrollY = (y + 80 + 10) << 8;
			panelX = (short) x;
			panelY = (short) y;
			panelTextId = (short) textId;
			// Saves the current view centre as the point mode 4 pans back to.
			returnX = Camera.viewX + 30720;
			returnY = Camera.viewY + 41216;
			Camera.scrollToWithSpeed(scrollX, scrollY, 4);
		} else {
			panelX = (short) x;
			panelY = (short) y;
			panelTextId = (short) textId;
		}
		// Unlike openDialog, this always clears captionTextId and takes messageTextId from the panel argument.
		captionTextId = -1;
		messageTextId = panelTextId;
		layoutPanel(type);
		applyMenuAction(4);
	}

	/**
	 * Returns the first of the first {@link #entityCount} entities whose
	 * flag equals the given tag, or null.
	 */
	private static Entity findEntity(int flag) {
		int idx = 0;
		while (idx < entityCount) {
			if (entities[idx].flag == flag)
				return entities[idx];
			idx++;
		}
		return null;
	}

	/**
	 * Sets or clears bit 0 of the ally's flags, or clears it on the
	 * current waypoint. A null ally or an unknown action does nothing.
	 */
	private static void setAllyFlag(Patroller ally, byte action) {
		if (ally == null)
			return;
		switch (action) {
			case 0:
				ally.flags |= 1;
				return;
			case 1:
				ally.flags &= ~1;
				return;
			case 2:
				if (ally.waypointIndex < ally.waypointCount)
					ally.waypointFlags[ally.waypointIndex] &= ~1;
				return;
			default:
				return;
		}
	}

	public static void openDialog(int captionId, int messageId, int type) {
		// A messageStart of -1 means no message is running. Only while a message is running does
		// the dialog sit 30 pixels lower.
		if (messageStart != -1L)
			panelShiftY = 30;
		else
			panelShiftY = 0;
		captionTextId = captionId;
		messageTextId = messageId;
		panel.sheet = 15;
		panel.setAnimation(0);
		panel.flags |= 0x800;
		// selectionPanel may still be null here, so its index is reset only when it exists.
		if (selectionPanel != null)
			selectionPanel.restoreFrame(0);
		layoutPanel(type);
		// Action 3 recomputes the height and enters the dialog mode.
		applyMenuAction(3);
	}

	/**
	 * Reads a state value by key. Keys 3 and 4 return the fixed
	 * dimensions 240 and 322.
	 */
	@Override
	public final int getValueAt(int key) {
		int value = 0;
		switch (key) {
			case 3:
				value = 240;
				break;
			case 4:
				value = 322;
				break;
			case 1:
				value = musicOn ? 1 : 0;
				break;
			case 0:
				value = entityCount;
				break;
			case 2:
				value = slideFinished ? 1 : 0;
				break;
			case 5:
				value = hideRadar ? 1 : 0;
				break;
			case 6:
				value = fireScript;
				break;
		}
		return value;
	}

	/**
	 * Writes a state value by key. Key 0 is ignored.
	 */
	@Override
	public final void setValue(int key, int value) {
		// Keys 2, 3 and 4 can only be read.
		switch (key) {
			case 0:
				break;
			case 1:
				musicOn = (value != 0);
				break;
			case 5:
				hideRadar = (value != 0);
				break;
			case 6:
				fireScript = value;
				break;
		}
	}

	/**
	 * Measures frame 16 of layer 7 and then the frame that matches the
	 * weapon type.
	 */
	private static void measureWeaponIcon(int weaponType) {
		// Frame 16 is measured for every type, including values outside 0 to 3, which get no second
		// measure.
		layers[7].measure(16, 0, 0, 0);
		switch (weaponType) {
			case 0:
				layers[7].measure(13, 0, 0, 0);
				break;
			case 1:
				layers[7].measure(4, 0, 0, 0);
				break;
			case 2:
				layers[7].measure(6, 0, 0, 0);
				break;
			case 3:
				layers[7].measure(5, 0, 0, 0);
				break;
		}
	}

	/**
	 * Resets layer 7 and returns the offset derived from the fourth
	 * grid value.
	 */
	private static int computeOffset() {
		layers[7].measure(0, 0, 0, 0);
		return 313 - NavGrid.bounds[3];
	}

	/**
	 * Draws the HUD texts: the given text id in the centre and the
	 * texts 64 and 65 along the bottom edge.
	 */
	public static void drawHud(int textId) {
		Log.setAsset(assetTable[0]);
		hudText = Log.loadString(textId, hudText);
		Log.drawString(hudText, 120, 161, 3);
		hudText = Log.loadString(64, hudText);
		Log.drawString(hudText, 0, 322, 36);
		hudText = Log.loadString(65, hudText);
		Log.drawString(hudText, 240, 322, 40);
	}

	/**
	 * Draws a white bar whose width is the given percentage of 240.
	 */
	private static void drawBar(Painter g, int percent) {
		g.setColor(16777215);
		g.fillRect(0, 281, (percent * 240) / 100, 10);
	}

	/**
	 * Draws the bottom soft-key frames for the current mode: frame 1 centred, frame 18 at the
	 * left, or frame 50 at the right in mode 10.
	 */
	private static void drawStatusBar() {
		// Scaling is pushed except in mode 0 of gameMode 1, and popped under the same test at the
		// end.
		if (mode != 0 || gameMode != 1)
			NavGrid.pushScale(false);
		statusBar: {
			switch (mode) {
				case 2:
				case 9:
				case 11:
					break;
				case 3:
				case 4:
				case 10:
					if (mode == 10) {
						layers[7].drawFrame(50, 226,
								309, 0);
						break;
					}
					// measure has to come before drawFrame, because the position is read from
					// NavGrid.bounds for the sprite just set. Subtracting frame[3] from 321
					// bottom-aligns it.
					layers[7].measure(1, 0, 0, 0);
					layers[7].drawFrame(1, 120, 321 - NavGrid.bounds[3], 0);
					break;
				default:
					if ((mode == 1 && skipScriptId != -1
							&& skipTargetScript != -1)
							|| (gameMode == 2 && fireScript != -1)) {
						layers[7].measure(18, 0, 0, 0);
						layers[7].drawFrame(18, 10, 321 -
								NavGrid.bounds[3], 0);
					}
					if (hudShown) {
						layers[7].measure(1, 0, 0, 0);
						layers[7].drawFrame(1, 120, 321 - NavGrid.bounds[3], 0);
					}
					break statusBar;
			}
			// Only modes 2, 3, 4, 9, 10 and 11 reach this test, and each draws frame 18 at x 10.
			if (mode != 10 && mode != 2 && mode != 9 && mode != 11 && mode != 3 && mode != 4) {
				layers[7].measure(1, 0, 0, 0);
				layers[7].drawFrame(1, 120, 321 - NavGrid.bounds[3], 0);
			} else {
				layers[7].measure(18, 0, 0, 0);
				layers[7].drawFrame(18, 10, 321 - NavGrid.bounds[3], 0);
			}
		}
		if (mode != 0 || gameMode != 1)
			NavGrid.popScale();
	}

	/**
	 * Grows the panel over five frames, using progressSteps as a percentage of height centred on
	 * y, and draws its corner frames. At 100 percent the caption and message text are drawn
	 * inside.
	 */
	private static void drawProgressBar(Painter painter, int x, int right, int y, int height) {
		int progressPercent = 100;
		if (progressStep < progressSteps.length) {
			progressPercent = progressSteps[progressStep];
			progressStep++;
		}
		// At 50 percent of a 40-pixel height the box spans y - 10 to y + 10.
		int top = y - (progressPercent >> 1) * height / 100;
		// The top edge stays at least 4 pixels down, and the bottom edge is kept at least
		// panelBarHeight below that margin.
		if (top < 4)
			top = 4;
		int bottom = y + (progressPercent >> 1) * height / 100;
		if (bottom - panelBarHeight < 4)
			bottom = 4 + panelBarHeight;

		drawTileRun(painter, -1154272461, x, top, right - x, progressPercent * height / 100);

		layers[10].drawFrame(37, x, top, 0);
		layers[10].drawFrame(39, x, bottom, 0);

		layers[10].drawFrame(38, right, top, 0);
		layers[7].drawFrame(60, right - 3, bottom - 3, 0);
		if (progressPercent == 100) {

			if (captionTextId != -1) {
				hudText = Log.loadString(captionTextId,
						hudText);
				Log.setAsset(assetTable[3]);

				Log.drawString(hudText, x + 10,
						top + 4, 0);
			}
			if (messageTextId != -1) {
				Log.setAsset(assetTable[0]);
				// Log.fill's result replaces wrapLines, and drawText then reads from that array.
				wrapLines = Log.wrapText(hudText = Log.loadString(messageTextId,
						hudText), wrapLines, panelBarWidth - 20, (short) 124);
				Log.drawSpan(hudText, wrapLines, 1, wrapLines[0], x + 10, bottom - 4, 36);
			}
		}
	}

	/**
	 * panelType sets the layout: 1, 3, 5 and 8 put the frame at x 36 with the bar to its right, 2
	 * and 4 put it at x 204 with the bar to its left, 6 and 7 centre on y 161, and 9 and 10 draw
	 * only the bar.
	 */
	private static void drawPanel(Painter painter) {
		NavGrid.pushScale(false);
		switch (panelType) {
			case 1:
			case 3:
			case 5:
				layers[10].drawFrame(35,36, 85 + panelShiftY, 0);
				if (panel.frame > 6) {
					if (panelType == 1) {
						layers[10].drawFrame(32, 36, 85 + panelShiftY, 0);
					} else if (panelType == 3) {
						layers[10].drawFrame(40, 36, 85 + panelShiftY, 0);
					} else {
						layers[10].drawFrame(42, 36, 85 + panelShiftY, 0);
					}
				}
				panel.draw(painter,36, 85 + panelShiftY);
				drawProgressBar(painter,70, 230, 85 + panelShiftY, panelBarHeight);
				break;
			case 2:
			case 4:
				layers[10].drawFrame(36,204,85 + panelShiftY, 0);
				if (panel.frame > 6) {
					if (panelType == 2) {
						layers[10].drawFrame(31,204, 85 + panelShiftY, 0);
					} else {
						layers[10].drawFrame(41,204, 85 + panelShiftY, 0);
					}
				}
				panel.draw(painter,204, 85 + panelShiftY);
				drawProgressBar(painter,10, 170, 85 + panelShiftY, panelBarHeight);
				break;
			case 6:
			case 7:
				layers[10].drawFrame(35,36, 161, 0);
				drawProgressBar(painter,70, 230, 161, panelBarHeight);
				selectionPanel.draw(painter,36, 161);
				break;
			case 8:
				layers[10].drawFrame(35,36, 85 + panelShiftY, 0);
				panel.draw(painter,36, 85 + panelShiftY);
				if (panel.isFinished()) {
					selectionPanel.draw(painter,36, 85 + panelShiftY);
				}
				drawProgressBar(painter,70, 230, 85 + panelShiftY, panelBarHeight);
				break;
			case 9:
			case 10:
				drawProgressBar(painter,10, 230, 161, panelBarHeight);
				break;
			default:
				break;
		}
		NavGrid.popScale();
	}

	/**
	 * Goes from play to menu state 2, except in modes 2, 9, 10 and 11 or while a slide to mode 8
	 * runs. Slide modes 6 and 7 do not overwrite defaultMode.
	 */
	public final void onCancelPressed() {
		soundPlayer.stop();

		if (currentScreen == 1
				&& mode != 10
				&& mode != 9
				&& mode != 11
				&& mode != 2
				&& (!menu.animating || nextMode != 8)) {
			if (mode != 6
					&& mode != 7
			) {
				defaultMode = mode;
			}
			changeMode(2);
			menu.changeState(2);
		}
	}

	/**
	 * Restarts the menu sound countdown when on the menu with sound enabled.
	 */
	public final void reset() {
		if (currentScreen == 2 && soundPlayer.isEnabled()) {
			MenuScreen.countdown = 20;
		}

	}

	/**
	 * Saves settings except on the language screen, then stops scripts and sound.
	 */
	public final void release() {
		// On screen 9 the settings are not saved; every other screen saves them first.
		if (currentScreen != 9) {
			saveSettings();
		}
		releaseResources();
		soundPlayer.stop();
	}

	/**
	 * Routes a key to the current screen while no menu slide runs. Play handles the lists of modes
	 * 9 and 11, pause keys, the fire script and mode 2. Screen 4 pages the briefing or starts the
	 * level.
	 */
	public final void keyPressed(int key) {
		if (menu.animating) {
			return;
		}
		if (currentScreen == 2 || currentScreen == 3) {
			moreGames.readByte(key);
		}
		switch (currentScreen) {
			case 1:
				if (mode == 11) {
					// Any of keys 32, 4096, 16 or 524288 pages the achievement list. After the
					// last page comes the next level.
					if (key != 32 && key != 4096 && key != 16 && key != 524288) {
						break;
					}
					if (resultPage + 1 << 2 < resultCount) {
						resultPage++;
						return;
					}
					resultPage = 0;
					nextLevel();
					return;
				}
				if (mode == 9) {
					if (key != 32 && key != 4096 && key != 16 && key != 524288) {
						break;
					}
					// Mode 9 opens the achievement list when there is something to show, otherwise
					// goes straight to the next level.
					if (resultCount > 0) {
						applyMenuAction(11);
						return;
					}
					nextLevel();
					return;
				}
				if ((key == 64
						|| key == 524288)
						&& mode != 2 &&
						mode != 9 &&
						mode != 11 && mode != 10 && mode != 1) {
					// Keys 64 and 524288 slide to mode 8 from modes 0, 3 and 4 and the slide
					// modes.
					defaultMode = mode;
					Camera.setShaking(false);
					startReplay(8);
				}
				// A fireScript of -1 means no script is set.
				if (fireScript != -1 && (key == 32 || key == 4096 || key == 16)) {
					scene.start(fireScript, -1);
				}
				if (mode == 2
						&& (key == 32 || key == 4096 || key == 16)) {
					changeMode(2);
					menu.changeState(1);
					return;
				}
				break;
			case 2:
				menu.handleKey(key);
				return;
			case 3:
				return;
			case 4:
				if (!skipBriefing) {
					if (key != 4096 && key != 16) {
						if (loadPhase == 11) {
							// After loading, keys 1, 512, 4 and 2048 page back and 2, 32768, 8 and
							// 8192 page forward.
							if (key != 1 && key != 512 && key != 4 && key != 2048) {
								if ((key != 2 && key != 32768 && key != 8 && key != 8192)
										|| briefingLines[0] <= (briefingPage + 1) * 9) {
									break;
								}
								briefingPage++;
								break;
							}
							if (briefingPage > 0) {
								briefingPage--;
								return;
							}
						}
						break;
					}
					// With nine lines to a page and briefingLines[0] at 20, confirm moves to page 1
					// (20 > 9), then to page 2 (20 > 18). On page 2 it ends the text, which in
					// camera mode 11 resets the level.
					if (briefingLines[0] > (briefingPage + 1) * 9) {
						briefingPage++;
						return;
					}
					if (loadPhase == 11) {
						Camera.state = 0;
						Camera.setShaking(false);
						resetLevel();
						// This copies the first achievementCount entries, so both flag arrays must exist
						// by now and hold at least achievementCount entries.
						for (int i = 0; i < achievementCount; i++) {
							achievementsShown[i] = achievementUnlocked[i];
						}
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Screen 2 coordinates are shifted up 10 pixels here and in the other two pointer handlers.
	 */
	public final void pointerPressed(int x, int y) {
		if (currentScreen == 2) {
			y -= 10;
		}
		cursorX = x;
		cursorY = y;
		inputCleared = false;
		clickX = x;
		clickY = y;
		pointerDown = true;
		releasePending = false;
		pressedRight = false;
		downFlag = false;
		switch (currentScreen) {
			case 1:
				switch (mode) {

					case 0: {
						// The bottom centre strip, 80 by 40 at (80, 282), slides to mode 8 in
						// modes 0 and 1.
						if (Geometry.contains(x, y, 80, 282, 80, 40)) {
							defaultMode = mode;
							startReplay(8);
						}
						// the hit areas follow the frame bounds of the sprites set just before
						if (gameMode == 3) {
							layers[10].measure(41, 0, 0, 0);
							if (Geometry.contains(cursorX, cursorY, 0, 249 + 2 * NavGrid.bounds[1],
									2 * (NavGrid.bounds[2] - NavGrid.bounds[0]),
									2 * (NavGrid.bounds[3] - NavGrid.bounds[1]))) {
								// An open scope picks the first position once and is then
								// closed; otherwise the last position is picked. scopeClosing
								// records which one.
								scopeStep = (scopeClosing = scopeOpen) ? 0 : scopePositions.length - 1;
								if (scopeOpen) {
									scopeOpen = false;
								}
							}
							layers[10].measure(42, 0, 0, 0);
							if (Geometry.contains(cursorX, cursorY, 240 - 2 * (NavGrid.bounds[2] - NavGrid.bounds[0]), 0,
									2 * (NavGrid.bounds[2] - NavGrid.bounds[0]),
									2 * (NavGrid.bounds[3] - NavGrid.bounds[1]))) {
								downPending = true;
							}
							return;
						}
						// In gameMode 2 a press only cancels a pending bomb request. The drop
						// comes on release.
						if (gameMode == 2) {
							fireRequested = false;
							return;
						}
						// Each measure replaces NavGrid.bounds, so every edge is read before the
						// next measure. sideEdge and sideTop use the frame of sprite 3, not 25.
						layers[7].measure(29, 0, 0, 0);
						int leftEdge = 20 + NavGrid.bounds[2];
						int leftTop = 304 - (NavGrid.bounds[3] - NavGrid.bounds[1]);
						layers[7].measure(25, 0, 0, 0);
						int rightEdge = 235 - NavGrid.bounds[2];
						int rightTop = 313 - NavGrid.bounds[3];
						layers[7].measure(3, 0, 0, 0);
						int sideTop = rightTop - 9 - NavGrid.bounds[3];
						int sideEdge = 235 - NavGrid.bounds[2];
						// Touch zones are tested in order: the pad at the bottom left, the fire
						// button, the button above it, and a strip above that right of x 220. Each
						// sets one flag and clears the others.
						if (x < leftEdge && y > leftTop) {
							clickPending = true;
							fireRequested = false;
							downPending = false;
							lockFlag = false;
							return;
						}
						if (x > rightEdge && y > rightTop && player != null
								&& player.state != 13) {
							fireRequested = true;
							downPending = false;
							clickPending = false;
							lockFlag = false;
							return;
						}
						if (x > sideEdge && y > sideTop && y < rightTop - 9) {
							downPending = true;
							fireRequested = false;
							clickPending = false;
							lockFlag = false;
							return;
						}
						if (x > 220 && y < sideTop && y > sideTop - 63) {
							lockFlag = true;
							downPending = false;
							fireRequested = false;
							clickPending = false;
							return;
						}
						break;
					}
					case 1:
						if (Geometry.contains(x, y, 80, 282, 80, 40)) {
							defaultMode = mode;
							startReplay(8);
						}
						break;
					default:
						break;
				}
				return;
			case 2:
				return;
			case 3:
				moreGames.setXY(x, y);
				return;
			case 4:
				// After loading, a tap on the upper area pages forward or starts the level. The
				// arrows below page either way.
				if (!skipBriefing && loadPhase == 11) {
					if (Geometry.contains(x, y, 0, 0, 240, 282)) {
						if (briefingLines[0] > (briefingPage + 1) * 9) {
							briefingPage++;
						} else if (loadPhase == 11) {
							Camera.state = 0;
							resetLevel();
							for (int i = 0; i < achievementCount; i++) {
								achievementsShown[i] = achievementUnlocked[i];
							}
						}
					}
					if (Geometry.contains(x, y, 120, 297, 50, 25) && briefingLines[0] > (briefingPage + 1) * 9) {
						briefingPage++;
					}
					if (Geometry.contains(x, y, 70, 297, 50, 25) && briefingPage > 0) {
						briefingPage--;
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Records a release and handles soft-key zones. After clearInput, a release with no new press
	 * does nothing, so a press begun before a screen change does not act on the new screen.
	 */
	public final void pointerReleased(int x, int y, long timestamp) {
		if (currentScreen == 2) {
			y -= 10;
		}
		if (inputCleared) {
			return;
		}
		pointerDown = false;
		pointerDragging = false;
		clickPending = false;
		fireRequested = false;
		releasePending = true;
		// Buttons act on release: downPending becomes downFlag and lockFlag becomes pressedRight.
		downFlag = downPending;
		downPending = false;
		pressedRight = lockFlag;
		lockFlag = false;
		switch (currentScreen) {
			case 1:
				switch (mode) {
					case 0:
						if (gameMode == 2) {
							fireRequested = true;
							return;
						}
						if (gameMode == 3) {
							return;
						}
						if (player.animator.sheet == 1) {
							layers[7].measure(3, 0, 0, 0);
							return;
						}
						break;
					case 1:
						// Bottom left, 60 by 40, is back. Confirm is the bottom right 80 by 40 in
						// modes 2, 9 and 10, and the centre strip in modes 3 and 4.
						if (Geometry.contains(x, y, 0, 282, 60, 40)) {
							backFlag = true;
							return;
						}
						break;
					case 2:
					case 10:
						if (Geometry.contains(x, y, 0, 282, 60, 40)) {
							backFlag = true;
						}
						if (Geometry.contains(x, y, 160, 282, 80, 40)) {
							confirmFlag = true;
							return;
						}
						break;
					case 3:
					case 4:
						if (Geometry.contains(x, y, 0, 282, 60, 40)) {
							backFlag = true;
						}
						if (Geometry.contains(x, y, 80, 282, 80, 40)) {
							confirmFlag = true;
							return;
						}
						break;
					case 9:
						if (Geometry.contains(x, y, 0, 282, 60, 40)) {
							backFlag = true;
						}
						if (Geometry.contains(x, y, 160, 282, 80, 40)) {
							confirmFlag = true;
						}
						// Taps above y 99 scroll up, clamped at 0. Taps below resultHeight scroll
						// down, and a step that makes scrollOffset + fittingCount reach entryCount
						// is undone.
						if (y < 99) {
							menu.scrollOffset--;
							if (menu.scrollOffset < 0) {
								menu.scrollOffset = 0;
								return;
							}
							break;
						}
						if (y > MenuScreen.contentHeight) {
							menu.scrollOffset++;
							if (menu.scrollOffset + menu.fittingCount >= objectiveCount) {
								menu.scrollOffset--;
							}
						}
						break;
					default:
						break;
				}
				return;
			case 2:
				menu.handlePointer(x, y, timestamp);
				return;
			case 5:
			case 7:
			case 8:
				if (Geometry.contains(x, y, 0, 282, 60, 40)) {
					backFlag = true;
				}
				if (Geometry.contains(x, y, 160, 282, 80, 40)) {
					confirmFlag = true;
					return;
				}
				break;
			case 9: {
				if (Geometry.contains(x, y, 0, 282, 60, 40)) {
					backFlag = true;
				}
				// Taps above the list send keyPressed(1), taps below it keyPressed(2), and a tap
				// on a line picks that language.
				int lineHeight = Log.lineHeight();
				int listTop = 161 - (lineHeight * languageCount >> 1);
				if (Geometry.contains(x, y, 0, 0, 240, listTop)) {
					keyPressed(1);
				}
				int listBottom = listTop + lineHeight * languageCount;
				if (Geometry.contains(x, y, 0, listBottom, 322, 322 - listBottom - 40)) {
					keyPressed(2);
				}
				if (Geometry.contains(x, y, 0, listTop, 240, listBottom - listTop)) {
					int prevIndex = languageIndex;
					if ((languageIndex = (y - listTop) / lineHeight) >= 0 && languageIndex < languageCount) {
						Log.select(languageIndex);
						saveSettings();
						changeMode(5);
						break;
					}
					// An index outside the list restores the previous languageIndex and ends handling.
					languageIndex = prevIndex;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	/**
	 * A drag updates only clickX and clickY, so cursorX keeps the press point.
	 */
	public final void pointerDragged(int x, int y) {
		if (currentScreen == 2) {
			y -= 10;
		}
		pointerDragging = true;
		clickX = x;
		clickY = y;
	}

	/**
	 * Returns true once per release, then false until the next one.
	 */
	public static boolean consumePointerRelease() {
		if (releasePending) {
			releasePending = false;
			return true;
		}
		return false;
	}

	/**
	 * Returns the drag y only while a drag is in progress, else -1.
	 */
	public static int getDragY() {
		if (pointerDragging) {
			return clickY;
		}
		return -1;
	}

	/**
	 * Clears every pointer and soft-key flag and moves the cursor off the screen. inputCleared
	 * then swallows the next release.
	 */
	public static void clearInput() {
		pointerDown = false;
		releasePending = false;
		pointerDragging = false;
		clickPending = false;
		fireRequested = false;
		downPending = false;
		downFlag = false;
		lockFlag = false;
		pressedRight = false;
		inputCleared = true;
		backFlag = false;
		confirmFlag = false;
		cursorX = -1;
		cursorY = -1;
	}

	/**
	 * Plays once, and only when the player exists and is enabled.
	 */
	public static void playSound(int soundId) {
		if (soundPlayer != null && soundPlayer.isEnabled()) {
			soundPlayer.setLoopCount(1);
			soundPlayer.play(soundId);
		}
	}

	/**
	 * Loops without end, and only when the player exists and is enabled.
	 */
	public static void playLooped(int soundId) {
		if (soundPlayer != null && soundPlayer.isEnabled()) {
			// On screen 3 with menu item 6 selected, the looped sound is not started. menu
			// must be set before this runs.
			if (MenuScreen.menuItems[menu.selectedIndex] == 6 && currentScreen == 3) {
				return;
			} else {
				soundPlayer.setLoopCount(-1);
				soundPlayer.play(soundId);
			}
		}
	}

	private static void releaseResources() {
		if (scene != null) {
			// The loop walks backwards from scene.activeCount, so any shift caused by stop falls on
			// entries already checked.
			for (int i = scene.activeCount; i >= 0; i--) {
				if (scene.table[scene.activeList[i]] != null) {
					scene.stop(i);
				}
			}
		}
		// The kd-tree arrays are dropped. resetLevel rebuilds them for the next level.
		treeKeys = null;
		treeChildren = null;
		if (PathFinder.nodes != null) {
			PathFinder.nodes.clear();
		}
	}

	/**
	 * Drops every sheet except 5, 7, 10, 13, 15 and 17, which stay loaded across levels.
	 */
	public static void releaseLayers() {
		layers[0] = null;
		layers[1] = null;
		layers[2] = null;
		layers[16] = null;
		layers[20] = null;
		layers[3] = null;
		layers[4] = null;
		layers[6] = null;
		layers[8] = null;
		layers[9] = null;
		layers[11] = null;
		layers[12] = null;
		layers[14] = null;
		layers[18] = null;
		layers[19] = null;
		System.gc();
	}
}

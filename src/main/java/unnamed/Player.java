package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

public final class Player implements ViewListener, Tickable, Drawable
{

	// Number of entity slots cleared on release
	public static final int ENEMY_COUNT = 89;

	public static byte mode;
	public static byte defaultMode;
	public static byte gameMode;
	public static Walker player;
	public static Entity[] entities;
	public static byte[] enemyOrder;
	private static int tempCounter;
	public static int frame;
	public static int score;
	public static Patroller[] tiles;
	public static ObjectState[] items;
	private static ObjectState[] actorsB;
	private static ChaserUnit[] effects;
	private static Monster[] crates;
	public static Monster[] checkpoints;
	public static Monster[] pickups;
	public static ObjectState[] actors;
	public static ObjectState[] actorsD;
	public static ObjectState[] actorsE;
	private static Vector dynamicObjects;
	public static int entityCount;
	public static int entityCount2;
	public static int objectCount;
	public static int projectileCount;
	private static int cursorX2;
	private static int crateCount;
	public static int cameraX;
	public static int pickupCount;
	private static int effectCount;
	public static int cursor;
	public static int npcCount;
	private static int lastTarget;
	private static int lastMode;
	private static int levelHeight;
	private static int indexCount;
	private static int[] heapCost;
	private static short[] tileTypes;
	private static int heapSize;
	private static short[] dirtyFlags;
	private static int[] indexBuffer;
	private static int[] cellPacked = new int[1153];
	private static int[] cellInfo = new int[1153];
	private static Button[] buttons = new Button[12];
	private static int[] levels = new int[12];
	private static short[] nodeOrder = new short[1153];
	private static int[] candidateList = new int[100];
	private static int[] spareList = new int[100];
	private static int candidateCount;
	private static int spareCount;
	private static int[] pendingKeys = new int[50];
	private static int[] colHist = new int[50];
	private static int[] quadValues = new int[4];
	private static int[] quadLimits = new int[4];
	private static int[] quadCounts = new int[4];
	private static boolean forwardSearch;
	private static boolean musicOn;
	public static boolean paused;
	public static int score2;
	public static int focusEntity = -1;
	public static long elapsedMs;
	public static boolean gameOver;
	private static int dirX = -1;
	private static int dirY = 0;
	private static int lastKey = -1;
	private static int lastDir = -1;
	private static int comboCount = 0;
	private static int comboTimer = -1;
	private static Patroller activeTile;
	public static Entity activeSprite;
	private static int[] buttonStates = new int[2];
	private static int[] bonusTable =  { -2560, -2560,   2304,  2304,   2304, -2048, -2048, 1280, 1024 };
	private static int queueHead;
	private static int hideTimer;
	private static boolean fadeIn;
	private static int levelIndex;
	private static boolean fromStart;
	private static int[][] hitRanges = {
		{ 150, 161 },
		{ 180, 201 },
		{ 210, 241 },
		{ 240, 281 },
	};
	private static int actionCooldown = 0;
	private static int pendingCount = 0;
	public static int difficulty = 0;
	private static int menuIndex = 0;
	private static int bgOffset;
	private static int fgOffset;
	private static boolean abortFlag;
	private static int bufferSize;
	static final int[] defaultKinds = { 6 };
	public static PacketBuffer audioMixer;
	public static MediaPlayer renderer;
	public static Event scene;
	public static Object[] assetTable;
	public static ByteText hudText = new ByteText("");
	private static ByteText labels = new ByteText("");
	public static ByteText messageBuffer = new ByteText(64);
	public static short palette[] = new short[128];
	private static short auxShorts[] = new short[50];
	private static ObjectState cursorActor;
	public static int itemCount;
	private static int levelIndex2;
	private static int[][][] grid3;
	public static int[][] levelData;
	public static int currentLevel;
	private static long frameStamp;
	private static int[] palette2 = new int[240];
	private static boolean flagA = false;
	public static boolean flagB = false;
	private static boolean busy2 = false;
	private static boolean paused2 = false;
	public static int checksum = -1;
	private static int idleTicks = 0;
	private static int cooldown;
	private static int anim = 0;
	public static short[] hudValues = new short[6];
	public static boolean doneFlag;
	private static long hintStart;
	private static Button panel;
	private static Button endTimer;
	private static ByteText[] labelsArr = new ByteText[2];
	private static MenuScreen menu;
	private static int loginState;
	private static int loadStep;
	private static int loadPhase;
	private static int counterB;
	private static boolean busy3;
	private static int cacheIndex;
	private static int mp;
	private static short fieldA;
	private static short barX;
	private static short fieldC;
	private static byte fieldD;
	private static boolean exitRequested;
	private static short fieldF;
	private static short fieldG;
	private static short fieldH;
	private static byte fieldI;
	private static int animTimer;
	private static int offsetY;
	private static short lastBank;
	public static boolean musicEnabled = true;
	static NavGrid[] layers;
	private static int[][] playerOffsets;
	private static int[][] defaultLayoutArray;
	private static int[] layoutRow;
	public static boolean hideRadar;
	private static int[] routeData;
	private static int[] boundsXY;
	private static int cursorX3;
	private static int cursorY2;
	private static int[] offsets;
	private static byte[] dataBytes;
	private static int dataLen;
	private static int hoverIndex;
	private static int hoverCount;
	private static int[] markers;
	private static int hitCount2;
	private static int marginY;
	private static int routeStartX;
	private static int routeStartY;
	private static long deadline;
	private static ImageHolder cachedImage;
	private static boolean busy;
	// Draws the backdrop once more over the whole frame; nothing sets it.
	private static boolean overlayActive;
	private static boolean blink;
	public static Cell[] buttons2;
	public static int buttonCount;
	public static int screenH;
	public static int heading;
	public static boolean autoPlay = true;
	public static int alpha = 0;
	public static int tint = 0;
	private static int kills1;
	private static int bottomIndex;
	private static int hitCount;
	public static int volume;
	public static int pan = 0;
	public static boolean hitFlash;
	public static boolean[] checkedFlags = null;
	private static boolean[] drawnMask = null;
	public static boolean[] changed = null;
	public static int[] counts = null;
	private static int lastId;
	private static long messageStart;
	public static int flagCount;
	private static int bombs = 0;
	private static int cacheMisses = 0;
	private static byte[] buffer = new byte[1024];
	public static byte[] cache = null;
	private static int ctrA;
	private static int auxPos;
	private static int ctrC;
	private static int countPos;
	private static int ctrE;
	private static int ctrF;
	private static short[] outX = new short[64];
	private static short[] outY = new short[64];
	public static int bestX = -1;
	public static int bestY = -1;
	public static int bestScore = -1;
	public static int bestIndex = -1;
	private static ImageHolder targetImage = null;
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
	public static final int[] dirDeltaX =
	{
		0, 179, 256, 179, 0, -179, -256, -179, 0,
	};
	public static final int[] cosTable =
	{
		-256, -179, 0, 179, 256, 179, 0, -179, 0,
	};
	private static int[][] edgeTable =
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
	private static int[] prefixSum;
	private static int[] angleTable;
	public static int[] typeRanks;
	public static int[] stepX;
	public static int[] stepY;
	private static ImageHolder[] triggers;
	private static ImageHolder[] triggerSets;
	private static ImageHolder[] shadows;
	private static ImageHolder[] shadowSets;
	private static ImageHolder shadowCur;
	private static long lastSpawnA = 0L;
	private static long lastSpawnB = 0L;
	public static boolean autoFire = false;
	private static boolean confirmed = false;
	private static boolean dirty = false;
	public static int cursorX = 0;
	public static int cursorY = 0;
	public static int clickX = 0;
	public static int clickY = 0;
	public static int stateE = 0;
	public static boolean clickPending = false;
	public static boolean fireRequested = false;
	private static boolean downPending = false;
	public static boolean downFlag = false;
	private static boolean lockFlag = false;
	public static boolean pressedRight = false;
	private static boolean altFlag = false;
	public static boolean backFlag = false;
	public static boolean confirmFlag = false;
	private static int pendingItemA = -1;
	private static int pendingItemB = -1;
	public static boolean enabled = true;
	private static int layoutMode = 0;
	private static int[] thresholds =
	{
		Integer.MIN_VALUE, 1610612736, 1073741824, 805306368, 536870912, 402653184, 268435456,
		167772160, 134217728, 100663296, 67108864, 50331648, 33554432, 16777216
	};
	private static int[] ringX = { -53, 16, 78, 90, 53, -15, -78, -90 };
	private static int[] ringY = { 54, 90, 78, 16, -54, -90, -79, -16 };
	private static int[] ringX2 = { -77, -91, -55, 15, 78, 90, 53, -16 };
	private static int[] ringY2 = { -77, -16, 52, 90, 78, 16, -54, -90 };
	private static final int[] progressSteps =
	{
		5, 25, 50, 70, 90
	};
	private static int progressStep = 0;
	// hudValues[4] blink bit of each weapon type 0 to 3, as paint tests them
	public static final int[] itemFlagBits = { 0x10, 8, 4, 2 };

	public final void initGame()
	{

		// Initial cursor position: 30720 and 41216.
		cursorX3 = 30720;
		cursorY2 = 41216;

		lastBank = -1;

		// Eleven asset slots; only slots 0 to 3 are filled in this method.
		assetTable = new Object[11];
		for (int i = 0; i < assetTable.length; i++)
		{
			assetTable[i] = null;
		}


		audioMixer = new PacketBuffer();
		(renderer = MediaPlayer.getInstance()).init();
		renderer.setSource(new ResourceAdapter());
		renderer.setEnabled(false);
		renderer.setDelay(50);
		menu = new MenuScreen();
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
		itemCount = Log.readLanguages(header);

		Log.select(1);

		byte[] data = DataReader.readBytes(312);
		triggers = DataReader.loadImages(313, new int[]
										{
											-1, 314, 315, 316
										});
		// All four trigger entries are loaded against the same data block read from entry 312.
		assetTable[0] = Log.load(triggers[0], data);
		assetTable[1] = Log.load(triggers[1], data);
		assetTable[2] = Log.load(triggers[2], data);
		assetTable[3] = Log.load(triggers[3], data);

		// Evaluated before the saved settings are read, so the checksum tested here is the value
		// held before readInt below can replace it.
		MenuScreen.confirmRequired = !Log.recordMissing(1) || checksum != -1;
		cache = null;

		byte[] saved;
		int slot;
		// When record 0 is missing, the slot comes from Log.find(-1). A negative result switches to
		// mode 9; otherwise the slot is selected, tiles are flushed and mode 5 starts.
		if (Log.recordMissing(0))
		{
			if ((slot = Log.find(-1)) < 0)
			{
				changeMode(9);
			}
			else
			{
				Log.select(slot);
				flushTiles();
				changeMode(5);
			}

		}
		else
		{
			// restore the saved settings, if any
			if (!Log.recordMissing(0) && (saved = Log.read(0)) != null)
			{
				// The saved record must fit the 1024-byte buffer. Its layout is read in order:
				// level byte, difficulty byte, music flag, checksum int, menu index int, starting
				// from read position ctrA = 0.
				System.arraycopy(saved, 0, buffer, 0, saved.length);
				ctrA = 0;
				currentLevel = readUnsignedByte();
				difficulty = readUnsignedByte();
				musicEnabled = readBool();
				checksum = readInt();
				menuIndex = readInt();
			}

			// A negative menu index falls back to the same Log.find(-1) slot lookup as above.
			if (menuIndex < 0)
			{
				if ((slot = Log.find(-1)) < 0)
				{
					changeMode(9);
				}
				else
				{
					Log.select(slot);
					flushTiles();
					changeMode(5);
				}
			}
			else
			{
				Log.select(menuIndex);
				flushTiles();
				changeMode(5);
			}
		}

		Log.setAsset(assetTable[0]);
		defaultMode = 0;
		// Sets cooldown to 14, the number of entries in thresholds.
		cooldown = thresholds.length;
		paused2 = false;
	}

	/**
	 * Drops every object pool and the Effects buffers. The loops use fixed counts, so each array
	 * present must have at least that many slots.
	 */
	public static void releaseResources2()
	{

		if (player != null)
		{
			player = null;
		}

		if (entities != null)
		{
			// entities must have at least ENEMY_COUNT (89) slots.
			for (int i = 0; i < ENEMY_COUNT; i++)
			{
				if (entities[i] != null)
				{
					entities[i] = null;
				}
			}
			entities = null;
		}

		if (actors != null)
		{
			for (int i = 0; i < 14; i++)
			{
				if (actors[i] != null)
				{
					actors[i] = null;
				}
			}
			actors = null;
		}


		if (actorsD != null)
		{
			for (int i = 0; i < 5; i++)
			{
				if (actorsD[i] != null)
				{
					actorsD[i] = null;
				}
			}
			actorsD = null;
		}

		if (actorsE != null)
		{
			for (int i = 0; i < 5; i++)
			{
				if (actorsE[i] != null)
				{
					actorsE[i] = null;
				}
			}
			actorsE = null;
		}

		if (actorsB != null)
		{
			for (int i = 0; i < 24; i++)
			{
				if (actorsB[i] != null)
				{
					actorsB[i] = null;
				}
			}
			actorsB = null;

		}

		if (crates != null)
		{
			for (int i = 0; i < 5; i++)
			{
				if (crates[i] != null)
				{
					crates[i] = null;
				}
			}
			crates = null;
		}

		if (effects != null)
		{
			for (int i = 0; i < 16; i++)
			{
				if (effects[i] != null)
				{
					effects[i] = null;
				}
			}
			effects = null;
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

		if (tiles != null)
		{
			for (int i = 0; i < 23; i++)
			{
				if (tiles[i] != null)
				{
					tiles[i] = null;
				}
			}
			tiles = null;
		}

		if (checkpoints != null)
		{
			for (int i = 0; i < 8; i++)
			{
				if (checkpoints[i] != null)
				{
					checkpoints[i] = null;
				}
			}
			checkpoints = null;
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

		if (buttons2 != null)
		{
			for (int i = 0; i < 8; i++)
			{
				if (buttons2[i] != null)
				{
					buttons2[i] = null;
				}
			}
			buttons2 = null;
		}

		// The draw queue is cleared before its reference and the other Effects buffers are
		// dropped.
		Effects.clearDrawQueue();
		Effects.drawQueue = null;
		Effects.tileTable = null;
		Effects.tileData = null;
		Effects.cellNibbles = null;
		Effects.viewBitmap = null;
		Effects.drawQueue = null;
		Effects.viewGraphics = null;
		// Only a hint to the VM to reclaim the released pools now.
		System.gc();
	}

	private static void resetLevel()
	{

		// Raised at the start of every level reset.
		abortFlag = true;
		cursorActor = null;
		hitFlash = false;
		lastId = -1;
		messageStart = -1L;
		lastSpawnB = 0L;
		flagB = false;
		anim = 0;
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
		(endTimer = new Button()).sheet = 15;
		endTimer.setAnimation(3);
		switch (gameMode)
		{
			case 3:
			{
				for (int i = 0; i < buttonStates.length; i++)
				{
					buttonStates[i] = -1;
				}
				fadeIn = false;
				fromStart = false;
				levelIndex = -1;
				activeSprite = null;
				halveScales();
				// With bit 4 set in word 6 of the level data, every projectile tile follows its
				// path and the camera snaps to a fixed point. Otherwise only tiles[0] moves and
				// becomes the active tile the camera centres on.
				if (Geometry.hasFlag(levelData[currentLevel][6], 4))
				{
					activeTile = null;
					for (int i = 0; i < projectileCount; i++)
					{
						tiles[i].reset();
					}
					Camera.snapTo(56960, 380032);
				}
				else
				{
					(activeTile = tiles[0]).reset();
					Camera.snapTo(((ObjectState) activeTile).screenX, ((ObjectState) activeTile).screenY);
				}
				hideTimer = 0;
				// Sets queueHead to the length of bonusTable, which is 9.
				queueHead = bonusTable.length;
				break;
			}

			case 2:
			{
				for (int i = 0; i < buttonStates.length; i++)
				{
					buttonStates[i] = -1;
				}
				halveScales();
				for (int i = 0; i < 2; i++)
				{
					labelsArr[i] = new ByteText(5);
					// Each label is two random letters from 'A'..'Z' followed by a number from
					// randomRange(100, 999), in a buffer sized for five characters. setChar does
					// not raise the length, so two places are appended for the letters first.
					labelsArr[i].appendString("  ");
					labelsArr[i].setChar(0, (char) Geometry.randomRange(65, 90));
					labelsArr[i].setChar(1, (char) Geometry.randomRange(65, 90));
					labelsArr[i].appendInt(Geometry.randomRange(100, 999));
				}
				Camera.snapTo(routeData[0], routeData[1]);
				break;
			}

			default:
			{
				player.reset();
				for (int i = 0; i < projectileCount; i++)
				{
					tiles[i].reset();
				}
				Camera.snapTo(((ObjectState) player).screenX, ((ObjectState) player).screenY);
				break;
			}
		}
		frameStamp = 0L;
		doneFlag = false;
		hitCount2 = 0;
		marginY = 0;
		heading = 16;
		// Both buffers hold 2 * indexCount + 1 entries; indexCount 10 gives 21.
		dirtyFlags = new short[(indexCount << 1) + 1];
		indexBuffer = new int[(indexCount << 1) + 1];
		tileTypes = new short[indexCount];
		// Starts tileTypes as 0..indexCount-1, the same range sortByKey is given below; heapSize
		// is reset before that call.
		for (int i = 0; i < indexCount; i++)
		{
			tileTypes[i] = (short) i;
		}
		// Seeding happens after the mode-2 labels above are drawn, so only later random draws
		// depend on this seed.
		Geometry.seed(System.currentTimeMillis());
		heapSize = 0;
		sortByKey(0, indexCount - 1, 0);
		int i;
		int j;
		Button button;
		// Records, in index order, each cell for which hasFlag80 holds; buttons and levels hold 12
		// entries, so more than 12 such cells throws ArrayIndexOutOfBoundsException. For cellInfo
		// 0x0305 the button gets sheet 5 and animation 3.
		for (j = (i = 0); j < indexCount; j++)
		{
			if (hasFlag80(j))
			{
				(button = new Button()).sheet = cellInfo[j] & 255;
				button.setAnimation(cellInfo[j] >> 8 & 255);
				levels[i] = j;
				buttons[i] = button;
				i++;
			}
		}
		changeMode(1);
		// Mode 1 clears the NavGrid flag and modes 2 and 3 set it; any other mode leaves it
		// unchanged before build2 runs.
		switch (gameMode)
		{
			case 1:
				NavGrid.setFlag(false);
				break;
			case 2:
			case 3:
				NavGrid.setFlag(true);
				break;
			default:
				break;
		}
		// viewReset is set before updateView, and the view is updated before the nav grid and
		// visible objects are rebuilt.
		Effects.viewReset = true;
		Effects.updateView();
		NavGrid.build2();
		computeVisibleObjects();
		hoverIndex = -1;
		pendingItemA = (pendingItemB = -1);
		GameCanvas.setKeyMask(0);
		startGame(0);
		// Level 2 in mode 1 runs startGame(1) after startGame(0) and returns before the final
		// startGame(0).
		if (currentLevel == 2 && gameMode == 1)
		{
			startGame(1);
			return;
		}
		startGame(0);
	}

	private static void addProgress(int amount)
	{
		// Integer division scales amount by 100/1000000, so 250000 adds 25 and anything under
		// 10000 adds nothing; amount * 100 must stay within int range, and the total is capped at
		// 100.
		if ((loginState += amount * 100 / 1000000) > 100)
		{
			loginState = 100;
		}
	}

	// Applies an action to the first button with the given id, or selects that button
	// instead when it is in state 1 and the action is 1
	public static void applyButtonState(int id, int value)
	{
		for (int idx = 0; idx < buttonCount; idx++)
		{
			if (buttons2[idx].id == id)
			{
				// Only the first button with a matching id is affected.
				if (buttons2[idx].state == 1 &&
					value == 1)
				{
					screenH = idx;
					return;
				}
				buttons2[idx].setAction(value);
				return;
			}
		}
	}

	// Selects the button with a given id
	public static void selectButton(int id)
	{
		for (int idx = 0; idx < buttonCount; idx++)
		{
			if (buttons2[idx].id == id)
			{
				screenH = idx;
				return;
			}
		}
	}

	// Advances the active buttons of the given kind once all their linked objects are done
	public static void setTileOrigin(int kind)
	{
	label_1:
		for (int idx = 0; idx < buttonCount; idx++)
		{
			if (buttons2[idx].state != 1 ||
				buttons2[idx].kind != kind)
			{
				continue;
			}
			switch (kind)
			{
			case 2: // '\002'
				for (int patrollerIdx = 0; patrollerIdx < projectileCount; patrollerIdx++)
				{
					for (int linkIdx = 0; linkIdx < buttons2[idx].linkCount; linkIdx++)
					{
						if (buttons2[idx].links[linkIdx] == tiles[patrollerIdx].flag &&
							tiles[patrollerIdx].state != 6)
						{
							// Leaving through label_1 ends the scan of all buttons, so later
							// buttons wait for another call.
							break label_1;
						}
					}

				}

				buttons2[idx].setAction(3);
				break;

			case 1: // '\001'
				for (int entIdx = 0; entIdx < entityCount; entIdx++)
				{
					for (int linkIdx = 0; linkIdx < buttons2[idx].linkCount; linkIdx++)
					{
						if (buttons2[idx].links[linkIdx] == ((ObjectState) entities[entIdx]).flag &&
							((ObjectState) entities[entIdx]).state != 1)
						{
							break label_1;
						}
					}

				}

				buttons2[idx].setAction(2);
				break;

			case 3: // '\003'
				for (int pickupIdx = 0; pickupIdx < pickupCount; pickupIdx++)
				{
					for (int linkIdx = 0; linkIdx < buttons2[idx].linkCount; linkIdx++)
					{
						if (buttons2[idx].links[linkIdx] == ((ObjectState) pickups[pickupIdx]).flag &&
							((ObjectState) pickups[pickupIdx]).state != 2)
						{
							break label_1;
						}
					}

				}

				buttons2[idx].setAction(2);
				break;

			case 6: // '\006'
				// Kind 6 advances once facing differs from facingCount.
				if (((Walker) player).facing == ((Walker) player).facingCount)
				{
					break;
				}
				buttons2[idx].setAction(3);
				break;

			case 4: // '\004'
				for (int linkIdx = 0; linkIdx < buttons2[idx].linkCount; linkIdx++)
				{
					// For kind 4, links are indexes into buttons2. The button advances only when
					// every linked button is in state 2.
					if (buttons2[buttons2[idx].links[linkIdx]].state != 2)
					{
						break label_1;
					}
				}

				buttons2[idx].setAction(2);
				break;
			}
		}
	}

	/**
	 * Starts a counted section. It remembers where the section's 2-byte count goes, skips those
	 * bytes and resets the entry count. Each beginSection needs a matching endSection before the
	 * next one starts, or the reserved count slot is lost.
	 */
	private static void beginSection()
	{
		countPos = 0;
		ctrC = ctrA;
		ctrA += 2;
	}

	/**
	 * Writes countPos into the 2 bytes reserved by beginSection, then resumes after the entries. A
	 * section starting at 0 with 3 two-byte entries becomes 00 03 followed by 6 bytes, leaving
	 * ctrA at 8.
	 */
	private static void endSection()
	{
		int tmp = ctrA;
		ctrA = ctrC;
		writeShort(countPos);
		ctrA = tmp;
	}

	private static void writeBool(boolean flag)
	{
		// Stores 1 or 0. readBool treats any byte other than 1 as false.
		buffer[ctrA++] = (byte)(flag ? 1 : 0);
	}

	private static void writeByte(int value)
	{
		buffer[ctrA++] = (byte)value;
	}

	/**
	 * Does not advance auxPos; the caller moves it.
	 */
	private static void writeAuxByte(int value)
	{
		cache[auxPos] = (byte)value;
	}

	private static void writeShort(int value)
	{
		buffer[ctrA++] = (byte)(value >> 8);
		buffer[ctrA++] = (byte)value;
	}

	private static void writeAuxShort(int value)
	{
		cache[auxPos] = (byte)(value >> 8);
		cache[auxPos + 1] = (byte)value;
	}

	private static void writeInt(int value)
	{
		buffer[ctrA++] = (byte)(value >> 24);
		buffer[ctrA++] = (byte)(value >> 16);
		buffer[ctrA++] = (byte)(value >> 8);
		buffer[ctrA++] = (byte)value;
	}

	private static boolean readBool()
	{
		if (buffer[ctrA++] == 1)
		{
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Masking gives 0 to 255, so a byte written from a negative value reads back as its unsigned
	 * form.
	 */
	private static int readUnsignedByte()
	{
		return buffer[ctrA++] & 0xff;
	}

	private static int readAuxByte()
	{
		return cache[auxPos] & 0xff;
	}

	private static int readAuxShort()
	{
		return ((cache[auxPos] & 0xff) << 8) | (cache[auxPos + 1] & 0xff);
	}

	/**
	 * Reads big-endian and unsigned: bytes 0x01 0x2C give 300. There is no sign extension, so -1
	 * written as a short reads back as 65535.
	 */
	private static int readShort()
	{
		int result = ((buffer[ctrA] & 0xff) << 8) | (buffer[ctrA + 1] & 0xff);
		ctrA += 2;
		return result;
	}

	private static int readInt()
	{
		int result = ((buffer[ctrA] & 0xff) << 24) |
					 ((buffer[ctrA + 1] & 0xff) << 16) |
					 ((buffer[ctrA + 2] & 0xff) << 8) |
					 (buffer[ctrA + 3] & 0xff);
		ctrA += 4;
		return result;
	}

	public static void stopMusic()
	{
		Log.remove(1);
	}

	// Saves the current game state to storage record 1, then rewrites the settings record
	private static void saveState()
	{
		// The write order in this method is exactly the order loadState reads back. Adding,
		// removing or moving any write shifts every later field. checksum is cleared first so that
		// the settings record written at the end stores -1.
		checksum = -1;
		anim = 40;
		ctrA = 0;
		beginSection();
		for (int id = 0; id < ctrF; id++)
		{
			if (((ObjectState) entities[id]).state == 1)
			{
				writeShort(id);
				countPos++;
			}
		}

		endSection();
		beginSection();
		for (int id = 0; id < ctrF; id++)
		{
			if (((ObjectState) entities[id]).state == 17)
			{
				writeShort(id);
				countPos++;
			}
		}

		endSection();
		beginSection();
		for (int pos = 0; pos < indexCount; pos++)
		{
			// This tests bits 20 to 22 of cellInfo. loadState sets 0x100000 or 0x400000, both
			// inside this mask, so restored cells are written again on the next save.
			if ((cellInfo[pos] >> 16 & 0xff & 0x70) != 0)
			{
				writeShort(tileTypes[pos]);
				countPos++;
			}
		}

		endSection();
		beginSection();
		for (int id = 0; id < dynamicObjects.size(); id++)
		{
			ObjectState e;
			if ((e = (ObjectState) dynamicObjects.elementAt(id)).type == 25)
			{
				// Positions carry 8 fractional bits, and only the whole part is stored: screenX
				// 0x1280 saves as 0x12, which is 18. Values are read back unsigned, so only 0 to
				// 65535 round-trips.
				writeShort(((Monster) e).screenX >> 8);
				writeShort(((Monster) e).screenY >> 8);
				writeByte(e.state);
				countPos++;
			}
		}

		endSection();
		beginSection();
		for (int idx = 0; idx < ctrE; idx++)
		{
			writeShort(outX[idx]);
			writeShort(outY[idx]);
			countPos++;
		}

		endSection();
		beginSection();
		for (int id = 0; id < cursorX2; id++)
		{
			if (((ObjectState) actorsB[id]).state == 1)
			{
				writeShort(id);
				countPos++;
			}
		}

		endSection();
		beginSection();
		for (int id = 0; id < objectCount; id++)
		{
			if (((ObjectState) items[id]).type == 11)
			{
				writeShort(((ObjectState) items[id]).state);
				countPos++;
				continue;
			}
			if (((ObjectState) items[id]).type != 15)
			{
				continue;
			}
			writeShort(items[id].values[1]);
			countPos++;
		}

		endSection();
		cache = null;
		auxPos = 0;
		// A second copy of the slot data is kept in cache only on levels 3, 5 and 7. On other
		// levels cache is null, and loadState skips the in-memory restore.
		if (currentLevel == 7 || currentLevel == 3 || currentLevel == 5)
			cache = new byte[1024];
		writeShort(((ObjectState) player).screenX >> 8);
		writeShort(((ObjectState) player).screenY >> 8);
		writeByte(((Walker) player).health);
		if (cache != null)
		{
			// The aux writers do not move auxPos, so each call is followed by its own advance: 1
			// per byte, 2 per short, and 5 bytes per slot.
			auxPos = 0;
			writeAuxByte(((Walker) player).facing);
			auxPos++;
			writeAuxByte(((Walker) player).activeSlot);
			auxPos++;
			writeAuxByte(((Walker) player).slotCount);
			auxPos++;
		}
		writeByte(((Walker) player).facing);
		writeByte(((Walker) player).activeSlot);
		writeByte(((Walker) player).slotCount);
		// Each slot takes 5 bytes: item kind, value and flags. Flags are stored as a short but
		// cast back to a byte when read.
		for (int idx = 0; idx < ((Walker) player).slotCount; idx++)
		{
			writeByte(((ObjectState) ((Walker) player).slotItems[idx]).params[0]);
			writeShort(((Walker) player).slotValues[idx]);
			writeShort(((Walker) player).slotFlags[idx]);
			if (cache != null)
			{
				writeAuxByte(((ObjectState) ((Walker) player).slotItems[idx]).params[0]);
				auxPos++;
				writeAuxShort(((Walker) player).slotValues[idx]);
				auxPos += 2;
				writeAuxShort(((Walker) player).slotFlags[idx]);
				auxPos += 2;
			}
		}

		for (int idx = 0; idx < projectileCount; idx++)
		{
			Patroller e = tiles[idx];
			if (gameMode == 1)
			{
				writeShort(((ObjectState) e).screenX >> 8);
				writeShort(((ObjectState) e).screenY >> 8);
			} else
			{
				writeShort(((ObjectState) e).screenX >> 7);
				writeShort(((ObjectState) e).screenY >> 7);
			}
			writeByte(e.waypointIndex);
			writeByte(e.flags);
			writeByte(((ObjectState) e).state);
			writeByte(e.layer);
		}

		// screenH is stored as a full int so that -1, which updateAll treats as no selected
		// button, survives the round trip.
		writeInt(screenH);
		for (int idx = 0; idx < buttonCount; idx++)
		{
			writeByte(buttons2[idx].state);
			writeShort(buttons2[idx].x >> 8);
			writeShort(buttons2[idx].y >> 8);
		}

		// The number of ints written follows scene.flags.length, so the array must have the same
		// length when loading.
		for (int idx = 0; idx < scene.flags.length; idx++)
		{
			writeInt(scene.flags[idx]);
		}

		for (int idx = 0; idx < pickupCount; idx++)
		{
			writeByte(((ObjectState) pickups[idx]).state);
			writeByte(((ObjectState) pickups[idx]).params[2]);
		}

		writeShort(Camera.tileX);
		writeShort(Camera.tileY);
		writeInt(focusEntity);
		writeInt(bestScore);
		writeInt(bestIndex);
		writeInt(bestX);
		writeInt(bestY);
		// Record 1 must be written before flushTiles runs, because flushTiles resets ctrA to 0 and
		// overwrites the start of the same buffer with the settings.
		Log.write(1, buffer);
		flushTiles();
	}

	// Restores the in-memory slot copy, then loads the saved game state from storage record 1
	private static void loadState()
	{
		// The in-memory slot copy is applied first. If record 1 holds data, its slot fields are
		// read afterwards and replace it.
		if(cache != null)
		{
			auxPos = 0;
			((Walker) player).facing = readAuxByte();
			auxPos++;
			((Walker) player).activeSlot = readAuxByte();
			auxPos++;
			((Walker) player).slotCount = readAuxByte();
			auxPos++;
			for(int idx = 0; idx < ((Walker) player).slotCount; idx++)
			{
				((Walker) player).slotItems[idx] = findByKind(readAuxByte());
				auxPos++;
				((Walker) player).slotValues[idx] = (short)readAuxShort();
				auxPos += 2;
				((Walker) player).slotFlags[idx] = (byte)readAuxShort();
				auxPos += 2;
			}
			((Walker) player).setActiveSlot(((Walker) player).activeSlot);
		}
		if(Log.recordMissing(1))
		{
			bestIndex = -1;
			bestScore = -1;
			bestX = -1;
			bestY = -1;
			return;
		}
		byte data[];
		if((data = Log.read(1)) != null)
		{
			// A stored record longer than the 1024-byte buffer makes arraycopy throw.
			System.arraycopy(data, 0, buffer, 0, data.length);
			ctrA = 0;
			int count = readShort();
			for(int idx = 0; idx < count; idx++)
			{
				int id = readShort();
				((ObjectState) entities[id]).state = 1;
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
				// A restored cell gets 0x400000 when its low two bytes match a table entry, and
				// 0x100000 otherwise.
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
				// Java evaluates arguments left to right, so the first short read is the x value
				// and the second the y value, matching the save order.
				addFloodCell(readShort(), readShort());
			}
			count = readShort();
			for(int idx = 0; idx < count; idx++)
			{
				int id = readShort();
				((ObjectState) actorsB[id]).state = 1;
			}
			int used;
			// Saved item values are matched by walking items in order and taking type 11 and type
			// 15 entries until the saved count is reached. The items must therefore be listed in
			// the same order as when saved.
			if((used = readShort()) > 0)
			{
				int found = 0;
				for(int idx = 0; idx < items.length; idx++)
				{
					if(((ObjectState) items[idx]).type == 11)
					{
						((Monster) items[idx]).setState(readShort());
						found++;
						if(found == used)
							break;
					} else
					if(((ObjectState) items[idx]).type == 15)
					{
						items[idx].values[1] = (short)readShort();
						found++;
						if(found == used)
							break;
					}
				}

			}
			((ObjectState) player).screenX = readShort() << 8;
			((ObjectState) player).screenY = readShort() << 8;
			((Walker) player).health = readUnsignedByte();
			((Walker) player).facing = readUnsignedByte();
			((Walker) player).activeSlot = readUnsignedByte();
			((Walker) player).slotCount = readUnsignedByte();
			for(int idx = 0; idx < ((Walker) player).slotCount; idx++)
			{
				((Walker) player).slotItems[idx] = findByKind(readUnsignedByte());
				((Walker) player).slotValues[idx] = (short)readShort();
				((Walker) player).slotFlags[idx] = (byte)readShort();
			}

			((Walker) player).setActiveSlot(((Walker) player).activeSlot);
			for(int idx = 0; idx < projectileCount; idx++)
			{
				// Outside game mode 1 saveState stored the half-scale position >> 7, in whole
				// pixels; halveScales halves what is read here after the load.
				((ObjectState) tiles[idx]).screenX = readShort() << 8;
				((ObjectState) tiles[idx]).screenY = readShort() << 8;
				tiles[idx].waypointIndex = readUnsignedByte();
				tiles[idx].flags = (byte)readUnsignedByte();
				int state;
				// Only states 5, 6, 11 and 13 are restored. State 5 is re-entered through moveTo
				// toward the saved waypoint; any other saved state becomes 0.
				if((state = readUnsignedByte()) == 5)
				{
					// Waypoints are stored as x,y pairs, so waypoint n starts at index 2n.
					tiles[idx].moveTo(tiles[idx].waypoints[2 * tiles[idx].waypointIndex], tiles[idx].waypoints[(2 * tiles[idx].waypointIndex) + 1]);
				} else
				if(state == 11)
					((ObjectState) tiles[idx]).state = 11;
				else
				if(state == 13)
					((ObjectState) tiles[idx]).state = 13;
				else
				if(state == 6)
					((ObjectState) tiles[idx]).state = 6;
				else
					((ObjectState) tiles[idx]).state = 0;
				tiles[idx].layer = readUnsignedByte();
			}

			screenH = readInt();
			for(int idx = 0; idx < buttonCount; idx++)
			{
				buttons2[idx].state = readUnsignedByte();
				buttons2[idx].x = readShort() << 8;
				buttons2[idx].y = readShort() << 8;
			}

			for(int idx = 0; idx < scene.flags.length; idx++)
			{
				scene.flags[idx] = readInt();
			}

			for(int idx = 0; idx < pickupCount; idx++)
			{
				((ObjectState) pickups[idx]).state = readUnsignedByte();
				// A pickup in state 2 gets its body kind back from params[0].
				if(((ObjectState) pickups[idx]).state == 2)
					((Monster) pickups[idx]).body.frame = ((ObjectState) pickups[idx]).params[0];
				((ObjectState) pickups[idx]).params[2] = (byte)readUnsignedByte();
				// A pickup in state 1 restarts its timer from the load time. The millisecond clock
				// is truncated to an int.
				if(((ObjectState) pickups[idx]).state == 1)
					((ObjectState) pickups[idx]).ids[0] = (int)System.currentTimeMillis();
			}

			Camera.tileX = readShort();
			Camera.tileY = readShort();
			focusEntity = readInt();
			bestScore = readInt();
			bestIndex = readInt();
			bestX = readInt();
			bestY = readInt();
		} else
		{
			bestIndex = -1;
			bestScore = -1;
			bestX = -1;
			bestY = -1;
		}
	}

	// Writes the settings (level, difficulty, music flag, checksum) to storage record 0
	public static void flushTiles()
	{
		ctrA = 0;
		writeByte(currentLevel);
		writeByte(difficulty);
		writeBool(musicEnabled);
		writeInt(checksum);
		// Record 0 is 11 bytes: level, difficulty, music flag, checksum, then Log.getValue(), or
		// -1 when bgOffset is 9.
		if(bgOffset != 9)
			writeInt(Log.getCurrent());
		else
			writeInt(-1);
		Log.write(0, buffer);
	}

	// Writes the flag arrays and counters to storage record 2
	public static void sendFlags()
	{
		// Record 2 holds flagCount bytes of checkedFlags, flagCount bytes of changed, then two
		// ints. The total of 2 * flagCount + 8 bytes must fit in the 1024-byte buffer.
		ctrA = 0;
		for(int idx = 0; idx < flagCount; idx++)
			writeBool(checkedFlags[idx]);

		for(int idx = 0; idx < flagCount; idx++)
			writeBool(changed[idx]);

		writeInt(hitCount);
		writeInt(pan);
		Log.write(2, buffer);
	}

	// Collects up to 25 entities positioned in or around the visible area
	public static void computeVisibleObjects()
	{
		tempCounter = 0;
		int viewW = 240;
		int viewH = 322;
		// Outside mode 1 the scanned area is doubled in both directions.
		if(gameMode != 1)
		{
			viewW *= 2;
			viewH *= 2;
		}
		// The window runs from half a view before the camera to one and a half views after it.
		// With tileX 1000 and viewW 240 it covers x 881 to 1359, since both bounds are exclusive.
		int left = Camera.tileX - (viewW >> 1);
		int top = Camera.tileY - (viewH >> 1);
		int right = Camera.tileX + viewW + (viewW >> 1);
		int bottom = Camera.tileY + viewH + (viewH >> 1);

		frame = Camera.tileX;
		score = Camera.tileY;

		entityCount2 = 0;
		for(int idx = 0; idx < entityCount; idx++)
		{
			ObjectState e = entities[idx];
			if((e.screenX >> 8) <= left ||
			   (e.screenX >> 8) >= right ||
			   (e.screenY >> 8) <= top ||
			   (e.screenY >> 8) >= bottom ||
			   e.state == 1)
				continue;
			// At most 25 entities are collected. The rest of the scan is abandoned once the list
			// is full.
			if(entityCount2 >= 25)
				return;
			// Indexes are stored as bytes, so an index above 127 reads back negative.
			enemyOrder[entityCount2++] = (byte)idx;
		}
	}

	private static void tickTimer()
	{
		// Counts focusEntity down by one per second, and only while paused. It stops at 0.
		if (!paused || focusEntity <= 0)
			return;
		long now;
		if((now = System.currentTimeMillis()) - elapsedMs >= 1000L)
		{
			focusEntity--;
			// Resetting to now, rather than adding 1000, allows at most one step per call even
			// after a long gap.
			elapsedMs = now;
		}
	}

	private static void updateProjectiles()
	{
		for(int idx = 0; idx < projectileCount; idx++)
			tiles[idx].tick();

	}

	// Updates all NPCs
	private void updateAll()
	{
		for(int idx = 0; idx < entityCount; idx++)
		{
			entities[idx].tick();
		}

		for(int idx = 0; idx < crateCount; idx++)
		{
			crates[idx].tick();
		}

		if(gameMode == 1)
		{
			for(int idx = 0; idx < effectCount; idx++)
			{
				effects[idx].tick();
			}

			for(int idx = 0; idx < cursorX2; idx++)
			{
				actorsB[idx].tick();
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

		int size = dynamicObjects.size();
		for(int pos2 = 0; pos2 < size; pos2++)
		{
			ObjectState e;
			(e = (ObjectState) dynamicObjects.elementAt(pos2)).tick();
			// If ticking the element removed it, the next element has moved into this index. The
			// index is repeated and the bound shrinks so that element is not skipped.
			if(pos2 < dynamicObjects.size() && dynamicObjects.elementAt(pos2) != e)
			{
				pos2--;
				size--;
			}
		}

		if(gameMode == 1)
		{
			player.tick();
			// An emptied active slot starts a delay. If the slot's value comes back, the delay is
			// cancelled; otherwise, after more than 10 frameStamp units, the slots are cycled.
			if(((Walker) player).slotValues[((Walker) player).activeSlot] == 0 && !doneFlag)
			{
				doneFlag = true;
				hintStart = frameStamp;
			}
			if(doneFlag && ((Walker) player).slotValues[((Walker) player).activeSlot] != 0)
				doneFlag = false;
			else
			{
				if(doneFlag && frameStamp - hintStart > 10L)
				{
					doneFlag = false;
					// Bit 2 of the level's seventh entry turns the automatic slot switch off.
					if(!Geometry.hasFlag(levelData[currentLevel][6], 2))
					{
						int value = 0;
						// Cycles until a slot with a positive value is found, giving up after
						// slotCount + 1 steps.
						do
						{
							((Walker) player).cycleSlot();
							value++;
						} while(((Walker) player).slotValues[((Walker) player).activeSlot] <= 0 && value <= ((Walker) player).slotCount);
					}
				}
				// HUD values are not refreshed in the frame where the pending switch is cancelled.
				hudValues[1] = (short)((Walker) player).kind();
				hudValues[2] = ((Walker) player).slotValues[((Walker) player).activeSlot];
				hudValues[3] = (short)((Walker) player).slotFlags[((Walker) player).activeSlot];
				hudValues[0] = (short)((Walker) player).facing;
				if(screenH != -1)
					heading = directionOf16(buttons2[screenH].x - ((ObjectState) player).screenX, buttons2[screenH].y - ((ObjectState) player).screenY);
			}
		}
		followTarget();
	}

	public static void applyMenuAction(int action)
	{
		clearInput();
		renderer.stop();
		switch(mode)
		{
		default:
			break;

		// In mode 1, flagA is copied into flagB before the action is applied.
		case 1: // '\001'
			flagB = flagA;
			break;
		}
		switch(action)
		{
		case 0: // '\0'
			if(gameMode == 1)
				abortFlag = true;
			break;

		case 1: // '\001'
			flagA = flagB;
			flagB = true;
			if(!paused2)
			{
				if(mode != 3)
					idleTicks = 0;
				cooldown = 0;
			}
			break;

		case 3: // '\003'
			exitRequested = false;
			updateLayout();
			break;

		case 4: // '\004'
			fieldI = 0;
			updateLayout();
			break;

		case 6: // '\006'
			menu.animating = true;
			menu.slidingOut = true;
			menu.pendingState = bgOffset;
			menu.slideDone = false;
			menu.slideOffset = 0;
			busy = false;
			break;

		case 7: // '\007'
			menu.animating = true;
			menu.slidingOut = false;
			menu.pendingState = bgOffset;
			menu.slideDone = false;
			menu.slideOffset = 100;
			busy = false;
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
			cacheMisses = 0;
			// Counts flags that have changed, or that are checked but not yet drawn.
			for(int idx = 0; idx < flagCount; idx++)
				if(changed[idx] || !drawnMask[idx] && checkedFlags[idx])
					cacheMisses++;

			break;

		case 10: // '\n'
			// When lastBank is not -1, it is set to 0 and the method returns before mode is
			// updated.
			if(lastBank != -1)
			{
				lastBank = 0;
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
			enabled = true;
			// cooldown is set to the last index of levelSpeeds, which is 13.
			cooldown = thresholds.length - 1;
			break;
		}
		// Every action that does not return early becomes the new mode.
		mode = (byte)action;
		GameCanvas.setKeyMask(0);
	}

	public static void syncFlags()
	{
		// Marks every checked flag as drawn. Case 9 of applyMenuAction relies on this when
		// counting flags.
		for (int id = 0; id < flagCount; id++)
		{
			drawnMask[id] = checkedFlags[id];
		}
	}

	private static void nextLevel() {
		// Past the last level the game switches to mode 2 instead of advancing.
		if (currentLevel < levelData.length - 1) {
			currentLevel++;
			// Levels 4, 6 and 8 keep the cache and the changed flags from the previous level.
			// Every other level clears both.
			if (currentLevel != 8 && currentLevel != 4 && currentLevel != 6) cache = null;
			Log.remove(1);
			int i;
			if (currentLevel != 8 && currentLevel != 4 && currentLevel != 6) {
				for (i = 0; i < flagCount; i++) changed[i] = false;
				sendFlags();
			}
			// difficulty only rises and records the highest level reached.
			difficulty = Math.max(currentLevel, difficulty);
			flushTiles();
			menu.stackDepth = 0;
			syncFlags();
			setState((byte) levelData[currentLevel][3], false, false);
			GameCanvas.setKeyMask(1);

		} else changeMode(2);
	}

	public static void startGame(int level) {
		bufferSize = level;
		blink = false;
		busy = false;
		applyMenuAction(6);
	}

	private static void startReplay(int level) {
		bufferSize = level;
		blink = false;
		busy = false;
		applyMenuAction(7);
	}

	private static void followTarget() {
		if (gameMode != 1) return;
		if (mode == 0) {
			if (player.observer == null) {
				Camera.update();
				return;
			}
			if (((ObjectState) Player.player).state == 8) {
				Camera.scrollTo((((ObjectState) Player.player).screenX + ((Walker) Player.player).carrier.targetX >> 1), (((ObjectState) Player.player).screenY + ((Walker) Player.player).carrier.targetY >> 1));

			} else if (((ObjectState) Player.player).state == 13) {
				int px = ((ObjectState) Player.player).screenX >> 8;
				int py = ((ObjectState) Player.player).screenY >> 8;
				int tx = px;
				int dir = 8;
				// Rows are applied in order, so a later row can refine the direction an earlier
				// row already chose.
				for (int i = 0; i < shapeTable.length; i++) {
					if (GameCanvas.isKeyHeld(shapeTable[i][0]) && dir == shapeTable[i][1]) dir = shapeTable[i][2];
				}
				// A click inside the 240x322 view overrides the keys. The click is measured from
				// the centre (120,161) and then reset to -1, so each click is used once.
				if (Player.clickX >= 0 && Player.clickX <= 240 && Player.clickY >= 0 && Player.clickY <= 322) {
					Player.clickPending = false;
					//clickX,clickY相对窗口中心
					int dx = Player.clickX - 120;
					int dy = Player.clickY - 161;
					dir = directionOf(dx, dy);
					Player.clickX = -1;
					Player.clickY = -1;
				}
				if (dir != 8) {
					// The camera leans 20 px toward dir. For dir 1, (179 * 20) >> 8 = 13 px on
					// each axis.
					int cx = Camera.tileX + 120 + ((dirDeltaX[dir] * 20) >> 8);
					int cy = Camera.tileY + 161 + ((cosTable[dir] * 20) >> 8);

					// If the lean would place the player more than half a screen from centre, that
					// axis falls back to plain centring.
					if ((tx - cx) > 120 || (tx - cx) < -120) cx = Camera.tileX + 120;
					if ((py - cy) > (161) || (py - cy) < -(161)) cy = Camera.tileY + 161;
					Camera.scrollTo(cx << 8, cy << 8);
				}
			} else if (((Walker) Player.player).observer.phase == 1) {
				Camera.scrollTo(((Walker) Player.player).observer.posX, ((Walker) Player.player).observer.posY);

			} else if (((Walker) Player.player).observer.isDone() || ((Walker) Player.player).observer.kind == 1) {
				ObjectState target = ((Walker) Player.player).observer.target;
				int tx = target.screenX - ((ObjectState) Player.player).screenX;
				int ty = target.screenY - ((ObjectState) Player.player).screenY;
				Camera.scrollTo((((ObjectState) Player.player).screenX + (tx >> 1)), (((ObjectState) Player.player).screenY + (ty >> 1)));
				lastMode = ((ObjectState) Player.player).state;

			} else {
				// A change of facing restarts the ramp from 0, so the camera does not jump to the
				// new look-ahead point.
				if (lastTarget != ((Walker) Player.player).facing) {
					lastTarget = ((Walker) Player.player).facing;
					levelHeight = 0;

				} else {
					int tx = ((ObjectState) Player.player).screenX + edgeTable[((Walker) Player.player).facing][0];
					int ty = ((ObjectState) Player.player).screenY + edgeTable[((Walker) Player.player).facing][1];
					int cx = Camera.viewX + 120 * 256;
					int cy = Camera.viewY + 161 * 256;
					int dist;
					// dist is forced to at least 1 because the next lines divide by it.
					if ((dist = Geometry.distance(tx - cx >> 8, ty - cy >> 8)) == 0) dist = 1;
					// While state stays 1 across ticks, the ramp starts at speed * 6 instead of
					// crawling up from 0.
					if (levelHeight == 0 && lastMode == 1 && ((ObjectState) Player.player).state == 1)
						levelHeight = ((Walker) Player.player).speed * 6;
					// The two offsets move the view centre levelHeight pixels toward the target.
					// The target delta is in 1/256 units, and dist is in pixels.
					int dx = levelHeight * (tx - cx) / dist;
					int dy = levelHeight * (ty - cy) / dist;
					// The camera snaps to the target once the ramp reaches the remaining distance.
					if (levelHeight < dist) Camera.scrollTo(cx + dx, cy + dy);
					else Camera.scrollTo(tx, ty);
					levelHeight++;
				}
				lastMode = ((ObjectState) Player.player).state;
			}
		} else if (mode == 1 && cursorActor != null) {
			Camera.scrollTo(Entity.isEntity(cursorActor) ? ((Entity) cursorActor).screenX : (Patroller.isPlaced(cursorActor) ? ((Patroller) cursorActor).screenX : ((Walker) cursorActor).screenX),
					Entity.isEntity(cursorActor) ? ((Entity) cursorActor).screenY : (Patroller.isPlaced(cursorActor) ? ((Patroller) cursorActor).screenY : ((Walker) cursorActor).screenY));
		}
		Camera.update();
	}

	public static void applyBlast(int x, int y, int range, int side, int reach, int power, byte slotIndex) {
		int i;
		createSprite(x, y, range, side);
		if (gameMode == 1) {
			// The push is halved, or quartered while sprinting.
			if (Geometry.distance(((ObjectState) player).screenX - x, ((ObjectState) player).screenY - y) >> 8 < reach)
				player.push(power >> (player.sprinting ? 2 : 1));
		}
		if (gameMode == 1 || gameMode == 3)
			for (i = 0; i < Player.projectileCount; i++)
				if (Geometry.distance(Player.tiles[i].screenX - x, Player.tiles[i].screenY - y) >> 8 < reach)
					Player.tiles[i].push(power >> 1);

		Entity e;
		int c = 0;
		for (i = 0; i < Player.entityCount; i++) {
			e = Player.entities[i];
			if (e.state != 1 && e.state != 17) {
				if (Geometry.distance(e.screenX - x, e.screenY - y) >> 8 < reach) {
					if (range == 9) Walker.blasted = true;
					e.damage(power, x, y);
					// Every entity whose hp is at or below 0 after the hit counts as a kill.
					// hitFlash is set only when more than one entity dies in a single blast.
					if (e.hp <= 0) c++;
				}
			}
		}
		if (slotIndex == 1) {
			kills1 += c;
			hitFlash = c > 1;
		} else if (slotIndex == 3) {
			bottomIndex += c;
			hitFlash = c > 1;
		}
		if (gameMode == 1) {
			ObjectState o;
			for (i = 0; i < Player.objectCount; i++) {
				o = Player.items[i];
				// values[1] is set before recursing, so a chained blast never re-triggers the same
				// object. Chained blasts pass slot 0 and so add nothing to the kill counters.
				if (o.type == 15 && o.values[1] != 1) {
					if (Geometry.distance(((Monster) o).screenX - x, ((Monster) o).screenY - y) >> 8 < reach) {
						o.values[1] = 1;
						applyBlast(((Monster) o).screenX, ((Monster) o).screenY, 9, Geometry.random(1), 106, power, (byte) 0);
					}
				}
			}
		}
		if (side == 1) {
			int[] floats = new int[90];
			int fCount = 0;
			for (int pass = 0; pass < 2; pass++) {
				// The search box is 4 * reach on each side, centred on the blast.
				resetRange((x >> 8) - (reach << 1), (y >> 8) - (reach << 1), reach << 2, reach << 2);
				beginSearch(pass == 0);
				for (int k = 0; k < Player.candidateCount; k++) {
					int ei = Player.spareList[k];
					int layer = Player.cellInfo[ei] & 0xFF;
					int tile = (Player.cellInfo[ei] >> 8) & 0xFF;
					int rot = (Player.cellInfo[ei] >> 16) & 0xFF;
					int xi = Player.cellPacked[ei] & 0xFFFF;
					int yi = (Player.cellPacked[ei] >> 16) & 0xFFFF;
					// Cells of type 3 are only collected here. addFloodCell runs after both
					// passes, and only if the cell is still type 3.
					if (Effects.getCell(xi, yi) == 3) {
						int[] rt = Player.layers[layer].measure(tile, xi, yi, rot);
						if (Geometry.boxMeetsCircle(rt[0], rt[1], rt[2] - rt[0], rt[3] - rt[1], x >> 8, y >> 8, reach)) {
							setFlagBits(ei, 0x10);
							floats[fCount << 1] = xi;
							floats[(fCount << 1) + 1] = yi;
							fCount++;
							Effects.viewReset = true;
						}
					} else {
						int idx = findTableIndex(layer, tile);
						if ((rot & 0x20) == 0 && idx != -1) {
							int[] b = Player.layers[layer].measure(tile, xi, yi, rot);
							if (Geometry.boxMeetsCircle(b[0], b[1], b[2] - b[0], b[3] - b[1], x >> 8, y >> 8, reach)) {
								// heapCost holds 4 ints per entry. When element 3 is 1, the hit is
								// deferred to a type-105 object that carries all the blast
								// parameters.
								if (Player.heapCost[(idx << 2) + 3] == 1) {
									setFlagBits(ei, 0x20);
									ObjectState sprite = new ObjectState(105);
									sprite.values[0] = (short) xi;
									sprite.values[1] = (short) yi;
									sprite.values[2] = (short) range;
									sprite.values[3] = (short) side;
									sprite.values[5] = (short) reach;
									sprite.values[4] = (short) power;
									sprite.values[6] = (short) ei;
									sprite.values[7] = (short) tile;
									dynamicObjects.addElement(sprite);
								} else {
									setFlagBits(ei, 0x40);
									Effects.viewReset = true;
								}
								if (tile == 0 && layer == 14) {
									// The box is reach / 2 on each side, with a minimum of 1. For
									// reach 106 the box spans -53 to 53.
									int d = reach >> 1;
									if (d <= 0) d = 1;
									byte[] r;
									(r = new byte[5])[0] = 2;
									r[1] = (byte) -d;
									r[2] = (byte) -d;
									r[3] = (byte) (d << 1);
									r[4] = (byte) (d << 1);
									for (int l = 0; l < cursorX2; l++)
										if (actorsB[l].type == 24 && Geometry.hitTest(actorsB[l].values[0], actorsB[l].values[1], actorsB[l].params, x >> 8, y >> 8, r))
											actorsB[l].state = 2;
								}
							}
						}
					}
				}
			}
			for (int k = 0; k < fCount; k++) {
				if (Effects.getCell(floats[k << 1], floats[(k << 1) + 1]) == 3)
					addFloodCell(floats[k << 1], floats[(k << 1) + 1]);
			}
		}
		pressButton(41);
	}

	public static void drawPieceAt(int x, int y) {
		if (gameMode != 1) return;
		// Blasts more than 600 px from the player spawn nothing.
		if (Geometry.distance(((ObjectState) player).screenX - x, ((ObjectState) player).screenY - y) > 600 << 8) return;
		int s = Geometry.random(100);
		int state = -1;
		long t = GameCanvas.now();
		// s is 0 to 99. At health 50 or below there is a 50% chance. At 20 or below the second
		// branch adds 10 <= s < 50, which makes 90% in total. Both branches share the 24000 gap on
		// lastSpawnA.
		if (player.health <= 50 && s >= 50 && t - lastSpawnA > 24000) {
			state = 6;
			lastSpawnA = t;
		} else if (player.health <= 20 && s >= 10 && t - lastSpawnA > 24000) {
			state = 6;
			lastSpawnA = t;
		} else if (!Geometry.hasFlag(levelData[currentLevel][6], 2)) {
			// A slot on cooldown is considered only when s >= 50 and the cooldown is at most half
			// of params[4]. The loop stops at the first slot that passes the checks, even if that
			// slot spawns nothing.
			for (int i = 0; i < player.slotCount; i++) {
				if (player.slotValues[i] != 0 && (player.slotValues[i] > ((ObjectState) player.slotItems[i]).params[4] >> 1 || s < 50))
					continue;
				if (((ObjectState) player.slotItems[i]).params[0] == 1) continue;
				if (t - lastSpawnB <= 24000) continue;
				switch (((ObjectState) player.slotItems[i]).params[0]) {
					case 0:
						state = 0;
						lastSpawnB = t;
						break;
				}
				break;
			}
		}
		if (state == -1) return;
		// Looks for a free cell within 50 of the blast. The cell is converted back to a position
		// with the cell size shifted by 8.
		int packed = searchRing(x >> 8, y >> 8, 50, 0xF);
		int xi = packed & 0xFF;
		int yi = packed >> 16;
		ObjectState s2 = new Monster(25);
		s2.screenX = xi * Effects.cellH << 8;
		s2.screenY = yi * Effects.cellW << 8;
		s2.state = state;
		dynamicObjects.addElement(s2);
	}

	public static Monster createSprite(int x, int y, int a, int t) {
		Monster s = new Monster(104);
		s.screenX = x;
		s.screenY = y;
		s.body.sheet = a;
		s.body.flags |= 2048;
		s.body.setAnimation(t);
		dynamicObjects.addElement(s);
		return s;
	}

	public static void damageNearby(int x, int y, int range, int side, int power) {
		if (power == 0) return;
		int hit = 0;
		Entity e;
		for (int i = 0; i < entityCount2; i++) {
			e = entities[enemyOrder[i]];
			int ex = e.screenX >> 8;
			int ey = e.screenY >> 8;
			if (e.state == 1 || e.state == 17) continue;
			// Entities are alerted in enemyOrder order. At most 5 are alerted: the sixth match
			// returns before alert.
			if (Geometry.distance(x - ex, y - ey) < power) {
				hit++;
				if (hit > 5) return;//最多引发5个
				e.alert(range, side);
			}
		}
	}

	public static void attackInRange(int x, int y, int r) {
		for (int i = 0; i < crateCount; i++) {
			if (crates[i].state != 0) continue;
			int cx = crates[i].screenX >> 8;
			int cy = crates[i].screenY >> 8;
			if (Geometry.distance(x - cx, y - cy) < r) {
				int v = 1;
				for (int pass = 0; pass < 2; pass++) {
					// No resetRange call precedes this, so the search uses the range set by the
					// last resetRange. Once cover is found, the second pass still runs beginSearch
					// but skips the scan.
					beginSearch(pass == 0);
					if (v == 0) continue;
					for (int k = 0; k < candidateCount; k++) {
						int ei = spareList[k];
						int layer = cellInfo[ei] & 0xFF;
						int tile = (cellInfo[ei] >> 8) & 0xFF;
						int rot = (cellInfo[ei] >> 16) & 0xFF;
						int xi = cellPacked[ei] & 0xFFFF;
						int yi = (cellPacked[ei] >> 16) & 0xFFFF;
						int[] rt = layers[layer].measure(tile, xi, yi, rot);
						if ((rot & 0x40) == 0) continue;
						// A crate whose position lies inside a 0x40-flagged cell is not given the
						// target.
						if (cx >= rt[0] && cx <= rt[2] && cy >= rt[1] && cy <= rt[3]) {
							v = 0;
							break;
						}
					}
				}
				if (v != 0) crates[i].setTarget(x, y);
			}
		}
		damageNearby(x, y, player.screenX >> 8, player.screenY >> 8, r);
	}

	public static Monster createProjectile(int bx, int by, int tx, int ty, int z, int speed, int kind) {
		Monster proj = new Monster(103);
		((Monster) proj).body.frame = prefixSum[speed];
		((ObjectState) proj).params[0] = 3;
		((ObjectState) proj).params[1] = 0;
		((ObjectState) proj).params[3] = 1;
		((ObjectState) proj).ids[0] = bx;
		((ObjectState) proj).ids[1] = by;
		proj.ids[7] = z;
		proj.ids[4] = z;
		proj.ids[2] = tx - bx;
		// The target delta is taken from the point raised by z.
		proj.ids[3] = ty - (by - z);
		int d = Geometry.distance(proj.ids[2], proj.ids[3]);
		// This is the step count: distance / 1500 for kind 1, otherwise / 3000, with a minimum of
		// 1.
		proj.params[2] = (byte) (d / (kind == 1 ? 1500 : 3000));
		if (proj.params[2] == 0) proj.params[2] = 1;
		// For kind 1 this is 240 * 3000 >> 8 = 2812; for other kinds it is 3515. ids[6] is twice
		// that divided by the steps. For example, 3 steps give 7030 / 3 = 2343.
		proj.ids[8] = (kind == 1 ? 240 : 300) * 3000 >> 8;
		proj.ids[5] = proj.ids[8];
		proj.ids[6] = (proj.ids[5] << 1) / proj.params[2];

		proj.params[4] = (byte) kind;
		dynamicObjects.addElement(proj);
		return proj;
	}

	/**
	 * Returns the first actor in actorsD whose params[0] matches, or null.
	 */
	public static ObjectState findByKind(int type) {
		for (int i = 0; i < Player.cursor; i++) {
			if (Player.actorsD[i].params[0] == type) return Player.actorsD[i];
		}
		return null;
	}

	private static void drawTitle(Painter p) {
		Log.setAsset(assetTable[4]);
		MenuScreen.drawTitle(33);
		drawTileRun(p, Integer.MIN_VALUE, 0, 0, 240, 322);

		layers[10].drawFrame(19, 120, 33 + Log.lineHeight(), 0);
		hudText = Log.loadString(216, hudText);
		palette = Log.wrapText(hudText, palette, 240, (short) 124);
		Log.drawSpan(hudText, palette, 1, palette[0], 120, 18, 17);
	}

	private static void drawWipe(Painter p) {
		if (mode == 1 || paused2) {
			// The bars grow by 3 per frame until they reach 25 or more, ending at 27.
			if (idleTicks < 25) idleTicks += 3;
		} else if (mode == 3 || paused2) {
		} else if (cooldown < thresholds.length) cooldown++;

		if (cooldown < thresholds.length) {
			drawTileRun(p, thresholds[cooldown], 0, 0, 240, idleTicks);
			drawTileRun(p, thresholds[cooldown], 0, 322 - idleTicks, 240, 322);
		}
	}

	public static void redrawVisible() {
		beginSearch(true);
		// Sorts buffer100 by candidateBits, so cells draw back to front. The last index is passed,
		// not the count.
		Geometry.sortIndices(candidateList, spareList, candidateCount - 1);
		int s = 0;
		while (s < candidateCount) {
			drawSprite(spareList[s]);
			s++;
		}
	}

	private static void drawWorld(Painter p) {
		NavGrid.bind(p);
		//以取景区剪裁矩阵
		Player.resetRange(Camera.tileX, Camera.tileY, 240, 322);
		beginSearch(false);
		// Cells and objects are each sorted by key and then merged, so objects interleave with
		// terrain by depth.
		Geometry.sortIndices(candidateList, spareList, candidateCount - 1);
		Geometry.buildRect(quadValues, Camera.tileX, Camera.tileY, 240, 322);
		// The view rectangle is widened by 100, so sprites partly off screen are still queued.
		Geometry.copyGrown(quadLimits, quadValues, 100);
		spareCount = 0;
		int q;
		if (gameMode == 1) {
			if (Geometry.hasCell(quadLimits, ((ObjectState) Player.player).screenX >> 8, ((ObjectState) Player.player).screenY >> 8))
				addPending(0x0001, Player.packEntry(1, 0, ((ObjectState) Player.player).screenY >> 8));
			for (int i = 0; i < Player.cameraX; i++) {
				q = i;
				ObjectState o = Player.checkpoints[q];
				int xi = o.screenX >> 8;
				int yi = o.screenY >> 8;
				if (Geometry.hasCell(quadLimits, xi, yi))
					addPending(0x40 | (q << 16), Player.packEntry(0, 0, yi));
			}
		}
		if (gameMode == 1 || gameMode == 3) {
			for (int i = 0; i < Player.projectileCount; i++) {
				q = i;
				ObjectState o = Player.tiles[q];
				int xi = o.screenX >> 8;
				int yi = o.screenY >> 8;
				if (Geometry.hasCell(quadLimits, xi, yi))
					addPending(0x10 | (q << 16), Player.packEntry(1, 0, yi));
			}
		}
		//绘制pickups
		for (int i = 0; i < Player.pickupCount; i++) {
			q = i;
			Monster o = Player.pickups[q];
			int xi = o.screenX >> 8;
			int yi = o.screenY >> 8;
			Player.layers[o.body.sheet].measure(o.body.frame, xi, yi, 0);
			if (
					Geometry.intersects(Player.quadLimits, NavGrid.bounds)
			)
				addPending(0x80 | (q << 16), Player.packEntry(1, 0, yi));
		}
		for (int i = 0; i < Player.entityCount2; i++) {
			q = i;
			ObjectState o = Player.entities[Player.enemyOrder[q]];
			int xi = o.screenX >> 8;
			int yi = o.screenY >> 8;
			if (Geometry.hasCell(quadLimits, xi, yi))
				addPending(0x2 | (Player.enemyOrder[q] << 16), Player.packEntry(1, 0, yi));
		}
		//绘制effect
		for (int i = 0; i < Player.effectCount; i++) {
			q = i;
			ObjectState o = Player.effects[q];
			int xi = o.screenX >> 8;
			int yi = o.screenY >> 8;
			if (Geometry.hasCell(quadLimits, xi, yi))
				addPending(0x20 | (q << 16), Player.packEntry(2, 0, yi));
		}
		for (int i = 0; i < Player.dynamicObjects.size(); i++) {
			ObjectState o = (ObjectState) Player.dynamicObjects.elementAt(i);
			if (o.type == 103 || o.type == 104 || o.type == 25) {
				int xi = ((Monster) o).screenX >> 8;
				int yi = ((Monster) o).screenY >> 8;
				if (Geometry.hasCell(quadLimits, xi, yi))
					addPending(0x08 | (i << 16), Player.packEntry(o.type == 25 ? 1 : 2, 0, yi));
			}
		}
		//绘制items
		for (int i = 0; i < Player.objectCount; i++) {
			ObjectState o = Player.items[i];
			if (Monster.isTargetType(o)) {
				int xi = ((Monster) o).screenX >> 8;
				int yi = ((Monster) o).screenY >> 8;
				if (Geometry.hasCell(quadLimits, xi, yi))
					addPending(0x04 | (i << 16), Player.packEntry(1, 0, yi));
			}
		}
		Geometry.sortIndices(pendingKeys, colHist, spareCount - 1);
		int s = 0;
		int ch = 0;
		while (s < candidateCount && ch < spareCount) {
			// On equal keys the object is drawn before the cell.
			if (candidateList[s] < pendingKeys[ch]) {
				drawSprite(spareList[s]);
				s++;
			} else {
				renderEntry(ch, p);
				ch++;
			}
		}
		while (s < candidateCount) {
			drawSprite(spareList[s]);
			s++;
		}
		while (ch < spareCount) {
			renderEntry(ch, p);
			ch++;
		}
	}

	/** Draw a single entity slot from the sorted render buffer. */
	private static void renderEntry(int idx, Painter g) {
		// Entries are packed as slot << 16 | tag, and each tag is a single bit. Tag 1 ignores the
		// slot, and an unknown tag draws nothing.
		int tag = colHist[idx] & 0xFFFF;
		int slot = (colHist[idx] >> 16) & 0xFFFF;
		switch (tag) {
			case 2:   entities[slot].draw(g);          break;
			case 16:  tiles[slot].onEvent(g);          break;
			case 64:  checkpoints[slot].onEvent(g);    break;
			case 1:   player.onEvent(g);               break;
			case 32:  effects[slot].onEvent(g);        break;
			case 4:   items[slot].onEvent(g);          break;
			case 8:   ((ObjectState) dynamicObjects.elementAt(slot)).onEvent(g); break;
			case 128: pickups[slot].onEvent(g);        break;
		}
	}

	/** Draw a single tile cell from the spatial-sorted list. */
	private static void drawSprite(int idx) {
		// cellPacked holds x in the low half and y in the high half. cellInfo holds layer, pose,
		// flags and type in bytes 0 to 3.
		int x = cellPacked[idx] & 0xFFFF;
		int y = (cellPacked[idx] >> 16) & 0xFFFF;
		if (gameOver) {
			x -= 120 - x + Camera.tileX;
			y -= 161 - y + Camera.tileY;
		}
		// Flag 0x10 also hides 0x80 cells, checked just below, but not 0x40 cells, which are
		// handled before it.
		if (hasFlag80(idx)) {
/* Flag 0x80: drawn through the button that owns this cell */
			if ((cellInfo[idx] >> 16 & 0xFF & 0x10) != 0)
				return;
			for (int b = 0; b < 12; b++) {
				if (levels[b] == idx) {
					// The owning button draws at the uncorrected x and y, and advances only when
					// drawn. A cell with no owning button draws nothing.
					buttons[b].draw(NavGrid.drawAnchor, x, y);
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
				// heapCost holds records of four ints: layer, pose, then the pose actually drawn
				// at offset 2.
				int pp = slot * 4;
				layers[layer].drawFrame(heapCost[pp + 2], cx, cy, flags);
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
		// The clip is reset to the whole 240 by 322 area before filling.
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
		// The count is split by 60. 125 gives "02:05", and 6000 gives "100:00" because only values
		// under 10 are padded.
		int mins = frames / 60;
		int secs = frames % 60;
		if (mins < 10) buf.appendString("0");
		buf.appendInt(mins);
		buf.appendString(":");
		if (secs < 10) buf.appendString("0");
		buf.appendInt(secs);
	}

	private static boolean addFloodCell(int col, int row) {
		// outX and outY hold 64 points, and floodCount is not reset here.
		outX[ctrE] = (short) col;
		outY[ctrE] = (short) row;
		ctrE++;
		return floodFill(col, row);
	}

	/** Recursively convert connected cells of type 3 to type 15. */
	private static boolean floodFill(int col, int row) {
		boolean found = false;
		// The cell becomes 15 before recursing, so no cell is entered twice, and recursion depth
		// grows with the region's size. The result is true only when the starting cell was type 3.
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
		int cellIdx = startRow * Effects.cellCols + startCol;
		int rowStride = Effects.cellCols * sr;
		int adc, adr;
		if (dc < 0) { adc = -dc; } else { adc = dc; }
		if (dr < 0) { adr = -dr; } else { adr = dr; }
		// x is the major axis only when its span is strictly longer; equal spans take the row
		// branch.
		if (adc > adr) {
			int err = adr - adc;
			// Both the start and end cells are tested. cellIdx advances in step with col and row.
			// The result is row << 16 | col, or -1 when no cell matches.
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
		return row << 16 | col;
	}

	/**
	 * Search near a point for a type-1 cell, then step from it away from (px, py)
	 * for a type-15 cell.
	 */
	public static int findAdjacentExit(int x, int y, int px, int py) {
		// The shift binds after the addition, so (3x + px) >> 10 weights the point 3:1 toward (x,
		// y) and divides by 1024. With x = px = 25600, the result is 100.
		int bestIdx = searchRing(x * 3 + px >> 10, y * 3 + py >> 10, 24, 1);
		if (bestIdx == -1) return -1;
		int tx = (px >> 8) / Effects.cellH;
		int ty = (py >> 8) / Effects.cellW;
		int srcRow = bestIdx >> 16;
		int srcCol = bestIdx & 0xFF;
		int sx, sy;
		// The step points away from (px, py), and the loop checks 1 to 9 cells beyond the found
		// cell.
		if (srcCol > tx) sx = 1; else if (srcCol < tx) sx = -1; else sx = 0;
		if (srcRow > ty) sy = 1; else if (srcRow < ty) sy = -1; else sy = 0;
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
		// This is the sign of the dot product of (b - a) with direction d, with the x part
		// weighted twice. It is true when b lies ahead of a or level with it, and direction 8
		// always gives true.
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
		int hit = traceLine(sx, sy, ex, ey, 1);
		if (hit == -1) return false;
		int hx = hit & 0xFFFF, hy = hit >> 16 & 0xFFFF;
		// A hit is tried only when it lies within 2 cells of the start on at least one axis.
		if (Math.abs(hy - sy) > 2 && Math.abs(hx - sx) > 2) return false;
		// Two L-shaped legs are tried: along column hx from sy to hy, then along row hy from sx to
		// hx.
		if (isStraightClear(hx, sy, hx, hy)) {
			// The result is shifted back into 8.8 fixed point, with the angle taken from the
			// direction of travel from start to end.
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
		if (x1 > x2) { x1 ^= x2; x2 ^= x1; x1 ^= x2; }
		if (y1 > y2) { y1 ^= y2; y2 ^= y1; y1 ^= y2; }
		int cellIdx = y1 * Effects.cellCols + x1;
		// Endpoints are inclusive. When the columns differ, only row y1 is walked; x1 = 3 and x2 =
		// 5 test three cells.
		if (x1 == x2) {
			for (int y = y1; y <= y2; y++, cellIdx += Effects.cellCols)
				if (Effects.getNibble(cellIdx) != 1) return false;
		} else {
			while (x1++ <= x2) {
				if (Effects.getNibble(cellIdx++) != 1) return false;
			}
		}
		return true;
	}

	/** 8-direction index of the vector from (dx2, dy2) to (dx1, dy1). */
	private static int directionIndex(int dx1, int dy1, int dx2, int dy2) {
		return directionOf(dx1 - dx2, dy1 - dy2);
	}

	/** Check for path tiles in the immediate direction around the entity. */
	public static boolean hasNearbyFloor(int x, int y, int dir, boolean wide) {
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
			int stride = stepX[dir] + stepY[dir] * Effects.cellCols;
			for (int r = 0; r < 2; r++) {
				// Only the cells one and two steps along dir are tested, never the entity's own
				// cell.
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
	static int directionOf(int tx, int safeType) {
		int dist = Geometry.distance(tx, safeType);
		if (dist > 0) {
			// ratio is -dy scaled by 256 over the length. 97 and 237 lie near 256·sin 22.5° and
			// 256·cos 22.5°, giving eight sectors clockwise from 0 up. For (100, -100) with a
			// length of 141, 25600 / 141 = 181 gives 1. A zero length gives 0.
			int ratio = (-safeType << 8) / dist;
			if (ratio < 97 && ratio > -97 && tx > 0)  return 2;
			if (ratio < 97 && ratio > -97 && tx < 0)   return 6;
			if (ratio <= -237) return 4;
			if (ratio >= 237)  return 0;
			if (ratio >= 97 && ratio < 237 && tx > 0)  return 1;
			if (ratio >= 97 && ratio < 237 && tx < 0)  return 7;
			if (ratio <= -97 && ratio > -237 && tx > 0) return 3;
			if (ratio <= -97 && ratio > -237 && tx < 0) return 5;
		}
		return 0;
	}

	/** Map a normalized direction vector to a 16-direction index (0–15). */
	static int directionOf16(int tx, int safeType) {
		int dist = Geometry.distance(tx, safeType);
		if (dist > 0) {
			// Sixteen sectors use the same scheme: 49, 140, 212 and 250 lie near 256 times sin
			// 11.25°, sin 33.75°, cos 33.75° and cos 11.25°. Even results equal twice the
			// 8-direction index.
			int ratio = (-safeType << 8) / dist;
			if (ratio > -49 && ratio < 49 && tx > 0)    return 4;
			if (ratio > -49 && ratio < 49 && tx < 0)    return 12;
			if (ratio <= -250) return 8;
			if (ratio >= 250)  return 0;
			if (ratio >= 49 && ratio < 140 && tx > 0)    return 3;
			if (ratio >= 140 && ratio < 212 && tx > 0)   return 2;
			if (ratio >= 212 && ratio < 250 && tx > 0)   return 1;
			if (ratio >= 49 && ratio < 140 && tx < 0)    return 13;
			if (ratio >= 140 && ratio < 212 && tx < 0)   return 14;
			if (ratio >= 212 && ratio < 250 && tx < 0)   return 15;
			if (ratio <= -49 && ratio > -140 && tx > 0) return 5;
			if (ratio <= -140 && ratio > -212 && tx > 0) return 6;
			if (ratio <= -212 && ratio > -250 && tx > 0)  return 7;
			if (ratio <= -49 && ratio > -140 && tx < 0)   return 11;
			if (ratio <= -140 && ratio > -212 && tx < 0)  return 10;
			if (ratio <= -212 && ratio > -250 && tx < 0)  return 9;
		}
		return 0;
	}

	/**
	 * Fill a w-by-h area with a single color by drawing a
	 * 1-pixel-tall strip image h times.
	 */
	static void drawTileRun(Painter g, int color, int x, int y, int w, int h) {
		if (w <= 0 || h <= 0) return;
		Geometry.fill(palette2, color);
		// All 240 entries of palette2 are filled, whatever w is. A new one-row image is built on
		// every call and drawn once per row.
		ImageHolder tmp = Log.createImage(palette2, w, 1, 256);
		for (int r = 0; r < h; r++) {
			g.drawImage(tmp, x, y + r, 0);
		}
	}

	/**
	 * Build a kd-tree node over the entries start..end by partitioning them on the
	 * key selected by depth. Returns the node index.
	 */
	private static int sortByKey(int start, int end, int depth) {
		// Node layout: indexBuffer holds left | right << 16, with 0 meaning leaf. This works
		// because the root is node 0 and is never a child. dirtyFlags holds key << 1 | axis for
		// inner nodes and entry index << 1 | axis for leaves, so node indices must fit in 16 bits,
		// and keys and entry indices must stay below 16384 to fit the short.
		int newIdx = heapSize++;
		if (end > start) {
			int center = end;
			int mid = start + (end - start) / 2;
			int lo = start;
			int k1 = 0;
			// Depth 0 splits on x, the low half of cellPacked, and depth 1 on y (shift 16); ~depth
			// & 1 alternates them.
			int shift = depth << 4;
			// Each pass moves a pivot to center, partitions around it, and narrows to the side
			// holding mid. It stops once the pivot lands on mid, so no entry left of mid has a
			// larger key.
			while (true) {
				swapEntries(center, Geometry.randomRange(lo, center));
				int pivotKey = cellPacked[center] >> shift & 0xFFFF;
				k1 = lo;
				for (int i = lo; i < center; i++) {
					if ((cellPacked[i] >> shift & 0xFFFF) <= pivotKey) {
						swapEntries(k1, i);
						k1++;
					}
				}
				swapEntries(k1, center);
				if (mid == k1) break;
				if (mid < k1) {
					center = k1 - 1;
				} else {
					lo = k1 + 1;
				}
			}
			int mp = k1;
			int pivotKey = cellPacked[mp] >> shift & 0xFFFF;
			// The median stays in the left range start..mp. For entries 0 to 4, mid is 2, left
			// covers 0..2 and right covers 3..4, so the right range is never empty.
			int left = sortByKey(start, mp, ~depth & 1);
			int right = sortByKey(mp + 1, end, ~depth & 1);
			indexBuffer[newIdx] = left + (right << 16);
			dirtyFlags[newIdx] = (short) ((pivotKey << 1) + depth);
		} else {
			dirtyFlags[newIdx] = (short) ((start << 1) + depth);
			indexBuffer[newIdx] = 0;
		}
		return newIdx;
	}

	/** Swap two entries across all parallel cell data arrays. */
	private static void swapEntries(int a, int b) {
		// Every array indexed by entry must be swapped here; any array left out would lose its
		// pairing with cellPacked.
		int t3 = cellPacked[a];
		cellPacked[a] = cellPacked[b];
		cellPacked[b] = t3;
		t3 = cellInfo[a];
		cellInfo[a] = cellInfo[b];
		cellInfo[b] = t3;
		short ts = tileTypes[a];
		tileTypes[a] = tileTypes[b];
		tileTypes[b] = ts;
		ts = nodeOrder[a];
		nodeOrder[a] = nodeOrder[b];
		nodeOrder[b] = ts;
	}

	/** Pack type and id into a single int, or return value directly when type==0. */
	private static int packEntry(int type, int value, int id) {
		// For type 0 the value is returned unchanged; otherwise only the low 16 bits of id are
		// kept.
		return type == 0 ? value : (type << 16) | (id & 0xFFFF);
	}

	// ───── rect / range helpers ─────
	private static void addPending(int val, int entry) {
		// Entries past 50 are dropped silently.
		if (spareCount >= 50) return;
		colHist[spareCount] = val;
		pendingKeys[spareCount] = entry;
		spareCount++;
	}

	/** Set the query rect and its enlarged copy used by the kd-tree search. */
	static void resetRange(int x1, int y1, int x2, int y2) {
		// buffer4a is the exact rect tested per entry. buffer4b, with a limit of 50 in mode 3 and
		// 100 otherwise, is used only for pruning tree nodes.
		Geometry.buildRect(quadValues, x1, y1, x2, y2);
		int limit = gameMode == 3 ? 50 : 100;
		Geometry.copyGrown(quadLimits, quadValues, limit);
	}

	/** Start the kd-tree query from the root node. */
	private static void beginSearch(boolean jointed) {
		candidateCount = 0;
		forwardSearch = jointed;
		// The root box spans 0 to 0x0FFFFFFF, wider than any 16-bit key.
		searchRecurse(0, 0, 0, 268435455, 268435455);
	}

	/** Recursively traverse the kd-tree to find entries in the search box. */
	private static void searchRecurse(int jointed, int sx0, int sy0, int sx1, int sy1) {
		while (true) {
			if (indexBuffer[jointed] != 0) {
				int leftChild = indexBuffer[jointed] & 0xFFFF;
				int rightChild = indexBuffer[jointed] >> 16 & 0xFFFF;
				Geometry.setRect(quadCounts, sx0, sy0, sx1, sy1);
				if (checkSegment(jointed, true, quadCounts)) {
					// Pruning uses the widened box buffer4b. Exact overlap with buffer4a is still
					// tested per entry in collectCandidate, which is why a whole contained subtree
					// can be taken without per-node tests.
					if (Geometry.containedIn(Geometry.result, quadLimits)) {
						collectLeaf(leftChild);
					} else if (Geometry.intersects(Geometry.result, quadLimits)) {
						searchRecurse(leftChild, Geometry.result[0], Geometry.result[1],
								Geometry.result[2], Geometry.result[3]);
					}
				}
				// The recursive call above overwrites dirCost and Geometry.result, so the box is
				// set again before the right child is tested.
				Geometry.setRect(quadCounts, sx0, sy0, sx1, sy1);
				if (checkSegment(jointed, false, quadCounts)) {
					if (Geometry.containedIn(Geometry.result, quadLimits)) {
						collectLeaf(rightChild);
					} else if (Geometry.intersects(Geometry.result, quadLimits)) {
						// Geometry.result is copied into locals because the next pass overwrites
						// it. The right child is walked by this loop, not by recursion, so stack
						// depth grows only on left descents.
						jointed = rightChild;
						sx0 = Geometry.result[0];
						sy0 = Geometry.result[1];
						sx1 = Geometry.result[2];
						sy1 = Geometry.result[3];
						continue;
					}
				}

			} else {
				// A leaf's dirtyFlags holds entry index << 1, so >> 1 gives the entry.
				if (checkEntry(dirtyFlags[jointed] >> 1, quadLimits)) {
					collectCandidate(dirtyFlags[jointed] >> 1);
				}
			}
			break;
		}
	}

	/** Check whether a kd-tree child node overlaps the search rect. */
	private static boolean checkSegment(int nodeIdx, boolean flag, int[] rect) {
		int dim = dirtyFlags[nodeIdx] & 1;
		int node = dirtyFlags[nodeIdx] >> 1;
		if (dim == 0) {
			// A split outside the current box on its axis rejects that child.
			if (node < rect[0] || node > rect[2]) return false;
			// The left box runs from the box minimum up to the split and the right box from the
			// split to the maximum. Both include the split because equal keys went left during the
			// build.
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
				if (levels[b] == entryIdx) {
					Button bb = buttons[b];
					NavGrid ll = layers[bb.sheet];
					pose = ll.frameData[ll.frameOffsets[bb.current] + bb.frame];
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
	private static void collectLeaf(int jointed) {
		while (indexBuffer[jointed] != 0) {
			int left = indexBuffer[jointed] & 0xFFFF;
			int right = indexBuffer[jointed] >> 16 & 0xFFFF;
			collectLeaf(left);
			jointed = right;
		}
		int off = dirtyFlags[jointed] >> 1;
		collectCandidate(off);
	}

	/**
	 * Leaf callback during the search. Adds the entry to the candidate list
	 * if it overlaps the query rect, lacks flag 0x08 and its type byte matches
	 * the search mode.
	 */
	private static void collectCandidate(int entryIdx) {
		// Candidates past 100 are dropped silently.
		if (candidateCount >= 100) return;
		if (!checkEntry(entryIdx, quadValues)) return;
		if (hasFlag8(entryIdx)) return;
		// The top byte is read unsigned. A forward search keeps only entries whose top byte is 0;
		// any other search keeps only the rest.
		int layer = cellInfo[entryIdx] >>> 24;
		if (forwardSearch && layer != 0) return;
		if (!forwardSearch && layer == 0) return;
		// This is the upper half of cellPacked, the same field drawSprite reads as y.
		int slot = cellPacked[entryIdx] >> 16 & 0xFFFF;
		spareList[candidateCount] = entryIdx;
		candidateList[candidateCount] = packEntry(layer, tileTypes[entryIdx], slot);
		candidateCount++;
	}

	/** Merge extra flag bits into a cell's flag byte. */
	public static void setFlagBits(int idx, int bits) {
		int flag = cellInfo[idx] >> 16 & 0xFF;
		flag |= bits;
		// Bits are only ever ORed in, so this never clears a flag.
		cellInfo[idx] |= flag << 16;
	}

	/** Linear search heapCost[] for a matching (layer, pose) pair. Returns slot index or -1. */
	private static int findTableIndex(int layer, int pose) {
		// A trailing partial record is ignored by the >> 2, and the first matching record wins.
		for (int i = 0; i < heapCost.length >> 2; i++) {
			if (layer == heapCost[i << 2] && pose == heapCost[(i << 2) + 1]) return i;
		}
		return -1;
	}

	/**
	 * Advances the game by one frame. state selects start-up loading (0), play (1), menu (2), more
	 * games (3), level loading (4), the sound prompt and delay (5, 6), a confirm screen (7),
	 * achievements (8) and language choice (9). In state 1, mode selects the play sub-screen. time
	 * is only used for the delay in states 5 and 6.
	 */
	public final void update(long time) {
		try {
			switch (bgOffset) {
				case 0:
					// Start-up loading, one step per frame
					if (loadStep >= 7) {
						changeMode(2);
						menu.changeState(1);
						return;
					}
					// Step 0 and any step past 6 only advance. If an exception is not caught
					// inside a step, it reaches the outer catch before loadStep++ runs, and the
					// same step is retried on the next frame.
					switch (loadStep) {
						case 1:
							{
								byte[] titleMetrics = DataReader.readBytes(27);
								shadowCur = DataReader.loadImage(28);
								assetTable[4] = Log.load(shadowCur, titleMetrics);
								addProgress(50000);
								byte[] smallMetrics = DataReader.readBytes(29);
								triggers = DataReader.loadImages(30, new int[]{-1, 31});
								assetTable[5] = Log.load(triggers[0], smallMetrics);
								assetTable[6] = Log.load(triggers[1], smallMetrics);
								byte[] menuMetrics = DataReader.readBytes(32);
								triggerSets = DataReader.loadImages(33, new int[]{-1, 34});
								assetTable[7] = Log.load(triggerSets[0], menuMetrics);
								assetTable[8] = Log.load(triggerSets[1], menuMetrics);
								addProgress(25000);
								byte[] largeMetrics = DataReader.readBytes(35);
								shadows = DataReader.loadImages(36, new int[]{-1, 37});
								assetTable[9] = Log.load(shadows[0], largeMetrics);
								assetTable[10] = Log.load(shadows[1], largeMetrics);
								addProgress(25000);
								// The resource is read with a single read into a 1024-byte buffer,
								// so bytes past 1024 are ignored. An IOException is logged and the
								// buffer is still passed to moreGames.
								byte[] moreGamesData = new byte[1024];
								try {
									InputStream in;
									(in = getClass().getResourceAsStream("/moregames")).read(moreGamesData);
									in.close();
								} catch (IOException ex) {
									ex.printStackTrace();
								}
								audioMixer.writeBytes(moreGamesData);
								Object[] moreGamesFonts;
								(moreGamesFonts = new Object[5])[0] = assetTable[7];
								moreGamesFonts[2] = assetTable[8];
								moreGamesFonts[3] = assetTable[7];
								moreGamesFonts[4] = assetTable[0];
								moreGamesFonts[1] = assetTable[7];
								audioMixer.writeObjects(moreGamesFonts);
								// Only the small font images are released once their fonts exist.
								// The title, menu and large images stay referenced by their
								// fields.
								triggers = null;
								loadStep++;
								addProgress(50000);
								break;
							}
						case 2:
							// Preloads sound ids 38 to 46 inclusive, which is nine sounds.
							for (int soundId = 38; soundId <= 46; soundId++) {
								renderer.loadTrack(soundId);
							}
							loadStep++;
							addProgress(5000);
							break;
						case 3:
							try {
								// Resource 47 holds three length-prefixed tables in this order.
								// IOException is caught inside this step, so a short file leaves
								// the later tables unset and loading still moves on.
								DataReader menuReader = new DataReader(47);
								MenuScreen.menuItems = Geometry.readArray(menuReader, menuReader.readShort(), null);
								MenuScreen.optionItems = Geometry.readArray(menuReader, menuReader.readShort(), null);
								MenuScreen.toggleItems = Geometry.readArray(menuReader, menuReader.readShort(), null);
								menuReader.close();
								DataReader.releaseCache();
								addProgress(50000);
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
								// Keep these unassigned reads. Every table is length-prefixed and
								// read in sequence, so dropping one would shift all later tables
								// onto the wrong data.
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
								// levelScripts[0] is loaded for every level, and set n + 1 belongs
								// to level n (see level-load step 0). A set count of zero or less
								// leaves levelScripts null.
								heapCost = Geometry.readArray(reader, reader.readShort(), null);
								int[][][] scripts = null;
								short scriptSetCount;
								if ((scriptSetCount = reader.readShort()) > 0) {
									scripts = new int[scriptSetCount][][];
									for (int index = 0; index < scriptSetCount; index++) {
										scripts[index] = Geometry.readTable(reader, scripts[index]);
									}
								}
								grid3 = scripts;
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
								checkedFlags = new boolean[flagCount = 20 + levelData.length];
								drawnMask = new boolean[flagCount];
								changed = new boolean[flagCount];
								(counts = new int[flagCount])[0] = 28;
								counts[1] = 29;
								counts[2] = 30;
								counts[3] = 31;
								counts[4] = 32;
								counts[5] = 33;
								counts[6] = 34;
								counts[7] = 35;
								counts[8] = 36;
								counts[9] = 37;
								counts[10] = 38;
								counts[11] = 44;
								counts[12] = 45;
								counts[13] = 46;
								counts[14] = 39;
								counts[15] = 40;
								counts[16] = 41;
								counts[17] = 42;
								counts[18] = 43;
								counts[19] = 290;
								// All per-level achievements, from index 20 on, share icon 217.
								for (int index = 20; index < flagCount; index++) {
									counts[index] = 217;
								}
								// Record 2 is laid out in read order: achievementCount unlock
								// flags, achievementCount new flags, then bonusCount and
								// perfectLevels. The count depends on levelInfo.length, so a
								// record written with a different number of levels does not line
								// up. A record longer than the 1024-byte saveBuffer throws in
								// arraycopy, and the catch below lets start-up go on without saved
								// progress. achievementsShown is not restored.
								if (!Log.recordMissing(2)) {
									byte[] saved;
									System.arraycopy(saved = Log.read(2), 0, buffer, 0, saved.length);
									ctrA = 0;
									for (int index = 0; index < flagCount; index++) {
										checkedFlags[index] = readBool();
									}
									for (int index = 0; index < flagCount; index++) {
										changed[index] = readBool();
									}
									hitCount = readInt();
									pan = readInt();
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
								// Room for 50 script flags. Level-load step 0 zeroes them for each
								// level.
								created.flags = new int[50];
								System.gc();
								addProgress(50000);
								loadStep++;
								break;
							}
						case 6:
							// Index -1 reads the sprite tables. Every later index loads one model
							// per frame from list 0, the start-up list. Level loads use list
							// missionType instead.
							switch (levelIndex2) {
								case -1:
									try {
										DataReader reader;
										playerOffsets = Geometry.readTable(reader = new DataReader(50), null);
										layoutRow = Geometry.readArray(reader, reader.readShort(), null);
										defaultLayoutArray = Geometry.readTable(reader, null);
										reader.close();
										DataReader.releaseCache();
									} catch (IOException ex) {
										ex.printStackTrace();
									}
									addProgress(50000);
									break;
								default:
									try {
										acquireModel(defaultLayoutArray[0][levelIndex2]);
										DataReader.releaseCache();
										addProgress(100000);
									} catch (Exception ex) {
										ex.printStackTrace();
									}
									break;
							}
							// The step ends once the index passes the end of list 0.
							if (++levelIndex2 >= defaultLayoutArray[0].length) {
								loadStep++;
							}
							break;
						default:
							loadStep++;
							break;
					}
					if (loadStep >= 7) {
						loginState = 100;
						DataReader.releaseCache();
					}
					return;
				case 1:
					if (anim > 0) {
						anim--;
					}
					frameStamp += 1L;
					// This method never lowers _flashTimer. After 50 frames, applyOverlayScroll
					// therefore runs on every frame until something else resets it.
					if (++tempCounter >= 50) {
						computeVisibleObjects();
					}
					switch (mode) {
						case 0:
							// These are cleared at the start of every simulated mode-0 frame.
							// multiKills and multiDestroys therefore count only what happens
							// within one frame. The achievement checks below run only in frames
							// where the script or world update sets checkAchievements again.
							hitFlash = false;
							bottomIndex = 0;
							kills1 = 0;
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
									stateE = directionOf(clickX - (20 + (NavGrid.bounds[2] >> 1)),
											clickY - (304 - (NavGrid.bounds[3] - NavGrid.bounds[1] >> 1))) + 1;
								}
							} else {
								stateE = 0;
							}
							if (hideTimer > 0) {
								hideTimer--;
								// Only every other frame is simulated while slowed down
								if ((frameStamp & 1L) != 0L) {
									// On skipped frames the overlay and tile map still move, but
									// scripts, world and input do not.
									updateGame();
									Effects.updateView();
									return;
								}
							}
							scene.update();
							// Scripts run first and may leave the play state. The world and the
							// rest of this frame run only if they did not.
							if (bgOffset == 1) {
								updateAll();
								if (gameMode == 2) {
									// Aiming cursor in 8.8 fixed point
									if (autoFire) {
										cursorX3 = clickX << 8;
										cursorY2 = clickY << 8;
									}
									// Each held direction moves the cursor by 2000, about 7.8 px
									// per frame. A touch sets the position first and the keys then
									// nudge it.
									if (GameCanvas.isKeyHeld(32770)) {
										cursorY2 += 2000;
									}
									if (GameCanvas.isKeyHeld(513)) {
										cursorY2 -= 2000;
									}
									if (GameCanvas.isKeyHeld(8200)) {
										cursorX3 += 2000;
									}
									if (GameCanvas.isKeyHeld(2052)) {
										cursorX3 -= 2000;
									}
									// The cursor is clamped to 0..240 by 0..322 px; 61440 is 240
									// << 8 and 82432 is 322 << 8. The upper tests use > 240, so
									// fractions up to 240.99 px pass.
									if (cursorX3 >> 8 < 0) {
										cursorX3 = 0;
									}
									if (cursorY2 >> 8 < 0) {
										cursorY2 = 0;
									}
									if (cursorX3 >> 8 > 240) {
										cursorX3 = 61440;
									}
									if (cursorY2 >> 8 > 322) {
										cursorY2 = 82432;
									}
									// Bombs are stored as (x, y, fuse) triples
									for (int bomb = 0; bomb <= hitCount2; bomb++) {
										if (bomb * 3 + 2 < markers.length) {
											// A fuse counts down once per frame and detonates when
											// it reaches exactly 0. After that it is pinned at -1,
											// so a spent bomb never fires again. The fuse of 8 set
											// below goes off on the eighth frame after the drop.
											if (--markers[bomb * 3 + 2] == 0) {
												applyBlast(markers[bomb * 3], markers[bomb * 3 + 1], 9, 1, routeStartX, routeStartY, (byte) 3);
												attackInRange(markers[bomb * 3] >> 8, markers[bomb * 3 + 1] >> 8, 100);
											}
											if (markers[bomb * 3 + 2] < 0) {
												markers[bomb * 3 + 2] = -1;
											}
										}
									}
									if (GameCanvas.wasPressed(4112) || fireRequested) {
										fireRequested = false;
										// This code only appends slots and never reuses them, so
										// at most maxBombs bombs can be dropped. Later presses are
										// ignored.
										if (hitCount2 < hoverCount - 1) {
											markers[3 * ++hitCount2] = Camera.viewX + cursorX3;
											markers[3 * hitCount2 + 1] = Camera.viewY + cursorY2;
											markers[3 * hitCount2 + 2] = 8;
											// Hits are decided when the bomb is dropped, not when
											// it explodes. Any target not in state 3 or 4 within
											// 20 px of the cursor is marked destroyed. setTileOrigin
											// has no rule for kind 5, so the objective is left as it
											// is; the end of the flight path decides it.
											if (offsets != null) {
												for (int target = 0; target < offsets.length >> 1; target++) {
													if (dataBytes[target] != 3 && dataBytes[target] != 4 && Geometry.distance((cursorX3 >> 8)
															- (boundsXY[target << 1] - Camera.tileX),
															(cursorY2 >> 8) - (boundsXY[(target << 1) + 1] - Camera.tileY)) <= 20) {
														dataBytes[target] = 3;
														marginY++;
														setTileOrigin(5);
													}
												}
											}
										}
									}
									// Flight path nodes are (x, y, speed, script) quadruples
									if (dataLen < routeData.length >> 2) {
										// pathIndex must be at least 1 here, since the segment
										// runs from node pathIndex - 1 to node pathIndex.
										// Consecutive nodes must be at least one pixel apart, or
										// length is 0 and the divisions below throw.
										int dx = -(routeData[dataLen - 1 << 2] - routeData[4 * dataLen]);
										int dy = -(routeData[(dataLen - 1 << 2) + 1] - routeData[4 * dataLen + 1]);
										int length = Geometry.distance((routeData[4 * (dataLen - 1)] >> 8) - (routeData[4 * dataLen] >> 8),
												(routeData[4 * (dataLen - 1) + 1] >> 8) - (routeData[4 * dataLen + 1] >> 8));
										int speed;
										// The camera moves speed pixels per frame along the
										// segment. For a 100 px segment straight to the right at
										// speed 2, stepX = 2 * 25600 / 100 = 512, which is 2 px in
										// 8.8.
										int stepX = (speed = routeData[4 * (dataLen - 1) + 2]) * dx / length;
										int stepY = speed * dy / length;
										// 30720 and 41216 are 120 and 161 px in 8.8, half of the
										// 240 by 322 area the cursor is clamped to.
										int cameraX = Camera.viewX + stepX + 30720;
										int cameraY = Camera.viewY + stepY + 41216;
										Camera.snapTo(cameraX, cameraY);
										Camera.update();
										// A node counts as reached within speed << 4 pixels, which
										// is 32 px at speed 2. Its script starts then, unless it
										// is -1.
										if (Geometry.distance(routeData[4 * dataLen] - cameraX >> 8, routeData[4 * dataLen + 1] - cameraY >> 8) <= speed << 4) {
											if (routeData[(dataLen << 2) + 3] != -1) {
												scene.start(routeData[(dataLen << 2) + 3], -1);
											}
											// After the last node, the first objective of type 5
											// gets state 2 only if every target was destroyed, and
											// state 3 otherwise. The path test above then stays
											// false, so this runs once.
											if (++dataLen >= routeData.length / 4) {
												int found = -1;
												for (int index = 0; index < buttonCount; index++) {
													if (buttons2[index].kind == 5) {
														found = index;
														break;
													}
												}
												if (found != -1) {
													if (dataBytes.length - marginY <= 0) {
														buttons2[found].setAction(2);
													} else {
														buttons2[found].setAction(3);
													}
												}
											}
										}
									}
									if (dataBytes != null) {
										for (int target = 0; target < dataBytes.length; target++) {
											// State 0 waits until the target is strictly inside
											// the 240 by 322 view. State 1 homes a marker launched
											// from a random x on the bottom edge (82432 is 322 <<
											// 8). State 2 follows once the marker is within 5 px.
											// State 3 is set by a bomb hit, and states 3 and 4 are
											// both excluded from hits.
											if (dataBytes[target] == 0) {
												if (boundsXY[target << 1] - Camera.tileX > 0 && boundsXY[target << 1] - Camera.tileX < 240
														&& boundsXY[(target << 1) + 1] - Camera.tileY > 0
														&& boundsXY[(target << 1) + 1] - Camera.tileY < 322) {
													dataBytes[target] = 1;
													offsets[target << 1] = Geometry.random(240) << 8;
													offsets[(target << 1) + 1] = 82432;
												}
											} else if (dataBytes[target] == 1) {
												int dx = -(offsets[target << 1] >> 8) + (boundsXY[target << 1] - Camera.tileX);
												int dy = -(offsets[(target << 1) + 1] >> 8) + (boundsXY[(target << 1) + 1] - Camera.tileY);
												int distance;
												int step;
												// The marker covers half the remaining distance per
												// frame, but at least 5 px. From 80 px away it moves
												// 40, 20, 10, 5 and 5.
												if ((step = (distance = Geometry.distance(dx, dy)) / 2) < 5) {
													step = 5;
												}
												int moveX = step * dx / distance;
												int moveY = step * dy / distance;
												offsets[target << 1] += moveX << 8;
												offsets[(target << 1) + 1] += moveY << 8;
												if (Geometry.distance((offsets[target << 1] >> 8) - (boundsXY[target << 1] - Camera.tileX),
														(offsets[(target << 1) + 1] >> 8) - (boundsXY[(target << 1) + 1] - Camera.tileY)) < 5) {
													dataBytes[target] = 2;
													offsets[target << 1] += boundsXY[target << 1] - Camera.tileX;
													offsets[(target << 1) + 1] += boundsXY[(target << 1) + 1] - Camera.tileY;
												}
											}
										}
									}
								}
								if (gameMode == 1 || gameMode == 3) {
									updateProjectiles();
								}
								// dialogDelay counts frames down. At 0 it opens dialog 8 once and
								// parks at -1, and any negative value leaves it idle.
								if (lastBank > 0) {
									lastBank--;
								} else if (lastBank == 0) {
									lastBank = -1;
									openDialog(0, 0, 8);
								}
								updateGame();
								Effects.updateView();
								tickTimer();
								// At most one achievement is awarded per frame
								if (hitFlash) {
									if (alpha >= 1 && !checkedFlags[0]) {
										checkedFlags[0] = true;
										changed[0] = true;
										lastId = 0;
										sendFlags();
										return;
									}
									if (alpha >= 3 && !checkedFlags[1]) {
										checkedFlags[1] = true;
										changed[1] = true;
										lastId = 1;
										sendFlags();
										return;
									}
									if (alpha >= 5 && !checkedFlags[2]) {
										checkedFlags[2] = true;
										changed[2] = true;
										lastId = 2;
										sendFlags();
										return;
									}
									if (alpha >= 10 && !checkedFlags[3]) {
										checkedFlags[3] = true;
										changed[3] = true;
										lastId = 3;
										sendFlags();
										return;
									}
									if (tint >= 1 && !checkedFlags[4]) {
										checkedFlags[4] = true;
										changed[4] = true;
										lastId = 4;
										sendFlags();
										return;
									}
									if (tint >= 3 && !checkedFlags[5]) {
										checkedFlags[5] = true;
										changed[5] = true;
										lastId = 5;
										sendFlags();
										return;
									}
									if (tint >= 5 && !checkedFlags[6]) {
										checkedFlags[6] = true;
										changed[6] = true;
										lastId = 6;
										sendFlags();
										return;
									}
									if (tint >= 10 && !checkedFlags[7]) {
										checkedFlags[7] = true;
										changed[7] = true;
										lastId = 7;
										sendFlags();
										return;
									}
									// The multi tiers are tested highest first, and each one also
									// unlocks the tiers below it. A frame with 5 kills grants 10,
									// 9 and 8 together, and lastAchievement names the top one. The
									// kill and rescue tiers above are tested lowest first, so they
									// are granted one per pass.
									if (kills1 >= 5 && !checkedFlags[10]) {
										checkedFlags[10] = true;
										checkedFlags[9] = true;
										checkedFlags[8] = true;
										changed[10] = true;
										changed[9] = true;
										changed[8] = true;
										lastId = 10;
										sendFlags();
										return;
									}
									if (kills1 >= 3 && !checkedFlags[9]) {
										checkedFlags[9] = true;
										checkedFlags[8] = true;
										changed[9] = true;
										changed[8] = true;
										lastId = 9;
										sendFlags();
										return;
									}
									if (kills1 >= 2 && !checkedFlags[8]) {
										checkedFlags[8] = true;
										changed[8] = true;
										lastId = 8;
										sendFlags();
										return;
									}
									if (bottomIndex >= 5 && !checkedFlags[16]) {
										checkedFlags[16] = true;
										checkedFlags[15] = true;
										changed[16] = true;
										changed[15] = true;
										lastId = 16;
										sendFlags();
										return;
									}
									if (bottomIndex >= 3 && !checkedFlags[15]) {
										checkedFlags[15] = true;
										changed[15] = true;
										lastId = 15;
										sendFlags();
										return;
									}
									if (hitCount >= 10 && !checkedFlags[13]) {
										checkedFlags[13] = true;
										changed[13] = true;
										lastId = 13;
										sendFlags();
										return;
									}
									if (hitCount >= 5 && !checkedFlags[12]) {
										checkedFlags[12] = true;
										changed[12] = true;
										lastId = 12;
										sendFlags();
										return;
									}
									if (hitCount >= 3 && !checkedFlags[11]) {
										checkedFlags[11] = true;
										changed[11] = true;
										lastId = 11;
										sendFlags();
										return;
									}
									if (volume >= 15 && !checkedFlags[14]) {
										checkedFlags[14] = true;
										changed[14] = true;
										lastId = 14;
										sendFlags();
										return;
									}
									// This is tested before the 5-level tier. With 5 perfect
									// levels, 17 is granted on one pass and 18 on a later one. The
									// 18 branch still sets 17 as well.
									if (pan >= 3 && !checkedFlags[17]) {
										checkedFlags[17] = true;
										changed[17] = true;
										lastId = 17;
										sendFlags();
										return;
									}
									if (pan >= 5 && !checkedFlags[18]) {
										checkedFlags[17] = true;
										checkedFlags[18] = true;
										changed[17] = true;
										changed[18] = true;
										lastId = 18;
										sendFlags();
										return;
									}
									// The per-level achievement is 20 + currentLevel. It only
									// applies to levels whose levelInfo column 6 has flag 8, and
									// it needs every entity of type 11 to be in state 3. On level
									// 3, lastAchievement keeps its previous value.
									if (Geometry.hasFlag(levelData[currentLevel][6], 8) && !checkedFlags[20 + currentLevel]) {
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
											checkedFlags[20 + currentLevel] = true;
											changed[20 + currentLevel] = true;
											if (currentLevel != 3) {
												lastId = 20 + currentLevel;
											}
											sendFlags();
											return;
										}
									}
								}
								hitFlash = false;
								return;
							}
							break;
						case 1:
							scene.update();
							// Skipping needs both ids set, with -1 meaning none. Each running
							// instance of skipScriptId is stopped, together with the scripts whose
							// column 5 matches its column-4 group, and then skipTargetScript
							// starts.
							if (pendingItemA != -1 && pendingItemB != -1 && (GameCanvas.wasPressed(4144) || backFlag)) {
								backFlag = false;
								confirmFlag = false;
								Event queue = scene;
								int skippedScript = pendingItemA;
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
								scene.start(pendingItemB, -1);
							}
							updateAll();
							updateProjectiles();
							Effects.updateView();
							tickTimer();
							return;
						case 2:
							if (!GameCanvas.wasPressed(4144) && !backFlag) {
								break;
							}
							backFlag = false;
							confirmFlag = false;
							changeMode(2);
							menu.changeState(1);
							return;
						case 3:
							// Types 9 and 10 do not tick messageBox. Type 8 needs messageBox set,
							// and its briefing only advances once the message has finished.
							if (panel != null && fieldD != 9 && fieldD != 10) {
								panel.update();
							}
							if (fieldD == 8 && panel.isFinished()) {
								endTimer.update();
							}
							// Back opens the pause screen and keeps the current mode in
							// defaultMode so it can be restored.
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
								if (flagB) {
									flagB = false;
									applyMenuAction(9);
								} else {
									applyMenuAction(0);
								}
							}
							// The fire key or a pointer release closes the dialog the same way
							// confirm does.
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
							endTimer.update();
							// Type 7 is a plain message. It is dismissed straight back to play
							// without the camera returning.
							if (fieldD == 7) {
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
							// While the pan is still running (cutsceneEnding 0), the message box
							// ticks whenever Camera.state is 0. After confirm (cutsceneEnding 1),
							// Camera.state 0 means the camera is back and play resumes.
							if (Camera.state == 0) {
								if (fieldI == 0) {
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
							// Confirm pans back to the saved position at speed 4, and play resumes
							// in mode 0 once the camera reports state 0.
							Camera.scrollToWithSpeed(animTimer, offsetY, 4);
							fieldI = 1;
							return;
						case 6:
						case 7:
							// Until the results menu is done, only the menu ticks; scripts run
							// only afterwards. nextMode -1 stays here. -4, -2 and -3 start a level
							// of mission type 1, 2 and 3. Any other value restores shading for the
							// current mission type and switches mode.
							if (!busy) {
								menu.animateSlide();
								if (menu.slideDone) {
									busy = true;
									if (mode == 7) {
										blink = true;
									}
									if (mode != bufferSize && bufferSize != -1) {
										if (bufferSize == -4) {
											setState((byte) 1, true, true);
											return;
										}
										if (bufferSize == -2) {
											setState((byte) 2, false, true);
											return;
										}
										if (bufferSize == -3) {
											setState((byte) 3, true, true);
											return;
										}
										switch (gameMode) {
											case 1:
												NavGrid.setFlag(false);
												break;
											case 2:
											case 3:
												NavGrid.setFlag(true);
												break;
											default:
												break;
										}
										applyMenuAction(bufferSize);
										return;
									}
								}
								break;
							}
							scene.update();
							break;
						case 9:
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
							panel.update();
							if (!GameCanvas.wasPressed(4144) && !backFlag) {
								// Confirm goes to mode 9. Back returns to the menu with the next
								// level unlocked, and Math.max keeps unlockedLevel from dropping
								// when an earlier level is replayed.
								if (!GameCanvas.wasPressed(64) && !confirmFlag) {
									break;
								}
								backFlag = false;
								confirmFlag = false;
								checksum = currentLevel + 1;
								difficulty = Math.max(currentLevel + 1, difficulty);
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
								// There are four entries per page, and (cursor + 1) << 2 is the
								// first entry of the next page. With pageCount 10, cursor goes 0,
								// 1, 2, and a release on cursor 2 ends the credits because 12 is
								// not below 10.
								if (bombs + 1 << 2 < cacheMisses) {
									bombs++;
									return;
								}
								bombs = 0;
								nextLevel();
								return;
							}
							break;
						case 12:
							// lastBank counts frames down before the menu opens.
							if (cooldown > 0) {
								cooldown--;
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
					if (audioMixer.hasMore()) {
						audioMixer.flush();
					} else {
						changeMode(2);
					}
					// musicDelay counts frames. On reaching 0 with sound on, music 38 restarts and
					// the delay parks at -1. With sound off it stays at 0 and is not counted
					// again.
					if (MenuScreen.countdown > 0 && --MenuScreen.countdown == 0 && renderer.isEnabled()) {
						renderer.stop();
						pressButton(38);
						MenuScreen.countdown = -1;
						return;
					}
					break;
				case 4:
					// Level loading, one step per frame
					if (loadPhase < 11) {
						// Steps 0 to 10 run one per frame, with a gc after each. An IOException is
						// logged and the step still counts as done. Other exceptions reach the
						// outer catch before levelLoadStep++, so the step is retried next frame.
						try {
							switch (loadPhase) {
								case 0:
									{
										targetImage = null;
										System.gc();
										addProgress(50000);
										scene.currentIndex = 0;
										Event queue;
										(queue = scene).reset();
										if (queue.flags != null) {
											for (int index = 0; index < queue.flags.length; index++) {
												queue.flags[index] = 0;
											}
										}
										releaseResources();
										// Script set 0 loads for every level, then set
										// currentLevel + 1 loads if it is not null.
										for (int index = 0; index < grid3[0].length; index++) {
											scene.load(grid3[0][index][0]);
										}
										int levelSlot = currentLevel + 1;
										if (grid3[levelSlot] != null) {
											for (int index = 0; index < grid3[levelSlot].length; index++) {
												scene.load(grid3[levelSlot][index][0]);
											}
										}
										DataReader.releaseCache();
										addProgress(150000);
										break;
									}
								case 1:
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
									releaseResources2();
									indexCount = 0;
									// These are fixed per-level capacities: 89 enemies, 25 enemy
									// groups, 24 triggers, 16 entities, 23 allies, 8 objectives
									// and so on. The level data loaded in step 2 has to fit within
									// them.
									entities = new Entity[89];
									enemyOrder = new byte[25];
									entityCount = 0;
									ctrE = 0;
									actors = new ObjectState[14];
									actorsD = new ObjectState[5];
									actorsE = new ObjectState[5];
									cursor = 0;
									npcCount = 0;
									actorsB = new ObjectState[24];
									cursorX2 = 0;
									crates = new Monster[5];
									crateCount = 0;
									checkpoints = new Monster[8];
									for (int index = 0; index < 8; index++) {
										checkpoints[index] = null;
									}
									cameraX = 0;
									pickups = new Monster[8];
									for (int index = 0; index < 8; index++) {
										pickups[index] = null;
									}
									pickupCount = 0;
									effects = new ChaserUnit[16];
									effectCount = 0;
									items = new ObjectState[16];
									tiles = new Patroller[23];
									projectileCount = 0;
									objectCount = 0;
									buttons2 = new Cell[8];
									buttonCount = 0;
									screenH = -1;
									busy2 = false;
									dynamicObjects = new Vector();
									addProgress(50000);
									break;
								case 2:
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
										int budget = defaultLayoutArray[gameMode].length / 5;
										// The loop continues from spriteLoadCursor, so the cursor
										// must be 0 when a level load begins. Each step loads
										// budget + 1 entries. With 12 entries that is 3 per step:
										// steps 3 to 6 finish the list and step 7 loads none. (n /
										// 5 + 1) * 5 is always above n, so the list is complete by
										// step 7.
										for (int index = layoutMode; index < defaultLayoutArray[gameMode].length; index++) {
											if (budget >= 0) {
												layoutMode++;
												acquireModel(defaultLayoutArray[gameMode][index]);
												addProgress(50000);
												DataReader.releaseCache();
												budget--;
											}
										}
										break;
									}
								case 8:
									// Tileset 271 is loaded before the level's own tileset on
									// every level.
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
										entities[index].assignStructure(searchRing(((ObjectState) entities[index]).screenX >> 8,
												((ObjectState) entities[index]).screenY >> 8, entities[index].range,
												entities[index].kind));
									}
									System.out.println(new StringBuffer().append("currentLevel : ").append(currentLevel)
											.toString());
									System.out.println(new StringBuffer().append("numStaticDecorators : ").append(indexCount)
											.toString());
									System.out.println(new StringBuffer().append("numEnemies : ").append(entityCount).toString());
									System.out.println(new StringBuffer().append("numBarracks : ").append(crateCount).toString());
									System.out.println(new StringBuffer().append("numMachineguns : ").append(effectCount)
											.toString());
									System.out.println(new StringBuffer().append("numHidingPlaces : ").append(cameraX)
											.toString());
									System.out.println(new StringBuffer().append("numTriggers : ").append(cursorX2).toString());
									System.out.println(new StringBuffer().append("numEntities : ").append(objectCount)
											.toString());
									System.out.println(new StringBuffer().append("numObjectives : ").append(buttonCount)
											.toString());
									System.out.println(new StringBuffer().append("numAllies : ").append(projectileCount).toString());
									System.out.println(new StringBuffer().append("numCrateClasses : ").append(npcCount)
											.toString());
									System.out.println(new StringBuffer().append("levelType : ").append(fgOffset).toString());
									// levelType 1 switches sprites 6 and 1 to palette 1. Sprite 16
									// always gets palette 0.
									if (fgOffset == 1) {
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
									// The grid takes its size from the map, so it must come after
									// step 8.
									PathFinder.setMapSize(Effects.cellCols, Effects.cellRows);
									Effects.initView();
									break;
								case 10:
									// initialEnemyCount keeps the enemy total from before
									// initLevel runs.
									ctrF = entityCount;
									loadState();
									if (gameMode == 2) {
										bestIndex = -1;
										bestX = -1;
										bestScore = -1;
										bestY = -1;
									}
									if (gameMode == 3) {
										targetImage = Log.createImage(240, 322);
									}
									break;
								default:
									break;
							}
						} catch (IOException ex) {
							ex.printStackTrace();
						}
						loadPhase++;
						System.gc();
						return;
					}
					// After the last step, the level waits here each frame until busy3 is set,
					// then starts.
					if (busy3) {
						Camera.state = 0;
						resetLevel();
					}
					break;
				case 5:
					// Back or the held keys turn sound off, and confirm turns it on. Both lead to
					// state 6 and stamp promptTime.
					if (confirmFlag || GameCanvas.isKeyHeld(524352)) {
						confirmFlag = false;
						renderer.setEnabled(false);
						changeMode(6);
						deadline = time;
					}
					if (!backFlag && !GameCanvas.isKeyHeld(4144)) {
						break;
					}
					backFlag = false;
					renderer.setEnabled(true);
					changeMode(6);
					deadline = time;
					return;
				case 6:
					// State 6 lasts 2.5 s from promptTime and sleeps 10 ms per frame.
					if (time - deadline > 2500L) {
						changeMode(0);
					}
					Thread.sleep(10L);
					return;
				case 7:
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
					// Leaving this screen clears every new-achievement marker and saves.
					for (int index = 0; index < flagCount; index++) {
						changed[index] = false;
					}
					sendFlags();
					backFlag = false;
					menu.enterLevel(menu.subMode);
					return;
				case 9:
					{
						// Up from 0 wraps to the last entry, and down from the last wraps to 0.
						if (GameCanvas.wasPressed(513)) {
							if (--menuIndex < 0) {
								menuIndex = itemCount - 1;
							}
						} else if (GameCanvas.wasPressed(32770)) {
							menuIndex = (menuIndex + 1) % itemCount;
						}
						int lineHeight = Log.lineHeight();
						// The list is centred on y = 161. With line height 20 and 5 entries,
						// listTop is 111, and a drag at y = 150 picks (150 - 111) / 20 = 1.
						// Division truncates toward zero, so a drag less than one line above the
						// top still picks 0. Other out-of-range rows keep the current choice.
						int listTop = 161 - (lineHeight * itemCount >> 1);
						int dragY;
						if ((dragY = getDragY()) != -1) {
							int previous = menuIndex;
							if ((menuIndex = (dragY - listTop) / lineHeight) < 0 || menuIndex >= itemCount) {
								menuIndex = previous;
							}
						}
						if (!backFlag && !GameCanvas.isKeyHeld(4144)) {
							break;
						}
						backFlag = false;
						confirmFlag = false;
						// The language is applied and the texts reloaded before the sound prompt
						// in state 5.
						Log.select(menuIndex);
						flushTiles();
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

	public static void setState(byte newState, boolean saveAndResume, boolean flag) {
		if (saveAndResume) {
			saveState();
		}

		// These flags go back to their defaults on every change, so each case below only sets what
		// differs.
		Effects.bufferedDraw = true;
		Effects.wrapView = false;
		Effects.blendEnabled = true;

		// Handle transition from state 3 to other states
		if (gameMode == 3 && bestY != -1) {
			// Leaving state 3 doubles the best-target values back up. This must run before
			// gameMode is overwritten, since it tests the old state. Going from 3 to 3 doubles and
			// then halves, so the values come back unchanged.
			bestIndex <<= 1;
			bestX <<= 1;
			bestY <<= 1;
			bestScore <<= 1;
		}

		gameMode = newState;

		switch (newState) {
			case 2:
				Effects.blendEnabled = false;
				NavGrid.setFlag(true);
				break;
			case 3:
				Effects.bufferedDraw = false;
				Effects.wrapView = false;
				Effects.blendEnabled = false;
				NavGrid.setFlag(true);

				// State 3 works at half scale, so the best-target values are halved to match. Odd
				// values round down, so 7 becomes 3 and doubles back to 6.
				if (bestY != -1) {
					bestIndex >>= 1;
					bestX >>= 1;
					bestY >>= 1;
					bestScore >>= 1;
				}
				break;
			default:
				NavGrid.setFlag(false);
				break;
		}

		busy3 = flag;
		// If the screen mode is already 4, changeMode returns at once and none of the mode-4 setup
		// runs again.
		changeMode(4);
	}

	private static void halveScales() {
		for (int i = 0; i < entityCount; i++) {
			entities[i].screenX >>= 1;
			entities[i].screenY >>= 1;
			if (entities[i].waypoints != null) {
				int j = entities[i].waypoints.length;
				// Data is stored as x,y pairs. With an odd length, the last element is left
				// unscaled.
				for (int k = 0; k < j >> 1; k++) {
					entities[i].waypoints[k << 1] >>= 1;
					entities[i].waypoints[(k << 1) + 1] >>= 1;
				}
			}

			if (entities[i].state == 7) {
				entities[i].pathIndex = 0;
			}
		}

		// This loop walks the whole array and skips null slots, unlike the count-bounded loops
		// around it.
		for (int i = 0; i < actors.length; i++) {
			if (actors[i] != null) {
				actors[i].params[9] >>= 1;
			}
		}

		for (int i = 0; i < projectileCount; i++) {
			tiles[i].screenX >>= 1;
			tiles[i].screenY >>= 1;
			tiles[i].speed >>= 1;
			if (tiles[i].waypoints != null) {
				int j = tiles[i].waypoints.length;
				for (int k = 0; k < j >> 1; k++) {
					tiles[i].waypoints[k << 1] >>= 1;
					tiles[i].waypoints[(k << 1) + 1] >>= 1;
				}
			}
		}

		// Halve both 16-bit halves of each packed cell coordinate
		for (int i = 0; i < indexCount; i++) {
			// The high half is halved by shifting down 17 and back up 16, which keeps its sign.
			// The low half is masked, then halved. For example, (10 << 16) | 7 becomes (5 << 16) |
			// 3.
			cellPacked[i] = cellPacked[i] >> 17 << 16 | (cellPacked[i] & 0xFFFF) >> 1;
		}

		for (int i = 0; i < objectCount; i++) {
			// Only target-type items are cast and scaled. All others keep their coordinates.
			if (Monster.isTargetType(items[i])) {
				((Monster)items[i]).screenX >>= 1;
				((Monster)items[i]).screenY >>= 1;
			}
		}

		for (int i = 0; i < effectCount; i++) {
			effects[i].screenX >>= 1;
			effects[i].screenY >>= 1;
		}

		for (int i = 0; i < crateCount; i++) {
			crates[i].screenX >>= 1;
			crates[i].screenY >>= 1;
		}
	}

	private static void layoutPanel(int level) {
		progressStep = 0;

		// Levels 9 and 10 use a wider bar. The text wraps at barX - 20, which is 200 here and 140
		// otherwise.
		if (level == 10 || level == 9) {
			barX = 220;
		} else {
			barX = 160;
		}

		fieldA = 8;
		fieldD = (byte)level;
		Log.setAsset(assetTable[0]);

		if (mp != -1) {
			fieldA += 4;
			fieldA += Log.lineHeight();
		}

		if (cacheIndex != -1) {
			hudText = Log.loadString(cacheIndex, hudText);
			palette = Log.wrapText(hudText, palette, barX - 20, (short)124);
			// The height grows by one line height for each wrapped line. palette[0] is used as the
			// line count.
			fieldA += palette[0] * Log.lineHeight();
		}
	}

	/**
	 * This reuses barX from the last layoutPanel call and leaves progressStep and fieldD
	 * unchanged.
	 */
	public static void updateLayout() {
		fieldA = 8;
		Log.setAsset(assetTable[0]);

		if (mp != -1) {
			fieldA += 4;
			fieldA += Log.lineHeight();
		}

		if (cacheIndex != -1) {
			hudText = Log.loadString(cacheIndex, hudText);
			palette = Log.wrapText(hudText, palette, barX - 20, (short)124);
			fieldA += palette[0] * Log.lineHeight();
		}
	}

	public static void changeMode(int newMode) {
		// This early return keeps cleanup and setup from running again when the mode does not
		// change.
		if (bgOffset == newMode) {
			return;
		}

		Player.clearInput();
		GameCanvas.setKeyMask(0);
		renderer.stop();
		NavGrid.active = false;

		// Cleanup previous mode state
		switch (bgOffset) {
			case 0:
				loginState = 0;
				loadStep = 0;
				cachedImage = null;
				DataReader.releaseCache();
				break;
			case 4:
				counterB = 0;
				break;
		}

		// Initialize new mode state
		switch (newMode) {
			case 0:
				// Layer 13 is loaded only once. If reading fails, it stays null, so the next
				// switch into mode 0 tries again.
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
				levelIndex2 = -1;
				break;
			case 1:
				Effects.viewReset = true;
				if (Effects.blendEnabled) {
					Effects.buildShadeRamps();
				}
				mode = defaultMode;
				break;
			case 4:
				loadPhase = 0;
				layoutMode = 0;
				Log.setAsset(assetTable[0]);
				labels = Log.loadString(levelData[currentLevel][5], labels);
				// The wrapped text is only rebuilt when a label text was returned.
				if (labels != null) {
					auxShorts = Log.wrapText(labels, auxShorts, 210, (short)124);
				}
				break;
			case 2:
				menu.beginSlideIn();
				MenuScreen.countdown = 20;
				break;
			case 3:
				Log.selectFont(2);
				audioMixer.writeString("mnu");
				MenuScreen.countdown = 20;
				break;
			case 6:
				cachedImage = DataReader.loadImage(24);
				break;
		}

		bgOffset = newMode;
	}

	/**
	 * Draws one frame. Any exception is swallowed and the rest of that frame is skipped, but the
	 * off-screen copy at the end still runs.
	 */
	public final void paint(Painter painter) {
		// Keeps the real painter, because painter may be switched to the off-screen image below.
		Painter screen = painter;
		// while playing, the frame is drawn into an off-screen image first
		if (gameMode == 3 && targetImage != null) {
			painter = targetImage.getGraphics();
		}
		try {
			renderBackdrop(painter);
			Log.attach(painter);
			NavGrid.bind(painter);
			switch (bgOffset) {
				case 0:
					hudText = Log.loadString(9, hudText);
					NavGrid.pushClip(false);
					if (layers[13] != null) {
						layers[13].drawFrame(2, 0, 0, 0);
					}
					NavGrid.popClip();
					drawBar(painter, loginState);
					break;

				case 1:
					// gameOver acts as a per-frame flag in this case and is cleared on entry and
					// on exit.
					gameOver = false;
					// break scene leaves the remaining overlay steps but still reaches the reset
					// of gameOver below.
					scene: {
						if (mode == 9) {
							NavGrid.pushClip(false);
							drawTitle(painter);
							menu.drawItemList(painter, 99, false);
							drawStatusBar();
							NavGrid.popClip();
						} else if (mode == 11) {
							NavGrid.pushClip(false);
							drawTitle(painter);
							int y = 99;
							// The first scrollOffset * 4 qualifying entries only raise count to
							// zero and are not drawn, and at most four are drawn. With
							// scrollOffset 1, entries one to four are passed over, five to eight
							// drawn, and the ninth ends the loop.
							int count = -(bombs << 2);
							Log.setAsset(assetTable[0]);
							Log.setAsset(assetTable[0]);
							for (int i = 0; i < flagCount; i++) {
								// This reads as changed, or checked and not yet drawn. changed,
								// drawnMask and checkedFlags need at least flagCount entries.
								if (changed[i] || !drawnMask[i] && checkedFlags[i]) {
									if (++count > 4) {
										break;
									}
									if (count > 0) {
										hudText = Log.loadString(counts[i], hudText);
										messageBuffer.clear();
										messageBuffer.append(hudText);
										// Entries from 20 up stand for levelData[i - 20] and add
										// that level's title in quotes.
										if (i >= 20) {
											if (!Geometry.hasFlag(levelData[i - 20][6], 8) || i == 23 || i == 25) {
												// A hidden entry hands back the slot it took above,
												// so it does not count toward the four.
												count--;
												continue;
											}
											// Entry 24 appears only after 23 is checked, and 26
											// only after 25. An entry passed over here keeps the
											// slot it took.
											if (i == 24 && !checkedFlags[23] || i == 26 && !checkedFlags[25]) {
												continue;
											}
											messageBuffer.appendString("\"");
											hudText = Log.loadString(levelData[i - 20][4], hudText);
											messageBuffer.append(hudText);
											messageBuffer.appendString("\"");
										}
										layers[10].drawFrame(9, 118, y, 0);
										// wrap fills palette for a width of 180. Element 0 is read
										// as the line count, and lines start at index 1.
										palette = Log.wrapText(messageBuffer, palette, 180, (short) 124);
										Log.drawSpan(messageBuffer, palette, 1, palette[0], 50, y + 21 - 4, 6);
										// Each entry takes 43 pixels; contentHeight follows the
										// bottom of the last one drawn.
										y += 43;
										MenuScreen.contentHeight = y;
									}
								}
							}
							drawStatusBar();
							NavGrid.popClip();
						} else {
							painter.setClip(0, 0, 240, 322);
							Effects.drawViewWrapped(painter);
							NavGrid.bind(painter);
							Log.setAsset(assetTable[0]);
							switch (gameMode) {
								case 2:
									NavGrid.clipVertical(true);
									drawWorld(painter);
									if (mode == 12) {
										// Mode 12 draws the fade over the world and skips the HUD
										// and all overlays.
										drawTileRun(painter, -16777216 - cooldown * 301989888, 0, 0, 240, 322);
										break scene;
									}
									// Flag 16 of the level's element 6 hides this whole HUD block.
									// Flag 4 hides the target bar, and flag 2 hides the weapon
									// information.
									if (!Geometry.hasFlag(levelData[currentLevel][6], 16)) {
										Painter g0 = painter;
										NavGrid.pushClip(false);
										layers[5].drawFrame(24, 120, 161, 3);
										NavGrid.popClip();
										int angle = Geometry.randomRange(567790, 567990);
										messageBuffer.clear();
										messageBuffer.appendString("ANG:");
										messageBuffer.appendInt(angle);
										Log.drawString(messageBuffer, 240, 0, 24);
										messageBuffer.clear();
										messageBuffer.appendString("GBU-28 : ");
										messageBuffer.appendInt(hoverCount - hitCount2 - 1);
										int lineH = Log.lineHeight();
										int width = Log.lineWidth(messageBuffer);
										int y = 298 - lineH;
										if (!hideRadar) {
											drawTileRun(g0, -864585865, 2, y, width + 4, lineH + 4);
											Log.drawString(messageBuffer, 4 + width / 2, y + 2, 17);
											if (dataBytes != null) {
												messageBuffer.clear();
												hudText = Log.loadString(61, hudText);
												messageBuffer.append(hudText).appendString(" : ");
												messageBuffer.appendInt(dataBytes.length - marginY);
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
										messageBuffer.appendInt(cursorX3);
										Log.drawString(messageBuffer, 0, row, 20);
										row += lineH + 2;
										messageBuffer.clear();
										messageBuffer.appendInt(cursorY2);
										Log.drawString(messageBuffer, 0, row, 20);
										row += lineH + 2;
										Log.drawString(labelsArr[0], 0, row, 20);
										Log.drawString(labelsArr[1], 0, row + (lineH + 2), 20);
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
										NavGrid.pushClip(false);
										layers[5].drawFrame(25, cursorX3 >> 8, cursorY2 >> 8, 0);
										if (!Geometry.hasFlag(levelData[currentLevel][6], 16) && dataBytes != null
												&& offsets != null) {
											// boundsXY holds x,y pairs, one per dataBytes entry.
											// boundsXY is in fixed point, while sensorXY is in
											// world pixels and only needs the camera offset.
											for (int i = 0; i < offsets.length >> 1; i++) {
												if (dataBytes[i] == 1) {
													layers[5].drawFrame(0, offsets[i << 1] >> 8, offsets[(i << 1) + 1] >> 8, 0);
												} else if (dataBytes[i] == 2) {
													// Within 20 pixels of the cursor, the sensor uses
													// frame 23 instead of 22.
													if (Geometry.distance((cursorX3 >> 8) - (boundsXY[i << 1] - Camera.tileX),
															(cursorY2 >> 8) - (boundsXY[(i << 1) + 1] - Camera.tileY)) > 20) {
														layers[5].drawFrame(22, boundsXY[i << 1] - Camera.tileX, boundsXY[(i << 1) + 1] - Camera.tileY, 0);
													} else {
														layers[5].drawFrame(23, boundsXY[i << 1] - Camera.tileX, boundsXY[(i << 1) + 1] - Camera.tileY, 0);
													}
												} else if (dataBytes[i] == 3) {
													layers[5].drawFrame(1, boundsXY[i << 1] - Camera.tileX, boundsXY[(i << 1) + 1] - Camera.tileY, 0);
												}
											}
										}
										NavGrid.popClip();
									}
									break;

								case 3:
									NavGrid.clipVertical(true);
									drawWorld(painter);
									if (!gameOver) {
										NavGrid.pushClip(false);
										drawWipe(painter);
										drawStatusBar();
										Painter g0 = painter;
										if (abortFlag) {
											// This is a second clip level; both are popped at the
											// end of the block.
											NavGrid.pushClip(false);
											if (paused && focusEntity >= 0) {
												Object previousFont = Log.getFont();
												Log.setAsset(assetTable[4]);
												appendTime(focusEntity, messageBuffer);
												Log.drawString(messageBuffer, 120, 0, 1);
												Log.setAsset(previousFont);
											}
											if (!Geometry.hasFlag(levelData[currentLevel][6], 4)) {
												// health bar of the active target
												layers[10].measure(42, 0, 0, 0);
												layers[10].drawFrame(42, 240 - NavGrid.bounds[2], -NavGrid.bounds[1], 0);
												int barWidth = NavGrid.bounds[2] - NavGrid.bounds[0];
												int barY = NavGrid.bounds[3] - NavGrid.bounds[1];
												// barWidth 60, health 30 and maxHealth 120 give 15 filled
												// pixels, starting at the bar's left end against the
												// right screen edge. A null activeTile or a zero
												// maxHealth throws here and ends the frame through the
												// catch.
												int filled = barWidth * activeTile.health / activeTile.maxHealth;
												if (((ObjectState) activeTile).state != 6) {
													g0.setColor(1175057);
													g0.fillRect(240 - barWidth, barY, filled, 10);
												}
											}
											layers[10].measure(41, 0, 0, 0);
											layers[10].drawFrame(41, 0 - NavGrid.bounds[0], 249, 0);
											drawOverlay(g0);
											NavGrid.popClip();
										}
										NavGrid.popClip();
									}
									break;

								default:
									// The arrow is drawn only for kind 2, state other than 8,
									// active and visible, and only in mode 0.
									if (player.kind() == 2 && ((ObjectState) player).state != 8
											&& !((Walker) player).hidden && !player.busy) {
										Painter g0 = painter;
										if (mode == 0) {
											int x = (((ObjectState) player).screenX >> 8) - Camera.tileX;
											int y = (((ObjectState) player).screenY >> 8) - Camera.tileY;
											layers[10].drawFrame(Walker.aimFrames[player.facing], x, y, 0);
											g0.setColor(10027008);
											g0.drawLine(x + ringX[player.facing], y + ringX2[player.facing], x, y);
											g0.drawLine(x + ringY[player.facing], y + ringY2[player.facing], x, y);
										}
									}
									for (int i = 0; i < entityCount2; i++) {
										// enemyOrder sets the drawing order. Since its entries are
										// bytes, they can only address entities 0 to 127.
										Entity entity = entities[enemyOrder[i]];
										Painter g0 = painter;
										if (((ObjectState) entity).state == 13) {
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
									// True only in mode 0, or mode 4 with popupKind 7, and only
									// while abortFlag is set; the second test rules out mode 1.
									if ((mode == 0 || mode == 4 && fieldD == 7 || mode == 1) && mode != 1 && abortFlag) {
										// measure must run before NavGrid.bounds is read,
										// because it leaves that frame's extents there and every
										// position that follows uses them.
										layers[7].measure(29, 0, 0, 0);
										int weaponY = 304 - NavGrid.bounds[3];
										if (((ObjectState) player).state != 13) {
											if (player.layer != 1) {
												switch (stateE) {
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
											int buttonX = 235 - NavGrid.bounds[2];
											int buttonY = 313 - NavGrid.bounds[3];
											if (((ObjectState) player).state != 8) {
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
										if (((ObjectState) player).state == 8) {
											weaponType = -1;
											offsetY = iconHeight;
											showIcon = true;
										} else if (!((Walker) player).hidden && !player.busy && ((ObjectState) player).state != 13
												&& !Geometry.hasFlag(levelData[currentLevel][6], 2)) {
											weaponType = hudValues[1];
											offsetY = iconHeight;
											// With doneFlag set the icon blinks; it is hidden
											// whenever bit 1 of frameStamp is clear.
											showIcon = !(doneFlag && (frameStamp & 2L) == 0L);
										} else {
											weaponType = -3;
											offsetY = iconHeight;
											showIcon = true;
										}
										int iconFrame = 0;
										int ammoFrame = -1;
										int barCount = 0;
										// -3 and -1 come from the branches above. Other
										// hudValues[1] values outside 0 to 3 leave frame 0, no
										// bars and no ammo.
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
											// Bars stack upward from baseY, one cell height apart,
											// lifted by offsetY.
											layers[7].drawFrame(8, 235 - cellW, baseY - n * cellH - offsetY, 0);
										}
										if (ammoFrame > 0) {
											layers[7].measure(9, 0, 0, 0);
											layers[7].drawFrame(9, 235 - cellW, baseY - barCount * cellH - NavGrid.bounds[3] - offsetY, 0);
											layers[7].drawFrame(9, 235 - cellW + NavGrid.bounds[2], baseY + NavGrid.bounds[3] - offsetY, 3);
											boolean ammoVisible = true;
											// Bit 0x40 of hudValues[4] blinks the ammo, hiding it
											// for 7 of every 14 counts of hudValues[5].
											if ((hudValues[4] & 0x40) != 0) {
												if (hudValues[5] % 14 < 7) {
													ammoVisible = false;
												}
												// The test compares before decrementing, so the
												// flags clear on the frame the counter goes from 0
												// to -1. The counter also falls at 536, so with bit
												// 0x40 set it drops by two per frame.
												if (hudValues[5]-- == 0) {
													hudValues[4] = 0;
												}
											}
											if (ammoVisible) {
												int ammoBaseY = computeOffset();
												layers[7].measure(ammoFrame, 0, 0, 0);
												// This centres the ammo frame in its cell. cellW 20
												// and a frame 10 wide give 20 + 5 - 5 = 20, so x =
												// 220, inside the cell from 215 to 235.
												int ammoInset = cellW + 5 - (cellW - NavGrid.bounds[2] >> 1);
												// Frame 15 is drawn once, whatever count
												// hudValues[3] holds.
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
										if (hudValues[1] != 1 && ((ObjectState) player).state != 8 && ((ObjectState) player).state != 13
												&& !((Walker) player).hidden && !player.busy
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
											// A carrier in state 0 restarts the count at 28, which
											// is two full blink cycles, instead of ending the
											// blink.
											if (hudValues[5]-- == 0) {
												if (player.carrier != null && ((ObjectState) player.carrier).state == 0) {
													hudValues[5] = 28;
												} else {
													hudValues[4] = 0;
												}
											}
										}
										if (!Geometry.hasFlag(levelData[currentLevel][6], 2)) {
											if (player.carrier != null && ((ObjectState) player.carrier).state == 0) {
												if (weaponsVisible) {
													selectTab(-1);
												}
											} else {
												for (int w = 0; w < player.slotCount; w++) {
													// The current weapon is left out of the row, except
													// in state 8, where it is added after the loop.
													if (w != player.activeSlot) {
														if (!weaponsVisible) {
															// while blinking, only the flagged weapons are hidden
															boolean show;
															// Weapon types 0 to 3 map to bits 0x10, 8, 4 and 2
															// of hudValues[4]; bit 0x40 belongs to the ammo
															// blink above.
															switch (((ObjectState) player.slotItems[w]).params[0]) {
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
														selectTab(((ObjectState) player.slotItems[w]).params[0]);
													}
												}
												if (((ObjectState) player).state == 8) {
													selectTab(((ObjectState) player.slotItems[player.activeSlot]).params[0]);
												}
											}
										}
									}
									drawWipe(painter);
									// Unlike the weapon HUD test above, mode 1 passes here.
									if ((mode == 0 || mode == 4 && fieldD == 7 || mode == 1) && paused && focusEntity >= 0) {
										Object previousFont = Log.getFont();
										Log.setAsset(assetTable[4]);
										appendTime(focusEntity, messageBuffer);
										Log.drawString(messageBuffer, 120, 0, 1);
										Log.setAsset(previousFont);
									}
									drawStatusBar();
									break;
							}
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
								NavGrid.pushClip(false);
								panel.draw(painter, 120, 130);
								NavGrid.popClip();
								drawStatusBar();
							} else {
								if (!gameOver && gameMode == 3) {
									Painter g0 = painter;
									// scopeMoving can only be true while scopeOpen is false, so
									// the finished scope and the animation never draw in the same
									// frame. While it moves, scopeStep must be 0 to 3 to index
									// scopePositions.
									boolean scopeMoving = !fadeIn && (fromStart && levelIndex < hitRanges.length
											|| !fromStart && levelIndex >= 0);
									if (fadeIn && !scopeMoving) {
										// Marks the scope as drawn for this frame; the popup tests
										// below depend on it. It is cleared again before case 1
										// ends.
										gameOver = true;
										// magnify the centre of the frame twice into the scope
										int[] pixels = new int[3840];
										// 3840 is exactly 64 by 60 pixels. The block starts at
										// (88, 130), so its centre (120, 160) sits next to the
										// screen centre.
										targetImage.getPixels(pixels, 64, 88, 130, 64, 60);
										ImageHolder zoomed;
										Painter zoomPainter = (zoomed = Log.createImage(128, 120)).getGraphics();
										int[] line = new int[128];
										for (int row = 0; row < 60; row++) {
											for (int col = 0; col < 64; col++) {
												// Each source pixel is written twice, widening the
												// row from 64 to 128. row << 6 is the row times the
												// source width of 64.
												line[col << 1] = pixels[col + (row << 6)];
												line[(col << 1) + 1] = pixels[col + (row << 6)];
											}
											// The widened row goes on two consecutive lines,
											// doubling the height from 60 to 120.
											zoomPainter.drawRgb(line, 128, 0, row << 1, 128, 1, true);
											zoomPainter.drawRgb(line, 128, 0, (row << 1) + 1, 128, 1, true);
										}
										// 56 + 64 = 120 and 101 + 60 = 161, so the 128 by 120 zoom
										// is centred on the screen.
										g0.drawImage(zoomed, 56, 101, 0);
										NavGrid.pushClip(false);
										g0.setClip(0, 0, 240, 322);
										layers[11].drawFrame(0, 120, 161, 0);
										NavGrid.popClip();
										// markers on the scope edge pointing to distant targets
										if (activeSprite != null) {
											int dx = ((ObjectState) activeSprite).screenX - Camera.getWorldX();
											int dy = ((ObjectState) activeSprite).screenY - Camera.getWorldY();
											int dist;
											// Positions carry eight fraction bits, as the >> 8
											// shifts show, so 8320 is 32.5 pixels. Targets nearer
											// than that to the view centre get no edge marker.
											if ((dist = Geometry.distance(dx, dy)) > 8320) {
												NavGrid.pushClip(true);
												layers[11].measure(0, 0, 0, 0);
												NavGrid.popClip();
												// This parses as ((width / 2) + 20) << 8. A scope
												// frame 100 wide gives 70 pixels, or 17920 in fixed
												// point.
												int radius = (NavGrid.bounds[2] - NavGrid.bounds[0]) / 2 + 20 << 8;
												// The shift applies to the whole sum: the marker
												// lies radius away from the view centre in the
												// direction of (dx, dy), then is converted to
												// pixels.
												int mx = Camera.getWorldX() + dx * radius / dist >> 8;
												int my = Camera.getWorldY() + dy * radius / dist >> 8;
												g0.setColor(16711680);
												g0.drawDot(mx - Camera.tileX - 4, my - Camera.tileY - 4);
											}
										}
										if (activeTile != null) {
											int dx = ((ObjectState) activeTile).screenX - Camera.getWorldX();
											int dy = ((ObjectState) activeTile).screenY - Camera.getWorldY();
											int dist;
											if ((dist = Geometry.distance(dx, dy)) > 8320) {
												NavGrid.pushClip(true);
												layers[11].measure(0, 0, 0, 0);
												NavGrid.popClip();
												int radius = (NavGrid.bounds[2] - NavGrid.bounds[0]) / 2 + 20 << 8;
												int mx = Camera.getWorldX() + dx * radius / dist >> 8;
												int my = Camera.getWorldY() + dy * radius / dist >> 8;
												// Same placement as the marker above, in a different
												// colour for activeTile.
												g0.setColor(65280);
												g0.drawDot(mx - Camera.tileX - 4, my - Camera.tileY - 4);
											}
										}
										if (actionCooldown > 0) {
											// The integer steps run in this order. chargeLevel 25
											// gives 2500 / 25 = 100, times 50 is 5000, over 100 is
											// 50 pixels; chargeLevel 10 gives 20. The line grows
											// upward from y 241.
											int length = actionCooldown * 100 / 25 * 50 / 100;
											g0.setColor(65280);
											g0.drawLine(120, 241, 120, 241 - length);
										}
										NavGrid.popClip();
									} else if (scopeMoving) {
										NavGrid.pushClip(false);
										layers[11].drawFrame(0, hitRanges[levelIndex][0], hitRanges[levelIndex][1], 0);
										NavGrid.popClip();
									}
								}
								// In gameMode 3 with the scope open, popups draw only after the
								// scope has been drawn this frame.
								if (mode == 3 && (gameMode != 3 || gameOver || !fadeIn)) {
									drawPanel(painter);
								}
								if (mode == 4 && (gameMode != 3 || gameOver || !fadeIn) && Camera.state == 0) {
									NavGrid.pushClip(false);
									// The same hudValues[5] counter, counting up here, drives the
									// popup flash.
									if (!panel.isFinished() || hudValues[5]++ % 14 < 7) {
										if (fieldD == 7) {
											panel.draw(painter, fieldF, fieldG);
										} else {
											panel.drawStatic(painter, fieldF, fieldG);
										}
									}
									NavGrid.popClip();
									if (panel.isFinished()) {
										drawPanel(painter);
									}
								}
								// -1 means no message.
								if (lastId != -1) {
									// On level 6, messages from 20 up are dropped, and the
									// remaining overlays of this frame are skipped.
									if (currentLevel == 6 && lastId >= 20) {
										lastId = -1;
										break scene;
									}
									// -1 means the timer has not started, so the six seconds run
									// from the first frame the message is drawn. Both fields reset
									// together when it expires.
									if (messageStart == -1L) {
										messageStart = GameCanvas.now();
									}
									// the message stays for six seconds
									if (GameCanvas.now() < messageStart + 6000L) {
										NavGrid.pushClip(false);
										layers[10].drawFrame(26, 118, 0, 0);
										NavGrid.popClip();
										hudText = Log.loadString(counts[lastId], hudText);
										messageBuffer.clear();
										messageBuffer.append(hudText);
										if (lastId >= 20) {
											messageBuffer.appendString("\"");
											hudText = Log.loadString(levelData[currentLevel][4], hudText);
											messageBuffer.append(hudText);
											messageBuffer.appendString("\"");
										}
										Log.setAsset(assetTable[0]);
										palette = Log.wrapText(messageBuffer, palette, 180, (short) 124);
										Log.drawSpan(messageBuffer, palette, 1, palette[0], 146, 38, 3);
										hudText = Log.loadString(48, hudText);
										Log.setAsset(assetTable[5]);
										// The label sits higher when the message wrapped to
										// exactly two lines.
										Log.drawString(hudText, 146, palette[0] == 2 ? 0 : 20, 17);
									} else {
										lastId = -1;
										messageStart = -1L;
									}
								}
								// The icon shows for 10 of every 15 warningTimer counts: 0 to 4
								// hidden, 5 to 14 shown, 15 to 19 hidden again. The text below
								// shows whenever the timer is above zero.
								if (anim / 5 % 3 > 0) {
									NavGrid.pushClip(false);
									layers[7].drawFrame(56, 11, 14, 0);
									NavGrid.popClip();
								}
								if (anim > 0) {
									Log.setAsset(assetTable[5]);
									Log.drawString(hudText = Log.loadString(319, hudText), 23, 9, 6);
								}
								NavGrid.pushClip(false);
								if (mode == 6 || mode == 7) {
									menu.paintTransition(painter);
								}
								// drawScene runs a second time, above everything else, while
								// overlayActive is set.
								if (overlayActive) {
									renderBackdrop(painter);
								}
								NavGrid.popClip();
							}
						}
					}
					gameOver = false;
					break;

				case 2:
					menu.draw(painter);
					break;

				case 3:
					if (audioMixer.hasMore()) {
						audioMixer.writeRecord(painter);
					}
					break;

				case 4:
					NavGrid.pushClip(false);
					layers[13].drawFrame(0, 0, 0, 0);
					NavGrid.popClip();
					drawTileRun(painter, Integer.MIN_VALUE, 0, 0, 240, 322);
					if (!busy3 && levelData != null && levelData[currentLevel] != null) {
						Log.setAsset(assetTable[4]);
						if ((hudText = Log.loadString(levelData[currentLevel][4], hudText)) != null) {
							// Titles 223 and 220 wrap to 210 pixels and move up one line when they
							// take more than one.
							if (levelData[currentLevel][4] != 223 && levelData[currentLevel][4] != 220) {
								Log.drawString(hudText, 120, 40, 17);
							} else {
								palette = Log.wrapText(hudText, palette, 210, (short) 124);
								Log.drawSpan(hudText, palette, 1, palette[0], 120, 40 - (palette[0] > 1 ? Log.lineHeight() : 0), 17);
							}
						}
						Log.setAsset(assetTable[0]);
						if (labels != null) {
							// nine lines per page
							int lines = auxShorts[0] - counterB * 9 > 9 ? 9 : auxShorts[0] - counterB * 9;
							Log.drawSpan(labels, auxShorts, counterB * 9 + 1, lines, 15, 80, 20);
							int pages = 1;
							int remaining = auxShorts[0];
							// This rounds the page count up, with a minimum of one: 20 lines give
							// 3 pages, 0 lines give 1.
							while (true) {
								remaining -= 9;
								if (remaining <= 0) {
									break;
								}
								pages++;
							}
							if (pages > 1) {
								messageBuffer.clear();
								messageBuffer.appendInt(counterB + 1).appendString(" / ");
								messageBuffer.appendInt(pages);
								Log.drawString(messageBuffer, 120, 321, 33);
								if (loadPhase == 11) {
									NavGrid.pushClip(false);
									if (counterB > 0) {
										layers[7].drawFrame(54, 98, 313, 0);
									}
									if (counterB < pages - 1) {
										layers[7].drawFrame(55, 142, 313, 0);
									}
								}
							}
							NavGrid.popClip();
						}
					}
					if (loadPhase >= 11 && !busy3) {
						Log.setAsset(assetTable[9]);
						// Arguments are evaluated left to right, so hudText is reloaded before its
						// width is used to centre it.
						Log.drawString(hudText = Log.loadString(27, hudText), 240 - Log.lineWidth(hudText) >> 1, 274, 6);
						break;
					}
					// loadPhase 0 shows 8, 5 shows 50, and 11 shows 100.
					drawBar(painter, (loadPhase + 1) * 100 / 12);
					break;

				case 5:
					drawHud(63);
					break;

				case 6:
					painter.drawImage(cachedImage, 120, 161, 3);
					break;

				case 7:
					drawHud(138);
					break;

				case 8:
					drawHud(menu.nextScreen);
					break;

				case 9:
					{
						Log.setAsset(assetTable[0]);
						Log.loadStringVariant(menuIndex, 1, hudText);
						Log.drawString(hudText, 120, 18, 17);
						Log.setAsset(assetTable[0]);
						int lineH = Log.lineHeight();
						// This centres itemCount lines around y 161, half of the 322-pixel height.
						int y = 161 - (lineH * itemCount >> 1);
						for (int i = 0; i < itemCount; i++) {
							Log.loadStringVariant(i, 0, hudText);
							if (i == menuIndex) {
								Log.setAsset(assetTable[3]);
								Log.drawString(hudText, 120, y, 17);
								Log.setAsset(assetTable[0]);
							} else {
								Log.drawString(hudText, 120, y, 1);
							}
							y += lineH;
						}
						Log.loadStringVariant(menuIndex, 2, hudText);
						Log.drawString(hudText, 0, 322, 36);
						break;
					}

				default:
					break;
			}
		} catch (Exception e1) {
			// a failed frame is skipped
		}
		// This is outside the try, so the image reaches the screen even when drawing threw,
		// possibly only partly drawn.
		if (gameMode == 3 && targetImage != null && screen != null) {
			screen.drawImage(targetImage, 0, 0, 0);
		}
	}

	/**
	 * Reads one level resource as a stream of records until none remain. Each record starts with a
	 * type byte that selects its layout and the array it fills. Counters only grow here, so they
	 * are expected to start from the caller's values.
	 */
	private static void loadLevelData(int n)
	{
		int nn = 0;
		try
		{
			DataReader dr = new DataReader(n);
			while (dr.available() != 0)
			{
				int type = dr.read() & 255;
				// The counter is compared before it is incremented, so progress is added on
				// records 0, 400, 800 and so on.
				if (nn++ % 400 == 0) addProgress(50000);
				switch (type)
				{
					case 1: // fall through
					case 8:
						// Type 1 and 8 records fill nodeOrder, cellPacked and cellInfo at the same
						// indexCount, so the three arrays stay parallel. Their capacity is 1153
						// entries.
						nodeOrder[indexCount] = dr.readShort();
						cellPacked[indexCount] = dr.readShort() & 0xFFFF;
						// The first short fills the low half of the packed value (unsigned, so it
						// leaves the upper half clear) and the second short is shifted into the
						// upper 16 bits.
						cellPacked[indexCount] |= (dr.readShort() << 16);
						cellInfo[indexCount] = 0;
						cellInfo[indexCount] |= dr.read();
						cellInfo[indexCount] |= (dr.read() << 8);
						// Type 8 records carry only two info bytes. Their upper bits come from
						// these fixed flags, and no further bytes are read for them.
						if (type == 8)
						{
							cellInfo[indexCount] |= 0x800000;
							cellInfo[indexCount] |= 0x1000000;
						}
						else
						{
							cellInfo[indexCount] |= (dr.read() << 16);
							cellInfo[indexCount] |= (dr.read() << 24);
						}
						indexCount++;
						break;
					case 2:
						// A type 2 record creates the player. A later type 5 record writes its
						// position and facing only if this has already happened.
						player = new Walker();
						player.observer = new Observer(player);
						player.readState(dr);
						break;
					case 3:
						ObjectState obj = new ObjectState(3);
						obj.readState(dr);
						actors[obj.flag] = obj;
						break;
					case 4:
						Entity npc = new Entity();
						npc.readState(dr);
						addUnit(npc);
						break;
					case 5:
						// This byte is read and discarded so the fields after it stay aligned.
						dr.read();
						// Positions are stored scaled by 256, with 8 fractional bits, and are
						// turned back into pixels with >> 8 elsewhere. For example, 100 becomes
						// 25600.
						if (player != null)
						{
							((ObjectState) player).screenX = dr.readShort() << 8;
							((ObjectState) player).screenY = dr.readShort() << 8;
							Camera.snapTo(((ObjectState) player).screenX, ((ObjectState) player).screenY);
						}
						else
							Camera.snapTo(dr.readShort() << 8, dr.readShort() << 8);
						fgOffset = dr.read();
						routeStartX = dr.readShort();
						routeStartY = dr.readShort();
						hoverCount = dr.read();
						markers = new int[(3 * hoverCount)];
						// The facing byte is read even without a player, to keep the stream in
						// step.
						byte dir = (byte) dr.read();
						if (player != null)
						{
							player.facing = dir;
						}
						focusEntity = -1;
						paused = dr.read() == 1;
						score2 = dr.readShort();
						break;
					case 6:
						ObjectState obj2 = new ObjectState(6);
						obj2.readState(dr);
						// Type 6 and type 24 records share actorsB and its cursorX2 count.
						actorsB[cursorX2++] = obj2;
						break;
					case 9:
						ObjectState obj3 = new ObjectState(9);
						obj3.readState(dr);
						actorsD[cursor++] = obj3;
						break;
					case 10:
						ObjectState obj4 = new ObjectState(10);
						obj4.readState(dr);
						actorsE[npcCount++] = obj4;
						break;
					case 11: // fall through
					case 15:
						Monster ch2 = new Monster(type);
						ch2.readState(dr);
						items[objectCount++] = ch2;
						break;
					case 13:
						Monster crate = new Monster(13);
						crate.readState(dr);
						crates[crateCount++] = crate;
						break;
					case 14:
						ChaserUnit effect = new ChaserUnit();
						effect.readState(dr);
						effects[effectCount++] = effect;
						break;
					case 16:
						tiles[projectileCount] = new Patroller();
						tiles[projectileCount].observer = new Observer(tiles[projectileCount]);
						tiles[projectileCount++].readState(dr);
						break;
					case 18:
						Cell cell = new Cell();
						// If a read fails, the cell is still added with whatever fields were read
						// before the failure.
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
								for (int nn2 = 0; nn2 < cell.linkCount; nn2++)
								{
									cell.links[nn2] = dr.readShort();
								}
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
						buttons2[buttonCount++] = cell;
						break;
					case 20:
						// Each route entry takes four ints. The count is a single unsigned byte,
						// so there are at most 255 entries, or 1020 ints.
						routeData = new int[(dr.read() & 255) << 2];
						for (int nn2 = 0; nn2 < (routeData.length >> 2); nn2++)
						{
							// Coordinates are scaled by 256 and then halved. For example, a stored
							// 100 becomes 12800.
							routeData[nn2 << 2] = (dr.readShort() << 8) >> 1;
							routeData[(nn2 << 2) + 1] = (dr.readShort() << 8) >> 1;
							routeData[(nn2 << 2) + 2] = dr.readShort();
							routeData[(nn2 << 2) + 3] = dr.readShort();
							// Only the first entry's fourth value is passed to start.
							if (nn2 == 0) scene.start(routeData[3], -1);
						}
						dataLen = 1;
						break;
					case 22:
						int ic = dr.read() & 255;
						// A count of zero leaves the earlier arrays in place.
						if (ic > 0)
						{
							boundsXY = new int[(ic << 1)];
							offsets = new int[(ic << 1)];
							dataBytes = new byte[ic];
							for (int nn2 = 0; nn2 < (boundsXY.length >> 1); nn2++)
							{
								boundsXY[nn2 << 1] = dr.readShort() >> 1;
								boundsXY[(nn2 << 1) + 1] = dr.readShort() >> 1;
								// The horizontal offset is a random value up to 240, scaled by
								// 256.
								offsets[nn2 << 1] = Geometry.random(240) << 8;
								offsets[(nn2 << 1) + 1] = 82432;
							}
						}
						break;
					case 24:
						ObjectState obj5 = new ObjectState(24);
						obj5.readState(dr);
						actorsB[cursorX2++] = obj5;
						break;
					case 26:
						Monster victim = new Monster(type);
						victim.readState(dr);
						// cameraX serves as the fill count of checkpoints.
						checkpoints[cameraX++] = victim;
						break;
					case 27:
						Monster pu = new Monster(type);
						pu.readState(dr);
						pickups[pickupCount++] = pu;
						break;
					case 101:
						Effects.readHeader(dr);
						break;
					case 102:
						Effects.readPaletteEntry(dr);
						break;
				}
			}
			// An exception anywhere in the stream ends loading at that record. Records already
			// read stay stored.
			dr.close();
			DataReader.releaseCache();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * When flag bit 0 is clear, the model keeps an open stream, with arguments chosen by kind and
	 * mode. When it is set, the body is read at once from the same id.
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
	 * gridA rows hold, in order: the header resource, the body resource, the stream mode, the
	 * flags and the group.
	 */
	private static void loadModel(int modelIndex) throws IOException
	{
		NavGrid model = layers[modelIndex];
		DataReader dr = new DataReader(playerOffsets[modelIndex][0]);
		model.read(dr);
		dr.close();
		loadModelStream(model, playerOffsets[modelIndex][1], playerOffsets[modelIndex][2]);
		// Flag bit 4 means the resource right after the body id holds extra data.
		if ((playerOffsets[modelIndex][3] & 4) != 0)
		{
			DataReader dr2 = new DataReader(playerOffsets[modelIndex][1] + 1);
			layers[modelIndex].readExtra(dr2);
			dr2.close();
		}
	}

	/**
	 * Returns the model for an index and reloads or reconfigures it when gameMode differs from the
	 * mode it was last prepared for.
	 */
	public static NavGrid acquireModel(int modelIndex) throws IOException
	{
		boolean exists = true;
		NavGrid model;
		if (layers[modelIndex] == null)
		{
			model = new NavGrid(playerOffsets[modelIndex][3], modelIndex);
			layers[modelIndex] = model;
			exists = false;
		}
		else
			model = layers[modelIndex];
		// The group is reassigned on every call, including cached returns.
		model.group = playerOffsets[modelIndex][4];
		load:
		{
			// A cached model already prepared for the current mode is returned untouched.
			if (model.state == gameMode && exists)
				break load;
			if (!exists)
			{
				loadModel(modelIndex);
				// For a new model in mode 2, the custom flag is true only when the index is listed
				// in gridB[0].
				if (gameMode == 2)
				{
					boolean custom = false;
					for (int n = 0; n < defaultLayoutArray[0].length; n++)
					{
						if (modelIndex == defaultLayoutArray[0][n])
						{
							custom = true;
							break;
						}
					}
					layers[modelIndex].apply(custom, true);
					break load;
				}
				// A new model in mode 3 falls through to the shared setup below. In other modes it
				// is returned right after loading.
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
						layers[modelIndex] = new NavGrid(playerOffsets[modelIndex][3], modelIndex);
						model = layers[modelIndex];
						loadModel(modelIndex);
						break load;
					case 2:
						if (model.state == 3)
						{
							model.cache = null;
							loadModel(modelIndex);
						}
						// For a cached model in mode 2, only index 5 is applied with the custom
						// flag set.
						if (modelIndex != 5)
						{
							layers[modelIndex].apply(false, true);
							break load;
						}
						layers[modelIndex].apply(true, true);
						break load;
					case 3:
						// In mode 3, a model left from mode 2 is rebuilt before the shared setup
						// runs.
						if (model.state == 2)
						{
							layers[modelIndex] = null;
							layers[modelIndex] = new NavGrid(playerOffsets[modelIndex][3], modelIndex);
							model = layers[modelIndex];
							loadModel(modelIndex);
						}
						break;
					default:
						break load;
				}
			layers[modelIndex].apply(true, false);
			// Indices 6 and 1 restart at frame 0 instead of being refreshed.
			if (modelIndex != 6 && modelIndex != 1)
				layers[modelIndex].refresh();
			else
			{
				layers[modelIndex].setPalette(0);
				layers[modelIndex].reset();
			}
		}
		// The mode is recorded last, so the next call with the same mode is a cache hit.
		model.state = gameMode;
		return model;
	}

	public static void addUnit(Entity npc)
	{
		entities[entityCount++] = npc;
	}

	/**
	 * In mode 3 this draws a title line and the text queue above the bottom edge at 304. The
	 * newest entry uses a different font from the older ones.
	 */
	private static void drawOverlay(Painter g)
	{
		int ly = 266;
		if (gameMode == 3)
		{
			layers[10].measure(34, 0, 0, 0);
			// The title is placed so that its box's bottom touches y 304.
			int y = 304 - (NavGrid.bounds[3] - NavGrid.bounds[1]);
			layers[10].drawFrame(34, 0, y, 0);
			Log.setAsset(assetTable[5]);
			Log.drawString(hudText = Log.loadString(182, hudText), 0, y + 2, 36);
			if (buttonStates[buttonStates.length - 1] != -1)
			{
				hudText = Log.loadString(buttonStates[buttonStates.length - 1], hudText);
				Log.setAsset(assetTable[0]);
				// text wider than the screen scrolls back and forth
				if ((dirX = Log.lineWidth(hudText) - 240) > 0)
				{
					Log.drawString(hudText, 120 + dirY, 266, 1);
					// The offset bounces one pixel per frame between minus and plus the excess
					// width. For example, text 300 wide has an excess of 60, so the offset walks
					// from -60 to 60 and back.
					if (dirY < -dirX)
					{
						lastKey = 1;
					}
					if (dirY > dirX)
					{
						lastKey = -1;
					}
					dirY += lastKey;
					ly = 266 + Log.lineHeight();
				}
				else
				{
					Log.drawString(hudText, 120, 266, 1);
					ly = 266 + Log.lineHeight();
				}
			}
			Log.setAsset(assetTable[5]);
			// Older entries are drawn from newest to oldest. They all share one scroll offset, and
			// each one advances two line heights.
			for (int k = buttonStates.length - 2; k >= 0; k--)
			{
				if (buttonStates[k] != -1)
				{
					hudText = Log.loadString(buttonStates[k], hudText);
					if ((lastDir = Log.lineWidth(hudText) - 240) > 0)
					{
						Log.drawString(hudText, 120 + comboCount, ly, 1);
						if (comboCount < -lastDir)
						{
							comboTimer = 1;
						}
						if (comboCount > lastDir)
						{
							comboTimer = -1;
						}
						comboCount += comboTimer;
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
		if (buttonStates[buttonStates.length - 1] != -1)
		{
			hudText = Log.loadString(buttonStates[buttonStates.length - 1], hudText);
			palette = Log.wrapText(hudText, palette, 240, (short) 124);
			// palette[0] holds the line count produced by wrapText and sizes the dark box above y
			// 304.
			int y = 304 - palette[0] * Log.lineHeight();
			drawTileRun(g, 0xAA000000, 0, y, 240, palette[0] * Log.lineHeight());
			Log.drawSpan(hudText, palette, 1, palette[0], 120, y, 17);
		}
	}

	/**
	 * Shifts a text id into a fixed-size queue. The oldest entry drops out and the newest goes at
	 * the end.
	 */
	private static void pushTrack(int track)
	{
		// With -1 every slot is cleared, and the shift that follows still leaves all slots at -1.
		if (track == -1)
		{
			for (int k = 0; k < buttonStates.length; k++)
			{
				buttonStates[k] = -1;
			}
		}
		for (int k = 0; k < buttonStates.length - 1; k++)
		{
			buttonStates[k] = buttonStates[k + 1];
		}
		buttonStates[buttonStates.length - 1] = track;
		// Scrolling restarts so that new text begins unscrolled.
		dirY = 0;
		lastKey = -1;
		comboCount = 0;
		comboTimer = -1;
	}

	/**
	 * Runs only in mode 3. It handles the slide transition, camera panning, firing and target
	 * selection for one frame.
	 */
	private void updateGame()
	{
		if (gameMode != 3)
		{
			return;
		}
		boolean skip = false;
		// Pan speed ramps up by one per frame to a cap of 10. It drops to 0 when no pan input is
		// held.
		pendingCount = ++pendingCount > 10 ? 10 : pendingCount;
		if (!fadeIn)
		{
			// While the transition runs, levelIndex steps by one each frame and the rest of the
			// frame is skipped. Counting up stops at hitRanges.length. Counting down below 0 sets
			// fadeIn.
			if (fromStart)
			{
				if (levelIndex < hitRanges.length)
				{
					levelIndex++;
					skip = true;
				}
			}
			else
				if (levelIndex >= 0)
				{
					if (--levelIndex < 0)
					{
						fadeIn = true;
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
		// While queueHead is inside bonusTable, the camera plays one offset per frame instead of
		// taking input. The nine offsets sum to 0, so the camera ends where it started.
		if (queueHead >= bonusTable.length)
		{
			if (autoFire)
			{
				layers[11].measure(0, 0, 0, 0);
				// Subtraction binds tighter than >>, so this is (240 - width) / 2, which centres
				// the box horizontally.
				int ax = 240 - (NavGrid.bounds[2] - NavGrid.bounds[0]) >> 1;
				int ay = (322 - (NavGrid.bounds[3] - NavGrid.bounds[1])) >> 1;
				// A pointer outside the centred box pans towards it. A tap inside the box requests
				// a shot.
				if (clickX < ax)
				{
					dpx = -pendingCount;
				}
				else
					if (clickX > ax + (NavGrid.bounds[2] - NavGrid.bounds[0]))
					{
						dpx = pendingCount;
					}
				if (clickY < ay)
				{
					dpy = -pendingCount;
				}
				else
					if (clickY > ay + (NavGrid.bounds[3] - NavGrid.bounds[1]))
					{
						dpy = pendingCount;
					}
				if (Geometry.contains(cursorX, cursorY, ax, ay, NavGrid.bounds[2] - NavGrid.bounds[0], NavGrid.bounds[3] - NavGrid.bounds[1]))
				{
					fireRequested = true;
				}
			}
			// Held keys override the pointer pan on the same axis.
			if (GameCanvas.isKeyHeld(0x0804) || GameCanvas.isKeyHeld(0x2008))
			{
				dpx = GameCanvas.isKeyHeld(0x0804) ? -pendingCount : pendingCount;
			}
			if (GameCanvas.isKeyHeld(0x0201) || GameCanvas.isKeyHeld(0x8002))
			{
				dpy = GameCanvas.isKeyHeld(0x0201) ? -pendingCount : pendingCount;
			}
			if (!GameCanvas.isKeyHeld(0xAA0F) && !autoFire)
			{
				pendingCount = 0;
			}
			if (dpx != 0 || dpy != 0)
			{
				Camera.snapTo(Camera.getWorldX() + (dpx << 8), Camera.getWorldY() + (dpy << 8));
			}
			else
				if (GameCanvas.isKeyHeld(0x0080) || downFlag)
				{
					if (!Geometry.hasFlag(levelData[currentLevel][6], 4))
					{
						downFlag = false;
						Camera.scrollTo(((ObjectState) activeTile).screenX, ((ObjectState) activeTile).screenY);
					}
				}
			// This toggles the transition. From fadeIn it counts up from 0. Otherwise it counts
			// down from the last index, which ends with fadeIn set.
			if (GameCanvas.wasPressed(0x10000))
			{
				if (!(fromStart = fadeIn))
				{
					levelIndex = hitRanges.length - 1;
				}
				else
					levelIndex = 0;
				if (fadeIn)
				{
					fadeIn = false;
				}
			}
		}
		else
		{
			Camera.snapTo(Camera.getWorldX(), Camera.getWorldY() + bonusTable[queueHead]);
			queueHead++;
		}
		Camera.update();
		// The cooldown is decremented every frame before the other checks. After a shot, 25 frames
		// must pass before the next one.
		if (--actionCooldown <= 0 && (GameCanvas.wasPressed(0x1010) || fireRequested) && fadeIn)
		{
			fireRequested = false;
			actionCooldown = 25;
			renderer.stop();
			pressButton(45);
			queueHead = 0;
			// The shot lands at a fixed screen point offset by the camera tile position.
			int hx1 = 120 + Camera.tileX;
			int hy1 = 161 + Camera.tileY;
			if (Effects.getCell(hx1, hy1) == 15)
			{
				createSprite(hx1 << 8, hy1 << 8, 8, 0);
			}
			// Units are tested in enemyOrder, and the first unit whose box contains the point ends
			// the search.
			for (int n = 0; n < entityCount2; ++n)
			{
				Entity npc = entities[enemyOrder[n]];
				if (((ObjectState) npc).state != 1 && ((ObjectState) npc).state != 17 && npc.isAlive())
				{
					int sx = ((ObjectState) npc).screenX >> 8;
					int sy = ((ObjectState) npc).screenY >> 8;
					int[] rect = layers[5].measure(14, sx, sy, 0);
					// Subtraction binds tighter than >>, so bw is (width - 12) / 2. For a 52 by 69
					// rect, bh is 20 and bw is 20. The upper box then starts 16 pixels in and is
					// 20 wide. The lower box starts 6 pixels in and is 40 wide.
					int bh = (rect[3] - rect[1] - 9) / 3;
					int bw = rect[2] - rect[0] - 12 >> 1;
					// upper box: a hit here is counted
					int bx = rect[0] + 6 + (bw >> 1);
					int by = rect[1] + 3 + (npc.flying ? bh + 3 : 0);
					if (((ObjectState) npc).state == 10)
					{
						by = rect[1] + 10;
					}
					// lower box: only alerts the unit
					int hx2 = rect[0] + 6;
					int hy2 = rect[1] + 3 + bh + (npc.flying ? bh + 3 : 0);
					if (((ObjectState) npc).state == 10)
					{
						hy2 = rect[1] + 10 + bh;
					}
					if (Geometry.contains(hx1, hy1, bx, by, bw, bh))
					{
						hitCount++;
						hitFlash = true;
						pushTrack(97);
						// This is (hy1 + offset) << 8, because + binds tighter than <<.
						npc.damage(100, hx1 << 8, hy1 + (npc.flying ? 35 : 50) << 8);
						break;
					}
					if (Geometry.contains(hx1, hy1, hx2, hy2, bw << 1, npc.flying ? bh : bh << 1))
					{
						npc.damage(100, hx1 << 8, hy1 + (npc.flying ? 35 : 50) << 8);
						break;
					}
				}
			}
			// Nearby units are alerted whether or not anything was hit.
			alertUnitsNear(hx1, hy1, 100);
			// Only the first untriggered type 15 item under the shot is set off. values[1] marks
			// it so it cannot fire again.
			for (int n = 0; n < objectCount; ++n)
			{
				ObjectState obj = items[n];
				if (obj.type == 15
						&& obj.values[1] != 1)
				{
					int[] rect = layers[2].measure(obj.values[0], ((Monster) obj).screenX >> 8, ((Monster) obj).screenY >> 8, 0);
					if (Geometry.contains(hx1, hy1, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]))
					{
						obj.values[1] = 1;
						applyBlast(((Monster) obj).screenX, ((Monster) obj).screenY, 9, Geometry.random(1), 53, 100, (byte) 0);
						break;
					}
				}
			}
		}
		// Flagged units within 200 pixels and within their own bounds range are preferred. If none
		// qualifies and level flag 4 is clear, the nearest unit within 200 pixels is taken
		// instead.
		int bestKey = 0xFFFFFF;
		Entity bestUnit = null;
		for (int nn = 0; nn < entityCount; nn++)
		{
			int dist;
			if (((ObjectState) entities[nn]).state != 1 && ((ObjectState) entities[nn]).state != 17 && (entities[nn].flags & 4) != 0
					&& (dist = Geometry.distance(((ObjectState) entities[nn]).screenX - ((ObjectState) activeTile).screenX >> 8, ((ObjectState) entities[nn]).screenY - ((ObjectState) activeTile).screenY >> 8)) < 200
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
				if (((ObjectState) entities[nn]).state != 1 && ((ObjectState) entities[nn]).state != 17 && (dist = Geometry.distance(((ObjectState) entities[nn]).screenX - ((ObjectState) activeTile).screenX >> 8, ((ObjectState) entities[nn]).screenY - ((ObjectState) activeTile).screenY >> 8)) < 200 && dist < bestKey)
				{
					bestKey = dist;
					bestUnit = entities[nn];
				}
			}
		}
		// A match is always closer than 200, so this holds exactly when a unit was found.
		if (bestKey < 322)
		{
			// A direction text is queued only when the focused unit changes to a flagged one. The
			// id is chosen by the sign of the dominant axis.
			int reticle = (bestUnit.flags & 4) != 0 ? 1 : 0;
			if (activeSprite != bestUnit && reticle != 0)
			{
				int dx = ((ObjectState) bestUnit).screenX - Camera.getWorldX();
				int dy = ((ObjectState) bestUnit).screenY - Camera.getWorldY();
				int reticleId = 0;
				if (Math.abs(dx) > Math.abs(dy))
				{
					reticleId = dx > 0 ? 179 : 181;
				}
				else
					reticleId = dy > 0 ? 180 : 178;
				pushTrack(reticleId);
			}
			activeSprite = bestUnit;
		}
		else
		{
			activeSprite = null;
		}
		for (int n = 0; n < effectCount; n++)
		{
			effects[n].tick();
		}
	}

	/**
	 * Units within 100 pixels (25600 in scaled units) may react to a disturbance at pixel point
	 * hx, hy.
	 */
	public static void alertUnitsNear(int hx, int hy, int amount)
	{
		for (int n = 0; n < entityCount; n++)
		{
			if (((ObjectState) entities[n]).state != 1 && entities[n].isAlive()
					&& Geometry.distance(((ObjectState) entities[n]).screenX - (hx << 8), ((ObjectState) entities[n]).screenY - (hy << 8)) < 25600)
			{
				Entity npc = entities[n];
				// A higher params[3] makes a unit less likely to react.
				if (Geometry.random(100) > ((ObjectState) npc).params[3])
				{
					// A targetX of -1 means no home position is saved yet. The current position is
					// saved before the unit moves away.
					if (npc.targetX == -1)
					{
						npc.targetX = ((ObjectState) npc).screenX;
						npc.targetY = ((ObjectState) npc).screenY;
					}
					if (!npc.reachedAt(hx, hy))
					{
						int targetX3 = hx << 8;
						int targetY3 = hy << 8;
						int distance = Geometry.distance(targetX3 - ((ObjectState) npc).screenX, targetY3 - ((ObjectState) npc).screenY) >> 8;
						// The step shrinks as params[3] grows. For example, 40 gives a step of 40
						// pixels, since the scaled offset is divided by a distance in pixels.
						int step = 50 - (((ObjectState) npc).params[3] >> 2);
						// A zero distance is skipped to avoid dividing by zero.
						if (distance > 0)
						{
							// step away from the disturbance
							int nx2 = ((ObjectState) npc).screenX + (((ObjectState) npc).screenX - targetX3) * step / distance;
							int ny2 = ((ObjectState) npc).screenY + (((ObjectState) npc).screenY - targetY3) * step / distance;
							// The unit moves only if the spot it would flee to is open.
							if (Entity.isOpen(nx2, ny2))
							{
								npc.stepX = nx2;
								npc.stepY = ny2;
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
		// Stays 0 for cases that only change state, so callers still receive a trailing 0 after
		// any values the case itself wrote.
		int result = 0;
		switch (id) {

		case 0: // distance between two points
		{
			// Argument order is x of the first point, x of the second, then y of each. The
			// distance is taken from the two differences.
			int ax = ev.readUnsignedByte(), bx = ev.readUnsignedByte();
			int ay = ev.readUnsignedByte(), by = ev.readUnsignedByte();
			ev.writeInt(Geometry.distance(ax - bx, ay - by));
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 1: // player position in tiles
			// Both argument bytes are read and ignored here.
			ev.readUnsignedByte();
			ev.readUnsignedByte();
			ev.writeInt(0);
			// Screen coordinates carry 8 fractional bits, so shifting right by 8 gives whole
			// tiles. For example, 2688 (0x0A80) becomes tile 10.
			ev.writeInt(player.screenX >> 8);
			result = player.screenY >> 8;
			break;

		case 2: // entity position in tiles, -1 if missing or in state 1
		{
			ev.readUnsignedByte(); ev.readUnsignedByte();
			int idx = ev.readUnsignedByte();
			int va = -1, vb = -1;
			// The index is an unsigned byte, so only the upper bound against entityCount matters.
			// Entities in state 1 are reported as absent, the same as an out-of-range index.
			if (idx >= 0 && idx < entityCount && entities[idx].state != 1) { va = entities[idx].screenX >> 8; vb = entities[idx].screenY >> 8; }
			ev.writeInt(0); ev.writeInt(va); ev.writeInt(vb);
			break;
		}
		case 3:
		{
			int idx = ev.readUnsignedByte();
			// The index is not range-checked, so it must be below entityCount.
			entities[idx].setState(2);
			ev.writeInt(0);
			break;
		}
		case 6:
		{
			int va = ev.readUnsignedByte(), idx = ev.readUnsignedByte();
			entities[idx].setActive(va == 1);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			return;
		}
		case 7:
			ev.writeInt(Geometry.random(ev.readUnsignedByte()));
			break;

		case 8: // set item flag on tiles within radius of the player
		{
			int radius = ev.readUnsignedByte(), flagVal = ev.readByte();
			for (int j = 0; j < projectileCount; j++) {
				// The distance is computed on fixed-point coordinates and shifted down, so the
				// radius is in tiles.
				int dist = Geometry.distance(player.screenX - tiles[j].screenX, player.screenY - tiles[j].screenY) >> 8;
				if (dist < radius) setItemFlag(tiles[j], (byte) flagVal);
			}
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 9: // blast at every type-15 item with the given flag
		{
			int flag = ev.readUnsignedByte();
			for (int j = 0; j < objectCount; j++) {
				Monster mc = (Monster) items[j];
				if (items[j].type == 15 && items[j].flag == flag && items[j].values[1] != 1)
					applyBlast(mc.screenX, mc.screenY, 9, Geometry.random(1), 106, 100, (byte) 0);
			}
			ev.writeInt(0);
			break;
		}
		case 10: // showDialog
		{
			int a = ev.readUnsignedByte(), b = ev.readUnsignedByte(), c = ev.readByte();
			if (!exitRequested) openDialog(a, b, c);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 11:
			autoPlay = true;
			applyButtonState(ev.readUnsignedByte(), 1);
			ev.writeInt(0);
			break;

		case 12:
			applyButtonState(ev.readUnsignedByte(), 2);
			ev.writeInt(0);
			break;

		case 13: // set item flag on tiles of a spawn type
		{
			int targetType = ev.readByte();
			byte flagVal = (byte) ev.readByte();
			byte target = (byte) targetType;
			for (int j = 0; j < projectileCount; j++) {
				if (tiles[j] != null && tiles[j].spawnType == target) setItemFlag(tiles[j], flagVal);
			}
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 14: // moveSpriteToPosition
		{
			int sprType = ev.readUnsignedByte(), sprBaseX = ev.readUnsignedByte(), sprBaseY = ev.readUnsignedByte();
			// In game mode 3, incoming coordinates are halved before conversion to fixed point.
			// Other cases do the same for every mode except 1.
			if (gameMode == 3) { sprBaseX >>= 1; sprBaseY >>= 1; }
			// Only the first matching entity moves. Entities in state 1 or 17 are never chosen.
			for (int j = 0; j < entityCount; j++)
				if (entities[j].flag == sprType && entities[j].state != 1 && entities[j].state != 17) {
					entities[j].screenX = sprBaseX << 8; entities[j].screenY = sprBaseY << 8; entities[j].setState(11); break;
				}
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 15: // showMessageBox
			openPanel(ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(), 6, 0);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;

		case 16:
		{
			int va = ev.readUnsignedByte();
			// 1 and any value other than 2 both pass true for the second argument. Only 2 passes
			// false.
			if (va == 1) setState((byte) 1, true, true);
			else if (va == 2) setState((byte) 2, false, true);
			else setState((byte) 3, true, true);
			ev.writeInt(0);
			break;
		}
		case 17: // snapPlayerToPosition
		{
			int pos = ev.readUnsignedByte(), pos2 = ev.readUnsignedByte();
			player.setState(0);
			player.screenX = pos << 8;
			player.screenY = pos2 << 8;
			player.tick();
			// The camera jumps to the player only in game mode 1. Other modes keep their current
			// view.
			if (gameMode == 1) Camera.snapTo(player.screenX, player.screenY);
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 18: // select actor: kind 0 entity, 1 tile, 2 player, else none
		{
			int kind = ev.readByte(), flag = ev.readUnsignedByte();
			// Kinds 2 and above write their two zeros here, and the trailing result is still
			// written after the switch.
			if (kind > 2) { cursorActor = null; ev.writeInt(0); ev.writeInt(0); break; }
			if (kind == 2) { cursorActor = player; ev.writeInt(0); ev.writeInt(0); break; }
			int count = (kind == 0) ? entityCount : projectileCount;
			ObjectState[] list = (kind == 0) ? entities : tiles;
			boolean found = false;
			for (int j = 0; j < count; j++)
				if (list[j].flag == flag) { cursorActor = list[j]; ev.writeInt(0); ev.writeInt(0); found = true; break; }
			// When no actor carries the flag, nothing at all is written for this command, not even
			// the trailing result.
			if (!found) return;
			break;
		}
		case 19: // markActorFlags
		{
			int flag = ev.readUnsignedByte(); byte bits = (byte) ev.readByte();
			for (int j = 0; j < entityCount; j++) if (entities[j].flag == flag) entities[j].flags |= bits;
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 20: // setPlayerPosition
		{
			int a, b;
			a = ev.readUnsignedByte(); b = ev.readUnsignedByte();
			player.setPosition(a, b);
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 21: // triggerExplosion
		{
			int va = ev.readUnsignedByte(), vb = ev.readUnsignedByte();
			// Outside game mode 1 the centre is halved. The two bytes that follow are read only
			// after that, as the last two blast arguments.
			if (gameMode != 1) { va >>= 1; vb >>= 1; }
			applyBlast(va << 8, vb << 8, 9, 1, ev.readUnsignedByte(), ev.readUnsignedByte(), (byte) 0);
			for (int j = 0; j < 5; j++) ev.writeInt(0);
			return;
		}
		case 22:
			ev.readUnsignedByte(); ev.readUnsignedByte();
			ev.writeInt(0);
			ev.writeInt(Camera.tileX + 120);
			result = Camera.tileY + 161;
			break;

		case 23: // scrollMapToPosition
		{
			int a, b;
			a = ev.readUnsignedByte(); b = ev.readUnsignedByte();
			cursorActor = null;
			if (gameMode != 1) { a >>= 1; b >>= 1; }
			Camera.snapTo(a << 8, b << 8);
			followTarget();
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 24:
			applyMenuAction(ev.readUnsignedByte());
			ev.writeInt(0);
			break;

		case 25:
			result = mode;
			break;

		case 26: // state of the entity with the given flag, -1 if none
		{
			int flag = ev.readUnsignedByte();
			boolean found = false;
			for (int j = 0; j < entityCount; j++)
				if (entities[j].flag == flag) { ev.writeInt(entities[j].state); found = true; break; }
			// Only a missing entity goes through result, which yields -1. A found entity has its
			// state written directly and returns, so no extra 0 follows.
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
			// Both branches clear grouped. Only abortFlag depends on the argument: 0 clears it,
			// any other value sets it.
			if (ev.readByte() == 0) { abortFlag = false; exitRequested = false; }
			else { abortFlag = true; exitRequested = false; }
			ev.writeInt(0);
			break;

		case 31:
		{
			int scoreVal = ev.readUnsignedByte(), item = ev.readUnsignedByte(), pos = ev.readUnsignedByte();
			int pad = ev.readByte();
			if (musicEnabled) openPanel(scoreVal, item, pos, 7, pad);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 32: // setFocusEntity
			focusEntity = ev.readUnsignedByte();
			ev.writeInt(0);
			break;

		case 33: // set state 1 on type-6 actors with the given flag
		{
			int pid = ev.readUnsignedByte();
			for (int j = 0; j < cursorX2; j++) {
				if (actorsB[j].type == 6 && actorsB[j].flag == pid) actorsB[j].state = 1;
			}
			ev.writeInt(0);
			break;
		}
		case 34: // scrollToLocation
		{
			int a, b;
			a = ev.readUnsignedByte(); b = ev.readUnsignedByte(); cursorActor = null;
			if (gameMode != 1) { a >>= 1; b >>= 1; }
			Camera.scrollToWithSpeed(a << 8, b << 8, 4);
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 35: // getItemState
			// Assumes pid names an existing item, since the lookup result is used directly. Cases
			// 38, 43, 44, 47 and 48 make the same assumption.
			ev.writeInt(findItem(ev.readUnsignedByte()).state);
			break;

		case 36: // setItemState
		{
			int pid = ev.readUnsignedByte(), st = ev.readUnsignedByte();
			Patroller item;
			if ((item = findItem(pid)) != null)
				item.setState(st);
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 37: // respawnItem
		{
			Patroller item = findItem(ev.readUnsignedByte());
			item.screenX = ev.readUnsignedByte() << 8;
			item.screenY = ev.readUnsignedByte() << 8;
			item.finished = false; item.setState(0); item.step = 0; item.stepTotal = 0;
			for (int j = 0; j < 4; j++) ev.writeInt(0);
			return;
		}
		case 38: // setItemPosY
			findItem(ev.readUnsignedByte()).layer = ev.readUnsignedByte();
			ev.writeInt(0); ev.writeInt(0);
			break;

		case 39: // setDirection
		{
			int va = ev.readByte(), pid = ev.readUnsignedByte(), dir = ev.readUnsignedByte();
			// Mode 1 turns the player, mode 2 turns a found item, and mode 3 stores dir as param
			// on the first entity with the flag. Any other mode changes nothing.
			if (va == 1) player.setDirection(dir);
			else if (va == 2) { Walker item; if ((item = findItem(pid)) != null) item.setDirection(dir); }
			else if (va == 3) { for (int j = 0; j < entityCount; j++) if (entities[j].flag == pid) { entities[j].facing = dir; break; } }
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
			for (int j = 0; j < 6; j++) ev.writeInt(0);
			return;

		case 43:
			ev.writeInt(findItem(ev.readUnsignedByte()).attrib);
			break;

		case 44:
		{
			int pid = ev.readUnsignedByte(), val = ev.readUnsignedByte();
			findItem(pid).attrib = val;
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 45:
			hideTimer = ev.readUnsignedByte();
			ev.writeInt(0);
			break;

		case 46:
		{
			boolean flag = ev.readByte() == 1;
			// canWalk is true while levelIndex is still inside hitRanges for the current walking
			// direction. fromStart counts upward from 0, and the other direction counts down to 0.
			boolean canWalk = (fromStart && levelIndex < hitRanges.length)
						   || (!fromStart && levelIndex >= 0);
			// The walk is restarted only when the requested flag differs from fadeIn and the
			// previous walk has run past its end.
			if (flag != fadeIn && !canWalk) {
				// Sets fromStart to the current fadeIn and restarts from index 0 when it is true,
				// or from the last index (3 with four ranges) otherwise.
				levelIndex = (fromStart = fadeIn) ? 0 : hitRanges.length - 1;
				if (fadeIn) fadeIn = false;
			}
			ev.writeInt(0);
			break;
		}
		case 47: // setActorFlagBit
		{
			int pid = ev.readUnsignedByte(), word = ev.readUnsignedByte(), bit = ev.readUnsignedByte();
			// The shift count is an int shift, so only its low 5 bits count. A bit of 33 sets bit
			// 1. The word index must lie within flagWords.
			findItem(pid).flagWords[word] |= (1 << bit);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 48: // clearActorFlagBit
		{
			int pid = ev.readUnsignedByte(), word = ev.readUnsignedByte(), bit = ev.readUnsignedByte();
			// This clears the bit set by case 47, with the same range rules for word and bit.
			findItem(pid).flagWords[word] &= ~(1 << bit);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 49:
			findSprite(ev.readUnsignedByte()).setAccuracy(ev.readByte());
			ev.writeInt(0); ev.writeInt(0);
			break;

		case 50: // send the first idle crate with the given flag to the player
		{
			int flag = ev.readUnsignedByte();
			// Only a crate in state 0 is sent, and at most one per command. The target is the
			// player's tile position.
			for (int j = 0; j < crateCount; j++)
				if (crates[j].flag == flag && crates[j].state == 0) {
					crates[j].setTarget(player.screenX >> 8, player.screenY >> 8); break;
				}
			ev.writeInt(0);
			break;
		}
		case 51:
			pushTrack(ev.readUnsignedByte());
			ev.writeInt(0);
			break;

		case 52: // remove status bits from all entities with the given flag
		{
			int flg1 = ev.readUnsignedByte(); byte flg2 = (byte) ev.readByte();
			for (int j = 0; j < entityCount; j++) if (entities[j].flag == flg1) entities[j].flags &= ~flg2;
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 53:
		{
			int va = ev.readByte();
			// viewReset is raised only when the blend setting actually changes, so repeating the
			// same value does not reset the view.
			if (Effects.blendEnabled != (va == 1)) { Effects.blendEnabled = (va == 1); Effects.viewReset = true; }
			ev.writeInt(0);
			break;
		}
		case 54:
			addFloodCell(ev.readUnsignedByte(), ev.readUnsignedByte());
			ev.writeInt(0); ev.writeInt(0);
			break;

		case 55:
			// An argument of 0 steps field 6 of the current level up. Any other value steps it
			// down.
			if (ev.readByte() == 0) levelData[currentLevel][6] = Geometry.stepUp(levelData[currentLevel][6]);
			else levelData[currentLevel][6] = Geometry.stepDown(levelData[currentLevel][6]);
			ev.writeInt(0);
			break;

		case 56: // set or clear bit 0 (hold) of an entity's waypoint flag
		{
			int pid = ev.readUnsignedByte(), flag = ev.readByte(), val = ev.readByte();
			Entity spr = findSprite(pid);
			if (flag < spr.waypointFlags.length) {
				if (val == 1) spr.waypointFlags[flag] |= 1;
				else spr.waypointFlags[flag] &= ~1;
			}
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 57:
		{
			int a = ev.readUnsignedByte(), b = ev.readUnsignedByte();
			pendingItemA = a; pendingItemB = b;
			ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 58: // scroll to location with a given speed
		{
			int a, b;
			a = ev.readUnsignedByte(); b = ev.readUnsignedByte(); int sc = ev.readUnsignedByte();
			cursorActor = null;
			if (gameMode != 1) { a >>= 1; b >>= 1; }
			Camera.scrollToWithSpeed(a << 8, b << 8, sc);
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 59: // clear bit 19 from flagged cells
			// 0x80000 is bit 19, and it is cleared only on cells where hasFlag8 holds. This case
			// reads no arguments.
			for (int j = 0; j < indexCount; j++)
				if (hasFlag8(j)) cellInfo[j] &= ~0x80000;
			break;

		case 60:
			bestX = ev.readUnsignedByte(); bestScore = ev.readUnsignedByte();
			bestY = ev.readUnsignedByte(); bestIndex = ev.readUnsignedByte();
			// All four values are halved together, so the box keeps its shape in game mode 3.
			if (gameMode == 3 && bestY != -1) {
				bestIndex >>= 1; bestX >>= 1; bestY >>= 1; bestScore >>= 1;
			}
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;

		case 61:
		{
			int flag = ev.readUnsignedByte();
			for (int j = 0; j < pickupCount; j++) { if (pickups[j].flag == flag) pickups[j].setState(1); }
			return;
		}
		case 62: // mark flag 19 the first time
			// The guard makes this fire at most once. checkedFlags starts out null, so it must be
			// allocated before this command arrives.
			if (!checkedFlags[19]) { checkedFlags[19] = true; lastId = 19; sendFlags(); }
			break;

		case 63:
			nextLevel(); busy3 = true;
			break;

		case 64: // reposition buttons by id
		{
			int bid = ev.readUnsignedByte(); int sa = ev.readUnsignedByte(); int sb = ev.readUnsignedByte();
			// Every button with the id is moved, not just the first.
			for (int j = 0; j < buttonCount; j++) { if (buttons2[j].id == bid) { buttons2[j].x = sa << 8; buttons2[j].y = sb << 8; } }
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 65:
			if (ev.readByte() == 0) paused2 = false;
			else { paused2 = true; cooldown = 0; idleTicks = 0; }
			ev.writeInt(0);
			break;

		case 66: // send the first matching entity to a destination
		{
			int mtid = ev.readUnsignedByte(), mfx = ev.readUnsignedByte(), moc = ev.readUnsignedByte();
			if (gameMode == 3) { mfx >>= 1; moc >>= 1; }
			// Like case 14, this skips entities in state 1 or 17 and moves only the first match,
			// but it sets a destination with action 6 instead of placing the entity.
			for (int j = 0; j < entityCount; j++) { if (entities[j].flag == mtid && entities[j].state != 1 && entities[j].state != 17) { entities[j].targetX = mfx << 8; entities[j].targetY = moc << 8; entities[j].setState(6); break; } }
			ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
			break;
		}
		case 67:
			ev.readByte();
			ev.writeInt(0);
			if (fadeIn) result = 1;
			break;

		case 68:
			ev.readUnsignedByte(); ev.readUnsignedByte();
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
			applyButtonState(ev.readUnsignedByte(), 1);
			ev.writeInt(0);
			break;

		default:
			return;
		}
		ev.writeInt(result);
	}

	/**
	 * Returns the first of the first {@link #projectileCount} tiles whose
	 * flag equals the given tag, or null.
	 */
	private static Patroller findItem(int i1) {
		int i2 = 0;
		while (i2 < projectileCount) {
			// Only the first projectileCount slots are scanned, so tiles beyond that count are
			// never matched.
			if (((ObjectState) tiles[i2]).flag == i1)
				return tiles[i2];
			i2++;
		}
		return null;
	}

	/**
	 * Opens the panel. For layout 6 the camera is also scrolled towards
	 * the panel position.
	 */
	private static void openPanel(int i1, int i2, int i3, int i4, int i5) {
		panel.sheet = 15;
		panel.setAnimation(i5);
		panel.flags |= 0x800;
		if (i4 == 6) {
			// Panel coordinates reach the camera shifted left by 8 bits. The y target sits 90
			// units below the panel, so i3 = 100 gives (100 + 90) << 8 = 48640.
			int i6 = i2 << 8;
			int i7 = (i3 + 80 + 10) << 8;
			fieldF = (short) i2;
			fieldG = (short) i3;
			fieldH = (short) i1;
			// Stores the view position from before the scroll, offset by fixed amounts.
			animTimer = Camera.viewX + 30720;
			offsetY = Camera.viewY + 41216;
			Camera.scrollToWithSpeed(i6, i7, 4);
		} else {
			fieldF = (short) i2;
			fieldG = (short) i3;
			fieldH = (short) i1;
		}
		// Unlike openDialog, this always clears mp and takes cacheIndex from the panel argument.
		mp = -1;
		cacheIndex = fieldH;
		layoutPanel(i4);
		applyMenuAction(4);
	}

	/**
	 * Returns the first of the first {@link #entityCount} entities whose
	 * flag equals the given tag, or null.
	 */
	private static Entity findSprite(int i1) {
		int i2 = 0;
		while (i2 < entityCount) {
			if (((ObjectState) entities[i2]).flag == i1)
				return entities[i2];
			i2++;
		}
		return null;
	}

	/**
	 * Sets or clears bit 0 of the item's flags, or clears it on the
	 * current waypoint. A null item or an unknown mode does nothing.
	 */
	private static void setItemFlag(Patroller h1, byte b1) {
		if (h1 == null)
			return;
		switch (b1) {
			case 0:
				h1.flags |= 1;
				return;
			case 1:
				h1.flags &= ~1;
				return;
			case 2:
				// An index at or past waypointCount leaves all waypoint flags unchanged.
				if (h1.waypointIndex < h1.waypointCount)
					h1.waypointFlags[h1.waypointIndex] &= ~1;
				return;
			default:
				return;
		}
	}

	public static void openDialog(int aq1, int ap1, int i1) {
		// A messageStart of -1 means no message is running. Only while a message is running does
		// the dialog wait 30 before showing.
		if (messageStart != -1L)
			fieldC = 30;
		else
			fieldC = 0;
		mp = aq1;
		cacheIndex = ap1;
		panel.sheet = 15;
		panel.setAnimation(0);
		panel.flags |= 0x800;
		// endTimer may still be null here, so its index is reset only when it exists.
		if (endTimer != null)
			endTimer.restoreFrame(0);
		layoutPanel(i1);
		applyMenuAction(3);
	}

	/**
	 * Reads a state value by key. Keys 3 and 4 return the fixed
	 * dimensions 240 and 322.
	 */
	@Override
	public final int getValueAt(int i1) {
		// Keys outside 0 to 6 return 0.
		int i2 = 0;
		switch (i1) {
			case 3:
				i2 = 240;
				break;
			case 4:
				i2 = 322;
				break;
			case 1:
				i2 = musicOn ? 1 : 0;
				break;
			case 0:
				i2 = entityCount;
				break;
			case 2:
				i2 = busy ? 1 : 0;
				break;
			case 5:
				i2 = hideRadar ? 1 : 0;
				break;
			case 6:
				i2 = hoverIndex;
				break;
		}
		return i2;
	}

	/**
	 * Writes a state value by key. Key 0 is ignored.
	 */
	@Override
	public final void setValue(int i1, int aw1) {
		// Keys 2, 3 and 4 can be read but not written, and unknown keys are ignored.
		switch (i1) {
			case 0:
				break;
			case 1:
				musicOn = (aw1 != 0);
				break;
			case 5:
				hideRadar = (aw1 != 0);
				break;
			case 6:
				hoverIndex = aw1;
				break;
		}
	}

	/**
	 * Resets layer 7 and then sends the command that matches the
	 * selected tab.
	 */
	private static void selectTab(int i1) {
		// Command 16 is sent for every tab, including values outside 0 to 3, which get no second
		// command.
		layers[7].measure(16, 0, 0, 0);
		switch (i1) {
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
		// For example, a fourth grid value of 13 gives an offset of 300.
		return 313 - NavGrid.bounds[3];
	}

	/**
	 * Draws the HUD texts: the given text id in the centre and the
	 * texts 64 and 65 along the bottom edge.
	 */
	public static void drawHud(int i1) {
		Log.setAsset(assetTable[0]);
		hudText = Log.loadString(i1, hudText);
		Log.drawString(hudText, 120, 161, 3);
		hudText = Log.loadString(64, hudText);
		Log.drawString(hudText, 0, 322, 36);
		hudText = Log.loadString(65, hudText);
		Log.drawString(hudText, 240, 322, 40);
	}

	/**
	 * Draws a white bar whose width is the given percentage of 240.
	 */
	private static void drawBar(Painter ar1, int i1) {
		// 16777215 is 0xFFFFFF, which is white.
		ar1.setColor(16777215);
		// Integer division truncates the width, so 33 gives 7920 / 100 = 79 pixels. 100 fills the
		// full 240.
		ar1.fillRect(0, 281, (i1 * 240) / 100, 10);
	}

	private static void drawStatusBar() {
		// The flag is set and cleared under the same test, so the calls stay paired while mode and
		// gameSubMode don't change during drawing. Mode 0 in sub-mode 1 touches neither.
		if (mode != 0 || gameMode != 1)
			NavGrid.pushClip(false);
		// The default case leaves this labelled block directly, so only modes 2, 3, 4, 9, 10 and
		// 11 reach the drawing after the switch.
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
					if ((mode == 1 && pendingItemA != -1
							&& pendingItemB != -1)
							|| (gameMode == 2 && hoverIndex != -1)) {
						layers[7].measure(18, 0, 0, 0);
						layers[7].drawFrame(18, 10, 321 -
								NavGrid.bounds[3], 0);
					}
					if (abortFlag) {
						layers[7].measure(1, 0, 0, 0);
						layers[7].drawFrame(1, 120, 321 - NavGrid.bounds[3], 0);
					}
					break statusBar;
			}
			if (mode != 10 && mode != 2 && mode != 9 && mode != 11 && mode != 3 && mode != 4) {
				layers[7].measure(1, 0, 0, 0);
				layers[7].drawFrame(1, 120, 321 - NavGrid.bounds[3], 0);
			} else {
				layers[7].measure(18, 0, 0, 0);
				layers[7].drawFrame(18, 10, 321 - NavGrid.bounds[3], 0);
			}
		}
		if (mode != 0 || gameMode != 1)
			NavGrid.popClip();
	}

	private static void drawProgressBar(Painter painter, int x, int x2, int y, int height) {
		int progressPercent = 100;
		// Each call advances one step, so the bar opens over five draws. From the sixth call on it
		// stays at 100 and the text is drawn.
		if (progressStep < progressSteps.length) {
			progressPercent = progressSteps[progressStep];
			progressStep++;
		}
		// The half-extent halves the percent before scaling, so odd steps round down. With height
		// 100, step 50 spans y-25 to y+25, and step 5 spans only y-2 to y+2.
		int draw_y = y - (progressPercent >> 1) * height / 100;
		// The top edge stays at least 4 pixels down, and the bottom edge is kept at least
		// barHeight below that margin.
		if (draw_y < 4)
			draw_y = 4;
		int draw_y2 = y + (progressPercent >> 1) * height / 100;
		if (draw_y2 - fieldA < 4)
			draw_y2 = 4 + fieldA;

		drawTileRun(painter, -1154272461, x, draw_y, x2 - x, progressPercent * height / 100);

		layers[10].drawFrame(37, x, draw_y, 0);
		layers[10].drawFrame(39, x, draw_y2, 0);

		layers[10].drawFrame(38, x2, draw_y, 0);
		layers[7].drawFrame(60, x2 - 3, draw_y2 - 3, 0);
		// Caption and message show only once the bar is fully open. An id of -1 skips that text.
		if (progressPercent == 100) {

			if (mp != -1) {
				hudText = Log.loadString(mp,
						hudText);
				Log.setAsset(assetTable[3]);

				Log.drawString(hudText, x + 10,
						draw_y + 4, 0);
			}
			if (cacheIndex != -1) {
				Log.setAsset(assetTable[0]);
				// Log.fill's result replaces palette, and drawText then reads from that array.
				palette = Log.wrapText(hudText = Log.loadString(cacheIndex,
						hudText), palette, barX - 20, (short) 124);
				Log.drawSpan(hudText, palette, 1, palette[0], x + 10, draw_y2 - 4, 36);
			}
		}
	}

	private static void drawPanel(Painter painter) {
		NavGrid.pushClip(false);
		// Types 1, 3 and 5 place the panel left with the bar to its right, and 2 and 4 mirror
		// that. 6 and 7 fix the panel at y 161, 8 adds the selection panel while active, and 9 and
		// 10 draw only a wide bar.
		switch (fieldD) {
			case 1:
			case 3:
			case 5:
				layers[10].drawFrame(35,36, 85 + fieldC, 0);
				// More than six entries add the overlay sprite for the panel type.
				if (panel.frame > 6) {
					if (fieldD == 1) {
						layers[10].drawFrame(32, 36, 85 + fieldC, 0);
					} else if (fieldD == 3) {
						layers[10].drawFrame(40, 36, 85 + fieldC, 0);
					} else {
						layers[10].drawFrame(42, 36, 85 + fieldC, 0);
					}
				}
				panel.draw(painter,36, 85 + fieldC);
				drawProgressBar(painter,70, 230, 85 + fieldC, fieldA);
				break;
			case 2:
			case 4:
				layers[10].drawFrame(36,204,85 + fieldC, 0);
				if (panel.frame > 6) {
					if (fieldD == 2) {
						layers[10].drawFrame(31,204, 85 + fieldC, 0);
					} else {
						layers[10].drawFrame(41,204, 85 + fieldC, 0);
					}
				}
				panel.draw(painter,204, 85 + fieldC);
				drawProgressBar(painter,10, 170, 85 + fieldC, fieldA);
				break;
			case 6:
			case 7:
				layers[10].drawFrame(35,36, 161, 0);
				drawProgressBar(painter,70, 230, 161, fieldA);
				// The selection panel is drawn after the bar, so it lies on top.
				endTimer.draw(painter,36, 161);
				break;
			case 8:
				layers[10].drawFrame(35,36, 85 + fieldC, 0);
				panel.draw(painter,36, 85 + fieldC);
				if (panel.isFinished()) {
					endTimer.draw(painter,36, 85 + fieldC);
				}
				drawProgressBar(painter,70, 230, 85 + fieldC, fieldA);
				break;
			case 9:
			case 10:
				drawProgressBar(painter,10, 230, 161, fieldA);
				break;
			default:
				break;
		}
		NavGrid.popClip();
	}

	public final void onCancelPressed() {
		renderer.stop();

		// Cancel opens the menu only on screen 1, outside modes 2, 9, 10 and 11, and not while the
		// menu animates at step 8.
		if (bgOffset == 1
				&& mode != 10
				&& mode != 9
				&& mode != 11
				&& mode != 2
				&& (!menu.animating || bufferSize != 8)) {
			// Modes 6 and 7 are not stored, so defaultMode keeps the mode that was active before
			// them.
			if (mode != 6
					&& mode != 7
			) {
				defaultMode = mode;
			}
			changeMode(2);
			menu.changeState(2);
		}
	}

	public final void reset() {
		if (bgOffset == 2 && renderer.isEnabled()) {
			MenuScreen.countdown = 20;
		}

	}

	public final void release() {
		// On screen 9 the tiles are left in place; every other screen flushes them first.
		if (bgOffset != 9) {
			flushTiles();
		}
		releaseResources();
		renderer.stop();
	}

	public final void keyPressed(int key) {
		// Keys are ignored while the menu animates.
		if (menu.animating) {
			return;
		}
		if (bgOffset == 2 || bgOffset == 3) {
			audioMixer.readByte(key);
		}
		switch (bgOffset) {
			case 1:
				if (mode == 11) {
					if (key != 32 && key != 4096 && key != 16 && key != 524288) {
						break;
					}
					// By precedence this reads (resultPage + 1) * 4 < resultCount, four results to
					// a page. With 9 results confirm goes through pages 0, 1 and 2, and the next
					// confirm resets to page 0 and calls nextLevel.
					if (bombs + 1 << 2 < cacheMisses) {
						bombs++;
						return;
					}
					bombs = 0;
					nextLevel();
					return;
				}
				if (mode == 9) {
					if (key != 32 && key != 4096 && key != 16 && key != 524288) {
						break;
					}
					// Mode 9 with results pending runs menu action 11 instead of moving to the
					// next level.
					if (cacheMisses > 0) {
						applyMenuAction(11);
						return;
					}
					nextLevel();
					return;
				}
				// The current mode is recorded in defaultMode before replay 8; modes 1, 2, 9, 10
				// and 11 never start it from here.
				if ((key == 64
						|| key == 524288)
						&& mode != 2 &&
						mode != 9 &&
						mode != 11 && mode != 10 && mode != 1) {
					defaultMode = mode;
					Camera.setShaking(false);
					startReplay(8);
				}
				// A hoverIndex of -1 means nothing is hovered.
				if (hoverIndex != -1 && (key == 32 || key == 4096 || key == 16)) {
					scene.start(hoverIndex, -1);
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
				if (!busy3) {
					if (key != 4096 && key != 16) {
						if (loadPhase == 11) {
							// In camera mode 11 the first key group pages back and the second
							// pages forward. The forward step happens only while lines remain past
							// the current page.
							if (key != 1 && key != 512 && key != 4 && key != 2048) {
								if ((key != 2 && key != 32768 && key != 8 && key != 8192)
										|| auxShorts[0] <= (counterB + 1) * 9) {
									break;
								}
								counterB++;
								break;
							}
							if (counterB > 0) {
								counterB--;
								return;
							}
						}
						break;
					}
					// With nine lines to a page and auxShorts[0] at 20, confirm moves to page 1
					// (20 > 9), then to page 2 (20 > 18). On page 2 it ends the text, which in
					// camera mode 11 resets the level.
					if (auxShorts[0] > (counterB + 1) * 9) {
						counterB++;
						return;
					}
					if (loadPhase == 11) {
						Camera.state = 0;
						Camera.setShaking(false);
						resetLevel();
						// This copies the first flagCount entries, so both flag arrays must exist
						// by now and hold at least flagCount entries.
						for (int i = 0; i < flagCount; i++) {
							drawnMask[i] = checkedFlags[i];
						}
						return;
					}
				}
				break;
			default:
				break;
		}
	}

	public final void pointerPressed(int x, int y) {
		if (bgOffset == 2) {
			// Screen 2 shifts y by 10 in press, release and drag alike, so all three report
			// positions in the same space.
			y -= 10;
		}
		cursorX = x;
		cursorY = y;
		altFlag = false;
		clickX = x;
		clickY = y;
		autoFire = true;
		confirmed = false;
		pressedRight = false;
		downFlag = false;
		switch (bgOffset) {
			case 1:
				switch (mode) {

					case 0: {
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
								// A pending rangeToggle picks the first range once and is then
								// consumed; otherwise the last range is picked. rangeToggled
								// records which one.
								levelIndex = (fromStart = fadeIn) ? 0 : hitRanges.length - 1;
								if (fadeIn) {
									fadeIn = false;
								}
							}
							layers[10].measure(42, 0, 0, 0);
							// The width comes from the frame of sprite 42, and the area sits flush
							// with the right edge at 240.
							if (Geometry.contains(cursorX, cursorY, 240 - 2 * (NavGrid.bounds[2] - NavGrid.bounds[0]), 0,
									2 * (NavGrid.bounds[2] - NavGrid.bounds[0]),
									2 * (NavGrid.bounds[3] - NavGrid.bounds[1]))) {
								downPending = true;
							}
							return;
						}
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
						// The areas are tested in order, and the first match clears the other
						// three flags and returns. So at most one of the four flags is held.
						if (x < leftEdge && y > leftTop) {
							clickPending = true;
							fireRequested = false;
							downPending = false;
							lockFlag = false;
							return;
						}
						// The right area only counts with a selected actor whose kind is not 13.
						// Otherwise a tap there falls through to the side and upper tests.
						if (x > rightEdge && y > rightTop && player != null
								&& ((ObjectState) player).state != 13) {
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
						// The upper area is a 63-pixel band just above the side area, right of x
						// 220.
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
				audioMixer.setXY(x, y);
				return;
			case 4:
				if (!busy3 && loadPhase == 11) {
					if (Geometry.contains(x, y, 0, 0, 240, 282)) {
						if (auxShorts[0] > (counterB + 1) * 9) {
							counterB++;
						} else if (loadPhase == 11) {
							Camera.state = 0;
							resetLevel();
							for (int i = 0; i < flagCount; i++) {
								drawnMask[i] = checkedFlags[i];
							}
						}
					}
					if (Geometry.contains(x, y, 120, 297, 50, 25) && auxShorts[0] > (counterB + 1) * 9) {
						counterB++;
					}
					if (Geometry.contains(x, y, 70, 297, 50, 25) && counterB > 0) {
						counterB--;
					}
				}
				break;
			default:
				break;
		}
	}

	public final void pointerReleased(int x, int y, long timestamp) {
		if (bgOffset == 2) {
			y -= 10;
		}
		// After clearInput, the release of a press still in progress is dropped. The next press
		// clears inputCleared again.
		if (altFlag) {
			return;
		}
		autoFire = false;
		dirty = false;
		clickPending = false;
		fireRequested = false;
		confirmed = true;
		// A held side or upper area becomes a one-shot click on release. A press that never hit
		// them yields false.
		downFlag = downPending;
		downPending = false;
		pressedRight = lockFlag;
		lockFlag = false;
		switch (bgOffset) {
			case 1:
				switch (mode) {
					case 0:
						// In sub-mode 2 a press clears rightKeyDown and the release sets it. So it
						// holds from release until the next press or clearInput.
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
						// down, and a step that makes scrollOffset + visibleCount reach entryCount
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
							if (menu.scrollOffset + menu.visibleCount2 >= buttonCount) {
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
				int lineHeight = Log.lineHeight();
				// The list is centred on y 161. With lineHeight 20 and five items it spans y 111
				// to 211, and a tap at y 150 selects item 1.
				int offset_y = 161 - (lineHeight * itemCount >> 1);
				// Taps above the list act as key 1. Taps below it, down to 40 pixels above the
				// bottom, act as key 2.
				if (Geometry.contains(x, y, 0, 0, 240, offset_y)) {
					keyPressed(1);
				}
				int offset_y2 = offset_y + lineHeight * itemCount;
				if (Geometry.contains(x, y, 0, offset_y2, 322, 322 - offset_y2 - 40)) {
					keyPressed(2);
				}
				if (Geometry.contains(x, y, 0, offset_y, 240, offset_y2 - offset_y)) {
					int prevIndex = menuIndex;
					if ((menuIndex = (y - offset_y) / lineHeight) >= 0 && menuIndex < itemCount) {
						Log.select(menuIndex);
						flushTiles();
						changeMode(5);
						break;
					}
					// An index outside the list restores the previous menuIndex and ends handling.
					menuIndex = prevIndex;
					return;
				}
				break;
			}
			default:
				break;
		}
	}

	public final void pointerDragged(int px, int py) {
		if (bgOffset == 2) {
			py -= 10;
		}
		dirty = true;
		clickX = px;
		clickY = py;
	}

	/**
	 * Returns true once per release, then false until the next release.
	 */
	public static boolean consumePointerRelease() {
		if (confirmed) {
			confirmed = false;
			return true;
		}
		return false;
	}

	public static int getDragY() {
		if (dirty) {
			return clickY;
		}
		// -1 means no drag is in progress.
		return -1;
	}

	public static void clearInput() {
		autoFire = false;
		confirmed = false;
		dirty = false;
		clickPending = false;
		fireRequested = false;
		downPending = false;
		downFlag = false;
		lockFlag = false;
		pressedRight = false;
		altFlag = true;
		backFlag = false;
		confirmFlag = false;
		// A cursor at -1 lies outside every hit area.
		cursorX = -1;
		cursorY = -1;
	}

	public static void pressButton(int key) {
		if (renderer != null && renderer.isEnabled()) {
			renderer.setPressState(1);
			renderer.play(key);
		}
	}

	public static void releaseButton(int key) {
		if (renderer != null && renderer.isEnabled()) {
			// On screen 3 with menu item 6 selected, no release is sent after pressButton. menu
			// must be set before this runs.
			if (MenuScreen.menuItems[menu.selectedIndex] == 6 && bgOffset == 3) {
				return;
			} else {
				renderer.setPressState(-1);
				renderer.play(key);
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
		dirtyFlags = null;
		indexBuffer = null;
		if (PathFinder.nodes != null) {
			PathFinder.nodes.clear();
		}
	}

	public static void releaseLayers() {
		// Layers 5, 7, 10, 13, 15 and 17 are kept. The status bar, panel and progress bar draw
		// from 7 and 10.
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
		// System.gc only requests a collection; memory need not be freed at once.
		System.gc();
	}
}

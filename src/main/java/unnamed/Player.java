package unnamed;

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
	public static Display renderer;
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
	private static boolean blink;
	public static Badge[] badges;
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
		(renderer = Display.getInstance()).init();
		renderer.setListener(new ResourceAdapter());
		renderer.setEnabled(false);
		renderer.setDelay(50);
		menu = new MenuScreen();
		layers = new NavGrid[21];
		panel = new Button();

		// Reads at most 1024 bytes in one call. An IOException is only printed, and Log.check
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
		itemCount = Log.check(header);

		Log.select(1);

		byte[] data = DataReader.readBytes(312);
		triggers = DataReader.readTable(313, new int[]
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
		MenuScreen.confirmRequired = !Log.hasEntry(1) || checksum != -1;
		cache = null;

		byte[] saved;
		int slot;
		// When entry 0 exists, the slot comes from Log.find(-1). A negative result switches to
		// mode 9; otherwise the slot is selected, tiles are flushed and mode 5 starts.
		if (Log.hasEntry(0))
		{
			if ((slot = Log.find(-1)) < 0)
			{
				changeMode(9);
			}
			else
			{
				Log.setSlot(slot);
				flushTiles();
				changeMode(5);
			}

		}
		else
		{
			// restore the saved settings, if any
			if (!Log.hasEntry(0) && (saved = Log.read(0)) != null)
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
					Log.setSlot(slot);
					flushTiles();
					changeMode(5);
				}
			}
			else
			{
				Log.setSlot(menuIndex);
				flushTiles();
				changeMode(5);
			}
		}

		Log.useAsset(assetTable[0]);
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

		if (badges != null)
		{
			for (int i = 0; i < 8; i++)
			{
				if (badges[i] != null)
				{
					badges[i] = null;
				}
			}
			badges = null;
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
			// have an animRef and flag bit 0x2, otherwise to state 0. entities must hold at least
			// entityCount slots.
			if ((e = (entity = entities[i])).state != 11 && e.state != 1 && e.state != 17)
			{
				if (entity.animRef != null && (entity.flagBits & 0x2) != 0)
				{
					entity.setState(7);
				}
				else
				{
					entity.setState(0);
				}
			}
		}
		(endTimer = new Button()).value = 15;
		endTimer.setValue(3);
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
				initSpecialMode();
				// With bit 4 set in word 6 of the level data, every projectile tile follows its
				// path and the camera snaps to a fixed point. Otherwise only tiles[0] moves and
				// becomes the active tile the camera centres on.
				if (Geometry.hasBit(levelData[currentLevel][6], 4))
				{
					activeTile = null;
					for (int i = 0; i < projectileCount; i++)
					{
						tiles[i].followPath();
					}
					Camera.snapTo(56960, 380032);
				}
				else
				{
					(activeTile = tiles[0]).followPath();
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
				initSpecialMode();
				for (int i = 0; i < 2; i++)
				{
					labelsArr[i] = new ByteText(5);
					// Each label is two random letters from 'A'..'Z' followed by a number from
					// randomRange(100, 1000), in a buffer sized for five characters.
					labelsArr[i].setChar(0, (char) Geometry.randomRange(65, 90));
					labelsArr[i].setChar(1, (char) Geometry.randomRange(65, 90));
					labelsArr[i].appendInt(Geometry.randomRange(100, 1000));
				}
				Camera.snapTo(routeData[0], routeData[1]);
				break;
			}

			default:
			{
				player.reset();
				for (int i = 0; i < projectileCount; i++)
				{
					tiles[i].followPath();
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
		// 0x0305 the button gets value 5 and setValue(3).
		for (j = (i = 0); j < indexCount; j++)
		{
			if (hasFlag80(j))
			{
				(button = new Button()).value = cellInfo[j] & 255;
				button.setValue(cellInfo[j] >> 8 & 255);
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
		GameCanvas.setLayer(0);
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
}

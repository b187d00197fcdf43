package unnamed;

import java.io.IOException;

public final class Player implements ViewListener, Tickable, Drawable {
    public static byte mode;
    public static byte defaultMode;
    public static byte gameMode;
    public static Entity[] entities;
    public static Patroller[] tiles;
    public static ObjectState[] items;
    private static ChaserUnit[] effects;
    private static Monster[] crates;
    public static ObjectState[] actors;
    public static int entityCount;
    public static int objectCount;
    public static int projectileCount;
    private static int crateCount;
    private static int effectCount;
    private static int indexCount;
    private static int[] cellPacked = new int[1153];
    private static int[] cellInfo = new int[1153];
    private static int[] levels = new int[12];
    private static int[] candidateBits = new int[100];
    private static int[] dirCost = new int[4];
    private static int pendingCount = 0;
    private static int screenMode;
    public static PacketBuffer audioMixer;
    public static Display renderer;
    public static Object[] assetTable;
    public static ByteText hudText = new ByteText("");
    private static ByteText labelBuffer = new ByteText("");
    public static short[] palette = new short[128];
    private static short[] auxShorts = new short[50];
    private static int levelIndex2;
    public static int[][] levelData;
    public static int currentLevel;
    private static int[] palette2 = new int[240];
    private static boolean busy2 = false;
    private static boolean paused2 = false;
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
    private static byte fieldD;
    static NavGrid[] layers;
    private static ImageHolder cachedImage;
    public static int bestX = -1;
    public static int bestY = -1;
    public static int bestScore = -1;
    public static int bestIndex = -1;
    private static int layoutMode = 0;
    private static int progressStep = 0;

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
                NavGrid.setCompact(true);
                break;
            case 3:
                Effects.bufferedDraw = false;
                Effects.wrapView = false;
                Effects.blendEnabled = false;
                NavGrid.setCompact(true);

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
                NavGrid.setCompact(false);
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
            if (entities[i].auxData != null) {
                int j = entities[i].auxData.length;
                // Data is stored as x,y pairs. With an odd length, the last element is left
                // unscaled.
                for (int k = 0; k < j >> 1; k++) {
                    entities[i].auxData[k << 1] >>= 1;
                    entities[i].auxData[(k << 1) + 1] >>= 1;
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
        Log.useFont(assetTable[0]);

        if (mp != -1) {
            fieldA += 4;
            fieldA += Log.lineHeight();
        }

        if (cacheIndex != -1) {
            hudText = Log.loadText(cacheIndex, hudText);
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
        Log.useFont(assetTable[0]);

        if (mp != -1) {
            fieldA += 4;
            fieldA += Log.lineHeight();
        }

        if (cacheIndex != -1) {
            hudText = Log.loadText(cacheIndex, hudText);
            palette = Log.wrapText(hudText, palette, barX - 20, (short)124);
            fieldA += palette[0] * Log.lineHeight();
        }
    }

    public static void changeMode(int newMode) {
        // This early return keeps cleanup and setup from running again when the mode does not
        // change.
        if (screenMode == newMode) {
            return;
        }

        Player.clearInput();
        GameCanvas.setKeyMask(0);
        renderer.reset();
        NavGrid.active = false;

        // Cleanup previous mode state
        switch (screenMode) {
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
                Log.useFont(assetTable[0]);
                labelBuffer = Log.loadText(levelData[currentLevel][5], labelBuffer);
                // The wrapped text is only rebuilt when a label text was returned.
                if (labelBuffer != null) {
                    auxShorts = Log.wrapText(labelBuffer, auxShorts, 210, (short)124);
                }
                break;
            case 2:
                menu.beginSlideIn();
                MenuScreen.countdown = 20;
                break;
            case 3:
                Log.selectFont(2);
                audioMixer.play("mnu");
                MenuScreen.countdown = 20;
                break;
            case 6:
                cachedImage = DataReader.loadImage(24);
                break;
        }

        screenMode = newMode;
    }
}

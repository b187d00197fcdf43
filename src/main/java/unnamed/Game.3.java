package unnamed;

public final class Game implements ViewListener, Tickable, Drawable {

    public static byte mode;

    public static byte gameMode;

    public static Walker player;

    public static Entity[] entities;

    public static Patroller[] tiles;

    public static int entityCount;

    public static int projectileCount;

    public static int cameraX;

    private static int[] cellInfo = new int[1153];

    private static boolean musicOn;

    public static Entity activeSprite;

    private static int pendingCount = 0;

    static final int[] defaultKinds = {
        6 };

    public static Object[] assetTable;

    public static ByteText hudText = new ByteText("");

    private static int[] palette2 = new int[240];

    private static boolean busy2 = false;

    private static boolean paused2 = false;

    private static Button panel;

    private static Button endTimer;

    private static int cacheIndex;

    private static int mp;

    private static short dialogDelay;

    private static short panelX;

    private static short panelY;

    private static short panelArg;

    private static int animTimer;

    private static int offsetY;

    private static short lastBank;

    static NavGrid[] layers;

    public static boolean hideRadar;

    private static int hoverIndex;

    private static boolean busy;

    private static long messageStart;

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
        panel.state = 15;
        panel.setFrame(i5);
        panel.flags |= 0x800;
        if (i4 == 6) {
            // Panel coordinates reach the camera shifted left by 8 bits. The y target sits 90
            // units below the panel, so i3 = 100 gives (100 + 90) << 8 = 48640.
            int i6 = i2 << 8;
            int i7 = (i3 + 80 + 10) << 8;
            panelX = (short) i2;
            panelY = (short) i3;
            panelArg = (short) i1;
            // Stores the view position from before the scroll, offset by fixed amounts.
            animTimer = Camera.viewX + 30720;
            offsetY = Camera.viewY + 41216;
            Camera.scrollToWithSpeed(i6, i7, 4);
        } else {
            panelX = (short) i2;
            panelY = (short) i3;
            panelArg = (short) i1;
        }
        // Unlike openDialog, this always clears mp and takes cacheIndex from the panel argument.
        mp = -1;
        cacheIndex = panelArg;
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
            dialogDelay = 30;
        else
            dialogDelay = 0;
        mp = aq1;
        cacheIndex = ap1;
        panel.state = 15;
        panel.setFrame(0);
        panel.flags |= 0x800;
        // endTimer may still be null here, so its index is reset only when it exists.
        if (endTimer != null)
            endTimer.setIndex(0);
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
        layers[7].sendCommand(16, 0, 0, 0);
        switch (i1) {
            case 0:
                layers[7].sendCommand(13, 0, 0, 0);
                break;
            case 1:
                layers[7].sendCommand(4, 0, 0, 0);
                break;
            case 2:
                layers[7].sendCommand(6, 0, 0, 0);
                break;
            case 3:
                layers[7].sendCommand(5, 0, 0, 0);
                break;
        }
    }

    /**
     * Resets layer 7 and returns the offset derived from the fourth
     * grid value.
     */
    private static int computeOffset() {
        layers[7].sendCommand(0, 0, 0, 0);
        // For example, a fourth grid value of 13 gives an offset of 300.
        return 313 - NavGrid.values[3];
    }

    /**
     * Draws the HUD texts: the given text id in the centre and the
     * texts 64 and 65 along the bottom edge.
     */
    public static void drawHud(int i1) {
        Log.write(assetTable[0]);
        hudText = Log.format(i1, hudText);
        Log.print(hudText, 120, 161, 3);
        hudText = Log.format(64, hudText);
        Log.print(hudText, 0, 322, 36);
        hudText = Log.format(65, hudText);
        Log.print(hudText, 240, 322, 40);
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

}

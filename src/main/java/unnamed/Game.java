package unnamed;

import java.io.IOException;

public final class Game implements ViewListener, Tickable, Drawable
{
    public static byte mode;
    public static byte gameMode;
    public static Walker player;
    public static Entity[] entities;
    public static byte[] enemyOrder;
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
    private static int indexCount;
    private static int[] cellPacked = new int[1153];
    private static int[] cellInfo = new int[1153];
    private static int[] levels = new int[12];
    private static short[] nodeOrder = new short[1153];
    private static int[] candidateBits = new int[100];
    private static int[] colHist = new int[50];
    public static boolean paused;
    public static int score2;
    public static int focusEntity = -1;
    private static int dirX = -1;
    private static int dirY = 0;
    private static int lastKey = -1;
    private static int lastDir = -1;
    private static int comboCount = 0;
    private static int comboTimer = -1;
    private static Patroller activeTile;
    public static Entity activeSprite;
    private static int[] buttonStates = new int[2];
    private static int[] bonusTable = {0xfffff600, 0xfffff600, 2304, 2304, 2304, 0xfffff800, 0xfffff800, 1280, 1024};
    private static int queueHead;
    private static boolean fadeIn;
    private static int levelIndex;
    private static boolean fromStart;
    private static int[][] hitRanges = {{150, 161}, {180, 201}, {210, 241}, {240, 281}};
    private static int actionCooldown = 0;
    private static int pendingCount = 0;
    private static int fgOffset;
    public static InputHandler renderer;
    public static Scoreboard scene;
    public static Object[] assetTable;
    public static ByteText hudText = new ByteText("");
    public static short[] palette = new short[128];
    public static int[][] levelData;
    public static int currentLevel;
    private static int[] palette2 = new int[240];
    private static boolean paused2 = false;
    private static int animTimer;
    static Bounds[] layers;
    private static int[][] gridA;
    private static int[][] gridB;
    private static int[] defaultLayout;
    private static int[] routeData;
    private static int[] boundsXY;
    private static int[] offsets;
    private static byte[] dataBytes;
    private static int dataLen;
    private static int hoverCount;
    private static int[] markers;
    private static int routeStartX;
    private static int routeStartY;
    public static Cell[] buttons2;
    public static int buttonCount;
    private static int hitCount;
    public static boolean hitFlash;
    public static boolean autoFire = false;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int clickX = 0;
    public static int clickY = 0;
    public static boolean fireRequested = false;
    public static boolean downFlag = false;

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
                        cellPacked[indexCount] = dr.readShort();
                        // The first short fills the low half of the packed value and the second
                        // short is shifted into the upper 16 bits.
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
                            // Only the first entry's fourth value is passed to setRange.
                            if (nn2 == 0) scene.setRange(routeData[3], -1);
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
                                offsets[nn2 << 1] = MathUtil.randomUpTo(240) << 8;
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
            DataReader.reset();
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
    private static void loadModelStream(Bounds model, int id, int mode) throws IOException
    {
        if ((model.flags & 1) == 0)
        {
            int[] args;
            if (model.kind == 0)
                args = defaultLayout;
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
            model.data = DataReader.openStream(id, args);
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
        Bounds model = layers[modelIndex];
        DataReader dr = new DataReader(gridA[modelIndex][0]);
        model.read(dr);
        dr.close();
        loadModelStream(model, gridA[modelIndex][1], gridA[modelIndex][2]);
        // Flag bit 4 means the resource right after the body id holds extra data.
        if ((gridA[modelIndex][3] & 4) != 0)
        {
            DataReader dr2 = new DataReader(gridA[modelIndex][1] + 1);
            layers[modelIndex].readExtra(dr2);
            dr2.close();
        }
    }

    /**
     * Returns the model for an index and reloads or reconfigures it when gameMode differs from the
     * mode it was last prepared for.
     */
    public static Bounds acquireModel(int modelIndex) throws IOException
    {
        boolean exists = true;
        Bounds model;
        if (layers[modelIndex] == null)
        {
            model = new Bounds(gridA[modelIndex][3], modelIndex);
            layers[modelIndex] = model;
            exists = false;
        }
        else
            model = layers[modelIndex];
        // The group is reassigned on every call, including cached returns.
        model.group = gridA[modelIndex][4];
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
                    for (int n = 0; n < gridB[0].length; n++)
                    {
                        if (modelIndex == gridB[0][n])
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
                        // cache. From any other mode it is replaced by a fresh Bounds.
                        if (model.state == 3)
                        {
                            model.cache = null;
                            loadModel(modelIndex);
                            break load;
                        }
                        layers[modelIndex] = null;
                        layers[modelIndex] = new Bounds(gridA[modelIndex][3], modelIndex);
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
                            layers[modelIndex] = new Bounds(gridA[modelIndex][3], modelIndex);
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
                layers[modelIndex].setFrame(0);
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
    private static void drawOverlay(Surface g)
    {
        int ly = 266;
        if (gameMode == 3)
        {
            layers[10].getRect(34, 0, 0, 0);
            // The title is placed so that its box's bottom touches y 304.
            int y = 304 - (Bounds.extents[3] - Bounds.extents[1]);
            layers[10].place(34, 0, y, 0);
            Painter.setGraphics(assetTable[5]);
            Painter.drawText(hudText = Painter.loadText(182, hudText), 0, y + 2, 36);
            if (buttonStates[buttonStates.length - 1] != -1)
            {
                hudText = Painter.loadText(buttonStates[buttonStates.length - 1], hudText);
                Painter.setGraphics(assetTable[0]);
                // text wider than the screen scrolls back and forth
                if ((dirX = Painter.measureText(hudText) - 240) > 0)
                {
                    Painter.drawText(hudText, 120 + dirY, 266, 1);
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
                    ly = 266 + Painter.lineHeight();
                }
                else
                {
                    Painter.drawText(hudText, 120, 266, 1);
                    ly = 266 + Painter.lineHeight();
                }
            }
            Painter.setGraphics(assetTable[5]);
            // Older entries are drawn from newest to oldest. They all share one scroll offset, and
            // each one advances two line heights.
            for (int k = buttonStates.length - 2; k >= 0; k--)
            {
                if (buttonStates[k] != -1)
                {
                    hudText = Painter.loadText(buttonStates[k], hudText);
                    if ((lastDir = Painter.measureText(hudText) - 240) > 0)
                    {
                        Painter.drawText(hudText, 120 + comboCount, ly, 1);
                        if (comboCount < -lastDir)
                        {
                            comboTimer = 1;
                        }
                        if (comboCount > lastDir)
                        {
                            comboTimer = -1;
                        }
                        comboCount += comboTimer;
                        ly += Painter.lineHeight();
                    }
                    else
                    {
                        Painter.drawText(hudText, 120, ly, 1);
                        ly += Painter.lineHeight();
                    }
                    ly += Painter.lineHeight();
                }
            }
            return;
        }
        if (buttonStates[buttonStates.length - 1] != -1)
        {
            hudText = Painter.loadText(buttonStates[buttonStates.length - 1], hudText);
            // palette[0] holds the line count produced by wrapText and sizes the dark box above y
            // 304.
            int y = 304 - palette[0] * Painter.lineHeight();
            drawTileRun(g, 0xAA000000, 0, y, 240, palette[0] * Painter.lineHeight());
            palette = Painter.wrapText(hudText, palette, 240, (short) 124);
            Painter.drawGlyphs(hudText, palette, 1, palette[0], 120, y, 17);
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
                layers[11].getRect(0, 0, 0, 0);
                // Subtraction binds tighter than >>, so this is (240 - width) / 2, which centres
                // the box horizontally.
                int ax = 240 - (Bounds.extents[2] - Bounds.extents[0]) >> 1;
                int ay = (322 - (Bounds.extents[3] - Bounds.extents[1])) >> 1;
                // A pointer outside the centred box pans towards it. A tap inside the box requests
                // a shot.
                if (clickX < ax)
                {
                    dpx = -pendingCount;
                }
                else
                    if (clickX > ax + (Bounds.extents[2] - Bounds.extents[0]))
                    {
                        dpx = pendingCount;
                    }
                if (clickY < ay)
                {
                    dpy = -pendingCount;
                }
                else
                    if (clickY > ay + (Bounds.extents[3] - Bounds.extents[1]))
                    {
                        dpy = pendingCount;
                    }
                if (MathUtil.inRect(cursorX, cursorY, ax, ay, Bounds.extents[2] - Bounds.extents[0], Bounds.extents[3] - Bounds.extents[1]))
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
                    if (!MathUtil.hasFlag(levelData[currentLevel][6], 4))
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
            renderer.repaint();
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
                    int[] rect = layers[5].getRect(14, sx, sy, 0);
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
                    if (MathUtil.inRect(hx1, hy1, bx, by, bw, bh))
                    {
                        hitCount++;
                        hitFlash = true;
                        pushTrack(97);
                        // This is (hy1 + offset) << 8, because + binds tighter than <<.
                        npc.setTarget(100, hx1 << 8, hy1 + (npc.flying ? 35 : 50) << 8);
                        break;
                    }
                    if (MathUtil.inRect(hx1, hy1, hx2, hy2, bw << 1, npc.flying ? bh : bh << 1))
                    {
                        npc.setTarget(100, hx1 << 8, hy1 + (npc.flying ? 35 : 50) << 8);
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
                    int[] rect = layers[2].getRect(obj.values[0], ((Monster) obj).screenX >> 8, ((Monster) obj).screenY >> 8, 0);
                    if (MathUtil.inRect(hx1, hy1, rect[0], rect[1], rect[2] - rect[0], rect[3] - rect[1]))
                    {
                        obj.values[1] = 1;
                        applyBlast(((Monster) obj).screenX, ((Monster) obj).screenY, 9, MathUtil.randomUpTo(1), 53, 100, (byte) 0);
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
                    && (dist = MathUtil.distance(((ObjectState) entities[nn]).screenX - ((ObjectState) activeTile).screenX >> 8, ((ObjectState) entities[nn]).screenY - ((ObjectState) activeTile).screenY >> 8)) < 200
                    && entities[nn].currentBounds().values[3] >= dist && dist < bestKey)
            {
                bestKey = dist;
                bestUnit = entities[nn];
            }
        }
        if (bestUnit == null && !MathUtil.hasFlag(levelData[currentLevel][6], 4))
        {
            bestKey = 0xFFFFFF;
            for (int nn = 0; nn < entityCount; nn++)
            {
                int dist;
                if (((ObjectState) entities[nn]).state != 1 && ((ObjectState) entities[nn]).state != 17 && (dist = MathUtil.distance(((ObjectState) entities[nn]).screenX - ((ObjectState) activeTile).screenX >> 8, ((ObjectState) entities[nn]).screenY - ((ObjectState) activeTile).screenY >> 8)) < 200 && dist < bestKey)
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
                    && MathUtil.distance(((ObjectState) entities[n]).screenX - (hx << 8), ((ObjectState) entities[n]).screenY - (hy << 8)) < 25600)
            {
                Entity npc = entities[n];
                // A higher params[3] makes a unit less likely to react.
                if (MathUtil.randomUpTo(100) > ((ObjectState) npc).params[3])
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
                        int distance = MathUtil.distance(targetX3 - ((ObjectState) npc).screenX, targetY3 - ((ObjectState) npc).screenY) >> 8;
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
}

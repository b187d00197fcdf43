package unnamed;
import java.util.Vector;

/*
 * This class is responsible for most of the application logic & additionally mediates between the different objects
 */
public final class Player
    implements ViewListener, Tickable, Drawable
{
    public static byte mode,
                       gameMode;
    public static Walker player;
    public static Entity[] entities;
    public static byte[] enemyOrder;
    private static int frameCounter;
    public static int frame,
                      score;
    public static Patroller tiles[];
    public static ObjectState[] items,
                                actorsD;
    private static ObjectState[] actorsB; // NPCs used in mode 1
    private static Monster[] crates;
    public static Monster[] pickups;
    private static ChaserUnit[] effects;
    private static Vector dynamicObjects;
    public static int entityCount,
                      entityCount2,
                      objectCount,
                      projectileCount;
    private static int cursorX2;
    private static int crateCount;
    public static int cameraX;
    public static int pickupCount;
    private static int effectCount;
    public static int cursor;
    private static int indexCount;
    private static short[] tileTypes;
    private static int[] cellInfo = new int[1153];
    private static int[] levels = new int[12],
                         candidateBits = new int[100],
                         buffer100 = new int[100],
                         pendingKeys = new int[50];
    private static int[] colHist = new int[50];
    private static int[] buffer4a = new int[4],
                         buffer4b = new int[4],
                         dirCost = new int[4];
    public static boolean paused;
    public static int focusEntity = -1;
    public static long elapsedMs;
    private static int[] buttonStates = new int[2];
    private static int[] bonusTable = new int[]
    {
        -2560, -2560, 2304, 2304, 2304, -2048, -2048, 1280, 1024
    };
    private static int pendingCount = 0;
    public static int difficulty;
    private static int bgOffset;
    private static boolean abortFlag;
    public static Display renderer;
    public static Event scene;
    public static ByteText messageBuffer = new ByteText(64);
    private static short[] auxShorts = new short[50];
    public static int[][] levelData;
    public static int currentLevel;
    private static long frameStamp;
    private static int[] palette2 = new int[240];
    private static boolean flagA;
    public static boolean flagB;
    private static boolean busy2,
                           paused2;
    public static int checksum = -1;
    private static int idleTicks;
    private static int cooldown;
    private static int anim;
    public static short[] hudValues = new short[6];
    public static boolean doneFlag;
    private static long hintStart;
    private static Button panel;
    private static MenuScreen menu;
    private static boolean exitRequested;
    private static byte subState;
    private static short lastBank;
    public static boolean musicEnabled = true;
    private static boolean busy;
    private static boolean blink;
    public static Cell[] buttons2;
    public static int buttonCount;
    public static int screenH;
    public static int heading;
    private static int hitCount;
    public static int pan;
    public static boolean[] checkedFlags,
                            changed;
    private static boolean[] drawnMask;
    public static int flagCount;
    private static int cacheMisses;
    private static byte[] buffer = new byte[1024];
    public static byte[] cache;
    // Cursors and counts used by the subroutines that write and read the save buffers
    private static int ctrA,
                       auxPos,
                       ctrC,
                       countPos,
                       ctrE,
                       ctrF;
    private static short[] outX = new short[64],
                           outY = new short[64];
    public static int bestX = -1,
                      bestY = -1,
                      bestScore = -1,
                      bestIndex = -1;
    public static boolean enabled = true;
    private static int[] levelSpeeds = new int[]
    {
        Integer.MIN_VALUE, 1610612736, 1073741824, 805306368, 536870912, 402653184, 268435456,
        167772160, 134217728, 100663296, 67108864, 50331648, 33554432, 16777216
    };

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
        writeByte(((Walker) player).power);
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

        // The number of ints written follows scene.data.length, so the array must have the same
        // length when loading.
        for (int idx = 0; idx < scene.data.length; idx++)
        {
            writeInt(scene.data[idx]);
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
        if(Log.isEmpty(1))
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
                entities[id].setKind(17);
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
            ((Walker) player).power = readUnsignedByte();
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

            for(int idx = 0; idx < scene.data.length; idx++)
            {
                scene.data[idx] = readInt();
            }

            for(int idx = 0; idx < pickupCount; idx++)
            {
                ((ObjectState) pickups[idx]).state = readUnsignedByte();
                // A pickup in state 2 gets its body kind back from params[0].
                if(((ObjectState) pickups[idx]).state == 2)
                    ((Monster) pickups[idx]).body.kind = ((ObjectState) pickups[idx]).params[0];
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
            writeInt(Log.getValue());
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
        frameCounter = 0;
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
                dynamicObjects.removeElement(e);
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
                    if(!Geometry.hasBit(levelData[currentLevel][6], 2))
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
                hudValues[1] = (short)((Walker) player).getEnergy();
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
        renderer.flush();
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
            subState = 0;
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
                panel.action = 10;
                panel.setMode(2);
                panel.flags &= 0xfffff7ff;
                break;
            }

        case 11: // '\013'
        case 12: // '\f'
            enabled = true;
            // cooldown is set to the last index of levelSpeeds, which is 13.
            cooldown = levelSpeeds.length - 1;
            break;
        }
        // Every action that does not return early becomes the new mode.
        mode = (byte)action;
        GameCanvas.setCursorMode(0);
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
}

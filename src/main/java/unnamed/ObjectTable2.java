package unnamed;

import java.io.IOException;

public final class ObjectTable2 implements Layout {

    // ---------------------------------------------------------------
    //  Rule table
    //
    //  ruleData is a flat int array of ruleCount × 19 entries,
    //  indexed as ruleData[i * 19 + field] (see RF_* below).
    //
    //  Each rule represents a trigger zone: when a unit matching the
    //  filter (action id, phase, team, unit type) enters (or is inside)
    //  the rectangle [x, y, x2, y2], ruleData[i*19+6] (the "occupancy"
    //  count) is incremented. When the occupancy count is >= the
    //  threshold in slot RF_THRESHOLD, the rule fires: the state
    //  machine in tickRules() applies the configured effects (set the
    //  matching unit's action, start a script) and then either waits to
    //  re-arm or, for one-shot rules (slot 7 > 0), stops for good.
    //
    //  Filters in ruleData use -1 as a wildcard for "any".
    // ---------------------------------------------------------------
    static int[] ruleData;
    static int ruleCount;

    // --- Field slot indices for ruleData ---
    private static final int RF_OCCUPANCY = 6;      // units currently inside the zone
    private static final int RF_THRESHOLD = 12;     // occupancy required to fire
    private static final int RF_ACTION = 10;        // action code a unit must have (-1 = any)
    private static final int RF_SCRIPT_ID = 13;     // script id started (negative = none)
    private static final int RF_NEW_ACTION = 18;    // action code given to a matching unit when the rule fires
    private static final int RF_STATE = 5;          // 0 = waiting to re-arm, 1 = armed, 2 = spent
    private static final int RF_UNIT_TYPE = 8;      // wildcard: -1 = any unit type
    private static final int RF_TEAM = 9;           // wildcard: -1 = any team

    static void allocRules() {
        // 608 ints is 32 rules of 19 slots, matching the ruleCount cap of 32 in addRule().
        ruleData = new int[608];
        ruleCount = 0;
    }

    static void clearRules() {
        int off = 0;
        // Only the first ruleCount rules are reset; slots past that keep whatever they held, so
        // addRule() must write every field it relies on.
        for (int i = 0; i < ruleCount; i++, off += 19) {
            ruleData[off + 0] = 0;
            ruleData[off + 1] = 0;
            ruleData[off + 2] = 0;
            ruleData[off + 3] = 0;
            ruleData[off + 4] = 0;
            // A cleared rule is left armed (state 1) with threshold 1, so one matching occupant
            // would fire it if the count were not zeroed below.
            ruleData[off + RF_STATE] = 1;
            ruleData[off + RF_OCCUPANCY] = 0;
            ruleData[off + 7] = 0;
            ruleData[off + RF_UNIT_TYPE] = -1;
            ruleData[off + RF_TEAM] = -1;
            ruleData[off + RF_ACTION] = -1;
            ruleData[off + RF_THRESHOLD] = 1;
            ruleData[off + RF_SCRIPT_ID] = -1;
            ruleData[off + 14] = -1;
            ruleData[off + 15] = -1;
            ruleData[off + 16] = -1;
            ruleData[off + 17] = -1;
            ruleData[off + RF_NEW_ACTION] = -1;
        }
        ruleCount = 0;
    }

    static void addRule(DataReader r) throws IOException {
        // All fields are read before the capacity check so the stream stays aligned on the next
        // record even when this rule is dropped.
        short id = r.readShort();
        short x = r.readShort();
        short y = r.readShort();
        short w = r.readShort();
        short h = r.readShort();
        int state = r.read();
        int oneShot = r.read();
        // The byte cast turns a stored 255 into -1, which is how the wildcard "any" reaches
        // RF_UNIT_TYPE and RF_TEAM.
        byte unitType = (byte) r.read();
        byte team = (byte) r.read();
        short actionFilter = r.readShort();
        short phaseFilter = r.readShort();
        int threshold = r.read();
        short scriptId = r.readShort();
        short newAction = r.readShort();
        short reg0 = r.readShort();
        short reg1 = r.readShort();
        short reg2 = r.readShort();
        short reg3 = r.readShort();

        // Rules beyond the 32nd are silently discarded.
        if (ruleCount >= 32) {
            return;
        }
        int off = ruleCount * 19;
        ruleData[off + 0] = x;
        ruleData[off + 1] = y;
        // Width and height are stored as an inclusive far corner, so the zone spans w + 1 by h + 1
        // units in inRect().
        ruleData[off + 2] = x + w;
        ruleData[off + 3] = y + h;
        ruleData[off + 4] = id;
        ruleData[off + RF_STATE] = state;
        ruleData[off + RF_OCCUPANCY] = 0;
        ruleData[off + 7] = oneShot;
        ruleData[off + RF_UNIT_TYPE] = unitType;
        ruleData[off + RF_TEAM] = team;
        ruleData[off + RF_ACTION] = actionFilter;
        ruleData[off + 11] = phaseFilter;
        ruleData[off + RF_THRESHOLD] = threshold;
        ruleData[off + RF_SCRIPT_ID] = scriptId;
        ruleData[off + 14] = reg0;
        ruleData[off + 15] = reg1;
        ruleData[off + 16] = reg2;
        ruleData[off + 17] = reg3;
        ruleData[off + RF_NEW_ACTION] = newAction;
        ruleCount++;
    }

    /** True if unit u matches the rule's phase, action, unit-type and team filters. */
    private static boolean matchesRule(int off, GameUnit u) {
        // Each filter is skipped when its slot holds -1; a unit must pass every non-wildcard
        // filter.
        if (ruleData[off + 11] != -1 && u.ownerSlot != ruleData[off + 11]) {
            return false;
        }
        if (ruleData[off + RF_ACTION] != -1 && u.actionCode != ruleData[off + RF_ACTION]) {
            return false;
        }
        if (ruleData[off + RF_UNIT_TYPE] != -1 && u.unitType != ruleData[off + RF_UNIT_TYPE]) {
            return false;
        }
        if (ruleData[off + RF_TEAM] != -1 && u.team != ruleData[off + RF_TEAM]) {
            return false;
        }
        return true;
    }

    /**
     * Both edges are inclusive, so a unit exactly on x2 or y2 counts as inside.
     */
    private static boolean inRect(int off, int px, int py) {
        return px >= ruleData[off + 0]
                && py >= ruleData[off + 1]
                && px <= ruleData[off + 2]
                && py <= ruleData[off + 3];
    }

    /** Re-count rule 'zone' occupancy after a unit moves from (oldX, oldY). */
    static void updateRuleCounters(GameUnit u, int oldX, int oldY) {
        int off = 0;
        for (int i = 0; i < ruleCount; i++, off += 19) {
            if (!matchesRule(off, u)) {
                continue;
            }
            // A dead unit is treated as outside, so dying inside the zone takes it off the count
            // through the else branch.
            if (inRect(off, u.x, u.y) && u.health > 0) {
                // Currently inside the zone and alive - only count it as a
                // new occupant if it wasn't already inside before the move.
                if (!inRect(off, oldX, oldY)) {
                    ruleData[off + RF_OCCUPANCY]++;
                }
            } else if (inRect(off, oldX, oldY)) {
                // Was inside before but isn't any more - uncount it.
                ruleData[off + RF_OCCUPANCY]--;
            }
        }
    }

    /**
     * Per-frame rule state machine. State RF_STATE: 0 = fired, waiting for
     * occupancy to drop below the threshold, 1 = armed (watching occupancy),
     * 2 = spent (never fires again).
     */
    static void tickRules() {
        int off = 0;
        for (int i = 0; i < ruleCount; i++, off += 19) {
            switch (ruleData[off + RF_STATE]) {
                case 0: {
                    // Re-arm once occupancy drops back below the
                    // trigger threshold.
                    if (ruleData[off + RF_OCCUPANCY] < ruleData[off + RF_THRESHOLD]) {
                        ruleData[off + RF_STATE] = 1;
                    }
                    break;
                }
                case 1: {
                    // Armed: fire once occupancy reaches the threshold.
                    if (ruleData[off + RF_OCCUPANCY] < ruleData[off + RF_THRESHOLD]) {
                        break;
                    }
                    // Give the configured action to one matching unit
                    // currently inside the zone.
                    if (ruleData[off + RF_NEW_ACTION] > 0) {
                        // Scans the 64 unit slots and gives the action to the first active match
                        // inside the zone only, not to every occupant.
                        for (int s = 0; s < 64; s++) {
                            if (World.slotUsed[s] != 1) {
                                continue;
                            }
                            GameUnit u = (GameUnit) World.units[s];
                            if (matchesRule(off, u) && inRect(off, u.x, u.y)) {
                                u.actionCode = ruleData[off + RF_NEW_ACTION];
                                break;
                            }
                        }
                    }
                    // Start a script if one is configured.
                    if (ruleData[off + RF_SCRIPT_ID] >= 0) {
                        ScriptRunner.allocate(
                                ruleData[off + RF_SCRIPT_ID],
                                ruleData[off + 14],
                                ruleData[off + 15],
                                ruleData[off + 16],
                                ruleData[off + 17]);
                    }
                    // One-shot rules are spent; the others wait for the
                    // occupancy to drop before re-arming.
                    if (ruleData[off + 7] > 0) {
                        ruleData[off + RF_STATE] = 2;
                    } else {
                        ruleData[off + RF_STATE] = 0;
                    }
                    break;
                }
            }
        }
    }

    // ---------------------------------------------------------------
    //  Path table
    //
    //  pathData is a flat short array of pathCount × 5 entries,
    //  indexed as pathData[i * 5 + field]. Each entry holds an id
    //  followed by four coordinates.
    // ---------------------------------------------------------------
    static short[] pathData;
    private static int pathCount;

    static void allocPaths() {
        // 480 shorts is 96 paths of 5 entries, matching the cap in addPath().
        pathData = new short[480];
        pathCount = 0;
    }

    static void clearPaths() {
        int off = 0;
        for (int i = 0; i < pathCount; i++, off += 5) {
            pathData[off + 0] = -1;
            pathData[off + 1] = -1;
            pathData[off + 2] = -1;
            pathData[off + 3] = -1;
            pathData[off + 4] = 0;
        }
        pathCount = 0;
    }

    /**
     * As with rules, the record is fully read before the cap so dropped paths do not misalign the
     * stream.
     */
    static void addPath(DataReader r) throws IOException {
        short id = r.readShort();
        short x = r.readShort();
        short y = r.readShort();
        short endX = r.readShort();
        short endY = r.readShort();

        if (pathCount >= 96) {
            return;
        }
        int off = pathCount * 5;
        pathData[off + 0] = id;
        pathData[off + 1] = x;
        pathData[off + 2] = y;
        pathData[off + 3] = endX;
        pathData[off + 4] = endY;
        pathCount++;
    }

    /**
     * Returns the array offset (index × 5), not the index; the first path with a matching id wins,
     * and -1 means none.
     */
    static int findPath(int id) {
        int off = 0;
        for (int i = 0; i < pathCount; i++, off += 5) {
            if (pathData[off + 0] == id) {
                return off;
            }
        }
        return -1;
    }

    // ---------------------------------------------------------------
    //  Item table
    //
    //  itemData is a flat short array of itemCount × 5 entries,
    //  indexed as itemData[i * 5 + field] (see IF_* below).
    // ---------------------------------------------------------------
    static short[] itemData;
    static int itemCount;

    // --- Field slot indices for itemData ---
    private static final int IF_ID = 0;
    private static final int IF_X = 1;
    private static final int IF_Y = 2;
    private static final int IF_OWNER = 3;
    private static final int IF_RESPAWN_TIMER = 4;

    static void allocItems() {
        // 160 shorts is 32 items of 5 entries, matching the cap in addItem().
        itemData = new short[160];
        itemCount = 0;
    }

    static void clearItems() {
        int off = 0;
        for (int i = 0; i < itemCount; i++, off += 5) {
            itemData[off + IF_ID] = -1;
            itemData[off + IF_X] = -1;
            itemData[off + IF_Y] = -1;
            itemData[off + IF_OWNER] = -1;
            itemData[off + IF_RESPAWN_TIMER] = 0;
        }
        itemCount = 0;
    }

    static void addItem(DataReader r) throws IOException {
        short id = r.readShort();
        short x = r.readShort();
        short y = r.readShort();
        // The owner is one unsigned byte, 0..255, so unlike rule filters it never becomes -1 from
        // the stream.
        short owner = (short) r.read();

        if (itemCount >= 32) {
            return;
        }
        int off = itemCount * 5;
        itemData[off + IF_ID] = id;
        itemData[off + IF_X] = x;
        itemData[off + IF_Y] = y;
        itemData[off + IF_OWNER] = owner;
        itemData[off + IF_RESPAWN_TIMER] = 0;
        itemCount++;
    }

    /**
     * Counts each positive timer down by one per call and stops at 0; the return value is always
     * -1.
     */
    static int decayItemTimers() {
        int off = 0;
        for (int i = 0; i < itemCount; i++, off += 5) {
            if (itemData[off + IF_RESPAWN_TIMER] > 0) {
                itemData[off + IF_RESPAWN_TIMER]--;
            }
        }
        return -1;
    }

    /**
     * Finds the item nearest to (x, y) by Manhattan distance for a unit of
     * the given type. With teamFilter, only items whose owner equals
     * unitType count. Items with respawnTimer > 0 are skipped, and so are
     * items where the unit's footprint would cover a blocked tile.
     */
    static int findNearestItem(int unitType, int x, int y, boolean teamFilter) {
        int bestDist = -1;
        int bestOff = -1;
        int off = 0;
        for (int i = 0; i < itemCount; i++, off += 5) {
            int d;
            // A distance of -1 marks an item as ineligible for this unit.
            short owner = itemData[off + IF_OWNER];
            if (itemData[off + IF_RESPAWN_TIMER] > 0) {
                d = -1;
            } else if (teamFilter && owner != unitType) {
                d = -1;
            } else {
                short itemX = itemData[off + IF_X];
                short itemY = itemData[off + IF_Y];
                // Footprint cells marked 12 must not lie on tiles above 4.
                int fits = 1;
                {
                    // The tile data is walked row by row as a cols × rows footprint, one byte per
                    // cell, with cell advancing in step with col.
                    byte[] cells = World.footprint(unitType);
                    int cell = 0;
                    int offX = World.footprintBound(unitType, 0);
                    int offY = World.footprintBound(unitType, 1);
                    int cols = World.footprintBound(unitType, 2);
                    int rows = World.footprintBound(unitType, 3);
                    // Bounds offset the item position, then pixels become tiles by dividing by 8;
                    // for example itemX 20 with offX -4 gives tile column 2.
                    int left = (itemX + offX) / 8;
                    int top = (itemY + offY) / 8;
                    scan:
                    for (int row = 0; row < rows; row++) {
                        for (int col = 0; col < cols; col++) {
                            if (cells[cell] == TileMap.FOOTPRINT && TileMap.cellAt(left + col, top + row) > 4) {
                                fits = 0;
                                break scan;
                            }
                            cell++;
                        }
                    }
                }
                if (fits == 0) {
                    d = -1;
                } else {
                    d = Math.abs(x - itemData[off + IF_X]) + Math.abs(y - itemData[off + IF_Y]);
                }
            }
            // Strict less-than keeps the earliest item on equal distance; -1 is returned when no
            // item qualifies.
            if (d >= 0 && (bestDist < 0 || d < bestDist)) {
                bestDist = d;
                bestOff = off;
            }
        }
        return bestOff;
    }

    // ---------------------------------------------------------------
    //  Slot table
    //
    //  slotData is a flat int array of 10 slots × 9 entries,
    //  indexed as slotData[i * 9 + field] (see SF_* below).
    //  eventCount counts the calls to setSlotBounds().
    // ---------------------------------------------------------------
    private static int[] slotData;
    private static byte eventCount = 0;

    // --- Field slot indices for one slotData slot ---
    private static final byte SF_IS_SET = 0;    // 1 = has data, 0 = empty/unused
    private static final byte SF_POS_X = 1;
    private static final byte SF_POS_Y = 2;
    private static final byte SF_IS_OWNER_TYPE = 3;
    private static final byte SF_SIZE_OR_VAR1 = 4;
    private static final byte SF_SIZE_OR_VAR2 = 5;
    private static final byte SF_VALUE1 = 6;
    private static final byte SF_STATE = 7;
    private static final byte SF_VALUE2 = 8;

    static void allocSlots() {
        // 90 ints is 10 slots of 9 entries; slot ids outside 0..9 are rejected by the setters.
        slotData = new int[90];
    }

    static void clearSlots() {
        int off = 0;
        for (int i = 0; i < 10; i++, off += 9) {
            slotData[off + SF_IS_SET] = 0;
            slotData[off + SF_POS_X] = 0;
            slotData[off + SF_POS_Y] = 0;
            slotData[off + SF_IS_OWNER_TYPE] = 0;
            slotData[off + SF_SIZE_OR_VAR1] = 0;
            slotData[off + SF_SIZE_OR_VAR2] = 0;
            slotData[off + SF_VALUE1] = 0;
            slotData[off + SF_STATE] = 0;
            slotData[off + SF_VALUE2] = 0;
        }
    }

    static void setSlotBounds(int id, int posX, int posY, int sizeOrVar1, int sizeOrVar2, int state, int value2) {
        // Negative sizes, state or an out-of-range id leave the slot untouched and play no sound.
        if (state < 0 || sizeOrVar1 < 0 || sizeOrVar2 < 0 || id < 0 || id >= 10) {
            return;
        }
        int off = id * 9;
        slotData[off + SF_IS_SET] = 1;
        slotData[off + SF_POS_X] = posX;
        slotData[off + SF_POS_Y] = posY;
        slotData[off + SF_IS_OWNER_TYPE] = 0;
        slotData[off + SF_SIZE_OR_VAR1] = sizeOrVar1;
        slotData[off + SF_SIZE_OR_VAR2] = sizeOrVar2;
        slotData[off + SF_STATE] = state;
        slotData[off + SF_VALUE2] = value2;
        // eventCount is a byte, so after 127 calls it wraps to -128.
        eventCount++;
        AiState.showHint(886, -1, 50, false);
    }

    static void setSlotOwner(int slot, int st, int owner, int value1, int value2, int value3) {
        if (value2 < 0 || value1 < 0 || slot < 0 || slot >= 10) {
            return;
        }
        int off = slot * 9;
        slotData[off + SF_IS_SET] = 1;
        // In owner form the position fields hold st and owner instead of coordinates, told apart
        // by SF_IS_OWNER_TYPE = 1.
        slotData[off + SF_POS_X] = st;
        slotData[off + SF_POS_Y] = owner;
        slotData[off + SF_IS_OWNER_TYPE] = 1;
        slotData[off + SF_VALUE1] = value1;
        slotData[off + SF_STATE] = value2;
        slotData[off + SF_VALUE2] = value3;
        AiState.showHint(886, -1, 50, false);
    }

    /** Sets a slot's state; when it changes to 2, shows hint 885 and sets AiState.delay to 4200. */
    static void setSlotState(int slot, int state) {
        // The hint and delay trigger only on the transition into state 2, not when 2 is set
        // again.
        if (slotData[(slot * 9) + SF_STATE] != 2 && state == 2) {
            AiState.showHint(885, -1, 50, false);
            AiState.delay = 4200;
        }
        slotData[(slot * 9) + SF_STATE] = state;
    }

    static int getSlotValue(int slot, int field) {
        // No bounds check: slot must be 0..9 and field 0..8, or a neighbouring slot is read or an
        // exception is thrown.
        return slotData[(slot * 9) + field];
    }

    static boolean isSlotActive(int slot) {
        return getSlotValue(slot, SF_STATE) != 0 && getSlotValue(slot, SF_IS_SET) == 1;
    }
}

/*
 * Handlers for individual script opcodes, called with the script index and the program counter
 * `pc` of the opcode word. Most handlers read their operands from `ScriptRunner.scripts[script]`
 * starting at `pc + 1` and pass them through `ScriptRunner.resolve` for the calling slot. They
 * then act on shared `World`, `AiState`, `ResourceManager` or `TutorialManager` state and return
 * the position just past their operands. Condition opcodes write 1 or 0 into
 * `ScriptRunner.slots[slot][4]`, which the two branch handlers read after running each nested
 * condition through `ScriptRunner.execute`. Unit scans walk `World` slots 0–63 as `GameUnit`,
 * 64–159 as `Creature` and 160–445 as plain `Unit`, and skip any slot whose `slotUsed` entry is
 * not 1.
 */
package unnamed;

public final class ScriptOpcodes implements Layout{
    /**
     * Layout after the opcode is skip, condition count, action count, then the nested conditions
     * and actions inline. Conditions run in order, and the first whose result in `slots[slot][4]`
     * is 0 or below stops the scan. Actions run only if every condition passed, each starting at
     * the pc the previous one returned. A negative pc from an action comes back as -1. Otherwise
     * the result is `pc + skip`, whether or not the actions ran: for example, an opcode at 100
     * with skip 40 resumes at 140.
     */
    static int branchAllOf(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        int p = pc + 1;
        short skip = code[p++];
        short conditionCount = code[p++];
        short actionCount = code[p++];
        // Starting at 1 means a zero condition count counts as a pass, so the actions still run.
        int ok = 1;
        for (int k = 0; k < conditionCount; k++) {
            int next = ScriptRunner.execute(slot, script, p);
            // `p` is left unadvanced on a failed condition; this does no harm because the actions
            // are then skipped and the return does not depend on `p`.
            if (ScriptRunner.slots[slot][4] <= 0) {
                ok = 0;
                break;
            }
            p = next;
        }
        if (ok != 0) {
            for (int k = 0; k < actionCount; k++) {
                if ((p = ScriptRunner.execute(slot, script, p)) < 0) {
                    return -1;
                }
            }
        }
        // `skip` is measured from the opcode word itself, not from the end of the three header
        // words.
        return pc + skip;
    }

    /**
     * Uses the same layout as `branchAllOf`, but the returns are inverted. The first condition
     * whose result is 0 or below returns `pc + skip` at once, and no actions run. If all
     * conditions pass, the actions run, and a negative pc from any of them also returns `pc +
     * skip`. Only when every condition passes and every action returns a non-negative pc does it
     * return `pc` itself, the position of this same opcode, rather than a point past it.
     */
    static int branchAnyOf(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        int p = pc + 1;
        short skip = code[p++];
        short conditionCount = code[p++];
        short actionCount = code[p++];
        // Starts at 0 here, so with zero conditions the code goes straight on to the actions.
        int ok = 0;
        for (int k = 0; k < conditionCount; k++) {
            int next = ScriptRunner.execute(slot, script, p);
            if (ScriptRunner.slots[slot][4] <= 0) {
                ok = 1;
                break;
            }
            p = next;
        }
        if (ok != 0) {
            return pc + skip;
        }
        for (int k = 0; k < actionCount; k++) {
            if ((p = ScriptRunner.execute(slot, script, p)) < 0) {
                // `ok` is reused to mark a failed action, so it leads to the same `pc + skip`
                // return as a failed condition.
                ok = 1;
                break;
            }
        }
        if (ok != 0) {
            return pc + skip;
        }
        // Unlike every other return in this class, this one does not move past the opcode.
        return pc;
    }

    /**
     * Operands are type, team and select, all resolved. A negative type or team matches any unit.
     * Matching units in slots 0–63 are selected or deselected, and `World.dirtyCount` is reset to
     * 0 for each match. Selecting forces `Pointer.active` on but never turns it off. Deselecting
     * instead recomputes `Pointer.active` from whether any team-0 unit is still selected.
     */
    static int updateSelectionFlags(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        // Steps over the opcode word so that `pc` lands on the first operand.
        pc++;
        short typeOperand = code[pc++];
        short teamOperand = code[pc++];
        short selectOperand = code[pc++];
        int type = ScriptRunner.resolve(slot, typeOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int select = ScriptRunner.resolve(slot, selectOperand);
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit = (GameUnit)World.units[k];
                // A select above 0 selects matching units. Any other value deselects them.
                if ((team < 0 || team == unit.team) && (type < 0 || type == unit.unitType)) {
                    if (select > 0) {
                        unit.selected = true;
                        Pointer.active = true;
                    }
                    else {
                        unit.selected = false;
                    }
                    // The reset happens for every matched unit, whichever way its selection went.
                    World.dirtyCount = 0;
                }
            }
        }
        // Only team-0 units are counted. For example, deselecting every team-1 unit leaves
        // `Pointer.active` true if a single team-0 unit is still selected.
        if (select <= 0) {
            int found = 0;
            for (int k = 0; k < 64; k++) {
                GameUnit unit;
                if (World.slotUsed[k] == 1 && (unit = (GameUnit)World.units[k]).team == 0 && unit.selected) {
                    found++;
                }
            }
            if (found > 0) {
                Pointer.active = true;
            }
            else {
                Pointer.active = false;
            }
        }
        return pc;
    }

    /**
     * Operands are type, the rectangle minX/minY/maxX/maxY, team, group and limit. Matching units
     * inside the rectangle get `ownerSlot` set to the group, stored as a byte. `found` counts
     * assignments across both passes and stops them at `limit`. With a negative type any unit type
     * matches, and units carrying `stateFlags` bit 0x400 are not excluded.
     * `ResourceManager.groupCounts[group][0]` tracks only team-1 members.
     */
    static int assignUnitsToGroup(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short typeOperand = code[pc++];
        short minXOperand = code[pc++];
        short minYOperand = code[pc++];
        short maxXOperand = code[pc++];
        short maxYOperand = code[pc++];
        short teamOperand = code[pc++];
        short groupOperand = code[pc++];
        short limitOperand = code[pc++];
        int type = ScriptRunner.resolve(slot, typeOperand);
        int minX = ScriptRunner.resolve(slot, minXOperand);
        int minY = ScriptRunner.resolve(slot, minYOperand);
        int maxX = ScriptRunner.resolve(slot, maxXOperand);
        int maxY = ScriptRunner.resolve(slot, maxYOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int group = ScriptRunner.resolve(slot, groupOperand);
        int limit;
        // A negative limit becomes 64, the number of unit slots scanned, so there is no effective
        // cap.
        if ((limit = ScriptRunner.resolve(slot, limitOperand)) < 0) {
            limit = 64;
        }
        int found = 0;
        // `Geometry.rect` is shared static state read by `Geometry.hasCell`. It must be filled
        // before both passes and keeps these bounds after the method returns.
        Geometry.rect[0] = minX;
        Geometry.rect[1] = minY;
        Geometry.rect[2] = maxX;
        Geometry.rect[3] = maxY;
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit = (GameUnit)World.units[k];
                if (type >= 0) {
                    // With an explicit type, units carrying `stateFlags` bit 0x400 are excluded.
                    // The same bit is set by `addUnitFlags` and causes it to deselect units.
                    if (unit.unitType == type && unit.team == team && Geometry.hasCell(Geometry.rect, unit.x, unit.y) && (unit.stateFlags & 0x400) == 0 && found < limit) {
                        // First pass only takes team-1 units that are not yet in a group (ownerSlot
                        // <= 0) and bumps the group's counter. Team-0 units are taken whatever
                        // their current group, and no counter is touched for them.
                        if (unit.team == 1 && unit.ownerSlot <= 0) {
                            ResourceManager.groupCounts[group][0]++;
                            unit.ownerSlot = (byte)group;
                            found++;
                        }
                        else if (unit.team == 0) {
                            unit.ownerSlot = (byte)group;
                            found++;
                        }
                    }
                }
                else if (unit.team == team && Geometry.hasCell(Geometry.rect, unit.x, unit.y) && found < limit) {
                    if (unit.team == 1 && unit.ownerSlot <= 0) {
                        ResourceManager.groupCounts[group][0]++;
                        unit.ownerSlot = (byte)group;
                        found++;
                    }
                    else if (unit.team == 0) {
                        unit.ownerSlot = (byte)group;
                        found++;
                    }
                }
            }
        }
        // Second pass runs only if the cap was not reached. It takes team-1 units already in
        // another group: it decrements the old group's counter (never below zero) and counts them
        // into this group.
        if (found < limit) {
            // `found` carries over from the first pass, so both passes together never exceed
            // `limit`.
            for (int k = 0; k < 64; k++) {
                if (World.slotUsed[k] == 1) {
                    GameUnit unit = (GameUnit)World.units[k];
                    if (type >= 0) {
                        if (unit.unitType == type && unit.team == team && Geometry.hasCell(Geometry.rect, unit.x, unit.y) && (unit.stateFlags & 0x400) == 0 && found < limit && unit.team == 1 && unit.ownerSlot != group) {
                            if (unit.ownerSlot >= 0 && ResourceManager.groupCounts[unit.ownerSlot][0] > 0) {
                                ResourceManager.groupCounts[unit.ownerSlot][0]--;
                            }
                            ResourceManager.groupCounts[group][0]++;
                            unit.ownerSlot = (byte)group;
                            found++;
                        }
                    }
                    else if (unit.team == team && Geometry.hasCell(Geometry.rect, unit.x, unit.y) && found < limit && unit.team == 1 && unit.ownerSlot != group) {
                        if (unit.ownerSlot > 0 && ResourceManager.groupCounts[unit.ownerSlot][0] > 0) {
                            ResourceManager.groupCounts[unit.ownerSlot][0]--;
                        }
                        ResourceManager.groupCounts[group][0]++;
                        unit.ownerSlot = (byte)group;
                        found++;
                    }
                }
            }
        }
        return pc;
    }

    /**
     * Operands: type (negative sums types 0–16), a second key for World.countUnits, the operand
     * holding the compare value, and the comparison operator. The operator is used raw, not
     * resolved. The result goes to slots[slot][4] as 1 or 0.
     */
    static int compareUnitCount(int slot, int script, int pc) {

        // The operands are read in layout order, but the compare value is resolved before type and
        // team.
        short[] code = ScriptRunner.scripts[script];
        pc++;
        short typeOperand = code[pc++];
        short teamOperand = code[pc++];
        short valueOperand = code[pc++];
        short comparison = code[pc++];
        int valueRef = ScriptRunner.resolve(slot, valueOperand);
        int type = ScriptRunner.resolve(slot, typeOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        // The compare value is resolved twice: first valueOperand, then the value it resolved to.
        int expected = ScriptRunner.resolve(slot, valueRef);
        // With a negative type, `count` accumulates over the loop, so it must start at 0.
        int count = 0;
        if (type >= 0) {
            // Kind 5 is passed through unchanged to `World.countUnits` along with the type and
            // team.
            count = World.countUnits(5, type, team);
        }
        else {
            // A negative type sums types 0 to 16: for example, type -1 with team 1 adds 17 calls
            // of `countUnits(5, k, 1)`.
            for (int k = 0; k < 17; k++) {
                count += World.countUnits(5, k, team);
            }
        }
        // comparison operator: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=
        if ((comparison == 0 && count == expected) || (comparison == 1 && count != expected) || (comparison == 2 && count < expected) || (comparison == 3 && count > expected) || (comparison == 4 && count <= expected) || (comparison == 5 && count >= expected)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            // An operator outside 0–5 matches none of the tests, so the result is 0.
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Same as compareUnitCount but reads World.countUnits kind 6. A negative type sums types 0–7.
     */
    static int compareBuildingCount(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short typeOperand = code[pc++];
        short teamOperand = code[pc++];
        short valueOperand = code[pc++];
        short comparison = code[pc++];
        int valueRef = ScriptRunner.resolve(slot, valueOperand);
        int type = ScriptRunner.resolve(slot, typeOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        // The compare value goes through `resolve` twice, as in `compareUnitCount`.
        int expected = ScriptRunner.resolve(slot, valueRef);
        int count = 0;
        if (type >= 0) {
            count = World.countUnits(6, type, team);
        }
        else {
            // Only types 0 to 7 are summed here, against 0 to 16 in `compareUnitCount`.
            for (int k = 0; k < 8; k++) {
                count += World.countUnits(6, k, team);
            }
        }
        // Operator codes are the same as in `compareUnitCount`: 0 `==`, 1 `!=`, 2 `<`, 3 `>`, 4
        // `<=`, 5 `>=`. Any other value gives 0.
        if ((comparison == 0 && count == expected) || (comparison == 1 && count != expected) || (comparison == 2 && count < expected) || (comparison == 3 && count > expected) || (comparison == 4 && count <= expected) || (comparison == 5 && count >= expected)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Takes no slot because nothing is resolved. The three operands are raw script words, passed
     * to `World.attachBubble` together with the constants 1 and 33.
     */
    static int attachBubble(int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short textId = code[pc++];
        short owner = code[pc++];
        // Java evaluates arguments left to right, so the third operand is read here as the second
        // argument and `pc` is already past it at the return.
        World.attachBubble(1, code[pc++], textId, 33, owner);
        return pc;
    }

    /**
     * The unit id is used raw, looked up with kind 5. If no unit is found, nothing changes.
     * Otherwise its attached object is removed from the world and the reference is cleared, so a
     * later `removeBubble` call for the same unit passes null to `removeUnit`.
     */
    static int removeBubble(int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short unitId = code[pc++];
        GameUnit unit;
        if ((unit = (GameUnit)(World.findUnit(5, unitId))) != null) {
            World.removeUnit(unit.attachedUnit);
            unit.attachedUnit = null;
        }
        return pc;
    }

    /**
     * Scans the 8 `TutorialManager` slots. A slot counts when its entry 0 is 1 and its entry 2
     * equals the resolved owner. The result is 1 if any slot counts and 0 otherwise;
     * `checkHintInactive` writes the opposite.
     */
    static int checkHintActive(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short ownerOperand = code[pc++];
        int owner = ScriptRunner.resolve(slot, ownerOperand);
        int found = 0;
        for (int k = 0; k < 8; k++) {
            if (TutorialManager.slots[k][0] == 1 && TutorialManager.slots[k][2] == owner) {
                found = 1;
                break;
            }
        }
        if (found != 0) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * kind 3 with bit 31 switches the level mode and the first lane's orders. kind 3 with another
     * bit sets the order of the lane holding that bit. Any other kind enables (setting > 0) or
     * disables the pair (kind, bit).
     */
    static int applyStanceChange(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short kindOperand = code[pc++];
        short bitOperand = code[pc++];
        short settingOperand = code[pc++];
        short timerOperand = code[pc++];
        // All four operands are resolved. `timer` is read only for kind 1 with a positive setting.
        int kind = ScriptRunner.resolve(slot, kindOperand);
        int bit = ScriptRunner.resolve(slot, bitOperand);
        int setting = ScriptRunner.resolve(slot, settingOperand);
        int timer = ScriptRunner.resolve(slot, timerOperand);
        if (kind == 3) {
            if (bit == 31) {
                // Settings not listed here, such as 4, change nothing when bit is 31.
                switch (setting) {
                    case 0: {
                        World.stanceMode = 0;
                        AiState.grid[0][0] = -3;
                        AiState.grid[0][1] = -3;
                        break;
                    }
                    // Settings 1 and 3 both give stance mode 2 and leave the grid alone.
                    case 1:
                    case 3: {
                        World.stanceMode = 2;
                        break;
                    }
                    case 2: {
                        World.stanceMode = 1;
                        AiState.grid[0][1] = -3;
                        break;
                    }
                    // Setting 5 marks the first grid cell with -1, sets leader stage 1 and enables
                    // the turret on `World.leaders[0]`. Setting 6 marks both first-row cells and
                    // sets stage 2 without touching the turret.
                    case 5: {
                        AiState.grid[0][0] = -1;
                        World.leaderStage = 1;
                        World.leaders[0].enableTurret();
                        break;
                    }
                    case 6: {
                        AiState.grid[0][0] = -1;
                        AiState.grid[0][1] = -1;
                        World.leaderStage = 2;
                        break;
                    }
                }
            }
            else {
                // Lanes are 6 rows of 2 for the current team. Only the first lane holding bit is
                // changed, and the opcode returns right away.
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < 2; ++col) {
                        // Lanes are looked up for `World.sideA`, but the grid cell written uses
                        // only row and col. For example, a match at row 2, col 1 writes
                        // `grid[2][1]`.
                        if (AiState.lanes[World.sideA][row][col] == bit) {
                            if (setting == 0) {
                                AiState.grid[row][col] = -3;
                            }
                            else if (setting == 1) {
                                AiState.grid[row][col] = -2;
                            }
                            else if (setting == 4) {
                                // Code 4 also sets that bit in World.playerTech. Other codes match the
                                // lane but leave it unchanged.
                                AiState.grid[row][col] = -1;
                                World.playerTech |= 1 << bit;
                            }
                            // The return happens on the first match even when the setting is not
                            // 0, 1 or 4, so later lanes holding the same bit are never examined.
                            return pc;
                        }
                    }
                }
            }
        }
        else if (setting > 0) {
            AiState.enable(kind, bit);
            if (kind == 1) {
                // A timer of -1 derives the value from `World.powerParam`. For example, a param of
                // 10 gives 14 × 10 = 140. The timer is read back by `comparePowerTimer` with
                // source 0.
                if (timer == -1) {
                    AiState.powerTimers[bit] = 14 * World.powerParam(bit, 0);
                }
                else {
                    AiState.powerTimers[bit] = timer;
                }
            }
        }
        else {
            // A setting of 0 or below disables the pair, and `powerTimers` is left as it was.
            AiState.disable(kind, bit);
        }
        return pc;
    }

    /**
     * `ObjectTable2.ruleData` is a flat array of 19 ints per rule, with the rule id at offset 4
     * and its state at offset 5. For example, rule 2 starts at idx 38, so its id is at 42 and its
     * state at 43. Only the first rule with a matching id is checked. A matching id with a
     * different state still stops the scan with result 0.
     */
    static int checkRuleState(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short idOperand = code[pc++];
        short stateOperand = code[pc++];
        int id = ScriptRunner.resolve(slot, idOperand);
        int state = ScriptRunner.resolve(slot, stateOperand);
        int idx = 0;
        // Cleared first, so an id with no rule gives 0.
        ScriptRunner.slots[slot][4] = 0;
        int k = 0;
        while (k < ObjectTable2.ruleCount) {
            if (ObjectTable2.ruleData[idx + 4] != id) {
                idx += 19;
                ++k;
            }
            else {
                if (state == ObjectTable2.ruleData[idx + 5]) {
                    ScriptRunner.slots[slot][4] = 1;
                    break;
                }
                break;
            }
        }
        return pc;
    }

    /**
     * The inverse of checkHintActive: writes 1 only when no active tutorial slot carries the id.
     */
    static int checkHintInactive(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        // The operand word is passed to `resolve` directly, without a named local.
        int owner = ScriptRunner.resolve(slot, code[pc++]);
        int found = 0;
        for (int k = 0; k < 8; k++) {
            if (TutorialManager.slots[k][0] == 1 && TutorialManager.slots[k][2] == owner) {
                found = 1;
                break;
            }
        }
        if (found == 0) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Uses the same 19-int layout as `checkRuleState`. It writes the state into the first rule
     * whose id matches and changes nothing if no rule matches.
     */
    static int setRuleState(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short idOperand = code[pc++];
        short stateOperand = code[pc++];
        int id = ScriptRunner.resolve(slot, idOperand);
        int state = ScriptRunner.resolve(slot, stateOperand);
        int idx = 0;
        for (int k = 0; k < ObjectTable2.ruleCount; k++) {
            if (ObjectTable2.ruleData[idx + 4] == id) {
                ObjectTable2.ruleData[idx + 5] = state;
                break;
            }
            idx += 19;
        }
        return pc;
    }

    /**
     * Operands are group, team, type, order, target, targetX, targetY and basePercent. For order 3
     * with no target, or order 9 with a missing coordinate, a target is chosen among enemy units,
     * or the enemy leader is used. For other orders except 8, the given target is looked up. The
     * order is then issued through `setAction` to every unit matching group, team and type.
     */
    static int applyTargetOrder(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short groupOperand = code[pc++];
        short teamOperand = code[pc++];
        short typeOperand = code[pc++];
        short orderOperand = code[pc++];
        short targetOperand = code[pc++];
        short targetXOperand = code[pc++];
        short targetYOperand = code[pc++];
        short basePercentOperand = code[pc++];
        int group = ScriptRunner.resolve(slot, groupOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int type = ScriptRunner.resolve(slot, typeOperand);
        int order = ScriptRunner.resolve(slot, orderOperand);
        int target = ScriptRunner.resolve(slot, targetOperand);
        int targetX = ScriptRunner.resolve(slot, targetXOperand);
        int targetY = ScriptRunner.resolve(slot, targetYOperand);
        int basePercent = ScriptRunner.resolve(slot, basePercentOperand);
        // Team 0 maps to 1 and team 1 maps to 0. A team of -1 gives (-1 + 1) % 2 = 0, so team 0's
        // leader is the fallback.
        int enemyTeam = (team + 1) % 2;
        if ((order == 3 && target == -1) || (order == 9 && (targetX == -1 || targetY == -1))) {
            // When the roll is below basePercent, no unit search is made and the enemy base is used
            // directly.
            if (Geometry.random(100) >= basePercent) {
                int k = 0;
                // The scan starts at a random slot and wraps modulo 64. For example, a start of 60
                // checks slots 60–63 and then 0–59, so at most one full round is made.
                for (int start = Geometry.random(64); k < 64; ++k) {
                    final int idx = (start + k) % 64;
                    if (World.slotUsed[idx] != 1) {
                        continue;
                    }
                    final GameUnit unit = (GameUnit) World.units[idx];
                    // The enemy-team test applies only when team ≥ 0, so with a negative team a
                    // unit of any team can be picked. Dead units and unit types 7 and 11–14 are
                    // never picked.
                    if ((team >= 0 && unit.team != enemyTeam) || unit.health <= 0 || (unit.unitType >= 11 && unit.unitType <= 14) || unit.unitType == 7) {
                        continue;
                    }
                    // The chosen unit is referred to by its handle rather than its slot index.
                    target = unit.handle();
                    if (order == 9) {
                        targetX = unit.x;
                        targetY = unit.y;
                    }
                    break;
                }
                // If the scan found nothing (target is still -1), the enemy base becomes the target.
                if (target == -1) {
                    target = World.leaders[enemyTeam].handle();
                    if (order == 9) {
                        targetX = World.leaders[enemyTeam].x;
                        targetY = World.leaders[enemyTeam].y;
                    }
                }
            }
            else {
                target = World.leaders[enemyTeam].handle();
                if (order == 9) {
                    targetX = World.leaders[enemyTeam].x;
                    targetY = World.leaders[enemyTeam].y;
                }
            }
        }
        else if (order != 8) {
            Unit targetUnit;
            // Any kind (-1) is searched. The target id is replaced by the found unit's handle.
            if ((targetUnit = World.findUnit(-1, target)) != null) {
                target = targetUnit.handle();
                // A coordinate of 0 or below is taken from the target. For example, targetX 0 and
                // targetY 50 give the unit's x and 50. If no unit is found, the target becomes -1
                // and the coordinates stay as given.
                if (targetX <= 0) {
                    targetX = targetUnit.x;
                }
                if (targetY <= 0) {
                    targetY = targetUnit.y;
                }
            }
            else {
                target = -1;
            }
        }
        // Group 0 or below matches any group, and a negative team or type matches any value.
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit = (GameUnit)World.units[k];
                if ((group <= 0 || unit.ownerSlot == group) && (team < 0 || unit.team == team) && (type < 0 || unit.unitType == type)) {
                    unit.setAction(order, target, targetX, targetY);
                }
            }
        }
        return pc;
    }

    /**
     * The same operator codes as `compareUnitCount` are used, but the count covers units in slots
     * 0–63 whose position lies in the rectangle. All four bounds are inclusive. For example, minX
     * 10 and maxX 20 both count x 10 and x 20.
     */
    static int countUnitsInRect(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short typeOperand = code[pc++];
        short teamOperand = code[pc++];
        short minXOperand = code[pc++];
        short minYOperand = code[pc++];
        short maxXOperand = code[pc++];
        short maxYOperand = code[pc++];
        short valueOperand = code[pc++];
        short comparison = code[pc++];
        int valueRef = ScriptRunner.resolve(slot, valueOperand);
        int type = ScriptRunner.resolve(slot, typeOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int minX = ScriptRunner.resolve(slot, minXOperand);
        int minY = ScriptRunner.resolve(slot, minYOperand);
        int maxX = ScriptRunner.resolve(slot, maxXOperand);
        int maxY = ScriptRunner.resolve(slot, maxYOperand);
        // As in compareUnitCount, the compare value is resolved a second time.
        int expected = ScriptRunner.resolve(slot, valueRef);
        int count = 0;
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit;
                // The bounds are compared directly here, not through `Geometry.rect` as in
                // `assignUnitsToGroup`.
                if (((unit = (GameUnit)World.units[k]).unitType == type || type < 0) && (unit.team == team || team < 0) && unit.x >= minX && unit.x <= maxX && unit.y >= minY && unit.y <= maxY) {
                    ++count;
                }
            }
        }
        if ((comparison == 0 && count == expected) || (comparison == 1 && count != expected) || (comparison == 2 && count < expected) || (comparison == 3 && count > expected) || (comparison == 4 && count <= expected) || (comparison == 5 && count >= expected)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Same as countUnitsInRect over slots 64–159, which are read as Creature objects.
     */
    static int countBuildingsInRect(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short typeOperand = code[pc++];
        short teamOperand = code[pc++];
        short minXOperand = code[pc++];
        short minYOperand = code[pc++];
        short maxXOperand = code[pc++];
        short maxYOperand = code[pc++];
        short valueOperand = code[pc++];
        short comparison = code[pc++];
        int valueRef = ScriptRunner.resolve(slot, valueOperand);
        int type = ScriptRunner.resolve(slot, typeOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int minX = ScriptRunner.resolve(slot, minXOperand);
        int minY = ScriptRunner.resolve(slot, minYOperand);
        int maxX = ScriptRunner.resolve(slot, maxXOperand);
        int maxY = ScriptRunner.resolve(slot, maxYOperand);
        int expected = ScriptRunner.resolve(slot, valueRef);
        int count = 0;
        for (int k = 64; k < 160; k++) {
            if (World.slotUsed[k] == 1) {
                Creature building;
                // The type operand is matched against `buildingType` rather than `unitType`.
                if (((building = (Creature)World.units[k]).buildingType == type || type < 0) && (building.team == team || team < 0) && building.x >= minX && building.x <= maxX && building.y >= minY && building.y <= maxY) {
                    ++count;
                }
            }
        }
        if ((comparison == 0 && count == expected) || (comparison == 1 && count != expected) || (comparison == 2 && count < expected) || (comparison == 3 && count > expected) || (comparison == 4 && count <= expected) || (comparison == 5 && count >= expected)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Both the opcode word and the word after it are stepped over, so the x operand is at `pc +
     * 2`. The remaining six operands are resolved and passed to `init` in order, with a final 0.
     */
    static int spawnEffect(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        pc++;
        short xOperand = code[pc++];
        short yOperand = code[pc++];
        short spriteSetOperand = code[pc++];
        short animationOperand = code[pc++];
        short flagsOperand = code[pc++];
        short renderModeOperand = code[pc++];
        int x = ScriptRunner.resolve(slot, xOperand);
        int y = ScriptRunner.resolve(slot, yOperand);
        int spriteSet = ScriptRunner.resolve(slot, spriteSetOperand);
        int animation = ScriptRunner.resolve(slot, animationOperand);
        int flags = ScriptRunner.resolve(slot, flagsOperand);
        int renderMode = ScriptRunner.resolve(slot, renderModeOperand);
        Unit effect;
        // Spawns one kind-2 effect. Nothing happens if no slot is free.
        if ((effect = World.spawnUnit(2)) != null) {
            effect.init(x, y, spriteSet, animation, flags, renderMode, 0);
        }
        return pc;
    }

    /**
     * The flags operand is masked to 16 bits before resolving, so a word with the top bit set
     * reaches `resolve` as a positive value. For example, -32768 becomes 32768. The resolved flags
     * are ORed into `stateFlags` of every unit of the team, or of all units in slots 0–63 if the
     * team is negative.
     */
    static int addUnitFlags(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short teamOperand = code[pc++];
        int flagsOperand = (code[pc++] & 0xFFFF);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int flags = ScriptRunner.resolve(slot, flagsOperand);
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit;
                if ((unit = (GameUnit)World.units[k]).team == team || team < 0) {
                    unit.stateFlags |= flags;
                    // Bit 0x400 also deselects the unit; the typed path of `assignUnitsToGroup`
                    // skips units carrying it.
                    if ((flags & 0x400) != 0x0) {
                        unit.selected = false;
                    }
                    // Bit 0x4000 also clears the unit's current target.
                    if ((flags & 0x4000) != 0x0) {
                        unit.targetId = -1;
                    }
                }
            }
        }
        return pc;
    }

    /**
     * Clears the resolved bits from `stateFlags`, with the same 16-bit masking and team wildcard
     * as `addUnitFlags`. Removing bit 0x400 does not restore selection, and removing 0x4000 does
     * not restore the target.
     */
    static int removeUnitFlags(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short teamOperand = code[pc++];
        int flagsOperand = (code[pc++] & 0xFFFF);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int flags = ScriptRunner.resolve(slot, flagsOperand);
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit = (GameUnit)World.units[k];
                if (unit.team == team || team < 0) {
                    unit.stateFlags &= ~flags;
                }
            }
        }
        return pc;
    }

    /**
     * Operands are action, type and spawn id, then one word that is stepped over, then team, group
     * and count. The source object is found with kind 117. A count of 0 or below spawns nothing,
     * and so does a missing source. A group of 0 or below is passed as 0.
     */
    static int spawnUnitsAt(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short actionOperand = code[pc++];
        short typeOperand = code[pc++];
        short spawnIdOperand = code[pc++];
        pc++;
        short teamOperand = code[pc++];
        short groupOperand = code[pc++];
        short countOperand = code[pc++];
        int action = ScriptRunner.resolve(slot, actionOperand);
        int type = ScriptRunner.resolve(slot, typeOperand);
        int spawnId = ScriptRunner.resolve(slot, spawnIdOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int group = ScriptRunner.resolve(slot, groupOperand);
        int count = ScriptRunner.resolve(slot, countOperand);
        Unit source;
        if ((source = World.findUnit(117, spawnId)) != null) {
            // Spawns count units at the source's position, one per loop. The first failed spawn
            // ends the opcode, and no further units are tried.
            while (count > 0) {
                GameUnit unit;
                if (group > 0) {
                    unit = World.createUnit(type, source.x, source.y, team, 0, (byte)group);
                }
                else {
                    unit = World.createUnit(type, source.x, source.y, team, 0, (byte)0);
                }
                if (unit == null) {
                    return pc;
                }
                if (unit != null && action > 0) {
                    // A positive action is stored as the unit's action code, which
                    // `changeDeployState` later matches against its id.
                    unit.actionCode = action;
                }
                // Team-1 units spawned into a group add to that group's counter, keyed by group.
                if (unit.team == 1 && unit.ownerSlot > 0) {
                    ResourceManager.groupCounts[group][0]++;
                }
                --count;
            }
        }
        return pc;
    }

    /**
     * Takes no operands and only moves past the opcode word. It sets the pending reset, turns
     * autoplay off and gives every team-0 unit with `subState` 1 action 0 with target and
     * coordinates -1.
     */
    static int resetTurnState(int pc) {

        pc++;
        World.pendingReset = true;
        World.autoPlay = false;
        for (int k = 0; k < 64; k++) {
            GameUnit unit;
            if (World.slotUsed[k] == 1 && (unit = (GameUnit)World.units[k]).team == 0 && unit.subState == 1) {
                unit.setAction(0, -1, -1, -1);
            }
        }
        return pc;
    }

    /**
     * Takes no operands and sets a flag that nothing in this class reads.
     */
    static int requestEnd(int pc) {

        pc++;
        AiState.endRequested = true;
        return pc;
    }

    /**
     * Forwards six resolved operands to `PathFinder2.updateZone` in layout order: id, x, y, w, h
     * and type. The `resolve` calls run in that order because Java evaluates arguments left to
     * right.
     */
    static int updateZone(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short idOperand = code[pc++];
        short xOperand = code[pc++];
        short yOperand = code[pc++];
        short wOperand = code[pc++];
        short hOperand = code[pc++];
        short typeOperand = code[pc++];
        PathFinder2.updateZone(ScriptRunner.resolve(slot, idOperand), ScriptRunner.resolve(slot, xOperand), ScriptRunner.resolve(slot, yOperand), ScriptRunner.resolve(slot, wOperand), ScriptRunner.resolve(slot, hOperand), ScriptRunner.resolve(slot, typeOperand));
        return pc;
    }

    /**
     * Operands are id, deploy and lockGuard. Deploy 1 turns guard on, claims territory and
     * refreshes the area around the unit with radius argument 8. Any other deploy value only turns
     * guard off. If no type-11 or type-13 unit has the matching action code, nothing changes,
     * including `playerTech`.
     */
    static int changeDeployState(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short idOperand = code[pc++];
        short deployOperand = code[pc++];
        short lockGuardOperand = code[pc++];
        int id = ScriptRunner.resolve(slot, idOperand);
        int deploy = ScriptRunner.resolve(slot, deployOperand);
        int lockGuard = ScriptRunner.resolve(slot, lockGuardOperand);
        int k = 0;
        while (k < 64) {
            GameUnit unit;
            // Only unit types 11 and 13 are considered. Only the first one whose action code
            // equals id is changed, because both flag paths break.
            if (World.slotUsed[k] == 1 && (((GameUnit)World.units[k]).unitType == 11 || ((GameUnit)World.units[k]).unitType == 13)) {
                if ((unit = (GameUnit)World.units[k]).actionCode == id) {
                    if (deploy == 1) {
                        unit.setGuard(true);
                        unit.claimTerritory(true);
                        World.refreshArea(unit.x, unit.y, 8);
                    }
                    else {
                        unit.setGuard(false);
                    }
                    new StringBuffer().append("Crawler_ChangeDeployState(id=").append(id).append(",deploy=").append(deploy).append(")");
                    if (lockGuard == 1) {
                        // -2 is ~1: lockGuard 1 clears bit 0 of World.playerTech, any other sets it.
                        World.playerTech &= -2;
                        break;
                    }
                    World.playerTech |= 0x1;
                    break;
                }
            }
            ++k;
        }
        return pc;
    }

    /**
     * Operands are group and region. Team-0 units inside the region box with `stateFlags` bit 0x10
     * clear are ranked. Units with upgrade level 3 rank 1 and all others rank 2, and a lower rank
     * always wins. Within a rank, lower health wins, and the higher experience wins a tie. The
     * group is moved to the best unit. With no unit, it goes to the first kind-13 object in slots
     * 160–445 inside the box, and failing that to the box centre.
     */
    static int captureNearestPoi(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short groupOperand = code[pc++];
        short regionOperand = code[pc++];
        int group = ScriptRunner.resolve(slot, groupOperand);
        int region = ScriptRunner.resolve(slot, regionOperand);
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        // The map is split 3×3, with regions 1–9 numbered row by row from the top left. For
        // example, width 90 and region 5 span x 30–60. Any other region leaves a zero-sized box at
        // the origin.
        switch (region) {
            case 1: {
                minX = 0;
                minY = 0;
                maxX = TileMap.pixelWidth / 3;
                maxY = TileMap.pixelHeight / 3;
                break;
            }
            case 2: {
                minX = TileMap.pixelWidth / 3;
                minY = 0;
                maxX = (TileMap.pixelWidth << 1) / 3;
                maxY = TileMap.pixelHeight / 3;
                break;
            }
            case 3: {
                minX = (TileMap.pixelWidth << 1) / 3;
                minY = 0;
                maxX = TileMap.pixelWidth;
                maxY = TileMap.pixelHeight / 3;
                break;
            }
            case 4: {
                minX = 0;
                minY = TileMap.pixelHeight / 3;
                maxX = TileMap.pixelWidth / 3;
                maxY = (TileMap.pixelHeight << 1) / 3;
                break;
            }
            case 5: {
                minX = TileMap.pixelWidth / 3;
                minY = TileMap.pixelHeight / 3;
                maxX = (TileMap.pixelWidth << 1) / 3;
                maxY = (TileMap.pixelHeight << 1) / 3;
                break;
            }
            case 6: {
                minX = (TileMap.pixelWidth << 1) / 3;
                minY = TileMap.pixelHeight / 3;
                maxX = TileMap.pixelWidth;
                maxY = (TileMap.pixelHeight << 1) / 3;
                break;
            }
            case 7: {
                minX = 0;
                minY = (TileMap.pixelHeight << 1) / 3;
                maxX = TileMap.pixelWidth / 3;
                maxY = TileMap.pixelHeight;
                break;
            }
            case 8: {
                minX = TileMap.pixelWidth / 3;
                minY = (TileMap.pixelHeight << 1) / 3;
                maxX = (TileMap.pixelWidth << 1) / 3;
                maxY = TileMap.pixelHeight;
                break;
            }
            case 9: {
                minX = (TileMap.pixelWidth << 1) / 3;
                minY = (TileMap.pixelHeight << 1) / 3;
                maxX = TileMap.pixelWidth;
                maxY = TileMap.pixelHeight;
                break;
            }
        }
        // Integer division throughout. For example, width 90 and height 60 with region 5 give the
        // box 30–60 by 20–40, centred at (45, 30).
        final int centerX = (maxX + minX) / 2;
        final int centerY = (maxY + minY) / 2;
        int bestIndex = -1;
        // The starting score and tiebreak are never compared. The first qualifying unit always
        // enters through the `bestRank > 1` or `bestRank > 2` test and overwrites them.
        short bestScore = 10000;
        int bestTiebreak = -1;
        int bestRank = 9;
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1 && (((GameUnit)World.units[k]).stateFlags & 0x10) == 0 && ((GameUnit)World.units[k]).x >= minX && ((GameUnit)World.units[k]).x <= maxX && ((GameUnit)World.units[k]).y >= minY && ((GameUnit)World.units[k]).y <= maxY && ((GameUnit)World.units[k]).team == 0) {
                // Once a rank-1 unit is held, a rank-2 unit fails both tests and is ignored. A
                // later upgrade-level-3 unit still replaces a held rank-2 unit.
                if (((GameUnit)World.units[k]).upgradeLevel == 3 && ((bestRank == 1 && (bestScore == ((GameUnit)World.units[k]).health && bestTiebreak < ((GameUnit)World.units[k]).experience || bestScore > ((GameUnit)World.units[k]).health)) || bestRank > 1)) {
                    bestRank = 1;
                    bestIndex = k;
                    bestScore = ((GameUnit)World.units[k]).health;
                    bestTiebreak = ((GameUnit)World.units[k]).experience;
                }
                else if (bestRank > 2 || (bestRank == 2 && (bestScore == ((GameUnit)World.units[k]).health && bestTiebreak < ((GameUnit)World.units[k]).experience || bestScore > ((GameUnit)World.units[k]).health))) {
                    bestRank = 2;
                    bestIndex = k;
                    bestScore = ((GameUnit)World.units[k]).health;
                    bestTiebreak = ((GameUnit)World.units[k]).experience;
                }
            }
        }
        // A rank still at 9 means no unit qualified.
        if (bestRank > 2) {
            for (int k = 160; k < 446; k++) {
                if (World.slotUsed[k] == 1 && World.units[k].kind == 13 && World.units[k].x >= minX && World.units[k].x <= maxX && World.units[k].y >= minY && World.units[k].y <= maxY) {
                    bestIndex = k;
                    break;
                }
            }
            // `bestIndex` is still -1 here only if no kind-13 object was found, because no unit
            // set it.
            if (bestIndex != -1) {
                ResourceManager.moveUnitTo(group, -1, World.units[bestIndex].x, World.units[bestIndex].y, -1);
                new StringBuffer().append("CapturePOI(").append(group).append(",").append(region).append(") - No enemy units, so capturing node");
                return pc;
            }
            ResourceManager.moveUnitTo(group, -1, centerX, centerY, -1);
            new StringBuffer().append("CapturePOI(").append(group).append(",").append(region).append(") - Nothing found! Just going there!");
            return pc;
        }
        else {
            // The `else` branch is reached only when a unit set `bestIndex`, so the index is valid
            // here.
            ResourceManager.moveUnitTo(group, -1, World.units[bestIndex].x, World.units[bestIndex].y, -1);
            new StringBuffer().append("CapturePOI(").append(group).append(",").append(region).append(") - Enemies found! Attacking them!");
            return pc;
        }
    }

    /**
     * Asks `World.isTileOccupied` with the resolved x, y and team and writes its answer as 1 or 0.
     */
    static int checkRegionOccupied(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short xOperand = code[pc++];
        short yOperand = code[pc++];
        short teamOperand = code[pc++];
        if (World.isTileOccupied(ScriptRunner.resolve(slot, xOperand), ScriptRunner.resolve(slot, yOperand), ScriptRunner.resolve(slot, teamOperand))) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Looks up the unit with kind 5, as `removeBubble` does, but resolves the id first. An id with
     * no unit does nothing.
     */
    static int useUnitAbility(int slot, int script, int pc) {
        short[] code = ScriptRunner.scripts[script];
        pc++;
        short unitOperand = code[pc++];
        GameUnit unit;
        if ((unit = (GameUnit)World.findUnit(5, ScriptRunner.resolve(slot, unitOperand)))!= null) {
            unit.useAbility(false);
        }
        return pc;
    }

    /**
     * Sets or clears the first operand's bit of the auto flags depending on whether the second
     * is > 0.
     */
    static int setAutoFlag(int slot, int script, int pc) {
        short[] code = ScriptRunner.scripts[script];
        pc++;
        short bitOperand = code[pc++];
        short enableOperand = code[pc++];
        int bit = ScriptRunner.resolve(slot, bitOperand);
        if (ScriptRunner.resolve(slot, enableOperand) > 0) {
            // For example, bit 3 sets mask 8. Java uses only the low five bits of the shift count,
            // so bit 35 also sets mask 8.
            AiState.autoFlags |= 1 << bit;
        }
        else {
            AiState.autoFlags &= ~(1 << bit);
        }
        return pc;
    }

    /**
     * The raw operand word goes straight to `Camera2.shake` without resolving, which is why no
     * slot is taken.
     */
    static int shakeCamera(int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        Camera2.shake(code[pc++]);
        return pc;
    }

    /**
     * Counts only living units (health > 0) of the team in the group. Operand 4 is the raw
     * operator.
     */
    static int compareGroupCount(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short groupOperand = code[pc++];
        short teamOperand = code[pc++];
        short expectedOperand = code[pc++];
        short comparison = code[pc++];
        int group = ScriptRunner.resolve(slot, groupOperand);
        int team = ScriptRunner.resolve(slot, teamOperand);
        int expected = ScriptRunner.resolve(slot, expectedOperand);
        // Team and group must match exactly, with no negative wildcard, unlike most unit scans
        // here. The expected value is resolved only once.
        short count = 0;
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1 && ((GameUnit)World.units[k]).team == team && ((GameUnit)World.units[k]).ownerSlot == group && ((GameUnit)World.units[k]).health > 0) {
                ++count;
            }
        }
        if ((comparison == 0 && count == expected) || (comparison == 1 && count != expected) || (comparison == 2 && count < expected) || (comparison == 3 && count > expected) || (comparison == 4 && count <= expected)|| (comparison == 5 && count >= expected)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Operands are source, power, expected and operator. Source 0 reads
     * `AiState.powerTimers[power]`, which is set by `applyStanceChange`. Source 1 reads
     * `ResourceManager.resourceSlots[power]`. Any other source compares 0. The operator codes are
     * the same as in `compareUnitCount`.
     */
    static int comparePowerTimer(int slot, int script, int pc) {
        short[] code = ScriptRunner.scripts[script];
        pc++;
        short sourceOperand = code[pc++];
        short powerOperand = code[pc++];
        short expectedOperand = code[pc++];
        short comparison = code[pc++];
        int source = ScriptRunner.resolve(slot, sourceOperand);
        int power = ScriptRunner.resolve(slot, powerOperand);
        int expected = ScriptRunner.resolve(slot, expectedOperand);
        int value = 0;
        if (source == 0) {
            value = AiState.powerTimers[power];
        }
        else if (source == 1) {
            value = ResourceManager.resourceSlots[power];
        }
        if ((comparison == 0 && value == expected) || (comparison == 1 && value != expected) || (comparison == 2 && value < expected) || (comparison == 3 && value > expected) || (comparison == 4 && value <= expected) || (comparison == 5 && value >= expected)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }
}

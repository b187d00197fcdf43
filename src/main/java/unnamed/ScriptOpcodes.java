package unnamed;

public final class ScriptOpcodes implements Layout{
    /**
     * Block layout after the opcode: skip distance, count of condition ops, count of action ops,
     * then the ops themselves. Each condition writes its result to slots[slot][4]. The actions run
     * only if every condition left a value > 0.
     */
    static int branchAllOf(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        int p = pc + 1;
        short skip = code[p++];
        short count1 = code[p++];
        short count2 = code[p++];
        int ok = 1;
        for (int k = 0; k < count1; k++) {
            int next = ScriptRunner.execute(slot, script, p);
            // At the first failing condition, p is not advanced and the actions are skipped. The
            // method still returns pc + skip, so the whole block is jumped over either way.
            if (ScriptRunner.slots[slot][4] <= 0) {
                ok = 0;
                break;
            }
            p = next;
        }
        if (ok != 0) {
            for (int k = 0; k < count2; k++) {
                // A negative position from an action aborts the block and is passed up as -1.
                if ((p = ScriptRunner.execute(slot, script, p)) < 0) {
                    return -1;
                }
            }
        }
        return pc + skip;
    }

    /**
     * Same block layout as branchAllOf. Here any condition that leaves slots[slot][4] <= 0 ends
     * the block at once by returning pc + skip.
     */
    static int branchAnyOf(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        int p = pc + 1;
        short skip = code[p++];
        short count1 = code[p++];
        short count2 = code[p++];
        int ok = 0;
        for (int k = 0; k < count1; k++) {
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
        // Actions run only when every condition passed. An action returning a negative position
        // also yields pc + skip.
        for (int k = 0; k < count2; k++) {
            if ((p = ScriptRunner.execute(slot, script, p)) < 0) {
                ok = 1;
                break;
            }
        }
        if (ok != 0) {
            return pc + skip;
        }
        // When all conditions pass and all actions complete, the opcode's own position is returned
        // rather than the end of the block.
        return pc;
    }

    static int updateSelectionFlags(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit = (GameUnit)World.units[k];
                // A v3 greater than 0 selects matching units. Any other value deselects them.
                if ((v2 < 0 || v2 == unit.team) && (v1 < 0 || v1 == unit.unitType)) {
                    if (v3 > 0) {
                        unit.selected = true;
                        Pointer.active = true;
                    }
                    else {
                        unit.selected = false;
                    }
                    World.dirtyCount = 0;
                }
            }
        }
        // After a deselect, the pointer stays active only while at least one team-0 unit is still
        // selected.
        if (v3 <= 0) {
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

    static int assignUnitsToTarget(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        short o5 = code[pc++];
        short o6 = code[pc++];
        short o7 = code[pc++];
        short o8 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int v4 = ScriptRunner.resolve(slot, o4);
        int v5 = ScriptRunner.resolve(slot, o5);
        int v6 = ScriptRunner.resolve(slot, o6);
        int v7 = ScriptRunner.resolve(slot, o7);
        int v8;
        // A negative cap means no limit. 64 is the size of the unit slot range scanned below, so
        // the cap can never be hit.
        if ((v8 = ScriptRunner.resolve(slot, o8)) < 0) {
            v8 = 64;
        }
        int found = 0;
        Geometry.rect[0] = v2;
        Geometry.rect[1] = v3;
        Geometry.rect[2] = v4;
        Geometry.rect[3] = v5;
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit = (GameUnit)World.units[k];
                if (v1 >= 0) {
                    // When a type filter is given, units carrying state flag 0x400 are never
                    // claimed; without a type filter (the else branch) that flag is not checked.
                    if (unit.unitType == v1 && unit.team == v6 && Geometry.hasCell(Geometry.rect, ((Unit)unit).x, unit.y) && (unit.stateFlags & 0x400) == 0 && found < v8) {
                        // First pass only takes team-1 units that are not yet in a group (ownerSlot
                        // <= 0) and bumps the group's counter. Team-0 units are taken whatever
                        // their current group, and no counter is touched for them.
                        if (unit.team == 1 && unit.ownerSlot <= 0) {
                            ResourceManager.groupCounts[v7][0]++;
                            unit.ownerSlot = (byte)v7;
                            found++;
                        }
                        else if (unit.team == 0) {
                            unit.ownerSlot = (byte)v7;
                            found++;
                        }
                    }
                }
                else if (unit.team == v6 && Geometry.hasCell(Geometry.rect, ((Unit)unit).x, unit.y) && found < v8) {
                    if (unit.team == 1 && unit.ownerSlot <= 0) {
                        ResourceManager.groupCounts[v7][0]++;
                        unit.ownerSlot = (byte)v7;
                        found++;
                    }
                    else if (unit.team == 0) {
                        unit.ownerSlot = (byte)v7;
                        found++;
                    }
                }
            }
        }
        // Second pass runs only if the cap was not reached. It takes team-1 units already in
        // another group: it decrements the old group's counter (never below zero) and counts them
        // into group v7.
        if (found < v8) {
            for (int k = 0; k < 64; k++) {
                if (World.slotUsed[k] == 1) {
                    GameUnit unit = (GameUnit)World.units[k];
                    if (v1 >= 0) {
                        if (unit.unitType == v1 && unit.team == v6 && Geometry.hasCell(Geometry.rect, ((Unit)unit).x, unit.y) && (unit.stateFlags & 0x400) == 0 && found < v8 && unit.team == 1 && unit.ownerSlot != v7) {
                            if (unit.ownerSlot >= 0 && ResourceManager.groupCounts[unit.ownerSlot][0] > 0) {
                                ResourceManager.groupCounts[unit.ownerSlot][0]--;
                            }
                            ResourceManager.groupCounts[v7][0]++;
                            unit.ownerSlot = (byte)v7;
                            found++;
                        }
                    }
                    else if (unit.team == v6 && Geometry.hasCell(Geometry.rect, ((Unit)unit).x, unit.y) && found < v8 && unit.team == 1 && unit.ownerSlot != v7) {
                        if (unit.ownerSlot > 0 && ResourceManager.groupCounts[unit.ownerSlot][0] > 0) {
                            ResourceManager.groupCounts[unit.ownerSlot][0]--;
                        }
                        ResourceManager.groupCounts[v7][0]++;
                        unit.ownerSlot = (byte)v7;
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
    static int compareUnitStat(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        int v3 = ScriptRunner.resolve(slot, o3);
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        // The compare value is resolved twice: first o3, then the value o3 resolved to.
        int v4 = ScriptRunner.resolve(slot, v3);
        int count = 0;
        if (v1 >= 0) {
            count = World.countUnits(5, v1, v2);
        }
        else {
            for (int k = 0; k < 17; k++) {
                count += World.countUnits(5, k, v2);
            }
        }
        // comparison operator: 0 ==, 1 !=, 2 <, 3 >, 4 <=, 5 >=
        if ((o4 == 0 && count == v4) || (o4 == 1 && count != v4) || (o4 == 2 && count < v4) || (o4 == 3 && count > v4) || (o4 == 4 && count <= v4) || (o4 == 5 && count >= v4)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Same as compareUnitStat but reads World.countUnits kind 6. A negative type sums types 0–7.
     */
    static int compareCounterStat(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        int v3 = ScriptRunner.resolve(slot, o3);
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v4 = ScriptRunner.resolve(slot, v3);
        int count = 0;
        if (v1 >= 0) {
            count = World.countUnits(6, v1, v2);
        }
        else {
            for (int k = 0; k < 8; k++) {
                count += World.countUnits(6, k, v2);
            }
        }
        if ((o4 == 0 && count == v4) || (o4 == 1 && count != v4) || (o4 == 2 && count < v4) || (o4 == 3 && count > v4) || (o4 == 4 && count <= v4) || (o4 == 5 && count >= v4)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    static int issueMoveOrder(int slot, int pc) {

        short[] code = ScriptRunner.scripts[slot];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        World.attachBubble(1, code[pc++], o1, 33, o2);
        return pc;
    }

    static int removeUnitReference(int slot, int pc) {

        short[] code = ScriptRunner.scripts[slot];
        pc++;
        short o1 = code[pc++];
        GameUnit unit;
        if ((unit = (GameUnit)(World.findUnit(5, o1))) != null) {
            World.removeUnit(unit.attachedUnit);
            unit.attachedUnit = null;
        }
        return pc;
    }

    /**
     * Tutorial slots are 8 entries. An entry matches when [0] is 1 and [2] equals the resolved id.
     * This writes 1 if any entry matches.
     */
    static int checkGroupActive(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int found = 0;
        for (int k = 0; k < 8; k++) {
            if (TutorialManager.slots[k][0] == 1 && TutorialManager.slots[k][2] == v1) {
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
     * v1 3 with v2 31 switches the level mode and the first lane's orders. v1 3 with another v2
     * sets the order of the lane holding v2. Any other v1 enables (v3 > 0) or disables the pair
     * (v1, v2).
     */
    static int applyStanceChange(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int v4 = ScriptRunner.resolve(slot, o4);
        if (v1 == 3) {
            if (v2 == 31) {
                switch (v3) {
                    case 0: {
                        World.stanceMode = 0;
                        AiState.grid[0][0] = -3;
                        AiState.grid[0][1] = -3;
                        break;
                    }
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
                // Lanes are 6 rows of 2 for the current team. Only the first lane holding v2 is
                // changed, and the opcode returns right away.
                for (int row = 0; row < 6; ++row) {
                    for (int col = 0; col < 2; ++col) {
                        if (AiState.lanes[World.sideA][row][col] == v2) {
                            if (v3 == 0) {
                                AiState.grid[row][col] = -3;
                            }
                            else if (v3 == 1) {
                                AiState.grid[row][col] = -2;
                            }
                            else if (v3 == 4) {
                                // Code 4 also sets bit v2 in World.playerTech. Other v3 codes match the
                                // lane but leave it unchanged.
                                AiState.grid[row][col] = -1;
                                World.playerTech |= 1 << v2;
                            }
                            return pc;
                        }
                    }
                }
            }
        }
        else if (v3 > 0) {
            AiState.enable(v1, v2);
            if (v1 == 1) {
                // A timer of -1 means the level's limit times 14. For example, limit 5 gives 70.
                if (v4 == -1) {
                    AiState.powerTimers[v2] = 14 * World.powerParam(v2, 0);
                }
                else {
                    AiState.powerTimers[v2] = v4;
                }
            }
        }
        else {
            AiState.disable(v1, v2);
        }
        return pc;
    }

    /**
     * Rule records are 19 values apart. The key is at +4 and the value at +5. The result stays 0
     * when no record has the key.
     */
    static int checkListEntry(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int idx = 0;
        ScriptRunner.slots[slot][4] = 0;
        int k = 0;
        while (k < ObjectTable2.ruleCount) {
            if (ObjectTable2.ruleData[idx + 4] != v1) {
                idx += 19;
                ++k;
            }
            else {
                if (v2 == ObjectTable2.ruleData[idx + 5]) {
                    ScriptRunner.slots[slot][4] = 1;
                    break;
                }
                break;
            }
        }
        return pc;
    }

    /**
     * The inverse of checkGroupActive: writes 1 only when no active tutorial slot carries the id.
     */
    static int checkGroupInactive(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        int v1 = ScriptRunner.resolve(slot, code[pc++]);
        int found = 0;
        for (int k = 0; k < 8; k++) {
            if (TutorialManager.slots[k][0] == 1 && TutorialManager.slots[k][2] == v1) {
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
     * Only the first record whose key matches is updated. If the key is missing, nothing changes.
     */
    static int setListValue(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int idx = 0;
        for (int k = 0; k < ObjectTable2.ruleCount; k++) {
            if (ObjectTable2.ruleData[idx + 4] == v1) {
                ObjectTable2.ruleData[idx + 5] = v2;
                break;
            }
            idx += 19;
        }
        return pc;
    }

    static int applyTargetOrder(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        short o5 = code[pc++];
        short o6 = code[pc++];
        short o7 = code[pc++];
        short o8 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int v4 = ScriptRunner.resolve(slot, o4);
        int v5 = ScriptRunner.resolve(slot, o5);
        int v6 = ScriptRunner.resolve(slot, o6);
        int v7 = ScriptRunner.resolve(slot, o7);
        int v8 = ScriptRunner.resolve(slot, o8);
        // The opposing team flips 0 and 1. A negative team wildcard (-1) gives (-1 + 1) % 2 = 0.
        int enemyTeam = (v2 + 1) % 2;
        // Order 3 with no target, or order 9 with a missing coordinate, needs a target picked
        // here.
        if ((v4 == 3 && v5 == -1) || (v4 == 9 && (v6 == -1 || v7 == -1))) {
            // When the roll is below v8, no unit search is made and the enemy base is used
            // directly.
            if (Geometry.random(100) >= v8) {
                int k = 0;
                // The scan starts at a random slot and wraps, so each of the 64 slots is visited
                // once. For example, start 60 and k 5 give slot 1.
                for (int start = Geometry.random(64); k < 64; ++k) {
                    final int idx = (start + k) % 64;
                    if (World.slotUsed[idx] != 1) {
                        continue;
                    }
                    final GameUnit unit = (GameUnit) World.units[idx];
                    // Dead units and unit types 7 and 11–14 are never picked. With a team given,
                    // only units of the opposing team are picked.
                    if ((v2 >= 0 && unit.team != enemyTeam) || unit.health <= 0 || (unit.unitType >= 11 && unit.unitType <= 14) || unit.unitType == 7) {
                        continue;
                    }
                    v5 = unit.handle();
                    if (v4 == 9) {
                        v6 = ((Unit)unit).x;
                        v7 = unit.y;
                    }
                    break;
                }
                // If the scan found nothing (v5 is still -1), the enemy base becomes the target.
                if (v5 == -1) {
                    v5 = World.leaders[enemyTeam].handle();
                    if (v4 == 9) {
                        v6 = ((Unit)World.leaders[enemyTeam]).x;
                        v7 = World.leaders[enemyTeam].y;
                    }
                }
            }
            else {
                v5 = World.leaders[enemyTeam].handle();
                if (v4 == 9) {
                    v6 = ((Unit)World.leaders[enemyTeam]).x;
                    v7 = World.leaders[enemyTeam].y;
                }
            }
        }
        else if (v4 != 8) {
            Unit target;
            if ((target = World.findUnit(-1, v5)) != null) {
                v5 = target.handle();
                if (v6 <= 0) {
                    v6 = target.x;
                }
                if (v7 <= 0) {
                    v7 = target.y;
                }
            }
            else {
                v5 = -1;
            }
        }
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit = (GameUnit)World.units[k];
                // A group <= 0, a negative team or a negative type acts as a wildcard for that
                // filter.
                if ((v1 <= 0 || unit.ownerSlot == v1) && (v2 < 0 || unit.team == v2) && (v3 < 0 || unit.unitType == v3)) {
                    unit.setAction(v4, v5, v6, v7);
                }
            }
        }
        return pc;
    }

    /**
     * Operands: type, team, x min, y min, x max, y max, the operand holding the compare value, and
     * the raw operator. Bounds are inclusive, and a negative type or team matches any.
     */
    static int countUnitsInRect(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        short o5 = code[pc++];
        short o6 = code[pc++];
        short o7 = code[pc++];
        short o8 = code[pc++];
        int v6 = ScriptRunner.resolve(slot, o7);
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int v4 = ScriptRunner.resolve(slot, o4);
        int v5 = ScriptRunner.resolve(slot, o5);
        int v7 = ScriptRunner.resolve(slot, o6);
        // As in compareUnitStat, the compare value is resolved a second time.
        int v8 = ScriptRunner.resolve(slot, v6);
        int count = 0;
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit;
                if (((unit = (GameUnit)World.units[k]).unitType == v1 || v1 < 0) && (unit.team == v2 || v2 < 0) && ((Unit)unit).x >= v3 && ((Unit)unit).x <= v5 && unit.y >= v4 && unit.y <= v7) {
                    ++count;
                }
            }
        }
        if ((o8 == 0 && count == v8) || (o8 == 1 && count != v8) || (o8 == 2 && count < v8) || (o8 == 3 && count > v8) || (o8 == 4 && count <= v8) || (o8 == 5 && count >= v8)) {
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
    static int countStructuresInRect(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        short o5 = code[pc++];
        short o6 = code[pc++];
        short o7 = code[pc++];
        short o8 = code[pc++];
        int v7 = ScriptRunner.resolve(slot, o7);
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int v4 = ScriptRunner.resolve(slot, o4);
        int v5 = ScriptRunner.resolve(slot, o5);
        int v6 = ScriptRunner.resolve(slot, o6);
        int v8 = ScriptRunner.resolve(slot, v7);
        int count = 0;
        for (int k = 64; k < 160; k++) {
            if (World.slotUsed[k] == 1) {
                Creature proj;
                if (((proj = (Creature)World.units[k]).buildingType == v1 || v1 < 0) && (proj.team == v2 || v2 < 0) && ((Unit)proj).x >= v3 && ((Unit)proj).x <= v5 && proj.y >= v4 && proj.y <= v6) {
                    ++count;
                }
            }
        }
        if ((o8 == 0 && count == v8) || (o8 == 1 && count != v8) || (o8 == 2 && count < v8) || (o8 == 3 && count > v8) || (o8 == 4 && count <= v8) || (o8 == 5 && count >= v8)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    static int queueAttackMove(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        // One operand word is skipped unread.
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        short o5 = code[pc++];
        short o6 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int v4 = ScriptRunner.resolve(slot, o4);
        int v5 = ScriptRunner.resolve(slot, o5);
        int v6 = ScriptRunner.resolve(slot, o6);
        Unit first;
        // Spawns one kind-2 effect. Nothing happens if no slot is free.
        if ((first = World.spawnUnit(2)) != null) {
            first.init(v1, v2, v3, v4, v5, v6, 0);
        }
        return pc;
    }

    static int addUnitFlags(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        // Masking to 16 bits keeps a flag word with the top bit set, such as 0x8000, from turning
        // negative.
        int o2 = (code[pc++] & 0xFFFF);
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit;
                if ((unit = (GameUnit)World.units[k]).team == v1 || v1 < 0) {
                    unit.stateFlags |= v2;
                    // Flag 0x400 also deselects the unit, and flag 0x4000 also clears its order
                    // target.
                    if ((v2 & 0x400) != 0x0) {
                        unit.selected = false;
                    }
                    if ((v2 & 0x4000) != 0x0) {
                        unit.targetId = -1;
                    }
                }
            }
        }
        return pc;
    }

    /**
     * Clears the bits only; unlike addUnitFlags, nothing else is reset.
     */
    static int removeUnitFlags(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        int o2 = (code[pc++] & 0xFFFF);
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1) {
                GameUnit unit = (GameUnit)World.units[k];
                Unit base = unit;
                if (unit.team == v1 || v1 < 0) {
                    base.stateFlags &= ~v2;
                }
            }
        }
        return pc;
    }

    static int spawnUnitsAt(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        // The fourth operand word is skipped unread.
        pc++;
        short o4 = code[pc++];
        short o5 = code[pc++];
        short o6 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int v4 = ScriptRunner.resolve(slot, o4);
        int v5 = ScriptRunner.resolve(slot, o5);
        int v6 = ScriptRunner.resolve(slot, o6);
        Unit source;
        if ((source = World.findUnit(117, v3)) != null) {
            // Spawns v6 units at the source's position, one per loop. The first failed spawn ends
            // the opcode, and no further units are tried.
            while (v6 > 0) {
                GameUnit unit;
                if (v5 > 0) {
                    unit = World.createUnit(v2, source.x, source.y, v4, 0, (byte)v5);
                }
                else {
                    unit = World.createUnit(v2, source.x, source.y, v4, 0, (byte)0);
                }
                if (unit == null) {
                    return pc;
                }
                if (unit != null && v1 > 0) {
                    ((Unit)unit).actionCode = v1;
                }
                // Team-1 units spawned into a group add to that group's counter, keyed by v5.
                if (unit.team == 1 && unit.ownerSlot > 0) {
                    ResourceManager.groupCounts[v5][0]++;
                }
                --v6;
            }
        }
        return pc;
    }

    /**
     * Team-0 units in subState 1 are given order 0 with no target or position.
     */
    static int resetTurnState(int pc) {

        pc++;
        World.pendingReset = true;
        World.autoPlay = false;
        for (int k = 0; k < 64; k++) {
            GameUnit unit;
            if (World.slotUsed[k] == 1 && (unit = (GameUnit)World.units[k]).team == 0 && ((Unit)unit).subState == 1) {
                unit.setAction(0, -1, -1, -1);
            }
        }
        return pc;
    }

    static int enableAutoBuild(int pc) {

        pc++;
        AiState.endRequested = true;
        return pc;
    }

    static int drawMinimapBox(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        short o5 = code[pc++];
        short o6 = code[pc++];
        PathFinder2.updateZone(ScriptRunner.resolve(slot, o1), ScriptRunner.resolve(slot, o2), ScriptRunner.resolve(slot, o3), ScriptRunner.resolve(slot, o4), ScriptRunner.resolve(slot, o5), ScriptRunner.resolve(slot, o6));
        return pc;
    }

    static int changeDeployState(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int k = 0;
        while (k < 64) {
            GameUnit unit;
            // Only unit types 11 and 13 are considered. Only the first one whose action code
            // equals v1 is changed, because both flag paths break.
            if (World.slotUsed[k] == 1 && (((GameUnit)World.units[k]).unitType == 11 || ((GameUnit)World.units[k]).unitType == 13)) {
                if (((Unit)(unit = (GameUnit)World.units[k])).actionCode == v1) {
                    if (v2 == 1) {
                        unit.setGuard(true);
                        unit.claimTerritory(true);
                        World.refreshArea(((Unit)unit).x, unit.y, 8);
                    }
                    else {
                        unit.setGuard(false);
                    }
                    new StringBuffer().append("Crawler_ChangeDeployState(id=").append(v1).append(",deploy=").append(v2).append(")");
                    if (v3 == 1) {
                        // -2 is ~1, so v3 1 clears bit 0 of World.playerTech. Any other v3 sets it.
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

    static int captureNearestPoi(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int unitId = v1;
        int minX = 0;
        int minY = 0;
        int maxX = 0;
        int maxY = 0;
        // The map is split 3×3, with regions 1–9 numbered row by row from the top left. For
        // example, width 90 and region 5 span x 30–60. Any other v2 leaves a zero-sized box at the
        // origin.
        switch (v2) {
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
        final int centerX = (maxX + minX) / 2;
        final int centerY = (maxY + minY) / 2;
        int bestIndex = -1;
        short bestScore = 10000;
        int bestTiebreak = -1;
        int bestRank = 9;
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1 && (((GameUnit)World.units[k]).stateFlags & 0x10) == 0 && ((GameUnit)World.units[k]).x >= minX && ((GameUnit)World.units[k]).x <= maxX && ((GameUnit)World.units[k]).y >= minY && ((GameUnit)World.units[k]).y <= maxY && ((GameUnit)World.units[k]).team == 0) {
                // Team-0 units with priority 3 are ranked first. Among those, lower health wins,
                // and equal health goes to higher experience. Units with state flag 0x10 are
                // skipped.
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
        // With no team-0 unit in the box, the first kind-13 object in slots 160–445 inside the box
        // is the destination. Failing that, the box centre is used.
        if (bestRank > 2) {
            for (int k = 160; k < 446; k++) {
                if (World.slotUsed[k] == 1 && ((Unit)World.units[k]).kind == 13 && ((Unit)World.units[k]).x >= minX && ((Unit)World.units[k]).x <= maxX && (World.units[k]).y >= minY && (World.units[k]).y <= maxY) {
                    bestIndex = k;
                    break;
                }
            }
            if (bestIndex != -1) {
                ResourceManager.moveUnitTo(unitId, -1, ((Unit)World.units[bestIndex]).x, (World.units[bestIndex]).y, -1);
                new StringBuffer().append("CapturePOI(").append(unitId).append(",").append(v2).append(") - No enemy units, so capturing node");
                return pc;
            }
            ResourceManager.moveUnitTo(unitId, -1, centerX, centerY, -1);
            new StringBuffer().append("CapturePOI(").append(unitId).append(",").append(v2).append(") - Nothing found! Just going there!");
            return pc;
        }
        else {
            ResourceManager.moveUnitTo(unitId, -1, ((Unit)World.units[bestIndex]).x, (World.units[bestIndex]).y, -1);
            new StringBuffer().append("CapturePOI(").append(unitId).append(",").append(v2).append(") - Enemies found! Attacking them!");
            return pc;
        }
    }

    static int checkRegionOccupied(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        if (World.isTileOccupied(ScriptRunner.resolve(slot, o1), ScriptRunner.resolve(slot, o2), ScriptRunner.resolve(slot, o3))) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    static int cancelUnitOrder(int slot, int script, int pc) {
        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        GameUnit unit;
        if ((unit = (GameUnit)World.findUnit(5, ScriptRunner.resolve(slot, o1)))!= null) {
            unit.useAbility(false);
        }
        return pc;
    }

    /**
     * Sets or clears bit v1 of the auto flags depending on whether the second operand is > 0.
     */
    static int setAutoFlag(int slot, int script, int pc) {
        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        if (ScriptRunner.resolve(slot, o2) > 0) {
            AiState.autoFlags |= 1 << v1;
        }
        else {
            AiState.autoFlags &= ~(1 << v1);
        }
        return pc;
    }

    static int playSound(int slot, int pc) {

        short[] code = ScriptRunner.scripts[slot];
        pc++;
        Camera2.shake(code[pc++]);
        return pc;
    }

    /**
     * Counts only living units (health > 0) of team v2 in group v1. Operand 4 is the raw operator.
     */
    static int countUnitsOfKind(int slot, int script, int pc) {

        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        short count = 0;
        for (int k = 0; k < 64; k++) {
            if (World.slotUsed[k] == 1 && ((GameUnit)World.units[k]).team == v2 && ((GameUnit)World.units[k]).ownerSlot == v1 && ((GameUnit)World.units[k]).health > 0) {
                ++count;
            }
        }
        if ((o4 == 0 && count == v3) || (o4 == 1 && count != v3) || (o4 == 2 && count < v3) || (o4 == 3 && count > v3) || (o4 == 4 && count <= v3)|| (o4 == 5 && count >= v3)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }

    /**
     * Source 0 reads a timer and source 1 reads a resource. Any other source compares 0.
     */
    static int compareResourceValue(int slot, int script, int pc) {
        short[] code = ScriptRunner.scripts[script];
        pc++;
        short o1 = code[pc++];
        short o2 = code[pc++];
        short o3 = code[pc++];
        short o4 = code[pc++];
        int v1 = ScriptRunner.resolve(slot, o1);
        int v2 = ScriptRunner.resolve(slot, o2);
        int v3 = ScriptRunner.resolve(slot, o3);
        int value = 0;
        if (v1 == 0) {
            value = AiState.powerTimers[v2];
        }
        else if (v1 == 1) {
            value = ResourceManager.resourceSlots[v2];
        }
        if ((o4 == 0 && value == v3) || (o4 == 1 && value != v3) || (o4 == 2 && value < v3) || (o4 == 3 && value > v3) || (o4 == 4 && value <= v3) || (o4 == 5 && value >= v3)) {
            ScriptRunner.slots[slot][4] = 1;
        }
        else {
            ScriptRunner.slots[slot][4] = 0;
        }
        return pc;
    }
}

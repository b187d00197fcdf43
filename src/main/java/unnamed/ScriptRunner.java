/*
 * Runs level scripts as a small interpreter over arrays of 16-bit words. setup reads the level's
 * first and last script chunk ids and creates 32 execution slots plus 256 shared variables,
 * loadScripts reads each chunk into a word array closed by -1, and allocate binds a loaded script
 * to the first inactive slot with four starting register values. Each updateAll call advances
 * every active slot by one instruction through advance and execute, which returns the next program
 * counter. Operands 15000..15003 name the slot's registers through resolve, and compare opcodes
 * leave 1 or 0 in the slot's condition word. setup with a real level id must run before the other
 * methods, since it creates the arrays they index.
 */
package unnamed;

import java.io.IOException;

public final class ScriptRunner implements Layout {
	/**
	 * Loaded scripts in load order, at most 32. Word 0 of each holds the script id that findScript
	 * matches, execution starts at word 1, and the last word is the -1 terminator added by
	 * loadScripts.
	 */
	static short[][] scripts;
	// Per slot: [0] script id, [1] script index, [2] active flag, [3] program counter,
	// [4] condition/counter, [5..8] registers addressed by operands 15000..15003.
	static short[][] slots;
	/**
	 * 256 variables shared by all slots, read and written by opcodes 45 to 47 at a resolved index;
	 * an index outside 0..255 throws.
	 */
	static short[] vars;
	/**
	 * First chunk id to load, taken from level data field 13 by setup.
	 */
	private static int startId;
	/**
	 * Last chunk id to load, inclusive; -1 makes loadScripts load nothing.
	 */
	private static int endId;

	/**
	 * levelId -1 sets endId to -1 so loadScripts loads nothing. It leaves slots, scripts and vars
	 * untouched.
	 */
	public static void setup(int levelId) {
		if (levelId == -1) {
			startId = 0;
			endId = -1;
		} else {
			// Fields 13 and 14 of the level data bound the inclusive chunk range, so for example
			// 40 and 42 load three scripts.
			startId = World.levelData(levelId, 13);
			endId = World.levelData(levelId, 14);
			// Nine words per slot as laid out above; fresh arrays drop any slots and scripts left
			// from the previous level.
			slots = new short[32][9];
			scripts = new short[32][];

			// Every slot starts inactive with script id -1, so updateAll skips it until
			// allocateSlot binds it.
			for (int i = 0; i < 32; ++i) {
				slots[i][2] = 0;
				slots[i][0] = -1;
			}

			// The shared variables start at zero for each new level.
			vars = new short[256];
		}

	}

	/**
	 * Deactivates every slot but keeps the slot arrays, the loaded scripts and the shared
	 * variables, so scripts can be allocated again without reloading.
	 */
	public static void clear() {
		// The null checks let clear run before any setup, while slots is still null.
		if (slots != null) {
			for (int i = 0; i < 32; ++i) {
				if (slots[i] != null) {
					slots[i][2] = 0;
					slots[i][0] = -1;
				}
			}
		}
		// Only a hint to the Java runtime to collect garbage.
		System.gc();
	}

	/**
	 * Reads chunks startId..endId into scripts[0], scripts[1] and so on, in order. The range must
	 * span at most 32 chunks because scripts has 32 entries. levelId -1, or either bound at -1,
	 * leaves scripts unchanged.
	 */
	public static void loadScripts(int levelId) {
		if (levelId != -1) {
			if (endId != -1 && startId != -1) {
				// count is one less than the number of chunks, which is why the loop uses <=;
				// startId 40 and endId 42 give count 2 and three iterations.
				int count = endId - startId;
				int chunkId = startId;

				for (int i = 0; i <= count; ++i) {
					try {
						DataReader reader;
						// Two bytes per word, so the byte count from available() is halved; 10
						// bytes give 5 words, and an odd trailing byte is not read.
						int length = (reader = new DataReader(chunkId)).available() >> 1;
						// One extra word holds the terminator that advance stops on.
						short[] code = scripts[i] = new short[length + 1];

						for (int j = 0; j < length; ++j)
							code[j] = reader.readShort();

						// terminator marking the end of the script
						code[length] = -1;
						reader.close();
						System.gc();
						// Chunk ids and script indices advance together, so scripts[i] comes from
						// chunk startId + i while every read succeeds.
						++chunkId;
					} catch (IOException e) {
					}
				}

				// The reader cache is dropped only after every chunk has been read.
				DataReader.releaseCache();
				System.gc();
			}
		}
	}

	/**
	 * Deactivates every slot running the given script id, which can include the slot that issued
	 * opcode 48. That slot then stops too, since updateAll only advances slots whose active flag
	 * is 1.
	 */
	private static void invalidateByScript(int scriptId) {
		if (slots != null) {
			for (int i = 0; i < 32; ++i) {
				if (slots[i][0] == scriptId)
					resetSlot(i);
			}
		}

	}

	/**
	 * Clears only the script id and the active flag; pc, the condition word and the registers keep
	 * stale values until allocateSlot overwrites all nine words.
	 */
	private static void resetSlot(int slot) {
		if (slots != null) {
			slots[slot][2] = 0;
			slots[slot][0] = -1;
		}

	}

	/**
	 * Starts the script whose id is scriptId. A negative id returns -1 without scanning. An id not
	 * found among loaded scripts gives scriptIndex -1, so allocateSlot writes nothing but still
	 * reports the first free slot.
	 */
	public static int allocate(int scriptId, int reg0, int reg1, int reg2,
			int reg3) {
		return scriptId < 0 ? -1 : allocateSlot(scriptId, findScript(scriptId), reg0,
				reg1, reg2, reg3);
	}

	/**
	 * Binds the first slot whose active flag is 0; with all 32 active, free stays -1 and nothing
	 * is written. The four register values are narrowed to short, so 40000 is stored as -25536.
	 */
	public static int allocateSlot(int scriptId, int scriptIndex, int reg0, int reg1,
			int reg2, int reg3) {
		int free = -1;
		int i = 0;

		// Each pass either skips an active slot or falls through to the return, so the loop ends
		// at the first inactive slot or when i reaches 32.
		while (true) {
			if (i < 32) {
				if (slots[i][2] != 0) {
					++i;
					continue;
				}

				free = i;
			}

			if (free >= 0 && scriptIndex >= 0) {
				slots[free][0] = (short) scriptId;
				slots[free][1] = (short) scriptIndex;
				slots[free][2] = 1;
				// Execution begins at word 1 because word 0 of every script is its id.
				slots[free][3] = (short) 1;
				// A zero condition word also tells opcode 40 that no wait is in progress.
				slots[free][4] = (short) 0;
				slots[free][5] = (short) reg0;
				slots[free][6] = (short) reg1;
				slots[free][7] = (short) reg2;
				slots[free][8] = (short) reg3;
			}

			return free;
		}
	}

	/**
	 * Runs the one instruction at pc of scripts[script] for the given slot and returns where the
	 * slot continues: past the instruction's operands normally, pc itself to run the same
	 * instruction again on the next update, or -1 to end the script on the next advance. Operand
	 * counts are fixed per opcode, so a script encoded with a different count makes every later
	 * opcode read from the wrong word. An unknown opcode returns pc unchanged, so the slot repeats
	 * it on every update.
	 */
	static int execute(int slot, int script, int pc) {
		switch (scripts[script][pc]) {
			// Block: word 1 is the block's total length in words counted from this opcode, and
			// word 2 the number of nested instructions, which all run within this one update. A
			// nested instruction that returns its own pc runs again and uses up one of the count,
			// and a negative result stops the loop early. The result is always pc + length, so a
			// block at pc 10 with length 9 continues at 19 even if it stopped early.
			case 0: {
				short[] code = scripts[script];
				int next = pc + 1;
				short length = code[next++];
				short count = code[next++];
				new StringBuffer().append("No of instructions: ").append(count);

				for (int i = 0; i < count; ++i) {
					if ((next = execute(slot, script, next)) < 0)
						break;
				}

				return pc + length;
			}
			case 1:
				return ScriptOpcodes.branchAllOf(slot, script, pc);
			case 2:
				return ScriptOpcodes.branchAnyOf(slot, script, pc);
			// The unit operand is taken literally, not through resolve, so a register number is
			// not accepted for it; only the animation is resolved.
			case 10: {
				short[] code = scripts[script];
				++pc;
				short unitId = code[pc++];
				int animation = resolve(slot, code[pc++]);
				World.findUnit(-1, unitId).setAnimation(animation);
				return pc;
			}
			// Sets the frame and zeroes the frame tick count, restarting the count for that frame.
			case 11: {
				short[] code = scripts[script];
				++pc;
				short unitId = code[pc++];
				int frame = resolve(slot, code[pc++]);
				Unit unit = World.findUnit(-1, unitId);
				unit.frame = frame;
				unit.frameTicks = 0;
				return pc;
			}
			// Moves the unit; all three operands go through resolve.
			case 12: {
				short[] code = scripts[script];
				++pc;
				int unitId = resolve(slot, code[pc++]);
				int x = resolve(slot, code[pc++]);
				int y = resolve(slot, code[pc++]);
				World.findUnit(-1, unitId).setPosition(x, y);
				return pc;
			}
			// The instruction has three or four operand words: the target word is present only
			// when the raw unit operand is negative. With a non-negative unit operand the target
			// stays -1, resolves to -1, and targetX is left alone.
			case 13: {
				short[] code = scripts[script];
				++pc;
				short actionOperand = code[pc++];
				short unitOperand = code[pc++];
				short targetOperand = -1;
				if (unitOperand < 0) {
					targetOperand = code[pc++];
				}

				int action = resolve(slot, actionOperand);
				int unitId = resolve(slot, unitOperand);
				int target = resolve(slot, targetOperand);

				Unit unit;
				// A negative unit id selects the unit returned by World.unitAt(2) instead of the
				// one at that id.
				if (unitId >= 0) {
					unit = World.unitAt(unitId);
				} else {
					unit = World.unitAt(2);
				}

				if (unit != null) {
					if (target >= 0) {
						unit.targetX = target;
					}

					if (action >= 0) {
						unit.actionCode = action;
					}

					// For that fallback unit only, render mode becomes 4 and bits 512 and 2048 of
					// the state flags are cleared, since -513 and -2049 are their complements.
					if (unitId < 0) {
						unit.renderMode = 4;
						unit.stateFlags &= -513;
						unit.stateFlags &= -2049;
					}
				}

				return pc;
			}
			// Removes the unit from the world, first undoing its share of the team and type counts
			// for kinds 5 and 6; units of other kinds are only removed.
			case 14: {
				short[] code = scripts[script];
				++pc;
				Unit unit = World.findUnit(-1, resolve(slot, code[pc++]));
				if (unit != null) {
					switch (unit.kind) {
						case 5: {
							GameUnit gameUnit = (GameUnit) unit;
							// Sub-state 4 means the unit was already unregistered, and states 3
							// and 4 are already excluded from the team counts. Skipping those
							// prevents counting the same unit twice.
							if (gameUnit.subState != 4) {
								World.removeCount(5, gameUnit.unitType, gameUnit.team);
							}

							if (gameUnit.subState != 4 && gameUnit.subState != 3) {
								if (gameUnit.team == 0) {
									--World.playerUnits;
								}

								if (gameUnit.team == 1) {
									--World.enemyUnits;
								}
							}

							// Health is zeroed before the rule counters are updated at the unit's
							// position.
							gameUnit.health = 0;
							ObjectTable2.updateRuleCounters(gameUnit, gameUnit.x, gameUnit.y);
							break;
						}
						case 6: {
							Creature creature = (Creature) unit;
							World.removeCount(6, creature.buildingType, creature.team);
							if (creature.team == 0) {
								--World.playerBuildings;
							}

							if (creature.team == 1) {
								--World.enemyBuildings;
							}

							creature.health = 0;
							break;
						}
						default:
							break;
					}

					World.removeUnit(unit);
				}

				return pc;
			}
			// Only the first operand is used; the three after it are skipped so pc still lands on
			// the next instruction.
			case 15: {
				short[] code = scripts[script];
				++pc;
				int unitId = resolve(slot, code[pc++]);
				++pc;
				++pc;
				++pc;
				Unit unit = World.findUnit(-1, unitId);
				if (unit != null) {
					Camera2.follow(unit.handle());
				}

				return pc;
			}
			// Centres the view on x,y and clamps its top-left corner to the map. For a
			// 240-pixel-wide view, x 50 gives left -70, clamped to 0. Mode 0 hands the corner to
			// Camera2.centerOn; any other mode writes the scroll position directly.
			case 16: {
				short[] code = scripts[script];
				++pc;
				int x = resolve(slot, code[pc++]);
				int y = resolve(slot, code[pc++]);
				int mode = resolve(slot, code[pc++]);
				int left = x - (Config.viewWidth >> 1);
				int top = y - (Config.viewHeight >> 1);
				if (left < 0) {
					left = 0;
				}

				if (left > TileMap.pixelWidth - Config.viewWidth) {
					left = TileMap.pixelWidth - Config.viewWidth;
				}

				if (top < 0) {
					top = 0;
				}

				if (top > TileMap.pixelHeight - Config.viewHeight) {
					top = TileMap.pixelHeight - Config.viewHeight;
				}

				if (mode == 0) {
					Camera2.centerOn(left, top);
				} else {
					Camera2.scrollX = left;
					Camera2.scrollY = top;
				}

				return pc;
			}
			// The unit operand is literal; the condition word becomes 1 once that unit's animation
			// is done, else 0.
			case 17: {
				short[] code = scripts[script];
				++pc;
				if (World.findUnit(-1, code[pc++]).isAnimationDone()) {
					slots[slot][4] = 1;
				} else {
					slots[slot][4] = 0;
				}

				return pc;
			}
			// Sets the resolved flag bits on the unit; for a kind 5 unit, bit 1024 also deselects
			// it and bit 16384 drops its target.
			case 19: {
				short[] code = scripts[script];
				++pc;
				short unitOperand = code[pc++];
				// The mask turns the word into an unsigned value, so a raw -32768 becomes 32768
				// and bit 15 can be set; a masked value of 15000..15003 still reads a register.
				int flagsOperand = code[pc++] & '\uffff';
				int unitId = resolve(slot, unitOperand);
				int flags = resolve(slot, flagsOperand);
				Unit unit;
				if ((unit = World.findUnit(-1, unitId)) != null) {
					unit.stateFlags |= flags;
					if (unit.kind == 5) {
						GameUnit gameUnit = (GameUnit) unit;
						if ((flags & 1024) != 0) {
							gameUnit.selected = false;
						}

						if ((flags & 16384) != 0) {
							gameUnit.targetId = -1;
						}
					}
				}

				return pc;
			}
			// Clears the resolved flag bits; unlike opcode 19 it does not touch selection or
			// target.
			case 20: {
				short[] code = scripts[script];
				++pc;
				short unitOperand = code[pc++];
				int flagsOperand = code[pc++] & '\uffff';
				int unitId = resolve(slot, unitOperand);
				int flags = resolve(slot, flagsOperand);
				Unit unit;
				if ((unit = World.findUnit(-1, unitId)) != null) {
					unit.stateFlags &= ~flags;
				}

				return pc;
			}
			// Four words in total with no effect: the opcode plus three skipped operands.
			case 21:
				++pc;
				++pc;
				++pc;
				++pc;
				return pc;
			// Compares a field of the target, read through readOperand, with the resolved value.
			// Comparison codes 0 to 5 test ==, !=, <, >, <= and >= in that order, with the actual
			// value on the left; any other code yields 0. Example: actual 5, expected 3 and code 3
			// test 5 > 3 and store 1.
			case 31: {
				short[] code = scripts[script];
				++pc;
				short target = code[pc++];
				short field = code[pc++];
				short valueOperand = code[pc++];
				short comparison = code[pc++];
				int expected = resolve(slot, valueOperand);
				int actual = readOperand(slot, target, field);
				if ((comparison == 0 && actual == expected)
						|| (comparison == 1 && actual != expected)
						|| (comparison == 2 && actual < expected)
						|| (comparison == 3 && actual > expected)
						|| (comparison == 4 && actual <= expected)
						|| (comparison == 5 && actual >= expected)) {
					slots[slot][4] = 1;
				} else {
					slots[slot][4] = 0;
				}

				return pc;
			}
			// Writes a field through writeOperand; the field codes match those for reading,
			// including 15000..15003 for registers.
			case 32: {
				short[] code = scripts[script];
				++pc;
				short target = code[pc++];
				short field = code[pc++];
				short value = code[pc++];
				writeOperand(slot, resolve(slot, target),
						resolve(slot, field), resolve(slot, value));
				return pc;
			}
			// Compares two resolved operands with the same six comparison codes as opcode 31, the
			// left operand on the left.
			case 33: {
				short[] code = scripts[script];
				++pc;
				short leftOperand = code[pc++];
				short rightOperand = code[pc++];
				short comparison = code[pc++];
				int right = resolve(slot, rightOperand);
				int left = resolve(slot, leftOperand);
				if ((comparison == 0 && left == right)
						|| (comparison == 1 && left != right)
						|| (comparison == 2 && left < right)
						|| (comparison == 3 && left > right)
						|| (comparison == 4 && left <= right)
						|| (comparison == 5 && left >= right)) {
					slots[slot][4] = 1;
				} else {
					slots[slot][4] = 0;
				}

				return pc;
			}
			// The register operand is literal and must be 15000..15003; subtracting 14995 maps it
			// to slot words 5..8, so 15002 writes word 7. The value is narrowed to short.
			case 34: {
				short[] code = scripts[script];
				++pc;
				short register = code[pc++];
				int value = resolve(slot, code[pc++]);
				slots[slot][register - 14995] = (short) value;
				return pc;
			}
			// Shorthand for opcode 31 with field 1 and code 0: condition 1 when the unit's
			// sub-state equals the value.
			case 35: {
				short[] code = scripts[script];
				++pc;
				short target = code[pc++];
				if (resolve(slot, code[pc++]) == readOperand(slot, target, 1)) {
					slots[slot][4] = 1;
				} else {
					slots[slot][4] = 0;
				}

				return pc;
			}
			// Shorthand for writing field 1; both operands are resolved inside writeOperand.
			case 36: {
				short[] code = scripts[script];
				++pc;
				writeOperand(slot, code[pc++], 1, code[pc++]);
				return pc;
			}
			// Adds to a register; the compound assignment narrows to short, so 32767 plus 1 wraps
			// to -32768.
			case 37: {
				short[] code = scripts[script];
				++pc;
				short register = code[pc++];
				int value = resolve(slot, code[pc++]);
				slots[slot][register - 14995] += value;
				return pc;
			}
			// Copies a field of the target into a register, with the register number mapped to a
			// slot word as in opcode 34.
			case 38: {
				short[] code = scripts[script];
				++pc;
				int target = resolve(slot, code[pc++]);
				short field = code[pc++];
				short register = code[pc++];
				int value = readOperand(slot, target, field);
				slots[slot][register - 14995] = (short) value;
				return pc;
			}
			// Same as opcode 38 with field 1, the sub-state.
			case 39: {
				short[] code = scripts[script];
				++pc;
				short target = code[pc++];
				short register = code[pc++];
				int value = readOperand(slot, target, 1);
				slots[slot][register - 14995] = (short) value;
				return pc;
			}
			case 40: {
				// waits the given number of updates by re-running this instruction
				short[] code = scripts[script];
				int next = pc + 1;
				int duration = resolve(slot, code[next++]);
				int counter;
				// A non-negative condition word means no wait is running, so a new countdown
				// starts at -duration; during the wait the word holds the negative remaining
				// count. With duration 3 the word goes -2, -1, then 0 on the third update, which
				// continues to the next instruction; duration 0 or 1 continues in the same update.
				if ((counter = slots[slot][4]) >= 0) {
					counter = -duration;
				}

				// Leaving the word at 0 or above on exit lets the next wait instruction start its
				// own countdown.
				if (++counter >= 0) {
					slots[slot][4] = (short) counter;
					return next;
				}

				slots[slot][4] = (short) counter;
				return pc;
			}
			// Starts another script in a free slot with four resolved register values. The script
			// id is literal and the returned slot index is discarded, so nothing starts when all
			// slots are busy or the id is not loaded.
			case 41: {
				short[] code = scripts[script];
				++pc;
				short scriptId = code[pc++];
				short reg0 = code[pc++];
				short reg1 = code[pc++];
				short reg2 = code[pc++];
				short reg3 = code[pc++];
				allocate(scriptId, resolve(slot, reg0), resolve(slot,
						reg1), resolve(slot, reg2), resolve(slot, reg3));
				return pc;
			}
			case 42:
				++pc;
				++pc;
				++pc;
				return pc;
			// The single operand is literal: a positive value begins a cutscene, and anything else
			// ends it and consumes key 2.
			case 44: {
				int next = pc;
				short[] code = scripts[script];
				next++;
				if (code[next++] > 0) {
					AiState.beginCutscene();
				} else {
					AiState.endCutscene();
					Keys.consume(2);
				}

				return next;
			}
			// Condition 1 when the shared variable at the resolved index equals the resolved
			// value.
			case 45: {
				short[] code = scripts[script];
				++pc;
				short indexOperand = code[pc++];
				short valueOperand = code[pc++];
				int index = resolve(slot, indexOperand);
				if (resolve(slot, valueOperand) == vars[index]) {
					slots[slot][4] = 1;
				} else {
					slots[slot][4] = 0;
				}

				return pc;
			}
			// Writes a shared variable, narrowed to short and seen by every slot.
			case 46: {
				short[] code = scripts[script];
				++pc;
				short indexOperand = code[pc++];
				short valueOperand = code[pc++];
				int index = resolve(slot, indexOperand);
				int value = resolve(slot, valueOperand);
				vars[index] = (short) value;
				return pc;
			}
			// Reads a shared variable into a register, mapped as in opcode 34.
			case 47: {
				short[] code = scripts[script];
				++pc;
				short indexOperand = code[pc++];
				short register = code[pc++];
				int index = resolve(slot, indexOperand);
				slots[slot][register - 14995] = vars[index];
				return pc;
			}
			// Stops every slot running the resolved script id, including this one when it matches.
			case 48: {
				short[] code = scripts[script];
				++pc;
				invalidateByScript(resolve(slot, code[pc++]));
				return pc;
			}
			// A one-word instruction with no effect.
			case 50: {
				int next = pc;
				next++;
				return next;
			}
			// Returning -1 makes advance store -1 as pc and reset the slot on its next call.
			case 52:
				return -1;
			// Spawns a unit of the resolved type at x,y for the given team and facing, with the
			// group narrowed to byte. A non-positive action keeps whatever action the new unit
			// starts with.
			case 100: {
				short[] code = scripts[script];
				++pc;
				short actionOperand = code[pc++];
				short typeOperand = code[pc++];
				short xOperand = code[pc++];
				short yOperand = code[pc++];
				short facingOperand = code[pc++];
				short teamOperand = code[pc++];
				short groupOperand = code[pc++];
				int action = resolve(slot, actionOperand);
				int type = resolve(slot, typeOperand);
				int x = resolve(slot, xOperand);
				int y = resolve(slot, yOperand);
				int facing = resolve(slot, facingOperand);
				int team = resolve(slot, teamOperand);
				int group = resolve(slot, groupOperand);
				GameUnit unit;
				if ((unit = World.createUnit(type, x, y, team,
						facing, (byte) group)) != null && action > 0) {
					unit.actionCode = action;
				}

				if (unit != null && unit.team == 1 && unit.ownerSlot > 0) {
					// Only team-1 enemies with a positive group (ownerSlot) are counted against their group.
					++ResourceManager.groupCounts[group][0];
				}

				return pc;
			}
			case 101:
				return ScriptOpcodes.updateSelectionFlags(slot, script, pc);
			case 102:
				return ScriptOpcodes.assignUnitsToGroup(slot, script, pc);
			case 103:
				return ScriptOpcodes.compareUnitCount(slot, script, pc);
			case 104:
				return ScriptOpcodes.compareBuildingCount(slot, script, pc);
			case 105: {
				short[] code = scripts[script];
				++pc;
				short typeOperand = code[pc++];
				// The word after the type is skipped; arg is passed on to buyUnit for team 1.
				++pc;
				short argOperand = code[pc++];
				int type = resolve(slot, typeOperand);
				int arg = resolve(slot, argOperand);
				short cost;
				// unitStats holds 34 entries per unit type, and entry 10 is the cost. For example,
				// type 2 reads index 78. A spawn needs enough enemyGold, room under maxCount, and
				// fewer than 10 of the type on team 1.
				if ((cost = World.unitStats[type * 34 + 10]) <= World.enemyGold
						&& World.enemyUnits < World.maxCount
						&& World.unitCountTable[1][type] < 10) {
					World.buyUnit(type, 1, cost, arg);
				}

				return pc;
			}
			// Forwards five resolved operands to ResourceManager.setResource in operand order.
			case 106: {
				short[] code = scripts[script];
				++pc;
				short raw0 = code[pc++];
				short raw1 = code[pc++];
				short raw2 = code[pc++];
				short raw3 = code[pc++];
				short raw4 = code[pc++];
				ResourceManager.setResource(resolve(slot, raw0), resolve(slot, raw1), resolve(slot, raw2),
						resolve(slot, raw3), resolve(slot, raw4));
				return pc;
			}
			// Clears the group with the resolved number.
			case 107: {
				short[] code = scripts[script];
				++pc;
				World.clearGroup(resolve(slot, code[pc++]));
				return pc;
			}
			// Compares the distance from World.unitDistance between two units with the expected
			// value, using the comparison codes of opcode 31.
			case 108: {
				short[] code = scripts[script];
				++pc;
				short fromOperand = code[pc++];
				short toOperand = code[pc++];
				short expectedOperand = code[pc++];
				short comparison = code[pc++];
				int from = resolve(slot, fromOperand);
				int to = resolve(slot, toOperand);
				int expected = resolve(slot, expectedOperand);
				int distance = World.unitDistance(from, to);
				if ((comparison == 0 && distance == expected)
						|| (comparison == 1 && distance != expected)
						|| (comparison == 2 && distance < expected)
						|| (comparison == 3 && distance > expected)
						|| (comparison == 4 && distance <= expected)
						|| (comparison == 5 && distance >= expected)) {
					slots[slot][4] = 1;
				} else {
					slots[slot][4] = 0;
				}

				return pc;
			}
			// Like opcode 16, but a non-zero mode also shifts the pointer by the same scroll
			// change and then calls centerOn. For example, a pointer at x 130 with scrollX 100 has
			// offset 30, and a new left of 200 puts it at 230.
			case 109: {
				short[] code = scripts[script];
				++pc;
				int x = resolve(slot, code[pc++]);
				int y = resolve(slot, code[pc++]);
				int mode = resolve(slot, code[pc++]);
				int left = x - (Config.viewWidth >> 1);
				int top = y - (Config.viewHeight >> 1);
				if (left < 0) {
					left = 0;
				}

				if (left > TileMap.pixelWidth - Config.viewWidth) {
					left = TileMap.pixelWidth - Config.viewWidth;
				}

				if (top < 0) {
					top = 0;
				}

				if (top > TileMap.pixelHeight - Config.viewHeight) {
					top = TileMap.pixelHeight - Config.viewHeight;
				}

				if (mode == 0) {
					Camera2.centerOn(left, top);
				} else {
					// keep the pointer at the same place on screen
					int offsetX = Pointer.x - Camera2.scrollX;
					int offsetY = Pointer.y - Camera2.scrollY;
					Camera2.scrollX = left;
					Camera2.scrollY = top;
					Pointer.x = left + offsetX;
					Pointer.y = top + offsetY;
					Camera2.centerOn(left, top);
				}

				return pc;
			}
			// Orders a kind 5 unit, found by id, with order 2, no target handle and the resolved
			// x,y.
			case 110: {
				short[] code = scripts[script];
				++pc;
				short unitOperand = code[pc++];
				short xOperand = code[pc++];
				short yOperand = code[pc++];
				int unitId = resolve(slot, unitOperand);
				int x = resolve(slot, xOperand);
				int y = resolve(slot, yOperand);
				GameUnit unit;
				if ((unit = (GameUnit) World.findUnit(5, unitId)) != null) {
					unit.setAction(2, -1, x, y);
				}

				return pc;
			}
			// Queues a text page only while dialogState is 0; otherwise the instruction just skips
			// its operands.
			case 111: {
				short[] code = scripts[script];
				++pc;
				short pageOperand = code[pc++];
				short headerOperand = code[pc++];
				short modeOperand = code[pc++];
				short rowsOperand = code[pc++];
				short timingOperand = code[pc++];
				int pageId = resolve(slot, pageOperand);
				int headerId = resolve(slot, headerOperand);
				int mode = resolve(slot, modeOperand);
				int rows = resolve(slot, rowsOperand);
				int timing = resolve(slot, timingOperand);
				if (World.dialogState == 0) {
					TextPager.queuePage(pageId, headerId, 0, -1, -1, -1, 0, timing,
							mode, rows, 1, false);
				}

				return pc;
			}
			// Opcodes 112 to 118 forward their resolved operands to TutorialManager start methods
			// in operand order; opcode 114 adds -1 as a final argument.
			case 112: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short duration = code[pc++];
				TutorialManager.startDelay(resolve(slot, owner), resolve(slot, duration));
				return pc;
			}
			case 113: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short x = code[pc++];
				short y = code[pc++];
				short message = code[pc++];
				TutorialManager.startTargetSpawn(resolve(slot, owner), resolve(slot, x),
						resolve(slot, y), resolve(slot, message));
				return pc;
			}
			case 114: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short x = code[pc++];
				short y = code[pc++];
				short message = code[pc++];
				TutorialManager.startFollow(resolve(slot, owner), resolve(slot, x),
						resolve(slot, y), resolve(slot, message), -1);
				return pc;
			}
			case 115: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short type = code[pc++];
				short inactive = code[pc++];
				short complete = code[pc++];
				TutorialManager.startCount(resolve(slot, owner), resolve(slot, type),
						resolve(slot, inactive), resolve(slot, complete));
				return pc;
			}
			case 116: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short event = code[pc++];
				short message = code[pc++];
				TutorialManager.startHighlight(resolve(slot, owner), resolve(slot, event),
						resolve(slot, message));
				return pc;
			}
			case 117: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short type = code[pc++];
				short count = code[pc++];
				short inactive = code[pc++];
				short complete = code[pc++];
				TutorialManager.startUnitWatch(resolve(slot, owner), resolve(slot, type),
						resolve(slot, count), resolve(slot, inactive), resolve(slot, complete));
				return pc;
			}
			case 118: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short type = code[pc++];
				short message = code[pc++];
				TutorialManager.startCheck(resolve(slot, owner), resolve(slot, type),
						resolve(slot, message));
				return pc;
			}
			// ScriptOpcodes handlers take the slot, script and pc and return the next pc like the
			// inline cases.
			case 120:
				return ScriptOpcodes.checkHintActive(slot, script, pc);
			case 121:
				return ScriptOpcodes.applyStanceChange(slot, script, pc);
			case 122: {
				short[] code = scripts[script];
				++pc;
				TutorialManager.cancelSlot(resolve(slot, code[pc++]));
				return pc;
			}
			// Condition 1 when the map flag at the resolved row and column is positive; the array
			// is indexed row first.
			case 123: {
				short[] code = scripts[script];
				++pc;
				short columnOperand = code[pc++];
				short rowOperand = code[pc++];
				int column = resolve(slot, columnOperand);
				int row = resolve(slot, rowOperand);
				if (World.mapFlags[row][column] > 0) {
					slots[slot][4] = 1;
				} else {
					slots[slot][4] = 0;
				}

				return pc;
			}
			case 124: {
				short[] code = scripts[script];
				++pc;
				World.placeFeature(resolve(slot, code[pc++]), resolve(slot, code[pc++]),
						resolve(slot, code[pc++]), resolve(slot, code[pc++]));
				return pc;
			}
			case 125: {
				short[] code = scripts[script];
				++pc;
				World.markArea(resolve(slot, code[pc++]), resolve(slot, code[pc++]),
						resolve(slot, code[pc++]), resolve(slot, code[pc++]));
				return pc;
			}
			case 126:
				return ScriptOpcodes.checkRuleState(slot, script, pc);
			// Opcodes 127 and 128 set flagA and flagB from the operand's sign: positive gives
			// true, zero or negative false.
			case 127: {
				short[] code = scripts[script];
				++pc;
				if (resolve(slot, code[pc++]) > 0) {
					ResourceManager.flagA = true;
				} else {
					ResourceManager.flagA = false;
				}

				return pc;
			}
			case 128: {
				short[] code = scripts[script];
				++pc;
				if (resolve(slot, code[pc++]) > 0) {
					ResourceManager.flagB = true;
				} else {
					ResourceManager.flagB = false;
				}

				return pc;
			}
			// Forwards column, row, width and height to World.setTerrain after resolving each.
			case 129: {
				short[] code = scripts[script];
				++pc;
				short col = code[pc++];
				short row = code[pc++];
				short w = code[pc++];
				short h = code[pc++];
				World.setTerrain(resolve(slot, col), resolve(slot, row),
						resolve(slot, w), resolve(slot, h));
				return pc;
			}
			case 130:
				return ScriptOpcodes.checkHintInactive(slot, script, pc);
			// Gives a kind 5 unit an order. For any order other than 8, the target operand is
			// looked up as a unit; when found, its handle replaces the id and a non-positive
			// target x or y falls back to the target's position, otherwise the target becomes -1.
			// Order 8 passes the resolved target id and coordinates through unchanged.
			case 131: {
				short[] code = scripts[script];
				++pc;
				short unitOperand = code[pc++];
				short orderOperand = code[pc++];
				short targetOperand = code[pc++];
				short targetXOperand = code[pc++];
				short targetYOperand = code[pc++];
				int unitId = resolve(slot, unitOperand);
				int order = resolve(slot, orderOperand);
				int targetId = resolve(slot, targetOperand);
				int targetX = resolve(slot, targetXOperand);
				int targetY = resolve(slot, targetYOperand);
				Unit unit;
				if ((unit = World.findUnit(-1, unitId)) != null && unit.kind == 5) {
					GameUnit gameUnit = (GameUnit) unit;
					if (order != 8) {
						Unit target;
						if ((target = World.findUnit(-1, targetId)) != null) {
							targetId = target.handle();
							if (targetX <= 0) {
								targetX = target.x;
							}

							if (targetY <= 0) {
								targetY = target.y;
							}
						} else {
							targetId = -1;
						}
					}

					gameUnit.setAction(order, targetId, targetX, targetY);
				}

				return pc;
			}
			// Sets the body animation to the base plus the unit's facing and, for a unit with a
			// turret, the turret animation to base plus 40 plus the turret facing. With base 8,
			// facing 3 and turret facing 2 the results are 11 and 50.
			case 132: {
				short[] code = scripts[script];
				++pc;
				short unitOperand = code[pc++];
				short animationOperand = code[pc++];
				int unitId = resolve(slot, unitOperand);
				int animation = resolve(slot, animationOperand);
				Unit unit;
				if ((unit = World.findUnit(-1, unitId)) != null && unit.kind == 5) {
					GameUnit gameUnit;
					(gameUnit = (GameUnit) unit).setAnimation(animation + gameUnit.facing);
					if (gameUnit.hasTurret) {
						gameUnit.setTurretAnimation(animation + 40 + gameUnit.turretFacing);
					}
				}

				return pc;
			}
			// Body only, as opcode 132 without the turret part.
			case 133: {
				short[] code = scripts[script];
				++pc;
				short unitOperand = code[pc++];
				short animationOperand = code[pc++];
				int unitId = resolve(slot, unitOperand);
				int animation = resolve(slot, animationOperand);
				Unit unit;
				if ((unit = World.findUnit(-1, unitId)) != null && unit.kind == 5) {
					Unit gameUnit;
					(gameUnit = (GameUnit) unit).setAnimation(animation + gameUnit.facing);
				}

				return pc;
			}
			// Turret only, and without the offset of 40 that opcode 132 adds.
			case 134: {
				short[] code = scripts[script];
				++pc;
				short unitOperand = code[pc++];
				short animationOperand = code[pc++];
				int unitId = resolve(slot, unitOperand);
				int animation = resolve(slot, animationOperand);
				Unit unit;
				GameUnit gameUnit;
				if ((unit = World.findUnit(-1, unitId)) != null
						&& unit.kind == 5
						&& (gameUnit = (GameUnit) unit).hasTurret) {
					gameUnit.setTurretAnimation(animation + gameUnit.turretFacing);
				}

				return pc;
			}
			// Queues the resolved item; the two words after it are skipped.
			case 136: {
				short[] code = scripts[script];
				++pc;
				short item = code[pc++];
				++pc;
				++pc;
				ResourceManager.queueItem(resolve(slot, item));
				return pc;
			}
			case 137: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short denCol = code[pc++];
				short inactive = code[pc++];
				short complete = code[pc++];
				short aggressor = code[pc++];
				TutorialManager.startAttack(resolve(slot, owner), resolve(slot, denCol),
						resolve(slot, inactive), resolve(slot, complete), resolve(slot, aggressor));
				return pc;
			}
			// Forwards three resolved operands to ResourceManager.setValue.
			case 139: {
				short[] code = scripts[script];
				++pc;
				short raw0 = code[pc++];
				short raw1 = code[pc++];
				short raw2 = code[pc++];
				ResourceManager.setValue(resolve(slot, raw0), resolve(slot, raw1),
						resolve(slot, raw2));
				return pc;
			}
			// Sets the camera mode from the resolved operand.
			case 141: {
				short[] code = scripts[script];
				++pc;
				Camera2.setMode(resolve(slot, code[pc++]));
				return pc;
			}
			case 142:
				return ScriptOpcodes.setRuleState(slot, script, pc);
			case 143:
				return ScriptOpcodes.applyTargetOrder(slot, script, pc);
			case 144:
				return ScriptOpcodes.countUnitsInRect(slot, script, pc);
			case 145:
				return ScriptOpcodes.countBuildingsInRect(slot, script, pc);
			// Eight operand words; the last three mode arguments to queuePage are fixed at -1 and
			// the final flag is true, where opcode 111 passes false.
			case 146: {
				short[] code = scripts[script];
				++pc;
				short page = code[pc++];
				short header = code[pc++];
				short bodyId = code[pc++];
				short titleBar = code[pc++];
				short leftItem = code[pc++];
				short rightItem = code[pc++];
				short selection = code[pc++];
				short timing = code[pc++];
				// bodyId is passed without resolving, so a register operand reaches TextPager as its
				// literal number.
				TextPager.queuePage(resolve(slot, page), resolve(slot, header), bodyId,
						resolve(slot, titleBar), resolve(slot, leftItem), resolve(slot, rightItem),
						resolve(slot, selection), resolve(slot, timing), -1, -1, -1, true);
				return pc;
			}
			// Opcodes 147 and 148 set font size 1 and 3 and take no operands.
			case 147: {
				int next = pc;
				next += 1;
				AiState.setFontSize(1);
				return next;
			}
			case 148: {
				int next = pc;
				next += 1;
				AiState.setFontSize(3);
				return next;
			}
			// The resolved value becomes both the current and the maximum camera speed.
			case 149: {
				short[] code = scripts[script];
				++pc;
				int speed;
				Camera2.maxSpeed = speed = resolve(slot, code[pc++]);
				Camera2.speed = speed;
				return pc;
			}
			// The second operand moves to the last argument of setSlotOwner, so the call receives
			// operands 1, 3, 4, 5, 6 and then 2.
			case 150: {
				short[] code = scripts[script];
				++pc;
				short raw0 = code[pc++];
				short raw1 = code[pc++];
				short raw2 = code[pc++];
				short raw3 = code[pc++];
				short raw4 = code[pc++];
				short raw5 = code[pc++];
				int arg0 = resolve(slot, raw0);
				int arg1 = resolve(slot, raw1);
				ObjectTable2.setSlotOwner(arg0, resolve(slot, raw2), resolve(slot, raw3),
						resolve(slot, raw4), resolve(slot, raw5), arg1);
				return pc;
			}
			// Same reordering for setSlotBounds: operand 2 goes last, after operands 1 and 3 to 7.
			case 151: {
				short[] code = scripts[script];
				++pc;
				short raw0 = code[pc++];
				short raw1 = code[pc++];
				short raw2 = code[pc++];
				short raw3 = code[pc++];
				short raw4 = code[pc++];
				short raw5 = code[pc++];
				short raw6 = code[pc++];
				int arg0 = resolve(slot, raw0);
				int arg1 = resolve(slot, raw1);
				ObjectTable2.setSlotBounds(arg0, resolve(slot, raw2), resolve(slot, raw3),
						resolve(slot, raw4), resolve(slot, raw5), resolve(slot, raw6), arg1);
				return pc;
			}
			// Forwards the resolved slot id and state to ObjectTable2.setSlotState.
			case 152: {
				short[] code = scripts[script];
				++pc;
				short slotId = code[pc++];
				short state = code[pc++];
				ObjectTable2.setSlotState(resolve(slot, slotId), resolve(slot, state));
				return pc;
			}
			// Follow hint attached to a unit: coordinates are passed as 0 and the resolved unit id
			// goes in the last argument, where opcode 114 passes -1.
			case 153: {
				int next = pc;
				short[] code = scripts[script];
				next++;
				short ownerOperand = code[next++];
				short unitOperand = code[next++];
				short messageOperand = code[next++];
				int owner = resolve(slot, ownerOperand);
				int unitId = resolve(slot, unitOperand);
				TutorialManager.startFollow(owner, 0, 0, resolve(slot, messageOperand), unitId);
				return next;
			}
			case 154:
				return ScriptOpcodes.spawnEffect(slot, script, pc);
			// Opcodes 155 and 156 play the resolved sound with the first flag true and false
			// respectively.
			case 155: {
				short[] code = scripts[script];
				++pc;
				Config.playSound(true, resolve(slot, code[pc++]), true);
				return pc;
			}
			case 156: {
				short[] code = scripts[script];
				++pc;
				Config.playSound(false, resolve(slot, code[pc++]), true);
				return pc;
			}
			case 157:
				return ScriptOpcodes.addUnitFlags(slot, script, pc);
			case 158:
				return ScriptOpcodes.removeUnitFlags(slot, script, pc);
			// Opcodes 159 and 160 enable and disable the pointer and take no operands.
			case 159: {
				int next = pc;
				next += 1;
				Pointer.enabled = true;
				return next;
			}
			case 160: {
				int next = pc;
				next += 1;
				Pointer.enabled = false;
				return next;
			}
			case 161:
				return ScriptOpcodes.spawnUnitsAt(slot, script, pc);
			case 162:
				return ScriptOpcodes.resetTurnState(pc);
			// Marks an open dialog with state 3 and resumes the game; with dialogState 0 only the
			// pause is lifted.
			case 163: {
				int next = pc;
				next += 1;
				if (World.dialogState > 0) {
					World.dialogState = 3;
				}

				World.paused = false;
				return next;
			}
			// Copies the pending reset flag into the condition word.
			case 164: {
				int next = pc;
				next += 1;
				if (World.pendingReset) {
					slots[slot][4] = 1;
				} else {
					slots[slot][4] = 0;
				}

				return next;
			}
			// Records the resolved value through World.setLastEvent.
			case 165: {
				int next = pc;
				short[] code = scripts[script];
				next += 1;
				World.setLastEvent(resolve(slot, code[next++]));
				return next;
			}
			case 167:
				return ScriptOpcodes.requestEnd(pc);
			case 168:
				return ScriptOpcodes.updateZone(slot, script, pc);
			case 169:
				return ScriptOpcodes.changeDeployState(slot, script, pc);
			case 170:
				return ScriptOpcodes.captureNearestPoi(slot, script, pc);
			case 171:
				return ScriptOpcodes.checkRegionOccupied(slot, script, pc);
			// Forwards six resolved operands to TutorialManager.startGridHint in operand order.
			case 172: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short col = code[pc++];
				short row = code[pc++];
				short firstMessage = code[pc++];
				short message = code[pc++];
				short complete = code[pc++];
				TutorialManager.startGridHint(resolve(slot, owner), resolve(slot, col),
						resolve(slot, row), resolve(slot, firstMessage), resolve(slot, message),
						resolve(slot, complete));
				return pc;
			}
			case 173: {
				short[] code = scripts[script];
				++pc;
				short owner = code[pc++];
				short region = code[pc++];
				short message = code[pc++];
				TutorialManager.startArrowHint(resolve(slot, owner), resolve(slot, region),
						resolve(slot, message));
				return pc;
			}
			case 174:
				return ScriptOpcodes.attachBubble(script, pc);
			case 175:
				return ScriptOpcodes.removeBubble(script, pc);
			case 176:
				return ScriptOpcodes.useUnitAbility(slot, script, pc);
			case 177:
				return ScriptOpcodes.setAutoFlag(slot, script, pc);
			case 178:
				return ScriptOpcodes.shakeCamera(script, pc);
			case 179:
				return ScriptOpcodes.compareGroupCount(slot, script, pc);
			// Mask 1 controls lockMask: enabling clears the bit and sets resourceSlots[bit] to the
			// amount, or to 14 times powerParam(bit, 0) when the amount is -1, while disabling
			// sets the bit. Mask 0 sets or clears the same bit in unlockMask instead, and other
			// masks do nothing. Bit 3 stands for the mask value 8.
			case 180: {
				short[] code = scripts[script];
				++pc;
				short maskOperand = code[pc++];
				short bitOperand = code[pc++];
				short enableOperand = code[pc++];
				short amountOperand = code[pc++];
				int mask = resolve(slot, maskOperand);
				int bit = resolve(slot, bitOperand);
				int enable = resolve(slot, enableOperand);
				int amount = resolve(slot, amountOperand);
				if (mask == 1) {
					if (enable > 0) {
						World.lockMask &= ~(1 << bit);
						if (amount == -1) {
							ResourceManager.resourceSlots[bit] = 14 * World.powerParam(bit, 0);
						} else {
							ResourceManager.resourceSlots[bit] = amount;
						}
					} else {
						World.lockMask |= 1 << bit;
					}
				} else if (mask == 0) {
					if (enable > 0) {
						World.unlockMask |= 1 << bit;
					} else {
						World.unlockMask &= ~(1 << bit);
					}
				}

				return pc;
			}
			// Passes the eleven resolved operands to startMessageBox in operand order, red, blue
			// and green included.
			case 181: {
				short[] code = scripts[script];
				++pc;
				short message0Operand = code[pc++];
				short message1Operand = code[pc++];
				short message2Operand = code[pc++];
				short message3Operand = code[pc++];
				short message4Operand = code[pc++];
				short redOperand = code[pc++];
				short blueOperand = code[pc++];
				short greenOperand = code[pc++];
				short unit1Operand = code[pc++];
				short unit2Operand = code[pc++];
				short unit3Operand = code[pc++];
				int message0 = resolve(slot, message0Operand);
				int message1 = resolve(slot, message1Operand);
				int message2 = resolve(slot, message2Operand);
				int message3 = resolve(slot, message3Operand);
				int message4 = resolve(slot, message4Operand);
				int red = resolve(slot, redOperand);
				int blue = resolve(slot, blueOperand);
				int green = resolve(slot, greenOperand);
				int unit1 = resolve(slot, unit1Operand);
				int unit2 = resolve(slot, unit2Operand);
				int unit3 = resolve(slot, unit3Operand);
				(new StringBuffer()).append(" message0 = ").append(message0)
						.append(" message1 = ").append(message1)
						.append(" message2 = ").append(message2)
						.append(" message3 = ").append(message3)
						.append(" message4 = ").append(message4);
				(new StringBuffer()).append("unit1 = ").append(unit1)
						.append(" unit2 = ").append(unit2).append(" unit3 = ")
						.append(unit3);
				TutorialManager.startMessageBox(message0, message1, message2,
						message3, message4, red, blue, green, unit1, unit2,
						unit3);
				return pc;
			}
			// Adds the amount to player gold when which is 0 or to enemy gold when it is 1; other
			// values change nothing. A negative amount subtracts.
			case 182: {
				short[] code = scripts[script];
				++pc;
				short whichOperand = code[pc++];
				short amountOperand = code[pc++];
				int which = resolve(slot, whichOperand);
				int amount = resolve(slot, amountOperand);
				if (which == 0) {
					World.gold += amount;
				} else if (which == 1) {
					World.enemyGold += amount;
				}

				return pc;
			}
			// Same pattern for the score (0) and the kill count (1).
			case 183: {
				short[] code = scripts[script];
				++pc;
				short whichOperand = code[pc++];
				short amountOperand = code[pc++];
				int which = resolve(slot, whichOperand);
				int amount = resolve(slot, amountOperand);
				if (which == 0) {
					World.scoreValue += amount;
				} else if (which == 1) {
					World.killCount += amount;
				}

				return pc;
			}
			case 184:
				return ScriptOpcodes.comparePowerTimer(slot, script, pc);
			// Opcode 185 turns on automatic ending and zeroes both action counts; opcode 186 only
			// turns it off.
			case 185: {
				int next = pc;
				next += 1;
				AiState.autoEnd = true;
				AiState.actionsLeft = 0;
				AiState.actionsUsed = 0;
				return next;
			}
			case 186: {
				int next = pc;
				next += 1;
				AiState.autoEnd = false;
				return next;
			}
			// The value is narrowed to byte, so 300 becomes 44.
			case 187: {
				short[] code = scripts[script];
				++pc;
				short whichOperand = code[pc++];
				short valueOperand = code[pc++];
				int which = resolve(slot, whichOperand);
				int value = resolve(slot, valueOperand);
				if (which == 0) {
					AiState.actionsLeft = (byte) value;
				} else if (which == 1) {
					AiState.actionsUsed = (byte) value;
				}

				return pc;
			}
			// Forwards the two resolved operands to startKey5Wait.
			case 188: {
				short[] code = scripts[script];
				++pc;
				short first = code[pc++];
				short second = code[pc++];
				TutorialManager.startKey5Wait(resolve(slot, first), resolve(slot, second));
				return pc;
			}
			case 189: {
				short[] code = scripts[script];
				++pc;
				short message1 = code[pc++];
				short message2 = code[pc++];
				short message3 = code[pc++];
				short action = code[pc++];
				short mode = code[pc++];
				TutorialManager.startOrderHint(resolve(slot, message1), resolve(slot, message2),
						resolve(slot, message3), resolve(slot, action), resolve(slot, mode));
				return pc;
			}
			// A non-zero persistent operand shows the hint as persistent.
			case 190: {
				short[] code = scripts[script];
				++pc;
				short messageOperand = code[pc++];
				short varMessageOperand = code[pc++];
				short timeOperand = code[pc++];
				short persistentOperand = code[pc++];
				int message = resolve(slot, messageOperand);
				int varMessage = resolve(slot, varMessageOperand);
				int timeToDisplay = resolve(slot, timeOperand);
				int persistent = resolve(slot, persistentOperand);
				(new StringBuffer()).append(" message: ").append(message)
						.append(" varMessage = ").append(varMessage)
						.append(" timeToDisplay = ").append(timeToDisplay)
						.append(" persistent = ").append(persistent);
				AiState.showHint(message, varMessage, timeToDisplay, persistent != 0);
				return pc;
			}
			default:
				return pc;
		}
	}

	/**
	 * Runs one instruction for the slot and stores the returned pc. A slot whose pc is -1, or
	 * whose current word is the -1 terminator, is reset and 0 is returned; otherwise 1 is
	 * returned. The check comes before executing, so a script that returns -1 takes one more call
	 * to be freed.
	 */
	public static int advance(int slot) {
		short pc;
		if ((pc = slots[slot][3]) == -1) {
			resetSlot(slot);
			return 0;
		} else {
			short script = slots[slot][1];
			if (scripts[script][pc] == -1) {
				resetSlot(slot);
				return 0;
			} else {
				// pc is stored as short, so words beyond index 32767 cannot be reached.
				slots[slot][3] = (short) execute(slot, script, pc);
				return 1;
			}
		}
	}

	/**
	 * Advances each active slot by one instruction in index order. A slot started during the pass
	 * by opcode 41 runs in the same pass when its index is higher than the current one, and on the
	 * next call otherwise.
	 */
	public static void updateAll() {
		if (slots != null) {
			for (int i = 0; i < 32; ++i) {
				if (slots[i] != null && slots[i][2] == 1) {
					advance(i);
				}
			}
		}

	}

	/**
	 * Returns the index in scripts of the first loaded script whose word 0 equals scriptId, or -1
	 * when none matches or nothing is loaded; empty entries from unread chunks are skipped.
	 */
	public static int findScript(int scriptId) {
		int result;
		result = -1;
		if (scripts != null) {
			int count = scripts.length;
			int i = 0;

			while (true) {
				if (i >= count) {
					return result;
				}

				if (scripts[i] != null
						&& scripts[i][0] == scriptId) {
					return i;
				}

				++i;
			}
		} else {
			return result;
		}
	}

	/**
	 * Reads the value named by field for the resolved target. Fields 1 to 9 and 118 read from a
	 * unit found by id, and fields 100 to 125 read globals and ignore the unit, except 106, which
	 * uses the id as an index into cooldowns. The field is matched as given, not resolved, before
	 * the fallback at the end.
	 */
	private static int readOperand(int slot, int target, int field) {
		int unitId = resolve(slot, target);
		Unit unit;
		switch (field) {
			case 1:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					return unit.subState;
				}
				break;
			case 2:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					return unit.x;
				}
				break;
			case 3:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					return unit.y;
				}
				break;
			case 4:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					return unit.facing;
				}
				break;
			case 5:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					return unit.animation;
				}
				break;
			case 6:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					return unit.frame;
				}
				break;
			case 7:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					// Team depends on the unit's kind: kind 13 keeps it in params[1], and any
					// other kind reports 2.
					if (unit.kind == 6) {
						return ((Creature) unit).team;
					}

					if (unit.kind == 5) {
						return ((GameUnit) unit).team;
					}

					if (unit.kind == 13) {
						return unit.params[1];
					}

					return 2;
				}
				break;
			case 8:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					// Health likewise: kind 13 keeps it in params[3] and other kinds report 0.
					if (unit.kind == 6) {
						return ((Creature) unit).health;
					}

					if (unit.kind == 13) {
						return unit.params[3];
					}

					if (unit.kind == 5) {
						return ((GameUnit) unit).health;
					}

					return 0;
				}
				break;
			case 9:
				if ((unit = World.findUnit(-1, unitId)) != null && unit.kind == 5) {
					return ((GameUnit) unit).upgradeLevel;
				}
				break;
			case 100:
				return World.gold;
			case 103:
				return World.enemyGold;
			case 106:
				// The stored value is divided by 1000, so 5000 reads as 5; writeOperand multiplies
				// by 1000.
				return World.cooldowns[unitId] / 1000;
			case 107:
				return AiState.state;
			case 108:
				return World.timer;
			case 109:
				return World.maxCount;
			case 111:
				// Ticks are divided by 14, so 70 reads as 5; writeOperand multiplies by 14, so
				// values round-trip only in whole units.
				return World.timerTicks / 14;
			case 112:
				return AiState.turnTimer / 14;
			case 118:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					return unit.renderMode;
				}
				break;
			case 121:
				return World.enemyUnits;
			case 122:
				return World.scoreValue;
			case 123:
				return World.killCount;
			case 124:
				if (World.won) {
					return 1;
				}

				return 0;
			case 125:
				if (World.lost) {
					return 1;
				}

				return 0;
			default:
				break;
		}

		// a register field yields its value, anything else yields 0
		int value;
		// Unit fields whose unit is missing also land here and so read as 0; for example field 2
		// resolves to 2, equal to the field.
		if ((value = resolve(slot, field)) == field) {
			return 0;
		}
		return value;
	}

	/**
	 * Writes the value to the field named by fieldId, with all three operands resolved here even
	 * when the caller already resolved them. Unknown fields and unit fields whose unit is missing
	 * change nothing.
	 */
	private static void writeOperand(int slot, int target, int field, int newValue) {
		int unitId = resolve(slot, target);
		int fieldId = resolve(slot, field);
		int value = resolve(slot, newValue);
		Unit unit;
		switch (fieldId) {
			case 1:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					// Kinds 5 and 6 receive the value as an event through onEvent; other kinds
					// store it directly as the sub-state.
					if (unit.kind == 5) {
						((GameUnit) unit).onEvent(value);
						return;
					}

					if (unit.kind == 6) {
						((Creature) unit).onEvent(value);
						return;
					}

					unit.subState = value;
					return;
				}
				break;
			case 2:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					unit.setPosition(value, unit.y);
					return;
				}
				break;
			case 3:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					unit.setPosition(unit.x, value);
					return;
				}
				break;
			case 4:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					unit.facing = (byte) value;
					return;
				}
				break;
			case 5:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					unit.setAnimation(value);
					return;
				}
				break;
			case 6:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					unit.frame = value;
					return;
				}
				break;
			case 7:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					// Changing a building's team moves its type count from the old team to the new
					// one and lowers the old team's building total, then releases territory while
					// team still holds the old value before setting the new team. Only a move to
					// team 0 uncovers fog in a radius of buildingParam(type, 8) times 8 and claims
					// territory; the new team's total then rises. Setting the same team does
					// nothing.
					if (unit.kind == 6) {
						Creature creature = (Creature) unit;
						int team = value;
						if (creature.team != team) {
							World.removeCount(6, creature.buildingType, creature.team);
							World.addCount(6, creature.buildingType, team);
							AiState.refresh();
							if (creature.team == 0) {
								--World.playerBuildings;
							}

							if (creature.team == 1) {
								--World.enemyBuildings;
							}

							creature.claimTerritory(false);
							creature.team = (byte) team;
							if (creature.team == 0) {
								if (Config.fogEnabled) {
									int radius = World.buildingParam(creature.buildingType, 8) << 3;
									World.uncoverFog(creature.x, creature.y, radius);
								}

								creature.claimTerritory(true);
							}

							if (creature.team == 0) {
								++World.playerBuildings;
							}

							if (creature.team == 1) {
								++World.enemyBuildings;
							}
						}
					}

					// A kind 5 unit delegates the whole team change to changeTeam.
					if (unit.kind == 5) {
						((GameUnit) unit).changeTeam(value);
						return;
					}
				}
				break;
			case 8:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					if (unit.kind == 6) {
						((Creature) unit).health = (short) value;
					}

					// Raising health above maxHealth raises maxHealth to match, so 150 over a
					// maximum of 100 leaves both at 150.
					if (unit.kind == 5) {
						((GameUnit) unit).health = (short) value;
						if (((GameUnit) unit).health > ((GameUnit) unit).maxHealth) {
							((GameUnit) unit).maxHealth = ((GameUnit) unit).health;
							return;
						}
					}
				}
				break;
			case 9:
				if ((unit = World.findUnit(-1, unitId)) != null && unit.kind == 5) {
					((GameUnit) unit).upgradeLevel = (byte) value;
					return;
				}
				break;
			case 100:
				World.gold = value;
				return;
			case 103:
				World.enemyGold = value;
				return;
			case 106:
				// The value is multiplied by 1000, the inverse of the division in readOperand.
				World.cooldowns[unitId] = value * 1000;
				return;
			case 107:
				AiState.setState(value, true);
				return;
			case 108:
				World.timer = value;
				return;
			case 109:
				World.maxCount = value;
				return;
			case 111:
				World.timerTicks = value * 14;
				return;
			case 112:
				AiState.turnTimer = value * 14;
				return;
			case 118:
				if ((unit = World.findUnit(-1, unitId)) != null) {
					unit.renderMode = value;
					return;
				}
				break;
			case 121:
				World.enemyUnits = value;
				return;
			case 122:
				World.scoreValue = value;
				return;
			case 123:
				World.killCount = value;
				return;
			// Register fields write slot words 5 to 8, narrowed to short.
			case 15000:
				slots[slot][5] = (short) value;
				return;
			case 15001:
				slots[slot][6] = (short) value;
				return;
			case 15002:
				slots[slot][7] = (short) value;
				return;
			case 15003:
				slots[slot][8] = (short) value;
				break;
			default:
				break;
		}

	}

	// Operands 15000..15003 refer to the slot's registers; any other value is a literal.
	public static int resolve(int slot, int operand) {
		// Register contents are shorts widened to int, so a register holding -1 yields -1; resolve
		// has no side effects, so it can be called in any order.
		switch (operand) {
			case 15000:
				return slots[slot][5];
			case 15001:
				return slots[slot][6];
			case 15002:
				return slots[slot][7];
			case 15003:
				return slots[slot][8];
			default:
				return operand;
		}
	}
}

package unnamed;

import java.io.IOException;

public class Unit implements Layout {
    /**
     * Shared counter behind nextSerial; it is not tied to any one unit and keeps counting across
     * all calls.
     */
    private static short serial = 0;

    public static short nextSerial() {
        // Addition binds tighter than the mask, so this is (serial + 1) & 0xfff: values run
        // 1..4095 and then wrap to 0. For example, serial 4095 gives 4096 & 0xfff = 0. The result
        // is stored back before it is returned.
        return serial = (short) (serial + 1 & 0xfff);
    }

    /**
     * High 16 bits of handle(). Render for kind 13 also compares group to decide whether the
     * hovered unit belongs to the same group as this one.
     */
    short group;
    /**
     * Low 16 bits of handle(). Trail and helper units are also found by their bare slot through
     * World.unitAt, so params[14], params[13] or params[5] of projectiles and arrows store it.
     * Capture logic compares it against the low half of a unit's targetId.
     */
    short slot;
    /**
     * reset() sets -1, which marks an empty slot; release() returns at once for -1. Each other
     * value selects one branch in every switch of this class.
     */
    int kind;                   // type
    int actionCode;
    /**
     * Bits read here: 8 skips update, 16 hides from render, 32 marks a finished animation cycle,
     * 0x80 lets the default kinds animate, 512 removes kinds 2 and 16 once their animation ends,
     * 0x800 holds the last frame, 0x2000 draws without the viewTop offset, 0x4000 stops a Creature
     * from acquiring or keeping targets, and 0x8000 makes the unit untargetable and immune to
     * applyDamage. The low three bits are passed as the draw transform.
     */
    int stateFlags;             // bit flags
    int x;
    int y;
    /**
     * directionOf maps 0 to straight up (negative dy), 2 to right, 4 to down and 6 to left, with
     * odd values on the diagonals. turnToward wraps 7 back to 0.
     */
    byte facing;                // direction 0-7
    int renderMode;
    /**
     * Per-kind state machine. For kind 7 the sign matters: a value of 0 or more is an unarmed
     * barrel's power, and applyDamage negates it to arm the explosion. setKind sets it to -1.
     */
    int subState;
    /**
     * Reused per kind as a tick counter: retarget delay and turn timer for Creatures, fuse for
     * barrels, income timer for capture points, lifetime for bolts and arrows, drop interval for
     * the strike craft.
     */
    int counter;                // timer
    /**
     * Only kind 13 variant 3 uses it, as its 200-tick scoring timer; reset() does not clear it, so
     * a reused slot starts from whatever value is left.
     */
    int spawnTimer;
    /**
     * Capture progress for kind 13 and for Creature buildingType 7; drawProgressBar draws it
     * against a maximum.
     */
    int accumulator;
    /**
     * Sizes come from setKind, initTrail, or the arrow code in fireAt. Trail units lay it out as
     * an 8-short header followed by 7 shorts per segment slot.
     */
    short[] params;             // per-kind parameters
    /**
     * Allocated only by setKind for the kinds that need it, so methods that index it require the
     * matching kind.
     */
    private int[] args;         // per-kind integer arguments
    private int hudTextId;      // text id of the status label
    /**
     * Index into ObjectTable.slots. drawSprite and several render cases skip negative values, but
     * setAnimation, advanceAnimation and screenPosition index the table without checking, so it
     * must be set first.
     */
    int spriteSet;              // sprite sub-index (-1 = none)
    int animation;
    int frame;
    /**
     * A value of 0 means the current cell has no duration. advanceAnimation then does nothing and
     * isAnimationDone reports true.
     */
    int frameTicks;             // ticks until next frame
    int targetX;                // set by script op 13; nothing in this half reads it

    /**
     * Unlike reset(), this leaves kind at 0 rather than -1, and it never touches group, subState
     * or spawnTimer, which keep their default 0.
     */
    public Unit(int slot) {
        this.slot = (short) slot;
        kind = 0;
        actionCode = 0;
        stateFlags = 0;
        x = 0;
        y = 0;
        renderMode = 0;
        counter = 0;
        accumulator = 0;
        args = null;
        params = null;
        spriteSet = 0;
        animation = 0;
        frame = 0;
        frameTicks = 0;
        facing = 0;
        hudTextId = 0;
    }

    /**
     * Clears per-kind arrays and animation state and marks the slot empty with kind -1. slot,
     * group, subState and spawnTimer are left as they were; setKind sets subState afterwards.
     */
    public final void reset() {
        kind = -1;
        actionCode = 0;
        stateFlags = 0;
        x = 0;
        y = 0;
        renderMode = 0;
        counter = 0;
        accumulator = 0;
        args = null;
        params = null;
        spriteSet = 0;
        animation = 0;
        frame = 0;
        frameTicks = 0;
        facing = 0;
        hudTextId = 0;
    }

    /**
     * Arrays are reallocated only when the kind actually changes. Calling it again with the same
     * kind keeps the existing params and args and their contents, but still sets subState and
     * spriteSet to -1 and clears stateFlags. Kinds not listed get no arrays at all.
     */
    public final void setKind(int newKind) {
        if (kind != newKind) {
            reset();
            switch (newKind) {
                case 2:
                case 16:
                    // For kinds 2 and 16, args[1] is the start delay that update counts down; init
                    // overwrites both entries.
                    args = new int[2];
                    args[0] = -1;
                    args[1] = 0;
                    break;
                case 13:
                    // For kind 13, params holds the variant, owner team, max and current health,
                    // hover flag, challenging team and a one-shot flag. params[5] = 2 means no
                    // team is currently capturing. args keeps the handles of the marker and flag
                    // that prepare spawns for variant 1.
                    params = new short[7];
                    args = new int[2];
                    params[4] = 0;
                    params[5] = 2;
                    break;
                case 103:
                    params = new short[16];
                    break;
                case 105:
                    params = new short[5];
                    break;
                case 106:
                    args = new int[6];
                    break;
                case 109:
                    params = new short[8];
                    break;
                case 111:
                    params = new short[16];
                    break;
                case 113:
                    params = new short[6];
                    break;
                case 118:
                    params = new short[3];
                    break;
                case 119:
                    args = new int[6];
                    break;
                case 120:
                    args = new int[6];
                    break;
                case 121:
                    args = new int[2];
                    break;
                case 122:
                    params = new short[2];
                    break;
                case 125:
                    params = new short[1];
                    break;
                case 126:
                    args = new int[6];
                    break;
                case 127:
                    args = new int[2];
                    break;
                default:
                    break;
            }
        }
        // Applied even when the kind was unchanged, so each call restarts the state machine with
        // no sprite selected.
        kind = newKind;
        subState = -1;
        spriteSet = -1;
        stateFlags = 0;
    }

    /**
     * Runs per-kind teardown before a slot is reused; an empty slot (kind -1) is ignored.
     * actionCode is cleared for every kind, and kinds 5 and 6 return right after their own
     * cleanup.
     */
    public final void release() {
        if (kind == -1) {
            return;
        }
        actionCode = 0;
        switch (kind) {
            // GameUnit does its own teardown through onRelease.
            case 5:
                ((GameUnit) this).onRelease();
                return;
            case 6: {
                Creature creature;
                // The linked unit's slot is freed before the link is cleared, so the freed handle
                // is the one that was still stored. Then the building's footprint is cleared from
                // the world and the world queue is flushed.
                World.freeSlot((creature = (Creature) this).linkedId);
                creature.linkedId = -1;
                creature.itemOffset = -1;
                World.clearFootprint(creature.x, creature.y, 0 + creature.buildingType, 0);
                World.flushQueue();
                return;
            }
            case 105:
                ((EffectTrigger) this).text = null;
                break;
            default:
                break;
        }
    }

    /**
     * Reads a saved record in a fixed order: actionCode, x, y, then kind-specific fields. The
     * reading order must match the writer byte for byte. kind must already be set through setKind,
     * both to pick the branch and because kind 13 writes into params. Going through setPosition
     * lets kind 5 update its rule counters.
     */
    public final void readState(DataReader in) throws IOException {
        actionCode = in.readInt();
        setPosition(in.readInt(), in.readInt());
        switch (kind) {
            case 0:
            case 1:
                spriteSet = in.read();
                animation = in.read();
                // OR-ed in, so any bits already set before loading are kept together with the
                // saved ones.
                stateFlags |= in.read();
                renderMode = in.read();
                if (kind == 1) {
                    frame = in.read();
                    return;
                }
                break;
            case 2:
            case 16:
                spriteSet = in.read();
                animation = in.read();
                stateFlags |= in.read();
                renderMode = in.read();
                return;
            case 5:
                ((GameUnit) this).readUnitState(in);
                return;
            case 6: {
                Creature creature;
                (creature = (Creature) this).buildingType = (byte) in.read();
                creature.team = (byte) in.read();
                creature.side = (byte) in.read();
                return;
            }
            case 7:
                subState = in.read();
                return;
            case 13:
                // The byte casts sign-extend, so a stored byte above 127 arrives as a negative
                // variant or owner.
                params[0] = (byte) in.read();
                params[1] = (byte) in.read();
                // Max and current health both start from the one saved int; damage then lowers
                // params[3] only.
                params[2] = params[3] = (short) in.readInt();
                break;
            default:
                break;
        }
    }

    /**
     * Sets up derived state after loading. Kinds 5 and 6 take their stats from their type tables,
     * barrels get sprite set 12, and kind 13 picks its look from variant and owner.
     */
    public final void prepare() {
        switch (kind) {
            case 5:
                ((GameUnit) this).applyUnitTypeStats();
                return;
            case 6:
                ((Creature) this).applyBuildingStats();
                return;
            case 7:
                renderMode = 3;
                spriteSet = 12;
                return;
            case 13: {
                params[4] = 0;
                accumulator = 0;
                renderMode = 3;
                animation = 0;
                // Variants 0 and 3 are capture points using sprite set 39. Variant 2 uses sprite
                // set 45. Variant 1 spawns a marker and a flag and keeps their handles in args, so
                // update can free both when the structure is destroyed.
                if (params[0] != 0 && params[0] != 3) {
                    if (params[0] == 2) {
                        spriteSet = 45;
                    } else if (params[0] == 1) {
                        spriteSet = 0;
                        Unit marker = World.spawnUnit(121);
                        // A life of -1 makes the kind-121 marker never count down to 0, so it
                        // stays until its slot is freed.
                        marker.initMarker(-1, x - 3, y - 56);
                        args[0] = marker.handle();
                        Unit flag = World.spawnUnit(124);
                        flag.accumulator = 0;
                        flag.renderMode = 2;
                        flag.animation = 0;
                        flag.subState = 0;
                        flag.spriteSet = 28;
                        flag.x = x;
                        flag.y = y;
                        args[1] = flag.handle();
                    }
                } else {
                    spriteSet = 39;
                    if (params[0] == 0) {
                        // Team 0 takes its look from sideA and team 1 from sideB. When both teams
                        // share a side, team 1 gets the alternate frames so the two stay
                        // distinguishable. For example, owner 1 with sideA = sideB = 0 gives
                        // animation 13, while sideA = 1 and sideB = 0 gives 6.
                        if (params[1] == 0 && World.sideA == 0) {
                            setAnimation(6);
                        } else if (params[1] == 0 && World.sideA == 1) {
                            setAnimation(20);
                        } else if (params[1] == 1 && World.sideB == 0) {
                            if (World.sideA == World.sideB) {
                                setAnimation(13);
                            } else {
                                setAnimation(6);
                            }
                        } else if (params[1] == 1 && World.sideB == 1) {
                            if (World.sideA == World.sideB) {
                                setAnimation(27);
                            } else {
                                setAnimation(20);
                            }
                        } else if (params[1] == 1 && World.sideB == 0) {
                            if (World.sideA == World.sideB) {
                                setAnimation(13);
                            } else {
                                setAnimation(6);
                            }
                        }
                        // -2049 is ~0x800, so the hold-last-frame bit is cleared and the flag
                        // animation loops. refreshAnimation then overrides the look when the owner
                        // is neutral (2).
                        stateFlags &= -2049;
                        refreshAnimation();
                    } else {
                        // Variant 3 uses the same team and side rules as variant 0, with its own
                        // animation block: 32, 36, 40 or 44.
                        if (params[1] == 0 && World.sideA == 0) {
                            setAnimation(32);
                        } else if (params[1] == 0 && World.sideA == 1) {
                            setAnimation(40);
                        } else if (params[1] == 1 && World.sideB == 0) {
                            if (World.sideA == World.sideB) {
                                setAnimation(36);
                            } else {
                                setAnimation(32);
                            }
                        } else if (params[1] == 1 && World.sideB == 1) {
                            if (World.sideA == World.sideB) {
                                setAnimation(44);
                            } else {
                                setAnimation(40);
                            }
                        }
                        stateFlags &= -2049;
                        refreshAnimation();
                    }
                }
                // Cleared so that variant 1's update sets animation 0 exactly once on its first
                // tick.
                params[6] = 0;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Runs once after prepare; init also calls it. Kinds 2 and 16 need nothing here, and other
     * kinds without a case do nothing.
     */
    public final void activate() {
        switch (kind) {
            case 2:
            case 16:
                return;
            case 5:
                ((GameUnit) this).onActivate();
                return;
            case 6:
                ((Creature) this).onActivate();
                return;
            case 13: {
                refreshAnimation();
                // Registers the structure with the world counts under its variant and owner, and
                // counts variants 0 and 3 as capture points for the AI state.
                World.addCount(13, params[0], params[1]);
                if (params[0] == 3 || params[0] == 0) {
                    AiState.capturePoints++;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * One simulation tick. Bit 8 freezes every kind; otherwise the per-kind branch below runs, and
     * most branches end with a return.
     */
    public final void update() {
        if ((stateFlags & 8) != 0) {
            return;
        }
        switch (kind) {
            case 2:
            case 16: {
                // args[1] is a start delay. At 0 the animation restarts, and once it goes negative
                // the effect animates, disappearing after one full cycle when flag 512 is set.
                // With delay 2, ticks see 2, 1 and 0; the third tick restarts the animation and
                // the fourth starts animating. render draws nothing until args[1] is negative.
                int delay = this.args[1];
                if (delay >= 0) {
                    if (delay == 0) {
                        setAnimation(animation);
                    }
                    delay--;
                } else {
                    advanceAnimation();
                    if ((stateFlags & 512) != 0 && isAnimationDone()) {
                        World.removeUnit(this);
                    }
                }
                args[1] = delay;
                return;
            }
            case 5:
                ((GameUnit) this).updateUnit();
                return;
            case 6: {
                Creature creature;
                // Subtates 20 to 22 play the removal animation and then pay out. The gain is
                // health × table value / (2 × maxHealth): for example, 50 of 100 health with a
                // table value of 400 gives 50 × 400 / 200 = 100 gold, shown as "100$". The
                // building is then counted out of World.alive and removed.
                switch ((creature = (Creature) this).subState) {
                    case 20:
                        creature.subState = 21;
                        break;
                    case 21:
                        creature.advanceAnimation();
                        if (creature.isAnimationDone()) {
                            creature.subState = 22;
                        }
                        break;
                    case 22: {
                        int gain = creature.health * World.buildingParam(creature.buildingType, 15) / (2 * creature.maxHealth);
                        ByteText text = new ByteText(64, 1);
                        Geometry.formatNumber(text, gain, 0);
                        text.appendString("$");
                        World.showText(0, creature.x, creature.y, 60, text, -1);
                        World.gold += gain;
                        World.alive--;
                        World.removeUnit(creature);
                        break;
                    }
                    default:
                        break;
                }
                // Recomputed every tick, so an enemy building can become unseen again. Team 0
                // buildings are always seen; other teams need visibility 40 or more at the screen
                // centre.
                if (creature.team == 0) {
                    creature.seen = true;
                } else if (World.visibilityAt(creature.getScreenCenter()) >= 40) {
                    creature.seen = true;
                } else {
                    creature.seen = false;
                }
                // While under construction and not dying (subState 2), the building only animates
                // and counts up, and the return below skips combat entirely.
                if (creature.underConstruction && creature.health > 0 && creature.subState != 2) {
                    creature.advanceAnimation();
                    // When instant building applies to the creature's team, or to team 0, the
                    // counter jumps straight to the table value so the construction ends this
                    // tick.
                    if (World.instantBuildFor[creature.team] > 0 || World.instantBuild && creature.team == 0) {
                        creature.counter = World.buildingParam(creature.buildingType, 15);
                    }
                    // Construction advances in steps of 4 per tick until it reaches the kind's
                    // table value.
                    creature.counter += 4;
                    // On completion each buildingType gets its finished sprite set. Types 4 to 7
                    // also refresh their bounds, since the new sprite's size can differ.
                    // changeState forwards to onEvent, which does nothing in Unit itself.
                    if (creature.counter >= World.buildingParam(creature.buildingType, 15)) {
                        creature.underConstruction = false;
                        switch (creature.buildingType) {
                            case 0:
                                creature.spriteSet = 44;
                                break;
                            case 1:
                                creature.spriteSet = 51;
                                break;
                            case 2:
                                creature.spriteSet = 50;
                                break;
                            case 3:
                                creature.spriteSet = 48;
                                break;
                            case 4:
                                creature.spriteSet = 53;
                                creature.refreshBounds();
                                break;
                            case 5:
                                creature.spriteSet = 52;
                                creature.refreshBounds();
                                break;
                            case 6:
                                creature.spriteSet = 53;
                                creature.refreshBounds();
                                break;
                            case 7:
                                creature.spriteSet = 54;
                                creature.refreshBounds();
                                break;
                            default:
                                break;
                        }
                        creature.changeState(0);
                        creature.counter = 0;
                    }
                    return;
                }
                // The loop below runs its capture logic once: every path after the scan ends in a
                // break.
                if (creature.buildingType == 7) {
                    // capture point: the team with units nearby slowly takes it over
                    short bestTeam = 2;
                    short teamCount = 0;
                    int range = 70;
                    // Being hit recently widens the capture radius from 70 to 160. "Recently"
                    // means Config.now has moved less than 140 past lastHitTime.
                    if (Config.now - creature.lastHitTime < 140L) {
                        range = 160;
                    }
                    int index = 0;
                    while (true) {
                        // Scans the 64 GameUnit slots for live units in range. The first team seen
                        // becomes bestTeam; meeting a second team sets bestTeam to 2 (contested)
                        // and leaves the scan at once, because that path neither advances index
                        // nor continues.
                        if (index < 64) {
                            if (World.slotUsed[index] != 1 || !creature.isInRange(World.units[index], range)
                                    || ((GameUnit) World.units[index]).health <= 0) {
                                index++;
                                continue;
                            }
                            GameUnit unit;
                            // A unit of type 7 that is cloaked at level 16 or above is revealed
                            // when it is inside the scan range.
                            if ((unit = (GameUnit) World.units[index]).unitType == 7 && unit.cloakLevel >= 16) {
                                unit.changeState(11);
                                unit.cloakLevel = 0;
                            }
                            teamCount++;
                            if (bestTeam != ((GameUnit) World.units[index]).team && bestTeam == 2) {
                                bestTeam = ((GameUnit) World.units[index]).team;
                                index++;
                                continue;
                            }
                            if (bestTeam == ((GameUnit) World.units[index]).team || bestTeam == 2) {
                                index++;
                                continue;
                            }
                            bestTeam = 2;
                        }
                        // With no contest and a challenger that differs from the owner, progress
                        // grows by the number of units counted this tick and ownership flips at
                        // 200. For example, 4 units take 50 ticks. A contested or empty area
                        // resets both progress and challenger, and an owner holding its own ground
                        // only resets progress.
                        if (bestTeam != creature.team) {
                            if (bestTeam != 2) {
                                // Progress is kept in captureTeam as the team making it;
                                // switching challengers restarts the accumulator.
                                if (creature.captureTeam != bestTeam) {
                                    creature.captureTeam = bestTeam;
                                    creature.accumulator = 0;
                                }
                                creature.accumulator += teamCount;
                                if (creature.accumulator >= 200) {
                                    creature.captureTeam = 2;
                                    creature.accumulator = 0;
                                    creature.team = (byte) bestTeam;
                                    // Team 0 takes its side from sideA and team 1 from sideB. Side
                                    // 0 uses animation 16 + facing and side 1 uses 40 + facing.
                                    // Any other team keeps the byte written above and its current
                                    // animation.
                                    if (bestTeam == 0 && World.sideA == 0) {
                                        creature.team = 0;
                                        creature.side = 0;
                                        creature.setAnimation(16 + creature.facing);
                                    } else if (bestTeam == 0 && World.sideA == 1) {
                                        creature.team = 0;
                                        creature.side = 1;
                                        creature.setAnimation(40 + creature.facing);
                                    } else if (bestTeam == 1 && World.sideB == 0) {
                                        creature.team = 1;
                                        creature.side = 0;
                                        creature.setAnimation(16 + creature.facing);
                                    } else if (bestTeam == 1 && World.sideB == 1) {
                                        creature.team = 1;
                                        creature.side = 1;
                                        creature.setAnimation(40 + creature.facing);
                                    }
                                    // After a flip the building forgets its target and returns to
                                    // idle, and the hold bit is cleared so the new animation
                                    // loops.
                                    creature.stateFlags &= -2049;
                                    creature.targetId = -1;
                                    creature.subState = 0;
                                    // Units of the new owner within range stop targeting this
                                    // building. Only the slot half of their targetId is compared,
                                    // so group is ignored.
                                    for (int other = 0; other < 64; other++) {
                                        if (World.slotUsed[other] == 1 && creature.isInRange(World.units[other], range)
                                                && ((GameUnit) World.units[other]).health > 0
                                                && ((GameUnit) World.units[other]).team == creature.team) {
                                            int owner = ((GameUnit) World.units[other]).targetId & 0xffff;
                                            if (creature.slot == owner) {
                                                ((GameUnit) World.units[other]).targetId = -1;
                                            }
                                        }
                                    }
                                }
                                break;
                            }
                            creature.accumulator = 0;
                            creature.captureTeam = 2;
                            break;
                        }
                        creature.accumulator = 0;
                        break;
                    }
                }

                // linkedId is the handle of a linked unit whose visibility bit 16 follows this
                // creature.
                if (creature.linkedId > 0) {
                    Unit linked = World.unitById(creature.linkedId);
                    // With fog on, the linked unit is hidden exactly when this building is unseen.
                    // Independently of fog, a hidden building (bit 16) always hides its linked
                    // unit too.
                    if (Config.fogEnabled) {
                        if (creature.seen) {
                            linked.stateFlags &= -17;
                        } else {
                            linked.stateFlags |= 16;
                        }
                    }
                    if ((creature.stateFlags & 16) != 0) {
                        linked.stateFlags |= 16;
                    }
                }

                // Checked again because the steps above can run changeState, whose handling may
                // set the freeze bit.
                if ((creature.stateFlags & 8) != 0) {
                    return;
                }
                // reloadTimer counts up to reloadTime + 1 and acts as the fire cooldown: firing
                // resets it to 0 and is allowed only once it exceeds reloadTime.
                if (creature.reloadTimer <= creature.reloadTime) {
                    creature.reloadTimer++;
                }
                // The idle and attack states below call advanceAnimation and isAnimationDone, so
                // the sprite-set check here keeps those from indexing a missing sprite.
                if (creature.spriteSet >= 0) {
                    creature.advanceAnimation();
                }
                switch (creature.subState) {
                    case 0: {
                        // Every buildingType from 0 to 7 is excluded, so this idle routine runs only
                        // for other buildingType values when not showing damage.
                        if (creature.buildingType != 0 && creature.buildingType != 3 && creature.buildingType != 6 && creature.buildingType != 2
                                && creature.buildingType != 1 && creature.buildingType != 4 && creature.buildingType != 5
                                && creature.buildingType != 7 && !creature.showsDamage) {
                            creature.idleTimer--;
                            if (creature.idleTimer <= 0 && creature.isAnimationDone()) {
                                creature.idleTimer = (byte) Geometry.randomRange(14, 140);
                                if (creature.buildingType == 6) {
                                    creature.setAnimation(17);
                                } else if (creature.buildingType == 7 && creature.team != 2) {
                                    if (creature.side == 0) {
                                        creature.setAnimation(16);
                                    } else {
                                        creature.setAnimation(40);
                                    }
                                } else {
                                    creature.setAnimation(0);
                                }
                            } else if (creature.idleTimer > 0 && creature.isAnimationDone()) {
                                creature.updateFacingAnimation();
                            }
                        }
                        // The retarget search runs on a 5-tick rhythm: counter is reset to 4 and
                        // only acts once it drops below 0. Bit 0x4000 suppresses the search. A
                        // creature of the same team is never kept as a target, and a building at 0
                        // health does not enter the attack state.
                        if (creature.armed) {
                            creature.counter--;
                            if (creature.counter < 0) {
                                creature.counter = 4;
                                Unit found;
                                if ((creature.stateFlags & 0x4000) == 0
                                        && (found = creature.findTarget(creature.team, creature.fireRange, creature.fireRange, 16, false)) != null) {
                                    if (found.kind == 6 && ((Creature) found).team == creature.team) {
                                        creature.targetId = -1;
                                        return;
                                    }
                                    if (creature.health > 0) {
                                        creature.targetId = found.handle();
                                        creature.changeState(1);
                                    }
                                }
                            }
                        }
                        return;
                    }
                    // Attack state. The target must still exist, be alive and not be a same-team
                    // building; otherwise the building drops it, and it returns to idle only once
                    // its current animation has finished.
                    case 1: {
                        Unit targetUnit;
                        boolean terminate;
                        if ((targetUnit = World.unitById(creature.targetId)) != null && targetUnit.getHealth() > 0
                                && (targetUnit.kind != 6 || ((Creature) targetUnit).team != creature.team)) {
                            // Range uses Manhattan distance against fireRange; a target with bit
                            // 0x8000 (untargetable) ends the attack.
                            if (Math.abs(targetUnit.x - creature.x) + Math.abs(targetUnit.y - creature.y) <= creature.fireRange
                                    && (targetUnit.stateFlags & 0x8000) == 0 && (creature.stateFlags & 0x4000) == 0) {
                                terminate = false;
                            } else {
                                creature.counter = 0;
                                creature.targetId = -1;
                                creature.changeState(0);
                                terminate = true;
                            }
                        } else {
                            creature.counter = 0;
                            creature.targetId = -1;
                            if (creature.isAnimationDone()) {
                                creature.changeState(0);
                            }
                            terminate = true;
                        }
                        if (!terminate) {
                            // faceTargetId, when set, overrides which unit the building aims at;
                            // shots still go to targetId.
                            Unit aimUnit = World.unitById(creature.targetId);
                            if (creature.faceTargetId != -1) {
                                aimUnit = World.unitById(creature.faceTargetId);
                            }
                            if (aimUnit != null) {
                                byte dir = directionOf(aimUnit.x - creature.x, aimUnit.y - creature.y);
                                // A slow-turning building rotates one step every third tick, since
                                // counter has to exceed 2 and is zeroed after each step. It does
                                // not fire until it faces the target. Other buildings snap to the
                                // direction at once.
                                if (creature.turnsSlowly && dir != creature.facing) {
                                    if (creature.counter > 2) {
                                        creature.facing = turnToward(dir, creature.facing);
                                        creature.updateFacingAnimation();
                                        creature.counter = 0;
                                    }
                                } else {
                                    creature.facing = dir;
                                }
                                if (creature.turnsSlowly) {
                                    creature.counter++;
                                    if (creature.facing != dir) {
                                        return;
                                    }
                                }
                                // Types 6 and 4 do not fire at all until reloadTimer has reached
                                // reloadTime.
                                if ((creature.buildingType == 6 || creature.buildingType == 4) && creature.reloadTimer < creature.reloadTime) {
                                    new StringBuffer().append(" _firingTimer = ").append(creature.reloadTimer)
                                            .append(" _fire_rate = ").append(creature.reloadTime);
                                    return;
                                }
                                int[] shot;
                                // attachPoint returns [x, y, 1] when the frame has that point and
                                // [x, y, -1] when it does not. Shots go only from points that
                                // exist, with index 1 serving as a second barrel.
                                if ((shot = creature.attachPoint(0, 0))[2] > 0) {
                                    ((Unit) creature).fireAt(creature.team, creature.boltColor(), creature.weapon, creature.attackPower, creature.targetId, shot[0], shot[1]);
                                }
                                int[] shot2;
                                if ((shot2 = creature.attachPoint(0, 1))[2] > 0) {
                                    ((Unit) creature).fireAt(creature.team, creature.boltColor(), creature.weapon, creature.attackPower, creature.targetId, shot2[0], shot2[1]);
                                }
                                // Once reloaded, the fire animation (base + facing) restarts and
                                // the cooldown begins again. The base is 8 for types 0-5, 25 for
                                // type 6, 24 or 48 for type 7 depending on side, and 17 otherwise;
                                // for example, type 6 facing 3 plays 28.
                                if (creature.reloadTimer > creature.reloadTime) {
                                    int reloadAnim = 17;
                                    switch (creature.buildingType) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                            reloadAnim = 8;
                                            break;
                                        case 6:
                                            reloadAnim = 25;
                                            break;
                                        case 7:
                                            if (creature.side == 0) {
                                                reloadAnim = 24;
                                                break;
                                            }
                                            reloadAnim = 48;
                                            break;
                                        default:
                                            break;
                                    }
                                    if (creature.animation != reloadAnim + creature.facing) {
                                        creature.setAnimation(reloadAnim + creature.facing);
                                    }
                                    creature.reloadTimer = 0;
                                    return;
                                }
                                if (creature.isAnimationDone()) {
                                    creature.updateFacingAnimation();
                                }
                            }
                        }
                        return;
                    }
                    // State 2 removes the building through die(false) and state 4 through
                    // die(true). State 3 waits until counter passes 14 before switching to state
                    // 2.
                    case 2:
                        creature.die(false);
                        return;
                    case 3:
                        creature.counter++;
                        if (creature.counter > 14) {
                            creature.changeState(2);
                        }
                        break;
                    case 4:
                        creature.die(true);
                        return;
                    default:
                        break;
                }
                return;
            }
            case 7: {
                // Only an armed barrel (negative subState) counts down. At 0 it hits every used
                // slot except itself within Manhattan 75 for -subState × (100 - dist): power 2 at
                // distance 25 deals 150. On the next tick counter is -1 and the barrel is removed.
                // Other barrels it hits arm with their own distance-based delays, which makes
                // chains.
                if (subState < 0) {
                    counter--;
                    if (counter == 0) {
                        int cx = x;
                        int cy = y;
                        for (int i = 0; i < 454; i++) {
                            Unit other;
                            int dist;
                            if (World.slotUsed[i] == 1 && i != slot
                                    && (dist = Math.abs((other = World.units[i]).x - cx) + Math.abs(other.y - cy)) < 75) {
                                other.applyDamage(-subState * (100 - dist), 1, handle());
                            }
                        }
                        return;
                    }
                    if (counter < 0) {
                        World.removeUnit(this);
                    }
                }
                return;
            }
            case 13: {
                advanceAnimation();
                // The owner is captured before the scan, so income this tick goes to the team that
                // owned the point when the tick began, even if the scan flips it.
                short owner = params[1];
                GameUnit nearestBoss = null;
                // The capture rules match Creature type 7's, with a fixed radius of 100 and a
                // threshold of 150. The last type-9 unit met in slot order is remembered for the
                // healing branch. A second team ends the scan with bestTeam 2, and only units
                // before that point are counted.
                if (params[0] == 0 || params[0] == 3) {
                    short bestTeam = 2;
                    short teamCount = 0;
                    int index = 0;
                    while (true) {
                        if (index < 64) {
                            if (World.slotUsed[index] != 1 || !isInRange(World.units[index], 100)
                                    || ((GameUnit) World.units[index]).health <= 0) {
                                index++;
                                continue;
                            }
                            GameUnit candidate;
                            if ((candidate = (GameUnit) World.units[index]).unitType == 7 && candidate.cloakLevel >= 16) {
                                candidate.changeState(11);
                                candidate.cloakLevel = 0;
                            }
                            if (candidate.unitType == 9) {
                                nearestBoss = (GameUnit) World.units[index];
                            }
                            // Cloaked units and team 3 neither capture nor contest.
                            if (candidate.canCloak && candidate.cloakLevel >= 16 || candidate.team == 3) {
                                index++;
                                continue;
                            }
                            teamCount++;
                            if (bestTeam != ((GameUnit) World.units[index]).team && bestTeam == 2) {
                                bestTeam = ((GameUnit) World.units[index]).team;
                                index++;
                                continue;
                            }
                            if (bestTeam == ((GameUnit) World.units[index]).team || bestTeam == 2) {
                                index++;
                                continue;
                            }
                            bestTeam = 2;
                        }
                        // owner holds the owning team at tick start; only a different unique team
                        // accumulates capture progress.
                        if (bestTeam != owner) {
                            if (bestTeam != 2) {
                                // params[5] holds the challenging team. A new challenger discards
                                // the previous one's progress, so three units flip a point in 50
                                // ticks only if the same team holds it alone the whole time.
                                if (params[5] != bestTeam) {
                                    params[5] = bestTeam;
                                    accumulator = 0;
                                }
                                accumulator += teamCount;
                                if (accumulator >= 150) {
                                    // Variant 0 takes the team's flag animations 6, 13, 20 or 27;
                                    // variant 3 further down uses 32, 36, 40 or 44. Both pick by
                                    // side in the same way prepare does.
                                    if (params[0] == 0) {
                                        accumulator = 0;
                                        params[1] = bestTeam;
                                        if (bestTeam == 0 && World.sideA == 0) {
                                            setAnimation(6);
                                        } else if (bestTeam != 0 || World.sideA != 1) {
                                            if (bestTeam == 1 && World.sideB == 0) {
                                                if (World.sideA == World.sideB) {
                                                    setAnimation(13);
                                                } else {
                                                    setAnimation(6);
                                                }
                                            } else if (bestTeam == 1 && World.sideB == 1) {
                                                if (World.sideA == World.sideB) {
                                                    setAnimation(27);
                                                } else {
                                                    setAnimation(20);
                                                }
                                            }
                                        } else {
                                            setAnimation(20);
                                        }
                                        stateFlags &= -2049;
                                        refreshAnimation();
                                        break;
                                    }
                                    accumulator = 0;
                                    params[1] = bestTeam;
                                    if (bestTeam == 0 && World.sideA == 0) {
                                        setAnimation(32);
                                    } else if (bestTeam != 0 || World.sideA != 1) {
                                        if (bestTeam == 1 && World.sideB == 0) {
                                            if (World.sideA == World.sideB) {
                                                setAnimation(36);
                                            } else {
                                                setAnimation(32);
                                            }
                                        } else if (World.sideA == World.sideB) {
                                            setAnimation(44);
                                        } else {
                                            setAnimation(40);
                                        }
                                    } else {
                                        setAnimation(40);
                                    }
                                    stateFlags &= -2049;
                                    refreshAnimation();
                                }
                                break;
                            }
                            // Contested or empty: progress and challenger reset, and
                            // refreshAnimation restores the neutral look if the point has no
                            // owner.
                            accumulator = 0;
                            params[5] = 2;
                            refreshAnimation();
                            break;
                        }
                        // The owner alone holds the point, so any challenger's progress is
                        // dropped. params[5] set to 2 also hides the capture bar in render.
                        accumulator = 0;
                        params[5] = 2;
                        refreshAnimation();
                        break;
                    }
                }
                // Owned capture points produce income; neutral ones (owner 2) do nothing.
                if (owner != 2) {
                    switch (params[0]) {
                        // Every 140 ticks an owned point pays 300 to its owner. With tech bit
                        // 0x200000, a damaged type-9 unit in range takes the tick instead, healing
                        // 100 up to its max: 950 of 1000 becomes 1000, and no gold is paid that
                        // tick.
                        case 0:
                            counter--;
                            if (counter <= 0) {
                                counter = 140;
                                if ((World.playerTech & 0x200000) != 0 && nearestBoss != null
                                        && nearestBoss.health != nearestBoss.maxHealth) {
                                    nearestBoss.health = nearestBoss.health + 100 <= nearestBoss.maxHealth
                                            ? (short) (nearestBoss.health + 100) : nearestBoss.maxHealth;
                                    World.spawnIconText(50, 0, nearestBoss.x, nearestBoss.y, 40, 91, 33, nearestBoss.handle());
                                    return;
                                }
                                if (owner == 0) {
                                    World.gold += 300;
                                    World.showLabel(x, y, 60, 850);
                                    return;
                                }
                                if (owner == 1) {
                                    World.enemyGold += 300;
                                    return;
                                }
                            }
                            break;
                        case 1:
                            // params[6], cleared in prepare, makes the first tick of variant 1 set
                            // animation 0 exactly once.
                            if (params[6] == 0) {
                                setAnimation(0);
                                params[6] = 1;
                            }
                            // When a variant-1 structure's health reaches 0 it turns neutral and
                            // converts captive units within 200 to team 0.
                            if (params[1] != 2 && params[3] <= 0) {
                                params[1] = 2;
                                boolean found = false;
                                for (int index = 0; index < 64; index++) {
                                    if (World.slotUsed[index] == 1 && isInRange(World.units[index], 200)
                                            && ((GameUnit) World.units[index]).captive) {
                                        ((GameUnit) World.units[index]).changeTeam(0);
                                        ((GameUnit) World.units[index]).captive = false;
                                        World.freeSlot(((GameUnit) World.units[index]).captiveMarkerId);
                                        found = true;
                                    }
                                }
                                // The marker and flag that prepare spawned are freed only if at
                                // least one captive was released.
                                if (found) {
                                    World.freeSlot(args[0]);
                                    World.freeSlot(args[1]);
                                }
                                setAnimation(1);
                            }
                            break;
                        case 3:
                            // The effect spawned at (x+5, y-20) carries flag 512, so it removes
                            // itself after one cycle. The score tick every 200 ticks goes to the
                            // owner's counter.
                            if (spawnTimer == 33) {
                                World.spawnUnit(2).init(x + 5, y - 20, 39, 47, 512, 4, 0);
                            }
                            spawnTimer--;
                            if (spawnTimer <= 0) {
                                spawnTimer = 200;
                                if (owner == 0) {
                                    World.scoreValue++;
                                    World.showLabel(x, y - 50, 40, 862);
                                    return;
                                }
                                if (owner == 1) {
                                    World.killCount++;
                                    return;
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 103: {
                // Projectile made by initProjectile. params hold target point, type, team, damage,
                // speed, splash radius, target and owner handle halves, gravity, vertical speed,
                // height, trail slot and a done flag.
                short type = params[2];
                boolean done = params[15] == 1;
                switch (type) {
                    case 1:
                    case 6:
                        // Arcing types 1 and 6 feed their height to the trail and, until impact,
                        // add vertical speed to height and then subtract gravity from the speed.
                        // Launch speed 5 with gravity 1 gives heights 5, 9, 12, 14, 15, 15, 14 and
                        // so on.
                        if (params[14] >= 0) {
                            World.unitAt(params[14]).updateTrail(x, y, params[13]);
                        }
                        if (!done) {
                            advanceAnimation();
                            params[13] += params[12];
                            params[12] -= params[11];
                        }
                        break;
                    case 3:
                        if (params[14] >= 0) {
                            World.unitAt(params[14]).updateTrail(x, y, 0);
                        }
                        break;
                    case 9:
                        if (params[14] >= 0) {
                            World.unitAt(params[14]).updateTrail(x, y, 0);
                        }
                        break;
                    default:
                        break;
                }
                // moveToward returns 1 on arrival. The done flag keeps impact from being applied
                // twice.
                if (moveToward(params[5], false) == 1 && !done) {
                    int effect = World.weaponParam(type, 1);
                    // Handles were split into 16-bit halves in initProjectile. The low half is
                    // masked so its sign extension does not spill into the high half: for example,
                    // 3 and 200 rebuild 3 << 16 | 200.
                    int owner = params[9] & 0xffff | params[10] << 16;
                    Unit hit;
                    if ((hit = World.unitById(params[7] & 0xffff | params[8] << 16)) != null) {
                        if (type == 4) {
                            // Type 4 deals half damage on the direct hit; splash below still uses
                            // the full value. Type 9 also spawns a hit effect.
                            hit.applyDamage(params[4] >> 1, effect, owner);
                        } else {
                            Unit fx;
                            if (type == 9 && (fx = World.spawnUnit(2)) != null) {
                                fx.init(x, y, 10, 3, 512, 4, 0);
                            }
                            hit.applyDamage(params[4], effect, owner);
                        }
                    }
                    if (params[6] > 0) {
                        World.splashDamage(x, y, params[6], params[4], effect, owner);
                    }
                    int impactAnim;
                    // A weapon table value of 0 or more at index 7 names the impact animation to
                    // spawn; a negative value means none. Type 6 also vibrates when no dialog is
                    // open.
                    if ((impactAnim = World.weaponParam(type, 7)) >= 0) {
                        Unit fx;
                        if ((fx = World.spawnUnit(2)) != null) {
                            fx.init(x, y, World.weaponParam(type, 6), impactAnim, 512, 4, 0);
                        }
                        if (Config.vibrationOn && World.dialogState == 0 && type == 6) {
                            Config.display.vibrate(300);
                        }
                    }
                    params[15] = 1;
                    done = true;
                }
                // Trail-carrying types stay until their trail reports it has faded, then both are
                // removed together. A trail type that never got a trail, and any other type, is
                // removed on its first done tick.
                if (done) {
                    if (type == 1 || type == 6 || type == 3 || type == 9) {
                        if (params[14] < 0) {
                            World.removeUnit(this);
                            return;
                        }
                        Unit trail;
                        if (!(trail = World.unitAt(params[14])).isTrailFaded()) {
                            return;
                        }
                        World.removeUnit(trail);
                    }
                    World.removeUnit(this);
                }
                return;
            }
            case 105: {
                EffectTrigger trig = (EffectTrigger) this;
                short[] trigParams = trig.params;
                int life;
                // 32760 marks an endless life that is never decremented. Any other life drops by
                // one per tick, and the unit is removed at 0.
                if ((life = trigParams[1]) != 32760) {
                    life--;
                }
                short op;
                // Op 1 follows a kind-5 unit found by params[4]. If that unit is gone, the label
                // dies at once; when the label expires on its own, it clears the unit's
                // attachedUnit.
                if ((op = trigParams[0]) == 1 && trigParams[4] != -1) {
                    GameUnit owner;
                    if ((owner = (GameUnit) World.findUnit(5, trigParams[4])) != null) {
                        if (life <= 0) {
                            owner.attachedUnit = null;
                        }
                    } else {
                        life = 0;
                    }
                }
                if (life <= 0) {
                    World.removeUnit(trig);
                    return;
                }
                switch (op) {
                    case 0:
                        // counter starts at 0 in initEffect, so op 0 rises one pixel every tick:
                        // each tick takes it from 1 to 0, or from 0 to -1, and resets it to 1.
                        trig.counter--;
                        if (trig.counter <= 0) {
                            trig.y--;
                            trig.counter = 1;
                        }
                        break;
                    case 1: {
                        Unit owner;
                        if ((owner = World.findUnit(5, trigParams[4])) != null) {
                            trig.y = owner.screenPosition(false)[1];
                            trig.x = owner.x;
                        }
                        break;
                    }
                    default:
                        break;
                }
                trigParams[1] = (short) life;
                return;
            }
            case 106: {
                // args[0] is the phase. Phase 0 falls from args[2] toward y, with speed args[3]
                // growing by 1 per tick up to 32. From initDrop's 400-pixel start at speed 4, it
                // lands after 25 ticks, because 4 + 5 + … + 28 = 400.
                switch (this.args[0]) {
                    case 0:
                        args[2] += args[3];
                        if (args[2] >= y) {
                            args[0] = 1;
                            args[2] = y;
                            spriteSet = 55;
                            stateFlags |= 0x800;
                            Config.playSound(true, 4, false);
                            counter = 0;
                            if (Config.vibrationOn) {
                                Config.display.vibrate(2000);
                                return;
                            }
                            break;
                        }
                        args[3]++;
                        if (args[3] > 32) {
                            args[3] = 32;
                            return;
                        }
                        break;
                    case 1:
                        // Ten ticks after landing the blast hits every used slot within the power
                        // table radius, with its damage and effect. The sprite is then hidden and
                        // phase 2 lingers until args[1] passes the table's duration.
                        counter++;
                        if (counter > 10) {
                            Config.playSound(false, 5, false);
                            int cx = x;
                            int cy = y;
                            int radius = World.powerParam(10, 4);
                            int damage = World.powerParam(10, 5);
                            int effect = World.powerParam(10, 3);
                            for (int i = 0; i < 454; i++) {
                                if (World.slotUsed[i] == 1
                                        && Math.abs(World.units[i].x - cx) + Math.abs(World.units[i].y - cy) < radius) {
                                    World.units[i].applyDamage(damage, effect, handle());
                                }
                            }
                            spriteSet = -1;
                            args[0] = 2;
                            counter = 0;
                            args[4] = -1;
                            return;
                        }
                        break;
                    case 2:
                        counter++;
                        args[1]++;
                        if (args[1] > World.powerParam(10, 6)) {
                            World.removeUnit(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            // Trail units are advanced by their owners through updateTrail, so they need nothing
            // of their own here.
            case 107:
                return;
            case 109: {
                // params[6] is the delay that initChainedBolt sets; the bolt neither ages nor
                // draws until it runs out.
                if (this.params[6] > 0) {
                    params[6]--;
                    return;
                }
                if (params[5] == 1 && !isAnimationDone()) {
                    advanceAnimation();
                }
                // Lifetime comes from the bolt type: 7 ticks for types 0 and 5, 14 for type 10,
                // and removal on the first tick for any other type. fireAt starts counter at 3 for
                // unitType 6, which leaves 4 ticks.
                int limit = 0;
                switch (params[0]) {
                    case 0:
                    case 5:
                        limit = 7;
                        break;
                    case 10:
                        limit = 14;
                        break;
                    default:
                        break;
                }
                counter++;
                if (counter >= limit) {
                    World.removeUnit(this);
                }
                return;
            }
            case 111: {
                // Strike craft set up by launchProjectile. params[0..1] is the current waypoint,
                // [2..3] the target, [4..5] the exit point, [6] the trigger radius, [7] the team,
                // [8] the speed, [9] the weapon, [10] the drop interval, [11] the drop count, [12]
                // the altitude and [13] the trail slot.
                advanceAnimation();
                int moved;
                if ((moved = moveToward(params[8], false)) == 0) {
                    if (animation != 0 + facing) {
                        setAnimation(0 + facing);
                        params[14] = 0;
                        params[15] = 0;
                    }
                    if (params[13] != -1) {
                        World.unitAt(params[13]).updateTrail(x + params[14], y + params[15], params[12]);
                    }
                } else if (moved == 1) {
                    // Arriving far from the target (more than twice the speed away) can only mean
                    // the exit point, so the craft is removed. Arriving at the target switches the
                    // waypoint to the exit.
                    if (Math.abs(params[2] - x) + Math.abs(params[3] - y) > params[8] << 1) {
                        World.removeUnit(this);
                        return;
                    }
                    params[0] = params[4];
                    params[1] = params[5];
                }
                // States 1 to params[11] each drop one shell every params[10] ticks: 5 drops at
                // interval 3 take 15 ticks. Shells get target handle -1, so they only hurt through
                // splash.
                if (subState == 0) {
                    if (Math.abs(params[2] - x) + Math.abs(params[3] - y) <= params[6]) {
                        subState = 1;
                        counter = 0;
                        return;
                    }
                } else if (subState >= 1 && subState < 1 + params[11]) {
                    counter++;
                    if (counter >= params[10]) {
                        subState++;
                        counter = 0;
                        int damage = World.weaponParam(params[9], 0);
                        Unit shell = World.spawnUnit(103);
                        int fromX;
                        int fromY;
                        int toX;
                        int toY;
                        // With sprite set 25, shells fall from altitude to a random point within
                        // 20 of the target; otherwise they drop straight down from a random x
                        // offset.
                        if (spriteSet == 25) {
                            fromX = x;
                            fromY = y - params[12];
                            toX = params[2] + Geometry.randomRange(-20, 20);
                            toY = params[3] + Geometry.randomRange(-20, 20);
                        } else {
                            fromX = x + Geometry.randomRange(-20, 20);
                            fromY = y - params[12];
                            toX = fromX;
                            toY = y + Geometry.randomRange(-20, 20);
                        }
                        if (shell != null) {
                            shell.initProjectile(params[9], params[7], fromX, fromY, toX, toY, -1, damage, handle());
                        }
                    }
                }
                return;
            }
            case 113: {
                Unit trail;
                (trail = World.unitAt(this.params[5])).updateTrail(x, y, 0);
                counter++;
                if (trail.isTrailFaded() || trail.params[1] == 0) {
                    World.removeUnit(trail);
                    World.removeUnit(this);
                }
                return;
            }
            case 117:
                return;
            case 118: {
                // The same life rules as kind 105 (32760 is endless), and it rises one pixel per
                // tick in the same way as op 0.
                short[] trigParams = this.params;
                int life;
                if ((life = trigParams[1]) != 32760) {
                    life--;
                }
                if (life <= 0) {
                    World.removeUnit(this);
                    return;
                }
                counter--;
                if (counter <= 0) {
                    y--;
                    counter = 1;
                }
                trigParams[1] = (short) life;
                return;
            }
            case 119: {
                // Four phases. Phase 0 shows animation 0 held on its last frame. Phase 1 leaves a
                // ground decal once that animation ends. Phase 2 plays sounds and a camera shake
                // while the next animation runs. Phase 3 applies damage once and removes the unit
                // after 4 ticks.
                switch (this.args[0]) {
                    case 0:
                        spriteSet = 28;
                        setAnimation(0);
                        stateFlags |= 0x800;
                        args[0] = 1;
                        return;
                    case 1:
                        advanceAnimation();
                        if (isAnimationDone()) {
                            int decalSprite;
                            int decalAnim;
                            if (TileMap.tileset == 30) {
                                decalSprite = 33;
                                decalAnim = 2;
                            } else {
                                decalSprite = 34;
                                decalAnim = 22;
                            }
                            World.placeDecal(x, y, decalSprite, decalAnim, 64, 2);
                            // measureFrame writes Anim.bounds, which markDirty then reads, so
                            // these two calls must stay in this order with nothing in between.
                            ObjectTable.slots[decalSprite].measureFrame(decalAnim, x, y, 0);
                            TileMap.markDirty(Anim.bounds);
                            setAnimation(1);
                            args[0] = 2;
                            counter = 0;
                            return;
                        }
                        break;
                    case 2:
                        counter++;
                        if (counter < 6) {
                            Config.playSound(true, 1, false);
                        }
                        if (counter == 6) {
                            Config.playSound(false, 10, false);
                            Camera2.shake(14);
                        }
                        advanceAnimation();
                        if (isAnimationDone()) {
                            setAnimation(12);
                            args[0] = 3;
                            counter = 0;
                            stateFlags &= ~0x800;
                            return;
                        }
                        break;
                    case 3:
                        if (counter == 0) {
                            int cx = x;
                            int cy = y;
                            int radius = World.powerParam(2, 4);
                            int damage = World.powerParam(2, 5);
                            int effect = World.powerParam(2, 3);
                            // Two damage rings with their own power table entries, indices 4/5/3
                            // and then 8/9/7. Kind 13 variant 1 structures are spared by both
                            // rings.
                            for (int i = 0; i < 454; i++) {
                                if (World.slotUsed[i] == 1
                                        && Math.abs(World.units[i].x - cx) + Math.abs(World.units[i].y - cy) < radius
                                        && (World.units[i].kind != 13 || World.units[i].params[0] != 1)) {
                                    World.units[i].applyDamage(damage, effect, handle());
                                }
                            }
                            int cx2 = x;
                            int cy2 = y;
                            int radius2 = World.powerParam(2, 8);
                            int damage2 = World.powerParam(2, 9);
                            int effect2 = World.powerParam(2, 7);
                            for (int i = 0; i < 454; i++) {
                                if (World.slotUsed[i] == 1
                                        && Math.abs(World.units[i].x - cx2) + Math.abs(World.units[i].y - cy2) < radius2
                                        && (World.units[i].kind != 13 || World.units[i].params[0] != 1)) {
                                    World.units[i].applyDamage(damage2, effect2, handle());
                                }
                            }
                        }
                        counter++;
                        advanceAnimation();
                        if (counter == 4) {
                            Config.playSound(false, 10, false);
                            World.removeUnit(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 120: {
                switch (this.args[0]) {
                    case 0:
                        spriteSet = 28;
                        setAnimation(6);
                        stateFlags |= 0x800;
                        args[0] = 1;
                        return;
                    case 1:
                        advanceAnimation();
                        // Descends 10 pixels per tick to the ground line in args[2]. From
                        // initStrike's 400 pixels above, that takes 40 ticks.
                        if (y < args[2]) {
                            y += 10;
                            return;
                        }
                        y = args[2];
                        setAnimation(3);
                        args[0] = 2;
                        return;
                    case 2:
                        advanceAnimation();
                        if (isAnimationDone()) {
                            int cx = x;
                            int cy = y;
                            int radius = World.powerParam(3, 4);
                            int stun = World.powerParam(3, 5);
                            // Stuns live, visible kind-5 units within the radius whose unitType is
                            // outside 11-14. Each gets stunTicks from the table and a kind-121
                            // marker at its attach point 3 that lasts as long as the stun.
                            for (int i = 0; i < 454; i++) {
                                if (World.slotUsed[i] == 1 && World.units[i].kind == 5 && ((GameUnit) World.units[i]).health > 0
                                        && (World.units[i].stateFlags & 0x10) == 0
                                        && (((GameUnit) World.units[i]).unitType < 11 || ((GameUnit) World.units[i]).unitType > 14)
                                        && Math.abs(World.units[i].x - cx) + Math.abs(World.units[i].y - cy) < radius) {
                                    GameUnit stunned = (GameUnit) World.units[i];
                                    stunned.stunTicks = stun;
                                    Unit marker = World.spawnUnit(121);
                                    int[] pos = stunned.attachPoint(3, 0);
                                    marker.initMarker(stun, pos[0], pos[1]);
                                }
                            }
                            World.removeUnit(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 121: {
                int state = this.args[0];
                // args[1] is the remaining life, and -1 means endless. The decrement comes before
                // the phase check, so a life of n ends after n ticks, but a life of 0 or 1 passes
                // through 0 before phase 1 can see it, becomes -1 and never ends.
                if (args[1] != -1) {
                    args[1]--;
                }
                switch (state) {
                    case 0:
                        spriteSet = 28;
                        setAnimation(4);
                        args[0] = 1;
                        return;
                    case 1:
                        advanceAnimation();
                        if (args[1] == 0) {
                            World.removeUnit(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 122: {
                switch (this.params[0]) {
                    case 0:
                        counter = 0;
                        spriteSet = 28;
                        setAnimation(7);
                        params[0] = 1;
                        return;
                    case 1: {
                        advanceAnimation();
                        int cx = x;
                        int cy = y;
                        int radius = World.powerParam(5, 4);
                        int damage = World.powerParam(5, 5);
                        int effect = World.powerParam(5, 3);
                        boolean triggered = false;
                        // A mine waits until some unit of another team than params[1] comes within
                        // the radius. It then damages every such unit found this tick and is
                        // removed.
                        for (int i = 0; i < 64; i++) {
                            if (World.slotUsed[i] == 1 && ((GameUnit) World.units[i]).team != params[1]
                                    && Math.abs(World.units[i].x - cx) + Math.abs(World.units[i].y - cy) < radius) {
                                triggered = true;
                                World.units[i].applyDamage(damage, effect, handle());
                            }
                        }
                        if (triggered) {
                            scatter(1, 0, 0, 0, 0);
                            World.removeUnit(this);
                        }
                        break;
                    }
                    default:
                        break;
                }
                return;
            }
            case 123:
                advanceAnimation();
                return;
            case 124: {
                // Kind 124, the flag spawned by prepare for variant 1, plays animation 12 and
                // keeps animating for as long as it exists.
                switch (subState) {
                    case 0:
                        setAnimation(12);
                        subState = 1;
                        return;
                    case 1:
                        advanceAnimation();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 125: {
                // params[0] is the animation chosen in initMuzzleEffect. The hold bit set there
                // keeps the last frame, so isAnimationDone becomes true and the effect is removed.
                switch (subState) {
                    case 0:
                        setAnimation(params[0]);
                        subState = 1;
                        return;
                    case 1:
                        advanceAnimation();
                        if (isAnimationDone()) {
                            World.removeUnit(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 126: {
                // Phase 1 waits args[1] ticks (set by initCharge) before the burst. Phase 2
                // damages enemy kind-5 units, meaning team other than args[4], within the radius,
                // and puts a kind-127 effect on each of them.
                switch (this.args[0]) {
                    case 0:
                        spriteSet = 28;
                        setAnimation(2);
                        args[0] = 1;
                        if (Config.vibrationOn) {
                            Config.display.vibrate(2000);
                            return;
                        }
                        break;
                    case 1:
                        advanceAnimation();
                        if (args[1] > 0) {
                            args[1]--;
                            return;
                        }
                        setAnimation(3);
                        args[0] = 2;
                        return;
                    case 2:
                        advanceAnimation();
                        if (isAnimationDone()) {
                            int cx = x;
                            int cy = y;
                            int radius = World.powerParam(14, 4);
                            int damage = World.powerParam(14, 5);
                            int effect = World.powerParam(14, 3);
                            for (int i = 0; i < 64; i++) {
                                if (World.slotUsed[i] == 1 && World.units[i].kind == 5 && ((GameUnit) World.units[i]).team != args[4]
                                        && Math.abs(World.units[i].x - cx) + Math.abs(World.units[i].y - cy) < radius) {
                                    Unit hit;
                                    (hit = World.units[i]).applyDamage(damage, effect, handle());
                                    Unit fx = World.spawnUnit(127);
                                    fx.args[0] = 1;
                                    fx.renderMode = 5;
                                    fx.x = hit.x;
                                    fx.y = hit.y;
                                    fx.spriteSet = 10;
                                    fx.setAnimation(3);
                                    fx.stateFlags |= 0x800;
                                }
                            }
                            World.removeUnit(this);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 127:
                // The hit effect removes itself after one cycle; render draws it only in its
                // args[0] phase 1, which the spawner sets.
                advanceAnimation();
                if (isAnimationDone()) {
                    World.removeUnit(this);
                }
                return;
            default:
                // Kinds without their own branch animate only when flag 0x80 is set.
                if ((stateFlags & 0x80) != 0 && spriteSet >= 0) {
                    advanceAnimation();
                }
                return;
        }
    }

    /**
     * Only a neutral point (owner 2) is touched: it resets to animation 0, or 29 for variant 3.
     * Owned points keep their team animation.
     */
    private void refreshAnimation() {
        if (params[1] == 2) {
            setAnimation(0);
            if (params[0] == 3) {
                setAnimation(29);
            }
        }
    }

    public final void render(Painter g) {
        // Bit 16 hides every kind, which also covers a linked unit hidden by its building.
        if ((stateFlags & 16) != 0) {
            return;
        }
        switch (kind) {
            case 0:
                drawStatic();
                return;
            case 1:
                // Kind 1 uses frame as a palette index on the shared sprite slot and sets it back
                // to 0 afterwards, so other units drawing from that slot are not recoloured.
                ObjectTable.slots[spriteSet].setPaletteIndex(frame);
                drawStatic();
                ObjectTable.slots[spriteSet].setPaletteIndex(0);
                return;
            case 2:
            case 16:
                if (args[1] < 0) {
                    drawSprite();
                }
                return;
            case 5: {
                if (Config.fogEnabled) {
                    GameUnit unit;
                    // Once seen, a unit stays drawn; being seen needs team 0 or enough
                    // team-0 presence nearby.
                    if (!(unit = (GameUnit) this).seen && (unit.team == 0 || World.visibilityAt(getScreenCenter()) >= 40)) {
                        unit.seen = true;
                    }
                    if (unit.seen) {
                        unit.drawUnit(g);
                    }
                    return;
                }
                ((GameUnit) this).drawUnit(g);
                return;
            }
            case 6: {
                if (Config.fogEnabled) {
                    Creature creature;
                    // The same latching as kind 5: once seen, a building keeps being drawn here,
                    // although update may clear the flag again for enemy buildings.
                    if (!(creature = (Creature) this).seen && (creature.team == 0 || World.visibilityAt(getScreenCenter()) >= 40)) {
                        creature.seen = true;
                    }
                    if (((Creature) this).seen) {
                        ((Creature) this).drawBuilding(g);
                    }
                    return;
                }
                ((Creature) this).drawBuilding(g);
                return;
            }
            case 7:
                // Once armed and counted down, the barrel is no longer drawn. On each render while
                // counter is 0 the explosion effect is spawned from here, and update removes the
                // barrel on the following tick.
                if (subState <= 0 && counter <= 0) {
                    if (counter == 0) {
                        scatter(1, 0, 0, 0, 0);
                    }
                    return;
                }
                break;
            case 13: {
                drawSprite();
                Unit hovered;
                // The hover flag is dropped when the pointer's unit is missing or in another
                // group.
                if (this.params[4] == 1 && ((hovered = World.unitById(Pointer.hoverId)) == null || hovered.group != group)) {
                    this.params[4] = 0;
                }
                // The capture bar shows while team 0 is capturing, or team 1 is capturing where
                // the point is visible. Its maximum of 150 matches the capture threshold in
                // update.
                if ((this.params[0] == 0 || this.params[0] == 3)
                        && (this.params[5] == 0 || this.params[5] == 1 && World.visibilityAt(getScreenCenter()) >= 40)) {
                    drawProgressBar(g, 150);
                }
                // Structures of variants 1 and 2 show a 72-pixel health bar only while hovered and
                // alive. For example, 30 of 120 health fills 30 × 72 / 120 = 18 pixels; a zero max
                // skips the fill.
                if (this.params[0] != 0 && this.params[0] != 3 && this.params[4] != 0 && this.params[3] > 0) {
                    int[] pos = screenPosition(false);
                    short owner = this.params[1];
                    short maxHp = this.params[2];
                    short hp = this.params[3];
                    int barX = x - 36 - Camera2.scrollX;
                    int barY = pos[1] - 4 - 1 - Camera2.scrollY + Config.viewTop;
                    int color = 16776960;
                    if (owner == 0) {
                        color = 65280;
                    } else if (owner == 1) {
                        color = 16711680;
                    }
                    g.setColor(color);
                    if (maxHp != 0) {
                        g.fillRect(barX, barY, hp * 72 / maxHp, 4);
                    }
                    if (owner == 2) {
                        color = 16566528;
                    }
                    g.setColor(color);
                    g.drawRect(barX, barY, 72, 4);
                }
                // Capture points clear their hover flag every frame, so it lasts only for the
                // frame in which it was set.
                if (this.params[0] == 0 || this.params[0] == 3) {
                    this.params[4] = 0;
                }
                return;
            }
            case 14:
                return;
            case 103:
                switch (this.params[2]) {
                    case 1:
                    case 6: {
                        int dx = this.params[0] - x;
                        int dy = this.params[1] - this.y;
                        short height = this.params[13];
                        // Geometry.shadowFrame picks a frame from the remaining offset and the
                        // vertical speed. The result 16 skips that frame; otherwise frame angle +
                        // 26 is drawn, raised by the current height.
                        int angle = Geometry.shadowFrame(dx, dy, this.params[12]);
                        Anim sprite = ObjectTable.slots[spriteSet];
                        if (angle != 16) {
                            sprite.drawFrame(angle + 26, x - Camera2.scrollX, this.y + Config.viewTop - Camera2.scrollY - height, 0);
                        }
                        if (this.params[14] >= 0) {
                            World.unitAt(this.params[14]).drawTrail(g);
                        }
                        drawSprite();
                        return;
                    }
                    case 2:
                    case 4:
                        drawSprite();
                        return;
                    case 3:
                        if (this.params[14] >= 0) {
                            World.unitAt(this.params[14]).drawTrail(g);
                        }
                        ObjectTable.slots[spriteSet].drawFrame(4 + facing, x - Camera2.scrollX, this.y + Config.viewTop - Camera2.scrollY, 0);
                        return;
                    // Type 9 draws only its trail. Types not listed here draw nothing.
                    case 9:
                        if (this.params[14] >= 0) {
                            World.unitAt(this.params[14]).drawTrail(g);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 105: {
                EffectTrigger trig;
                short[] trigParams;
                short op = (trigParams = (trig = (EffectTrigger) this).params)[0];
                int width = 0;
                ByteText scratch = new ByteText("");
                Log.setAsset(Config.fonts[0]);
                int lineH = Log.lineHeight();
                ByteText label;
                // A text id of -1 means the label was set directly on the trigger; any other id is
                // loaded into the shared scratch text. Ids 850 and 862, the capture-point income
                // labels, get a second string appended.
                if (trigParams[2] == -1) {
                    label = trig.text;
                } else {
                    label = Log.loadString(trigParams[2], Config.scratchText);
                }
                if (trigParams[2] == 850) {
                    label = label.append(Log.loadString(865, scratch));
                } else if (trigParams[2] == 862) {
                    label = label.append(Log.loadString(866, scratch));
                }
                if (label != null) {
                    switch (op) {
                        case 0:
                            width = Log.lineWidth(label) + 4;
                            break;
                        case 1:
                            width = 94;
                            break;
                        default:
                            break;
                    }
                    int lineY = lineH + 2;
                    int px = 0 + trig.x - Camera2.scrollX;
                    int py = Config.viewTop + trig.y - Camera2.scrollY;
                    // keep the label at least partly on screen, depending on its anchor
                    if ((trigParams[3] & 4) != 0) {
                        if (px <= 0) {
                            if (px + width / 2 >= 0) {
                                px = 1;
                            } else {
                                px = -width - 4;
                            }
                        } else if (px + width + 2 >= Config.viewRight) {
                            if (px + width / 2 + 2 <= Config.viewRight) {
                                px = Config.viewRight - width - 2;
                            } else {
                                px = Config.viewRight;
                            }
                        }
                    } else if ((trigParams[3] & 1) != 0) {
                        // Centred labels (anchor bit 1) are kept on screen while their anchor is
                        // on screen, and pushed fully off when it is not. For example, width 60 at
                        // px -10 becomes -64.
                        if (px - width / 2 < 0) {
                            if (px >= 0) {
                                px = width / 2;
                            } else {
                                px = -width - 4;
                            }
                        } else if (px + width / 2 > Config.viewRight) {
                            if (px <= Config.viewRight + width / 2) {
                                px = Config.viewRight - width;
                            } else {
                                px = Config.viewRight + width;
                            }
                        }
                    } else if ((trigParams[3] & 8) != 0) {
                        if (px + width < 0) {
                            if (px + width + width / 2 > 0) {
                                px = -width;
                            } else {
                                px = width * -2 - 4;
                            }
                        } else if (px > Config.viewRight) {
                            if (px - width / 2 < Config.viewRight) {
                                px = Config.viewRight;
                            } else {
                                px = Config.viewRight + width + 2;
                            }
                        }
                    }
                    switch (op) {
                        case 0:
                            // The translucent box is centred on px, one text line tall plus 2
                            // pixels, with the text drawn over it using the same anchor bits.
                            Geometry.fillTranslucent(g, -1610612736, px - (width >> 1), py - (lineY - 1), width, lineY);
                            Log.drawString(label, px, py, trigParams[3]);
                            break;
                        case 1: {
                            Anim sprite9 = ObjectTable.slots[9];
                            // Op 1 wraps the text to 90 pixels inside a 94-pixel box built from
                            // tile frame 136 for the fill, 141 for the edges and 142 for the
                            // corners, with frame 165 for the tail. The clip is narrowed per layer
                            // and then reset to the full screen.
                            Menu.wrapBuf = Log.wrapText(label, Menu.wrapBuf, 90, (short) 124);
                            int top;
                            // A box whose top would be above 48 is placed at 33 instead.
                            if ((top = py - (Log.lineHeight() * Menu.wrapBuf[0] + 4 + 11)) < 48) {
                                top = 33;
                            } else if (AiState.autoEnd && top < 48) {
                                top = 48;
                            }
                            g.setClip(px, top, 94, Log.lineHeight() * Menu.wrapBuf[0] + 4);
                            for (int col = 0; col < 12; col++) {
                                for (int row = 0; row < (Log.lineHeight() * Menu.wrapBuf[0] + 4) / 8 + 1; row++) {
                                    ObjectTable.slots[9].drawFrame(136, px + (col << 3), top + (row << 3), 0);
                                }
                            }
                            g.setClip(px, top - 3, 94, Log.lineHeight() * Menu.wrapBuf[0] + 4 + 6);
                            for (int col = -1; col < 13; col++) {
                                ObjectTable.slots[9].drawFrame(141, px + (col << 3), top - 3, 0);
                                ObjectTable.slots[9].drawFrame(141, px + (col << 3), top + (Log.lineHeight() * Menu.wrapBuf[0] + 4) + 3, 2);
                            }
                            g.setClip(px - 3, top, 100, Log.lineHeight() * Menu.wrapBuf[0] + 4);
                            for (int row = -1; row < (Log.lineHeight() * Menu.wrapBuf[0] + 4) / 8 + 2; row++) {
                                ObjectTable.slots[9].drawFrame(141, px - 3, top + (row << 3), 7);
                                ObjectTable.slots[9].drawFrame(141, px + 94 + 3, top + (row << 3), 4);
                            }
                            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                            sprite9.drawFrame(165, px, top + ((Log.lineHeight() * Menu.wrapBuf[0] + 4) / 8 << 3) + 4, 0);
                            ObjectTable.slots[9].drawFrame(142, px, top - 3, 1);
                            ObjectTable.slots[9].drawFrame(142, px - 3, top + (Log.lineHeight() * Menu.wrapBuf[0] + 4), 6);
                            ObjectTable.slots[9].drawFrame(142, px + 90 + 4, top - 3, 0);
                            ObjectTable.slots[9].drawFrame(142, px + 90 + 4, top + (Log.lineHeight() * Menu.wrapBuf[0] + 4) + 3, 2);
                            Log.drawSpan(label, Menu.wrapBuf, 1, Menu.wrapBuf[0], px + 45 + 2, top + 2, 1);
                            return;
                        }
                        default:
                            break;
                    }
                }
                return;
            }
            case 106:
                // Only the falling phase is drawn, at args[2], because y already holds the landing
                // point.
                switch (args[0]) {
                    case 0: {
                        int baseY = args[2];
                        int sx = x - Camera2.scrollX;
                        int sy = Config.viewTop + baseY - Camera2.scrollY;
                        ObjectTable.slots[55].drawFrame(0, sx, sy, 0);
                        break;
                    }
                    default:
                        break;
                }
                return;
            case 107:
                return;
            case 109:
                // Bolts appear only after their delay. Colour and spark animation come from
                // params[7], zero against nonzero.
                if (this.params[6] <= 0) {
                    int x1 = this.params[1] - Camera2.scrollX;
                    int y1 = this.params[2] + Config.viewTop - Camera2.scrollY;
                    int x2 = this.params[3] - Camera2.scrollX;
                    int y2 = this.params[4] + Config.viewTop - Camera2.scrollY;
                    if (this.params[5] == 1 && !isAnimationDone()) {
                        drawSprite();
                    }
                    int lineColor;
                    int lineAnim;
                    if (this.params[7] == 0) {
                        lineColor = 3407871;
                        lineAnim = 69;
                    } else {
                        lineColor = 16716544;
                        lineAnim = 70;
                    }
                    int limit = 0;
                    switch (this.params[0]) {
                        case 0:
                        case 5:
                            limit = 7;
                            break;
                        case 10:
                            limit = 14;
                            break;
                        default:
                            break;
                    }
                    // On the last tick of its life the bolt is a plain coloured line; before that
                    // it is a white line with sparks along it.
                    if (counter == limit - 1) {
                        g.setColor(lineColor);
                        g.drawLine(x1, y1, x2, y2);
                        return;
                    }
                    Anim trailAnim = ObjectTable.slots[28];
                    g.setColor(16777215);
                    g.drawLine(x1, y1, x2, y2);
                    // Bresenham walk along the bolt
                    boolean steep = Math.abs(y2 - y1) > Math.abs(x2 - x1);
                    if (steep) {
                        int swap = x1;
                        x1 = y1;
                        y1 = swap;
                        int swap2 = x2;
                        x2 = y2;
                        y2 = swap2;
                    }
                    if (x1 > x2) {
                        int swap = x1;
                        x1 = x2;
                        x2 = swap;
                        int swap2 = y1;
                        y1 = y2;
                        y2 = swap2;
                    }
                    // dx is never negative after the swaps, and the error term moves y one pixel
                    // each time it drops below 0. From (0,0) to (4,2), with error starting at 2,
                    // the sparks land on (0,0), (1,0), (2,1) and (3,1); the end point itself is
                    // excluded.
                    int dx = x2 - x1;
                    int dy = Math.abs(y2 - y1);
                    int error = dx / 2;
                    int yStep = y1 < y2 ? 1 : -1;
                    int cy = y1;
                    for (int cx = x1; cx < x2; cx++) {
                        if (steep) {
                            trailAnim.drawFrame(lineAnim, cy, cx, 0);
                        } else {
                            trailAnim.drawFrame(lineAnim, cx, cy, 0);
                        }
                        // Type 10 adds two more sparks 2 pixels to either side, making a thicker
                        // bolt.
                        if (this.params[0] == 10) {
                            if (steep) {
                                trailAnim.drawFrame(lineAnim, cy, cx + 2, 0);
                                trailAnim.drawFrame(lineAnim, cy, cx - 2, 0);
                            } else {
                                trailAnim.drawFrame(lineAnim, cx - 2, cy, 0);
                                trailAnim.drawFrame(lineAnim, cx + 2, cy, 0);
                            }
                        }
                        if ((error -= dy) < 0) {
                            cy += yStep;
                            error += dx;
                        }
                    }
                }
                return;
            case 111: {
                Anim anim = ObjectTable.slots[4];
                // Ground frames from slot 4 are chosen by facing. The sprite is then drawn raised
                // by the altitude in params[12], by moving y temporarily and restoring it.
                if (spriteSet == 25) {
                    anim.drawFrame(11 + facing, 0 + x - Camera2.scrollX, Config.viewTop + this.y - Camera2.scrollY, 0);
                } else {
                    anim.drawFrame(19 + facing, 0 + x - Camera2.scrollX, Config.viewTop + this.y - Camera2.scrollY, 0);
                }
                int savedY = this.y;
                this.y -= this.params[12];
                drawSprite();
                this.y = savedY;
                return;
            }
            case 113: {
                World.unitAt(this.params[5]).drawTrail(g);
                Anim sprite = ObjectTable.slots[spriteSet];
                // Only trail type 3 draws a head: the arrow body while counter is below 3, and on
                // counter 2 an arrowhead at the end point. The head faces whichever axis
                // dominates: 24 right, 26 left, 25 down, 23 up.
                if (this.params[0] == 3) {
                    if (counter < 3) {
                        sprite.drawFrame(4 + facing, x - Camera2.scrollX, this.y + Config.viewTop - Camera2.scrollY, 0);
                    }
                    if (counter > 1 && counter < 3) {
                        Anim arrow = ObjectTable.slots[18];
                        int x1 = this.params[1] - Camera2.scrollX;
                        int y1 = this.params[2] + Config.viewTop - Camera2.scrollY;
                        int x2 = this.params[3] - Camera2.scrollX;
                        int y2 = this.params[4] + Config.viewTop - Camera2.scrollY;
                        int dxA = x2 - x1;
                        int dyA = y2 - y1;
                        int arrowFrame;
                        if (Math.abs(dxA) > Math.abs(dyA)) {
                            if (dxA > 0) {
                                arrowFrame = 24;
                            } else {
                                arrowFrame = 26;
                            }
                        } else if (dyA > 0) {
                            arrowFrame = 25;
                        } else {
                            arrowFrame = 23;
                        }
                        arrow.drawFrame(arrowFrame, x2, y2, 0);
                    }
                }
                return;
            }
            case 117:
                return;
            case 118: {
                short[] trigParams = this.params;
                Log.setAsset(Config.fonts[0]);
                int lineH = Log.lineHeight();
                // The loaded text is stored in Config.scratchText, so that shared buffer changes
                // as a side effect.
                int width = Log.lineWidth(Config.scratchText = Log.loadString(trigParams[2], Config.scratchText)) + 4;
                int lineY = lineH + 2;
                int px = 0 + x - Camera2.scrollX;
                int py = Config.viewTop + this.y - Camera2.scrollY;
                if (px - width / 2 < 0) {
                    if (px >= 0) {
                        px = width / 2;
                    } else {
                        px = -width - 4;
                    }
                } else if (px + width / 2 > Config.viewRight) {
                    if (px <= Config.viewRight + width / 2) {
                        px = Config.viewRight - width / 2;
                    } else {
                        px = Config.viewRight + width;
                    }
                }
                Anim textAnim;
                // The icon comes from one of two sprite slots depending on sideA, drawn 10 pixels
                // above the clamped text line.
                if (World.sideA == 0) {
                    textAnim = ObjectTable.slots[38];
                } else {
                    textAnim = ObjectTable.slots[21];
                }
                textAnim.drawFrame(trigParams[0], px, py - lineY - 10, 32);
                return;
            }
            case 119:
                switch (this.args[0]) {
                    case 0:
                        return;
                    case 1:
                    case 2:
                    case 3:
                        if (spriteSet >= 0) {
                            drawSprite();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 120:
                switch (this.args[0]) {
                    case 0:
                        return;
                    case 1:
                    case 2:
                        if (spriteSet >= 0) {
                            drawSprite();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 121:
                switch (this.args[0]) {
                    case 1:
                        if (spriteSet >= 0) {
                            drawSprite();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 122:
                switch (this.params[0]) {
                    case 1:
                        if (this.params[1] == 0 && spriteSet >= 0) {
                            drawSprite();
                            return;
                        }
                        break;
                    case 2:
                        if (spriteSet >= 0) {
                            drawSprite();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 123:
                drawSprite();
                return;
            case 124:
                switch (subState) {
                    case 0:
                        return;
                    case 1:
                        drawSprite();
                        break;
                    default:
                        break;
                }
                return;
            case 125:
                switch (subState) {
                    case 1:
                        drawSprite();
                        break;
                    default:
                        break;
                }
                return;
            case 126:
                switch (this.args[0]) {
                    case 0:
                        return;
                    case 1:
                    case 2:
                        if (spriteSet >= 0) {
                            drawSprite();
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 127:
                switch (this.args[0]) {
                    case 1:
                        if (spriteSet >= 0) {
                            drawSprite();
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                break;
        }
        // Kinds that reach this point, including an unexploded barrel, just draw their current
        // cell.
        drawSprite();
    }

    /**
     * Shared buffer reused by every renderStatus call; loadString and append may return a
     * different object, so it is reassigned each time.
     */
    private static ByteText hudText;
    /**
     * wrapText output, reassigned from its return value; element 0 is used as the number of lines
     * passed to drawSpan.
     */
    private static short[] glyphBuffer = new short[128];

    /**
     * Draws one hover line near the pointer. For kind 5 that is an ability hint for ready player
     * units, or otherwise the name of an enemy (team 1) unit after a delay; for kind 13 it is the
     * capture-point texts. Every other case returns without drawing.
     */
    public final void renderStatus() {
        switch (kind) {
            case 5: {
                GameUnit unit;
                int ability = World.unitParam((unit = (GameUnit) this).unitType, 30);
                // The hint needs hints switched on, a player unit with no cooldown, and the
                // ability's bit (1 << ability) present in playerTech.
                if (World.abilityHints && unit.team == 0 && unit.cooldown == 0 && ability > 0 && (1 << ability & World.playerTech) != 0) {
                    hudTextId = 118;
                    hudText = Log.loadString(hudTextId, hudText);
                    ByteText abilityLabel = Log.loadString(GameUnit.abilityTextId(ability), new ByteText(""));
                    hudText = hudText.append(abilityLabel);
                    break;
                }
                // Hover text appears only after 28 hover ticks.
                if (unit.hoverTicks < 28) {
                    return;
                }
                screenPosition(false);
                if (unit.team == 1) {
                    // Enemy names come from text ids laid out by unit type: type 4 reads id 35.
                    hudTextId = 31 + unit.unitType;
                    hudText = Log.loadString(hudTextId, hudText);
                    break;
                }
                return;
            }
            case 13:
                if (params[0] == 0) {
                    screenPosition(false);
                    hudTextId = 876;
                    hudText = Log.loadString(hudTextId, hudText);
                    break;
                }
                if (params[0] == 3) {
                    screenPosition(false);
                    hudTextId = 877;
                    hudText = Log.loadString(hudTextId, hudText);
                    break;
                }
                return;
            default:
                return;
        }
        int px = 0 + Pointer.x - Camera2.scrollX;
        int py = Config.viewTop + Pointer.y - Camera2.scrollY;
        int textX;
        // The text is kept 60 pixels from each edge and drawn 30 pixels above the pointer. For
        // example, with screenWidth 240, a pointer at 230 draws at 178.
        if (px < 60) {
            textX = 62;
        } else if (px > Config.screenWidth - 60) {
            textX = Config.screenWidth - 60 - 2;
        } else {
            textX = px;
        }
        int textY = py - 30;
        Log.setAsset(Config.fonts[0]);
        glyphBuffer = Log.wrapText(hudText, glyphBuffer, 120, (short) 124);
        Log.drawSpan(hudText, glyphBuffer, 1, glyphBuffer[0], textX, textY, 1);
    }

    /**
     * Starts an animation at frame 0 with the first cell's duration and clears the done bit.
     * spriteSet must already point at a loaded slot, which is why callers set it first.
     */
    public final void setAnimation(int anim) {
        animation = anim;
        frame = 0;
        frameTicks = ObjectTable.slots[spriteSet].getCellAlpha(animation, frame);
        stateFlags &= -33;
    }

    public final void advanceAnimation() {
        // A zero duration means a still cell. 0x820 together means a held animation that has
        // already finished, so nothing advances.
        if (frameTicks == 0 || (stateFlags & 0x820) == 2080) {
            return;
        }
        // The done bit is cleared on each call, so for a looping animation isAnimationDone sees it
        // only on the tick it wrapped. With the hold bit set, the frame stays at the last cell
        // instead of wrapping to 0.
        stateFlags &= -33;
        frameTicks--;
        if (frameTicks <= 0) {
            Anim sprite = ObjectTable.slots[spriteSet];
            frame++;
            if (frame >= sprite.getCellCount(animation)) {
                if ((stateFlags & 2048) != 0) {
                    frame--;
                } else {
                    frame = 0;
                }
                stateFlags |= 32;
            }
            frameTicks = sprite.getCellAlpha(animation, frame);
        }
    }

    public final boolean isAnimationDone() {
        // Also true for any still cell (frameTicks 0), so a caller waiting for completion stops
        // waiting at once.
        if (frameTicks != 0 && (stateFlags & 0x20) == 0) {
            return false;
        }
        return true;
    }

    public final void drawSprite() {
        if (spriteSet < 0) {
            return;
        }
        int sx = x - Camera2.scrollX;
        int sy = y - Camera2.scrollY;
        // Bit 0x2000 keeps the sprite in raw screen space without the viewTop offset; the low
        // three flag bits go to drawCell as its transform.
        if ((stateFlags & 0x2000) == 0) {
            sy += Config.viewTop;
        }
        Anim sprite = ObjectTable.slots[spriteSet];
        // Arcing projectile types 1, 6 and 9 are drawn raised by their height in params[13].
        if (kind == 103) {
            if (params[2] != 1 && params[2] != 6 && params[2] != 9) {
                sprite.drawCell(animation, frame, sx, sy, stateFlags & 7);
                return;
            }
            sprite.drawCell(animation, frame, sx, sy - params[13], stateFlags & 7);
            return;
        }
        sprite.drawCell(animation, frame, sx, sy, stateFlags & 7);
    }

    /**
     * Marks the sprite slots a unit needs (bit 0x400 plus variant bits). For kinds 5 and 6, a slot
     * with bit 0x800 whose set variant bits differ in count from the wanted level is released
     * before the new bits are OR-ed in.
     */
    public final void updateSpriteFlags() {
        switch (kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 13:
            case 16:
                if (spriteSet >= 0) {
                    ObjectTable.slots[spriteSet].flags |= 0x401;
                    return;
                }
                break;
            case 5: {
                int level = ((GameUnit) this).getPaletteIndex();
                switch (((GameUnit) this).unitType) {
                    case 8:
                        ObjectTable.slots[spriteSet].flags |= 0x403;
                        return;
                    default:
                        if (spriteSet >= 0) {
                            int count = 0;
                            byte slotCount = ObjectTable.slotCounts[spriteSet];
                            // At most the first three bits are counted, and no more than the
                            // slot's part count allows.
                            for (int part = 0; part < 3 && part < slotCount; part++) {
                                if ((ObjectTable.slots[spriteSet].flags & 1 << part) != 0) {
                                    count++;
                                }
                            }
                            if (count != level && (ObjectTable.slots[spriteSet].flags & 0x800) != 0) {
                                ObjectTable.slots[spriteSet].release();
                            }
                            ObjectTable.slots[spriteSet].flags |= 0x400 | level;
                            return;
                        }
                        return;
                }
            }
            case 6: {
                Creature creature = (Creature) this;
                int variant = 1;
                // Variant 1 when a building's side matches its team's side and 2 otherwise; when
                // both teams share a side the test is inverted for team 1. For example, team 1
                // with sideA = sideB = 0 and side 0 gets 2. Other teams keep 1.
                if (creature.team == 0) {
                    if (creature.side == World.sideA) {
                        variant = 1;
                    } else {
                        variant = 2;
                    }
                } else if (creature.team == 1) {
                    if (World.sideA != World.sideB) {
                        if (creature.side == World.sideB) {
                            variant = 1;
                        } else {
                            variant = 2;
                        }
                    } else if (creature.side != World.sideB) {
                        variant = 1;
                    } else {
                        variant = 2;
                    }
                }
                if (spriteSet >= 0) {
                    int count = 0;
                    byte slotCount = ObjectTable.slotCounts[spriteSet];
                    for (int part = 0; part < 3 && part < slotCount; part++) {
                        if ((ObjectTable.slots[spriteSet].flags & 1 << part) != 0) {
                            count++;
                        }
                    }
                    if (count != variant && (ObjectTable.slots[spriteSet].flags & 0x800) != 0) {
                        ObjectTable.slots[spriteSet].release();
                    }
                    ObjectTable.slots[spriteSet].flags |= 0x400 | variant;
                    return;
                }
                break;
            }
            case 7:
                // A barrel needs its own sprite slot 12 (set in prepare) and slot 19, which
                // scatter uses for the explosion.
                ObjectTable.slots[12].flags |= 0x401;
                ObjectTable.slots[19].flags |= 0x401;
                break;
            default:
                break;
        }
    }

    public final int[] screenPosition(boolean highlight) {
        Anim sprite = ObjectTable.slots[spriteSet];
        // Results go into the shared Anim.bounds array; callers must use them before another
        // measureFrame call overwrites them.
        sprite.measureFrame(sprite.getCellData(animation, frame), x, y, 0);
        int[] out = Anim.bounds;
        // Only a variant-0 capture point with highlight set shifts the result 55 pixels down, and
        // it does so in place in the shared array.
        if (kind == 13 && highlight && params[0] == 0) {
            out[1] += 55;
            return out;
        }
        return Anim.bounds;
    }

    public final int[] getScreenPos() {
        return screenPosition(false);
    }

    /**
     * Always measures frame 0, so visibility checks use a point that does not shift while the
     * animation plays. The result is the same shared Anim.bounds array.
     */
    public final int[] getScreenCenter() {
        Anim sprite = ObjectTable.slots[spriteSet];
        sprite.measureFrame(sprite.getCellData(animation, 0), x, y, 0);
        return Anim.bounds;
    }

    /**
     * Barrels always count as alive with 1. Structures report their current health, and kinds
     * without health report 0, which target checks treat as dead.
     */
    public final int getHealth() {
        switch (kind) {
            case 5:
                return ((GameUnit) this).health;
            case 6:
                return ((Creature) this).health;
            case 7:
                return 1;
            case 13:
                return params[3];
            default:
                return 0;
        }
    }

    public final int handle() {
        // Packs group into the high 16 bits and slot into the low 16: group 2, slot 70 gives
        // 131142. initProjectile splits it back into two shorts.
        return (group & 0xFFFF) << 16 | slot & 0xFFFF;
    }

    public final void setPosition(int x, int y) {
        // kind-5 units report the position they left, so the rule counters can move the unit
        // between cells.
        if (kind == 5) {
            int oldX = this.x;
            int oldY = this.y;
            this.x = x;
            this.y = y;
            ObjectTable2.updateRuleCounters((GameUnit) this, oldX, oldY);
            return;
        }
        this.x = x;
        this.y = y;
    }

    /**
     * A hook that reaches onEvent, which is empty in this class; Creatures and GameUnits call it
     * to switch state.
     */
    void changeState(int state) {
        onEvent(state);
    }

    void onEvent(int state) {}

    /**
     * Steps toward params[0], params[1] by up to maxSpeed and returns 1 on arrival, 0 otherwise.
     * The step is scaled by the larger axis in 6-bit fixed point, and the fraction is dropped each
     * tick. From delta (30, 10) at speed 9, x moves 576 / 64 = 9 and y 192 / 64 = 3.
     */
    private int moveToward(int maxSpeed, boolean extendStep) {
        short targetX = params[0];
        short targetY = params[1];
        int deltaX = targetX - x;
        int deltaY = targetY - y;
        int absX = Math.abs(deltaX);
        int absY = Math.abs(deltaY);
        int distance;
        // A snap within 4 does not update facing; the speed snap below does.
        if ((distance = absX + absY) <= 4) {
            x = targetX;
            y = targetY;
            return 1;
        }
        facing = directionOf(deltaX, deltaY);
        if (distance <= maxSpeed) {
            x = targetX;
            y = targetY;
            return 1;
        }
        int major = absX > absY ? absX : absY;
        int stepX = (deltaX * maxSpeed << 6) / major;
        int stepY = (deltaY * maxSpeed << 6) / major;
        int newX = (x << 6) + stepX >> 6;
        int newY = (y << 6) + stepY >> 6;
        x = newX;
        y = newY;
        return 0;
    }

    /**
     * One step of the shorter way round the 8 directions. From 1 toward 6, 5 against 2 picks the
     * decreasing way: 1, 0, 7, 6. Going past 7 wraps to 0 and below 0 wraps to 7.
     */
    public static byte turnToward(byte target, byte current) {
        if (current == target) {
            return current;
        }
        byte next;
        if (current > target) {
            if (current - target >= 7 - current + target) {
                next = (byte) (current + 1);
            } else {
                next = (byte) (current - 1);
            }
        } else if (target - current < 7 - target + current) {
            next = (byte) (current + 1);
        } else {
            next = (byte) (current - 1);
        }
        if (next > 7) {
            next = 0;
        }
        if (next < 0) {
            next = 7;
        }
        return next;
    }

    /**
     * Splits the plane into 8 sectors with 2:1 slope boundaries. (10, -3) gives 2 because 10 is at
     * least 6, while (10, -6) gives 1. (0, 0) gives 2.
     */
    public static byte directionOf(int dx, int dy) {
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx >= 0) {
                if (Math.abs(dx) >= Math.abs(dy << 1)) {
                    return 2;
                }
                return dy >= 0 ? (byte) 3 : (byte) 1;
            } else {
                if (Math.abs(dx) >= Math.abs(dy << 1)) {
                    return 6;
                }
                return dy >= 0 ? (byte) 5 : (byte) 7;
            }
        } else if (dy >= 0) {
            if (Math.abs(dy) >= Math.abs(dx << 1)) {
                return 4;
            }
            return dx >= 0 ? (byte) 3 : (byte) 5;
        } else {
            if (Math.abs(dy) >= Math.abs(dx << 1)) {
                return 0;
            }
            return dx >= 0
                    ? (byte) 1
                    : (byte) 7;
        }
    }

    /**
     * Immune units (0x8000) and negative amounts are ignored. World.onDamage runs for every other
     * call, even for kinds that then ignore the damage.
     */
    public void applyDamage(int damage, int effect, int sourceHandle) {
        if ((stateFlags & 0x8000) != 0) {
            return;
        }
        if (damage < 0) {
            return;
        }
        World.onDamage();
        switch (kind) {
            case 5:
                ((GameUnit) this).takeDamage(damage, effect);
                return;
            case 6:
                ((Creature) this).applyDamage(damage, effect, sourceHandle);
                return;
            case 7: {
                // A barrel arms only once: it negates its power and sets its fuse. When set off by
                // another barrel, the fuse is 1 + (dist × 4) / 75, so 50 pixels away gives 1 + 200
                // / 75 = 3 ticks.
                if (subState >= 0) {
                    Unit source = World.unitById(sourceHandle);
                    subState = -subState;
                    if (source != null && source.kind == 7) {
                        // chained barrels go off with a delay by distance
                        counter = 1 + (Math.abs(source.x - x) + Math.abs(source.y - y) << 2) / 75;
                    } else {
                        counter = 1;
                    }
                    if (Config.vibrationOn && World.dialogState == 0) {
                        Config.display.vibrate(200);
                    }
                }
                return;
            }
            case 13: {
                if (params[0] != 0 && params[0] != 3) {
                    // Damage is scaled by the effect's factor in column 4 over 64: 100 damage at
                    // factor 32 deals 50. Capture points (variants 0 and 3) take no damage.
                    int dealt = damage * GameUnit.DAMAGE_TABLE[effect][4] >> 6;
                    short hp = params[3];
                    int remaining;
                    if (params[0] == 2) {
                        // Variant 2 changes look when health crosses 3/4, 1/2 and 1/4 of max, then
                        // wrecks on the hit that takes it below 1, however large.
                        if (hp > params[2] * 3 / 4 && hp - dealt < params[2] * 3 / 4 && hp - dealt >= 1) {
                            remaining = hp - dealt;
                            setAnimation(1);
                            scatter(5, 25, 0, 0, 0);
                        } else if (hp > (params[2] << 1) / 4 && hp - dealt < (params[2] << 1) / 4 && hp - dealt >= 1) {
                            remaining = hp - dealt;
                            setAnimation(2);
                            scatter(5, 25, 0, 0, 0);
                        } else if (hp > params[2] / 4 && hp - dealt < params[2] / 4 && hp - dealt >= 1) {
                            remaining = hp - dealt;
                            setAnimation(3);
                            scatter(5, 25, 0, 0, 0);
                        } else if (hp >= 1 && hp - dealt < 1) {
                            remaining = hp - dealt;
                            setAnimation(4);
                            scatter(5, 25, 0, 0, 0);
                            World.spawnWreck(x, y, 9);
                        } else {
                            remaining = hp - dealt;
                        }
                    } else if ((remaining = hp - dealt) <= 0) {
                        remaining = 0;
                        scatter(1, 0, 0, 0, 0);
                        if (params[0] == 1) {
                            World.spawnWreck(x, y, 10);
                        }
                    }
                    params[3] = (short) remaining;
                    break;
                }
                return;
            }
            default:
                break;
        }
    }

    final Unit findTarget(int team, int range, int preferredRange, int sight, boolean includeNeutral) {
        // A cloaked unit finds nothing unless its action is 9.
        if (kind == 5 && ((GameUnit) this).cloakLevel >= 16 && ((GameUnit) this).action != 9) {
            return null;
        }
        int bestScore = -1;
        int bestIndex = -1;
        int teamMask;
        // teamMask has one bit per hostile team index. Team 0 hunts team 1; team 1 hunts teams 0
        // and 3, plus 2 when neutrals are included; team 2 hunts team 1 only when neutrals are
        // included; team 3 hunts team 1.
        switch (team) {
            case 0:
                teamMask = 2;
                break;
            case 1:
                teamMask = 9;
                if (includeNeutral) {
                    teamMask = 13;
                }
                break;
            case 2:
                if (includeNeutral) {
                    teamMask = 2;
                    break;
                }
                return null;
            case 3:
                teamMask = 2;
                break;
            default:
                return null;
        }
        // Scans units, then buildings, then structures, keeping the lowest score; an equal score
        // keeps the earlier slot. Only units go through canTarget and the cloak test, and
        // structures are not checked for line of sight.
        for (int i = 0; i < 64; i++) {
            if (World.slotUsed[i] == 1) {
                GameUnit candidate = (GameUnit) World.units[i];
                int dist;
                if ((1 << candidate.team & teamMask) != 0 && candidate.health > 0 && (candidate.stateFlags & 0x8000) == 0
                        && (dist = Math.abs(candidate.x - x) + Math.abs(candidate.y - y)) < range && canTarget(candidate, this)
                        && candidate.cloakLevel < 16 && TileMap.hasLineOfSight(this, candidate, sight)) {
                    int score = targetScore(candidate, preferredRange, dist, sight);
                    if (bestScore < 0 || score < bestScore) {
                        bestScore = score;
                        bestIndex = i;
                        // reserved is cleared on each unit that becomes the best so far, even if a
                        // later candidate replaces it.
                        candidate.reserved = false;
                    }
                }
            }
        }
        for (int i = 64; i < 160; i++) {
            if (World.slotUsed[i] == 1) {
                Creature candidate = (Creature) World.units[i];
                int dist;
                if ((1 << candidate.team & teamMask) != 0 && candidate.health > 0 && (candidate.stateFlags & 0x8000) == 0
                        && (dist = Math.abs(candidate.x - x) + Math.abs(candidate.y - y)) < range
                        && TileMap.hasLineOfSight(this, candidate, sight)) {
                    int score = targetScore(candidate, preferredRange, dist, sight);
                    if (bestScore < 0 || score < bestScore) {
                        bestScore = score;
                        bestIndex = i;
                    }
                }
            }
        }
        for (int i = 160; i < 446; i++) {
            Unit candidate;
            int dist;
            // Only variant 1 and 2 structures owned by a hunted team can be picked, and variant 2
            // only while its health is above 0.
            if (World.slotUsed[i] == 1 && (candidate = World.units[i]).kind == 13 && candidate.params[0] != 0 && candidate.params[0] != 3
                    && (candidate.params[0] != 2 || candidate.params[3] > 0) && (1 << candidate.params[1] & teamMask) != 0
                    && (dist = Math.abs(candidate.x - x) + Math.abs(candidate.y - y)) < range) {
                int score = targetScore(candidate, preferredRange, dist, sight);
                if (bestScore < 0 || score < bestScore) {
                    bestScore = score;
                    bestIndex = i;
                }
            }
        }
        if (bestIndex != -1) {
            return World.units[bestIndex];
        }
        return null;
    }

    /**
     * Buildings attack only units and buildings. Units follow column 26 of their type table: bit 2
     * allows buildings and bit 0x10 barrels, and structures of variants 1 and 2 count only when
     * not owned by team 0 and still alive. Other attackers never qualify.
     */
    public static boolean canTarget(Unit target, Unit attacker) {
        if (attacker != null && target != null) {
            if (attacker.kind == 6) {
                if (target.kind != 5 && target.kind != 6) {
                    return false;
                }
                return true;
            }
            if (attacker.kind != 5) {
                return false;
            }
            int flags = World.unitParam(((GameUnit) attacker).unitType, 26);
            switch (target.kind) {
                case 5:
                    return true;
                case 6:
                    if ((flags & 2) != 0) {
                        return true;
                    }
                    return false;
                case 7:
                    if ((flags & 0x10) != 0) {
                        return true;
                    }
                    return false;
                case 13:
                    if (target.params[0] != 2 && target.params[0] != 1 || target.params[1] == 0 || target.params[3] <= 0) {
                        break;
                    }
                    return true;
                default:
                    break;
            }
            return false;
        }
        return false;
    }

    /**
     * Lower is better. The distance-based score is ×64 divided by the damage factor, so a target
     * the attacker deals more damage to ranks as if nearer. Any target closer than preferredRange
     * scores as if at preferredRange, and missing line of sight adds preferredRange. For example,
     * factor 2, distance 100 and preferredRange 80 gives 3200.
     */
    private int targetScore(Unit target, int preferredRange, int dist, int sight) {
        int base = 0;
        byte factor = 1;
        // The row of the damage table is unitType × 25 for units and 23 × (17 + buildingType) for
        // buildings 0 to 7. The column is the target's unit type, or building type 0-4 or 6; every
        // other case keeps factor 1.
        if (kind == 5) {
            base = ((GameUnit) this).unitType * 25;
        } else if (kind == 6) {
            Creature self;
            switch ((self = (Creature) this).buildingType) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    base = 23 * (17 + self.buildingType);
                    break;
                default:
                    break;
            }
        }
        switch (target.kind) {
            case 5: {
                GameUnit enemy = (GameUnit) target;
                factor = World.damageFactors[base + enemy.unitType];
                break;
            }
            case 6: {
                Creature creature;
                switch ((creature = (Creature) target).buildingType) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 4:
                    case 6:
                        factor = World.damageFactors[base + creature.buildingType];
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
        if (TileMap.hasLineOfSight(this, target, sight)) {
            if (dist < preferredRange) {
                return (preferredRange << 6) / factor;
            }
            return (dist << 6) / factor;
        }
        return (preferredRange + dist << 6) / factor;
    }

    /**
     * Sets position, sprite and flags directly, then runs activate. Kinds 2 and 16 need their args
     * from setKind: they restart with a still cell (frameTicks 0) and the given start delay, so
     * update calls setAnimation when the delay reaches 0.
     */
    public final void init(int x, int y, int spriteSet, int animation, int flags, int renderMode, int delay) {
        this.x = x;
        this.y = y;
        this.spriteSet = spriteSet;
        this.animation = animation;
        this.stateFlags = flags;
        this.renderMode = renderMode;
        if (kind == 2 || kind == 16) {
            frame = 0;
            frameTicks = 0;
            args[0] = -1;
            args[1] = delay;
        }
        activate();
    }

    /**
     * Draws the whole frame through drawFrame using animation as the frame index, instead of a
     * timed cell, with the same screen-space rule as drawSprite.
     */
    private void drawStatic() {
        int sx = x - Camera2.scrollX;
        int sy = y - Camera2.scrollY;
        if ((stateFlags & 0x2000) == 0) {
            sy += Config.viewTop;
        }
        ObjectTable.slots[spriteSet].drawFrame(animation, sx, sy, stateFlags & 7);
    }

    /**
     * Requires kind 103's 16 params. Handles are stored as two shorts each, low half first, and
     * speed and splash radius come from the weapon table.
     */
    private void initProjectile(int type, int team, int fromX, int fromY, int toX, int toY, int targetHandle, int damage, int ownerHandle) {
        renderMode = 3;
        this.x = fromX;
        this.y = fromY;
        params[0] = (short) toX;
        params[1] = (short) toY;
        params[2] = (short) type;
        params[3] = (short) team;
        params[4] = (short) damage;
        params[5] = (short) World.weaponParam(type, 2);
        params[6] = (short) World.weaponParam(type, 3);
        params[7] = (short) targetHandle;
        params[8] = (short) (targetHandle >> 16);
        params[9] = (short) ownerHandle;
        params[10] = (short) (ownerHandle >> 16);
        params[15] = 0;
        switch (type) {
            case 1:
            case 6: {
                // Arcing shells land within 14 pixels of the aim point, with gravity 1. The launch
                // speed comes from the tick count, major distance divided by speed: 90 pixels at
                // speed 6 passes 15 to Geometry.launchSpeed.
                params[0] = (short) (toX + Geometry.randomRange(-14, 14));
                params[1] = (short) (toY + Geometry.randomRange(-14, 14));
                params[13] = 0;
                params[11] = 1;
                int absX = Math.abs(toX - fromX);
                int absY = Math.abs(toY - fromY);
                int major = absX > absY ? absX : absY;
                params[12] = (short) Geometry.launchSpeed(major / params[5], params[11]);
                Unit trail;
                // Trail types 0, 1 and 2 follow weapons 1/6, 3 and 9. If no trail slot is free, -1
                // is stored and update then removes the projectile as soon as it is done.
                if ((trail = World.spawnUnit(107)) != null) {
                    trail.initTrail((short) 0, fromX, fromY, 0);
                    params[14] = trail.slot;
                } else {
                    params[14] = -1;
                }
                spriteSet = 10;
                setAnimation(20);
                stateFlags &= ~0x800;
                return;
            }
            case 3: {
                Unit trail;
                if ((trail = World.spawnUnit(107)) != null) {
                    trail.initTrail((short) 1, fromX, fromY, 0);
                    params[14] = trail.slot;
                } else {
                    params[14] = -1;
                }
                spriteSet = 24;
                facing = directionOf(toX - fromX, toY - fromY);
                return;
            }
            case 9: {
                Unit trail;
                if ((trail = World.spawnUnit(107)) != null) {
                    trail.initTrail((short) 2, fromX, fromY, 0);
                    params[14] = trail.slot;
                } else {
                    params[14] = -1;
                }
                spriteSet = 47;
                setAnimation(24);
                stateFlags &= ~0x800;
                return;
            }
            default:
                // Other weapon types take their sprite set and animation from columns 4 and 5 of
                // the weapon table.
                spriteSet = World.weaponParam(type, 4);
                setAnimation(World.weaponParam(type, 5));
                return;
        }
    }

    private void fireAt(int team, int color, int weapon, int damage, int targetHandle, int fromX, int fromY) {
        Unit target;
        // A missing target cancels the shot. A negative damage means the weapon table's default
        // from column 0.
        if ((target = World.unitById(targetHandle)) == null) {
            return;
        }
        if (damage < 0) {
            damage = World.weaponParam(weapon, 0);
        }
        if (kind == 5) {
            GameUnit self;
            (self = (GameUnit) this).applyPassive(target);
            // Status bit 1 without bit 2 stops a unit from shooting at other kind-5 units.
            if ((self.statusFlags & 1) != 0 && (self.statusFlags & 2) == 0 && target.kind == 5) {
                return;
            }
            if (self.passiveTriggered) {
                damage = World.abilityParam(19, 5);
            }
            if (self.chainAlert) {
                damage = World.abilityParam(10, 5);
                self.chainAlert = false;
            }
            GameUnit shooter;
            // Unit types 11 and 13 cycle mounts on each shot unless reserved. Mount 0 fires weapon
            // 0 from point 0, mount 1 weapon 4 from one of two turret points, and mount 2 weapon 1
            // from point 5. The cycle stops at leaderStage for team 0 and at 0 for others: with
            // leaderStage 2 it runs 0, 1, 2, 0.
            if ((shooter = (GameUnit) this).unitType == 11 || shooter.unitType == 13) {
                // these units cycle through their weapons
                int cycleLimit = shooter.team == 0 ? World.leaderStage : 0;
                switch (shooter.mountMode) {
                    case 0: {
                        shooter.weapon = 0;
                        int[] origin;
                        fromX = (origin = shooter.attachPoint(0, 0))[0];
                        fromY = origin[1];
                        break;
                    }
                    case 1: {
                        shooter.weapon = 4;
                        int[] origin;
                        fromX = (origin = shooter.attachPoint(4, Geometry.random(2)))[0];
                        fromY = origin[1];
                        break;
                    }
                    case 2: {
                        shooter.weapon = 1;
                        int[] origin;
                        fromX = (origin = shooter.attachPoint(5, 0))[0];
                        fromY = origin[1];
                        break;
                    }
                    default:
                        break;
                }
                weapon = shooter.weapon;
                if (!shooter.reserved) {
                    shooter.mountMode++;
                    if (shooter.mountMode > cycleLimit) {
                        shooter.mountMode = 0;
                    }
                }
            }
        }
        // Every weapon aims at the target's attach point 3, the spot hits are drawn to.
        int[] pos = target.attachPoint(3, 0);
        int chainsLeft = 4;
        switch (weapon) {
            case 0: {
                Unit shot = World.spawnUnit(109);
                // Unit types 2 and 15 deal half damage with this weapon; unitType 6's bolt starts
                // at counter 3, so it lives 4 ticks instead of 7.
                if (kind == 5 && (((GameUnit) this).unitType == 2 || ((GameUnit) this).unitType == 15)) {
                    damage >>= 1;
                }
                if (shot != null) {
                    shot.initBolt(0, fromX, fromY, pos[0], pos[1], color);
                }
                if (shot != null && kind == 5 && ((GameUnit) this).unitType == 6) {
                    shot.counter = 3;
                }
                target.applyDamage(damage, 0, handle());
                return;
            }
            case 3: {
                // The arrow's damage lands at once; the spawned arrow and its trail are visual
                // only.
                target.applyDamage(damage, World.weaponParam(weapon, 1), handle());
                Unit arrow;
                if ((arrow = World.spawnUnit(113)) != null) {
                    int endX = pos[0];
                    int endY = pos[1];
                    if (weapon == 3) {
                        endY -= 14;
                    }
                    arrow.params[0] = (short) weapon;
                    arrow.params[1] = (short) fromX;
                    arrow.params[2] = (short) fromY;
                    arrow.params[3] = (short) endX;
                    arrow.params[4] = (short) endY;
                    Unit trail = World.spawnUnit(107);
                    arrow.params[5] = trail.slot;
                    arrow.spriteSet = 24;
                    arrow.x = endX;
                    arrow.y = endY;
                    int dxA = endX - fromX;
                    int dyA = endY - fromY;
                    arrow.facing = directionOf(dxA, dyA);
                    // One trail segment for every 4 pixels of Manhattan length, stored in a params
                    // array resized to 8 + 7 × segments. A 40-pixel shot gets 10 segments.
                    int segments = (Math.abs(dxA) + Math.abs(dyA)) / 4;
                    trail.params = new short[8 + segments * 7];
                    if (weapon == 3) {
                        trail.params[0] = 1;
                    }
                    trail.params[1] = (short) segments;
                    trail.params[2] = 0;
                    trail.params[3] = (short) endX;
                    trail.params[4] = (short) endY;
                    trail.params[5] = 0;
                    trail.params[7] = 0;
                    if (weapon == 3) {
                        trail.params[6] = 9;
                    }
                    trail.spriteSet = 24;
                    arrow.counter = 0;
                    // Walks from the end point back toward the shooter in 6-bit fixed point. Each
                    // segment's shade is 9 minus how many ninths of the path have been walked,
                    // capped at 4, so segments fade toward the shooter; the segment frame is that
                    // count plus 62.
                    int curX = endX << 6;
                    int curY = endY << 6;
                    int startX = fromX << 6;
                    int startY = fromY << 6;
                    int totalLen = Math.abs(startX - curX) + Math.abs(startY - curY);
                    if (segments != 0) {
                        int stepX = (startX - curX) / segments;
                        int stepY = (startY - curY) / segments;
                        int segLen = totalLen / 9;
                        for (int seg = 0; seg < segments; seg++) {
                            int progress = (totalLen - (Math.abs(startX - curX) + Math.abs(startY - curY))) / segLen;
                            int shade;
                            if ((shade = 9 - progress) > 4) {
                                shade = 4;
                            }
                            trail.setSlot(seg, 0, (short) shade);
                            trail.setSlot(seg, 1, (short) (curX >> 6));
                            trail.setSlot(seg, 2, (short) (curY >> 6));
                            trail.setSlot(seg, 3, (short) 0);
                            trail.setSlot(seg, 4, (short) 0);
                            if (weapon == 3) {
                                trail.setSlot(seg, 5, (short) (progress + 62));
                            }
                            trail.setSlot(seg, 6, (short) 0);
                            curX += stepX;
                            curY += stepY;
                        }
                    }
                    return;
                }
                break;
            }
            case 5: {
                Unit shot;
                if ((shot = World.spawnUnit(109)) != null) {
                    shot.initBolt(5, fromX, fromY, pos[0], pos[1], color);
                }
                target.applyDamage(damage, 0, handle());
                // Chaining happens only when the target is not the queued target. Up to four other
                // hostile units or buildings near the primary target, within weapon 5's column-3
                // range, get a bolt from the hit point and full damage. No damage is dealt when no
                // bolt slot is free, but the chain count still drops.
                if (kind == 5 && ((GameUnit) this).queuedTarget != targetHandle) {
                    for (int i = 0; i < 160; i++) {
                        if (World.slotUsed[i] == 1) {
                            if (chainsLeft <= 0) {
                                return;
                            }
                            Unit other;
                            if (((other = World.unitAt(i)).kind == 5
                                    ? ((GameUnit) other).health > 0 && ((GameUnit) other).team != team && ((GameUnit) other).team != 2
                                    : other.kind != 6 || ((Creature) other).health > 0 && ((Creature) other).team != team && ((Creature) other).team != 2)
                                    && Math.abs(target.x - other.x) + Math.abs(target.y - other.y) <= World.weaponParam(5, 3)
                                    && target.handle() != other.handle()) {
                                Unit chained;
                                if ((chained = World.spawnUnit(109)) != null) {
                                    int[] chainPos = other.attachPoint(3, 0);
                                    chained.initBolt(5, pos[0], pos[1], chainPos[0], chainPos[1], color);
                                    other.applyDamage(damage, 0, handle());
                                }
                                chainsLeft--;
                            }
                        }
                    }
                    return;
                }
                break;
            }
            case 7: {
                GameUnit shooter = (GameUnit) this;
                Unit shot;
                if ((shot = World.spawnUnit(109)) != null) {
                    shot.initBolt(5, fromX, fromY, pos[0], pos[1], team);
                }
                target.applyDamage(damage, 0, handle());
                // Unlike weapon 5, each hop starts from the unit just hit and is delayed 7 more
                // ticks (7, 14, 21, 28). Damage lands even when no bolt could be spawned, and the
                // scan goes on only through higher slots. Afterwards the unit returns to weapon 0.
                if (shooter.queuedTarget != targetHandle) {
                    int count = 4;
                    int delay = 0;
                    for (int i = 0; i < 160; i++) {
                        if (World.slotUsed[i] == 1) {
                            if (count <= 0) {
                                break;
                            }
                            Unit other;
                            if (((other = World.unitAt(i)).kind == 5
                                    ? ((GameUnit) other).health > 0 && ((GameUnit) other).team != team && ((GameUnit) other).team != 2
                                    : other.kind != 6 || ((Creature) other).health > 0 && ((Creature) other).team != team && ((Creature) other).team != 2)
                                    && Math.abs(target.x - other.x) + Math.abs(target.y - other.y) <= World.weaponParam(5, 3)
                                    && target.handle() != other.handle()) {
                                Unit chained = World.spawnUnit(109);
                                delay += 7;
                                if (chained != null) {
                                    int[] chainPos = other.attachPoint(3, 0);
                                    chained.initChainedBolt(5, pos[0], pos[1], chainPos[0], chainPos[1], delay, color);
                                }
                                other.applyDamage(damage, 0, handle());
                                target = other;
                                pos = other.attachPoint(3, 0);
                                count--;
                            }
                        }
                    }
                    ((GameUnit) this).weapon = 0;
                    return;
                }
                break;
            }
            case 8: {
                Unit shot;
                if ((shot = World.spawnUnit(125)) != null) {
                    int effect = World.weaponParam(8, 1);
                    // A cone shot hits every unit in the first 160 slots within fireRange and
                    // sight reach (16 with longRange, else 10) that lies in the exact direction of
                    // the turret or hull. It is spent after one use.
                    if (kind == 5 && ((GameUnit) this).coneShotReady) {
                        shot.initMuzzleEffect(fromX, fromY, 8 + ((GameUnit) this).turretFacing);
                        int ownHandle = handle();
                        GameUnit self = (GameUnit) this;
                        for (int other = 0; other < 160; other++) {
                            if (World.slotUsed[other] == 1) {
                                Unit cand;
                                int dx = (cand = World.units[other]).x - x;
                                int dy = cand.y - y;
                                int reach = 10;
                                if (self.longRange) {
                                    reach = 16;
                                }
                                if (Math.abs(dx) + Math.abs(dy) <= self.fireRange && TileMap.hasLineOfSight(this, cand, reach)) {
                                    byte dirTo = directionOf(dx, dy);
                                    if (self.hasTurret && self.turretFacing == dirTo || self.facing == dirTo) {
                                        // Each unit in the cone takes the damage times the
                                        // ability's factor.
                                        int dealt = damage * World.abilityParam(9, 5);
                                        cand.applyDamage(dealt, effect, ownHandle);
                                    }
                                }
                            }
                        }
                        ((GameUnit) this).coneShotReady = false;
                        return;
                    }
                    if (kind == 5) {
                        shot.initMuzzleEffect(fromX, fromY, ((GameUnit) this).turretFacing);
                    } else {
                        // Units orient the muzzle effect by their turret facing; buildings use 16
                        // + facing.
                        shot.initMuzzleEffect(fromX, fromY, 16 + facing);
                    }
                    target.applyDamage(damage, effect, handle());
                    return;
                }
                break;
            }
            case 9: {
                Unit shot;
                if ((shot = World.spawnUnit(103)) != null) {
                    shot.initProjectile(weapon, team, fromX, fromY, pos[0], pos[1], targetHandle, damage, handle());
                    return;
                }
                break;
            }
            case 10: {
                Unit shot;
                if ((shot = World.spawnUnit(109)) != null) {
                    shot.initBolt(10, fromX, fromY, pos[0], pos[1], color);
                }
                // Weapon 10 is a single shot: the thick bolt is drawn, damage lands at once, and
                // the unit returns to weapon 0.
                target.applyDamage(damage, 0, handle());
                ((GameUnit) this).weapon = 0;
                return;
            }
            default: {
                Unit shot;
                if ((shot = World.spawnUnit(103)) != null) {
                    shot.initProjectile(weapon, team, fromX, fromY, pos[0], pos[1], targetHandle, damage, handle());
                }
                break;
            }
        }
    }

    /**
     * Takes the origin as an [x, y] pair, such as the result of attachPoint.
     */
    final void dispatch(int team, int color, int weapon, int damage, int targetHandle, int[] from) {
        fireAt(team, color, weapon, damage, targetHandle, from[0], from[1]);
    }

    /**
     * Spawns one effect at the centre and, if that succeeds, count - 1 delayed pieces. Offsets
     * fall inside a diamond of radius spread, and delays run from count/2 to count×2 as count
     * falls. For count 5 the first piece waits 2 to 10 ticks.
     */
    protected final void scatter(int count, int spread, int unusedX, int unusedY, int unusedFlags) {
        Unit fx = World.spawnUnit(2);
        int baseX = x;
        int baseY = y;
        if (fx != null) {
            fx.init(x, y, 19, 0, 512, 4, 0);
            for (; count > 1; count--) {
                int delay = Geometry.randomRange(count >> 1, count << 1);
                int offX;
                int offY;
                // At the diamond's left or right tip the vertical offset is forced to 0; otherwise
                // its range narrows as the horizontal offset grows.
                if ((offX = Geometry.randomRange(-spread, spread)) != spread && offX != -spread) {
                    offY = Geometry.randomRange(-spread + Math.abs(offX), spread - Math.abs(offX));
                } else {
                    offY = 0;
                }
                Unit part;
                if ((part = World.spawnUnit(2)) != null) {
                    part.init(baseX + offX, baseY + offY, 19, 0, 512, 4, delay);
                }
            }
        }
        x = baseX;
        y = baseY;
    }

    /**
     * Sets icon or op, life and text id for label kinds 105 and 118; a life of 32760 never runs
     * out. params must already exist, which for those kinds setKind provides.
     */
    public final void initEffect(int icon, int x, int y, int life, int textId) {
        this.x = x;
        this.y = y;
        this.renderMode = 5;
        short[] arr = this.params;
        arr[0] = (short) icon;
        arr[1] = (short) life;
        arr[2] = (short) textId;
        this.counter = 0;
    }

    /**
     * Sets up a trail unit's header: [0] type, [1] slot count, [2] next slot, [3..5] head position
     * and height, [6] animation, [7] faded flag. Type 0 has 15 slots (8 + 15 × 7 = 113 shorts) and
     * type 2 has 10 (78 shorts).
     */
    private void initTrail(short type, int x, int y, int height) {
        switch (type) {
            case 0:
                params = new short[113];
                params[0] = type;
                params[1] = 15; // slot count
                params[2] = 0;  // next slot
                params[3] = (short) x;
                params[4] = (short) y;
                params[5] = (short) height;
                params[7] = 0;
                params[6] = 0;
                spriteSet = 18;
                break;
            case 1:
                // No slots: a type-1 trail only fades the slots it is given (updateTrail case 1).
                // Its sprite set is the arrow trail's.
                params = new short[8];
                params[0] = type;
                spriteSet = 24;
                break;
            case 2:
                params = new short[78];
                params[0] = type;
                params[1] = 10; // slot count
                params[2] = 0;  // next slot
                params[3] = (short) x;
                params[4] = (short) y;
                params[5] = (short) height;
                params[7] = 0;
                params[6] = 24;
                spriteSet = 47;
                break;
            default:
                break;
        }
        this.x = x;
        this.y = y;
        // Type 1 has a slot count of 0, so nothing is cleared for it.
        for (int i = 0; i < params[1]; i++) {
            setSlot(i, 0, (short) 0);
            setSlot(i, 1, (short) 0);
            setSlot(i, 2, (short) 0);
            setSlot(i, 3, (short) 0);
            setSlot(i, 4, (short) 0);
            setSlot(i, 5, (short) 0);
            setSlot(i, 6, (short) 0);
        }
    }

    /**
     * The owner calls this each tick with its own position. Types 0 and 2 age every live slot,
     * step its frame when the slot's own timer runs out, and add a jittered slot at the head. The
     * faded flag stays set only when no slot is still alive, or when the head did not move since
     * the last call.
     */
    private void updateTrail(int headX, int headY, int height) {
        Anim sprite = ObjectTable.slots[spriteSet];
        short old = params[6];
        switch (params[0]) {
            case 0: {
                params[7] = 1;
                for (int i = 0; i < params[1]; i++) {
                    if (slotValue(i, 0) > 0) {
                        setSlot(i, 0, (short) (slotValue(i, 0) - 1));
                        if (slotValue(i, 0) > 0) {
                            params[7] = 0;
                            // frame and frameTicks of the trail unit itself serve as scratch here;
                            // each slot keeps its own frame and timer.
                            frameTicks = slotValue(i, 6);
                            frameTicks--;
                            if (frameTicks <= 0) {
                                frame = slotValue(i, 5) + 1;
                                setSlot(i, 5, (short) frame);
                                frameTicks = sprite.getCellAlpha(params[6], frame);
                            }
                            setSlot(i, 6, (short) frameTicks);
                        }
                    }
                }
                int nx = headX + Geometry.randomRange(-1, 1);
                int ny = headY + Geometry.randomRange(-1, 1);
                int na = height + Geometry.randomRange(-1, 1);
                // A new slot lives for the animation's cell count, read from params[6] before this
                // call.
                addTrailSlot((short) sprite.getCellCount(old), (short) nx, (short) ny, (short) na, old, true);
                params[3] = (short) headX;
                params[4] = (short) headY;
                params[5] = (short) height;
                if (this.x == headX && this.y == headY) {
                    params[7] = 1;
                }
                this.x = headX;
                this.y = headY;
                return;
            }
            case 1:
                // Type 1 trails only age the slots fireAt filled and move each one to its next
                // frame index.
                params[7] = 1;
                for (int i = 0; i < params[1]; i++) {
                    if (slotValue(i, 0) > 0) {
                        setSlot(i, 0, (short) (slotValue(i, 0) - 1));
                        if (slotValue(i, 0) > 0) {
                            params[7] = 0;
                            setSlot(i, 5, (short) (slotValue(i, 5) + 1));
                        }
                    }
                }
                break;
            case 2: {
                params[7] = 1;
                for (int i = 0; i < params[1]; i++) {
                    if (slotValue(i, 0) > 0) {
                        setSlot(i, 0, (short) (slotValue(i, 0) - 1));
                        if (slotValue(i, 0) > 0) {
                            params[7] = 0;
                            frameTicks = slotValue(i, 6);
                            frameTicks--;
                            if (frameTicks <= 0) {
                                frame = slotValue(i, 5) + 1;
                                setSlot(i, 5, (short) frame);
                                frameTicks = sprite.getCellAlpha(params[6], frame);
                            }
                            setSlot(i, 6, (short) frameTicks);
                        }
                    }
                }
                int nx = headX + Geometry.randomRange(-2, 2);
                int ny = headY + Geometry.randomRange(-2, 2);
                int na = height + Geometry.randomRange(-1, 1);
                addTrailSlot((short) sprite.getCellCount(old), (short) nx, (short) ny, (short) na, old, false);
                params[3] = (short) headX;
                params[4] = (short) headY;
                params[5] = (short) height;
                if (this.x == headX && this.y == headY) {
                    params[7] = 1;
                }
                this.x = headX;
                this.y = headY;
                return;
            }
            default:
                break;
        }
    }

    /**
     * Type 1 draws each live segment by its frame number. The first segment past 66 also gets a
     * white line from the segment before it to the head, and segments past 67 get an extra frame 4
     * higher. Other types draw each slot's cell raised by its height.
     */
    private void drawTrail(Painter g) {
        int offX = 0 - Camera2.scrollX;
        int offY = Config.viewTop - Camera2.scrollY;
        boolean drew = false;
        Anim sprite = ObjectTable.slots[spriteSet];
        if (params[0] == 1) {
            for (int i = 0; i < params[1]; i++) {
                if (slotValue(i, 0) > 0) {
                    short pose;
                    int prev;
                    if ((pose = slotValue(i, 5)) > 66 && !drew && (prev = i - 1) >= 0) {
                        g.setColor(16777215);
                        g.drawLine(slotValue(prev, 1) + offX, slotValue(prev, 2) + offY, params[3] + offX, params[4] + offY);
                        drew = true;
                    }
                    if (pose > 67) {
                        sprite.drawFrame(slotValue(i, 5) + 4, slotValue(i, 1) + offX, slotValue(i, 2) + offY, 0);
                    }
                    sprite.drawFrame(slotValue(i, 5), slotValue(i, 1) + offX, slotValue(i, 2) + offY, 0);
                }
            }
            return;
        }
        for (int i = 0; i < params[1]; i++) {
            if (slotValue(i, 0) > 0) {
                sprite.drawCell(params[6], slotValue(i, 5), slotValue(i, 1) + offX, slotValue(i, 2) + offY - slotValue(i, 3), 0);
            }
        }
    }

    /**
     * Writes into a ring buffer: the index wraps by the slot count, so with 15 slots slot 14 is
     * followed by 0, and the oldest segment is overwritten. Life is the cell count minus the
     * random start frame, so each slot ends when its animation does.
     */
    private void addTrailSlot(short life, short x, short y, short height, short animation, boolean jitter) {
        short index = params[2];
        setSlot(index, 1, x);
        setSlot(index, 2, y);
        setSlot(index, 3, height);
        setSlot(index, 4, (short) 0);
        int jitterFrame = 0;
        if (jitter) {
            jitterFrame = 0 + Geometry.randomRange(0, 4);
        }
        setSlot(index, 5, (short) jitterFrame);
        setSlot(index, 0, (short) (life - jitterFrame));
        frameTicks = ObjectTable.slots[spriteSet].getCellAlpha(animation, jitterFrame);
        setSlot(index, 6, (short) frameTicks);
        short next = (short) ((index + 1) % params[1]);
        params[2] = next;
    }

    // trail slots are stored as 7 shorts each, starting at params[8]
    private short slotValue(int slotIndex, int field) {
        // For example, slot 2, field 5 is params[8 + 14 + 5] = params[27].
        return params[8 + slotIndex * 7 + field];
    }

    private void setSlot(int slotIndex, int field, short value) {
        params[8 + slotIndex * 7 + field] = value;
    }

    private boolean isTrailFaded() {
        // params[7] is set only by updateTrail, which is why update waits for it before removing a
        // projectile's trail.
        if (params[7] == 1) {
            return true;
        }
        return false;
    }

    private void initBolt(int type, int fromX, int fromY, int toX, int toY, int color) {
        initChainedBolt(type, fromX, fromY, toX, toY, 0, color);
    }

    /**
     * Layout for kind 109: [0] type, [1..2] start, [3..4] end (also the bolt's position), [5]
     * animate flag, [6] delay, [7] colour. Clearing counter makes the lifetime start after the
     * delay.
     */
    private void initChainedBolt(int type, int fromX, int fromY, int toX, int toY, int delay, int color) {
        this.renderMode = 5;
        this.counter = 0;
        this.stateFlags = 0;
        this.params[0] = (short) type;
        this.params[1] = (short) fromX;
        this.params[2] = (short) fromY;
        this.params[6] = (short) delay;
        this.params[7] = (short) color;
        this.x = this.params[3] = (short) toX;
        this.y = this.params[4] = (short) toY;
        this.params[5] = 0;
    }

    /**
     * params[0] is the animation index that update plays next tick. The hold bit keeps the last
     * frame, so isAnimationDone turns true and the effect removes itself.
     */
    private void initMuzzleEffect(int x, int y, int direction) {
        this.x = x;
        this.y = y;
        this.params[0] = (short) direction;
        this.subState = 0;
        this.spriteSet = 47;
        this.renderMode = 5;
        this.stateFlags |= 2048;
    }

    public final void launchProjectile(int team, int targetX, int targetY) {
        renderMode = 6;
        spriteSet = 25;
        params[7] = (short) team;
        // The start point is the target divided by half a tile and multiplied by a whole tile. For
        // example, with tileW 16, targetX 100 gives 100 / 8 × 16 = 192.
        x = targetX / (TileMap.tileW >> 1) * TileMap.tileW;
        y = targetY / (TileMap.tileH >> 1) * TileMap.tileH;
        int dx = targetX - x;
        int dy = targetY - y;
        int distance = Math.abs(dx) + Math.abs(dy);
        params[0] = (short) targetX;
        params[1] = (short) targetY;
        // The exit point lies 1500 units beyond the start along the direction to the target,
        // scaled by Manhattan distance. A target 92 pixels straight to the left gives an exit 1500
        // to the left.
        params[4] = (short) (x + dx * 1500 / distance);
        params[5] = (short) (y + dy * 1500 / distance);
        params[2] = (short) targetX;
        params[3] = (short) targetY;
        // Fixed mission values: speed 9, weapon 6, one drop every 3 ticks, 5 drops, altitude 128,
        // trigger radius 256.
        params[8] = 9;
        params[9] = 6;
        params[10] = 3;
        params[11] = 5;
        params[12] = 128;
        params[6] = 256;
        Unit trail;
        if ((trail = World.spawnUnit(107)) != null) {
            trail.initTrail((short) 0, x, y, 128);
            params[13] = trail.slot;
        } else {
            params[13] = -1;
        }
        params[14] = 0;
        params[15] = 0;
        subState = 0;
    }

    /**
     * Sets params[0] to 0 and params[1] to the given value. For a kind-122 unit these are the
     * phase and the team that update compares against.
     */
    public final void initMover(int count, int x, int y) {
        renderMode = 2;
        this.x = x;
        this.y = y;
        params[1] = (short) count;
        params[0] = 0;
    }

    public final boolean isInRange(Unit other, int range) {
        // Uses Geometry.distance rather than the Manhattan sums used elsewhere; a unit exactly at
        // the range counts as in range.
        if (range >= Geometry.distance(other.x - x, other.y - y)) {
            return true;
        }
        return false;
    }

    /**
     * A 72 by 8 bar over the unit, filled by accumulator × 72 / maxValue: 75 of 150 fills 36
     * pixels.
     */
    public final void drawProgressBar(Painter canvas, int maxValue) {
        int[] pos = screenPosition(false);
        int barX = x - 36 - Camera2.scrollX;
        int barY = pos[1] - 4 - 1 - Camera2.scrollY + Config.viewTop;
        int color = 65280;
        canvas.setColor(16777215);
        canvas.fillRect(barX, barY, accumulator * 72 / maxValue, 8);
        canvas.setColor(color);
        canvas.drawRect(barX, barY, 72, 8);
    }

    /**
     * For kind 106: the fall starts 400 pixels above y at speed 4.
     */
    public final void initDrop(int x, int y) {
        renderMode = 5;
        this.x = x;
        this.y = y;
        counter = 0;
        args[0] = 0;
        args[1] = 0;
        args[2] = this.y - 400;
        args[3] = 4;
        args[4] = 4;
    }

    /**
     * For kind 120: y starts 400 pixels above the ground line stored in args[2], which it reaches
     * after 40 ticks at 10 pixels each.
     */
    public final void initStrike(int x, int groundY) {
        renderMode = 5;
        this.x = x;
        y = groundY - 400;
        args[0] = 0;
        args[1] = 0;
        args[2] = groundY;
        args[3] = 4;
        args[4] = 4;
    }

    /**
     * For kind 121. A life of -1 makes the marker endless.
     */
    public final void initMarker(int life, int x, int y) {
        renderMode = 5;
        this.x = x;
        this.y = y;
        args[0] = 0;
        args[1] = life;
    }

    /**
     * For kind 126: the wait comes from the power table, and args[4] is the team the burst spares.
     */
    public final void initCharge(int team, int x, int y) {
        renderMode = 5;
        this.x = x;
        this.y = y;
        args[0] = 0;
        args[1] = World.powerParam(14, 6);
        args[2] = 0;
        args[3] = 0;
        args[4] = team;
    }

    /**
     * Clears all flags, so the shield animation loops and is drawn with screen scrolling applied.
     */
    public final void initShieldEffect(int x, int y) {
        this.x = x;
        this.y = y;
        spriteSet = 28;
        stateFlags = 0;
        renderMode = 6;
        setAnimation(9);
    }

    /**
     * Point type 4 reads the turret's sprite and position, so it is valid only on GameUnits.
     */
    public final int[] attachPoint(int pointType, int index) {
        if (pointType != 4) {
            return findPoint(pointType, spriteSet, animation, frame, x, y, index);
        }
        GameUnit unit = (GameUnit) this;
        return findPoint(pointType, unit.turretSprite, unit.turretAnimation, unit.turretFrame, unit.turretX, unit.turretY, index);
    }

    private static int[] findPoint(int pointType, int spriteIdx, int animIdx, int frameIdx, int cx, int cy, int index) {
        Anim sprite;
        // Attach points come from the current frame's part list; the index-th part of the wanted
        // type is returned.
        int frameGroup = (sprite = ObjectTable.slots[spriteIdx]).cellData[sprite.cellStarts[animIdx] + frameIdx] & 0xff;
        int parts = sprite.frameStarts[frameGroup + 1] - sprite.frameStarts[frameGroup];
        int hits = 0;
        for (int i = 0; i < parts; i++) {
            int idx = sprite.frameStarts[frameGroup] + i;
            // Returns the index-th matching part, counting from 0: with index 1 the first match is
            // skipped and the second returned. A new array is built for each call, unlike
            // screenPosition's shared result.
            if (pointType == (sprite.pieceIndex[idx] & 0xff) && index <= hits++) {
                return new int[]{cx + sprite.pieceOffsetX[idx], cy + sprite.pieceOffsetY[idx], 1};
            }
        }
        int[] result;
        (result = new int[3])[0] = cx;
        result[1] = cy;
        result[2] = -1;
        return result;
    }

    /**
     * Same setup as initDrop: the fall starts 400 pixels above y at speed 4.
     */
    public final void initFall(int x, int y) {
        renderMode = 5;
        this.x = x;
        this.y = y;
        args[0] = 0;
        args[1] = 0;
        args[2] = this.y - 400;
        args[3] = 4;
        args[4] = 4;
    }
}

/*
 * Holds a building-like unit's stats, loaded per kind from World.buildingStats, and drives its
 * life cycle. applyBuildingStats sets the stats and sprite set, and onActivate places the unit in
 * the world and registers it in the counts. drawBuilding paints it each frame with bars and a
 * marker, applyDamage lowers its health, and onEvent(2) followed by die take it out. onEvent
 * stores subState and ignores a repeat of the current state, so per-state work such as count
 * removal runs once per change. buildingType indexes the stat table, the cost table and most
 * switches, and buildingType 7 takes its own path: damage fills accumulator instead of health, and
 * its health bar and palette refresh are skipped.
 */
package unnamed;

/**
 * A unit with combat stats, a team, kind-specific sprites, a health bar
 * and death handling.
 */
public final class Creature extends Unit {
    int fireRange;
    int targetId;
    int weapon;
    private int armorClass;
    boolean hovered;
    int linkedId;
    boolean showsDamage = false;

    short health;
    byte buildingType;
    short maxHealth;
    long lastHitTime;
    public boolean underConstruction = false;
    /**
     * Inset screen rectangle set by refreshBounds; index 1 is its top, used to place the health
     * bar.
     */
    int[] bounds;
    int faceTargetId = -1;
    boolean armed;
    byte idleTimer;
    /**
     * Starts at 2; the progress bar of buildingType 7 is drawn only while this differs from 2.
     */
    int captureTeam = 2;
    int reloadTimer;
    int attackPower;
    boolean damaged;
    int reloadTime;
    byte side;
    byte team;
    /**
     * -1 when idle; applyDamage sets it to 14 on each hit to a team 0 unit, clearing damaged first
     * if it was idle.
     */
    byte hitTimer;
    byte phase;
    /**
     * Start of a five-entry record in ObjectTable2.itemData, or -1 for none.
     */
    short itemOffset;
    boolean turnsSlowly;
    boolean seen;

    public Creature(int slot) {
        super(slot);
        resetState();
    }

    /**
     * Resets every field to its empty state and allocates a fresh four-element bounds array.
     */
    public final void resetState() {
        actionCode = 0;
        buildingType = -1;
        team = 0;
        health = 0;
        maxHealth = 0;
        turnsSlowly = false;
        armed = false;
        reloadTime = 0;
        fireRange = 0;
        attackPower = 0;
        armorClass = 0;
        weapon = 0;
        targetId = -1;
        linkedId = 0;
        hovered = false;

        // 6 is the same category number passed to World.addCount, removeCount and countUnits for
        // these units.
        kind = 6;
        bounds = null;
        System.gc();

        bounds = new int[4];
        damaged = false;
        hitTimer = -1;
        phase = 0;

        faceTargetId = -1;
        reloadTimer = 0;
        stateFlags = 0;
        idleTimer = 0;
        itemOffset = -1;
    }

    public final void applyBuildingStats() {
        renderMode = 3;
        // buildingStats holds 22 entries per kind; entries 9 to 14 are health, fire range, reload
        // time, attack power, armour class and weapon.
        health = maxHealth = World.buildingStats[22 * buildingType + 9];

        fireRange = World.buildingStats[22 * buildingType + 10];
        reloadTime = World.buildingStats[22 * buildingType + 11];
        attackPower = World.buildingStats[22 * buildingType + 12];
        armorClass = World.buildingStats[22 * buildingType + 13];
        weapon = World.buildingStats[22 * buildingType + 14];

        turnsSlowly = false;
        armed = false;
        counter = 0;
        spawnTimer = 0;

        targetId = -1;
        linkedId = -1;
        itemOffset = -1;
        hovered = false;

        // Kinds 4 and 6 are the unarmed ones here, and every listed kind turns slowly. A value
        // outside 0 to 7 keeps the sprite set it already had.
        switch (buildingType) {
            case 0: spriteSet = 0x2C; turnsSlowly = true; armed = true; break;
            case 1: spriteSet = 0x33; turnsSlowly = true; armed = true; break;
            case 2: spriteSet = 0x32; turnsSlowly = true; armed = true; break;
            case 3: spriteSet = 0x30; turnsSlowly = true; armed = true; break;
            case 4: spriteSet = 0x35; turnsSlowly = true; armed = false; break;
            case 5: spriteSet = 0x34; turnsSlowly = true; armed = true; break;
            case 6: spriteSet = 0x35; turnsSlowly = true; armed = false; break;
            case 7:
                spriteSet = 0x36;
                turnsSlowly = true;
                armed = true;
                damaged = false;
                hitTimer = -1;
                // Kind 7 returns here, skipping the construction sprite and the resets below.
                return;
        }

        if (buildingType == 7) return;

        // A unit still under construction shows sprite set 0x31 and enters state 0.
        if (underConstruction) {
            spriteSet = 0x31;
            onEvent(0);
        }

        damaged = false;
        hitTimer = -1;
    }

    /**
     * Registers the unit: stamps its footprint, claims territory, and for team 0 with fog on
     * uncovers a radius of 8 times stat 8, so stat 3 gives 24.
     */
    public final void onActivate() {
        World.stampFootprint(x, y, buildingType + 0);
        claimTerritory(true);

        if (Config.fogEnabled && team == 0) {
            World.uncoverFog(x, y, 8 * World.buildingParam(buildingType, 8));
        }

        World.addCount(6, buildingType, team);
        AiState.refresh();
        onEvent(0);
        faceTargetId = -1;
        reloadTimer = 0;
        itemOffset = -1;

        applyPalette(ObjectTable.slots[spriteSet]);
        // These tallies are taken back in onEvent states 2 and 4.
        if (team == 0) World.playerBuildings++;
        if (team == 1) World.enemyBuildings++;

        idleTimer = 0;
        seen = true;

        // buildingType 7 takes animation 0 for team 2; other teams take 16 for side 0 or 40 for
        // side 1.
        if (buildingType == 7) {
            if (team == 2) {
                setAnimation(0);
            } else if (side == 0) {
                setAnimation(16);
            } else if (side == 1) {
                setAnimation(40);
            }
            counter = 0;
            onEvent(0);
        } else if (underConstruction) {
            setAnimation(0);
        }
    }

    public final void drawBuilding(Painter g) {
        // Flag 0x10 in stateFlags hides the unit completely.
        if ((stateFlags & 0x10) != 0) return;

        Anim sprite = ObjectTable.slots[spriteSet];
        if (buildingType != 7) applyPalette(sprite);
        drawSprite();

        if (buildingType == 7 && accumulator > 0 && captureTeam != 2) {
            drawProgressBar(g, 200);
        }

        // In state 3 the bounds are left alone on every third counter value; in every other case
        // they are refreshed each frame.
        if (subState != 3 || (counter % 3) != 0) {
            refreshBounds();
        }

        // The bar is shown when the unit is hurt, hovered, under construction or has a cost pending;
        // kind 7 never shows it.
        if ((hovered || health < maxHealth || World.costTable[team][buildingType] > 0 || underConstruction) && buildingType != 7) {
            drawHealthBarTeam(g);
        }

        // The list holds every kind from 0 to 7, so the marker is drawn for those kinds only, at
        // the unit's screen position.
        if (hovered && !underConstruction) {
            int[] aimTypes = {0, 3, 6, 2, 1, 4, 5, 7};
            for (int at : aimTypes) {
                if (buildingType == at) {
                    AiState.drawMarker(g, buildingType, x - Camera2.scrollX, y - Camera2.scrollY + Config.viewTop);
                    break;
                }
            }
        }

        // The hover marker is drawn for one frame only unless hovered is set again.
        hovered = false;
    }

    /**
     * Picks palette 0 or 1. Team 0 gets 0 when its side is sideA, and team 1 gets 0 when its side
     * is sideB. When sideA equals sideB the team 1 test flips, so a team 1 unit on the shared side
     * gets 1 where a team 0 unit on it gets 0. Other teams get 0.
     */
    private void applyPalette(Anim sprite) {
        int palette = 0;
        if (team == 0) {
            palette = side == World.sideA ? 0 : 1;
        } else if (team == 1) {
            if (World.sideA != World.sideB) {
                palette = side == World.sideB ? 0 : 1;
            } else {
                palette = side != World.sideB ? 0 : 1;
            }
        }
        sprite.setPaletteIndex(palette);
    }

    /**
     * Draws a 72 by 4 bar centred on x, yellow by default, green for team 0 or red for team 1,
     * then a darker outline for those two teams.
     */
    private void drawHealthBarTeam(Painter g) {
        int bx = x - 36 - Camera2.scrollX;
        // bounds[1] is the top of the inset screen bounds; the bar sits 19 pixels above it.
        int by = bounds[1] - 4 - 15 - Camera2.scrollY + Config.viewTop;
        int color = 0xFFFF00;
        if (team == 0) color = 0x0AB10A;
        else if (team == 1) color = 0xFF0000;
        g.setColor(color);

        // Taking the larger of health and maxHealth keeps the fill within 72 pixels; for example,
        // 30 of 120 fills 72 * 30 / 120 = 18.
        short maxHP = maxHealth;
        if (health > maxHP) maxHP = health;

        if (maxHealth != 0) {
            if (!underConstruction) {
                g.fillRect(bx, by, 72 * health / maxHP, 4);
            } else {
                // While under construction, the bar shows progress as counter over the kind's stat
                // 15 instead of health.
                g.fillRect(bx, by, 72 * counter / World.buildingParam(buildingType, 15), 4);
            }
        }

        if (team == 0) g.setColor(0x056905);
        else if (team == 1) g.setColor(0x960000);

        g.drawRect(bx, by, 72, 4);
        // This second outline traces the length of the health fill.
        if (maxHealth != 0) {
            g.drawRect(bx, by, 72 * health / maxHP, 4);
        }
    }

    /**
     * bounds takes the screen position through Geometry.copy. Then indexes 0 and 1 rise by 8 and
     * index 2 drops by 8, while index 3 stays as returned.
     */
    public final void refreshBounds() {
        bounds = Geometry.copy(bounds, getScreenPos());
        bounds[0] += 8;
        bounds[2] -= 8;
        bounds[1] += 8;
    }

    /**
     * Marks a square of tiles around the unit with team + 1, or 0 when add is false, touching only
     * cells whose value is 4 or less. On add, kinds 0 to 6 skip the marking, so only buildingType
     * 7 and unlisted kinds claim tiles; removal applies to every kind. The range is stat 8 in
     * tiles of 8 pixels: range 2 at tile (10, 10) covers tiles 8 to 11 on each axis, 16 cells.
     */
    public final void claimTerritory(boolean add) {
        int tx = x / 8;
        int ty = y / 8;
        int range = World.buildingParam(buildingType, 8);

        int[] noTileKinds = {0, 3, 6, 2, 1, 4, 5};
        boolean skipTiles = false;
        for (int nt : noTileKinds) {
            if (buildingType == nt && add) {
                skipTiles = true;
                break;
            }
        }

        if (skipTiles) return;

        int tileVal = team + 1;
        if (!add) tileVal = 0;

        for (int j = ty - range; j < ty + range; j++) {
            for (int i = tx - range; i < tx + range; i++) {
                if (TileMap.cellAt(i, j) <= 4) {
                    TileMap.setCell(i, j, tileVal);
                }
            }
        }
    }

    /**
     * World.onDamage runs before any check, even for a unit with flag 0x8000, which then takes no
     * other effect.
     */
    public final void applyDamage(int baseDamage, int damageClass, int sourceHandle) {
        World.onDamage();
        if ((stateFlags & 0x8000) != 0) return;

        // Team 0 restarts its hit timer and, with option 3 set, takes no damage; units of other
        // teams are only marked damaged.
        if (team == 0) {
            if (hitTimer < 0) damaged = false;
            hitTimer = 14;
            if (Config.hasOption(3)) return;
        } else {
            damaged = true;
        }

        // Table entries are in 64ths: base 40 with an entry of 48 gives 40 * 48 >> 6 = 30.
        int dmg = baseDamage * GameUnit.DAMAGE_TABLE[damageClass][armorClass] >> 6;
        if (health <= 0) return;

        // buildingType 7 never loses health. One fifth of the damage goes into accumulator, which
        // drawBuilding shows as a progress bar, and the hit time is recorded.
        if (buildingType == 7) {
            accumulator += dmg / 5;
            lastHitTime = Config.now;
            return;
        }

        health = (short) (health - dmg);
        if (health <= 0) {
            // Notify every living unit of another team within range, passing how many there are
            int nearby = 0;
            byte[] marked = new byte[64];
            for (int i = 0; i < 64; i++) {
                GameUnit other;
                if ((other = (GameUnit) World.units[i]).team != team && other.health > 0
                        && Math.abs(other.x - x) + Math.abs(other.y - y) < 120) {
                    nearby++;
                    marked[i] = 1;
                }
            }
            for (int i = 0; i < 64; i++) {
                if (marked[i] == 1) {
                    ((GameUnit) World.units[i]).gainExperience(6, buildingType, nearby);
                }
            }
            health = 0;
            onEvent(2);
        } else if (health < maxHealth >> 1) {
            // The list covers 0 to 7, so only other kinds start animation 43 + buildingType once
            // below half health.
            int[] noAnimKinds = {0, 3, 6, 2, 1, 4, 5, 7};
            boolean animate = true;
            for (int nk : noAnimKinds) {
                if (buildingType == nk) { animate = false; break; }
            }
            if (animate) {
                setAnimation(43 + buildingType);
                showsDamage = true;
            }
        }
    }

    /**
     * Repeating the current state does nothing, and subState is written only after the new state's
     * work. Flag 0x800 is cleared on each change and set again only by states 2 and 4.
     */
    public final void onEvent(int newState) {
        if (subState == newState) return;
        renderMode = 3;
        stateFlags &= ~0x800;

        switch (newState) {
            case 0:
                counter = 0;
                updateFacingAnimation();
                refreshBounds();
                break;

            case 1:
                counter = 0;
                updateFacingAnimation();
                refreshBounds();
                break;

            case 2: {
                renderMode = 3;
                stateFlags |= 0x800;

                // The construction sprite set keeps its current animation when dying.
                if (spriteSet != 0x31) {
                    int targetAnim = 0;
                    switch (buildingType) {
                        case 0: case 1: case 2: case 3: case 4: case 5:
                            targetAnim = 16; break;
                        case 6: targetAnim = 33; break;
                        case 7: targetAnim = 56; break;
                    }
                    if (animation != targetAnim) {
                        setAnimation(targetAnim);
                    }
                }

                refreshBounds();
                if (health > 0) {
                    health = 0;
                }

                // itemOffset starts a five-entry record; the range check keeps the write inside
                // itemData.
                if (itemOffset >= 0 && itemOffset < ObjectTable2.itemCount * 5) {
                    ObjectTable2.itemData[itemOffset + 4] = 0x30;
                }

                // Counts and team tallies from onActivate are taken back here; state 4 does the
                // same without the animation or the scatter.
                World.removeCount(6, buildingType, team);
                if (team == 0) World.playerBuildings--;
                if (team == 1) World.enemyBuildings--;

                // The list holds 0 to 7, so those kinds scatter with (1, 0, 0, 0, 0) and any other
                // kind with (5, 25, 0, 0, 0).
                int[] firstKinds = {0, 1, 2, 3, 4, 5, 6, 7};

                boolean foundFirst = false;
                for (int fk : firstKinds) {
                    if (buildingType == fk) {
                        foundFirst = true;
                        break;
                    }
                }
                if (foundFirst) {
                    scatter(1, 0, 0, 0, 0);
                } else {
                    scatter(5, 25, 0, 0, 0);
                }
                break;
            }

            case 3:
                counter = 0;
                updateFacingAnimation();
                refreshBounds();
                break;

            case 4:
                renderMode = 3;
                stateFlags |= 0x800;
                World.removeCount(6, buildingType, team);
                if (team == 0) World.playerBuildings--;
                if (team == 1) World.enemyBuildings--;
                break;
        }
        subState = newState;
    }

    /**
     * Waits until the animation is done, unless health is below 0.
     */
    final void die(boolean takenOff) {
        if (!isAnimationDone() && health >= 0) return;

        // stats[5] counts team 0 deaths and stats[4] team 1 deaths, each only when takenOff is
        // false. Team 0 also refreshes the AI state once no unit of this kind remains.
        if (team == 0) {
            if (World.countUnits(6, buildingType, team) == 0) {
                AiState.refresh();
            }
            if (!takenOff) World.stats[5]++;
        } else if (team == 1 && !takenOff) {
            World.stats[4]++;
        }

        if (takenOff) {
            // Not a kill (no kill count, no corpse): the building's own team gets back 65
            // percent of its stat 15, its value; for example 200 gives 130.
            int score = 65 * World.buildingParam(buildingType, 15) / 100;
            if (team == 0) World.gold += score;
            else if (team == 1) World.enemyGold += score;
        }

        World.removeUnit(this);

        int corpseKind;
        // Kind 6 and any value outside the list leave corpse kind 10; the listed kinds leave kind
        // 0.
        switch (buildingType) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 7:
                corpseKind = 0; break;
            default:
                corpseKind = 10; break;
        }

        // A corpse and a default effect are left only when takenOff is false.
        if (!takenOff) {
            World.placeDecal(x, y, 2, corpseKind, 0, 1);
            ObjectTable.slots[2].measureFrame(corpseKind, x, y, 0);
            TileMap.markDirty(Anim.bounds);
        }
    }

    /**
     * Sets the animation to facing plus a base: 0 for kinds 0 to 5, 17 for kind 6, and 16 for side
     * 0 or 40 otherwise for kind 7. A unit under construction has its facing forced to 0 first,
     * and any other kind gets animation 0.
     */
    public final void updateFacingAnimation() {
        int anim = 0;
        if (underConstruction) {
            super.facing = 0;
        }

        switch (buildingType) {
            case 0: case 1: case 2: case 3: case 4: case 5:
                anim = 0 + super.facing; break;
            case 6: anim = 0 + super.facing + 17; break;
            case 7:
                // Kind 7 picks a base animation by side, matching the animations chosen in
                // onActivate.
                anim = side == 0 ? 16 : 40;
                anim += super.facing;
                break;
        }

        setAnimation(anim);
    }

    /**
     * Returns 0 for kinds 0, 1 and 2, and 1 for every other value.
     */
    final int boltColor() {
        switch (buildingType) {
            case 0: case 1: case 2: return 0;
            default: return 1;
        }
    }
}

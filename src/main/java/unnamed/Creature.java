package unnamed;

/**
 * A unit with combat stats, a team, kind-specific sprites, a health bar
 * and death handling.
 */
public final class Creature extends Unit {
    int attack;
    int aim;
    int cost;
    private int accuracy;
    boolean dirty;
    int frame2;
    boolean flagged = false;

    short health;
    byte kind2;
    short maxHealth;
    long lastTick;
    public boolean retreating = false;
    int[] stats;
    int pathIndex = -1;
    boolean inCombat;
    byte stepCount;
    int layer = 2;
    int pathStep;
    int moveSpeed;
    boolean ready;
    int defense;
    byte side;
    byte team;
    byte cooldown;
    byte phase;
    short slot2;
    boolean ranged;
    boolean moved;

    public Creature(int spriteId) {
        super(spriteId);
        drawAnimation();
    }

    /**
     * Resets every field to its empty state and allocates a fresh four-element stats array.
     */
    public final void drawAnimation() {
        actionCode = 0;
        kind2 = -1;
        team = 0;
        health = 0;
        maxHealth = 0;
        ranged = false;
        inCombat = false;
        defense = 0;
        attack = 0;
        moveSpeed = 0;
        accuracy = 0;
        cost = 0;
        aim = -1;
        frame2 = 0;
        dirty = false;

        kind = 6;
        stats = null;
        System.gc();

        stats = new int[4];
        ready = false;
        cooldown = -1;
        phase = 0;

        pathIndex = -1;
        pathStep = 0;
        stateFlags = 0;
        stepCount = 0;
        slot2 = -1;
    }

    public final void isFinished() {
        renderMode = 3;
        // buildingStats holds 22 entries per kind; entries 9 to 14 are health, attack, defense, speed,
        // accuracy and cost.
        health = (short) (maxHealth = World.buildingStats[22 * kind2 + 9]);

        attack = World.buildingStats[22 * kind2 + 10];
        defense = World.buildingStats[22 * kind2 + 11];
        moveSpeed = World.buildingStats[22 * kind2 + 12];
        accuracy = World.buildingStats[22 * kind2 + 13];
        cost = World.buildingStats[22 * kind2 + 14];

        ranged = false;
        inCombat = false;
        counter = 0;
        spawnTimer = 0;

        aim = -1;
        frame2 = -1;
        slot2 = -1;
        dirty = false;

        switch (kind2) {
            case 0: spriteSet = 0x2C; ranged = true; inCombat = true; break;
            case 1: spriteSet = 0x33; ranged = true; inCombat = true; break;
            case 2: spriteSet = 0x32; ranged = true; inCombat = true; break;
            case 3: spriteSet = 0x30; ranged = true; inCombat = true; break;
            case 4: spriteSet = 0x35; ranged = true; inCombat = false; break;
            case 5: spriteSet = 0x34; ranged = true; inCombat = true; break;
            case 6: spriteSet = 0x35; ranged = true; inCombat = false; break;
            case 7:
                spriteSet = 0x36;
                ranged = true;
                inCombat = true;
                ready = false;
                cooldown = -1;
                // Kind 7 returns here, skipping the retreat sprite and the resets below.
                return;
        }

        if (kind2 == 7) return;

        if (retreating) {
            spriteSet = 0x31;
            onEvent(0);
        }

        ready = false;
        cooldown = -1;
    }

    public final void finishAction() {
        World.stampFootprint(x, y, kind2 + 0);
        updateTiles(true);

        if (Config.fogEnabled && team == 0) {
            World.uncoverFog(x, y, 8 * World.buildingParam(kind2, 8));
        }

        World.addCount(6, kind2, team);
        AiState.refresh();
        onEvent(0);
        pathIndex = -1;
        pathStep = 0;
        slot2 = -1;

        // Facing depends on team and side, so it is set before any animation is chosen.
        applyFacing(ObjectTable.slots[spriteSet]);
        if (team == 0) World.playerBuildings++;
        if (team == 1) World.enemyBuildings++;

        stepCount = 0;
        moved = true;

        if (kind2 == 7) {
            if (team == 2) {
                setAnimation(0);
            } else if (side == 0) {
                setAnimation(16);
            } else if (side == 1) {
                setAnimation(40);
            }
            counter = 0;
            onEvent(0);
        } else if (retreating) {
            setAnimation(0);
        }
    }

    public final void drawTrail(Painter t) {
        // Flag 0x10 suppresses all drawing for this unit.
        if ((stateFlags & 0x10) != 0) return;

        Anim sprite = ObjectTable.slots[spriteSet];
        if (kind2 != 7) applyFacing(sprite);
        drawSprite();

        if (kind2 == 7 && accumulator > 0 && layer != 2) {
            drawHealthBar(t, 200);
        }

        if (subState != 3 || (counter % 3) != 0) {
            updateDirection();
        }

        // The bar is shown when the unit is hurt, selected, retreating or has a cost pending; kind
        // 7 never shows it.
        if ((dirty || health < maxHealth || World.costTable[team][kind2] > 0 || retreating) && kind2 != 7) {
            drawHealthBarTeam(t);
        }

        if (dirty && !retreating) {
            int[] aimTypes = {0, 3, 6, 2, 1, 4, 5, 7};
            for (int at : aimTypes) {
                if (kind2 == at) {
                    AiState.drawMarker(t, kind2, x - Camera2.scrollX, y - Camera2.scrollY + Config.viewTop);
                    break;
                }
            }
        }

        // The selection marker is drawn for one frame only unless dirty is set again.
        dirty = false;
    }

    private void applyFacing(Anim sprite) {
        int facing = 0;
        if (team == 0) {
            facing = side == World.sideA ? 0 : 1;
        } else if (team == 1) {
            if (World.sideA != World.sideB) {
                facing = side == World.sideB ? 0 : 1;
            } else {
                facing = side != World.sideB ? 0 : 1;
            }
        }
        sprite.setPaletteIndex(facing);
    }

    private void drawHealthBarTeam(Painter t) {
        int bx = x - 36 - Camera2.scrollX;
        // stats[1] is the top of the inset screen bounds; the bar sits 19 pixels above it.
        int by = stats[1] - 4 - 15 - Camera2.scrollY + Config.viewTop;
        int color = 0xFFFF00;
        if (team == 0) color = 0x0AB10A;
        else if (team == 1) color = 0xFF0000;
        t.setColor(color);

        short maxHP = maxHealth;
        // Use the larger value as the divisor so a unit healed above its maximum never draws a bar
        // wider than 72 pixels.
        if (health > maxHP) maxHP = health;

        if (maxHealth != 0) {
            if (!retreating) {
                t.fillRect(bx, by, 72 * health / maxHP, 4);
            } else {
                // While retreating, the bar shows progress as counter over the kind's stat 15
                // instead of health.
                t.fillRect(bx, by, 72 * counter / World.buildingParam(kind2, 15), 4);
            }
        }

        if (team == 0) t.setColor(0x056905);
        else if (team == 1) t.setColor(0x960000);

        t.drawRect(bx, by, 72, 4);
        if (maxHealth != 0) {
            t.drawRect(bx, by, 72 * health / maxHP, 4);
        }
    }

    public final void updateDirection() {
        stats = Geometry.copy(stats, getScreenPos());
        // Shrinks the screen rectangle by 8 pixels on the left, right and top.
        stats[0] += 8;
        stats[2] -= 8;
        stats[1] += 8;
    }

    public final void updateTiles(boolean add) {
        // Tiles are 8 pixels, so the covered square spans 2*range tiles on each side starting from
        // range before the unit's tile.
        int tx = x / 8;
        int ty = y / 8;
        int range = World.buildingParam(kind2, 8);

        int[] noTileKinds = {0, 3, 6, 2, 1, 4, 5};
        boolean skipTiles = false;
        for (int nt : noTileKinds) {
            // Kinds 0 to 6 mark no tiles when added, but removal still clears tiles for every
            // kind.
            if (kind2 == nt && add) {
                skipTiles = true;
                break;
            }
        }

        if (skipTiles) return;

        int tileVal = team + 1;
        if (!add) tileVal = 0;

        for (int j = ty - range; j < ty + range; j++) {
            for (int i = tx - range; i < tx + range; i++) {
                // Only tile values 4 or below are overwritten, so higher-valued tiles keep their
                // value.
                if (TileMap.cellAt(i, j) <= 4) {
                    TileMap.setCell(i, j, tileVal);
                }
            }
        }
    }

    public final void applyDamage(int baseDamage, int attackerKind, int attackerUnitCount) {
        World.onDamage();
        // Flag 0x8000 makes the unit ignore damage entirely.
        if ((stateFlags & 0x8000) != 0) return;

        if (team == 0) {
            if (cooldown < 0) ready = false;
            cooldown = 14;
            if (Config.hasOption(3)) return;
        } else {
            ready = true;
        }

        // damageTable gives a multiplier in 1/64 units; for example base 40 with an entry of 96
        // deals 60.
        int dmg = baseDamage * GameUnit.DAMAGE_TABLE[attackerKind][accuracy] >> 6;
        if (health <= 0) return;

        if (kind2 == 7) {
            // Kind 7 does not lose health; it gains one fifth of the damage in accumulator and
            // records the tick of the hit.
            accumulator += dmg / 5;
            lastTick = Config.now;
            return;
        }

        health = (short) (health - dmg);
        if (health <= 0) {
            // Notify every living unit of another team within range, passing how many there are
            int nearby = 0;
            // Units are marked first so every one receives the final count of nearby units.
            byte[] marked = new byte[64];
            for (int i = 0; i < 64; i++) {
                GameUnit other;
                if ((other = (GameUnit) World.units[i]).team != team && other.health > 0
                        && Math.abs(((Unit) other).x - x) + Math.abs(other.y - y) < 120) {
                    nearby++;
                    marked[i] = 1;
                }
            }
            for (int i = 0; i < 64; i++) {
                if (marked[i] == 1) {
                    ((GameUnit) World.units[i]).gainExperience(6, kind2, nearby);
                }
            }
            health = 0;
            onEvent(2);
        } else if (health < maxHealth >> 1) {
            int[] noAnimKinds = {0, 3, 6, 2, 1, 4, 5, 7};
            boolean animate = true;
            for (int nk : noAnimKinds) {
                if (kind2 == nk) { animate = false; break; }
            }
            if (animate) {
                setAnimation(43 + kind2);
                flagged = true;
            }
        }
    }

    public final void onEvent(int newState) {
        // Entering the same state twice does nothing, so its side effects, such as the count
        // decrements in state 2, run once.
        if (subState == newState) return;
        renderMode = 3;
        stateFlags &= ~0x800;

        switch (newState) {
            case 0:
                counter = 0;
                updateFacingAnimation();
                updateDirection();
                break;

            case 1:
                counter = 0;
                updateFacingAnimation();
                updateDirection();
                break;

            case 2: {
                renderMode = 3;
                stateFlags |= 0x800;

                // The retreat sprite set keeps its current animation when dying.
                if (spriteSet != 0x31) {
                    int targetAnim = 0;
                    switch (kind2) {
                        case 0: case 1: case 2: case 3: case 4: case 5:
                            targetAnim = 16; break;
                        case 6: targetAnim = 33; break;
                        case 7: targetAnim = 56; break;
                    }
                    if (animation != targetAnim) {
                        setAnimation(targetAnim);
                    }
                }

                updateDirection();
                if (health > 0) {
                    health = 0;
                }

                // slot2 indexes five-entry records; the range check keeps the write inside
                // itemData.
                if (slot2 >= 0 && slot2 < ObjectTable2.itemCount * 5) {
                    ObjectTable2.itemData[slot2 + 4] = 0x30;
                }

                World.removeCount(6, kind2, team);
                if (team == 0) World.playerBuildings--;
                if (team == 1) World.enemyBuildings--;

                int[] firstKinds = {0, 1, 2, 3, 4, 5, 6, 7};

                boolean foundFirst = false;
                for (int fk : firstKinds) {
                    if (kind2 == fk) {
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
                updateDirection();
                break;

            case 4:
                renderMode = 3;
                stateFlags |= 0x800;
                World.removeCount(6, kind2, team);
                if (team == 0) World.playerBuildings--;
                if (team == 1) World.enemyBuildings--;
                break;
        }
        subState = newState;
    }

    final void die(boolean killedPlayer) {
        // Removal waits until the death animation has finished, unless health is negative.
        if (!isAnimationDone() && health >= 0) return;

        if (team == 0) {
            if (World.countUnits(6, kind2, team) == 0) {
                AiState.refresh();
            }
            if (!killedPlayer) World.stats[5]++;
        } else if (team == 1 && !killedPlayer) {
            World.stats[4]++;
        }

        if (killedPlayer) {
            // Not a kill (no kill count, no corpse): the building's own team gets back 65
            // percent of its stat 15, its value; for example 200 gives 130.
            int score = 65 * World.buildingParam(kind2, 15) / 100;
            if (team == 0) World.gold += score;
            else if (team == 1) World.enemyGold += score;
        }

        World.removeUnit(this);

        int corpseKind;
        switch (kind2) {
            case 0: case 1: case 2: case 3: case 4: case 5: case 7:
                corpseKind = 0; break;
            default:
                corpseKind = 10; break;
        }

        // A corpse and a default effect are left only when killedPlayer is false.
        if (!killedPlayer) {
            World.placeDecal(x, y, 2, corpseKind, 0, 1);
            ObjectTable.slots[2].measureFrame(corpseKind, x, y, 0);
            TileMap.markDirty(Anim.bounds);
        }
    }

    public final void updateFacingAnimation() {
        int tile = 0;
        if (retreating) {
            super.facing = 0;
        }

        switch (kind2) {
            case 0: case 1: case 2: case 3: case 4: case 5:
                tile = 0 + super.facing; break;
            case 6: tile = 0 + super.facing + 17; break;
            case 7:
                // Kind 7 picks a base tile by side, matching the animations chosen in
                // finishAction.
                tile = side == 0 ? 16 : 40;
                tile += super.facing;
                break;
        }

        setAnimation(tile);
    }

    final int kindGroup() {
        switch (kind2) {
            case 0: case 1: case 2: return 0;
            default: return 1;
        }
    }
}

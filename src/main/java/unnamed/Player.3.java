package unnamed;
import java.util.Vector;

final public class Player implements ViewListener, Tickable, Drawable {
    public static byte mode;
    public static byte gameMode;

    public static Walker player;

    public static Entity[] entities;
    public static byte[] enemyOrder;
    public static int frame;
    public static Patroller[] tiles;
    public static ObjectState[] items;
    private static ObjectState[] actorsB;
    private static ChaserUnit[] effects;
    private static Monster[] crates;
    public static Monster[] checkpoints;
    public static Monster[] pickups;
    public static ObjectState[] actorsD;
    private static Vector dynamicObjects;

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
    private static int lastTarget;
    private static int lastMode;
    private static int levelHeight;

    private static int[] heapCost;
    private static short[] tileTypes;
    /**
     * Each entry packs x into the low 16 bits and y into the high 16 bits. It is read together
     * with cellInfo at the same index.
     */
    private static int[] cellPacked = new int[1153];
    /**
     * Byte 0 is the layer, byte 1 the tile, and byte 2 the rotation flags. Flag 0x20 excludes the
     * cell from blasts, and flag 0x40 marks it as cover in attackInRange.
     */
    private static int[] cellInfo = new int[1153];
    private static Button[] buttons = new Button[12];
    private static int[] candidateBits = new int[100];
    private static int[] buffer100 = new int[100];
    private static int candidateCount;

    private static int resultCount;
    private static int[] pendingKeys = new int[50];
    private static int[] colHist = new int[50];
    private static int[] buffer4a = new int[4];
    private static int[] buffer4b = new int[4];
    private static int[] dirCost = new int[4];
    public static long elapsedMs;
    private static int[] buttonStates = new int[2];

    private static int pendingCount = 0;
    public static int difficulty = 0;

    private static int bufferSize;
    public static Object[] assetTable;
    public static ByteText hudText = new ByteText("");
    public static short[] palette = new short[128];
    private static ObjectState cursorActor;
    public static int[][] levelData;
    public static int currentLevel;
    private static long frameStamp;

    private static int[] palette2 = new int[240];
    private static boolean paused2 = false;
    private static int idleTicks = 0;
    private static int cooldown;
    private static MenuScreen menu;
    private static int animTimer;
    static NavGrid[] layers;
    private static boolean busy;
    private static boolean blink;
    private static int kills1;
    private static int bottomIndex;
    public static boolean hitFlash;
    public static boolean[] changed = null;
    public static int flagCount;
    public static byte[] cache = null;

    /**
     * Direction tables with 256 as one unit. Index 0 points up, 2 right, 4 down and 6 left.
     * Diagonals use 179 for each axis. Index 8 means "no direction" and gives 0 on both axes.
     */
    public static final int[] dirDeltaX = {0, 179, 256, 179, 0, -179, -256, -179, 0};
    public static final int[] cosTable = {-256, -179, 0, 179, 256, 179, 0, -179, 0};
    /**
     * Look-ahead offset per facing, in 1/256 pixel units. For example, 20480 >> 8 puts the camera
     * target 80 px sideways, and -32000 puts it 125 px up.
     */
    private static int[][] edgeTable = {{0, -32000}, {14320, -27208}, {20480, 0}, {14320, 19153}, {0, 20480}, {-14320, 19153},
            {-20480, 0}, {-14320, -27208}};
    private static int[] prefixSum;
    private static long lastSpawnA = 0;
    private static long lastSpawnB = 0;
    public static int clickX = 0;
    public static int clickY = 0;
    public static boolean clickPending = false;
    /**
     * Indexed by cooldown, 0 to 13. Once cooldown reaches the length (14), drawWipe stops drawing
     * bars.
     */
    private static int[] levelSpeeds = {Integer.MIN_VALUE, 0x60000000, 0x40000000, 0x30000000, 0x20000000, 0x18000000, 0x10000000, 0x0A000000, 0x08000000, 0x06000000, 0x04000000, 0x03000000, 0x02000000, 0x01000000};

    private static void nextLevel() {
        // Past the last level the game switches to mode 2 instead of advancing.
        if (currentLevel < levelData.length - 1) {
            currentLevel++;
            // Levels 4, 6 and 8 keep the cache and the changed flags from the previous level.
            // Every other level clears both.
            if (currentLevel != 8 && currentLevel != 4 && currentLevel != 6) cache = null;
            Log.flush(1);
            int i;
            if (currentLevel != 8 && currentLevel != 4 && currentLevel != 6) {
                for (i = 0; i < flagCount; i++) changed[i] = false;
                sendFlags();
            }
            // difficulty only rises and records the highest level reached.
            difficulty = Math.max(currentLevel, difficulty);
            flushTiles();
            menu.stackDepth = 0;
            syncFlags();
            setState((byte) levelData[currentLevel][3], false, false);
            GameCanvas.advance(1);

        } else changeMode(2);
    }

    public static void startGame(int level) {
        bufferSize = level;
        blink = false;
        busy = false;
        applyMenuAction(6);
    }

    private static void startReplay(int level) {
        bufferSize = level;
        blink = false;
        busy = false;
        applyMenuAction(7);
    }

    private static void followTarget() {
        if (gameMode != 1) return;
        if (mode == 0) {
            if (player.pursuit == null) {
                Camera.update();
                return;
            }
            if (((ObjectState) Player.player).state == 8) {
                Camera.scrollTo((((ObjectState) Player.player).screenX + ((Walker) Player.player).hitBox.width >> 1), (((ObjectState) Player.player).screenY + ((Walker) Player.player).hitBox.height >> 1));

            } else if (((ObjectState) Player.player).state == 13) {
                int px = ((ObjectState) Player.player).screenX >> 8;
                int py = ((ObjectState) Player.player).screenY >> 8;
                int tx = px;
                int dir = 8;
                // Rows are applied in order, so a later row can refine the direction an earlier
                // row already chose.
                for (int i = 0; i < shapeTable.length; i++) {
                    if (GameCanvas.keyHeld(shapeTable[i][0]) && dir == shapeTable[i][1]) dir = shapeTable[i][2];
                }
                // A click inside the 240x322 view overrides the keys. The click is measured from
                // the centre (120,161) and then reset to -1, so each click is used once.
                if (Player.clickX >= 0 && Player.clickX <= 240 && Player.clickY >= 0 && Player.clickY <= 322) {
                    Player.clickPending = false;
                    //clickX,clickY相对窗口中心
                    int dx = Player.clickX - 120;
                    int dy = Player.clickY - 161;
                    dir = directionOf(dx, dy);
                    Player.clickX = -1;
                    Player.clickY = -1;
                }
                if (dir != 8) {
                    // The camera leans 20 px toward dir. For dir 1, (179 * 20) >> 8 = 13 px on
                    // each axis.
                    int cx = Camera.tileX + 120 + ((dirDeltaX[dir] * 20) >> 8);
                    int cy = Camera.tileY + 161 + ((cosTable[dir] * 20) >> 8);

                    // If the lean would place the player more than half a screen from centre, that
                    // axis falls back to plain centring.
                    if ((tx - cx) > 120 || (tx - cx) < -120) cx = Camera.tileX + 120;
                    if ((py - cy) > (161) || (py - cy) < -(161)) cy = Camera.tileY + 161;
                    Camera.scrollTo(cx << 8, cy << 8);
                }
            } else if (((Walker) Player.player).pursuit.phase == 1) {
                Camera.scrollTo(((Walker) Player.player).pursuit.posX, ((Walker) Player.player).pursuit.posY);

            } else if (((Walker) Player.player).pursuit.isDone() || ((Walker) Player.player).pursuit.kind == 1) {
                ObjectState target = ((Walker) Player.player).pursuit.target;
                int tx = target.screenX - ((ObjectState) Player.player).screenX;
                int ty = target.screenY - ((ObjectState) Player.player).screenY;
                Camera.scrollTo((((ObjectState) Player.player).screenX + (tx >> 1)), (((ObjectState) Player.player).screenY + (ty >> 1)));
                lastMode = ((ObjectState) Player.player).state;

            } else {
                // A change of facing restarts the ramp from 0, so the camera does not jump to the
                // new look-ahead point.
                if (lastTarget != ((Walker) Player.player).facing) {
                    lastTarget = ((Walker) Player.player).facing;
                    levelHeight = 0;

                } else {
                    int tx = ((ObjectState) Player.player).screenX + edgeTable[((Walker) Player.player).facing][0];
                    int ty = ((ObjectState) Player.player).screenY + edgeTable[((Walker) Player.player).facing][1];
                    int cx = Camera.viewX + 120 * 256;
                    int cy = Camera.viewY + 161 * 256;
                    int dist;
                    // dist is forced to at least 1 because the next lines divide by it.
                    if ((dist = Geometry.distance(tx - cx >> 8, ty - cy >> 8)) == 0) dist = 1;
                    // While state stays 1 across ticks, the ramp starts at speed * 6 instead of
                    // crawling up from 0.
                    if (levelHeight == 0 && lastMode == 1 && ((ObjectState) Player.player).state == 1)
                        levelHeight = ((Walker) Player.player).speed * 6;
                    // The two offsets move the view centre levelHeight pixels toward the target.
                    // The target delta is in 1/256 units, and dist is in pixels.
                    int dx = levelHeight * (tx - cx) / dist;
                    int dy = levelHeight * (ty - cy) / dist;
                    // The camera snaps to the target once the ramp reaches the remaining distance.
                    if (levelHeight < dist) Camera.scrollTo(cx + dx, cy + dy);
                    else Camera.scrollTo(tx, ty);
                    levelHeight++;
                }
                lastMode = ((ObjectState) Player.player).state;
            }
        } else if (mode == 1 && cursorActor != null) {
            Camera.scrollTo(Entity.isEntity(cursorActor) ? ((Entity) cursorActor).screenX : (Patroller.isPlaced(cursorActor) ? ((Patroller) cursorActor).screenX : ((Walker) cursorActor).screenX),
                    Entity.isEntity(cursorActor) ? ((Entity) cursorActor).screenY : (Patroller.isPlaced(cursorActor) ? ((Patroller) cursorActor).screenY : ((Walker) cursorActor).screenY));
        }
        Camera.update();
    }

    public static void applyBlast(int x, int y, int range, int side, int reach, int power, byte slotIndex) {
        int i;
        createSprite(x, y, range, side);
        if (gameMode == 1) {
            // The push is halved, or quartered while sprinting.
            if (Geometry.distance(((ObjectState) player).screenX - x, ((ObjectState) player).screenY - y) >> 8 < reach)
                player.push(power >> (player.sprinting ? 2 : 1));
        }
        if (gameMode == 1 || gameMode == 3)
            for (i = 0; i < Player.projectileCount; i++)
                if (Geometry.distance(Player.tiles[i].screenX - x, Player.tiles[i].screenY - y) >> 8 < reach)
                    Player.tiles[i].push(power >> 1);

        Entity e;
        int c = 0;
        for (i = 0; i < Player.entityCount; i++) {
            e = Player.entities[i];
            if (e.state != 1 && e.state != 17) {
                if (Geometry.distance(e.screenX - x, e.screenY - y) >> 8 < reach) {
                    if (range == 9) Walker.blasted = true;
                    e.applyHit(power, x, y);
                    // Every entity whose hp is at or below 0 after the hit counts as a kill.
                    // hitFlash is set only when more than one entity dies in a single blast.
                    if (e.hp <= 0) c++;
                }
            }
        }
        if (slotIndex == 1) {
            kills1 += c;
            hitFlash = c > 1;
        } else if (slotIndex == 3) {
            bottomIndex += c;
            hitFlash = c > 1;
        }
        if (gameMode == 1) {
            ObjectState o;
            for (i = 0; i < Player.objectCount; i++) {
                o = Player.items[i];
                // values[1] is set before recursing, so a chained blast never re-triggers the same
                // object. Chained blasts pass slot 0 and so add nothing to the kill counters.
                if (o.type == 15 && o.values[1] != 1) {
                    if (Geometry.distance(((Monster) o).screenX - x, ((Monster) o).screenY - y) >> 8 < reach) {
                        o.values[1] = 1;
                        applyBlast(((Monster) o).screenX, ((Monster) o).screenY, 9, Geometry.randomBelow(1), 106, power, (byte) 0);
                    }
                }
            }
        }
        if (side == 1) {
            int[] floats = new int[90];
            int fCount = 0;
            for (int pass = 0; pass < 2; pass++) {
                // The search box is 4 * reach on each side, centred on the blast.
                resetRange((x >> 8) - (reach << 1), (y >> 8) - (reach << 1), reach << 2, reach << 2);
                beginSearch(pass == 0);
                for (int k = 0; k < Player.candidateCount; k++) {
                    int ei = Player.buffer100[k];
                    int layer = Player.cellInfo[ei] & 0xFF;
                    int tile = (Player.cellInfo[ei] >> 8) & 0xFF;
                    int rot = (Player.cellInfo[ei] >> 16) & 0xFF;
                    int xi = Player.cellPacked[ei] & 0xFFFF;
                    int yi = (Player.cellPacked[ei] >> 16) & 0xFFFF;
                    // Cells of type 3 are only collected here. addFloodCell runs after both
                    // passes, and only if the cell is still type 3.
                    if (Effects.getCell(xi, yi) == 3) {
                        int[] rt = Player.layers[layer].boundsOf(tile, xi, yi, rot);
                        if (Geometry.segmentHits(rt[0], rt[1], rt[2] - rt[0], rt[3] - rt[1], x >> 8, y >> 8, reach)) {
                            setFlagBits(ei, 0x10);
                            floats[fCount << 1] = xi;
                            floats[(fCount << 1) + 1] = yi;
                            fCount++;
                            Effects.viewReset = true;
                        }
                    } else {
                        int idx = findTableIndex(layer, tile);
                        if ((rot & 0x20) == 0 && idx != -1) {
                            int[] b = Player.layers[layer].boundsOf(tile, xi, yi, rot);
                            if (Geometry.segmentHits(b[0], b[1], b[2] - b[0], b[3] - b[1], x >> 8, y >> 8, reach)) {
                                // heapCost holds 4 ints per entry. When element 3 is 1, the hit is
                                // deferred to a type-105 object that carries all the blast
                                // parameters.
                                if (Player.heapCost[(idx << 2) + 3] == 1) {
                                    setFlagBits(ei, 0x20);
                                    ObjectState sprite = new ObjectState(105);
                                    sprite.values[0] = (short) xi;
                                    sprite.values[1] = (short) yi;
                                    sprite.values[2] = (short) range;
                                    sprite.values[3] = (short) side;
                                    sprite.values[5] = (short) reach;
                                    sprite.values[4] = (short) power;
                                    sprite.values[6] = (short) ei;
                                    sprite.values[7] = (short) tile;
                                    dynamicObjects.addElement(sprite);
                                } else {
                                    setFlagBits(ei, 0x40);
                                    Effects.viewReset = true;
                                }
                                if (tile == 0 && layer == 14) {
                                    // The box is reach / 2 on each side, with a minimum of 1. For
                                    // reach 106 the box spans -53 to 53.
                                    int d = reach >> 1;
                                    if (d <= 0) d = 1;
                                    byte[] r;
                                    (r = new byte[5])[0] = 2;
                                    r[1] = (byte) -d;
                                    r[2] = (byte) -d;
                                    r[3] = (byte) (d << 1);
                                    r[4] = (byte) (d << 1);
                                    for (int l = 0; l < cursorX2; l++)
                                        if (actorsB[l].type == 24 && Geometry.sweepHits(actorsB[l].values[0], actorsB[l].values[1], actorsB[l].params, x >> 8, y >> 8, r))
                                            actorsB[l].state = 2;
                                }
                            }
                        }
                    }
                }
            }
            for (int k = 0; k < fCount; k++) {
                if (Effects.getCell(floats[k << 1], floats[(k << 1) + 1]) == 3)
                    addFloodCell(floats[k << 1], floats[(k << 1) + 1]);
            }
        }
        pressButton(41);
    }

    public static void drawPieceAt(int x, int y) {
        if (gameMode != 1) return;
        // Blasts more than 600 px from the player spawn nothing.
        if (Geometry.distance(((ObjectState) player).screenX - x, ((ObjectState) player).screenY - y) > 600 << 8) return;
        int s = Geometry.randomBelow(100);
        int state = -1;
        long t = GameCanvas.now();
        // s is 0 to 99. At stamina 50 or below there is a 50% chance. At 20 or below the second
        // branch adds 10 <= s < 50, which makes 90% in total. Both branches share the 24000 gap on
        // lastSpawnA.
        if (player.stamina <= 50 && s >= 50 && t - lastSpawnA > 24000) {
            state = 6;
            lastSpawnA = t;
        } else if (player.stamina <= 20 && s >= 10 && t - lastSpawnA > 24000) {
            state = 6;
            lastSpawnA = t;
        } else if (!Geometry.chance(levelData[currentLevel][6], 2)) {
            // A slot on cooldown is considered only when s >= 50 and the cooldown is at most half
            // of params[4]. The loop stops at the first slot that passes the checks, even if that
            // slot spawns nothing.
            for (int i = 0; i < player.slotCount; i++) {
                if (player.cooldowns[i] != 0 && (player.cooldowns[i] > ((ObjectState) player.slots[i]).params[4] >> 1 || s < 50))
                    continue;
                if (((ObjectState) player.slots[i]).params[0] == 1) continue;
                if (t - lastSpawnB <= 24000) continue;
                switch (((ObjectState) player.slots[i]).params[0]) {
                    case 0:
                        state = 0;
                        lastSpawnB = t;
                        break;
                }
                break;
            }
        }
        if (state == -1) return;
        // Looks for a free cell within 50 of the blast. The cell is converted back to a position
        // with the cell size shifted by 8.
        int packed = searchRing(x >> 8, y >> 8, 50, 0xF);
        int xi = packed & 0xFF;
        int yi = packed >> 16;
        ObjectState s2 = new Monster(25);
        s2.screenX = xi * Effects.cellH << 8;
        s2.screenY = yi * Effects.cellW << 8;
        s2.state = state;
        dynamicObjects.addElement(s2);
    }

    public static Monster createSprite(int x, int y, int a, int t) {
        Monster s = new Monster(104);
        s.screenX = x;
        s.screenY = y;
        s.body.team = a;
        s.body.stats |= 2048;
        s.body.onEvent(t);
        dynamicObjects.addElement(s);
        return s;
    }

    public static void damageNearby(int x, int y, int range, int side, int power) {
        if (power == 0) return;
        int hit = 0;
        Entity e;
        for (int i = 0; i < entityCount2; i++) {
            e = entities[enemyOrder[i]];
            int ex = e.screenX >> 8;
            int ey = e.screenY >> 8;
            if (e.state == 1 || e.state == 17) continue;
            // Entities are alerted in enemyOrder order. At most 5 are alerted: the sixth match
            // returns before alert.
            if (Geometry.distance(x - ex, y - ey) < power) {
                hit++;
                if (hit > 5) return;//最多引发5个
                e.alert(range, side);
            }
        }
    }

    public static void attackInRange(int x, int y, int r) {
        for (int i = 0; i < crateCount; i++) {
            if (crates[i].state != 0) continue;
            int cx = crates[i].screenX >> 8;
            int cy = crates[i].screenY >> 8;
            if (Geometry.distance(x - cx, y - cy) < r) {
                int v = 1;
                for (int pass = 0; pass < 2; pass++) {
                    // No resetRange call precedes this, so the search uses the range set by the
                    // last resetRange. Once cover is found, the second pass still runs beginSearch
                    // but skips the scan.
                    beginSearch(pass == 0);
                    if (v == 0) continue;
                    for (int k = 0; k < candidateCount; k++) {
                        int ei = buffer100[k];
                        int layer = cellInfo[ei] & 0xFF;
                        int tile = (cellInfo[ei] >> 8) & 0xFF;
                        int rot = (cellInfo[ei] >> 16) & 0xFF;
                        int xi = cellPacked[ei] & 0xFFFF;
                        int yi = (cellPacked[ei] >> 16) & 0xFFFF;
                        int[] rt = layers[layer].boundsOf(tile, xi, yi, rot);
                        if ((rot & 0x40) == 0) continue;
                        // A crate whose position lies inside a 0x40-flagged cell is not given the
                        // target.
                        if (cx >= rt[0] && cx <= rt[2] && cy >= rt[1] && cy <= rt[3]) {
                            v = 0;
                            break;
                        }
                    }
                }
                if (v != 0) crates[i].setTarget(x, y);
            }
        }
        damageNearby(x, y, player.screenX >> 8, player.screenY >> 8, r);
    }

    public static Monster createProjectile(int bx, int by, int tx, int ty, int z, int speed, int kind) {
        Monster proj = new Monster(103);
        ((Monster) proj).body.ranged = prefixSum[speed];
        ((ObjectState) proj).params[0] = 3;
        ((ObjectState) proj).params[1] = 0;
        ((ObjectState) proj).params[3] = 1;
        ((ObjectState) proj).ids[0] = bx;
        ((ObjectState) proj).ids[1] = by;
        proj.ids[7] = z;
        proj.ids[4] = z;
        proj.ids[2] = tx - bx;
        // The target delta is taken from the point raised by z.
        proj.ids[3] = ty - (by - z);
        int d = Geometry.distance(proj.ids[2], proj.ids[3]);
        // This is the step count: distance / 1500 for kind 1, otherwise / 3000, with a minimum of
        // 1.
        proj.params[2] = (byte) (d / (kind == 1 ? 1500 : 3000));
        if (proj.params[2] == 0) proj.params[2] = 1;
        // For kind 1 this is 240 * 3000 >> 8 = 2812; for other kinds it is 3515. ids[6] is twice
        // that divided by the steps. For example, 3 steps give 7030 / 3 = 2343.
        proj.ids[8] = (kind == 1 ? 240 : 300) * 3000 >> 8;
        proj.ids[5] = proj.ids[8];
        proj.ids[6] = (proj.ids[5] << 1) / proj.params[2];

        proj.params[4] = (byte) kind;
        dynamicObjects.addElement(proj);
        return proj;
    }

    /**
     * Returns the first actor in actorsD whose params[0] matches, or null.
     */
    public static ObjectState findByKind(int type) {
        for (int i = 0; i < Player.cursor; i++) {
            if (Player.actorsD[i].params[0] == type) return Player.actorsD[i];
        }
        return null;
    }

    private static void drawTitle(Painter p) {
        Log.show(assetTable[4]);
        MenuScreen.drawTitle(33);
        drawTileRun(p, Integer.MIN_VALUE, 0, 0, 240, 322);

        layers[10].drawLayer(19, 120, 33 + Log.lineHeight(), 0);
        hudText = Log.wrap(216, hudText);
        palette = Log.layout(hudText, palette, 240, (short) 124);
        Log.drawText(hudText, palette, 1, palette[0], 120, 18, 17);
    }

    private static void drawWipe(Painter p) {
        if (mode == 1 || paused2) {
            // The bars grow by 3 per frame until they reach 25 or more, ending at 27.
            if (idleTicks < 25) idleTicks += 3;
        } else if (mode == 3 || paused2) {
        } else if (cooldown < levelSpeeds.length) cooldown++;

        if (cooldown < levelSpeeds.length) {
            drawTileRun(p, levelSpeeds[cooldown], 0, 0, 240, idleTicks);
            drawTileRun(p, levelSpeeds[cooldown], 0, 322 - idleTicks, 240, 322);
        }
    }

    public static void redrawVisible() {
        beginSearch(true);
        // Sorts buffer100 by candidateBits, so cells draw back to front. The last index is passed,
        // not the count.
        Geometry.sortIndices(candidateBits, buffer100, candidateCount - 1);
        int s = 0;
        while (s < candidateCount) {
            drawSprite(buffer100[s]);
            s++;
        }
    }

    private static void drawWorld(Painter p) {
        NavGrid.draw(p);
        //以取景区剪裁矩阵
        Player.resetRange(Camera.tileX, Camera.tileY, 240, 322);
        beginSearch(false);
        // Cells and objects are each sorted by key and then merged, so objects interleave with
        // terrain by depth.
        Geometry.sortIndices(candidateBits, buffer100, candidateCount - 1);
        Geometry.computeRange(buffer4a, Camera.tileX, Camera.tileY, 240, 322);
        // The view rectangle is widened by 100, so sprites partly off screen are still queued.
        Geometry.dilate(buffer4b, buffer4a, 100);
        resultCount = 0;
        int q;
        if (gameMode == 1) {
            if (Geometry.hasCell(buffer4b, ((ObjectState) Player.player).screenX >> 8, ((ObjectState) Player.player).screenY >> 8))
                addPending(0x0001, Player.packEntry(1, 0, ((ObjectState) Player.player).screenY >> 8));
            for (int i = 0; i < Player.cameraX; i++) {
                q = i;
                ObjectState o = Player.checkpoints[q];
                int xi = o.screenX >> 8;
                int yi = o.screenY >> 8;
                if (Geometry.hasCell(buffer4b, xi, yi))
                    addPending(0x40 | (q << 16), Player.packEntry(0, 0, yi));
            }
        }
        if (gameMode == 1 || gameMode == 3) {
            for (int i = 0; i < Player.projectileCount; i++) {
                q = i;
                ObjectState o = Player.tiles[q];
                int xi = o.screenX >> 8;
                int yi = o.screenY >> 8;
                if (Geometry.hasCell(buffer4b, xi, yi))
                    addPending(0x10 | (q << 16), Player.packEntry(1, 0, yi));
            }
        }
        //绘制pickups
        for (int i = 0; i < Player.pickupCount; i++) {
            q = i;
            Monster o = Player.pickups[q];
            int xi = o.screenX >> 8;
            int yi = o.screenY >> 8;
            Player.layers[o.body.team].boundsOf(o.body.ranged, xi, yi, 0);
            if (
                    Geometry.anyAbove(Player.buffer4b, NavGrid.threshold)
            )
                addPending(0x80 | (q << 16), Player.packEntry(1, 0, yi));
        }
        for (int i = 0; i < Player.entityCount2; i++) {
            q = i;
            ObjectState o = Player.entities[Player.enemyOrder[q]];
            int xi = o.screenX >> 8;
            int yi = o.screenY >> 8;
            if (Geometry.hasCell(buffer4b, xi, yi))
                addPending(0x2 | (Player.enemyOrder[q] << 16), Player.packEntry(1, 0, yi));
        }
        //绘制effect
        for (int i = 0; i < Player.effectCount; i++) {
            q = i;
            ObjectState o = Player.effects[q];
            int xi = o.screenX >> 8;
            int yi = o.screenY >> 8;
            if (Geometry.hasCell(buffer4b, xi, yi))
                addPending(0x20 | (q << 16), Player.packEntry(2, 0, yi));
        }
        for (int i = 0; i < Player.dynamicObjects.size(); i++) {
            ObjectState o = (ObjectState) Player.dynamicObjects.elementAt(i);
            if (o.type == 103 || o.type == 104 || o.type == 25) {
                int xi = ((Monster) o).screenX >> 8;
                int yi = ((Monster) o).screenY >> 8;
                if (Geometry.hasCell(buffer4b, xi, yi))
                    addPending(0x08 | (i << 16), Player.packEntry(o.type == 25 ? 1 : 2, 0, yi));
            }
        }
        //绘制items
        for (int i = 0; i < Player.objectCount; i++) {
            ObjectState o = Player.items[i];
            if (Monster.isTargetType(o)) {
                int xi = ((Monster) o).screenX >> 8;
                int yi = ((Monster) o).screenY >> 8;
                if (Geometry.hasCell(buffer4b, xi, yi))
                    addPending(0x04 | (i << 16), Player.packEntry(1, 0, yi));
            }
        }
        Geometry.sortIndices(pendingKeys, colHist, resultCount - 1);
        int s = 0;
        int ch = 0;
        while (s < candidateCount && ch < resultCount) {
            // On equal keys the object is drawn before the cell.
            if (candidateBits[s] < pendingKeys[ch]) {
                drawSprite(buffer100[s]);
                s++;
            } else {
                renderEntry(ch, p);
                ch++;
            }
        }
        while (s < candidateCount) {
            drawSprite(buffer100[s]);
            s++;
        }
        while (ch < resultCount) {
            renderEntry(ch, p);
            ch++;
        }
    }

}

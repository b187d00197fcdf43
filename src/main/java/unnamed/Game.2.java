package unnamed;

// Master game state holder for entity/item tables, flags, camera, and level logic.
public final class Game implements ViewListener, Tickable, Drawable {

    public static byte mode;
    public static byte gameMode;
    public static Walker player;
    public static Entity[] entities;
    public static byte[] enemyOrder;
    public static int frame;
    public static int score;
    public static Patroller[] tiles;
    public static ObjectState[] items;
    private static ObjectState[] actorsB;
    private static ChaserUnit[] effects;
    private static Monster[] crates;
    public static Monster[] pickups;
    public static ObjectState[] actors;
    public static ObjectState[] actorsD;
    public static int entityCount;     // number of used slots in entities
    public static int entityCount2;
    public static int objectCount;     // number of used slots in items
    public static int projectileCount; // number of used slots in tiles
    private static int cursorX2;       // number of used slots in actorsB
    private static int crateCount;     // number of used slots in crates
    public static int projectileCount2;
    public static int pickupCount;     // number of used slots in pickups
    public static int cursor;
    private static int indexCount;     // number of used slots in cellInfo
    private static int[] cellInfo = new int[1153];
    private static int[] candidateBits = new int[100];
    private static int[] pathData = new int[4];
    public static int focusEntity = -1;
    public static long elapsedMs;
    private static Patroller activeTile;
    public static Entity activeSprite;
    private static int[] pairBuffer = new int[2];
    private static int hideTimer;
    private static boolean fadeIn;
    private static int levelIndex;
    private static boolean fromStart;
    private static int[][] hitRanges = {{150,161},{180,201},{210,241},{240,281}};
    private static int rangeStep = 0;
    private static boolean abortFlag;
    static final int[] defaultKinds = {6};
    public static ByteText messageBuffer = new ByteText(64);
    private static ObjectState cursorActor;
    public static int[][] levelData;   // level descriptor table [level][field]
    public static int currentLevel;
    private static long frameStamp;
    private static int[] valueBuffer = new int[240];
    private static boolean paused2 = false;
    private static int cooldown = 0;
    private static int pauseTicks;
    private static boolean busy3;
    private static boolean grouped;
    private static int pendingCount;
    public static boolean musicEnabled = true;
    public static Button[] buttons2;
    public static int buttonCount;     // number of used slots in buttons2
    public static boolean autoPlay = true;
    public static boolean[] checkedFlags = null;
    private static int lastId;
    public static int bestX = -1;
    public static int bestY = -1;
    public static int bestScore = -1;
    public static int bestIndex = -1;
    private static int pendingItemA = -1;
    private static int pendingItemB = -1;

    // Handles command id: reads its arguments from ev and writes its results back.
    // Unless a case returns early, one more value (result) is written after the case.
    public final void onMessage(int id, Event ev) {
        // Stays 0 for cases that only change state, so callers still receive a trailing 0 after
        // any values the case itself wrote.
        int result = 0;
        switch (id) {

        case 0: // distance between two points
        {
            // Argument order is x of the first point, x of the second, then y of each. The
            // distance is taken from the two differences.
            int ax = ev.readUnsignedByte(), bx = ev.readUnsignedByte();
            int ay = ev.readUnsignedByte(), by = ev.readUnsignedByte();
            ev.writeInt(Geometry.distance(ax - bx, ay - by));
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 1: // player position in tiles
            // Both argument bytes are read and ignored here.
            ev.readUnsignedByte();
            ev.readUnsignedByte();
            ev.writeInt(0);
            // Screen coordinates carry 8 fractional bits, so shifting right by 8 gives whole
            // tiles. For example, 2688 (0x0A80) becomes tile 10.
            ev.writeInt(player.screenX >> 8);
            result = player.screenY >> 8;
            break;

        case 2: // entity position in tiles, -1 if missing or in state 1
        {
            ev.readUnsignedByte(); ev.readUnsignedByte();
            int idx = ev.readUnsignedByte();
            int va = -1, vb = -1;
            // The index is an unsigned byte, so only the upper bound against entityCount matters.
            // Entities in state 1 are reported as absent, the same as an out-of-range index.
            if (idx >= 0 && idx < entityCount && entities[idx].state != 1) { va = entities[idx].screenX >> 8; vb = entities[idx].screenY >> 8; }
            ev.writeInt(0); ev.writeInt(va); ev.writeInt(vb);
            break;
        }
        case 3:
        {
            int idx = ev.readUnsignedByte();
            // The index is not range-checked, so it must be below entityCount.
            entities[idx].setAction(2);
            ev.writeInt(0);
            break;
        }
        case 6:
        {
            int va = ev.readUnsignedByte(), idx = ev.readUnsignedByte();
            entities[idx].setActive(va == 1);
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            return;
        }
        case 7:
            ev.writeInt(Geometry.randomBelow(ev.readUnsignedByte()));
            break;

        case 8: // set item flag on tiles within radius of the player
        {
            int radius = ev.readUnsignedByte(), flagVal = ev.readByte();
            for (int j = 0; j < projectileCount; j++) {
                // The distance is computed on fixed-point coordinates and shifted down, so the
                // radius is in tiles.
                int dist = Geometry.distance(player.screenX - tiles[j].screenX, player.screenY - tiles[j].screenY) >> 8;
                if (dist < radius) setItemFlag(tiles[j], (byte) flagVal);
            }
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 9: // blast at every type-15 item with the given flag
        {
            int flag = ev.readUnsignedByte();
            for (int j = 0; j < objectCount; j++) {
                Monster mc = (Monster) items[j];
                if (items[j].type == 15 && items[j].flag == flag && items[j].values[1] != 1)
                    applyBlast(mc.screenX, mc.screenY, 9, Geometry.randomBelow(1), 106, 100, (byte) 0);
            }
            ev.writeInt(0);
            break;
        }
        case 10: // showDialog
        {
            int a = ev.readUnsignedByte(), b = ev.readUnsignedByte(), c = ev.readByte();
            if (!grouped) openDialog(a, b, c);
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 11:
            autoPlay = true;
            applyButtonState(ev.readUnsignedByte(), 1);
            ev.writeInt(0);
            break;

        case 12:
            applyButtonState(ev.readUnsignedByte(), 2);
            ev.writeInt(0);
            break;

        case 13: // set item flag on tiles of a spawn type
        {
            int targetType = ev.readByte();
            byte flagVal = (byte) ev.readByte();
            byte target = (byte) targetType;
            for (int j = 0; j < projectileCount; j++) {
                if (tiles[j] != null && tiles[j].spawnType == target) setItemFlag(tiles[j], flagVal);
            }
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 14: // moveSpriteToPosition
        {
            int sprType = ev.readUnsignedByte(), sprBaseX = ev.readUnsignedByte(), sprBaseY = ev.readUnsignedByte();
            // In game mode 3, incoming coordinates are halved before conversion to fixed point.
            // Other cases do the same for every mode except 1.
            if (gameMode == 3) { sprBaseX >>= 1; sprBaseY >>= 1; }
            // Only the first matching entity moves. Entities in state 1 or 17 are never chosen.
            for (int j = 0; j < entityCount; j++)
                if (entities[j].flag == sprType && entities[j].state != 1 && entities[j].state != 17) {
                    entities[j].posX = sprBaseX << 8; entities[j].posY = sprBaseY << 8; entities[j].setAction(11); break;
                }
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 15: // showMessageBox
            openPanel(ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(), 6, 0);
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;

        case 16:
        {
            int va = ev.readUnsignedByte();
            // 1 and any value other than 2 both pass true for the second argument. Only 2 passes
            // false.
            if (va == 1) setState((byte) 1, true, true);
            else if (va == 2) setState((byte) 2, false, true);
            else setState((byte) 3, true, true);
            ev.writeInt(0);
            break;
        }
        case 17: // snapPlayerToPosition
        {
            int pos = ev.readUnsignedByte(), pos2 = ev.readUnsignedByte();
            player.setState(0);
            player.screenX = pos << 8;
            player.screenY = pos2 << 8;
            player.tick();
            // The camera jumps to the player only in game mode 1. Other modes keep their current
            // view.
            if (gameMode == 1) Camera.snapTo(player.screenX, player.screenY);
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 18: // select actor: kind 0 entity, 1 tile, 2 player, else none
        {
            int kind = ev.readByte(), flag = ev.readUnsignedByte();
            // Kinds 2 and above write their two zeros here, and the trailing result is still
            // written after the switch.
            if (kind > 2) { cursorActor = null; ev.writeInt(0); ev.writeInt(0); break; }
            if (kind == 2) { cursorActor = player; ev.writeInt(0); ev.writeInt(0); break; }
            int count = (kind == 0) ? entityCount : projectileCount;
            ObjectState[] list = (kind == 0) ? entities : tiles;
            boolean found = false;
            for (int j = 0; j < count; j++)
                if (list[j].flag == flag) { cursorActor = list[j]; ev.writeInt(0); ev.writeInt(0); found = true; break; }
            // When no actor carries the flag, nothing at all is written for this command, not even
            // the trailing result.
            if (!found) return;
            break;
        }
        case 19: // markActorFlags
        {
            int flag = ev.readUnsignedByte(); byte bits = (byte) ev.readByte();
            for (int j = 0; j < entityCount; j++) if (entities[j].flag == flag) entities[j].statusBits |= bits;
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 20: // setPlayerPosition
        {
            int a, b;
            a = ev.readUnsignedByte(); b = ev.readUnsignedByte();
            player.setPosition(a, b);
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 21: // triggerExplosion
        {
            int va = ev.readUnsignedByte(), vb = ev.readUnsignedByte();
            // Outside game mode 1 the centre is halved. The two bytes that follow are read only
            // after that, as the last two blast arguments.
            if (gameMode != 1) { va >>= 1; vb >>= 1; }
            applyBlast(va << 8, vb << 8, 9, 1, ev.readUnsignedByte(), ev.readUnsignedByte(), (byte) 0);
            for (int j = 0; j < 5; j++) ev.writeInt(0);
            return;
        }
        case 22:
            ev.readUnsignedByte(); ev.readUnsignedByte();
            ev.writeInt(0);
            ev.writeInt(Camera.tileX + 120);
            result = Camera.tileY + 161;
            break;

        case 23: // scrollMapToPosition
        {
            int a, b;
            a = ev.readUnsignedByte(); b = ev.readUnsignedByte();
            cursorActor = null;
            if (gameMode != 1) { a >>= 1; b >>= 1; }
            Camera.snapTo(a << 8, b << 8);
            followTarget();
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 24:
            applyMenuAction(ev.readUnsignedByte());
            ev.writeInt(0);
            break;

        case 25:
            result = mode;
            break;

        case 26: // state of the entity with the given flag, -1 if none
        {
            int flag = ev.readUnsignedByte();
            boolean found = false;
            for (int j = 0; j < entityCount; j++)
                if (entities[j].flag == flag) { ev.writeInt(entities[j].state); found = true; break; }
            // Only a missing entity goes through result, which yields -1. A found entity has its
            // state written directly and returns, so no extra 0 follows.
            if (!found) { result = -1; break; }
            return;
        }
        case 27:
        {
            int flag = ev.readUnsignedByte(), action = ev.readUnsignedByte();
            for (int j = 0; j < entityCount; j++)
                if (entities[j].flag == flag) { entities[j].setAction(action); break; }
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 28:
            startGame(-1);
            break;

        case 29:
            startReplay(-1);
            break;

        case 30:
            // Both branches clear grouped. Only abortFlag depends on the argument: 0 clears it,
            // any other value sets it.
            if (ev.readByte() == 0) { abortFlag = false; grouped = false; }
            else { abortFlag = true; grouped = false; }
            ev.writeInt(0);
            break;

        case 31:
        {
            int scoreVal = ev.readUnsignedByte(), item = ev.readUnsignedByte(), pos = ev.readUnsignedByte();
            int pad = ev.readByte();
            if (musicEnabled) openPanel(scoreVal, item, pos, 7, pad);
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 32: // setFocusEntity
            focusEntity = ev.readUnsignedByte();
            ev.writeInt(0);
            break;

        case 33: // set state 1 on type-6 actors with the given flag
        {
            int pid = ev.readUnsignedByte();
            for (int j = 0; j < cursorX2; j++) {
                if (actorsB[j].type == 6 && actorsB[j].flag == pid) actorsB[j].state = 1;
            }
            ev.writeInt(0);
            break;
        }
        case 34: // scrollToLocation
        {
            int a, b;
            a = ev.readUnsignedByte(); b = ev.readUnsignedByte(); cursorActor = null;
            if (gameMode != 1) { a >>= 1; b >>= 1; }
            Camera.scrollToWithSpeed(a << 8, b << 8, 4);
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 35: // getItemState
            // Assumes pid names an existing item, since the lookup result is used directly. Cases
            // 38, 43, 44, 47 and 48 make the same assumption.
            ev.writeInt(findItem(ev.readUnsignedByte()).state);
            break;

        case 36: // setItemState
        {
            int pid = ev.readUnsignedByte(), st = ev.readUnsignedByte();
            Patroller item;
            if ((item = findItem(pid)) != null)
                item.setState(st);
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 37: // respawnItem
        {
            Patroller item = findItem(ev.readUnsignedByte());
            item.screenX = ev.readUnsignedByte() << 8;
            item.screenY = ev.readUnsignedByte() << 8;
            item.flagged = false; item.setState(0); item.phase = 0; item.param = 0;
            for (int j = 0; j < 4; j++) ev.writeInt(0);
            return;
        }
        case 38: // setItemPosY
            findItem(ev.readUnsignedByte()).posY = ev.readUnsignedByte();
            ev.writeInt(0); ev.writeInt(0);
            break;

        case 39: // setDirection
        {
            int va = ev.readByte(), pid = ev.readUnsignedByte(), dir = ev.readUnsignedByte();
            // Mode 1 turns the player, mode 2 turns a found item, and mode 3 stores dir as param
            // on the first entity with the flag. Any other mode changes nothing.
            if (va == 1) player.setDirection(dir);
            else if (va == 2) { Walker item; if ((item = findItem(pid)) != null) item.setDirection(dir); }
            else if (va == 3) { for (int j = 0; j < entityCount; j++) if (entities[j].flag == pid) { entities[j].param = dir; break; } }
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 40:
            applyMenuAction(2);
            break;

        case 41:
            saveState();
            break;

        case 42: // point-in-quad test
            ev.writeInt(Geometry.pointInQuad(ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(),
                                ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte(), ev.readUnsignedByte()) ? 1 : 0);
            for (int j = 0; j < 6; j++) ev.writeInt(0);
            return;

        case 43:
            ev.writeInt(findItem(ev.readUnsignedByte()).attrib);
            break;

        case 44:
        {
            int pid = ev.readUnsignedByte(), val = ev.readUnsignedByte();
            findItem(pid).attrib = val;
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 45:
            hideTimer = ev.readUnsignedByte();
            ev.writeInt(0);
            break;

        case 46:
        {
            boolean flag = ev.readByte() == 1;
            // canWalk is true while levelIndex is still inside hitRanges for the current walking
            // direction. fromStart counts upward from 0, and the other direction counts down to 0.
            boolean canWalk = (fromStart && levelIndex < hitRanges.length)
                           || (!fromStart && levelIndex >= 0);
            // The walk is restarted only when the requested flag differs from fadeIn and the
            // previous walk has run past its end.
            if (flag != fadeIn && !canWalk) {
                // Sets fromStart to the current fadeIn and restarts from index 0 when it is true,
                // or from the last index (3 with four ranges) otherwise.
                levelIndex = (fromStart = fadeIn) ? 0 : hitRanges.length - 1;
                if (fadeIn) fadeIn = false;
            }
            ev.writeInt(0);
            break;
        }
        case 47: // setActorFlagBit
        {
            int pid = ev.readUnsignedByte(), word = ev.readUnsignedByte(), bit = ev.readUnsignedByte();
            // The shift count is an int shift, so only its low 5 bits count. A bit of 33 sets bit
            // 1. The word index must lie within flagWords.
            findItem(pid).flagWords[word] |= (1 << bit);
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 48: // clearActorFlagBit
        {
            int pid = ev.readUnsignedByte(), word = ev.readUnsignedByte(), bit = ev.readUnsignedByte();
            // This clears the bit set by case 47, with the same range rules for word and bit.
            findItem(pid).flagWords[word] &= ~(1 << bit);
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 49:
            findSprite(ev.readUnsignedByte()).setAmount(ev.readByte());
            ev.writeInt(0); ev.writeInt(0);
            break;

        case 50: // send the first idle crate with the given flag to the player
        {
            int flag = ev.readUnsignedByte();
            // Only a crate in state 0 is sent, and at most one per command. The target is the
            // player's tile position.
            for (int j = 0; j < crateCount; j++)
                if (crates[j].flag == flag && crates[j].state == 0) {
                    crates[j].setTarget(player.screenX >> 8, player.screenY >> 8); break;
                }
            ev.writeInt(0);
            break;
        }
        case 51:
            pushTrack(ev.readUnsignedByte());
            ev.writeInt(0);
            break;

        case 52: // remove status bits from all entities with the given flag
        {
            int flg1 = ev.readUnsignedByte(); byte flg2 = (byte) ev.readByte();
            for (int j = 0; j < entityCount; j++) if (entities[j].flag == flg1) entities[j].statusBits &= ~flg2;
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 53:
        {
            int va = ev.readByte();
            // viewReset is raised only when the blend setting actually changes, so repeating the
            // same value does not reset the view.
            if (Effects.blendEnabled != (va == 1)) { Effects.blendEnabled = (va == 1); Effects.viewReset = true; }
            ev.writeInt(0);
            break;
        }
        case 54:
            addFloodCell(ev.readUnsignedByte(), ev.readUnsignedByte());
            ev.writeInt(0); ev.writeInt(0);
            break;

        case 55:
            // An argument of 0 steps field 6 of the current level up. Any other value steps it
            // down.
            if (ev.readByte() == 0) levelData[currentLevel][6] = Geometry.stepUp(levelData[currentLevel][6]);
            else levelData[currentLevel][6] = Geometry.stepDown(levelData[currentLevel][6]);
            ev.writeInt(0);
            break;

        case 56: // set or clear bit 0 of an entity frame flag
        {
            int pid = ev.readUnsignedByte(), flag = ev.readByte(), val = ev.readByte();
            Entity spr = findSprite(pid);
            if (flag < spr.frameFlags.length) {
                if (val == 1) spr.frameFlags[flag] |= 1;
                else spr.frameFlags[flag] &= ~1;
            }
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 57:
        {
            int a = ev.readUnsignedByte(), b = ev.readUnsignedByte();
            pendingItemA = a; pendingItemB = b;
            ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 58: // scroll to location with a given speed
        {
            int a, b;
            a = ev.readUnsignedByte(); b = ev.readUnsignedByte(); int sc = ev.readUnsignedByte();
            cursorActor = null;
            if (gameMode != 1) { a >>= 1; b >>= 1; }
            Camera.scrollToWithSpeed(a << 8, b << 8, sc);
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 59: // clear bit 19 from flagged cells
            // 0x80000 is bit 19, and it is cleared only on cells where hasFlag8 holds. This case
            // reads no arguments.
            for (int j = 0; j < indexCount; j++)
                if (hasFlag8(j)) cellInfo[j] &= ~0x80000;
            break;

        case 60:
            bestX = ev.readUnsignedByte(); bestScore = ev.readUnsignedByte();
            bestY = ev.readUnsignedByte(); bestIndex = ev.readUnsignedByte();
            // All four values are halved together, so the box keeps its shape in game mode 3.
            if (gameMode == 3 && bestY != -1) {
                bestIndex >>= 1; bestX >>= 1; bestY >>= 1; bestScore >>= 1;
            }
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;

        case 61:
        {
            int flag = ev.readUnsignedByte();
            for (int j = 0; j < pickupCount; j++) { if (pickups[j].flag == flag) pickups[j].setState(1); }
            return;
        }
        case 62: // mark flag 19 the first time
            // The guard makes this fire at most once. checkedFlags starts out null, so it must be
            // allocated before this command arrives.
            if (!checkedFlags[19]) { checkedFlags[19] = true; lastId = 19; sendFlags(); }
            break;

        case 63:
            nextLevel(); busy3 = true;
            break;

        case 64: // reposition buttons by id
        {
            int bid = ev.readUnsignedByte(); int sa = ev.readUnsignedByte(); int sb = ev.readUnsignedByte();
            // Every button with the id is moved, not just the first.
            for (int j = 0; j < buttonCount; j++) { if (buttons2[j].id == bid) { buttons2[j].posX = sa << 8; buttons2[j].posY = sb << 8; } }
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 65:
            if (ev.readByte() == 0) paused2 = false;
            else { paused2 = true; cooldown = 0; pauseTicks = 0; }
            ev.writeInt(0);
            break;

        case 66: // send the first matching entity to a destination
        {
            int mtid = ev.readUnsignedByte(), mfx = ev.readUnsignedByte(), moc = ev.readUnsignedByte();
            if (gameMode == 3) { mfx >>= 1; moc >>= 1; }
            // Like case 14, this skips entities in state 1 or 17 and moves only the first match,
            // but it sets a destination with action 6 instead of placing the entity.
            for (int j = 0; j < entityCount; j++) { if (entities[j].flag == mtid && entities[j].state != 1 && entities[j].state != 17) { entities[j].destX = mfx << 8; entities[j].destY = moc << 8; entities[j].setAction(6); break; } }
            ev.writeInt(0); ev.writeInt(0); ev.writeInt(0);
            break;
        }
        case 67:
            ev.readByte();
            ev.writeInt(0);
            if (fadeIn) result = 1;
            break;

        case 68:
            ev.readUnsignedByte(); ev.readUnsignedByte();
            ev.writeInt(0); ev.writeInt(240);
            result = 322;
            break;

        case 69:
        {
            int flag = ev.readUnsignedByte();
            for (int j = 0; j < pickupCount; j++)
                if (pickups[j].flag == flag) pickups[j].setState(2);
            return;
        }
        case 70:
            autoPlay = false;
            applyButtonState(ev.readUnsignedByte(), 1);
            ev.writeInt(0);
            break;

        default:
            return;
        }
        ev.writeInt(result);
    }

}

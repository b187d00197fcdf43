/*
 * Runs a stationary unit that fires a flickering beam from a fixed initial 8-way facing: readState
 * loads it, tick advances its state machine once per call, and onEvent draws it. State 0 is idle,
 * where it may link to a nearby entity or be offered to the player. State 1 waits for a target,
 * and state 2 tracks the player or an ally with a lagging aim point, firing on every fifth tick.
 * State 3 is aimed through steer and entered or left through setManned. Positions are fixed point
 * with 8 fractional bits, and values[1] holds the linked entity index that every path reads.
 */
package unnamed;

public final class ChaserUnit
        extends Monster
{
    /**
     * Current 8-way direction, changed while aiming; setState(0) resets it from params[0].
     */
    public int facing;
    /**
     * 16-way animation index, 2 * facing at rest because each 8-way direction maps to every second
     * 16-way slot; it also indexes posTableX and posTableY.
     */
    private int spriteDir;
    /**
     * Aim point in fixed point, set up by setState(2) and setState(3) and then moved by tick or
     * steer.
     */
    public int targetX;
    public int targetY;
    /**
     * Whatever findTarget chose last; findTarget sets it to null when nothing qualifies.
     */
    private Walker target;
    private Button segmentSprite;
    private Button markerSprite;
    /**
     * Tick counter, negative for a few ticks after a link is read; every shot waits for timer % 5
     * == 0.
     */
    private int timer;
    private boolean attachPending = false;
    private boolean lineVisible;
    /**
     * Endpoints of the beam flash that setLine places and onEvent draws while lineVisible is set.
     */
    private int lineX1;
    private int lineY1;
    private int lineX2;
    private int lineY2;
    private int lineTicks;
    /**
     * Eight beam sprites in pixel coordinates, whose frame counter also serves as their lifetime.
     */
    private short[] segmentX;
    private short[] segmentY;
    private short[] segmentFrame;
    /**
     * Player position saved when manning starts, used by setManned(false) to place the player
     * again.
     */
    private int savedX;
    private int savedY;
    /**
     * Per-spriteDir pixel offsets that getScreenX and getScreenY scale; they start null, so they
     * must be assigned before isAdjacent runs.
     */
    static int[] posTableX = null;
    static int[] posTableY = null;

    public ChaserUnit() {
        super(14);

        this.segmentSprite = new Button();
        this.segmentSprite.sheet = 8;
        this.markerSprite = new Button();
        this.markerSprite.sheet = 7;
        this.markerSprite.setAnimation(4);

        super.body.sheet = 3;

        setState(0);

        // The size 8 matches the fixed loops in onEvent, initSegments and updateSegments.
        this.segmentX = new short[8];
        this.segmentY = new short[8];
        this.segmentFrame = new short[8];

        this.timer = 0;
        this.lineTicks = 0;
        this.lineVisible = false;
    }

    @Override
    public final void readState(DataReader dis) {
        try {
            // The file stores pixel coordinates, and the shift turns them into fixed point.
            this.screenX = (dis.readShort() << 8);


            this.screenY = (dis.readShort() << 8);


            // values[0] is the range in pixels: findTarget compares distance >> 8 against it, and
            // state 3 scales the beam length by it.
            this.values[0] = dis.readShort();

            // params[0] keeps the initial 8-way facing. directionTo, steer and setState(0) all
            // measure against it, so it must not change after loading.
            this.facing = (this.params[0] = (byte)dis.read());
            this.spriteDir = 2 * this.facing;

            short linkFlag;
            // A positive id links this unit to the entity with that flag. values[1] then holds
            // that entity's index, or -1 when there is no link.
            if ((linkFlag = dis.readShort()) > 0) {
                // If no entity carries the flag, values[1] keeps whatever it held before.
                for (int i = 0; i < Player.entityCount; ++i) {
                    if (Player.entities[i].flag == linkFlag) {
                        this.values[1] = (short)i;
                        this.attachPending = true;
                        // The negative timer makes tick return early until it counts back up to
                        // zero, and only then call assignGun.
                        this.timer = -Geometry.randomRange(2, 5);
                        break;
                    }
                }
            }
            else {
                this.values[1] = -1;
            }

            super.body.setAnimation(this.spriteDir);

        }
        catch (Exception e) {
            // Errors are printed and swallowed, so fields not read yet keep their earlier values.
            e.printStackTrace();
        }
    }

    private boolean isPlayerInFront() {
        if (Player.player != null) {
            // The box covers 24 px either side and 16 to 84 px below the unit; a player 30 px
            // below and 10 px right is inside it.
            final int dx = Player.player.screenX - this.screenX >> 8;
            final int dy = Player.player.screenY - this.screenY >> 8;
            if (dx > -25 && dx < 25 && dy > 15 && dy < 85) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final void onEvent(final Painter paint) {
        final int oldX = super.screenX;
        final int oldY = super.screenY;
        // The mirrored position is used only for drawing. The last two lines restore it, so any
        // early return added before them would leave the unit displaced.
        if (Player.scopeZoomed) {
            // The new value works out to 2 * oldX - 30720 - (Camera.tileX << 8), and y follows the
            // same pattern.
            super.screenX -= 30720 - oldX + (Camera.tileX << 8);
            super.screenY -= 41216 - oldY + (Camera.tileY << 8);
        }

        // Non-firing states draw one frame of spriteDir, while states 2 and 3 draw the running
        // animation and the eight segments.
        if (this.state != 2 && this.state != 3) {
            super.body.draw(paint, this.spriteDir, 0, super.screenX >> 8, super.screenY >> 8);
            if (isPlayerInFront()) {
                // Drawing the player again after the unit puts the player on top when standing in
                // the box.
                Player.player.onEvent(paint);
            }
        }
        else {
            super.body.draw(paint, super.screenX >> 8, super.screenY >> 8);

            for (int i = 0; i < 8; ++i) {
                // Segment positions are already pixels, so they are passed without a shift or
                // camera offset.
                this.segmentSprite.draw(paint, 0, this.segmentFrame[i], this.segmentX[i], this.segmentY[i]);
            }

            // In state 3 the player is also drawn on top when spriteDir is below 6 or the player's
            // carrier spriteDir is above 10.
            if ((this.state == 3 && (this.spriteDir < 6 || Player.player.carrier.spriteDir > 10)) || isPlayerInFront()) {
                Player.player.onEvent(paint);
            }
        }

        // In gameMode 1, an idle unit shows the animated marker while the player is adjacent and
        // otherwise shows frame 60 of layer 7, which is drawn relative to the camera.
        if (Player.gameMode == 1 && this.state == 0) {
            if (this.isAdjacent()) {
                this.markerSprite.draw(paint, super.screenX >> 8, super.screenY >> 8);
            }
            else {
                Player.layers[7].drawFrame(60, (super.screenX >> 8) - Camera.tileX, (super.screenY >> 8) - Camera.tileY, 0);
            }
        }


        if (this.lineVisible) {
            // 16777215 is 0xFFFFFF, so the beam line is drawn white.
            paint.setColor(16777215);
            paint.drawLine((this.lineX1 >> 8) - Camera.tileX, (this.lineY1 >> 8) - Camera.tileY, (this.lineX2 >> 8) - Camera.tileX, (this.lineY2 >> 8) - Camera.tileY);
        }
        super.screenX = oldX;
        super.screenY = oldY;
    }

    @Override
    public final void tick() {
        ++this.timer;
        // While timer is negative, tick returns here, so the line fade and the state machine stay
        // frozen.
        if (this.attachPending) {
            if (this.timer < 0) {
                return;
            }
            this.attachPending = false;
            if (this.values[1] > 0) {
                Player.entities[this.values[1]].assignGun(this);
            }
        }
        // The line is hidden once lineTicks counts past zero. setLine sets it to 0, so each beam
        // flash lasts one tick.
        if (this.lineVisible && this.lineTicks-- <= 0) {
            this.lineVisible = false;
        }
        switch (this.state) {
            case 0: {
                if (this.values[1] == -1 && this.findTarget()) {
                    for (int i = 0; i < Player.entityCount; ++i) {
                        final Entity entity;
                        // This links to the first entity within 50 px that has trait bit 0x8, has
                        // no gun and is not in state 1, 10, 14 or 17. It is only tried while
                        // unlinked and while a target is in view.
                        if ((entity = Player.entities[i]).state != 1 && entity.state != 17 && entity.state != 14 && entity.state != 10 && entity.gun == null && (entity.flags & 0x8) != 0x0 && Geometry.distance(super.screenX - entity.screenX, super.screenY - entity.screenY) >> 8 < 50) {
                            this.values[1] = (short)i;
                            entity.assignGun(this);
                            break;
                        }
                    }
                }
                // The marker animates and offerGun is called on each tick for as long as the
                // player stays adjacent.
                if (this.isAdjacent()) {
                    this.markerSprite.update();
                    Player.player.offerGun(this);
                }
                break;
            }
            case 1: {
                if (this.findTarget()) {
                    this.setState(2);
                    break;
                }
                break;
            }
            case 2: {
                if (this.findTarget()) {
                    // The aim point closes 1/32 of the gap each tick; a target 3200 units away
                    // pulls it 100 units closer.
                    this.targetX += (this.target.screenX - this.targetX >> 5);
                    this.targetY += (this.target.screenY - this.targetY >> 5);
                    int newFacing;
                    // When the smoothed aim point leaves the allowed arc, this tick neither fires
                    // nor animates, but state 2 is kept.
                    if ((newFacing = this.directionTo(this.targetX, this.targetY)) != 8) {
                        // Saving and restoring the frame keeps the animation phase when the
                        // direction animation is swapped.
                        final int savedFrame = super.body.frame;
                        if (newFacing != this.facing) {
                            this.facing = newFacing;
                        }
                        this.spriteDir = Player.directionOf16(this.targetX - super.screenX, this.targetY - super.screenY);
                        super.body.setAnimation(this.spriteDir);
                        super.body.restoreFrame(savedFrame);
                        if (this.values[1] != -1 && this.timer % 5 == 0) {
                            Player.playSound(40);
                            this.setLine(this.screenX, this.screenY, this.targetX, this.targetY);
                            this.triggerNearbyObjects();
                            // shotMisses gets the fixed-point distance to the aim point, and a hit
                            // also needs the aim point within 50 px of the target.
                            if (!Player.entities[this.values[1]].shotMisses(Geometry.distance(this.screenX - this.targetX, this.screenY - this.targetY))) {
                                if (Geometry.distance(this.targetX - this.target.screenX, this.targetY - this.target.screenY) >> 8 < 50) {
                                    boolean blocked = false;
                                    // Only a target near cover may take cover along a wall, and only
                                    // outside state 7 and outside state 2 unless its stance is 3.
                                    if (this.target.nearCover && (this.target.state != 2 || this.target.stance() == 3) && this.target.state != 7) {
                                        blocked = Player.moveAlongWall(this.target.screenX >> 8, this.target.screenY >> 8, super.screenX >> 8, super.screenY >> 8, true);
                                    }
                                    if (!blocked && !Player.isPathBlocked(super.screenX >> 8, super.screenY >> 8, this.target.screenX >> 8, this.target.screenY >> 8)) {
                                        final int health = this.target.health;
                                        this.target.damage(50, this.screenX, this.screenY);
                                        // Damage counts as applied only if health changed, and
                                        // only then is a sprite spawned.
                                        if (this.target.health != health) {
                                            final NavGrid navGrid;
                                            // The sprite's y offset is the second value of the
                                            // first offset pair of the target's current animation
                                            // frame.
                                            final short frame = (navGrid = Player.layers[this.target.animator.sheet]).frameData[navGrid.frameOffsets[this.target.animator.current]];
                                            final short pointY = navGrid.offsets[navGrid.offsetStart[frame] + 1];
                                            Player.createSprite(this.target.screenX, this.target.screenY + (pointY << 8), 8, 16);
                                        }
                                    }
                                }
                            }
                        }

                        this.updateSegments();

                        super.body.update();
                    }
                    break;
                }
                this.setState(1);
                break;
            }
            case 3: {
                if (this.timer % 5 == 0) {
                    Player.playSound(40);
                    this.setLine(this.screenX, this.screenY, this.targetX, this.targetY);
                    this.triggerNearbyObjects();

                    // This is the beam length from the unit to its aim point, which bounds every
                    // hit test below.
                    final int distance = Geometry.distance(this.targetX - this.screenX, this.targetY - this.screenY);
                    for (int i = 0; i < Player.visibleEnemyCount; ++i) {
                        final Entity enemy;
                        if ((enemy = Player.entities[Player.enemyOrder[i]]).isAwake() && enemy.state != 1 && enemy.state != 17) {
                            final int enemyDistance = Geometry.distance(enemy.screenX - this.screenX, enemy.screenY - this.screenY);
                            // Idle enemies within range turn to face the unit, even when they are
                            // not hit.
                            if (enemy.state == 0 && enemyDistance >> 8 < this.values[0]) {
                                enemy.faceAngle(Player.directionOf(this.screenX - enemy.screenX, this.screenY - enemy.screenY));
                            }
                            if (enemyDistance < distance) {
                                // the two cross products have opposite signs when the entity lies within the beam's width
                                if (((this.targetX - this.screenX >> 8) * (enemy.screenY - this.screenY >> 8) - (this.targetY - this.screenY >> 8) * (enemy.screenX - (this.screenX - 6400) >> 8)) * ((this.targetX - this.screenX >> 8) * (enemy.screenY - this.screenY >> 8) - (this.targetY - this.screenY >> 8) * (enemy.screenX - (this.screenX + 6400) >> 8)) <= 0) {
                                    // This drops enemies farther from the aim point than the beam
                                    // is long, which rejects positions well behind the unit.
                                    if ((Geometry.distance(this.targetX - enemy.screenX, this.targetY - enemy.screenY)) < distance) {
                                        boolean blocked = false;
                                        if (enemy.solid && !enemy.dead && (enemy.state != 2 || (enemy.state == 2 && enemy.alerted))) {
                                            blocked = Player.moveAlongWall(enemy.screenX >> 8, enemy.screenY >> 8, this.screenX >> 8, this.screenY >> 8, true);
                                        }
                                        if (!blocked && !Player.isPathBlocked(this.screenX >> 8, this.screenY >> 8, enemy.screenX >> 8, enemy.screenY >> 8)) {
                                            final int hp = enemy.hp;
                                            enemy.damage(100, this.screenX, this.screenY);
                                            if (enemy.hp != hp) {
                                                Player.createSprite(this.targetX, this.targetY, 8, 16);
                                            }
                                            // The kill counter goes up for an enemy whose hp is at
                                            // or below zero after this damage call.
                                            if (enemy.hp <= 0) {
                                                ++Player.machineGunKills;
                                                Player.checkAchievements = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                this.updateSegments();
                super.body.update();
                break;
            }
            default: {
                break;
            }
        }
        // This runs after the switch. Any state except 3 falls back to 0 once the link is gone or
        // the linked entity leaves states 10 and 11. State 3 ends only through setManned(false).
        if ((this.values[1] == -1 || ((Player.entities[this.values[1]].state != 10 && Player.entities[this.values[1]].state != 11))) && this.state != 3) {
            this.values[1] = -1;
            this.setState(0);
        }
    }

    private void initSegments() {
        // The step is 1/15 of the unit-to-aim vector in pixels, and segment i sits at (i + 4)
        // steps, jittered by up to 25 px. With an aim 150 px to the right, the step is 10, so
        // segment 0 is near 40 px and segment 7 near 110 px.
        final int stepX = (this.targetX - super.screenX) / 15 >> 8;
        final int stepY = (this.targetY - super.screenY) / 15 >> 8;
        for (int i = 0; i < 8; ++i) {
            this.segmentX[i] = (short)((super.screenX >> 8) + (i + 4) * stepX + Geometry.randomRange(-25, 25));
            this.segmentY[i] = (short)((super.screenY >> 8) + (i + 4) * stepY + Geometry.randomRange(-25, 25));
            // Random starting frames stagger the segments, so they respawn at different ticks.
            this.segmentFrame[i] = (short)Geometry.random(5);
        }
    }

    private void updateSegments() {
        final int stepX = (this.targetX - super.screenX) / 15 >> 8;
        final int stepY = (this.targetY - super.screenY) / 15 >> 8;
        for (int i = 0; i < 8; ++i) {
            // The post-increment compares the old value, so a segment starting at 0 respawns on
            // the seventh call, when the counter is 6.
            if (this.segmentFrame[i]++ > 5) {
                this.segmentX[i] = (short)((super.screenX >> 8) + (i + 4) * stepX + Geometry.randomRange(-25, 25));
                this.segmentY[i] = (short)((super.screenY >> 8) + (i + 4) * stepY + Geometry.randomRange(-25, 25));
                this.segmentFrame[i] = 0;
            }
        }
    }

    private void triggerNearbyObjects() {
        for (int i = 0; i < Player.objectCount; ++i) {
            final ObjectState objectState;
            // Type 15 objects within 50 px of the aim point are flagged through values[1] = 1, so
            // each one triggers applyBlast once.
            if ((objectState = Player.items[i]).type == 15 && objectState.values[1] != 1 && Geometry.distance(((Monster)objectState).screenX - this.targetX, ((Monster)objectState).screenY - this.targetY) >> 8 < 50) {
                objectState.values[1] = 1;
                Player.applyBlast(((Monster)objectState).screenX, ((Monster)objectState).screenY, 9, Geometry.random(1), 106, 100, (byte)0);
            }
        }
    }

    @Override
    public final void setState(final int state) {
        // Leaving a firing state stops the looped sound, and leaving state 3 also turns off camera
        // shake.
        if (this.state == 2 || this.state == 3) {
            Player.soundPlayer.stop();
        }
        if (this.state == 3) {
            Camera.setShaking(false);
        }
        if (this.state == state) {
            return;
        }
        switch (state) {
            case 0: {
                super.body.setAnimation(2 * this.params[0]);
                this.facing = this.params[0];
                this.spriteDir = 2 * this.facing;
                // Leaving for state 0 clears the linked entity's gun before the link is dropped.
                if (this.values[1] != -1) {
                    Player.entities[this.values[1]].gun = null;
                }
                this.values[1] = -1;
                break;
            }
            case 1: {
                super.body.setAnimation(2 * this.params[0]);
                break;
            }
            case 2: {
                Player.playLooped(40);
                // The first aim point is a quarter of the way toward the player; a unit at 100 px
                // and a player at 140 px give 110 px.
                this.targetX = (Player.player.screenX + 3 * super.screenX >> 2);
                this.targetY = (Player.player.screenY + 3 * super.screenY >> 2);
                this.spriteDir = Player.directionOf16(this.targetX - super.screenX, this.targetY - super.screenY);
                super.body.setAnimation(this.spriteDir);
                this.initSegments();
                break;
            }
            case 3: {
                Player.playLooped(40);
                // The manned aim point is values[0] times the facing's stepX and stepY entries
                // away from the unit.
                this.targetX = super.screenX + Player.stepX[this.facing] * (this.values[0] << 8);
                this.targetY = super.screenY + Player.stepY[this.facing] * (this.values[0] << 8);
                this.spriteDir = Player.directionOf16(this.targetX - super.screenX, this.targetY - super.screenY);
                super.body.setAnimation(this.spriteDir);
                this.initSegments();
                Camera.setShaking(true);
                break;
            }
            default: {
                break;
            }
        }
        // The field changes only after the case runs, so the checks above all saw the previous
        // state.
        this.state = state;
    }

    public final boolean isAdjacent() {
        // This tests a point three quarters of the way from screenX toward the screen offset
        // position. The player must be within 25 px of it.
        if (Geometry.distance(Player.player.screenX - (3 * this.getScreenX() + super.screenX >> 2), Player.player.screenY - (3 * this.getScreenY() + super.screenY >> 2)) >> 8 < 25) {
            return true;
        }
        return false;
    }

    public final boolean isUnderPointer() {
        // The cursor is moved into world pixels by adding the camera offset and tested against a
        // 24 x 24 box centred on the unit.
        if (!Player.player.busy && !Player.player.hidden && Geometry.contains(Camera.tileX + Player.cursorX, Camera.tileY + Player.cursorY, (super.screenX >> 8) - 12, (super.screenY >> 8) - 12, 24, 24)) {
            return true;
        }
        return false;
    }

    public final boolean findTarget() {
        this.target = null;
        // The player is checked before any ally, and it must be within range and inside the arc
        // that directionTo allows.
        if (Player.player.state != 6 && Geometry.distance(Player.player.screenX - super.screenX, Player.player.screenY - super.screenY) >> 8 < this.values[0] && this.directionTo(Player.player.screenX, Player.player.screenY) != 8) {
            this.target = Player.player;
            return true;
        }
        // Allies are tried in list order, and the first one in range and in the arc wins.
        for (int i = 0; i < Player.allyCount; ++i) {
            final Patroller patroller;
            if ((patroller = Player.allies[i]).state != 6 && patroller.state != 9 && patroller.state != 8 && Geometry.distance(patroller.screenX - super.screenX, patroller.screenY - super.screenY) >> 8 < this.values[0] && this.directionTo(patroller.screenX, patroller.screenY) != 8) {
                this.target = patroller;
                return true;
            }
        }
        return false;
    }

    // returns 8 when the point lies outside the three directions around the initial facing
    private int directionTo(final int x, final int y) {
        final int dir = Player.directionOf(x - super.screenX, y - super.screenY);
        // Adding 7 is subtracting 1 with wrap-around, so a facing of 0 accepts directions 7, 0 and
        // 1.
        final int left = (this.params[0] + 7) % 8;
        final int right = (this.params[0] + 1) % 8;
        if (dir != left && dir != right && dir != this.params[0]) {
            return 8;
        }
        return dir;
    }

    /**
     * State 1 moves on to state 2 in tick once findTarget succeeds.
     */
    public final void arm() {
        this.setState(1);
    }

    public final boolean setManned(final boolean manned) {
        if (manned) {
            // Manning works only from idle; otherwise the call returns false and nothing changes.
            if (this.state == 0) {
                // The player's position is saved here so that setManned(false) can return the
                // player near it.
                this.savedX = Player.player.screenX;
                this.savedY = Player.player.screenY;
                this.setState(3);
                return true;
            }
            return false;
        }
        int cell;
        // A return of -1 means no cell was found, and the player is put back at the saved
        // position.
        if ((cell = Player.searchRing(this.savedX >> 8, this.savedY >> 8, 4, 15)) != -1) {
            // The column comes from the low 8 bits and is scaled by Effects.cellH, while the row
            // comes from bits 16 and up and is scaled by Effects.cellW.
            Player.player.screenX = Effects.cellH * (cell & 0xFF) << 8;
            Player.player.screenY = Effects.cellW * (cell >> 16) << 8;
        }
        else {
            Player.player.screenX = this.savedX;
            Player.player.screenY = this.savedY;
        }
        this.setState(0);
        return true;
    }

    public final int getScreenX() {
        if (Player.gameMode == 1) {
            // gameMode 1 uses the table offset at full scale, and other modes use half; an entry
            // of 10 gives 10 px or 5 px.
            return super.screenX + (ChaserUnit.posTableX[this.spriteDir] << 8);
        }
        return super.screenX + (ChaserUnit.posTableX[this.spriteDir] << 7);
    }

    public final int getScreenY() {
        if (Player.gameMode == 1) {
            return super.screenY + (ChaserUnit.posTableY[this.spriteDir] << 8);
        }
        return super.screenY + (ChaserUnit.posTableY[this.spriteDir] << 7);
    }

    public final void steer() {
        int keyDir = 8;

        // The rows chain: a row applies only when its key is held and its column 1 equals the
        // current keyDir, which starts at 8, so later rows can refine earlier matches.
        for (int i = 0; i < Player.shapeTable.length; ++i) {
            if (GameCanvas.isKeyHeld(Player.shapeTable[i][0]) && keyDir == Player.shapeTable[i][1]) {
                keyDir = Player.shapeTable[i][2];
            }
        }
        int dir = keyDir;
        // A pending click overrides the keys with padDirection - 1.
        if (Player.clickPending) {
            dir = Player.padDirection - 1;
        }
        if (dir != 8) {
            // The aim point moves by seven times the dirDeltaX and cosTable entries for that
            // direction.
            int aimX = this.targetX + Player.dirDeltaX[dir] * 7;
            int aimY = this.targetY + Player.cosTable[dir] * 7;
            // Past the range, the aim moves instead 1792 units (7 px) from the old aim toward the
            // point values[0] along dir. This happens only when that point is more than 3 px away.
            if (Geometry.distance(super.screenX - aimX, super.screenY - aimY) >> 8 > this.values[0]) {
                final int dx = super.screenX + this.values[0] * Player.dirDeltaX[dir] - this.targetX;
                final int dy = super.screenY + this.values[0] * Player.cosTable[dir] - this.targetY;
                int length;
                if ((length = Geometry.distance(dx, dy)) >> 8 > 3) {
                    aimX = this.targetX + dx * 1792 / length;
                    aimY = this.targetY + dy * 1792 / length;
                }
            }
            // only the seven 16-way directions around the initial facing are allowed
            int dir16;
            // For params[0] = 2, this keeps 16-way directions 1 through 7.
            if ((dir16 = Player.directionOf16(aimX - this.screenX, aimY - this.screenY)) != ((this.params[0] << 1) + 15) % 16 && dir16 != ((this.params[0] << 1) + 1) % 16 && dir16 != ((this.params[0] << 1) + 14) % 16 && dir16 != ((this.params[0] << 1) + 2) % 16 && dir16 != ((this.params[0] << 1) + 13) % 16 && dir16 != ((this.params[0] << 1) + 3) % 16 && dir16 != this.params[0] << 1) {
                dir16 = 16;
            }
            if (dir16 != 16) {
                final int savedFrame = super.body.frame;
                this.targetX = aimX;
                this.targetY = aimY;
                super.body.setAnimation(this.spriteDir = dir16);
                super.body.restoreFrame(savedFrame);
                final int newFacing;
                // facing follows the 8-way direction of the new aim point.
                if (this.facing != (newFacing = Player.directionOf(this.targetX - super.screenX, this.targetY - super.screenY))) {
                    this.facing = newFacing;
                }
            }
        }
    }

    // places a randomly sized beam segment between the two points
    private void setLine(final int x1, final int y1, final int x2, final int y2) {
        final int distance;
        final int reach;
        // reach is 160/256 of the distance, and length is reach times 50 to 200 over 256, so
        // length stays below reach.
        final int length = (reach = (distance = Geometry.distance(x2 - x1, y1 - y2)) * 160 >> 8) * Geometry.randomRange(50, 200) >> 8;
        // offset is a random part of the slack reach - length, converted into 1/256 fractions of
        // the distance, as span is.
        final int offset = (Geometry.random(reach - length) << 8) / distance;
        final int span = (length << 8) / distance;
        // Both ends lie at (offset + 80)/256 and (offset + 80 + span)/256 of the way from x1
        // toward x2. At 100 px, a factor of 128 and a random 4000, the flash runs from 120/256 to
        // 200/256.
        this.lineX1 = x1 - ((offset + 80) * (x1 - x2) >> 8);
        this.lineX2 = x1 - ((offset + 80 + span) * (x1 - x2) >> 8);
        this.lineY1 = y1 - ((offset + 80) * (y1 - y2) >> 8);
        this.lineY2 = y1 - ((offset + 80 + span) * (y1 - y2) >> 8);
        this.lineTicks = 0;
        this.lineVisible = true;
    }
}

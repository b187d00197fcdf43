package unnamed;

public final class ChaserUnit
        extends Monster
{
    public int facing;
    private int spriteDir;
    public int targetX;
    public int targetY;
    private Walker target;
    private Button segmentSprite;
    private Button markerSprite;
    private int timer;
    private boolean attachPending = false;
    private boolean lineVisible;
    private int lineX1;
    private int lineY1;
    private int lineX2;
    private int lineY2;
    private int turnAccel;
    private short[] segmentX;
    private short[] segmentY;
    private short[] segmentFrame;
    private int savedX;
    private int savedY;
    static int[] posTableX = null;
    static int[] posTableY = null;

    public ChaserUnit() {
        super(14);

        this.segmentSprite = new Button();
        this.segmentSprite.sheet = 8;
        this.markerSprite = new Button();
        this.markerSprite.sheet = 7;
        this.markerSprite.setFrame(4);

        super.sprite.sheet = 3;

        setState(0);

        this.segmentX = new short[8];
        this.segmentY = new short[8];
        this.segmentFrame = new short[8];

        this.timer = 0;
        this.turnAccel = 0;
        this.lineVisible = false;
    }

    @Override
    public final void readState(DataReader dis) {
        try {
            // Positions are 8.8 fixed point: the stored value is whole pixels, and shifting left
            // by 8 turns it into the internal unit. Every ">> 8" below turns it back into pixels.
            this.posX = (dis.readShort() << 8);


            this.posY = (dis.readShort() << 8);


            this.values[0] = dis.readShort();

            // params[0] keeps the initial 8-way facing. directionTo, wander and setState(0) all
            // measure against it, so it must not change after loading.
            this.facing = (((ObjectState)this).params[0] = (byte)dis.read());
            // Sprite frames are 16-way, so an 8-way facing maps to the even frames: facing 3 gives
            // frame 6.
            this.spriteDir = 2 * this.facing;

            short n6;
            // A positive id links this unit to the entity with that linkId. values[1] then holds
            // that entity's index, or -1 when there is no link.
            if ((n6 = dis.readShort()) > 0) {
                for (int n7 = 0; n7 < GameEngine.entityCount; ++n7) {
                    if (((ObjectState)GameEngine.entities[n7]).linkId == n6) {
                        this.values[1] = (short)n7;
                        this.attachPending = true;
                        // A negative timer delays attaching. tick counts it up and returns early
                        // until it reaches zero, which takes between 2 and 5 ticks.
                        this.timer = -MathUtil.randomRange(2, 5);
                        break;
                    }
                }
            }
            else {
                this.values[1] = -1;
            }

            super.sprite.setFrame(this.spriteDir);

        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean isNearPlayer2() {
        if (GameEngine.player != null) {
            final int n = GameEngine.player.posX - this.posX >> 8;
            final int n2 = GameEngine.player.posY - this.posY >> 8;
            // This is true when the player stands within 25 px horizontally and 15 to 85 px below
            // this unit. The player is then drawn again afterwards so it appears on top.
            if (n > -25 && n < 25 && n2 > 15 && n2 < 85) {
                return true;
            }
            return false;
        }
        return false;
    }

    @Override
    public final void onEvent(final Painter paint) {
        final int oldX = super.posX;
        final int oldY = super.posY;
        // The mirrored position is used only for drawing. Lines 142-143 restore it, so any early
        // return added before them would leave the unit displaced.
        if (GameEngine.mirrorView) {
            super.posX -= 30720 - oldX + (Camera.tileX << 8);
            super.posY -= 41216 - oldY + (Camera.tileY << 8);
        }

        if (((ObjectState)this).state != 2 && ((ObjectState)this).state != 3) {
            super.sprite.draw(paint, this.spriteDir, 0, super.posX >> 8, super.posY >> 8);
            if (isNearPlayer2()) {
                GameEngine.player.draw(paint);
            }
        }
        else {
            super.sprite.draw(paint, super.posX >> 8, super.posY >> 8);

            for (int n2 = 0; n2 < 8; ++n2) {
                this.segmentSprite.draw(paint, 0, this.segmentFrame[n2], this.segmentX[n2], this.segmentY[n2]);
            }

            if ((((ObjectState)this).state == 3 && (this.spriteDir < 6 || GameEngine.player.cell.depth > 10)) || isNearPlayer2()) {
                GameEngine.player.draw(paint);
            }
        }

        if (GameEngine.gameMode == 1 && ((ObjectState)this).state == 0) {
            if (this.isAdjacent()) {
                this.markerSprite.draw(paint, super.posX >> 8, super.posY >> 8);
            }
            else {
                GameEngine.layers[7].drawFrame(60, (super.posX >> 8) - Camera.tileX, (super.posY >> 8) - Camera.tileY, 0);
            }
        }


        if (this.lineVisible) {
            paint.setColor(16777215);
            paint.drawLine((this.lineX1 >> 8) - Camera.tileX, (this.lineY1 >> 8) - Camera.tileY, (this.lineX2 >> 8) - Camera.tileX, (this.lineY2 >> 8) - Camera.tileY);
        }
        super.posX = oldX;
        super.posY = oldY;
    }

    @Override
    public final void tick() {
        ++this.timer;
        if (this.attachPending) {
            if (this.timer < 0) {
                return;
            }
            this.attachPending = false;
            if (((ObjectState)this).values[1] > 0) {
                GameEngine.entities[((ObjectState)this).values[1]].goto2(this);
            }
        }
        // The line is hidden once turnAccel counts past zero. setLine sets it to 0, so each beam
        // flash lasts one tick.
        if (this.lineVisible && this.turnAccel-- <= 0) {
            this.lineVisible = false;
        }
        switch (((ObjectState)this).state) {
            case 0: {
                if (((ObjectState)this).values[1] == -1 && this.findTarget()) {
                    for (int n = 0; n < GameEngine.entityCount; ++n) {
                        final Entity entity;
                        // This links to the first entity within 50 px that has trait bit 0x8, has
                        // no Lock and is not in state 1, 10, 14 or 17. It is only tried while
                        // unlinked and while a target is in view.
                        if ((entity = GameEngine.entities[n]).state != 1 && entity.state != 17 && entity.state != 14 && entity.state != 10 && entity.Lock == null && (entity.traits & 0x8) != 0x0 && MathUtil.distance(super.posX - ((ObjectState)entity).posX, super.posY - ((ObjectState)entity).posY) >> 8 < 50) {
                            ((ObjectState)this).values[1] = (short)n;
                            entity.goto2(this);
                            break;
                        }
                    }
                }
                if (this.isAdjacent()) {
                    this.markerSprite.advance();
                    GameEngine.player.goto2(this);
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
                    // The aim point closes 1/32 of the gap each tick. A gap of 3200 (12.5 px)
                    // moves it by 100.
                    this.targetX += (this.target.posX - this.targetX >> 5);
                    this.targetY += (this.target.posY - this.targetY >> 5);
                    int newFacing;
                    // A result of 8 means the aim point has left the allowed cone. The facing,
                    // segments and animation then stay frozen for this tick.
                    if ((newFacing = this.directionTo(this.targetX, this.targetY)) != 8) {
                        final int d = super.sprite.currentFrame;
                        if (newFacing != this.facing) {
                            this.facing = newFacing;
                        }
                        this.spriteDir = GameEngine.directionOf16(this.targetX - super.posX, this.targetY - super.posY);
                        super.sprite.setFrame(this.spriteDir);
                        // This keeps the current animation frame across the direction change.
                        super.sprite.restoreFrame(d);
                        // Hits are applied only on every fifth tick and only while a linked entity
                        // exists.
                        if (((ObjectState)this).values[1] != -1 && this.timer % 5 == 0) {
                            GameEngine.pulseButton(40);
                            this.setLine(((ObjectState)this).posX, ((ObjectState)this).posY, this.targetX, this.targetY);
                            this.triggerNearbyObjects();
                            if (!GameEngine.entities[((ObjectState)this).values[1]].isInRange(MathUtil.distance(((ObjectState)this).posX - this.targetX, ((ObjectState)this).posY - this.targetY))) {
                                if (MathUtil.distance(this.targetX - this.target.posX, this.targetY - this.target.posY) >> 8 < 50) {
                                    boolean blocked = false;
                                    // Only a grounded target may take cover along a wall, and only
                                    // outside state 7 and outside state 2 unless its stance is 3.
                                    if (this.target.grounded && (this.target.state != 2 || this.target.stance() == 3) && this.target.state != 7) {
                                        blocked = GameEngine.moveAlongWall(this.target.posX >> 8, this.target.posY >> 8, super.posX >> 8, super.posY >> 8, true);
                                    }
                                    if (!blocked && !GameEngine.isPathBlocked(super.posX >> 8, super.posY >> 8, this.target.posX >> 8, this.target.posY >> 8)) {
                                        final int health = this.target.health;
                                        this.target.damage(50, ((ObjectState)this).posX, ((ObjectState)this).posY);
                                        // The hit effect is spawned only if the damage actually
                                        // lowered health. Its vertical offset is read from the
                                        // target's current frame data.
                                        if (this.target.health != health) {
                                            final NavGrid navGrid;
                                            final short n4 = (navGrid = GameEngine.layers[this.target.anim.sheet]).cellIds[navGrid.cellIndex[this.target.anim.index]];
                                            final short n5 = navGrid.offsets[navGrid.offsetStart[n4] + 1];
                                            GameEngine.createSprite(this.target.posX, this.target.posY + (n5 << 8), 8, 16);
                                        }
                                    }
                                }
                            }
                        }

                        this.updateSegments();

                        super.sprite.advance();
                    }
                    break;
                }
                this.setState(1);
                break;
            }
            case 3: {
                // The beam state damages on every fifth tick, using the direction fixed when state
                // 3 was entered.
                if (this.timer % 5 == 0) {
                    GameEngine.pulseButton(40);
                    this.setLine(((ObjectState)this).posX, ((ObjectState)this).posY, this.targetX, this.targetY);
                    this.triggerNearbyObjects();

                    final int distance = MathUtil.distance(this.targetX - ((ObjectState)this).posX, this.targetY - ((ObjectState)this).posY);
                    for (int n8 = 0; n8 < GameEngine.awakeCount; ++n8) {
                        final Entity entity2;
                        if ((entity2 = GameEngine.entities[GameEngine.awakeIndices[n8]]).isAwake() && entity2.state != 1 && entity2.state != 17) {
                            final int distance2 = MathUtil.distance(((ObjectState) entity2).posX - ((ObjectState)this).posX, ((ObjectState) entity2).posY - ((ObjectState)this).posY);
                            // Idle entities within values[0] pixels turn toward this unit whether
                            // or not they are hit.
                            if (((ObjectState)entity2).state == 0 && distance2 >> 8 < ((ObjectState)this).values[0]) {
                                entity2.faceAngle(GameEngine.directionOf(((ObjectState)this).posX - ((ObjectState) entity2).posX, ((ObjectState)this).posY - ((ObjectState) entity2).posY));
                            }
                            if (distance2 < distance) {
                                // the two cross products have opposite signs when the entity lies within the beam's width
                                if (((this.targetX - ((ObjectState)this).posX >> 8) * (((ObjectState) entity2).posY - ((ObjectState)this).posY >> 8) - (this.targetY - ((ObjectState)this).posY >> 8) * (((ObjectState) entity2).posX - (((ObjectState)this).posX - 6400) >> 8)) * ((this.targetX - ((ObjectState)this).posX >> 8) * (((ObjectState) entity2).posY - ((ObjectState)this).posY >> 8) - (this.targetY - ((ObjectState)this).posY >> 8) * (((ObjectState) entity2).posX - (((ObjectState)this).posX + 6400) >> 8)) <= 0) {
                                    // An entity behind the emitter is farther from the beam end
                                    // than the beam is long, so this excludes it.
                                    if ((MathUtil.distance(this.targetX - ((ObjectState) entity2).posX, this.targetY - ((ObjectState) entity2).posY)) < distance) {
                                        boolean blocked = false;
                                        if (entity2.solid && !entity2.dead && (((ObjectState) entity2).state != 2 || (((ObjectState) entity2).state == 2 && entity2.alerted))) {
                                            blocked = GameEngine.moveAlongWall(((ObjectState) entity2).posX >> 8, ((ObjectState) entity2).posY >> 8, ((ObjectState)this).posX >> 8, ((ObjectState)this).posY >> 8, true);
                                        }
                                        if (!blocked && !GameEngine.isPathBlocked(((ObjectState)this).posX >> 8, ((ObjectState)this).posY >> 8, ((ObjectState) entity2).posX >> 8, ((ObjectState) entity2).posY >> 8)) {
                                            final int hp = entity2.hp;
                                            entity2.damage(100, ((ObjectState)this).posX, ((ObjectState)this).posY);
                                            if (entity2.hp != hp) {
                                                GameEngine.createSprite(this.targetX, this.targetY, 8, 16);
                                            }
                                            // A kill counts only when the damage leaves hp at or
                                            // below zero. The same hit sets the flash.
                                            if (entity2.hp <= 0) {
                                                ++GameEngine.killCount;
                                                GameEngine.hitFlash = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                this.updateSegments();
                super.sprite.advance();
                break;
            }
            default: {
                break;
            }
        }
        // This runs after the switch. Any state except 3 falls back to 0 once the link is gone or
        // the linked entity leaves states 10 and 11. State 3 ends only through setChasing(false).
        if ((((ObjectState)this).values[1] == -1 || ((((ObjectState)GameEngine.entities[((ObjectState)this).values[1]]).state != 10 && ((ObjectState)GameEngine.entities[((ObjectState)this).values[1]]).state != 11))) && ((ObjectState)this).state != 3) {
            ((ObjectState)this).values[1] = -1;
            this.setState(0);
        }
    }

    private void initSegments() {
        // The step is 1/15 of the way to the aim point in whole pixels. The 8 segments sit at 4/15
        // to 11/15 of the way, each jittered by up to 25 px. For a 150 px aim the step is 10 px,
        // giving segments at 40 to 110 px.
        final int n = (this.targetX - super.posX) / 15 >> 8;
        final int n2 = (this.targetY - super.posY) / 15 >> 8;
        for (int i = 0; i < 8; ++i) {
            this.segmentX[i] = (short)((super.posX >> 8) + (i + 4) * n + MathUtil.randomRange(-25, 25));
            this.segmentY[i] = (short)((super.posY >> 8) + (i + 4) * n2 + MathUtil.randomRange(-25, 25));
            this.segmentFrame[i] = (short)MathUtil.randomBelow(5);
        }
    }

    private void updateSegments() {
        final int n = (this.targetX - super.posX) / 15 >> 8;
        final int n2 = (this.targetY - super.posY) / 15 >> 8;
        for (int i = 0; i < 8; ++i) {
            // Each segment's frame counts up and respawns at a fresh position after it is drawn at
            // 6. The random starting frames in initSegments stagger the respawns.
            if (this.segmentFrame[i]++ > 5) {
                this.segmentX[i] = (short)((super.posX >> 8) + (i + 4) * n + MathUtil.randomRange(-25, 25));
                this.segmentY[i] = (short)((super.posY >> 8) + (i + 4) * n2 + MathUtil.randomRange(-25, 25));
                this.segmentFrame[i] = 0;
            }
        }
    }

    private void triggerNearbyObjects() {
        for (int i = 0; i < GameEngine.itemCount; ++i) {
            final ObjectState objectState;
            // Setting values[1] to 1 marks the item as triggered, so each item blasts at most
            // once.
            if ((objectState = GameEngine.items[i]).type == 15 && objectState.values[1] != 1 && MathUtil.distance(((Monster)objectState).posX - this.targetX, ((Monster)objectState).posY - this.targetY) >> 8 < 50) {
                objectState.values[1] = 1;
                GameEngine.applyBlast(((Monster)objectState).posX, ((Monster)objectState).posY, 9, MathUtil.randomBelow(1), 106, 100, (byte)0);
            }
        }
    }

    @Override
    public final void setState(final int state) {
        // This cleanup for leaving states 2 and 3 runs before the same-state check. It therefore
        // also runs when the state is set to its current value.
        if (((ObjectState)this).state == 2 || ((ObjectState)this).state == 3) {
            GameEngine.renderer.clear();
        }
        if (((ObjectState)this).state == 3) {
            Camera.setShaking(false);
        }
        if (((ObjectState)this).state == state) {
            return;
        }
        switch (state) {
            case 0: {
                super.sprite.setFrame(2 * ((ObjectState)this).params[0]);
                this.facing = ((ObjectState)this).params[0];
                this.spriteDir = 2 * this.facing;
                // Leaving for state 0 clears the linked entity's Lock before the link is dropped.
                if (((ObjectState)this).values[1] != -1) {
                    GameEngine.entities[((ObjectState)this).values[1]].Lock = null;
                }
                ((ObjectState)this).values[1] = -1;
                break;
            }
            case 1: {
                super.sprite.setFrame(2 * ((ObjectState)this).params[0]);
                break;
            }
            case 2: {
                GameEngine.releaseButton(40);
                // The first aim point lies a quarter of the way from this unit to the player. With
                // the unit at 0 and the player at 400 px, it is 100 px.
                this.targetX = (GameEngine.player.posX + 3 * super.posX >> 2);
                this.targetY = (GameEngine.player.posY + 3 * super.posY >> 2);
                this.spriteDir = GameEngine.directionOf16(this.targetX - super.posX, this.targetY - super.posY);
                super.sprite.setFrame(this.spriteDir);
                this.initSegments();
                break;
            }
            case 3: {
                GameEngine.releaseButton(40);
                // The beam end lies values[0] pixels away along the current facing.
                this.targetX = super.posX + GameEngine.stepX[this.facing] * (((ObjectState)this).values[0] << 8);
                this.targetY = super.posY + GameEngine.stepY[this.facing] * (((ObjectState)this).values[0] << 8);
                this.spriteDir = GameEngine.directionOf16(this.targetX - super.posX, this.targetY - super.posY);
                super.sprite.setFrame(this.spriteDir);
                this.initSegments();
                Camera.setShaking(true);
                break;
            }
            default: {
                break;
            }
        }
        ((ObjectState)this).state = state;
    }

    public final boolean isAdjacent() {
        // This tests a point three quarters of the way from posX toward the screen offset
        // position. The player must be within 25 px of it.
        if (MathUtil.distance(GameEngine.player.posX - (3 * this.getScreenX() + super.posX >> 2), GameEngine.player.posY - (3 * this.getScreenY() + super.posY >> 2)) >> 8 < 25) {
            return true;
        }
        return false;
    }

    public final boolean isOnScreen() {
        if (!GameEngine.player.Flag && !((Walker)GameEngine.player).hidden && MathUtil.rectOverlap(Camera.tileX + GameEngine.cursorX, Camera.tileY + GameEngine.cursorY, (super.posX >> 8) - 12, (super.posY >> 8) - 12, 24, 24)) {
            return true;
        }
        return false;
    }

    public final boolean findTarget() {
        // The target is cleared first so that a false result leaves it null. The player is checked
        // before any patroller.
        this.target = null;
        if (GameEngine.player.state != 6 && MathUtil.distance(GameEngine.player.posX - super.posX, GameEngine.player.posY - super.posY) >> 8 < ((ObjectState)this).values[0] && this.directionTo(GameEngine.player.posX, GameEngine.player.posY) != 8) {
            this.target = GameEngine.player;
            return true;
        }
        for (int i = 0; i < GameEngine.patrollerCount; ++i) {
            final Patroller patroller;
            // Patrollers in states 6, 8 or 9 are ignored.
            if ((patroller = GameEngine.tiles[i]).state != 6 && patroller.state != 9 && patroller.state != 8 && MathUtil.distance(patroller.posX - super.posX, patroller.posY - super.posY) >> 8 < ((ObjectState)this).values[0] && this.directionTo(patroller.posX, patroller.posY) != 8) {
                this.target = patroller;
                return true;
            }
        }
        return false;
    }

    // returns 8 when the point lies outside the three directions around the initial facing
    private int directionTo(final int n, final int n2) {
        final int n3 = GameEngine.directionOf(n - super.posX, n2 - super.posY);
        // Adding 7 and taking the result modulo 8 gives the neighbouring direction on the other
        // side, wrapping 0 to 7.
        final int left = (((ObjectState)this).params[0] + 7) % 8;
        final int right = (((ObjectState)this).params[0] + 1) % 8;
        if (n3 != left && n3 != right && n3 != ((ObjectState)this).params[0]) {
            return 8;
        }
        return n3;
    }

    public final void retreat() {
        this.setState(1);
    }

    public final boolean setChasing(final boolean b) {
        if (b) {
            if (((ObjectState)this).state == 0) {
                // The player's position is saved here so that setChasing(false) can return the
                // player near it.
                this.savedX = GameEngine.player.posX;
                this.savedY = GameEngine.player.posY;
                this.setState(3);
                return true;
            }
            return false;
        }
        int b6;
        // The ring search result packs the x cell in the low byte and the y cell from bit 16. When
        // it is -1, the saved position is used unchanged.
        if ((b6 = GameEngine.searchRing(this.savedX >> 8, this.savedY >> 8, 4, 15)) != -1) {
            GameEngine.player.posX = Effects.cellH * (b6 & 0xFF) << 8;
            GameEngine.player.posY = Effects.cellW * (b6 >> 16) << 8;
        }
        else {
            GameEngine.player.posX = this.savedX;
            GameEngine.player.posY = this.savedY;
        }
        this.setState(0);
        return true;
    }

    public final int getScreenX() {
        if (GameEngine.gameMode == 1) {
            // posTableX must be filled and indexed by spriteDir before this is called. The offset
            // is taken at full scale in mode 1 and at half scale otherwise.
            return super.posX + (ChaserUnit.posTableX[this.spriteDir] << 8);
        }
        return super.posX + (ChaserUnit.posTableX[this.spriteDir] << 7);
    }

    public final int getScreenY() {
        if (GameEngine.gameMode == 1) {
            return super.posY + (ChaserUnit.posTableY[this.spriteDir] << 8);
        }
        return super.posY + (ChaserUnit.posTableY[this.spriteDir] << 7);
    }

    public final void wander() {
        int n = 8;

        // The table entries are read as key, from-direction and to-direction, and are applied in
        // order. A key can therefore only move a direction that an earlier entry already set, so
        // held keys combine. 8 means no input.
        for (int c = 0; c < GameEngine.shapeTable.length; ++c) {
            if (GameCanvas.isDown(GameEngine.shapeTable[c][0]) && n == GameEngine.shapeTable[c][1]) {
                n = GameEngine.shapeTable[c][2];
            }
        }
        int n2 = n;
        // A pending touch overrides the keys.
        if (GameEngine.clickPending) {
            n2 = GameEngine.touchDirection - 1;
        }
        if (n2 != 8) {
            int n4 = this.targetX + GameEngine.dirDeltaX[n2] * 7;
            int n3 = this.targetY + GameEngine.cosTable[n2] * 7;
            // If the nudged aim point would leave the range, the aim instead moves 1792 (7 px)
            // along the normalised vector. The 3 px guard keeps the divisor away from zero.
            if (MathUtil.distance(super.posX - n4, super.posY - n3) >> 8 > ((ObjectState)this).values[0]) {
                final int n5 = super.posX + ((ObjectState)this).values[0] * GameEngine.dirDeltaX[n2] - this.targetX;
                final int n6 = super.posY + ((ObjectState)this).values[0] * GameEngine.cosTable[n2] - this.targetY;
                int n7;
                if ((n7 = MathUtil.distance(n5, n6)) >> 8 > 3) {
                    n4 = this.targetX + n5 * 1792 / n7;
                    n3 = this.targetY + n6 * 1792 / n7;
                }
            }
            // only the seven 16-way directions around the initial facing are allowed
            int n8;
            if ((n8 = GameEngine.directionOf16(n4 - ((ObjectState)this).posX, n3 - ((ObjectState)this).posY)) != ((((ObjectState)this).params[0] << 1) + 15) % 16 && n8 != ((((ObjectState)this).params[0] << 1) + 1) % 16 && n8 != ((((ObjectState)this).params[0] << 1) + 14) % 16 && n8 != ((((ObjectState)this).params[0] << 1) + 2) % 16 && n8 != ((((ObjectState)this).params[0] << 1) + 13) % 16 && n8 != ((((ObjectState)this).params[0] << 1) + 3) % 16 && n8 != ((ObjectState)this).params[0] << 1) {
                n8 = 16;
            }
            if (n8 != 16) {
                final int d = super.sprite.currentFrame;
                this.targetX = n4;
                this.targetY = n3;
                super.sprite.setFrame(this.spriteDir = n8);
                super.sprite.restoreFrame(d);
                final int n9;
                if (this.facing != (n9 = GameEngine.directionOf(this.targetX - super.posX, this.targetY - super.posY))) {
                    this.facing = n9;
                }
            }
        }
    }

    // places a randomly sized beam segment between the two points
    private void setLine(final int n, final int n2, final int n3, final int n4) {
        final int distance;
        final int reach;
        // reach is 160/256 of the distance, and length is 50/256 to 200/256 of reach. For a
        // distance of 25600, reach is 16000 and length ranges from 3125 to 12500.
        final int length = (reach = (distance = MathUtil.distance(n3 - n, n2 - n4)) * 160 >> 8) * MathUtil.randomRange(50, 200) >> 8;
        final int offset = (MathUtil.randomBelow(reach - length) << 8) / distance;
        final int span = (length << 8) / distance;
        // Offsets are in 1/256 of the span between the points. Starting at 80 and ending at offset
        // + 80 + span keeps the line between 80/256 and 240/256 of the way from the first point.
        this.lineX1 = n - ((offset + 80) * (n - n3) >> 8);
        this.lineX2 = n - ((offset + 80 + span) * (n - n3) >> 8);
        this.lineY1 = n2 - ((offset + 80) * (n2 - n4) >> 8);
        this.lineY2 = n2 - ((offset + 80 + span) * (n2 - n4) >> 8);
        this.turnAccel = 0;
        this.lineVisible = true;
    }
}

/*
 * Extends a walking enemy with a waypoint route, a pause after each shot and an optional script
 * started when it enters state 6. readState loads the route and spawn data and marks the object as
 * type 16, which isPlaced tests, and reset puts it back on its current waypoint. tick runs the
 * per-frame state machine: it advances waypoints while idle, scans visible enemies for a target,
 * and handles firing, reloading, walking and a timed move toward targetX and targetY. setState
 * wraps the parent's version to update cover, turn toward a waypoint's direction when walking
 * stops and start the script. onEvent draws the special states itself before deferring to Walker.
 */
package unnamed;

import java.io.IOException;

public final class Patroller extends Walker {
    public int waypointCount;
    /**
     * Interleaved x, y pairs, two ints per waypoint.
     */
    public int[] waypoints;
    /**
     * Per waypoint: bit 0 set keeps the unit on that waypoint while idle, and the highest set bit
     * among bits 1 to 8 gives the facing applied when walking stops.
     */
    public short[] waypointFlags;
    public short[] waypointData;
    /**
     * Index of the current waypoint; it equals waypointCount once the route is used up.
     */
    public int waypointIndex = -1;
    public byte flags;
    public byte spawnType;
    public byte spawnX;
    public byte spawnY;
    /**
     * Ticks to pause after a shot before moving on.
     */
    private byte variant;
    /**
     * True from a shot until the pause after it ends.
     */
    private boolean waiting;
    /**
     * Scene script started on entering state 6, or -1 for none.
     */
    private int scriptId = -1;

    public final void readState(DataReader reader) {
        try {
            super.readState(reader);

            // After the parent's fields come five bytes, the script id, then x and y as shorts.
            // Positions are kept with 8 fraction bits, which is why x and y are shifted left by 8
            // here and read back with >> 8.
            spawnType = (byte) reader.read();
            flags = (byte) reader.read();
            spawnX = (byte) reader.read();
            spawnY = (byte) reader.read();
            this.variant = (byte) reader.read();
            scriptId = reader.readShort();
            screenX = reader.readShort() << 8;
            screenY = reader.readShort() << 8;

            // When the count is 0 the waypoint arrays are left as they were.
            waypointCount = reader.read();
            if (waypointCount > 0) {
                waypoints = new int[waypointCount << 1];
                waypointFlags = new short[waypointCount];
                waypointData = new short[waypointCount];

                for (int i = 0; i < waypointCount; i++) {
                    waypoints[i << 1] = reader.readShort();
                    waypoints[1 + (i << 1)] = reader.readShort();
                    waypointFlags[i] = reader.readShort();
                    waypointData[i] = reader.readShort();
                }
            }
        } catch (IOException e) {
            // A read error is only printed; the fields below are still set, so the object is typed
            // as placed either way.
            e.printStackTrace();
        }

        // 16 is the type isPlaced checks for.
        type = 16;
        setKind(startKind);
        waypointIndex = 0;
        timerSlot = 0;
        this.facing = 0;
    }

    public final void reset() {
        super.reset();
        // Skipped in states 6 and 13 and once the route is finished.
        if (waypointCount > 0 && waypointIndex < waypointCount
                && state != 6
                && state != 13) {
            setPosition(waypoints[2 * waypointIndex], waypoints[2 * waypointIndex + 1]);
        }
    }

    public final void onEvent(Painter painter) {
        // State 13 draws nothing, and tick also returns at once for it.
        if (state == 13) {
            return;
        }

        int px = screenX >> 8;
        int py = screenY >> 8;

        if (Player.scopeZoomed) {
            // The scope's 2x view: the on-screen offset from the centre (120, 161) doubles, so x
            // less the camera tile becomes 2 (x - tileX) - 120 once the tile is subtracted below.
            px -= 120 - px + Camera.tileX;
            py -= 161 - py + Camera.tileY;
        }

        // State 11 draws frame 297 of layer 0 with the camera tile subtracted, while state 12
        // draws body and animation without that subtraction.
        if (state == 11) {
            Player.layers[0].drawFrame(297, px - Camera.tileX, py - Camera.tileY, 0);
            return;
        }

        if (state == 12) {
            bodySprite.draw(painter, px, py);
            animator.draw(painter, px, py);
            return;
        }

        super.onEvent(painter);
    }

    public final void setState(int newState) {
        setCover(Player.hasNearbyFloor(screenX >> 8, screenY >> 8,
                this.facing, stance() == 3));

        // On a switch from walking (5) to idle (0), the highest set bit among flag bits 1 to 8
        // becomes the direction. For example, flags 0x10 give bits 8, which takes four shifts to
        // clear, so bitIndex ends at 3. With no bit set the direction stays.
        if (state == 5 && newState == 0
                && waypointFlags != null && waypointIndex < waypointCount) {
            int bitIndex;
            short bits = 0;
            for (bitIndex = -1, bits = (short) ((waypointFlags[waypointIndex] & 0x1FE) >> 1);
                 bits != 0; bits >>= 1) {
                bitIndex++;
            }
            if (bitIndex != -1) {
                setDirection(bitIndex);
            }
        }

        if (newState == 6 && scriptId != -1) {
            Player.scene.start(scriptId, -1);
        }
        super.setState(newState);
    }

    public final void tick() {
        if (state == 13) {
            return;
        }

        // Timers tick and timers[timerSlot] is refilled to 10 on every frame before the state
        // checks, so state 9 runs only this part.
        tickCount++;
        tickTimers();
        timers[timerSlot] = 10;

        if (state == 9) {
            return;
        }

        // Health rises by rate every period ticks and never passes maxHealth.
        if (tickCount % period == 0) {
            health += rate;
            if (health > maxHealth) {
                health = maxHealth;
            }
        }

        bodySprite.update();
        switch (state) {
            case 0:
                observer.target = null;
                refreshFrame();
                animator.update();
                observer.kind = 0;

                // Flag bit 0 turns the search off. Otherwise the first visible enemy in enemyOrder
                // that is not in state 1, 14 or 17, lies within 200 pixels and has a clear path
                // becomes the target, and the unit goes to state 2. In game mode 3 the distance is
                // doubled, so the reach is 100.
                if ((flags & 1) == 0 && Player.visibleEnemyCount > 0) {
                    int ei = 0;
                    Entity entity = null;

                    while (ei < Player.visibleEnemyCount) {
                        entity = Player.entities[Player.enemyOrder[ei]];
                        if (entity.state != 1
                                && entity.state != 17
                                && entity.state != 14) {

                            int dist = Geometry.distance(screenX - entity.screenX,
                                    screenY - entity.screenY) >> 8;

                            if (Player.gameMode == 3) {
                                dist <<= 1;
                            }

                            if (dist < 200 && Player.isClearPath(screenX >> 8,
                                    screenY >> 8,
                                    entity.screenX >> 8,
                                    entity.screenY >> 8)) {
                                observer.target = entity;
                                observer.kind = 2;
                                observer.applyTarget();
                                setDirection(aimDirection());
                                setState(2);
                                // This ends only the search loop; the waypoint steps below still
                                // run.
                                break;
                            }
                        }
                        ei++;
                    }
                }

                // Walking resumes while waypoints remain and the path has steps left. Testing
                // waypointIndex >= waypointCount first keeps the flag read inside the array.
                if (waypoints != null && waypointFlags != null) {
                    if (waypointIndex < waypointCount && step < stepTotal - 1) {
                        setState(5);
                    }
                    if (waypointIndex >= waypointCount || (waypointFlags[waypointIndex] & 1) == 0) {
                        // Past the last waypoint the index stays pinned at waypointCount.
                        if (++waypointIndex < waypointCount) {
                            setPosition(waypoints[2 * waypointIndex], waypoints[2 * waypointIndex + 1]);
                        } else {
                            waypointIndex = waypointCount;
                        }
                    }
                }
                break;

            case 1:
                refreshFrame();
                animator.update();
                break;

            case 2:
                // The shot fires once the aim animation ends, and tickCount is reset so the pause
                // counts from the shot. The pause ends when tickCount exceeds variant, so a
                // variant of 20 resumes 21 ticks later.
                if (!waiting && animator.isFinished()) {
                    tickCount = 0;
                    waiting = true;
                    observer.kind = 2;
                    setDirection(aimDirection());
                    refreshFrame();
                    animator.update();
                    fireShot();
                }

                if (tickCount > variant && waiting) {
                    waiting = false;
                    setState((waypointIndex < waypointCount && step < stepTotal - 1) ? 5 : 0);
                }

                if (!waiting) {
                    refreshFrame();
                    animator.update();
                }
                break;

            case 3:
                if (animator.isFinished()) {
                    reload();
                    setState(0);
                }
                observer.applyTarget();
                refreshFrame();
                animator.update();
                break;

            case 5:
                refreshFrame();
                // The walk animation is switched only when the facing changed it, so it is not
                // restarted each frame.
                if (animator.current != Walker.walkFrames[this.facing]) {
                    animator.setAnimation(Walker.walkFrames[this.facing]);
                }
                animator.update();
                followPath();
                break;

            // State 6 waits for the body sprite to finish, then goes to 9, where tick stops after
            // the timers.
            case 6:
                if (bodySprite.isFinished()) {
                    setState(9);
                }
                animator.update();
                break;

            case 7:
                if (bodySprite.isFinished()) {
                    // When the sprite ends, endThrow(false) runs. If finished is then set the unit
                    // goes to state 6; otherwise it lands on the target and goes idle.
                    endThrow(false);
                    if (finished) {
                        setState(6);
                    } else {
                        screenX = targetX;
                        screenY = targetY;
                        setState(0);
                    }
                } else if (bodySprite.elapsed > 3) {
                    // After 3 frames the position closes the remaining gap in equal parts over the
                    // frames left, so 60 units with 3 frames left moves 20. When no frames are
                    // left it snaps to the target.
                    int remaining;
                    if ((remaining = bodySprite.totalTime() - bodySprite.elapsed - 1) > 0) {
                        screenX += (targetX - screenX) / remaining;
                        screenY += (targetY - screenY) / remaining;
                    } else {
                        screenX = targetX;
                        screenY = targetY;
                    }
                }
                break;

            case 12:
                animator.update();
                break;
        }
        observer.applyTarget();
    }

    /**
     * True when type is 16, the value readState assigns.
     */
    public static boolean isPlaced(ObjectState state) {
        if (state.type == 16) {
            return true;
        }
        return false;
    }
}

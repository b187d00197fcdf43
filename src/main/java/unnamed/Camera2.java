/*
 * Moves the view's scroll position over the map each frame in one of four modes, then adds a shake
 * offset while a shake runs. centerOn and follow set a target and switch to smooth or tracking
 * mode. update, called once per frame, steps scroll toward that target through stepToward, with a
 * speed that grows by 6 per frame up to maxSpeed. Smooth mode hands back to the free mode once it
 * arrives or meets the map edge, while tracking keeps going until its unit is gone. In smooth and
 * tracking modes the pointer is carried along by the offset captured before the move, so it keeps
 * its place on screen.
 */
package unnamed;

/**
 * Viewport and camera system.
 *
 * Each mode defines how {@link #scrollX}/{@link #scrollY} are computed.
 * Smooth-follow acceleration uses a fixed-point lerp capped by {@link #maxSpeed}.
 * Haptic feedback is triggered on {@link #shake}.
 */
public final class Camera2 implements Layout {
    /** Free: scroll is pushed so the pointer stays 24 pixels inside the view. */
    public static final int MODE_FIXED = 0;
    /** Smooth-follow: camera lerps toward the target position at {@link #speed}, capped by {@link #maxSpeed}. */
    public static final int MODE_SMOOTH = 1;
    /** Center: camera snaps immediately to a position centered on the pointer. */
    public static final int MODE_CENTER = 2;
    /** Tracking: camera re-centers on the unit with {@link #followId} each frame. */
    public static final int MODE_TRACK = 3;

    /**
     * Position stepToward moves scroll toward; set by centerOn, and recomputed every frame by
     * tracking mode.
     */
    public static int targetX;
    public static int targetY;
    /**
     * Top-left map pixel of the view; update keeps it between 0 and the map size less the view
     * size.
     */
    public static int scrollX;
    public static int scrollY;
    private static int mode;
    /**
     * Pointer position relative to scroll, used to put the pointer back at the same screen spot
     * after the view moves.
     */
    private static int pointerOffsetX;
    private static int pointerOffsetY;
    private static int followId;

    /**
     * Cap on speed; 0x66 is 102 pixels of travel along the larger axis per frame.
     */
    static int maxSpeed = 0x66;
    /**
     * Pixels moved along the larger axis per stepToward call; centerOn, follow and resetSpeed
     * restart it at 6.
     */
    static int speed = 0;

    private static int shakeAmpX;
    private static int shakeAmpY;
    /**
     * Counts frames of the running shake; its parity picks the sign of each offset.
     */
    private static int shakeStep = 0;
    private static int shakeLength = 0;
    private static boolean shaking = false;

    public static void resetSpeed() {
        maxSpeed = 0x66;
        speed = 6;
    }

    /**
     * Clamps the target to the scrollable range and notes the pointer's screen offset before
     * switching to smooth mode. For example, with a 640-pixel map and a 240-pixel view, x = 500
     * becomes 399, one short of the 400 that the update clamps use.
     */
    public static void centerOn(int x, int y) {
        targetX = x < 0 ? 0 : x;
        targetY = y < 0 ? 0 : y;

        if (targetX > TileMap.pixelWidth - Config.viewWidth) {
            targetX = TileMap.pixelWidth - Config.viewWidth - 1;
        }
        if (targetY > TileMap.pixelHeight - Config.viewHeight) {
            targetY = TileMap.pixelHeight - Config.viewHeight - 1;
        }

        pointerOffsetX = Pointer.x - scrollX;
        pointerOffsetY = Pointer.y - scrollY;

        speed = 6;
        setMode(MODE_SMOOTH);
    }

    public static void follow(int id) {
        followId = id;
        speed = 6;
        setMode(MODE_TRACK);
    }

    static void setMode(int newMode) {
        if (mode == newMode) return;
        mode = newMode;
    }

    /** Start a shake lasting the given number of ticks. */
    public static void shake(int durationTicks) {
        shakeStep = 0;
        shaking = true;
        shakeLength = durationTicks;
        shakeAmpX = 0x0A;
        shakeAmpY = 5;

        // Vibration length is durationTicks * 1000 / 15, so 30 ticks gives 2000. With zero ticks
        // the shake state is still set, but no vibration starts.
        if (durationTicks > 0 && Config.vibrationOn) {
            Config.display.vibrate(durationTicks * 1000 / 15);
        }
    }

    static void update() {
        switch (mode) {
            // Free mode moves scroll only as far as needed to keep the pointer 24 pixels from each
            // side; vertically the top margin also includes Config.anchorY. For example, with a
            // 240-pixel view, scroll 0 and the pointer at x 300, scroll becomes 300 + 24 - 240 =
            // 84.
            case MODE_FIXED:
                if (scrollX > Pointer.x - 24) {
                    // Each branch clamps only the edge it moves toward.
                    if ((scrollX = Pointer.x - 24) < 0) scrollX = 0;
                }
                if (scrollX < Pointer.x + 24 - Config.viewWidth) {
                    if ((scrollX = Pointer.x + 24 - Config.viewWidth) > TileMap.pixelWidth - Config.viewWidth) {
                        scrollX = TileMap.pixelWidth - Config.viewWidth;
                    }
                }
                if (scrollY > Pointer.y - Config.anchorY - 24) {
                    if ((scrollY = Pointer.y - Config.anchorY - 24) < 0) scrollY = 0;
                }
                if (scrollY < Pointer.y + 24 - Config.viewHeight) {
                    if ((scrollY = Pointer.y + 24 - Config.viewHeight) > TileMap.pixelHeight - Config.viewHeight) {
                        scrollY = TileMap.pixelHeight - Config.viewHeight;
                    }
                }
                break;

            case MODE_SMOOTH:
                boolean done = false;
                // Speed grows by 6 per frame, so starting from 6 it reaches the 102 cap after 16
                // frames.
                if ((speed += 6) > maxSpeed) speed = maxSpeed;

                // A true result means scroll moved, so the mode ends only if the map edge stopped
                // it. A false result means scroll was within 4 pixels and has snapped, so the mode
                // ends.
                if (stepToward()) {
                    if (scrollX < 0) { scrollX = 0; done = true; }
                    if (scrollX > TileMap.pixelWidth - Config.viewWidth) { scrollX = TileMap.pixelWidth - Config.viewWidth; done = true; }
                    if (scrollY < 0) { scrollY = 0; done = true; }
                    if (scrollY > TileMap.pixelHeight - Config.viewHeight) { scrollY = TileMap.pixelHeight - Config.viewHeight; done = true; }
                } else {
                    if (scrollX < 0) scrollX = 0;
                    if (scrollX > TileMap.pixelWidth - Config.viewWidth) scrollX = TileMap.pixelWidth - Config.viewWidth;
                    if (scrollY < 0) scrollY = 0;
                    if (scrollY > TileMap.pixelHeight - Config.viewHeight) scrollY = TileMap.pixelHeight - Config.viewHeight;
                    done = true;
                }

                // The pointer rides along with the view at its saved offset.
                Pointer.x = scrollX + pointerOffsetX;
                Pointer.y = scrollY + pointerOffsetY;

                if (done) setMode(MODE_FIXED);
                break;

            // Center mode re-centres on the pointer every frame and never leaves this mode by
            // itself.
            case MODE_CENTER:
                scrollX = Pointer.x - (Config.viewWidth >> 1);
                scrollY = Pointer.y - (Config.viewHeight >> 1);

                if (scrollX < 0) scrollX = 0;
                if (scrollX > TileMap.pixelWidth - Config.viewWidth) scrollX = TileMap.pixelWidth - Config.viewWidth;
                if (scrollY < 0) scrollY = 0;
                if (scrollY > TileMap.pixelHeight - Config.viewHeight) scrollY = TileMap.pixelHeight - Config.viewHeight;
                break;

            case MODE_TRACK:
                Unit target = World.unitById(followId);
                // A missing unit drops the camera back to free mode.
                if (target == null) {
                    setMode(MODE_FIXED);
                    break;
                }

                if ((speed += 6) > maxSpeed) speed = maxSpeed;

                targetX = target.x - (Config.viewWidth >> 1);
                targetY = target.y - (Config.viewHeight >> 1);

                // The offset is taken fresh each frame, so pointer moves made between frames are
                // kept.
                pointerOffsetX = Pointer.x - scrollX;
                pointerOffsetY = Pointer.y - scrollY;

                if (targetX < 0) targetX = 0;
                if (targetX > TileMap.pixelWidth - Config.viewWidth) targetX = TileMap.pixelWidth - Config.viewWidth;
                if (targetY < 0) targetY = 0;
                if (targetY > TileMap.pixelHeight - Config.viewHeight) targetY = TileMap.pixelHeight - Config.viewHeight;

                stepToward();

                Pointer.x = scrollX + pointerOffsetX;
                Pointer.y = scrollY + pointerOffsetY;
                break;
        }

        // Shake overlay
        if (shaking) {
            // On the frame where shakeStep reaches shakeLength the shake switches off, but that
            // frame's offset below is still applied.
            if (shakeStep >= shakeLength) {
                shaking = false;
                shakeStep = 0;
                shakeLength = 0;
            }

            // Odd steps push positive and even steps negative, by 2 plus Geometry.random of the
            // amplitude. The offset is added straight onto scroll and then clamped.
            int sx = (Geometry.random(shakeAmpX) + 2) * (shakeStep % 2 == 1 ? 1 : -1);
            int sy = (Geometry.random(shakeAmpY) + 2) * (shakeStep % 2 == 1 ? 1 : -1);

            scrollX += sx;
            scrollY += sy;

            if (scrollX < 0) scrollX = 0;
            if (scrollX > TileMap.pixelWidth - Config.viewWidth) scrollX = TileMap.pixelWidth - Config.viewWidth;
            if (scrollY < 0) scrollY = 0;
            if (scrollY > TileMap.pixelHeight - Config.viewHeight) scrollY = TileMap.pixelHeight - Config.viewHeight;

            shakeStep++;
        }
    }

    /**
     * Move scroll toward (targetX, targetY) by one step of {@link #speed}.
     * Uses 6-bit fixed-point interpolation.
     */
    private static boolean stepToward() {
        int dx = targetX - scrollX;
        int dy = targetY - scrollY;
        int adx = Math.abs(dx);
        int ady = Math.abs(dy);
        int dist;

        // A Manhattan distance of 4 or less snaps to the target and returns false, meaning no
        // further motion. Within one speed step it also snaps, but returns true.
        if ((dist = adx + ady) <= 4) {
            scrollX = targetX;
            scrollY = targetY;
            return false;
        }

        if (dist <= speed) {
            scrollX = targetX;
            scrollY = targetY;
            return true;
        }

        // The larger axis moves speed pixels and the other moves in proportion, in 1/64 units
        // before the shift drops the fraction. For example, from (0, 0) toward (200, 50) at speed
        // 12, x gains (200 * 12 << 6) / 200 >> 6 = 12, and y gains 38400 / 200 = 192, shifted to
        // 3.
        int major = adx > ady ? adx : ady;
        scrollX = ((scrollX << 6) + (dx * speed << 6) / major) >> 6;
        scrollY = ((scrollY << 6) + (dy * speed << 6) / major) >> 6;
        return true;
    }
}

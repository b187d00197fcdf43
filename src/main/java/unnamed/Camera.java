/*
 * Keeps a scrolling view position in fixed point with 8 fractional bits. snapTo moves the view at
 * once. scrollTo and scrollToWithSpeed only set a clamped target and enter state 1, and each
 * update then eases the view toward that target until it arrives. All three clamp the top-left
 * corner of a 240 by 322 area, either to the Effects map size or to Player's camera bounds.
 */
package unnamed;

public final class Camera
{
    public static int tileX, tileY;
    // fixed-point positions with 8 fractional bits
    public static int viewX, viewY;
    public static int state;

    /**
     * Eased destination, in the same fixed-point form as viewX and viewY; update reads it only in
     * state 1.
     */
    private static int targetX, targetY;
    /**
     * Each eased update divides the remaining gap by easeBase plus easeSteps.
     */
    private static int easeBase = 1;
    private static int easeSteps = 4;
    private static boolean shaking = false;

    public static void setShaking(boolean shaking)
    {
        Camera.shaking = shaking;
    }

    public static void update()
    {
     // Visible objects are recomputed only when the whole-unit position has moved more than 120
     // from Player's last scan point.
     if (Geometry.distance(tileX - Player.scanX, tileY - Player.scanY) > 120)
            Player.computeVisibleObjects();

        switch (state)
        {
                case 1:
                    // Halving before use gives divisors 3, 2, then 1 when easeBase is 1, so the
                    // view covers a third, then half, then all of the gap; a larger easeBase slows
                    // this.
                    easeSteps >>= 1;

                    viewX += (targetX - viewX) / (easeBase + easeSteps);
                    viewY += (targetY - viewY) / (easeBase + easeSteps);

                    // Within 1280, which is five whole units, the view lands exactly on the target
                    // and easing ends.
                    if (Geometry.distance(targetX - viewX, targetY - viewY) <= 1280)
                    {
                        viewX = targetX;
                        viewY = targetY;

                        setMode(0);
                    }
                    break;
        }

        if (shaking)
        {
            // Whole-unit jitter is shifted into fixed point and added on top of the current view
            // each time update runs while shaking.
            viewX += Geometry.randomRange(-2, 2) << 8;
            viewY += Geometry.randomRange(-2, 2) << 8;
        }

        tileX = viewX >> 8;
        tileY = viewY >> 8;
    }

    public static int getWorldX()
    {
        // 30720 is 120 whole units, half the 240-wide area, so this reports the centre; 41216 is
        // 161, half of 322.
        return viewX + 30720;
    }
     

    public static int getWorldY()
    {
        return viewY + 41216;
    }

    public static void snapTo(int worldX, int worldY)
    {
        int left = worldX - 30720;
        int top = worldY - 41216;

        if (left < 0)
        {
            left = 0;
        }

        // Map size is in whole units, so the corner is shifted down before comparing.
        if ((left >> 8) + 240 > Effects.mapPixelW)
        {
            left = ( Effects.mapPixelW - 240) << 8;
        }

        if (top < 0)
        {
            top = 0;
        }

        if ((top >> 8) + 322 > Effects.mapPixelH)
        {
            top = ( Effects.mapPixelH - 322) << 8;
        }

        // A cameraMaxX of -1 means no camera bounds. When a bound range is narrower than the view,
        // the minimum wins for X and the maximum wins for Y.
        if (Player.cameraMaxX != -1)
        {
            if ((left >> 8) + 240 > Player.cameraMaxX)
            {
                left = ( Player.cameraMaxX - 240) << 8;
            }

            if (left >> 8 < Player.cameraMinX)
            {
                left = Player.cameraMinX << 8;
            }

            if (top >> 8 < Player.cameraMinY)
            {
                top = Player.cameraMinY << 8;
            }

            if ((top >> 8) + 322 > Player.cameraMaxY)
            {
                top = ( Player.cameraMaxY - 322) << 8;
            }
        }

        viewX = left;
        viewY = top;
        // The target is set equal to the view, so nothing is left to ease.
        targetX = viewX;
        targetY = viewY;
        tileX = viewX >> 8;
        tileY = viewY >> 8;
        setMode(0);
    }

    public static void scrollTo(int worldX, int worldY)
    {
        int y = worldY - 41216;
        int x = worldX - 30720;
        int maxX =  Effects.mapPixelW;
        int minX = 0;
        int minY = 0;
        int maxY =  Effects.mapPixelH;

        if (Player.cameraMaxX != -1)
        {
            maxX = Player.cameraMaxX;
            minX = Player.cameraMinX;
            minY = Player.cameraMinY;
            maxY = Player.cameraMaxY;
        }

        // Camera bounds replace the map limits outright here, and only one side is applied per
        // axis.
        if (x >> 8 >= minX && (x >> 8) + 240 <= maxX)
        {
            targetX = x;
        }
        else if (x >> 8 < minX)
        {
            targetX = minX << 8;
        }
        else
        {
            targetX = ((maxX - 240) << 8);
        }

        if (y >> 8 >= minY && (y >> 8) + 322 <= maxY)
        {
            targetY = y;
        }
        else if (y >> 8 < minY)
        {
            targetY = (minY << 8);
        }
        else
        {
            targetY = ((maxY - 322) << 8);
        }

        setMode(1);
    }

    public static void scrollToWithSpeed(int worldX, int worldY, int speed)
    {
        // Ending state 1 first resets easeBase now, so the speed assigned next survives the
        // setMode(1) inside scrollTo.
        setMode(0);

        easeBase = speed;

        scrollTo(worldX, worldY);
    }

    private static void setMode(int mode)
    {
        if (state == 1)
            easeBase = 1;

        state = mode;

        // Each new scroll restarts easing from its first halving step.
        if (mode == 1)
            easeSteps = 4;
    }
}

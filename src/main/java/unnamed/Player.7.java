package unnamed;

/**
 * Holds the game's shared state in static fields; paint draws the screen chosen by menuIndex on a
 * 240 by 322 pixel area.
 */
public final class Player implements ViewListener, Tickable, Drawable
{
  public static byte mode;
  public static byte gameMode;
  public static Walker player;
  public static Entity[] entities;
  public static byte[] enemyOrder;
  public static int score;
  public static Patroller[] tiles;
  private static ObjectState[] levelB;
  public static Monster[] checkpoints;
  public static int entityCount2;
  public static int exit;
  public static int activeSensors;
  public static int state;
  private static int[] cellInfo = new int[1153];
  private static int[] buffer100 = new int[100];
  private static int[] pendingKeys = new int[50];
  private static int[] buffer4a = new int[4];
  private static int[] buffer4b = new int[4];
  public static boolean paused;
  /**
   * -1 means no target; drawing only happens for values of 0 and above.
   */
  public static int targetEntity = -1;
  public static boolean gameOver;
  private static Patroller activeTile;
  public static Entity activeSprite;
  private static boolean scopeOpen;
  private static int scopeStep;
  private static boolean scopeOpening;
  /**
   * The four steps of the scope animation, indexed by scopeStep.
   */
  private static int[][] scopePositions = {{150, 161}, {180, 201}, {210, 241}, {240, 281}};
  private static int chargeLevel = 0;
  private static int countC = 0;
  private static int selectedOption = 0;
  private static int menuIndex;
  private static boolean abortFlag;
  public static PacketBuffer audioMixer;
  public static Object[] assetTable;
  /**
   * Log.loadText's result is always stored back here, since it may return a different buffer.
   */
  public static ByteText hudText = new ByteText("");
  private static ByteText labelBuffer = new ByteText("");
  /**
   * Shared scratch text. Every use clears it first, so a message must be drawn before the next
   * clear.
   */
  public static ByteText messageBuffer = new ByteText(64);
  /**
   * Replaced by each Log.wrap call; element 0 then holds the line count.
   */
  public static short[] palette = new short[128];
  private static short[] auxShorts = new short[50];
  public static int itemCount;
  private static int tick;
  public static int[][] levelData;
  public static int currentLevel;
  private static long frameStamp;
  private static int[] palette2 = new int[240];
  private static boolean paused2 = false;
  private static int fadeStep;
  private static int warningTimer = 0;
  /**
   * By use: [1] weapon type, [2] number shown, [3] ammo count, [4] blink flag bits, [5] blink
   * counter.
   */
  public static short[] hudValues = new short[6];
  public static boolean doneFlag;
  private static Popup popup;
  private static ByteText[] labels = new ByteText[2];
  private static MenuScreen menu;
  private static int loginState;
  private static int loadPhase;
  private static int pageIndex;
  private static boolean introHidden;
  private static byte popupKind;
  private static short popupX;
  private static short popupY;
  private static int rangeX;
  private static short lastSprite;
  static NavGrid[] layers;
  public static boolean hudHidden;
  private static int[] sensorXY;
  private static int cursorX;
  private static int cursorY;
  private static int[] boundsXY;
  private static byte[] dataBytes;
  private static int hitCount2;
  private static int[] markers;
  private static int hitCount;
  private static int sensorsFound;
  private static ImageHolder cachedImage;
  private static boolean overlayActive;
  public static boolean[] checkedFlags = null;
  private static boolean[] drawnMask = null;
  public static boolean[] changed = null;
  public static int[] counts = null;
  private static int messageIndex;
  private static long messageStart;
  public static int flagCount;
  private static int scrollOffset = 0;
  private static ImageHolder offscreenImage = null;
  public static int weaponFrame = 0;
  public static boolean fireGlow = false;
  private static boolean darkMode = false;
  // line offsets of the direction arrow drawn next to the player
  private static int[] iconDx1 = {-53, 16, 78, 90, 53, -15, -78, -90};
  /**
   * All four tables need eight entries, indexed by player.direction. Lines from (x + dx1, y + dy1)
   * and (x + dx2, y + dy2) to the player form the arrow.
   */
  private static int[] iconDx2 = {54, 90, 78, 16, -54, -90, -79, -16};
  private static int[] iconDy1 = {-77, -91, -55, 15, 78, 90, 53, -16};
  private static int[] iconDy2 = {-77, -16, 52, 90, 78, 16, -54, -90};

    /**
     * Draws one frame. Any exception is swallowed and the rest of that frame is skipped, but the
     * off-screen copy at the end still runs.
     */
    public final void paint(Painter painter) {
        // Keeps the real painter, because painter may be switched to the off-screen image below.
        Painter screen = painter;
        // while playing, the frame is drawn into an off-screen image first
        if (gameMode == 3 && offscreenImage != null) {
            painter = offscreenImage.getGraphics();
        }
        try {
            drawScene(painter);
            Log.attach(painter);
            NavGrid.bind(painter);
            switch (menuIndex) {
                case 0:
                    hudText = Log.loadText(9, hudText);
                    NavGrid.pushClip(false);
                    if (layers[13] != null) {
                        layers[13].draw(2, 0, 0, 0);
                    }
                    NavGrid.popClip();
                    drawLoadingBar(painter, loginState);
                    break;

                case 1:
                    // gameOver acts as a per-frame flag in this case and is cleared on entry and
                    // on exit.
                    gameOver = false;
                    // break scene leaves the remaining overlay steps but still reaches the reset
                    // of gameOver below.
                    scene: {
                        if (mode == 9) {
                            NavGrid.pushClip(false);
                            drawBackdrop(painter);
                            menu.drawList(painter, 99, false);
                            finishOverlay();
                            NavGrid.popClip();
                        } else if (mode == 11) {
                            NavGrid.pushClip(false);
                            drawBackdrop(painter);
                            int y = 99;
                            // The first scrollOffset * 4 qualifying entries only raise count to
                            // zero and are not drawn, and at most four are drawn. With
                            // scrollOffset 1, entries one to four are passed over, five to eight
                            // drawn, and the ninth ends the loop.
                            int count = -(scrollOffset << 2);
                            Log.setFont(assetTable[0]);
                            Log.setFont(assetTable[0]);
                            for (int i = 0; i < flagCount; i++) {
                                // This reads as changed, or checked and not yet drawn. changed,
                                // drawnMask and checkedFlags need at least flagCount entries.
                                if (changed[i] || !drawnMask[i] && checkedFlags[i]) {
                                    if (++count > 4) {
                                        break;
                                    }
                                    if (count > 0) {
                                        hudText = Log.loadText(counts[i], hudText);
                                        messageBuffer.clear();
                                        messageBuffer.append(hudText);
                                        // Entries from 20 up stand for levelData[i - 20] and add
                                        // that level's title in quotes.
                                        if (i >= 20) {
                                            if (!Geometry.hasFlag(levelData[i - 20][6], 8) || i == 23 || i == 25) {
                                                // A hidden entry hands back the slot it took above,
                                                // so it does not count toward the four.
                                                count--;
                                                continue;
                                            }
                                            // Entry 24 appears only after 23 is checked, and 26
                                            // only after 25. An entry passed over here keeps the
                                            // slot it took.
                                            if (i == 24 && !checkedFlags[23] || i == 26 && !checkedFlags[25]) {
                                                continue;
                                            }
                                            messageBuffer.appendString("\"");
                                            hudText = Log.loadText(levelData[i - 20][4], hudText);
                                            messageBuffer.append(hudText);
                                            messageBuffer.appendString("\"");
                                        }
                                        layers[10].draw(9, 118, y, 0);
                                        // wrap fills palette for a width of 180. Element 0 is read
                                        // as the line count, and lines start at index 1.
                                        palette = Log.wrap(messageBuffer, palette, 180, (short) 124);
                                        Log.drawLines(messageBuffer, palette, 1, palette[0], 50, y + 21 - 4, 6);
                                        // Each entry takes 43 pixels; contentHeight follows the
                                        // bottom of the last one drawn.
                                        y += 43;
                                        MenuScreen.contentHeight = y;
                                    }
                                }
                            }
                            finishOverlay();
                            NavGrid.popClip();
                        } else {
                            painter.setClip(0, 0, 240, 322);
                            Effects.drawViewWrapped(painter);
                            NavGrid.bind(painter);
                            Log.setFont(assetTable[0]);
                            switch (gameMode) {
                                case 2:
                                    NavGrid.clipVertical(true);
                                    drawWorld(painter);
                                    if (mode == 12) {
                                        // Mode 12 draws the fade over the world and skips the HUD
                                        // and all overlays.
                                        fillTranslucent(painter, -16777216 - fadeStep * 301989888, 0, 0, 240, 322);
                                        break scene;
                                    }
                                    // Flag 16 of the level's element 6 hides this whole HUD block.
                                    // Flag 4 hides the target bar, and flag 2 hides the weapon
                                    // information.
                                    if (!Geometry.hasFlag(levelData[currentLevel][6], 16)) {
                                        Painter g0 = painter;
                                        NavGrid.pushClip(false);
                                        layers[5].draw(24, 120, 161, 3);
                                        NavGrid.popClip();
                                        int angle = Geometry.valueBetween(567790, 567990);
                                        messageBuffer.clear();
                                        messageBuffer.appendString("ANG:");
                                        messageBuffer.appendInt(angle);
                                        Log.drawText(messageBuffer, 240, 0, 24);
                                        messageBuffer.clear();
                                        messageBuffer.appendString("GBU-28 : ");
                                        messageBuffer.appendInt(hitCount2 - hitCount - 1);
                                        int lineH = Log.lineHeight();
                                        int width = Log.textWidth(messageBuffer);
                                        int y = 298 - lineH;
                                        if (!hudHidden) {
                                            fillTranslucent(g0, -864585865, 2, y, width + 4, lineH + 4);
                                            Log.drawText(messageBuffer, 4 + width / 2, y + 2, 17);
                                            if (dataBytes != null) {
                                                messageBuffer.clear();
                                                hudText = Log.loadText(61, hudText);
                                                messageBuffer.append(hudText).appendString(" : ");
                                                messageBuffer.appendInt(dataBytes.length - sensorsFound);
                                                lineH = Log.lineHeight();
                                                int width2 = Log.textWidth(messageBuffer);
                                                int x2 = 234 - width2;
                                                int y2 = 298 - lineH;
                                                fillTranslucent(g0, -864585865, x2, y2, width2 + 4, lineH + 4);
                                                Log.drawText(messageBuffer, x2 + 2 + width2 / 2, y2 + 2, 17);
                                            }
                                        }
                                        // cursor coordinates and labels on the left side
                                        int row = 322 - (lineH << 2) - 6 >> 1;
                                        messageBuffer.clear();
                                        messageBuffer.appendInt(Camera.coordBase + cursorX);
                                        Log.drawText(messageBuffer, 0, row, 20);
                                        row += lineH + 2;
                                        messageBuffer.clear();
                                        messageBuffer.appendInt(Camera.coordBase + cursorY);
                                        Log.drawText(messageBuffer, 0, row, 20);
                                        row += lineH + 2;
                                        Log.drawText(labels[0], 0, row, 20);
                                        Log.drawText(labels[1], 0, row + (lineH + 2), 20);
                                        // letter column on the right side
                                        row = 322 - lineH * 9 - 10 - 54 >> 1;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("N");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        row += lineH + 2;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("T");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        row += lineH + 18;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("S");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        row += lineH + 2;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("F");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        row += lineH + 18;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("O");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        row += lineH + 2;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("Z");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        row += lineH + 18;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("T");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        row += lineH + 2;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("G");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        row += lineH + 2;
                                        messageBuffer.clear();
                                        messageBuffer.appendString("T");
                                        Log.drawText(messageBuffer, 240, row, 24);
                                        drawHudFrame(g0);
                                    }
                                    drawEffects(painter);
                                    finishOverlay();
                                    if (!hudHidden) {
                                        NavGrid.pushClip(false);
                                        layers[5].draw(25, cursorX >> 8, cursorY >> 8, 0);
                                        if (!Geometry.hasFlag(levelData[currentLevel][6], 16) && dataBytes != null
                                                && boundsXY != null) {
                                            // boundsXY holds x,y pairs, one per dataBytes entry.
                                            // boundsXY is in fixed point, while sensorXY is in
                                            // world pixels and only needs the camera offset.
                                            for (int i = 0; i < boundsXY.length >> 1; i++) {
                                                if (dataBytes[i] == 1) {
                                                    layers[5].draw(0, boundsXY[i << 1] >> 8, boundsXY[(i << 1) + 1] >> 8, 0);
                                                } else if (dataBytes[i] == 2) {
                                                    // Within 20 pixels of the cursor, the sensor uses
                                                    // frame 23 instead of 22.
                                                    if (Geometry.distance((cursorX >> 8) - (sensorXY[i << 1] - Camera.x),
                                                            (cursorY >> 8) - (sensorXY[(i << 1) + 1] - Camera.y)) > 20) {
                                                        layers[5].draw(22, sensorXY[i << 1] - Camera.x, sensorXY[(i << 1) + 1] - Camera.y, 0);
                                                    } else {
                                                        layers[5].draw(23, sensorXY[i << 1] - Camera.x, sensorXY[(i << 1) + 1] - Camera.y, 0);
                                                    }
                                                } else if (dataBytes[i] == 3) {
                                                    layers[5].draw(1, sensorXY[i << 1] - Camera.x, sensorXY[(i << 1) + 1] - Camera.y, 0);
                                                }
                                            }
                                        }
                                        NavGrid.popClip();
                                    }
                                    break;

                                case 3:
                                    NavGrid.clipVertical(true);
                                    drawWorld(painter);
                                    if (!gameOver) {
                                        NavGrid.pushClip(false);
                                        drawEffects(painter);
                                        finishOverlay();
                                        Painter g0 = painter;
                                        if (abortFlag) {
                                            // This is a second clip level; both are popped at the
                                            // end of the block.
                                            NavGrid.pushClip(false);
                                            if (paused && targetEntity >= 0) {
                                                Object previousFont = Log.getFont();
                                                Log.setFont(assetTable[4]);
                                                describeEntity(targetEntity, messageBuffer);
                                                Log.drawText(messageBuffer, 120, 0, 1);
                                                Log.setFont(previousFont);
                                            }
                                            if (!Geometry.hasFlag(levelData[currentLevel][6], 4)) {
                                                // health bar of the active target
                                                layers[10].measure(42, 0, 0, 0);
                                                layers[10].draw(42, 240 - NavGrid.viewport[2], -NavGrid.viewport[1], 0);
                                                int barWidth = NavGrid.viewport[2] - NavGrid.viewport[0];
                                                int barY = NavGrid.viewport[3] - NavGrid.viewport[1];
                                                // barWidth 60, hp 30 and maxHp 120 give 15 filled
                                                // pixels, starting at the bar's left end against the
                                                // right screen edge. A null activeTile or a zero
                                                // maxHp throws here and ends the frame through the
                                                // catch.
                                                int filled = barWidth * activeTile.hp / activeTile.maxHp;
                                                if (((ObjectState) activeTile).state != 6) {
                                                    g0.setColor(1175057);
                                                    g0.fillRect(240 - barWidth, barY, filled, 10);
                                                }
                                            }
                                            layers[10].measure(41, 0, 0, 0);
                                            layers[10].draw(41, 0 - NavGrid.viewport[0], 249, 0);
                                            drawHudFrame(g0);
                                            NavGrid.popClip();
                                        }
                                        NavGrid.popClip();
                                    }
                                    break;

                                default:
                                    // The arrow is drawn only for kind 2, state other than 8,
                                    // active and visible, and only in mode 0.
                                    if (player.kind() == 2 && ((ObjectState) player).state != 8
                                            && !((Walker) player).inactive && !player.hidden) {
                                        Painter g0 = painter;
                                        if (mode == 0) {
                                            int x = (((ObjectState) player).screenX >> 8) - Camera.x;
                                            int y = (((ObjectState) player).screenY >> 8) - Camera.y;
                                            layers[10].draw(Walker.directionFrames[player.direction], x, y, 0);
                                            g0.setColor(10027008);
                                            g0.drawLine(x + iconDx1[player.direction], y + iconDy1[player.direction], x, y);
                                            g0.drawLine(x + iconDx2[player.direction], y + iconDy2[player.direction], x, y);
                                        }
                                    }
                                    for (int i = 0; i < entityCount2; i++) {
                                        // enemyOrder sets the drawing order. Since its entries are
                                        // bytes, they can only address entities 0 to 127.
                                        Entity entity = entities[enemyOrder[i]];
                                        Painter g0 = painter;
                                        if (((ObjectState) entity).state == 13) {
                                            entity.sprite.draw(g0, entity.posX >> 8, entity.posY >> 8);
                                            entity.sprite.drawFrame(g0, 28, entity.posX >> 8, entity.posY >> 8);
                                        } else if (entity.target != null && entity.target.isAlive()) {
                                            entity.sprite.draw(g0, entity.posX >> 8, entity.posY >> 8);
                                            // damage level from current against maximum hit points
                                            if (((ObjectState) entity.target).params[1] < ((ObjectState) entity.target).params[2] / 3) {
                                                entity.sprite.drawFrame(g0, 29, entity.posX >> 8, entity.posY >> 8);
                                            } else if (((ObjectState) entity.target).params[1] < 2 * ((ObjectState) entity.target).params[2] / 3) {
                                                entity.sprite.drawFrame(g0, 30, entity.posX >> 8, entity.posY >> 8);
                                            } else {
                                                entity.sprite.drawFrame(g0, 31, entity.posX >> 8, entity.posY >> 8);
                                            }
                                        }
                                    }
                                    // The world is drawn only when the player has a target. Layer
                                    // 1 puts the target beneath the world; any other layer puts it
                                    // on top.
                                    if (player.target != null) {
                                        if (player.target.layer == 1) {
                                            player.target.draw(painter);
                                            drawWorld(painter);
                                        } else {
                                            drawWorld(painter);
                                            player.target.draw(painter);
                                        }
                                    }
                                    // True only in mode 0, or mode 4 with popupKind 7, and only
                                    // while abortFlag is set; the second test rules out mode 1.
                                    if ((mode == 0 || mode == 4 && popupKind == 7 || mode == 1) && mode != 1 && abortFlag) {
                                        // measure must run before NavGrid.viewport is read,
                                        // because it leaves that frame's extents there and every
                                        // position that follows uses them.
                                        layers[7].measure(29, 0, 0, 0);
                                        int weaponY = 304 - NavGrid.viewport[3];
                                        if (((ObjectState) player).state != 13) {
                                            if (player.target.layer != 1) {
                                                switch (weaponFrame) {
                                                    case 0:
                                                        layers[7].draw(29, 20, weaponY, 0);
                                                        break;
                                                    case 1:
                                                        layers[7].draw(30, 20, weaponY, 0);
                                                        break;
                                                    case 2:
                                                        layers[7].draw(31, 20, weaponY, 0);
                                                        break;
                                                    case 3:
                                                        layers[7].draw(32, 20, weaponY, 0);
                                                        break;
                                                    case 4:
                                                        layers[7].draw(33, 20, weaponY, 0);
                                                        break;
                                                    case 5:
                                                        layers[7].draw(34, 20, weaponY, 0);
                                                        break;
                                                    case 6:
                                                        layers[7].draw(35, 20, weaponY, 0);
                                                        break;
                                                    case 7:
                                                        layers[7].draw(36, 20, weaponY, 0);
                                                        break;
                                                    case 8:
                                                        layers[7].draw(37, 20, weaponY, 0);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                            }
                                            layers[7].measure(25, 0, 0, 0);
                                            int buttonX = 235 - NavGrid.viewport[2];
                                            int buttonY = 313 - NavGrid.viewport[3];
                                            if (((ObjectState) player).state != 8) {
                                                if (fireGlow) {
                                                    layers[7].draw(26, buttonX, buttonY, 0);
                                                } else {
                                                    layers[7].draw(25, buttonX, buttonY, 0);
                                                }
                                            }
                                            int upperButtonY = buttonY - 5 - NavGrid.viewport[3];
                                            if (darkMode) {
                                                layers[7].draw(28, buttonX, upperButtonY, 0);
                                            } else {
                                                layers[7].draw(27, buttonX, upperButtonY, 0);
                                            }
                                        }
                                        layers[7].measure(0, 0, 0, 0);
                                        int iconHeight = NavGrid.viewport[3];
                                        short weaponType;
                                        int offsetY;
                                        boolean showIcon;
                                        if (((ObjectState) player).state == 8) {
                                            weaponType = -1;
                                            offsetY = iconHeight;
                                            showIcon = true;
                                        } else if (!((Walker) player).inactive && !player.hidden && ((ObjectState) player).state != 13
                                                && !Geometry.hasFlag(levelData[currentLevel][6], 2)) {
                                            weaponType = hudValues[1];
                                            offsetY = iconHeight;
                                            // With doneFlag set the icon blinks; it is hidden
                                            // whenever bit 1 of frameStamp is clear.
                                            showIcon = !(doneFlag && (frameStamp & 2L) == 0L);
                                        } else {
                                            weaponType = -3;
                                            offsetY = iconHeight;
                                            showIcon = true;
                                        }
                                        int iconFrame = 0;
                                        int ammoFrame = -1;
                                        int barCount = 0;
                                        // -3 and -1 come from the branches above. Other
                                        // hudValues[1] values outside 0 to 3 leave frame 0, no
                                        // bars and no ammo.
                                        switch (weaponType) {
                                            case -3:
                                                iconFrame = 39;
                                                break;
                                            case -2:
                                                iconFrame = 17;
                                                break;
                                            case -1:
                                                iconFrame = 17;
                                                break;
                                            case 0:
                                                barCount = 20;
                                                iconFrame = 3;
                                                ammoFrame = 2;
                                                break;
                                            case 1:
                                                barCount = 10;
                                                iconFrame = 10;
                                                ammoFrame = 2;
                                                break;
                                            case 2:
                                                barCount = 6;
                                                iconFrame = 12;
                                                ammoFrame = 14;
                                                break;
                                            case 3:
                                                barCount = 2;
                                                iconFrame = 11;
                                                ammoFrame = 15;
                                                break;
                                            default:
                                                break;
                                        }
                                        int baseY = hudBaseY();
                                        layers[7].measure(8, 0, 0, 0);
                                        int cellH = NavGrid.viewport[3];
                                        int cellW = NavGrid.viewport[2];
                                        for (int n = 1; n <= barCount; n++) {
                                            // Bars stack upward from baseY, one cell height apart,
                                            // lifted by offsetY.
                                            layers[7].draw(8, 235 - cellW, baseY - n * cellH - offsetY, 0);
                                        }
                                        if (ammoFrame > 0) {
                                            layers[7].measure(9, 0, 0, 0);
                                            layers[7].draw(9, 235 - cellW, baseY - barCount * cellH - NavGrid.viewport[3] - offsetY, 0);
                                            layers[7].draw(9, 235 - cellW + NavGrid.viewport[2], baseY + NavGrid.viewport[3] - offsetY, 3);
                                            boolean ammoVisible = true;
                                            // Bit 0x40 of hudValues[4] blinks the ammo, hiding it
                                            // for 7 of every 14 counts of hudValues[5].
                                            if ((hudValues[4] & 0x40) != 0) {
                                                if (hudValues[5] % 14 < 7) {
                                                    ammoVisible = false;
                                                }
                                                // The test compares before decrementing, so the
                                                // flags clear on the frame the counter goes from 0
                                                // to -1. The counter also falls at 536, so with bit
                                                // 0x40 set it drops by two per frame.
                                                if (hudValues[5]-- == 0) {
                                                    hudValues[4] = 0;
                                                }
                                            }
                                            if (ammoVisible) {
                                                int ammoBaseY = hudBaseY();
                                                layers[7].measure(ammoFrame, 0, 0, 0);
                                                // This centres the ammo frame in its cell. cellW 20
                                                // and a frame 10 wide give 20 + 5 - 5 = 20, so x =
                                                // 220, inside the cell from 215 to 235.
                                                int ammoInset = cellW + 5 - (cellW - NavGrid.viewport[2] >> 1);
                                                // Frame 15 is drawn once, whatever count
                                                // hudValues[3] holds.
                                                if (ammoFrame != 15) {
                                                    for (int n = 1; n <= hudValues[3]; n++) {
                                                        layers[7].draw(ammoFrame, 240 - ammoInset, ammoBaseY - n * NavGrid.viewport[3] - offsetY, 0);
                                                    }
                                                } else {
                                                    layers[7].draw(ammoFrame, 240 - ammoInset, ammoBaseY - NavGrid.viewport[3] - offsetY, 0);
                                                }
                                            }
                                        }
                                        layers[7].measure(iconFrame, 0, 0, 0);
                                        if (showIcon) {
                                            int iconX = 235 - (NavGrid.viewport[2] - NavGrid.viewport[0]);
                                            int iconY = 322 - (offsetY << 1);
                                            if (weaponType == 3) {
                                                iconX -= 5;
                                            }
                                            layers[7].draw(iconFrame, iconX, iconY, 0);
                                        }
                                        if (hudValues[1] != 1 && ((ObjectState) player).state != 8 && ((ObjectState) player).state != 13
                                                && !((Walker) player).inactive && !player.hidden
                                                && !Geometry.hasFlag(levelData[currentLevel][6], 2)) {
                                            Log.setFont(assetTable[0]);
                                            layers[7].measure(8, 0, 0, 0);
                                            messageBuffer.clear();
                                            messageBuffer.appendInt(hudValues[2]);
                                            Log.drawText(messageBuffer, 235 - (NavGrid.viewport[2] >> 1), hudBaseY(), 17);
                                        } else {
                                            layers[7].measure(8, 0, 0, 0);
                                            layers[5].draw(21, 235 - (NavGrid.viewport[2] >> 1), hudBaseY(), 17);
                                        }
                                        boolean weaponsVisible = true;
                                        if (hudValues[4] != 0) {
                                            if (hudValues[5] % 14 < 7) {
                                                weaponsVisible = false;
                                            }
                                            // A carrier in state 0 restarts the count at 28, which
                                            // is two full blink cycles, instead of ending the
                                            // blink.
                                            if (hudValues[5]-- == 0) {
                                                if (player.carrier != null && ((ObjectState) player.carrier).state == 0) {
                                                    hudValues[5] = 28;
                                                } else {
                                                    hudValues[4] = 0;
                                                }
                                            }
                                        }
                                        if (!Geometry.hasFlag(levelData[currentLevel][6], 2)) {
                                            if (player.carrier != null && ((ObjectState) player.carrier).state == 0) {
                                                if (weaponsVisible) {
                                                    drawAmmoIcon(-1);
                                                }
                                            } else {
                                                for (int w = 0; w < player.weaponCount; w++) {
                                                    // The current weapon is left out of the row, except
                                                    // in state 8, where it is added after the loop.
                                                    if (w != player.currentWeapon) {
                                                        if (!weaponsVisible) {
                                                            // while blinking, only the flagged weapons are hidden
                                                            boolean show;
                                                            // Weapon types 0 to 3 map to bits 0x10, 8, 4 and 2
                                                            // of hudValues[4]; bit 0x40 belongs to the ammo
                                                            // blink above.
                                                            switch (((ObjectState) player.weapons[w]).params[0]) {
                                                                case 0:
                                                                    show = (hudValues[4] & 0x10) == 0;
                                                                    break;
                                                                case 1:
                                                                    show = (hudValues[4] & 8) == 0;
                                                                    break;
                                                                case 2:
                                                                    show = (hudValues[4] & 4) == 0;
                                                                    break;
                                                                case 3:
                                                                    show = (hudValues[4] & 2) == 0;
                                                                    break;
                                                                default:
                                                                    show = true;
                                                                    break;
                                                            }
                                                            if (!show) {
                                                                continue;
                                                            }
                                                        }
                                                        drawAmmoIcon(((ObjectState) player.weapons[w]).params[0]);
                                                    }
                                                }
                                                if (((ObjectState) player).state == 8) {
                                                    drawAmmoIcon(((ObjectState) player.weapons[player.currentWeapon]).params[0]);
                                                }
                                            }
                                        }
                                    }
                                    drawEffects(painter);
                                    // Unlike the weapon HUD test above, mode 1 passes here.
                                    if ((mode == 0 || mode == 4 && popupKind == 7 || mode == 1) && paused && targetEntity >= 0) {
                                        Object previousFont = Log.getFont();
                                        Log.setFont(assetTable[4]);
                                        describeEntity(targetEntity, messageBuffer);
                                        Log.drawText(messageBuffer, 120, 0, 1);
                                        Log.setFont(previousFont);
                                    }
                                    finishOverlay();
                                    break;
                            }
                            if (mode == 2) {
                                fillTranslucent(painter, -1439485133, 0, 0, 240, 322);
                                hudText = Log.loadText(8, hudText);
                                Log.setFont(assetTable[9]);
                                Log.drawText(hudText, 120, 161, 3);
                                finishOverlay();
                            } else if (mode == 10) {
                                fillTranslucent(painter, -1439485133, 0, 0, 240, 322);
                                hudText = Log.loadText(216, hudText);
                                Log.setFont(assetTable[9]);
                                Log.drawText(hudText, 120, 161, 3);
                                NavGrid.pushClip(false);
                                popup.drawFramed(painter, 120, 130);
                                NavGrid.popClip();
                                finishOverlay();
                            } else {
                                if (!gameOver && gameMode == 3) {
                                    Painter g0 = painter;
                                    // scopeMoving can only be true while scopeOpen is false, so
                                    // the finished scope and the animation never draw in the same
                                    // frame. While it moves, scopeStep must be 0 to 3 to index
                                    // scopePositions.
                                    boolean scopeMoving = !scopeOpen && (scopeOpening && scopeStep < scopePositions.length
                                            || !scopeOpening && scopeStep >= 0);
                                    if (scopeOpen && !scopeMoving) {
                                        // Marks the scope as drawn for this frame; the popup tests
                                        // below depend on it. It is cleared again before case 1
                                        // ends.
                                        gameOver = true;
                                        // magnify the centre of the frame twice into the scope
                                        int[] pixels = new int[3840];
                                        // 3840 is exactly 64 by 60 pixels. The block starts at
                                        // (88, 130), so its centre (120, 160) sits next to the
                                        // screen centre.
                                        offscreenImage.readPixels(pixels, 64, 88, 130, 64, 60);
                                        ImageHolder zoomed;
                                        Painter zoomPainter = (zoomed = Log.createImage(128, 120)).getGraphics();
                                        int[] line = new int[128];
                                        for (int row = 0; row < 60; row++) {
                                            for (int col = 0; col < 64; col++) {
                                                // Each source pixel is written twice, widening the
                                                // row from 64 to 128. row << 6 is the row times the
                                                // source width of 64.
                                                line[col << 1] = pixels[col + (row << 6)];
                                                line[(col << 1) + 1] = pixels[col + (row << 6)];
                                            }
                                            // The widened row goes on two consecutive lines,
                                            // doubling the height from 60 to 120.
                                            zoomPainter.drawRGB(line, 128, 0, row << 1, 128, 1, true);
                                            zoomPainter.drawRGB(line, 128, 0, (row << 1) + 1, 128, 1, true);
                                        }
                                        // 56 + 64 = 120 and 101 + 60 = 161, so the 128 by 120 zoom
                                        // is centred on the screen.
                                        g0.drawImage(zoomed, 56, 101, 0);
                                        NavGrid.pushClip(false);
                                        g0.setClip(0, 0, 240, 322);
                                        layers[11].draw(0, 120, 161, 0);
                                        NavGrid.popClip();
                                        // markers on the scope edge pointing to distant targets
                                        if (activeSprite != null) {
                                            int dx = ((ObjectState) activeSprite).screenX - Camera.centerX();
                                            int dy = ((ObjectState) activeSprite).screenY - Camera.centerY();
                                            int dist;
                                            // Positions carry eight fraction bits, as the >> 8
                                            // shifts show, so 8320 is 32.5 pixels. Targets nearer
                                            // than that to the view centre get no edge marker.
                                            if ((dist = Geometry.distance(dx, dy)) > 8320) {
                                                NavGrid.pushClip(true);
                                                layers[11].measure(0, 0, 0, 0);
                                                NavGrid.popClip();
                                                // This parses as ((width / 2) + 20) << 8. A scope
                                                // frame 100 wide gives 70 pixels, or 17920 in fixed
                                                // point.
                                                int radius = (NavGrid.viewport[2] - NavGrid.viewport[0]) / 2 + 20 << 8;
                                                // The shift applies to the whole sum: the marker
                                                // lies radius away from the view centre in the
                                                // direction of (dx, dy), then is converted to
                                                // pixels.
                                                int mx = Camera.centerX() + dx * radius / dist >> 8;
                                                int my = Camera.centerY() + dy * radius / dist >> 8;
                                                g0.setColor(16711680);
                                                g0.plot(mx - Camera.x - 4, my - Camera.y - 4);
                                            }
                                        }
                                        if (activeTile != null) {
                                            int dx = ((ObjectState) activeTile).screenX - Camera.centerX();
                                            int dy = ((ObjectState) activeTile).screenY - Camera.centerY();
                                            int dist;
                                            if ((dist = Geometry.distance(dx, dy)) > 8320) {
                                                NavGrid.pushClip(true);
                                                layers[11].measure(0, 0, 0, 0);
                                                NavGrid.popClip();
                                                int radius = (NavGrid.viewport[2] - NavGrid.viewport[0]) / 2 + 20 << 8;
                                                int mx = Camera.centerX() + dx * radius / dist >> 8;
                                                int my = Camera.centerY() + dy * radius / dist >> 8;
                                                // Same placement as the marker above, in a different
                                                // colour for activeTile.
                                                g0.setColor(65280);
                                                g0.plot(mx - Camera.x - 4, my - Camera.y - 4);
                                            }
                                        }
                                        if (chargeLevel > 0) {
                                            // The integer steps run in this order. chargeLevel 25
                                            // gives 2500 / 25 = 100, times 50 is 5000, over 100 is
                                            // 50 pixels; chargeLevel 10 gives 20. The line grows
                                            // upward from y 241.
                                            int length = chargeLevel * 100 / 25 * 50 / 100;
                                            g0.setColor(65280);
                                            g0.drawLine(120, 241, 120, 241 - length);
                                        }
                                        NavGrid.popClip();
                                    } else if (scopeMoving) {
                                        NavGrid.pushClip(false);
                                        layers[11].draw(0, scopePositions[scopeStep][0], scopePositions[scopeStep][1], 0);
                                        NavGrid.popClip();
                                    }
                                }
                                // In gameMode 3 with the scope open, popups draw only after the
                                // scope has been drawn this frame.
                                if (mode == 3 && (gameMode != 3 || gameOver || !scopeOpen)) {
                                    drawPopupOverlay(painter);
                                }
                                if (mode == 4 && (gameMode != 3 || gameOver || !scopeOpen) && Camera.motion == 0) {
                                    NavGrid.pushClip(false);
                                    // The same hudValues[5] counter, counting up here, drives the
                                    // popup flash.
                                    if (!popup.isFlashing() || hudValues[5]++ % 14 < 7) {
                                        if (popupKind == 7) {
                                            popup.drawFramed(painter, popupX, popupY);
                                        } else {
                                            popup.drawPlain(painter, popupX, popupY);
                                        }
                                    }
                                    NavGrid.popClip();
                                    if (popup.isFlashing()) {
                                        drawPopupOverlay(painter);
                                    }
                                }
                                // -1 means no message.
                                if (messageIndex != -1) {
                                    // On level 6, messages from 20 up are dropped, and the
                                    // remaining overlays of this frame are skipped.
                                    if (currentLevel == 6 && messageIndex >= 20) {
                                        messageIndex = -1;
                                        break scene;
                                    }
                                    // -1 means the timer has not started, so the six seconds run
                                    // from the first frame the message is drawn. Both fields reset
                                    // together when it expires.
                                    if (messageStart == -1L) {
                                        messageStart = Clock.now();
                                    }
                                    // the message stays for six seconds
                                    if (Clock.now() < messageStart + 6000L) {
                                        NavGrid.pushClip(false);
                                        layers[10].draw(26, 118, 0, 0);
                                        NavGrid.popClip();
                                        hudText = Log.loadText(counts[messageIndex], hudText);
                                        messageBuffer.clear();
                                        messageBuffer.append(hudText);
                                        if (messageIndex >= 20) {
                                            messageBuffer.appendString("\"");
                                            hudText = Log.loadText(levelData[currentLevel][4], hudText);
                                            messageBuffer.append(hudText);
                                            messageBuffer.appendString("\"");
                                        }
                                        Log.setFont(assetTable[0]);
                                        palette = Log.wrap(messageBuffer, palette, 180, (short) 124);
                                        Log.drawLines(messageBuffer, palette, 1, palette[0], 146, 38, 3);
                                        hudText = Log.loadText(48, hudText);
                                        Log.setFont(assetTable[5]);
                                        // The label sits higher when the message wrapped to
                                        // exactly two lines.
                                        Log.drawText(hudText, 146, palette[0] == 2 ? 0 : 20, 17);
                                    } else {
                                        messageIndex = -1;
                                        messageStart = -1L;
                                    }
                                }
                                // The icon shows for 10 of every 15 warningTimer counts: 0 to 4
                                // hidden, 5 to 14 shown, 15 to 19 hidden again. The text below
                                // shows whenever the timer is above zero.
                                if (warningTimer / 5 % 3 > 0) {
                                    NavGrid.pushClip(false);
                                    layers[7].draw(56, 11, 14, 0);
                                    NavGrid.popClip();
                                }
                                if (warningTimer > 0) {
                                    Log.setFont(assetTable[5]);
                                    Log.drawText(hudText = Log.loadText(319, hudText), 23, 9, 6);
                                }
                                NavGrid.pushClip(false);
                                if (mode == 6 || mode == 7) {
                                    menu.drawOverlay(painter);
                                }
                                // drawScene runs a second time, above everything else, while
                                // overlayActive is set.
                                if (overlayActive) {
                                    drawScene(painter);
                                }
                                NavGrid.popClip();
                            }
                        }
                    }
                    gameOver = false;
                    break;

                case 2:
                    menu.draw(painter);
                    break;

                case 3:
                    if (audioMixer.isReady()) {
                        audioMixer.draw(painter);
                    }
                    break;

                case 4:
                    NavGrid.pushClip(false);
                    layers[13].draw(0, 0, 0, 0);
                    NavGrid.popClip();
                    fillTranslucent(painter, Integer.MIN_VALUE, 0, 0, 240, 322);
                    if (!introHidden && levelData != null && levelData[currentLevel] != null) {
                        Log.setFont(assetTable[4]);
                        if ((hudText = Log.loadText(levelData[currentLevel][4], hudText)) != null) {
                            // Titles 223 and 220 wrap to 210 pixels and move up one line when they
                            // take more than one.
                            if (levelData[currentLevel][4] != 223 && levelData[currentLevel][4] != 220) {
                                Log.drawText(hudText, 120, 40, 17);
                            } else {
                                palette = Log.wrap(hudText, palette, 210, (short) 124);
                                Log.drawLines(hudText, palette, 1, palette[0], 120, 40 - (palette[0] > 1 ? Log.lineHeight() : 0), 17);
                            }
                        }
                        Log.setFont(assetTable[0]);
                        if (labelBuffer != null) {
                            // nine lines per page
                            int lines = auxShorts[0] - pageIndex * 9 > 9 ? 9 : auxShorts[0] - pageIndex * 9;
                            Log.drawLines(labelBuffer, auxShorts, pageIndex * 9 + 1, lines, 15, 80, 20);
                            int pages = 1;
                            int remaining = auxShorts[0];
                            // This rounds the page count up, with a minimum of one: 20 lines give
                            // 3 pages, 0 lines give 1.
                            while (true) {
                                remaining -= 9;
                                if (remaining <= 0) {
                                    break;
                                }
                                pages++;
                            }
                            if (pages > 1) {
                                messageBuffer.clear();
                                messageBuffer.appendInt(pageIndex + 1).appendString(" / ");
                                messageBuffer.appendInt(pages);
                                Log.drawText(messageBuffer, 120, 321, 33);
                                if (loadPhase == 11) {
                                    NavGrid.pushClip(false);
                                    if (pageIndex > 0) {
                                        layers[7].draw(54, 98, 313, 0);
                                    }
                                    if (pageIndex < pages - 1) {
                                        layers[7].draw(55, 142, 313, 0);
                                    }
                                }
                            }
                            NavGrid.popClip();
                        }
                    }
                    if (loadPhase >= 11 && !introHidden) {
                        Log.setFont(assetTable[9]);
                        // Arguments are evaluated left to right, so hudText is reloaded before its
                        // width is used to centre it.
                        Log.drawText(hudText = Log.loadText(27, hudText), 240 - Log.textWidth(hudText) >> 1, 274, 6);
                        break;
                    }
                    // loadPhase 0 shows 8, 5 shows 50, and 11 shows 100.
                    drawLoadingBar(painter, (loadPhase + 1) * 100 / 12);
                    break;

                case 5:
                    drawTextScreen(63);
                    break;

                case 6:
                    painter.drawImage(cachedImage, 120, 161, 3);
                    break;

                case 7:
                    drawTextScreen(138);
                    break;

                case 8:
                    drawTextScreen(menu.titleTextId);
                    break;

                case 9:
                    {
                        Log.setFont(assetTable[0]);
                        Log.loadOptionText(selectedOption, 1, hudText);
                        Log.drawText(hudText, 120, 18, 17);
                        Log.setFont(assetTable[0]);
                        int lineH = Log.lineHeight();
                        // This centres itemCount lines around y 161, half of the 322-pixel height.
                        int y = 161 - (lineH * itemCount >> 1);
                        for (int i = 0; i < itemCount; i++) {
                            Log.loadOptionText(i, 0, hudText);
                            if (i == selectedOption) {
                                Log.setFont(assetTable[3]);
                                Log.drawText(hudText, 120, y, 17);
                                Log.setFont(assetTable[0]);
                            } else {
                                Log.drawText(hudText, 120, y, 1);
                            }
                            y += lineH;
                        }
                        Log.loadOptionText(selectedOption, 2, hudText);
                        Log.drawText(hudText, 0, 322, 36);
                        break;
                    }

                default:
                    break;
            }
        } catch (Exception e1) {
            // a failed frame is skipped
        }
        // This is outside the try, so the image reaches the screen even when drawing threw,
        // possibly only partly drawn.
        if (gameMode == 3 && offscreenImage != null && screen != null) {
            screen.drawImage(offscreenImage, 0, 0, 0);
        }
    }
}

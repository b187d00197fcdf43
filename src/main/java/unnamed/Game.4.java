package unnamed;

// Status bar, side panel and progress bars, menu and pointer input, and the release of resources.
public final class Game implements ViewListener, Tickable, Drawable {

    public static byte mode;
    public static byte defaultMode;
    public static byte gameSubMode;
    public static Actor selectedActor;
    public static byte[] actorList;
    private static ObjectState[] actorsB;
    public static int moverCount;
    public static int cameraX;
    public static int cameraY;
    private static short[]   dirtyFlags;
    private static int[]     indexBuffer;
    private static int[]     cellInfo = new int[1153];
    private static int[]     candidateBits = new int[100];
    private static int[]     buffer100 = new int[100];
    private static int[]     buffer50 = new int[50];
    private static int[]     buffer4 = new int[4];
    private static boolean rangeToggle;
    // index into hitRanges
    private static int rangeIndex;
    private static boolean rangeToggled;
    private static int[][]   hitRanges = {{150, 161}, {180, 201}, {210, 241}, {240, 281}};
    private static int     lastTileX = 0;
    private static int     menuIndex = 0;
    private static int     screen;
    private static boolean abortFlag;
    private static int     menuStep;
    public static PacketBuffer audioMixer;
    public static Display renderer;
    public static Event scene;
    public static Object[]  assetTable;
    public static ByteText hudText = new ByteText("");
    public static short[]   palette = new short[128];
    private static short[]   auxShorts = new short[50];
    public static int itemCount;
    private static int[] palette2 = new int[240];
    private static boolean ready = false;
    private static ItemPanel panel;
    private static ItemPanel selectionPanel;
    private static MenuScreen menu;
    private static int cameraMode;
    // page of the text view, nine lines to a page
    private static int textPage;
    private static boolean menuLocked;
    private static int messageTextId;
    private static int captionTextId;
    private static short barHeight;
    private static short textWidth;
    private static short panelOffsetY;
    private static byte panelType;
    private static int offsetX;
    private static int offsetY;
    static NavGrid[] layers;
    private static int hoverIndex;
    private static int[] markers;
    private static boolean blink;
    public static int entryCount;
    public static boolean[] checkedFlags = null;
    private static boolean[] savedFlags = null;
    public static int flagCount;
    // results are listed four to a page
    private static int resultPage = 0;
    private static int resultCount = 0;
    public static boolean pointerDown = false;
    private static boolean releasePending = false;
    private static boolean dragging = false;
    public static int cursorX = 0;
    public static int cursorY = 0;
    public static int clickX = 0;
    public static int clickY = 0;
    public static boolean leftKeyDown = false;
    public static boolean rightKeyDown = false;
    private static boolean sideKeyDown = false;
    public static boolean sideKeyClicked = false;
    private static boolean upperKeyDown = false;
    public static boolean upperKeyClicked = false;
    private static boolean inputCleared = false;
    public static boolean leftSoftKeyTapped = false;
    public static boolean rightSoftKeyTapped = false;
    private static int pendingRefineBase = -1;
    private static int pendingRefineTarget = -1;
    /**
     * Percent the progress bar opens to on successive draws.
     */
    private static final int[] progressSteps =
            {5, 25, 50, 70, 90};
    private static int progressStep = 0;

    private static void drawStatusBar() {
        // The flag is set and cleared under the same test, so the calls stay paired while mode and
        // gameSubMode don't change during drawing. Mode 0 in sub-mode 1 touches neither.
        if (mode != 0 || gameSubMode != 1)
            NavGrid.setFlag(false);
        // The default case leaves this labelled block directly, so only modes 2, 3, 4, 9, 10 and
        // 11 reach the drawing after the switch.
        statusBar: {
            switch (mode) {
                case 2:
                case 9:
                case 11:
                    break;
                case 3:
                case 4:
                case 10:
                    if (mode == 10) {
                        layers[7].show(50, 226,
                                309, 0);
                        break;
                    }
                    // setAnim has to come before show, because the position is read from
                    // NavGrid.frame for the sprite just set. Subtracting frame[3] from 321
                    // bottom-aligns it.
                    layers[7].setAnim(1, 0, 0, 0);
                    layers[7].show(1, 120, 321 - NavGrid.frame[3], 0);
                    break;
                default:
                    if ((mode == 1 && pendingRefineBase != -1
                            && pendingRefineTarget != -1)
                            || (gameSubMode == 2 && hoverIndex != -1)) {
                        layers[7].setAnim(18, 0, 0, 0);
                        layers[7].show(18, 10, 321 -
                                NavGrid.frame[3], 0);
                    }
                    if (abortFlag) {
                        layers[7].setAnim(1, 0, 0, 0);
                        layers[7].show(1, 120, 321 - NavGrid.frame[3], 0);
                    }
                    break statusBar;
            }
            if (mode != 10 && mode != 2 && mode != 9 && mode != 11 && mode != 3 && mode != 4) {
                layers[7].setAnim(1, 0, 0, 0);
                layers[7].show(1, 120, 321 - NavGrid.frame[3], 0);
            } else {
                layers[7].setAnim(18, 0, 0, 0);
                layers[7].show(18, 10, 321 - NavGrid.frame[3], 0);
            }
        }
        if (mode != 0 || gameSubMode != 1)
            NavGrid.clearFlag();
    }

    
    private static void drawProgressBar(Painter painter, int x, int x2, int y, int height) {
        int progressPercent = 100;
        // Each call advances one step, so the bar opens over five draws. From the sixth call on it
        // stays at 100 and the text is drawn.
        if (progressStep < progressSteps.length) {
            progressPercent = progressSteps[progressStep];
            progressStep++;
        }
        // The half-extent halves the percent before scaling, so odd steps round down. With height
        // 100, step 50 spans y-25 to y+25, and step 5 spans only y-2 to y+2.
        int draw_y = y - (progressPercent >> 1) * height / 100;
        // The top edge stays at least 4 pixels down, and the bottom edge is kept at least
        // barHeight below that margin.
        if (draw_y < 4)
            draw_y = 4;
        int draw_y2 = y + (progressPercent >> 1) * height / 100;
        if (draw_y2 - barHeight < 4)
            draw_y2 = 4 + barHeight;

        drawTileRun(painter, -1154272461, x, draw_y, x2 - x, progressPercent * height / 100);

        layers[10].show(37, x, draw_y, 0);
        layers[10].show(39, x, draw_y2, 0);

        layers[10].show(38, x2, draw_y, 0);
        layers[7].show(60, x2 - 3, draw_y2 - 3, 0);
        // Caption and message show only once the bar is fully open. An id of -1 skips that text.
        if (progressPercent == 100) {

            if (captionTextId != -1) {
                hudText = Log.formatCode(captionTextId,
                        hudText);
                Log.load(assetTable[3]);

                Log.draw(hudText, x + 10,
                        draw_y + 4, 0);
            }
            if (messageTextId != -1) {
                Log.load(assetTable[0]);
                // Log.fill's result replaces palette, and drawText then reads from that array.
                palette = Log.fill(hudText = Log.formatCode(messageTextId,
                        hudText), palette, textWidth - 20, (short) 124);
                Log.drawText(hudText, palette, 1, palette[0], x + 10, draw_y2 - 4, 36);
            }
        }
    }


    private static void drawPanel(Painter painter) {
        NavGrid.setFlag(false);
        // Types 1, 3 and 5 place the panel left with the bar to its right, and 2 and 4 mirror
        // that. 6 and 7 fix the panel at y 161, 8 adds the selection panel while active, and 9 and
        // 10 draw only a wide bar.
        switch (panelType) {
            case 1:
            case 3:
            case 5:
                layers[10].show(35,36, 85 + panelOffsetY, 0);
                // More than six entries add the overlay sprite for the panel type.
                if (panel.count > 6) {
                    if (panelType == 1) {
                        layers[10].show(32, 36, 85 + panelOffsetY, 0);
                    } else if (panelType == 3) {
                        layers[10].show(40, 36, 85 + panelOffsetY, 0);
                    } else {
                        layers[10].show(42, 36, 85 + panelOffsetY, 0);
                    }
                }
                panel.draw(painter,36, 85 + panelOffsetY);
                drawProgressBar(painter,70, 230, 85 + panelOffsetY, barHeight);
                break;
            case 2:
            case 4:
                layers[10].show(36,204,85 + panelOffsetY, 0);
                if (panel.count > 6) {
                    if (panelType == 2) {
                        layers[10].show(31,204, 85 + panelOffsetY, 0);
                    } else {
                        layers[10].show(41,204, 85 + panelOffsetY, 0);
                    }
                }
                panel.draw(painter,204, 85 + panelOffsetY);
                drawProgressBar(painter,10, 170, 85 + panelOffsetY, barHeight);
                break;
            case 6:
            case 7:
                layers[10].show(35,36, 161, 0);
                drawProgressBar(painter,70, 230, 161, barHeight);
                // The selection panel is drawn after the bar, so it lies on top.
                selectionPanel.draw(painter,36, 161);
                break;
            case 8:
                layers[10].show(35,36, 85 + panelOffsetY, 0);
                panel.draw(painter,36, 85 + panelOffsetY);
                if (panel.isActive()) {
                    selectionPanel.draw(painter,36, 85 + panelOffsetY);
                }
                drawProgressBar(painter,70, 230, 85 + panelOffsetY, barHeight);
                break;
            case 9:
            case 10:
                drawProgressBar(painter,10, 230, 161, barHeight);
                break;
            default:
                break;
        }
        NavGrid.clearFlag();
    }



    public final void onCancelPressed() {
        renderer.cancel();

        // Cancel opens the menu only on screen 1, outside modes 2, 9, 10 and 11, and not while the
        // menu animates at step 8.
        if (screen == 1
                && mode != 10
                && mode != 9
                && mode != 11
                && mode != 2
                && (!menu.animating || menuStep != 8)) {
            // Modes 6 and 7 are not stored, so defaultMode keeps the mode that was active before
            // them.
            if (mode != 6
                    && mode != 7
            ) {
                defaultMode = mode;
            }
            changeMode(2);
            menu.changeState(2);
        }
    }


    public final void reset() {
        if (screen == 2 && renderer.isActive()) {
            MenuScreen.countdown = 20;
        }

    }

    public final void release() {
        // On screen 9 the tiles are left in place; every other screen flushes them first.
        if (screen != 9) {
            flushTiles();
        }
        releaseResources();
        renderer.cancel();
    }

    public final void keyPressed(int key) {
        // Keys are ignored while the menu animates.
        if (menu.animating) {
            return;
        }
        if (screen == 2 || screen == 3) {
            audioMixer.readByte(key);
        }
        switch (screen) {
            case 1:
                if (mode == 11) {
                    if (key != 32 && key != 4112 && key != 16 && key != 524288) {
                        break;
                    }
                    // By precedence this reads (resultPage + 1) * 4 < resultCount, four results to
                    // a page. With 9 results confirm goes through pages 0, 1 and 2, and the next
                    // confirm resets to page 0 and calls nextLevel.
                    if (resultPage + 1 << 2 < resultCount) {
                        resultPage++;
                        return;
                    }
                    resultPage = 0;
                    nextLevel();
                    return;
                }
                if (mode == 9) {
                    if (key != 32 && key != 4112 && key != 16 && key != 524288) {
                        break;
                    }
                    // Mode 9 with results pending runs menu action 11 instead of moving to the
                    // next level.
                    if (resultCount > 0) {
                        applyMenuAction(11);
                        return;
                    }
                    nextLevel();
                    return;
                }
                // The current mode is recorded in defaultMode before replay 8; modes 1, 2, 9, 10
                // and 11 never start it from here.
                if ((key == 64
                        || key == 524288)
                        && mode != 2 &&
                        mode != 9 &&
                        mode != 11 && mode != 10 && mode != 1) {
                    defaultMode = mode;
                    Camera.setShaking(false);
                    startReplay(8);
                }
                // A hoverIndex of -1 means nothing is hovered.
                if (hoverIndex != -1 && (key == 32 || key == 4096 || key == 16)) {
                    scene.select(hoverIndex, -1);
                }
                if (mode == 2
                        && (key == 32 || key == 4112 || key == 16)) {
                    changeMode(2);
                    menu.changeState(1);
                    return;
                }
                break;
            case 2:
                menu.handleKey(key);
                return;
            case 3:
                return;
            case 4:
                if (!menuLocked) {
                    if (key != 4112 && key != 16) {
                        if (cameraMode == 11) {
                            // In camera mode 11 the first key group pages back and the second
                            // pages forward. The forward step happens only while lines remain past
                            // the current page.
                            if (key != 1 && key != 512 && key != 4 && key != 2048) {
                                if ((key != 2 && key != 32768 && key != 8 && key != 8192)
                                        || auxShorts[0] <= (textPage + 1) * 9) {
                                    break;
                                }
                                textPage++;
                                break;
                            }
                            if (textPage > 0) {
                                textPage--;
                                return;
                            }
                        }
                        break;
                    }
                    // With nine lines to a page and auxShorts[0] at 20, confirm moves to page 1
                    // (20 > 9), then to page 2 (20 > 18). On page 2 it ends the text, which in
                    // camera mode 11 resets the level.
                    if (auxShorts[0] > (textPage + 1) * 9) {
                        textPage++;
                        return;
                    }
                    if (cameraMode == 11) {
                        Camera.state = 0;
                        Camera.setShaking(false);
                        resetLevel();
                        // This copies the first flagCount entries, so both flag arrays must exist
                        // by now and hold at least flagCount entries.
                        for (int i = 0; i < flagCount; i++) {
                            savedFlags[i] = checkedFlags[i];
                        }
                        return;
                    }
                }
                break;
            default:
                break;
        }
    }


    public final void pointerPressed(int x, int y) {
        if (screen == 2) {
            // Screen 2 shifts y by 10 in press, release and drag alike, so all three report
            // positions in the same space.
            y -= 10;
        }
        cursorX = x;
        cursorY = y;
        inputCleared = false;
        clickX = x;
        clickY = y;
        pointerDown = true;
        releasePending = false;
        upperKeyClicked = false;
        sideKeyClicked = false;
        switch (screen) {
            case 1:
                switch (mode) {

                    case 0: {
                        if (Geometry.inRect(x, y, 80, 282, 80, 40)) {
                            defaultMode = mode;
                            startReplay(8);
                        }
                        // the hit areas follow the frame bounds of the sprites set just before
                        if (gameSubMode == 3) {
                            layers[10].setAnim(41, 0, 0, 0);
                            if (Geometry.inRect(cursorX, cursorY, 0, 249 + 2 * NavGrid.frame[1],
                                    2 * (NavGrid.frame[2] - NavGrid.frame[0]),
                                    2 * (NavGrid.frame[3] - NavGrid.frame[1]))) {
                                // A pending rangeToggle picks the first range once and is then
                                // consumed; otherwise the last range is picked. rangeToggled
                                // records which one.
                                rangeIndex = (rangeToggled = rangeToggle) ? 0 : hitRanges.length - 1;
                                if (rangeToggle) {
                                    rangeToggle = false;
                                }
                            }
                            layers[10].setAnim(42, 0, 0, 0);
                            // The width comes from the frame of sprite 42, and the area sits flush
                            // with the right edge at 240.
                            if (Geometry.inRect(cursorX, cursorY, 240 - 2 * (NavGrid.frame[2] - NavGrid.frame[0]), 0,
                                    2 * (NavGrid.frame[2] - NavGrid.frame[0]),
                                    2 * (NavGrid.frame[3] - NavGrid.frame[1]))) {
                                sideKeyDown = true;
                            }
                            return;
                        }
                        if (gameSubMode == 2) {
                            rightKeyDown = false;
                            return;
                        }
                        // Each setAnim replaces NavGrid.frame, so every edge is read before the
                        // next setAnim. sideEdge and sideTop use the frame of sprite 3, not 25.
                        layers[7].setAnim(29, 0, 0, 0);
                        int leftEdge = 20 + NavGrid.frame[2];
                        int leftTop = 304 - (NavGrid.frame[3] - NavGrid.frame[1]);
                        layers[7].setAnim(25, 0, 0, 0);
                        int rightEdge = 235 - NavGrid.frame[2];
                        int rightTop = 313 - NavGrid.frame[3];
                        layers[7].setAnim(3, 0, 0, 0);
                        int sideTop = rightTop - 9 - NavGrid.frame[3];
                        int sideEdge = 235 - NavGrid.frame[2];
                        // The areas are tested in order, and the first match clears the other
                        // three flags and returns. So at most one of the four flags is held.
                        if (x < leftEdge && y > leftTop) {
                            leftKeyDown = true;
                            rightKeyDown = false;
                            sideKeyDown = false;
                            upperKeyDown = false;
                            return;
                        }
                        // The right area only counts with a selected actor whose kind is not 13.
                        // Otherwise a tap there falls through to the side and upper tests.
                        if (x > rightEdge && y > rightTop && selectedActor != null
                                && ((ObjectState) selectedActor).kind != 13) {
                            rightKeyDown = true;
                            sideKeyDown = false;
                            leftKeyDown = false;
                            upperKeyDown = false;
                            return;
                        }
                        if (x > sideEdge && y > sideTop && y < rightTop - 9) {
                            sideKeyDown = true;
                            rightKeyDown = false;
                            leftKeyDown = false;
                            upperKeyDown = false;
                            return;
                        }
                        // The upper area is a 63-pixel band just above the side area, right of x
                        // 220.
                        if (x > 220 && y < sideTop && y > sideTop - 63) {
                            upperKeyDown = true;
                            sideKeyDown = false;
                            rightKeyDown = false;
                            leftKeyDown = false;
                            return;
                        }
                        break;
                    }
                    case 1:
                        if (Geometry.inRect(x, y, 80, 282, 80, 40)) {
                            defaultMode = mode;
                            startReplay(8);
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                return;
            case 3:
                audioMixer.setXY(x, y);
                return;
            case 4:
                if (!menuLocked && cameraMode == 11) {
                    if (Geometry.inRect(x, y, 0, 0, 240, 282)) {
                        if (auxShorts[0] > (textPage + 1) * 9) {
                            textPage++;
                        } else if (cameraMode == 11) {
                            Camera.state = 0;
                            resetLevel();
                            for (int i = 0; i < flagCount; i++) {
                                savedFlags[i] = checkedFlags[i];
                            }
                        }
                    }
                    if (Geometry.inRect(x, y, 120, 297, 50, 25) && auxShorts[0] > (textPage + 1) * 9) {
                        textPage++;
                    }
                    if (Geometry.inRect(x, y, 70, 297, 50, 25) && textPage > 0) {
                        textPage--;
                    }
                }
                break;
            default:
                break;
        }
    }

    public final void pointerReleased(int x, int y, long timestamp) {
        if (screen == 2) {
            y -= 10;
        }
        // After clearInput, the release of a press still in progress is dropped. The next press
        // clears inputCleared again.
        if (inputCleared) {
            return;
        }
        pointerDown = false;
        dragging = false;
        leftKeyDown = false;
        rightKeyDown = false;
        releasePending = true;
        // A held side or upper area becomes a one-shot click on release. A press that never hit
        // them yields false.
        sideKeyClicked = sideKeyDown;
        sideKeyDown = false;
        upperKeyClicked = upperKeyDown;
        upperKeyDown = false;
        switch (screen) {
            case 1:
                switch (mode) {
                    case 0:
                        // In sub-mode 2 a press clears rightKeyDown and the release sets it. So it
                        // holds from release until the next press or clearInput.
                        if (gameSubMode == 2) {
                            rightKeyDown = true;
                            return;
                        }
                        if (gameSubMode == 3) {
                            return;
                        }
                        if (selectedActor.stats.value == 1) {
                            layers[7].setAnim(3, 0, 0, 0);
                            return;
                        }
                        break;
                    case 1:
                        if (Geometry.inRect(x, y, 0, 282, 60, 40)) {
                            leftSoftKeyTapped = true;
                            return;
                        }
                        break;
                    case 2:
                    case 10:
                        if (Geometry.inRect(x, y, 0, 282, 60, 40)) {
                            leftSoftKeyTapped = true;
                        }
                        if (Geometry.inRect(x, y, 160, 282, 80, 40)) {
                            rightSoftKeyTapped = true;
                            return;
                        }
                        break;
                    case 3:
                    case 4:
                        if (Geometry.inRect(x, y, 0, 282, 60, 40)) {
                            leftSoftKeyTapped = true;
                        }
                        if (Geometry.inRect(x, y, 80, 282, 80, 40)) {
                            rightSoftKeyTapped = true;
                            return;
                        }
                        break;
                    case 9:
                        if (Geometry.inRect(x, y, 0, 282, 60, 40)) {
                            leftSoftKeyTapped = true;
                        }
                        if (Geometry.inRect(x, y, 160, 282, 80, 40)) {
                            rightSoftKeyTapped = true;
                        }
                        // Taps above y 99 scroll up, clamped at 0. Taps below resultHeight scroll
                        // down, and a step that makes scrollOffset + visibleCount reach entryCount
                        // is undone.
                        if (y < 99) {
                            menu.scrollOffset--;
                            if (menu.scrollOffset < 0) {
                                menu.scrollOffset = 0;
                                return;
                            }
                            break;
                        }
                        if (y > MenuScreen.resultHeight) {
                            menu.scrollOffset++;
                            if (menu.scrollOffset + menu.visibleCount >= entryCount) {
                                menu.scrollOffset--;
                            }
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 2:
                menu.handlePointer(x, y, timestamp);
                return;
            case 5:
            case 7:
            case 8:
                if (Geometry.inRect(x, y, 0, 282, 60, 40)) {
                    leftSoftKeyTapped = true;
                }
                if (Geometry.inRect(x, y, 160, 282, 80, 40)) {
                    rightSoftKeyTapped = true;
                    return;
                }
                break;
            case 9: {
                if (Geometry.inRect(x, y, 0, 282, 60, 40)) {
                    leftSoftKeyTapped = true;
                }
                int lineHeight = Log.getLineHeight();
                // The list is centred on y 161. With lineHeight 20 and five items it spans y 111
                // to 211, and a tap at y 150 selects item 1.
                int offset_y = 161 - (lineHeight * itemCount >> 1);
                // Taps above the list act as key 1. Taps below it, down to 40 pixels above the
                // bottom, act as key 2.
                if (Geometry.inRect(x, y, 0, 0, 240, offset_y)) {
                    keyPressed(1);
                }
                int offset_y2 = offset_y + lineHeight * itemCount;
                if (Geometry.inRect(x, y, 0, offset_y2, 322, 322 - offset_y2 - 40)) {
                    keyPressed(2);
                }
                if (Geometry.inRect(x, y, 0, offset_y, 240, offset_y2 - offset_y)) {
                    int prevIndex = menuIndex;
                    if ((menuIndex = (y - offset_y) / lineHeight) >= 0 && menuIndex < itemCount) {
                        Log.select(menuIndex);
                        flushTiles();
                        changeMode(5);
                        break;
                    }
                    // An index outside the list restores the previous menuIndex and ends handling.
                    menuIndex = prevIndex;
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    public final void pointerDragged(int px, int py) {
        if (screen == 2) {
            py -= 10;
        }
        dragging = true;
        clickX = px;
        clickY = py;
    }

    /**
     * Returns true once per release, then false until the next release.
     */
    public static boolean consumePointerRelease() {
        if (releasePending) {
            releasePending = false;
            return true;
        }
        return false;
    }

    public static int getDragY() {
        if (dragging) {
            return clickY;
        }
        // -1 means no drag is in progress.
        return -1;
    }

    public static void clearInput() {
        pointerDown = false;
        releasePending = false;
        dragging = false;
        leftKeyDown = false;
        rightKeyDown = false;
        sideKeyDown = false;
        sideKeyClicked = false;
        upperKeyDown = false;
        upperKeyClicked = false;
        inputCleared = true;
        leftSoftKeyTapped = false;
        rightSoftKeyTapped = false;
        // A cursor at -1 lies outside every hit area.
        cursorX = -1;
        cursorY = -1;
    }

    public static void pressButton(int key) {
        if (renderer != null && renderer.isActive()) {
            renderer.setPressState(1);
            renderer.sendKey(key);
        }
    }

    public static void releaseButton(int key) {
        if (renderer != null && renderer.isActive()) {
            // On screen 3 with menu item 6 selected, no release is sent after pressButton. menu
            // must be set before this runs.
            if (MenuScreen.menuItems[menu.selectedIndex] == 6 && screen == 3) {
                return;
            } else {
                renderer.setPressState(-1);
                renderer.sendKey(key);
            }
        }
    }

    private static void releaseResources() {
        if (scene != null) {
            // The loop walks backwards from scene.count, so any shift caused by removeAt falls on
            // entries already checked.
            for (int i = scene.count; i >= 0; i--) {
                if (scene.handlers[scene.order[i]] != null) {
                    scene.removeAt(i);
                }
            }
        }
        dirtyFlags = null;
        indexBuffer = null;
        if (PathFinder.nodeMap != null) {
            PathFinder.nodeMap.clear();
        }
    }

    public static void releaseLayers() {
        // Layers 5, 7, 10, 13, 15 and 17 are kept. The status bar, panel and progress bar draw
        // from 7 and 10.
        layers[0] = null;
        layers[1] = null;
        layers[2] = null;
        layers[16] = null;
        layers[20] = null;
        layers[3] = null;
        layers[4] = null;
        layers[6] = null;
        layers[8] = null;
        layers[9] = null;
        layers[11] = null;
        layers[12] = null;
        layers[14] = null;
        layers[18] = null;
        layers[19] = null;
        // System.gc only requests a collection; memory need not be freed at once.
        System.gc();
    }
}

/*
 * Queues and shows pages of wrapped text in two modes chosen by menuMode: a scrolling briefing or
 * debriefing screen with item icons and a menu, and an in-game dialog box that opens with a
 * growing animation and splits long text into pages. queuePage writes entries into parallel static
 * arrays at writeIndex. advancePage or loadCurrent read the entry at readIndex into the shared
 * text and line-table fields. tick turns key presses into page steps, exits or choices, and draw
 * paints from the same fields. In menu mode the queue is linear and starts at slot 0 after init;
 * in dialog mode it is a 16-slot ring that clearQueue resets to readIndex -1 and writeIndex 0.
 * Every field is static, so init, queuePage, tick and draw all share one pager.
 */
package unnamed;

public final class TextPager implements Layout {

    /**
     * Slot currently shown. A value of -1 together with writeIndex 0 is the cleared state, and
     * dialog-mode tick and draw then do nothing.
     */
    private static int readIndex = -1;
    /**
     * Next slot queuePage writes. In menu mode it only grows, up to 16; in dialog mode it wraps
     * modulo 16.
     */
    private static int writeIndex = 0;
    /**
     * Parallel arrays indexed by queue slot. pageIds, headerIds and bodyIds are filled in both
     * modes; modes, rowCounts and flags are filled only in dialog mode.
     */
    private static short[] headerIds = new short[16];
    private static short[] bodyIds = new short[16];
    private static short[] pageIds = new short[16];
    private static short[] modes = new short[16];
    private static short[] rowCounts = new short[16];
    private static short[] flags = new short[16];
    /**
     * Text of the shown entry; it is wrapped into textBuffer, and both draw paths draw from it.
     */
    private static ByteText pageText = new ByteText("");
    private static ByteText pageCounter = new ByteText("");
    /**
     * Dialog pagination, set by advancePage and stepped by tick: linesPerPage wrapped lines per
     * page, with pageIndex running from 0 to pageCount - 1.
     */
    private static int linesPerPage;
    private static int pageIndex;
    private static int pageCount;
    /**
     * Mode of the shown dialog entry. Values 2, 4, 8 and 16 select an icon, 128 sets
     * AiState.closeRequested when tick advances, and 128 or 256 change how the text is anchored.
     */
    private static int currentMode = 0;
    private static int rowCount = 0;
    private static int flagBits = 0;
    /**
     * Slot 0 holds the number of wrapped lines. The entries after it are filled by
     * Log.wrapText, and drawing reads from index 1 up to that count.
     */
    private static short[] textBuffer = new short[128];
    private static boolean hasIcon = false;
    private static int iconIndex = 0;
    /**
     * Shared by both modes. loadCurrent sets it to the full wrapped count, while dialog draw
     * overwrites it with the number of lines on the current page to size the box.
     */
    private static int lineCount;

    /**
     * Menu-mode slots, read by loadCurrent. timings is also written in dialog mode, and only
     * advancePage reads it there.
     */
    private static short[] titleBarIds = new short[16];
    private static short[] leftItems = new short[16];
    private static short[] rightItems = new short[16];
    private static short[] timings = new short[16];
    private static short[] selections = new short[16];

    private static ByteText titleText = new ByteText("");
    private static ByteText leftText = new ByteText("");
    private static ByteText rightText = new ByteText("");

    /**
     * Icon frames for the left and right boxes of the menu screen; a negative value hides that
     * box.
     */
    private static int leftSlot = -1;
    private static int rightSlot = -1;
    /**
     * Height in pixels of the wrapped menu text, lineCount * lineHeight. Together with
     * scrollOffset it gives the text bottom, which is compared against the window bottom at y 248.
     */
    static int textHeight = 0;
    /**
     * Y of the first menu text line. 128 is the top of the text window, and the value only drops
     * below that while scrolled down.
     */
    static int scrollOffset = 104;
    /**
     * In dialog mode, the number of ticks still to wait after the box has opened before FIRE or
     * SOFT_LEFT advance. It is loaded from timings.
     */
    private static int frameDelay = 28;
    private static int lineHeight = 0;
    /**
     * Opening animation of the dialog box, advanced once per draw call. animWidth and animHeight
     * are half-extents around the screen centre and animTop, and animStep is the growing
     * increment.
     */
    private static int animTop;
    private static int animWidth;
    private static int animHeight;
    private static int animStep;
    private static boolean animGrowing;
    private static boolean animComplete;

    /**
     * Chooses which path tick and draw take; queuePage sets it from its rapid argument.
     */
    static boolean menuMode = true;
    /**
     * Which icon box is highlighted and which label string is drawn; a negative value hides the
     * label bar.
     */
    private static int selectedItem = 0;
    /**
     * Set by init. On the first menu page, SOFT_RIGHT opens menu 0 when this is set and menu 6
     * otherwise.
     */
    private static boolean backEnabled = false;
    /**
     * Cleared by queuePage and set when a dialog key advances the text.
     */
    public static boolean needsRedraw = true;
    private static boolean debriefing = false;
    /**
     * Private and assigned only in queuePage, so a page id equal to the last one queued is
     * ignored, even after init or clearQueue.
     */
    private static int currentPageId = 0;



    /**
     * Tears down and reloads ScriptRunner for World.stage and resets both queue indices to 0 for a
     * fresh menu-mode queue. It then either runs script pageId or, when pageId is negative, goes
     * straight to menu 25 with a cleared queue in dialog mode. enableBack is kept for SOFT_RIGHT
     * in tick, and briefing sets the debriefing flag and chooses the menu that opens.
     */
    static void init(int pageId, boolean enableBack, boolean briefing) {
        // All 32 script and slot entries are dropped and the arrays released before System.gc, so
        // the old stage's scripts are unreferenced before setup and loadScripts run.
        ScriptRunner.clear();
        if (ScriptRunner.scripts != null)
            for (int i = 0; i < 32; i++)
                ScriptRunner.scripts[i] = null;
        if (ScriptRunner.slots != null) {
            for (int i = 0; i < 32; i++)
                ScriptRunner.slots[i] = null;
            ScriptRunner.slots = null;
        }
        ScriptRunner.scripts = null;
        ScriptRunner.vars = null;
        System.gc();

        ScriptRunner.setup(World.stage);
        ScriptRunner.loadScripts(World.stage);

        // Both indices start at 0 rather than -1. In menu mode queuePage loads at once when
        // readIndex equals writeIndex, so the first page queued after init is shown immediately.
        readIndex = 0;
        writeIndex = 0;
        leftSlot = -1;
        rightSlot = -1;
        textHeight = 0;
        scrollOffset = 128;
        frameDelay = 28;
        lineHeight = 0;
        backEnabled = enableBack;

        if (pageId >= 0) {
            // run the page script to completion
            int slot = ScriptRunner.allocate(pageId, 0, 0, 0, 0);
            // result starts at 1 so the loop runs at least once, and advance is called until it
            // returns 0 or less. A negative slot from allocate means nothing runs and clear is
            // skipped.
            int result = 1;
            if (slot >= 0) {
                while (result > 0) {
                    result = ScriptRunner.advance(slot);
                }
                ScriptRunner.clear();
            }

            if (briefing) {
                debriefing = false;
                Menu.open(8);
            } else {
                // debriefing true means these pages follow a mission rather than open it. In tick,
                // this flag chooses the end-of-list menus and turns off the back and skip keys.
                debriefing = true;
                Menu.open(27);
                Config.screenMode = 4;
            }
        } else {

            Menu.dirty = true;
            Menu.locked = true;
            Menu.open(25);
            // menuMode false with a cleared queue leaves tick and draw in dialog mode with nothing
            // to show.
            menuMode = false;
            clearQueue();
        }
    }

    /**
     * Adds one entry to the queue. In menu mode it uses the title-bar, item, selection and timing
     * arguments; in dialog mode it uses timing, mode, rows and flag. Each value is cast to short,
     * so ids outside the short range do not survive. Negative ids are stored as they are and
     * skipped when loaded.
     */
    static void queuePage(int pageId, int headerId, int bodyId, int titleBarId, int leftItem, int rightItem, int selection, int timing, int mode, int rows, int flag, boolean rapid) {
        Keys.resetTimers();
        if (currentPageId == pageId)
            return;
        currentPageId = pageId;
        menuMode = rapid;
        needsRedraw = false;

        // The linear menu queue holds 16 entries, and further pages are dropped.
        if (menuMode && writeIndex >= 16)
            return;

        // in dialog mode the queue is a ring buffer of 16 entries
        if (!menuMode && readIndex == writeIndex)
            writeIndex = (readIndex + 1) % 16;

        pageIds[writeIndex] = (short) pageId;
        headerIds[writeIndex] = (short) headerId;
        bodyIds[writeIndex] = (short) bodyId;

        if (!menuMode) {
            modes[writeIndex] = (short) mode;
            rowCounts[writeIndex] = (short) rows;
            flags[writeIndex] = (short) flag;
            // Enforces a delay of at least 14 ticks, which tick counts down only after the box
            // animation has finished.
            if (timing < 14)
                timing = 14;
            timings[writeIndex] = (short) timing;
            writeIndex = (writeIndex + 1) % 16;

            // An entry is shown at once only when no dialog is up (AiState.state not 4). The
            // current and pending states are saved so advancePage can restore them after the last
            // page, and a subState of 4 is kept as it is. Later entries wait until tick moves past
            // the current page.
            if (AiState.state != 4) {
                advancePage();
                AiState.prevState = AiState.state;
                AiState.prevPending = AiState.pendingState;
                if (AiState.subState != 4)
                    AiState.subState = 0;
                AiState.setState(4, true);
                World.dialogState = 1;
            }
        } else {
            // Menu-mode fields; loadCurrent reads them when this slot becomes current.
            titleBarIds[writeIndex] = (short) titleBarId;
            leftItems[writeIndex] = (short) leftItem;
            selections[writeIndex] = (short) selection;
            rightItems[writeIndex] = (short) rightItem;
            timings[writeIndex] = (short) timing;

            // When the reader is waiting on this very slot, as right after init, the entry is
            // loaded now, before writeIndex moves past it.
            if (readIndex == writeIndex)
                loadCurrent();

            writeIndex++;
        }
    }

    /**
     * Reads the menu-mode entry at readIndex, which must be in 0..15. Each non-negative id is
     * loaded into its text, otherwise the previous text stays. The page text is wrapped to 210
     * pixels, the width of the text clip in draw, and scroll and delay are reset.
     */
    public static void loadCurrent() {
        short pageId = pageIds[readIndex];
        short headerId = headerIds[readIndex];
        short bodyId = bodyIds[readIndex];
        short titleBarId = titleBarIds[readIndex];

        if (pageId >= 0)
            pageText = Log.loadString(pageId, pageText);
        if (headerId >= 0)
            titleText = Log.loadString(headerId, titleText);
        if (bodyId >= 0)
            leftText = Log.loadString(bodyId, leftText);
        if (titleBarId >= 0)
            rightText = Log.loadString(titleBarId, rightText);

        leftSlot = leftItems[readIndex];
        rightSlot = rightItems[readIndex];
        selectedItem = selections[readIndex];

        Log.setAsset(Config.fonts[0]);

        // Zeroes the old line table up to its previous count before wrapText writes the new one,
        // so no stale entries are left past the new count.
        for (int i = 1; i <= textBuffer[0]; i++)
            textBuffer[i] = 0;
        textBuffer[0] = 0;
        Log.wrapText(pageText, textBuffer, 210, (short) 124);
        lineCount = textBuffer[0];

        Log.setAsset(Config.fonts[0]);
        lineHeight = Log.lineHeight();

        Log.setAsset(Config.fonts[0]);
        // For example, 30 lines of 12 pixels give 360. The text then ends at 488, so tick lets
        // DOWN scroll in steps of 5 until scrollOffset reaches -112, where the bottom sits at 248.
        textHeight = lineCount * lineHeight;

        // Each page starts at the top of the text window.
        scrollOffset = 128;
        frameDelay = 28;
    }

    /**
     * readIndex -1 with writeIndex 0 marks an empty queue for dialog-mode tick and draw. The next
     * entry queued goes to slot 0, which is then the one advancePage reads.
     */
    public static void clearQueue() {
        readIndex = -1;
        writeIndex = 0;
    }

    /**
     * Moves to the next queued entry. In menu mode it steps readIndex forward, at most to 15, and
     * reloads. In dialog mode it resets the box animation, restores a subState saved for an icon
     * page, and either ends the dialog or loads, wraps and paginates the next entry.
     */
    private static void advancePage() {
        if (menuMode) {
            if (readIndex < 15) {
                readIndex++;
                loadCurrent();
            }
        } else {
            // Each new dialog page starts as a 1-pixel box that draw grows again, and frameDelay
            // only counts down once animComplete is set.
            animStep = 1;
            animWidth = 1;
            animHeight = 1;
            animGrowing = false;
            animComplete = false;


            // Undoes the subState 2 forced for the previous icon page.
            if (AiState.savedSub != -1) {
                AiState.subState = AiState.savedSub;
                AiState.savedSub = -1;
            }
            hasIcon = false;

            // last queued page shown: restore the previous state
            if ((writeIndex - readIndex + 16) % 16 == 1) {
                // The difference is 1 when readIndex is the last written slot. After one entry is
                // queued, readIndex -1 and writeIndex 1 give 2, so slot 0 is shown; then readIndex
                // 0 gives 1 and the dialog ends. readIndex stays on the last shown slot.
                AiState.setState(AiState.prevState, false);
                AiState.setPendingState(AiState.prevPending);
                World.dialogState = 0;
                Keys.consume(1);
                return;
            }


            readIndex = (readIndex + 1) % 16;
            short pageId = pageIds[readIndex];
            flagBits = flags[readIndex];
            currentMode = modes[readIndex];
            rowCount = rowCounts[readIndex];
            frameDelay = timings[readIndex];


            // Modes 1 to 31 mark an icon page. Modes 2, 4, 8 and 16 pick the icon frame, and other
            // values in that range keep the previous iconIndex.
            if (currentMode > 0 && currentMode < 32) {
                hasIcon = true;
                switch (currentMode) {
                    case 2:
                        iconIndex = 0;
                        break;
                    case 4:
                        iconIndex = 3;
                        break;
                    case 8:
                        iconIndex = 2;
                        break;
                    case 16:
                        iconIndex = 1;
                        break;
                }
            }

            if (hasIcon) {
                // Saved here and restored by the next advancePage call.
                AiState.savedSub = AiState.subState;
                AiState.subState = 2;
            }

            String debugText = "str = " + pageId;
            pageText = Log.loadString(pageId, pageText);
            Log.setAsset(Config.fonts[0]);
            // The wrap uses the same -3 spacing that draw sets before drawing the lines, so line
            // breaks match what is drawn.
            Log.setExtraSpacing(-3);

            // Works out to screenWidth - 25, for example 215 on a 240-pixel screen.
            int wrapWidth = (Config.screenWidth - 10 - 5) - 10;


            for (int i = 1; i <= textBuffer[0]; i++)
                textBuffer[i] = 0;
            textBuffer[0] = 0;
            Log.wrapText(pageText, textBuffer, wrapWidth, (short) 124);

            // Two of the rowCount rows are kept for the frame, so a page shows at most rowCount
            // - 2 lines. If either value is 0, the next division throws.
            linesPerPage = Math.min(textBuffer[0], rowCount - 2);
            pageCount = (textBuffer[0] + linesPerPage - 1) / linesPerPage;
            pageIndex = 0;


            // pageCounter is only rebuilt for text that spans more than one page.
            if (pageCount > 1) {
                pageCounter.clear();
                pageCounter.appendInt(pageIndex + 1);
                pageCounter.appendString("/");
                pageCounter.appendInt(pageCount);
            }

            Log.setExtraSpacing(0);

            if ((flagBits & 4) == 0)
                Keys.consume(2);
        }
    }

    /**
     * Handles one frame of input. In menu mode it updates the menu, reacts to page and exit keys,
     * and scrolls the text with held UP and DOWN. In dialog mode it counts frameDelay down after
     * the box opens; once the delay is zero or less, FIRE or SOFT_LEFT advance, and STAR or POUND
     * pick a choice when AiState allows.
     */
    public static void tick() {
        if (menuMode) {

            Menu.update();

            if (Keys.isPressed(Keys.FIRE)) {

                // A later page is queued when readIndex < writeIndex - 1. For example, with 3
                // pages queued writeIndex is 3, so FIRE advances from slots 0 and 1 but exits from
                // slot 2.
                if (readIndex < writeIndex - 1) {
                    advancePage();
                    return;
                } else {

                    // Leaving from the last page: a debriefing goes to menu 24 and screenMode 4
                    // after a win, or to menu 6 otherwise, and a briefing goes to menu 25. The
                    // pager then switches to dialog mode with a cleared queue.
                    if (debriefing) {
                        if (World.won) {
                            Menu.open(24);
                            Config.screenMode = 4;
                        } else {
                            Menu.open(6);
                        }
                    } else {
                        Menu.dirty = true;
                        Menu.locked = true;
                        Menu.open(25);
                    }
                    menuMode = false;
                    clearQueue();
                    return;
                }
            } else if (Keys.isPressed(Keys.SOFT_RIGHT)) {

                // Steps back one page. On the first page, and only outside a debriefing, it closes
                // the menu and returns to menu 0 or 6 depending on backEnabled.
                if (readIndex > 0) {
                    if (readIndex > 0) {
                        readIndex--;
                        loadCurrent();
                    }
                } else if (!debriefing) {
                    Menu.close();
                    if (backEnabled) {
                        Menu.open(0);
                    } else {
                        Menu.open(6);
                    }
                    clearQueue();
                }
                return;
            } else if (Keys.isPressed(Keys.SOFT_LEFT)) {

                // Leaves from any page with the same menus as FIRE on the last page, except that
                // screenMode is not set here.
                if (debriefing) {
                    if (World.won) {
                        Menu.open(24);
                    } else {
                        Menu.open(6);
                    }
                } else {
                    Menu.dirty = true;
                    Menu.locked = true;
                    Menu.open(25);
                }
                menuMode = false;
                clearQueue();
                return;
            } else if (Keys.isPressed(524288) && !debriefing) {
                Menu.close();
                Menu.open(6);
                clearQueue();
                return;
            }

            Log.setAsset(Config.fonts[0]);


            // The text window runs from y 128 to 248. DOWN moves the text up 5 pixels while its
            // bottom is below 248, so that bottom can stop up to 4 pixels above 248. UP moves the
            // text back down; because every step from 128 is 5, scrollOffset returns exactly to
            // 128.
            if (scrollOffset + textHeight > 248 && Keys.isHeld(Keys.DOWN))
                scrollOffset -= 5;
            if (scrollOffset < 128 && Keys.isHeld(Keys.UP))
                scrollOffset += 5;
            return;
        }

        // Dialog mode; it runs only while the queue is not in its cleared state.
        if (readIndex != -1 || writeIndex != 0) {
            // frameDelay only falls while animComplete is set, so keys count only after the box
            // has opened and the delay has run out.
            if (frameDelay <= 0) {
                if (!Keys.wasPressed(Keys.FIRE) && !Keys.wasPressed(Keys.SOFT_LEFT)) {
                    // STAR and POUND each need their bit in AiState.flags and AiState.timer at 0
                    // or less. They leave by setting state 2 with choice 0 or 1, without going
                    // through advancePage's restore of the saved state.
                    if (Keys.wasPressed(Keys.STAR) && (AiState.flags & 0x2) != 0) {
                        if (AiState.timer <= 0) {
                            AiState.setState(2, true);
                            AiState.choice = 0;
                            AiState.setPendingState(0);
                            World.dialogState = 0;
                            Keys.consume(1);
                        }
                    } else if (Keys.wasPressed(Keys.POUND) && (AiState.flags & 0x4) != 0) {
                        if (AiState.timer <= 0) {
                            AiState.setState(2, true);
                            AiState.choice = 1;
                            AiState.setPendingState(0);
                            World.dialogState = 0;
                            Keys.consume(1);
                        }
                    }
                    return;
                }
                // Flips to the next page of the same text while one remains; otherwise advancePage
                // moves to the next entry or ends the dialog.
                needsRedraw = true;
                if (pageIndex < pageCount - 1)
                    pageIndex++;
                else if (pageIndex == pageCount - 1)
                    advancePage();
                Keys.consume(1);

                // By now advancePage may have loaded a new entry, so this mode can belong to the
                // entry just shown rather than the one the key was pressed on.
                if (currentMode == 128) {
                    AiState.closeRequested = true;
                }
            } else if (animComplete) {
                frameDelay--;
            }
        }
    }

    /**
     * Paints the current page. Menu mode draws up to two item icons with frames, a label bar for
     * selectedItem, the framed text window at scrollOffset and the soft-key panels. Dialog mode
     * also advances the opening animation, so the box grows once per call, then draws the header,
     * page text, page counter, icon and prompt.
     */
    static void draw(Painter g) {
        if (menuMode) {
            // theme is 1 when the stage's first level value is 1. It picks palettes, the fill
            // colour, the title string and the panel theme.
            int theme = 0;
            if (World.levelData(World.stage, 0) == 1)
                theme = 1;
            if (theme == 0)
                ObjectTable.slots[9].setPaletteIndex(0);
            else
                ObjectTable.slots[9].setPaletteIndex(1);

            Log.setAsset(Config.fonts[0]);
            Anim icons = ObjectTable.slots[27];

            // Left icon box. The selected item gets palette 0 or 2 depending on theme and any
            // other item palette 1. The icon is placed at 68 - bbox[3], so its measured extent
            // ends at y 68.
            if (leftSlot >= 0) {
                if (selectedItem != leftSlot)
                    icons.setPaletteIndex(1);
                else if (theme == 0)
                    icons.setPaletteIndex(0);
                else
                    icons.setPaletteIndex(2);

                ObjectTable.slots[9].drawFrame(151, 0, 55, 0);
                int[] bbox = icons.measureFrame(leftSlot, 0, 0, 0);
                icons.drawFrame(leftSlot, 30, 68 - bbox[3], 0);
                icons.setPaletteIndex(0);

                // Menu.render is clipped to the icon box and drawn only into the selected one.
                g.setClip(30, 4, 60, 68);
                if (selectedItem == leftSlot)
                    Menu.render(g, false);

                // Frame edges are tiled in 24-pixel steps under clips, then the corners are drawn
                // with the clip reset to the full screen.
                int i;
                for (i = 0; i < 3; ++i) {
                    ObjectTable.slots[9].drawFrame(112, 26 + i * 24 + 24, 8, 5);
                    ObjectTable.slots[9].drawFrame(112, 26 + i * 24, 68, 6);
                }

                g.setClip(26, 8, 68, 60);
                for (i = 0; i < 3; ++i) {
                    ObjectTable.slots[9].drawFrame(112, 30, 8 + i * 24 + 24, 3);
                    ObjectTable.slots[9].drawFrame(112, 90, 8 + i * 24, 0);
                }

                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                ObjectTable.slots[9].drawFrame(113, 30, 8, 3);
                ObjectTable.slots[9].drawFrame(160, 75, 3, 0);
                ObjectTable.slots[9].drawFrame(113, 30, 68, 1);
                ObjectTable.slots[9].drawFrame(113, 90, 68, 0);
            }

            // Same as the left box, shifted 120 pixels to the right.
            if (rightSlot >= 0) {
                if (selectedItem != rightSlot)
                    icons.setPaletteIndex(1);
                else if (theme == 0)
                    icons.setPaletteIndex(0);
                else
                    icons.setPaletteIndex(2);

                ObjectTable.slots[9].drawFrame(151, 210, 55, 0);
                int[] bbox = icons.measureFrame(rightSlot, 0, 0, 0);
                icons.drawFrame(rightSlot, 150, 68 - bbox[3], 0);
                icons.setPaletteIndex(0);

                g.setClip(150, 4, 60, 68);
                if (selectedItem == rightSlot)
                    Menu.render(g, false);

                int i;
                for (i = 0; i < 3; ++i) {
                    ObjectTable.slots[9].drawFrame(112, 146 + i * 24 + 24, 8, 5);
                    ObjectTable.slots[9].drawFrame(112, 146 + i * 24, 68, 6);
                }

                g.setClip(146, 8, 68, 60);
                for (i = 0; i < 3; ++i) {
                    ObjectTable.slots[9].drawFrame(112, 150, 8 + i * 24 + 24, 3);
                    ObjectTable.slots[9].drawFrame(112, 210, 8 + i * 24, 0);
                }

                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                ObjectTable.slots[9].drawFrame(160, 165, 3, 1);
                ObjectTable.slots[9].drawFrame(113, 210, 8, 2);
                ObjectTable.slots[9].drawFrame(113, 150, 68, 1);
                ObjectTable.slots[9].drawFrame(113, 210, 68, 0);
            }

            int color = 1610885748;
            if (theme == 1)
                color = 1617302034;

            // A non-negative selectedItem draws a label bar at y 78. Items 0 to 3 map to string
            // ids 27, 25, 26 and 24, and any other value loads string 0.
            if (selectedItem >= 0) {
                Geometry.fillTranslucent(g, color, 7, 78, 230, 20);

                g.setClip(11, 74, 222, 28);
                int i;
                for (i = 0; i < 10; ++i) {
                    ObjectTable.slots[9].drawFrame(112, 3 + i * 24 + 24, 78, 5);
                    ObjectTable.slots[9].drawFrame(112, 3 + i * 24, 98, 6);
                }

                g.setClip(3, 78, 238, 20);
                for (i = 0; i < 1; ++i) {
                    ObjectTable.slots[9].drawFrame(112, 11, 102, 3);
                    ObjectTable.slots[9].drawFrame(112, 233, 78, 0);
                }

                g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
                ObjectTable.slots[9].drawFrame(113, 11, 78, 3);
                ObjectTable.slots[9].drawFrame(113, 233, 78, 2);
                ObjectTable.slots[9].drawFrame(113, 11, 98, 1);
                ObjectTable.slots[9].drawFrame(113, 233, 98, 0);

                Log.setAsset(Config.fonts[0]);
                i = 0;
                switch (selectedItem) {
                    case 0:
                        i = 27;
                        break;
                    case 1:
                        i = 25;
                        break;
                    case 2:
                        i = 26;
                        break;
                    case 3:
                        i = 24;
                        break;
                }
                ByteText text = Log.loadString(i, null);
                Log.drawString(text, 17, 78, 6);
            } else if (World.stage == 0 || World.stage == 6) {
                ByteText title;
                ByteText text = new ByteText("");
                if (theme == 1) {
                    title = Log.loadString(910, text);
                } else {
                    title = Log.loadString(911, text);
                }

                Log.setAsset(Config.fonts[3]);
                Log.drawString(title, Config.screenWidth >> 1, Config.screenHeight / 6, 3);
                Log.setAsset(Config.fonts[0]);
            }

            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            Geometry.fillTranslucent(g, color, 7, 108, 230, 160);

            g.setClip(11, 104, 222, 168);
            int i;
            for (i = 0; i < 10; ++i) {
                ObjectTable.slots[9].drawFrame(112, 3 + i * 24 + 24, 108, 5);
                ObjectTable.slots[9].drawFrame(112, 3 + i * 24, 268, 6);
            }

            g.setClip(3, 108, 238, 160);
            for (i = 0; i < 7; ++i) {
                ObjectTable.slots[9].drawFrame(112, 11, 108 + i * 24 + 24, 3);
                ObjectTable.slots[9].drawFrame(112, 233, 108 + i * 24, 0);
            }

            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);
            ObjectTable.slots[9].drawFrame(113, 11, 108, 3);
            ObjectTable.slots[9].drawFrame(113, 233, 108, 2);
            ObjectTable.slots[9].drawFrame(113, 11, 268, 1);
            ObjectTable.slots[9].drawFrame(160, 217, 273, 2);

            g.setClip(7, 108, 230, 160);
            Menu.render(g, false);

            // The text clip of 210 by 120 from y 128 matches the 210-pixel wrap width in
            // loadCurrent and the 128 and 248 limits used by tick.
            g.setClip(17, 128, 210, 120);
            Log.setAsset(Config.fonts[0]);
            Log.drawSpan(pageText, textBuffer, 1, lineCount, 17, scrollOffset, 4);

            g.setClip(17, 128, 210, 180);
            // Once the text bottom is at or above 248, string 15 is drawn at y 248, below the last
            // line.
            if (scrollOffset + textHeight <= 248) {
                ByteText text = Log.loadString(15, Config.scratchText);
                Log.drawString(text, Config.screenWidth >> 1, 248, 3);
            }

            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

            // scroll arrows
            if (scrollOffset < 128) {
                ObjectTable.slots[9].drawFrame(166, (Config.screenWidth >> 1) - 10, 114, 0);
            }
            if (scrollOffset + textHeight > 248) {
                ObjectTable.slots[9].drawFrame(165, (Config.screenWidth >> 1) - 10, 249, 0);
            }

            if (theme == 1)
                ObjectTable.slots[40].setPaletteIndex(1);

            ObjectTable.slots[40].drawCell(0, 0, Config.screenHeight - 25, 0, 0);

            int panelTheme = 0;
            if (theme == 1)
                panelTheme = 1;
            AiState.showPanel(24, true, 0, false, panelTheme);

            if (!debriefing)
                AiState.showPanel(19, false, 0, false, panelTheme);

            return;
        }

        int[] iconBounds = null;
        Log.setAsset(Config.fonts[0]);
        Log.setExtraSpacing(-3);
        // Dialog path; it is skipped while the queue is cleared.
        if (readIndex != -1 || writeIndex != 0) {
            int displayLines;

            // With flagBits exactly 1 the box keeps the height of a full page, even on a shorter
            // last page. With 7 lines at 3 per page, page index 2 shows min(3, 7 - 6) = 1 line,
            // and the box is sized for 3 lines rather than 1.
            if (flagBits == 1) {
                lineCount = linesPerPage;
                displayLines = Math.min(linesPerPage, textBuffer[0] - pageIndex * linesPerPage);
            } else {
                displayLines = Math.min(linesPerPage, textBuffer[0] - pageIndex * linesPerPage);
                lineCount = Math.min(linesPerPage, textBuffer[0] - pageIndex * linesPerPage);
            }
            // Equals screenWidth - 15, so the page count below is drawn at screenWidth - 30.
            int wrapWidth = (Config.screenWidth - 5) - 10;

            Anim icons = ObjectTable.slots[27];
            int textTop = 69;
            int textBottom = 0;
            // With an icon, the text starts below the icon's measured height from y 69; without
            // one it starts at 123. textBottom adds two spare lines. animTop is the middle of the
            // box, which with an icon also takes in 24 pixels above textTop.
            if (hasIcon && iconIndex >= 0) {
                icons.setPaletteIndex(0);
                iconBounds = icons.measureFrame(iconIndex, 0, 0, 0);
                textTop = 69 + iconBounds[3];
                textBottom = textTop + (lineCount + 2) * Log.lineHeight();
                animTop = (textBottom + (textTop - 24)) >> 1;
            } else {
                textTop += 54;
                textBottom = textTop + (lineCount + 2) * Log.lineHeight();
                animTop = (textBottom + textTop) >> 1;
            }

            // the box opens horizontally first, then vertically
            if (animGrowing) {
                // Width grows in steps of 1, 5, 9, ... until it reaches half the screen width,
                // then height grows in steps of 1, 3, 5, ... until animTop + animHeight reaches
                // textBottom. On a 240-pixel screen the width runs 2, 7, 16, 29, 46, 67, 92 and is
                // set to 120 on the eighth call.
                if (animHeight + animStep + animTop < textBottom) {
                    animHeight += animStep;
                    animStep = animStep + 2;
                } else {
                    animHeight = textBottom - animTop;
                    animComplete = true;
                }
            } else if (animWidth + animStep < Config.screenWidth >> 1) {
                animWidth += animStep;
                animStep = animStep + 4;
            } else {
                animWidth = Config.screenWidth >> 1;
                animStep = 1;
                animGrowing = true;
            }

            short headerId = headerIds[readIndex];
            // While opening, drawing is clipped to a rectangle centred on the screen and on
            // animTop, 2 * animWidth wide and 2 * animHeight + 2 tall.
            if (!animComplete)
                g.setClip((Config.screenWidth >> 1) - animWidth, animTop - animHeight, 2 * animWidth, 2 * animHeight + 4 - 2);

            // When there is a header or an icon, the dark fill reaches above textTop to cover the
            // header row.
            if (hasIcon && iconIndex >= 0 || headerId != -1) {
                Geometry.fillTranslucent(g, Integer.MIN_VALUE, 0, textTop - 12 - (Log.lineHeight() >> 1) - 5, Config.screenWidth, textBottom - textTop + 12 + (Log.lineHeight() >> 1) + 5);
            } else {
                Geometry.fillTranslucent(g, Integer.MIN_VALUE, 0, textTop, Config.screenWidth, textBottom - textTop);
            }

            if (headerId != -1) {
                // Icon modes draw only the header label with a colon. Other modes also draw
                // banners and a bevelled vertical line at 80% of the screen width, coloured
                // according to World.sideA.
                switch (currentMode) {
                    case 2:
                    case 4:
                    case 8:
                    case 16:
                        Log.setAsset(Config.fonts[3]);
                        ByteText iconLabel = Log.loadString(headerId, null).appendString(":");
                        Log.drawString(iconLabel, 20 - 5, (textTop - 12 - (Log.lineHeight() >> 1)) - 15, 20);
                        break;
                    default:
                        Menu.drawBanner(Config.screenWidth, 21, 0, (textTop - 12 - (Log.lineHeight() >> 1)) - 5);
                        Log.setAsset(Config.fonts[3]);
                        ByteText label = Log.loadString(headerId, null).appendString(":");
                        Log.drawString(label, 20 - 5, textTop - 12 - (Log.lineHeight() >> 1), 20);
                        Menu.drawBanner((Config.screenWidth << 3) / 10, 21, 0, textTop - 12 + Log.lineHeight() - 10);
                        int lineTop = textTop - 12 - (Log.lineHeight() >> 1);
                        int lineBottom = textTop - 12 + Log.lineHeight() - 10;
                        int lineX = (Config.screenWidth << 3) / 10;

                        int outerColor;
                        int middleColor;
                        int innerColor;
                        int cornerColor;

                        if (World.sideA == 0) {
                            outerColor = 145123;
                            middleColor = 431097;
                            innerColor = 138882;
                            cornerColor = 133947;
                        } else {
                            outerColor = 9114901;
                            middleColor = 10229784;
                            innerColor = 5311500;
                            cornerColor = 2426374;
                        }

                        g.setColor(outerColor);
                        g.drawLine(lineX, lineBottom, lineX, lineTop);
                        g.setColor(middleColor);
                        g.drawLine(lineX + 1, lineBottom + 1, lineX + 1, lineTop);
                        g.setColor(innerColor);
                        g.drawLine(lineX + 2, lineBottom + 2, lineX + 2, lineTop);
                        g.setColor(cornerColor);
                        g.drawLine(lineX + 2, lineBottom + 3, lineX + 3, lineBottom + 3);
                        g.drawLine(lineX + 3, lineBottom + 3, lineX + 3, lineTop + 1);
                }

                Log.setAsset(Config.fonts[0]);
            } else {
                Menu.drawBanner(Config.screenWidth, 21, 0, textTop);
            }


            int textY = 0;
            textY = textTop + Log.lineHeight();

            if (pageCount > 1) {
                ByteText separator = new ByteText(64, 1);
                separator.appendString("/");
                Geometry.drawPageCount(pageIndex + 1, pageCount, separator, wrapWidth + 5 - 20, textTop, 1);
            }

            Log.setAsset(Config.fonts[0]);
            // Modes 128 and 256 draw the lines at the horizontal middle with anchor 1, others at x
            // 15 with anchor 4. The span starts at table entry 1 + pageIndex * linesPerPage.
            if (currentMode == 128 || currentMode == 256) {
                Log.drawSpan(pageText, textBuffer, 1 + pageIndex * linesPerPage, displayLines, Config.screenWidth >> 1, textY, 1);
            } else {
                Log.drawSpan(pageText, textBuffer, 1 + pageIndex * linesPerPage, displayLines, 15, textY, 4);
            }
            // The top banner follows the box edge only while it is opening; the bottom banner is
            // always drawn at animTop + animHeight.
            if (!animComplete)
                Menu.drawBanner(Config.screenWidth, 21, 0, (animTop - animHeight));

            Menu.drawBanner(Config.screenWidth, 21, 0, (animTop + animHeight));
            g.setClip(0, 0, Config.screenWidth, Config.screenHeight);

            // The icon appears only after the box is open, placed so its measured height ends at
            // textTop.
            if (animComplete) {
                if (hasIcon && iconIndex >= 0) {
                    icons.drawFrame(iconIndex, 10, textTop - iconBounds[3], 0);
                }
            }


            Log.setExtraSpacing(0);

            // The prompt shows only when frameDelay is exactly 0, the point at which tick starts
            // to accept FIRE and SOFT_LEFT.
            if (frameDelay == 0) {
                ByteText prompt = Log.loadString(5, Config.scratchText);
                AiState.showSoftKey(prompt, true, 0, true, true, 0);
            }
        }
    }
}

/*
 * Runs the front-end menus as nine numbered screens. handleKey() and handlePointer() act on input
 * for the current screenState, update() applies drag selection and animation each frame, and
 * draw() paints the current screen and then any slide overlay. Moving between screens goes through
 * pushState() or popState(), which save selectedIndex per screen in savedIndices, keep a history
 * in stateStack and start a slide through beginTransition(). The switch itself happens later, when
 * update() sees the closing slide reach 0 and calls changeState(), which restores the saved
 * selection and recomputes per-screen data. The static menuItems, optionItems and toggleItems
 * arrays are read without checks, so they must be filled before their screens are shown.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;

public final class MenuScreen {

    /**
     * Index of the screen now shown, one of the SCREEN_ constants; it changes only in
     * changeState(), after a slide has closed.
     */
    private int screenState;
    /**
     * First entry shown on the scrolling lists: the achievements list counts it in objective rows,
     * the instructions list in counted entries, and every successful pushState() resets it to 0.
     */
    public int scrollOffset;

    //Screen Marks
    private static final int SCREEN_TITLE_MENU = 0;
    /**
     * Screen values index savedIndices, which has 9 slots, and are stored as bytes in stateStack;
     * value 0 is the list over Player.languageCount entries.
     */
    private static final int SCREEN_TITLE = 1;
    private static final int SCREEN_OPTIONS = 2;
    private static final int SCREEN_AUDIO = 3;
    private static final int SCREEN_ACHIEVEMENTS = 4; //Achievements Screen
    private static final int SCREEN_INSTRUCTIONS = 5; //Instructions Screen
    private static final int SCREEN_LEVEL_SELECT = 6; //Level Select Screen
    private static final int SCREEN_LEVEL_INTRO = 7;
    private static final int SCREEN_RESOLUTION = 8;


    public int selectedIndex; // currently highlighted menu item

    /**
     * Objectives index of the highlighted achievement row, set by drawItemList() and copied into
     * Player.currentObjective when the row is chosen.
     */
    private int lastSelectedItem;
    private int instructionCount; // visible instruction entries
    /**
     * Number of objectives with non-zero state, recounted by update() each frame; it bounds
     * downward movement on the achievements screen.
     */
    private int listedCount;
    /**
     * Number of achievement rows that fit above the cut-off; update() sets it to listedCount and
     * drawItemList() lowers it when a row overflows.
     */
    public int fittingCount;
    /**
     * Instruction rows on screen; handleKey() uses instructionCount minus this value as the
     * largest scroll offset.
     */
    private int visibleRows;
    /**
     * Level rows counted by the last draw() of the level list; handlePointer() sizes its tap area
     * from it.
     */
    private int entryCount;
    private int activeCmd, backCmd; // screens opened by the select and back keys
    /**
     * Set by requestScreen() just before Player.changeMode(8), holding that call's mode argument
     * after adjustment.
     */
    public int subMode;
    /**
     * Title-menu row spacing in pixels: the line height of asset 10 minus 6, computed in
     * changeState() each time the title is entered.
     */
    private int rowHeight;
    private byte[] savedIndices; // selection index per screen
    /**
     * Eight slots; pushState() writes slots 1 to 7 and popState() reads the slot at stackDepth.
     */
    private byte[] stateStack; // history stack
    /**
     * Number of pushed screens: 0 means nothing has been pushed, and pushState() will not go past
     * 7.
     */
    public int stackDepth;

    private Button scroller; // animated marker drawn at the selected row

    public boolean animating; // is a slide transition in progress?
    public boolean slidingOut; // direction of transition
    public int pendingState; // screen to transition into
    public int slideOffset; // 0..100 slide progress
    public boolean slideDone; // slide easing finished

    private ByteText titleText; // header and body text of the info screen
    private ByteText bodyText;

    public int promptTextId; // text id shown by the prompt screen

    /**
     * Text ids of the title-menu entries; ids 6 and 11 can be hidden, which every mapping between
     * row and index has to allow for.
     */
    public static int[] menuItems;
    /**
     * Text ids of the options entries, dispatched by activateOption().
     */
    public static int[] optionItems;
    /**
     * Text ids of the audio screen entries, dispatched by activateToggle() and given a value
     * column in draw().
     */
    public static int[] toggleItems;
    public static boolean confirmRequired;// whether starting a game needs a confirmation prompt
    private static boolean helpHidden;// hide the menu entry with id 6
    private static int menuCount;//number of visible title-menu items
    public static int countdown = -1;// frame countdown for delayed actions
    /**
     * Y just below the last achievement row drawn by drawItemList(); handlePointer() scrolls down
     * on presses below it.
     */
    static int contentHeight;

    //Loads the header and body text and opens the info screen
    private boolean loadHeader(int titleId, int textId) {

        // An id of -1 leaves that text null, and draw() then skips it.
        if (titleId != -1) {
            titleText = Log.loadString(titleId, titleText);
        } else {
            titleText = null;
        }
        if (textId != -1) {
            Player.hudText = Log.loadString(textId, Player.hudText);
            // Text 204 gets its body from Player.hudText with the "MIDlet-Version" property
            // swapped in, instead of being loaded into bodyText directly.
            if (textId == 204) {
                String version = SDKMIDlet.a("MIDlet-Version");
                bodyText = Player.hudText.replace(version);

            } else {
                bodyText = Log.loadString(textId, bodyText);
            }
            Log.setAsset(Player.assetTable[0]);
            // Wrapped at 220 pixels. Player.wrapLines[0] then holds the line count that paging on the level
            // intro relies on.
            Player.wrapLines = Log.wrapText(bodyText, Player.wrapLines, 220, (short) 124);
        } else {
            bodyText = null;
        }

        // Opens the info screen even when both ids are -1; the result is false only when the
        // history is full.
        return pushState(SCREEN_LEVEL_INTRO);
    }

    //Pushes the current screen onto the stack and opens the target
    private boolean pushState(int target) {
        // Depth is raised first, so slot 0 is never written here and the first push lands in slot
        // 1.
        ++stackDepth;
        // At the cap, depth is held at 7 and nothing is saved or started, so the caller gets false
        // and the screen stays.
        if (stackDepth > 7) {
            stackDepth = 7;
            return false;
        } else {
            // Remembers the cursor so changeState() can restore it when this screen comes back.
            savedIndices[screenState] = (byte) selectedIndex;
            stateStack[stackDepth] = (byte) screenState;
            // Only starts the slide; screenState changes later, in changeState().
            beginTransition(target);
            // The new screen always starts scrolled to the top.
            scrollOffset = 0;
            return true;
        }
    }

    //Screen Handling
    private void requestScreen(int textId, int mode) {
        promptTextId = textId;
        // Modes 4, 6 and 8 are lowered by one, so 6 becomes 5; all other values, level indexes
        // included, pass through unchanged.
        if (mode == 4 || mode == 6 || mode == 8) {
            --mode;
        }
        subMode = mode;
        // Hands control to Player mode 8 and leaves this screen's state as it is.
        Player.changeMode(8);
    }

    private boolean popState() {
        // Only a depth already below zero takes this branch: depth returns to 0, this screen's
        // saved index is cleared and the title opens, and the false result lets some callers
        // switch to Player.changeMode(1) instead.
        if (stackDepth < 0) {
            stackDepth = 0;
            savedIndices[screenState] = 0;
            beginTransition(SCREEN_TITLE);
            return false;
        }
        // Saves the cursor as pushState() does, then slides to the screen stored at the current
        // depth before lowering the depth.
        savedIndices[screenState] = (byte) selectedIndex;
        beginTransition(stateStack[stackDepth]);
        --stackDepth;
        return true;
    }


    public MenuScreen() {
        // Starts on the title screen with an empty history; the static item arrays are not set
        // here.
        screenState = SCREEN_TITLE;
        stateStack = new byte[8];
        stackDepth = 0;
        savedIndices = new byte[9];
        titleText = null;
        bodyText = null;

        promptTextId = -1;
        animating = false;
        slidingOut = false;
        slideOffset = 0;
        slideDone = false;


        scrollOffset = 0;
        lastSelectedItem = 0;
        instructionCount = 0;

        fittingCount = 0;
        visibleRows = 0;
        entryCount = 0;
        // With -1 in activeCmd and backCmd, the prompt screen's keys pop instead of push.
        activeCmd = -1;
        backCmd = -1;
        subMode = 0;

        rowHeight = 0;

        // The scroller draws from sheet 10 and is animated by update() on the options and audio
        // screens.
        scroller = new Button();
        scroller.sheet = 10;
    }

    /**
     * Clears the menu history and records the level in Player.continueLevel, which the continue entry
     * (id 11) later uses to re-enter it.
     */
    public final void enterLevel(int levelIndex) {
        Player.timerEnabled = false;
        Player.deleteSavedGame();
        Player.timerSeconds = -1;
        Player.cache = null;
        // Empties the menu history so the next popState() starts from depth 0.
        stackDepth = 0;
        Player.currentLevel = levelIndex;
        Player.continueLevel = levelIndex;
        Player.markAchievementsShown();
        // The level's play state comes from column 3 of its levelData row and is passed to
        // Player.setState() as a byte.
        Player.setState((byte) Player.levelData[Player.currentLevel][3], false, false);
        GameCanvas.clearKeys(1);
    }

    private void activateMenuItem() {
        // Dispatch uses the text id of the selected entry, not its position, so changing the order
        // of menuItems keeps each entry's action.
        switch (menuItems[selectedIndex]) {
            case 5:
                // With no confirmation required, a new game clears every achievement's new flag,
                // saves them and enters level 0 at once; otherwise prompt text 137 is requested
                // with mode 0.
                if (!confirmRequired) {
                    for (int i = 0; i < Player.achievementCount; i++) {
                        Player.achievementNew[i] = false;
                    }
                    Player.saveAchievements();
                    enterLevel(0);
                    return;
                }
                requestScreen(137, 0);
                return;
            case 6:
                // Entry 6 leaves the menus through Player mode 3.
                Player.changeMode(3);
                return;
            case 11:
                stackDepth = 0;
                // Player.continueLevel is -1 when no level has been entered through enterLevel().
                if (Player.continueLevel != -1) {
                    enterLevel(Player.continueLevel);
                } else {
                    Player.setState((byte) Player.levelData[Player.currentLevel][3], false, false);
                }
                GameCanvas.clearKeys(1);
                return;
            case 47:
                // Entries 47, 119, 13 and 17 open sub-screens and push the title onto the history.
                pushState(SCREEN_INSTRUCTIONS);
                return;
            case 119:
                pushState(SCREEN_LEVEL_SELECT);
                return;
            case 13:
                pushState(SCREEN_AUDIO);
                return;
            case 17:
                pushState(SCREEN_ACHIEVEMENTS);
                return;
            case 202:
                // Entries 202 and 203 open the info screen with their own id as header and body
                // texts 204 and 205.
                loadHeader(202, 204);
                break;
            case 203:
                loadHeader(203, 205);
                return;
            default:
                break;
        }
    }

    private void moveSelection(boolean wrap, int count) {
        // True steps up and false steps down; both wrap within count and keep stepping past hidden
        // entries. Stepping down from index 0 when index 1 holds a hidden 11 lands on index 2. The
        // loop ends only if the first count entries include a shown one.
        if (wrap) {
            do {
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = count - 1;
                }
            } while (!confirmRequired && menuItems[this.selectedIndex] == 11 || helpHidden && menuItems[this.selectedIndex] == 6);

        } else {
            do {
                ++this.selectedIndex;
                if (this.selectedIndex > count - 1) {
                    this.selectedIndex = 0;
                }
            } while (!confirmRequired && menuItems[this.selectedIndex] == 11 || helpHidden && menuItems[this.selectedIndex] == 6);
        }
    }

    private void activateOption() {
        switch (optionItems[selectedIndex]) {
            // Option 4 opens the prompt screen with text 313; its first key then pushes the title,
            // and its second key pops because backCmd is -1.
            case 4: {
                activeCmd = SCREEN_TITLE;
                backCmd = -1;
                promptTextId = 313;
                pushState(SCREEN_RESOLUTION);
                break;
            }
            case 11: {
                GameCanvas.clearKeys(1);
                // defaultMode is read before changeMode(1) runs, and that value is what
                // startGame() receives.
                byte mode = Player.defaultMode;
                Player.changeMode(1);
                Player.startGame(mode);
                break;
            }
            case 13: {
                pushState(SCREEN_AUDIO);
                break;
            }
            case 17: {
                pushState(SCREEN_ACHIEVEMENTS);
                break;
            }
            case 47: {
                pushState(SCREEN_INSTRUCTIONS);
                break;
            }
            case 203: {
                this.loadHeader(203, 205);
                break;
            }
            case 316: {
                // Option 316 requests prompt text 315 with the current level as mode, which
                // requestScreen() may lower by one.
                this.requestScreen(315, Player.currentLevel);
                break;
            }
        }
    }

    private void activateToggle() {
        switch (toggleItems[selectedIndex]) {
            case 70:

            {
                // Only the flag flips here; draw() shows text 67 or 68 from it.
                Player.musicEnabled = !Player.musicEnabled;
                break;
            }
            case 15: {
                // The state is read back after setting, so the sound and the countdown start only
                // when the player reports itself enabled.
                Player.soundPlayer.setEnabled(!Player.soundPlayer.isEnabled());
                if (Player.soundPlayer.isEnabled()) {
                    Player.playSound(39);
                    // Starts the 20-frame countdown that update() uses to stop the soundPlayer again.
                    countdown = 20;
                    break;
                }
                break;
            }
            case 1: {
                // Entry 1 opens screen 0, the list over Player.languageCount entries.
                pushState(SCREEN_TITLE_MENU);
                break;
            }
        }
    }

    public final void handleKey(int key) {
        // Input is dropped for the whole slide, both the closing and the opening phase.
        if (animating) {
            return;
        }
        // Each screen reads two action groups, keys 32, 4096, 16 or Player.backFlag and keys 64,
        // 524288 or Player.confirmFlag, plus up keys 1 or 512 and down keys 2 or 32768.
        switch (screenState) {
            case SCREEN_TITLE_MENU: {
                // The first group commits the highlighted language through Log.select() before
                // returning; the second group returns without committing.
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    Log.select(this.selectedIndex);
                    this.popState();
                } else if (key == 64 || key == 524288 || Player.confirmFlag) {
                    this.popState();
                } else if ((key == 1 || key == 512) && --this.selectedIndex < 0) {
                    this.selectedIndex = Player.languageCount - 1;
                } else if (key == 2 || key == 32768) {
                    // Down wraps with modulo, so with 3 languages index 2 goes back to 0.
                    this.selectedIndex = (this.selectedIndex + 1) % Player.languageCount;
                }
                break;
            }
            case SCREEN_TITLE: {
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    this.activateMenuItem();
                } else if (key == 64 || key == 524288) {
                    // Here the second group leaves the menus through Player.changeMode(7) instead
                    // of popping.
                    Player.changeMode(7);
                } else if (key == 1 || key == 512) {
                    this.moveSelection(true, menuItems.length);
                } else if (key == 2 || key == 32768) {
                    this.moveSelection(false, menuItems.length);
                }
                break;
            }
            case SCREEN_OPTIONS: {
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    this.activateOption();
                } else if (key == 64 || key == 524288 || Player.confirmFlag) {
                    GameCanvas.clearKeys(1);
                    byte mode = Player.defaultMode;
                    Player.changeMode(1);
                    Player.startGame(mode);
                } else if ((key == 1 || key == 512) && --this.selectedIndex < 0) {
                    this.selectedIndex = optionItems.length - 1;
                } else if (key == 2 || key == 32768) {
                    this.selectedIndex = (this.selectedIndex + 1) % optionItems.length;
                }
                break;
            }
            case SCREEN_AUDIO: {
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    this.activateToggle();
                } else if (key == 64 || key == 524288 || Player.confirmFlag) {
                    this.popState();
                } else if ((key == 1 || key == 512) && --this.selectedIndex < 0) {
                    this.selectedIndex = toggleItems.length - 1;
                } else if (key == 2 || key == 32768) {
                    this.selectedIndex = (this.selectedIndex + 1) % toggleItems.length;
                }
                break;
            }
            case SCREEN_ACHIEVEMENTS: {
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    // Choosing a row makes that objective current; drawItemList() then draws its
                    // marker.
                    Player.currentObjective = this.lastSelectedItem;
                } else if (key == 64 || key == 524288 || Player.confirmFlag) {
                    // When the history cannot pop, Player mode 1 is entered instead.
                    if (!this.popState()) {
                        Player.changeMode(1);
                    }
                } else if (key == 1 || key == 512) {
                    if (this.selectedIndex > 0) {
                        --this.selectedIndex;
                    }
                    // Scrolls up once the selection moves above the first row shown.
                    if (this.selectedIndex < this.scrollOffset) {
                        --this.scrollOffset;
                    }
                } else if (key == 2 || key == 32768) {
                    if (this.selectedIndex < this.listedCount - 1) {
                        ++this.selectedIndex;
                    }
                    // Scrolls down once the selection passes scrollOffset plus fittingCount: with
                    // fittingCount 4 and offset 0, moving to index 5 sets the offset to 1.
                    if (this.selectedIndex > this.scrollOffset + this.fittingCount) {
                        ++this.scrollOffset;
                    }
                }
                break;
            }
            case SCREEN_INSTRUCTIONS: {
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    // selecting does nothing on this screen
                    break;
                }
                if (key == 64 || key == 524288 || Player.confirmFlag) {
                    if (!this.popState()) {
                        Player.changeMode(1);
                    }
                } else if (key == 1 || key == 512) {
                    // Steps the offset back until it lands on an entry isItemVisible() accepts, or
                    // reaches 0.
                    while (this.scrollOffset > 0) {
                        --this.scrollOffset;
                        if (!isItemVisible(this.scrollOffset)) {
                            continue;
                        }
                        break;
                    }
                } else if ((key == 2 || key == 32768) && this.scrollOffset < this.instructionCount - this.visibleRows) {
                    while (this.scrollOffset < this.instructionCount - this.visibleRows) {
                        ++this.scrollOffset;
                        if (!isItemVisible(this.scrollOffset + this.visibleRows)) {
                            continue;
                        }
                        break;
                    }
                }
                break;
            }
            case SCREEN_LEVEL_SELECT: {
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    if (!confirmRequired) {
                        for (int i = 0; i < Player.achievementCount; i++) {
                            Player.achievementNew[i] = false;
                        }
                        Player.saveAchievements();
                        // Enters the highlighted level directly; the selection here is a levelData
                        // index.
                        enterLevel(selectedIndex);
                    } else {
                        // With confirmation required, prompt text 314 is requested with the level
                        // index as mode.
                        requestScreen(314, selectedIndex);
                    }
                } else if (key == 64 || key == 524288 || Player.confirmFlag) {
                    popState();
                } else if (key == 1 || key == 512) {
                    // Up wraps to Player.unlockedLevel, the highest index selectable here. Levels
                    // whose levelData[i][7] is 0 are stepped over; they get no row in draw().
                    do {
                        --selectedIndex;
                        if (selectedIndex < 0) {
                            selectedIndex = Player.unlockedLevel;
                        }
                    } while (Player.levelData[selectedIndex][7] == 0);
                } else if (key == 2 || key == 32768) {
                    do {
                        ++selectedIndex;
                        // Down wraps with modulo unlockedLevel + 1. For example, unlockedLevel 3 steps
                        // through 0..3 and back to 0, skipping entries whose column 7 is 0.
                        selectedIndex %= (Player.unlockedLevel + 1);
                    } while (Player.levelData[selectedIndex][7] == 0);
                }
                break;
            }
            case SCREEN_LEVEL_INTRO: {
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    // selecting does nothing on this screen
                    break;
                }
                if (key == 64 || key == 524288 || Player.confirmFlag) {
                    popState();
                } else if ((key == 1 || key == 512 || key == 4 || key == 2048) && selectedIndex > 0) {
                    --selectedIndex;
                } else if ((key == 2 || key == 32768 || key == 8 || key == 8192) && Player.wrapLines[0] > (selectedIndex + 1) * 12) {
                    ++selectedIndex;
                }
                break;
            }
            case SCREEN_RESOLUTION: {
                if (key == 32 || key == 4096 || key == 16 || Player.backFlag) {
                    // activeCmd, when set, names the screen the first group opens; otherwise the
                    // first group pops.
                    if (activeCmd != -1) {
                        pushState(activeCmd);
                        break;
                    }
                    popState();
                    break;
                } else if (key == 64 || key == 524288 || Player.confirmFlag) {
                    // backCmd does the same for the second group.
                    if (backCmd != -1) {
                        pushState(backCmd);
                    } else {
                        popState();
                    }
                    break;
                }
                break;
            }
        }
    }

    public final void animateSlide() {
        // Drops the key presses not yet seen and eases the 0..100 slide offset.
        GameCanvas.clearKeys(1);
        if (slidingOut) {
            // The opening phase halves the distance to 100 each frame: 50, 75, 87, 93, 96, then 98
            // snaps to 100 and the slide ends.
            slideOffset = (slideOffset + 100) / 2;
            if (100 - slideOffset < 4) {
                slideOffset = 100;
                slideDone = true;
                animating = false;
            }
        } else {
            // The closing phase halves toward 0: 50, 25, 12, 6, 3, then snaps to 0 and turns into
            // the opening phase; update() switches screens on that frame.
            slideOffset /= 2;
            if (slideOffset < 4) {
                slideOffset = 0;
                slideDone = true;
                slidingOut = true;
            }
        }
    }

    public final void handlePointer(int x, int y, long pressed) {
        // Per-screen hit testing: soft-key rectangles at bottom, list rows
        // computed from the same row heights that draw() uses.
        switch (screenState) {
            case SCREEN_TITLE_MENU: {
                // The same rectangle drawSoftKeys() tests for the key drawn at x 13; the one at
                // 160 pairs with the key drawn at x 226.
                if (Geometry.contains(x, y, 0, 282, 60, 40)) {
                    Log.select(selectedIndex);
                    popState();
                } else if (Geometry.contains(x, y, 160, 282, 80, 40)) {
                    popState();
                } else {
                    // Rows are h apart around y 161 as in draw(), but this band starts 5 pixels
                    // higher. With line height 15 and 4 languages, h is 20 and the band runs from
                    // 116 to 196.
                    int h = Log.lineHeight() + 5;
                    int top = 161 - (h * Player.languageCount >> 1);
                    top -= 5;
                    // Presses above the list act as the up key, and presses between the list and
                    // the soft keys act as the down key.
                    if (Geometry.contains(x, y, 0, 0, 240, top)) {
                        handleKey(1);
                    }
                    int bottom = top + h * Player.languageCount;
                    if (Geometry.contains(x, y, 0, bottom, 322, 322 - bottom - 40)) {
                        handleKey(2);
                    }
                    if (Geometry.contains(x, y, 0, top, 240, bottom - top)) {
                        int old = selectedIndex;
                        // A press in the band selects and commits that row; an index out of range
                        // restores the old selection.
                        selectedIndex = (y - top) / h;
                        if (selectedIndex >= 0 && selectedIndex < Player.languageCount) {
                            Log.select(selectedIndex);
                            popState();
                        } else {
                            selectedIndex = old;
                        }
                    }
                    break;
                }

                break;
            }
            case SCREEN_TITLE: {
                // A press in the list band picks the row; presses above or
                // below it move the selection up or down.
                Log.setAsset(Player.assetTable[10]);
                // Same asset and spacing as rowHeight in changeState(), so rows map the way draw()
                // lays them out.
                int h = Log.lineHeight() - 6;
                int top = 100;
                int bottom = top + h * menuCount;
                if (Geometry.contains(x, y, 160, 282, 80, 40)) {
                    Player.changeMode(7);
                } else if (Geometry.contains(x, y, 0, 282, 60, 40)) {
                    activateMenuItem();
                } else if (y < top) {
                    moveSelection(true, menuItems.length);
                } else if (y < bottom) {
                    selectedIndex = (y - top) / h;
                    // Recomputed here with the same rule changeState() uses.
                    confirmRequired = !Log.recordMissing(1) || Player.continueLevel != -1;
                    // Turns the on-screen row into a menuItems index: rows after the first move
                    // one place on when 11 is hidden, and an index past 2 moves one more when 6 is
                    // hidden.
                    if (selectedIndex > 0 && !confirmRequired) {
                        ++selectedIndex;
                    }
                    if (selectedIndex > 2 && helpHidden) {
                        ++selectedIndex;
                    }
                    // The mapped entry is activated unless it is an 11 that is hidden.
                    if (confirmRequired || menuItems[selectedIndex] != 11) {
                        activateMenuItem();
                        break;
                    }
                } else if (y < 282) {
                    moveSelection(false, menuItems.length);
                }

                break;
            }
            case SCREEN_OPTIONS: {
                if (Geometry.contains(x, y, 0, 282, 60, 40)) {
                    activateOption();
                    if (selectedIndex == 0) {
                        // After the left key acts on option 0, Player.updateLayout() runs as well.
                        Player.updateLayout();
                    }
                } else if (Geometry.contains(x, y, 160, 282, 80, 40)) {
                    GameCanvas.clearKeys(1);
                    Player.changeMode(1);
                    Player.updateLayout();
                } else {
                    // Rows start at y 80, line height plus 8 apart; the band reaches 10 pixels
                    // below the last row, and presses above y 70 step up.
                    int h = Log.lineHeight() + 8;
                    int top = 80;
                    int bottom = top + h * optionItems.length;
                    bottom += 10;
                    if (Geometry.contains(x, y, 0, 0, 240, 70) && --selectedIndex < 0) {
                        selectedIndex = optionItems.length - 1;
                    }
                    if (Geometry.contains(x, y, 0, bottom, 322, 322 - bottom - 40)) {
                        selectedIndex = (selectedIndex + 1) % optionItems.length;
                    }
                    if (Geometry.contains(x, y, 0, top, 240, bottom - top)) {
                        int old = selectedIndex;
                        selectedIndex = (y - top) / h;
                        if (selectedIndex >= 0 && selectedIndex < optionItems.length) {
                            activateOption();
                        } else {
                            selectedIndex = old;
                        }
                    }
                    break;
                }

                break;
            }
            case SCREEN_AUDIO: {
                if (Geometry.contains(x, y, 0, 282, 60, 40)) {
                    activateToggle();
                } else if (Geometry.contains(x, y, 160, 282, 80, 40)) {
                    popState();
                } else {
                    // Laid out like options, but rows start at y 120 and presses above y 105 step
                    // up.
                    int h = Log.lineHeight() + 8;
                    int top = 120;
                    int bottom = top + h * toggleItems.length;
                    if (Geometry.contains(x, y, 0, 0, 240, 105) && --selectedIndex < 0) {
                        selectedIndex = toggleItems.length - 1;
                    }
                    if (Geometry.contains(x, y, 0, bottom, 322, 322 - bottom - 40)) {
                        selectedIndex = (selectedIndex + 1) % toggleItems.length;
                    }
                    if (Geometry.contains(x, y, 0, top, 240, bottom - top)) {
                        int old = selectedIndex;
                        selectedIndex = (y - top) / h;
                        if (selectedIndex >= 0 && selectedIndex < toggleItems.length) {
                            activateToggle();
                        } else {
                            selectedIndex = old;
                        }
                    }
                    break;
                }

                break;
            }
            case SCREEN_ACHIEVEMENTS:
                if (Geometry.contains(x, y, 0, 282, 60, 40)) {
                    Player.currentObjective = lastSelectedItem;
                } else if (Geometry.contains(x, y, 160, 282, 80, 40) && !popState()) {
                    Player.changeMode(1);
                    return;
                }
                // Presses above the first row scroll up, and presses below contentHeight, where
                // drawItemList() stopped, scroll down.
                if (y < 80) {
                    handleKey(1);
                } else if (y > contentHeight) {
                    handleKey(2);
                }
                break;
            case SCREEN_INSTRUCTIONS:
                // Only the key at x 226 acts; when the pop fails, keys are cleared and Player mode
                // 1 is entered.
                if (!Geometry.contains(x, y, 0, 282, 60, 40) && Geometry.contains(x, y, 160, 282, 80, 40) && !popState()) {
                    GameCanvas.clearKeys(1);
                    Player.changeMode(1);
                    return;
                }
                // 74 and 232 are the first row and the cut-off draw() uses for this list.
                if (y < 74) {
                    handleKey(1);
                } else if (y > 232) {
                    handleKey(2);
                }
                break;
            case SCREEN_LEVEL_SELECT: {
                if (Geometry.contains(x, y, 0, 282, 60, 40)) {
                    if (!confirmRequired) {
                        for (int i = 0; i < Player.achievementCount; i++) {
                            Player.achievementNew[i] = false;
                        }
                        Player.saveAchievements();
                        enterLevel(selectedIndex);
                    } else {
                        requestScreen(137, selectedIndex);
                    }
                } else if (Geometry.contains(x, y, 160, 282, 80, 40)) {
                    popState();
                } else {
                    int i;
                    // Rows are 26 pixels apart from y 70, one per level drawn, entryCount of them
                    // as last counted by draw().
                    if (Geometry.contains(x, y, 0, 70, 240, 70 + 26 * entryCount - 70)) {
                        int old = selectedIndex;
                        selectedIndex = (y - 70) / 26;
                        // The row number becomes a levelData index by adding one for each hidden
                        // level up to it, and the bound grows as the index moves. With level 1
                        // hidden, row 2 becomes index 3.
                        for (i = 0; i <= selectedIndex; ++i) {
                            if (Player.levelData[i][7] != 0) {
                                continue;
                            }
                            ++selectedIndex;
                        }
                        // Levels past Player.unlockedLevel keep the old selection.
                        if (selectedIndex >= 0 && selectedIndex <= Player.unlockedLevel) {
                            if (selectedIndex > Player.unlockedLevel) {
                                break;
                            }
                            if (!confirmRequired) {
                                for (i = 0; i < Player.achievementCount; i++) {
                                    Player.achievementNew[i] = false;
                                }
                                Player.saveAchievements();
                                enterLevel(selectedIndex);
                            } else {
                                requestScreen(137, selectedIndex);
                            }
                            break;
                        } else {
                            selectedIndex = old;
                        }
                    }
                }
                break;
            }
            case SCREEN_LEVEL_INTRO: {
                if (Geometry.contains(x, y, 160, 282, 80, 40)) {
                    popState();
                } else {
                    // The tap areas sit over the page arrows draw() places at x 142 and 98; going
                    // forward needs another page.
                    if (Geometry.contains(x, y, 120, 297, 50, 25) && Player.wrapLines[0] > (selectedIndex + 1) * 12) {
                        ++selectedIndex;
                    }
                    if (Geometry.contains(x, y, 70, 297, 50, 25) && selectedIndex > 0) {
                        --selectedIndex;
                    }
                    break;
                }

                break;
            }
            case SCREEN_RESOLUTION: {
                if (Geometry.contains(x, y, 0, 282, 60, 40)) {
                    // Soft-key presses are routed through handleKey() with codes from its first
                    // and second groups.
                    handleKey(32);
                } else if (Geometry.contains(x, y, 160, 282, 80, 40)) {
                    handleKey(64);
                }
                break;
            }
        }
    }

    public final void update() {

        // Countdown started when toggle 15 is switched on.
        if (countdown > 0 && --countdown == 0 && Player.soundPlayer.isEnabled()) {
            Player.soundPlayer.stop();
            Player.playLooped(38);
            countdown = -1;
        }

        // The switch happens on the frame the closing phase reaches 0. Later opening frames keep
        // slideDone true with a non-zero offset, so changeState() runs only once.
        if (animating) {
            animateSlide();
            if (slideDone && slideOffset == 0) {
                changeState(pendingState);
            }
        }
        switch (this.screenState) {
            case SCREEN_TITLE_MENU: {
                // Rows are a line and a 5-pixel gap apart, as draw() lays them out.
                int h = Log.lineHeight() + 5;
                // Uses draw()'s top, 5 pixels below the band that handlePointer() tests.
                int top = 161 - (h * Player.languageCount >> 1);
                int y;
                // getDragY() returns -1 when there is no drag to apply; otherwise y is mapped to a
                // row, and rows out of range keep the old selection.
                if ((y = Player.getDragY()) != -1) {
                    int old = this.selectedIndex;
                    this.selectedIndex = (y - top) / h;
                    if (this.selectedIndex < 0 || this.selectedIndex >= Player.languageCount) {
                        this.selectedIndex = old;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case SCREEN_TITLE: {
                // Rows match rowHeight from changeState().
                int h = Log.lineHeight() - 6;
                int top = 100;
                int y;
                if ((y = Player.getDragY()) != -1) {
                    int old = this.selectedIndex;
                    this.selectedIndex = (y - top) / h;
                    if (this.selectedIndex < 0 || this.selectedIndex >= MenuScreen.menuCount) {
                        this.selectedIndex = old;
                        break;
                    }
                    // Steps over the hidden entries (6 and 11, as draw() hides them) so the dragged
                    // row maps to a menuItems index. The result is bounded by menuCount before and
                    // by menuItems.length after.
                    for (int i = 0; i <= this.selectedIndex; ++i) {
                        if (!confirmRequired && menuItems[i] == 11 || helpHidden && menuItems[i] == 6) {
                            ++this.selectedIndex;
                        }
                    }
                    if (this.selectedIndex < 0 || this.selectedIndex >= menuItems.length) {
                        this.selectedIndex = old;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case SCREEN_OPTIONS: {
                // Options and audio use the same top and spacing as draw() and handlePointer().
                int h = Log.lineHeight() + 8;
                int top = 80;
                int y;
                if ((y = Player.getDragY()) != -1) {
                    int old = this.selectedIndex;
                    this.selectedIndex = (y - top) / h;
                    if (this.selectedIndex < 0 || this.selectedIndex >= optionItems.length) {
                        this.selectedIndex = old;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case SCREEN_AUDIO: {
                int h = Log.lineHeight() + 8;
                int top = 120;
                int y;
                if ((y = Player.getDragY()) != -1) {
                    int old = this.selectedIndex;
                    this.selectedIndex = (y - top) / h;
                    if (this.selectedIndex < 0 || this.selectedIndex >= toggleItems.length) {
                        this.selectedIndex = old;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
            case SCREEN_LEVEL_SELECT: {
                // Level rows are 26 pixels apart from y 70, as draw() lays them out.
                int h = 26;
                int top = 70;
                int y;
                if ((y = Player.getDragY()) != -1) {
                    int old = this.selectedIndex;
                    this.selectedIndex = (y - top) / h;
                    // Same row-to-level mapping as the tap handler. Any index outside levelData or
                    // past Player.unlockedLevel falls back to the previous selection.
                    for (int i = 0; i <= this.selectedIndex; ++i) {
                        if (Player.levelData[i][7] == 0) {
                            ++this.selectedIndex;
                            if (this.selectedIndex < 0 || this.selectedIndex >= Player.levelData.length) {
                                this.selectedIndex = old;
                            }
                        }
                    }
                    if (this.selectedIndex < 0 || this.selectedIndex > Player.unlockedLevel) {
                        this.selectedIndex = old;
                        break;
                    }
                    break;
                } else {
                    break;
                }
            }
        }
        switch (this.screenState) {
            // The title list has no scroller to animate.
            case SCREEN_TITLE:
                return;
            case SCREEN_OPTIONS:
            case SCREEN_AUDIO:
                // Advance the selection marker animation.
                this.scroller.update();
                return;
            case SCREEN_ACHIEVEMENTS:
                // Count the listed achievements.
                this.listedCount = 0;
                // listedCount is reset here every frame to the number of entries drawn, and
                // fittingCount starts equal to it. drawItemList() lowers fittingCount when the
                // list overflows.
                for (int b = 0; b < Player.objectiveCount; ++b) {
                    if (Player.objectives[b].state != 0) {
                        ++this.listedCount;
                    }
                }
                this.fittingCount = this.listedCount;
                return;
            case SCREEN_INSTRUCTIONS:
                // Reset to the full count each frame; draw() narrows it to the rows drawn.
                this.visibleRows = this.instructionCount;
                break;
        }

    }

    public final void draw(Painter g) {
        // Paired with NavGrid.popScale() at the end of draw(). The slide overlay is painted last,
        // over the screen content.
        NavGrid.pushScale(false);
        switch (this.screenState) {
            case SCREEN_TITLE_MENU: {
                drawTitle(33);
                Player.drawTileRun(g, Integer.MIN_VALUE, 0, 0, 240, 322);
                MenuScreen.paintDividers();
                Log.setAsset(Player.assetTable[4]);
                // The header is variant 1 of the current language's string.
                Player.hudText = Log.loadStringVariant(Log.getCurrent(), 1, Player.hudText);
                Log.drawString(Player.hudText, 120, 18, 17);
                Log.setAsset(Player.assetTable[0]);
                int h = Log.lineHeight() + 5;
                // Centres the list on y 161: with h 20 and 4 languages, rows sit at 121, 141, 161
                // and 181.
                int top = 161 - (h * Player.languageCount >> 1);
                for (int i = 0; i < Player.languageCount; ++i) {
                    Log.loadStringVariant(i, 0, Player.hudText);
                    // The highlighted language uses asset 3 and a different anchor from the other
                    // rows.
                    if (i == this.selectedIndex) {
                        Log.setAsset(Player.assetTable[3]);
                        Log.drawString(Player.hudText, 120, top, 17);
                        Log.setAsset(Player.assetTable[0]);
                    } else {
                        Log.drawString(Player.hudText, 120, top, 1);
                    }
                    top += h;
                }
                drawSoftKeys(true);
                break;
            }
            case SCREEN_TITLE: {
                Player.layers[13].drawFrame(2, 0, 0, 0);
                int y = this.selectedIndex;
                // Subtracts hidden entries before the selection, so the marker goes on the
                // on-screen row rather than at the menuItems index.
                for (int i = 0; i < this.selectedIndex; ++i) {
                    if (!confirmRequired && menuItems[i] == 11 || helpHidden && menuItems[i] == 6) {
                        --y;
                    }
                }
                // The marker sits 13 pixels below the top of the selected row.
                int markerY = 100 + y * this.rowHeight + 13;
                int rowY = 100;
                Player.layers[10].drawFrame(46, 180, rowY - this.rowHeight + 5, 0);
                Player.layers[10].drawFrame(45, 210, markerY, 0);
                for (int i = 0; i < menuItems.length; ++i) {
                    if ((confirmRequired || menuItems[i] != 11) && (!helpHidden || menuItems[i] != 6)) {
                        if (i == this.selectedIndex) {
                            Log.setAsset(Player.assetTable[9]);
                        } else {
                            Log.setAsset(Player.assetTable[10]);
                        }
                        Player.hudText = Log.loadString(menuItems[i], Player.hudText);
                        int shift;
                        // A row moves left only when its y plus 13 is within rowHeight of markerY.
                        // Rows are rowHeight apart, so only the selected row shifts, to x 225 - 17
                        // = 208.
                        if ((shift = Math.abs(rowY + 13 - markerY)) < this.rowHeight) {
                            shift -= 17;
                        } else {
                            shift = 0;
                        }
                        Log.drawString(Player.hudText, 225 + shift, rowY, 9);
                        // Entry 6 gets a two-line underline as wide as its text, ending at the
                        // same right x.
                        if (menuItems[i] == 6) {
                            int rightX = 225 + shift;
                            g.setColor(6903635);
                            g.drawLine(rightX - Log.lineWidth(Player.hudText), rowY + this.rowHeight + 3, rightX, rowY + this.rowHeight + 3);
                            g.drawLine(rightX - Log.lineWidth(Player.hudText), rowY + this.rowHeight + 4, rightX, rowY + this.rowHeight + 4);
                        }
                        rowY += this.rowHeight;
                    }
                }
                // Frames 46 and 47 bracket the list above and below.
                Player.layers[10].drawFrame(47, 180, rowY + this.rowHeight, 0);
                // Soft keys are left out during a slide on this and most list screens.
                if (!animating) {
                    drawSoftKeys(true);
                }
                break;
            }
            case SCREEN_OPTIONS: {
                int rowY = 80;
                drawTitle(33);
                Player.drawTileRun(g, Integer.MIN_VALUE, 0, 0, 240, 322);
                Log.setAsset(Player.assetTable[4]);
                Player.hudText = Log.loadString(7, Player.hudText);
                Log.drawString(Player.hudText, 120, 18, 17);
                Log.setAsset(Player.assetTable[0]);
                int h = Log.lineHeight() + 8;
                Player.layers[10].drawFrame(46, 120, 57, 0);
                for (int i = 0; i < optionItems.length; ++i) {
                    if (i == this.selectedIndex) {
                        Log.setAsset(Player.assetTable[3]);
                    } else {
                        Log.setAsset(Player.assetTable[0]);
                    }
                    Player.hudText = Log.loadString(optionItems[i], Player.hudText);
                    Log.drawString(Player.hudText, 90, rowY, 20);
                    if (i == this.selectedIndex) {
                        // The highlighted row also gets the animated scroller and frame 30 at the
                        // row's start.
                        this.scroller.draw(g, 90, rowY);
                        Player.layers[10].drawFrame(30, 90, rowY, 0);
                    }
                    rowY += h;
                }
                Player.layers[10].drawFrame(47, 120, rowY + 20, 0);
                drawSoftKeys(true);
                break;
            }
            case SCREEN_AUDIO: {
                drawTitle(33);
                Player.drawTileRun(g, Integer.MIN_VALUE, 0, 0, 240, 322);
                MenuScreen.paintDividers();
                Log.setAsset(Player.assetTable[4]);
                Player.hudText = Log.loadString(13, Player.hudText);
                Log.drawString(Player.hudText, 120, 18, 17);
                Log.setAsset(Player.assetTable[0]);
                int h = Log.lineHeight() + 8;
                int top = 120;
                Player.layers[10].drawFrame(46, 120, 92, 0);
                for (int i = 0; i < toggleItems.length; ++i) {
                    if (i == this.selectedIndex) {
                        Log.setAsset(Player.assetTable[3]);
                    } else {
                        Log.setAsset(Player.assetTable[0]);
                    }
                    // Entry 1 is labelled with variant 1 of the current language and valued with
                    // its variant 0; the other entries use plain text ids.
                    if (toggleItems[i] == 1) {
                        Player.hudText = Log.loadStringVariant(Log.getCurrent(), toggleItems[i], Player.hudText);
                    } else {
                        Player.hudText = Log.loadString(toggleItems[i], Player.hudText);
                    }
                    Log.drawString(Player.hudText, 75, top, 20);
                    switch (toggleItems[i]) {
                        // Toggles 70 and 15 show text 67 when on and 68 when off, in a second
                        // column at x 150.
                        case 70: {
                            if (Player.musicEnabled) {
                                Player.hudText = Log.loadString(67, Player.hudText);
                            } else {
                                Player.hudText = Log.loadString(68, Player.hudText);
                            }
                            Log.drawString(Player.hudText, 150, top, 20);
                            break;
                        }
                        case 15: {
                            if (Player.soundPlayer.isEnabled()) {
                                Player.hudText = Log.loadString(67, Player.hudText);
                            } else {
                                Player.hudText = Log.loadString(68, Player.hudText);
                            }
                            Log.drawString(Player.hudText, 150, top, 20);
                            break;
                        }
                        case 1: {
                            Player.hudText = Log.loadStringVariant(Log.getCurrent(), 0, Player.hudText);
                            Log.drawString(Player.hudText, 150, top, 20);
                            break;
                        }
                    }
                    if (i == this.selectedIndex) {
                        this.scroller.draw(g, 90, top);
                        Player.layers[10].drawFrame(30, 75, top, 0);
                    }
                    top += h;
                }
                Player.layers[10].drawFrame(47, 120, top + 23, 0);
                if (!animating) {
                    drawSoftKeys(true);
                    break;
                }
                break;
            }
            case SCREEN_ACHIEVEMENTS: {
                drawTitle(33);
                Player.drawTileRun(g, Integer.MIN_VALUE, 0, 0, 240, 322);
                Log.setAsset(Player.assetTable[4]);
                Player.hudText = Log.loadString(17, Player.hudText);
                Log.drawString(Player.hudText, 120, 18, 17);
                // Rows start at y 80, the same y handlePointer() tests for scrolling up.
                this.drawItemList(g, 80, true);
                if (!animating) {
                    // The left key is drawn only when more than one objective is listed.
                    if (this.listedCount > 1) {
                        drawSoftKeys(true);
                        break;
                    } else {
                        drawSoftKeys(false);
                        break;
                    }
                }
                break;
            }
            case SCREEN_INSTRUCTIONS: {
                int rowY = 74;
                int shown = 0;
                boolean more = true;
                drawTitle(33);
                Player.drawTileRun(g, Integer.MIN_VALUE, 0, 0, 240, 322);
                Log.setAsset(Player.assetTable[4]);
                Player.hudText = Log.loadString(47, Player.hudText);
                Log.drawString(Player.hudText, 120, 18, 17);
                Log.setAsset(Player.assetTable[0]);
                // An up arrow appears once the list is scrolled.
                if (this.scrollOffset > 0) {
                    Player.layers[10].drawFrame(46, 120, 62, 0);
                }
                for (int i = 0; i < Player.achievementCount; ++i) {
                    if (more) {
                        // Entries before scrollOffset are counted in shown but not drawn.
                        if (shown >= this.scrollOffset) {
                            Player.hudText = Log.loadString(Player.achievementTextIds[i], Player.hudText);
                            Player.messageBuffer.clear();
                            Player.messageBuffer.append(Player.hudText);
                            // Entries from index 20 belong to levelData row i - 20. Hidden ones
                            // and indices 23 and 25 are skipped without being counted, and the
                            // rest get the level name, text id column 4, in quotes.
                            if (i >= 20) {
                                if (!isItemVisible(i) || i == 23 || i == 25) {
                                    continue;
                                }
                                Player.messageBuffer.appendString("\"");
                                Player.hudText = Log.loadString(Player.levelData[i - 20][4], Player.hudText);
                                Player.messageBuffer.append(Player.hudText);
                                Player.messageBuffer.appendString("\"");
                            }
                            // Wrapped at 180 pixels, yet each entry takes a fixed 40-pixel row
                            // whatever its line count.
                            Player.wrapLines = Log.wrapText(Player.messageBuffer, Player.wrapLines, 180, (short) 124);
                            int icon = 10;
                            if (Player.achievementUnlocked[i]) {
                                icon = 9;
                            }
                            Player.layers[10].drawFrame(icon, 118, rowY, 0);
                            // The row that reaches past y 232 is still drawn, but it ends the
                            // list.
                            if (rowY + 40 > 232) {
                                more = false;
                            }
                            Log.drawSpan(Player.messageBuffer, Player.wrapLines, 1, Player.wrapLines[0], 50, rowY + 20 - 4, 6);
                            rowY += 40;
                        }
                        ++shown;
                    } else {
                        // After the cut-off the loop only looks for the next visible entry, to
                        // draw the down arrow below the last row.
                        if (isItemVisible(i)) {
                            Player.layers[10].drawFrame(47, 120, rowY + 11, 0);
                            break;
                        }
                        continue;
                    }
                }
                // Rows drawn this frame; handleKey() bounds scrolling with it.
                this.visibleRows = shown - this.scrollOffset;
                if (!animating) {
                    drawSoftKeys(false);
                    break;
                }
                break;
            }
            case SCREEN_LEVEL_SELECT: {
                drawTitle(35);
                Player.drawTileRun(g, Integer.MIN_VALUE, 0, 0, 240, 322);
                Log.setAsset(Player.assetTable[4]);
                Player.hudText = Log.loadString(119, Player.hudText);
                Log.drawString(Player.hudText, 120, 20, 17);
                int rows = 0;
                for (int i = 0; i < Player.levelData.length; ++i) {
                    // Levels whose column 7 is 0 get no row, so row numbers and levelData indices
                    // can differ.
                    if (Player.levelData[i][7] != 0) {
                        if (i == this.selectedIndex) {
                            Player.drawTileRun(g, -1594954002, 0, 70 + rows * 26 + 3, 240, 19);
                        }
                        // Levels above Player.unlockedLevel use frame 57 instead of 56.
                        Player.layers[10].drawFrame(i > Player.unlockedLevel ? 57 : 56, 0, 70 + rows * 26, 0);
                        if (i == this.selectedIndex) {
                            Log.setAsset(Player.assetTable[9]);
                        } else {
                            Log.setAsset(Player.assetTable[10]);
                        }
                        Player.hudText = Log.loadString(Player.levelData[i][4], Player.hudText);
                        Log.drawString(Player.hudText, 45, 70 + rows * 26, 20);
                        ++rows;
                    }
                }
                // Kept for the tap area in handlePointer().
                this.entryCount = rows;
                if (!animating) {
                    drawSoftKeys(true);
                    break;
                }
                break;
            }
            case SCREEN_LEVEL_INTRO: {
                drawTitle(33);
                Player.drawTileRun(g, Integer.MIN_VALUE, 0, 0, 240, 322);
                if (titleText != null) {
                    Log.setAsset(Player.assetTable[4]);
                    Log.drawString(titleText, 120, 18, 17);
                }
                if (bodyText != null) {
                    Log.setAsset(Player.assetTable[0]);
                    // Pages hold 12 wrapped lines, and Player.wrapLines[0] is the total line count.
                    // With 25 lines, page 2 starts at line 25 (lines are counted from 1) and draws
                    // 25 - 24 = 1 line.
                    int lines = Player.wrapLines[0] - this.selectedIndex * 12;
                    if (lines > 12) {
                        lines = 12;
                    }
                    Log.drawSpan(bodyText, Player.wrapLines, this.selectedIndex * 12 + 1, lines, 10, 60, 20);

                }
                if (animating) {
                    break;
                }
                Log.setAsset(Player.assetTable[0]);
                int i = 0;
                // The page count rounds up: 25 lines give 25 / 12 + 1 = 3 pages, and 24 lines give
                // 2.
                if (Player.wrapLines[0] % 12 > 0) {
                    i = Player.wrapLines[0] / 12 + 1;
                } else {
                    i = Player.wrapLines[0] / 12;
                }
                Player.messageBuffer.clear();
                // Shows the current page, counted from 1, over the total.
                Player.messageBuffer.appendInt(this.selectedIndex + 1).appendString(" / ");
                Player.messageBuffer.appendInt(i);

                Log.drawString(Player.messageBuffer, 120, 321, 33);
                // Arrows appear only where a previous or next page exists, matching the tap tests.
                if (this.selectedIndex > 0) {
                    Player.layers[7].drawFrame(54, 98, 313, 0);
                }
                if (Player.wrapLines[0] > (this.selectedIndex + 1) * 12) {
                    Player.layers[7].drawFrame(55, 142, 313, 0);
                }
                drawSoftKeys(false);
                break;
            }
            case SCREEN_RESOLUTION: {
                // promptTextId was set before the push, by activateOption().
                Player.drawHud(this.promptTextId);
                break;
            }
        }
        if (animating) {
            paintTransition(g);
        }

        NavGrid.popScale();
    }

    public final void paintTransition(Painter g) {
        // Two bars cover from the top down to 161 - slideOffset and from 161 + slideOffset to the
        // bottom: at offset 0 they fill the whole 322-pixel height, and at 100 each is 61 pixels
        // tall.
        Player.drawTileRun(g, -16777216, 0, 0, 240, 161 - slideOffset);
        Player.drawTileRun(g, -16777216, 0, 161 + slideOffset, 240, 161 - slideOffset);

        // Frame 5 is drawn at each bar's inner edge.
        Player.layers[10].drawFrame(5, 120, 161 - slideOffset, 0);
        Player.layers[10].drawFrame(5, 120, 161 + slideOffset, 0);
    }

    private static void paintDividers() {
        // The same frame at the top and at the bottom, the second with last argument 3.
        Player.layers[10].drawFrame(2, 119, 61, 0);
        Player.layers[10].drawFrame(2, 121, 281, 3);
    }

    public final void changeState(int state) {
        // Player input is cleared on every switch.
        Player.clearInput();
        // Settings are saved when leaving screen 0, where Log.select() may have changed the
        // language.
        if (screenState == SCREEN_TITLE_MENU) {
            Player.saveSettings();
        }
        screenState = state;
        // The info screen always opens on page 0; the others restore their saved selection.
        selectedIndex = screenState == SCREEN_LEVEL_INTRO ? 0 : savedIndices[screenState];
        if (screenState == SCREEN_TITLE) {
            // Recomputed on every entry to the title, because enterLevel() and other code change
            // Player.continueLevel.
            confirmRequired = !Log.recordMissing(1) || Player.continueLevel != -1;
            // Entering the title releases Player layers and object pools when Player.enabled is
            // set.
            if (Player.enabled) {
                Player.releaseLayers();
                Player.releaseObjectPools();
            }
            Log.setAsset(Player.assetTable[10]);
            rowHeight = Log.lineHeight() - 6;
            // Game mode 2 becomes 1 and model 12 is acquired; a failed load is only printed.
            if (Player.gameMode == 2) {
                try {
                    Player.gameMode = 1;
                    Player.acquireModel(12);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            // Entry 6 is hidden when Player.moreGames has no data.
            helpHidden = !Player.moreGames.hasData();
            // The list length minus one for each hidden kind; drag and tap mapping use it as the
            // row count.
            menuCount = menuItems.length;
            if (helpHidden) {
                --menuCount;
            }
            if (!confirmRequired) {
                --menuCount;
            }
        }
        // Restarts the scroller animation on every switch.
        this.scroller.setAnimation(1);
        if (screenState == SCREEN_INSTRUCTIONS) {
            // Counts instruction entries with the same visibility rule draw() uses, leaving out
            // indices 23 and 25.
            instructionCount = 0;
            for (int i = 0; i < Player.achievementCount; ++i) {
                if (!isItemVisible(i) || i == 23 || i == 25) {
                    continue;
                }
                ++instructionCount;
            }
        }
    }

    private void beginTransition(int targetState) {
        // A target equal to the current screen starts no slide and leaves pendingState as it was.
        if (targetState != screenState) {
            animating = true;
            slidingOut = false;
            pendingState = targetState;
            slideDone = false;
            // Closing starts from 100, fully open, and moves toward 0.
            slideOffset = 100;
        }
    }

    public final void beginSlideIn() {
        // Starts fully covered, in the opening phase, so the current screen is revealed without a
        // switch.
        animating = true;
        slidingOut = true;
        slideOffset = 0;
        slideDone = false;
    }

    public static void drawTitle(int top) {
        // Layer 13 may be null, in which case only the header frame is drawn.
        if (Player.layers[13] != null) {
            Player.layers[13].drawFrame(0, 0, 0, 0);
        }
        Player.layers[10].drawFrame(19, 120, top, 0);
    }

    private static void drawSoftKeys(boolean withLeftKey) {
        if (withLeftKey) {
            // The pressed frame shows while the pointer is in the key area and Player.pointerDown is
            // set, or while key 32 is held.
            if ((Geometry.contains(Player.cursorX, Player.cursorY, 0, 282, 60, 40) && Player.pointerDown) || GameCanvas.isKeyHeld(32)) {
                Player.layers[7].drawFrame(49, 13, 307, 0);
            } else {
                Player.layers[7].drawFrame(48, 13, 307, 0);
            }
        }
        // The key at x 226, frames 50 and 51, is always drawn, with the same test made against key
        // 64.
        if ((Geometry.contains(Player.cursorX, Player.cursorY, 160, 282, 80, 40) && Player.pointerDown) || GameCanvas.isKeyHeld(64)) {
            Player.layers[7].drawFrame(51, 226, 307, 0);
        } else {
            Player.layers[7].drawFrame(50, 226, 307, 0);
        }
    }

    public final void drawItemList(Painter g, int top, boolean selectable) {
        // count numbers only objectives with non-zero state, so it lines up with selectedIndex and
        // scrollOffset, not with objectives indices.
        int count = 0;
        boolean more = true;
        int rowY = top;
        Log.setAsset(Player.assetTable[0]);
        int i;
        if (Player.objectiveCount > 0) {
            for (i = 0; i < Player.objectiveCount; ++i) {
                if (Player.objectives[i].state != 0) {
                    if (!more) {
                        break;
                    }
                    if (count >= this.scrollOffset) {
                        // State 2 entries use asset 0 and icon 6; other listed entries use asset 3
                        // and icon 7.
                        if (Player.objectives[i].state == 2) {
                            Log.setAsset(Player.assetTable[0]);
                        } else {
                            Log.setAsset(Player.assetTable[3]);
                        }
                        Player.hudText = Log.loadString(Player.objectives[i].id, Player.hudText);
                        Player.wrapLines = Log.wrapText(Player.hudText, Player.wrapLines, 195, (short) 124);
                        // An entry whose wrapped text would pass y 242 is still drawn, but it
                        // stops the list. fittingCount then becomes the number of rows above it,
                        // which handleKey() uses to decide when to scroll.
                        if (rowY + Log.lineHeight() * Player.wrapLines[0] > 242) {
                            more = false;
                            this.fittingCount = count - this.scrollOffset;
                        }
                        if (count == this.selectedIndex && selectable) {
                            // Remembers which objectives entry is highlighted, because count skips
                            // entries whose state is 0 and so is not an objectives index.
                            this.lastSelectedItem = i;
                            // The highlight covers every wrapped line of the entry.
                            Player.drawTileRun(g, -1437248171, 0, rowY, 240, Log.lineHeight() * Player.wrapLines[0]);
                        }
                        Log.drawSpan(Player.hudText, Player.wrapLines, 1, Player.wrapLines[0], 45, rowY, 20);
                        if (Player.objectives[i].state == 2) {
                            Player.layers[10].drawFrame(6, 22, rowY + (Log.lineHeight() * Player.wrapLines[0] + 3 >> 1), 0);
                        } else {
                            Player.layers[10].drawFrame(7, 22, rowY + (Log.lineHeight() * Player.wrapLines[0] + 3 >> 1), 0);
                        }
                        // The current objective gets frame 55 at x 6, at the entry's mid-height.
                        if (Player.currentObjective == i && selectable) {
                            Player.layers[7].drawFrame(55, 6, rowY + (Log.lineHeight() * Player.wrapLines[0] + 3 >> 1) - 1, 0);
                        }
                        // Each entry takes its wrapped lines plus 3 pixels; two lines at height 15
                        // take 33.
                        rowY += Log.lineHeight() * Player.wrapLines[0] + 3;
                    }
                    ++count;
                }
            }
            // The arrows above and below appear when more than one entry was counted; in
            // Player.mode 9 they also need fittingCount above objectiveCount.
            if (count > 1) {
                if (Player.mode == 9) {
                    if (this.fittingCount > Player.objectiveCount) {
                        Player.layers[10].drawFrame(20, 120, top - 12, 0);
                        Player.layers[10].drawFrame(22, 120, rowY + 11, 0);
                    }
                } else {
                    Player.layers[10].drawFrame(20, 120, top - 12, 0);
                    Player.layers[10].drawFrame(22, 120, rowY + 11, 0);
                }
            }
            // contentHeight is updated only when there is at least one objective.
            contentHeight = rowY;
        }
    }

    private static boolean isItemVisible(int index) {
        // Indices under 20 are always visible; index 22, for example, depends on flag 8 of
        // levelData[2][6].
        return index < 20 || Geometry.hasFlag(Player.levelData[index - 20][6], 8);
    }
}

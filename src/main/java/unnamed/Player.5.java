package unnamed;

import com.ea.sdk.SDKMIDlet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Holds the game state in static fields and drives it through update, one frame per call.
 */
public final class Player
        implements GameConstants, ResourceIds, TextIds {
    public static byte mode;
    public static byte defaultMode;
    public static byte missionType;
    public static Walker walker;
    public static Entity[] enemies;
    public static byte[] enemyGroups;
    private static int _flashTimer;
    public static int viewX;
    public static int viewY;
    public static Patroller[] allies;
    public static ObjectState[] entities;
    private static ObjectState[] triggers;
    private static ChaserUnit[] OBJECT_PICKUPS;
    private static Monster[] barracks;
    public static Monster[] hidingPlaces;
    public static Monster[] bunkers;
    public static ObjectState[] crates;
    public static ObjectState[] crateTemplates;
    public static ObjectState[] droppedItems;
    private static Vector _vector;
    public static int navAgentCount;
    public static int entityCount;
    public static int allyCount;
    private static int triggerCount;
    private static int barracksCount;
    public static int hidingPlaceCount;
    public static int bunkerCount;
    private static int OBJECT_PICKUPS_COUNT;
    public static int crateCount;
    public static int crateClassCount;
    private static int animatedDecoratorCount;
    private static int staticDecoratorCount;
    private static int[] levelOffsets;
    private static short[] tileFlags;
    private static short[] tileHeights;
    private static int[] tileOccupants = new int[1153];
    private static int[] tileDamage = new int[1153];
    private static TextBox[] textBoxes = new TextBox[12];
    private static short[] tileIds = new short[1153];
    private static int[] pathX = new int[100];
    private static int[] pathY = new int[100];
    private static int[] queueX = new int[50];
    private static int[] queueY = new int[50];
    private static int[] clipRect = new int[4];
    private static boolean redrawAll;
    private static boolean hudDirty;
    public static int selectedUnit;
    /**
     * -1 means no unit is hovered.
     */
    public static int hoveredUnit = -1;
    public static boolean hasFocus;
    private static int[] tmpPoint = new int[2];
    private static int[] spawnOffsets = {-2560, -2560, 2304, 2304, 2304, -2048, -2048, 1280, 1024};
    private static int slowMotionTicks;
    private static boolean shakeActive;
    private static boolean flashActive;
    private static int totalKills = 0;
    public static int unlockedLevel = 0;
    private static int Suid = 0;
    private static int state;
    private static int levelType;
    private static boolean levelStarted;
    private static int nextMode;
    public static MoreGamesScreen moreGames;
    public static SoundManager sound;
    public static Event events;
    public static Object[] fonts;
    private static short[] scriptVars = new short[50];
    public static int disp_char_r_pos_equ_base;
    private static int spriteLoadIndex;
    private static int[][][] levelScripts;
    public static int[][] levelInfo;
    public static int currentLevel;
    private static long tickCount;
    private static int[] columnBuffer = new int[240];
    private static boolean skipIntro = false;
    private static boolean returnToMenu = false;
    private static boolean exitReached = false;
    public static int nextLevel = -1;
    private static int lastBank;
    private static int inputCooldown = 0;
    public static boolean demoMode;
    private static TextBox messageBox;
    private static TextBox briefingBox;
    private static MenuScreen menu;
    private static int loadProgress;
    private static int loadStep;
    private static int levelLoadStep;
    private static boolean busy3;
    private static byte dialogType;
    private static boolean dialogClosed;
    private static byte cutsceneEnding;
    private static int cameraReturnX;
    private static int cameraReturnY;
    private static short dialogDelay;
    static Sprite[] sprites;
    private static int[][] spriteGroups;
    private static int[][] spriteLoadLists;
    private static int[] spriteIds;
    private static int[] flightPath;
    private static int[] targetPositions;
    private static int aimX;
    private static int aimY;
    private static int[] markerPositions;
    private static byte[] targetStates;
    private static int pathIndex;
    private static int maxBombs;
    private static int[] bombs;
    private static int lastBombIndex;
    private static int targetsDestroyed;
    private static int blastWidth;
    private static int blastHeight;
    private static long promptTime;
    private static boolean resultsDone;
    private static boolean levelFailed;
    public static Objective[] objectives;
    public static int objectiveCount;
    public static int currentObjective;
    public static int kills = 0;
    public static int rescues = 0;
    private static int multiKills;
    private static int multiDestroys;
    private static int bonusCount;
    public static int streak;
    public static int perfectLevels = 0;
    public static boolean checkAchievements;
    /**
     * These stay null until start-up step 4 sizes them to achievementCount.
     */
    public static boolean[] achievementsUnlocked = null;
    private static boolean[] achievementsShown = null;
    public static boolean[] achievementsNew = null;
    public static int[] achievementIcons = null;
    private static int lastAchievement;
    public static int achievementCount;
    private static int cursor = 0;
    private static int pageCount = 0;
    /**
     * Record 2 is copied here at start-up, so it must fit in 1024 bytes.
     */
    private static byte[] saveBuffer = new byte[1024];
    private static int savePosition;
    private static int spawnIndex;
    private static int initialEnemyCount;
    /**
     * -1 clears the highlight. Mission type 2 resets all four when its level loads.
     */
    public static int highlightLeft = -1;
    public static int highlightTop = -1;
    public static int highlightRight = -1;
    public static int highlightBottom = -1;
    private static Bitmap INTRO_X = null;
    private static int[] medalTimes;
    private static int[] medalScores;
    public static int[] briefingTexts;
    public static int[] objectiveTexts;
    public static int[] hintTexts;
    private static Bitmap[] smallFontImages;
    private static Bitmap[] menuFontImages;
    private static Bitmap[] largeFontImages;
    private static Bitmap titleFontImage;
    public static boolean touchActive = false;
    private static boolean pointerDragged = false;
    public static int pointerState = 0;
    public static int pointerX = 0;
    public static int pointerY = 0;
    public static int joystickDirection = 0;
    public static boolean showJoystick = false;
    public static boolean fireRequested = false;
    private static boolean touchUp = false;
    private static boolean touchDown = false;
    private static boolean touchMoved = false;
    public static boolean go = false;
    public static boolean backPressed = false;
    /**
     * -1 disables skipping in mode 1.
     */
    private static int skipScriptId = -1;
    private static int skipTargetScript = -1;
    private static int spriteLoadCursor = 0;
    private static int[] waveOffsets = {-77, -16, 52, 90, 78, 16, -54, -90};
    private static final int[] LOADING_MILESTONES = {5, 25, 50, 70, 90};

    /**
     * Advances the game by one frame. state selects start-up loading (0), play (1), menu (2), more
     * games (3), level loading (4), the sound prompt and delay (5, 6), a confirm screen (7),
     * achievements (8) and language choice (9). In state 1, mode selects the play sub-screen. time
     * is only used for the delay in states 5 and 6.
     */
    public final void update(long time) {
        try {
            switch (state) {
                case 0:
                    // Start-up loading, one step per frame
                    if (loadStep >= 7) {
                        changeMode(2);
                        menu.open(1);
                        return;
                    }
                    // Step 0 and any step past 6 only advance. If an exception is not caught
                    // inside a step, it reaches the outer catch before loadStep++ runs, and the
                    // same step is retried on the next frame.
                    switch (loadStep) {
                        case 1:
                            {
                                byte[] titleMetrics = DataReader.readBytes(27);
                                titleFontImage = DataReader.loadImage(28);
                                fonts[4] = Utils.createFont(titleFontImage, titleMetrics);
                                progress_percent_sub_pwr10_value(50000);
                                byte[] smallMetrics = DataReader.readBytes(29);
                                smallFontImages = DataReader.loadImages(30, new int[]{-1, 31});
                                fonts[5] = Utils.createFont(smallFontImages[0], smallMetrics);
                                fonts[6] = Utils.createFont(smallFontImages[1], smallMetrics);
                                byte[] menuMetrics = DataReader.readBytes(32);
                                menuFontImages = DataReader.loadImages(33, new int[]{-1, 34});
                                fonts[7] = Utils.createFont(menuFontImages[0], menuMetrics);
                                fonts[8] = Utils.createFont(menuFontImages[1], menuMetrics);
                                progress_percent_sub_pwr10_value(25000);
                                byte[] largeMetrics = DataReader.readBytes(35);
                                largeFontImages = DataReader.loadImages(36, new int[]{-1, 37});
                                fonts[9] = Utils.createFont(largeFontImages[0], largeMetrics);
                                fonts[10] = Utils.createFont(largeFontImages[1], largeMetrics);
                                progress_percent_sub_pwr10_value(25000);
                                // The resource is read with a single read into a 1024-byte buffer,
                                // so bytes past 1024 are ignored. An IOException is logged and the
                                // buffer is still passed to moreGames.
                                byte[] moreGamesData = new byte[1024];
                                try {
                                    InputStream in;
                                    (in = getClass().getResourceAsStream("/moregames")).read(moreGamesData);
                                    in.close();
                                } catch (IOException ex) {
                                    ex.printStackTrace();
                                }
                                moreGames.setData(moreGamesData);
                                Object[] moreGamesFonts;
                                (moreGamesFonts = new Object[5])[0] = fonts[7];
                                moreGamesFonts[2] = fonts[8];
                                moreGamesFonts[3] = fonts[7];
                                moreGamesFonts[4] = fonts[0];
                                moreGamesFonts[1] = fonts[7];
                                moreGames.setFonts(moreGamesFonts);
                                // Only the small font images are released once their fonts exist.
                                // The title, menu and large images stay referenced by their
                                // fields.
                                smallFontImages = null;
                                loadStep++;
                                progress_percent_sub_pwr10_value(50000);
                                break;
                            }
                        case 2:
                            // Preloads sound ids 38 to 46 inclusive, which is nine sounds.
                            for (int soundId = 38; soundId <= 46; soundId++) {
                                sound.preload(soundId);
                            }
                            loadStep++;
                            progress_percent_sub_pwr10_value(5000);
                            break;
                        case 3:
                            try {
                                // Resource 47 holds three length-prefixed tables in this order.
                                // IOException is caught inside this step, so a short file leaves
                                // the later tables unset and loading still moves on.
                                DataReader menuReader = new DataReader(47);
                                MenuScreen.layoutData = ArrayStreams.readArray(menuReader, menuReader.readShort(), null);
                                MenuScreen.itemData = ArrayStreams.readArray(menuReader, menuReader.readShort(), null);
                                MenuScreen.textData = ArrayStreams.readArray(menuReader, menuReader.readShort(), null);
                                menuReader.close();
                                DataReader.releaseCache();
                                progress_percent_sub_pwr10_value(50000);
                                DataReader reader = new DataReader(48);
                                Walker.idleFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.walkFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.runFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.crouchFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.proneFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.crawlFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.aimFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.shootFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.crouchShootFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.proneShootFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.reloadFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.throwFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.knifeFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.hitFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                // Keep these unassigned reads. Every table is length-prefixed and
                                // read in sequence, so dropping one would shift all later tables
                                // onto the wrong data.
                                ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.dieFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.deadFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.hideFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.unhideFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.climbFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.jumpFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.landFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.rollFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                progress_percent_sub_pwr10_value(50000);
                                Walker.turnFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.pickupFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.carryFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.dropFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.plantFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.defuseFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.healFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.saluteFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.waveFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.victoryFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.surrenderFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.mountFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.dismountFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.gunnerFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.swimFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.fallFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Walker.stunFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Entity.walkFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Entity.idleFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Entity.shootFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                Entity.dieFrames = ArrayStreams.readArray(reader, reader.readShort(), null);
                                reader.close();
                                DataReader.releaseCache();
                            } catch (IOException ex) {
                                ex.printStackTrace();
                            }
                            loadStep++;
                            progress_percent_sub_pwr10_value(5000);
                            break;
                        case 4:
                            try {
                                DataReader reader = new DataReader(49);
                                // levelScripts[0] is loaded for every level, and set n + 1 belongs
                                // to level n (see level-load step 0). A set count of zero or less
                                // leaves levelScripts null.
                                levelOffsets = ArrayStreams.readArray(reader, reader.readShort(), null);
                                int[][][] scripts = null;
                                short scriptSetCount;
                                if ((scriptSetCount = reader.readShort()) > 0) {
                                    scripts = new int[scriptSetCount][][];
                                    for (int index = 0; index < scriptSetCount; index++) {
                                        scripts[index] = ArrayStreams.readTable(reader, scripts[index]);
                                    }
                                }
                                levelScripts = scripts;
                                levelInfo = ArrayStreams.readTable(reader, null);
                                medalTimes = ArrayStreams.readArray(reader, reader.readShort(), null);
                                medalScores = ArrayStreams.readArray(reader, reader.readShort(), null);
                                ChaserUnit.angleTable = ArrayStreams.readArray(reader, reader.readShort(), null);
                                ChaserUnit.offsetTable = ArrayStreams.readArray(reader, reader.readShort(), null);
                                briefingTexts = ArrayStreams.readArray(reader, reader.readShort(), null);
                                objectiveTexts = ArrayStreams.readArray(reader, reader.readShort(), null);
                                hintTexts = ArrayStreams.readArray(reader, reader.readShort(), null);
                                reader.close();
                                DataReader.releaseCache();
                                progress_percent_sub_pwr10_value(50000);
                                // 20 fixed achievements plus one per level
                                achievementsUnlocked = new boolean[achievementCount = 20 + levelInfo.length];
                                achievementsShown = new boolean[achievementCount];
                                achievementsNew = new boolean[achievementCount];
                                (achievementIcons = new int[achievementCount])[0] = 28;
                                achievementIcons[1] = 29;
                                achievementIcons[2] = 30;
                                achievementIcons[3] = 31;
                                achievementIcons[4] = 32;
                                achievementIcons[5] = 33;
                                achievementIcons[6] = 34;
                                achievementIcons[7] = 35;
                                achievementIcons[8] = 36;
                                achievementIcons[9] = 37;
                                achievementIcons[10] = 38;
                                achievementIcons[11] = 44;
                                achievementIcons[12] = 45;
                                achievementIcons[13] = 46;
                                achievementIcons[14] = 39;
                                achievementIcons[15] = 40;
                                achievementIcons[16] = 41;
                                achievementIcons[17] = 42;
                                achievementIcons[18] = 43;
                                achievementIcons[19] = 290;
                                // All per-level achievements, from index 20 on, share icon 217.
                                for (int index = 20; index < achievementCount; index++) {
                                    achievementIcons[index] = 217;
                                }
                                // Record 2 is laid out in read order: achievementCount unlock
                                // flags, achievementCount new flags, then bonusCount and
                                // perfectLevels. The count depends on levelInfo.length, so a
                                // record written with a different number of levels does not line
                                // up. A record longer than the 1024-byte saveBuffer throws in
                                // arraycopy, and the catch below lets start-up go on without saved
                                // progress. achievementsShown is not restored.
                                if (!Utils.isRecordEmpty(2)) {
                                    byte[] saved;
                                    System.arraycopy(saved = Utils.readRecord(2), 0, saveBuffer, 0, saved.length);
                                    savePosition = 0;
                                    for (int index = 0; index < achievementCount; index++) {
                                        achievementsUnlocked[index] = readBool();
                                    }
                                    for (int index = 0; index < achievementCount; index++) {
                                        achievementsNew[index] = readBool();
                                    }
                                    bonusCount = readInt();
                                    perfectLevels = readInt();
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            loadStep++;
                            progress_percent_sub_pwr10_value(50000);
                            break;
                        case 5:
                            {
                                Event created = new Event();
                                events = created;
                                created.owner = this;
                                // Room for 50 script flags. Level-load step 0 zeroes them for each
                                // level.
                                created.flags = new int[50];
                                System.gc();
                                progress_percent_sub_pwr10_value(50000);
                                loadStep++;
                                break;
                            }
                        case 6:
                            // Index -1 reads the sprite tables. Every later index loads one model
                            // per frame from list 0, the start-up list. Level loads use list
                            // missionType instead.
                            switch (spriteLoadIndex) {
                                case -1:
                                    try {
                                        DataReader reader;
                                        spriteGroups = ArrayStreams.readTable(reader = new DataReader(50), null);
                                        spriteIds = ArrayStreams.readArray(reader, reader.readShort(), null);
                                        spriteLoadLists = ArrayStreams.readTable(reader, null);
                                        reader.close();
                                        DataReader.releaseCache();
                                    } catch (IOException ex) {
                                        ex.printStackTrace();
                                    }
                                    progress_percent_sub_pwr10_value(50000);
                                    break;
                                default:
                                    try {
                                        acquireModel(spriteLoadLists[0][spriteLoadIndex]);
                                        DataReader.releaseCache();
                                        progress_percent_sub_pwr10_value(100000);
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    break;
                            }
                            // The step ends once the index passes the end of list 0.
                            if (++spriteLoadIndex >= spriteLoadLists[0].length) {
                                loadStep++;
                            }
                            break;
                        default:
                            loadStep++;
                            break;
                    }
                    if (loadStep >= 7) {
                        loadProgress = 100;
                        DataReader.releaseCache();
                    }
                    return;
                case 1:
                    if (inputCooldown > 0) {
                        inputCooldown--;
                    }
                    tickCount += 1L;
                    // This method never lowers _flashTimer. After 50 frames, applyOverlayScroll
                    // therefore runs on every frame until something else resets it.
                    if (++_flashTimer >= 50) {
                        applyOverlayScroll();
                    }
                    switch (mode) {
                        case 0:
                            // These are cleared at the start of every simulated mode-0 frame.
                            // multiKills and multiDestroys therefore count only what happens
                            // within one frame. The achievement checks below run only in frames
                            // where the script or world update sets checkAchievements again.
                            checkAchievements = false;
                            multiDestroys = 0;
                            multiKills = 0;
                            // The pad is hit-tested as x < 20 + lastBounds[2] and y above 304
                            // minus its height, using the bounds left by the setAnimation call
                            // just above. Keep that call before these reads. The direction is
                            // measured from the pad centre and offset by one, so 0 still means no
                            // direction. A pointer outside the pad keeps the previous direction.
                            if (showJoystick) {
                                sprites[7].setAnimation(29, 0, 0, 0);
                                int padRight = 20 + Sprite.lastBounds[2];
                                int padTop = 304 - (Sprite.lastBounds[3] - Sprite.lastBounds[1]);
                                if (pointerX < padRight && pointerY > padTop) {
                                    joystickDirection = getDirection(pointerX - (20 + (Sprite.lastBounds[2] >> 1)),
                                            pointerY - (304 - (Sprite.lastBounds[3] - Sprite.lastBounds[1] >> 1))) + 1;
                                }
                            } else {
                                joystickDirection = 0;
                            }
                            if (slowMotionTicks > 0) {
                                slowMotionTicks--;
                                // Only every other frame is simulated while slowed down
                                if ((tickCount & 1L) != 0L) {
                                    // On skipped frames the overlay and tile map still move, but
                                    // scripts, world and input do not.
                                    applyOverlayAutoScroll();
                                    TileMap.update();
                                    return;
                                }
                            }
                            events.update();
                            // Scripts run first and may leave the play state. The world and the
                            // rest of this frame run only if they did not.
                            if (state == 1) {
                                updateWorld();
                                if (missionType == 2) {
                                    // Aiming cursor in 8.8 fixed point
                                    if (touchActive) {
                                        aimX = pointerX << 8;
                                        aimY = pointerY << 8;
                                    }
                                    // Each held direction moves the cursor by 2000, about 7.8 px
                                    // per frame. A touch sets the position first and the keys then
                                    // nudge it.
                                    if (Keys.isHeld(32770)) {
                                        aimY += 2000;
                                    }
                                    if (Keys.isHeld(513)) {
                                        aimY -= 2000;
                                    }
                                    if (Keys.isHeld(8200)) {
                                        aimX += 2000;
                                    }
                                    if (Keys.isHeld(2052)) {
                                        aimX -= 2000;
                                    }
                                    // The cursor is clamped to 0..240 by 0..322 px; 61440 is 240
                                    // << 8 and 82432 is 322 << 8. The upper tests use > 240, so
                                    // fractions up to 240.99 px pass.
                                    if (aimX >> 8 < 0) {
                                        aimX = 0;
                                    }
                                    if (aimY >> 8 < 0) {
                                        aimY = 0;
                                    }
                                    if (aimX >> 8 > 240) {
                                        aimX = 61440;
                                    }
                                    if (aimY >> 8 > 322) {
                                        aimY = 82432;
                                    }
                                    // Bombs are stored as (x, y, fuse) triples
                                    for (int bomb = 0; bomb <= lastBombIndex; bomb++) {
                                        if (bomb * 3 + 2 < bombs.length) {
                                            // A fuse counts down once per frame and detonates when
                                            // it reaches exactly 0. After that it is pinned at -1,
                                            // so a spent bomb never fires again. The fuse of 8 set
                                            // below goes off on the eighth frame after the drop.
                                            if (--bombs[bomb * 3 + 2] == 0) {
                                                showEffect(bombs[bomb * 3], bombs[bomb * 3 + 1], 9, 1, blastWidth, blastHeight, (byte) 3);
                                                damageArea(bombs[bomb * 3] >> 8, bombs[bomb * 3 + 1] >> 8, 100);
                                            }
                                            if (bombs[bomb * 3 + 2] < 0) {
                                                bombs[bomb * 3 + 2] = -1;
                                            }
                                        }
                                    }
                                    if (Keys.wasPressed(4112) || fireRequested) {
                                        fireRequested = false;
                                        // This code only appends slots and never reuses them, so
                                        // at most maxBombs bombs can be dropped. Later presses are
                                        // ignored.
                                        if (lastBombIndex < maxBombs - 1) {
                                            bombs[3 * ++lastBombIndex] = Camera.x + aimX;
                                            bombs[3 * lastBombIndex + 1] = Camera.yRatio + aimY;
                                            bombs[3 * lastBombIndex + 2] = 8;
                                            // Hits are decided when the bomb is dropped, not when
                                            // it explodes. Any target not in state 3 or 4 within
                                            // 20 px of the cursor is marked destroyed and scores 5
                                            // at once.
                                            if (markerPositions != null) {
                                                for (int target = 0; target < markerPositions.length >> 1; target++) {
                                                    if (targetStates[target] != 3 && targetStates[target] != 4 && MathUtil.getDistance((aimX >> 8)
                                                            - (targetPositions[target << 1] - Camera.tileX),
                                                            (aimY >> 8) - (targetPositions[(target << 1) + 1] - Camera.tileY)) <= 20) {
                                                        targetStates[target] = 3;
                                                        targetsDestroyed++;
                                                        addScore(5);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Flight path nodes are (x, y, speed, script) quadruples
                                    if (pathIndex < flightPath.length >> 2) {
                                        // pathIndex must be at least 1 here, since the segment
                                        // runs from node pathIndex - 1 to node pathIndex.
                                        // Consecutive nodes must be at least one pixel apart, or
                                        // length is 0 and the divisions below throw.
                                        int dx = -(flightPath[pathIndex - 1 << 2] - flightPath[4 * pathIndex]);
                                        int dy = -(flightPath[(pathIndex - 1 << 2) + 1] - flightPath[4 * pathIndex + 1]);
                                        int length = MathUtil.getDistance((flightPath[4 * (pathIndex - 1)] >> 8) - (flightPath[4 * pathIndex] >> 8),
                                                (flightPath[4 * (pathIndex - 1) + 1] >> 8) - (flightPath[4 * pathIndex + 1] >> 8));
                                        int speed;
                                        // The camera moves speed pixels per frame along the
                                        // segment. For a 100 px segment straight to the right at
                                        // speed 2, stepX = 2 * 25600 / 100 = 512, which is 2 px in
                                        // 8.8.
                                        int stepX = (speed = flightPath[4 * (pathIndex - 1) + 2]) * dx / length;
                                        int stepY = speed * dy / length;
                                        // 30720 and 41216 are 120 and 161 px in 8.8, half of the
                                        // 240 by 322 area the cursor is clamped to.
                                        int cameraX = Camera.x + stepX + 30720;
                                        int cameraY = Camera.yRatio + stepY + 41216;
                                        Camera.moveTo(cameraX, cameraY);
                                        Camera.update();
                                        // A node counts as reached within speed << 4 pixels, which
                                        // is 32 px at speed 2. Its script starts then, unless it
                                        // is -1.
                                        if (MathUtil.getDistance(flightPath[4 * pathIndex] - cameraX >> 8, flightPath[4 * pathIndex + 1] - cameraY >> 8) <= speed << 4) {
                                            if (flightPath[(pathIndex << 2) + 3] != -1) {
                                                events.start(flightPath[(pathIndex << 2) + 3], -1);
                                            }
                                            // After the last node, the first objective of type 5
                                            // gets state 2 only if every target was destroyed, and
                                            // state 3 otherwise. The path test above then stays
                                            // false, so this runs once.
                                            if (++pathIndex >= flightPath.length / 4) {
                                                int found = -1;
                                                for (int index = 0; index < objectiveCount; index++) {
                                                    if (objectives[index].type == 5) {
                                                        found = index;
                                                        break;
                                                    }
                                                }
                                                if (found != -1) {
                                                    if (targetStates.length - targetsDestroyed <= 0) {
                                                        objectives[found].setState(2);
                                                    } else {
                                                        objectives[found].setState(3);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    if (targetStates != null) {
                                        for (int target = 0; target < targetStates.length; target++) {
                                            // State 0 waits until the target is strictly inside
                                            // the 240 by 322 view. State 1 homes a marker launched
                                            // from a random x on the bottom edge (82432 is 322 <<
                                            // 8). State 2 follows once the marker is within 5 px.
                                            // State 3 is set by a bomb hit, and states 3 and 4 are
                                            // both excluded from hits.
                                            if (targetStates[target] == 0) {
                                                if (targetPositions[target << 1] - Camera.tileX > 0 && targetPositions[target << 1] - Camera.tileX < 240
                                                        && targetPositions[(target << 1) + 1] - Camera.tileY > 0
                                                        && targetPositions[(target << 1) + 1] - Camera.tileY < 322) {
                                                    targetStates[target] = 1;
                                                    markerPositions[target << 1] = MathUtil.random(240) << 8;
                                                    markerPositions[(target << 1) + 1] = 82432;
                                                }
                                            } else if (targetStates[target] == 1) {
                                                int dx = -(markerPositions[target << 1] >> 8) + (targetPositions[target << 1] - Camera.tileX);
                                                int dy = -(markerPositions[(target << 1) + 1] >> 8) + (targetPositions[(target << 1) + 1] - Camera.tileY);
                                                int distance;
                                                int step;
                                                // The marker covers half the remaining distance per
                                                // frame, but at least 5 px. From 80 px away it moves
                                                // 40, 20, 10, 5 and 5.
                                                if ((step = (distance = MathUtil.getDistance(dx, dy)) / 2) < 5) {
                                                    step = 5;
                                                }
                                                int moveX = step * dx / distance;
                                                int moveY = step * dy / distance;
                                                markerPositions[target << 1] += moveX << 8;
                                                markerPositions[(target << 1) + 1] += moveY << 8;
                                                if (MathUtil.getDistance((markerPositions[target << 1] >> 8) - (targetPositions[target << 1] - Camera.tileX),
                                                        (markerPositions[(target << 1) + 1] >> 8) - (targetPositions[(target << 1) + 1] - Camera.tileY)) < 5) {
                                                    targetStates[target] = 2;
                                                    markerPositions[target << 1] += targetPositions[target << 1] - Camera.tileX;
                                                    markerPositions[(target << 1) + 1] += targetPositions[(target << 1) + 1] - Camera.tileY;
                                                }
                                            }
                                        }
                                    }
                                }
                                if (missionType == 1 || missionType == 3) {
                                    unitReload();
                                }
                                // dialogDelay counts frames down. At 0 it opens dialog 8 once and
                                // parks at -1, and any negative value leaves it idle.
                                if (dialogDelay > 0) {
                                    dialogDelay--;
                                } else if (dialogDelay == 0) {
                                    dialogDelay = -1;
                                    openDialog(0, 0, 8);
                                }
                                applyOverlayAutoScroll();
                                TileMap.update();
                                DialogUI();
                                // At most one achievement is awarded per frame
                                if (checkAchievements) {
                                    if (kills >= 1 && !achievementsUnlocked[0]) {
                                        achievementsUnlocked[0] = true;
                                        achievementsNew[0] = true;
                                        lastAchievement = 0;
                                        saveSettings();
                                        return;
                                    }
                                    if (kills >= 3 && !achievementsUnlocked[1]) {
                                        achievementsUnlocked[1] = true;
                                        achievementsNew[1] = true;
                                        lastAchievement = 1;
                                        saveSettings();
                                        return;
                                    }
                                    if (kills >= 5 && !achievementsUnlocked[2]) {
                                        achievementsUnlocked[2] = true;
                                        achievementsNew[2] = true;
                                        lastAchievement = 2;
                                        saveSettings();
                                        return;
                                    }
                                    if (kills >= 10 && !achievementsUnlocked[3]) {
                                        achievementsUnlocked[3] = true;
                                        achievementsNew[3] = true;
                                        lastAchievement = 3;
                                        saveSettings();
                                        return;
                                    }
                                    if (rescues >= 1 && !achievementsUnlocked[4]) {
                                        achievementsUnlocked[4] = true;
                                        achievementsNew[4] = true;
                                        lastAchievement = 4;
                                        saveSettings();
                                        return;
                                    }
                                    if (rescues >= 3 && !achievementsUnlocked[5]) {
                                        achievementsUnlocked[5] = true;
                                        achievementsNew[5] = true;
                                        lastAchievement = 5;
                                        saveSettings();
                                        return;
                                    }
                                    if (rescues >= 5 && !achievementsUnlocked[6]) {
                                        achievementsUnlocked[6] = true;
                                        achievementsNew[6] = true;
                                        lastAchievement = 6;
                                        saveSettings();
                                        return;
                                    }
                                    if (rescues >= 10 && !achievementsUnlocked[7]) {
                                        achievementsUnlocked[7] = true;
                                        achievementsNew[7] = true;
                                        lastAchievement = 7;
                                        saveSettings();
                                        return;
                                    }
                                    // The multi tiers are tested highest first, and each one also
                                    // unlocks the tiers below it. A frame with 5 kills grants 10,
                                    // 9 and 8 together, and lastAchievement names the top one. The
                                    // kill and rescue tiers above are tested lowest first, so they
                                    // are granted one per pass.
                                    if (multiKills >= 5 && !achievementsUnlocked[10]) {
                                        achievementsUnlocked[10] = true;
                                        achievementsUnlocked[9] = true;
                                        achievementsUnlocked[8] = true;
                                        achievementsNew[10] = true;
                                        achievementsNew[9] = true;
                                        achievementsNew[8] = true;
                                        lastAchievement = 10;
                                        saveSettings();
                                        return;
                                    }
                                    if (multiKills >= 3 && !achievementsUnlocked[9]) {
                                        achievementsUnlocked[9] = true;
                                        achievementsUnlocked[8] = true;
                                        achievementsNew[9] = true;
                                        achievementsNew[8] = true;
                                        lastAchievement = 9;
                                        saveSettings();
                                        return;
                                    }
                                    if (multiKills >= 2 && !achievementsUnlocked[8]) {
                                        achievementsUnlocked[8] = true;
                                        achievementsNew[8] = true;
                                        lastAchievement = 8;
                                        saveSettings();
                                        return;
                                    }
                                    if (multiDestroys >= 5 && !achievementsUnlocked[16]) {
                                        achievementsUnlocked[16] = true;
                                        achievementsUnlocked[15] = true;
                                        achievementsNew[16] = true;
                                        achievementsNew[15] = true;
                                        lastAchievement = 16;
                                        saveSettings();
                                        return;
                                    }
                                    if (multiDestroys >= 3 && !achievementsUnlocked[15]) {
                                        achievementsUnlocked[15] = true;
                                        achievementsNew[15] = true;
                                        lastAchievement = 15;
                                        saveSettings();
                                        return;
                                    }
                                    if (bonusCount >= 10 && !achievementsUnlocked[13]) {
                                        achievementsUnlocked[13] = true;
                                        achievementsNew[13] = true;
                                        lastAchievement = 13;
                                        saveSettings();
                                        return;
                                    }
                                    if (bonusCount >= 5 && !achievementsUnlocked[12]) {
                                        achievementsUnlocked[12] = true;
                                        achievementsNew[12] = true;
                                        lastAchievement = 12;
                                        saveSettings();
                                        return;
                                    }
                                    if (bonusCount >= 3 && !achievementsUnlocked[11]) {
                                        achievementsUnlocked[11] = true;
                                        achievementsNew[11] = true;
                                        lastAchievement = 11;
                                        saveSettings();
                                        return;
                                    }
                                    if (streak >= 15 && !achievementsUnlocked[14]) {
                                        achievementsUnlocked[14] = true;
                                        achievementsNew[14] = true;
                                        lastAchievement = 14;
                                        saveSettings();
                                        return;
                                    }
                                    // This is tested before the 5-level tier. With 5 perfect
                                    // levels, 17 is granted on one pass and 18 on a later one. The
                                    // 18 branch still sets 17 as well.
                                    if (perfectLevels >= 3 && !achievementsUnlocked[17]) {
                                        achievementsUnlocked[17] = true;
                                        achievementsNew[17] = true;
                                        lastAchievement = 17;
                                        saveSettings();
                                        return;
                                    }
                                    if (perfectLevels >= 5 && !achievementsUnlocked[18]) {
                                        achievementsUnlocked[17] = true;
                                        achievementsUnlocked[18] = true;
                                        achievementsNew[17] = true;
                                        achievementsNew[18] = true;
                                        lastAchievement = 18;
                                        saveSettings();
                                        return;
                                    }
                                    // The per-level achievement is 20 + currentLevel. It only
                                    // applies to levels whose levelInfo column 6 has flag 8, and
                                    // it needs every entity of type 11 to be in state 3. On level
                                    // 3, lastAchievement keeps its previous value.
                                    if (MathUtil.hasFlag(levelInfo[currentLevel][6], 8) && !achievementsUnlocked[20 + currentLevel]) {
                                        boolean remaining = false;
                                        for (int index = 0; index < entityCount; index++) {
                                            if (entities[index].type == 11 && entities[index].state != 3) {
                                                remaining = true;
                                            }
                                            if (remaining) {
                                                break;
                                            }
                                        }
                                        if (!remaining) {
                                            achievementsUnlocked[20 + currentLevel] = true;
                                            achievementsNew[20 + currentLevel] = true;
                                            if (currentLevel != 3) {
                                                lastAchievement = 20 + currentLevel;
                                            }
                                            saveSettings();
                                            return;
                                        }
                                    }
                                }
                                checkAchievements = false;
                                return;
                            }
                            break;
                        case 1:
                            events.update();
                            // Skipping needs both ids set, with -1 meaning none. Each running
                            // instance of skipScriptId is stopped, together with the scripts whose
                            // column 5 matches its column-4 group, and then skipTargetScript
                            // starts.
                            if (skipScriptId != -1 && skipTargetScript != -1 && (Keys.wasPressed(4144) || go)) {
                                go = false;
                                backPressed = false;
                                Event queue = events;
                                int skippedScript = skipScriptId;
                                for (int active = 0; active < queue.activeCount; active++) {
                                    if (queue.table[queue.activeList[active]][1] == skippedScript) {
                                        int group = queue.table[queue.activeList[active]][4];
                                        for (int other = 0; other < queue.activeCount; other++) {
                                            if (queue.table[queue.activeList[other]][5] == group) {
                                                queue.stop(other);
                                            }
                                        }
                                        queue.stop(active);
                                    }
                                }
                                events.start(skipTargetScript, -1);
                            }
                            updateWorld();
                            unitReload();
                            TileMap.update();
                            DialogUI();
                            return;
                        case 2:
                            if (!Keys.wasPressed(4144) && !go) {
                                break;
                            }
                            go = false;
                            backPressed = false;
                            changeMode(2);
                            menu.open(1);
                            return;
                        case 3:
                            // Types 9 and 10 do not tick messageBox. Type 8 needs messageBox set,
                            // and its briefing only advances once the message has finished.
                            if (messageBox != null && dialogType != 9 && dialogType != 10) {
                                messageBox.update();
                            }
                            if (dialogType == 8 && messageBox.isFinished()) {
                                briefingBox.update();
                            }
                            // Back opens the pause screen and keeps the current mode in
                            // defaultMode so it can be restored.
                            if (backPressed) {
                                backPressed = false;
                                go = false;
                                defaultMode = mode;
                                showMenu(8);
                                return;
                            }
                            if (Keys.wasPressed(4144) || go) {
                                go = false;
                                backPressed = false;
                                dialogClosed = true;
                                if (returnToMenu) {
                                    returnToMenu = false;
                                    setMode(9);
                                } else {
                                    setMode(0);
                                }
                            }
                            // The fire key or a pointer release closes the dialog the same way
                            // confirm does.
                            if (!Keys.wasPressed(4112) && !consumePointerRelease()) {
                                break;
                            }
                            dialogClosed = true;
                            if (returnToMenu) {
                                returnToMenu = false;
                                setMode(9);
                                return;
                            }
                            setMode(0);
                            return;
                        case 4:
                            updateCutscene();
                            TileMap.update();
                            briefingBox.update();
                            // Type 7 is a plain message. It is dismissed straight back to play
                            // without the camera returning.
                            if (dialogType == 7) {
                                messageBox.update();
                                if (backPressed) {
                                    backPressed = false;
                                    go = false;
                                    defaultMode = mode;
                                    showMenu(8);
                                    return;
                                }
                                if (!Keys.wasPressed(4144) && !go && !consumePointerRelease()) {
                                    break;
                                }
                                go = false;
                                backPressed = false;
                                setMode(0);
                                return;
                            }
                            // While the pan is still running (cutsceneEnding 0), the message box
                            // ticks whenever Camera.state is 0. After confirm (cutsceneEnding 1),
                            // Camera.state 0 means the camera is back and play resumes.
                            if (Camera.state == 0) {
                                if (cutsceneEnding == 0) {
                                    messageBox.update();
                                } else {
                                    setMode(0);
                                }
                            }
                            if (backPressed) {
                                backPressed = false;
                                go = false;
                                defaultMode = mode;
                                showMenu(8);
                                return;
                            }
                            if (!Keys.wasPressed(4144) && !go && !consumePointerRelease()) {
                                break;
                            }
                            go = false;
                            backPressed = false;
                            // Confirm pans back to the saved position at speed 4, and play resumes
                            // in mode 0 once the camera reports state 0.
                            Camera.scrollTo(cameraReturnX, cameraReturnY, 4);
                            cutsceneEnding = 1;
                            return;
                        case 6:
                        case 7:
                            // Until the results menu is done, only the menu ticks; scripts run
                            // only afterwards. nextMode -1 stays here. -4, -2 and -3 start a level
                            // of mission type 1, 2 and 3. Any other value restores shading for the
                            // current mission type and switches mode.
                            if (!resultsDone) {
                                menu.tick();
                                if (menu.done) {
                                    resultsDone = true;
                                    if (mode == 7) {
                                        levelFailed = true;
                                    }
                                    if (mode != nextMode && nextMode != -1) {
                                        if (nextMode == -4) {
                                            startLevel((byte) 1, true, true);
                                            return;
                                        }
                                        if (nextMode == -2) {
                                            startLevel((byte) 2, false, true);
                                            return;
                                        }
                                        if (nextMode == -3) {
                                            startLevel((byte) 3, true, true);
                                            return;
                                        }
                                        switch (missionType) {
                                            case 1:
                                                Sprite.setShaded(false);
                                                break;
                                            case 2:
                                            case 3:
                                                Sprite.setShaded(true);
                                                break;
                                            default:
                                                break;
                                        }
                                        setMode(nextMode);
                                        return;
                                    }
                                }
                                break;
                            }
                            events.update();
                            break;
                        case 9:
                            if (go) {
                                go = false;
                                backPressed = false;
                                closePrompt(32);
                                return;
                            }
                            if (consumePointerRelease()) {
                                closePrompt(16);
                                return;
                            }
                            break;
                        case 10:
                            messageBox.update();
                            if (!Keys.wasPressed(4144) && !go) {
                                // Confirm goes to mode 9. Back returns to the menu with the next
                                // level unlocked, and Math.max keeps unlockedLevel from dropping
                                // when an earlier level is replayed.
                                if (!Keys.wasPressed(64) && !backPressed) {
                                    break;
                                }
                                go = false;
                                backPressed = false;
                                nextLevel = currentLevel + 1;
                                unlockedLevel = Math.max(currentLevel + 1, unlockedLevel);
                                changeMode(2);
                                menu.open(1);
                                return;
                            }
                            go = false;
                            backPressed = false;
                            setMode(9);
                            return;
                        case 11:
                            if (consumePointerRelease()) {
                                advanceCredits();
                                // There are four entries per page, and (cursor + 1) << 2 is the
                                // first entry of the next page. With pageCount 10, cursor goes 0,
                                // 1, 2, and a release on cursor 2 ends the credits because 12 is
                                // not below 10.
                                if (cursor + 1 << 2 < pageCount) {
                                    cursor++;
                                    return;
                                }
                                cursor = 0;
                                finishCredits();
                                return;
                            }
                            break;
                        case 12:
                            // lastBank counts frames down before the menu opens.
                            if (lastBank > 0) {
                                lastBank--;
                                return;
                            }
                            menu.open(1);
                            changeMode(2);
                            return;
                        default:
                            break;
                    }
                    return;
                case 2:
                    menu.update();
                    return;
                case 3:
                    if (moreGames.isActive()) {
                        moreGames.update();
                    } else {
                        changeMode(2);
                    }
                    // musicDelay counts frames. On reaching 0 with sound on, music 38 restarts and
                    // the delay parks at -1. With sound off it stays at 0 and is not counted
                    // again.
                    if (MenuScreen.musicDelay > 0 && --MenuScreen.musicDelay == 0 && sound.isEnabled()) {
                        sound.stopAll();
                        playMusic(38);
                        MenuScreen.musicDelay = -1;
                        return;
                    }
                    break;
                case 4:
                    // Level loading, one step per frame
                    if (levelLoadStep < 11) {
                        // Steps 0 to 10 run one per frame, with a gc after each. An IOException is
                        // logged and the step still counts as done. Other exceptions reach the
                        // outer catch before levelLoadStep++, so the step is retried next frame.
                        try {
                            switch (levelLoadStep) {
                                case 0:
                                    {
                                        INTRO_X = null;
                                        System.gc();
                                        progress_percent_sub_pwr10_value(50000);
                                        events.currentIndex = 0;
                                        Event queue;
                                        (queue = events).reset();
                                        if (queue.flags != null) {
                                            for (int index = 0; index < queue.flags.length; index++) {
                                                queue.flags[index] = 0;
                                            }
                                        }
                                        clearLevel();
                                        // Script set 0 loads for every level, then set
                                        // currentLevel + 1 loads if it is not null.
                                        for (int index = 0; index < levelScripts[0].length; index++) {
                                            events.load(levelScripts[0][index][0]);
                                        }
                                        int levelSlot = currentLevel + 1;
                                        if (levelScripts[levelSlot] != null) {
                                            for (int index = 0; index < levelScripts[levelSlot].length; index++) {
                                                events.load(levelScripts[levelSlot][index][0]);
                                            }
                                        }
                                        DataReader.releaseCache();
                                        progress_percent_sub_pwr10_value(150000);
                                        break;
                                    }
                                case 1:
                                    tileDamage = new int[1153];
                                    for (int index = 0; index < tileDamage.length; index++) {
                                        tileDamage[index] = 0;
                                    }
                                    tileOccupants = new int[1153];
                                    for (int index = 0; index < tileDamage.length; index++) {
                                        tileOccupants[index] = 0;
                                    }
                                    for (int index = 0; index < textBoxes.length; index++) {
                                        textBoxes[index] = null;
                                    }
                                    resetEffects();
                                    staticDecoratorCount = 0;
                                    // These are fixed per-level capacities: 89 enemies, 25 enemy
                                    // groups, 24 triggers, 16 entities, 23 allies, 8 objectives
                                    // and so on. The level data loaded in step 2 has to fit within
                                    // them.
                                    enemies = new Entity[89];
                                    enemyGroups = new byte[25];
                                    navAgentCount = 0;
                                    spawnIndex = 0;
                                    crates = new ObjectState[14];
                                    crateTemplates = new ObjectState[5];
                                    droppedItems = new ObjectState[5];
                                    crateCount = 0;
                                    crateClassCount = 0;
                                    triggers = new ObjectState[24];
                                    triggerCount = 0;
                                    barracks = new Monster[5];
                                    barracksCount = 0;
                                    hidingPlaces = new Monster[8];
                                    for (int index = 0; index < 8; index++) {
                                        hidingPlaces[index] = null;
                                    }
                                    hidingPlaceCount = 0;
                                    bunkers = new Monster[8];
                                    for (int index = 0; index < 8; index++) {
                                        bunkers[index] = null;
                                    }
                                    bunkerCount = 0;
                                    OBJECT_PICKUPS = new ChaserUnit[16];
                                    OBJECT_PICKUPS_COUNT = 0;
                                    entities = new ObjectState[16];
                                    allies = new Patroller[23];
                                    allyCount = 0;
                                    entityCount = 0;
                                    objectives = new Objective[8];
                                    objectiveCount = 0;
                                    currentObjective = -1;
                                    exitReached = false;
                                    _vector = new Vector<>();
                                    progress_percent_sub_pwr10_value(50000);
                                    break;
                                case 2:
                                    loadLevelData();
                                    progress_percent_sub_pwr10_value(50000);
                                    break;
                                case 3:
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    {
                                        // Sprites are spread over five steps
                                        int budget = spriteLoadLists[missionType].length / 5;
                                        // The loop continues from spriteLoadCursor, so the cursor
                                        // must be 0 when a level load begins. Each step loads
                                        // budget + 1 entries. With 12 entries that is 3 per step:
                                        // steps 3 to 6 finish the list and step 7 loads none. (n /
                                        // 5 + 1) * 5 is always above n, so the list is complete by
                                        // step 7.
                                        for (int index = spriteLoadCursor; index < spriteLoadLists[missionType].length; index++) {
                                            if (budget >= 0) {
                                                spriteLoadCursor++;
                                                acquireModel(spriteLoadLists[missionType][index]);
                                                progress_percent_sub_pwr10_value(50000);
                                                DataReader.releaseCache();
                                                budget--;
                                            }
                                        }
                                        break;
                                    }
                                case 8:
                                    // Tileset 271 is loaded before the level's own tileset on
                                    // every level.
                                    TileMap.reset();
                                    loadTileset(271);
                                    DataReader.releaseCache();
                                    progress_percent_sub_pwr10_value(50000);
                                    loadTileset(levelInfo[currentLevel][2]);
                                    DataReader.releaseCache();
                                    progress_percent_sub_pwr10_value(50000);
                                    TileMap.loadTiles(levelInfo[currentLevel][0]);
                                    DataReader.releaseCache();
                                    progress_percent_sub_pwr10_value(50000);
                                    TileMap.loadMap(levelInfo[currentLevel][1]);
                                    DataReader.releaseCache();
                                    progress_percent_sub_pwr10_value(50000);
                                    // Enemies are bound to structures only here, because
                                    // findStructure needs the map loaded just above.
                                    for (int index = 0; index < navAgentCount; index++) {
                                        enemies[index].assignStructure(findStructure(((ObjectState) enemies[index]).posX >> 8,
                                                ((ObjectState) enemies[index]).posY >> 8, enemies[index].kind,
                                                enemies[index].range));
                                    }
                                    System.out.println(new StringBuffer().append("currentLevel : ").append(currentLevel)
                                            .toString());
                                    System.out.println(new StringBuffer().append("numStaticDecorators : ").append(staticDecoratorCount)
                                            .toString());
                                    System.out.println(new StringBuffer().append("numEnemies : ").append(navAgentCount).toString());
                                    System.out.println(new StringBuffer().append("numBarracks : ").append(barracksCount).toString());
                                    System.out.println(new StringBuffer().append("numMachineguns : ").append(OBJECT_PICKUPS_COUNT)
                                            .toString());
                                    System.out.println(new StringBuffer().append("numHidingPlaces : ").append(hidingPlaceCount)
                                            .toString());
                                    System.out.println(new StringBuffer().append("numTriggers : ").append(triggerCount).toString());
                                    System.out.println(new StringBuffer().append("numEntities : ").append(entityCount)
                                            .toString());
                                    System.out.println(new StringBuffer().append("numObjectives : ").append(objectiveCount)
                                            .toString());
                                    System.out.println(new StringBuffer().append("numAllies : ").append(allyCount).toString());
                                    System.out.println(new StringBuffer().append("numCrateClasses : ").append(crateClassCount)
                                            .toString());
                                    System.out.println(new StringBuffer().append("levelType : ").append(levelType).toString());
                                    // levelType 1 switches sprites 6 and 1 to palette 1. Sprite 16
                                    // always gets palette 0.
                                    if (levelType == 1) {
                                        sprites[6].setPalette(1);
                                        sprites[1].setPalette(1);
                                        sprites[16].setPalette(0);
                                        break;
                                    }
                                    sprites[6].setPalette(0);
                                    sprites[1].setPalette(0);
                                    sprites[16].setPalette(0);
                                    break;
                                case 9:
                                    // The grid takes its size from the map, so it must come after
                                    // step 8.
                                    CollisionGrid.init(TileMap.width, TileMap.height);
                                    TileMap.build();
                                    break;
                                case 10:
                                    // initialEnemyCount keeps the enemy total from before
                                    // initLevel runs.
                                    initialEnemyCount = navAgentCount;
                                    initLevel();
                                    if (missionType == 2) {
                                        highlightBottom = -1;
                                        highlightLeft = -1;
                                        highlightTop = -1;
                                        highlightRight = -1;
                                    }
                                    if (missionType == 3) {
                                        INTRO_X = Utils.createImage(240, 322);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                        levelLoadStep++;
                        System.gc();
                        return;
                    }
                    // After the last step, the level waits here each frame until busy3 is set,
                    // then starts.
                    if (busy3) {
                        Camera.state = 0;
                        startGame();
                    }
                    break;
                case 5:
                    // Back or the held keys turn sound off, and confirm turns it on. Both lead to
                    // state 6 and stamp promptTime.
                    if (backPressed || Keys.isHeld(524352)) {
                        backPressed = false;
                        sound.setEnabled(false);
                        changeMode(6);
                        promptTime = time;
                    }
                    if (!go && !Keys.isHeld(4144)) {
                        break;
                    }
                    go = false;
                    sound.setEnabled(true);
                    changeMode(6);
                    promptTime = time;
                    return;
                case 6:
                    // State 6 lasts 2.5 s from promptTime and sleeps 10 ms per frame.
                    if (time - promptTime > 2500L) {
                        changeMode(0);
                    }
                    Thread.sleep(10L);
                    return;
                case 7:
                    if (backPressed || Keys.isHeld(524352)) {
                        backPressed = false;
                        changeMode(2);
                    }
                    if (!go && !Keys.isHeld(4144)) {
                        break;
                    }
                    go = false;
                    SDKMIDlet.c();
                    return;
                case 8:
                    if (backPressed || Keys.isHeld(524352)) {
                        backPressed = false;
                        changeMode(2);
                    }
                    if (!go && !Keys.isHeld(4144)) {
                        break;
                    }
                    // Leaving this screen clears every new-achievement marker and saves.
                    for (int index = 0; index < achievementCount; index++) {
                        achievementsNew[index] = false;
                    }
                    saveSettings();
                    go = false;
                    menu.setScreen(menu.returnScreen);
                    return;
                case 9:
                    {
                        // Up from 0 wraps to the last entry, and down from the last wraps to 0.
                        if (Keys.wasPressed(513)) {
                            if (--Suid < 0) {
                                Suid = disp_char_r_pos_equ_base - 1;
                            }
                        } else if (Keys.wasPressed(32770)) {
                            Suid = (Suid + 1) % disp_char_r_pos_equ_base;
                        }
                        int lineHeight = Utils.getLineHeight();
                        // The list is centred on y = 161. With line height 20 and 5 entries,
                        // listTop is 111, and a drag at y = 150 picks (150 - 111) / 20 = 1.
                        // Division truncates toward zero, so a drag less than one line above the
                        // top still picks 0. Other out-of-range rows keep the current choice.
                        int listTop = 161 - (lineHeight * disp_char_r_pos_equ_base >> 1);
                        int dragY;
                        if ((dragY = getDragY()) != -1) {
                            int previous = Suid;
                            if ((Suid = (dragY - listTop) / lineHeight) < 0 || Suid >= disp_char_r_pos_equ_base) {
                                Suid = previous;
                            }
                        }
                        if (!go && !Keys.isHeld(4144)) {
                            break;
                        }
                        go = false;
                        backPressed = false;
                        // The language is applied and the texts reloaded before the sound prompt
                        // in state 5.
                        Utils.setLanguage(Suid);
                        loadTexts();
                        changeMode(5);
                        return;
                    }
                default:
                    break;
            }
            return;
        } catch (Exception ex) {
            return;
        }
    }
}

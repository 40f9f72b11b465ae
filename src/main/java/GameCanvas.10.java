/*
 * Runs a MIDP racing game as a static state machine: updateState is called once per frame, turns
 * the last frame's length into a 4.12 fixed-point delta and switches on screenState to run that
 * frame of the current screen. Screens hand over to each other through setScreen and gotoScreen
 * and share the redraw flags needsRedraw2, flags[1] and firstEntry, so static backgrounds are
 * painted once and later frames repaint only the rows that changed. Input comes through keyStates,
 * and each screen clears it with clearKeyState after acting so that one press is handled once. The
 * race screens (111 countdown, 108 running, 109 and 112 crash recovery) share lap, timer, speed
 * and camera fields with Car and the LevelData tables.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All fields are static and updateState reads and writes them without locking, so every screen
 * works on one shared copy of the game state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    private static int[] menuPositions = {12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    /**
     * Title label ids indexed by indices[0]. Screen 50 draws labelRow[indices[0]] as its heading,
     * so indices[0] must stay within 0..6 while that screen is shown.
     */
    private static int[] labelRow = {78, 1, 4, 2, 3, 5, 6};
    /**
     * Only the length of this array is read here. Screen 107 uses it as the number of option rows:
     * two rows, music at index 0 and sound at index 1. It also sets the cursor wrap and the arrow
     * span from 57 to 57 + (2 + 2) * 12 = 105.
     */
    private static int[] frameSizes = {7, 8};
    private static int[] resultLabels = {3, 4};
    /**
     * Set together with modeTable in the initializer of lastMode. Six rows give modeCount 6 and
     * lastMode 5.
     */
    private static int modeCount;
    // Fills modeTable and modeCount as a side effect.
    private static int lastMode = (modeCount = (modeTable = new int[][]{{4}, {0}, {3}, {1}, {2}, {5}}).length) - 1;
    private static int[][] trackEntries;
    /**
     * The row count comes from the length of the array literal, nine rows of three values each,
     * when the class is initialised. Adding or removing a row changes trackEntryCount with no
     * other edit.
     */
    private static int trackEntryCount = (trackEntries = new int[][]{{0, 0, 15}, {1, 0, 16}, {2, 0, 17}, {3, 0, 18}, {4, 0, 19},
            {5, 0, 15}, {6, 0, 21}, {7, 0, 22}, {8, 0, 23}}).length;
    private static int[] valueBuffer = new int[16];
    private static int selectedTrack;
    private static int scrollX = 0;
    private static int scrollY = 0;
    private static int[] keyMapA = {30, 29, 31, 33, Integer.MIN_VALUE};
    private static int[] keyMapB = {30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static int[] keyMapC = {30, 29, 31, 33};
    /**
     * The Graphics that every screen draws into. Screen 12 points it at backGraphics, so all
     * drawing after that goes to the 128x160 off-screen image backImage.
     */
    static Graphics graphics = null;
    private static Image backImage = null;
    private static Graphics backGraphics = null;
    private static long lastFrameTime;
    /**
     * Per-slot key state that every screen reads. A value above zero means the slot is pressed and
     * is handled this frame. Screens call clearKeyState after acting on a press so the next frame
     * doesn't handle it again.
     */
    static byte[] keyStates;
    private static byte[] keyBuffer;
    /**
     * Maps each key slot to the code that screen 6 passes to DeviceCheck.isLoaded. Screens 4 and 5
     * build it with 20 entries, and it is set back to null once loading reports done.
     */
    private static byte[] levelData;
    static boolean isPaused = false;
    private static long startTime;
    private static int frameCounter = 0;
    /**
     * Length of the last frame in milliseconds. updateState converts it into frameDelta at the
     * start of every frame.
     */
    private static int frameMillis = 0;
    /**
     * Screen id that updateState switches on. Ids of 108 and above are the race screens, where the
     * pause check at the top of updateState applies. An id with no case, such as the -1 set by
     * screen 0, makes a frame do nothing.
     */
    private static int screenState;
    private static int currentRound;
    private static int lastKey;
    /**
     * Screen to return to from the pause menu. It is saved just before screen 46 is entered, and
     * screen 45 goes back to it.
     */
    private static int resumeScreen;
    /**
     * Per-screen sub-step counter. Screens 1, 12, 42 and 44 use it to spread their work over
     * successive frames.
     */
    private static byte inputMode;
    /**
     * Requests a full repaint of the current screen's background. Each screen clears it after
     * doing that paint, and the race frame sets it while running so the next screen starts with a
     * full paint.
     */
    private static boolean needsRedraw2;
    /**
     * While set, frameDelta is fixed at 273 instead of being measured, and the race screens and
     * screen 45 send the player to the pause menu.
     */
    private static boolean dirtyOptions;
    /**
     * True on the first frame after a screen change. Screens use it to reset their cursor, play an
     * entry sound or restart their sub-steps.
     */
    private static boolean firstEntry;
    private static boolean inputChanged;
    /**
     * Length of the current frame in 4.12 fixed point, with 4096 standing for one second. Every
     * race timer counts down or up by it, so the thresholds below can be read as seconds by
     * dividing by 4096.
     */
    static int frameDelta;
    private static Graphics overlayGraphics;
    private static int menuIndex;
    /**
     * Used two ways. On screen 2 it sums frameDelta units. From then on it holds a wall-clock
     * deadline in milliseconds, which screen 54 compares with System.currentTimeMillis.
     */
    private static long elapsedTime2;
    private static Image logoImage;
    private static Sprite currentScreen;
    private static byte[] saveBuffer;
    /**
     * Menu cursor state shared by many screens. indices[0] carries the selection that opened a
     * dialog and chooses its title on screens 47 and 48. indices[1] is the highlighted row.
     */
    private static int[] indices;
    /**
     * flags[1] asks for a repaint of the menu rows only. Screens set it when the cursor moves or a
     * value toggles, and clear it once the rows are drawn.
     */
    private static boolean[] flags;
    /**
     * Small per-race settings. Setup writes the slot to index 0, trackId to index 1 and 0 to index
     * 2, and cycles index 5 through 0, 1, 2. Index 4 chooses the crash penalty and whether the
     * countdown sets the starting speed.
     */
    static byte[] controlValues;
    /**
     * Chooses the career event rules. Values 1, 2, 3, 4 and 6 each get their own setup on screen
     * 41, and 1, 4 and 6 also get their own end conditions on screen 108. Any other value gets the
     * default setup.
     */
    static int bonusCount;
    private static int trackIndex;
    /**
     * Three values taken from carTable fields 6 to 8 for a normal race. In career mode only
     * element 0 is written, with 120.
     */
    private static int[] carPosition;
    /**
     * Set once the player's race has ended. It then stays true until screen 47 clears it on a
     * restart or exit.
     */
    static boolean roundOver;
    static int[] statValues;
    private static String titleText;
    private static String infoText;
    private static int menuScroll;
    private static int menuCount;
    private static int menuTimer;
    private static boolean isBossPhase;
    /**
     * Indexed [track][sub-index][field]. Screen 41 reads fields 5 to 9: field 5 goes to bossTimer,
     * fields 6 to 8 go to carPosition, and field 9 is the fallback value for bestTime.
     */
    private static int[][][] carTable;
    static boolean musicEnabled;
    static boolean soundEnabled;
    static int comboCount3;
    /**
     * Target value that curSpeed, focusIndex and powerLevel are pulled toward on every race frame.
     * The countdown sets it to 4096.
     */
    private static int baseSpeed;
    private static long animationTimer;
    private static int curSpeed;
    private static int focusIndex;
    private static int powerLevel;
    private static int startClock;
    private static int cameraBaseX;
    private static boolean boostActive;
    static Sprite[] sprites;
    private static Graphics hudGraphics;
    private static int[] scoreTable;
    private static int boostTimer;
    private static int nitroTimer;
    /**
     * Countdown for screen 112 in frameDelta units. Screen 109 sets it to 819, about 0.2 s.
     */
    static int crashTimer;
    private static Sprite[] fonts;
    private static int brakeTimer;
    private static boolean braking;
    private static int stage;
    private static int loadStep;
    static int cameraHeight;
    private static int viewDistance;
    private static int bonusTimer;
    private static int lastPos;
    /**
     * Time left, in frameDelta units, over which viewDistance, cameraHeight and bonusCounter ease
     * back to their per-gear targets. 6144, which is 1.5 s, means none of the gap has closed yet.
     */
    static int cameraShake;
    private static int[] lapTimes;
    private static int[] bestLaps;
    private static int bonusCounter;
    static int roadX;
    static int roadY;
    static int roadZ;
    static int roadCurve;
    static int roadHill;
    static int roadWidth;
    static int initialTime;
    private static int bossTimer;
    private static int itemCount2;
    static int[] itemIds;
    private static int[] trackColors;
    private static int[] trackShades;
    private static int bulletTimer;
    static int[] bulletAngle;
    private static int[] signPositions;
    /**
     * Per-segment codes. Screen 112 keeps advancing the player while the top four bits of the
     * current segment's code equal 0x8000.
     */
    static short[] bulletPatterns;
    static int[] trackSegments;
    private static short[] segmentFlags;
    /**
     * Per-gear target tables indexed by playerSprite.gearIndex. The camera easing in screen 108
     * draws toward these values.
     */
    private static int[] viewDistances;
    private static int[] gearSpeeds;
    private static int[] gearTorques;
    static Car playerSprite;
    static Car aiCar;
    static int cameraLimit;
    static Car bossSprite;
    static int carClass;
    private static int carRank;
    private static int phaseTimer;
    /**
     * Step counter of the pre-race sequence on screen 111. Steps 5 to 8 each wait for phaseTimer
     * to pass 7372 and for sound channel 0 to go idle.
     */
    private static int columnCount;
    private static int gridX;
    /**
     * Set to 10000, about 2.4 s, when the race starts. While it is non-negative, screen 108
     * restarts musicTrack whenever channel 0 is idle.
     */
    private static int countdownTimer;
    static boolean finished;
    private static int finishTimer;
    /**
     * Used as the race length in the units of playerSprite.rank. segmentTimes gets bestTime
     * entries, and the round ends when rank exceeds this value.
     */
    static int bestTime;
    private static boolean cheatEnabled;
    static int updateCount;
    private static boolean resumeLoad;
    private static boolean bannerShown;
    public static int raceScore;
    private static int bannerTimer;
    static boolean isSlotSelected;
    private static String bannerText;
    private static int slotLimitA;
    private static int[] counterArray;
    private static int[] menuLabels;
    /**
     * When this equals 7, minDistance doesn't count time on the first segment.
     */
    private static int raceMode;
    static int lastCarY;
    static int lastCarZ;
    private static boolean bossActive;
    static boolean boostReady;
    static boolean enemyActive;
    static boolean shieldActive;
    private static int trackId;
    private static int musicTrack;
    private static int menuSelection2;
    private static int slideX;
    /**
     * Total race time in frameDelta units while the round is live. Screen 108 compares it with the
     * counterArray thresholds and with slotLimitA.
     */
    private static int raceTime;
    /**
     * Time spent on each segment, indexed by playerSprite.rank - 1. It is sized bestTime on
     * screens 41 and 111.
     */
    private static int[] segmentTimes;
    /**
     * Shortest finished segment time. It adds up time while rank is 1 and is lowered to each later
     * segment's time when that segment is shorter.
     */
    private static int minDistance;
    private static int lapsLeft;
    /**
     * Screen 108 scans this array for its first non-negative entry and uses the last entry when
     * none is found.
     */
    static final int[] fixedColors;
    private static int lastClass;
    static int bonusPoints;
    private static String aboutText;
    private static String helpText;
    private static long messageTime;
    public static boolean isCareer;
    private static boolean hasBonus;
    private static boolean finalStage;
    /**
     * Seventeen image slots, allocated again each time screen 1 runs.
     */
    private static Image[] imageCache;
    static int defaultFlags;
    static boolean cursorLocked;
    private static int homeSlot;
    private static int currentSlot;
    private static int cellStep;
    private static int bonusTotal;
    private static int lapIndex;
    private static int checkpointIndex;
    /**
     * Three thresholds per question and three questions per track. A threshold is read at
     * trackIndex * 9 + questionIndex * 3 + k for k from 0 to 2.
     */
    private static int[] limitTable;
    private static int attemptCount;
    private static boolean autoPlay;
    private static int questionIndex;

    // Advances the current screen by one frame.
    private static void updateState() {
        // The whole frame runs inside one try so that checked exceptions, such as the
        // InterruptedException that Thread.sleep on screen 42 may throw, can leave the method
        // through rethrowUnchecked at the end.
        try {
            // The measured time is turned into 4.12 fixed point, so 1000 ms becomes 4096. A 50 ms
            // frame gives (50 << 12) / 1000 = 204. While dirtyOptions is set, a fixed 273 (about
            // 1/15 s) is used instead.
            if (dirtyOptions) {
                frameDelta = 273;
            } else {
                frameDelta = (frameMillis << 12) / 1000;
            }
            // On the race screens, either dirtyOptions or key slot 18 opens pause menu 46. The
            // current screen is kept in resumeScreen so screen 45 can go back to it. The key state
            // is cleared so the same press doesn't also act inside the pause menu.
            if (screenState >= 108 && (dirtyOptions || keyStates[18] > 0)) {
                GameUtils.flushInput(0);
                GameUtils.playSound(8, 0, 1);
                resumeScreen = screenState;
                setScreen(46);
                clearKeyState();
            }
            switch (screenState) {
                // Saves and stops audio, then sets screenState to -1. No case matches -1, so later
                // frames only increase updateCount.
                case 0: {
                    saveGame();
                    GameUtils.stopSound();
                    screenState = -1;
                    break;
                }
                // Runs over frames counted by inputMode. The black clear and the imageCache
                // allocation happen every time, but the game is set up only in the frame where
                // inputMode is 1. That frame loads image 0 of pack /4 as the logo, resets the logo
                // timer and moves to screen 2.
                case 1: {
                    graphics.setColor(0);
                    Sprite.fillRect(graphics, 0, 0, 128, 160);
                    imageCache = new Image[17];
                    if (inputMode == 1) {
                        initGame();
                        // Open pack, read, free pack: the same pairing is used at every loading
                        // step in this method.
                        GameUtils.loadPack("/4");
                        logoImage = GameUtils.loadImage(0);
                        GameUtils.freePack();
                        elapsedTime2 = 0L;
                        setScreen(2);
                    }
                    ++inputMode;
                    break;
                }
                // Logo screen that also does one loading step per frame, chosen by stage. Stages 1
                // to 9 each run a different step; stage 7 has no step but still uses one frame.
                // After stage 9 it waits for the logo time to pass.
                case 2: {
                    drawPanel(0, 0, 128, 160);
                    graphics.setColor(0);
                    fillClipped(0, 0, 128, 160);
                    // Subtraction binds tighter than the shift, so each offset is (screen size -
                    // image size) / 2. For example, a logo 100 wide is drawn at x = 14.
                    Sprite.drawImage(graphics, logoImage, 128 - logoImage.getWidth() >> 1, 160 - logoImage.getHeight() >> 1, 20);
                    needsRedraw2 = false;
                    switch (stage) {
                        case 1: {
                            resetStats();
                            loadRecords();
                            initLevel();
                            DeviceCheck.drawFrame(GloftFGT3.midlet, GloftFGT3.display, 128, 160);
                            break;
                        }
                        case 2: {
                            GameUtils.loadPack("/1");
                            break;
                        }
                        case 3: {
                            GameUtils.startTrack(0, -1, -1);
                            break;
                        }
                        case 4: {
                            initCharMap();
                            GameUtils.freePack();
                            break;
                        }
                        case 5: {
                            GameUtils.loadPack("/3");
                            break;
                        }
                        case 6: {
                            GameUtils.playMusic(0);
                            // The about and help texts are built once by joining text ids 152 to
                            // 157 and 161 to 171, each followed by a space. The null check means a
                            // second pass through stage 6 keeps the strings already built.
                            if (aboutText == null || helpText == null) {
                                aboutText = "";
                                int idx = 0;
                                while (idx < 6) {
                                    aboutText = new StringBuffer().append(aboutText).append(GameUtils.getText(idx + 152)).append(" ").toString();
                                    ++idx;
                                }
                                helpText = "";
                                idx = 0;
                                while (idx < 11) {
                                    helpText = new StringBuffer().append(helpText).append(GameUtils.getText(idx + 161)).append(" ").toString();
                                    ++idx;
                                }
                            }
                            GameUtils.freePack();
                            break;
                        }
                        // Sprite 41 is always reloaded. Sprite 27 is loaded only if it isn't
                        // already there, and a failure while loading it is ignored, which leaves
                        // that slot null.
                        case 8: {
                            GameUtils.loadPack("/5");
                            sprites[41] = loadLayer(41, true, 0, -1);
                            if (sprites[27] == null) {
                                try {
                                    sprites[27] = loadLayer(27, true, 0, -1);
                                }
                                catch (Exception exception) {}
                            }
                            break;
                        }
                        case 9: {
                            initLayers(0, 0);
                            break;
                        }
                        default:
                            break;
                    }
                    elapsedTime2 += (long)frameDelta;
                    // stage grows to 10 and then stays there. From then on, only the timer check
                    // below runs each frame.
                    if (stage <= 9) {
                        ++stage;
                        break;
                    }
                    // Leaves once 12288 frameDelta units (3 s) have built up. elapsedTime2 is then
                    // reused as a wall-clock deadline 12288 ms ahead, which screen 54 waits for.
                    if (elapsedTime2 > 12288L) {
                        menuIndex = 0;
                        saveBuffer = GameUtils.readBytes(91);
                        setScreen(54);
                        logoImage = null;
                        elapsedTime2 = System.currentTimeMillis() + 12288L;
                        messageTime = System.currentTimeMillis();
                    }
                    break;
                }
                // Builds the 20-entry key table used by screen 6. Entries left at zero give the
                // code 0. Screen 5 shows the device loading display, while screen 4 sets a loading
                // text and saves the game first.
                case 4: 
                case 5: {
                    (levelData = new byte[20])[0] = (byte)0;
                    levelData[11] = (byte)21;
                    levelData[12] = (byte)32;
                    levelData[13] = (byte)23;
                    levelData[14] = (byte)24;
                    levelData[15] = (byte)25;
                    levelData[3] = (byte)21;
                    levelData[5] = (byte)23;
                    levelData[6] = (byte)25;
                    levelData[7] = (byte)24;
                    levelData[9] = (byte)32;
                    levelData[16] = (byte)0;
                    levelData[18] = (byte)25;
                    levelData[19] = (byte)26;
                    String string = "Loading..";
                    unloadAll();
                    if (screenState == 5) {
                        DeviceCheck.showLoading();
                    } else {
                        DeviceCheck.setLoadingText(string, 0);
                        saveGame();
                    }
                    setScreen(6);
                    break;
                }
                // Scans all 20 slots. If several keys are down, the highest index wins, and b
                // stays 0 when none is pressed. For example, with slots 3 and 11 both down, b ends
                // as levelData[11] = 21.
                case 6: {
                    boolean bl;
                    byte b = 0;
                    int n2 = 0;
                    while (n2 != levelData.length) {
                        if (keyStates[n2] > 0) {
                            b = levelData[n2];
                        }
                        ++n2;
                    }
                    DeviceCheck.drawLoading(graphics);
                    // Once DeviceCheck accepts the code, the table is dropped and the game goes
                    // through loading screen 12 to screen 18.
                    if (bl = DeviceCheck.isLoaded(b)) {
                        levelData = null;
                        gotoScreen(12, 18);
                    }
                    break;
                }
                case 7: {
                    updateMessage();
                    break;
                }
                case 8: {
                    updatePause();
                    break;
                }
                // Creates the off-screen image once and sends all later drawing through it by
                // replacing graphics. Then, over successive frames, it paints either the splash
                // screen or the menu background, resets loadStep, and from then on calls stepPhase
                // each frame with a progress bar until stepPhase reports done.
                case 12: {
                    if (backImage == null) {
                        backImage = Image.createImage(128, 160);
                    }
                    if (backGraphics == null) {
                        graphics = backGraphics = backImage.getGraphics();
                    }
                    if (inputMode == 0) {
                        if (resumeLoad) {
                            drawSplashScreen();
                        } else {
                            updateDifficultyMenu();
                        }
                        inputMode = 1;
                        break;
                    }
                    if (inputMode == 1) {
                        updateDifficultyMenu();
                        loadStep = 0;
                        ++inputMode;
                        break;
                    }
                    if (inputMode == 2) {
                        drawProgressBar(64, 154, stage, 17);
                        if (stepPhase()) {
                            // lastKey decides what happens once loading is done. A value of 37
                            // saves the game, 55 and 20 stay silent, and anything else plays sound
                            // 0.
                            if (lastKey == 37) {
                                saveGame();
                            } else if (lastKey != 55 && lastKey != 20) {
                                GameUtils.playSound(0, 0, 1);
                            }
                            clearKeyState();
                            resetKeyPresses();
                        }
                    }
                    break;
                }
                case 15: {
                    currentScreen = null;
                    updateDifficultyMenu();
                    unloadAll();
                    resetKeyPresses();
                    break;
                }
                // The sprite is repainted on every fourth frame and text 25 on every eighth, plus
                // whenever a full redraw is pending. Slot 15 or 6 releases the sprite before
                // moving to screen 18, so it isn't kept after the screen is left.
                case 17: {
                    if (firstEntry) {
                        GameUtils.playSound(0, 0, 1);
                    }
                    drawPanel(0, 0, 128, 160);
                    if (frameCounter % 8 == 0 || frameCounter % 8 == 4 || needsRedraw2) {
                        currentScreen.paint(graphics, 0, 64, 80, 0);
                    }
                    if (frameCounter % 8 == 0 || needsRedraw2) {
                        fonts[0].setPalette(1);
                        drawBanner(wrapText(GameUtils.getText(25), 0, 128), 0, 64, 121, 17);
                    }
                    if (keyStates[15] > 0 || keyStates[6] > 0) {
                        if (currentScreen != null) {
                            currentScreen.release();
                            currentScreen = null;
                        }
                        setScreen(18);
                        clearKeyState();
                    }
                    needsRedraw2 = false;
                    break;
                }
                case 18: {
                    // An exception thrown by this screen is printed and dropped, so the frame ends
                    // normally and updateCount still increases. The same pattern wraps most of the
                    // screens below that hand their work to a single method.
                    try {
                        runMenuFrame(0);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 37: {
                    updateResultScreen(0);
                    break;
                }
                // Prepares a race and then goes through loading screen 15 to screen 42. Car speed
                // is capped at a third of Car.maxSpeed, no car is focused, and the attempt counter
                // starts from zero.
                case 41: {
                    GameUtils.flushInput(0);
                    Car.speedCap = Car.maxSpeed / 3;
                    Car.focusCar = -1;
                    isSlotSelected = false;
                    attemptCount = 0;
                    // In the boss phase the track and the slot are random. The same slot is stored
                    // in both homeSlot and currentSlot, and lapIndex is picked from that slot.
                    if (isBossPhase) {
                        bestTime = 0;
                        bonusCount = 0;
                        boostReady = false;
                        shieldActive = false;
                        enemyActive = true;
                        bossActive = true;
                        initialTime = 5;
                        trackId = GameUtils.randomInt(0, 6);
                        homeSlot = currentSlot = randomSlot();
                        lapIndex = pickRandomChoice(currentSlot);
                    }
                    // Each career event sets the race length bestTime, the boss and enemy flags,
                    // and initialTime. Event 1 is two units long with no boss or enemy. Event 4 is
                    // ten units long with a time cap slotLimitA of 491520, which is 120 s in
                    // frameDelta units, and initialTime 16. Any other value not listed is three
                    // units long with a boss.
                    if (isCareer) {
                        boostReady = false;
                        shieldActive = false;
                        checkpointIndex = 0;
                        enemyActive = true;
                        if (bonusCount == 1) {
                            bestTime = 2;
                            bossActive = false;
                            initialTime = 0;
                            enemyActive = false;
                            carRank = 0;
                        } else if (bonusCount == 6) {
                            bestTime = 2;
                            bossActive = false;
                            initialTime = 0;
                        } else if (bonusCount == 3) {
                            bestTime = 3;
                            bossActive = true;
                            initialTime = 3;
                        } else if (bonusCount == 2) {
                            bestTime = 2;
                            bossActive = true;
                            initialTime = 1;
                        } else if (bonusCount == 4) {
                            bestTime = 10;
                            slotLimitA = 491520;
                            bossActive = true;
                            enemyActive = false;
                            initialTime = 16;
                            bonusPoints = 0;
                            carRank = 3;
                        } else {
                            bestTime = 3;
                            bossActive = true;
                            initialTime = 5;
                        }
                        controlValues[0] = (byte)currentSlot;
                        lapIndex = cellStep;
                        carPosition[0] = 120;
                        if (bestTime <= 0) {
                            bestTime = 2;
                        }
                        bossTimer = 60;
                        // Fills the three ranking thresholds used by screen 108. With hasBonus
                        // they come from limitTable. Event 1 takes stageBounds shifted left by 12,
                        // turning whole seconds into frameDelta units comparable with raceTime;
                        // for example, 30 becomes 122880. Event 4 uses stageLimits unchanged,
                        // because they are compared with a plain count.
                        if (hasBonus) {
                            counterArray[0] = limitTable[trackIndex * 3 * 3 + questionIndex * 3];
                            counterArray[1] = limitTable[trackIndex * 3 * 3 + questionIndex * 3 + 1];
                            counterArray[2] = limitTable[trackIndex * 3 * 3 + questionIndex * 3 + 2];
                        } else if (bonusCount == 1) {
                            counterArray[0] = LevelData.stageBounds[trackId][0] << 12;
                            counterArray[1] = LevelData.stageBounds[trackId][1] << 12;
                            counterArray[2] = LevelData.stageBounds[trackId][2] << 12;
                        } else if (bonusCount == 4) {
                            counterArray[0] = LevelData.stageLimits[trackId][0];
                            counterArray[1] = LevelData.stageLimits[trackId][1];
                            counterArray[2] = LevelData.stageLimits[trackId][2];
                        }
                    } else {
                        // A normal race reads its settings from the carTable entry for trackId at
                        // sub-index 0. controlValues[5] moves one step around 0, 1, 2 on every
                        // setup.
                        controlValues[1] = (byte)trackId;
                        controlValues[0] = (byte)homeSlot;
                        controlValues[2] = 0;
                        controlValues[5] = (byte)((controlValues[5] + 1) % 3);
                        byte cellIdx = controlValues[1];
                        byte subIdx = controlValues[2];
                        carPosition[0] = carTable[cellIdx][subIdx][6];
                        carPosition[1] = carTable[cellIdx][subIdx][7];
                        carPosition[2] = carTable[cellIdx][subIdx][8];
                        if (bestTime <= 0) {
                            bestTime = carTable[cellIdx][subIdx][9];
                        }
                        bossTimer = carTable[cellIdx][subIdx][5];
                    }
                    // One time slot for each unit of race length. Screen 108 indexes this array by
                    // rank - 1.
                    segmentTimes = new int[bestTime];
                    minDistance = 0;
                    updateDifficultyMenu();
                    loadStep = 0;
                    gotoScreen(15, 42);
                    break;
                }
                // On entry it stops audio and waits 100 ms. It spends one frame on the background,
                // then steps runStage each frame with a progress bar out of 23. A normal race then
                // goes straight to countdown screen 111, while a boss-phase race shows screen 43
                // first with a full redraw.
                case 42: {
                    if (firstEntry) {
                        GameUtils.stopSound();
                        Thread.sleep(100L);
                    }
                    if (dirtyOptions) {
                        updateDifficultyMenu();
                    }
                    if (inputMode == 0) {
                        if (loadStep == 0) {
                            updateDifficultyMenu();
                            ++inputMode;
                            loadStep = 0;
                        }
                        break;
                    }
                    drawProgressBar(64, 154, stage, 23);
                    if (runStage()) {
                        if (!isBossPhase) {
                            setScreen(111);
                        } else {
                            needsRedraw2 = true;
                            setScreen(43);
                        }
                        slideX = 0;
                    }
                    break;
                }
                // On a full redraw it paints the whole backdrop once. Every frame it clears the
                // strip from y 111 to 131 and blinks a prompt for frames 0 to 4 of every 12. The
                // prompt is text 25 or 46, chosen by currentRound.
                case 43: {
                    setScreenMode(-1, -1, false);
                    drawPanel(0, 0, 128, 160);
                    if (needsRedraw2) {
                        graphics.setColor(0);
                        fillClipped(0, 0, 128, 160);
                        drawPanel(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 0, 128, 160);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawOverlay();
                        graphics.setColor(0xFF0000);
                        Sprite.drawBar(graphics, -1, 153, 129, 6);
                        graphics.setColor(0);
                        drawProgressBar(64, 154, 23, 23);
                        needsRedraw2 = false;
                    }
                    drawPanel(0, 0, 128, 160);
                    graphics.setColor(0);
                    fillClipped(0, 111, 128, 20);
                    fonts[0].setPalette(1);
                    if (frameCounter % 12 >= 0 && frameCounter % 12 <= 4) {
                        if (currentRound == 12) {
                            drawLabel(25, 0, 64, 121, 3);
                        } else {
                            drawLabel(46, 0, 64, 121, 3);
                        }
                    }
                    if (keyStates[15] <= 0 && keyStates[6] <= 0) {
                        break;
                    }
                    // The next screen is picked from currentRound: 12 leads to screen 18 with a
                    // sound, and 42 leads to countdown screen 111. Any other value reuses the
                    // lastKey already stored.
                    if (currentRound == 12) {
                        lastKey = 18;
                        GameUtils.playSound(0, 0, 1);
                    } else if (currentRound == 42) {
                        lastKey = 111;
                    }
                    clearKeyState();
                    setScreen(lastKey);
                    break;
                }
                // Leaves a race. inputMode is increased once sound 0 has stopped, and in the frame
                // it equals 1 the race is cleaned up and a destination is chosen. A pending
                // lastKey of 41 sets up another race and is then cleared to -1. Otherwise an
                // unfinished race or the boss phase goes to 18, two or more attempts go to 69, and
                // the rest go to 37.
                case 44: {
                    updateDifficultyMenu();
                    if (inputMode == 1) {
                        cleanupRace();
                        if (lastKey == 41) {
                            setScreen(41);
                            lastKey = -1;
                            GameUtils.loadPack("/3");
                            GameUtils.playMusic(0);
                            GameUtils.freePack();
                            break;
                        }
                        if (!roundOver) {
                            gotoScreen(12, 18);
                            break;
                        }
                        if (isBossPhase) {
                            gotoScreen(12, 18);
                            GameUtils.playSound(0, 0, 1);
                            break;
                        }
                        if (attemptCount >= 2) {
                            gotoScreen(12, 69);
                            attemptCount = 0;
                            break;
                        }
                        gotoScreen(12, 37);
                        break;
                    }
                    if (!GameUtils.isSoundPlaying(0)) {
                        ++inputMode;
                    }
                    break;
                }
                // Return path from the pause menu. If dirtyOptions is still set, it goes straight
                // back to screen 46. Otherwise it replays the result sound (5 when cursorLocked,
                // else 6) if nothing is playing and animationTimer lies between 0 and 20480 (5 s),
                // then resumes resumeScreen.
                case 45: {
                    setScreenMode(-1, -1, false);
                    if (dirtyOptions) {
                        setScreen(46);
                        clearKeyState();
                        break;
                    }
                    if (!GameUtils.isSoundPlaying(0) && animationTimer > 0L && animationTimer < 20480L) {
                        GameUtils.playSound(cursorLocked ? 5 : 6, 0, 1);
                    }
                    setScreen(resumeScreen);
                    clearKeyState();
                    break;
                }
                case 46: {
                    handleMenuAction();
                    break;
                }
                // Two-row dialog whose title depends on indices[0]: 6, 5 or 2. Row 0 goes back to
                // pause menu 46. Row 1 acts on indices[0]: 5 leaves the race through 44, 6 goes to
                // screen 0, which saves and stops, and 2 resets race and score state and restarts
                // at countdown 111.
                case 47: {
                    setScreenMode(-1, 14, false);
                    if (needsRedraw2) {
                        drawPanel(0, 0, 128, 160);
                        drawRow(0);
                        fillRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 59, 128, 41);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawOverlay();
                        if (indices[0] == 6) {
                            fonts[1].setPalette(1);
                            drawLabel(73, 1, 64, 56, 3);
                        }
                        if (indices[0] == 5) {
                            fonts[1].setPalette(1);
                            drawLabel(72, 1, 64, 56, 3);
                        }
                        if (indices[0] == 2) {
                            fonts[1].setPalette(1);
                            drawLabel(71, 1, 64, 56, 3);
                        }
                        fonts[0].setPalette(1);
                        flags[1] = true;
                        indices[1] = 0;
                        needsRedraw2 = false;
                    }
                    // Rows are repainted only when flags[1] is set. The highlighted row gets frame
                    // 25 of sprite 28 and palette 2, and the other row gets palette 1; rows are 12
                    // pixels apart from y 95. When indices[0] is 0, no rows are drawn.
                    if (flags[1] && indices[0] != 0) {
                        drawPanel(0, 0, 128, 160);
                        fillRect(0, 83, 128, 36);
                        int idx = 0;
                        while (idx < 2) {
                            if (idx == indices[1]) {
                                sprites[28].paint(graphics, 25, 64, 95 + idx * 12, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawLabel(idx == 0 ? 12 : 13, 0, 64, 95 + idx * 12, 3);
                            ++idx;
                        }
                        flags[1] = false;
                    }
                    if (moveCursorVertical(1, 2, 11, 12, true)) {
                        if (indices[1] == 0) {
                            setScreen(46);
                        } else {
                            cursorLocked = false;
                            roundOver = false;
                            if (indices[0] == 5) {
                                setScreen(44);
                            } else if (indices[0] == 6) {
                                setScreen(0);
                            } else if (indices[0] == 2) {
                                initState();
                                setScreenMode(-1, -1, false);
                                raceScore = 0;
                                bannerText = null;
                                resetScore();
                                applyDefaults(0, defaultFlags);
                                if (isCareer) {
                                    menuSelection2 = 0;
                                }
                                setScreen(111);
                            }
                        }
                    }
                    drawDirArrows(64, 83, 122);
                    break;
                }
                // Retry dialog. The banner state is reset on every frame, and the cursor starts on
                // row 1. Row 0 goes to exit screen 44, and in career mode it first adds
                // computeTotalScore to bonusTotal, adjusts the limit when hasBonus is set and
                // records lastClass. Row 1 resets the race and restarts it at countdown screen
                // 111.
                case 48: {
                    setScreenMode(-1, 0, false);
                    bannerShown = false;
                    bannerTimer = 0;
                    if (needsRedraw2) {
                        GameUtils.flushInput(0);
                        drawPanel(0, 0, 128, 160);
                        drawRow(0);
                        fillRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 59, 128, 41);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawOverlay();
                        // Palette 1 is set for the title only in these cases; otherwise the font
                        // keeps whatever palette was last selected.
                        if (indices[0] == 5 || indices[0] == 6 || indices[0] == 2 || cursorLocked) {
                            fonts[1].setPalette(1);
                        }
                        drawTextAt(GameUtils.getText(21), 1, 64, 56, 3);
                        fonts[0].setPalette(1);
                        indices[1] = 1;
                        flags[1] = true;
                        needsRedraw2 = false;
                    }
                    if (flags[1]) {
                        drawPanel(0, 0, 128, 160);
                        fillRect(0, 68, 128, 36);
                        int idx = 0;
                        while (idx < 2) {
                            if (idx == indices[1]) {
                                sprites[28].paint(graphics, 25, 64, 80 + idx * 12, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawLabel(idx == 0 ? 12 : 13, 0, 64, 80 + idx * 12, 3);
                            ++idx;
                        }
                        flags[1] = false;
                    }
                    drawDirArrows(64, 68, 104);
                    if (moveCursorVertical(1, 2, 11, 12, true)) {
                        if (indices[1] == 0) {
                            GameUtils.playSound(14, 0, 1);
                            setScreen(44);
                            if (isCareer) {
                                bonusTotal += computeTotalScore();
                                if (hasBonus) {
                                    adjustLimit(trackIndex, questionIndex);
                                }
                                recordResult(lastClass);
                                updateFlags();
                            }
                            break;
                        }
                        GameUtils.playSound(11, 0, 1);
                        initState();
                        setScreen(111);
                        setScreenMode(-1, -1, false);
                    }
                    break;
                }
                // Shown after the second failure. Row 0 sets attemptCount back to 1 before going
                // to retry dialog 48. The next failure in screen 108 then raises it to 2 and comes
                // back here, so every later failure returns to this screen. Row 1 exits through
                // 44.
                case 49: {
                    setScreenMode(-1, 0, false);
                    if (needsRedraw2) {
                        GameUtils.flushInput(0);
                        drawPanel(0, 0, 128, 160);
                        drawRow(0);
                        fillRect(0, 0, 128, 160);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawOverlay();
                        fonts[1].setPalette(1);
                        drawTextAt(GameUtils.getText(74), 1, 64, 48, 3);
                        fonts[0].setPalette(4);
                        drawBanner(wrapText(GameUtils.getText(75), 1, 123), 1, 64, 70, 3);
                        fonts[0].setPalette(1);
                        indices[1] = 1;
                        flags[1] = true;
                        needsRedraw2 = false;
                    }
                    if (flags[1]) {
                        drawPanel(0, 0, 128, 160);
                        fillRect(0, 80, 128, 36);
                        int idx = 0;
                        while (idx < 2) {
                            if (idx == indices[1]) {
                                sprites[28].paint(graphics, 25, 64, 92 + idx * 12, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawLabel(idx == 0 ? 12 : 13, 0, 64, 92 + idx * 12, 3);
                            ++idx;
                        }
                        flags[1] = false;
                    }
                    if (moveCursorVertical(1, 2, 11, 12, true)) {
                        if (indices[1] == 0) {
                            attemptCount = 1;
                            setScreen(48);
                            break;
                        }
                        setScreen(44);
                    }
                    break;
                }
                // Pages through the text ids in menuLabels, with the heading chosen by indices[0].
                // The background is repainted only on the first frame, when options changed or
                // when input changed; the page area is repainted whenever flags[1] is set.
                case 50: {
                    setScreenMode(15, -1, false);
                    if (needsRedraw2) {
                        if (dirtyOptions || firstEntry || inputChanged) {
                            graphics.setColor(0);
                            Sprite.fillBackground(graphics, 0, 0, 128, 160);
                            Sprite.fillRect(graphics, 0, 0, 128, 160);
                            drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                            drawOverlay();
                        }
                        setSelection(0, menuLabels.length);
                        setRgb(true);
                        if (firstEntry) {
                            indices[1] = 0;
                        }
                        flags[1] = true;
                        needsRedraw2 = false;
                    }
                    if (flags[1]) {
                        drawPanel(0, 33, 128, 127);
                        graphics.setColor(0);
                        fillRect(0, 33, 128, 127);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        needsRedraw2 = false;
                        drawPanel(0, 0, 128, 160);
                        layoutMenuRow(1, 0, 15, -1);
                        fonts[1].setPalette(1);
                        drawLabel(labelRow[indices[0]], 1, 64, 45, 3);
                        fonts[0].setPalette(1);
                        drawSelectionBar(45, 146);
                        String text;
                        drawBanner(text = wrapText(GameUtils.getText(menuLabels[indices[1]]), 0, 113), 0, 64, 90, 3);
                        // The footer shows the page number counted from 1 out of the total, for
                        // example "3/7".
                        drawTextAt(new StringBuffer().append("").append(indices[1] + 1).append('/').append(menuLabels.length).toString(), 0, 64, 153, 3);
                        flags[1] = false;
                    }
                    // Up and down wrap around: moving up from page 0 goes to the last page, and
                    // moving down from the last page goes to page 0. Key slot 19 plays a sound and
                    // goes back through revertScreen.
                    if (keyStates[13] > 0 || keyStates[5] > 0) {
                        if (indices[1] > 0) {
                            --indices[1];
                        } else {
                            indices[1] = menuLabels.length - 1;
                        }
                        flags[1] = true;
                        GameUtils.playSound(11, 0, 1);
                    }
                    if (keyStates[14] > 0 || keyStates[7] > 0) {
                        if (indices[1] < menuLabels.length - 1) {
                            ++indices[1];
                        } else {
                            indices[1] = 0;
                        }
                        flags[1] = true;
                        GameUtils.playSound(11, 0, 1);
                    }
                    if (keyStates[19] > 0) {
                        GameUtils.playSound(14, 0, 1);
                        revertScreen();
                    }
                    break;
                }
                // On entry it resets stage and inputMode so drawSplashScreen starts over. It
                // leaves for loading screen 12 and then 55 only when the splash reports done and
                // the wall clock has passed the deadline set on screen 2.
                case 54: {
                    if (firstEntry) {
                        stage = 0;
                        inputMode = 0;
                        needsRedraw2 = true;
                    }
                    drawSplashScreen();
                    if (isStageDone() && System.currentTimeMillis() >= elapsedTime2) {
                        clearKeyState();
                        gotoScreen(12, 55);
                        elapsedTime2 = 0L;
                    }
                    break;
                }
                case 55: {
                    try {
                        showStartScreen();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 56: {
                    try {
                        updateExitDialog();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 61: {
                    try {
                        updateSlotMenu();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 62: {
                    try {
                        handleInput();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 64: {
                    try {
                        updateMapMenu(0);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 65: {
                    try {
                        updateSetupMenu();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 66: {
                    try {
                        updateDetailMenu();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 68: {
                    // Screens 68 and 93 share updateModeScreen and differ only in the argument
                    // they pass.
                    try {
                        updateModeScreen(1);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 69: {
                    // These screens are called without their own try, so an exception from them
                    // goes to the outer handler and leaves updateState without increasing
                    // updateCount.
                    updateSelection();
                    break;
                }
                case 70: {
                    updateList();
                    break;
                }
                case 71: {
                    updateLoading();
                    break;
                }
                case 73: {
                    updateTitle();
                    break;
                }
                case 75: {
                    try {
                        runSubmenuFrame(0);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 76: {
                    try {
                        updateLoadScreen();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 83: {
                    updateInfoScreen();
                    break;
                }
                case 84: {
                    updateOptions(0);
                    break;
                }
                case 85: {
                    updateGarage();
                    break;
                }
                case 86: {
                    updateItemList();
                    break;
                }
                case 88: {
                    try {
                        updateMenuScreen(1);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 90: {
                    try {
                        updateStageSelect();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 93: {
                    try {
                        updateModeScreen(0);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 101: {
                    try {
                        updateTitle2();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 104: {
                    try {
                        updateSelectMenu();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 106: {
                    try {
                        updateMainMenu();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                // Options screen with two toggle rows. The full backdrop is painted once, and the
                // title and rows are repainted only when flags[1] is set.
                case 107: {
                    setScreenMode(15, 0, false);
                    if (needsRedraw2) {
                        drawPanel(0, 0, 128, 160);
                        drawRow(0);
                        fillRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 59, 128, 41);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawOverlay();
                        fonts[0].setPalette(1);
                        indices[1] = 0;
                        flags[1] = true;
                        needsRedraw2 = false;
                    }
                    if (flags[1]) {
                        drawPanel(0, 33, 128, 100);
                        fillRect(0, 33, 128, 100);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawPanel(0, 0, 128, 160);
                        // The title and rows are placed relative to the y value that layoutMenuRow
                        // returns. If it returns 50, the title goes at 42 and the rows at 71 and
                        // 83.
                        int idx = layoutMenuRow(7, 0, 15, 14);
                        idx -= 6;
                        fonts[1].setPalette(1);
                        drawLabel(2, 1, 64, idx - 2, 3);
                        idx += 27;
                        int i2 = 0;
                        while (i2 < frameSizes.length) {
                            if (i2 == indices[1]) {
                                sprites[28].paint(graphics, 26, 64, idx + 12 * i2, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawMenuItem(idx + i2 * 12, i2);
                            ++i2;
                        }
                        flags[1] = false;
                    }
                    drawDirArrows(64, 57, 57 + (frameSizes.length + 2) * 12);
                    // The back key is checked before the cursor, so a back press leaves the screen
                    // without also changing a setting.
                    if (keyStates[19] > 0) {
                        GameUtils.playSound(14, 0, 1);
                        setScreen(46);
                        break;
                    }
                    if (moveCursorVertical(1, frameSizes.length, 11, 12, true)) {
                        if (indices[1] == 0) {
                            flags[1] = true;
                            // Each toggle is saved straight away. Turning music on plays sound 7
                            // as a sample.
                            musicEnabled = !musicEnabled;
                            saveSettings();
                            if (musicEnabled) {
                                GameUtils.playSound(7, 0, 1);
                            }
                            break;
                        }
                        if (indices[1] == 1) {
                            flags[1] = true;
                            soundEnabled = !soundEnabled;
                            saveSettings();
                            // Turning sound on stops what is playing, waits 300 ms and then plays
                            // sound 8 as a sample. An interrupted wait is ignored.
                            if (soundEnabled) {
                                GameUtils.stopSound();
                                try {
                                    Thread.sleep(300L);
                                }
                                catch (Exception exception) {}
                                GameUtils.playSound(8, 0, 1);
                            }
                        }
                    }
                    break;
                }
                // Main race frame. It runs in this order: timers, car movement and race logic,
                // end-of-race checks, segment timing, speed smoothing, drawing, camera easing,
                // then either the result overlay or the running HUD.
                case 108: {
                    if (autoPlay && cheatEnabled) {
                        applyCheats();
                    }
                    // This latches roundOver for frames where the player was already past
                    // bestTime. A lap finished during this frame's stepCars and updateRace is
                    // caught by the finish check further down, which calls finishRace.
                    if (!roundOver) {
                        roundOver = playerSprite.rank > bestTime;
                    }
                    if (countdownTimer >= 0) {
                        if (!GameUtils.isSoundPlaying(0)) {
                            GameUtils.setVolumeLevel(musicTrack, 0);
                            GameUtils.playSound(musicTrack, 0, 1);
                        }
                        countdownTimer -= frameDelta;
                    }
                    // While the brake timer runs and the round is live, every later step of this
                    // frame uses a third of frameDelta; for example, 204 becomes 68. When the
                    // timer runs out it resets to 0, clears braking and asks for a full redraw.
                    if (brakeTimer > 0) {
                        if ((brakeTimer -= frameDelta) > 0 && !roundOver) {
                            frameDelta /= 3;
                            braking = true;
                        } else {
                            brakeTimer = 0;
                            needsRedraw2 = true;
                            braking = false;
                        }
                    }
                    // When the nitro timer runs out, the first non-negative entry of fixedColors,
                    // or the last entry if there is none, is added to comboCount3 and
                    // statValues[13].
                    if (nitroTimer > 0 && (nitroTimer -= frameDelta) <= 0) {
                        int idx = 0;
                        while (!(0 <= fixedColors[idx]) && idx < fixedColors.length - 1) {
                            ++idx;
                        }
                        comboCount3 += fixedColors[idx];
                        statValues[13] += fixedColors[idx];
                        boostTimer = 0;
                    }
                    // bonusTimer falls by 200 per second of frameDelta; a frame of 4096 removes
                    // 200. It is clamped at 0.
                    if (bonusTimer > 0 && (bonusTimer -= 200 * frameDelta >> 12) < 0) {
                        bonusTimer = 0;
                    }
                    // Cleared to -1 before the cars move, so they hold only values set during this
                    // frame.
                    lastCarY = -1;
                    lastCarZ = -1;
                    stepCars(frameDelta);
                    updateRace(frameDelta);
                    if (!roundOver) {
                        if (bonusCount == 6 && raceTime >= 0) {
                            cursorLocked = false;
                            finishRace();
                        }
                        // Event 1 ranks the player by elapsed time against the three thresholds.
                        // With thresholds 122880, 163840 and 204800, a raceTime of 150000 gives
                        // carRank 1. On the final stage, falling to rank 3 ends the race at once.
                        if (bonusCount == 1) {
                            if (raceTime <= counterArray[0]) {
                                carRank = 0;
                            } else if (raceTime <= counterArray[1]) {
                                carRank = 1;
                            } else if (raceTime <= counterArray[2]) {
                                carRank = 2;
                            } else {
                                carRank = 3;
                            }
                            if (finalStage && carRank == 3) {
                                cursorLocked = false;
                                carClass = carRank;
                                finishRace();
                            }
                        }
                        // Event 4 ranks by lapsLeft = initialTime - carClass, compared against
                        // each threshold with >=. The race ends when raceTime passes slotLimitA or
                        // when rank 0 is reached on the final stage. bonusPoints is then lapsLeft
                        // * 500; for example, 16 - 4 = 12 gives 6000.
                        if (bonusCount == 4) {
                            lapsLeft = initialTime - carClass;
                            if (lapsLeft >= counterArray[0]) {
                                carRank = 0;
                            } else if (lapsLeft >= counterArray[1]) {
                                carRank = 1;
                            } else if (lapsLeft >= counterArray[2]) {
                                carRank = 2;
                            } else {
                                carRank = 3;
                            }
                            if (raceTime > slotLimitA || (carRank == 0 && finalStage)) {
                                bonusPoints = lapsLeft * 500;
                                carClass = carRank;
                                cursorLocked = isSlotSelected2();
                                finishRace();
                            }
                        }
                        // Decides whether the finish counts as a success. In career mode, event 1
                        // uses the time rank, while other non-zero events succeed only when
                        // carClass is 0 and remember carClass in lastClass for recordResult.
                        // Everything else asks isSlotSelected2.
                        if (playerSprite.rank > bestTime) {
                            if (isCareer && bonusCount != 0) {
                                if (bonusCount == 1) {
                                    carClass = carRank;
                                    cursorLocked = isSlotSelected2();
                                } else {
                                    cursorLocked = carClass == 0;
                                    lastClass = carClass;
                                }
                            } else {
                                cursorLocked = isSlotSelected2();
                            }
                            finishRace();
                        }
                    }
                    // While the round is live, the current segment's slot collects this frame's
                    // time. Rank 0 counts into slot 0. minDistance grows only during rank 1,
                    // unless raceMode is 7.
                    if (!roundOver) {
                        if (playerSprite.rank > 0) {
                            segmentTimes[playerSprite.rank - 1] += frameDelta;
                        } else {
                            segmentTimes[0] += frameDelta;
                        }
                        raceTime += frameDelta;
                        if (playerSprite.rank == 1 && raceMode != 7) {
                            minDistance += frameDelta;
                        }
                    }
                    // When the player moves on to rank 2 or more, minDistance drops to the segment
                    // just finished if that one was shorter. For example, segments of 90000 and
                    // then 80000 leave minDistance at 80000.
                    if (playerSprite.lastRank != playerSprite.rank && playerSprite.rank > 1) {
                        int idx = segmentTimes[playerSprite.rank - 2];
                        if (minDistance > idx) {
                            minDistance = idx;
                        }
                    }
                    updateRoadView();
                    // A finished round snaps all three speeds to baseSpeed. In normal driving
                    // curSpeed first moves to baseSpeed, and focusIndex follows one frame later;
                    // powerLevel always matches curSpeed.
                    if (roundOver) {
                        curSpeed = baseSpeed;
                        focusIndex = baseSpeed;
                        powerLevel = baseSpeed;
                    } else if (!braking && Car.recoverTime <= 0) {
                        if (curSpeed != baseSpeed) {
                            curSpeed = baseSpeed;
                        } else {
                            focusIndex = curSpeed;
                        }
                        powerLevel = curSpeed;
                    } else {
                        curSpeed = baseSpeed;
                        // While braking, focusIndex closes the remaining gap in proportion to
                        // frameDelta / brakeTimer, so it reaches curSpeed as the brake timer runs
                        // out. brakeTimer is above zero here because braking is cleared whenever
                        // the timer is reset to 0.
                        if (braking) {
                            int idx;
                            idx = curSpeed - focusIndex;
                            if (idx > 0) {
                                focusIndex += frameDelta * idx / brakeTimer;
                            }
                            if (focusIndex > curSpeed) {
                                focusIndex = curSpeed;
                            }
                        } else {
                            focusIndex = curSpeed;
                        }
                        // During recovery, powerLevel falls toward curSpeed at a rate of gap /
                        // recoverTime per second. A gap of 4096 with recoverTime 8192 gives 2048
                        // per second, or 102 in a frame of 204. It never drops below curSpeed.
                        if (Car.recoverTime <= 0) {
                            powerLevel = curSpeed;
                        } else {
                            int idx;
                            idx = powerLevel - curSpeed;
                            if (idx > 0) {
                                int i4 = (idx << 12) / Car.recoverTime;
                                powerLevel -= i4 * frameDelta >> 12;
                            }
                            if (powerLevel < curSpeed) {
                                powerLevel = curSpeed;
                            }
                        }
                    }
                    drawRoad();
                    needsRedraw2 = true;
                    updateCarView();
                    // Camera values ease toward the per-gear targets with weight cameraShake /
                    // 6144. A target of 200, a current value of 300 and cameraShake 3072 give 250.
                    // The weight is applied again every frame to the already-eased value.
                    if (cameraShake > 0) {
                        if ((cameraShake -= frameDelta) < 0) {
                            cameraShake = 0;
                        }
                        int idx = viewDistances[playerSprite.gearIndex];
                        viewDistance = idx + (viewDistance - idx) * cameraShake / 6144;
                        idx = gearSpeeds[playerSprite.gearIndex];
                        cameraHeight = idx + (cameraHeight - idx) * cameraShake / 6144;
                        idx = gearTorques[playerSprite.gearIndex];
                        bonusCounter = idx + (bonusCounter - idx) * cameraShake / 6144;
                    }
                    // In career mode, flagTable holds the result message for the event, column 1
                    // for success and column 2 for failure, with -1 meaning no message. The prompt
                    // blinks for 3 of every 8 frames on a box 10 pixels wider than the text. A
                    // text 50 wide gets a 60-wide box at x = 35.
                    if (roundOver) {
                        if (isCareer && LevelData.flagTable[bonusCount][cursorLocked ? 1 : 2] != -1) {
                            bannerTimer = 0;
                            graphics.setColor(0xFFFFFF);
                            sprites[28].paint(graphics, 8, 1, 158, 0);
                            Sprite.fillRect(graphics, 0, 22, 128, 62);
                            GameUtils.drawBorder(graphics, 0, 23, 128, 60, 0xFF0000, 0);
                            fonts[0].setPalette(1);
                            drawBanner(wrapText(GameUtils.getText(LevelData.flagTable[bonusCount][cursorLocked ? 1 : 2]), 0, 124), 0, 64, 53, 3);
                            if (frameCounter % 8 < 3) {
                                fonts[0].drawText(GameUtils.getText(47), 0, GameUtils.getText(47).length());
                                int idx = Sprite.measureLast() + 10;
                                graphics.setColor(0x3F3F3F);
                                Sprite.fillRect(graphics, (128 - idx >> 1) + 1, 148, idx, 12);
                                fonts[0].setPalette(1);
                                drawLabel(47, 0, 64, 154, 3);
                                fonts[0].setPalette(1);
                            }
                            if (keyStates[15] <= 0 && keyStates[6] <= 0) {
                                break;
                            }
                            GameUtils.flushInput(0);
                            bannerText = null;
                            // Success goes to exit screen 44 with attemptCount reset. Failure
                            // clears the item and bullet arrays, counts an attempt, resets the
                            // attempt state and opens screen 49 on the second failure, or 48
                            // otherwise. Both paths return at once and skip this frame's
                            // updateCount increase.
                            if (cursorLocked) {
                                attemptCount = 0;
                                setScreen(44);
                                return;
                            }
                            int idx;
                            if (itemIds != null) {
                                idx = 0;
                                while (idx < itemIds.length) {
                                    itemIds[idx] = 0;
                                    ++idx;
                                }
                            }
                            if (bulletAngle != null) {
                                idx = 0;
                                while (idx < bulletAngle.length) {
                                    bulletAngle[idx] = 0;
                                    ++idx;
                                }
                            }
                            ++attemptCount;
                            resetAttempt();
                            if (attemptCount >= 2) {
                                setScreen(49);
                            } else {
                                setScreen(48);
                            }
                            bannerTimer = 0;
                            return;
                        }
                        // Without a career message, the result animation plays. The two cursors
                        // slide in 10 pixels per frame from both sides. The class label (id 26 +
                        // carClass) replaces the medal sprite once slideX reaches 74, which
                        // happens on the eighth frame at 80.
                        animationTimer += (long)frameDelta;
                        updateHud();
                        startBonusBanner(31, 5000);
                        drawBonusBanner(40, 0);
                        graphics.setColor(0xFFFFFF);
                        Sprite.fillRect(graphics, 0, 73, 128, 15);
                        if (cursorLocked) {
                            int labelId = 26 + carClass;
                            if (slideX < 128) {
                                drawCursor(true, slideX, 73, true);
                                drawCursor(false, 128 - slideX, 73, true);
                                slideX += 10;
                            }
                            if (slideX >= 74) {
                                fonts[1].setPalette(4);
                                drawLabel(labelId, 1, 64, 81, 3);
                            } else if (carClass < 3) {
                                sprites[26].paint(graphics, 2 - carClass, 64, 80, 0);
                            }
                        } else {
                            fonts[1].setPalette(4);
                            slideX += 10;
                            drawLabel(30, 1, 64, 80, 3);
                        }
                        // Once the player car's state is 0, sound 0 is idle and the slide has
                        // reached 128 after 13 frames, the result is acted on. A career failure
                        // outside the boss phase follows the retry count, a non-career failure
                        // exits through 44, and every other case opens dialog 48, resetting
                        // attempts in career mode.
                        if (playerSprite.state == 0) {
                            if (!GameUtils.isSoundPlaying(0) && slideX >= 128) {
                                GameUtils.flushInput(0);
                                bannerText = null;
                                if (!cursorLocked && !isBossPhase) {
                                    if (isCareer) {
                                        int idx;
                                        if (itemIds != null) {
                                            idx = 0;
                                            while (idx < itemIds.length) {
                                                itemIds[idx] = 0;
                                                ++idx;
                                            }
                                        }
                                        if (bulletAngle != null) {
                                            idx = 0;
                                            while (idx < bulletAngle.length) {
                                                bulletAngle[idx] = 0;
                                                ++idx;
                                            }
                                        }
                                        if (++attemptCount >= 2) {
                                            setScreen(49);
                                        } else {
                                            setScreen(48);
                                        }
                                        bannerTimer = 0;
                                        break;
                                    }
                                    setScreen(44);
                                    break;
                                }
                                setScreen(48);
                                if (isCareer) {
                                    attemptCount = 0;
                                }
                                break;
                            }
                            animationTimer += (long)frameDelta;
                        }
                    }
                    needsRedraw2 = false;
                    break;
                }
                // Crash pause. After finishTimer runs out, key slot 15 is released, crashTimer is
                // set to 819 and the game returns to screen 108 through screen 112. The penalty is
                // 1 when controlValues[4] is 1, otherwise half of comboCount3 rounded down, for
                // example 3 out of 7.
                case 109: {
                    updateFlags2();
                    drawRoad();
                    if ((finishTimer -= frameDelta) <= 0) {
                        keyStates[15] = 0;
                        finished = false;
                        crashTimer = 819;
                        gotoScreen(112, 108);
                        int idx = controlValues[4] == 1 ? 1 : comboCount3 / 2;
                        comboCount3 -= idx;
                        statValues[14] -= idx;
                        statValues[15]++;
                    }
                    break;
                }
                // Countdown before the race, stepped by columnCount. idx is the countdown sprite
                // frame to draw this frame, with -1 for none. The cars are updated every frame,
                // the player's speedLimit is held at 200, and phaseTimer runs only from step 3
                // onward.
                case 111: {
                    slideX = 0;
                    if (columnCount >= 3) {
                        phaseTimer += frameDelta;
                    }
                    Car.updateAll(frameDelta);
                    int idx = -1;
                    countdownTimer = 0;
                    playerSprite.speedLimit = 200;
                    switch (columnCount) {
                        // Step 0 resets per-race timing, clears the item and bullet arrays and
                        // records the start time from Clock.currentTime.
                        case 0: {
                            segmentTimes = null;
                            segmentTimes = new int[bestTime];
                            minDistance = 0;
                            raceTime = 0;
                            int idx2 = 0;
                            while (idx2 < itemCount2) {
                                itemIds[idx2] = 0;
                                ++idx2;
                            }
                            idx2 = 0;
                            while (idx2 < bulletTimer) {
                                bulletAngle[idx2] = 0;
                                ++idx2;
                            }
                            countdownTimer = 0;
                            ++columnCount;
                            startClock = Clock.currentTime;
                            break;
                        }
                        case 1: {
                            if (GameUtils.isSoundPlaying(0)) {
                                GameUtils.flushInput(0);
                            }
                            ++columnCount;
                            break;
                        }
                        case 2: {
                            ++columnCount;
                            phaseTimer = 0;
                            break;
                        }
                        // Step 3 selects the first gear and, when controlValues[4] is 0, sets the
                        // starting speed target to 4096.
                        case 3: {
                            viewDistance = 280;
                            if (playerSprite.gearIndex != -1) {
                                playerSprite.gearIndex = 0;
                            }
                            if (controlValues[4] == 0) {
                                focusIndex = 4096;
                                baseSpeed = 4096;
                            }
                            phaseTimer = 0;
                            ++columnCount;
                            menuSelection2 = 0;
                            break;
                        }
                        // Step 4 raises curSpeed by half a frameDelta per frame up to focusIndex.
                        // In career mode it waits here until the intro message, drawn below, is
                        // dismissed with key slot 15 or 6.
                        case 4: {
                            viewDistance = 280;
                            if (curSpeed < focusIndex) {
                                phaseTimer = 0;
                                if ((curSpeed += frameDelta >> 1) > focusIndex) {
                                    curSpeed = focusIndex;
                                }
                                powerLevel = curSpeed;
                            }
                            gridX += frameDelta >> 1;
                            if (isCareer && LevelData.flagTable[bonusCount][0] != -1 && menuSelection2 == 0) {
                                break;
                            }
                            phaseTimer = 0;
                            ++columnCount;
                            GameUtils.playSound(9, 0, 1);
                            break;
                        }
                        // Steps 5 to 7 each last at least 7372 units (1.8 s) and until sound 0 is
                        // idle. They show countdown frames 0, 1 and 2, and steps 6 and 7 switch
                        // the player to gear 1.
                        case 5: {
                            viewDistance = 280;
                            idx = 0;
                            if (phaseTimer > 7372 && !GameUtils.isSoundPlaying(0)) {
                                phaseTimer = 0;
                                ++columnCount;
                                GameUtils.pauseMusic(0);
                                GameUtils.playSound(9, 0, 1);
                                idx = 1;
                            }
                            break;
                        }
                        case 6: {
                            viewDistance = 280;
                            idx = 1;
                            if (phaseTimer > 7372 && !GameUtils.isSoundPlaying(0)) {
                                phaseTimer = 0;
                                ++columnCount;
                                GameUtils.pauseMusic(0);
                                GameUtils.playSound(9, 0, 1);
                                if (playerSprite.gearIndex != -1) {
                                    playerSprite.gearIndex = 1;
                                }
                                idx = 2;
                            }
                            break;
                        }
                        case 7: {
                            if (playerSprite.gearIndex != -1) {
                                playerSprite.gearIndex = 1;
                            }
                            idx = 2;
                            if (phaseTimer > 7372 && !GameUtils.isSoundPlaying(0)) {
                                phaseTimer = 0;
                                ++columnCount;
                                idx = -1;
                                GameUtils.playSound(10, 0, 1);
                            }
                            break;
                        }
                        // Step 8 starts the race. The difference (cameraBaseX -
                        // Clock.currentTime), scaled by 4096 / 512, sets baseSpeed to 4096 when
                        // the result lies between 2048 and 4096, which means a difference of 256
                        // to 512; a difference of 300 gives 2400. The chosen music is kept in
                        // musicTrack so screen 108 can restart it.
                        case 8: {
                            if (phaseTimer >= 7372 && !GameUtils.isSoundPlaying(0)) {
                                resetMessages();
                                idx = -1;
                                playerSprite.state = 0;
                                countdownTimer = 10000;
                                int idx2;
                                if ((idx2 = (cameraBaseX - Clock.currentTime << 12) / 512) >= 2048 && idx2 <= 4096) {
                                    baseSpeed = 4096;
                                }
                                setScreen(108);
                                resetScore();
                                applyDefaults(0, defaultFlags);
                                if (!hasFlag(2)) {
                                    applyDefaults(1);
                                }
                                GameUtils.playSound(musicTrack = pickMusicTrack(), 0, 1);
                                break;
                            }
                            idx = 3;
                            break;
                        }
                        default:
                            break;
                    }
                    drawRoad();
                    updateCarView();
                    sprites[28].paint(graphics, 8, 1, 158, 0);
                    if (idx != -1 && playerSprite.gearIndex != -1) {
                        sprites[26].paint(graphics, idx, 64, 40, 0);
                    }
                    if (isCareer && LevelData.flagTable[bonusCount][0] != -1 && columnCount == 4) {
                        graphics.setColor(0xFFFFFF);
                        Sprite.fillRect(graphics, 0, 22, 128, 62);
                        GameUtils.drawBorder(graphics, 0, 23, 128, 60, 0xFF0000, 0);
                        fonts[0].setPalette(1);
                        drawBanner(wrapText(GameUtils.getText(LevelData.flagTable[bonusCount][0]), 0, 124), 0, 64, 53, 3);
                        if (frameCounter % 8 < 3) {
                            fonts[0].drawText(GameUtils.getText(46), 0, GameUtils.getText(46).length());
                            int idx2 = Sprite.measureLast() + 10;
                            fonts[0].setPalette(1);
                            graphics.setColor(0x3F3F3F);
                            Sprite.fillRect(graphics, (128 - idx2 >> 1) + 1, 148, idx2, 12);
                            drawLabel(46, 0, 64, 154, 3);
                            fonts[0].setPalette(1);
                        }
                        if (keyStates[15] > 0 || keyStates[6] > 0) {
                            menuSelection2 = 1;
                        }
                    }
                    // From step 5 onward, setScreenMode is applied on every frame.
                    if (columnCount > 4) {
                        setScreenMode(-1, -1, false);
                    }
                    break;
                }
                // Crash recovery runs once crashTimer passes zero. The player is placed again at
                // its current rank, segment and offset, then moved forward 1024 at a time past
                // segments whose code has top bits 0x8000. Car state is reset, an active boss is
                // placed with 5120 as the last argument where the player gets 0, the enemy car is
                // deactivated and input is cleared.
                case 112: {
                    graphics.setColor(0);
                    drawPanel(0, 0, 128, 160);
                    if ((crashTimer -= frameDelta) < 0) {
                        playerSprite.place(playerSprite.rank, playerSprite.segment, playerSprite.offset, 0);
                        while ((bulletPatterns[playerSprite.segment] & 0xF000) == 32768) {
                            playerSprite.advance(1024);
                        }
                        lastPos = playerSprite.speedLimit;
                        playerSprite.done = false;
                        playerSprite.engineOn = false;
                        playerSprite.nitro = 0;
                        Car.recoverTime = 0;
                        Car.targetCar = -1;
                        Car.resetCars();
                        if (bossActive && bossSprite.active) {
                            bossSprite.place(playerSprite.rank, playerSprite.segment, playerSprite.offset, 5120);
                            bossSprite.state = 0;
                            bossSprite.speedLimit = 0;
                            bossSprite.pit = 0;
                            bossSprite.reset();
                        }
                        if (enemyActive) {
                            aiCar.active = false;
                        }
                        cameraLimit = 16384;
                        clearKeyState();
                        resetKeyPresses();
                    }
                    break;
                }
                default:
                    break;
            }
            // Counts frames that reach the end of the switch. The early returns in the result
            // overlay and any exception leaving the method skip it.
            ++updateCount;
        }
        catch (Throwable throwable) {
            // Any Throwable that no screen caught, checked or not, leaves updateState through
            // rethrowUnchecked.
            throw rethrowUnchecked(throwable);
        }
    }

}

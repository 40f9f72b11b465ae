/*
 * Holds the state of an lcdui Canvas that also implements Runnable, almost all of it in static
 * fields, so every GameCanvas instance and every thread that runs one reads and writes the same
 * values. A few int tables get their contents from static initializers, which run once, in textual
 * order, when the class is first initialized. The mode and entry tables are not set by their own
 * declarations: each is assigned inside the initializer of a later count field. Every other field
 * starts at the Java default of zero, false or null, or at the plain value written beside it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Declared final, so no subclass can override its Canvas or Runnable methods; being Runnable, an
 * instance can be handed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Twelve values read by index, 0 to 11; neither the reference nor the elements are final, so a
     * write to any entry is seen by every user of the class.
     */
    private static int[] layoutValues = new int[]{12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    /**
     * Seven ids at indices 0 to 6; a loop bounded by menuItemIds.length visits all seven,
     * including the leading 78.
     */
    private static int[] menuItemIds = new int[]{78, 1, 4, 2, 3, 5, 6};
    /**
     * Two ids at indices 0 and 1; any index of 2 or more throws ArrayIndexOutOfBoundsException.
     */
    private static int[] optionItemIds = new int[]{7, 8};
    /**
     * Two ids at indices 0 and 1; it has the same length and bounds as optionItemIds.
     */
    private static int[] confirmItemIds = new int[]{3, 4};
    /**
     * A jagged table of six rows, each holding one int; it stays null until the lastModeIndex
     * initializer runs during class initialization.
     */
    private static int[][] modeTable;
    /**
     * Equals modeTable.length, which is 6, once class initialization has passed the lastModeIndex
     * declaration.
     */
    private static int modeCount;
    // Also fills modeTable and modeCount.
    private static int lastModeIndex = (((GameCanvas) null).modeCount = (((GameCanvas) null).modeTable = new int[][]{new int[]{4}, new int[]{0}, new int[]{3}, new int[]{1}, new int[]{2}, new int[]{5}}).length) - 1;
    /**
     * Nine rows of three ints; the first column holds 0 through 8, matching each row's own index,
     * the middle column is always 0, and rows 0 and 5 share the same third value, 15.
     */
    private static int[][] entryTable;
    /**
     * Built the same way as lastModeIndex: the new nine-row array goes into entryTable and its
     * length, 9, becomes entryCount, so valid row indices run from 0 to entryCount - 1, that is 0
     * to 8.
     */
    private static int entryCount = (((GameCanvas) null).entryTable = new int[][]{new int[]{0, 0, 15}, new int[]{1, 0, 16}, new int[]{2, 0, 17}, new int[]{3, 0, 18}, new int[]{4, 0, 19},
            new int[]{5, 0, 15}, new int[]{6, 0, 21}, new int[]{7, 0, 22}, new int[]{8, 0, 23}}).length;
    /**
     * Sixteen ints, all zero at the start; valid indices are 0 to 15, and the length never changes
     * unless the reference is replaced.
     */
    private static int[] scratchValues = new int[16];
    /**
     * Starts at 0, the Java default, because it has no initializer.
     */
    private static int currentScreen;
    /**
     * Set explicitly to 0, which matches the default for a static int.
     */
    private static int screenTimer = 0;
    private static int screenStep = 0;
    /**
     * Five slots: four ids, then Integer.MIN_VALUE, a value that equals none of the four ids
     * beside it.
     */
    private static int[] pauseMenuItems = new int[]{30, 29, 31, 33, Integer.MIN_VALUE};
    /**
     * Shares its first four ids with pauseMenuItems but has six slots, the last two both
     * Integer.MIN_VALUE, so loops over the two arrays run a different number of times.
     */
    private static int[] gameMenuItems = new int[]{30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * Holds the same four ids as the start of pauseMenuItems and gameMenuItems, but it is a
     * separate array object, so a write to one of the three leaves the other two unchanged.
     */
    private static int[] startRunnable = new int[]{30, 29, 31, 33};
    /**
     * Explicitly false, matching the default for a static boolean.
     */
    private static boolean initialized = false;
    /**
     * Package-visible and null until assigned, so any class in the same package can read or
     * replace it.
     */
    static Graphics screenGraphics = null;
    /**
     * An Image reference named startThread; it stays null until code assigns an Image to it.
     */
    private static Image startThread = null;
    /**
     * A second Graphics reference, separate from screenGraphics and null at the start.
     */
    private static Graphics bufferGraphics = null;
    /**
     * Starts at 0L; being a long, it can hold System.currentTimeMillis() values without overflow.
     */
    private static long startTime;
    /**
     * Package-visible byte array, null until some code allocates or assigns it.
     */
    static byte[] resourceData;
    private static byte[] levelData;
    private static byte[] saveData;
    /**
     * Package-visible and false at the start, so classes in the same package can read and set it
     * directly.
     */
    static boolean paused = false;
    private static long lastFrameTime;
    private static boolean running = false;
    /**
     * Explicit zero start for the counter, matching the Java default.
     */
    private static int frameCount = 0;
    /**
     * Explicitly 0, the same as the default value.
     */
    private static int fps = 0;
    /**
     * Explicitly 0L, like the other timing fields above it.
     */
    private static long fpsTime = 0L;
    /**
     * Explicitly 0L as well, which is also its default.
     */
    private static long sleepTime = 0L;
    private static int screenWidth;
    private static int screenHeight;
    private static int centerX;
    private static int centerY;
    /**
     * A byte, so it can only hold values from -128 to 127; an int assigned to it needs an explicit
     * cast, which keeps only the low 8 bits.
     */
    private static byte gameState;
    private static boolean upPressed;
    private static boolean downPressed;
    private static boolean leftPressed;
    private static boolean rightPressed;
    private static boolean firePressed;
    private static boolean softKeyPressed;
    /**
     * Package-visible int, so code elsewhere in the package can read it.
     */
    static int keyCode;
    private static Graphics panelGraphics;
    private static int loadingProgress;
    private static long loadingTime;
    private static Image panelImage;
    /**
     * A same-package Sprite reference named stop; it is null until assigned.
     */
    private static Sprite stop;
    private static byte[] tileData;
    private static int[] tileColors;
    private static boolean tilesLoaded;
    private static boolean[] unlockedFlags;
    static byte[] settings;
    static int settingsIndex;
    private static int soundVolume;
    private static int[] soundIds;
    static boolean soundEnabled;
    static int[] scores;
    private static String titleText;
    private static String messageText;
    private static String hintText;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textHeight;
    private static boolean textVisible;
    /**
     * Three levels of arrays; each inner level is null until allocated, so the outer array alone
     * does not make frameData[i][j] usable.
     */
    private static byte[][][] frameData;
    private static int[][][] frameOffsetsTable;
    private static int[] frameIndices;
    private static boolean framesLoaded;
    static boolean vibrationEnabled;
    static boolean lightEnabled;
    static int language;
    private static int menuIndex;
    private static long menuTime;
    private static int menuScroll;
    private static int menuX;
    private static int menuY;
    private static int menuWidth;
    private static int menuHeight;
    private static int menuItemCount;
    private static boolean menuOpen;
    /**
     * Package-visible array of same-package Sprite objects; it is null until allocated, and after
     * that each element is null until assigned.
     */
    static Sprite[] sprites;
    private static int[] spriteIds;
    private static byte[][] spriteData;
    private static Image[][] spriteImages;
    private static Image mapImage;
    private static Graphics mapGraphics;
    private static int[] mapOffsets;
    private static int mapWidth;
    private static int mapHeight;
    static int spriteCount;
    private static Sprite[] effectSprites;
    static Sprite playerSprite;
    private static int effectCount;
    private static boolean effectsActive;
    private static short[] pathPoints;
    private static short[][] paths;
    private static int pathIndex;
    private static String statusText;
    private static int statusTimer;
    static int level;
    private static int stage;
    private static int lap;
    private static int lapCount;
    private static int position;
    private static int raceTime;
    private static int bestTime;
    private static int lapTime;
    private static int bestLapTime;
    private static int countdown;
    static int cameraX;
    static int cameraY;
    static int viewWidth;
    static int viewHeight;
    private static int[] viewOffsetsX;
    private static int[] viewOffsetsY;
    private static Image[] hudImages;
    private static Image backgroundImage;
    private static Sprite cursorSprite;
    private static int hudX;
    private static int hudY;
    private static int hudWidth;
    private static int hudHeight;
    private static int gaugeX;
    private static int gaugeY;
    private static int gaugeValue;
    private static int gaugeMax;
    private static int miniMapX;
    private static int miniMapY;
    private static int miniMapWidth;
    private static int miniMapHeight;
    private static int miniMapScale;
    private static int hudFlashTimer;
    private static Image[][] iconImages;
    private static int iconIndex;
    private static int iconCount;
    static int worldWidth;
    static int worldHeight;
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeedX;
    private static int scrollSpeedY;
    /**
     * A byte, limited to -128 through 127, and visible to the package.
     */
    static byte terrainType;
    private static short[] terrainValues;
    static int tileWidth;
    static int tileHeight;
    static int tileColumns;
    static int tileRows;
    static int tileCount;
    static int[] tileFlags;
    static int[] tileIndices;
    static byte[] tileTypes;
    private static int layerCount;
    static int layerIndex;
    static boolean layerVisible;
    static int layerOffset;
    private static int gridWidth;
    private static int gridHeight;
    private static byte[] gridData;
    private static short[][][] layerGrids;
    static short[][] layerGrid;
    private static int objectCount;
    private static int[] objectTypes;
    private static int[][] objectPositions;
    private static byte[] objectFlags;
    static short[][] collisionGrid;
    static short[][] heightGrid;
    static int[] checkpointX;
    static int[] checkpointY;
    private static int checkpointCount;
    static int[] checkpointAngles;
    private static int[] waypointX;
    private static int[] waypointY;
    private static int waypointCount;
    static int[] waypointSpeeds;
    private static int[] trackLeftX;
    private static int[] trackRightX;
    private static int trackSegmentCount;
    static byte[] segmentTypes;
    static short[] segmentX;
    static short[] segmentY;
    static byte[] segmentFlags;
    private static int[] segmentLengths;
    static int[] carX;
    static int[] carY;
    static int[] carSpeeds;
    static int[] carAngles;
    static int[] carLaps;
    static int[] carPositions;
    private static int[] carTargetX;
    private static int[] carTargetY;
    private static int[] carSteering;
    private static int[] carStates;
    private static short[] obstacleIds;
    /**
     * Two levels of Car arrays; the outer array and each row must be allocated before an element
     * can be stored.
     */
    private static Car[][] trafficCars;
    private static short[] parkedIds;
    private static Car[][] parkedCars;
    private static int trafficCount;
    private static int[] trafficX;
    private static int[] trafficY;
    private static int[] trafficSpeeds;
    private static int spawnX;
    private static int spawnY;
    private static int spawnTimer;
    private static int spawnInterval;
    private static int spawnCount;
    private static int[] spawnTypes;
    private static short[] shadowX;
    private static short[] shadowY;
    private static int playerX;
    private static int playerY;
    private static int playerSpeed;
    private static int playerAngle;
    private static int playerMaxSpeed;
    private static int playerAcceleration;
    private static int playerDamage;
    private static int playerFuel;
    private static int playerScore;
    private static int playerMoney;
    private static int[] skidX;
    private static int[] skidY;
    private static int[] skidAngles;
    private static int skidCount;
    private static int skidIndex;
    static Car playerCar;
    static Car targetCar;
    static boolean targetLocked;
    static int targetIndex;
    static Car policeCar;
    static Car[] opponentCars;
    static int opponentCount;
    private static int pursuitTimer;
    private static int pursuitLevel;
    private static int pursuitDistance;
    private static int escapeTimer;
    private static int alertLevel;
    static boolean pursuitActive;
    private static int wantedLevel;
    static int missionIndex;
    private static int[][] missionData;
    private static int missionTimer;
    private static int missionGoal;
    private static boolean missionComplete;
    static int missionCount;
    static boolean missionFailed;
    private static boolean missionStarted;
    private static String missionText;
    private static int briefingPage;
    private static int briefingLines;
    private static int briefingScroll;
    private static boolean briefingShown;
    private static int[] rewardValues;
    private static int[] rewardTypes;
    private static boolean[] completedMissions;
    static int cash;
    static int[] upgradeLevels;
    /**
     * Final, so after class initialization the reference cannot point to another array, yet its
     * elements can still be written.
     */
    private static final int[] upgradePrices;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopItemCount;
    private static int shopCategory;
    private static int shopX;
    private static int shopY;
    private static int shopWidth;
    private static int shopHeight;
    private static int shopPrice;
    private static int shopMessageTimer;
    private static int shopFrame;
    private static int shopSelection;
    private static int shopResult;
    private static boolean shopOpen;
    /**
     * Public and static, so any class can read or change the mode without holding an instance.
     */
    public static int gameMode;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static boolean dialogVisible;
    private static int dialogTimer;
    private static long dialogStartTime;
    private static int radarX;
    private static int radarY;
    private static int radarRadius;
    private static int radarRange;
    private static int radarAngle;
    private static int radarBlink;
    private static int arrowX;
    private static int arrowY;
    private static int arrowAngle;
    private static int arrowFrame;
    private static int arrowDistance;
    static boolean radarEnabled;
    private static int explosionX;
    private static int explosionY;
    private static int explosionFrame;
    private static int explosionTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeTimer;
    private static int flashTimer;
    private static int flashColor;
    private static int fadeLevel;
    static boolean fadeActive;
    private static String notificationText;
    private static int notificationTimer;
    private static int notificationX;
    private static int notificationY;
    private static int notificationWidth;
    private static int comboCount;
    private static int comboTimer;
    private static int[] comboValues;
    private static Marker targetMarker;
    private static int markerX;
    private static int markerY;
    private static int[] markerPathX;
    private static int[] markerPathY;
    private static boolean markerVisible;
    private static int replayIndex;
    private static int replayLength;
    private static int replayTimer;
    private static int replaySpeed;
    static int cursorX;
    static int cursorY;
    private static boolean cursorVisible;
    static boolean inputLocked;
    static boolean touchEnabled;
    static boolean demoMode;
    private static int demoTimer;
    private static int demoStep;
    private static int introFrame;
    private static int introTimer;
    private static int introStep;
    private static int[] introSequence;
    private static int creditsScroll;
    private static int creditsTimer;
    /**
     * Final and package-visible: the reference is fixed after class initialization, but other
     * classes in the package can still change its elements.
     */
    static final int[] colorTable;
    private static int popupType;
    private static int popupTimer;
    private static int popupValue;
    private static int[][] popupData;
    private static int[] popupColors;
    private static int statsPage;
    private static int statsScroll;
    private static int statsTimer;
    private static int totalDistance;
    private static int totalCrashes;
    private static int totalWins;
    private static int totalRaces;
    private static int totalEarnings;
    static int carIndex;
    static int carColor;
    private static int carCount;
    static int trackIndex;
    static int trackCount;
    private static int difficulty;
    static int unlockedTracks;
    private static int[] trackRecords;
    private static int[][] trackRecordTable;
    private static int[] carStats;
    private static boolean carLocked;
    private static int garageIndex;
    private static String carName;
    private static String trackName;
    private static String modeName;
    /**
     * Public static flag that any class can read or set; it starts as false.
     */
    public static boolean gameOver;
    private static int gameOverTimer;
    private static long gameOverTime;
    private static int[] resultValues;
    private static int[] resultRanks;
    private static int resultIndex;
    private static int resultTimer;
    private static int resultScroll;
    private static String[] resultLines;
    /**
     * Public like gameOver and false until some code sets it.
     */
    public static boolean quitRequested;
    private static boolean resultShown;
    private static boolean recordBroken;
    private static int highlightIndex;
    private static int highlightTimer;
    private static int highlightColor;
    private static boolean highlightActive;
    private static int rankIndex;
    private static int rankCount;
    private static Image[] rankImages;
    private static boolean ranksLoaded;
    private static int loadStep;
    static int loadTotal;
    private static String loadingText;
    static boolean loadingDone;
    private static int[] loadOrder;
    private static int tutorialStep;
    private static int tutorialTimer;
    private static int tutorialX;
    private static int tutorialY;
    private static int tutorialArrowFrame;
    private static int tutorialPage;
    private static int[] tutorialSteps;
    private static int helpPage;
    private static int helpScroll;
    private static int helpLineCount;
    private static int[] helpLineStarts;
    private static int[] helpLineEnds;
    /**
     * Final reference, so its length is fixed once assigned, though each entry stays writable.
     */
    private static final int[] keyMap;
    private static int[] keyRepeat;
    private static String[] helpLines;
    static int[] achievements;
    private static int[] achievementProgress;
    private static int achievementIndex;
    private static Sprite achievementSprite;
    private static boolean achievementShown;
    private static int achievementTimer;
    private static int[] speedSteps;
    /**
     * A final array reference; its entries can still change.
     */
    private static final int[] gearRatios;
    /**
     * Also a final reference whose entries stay writable; it is separate from gearRatios.
     */
    private static final int[] gearSpeeds;
    private static int gear;
    private static int[] needleX;
    private static int[] needleY;
    private static int[] needleAngles;
    private static long boostTime;
    private static int boostLevel;
    private static int boostTimer;
    private static int boostCharge;
    private static int nitroCount;
    private static int nitroTimer;
    private static boolean nitroActive;
    private static Sprite nitroSprite;
    private static String scoreText;
    private static int[][] scoreTable;
    private static int[] scoreX;
    private static int[] scoreY;
    private static int[] scoreValues;
    private static int scoreCount;
    private static boolean scoreChanged;
    private static int[] digitX;
    private static int[] digitWidths;
    /**
     * A final int that must be given exactly one value during class initialization and can never
     * be written after that.
     */
    private static final int digitHeight;
    private static int[] digitValues;
    /**
     * A StringBuffer, whose methods are synchronized, so calls on it from different threads do not
     * interleave inside a single append or insert.
     */
    private static StringBuffer textBuffer;
    private static int textLineCount;
    private static int textLineHeight;
    /**
     * Final reference; as with the other final arrays, its entries are not protected from writes.
     */
    private static final int[] fontWidths;
    private static int fontHeight;
    private static int fontSpacing;
    private static String inputText;
    private static int inputIndex;
    private static boolean inputActive;
    private static int[] inputChars;
    private static int inputLength;
    private static int inputMaxLength;
    private static int[] nameChars;
    private static int nameIndex;
    private static int nameLength;
    private static int[] rankingScores;
    private static int[] rankingTimes;
    private static int[] rankingCars;
    /**
     * Public static int that any class can read or overwrite.
     */
    public static int vibrateTime;
    static int lightLevel;
    static int contrast;
    private static boolean soundLoaded;
    private static boolean musicPlaying;
    private static int musicIndex;
    private static int soundIndex;
    private static boolean soundPending;
    private static int[] soundPriorities;
    private static int confirmIndex;
    private static int confirmTimer;
    private static int confirmX;
    private static int confirmY;
    private static boolean confirmVisible;
    private static boolean confirmResult;
    private static int optionIndex;
    private static String[] optionLabels;
    private static boolean optionsChanged;
    private static boolean optionsOpen;
    private static String versionText;
    private static String[] menuLabels;
    private static int menuLabelCount;
    private static int menuLabelWidth;
    private static int menuLabelHeight;
    private static boolean menuChanged;
    private static int menuAnimFrame;
    private static boolean menuAnimating;
    private static boolean menuScrollUp;
    private static boolean menuScrollDown;
    private static boolean menuSelected;
    private static int weatherType;
    private static int weatherTimer;
    private static int weatherDensity;
    /**
     * Jagged int arrays like this are null at the top level until allocated, and each row must be
     * allocated before its values can be written.
     */
    private static int[][] rainDrops;
    private static int[][] snowFlakes;
    private static int[][] smokeParticles;
    private static int[] particleColors;
    /**
     * Two levels of byte arrays, null until allocated, with each row able to have its own length.
     */
    private static byte[][] particleData;
    private static int[][] sparkParticles;
    private static int[][] dustParticles;
    private static int particleCount;
    private static int particleIndex;
    private static int particleTimer;
    private static int lightningTimer;
    private static int lightningX;
    private static int lightningY;
    /**
     * Final, so the array it points to is fixed after class initialization, while the values
     * inside it are not.
     */
    private static final int[] skyColors;
    private static String weatherText;
    private static int timeOfDay;
    /**
     * A two-level int table; it starts null and each row can have its own length once allocated.
     */
    private static int[][] lightTable;
    private static int sunX;
    private static int sunY;
    private static int cloudX;
    private static int cloudY;
    private static int cloudSpeed;
    private static int horizonY;
    private static int skyColor;
    private static int groundColor;
    private static int fogLevel;
    /**
     * Its rows, like those of roadStripes below, are allocated on their own, so one row can be a
     * different length from another.
     */
    private static int[][] roadEdges;
    private static int[][] roadStripes;
    private static int roadX;
    private static int roadY;
    private static int roadWidth;
    private static int roadCurve;
    private static int roadSlope;
    private static int roadLength;
    private static int roadSegment;
    private static int stripeOffset;
    private static int stripeLength;
    private static int laneCount;
    private static int laneWidth;
    private static int roadColor;
    private static int stripeColor;
    private static int edgeColor;
    private static boolean roadVisible;
    private static boolean tunnelActive;
    private static boolean bridgeActive;
    private static boolean nightMode;
    private static boolean headlightsOn;
    private static boolean rainActive;
    private static int weatherX;
    private static int weatherY;
    private static boolean weatherVisible;
    /**
     * A String reference that is null until assigned, separate from weatherText.
     */
    private static String weatherName;

}

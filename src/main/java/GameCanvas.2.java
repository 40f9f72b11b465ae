/*
 * Runs the game's frame loop on a full-screen MIDP Canvas. run() draws into a 128×160 off-screen
 * image and asks for a repaint about every 66 ms while state is non-negative and paused is false.
 * When the loop ends it calls GloftFGT3.instance.destroyApp. hideNotify, showNotify and pauseGame
 * work with that loop through shared static flags (paused, hidden, needsRedraw, resumed) and drive
 * sound channel 0 through Engine. Every field is static, so all instances share one set of game
 * state, and the static initializer fills the lookup tables the rest of the class reads.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable
{
    /**
     * Set to true by hideNotify when the canvas leaves the display; none of the shown methods
     * clear it.
     */
    private static boolean hidden = false;
    /**
     * Created once in run() with a fixed 128×160 size; bufferGraphics is that image's Graphics,
     * and bufferReady turns true only after both exist.
     */
    private static Image bufferImage = null;
    private static Graphics bufferGraphics = null;
    /**
     * Start time of the current frame: run() uses it to pace frames, and showNotify resets it so
     * the next frame does not count the time spent hidden.
     */
    private static long frameStartTime;
    /**
     * Twenty key slots, allocated again by every constructor call; package-visible so other
     * classes can read input, with previousKeyStates as a second buffer of the same size.
     */
    static byte[] keyStates;
    private static byte[] previousKeyStates;
    /**
     * While true, run() skips the repaint and the 66 ms wait; pauseGame sets it and showNotify
     * clears it.
     */
    static boolean paused = false;
    private static long timerValue;
    private static boolean bufferReady = false;
    private static long lastFrameTime = 0L;
    /**
     * Drives the whole loop: run() keeps going while it is 0 or more, and requestExit ends the
     * loop by setting it to -1. showNotify also reads it: 104, 105 and 56 reopen the pause menu,
     * below 46 restarts sound 0, and 108 or more stops it.
     */
    private static int state;
    /**
     * nextState, previousState and returnState all start at -1 in the constructor.
     */
    private static int nextState;
    private static int previousState;
    private static int returnState;
    private static byte subState;
    private static boolean needsRedraw;
    private static boolean resumed;
    private static boolean showPauseMenu;
    private static Graphics currentGraphics;
    private static int lastKey;
    private static int[] counters;
    private static String message;
    private static boolean firstFrame;
    static int frameCounter;
    private static int[][] pointPairs;
    private static int pointCount;
    private static boolean soundEnabled;
    private static boolean saveOnExit;
    private static int[] fontCharacterCodes;
    private static boolean[] charFlags;
    static int fontIndex;
    static int[] statValues;
    private static final int[] menuOrder;
    private static int scrollX;
    private static int scrollY;
    private static int speedLimit;
    private static int stepSmall;
    private static int stepMedium;
    private static int stepLarge;
    private static int stepMax;
    private static String inputText;
    private static int turnStep;
    private static int[] iconIds;
    private static int slotCount;
    private static int[] slotValues;
    private static int[] arrowIds;
    private static int selectedSlot;
    static final int[] betAmounts;
    private static int[][] rewardTable;
    private static int[] partPrices;
    private static int basePrice;
    private static int[] prizeMoney;
    private static int[][] rpmMarks;
    private static int[] bonusMoney;
    private static boolean bonusActive;
    private static int bonusTimer;
    private static long bonusStartTime;
    private static int[] levelSizes;
    private static int selectedCar;
    private static int selectedTrack;
    private static boolean unlockPending;
    private static int raceWins;
    private static int raceLosses;
    private static int[] eventRewards;
    private static int[] carCatalog;
    private static final int[] languageOffsets;
    private static int[] upgradeSlots;
    private static String[] upgradeLabels;
    /**
     * Holds 72 entries, which makes nine records; it is package-visible and not final, so code
     * outside this class can read or change them.
     */
    static int[] carSpecs;
    private static int[] defaultSpecs;
    private static int specScale;
    private static boolean specsChanged;
    private static int pauseMenuIndex;
    private static final int[] statusIcons;
    private static final int[] statusIconsShort;
    private static int[] logoFrames;
    private static int[] dealerTable;
    private static long lastTickTime;
    private static int selectedColor;
    private static int[][] paintColors;
    private static int[] raceOrderEasy;
    private static int[] raceOrderMedium;
    private static int[] raceOrderHard;
    private static int currentRoute;
    private static boolean routeFinished;
    private static int[] directionIcons;
    private static int[] directionPairs;
    private static final int halfSecond;
    private static int[] tempValues;
    private static StringBuffer textBuffer;
    private static int cursorX;
    private static int cursorY;
    private static final int[] gridSize;
    private static int[] levelForIndex;
    static int offsetX;
    static int offsetY;
    private static boolean dragging;
    private static int dragX;
    private static int dragY;
    private static boolean dragMoved;
    private static int[] trackTable;
    private static int trackIndex;
    private static boolean trackLocked;
    private static boolean trackCompleted;
    private static int messageCount;
    private static String[] messages;
    private static boolean showPrices;
    private static String[] priceFormats;
    private static int creditCount;
    private static int messageDelay;
    private static int creditBalance;
    private static boolean shopOpen;
    private static int[][] offerValues;
    private static int[][] offerTexts;
    private static int[][] offerIcons;
    private static int[] offerTypes;
    private static byte[][] offerStates;
    private static int[][] offerMultipliers;
    private static int[][] offerRewards;
    private static int shopIndex;
    private static int shopScroll;
    private static int shopItem;
    private static int shopPage;
    private static int shopTimer;
    private static final int[] groupOrder;
    private static int groupIndex;
    private static int[][] arrowMap;
    private static int arrowCount;
    private static int arrowIndex;
    private static int arrowStep;
    private static int arrowFrame;
    private static int arrowDelay;
    private static int arrowTimer;
    private static int arrowOffset;
    private static int arrowLimit;
    private static int arrowState;
    private static int[][] dealerOffers;
    private static int[][] bonusItems;
    private static int bonusIndex;
    private static int bonusCount;
    private static boolean unlockedCars;
    private static boolean unlockedTracks;
    private static boolean unlockedParts;
    private static boolean unlockedColors;
    private static boolean unlockedModes;
    private static boolean unlockedBonus;

    /**
     * Fills the lookup tables and resets the flags once, when the class loads, before any
     * constructor runs; several values go through toSpeedUnits, toSeconds or Engine.scaleValue
     * instead of being stored raw.
     */
    static
    {
        System.currentTimeMillis();
        currentGraphics = null;
        lastKey = -1;
        counters = new int[3];
        firstFrame = true;
        pointPairs = new int[10][2];
        pointCount = 0;
        soundEnabled = true;
        saveOnExit = false;
        // Character codes in the order of the bitmap font glyphs
        fontCharacterCodes = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
                62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 186, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73, 74,
                75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192, 224, 193, 225, 194, 226,
                195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234, 203, 235, 204, 236, 205, 237, 206,
                238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213, 245, 214, 246, 217, 249, 218, 250, 219, 251,
                220, 252, 169, 95, 304, 161, 191, 223, 286, 287, 285, 346, 347, 260, 261, 280, 281, 262, 263, 321, 322,
                323, 324, 377, 378, 379, 380, 268, 269, 344, 345, 352, 353, 381, 382, 350, 351, 270, 271, 282, 283, 327,
                328, 356, 357, 366, 367, 367, 221, 253, 1040, 1072, 1041, 1073, 1042, 1074, 1043, 1075, 1044, 1076,
                1045, 1077, 1025, 1105, 1046, 1078, 1047, 1079, 1048, 1080, 1049, 1081, 1050, 1082, 1051, 1083, 1052,
                1084, 1053, 1085, 1054, 1086, 1055, 1087, 1056, 1088, 1057, 1089, 1058, 1090, 1059, 1091, 1060, 1092,
                1061, 1093, 1062, 1094, 1063, 1095, 1064, 1096, 1065, 1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069,
                1101, 1070, 1102, 1071, 1103, 305, 170, 8364, 36, 163, 8363, 8211};
        charFlags = null;
        fontIndex = 0;
        statValues = new int[5];
        // Seven entries; they are not in ascending order, so the order of the array itself carries
        // meaning.
        menuOrder = new int[]{0, 8, 11, 13, 14, 15, 12};
        scrollX = 0;
        scrollY = 0;
        speedLimit = toSpeedUnits(200);
        stepSmall = Engine.scaleValue(4);
        stepMedium = Engine.scaleValue(8);
        stepLarge = Engine.scaleValue(24);
        stepMax = Engine.scaleValue(32);
        inputText = null;
        turnStep = Engine.scaleValue(23);
        int[] screenIds = {23, 11, 12, 13, 14, 15, 16, 17};
        iconIds = new int[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        int[] iconOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] neighbourLists = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        char[][] upperKeyChars = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        // slotCount matches slotValues, which has three entries; selectedSlot starts at -1.
        slotCount = 3;
        slotValues = new int[]{0, 0, 0};
        arrowIds = new int[]{17, 18};
        selectedSlot = -1;
        int[] upperThresholds = {870, 900, 960};
        int[] lowerThresholds = {480, 540, 600};
        // Sixteen amounts in strictly ascending order, from 5 up to 50000, shared package-wide.
        betAmounts = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        int[][] recordTimes = {{5399}, {5999}, {5899}, {4899}, {5499}, {5599}};
        rewardTable = new int[][]{{40}, {15}, {45}, {5}, {2}, {600}, {10}, {45}, {10}, {4}, {200}, {5}, {45}, {6}, {15}, {6},
                {200}, {30}, {5}, {45}, {20}, {8}, {200}, {45}};
        int[][] rivalryMatrix = {{0, 2, 2, 2, 0, 0}, {2, 0, 3, 3, 0, 0}, {2, 2, 0, 2, 0, 0}, {2, 3, 2, 0, 0, 0},
                {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
        partPrices = new int[]{500, 500, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        basePrice = 200;
        prizeMoney = new int[]{35000, 15000, 7000};
        rpmMarks = new int[][]{{54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}};
        bonusMoney = new int[]{5000, 3000, 1000};
        bonusActive = false;
        bonusTimer = 0;
        bonusStartTime = 0L;
        // Six entries, the same count as the rows of rpmMarks and the records in dealerTable and
        // dealerOffers.
        levelSizes = new int[]{4, 2, 4, 8, 10, 16};
        int[] trackModes = {0, 0, 0, 0, 3};
        int[] trackLengths = {0, 0, 0, 0, 2976};
        int[] trackColors = {2705603, 745514, 3415742, 2167994, 0};
        int[] trackAngles = {-753, -800, 1157, -300, 0};
        selectedCar = -1;
        selectedTrack = -1;
        unlockPending = false;
        (new int[1])[0] = 13;
        int[] specialScreens = {8, 9};
        int[] specialModes = {3, 4};
        raceWins = 0;
        raceLosses = 0;
        // Nine groups of three; the third value of each group is always 0 or 1.
        eventRewards = new int[]{0, 0, 0, 100000, 350000, 0, 200000, 650000, 0, 300000, 15, 1, 450000, 25, 1, 500000, 1000000,
                0, 550000, 2000000, 0, 600000, 45, 1, 1000000, 70, 1};
        // Nine five-value records; the second field counts 0 to 8 and the third 15 to 23, so
        // record k has k in its second field (for example the record starting 87 has 2 and 17).
        carCatalog = new int[]{86, 0, 15, 200000, 150000, 82, 1, 16, 900000, 700000, 87, 2, 17, 200000, 150000, 88, 3, 18,
                200000, 150000, 83, 4, 19, 80000, 60000, 89, 5, 20, 200000, 150000, 84, 6, 21, 100000, 100000, 90, 7,
                22, 250000, 150000, 85, 8, 23, 140000, 120000};
        // Nine offsets, used as read-only data.
        languageOffsets = new int[]{0, 3, -2, -3, 0, -5, 0, 0, -2};
        // Parallel to upgradeLabels: upgradeSlots[i] pairs with upgradeLabels[i], for example 6
        // with "TUNING".
        upgradeSlots = new int[]{2, 6, 7};
        upgradeLabels = new String[]{"SPD", "TUNING", "GEAR"};
        // Eight values per car
        carSpecs = new int[]{2004, 1350, 315, 8, 40, 7, 25, 8500, 1964, 1100, 258, 12, 58, 6, 22, 6800, 2007, 1250, 320, 8,
                36, 7, 24, 7300, 2006, 1225, 320, 8, 38, 7, 24, 7200, 1962, 880, 280, 12, 53, 6, 22, 6952, 2005, 1420,
                310, 8, 41, 7, 28, 7400, 1995, 1230, 325, 12, 38, 7, 24, 7462, 2011, 1380, 320, 8, 35, 7, 25, 7200,
                1996, 860, 376, 12, 29, 7, 26, 6962};
        defaultSpecs = new int[]{400, 32, 8700};
        specScale = 800;
        specsChanged = false;
        // statusIconsShort is the same list without the last entry, 16.
        statusIcons = new int[]{13, 14, 380, 18, 32, 16};
        statusIconsShort = new int[]{13, 14, 380, 18, 32};
        // Twenty consecutive ids from 123 to 142.
        logoFrames = new int[]{123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
                142};
        // Six five-value records; dealerOffers below holds the first three fields of each record,
        // sorted by the first field, so record {60, 3, 2, 1, 2} here appears as {60, 3, 2} there,
        // and the two tables must be edited together.
        dealerTable = new int[]{64, 0, 0, 1, 0, 62, 1, 1, 1, 1, 60, 3, 2, 1, 2, 65, 5, 3, 1, 3, 61, 2, 4, 1, 4, 63, 4, 5, 1, 5};
        lastTickTime = 0L;
        selectedColor = -1;
        // Nine rows, one per record in carCatalog and carSpecs, and rows have different lengths
        // (2, 3, 7 or 8 entries), so code indexing a row must stay within that row's own length.
        paintColors = new int[][]{{16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376},
                {16711680, 14209192, 16306248}, {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376},
                {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376}, {16711680, 14209192, 16306248},
                {16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376}, {16711680, 16306248},
                {16711680, 16314584, 16306248, 16265224, 8394792, 6848656, 3709120, 4732960}, {16711680, 16306248}};
        int[] paintLayout = {2, 7, -1, 4, 8, -1, 0, 7, -1, 4, 8, -1, 0, 9, -1, 3, 7, -1, 3, 8, -1, 1, 7, -1, 1, 8, -1, 5, 7, 8,
                2};
        // Each race-order array, like paintLayout, has 31 values: ten triples followed by one
        // trailing value. In these three arrays every triple has the form -1, n, 6.
        raceOrderEasy = new int[]{-1, 2, 6, -1, 4, 6, -1, 0, 6, -1, 4, 6, -1, 0, 6, -1, 3, 6, -1, 3, 6, -1, 1, 6, -1, 1, 6, -1,
                5, 6, 2};
        raceOrderMedium = new int[]{-1, 3, 6, -1, 0, 6, -1, 2, 6, -1, 0, 6, -1, 4, 6, -1, 5, 6, -1, 2, 6, -1, 4, 6, -1, 1, 6, -1,
                3, 6, 1};
        raceOrderHard = new int[]{-1, 0, 6, -1, 5, 6, -1, 1, 6, -1, 0, 6, -1, 1, 6, -1, 3, 6, -1, 2, 6, -1, 4, 6, -1, 3, 6, -1,
                4, 6, 2};
        currentRoute = -1;
        routeFinished = false;
        directionIcons = new int[]{43, 40, 42, 41};
        directionPairs = new int[]{3, 45, 2, 40, 1, 42, 0, 41};
        // The half-second duration passes through toSeconds instead of being stored as 500.
        halfSecond = toSeconds(500);
        tempValues = null;
        textBuffer = new StringBuffer();
        int[] uiColors = {16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375,
                12437181, 9419151, 16711680, 25344, 2179617};
        cursorX = 0;
        cursorY = 1;
        int[] stepSizes = {1, 4, 3};
        char[][] lowerKeyChars = {{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        gridSize = new int[]{4, 3};
        // Maps index i to (i - 1) / 2 for i ≥ 1 and to -1 for index 0; for example, index 7 gives
        // 3 and index 13 gives 6.
        levelForIndex = new int[]{-1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
        offsetX = 0;
        offsetY = 0;
        dragging = false;
        dragX = 0;
        dragY = 0;
        dragMoved = false;
        // Nine five-value records whose first field counts 0 to 8; in every record the third field
        // is the second plus 12, for example 99 and 111, or 110 and 122.
        trackTable = new int[]{0, 99, 111, 6, 7, 1, 101, 113, 4, 6, 2, 102, 114, 2, 7, 3, 103, 115, 8, 3, 4, 105, 117, 9, 3,
                5, 106, 118, 5, 6, 6, 107, 119, 3, 3, 7, 109, 121, 1, 7, 8, 110, 122, 10, 3};
        trackIndex = 0;
        trackLocked = false;
        trackCompleted = false;
        messageCount = 0;
        // Fixed capacity of 64 strings; messageCount starts at 0.
        messages = new String[64];
        showPrices = true;
        // Four layouts of the same two placeholders, currency after or before the price, each with
        // and without a space.
        priceFormats = new String[]{"<PRICE><CURRENCY>", "<CURRENCY><PRICE>", "<PRICE> <CURRENCY>", "<CURRENCY> <PRICE>"};
        String[] supportFormats = {"<SUPPORT_NUMBER>", "<SUPPORT NUMBER>"};
        String[] callFormats = {"OR CALL: <SUPPORT_NUMBER>", "OR CALL: <SUPPORT NUMBER>"};
        creditCount = 20;
        messageDelay = 8000;
        creditBalance = 0;
        shopOpen = true;
        // Rows have two, four and two entries; the constructor sizes offerStates from these row
        // lengths, so changing a row here changes the matching state row.
        offerValues = new int[][]{{396, 390}, {1500000, 30, 4000000, 70}, {414, 414}};
        offerTexts = new int[][]{{407, 403}, {413, 411, 413, 411}};
        offerIcons = new int[][]{{5, 3}, {20, 9, 21, 10}, {19, 19, 19, 19}};
        offerTypes = new int[]{2, 19, 19};
        offerMultipliers = new int[][]{{1, 1, 10, 1}, {0, -1, 0, -1, 0, -1, 0, -1}, {1, 1, 2, 1, 5, 1, 10, 1}};
        offerRewards = new int[][]{{500000, 0, 1500000, 0}, {0, -1, 0, -1, 0, -1, 0, -1}, {1, 1, 2, 1, 5, 1, 10, 1}};
        shopIndex = 0;
        shopScroll = 0;
        shopItem = 0;
        shopPage = 0;
        shopTimer = 0;
        int[] firstGroup = {0, 1, 2};
        int[] secondGroup = {3, 4, 5};
        groupOrder = new int[]{0, 1, 2, 3, 4, 5};
        groupIndex = 0;
        // Four rows, matching arrowCount.
        arrowMap = new int[][]{{1, 40, 0}, {0, 43, 1}, {3, 41, 7}, {2, 42, 2}};
        arrowCount = 4;
        arrowIndex = 0;
        arrowStep = 1;
        arrowFrame = 2;
        arrowDelay = 6;
        arrowTimer = 0;
        arrowOffset = 0;
        arrowLimit = 3;
        arrowState = 0;
        dealerOffers = new int[][]{{60, 3, 2}, {61, 2, 4}, {62, 1, 1}, {63, 4, 5}, {64, 0, 0}, {65, 5, 3}};
        bonusItems = new int[][]{{93, 8}, {94, 4}, {95, 5}, {96, 3}, {97, 6}};
        bonusIndex = 0;
        bonusCount = 0;
        unlockedCars = false;
        unlockedTracks = false;
        unlockedParts = false;
        unlockedColors = false;
        unlockedModes = false;
        unlockedBonus = false;
    }

    GameCanvas()
    {
        // Key buffers are allocated here and not in the static block, so each new canvas replaces
        // the shared arrays and drops any held key state.
        keyStates = new byte[20];
        previousKeyStates = new byte[20];
        // setScreen runs before the three -1 assignments, so whatever it leaves in nextState,
        // previousState or returnState is overwritten.
        setScreen(1);
        nextState = -1;
        previousState = -1;
        returnState = -1;
        subState = 0;
        needsRedraw = true;
        setFullScreenMode(true);
        // One state byte per offer value, shaped like offerValues: rows of 2, 4 and 2 bytes, all
        // starting at 0.
        offerStates = new byte[offerValues.length][];
        for (int i = 0; i < offerStates.length; i++)
        {
            offerStates[i] = new byte[offerValues[i].length];
        }
    }

    /**
     * MIDP calls this when the canvas stops being shown; sound 0 is stopped outright, not paused.
     */
    public final void hideNotify()
    {
        Engine.stopSound(0);
        hidden = true;
    }

    public final void showNotify()
    {
        // Only these three states bring back the pause menu on return, with the selection reset to
        // its first entry.
        if (state == 105 || state == 56 || state == 104)
        {
            pauseMenuIndex = 0;
            showPauseMenu = true;
        }
        needsRedraw = true;
        resumed = true;
        // Clearing keys here stops presses made before or during the hide from being acted on once
        // drawing resumes.
        clearKeyState();
        // Both timestamps get the same value, so the first frame after return measures no elapsed
        // time from the hidden period.
        frameStartTime = lastFrameTime = System.currentTimeMillis();
        try
        {
            // Sound 0 restarts only below state 46 and is stopped only at state 108 or above; for
            // states 46 to 107 it is left as it is.
            if (state < 46)
            {
                Engine.playSound(0);
            }
            else if (state >= 108 && Engine.isSoundPlaying(0))
            {
                Engine.stopSound(0);
            }
        }
        catch (Exception e)
        {
        }
        // Set after the try block, so a sound failure still unpauses the loop.
        paused = false;
    }

    /**
     * Freezes the frame loop by setting paused; the loop keeps checking state but stops
     * repainting.
     */
    static void pauseGame()
    {
        paused = true;
        clearKeyState();
        try
        {
            // Nothing more is done if sound 0 is not playing; once soundStates[0] is 8 or higher
            // the sound is stopped instead of paused, so it cannot simply resume from that point.
            if (!Engine.isSoundPlaying(0))
            {
                return;
            }
            if (Engine.soundStates[0] >= 8)
            {
                Engine.stopSound(0);
                return;
            }
            Engine.pauseSound(0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Setting state to -1 makes run() leave its loop at its next check and then destroy the app;
     * the save runs only when saveOnExit is set.
     */
    static void requestExit()
    {
        state = -1;
        if (saveOnExit)
        {
            saveGame();
        }
    }

    /**
     * Runs on its own thread, and everything after setup sits inside one try, so any exception
     * ends the loop and falls through to destroyApp.
     */
    public final void run()
    {
        try
        {
            bufferGraphics = (bufferImage = Image.createImage(128, 160)).getGraphics();
            bufferReady = true;
            // Repaint roughly every 66 ms until the state goes negative
            while (state >= 0)
            {
                if (!paused)
                {
                    frameStartTime = System.currentTimeMillis();
                    repaint();
                    // Busy-waits with Thread.yield until 66 ms have passed since frameStartTime,
                    // which gives at most about 15 frames per second (1000 / 66 ≈ 15.2); repaint
                    // only queues a paint, so drawing time counts toward the same 66 ms.
                    while (System.currentTimeMillis() - frameStartTime < 66L)
                    {
                        Thread.yield();
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
        // Reached both on a normal exit (state below 0) and after an exception, so the app is
        // always shut down once run() finishes.
        GloftFGT3.instance.destroyApp(true);
    }
}

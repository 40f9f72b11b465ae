/*
 * Holds the race's shared state in static fields of a Canvas subclass and works on it through
 * static helpers. insertSprite files each active car into a per-segment draw list, measured as a
 * segment distance from viewSegments[0] and wrapped by trackLength. It also adds type 0 and type 4
 * cars to a second per-segment list. initState resets a round: it clears counters and timers, puts
 * the player on the last segment, derives the view start from the player's offset and scales
 * opponents' hit points by bossTimer. drawLogo paints one sprite through the shared graphics
 * field, which must be set first.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    private static int[] incrementedValues = {7, 8};
    private static int[] defaultIncrements = {3, 4};
    private static int frameCount = 0;
    static Graphics graphics = null;
    static boolean roundOver;
    static int[] statValues;
    static int speed;
    private static int baseSpeed;
    private static long runTime;
    private static int curSpeed;
    private static int focusIndex;
    private static int powerLevel;
    private static int graze;
    private static int cameraBaseX;
    private static boolean gameActive;
    static Sprite[] sprites;
    private static int[] blockFlags;
    private static int boostTimer;
    private static int nitroTimer;
    private static int brakeTimer;
    private static boolean braking;
    static int cameraHeight;
    private static int bonusPoints;
    private static int bonusTimer;
    private static int playerIndex;
    private static int cameraAngle;
    private static int segmentIndex;
    private static int lateralDelta;
    private static int lastPos;
    private static int cameraOffset;
    private static int shakeOffset;
    static int keyState;
    static int gridCols;
    static int gridZoom;
    static int gameFlag;
    private static int dashTimer;
    private static int carBaseX;
    private static int carX;
    private static int hudHeight;
    private static int bgOffset;
    private static int bgSpeed;
    private static int bonusCounter;
    static int stepCount;
    static int mode;
    static int trackLength;
    static int initialTime;
    static boolean blinkFlag;
    private static int bossTimer;
    /**
     * viewSegments[0] is the segment insertSprite treats as distance 0; other segments count
     * forward from it, modulo trackLength.
     */
    private static int[] viewSegments;
    /**
     * cellStates[n] counts the cars currently stored in cellGrid[n].
     */
    private static short[] cellStates;
    private static Car[][] cellGrid;
    /**
     * cellValues[n] counts the entries in cellGrid2[n], which receives only type 0 and type 4
     * cars.
     */
    private static short[] cellValues;
    private static Car[][] cellGrid2;
    static Car playerSprite;
    static Car aiCar;
    static boolean isFocused;
    static int cameraLimit;
    static Car bossSprite;
    static Car[] cellList;
    static int carClass;
    private static int phaseTimer;
    private static int columnCount;
    private static int gridX;
    static boolean finished;
    static int cameraShake;
    static boolean gridActive;
    private static int lastTick;
    static boolean boostActive;
    private static String bannerText;
    private static int incrementIndexA;
    private static int incrementIndexB;
    private static boolean bossActive;
    static boolean enemyActive;
    private static int curSlot;
    static int relState;
    static int relA;
    static int relB;
    static int relC;
    static int relD;
    static boolean cursorLocked;
    public static int elapsedTicks;
    static int registerIndex;
    private static int bonusCounter2;
    private static boolean doubleSpeed;

    // Adds a visible car to the per-segment draw lists, keeping each list ordered by offset.
    private static void insertSprite(Car sprite) {
        if (!sprite.active) {
            return;
        }
        int n;
        // Example: with trackLength 100, viewSegments[0] 98 and sprite.segment 2, n is -96, then
        // 4, so the car is four segments ahead.
        if ((n = sprite.segment - viewSegments[0]) < 0) {
            n += trackLength;
        }
        // Distances 0 to 4 are accepted, and distance 5 only when the car's offset is below
        // lateralDelta; isInView is then asked with that distance.
        if ((n < 5 || n == 5 && sprite.offset < lateralDelta) && sprite.isInView(n)) {
            short length = cellStates[n];
            Car[] list = cellGrid[n];
            int k = 0;
            // When the row is full the car is left out of cellGrid only; the type test below still
            // runs.
            if (length < list.length) {
                // Skip entries whose offset is at least the new car's, keeping the row in
                // descending offset order; equal offsets stay in arrival order. Example: offsets
                // 900, 500, 200 with a new 500 give k = 2.
                for (; k < length && list[k].offset >= sprite.offset; k++) {}
                // Shift from the end toward k so no entry is overwritten before it moves.
                for (int j = length; j > k; j--) {
                    list[j] = list[j - 1];
                }
                list[k] = sprite;
                cellStates[n]++;
            }
            if (sprite.type == 0 || sprite.type == 4) {
                cellGrid2[n][cellValues[n]] = sprite;
                cellValues[n]++;
            }
        }
    }

    private static void initState() {
        cameraHeight = 128;
        bonusPoints = 280;
        bonusCounter = 0;
        cursorLocked = false;
        roundOver = false;
        elapsedTicks = 0;
        registerIndex = 0;
        // Boost starts at a third of baseBoost, e.g. 300 gives 100; a positive bonusCounter2
        // instead fills it to maxBoost, uses one charge and saves at once.
        Car.boost = Car.baseBoost / 3;
        Car.targetIndex = -1;
        boostActive = false;
        Car.maxBoost = Car.baseBoost;
        if (doubleSpeed) {
            Car.maxBoost <<= 1;
        }
        if (bonusCounter2 > 0) {
            Car.boost = Car.maxBoost;
            bonusCounter2--;
            saveGame();
        }
        relState = 0;
        relD = 0;
        relA = 0;
        relB = 0;
        relC = 0;
        bannerText = null;
        for (int i = 0; i < 2; i++) {
            cellList[i].active = false;
        }
        if (enemyActive) {
            aiCar.active = false;
        }
        if (bossActive) {
            bossSprite.active = false;
        }
        playerSprite.place(0, trackLength - 1, 0, 0);
        playerSprite.speed = 0;
        playerSprite.turn = 0;
        playerSprite.active = true;
        Car.activeCount = 0;
        Car.activeIndex = -1;
        playerIndex = 0;
        cameraAngle = 0;
        segmentIndex = playerSprite.segment;
        // The view starts 640 units behind the player's offset within the segment.
        lateralDelta = playerSprite.offset - 640;
        lastPos = playerSprite.laneX;
        cameraOffset = 0;
        keyState = 0;
        gridCols = 0;
        // wrap the view start back into the previous segment
        if (lateralDelta < 0) {
            // Example: offset 200 gives -440, then 584, and a segmentIndex of 0 becomes
            // trackLength - 1.
            lateralDelta += 1024;
            if (--segmentIndex < 0) {
                segmentIndex += trackLength;
            }
        }
        dashTimer = 0;
        hudHeight = 0;
        gameFlag = 94;
        baseSpeed = 1024;
        speed = 0;
        phaseTimer = 0;
        columnCount = 0;
        gridX = 0;
        finished = false;
        lastPos = playerSprite.laneX;
        isFocused = blinkFlag;
        cameraLimit = 16384;
        // opponents' hit points, scaled by bossTimer
        for (int i = 0; i < 5; i++) {
            if (i < 3) {
                // Multiplication happens before the shift, so bossTimer 128 gives 30 for the first
                // three opponents and 20 for the last two, while 64 gives 15 and 10.
                Car.hitPoints[i][1] = 30 * bossTimer >> 7;
            } else {
                Car.hitPoints[i][1] = 20 * bossTimer >> 7;
            }
            // Current hit points start equal to the scaled maximum.
            Car.hitPoints[i][0] = Car.hitPoints[i][1];
        }
        if (bossActive) {
            Car.initBoss();
        }
        // carClass and lastTick both take initialTime; graze later copies carClass.
        lastTick = carClass = initialTime;
        initRandomCells();
        runTime = 0L;
        for (int i = 0; i < statValues.length; i++) {
            statValues[i] = 0;
        }
        playerSprite.fuel = 0;
        Car.stage = 1;
        gameActive = false;
        // The loop runs once, so only blockFlags[0] is cleared.
        for (int i = 0; i < 1; i++) {
            blockFlags[i] = 0;
        }
        boostTimer = 0;
        nitroTimer = 0;
        carX = carBaseX;
        bgSpeed = bgOffset;
        dashTimer = 0;
        hudHeight = 0;
        Car.resetAll();
        brakeTimer = 0;
        braking = false;
        // curSpeed, powerLevel and focusIndex all start at baseSpeed, which is 1024 here.
        curSpeed = baseSpeed;
        powerLevel = baseSpeed;
        focusIndex = baseSpeed;
        graze = carClass;
        // cameraBaseX keeps the Clock.value seen at reset time.
        cameraBaseX = Clock.value;
        bonusTimer = 0;
        resetControls();
        cameraShake = 0;
        gridZoom = 0;
        shakeOffset = 0;
        Car.dashCount = 0;
        Car.dashCooldown = 0;
        gridActive = false;
        incrementIndexA = -1;
        incrementIndexB = -1;
        curSlot = 0;
    }

    private static void drawLogo() {
        // Draws sprites[27] at x 22, y 64 with both trailing arguments 0.
        sprites[27].draw(graphics, 22, 64, 0, 0);
    }
}

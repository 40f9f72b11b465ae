/*
 * Holds the state of an lcdui Canvas that also implements Runnable, almost all of it in static
 * fields, so every GameCanvas instance and every thread that runs one reads and writes the same
 * values. A few int tables get their contents from static initializers, which run once, in textual
 * order, when the class is first initialized. The mode and entry tables are not set by their own
 * declarations: each is assigned inside the initializer of a later count field. Every other field
 * starts at the Java default of zero, false or null, or at the plain value written beside it.
 */
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Declared final, so no subclass can override its Canvas or Runnable methods; being Runnable, an
 * instance can be handed to a Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Twelve values read by index, 0 to 11; neither the reference nor the elements are final, so a
     * write to any entry is seen by every user of the class.
     *
     * x/y pairs of the level markers on the stage map
     */
    private static int[] mapPoints = new int[]{12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    /**
     * Seven ids at indices 0 to 6; a loop bounded by pauseMenuLabels.length visits all seven,
     * including the leading 78.
     *
     * Title label ids indexed by indices[0]. Screen 50 draws pauseMenuLabels[indices[0]] as its heading,
     * so indices[0] must stay within 0..6 while that screen is shown.
     *
     * Label ids for the seven menu entries drawn by updatePauseMenu; an entry's index in this
     * array is also its cursor value.
     */
    private static int[] pauseMenuLabels = new int[]{78, 1, 4, 2, 3, 5, 6};
    /**
     * Two ids at indices 0 and 1; any index of 2 or more throws ArrayIndexOutOfBoundsException.
     *
     * Only the length of this array is read here. Screen 107 uses it as the number of option rows:
     * two rows, music at index 0 and sound at index 1. It also sets the cursor wrap and the arrow
     * span from 57 to 57 + (2 + 2) * 12 = 105.
     *
     * Label ids for the two option rows in drawMenuItem, so only idx 0 and 1 can be passed
     * there.
     */
    private static int[] optionLabels = new int[]{7, 8};
    /**
     * Two ids at indices 0 and 1; it has the same length and bounds as optionLabels.
     *
     * Its length, 2, is the number of choices in the confirm prompt.
     *
     * String ids of the two entries of the choice menu
     */
    private static int[] choiceLabels = new int[]{3, 4};
    /**
     * A jagged table of six rows, each holding one int; it stays null until the lastTrackIndex
     * initializer runs during class initialization.
     */
    private static int[][] trackEntries;
    /**
     * Equals trackEntries.length, which is 6, once class initialization has passed the lastTrackIndex
     * declaration.
     *
     * Set together with trackEntries in the initializer of lastTrackIndex. Six rows give trackCount 6 and
     * lastTrackIndex 5.
     */
    private static int trackCount;
    /**
     * Also fills trackEntries and trackCount.
     *
     * The nested assignment sets trackEntries, then trackCount to its row count, 6, and
     * lastTrackIndex to 5; trackCount is declared first, so its own default initializer does not
     * overwrite this value afterwards.
     *
     * Fills trackEntries and trackCount as a side effect.
     *
     * One initializer assigns trackEntries its six single-entry rows, sets trackCount to that
     * length (6) and sets lastTrackIndex to 5.
     */
    private static int lastTrackIndex = (trackCount = (trackEntries = new int[][]{new int[]{4}, new int[]{0}, new int[]{3}, new int[]{1}, new int[]{2}, new int[]{5}}).length) - 1;
    /**
     * Nine rows of three ints; the first column holds 0 through 8, matching each row's own index,
     * the middle column is always 0, and rows 0 and 5 share the same third value, 15.
     *
     * Indexed as raceTable[controlValues[0]][0] in stage 12 to choose what readCarData builds the player
     * car from.
     */
    private static int[][] carEntries;
    /**
     * Built the same way as lastTrackIndex: the new nine-row array goes into carEntries and its
     * length, 9, becomes carCount, so valid row indices run from 0 to carCount - 1, that is 0
     * to 8.
     *
     * Rows are {entry, 0, sprite}: stage 4 selects column 0 in "/6", stage 8 loads column 2 as a
     * sprite index; carCount becomes 9.
     *
     * The row count comes from the length of the array literal, nine rows of three values each,
     * when the class is initialised. Adding or removing a row changes carCount with no
     * other edit.
     *
     * Assigns carEntries its nine three-int rows and sets carCount to 9.
     */
    private static int carCount = (carEntries = new int[][]{new int[]{0, 0, 15}, new int[]{1, 0, 16}, new int[]{2, 0, 17}, new int[]{3, 0, 18}, new int[]{4, 0, 19},
            new int[]{5, 0, 15}, new int[]{6, 0, 21}, new int[]{7, 0, 22}, new int[]{8, 0, 23}}).length;
    /**
     * Sixteen ints, all zero at the start; valid indices are 0 to 15, and the length never changes
     * unless the reference is replaced.
     *
     * setMenuItems restores the selection from menuCursors[index], so a slot here keeps a saved
     * cursor for each menu; runMenuFrame clears slot 8 before opening the career screen.
     *
     * Index 5 is passed to setMax on entry, and index 14 is set to 1 there.
     *
     * Only slot 14 is written here, and it is set to 1 when the selection screen is entered.
     */
    private static int[] menuCursors = new int[16];
    /**
     * Starts at 0, the Java default, because it has no initializer.
     *
     * Index into menuItems for the dialog's option cursor. It wraps at both ends when moved.
     *
     * Map menu cursor, restored from lastSelected on entry and wrapped over 0 to eventCount - 1 by
     * the step keys.
     */
    private static int selectedIndex;
    /**
     * Set explicitly to 0, which matches the default for a static int.
     *
     * Holds the text id of the first extra menu entry (34) once runMenuFrame has seen that
     * DeviceCheck reports it, and stays 0 until then; runMenuFrame and drawLabel compare against it.
     */
    private static int primaryExtraId = 0;
    private static int secondaryExtraId = 0;
    /**
     * Five slots: four ids, then Integer.MIN_VALUE, a value that equals none of the four ids
     * beside it.
     *
     * Menu entry lists: a MIN_VALUE entry is a hidden placeholder that runMenuFrame overwrites in
     * place with an extra entry id, and the arrays are static, so a written id stays there.
     */
    private static int[] mainMenuOneExtra = new int[]{30, 29, 31, 33, Integer.MIN_VALUE};
    /**
     * Shares its first four ids with mainMenuOneExtra but has six slots, the last two both
     * Integer.MIN_VALUE, so loops over the two arrays run a different number of times.
     */
    private static int[] mainMenuTwoExtras = new int[]{30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
    /**
     * Holds the same four ids as the start of mainMenuOneExtra and mainMenuTwoExtras, but it is a
     * separate array object, so a write to one of the three leaves the other two unchanged.
     */
    private static int[] mainMenuNoExtras = new int[]{30, 29, 31, 33};
    /**
     * Explicitly false, matching the default for a static boolean.
     *
     * Set to true by hideNotify when the canvas leaves the display; none of the shown methods
     * clear it.
     *
     * When set while menuItemCount exceeds 1, the dialog cursor is forced to option 1 and the flag
     * is cleared. The redraw pass also clears it.
     */
    private static boolean wasHidden = false;
    /**
     * Package-visible and null until assigned, so any class in the same package can read or
     * replace it.
     *
     * Every draw call here targets this Graphics. moveOrigin translates it, so drawOriginX and originY
     * must always match the translation currently applied.
     *
     * Shared drawing target for the helpers below, which draw on it directly instead of taking a
     * Graphics argument.
     *
     * Target of every draw call in drawRoad; it stays null until assigned.
     *
     * The Graphics that every screen draws into. Screen 12 points it at backGraphics, so all
     * drawing after that goes to the 128x160 off-screen image backImage.
     *
     * Shared Graphics target for every drawing helper below; the helpers use it without a null
     * check, so it must be assigned before drawing.
     */
    static Graphics graphics = null;
    /**
     * An Image reference named backImage; it stays null until code assigns an Image to it.
     *
     * Created once in run() with a fixed 128×160 size; backGraphics is that image's Graphics,
     * and bufferReady turns true only after both exist.
     */
    private static Image backImage = null;
    /**
     * A second Graphics reference, separate from graphics and null at the start.
     */
    private static Graphics backGraphics = null;
    /**
     * Starts at 0L; being a long, it can hold System.currentTimeMillis() values without overflow.
     *
     * Start time of the current frame: run() uses it to pace frames, and showNotify resets it so
     * the next frame does not count the time spent hidden.
     */
    private static long frameStartTime;
    /**
     * Package-visible byte array, null until some code allocates or assigns it.
     *
     * Twenty key slots, allocated again by every constructor call; package-visible so other
     * classes can read input, with rawKeys as a second buffer of the same size.
     *
     * Per-frame snapshot of rawKeys taken in paint: positive values count frames a key has been
     * held, negative marks a release seen this frame.
     *
     * Per-slot key state that every screen reads. A value above zero means the slot is pressed and
     * is handled this frame. Screens call clearKeyState after acting on a press so the next frame
     * doesn't handle it again.
     *
     * Per-key state read by the screens; a value above zero counts as pressed.
     *
     * Indexed by key slot; the menu code treats a value above 0 as a press this frame, and the cheat
     * tracker treats a negative value in slots 1 to 19 as a key that breaks the sequence.
     *
     * Indexed by key code; the screens treat a value above zero as pressed, so zero and negative
     * values both mean released.
     *
     * Per-key states read by update: a value above zero at index 15 or 6 confirms, at 18 picks
     * directly, and at 19 closes the prompt or leaves the screen.
     *
     * Per-key state read by index. A value above 0 counts as the key being active this frame, and
     * most actions accept either of two indices.
     *
     * Per-key counters indexed by key slot; every test here treats a value above zero as pressed
     * on this frame.
     *
     * Per-key state read with > 0 tests: entries 5/13 and 7/14 move the focus, 18, 15 and 6
     * confirm, and 19 leaves for screen 61.
     *
     * Indexed by key code; every screen here tests an entry with > 0 to mean pressed.
     */
    static byte[] keyStates;
    /**
     * Live key slots written by the key callbacks: 0 idle, positive is a held frame count (paint
     * stops counting at 126), negative is released but not yet seen by a paint.
     */
    private static byte[] rawKeys;
    /**
     * Maps each key slot to the code that screen 6 passes to DeviceCheck.isLoaded. Screens 4 and 5
     * build it with 20 entries, and it is set back to null once loading reports done.
     */
    private static byte[] promoKeyCodes;
    /**
     * Package-visible and false at the start, so classes in the same package can read and set it
     * directly.
     *
     * While true, run() skips the repaint and the 66 ms wait; pauseGame sets it and showNotify
     * clears it.
     */
    static boolean paused = false;
    private static long paintTime;
    private static boolean bufferReady = false;
    /**
     * Explicit zero start for the counter, matching the Java default.
     *
     * Reset to 0 when an interstitial screen is entered. That screen leaves once the value exceeds
     * 5.
     */
    private static int frameCounter = 0;
    /**
     * Explicitly 0, the same as the default value.
     *
     * Length of the last frame in milliseconds. updateState converts it into frameDelta at the
     * start of every frame.
     *
     * Milliseconds or ticks elapsed since the last frame; the result tally subtracts it from
     * the stage countdown on every call.
     */
    private static int frameTime = 0;
    /**
     * Explicitly 0L, like the other timing fields above it.
     *
     * Time of the previous paint; elapsedTime below sums the clamped gaps between paints.
     */
    private static long frameStart = 0L;
    /**
     * Explicitly 0L as well, which is also its default.
     */
    private static long elapsedTime = 0L;
    /**
     * Drives the whole loop: run() keeps going while it is 0 or more, and requestExit ends the
     * loop by setting it to -1. showNotify also reads it: 104, 105 and 56 reopen the pause menu,
     * below 46 restarts sound 0, and 108 or more stops it.
     *
     * Screen id that updateState switches on. Ids of 108 and above are the race screens, where the
     * pause check at the top of updateState applies. An id with no case, such as the -1 set by
     * screen 0, makes a frame do nothing.
     */
    private static int activeScreen;
    /**
     * previousScreen, pendingScreen and returnState all start at -1 in the constructor.
     *
     * Screen that was current before the last setScreen call.
     */
    private static int previousScreen;
    /**
     * Screen id queued by gotoScreen for applyPendingScreen.
     */
    private static int pendingScreen;
    /**
     * Screen to return to from the pause menu. It is saved just before screen 46 is entered, and
     * screen 45 goes back to it.
     */
    private static int returnState;
    /**
     * A byte, so it can only hold values from -128 to 127; an int assigned to it needs an explicit
     * cast, which keeps only the low 8 bits.
     *
     * Per-screen sub-step counter. Screens 1, 12, 42 and 44 use it to spread their work over
     * successive frames.
     *
     * 0 while browsing the menu, 1 while the confirm prompt for an unowned slot is shown.
     */
    private static byte screenPhase;
    /**
     * screenChanged is set by setScreen and copied into firstEntry at the end of paint; forceRedraw
     * is likewise copied into justResumed at the start of paint.
     *
     * When set, drawGauge repaints the gauge frame and labels and skips its small-change early
     * exit.
     *
     * Requests a full repaint of the current screen's background. Each screen clears it after
     * doing that paint, and the race frame sets it while running so the next screen starts with a
     * full paint.
     */
    private static boolean redrawBackground;
    private static boolean forceRedraw;
    /**
     * While set, frameDelta is fixed at 273 instead of being measured, and the race screens and
     * screen 45 send the player to the pause menu.
     */
    private static boolean justResumed;
    /**
     * True on the first frame after a screen change. Screens use it to reset their cursor, play an
     * entry sound or restart their sub-steps.
     *
     * Set on the first call after a screen change, so one-time setup runs before the per-frame
     * code.
     *
     * When set, the update methods run their one-time screen setup before the normal per-frame
     * logic.
     *
     * True on a screen's first update, so each handler runs its one-time setup and initial draw.
     *
     * Each menu runs its one-time setup block while this is true.
     */
    private static boolean firstEntry;
    private static boolean screenChanged;
    private static boolean showPauseMenu;
    /**
     * Package-visible int, so code elsewhere in the package can read it.
     *
     * Length of the current frame in 4.12 fixed point, with 4096 standing for one second. Every
     * race timer counts down or up by it, so the thresholds below can be read as seconds by
     * dividing by 4096.
     *
     * Subtracted from textScrollDelay every frame while the dialog is in action mode 4.
     */
    static int frameDelta;
    private static Graphics savedGraphics;
    private static int menuIndex;
    /**
     * Used two ways. On screen 2 it sums frameDelta units. From then on it holds a wall-clock
     * deadline in milliseconds, which screen 54 compares with System.currentTimeMillis.
     */
    private static long splashTime;
    private static Image logoImage;
    /**
     * A same-package Sprite reference named splashSprite; it is null until assigned.
     */
    private static Sprite splashSprite;
    private static byte[] footerBytes;
    /**
     * Menu cursor state shared by many screens. indices[0] carries the selection that opened a
     * dialog and chooses its title on screens 47 and 48. indices[1] is the highlighted row.
     *
     * Index 0 holds the highlighted menu entry and index 1 the entry highlighted on the
     * previous frame.
     *
     * [0] current entry, [1] previously drawn entry
     */
    private static int[] indices;
    private static boolean isActive;
    /**
     * flags[1] asks for a repaint of the menu rows only. Screens set it when the cursor moves or a
     * value toggles, and clear it once the rows are drawn.
     *
     * Index 0 is written by update when the prompt's highlight is reset or forced.
     *
     * [0] means the highlighted entry must be redrawn; [1] additionally clears the strip behind
     * the new highlight before drawing.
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
    private static int currentPage;
    /**
     * Three values taken from raceTable fields 6 to 8 for a normal race. In career mode only
     * element 0 is written, with 120.
     */
    private static int[] carPosition;
    /**
     * Set once the player's race has ended. It then stays true until screen 47 clears it on a
     * restart or exit.
     */
    static boolean roundOver;
    static int[] statValues;
    private static String currentLine;
    private static String versionString;
    private static String statusText;
    /**
     * Index into currentLine where the next credits row starts; set past the end to force the next
     * string to load.
     */
    private static int lineCharIndex;
    /**
     * Index of the string shown by the credits roll. It runs from 144 upward, jumps from 268 to
     * 277, and restarts after passing 388.
     */
    private static int creditStringId;
    /**
     * Scroll position inside the 154 pixel credits buffer (11 rows of 14); -1 before the first
     * frame.
     */
    private static int lastScroll;
    /**
     * Remaining pixels the credits logo still occupies. While above zero, no text rows are drawn,
     * and it shrinks by scrollSpeed each frame.
     */
    private static int pendingLogoHeight;
    private static boolean isQuickRace;
    /**
     * Three levels of arrays; each inner level is null until allocated, so the outer array alone
     * does not make glyphData[i][j] usable.
     */
    private static byte[][][] glyphData;
    /**
     * Indexed [track][sub-index][field]. Screen 41 reads fields 5 to 9: field 5 goes to hitPointScale,
     * fields 6 to 8 go to carPosition, and field 9 is the fallback value for raceLaps.
     */
    private static int[][][] raceTable;
    private static int[] levelValues;
    private static boolean metricUnits;
    static boolean musicEnabled;
    static boolean sfxEnabled;
    static int comboCount3;
    /**
     * Target value that curSpeed, focusIndex and powerLevel are pulled toward on every race frame.
     * The countdown sets it to 4096.
     */
    private static int baseSpeed;
    private static long animationTimer;
    private static int curSpeed;
    private static int maxSpeed;
    private static int powerLevel;
    private static int lastPosition;
    private static int rpmNeedle;
    private static int drawnNeedle;
    private static boolean gameActive;
    /**
     * Package-visible array of same-package Sprite objects; it is null until allocated, and after
     * that each element is null until assigned.
     */
    static Sprite[] sprites;
    /**
     * Shared with Sprite.sharedBuffer; cacheScaledSprite reads rendered frame pixels from it.
     */
    private static int[] pixelBuffer;
    /**
     * Per cache id, pairs of scaled left/top offsets, one pair per scale step; scaledImages holds
     * the matching images.
     */
    private static byte[][] scaledOffsets;
    private static Image[][] scaledImages;
    private static Image bannerImage;
    private static Graphics bannerGraphics;
    private static int[] hudValues;
    private static int boostTimer;
    private static int nitroTimer;
    /**
     * Countdown for screen 112 in frameDelta units. Screen 109 sets it to 819, about 0.2 s.
     */
    static int crashTimer;
    private static Sprite[] fonts;
    static Sprite roadSprite;
    private static int brakeTimer;
    private static boolean braking;
    private static short[] charMap;
    private static short[][] fontMetrics;
    /**
     * Current loading stage; runStage advances it by one at the end of each call unless a stage
     * undoes that with stage--.
     */
    private static int stage;
    private static String loadingHint;
    /**
     * Scratch counter shared by stages 4 to 6, 12 and 13, and 17 and 18; each group resets it
     * before the next group uses it.
     */
    private static int index;
    static int cameraHeight;
    private static int viewDistance;
    private static int cameraLag;
    private static int cameraCurve;
    private static int cameraAngle;
    private static int segmentIndex;
    private static int cameraProgress;
    private static int cameraX;
    private static int cameraShift;
    private static int smoothedDrift;
    static int curveBase;
    static int slopeBase;
    /**
     * Time left, in frameDelta units, over which viewDistance, cameraHeight and viewOffset ease
     * back to their per-gear targets. 6144, which is 1.5 s, means none of the gap has closed yet.
     */
    static int gearEaseTime;
    static int horizonLine;
    /**
     * Seven values from the track header: two image ids, three road texture ids, a depth scale and
     * the two fog-edge widths; set to null in stage 7, so later stages must not read it.
     */
    private static int[] trackHeader;
    private static int[] texturePixels;
    private static Image[] roadTextures;
    private static Image backgroundImage;
    private static Sprite horizonSprite;
    private static int skyScrollX;
    private static int skyBaseTop;
    private static int skyTop;
    private static int horizonScrollX;
    private static int horizonBaseTop;
    private static int horizonTop;
    private static int parallaxFar;
    private static int parallaxNear;
    private static int viewOffset;
    private static int skyColor;
    private static int groundFogColor;
    private static int fogColor;
    private static int panelColor;
    private static int fogStart;
    private static Image[][] roadLines;
    private static int groundColorEven;
    private static int groundColorOdd;
    static int halfRoadWidth;
    static int keyHoldTime;
    private static int leftLineColor;
    private static int speedLineColor;
    private static int bottomBandColor;
    private static int tintColor;
    /**
     * A byte, limited to -128 through 127, and visible to the package.
     *
     * Number of lanes across the road: road widths are divided by it, and lane trims that sum to it
     * or more collapse the road. It must be nonzero whenever a segment has a trim.
     */
    static byte laneCount;
    /**
     * Per road line width divided by laneCount, so entry i is the lane width for line i; entries
     * for missing lines stay 0.
     */
    private static short[] lineLaneWidths;
    static int laneWidth;
    static int laneOffset;
    static int openLanes;
    /**
     * Bit i set means lane i is open; openLanes counts the set bits below laneCount.
     */
    static int laneMask;
    /**
     * Segment count: every segment index wraps to 0 when it reaches this value.
     */
    static int segmentCount;
    /**
     * Per-segment heading change, added to the running heading after each step into the next
     * segment.
     */
    static int[] segmentCurves;
    /**
     * Per-segment pitch angle; cameraAngle is subtracted from it to get the angle used for
     * projection.
     */
    static int[] segmentSlopes;
    static byte[] laneTrims;
    /**
     * Holds -1 when the track stores 255 for this field.
     */
    private static int markerIndex;
    static int opponentCount;
    static boolean raceReady;
    static int trackLength;
    private static int hitPointScale;
    private static int shapeCount;
    private static byte[] shapePartCounts;
    private static short[][][] shapeParts;
    static short[][] shapeOutlines;
    private static int wallTypeCount;
    private static int[] wallOffsets;
    private static int[][] wallColors;
    private static byte[] wallSides;
    /**
     * Per object: null when either stored byte was 255, else {set, index}; stage 3 reads index 1
     * to find triggers.
     */
    static short[][] objectFrames;
    /**
     * Per object: null when either stored byte was 255, else {set, index, counter}; the counter
     * starts at 0.
     */
    static short[][] objectAnims;
    static int[] objectX;
    static int[] objectY;
    private static int checkpointCount;
    static int[] checkpointStates;
    private static int[] checkpointSegments;
    private static int[] checkpointIds;
    private static int triggerCount;
    static int[] triggerStates;
    private static int[] triggerSegments;
    private static int[] triggerIds;
    private static int decorCount;
    static byte[] decorObjects;
    static short[] decorValues;
    /**
     * Per-segment object code. The top four bits pick the kind (8192 or 12288), bit 11 mirrors the
     * object to the other side, and the low 11 bits index the shape tables.
     *
     * Per-segment codes. Screen 112 keeps advancing the player while the top four bits of the
     * current segment's code equal 0x8000.
     */
    static short[] segmentCodes;
    /**
     * Per-segment flags. The top two bits pick the wall class (64, 128 or 192). Bit 5 ends a wall
     * run, bit 4 adds pillars, and the low bits give edges or a wall type.
     */
    static byte[] wallFlags;
    /**
     * Segment index of each projected row; rows 0 to 5 are filled by the projection loop.
     *
     * viewSegments[0] is the segment insertSprite treats as distance 0; other segments count
     * forward from it, modulo trackLength.
     */
    private static int[] viewSegments;
    /**
     * Camera-relative X of each row's boundary; slot 6 is filled only when the far end is visible.
     */
    static int[] rowWorldX;
    /**
     * Camera-relative depth of each row's boundary, used for the fog weight and for marker
     * projection.
     */
    static int[] rowWorldZ;
    /**
     * Camera-relative height of each row's boundary.
     */
    static int[] rowWorldY;
    static int[] rowStepX;
    static int[] rowStepZ;
    static int[] rowStepY;
    /**
     * Projection scale of each row in 12-bit fixed point. It is 0 for a row that was not projected,
     * and the command shapes test for that before using a row.
     */
    private static int[] rowScale;
    /**
     * Per-row clip rectangle, saved by the surface pass and narrowed by its walls. The object pass
     * clips each row to it, so nearer walls hide farther objects.
     */
    private static int[] clipBottom;
    private static int[] clipLeft;
    private static int[] clipWidth;
    /**
     * Number of front cars queued for each row; reset to 0 for rows 0 to 5 at the start of
     * projection.
     *
     * rowFrontCount[n] counts the cars currently stored in rowFrontCars[n].
     */
    private static short[] rowFrontCount;
    /**
     * Two levels of Car arrays; the outer array and each row must be allocated before an element
     * can be stored.
     */
    private static Car[][] rowFrontCars;
    /**
     * Number of back cars queued for each row; reset alongside rowFrontCount.
     *
     * rowBackCount[n] counts the entries in rowBackCars[n], which receives only type 0 and type 4
     * cars.
     */
    private static short[] rowBackCount;
    private static Car[][] rowBackCars;
    /**
     * Topmost screen line already covered by ground. It starts at 160 and moves up as rows are
     * drawn; the sky and horizon stop at it.
     */
    private static int groundTop;
    /**
     * Screen X of the left road edge for each projected row.
     */
    private static int[] rowScreenX;
    /**
     * Screen Y of each row's boundary, rounded up to an even line because strips are drawn two
     * lines at a time.
     */
    private static int[] rowScreenY;
    /**
     * Screen width of the road per row. A value of 0 marks a row that is not visible, and the
     * surface pass needs both a row and the next one to be nonzero.
     */
    private static int[] rowScreenWidth;
    private static int boxOffset;
    private static int boxFrontShade;
    private static int boxLeftShade;
    private static int boxRightShade;
    private static int boxShapeCount;
    private static int[] palette;
    private static short[] boxWidths;
    private static short[] boxHeights;
    private static int roofSideEven;
    private static int roofTopEven;
    private static int roofSideOdd;
    private static int roofTopOdd;
    private static int roofPillarColor;
    private static int pillarWidth;
    private static int beamHeight;
    private static int roofHeight;
    private static int wallColorEven;
    private static int wallColorOdd;
    /**
     * Per-gear target tables indexed by playerSprite.gearIndex. The camera easing in screen 108
     * draws toward these values.
     */
    private static int[] gearViewDistances;
    private static int[] gearCameraHeights;
    private static int[] gearViewOffsets;
    private static int playerSpriteId;
    private static int overlaySpriteId;
    static Car playerSprite;
    static Car aiCar;
    static boolean isFocused;
    static int cameraLimit;
    static Car bossSprite;
    static Car[] trafficCars;
    static int racePosition;
    private static int carRank;
    private static int phaseTimer;
    /**
     * Step counter of the pre-race sequence on screen 111. Steps 5 to 8 each wait for phaseTimer
     * to pass 7372 and for sound channel 0 to go idle.
     */
    private static int startStep;
    private static int gridX;
    /**
     * Set to 10000, about 2.4 s, when the race starts. While it is non-negative, screen 108
     * restarts musicTrack whenever channel 0 is idle.
     */
    private static int musicLoopTimer;
    static boolean crashPauseRequested;
    private static int crashPauseTimer;
    /**
     * Used as the race length in the units of playerSprite.rank. lapDurations gets raceLaps
     * entries, and the round ends when rank exceeds this value.
     */
    static int raceLaps;
    /**
     * Ten speed lines: entry [0] is an angle on the 2048-step circle, and entry [1] lengthens the
     * line.
     */
    private static int[][] speedLines;
    private static int cheatKeyIndex;
    private static int missionGoal;
    private static boolean cheatEnabled;
    static int loopFrames;
    static boolean inLongCurve;
    private static boolean soundEnabled;
    private static String descText;
    private static int descWidth;
    private static int descMargin;
    private static int descOffsetX;
    private static boolean saveOnExit;
    /**
     * Per-slot option index; the menu page keys wrap it between 0 and optionCount - 1.
     */
    private static int[] colorChoices;
    private static int[] charCodeTable;
    /**
     * Marks which of the 44 sprite slots stage 13 should load; filled by stages 10 to 12 and
     * dropped in stage 23.
     */
    private static boolean[] enabledFlags;
    static int lastOpponent;
    static int[] opponentColors;
    /**
     * Final, so after class initialization the reference cannot point to another array, yet its
     * elements can still be written.
     */
    private static final int[] soundIds;
    private static int fontSize2;
    private static int explosionDuration;
    private static int explosionTimer;
    private static int shakeX;
    private static int shakeY;
    private static int shakeSign;
    private static int shakeLevel;
    /**
     * Absolute translation now applied to graphics. moveOrigin subtracts it to turn a relative
     * translate into an absolute move.
     */
    private static int drawOriginX;
    private static int originY;
    private static int effectId;
    private static int effectTimer;
    private static int effectFrame;
    private static int shownGaugeValue;
    private static boolean panelDrawn;
    /**
     * Public and static, so any class can read or change the mode without holding an instance.
     *
     * Bit set that selects widgets in drawHud: 0x1 class and time, 0x8 gauge, 0x10 score, 0x100
     * distance, 0x200 lap counter, 0x1000 speed readout, 0x2000 effect, 0x4000 an alternate score
     * and speed layout. Bit 2048 is set by initHud and by every full redraw.
     *
     * Bit mask: updateRace sets bit 1 when the race position changes. updateHud reads 8 for the
     * boost bar, 0x10 for the score ticker and banking of points, 0x800 for bonus messages and
     * 0x1000 for the rev needle.
     */
    public static int displayFlags;
    private static int lastSegment;
    private static int countdown;
    private static int hudOffset;
    /**
     * 0 and 1 draw only the panel and force full redraws, 2 draws normally; changed through
     * setGameState so the countdown fields are reset with it.
     *
     * In updateHud, 1 is the start countdown and 2 is racing; any other value does nothing.
     */
    private static int gameState;
    private static boolean maxRevAwarded;
    private static int bestPosition;
    private static long maxRevTime;
    private static int lastBonusSegment;
    private static int bonusStreak;
    private static int bonusSegmentCount;
    private static int lastSideSegment;
    private static int sideStreak;
    private static int speedLimit;
    /**
     * -1 means no message is active, so postMessage accepts any priority.
     */
    private static int messagePriority;
    private static int messageTimer;
    private static int pendingPoints;
    private static int messageAge;
    private static int messageType;
    static boolean skipMessageCheck;
    private static int stepSmall;
    private static int stepMedium;
    private static int stepLarge;
    private static int stepMax;
    private static int boostBar;
    private static int shakeTimer;
    private static int barWidth;
    private static int boostBarMark;
    private static int healthBarWidth;
    private static int manaBarWidth;
    static boolean nitroActive;
    private static String bannerText;
    private static int bannerDuration;
    private static int bannerElapsed;
    private static int currentScore;
    private static int score;
    private static int scoreStep;
    private static int lastScore;
    private static int[] digitFrames;
    private static Marker cursorMarker;
    private static int rowCount;
    private static int raceTimeLimit;
    private static int[] rankThresholds;
    private static int[] menuLabels;
    private static boolean hasSupportLink;
    private static int greenMarkSegment;
    private static int redMarkSegment;
    /**
     * When this equals 7, bestLapTime doesn't count time on the first segment.
     */
    private static int raceMode;
    private static int gaugeDirty;
    static int lastCarY;
    static int lastCarZ;
    private static boolean bossActive;
    static boolean boostReady;
    static boolean enemyActive;
    static boolean shieldActive;
    private static int trackId;
    private static int musicTrack;
    private static int introDismissed;
    private static int slideX;
    /**
     * Total race time in frameDelta units while the round is live. Screen 108 compares it with the
     * rankThresholds thresholds and with raceTimeLimit.
     */
    private static int raceTime;
    /**
     * Time spent on each segment, indexed by playerSprite.rank - 1. It is sized raceLaps on
     * screens 41 and 111.
     */
    private static int[] lapDurations;
    /**
     * Shortest finished segment time. It adds up time while rank is 1 and is lowered to each later
     * segment's time when that segment is shorter.
     */
    private static int bestLapTime;
    private static int carsPassed;
    /**
     * Final and package-visible: the reference is fixed after class initialization, but other
     * classes in the package can still change its elements.
     *
     * Screen 108 scans this array for its first non-negative entry and uses the last entry when
     * none is found.
     */
    static final int[] rewardAmounts;
    private static int bannerKind;
    private static int bannerTimer;
    private static int bannerFrame;
    private static int[][] popupData;
    private static int[] tallyDurations;
    /**
     * Current tally stage of the result screen, which is also the index into tallyDurations.
     */
    private static int tallyStage;
    /**
     * Time left in the current tally stage; when it reaches zero or below, the next stage starts.
     */
    private static int tallyTimeLeft;
    private static int currentRound;
    /**
     * Total currently shown on the result bar, animated from barStart toward barTo.
     */
    private static int barShown;
    private static int barTo;
    private static int barStart;
    private static int roundBonusBase;
    private static int timeBonus;
    static int overtakeBonus;
    static int bonusB;
    private static int bonusExtra;
    static int bonusC;
    static int bonusD;
    private static int penaltyTimer;
    static int relD;
    private static int[] roundBonuses;
    private static int[][] levelTimeTable;
    private static int[] bonusMoney;
    private static boolean forceBackdrop;
    /**
     * Map menu cursor kept across visits; it is saved on confirm and reset to 0 when backing out.
     */
    private static int lastSelected;
    private static String aboutText;
    private static String helpText;
    private static String platformName;
    /**
     * Public static flag that any class can read or set; it starts as false.
     */
    public static boolean isSlotDebug;
    private static int gameOverTimer;
    private static long messageTime;
    private static int[] cheatKeys;
    /**
     * The map and slot cursor loops skip any entry whose sign bit is set, so at least one
     * reachable entry must have it clear or those loops never end.
     */
    private static int[] menuItems;
    private static int scrollStart;
    /**
     * Chooses the dialog's starting option: 1 when above 1 (outside mode 4), 0 when exactly 1.
     */
    private static int menuItemCount;
    private static int visibleRows;
    private static String[] labelCache;
    /**
     * Public like nitroActive and false until some code sets it.
     */
    public static boolean isCareer;
    private static boolean hasBonus;
    private static boolean finalStage;
    /**
     * Screen to switch to at the end of the map-select frame; -1 means stay.
     *
     * -1 means stay on this screen; update sets a screen id and switches to it at the end of input
     * handling.
     *
     * Screen to switch to at the end of updateShop, where -1 means stay on the current
     * screen.
     *
     * -1 means stay on this screen; a menu sets it while reading keys and applies it with a single
     * setScreen call afterwards.
     */
    private static int nextScreen;
    /**
     * -1 hides the left hint, -2 draws a triangle, 5 draws the hint frame further right with a
     * transform, any other value draws it at the left.
     */
    private static int leftButtonHint;
    private static int rightButtonHint;
    private static boolean hintBarFilled;
    private static int rightHintFrame;
    private static int leftHintFrame;
    /**
     * Seventeen image slots, allocated again each time screen 1 runs.
     */
    private static Image[] previewImages;
    /**
     * Set to request a full redraw of the current page on the next update.
     *
     * Set by any input that changes what is shown. The draw blocks run only when it is set, and
     * then clear it.
     */
    private static boolean needsRedraw;
    private static int scoreFrames;
    static int defaultFlags;
    private static String titleText;
    static boolean raceWon;
    /**
     * Start offsets of the five-int rows in carRecords. Within a row, +0 is the title text id,
     * +1 the slot id and +2 the sprite index.
     */
    private static int[] carRowOffsets;
    private static int pendingAction;
    /**
     * 0 on entry; the next update advances it to 1, and keys are only handled while it is 1.
     */
    private static int pageMode;
    private static int pageTimer;
    private static int raceCar;
    private static int savedCar;
    private static int savedCarColor;
    private static int[] itemThresholds;
    private static int slotWaitM;
    /**
     * Set to 50000 when a new game starts.
     */
    private static int cash;
    private static int maxLevels;
    /**
     * Built in pairs: a pattern row, then that row times 11 (0 when the row is outside 0..5).
     */
    private static int[] slotDeltas;
    private static int[] carRecords;
    /**
     * Final reference, so its length is fixed once assigned, though each entry stays writable.
     *
     * Per-cursor offset added to menuPage to pick the neighbouring row whose sprite is drawn
     * behind the current one.
     */
    private static final int[] pageOffsets;
    private static int[] upgradeSlots;
    private static String[] upgradeLabels;
    /**
     * Holds 72 entries, which makes nine records; it is package-visible and not final, so code
     * outside this class can read or change them.
     *
     * Eight ints per cursor position, addressed from menuPage << 3, holding the numbers shown in
     * the info panels.
     */
    static int[] carStats;
    private static int[] statLimits;
    private static int pageDelay;
    private static Sprite hoverSprite;
    private static boolean rebuildSubmenu;
    private static int rowCursor;
    private static int[] menuRows;
    /**
     * A final array reference; its entries can still change.
     */
    private static final int[] optionRows;
    /**
     * Also a final reference whose entries stay writable; it is separate from optionRows.
     */
    private static final int[] optionRowsShort;
    private static int scrollSpeed;
    private static int[] helpTextIds;
    /**
     * Rows of five ints: name string id, image index into previewImages, an unused slot, footer string id,
     * and the level id used for unlock checks.
     */
    private static int[] mapLevels;
    /**
     * Arrow states read by updatePages: 0 off, 1 just pressed, 2 idle. The arrows only animate
     * when slots 0 and 1 are both 2.
     */
    private static int[] arrowStates;
    private static long arrowPressTime;
    /**
     * Slot in arrowStates currently shown as pressed, or -1.
     */
    private static int pressedArrow;
    private static int menuPage;
    /**
     * Number of pages; updatePages wraps menuPage within 0..pageCount-1.
     */
    private static int pageCount;
    /**
     * Signed step for the arrow animation: 1 while shrinking the offset, -1 after it bounces.
     */
    private static int arrowStep;
    /**
     * Fixed-point offset by which each selection arrow is moved outward. It bounces between
     * toFixed(2) and toFixed(12).
     */
    private static int arrowOffset;
    /**
     * Direction of the arrow animation; true while the offset is decreasing.
     */
    private static boolean arrowShrinking;
    private static Sprite arrowSprite;
    private static String footerText;
    private static int[][] carColors;
    private static int[] raceOrderEasy;
    private static int[] raceOrderMedium;
    private static int[] raceOrderHard;
    private static int rememberedCar;
    private static boolean confirmPending;
    private static int[] directionIcons;
    private static int[] directionPairs;
    /**
     * A final int that must be given exactly one value during class initialization and can never
     * be written after that.
     */
    private static final int halfSecond;
    private static int[] tempValues;
    /**
     * A StringBuffer, whose methods are synchronized, so calls on it from different threads do not
     * interleave inside a single append or insert.
     *
     * Shared scratch buffer; the code reads it right after formatNumber and formatTime, and
     * substitutes the text into its own strings.
     *
     * Reused by formatTime for the "MM:SS" text so no new buffer is made per call.
     *
     * Shared output buffer: formatNumber, formatPrefixed and formatTagged leave their result here,
     * and formatCost and drawItemText read it right after.
     */
    private static StringBuffer textBuffer;
    private static int carPalette;
    private static int optionCount;
    /**
     * Final reference; as with the other final arrays, its entries are not protected from writes.
     *
     * Option list handed to setSubmenuItems by the new-game menu and the exit dialog.
     */
    private static final int[] confirmOptions;
    /**
     * Confirm dialog targets: confirmScreen is used when the lower entry is accepted, cancelScreen
     * for every other selection.
     */
    private static int confirmScreen;
    /**
     * Screens 68, 93 and 65 are returned to directly on leaving the selection screen. Any other
     * value sends the player to 18 instead.
     */
    private static int cancelScreen;
    private static String confirmText;
    /**
     * 0 highlights the upper dialog entry at y 85 and 1 the lower entry at y 105; only 1 leads to
     * confirmScreen.
     */
    private static int choiceIndex;
    /**
     * Edge latch so that holding an arrow key toggles the dialog choice only once.
     */
    private static boolean keyReleased;
    private static int[] platformIds;
    private static int introStage;
    /**
     * Bitmask with bit id set for every unlocked platform id.
     */
    private static int unlockedLevels;
    private static int[] extraIds;
    /**
     * Bitmask of earned trophies, bits 0 to 8; newRewards holds the bits still waiting for the
     * popup.
     */
    private static int earnedRewards;
    private static int newRewards;
    private static int[] counters;
    /**
     * Three thresholds per question and three questions per track. A threshold is read at
     * currentPage * 9 + focusIndex * 3 + k for k from 0 to 2.
     *
     * Three entries per (mode, slot) pair, stored at mode*9 + slot*3; see insertSorted.
     */
    private static int[] limitTable;
    /**
     * One best value per mode and car index, stored at mode*3 + carIdx; 0 marks an empty record.
     */
    private static int[] bestRecords;
    /**
     * Public static int that any class can read or overwrite.
     */
    public static int elapsedTicks;
    static int offsetX;
    static int offsetY;
    private static boolean bonusAwarded2;
    private static boolean dragging;
    private static int trophyCursor;
    private static int trophyScroll;
    private static boolean showInfo;
    /**
     * Flat records of five ints: the id at offset 0, a value at +1, a limit at +3 and a bonus at
     * +4.
     *
     * Entries of 5 ints: [0] trophy index, [2] description string id
     */
    private static int[] rewardTable;
    private static int rewardsEarnedNow;
    private static int enterIndex;
    /**
     * Spent when an item's currency is 1. For currency 0 purchases, each unit also offsets 50000
     * of a cash shortfall in the affordability check.
     */
    private static int gems;
    private static int attemptCount;
    /**
     * When set, backing out of the credits goes to screen 18 once instead of 75.
     */
    private static boolean altReturn;
    private static boolean trackCompleted;
    private static int messageCount;
    private static String[] textArgs;
    private static boolean escapeNext;
    private static boolean costFirst;
    private static String dialogMessage;
    private static String[] placeholders;
    /**
     * Vertical position of the dialog text in action mode 4. It moves by textScrollStep each frame and
     * is pinned at 20 or 118.
     */
    private static int textScrollY;
    /**
     * Countdown before manual scrolling in mode 4. Any scroll key sets it to -1 at once.
     */
    private static int textScrollDelay;
    /**
     * Scroll step in mode 4, ranging from -2 to 2. Reversing direction first drops it to 0.
     */
    private static int textScrollStep;
    private static boolean cheatsAllowed;
    /**
     * Raised by 5 for item 395 and by 1 for item 396.
     */
    private static int boostCharges;
    private static boolean doubleBoost;
    /**
     * Set when cash alone cannot pay for the focused item but gems at 50000 each cover the
     * shortfall.
     */
    private static boolean gemsCoverCost;
    /**
     * Set when the focused item cannot be afforded at all.
     */
    private static boolean cannotAfford;
    /**
     * True when gridStates marks the focused item as already held, in which case no affordability
     * check runs.
     */
    private static boolean alreadyOwned;
    /**
     * Number of tabs drawn and cycled through. It is set to 1 on entry.
     */
    private static int tabCount;
    /**
     * Active tab. It indexes the first dimension of every per-tab table below.
     */
    private static int currentTab;
    /**
     * Focused item in the active tab, where -1 means focus is on the tab bar.
     */
    private static int currentItem;
    /**
     * Jagged int arrays like this are null at the top level until allocated, and each row must be
     * allocated before its values can be written.
     *
     * Supplies only the grid dimensions used when gridStates is restored.
     *
     * Item ids per tab. Each row's length is that tab's item count and bounds every cursor move.
     */
    private static int[][] tabItems;
    private static int[][] offerTexts;
    private static int[][] itemIcons;
    /**
     * Icon frame for each tab's button in the tab bar.
     */
    private static int[] tabIcons;
    /**
     * Two levels of byte arrays, null until allocated, with each row able to have its own length.
     *
     * Per-item state, where 1 marks an owned item. Owned items show "-" instead of a price.
     */
    private static byte[][] gridStates;
    private static int[][] offerMultipliers;
    /**
     * Two entries per item: the price at 2*item and the currency code at 2*item+1.
     */
    private static int[][] prices;
    /**
     * First visible index in the two-row list view.
     */
    private static int listTop;
    /**
     * Number of items hidden after the visible window. The list loop draws up to length minus this
     * value.
     */
    private static int hiddenBelow;
    /**
     * Item focused before this frame's input, compared with currentItem to tell which way the list
     * should scroll.
     */
    private static int previousItem;
    /**
     * Dialog behaviour. 0 shows information, 1 confirms a purchase, 2 returns to screen 69, 4
     * scrolls text, and 5 is set for the special item ids.
     */
    private static int actionMode;
    /**
     * Written by getPrice. 1 bills gems, 0 bills cash, and -1 hides the price.
     */
    private static int currency;
    /**
     * Page restored on entering the map select if it is still unlocked; -1 means none.
     */
    private static int savedPage;
    /**
     * Final, so the array it points to is fixed after class initialization, while the values
     * inside it are not.
     *
     * Slot ids passed to revealSlot when item 390 is bought.
     */
    private static final int[] groupOrder;
    private static String pendingName;
    private static int groupIndex;
    /**
     * A two-level int table; it starts null and each row can have its own length once allocated.
     *
     * One row per map node; column 0 is the node kind used by the confirm switch and by sprite 35,
     * column iconColumn is a sprite 34 frame, and column labelColumn is the label text id.
     */
    private static int[][] gameEvents;
    private static int eventCount;
    /**
     * Cursor of the slot menu, an index into the pairs of LevelData.slots.
     */
    private static int slotCursor;
    private static int labelColumn;
    private static int iconColumn;
    private static int levelCount;
    /**
     * Current category, clamped to 0..5 by the category menu without wrapping.
     */
    private static int categoryIndex;
    /**
     * Column inside the current category, kept in 0 to colCount - 1 by the detail menu and reset
     * to 0 on entry from the category menu.
     */
    private static int categoryColumn;
    private static int colCount;
    private static int blinkPhase;
    /**
     * Its rows, like those of optionTextIds below, are allocated on their own, so one row can be a
     * different length from another.
     */
    private static int[][] itemInfo;
    /**
     * Rows indexed by option id; field 0 is a text id and field 1 is a frame of sprite 34.
     */
    private static int[][] optionTextIds;
    private static int bonusIndex;
    private static int focusIndex;
    private static int mapX;
    /**
     * Bit n is set once revealSlot has first run for row n; bits are only ever added, never
     * cleared, in the shown code.
     */
    private static int revealedMask;
    /**
     * Bit mask over cell index categoryIndex * colCount + column; a cell set here but clear in
     * blockedMask makes kind-1 map nodes blink.
     */
    private static int markedMask;
    /**
     * Same cell indexing as markedMask; a bit is set when an open cell is confirmed in the detail
     * menu, which stops it counting as new.
     */
    private static int blockedMask;
    private static int solvedMask;
    private static int wonCategoryMask;
    /**
     * Bit page * 3 + slot is set by markAnswered, and a clear bit means isUnanswered returns true.
     */
    private static int answeredMask;
    /**
     * Bit currentPage*3 + focusIndex is set when that stage has been won in career mode.
     */
    private static int cellDoneMask;
    /**
     * Bit page * 3 + slot is set when that entry is confirmed in updateChallengeList, so a clear bit is
     * what isSlotUnused reports.
     */
    private static int confirmedMask;
    private static int openSlots;
    /**
     * Bit n set means page n lets the option keys cycle colorChoices.
     */
    private static int availableMask;
    private static int promptedCarMask;
    /**
     * Set after a completed purchase or when dialog option 1 is chosen.
     */
    private static boolean hasProgress;
    private static boolean finalCellOpened;
    private static boolean nextCategoryOpened;
    private static boolean hasRetry;
    private static boolean nextEntryOpened;
    /**
     * Credits started automatically. Any selection key then leaves to screen 8, and the back key
     * only plays a sound.
     */
    private static boolean autoCredits;
    private static int nextLevel;
    private static int menuPhase;
    private static boolean slotAvailable;
    /**
     * A String reference that is null until assigned, separate from pendingName.
     */
    private static String currentMessage;

    /*
     * Runs the game's frame loop on a full-screen MIDP Canvas. run() draws into a 128×160 off-screen
     * image and asks for a repaint about every 66 ms while activeScreen is non-negative and paused is false.
     * When the loop ends it calls GloftFGT3.instance.destroyApp. hideNotify, showNotify and pauseGame
     * work with that loop through shared static flags (paused, wasHidden, needsRedraw, forceRedraw) and drive
     * sound channel 0 through GameUtils. Every field is static, so all instances share one set of game
     * state, and the static initializer fills the lookup tables the rest of the class reads.
     */

    /**
     * Fills the lookup tables and resets the flags once, when the class loads, before any
     * constructor runs; several values go through toSpeedUnits, msToTicks or GameUtils.toFixed
     * instead of being stored raw.
     */
    static
    {
        System.currentTimeMillis();
        savedGraphics = null;
        menuIndex = -1;
        carPosition = new int[3];
        metricUnits = true;
        speedLines = new int[10][2];
        cheatKeyIndex = 0;
        soundEnabled = true;
        saveOnExit = false;
        // Character codes in the order of the bitmap font glyphs
        charCodeTable = new int[]{48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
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
        enabledFlags = null;
        lastOpponent = 0;
        opponentColors = new int[5];
        // Seven entries; they are not in ascending order, so the order of the array itself carries
        // meaning.
        soundIds = new int[]{0, 8, 11, 13, 14, 15, 12};
        drawOriginX = 0;
        originY = 0;
        speedLimit = toSpeedUnits(200);
        stepSmall = GameUtils.toFixed(4);
        stepMedium = GameUtils.toFixed(8);
        stepLarge = GameUtils.toFixed(24);
        stepMax = GameUtils.toFixed(32);
        bannerText = null;
        scoreStep = GameUtils.toFixed(23);
        int[] screenIds = {23, 11, 12, 13, 14, 15, 16, 17};
        digitFrames = new int[]{10, 11, 12, 13, 14, 15, 16, 17, 18, 19};
        int[] iconOffsets = {-15, -20, 15, 16, -20, 5, -9, -24, 2, 10, -24, 2, -4, -24, 2, 5, -24, 2, 0, -24, 2, -13, -20, 5,
                14, -20, 15};
        int[][] neighbourLists = {{2, 5, 7, 8}, {3, 4}, {0, 6}, {5, 8}, {1, 2}, {0, 8}, {4, 5, 7, 8}, {0, 1, 2, 3, 6}};
        char[][] upperKeyChars = {{'.', ',', '-'}, {'A', 'B', 'C'}, {'D', 'E', 'F'}, {'G', 'H', 'I'}, {'J', 'K', 'L'},
                {'M', 'N', 'O'}, {'P', 'Q', 'R', 'S'}, {'T', 'U', 'V'}, {'W', 'X', 'Y', 'Z'}};
        // rowCount matches rankThresholds, which has three entries; greenMarkSegment starts at -1.
        rowCount = 3;
        rankThresholds = new int[]{0, 0, 0};
        menuLabels = new int[]{17, 18};
        greenMarkSegment = -1;
        int[] upperThresholds = {870, 900, 960};
        int[] lowerThresholds = {480, 540, 600};
        // Sixteen amounts in strictly ascending order, from 5 up to 50000, shared package-wide.
        rewardAmounts = new int[]{5, 10, 25, 50, 100, 250, 500, 1000, 2000, 3000, 5000, 10000, 15000, 20000, 30000, 50000};
        int[][] recordTimes = {{5399}, {5999}, {5899}, {4899}, {5499}, {5599}};
        popupData = new int[][]{{40}, {15}, {45}, {5}, {2}, {600}, {10}, {45}, {10}, {4}, {200}, {5}, {45}, {6}, {15}, {6},
                {200}, {30}, {5}, {45}, {20}, {8}, {200}, {45}};
        int[][] rivalryMatrix = {{0, 2, 2, 2, 0, 0}, {2, 0, 3, 3, 0, 0}, {2, 2, 0, 2, 0, 0}, {2, 3, 2, 0, 0, 0},
                {0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0}};
        tallyDurations = new int[]{500, 500, 1000, 1000, 1000, 500, 500, 750, 500, 500, 500};
        bonusExtra = 200;
        roundBonuses = new int[]{35000, 15000, 7000};
        levelTimeTable = new int[][]{{54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}, {54, 58, 62}};
        bonusMoney = new int[]{5000, 3000, 1000};
        forceBackdrop = false;
        gameOverTimer = 0;
        messageTime = 0L;
        // Six entries, the same count as the rows of levelTimeTable and the records in mapLevels and
        // itemInfo.
        cheatKeys = new int[]{4, 2, 4, 8, 10, 16};
        int[] trackModes = {0, 0, 0, 0, 3};
        int[] trackLengths = {0, 0, 0, 0, 2976};
        int[] trackColors = {2705603, 745514, 3415742, 2167994, 0};
        int[] trackAngles = {-753, -800, 1157, -300, 0};
        leftButtonHint = -1;
        rightButtonHint = -1;
        hintBarFilled = false;
        (new int[1])[0] = 13;
        int[] specialScreens = {8, 9};
        int[] specialModes = {3, 4};
        rightHintFrame = 0;
        leftHintFrame = 0;
        // Nine groups of three; the third value of each group is always 0 or 1.
        itemThresholds = new int[]{0, 0, 0, 100000, 350000, 0, 200000, 650000, 0, 300000, 15, 1, 450000, 25, 1, 500000, 1000000,
                0, 550000, 2000000, 0, 600000, 45, 1, 1000000, 70, 1};
        // Nine five-value records; the second field counts 0 to 8 and the third 15 to 23, so
        // record k has k in its second field (for example the record starting 87 has 2 and 17).
        carRecords = new int[]{86, 0, 15, 200000, 150000, 82, 1, 16, 900000, 700000, 87, 2, 17, 200000, 150000, 88, 3, 18,
                200000, 150000, 83, 4, 19, 80000, 60000, 89, 5, 20, 200000, 150000, 84, 6, 21, 100000, 100000, 90, 7,
                22, 250000, 150000, 85, 8, 23, 140000, 120000};
        // Nine offsets, used as read-only data.
        pageOffsets = new int[]{0, 3, -2, -3, 0, -5, 0, 0, -2};
        // Parallel to upgradeLabels: upgradeSlots[i] pairs with upgradeLabels[i], for example 6
        // with "TUNING".
        upgradeSlots = new int[]{2, 6, 7};
        upgradeLabels = new String[]{"SPD", "TUNING", "GEAR"};
        // Eight values per car
        carStats = new int[]{2004, 1350, 315, 8, 40, 7, 25, 8500, 1964, 1100, 258, 12, 58, 6, 22, 6800, 2007, 1250, 320, 8,
                36, 7, 24, 7300, 2006, 1225, 320, 8, 38, 7, 24, 7200, 1962, 880, 280, 12, 53, 6, 22, 6952, 2005, 1420,
                310, 8, 41, 7, 28, 7400, 1995, 1230, 325, 12, 38, 7, 24, 7462, 2011, 1380, 320, 8, 35, 7, 25, 7200,
                1996, 860, 376, 12, 29, 7, 26, 6962};
        statLimits = new int[]{400, 32, 8700};
        pageDelay = 800;
        rebuildSubmenu = false;
        // optionRowsShort is the same list without the last entry, 16.
        optionRows = new int[]{13, 14, 380, 18, 32, 16};
        optionRowsShort = new int[]{13, 14, 380, 18, 32};
        // Twenty consecutive ids from 123 to 142.
        helpTextIds = new int[]{123, 124, 125, 126, 127, 128, 129, 130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141,
                142};
        // Six five-value records; itemInfo below holds the first three fields of each record,
        // sorted by the first field, so record {60, 3, 2, 1, 2} here appears as {60, 3, 2} there,
        // and the two tables must be edited together.
        mapLevels = new int[]{64, 0, 0, 1, 0, 62, 1, 1, 1, 1, 60, 3, 2, 1, 2, 65, 5, 3, 1, 3, 61, 2, 4, 1, 4, 63, 4, 5, 1, 5};
        arrowPressTime = 0L;
        pressedArrow = -1;
        // Nine rows, one per record in carRecords and carStats, and rows have different lengths
        // (2, 3, 7 or 8 entries), so code indexing a row must stay within that row's own length.
        carColors = new int[][]{{16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376},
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
        rememberedCar = -1;
        confirmPending = false;
        directionIcons = new int[]{43, 40, 42, 41};
        directionPairs = new int[]{3, 45, 2, 40, 1, 42, 0, 41};
        // The half-second duration passes through msToTicks instead of being stored as 500.
        halfSecond = msToTicks(500);
        tempValues = null;
        textBuffer = new StringBuffer();
        int[] uiColors = {16711680, 12582912, 10687295, 7210536, 7210536, 16776960, 13948486, 13553358, 15197155, 4802375,
                12437181, 9419151, 16711680, 25344, 2179617};
        carPalette = 0;
        optionCount = 1;
        int[] stepSizes = {1, 4, 3};
        char[][] lowerKeyChars = {{'.', ',', '-'}, {'a', 'b', 'c'}, {'d', 'e', 'f'}, {'g', 'h', 'i'}, {'j', 'k', 'l'},
                {'m', 'n', 'o'}, {'p', 'q', 'r', 's'}, {'t', 'u', 'v'}, {'w', 'x', 'y', 'z'}};
        confirmOptions = new int[]{4, 3};
        // Maps index i to (i - 1) / 2 for i ≥ 1 and to -1 for index 0; for example, index 7 gives
        // 3 and index 13 gives 6.
        platformIds = new int[]{-1, 0, 0, 1, 1, 2, 2, 3, 3, 4, 4, 5, 5, 6};
        offsetX = 0;
        offsetY = 0;
        dragging = false;
        trophyCursor = 0;
        trophyScroll = 0;
        showInfo = false;
        // Nine five-value records whose first field counts 0 to 8; in every record the third field
        // is the second plus 12, for example 99 and 111, or 110 and 122.
        rewardTable = new int[]{0, 99, 111, 6, 7, 1, 101, 113, 4, 6, 2, 102, 114, 2, 7, 3, 103, 115, 8, 3, 4, 105, 117, 9, 3,
                5, 106, 118, 5, 6, 6, 107, 119, 3, 3, 7, 109, 121, 1, 7, 8, 110, 122, 10, 3};
        rewardsEarnedNow = 0;
        altReturn = false;
        trackCompleted = false;
        messageCount = 0;
        // Fixed capacity of 64 strings; messageCount starts at 0.
        textArgs = new String[64];
        costFirst = true;
        // Four layouts of the same two placeholders, currency after or before the price, each with
        // and without a space.
        placeholders = new String[]{"<PRICE><CURRENCY>", "<CURRENCY><PRICE>", "<PRICE> <CURRENCY>", "<CURRENCY> <PRICE>"};
        String[] supportFormats = {"<SUPPORT_NUMBER>", "<SUPPORT NUMBER>"};
        String[] callFormats = {"OR CALL: <SUPPORT_NUMBER>", "OR CALL: <SUPPORT NUMBER>"};
        textScrollY = 20;
        textScrollDelay = 8000;
        textScrollStep = 0;
        cheatsAllowed = true;
        // Rows have two, four and two entries; the constructor sizes gridStates from these row
        // lengths, so changing a row here changes the matching state row.
        tabItems = new int[][]{{396, 390}, {1500000, 30, 4000000, 70}, {414, 414}};
        offerTexts = new int[][]{{407, 403}, {413, 411, 413, 411}};
        itemIcons = new int[][]{{5, 3}, {20, 9, 21, 10}, {19, 19, 19, 19}};
        tabIcons = new int[]{2, 19, 19};
        offerMultipliers = new int[][]{{1, 1, 10, 1}, {0, -1, 0, -1, 0, -1, 0, -1}, {1, 1, 2, 1, 5, 1, 10, 1}};
        prices = new int[][]{{500000, 0, 1500000, 0}, {0, -1, 0, -1, 0, -1, 0, -1}, {1, 1, 2, 1, 5, 1, 10, 1}};
        listTop = 0;
        hiddenBelow = 0;
        previousItem = 0;
        actionMode = 0;
        currency = 0;
        int[] firstGroup = {0, 1, 2};
        int[] secondGroup = {3, 4, 5};
        groupOrder = new int[]{0, 1, 2, 3, 4, 5};
        groupIndex = 0;
        // Four rows, matching eventCount.
        gameEvents = new int[][]{{1, 40, 0}, {0, 43, 1}, {3, 41, 7}, {2, 42, 2}};
        eventCount = 4;
        slotCursor = 0;
        labelColumn = 1;
        iconColumn = 2;
        levelCount = 6;
        categoryIndex = 0;
        categoryColumn = 0;
        colCount = 3;
        blinkPhase = 0;
        itemInfo = new int[][]{{60, 3, 2}, {61, 2, 4}, {62, 1, 1}, {63, 4, 5}, {64, 0, 0}, {65, 5, 3}};
        optionTextIds = new int[][]{{93, 8}, {94, 4}, {95, 5}, {96, 3}, {97, 6}};
        bonusIndex = 0;
        focusIndex = 0;
        hasProgress = false;
        finalCellOpened = false;
        nextCategoryOpened = false;
        hasRetry = false;
        nextEntryOpened = false;
        autoCredits = false;
    }

    GameCanvas()
    {
        // Key buffers are allocated here and not in the static block, so each new canvas replaces
        // the shared arrays and drops any held key state.
        keyStates = new byte[20];
        rawKeys = new byte[20];
        // setScreen runs before the three -1 assignments, so whatever it leaves in previousScreen,
        // pendingScreen or returnState is overwritten.
        setScreen(1);
        previousScreen = -1;
        pendingScreen = -1;
        returnState = -1;
        screenPhase = 0;
        redrawBackground = true;
        setFullScreenMode(true);
        // One state byte per offer value, shaped like tabItems: rows of 2, 4 and 2 bytes, all
        // starting at 0.
        gridStates = new byte[tabItems.length][];
        for (int i = 0; i < gridStates.length; i++)
        {
            gridStates[i] = new byte[tabItems[i].length];
        }
    }

    /**
     * MIDP calls this when the canvas stops being shown; sound 0 is stopped outright, not paused.
     */
    public final void hideNotify()
    {
        GameUtils.stopSound(0);
        wasHidden = true;
    }

    public final void showNotify()
    {
        // Only these three states bring back the pause menu on return, with the selection reset to
        // its first entry.
        if (activeScreen == 105 || activeScreen == 56 || activeScreen == 104)
        {
            rowCursor = 0;
            showPauseMenu = true;
        }
        redrawBackground = true;
        forceRedraw = true;
        // Clearing keys here stops presses made before or during the hide from being acted on once
        // drawing resumes.
        clearKeyState();
        // Both timestamps get the same value, so the first frame after return measures no elapsed
        // time from the hidden period.
        frameStartTime = frameStart = System.currentTimeMillis();
        try
        {
            // Sound 0 restarts only below activeScreen 46 and is stopped only at activeScreen 108 or above; for
            // states 46 to 107 it is left as it is.
            if (activeScreen < 46)
            {
                GameUtils.playSound(0, 0, 1);
            }
            else if (activeScreen >= 108 && GameUtils.isSoundPlaying(0))
            {
                GameUtils.stopSound(0);
            }
        }
        catch (Exception e)
        {
        }
        // Set after the try block, so a sound failure still unpauses the loop.
        paused = false;
    }

    /**
     * Freezes the frame loop by setting paused; the loop keeps checking activeScreen but stops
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
            if (!GameUtils.isSoundPlaying(0))
            {
                return;
            }
            if (GameUtils.soundStates[0] >= 8)
            {
                GameUtils.stopSound(0);
                return;
            }
            GameUtils.pauseMusic(0);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Setting activeScreen to -1 makes run() leave its loop at its next check and then destroy the app;
     * the save runs only when saveOnExit is set.
     */
    static void requestExit()
    {
        activeScreen = -1;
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
            backGraphics = (backImage = Image.createImage(128, 160)).getGraphics();
            bufferReady = true;
            // Repaint roughly every 66 ms until the activeScreen goes negative
            while (activeScreen >= 0)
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
        // Reached both on a normal exit (activeScreen below 0) and after an exception, so the app is
        // always shut down once run() finishes.
        GloftFGT3.instance.destroyApp(true);
    }

    /*
     * Runs a 128x160 game screen on a MIDP Canvas. Each paint measures the frame time, runs
     * updateState against either an off-screen buffer or the display, copies the buffer to the display
     * and overlays soft-key hints, then advances the per-slot key counters. Key callbacks only write
     * rawKeys; paint snapshots it into keyStates once per frame, so game logic sees one stable key
     * state for the whole frame. Screen changes go through setScreen, which remembers the previous
     * screen and raises a flag that paint turns into firstEntry for the next frame. The remaining
     * helpers pre-scale sprites, clip fills, wrap text and save progress as little-endian fields in a
     * record store.
     */

    public final void paint(Graphics g) {
        // While not bufferReady or paused, nothing is timed or drawn and the key slots are left
        // untouched.
        if (!bufferReady || paused) {
            return;
        }
        // Latched here so a redraw request made during this frame's update applies to the next
        // frame.
        justResumed = forceRedraw;
        forceRedraw = false;
        paintTime = System.currentTimeMillis();
        // Clamped to 0..1000 ms: a clock that steps back yields 0, and a 5000 ms suspension adds
        // only 1000 to elapsedTime.
        frameTime = (int) (paintTime - frameStart);
        if (frameTime < 0) {
            frameTime = 0;
        }
        if (frameTime > 1000) {
            frameTime = 1000;
        }
        frameStart = paintTime;
        elapsedTime += frameTime;
        frameCounter++;
        try {
            // Screen 101 draws straight onto the display's Graphics; every other screen draws into
            // the back buffer when one exists.
            if (backGraphics != null && activeScreen != 101) {
                graphics = backGraphics;
            } else {
                graphics = g;
            }
            updateState();
            // The buffer is copied with anchor 20 (TOP|LEFT), except on screen 101 and on the
            // first frame after leaving it, when previousScreen still holds 101 and screenChanged is set.
            if (backGraphics != null && backImage != null && activeScreen != 101 && !(previousScreen == 101 && screenChanged)) {
                g.drawImage(backImage, 0, 0, 20);
            }
            Graphics screenGraphics = g;
            // Hints need both the font array and the hint sprite sheet in sprites[28].
            if (fonts != null && sprites[28] != null) {
                // Fills a red bar over the bottom 20 rows before the hints are drawn on it.
                if (hintBarFilled) {
                    screenGraphics.setColor(0xA82830);
                    Sprite.fillRect(screenGraphics, 0, 146, 128, 20);
                }
                if (fonts[0] != null) {
                    fonts[0].setPalette(1);
                    if (leftButtonHint != -1) {
                        if (leftButtonHint == -2) {
                            graphics.setColor(0xFFFFFF);
                            Sprite.fillTriangle(graphics, 0, 151, 10, 151, 5, 159);
                        } else if (leftButtonHint == 5) {
                            sprites[28].drawFrame(screenGraphics, leftHintFrame, 37, 160, 1);
                        } else {
                            sprites[28].drawFrame(screenGraphics, leftHintFrame, 17, 160, 0);
                        }
                    }
                    // Right hint: -1 hides it, -2 draws a triangle at the right edge, any other
                    // value draws frame rightHintFrame at x 111.
                    if (rightButtonHint != -1) {
                        if (rightButtonHint == -2) {
                            graphics.setColor(0xFFFFFF);
                            Sprite.fillTriangle(graphics, 119, 151, 127, 151, 124, 159);
                        } else {
                            sprites[28].drawFrame(screenGraphics, rightHintFrame, 111, 160, 0);
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            graphics.setColor(0xFF0000);
            String msg = ex.toString().substring(0, 15);
            String msgB = ex.toString().substring(16, ex.toString().length() - 1);
            graphics.drawString(msg, 0, 40, 0);
            graphics.drawString(msgB, 0, 60, 0);
            graphics.drawString(ex.getMessage(), 0, 80, 0);
            activeScreen = -1;
        }
        System.currentTimeMillis();
        // Requests a collection whenever free heap drops below 20000 bytes.
        if (Runtime.getRuntime().freeMemory() < 20000) {
            System.gc();
        }
        // Snapshot, then advance: a held slot at 1 is reported as 1 and becomes 2; a negative slot
        // is reported once and cleared; slots 18 and 19 are negated right after the increment, so
        // they appear released on the next frame.
        for (int k = 0; k < 20; k++) {
            keyStates[k] = rawKeys[k];
            if (rawKeys[k] != 0) {
                if (rawKeys[k] < 0) {
                    rawKeys[k] = 0;
                } else if (rawKeys[k] < 126) {
                    rawKeys[k]++;
                    if (k >= 18) {
                        rawKeys[k] = (byte) (-rawKeys[k]);
                    }
                }
            }
        }
        // On every screen except 0x6C all slots are wiped after the snapshot, so each press is
        // reported for one frame only and held counts never pass 1; only on 0x6C do they keep
        // growing.
        if (activeScreen != 0x6C) {
            resetKeyPresses();
        }
        // firstEntry is true throughout the next frame if setScreen ran since the previous paint
        // ended, including during this frame's update.
        firstEntry = screenChanged;
        screenChanged = false;
    }

    protected final void keyPressed(int keyCode) {
        byte slot = keyToSlot(keyCode);
        // A key already held is ignored, so device auto-repeat does not restart its count.
        if (rawKeys[slot] > 0) {
            return;
        }
        // Any other held key is marked released, so at most one slot is positive; pressing '5'
        // while '2' is held leaves slot 3 negative and slot 6 at 1.
        for (int i = 0; i < 20; i++) {
            if (rawKeys[i] > 0 && slot != i) {
                rawKeys[i] = (byte) (-rawKeys[i]);
            }
        }
        rawKeys[slot] = 1;
    }

    protected final void keyRepeated(int keyCode) { }

    protected final void keyReleased(int keyCode) {
        // Releases are ignored on 0x11, 0x12, 0x38 and screens above 0x3C up to 0x69, except 0x54,
        // 0x65, and 0x44 or 0x5D while screenPhase is 1; there a slot stays positive until paint
        // clears it or another press negates it.
        if ((activeScreen > 0x3C && activeScreen <= 0x69 && activeScreen != 0x54 && (activeScreen != 0x5D && activeScreen != 0x44 || screenPhase != 1) && activeScreen != 0x65 || activeScreen == 0x12 || activeScreen == 0x38 || activeScreen == 0x11)) {
            return;
        }
        byte slot = keyToSlot(keyCode);
        // Only a held slot is negated; a release for a slot already released or cleared changes
        // nothing.
        if (rawKeys[slot] > 0) {
            rawKeys[slot] = (byte) (-rawKeys[slot]);
        }
    }

    private static byte keyToSlot(int keyCode) {
        // Digits '0'..'9' map to slots 1..10, '*' to 16, '#' to 17, codes -1..-5 to 11..15 and -6,
        // -7 to 18, 19; every unknown code shares slot 0.
        switch (keyCode) {
            case -1:
                return 11;
            case -2:
                return 12;
            case -3:
                return 13;
            case -4:
                return 14;
            case -5:
                return 15;
            case -6:
                return 18;
            case -7:
                return 19;
            case 0x30:
                return 1;
            case 0x31:
                return 2;
            case 0x32:
                return 3;
            case 0x33:
                return 4;
            case 0x34:
                return 5;
            case 0x35:
                return 6;
            case 0x36:
                return 7;
            case 0x37:
                return 8;
            case 0x38:
                return 9;
            case 0x39:
                return 10;
            case 0x23:
                return 17;
            case 42: return 16;
            default:
                return 0;
        }
    }

    private static void clearKeyState() {
        // Unlike resetKeyPresses, also clears the snapshot, so keys vanish for the current frame
        // too.
        for (int i = 0; i < 20; i++) {
            keyStates[i] = 0;
            rawKeys[i] = 0;
        }
    }

    private static void resetKeyPresses() {
        for (int i = 0; i < 20; i++) {
            rawKeys[i] = 0;
        }
    }

    private static void setScreen(int screenId) {
        // The previous screen goes to previousScreen for revertScreen; calling revertScreen twice
        // therefore alternates between the same two screens.
        previousScreen = activeScreen;
        activeScreen = screenId;
        screenPhase = 0;
        redrawBackground = true;
        screenChanged = true;
        // Screens 0xC and 0x2A restart index and stage at 0.
        if (activeScreen == 0xC || activeScreen == 0x2A) {
            index = 0;
            stage = 0;
        }
        if (0x2E == activeScreen) {
            gameState = 0;
            return;
        }
        // Screen 0x2D sets gameState 2 only while returnState is not 0x6F and roundOver is false;
        // otherwise gameState keeps its value.
        if (0x2D == activeScreen && returnState != 0x6F && !roundOver) {
            gameState = 2;
            return;
        }
        if (activeScreen == 0x65) {
            introStage = 1;
        }
    }

    static void gotoScreen(int screenId, int nextScreenId) {
        // Switches immediately; nextScreenId is only remembered in pendingScreen until applyPendingScreen
        // switches to it.
        setScreen(screenId);
        pendingScreen = nextScreenId;
    }

    private static void applyPendingScreen() {
        setScreen(pendingScreen);
    }

    private static void revertScreen() {
        setScreen(previousScreen);
    }

    private static void initGame() {
        GameUtils.entryData = null;
        // This 4000-int buffer is the pixel source in cacheScaledSprite, so any frame cached there
        // must have width*height of at most 4000.
        Sprite.sharedBuffer = pixelBuffer = new int[4000];
        brakeTimer = 0;
        braking = false;
        raceWon = false;
        // roundOver starts true, so setScreen(0x2D) leaves gameState alone until it is cleared.
        roundOver = true;
        sprites = new Sprite[0x2C];
        fonts = new Sprite[2];
        controlValues = new byte[6];
        statValues = new int[0x16];
        indices = new int[10];
        flags = new boolean[10];
        isActive = true;
        menuIndex = -1;
        GameUtils.configure(0x16, 0x64);
        musicEnabled = false;
        sfxEnabled = false;
        hasProgress = false;
        counters = new int[6];
        answeredMask = 0;
        cellDoneMask = 0;
        for (int i = 0; i < 2; i++) {
            markAnswered(i, 0);
        }
        limitTable = new int[18];
        // The first nine limits are stored in 12-bit fixed point, e.g. a base value of 5 becomes
        // 20480; the other nine stay raw.
        for (int i = 0; i < 18; i++) {
            if (i < 9) {
                limitTable[i] = LevelData.baseValues[i] << 12;
            } else {
                limitTable[i] = LevelData.baseValues[i];
            }
        }
        bestRecords = new int[6];
        for (int i = 0; i < 6; i++) {
            bestRecords[i] = 0;
        }
        revealedMask = 0;
        markedMask = 0;
        blockedMask = 0;
        solvedMask = 0;
        wonCategoryMask = 0;
        revealSlot(0, true);
        mapX = 0;
        for (int i = 0; i < 6; i++) {
            // 368640 is 90 << 12, the same fixed-point form as the first nine limitTable entries.
            counters[i] = 368640;
        }
        controlValues[4] = -1;
        controlValues[1] = 0;
        controlValues[2] = 0;
        controlValues[0] = 1;
        controlValues[3] = 0;
        controlValues[5] = 0;
        metricUnits = true;
        cheatKeyIndex = 0;
        cheatEnabled = false;
    }

    // Pre-renders a sprite frame at "steps" growing scales; magenta marks transparent pixels.
    private static void cacheScaledSprite(int id, int spriteId, int frame, int offsetX, int offsetY, int steps) {
        int[] bounds = new int[4];
        // bounds receives left, top, right, bottom of the frame; left and top may be negative, and
        // width and height follow by subtraction.
        sprites[spriteId].getFrameBounds(bounds, frame, 0, 0, 0);
        int left = bounds[0];
        int top = bounds[1];
        int width = bounds[2] - left;
        int height = bounds[3] - top;
        Image image = Image.createImage(width, height);
        Graphics graphics = image.getGraphics();
        // The device may round 0xFF00FF to a nearby displayable color; comparing against that
        // rounded value finds the fill pixels after read-back.
        int keyColor = graphics.getDisplayColor(0xFF00FF) & 0xFFFFFF;
        graphics.setColor(16711935);
        Sprite.fillRect(graphics, 0, 0, width, height);
        // Drawing at -left,-top puts the frame's top-left bound at 0,0 of the image.
        sprites[spriteId].drawFrame(graphics, frame, - left, - top, 0);
        // When the base sprite is cached and overlaySpriteId is positive, that sprite's same frame is
        // layered on top.
        if (spriteId == playerSpriteId && overlaySpriteId > 0) {
            sprites[overlaySpriteId].drawFrame(graphics, frame, - left, - top, 0);
        }
        // The loop below reads pixelBuffer as width-wide rows of the rendered frame, so this call
        // must leave it filled that way.
        shiftImageRows(image, pixelBuffer, 0, width, 0, 0, width, height);
        System.gc();
        // Sized for the full frame; each step's scaled size fits because scale never exceeds 4096.
        int[] scaledPixels = new int[width * height];
        byte[] offsets = new byte[steps << 1];
        Image[] images = new Image[steps];
        for (int step = 0; step < steps; step++) {
            // Scales run from 1/steps up to exactly 1.0 in 12-bit fixed point; with steps 4 they
            // are 1024, 2048, 3072, 4096, so a 20x12 frame gives 5x3, 10x6, 15x9 and 20x12 images.
            int scale = (step + 1 << 12) / steps;
            int scaledWidth = width * scale >> 12;
            int scaledHeight = height * scale >> 12;
            if (scaledWidth < 1) {
                scaledWidth = 1;
            }
            if (scaledHeight < 1) {
                scaledHeight = 1;
            }
            // Scaled left/top offsets are kept as bytes, so they must lie in -128..127.
            offsets[step << 1] = (byte) (bounds[0] * scale >> 12);
            offsets[(step << 1) + 1] = (byte) (bounds[1] * scale >> 12);
            for (int row = 0; row < scaledHeight; row++) {
                for (int col = 0; col < scaledWidth; col++) {
                    // Nearest-neighbour sampling about the centre: width 20, scaledWidth 5, scale
                    // 1024, col 0 gives (-2 << 12) / 1024 + 10 = 2; samples beyond the edges are
                    // clamped.
                    int srcX = (col - (scaledWidth >> 1) << 12) / scale + (width >> 1);
                    int srcY = (row - (scaledHeight >> 1) << 12) / scale + (height >> 1);
                    if (srcX < 0) {
                        srcX = 0;
                    }
                    if (srcX >= width) {
                        srcX = width - 1;
                    }
                    if (srcY < 0) {
                        srcY = 0;
                    }
                    if (srcY >= height) {
                        srcY = height - 1;
                    }
                    int pixel;
                    // Key-color pixels become 0x00FF00FF, whose alpha byte is 0, so createRGBImage
                    // with processAlpha true renders them transparent.
                    if ((pixelBuffer[srcX + srcY * width] & 0xFFFFFF) == keyColor) {
                        pixel = 16711935;
                    } else {
                        pixel = pixelBuffer[srcX + srcY * width];
                    }
                    scaledPixels[col + row * scaledWidth] = pixel;
                }
            }
            images[step] = Image.createRGBImage(scaledPixels, scaledWidth, scaledHeight, true);
        }
        scaledOffsets[id] = offsets;
        scaledImages[id] = images;
        System.gc();
    }

    static int drawCachedSprite(int id, int scale, int x, int y, int transform) {
        Image[] images = scaledImages[id];
        int count = images.length;
        // Requests above 1.0 use the largest image.
        if (scale > 4096) {
            scale = 4096;
        }
        // Picks the smallest step at least as large as the request: with 4 images, scale 1024
        // gives 4095 >> 12 = 0, 1025 gives 1, 4096 gives 3. Scale must be at least 1, since 0
        // gives index -1.
        int index = (scale * count - 1) >> 12;
        byte[] offsets = scaledOffsets[id];
        // Adding the stored scaled offsets makes x,y address the frame's origin rather than the
        // image's corner.
        x += offsets[index << 1];
        y += offsets[(index << 1) + 1];
        Image image = images[index];
        y += 3;
        Sprite.drawRegion(graphics, image, 0, 0, image.getWidth(), image.getHeight(), Sprite.transforms[transform], x, y, 20);
        return index;
    }

    private static void fillClipped(int x, int y, int width, int height) {
        int clipX = graphics.getClipX();
        int clipRight = clipX + graphics.getClipWidth();
        int clipY = graphics.getClipY();
        int clipBottom = clipY + graphics.getClipHeight();
        // Rectangles wholly outside the clip are skipped; otherwise each side is trimmed, e.g. a
        // clip starting at x 0 turns x -10, width 30 into x 0, width 20.
        if (x >= clipRight || x + width < clipX || y >= clipBottom || y + height < clipY) {
            return;
        }
        if (x < clipX) {
            int delta = clipX - x;
            x += delta;
            width -= delta;
        }
        if (x + width >= clipRight) {
            width -= x + width - clipRight;
        }
        if (y < clipY) {
            int delta = clipY - y;
            y += delta;
            height -= delta;
        }
        if (y + height >= clipBottom) {
            height -= y + height - clipBottom;
        }
        graphics.fillRect(x, y, width, height);
    }

    private static void fillScreenClipped(int x, int y, int width, int height) {
        // Same trimming, but against the fixed 128x160 screen instead of the current clip.
        if (x >= 128 || x + width < 0 || y >= 160 || y + height < 0) {
            return;
        }
        if (x < 0) {
            int delta = 0 - x;
            x += delta;
            width -= delta;
        }
        if (x + width >= 128) {
            width -= x + width - 128;
        }
        if (y < 0) {
            int delta = 0 - y;
            y += delta;
            height -= delta;
        }
        if (y + height >= 160) {
            height -= y + height - 160;
        }
        graphics.fillRect(x, y, width, height);
    }

    static void drawTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Sprite.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    // Returns the position where the line starting at startIndex has to be broken.
    private static int wrapTextLine(String text, int fontId, int startIndex, int maxWidth) {
        // scanPos scans forward, lastBreak is the last space where a break is allowed, and inWord
        // is true inside a word, whose width is added only at its end. With words measuring 10,
        // spaces 3 and maxWidth 20, "ab cd" returns 2: the space after "ab" becomes lastBreak, then
        // "cd" raises the width to 23.
        int scanPos = startIndex;
        int lastBreak = startIndex;
        int length = text.length();
        boolean inWord = true;
        int width = 0;
        int wordStart = startIndex;
        while (width < maxWidth) {
            // At the end of the text or a newline the last word is measured; if it overflows and
            // an earlier break exists, that space is returned, otherwise the end or newline
            // position.
            if (scanPos == length || text.charAt(scanPos) == '\n') {
                if (inWord) {
                    fonts[fontId].measureRange(text, wordStart, scanPos);
                    width += Sprite.lastWidth;
                }
                if (width >= maxWidth && lastBreak != startIndex) {
                    return lastBreak;
                }
                return scanPos;
            }
            if (inWord) {
                // A word ending at a space is measured; if the line now overflows, the break goes
                // before this word, or at this space when the line has no earlier break.
                if (text.charAt(scanPos) == ' ') {
                    fonts[fontId].measureRange(text, wordStart, scanPos);
                    width += Sprite.lastWidth;
                    if (width >= maxWidth) {
                        if (lastBreak == startIndex) {
                            lastBreak = scanPos;
                        }
                        break;
                    }
                    lastBreak = scanPos;
                    inWord = false;
                } else {
                    scanPos++;
                }
            } else if (text.charAt(scanPos) == ' ') {
                // Each space adds fonts[fontId].metrics[3]; if spaces push the width to maxWidth,
                // the loop ends and the last break found is returned.
                width += fonts[fontId].metrics[3];
                scanPos++;
            } else {
                wordStart = scanPos;
                inWord = true;
            }
        }
        return lastBreak;
    }

    private static byte[] wrapTextBytes(byte[] bytes, int reserved, int wrapWidth) {
        try {
            // Decodes UTF-8, wraps with font 0 and re-encodes; any exception, such as an
            // unsupported encoding, yields null.
            String string = new String(bytes, "UTF-8");
            String wrapped = wrapText(string, 0, wrapWidth);
            return wrapped.getBytes("UTF-8");
        } catch (Exception exception) {
            return null;
        }
    }

    private static String wrapText(String text, int fontId, int wrapWidth) {
        int length = text.length();
        int startIndex = 0;
        String string = new String(text);
        while (startIndex < length) {
            int breakPos = wrapTextLine(text, fontId, startIndex, wrapWidth);
            // A break at startIndex that is not a newline means no break was found, so the rest
            // stays one line and the loop ends.
            if (breakPos == startIndex && text.charAt(breakPos) != '\n') {
                breakPos = length;
            }
            if (breakPos < length) {
                // The character at the break is replaced by '\n', keeping string the same length
                // as text, so positions found in text stay valid in string.
                string = new StringBuffer().append(string.substring(0, breakPos)).append('\n').append(string.substring(breakPos + 1)).toString();
            }
            startIndex = breakPos + 1;
        }
        return string;
    }

    private static void drawLabel(int textId, int fontId, int x, int y, int alignment) {
        fonts[fontId].drawString(graphics, GameUtils.getText(textId), x, y, 3);
    }

    private static void drawCenteredText(int textId, int fontId, int x, int y, int textType, boolean centered) {
        fonts[0].drawString(graphics, GameUtils.getText(textId), 64, y, 3);
    }

    private static void drawTextAt(String text, int fontId, int x, int y, int alignment) {
        fonts[fontId].drawString(graphics, text, x, y, alignment);
    }

    private static int drawUtfText(byte[] bytes, int fontId, int x, int y, int align) {
        try {
            return fonts[0].drawString(graphics, new String(bytes, "UTF-8"), 64, 55, 3);
        } catch (Exception exception) {
            return 0;
        }
    }

    private static int drawTextBlock(String text, int fontId, int textX, int textY, int align) {
        return fonts[fontId].drawString(graphics, text, textX, textY, align);
    }

    private static void saveGame() {
        try {
            // Fixed 1024-byte record with each field at a fixed offset, ints little-endian through
            // writeInt and flags as single bytes, so loading code must use the same offsets.
            byte[] bytes = new byte[1024];
            for (int i = 0; i < 1024; i++) {
                bytes[i] = (byte) 0;
            }
            bytes[0] = (byte) (metricUnits ? 1 : 0);
            bytes[1] = (byte) (hasProgress ? 1 : 0);
            for (int i = 0; i < 18; i++) {
                // limitTable fills offsets 48..119 and bestRecords 132..155, four bytes per
                // entry.
                writeInt(bytes, 48 + (i << 2), limitTable[i]);
            }
            for (int i = 0; i < 6; i++) {
                writeInt(bytes, 132 + (i << 2), bestRecords[i]);
            }
            writeInt(bytes, 120, answeredMask);
            writeInt(bytes, 124, confirmedMask);
            writeInt(bytes, 128, cellDoneMask);
            writeInt(bytes, 44, earnedRewards);
            writeInt(bytes, 40, cash);
            writeInt(bytes, 165, unlockedLevels);
            // These entries are cut to one byte each, so only their low 8 bits survive.
            for (int i = 0; i < 9; i++) {
                bytes[156 + i] = (byte) colorChoices[i];
            }
            for (int i = 0; i < 9; i++) {
                bytes[169 + i] = (byte) extraIds[i];
            }
            writeInt(bytes, 2, mapX);
            writeInt(bytes, 6, revealedMask);
            writeInt(bytes, 10, markedMask);
            writeInt(bytes, 14, blockedMask);
            writeInt(bytes, 18, solvedMask);
            writeInt(bytes, 22, wonCategoryMask);
            // savedCar takes the low nibble and savedCarColor the high one, e.g. 3 and 2 store 0x23;
            // savedCar must stay within 0..15 to keep savedCarColor's bits intact.
            bytes[26] = (byte) (savedCar | savedCarColor << 4);
            writeInt(bytes, 27, openSlots);
            writeInt(bytes, 31, availableMask);
            writeInt(bytes, 35, promptedCarMask);
            bytes[39] = (byte) (autoCredits ? 1 : 0);
            bytes[192] = (byte) (bonusAwarded2 ? 1 : 0);
            bytes[191] = (byte) boostCharges;
            bytes[178] = (byte) (doubleBoost ? 1 : 0);
            writeInt(bytes, 179, gems);
            int offset = 0;
            // Grid cells are stored one byte each from offset 183, row by row (eight cells, to
            // 190); boostCharges and bonusAwarded2 follow at 191 and 192.
            for (int row = 0; row < tabItems.length; row++) {
                for (int col = 0; col < tabItems[row].length; col++) {
                    bytes[183 + offset] = gridStates[row][col];
                    offset++;
                }
            }
            RecordStore store = null;
            store = RecordStore.openRecordStore("FGT3", true);
            // Only one record is kept: once present it is overwritten as record 1, otherwise it is
            // added as the first record. The store is closed even when the write fails.
            try {
                if (store.getNumRecords() > 0) {
                    store.setRecord(1, bytes, 0, bytes.length);
                } else {
                    store.addRecord(bytes, 0, bytes.length);
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception exception) {
            return;
        }
    }

    // Little-endian 32-bit write; returns the offset after the value.
    private static int writeInt(byte[] bytes, int offset, int value) {
        bytes[offset++] = (byte) value;
        bytes[offset++] = (byte) (value >>> 8);
        bytes[offset++] = (byte) (value >>> 16);
        // After the byte cast, >> and >>> give the same low 8 bits.
        bytes[offset++] = (byte) (value >> 24);
        return offset;
    }

    private static int readInt(byte[] bytes, int offset) {
        // Masking with 0xFF stops sign extension before shifting; reverses writeInt, e.g. bytes
        // 0x78, 0x56, 0x34, 0x12 read back as 0x12345678.
        return (bytes[offset++] & 0xFF) | ((bytes[offset++] & 0xFF) << 8) | ((bytes[offset++] & 0xFF) << 16) | ((bytes[offset] & 0xFF) << 24);
    }

    /*
     * Loads and frees the game's static resources. stepPhase walks a static stage counter one step per
     * call, so loading can be spread across many calls. Its stages open packed files through
     * GameUtils, read level and cell tables, and fill the shared sprites array through ensureSprite and
     * loadSprite. readCarData fills one Car from a level record. initCharMap must run before initFonts,
     * which attaches its char map and bonus row to the font sprite. releaseLayers and unloadAll hand
     * the memory back.
     */

    /**
     * Returns the record's first unsigned value, or -1 if reading fails before it; later failures
     * are swallowed, leaving car partly filled.
     */
    private static int readCarData(int carRecordId, Car car) {
        int result = -1;
        try {
            GameUtils.openFile("/6");
            GameUtils.selectFile(carRecordId);
            int rawValue;
            car.place(0, 0, 0, 0);
            result = GameUtils.readByte();
            overlaySpriteId = GameUtils.readByte();
            GameUtils.readByte();
            // Shifts left by 12 to give a 12-bit fixed-point value with no other scaling.
            car.topSpeed = (int) ((long) GameUtils.readShort() << 12L);
            car.accel = GameUtils.scale(GameUtils.readShort() / 5, 8);
            for (int i = 0; i < 4; i++) {
                rawValue = GameUtils.readShort();
                // Converts to 12-bit fixed point and divides by 3.6: a stored 36 gives 147456 * 10
                // / 36 = 40960, which is 10 << 12.
                car.recordSpeeds[i] = ((int) ((long) rawValue << 12L) * 10) / 36;
            }

            // The starting ratio is always the second entry, not the first.
            car.gearboxTop = car.recordSpeeds[1];

            int limitCount = GameUtils.readByte();
            // Holds n read steps with 0 added in front and gearRatio at the end, so with n = 2 the
            // array is [0, a, b, gearRatio].
            car.gearLimits = new int[limitCount + 2];
            car.gearLimits[0] = 0;
            car.gearLimits[limitCount + 1] = car.gearboxTop;

            for (int i = 0; i < limitCount; i++) {
                rawValue = GameUtils.readShort();
                car.gearLimits[i + 1] = ((int) ((long) rawValue << 12L) * 10) / 36;
            }

            car.params = new short[12];
            rawValue = GameUtils.readByte();
            // The multiply happens before the shift, so a stored 100 gives (1000 << 12) / 1000 =
            // 4096, which is 1.0 in 12-bit fixed point.
            rawValue = (rawValue * 10 << 12) / 1000;

            car.params[0] = (short) rawValue;
            rawValue = GameUtils.readByte();
            rawValue = (rawValue * 10 << 12) / 1000;

            car.params[1] = (short) rawValue;
            car.params[2] = (short) (GameUtils.readByte() * 100);

            car.baseMass = car.params[2];
            car.params[4] = (short) GameUtils.readByte();
            car.params[5] = (short) GameUtils.readByte();
            car.params[6] = (short) GameUtils.readByte();
            car.params[7] = (short) GameUtils.readByte();
            car.params[8] = (short) GameUtils.readByte();
            rawValue = GameUtils.readByte();
            car.params[9] = (short) (rawValue * 10);
            car.params[10] = (short) GameUtils.readByte();
            car.params[11] = (short) GameUtils.readByte();

            // Only a kind-0 car keeps the six skin blocks, in the shared static Car.skins; other
            // cars skip the same byte counts so the read at the end still lands on the type byte.
            if (car.kind == 0) {
                Car.skins = new byte[6][];
                for (int i = 0; i < 6; i++) {
                    rawValue = GameUtils.readByte();
                    Car.skins[i] = new byte[rawValue * 3];
                    if (rawValue > 0) {
                        GameUtils.readBytes(Car.skins[i], 0, rawValue * 3);
                    }
                }

            } else {
                for (int i = 0; i < 6; i++) {
                    rawValue = GameUtils.readByte();
                    GameUtils.skip(rawValue * 3);
                }
            }
            car.type = (byte) GameUtils.readByte();
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Builds a table indexed by character code, up to code 8364, that gives the glyph index for
     * each character in charCodeTable; if charCodeTable is null, the caught exception leaves every
     * entry 0.
     */
    private static void initCharMap()
    {
        charMap = new short[8365];
        fontMetrics = (new short[2][4]);

        try {
            int count = charCodeTable.length;

            for (int i = 0; i < charMap.length; i++) {
                charMap[i] = 0;
            }

            for (int i = 0; i < count; i++) {
                charMap[charCodeTable[i]] = (short) i;
            }

            // Forces '»' (code 187) to glyph 25, whatever charCodeTable holds.
            charMap['»'] = 25;

            // No openFile happens here, so the caller must already have the file open; entries 1
            // and 2 each give one row of four shorts.
            for (int i = 0; i < 2; i++) {
                GameUtils.selectFile(i + 1);
                for (int j = 0; j < 4; j++) {
                    fontMetrics[i][j] = (short) GameUtils.readShort();
                }
            }

        } catch (Exception exception) {
        }
    }

    /**
     * Builds font 0 from image 0 and shares charMap and fontMetrics[0] with it rather than copying
     * them, so initCharMap must have run first and fonts must already be allocated. Font 1 is the
     * same sheet with the second metrics, fontMetrics[1].
     */
    private static void initFonts(int version, int f)
    {
        fonts[0] = new Sprite();
        Image fontImage = GameUtils.loadImage(0);
        fonts[0].load(fontImage, 0, 0, -1);
        fonts[0].charMap = charMap;
        fonts[0].load(1, 0, -1, -1);
        fonts[0].load(2, 0, -1, -1);
        fonts[0].metrics = fontMetrics[0];
        fonts[1] = new Sprite();
        fonts[1].load(fontImage, 0, 0, -1);
        fonts[1].charMap = charMap;
        fonts[1].metrics = fontMetrics[1];

    }

    /**
     * With cacheMode false it only marks in enabledFlags each sprite index named in column 0 of
     * objectFrames and objectAnims rows. With cacheMode true it passes each collision sprite to
     * cacheScaledSprite in slot i + 20, with factor 4, or 1 for sprite 24. It then drops those
     * sprites and releases the hit sprites' images.
     */
    private static void releaseLayers(boolean cacheMode)
    {
        int i;
        for (i = 0; i < objectFrames.length; i++) {
            if (objectFrames[i] != null) {
                short objSpriteId = objectFrames[i][0];
                short objFrame = objectFrames[i][1];
                if (cacheMode) {
                    int scaleSteps = 4;
                    if (objSpriteId == 24) {
                        scaleSteps = 1;
                    }
                    cacheScaledSprite(i + 20, objSpriteId, objFrame, -1, -1, scaleSteps);
                } else {
                    enabledFlags[objSpriteId] = true;
                }
                if (objectAnims[i] != null && (objSpriteId = objectAnims[i][0]) >= 0 && !cacheMode) {
                    enabledFlags[objSpriteId] = true;
                }
            }
        }

        if (cacheMode) {
            for (i = 0; i < objectFrames.length; i++) {
                if (objectFrames[i] != null) {
                    sprites[objectFrames[i][0]] = null;
                }
                // This check does not depend on objectFrames[i], so objectAnims must be at least as
                // long as objectFrames.
                if (objectAnims[i] != null && objectAnims[i][0] >= 0) {
                    Sprite hitSprite = sprites[objectAnims[i][0]];
                    if (hitSprite.image != null) {
                        hitSprite.load(0, 0, -1, -1);
                        hitSprite.release();
                    }
                }

            }
        }
        System.gc();
    }

    /**
     * Returns weight/256 of c1 plus the rest of c2 for each channel, with alpha forced opaque; for
     * example, c1 = 0xFF0000, c2 = 0 and weight 128 give 0xFF7F0000.
     */
    private static int blendColor(int c1, int c2, int weight) {
        if (weight <= 0) {
            return c2;
        }
        if (weight >= 256) {
            return c1;
        }
        int c1r = (c1 & 0xFF0000);
        int c1g = (c1 & 0xFF00);
        int c1b = (c1 & 0xFF);
        int c2r = (c2 & 0xFF0000);
        int c2g = (c2 & 0xFF00);
        int c2b = (c2 & 0xFF);
        // A red product can pass the int range and turn negative, but the mask after the shift
        // strips the sign bits, so the channel still comes out right.
        c1r = ((c1r * weight) + (c2r * (256 - weight))) >> 8 & 0xFF0000;
        c1g = ((c1g * weight) + (c2g * (256 - weight))) >> 8 & 0xFF00;
        c1b = ((c1b * weight) + (c2b * (256 - weight))) >> 8 & 0xFF;
        return 0xFF000000 | c1r | c1g | c1b;
    }

    private static Sprite loadSprite(int idx, boolean postSetup, int f, int g) {
        Sprite s = new Sprite();
        s.load(GameUtils.loadImage(idx), 0, 0, -1);
        // Calls load on every frame and then release, the same pairing stage 10 uses on sprite
        // 27 for frame 0 alone.
        if (postSetup) {
            for (int j = 0; j < s.frameCount; j++) {
                s.load(j, 0, -1, -1);
            }
            s.release();
        }
        return s;
    }

    /**
     * Loads only into an empty slot, so a repeated index, such as sprite 15 twice in carEntries,
     * loads once, and the postSetup of a later call is ignored.
     */
    private static void ensureSprite(int idx, boolean postSetup) {
        if (sprites[idx] == null) {
            sprites[idx] = loadSprite(idx, postSetup, 0, -1);
        }
    }

    /**
     * Each call runs one stage and then increments stage; stages 4, 7 and 8 step stage back while
     * index < carCount, so they repeat once per table row. It returns true only at stage 17;
     * after that, stage 18 and above match no case and just count up.
     */
    private static boolean stepPhase()
    {
        switch (stage) {
            case 1:
                GameUtils.openFile("/3");
                GameUtils.loadStringTable(0);
                GameUtils.close();
                break;
            case 2:
                arrowStates = new int[6];
                break;
            case 3:
                levelValues = new int[carCount];
                GameUtils.openFile("/6");
                index = 0;
                break;
            case 4:
                // File "/6" stays open from stage 3 through every repeat; only the first value of
                // each record is kept, and the rest is read past.
                if (index < carCount) {
                    int tmpTab = index;
                    GameUtils.selectFile(carEntries[tmpTab][0]);
                    levelValues[tmpTab] = GameUtils.readByte();
                    GameUtils.skip(14);
                    GameUtils.skip(GameUtils.readByte() * 2 + 11);
                    for (int i = 0; i < 6; i++) {
                        int count = GameUtils.readByte();
                        GameUtils.skip(count * 3);
                    }
                    GameUtils.readByte();
                    int rlen = GameUtils.readByte();
                    for (int i = 0; i < rlen; i++) {
                        GameUtils.readByte();
                    }
                    stage--;
                    index++;
                } else {
                    // The extra pass with index equal to carCount closes the file and lets stage
                    // move on.
                    GameUtils.close();
                }
                break;
            case 5:
                GameUtils.openFile("/5");
                ensureSprite(30, true);
                break;
            case 6:
                ensureSprite(33, true);
                break;
            case 7:
                // Stage 4 leaves index at carCount, so this branch is not taken at first and
                // index is reset to 0 for stage 8.
                if (index < carCount) {
                    stage--;
                    index++;
                } else {
                    index = 0;
                }
                break;
            case 8:
                if (index < carCount) {
                    ensureSprite(carEntries[index][2], false);
                    index++;
                    stage--;
                } else {
                    index = 0;
                }
                break;
            case 9:
                ensureSprite(28, true);
                break;
            case 10:
                for (int i = 27; i < 42; i++) {
                    // Sprites 35, 37, 38 and 39 are loaded here without postSetup, so the
                    // ensureSprite(i, true) call below finds them present and skips them; sprites
                    // 28, 30 and 33 were loaded earlier and are skipped too.
                    if (i == 35 || i == 37 || i == 38 || i == 39)
                    {
                        ensureSprite(i, false);
                    }
                    if (i == 27) {
                        ensureSprite(i, false);
                        sprites[i].load(0, 0, -1, -1);
                        sprites[i].release();
                    } else {
                        ensureSprite(i, true);
                    }
                }
                break;
            case 11:
                int max = Math.max(0, carCount);
                if (max < lastTrackIndex) {
                    max = lastTrackIndex;
                }
                break;

            case 12:
                // Entries are read in trackEntries order (4, 0, 3, 1, 2, 5), but stored by
                // position i.
                glyphData = new byte[trackCount][][];
                raceTable = new int[trackCount][][];
                GameUtils.openFile("/2");
                for (int i = 0; i < trackCount; i++) {
                    GameUtils.selectFile(trackEntries[i][0]);
                    int cellCount = GameUtils.readByte();
                    glyphData[i] = new byte[cellCount][32];
                    raceTable[i] = new int[cellCount][10];

                    for (int j = 0; j < cellCount; j++) {
                        // Each cell record fills its ten columns out of order (0, 6, 7, 8, 1, 9,
                        // 2, 3, 4, 5) and then 32 bytes.
                        raceTable[i][j][0] = GameUtils.readByte();
                        raceTable[i][j][6] = GameUtils.readShort();
                        raceTable[i][j][7] = GameUtils.readShort();
                        raceTable[i][j][8] = GameUtils.readShort();
                        raceTable[i][j][1] = GameUtils.readByte();
                        raceTable[i][j][9] = GameUtils.readByte();
                        raceTable[i][j][2] = GameUtils.readByte();
                        raceTable[i][j][3] = GameUtils.readShort();
                        raceTable[i][j][4] = GameUtils.readByte();
                        raceTable[i][j][5] = GameUtils.readByte();
                        GameUtils.readBytes(glyphData[i][j], 0, 32);

                        // Two variable blocks follow, one of count * 5 bytes and one of count * 2
                        // bytes; they are skipped so the next record stays aligned.
                        int blockCount = GameUtils.readByte();
                        GameUtils.skip(blockCount * 5);
                        int wordCount = GameUtils.readShort();
                        GameUtils.skip(wordCount << 1);

                        // For type-3 cells, columns 6 to 8 are multiplied by 1000.
                        if (raceTable[i][j][0] == 3) {
                            raceTable[i][j][6] *= 1000;
                            raceTable[i][j][7] *= 1000;
                            raceTable[i][j][8] *= 1000;
                        }
                    }
                }

                GameUtils.close();
                break;
            case 13:
                GameUtils.openFile("/7");
                for (int i = 0; i < soundIds.length; i++) {
                    try {
                        // A failing entry is printed and the loop goes on, so one bad entry does
                        // not stop the rest.
                        GameUtils.loadSound(soundIds[i]);
                    } catch (Exception exception2) {
                        exception2.printStackTrace();
                    }
                }
                GameUtils.close();
                break;
            case 14:
                if (pendingScreen != 0x25) {
                    GameUtils.select(0, 0);
                }
                applyVolume();
                break;
            case 15:
                keyReleased = true;
                try {

                    // hasSupportLink is false only when the property is "0" or is missing, since
                    // getAppProperty returns null then and equals throws.
                    String data = GloftFGT3.instance.getAppProperty("URL-SUPPORT");
                    if (data.equals("0")) {
                        hasSupportLink = false;
                    } else {
                        hasSupportLink = true;
                    }


                } catch (Exception e) {
                    hasSupportLink = false;
                }
                break;
            case 17:
                GameUtils.close();
                loadingHint = "";
                stage++;
                System.gc();
                // Returning true marks loading complete; stage has already moved past 17.
                return true;
        }
        stage++;
        return false;
    }

    /**
     * Frees every sprite slot below 44 except 27, which stays loaded, and releases the soundIds
     * entries that stage 13 loaded; failures are printed and skipped.
     */
    private static void unloadAll() {
        backGraphics = null;
        backImage = null;
        for (int i = 0; i < 44; i++) {
            if (i != 27) {
                if (sprites[i] != null) {
                    sprites[i].dispose();
                }
                sprites[i] = null;
            }
        }
        GameUtils.clearBuffers(0);
        for (int i = 0; i < soundIds.length; i++) {
            try {
                GameUtils.releaseSound(soundIds[i]);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        glyphData = null;
        levelValues = null;
        GameUtils.resetSprites();
        currentLine = null;
    }

    /*
     * Builds everything a race needs in numbered stages, one stage per call of runStage, so the caller
     * can keep redrawing between calls. The stages must run in order because they share state: track
     * data read in stage 3 decides which images stages 4 to 7 load, and stages 7 and 23 free working
     * buffers once later stages no longer need them. The `index` counter is shared by several stages,
     * and the `stage--` trick keeps one stage running over many calls. Road lines are pre-rendered at
     * every drawable width, and car sprites are recoloured per opponent before the race starts.
     */

	/** Runs one loading stage per call; returns true once loading is complete. */
	private static boolean runStage() {
		// Stages 0 and above 23 fall into the default case and only advance, so a fresh load can
		// start at 0 or 1.
		switch (stage) {
			case 1:
				enabledFlags = new boolean[44];
				GameUtils.openFile("/3");
				GameUtils.loadStringTable(1);
				break;
			case 2:
				GameUtils.openFile("/7");
				// A failing entry is printed and skipped, so the loop still tries the rest of the
				// 21 entries.
				for (int i = 1; i < 22; i++)
					try {
						GameUtils.loadSound(i);
					} catch (Exception e) {
						e.printStackTrace();
					}
				GameUtils.select(musicTrack = GameUtils.randomInt(1, 5), 0);
				// Per-car tables sized 6 or 7, and two Car grids of 6 rows by 10 cells.
				viewSegments = new int[6];
				rowWorldX = new int[7];
				rowWorldZ = new int[7];
				rowWorldY = new int[7];
				rowStepX = new int[6];
				rowStepZ = new int[6];
				rowStepY = new int[6];
				rowScale = new int[7];
				clipBottom = new int[6];
				clipLeft = new int[7];
				clipWidth = new int[7];
				rowFrontCount = new short[6];
				rowFrontCars = new Car[6][10];
				rowBackCount = new short[6];
				rowBackCars = new Car[6][10];
				rowScreenX = new int[7];
				rowScreenY = new int[7];
				rowScreenWidth = new int[7];
				break;
			case 3:
				try {
					GameUtils.openFile("/2");
					GameUtils.selectFile(trackId);
					final int layerCount = GameUtils.readByte();
					int skipCount = 0;
					// Each layer record holds 7 skipped bytes, a count byte kept only for layer 0,
					// 38 skipped bytes, n followed by n five-byte records, and a short tile count
					// followed by that many shorts. Only layer 0's tiles are kept.
					for (int i = 0; i < layerCount; i++) {
						GameUtils.skip(7);
						if (i == 0)
							skipCount = GameUtils.readByte();
						else
							GameUtils.readByte();
						GameUtils.skip(38);
						GameUtils.skip(GameUtils.readByte() * 5);
						int tileCount = GameUtils.readShort();
						if (i == 0) {
							segmentCodes = new short[tileCount];
							for (int t = 0; t < tileCount; t++)
								segmentCodes[t] = (short) GameUtils.readShort();
						} else
							GameUtils.skip(tileCount << 1);
					}
					trackHeader = new int[7];
					trackHeader[0] = GameUtils.readByte();
					trackHeader[1] = GameUtils.readByte();
					skyBaseTop = GameUtils.readByte() - 17;
					horizonBaseTop = GameUtils.readByte() - 20;
					parallaxFar = GameUtils.readByte();
					parallaxNear = GameUtils.readByte();
					// The three bytes become an opaque RGB colour; for example 0x12, 0x34, 0x56
					// give 0xff123456.
					skyColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					GameUtils.readByte();
					GameUtils.readByte();
					GameUtils.readByte();
					groundFogColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					fogColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					panelColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					fogStart = GameUtils.readShort();
					trackHeader[2] = GameUtils.readByte();
					trackHeader[3] = GameUtils.readByte();
					trackHeader[4] = GameUtils.readShort();
					trackHeader[5] = GameUtils.readShort();
					trackHeader[6] = GameUtils.readShort();
					groundColorEven = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					groundColorOdd = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					GameUtils.readByte();
					GameUtils.readByte();
					GameUtils.readByte();
					halfRoadWidth = GameUtils.readShort();
					keyHoldTime = GameUtils.readShort();
					leftLineColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					speedLineColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					// high nibble: number of lanes, low nibble: bit mask of open lanes
					byte laneInfo = (byte) GameUtils.readByte();
					// Example: 0x35 gives laneCount 3 and laneMask 5, so lanes 0 and 2 are open
					// and openLanes ends at 2.
					laneCount = (byte) ((laneInfo & 0x70) >> 4);
					laneMask = (byte) (laneInfo & 0xf);
					// With halfRoadWidth 300 and 3 lanes, laneWidth is 600 / 3 = 200 and laneOffset
					// is -300 + 100 = -200, so lane centres sit at -200, 0 and 200.
					laneWidth = (halfRoadWidth << 1) / laneCount;
					laneOffset = -(laneWidth * laneCount) / 2 + laneWidth / 2;
					openLanes = 0;
					for (int i = 0; i < laneCount; i++) {
						if ((laneMask >> i & 1) == 1)
							openLanes++;
					}
					bottomBandColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					tintColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					if ((markerIndex = GameUtils.readByte()) == 255)
						markerIndex = -1;
					roofSideEven = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					roofTopEven = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					roofSideOdd = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					roofTopOdd = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					roofPillarColor = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					roofHeight = GameUtils.readShort();
					beamHeight = GameUtils.readShort();
					pillarWidth = GameUtils.readShort();
					wallColorEven = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					wallColorOdd = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
					boxOffset = GameUtils.readShort();
					boxFrontShade = GameUtils.readByte();
					boxLeftShade = GameUtils.readByte();
					boxRightShade = GameUtils.readByte();
					if ((boxShapeCount = GameUtils.readByte()) != 0) {
						palette = new int[boxShapeCount];
						boxWidths = new short[boxShapeCount];
						boxHeights = new short[boxShapeCount];
						for (int i = 0; i < boxShapeCount; i++) {
							palette[i] = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
							boxWidths[i] = (short) GameUtils.readShort();
							boxHeights[i] = (short) GameUtils.readShort();
						}
					} else {
						palette = null;
						boxWidths = null;
						boxHeights = null;
					}
					// 255 in a byte field stands for "none" (-1)
					int objectCount = GameUtils.readShort();
					// When there are no objects, objectX, objectY, objectFrames and objectAnims
					// keep whatever they held before.
					if (objectCount > 0) {
						objectX = new int[objectCount];
						objectY = new int[objectCount];
						objectFrames = new short[objectCount][];
						objectAnims = new short[objectCount][];
						for (int i = 0; i < objectCount; i++) {
							int frameSet = GameUtils.readByte();
							if (frameSet == 255)
								frameSet = -1;
							int frameIndex = GameUtils.readByte();
							if (frameIndex == 255)
								frameIndex = -1;
							int animSet = GameUtils.readByte();
							if (animSet == 255)
								animSet = -1;
							int animIndex = GameUtils.readByte();
							if (animIndex == 255)
								animIndex = -1;
							if (frameSet >= 0 && frameIndex >= 0) {
								objectFrames[i] = new short[2];
								objectFrames[i][0] = (short) frameSet;
								objectFrames[i][1] = (short) frameIndex;
							}
							if (animSet >= 0 && animIndex >= 0) {
								objectAnims[i] = new short[3];
								objectAnims[i][0] = (short) animSet;
								objectAnims[i][1] = (short) animIndex;
								objectAnims[i][2] = 0;
							}
							objectX[i] = GameUtils.readShort();
							objectY[i] = GameUtils.readShort();
						}
					}
					if ((shapeCount = GameUtils.readShort()) > 0) {
						shapePartCounts = new byte[shapeCount];
						shapeParts = new short[shapeCount][][];
						shapeOutlines = new short[shapeCount][];
						for (int i = 0; i < shapeCount; i++) {
							int pointCount = GameUtils.readByte();
							if (pointCount > 0) {
								shapeOutlines[i] = new short[pointCount << 1];
								for (int k = 0; k < shapeOutlines[i].length; k++)
									shapeOutlines[i][k] = (short) GameUtils.readShort();
							}
							shapePartCounts[i] = (byte) GameUtils.readByte();
							// Part types 0 to 3 take 3 bytes, or 4, 6 or 4 shorts, after the type
							// byte; any other type leaves that part null and reads nothing more.
							shapeParts[i] = new short[shapePartCounts[i]][];
							for (int k = 0; k < shapePartCounts[i]; k++) {
								byte partType = (byte) GameUtils.readByte();
								if (partType == 0) {
									shapeParts[i][k] = new short[4];
									shapeParts[i][k][0] = (short) partType;
									shapeParts[i][k][1] = (short) GameUtils.readByte();
									shapeParts[i][k][2] = (short) GameUtils.readByte();
									shapeParts[i][k][3] = (short) GameUtils.readByte();
								} else if (partType == 1) {
									shapeParts[i][k] = new short[5];
									shapeParts[i][k][0] = (short) partType;
									shapeParts[i][k][1] = (short) GameUtils.readShort();
									shapeParts[i][k][2] = (short) GameUtils.readShort();
									shapeParts[i][k][3] = (short) GameUtils.readShort();
									shapeParts[i][k][4] = (short) GameUtils.readShort();
								} else if (partType == 2) {
									shapeParts[i][k] = new short[7];
									shapeParts[i][k][0] = (short) partType;
									shapeParts[i][k][1] = (short) GameUtils.readShort();
									shapeParts[i][k][2] = (short) GameUtils.readShort();
									shapeParts[i][k][3] = (short) GameUtils.readShort();
									shapeParts[i][k][4] = (short) GameUtils.readShort();
									shapeParts[i][k][5] = (short) GameUtils.readShort();
									shapeParts[i][k][6] = (short) GameUtils.readShort();
								} else if (partType == 3) {
									shapeParts[i][k] = new short[5];
									shapeParts[i][k][0] = (short) partType;
									shapeParts[i][k][1] = (short) GameUtils.readShort();
									shapeParts[i][k][2] = (short) GameUtils.readShort();
									shapeParts[i][k][3] = (short) GameUtils.readShort();
									shapeParts[i][k][4] = (short) GameUtils.readShort();
								}
							}
						}
					}
					if ((wallTypeCount = GameUtils.readShort()) > 0) {
						wallOffsets = new int[wallTypeCount];
						wallSides = new byte[wallTypeCount];
						wallColors = new int[wallTypeCount][2];
						for (int i = 0; i < wallTypeCount; i++) {
							wallOffsets[i] = GameUtils.readShort();
							wallSides[i] = (byte) GameUtils.readByte();
							for (int k = 0; k < 2; k++)
								wallColors[i][k] = 0xff000000 | GameUtils.readByte() << 16 | (GameUtils.readByte() & 0xff) << 8 | GameUtils.readByte() & 0xff;
						}
					}
					if ((decorCount = GameUtils.readShort()) > 0) {
						decorObjects = new byte[decorCount];
						decorValues = new short[decorCount];
						for (int i = 0; i < decorCount; i++) {
							decorObjects[i] = (byte) GameUtils.readByte();
							decorValues[i] = (short) GameUtils.readShort();
						}
					}
					// Position slots are the larger of 5 and opponentCount + 1, plus one more. For
					// example, 7 opponents give 9 pairs and 3 opponents give 6.
					int slotCount = 5;
					if (5 < opponentCount)
						slotCount = opponentCount + 1;
					Car.positions = new int[slotCount + 1][];
					for (int i = 0; i < slotCount + 1; i++)
						Car.positions[i] = new int[2];
					GameUtils.readByte();
					for (int i = 0; i < skipCount; i++)
						GameUtils.skip((segmentCount = GameUtils.readShort()) * 5);
					segmentCurves = new int[segmentCount = GameUtils.readShort()];
					segmentSlopes = new int[segmentCount];
					laneTrims = new byte[segmentCount];
					// packed segment: 5-bit signed curve, 5-bit signed slope, 6-bit flags
					for (int i = 0; i < segmentCount; i++) {
						int packed = GameUtils.readShort();
						// The curve sits in bits 11 to 15 and the slope in bits 6 to 10. Example:
						// a curve field of 18 becomes -14, and (-14 << 11) / 360 = -79 because the
						// division truncates toward zero. A slope of 5 gives 10240 / 360 = 28.
						int curve = packed >> 11 & 0x1f;
						if (curve > 15)
							curve -= 32;
						segmentCurves[i] = (curve << 11) / 360;
						int slope = packed >> 6 & 0x1f;
						if (slope > 15)
							slope -= 32;
						segmentSlopes[i] = (slope << 11) / 360;
						laneTrims[i] = (byte) (packed & 0x3f);
					}
					checkpointCount = 0;
					triggerCount = 0;
					// Scratch lists sized for the worst case of one entry per segment; they are
					// copied into exact-length arrays below.
					int[] checkpointStateList = new int[segmentCount];
					int[] checkpointSegmentList = new int[segmentCount];
					int[] checkpointIdList = new int[segmentCount];
					int[] triggerStateList = new int[segmentCount];
					int[] triggerSegmentList = new int[segmentCount];
					int[] triggerIdList = new int[segmentCount];
					for (int i = 0; i < segmentCount; i++) {
						short tile = (short) GameUtils.readShort();
						// segmentCodes is indexed by segment, so layer 0 must hold at least
						// segmentCount tiles. A zero tile there is replaced by the tile from this
						// list.
						if (segmentCodes[i] == 0)
							segmentCodes[i] = tile;
						// A high nibble of 1 marks a checkpoint whose id is the low 11 bits. A
						// high nibble of 4 names a decor entry, which maps to an object, and only
						// objects whose frame index is 3 become triggers.
						if ((segmentCodes[i] & 0xf000) == 4096) {
							checkpointStateList[checkpointCount] = 0;
							checkpointSegmentList[checkpointCount] = i;
							checkpointIdList[checkpointCount] = segmentCodes[i] & 0x7ff;
							checkpointCount++;
						}
						if ((segmentCodes[i] & 0xf000) == 16384) {
							int objectIndex = decorObjects[segmentCodes[i] & 0x7ff] & 0xff;
							if (objectFrames[objectIndex][1] == 3) {
								triggerStateList[triggerCount] = 0;
								triggerSegmentList[triggerCount] = i;
								triggerIdList[triggerCount] = segmentCodes[i] & 0x7ff;
								triggerCount++;
							}
						}
					}
					checkpointStates = new int[checkpointCount];
					checkpointSegments = new int[checkpointCount];
					checkpointIds = new int[checkpointCount];
					for (int i = 0; i < checkpointCount; i++) {
						checkpointStates[i] = checkpointStateList[i];
						checkpointSegments[i] = checkpointSegmentList[i];
						checkpointIds[i] = checkpointIdList[i];
					}
					triggerStates = new int[triggerCount];
					triggerSegments = new int[triggerCount];
					triggerIds = new int[triggerCount];
					for (int i = 0; i < triggerCount; i++) {
						triggerStates[i] = triggerStateList[i];
						triggerSegments[i] = triggerSegmentList[i];
						triggerIds[i] = triggerIdList[i];
					}
					wallFlags = new byte[segmentCount];
					for (int i = 0; i < segmentCount; i++)
						wallFlags[i] = (byte) GameUtils.readByte();
					scaledImages = new Image[objectCount + 20][];
					scaledOffsets = new byte[objectCount + 20][];
					raceReady = true;
					trackLength = 10000;
					gearViewDistances = new int[] {280, 280, 260, 250};
					gearCameraHeights = new int[] {128, 128, 120, 115};
					gearViewOffsets = new int[] {0, 0, 10, 20};
					GameUtils.close();
				} catch (Exception e) {
					// broken track data is ignored; whatever was read so far stays
				}
				// This runs after the try block, so it still applies when reading stopped part way
				// through.
				if (trackHeader[0] == 3)
					parallaxFar = 1024;
				break;
			case 4:
				// The file opened here stays open until stage 8, because stage 5 still reads from
				// it.
				GameUtils.openFile("/4");
				backgroundImage = GameUtils.loadImage(trackHeader[0]);
				horizonSprite = loadSprite(trackHeader[1], true, 0, -1);
				// 1024 ints hold the 64 by 16 texture grabbed in stage 6.
				texturePixels = new int[1024];
				roadTextures = new Image[1];
				roadLines = new Image[2][75];
				index = 0;
				break;
			case 5:
				// roadTextures has one slot, so this loads only the texture named by trackHeader[2];
				// resetting index lets stage 6 start from that slot.
				roadTextures[index] = GameUtils.loadImage(trackHeader[2 + index]);
				index = 0;
				break;
			case 6: {
				// pre-render one scaled, fog-tinted road line per width from 22 to 620
				int textureIndex = index++;
				// The texture is copied into pixelBuffer and then released right away to lower
				// peak memory before 75 images are created.
				shiftImageRows(roadTextures[textureIndex], texturePixels, 0, 64, 0, 0, 64, 16);
				roadTextures[textureIndex] = null;
				System.gc();
				Image[] lines = roadLines[textureIndex];
				int wideColor = groundFogColor;
				int narrowColor = fogColor;
				int narrowEdge = trackHeader[5];
				int wideEdge = trackHeader[6];
				int depthScale = trackHeader[4];
				int lineIndex = 0;
				// Widths 22, 30, ... 620 make (620 - 22) / 8 + 1 = 75 lines, matching the 75 slots
				// in each roadLines row. Each width needs 2 * width entries in pixelBuffer, so
				// pixelBuffer must hold at least 1240.
				for (int width = 22; width <= 620; width += 8) {
					int fade = 0;
					int fadeColor = 0;
					if (width >= wideEdge) {
						// fade runs from 0 at the edge width to 256 at the extreme width and is
						// passed to blendColor with the fog colour. For example, with wideEdge
						// 500, width 564 gives 64 * 256 / 120 = 136. Widths between the two edges
						// keep fade 0.
						fade = (width - wideEdge << 8) / (620 - wideEdge);
						fadeColor = wideColor;
					} else if (width <= narrowEdge) {
						fade = (width - narrowEdge << 8) / (22 - narrowEdge);
						fadeColor = narrowColor;
					}
					// Picks the starting texture row from the width and the depth scale, wrapped
					// to the 16 rows.
					int textureOffset = 256000 / width * 15 / depthScale % 16;
					// Fixed-point step with 8 fraction bits. Half the width times the stride is
					// about 64 << 8, so each half of a line spans one full 64-pixel texture row.
					// For example, width 64 gives stride 512, or 2 texels per pixel across 32
					// pixels.
					int stride = 32768 / width;
					for (int row = 0; row < 2; row++) {
						int textureRow = textureOffset + row;
						while (textureRow >= 16)
							textureRow -= 16;
						int position = textureRow * 64 << 8;
						int rowStart = row * width;
						for (int x = 0; x < width >> 1; x++) {
							int color = texturePixels[position >> 8];
							// Blends in the right-hand neighbour by the fraction in position &
							// 0xff, except at the last column, where the next index would fall in
							// the following row.
							if (((position >> 8) + 1) % 64 != 0)
								color = blendColor(texturePixels[(position >> 8) + 1], color, position & 0xff);
							int shaded = blendColor(fadeColor, color, fade);
							pixelBuffer[rowStart + x] = shaded;
							// Each sample is written at x and mirrored at width - x - 1, so the
							// line is symmetric about its centre.
							pixelBuffer[rowStart + (width - x - 1)] = shaded;
							position += stride;
						}
					}
					lines[lineIndex++] = Image.createRGBImage(pixelBuffer, width, 2, false);
				}
				break;
			}
			case 7:
				lineLaneWidths = new short[75];
				for (int i = 0; i < 75; i++) {
					// Uses row 0 widths only; lines with no image keep a width of 0.
					if (roadLines[0][i] != null)
						lineLaneWidths[i] = (short) (roadLines[0][i].getWidth() / laneCount);
				}
				trackHeader = null;
				texturePixels = null;
				System.gc();
				break;
			case 8:
				GameUtils.close();
				break;
			case 9:
				releaseLayers(false);
				break;
			case 10:
				enabledFlags[3] = true;
				enabledFlags[4] = true;
				enabledFlags[42] = true;
				enabledFlags[43] = true;
				break;
			case 11:
				enabledFlags[26] = true;
				enabledFlags[28] = true;
				break;
			case 12: {
				playerSprite = new Car(0);
				playerSpriteId = readCarData(carEntries[controlValues[0]][0], playerSprite);
				enabledFlags[playerSpriteId] = true;
				if (overlaySpriteId > 0)
					enabledFlags[overlaySpriteId] = true;
				trafficCars = new Car[2];
				for (int i = 0; i < 2; i++)
					trafficCars[i] = new Car(4);
				if (enemyActive) {
					enabledFlags[2] = true;
					(aiCar = new Car(2)).params = new short[12];
					aiCar.params[6] = 95;
					aiCar.params[9] = 160;
				}
				if (bossActive) {
					(bossSprite = new Car(1)).copyFrom(playerSprite);
					bossSprite.params[9] /= 2;
				}
				System.gc();
				enabledFlags[1] = true;
				index = 0;
				GameUtils.openFile("/5");
				break;
			}
			case 13:
				// loads one enabled sprite per call and stays on this stage until all are done
				while (index < 44 && !enabledFlags[index])
					index++;
				if (index < 44) {
					// Slots 42, 43 and 28 are loaded with the flag set and built at once; all
					// others are loaded without building.
					if (index != 42 && index != 43 && index != 28) {
						ensureSprite(index, false);
					} else {
						ensureSprite(index, true);
						sprites[index].release();
					}
					index++;
					stage--;
					break;
				}
				index = 0;
				GameUtils.close();
				break;
			case 14:
				sprites[4].load(0, 8, -1, -1);
				for (int i = 0; i < sprites[4].paletteColours[0].length; i++) {
					// Every pixel with any alpha bits set is replaced by tintColor, so fully
					// transparent pixels stay transparent.
					if ((sprites[4].paletteColours[0][i] & ~0xffffff) != 0)
						sprites[4].paletteColours[0][i] = tintColor;
				}
				sprites[3].load(0, 0, -1, -1);
				sprites[3].release();
				sprites[4].load(0, 0, 7, -1);
				sprites[4].release();
				break;
			case 15:
				sprites[26].load(0, 0, -1, -1);
				sprites[26].release();
				break;
			case 16:
				// Both entries then refer to the same sheet.
				fonts[1] = fonts[0];
				roadSprite = sprites[26];
				// Car's shared sprite fields are set here, after stages 13 to 15 have loaded and
				// built the sheets; playerOverlay is null when no overlay id was given.
				Car.playerSprite = sprites[playerSpriteId];
				if (overlaySpriteId > 0)
					Car.playerOverlay = sprites[overlaySpriteId];
				else
					Car.playerOverlay = null;
				Car.bodySprite = sprites[3];
				Car.paintSprite = sprites[4];
				break;
			case 17:
				if (bossActive) {
					// The opponent count is capped at opponentColors.length. For example, 5
					// opponents with 4 colour slots give lastOpponent 3.
					lastOpponent = (opponentCount > opponentColors.length ? opponentColors.length : opponentCount) - 1;
					for (int i = 0; i < (opponentCount > opponentColors.length ? opponentColors.length : opponentCount); i++)
						opponentColors[i] = GameUtils.randomInt(0, sprites[playerSpriteId].paletteCount);
					for (int i = 0; i < (opponentCount > opponentColors.length ? opponentColors.length : opponentCount); i++) {
						// The player's sheet and overlay are switched to each opponent's palette
						// before its two colours are read and tinted into the ColorTable entries.
						sprites[playerSpriteId].setPalette(opponentColors[i]);
						sprites[overlaySpriteId].setPalette(opponentColors[i]);
						int primaryFrame = sprites[playerSpriteId].getFrameIndex(2, 0);
						cacheScaledSprite(ColorTable.primary[i], playerSpriteId, primaryFrame, -1, -1, 4);
						int secondaryFrame = sprites[playerSpriteId].getFrameIndex(1, 0);
						cacheScaledSprite(ColorTable.secondary[i], playerSpriteId, secondaryFrame, -1, -1, 1);
					}
				}
				index = 0;
				break;
			case 18:
				// Stage 17 resets index, so this stage takes two calls: index 1 repeats the stage
				// and index 2 lets it advance.
				if (++index < 2)
					stage--;
				break;
			case 19: {
				Sprite player = sprites[playerSpriteId];
				int frameIndex = carPalette;
				player.palette = carPalette;
				// The same frame index is loaded for the player sheet and, when an overlay id is
				// nonzero, for the overlay too.
				player.load(frameIndex, 0, -1, -1);
				player.release();
				if (overlaySpriteId != 0) {
					sprites[overlaySpriteId].palette = carPalette;
					sprites[overlaySpriteId].load(frameIndex, 0, -1, -1);
					sprites[overlaySpriteId].release();
				}
				break;
			}
			case 20:
				if (enemyActive) {
					cacheScaledSprite(3, 2, 2, -1, -1, 3);
					cacheScaledSprite(2, 2, 1, -1, -1, 3);
					// After the tinting, slot 2 is cleared so its memory can be collected by the
					// gc call below.
					sprites[2] = null;
				}
				System.gc();
				break;
			case 21:
				cacheScaledSprite(5, 4, 1, -1, -1, 1);
				releaseLayers(true);
				break;
			case 22:
				// Creates the 128 by 50 off-screen image that drawBanner renders race banners into.
				bannerGraphics = (bannerImage = Image.createImage(128, 50)).getGraphics();
				hudValues = new int[1];
				resetRace();
				break;
			case 23:
				// Only this stage returns true. It skips the increment, so later calls land in the
				// default case.
				enabledFlags = null;
				loadingHint = "";
				System.gc();
				return true;
			default:
				break;
		}

		stage++;
		// Runs a collection after every stage so that memory freed by one stage is reclaimed
		// before the next one allocates.
		System.gc();
		return false;
	}

    /*
     * Holds the game's shared state in static fields and draws the in-game heads-up panel on the
     * Canvas. clearLevelData drops every per-level table, image and car so the garbage collector can
     * reclaim them, and sfxEnabled runs a numbered loading sequence one step per call. initHud
     * sets the bar widths, the score and the cursor marker, and drawHud then paints the panel each
     * frame, picking widgets from the displayFlags bits and the bonusCount mode. gameState sets how
     * the panel behaves: 0 and 1 load a countdown and force redraws, while 2 lets drawn widgets clear
     * their flags so they are not drawn again.
     */
  
  /**
   * Drops every reference to level-specific data so the System.gc call at the end can reclaim it.
   * Nested arrays are emptied row by row before the outer reference is cleared. Cars are released
   * before being nulled. aiCar and bossSprite are freed only when enemyActive or bossActive is
   * set; otherwise they keep their references.
   */
  private static void clearLevelData()
  {
    trackHeader = null;
    
    gameState = 0;
    GameUtils.stopSound(0);
    GameUtils.clearBuffers(0);
    // Calls GameUtils.releaseSound for indices 1 through 21. An exception from one index is printed,
    // and the loop goes on with the next index.
    for (int i = 1; i < 22; i++) {
      try
      {
        GameUtils.releaseSound(i);
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }
    viewSegments = null;
    rowWorldX = null;
    rowWorldZ = null;
    rowWorldY = null;
    rowStepX = null;
    rowStepZ = null;
    rowStepY = null;
    rowScale = null;
    clipBottom = null;
    clipLeft = null;
    clipWidth = null;
    rowFrontCount = null;
    rowBackCount = null;
    if (rowFrontCars != null)
    {
      for (int i = 0; i < rowFrontCars.length; i++) {
        rowFrontCars[i] = null;
      }
      rowFrontCars = null;
    }
    if (rowBackCars != null)
    {
      for (int i = 0; i < rowBackCars.length; i++) {
        rowBackCars[i] = null;
      }
      rowBackCars = null;
    }
    rowScreenX = null;
    rowScreenY = null;
    rowScreenWidth = null;
    
    backgroundImage = null;
    
    horizonSprite = null;
    
    segmentCurves = null;
    segmentSlopes = null;
    laneTrims = null;
    palette = null;
    boxWidths = null;
    boxHeights = null;
    objectX = null;
    objectY = null;
    lineLaneWidths = null;
    if (objectFrames != null)
    {
      for (int i = 0; i < objectFrames.length; i++) {
        objectFrames[i] = null;
      }
      objectFrames = null;
    }
    if (objectAnims != null)
    {
      for (int i = 0; i < objectAnims.length; i++) {
        objectAnims[i] = null;
      }
      objectAnims = null;
    }
    decorObjects = null;
    decorValues = null;
    segmentCodes = null;
    wallFlags = null;
    if (roadLines != null)
    {
      for (int i = 0; i < roadLines.length; i++)
      {
        if (roadLines[i] != null) {
          for (int j = 0; j < roadLines[i].length; j++) {
            roadLines[i][j] = null;
          }
        }
        roadLines[i] = null;
      }
      roadLines = null;
    }
    shapePartCounts = null;
    shapeOutlines = null;
    if (shapeParts != null)
    {
      for (int i = 0; i < shapeParts.length; i++)
      {
        if (shapeParts[i] != null)
        {
          for (int j = 0; j < shapeParts[i].length; j++) {
            shapeParts[i][j] = null;
          }
          shapeParts[i] = null;
        }
      }
      shapeParts = null;
    }
    gearViewDistances = null;
    gearCameraHeights = null;
    gearViewOffsets = null;
    Car.lanes = null;
    Car.lastImage = null;
    Car.lastImage2 = null;
    roadSprite = null;
    if (playerSprite != null)
    {
      playerSprite.release();
      playerSprite = null;
    }
    if ((enemyActive) && (aiCar != null))
    {
      aiCar.release();
      aiCar = null;
    }
    if ((bossActive) && (bossSprite != null))
    {
      bossSprite.release();
      bossSprite = null;
    }
    if (trafficCars != null)
    {
      for (int i = 0; i < trafficCars.length; i++) {
        if (trafficCars[i] != null)
        {
          trafficCars[i].release();
          trafficCars[i] = null;
        }
      }
      trafficCars = null;
    }
    if (Car.cars != null)
    {
      for (int i = 0; i < Car.cars.length; i++) {
        Car.cars[i] = null;
      }
      Car.cars = null;
    }
    hudValues = null;
    if (scaledOffsets != null)
    {
      for (int i = 0; i < scaledOffsets.length; i++) {
        scaledOffsets[i] = null;
      }
      scaledOffsets = null;
    }
    if (scaledImages != null)
    {
      for (int i = 0; i < scaledImages.length; i++) {
        scaledImages[i] = null;
      }
      scaledImages = null;
    }
    bannerImage = null;
    bannerGraphics = null;
    
    GameUtils.resetSprites();
    // Sprite slot 27 is kept across levels, while the other 43 of the 44 slots are unloaded and
    // cleared.
    for (int i = 0; i < 44; i++) {
      if (i != 27)
      {
        if (sprites[i] != null) {
          sprites[i].dispose();
        }
        sprites[i] = null;
      }
    }
    wallOffsets = null;
    wallSides = null;
    wallColors = null;
    Car.keys = null;
    System.gc();
  }
  
  /**
   * Performs one loading step chosen by stage, then advances stage and returns false. Stages with
   * no case, such as 2, just advance. Stage 7 ensures layer 32 and returns true without
   * incrementing, so stage stays at 7 and every later call repeats that step and returns true.
   */
  private static boolean loadSplashStep()
  {
    // Collects garbage before each step so memory freed earlier is available to the load that
    // follows.
    System.gc();
    switch (stage)
    {
    case 1: 
      saveGame();
      break;
    case 4: 
      splashSprite = new Sprite();
      splashSprite = loadSprite(1, false, 0, -1);
      break;
    case 6: 
      ensureSprite(28, true);
      break;
    case 7: 
      ensureSprite(32, true);
      return true;
    case 3: 
      GameUtils.openFile("/4");
      break;
    case 5: 
      GameUtils.openFile("/5");
    }
    stage += 1;
    return false;
  }
  
  private static int randomValue()
  {
    return GameUtils.randomInt(1, 5);
  }
  
  /**
   * Replaces the current explosion only when none is running (explosionTimer <= 0) or the new strength
   * is at least the stored shakeLevel. A weaker request therefore cannot cut a stronger one
   * short. Example: while level 3 runs, a call with strength 2 is ignored, but strength 3 or 5 restarts
   * it. shakeSign is always reset to 1, and the timer restarts at the full duration.
   */
  static void startExplosion(int duration, int x, int y, int shakeStrength)
  {
    if ((explosionTimer <= 0) || (shakeLevel <= shakeStrength))
    {
      explosionDuration = duration;
      shakeX = x;
      shakeY = y;
      shakeLevel = shakeStrength;
      shakeSign = 1;
      explosionTimer = duration;
    }
  }
  
  /**
   * Stops the explosion and returns graphics to an untranslated origin, so no offset is left over
   * for later drawing.
   */
  private static void resetExplosion()
  {
    explosionTimer = 0;
    moveOrigin(0, 0);
  }
  
  /**
   * Graphics.translate is relative, so the call moves by the difference between the target and the
   * stored origin. Example: going from (3,-2) to (0,0) translates by (-3, 2). Updating drawOriginX and
   * originY afterwards keeps later calls absolute.
   */
  private static void moveOrigin(int x, int y)
  {
    graphics.translate(x - drawOriginX, y - originY);
    drawOriginX = x;
    originY = y;
  }
  
  private static void resetClip()
  {
    setScreenClip(0, 0, 128, 160);
  }
  
  /**
   * Subtracts the current origin, so the panel lands at the same screen position whatever
   * translation is active. The width is fixed at 128, and the x position comes from drawOriginX alone.
   */
  private static void setScreenClip(int x, int y, int w, int h)
  {
    Sprite.setClip(graphics, 0 - drawOriginX, y - originY, 128, h);
  }
  
  /**
   * Prepares the panel before play. It stores the given flags plus bit 2048, enters gameState 0
   * (countdown 800), takes the bar length from frame 0 of sprite 42, and builds the cursor marker
   * from sprite 43.
   */
  private static void initHud(int menuLevel, int flags)
  {
    displayFlags = flags;
    setGameState(0);
    displayFlags |= 2048;
    
    barWidth = sprites[42].getFrameWidth(0);
    sprites[42].setPalette(0);
    
    // Both values act as percentages of barWidth. The multiply comes before the divide to keep
    // precision: with barWidth 40 and manaPercent 25, manaBarWidth = 25 * 40 / 100 = 10.
    int healthPercent = approach(stepSmall, stepMedium, 2048) * 3;
    int manaPercent = approach(stepLarge, stepMax, 2048);
    healthBarWidth = (healthPercent * barWidth / 100);
    manaBarWidth = (manaPercent * barWidth / 100);
    
    boostBar = 0;
    
    shakeTimer = 0;
    
    // Both scores start equal, so the score widget sees no change until currentScore moves.
    score = (currentScore = GameUtils.toFixed(0));
    
    cursorMarker = new Marker(sprites[43], 0, 0, null);
    Marker marker = cursorMarker;
    marker.animation = 0;
    marker.frame = 0;
    // state caches the frame index for this frame and seq. Drawing later checks state >= 0 to
    // choose the two-index drawFrame.
    marker.tick = marker.sprite.getFrameIndex(marker.animation, marker.frame);
    marker.holdLast = false;
  }
  
  /**
   * Paints one frame of the panel. The origin is reset and the background panel is drawn first, so
   * widgets land at screen coordinates. Each widget checks its displayFlags bit. Several redraw
   * only on a full redraw (redrawBackground set or panelDrawn false) or when their value changed.
   */
  private static void drawHud()
  {
    // State 1 always forces a full redraw. panelDrawn is set true again only at the end of a frame
    // drawn in state 2.
    if (gameState == 1) {
      panelDrawn = false;
    }
    moveOrigin(0, 0);
    setScreenClip(0, 0, 128, 160);
    // A full redraw resets the score and restores defaultFlags plus 2048, so every widget is drawn
    // again. It also sets redrawBackground so the checks below take their redraw branches.
    if ((redrawBackground) || (!panelDrawn))
    {
      resetScore();
      displayFlags = defaultFlags;
      displayFlags |= 2048;
      forceRedraw = false;
      panelDrawn = false;
      redrawBackground = true;
    }
    drawSoftKey();
    // In state 0 only the panel and the lap bar are drawn.
    if (gameState == 0) {
      return;
    }
    if (((displayFlags & 0x1) != 0) && (bonusCount != 1))
    {
      graphics.setColor(panelColor);
      if (bonusCount != 4)
      {
        sprites[43].drawFrame(graphics, racePosition + 1, 96, 14, 0);
        if ((redrawBackground) || (!panelDrawn))
        {
          fonts[0].setPalette(1);
          sprites[43].drawFrame(graphics, 34, 105, 14, 0);
        }
        int time;
        // In mode 3, once a lap is recorded, the shown value counts down. Example: opponentCount 5
        // and lap 2 give 5 - 2 + 1 = 4. Otherwise opponentCount is shown unchanged.
        if ((bonusCount == 3) && (playerSprite.rank != 0)) {
          time = opponentCount - playerSprite.rank + 1;
        } else {
          time = opponentCount;
        }
        if ((redrawBackground) || (!panelDrawn) || (bonusCount == 3)) {
          sprites[43].drawFrame(graphics, time + 11, 113, 16, 0);
        }
      }
      clearFlags(1);
    }
    if ((displayFlags & 0x8) != 0)
    {
      // Sequence 25 is the default. Mode 1 with a bonus uses 13, and mode 4 uses 14.
      int animSequence = 25;
      if ((bonusCount == 1) && (hasBonus)) {
        animSequence = 13;
      } else if (bonusCount == 4) {
        animSequence = 14;
      }
      sprites[42].setPalette(0);
      sprites[42].drawFrame(graphics, 0, 0, animSequence, 0);
      sprites[42].drawFrame(graphics, 1, 0, animSequence, 0);
      // Gauge colour depends on how far the value is from its maximum
      if (Car.boost < Car.maxBoost / 2) {
        sprites[42].setPalette(1);
      } else if ((Car.maxBoost / 2 <= Car.boost) && (Car.boost < Car.maxBoost)) {
        sprites[42].setPalette(3);
      } else {
        sprites[42].setPalette(2);
      }
      // The top layer is offset by barWidth - boostBar. With barWidth 40 and boostBar
      // 10, the offset is -30.
      sprites[42].drawFrame(graphics, 1, 0 - (barWidth - boostBar), animSequence, 0);
    }
    if ((displayFlags & 0x10) != 0)
    {
      if ((displayFlags & 0x4000) != 0)
      {
        // lastScore records the value last drawn, so the score is redrawn only when it changes or
        // on a full redraw. Bit 0x4000 moves it from row 4 to row 1.
        if ((currentScore != lastScore) || (!panelDrawn))
        {
          drawScore(127 + hudOffset, 1);
          lastScore = currentScore;
        }
      }
      else if ((currentScore != lastScore) || (!panelDrawn))
      {
        drawScore(127 + hudOffset, 4);
        lastScore = currentScore;
      }
    }
    if (((displayFlags & 0x4000) != 0) && ((displayFlags & 0x1000) != 0))
    {
      // When the score is also shown, the speed display moves down to row 14 to sit below it.
      if ((displayFlags & 0x10) != 0) {
        drawGauge(0 + hudOffset, 14);
      } else {
        drawGauge(0 + hudOffset, 1);
      }
    }
    if ((displayFlags & 0x100) != 0)
    {
      int hudX = 0 + hudOffset;
      if ((!hasBonus) && (bonusCount != 4))
      {
        sprites[43].drawFrame(graphics, 24, hudX, 13, 0);
        formatTime(raceTime, true, true, false);
        // textBuffer holds the text built by the formatTime call just before it.
        fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), hudX + 3, 15, 0);
      }
    }
    int timer;
    if (bonusCount == 1)
    {
      if (hasBonus)
      {
        drawTimeTable(71, 13);
      }
      else
      {
        // Ranks 0, 1 and 2 or more pick frames 35, 36 and 37 and the matching rankThresholds entry.
        if (carRank == 0)
        {
          sprites[43].drawFrame(graphics, 35, 89, 22, 0);
          timer = rankThresholds[0];
        }
        else if (carRank == 1)
        {
          sprites[43].drawFrame(graphics, 36, 89, 22, 0);
          timer = rankThresholds[1];
        }
        else
        {
          sprites[43].drawFrame(graphics, 37, 89, 22, 0);
          timer = rankThresholds[2];
        }
        fonts[0].setPalette(4);
        formatTime(timer, true, false, false);
        graphics.setColor(panelColor);
        Sprite.fillRect(graphics, 99, 18, 29, 10);
        fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 102, 22, 6);
        fonts[0].setPalette(1);
      }
      if (finalStage)
      {
        // remaining is shifted right 12 bits and compared with three thresholds. Example: with
        // stageBounds[trackId][2] = 30, the thresholds are 10, 20 and 30. The banner is requested
        // on every frame the shifted value matches.
        int remaining = GameUtils.toFixed(LevelData.stageBounds[trackId][2]) - raceTime;
        fonts[0].setPalette(1);
        for (int i = 0; i < 3; i++) {
          if (remaining >> 12 == LevelData.stageBounds[trackId][2] / 3 * i + 10) {
            drawBanner(GameUtils.getText(51), 8192, 0);
          }
        }
      }
    }
    if (bonusCount == 4)
    {
      if (hasBonus)
      {
        drawScoreTable(100, 14);
      }
      else
      {
        // Here rank above 2 gives frame 37, rank 2 gives 36, and ranks 0 and 1 both give frame 35.
        if (carRank > 2)
        {
          sprites[43].drawFrame(graphics, 37, 65, 20, 0);
          timer = rankThresholds[2];
        }
        else if (carRank > 1)
        {
          sprites[43].drawFrame(graphics, 36, 65, 20, 0);
          timer = rankThresholds[1];
        }
        else
        {
          sprites[43].drawFrame(graphics, 35, 65, 20, 0);
          timer = rankThresholds[0];
        }
        // Splits carsPassed into two digits, e.g. 17 into 1 and 7. The tens digit is drawn only
        // when nonzero, but x still advances by 3 plus twice the width of that digit frame.
        int lapTens = carsPassed / 10;
        int lapOnes = carsPassed % 10;
        int digitX = 78;
        int digitY = 15;
        if (lapTens > 0) {
          sprites[43].drawFrame(graphics, 0 + lapTens, digitX, digitY, 0);
        }
        digitX += 3 + 2 * sprites[43].getFrameWidth(0 + lapTens);
        
        sprites[43].drawFrame(graphics, 0 + lapOnes, digitX, digitY, 0);
        
        digitX = 95;
        sprites[43].drawFrame(graphics, 34, digitX, digitY, 0);
        digitX = 102;
        sprites[43].drawFrame(graphics, 10 + timer, digitX, digitY + 2, 0);
      }
      // Time left until raceTimeLimit, clamped so it never shows below zero.
      timer = raceTimeLimit - raceTime;
      if (timer <= 0) {
        timer = 0;
      }
      formatTime(timer, true, true, false);
      sprites[43].drawFrame(graphics, 24, 0, 1, 0);
      
      fonts[0].setPalette(2);
      fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 2, 2, 0);
    }
    if (bonusCount == 6)
    {
      // Shows the negated raceTime, clamped at zero. Example: raceTime -300 shows 300, and any
      // positive raceTime shows 0.
      int remaining = -raceTime;
      if (remaining <= 0) {
        remaining = 0;
      }
      formatTime(remaining, true, true, false);
      fonts[0].setPalette(4);
      
      fonts[0].drawString(graphics, new StringBuffer().append("").append(textBuffer).toString(), 64, 2, 17);
      
      fonts[0].setPalette(1);
    }
    if (((displayFlags & 0x200) != 0) && (bonusCount != 4))
    {
      int hudX = 0 + hudOffset;
      int time;
      // Shows lap 1 before the first lap is recorded and caps the lap at raceLaps. Example: lap 4
      // with raceLaps 3 shows "3 / 3".
      if ((time = playerSprite.rank) == 0) {
        time = 1;
      } else if (playerSprite.rank > raceLaps) {
        time = raceLaps;
      }
      sprites[43].drawFrame(graphics, 25, hudX, 1, 0);
      
      String s = new StringBuffer().append(GameUtils.getText(20)).append(" ").append(time).append(" / ").append(raceLaps).toString();
      
      fonts[0].drawString(graphics, s, hudX + 3, 3, 0);
      clearFlags(512);
    }
    if ((displayFlags & 0x1000) != 0)
    {
      int y = 1 + hudOffset;
      int speedPercent = toDisplaySpeed(playerSprite.carSpeed);
      int targetPercent = toDisplaySpeed(playerSprite.maxSpeed);
      // Holds the readout at the target while it exceeds the target by less than 10 and the game
      // is running. Example: 105 against 100 shows 100, but 112 shows 112.
      if ((speedPercent > targetPercent) && (speedPercent - targetPercent < 10) && (!nitroActive)) {
        speedPercent = targetPercent;
      }
      if (speedPercent < 0) {
        speedPercent = 0;
      }
      shownGaugeValue = speedPercent;
      
      sprites[43].drawFrame(graphics, 20, 130, y, 0);
      sprites[43].drawFrame(graphics, metricUnits ? 21 : 22, 104, y, 0);
      
      // Example: 105 gives hundreds 1, tens 0 and ones 5. Tens is drawn whenever hundreds is, so
      // the middle zero still appears.
      int hundreds = speedPercent / 100;
      int tens = (speedPercent - hundreds * 100) / 10;
      int ones = speedPercent % 10;
      if (hundreds > 0)
      {
        // The cursor marker is drawn only for three-digit values, and only when randomHit
        // allows it.
        if (randomHit())
        {
          Marker marker = cursorMarker;
          marker.x = 162;
          marker.y = y + 36;
          if (marker.animation >= 0)
          {
            if (marker.sprite != null)
            {
              int markerX = marker.x;
              int markerY = marker.y;
              // Offset by the position of every linked marker
              for (Marker linked = marker.parentMarker; linked != null; linked = linked.parentMarker)
              {
                markerX += linked.x;
                markerY += linked.y;
              }
              // A cached state picks the frame-and-seq draw. Otherwise the marker falls back to
              // drawAt with frame, then to drawFrame with seq alone.
              if (marker.tick >= 0) {
                marker.sprite.drawFrame(graphics, marker.animation, marker.frame, markerX, markerY, 0);
              } else if (marker.animation >= 0) {
                marker.sprite.drawFrame(graphics, marker.animation, markerX, markerY, 0);
              } else if (marker.frame >= 0) {
                marker.sprite.drawFrame(graphics, marker.frame, markerX, markerY, 0);
              }
            }
          }
        }
        sprites[43].drawFrame(graphics, digitFrames[hundreds], 83, y + 1, 0);
      }
      if ((tens > 0) || (hundreds > 0)) {
        sprites[43].drawFrame(graphics, digitFrames[tens], 89, y + 1, 0);
      }
      sprites[43].drawFrame(graphics, digitFrames[ones], 95, y + 1, 0);
      
      // drawnNeedle records rpmNeedle as it was at the last speed draw.
      drawnNeedle = rpmNeedle;
      clearFlags(4096);
    }
    if ((displayFlags & 0x2000) != 0)
    {
      int y = 64 - hudOffset;
      // While effectTimer is positive, the effect text is shown and the timer drops by frameDelta
      // each frame. After that, the sprite 26 frames play one per frame, and effectId becomes -1
      // after the last frame, which ends the effect.
      if (effectId > 0) {
        if (effectTimer > 0)
        {
          sprites[26].drawFrame(graphics, 4, y, 10, 0);
          
          fonts[0].setPalette(0);
          fonts[0].drawString(graphics, local(effectId), y, 14, 17);
          effectTimer -= frameDelta;
        }
        else
        {
          int numFrames = sprites[26].frameCount(0);
          sprites[26].drawFrame(graphics, 0, effectFrame++, y, 10, 0);
          if (effectFrame >= numFrames) {
            effectId = -1;
          }
        }
      }
    }
    if ((bannerText != null) && (!roundOver))
    {
      // A banner with a positive phase expires once the summed frameDelta reaches bannerDuration.
      // Example: phase 1000 at 50 per frame lasts 20 frames. Phase 0 never expires here.
      if (bannerDuration > 0)
      {
        bannerElapsed += frameDelta;
        if (bannerElapsed >= bannerDuration)
        {
          bannerText = null;
          bannerDuration = 0;
          bannerElapsed = 0;
        }
      }
      if (bannerText != null)
      {
        setClipRect(0, 0, 128, 160);
        Sprite.drawImage(graphics, bannerImage, 64, 42, 17);
      }
    }
    // bestPosition follows racePosition downward, so the banner is requested once for each drop below the
    // previous lowest value.
    if (racePosition < bestPosition)
    {
      bestPosition = racePosition;
      
      drawBanner(GameUtils.getText(32), 8192, 0);
    }
    if (gameState == 2) {
      panelDrawn = true;
    }
    // From frameCounter 108 onward, the lap bar is drawn again on top of everything else.
    if (activeScreen >= 108) {
      drawSoftKey();
    }
  }
  
  /**
   * Clears bits only in state 2, so widgets drawn in states 0 and 1 keep their flags and draw
   * again next frame. Example: displayFlags 0x1201 with flags 512 becomes 0x1001.
   */
  private static void clearFlags(int flags)
  {
    if (gameState == 2) {
      displayFlags &= (flags ^ 0xFFFFFFFF);
    }
  }
  
  /**
   * True only in state 2. The mode argument plays no part in the result.
   */
  private static boolean isRunning(int mode)
  {
    return 2 == gameState;
  }
  
  /**
   * States 0 and 1 load countdown 800, and state 2 sets it to 0; all three reset
   * hudOffset. Any other value only sets gameState.
   */
  private static void setGameState(int newState)
  {
    switch (newState)
    {
    case 0: 
    case 1: 
      hudOffset = 0;
      countdown = 800;
      break;
    case 2: 
      hudOffset = 0;
      countdown = 0;
    }
    gameState = newState;
  }

    /*
     * Runs the per-frame race logic and heads-up display for a 128 by 160 pixel MIDP canvas.
     * updateRace advances the player, ghost and opponent cars, works out race position, and moves the
     * camera, background parallax and screen shake. updateHud steps the start countdown and then,
     * while racing, the boost bar, the score ticker, bonus messages and the rev needle. Each HUD block
     * runs only when its bit is set in displayFlags. The drawing helpers render the gauge, score,
     * high-score tables and banner into the shared static graphics, so all of these methods work
     * through the class's static fields rather than through instances.
     */

    /**
     * Called once per frame with the elapsed time; only the block for the current gameState runs.
     */
    private static void updateHud(int delta) {
        if (playerSprite.segment != lastSegment) {
            lastSegment = playerSprite.segment;
        }
        switch (gameState) {
            case 1: {
                // When the countdown runs out it is clamped to 0 and the state switches to racing.
                // The return means the racing blocks first run on the next call.
                countdown -= delta;
                hudOffset = 0 * countdown / 800;
                if (countdown <= 0) {
                    countdown = 0;
                    setGameState(2);
                    return;
                }
                break;
            }
            case 2: {
                if ((displayFlags & 8) != 0) {
                    if (playerSprite.crashed) {
                        nitroActive = false;
                        Car.resetBoost();
                    } else {
                        // Scales the boost level to pixels. For example, level 300 of max 600 with
                        // barWidth 40 gives 20; a level above max is clamped to the full width.
                        boostBar = Car.boost * barWidth / Car.maxBoost;
                        if (boostBar > barWidth) {
                            boostBar = barWidth;
                        }
                        // With no reserve the mark collapses onto the bar end, so nothing extra is
                        // shown.
                        if (Car.boostReserve > 0) {
                            boostBarMark = Car.boostMark * barWidth / Car.maxBoost;
                        } else {
                            boostBarMark = boostBar;
                        }
                    }
                }
                // The shown score climbs by scoreStep per frame and never overshoots. For example,
                // shown 90, real 100 and step 25 gives 115, which is clamped to 100.
                if ((displayFlags & 0x10) != 0 && score > currentScore) {
                    currentScore += scoreStep;
                    if (currentScore > score) {
                        currentScore = score;
                    }
                }
                if ((displayFlags & 0x800) != 0 && !roundOver) {
                    // Dropping below the redline rearms the max-rev award and clears its timer, so
                    // the hold has to start again.
                    if (playerSprite.carSpeed < playerSprite.redline) {
                        maxRevAwarded = false;
                        maxRevTime = 0L;
                    }
                    if (playerSprite.sideSlip <= 0) {
                        sideStreak = 0;
                    }
                    // resetMessages sets -1; this seeds the current position so the first racing
                    // frame isn't taken as an overtake.
                    if (bestPosition == -1) {
                        bestPosition = racePosition;
                    }
                    if (playerSprite.bonusState == 0) {
                        bonusStreak = 0;
                    }
                    // Suppresses bonus detection for exactly one frame.
                    if (skipMessageCheck) {
                        skipMessageCheck = false;
                    } else if (racePosition < bestPosition) {
                        bestPosition = racePosition;
                        postMessage(0, "" + GameUtils.getText(32) + "\\0", Clock.messageTime, 50, 1);
                    } else if (playerSprite.sideSlip > 0 && !playerSprite.crashed) {
                        // Awarded at most once per segment, so a long slide pays once for each
                        // segment it crosses.
                        if (playerSprite.segment != lastSideSegment) {
                            lastSideSegment = playerSprite.segment;
                            ++sideStreak;
                            postMessage(1, "", Clock.messageTime, 50, 2);
                        }
                    } else if (playerSprite.bonusState != 0) {
                        if (playerSprite.segment != lastBonusSegment) {
                            lastBonusSegment = playerSprite.segment;
                            ++bonusStreak;
                            ++bonusSegmentCount;
                            // Pays 100 above speedLimit and 50 otherwise.
                            int points = playerSprite.carSpeed > speedLimit ? 100 : 50;
                            postMessage(2, "", Clock.messageTime, points, 2);
                        }
                    } else if (playerSprite.carSpeed >= playerSprite.redline && !maxRevAwarded) {
                        // The deadline is set on the first frame at the redline. The award fires
                        // once after 3000 ms of continuous redline and stays off until rpm drops
                        // below it.
                        if (maxRevTime == 0L) {
                            maxRevTime = System.currentTimeMillis() + 3000L;
                        }
                        if (System.currentTimeMillis() >= maxRevTime) {
                            maxRevAwarded = true;
                            postMessage(3, "", Clock.messageTime, 50, 1);
                        }
                    }
                    // While the message lasts it counts down by frameTime. On expiry its pending
                    // points are banked (if bit 0x10 is set) and the priority is cleared so any
                    // message can follow.
                    if (messageTimer > 0) {
                        messageTimer -= frameDelta;
                    } else {
                        if ((displayFlags & 0x10) != 0 && pendingPoints > 0) {
                            addScore(pendingPoints);
                            pendingPoints = 0;
                        }
                        messagePriority = -1;
                        messageType = -1;
                    }
                }
                if ((displayFlags & 0x1000) != 0) {
                    // The needle starts at Clock.gaugeStart and sweeps up to -gaugeStart units
                    // across the gear's range.
                    rpmNeedle = Clock.gaugeStart;
                    int gear = Car.gear;
                    // Neutral (gear 0) uses first gear's limits, so the indices below stay at 0 or
                    // above.
                    if (gear < 1) {
                        gear = 1;
                    }
                    int lowLimit = playerSprite.gearLimits[gear - 1];
                    int highLimit = playerSprite.gearLimits[gear];
                    // The lower bound drops by half the previous gear's span. With limits 0, 1000,
                    // 2000 in gear 2, low becomes 500 and high 2000, so after an upshift the
                    // needle doesn't start at zero.
                    if (gear > 1) {
                        lowLimit -= (lowLimit - playerSprite.gearLimits[gear - 2]) / 2;
                    }
                    // Linear position within the range, clamped to 0..-gaugeStart. For example,
                    // gaugeStart -90 and rpm 1250 in the range above gives 750*90/1500 = 45.
                    int sweep = (playerSprite.carSpeed - lowLimit) * (0 - Clock.gaugeStart) / (highLimit - lowLimit);
                    if (sweep > 0 - Clock.gaugeStart) {
                        sweep = 0 - Clock.gaugeStart;
                    } else if (sweep < 0) {
                        sweep = 0;
                    }
                    rpmNeedle += sweep;
                    // Eases the needle from drawnNeedle toward the target at a rate of delta*5
                    // out of 4096. A 16 ms step moves it about 2% of the way.
                    rpmNeedle = approach(drawnNeedle, rpmNeedle, delta * 5);
                    // near the top of the gear's range the needle jitters
                    if (playerSprite.carSpeed >= highLimit - (Car.gear == 0 ? 4096 : (playerSprite.gearLimits[Car.gear] - (Car.gear == 1 ? playerSprite.gearLimits[Car.gear - 1] : playerSprite.gearLimits[Car.gear - 1] - (playerSprite.gearLimits[Car.gear - 1] - playerSprite.gearLimits[Car.gear - 2]) >> 1)) * 6 / 100)) {
                        // Adds 0, 8, ... up to 56, cycling with loopFrames.
                        rpmNeedle += (loopFrames << 3) % 64;
                    }
                    if (randomHit()) {
                        Marker marker = cursorMarker;
                        int duration;
                        // A negative tick or a zero frame duration freezes the marker. Otherwise
                        // the frame advances every duration ticks and wraps to 0 after the last
                        // frame unless holdLast is set.
                        if (marker.tick >= 0 && (duration = marker.sprite.frameDuration(marker.animation, marker.frame)) != 0) {
                            ++marker.tick;
                            if (duration <= marker.tick) {
                                marker.tick = 0;
                                ++marker.frame;
                                if (marker.frame >= marker.sprite.frameCount(marker.animation)) {
                                    if (marker.holdLast) {
                                        marker.animation = (short) (marker.sprite.frameCount(marker.animation) - 1);
                                        return;
                                    }
                                    marker.frame = 0;
                                }
                            }
                        }
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Draws the rev readout at x, y from frame 24 of sprite 43 and font 0.
     */
    private static void drawGauge(int x, int y) {
        int value;
        if (redrawBackground) {
            sprites[43].drawFrame(graphics, 24, x, y, 0);
            fonts[0].drawString(graphics, local(22), x + 48, y + 2, 24);
            fonts[0].drawString(graphics, local(23), x + 48, y + 14, 24);
            fonts[0].drawString(graphics, "" + toDisplaySpeed(0), x + 50, y + 14, 20);
        }
        if ((value = toDisplaySpeed(playerSprite.carSpeed)) < 0) {
            value = 0;
        }
        // Above 30, changes smaller than 10 since shownGaugeValue are not redrawn unless a full
        // redraw is pending, which limits repaint flicker.
        if (value > 30 && Math.abs(value - shownGaugeValue) < 10 && !redrawBackground) {
            return;
        }
        if (redrawBackground || 0 != gaugeDirty) {
            // Limits repainting to a 20 pixel wide strip, half the frame's height, so only the
            // number area is refreshed.
            Sprite.setClip(graphics, x + 50, y + 2 - 2, 20, sprites[43].getFrameHeight(24) / 2);
            sprites[43].drawFrame(graphics, 24, x, y, 0);
            fonts[0].drawString(graphics, "" + toDisplaySpeed(0), x + 50, y + 2, 20);
            gaugeDirty = 0;
            // Restores the clip to the full 128 by 160 screen so later drawing isn't cut off.
            Sprite.setClip(graphics, 0, 0, 128, 160);
        }
    }

    /**
     * Centres a block of items+1 rows of 12 pixels plus 20 pixels of padding in the 160 pixel
     * height, then moves it down 25. For example, 3 items gives (160-68)/2+25 = 71. Exceptions
     * from the text lookups are swallowed.
     */
    private static int menuTop(int items, int x, int y, int titleId) {
        int top = (160 - (12 * (items + 1) + 16 + 4)) / 2 + 25;
        graphics.setColor(0);
        try {
            if (titleId >= 0) {
                GameUtils.getText(titleId);
            }
            GameUtils.getText(15);
        }
        catch (Exception exception) {
        }
        return top;
    }

    /**
     * Hidden once a career race is finished; otherwise drawn at the bottom-left corner.
     */
    private static void drawSoftKey() {
        if (roundOver && isCareer) {
            return;
        }
        sprites[28].drawFrame(graphics, 8, 1, 158, 0);
    }

    /**
     * Each row is 12 pixels high with a black 12 by 12 rank cell. A coloured value cell follows,
     * 45 pixels wide in bonusCount 1 and 20 in bonusCount 4; other modes draw only the rank cells.
     */
    private static void drawTableBackground(int x, int y) {
        for (int row = 0; row < rowCount; ++row) {
            graphics.setColor(0);
            fillRect(x, y + row * 12, 12, 12);
            graphics.setColor(4144959);
            if (bonusCount == 1) {
                fillRect(x + 12, y + row * 12, 45, 12);
                continue;
            }
            if (bonusCount != 4) continue;
            fillRect(x + 12, y + row * 12, 20, 12);
        }
    }

    /**
     * Drawn at a fixed position of 71, 13.
     */
    private static void drawTimeTable(int x, int y) {
        int first = 0;
        drawTableBackground(71, 13);
        // Once the new entry is below third place, the visible window moves down one row so that
        // entry stays on screen.
        if (carRank > 2) {
            first = 1;
        }
        for (int row = first; row < first + rowCount; ++row) {
            // The new entry's row shows raceTime on a red rank cell with palette 2. The palette
            // is set back to 1 before the next row.
            if (carRank == row) {
                graphics.setColor(0xFF0000);
                fillRect(71, 13 + (row - first) * 12, 12, 12);
                fonts[0].setPalette(2);
                fonts[0].drawString(graphics, "" + (row + 1), 77, 15 + (row - first) * 12, 17);
                // formatTime writes into the shared textBuffer buffer, which is read straight away
                // before the next call overwrites it.
                formatTime(raceTime, true, true, false);
                fonts[0].drawString(graphics, "" + textBuffer, 86, 15 + (row - first) * 12, 20);
                fonts[0].setPalette(1);
                continue;
            }
            // Rows below the new entry show the previous row's stored time, as the entry pushes
            // them down. With carRank 1, rows 0, 1 and 2 show rankThresholds[0], raceTime and
            // rankThresholds[1].
            int time = carRank < row ? rankThresholds[row - 1] : rankThresholds[row];
            fonts[0].drawString(graphics, "" + (row + 1), 77, 15 + (row - first) * 12, 17);
            formatTime(time, true, true, false);
            fonts[0].drawString(graphics, "" + textBuffer, 86, 15 + (row - first) * 12, 20);
        }
    }

    private static void drawScoreTable(int x, int y) {
        boolean notListed = true;
        drawTableBackground(100, 14);
        int first;
        if (carRank > 2) {
            first = 1;
        } else {
            first = 0;
        }
        // Checks whether currentScore already appears among the first rowCount stored scores.
        for (int row = 0; row < rowCount; ++row) {
            if (carsPassed != rankThresholds[row]) continue;
            notListed = false;
        }
        for (int row = first; row < first + rowCount; ++row) {
            int entry;
            if (row >= carRank) {
                if (row == carRank) {
                    entry = carsPassed;
                } else if (notListed) {
                    entry = rankThresholds[row - 1];
                } else {
                    entry = rankThresholds[row];
                }
            } else {
                entry = rankThresholds[row];
            }
            if (carRank == row) {
                graphics.setColor(0xFF0000);
                fillRect(100, 14 + (row - first) * 12, 12, 12);
                fonts[0].setPalette(2);
            }
            fonts[0].drawString(graphics, "" + (row + 1), 106, 16 + (row - first) * 12, 17);
            fonts[0].drawString(graphics, "" + entry, 120, 16 + (row - first) * 12, 20);
            fonts[0].setPalette(1);
        }
    }

    /**
     * Clears all message and bonus tracking; bestPosition -1 marks "not yet seeded" for updateHud.
     */
    private static void resetMessages() {
        messagePriority = -1;
        messageTimer = 0;
        pendingPoints = 0;
        messageAge = 0;
        messageType = -1;
        bestPosition = -1;
        maxRevTime = 0L;
        bonusStreak = 0;
        bonusSegmentCount = 0;
        sideStreak = 0;
        lastSideSegment = 0;
        skipMessageCheck = false;
    }

    /**
     * A message with lower priority than the active one is dropped; equal or higher priority
     * replaces it. A different type banks the old pending points first, while the same type adds
     * to them. For example, two side-slip awards of 50 within one timer bank 100 at once. Each
     * accepted post restarts the timer.
     */
    private static void postMessage(int type, String text, int duration, int points, int priority) {
        if (priority < messagePriority) {
            return;
        }
        if (type != messageType) {
            if ((displayFlags & 0x10) != 0 && pendingPoints > 0) {
                addScore(pendingPoints);
            }
            pendingPoints = 0;
        }
        messageType = type;
        messageAge = 0;
        pendingPoints += points;
        messageTimer = duration;
        messagePriority = priority;
    }

    /**
     * True only on frames where GameUtils.randomInt(barWidth) returns 0.
     */
    public static boolean randomHit() {
        if (0 == GameUtils.randomInt(barWidth)) {
            return true;
        }
        return false;
    }

    /**
     * Renders the text once into the offscreen bannerGraphics: a 128 by 50 red panel with a white
     * border, and the text wrapped to 118 pixels and centred at 64, 25. A null text only resets
     * the timer and offset.
     */
    public static void drawBanner(String text, int x, int y) {
        bannerText = text;
        bannerDuration = 8192;
        bannerElapsed = 0;
        if (bannerText != null) {
            GameUtils.fillGradient(bannerGraphics, 0, 0, 128, 50, 0xFF0000, 0);
            bannerGraphics.setColor(0xFFFFFF);
            bannerGraphics.drawRect(-3, 0, 131, 49);
            bannerText = wrapText(bannerText, 0, 118);
            fonts[0].drawString(bannerGraphics, bannerText, 64, 25, 3);
        }
    }

    private static void addScore(int points) {
        score += points;
    }

    /**
     * Clears a 55 by 13 panel to the left of x, then draws the ticking score right-aligned at x
     * with font 1.
     */
    private static void drawScore(int x, int y) {
        graphics.setColor(panelColor);
        fillRect(x - 55, y - 2, 55, 13);
        fonts[1].drawString(graphics, currentScore + GameUtils.getText(40), x, y, 24);
    }

    // Moves from toward to by rate, a 12-bit fixed-point fraction clamped to 0..4096.
    private static int approach(int from, int to, int rate) {
        // A negative rate returns from unchanged, and 4096 or more returns to. For example, from 0
        // to 100 at rate 2048 gives 50.
        return from + GameUtils.fixedMul(GameUtils.min(GameUtils.max(rate, 0), 4096), to - from);
    }

    private static void updateRace(int delta) {
        inLongCurve = false;
        // Long-curve detection runs only while shownGaugeValue is nonzero. It looks 8 segments
        // ahead, wrapping with the modulo, and any straight or opposite-direction segment (product
        // 0 or less) ends it.
        if (shownGaugeValue != 0) {
            if (segmentCurves[playerSprite.segment] != 0) {
                int directionChanges = 0;
                for (int ahead = 1; ahead <= 8; ++ahead) {
                    int curve = segmentCurves[(playerSprite.segment + ahead) % segmentCount];
                    if (segmentCurves[playerSprite.segment] * curve <= 0) {
                        directionChanges = 1;
                        break;
                    }
                }
                if (directionChanges == 0) {
                    inLongCurve = true;
                }
            }
        } else {
            Car.curveHint = -1;
        }
        // Every car is updated and moved before any segment update. Collisions are resolved only
        // while the player isn't crashed.
        playerSprite.updatePlayer(delta);
        playerSprite.move(delta);
        if (enemyActive) {
            aiCar.updateGhost(delta);
            aiCar.move(delta);
        }
        if (bossActive) {
            bossSprite.updateAi(delta);
            bossSprite.move(delta);
        }
        playerSprite.updateSegment();
        if (!playerSprite.crashed) {
            if (bossActive && bossSprite.active) {
                bossSprite.updateSegment();
                bossSprite.resolveCollision();
            }
            if (enemyActive && aiCar.active) {
                aiCar.resolveCollision();
            }
        }
        if (bossActive) {
            if (!roundOver) {
                // Position comes from the opponent's rank, plus one when the opponent is active
                // and distanceTo(playerSprite) is above -100. It stays fixed once the race is
                // finished.
                racePosition = bossSprite.rank;
                if (bossSprite.active && bossSprite.distanceTo(playerSprite) > -100) {
                    ++racePosition;
                }
            }
        } else {
            racePosition = 0;
        }
        // A change flags bit 1 for the HUD and plays a sound. offsetY restarts only when the
        // position number grows.
        if (lastPosition != racePosition) {
            displayFlags |= 1;
            if (lastPosition < racePosition) {
                offsetY = 0;
            }
            lastPosition = racePosition;
            GameUtils.playSound(19, 0, 1);
        }
        horizonLine = 94 + (viewOffset >> 1);
        cameraShift = 0;
        // Eases smoothedDrift toward sideSlip at a rate of delta*5 out of 4096, using the same
        // clamp as approach.
        smoothedDrift += Math.min(Math.max(delta * 5, 0), 4096) * (playerSprite.sideSlip - smoothedDrift) >> 12;
        segmentIndex = playerSprite.segment;
        // The camera sits 640+cameraLag units behind the car within 1024-unit segments. A
        // negative result moves it into the previous segment, wrapping to the last one. For
        // example, progress 300 with offset 0 gives -340, which becomes 684 one segment back.
        if ((cameraProgress = playerSprite.segmentProgress - (640 + cameraLag)) < 0) {
            cameraProgress += 1024;
            if (--segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
            // Sine table indices are masked to 0..2047. An offset of 512 is a quarter of that
            // range, so these reads are a quarter turn ahead of the curve angle.
            cameraCurve = -(segmentCurves[playerSprite.segment] * playerSprite.segmentProgress) >> 10;
            cameraX = (cameraX = (cameraX = playerSprite.sideOffset) - (GameUtils.sineTable[512 - cameraCurve & 0x7FF] << 10 >> 12))
                    - (GameUtils.sineTable[512 - (cameraCurve + segmentCurves[playerSprite.segment]) & 0x7FF] * playerSprite.segmentProgress >> 12);
        } else {
            cameraCurve = segmentCurves[playerSprite.segment] * (1024 - playerSprite.segmentProgress) >> 10;
            cameraX = playerSprite.sideOffset - (GameUtils.sineTable[512 - cameraCurve & 0x7FF] * playerSprite.segmentProgress >> 12);
        }
        cameraX = cameraX;
        // Eases the pitch toward the camera segment's slope at a rate of delta*3 out of 4096.
        cameraAngle += Math.min(Math.max(delta * 3, 0), 4096) * (segmentSlopes[segmentIndex] - cameraAngle) >> 12;
        int curve = curveBase + (segmentCurves[playerSprite.segment] * playerSprite.segmentProgress >> 10);
        // Turns the accumulated curve into a 0..127 pixel scroll that wraps every 2048 units. A
        // larger parallax divisor makes that layer scroll more slowly.
        skyScrollX = 128 * ((curve << 7) / parallaxFar & 0x7FF) >> 11;
        horizonScrollX = 128 * ((curve << 7) / parallaxNear & 0x7FF) >> 11;
        int slope = slopeBase + (segmentSlopes[playerSprite.segment] * playerSprite.segmentProgress >> 10);
        // Vertical shift from camera pitch, divided by each layer's parallax and raised by
        // viewOffset.
        int pitchFar = ((GameUtils.sineTable[512 - cameraAngle & 0x7FF] << 13) / parallaxFar >> 12) + viewOffset;
        int pitchNear = ((GameUtils.sineTable[512 - cameraAngle & 0x7FF] << 13) / parallaxNear >> 12) + viewOffset;
        skyTop = skyBaseTop + (slope << 2) / parallaxFar + pitchFar;
        horizonTop = horizonBaseTop + (slope << 2) / parallaxNear + pitchNear;
        // Shake strength fades in proportion to the time remaining. For example, 200 of 400 ms
        // left with shakeLevel 1 gives 2048, which is half the amplitude. The sign flips each
        // frame to jitter, and the offset is zeroed when time runs out.
        if (!braking && explosionTimer > 0) {
            int strength = (explosionTimer * shakeLevel << 12) / explosionDuration;
            moveOrigin((shakeX * strength >> 12) * shakeSign, (shakeY * strength >> 12) * shakeSign);
            shakeSign = -shakeSign;
            explosionTimer -= delta;
            if (explosionTimer <= 0) {
                moveOrigin(0, 0);
            }
        }
    }

    /*
     * Renders one frame of a pseudo-3D track view from static state. The view is built from up to
     * seven projected segment boundaries, starting at segmentIndex; each row's screen X, Y, width and
     * scale go into parallel per-row arrays. The road surface, walls and ground are drawn from near to
     * far. That pass narrows a shared clip window and lowers groundTop, which is the topmost screen
     * line still free. The sky and horizon fill what is left above groundTop, and the cars are drawn
     * next. Roadside objects and per-row car lists are then drawn from far to near, each row clipped
     * to the rectangle the surface pass saved for it.
     */

   /**
    * The whole frame is drawn in one call with no return value. Helpers called from here
    * (resetClip, blendColor, fillRect, fillClipped, fillScreenClipped, drawTriangle, insertSprite) all draw
    * through the shared graphics.
    */
   private static void drawRoad() {
      int endX = 0;
      int endZ = 0;
      int endY = 0;
      // Projection starts at the camera's segment, with the heading (cameraCurve) and pitch for
      // that segment.
      int projSeg = segmentIndex;
      int viewHeading = cameraCurve;
      int viewPitch = segmentSlopes[projSeg] - cameraAngle;
      // The start point is the camera offset negated, so all row coordinates are relative to the
      // eye.
      int camPosX = -cameraX;
      int camPosZ = -cameraProgress;
      int camPosY = -viewDistance;
      // Vertical offset of the player: playerSprite.scale times the table entry a quarter period
      // (512 of 2048) before the pitch at the player's segment, scaled down by 12 bits.
      int playerRise = playerSprite.segmentProgress * GameUtils.sineTable[512 - (segmentSlopes[playerSprite.segment] - cameraAngle) & 2047] >> 12;
      // When the player is already in the next segment, one whole segment's rise is added.
      // value<<10>>12 equals value>>2, the same rise each projection step adds to camPosY.
      if(playerSprite.segment != segmentIndex) {
         playerRise += GameUtils.sineTable[512 - (segmentSlopes[segmentIndex] - cameraAngle) & 2047] << 10 >> 12;
      }

      // The start height is pushed down by the player offset plus cameraShift, so the road sits
      // below the eye.
      camPosY += -(playerRise + cameraShift);
      // Full road width in world units; halfRoadWidth is used as the half-width throughout.
      int roadWidth = halfRoadWidth << 1;
      int dz = 0;

      // project the next six road segments into screen space
      int s;
      // Each pass stores the start of segment s, builds a direction from heading viewHeading and pitch
      // viewPitch, and steps a quarter of it into the next boundary. Six passes fill rows 0 to 5.
      for(s = 0; s < 6; ++s) {
         rowFrontCount[s] = 0;
         rowBackCount[s] = 0;
         int dx = -GameUtils.sineTable[512 - viewHeading & 2047];
         dz = GameUtils.sineTable[viewHeading & 2047] * GameUtils.sineTable[viewPitch & 2047] >> 12;
         short dy = GameUtils.sineTable[512 - viewPitch & 2047];
         viewSegments[s] = projSeg;
         rowWorldX[s] = camPosX;
         rowWorldZ[s] = camPosZ;
         rowWorldY[s] = camPosY;
         rowStepX[s] = dx;
         rowStepZ[s] = dz;
         rowStepY[s] = dy;
         // Left edge of the road: the center minus the half-width.
         int startX = camPosX - halfRoadWidth;
         int startZ = camPosZ;
         int startY = camPosY;
         camPosX += dx >> 2;
         camPosZ += dz >> 2;
         camPosY += dy >> 2;
         endX = camPosX - halfRoadWidth;
         endZ = camPosZ;
         endY = camPosY;
         rowScreenWidth[s] = 0;
         rowScale[s] = 0;
         // Depth 500 is the near plane. A segment whose far end is nearer than that keeps rowScreenWidth
         // 0 and is never drawn.
         if(endZ >= 500) {
            // clip the segment against the near plane
            if(startZ < 500) {
               // Linear interpolation to depth 500. Example: startZ 300, endZ 1300, startX 0, endX
               // 1000 gives 1000*200/1000 = 200.
               startX = (endX - startX) * (500 - startZ) / (endZ - startZ) + startX;
               startY = (endY - startY) * (500 - startZ) / (endZ - startZ) + startY;
               startZ = 500;
            }

            // Perspective scale in 12-bit fixed point. Example: cameraHeight 100 at depth 1000
            // gives 409, so a world X of 1000 lands at 64 + 99 = 163.
            int projScale = (cameraHeight << 12) / startZ;
            int scrY = horizonLine - (startY * projScale >> 12);
            int scrX = 64 + (startX * projScale >> 12);
            int scrW = roadWidth * projScale >> 12;
            // Rounds up to an even line: 37 becomes 38 and 38 stays 38.
            int evenY = scrY + 1 & ~1;
            // A minimum width of 22 keeps the strip index (width-22)>>3 non-negative. The left
            // edge moves by half the growth so the road stays centered: width 10 gives scrX -6 and
            // width 22.
            if(scrW < 22) {
               scrX += scrW - 22 >> 1;
               scrW = 22;
            } else if(scrW > 620) {
               int excess = scrW - 620;
               scrX += (excess >> 1) + excess * cameraX / (halfRoadWidth << 1);
               scrW = 620;
            }

            rowScreenX[s] = scrX;
            rowScreenY[s] = evenY;
            rowScreenWidth[s] = scrW;
            rowScale[s] = projScale;
         }

         // Moves on to the next segment, wrapping at trackLength.
         ++projSeg;
         if(projSeg >= segmentCount) {
            projSeg = 0;
         }

         // Heading accumulates per segment, while pitch is read fresh from segmentSlopes each step.
         viewHeading += segmentCurves[projSeg];
         viewPitch = segmentSlopes[projSeg] - cameraAngle;
      }

      // After the loop s is 6. The far end of the sixth segment is projected only if it is past
      // the near plane and its last depth step was positive. It gets the 22 minimum but no 620
      // cap.
      rowScreenWidth[s] = 0;
      rowScale[s] = 0;
      if(endZ >= 500 && dz > 0) {
         int projScale = (cameraHeight << 12) / endZ;
         int scrY = horizonLine - (endY * projScale >> 12);
         int scrX = 64 + (endX * projScale >> 12);
         int scrW = roadWidth * projScale >> 12;
         int evenY = scrY + 1 & ~1;
         rowWorldX[s] = camPosX;
         rowWorldZ[s] = camPosZ;
         rowWorldY[s] = camPosY;
         if(scrW < 22) {
            scrX += scrW - 22 >> 1;
            scrW = 22;
         }

         rowScreenX[s] = scrX;
         rowScreenY[s] = evenY;
         rowScreenWidth[s] = scrW;
         rowScale[s] = projScale;
      }

      // Surface-pass state. prevLeftTrim and prevRightTrim detect trim changes, and leftWallX and
      // rightWallX carry wall positions between rows of one run. continuing marks an open run, and
      // leftEdge and rightEdge say which sides it has.
      int prevLeftTrim = 0;
      int prevRightTrim = 0;
      int leftWallX = 0;
      int rightWallX = 0;
      int continuing = 0;
      int leftEdge = 0;
      int rightEdge = 0;
      int segment = segmentIndex;
      // Nothing is drawn yet, so the ground top starts at the bottom line, 160.
      groundTop = 160;
      int clipBottomY = 160;
      // Open horizontal window. It starts as the full 128-wide screen shifted by drawOriginX and
      // shrinks as walls are filled.
      int clipX = 0 - drawOriginX;
      int clipW = 128;
      int clipRight = clipX + 128;
      graphics.setColor(16711680);
      resetClip();

      // draw the road surface, walls and ground from near to far
      for(int row = 0; row < 6; ++row) {
         int leftDrawn = 0;
         int rightDrawn = 0;
         // A row needs both its near and far boundaries projected to be drawn. Otherwise only the
         // segment counter advances.
         if(rowScreenWidth[row] != 0 && rowScreenWidth[row + 1] != 0) {
            // Saves this row's starting clip; the wall code below may still narrow it for the
            // object pass.
            clipBottom[row] = clipBottomY;
            clipLeft[row] = clipX;
            clipWidth[row] = clipW;
            int nearX = rowScreenX[row];
            int nearY = rowScreenY[row];
            int nearW = rowScreenWidth[row];
            int farX = rowScreenX[row + 1];
            int farY = rowScreenY[row + 1];
            int farW = rowScreenWidth[row + 1];
            // Lanes removed from each side, two bits each.
            int leftTrim = laneTrims[segment] >> 2 & 3;
            int rightTrim = laneTrims[segment] >> 4 & 3;
            int nearLeft;
            int farLeft;
            int nearWidth;
            int farWidth;
            // Three cases. With no trim the full width is kept. When the trims cover every lane
            // the road collapses to zero width at its center. Otherwise whole lanes are cut:
            // laneCount 4, nearW 80, leftTrim 1 gives nearLeft nearX+20 and width 60.
            if(leftTrim <= 0 && rightTrim <= 0) {
               nearLeft = nearX;
               farLeft = farX;
               nearWidth = nearW;
               farWidth = farW;
            } else if(leftTrim + rightTrim >= laneCount) {
               nearLeft = nearX + (nearW >> 1);
               farLeft = farX + (farW >> 1);
               nearWidth = 0;
               farWidth = 0;
            } else {
               int nearLane = nearW / laneCount;
               int farLane = farW / laneCount;
               int nearCut = nearLane * leftTrim;
               int farCut = farLane * leftTrim;
               nearLeft = nearX + nearCut;
               nearWidth = nearW - (nearCut + nearLane * rightTrim);
               farLeft = farX + farCut;
               farWidth = farW - (farCut + farLane * rightTrim);
            }

            // A trim change ends the current wall run, so the walls restart with fresh edges.
            if(leftTrim != prevLeftTrim || rightTrim != prevRightTrim) {
               continuing = 0;
            }

            prevLeftTrim = leftTrim;
            prevRightTrim = rightTrim;
            byte flags = wallFlags[segment];
            // The row is drawn only when its near edge is not above the screen and its far edge is
            // not below it.
            if(nearY >= 0 && farY <= 160) {
               int depth = rowWorldZ[row];
               int fog;
               // Fog weight is 0 up to depth fogStart and reaches 256 at depth 6144. Example: fogStart
               // 2048 at depth 4096 gives (2048<<8)/4096 = 128.
               if(depth > fogStart) {
                  fog = (depth - fogStart << 8) / (6144 - fogStart);
               } else {
                  fog = 0;
               }

               // Class 128 fills wall from the top of the screen down to groundTop on the flagged
               // sides. The sides are read from bits 0 and 1 only at the start of a run.
               if((flags & 192) == 128) {
                  if(continuing == 0) {
                     leftEdge = (flags & 1) != 0 ? 1 : 0;
                     rightEdge = (flags & 2) != 0 ? 1 : 0;
                  }

                  // Segment parity alternates the wall color, which is then passed with fogColor and
                  // the fog weight to blendColor.
                  int wallColor = (segment & 1) == 0 ? wallColorEven : wallColorOdd;
                  int shade = blendColor(fogColor, wallColor, fog);
                  graphics.setColor(shade);
                  int fillHeight = groundTop;
                  if(leftEdge != 0) {
                     int leftX;
                     int rightX;
                     // The left wall covers up to whichever road edge is further right. When the
                     // near edge is further right, this row's saved clip starts at that edge, so
                     // objects in this row do not show over the wall.
                     if(nearLeft < farLeft) {
                        leftX = nearLeft;
                        rightX = farLeft;
                     } else {
                        leftX = farLeft;
                        rightX = nearLeft;
                        if(nearLeft > clipX) {
                           clipWidth[row] += clipLeft[row] - rightX;
                           clipLeft[row] = rightX;
                        }
                     }

                     if(rightX > clipRight) {
                        rightX = clipRight;
                     }

                     // The filled wall shrinks the window from the left. Example: clipX 0, clipW
                     // 128, rightX 30 gives clipX 30 and clipW 98.
                     if(rightX > clipX) {
                        // At a run's first row, or on the nearest row, the fill reaches the
                        // screen's left edge. Later rows continue from the current window.
                        if(continuing == 0 || row == 0) {
                           leftX = 0 - drawOriginX;
                        }

                        if(leftX < clipX) {
                           leftX = clipX;
                        }

                        graphics.fillRect(leftX, 0, rightX - leftX, fillHeight);
                        clipW += clipX - rightX;
                        clipX = rightX;
                     }

                     leftDrawn = 1;
                  }

                  // Mirror of the left wall. The span runs from the road's right edges out to the
                  // right, and the window shrinks from the right.
                  if(rightEdge != 0) {
                     int rightX = nearLeft + nearWidth;
                     int leftX = farLeft + farWidth;
                     if(leftX > rightX) {
                        int swap = rightX;
                        rightX = leftX;
                        leftX = swap;
                        // When the near right edge lies left of the far one, this row's saved clip
                        // ends at the far right edge.
                        if(swap < clipRight) {
                           clipWidth[row] = leftX - clipLeft[row];
                        }
                     }

                     if(leftX < clipX) {
                        leftX = clipX;
                     }

                     if(leftX < clipRight) {
                        if(continuing == 0 || row == 0) {
                           rightX = 128 - drawOriginX;
                        }

                        if(rightX > clipRight) {
                           rightX = clipRight;
                        }

                        graphics.fillRect(leftX, 0, rightX - leftX, fillHeight);
                        clipW = leftX - clipX;
                     }

                     rightDrawn = 1;
                  }

                  // Later rows of this run reuse the edges chosen above.
                  continuing = 1;
               }

               clipRight = clipX + clipW;
               // A near edge drawn higher than the far edge means the segment is seen from behind,
               // past a crest. Nothing is filled; the clip bottom is raised to that line so
               // farther objects are cut off there.
               if(nearY < farY) {
                  if(nearY < clipBottomY) {
                     clipBottomY = nearY + 1;
                  }

                  clipBottom[row] = clipBottomY;
               } else if(nearY >= farY) {
                  int y = nearY;
                  if(nearY >= groundTop) {
                     y = groundTop - 2;
                  } else if(y >= 160) {
                     y = 158;
                  }

                  if(farY < 0) {
                     farY = 0;
                  }

                  // Skipped when the row lies wholly inside drawn ground or its clip has closed.
                  if(y >= farY && clipWidth[row] > 0) {
                     int groundBase = (segment & 1) == 0 ? groundColorEven : groundColorOdd;
                     int groundColor = blendColor(groundFogColor, groundBase, fog);
                     // Class 64 builds sloped side walls of the type in the low four bits. At a
                     // run start each side is chosen from wallSides and offset from the road
                     // edge by wallOffsets scaled to this row's depth.
                     if((flags & 192) == 64) {
                        int type = flags & 15;
                        int sideBase = wallColors[type][segment & 1];
                        int sideColor = blendColor(fogColor, sideBase, fog);
                        int offset = wallOffsets[type];
                        int farScale = rowScale[row + 1];
                        if(continuing == 0) {
                           leftEdge = 0;
                           rightEdge = 0;
                           byte sides = wallSides[type];
                           int nearOffset = offset * rowScale[row] >> 12;
                           if((sides & 1) != 0) {
                              leftWallX = nearLeft - nearOffset;
                              leftEdge = 1;
                           }

                           if((sides & 2) != 0) {
                              rightWallX = nearLeft + nearWidth + nearOffset;
                              rightEdge = 1;
                           }

                           continuing = 1;
                        }

                        // Wall offset at the far boundary. It is kept in leftWallX or rightWallX
                        // so the next row's wall starts where this one ends.
                        int farOffset = offset * farScale >> 12;
                        int innerLimit = 0;
                        if(leftEdge != 0) {
                           int bottomX = leftWallX;
                           int topX = farLeft - farOffset;
                           leftWallX = topX;
                           int cutY = nearY;
                           int cornerX;
                           int cornerY;
                           int innerX;
                           // A wall leaning inward going away is cut at the window edge. The
                           // height at the cut is found by interpolating along the wall. Example:
                           // farY 100, nearY 120, topX 40, bottomX -20, clipX 0 gives 100 +
                           // 20*-40/-60 + 1 = 114.
                           if(topX > bottomX) {
                              if(bottomX < clipX) {
                                 cutY = farY + (nearY - farY) * (clipX - topX) / (bottomX - topX) + 1;
                                 bottomX = clipX;
                              }

                              cornerX = bottomX;
                              cornerY = farY;
                              innerX = topX;
                           } else {
                              if(topX < clipX) {
                                 topX = clipX;
                              }

                              cornerX = topX;
                              cornerY = nearY;
                              innerX = bottomX;
                           }

                           // Ground fills from the wall corner to 4 pixels past the road edge, so
                           // it overlaps under the road strips.
                           int max = Math.max(nearLeft + 4, farLeft + 4);
                           if(max > clipX) {
                              if(max > innerX) {
                                 graphics.setColor(groundColor);
                                 graphics.fillRect(cornerX, farY, max - cornerX, nearY - farY);
                              }

                              graphics.setColor(sideColor);
                              if(innerX > clipX) {
                                 graphics.fillTriangle(bottomX, cutY, topX, farY, cornerX, cornerY);
                              }

                              if(cornerX > clipX) {
                                 graphics.fillRect(clipX, farY, cornerX - clipX, nearY - farY);
                              }
                           }

                           leftDrawn = 1;
                           // Stops the right side's ground fill from reaching back over the left
                           // side.
                           innerLimit = Math.max(nearLeft, farLeft);
                        }

                        if(rightEdge != 0) {
                           int bottomX = rightWallX;
                           int topX = farLeft + farWidth + farOffset;
                           rightWallX = topX;
                           int cutY = nearY;
                           int cornerX;
                           int innerX;
                           int cornerY;
                           if(topX < bottomX) {
                              if(bottomX > clipRight) {
                                 cutY = farY + (nearY - farY) * (clipRight - topX) / (bottomX - topX) + 1;
                                 bottomX = clipRight;
                              }

                              cornerX = bottomX;
                              innerX = topX;
                              cornerY = farY;
                           } else {
                              if(topX > clipRight) {
                                 topX = clipRight;
                              }

                              cornerX = topX;
                              innerX = bottomX;
                              cornerY = nearY;
                           }

                           // Mirror of the left wall: the ground ends 4 pixels inside the right
                           // road edge, and the triangle and rect fill toward the right of the
                           // window.
                           int min = Math.min(nearLeft + nearWidth - 4, farLeft + farWidth - 4);
                           if(min < clipRight) {
                              if(min < innerX) {
                                 graphics.setColor(groundColor);
                                 if(min < innerLimit) {
                                    min = innerLimit;
                                 }

                                 graphics.fillRect(min, farY, cornerX - min, nearY - farY);
                              }

                              graphics.setColor(sideColor);
                              if(innerX < clipRight) {
                                 graphics.fillTriangle(bottomX, cutY, topX, farY, cornerX, cornerY);
                              }

                              if(cornerX < clipRight) {
                                 graphics.fillRect(cornerX, farY, clipRight - cornerX, nearY - farY);
                              }
                           }

                           rightDrawn = 1;
                        }
                     }

                     // With no wall on a side, ground fills from the window edge to 4 pixels past
                     // the road edge.
                     if(leftDrawn == 0) {
                        int edgeX = Math.max(nearLeft, farLeft) + 4;
                        int min = Math.min(edgeX, clipRight);
                        if(clipX < min) {
                           graphics.setColor(groundColor);
                           graphics.fillRect(clipX, farY, min - clipX, nearY - farY);
                        }
                     }

                     if(rightDrawn == 0) {
                        int edgeX = Math.min(nearLeft + nearWidth, farLeft + farWidth) - 4;
                        int max = Math.max(edgeX, clipX);
                        if(clipRight > max) {
                           graphics.setColor(groundColor);
                           graphics.fillRect(max, farY, clipRight - max, nearY - farY);
                        }
                     }

                     // interpolate road position and width per two scanlines in 16.16 fixed point
                     int stepX = (farX - nearX << 16) / (farY - nearY - 1);
                     int stepW = (farW - nearW << 16) / (farY - nearY - 1);
                     int lineX = (nearX << 16) + (y - nearY) * stepX;
                     int lineW = (nearW << 16) + (y - nearY) * stepW;
                     int stepX2 = stepX << 1;
                     int stepW2 = stepW << 1;
                     // Strips are drawn only when the road has width. A collapsed road leaves just
                     // the ground, which was filled above.
                     if(leftTrim + rightTrim < laneCount) {
                        Image[] images = roadLines[0];
                        while(y >= farY) {
                           int fullWidth = lineW >> 16;
                           // One pre-sized strip image per 8-pixel width band: width 22 uses image
                           // 0 and width 101 uses image 9.
                           int index = fullWidth - 22 >> 3;
                           int width = images[index].getWidth();
                           // Centers the wider image on the interpolated road line.
                           int drawX = (lineX >> 16) - (width - fullWidth >> 1);
                           // Trimmed lanes remove lineLaneWidths[index] pixels per lane from each
                           // side of the image.
                           int srcX = lineLaneWidths[index] * leftTrim;
                           int destX = drawX + srcX;
                           int srcW = width - (srcX + lineLaneWidths[index] * rightTrim);
                           // Shifts the source start and narrows the region so the slice stays
                           // inside this row's saved clip.
                           int leftOverflow = destX - clipLeft[row];
                           if(leftOverflow < 0) {
                              srcW += leftOverflow;
                              srcX -= leftOverflow;
                              destX = clipLeft[row];
                           }

                           int rightOverflow = clipLeft[row] + clipWidth[row] - (destX + srcW);
                           if(rightOverflow < 0) {
                              srcW += rightOverflow;
                           }

                           if(srcW > 0) {
                              // Draws one 2-line slice; anchor 20 is Graphics.TOP | Graphics.LEFT.
                              graphics.drawRegion(images[index], srcX, 0, srcW, 2, 0, destX, y, 20);
                           }

                           y -= 2;
                           lineX -= stepX2;
                           lineW -= stepW2;
                        }

                        // The loop leaves y one step above the last drawn slice, so y+2 is the new
                        // ground top.
                        groundTop = y + 2;
                     } else {
                        groundTop = farY;
                     }
                  }
               }
            }

            ++segment;
            if(segment >= segmentCount) {
               segment = 0;
            }

            // Flag bit 5 ends the wall run after this segment.
            if((flags & 32) != 0) {
               continuing = 0;
            }
         } else {
            ++segment;
            if(segment >= segmentCount) {
               segment = 0;
            }
         }
      }

      // Slot 6 keeps the window left after all rows; the sky and horizon are drawn inside it.
      clipLeft[6] = clipX;
      clipWidth[6] = clipW;
      // The horizon image is cropped at the ground top or moved down to meet it. Example: top 40,
      // height 20, groundTop 70 moves the top to 50. The move is written back into horizonTop.
      int horizonHeight = horizonSprite.getFrameHeight(0);
      int horizonBottom = horizonTop + horizonHeight;
      if(horizonBottom > groundTop) {
         horizonHeight = groundTop - horizonTop;
         horizonBottom = groundTop;
      }

      if(horizonBottom < groundTop) {
         horizonTop += groundTop - horizonBottom;
         horizonBottom = groundTop;
      }

      // sky, scrolling background and horizon above the road
      if(clipWidth[6] > 0) {
         resetClip();
         // A vertical offset exposes a band above or below the 160-line view, which is filled with
         // a flat color.
         if(originY > 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0 - drawOriginX, 0 - originY, 128, originY);
         } else if(originY < 0) {
            graphics.setColor(bottomBandColor);
            graphics.fillRect(0 - drawOriginX, 160, 128, -originY);
         }

         graphics.clipRect(clipLeft[6], 0, clipWidth[6], 160);
         int height = backgroundImage.getHeight();
         int skyBottom = skyTop + height;
         // The sky image is cropped at the ground top and drawn only down to the horizon bottom.
         if(skyBottom > groundTop) {
            height = groundTop - skyTop;
            skyBottom = groundTop;
         }

         if(skyTop > 0) {
            graphics.setColor(skyColor);
            graphics.fillRect(0 - drawOriginX, 0, 128, Math.min(skyTop, groundTop));
         }

         if(skyBottom >= horizonBottom) {
            height = horizonBottom - skyTop;
         }

         if(height > 0) {
            // The sky scrolls with wrap. With skyScrollX 30, columns 0 to 97 are drawn at x 30 and
            // columns 98 to 127 at x 0.
            graphics.drawRegion(backgroundImage, 0, 0, 128 - skyScrollX, height, 0, skyScrollX - drawOriginX, skyTop, 0);
            graphics.drawRegion(backgroundImage, 128 - skyScrollX, 0, skyScrollX, height, 0, -drawOriginX, skyTop, 0);
         }

         if(horizonHeight > 0) {
            int partX;
            int partW;
            // The horizon sprite is drawn at horizonScrollX and again 128 pixels to its left. Each
            // copy is clipped to its share of the remaining window.
            if(drawOriginX + 128 < clipLeft[6]) {
               partX = clipLeft[6];
               partW = 0;
            } else {
               partX = Math.max(clipLeft[6], horizonScrollX - drawOriginX);
               partW = Math.min(clipLeft[6] + clipWidth[6], drawOriginX + 128) - partX;
            }

            resetClip();
            graphics.clipRect(partX, horizonTop, partW, horizonHeight);
            if(partW > 0) {
               horizonSprite.drawFrame(graphics, 0, horizonScrollX - drawOriginX + 64, horizonTop, 0);
            }

            int wrapX;
            int wrapW;
            if(horizonScrollX - drawOriginX < clipLeft[6]) {
               wrapX = clipLeft[6];
               wrapW = 0;
            } else {
               wrapX = Math.max(clipLeft[6], -drawOriginX);
               wrapW = Math.min(clipLeft[6] + clipWidth[6], horizonScrollX - drawOriginX) - wrapX;
            }

            resetClip();
            graphics.clipRect(wrapX, horizonTop, wrapW, horizonHeight);
            if(wrapW > 0) {
               horizonSprite.drawFrame(graphics, 0, -128 + horizonScrollX - drawOriginX + 64, horizonTop, 0);
            }

            resetClip();
         }

         if(horizonBottom < groundTop) {
            graphics.setColor(groundFogColor);
            graphics.fillRect(0 - drawOriginX, horizonBottom, 128, groundTop - horizonBottom);
         }
      }

      // Other cars are drawn only while bonusCount is not 1; the player car is always drawn.
      if(enemyActive && bonusCount != 1) {
         insertSprite(aiCar);
      }

      if(bossActive && bonusCount != 1) {
         insertSprite(bossSprite);
      }

      insertSprite(playerSprite);
      int wallLeft = 0;
      int wallRight = 0;
      int wallTop = 0;
      int hasPrevWall = 0;
      // A tenth of the X change over three rows; it shifts the far ends of the speed lines
      // sideways as the road curves.
      fontSize2 = (rowWorldX[3] - rowWorldX[0]) / 10;

      // roadside objects and cars from far to near
      for(int row = 5; row >= 0; --row) {
         resetClip();
         graphics.clipRect(clipLeft[row], 0, clipWidth[row], clipBottom[row]);
         int seg = viewSegments[row];
         int worldX = rowWorldX[row];
         int worldZ = rowWorldZ[row];
         int worldY = rowWorldY[row];
         int projScale = rowScale[row];
         int fog;
         if(worldZ > fogStart) {
            fog = (worldZ - fogStart << 8) / (6144 - fogStart);
         } else {
            fog = 0;
         }

         // Segment 0 and the two highlight segments get a flat quad on the road from two
         // triangles. Its far end is rowStepZ[row]*30, passed through fromFixed, beyond the
         // row's depth.
         if((seg == 0 || seg == greenMarkSegment || seg == redMarkSegment) && worldZ > 500) {
            int markColor;
            if(seg == greenMarkSegment) {
               markColor = 65280;
            } else if(seg == redMarkSegment) {
               markColor = 16711680;
            } else {
               markColor = 12303813;
            }

            if(fog > 0) {
               markColor = blendColor(fogColor, markColor, fog);
            }

            int leftTrim = laneTrims[seg] >> 2 & 3;
            int rightTrim = laneTrims[seg] >> 4 & 3;
            int halfWidth = halfRoadWidth;
            int leftX = rowWorldX[row] + (1 - leftTrim) * -halfWidth;
            int rightX = rowWorldX[row] + (1 - rightTrim) * halfWidth;
            int depth = rowWorldZ[row];
            // Depth 1 stands in for 0 so the division cannot fault.
            if(depth == 0) {
               depth = 1;
            }

            int nearScale = GameUtils.toFixed(cameraHeight) / depth;
            int nearLeftX = 64 + GameUtils.fromFixed(leftX * nearScale);
            int nearRightX = 64 + GameUtils.fromFixed(rightX * nearScale);
            int nearY = horizonLine - GameUtils.fromFixed(rowWorldY[row] * nearScale);
            int farDepth = GameUtils.fromFixed(rowStepZ[row] * 30) + rowWorldZ[row];
            if(farDepth == 0) {
               farDepth = 1;
            }

            int farScale = GameUtils.toFixed(cameraHeight) / farDepth;
            int farLeftX = 64 + GameUtils.fromFixed(leftX * farScale);
            int farRightX = 64 + GameUtils.fromFixed(rightX * farScale);
            int farY = horizonLine - GameUtils.fromFixed(rowWorldY[row] * farScale);
            graphics.setColor(markColor);
            graphics.fillTriangle(nearLeftX, nearY, farLeftX, farY, farRightX, farY);
            graphics.fillTriangle(nearLeftX, nearY, farRightX, farY, nearRightX, nearY);
         }

         // checkered banner over the start line
         if(seg == 0 && worldZ > 500) {
            int topWorldY = worldY + 800;
            int bottomWorldY = worldY + 500;
            int leftX = rowScreenX[row];
            int rightX = leftX + rowScreenWidth[row];
            int topY = horizonLine - (topWorldY * projScale >> 12);
            int bottomY = horizonLine - (bottomWorldY * projScale >> 12);
            for(int band = 0; band < 2 && playerSprite.rank > 0 && playerSprite.segment > 20; ++band) {
               int color = band & 1;
               for(int cell = 0; cell < 8; ++cell) {
                  if(color == 0) {
                     graphics.setColor(0);
                  } else {
                     graphics.setColor(16777215);
                  }

                  fillRect(((rightX - leftX) * cell >> 3) + leftX, ((bottomY - topY) * band >> 1) + topY, (rightX - leftX >> 3) + 1,
                        (bottomY - topY >> 1) + 1);
                  // Colors alternate along a band, and each band starts on its own parity, which
                  // gives the checkerboard.
                  color = color + 1 & 1;
               }
            }

            if(playerSprite.rank > 0 && playerSprite.segment > 20) {
               graphics.setColor(0);
               graphics.drawLine(leftX, topY, leftX, rowScreenY[row]);
               graphics.drawLine(rightX, topY, rightX, rowScreenY[row]);
            }
         }

         byte flags = wallFlags[seg];
         if(flags != 0 && (flags & 192) == 192) {
            int leftX;
            int rightX;
            int topY;
            if(row == 0) {
               leftX = 0 - drawOriginX;
               rightX = 128 - drawOriginX;
               topY = 0;
            } else {
               leftX = rowScreenX[row];
               rightX = leftX + rowScreenWidth[row];
               topY = horizonLine - ((worldY + roofHeight) * projScale >> 12);
            }

            // Joins this row to the farther row drawn just before it. The top face runs between
            // their top lines, and side faces fill outside the farther span down to its road line.
            if(hasPrevWall != 0) {
               int sideColor;
               int topColor;
               if((seg & 1) == 0) {
                  sideColor = roofSideEven;
                  topColor = roofTopEven;
               } else {
                  sideColor = roofSideOdd;
                  topColor = roofTopOdd;
               }

               if(fog > 0) {
                  sideColor = blendColor(fogColor, sideColor, fog);
                  topColor = blendColor(fogColor, topColor, fog);
               }

               int nextY = rowScreenY[row + 1];
               graphics.setColor(topColor);
               fillClipped(leftX, topY, rightX - leftX, wallTop - topY);
               graphics.setColor(sideColor);
               fillClipped(leftX, wallTop, wallLeft - leftX, nextY - wallTop);
               fillClipped(wallRight, wallTop, rightX - wallRight, nextY - wallTop);
            }

            wallLeft = leftX;
            wallRight = rightX;
            wallTop = topY;
            hasPrevWall = 1;
            // Flag bit 4 adds pillars pillarWidth/1024 of the span wide on both sides, plus a beam
            // reaching beamHeight/roofHeight of the span height above the top. The following row
            // then starts a new structure instead of joining this one.
            if((flags & 16) != 0) {
               int pillarW = (rightX - leftX) * pillarWidth >> 10;
               int baseY = rowScreenY[row];
               int pillarTop = topY - (baseY - topY) * beamHeight / roofHeight;
               int pillarColor = roofPillarColor;
               if(fog > 0) {
                  pillarColor = blendColor(fogColor, pillarColor, fog);
               }

               graphics.setColor(pillarColor);
               fillClipped(leftX - pillarW, pillarTop, pillarW, baseY - pillarTop);
               fillClipped(rightX, pillarTop, pillarW, baseY - pillarTop);
               fillClipped(leftX, pillarTop, rightX - leftX, topY - pillarTop);
               hasPrevWall = 0;
            }
         }

         short objectCode = segmentCodes[seg];
         if(objectCode != 0 && worldZ > 500) {
            // shape made of color, box, triangle and line commands
            if((objectCode & 61440) == 12288 && row != 0 && row < 6) {
               int mirrored = (objectCode & 2048) != 0 ? 1 : 0;
               int shapeIndex = objectCode & 2047;
               for(int part = 0; part < shapePartCounts[shapeIndex]; ++part) {
                  short[] cmd = shapeParts[shapeIndex][part];
                  if(cmd[0] == 0) {
                     // Example: bytes 255, 128, 0 give 16744448.
                     int color = cmd[3] + (cmd[2] << 8) + (cmd[1] << 16);
                     if(fog != 0) {
                        color = blendColor(fogColor, color, fog);
                     }

                     graphics.setColor(color);
                  } else if(cmd[0] == 1) {
                     int rightWorldX;
                     int leftWorldX;
                     if(mirrored != 0) {
                        rightWorldX = -cmd[1] + worldX;
                        leftWorldX = rightWorldX - cmd[3];
                     } else {
                        leftWorldX = cmd[1] + worldX;
                        rightWorldX = leftWorldX + cmd[3];
                     }

                     int bottomWorldY = cmd[2] + worldY;
                     int topWorldY = bottomWorldY + cmd[4];
                     int x1 = 64 + (leftWorldX * projScale >> 12);
                     int x2 = 64 + (rightWorldX * projScale >> 12);
                     int y1 = horizonLine - (topWorldY * projScale >> 12);
                     int y2 = horizonLine - (bottomWorldY * projScale >> 12);
                     if(row == 1) {
                        fillClipped(x1, y1, x2 - x1, y2 - y1);
                     } else {
                        // The nearest object row uses fillClipped; farther rows use fillScreenClipped
                        // with a width of at least 1.
                        fillScreenClipped(x1, y1, x2 - x1 > 0 ? x2 - x1 : 1, y2 - y1);
                     }
                  } else if(cmd[0] == 2) {
                     // The top two bits of a 16-bit Y pick a row offset and the low 13 bits hold
                     // the height. Example: 16384+300 means one row farther at height 300.
                     int rowA = row + (cmd[2] >> 14);
                     int rowB = row + (cmd[4] >> 14);
                     int rowC = row + (cmd[6] >> 14);
                     // Every point's row must have been projected. The nonzero scale check below
                     // rejects rows beyond the near plane.
                     if(rowA < 6 && rowB < 6 && rowC < 6) {
                        int scaleA = rowScale[rowA];
                        int scaleB = rowScale[rowB];
                        int scaleC = rowScale[rowC];
                        if(scaleA != 0 && scaleB != 0 && scaleC != 0) {
                           int yA = (cmd[2] & 8191) + rowWorldY[rowA];
                           int yB = (cmd[4] & 8191) + rowWorldY[rowB];
                           int yC = (cmd[6] & 8191) + rowWorldY[rowC];
                           int xA;
                           int xB;
                           int xC;
                           if(mirrored != 0) {
                              xA = -cmd[1] + rowWorldX[rowA];
                              xB = -cmd[3] + rowWorldX[rowB];
                              xC = -cmd[5] + rowWorldX[rowC];
                           } else {
                              xA = cmd[1] + rowWorldX[rowA];
                              xB = cmd[3] + rowWorldX[rowB];
                              xC = cmd[5] + rowWorldX[rowC];
                           }

                           drawTriangle(64 + (xA * scaleA >> 12), horizonLine - (yA * scaleA >> 12), 64 + (xB * scaleB >> 12),
                                 horizonLine - (yB * scaleB >> 12), 64 + (xC * scaleC >> 12), horizonLine - (yC * scaleC >> 12));
                        }
                     }
                  } else if(cmd[0] == 3) {
                     int rowA = row + (cmd[2] >> 14);
                     int rowB = row + (cmd[4] >> 14);
                     if(rowA <= 6 && rowB <= 6) {
                        int scaleA = rowScale[rowA];
                        int scaleB = rowScale[rowB];
                        if(scaleA != 0 && scaleB != 0) {
                           int yA = (cmd[2] & 8191) + rowWorldY[rowA];
                           int yB = (cmd[4] & 8191) + rowWorldY[rowB];
                           int xA;
                           int xB;
                           if(mirrored != 0) {
                              xA = -cmd[1] + rowWorldX[rowA];
                              xB = -cmd[3] + rowWorldX[rowB];
                           } else {
                              xA = cmd[1] + rowWorldX[rowA];
                              xB = cmd[3] + rowWorldX[rowB];
                           }

                           int scrXA = 64 + (xA * scaleA >> 12);
                           int scrXB = 64 + (xB * scaleB >> 12);
                           int scrYA = horizonLine - (yA * scaleA >> 12);
                           int scrYB = horizonLine - (yB * scaleB >> 12);
                           graphics.drawLine(scrXA, scrYA, scrXB, scrYB);
                        }
                     }
                  }
               }
            }

            // box standing beside the road, drawn with its visible side face
            if((objectCode & 61440) == 8192 && row < 5) {
               int mirrored = (objectCode & 2048) != 0 ? 1 : 0;
               int shapeIndex = objectCode & 2047;
               int offsetX = halfRoadWidth + boxOffset;
               short boxWidth = boxWidths[shapeIndex];
               if(mirrored != 0) {
                  offsetX = -offsetX - boxWidth;
               }

               int farOffsetX = offsetX + boxWidth;
               int leftScrX = 64 + ((worldX + offsetX) * projScale >> 12);
               int rightScrX = 64 + ((worldX + farOffsetX) * projScale >> 12);
               int topScrY = horizonLine - ((worldY + boxHeights[shapeIndex]) * projScale >> 12);
               int bottomScrY = horizonLine - (worldY * projScale >> 12);
               int nextScale = rowScale[row + 1];
               int nextWorldY = rowWorldY[row + 1];
               int nextTopY = horizonLine - ((nextWorldY + boxHeights[shapeIndex]) * nextScale >> 12);
               int nextBottomY = horizonLine - (nextWorldY * nextScale >> 12);
               // The front face is passed to blendColor with black and weight boxFrontShade, then
               // fogged.
               int faceColor = blendColor(palette[shapeIndex], 0, boxFrontShade);
               if(fog != 0) {
                  faceColor = blendColor(fogColor, faceColor, fog);
               }

               graphics.setColor(faceColor);
               fillRect(leftScrX, topScrY, rightScrX - leftScrX, bottomScrY - topScrY);
               int nextRightX = 64 + ((rowWorldX[row + 1] + farOffsetX) * nextScale >> 12);
               int nextLeftX = 64 + ((rowWorldX[row + 1] + offsetX) * nextScale >> 12);
               // Only the side facing the camera is drawn. If the far right edge sticks out, the
               // right side is drawn with a white blend; otherwise the left side is drawn with a
               // black blend.
               if(nextRightX > rightScrX) {
                  int sideColor = blendColor(palette[shapeIndex], 16777215, boxRightShade);
                  if(fog != 0) {
                     sideColor = blendColor(fogColor, sideColor, fog);
                  }

                  graphics.setColor(sideColor);
                  drawTriangle(rightScrX, topScrY, nextRightX, nextTopY, rightScrX, bottomScrY);
                  drawTriangle(nextRightX, nextTopY, rightScrX, bottomScrY, nextRightX, nextBottomY);
               } else {
                  int sideColor = blendColor(palette[shapeIndex], 0, boxLeftShade);
                  if(fog != 0) {
                     sideColor = blendColor(fogColor, sideColor, fog);
                  }

                  graphics.setColor(sideColor);
                  drawTriangle(nextLeftX, nextTopY, leftScrX, topScrY, nextLeftX, nextBottomY);
                  drawTriangle(leftScrX, topScrY, nextLeftX, nextBottomY, leftScrX, bottomScrY);
               }
            }
         }

         // Back cars of a row are painted before its front cars.
         if(row <= 12) {
            Car[] backCars = rowBackCars[row];
            short backCount = rowBackCount[row];
            for(int k = 0; k < backCount; ++k) {
               backCars[k].paintBack();
            }

            Car[] frontCars = rowFrontCars[row];
            short frontCount = rowFrontCount[row];
            for(int k = 0; k < frontCount; ++k) {
               frontCars[k].paint();
            }
         }
      }

      resetClip();
      int displaySpeed = toDisplaySpeed(playerSprite.carSpeed);
      // speed lines around the screen at high speed
      if(displaySpeed >= (metricUnits ? 210 : 130) || nitroActive) {
         resetClip();
         Sprite.setClip(graphics, 1 - drawOriginX, 1 - originY, 126, 158);
         for(int line = 0; line < 10; ++line) {
            // Direction of line k from its angle; 512 steps earlier in the 2048-step table gives
            // the X component.
            int dirX = GameUtils.sineTable[512 - speedLines[line][0] & 2047] << 4;
            int dirY = GameUtils.sineTable[speedLines[line][0] & 2047] << 4;
            // Example: shift 0 and speedLines[k][1] 50 give length 6. The inner end is 16 times
            // farther out than a unit step, so lines run from off-screen in toward the center.
            int length = (40 - viewOffset + speedLines[line][1]) / 15;
            if(nitroActive) {
               graphics.setColor(16711680);
            } else if(speedLines[line][0] >= 624 && speedLines[line][0] <= 1416) {
               graphics.setColor(leftLineColor);
            } else {
               graphics.setColor(speedLineColor);
            }

            graphics.drawLine(64 + (dirX << 4 >> 12), 90 + viewOffset + (dirY << 4 >> 12), 64 + fontSize2 + (dirX * length >> 12),
                  90 + viewOffset + (dirY * length >> 12));
         }
      }
   }

    /*
     * Holds the race's shared state in static fields of a Canvas subclass and works on it through
     * static helpers. insertSprite files each active car into a per-segment draw list, measured as a
     * segment distance from viewSegments[0] and wrapped by trackLength. It also adds type 0 and type 4
     * cars to a second per-segment list. resetRace resets a round: it clears counters and timers, puts
     * the player on the last segment, derives the view start from the player's offset and scales
     * opponents' hit points by hitPointScale. drawLogo paints one sprite through the shared graphics
     * field, which must be set first.
     */

    // Adds a visible car to the per-segment draw lists, keeping each list ordered by offset.
    static void insertSprite(Car sprite) {
        if (!sprite.active) {
            return;
        }
        int n;
        // Example: with trackLength 100, viewSegments[0] 98 and sprite.segment 2, n is -96, then
        // 4, so the car is four segments ahead.
        if ((n = sprite.segment - viewSegments[0]) < 0) {
            n += segmentCount;
        }
        // Distances 0 to 4 are accepted, and distance 5 only when the car's offset is below
        // cameraProgress; isInView is then asked with that distance.
        if ((n < 5 || n == 5 && sprite.segmentProgress < cameraProgress) && sprite.isInView(n)) {
            short length = rowFrontCount[n];
            Car[] list = rowFrontCars[n];
            int k = 0;
            // When the row is full the car is left out of rowFrontCars only; the type test below still
            // runs.
            if (length < list.length) {
                // Skip entries whose offset is at least the new car's, keeping the row in
                // descending offset order; equal offsets stay in arrival order. Example: offsets
                // 900, 500, 200 with a new 500 give k = 2.
                for (; k < length && list[k].segmentProgress >= sprite.segmentProgress; k++) {}
                // Shift from the end toward k so no entry is overwritten before it moves.
                for (int j = length; j > k; j--) {
                    list[j] = list[j - 1];
                }
                list[k] = sprite;
                rowFrontCount[n]++;
            }
            if (sprite.type == 0 || sprite.type == 4) {
                rowBackCars[n][rowBackCount[n]] = sprite;
                rowBackCount[n]++;
            }
        }
    }

    private static void resetRace() {
        cameraHeight = 128;
        viewDistance = 280;
        viewOffset = 0;
        raceWon = false;
        roundOver = false;
        elapsedTicks = 0;
        offsetY = 0;
        // Boost starts at a third of baseBoost, e.g. 300 gives 100; a positive boostCharges
        // instead fills it to maxBoost, uses one charge and saves at once.
        Car.boost = Car.baseBoost / 3;
        Car.targetIndex = -1;
        nitroActive = false;
        Car.maxBoost = Car.baseBoost;
        if (doubleBoost) {
            Car.maxBoost <<= 1;
        }
        if (boostCharges > 0) {
            Car.boost = Car.maxBoost;
            boostCharges--;
            saveGame();
        }
        overtakeBonus = 0;
        relD = 0;
        bonusB = 0;
        bonusC = 0;
        bonusD = 0;
        bannerText = null;
        for (int i = 0; i < 2; i++) {
            trafficCars[i].active = false;
        }
        if (enemyActive) {
            aiCar.active = false;
        }
        if (bossActive) {
            bossSprite.active = false;
        }
        playerSprite.place(0, segmentCount - 1, 0, 0);
        playerSprite.carSpeed = 0;
        playerSprite.turn = 0;
        playerSprite.active = true;
        Car.activeCount = 0;
        Car.activeIndex = -1;
        cameraCurve = 0;
        cameraAngle = 0;
        segmentIndex = playerSprite.segment;
        // The view starts 640 units behind the player's offset within the segment.
        cameraProgress = playerSprite.segmentProgress - 640;
        cameraX = playerSprite.sideOffset;
        cameraShift = 0;
        curveBase = 0;
        slopeBase = 0;
        // wrap the view start back into the previous segment
        if (cameraProgress < 0) {
            // Example: offset 200 gives -440, then 584, and a segmentIndex of 0 becomes
            // trackLength - 1.
            cameraProgress += 1024;
            if (--segmentIndex < 0) {
                segmentIndex += segmentCount;
            }
        }
        skyScrollX = 0;
        horizonScrollX = 0;
        horizonLine = 94;
        baseSpeed = 1024;
        comboCount3 = 0;
        phaseTimer = 0;
        startStep = 0;
        gridX = 0;
        crashPauseRequested = false;
        cameraX = playerSprite.sideOffset;
        isFocused = raceReady;
        cameraLimit = 16384;
        // opponents' hit points, scaled by hitPointScale
        for (int i = 0; i < 5; i++) {
            if (i < 3) {
                // Multiplication happens before the shift, so hitPointScale 128 gives 30 for the first
                // three opponents and 20 for the last two, while 64 gives 15 and 10.
                Car.hitPoints[i][1] = 30 * hitPointScale >> 7;
            } else {
                Car.hitPoints[i][1] = 20 * hitPointScale >> 7;
            }
            // Current hit points start equal to the scaled maximum.
            Car.hitPoints[i][0] = Car.hitPoints[i][1];
        }
        if (bossActive) {
            Car.initBoss();
        }
        // racePosition and bestPosition both take opponentCount; lastPosition later copies racePosition.
        bestPosition = racePosition = opponentCount;
        initSparkles();
        animationTimer = 0L;
        for (int i = 0; i < statValues.length; i++) {
            statValues[i] = 0;
        }
        playerSprite.stateTimer = 0;
        Car.stage = 1;
        gameActive = false;
        // The loop runs once, so only hudValues[0] is cleared.
        for (int i = 0; i < 1; i++) {
            hudValues[i] = 0;
        }
        boostTimer = 0;
        nitroTimer = 0;
        skyTop = skyBaseTop;
        horizonTop = horizonBaseTop;
        skyScrollX = 0;
        horizonScrollX = 0;
        Car.resetAll();
        brakeTimer = 0;
        braking = false;
        // curSpeed, powerLevel and focusIndex all start at baseSpeed, which is 1024 here.
        curSpeed = baseSpeed;
        powerLevel = baseSpeed;
        maxSpeed = baseSpeed;
        lastPosition = racePosition;
        // drawnNeedle keeps the Clock.value seen at reset time.
        drawnNeedle = Clock.gaugeStart;
        cameraLag = 0;
        resetExplosion();
        loopFrames = 0;
        gearEaseTime = 0;
        smoothedDrift = 0;
        Car.dashCount = 0;
        Car.dashCooldown = 0;
        inLongCurve = false;
        greenMarkSegment = -1;
        redMarkSegment = -1;
        raceTime = 0;
    }

    private static void drawLogo() {
        // Draws sprites[27] at x 22, y 64 with both trailing arguments 0.
        sprites[27].drawFrame(graphics, 22, 64, 0, 0);
    }

    /*
     * Runs a MIDP racing game as a static state machine: updateState is called once per frame, turns
     * the last frame's length into a 4.12 fixed-point delta and switches on activeScreen to run that
     * frame of the current screen. Screens hand over to each other through setScreen and gotoScreen
     * and share the redraw flags redrawBackground, flags[1] and firstEntry, so static backgrounds are
     * painted once and later frames repaint only the rows that changed. Input comes through keyStates,
     * and each screen clears it with clearKeyState after acting so that one press is handled once. The
     * race screens (111 countdown, 108 running, 109 and 112 crash recovery) share lap, timer, speed
     * and camera fields with Car and the LevelData tables.
     */

    // Advances the current screen by one frame.
    private static void updateState() {
        // The whole frame runs inside one try so that checked exceptions, such as the
        // InterruptedException that Thread.sleep on screen 42 may throw, can leave the method
        // through rethrowUnchecked at the end.
        try {
            // The measured time is turned into 4.12 fixed point, so 1000 ms becomes 4096. A 50 ms
            // frame gives (50 << 12) / 1000 = 204. While justResumed is set, a fixed 273 (about
            // 1/15 s) is used instead.
            if (justResumed) {
                frameDelta = 273;
            } else {
                frameDelta = (frameTime << 12) / 1000;
            }
            // On the race screens, either justResumed or key slot 18 opens pause menu 46. The
            // current screen is kept in returnState so screen 45 can go back to it. The key state
            // is cleared so the same press doesn't also act inside the pause menu.
            if (activeScreen >= 108 && (justResumed || keyStates[18] > 0)) {
                GameUtils.stopSound(0);
                GameUtils.playSound(8, 0, 1);
                returnState = activeScreen;
                setScreen(46);
                clearKeyState();
            }
            switch (activeScreen) {
                // Saves and stops audio, then sets activeScreen to -1. No case matches -1, so later
                // frames only increase loopFrames.
                case 0: {
                    saveGame();
                    GameUtils.stopSound();
                    activeScreen = -1;
                    break;
                }
                // Runs over frames counted by screenPhase. The black clear and the previewImages
                // allocation happen every time, but the game is set up only in the frame where
                // screenPhase is 1. That frame loads image 0 of pack /4 as the logo, resets the logo
                // timer and moves to screen 2.
                case 1: {
                    graphics.setColor(0);
                    Sprite.fillRect(graphics, 0, 0, 128, 160);
                    previewImages = new Image[17];
                    if (screenPhase == 1) {
                        initGame();
                        // Open pack, read, free pack: the same pairing is used at every loading
                        // step in this method.
                        GameUtils.openFile("/4");
                        logoImage = GameUtils.loadImage(0);
                        GameUtils.close();
                        splashTime = 0L;
                        setScreen(2);
                    }
                    ++screenPhase;
                    break;
                }
                // Logo screen that also does one loading step per frame, chosen by stage. Stages 1
                // to 9 each run a different step; stage 7 has no step but still uses one frame.
                // After stage 9 it waits for the logo time to pass.
                case 2: {
                    setScreenClip(0, 0, 128, 160);
                    graphics.setColor(0);
                    fillClipped(0, 0, 128, 160);
                    // Subtraction binds tighter than the shift, so each offset is (screen size -
                    // image size) / 2. For example, a logo 100 wide is drawn at x = 14.
                    Sprite.drawImage(graphics, logoImage, 128 - logoImage.getWidth() >> 1, 160 - logoImage.getHeight() >> 1, 20);
                    redrawBackground = false;
                    switch (stage) {
                        case 1: {
                            resetStats();
                            loadGame();
                            unlockFirstLevel();
                            DeviceCheck.drawFrame(GloftFGT3.instance, GloftFGT3.display, 128, 160);
                            break;
                        }
                        case 2: {
                            GameUtils.openFile("/1");
                            break;
                        }
                        case 3: {
                            GameUtils.loadSound(0);
                            break;
                        }
                        case 4: {
                            initCharMap();
                            GameUtils.close();
                            break;
                        }
                        case 5: {
                            GameUtils.openFile("/3");
                            break;
                        }
                        case 6: {
                            GameUtils.loadStringTable(0);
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
                            GameUtils.close();
                            break;
                        }
                        // Sprite 41 is always reloaded. Sprite 27 is loaded only if it isn't
                        // already there, and a failure while loading it is ignored, which leaves
                        // that slot null.
                        case 8: {
                            GameUtils.openFile("/5");
                            sprites[41] = loadSprite(41, true, 0, -1);
                            if (sprites[27] == null) {
                                try {
                                    sprites[27] = loadSprite(27, true, 0, -1);
                                }
                                catch (Exception exception) {}
                            }
                            break;
                        }
                        case 9: {
                            initFonts(0, 0);
                            break;
                        }
                        default:
                            break;
                    }
                    splashTime += frameDelta;
                    // stage grows to 10 and then stays there. From then on, only the timer check
                    // below runs each frame.
                    if (stage <= 9) {
                        ++stage;
                        break;
                    }
                    // Leaves once 12288 frameDelta units (3 s) have built up. splashTime is then
                    // reused as a wall-clock deadline 12288 ms ahead, which screen 54 waits for.
                    if (splashTime > 12288L) {
                        menuIndex = 0;
                        footerBytes = GameUtils.getTextBytes(91);
                        setScreen(54);
                        logoImage = null;
                        splashTime = System.currentTimeMillis() + 12288L;
                        messageTime = System.currentTimeMillis();
                    }
                    break;
                }
                // Builds the 20-entry key table used by screen 6. Entries left at zero give the
                // code 0. Screen 5 shows the device loading display, while screen 4 sets a loading
                // text and saves the game first.
                case 4: 
                case 5: {
                    (promoKeyCodes = new byte[20])[0] = 0;
                    promoKeyCodes[11] = 21;
                    promoKeyCodes[12] = 32;
                    promoKeyCodes[13] = 23;
                    promoKeyCodes[14] = 24;
                    promoKeyCodes[15] = 25;
                    promoKeyCodes[3] = 21;
                    promoKeyCodes[5] = 23;
                    promoKeyCodes[6] = 25;
                    promoKeyCodes[7] = 24;
                    promoKeyCodes[9] = 32;
                    promoKeyCodes[16] = 0;
                    promoKeyCodes[18] = 25;
                    promoKeyCodes[19] = 26;
                    unloadAll();
                    if (activeScreen == 5) {
                        DeviceCheck.showLoading();
                    } else {
                        DeviceCheck.setLoadingText("Loading..", 0);
                        saveGame();
                    }
                    setScreen(6);
                    break;
                }
                // Scans all 20 slots. If several keys are down, the highest index wins, and b
                // stays 0 when none is pressed. For example, with slots 3 and 11 both down, b ends
                // as promoKeyCodes[11] = 21.
                case 6: {
                    byte pressedCode = 0;
                    int keySlot = 0;
                    while (keySlot != promoKeyCodes.length) {
                        if (keyStates[keySlot] > 0) {
                            pressedCode = promoKeyCodes[keySlot];
                        }
                        ++keySlot;
                    }
                    DeviceCheck.drawLoading(graphics);
                    // Once DeviceCheck accepts the code, the table is dropped and the game goes
                    // through loading screen 12 to screen 18.
                    if (DeviceCheck.isLoaded(pressedCode)) {
                        promoKeyCodes = null;
                        gotoScreen(12, 18);
                    }
                    break;
                }
                case 7: {
                    updateMessage();
                    break;
                }
                case 8: {
                    updateNoticeScreen();
                    break;
                }
                // Creates the off-screen image once and sends all later drawing through it by
                // replacing graphics. Then, over successive frames, it paints either the splash
                // screen or the menu background, resets index, and from then on calls stepPhase
                // each frame with a progress bar until stepPhase reports done.
                case 12: {
                    if (backImage == null) {
                        backImage = Image.createImage(128, 160);
                    }
                    if (backGraphics == null) {
                        graphics = backGraphics = backImage.getGraphics();
                    }
                    if (screenPhase == 0) {
                        if (soundEnabled) {
                            drawSplashScreen();
                        } else {
                            drawTitleScreen();
                        }
                        screenPhase = 1;
                        break;
                    }
                    if (screenPhase == 1) {
                        drawTitleScreen();
                        index = 0;
                        ++screenPhase;
                        break;
                    }
                    if (screenPhase == 2) {
                        drawProgressBar(64, 154, stage, 17);
                        if (stepPhase()) {
                            // pendingScreen decides what happens once loading is done. A value of 37
                            // saves the game, 55 and 20 stay silent, and anything else plays sound
                            // 0.
                            if (pendingScreen == 37) {
                                saveGame();
                            } else if (pendingScreen != 55 && pendingScreen != 20) {
                                GameUtils.playSound(0, 0, 1);
                            }
                            clearKeyState();
                            applyPendingScreen();
                        }
                    }
                    break;
                }
                case 15: {
                    splashSprite = null;
                    drawTitleScreen();
                    unloadAll();
                    applyPendingScreen();
                    break;
                }
                // The sprite is repainted on every fourth frame and text 25 on every eighth, plus
                // whenever a full redraw is pending. Slot 15 or 6 releases the sprite before
                // moving to screen 18, so it isn't kept after the screen is left.
                case 17: {
                    if (firstEntry) {
                        GameUtils.playSound(0, 0, 1);
                    }
                    setScreenClip(0, 0, 128, 160);
                    if (frameCounter % 8 == 0 || frameCounter % 8 == 4 || redrawBackground) {
                        splashSprite.drawFrame(graphics, 0, 64, 80, 0);
                    }
                    if (frameCounter % 8 == 0 || redrawBackground) {
                        fonts[0].setPalette(1);
                        drawTextBlock(wrapText(GameUtils.getText(25), 0, 128), 0, 64, 121, 17);
                    }
                    if (keyStates[15] > 0 || keyStates[6] > 0) {
                        if (splashSprite != null) {
                            splashSprite.release();
                            splashSprite = null;
                        }
                        setScreen(18);
                        clearKeyState();
                    }
                    redrawBackground = false;
                    break;
                }
                case 18: {
                    // An exception thrown by this screen is printed and dropped, so the frame ends
                    // normally and loopFrames still increases. The same pattern wraps most of the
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
                    GameUtils.stopSound(0);
                    Car.speedCap = Car.maxSpeed / 3;
                    Car.focusCar = -1;
                    skipMessageCheck = false;
                    attemptCount = 0;
                    // In the boss phase the track and the slot are random. The same slot is stored
                    // in both raceCar and currentSlot, and carPalette is picked from that slot.
                    if (isQuickRace) {
                        raceLaps = 0;
                        bonusCount = 0;
                        boostReady = false;
                        shieldActive = false;
                        enemyActive = true;
                        bossActive = true;
                        opponentCount = 5;
                        trackId = GameUtils.randomInt(0, 6);
                        raceCar = savedCar = pickAvailableIndex();
                        carPalette = pickRandomChoice(savedCar);
                    }
                    // Each career event sets the race length raceLaps, the boss and enemy flags,
                    // and opponentCount. Event 1 is two units long with no boss or enemy. Event 4 is
                    // ten units long with a time cap raceTimeLimit of 491520, which is 120 s in
                    // frameDelta units, and opponentCount 16. Any other value not listed is three
                    // units long with a boss.
                    if (isCareer) {
                        boostReady = false;
                        shieldActive = false;
                        choiceIndex = 0;
                        enemyActive = true;
                        if (bonusCount == 1) {
                            raceLaps = 2;
                            bossActive = false;
                            opponentCount = 0;
                            enemyActive = false;
                            carRank = 0;
                        } else if (bonusCount == 6) {
                            raceLaps = 2;
                            bossActive = false;
                            opponentCount = 0;
                        } else if (bonusCount == 3) {
                            raceLaps = 3;
                            bossActive = true;
                            opponentCount = 3;
                        } else if (bonusCount == 2) {
                            raceLaps = 2;
                            bossActive = true;
                            opponentCount = 1;
                        } else if (bonusCount == 4) {
                            raceLaps = 10;
                            raceTimeLimit = 491520;
                            bossActive = true;
                            enemyActive = false;
                            opponentCount = 16;
                            overtakeBonus = 0;
                            carRank = 3;
                        } else {
                            raceLaps = 3;
                            bossActive = true;
                            opponentCount = 5;
                        }
                        controlValues[0] = (byte)savedCar;
                        carPalette = savedCarColor;
                        carPosition[0] = 120;
                        if (raceLaps <= 0) {
                            raceLaps = 2;
                        }
                        hitPointScale = 60;
                        // Fills the three ranking thresholds used by screen 108. With hasBonus
                        // they come from limitTable. Event 1 takes stageBounds shifted left by 12,
                        // turning whole seconds into frameDelta units comparable with raceTime;
                        // for example, 30 becomes 122880. Event 4 uses stageLimits unchanged,
                        // because they are compared with a plain count.
                        if (hasBonus) {
                            rankThresholds[0] = limitTable[currentPage * 3 * 3 + focusIndex * 3];
                            rankThresholds[1] = limitTable[currentPage * 3 * 3 + focusIndex * 3 + 1];
                            rankThresholds[2] = limitTable[currentPage * 3 * 3 + focusIndex * 3 + 2];
                        } else if (bonusCount == 1) {
                            rankThresholds[0] = LevelData.stageBounds[trackId][0] << 12;
                            rankThresholds[1] = LevelData.stageBounds[trackId][1] << 12;
                            rankThresholds[2] = LevelData.stageBounds[trackId][2] << 12;
                        } else if (bonusCount == 4) {
                            rankThresholds[0] = LevelData.stageLimits[trackId][0];
                            rankThresholds[1] = LevelData.stageLimits[trackId][1];
                            rankThresholds[2] = LevelData.stageLimits[trackId][2];
                        }
                    } else {
                        // A normal race reads its settings from the raceTable entry for trackId at
                        // sub-index 0. controlValues[5] moves one step around 0, 1, 2 on every
                        // setup.
                        controlValues[1] = (byte)trackId;
                        controlValues[0] = (byte)raceCar;
                        controlValues[2] = 0;
                        controlValues[5] = (byte)((controlValues[5] + 1) % 3);
                        byte cellIdx = controlValues[1];
                        byte subIdx = controlValues[2];
                        carPosition[0] = raceTable[cellIdx][subIdx][6];
                        carPosition[1] = raceTable[cellIdx][subIdx][7];
                        carPosition[2] = raceTable[cellIdx][subIdx][8];
                        if (raceLaps <= 0) {
                            raceLaps = raceTable[cellIdx][subIdx][9];
                        }
                        hitPointScale = raceTable[cellIdx][subIdx][5];
                    }
                    // One time slot for each unit of race length. Screen 108 indexes this array by
                    // rank - 1.
                    lapDurations = new int[raceLaps];
                    bestLapTime = 0;
                    drawTitleScreen();
                    index = 0;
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
                    if (justResumed) {
                        drawTitleScreen();
                    }
                    if (screenPhase == 0) {
                        if (index == 0) {
                            drawTitleScreen();
                            ++screenPhase;
                            index = 0;
                        }
                        break;
                    }
                    drawProgressBar(64, 154, stage, 23);
                    if (runStage()) {
                        if (!isQuickRace) {
                            setScreen(111);
                        } else {
                            redrawBackground = true;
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
                    setSoftKeys(-1, -1, false);
                    setScreenClip(0, 0, 128, 160);
                    if (redrawBackground) {
                        graphics.setColor(0);
                        fillClipped(0, 0, 128, 160);
                        setScreenClip(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 0, 128, 160);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawLogo();
                        graphics.setColor(0xFF0000);
                        Sprite.drawBox(graphics, -1, 153, 129, 6);
                        graphics.setColor(0);
                        drawProgressBar(64, 154, 23, 23);
                        redrawBackground = false;
                    }
                    setScreenClip(0, 0, 128, 160);
                    graphics.setColor(0);
                    fillClipped(0, 111, 128, 20);
                    fonts[0].setPalette(1);
                    if (frameCounter % 12 >= 0 && frameCounter % 12 <= 4) {
                        if (previousScreen == 12) {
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
                    // pendingScreen already stored.
                    if (previousScreen == 12) {
                        pendingScreen = 18;
                        GameUtils.playSound(0, 0, 1);
                    } else if (previousScreen == 42) {
                        pendingScreen = 111;
                    }
                    clearKeyState();
                    setScreen(pendingScreen);
                    break;
                }
                // Leaves a race. screenPhase is increased once sound 0 has stopped, and in the frame
                // it equals 1 the race is cleaned up and a destination is chosen. A pending
                // pendingScreen of 41 sets up another race and is then cleared to -1. Otherwise an
                // unfinished race or the boss phase goes to 18, two or more attempts go to 69, and
                // the rest go to 37.
                case 44: {
                    drawTitleScreen();
                    if (screenPhase == 1) {
                        clearLevelData();
                        if (pendingScreen == 41) {
                            setScreen(41);
                            pendingScreen = -1;
                            GameUtils.openFile("/3");
                            GameUtils.loadStringTable(0);
                            GameUtils.close();
                            break;
                        }
                        if (!roundOver) {
                            gotoScreen(12, 18);
                            break;
                        }
                        if (isQuickRace) {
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
                        ++screenPhase;
                    }
                    break;
                }
                // Return path from the pause menu. If justResumed is still set, it goes straight
                // back to screen 46. Otherwise it replays the result sound (5 when raceWon,
                // else 6) if nothing is playing and animationTimer lies between 0 and 20480 (5 s),
                // then resumes returnState.
                case 45: {
                    setSoftKeys(-1, -1, false);
                    if (justResumed) {
                        setScreen(46);
                        clearKeyState();
                        break;
                    }
                    if (!GameUtils.isSoundPlaying(0) && animationTimer > 0L && animationTimer < 20480L) {
                        GameUtils.playSound(raceWon ? 5 : 6, 0, 1);
                    }
                    setScreen(returnState);
                    clearKeyState();
                    break;
                }
                case 46: {
                    updatePauseMenu();
                    break;
                }
                // Two-row dialog whose title depends on indices[0]: 6, 5 or 2. Row 0 goes back to
                // pause menu 46. Row 1 acts on indices[0]: 5 leaves the race through 44, 6 goes to
                // screen 0, which saves and stops, and 2 resets race and score state and restarts
                // at countdown 111.
                case 47: {
                    setSoftKeys(-1, 14, false);
                    if (redrawBackground) {
                        setScreenClip(0, 0, 128, 160);
                        setColor(0);
                        fillRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 59, 128, 41);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawLogo();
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
                        redrawBackground = false;
                    }
                    // Rows are repainted only when flags[1] is set. The highlighted row gets frame
                    // 25 of sprite 28 and palette 2, and the other row gets palette 1; rows are 12
                    // pixels apart from y 95. When indices[0] is 0, no rows are drawn.
                    if (flags[1] && indices[0] != 0) {
                        setScreenClip(0, 0, 128, 160);
                        fillRect(0, 83, 128, 36);
                        int idx = 0;
                        while (idx < 2) {
                            if (idx == indices[1]) {
                                sprites[28].drawFrame(graphics, 25, 64, 95 + idx * 12, 0);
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
                            raceWon = false;
                            roundOver = false;
                            if (indices[0] == 5) {
                                setScreen(44);
                            } else if (indices[0] == 6) {
                                setScreen(0);
                            } else if (indices[0] == 2) {
                                resetRace();
                                setSoftKeys(-1, -1, false);
                                displayFlags = 0;
                                bannerText = null;
                                resetScore();
                                initHud(0, defaultFlags);
                                if (isCareer) {
                                    introDismissed = 0;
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
                // computeTotalScore to cash, adjusts the limit when hasBonus is set and
                // records currentRound. Row 1 resets the race and restarts it at countdown screen
                // 111.
                case 48: {
                    setSoftKeys(-1, 0, false);
                    panelDrawn = false;
                    messageTimer = 0;
                    if (redrawBackground) {
                        GameUtils.stopSound(0);
                        setScreenClip(0, 0, 128, 160);
                        setColor(0);
                        fillRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 59, 128, 41);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawLogo();
                        // Palette 1 is set for the title only in these cases; otherwise the font
                        // keeps whatever palette was last selected.
                        if (indices[0] == 5 || indices[0] == 6 || indices[0] == 2 || raceWon) {
                            fonts[1].setPalette(1);
                        }
                        drawTextAt(GameUtils.getText(21), 1, 64, 56, 3);
                        fonts[0].setPalette(1);
                        indices[1] = 1;
                        flags[1] = true;
                        redrawBackground = false;
                    }
                    if (flags[1]) {
                        setScreenClip(0, 0, 128, 160);
                        fillRect(0, 68, 128, 36);
                        int idx = 0;
                        while (idx < 2) {
                            if (idx == indices[1]) {
                                sprites[28].drawFrame(graphics, 25, 64, 80 + idx * 12, 0);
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
                                cash += computeTotalScore();
                                if (hasBonus) {
                                    recordBest(currentPage, focusIndex);
                                }
                                applyRaceResult(currentRound);
                                updateFlags();
                            }
                            break;
                        }
                        GameUtils.playSound(11, 0, 1);
                        resetRace();
                        setScreen(111);
                        setSoftKeys(-1, -1, false);
                    }
                    break;
                }
                // Shown after the second failure. Row 0 sets attemptCount back to 1 before going
                // to retry dialog 48. The next failure in screen 108 then raises it to 2 and comes
                // back here, so every later failure returns to this screen. Row 1 exits through
                // 44.
                case 49: {
                    setSoftKeys(-1, 0, false);
                    if (redrawBackground) {
                        GameUtils.stopSound(0);
                        setScreenClip(0, 0, 128, 160);
                        setColor(0);
                        fillRect(0, 0, 128, 160);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawLogo();
                        fonts[1].setPalette(1);
                        drawTextAt(GameUtils.getText(74), 1, 64, 48, 3);
                        fonts[0].setPalette(4);
                        drawTextBlock(wrapText(GameUtils.getText(75), 1, 123), 1, 64, 70, 3);
                        fonts[0].setPalette(1);
                        indices[1] = 1;
                        flags[1] = true;
                        redrawBackground = false;
                    }
                    if (flags[1]) {
                        setScreenClip(0, 0, 128, 160);
                        fillRect(0, 80, 128, 36);
                        int idx = 0;
                        while (idx < 2) {
                            if (idx == indices[1]) {
                                sprites[28].drawFrame(graphics, 25, 64, 92 + idx * 12, 0);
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
                    setSoftKeys(15, -1, false);
                    if (redrawBackground) {
                        if (justResumed || firstEntry || screenChanged) {
                            graphics.setColor(0);
                            Sprite.setClip(graphics, 0, 0, 128, 160);
                            Sprite.fillRect(graphics, 0, 0, 128, 160);
                            drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                            drawLogo();
                        }
                        setMax(0, menuLabels.length);
                        setGroupOne(true);
                        if (firstEntry) {
                            indices[1] = 0;
                        }
                        flags[1] = true;
                        redrawBackground = false;
                    }
                    if (flags[1]) {
                        setScreenClip(0, 33, 128, 127);
                        graphics.setColor(0);
                        fillRect(0, 33, 128, 127);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        redrawBackground = false;
                        setScreenClip(0, 0, 128, 160);
                        menuTop(1, 0, 15, -1);
                        fonts[1].setPalette(1);
                        drawLabel(pauseMenuLabels[indices[0]], 1, 64, 45, 3);
                        fonts[0].setPalette(1);
                        drawPageArrows(45, 146);
                        drawTextBlock(wrapText(GameUtils.getText(menuLabels[indices[1]]), 0, 113), 0, 64, 90, 3);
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
                // On entry it resets stage and screenPhase so drawSplashScreen starts over. It
                // leaves for loading screen 12 and then 55 only when the splash reports done and
                // the wall clock has passed the deadline set on screen 2.
                case 54: {
                    if (firstEntry) {
                        stage = 0;
                        screenPhase = 0;
                        redrawBackground = true;
                    }
                    drawSplashScreen();
                    if (loadSplashStep() && System.currentTimeMillis() >= splashTime) {
                        clearKeyState();
                        gotoScreen(12, 55);
                        splashTime = 0L;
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
                        updateChallengeList();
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
                        updateCategoryMenu();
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
                    // Screens 68 and 93 share updateGarage and differ only in the argument
                    // they pass.
                    try {
                        updateGarage(1);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 69: {
                    // These screens are called without their own try, so an exception from them
                    // goes to the outer handler and leaves updateState without increasing
                    // loopFrames.
                    updateShop();
                    break;
                }
                case 70:
                case 74: {
                    updateShopDialog();
                    break;
                }
                case 71: {
                    updateLoading();
                    break;
                }
                case 73: {
                    updateHintScreen();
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
                        updateHelpPages();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 83: {
                    updateResultScreen();
                    break;
                }
                case 84: {
                    updateChoiceMenu(0);
                    break;
                }
                case 85: {
                    drawCheatMenu();
                    break;
                }
                case 86: {
                    updateTrophyPopup();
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
                        updateTrophyList();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 93: {
                    try {
                        updateGarage(0);
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 101: {
                    try {
                        updateCredits();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 104: {
                    try {
                        updateNewGameMenu();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case 106: {
                    try {
                        updateConfirmDialog();
                    }
                    catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                // Options screen with two toggle rows. The full backdrop is painted once, and the
                // title and rows are repainted only when flags[1] is set.
                case 107: {
                    setSoftKeys(15, 0, false);
                    if (redrawBackground) {
                        setScreenClip(0, 0, 128, 160);
                        setColor(0);
                        fillRect(0, 0, 128, 160);
                        graphics.setColor(0);
                        fillClipped(0, 59, 128, 41);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        drawLogo();
                        fonts[0].setPalette(1);
                        indices[1] = 0;
                        flags[1] = true;
                        redrawBackground = false;
                    }
                    if (flags[1]) {
                        setScreenClip(0, 33, 128, 100);
                        fillRect(0, 33, 128, 100);
                        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                        setScreenClip(0, 0, 128, 160);
                        // The title and rows are placed relative to the y value that menuTop
                        // returns. If it returns 50, the title goes at 42 and the rows at 71 and
                        // 83.
                        int optionsY = menuTop(7, 0, 15, 14);
                        optionsY -= 6;
                        fonts[1].setPalette(1);
                        drawLabel(2, 1, 64, optionsY - 2, 3);
                        optionsY += 27;
                        int optionRow = 0;
                        while (optionRow < optionLabels.length) {
                            if (optionRow == indices[1]) {
                                sprites[28].drawFrame(graphics, 26, 64, optionsY + 12 * optionRow, 0);
                                fonts[0].setPalette(2);
                            } else {
                                fonts[0].setPalette(1);
                            }
                            drawMenuItem(optionsY + optionRow * 12, optionRow);
                            ++optionRow;
                        }
                        flags[1] = false;
                    }
                    drawDirArrows(64, 57, 57 + (optionLabels.length + 2) * 12);
                    // The back key is checked before the cursor, so a back press leaves the screen
                    // without also changing a setting.
                    if (keyStates[19] > 0) {
                        GameUtils.playSound(14, 0, 1);
                        setScreen(46);
                        break;
                    }
                    if (moveCursorVertical(1, optionLabels.length, 11, 12, true)) {
                        if (indices[1] == 0) {
                            flags[1] = true;
                            // Each toggle is saved straight away. Turning music on plays sound 7
                            // as a sample.
                            musicEnabled = !musicEnabled;
                            applyVolume();
                            if (musicEnabled) {
                                GameUtils.playSound(7, 0, 1);
                            }
                            break;
                        }
                        if (indices[1] == 1) {
                            flags[1] = true;
                            sfxEnabled = !sfxEnabled;
                            applyVolume();
                            // Turning sound on stops what is playing, waits 300 ms and then plays
                            // sound 8 as a sample. An interrupted wait is ignored.
                            if (sfxEnabled) {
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
                    if (cheatsAllowed && cheatEnabled) {
                        applyCheats();
                    }
                    // This latches roundOver for frames where the player was already past
                    // raceLaps. A lap finished during this frame's updateHud and updateRace is
                    // caught by the finish check further down, which calls finishGame.
                    if (!roundOver) {
                        roundOver = playerSprite.rank > raceLaps;
                    }
                    if (musicLoopTimer >= 0) {
                        if (!GameUtils.isSoundPlaying(0)) {
                            GameUtils.select(musicTrack, 0);
                            GameUtils.playSound(musicTrack, 0, 1);
                        }
                        musicLoopTimer -= frameDelta;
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
                            redrawBackground = true;
                            braking = false;
                        }
                    }
                    // When the nitro timer runs out, the first non-negative entry of rewardAmounts,
                    // or the last entry if there is none, is added to comboCount3 and
                    // statValues[13].
                    if (nitroTimer > 0 && (nitroTimer -= frameDelta) <= 0) {
                        int idx = 0;
                        while (!(0 <= rewardAmounts[idx]) && idx < rewardAmounts.length - 1) {
                            ++idx;
                        }
                        comboCount3 += rewardAmounts[idx];
                        statValues[13] += rewardAmounts[idx];
                        boostTimer = 0;
                    }
                    // cameraLag falls by 200 per second of frameDelta; a frame of 4096 removes
                    // 200. It is clamped at 0.
                    if (cameraLag > 0 && (cameraLag -= 200 * frameDelta >> 12) < 0) {
                        cameraLag = 0;
                    }
                    // Cleared to -1 before the cars move, so they hold only values set during this
                    // frame.
                    lastCarY = -1;
                    lastCarZ = -1;
                    updateHud(frameDelta);
                    updateRace(frameDelta);
                    if (crashPauseRequested && !roundOver) {
                        crashPauseTimer = 4096;
                        setScreen(109);
                    }
                    if (!roundOver) {
                        if (bonusCount == 6 && raceTime >= 0) {
                            raceWon = false;
                            finishGame();
                        }
                        // Event 1 ranks the player by elapsed time against the three thresholds.
                        // With thresholds 122880, 163840 and 204800, a raceTime of 150000 gives
                        // carRank 1. On the final stage, falling to rank 3 ends the race at once.
                        if (bonusCount == 1) {
                            if (raceTime <= rankThresholds[0]) {
                                carRank = 0;
                            } else if (raceTime <= rankThresholds[1]) {
                                carRank = 1;
                            } else if (raceTime <= rankThresholds[2]) {
                                carRank = 2;
                            } else {
                                carRank = 3;
                            }
                            if (finalStage && carRank == 3) {
                                raceWon = false;
                                racePosition = carRank;
                                finishGame();
                            }
                        }
                        // Event 4 ranks by carsPassed = opponentCount - racePosition, compared against
                        // each threshold with >=. The race ends when raceTime passes raceTimeLimit or
                        // when rank 0 is reached on the final stage. overtakeBonus is then carsPassed
                        // * 500; for example, 16 - 4 = 12 gives 6000.
                        if (bonusCount == 4) {
                            carsPassed = opponentCount - racePosition;
                            if (carsPassed >= rankThresholds[0]) {
                                carRank = 0;
                            } else if (carsPassed >= rankThresholds[1]) {
                                carRank = 1;
                            } else if (carsPassed >= rankThresholds[2]) {
                                carRank = 2;
                            } else {
                                carRank = 3;
                            }
                            if (raceTime > raceTimeLimit || (carRank == 0 && finalStage)) {
                                overtakeBonus = carsPassed * 500;
                                racePosition = carRank;
                                raceWon = checkStageLimit();
                                finishGame();
                            }
                        }
                        // Decides whether the finish counts as a success. In career mode, event 1
                        // uses the time rank, while other non-zero events succeed only when
                        // racePosition is 0 and remember racePosition in currentRound for applyRaceResult.
                        // Everything else asks checkStageLimit.
                        if (playerSprite.rank > raceLaps) {
                            if (isCareer && bonusCount != 0) {
                                if (bonusCount == 1) {
                                    racePosition = carRank;
                                    raceWon = checkStageLimit();
                                } else {
                                    raceWon = racePosition == 0;
                                    currentRound = racePosition;
                                }
                            } else {
                                raceWon = checkStageLimit();
                            }
                            finishGame();
                        }
                    }
                    // While the round is live, the current segment's slot collects this frame's
                    // time. Rank 0 counts into slot 0. bestLapTime grows only during rank 1,
                    // unless raceMode is 7.
                    if (!roundOver) {
                        if (playerSprite.rank > 0) {
                            lapDurations[playerSprite.rank - 1] += frameDelta;
                        } else {
                            lapDurations[0] += frameDelta;
                        }
                        raceTime += frameDelta;
                        if (playerSprite.rank == 1 && raceMode != 7) {
                            bestLapTime += frameDelta;
                        }
                    }
                    // When the player moves on to rank 2 or more, bestLapTime drops to the segment
                    // just finished if that one was shorter. For example, segments of 90000 and
                    // then 80000 leave bestLapTime at 80000.
                    if (playerSprite.lastRank != playerSprite.rank && playerSprite.rank > 1) {
                        int lastSegTime = lapDurations[playerSprite.rank - 2];
                        if (bestLapTime > lastSegTime) {
                            bestLapTime = lastSegTime;
                        }
                    }
                    // A finished round snaps all three speeds to baseSpeed. In normal driving
                    // curSpeed first moves to baseSpeed, and focusIndex follows one frame later;
                    // powerLevel always matches curSpeed.
                    if (roundOver) {
                        curSpeed = baseSpeed;
                        maxSpeed = baseSpeed;
                        powerLevel = baseSpeed;
                    } else if (!braking && Car.recoverTime <= 0) {
                        if (curSpeed != baseSpeed) {
                            curSpeed = baseSpeed;
                        } else {
                            maxSpeed = curSpeed;
                        }
                        powerLevel = curSpeed;
                    } else {
                        curSpeed = baseSpeed;
                        // While braking, focusIndex closes the remaining gap in proportion to
                        // frameDelta / brakeTimer, so it reaches curSpeed as the brake timer runs
                        // out. brakeTimer is above zero here because braking is cleared whenever
                        // the timer is reset to 0.
                        if (braking) {
                            int speedGap;
                            speedGap = curSpeed - maxSpeed;
                            if (speedGap > 0) {
                                maxSpeed += frameDelta * speedGap / brakeTimer;
                            }
                            if (maxSpeed > curSpeed) {
                                maxSpeed = curSpeed;
                            }
                        } else {
                            maxSpeed = curSpeed;
                        }
                        // During recovery, powerLevel falls toward curSpeed at a rate of gap /
                        // recoverTime per second. A gap of 4096 with recoverTime 8192 gives 2048
                        // per second, or 102 in a frame of 204. It never drops below curSpeed.
                        if (Car.recoverTime <= 0) {
                            powerLevel = curSpeed;
                        } else {
                            int powerGap;
                            powerGap = powerLevel - curSpeed;
                            if (powerGap > 0) {
                                powerLevel -= (powerGap << 12) / Car.recoverTime * frameDelta >> 12;
                            }
                            if (powerLevel < curSpeed) {
                                powerLevel = curSpeed;
                            }
                        }
                    }
                    drawRoad();
                    redrawBackground = true;
                    drawHud();
                    // Camera values ease toward the per-gear targets with weight gearEaseTime /
                    // 6144. A target of 200, a current value of 300 and gearEaseTime 3072 give 250.
                    // The weight is applied again every frame to the already-eased value.
                    if (gearEaseTime > 0) {
                        if ((gearEaseTime -= frameDelta) < 0) {
                            gearEaseTime = 0;
                        }
                        int easeTarget = gearViewDistances[playerSprite.gearIndex];
                        viewDistance = easeTarget + (viewDistance - easeTarget) * gearEaseTime / 6144;
                        easeTarget = gearCameraHeights[playerSprite.gearIndex];
                        cameraHeight = easeTarget + (cameraHeight - easeTarget) * gearEaseTime / 6144;
                        easeTarget = gearViewOffsets[playerSprite.gearIndex];
                        viewOffset = easeTarget + (viewOffset - easeTarget) * gearEaseTime / 6144;
                    }
                    // In career mode, flagTable holds the result message for the event, column 1
                    // for success and column 2 for failure, with -1 meaning no message. The prompt
                    // blinks for 3 of every 8 frames on a box 10 pixels wider than the text. A
                    // text 50 wide gets a 60-wide box at x = 35.
                    if (roundOver) {
                        if (isCareer && LevelData.eventTextIds[bonusCount][raceWon ? 1 : 2] != -1) {
                            messageTimer = 0;
                            graphics.setColor(0xFFFFFF);
                            sprites[28].drawFrame(graphics, 8, 1, 158, 0);
                            Sprite.fillRect(graphics, 0, 22, 128, 62);
                            GameUtils.fillGradient(graphics, 0, 23, 128, 60, 0xFF0000, 0);
                            fonts[0].setPalette(1);
                            drawTextBlock(wrapText(GameUtils.getText(LevelData.eventTextIds[bonusCount][raceWon ? 1 : 2]), 0, 124), 0, 64, 53, 3);
                            if (frameCounter % 8 < 3) {
                                fonts[0].measureRange(GameUtils.getText(47), 0, GameUtils.getText(47).length());
                                int promptBoxW = Sprite.getTextWidth() + 10;
                                graphics.setColor(0x3F3F3F);
                                Sprite.fillRect(graphics, (128 - promptBoxW >> 1) + 1, 148, promptBoxW, 12);
                                fonts[0].setPalette(1);
                                drawLabel(47, 0, 64, 154, 3);
                                fonts[0].setPalette(1);
                            }
                            if (keyStates[15] <= 0 && keyStates[6] <= 0) {
                                break;
                            }
                            GameUtils.stopSound(0);
                            bannerText = null;
                            // Success goes to exit screen 44 with attemptCount reset. Failure
                            // clears the item and bullet arrays, counts an attempt, resets the
                            // attempt state and the keys, and opens screen 49 on the second
                            // failure, or 48 otherwise. Both paths return at once and skip this
                            // frame's loopFrames increase.
                            if (raceWon) {
                                attemptCount = 0;
                                setScreen(44);
                                return;
                            }
                            int idx;
                            if (checkpointStates != null) {
                                idx = 0;
                                while (idx < checkpointStates.length) {
                                    checkpointStates[idx] = 0;
                                    ++idx;
                                }
                            }
                            if (triggerStates != null) {
                                idx = 0;
                                while (idx < triggerStates.length) {
                                    triggerStates[idx] = 0;
                                    ++idx;
                                }
                            }
                            ++attemptCount;
                            resetExplosion();
                            clearKeyState();
                            if (attemptCount >= 2) {
                                setScreen(49);
                            } else {
                                setScreen(48);
                            }
                            messageTimer = 0;
                            return;
                        }
                        // Without a career message, the result animation plays. The two cursors
                        // slide in 10 pixels per frame from both sides. The class label (id 26 +
                        // racePosition) replaces the medal sprite once slideX reaches 74, which
                        // happens on the eighth frame at 80.
                        animationTimer += frameDelta;
                        startBonusBanner(31, 5000);
                        drawBonusBanner(40, 0);
                        graphics.setColor(0xFFFFFF);
                        Sprite.fillRect(graphics, 0, 73, 128, 15);
                        if (raceWon) {
                            int labelId = 26 + racePosition;
                            if (slideX < 128) {
                                drawCursor(true, slideX, 73, true);
                                drawCursor(false, 128 - slideX, 73, true);
                                slideX += 10;
                            }
                            if (slideX >= 74) {
                                fonts[1].setPalette(4);
                                drawLabel(labelId, 1, 64, 81, 3);
                            } else if (racePosition < 3) {
                                sprites[26].drawFrame(graphics, 2 - racePosition, 64, 80, 0);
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
                                GameUtils.stopSound(0);
                                bannerText = null;
                                if (!raceWon && !isQuickRace) {
                                    if (isCareer) {
                                        int idx;
                                        if (checkpointStates != null) {
                                            idx = 0;
                                            while (idx < checkpointStates.length) {
                                                checkpointStates[idx] = 0;
                                                ++idx;
                                            }
                                        }
                                        if (triggerStates != null) {
                                            idx = 0;
                                            while (idx < triggerStates.length) {
                                                triggerStates[idx] = 0;
                                                ++idx;
                                            }
                                        }
                                        if (++attemptCount >= 2) {
                                            setScreen(49);
                                        } else {
                                            setScreen(48);
                                        }
                                        messageTimer = 0;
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
                            animationTimer += frameDelta;
                        }
                    }
                    redrawBackground = false;
                    break;
                }
                // Crash pause. After crashPauseTimer runs out, key slot 15 is released, crashTimer is
                // set to 819 and the game returns to screen 108 through screen 112. The penalty is
                // 1 when controlValues[4] is 1, otherwise half of comboCount3 rounded down, for
                // example 3 out of 7.
                case 109: {
                    drawRoad();
                    if ((crashPauseTimer -= frameDelta) <= 0) {
                        keyStates[15] = 0;
                        crashPauseRequested = false;
                        crashTimer = 819;
                        gotoScreen(112, 108);
                        int crashPenalty = controlValues[4] == 1 ? 1 : comboCount3 / 2;
                        comboCount3 -= crashPenalty;
                        statValues[14] -= crashPenalty;
                        statValues[15]++;
                    }
                    break;
                }
                // Countdown before the race, stepped by startStep. idx is the countdown sprite
                // frame to draw this frame, with -1 for none. The cars are updated every frame,
                // the player's speedLimit is held at 200, and phaseTimer runs only from step 3
                // onward.
                case 111: {
                    slideX = 0;
                    if (startStep >= 3) {
                        phaseTimer += frameDelta;
                    }
                    Car.updateAll(frameDelta);
                    int countdownFrame = -1;
                    musicLoopTimer = 0;
                    playerSprite.sideOffset = 200;
                    switch (startStep) {
                        // Step 0 resets per-race timing, clears the item and bullet arrays and
                        // records the start time from Clock.gaugeStart.
                        case 0: {
                            lapDurations = null;
                            lapDurations = new int[raceLaps];
                            bestLapTime = 0;
                            raceTime = 0;
                            int idx2 = 0;
                            while (idx2 < checkpointCount) {
                                checkpointStates[idx2] = 0;
                                ++idx2;
                            }
                            idx2 = 0;
                            while (idx2 < triggerCount) {
                                triggerStates[idx2] = 0;
                                ++idx2;
                            }
                            musicLoopTimer = 0;
                            ++startStep;
                            rpmNeedle = Clock.gaugeStart;
                            break;
                        }
                        case 1: {
                            if (GameUtils.isSoundPlaying(0)) {
                                GameUtils.stopSound(0);
                            }
                            ++startStep;
                            break;
                        }
                        case 2: {
                            ++startStep;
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
                                maxSpeed = 4096;
                                baseSpeed = 4096;
                            }
                            phaseTimer = 0;
                            ++startStep;
                            introDismissed = 0;
                            break;
                        }
                        // Step 4 raises curSpeed by half a frameDelta per frame up to focusIndex.
                        // In career mode it waits here until the intro message, drawn below, is
                        // dismissed with key slot 15 or 6.
                        case 4: {
                            viewDistance = 280;
                            if (curSpeed < maxSpeed) {
                                phaseTimer = 0;
                                if ((curSpeed += frameDelta >> 1) > maxSpeed) {
                                    curSpeed = maxSpeed;
                                }
                                powerLevel = curSpeed;
                            }
                            gridX += frameDelta >> 1;
                            if (isCareer && LevelData.eventTextIds[bonusCount][0] != -1 && introDismissed == 0) {
                                break;
                            }
                            phaseTimer = 0;
                            ++startStep;
                            GameUtils.playSound(9, 0, 1);
                            break;
                        }
                        // Steps 5 to 7 each last at least 7372 units (1.8 s) and until sound 0 is
                        // idle. They show countdown frames 0, 1 and 2, and steps 6 and 7 switch
                        // the player to gear 1.
                        case 5: {
                            viewDistance = 280;
                            countdownFrame = 0;
                            if (phaseTimer > 7372 && !GameUtils.isSoundPlaying(0)) {
                                phaseTimer = 0;
                                ++startStep;
                                GameUtils.pauseMusic(0);
                                GameUtils.playSound(9, 0, 1);
                                countdownFrame = 1;
                            }
                            break;
                        }
                        case 6: {
                            viewDistance = 280;
                            countdownFrame = 1;
                            if (phaseTimer > 7372 && !GameUtils.isSoundPlaying(0)) {
                                phaseTimer = 0;
                                ++startStep;
                                GameUtils.pauseMusic(0);
                                GameUtils.playSound(9, 0, 1);
                                if (playerSprite.gearIndex != -1) {
                                    playerSprite.gearIndex = 1;
                                }
                                countdownFrame = 2;
                            }
                            break;
                        }
                        case 7: {
                            if (playerSprite.gearIndex != -1) {
                                playerSprite.gearIndex = 1;
                            }
                            countdownFrame = 2;
                            if (phaseTimer > 7372 && !GameUtils.isSoundPlaying(0)) {
                                phaseTimer = 0;
                                ++startStep;
                                countdownFrame = -1;
                                GameUtils.playSound(10, 0, 1);
                            }
                            break;
                        }
                        // Step 8 starts the race. The difference (drawnNeedle -
                        // Clock.gaugeStart), scaled by 4096 / 512, sets baseSpeed to 4096 when
                        // the result lies between 2048 and 4096, which means a difference of 256
                        // to 512; a difference of 300 gives 2400. The chosen music is kept in
                        // musicTrack so screen 108 can restart it.
                        case 8: {
                            if (phaseTimer >= 7372 && !GameUtils.isSoundPlaying(0)) {
                                resetMessages();
                                countdownFrame = -1;
                                playerSprite.state = 0;
                                musicLoopTimer = 10000;
                                int needleLevel;
                                if ((needleLevel = (drawnNeedle - Clock.gaugeStart << 12) / 512) >= 2048 && needleLevel <= 4096) {
                                    baseSpeed = 4096;
                                }
                                setScreen(108);
                                resetScore();
                                initHud(0, defaultFlags);
                                if (!isRunning(2)) {
                                    setGameState(1);
                                }
                                GameUtils.playSound(musicTrack = randomValue(), 0, 1);
                                break;
                            }
                            countdownFrame = 3;
                            break;
                        }
                        default:
                            break;
                    }
                    drawRoad();
                    drawHud();
                    sprites[28].drawFrame(graphics, 8, 1, 158, 0);
                    if (countdownFrame != -1 && playerSprite.gearIndex != -1) {
                        sprites[26].drawFrame(graphics, countdownFrame, 64, 40, 0);
                    }
                    if (isCareer && LevelData.eventTextIds[bonusCount][0] != -1 && startStep == 4) {
                        graphics.setColor(0xFFFFFF);
                        Sprite.fillRect(graphics, 0, 22, 128, 62);
                        GameUtils.fillGradient(graphics, 0, 23, 128, 60, 0xFF0000, 0);
                        fonts[0].setPalette(1);
                        drawTextBlock(wrapText(GameUtils.getText(LevelData.eventTextIds[bonusCount][0]), 0, 124), 0, 64, 53, 3);
                        if (frameCounter % 8 < 3) {
                            fonts[0].measureRange(GameUtils.getText(46), 0, GameUtils.getText(46).length());
                            int introBoxW = Sprite.getTextWidth() + 10;
                            fonts[0].setPalette(1);
                            graphics.setColor(0x3F3F3F);
                            Sprite.fillRect(graphics, (128 - introBoxW >> 1) + 1, 148, introBoxW, 12);
                            drawLabel(46, 0, 64, 154, 3);
                            fonts[0].setPalette(1);
                        }
                        if (keyStates[15] > 0 || keyStates[6] > 0) {
                            introDismissed = 1;
                        }
                    }
                    // From step 5 onward, setSoftKeys is applied on every frame.
                    if (startStep > 4) {
                        setSoftKeys(-1, -1, false);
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
                    setScreenClip(0, 0, 128, 160);
                    if ((crashTimer -= frameDelta) < 0) {
                        playerSprite.place(playerSprite.rank, playerSprite.segment, playerSprite.segmentProgress, 0);
                        while ((segmentCodes[playerSprite.segment] & 0xF000) == 32768) {
                            playerSprite.advance(1024);
                        }
                        cameraX = playerSprite.sideOffset;
                        playerSprite.done = false;
                        playerSprite.engineOn = false;
                        playerSprite.nitro = 0;
                        Car.recoverTime = 0;
                        Car.targetIndex = -1;
                        Car.resetCars();
                        if (bossActive && bossSprite.active) {
                            bossSprite.place(playerSprite.rank, playerSprite.segment, playerSprite.segmentProgress, 5120);
                            bossSprite.state = 0;
                            bossSprite.sideOffset = 0;
                            bossSprite.targetOffset = 0;
                            bossSprite.reset();
                        }
                        if (enemyActive) {
                            aiCar.active = false;
                        }
                        cameraLimit = 16384;
                        clearKeyState();
                        applyPendingScreen();
                    }
                    break;
                }
                default:
                    break;
            }
            // Counts frames that reach the end of the switch. The early returns in the result
            // overlay and any exception leaving the method skip it.
            ++loopFrames;
        }
        catch (Throwable throwable) {
            // Any Throwable that no screen caught, checked or not, leaves updateState through
            // rethrowUnchecked.
            throw rethrowUnchecked(throwable);
        }
    }

    /*
     * Drives several screens of a game on a 128x160 canvas: a seven-entry menu, the end-of-round
     * result tally, and the splash and title screens. It also holds helpers for options, volume, text
     * substitution, image rows and swapping the drawing target. All state lives in static fields
     * shared by these methods. Each screen method is called repeatedly and checks flags such as
     * firstEntry and needsRedraw to decide what to set up and what to redraw. The result screen is a
     * small state machine: finishGame closes a round, then updateResultScreen walks the tally stages
     * through sfxEnabled and animates a running total until a key leaves the screen.
     */


/**
 * Draws and runs the seven-entry menu. On entry, or when options or input changed, it repaints the
 * full background. Entries are drawn 12 pixels apart starting at y 65, and the highlighted one
 * gets a cursor frame and palette 2. When the cursor call reports a selection, the selected index
 * picks the action.
 */
private static void updatePauseMenu() {
        if (firstEntry) {
            graphics.setColor(0);
            Sprite.fillRect(graphics, 0, 0, 128, 160);
            Sprite.setClip(graphics, 0, 0, 128, 160);
            drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
            drawLogo();
            needsRedraw = true;
            // Starting with both the current and the previous cursor at entry 1 keeps the first
            // repaint from treating the cursor as moved.
            indices[0] = (indices[1] = 1);
        }
        setSoftKeys(-1, 14, false);

        if (redrawBackground) {
            if (justResumed || firstEntry || screenChanged) {
                needsRedraw = true;
                graphics.setColor(0);
                Sprite.fillRect(graphics, 0, 0, 128, 160);
                Sprite.setClip(graphics, 0, 0, 128, 160);
                drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                drawLogo();
                indices[0] = (indices[1] = 1);
                indices[0] = (indices[1] = 1);
            }
            flags[0] = true;
        }
        if (needsRedraw) {
            setScreenClip(0, 33, 128, 127);
            graphics.setColor(0);
            fillClipped(0, 35, 128, 125);
            fillRect(0, 33, 128, 100);
            drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
            setScreenClip(0, 0, 128, 160);

            fonts[0].setPalette(1);
            int menuTop = menuTop(7, 0, 15, 14);
            menuTop -= 6;
            fonts[1].setPalette(1);
            drawLabel(0, 1, 64, menuTop - 2, 3);
            int itemY = 65;

            for (int item = 0; item < 7; ++item) {
                    // In the locked layout every row gets 2 extra pixels of spacing, added before
                    // the row's position is used.
                    if (raceWon) {
                        itemY += 2;
                    }
                    // Without the tutorial the first entry is skipped
                    if (!hasSupportLink && item == 0) {
                        // Advancing item inside the loop makes this pass draw entry 1 instead, so
                        // the loop still ends after entry 6 with one row fewer.
                        ++item;
                        itemY += 7;
                    }
                    // In the locked layout entry 2 is replaced by entry 3 in the same way, and the
                    // row spacing stays unchanged.
                    if (raceWon && item == 2) {
                        ++item;
                    }
                    int index = item;
                    int y = itemY;

                    if (indices[0] == index) {
                        sprites[28].drawFrame(graphics, 26, 64, y, 0);
                        fonts[0].setPalette(2);
                    } else {
                        fonts[0].setPalette(1);
                    }

                    drawLabel(pauseMenuLabels[index], 0, 64, y, 3);
                    itemY += 12;
                }
                flags[0] = false;
                needsRedraw = false;
            }
            drawDirArrows(64, 55, 149);
            if (indices[0] == 3) {
                flags[0] = true;
            }
            // Remembering the cursor before moving it lets the next frame tell whether the
            // highlight changed.
            indices[1] = indices[0];
            if (moveMenuCursor(0, pauseMenuLabels.length, 11, 12, true)) {
                switch (indices[0]) {
                    case 0:
                        String supportUrl;
                        if ((supportUrl = GloftFGT3.instance
                                .getAppProperty("URL-SUPPORT")) != null) {
                            if (!supportUrl.toLowerCase().startsWith("http://")) {
                                supportUrl = "http://" + supportUrl;
                            }
                            try {
                                String url;
                                if (!(url = GloftFGT3.instance
                                    .getAppProperty("URL-SUPPORT"))
                                    .toLowerCase()
                                    .startsWith("http://")) {
                                    url = "http://" + url;
                                }
                                GloftFGT3.instance
                                    .platformRequest(url);
                                // The short sleep gives the platform request time to start before
                                // destroyApp ends the MIDlet.
                                Thread.sleep(100L);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            GloftFGT3.instance
                                .destroyApp(true);
                        }
                        break;
                    case 1:
                        GameUtils.playSound(14, 0, 1);
                        setScreen(45);
                        break;
                    case 2:
                        setScreen(47);
                        break;
                    case 3:
                        setScreen(107);
                        break;
                    case 4:
                        setScreen(50);
                        return;
                    case 5:
                        setScreen(47);
                        return;
                    case 6:
                        setScreen(47);
                }
        }
    }


    /**
     * Draws one option row at height dy and highlights it when idx is the cursor entry. Rows 0 and
     * 1 join their label with the on or off text chosen by soundEnabled or musicEnabled.
     */
    private static void drawMenuItem(int dy, int idx) {
        if (indices[0] == idx) {
            sprites[28].drawFrame(graphics, 26, 64, dy, 0);
            fonts[0].setPalette(2);
        } else {
            fonts[0].setPalette(1);
        }

        // Entries 0 and 1 show an on/off suffix
        int id = -1;
        if (idx == 0) {
            id = musicEnabled ? 10 : 9;
        } else if (idx == 1) {
            id = sfxEnabled ? 10 : 9;
        }

        if (id != -1) {
    drawTextAt(
                new StringBuffer().append(GameUtils.getText(optionLabels[idx]))
                    .append(GameUtils.getText(id))
                    .toString(),
                0, 64, dy, 3);
            return;
        }


        drawLabel(optionLabels[idx], 0, 64, dy, 3);

    }

    /**
     * Applies the sound options to channel 0. If either sound or music is on, the stored volume is
     * used, and a stored 0 is raised to 1 so turning an option on is never silent. With both off,
     * the volume is set to 0.
     */
    private static void applyVolume() {
        int vol = GameUtils.getVolume();
        if (vol == 0) {
            vol = 1;
        }
        GameUtils.setVolume(0, (!musicEnabled
            && !sfxEnabled ? 0 : vol));
    }

    // Reads the image and spreads its rows so that each row starts srcH pixels apart
    private static void shiftImageRows(Image src, int[] buf, int srcY,
        int srcH, int dstY, int dstH, int width, int height) {
        // The pixels are first read packed, width ints per row, so row r starts at r*width.
        src.getRGB(buf, 0, width, 0, 0, width, height);

        // Each row then moves to r*srcH. For width 10, srcH 16 and height 3, shift is 6 and offset
        // starts at 18. Row 2 gets offset 12 and moves from 20 to 32, and row 1 moves from 10 to
        // 16. When srcH equals width nothing needs moving.
        int shift = srcH - width;
        int offset = shift * height;
        if (offset == 0) {
            return;
        }

        // Rows are moved from the bottom up, and each row from its last pixel, because each
        // destination lies further on than its source, so pixels not yet moved are not
        // overwritten first. An old slot is zeroed after its value is copied unless the row's
        // new place covers it.
        for (int row = height - 1; row >= 0; row--) {
            offset -= shift;
            int base = row * width;
            for (int col = width - 1; col >= 0; col--) {
                buf[base + offset + col] = buf[base + col];
                if (col < offset) {
                    buf[base + col] = 0x000000;
                }
            }
        }

    }

    /**
     * Clears the score frame counter and resets the option bits. 13097 is odd, so bit 0 is set,
     * and updateResultScreen then counts the round bonus.
     */
    private static void resetScore() {
        scoreFrames = 0;
        defaultFlags = 13097;

    }


    /**
     * Converts with GameUtils.toFixed and then divides by 1000 with integer truncation, so a
     * converted 2999 gives 2.
     */
    static int msToTicks(int ms) {
        return GameUtils.toFixed(ms)/1000;
    }

    /**
     * In metricUnits the value is returned unchanged. Otherwise the converted value is scaled by 10/36
     * with truncation, so a converted 72 gives 20 and 35 gives 9.
     */
    private static int toSpeedUnits(int value) {
        if (metricUnits) {
            return value;
        }
        return GameUtils.toFixed(value) * 10 / 36;

    }

    // Replaces each three-character placeholder starting with '%' by the argument its digit selects
    public static String substituteArgs(String format, String arg) {
        // Only one argument exists, held at index 0 of args. The digit two places after a '%'
        // indexes into this array.
        String[] args = new String[] { arg };
        String text = format;
        String result = "", part = "";
        int pos = 0;
        int start = 0;
        int digit = 0;
        // A format with no '%' at all is returned unchanged without building a new string.
        if ((digit = text.indexOf('%')) < 0) {
            return text;
        }
        start = 0;

        do {
             // When no '%' is left, or the '%' is one of the last two characters, the rest of the
             // format is appended and pos becomes -1 to end the loop.
             if ((pos = text.indexOf('%', pos)) < 0
                || pos >= text.length() - 2) {
                result = new StringBuffer().append(result)
                    .append(text.substring(start))
                    .toString();
                pos = -1;
            } else if (
                (digit = text.charAt(pos + 2) - 48) < 0
                    || digit > args.length - 1) {
                // If the character two places after '%' is not the digit of an argument, the '%'
                // is kept as text and the search resumes just past it.
                ++pos;
            } else {
                // For "Got %d0 pts" with arg "5", the text before the '%' is copied, "5" is
                // appended, and scanning resumes after the three-character placeholder, giving
                // "Got 5 pts".
                part = new StringBuffer().append(result).append(text.substring(start, pos)).toString();
                result = new StringBuffer().append(part).append(args[digit]).toString();
                start = pos + 3;
                pos = start;
            }
        }  while (pos >= 0);
        return result;
    }

    /**
     * Copies racePosition into currentRound as a side effect, then returns true only for classes below
     * 3.
     */
    private static boolean checkStageLimit() {
        currentRound = racePosition;


        if (racePosition < 3) {
            return true;
        }
        return false;
    }

    /**
     * Ends the current round. It stops sounds and clears keys first, so no held key carries over
     * into the result screen. In career mode with raceWon set, the round's total score is
     * added to cash before round and flag updates run. Finally it plays one of two jingles
     * and asks for a redraw.
     */
    static void finishGame() {
        GameUtils.stopSound();
        clearKeyState();
        roundOver = true;
        if (isCareer && raceWon) {
            cash += computeTotalScore();
            if (hasBonus) {
                recordBest(currentPage, focusIndex);
            }
            applyRaceResult(currentRound);
           updateFlags();

        }

        GameUtils.playSound(raceWon ? 5 : 6, 0, 1);
        redrawBackground = true;


    }

/**
 * While bannerTimer is positive, draws the banner frame with the text string bannerKind and counts
 * the timer down by frameDelta. A bannerKind of -1 means no banner is shown.
 */
private static void drawBonusBanner(int unused1, int unused2) {
        if (bannerKind == -1) {
            return;
        }
        if (bannerTimer > 0) {
            sprites[26].drawFrame(
                graphics, 4, 64,
                40, 0);

            graphics.setColor(0x3F3F3F);
            fillRect(12 + 23,
                40 + 7, 50 + 9, 10 + 2);
            fonts[1].drawString(graphics,
                GameUtils.getText(bannerKind),
                64, 50, 17);

            bannerTimer -= frameDelta;
        } else {
            // Banner timed out: play the closing animation, then hide it
            int frameCount = sprites[26].frameCount(0);
            // bannerFrame advances by one on each call, so the closing animation takes frameCount
            // calls. After that bannerKind is set to -1 and the banner stops drawing.
            sprites[26].drawFrame(graphics, 0,
                bannerFrame++, 64,
                40, 0);
            if (bannerFrame >= frameCount) {
                bannerKind = -1;
            }
        }
    }

    /**
     * Always shows string 31 for 5000 timer units and restarts the closing animation at frame 0.
     */
    private static void startBonusBanner(int kind, int unused) {
        bannerKind = 31;
        bannerTimer = 5000;
        bannerFrame = 0;
    }


    /**
     * Returns the table bonus for currentRound. It returns 0 when the round is past the end of
     * roundBonuses, or in career mode when bonusCount is nonzero and raceWon is false.
     */
    private static int getRoundBonus() {
        if (currentRound >= roundBonuses.length) {
            return 0;
        }
       if (isCareer && bonusCount !=0 && !raceWon) {
            return 0;
        }
        return roundBonuses[
            currentRound];
    }

    /**
     * Pays a bonus only when raceWon is set. The limit for each level is that level's table
     * entry times 1000, passed through msToTicks, then multiplied by the number of segments. The
     * first level whose limit the summed segment time beats picks the bonus, so levels must go
     * from the tightest limit to the loosest.
     */
    private static int getTimeBonus() {
        if (!raceWon) {
            return 0;
        }
        int total = 0;

        for (int i = 0;
            i < lapDurations.length;
            ++i) {
            total += lapDurations[i];
        }
        for (int level = 0;
            level < levelTimeTable[trackId].length;
            ++level) {
            if (total < msToTicks(
                levelTimeTable[trackId][level] * 1000)
                * lapDurations.length) {
                return bonusMoney[level];
            }
        }
        return 0;

    }

    /**
     * Round bonus, time bonus and the five separate bonuses, added as they stand; finishGame adds
     * this sum to cash.
     */
    private static int computeTotalScore() {
        return getRoundBonus() + getTimeBonus()
            + overtakeBonus + bonusB + bonusC
            + bonusD + bonusExtra;

    }

    // Moves the score tally to the given stage; each stage counts one bonus into the bar
    private static boolean setTallyStage(int stage) {
        // Asking for a stage past tallyDurations leaves the stage and the bar unchanged, sets the
        // countdown to zero and returns false.
        if (stage >= tallyDurations.length) {
            tallyTimeLeft = 0;
            return false;
        }
        relD = 0;
        // tallyDurations gives how long a stage stays on screen. Outside career mode only stages 0 to 2
        // last; later stages get zero time and move on at the next update.
        if (isCareer || stage <= 2) {
            tallyTimeLeft = tallyDurations[stage];
        } else {
            tallyTimeLeft = 0;
        }
        // Every stage from the current one up to the target is replayed, so a jump such as
        // setTallyStage(10) leaves the bar values the last replayed case set. Each case puts barStart
        // and barShown at the total before its bonus and barTo at the total after it.
        for (int step = tallyStage; step <= stage; ++step) {
            switch (step) {
                case 0:
                    barShown = (barTo = 0) ;
                    break;
                case 1:
                    break;
                case 2:
                    barShown =
                        (barStart = (barTo =
                            0));
                    barTo += roundBonusBase;
                    break;
                case 3:
                    barShown =
                        (barStart = (barTo =
                            roundBonusBase));
                    barTo += timeBonus;
                    break;
                case 4:
                    barShown =
                        (barStart =
                            (barTo =
                                roundBonusBase
                                    + timeBonus));
                    barTo += overtakeBonus;
                    break;
                case 5:
                    barShown =
                        (barStart =
                            (barTo =
                                roundBonusBase
                                    + timeBonus
                                    + overtakeBonus
                                    + bonusB));
                    barTo += bonusC;
                    break;
                case 6:
                    barShown =
                        (barStart =
                            (barTo =
                                roundBonusBase
                                    + timeBonus
                                    + overtakeBonus
                                    + bonusB
                                    + bonusC));
                    barTo += bonusD;
                    break;
                case 7:
                    barShown =
                        (barStart =
                            (barTo =
                                roundBonusBase
                                    + timeBonus
                                    + overtakeBonus));
                    barTo += bonusB;
                    break;
                case 8:
                    barShown =
                        (barStart =
                            (barTo =
                                roundBonusBase
                                    + timeBonus
                                    + overtakeBonus
                                    + bonusB
                                    + bonusC
                                    + bonusD));
                    barTo += bonusExtra;
                    break;
                case 9:
                    barShown =
                        (barStart =
                                roundBonusBase
                                    + timeBonus
                                    + overtakeBonus
                                    + bonusB
                                    + bonusC
                                    + bonusD
                                    + bonusExtra);
                    barStart = (barTo = barStart);
                    barShown = barTo;
                    barTo += bonusExtra;
            }
        }
        // The tally stage is stored only after the bar values are settled, so the loop above
        // starts from the old stage.
        tallyStage = stage;
        return true;

    }

    /**
     * Draws label on the left at x 10 and value on the right at x 120. If value is null or empty,
     * the signed amount is shown instead, with a '+' for positive numbers. The x parameter is not
     * read.
     */
    private static void drawLabeledValue(String label,
        String value, int amount, int x, int y) {
        if (label != null) {
            drawTextAt(label, 0, 10, y, 20);
        }
        if (value != null && value != "") {
            drawTextAt(value, 0, 120, y, 24);
        } else {
            // A tick sound plays on every draw of a positive amount, except when the tally has
            // reached stage 10.
            if (amount > 0 && tallyStage != 10) {
                try {
                    GameUtils.playSound(12, 0, 1);
                } catch (Exception e) {
                }
            }
            formatNumber(amount, -1);
            drawTextAt(
                new StringBuffer()
                    .append(
                        amount > 0 ? "+" : "")
                    .append(textBuffer.toString())
                    .toString(), 0, 120,
                y, 24);
        }
    }

    /**
     * Runs the score tally after a round. On entry it rewinds to stage 0 and fixes the round bonus
     * and time bonus shown later, using bit 0 of defaultFlags to decide whether the round bonus
     * counts. After that, each call subtracts the frame time from the stage countdown, advances
     * the stage when time runs out, and redraws.
     */
    private static void updateResultScreen(int screen) {
        if (firstEntry) {
            setTallyStage(0);
            if ((defaultFlags & 1) != 0) {
                roundBonusBase = getRoundBonus();
            } else {
                roundBonusBase = 0;
            }

            timeBonus = getTimeBonus();
            barTo = 0;
            barShown = 0;
            penaltyTimer = 0;

            titleText = GameUtils.getText(72);
            setSoftKeys(-1, 1, false);
            needsRedraw = true;
            resetKeyPresses();
        }

        handleKeys(false, 4);

        int elapsed = frameTime;
        int stageLength = tallyDurations[tallyStage];
        // progress is taken before the subtraction. With a stage length of 1000 and 250 left,
        // progress is 750. For barStart 100 and barTo 300, the shown total becomes 100 +
        // 200*750/1000 = 250.
        int progress = stageLength - tallyTimeLeft;
        tallyTimeLeft -= elapsed;
        if (tallyTimeLeft <= 0) {
            setTallyStage(tallyStage + 1);
        } else {
            // Animate the bar between the previous and the new total
            if (tallyStage >= 2 && tallyStage < 9) {
                barShown = barStart
                    + (barTo - barStart) * progress
                    / stageLength;
            }
            if (penaltyTimer > 0
                && (penaltyTimer -= elapsed) < 0) {
                penaltyTimer = 0;
            }
        }

        needsRedraw = true;
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) {
            // First key press skips the tally, the next one leaves the screen
            boolean skipped = false;
            // The first press jumps straight to stage 10 and shows everything. A press once the
            // tally is already past stage 9 leaves the screen, choosing the career target by
            // hasBonus, or saving record 0 outside career mode.
            if (tallyStage < 9) {
                setTallyStage(10);
                skipped = true;
            } else if (tallyStage < 10) {
                setTallyStage(10);
                skipped = true;
            }
            if (!skipped) {
                if (isCareer) {
                    if (hasBonus) {
                        gotoScreen(86, 62);
                        GameUtils.playSound(0, 0, 1);
                        return;
                    }
                    gotoScreen(86, 66);
                    GameUtils.playSound(0, 0, 1);
                    return;
                }
                trackId = 0;
                nextScreen = 18;
                setScreen(18);
                try {
                    saveGame();
                } catch (Exception e) {
                }
            }
        }
        if ((needsRedraw | forceRedraw)) {
            int top = 0;
            drawMenuBackground(false);

            fonts[0].setPalette(1);

            // Later stages add more rows. The row offsets are fixed, so, for example, the bonusB
            // row at stage 7 sits below the bonusC and bonusD rows.
            if (tallyStage >= 1) {
                if (!isCareer) {
                    // Non-career mode shows only two rows, so its block starts 20 pixels lower
                    // than the career layout.
                    top = 85;
                } else {
                    top = 65;
                }

                fonts[0].setPalette(2);
                if (raceWon) {
                    fonts[0].drawString(graphics,
                        GameUtils.getText(461),
                        64, 20, 1);
                } else {
                    fonts[0].drawString(graphics,
                        GameUtils.getText(462),
                        64, 20, 1);
                }
                fonts[0].setPalette(1);
                if (!isCareer) {
                    if (tallyStage >= 2) {
                        int round = currentRound;
                        textBuffer.delete(0,
                            textBuffer.length());
                        // The round is shown one-based, followed by one of three suffix strings;
                        // every round from 2 upward uses the third.
                        textBuffer.append(round + 1);
                        switch (round) {
                            case 0:
                                textBuffer
                                    .append(GameUtils
                                        .getText(79));
                                break;
                            case 1:
                                textBuffer
                                    .append(GameUtils
                                        .getText(80));
                                break;
                            default:
                                textBuffer
                                    .append(GameUtils
                                        .getText(81));
                        }
                        drawLabeledValue(
                            GameUtils
                                .getText(73),
                            textBuffer
                                .toString(),
                            getRoundBonus(),
                            0, top - 30);
                    }

                    if (tallyStage >= 3) {
                        int totalTime = 0;
                        for (int i = 0;

                            i < lapDurations.length;
                            ++i) {
                            totalTime += lapDurations[i];
                        }
                        // The summed segment time is formatted into textBuffer and passed as the
                        // value text, so the time bonus amount itself is not drawn on this row.
                        formatTime(totalTime, true, true,
                            false);
                        drawLabeledValue(
                            GameUtils
                                .getText(74),
                            textBuffer
                                .toString(),
                            getTimeBonus(),
                            0, top - 17);
                    }
                } else {
                    if ((defaultFlags & 1) != 0
                        && tallyStage >= 2) {
                        // Passing "" instead of text makes drawLabeledValue show the signed bonus
                        // amount.
                        drawLabeledValue(
                            GameUtils
                                .getText(73),
                            "",
                            getRoundBonus(),
                            0, top - 30);
                    }

                    if (tallyStage >= 3) {
                        drawLabeledValue(
                            GameUtils
                                .getText(74),
                            "",
                            getTimeBonus(),
                            0, top - 17);
                    }
                    if (tallyStage >= 4) {
                        drawLabeledValue(
                            GameUtils
                                .getText(382),
                            null,
                            overtakeBonus, 0,
                            top - 4);
                    }
                    if (tallyStage >= 7) {
                        drawLabeledValue(
                            GameUtils
                                .getText(385),
                            null,
                            bonusB, 0,
                            top + 35);
                    }
                    if (tallyStage >= 8) {
                        drawLabeledValue(
                            GameUtils
                                .getText(386),
                            null,
                            bonusExtra,
                            0,
                            top + 48);
                    }
                    if (tallyStage >= 5) {
                        drawLabeledValue(
                            GameUtils
                                .getText(383),
                            null,
                            bonusC, 0,
                            top + 9);
                    }
                    if (tallyStage >= 6) {
                        drawLabeledValue(
                            GameUtils
                                .getText(384),
                            null,
                            bonusD, 0,
                            top + 22);
                    }
                    if (tallyStage >= 2) {
                        graphics.setColor(16777215);
                        drawLine(9,
                            top + 57, 119,
                            top + 57);
                        drawTextAt(
                            GameUtils
                                .getText(76),
                            0, 10,
                            top + 65, 20);
                        // The running bar total goes below a separator line and grows toward barTo
                        // while a stage animates.
                        formatNumber(
                            barShown, 19);
                        drawTextAt(
                            new StringBuffer()
                                .append(
                                    barShown > 0
                                        ? "+"
                                        : "")
                                .append(textBuffer
                                    .toString())
                                .toString(),
                            0, 120,
                            top + 63, 24);
                    }
                }

            }

            if (isCareer) {
                drawMoney(64, 150);
            }

            needsRedraw = false;
        }
    }
    /**
     * Fills the screen white and shows the wrapped help text with a sprite for the first 6144
     * milliseconds after messageTime, then the wrapped about text from that moment on.
     */
    private static void drawSplashScreen() {
        setScreenClip(0, 0, 128, 160);
        graphics.setColor(0xffffff);
        fillClipped(0, 0, 128, 160);
        fonts[0].setPalette(0);
        // The help text is shown for a few seconds before the about text
        if (System.currentTimeMillis() - messageTime < 6144L) {

            drawTextBlock(
            wrapText(aboutText, 0, 128)
            , 0,64, 25, 17);
            sprites[41].drawFrame(graphics, 1, 10, 100, 0);
            return;
        }
        drawTextBlock(
        wrapText(helpText, 0, 128)
        ,0,64, 3, 17);
    }

    private static void drawTitleScreen() {
        try {
            // The hint is chosen only once, while loadingHint is null or empty. It loads string
            // table 2 from pack "/3", picks a random string, and wraps it to 126 pixels. Any
            // failure is swallowed so the title still draws without a hint.
            if (loadingHint == null || loadingHint == "") {
                // Pick a random hint from the text pack
                GameUtils.openFile("/3");
                GameUtils.loadStringTable(2);
                GameUtils.close();
                loadingHint = wrapText(loadingHint = GameUtils.getText(GameUtils.randomInt(0, GameUtils.stringCount)), 0, 126);
            }
        } catch (Exception e) {
        }

        setSoftKeys(-1, -1, false);
        setScreenClip(0, 0, 128, 160);
        graphics.setColor(0);
        fillClipped(0, 0, 128, 160);
        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
        drawLogo();

        graphics.setColor(0xFF0000);
        Sprite.drawBox(graphics, -1, 153, 129, 6);
        graphics.setColor(0);
        fillClipped(0, 154, 128, 5);

        drawTextBlock(loadingHint, 0,
            64, 89, 3);

        // The bottom line is the bytes in footerBytes decoded as UTF-8. Decoding errors are ignored
        // and the line is then left out.

        try {
            fonts[0].drawString(graphics,
                new String(footerBytes, "UTF-8"),
                64, 151, 33);
        } catch (Exception e) {
        }
    }

    /**
     * Fills the bottom strip with width current*128/total, so 3 of 6 gives 64 pixels. Nothing is
     * drawn while current is zero. The x and y parameters are not read.
     */
    private static void drawProgressBar(int x, int y, int current,
        int total) {

        if (current > 0) {
            graphics.setColor(0xFF0000);
            fillClipped(0, 154,
                (current << 7) / total, 5);
        }
    }

    /**
     * Makes drawing go to the off-screen backGraphics and keeps the real target in savedGraphics.
     * Each call must be matched by popGraphics, since a second push would overwrite the saved
     * target.
     */
    private static void pushGraphics() {
        savedGraphics = graphics;
        graphics = backGraphics;
    }

    /**
     * Restores the target saved by pushGraphics and clears the saved slot.
     */
    private static void popGraphics() {
        graphics = savedGraphics;
        savedGraphics = null;
    }

    /*
     * Runs the game's start prompt, main menu grid and options list, each as a per-frame static
     * function that reads keyStates, updates selection state and then draws through graphics. All
     * state is static and shared. A screen sets itself up on firstEntry, moves its cursor through
     * helpers such as handleKeys, moveSelection or scrollSubmenu, and leaves by putting a screen id in
     * nextScreen and passing it to setScreen. needsRedraw and forceRedraw decide whether the menu grid
     * is repainted in full, and indices with its flags array holds the choices made with the
     * cycling helpers.
     */

  // Cycles an option value with the up/down keys; returns true when the choice is confirmed.
  private static boolean moveCursorVertical(int flagIndex, int valueCount, int upKey, int downKey, boolean allowTabSkip) {
    // Confirm keys count only while isActive; the sound picked depends on the current option
    // values and activeScreen, and keys 48 and 107 confirm without any sound.
    if (isActive && (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0)) {
      try {
        if (!GameUtils.isSoundPlaying(0)) {
          if (indices[0] == 0 || (indices[1] == 0 && (indices[0] == 2 || indices[0] == 5 || indices[0] == 6))) {
            GameUtils.playSound(14, 0, 1);
          } else if (activeScreen == 93 || activeScreen == 68) {
            GameUtils.playSound(13, 0, 1);
          } else if (activeScreen == 48 || activeScreen == 107) {
          } else {
            GameUtils.playSound(8, 0, 1);
          }
        }
      } catch (Exception e) {}
      return true;
    }

    if (keyStates[11] > 0 || keyStates[3] > 0) {
      needsRedraw = true;

      // Up wraps below zero: with valueCount 2 and a value of 0, the value becomes 1.
      if (indices[flagIndex] == 0) {
        indices[flagIndex] = valueCount - 1;
      } else {
        --indices[flagIndex];
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}
      // Marks which option index changed so other code can tell it needs applying.
      flags[flagIndex] = true;
    }

    if (keyStates[12] > 0 || keyStates[9] > 0) {
      needsRedraw = true;

      // Down wraps past the top: with valueCount 2 and a value of 1, the value returns to 0.
      if (indices[flagIndex] == valueCount - 1) {
        indices[flagIndex] = 0;
      } else {
        indices[flagIndex]++;
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}
      flags[flagIndex] = true;
    }

    return false;
  }

  // Cycles the first option value, skipping entries that are not available.
  private static boolean moveMenuCursor(int flagIndex, int valueCount, int upKey, int downKey, boolean allowTabSkip) {
    if (isActive && (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0)) {
      try {
        if (!GameUtils.isSoundPlaying(0)) {
          if (indices[1] == 0 && indices[0] != 3) {
            GameUtils.playSound(14, 0, 1);
          } else if (activeScreen == 48 || activeScreen == 107 || indices[0] == 1) {
          } else {
            GameUtils.playSound(8, 0, 1);
          }
        }
      } catch (Exception e) {}
      return true;
    }

    if (keyStates[11] > 0 || keyStates[3] > 0) {
      needsRedraw = true;

      // Without the tutorial and with activeScreen 46, stepping up from 1 first drops to 0, and the
      // wrap below then sends it to valueCount - 1 (6 when valueCount is 7), so entry 0 is never
      // reached this way.
      if (!hasSupportLink && indices[0] == 1 && 46 == activeScreen) {
        --indices[0];
      }

      if (indices[0] == 0) {
        indices[0] = valueCount - 1;
      } else {
        // When raceWon is set, stepping up from 3 takes two decrements and lands on 1,
        // skipping entry 2.
        if (raceWon && indices[0] == 3) {
          --indices[0];
        }

        --indices[0];
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}
      flags[0] = true;
    }

    if (keyStates[12] > 0 || keyStates[9] > 0) {
      needsRedraw = true;

      if (indices[0] == valueCount - 1) {
        // At the top entry with no tutorial, the wrap goes to 1 instead of 0, matching the skip of
        // entry 0 when moving up.
        if (!hasSupportLink && indices[0] == 6) {
          indices[0] = 1;
        } else {
          indices[0] = 0;
        }
      } else {
        // With raceWon, stepping down from 1 adds two and lands on 3, the mirror of the
        // skip when moving up.
        if (raceWon && indices[0] == 1) {
          ++indices[0];
        }

        ++indices[0];
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}
      flags[0] = true;
    }

    return false;
  }

  /**
   * itemThresholds is stored in groups of three per item, and the first of each group is the
   * threshold; item 2 reads element 6.
   */
  private static int getItemThreshold(int itemIndex) {
    return itemThresholds[itemIndex * 3];
  }

  /**
   * An item counts as reached once cash is at least its threshold, so equal values qualify.
   */
  private static boolean isItemReached(int itemIndex) {
    return cash >= getItemThreshold(itemIndex);
  }

  // Start-up prompt whose answer sets both sound options.
  private static void showStartScreen() {
    // isSlotDebug starts true and is cleared only when the lower-cased platform string contains
    // "6300".
    isSlotDebug = true;
    platformName = System.getProperty("microedition.platform");
    platformName = platformName == null ? "" : platformName.toLowerCase();

    if (platformName.indexOf("6300") != -1) {
      isSlotDebug = false;
    }

    // The prompt starts with row 1 selected on first entry or when the options are dirty.
    if (firstEntry || justResumed) {
      indices[0] = 1;
    }

    setSoftKeys(-1, 0, false);
    graphics.setColor(0);
    fillClipped(0, 0, 128, 160);
    sprites[32].drawFrame(graphics, 6, 64, 80, 0);
    fonts[0].setPalette(4);
    drawTextAt(wrapText(GameUtils.getText(7), 0, 108), 0, 64, 55, 3);
    // The cursor sprite follows the choice: row 0 sits at y 85 and row 1 at y 105.
    sprites[28].drawFrame(graphics, 25, 64, 85 + indices[0] * 20, 0);
    fonts[0].setPalette(1);

    for (int i = 0; i < 2; ++i) {
      // Row 0 shows text 4 and row 1 shows text 3, 20 pixels apart to match the cursor.
      drawCenteredText(i == 0 ? 4 : 3, 0, 64, 85 + i * 20, 3, false);
    }

    if (moveCursorVertical(0, 2, 11, 12, true)) {
      // Confirming row 1 turns both musicEnabled and sfxEnabled on, and row 0 turns both off;
      // applyVolume then applies them before the game moves to screen 17.
      sfxEnabled = musicEnabled = indices[0] == 1;
      applyVolume();
      setScreen(17);
      setSoftKeys(-1, -1, false);
      soundEnabled = false;
    }
  }

  // Main menu screen.
  private static void runMenuFrame(int delta) {
    if (firstEntry) {
      cancelScreen = 18;
      titleText = GameUtils.getText(28);
      boolean hasSlot = DeviceCheck.hasSecondaryExtra();

      // The entry list depends on the extras: with none it has four entries, with both it has six
      // with slots 4 and 5 filled, and with only one it has five with slot 4 set to whichever
      // extra exists.
      if (!DeviceCheck.hasPrimaryExtra() && !hasSlot) {
        setMenuItems(0, mainMenuNoExtras, 7);
      } else if (DeviceCheck.hasPrimaryExtra() && hasSlot) {
        primaryExtraId = 34;
        mainMenuTwoExtras[4] = primaryExtraId;
        secondaryExtraId = 465;
        mainMenuTwoExtras[5] = secondaryExtraId;
        setMenuItems(0, mainMenuTwoExtras, 7);
      } else {
        if (hasSlot) {
          secondaryExtraId = 465;
          mainMenuOneExtra[4] = secondaryExtraId;
        }

        if (DeviceCheck.hasPrimaryExtra()) {
          primaryExtraId = 34;
          mainMenuOneExtra[4] = primaryExtraId;
        }

        setMenuItems(0, mainMenuOneExtra, 7);
      }

      setSoftKeys(6, 0, false);
      nextScreen = -1;
      needsRedraw = true;
      isQuickRace = false;
      isCareer = false;
      hasBonus = false;
      finalStage = false;
      raceWon = false;
    }

    // Direction 6 has bit 4 set, so handleKeys also plays the confirm sound on a confirm key.
    handleKeys(true, 6);
    // Tracks the cheat key sequence.
    if (cheatsAllowed) {
      // cheatKeyIndex is the position in the cheatKeys key sequence; pressing the expected key
      // advances it, while any other key reported negative resets it to 0.
      if (keyStates[cheatKeys[cheatKeyIndex]] <= 0) {
        boolean anyKeyPressed = false;

        for(int loop = 1; loop < 20; loop++) {
          if (keyStates[loop] < 0) {
            anyKeyPressed = true;
            break;
          }
        }

        if (anyKeyPressed) {
          cheatKeyIndex = 0;
        }
      } else {
        cheatKeyIndex++;
      }

      // A completed sequence toggles the cheat; turning it on also sets openSlots to -1 and
      // rebuilds the stage layout, and the frame returns early with a redraw pending.
      if (cheatKeyIndex == cheatKeys.length) {
        cheatKeyIndex = 0;
        cheatEnabled = !cheatEnabled;
        if (cheatEnabled) {
          openSlots = -1;
          buildStageLayout();
        }

        needsRedraw = true;
        return;
      }

      // With the cheat on, key 16 opens screen 85 from the menu.
      if (cheatEnabled && keyStates[16] > 0) {
        setScreen(85);
      }
    }

    if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
      // The mask strips the high bits, including the sign bit used to mark hidden entries, leaving
      // the text id that picks the next screen; the two extras are matched through primaryExtraId and
      // secondaryExtraId.
      if ((menuItems[selectedIndex] & 268435455) == 30) {
        isQuickRace = true;
        greenMarkSegment = -1;
        enterIndex = -1;
        messageCount = -1;
        nextScreen = 41;
      } else if ((menuItems[selectedIndex] & 268435455) == 29) {
        isCareer = true;
        menuCursors[8] = 0;
        nextScreen = 64;
      } else if ((menuItems[selectedIndex] & 268435455) == 31) {
        listTop = 0;
        currentItem = -1;
        nextScreen = 69;
      } else if ((menuItems[selectedIndex] & 268435455) == primaryExtraId) {
        nextScreen = 4;
      } else if ((menuItems[selectedIndex] & 268435455) == secondaryExtraId) {
        nextScreen = 5;
      } else if ((menuItems[selectedIndex] & 268435455) == 33) {
        nextScreen = 75;
      }
    } else if (keyStates[19] > 0) {
      nextScreen = 56;
    }

    if (nextScreen != -1) {
      setScreen(nextScreen);
    } else {
      // Grid boxes and labels are repainted only on a pending or forced redraw, but the blinking
      // sprite below is drawn every frame.
      boolean redrawGrid = needsRedraw | forceRedraw;
      int y;
      int i;
      if (redrawGrid) {
        drawMenuBackground(true);
        if (cheatsAllowed && cheatEnabled) {
          fonts[0].drawString(graphics, "CHEAT ENABLED", 100, 16, 20);
        }

        needsRedraw = false;
      }

      if (redrawGrid) {
        // The modulo wraps the index from scrollStart back to the start of the list; hidden
        // entries and the selected one are skipped here, because the selection is drawn afterwards
        // in its own highlight.
        for(i = 0; i <= menuItemCount; ++i) {
          y = (scrollStart + i) % menuItemCount;
          if ((menuItems[y] & Integer.MIN_VALUE) != Integer.MIN_VALUE && y >= 0 && y != selectedIndex) {
            String entryLabel = null;
            if (menuItems != null) {
              entryLabel = local(menuItems[y] & 268435455);
            } else {
              entryLabel = local(0) + " " + (y + 1);
            }

            if (activeScreen == 69) {
              entryLabel = formatCellLabel(menuPage, y, false);
            }

            // Regular entries form a two-column grid: even indexes at x 32, odd at x 96, rows 37
            // pixels apart from y 42; index 3 lands at (96, 79).
            int boxX = y % 2 == 0 ? 32 : 96;
            int boxTop = 42 + y / 2 * 37;

            if (menuItems[y] != 31) {
              graphics.setColor(10526880);
            } else {
              graphics.setColor(16711680);
            }

            // The extra entries 34 and 465 are drawn as full-width bars below the grid: index 4 at
            // y 116 and index 5 at y 132, and only the 34 bar gets an icon.
            if (menuItems[y] == 465 || menuItems[y] == 34) {
              boxTop = 42 + (y % 2 << 4) + 74;
              Sprite.drawBox(graphics, 19, boxTop, 90, 14);
              if (menuItems[y] != 465) {
                sprites[27].drawFrame(graphics, y + 4, 20, boxTop - -5 + 7, 0);
              }
            } else {
              Sprite.drawBox(graphics, boxX - 29, boxTop, 58, 33);
              // Unselected entries use icon frame index + 4, and the selected pass below uses
              // index + 10.
              sprites[27].drawFrame(graphics, y + 4, boxX, boxTop - 2 + 11, 0);
            }

            // The label is centred 24 pixels below the top of its box or bar.
            drawLabel(entryLabel, boxX, boxTop + 24, 3);
          }
        }
      }

      i = selectedIndex;
      if (i >= 0) {
        String entryLabel = null;
        if (menuItems != null) {
          entryLabel = local(menuItems[i] & 268435455);
        } else {
          entryLabel = local(0) + " " + (i + 1);
        }

        y = i % 2 == 0 ? 32 : 96;
        int boxTop = 42 + i / 2 * 37;
        if (selectedIndex - scrollStart > 2 && DeviceCheck.hasPrimaryExtra() != DeviceCheck.hasSecondaryExtra()) {
        }

        if (redrawGrid) {
          // Entry 31 gets a different box colour; the selected box is outlined and then a box one
          // pixel larger on every side is outlined after it.
          graphics.setColor(16777215);
          if (menuItems[i] != 465 && menuItems[i] != 34) {
            if (menuItems[i] == 31) {
              graphics.setColor(16711680);
            }

            Sprite.drawBox(graphics, y - 29, boxTop, 58, 33);
            graphics.setColor(16777215);
            Sprite.drawBox(graphics, y - 29 - 1, boxTop - 1, 60, 35);
            sprites[27].drawFrame(graphics, i + 10, y, boxTop - 2 + 11, 0);
          } else {
            boxTop = 42 + (i % 2 << 4) + 74;
            Sprite.drawBox(graphics, 19, boxTop, 90, 14);
            Sprite.drawBox(graphics, 18, boxTop - 1, 92, 16);
            if (menuItems[i] != 465) {
              sprites[27].drawFrame(graphics, i + 10, 20, boxTop - -5 + 7, 0);
            }
          }

          drawLabel(entryLabel, y, boxTop + 24, 3);
        }
      }

      // Unless entry 2 is selected, the sprite at (32, 88) switches frames every six frames:
      // counter values 0 to 5 show frame 12 and 6 to 11 show frame 6.
      if (selectedIndex != 2) {
        if (frameCounter % 12 > 5) {
          sprites[27].drawFrame(graphics, 6, 32, 88, 0);
        } else {
          sprites[27].drawFrame(graphics, 12, 32, 88, 0);
        }
      }
    }
  }

  // Sets the menu entries and restores the saved selection.
  private static void setMenuItems(int index, int[] items, int cursor) {
    // menuItemCount becomes the entry count; visibleRows starts from the given cursor row count and
    // gains one for each hidden entry.
    menuItems = items;
    menuItemCount = items.length;
    visibleRows = cursor;
    // A negative menu index means no saved selection, so the cursor starts at 0; otherwise it is
    // read back from menuCursors.
    selectedIndex = index < 0 ? 0 : menuCursors[index];
    if (selectedIndex > menuItemCount || menuItemCount == 1) {
      selectedIndex = 0;
    }

    scrollStart = 0;

    for (int r = 0; r < menuItems.length; ++r) {
      if ((menuItems[r] & Integer.MIN_VALUE) == Integer.MIN_VALUE) {
        ++visibleRows;
      }
    }

    // The list scrolls so the selection fits in visibleRows rows: with visibleRows 7 and selection
    // 9, scrollStart becomes 3.
    if (selectedIndex > visibleRows - 1) {
      scrollStart = selectedIndex - (visibleRows - 1);
    }

    // Cached labels belong to the old list, so they are dropped here.
    labelCache = null;
  }

  private static void setSoftKeys(int rightHint, int leftHint, boolean unusedFlag) {
    leftButtonHint = leftHint;
    rightButtonHint = rightHint;
    leftHintFrame = 10;
    rightHintFrame = 12;
    // rightHintFrame defaults to 12, with 21 for mode 5 and 23 for mode 6; leftButtonHint takes the
    // cursor argument.
    if (rightHint == 5) {
      rightHintFrame = 21;
    } else if (rightHint == 6) {
      rightHintFrame = 23;
    }

    hintBarFilled = false;
  }

  private static void moveSelection(int delta) {
    // A delta of ±2 moves by a row and ±1 by a column. With both extras, moving down from index 3
    // goes to the first bar at 4 instead of skipping to 5.
    if (DeviceCheck.hasSecondaryExtra() && DeviceCheck.hasPrimaryExtra() && selectedIndex == 3 && delta == 2) {
      ++selectedIndex;
      delta = 0;
    }

    // The two bars are stacked, so down from 4 goes to 5 and up from 5 returns to 4.
    if (selectedIndex == 4 && delta == 2) {
      ++selectedIndex;
      delta = 0;
    }

    if (selectedIndex == 5 && delta == -2) {
      --selectedIndex;
      delta = 0;
    }

    // Bars span both columns, so left and right are ignored on them.
    if ((selectedIndex == 4 || selectedIndex == 5) && (delta == -1 || delta == 1)) {
      delta = 0;
    }

    // Up needs an index above 1, left only works from the right column (1 or 3 and beyond), right
    // only from the left column, and down always applies before the bounds check below.
    if (delta == -2 && selectedIndex > 1 || delta == 2 || delta == -1 && selectedIndex != 0 && selectedIndex != 2 || delta == 1 && selectedIndex != 1 && selectedIndex != 3) {
      selectedIndex += delta;
    }

    // An overshoot clamps to the last entry when the primary extra exists and is otherwise undone:
    // with four entries, down from 2 gives 4, which reverts to 2.
    if (selectedIndex > menuItems.length - 1) {
      if (DeviceCheck.hasPrimaryExtra()) {
        selectedIndex = menuItems.length - 1;
      } else {
        selectedIndex -= delta;
      }
    }

    if (selectedIndex < 0) {
      selectedIndex = 0;
    }
  }

  // Handle menu navigation and selection input.
  private static void handleKeys(boolean allowMove, int soundFlags) {
    if (allowMove) {
      // Keys 11 or 3 move up a row, 12 or 9 down, 13 or 5 left, and 14 or 7 right, each with a
      // move sound and a redraw.
      if (keyStates[11] > 0 || keyStates[3] > 0) {
        moveSelection(-2);
        needsRedraw = true;

        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(11, 0, 1);
          }
        } catch (Exception e) {}
      }

      if (keyStates[12] > 0 || keyStates[9] > 0) {
        moveSelection(2);
        needsRedraw = true;

        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(11, 0, 1);
          }
        } catch (Exception e) {}
      }

      if (keyStates[13] > 0 || keyStates[5] > 0) {
        moveSelection(-1);
        needsRedraw = true;

        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(11, 0, 1);
          }
        } catch (Exception e) {}
      }

      if (keyStates[14] > 0 || keyStates[7] > 0) {
        moveSelection(1);
        needsRedraw = true;

        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(11, 0, 1);
          }
        } catch (Exception e) {}
      }
    }

    if (keyStates[15] > 0 || keyStates[6] > 0 || keyStates[18] > 0) {
      // Bit 4 of direction makes a confirm stop the current sound and play sound 8, but only when
      // channel 0 is not already playing.
      if ((soundFlags & 4) != 0) {
        try {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.stopSound();
            GameUtils.playSound(8, 0, 1);
          }
        } catch (Exception e) {
        }
      }
    }

  }

  // Draw a text label with optional wrapping and highlight rules.
  private static void drawLabel(String text, int x, int y, int anchor) {
    boolean highlight = false;
    // A label matching an extra entry's text is drawn in palette 4, unwrapped and centred at x 72
    // on its bar; any other label is wrapped to 54 pixels at its box. With neither extra, the
    // palette is left as last set.
    if (DeviceCheck.hasPrimaryExtra() && DeviceCheck.hasSecondaryExtra()) {
      if (text.compareTo(GameUtils.getText(primaryExtraId)) == 0) {
        highlight = true;
        fonts[0].setPalette(4);
      } else if (text.compareTo(GameUtils.getText(secondaryExtraId)) == 0) {
        highlight = true;
        fonts[0].setPalette(4);
      } else {
        fonts[0].setPalette(1);
      }
    } else {
      if (DeviceCheck.hasPrimaryExtra()) {
        if (text.compareTo(GameUtils.getText(primaryExtraId)) == 0) {
          highlight = true;
          fonts[0].setPalette(4);
        } else {
          fonts[0].setPalette(1);
        }
      }

      if (DeviceCheck.hasSecondaryExtra()) {
        if (text.compareTo(GameUtils.getText(secondaryExtraId)) == 0) {
          highlight = true;
          fonts[0].setPalette(4);
        } else {
          fonts[0].setPalette(1);
        }
      }
    }

    graphics.setColor(16777215);
    if (!highlight) {
      fonts[0].drawString(graphics, wrapText(text, 0, 54), x, y, 3);
    } else {
      fonts[0].drawString(graphics, text, 72, y - 16, 3);
    }
  }

  // Options submenu screen.
  private static void runSubmenuFrame(int delta) {
    // Setup runs on entry and again the frame after metricUnits is toggled; hasProgress picks optionRows
    // over optionRowsShort, and a re-armed setup puts the cursor on row 2 instead of 0.
    if (firstEntry || rebuildSubmenu) {
      titleText = GameUtils.getText(23);
      if (hasProgress) {
        setSubmenuItems(optionRows);
      } else {
        setSubmenuItems(optionRowsShort);
      }

      nextScreen = -1;
      setSoftKeys(2, 0, false);
      needsRedraw = true;
      if (rebuildSubmenu) {
        rowCursor = 2;
      }

      rebuildSubmenu = false;
    }

    scrollSubmenu(frameTime, true);
    if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
      // The row's masked text id decides the action: 13 toggles music, 14 toggles sfxEnabled and
      // stops any sound when it turns on, and 18, 32 and 16 open other screens.
      if ((menuRows[rowCursor] & 268435455) == 13) {
        musicEnabled = !musicEnabled;
        applyVolume();
        needsRedraw = true;
      } else if ((menuRows[rowCursor] & 268435455) == 14) {
        sfxEnabled = !sfxEnabled;
        applyVolume();
        needsRedraw = true;
        if (sfxEnabled) {
          GameUtils.stopSound();
        }
      } else if ((menuRows[rowCursor] & 268435455) == 380) {
        // Toggling metricUnits saves at once, sets hasProgress so the rebuild uses optionRows, and arms
        // that rebuild for the next frame.
        metricUnits = !metricUnits;
        hasProgress = true;
        saveGame();
        needsRedraw = true;
        rebuildSubmenu = true;
      } else if ((menuRows[rowCursor] & 268435455) == 18) {
        nextScreen = 76;
      } else if ((menuRows[rowCursor] & 268435455) == 32) {
        nextScreen = 101;
      } else if ((menuRows[rowCursor] & 268435455) == 16) {
        nextScreen = 104;
      }

      // Rows other than music play the confirm sound; the music row instead stops sound when music
      // is now off and starts sound 0 when it is on.
      try {
        if ((menuRows[rowCursor] & 268435455) != 13) {
          if (!GameUtils.isSoundPlaying(0)) {
            GameUtils.playSound(8, 0, 1);
          }
        } else if (!musicEnabled) {
          GameUtils.stopSound();
        } else {
          GameUtils.playSound(0, 0, 1);
        }
      } catch (Exception e) {}
    } else if (keyStates[19] > 0) {
      try {
        GameUtils.playSound(14, 0, 1);
      } catch (Exception e) {}

      // Key 19 backs out to the main menu, screen 18, with sound 14.
      nextScreen = 18;
    }

    if (nextScreen != -1) {
      setScreen(nextScreen);
    } else {
      drawMenuBackground(false);
      // Rows start at y 65 when activeScreen is 45 and at y 70 otherwise; with activeScreen 104 or 105
      // the rows are not drawn.
      if (activeScreen != 105 && activeScreen != 104) {
        if (activeScreen == 45) {
          drawSubmenu(65);
        } else {
          drawSubmenu(70);
        }
      }

      needsRedraw = false;
      // The arrows sit below the last row: with four rows, y is 65 + 39 + 19 = 123.
      drawDirArrows(64, 58, 65 + (menuRows.length - 1) * 13 + 13 + 6);
    }
  }

  private static void setSubmenuItems(int[] items) {
    // A new list always starts with the cursor on row 0.
    rowCursor = 0;
    menuRows = items;
  }

  private static void scrollSubmenu(int delta, boolean allowWrap) {
    if (keyStates[11] > 0 || keyStates[3] > 0) {
      // The cursor wraps at both ends: up from row 0 of a four-row list goes to row 3, and down
      // from row 3 back to 0.
      --rowCursor;
      if (rowCursor < 0) {
        rowCursor = menuRows.length - 1;
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}

      needsRedraw = true;
    } else if (keyStates[12] > 0 || keyStates[9] > 0) {
      ++rowCursor;
      if (rowCursor >= menuRows.length) {
        rowCursor = 0;
      }

      try {
        if (!GameUtils.isSoundPlaying(0)) {
          GameUtils.playSound(11, 0, 1);
        }
      } catch (Exception e) {}

      needsRedraw = true;
    }

  }

  private static void drawSubmenu(int firstRowY) {
    int y = firstRowY;

    for(int i = 0; i < menuRows.length; ++i) {
      if (i == rowCursor) {
        // Two-row lists use cursor frame 25 and longer lists frame 26; other rows reset the font
        // to palette 1.
        if (menuRows.length == 2) {
          sprites[28].drawFrame(graphics, 25, 64, y, 0);
        } else {
          sprites[28].drawFrame(graphics, 26, 64, y, 0);
        }
      } else {
        fonts[0].setPalette(1);
      }

      int suffixId = -1;
      // Toggle rows get a suffix text showing their current state, and the music and sfxEnabled
      // rows pick it from those flags.
      if (menuRows[i] == 7) {
        suffixId = musicEnabled ? 10 : 9;
      } else if (menuRows[i] == 13) {
        suffixId = musicEnabled ? 11 : 10;
      } else if (menuRows[i] == 14) {
        suffixId = sfxEnabled ? 11 : 10;
      } else if (menuRows[i] == 380) {
        suffixId = metricUnits ? 21 : 22;
      }

      if (suffixId == -1) {
        fonts[0].drawString(graphics, GameUtils.getText(menuRows[i]), 64, y, 3);
      } else {
        fonts[0].drawString(graphics, GameUtils.getText(menuRows[i]) + GameUtils.getText(suffixId), 64, y, 3);
      }

      // Rows are 13 pixels apart, the same spacing runSubmenuFrame uses to place the arrows.
      y += 13;
    }

  }

    /*
     * Runs several menu screens as per-frame update methods: a scrolling credits roll, a stage select,
     * and a map-based level select. Each update method does one-time setup while firstEntry is set,
     * reads keyStates to move between pages or options, and redraws only when a flag such as needsRedraw
     * asks for it. updatePages is the shared navigator: it wraps menuPage, animates the two selection
     * arrows through arrowOffset, and records which arrow was just used in arrowStates through
     * markArrowPressed. drawMenuBackground picks the backdrop from activeScreen, so setSoftKeys and
     * titleText must be set before a redraw.
     */

    /**
     * Called once per frame. It draws newly reached rows into a circular buffer through
     * pushGraphics/popGraphics, then shows a 75 pixel window of backImage at screen y 60..135.
     */
    private static void updateCredits( )
    {
        if ( firstEntry )
        {
            titleText = GameUtils.getText( 32 );
            lastScroll = -1;
            creditStringId = 144;
            lineCharIndex = 0;
            currentLine = GameUtils.getText( creditStringId );
            pendingLogoHeight = 0;
            // Falls back to "0.0.0" when the JAD/manifest property is missing or empty; the value
            // is later appended to string 146.
            if ( ( versionString = GloftFGT3.instance.getAppProperty( "MIDlet-Version" ) ) == null || versionString.length( ) == 0 )
            {
                versionString = "0.0.0";
            }
            if ( autoCredits && Settings.isEnabled( ) )
            {
                setSoftKeys( -1, 0, false );
            }
            else
            {
                setSoftKeys( 2, -1, false );
            }
            // Clears the whole offscreen buffer so stale rows from an earlier run don't show
            // before new lines scroll in.
            pushGraphics( );
            graphics.setColor( 0 );
            fillRect( 0, 0, 128, 160 );
            popGraphics( );
        }
        if ( firstEntry )
        {
            // Restarts channel 0 so the credits music always begins from the start.
            if ( GameUtils.isSoundPlaying( 0 ) )
            {
                GameUtils.stopSound( 0 );
            }
            GameUtils.playSound( 0, 0, 1 );
        }
        // The selection keys end the credits only in automatic mode; otherwise they are ignored
        // here.
        if ( ( keyStates[ 18 ] > 0 || keyStates[ 15 ] > 0 || keyStates[ 6 ] > 0 ) && autoCredits && Settings.isEnabled( ) )
        {
            autoCredits = false;
            setScreen( 8 );
        }
        // In automatic mode the back key plays its sound but does not leave the screen.
        if ( keyStates[ 19 ] > 0 )
        {
            GameUtils.playSound( 14, 0, 1 );
            if ( autoCredits && Settings.isEnabled( ) )
            {
                return;
            }
            if ( altReturn )
            {
                setScreen( 18 );
                altReturn = false;
                return;
            }
            setScreen( 75 );
            return;
        }
        // up/down keys change the scroll speed
        if ( keyStates[ 12 ] <= 0 && keyStates[ 9 ] <= 0 )
        {
            if ( ( keyStates[ 11 ] > 0 || keyStates[ 3 ] > 0 ) && scrollSpeed > 0 )
            {
                scrollSpeed--;
            }
        }
        else if ( scrollSpeed < 3 )
        {
            scrollSpeed++;
        }
        // At speed 0 the indicator is shown without its first flag set, marking the stopped state.
        if ( scrollSpeed == 0 )
        {
            drawSelectArrows( 64, 53, 142, false, true );
        }
        else
        {
            drawSelectArrows( 64, 53, 142, true, true );
        }
        // Wraps inside the 154 pixel buffer. For example, lastScroll 139 at speed 3 gives y 142
        // and row 10; the old row was 9, so row 10 at rowY 140 gets drawn.
        int y = ( lastScroll + scrollSpeed ) % 154;
        int row = y / 14;
        if ( pendingLogoHeight > 0 )
        {
            pushGraphics( );
            // The logo is painted only on the first frame after string 159 loads, while the full
            // 51 is pending; later frames only count it down.
            if ( pendingLogoHeight == 51 )
            {
                fillClipped( 0, y, 128, 55 );
                // Forces the next row change to load the following string once the logo has
                // passed.
                lineCharIndex = currentLine.length( ) + 1;
                graphics.setColor( 0 );
                Sprite.fillRect( graphics, 4, y, 120, 40 );
                sprites[ 41 ].setPalette( 1 );
                sprites[ 41 ].drawFrame( graphics, 0, 10, y + fonts[ 0 ].metrics[ 1 ] + 3, 0 );
                // the logo wraps around the bottom of the scroll buffer
                if ( y + pendingLogoHeight > 154 )
                {
                    int overflow = 154 - y - fonts[ 0 ].metrics[ 1 ];
                    graphics.setColor( 0 );
                    fillClipped( 0, 0, 128, 55 - overflow );
                    graphics.setColor( 0 );
                    fillClipped( 4, 0, 120, 40 - overflow );
                    sprites[ 41 ].setPalette( 1 );
                    sprites[ 41 ].drawFrame( graphics, 0, 10, 3 - overflow, 0 );
                }
                graphics.setColor( 0 );
            }
            popGraphics( );
            // At speed 0 this never shrinks, so the text rows stay held back until scrolling
            // resumes.
            pendingLogoHeight -= scrollSpeed;
        }
        else if ( lastScroll / 14 != row )
        {
            if ( lineCharIndex >= currentLine.length( ) )
            {
                // Once the id reaches 378 nothing is loaded or drawn. Each later row change still
                // increments it, so ids 378 through 388 give eleven blank rows before 389 restarts
                // at 144.
                if ( ++creditStringId < 378 )
                {
                    currentLine = null;
                    String line = GameUtils.getText( creditStringId );
                    if ( creditStringId == 146 )
                    {
                        line = line + " " + versionString;
                    }
                    else if ( creditStringId == 159 )
                    {
                        pendingLogoHeight = 51;
                    }
                    currentLine = line;
                    lineCharIndex = 0;
                    // After string 268 is loaded, the next increment goes to 278, so strings 269
                    // to 277 never appear.
                    if ( creditStringId == 268 )
                    {
                        creditStringId = 277;
                    }
                }
                else if ( creditStringId > 388 )
                {
                    lastScroll = -1;
                    creditStringId = 144;
                    lineCharIndex = 0;
                    currentLine = GameUtils.getText( creditStringId );
                }
            }
            pushGraphics( );
            int rowY = row * 14;
            graphics.setColor( 0 );
            fillClipped( 0, rowY, 128, 14 );
            if ( currentLine.length( ) != 0 && creditStringId < 378 && pendingLogoHeight <= 0 )
            {
                int start;
                // Skips leading spaces left over from the previous wrap, so each row starts on a
                // visible character.
                for ( start = lineCharIndex; start < currentLine.length( ) && currentLine.charAt( start ) == ' '; start++ )
                {
                }
                // The slice start..lineCharIndex is handed to the text drawer through
                // Sprite.textStart/textEnd and reset to -1 after drawing, so other text calls draw
                // whole strings.
                lineCharIndex = wrapTextLine( currentLine, 0, start, 118 );
                Sprite.textStart = start;
                Sprite.textEnd = lineCharIndex;
                // A leading marker character is skipped, but only on the first row of a string.
                if ( currentLine.charAt( 0 ) == '\u00a5' && Sprite.textStart == 0 )
                {
                    Sprite.textStart++;
                }
                if ( currentLine.charAt( 0 ) == '\\' )
                {
                    // A leading backslash plus digit picks the font palette; for example "\3"
                    // gives charAt(1) 51 minus 48, which is palette 3.
                    fonts[ 0 ].setPalette( currentLine.charAt( 1 ) - 48 );
                }
                drawTextAt( currentLine, 0, 64, rowY + fonts[ 0 ].metrics[ 1 ], 17 );
                Sprite.textStart = -1;
                Sprite.textEnd = -1;
                // Steps past the character at the break so the next row does not begin on it.
                lineCharIndex++;
            }
            popGraphics( );
        }
        if ( redrawBackground )
        {
            drawMenuBackground( false );
            redrawBackground = false;
        }
        lastScroll = y;

        // Buffer rows 79 + y up to 154 fill the top of the window. For y = 30, screen 60..105
        // shows rows 109..154 and screen 105..135 shows rows 0..30.
        if ( y < 75 )
        {
            setScreenClip( 0, 60, 128, 75 - y );
            Sprite.drawImage( graphics, backImage, 0, 60 - y - 79, 0 );
        }

        int clipH = Math.min( y, 75 );

        setScreenClip( 0, 135 - clipH, 128, clipH );
        // Places buffer row y at screen y 135, so the newest row always sits at the bottom of the
        // window.
        Sprite.drawImage( graphics, backImage, 0, 135 - y, 0 );
        Sprite.setClip( graphics, 0, 0, 128, 160 );
    }

    /**
     * Pages through the entries of helpTextIds one at a time, showing each as wrapped text with arrows
     * and an "n/total" counter, and redraws only when updatePages or setup sets needsRedraw.
     */
    private static void updateHelpPages( )
    {
        if ( firstEntry )
        {
            titleText = GameUtils.getText( 18 );

            setSoftKeys( 2, -1, false );

            // pageCount becomes helpTextIds.length, and updatePages cycles menuPage over 0..pageCount-1.
            setMax( 0, helpTextIds.length );
            setGroupOne( true );
            needsRedraw = true;
        }

        updatePages( );

        if ( keyStates[ 19 ] > 0 )
        {
            GameUtils.playSound( 14, 0, 1 );
            setScreen( 75 );
        }
        if ( needsRedraw )
        {
            needsRedraw = false;
            drawMenuBackground( false );
            String str = GameUtils.getText( helpTextIds[ menuPage ] );
            // Wraps the level text to a 123 pixel width before measuring and drawing it centred at
            // y 97.
            str = wrapText( str, 0, 123 );
            drawTextBlock( str, 0, 64, 97, 3 );
            drawPageArrows( 45, 146 );
            setClipRect( 0, 0, 128, 160 );
            int currentPage = menuPage + 1;
            drawTextAt( "" + currentPage + '/' + pageCount, 0, 64, 153, 3 );
        }
    }

    /**
     * Sets the current page and the page count
     */
    private static void setMax( int first, int pageTotal )
    {
        menuPage = first;
        pageCount = pageTotal;
        // Also resets the arrow animation: sprite 28 for the cursor, a step of 1, and a decreasing
        // direction.
        arrowSprite = sprites[ 28 ];
        arrowStep = 1;
        arrowShrinking = true;
    }

    /**
     * Puts arrow slots 0 and 1 into the idle state 2 (or 0 when false); updatePages animates the
     * arrows only while both are 2.
     */
    private static void setGroupOne( boolean set )
    {
        setStateAt( 0, set );
        setStateAt( 1, set );
    }

    private static void setGroupTwo( boolean set )
    {
        setStateAt( 2, set );
        setStateAt( 3, set );
    }

    /**
     * Draws the two arrows at the given inset and y value
     */
    private static void drawPageArrows( int leftx, int y )
    {
        // Draws frame 2 at leftx and frame 6 at the mirrored x 128 - leftx; for leftx 45 these are
        // 45 and 83 before the animation offset.
        drawSelectionArrow( leftx, y, 2, true );
        drawSelectionArrow( 128 - leftx, y, 6, false );
    }

    /**
     * Returns true when a page changed, an option changed, or an arrow press was just released,
     * and false when there was nothing to do. Callers use true to refresh per-page text.
     */
    private static boolean updatePages( )
    {
        // animate the arrows back and forth
        if ( getStateAt( 1 ) == 2 && getStateAt( 0 ) == 2 )
        {
            if ( arrowShrinking )
            {
                arrowOffset -= arrowStep;
                if ( arrowOffset <= GameUtils.toFixed( 2 ) )
                {
                    arrowOffset = GameUtils.toFixed( 2 );
                    arrowStep = -1;
                    arrowShrinking = false;
                }
            }
            else
            {
                arrowOffset -= arrowStep;
                if ( arrowOffset >= GameUtils.toFixed( 12 ) )
                {
                    arrowOffset = GameUtils.toFixed( 12 );
                    arrowStep = 1;
                    arrowShrinking = true;
                }
            }
        }
        if ( keyStates[ 13 ] <= 0 && keyStates[ 5 ] <= 0 )
        {
            if ( keyStates[ 14 ] > 0 || keyStates[ 7 ] > 0 )
            {
                // Moving forward from the last page wraps to page 0; moving back from page 0 wraps
                // to pageCount - 1.
                if ( menuPage < pageCount - 1 )
                {
                    menuPage++;
                }
                else
                {
                    menuPage = 0;
                }

                // Only screens 93 and 68 have per-page option sprites; optionCount comes from the
                // page sprite's frame count, and hoverSprite is left null when the page has no
                // offset.
                if ( activeScreen == 93 || activeScreen == 68 )
                {
                    optionCount = getOptionCount( menuPage );
                    hoverSprite = null;
                    if ( pageOffsets[ menuPage ] != 0 )
                    {
                        int index = carRowOffsets[ menuPage + pageOffsets[ menuPage ] ];
                        hoverSprite = sprites[ carRecords[ index + 2 ] ];
                    }
                }
                // Slot 1 marks the forward arrow as pressed; the backward key uses slot 0.
                markArrowPressed( 1 );
                needsRedraw = true;
                // Sound failures are swallowed so navigation still completes, and the click only
                // plays while channel 0 is idle.
                try
                {
                    if ( GameUtils.isSoundPlaying( 0 ) == false )
                    {
                        GameUtils.playSound( 11, 0, 1 );
                    }
                }
                catch ( Exception e )
                {
                }
                return true;
            }
            if ( activeScreen != 76 )
            {
                if ( carRowOffsets != null )
                {
                    updateAvailability( currentSlot( ) );
                    // Option keys only act on pages whose bit is set in availableMask, refreshed
                    // just before the check.
                    if ( ( availableMask & ( 1 << menuPage ) ) != 0 )
                    {
                        if ( keyStates[ 11 ] > 0 || keyStates[ 3 ] > 0 )
                        {
                            colorChoices[ currentSlot( ) ]--;
                            if ( colorChoices[ currentSlot( ) ] < 0 )
                            {
                                // Wraps below zero to the last option; with optionCount 4, going
                                // down from 0 gives 3.
                                colorChoices[ currentSlot( ) ] = optionCount - 1;
                            }
                            needsRedraw = true;
                            try
                            {
                                if ( GameUtils.isSoundPlaying( 0 ) == false )
                                {
                                    GameUtils.playSound( 11, 0, 1 );
                                }
                            }
                            catch ( Exception exception )
                            {
                            }
                            return true;
                        }
                        if ( keyStates[ 12 ] > 0 || keyStates[ 9 ] > 0 )
                        {
                            ++colorChoices[ currentSlot( ) ];
                            if ( colorChoices[ currentSlot( ) ] > optionCount - 1 )
                            {
                                colorChoices[ currentSlot( ) ] = 0;
                            }
                            needsRedraw = true;
                            try
                            {
                                if ( GameUtils.isSoundPlaying( 0 ) == false )
                                {
                                    GameUtils.playSound( 11, 0, 1 );
                                }
                            }
                            catch ( Exception exception )
                            {
                            }
                            return true;
                        }
                    }
                }
                else
                {
                    // Without indexed sprites the slot's option is kept at 0.
                    colorChoices[ currentSlot( ) ] = 0;
                }
            }
            // On the first frame without a navigation key, the pressed arrow goes back to idle 2
            // and true is returned once so the page redraws.
            if ( pressedArrow != -1 )
            {
                arrowPressTime += frameTime;
                arrowStates[ pressedArrow ] = 2;
                pressedArrow = -1;
                return true;
            }
            return false;
        }
        else
        {
            if ( menuPage > 0 )
            {
                --menuPage;
            }
            else
            {
                menuPage = pageCount - 1;
            }
            if ( activeScreen == 93 || activeScreen == 68 )
            {
                optionCount = getOptionCount( menuPage );
                hoverSprite = null;
                if ( pageOffsets[ menuPage ] != 0 )
                {
                    int index = carRowOffsets[ menuPage + pageOffsets[ menuPage ] ];
                    hoverSprite = sprites[ carRecords[ index + 2 ] ];
                }
            }
            markArrowPressed( 0 );
            needsRedraw = true;
            try
            {
                if ( GameUtils.isSoundPlaying( 0 ) == false )
                {
                    GameUtils.playSound( 11, 0, 1 );
                }
            }
            catch ( Exception exception )
            {
            }
        }
        return true;
    }

    private static int getOptionCount( int baseIndex )
    {
        // Follows two lookups: the page index into carRowOffsets, then that entry + 2 in
        // carRecords, to find the sprite whose frame count is the option count.
        int tableRow = carRowOffsets[ baseIndex ];
        int spriteId = carRecords[ tableRow + 2 ];
        return sprites[ spriteId ].frameCount;
    }

    private static void markArrowPressed( int index )
    {
        // Out-of-range slots are ignored, which also keeps pressedArrow within arrowStates.
        if ( index >= arrowStates.length || index < 0 ) return;

        // Repeating the same slot does nothing; a new slot returns the old one to idle 2 and
        // restarts the press timer.
        if ( index != pressedArrow )
        {
            if ( pressedArrow != -1 )
            {
                arrowStates[ pressedArrow ] = 2;
            }
            pressedArrow = index;
            arrowStates[ pressedArrow ] = 1;
            arrowPressTime = 0L;
        }
    }

    private static int getStateAt( int index )
    {
        // Out-of-range slots read as 0, so the arrow animation stays off when arrowStates has
        // fewer than two entries.
        if ( index >= arrowStates.length || index < 0 ) return 0;

        return arrowStates[ index ];
    }

    private static void setStateAt( int index, boolean set )
    {
        if ( index >= arrowStates.length || index < 0 ) return;

        arrowStates[ index ] = ( set ) ? 2 : 0;
    }

    private static void drawSelectionArrow( int x, int y, int arrowFrame, boolean isLeft )
    {
        // With the flag set the sprite moves left by the offset, otherwise right; drawPageArrows
        // passes true for the left arrow, so both arrows move outward together.
        arrowSprite.drawFrame( graphics, arrowFrame, x + ( isLeft ? -GameUtils.fromFixed( arrowOffset ) : GameUtils.fromFixed( arrowOffset ) ), y, 0 );
    }

    /**
     * Chooses the backdrop by activeScreen. Screens 68 and 93 keep what is already drawn, while
     * every other screen starts from black.
     */
    private static void drawMenuBackground( boolean hasTiledBg )
    {
        if ( activeScreen != 68 && activeScreen != 93 )
        {
            graphics.setColor( 0 );
            Sprite.fillRect( graphics, 0, 0, 128, 160 );
        }
        if ( hasTiledBg )
        {
            sprites[ 29 ].drawFrame( graphics, 0, 64, 80, 0 );
            drawLogo( );
        }
        else
        {
            // Screens 75, 76, 101 and 104 draw the title at y 35. 101 has no red gradient, 104 has
            // no title, and the palette is set back to 1 afterwards.
            if ( activeScreen == 75 || activeScreen == 76 || activeScreen == 101 || activeScreen == 104 )
            {
                if ( activeScreen != 101 )
                {
                    drawGradient( graphics, 0, 0, 128, 60, 16711680, 0, 3 );
                }

                drawLogo( );

                if ( activeScreen != 104 )
                {
                    fonts[ 0 ].setPalette( 2 );
                    fonts[ 0 ].drawString( graphics, titleText, 64, 35, 17 );

                    fonts[ 0 ].setPalette( 1 );
                }
            }
            else
            {
                // Screen 69 skips all middle decoration but still gets the top frame and title.
                if ( activeScreen != 69 )
                {
                    if ( activeScreen != 65 && activeScreen != 66 )
                    {
                        if ( activeScreen == 61 || activeScreen == 37 )
                        {
                            drawGradient( graphics, 0, 0, 128, 90, 16711680, 0, 3 );
                        }
                        else if ( activeScreen == 64 || activeScreen == 90 || activeScreen == 62 || forceBackdrop )
                        {
                            sprites[ 31 ].drawFrame( graphics, 0, 64, 80, 0 );
                            // Centres a gradient band near the sprite; for a frame height of 30
                            // and top of 20, h is 35 and y is 40 - 17 + 5 = 28.
                            int h = 5 + sprites[ 31 ].getFrameHeight( 5 );
                            int y = ( sprites[ 31 ].getFrameTop( 0 ) << 1 ) - ( h >> 1 ) + 5;
                            drawGradient( graphics, 0, y, 128, h, 10053956, -9619936, 2 );
                            // forceBackdrop asks for this backdrop only once and is cleared after use.
                            forceBackdrop = false;
                        }
                    }
                    else
                    {
                        graphics.setColor( 528432 );
                        fillRect( 0, 0, 128, 160 );
                        drawGradient( graphics, 0, 0, 128, 80, 528432, 1326975, 2 );
                        sprites[ 39 ].drawFrame( graphics, 0, 64, 82, 0 );
                    }
                    // Every screen except 86 gets a black footer strip from y 147 with frame 20 of
                    // sprite 27; 86 instead gets a 90 pixel gradient over black.
                    if ( activeScreen != 86 )
                    {
                        graphics.setColor( 0 );
                        fillRect( 0, 147, 128, 13 );
                        sprites[ 27 ].drawFrame( graphics, 20, 64, 160, 0 );
                    }
                    else
                    {
                        GameUtils.fillGradient( graphics, 0, 0, 128, 90, 16127253, 65793 );
                        graphics.setColor( 0 );
                        Sprite.fillRect( graphics, 0, 90, 128, 70 );
                    }
                }
                sprites[ 27 ].drawFrame( graphics, 1, 64, 0, 0 );
                fonts[ 0 ].setPalette( 2 );

                // Inside this branch hasTiledBg is always false, so the title is always drawn at y
                // 3.
                fonts[ 0 ].drawString( graphics, titleText, 64, ( hasTiledBg ) ? 35 : 3, 17 );
            }
        }
    }

    /**
     * Runs the map level select. Each page is one five-int row of mapLevels and one x/y pair of
     * mapPoints, so both must have the same number of entries.
     */
    private static void updateMenuScreen( int p )
    {
        if ( firstEntry )
        {
            currentPage = -1;
            // Makes sure the level in platformIds[1] is unlocked before choosing the start page.
            unlockPlatforms( platformIds[ 1 ] );
            if ( savedPage != -1 && hasPlatform( savedPage ) )
            {
                menuPage = savedPage;
            }
            else
            {
                menuPage = 0;
            }
            selectedIndex = menuPage;
            setSoftKeys( 2, 0, false );
            nextScreen = -1;
            int listRow = 5 * menuPage;
            titleText = GameUtils.getText( 58 );
            setFooterText( mapLevels[ listRow + 3 ] );
            // The page count is the number of five-int rows; for example, 30 entries give 6 pages.
            setMax( menuPage, mapLevels.length / 5 );
            setGroupOne( true );
            needsRedraw = true;
        }
        handleKeys( false, 0 );
        // A page change only swaps the footer text; the full redraw is driven by needsRedraw, which
        // updatePages sets.
        if ( updatePages( ) )
        {
            int listRow = 5 * menuPage;
            setFooterText( mapLevels[ listRow + 3 ] );
        }
        else if ( keyStates[ 18 ] <= 0 && keyStates[ 15 ] <= 0 && keyStates[ 6 ] <= 0 )
        {
            if ( keyStates[ 19 ] > 0 )
            {
                nextScreen = 65;
            }
        }
        else
        {
            int listRow = 5 * menuPage;
            // Choosing a locked level returns at once, with no screen change and no redraw.
            if ( !hasPlatform( effectTimer = mapLevels[ listRow + 4 ] ) )
            {
                return;
            }

            nextScreen = 66;
            // The confirm sound and stopSound only happen while channel 0 is idle.
            if ( !GameUtils.isSoundPlaying( 0 ) )
            {
                GameUtils.stopSound( );
                GameUtils.playSound( 8, 0, 1 );
            }
        }
        if ( nextScreen != -1 )
        {
            setScreen( nextScreen );
            return;
        }
        // Uses the non-short-circuit OR; either flag triggers a redraw, but only needsRedraw is cleared
        // here.
        if ( needsRedraw | forceRedraw )
        {
            needsRedraw = false;
            int listRow = 5 * menuPage;
            int pageLevel = mapLevels[ listRow + 4 ];
            drawMenuBackground( false );
            GameUtils.fillGradient( graphics, 0, 33, 128, 127, 4329498, 0 );
            // mark every unlocked level on the map
            for ( int i = 0; i < mapPoints.length >> 1; ++i )
            {
                int ii = i * 5;
                if ( hasPlatform( mapLevels[ ii + 4 ] ) )
                {
                    graphics.setColor( 16711680 );
                    // Each marker is a 3 by 3 square centred on its map point.
                    fillRect( mapPoints[ i << 1 ] - 1, mapPoints[ ( i << 1 ) + 1 ] - 1, 3, 3 );
                }
            }

            graphics.setColor( 16711680 );
            drawLine( 0, mapPoints[ ( menuPage << 1 ) + 1 ], 128, mapPoints[ ( menuPage << 1 ) + 1 ] ); //draw red line at y value
            Image pageImage = previewImages[ mapLevels[ listRow + 1 ] ];
            // A failed image draw is ignored so the rest of the page still appears.
            try
            {
                Sprite.drawImage( graphics, pageImage, 20, 125, 20 );
            }
            catch ( Exception e )
            {
            }
            fonts[ 0 ].drawString( graphics, GameUtils.getText( mapLevels[ listRow ] ), 64, 177, 17 );
            // Locked levels get a lock frame, and the screen mode is set with -1 in place of 0 as
            // its second argument.
            if ( !hasPlatform( pageLevel ) )
            {
                sprites[ 27 ].drawFrame( graphics, 18, 64, 148, 0 );

                setSoftKeys( 2, -1, false );
            }
            else
            {
                setSoftKeys( 2, 0, false );
            }
            drawPageArrows( 17, 175 );
        }
    }

    /**
     * Shifts n right by 12 bits, converts the result to seconds, and writes "MM:SS" into
     * textBuffer. For 125 seconds it writes "02:05" and returns 125000 ms; minutes are
     * not capped at two digits.
     */
    private static int formatTime( int n, boolean m, boolean s, boolean cs )
    {
        int totalSecs = GameUtils.toSeconds( n >> 12 );
        textBuffer.delete( 0, textBuffer.length( ) );
        int mins = totalSecs / 60;
        if ( mins < 10 )
        {
            textBuffer.append( '0' );
        }
        textBuffer.append( mins );
        textBuffer.append( ':' );
        int secs = totalSecs % 60;
        if ( secs < 10 )
        {
            textBuffer.append( '0' );
        }
        textBuffer.append( secs );
        return mins * 60 * 1000 + secs * 1000;
    }

    private static void setFooterText( int id )
    {
        footerText = GameUtils.getText( id );
        // Measures the new footer so the font's size state matches the text before it is drawn.
        fonts[ 0 ].measureRange( footerText, 0, footerText.length( ) );
    }

    private static void setPageMode( int index )
    {
        switch ( index )
        {
        case 0:
            // Entering mode 0 saves pageDelay as pageTimer.
            pageTimer = pageDelay;
            break;
        }

        pageMode = index;
    }

    /**
     * Builds slotDeltas for the current maxLevels. The slot count is 28, 30 or 31 by level, and
     * the pattern is chosen by maxLevels % 3, so the pattern must have at least that many entries.
     */
    private static void buildStageLayout( )
    {
        int count;

        switch ( maxLevels )
        {
        case 1:
            count = 28;
            break;
        case 8:
        case 5:
        case 10:
        case 3:
            count = 30;
            break;
        default:
            count = 31;
            break;
        }

        slotDeltas = new int[ count * 2 ];

        int patternPos = 0;
        int[] pattern = null;
        switch ( maxLevels % 3 )
        {
        case 0:
            pattern = raceOrderEasy;
            break;
        case 1:
            pattern = raceOrderMedium;
            break;
        case 2:
            pattern = raceOrderHard;
            break;
        }

        for ( int i = 0; i < slotDeltas.length; i += 2 )
        {
            int row = pattern[ patternPos++ ];
            boolean valid = ( row >= 0 && row <= 5 );
            // For example, maxLevels 1 gives 28 slots from raceOrderMedium; a row of 3 becomes (3, 33)
            // and a row of -1 becomes (-1, 0).
            int xDelta = valid ? row * 11 : 0;
            slotDeltas[ i ] = row;
            slotDeltas[ i + 1 ] = xDelta;
        }
    }

    /*
     * Runs a game's selection screen on a MIDP canvas, with all game state in static fields that every
     * method shares. loadGame sets defaults, then copies progress out of record 1 of the "FGT3" record
     * store at fixed byte offsets, and writes a first record through saveGame when none exists.
     * updateGarage(mode) handles one frame: on first entry it builds a row index over carRecords, then
     * handles either the confirm prompt or menu keys, may switch screens, and redraws when asked.
     * formatNumber and appendPadded build digit text in the shared textBuffer, which drawing code
     * reads right after. graphics, textBuffer and the tables must be set before any of these methods
     * run.
     */

    // Sets defaults, then restores saved progress from the record store.
    private static void loadGame() {
        cash = 50000;
        gems = 10;
        maxLevels = 7;
        colorChoices = new int[9];
        openSlots = 1;
        availableMask = 1;
        promptedCarMask = 1;
        slotWaitM = 0;
        // Sets bits 0 to 6, so slotWaitM starts as 127.
        for (int i = 0; i < 7; i++) {
            slotWaitM |= 1 << i;
        }
        try {
            // Opened with create set to true, so a missing store is created rather than reported
            // as an error.
            RecordStore store = RecordStore.openRecordStore("FGT3", true);
            byte[] data = null;
            // Only record id 1 is used; with no records, data stays null and the defaults are
            // written as the first record.
            if (store.getNumRecords() > 0) {
                data = store.getRecord(1);
            }
            if (data == null) {
                // earnedRewards is reset before the first save so the new record stores 0 for it.
                earnedRewards = 0;
                saveGame();
            } else {
                metricUnits = data[0] == 1;
                hasProgress = data[1] == 1;
                // Eighteen ints fill bytes 48 to 119; for example i = 17 reads bytes 116 to 119.
                // The ints at 120, 124 and 128 and the six bestRecords from 132 follow.
                for (int i = 0; i < 18; i++) {
                    limitTable[i] = readInt(data, 48 + (i << 2));
                }
                for (int i = 0; i < 6; i++) {
                    bestRecords[i] = readInt(data, 132 + (i << 2));
                }
                answeredMask = readInt(data, 120);
                confirmedMask = readInt(data, 124);
                cellDoneMask = readInt(data, 128);
                earnedRewards = readInt(data, 44);
                cash = readInt(data, 40);
                for (int i = 0; i < 9; i++) {
                    // Colour choices are stored one byte each from offset 156, and Java
                    // sign-extends them when widening to int.
                    colorChoices[i] = data[i + 156];
                }
                // extraIds is only refreshed when the saved unlockedLevels is positive; otherwise the
                // array keeps its current contents.
                if ((unlockedLevels = readInt(data, 165)) > 0) {
                    for (int i = 0; i < 9; i++) {
                        extraIds[i] = data[i + 169];
                    }
                }
                mapX = readInt(data, 2);
                revealedMask = readInt(data, 6);
                markedMask = readInt(data, 10);
                blockedMask = readInt(data, 14);
                solvedMask = readInt(data, 18);
                wonCategoryMask = readInt(data, 22);
                // Byte 26 packs two values: the low nibble becomes savedCar (0 to 15) and the
                // arithmetic high shift gives savedCarColor. For example 0x35 gives savedCar 5 and
                // savedCarColor 3, while a byte of 0xF5 gives savedCarColor -1.
                savedCar = data[26] & 0xf;
                savedCarColor = data[26] >> 4;
                openSlots = readInt(data, 27);
                availableMask = readInt(data, 31);
                promptedCarMask = readInt(data, 35);
                autoCredits = data[39] == 1;
                bonusAwarded2 = data[192] == 1;
                boostCharges = data[191];
                doubleBoost = data[178] == 1;
                gems = readInt(data, 179);
                // Cells are read row by row, so cell (0,0) is byte 183 and each following cell
                // takes the next byte.
                int offset = 0;
                for (int row = 0; row < tabItems.length; row++) {
                    for (int col = 0; col < tabItems[row].length; col++) {
                        gridStates[row][col] = data[offset + 183];
                        offset++;
                    }
                }
            }
            // Only reached when the store was read or created without an exception.
            saveOnExit = true;
            store.closeRecordStore();
        } catch (Exception e) {
        }
        int count = 0;
        // Availability is refreshed for all nine slots after loading, whether or not a record was
        // found.
        for (int i = 0; i < 9; i++) {
            updateAvailability(i);
            count++;
        }
        if (count == 0) {
            openSlots |= 1 << 0;
        }
        // Runs last so the settings are applied from restored values rather than defaults.
        applyVolume();
    }

    /**
     * Returns the slot id (row offset +1) under menuPage, or 0 before updateGarage has built
     * carRowOffsets.
     */
    private static int currentSlot() {
        if (carRowOffsets == null) {
            return 0;
        }
        int rowBase = carRowOffsets[menuPage];
        return carRecords[rowBase + 1];
    }

    /**
     * mode 0 and mode 1 differ in key handling: in mode 1 an owned slot can be picked with key 18
     * and confirm plays a different sound. Back in mode 0 saves and goes to screen 64. Any mode
     * other than 0 lets confirm on an owned slot load it and head to screen 41.
     */
    private static void updateGarage(int mode) {
        int carId;
        // A pending reset puts the prompt highlight back on choice 1.
        if (wasHidden) {
            indices[0] = 1;
            wasHidden = false;
        }
        if (firstEntry) {
            // Read before setMax below, which receives it together with the row count.
            int startPage = menuCursors[5];
            pendingAction = -1;
            int listIndex = 0;
            // One entry per five-int row; for example 20 ints give 4 rows at offsets 0, 5, 10 and
            // 15.
            carRowOffsets = new int[carRecords.length / 5];
            // The "/5" pack stays open only while missing sprites are loaded by ensureSprite, and
            // is closed right after the loop.
            GameUtils.openFile("/5");
            for (int i = 0; i < carRecords.length; i += 5) {
                carRowOffsets[listIndex++] = i;
                int imageId = carRecords[i + 2];
                if (sprites[imageId] == null) {
                    ensureSprite(imageId, false);
                }
            }
            GameUtils.close();
            setMax(startPage, listIndex);
            setPageMode(0);
            // menuPage set here is replaced further down by rememberedCar or savedCar.
            if (enterIndex != -1) {
                updateAvailability(enterIndex);
                menuPage = enterIndex;
            } else {
                menuPage = 0;
            }
            titleText = GameUtils.getText(71);
            setSoftKeys(2, -1, false);
            menuCursors[14] = 1;
            // rememberedCar holds the slot remembered when leaving for screen 106; it is used once,
            // then reset to -1.
            if (rememberedCar != -1) {
                menuPage = rememberedCar;
                rememberedCar = -1;
            } else {
                menuPage = savedCar;
            }
            // savedCar indexes the nine-entry colorChoices, so it must be in 0 to 8 here.
            savedCarColor = colorChoices[savedCar];
            colorChoices[savedCar] = savedCarColor;
            // The page count is kept in optionCount and later wraps carPalette.
            optionCount = getOptionCount(menuPage);
            // pendingAction was set to -1 above, so this block runs, stores 0, enables group one
            // and disables group two.
            if (pendingAction != 0) {
                pendingAction = 0;
                if (0 == 0) {
                    setGroupOne(true);
                    setGroupTwo(false);
                } else if (pendingAction == 1) {
                    setGroupOne(false);
                    setGroupTwo(true);
                }
            }
            // Clears navigation and prompt state and requests a full redraw for the first frame.
            nextScreen = -1;
            wasHidden = false;
            needsRedraw = true;
        }
        int pageBase = carRowOffsets[menuPage];
        int selectedId = carRecords[pageBase + 1];
        // availableMask has one bit per slot id; for example slot 3 is owned when bit 0x8 is set.
        if ((availableMask & 1 << selectedId) != 0) {
            setSoftKeys(2, -1, false);
        } else {
            updateAvailability(selectedId);
            if (cash <= itemThresholds[selectedId << 1]) {
                setSoftKeys(2, -1, false);
            } else if (cash >= itemThresholds[selectedId << 1]) {
                setSoftKeys(2, -1, false);
            } else {
                setSoftKeys(2, 0, false);
            }
        }
        if (mode == 1 && isAvailable(selectedId)) {
            setSoftKeys(2, 0, false);
        }
        // Prompt phase: keys move between the two prompt choices instead of the menu.
        if (screenPhase == 1) {
            int chosenCar;
            if (isItemReached(chosenCar = currentSlot())) {
                // Returns true once a choice is confirmed; the cursor ranges over the
                // choiceLabels.length choices.
                if (moveCursorVertical(0, choiceLabels.length, 11, 12, true)) {
                    switch (indices[0]) {
                        // Choice 1 buys the slot: it sets the owned bit, charges getItemThreshold
                        // from cash and marks progress dirty. If updateFlags reports a
                        // change, it jumps to a screen chosen by mode.
                        case 1: {
                            updateAvailability(currentSlot());
                            hasProgress = true;
                            availableMask |= 1 << currentSlot();
                            cash -= getItemThreshold(chosenCar);
                            if (updateFlags()) {
                                if (mode == 1) {
                                    gotoScreen(86, 68);
                                } else {
                                    gotoScreen(86, 93);
                                }
                            }
                            break;
                        }
                    }
                    // Any confirmed choice closes the prompt and forces a redraw.
                    screenPhase = 0;
                    needsRedraw = true;
                }
            } else {
                // When the slot does not pass isItemReached, only key 19 closes the prompt.
                setSoftKeys(2, -1, false);
                if (keyStates[19] > 0) {
                    screenPhase = 0;
                    needsRedraw = true;
                }
            }
        } else {
            handleKeys(false, 0);
            int elapsed = frameTime;
            boolean allowInput = true;
            // Until pageMode reaches 1, the timer counts down by frameDelta and input is skipped.
            // So the entry frame only advances pageMode from 0 to 1.
            if (pageMode != 1) {
                pageTimer -= elapsed;
                switch (pageMode) {
                    case 0: {
                        setPageMode(pageMode + 1);
                        needsRedraw = true;
                        break;
                    }
                }
                allowInput = false;
            }
            if (!allowInput) {
                return;
            }
            // When the selection animation reports a step, carPalette wraps once it passes optionCount -
            // 1. For example, with optionCount 3 a carPalette of 3 becomes 0, and progress is then saved.
            if (updatePages()) {
                if (carPalette > optionCount - 1) {
                    carPalette = 0;
                }
                hasProgress = true;
                saveGame();
                needsRedraw = true;
            }
            if (keyStates[15] > 0 || keyStates[6] > 0) {
                updateAvailability(currentSlot());
                // Unless muted, any playing sound is cut first. Sound 8 marks an owned slot in
                // mode 1 and sound 15 every other case.
                if (!GameUtils.isSoundPlaying(0)) {
                    GameUtils.stopSound();
                    if (mode == 1 && isAvailable(currentSlot())) {
                        GameUtils.playSound(8, 0, 1);
                    } else {
                        GameUtils.playSound(15, 0, 1);
                    }
                }
                int chosenCar = currentSlot();
                // An unowned slot opens the prompt on choice 1 and records the slot's bit in
                // promptedCarMask. It saves and returns, so the prompt is first drawn on the next
                // frame.
                if (screenPhase == 0 && !isAvailable(chosenCar)) {
                    screenPhase = 1;
                    indices[0] = 1;
                    needsRedraw = true;
                    if ((promptedCarMask & 1 << currentSlot()) == 0) {
                        promptedCarMask |= 1 << currentSlot();
                    }
                    saveGame();
                    return;
                } else {
                    // For an owned slot, the slot's saved colour choice is loaded into savedCarColor
                    // and carPalette before moving to screen 41.
                    if (mode != 0) {
                        savedCar = chosenCar;
                        savedCarColor = colorChoices[savedCar];
                        raceCar = chosenCar;
                        carPalette = colorChoices[raceCar];
                        hasProgress = true;
                        nextScreen = 41;
                    }
                }
            } else if (keyStates[18] > 0) {
                carId = currentSlot();
                if (mode == 1 && isAvailable(carId)) {
                    GameUtils.stopSound();
                    savedCar = carId;
                    savedCarColor = colorChoices[savedCar];
                    raceCar = carId;
                    carPalette = colorChoices[raceCar];
                    nextScreen = 41;
                }
            } else if (keyStates[19] > 0) {
                if (!GameUtils.isSoundPlaying(0)) {
                    GameUtils.stopSound();
                    GameUtils.playSound(14, 0, 1);
                }
                if (mode == 0) {
                    saveGame();
                    nextScreen = 64;
                } else if (finalStage) {
                    nextScreen = 66;
                } else {
                    nextScreen = 62;
                }
            }
            // A screen switch ends the frame before any drawing.
            if (nextScreen != -1) {
                setScreen(nextScreen);
                return;
            }
        }
        // Non-short-circuit or: a redraw happens when either flag is set.
        if (needsRedraw | forceRedraw) {
            // Prompt drawing clears the whole 128 by 160 screen. The highlight bar sits at y 85 +
            // choice * 20, so choice 1 is drawn at y 105.
            if (screenPhase == 1) {
                setSoftKeys(2, -1, false);
                setClipRect(0, 0, 128, 160);
                fonts[0].setPalette(1);
                graphics.setColor(0);
                fillRect(0, 0, 128, 160);
                if (isItemReached(carId = currentSlot())) {
                    updateAvailability(carId);
                    if (justResumed) {
                        indices[0] = 1;
                    }
                    setSoftKeys(-1, 0, false);
                    sprites[32].drawFrame(graphics, 6, 64, 80, 0);
                    drawTextAt(wrapText(GameUtils.getText(468), 0, 160), 0, 64, 55, 3);
                    sprites[28].drawFrame(graphics, 25, 64, 85 + indices[0] * 20, 0);
                    fonts[0].setPalette(1);
                    if (forceRedraw) {
                        indices[0] = 1;
                    }
                    for (int i = 0; i < 2; ++i) {
                        drawCenteredText(i == 0 ? 4 : 3, 0, 64, 85 + i * 20, 3, false);
                    }
                } else {
                    // The slot cannot be reached, so it is remembered in rememberedCar for the cursor
                    // on return, and the screen switches to 106.
                    setSoftKeys(2, 0, false);
                    rememberedCar = currentSlot();
                    setScreen(106);
                    updateAvailability(carId);
                    confirmPending = false;
                }
                updateAvailability(carId);
                // The pending targets 68 and 93 match the gotoScreen targets the buy step uses for
                // each mode.
                if (mode == 1) {
                    setPending(475, 68, 69);
                } else {
                    setPending(475, 93, 69);
                }
                // Returns so the menu is not drawn over the prompt.
                redrawBackground = false;
                flags[0] = false;
                return;
            }
            // The top bars are sized from sprite 30's modules. The centre bar's x is (128 - width)
            // >> 1 because minus binds tighter than the shift; for example a width of 40 gives 44.
            int barWidth = sprites[30].getModuleWidth(1);
            int barHeight = sprites[30].getModuleHeight(1);
            drawGradient(graphics, 0, 0, barWidth, barHeight, 3481874, -9619936, 2);
            drawGradient(graphics, 128 - barWidth, 0, barWidth, barHeight, 3481874, -9619936, 2);
            int bar2Width = sprites[30].getModuleWidth(2);
            drawGradient(graphics, 128 - bar2Width >> 1, 0, bar2Width, barHeight, 5851715, 9988693, 2);
            // The body gradient runs from the bar bottom down to y 101, where the info panel
            // starts.
            drawGradient(graphics, 0, barHeight, 128, 101 - barHeight, -3826328, -9619936, 2);
            sprites[30].drawFrame(graphics, 0, 64, 0, 0);
            drawMenuBackground(false);
            int rowBase = carRowOffsets[menuPage];
            int shownCar = carRecords[rowBase + 1];
            int carSpriteId = carRecords[rowBase + 2];
            int titleTextId = carRecords[rowBase];
            // The neighbour row's sprite is drawn first so the current sprite covers it. Both use
            // the current slot's colour choice as palette.
            int nextRowBase = carRowOffsets[menuPage + pageOffsets[menuPage]];
            int nextSpriteId = carRecords[nextRowBase + 2];
            hoverSprite = sprites[nextSpriteId];
            if (hoverSprite != null) {
                hoverSprite.setPalette(colorChoices[shownCar]);
            }
            sprites[carSpriteId].setPalette(colorChoices[shownCar]);
            if (hoverSprite != null) {
                hoverSprite.drawFrame(graphics, 0, 64, 80, 1);
            }
            sprites[carSpriteId].drawFrame(graphics, 0, 64, 80, 1);
            // Before slotAvailable is set, only the hint text is shown at the bottom instead of
            // swatches.
            if (!slotAvailable) {
                graphics.setColor(0);
                fillRect(0, 135, 128, 12);
                graphics.setColor(0xFFFFFF);
                drawLine(0, 136, 128, 136);
                sprites[27].drawFrame(graphics, 18, 64, 73, 0);
                String message = wrapText(GameUtils.getText(467), 0, 128);
                fonts[0].setPalette(4);
                drawTextBlock(message, 0, 64, 146, 33);
            } else {
                // Colour swatches stack from y 55, one 4-pixel row per palette, and only show for
                // owned slots.
                int swatchY = 55;
                int swatchCount = sprites[carSpriteId].paletteCount;
                if ((availableMask & 1 << shownCar) != 0) {
                    for (int i = 0; i < swatchCount; ++i) {
                        int swatchColor = carColors[shownCar][i];
                        graphics.setColor(swatchColor);
                        // The selected swatch is wider (16 rather than 12) and outlined in the
                        // next palette's colour, wrapping by paletteCount. For example, with 3
                        // palettes and choice 2 selected, the outline uses entry 0.
                        if (colorChoices[shownCar] != i) {
                            fillRect(108, swatchY, 12, 4);
                        } else {
                            fillRect(106, swatchY, 16, 4);
                        }
                        if (colorChoices[shownCar] == i) {
                            int outlineColor = carColors[shownCar][(i + 1) % sprites[carSpriteId].paletteCount];
                            graphics.setColor(outlineColor);
                            Sprite.drawBox(graphics, 106, swatchY, 15, 3);
                        }
                        swatchY += 4;
                    }
                }
                graphics.setColor(0);
                fillRect(0, 135, 128, 12);
                graphics.setColor(0xFFFFFF);
                drawLine(0, 136, 128, 136);
                if ((availableMask & 1 << shownCar) == 0) {
                    String message = wrapText(GameUtils.getText(467), 0, 98);
                    fonts[0].setPalette(1);
                    drawTextBlock(message, 0, 64, 146, 33);
                }
                // The arrows span from one frame height above the first swatch to one frame height
                // below the last.
                if ((availableMask & 1 << shownCar) != 0) {
                    drawDirArrows(114, 55 - sprites[28].getFrameHeight(13), swatchY + sprites[28].getFrameHeight(13));
                }
            }
            if (19 == 442) {
                int drawY = 150;
                int drawX = 64;
                formatNumber(gems, -1);
                int drawX2 = drawX - textBuffer.toString().length() * 7 / 2;
                int gemSpriteWidth = sprites[33].getFrameWidth(12);
                fonts[0].drawString(graphics, new StringBuffer().append("\\2").append(textBuffer.toString()).toString(), drawX2 + gemSpriteWidth, 150, 20);
                sprites[33].drawFrame(graphics, 12, drawX2 - gemSpriteWidth / 2, 150, 0);
            } else {
                drawMoney(64, 150);
            }
            // Colour 1 is used when the slot passes isItemReached and colour 4 otherwise;
            // fontSize2 remembers which one.
            int requiredBonus = getItemThreshold(shownCar);
            if (isItemReached(shownCar)) {
                fonts[0].setPalette(1);
                fontSize2 = 1;
            } else {
                fonts[0].setPalette(4);
                fontSize2 = 4;
            }
            // The price is shown only for unowned slots.
            if ((availableMask & 1 << shownCar) == 0) {
                updateAvailability(shownCar);
                formatNumber(requiredBonus, -1);
                // Text is centred on x 64 assuming 7 pixels per character; for example
                // formatNumber(1500) gives four characters and x = 64 - 14 = 50.
                int requirementX = 64 - textBuffer.toString().length() * 7 / 2;
                int gemSpriteWidth = sprites[33].getFrameWidth(17);
                if (fontSize2 == 1) {
                    fonts[0].setPalette(1);
                } else {
                    fonts[0].setPalette(4);
                }
                fonts[0].drawString(graphics, textBuffer.toString(), requirementX + gemSpriteWidth, 91, 20);
                if (19 == 442) {
                    sprites[33].drawFrame(graphics, 12, requirementX - gemSpriteWidth / 2, 91, 0);
                } else {
                    sprites[33].drawFrame(graphics, 17, requirementX - gemSpriteWidth / 2, 91, 0);
                }
            }
            // Eight stats per cursor position; for example cursor 2 reads carStats[16] onward.
            int statBase = menuPage << 3;
            graphics.setColor(0);
            fillRect(0, 101, 128, 23);
            graphics.setColor(0xFFFFFF);
            drawLine(0, 101, 128, 101);
            drawLine(0, 124, 128, 124);
            fonts[0].drawString(graphics, new StringBuffer().append("\\2").append(GameUtils.getText(titleTextId)).toString(), 64, 103, 17);
            fonts[0].drawString(graphics, new StringBuffer().append("\\1").append(carStats[statBase]).toString(), 64, 114, 17);
            graphics.setColor(0);
            fillRect(2, 15, 53, 33);
            int barY = 16;
            // Three bars, each with the stat scaled to a 50-pixel frame; for example a value of 30
            // against a limit of 60 fills 25 pixels. statLimits entries must be non-zero.
            for (int i = 0; i < 3; ++i) {
                int value = carStats[statBase + upgradeSlots[i]];
                int limit = statLimits[i];
                int fillWidth = value * 50 / limit;
                graphics.setColor(0xFF0000);
                fillRect(3, barY, fillWidth, 10);
                fonts[0].drawString(graphics, upgradeLabels[i], 5, barY + 5, 2);
                graphics.setColor(0xFFFFFF);
                Sprite.drawBox(graphics, 3, barY, 50, 10);
                barY += 10;
            }
            graphics.setColor(0);
            fillRect(75, 15, 54, 33);
            fonts[0].drawString(graphics, new StringBuffer().append(" \\2").append(GameUtils.getText(55)).append(carStats[statBase + 3]).toString(), 101, 23, 3);
            // metricUnits shows the +2 stat raw with text 54; otherwise it shows the stat times 6214 /
            // 10000 with text 22, so 200 is shown as 124 after integer division.
            String powerString = metricUnits ? new StringBuffer().append(" \\2").append(carStats[statBase + 2]).append("\\1 ").append(GameUtils.getText(54)).toString() : new StringBuffer().append(" \\2").append(carStats[statBase + 2] * 6214 / 10000).append("\\1 ").append(GameUtils.getText(22)).toString();
            fonts[0].drawString(graphics, powerString, 101, 33, 3);
            String speedLabel = metricUnits ? GameUtils.getText(50) : GameUtils.getText(51);
            // The +4 stat is shown in tenths; for example 123 prints as 12.3.
            String speedString = new StringBuffer().append(speedLabel).append(" \\2").append(carStats[statBase + 4] / 10).append(".").append(carStats[statBase + 4] % 10).append(" \\1").append(GameUtils.getText(56)).toString();
            fonts[0].drawString(graphics, speedString, 101, 43, 3);
            graphics.setColor(0);
            fillRect(0, 125, 128, 11);
            String ammoString = new StringBuffer().append("\\1").append(GameUtils.getText(47)).append(" ").append(carStats[statBase + 1]).append(" ").append(GameUtils.getText(53)).toString();
            fonts[0].drawString(graphics, ammoString, 64, 130, 3);
            // updateState runs only once input is enabled, that is, when pageMode is 1.
            if (pageMode == 1) {
                drawPageArrows(17, 106);
            }
            // Left true at the end of every drawn frame, so the menu keeps redrawing on each call.
            needsRedraw = true;
        }
    }

    // Writes the number into textBuffer in groups of three digits, followed by the text of extraTextId unless it is -1.
    private static void formatNumber(int number, int extraTextId) {
        int value = number;
        textBuffer.delete(0, textBuffer.length());
        // The sign is written first and the rest works on the magnitude.
        if (value < 0) {
            value = -value;
            textBuffer.append('-');
        }
        String thousandText = "";
        int millions;
        // Splits the value into groups of three joined by thousandText; for example 1234567 yields
        // 1, 234 and 567.
        if ((millions = value / 1000000) != 0) {
            textBuffer.append(millions);
            textBuffer.append(thousandText);
            value -= millions * 1000000;
        }
        int thousands;
        if ((thousands = value / 1000) != 0) {
            // Groups after the first are zero-padded; for example 1005003 gives 1, 005 and 003.
            if (millions != 0) {
                appendPadded(thousands);
            } else {
                textBuffer.append(thousands);
            }
            textBuffer.append(thousandText);
            value -= thousands * 1000;
        } else if (millions != 0) {
            appendPadded(thousands);
            textBuffer.append(thousandText);
        }
        // Values under 1000 are written plainly; for example 42 stays 42.
        if (thousands == 0 && millions == 0) {
            textBuffer.append(value);
        } else {
            appendPadded(value);
        }
        String textContent = textBuffer.toString();
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(textContent);
        // The optional text is appended after a single space.
        if (extraTextId != -1) {
            textBuffer.append(new StringBuffer().append(" ").append(GameUtils.getText(extraTextId)).toString());
        }
    }

    // Appends the value zero-padded to three digits.
    private static void appendPadded(int value) {
        // For example 7 becomes 007 and 45 becomes 045; values of 100 or more get no padding, so
        // inputs are expected in 0 to 999.
        if (value < 100) {
            textBuffer.append(0);
        }
        if (value < 10) {
            textBuffer.append(0);
        }
        textBuffer.append(value);
    }

    /**
     * Draws str at the fixed x 5 and the given y with anchor 0; any exception from drawing is
     * swallowed.
     */
    private static void drawText(String str, int offset, int y, int anchor) {
        try {
            graphics.drawString(str, 5, y, 0);
        } catch (Exception e) {
        }
    }

    /**
     * Package-visible way to set the colour on the shared graphics.
     */
    final static void setColor(int c) {
        graphics.setColor(c);
    }

    /**
     * Rectangle and line drawing goes through Sprite helpers, always with the shared graphics.
     */
    private static void fillRect(int x, int y, int width, int height) {
        Sprite.fillRect(graphics, x, y, width, height);
    }

    private static void setClipRect(int x, int y, int width, int height) {
        Sprite.setClip(graphics, x, y, width, height);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        Sprite.drawLine(graphics, x1, y1, x2, y2);
    }

    /*
     * Holds the game's shared static state and the helpers that use it: reward-table lookups, applying
     * race outcomes to career and challenge progress bitmasks, per-mode best records and three-entry
     * leaderboards, reward flags, a key-driven debug menu, gradient fills and price/label text
     * formatting. Every field is static, so the race, reward and menu code all read and write the same
     * counters and masks. The progress paths change their masks and arrays and then call saveGame. The
     * text helpers all build into the single textBuffer buffer, so a caller must read it before the
     * next formatting call overwrites it.
     */

    /**
     * Scans the five-int records for the id and returns offset +1, or -1 when the id is absent.
     * For example, with a table starting {3, 10, x, 20, 50}, id 3 gives 10.
     */
    private static int findRewardValue(int id) {
        int size = rewardTable.length;
        for (int i = 0; i < size; i += 5) {
            if (rewardTable[i] == id)
                return rewardTable[i + 1];
        }
        return -1;
    }

    /**
     * Same scan as findRewardValue, but returns offset +3, or -1 when no record matches.
     */
    private static int findRewardLimit(int id) {
        int size = rewardTable.length;
        for (int i = 0; i < size; i += 5) {
            if (rewardTable[i] == id)
                return rewardTable[i + 3];
        }
        return -1;
    }

    /**
     * Returns the bonus at offset +4. An unknown id gives 0, so the sums in updateFlags just skip
     * it.
     */
    private static int findRewardBonus(int id) {
        int size = rewardTable.length;
        for (int i = 0; i < size; i += 5) {
            if (rewardTable[i] == id)
                return rewardTable[i + 4];
        }
        return 0;
    }

    /**
     * Only results 0 to 2 with raceWon set change progress, and only that path saves. Career mode
     * with result 0 marks the track stage and advances it. Challenge mode marks the stage. A
     * non-final stage may open the final one, and the final stage may open the next level and its
     * reward items.
     */
    private static void applyRaceResult(int resultCode) {
        if (resultCode <= 2 && raceWon) {
            if (hasBonus && resultCode == 0) {
                // The bit index packs three stages per track: track 1, stage 2 gives 1*3+2 = 5, so
                // mask 32.
                if ((cellDoneMask & 1 << currentPage * 3 + focusIndex) == 0) {
                    cellDoneMask |= 1 << currentPage * 3 + focusIndex;
                }
                // focusIndex stops at 2, so the bit index stays inside this track's three bits.
                if (focusIndex < 2) {
                    ++focusIndex;
                    if (isUnanswered(currentPage, focusIndex)) {
                        nextEntryOpened = true;
                        markAnswered(currentPage, focusIndex);
                    }
                }
            } else if (finalStage) {
                if (categoryColumn != colCount - 1) {
                    solveCell(categoryIndex, categoryColumn);
                    // the last stage opens once all the others are completed
                    boolean allCompleted = true;
                    for (int i = 0; i < colCount - 1; i++) {
                        if (!isSolved(categoryIndex, i)) {
                            allCompleted = false;
                            break;
                        }
                    }
                    if (allCompleted && !isMarked(categoryIndex, colCount - 1)) {
                        markCell(categoryIndex, colCount - 1);
                        finalCellOpened = true;
                    }
                } else {
                    solveCell(categoryIndex, categoryColumn);
                    // nextLevel is assigned inside the condition, so it is already categoryIndex+1
                    // when isRevealed runs. For the last level, isRevealed receives
                    // levelCount before the bounds test is evaluated.
                    if (!isRevealed(nextLevel = categoryIndex + 1) && nextLevel < levelCount) {
                        revealSlot(nextLevel, true);
                        nextCategoryOpened = true;
                    }
                    // Reward items are handed out only while nextCategoryOpened is set and this
                    // level lists at least one item.
                    if (nextCategoryOpened && LevelData.rewardItems[categoryIndex].length > 0) {
                        for (int i = 0; i < LevelData.rewardItems[categoryIndex].length; i++) {
                            unlockPlatforms(LevelData.rewardItems[categoryIndex][i]);
                        }
                    }
                }
            }
            saveGame();
        }
    }

    /**
     * lApoc 0 keeps the lowest time and lApoc 1 keeps the highest score; a stored 0 is always
     * replaced. Any other lApoc changes nothing but still saves. The leaderboard insert runs even
     * when the best record did not change.
     */
    private static void recordBest(int recordType, int carIdx) {
        switch (recordType) {
            case 0:
                if (bestRecords[recordType * 3 + carIdx] > raceTime || bestRecords[recordType * 3 + carIdx] == 0)
                    bestRecords[recordType * 3 + carIdx] = raceTime;
                insertSorted(recordType, carIdx, raceTime, false);
                break;
            case 1:
                if (bestRecords[recordType * 3 + carIdx] < carsPassed || bestRecords[recordType * 3 + carIdx] == 0)
                    bestRecords[recordType * 3 + carIdx] = carsPassed;
                insertSorted(recordType, carIdx, carsPassed, true);
                break;
            default:
                break;
        }
        saveGame();
    }

    /**
     * Inserts into the three entries at lc*9 + slot*3, shifting later entries down and dropping
     * the last one. Times (isRev false) go before the first larger entry; scores go before the
     * first entry they equal or exceed. Example scores {900,500,300} with 600: pos=1, giving
     * {900,600,500}.
     */
    private static void insertSorted(int listType, int slot, int newScore, boolean isRev) {
        int[] leaderboard = limitTable;
        int pos = -1;
        int baseOffset = listType * 3 * 3 + slot * 3;
        for (int i = 0; i < 3; ++i) {
            int currentScore = leaderboard[baseOffset + i];
            if (!isRev && newScore < currentScore || isRev && newScore >= currentScore) {
                pos = i;
                break;
            }
        }
        // If no position was found the list is left as is, and a value equal to the entry at pos
        // is never stored twice.
        if(pos < 0 || newScore == leaderboard[baseOffset + pos])return;

            for(int i = 2; i> pos; i--)
            leaderboard[baseOffset + i] = leaderboard[baseOffset + i -1];

            leaderboard[baseOffset + pos] = newScore;

    }

    /**
     * Builds candidate reward bits 0 to 8 from the finished race and the unlock state, keeps only
     * the ones not earned before, adds their bonuses, saves, and returns whether any reward is
     * new. rewardsEarnedNow is reset here, so it reports this call's bonus only.
     */
    private static boolean updateFlags() {
        final int mode = currentRound;
        rewardsEarnedNow = 0;
        if (isCareer) {
            if (hasBonus && mode == 0) {
                boolean allStages = true;
                // Tests the first six bits of cellDoneMask, which are tracks 0 and 1 with
                // three stages each.
                for (int i = 0; i < 6; i++) {
                    if ((cellDoneMask & 1 << i) == 0) {
                        allStages = false;
                        break;
                    }
                }
                if (allStages) {
                    newRewards |= 1 << 1;
                }
            }
            if (bonusCount == 0 && raceWon) {
                if (mode == 0) {
                    if ((wonCategoryMask & 1 << categoryIndex) == 0) {
                        wonCategoryMask |= 1 << categoryIndex;
                    }
                    newRewards |= 1 << 3;
                    boolean allWon = true;
                    for (int i = 0; i < levelCount; i++) {
                        if ((wonCategoryMask & 1 << i) == 0) {
                            allWon = false;
                            break;
                        }
                    }
                    if (allWon) {
                        newRewards |= 1 << 2;
                    }
                } else if (mode == 1) {
                    newRewards |= 1 << 4;
                } else if (mode == 2) {
                    newRewards |= 1 << 8;
                }
            }
            if (elapsedTicks >= 245760) {
                newRewards |= 1 << 5;
            }
            if (bonusCount == 2 && raceWon) {
                newRewards |= 1 << 6;
            }
        }
        // The all-levels-unlocked reward is checked even when no race has finished.
        boolean allLevels = true;
        for (int i = 0; i < levelCount; i++) {
            if (!isRevealed(i)) {
                allLevels = false;
                break;
            }
        }
        if (allLevels) {
            newRewards |= 1 << 7;
        }
        // keep only the rewards that were not earned before
        int previous = newRewards;
        // (new ^ earned) & new equals new & ~earned. For example, new=1010b and earned=0010b leave
        // 1000b.
        newRewards = (newRewards ^ earnedRewards) & previous;
        earnedRewards |= newRewards;
        // all other rewards earned: grant reward 0 as well
        if ((earnedRewards & 0x1fe) == 510 && (earnedRewards & 1) == 0) {
            newRewards |= 1 << 0;
            earnedRewards |= newRewards;
        }
        // Each new reward's bonus goes both to the running gems total and to this call's
        // rewardsEarnedNow.
        for (int k = 0; k < 9; ++k) {
            if (isBitSet(newRewards, k)) {
                gems += findRewardBonus(k);
                rewardsEarnedNow += findRewardBonus(k);
            }
        }
        saveGame();
        return newRewards != 0;
    }

    /**
     * Clears and clips the 128x160 area, then draws the labels. On each call it checks keyStates
     * entries in a fixed order. The first positive entry applies its change and leaves through
     * setScreen(18), so at most one change happens per call. Setting a mask to -1 sets all its
     * bits.
     */
    private static void drawCheatMenu() {
        graphics.setColor(0);
        fillRect(0, 0, 128, 160);
        setScreenClip(0, 0, 128, 160);
        graphics.setColor(16777215);
        drawText("Cheat state", 5, 20, 0);
        drawText("3: unclock all Track", 5, 80, 0);
        drawText("7: unclock all Car", 5, 60, 0);
        drawText("9: unclock all rewards", 5, 100, 0);
        drawText("8: add money", 5, 120, 0);
        setSoftKeys(2, -1, false);
        if (keyStates[9] > 0) {
            cash += 100000;
            setScreen(18);
            return;
        }
        if (keyStates[4] > 0) {
            revealedMask = -1;
            markedMask = -1;
            blockedMask = 0;
            solvedMask = 0;
            setScreen(18);
            return;
        }
        if (keyStates[8] > 0) {
            openSlots = -1;
            setScreen(18);
            return;
        }
        if (keyStates[10] > 0) {
            earnedRewards = -1;
            setScreen(18);
            return;
        }
        if (keyStates[19] > 0) {
            setScreen(18);
        }
    }

    /**
     * Each keyStates test is an independent if, so several can fire in one call. Most of them mark
     * the race won with raceMode 0 and call finishGame, ignoring any exception it throws.
     * playerSprite.rank is then set back to loopFrames.
     */
    private static void applyCheats() {
        if (keyStates[2] > 0) {
            revealedMask = -1;
            markedMask = -1;
            blockedMask = -1;
            autoCredits = false;
            hasBonus = false;
            solvedMask = -1;
            gameState = 5;
            raceWon = true;
            roundOver = true;
            racePosition = 0;
            try {
                finishGame();
            } catch (Exception localException1) {
            }
            playerSprite.rank = loopFrames;
        }
        if (keyStates[4] > 0) {
            gameState = 5;
            raceWon = true;
            roundOver = true;
            racePosition = 0;
            try {
                finishGame();
            } catch (Exception localException2) {
            }
            playerSprite.rank = loopFrames;
        }
        if (keyStates[2] > 0) {
            gameState = 5;
            raceWon = true;
            roundOver = true;
            racePosition = 0;
            try {
                finishGame();
            } catch (Exception localException3) {
            }
            playerSprite.rank = loopFrames;
            // Sets stage bits 0 up to levelCount*colCount-1 in solvedMask.
            for (int i = 0; i < levelCount * colCount; i++) {
                solvedMask |= 1 << i;
            }
        }
        if (keyStates[8] > 0) {
            playerSprite.rank = loopFrames;
            racePosition = 0;
            roundOver = true;
            raceWon = true;
            try {
                finishGame();
            } catch (Exception localException4) {
            }
        }
        // Ends the race as lost and restores raceMode from opponentCount instead of 0.
        if (keyStates[10] > 0) {
            playerSprite.rank = loopFrames;
            raceWon = false;
            roundOver = true;
            racePosition = opponentCount;
            try {
                finishGame();
            } catch (Exception localException5) {
            }
        }
    }

    /**
     * Channels are shifted without masking, so each must already be in 0 to 255; the top byte is
     * always set to all ones.
     */
    private static void setRgb(Graphics g, int r, int green, int b) {
        g.setColor(0xFF000000 | r << 16 | green << 8 | b);
    }

    /**
     * Convenience form that uses a stride of 1.
     */
    private static void drawGradient(Graphics g, int startX, int startY, int width, int height, int startColor, int endColor, int direction) {
        drawGradient(g, startX, startY, width, height, startColor, endColor, 1, direction);
    }

    /**
     * Interpolates each channel in 16.16 fixed point. Direction 0 draws columns from right to
     * left, 1 from left to right, 2 draws rows from bottom to top and 3 from top to bottom. The
     * first line drawn always gets startColor. Only direction 3 uses stride, and any other
     * direction draws nothing.
     */
    private static void drawGradient(Graphics g, int startX, int startY, int width, int height, int startColor, int endColor, int stride, int direction) {
        int startR = startColor >> 16 & 0xFF;
        int startG = startColor >> 8 & 0xFF;
        int startB = startColor & 0xFF;
        int endR = endColor >> 16 & 0xFF;
        int endG = endColor >> 8 & 0xFF;
        int endB = endColor & 0xFF;
        int redDiff = endR - startR;
        int greenDiff = endG - startG;
        int blueDiff = endB - startB;
        int endX = startX + width - 1;
        int endY = startY + height - 1;
        int currentR = startR << 16;
        int currentG = startG << 16;
        int currentB = startB << 16;
        int rStep;
        int gStep;
        int bStep;
        switch (direction) {
            case 0:
                // The divisor is width-1, so width must be at least 2. For example, red 0 to 255
                // over width 256 gives a step of (255<<16)/255 = 65536, one level per column.
                rStep = (redDiff << 16) / (endX - startX);
                gStep = (greenDiff << 16) / (endX - startX);
                bStep = (blueDiff << 16) / (endX - startX);
                for (int currentX = endX; currentX >= startX; currentX--) {
                    setRgb(g, currentR >> 16, currentG >> 16, currentB >> 16);
                    Sprite.drawLine(g, currentX, startY, currentX, endY);
                    currentR += rStep;
                    currentG += gStep;
                    currentB += bStep;
                }
                break;
            case 1:
                rStep = (redDiff << 16) / (endX - startX);
                gStep = (greenDiff << 16) / (endX - startX);
                bStep = (blueDiff << 16) / (endX - startX);
                for (int currentX = startX; currentX <= endX; ++currentX) {
                    setRgb(g, currentR >> 16, currentG >> 16, currentB >> 16);
                    Sprite.drawLine(g, currentX, startY, currentX, endY);
                    currentR += rStep;
                    currentG += gStep;
                    currentB += bStep;
                }
                break;
            case 2:
                // The divisor is height-1, so vertical gradients need a height of at least 2.
                rStep = (redDiff << 16) / (endY - startY);
                gStep = (greenDiff << 16) / (endY - startY);
                bStep = (blueDiff << 16) / (endY - startY);
                for (int currentY = endY; currentY >= startY; currentY--) {
                    setRgb(g, currentR >> 16, currentG >> 16, currentB >> 16);
                    Sprite.drawLine(g, startX, currentY, endX, currentY);
                    currentR += rStep;
                    currentG += gStep;
                    currentB += bStep;
                }
                break;
            case 3:
                rStep = (redDiff << 16) / (endY - startY);
                gStep = (greenDiff << 16) / (endY - startY);
                bStep = (blueDiff << 16) / (endY - startY);
                for (int currentY = startY; currentY <= endY; currentY += stride) {
                    setRgb(g, currentR >> 16, currentG >> 16, currentB >> 16);
                    if (stride == 1)
                        Sprite.drawLine(g, startX, currentY, endX, currentY);
                    else {
                        // Each band is the smaller of stride and the rows left, and the colour
                        // then advances by stride steps to match.
                        int remaining = Math.min(endY - currentY, stride);
                        Sprite.fillRect(g, startX, currentY, endX - startX + 1, remaining);
                    }
                    currentR += stride * rStep;
                    currentG += stride * gStep;
                    currentB += stride * bStep;
                }
        }
    }

    /**
     * Stores the text as the first message argument and sets escapeNext.
     */
    private static void setTextArg(int argSlot, String text) {
        textArgs[0] = text;
        escapeNext = true;
    }

    /**
     * formatNumber leaves the digits in textBuffer. They are copied behind the \2 marker, and
     * options 0 and 1 add \1 followed by text 19 or 442. When costFirst is set, the rebuilt order
     * is number, text, suffix; otherwise it is suffix, text, number.
     */
    private static void formatPrefixed(int shownAmount, int option, String text) {
        formatNumber(shownAmount, -1);
        String costStr = new StringBuffer().append("\\2").append(textBuffer.toString()).toString();
        String moneyMsg = "";
        if (option == 0)
            moneyMsg = new StringBuffer().append("\\1").append(local(19)).toString();
        else if (option == 1) {
            moneyMsg = new StringBuffer().append("\\1").append(local(442)).toString();
        }
        // The buffer is emptied only after the number was copied out, because the result is
        // rebuilt in the same buffer.
        textBuffer.delete(0, textBuffer.length());
        if (costFirst) {
            textBuffer.append(costStr);
            textBuffer.append(text);
            textBuffer.append(moneyMsg);
        } else {
            textBuffer.insert(0, moneyMsg);
            textBuffer.insert(moneyMsg.length(), text);
            textBuffer.append(costStr);
        }
    }

    /**
     * Same layout as formatPrefixed, but the suffix is only the \1 marker for options 0 and 1 and
     * empty otherwise.
     */
    private static void formatTagged(int cost, int option, String text) {
        formatNumber(cost, -1);
        String costStr = new StringBuffer().append("\\2").append(textBuffer.toString()).toString();
        String moneyMsg = "";
        if (option == 0)
            moneyMsg = "\\1";
        else if (option == 1) {
            moneyMsg = "\\1";
        }
        textBuffer.delete(0, textBuffer.length());
        if (costFirst) {
            textBuffer.append(costStr);
            textBuffer.append(text);
            textBuffer.append(moneyMsg);
        } else {
            textBuffer.insert(0, moneyMsg);
            textBuffer.insert(moneyMsg.length(), text);
            textBuffer.append(costStr);
        }
    }

    /**
     * The last shop row also gets a price appended: getPrice(column)*50000, formatted with
     * currency set to 0. That write to the shared currency persists after this call.
     */
    private static String formatCellLabel(int row, int column, boolean enabled) {
        String label = formatCost(tabItems[row][column], false);
        if (row == tabItems.length - 1) {
            int cost = getPrice(column) * 50000;
            currency = 0;
            formatPrefixed(cost, currency, " ");
            label = new StringBuffer().append(label).append((Object) textBuffer).toString();
        }
        return label;
    }

    /**
     * The ids 30, 70, 1500000 and 4000000 are formatted as amounts into textBuffer, stored as the
     * message argument, and shown through text 400. When boughtFirst is set, the text id moves up
     * by 13 (for example, 30 gives 413), and the two large amounts always use 413.
     */
    private static String formatCost(int messageId, boolean boughtFirst) {
        int textId;
        switch (messageId) {
            case 30:
            case 70:
                formatTagged(messageId, 1, " ");
                setTextArg(0, textBuffer.toString());
                textId = 400;
                break;
            case 1500000:
            case 4000000:
                formatTagged(messageId, 0, " ");
                setTextArg(0, textBuffer.toString());
                textId = 400;
                break;
            default:
                textId = messageId;
                break;
        }
        if (boughtFirst) {
            textId += 13;
            if (messageId == 1500000 || messageId == 4000000) {
                textId = 413;
            }
            // For 414 the id would otherwise become 427. Instead it is replaced by text 412, with
            // the current item's scaled price as the argument.
            if (messageId == 414) {
                // A negative currentItem falls back to slot 0 so getPrice gets a valid index.
                int slot = currentItem < 0 ? 0 : currentItem;
                int cost = getPrice(slot) * 50000;
                formatPrefixed(cost, 0, " ");
                setTextArg(0, textBuffer.toString());
                textId = 412;
            }
        }
        return local(textId);
    }

    /**
     * For text 473, the first placeholder found in the loaded text is replaced by
     * getPrice(currentItem), unscaled, between the \2 and \1 markers. Any other id is shown as
     * loaded.
     */
    private static void drawItemText(int id, int titleKey, int promptKey) {
        switch (id) {
            case 473:
                String itemText = local(id);
                for (int i = 0; i < placeholders.length; ++i) {
                    int idx;
                    if ((idx = itemText.indexOf(placeholders[i])) < 0)
                        continue;
                    formatPrefixed(getPrice(currentItem), currency, " ");
                    itemText = new StringBuffer().append(itemText.substring(0, idx)).append("\\2").append((Object) textBuffer).append("\\1").append(itemText.substring(idx + placeholders[i].length())).toString();
                    break;
                }
                showMessage(itemText, titleKey, promptKey);
                break;
            default:
                showMessage(local(id), titleKey, promptKey);
        }
    }


    /**
     * title and prompt are text ids, and -1 means absent. Only the present ids are passed to
     * setMenuItems. The right soft key shows title unless actionMode is 4. The raw message is
     * kept, and a copy wrapped to width 124 is stored in statusText.
     */
    private static void showMessage(String message, int title, int prompt) {
        if (actionMode != 4) {
            setSoftKeys(-1, title, false);
        } else {
            setSoftKeys(-1, -1, false);
        }
        if (title == -1 && prompt == -1) {
            setMenuItems(-1, new int[0], 2);
        } else if (title == -1) {
            setMenuItems(-1, new int[]{prompt}, 2);
        } else if (prompt == -1) {
            setMenuItems(-1, new int[]{title}, 2);
        } else {
            setMenuItems(-1, new int[]{title, prompt}, 2);
        }

        dialogMessage = message;
        statusText = wrapText(message, 0, 124);

    }

    /*
     * Runs a set of static screen handlers for a canvas game, and each handler is meant to be called
     * once per frame. The main handler shows tabbed, priced items, checks whether the player can
     * afford the focused one, and hands off to a dialog handler that applies the purchase. Two short
     * interstitial handlers wait a few frames and then switch screens. All state lives in shared
     * static fields. The firstEntry flag triggers one-time setup on a screen's first frame, keyStates
     * supplies input, and needsRedraw limits repainting to frames where something changed.
     */

    /**
     * Handles one frame of the item screen: it reads input, moves focus between the tab bar and
     * the items, checks affordability on confirm, and redraws the tab bar, the item grid or list,
     * and the footer when needed.
     */
    private static void updateShop() {
        // One-time setup. The starting tab depends on previousScreen, and tab 1 is chosen from previousScreen
        // 106 only while confirmPending is set.
        if (firstEntry) {
            tabCount = 1;
            titleText = GameUtils.getText(31);
            setSoftKeys(2, -1, false);
            menuCursors[14] = 1;
            nextScreen = -1;
            needsRedraw = true;

            switch (previousScreen) {
                case 18:
                    currentTab = 0;
                    break;
                case 72:
                    currentTab = 0;
                    break;
                case 106:
                    if (confirmPending) {
                        currentTab = 1;
                    } else {
                        currentTab = 0;
                    }
                    break;
            }
            currentItem = -1;
            // If a previous purchase attempt left an affordability flag set, reopen tab 1 and
            // clear that flag.
            if (cannotAfford) {
                cannotAfford = false;
                currentTab = 1;
            } else if (gemsCoverCost) {
                gemsCoverCost = false;
                currentTab = 1;
            }
        }
        // Remember the focused item before input so the list view can tell whether focus moved up
        // or down.
        previousItem = currentItem;
        // Tab 1 lays items out in two columns. Keys 13/5 and 14/7 move by one column within a row,
        // but with focus on the tab bar they cycle tabs with wraparound.
        if (currentTab == 1) {
            if (keyStates[13] > 0 || keyStates[5] > 0) {
                if (currentItem == -1) {
                    currentTab--;
                    if (currentTab < 0) {
                        currentTab = tabCount - 1;
                    }
                    needsRedraw = true;
                } else if (currentItem % 2 > 0) {
                    currentItem--;
                    needsRedraw = true;
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
            }
            if (keyStates[14] > 0 || keyStates[7] > 0) {
                if (currentItem == -1) {
                    currentTab++;
                    if (currentTab > tabCount - 1) {
                        currentTab = 0;
                    }
                    needsRedraw = true;
                } else if (currentItem % 2 < 1 && currentItem + 1 < tabItems[currentTab].length) {
                    currentItem++;
                    needsRedraw = true;
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
            }
        } else {
            // Other tabs use a single column, so these keys only change tabs. They do so only
            // while the tab bar has focus, and they reset the scroll window.
            if ((keyStates[13] > 0 || keyStates[5] > 0) && currentItem == -1) {
                listTop = 0;
                currentItem = -1;
                currentTab--;
                if (currentTab < 0) {
                    currentTab = tabCount - 1;
                }
                needsRedraw = true;
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
            }
            if ((keyStates[14] > 0 || keyStates[7] > 0) && currentItem == -1) {
                listTop = 0;
                currentItem = -1;
                currentTab++;
                if (currentTab > tabCount - 1) {
                    currentTab = 0;
                }
                needsRedraw = true;
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
            }
        }

        if (currentTab == 1) {
            // In the grid, keys 11/3 move up a whole row of two items. Moving above the first row
            // returns focus to the tab bar, so item 1 becomes -1.
            if (keyStates[11] > 0 || keyStates[3] > 0) {
                currentItem -= 2;
                if (currentItem < -1) {
                    currentItem = -1;
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
                needsRedraw = true;
            }
            // From the tab bar this enters item 0. Otherwise focus moves down a row, and a move
            // past the last item is undone: with 5 items, item 3 plus 2 is 5, which is reset to 3.
            if (keyStates[12] > 0 || keyStates[9] > 0) {
                int length = tabItems[currentTab].length;
                if (tabItems[currentTab].length % 2 == 1) {
                    length++;
                }
                if (currentItem == -1) {

                    currentItem = 0;
                    needsRedraw = true;
                } else if (currentItem / 2 < length - 1) {

                    currentItem += 2;
                    if (currentItem >= tabItems[currentTab].length) {
                        currentItem -= 2;
                    }
                    needsRedraw = true;
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
            }
        } else {
            // In the list, keys 11/3 step back one item, and stepping back from item 0 returns
            // focus to the tab bar.
            if (keyStates[11] > 0 || keyStates[3] > 0) {
                currentItem--;
                if (currentItem < -1) {
                    currentItem = -1;
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
                needsRedraw = true;
            }
            if (keyStates[12] > 0 || keyStates[9] > 0) {
                int length = tabItems[currentTab].length;
                if (tabItems[currentTab].length % 2 == 1) {
                    length++;
                }
                if (currentItem == -1) {

                    currentItem = 0;
                    needsRedraw = true;
                } else if (currentItem / 2 < length - 1) {

                    currentItem++;
                    // Overshooting clamps to the last item.
                    if (currentItem > tabItems[currentTab].length - 1) {
                        currentItem = tabItems[currentTab].length - 1;
                    }
                    needsRedraw = true;
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
                needsRedraw = true;
            }
        }

        // The second argument is 0 while an item has focus and -1 while the tab bar has focus.
        if (currentItem != -1) {
            setSoftKeys(2, 0, false);
        } else {
            setSoftKeys(2, -1, false);
        }

        // The confirm keys act only on a focused item. The affordability flags are worked out
        // first, then the dialog screen is opened.
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {

            if (currentItem > -1) {
                gemsCoverCost = false;
                cannotAfford = false;
                alreadyOwned = gridStates[currentTab][currentItem] != 0;
                int cost = getPrice(currentItem);
                if (!alreadyOwned) {
                    // Gem prices must be fully covered by gems. For cash prices the
                    // shortfall may be made up at 50000 per gem: a cost of 120000 with cash
                    // 20000 leaves 100000, so 2 gems set gemsCoverCost and 1 gem sets
                    // cannotAfford.
                    if (currency == 1 && gems < cost) {
                        cannotAfford = true;
                    } else if (currency == 0 && cash < cost) {
                        if (cost - cash > gems * 50000) {
                            cannotAfford = true;
                        } else {
                            gemsCoverCost = true;
                        }
                    }
                }
                // Tab 0 opens screen 71 and every other tab opens 70.
                if (currentTab < 1) {
                    setScreen(71);
                } else {
                    setScreen(70);
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }

                } catch (Exception e) {

                }
            }
        } else {
            // Key 19 leaves the screen, returning to screen 68, 93 or 65 if it came from one of
            // them, and otherwise going to 18.
            if (keyStates[19] > 0) {
                if (!GameUtils.isSoundPlaying(0)) {
                    GameUtils.stopSound();
                    GameUtils.playSound(14, 0, 1);
                }
                if (cancelScreen != 68 && cancelScreen != 93 && cancelScreen != 65) {
                    nextScreen = 18;
                } else {
                    nextScreen = cancelScreen;
                }
            }
        }

        // Returning here means nothing is drawn on a frame that changes screen.
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }

        int width = 128;
        int height = 160;
        // Centres the tab buttons 27 px apart on the 128 px width. With 3 tabs, (128 - 54) >> 1
        // gives 37.
        int tabsX = (width - ((tabCount - 1) * 27)) >> 1;
        if (needsRedraw) {
            drawMenuBackground(false);

            graphics.setColor(8390664);
            Sprite.fillRect(graphics, 0, 15, width, 12);

            fonts[0].setPalette(2);
            formatNumber(cash, -1);
            fonts[0].drawString(graphics, textBuffer.toString(), 30, 20, 6);
            sprites[33].drawFrame(graphics, 17, 5, 17, 0);

            for (int i = 0; i < tabCount; i++) {
                // Frame 0 marks the active tab's button and frame 1 marks the others.
                if (i == currentTab) {
                    sprites[32].drawFrame(graphics, 0, tabsX + 1 + (i * 27), 41, 0);
                } else {
                    sprites[32].drawFrame(graphics, 1, tabsX + 1 + (i * 27), 41, 0);
                }
                sprites[34].drawFrame(graphics, tabIcons[i], tabsX + (i * 27) + 1, 42, 0);
            }
            if (currentTab == 1) {
                // A grid with only one row is lowered by 16 px. When the tab has exactly two items
                // and the first is 4000000, icon lookups are shifted by 2.
                int yOff = tabItems[1].length > 2 ? 0 : 16;
                int iconShift = (tabItems[1].length == 2 && tabItems[1][0] == 4000000) ? tabItems[1].length : 0;
                for (int j = 0; j < tabItems[currentTab].length; j++) {
                    if (j == currentItem) {
                        graphics.setColor(16777215);
                        // The cell's column is j % 2, placed at x 1 or 65 (the << 6 gives 64), and
                        // its row is j / 2, 33 px apart. For j = 3 that gives x 65 and y 87 before
                        // yOff.
                        Sprite.drawBox(graphics, 1 + ((j % 2) << 6), 54 + ((j / 2) * 33) + yOff, 62, 33);
                    }
                    drawGradient(graphics, 2 + ((j % 2) << 6), 54 + ((j / 2) * 33) + 1 + yOff, 61, 32, 3342336, 0, 5, 3);
                    sprites[33].drawFrame(graphics, itemIcons[currentTab][j + iconShift], 3 + ((j % 2) << 6), 56 + ((j / 2) * 33) + yOff, 0);
                    if (gridStates[currentTab][j] == 1) {
                        sprites[33].drawFrame(graphics, 22, 3 + ((j % 2) << 6), 56 + ((j / 2) * 33) + yOff, 0);
                    }
                    int coinIcon;
                    if (j % 2 == 0) {
                        coinIcon = 17;
                    } else {
                        coinIcon = 12;
                    }

                    sprites[33].drawFrame(graphics, coinIcon, 3 + ((j % 2) << 6) + 2, 54 + ((j / 2) * 33) + 24 + yOff, 0);
                    String label = formatCellLabel(currentTab, j, false);
                    fonts[0].setPalette(1);
                    drawTextBlock(wrapText(label, 0, 125), 0, 1 + ((j % 2) << 6) + 31 + 12, 54 + ((j / 2) * 33) + 37 - 10 + yOff, 3);
                    int cost = getPrice(j);
                    String value = null;
                    // Currency -1 shows no price, owned items show "-", and all others show the
                    // formatted cost. getPrice has already set currency for this j.
                    if (currency == -1) {
                        value = null;
                    } else if (gridStates[currentTab][j] == 1) {
                        value = "-";
                    } else {
                        formatNumber(cost, -1);
                        value = textBuffer.toString();
                    }

                    fonts[0].setPalette(1);
                    drawTextAt(value, 0, 58 + ((j % 2) << 6) - 15, 54 + ((j / 2) * 33) + 10 + yOff, 3);
                    fonts[0].setPalette(2);
                }
            } else {
                // Scroll the two-row list window to keep the selection visible
                if (previousItem - currentItem <= 0) {
                    if (currentItem >= 2 + listTop) {
                        listTop++;
                        if (currentItem >= tabItems[currentTab].length) {
                            listTop = tabItems[currentTab].length - 1;
                        }

                    }
                } else if (previousItem - currentItem > 0 && currentItem < listTop) {
                    listTop--;
                    if (currentItem <= 0) {
                        listTop = 0;
                    }

                }
                // The drawing loop ends at length minus hiddenBelow, which is listTop + 1, so two rows
                // are shown. When listTop is the last index, hiddenBelow becomes 1 and only that row is
                // drawn.
                hiddenBelow = (tabItems[currentTab].length - 1) - listTop;
                if (hiddenBelow <= 0) {
                    hiddenBelow++;
                }
                for (int j = 0 + listTop; j <= tabItems[currentTab].length - hiddenBelow; j++) {
                    setClipRect(0, 0, width, height);
                    // listRow is the screen row, 0 or 1. The parity flip for an odd listTop keeps listTop
                    // in the top row: with listTop 3, item 3 goes to row 0 and item 4 to row 1.
                    int listRow = j % 2;
                    if (listTop % 2 != 0) {
                        listRow = (j + 1) % 2;
                    }
                    if (j == currentItem) {
                        graphics.setColor(16777215);
                        Sprite.drawBox(graphics, 1, 54 + (listRow * 33), width - 3, 33);
                    }

                    drawGradient(graphics, 2, 54 + (listRow * 33) + 1, width - 4, 32, 3342336, 0, 5, 3);
                    sprites[33].drawFrame(graphics, itemIcons[currentTab][j], 3, 60 + (listRow * 33), 0);
                    if (gridStates[currentTab][j] == 1) {
                        sprites[33].drawFrame(graphics, 22, 3, 56 + (listRow * 33), 0);
                    }

                    String label = formatCellLabel(currentTab, j, false);
                    fonts[0].setPalette(1);
                    drawTextBlock(wrapText(label, 0, 95), 0, 76, 54 + (listRow * 33) - 10 + 33, 3);
                    int cost = getPrice(j);
                    String value = null;
                    int currencyIcon;
                    if (currency == -1) {
                        value = null;
                        currencyIcon = 18;
                    } else {
                        if (gridStates[currentTab][j] == 1) {
                            value = "-";
                        } else {
                            formatNumber(cost, -1);
                            value = textBuffer.toString();
                        }

                        if (currency == 1) {
                            currencyIcon = 12;
                        } else {
                            currencyIcon = 17;
                        }

                    }
                    // Frame 18 means no currency icon is drawn. Currency 1 uses frame 12 and
                    // currency 0 uses frame 17.
                    if (currencyIcon != 18) {
                        sprites[33].drawFrame(graphics, currencyIcon, 43, 56 + (listRow * 33), 0);
                    }
                    fonts[0].setPalette(2);
                    drawTextAt(value, 0, 78, 54 + (listRow * 33) + 3, 1);
                }

            }

            // Footer: a divider, a gradient band, the tab title from text 447 + currentTab, and
            // the focused item's description. Text 460 is shown when the tab bar of tab 1 has
            // focus.
            graphics.setColor(16777215);
            Sprite.fillRect(graphics, 0, 121, 160, 1);

            drawGradient(graphics, 0, 124, 128, 39, 0, 16711680, 3);
            fonts[0].setPalette(2);
            drawTextBlock(wrapText(GameUtils.getText(447 + currentTab), 0, 123), 0, 64, 131, 3);
            fonts[0].setPalette(1);
            if (currentItem >= 0) {
                drawTextBlock(wrapText(GameUtils.getText(offerTexts[currentTab][currentItem]), 0, 108), 0, 64, 150, 3);
            }
            if (currentItem == -1 && currentTab == 1) {
                drawTextBlock(wrapText(GameUtils.getText(460), 0, 116), 0, 64, 137, 17);
            }
            needsRedraw = false;
        }
    }

    /**
     * Shows a fixed message box on its first frame and moves to screen 71 once frameCounter
     * exceeds 5.
     */
    private static void updateMessage() {
        if (firstEntry) {
            frameCounter = 0;
            setClipRect(0, 0, 128, 160);
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            setSoftKeys(-1, -1, false);
            fonts[0].setPalette(1);
            sprites[32].drawFrame(graphics, 2, 64, 80, 0);
            drawTextBlock(new StringBuffer().append(local(423)).append("\n").append(wrapText(local(478), 0, 118)).toString(), 0, 64, 80, 17);
        }
        if (frameCounter > 5) {
            setScreen(71);
        }
    }

    /**
     * Runs the dialog opened from the item screen. On entry it picks the message and actionMode
     * from the focused item, and on confirm it applies the chosen option or the purchase.
     */
    private static void updateShopDialog() {
        int i;
        int boxY;
        if (firstEntry) {
            if (currentItem >= 0) {
                actionMode = 0;
                i = tabItems[currentTab][currentItem];
                // Message and mode are chosen by priority: an owned item shows 417, a set
                // affordability flag shows 470 and clears the flag, item ids 30, 70, 1500000 and
                // 4000000 show 423 in mode 5, and any other item gets the purchase prompt 473 in
                // mode 1.
                if (alreadyOwned) {
                    drawItemText(417, 1, -1);
                } else if (cannotAfford || gemsCoverCost) {
                    drawItemText(470, 1, -1);
                    cannotAfford = false;
                    gemsCoverCost = false;
                } else if (i == 30 || i == 70) {
                    drawItemText(423, -1, -1);
                    actionMode = 5;
                } else if (i == 1500000 || i == 4000000) {
                    drawItemText(423, -1, -1);
                    actionMode = 5;
                } else {
                    actionMode = 1;
                    drawItemText(473, 4, 3);
                }
                needsRedraw = true;
            }
            if (actionMode != 4 && menuItemCount > 1) {
                selectedIndex = 1;
            }
            if (menuItemCount == 1) {
                selectedIndex = 0;
            }
        }
        if (wasHidden && menuItemCount > 1) {
            selectedIndex = 1;
            wasHidden = false;
        }
        // The option cursor wraps: with two options, stepping back from 0 lands on 1.
        if (keyStates[11] > 0 || keyStates[3] > 0) {
            selectedIndex--;
            if (selectedIndex < 0) {
                selectedIndex = menuItems.length - 1;
            }
            try {
                if (!GameUtils.isSoundPlaying(0)) {
                    GameUtils.playSound(11, 0, 1);
                }
            } catch (Exception e) {
            }
            needsRedraw = true;
        }
        if (keyStates[12] > 0 || keyStates[9] > 0) {
            selectedIndex++;
            if (selectedIndex >= menuItems.length) {
                selectedIndex = 0;
            }
            try {
                if (!GameUtils.isSoundPlaying(0)) {
                    GameUtils.playSound(11, 0, 1);
                }
            } catch (Exception e2) {
            }
            needsRedraw = true;
        }
        // Mode 4 scrolls text. It counts down textScrollDelay and switches to manual control once the
        // count falls below 0 or a scroll key is pressed.
        if (actionMode == 4) {
            needsRedraw = true;
            textScrollDelay -= frameDelta;
            if (keyStates[12] > 0 || keyStates[9] > 0 || keyStates[11] > 0 || keyStates[3] > 0) {
                textScrollDelay = -1;
            }
            if (textScrollDelay < 0) {
                textScrollDelay = -1;
                // Keys 12/9 push the step toward -2, zeroing any positive step first. Keys 11/3
                // push it toward +2 in the same way.
                if (keyStates[12] > 0 || keyStates[9] > 0) {
                    if (textScrollStep > 0) {
                        textScrollStep = 0;
                    } else if (textScrollStep > -2) {
                        textScrollStep--;
                    }
                } else if (keyStates[11] > 0 || keyStates[3] > 0) {
                    if (textScrollStep < 0) {
                        textScrollStep = 0;
                    } else if (textScrollStep < 2) {
                        textScrollStep++;
                    }
                }
                textScrollY += textScrollStep;
                if (textScrollStep < 0 && textScrollY < 118) {
                    textScrollStep = 0;
                    textScrollY = 118;
                }
                if (textScrollStep > 0 && textScrollY > 20) {
                    textScrollStep = 0;
                    textScrollY = 20;
                }
            }
        }
        // Key 18 confirms only when there are several options or outside mode 4. Keys 15 and 6
        // always confirm.
        if ((menuItems.length > 1 && keyStates[18] > 0) || keyStates[15] > 0 || keyStates[6] > 0 || (keyStates[18] > 0 && actionMode != 4)) {
            if (menuItems.length < 1) {
                return;
            }
            // The low 28 bits hold the option id
            i = menuItems[selectedIndex] & 268435455;
            // Options 1 and 4 close the dialog, and option 4 also clears the affordability flags.
            // When updateFlags returns true, the route goes through screen 86 before 69; otherwise
            // it goes straight to screen 69.
            if (i == 1 || i == 4) {
                if (i == 1) {
                    hasProgress = true;
                } else {
                    GameUtils.playSound(14, 0, 1);
                    gemsCoverCost = false;
                    cannotAfford = false;
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }
                } catch (Exception e3) {
                }
                if (updateFlags()) {
                    listTop = 0;
                    currentItem = -1;
                    gotoScreen(86, 69);
                    return;
                }
                listTop = 0;
                currentItem = -1;
                setScreen(69);
                return;
            }
            // Mode 1 applies the purchase: first the item's effect, then the cost deduction, a
            // save, and a confirmation message.
            switch (actionMode) {
                case 1:
                    i = tabItems[currentTab][currentItem];
                    boolean becomesOwned = false;
                    switch (i) {
                        // Only items that set action become owned. Items 395, 396 and 414 only add
                        // to counters and stay buyable.
                        case 390:
                            int[] groupIds = groupOrder;
                            for (int k = 0; k < groupIds.length; k++) {
                                revealSlot(groupIds[k], false);
                            }
                            becomesOwned = true;
                            break;
                        case 389:
                        case 393:
                            becomesOwned = true;
                            break;
                        case 394:
                            becomesOwned = true;
                            break;
                        case 395:
                            boostCharges += 5;
                            break;
                        case 396:
                            boostCharges++;
                            break;
                        case 398:
                            doubleBoost = true;
                            becomesOwned = true;
                            break;
                        case 414:
                            // Adds 50000 per unit of the item's own price before that price is
                            // deducted. A price of 2 gives 100000, and then 2 is taken from the
                            // item's currency.
                            cash += 50000 * getPrice(currentItem);
                            break;
                        default:
                            break;
                    }
                    // Calling getPrice again also resets currency for this item, so the deduction
                    // below uses the right balance.
                    int cost = getPrice(currentItem);
                    if (currency == 1) {
                        gems -= cost;
                    } else if (currency == 0) {
                        cash -= cost;
                    }
                    if (becomesOwned) {
                        gridStates[currentTab][currentItem] = 1;
                        if (i == 389) {
                            for (int t = 0; t < tabCount; t++) {
                                for (int j = 0; j < tabItems[t].length; j++) {
                                    if (tabItems[t][j] == 388) {
                                        gridStates[t][j] = 1;
                                    }
                                }
                            }
                        }
                    }
                    // The purchase is saved before the item's cost text is placed in text slot 0
                    // for message 426.
                    saveGame();
                    hasProgress = true;
                    setTextArg(0, formatCost(tabItems[currentTab][currentItem], false));
                    showMessage(local(426), 1, -1);
                    GameUtils.playSound(13, 0, 1);
                    break;
                case 2:
                    listTop = 0;
                    currentItem = -1;
                    setScreen(69);
                    break;
                default:
                    break;
            }
        }
        // Redraws the dialog on a black screen. boxY and y start at 70 and 96 and are adjusted per
        // screen kind and mode.
        if (needsRedraw) {
            int y = 96;
            boxY = 70;
            int textWidth = 118;
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            // Screen kind 74 adds a header at the top and moves the message and options down.
            if (activeScreen == 74) {
                y = 96;
                fonts[0].setPalette(4);
                drawCenteredText(446, 0, 64, 20, 3, false);
                boxY += 5;
                y += 10;
            }
            // Outside mode 4 a box frame is drawn and the text sits 10 px higher. Mode 4 widens
            // the text to 124 px and uses textScrollY as its y.
            if (actionMode != 4) {
                boxY -= 10;
                sprites[32].drawFrame(graphics, 3, 64, 80, 0);
            } else {
                textWidth = 124;
                y = 148;
                boxY = textScrollY;
            }
            fonts[0].setPalette(1);
            if (actionMode != 4) {
                drawTextBlock(wrapText(dialogMessage, 0, textWidth), 0, 64, boxY, 3);
            } else if (activeScreen == 74) {
                sprites[32].drawFrame(graphics, 4, 64, 80, 0);
                drawTextBlock(wrapText(dialogMessage, 0, 88), 0, 64, 75, 3);
            } else {
                drawTextBlock(statusText, 0, 64, boxY, 17);
                graphics.setColor(0);
                // Black bands over the top and bottom hide scrolled text outside the view.
                // Reaching position 20 or 118 redraws the arrows with one side turned off.
                fillClipped(0, 0, 128, 20);
                fillClipped(0, 118, 128, 238);
                drawSelectArrows(64, 13, 125, true, true);
                if (textScrollY == 20) {
                    drawSelectArrows(64, 13, 125, false, true);
                } else if (textScrollY == 118) {
                    drawSelectArrows(64, 13, 125, true, false);
                }
            }
            // Options are drawn 12 px apart with the cursor frame on the selected row, and a
            // single option always takes the cursor.
            if (menuItems.length > 0) {
                if (menuItems.length == 1) {
                    selectedIndex = 0;
                }
                if (selectedIndex == 1 && wasHidden) {
                    selectedIndex = 0;
                }

                wasHidden = false;
                sprites[28].drawFrame(graphics, 25, 64, y + (selectedIndex * 12), 0);
                fonts[0].setPalette(1);
                for (int t = 0; t < menuItems.length; t++) {

                    drawCenteredText(menuItems[t], 0, 64, y + (t * 12), 3, false);
                }
            }
        }
    }

    /**
     * Shows text 423 in a box on its first frame and moves to screen 74 once frameCounter exceeds
     * 5.
     */
    private static void updateLoading() {
        if (firstEntry) {
            frameCounter = 0;
            setClipRect(0, 0, 128, 160);
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            setSoftKeys(-1, -1, false);
            sprites[32].drawFrame(graphics, 3, 64, 80, 0);
            fonts[0].setPalette(1);
            fonts[0].drawString(graphics, GameUtils.getText(423), 64, 80, 3);
        }
        if (frameCounter > 5) {
            setScreen(74);
        }
    }

    // Returns the price of an item in the current tab and stores its currency
    private static int getPrice(int i) {
        // Item i's pair starts at index 2*i, so item 3 reads entries 6 and 7. The currency side
        // effect is why callers call this before reading currency.
        int itemPrice = prices[currentTab][i << 1];
        currency = prices[currentTab][(i << 1) + 1];
        return itemPrice;
    }

    /*
     * Per-frame update and draw routines for three picker menus and a map node row on a 128-pixel-wide
     * canvas. Each update method runs its setup block while firstEntry is true. It then reads
     * keyStates for the step-back, step-forward, confirm and back keys and either changes screen
     * through setScreen or redraws when needsRedraw or forceRedraw is set. Cursors, cell bit masks and
     * the chosen category live in static fields that the menus share, so one menu's choice shapes the
     * next. For example, categoryIndex picked in the category menu selects which row of LevelData.choices
     * the detail menu walks.
     */

    private static void updateMapMenu(int keypadNumber) {

        // Set on every call, so the map screen repaints its background every frame whatever the
        // input.
        needsRedraw = true;

        if (firstEntry) {

            titleText = GameUtils.getText(29);

            setMenuItems(8, directionIcons, 7);

            selectedIndex = lastSelected;

            setSoftKeys(2, 0, false);

            int pairCount = directionPairs.length / 2;

            // Clamp the restored cursor to the number of pairs; for example 8 entries in
            // directionPairs give 4 pairs, so a saved 5 becomes 0.
            if (selectedIndex < 0 || selectedIndex > pairCount - 1) {

                selectedIndex = 0;
            }

            setGroupTwo(true);

            int[] groups;

            int groupCount;

            int groupIdx;

            // carRecords is a flat table of five ints per record; field 3 is a group id and
            // field 1 is passed to updateAvailability.
            groups = new int[groupCount = mapLevels.length / 5];

            int lastGroup;

            groupIdx = lastGroup = 0;

            // collect the distinct group ids in order of appearance
            for (int k = 0; k < mapLevels.length; k += 5) {

                int group;

                // Only positive ids that differ from the previous record are kept, so group fields
                // 2, 2, 3, 2 yield 2, 3, 2; a group that recurs after a gap is listed again.
                if ((group = mapLevels[k + 3]) > 0 && group != lastGroup) {

                    groups[groupIdx++] = group;

                    lastGroup = group;
                }
            }

            // Availability is refreshed for every record before the draw order is built.
            for (int k = 0; k < mapLevels.length; k += 5)

                updateAvailability(mapLevels[k + 1]);

            Vector order = new Vector();

            int n = 0;

            for (int g = 0; g < order.size(); g++) {

                ((Integer) order.elementAt(g)).intValue();
            }

            // At most ten picks are stored.
            menuRows = new int[GameUtils.min(order.size(), 10)];

            int pos = 0;

            // Each slot takes one random entry from the run of equal group ids starting at pos,
            // removes it from the list and continues from the end of that run.
            for (int slot = 0; slot < menuRows.length; slot++) {

                if (order.size() == 0) {

                    break;
                }

                int start = pos;

                int idx = ((Integer) order.elementAt(pos)).intValue();

                int groupKey = mapLevels[idx + 3];

                // advance to the end of the run sharing this group
                for (; pos < order.size(); pos++) {

                    int other = ((Integer) order.elementAt(pos)).intValue();

                    if (mapLevels[other + 3] != groupKey) {

                        break;
                    }
                }

                // The pick lies between the run start and pos, as chosen by GameUtils.randomInt.
                int chosen = GameUtils.randomInt(start, pos);


                menuRows[slot] = ((Integer) order.elementAt(chosen)).intValue();

                order.removeElementAt(chosen);


                // The list is one shorter after the removal, so once the scan reaches the last
                // remaining element it restarts from index 0.
                if (pos >= order.size() - 1) {

                    pos = 0;
                }
            }

            if (cheatsAllowed) {

                pendingName = null;

            }

            // Cleared on each entry so a bonus or final-stage choice from an earlier visit does
            // not carry over.
            hasBonus = finalStage = false;

            needsRedraw = true;

        }

        // entries with the high bit set are skipped
        if (keyStates[13] > 0 || keyStates[5] > 0) {

            // Step back with wrap: from 0 the cursor goes to eventCount - 1.
            do {

                if (--selectedIndex < 0) {

                    selectedIndex = eventCount - 1;
                }

            } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;

            // The click plays only when GameUtils.isSoundPlaying(0) returns false, the same test that
            // guards every sound call in these menus.
            if (!GameUtils.isSoundPlaying(0)) {

                GameUtils.playSound(11, 0, 1);
            }

        }

        if (keyStates[14] > 0 || keyStates[7] > 0) {

            do {

                if (++selectedIndex > eventCount - 1) {

                    selectedIndex = 0;
                }

            } while ((menuItems[selectedIndex] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;

            if (!GameUtils.isSoundPlaying(0)) {

                GameUtils.playSound(11, 0, 1);
            }

        }

        // With none of the confirm slots 18, 15 or 6 pressed, the back key or the drawing is
        // handled here; otherwise the branch below acts on the selected node.
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {

            // Back goes to screen 18 and forgets the saved cursor.
            if (keyStates[19] > 0) {

                if (!GameUtils.isSoundPlaying(0)) {

                    GameUtils.stopSound();

                    GameUtils.playSound(14, 0, 1);
                }

                setScreen(18);

                lastSelected = 0;

                needsRedraw = true;

                return;
            }

            if (needsRedraw || forceRedraw) {

                dragging = true;

                drawMenuBackground(false);

                // The picture frame is the node kind in column 0, and the label text comes from
                // column labelColumn of the same row.
                sprites[35].drawFrame(graphics, gameEvents[selectedIndex][0], 64, 50, 0);

                fonts[0].setPalette(1);

                // The label x follows the node; node 2 is centred at 26 + 2 * 25 = 76.
                fonts[0].drawString(graphics, GameUtils.getText(gameEvents[selectedIndex][labelColumn]), 26 + selectedIndex * 25, 125, 3);

                drawMoney(64, 150);

                needsRedraw = false;
            }

            // Drawn every frame outside the redraw block, so the blink markers keep animating.
            drawMapNodes();

            drawNavArrows(8, 100);

            return;

        } else {
            // Kind 1 also sets finalStage and kind 3 sets hasBonus before the switch; any other
            // kind leaves the screen unchanged but still plays the confirm sound.
            switch (gameEvents[selectedIndex][0])
            {

                case 0:
                        setScreen(93);

                break;

                case 1:
                        finalStage=true;
                        setScreen(65);
                        break;

                    case 2:
                        setScreen(90);
                        break;

                case 3:

                        hasBonus = true;
                        setScreen(61);

                        break;

            }
            if(!GameUtils.isSoundPlaying(0)) { GameUtils.stopSound(); GameUtils.playSound(8, 0, 1);}

            // Remembered so that returning to the map puts the cursor back on this node.
            lastSelected = selectedIndex;

            needsRedraw = true;
        }

    }

    /**
     * Paints one node per event at x = 26 + i * 25 on row 100: frame 0 of sprite 32 behind the
     * selected node and frame 1 behind the rest, then the node's icon.
     */
    private static  void drawMapNodes(){

        for (int i = 0; i < eventCount; i++) {

                if (i == selectedIndex) {

                    sprites[32].drawFrame(graphics, 0, 26 + i * 25, 100, 0);
                } else {

                    sprites[32].drawFrame(graphics, 1, 26 + i * 25, 100, 0);
                }

                sprites[34].drawFrame(graphics, gameEvents[i][iconColumn], 26 + i * 25, 100, 0);

                int bit = 0;

                boolean newContent = false;

                // any unlocked cell that has not been visited yet
                for (; bit < levelCount * colCount; bit++) {

                    // Checks bits 0 to rowCount * colCount - 1; for example 2 rows of 3 cells
                    // check bits 0 to 5, and the first bit set in markedMask but clear in
                    // blockedMask ends the scan.
                    if ((markedMask & 1 << bit) != 0 && (blockedMask & 1 << bit) == 0) {

                        newContent = true;

                        break;
                    }
                }

                // Kind 1 blinks when some cell is new, and kind 3 blinks when slot 0 or slot 1
                // reports an open slot.
                if ((newContent && gameEvents[i][0] == 1) || ((hasOpenSlot(0) || hasOpenSlot(1)) && gameEvents[i][0] == 3))
                    drawBlink(26 + i * 25, 110);

        }

    }

    /**
     * The left arrow goes at startX and the right arrow at 128 - startX on row y; startX 8 puts
     * them at 8 and 120. The pressed frames 18 and 20 show while the matching step keys are held.
     */
    private static void drawNavArrows(int startX, int y) {

        if (keyStates[5] > 0 || keyStates[13] > 0) {

            sprites[28].drawFrame(graphics, 18, startX, y, 0);
        } else {

            sprites[28].drawFrame(graphics, 17, startX, y, 0);
        }

        if (keyStates[7] > 0 || keyStates[14] > 0) {

            sprites[28].drawFrame(graphics, 20, 128 - startX, y, 0);

        } else {

            sprites[28].drawFrame(graphics, 19, 128 - startX, y, 0);
        }

    }

    /**
     * Vertical pair at column x: frames 13 and 14 at upperY follow key slots 3 and 11, and frames
     * 15 and 16 at lowerY follow slots 9 and 12.
     */
    private static void drawDirArrows(int x, int upperY, int lowerY) {

        if (keyStates[3] > 0 || keyStates[11] > 0) {

            sprites[28].drawFrame(graphics, 14, x, upperY, 0);
        } else {

            sprites[28].drawFrame(graphics, 13, x, upperY, 0);
        }

        if (keyStates[9] > 0 || keyStates[12] > 0) {

            sprites[28].drawFrame(graphics, 16, x, lowerY, 0);

        } else {

            sprites[28].drawFrame(graphics, 15, x, lowerY, 0);
        }

    }

    /**
     * Both arrows are painted at x 64. When hideUpper is false, a black 10 by 10 box spanning x 59
     * to 69 is filled over the upper arrow after it is painted, and hideLower does the same for
     * the lower one.
     */
    private static void drawSelectArrows(int x, int upperY, int lowerY, boolean hideUpper, boolean hideLower) {

        if (keyStates[3] > 0 || keyStates[11] > 0) {

            sprites[28].drawFrame(graphics, 14, 64, upperY, 0);
        } else {

            sprites[28].drawFrame(graphics, 13, 64, upperY, 0);
        }

        if (!hideUpper) {
            graphics.setColor(0);

            fillRect(59, upperY - 5, 10, 10);
        }

        if (keyStates[9] > 0 || keyStates[12] > 0) {

            sprites[28].drawFrame(graphics, 16, 64, lowerY, 0);

        } else {

            sprites[28].drawFrame(graphics, 15, 64, lowerY, 0);
        }

        if (!hideLower) {
            graphics.setColor(0);

            fillRect(59, lowerY - 5, 10, 10);
        }

    }

    /**
     * Category picker over six categories. Confirming a revealed category opens screen 66, an
     * unrevealed one queues a prompt through setPending and opens screen 106, and back resets the
     * index and returns to 64.
     */
    private static void updateCategoryMenu() {

        // scroll the description text when it is wider than its box
        if (descWidth > 88) {

            // Marquee: the text moves left one pixel per frame while offset + width stays at or
            // above 108 - descMargin, then restarts at descMargin + 20; with a margin of 12 it
            // restarts at 32 once the right edge drops below 96.
            if (descOffsetX + descWidth >= 88 + 20 - descMargin)

                descOffsetX--;
            else {

                descOffsetX = descMargin + 20;
            }
        }

        if (firstEntry) {

            descMargin = 12;

            descText = GameUtils.getText(477);

            descOffsetX = 19;

            fonts[0].measureRange(descText, 0, descText.length());

            // lastWidth reports the text last passed to measureRange, so the width must be read
            // right after that call.
            descWidth = Sprite.getTextWidth();

            titleText = GameUtils.getText(450);

            setSoftKeys(2, 0, false);

            nextScreen = -1;

            needsRedraw = true;
        }

        if (keyStates[19] > 0) {

            if (!GameUtils.isSoundPlaying(0)) {

                GameUtils.stopSound();

                GameUtils.playSound(14, 0, 1);

            }

            categoryIndex = 0;

            setScreen(64);

            return;

        }

        if (keyStates[5] > 0 || keyStates[13] > 0) {

            // Clamped rather than wrapped, so the arrows below hide at either end.
            if (--categoryIndex < 0) {
                categoryIndex = 0;
            }
            needsRedraw = true;

            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.playSound(11, 0, 1);
            }

        } else if (keyStates[7] > 0 || keyStates[14] > 0) {

            if (++categoryIndex > 5) {
                categoryIndex = 5;
            }
            needsRedraw = true;

            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.playSound(11, 0, 1);
            }

        } else if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {

            // The detail menu then starts at column 0.
            categoryColumn = 0;

            if (isRevealed(categoryIndex)) {

                setScreen(66);

            } else {

                // Cleared before the prompt screen opens for a category that is not yet revealed.
                confirmPending = false;

                setPending(476, 65, 69);

                setScreen(106);

            }

            if (!GameUtils.isSoundPlaying(0)) {

                GameUtils.stopSound();

                // A revealed category gets the confirm sound; an unrevealed one gets sound 15.
                if (isRevealed(categoryIndex)) {

                    GameUtils.playSound(8, 0, 1);

                    return;
                }

                GameUtils.playSound(15, 0, 1);

            }

            return;

        }

        if (needsRedraw || forceRedraw) {

            drawMenuBackground(false);

            graphics.setColor(200739);

            Sprite.fillRect(graphics, 0, 22, 128, 23);

            Sprite.fillRect(graphics, 0, 161, 128, 30);

            for (int i = 0; i < 6; i++) {

                if (categoryIndex == i) {

                    fonts[0].setPalette(1);

                    // The selected category's name, text 451 + index, is wrapped to 128 pixels and
                    // centred at 64, 35.
                    drawTextBlock(wrapText(GameUtils.getText(451 + i), 0, 128), 0, 64, 35, 3);

                    if (isRevealed(i)) {

                        // The page dots sit at x = 26 + i * 15 on row 135, so category 3 is at 71;
                        // the frame depends on whether the dot is selected and whether it is
                        // revealed.
                        sprites[36].drawFrame(graphics, 13, 26 + i*15, 135, 0);

                    } else {

                        sprites[27].drawFrame(graphics, 17, 64, 80, 0);
                        sprites[36].drawFrame(graphics, 14, 26 + i*15, 135, 0);
                    }

                } else if (isRevealed(i))
                {
                    sprites[36].drawFrame(graphics, 16, 26 + i*15, 135, 0);
                }else
                {
                    sprites[36].drawFrame(graphics, 15, 26 + i*15, 135, 0);
                }

            }

            // A revealed category marks all of its cells on the board.
            if (isRevealed(categoryIndex)) {

                drawTileCursor(-1);

            }

        }

        // Drawn every frame so the marquee offset set above takes effect; text no wider than 88 is
        // wrapped and centred instead of scrolled.
        if (!isRevealed(categoryIndex)) {
            fonts[0].setPalette(1);

            if (descWidth > 88) {

                setClipRect(17, 147, 94, 11);
                fonts[0].drawString(graphics, descText, descOffsetX, 150, 0);

                setClipRect(0, 0, 128, 160);

            } else {

                drawTextBlock(wrapText(GameUtils.getText(477), 0, 128), 0, 64, 114, 17);
            }

        }

        // The left arrow is shown only when a lower category exists, and the right one only below
        // category 5.
        if (categoryIndex != 0) {

            if (keyStates[5] > 0 || keyStates[13] > 0) {

                sprites[28].drawFrame(graphics, 18, 11, 135, 0);
            } else {

                sprites[28].drawFrame(graphics, 17, 11, 135, 0);

            }

        }

        if (categoryIndex < 5) {

            if (keyStates[7] > 0 || keyStates[14] > 0) {

                sprites[28].drawFrame(graphics, 20, 116, 135, 0);
            } else {

                sprites[28].drawFrame(graphics, 19, 116, 135, 0);
            }

        }

    }

    // -1 marks every cell of the current category, otherwise draws crosshairs on one cell
    private static void drawTileCursor(int index) {

        // Cells are stored row-major in LevelData.choices: category c, column k is row c * colCount +
        // k, and its field 0 indexes LevelData.positions. With colCount 3, category 2, column 1 is
        // row 7.
        if (index == -1) {

            for (int k = 0; k < colCount; k++) {

                int carIdx = LevelData.choices[categoryIndex * colCount + k][0];

                sprites[36].drawFrame(graphics, 12, LevelData.positions[carIdx][0], LevelData.positions[carIdx][1], 0);
            }

        } else {

            graphics.setColor(16314368);

            // Crosshair through the cell: a full-width horizontal line and a vertical line from y
            // 47 to 113.
            drawLine(0, LevelData.positions[index][1], 128, LevelData.positions[index][1]);

            drawLine(LevelData.positions[index][0], 47, LevelData.positions[index][0], 113);

            sprites[36].drawFrame(graphics, 12, LevelData.positions[index][0], LevelData.positions[index][1], 0);

        }

    }

    /**
     * Column picker inside the current category, wrapping over 0 to colCount - 1. Confirming a
     * marked cell copies its fields 2 and 1 into trackId and bonusCount, records the visit if the
     * cell is open, saves, and heads to screen 68. Back heads to screen 65.
     */
    private static void updateDetailMenu() {

        needsRedraw = true;

        if (firstEntry) {

            setSoftKeys(2, 0, false);

            nextScreen = -1;

            titleText = GameUtils.getText(59);

            needsRedraw = true;
        }

        if (keyStates[5] > 0 || keyStates[13] > 0) {

            if (--categoryColumn < 0) {

                categoryColumn = colCount - 1;
            }
            needsRedraw = true;

            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.playSound(11, 0, 1);
            }

        } else if (keyStates[7] > 0 || keyStates[14] > 0) {

            if (++categoryColumn > colCount - 1) {
                categoryColumn = 0;
            }
            needsRedraw = true;

            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.playSound(11, 0, 1);
            }

        } else if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {

            if (isMarked(categoryIndex, categoryColumn)) {

                // Only a marked cell can be entered; an unmarked one just plays sound 15.
                trackId = LevelData.choices[categoryIndex * colCount + categoryColumn][2];

                bonusCount = LevelData.choices[categoryIndex * colCount + categoryColumn][1];

                nextScreen = 68;

                if (isOpen(categoryIndex, categoryColumn)) {

                    // remember that this cell has been visited
                    blockedMask |= (1 << (categoryIndex * colCount + categoryColumn));

                }

                // Flagged before saveGame so the save covers the updated blockedMask.
                hasProgress = true;

                saveGame();

            }

            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.stopSound();
                if (isMarked(categoryIndex, categoryColumn)) {

                    GameUtils.playSound(8, 0, 1);
                } else
                    GameUtils.playSound(15, 0, 1);

            }

        } else if (keyStates[19] > 0) {

            if (!GameUtils.isSoundPlaying(0)) {GameUtils.stopSound();
                GameUtils.playSound(14, 0, 1);

            }

            categoryColumn = 0;

            nextScreen = 65;

        }

        // Screen changes are applied once here, after all key handling, and the draw is skipped
        // that frame.
        if (nextScreen != -1) {

            setScreen(nextScreen);

            return;

        }

        if (needsRedraw | forceRedraw) {

            needsRedraw = false;

            drawMenuBackground(false);

            graphics.setColor(5135715);

            Sprite.fillRect(graphics, 0, 114, 128, 33);

            graphics.setColor(200739);

            Sprite.fillRect(graphics, 0, 15, 128, 31);

            // Field 0 of the cell is a position index; its itemInfo row gives a text id and frames
            // for sprites 37 and 38.
            int idx = LevelData.choices[categoryIndex * colCount + categoryColumn][0];

            sprites[37].drawFrame(graphics, itemInfo[idx][1], 1, 116, 0);
            sprites[38].drawFrame(graphics, itemInfo[idx][2], 54, 125, 0);

            fonts[0].setPalette(2);

            fonts[0].drawString(graphics, GameUtils.getText(itemInfo[idx][0]), 94, 119, 3);

            fonts[0].setPalette(1);

            drawTileCursor(idx);

            if (isMarked(categoryIndex, categoryColumn)) {

                setSoftKeys(2, 0, false);

            } else {

                setSoftKeys(2, -1, false);

            }

        }

        // Columns sit at x = 29 + i * 35 on row 30, so column 2 is at 99; only the selected
        // column's description, wrapped to 65 pixels, is drawn at 94, 137.
        for (int i = 0; i < colCount; i++) {

            int eventType = LevelData.choices[categoryIndex * colCount + i][1];

            if (i == categoryColumn) {

                sprites[32].drawFrame(graphics, 0, 29 + i * 35, 30, 0);


                drawTextBlock(wrapText(GameUtils.getText(optionTextIds[eventType][0]), 0, 65), 0, 94, 137, 3);

            } else {

                sprites[32].drawFrame(graphics, 1, 29 + i * 35, 30, 0);
            }

            // Unmarked cells show frame 10 of sprite 34; marked ones show their icon, plus a tick
            // when solved and a blink when open.
            if (isMarked(categoryIndex, i)) {

                sprites[34].drawFrame(graphics, optionTextIds[eventType][1], 29 + i * 35, 30, 0);

                if (isSolved(categoryIndex, i)) {

                    sprites[36].drawFrame(graphics, 1, 35 + i * 35, 36, 0);
                }

                if (isOpen(categoryIndex, i)) {

                    drawBlink(29 + i * 35, 41);
                }

            } else {

                sprites[34].drawFrame(graphics, 10, 29 + i * 35, 30, 0);
            }

        }

        drawNavArrows(11, 30);

    }

    // shown for three of every six blink steps, one step per three frames
    private static void drawBlink(int centerX, int centerY) {
        // blinkPhase is a single static, so every marker drawn through here reads and advances the
        // same counter.
        if (frameCounter % 3 == 0)

            blinkPhase++;

        if (blinkPhase == 6) {

            blinkPhase = 0;
        }

        if (blinkPhase < 3) {

            sprites[36].drawFrame(graphics, 0, centerX, centerY, 0);
        }

    }

    /**
     * Picker over LevelData.slots, a flat table of (option id, text id) pairs, so the entry count is
     * slots.length / 2. Confirming option 1 or 4 sets bonusCount and the challenge page
     * currentPage and heads to screen 62. Back sets currentPage to -1, clears hasBonus and heads
     * to screen 64.
     */
    private static void updateSlotMenu() {

        needsRedraw = true;

        if (firstEntry) {

            titleText = GameUtils.getText(41);

            setSoftKeys(2, 0, false);

            nextScreen = -1;

            needsRedraw = true;
        }

        if (keyStates[13] > 0 || keyStates[5] > 0) {

            do {

                if (--slotCursor < 0) {
                    // Halving the pair table gives the last index; 6 ints give entries 0 to 2, so
                    // stepping back from 0 lands on 2.
                    slotCursor = (LevelData.slots.length >> 1) - 1;

                }

            } while ((menuItems[slotCursor] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;

            if (!GameUtils.isSoundPlaying(0)) {

                GameUtils.playSound(11, 0, 1);
            }

        }

        if (keyStates[14] > 0 || keyStates[7] > 0) {

            do {

                if (++slotCursor > (LevelData.slots.length >> 1) - 1) {
                    slotCursor = 0;

                }

            } while ((menuItems[slotCursor] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;

            if (!GameUtils.isSoundPlaying(0)) {

                GameUtils.playSound(11, 0, 1);
            }

        }

        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {

            // Any option id other than 1 or 4 leaves bonusCount and currentPage as they were but
            // still heads to screen 62.
            switch (LevelData.slots[(slotCursor << 1)]) {
                case 1:
                    bonusCount = 1;
                    currentPage = 0;

                    break;

                case 4:
                    bonusCount = 4;
                    currentPage = 1;

                    break;

            }

            nextScreen = 62;

            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.stopSound();

                GameUtils.playSound(8, 0, 1);

            }

        } else if (keyStates[19] > 0) {

            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.stopSound();

                GameUtils.playSound(14, 0, 1);

            }

            nextScreen = 64;

            currentPage = -1;

            hasBonus = false;

        }

        if (nextScreen != -1) {
            setScreen(nextScreen);

            return;

        }

        if (needsRedraw || forceRedraw) {
            drawMenuBackground(false);

            // The option id picks the optionTextIds row whose field 0 is the name drawn at the
            // top.
            int optionId = LevelData.slots[(slotCursor << 1)];

            sprites[32].drawFrame(graphics, 0, 49 + slotCursor * 35, 132, 0);

            fonts[0].drawString(graphics, GameUtils.getText(optionTextIds[optionId][0]), 64, 20, 3);

            fonts[0].setPalette(1);

            // The second int of the pair is the description text, wrapped to 108 pixels.
            drawTextBlock(wrapText(GameUtils.getText(LevelData.slots[(slotCursor << 1) + 1]), 0, 108), 0, 64, 30, 17);

            fonts[0].setPalette(2);

            drawMoney(64, 150);

            needsRedraw = false;
        }

        // Icons sit at x = 49 + i * 35 on row 132, with a blink below any entry that hasOpenSlot
        // reports.
        for (int i = 0; i < (LevelData.slots.length >> 1); i++) {

            if (slotCursor == i) {

                sprites[32].drawFrame(graphics, 0, 49 + i * 35, 132, 0);
            } else {

                sprites[32].drawFrame(graphics, 1, 49 + i * 35, 132, 0);

            }

            sprites[34].drawFrame(graphics, optionTextIds[LevelData.slots[(i << 1)]][1], 49 + i * 35, 132, 0);

            if (hasOpenSlot(i)) {

                drawBlink(49 + i * 35, 142);
            }

        }

        // startX 24 places the arrows at 24 and 104, around the icon row.
        drawNavArrows(24, 132);

    }

    /*
     * A Canvas-based game screen whose state is all held in static fields. The shown code runs two
     * screens: a three-entry selection page (updateChallengeList) and a result page with a small phase machine
     * (updateResultScreen). Progress is kept as bit sets in int fields. revealedMask, markedMask, blockedMask
     * and solvedMask are indexed by row * colCount + column. answeredMask and confirmedMask are indexed by
     * page * 3 + slot, and availableMask and openSlots by a plain index. Each handler runs one-time
     * setup when firstEntry is set and then reads keyStates. If nextScreen is no longer -1 it calls
     * setScreen and returns before drawing; otherwise it repaints only while needsRedraw or
     * forceRedraw is set.
     */
   /**
    * Handles the selection page, where focusIndex picks one of three entries on currentPage,
    * clamped to 0..2.
    */
   private static void updateChallengeList() {
      needsRedraw = true;
      if ( firstEntry ) {
         titleText = GameUtils.getText( 58 );
         introDismissed = 0;
         setSoftKeys( 2, 0, false );
         nextScreen = -1;
         needsRedraw = true;
      }
      // Moving the focus redraws even at the clamp limit, and the sound plays only while
      // GameUtils.isSoundPlaying(0) is false.
      if ( keyStates[ 5 ] > 0 || keyStates[ 13 ] > 0 ) {
         --focusIndex;
         if ( focusIndex < 0 ) {
            focusIndex = 0;
         }
         needsRedraw = true;
         if ( !GameUtils.isSoundPlaying( 0 ) ) {
            GameUtils.playSound( 11, 0, 1 );
         }
      }
      else if ( keyStates[ 7 ] > 0 || keyStates[ 14 ] > 0 ) {
         ++focusIndex;
         if ( focusIndex > 2 ) {
            focusIndex = 2;
         }
         needsRedraw = true;
         if ( !GameUtils.isSoundPlaying( 0 ) ) {
            GameUtils.playSound( 11, 0, 1 );
         }
      }
      else if ( keyStates[ 18 ] > 0 || keyStates[ 15 ] > 0 || keyStates[ 6 ] > 0 ) {
         // Each row of LevelData.cells[page] holds three ints per entry: the item index at focus *
         // 3 and the value copied to trackId at focus * 3 + 2; for focus 1 these are positions 3
         // and 5.
         trackId = LevelData.cells[ currentPage ][ focusIndex * 3 + 2 ];
         // For example, page 1 with focus 2 gives n = 5, so confirming sets bit 5 of confirmedMask.
         final int entryBit = currentPage * 3 + focusIndex;
         if ( isSlotUnused( entryBit ) ) {
            confirmedMask |= 1 << entryBit;
         }
         hasProgress = true;
         // saveGame runs after the used bit and hasProgress are set, so it sees the updated mask.
         saveGame();
         // Only answered entries lead on to screen 68; confirming an unanswered one just plays a
         // sound and returns, leaving needsRedraw true so the next call repaints.
         if ( !isUnanswered( currentPage, focusIndex ) ) {
            nextScreen = 68;
         if ( !GameUtils.isSoundPlaying( 0 ) ) {
               GameUtils.stopSound();
               GameUtils.playSound( 8, 0, 1 );
            }
         }
         else {
            if ( !GameUtils.isSoundPlaying( 0 ) ) {
               GameUtils.stopSound();
               GameUtils.playSound( 15, 0, 1 );
            }
            return;
         }
      }
      else if ( keyStates[ 19 ] > 0 ) {
         if ( !GameUtils.isSoundPlaying( 0 ) ) {
            GameUtils.stopSound();
            GameUtils.playSound( 14, 0, 1 );
         }
         focusIndex = 0;
         nextScreen = 61;
      }
      // Any screen switch returns before drawing, so the old page is not painted over the new one.
      if ( nextScreen != -1 ) {
         setScreen( nextScreen );
         return;
      }
      final int focusedItem = LevelData.cells[ currentPage ][ focusIndex * 3 ];
      // Half the item frame's width and height, used to centre the sprite on x 64 and to place the
      // markers below it.
      final int itemHalfW = sprites[ 37 ].getFrameWidth( itemInfo[ focusedItem ][ 1 ] ) >> 1;
      final int itemHalfH = sprites[ 37 ].getFrameHeight( itemInfo[ focusedItem ][ 1 ] ) >> 1;
      if ( needsRedraw || forceRedraw ) {
         drawMenuBackground( false );
         drawGradient( graphics, 0, 15, 128, 60, 16711680, 0, 3 );
         graphics.setColor( 16777215 );
         drawLine( 0, 15, 128, 15 );
         drawLine( 0, 75, 128, 75 );
         fonts[ 0 ].setPalette( 1 );
         switch ( currentPage ) {
            case 0: {
               for ( int i = 0; i < 3; ++i ) {
                  // limitTable holds three values per entry and nine per page at page * 9 + focus
                  // * 3 + i, e.g. page 0, focus 2, i 1 reads index 7; a value equal to the entry's
                  // accumulator is drawn in style 2.
                  if ( limitTable[ currentPage * 3 * 3 + focusIndex * 3 + i ] == bestRecords[ currentPage * 3 + focusIndex ] ) {
                     fonts[ 0 ].setPalette( 2 );
                  }
                  else {
                     fonts[ 0 ].setPalette( 1 );
                  }
                  // Page 0 shows its values as times formatted into textBuffer, page 1 shows them
                  // as plain integers, and other pages show no values.
                  formatTime( limitTable[ currentPage * 3 * 3 + focusIndex * 3 + i ], true, true, false );
                  fonts[ 0 ].drawString( graphics, i + 1 + ".", 10, 40 + i * 10, 6 );
                  fonts[ 0 ].drawString( graphics, textBuffer.toString(), 25, 40 + i * 10, 6 );
               }
               formatTime( bestRecords[ currentPage * 3 + focusIndex ], true, true, false );
               fonts[ 0 ].setPalette( 2 );
               // An accumulator of zero or less is shown as "-".
               if ( bestRecords[ currentPage * 3 + focusIndex ] > 0 ) {
                  fonts[ 0 ].drawString( graphics, "" + textBuffer.toString(), 95, 50, 3 );
               }
               else {
                  fonts[ 0 ].drawString( graphics, "-", 95, 50, 3 );
               }
               fonts[ 0 ].setPalette( 1 );
               break;
            }
            case 1: {
               for ( int i = 0; i < 3; ++i ) {
                  final int topValue;
                  if ( ( topValue = limitTable[ currentPage * 3 * 3 + focusIndex * 3 + i ] ) == bestRecords[ currentPage * 3 + focusIndex ] ) {
                     fonts[ 0 ].setPalette( 2 );
                  }
                  else {
                     fonts[ 0 ].setPalette( 1 );
                  }
                  fonts[ 0 ].drawString( graphics, i + 1 + ".", 25, 40 + i * 10, 6 );
                  fonts[ 0 ].drawString( graphics, "" + topValue, 40, 40 + i * 10, 6 );
               }
               fonts[ 0 ].setPalette( 2 );
               if ( bestRecords[ currentPage * 3 + focusIndex ] > 0 ) {
                  fonts[ 0 ].drawString( graphics, "" + bestRecords[ currentPage * 3 + focusIndex ], 95, 50, 3 );
               }
               else {
                  fonts[ 0 ].drawString( graphics, "-", 95, 50, 3 );
               }
               fonts[ 0 ].setPalette( 1 );
               break;
            }
         }
         fonts[ 0 ].drawString( graphics, GameUtils.getText( 70 ), 95, 40, 3 );
         sprites[ 37 ].drawFrame( graphics, itemInfo[ focusedItem ][ 1 ], 64 - itemHalfW, 80, 0 );
         fonts[ 0 ].setPalette( 2 );
         fonts[ 0 ].drawString( graphics, GameUtils.getText( itemInfo[ focusedItem ][ 0 ] ), 64, 25, 17 );
         // For a locked entry after the first, text 69 is shown with the previous entry's item
         // name (cells[page][(focus - 1) * 3]) substituted in, and the screen mode is switched to
         // (2, -1) instead of (2, 0).
         if ( isUnanswered( currentPage, focusIndex ) && focusIndex > 0 ) {
            final int prevItem = LevelData.cells[ currentPage ][ ( focusIndex - 1 ) * 3 ];
            sprites[ 27 ].drawFrame( graphics, 18, 64, itemHalfH + 80, 0 );
            graphics.setColor( 5135715 );
            graphics.fillRect( 0, 105, 128, 42 );
            final String lockedText = wrapText( substituteArgs( GameUtils.getText( 69 ), GameUtils.getText( itemInfo[ prevItem ][ 0 ] ) ), 0, 108 );
            fonts[ 0 ].setPalette( 1 );
            drawTextBlock( lockedText, 0, 64, 126, 3 );
            setSoftKeys( 2, -1, false );
         }
         else {
            setSoftKeys( 2, 0, false );
         }
         drawMoney( 64, 150 );
         needsRedraw = false;
      }
      // Runs on every call outside the redraw block, so an entry that is answered but not yet
      // confirmed gets its sprite repainted and the blink marker animated.
      if ( isSlotUnused( currentPage * 3 + focusIndex ) && !isUnanswered( currentPage, focusIndex ) ) {
         sprites[ 37 ].drawFrame( graphics, itemInfo[ focusedItem ][ 1 ], 64 - itemHalfW, 80, 0 );
         drawBlink( 88, itemHalfH + 80 );
      }
      // Arrows are drawn only where the focus can still move, and the alternate frame (18 or 20)
      // shows while that direction's key is held.
      if ( focusIndex > 0 ) {
         if ( keyStates[ 5 ] > 0 || keyStates[ 13 ] > 0 ) {
            sprites[ 28 ].drawFrame( graphics, 18, 19, 90, 0 );
         }
         else {
            sprites[ 28 ].drawFrame( graphics, 17, 19, 90, 0 );
         }
      }
      if ( focusIndex < 2 ) {
         if ( keyStates[ 7 ] > 0 || keyStates[ 14 ] > 0 ) {
            sprites[ 28 ].drawFrame( graphics, 20, 109, 90, 0 );
         }
         else {
            sprites[ 28 ].drawFrame( graphics, 19, 109, 90, 0 );
         }
      }
   }
   /**
    * Centres cash near x 64 at y 150, assuming 7 pixels per character; "120" gives n3 = 10,
    * so the text starts at 54 + width and the icon at 54 - width / 2.
    */
   private static void drawMoney( final int moneyX, final int moneyY ) {
      formatNumber( cash, -1 );
      final int halfText = textBuffer.toString().length() * 7 / 2;
      final int width = sprites[ 33 ].getFrameWidth( 17 );
      fonts[ 0 ].drawString( graphics, "\\2" + textBuffer.toString(), 64 - halfText + width, 150, 20 );
      sprites[ 33 ].drawFrame( graphics, 17, 64 - halfText - width / 2, 150, 0 );
   }
   private static boolean isRevealed( final int n ) {
      if ( ( revealedMask & 1 << n ) != 0x0 ) {
         return true;
      }
      return false;
   }
   /**
    * The first reveal of row n sets its bit and marks columns 0 and 1, while the last column is
    * marked on every call unless skipLast is set, even for a row that is already revealed.
    */
   private static void revealSlot( final int n, final boolean skipLast ) {
      if ( !isRevealed( n ) ) {
         revealedMask |= 1 << n;
         markCell( n, 0 );
         markCell( n, 1 );
      }
      if ( !skipLast ) {
         markCell( n, colCount - 1 );
      }
   }
   private static boolean isOpen( final int cellRow, final int cellCol ) {
      // The shift distance n * colCount + cellCol is taken modulo 32 by Java, so rowCount * colCount
      // must stay within 32 bits for these masks to stay distinct.
      if ( ( blockedMask & 1 << cellRow * colCount + cellCol ) == 0x0 ) {
         return true;
      }
      return false;
   }
   private static boolean isSolved( final int cellRow, final int cellCol ) {
      if ( ( solvedMask & 1 << cellRow * colCount + cellCol ) != 0x0 ) {
         return true;
      }
      return false;
   }
   private static boolean isMarked( final int cellRow, final int cellCol ) {
      if ( ( markedMask & 1 << cellRow * colCount + cellCol ) != 0x0 ) {
         return true;
      }
      return false;
   }
   private static void markCell( final int cellRow, final int cellCol ) {
      if ( !isMarked( cellRow, cellCol ) ) {
         markedMask |= 1 << cellRow * colCount + cellCol;
      }
   }
   private static void solveCell( final int cellRow, final int cellCol ) {
      if ( !isSolved( cellRow, cellCol ) ) {
         solvedMask |= 1 << cellRow * colCount + cellCol;
      }
   }
   /**
    * True only when every cell bit from 0 to rowCount * colCount - 1 is set in solvedMask; with zero
    * cells it returns true.
    */
   private static boolean allSolved() {
      for ( int i = 0; i < levelCount * colCount; ++i ) {
         if ( ( solvedMask & 1 << i ) == 0x0 ) {
            return false;
         }
      }
      return true;
   }
   private static void markAnswered( final int answerPage, final int answerSlot ) {
      if ( isUnanswered( answerPage, answerSlot ) ) {
         answeredMask |= 1 << answerPage * 3 + answerSlot;
      }
   }
   private static boolean isUnanswered( final int answerPage, final int answerSlot ) {
      if ( ( answeredMask & 1 << answerPage * 3 + answerSlot ) == 0x0 ) {
         return true;
      }
      return false;
   }
   /**
    * Sets slotAvailable when index n is set in either openSlots or availableMask; the result is
    * always true.
    */
   private static boolean updateAvailability( final int n ) {
      slotAvailable = ( ( openSlots & 1 << n ) != 0x0 || isAvailable( n ) );
      return true;
   }
   private static boolean isAvailable( final int n ) {
      if ( ( availableMask & 1 << n ) != 0x0 ) {
         return true;
      }
      return false;
   }
   private static int pickAvailableIndex() {
      int randomInt;
      // Draws GameUtils.randomInt(0, 9) repeatedly until the index is available, so if no bit in that
      // range of availableMask is set the loop does not end.
      for ( randomInt = GameUtils.randomInt( 0, 9 ); !isAvailable( randomInt ); randomInt = GameUtils.randomInt( 0, 9 ) ) {}
      return randomInt;
   }
   private static int pickRandomChoice( final int n ) {
      // The value is used as an index into carColors[n], drawn between 0 and that table's
      // length.
      return GameUtils.randomInt( 0, carColors[ n ].length );
   }
   /**
    * True when any of page n's three slots is answered but not yet confirmed, i.e. its
    * answeredMask bit is set and its confirmedMask bit is clear.
    */
   private static boolean hasOpenSlot( final int n ) {
      for ( int i = n * 3; i < ( n + 1 ) * 3; ++i ) {
         if ( isSlotUnused( i ) && ( answeredMask & 1 << i ) != 0x0 ) {
            return true;
         }
      }
      return false;
   }
   private static boolean isSlotUnused( final int n ) {
      if ( ( confirmedMask & 1 << n ) == 0x0 ) {
         return true;
      }
      return false;
   }
   /**
    * Shows the outcome of an answer as a sequence of phases, each advanced by a confirm key.
    */
   private static void updateResultScreen() {
      if ( firstEntry ) {
         setSoftKeys( -1, 1, false );
         needsRedraw = true;
         // The starting phase is 1 after a right answer, 3 when the answer was neither wrong nor
         // has a fill pending, and 0 otherwise.
         if ( nextCategoryOpened ) {
            menuPhase = 1;
         }
         else if ( !finalCellOpened && !nextEntryOpened ) {
            menuPhase = 3;
         }
         else {
            menuPhase = 0;
         }
         nextScreen = -1;
      }
      handleKeys( false, 7 );
      if ( keyStates[ 18 ] > 0 || keyStates[ 15 ] > 0 || keyStates[ 6 ] > 0 ) {
         switch ( menuPhase ) {
            case 0: {
               if ( hasBonus ) {
                  nextScreen = 62;
               }
               else {
                  nextScreen = 66;
               }
               break;
            }
            case 1: {
               // In phase 1, with hasRetry set the page moves on to phase 2 and repaints; without
               // it the page leaves for screen 66.
               if ( hasRetry ) {
                  menuPhase = 2;
               }
               else {
                  nextScreen = 66;
               }
               needsRedraw = true;
               break;
            }
            case 2: {
               // Phase 2 has no break, so after setting phase 3 it falls into case 3 and leaves on
               // the same confirm, going to 62 with a bonus or 66 without.
               menuPhase = 3;
            }
            case 3: {
               if ( hasBonus ) {
                  nextScreen = 62;
                  break;
               }
               nextScreen = 66;
               break;
            }
         }
      }
      if ( nextScreen != -1 ) {
         // A right answer on page -1 moves on to the next category and resets categoryColumn before the
         // switch.
         if ( currentPage == -1 && nextCategoryOpened ) {
            categoryColumn = 0;
            ++categoryIndex;
         }
         setScreen( nextScreen );
         // The flags are cleared after the switch so the next entry to this screen chooses its
         // phase afresh.
         resetResultState();
         return;
      }
      // The non-short-circuit | gives the same result here because both operands are plain
      // booleans.
      if ( needsRedraw | forceRedraw ) {
         GameUtils.fillGradient( graphics, 0, 0, 128, 90, 16127253, 65793 );
         graphics.setColor( 0 );
         graphics.fillRect( 0, 90, 128, 70 );
         fonts[ 0 ].setPalette( 2 );
         fonts[ 0 ].drawString( graphics, GameUtils.getText( 77 ), 64, 40, 1 );
         fonts[ 0 ].setPalette( 1 );
         switch ( menuPhase ) {
            case 0: {
               if ( hasBonus ) {
                  // Phase 0 names the focused entry's item when hasBonus is set; otherwise it uses
                  // the last column of the current category's choices, row categoryIndex *
                  // colCount + colCount - 1, e.g. row 11 for category 2 with four columns, whose
                  // [0] is an item and whose [1] is an option.
                  final int bonusItem = LevelData.cells[ currentPage ][ focusIndex * 3 ];
                  currentMessage = wrapText( GameUtils.getText( itemInfo[ bonusItem ][ 0 ] ), 0, 123 );
               }
               else {
                  final int lastItem = LevelData.choices[ categoryIndex * colCount + colCount - 1 ][ 0 ];
                  final int lastType = LevelData.choices[ categoryIndex * colCount + colCount - 1 ][ 1 ];
                  currentMessage = wrapText( "" + GameUtils.getText( itemInfo[ lastItem ][ 0 ] ) + " : " + GameUtils.getText( optionTextIds[ lastType ][ 0 ] ), 0, 123 );
               }
               fonts[ 0 ].drawString( graphics, wrapText( GameUtils.getText( 66 ), 0, 123 ), 64, 80, 17 );
               fonts[ 0 ].drawString( graphics, currentMessage, 64, 94, 17 );
               break;
            }
            case 1: {
               // The message text id is offset from 451 by nextLevel.
               currentMessage = GameUtils.getText( 451 + nextLevel );
               fonts[ 0 ].drawString( graphics, wrapText( GameUtils.getText( 67 ), 0, 123 ), 64, 80, 17 );
               fonts[ 0 ].drawString( graphics, currentMessage, 64, 95, 17 );
               break;
            }
            case 2: {
               fonts[ 0 ].drawString( graphics, GameUtils.getText( 68 ), 64, 80, 17 );
               // Phase 2 lists one line per entry of the current category, 14 pixels apart
               // starting at y 94, reading every fifth slot of carRecords (entry * 5).
               for ( int i = 0; i < LevelData.categories[ categoryIndex ].length; ++i ) {
                  final int recordIndex = LevelData.categories[ categoryIndex ][ i ];
                  currentMessage = wrapText( GameUtils.getText( mapLevels[ recordIndex * 5 ] ), 0, 123 );
                  fonts[ 0 ].drawString( graphics, currentMessage, 64, 80 + 14 * ( i + 1 ), 17 );
               }
               break;
            }
         }
          needsRedraw = false;
      }
   }
   /**
    * Clears the per-answer outcome flags and message that updateResultScreen reads on its next
    * first entry.
    */
   private static void resetResultState() {
      currentMessage = null;
      finalCellOpened = false;
      nextCategoryOpened = false;
      hasRetry = false;
      nextEntryOpened = false;
   }

    /*
     * A set of per-frame menu screens for a MIDP Canvas, all sharing static fields: a yes/no
     * confirmation dialog, the new-game menu, the exit dialog, a two-entry choice menu, hint and
     * notice screens, and the trophy popup and trophy list. Each update method is called once per
     * frame for the active screen. It does its first-frame setup when firstEntry is set, redraws when
     * forceRedraw, needsRedraw or redrawBackground is set, and reads keyStates, where a positive entry means
     * the key is down. Keys 18, 15 and 6 act as select, 19 as back, 3 and 11 as up, and 9 and 12 as
     * down. A screen leaves by storing a target in nextScreen or pendingScreen and calling setScreen;
     * -1 means stay on the current screen.
     */

    /**
     * Read a localized string and expand the escape characters '$'.
     *
     * @param key string id
     * @return the string, or null if there is none
     */
    private static String local(int key) {
        // When escapeNext is false, the string is returned as stored. Otherwise each '$' pair is
        // replaced: "$$" gives '$', "$0" to "$9" give textArgs[0..9], and a letter gives
        // textArgs[10..35], ignoring case. For example, with textArgs[1] = "2", "Lap $1" becomes
        // "Lap 2".
        String s = GameUtils.getText(key);
        if (s == null) return null;
        if (!escapeNext) return s;
        String ext = s;
        StringBuffer sb = new StringBuffer();
        int i, len = ext.length();

        for (i = 0; i < len; i++) {
            if ('$' == ext.charAt(i)) {
                // A '$' that is the last character ends the scan, so it is dropped.
                if (i >= (len - 1)) break;
                char c = ext.charAt(i + 1);
                if (c == '$') {
                    sb.append('$');
                } else if (c >= '0' && c <= '9') {
                    sb.append(textArgs[(c - '0')]);
                } else if (c >= 'A' && c <= 'Z') {
                    sb.append(textArgs[(c - 'A') + 10]);
                } else if (c >= 'a' && c <= 'z') {
                    sb.append(textArgs[(c - 'a') + 10]);
                }
                // Skips the character after '$'; a character outside the known classes is dropped
                // together with its '$'.
                i++;
            } else {
                sb.append(ext.charAt(i));
            }
        }
        s = sb.toString();
        // Expansion applies to a single call only, so callers must set textArgs and escapeNext
        // again before each lookup that needs it.
        escapeNext = false;
        return s;
    }


    /**
     * Draw an animated arrow cursor.
     */
    private static void drawCursor(boolean b, int x, int y, boolean b1) {
        int i = 0;
        // The frame alternates every four frames, 2/3 or 6/7 when b is set; the arrow is always
        // drawn at y 73.
        i = frameCounter % 8 < 4 ? 2 : 3;
        if (b)
            i = frameCounter % 8 < 4 ? 6 : 7;
        sprites[28].drawFrame(graphics, i, x, 73, 0);
    }

    /**
     * Set up the confirmation dialog.
     *
     * @param textId  id of the question text
     * @param cancel  screen to switch to when the question is declined
     * @param confirm screen to switch to when the question is accepted
     */
    private static void setPending(int textId, int cancel, int confirm) {
        confirmScreen = confirm;
        cancelScreen = cancel;
        // Fetched through GameUtils.getText rather than local, so '$' arguments are not expanded
        // in the question text.
        confirmText = GameUtils.getText(textId);
    }

    /**
     * Update and draw the confirmation dialog prepared by setPending.
     */
    private static void updateConfirmDialog() {
        // On entry, or when wasHidden asks for it, the lower entry becomes the default choice
        // and any earlier target is cleared.
        if (firstEntry || wasHidden) {
            needsRedraw = true;
            setSoftKeys(-1, 0, false);
            choiceIndex = 1;
            nextScreen = -1;
            wasHidden = false;
        }
        int i = 0;
        i = currentSlot();
        if (needsRedraw | forceRedraw) {
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            sprites[32].drawFrame(graphics, 6, 64, 80, 0);
            fonts[0].setPalette(1);
            updateAvailability(i);
            // isItemReached is always queried right after updateAvailability for the same slot.
            // When the slot is not reached and the dialog is not for screen 65, only text 470 and
            // a single entry are shown, and the choice cannot be toggled or accepted.
            if (!isItemReached(i) && cancelScreen != 65) {
                drawTextBlock(wrapText(GameUtils.getText(470), 0, 118), 0, 64, 55, 3);
                sprites[28].drawFrame(graphics, 25, 64, 105, 0);
                drawTextAt(GameUtils.getText(1), 0, 64, 105, 3);
            } else {
                drawTextBlock(wrapText(confirmText, 0, 113), 0, 64, 55, 3);
                sprites[28].drawFrame(graphics, 25, 64, choiceIndex == 0 ? 85 : 105, 0);
                drawTextAt(GameUtils.getText(4), 0, 64, 85, 3);
                drawTextAt(GameUtils.getText(3), 0, 64, 105, 3);
            }
            needsRedraw = false;
        }
        // None of the four arrow keys is held, so re-arm the latch for the next press.
        if (keyStates[11] <= 0 && keyStates[3] <= 0 && keyStates[12] <= 0 && keyStates[9] <= 0) {
            keyReleased = true;
        } else {
            updateAvailability(i);
            if (isItemReached(i) || cancelScreen == 65) {
                // toggle once per key press
                if (keyReleased)
                    choiceIndex = 1 - choiceIndex;
                keyReleased = false;
                needsRedraw = true;
            }
        }
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            if (choiceIndex == 1) {
                updateAvailability(i);
                if (isItemReached(i) || cancelScreen == 65) {
                    if (!GameUtils.isSoundPlaying(0)) GameUtils.playSound(8, 0, 1);
                    nextScreen = confirmScreen;
                    setScreen(nextScreen);
                    // Resets the question to text 479 while keeping both targets, so the dialog
                    // can be reopened with the same destinations.
                    setPending(479, cancelScreen, confirmScreen);
                    resetKeyPresses();
                    return;
                }
            }
            // Reached either with the upper entry selected or with an unreachable slot; both paths
            // go to cancelScreen.
            if (!GameUtils.isSoundPlaying(0)) GameUtils.playSound(14, 0, 1);
            nextScreen = cancelScreen;
            setScreen(nextScreen);
            setPending(479, cancelScreen, confirmScreen);
            resetKeyPresses();
        } else {
            if (nextScreen != -1) {
                setScreen(nextScreen);
                return;
            } else {
                return;
            }
        }
    }
    
    /**
     * New-game menu. Option 4 returns to screen 75. Option 3 resets the whole career state, saves,
     * unlocks the first platform and then shows info text 463 until select is pressed, after which
     * it also goes to screen 75.
     */
    private static void updateNewGameMenu() {
        if (firstEntry) {
            needsRedraw = true;
            setSoftKeys(-1, 0, false);
            setSubmenuItems(confirmOptions);
            nextScreen = -1;
        }

        // The info panel replaces the menu for as many frames as it takes the player to press
        // select.
        if (showInfo) {
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            drawMenuBackground(false);
            sprites[32].drawFrame(graphics, 2, 64, 80, 0);
            fonts[0].setPalette(1);
            drawTextBlock(wrapText(GameUtils.getText(463), 0, 113), 0, 64, 80, 3);
            setSoftKeys(-1, 0, false);
            if (keyStates[18] > 0 || keyStates[15] > 0 ||
                keyStates[6] > 0)
            {
                showInfo = false;
                nextScreen = 75;
                redrawBackground = true;
            }
            return;
        }

        if (forceRedraw) rowCursor = 0;
        
        scrollSubmenu(frameTime, true);

        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            // The low 28 bits of a menuRows entry hold the option id; the top four bits are
            // masked off.
            if ((menuRows[rowCursor] & 0x0fffffff) == 4) {
                if (!GameUtils.isSoundPlaying(0)) GameUtils.playSound(14, 0, 1);
                nextScreen = 75;
            } else if ((menuRows[rowCursor] & 0x0fffffff) == 3) {
                if (!GameUtils.isSoundPlaying(0)) GameUtils.playSound(8, 0, 1);
                
                /// Start game
                
                cash = 0;
                elapsedTicks = 0;
                metricUnits = true;
                hasProgress = false;
                menuCursors[8] = 0;
                cash = 50000; // initial money
                
                mapX = 0;
                revealedMask = 0;
                markedMask = 0;
                blockedMask = 0;
                solvedMask = 0;
                wonCategoryMask = 0;
                
                revealSlot(0, true);
                earnedRewards = 0;
                autoCredits = false;

                // The first nine base values are stored as 20.12 fixed point (5 becomes 5 << 12 =
                // 20480); the other nine are copied unchanged.
                for (int i = 0; i < 18; i++) {
                    if (i < 9)
                        limitTable[i] = LevelData.baseValues[i] << 12;
                    else
                        limitTable[i] = LevelData.baseValues[i];
                }

                bestRecords = new int[6];
                for (int i = 0; i < 6; i++) {
                    bestRecords[i] = 0;
                }

                answeredMask = 0;
                for (int i = 0; i < 2; i++) {
                    markAnswered(i, 0);
                }
                confirmedMask = 0;
                cellDoneMask = 0;
                introStage = 0;
                savedCar = 0;
                savedCarColor = 0;

                openSlots = 1;
                availableMask = 1;
                promptedCarMask = 1;

                for (int i = 0; i < colorChoices.length; i++)
                    colorChoices[i] = 0;

                gems = 10;
                boostCharges = 0;
                
                for (int i = 0; i < tabItems.length; i++)
                    for (int k = 0; k < tabItems[i].length; k++)
                        gridStates[i][k] = 0;
                
                saveGame();
                
                /// Unlock first level in trip
                
                extraIds = new int[9];
                // Sets the unlock bit of platformIds[1] in unlockedLevels.
                unlockFirstLevel();
                
                if (0 < carRecords.length) {
                    updateAvailability(carRecords[1]);
                    raceCar = carRecords[1];
                    scrollSpeed = 0;
                    savedCarColor = 0;
                }

                // nextScreen is still -1 here, so the menu stays and the next frame shows the
                // info panel.
                showInfo = true;
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }

        if (needsRedraw) {
            drawMenuBackground(false);
            drawPrompt(459);
            needsRedraw = false;
        }

        // Redrawn every frame, outside the forceRedraw block.
        drawDirArrows(64, 102, 141);
    }
    
    /**
     * Text 459 is wrapped to 123 px and centred at y 67. Any other id is wrapped to 118 px, drawn
     * in palette 4 with anchor 17 (top, horizontal centre) at y 55. The submenu then goes to y 75
     * + i * 13, which is 114 for 459 and 101 otherwise; id 26 instead puts it at 85 without
     * arrows.
     */
    private static void drawPrompt(int promptId) {
        String s;
        int i=0;

        if (promptId == 459) {
            s = wrapText(GameUtils.getText(promptId), 0, 123);
            drawTextBlock(s, 0, 64, 67, 3);
            i=3;
        } else {
            s = wrapText(GameUtils.getText(promptId), 0, 118);
            fonts[0].setPalette(4);
            fonts[0].drawString(graphics, s, 64, 55, 17);
            i=2;
        }
        fonts[0].setPalette(1);
        
        if (promptId != 26) {
            drawDirArrows(64, 102, 141);
            drawSubmenu(75 + i*13);
        } else {
            drawSubmenu(85);
        }
    }
    
    /**
     * Exit dialog built from text 27 and the shared yes/no options. Option 4 goes back to screen
     * 18; option 3 stops all sound and ends the MIDlet through destroyApp(true).
     */
    private static void updateExitDialog() {
        if (firstEntry) {
            needsRedraw = true;
            titleText = GameUtils.getText(27);
            setSoftKeys(-1, 1, false);
            setSubmenuItems(confirmOptions);
            nextScreen = -1;
        }

        scrollSubmenu(frameTime, true);

        if (keyStates[18] > 0 || keyStates[15] > 0 ||
            keyStates[6] > 0)
        {
            if ((menuRows[rowCursor] & 0x0fffffff) == 4) {
                // Any exception from starting the sound is swallowed, so the screen change still
                // happens.
                try {
                    GameUtils.playSound(14, 0, 1);
                } catch (Exception exception) {}
                
                nextScreen = 18;
            } else if ((menuRows[rowCursor] & 0x0fffffff) == 3) {
                GameUtils.stopSound();
                GameUtils.playSound(8, 0, 1);
                GloftFGT3.instance.destroyApp(true);
            }
        }
        if (nextScreen != -1) {
            setScreen(nextScreen);
            return;
        }
        
        if (needsRedraw | forceRedraw) {
            graphics.setColor(0);
            fillScreenClipped(0, 0, 128, 160);
            sprites[32].drawFrame(graphics, 6, 64, 80, 0);
            needsRedraw = false;
            drawPrompt(26);
        }
    }

    /**
     * Clear the per-level reward table.
     */
    private static void resetStats() {
        extraIds = new int[9];
    }

    /**
     * Unlocks the platform whose id is stored in platformIds[1].
     */
    private static void unlockFirstLevel() {
        unlockPlatforms(platformIds[1]);
    }

    /**
     * Set the availability of a level.
     *
     * @param id Id of the level to set available.
     */
    private static void unlockPlatforms(int id) {
        // Sets bit id; for example, id 3 ORs in 8. Ids above 31 wrap, because Java masks int shift
        // counts to five bits.
        unlockedLevels |= 0x00000001 << id;
    }

    /**
     * Return the availability of a level.
     *
     * @param id Id of the level to query.
     * @return boolean true if available, false otherwise.
     */
    private static boolean hasPlatform(int id) {
        // Tests the same bit that unlockPlatforms sets.
        return (((unlockedLevels & (0x00000001 << id)) != 0)? true : false);
    }

    /**
     * Update and draw the two-entry choice menu.
     */
    private static void updateChoiceMenu(int mode) {
        if (firstEntry) {
            setSoftKeys(-1, 1, false);
        }
        if (forceRedraw) {
            rowCursor = 0;
        }
        // Set on every frame, so the full-redraw branch below runs each time.
        redrawBackground = true;
        if (redrawBackground || justResumed) {
            if (firstEntry || screenChanged || justResumed) {
                // A new or changed menu starts with the cursor on the first entry.
                indices[0] = indices[1] = 0;
            }
            flags[0] = true;
        }
        if (redrawBackground) {
            setScreenClip(0, 0, 128, 160);
            fonts[0].setPalette(1);
            // Entries are laid out from y 61 in 17-pixel steps: 40 - 6 + 27 = 61, then 78.
            int y = 40;
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            y -= 6;
            fonts[0].setPalette(2);
            drawLabel(78, 0, 64, 32, 3);
            fonts[0].setPalette(1);
            y += 27;
            for (int i = 0; i < 2; i++) {
                drawChoiceItem(y, i);
                y += 17;
            }
            redrawBackground = false;
            flags[0] = false;
        } else if (flags[0]) {
            // redraw only the entries whose highlight changed
            graphics.setColor(0);
            Sprite.fillRect(graphics, 0, 54, 26, 52);
            if (flags[1]) {
                Sprite.fillRect(graphics, 34, 74 + indices[0] * 17, 94, 12);
            }
            drawChoiceItem(80 + indices[0] * 17, indices[0]);
            if (indices[0] != indices[1]) {
                drawChoiceItem(80 + indices[1] * 17, indices[1]);
            }
            flags[0] = false;
        }
        // Stores the drawn entry so the next frame can tell whether the highlight moved.
        indices[1] = indices[0];
        // Navigates menuItems.length entries with keys 11 and 12. Entry 0 opens screen 41. Entry 1
        // opens screen 66 during a game with a shown level, otherwise screen 18.
        if (moveCursorVertical(0, choiceLabels.length, 11, 12, true)) {
            switch (indices[0]) {
                case 0:
                    setScreen(41);
                    break;
                case 1:
                    if (isCareer && bonusCount >= 0) {
                        setScreen(66);
                    } else {
                        setScreen(18);
                    }
                    GameUtils.playSound(0, 0, 1);
                    break;
                default:
                    break;
            }
            clearKeyState();
        }
    }

    private static void drawChoiceItem(int y, int index) {
        // A pending refresh moves a cursor resting on entry 0 to entry 1 once; the flag is shared
        // with updateConfirmDialog and cleared here on the first item drawn.
        if (indices[0] == 0 && wasHidden) {
            indices[0] = 1;
        }
        wasHidden = false;
        if (indices[0] == index) {
            sprites[28].drawFrame(graphics, 25, 64, y, 0);
        }
        fonts[0].setPalette(1);
        drawLabel(choiceLabels[index], 0, 64, y, 3);
    }

    private static void updateHintScreen() {
        if (firstEntry) {
            isCareer = false;
            titleText = "";
            setSoftKeys(-1, 1, false);
            needsRedraw = true;
        }
        // Select leaves only when the tutorial is enabled, can be shown and has already been
        // offered; otherwise the hint stays up.
        if ((keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) && !hasBonus && Settings.isEnabled() && autoCredits) {
            setScreen(101);
        }
        if (needsRedraw | forceRedraw) {
            drawMenuBackground(true);
            String s = wrapText(GameUtils.getText(471), 0, 100);
            drawTextPanel();
            fonts[0].drawString(graphics, s, 64, 75, 3);
        }
    }

    private static void updateNoticeScreen() {
        if (firstEntry) {
            isCareer = false;
            titleText = "";
            setSoftKeys(-1, 1, false);
            needsRedraw = true;
        }
        // Any select press moves to screen 4.
        if (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) {
            setScreen(4);
        }
        if (needsRedraw | forceRedraw) {
            drawMenuBackground(true);
            String s = wrapText(GameUtils.getText(472), 0, 100);
            drawTextPanel();
            fonts[0].drawString(graphics, s, 64, 75, 3);
        }
    }

    private static void initSparkles() {
        for (int i = 0; i < 10; i++) {
            // Ten sparkles, each given a random value from GameUtils.randomInt(0, 2048) and another
            // from GameUtils.randomInt(0, 50).
            speedLines[i][0] = GameUtils.randomInt(0, 2048);
            speedLines[i][1] = GameUtils.randomInt(0, 50);
        }
    }

    /**
     * Convert a 20.12 fixed-point speed to km/h or mph.
     */
    private static int toDisplaySpeed(int value) {
        // Converts 20.12 fixed point: multiply by 3.6 or 2.237, then drop the 12 fraction bits.
        // For example, 10 << 12 = 40960 gives 40960 * 36 / 10 >> 12 = 36 metric, or 91627 >> 12 =
        // 22 otherwise.
        if (value == 0) {
            return 0;
        }
        int speed;
        if (metricUnits) {
            speed = value * 36 / 10 >> 12;
        } else {
            speed = value * 2237 / 1000 >> 12;
        }
        return speed;
    }

    /**
     * Show newly earned trophies, up to three at a time.
     */
    private static void updateTrophyPopup() {
        if (newRewards != 0) {
            int shown = 0;
            titleText = GameUtils.getText(42);
            drawMenuBackground(false);
            // The trophy icon sprite is loaded from pack "/5" only on demand; a load failure is
            // printed and the popup carries on.
            if (sprites[40] == null) {
                try {
                    GameUtils.openFile("/5");
                    ensureSprite(40, false);
                    GameUtils.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int i;
            // Scans from bit 8 downward and draws at most three set bits, in rows 30 pixels apart
            // from y 43.
            for (i = 8; i >= 0 && shown < 3; i--) {
                if (isBitSet(newRewards, i)) {
                    sprites[40].drawFrame(graphics, findRewardLimit(i), 22, 43 + shown * 30, 0);
                    drawTextBlock(wrapText(GameUtils.getText(findRewardValue(i)), 0, 53), 0, 49, 43 + shown * 30, 2);
                    shown++;
                }
            }
            setSoftKeys(-1, 1, false);
            if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
                // Select clears every bit from the index where the scan stopped up through bit 8.
                // When fewer than three bits were set, the scan ends at -1, so all bits are
                // cleared.
                for (; i < 9; i++) {
                    newRewards &= ~(1 << i);
                }
            }
        }
        if (newRewards == 0) {
            // With nothing left to show, the icon sprite is released before leaving.
            sprites[40] = null;
            if (finalCellOpened || nextCategoryOpened || hasRetry || nextEntryOpened) {
                pendingScreen = 83;
            }
            // The first eligible tutorial offer overrides the unlock screen 83, because it is
            // assigned to pendingScreen afterwards.
            if (!hasBonus && Settings.isEnabled() && !autoCredits && !bonusAwarded2) {
                autoCredits = true;
                bonusAwarded2 = true;
                dragging = true;
                pendingScreen = 7;
            }
            rewardsEarnedNow = 0;
            raceWon = false;
            setScreen(pendingScreen);
        }
    }

    private static boolean isBitSet(int value, int bit) {
        // Shifts the wanted bit down to position 0; for example, value 10 (binary 1010) with bit 1
        // gives true.
        if ((value >> bit & 1) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Update and draw the trophy list, three rows at a time.
     */
    private static void updateTrophyList() {
        // Scrolling list of nine trophies, three visible rows at a time. trophyScroll is the top
        // visible index and trophyCursor the highlighted one. Select toggles a description panel,
        // and back leaves for screen 64.
        if (firstEntry) {
            showInfo = false;
            setSoftKeys(2, 0, false);
            menuItemCount = 9;
            needsRedraw = true;
        }
        if (showInfo) {
            sprites[32].drawFrame(graphics, 2, 64, 80, 0);
            fonts[0].setPalette(1);
            int i = 0;
            int textId;
            // Searches rewardTable in 5-int strides for the entry whose first value equals the
            // cursor; textId stays -1 if no entry matches.
            while (true) {
                if (i >= rewardTable.length) {
                    textId = -1;
                    break;
                }
                if (rewardTable[i] == trophyCursor) {
                    textId = rewardTable[i + 2];
                    break;
                }
                i += 5;
            }
            drawTextBlock(wrapText(GameUtils.getText(textId), 0, 113), 0, 64, 80, 3);
            setSoftKeys(2, -1, false);
            if (keyStates[19] > 0) {
                setSoftKeys(2, 0, false);
                showInfo = false;
                redrawBackground = true;
            }
            return;
        }
        if (keyStates[3] > 0 || keyStates[11] > 0) {
            // Moving above the window scrolls it up one row. Wrapping from -1 jumps to trophy 8
            // with the window showing 6 to 8.
            if (--trophyCursor < trophyScroll) {
                trophyScroll--;
            }
            if (trophyCursor < 0) {
                trophyCursor = 8;
                trophyScroll = 6;
            }
            needsRedraw = true;
            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.playSound(11, 0, 1);
            }
        } else if (keyStates[9] > 0 || keyStates[12] > 0) {
            // Moving below row scroll + 2 scrolls the window down. For example, scroll 0 with
            // cursor 2 gives cursor 3 and scroll 1; stepping past 8 wraps to the top.
            if (++trophyCursor > trophyScroll + 3 - 1) {
                trophyScroll++;
            }
            if (trophyCursor == 9) {
                trophyCursor = 0;
                trophyScroll = 0;
            }
            needsRedraw = true;
            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.playSound(11, 0, 1);
            }
        } else if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            showInfo = !showInfo;
            redrawBackground = true;
        } else if (keyStates[19] > 0) {
            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.stopSound();
                GameUtils.playSound(14, 0, 1);
            }
            trophyCursor = 0;
            trophyScroll = 0;
            redrawBackground = true;
            setScreen(64);
            // Frees the icon sprite on leaving, so the next visit reloads it.
            sprites[40] = null;
            System.gc();
            return;
        }
        if (needsRedraw || forceRedraw || redrawBackground) {
            titleText = GameUtils.getText(42);
            drawMenuBackground(false);
            if (sprites[40] == null) {
                try {
                    GameUtils.openFile("/5");
                    ensureSprite(40, true);
                    GameUtils.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            sprites[36].drawFrame(graphics, 10, 64, 73, 0);
            int row = 0;
            // Only indices inside the three-row window are drawn; row is the on-screen slot from 0
            // to 2.
            for (int index = trophyScroll; index < 9; index++) {
                if (index < trophyScroll + 3) {
                    if (index == trophyCursor) {
                        sprites[36].drawFrame(graphics, 11, 64, 43 + row * 30, 0);
                        fonts[0].setPalette(2);
                    } else {
                        fonts[0].setPalette(1);
                    }
                    if (isBitSet(earnedRewards, index)) {
                        sprites[40].drawFrame(graphics, findRewardLimit(index), 22, 43 + row * 30, 0);
                    } else {
                        // locked trophy icon
                        sprites[40].drawFrame(graphics, 12, 22, 43 + row * 30, 0);
                    }
                    drawTextBlock(wrapText(GameUtils.getText(findRewardValue(index)), 0, 83), 0, 43, 43 + row * 30, 2);
                    row++;
                }
            }
            drawMoney(64, 150);
            needsRedraw = false;
        }
        // The up and down arrows switch to their pressed frames (14 and 16) while the matching
        // keys are held.
        if (keyStates[3] <= 0 && keyStates[11] <= 0) {
            sprites[28].drawFrame(graphics, 13, 64, 23, 0);
        } else {
            sprites[28].drawFrame(graphics, 14, 64, 23, 0);
        }
        if (keyStates[9] <= 0 && keyStates[12] <= 0) {
            sprites[28].drawFrame(graphics, 15, 64, 123, 0);
            return;
        }
        sprites[28].drawFrame(graphics, 16, 64, 123, 0);
    }

    /**
     * Returns t as an unchecked exception for updateState to throw: t itself when it is a
     * RuntimeException, otherwise a RuntimeException carrying t's text. An Error is thrown as it is.
     */
    private static RuntimeException rethrowUnchecked(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        return t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t.toString());
    }

    /**
     * Draws the message box (frame 4 of sheet 32, centred at 64, 80) behind the text that the
     * hint and notice screens centre at 64, 75, and selects font palette 1 for that text.
     */
    private static void drawTextPanel() {
        sprites[32].drawFrame(graphics, 4, 64, 80, 0);
        fonts[0].setPalette(1);
    }
}

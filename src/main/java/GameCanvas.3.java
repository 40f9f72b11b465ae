/*
 * Runs a 128x160 game screen on a MIDP Canvas. Each paint measures the frame time, runs
 * updateState against either an off-screen buffer or the display, copies the buffer to the display
 * and overlays soft-key hints, then advances the per-slot key counters. Key callbacks only write
 * tileBuffer; paint snapshots it into keyStates once per frame, so game logic sees one stable key
 * state for the whole frame. Screen changes go through setScreen, which remembers the previous
 * screen and raises a flag that paint turns into firstEntry for the next frame. The remaining
 * helpers pre-scale sprites, clip fills, wrap text and save progress as little-endian fields in a
 * record store.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] bitScratch = new int[16];

    private static int[] presetValues = {
        30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE
    };
    static Graphics graphics = null;
    private static Image backImage = null;
    private static Graphics backGraphics = null;
    private static long startTime;
    /**
     * Per-frame snapshot of tileBuffer taken in paint: positive values count frames a key has been
     * held, negative marks a release seen this frame.
     */
    static byte[] keyStates;
    /**
     * Live key slots written by the key callbacks: 0 idle, positive is a held frame count (paint
     * stops counting at 126), negative is released but not yet seen by a paint.
     */
    private static byte[] tileBuffer;
    private static byte[] levelData;
    static boolean paused = false;
    private static long elapsedBase;
    private static boolean running = false;
    private static int frameCounter = 0;
    private static int frameDelta = 0;
    /**
     * Time of the previous paint; elapsedTime below sums the clamped gaps between paints.
     */
    private static long frameStart = 0L;
    private static long elapsedTime = 0L;
    private static int currentScreen;
    /**
     * Screen that was current before the last setScreen call.
     */
    private static int cursorY;
    /**
     * Screen id queued by gotoScreen for applyPendingScreen.
     */
    private static int lastKey;
    private static int itemCount;
    private static byte inputMode;
    /**
     * inputChanged is set by setScreen and copied into firstEntry at the end of paint; forceRedraw
     * is likewise copied into dirtyOptions at the start of paint.
     */
    private static boolean needsRedraw2;
    private static boolean forceRedraw;
    private static boolean dirtyOptions;
    private static boolean firstEntry;
    private static boolean inputChanged;
    private static int menuIndex;
    private static byte[] saveBuffer;
    private static int[] animFrames3;
    private static boolean isActive;
    private static boolean[] flags;
    static byte[] controlValues;
    static boolean roundOver;
    static int[] statValues;
    private static boolean altMode;
    static boolean musicEnabled;
    static boolean advanceStage;
    static Sprite[] sprites;
    /**
     * Shared with Sprite.sharedBuffer; cacheScaledSprite reads rendered frame pixels from it.
     */
    private static int[] pixelBuffer;
    /**
     * Per cache id, pairs of scaled left/top offsets, one pair per scale step; tileImages holds
     * the matching images.
     */
    private static byte[][] enemyData;
    private static Image[][] tileImages;
    private static Sprite[] fonts;
    private static int brakeTimer;
    private static boolean braking;
    private static int stage;
    private static int index;
    static int activeCount;
    private static int baseSpriteId;
    private static int dataVersion;
    private static int cooldown;
    private static boolean cheatEnabled;
    private static int[] labelOffsets;
    private static int gameState;
    /**
     * -1 hides the left hint, -2 draws a triangle, 5 draws the hint frame further right with a
     * transform, any other value draws it at the left.
     */
    private static int leftButtonHint;
    private static int activeIndex;
    private static boolean isSlotBlocked;
    private static int menuTop;
    private static int leftHintFrame;
    static boolean cursorLocked;
    private static int ammoCount;
    private static int cellStep;
    private static int bonusTotal;
    private static int introStage;
    private static int coinCount;
    private static int[] extraIds;
    private static int lives;
    private static int[] counters;
    private static int[] limitTable;
    private static int[] accumulators;
    private static boolean bonusAwarded2;
    private static int gems;
    private static int bonusCounter2;
    private static boolean isDoubleSpeed;
    private static int[][] gridFlags;
    private static byte[][] gridStates;
    private static int mapX;
    private static int mapY;
    private static int cameraX2;
    private static int blockedMask;
    private static int playerX;
    private static int playerY;
    private static int answeredMask;
    private static int cellDoneMask;
    private static int comboCount4;
    private static int openSlots;
    private static int availableMask;
    private static int powerLevel2;
    private static boolean dirtyFlag;
    private static boolean cheatsEnabled;

    public final void paint(Graphics g) {
        // While not running or paused, nothing is timed or drawn and the key slots are left
        // untouched.
        if (!running || paused) {
            return;
        }
        // Latched here so a redraw request made during this frame's update applies to the next
        // frame.
        dirtyOptions = forceRedraw;
        forceRedraw = false;
        elapsedBase = System.currentTimeMillis();
        // Clamped to 0..1000 ms: a clock that steps back yields 0, and a 5000 ms suspension adds
        // only 1000 to elapsedTime.
        frameDelta = (int) (elapsedBase - frameStart);
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (frameDelta > 1000) {
            frameDelta = 1000;
        }
        frameStart = elapsedBase;
        elapsedTime += frameDelta;
        frameCounter++;
        try {
            // Screen 101 draws straight onto the display's Graphics; every other screen draws into
            // the back buffer when one exists.
            if (backGraphics != null && currentScreen != 101) {
                graphics = backGraphics;
            } else {
                graphics = g;
            }
            updateState();
            // The buffer is copied with anchor 20 (TOP|LEFT), except on screen 101 and on the
            // first frame after leaving it, when cursorY still holds 101 and inputChanged is set.
            if (backGraphics != null && backImage != null && currentScreen != 101 && !(cursorY == 101 && inputChanged)) {
                g.drawImage(backImage, 0, 0, 20);
            }
            Graphics screenGraphics = g;
            // Hints need both the font array and the hint sprite sheet in sprites[28].
            if (fonts != null && sprites[28] != null) {
                // Fills a red bar over the bottom 20 rows before the hints are drawn on it.
                if (isSlotBlocked) {
                    screenGraphics.setColor(0xA82830);
                    Sprite.fillRect(screenGraphics, 0, 146, 128, 20);
                }
                if (fonts[0] != null) {
                    fonts[0].setMode(1);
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
                    // value draws frame menuTop at x 111.
                    if (activeIndex != -1) {
                        if (activeIndex == -2) {
                            graphics.setColor(0xFFFFFF);
                            Sprite.fillTriangle(graphics, 119, 151, 127, 151, 124, 159);
                        } else {
                            sprites[28].drawFrame(screenGraphics, menuTop, 111, 160, 0);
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
            currentScreen = -1;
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
            keyStates[k] = tileBuffer[k];
            if (tileBuffer[k] != 0) {
                if (tileBuffer[k] < 0) {
                    tileBuffer[k] = 0;
                } else if (tileBuffer[k] < 126) {
                    tileBuffer[k]++;
                    if (k >= 18) {
                        tileBuffer[k] = (byte) (-tileBuffer[k]);
                    }
                }
            }
        }
        // On every screen except 0x6C all slots are wiped after the snapshot, so each press is
        // reported for one frame only and held counts never pass 1; only on 0x6C do they keep
        // growing.
        if (currentScreen != 0x6C) {
            resetKeyPresses();
        }
        // firstEntry is true throughout the next frame if setScreen ran since the previous paint
        // ended, including during this frame's update.
        firstEntry = inputChanged;
        inputChanged = false;
    }

    protected final void keyPressed(int keyCode) {
        byte slot = keyToSlot(keyCode);
        // A key already held is ignored, so device auto-repeat does not restart its count.
        if (tileBuffer[slot] > 0) {
            return;
        }
        // Any other held key is marked released, so at most one slot is positive; pressing '5'
        // while '2' is held leaves slot 3 negative and slot 6 at 1.
        for (int i = 0; i < 20; i++) {
            if (tileBuffer[i] > 0 && slot != i) {
                tileBuffer[i] = (byte) (-tileBuffer[i]);
            }
        }
        tileBuffer[slot] = 1;
    }

    protected final void keyRepeated(int keyCode) { }

    protected final void keyReleased(int keyCode) {
        // Releases are ignored on 0x11, 0x12, 0x38 and screens above 0x3C up to 0x69, except 0x54,
        // 0x65, and 0x44 or 0x5D while inputMode is 1; there a slot stays positive until paint
        // clears it or another press negates it.
        if ((currentScreen > 0x3C && currentScreen <= 0x69 && currentScreen != 0x54 && (currentScreen != 0x5D && currentScreen != 0x44 || inputMode != 1) && currentScreen != 0x65 || currentScreen == 0x12 || currentScreen == 0x38 || currentScreen == 0x11)) {
            return;
        }
        byte slot = keyToSlot(keyCode);
        // Only a held slot is negated; a release for a slot already released or cleared changes
        // nothing.
        if (tileBuffer[slot] > 0) {
            tileBuffer[slot] = (byte) (-tileBuffer[slot]);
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
            tileBuffer[i] = 0;
        }
    }

    private static void resetKeyPresses() {
        for (int i = 0; i < 20; i++) {
            tileBuffer[i] = 0;
        }
    }

    private static void setScreen(int screenId) {
        // The previous screen goes to cursorY for revertScreen; calling revertScreen twice
        // therefore alternates between the same two screens.
        cursorY = currentScreen;
        currentScreen = screenId;
        inputMode = 0;
        needsRedraw2 = true;
        inputChanged = true;
        // Screens 0xC and 0x2A restart index and stage at 0.
        if (currentScreen == 0xC || currentScreen == 0x2A) {
            index = 0;
            stage = 0;
        }
        if (0x2E == currentScreen) {
            gameState = 0;
            return;
        }
        // Screen 0x2D sets gameState 2 only while itemCount is not 0x6F and roundOver is false;
        // otherwise gameState keeps its value.
        if (0x2D == currentScreen && itemCount != 0x6F && !roundOver) {
            gameState = 2;
            return;
        }
        if (currentScreen == 0x65) {
            introStage = 1;
        }
    }

    static void gotoScreen(int screenId, int index2) {
        // Switches immediately; index2 is only remembered in lastKey until applyPendingScreen
        // switches to it.
        setScreen(screenId);
        lastKey = index2;
    }

    private static void applyPendingScreen() {
        setScreen(lastKey);
    }

    private static void revertScreen() {
        setScreen(cursorY);
    }

    private static void initGame() {
        ResourceCache.current = null;
        // This 4000-int buffer is the pixel source in cacheScaledSprite, so any frame cached there
        // must have width*height of at most 4000.
        Sprite.sharedBuffer = pixelBuffer = new int[4000];
        brakeTimer = 0;
        braking = false;
        cursorLocked = false;
        // roundOver starts true, so setScreen(0x2D) leaves gameState alone until it is cleared.
        roundOver = true;
        sprites = new Sprite[0x2C];
        fonts = new Sprite[2];
        controlValues = new byte[6];
        statValues = new int[0x16];
        animFrames3 = new int[10];
        flags = new boolean[10];
        isActive = true;
        menuIndex = -1;
        GameUtils.configure(0x16, 0x64);
        musicEnabled = false;
        advanceStage = false;
        dirtyFlag = false;
        counters = new int[6];
        answeredMask = 0;
        cellDoneMask = 0;
        for (int i = 0; i < 2; i = (short) (i + 1)) {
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
        accumulators = new int[6];
        for (int i = 0; i < 6; i++) {
            accumulators[i] = 0;
        }
        mapY = 0;
        cameraX2 = 0;
        blockedMask = 0;
        playerX = 0;
        playerY = 0;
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
        altMode = true;
        cooldown = 0;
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
        // When the base sprite is cached and dataVersion is positive, that sprite's same frame is
        // layered on top.
        if (spriteId == baseSpriteId && dataVersion > 0) {
            sprites[dataVersion].drawFrame(graphics, frame, - left, - top, 0);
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
        enemyData[id] = offsets;
        tileImages[id] = images;
        System.gc();
    }

    static int drawCachedSprite(int id, int scale, int x, int y, int transform) {
        Image[] images = tileImages[id];
        int count = images.length;
        // Requests above 1.0 use the largest image.
        if (scale > 4096) {
            scale = 4096;
        }
        // Picks the smallest step at least as large as the request: with 4 images, scale 1024
        // gives 4095 >> 12 = 0, 1025 gives 1, 4096 gives 3. Scale must be at least 1, since 0
        // gives index -1.
        int index = (scale * count - 1) >> 12;
        byte[] offsets = enemyData[id];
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

    static void drawGraphic(int x1, int y1, int x2, int y2, int x3, int y3) {
        Sprite.fillTriangle(graphics, x1, y1, x2, y2, x3, y3);
    }

    // Returns the position where the line starting at startIndex has to be broken.
    private static int wrapTextLine(String text, int fontId, int startIndex, int maxWidth) {
        // newStart scans forward, newEnd is the last space where a break is allowed, and newLine
        // is true inside a word, whose width is added only at its end. With words measuring 10,
        // spaces 3 and maxWidth 20, "ab cd" returns 2: the space after "ab" becomes newEnd, then
        // "cd" raises the width to 23.
        int newStart = startIndex;
        int newEnd = startIndex;
        int length = text.length();
        boolean newLine = true;
        int width = 0;
        int wordStart = startIndex;
        while (width < maxWidth) {
            // At the end of the text or a newline the last word is measured; if it overflows and
            // an earlier break exists, that space is returned, otherwise the end or newline
            // position.
            if (newStart == length || text.charAt(newStart) == '\n') {
                if (newLine) {
                    fonts[fontId].measureRange(text, wordStart, newStart);
                    width += Sprite.lastWidth;
                }
                if (width >= maxWidth && newEnd != startIndex) {
                    return newEnd;
                }
                return newStart;
            }
            if (newLine) {
                // A word ending at a space is measured; if the line now overflows, the break goes
                // before this word, or at this space when the line has no earlier break.
                if (text.charAt(newStart) == ' ') {
                    fonts[fontId].measureRange(text, wordStart, newStart);
                    width += Sprite.lastWidth;
                    if (width >= maxWidth) {
                        if (newEnd == startIndex) {
                            newEnd = newStart;
                        }
                        break;
                    }
                    newEnd = newStart;
                    newLine = false;
                } else {
                    newStart++;
                }
            } else if (text.charAt(newStart) == ' ') {
                // Each space adds fonts[fontId].metrics[3]; if spaces push the width to maxWidth,
                // the loop ends and the last break found is returned.
                width += fonts[fontId].metrics[3];
                newStart++;
            } else {
                wordStart = newStart;
                newLine = true;
            }
        }
        return newEnd;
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
        fonts[fontId].drawString(graphics, GameUtils.getText(textId), x, y, 3, false);
    }

    private static void drawIcon(int textId, int fontId, int x, int y, int textType, boolean centered) {
        fonts[0].drawString(graphics, GameUtils.getText(textId), 64, y, 3, false);
    }

    private static void drawTextAt(String text, int fontId, int x, int y, int alignment) {
        fonts[fontId].drawString(graphics, text, x, y, alignment, false);
    }

    private static int measureUtfText(byte[] bytes, int fontId, int x, int y, int align) {
        try {
            return fonts[0].drawWrapped(graphics, new String(bytes, "UTF-8"), 64, 55, 3);
        } catch (Exception exception) {
            return 0;
        }
    }

    private static int measureText(String text, int fontId, int i, int maxWidth, int align) {
        return fonts[fontId].drawWrapped(graphics, text, i, maxWidth, align);
    }

    private static void saveGame() {
        try {
            // Fixed 1024-byte record with each field at a fixed offset, ints little-endian through
            // writeInt and flags as single bytes, so loading code must use the same offsets.
            byte[] bytes = new byte[1024];
            for (int i = 0; i < 1024; i++) {
                bytes[i] = (byte) 0;
            }
            bytes[0] = (byte) (altMode ? 1 : 0);
            bytes[1] = (byte) (dirtyFlag ? 1 : 0);
            for (int i = 0; i < 18; i++) {
                // limitTable fills offsets 48..119 and accumulators 132..155, four bytes per
                // entry.
                writeInt(bytes, 48 + (i << 2), limitTable[i]);
            }
            for (int i = 0; i < 6; i++) {
                writeInt(bytes, 132 + (i << 2), accumulators[i]);
            }
            writeInt(bytes, 120, answeredMask);
            writeInt(bytes, 124, comboCount4);
            writeInt(bytes, 128, cellDoneMask);
            writeInt(bytes, 44, lives);
            writeInt(bytes, 40, bonusTotal);
            writeInt(bytes, 165, coinCount);
            // These entries are cut to one byte each, so only their low 8 bits survive.
            for (int i = 0; i < 9; i++) {
                bytes[156 + i] = (byte) labelOffsets[i];
            }
            for (int i = 0; i < 9; i++) {
                bytes[169 + i] = (byte) extraIds[i];
            }
            writeInt(bytes, 2, mapX);
            writeInt(bytes, 6, mapY);
            writeInt(bytes, 10, cameraX2);
            writeInt(bytes, 14, blockedMask);
            writeInt(bytes, 18, playerX);
            writeInt(bytes, 22, playerY);
            // ammoCount takes the low nibble and cellStep the high one, e.g. 3 and 2 store 0x23;
            // ammoCount must stay within 0..15 to keep cellStep's bits intact.
            bytes[26] = (byte) (ammoCount | cellStep << 4);
            writeInt(bytes, 27, openSlots);
            writeInt(bytes, 31, availableMask);
            writeInt(bytes, 35, powerLevel2);
            bytes[39] = (byte) (cheatsEnabled ? 1 : 0);
            bytes[187] = (byte) (bonusAwarded2 ? 1 : 0);
            bytes[177] = (byte) bonusCounter2;
            bytes[178] = (byte) (isDoubleSpeed ? 1 : 0);
            writeInt(bytes, 179, gems);
            int offset = 0;
            // Grid cells are stored one byte each from offset 183, row by row.
            for (int row = 0; row < gridFlags.length; row++) {
                for (int col = 0; col < gridFlags[row].length; col++) {
                    bytes[183 + offset] = gridStates[row][col];
                    offset++;
                }
            }
            RecordStore store = null;
            store = RecordStore.openRecordStore("FGT3", true);
            // Only one record is kept: once present it is overwritten as record 1, otherwise it is
            // added as the first record.
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bytes, 0, bytes.length);
            } else {
                store.addRecord(bytes, 0, bytes.length);
            }
            store.closeRecordStore();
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
}

/*
 * Runs a game's selection screen on a MIDP canvas, with all game state in static fields that every
 * method shares. loadGame sets defaults, then copies progress out of record 1 of the "FGT3" record
 * store at fixed byte offsets, and writes a first record through saveGame when none exists.
 * update(mode) handles one frame: on first entry it builds a row index over answerTextIds, then
 * handles either the confirm prompt or menu keys, may switch screens, and redraws when asked.
 * formatNumber and appendPadded build digit text in the shared textBuffer, which drawing code
 * reads right after. graphics, textBuffer and the tables must be set before any of these methods
 * run.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Every field is static, so all instances and static helpers read and write one shared copy of the
 * state.
 */
public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared Graphics target for every drawing helper below; the helpers use it without a null
     * check, so it must be assigned before drawing.
     */
    static Graphics graphics = null;
    /**
     * Per-key states read by update: a value above zero at index 15 or 6 confirms, at 18 picks
     * directly, and at 19 closes the prompt or leaves the screen.
     */
    static byte[] keyStates;
    private static Image backImage = null;
    private static int frameDelta = 0;
    /**
     * 0 while browsing the menu, 1 while the confirm prompt for an unowned slot is shown.
     */
    private static byte inputMode;
    private static boolean needsRedraw2;
    private static boolean forceRedraw;
    private static boolean dirtyOptions;
    private static boolean firstEntry;
    private static byte[] saveBuffer;
    private static int[] animFrames3;
    /**
     * Index 0 is written by update when the prompt's highlight is reset or forced.
     */
    private static boolean[] flags;
    private static int[][][] carTable;
    private static boolean altMode;
    static boolean musicEnabled;
    static int comboCount3;
    private static long animationTimer;
    static Sprite[] sprites;
    private static byte[][] enemyData;
    private static byte[] monitorData;
    private static byte[] levelData;
    static int crashTimer;
    private static Sprite[] fonts;
    static int activeCount;
    static int mapY2;
    static int bitCount;
    static int cursorY4;
    static int trackLength;
    private static int[] rowOffsets;
    static int[] anchorY;
    static int[] itemIds;
    private static int[] bulletY;
    static int[] bulletAngle;
    private static short[] paletteA;
    private static boolean hasPendingAction;
    private static int[] colorChoices;
    private static int fontSize2;
    private static boolean finalStage;
    /**
     * -1 means stay on this screen; update sets a screen id and switches to it at the end of input
     * handling.
     */
    private static int nextScreen;
    private static boolean needsRedraw;
    private static String titleText;
    /**
     * Start offsets of the five-int rows in answerTextIds. Within a row, +0 is the title text id,
     * +1 the slot id and +2 the sprite index.
     */
    private static int[] levelIndexTable;
    private static int pendingAction;
    /**
     * 0 on entry; the next update advances it to 1, and keys are only handled while it is 1.
     */
    private static int pageMode;
    private static int previousPageMode;
    private static int bonusCount3;
    private static int ammoCount;
    private static int cellStep;
    private static int[] hitBoxes;
    private static int slotWaitM;
    private static int bonusTotal;
    private static int maxLevels;
    private static int[] answerTextIds;
    /**
     * Per-cursor offset added to menuCursor to pick the neighbouring row whose sprite is drawn
     * behind the current one.
     */
    private static final int[] branchOffsets;
    private static int[] slotExtras;
    private static String[] slotTags;
    /**
     * Eight ints per cursor position, addressed from menuCursor << 3, holding the numbers shown in
     * the info panels.
     */
    static int[] slotRanges;
    private static int[] gearLimits;
    private static Sprite hoverSprite;
    private static int menuCursor;
    private static int[][] choiceTables;
    private static int lastEvent;
    private static boolean confirmPending;
    private static StringBuffer textBuffer;
    private static int lapIndex;
    private static int menuY;
    private static int coinCount;
    private static int[] extraIds;
    private static int lives;
    private static int[] limitTable;
    private static int[] accumulators;
    private static boolean bonusAwarded2;
    private static int enterIndex;
    private static int gems;
    private static int storeMenuSelection;
    private static boolean isDoubleSpeed;
    /**
     * Supplies only the grid dimensions used when gridStates is restored.
     */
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
    private static boolean hasVisited6;
    private static int[] dotPositions = {12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    private static int[] menuIconIds = {78, 1, 4, 2, 3, 5, 6};
    /**
     * Its length, 2, is the number of choices in the confirm prompt.
     */
    private static int[] pairIndices = {3, 4};
    /**
     * Index 5 is passed to setSelection on entry, and index 14 is set to 1 there.
     */
    private static int[] bitScratch = new int[16];
    private static boolean paused2 = false;

    // Sets defaults, then restores saved progress from the record store.
    private static void loadGame() {
        bonusTotal = 50000;
        gems = 10;
        maxLevels = 7;
        colorChoices = new int[9];
        openSlots = 1;
        availableMask = 1;
        powerLevel2 = 1;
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
                // lives is reset before the first save so the new record stores 0 for it.
                lives = 0;
                saveGame();
            } else {
                altMode = data[0] == 1;
                dirtyFlag = data[1] == 1;
                // Eighteen ints fill bytes 48 to 119; for example i = 17 reads bytes 116 to 119.
                // The ints at 120, 124 and 128 and six accumulators from 132 follow.
                for (int i = 0; i < 18; i++) {
                    limitTable[i] = readInt(data, 48 + (i << 2));
                }
                for (int i = 0; i < 6; i++) {
                    accumulators[i] = readInt(data, 132 + (i << 2));
                }
                answeredMask = readInt(data, 120);
                comboCount4 = readInt(data, 124);
                cellDoneMask = readInt(data, 128);
                lives = readInt(data, 44);
                bonusTotal = readInt(data, 40);
                for (int i = 0; i < 9; i++) {
                    // Colour choices are stored one byte each from offset 156, and Java
                    // sign-extends them when widening to int.
                    colorChoices[i] = data[i + 156];
                }
                // extraIds is only refreshed when the saved coinCount is positive; otherwise the
                // array keeps its current contents.
                if ((coinCount = readInt(data, 165)) > 0) {
                    for (int i = 0; i < 9; i++) {
                        extraIds[i] = data[i + 169];
                    }
                }
                mapX = readInt(data, 2);
                mapY = readInt(data, 6);
                cameraX2 = readInt(data, 10);
                blockedMask = readInt(data, 14);
                playerX = readInt(data, 18);
                playerY = readInt(data, 22);
                // Byte 26 packs two values: the low nibble becomes ammoCount (0 to 15) and the
                // arithmetic high shift gives cellStep. For example 0x35 gives ammoCount 5 and
                // cellStep 3, while a byte of 0xF5 gives cellStep -1.
                ammoCount = data[26] & 0xf;
                cellStep = data[26] >> 4;
                openSlots = readInt(data, 27);
                availableMask = readInt(data, 31);
                powerLevel2 = readInt(data, 35);
                cheatsEnabled = data[39] == 1;
                bonusAwarded2 = data[187] == 1;
                storeMenuSelection = data[177];
                isDoubleSpeed = data[178] == 1;
                gems = readInt(data, 179);
                // Cells are read row by row, so cell (0,0) is byte 183 and each following cell
                // takes the next byte.
                int offset = 0;
                for (int row = 0; row < gridFlags.length; row++) {
                    for (int col = 0; col < gridFlags[row].length; col++) {
                        gridStates[row][col] = data[offset + 183];
                        offset++;
                    }
                }
            }
            // Only reached when the store was read or created without an exception.
            hasPendingAction = true;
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
        applySettings();
    }

    /**
     * Returns the slot id (row offset +1) under menuCursor, or 0 before update has built
     * levelIndexTable.
     */
    private static int currentSlot() {
        if (levelIndexTable == null) {
            return 0;
        }
        int rowBase = levelIndexTable[menuCursor];
        return answerTextIds[rowBase + 1];
    }

    /**
     * mode 0 and mode 1 differ in key handling: in mode 1 an owned slot can be picked with key 18
     * and confirm plays a different sound. Back in mode 0 saves and goes to screen 64. Any mode
     * other than 0 lets confirm on an owned slot load it and head to screen 41.
     */
    private static void update(int mode) {
        int questionId;
        // A pending reset puts the prompt highlight back on choice 1.
        if (paused2) {
            animFrames3[0] = 1;
            paused2 = false;
        }
        if (firstEntry) {
            // Read before setSelection below, which receives it together with the row count.
            int earlyExit = bitScratch[5];
            pendingAction = -1;
            int listIndex = 0;
            // One entry per five-int row; for example 20 ints give 4 rows at offsets 0, 5, 10 and
            // 15.
            levelIndexTable = new int[answerTextIds.length / 5];
            // The "/5" pack stays open only while missing sprites are loaded by ensureLayer, and
            // is closed right after the loop.
            GameUtils.openPack("/5");
            for (int i = 0; i < answerTextIds.length; i += 5) {
                levelIndexTable[listIndex++] = i;
                int imageId = answerTextIds[i + 2];
                if (sprites[imageId] == null) {
                    ensureLayer(imageId, false);
                }
            }
            GameUtils.closePack();
            setSelection(earlyExit, listIndex);
            setPageMode(0);
            // menuCursor set here is replaced further down by lastEvent or ammoCount.
            if (enterIndex != -1) {
                updateAvailability(enterIndex);
                menuCursor = enterIndex;
            } else {
                menuCursor = 0;
            }
            titleText = GameUtils.getText(71);
            setScreenMode(2, -1, false);
            bitScratch[14] = 1;
            // lastEvent holds the slot remembered when leaving for screen 106; it is used once,
            // then reset to -1.
            if (lastEvent != -1) {
                menuCursor = lastEvent;
                lastEvent = -1;
            } else {
                menuCursor = ammoCount;
            }
            // ammoCount indexes the nine-entry colorChoices, so it must be in 0 to 8 here.
            cellStep = colorChoices[ammoCount];
            colorChoices[ammoCount] = cellStep;
            // The page count is kept in menuY and later wraps lapIndex.
            menuY = getPageCount(menuCursor);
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
            paused2 = false;
            needsRedraw = true;
        }
        int selectedIndex = levelIndexTable[menuCursor];
        int selectedId = answerTextIds[selectedIndex + 1];
        // availableMask has one bit per slot id; for example slot 3 is owned when bit 0x8 is set.
        if ((availableMask & 1 << selectedId) != 0) {
            setScreenMode(2, -1, false);
        } else {
            updateAvailability(selectedId);
            if (bonusTotal <= hitBoxes[selectedId << 1]) {
                setScreenMode(2, -1, false);
            } else if (bonusTotal >= hitBoxes[selectedId << 1]) {
                setScreenMode(2, -1, false);
            } else {
                setScreenMode(2, 0, false);
            }
        }
        if (mode == 1 && isAvailable(selectedId)) {
            setScreenMode(2, 0, false);
        }
        // Prompt phase: keys move between the two prompt choices instead of the menu.
        if (inputMode == 1) {
            int selectedId2;
            if (isItemReached(selectedId2 = currentSlot())) {
                // Returns true once a choice is confirmed; the cursor ranges over the
                // pairIndices.length choices.
                if (moveCursorVertical(0, pairIndices.length, 11, 12, true)) {
                    switch (animFrames3[0]) {
                        // Choice 1 buys the slot: it sets the owned bit, charges getItemThreshold
                        // from bonusTotal and marks progress dirty. If updateFlags reports a
                        // change, it jumps to a screen chosen by mode.
                        case 1: {
                            updateAvailability(currentSlot());
                            dirtyFlag = true;
                            availableMask |= 1 << currentSlot();
                            bonusTotal -= getItemThreshold(selectedId2);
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
                    inputMode = 0;
                    needsRedraw = true;
                }
            } else {
                // When the slot does not pass isItemReached, only key 19 closes the prompt.
                setScreenMode(2, -1, false);
                if (keyStates[19] > 0) {
                    inputMode = 0;
                    needsRedraw = true;
                }
            }
        } else {
            handleKeys(false, 0);
            int elapsed = frameDelta;
            boolean allowInput = true;
            // Until pageMode reaches 1, the timer counts down by frameDelta and input is skipped.
            // So the entry frame only advances pageMode from 0 to 1.
            if (pageMode != 1) {
                previousPageMode -= elapsed;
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
            // When the selection animation reports a step, lapIndex wraps once it passes menuY -
            // 1. For example, with menuY 3 a lapIndex of 3 becomes 0, and progress is then saved.
            if (updateSelectionAnimation()) {
                if (lapIndex > menuY - 1) {
                    lapIndex = 0;
                }
                dirtyFlag = true;
                saveGame();
                needsRedraw = true;
            }
            if (keyStates[15] > 0 || keyStates[6] > 0) {
                updateAvailability(currentSlot());
                // Unless muted, any playing sound is cut first. Sound 8 marks an owned slot in
                // mode 1 and sound 15 every other case.
                if (!GameUtils.isMuted(0)) {
                    GameUtils.stopSound();
                    if (mode == 1 && isAvailable(currentSlot())) {
                        GameUtils.playSound(8, 0, 1);
                    } else {
                        GameUtils.playSound(15, 0, 1);
                    }
                }
                int selectedId2 = currentSlot();
                // An unowned slot opens the prompt on choice 1 and records the slot's bit in
                // powerLevel2. It saves and returns, so the prompt is first drawn on the next
                // frame.
                if (inputMode == 0 && !isAvailable(selectedId2)) {
                    inputMode = 1;
                    animFrames3[0] = 1;
                    needsRedraw = true;
                    if ((powerLevel2 & 1 << currentSlot()) == 0) {
                        powerLevel2 |= 1 << currentSlot();
                    }
                    saveGame();
                    return;
                } else {
                    // For an owned slot, the slot's saved colour choice is loaded into cellStep
                    // and lapIndex before moving to screen 41.
                    if (mode != 0) {
                        ammoCount = selectedId2;
                        cellStep = colorChoices[ammoCount];
                        bonusCount3 = selectedId2;
                        lapIndex = colorChoices[bonusCount3];
                        dirtyFlag = true;
                        nextScreen = 41;
                    }
                }
            } else if (keyStates[18] > 0) {
                questionId = currentSlot();
                if (mode == 1 && isAvailable(questionId)) {
                    GameUtils.stopSound();
                    ammoCount = questionId;
                    cellStep = colorChoices[ammoCount];
                    bonusCount3 = questionId;
                    lapIndex = colorChoices[bonusCount3];
                    nextScreen = 41;
                }
            } else if (keyStates[19] > 0) {
                if (!GameUtils.isMuted(0)) {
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
            if (inputMode == 1) {
                setScreenMode(2, -1, false);
                drawRect(0, 0, 128, 160);
                fonts[0].setPalette(1);
                graphics.setColor(0);
                fillRect(0, 0, 128, 160);
                if (isItemReached(questionId = currentSlot())) {
                    updateAvailability(questionId);
                    if (dirtyOptions) {
                        animFrames3[0] = 1;
                    }
                    setScreenMode(-1, 0, false);
                    sprites[32].drawFrame(graphics, 6, 64, 80, 0);
                    drawTextAt(wrapText(GameUtils.getMessage(468), 0, 160), 0, 64, 55, 3);
                    sprites[28].drawFrame(graphics, 25, 64, 85 + animFrames3[0] * 20, 0);
                    fonts[0].setPalette(1);
                    if (forceRedraw) {
                        animFrames3[0] = 1;
                    }
                    for (int i = 0; i < 2; ++i) {
                        drawIcon(i == 0 ? 4 : 3, 0, 64, 85 + i * 20, 3, false);
                    }
                } else {
                    // The slot cannot be reached, so it is remembered in lastEvent for the cursor
                    // on return, and the screen switches to 106.
                    setScreenMode(2, 0, false);
                    lastEvent = currentSlot();
                    setScreen(106);
                    updateAvailability(questionId);
                    confirmPending = false;
                }
                updateAvailability(questionId);
                // The pending targets 68 and 93 match the gotoScreen targets the buy step uses for
                // each mode.
                if (mode == 1) {
                    setPending(475, 68, 69);
                } else {
                    setPending(475, 93, 69);
                }
                // Returns so the menu is not drawn over the prompt.
                needsRedraw2 = false;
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
            int rowBase = levelIndexTable[menuCursor];
            int nextTitleCurrentId2 = answerTextIds[rowBase + 1];
            int textCacheSlot = answerTextIds[rowBase + 2];
            int titleTextId = answerTextIds[rowBase];
            // The neighbour row's sprite is drawn first so the current sprite covers it. Both use
            // the current slot's colour choice as palette.
            int nextRowBase = levelIndexTable[menuCursor + branchOffsets[menuCursor]];
            int nextBackgroundTextId = answerTextIds[nextRowBase + 2];
            hoverSprite = sprites[nextBackgroundTextId];
            if (hoverSprite != null) {
                hoverSprite.setPalette(colorChoices[nextTitleCurrentId2]);
            }
            sprites[textCacheSlot].setPalette(colorChoices[nextTitleCurrentId2]);
            if (hoverSprite != null) {
                hoverSprite.drawFrame(graphics, 0, 64, 80, 1);
            }
            sprites[textCacheSlot].drawFrame(graphics, 0, 64, 80, 1);
            // Before hasVisited6 is set, only the hint text is shown at the bottom instead of
            // swatches.
            if (!hasVisited6) {
                graphics.setColor(0);
                fillRect(0, 135, 128, 12);
                graphics.setColor(0xFFFFFF);
                drawLine(0, 136, 128, 136);
                sprites[27].drawFrame(graphics, 18, 64, 73, 0);
                String message = wrapText(GameUtils.getText(467), 0, 128);
                fonts[0].setPalette(4);
                measureText(message, 0, 64, 146, 33);
            } else {
                // Colour swatches stack from y 55, one 4-pixel row per palette, and only show for
                // owned slots.
                int nextItemOffset = 55;
                int menuViewOffset = sprites[textCacheSlot].paletteCount;
                if ((availableMask & 1 << nextTitleCurrentId2) != 0) {
                    for (int i = 0; i < menuViewOffset; ++i) {
                        int nextItemFlags = choiceTables[nextTitleCurrentId2][i];
                        graphics.setColor(nextItemFlags);
                        // The selected swatch is wider (16 rather than 12) and outlined in the
                        // next palette's colour, wrapping by paletteCount. For example, with 3
                        // palettes and choice 2 selected, the outline uses entry 0.
                        if (colorChoices[nextTitleCurrentId2] != i) {
                            fillRect(108, nextItemOffset, 12, 4);
                        } else {
                            fillRect(106, nextItemOffset, 16, 4);
                        }
                        if (colorChoices[nextTitleCurrentId2] == i) {
                            int nextItemFlags2 = choiceTables[nextTitleCurrentId2][(i + 1) % sprites[textCacheSlot].paletteCount];
                            graphics.setColor(nextItemFlags2);
                            fillBox(106, nextItemOffset, 15, 3);
                        }
                        nextItemOffset += 4;
                    }
                }
                graphics.setColor(0);
                fillRect(0, 135, 128, 12);
                graphics.setColor(0xFFFFFF);
                drawLine(0, 136, 128, 136);
                if ((availableMask & 1 << nextTitleCurrentId2) == 0) {
                    String message = wrapText(GameUtils.getText(467), 0, 98);
                    fonts[0].setPalette(1);
                    measureText(message, 0, 64, 146, 33);
                }
                // The arrows span from one frame height above the first swatch to one frame height
                // below the last.
                if ((availableMask & 1 << nextTitleCurrentId2) != 0) {
                    drawDirArrows(114, 55 - sprites[28].getFrameHeight(13), nextItemOffset + sprites[28].getFrameHeight(13));
                }
            }
            int nextTitleCurrentId2_2 = nextTitleCurrentId2;
            if (19 == 442) {
                int drawY = 150;
                int drawX = 64;
                formatNumber(gems, -1);
                int drawX2 = drawX - textBuffer.toString().length() * 7 / 2;
                int gemSpriteWidth = sprites[33].getFrameWidth(12);
                fonts[0].drawString(graphics, new StringBuffer().append("\\2").append(textBuffer.toString()).toString(), drawX2 + gemSpriteWidth, 150, 20);
                sprites[33].drawFrame(graphics, 12, drawX2 - gemSpriteWidth / 2, 150, 0);
            } else {
                drawTitle(64, 150);
            }
            // Colour 1 is used when the slot passes isItemReached and colour 4 otherwise;
            // fontSize2 remembers which one.
            int requiredBonus = getItemThreshold(nextTitleCurrentId2);
            int nextNextTitleX = nextTitleCurrentId2;
            int nextTitleCurrentId = 19;
            if (isItemReached(nextTitleCurrentId2)) {
                fonts[0].setPalette(1);
                fontSize2 = 1;
            } else {
                fonts[0].setPalette(4);
                fontSize2 = 4;
            }
            // The price is shown only for unowned slots.
            if ((availableMask & 1 << nextTitleCurrentId2) == 0) {
                updateAvailability(nextTitleCurrentId2);
                formatNumber(requiredBonus, -1);
                int nextRequiredBonus = requiredBonus;
                int nextNextTitleY = nextTitleCurrentId;
                int requirementY = 91;
                int drawX2 = 64;
                // Text is centred on x 64 assuming 7 pixels per character; for example
                // formatNumber(1500) gives four characters and x = 64 - 14 = 50.
                int requirementX = drawX2 - textBuffer.toString().length() * 7 / 2;
                int gemSpriteWidth = sprites[33].getFrameWidth(17);
                if (fontSize2 == 1) {
                    fonts[0].setPalette(1);
                } else {
                    fonts[0].setPalette(4);
                }
                fonts[0].drawString(graphics, textBuffer.toString(), requirementX + gemSpriteWidth, 91, 20);
                if (nextNextTitleY == 442) {
                    sprites[33].drawFrame(graphics, 12, requirementX - gemSpriteWidth / 2, 91, 0);
                } else {
                    sprites[33].drawFrame(graphics, 17, requirementX - gemSpriteWidth / 2, 91, 0);
                }
            }
            // Eight stats per cursor position; for example cursor 2 reads slotRanges[16] onward.
            int stageBase = menuCursor << 3;
            graphics.setColor(0);
            fillRect(0, 101, 128, 23);
            graphics.setColor(0xFFFFFF);
            drawLine(0, 101, 128, 101);
            drawLine(0, 124, 128, 124);
            fonts[0].drawString(graphics, new StringBuffer().append("\\2").append(GameUtils.getText(titleTextId)).toString(), 64, 103, 17);
            fonts[0].drawString(graphics, new StringBuffer().append("\\1").append(slotRanges[stageBase]).toString(), 64, 114, 17);
            graphics.setColor(0);
            fillRect(2, 15, 53, 33);
            int badgeNameY = 16;
            // Three bars, each with the stat scaled to a 50-pixel frame; for example a value of 30
            // against a limit of 60 fills 25 pixels. gearLimits entries must be non-zero.
            for (int i = 0; i < 3; ++i) {
                int value = slotRanges[stageBase + slotExtras[i]];
                int limit = gearLimits[i];
                int badgeLabelY = value * 50 / limit;
                graphics.setColor(0xFF0000);
                fillRect(3, badgeNameY, badgeLabelY, 10);
                fonts[0].drawString(graphics, slotTags[i], 5, badgeNameY + 5, 2);
                graphics.setColor(0xFFFFFF);
                fillBox(3, badgeNameY, 50, 10);
                badgeNameY += 10;
            }
            graphics.setColor(0);
            fillRect(75, 15, 54, 33);
            fonts[0].drawString(graphics, new StringBuffer().append(" \\2").append(GameUtils.getText(55)).append(slotRanges[stageBase + 3]).toString(), 101, 23, 3);
            // altMode shows the +2 stat raw with text 54; otherwise it shows the stat times 6214 /
            // 10000 with text 22, so 200 is shown as 124 after integer division.
            String powerString = altMode ? new StringBuffer().append(" \\2").append(slotRanges[stageBase + 2]).append("\\1 ").append(GameUtils.getText(54)).toString() : new StringBuffer().append(" \\2").append(slotRanges[stageBase + 2] * 6214 / 10000).append("\\1 ").append(GameUtils.getText(22)).toString();
            fonts[0].drawString(graphics, powerString, 101, 33, 3);
            String speedLabel = altMode ? GameUtils.getText(50) : GameUtils.getText(51);
            // The +4 stat is shown in tenths; for example 123 prints as 12.3.
            String speedString = new StringBuffer().append(speedLabel).append(" \\2").append(slotRanges[stageBase + 4] / 10).append(".").append(slotRanges[stageBase + 4] % 10).append(" \\1").append(GameUtils.getText(56)).toString();
            fonts[0].drawString(graphics, speedString, 101, 43, 3);
            graphics.setColor(0);
            fillRect(0, 125, 128, 11);
            String ammoString = new StringBuffer().append("\\1").append(GameUtils.getText(47)).append(" ").append(slotRanges[stageBase + 1]).append(" ").append(GameUtils.getText(53)).toString();
            fonts[0].drawString(graphics, ammoString, 64, 130, 3);
            // updateState runs only once input is enabled, that is, when pageMode is 1.
            if (pageMode == 1) {
                updateState(17, 106);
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
        int tempExtraTextId = extraTextId;
        String tempTextContent = textContent;
        textBuffer.delete(0, textBuffer.length());
        textBuffer.append(tempTextContent);
        extraTextId = tempExtraTextId;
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

    private static void drawRect(int x, int y, int width, int height) {
        Sprite.drawRect(graphics, x, y, width, height);
    }

    private static void drawLine(int x1, int y1, int x2, int y2) {
        Sprite.drawLine(graphics, x1, y1, x2, y2);
    }

}

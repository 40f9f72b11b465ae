/*
 * Per-frame update and draw routines for three picker menus and a map node row on a 128-pixel-wide
 * canvas. Each update method runs its setup block while firstEntry is true. It then reads
 * keyStates for the step-back, step-forward, confirm and back keys and either changes screen
 * through setScreen or redraws when needsRedraw or forceRedraw is set. Cursors, cell bit masks and
 * the chosen category live in static fields that the menus share, so one menu's choice shapes the
 * next. For example, categoryIndex picked in the category menu selects which row of MapData.cells
 * the detail menu walks.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    private static int[] menuIconIds = new int[] { 78, 1, 4, 2, 3, 5, 6 };

    private static int[] frameSizes = new int[] { 7, 8 };

    private static int[] pairIndices = new int[] { 3, 4 };

    /**
     * Map menu cursor, restored from lastSelected on entry and wrapped over 0 to eventCount - 1 by
     * the step keys.
     */
    private static int selectedIndex;

    private static int[] angleStepsExt = new int[] { 30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE };

    private static int[] angleStepsShort = new int[] { 30, 29, 31, 33 };

    static Graphics graphics = null;

    static byte[] compressedData;

    static Sprite[] sprites;

    /**
     * Rows indexed by option id; field 0 is a text id and field 1 is a frame of sprite 34.
     */
    private static int[][] optionTextIds;

    static int activeCount;

    private static Sprite[] fonts;

    private static String statusText2;

    private static int[] answerTextIds;

    private static byte[] tileBuffer;

    private static byte[] levelData;

    private static int frameCounter = 0;

    private static boolean forceRedraw;

    private static boolean confirmPending;

    /**
     * Each menu runs its one-time setup block while this is true.
     */
    private static boolean firstEntry;

    private static String pendingName;

    /**
     * -1 means stay on this screen; a menu sets it while reading keys and applies it with a single
     * setScreen call afterwards.
     */
    private static int nextScreen;

    private static String titleText;

    private static byte[] saveBuffer;

    /**
     * Per-key counters indexed by key slot; every test here treats a value above zero as pressed
     * on this frame.
     */
    static byte[] keyStates;

    private static int[] keyCodeMap;

    private static int[] directionMap;

    static byte[] controlValues;

    static int[] itemIds;

    private static int[] savedPositions;

    private static boolean autoPlay;

    private static boolean needsRedraw;

    /**
     * Map menu cursor kept across visits; it is saved on confirm and reset to 0 when backing out.
     */
    private static int lastSelected;

    private static Image backImage = null;

    static int bonusCount;

    private static boolean hasBonus;

    private static boolean clipRequired;

    private static int currentPage;

    private static short[] itemFlags;

    private static boolean dirtyFlag;

    /**
     * Cursor of the slot menu, an index into the pairs of MapData.slots.
     */
    private static int queuedEventA;

    private static int cellIndex;

    private static int creditsIndex;

    /**
     * Column inside the current category, kept in 0 to colCount - 1 by the detail menu and reset
     * to 0 on entry from the category menu.
     */
    private static int cursorY2;

    private static int cammpZ;

    private static String descText;

    private static int descWidth;

    private static int descMargin;

    private static int descOffsetX;

    private static Image bgImage;

    /**
     * The map and slot cursor loops skip any entry whose sign bit is set, so at least one
     * reachable entry must have it clear or those loops never end.
     */
    private static int[] menuItems;

    private static int blinkPhase;

    /**
     * Current category, clamped to 0..5 by the category menu without wrapping.
     */
    private static int categoryIndex;

    private static int queuedEventC;

    private static int eventCount;

    private static int[][] itemInfo;

    private static int iconColumn;

    private static int colCount;

    private static int rowCount;

    /**
     * One row per map node; column 0 is the node kind used by the confirm switch and by sprite 35,
     * column iconColumn is a sprite 34 frame, and column modeStart is the label text id.
     */
    private static int[][] gameEvents;

    private static int modeStart;

    private static boolean finalStage;

    private static int markedItem;

    /**
     * Bit mask over cell index categoryIndex * colCount + column; a cell set here but clear in
     * blockedMask makes kind-1 map nodes blink.
     */
    private static int cameraX2;

    /**
     * Same cell indexing as cameraX2; a bit is set when an open cell is confirmed in the detail
     * menu, which stops it counting as new.
     */
    private static int blockedMask;

    private static byte[][] dataTables;

    private static void updateMapMenu(int keypadNumber) {

        // Set on every call, so the map screen repaints its background every frame whatever the
        // input.
        needsRedraw = true;

        if (firstEntry) {

            titleText = GameUtils.getText(29);

            setMenuItems(8, keyCodeMap, 7);

            selectedIndex = lastSelected;

            setScreenMode(2, 0, false);

            int pairCount = directionMap.length / 2;

            // Clamp the restored cursor to the number of pairs; for example 8 entries in
            // directionMap give 4 pairs, so a saved 5 becomes 0.
            if (selectedIndex < 0 || selectedIndex > pairCount - 1) {

                selectedIndex = 0;
            }

            setGroupTwo(true);

            int[] groups;

            int groupCount;

            int groupIdx;

            // answerTextIds is a flat table of five ints per record; field 3 is a group id and
            // field 1 is passed to updateAvailability.
            groups = new int[groupCount = answerTextIds.length / 5];

            int lastGroup;

            groupIdx = lastGroup = 0;

            // collect the distinct group ids in order of appearance
            for (int k = 0; k < answerTextIds.length; k += 5) {

                int group;

                // Only positive ids that differ from the previous record are kept, so group fields
                // 2, 2, 3, 2 yield 2, 3, 2; a group that recurs after a gap is listed again.
                if ((group = answerTextIds[k + 3]) > 0 && group != lastGroup) {

                    groups[groupIdx++] = group;

                    lastGroup = group;
                }
            }

            // Availability is refreshed for every record before the draw order is built.
            for (int k = 0; k < answerTextIds.length; k += 5)

                updateAvailability(answerTextIds[k + 1]);

            Vector order = new Vector();

            int n = 0;

            for (int g = 0; g < order.size(); g++) {

                ((Integer) order.elementAt(g)).intValue();
            }

            // At most ten picks are stored.
            savedPositions = new int[GameUtils.min(order.size(), 10)];

            int pos = 0;

            // Each slot takes one random entry from the run of equal group ids starting at pos,
            // removes it from the list and continues from the end of that run.
            for (int slot = 0; slot < savedPositions.length; slot++) {

                if (order.size() == 0) {

                    break;
                }

                int start = pos;

                int idx = ((Integer) order.elementAt(pos)).intValue();

                int groupKey = answerTextIds[idx + 3];

                // advance to the end of the run sharing this group
                for (; pos < order.size(); pos++) {

                    int other = ((Integer) order.elementAt(pos)).intValue();

                    if (answerTextIds[other + 3] != groupKey) {

                        break;
                    }
                }

                // The pick lies between the run start and pos, as chosen by GameUtils.randomIndex.
                int chosen = GameUtils.randomIndex(start, pos);

                int pick = ((Integer) order.elementAt(chosen)).intValue();

                savedPositions[slot] = pick;

                order.removeElementAt(chosen);

                int remaining = order.size();

                // The list is one shorter after the removal, so once the scan reaches the last
                // remaining element it restarts from index 0.
                if (pos >= remaining - 1) {

                    pos = 0;
                }
            }

            if (autoPlay) {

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

            // The click plays only when GameUtils.isSoundOn(0) returns false, the same test that
            // guards every sound call in these menus.
            if (!GameUtils.isSoundOn(0)) {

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

            if (!GameUtils.isSoundOn(0)) {

                GameUtils.playSound(11, 0, 1);
            }

        }

        // With none of the confirm slots 18, 15 or 6 pressed, the back key or the drawing is
        // handled here; otherwise the branch below acts on the selected node.
        if (keyStates[18] <= 0 && keyStates[15] <= 0 && keyStates[6] <= 0) {

            // Back goes to screen 18 and forgets the saved cursor.
            if (keyStates[19] > 0) {

                if (!GameUtils.isSoundOn(0)) {

                    GameUtils.stopSound();

                    GameUtils.playSound(14, 0, 1);
                }

                setScreen(18);

                lastSelected = 0;

                needsRedraw = true;

                return;
            }

            if (needsRedraw || forceRedraw) {

                clipRequired = true;

                drawMenuBackground(false);

                // The picture frame is the node kind in column 0, and the label text comes from
                // column modeStart of the same row.
                sprites[35].paint(graphics, gameEvents[selectedIndex][0], 64, 50, 0);

                fonts[0].setStyle(1);

                // The label x follows the node; node 2 is centred at 26 + 2 * 25 = 76.
                fonts[0].drawText(graphics, GameUtils.getText(gameEvents[selectedIndex][modeStart]), 26 + selectedIndex * 25, 125, 3);

                drawTitle(64, 150);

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
            if(!GameUtils.isSoundOn(0)) { GameUtils.stopSound(); GameUtils.playSound(8, 0, 1);}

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

                    sprites[32].paint(graphics, 0, 26 + i * 25, 100, 0);
                } else {

                    sprites[32].paint(graphics, 1, 26 + i * 25, 100, 0);
                }

                sprites[34].paint(graphics, gameEvents[i][iconColumn], 26 + i * 25, 100, 0);

                int bit = 0;

                boolean newContent = false;

                // any unlocked cell that has not been visited yet
                for (; bit < rowCount * colCount; bit++) {

                    // Checks bits 0 to rowCount * colCount - 1; for example 2 rows of 3 cells
                    // check bits 0 to 5, and the first bit set in cameraX2 but clear in
                    // blockedMask ends the scan.
                    if ((cameraX2 & 1 << bit) != 0 && (blockedMask & 1 << bit) == 0) {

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

            sprites[28].paint(graphics, 18, startX, y, 0);
        } else {

            sprites[28].paint(graphics, 17, startX, y, 0);
        }

        if (keyStates[7] > 0 || keyStates[14] > 0) {

            sprites[28].paint(graphics, 20, 128 - startX, y, 0);

        } else {

            sprites[28].paint(graphics, 19, 128 - startX, y, 0);
        }

    }

    /**
     * Vertical pair at column x: frames 13 and 14 at upperY follow key slots 3 and 11, and frames
     * 15 and 16 at lowerY follow slots 9 and 12.
     */
    private static void drawDirArrows(int x, int upperY, int lowerY) {

        if (keyStates[3] > 0 || keyStates[11] > 0) {

            sprites[28].paint(graphics, 14, x, upperY, 0);
        } else {

            sprites[28].paint(graphics, 13, x, upperY, 0);
        }

        if (keyStates[9] > 0 || keyStates[12] > 0) {

            sprites[28].paint(graphics, 16, x, lowerY, 0);

        } else {

            sprites[28].paint(graphics, 15, x, lowerY, 0);
        }

    }

    /**
     * Both arrows are painted at x 64. When hideUpper is false, a black 10 by 10 box spanning x 59
     * to 69 is filled over the upper arrow after it is painted, and hideLower does the same for
     * the lower one.
     */
    private static void drawSelectArrows(int x, int upperY, int lowerY, boolean hideUpper, boolean hideLower) {

        if (keyStates[3] > 0 || keyStates[11] > 0) {

            sprites[28].paint(graphics, 14, 64, upperY, 0);
        } else {

            sprites[28].paint(graphics, 13, 64, upperY, 0);
        }

        if (!hideUpper) {
            graphics.setColor(0);

            fillRect(59, upperY - 5, 10, 10);
        }

        if (keyStates[9] > 0 || keyStates[12] > 0) {

            sprites[28].paint(graphics, 16, 64, lowerY, 0);

        } else {

            sprites[28].paint(graphics, 15, 64, lowerY, 0);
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
    private static void updateDifficultyMenu() {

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

            fonts[0].setText(descText, 0, descText.length());

            // getTextWidth reports the text last passed to setText, so the width must be read
            // right after that call.
            descWidth = Sprite.getTextWidth();

            titleText = GameUtils.getText(450);

            setScreenMode(2, 0, false);

            nextScreen = -1;

            needsRedraw = true;
        }

        if (keyStates[19] > 0) {

            if (!GameUtils.isSoundOn(0)) {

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

            if (!GameUtils.isSoundOn(0)) {
                GameUtils.playSound(11, 0, 1);
            }

        } else if (keyStates[7] > 0 || keyStates[14] > 0) {

            if (++categoryIndex > 5) {
                categoryIndex = 5;
            }
            needsRedraw = true;

            if (!GameUtils.isSoundOn(0)) {
                GameUtils.playSound(11, 0, 1);
            }

        } else if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {

            // The detail menu then starts at column 0.
            cursorY2 = 0;

            if (isRevealed(categoryIndex)) {

                setScreen(66);

            } else {

                // Cleared before the prompt screen opens for a category that is not yet revealed.
                confirmPending = false;

                setPending(476, 65, 69);

                setScreen(106);

            }

            if (!GameUtils.isSoundOn(0)) {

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

            Sprite.fillArea(graphics, 0, 22, 128, 23);

            Sprite.fillArea(graphics, 0, 161, 128, 30);

            for (int i = 0; i < 6; i++) {

                if (categoryIndex == i) {

                    fonts[0].setStyle(1);

                    // The selected category's name, text 451 + index, is wrapped to 128 pixels and
                    // centred at 64, 35.
                    measureText(wrapText(GameUtils.getText(451 + i), 0, 128), 0, 64, 35, 3);

                    if (isRevealed(i)) {

                        // The page dots sit at x = 26 + i * 15 on row 135, so category 3 is at 71;
                        // the frame depends on whether the dot is selected and whether it is
                        // revealed.
                        sprites[36].paint(graphics, 13, 26 + i*15, 135, 0);

                    } else {

                        sprites[27].paint(graphics, 17, 64, 80, 0);
                        sprites[36].paint(graphics, 14, 26 + i*15, 135, 0);
                    }

                } else if (isRevealed(i))
                {
                    sprites[36].paint(graphics, 16, 26 + i*15, 135, 0);
                }else
                {
                    sprites[36].paint(graphics, 15, 26 + i*15, 135, 0);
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
            fonts[0].setStyle(1);

            if (descWidth > 88) {

                drawRect(17, 147, 94, 11);
                fonts[0].drawText(graphics, descText, descOffsetX, 150, 0);

                drawRect(0, 0, 128, 160);

            } else {

                measureText(wrapText(GameUtils.getText(477), 0, 128), 0, 64, 114, 17);
            }

        }

        // The left arrow is shown only when a lower category exists, and the right one only below
        // category 5.
        if (categoryIndex != 0) {

            if (keyStates[5] > 0 || keyStates[13] > 0) {

                sprites[28].paint(graphics, 18, 11, 135, 0);
            } else {

                sprites[28].paint(graphics, 17, 11, 135, 0);

            }

        }

        if (categoryIndex < 5) {

            if (keyStates[7] > 0 || keyStates[14] > 0) {

                sprites[28].paint(graphics, 20, 116, 135, 0);
            } else {

                sprites[28].paint(graphics, 19, 116, 135, 0);
            }

        }

    }

    // -1 marks every cell of the current category, otherwise draws crosshairs on one cell
    private static void drawTileCursor(int index) {

        // Cells are stored row-major in MapData.cells: category c, column k is row c * colCount +
        // k, and its field 0 indexes MapData.positions. With colCount 3, category 2, column 1 is
        // row 7.
        if (index == -1) {

            for (int k = 0; k < colCount; k++) {

                int carIdx = MapData.cells[categoryIndex * colCount + k][0];

                sprites[36].paint(graphics, 12, MapData.positions[carIdx][0], MapData.positions[carIdx][1], 0);
            }

        } else {

            graphics.setColor(16314368);

            // Crosshair through the cell: a full-width horizontal line and a vertical line from y
            // 47 to 113.
            drawLine(0, MapData.positions[index][1], 128, MapData.positions[index][1]);

            drawLine(MapData.positions[index][0], 47, MapData.positions[index][0], 113);

            sprites[36].paint(graphics, 12, MapData.positions[index][0], MapData.positions[index][1], 0);

        }

    }

    /**
     * Column picker inside the current category, wrapping over 0 to colCount - 1. Confirming a
     * marked cell copies its fields 2 and 1 into cammpZ and bonusCount, records the visit if the
     * cell is open, saves, and heads to screen 68. Back heads to screen 65.
     */
    private static void updateDetailMenu() {

        needsRedraw = true;

        if (firstEntry) {

            setScreenMode(2, 0, false);

            nextScreen = -1;

            titleText = GameUtils.getText(59);

            needsRedraw = true;
        }

        if (keyStates[5] > 0 || keyStates[13] > 0) {

            if (--cursorY2 < 0) {

                cursorY2 = colCount - 1;
            }
            needsRedraw = true;

            if (!GameUtils.isSoundOn(0)) {
                GameUtils.playSound(11, 0, 1);
            }

        } else if (keyStates[7] > 0 || keyStates[14] > 0) {

            if (++cursorY2 > colCount - 1) {
                cursorY2 = 0;
            }
            needsRedraw = true;

            if (!GameUtils.isSoundOn(0)) {
                GameUtils.playSound(11, 0, 1);
            }

        } else if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {

            if (isMarked(categoryIndex, cursorY2)) {

                // Only a marked cell can be entered; an unmarked one just plays sound 15.
                cammpZ = MapData.cells[categoryIndex * colCount + cursorY2][2];

                bonusCount = MapData.cells[categoryIndex * colCount + cursorY2][1];

                nextScreen = 68;

                if (isOpen(categoryIndex, cursorY2)) {

                    // remember that this cell has been visited
                    blockedMask |= (1 << (categoryIndex * colCount + cursorY2));

                }

                // Flagged before saveGame so the save covers the updated blockedMask.
                dirtyFlag = true;

                saveGame();

            }

            if (!GameUtils.isSoundOn(0)) {
                GameUtils.stopSound();
                if (isMarked(categoryIndex, cursorY2)) {

                    GameUtils.playSound(8, 0, 1);
                } else
                    GameUtils.playSound(15, 0, 1);

            }

        } else if (keyStates[19] > 0) {

            if (!GameUtils.isSoundOn(0)) {GameUtils.stopSound();
                GameUtils.playSound(14, 0, 1);

            }

            cursorY2 = 0;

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

            Sprite.fillArea(graphics, 0, 114, 128, 33);

            graphics.setColor(200739);

            Sprite.fillArea(graphics, 0, 15, 128, 31);

            // Field 0 of the cell is a position index; its itemInfo row gives a text id and frames
            // for sprites 37 and 38.
            int idx = MapData.cells[categoryIndex * colCount + cursorY2][0];

            sprites[37].paint(graphics, itemInfo[idx][1], 1, 116, 0);
            sprites[38].paint(graphics, itemInfo[idx][2], 54, 125, 0);

            fonts[0].setStyle(2);

            fonts[0].drawText(graphics, GameUtils.getText(itemInfo[idx][0]), 94, 119, 3);

            fonts[0].setStyle(1);

            drawTileCursor(idx);

            if (isMarked(categoryIndex, cursorY2)) {

                setScreenMode(2, 0, false);

            } else {

                setScreenMode(2, -1, false);

            }

        }

        // Columns sit at x = 29 + i * 35 on row 30, so column 2 is at 99; only the selected
        // column's description, wrapped to 65 pixels, is drawn at 94, 137.
        for (int i = 0; i < colCount; i++) {

            int carIdx = MapData.cells[categoryIndex * colCount + i][1];

            if (i == cursorY2) {

                sprites[32].paint(graphics, 0, 29 + i * 35, 30, 0);

                String description;

                measureText(wrapText(description = GameUtils.getText(optionTextIds[carIdx][0]), 0, 65), 0, 94, 137, 3);

            } else {

                sprites[32].paint(graphics, 1, 29 + i * 35, 30, 0);
            }

            // Unmarked cells show frame 10 of sprite 34; marked ones show their icon, plus a tick
            // when solved and a blink when open.
            if (isMarked(categoryIndex, i)) {

                sprites[34].paint(graphics, optionTextIds[carIdx][1], 29 + i * 35, 30, 0);

                if (isSolved(categoryIndex, i)) {

                    sprites[36].paint(graphics, 1, 35 + i * 35, 36, 0);
                }

                if (isOpen(categoryIndex, i)) {

                    drawBlink(29 + i * 35, 41);
                }

            } else {

                sprites[34].paint(graphics, 10, 29 + i * 35, 30, 0);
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

            sprites[36].paint(graphics, 0, centerX, centerY, 0);
        }

    }

    /**
     * Picker over MapData.slots, a flat table of (option id, text id) pairs, so the entry count is
     * slots.length / 2. Confirming option 1 or 4 sets bonusCount and markedItem and heads to
     * screen 62. Back clears markedItem and hasBonus and heads to screen 64.
     */
    private static void updateSlotMenu() {

        needsRedraw = true;

        if (firstEntry) {

            titleText = GameUtils.getText(41);

            setScreenMode(2, 0, false);

            nextScreen = -1;

            needsRedraw = true;
        }

        if (keyStates[13] > 0 || keyStates[5] > 0) {

            do {

                if (--queuedEventA < 0) {
                    // Halving the pair table gives the last index; 6 ints give entries 0 to 2, so
                    // stepping back from 0 lands on 2.
                    queuedEventA = (MapData.slots.length >> 1) - 1;

                }

            } while ((menuItems[queuedEventA] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;

            if (!GameUtils.isSoundOn(0)) {

                GameUtils.playSound(11, 0, 1);
            }

        }

        if (keyStates[14] > 0 || keyStates[7] > 0) {

            do {

                if (++queuedEventA > (MapData.slots.length >> 1) - 1) {
                    queuedEventA = 0;

                }

            } while ((menuItems[queuedEventA] & 0x80000000) == Integer.MIN_VALUE);

            needsRedraw = true;

            if (!GameUtils.isSoundOn(0)) {

                GameUtils.playSound(11, 0, 1);
            }

        }

        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {

            // Any option id other than 1 or 4 leaves bonusCount and markedItem as they were but
            // still heads to screen 62.
            switch (MapData.slots[(queuedEventA << 1)]) {
                case 1:
                    bonusCount = 1;
                    markedItem = 0;

                    break;

                case 4:
                    bonusCount = 4;
                    markedItem = 1;

                    break;

            }

            nextScreen = 62;

            if (!GameUtils.isSoundOn(0)) {
                GameUtils.stopSound();

                GameUtils.playSound(8, 0, 1);

            }

        } else if (keyStates[19] > 0) {

            if (!GameUtils.isSoundOn(0)) {
                GameUtils.stopSound();

                GameUtils.playSound(14, 0, 1);

            }

            nextScreen = 64;

            markedItem = -1;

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
            int slot = MapData.slots[(queuedEventA << 1)];

            sprites[32].paint(graphics, 0, 49 + queuedEventA * 35, 132, 0);

            fonts[0].drawText(graphics, GameUtils.getText(optionTextIds[slot][0]), 64, 20, 3);

            fonts[0].setStyle(1);

            // The second int of the pair is the description text, wrapped to 108 pixels.
            measureText(wrapText(GameUtils.getText(MapData.slots[(queuedEventA << 1) + 1]), 0, 108), 0, 64, 30, 17);

            fonts[0].setStyle(2);

            drawTitle(64, 150);

            needsRedraw = false;
        }

        // Icons sit at x = 49 + i * 35 on row 132, with a blink below any entry that hasOpenSlot
        // reports.
        for (int i = 0; i < (MapData.slots.length >> 1); i++) {

            if (queuedEventA == i) {

                sprites[32].paint(graphics, 0, 49 + i * 35, 132, 0);
            } else {

                sprites[32].paint(graphics, 1, 49 + i * 35, 132, 0);

            }

            sprites[34].paint(graphics, optionTextIds[MapData.slots[(i << 1)]][1], 49 + i * 35, 132, 0);

            if (hasOpenSlot(i)) {

                drawBlink(49 + i * 35, 142);
            }

        }

        // startX 24 places the arrows at 24 and 104, around the icon row.
        drawNavArrows(24, 132);

    }

}

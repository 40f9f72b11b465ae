/*
 * Runs a set of static screen handlers for a canvas game, and each handler is meant to be called
 * once per frame. The main handler shows tabbed, priced items, checks whether the player can
 * afford the focused one, and hands off to a dialog handler that applies the purchase. Two short
 * interstitial handlers wait a few frames and then switch screens. All state lives in shared
 * static fields. The entered flag triggers one-time setup on a screen's first frame, keyStates
 * supplies input, and needsRedraw limits repainting to frames where something changed.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    /**
     * Only slot 14 is written here, and it is set to 1 when the selection screen is entered.
     */
    private static int[] bitScratch = new int[16];

    /**
     * Index into menuItems for the dialog's option cursor. It wraps at both ends when moved.
     */
    private static int selectedIndex;

    /**
     * When set while cooldownTicks exceeds 1, the dialog cursor is forced to option 1 and the flag
     * is cleared. The redraw pass also clears it.
     */
    private static boolean paused2 = false;

    static Graphics graphics = null;

    private static Image backImage = null;

    /**
     * Per-key state read by index. A value above 0 counts as the key being active this frame, and
     * most actions accept either of two indices.
     */
    static byte[] keyStates;

    private static byte[] byteTable;

    /**
     * Reset to 0 when an interstitial screen is entered. That screen leaves once the value exceeds
     * 5.
     */
    private static int frameCounter = 0;

    private static int screenKind;

    private static int cursorY;

    private static int screenParam;

    private static int screenTimer;

    /**
     * True on a screen's first update, so each handler runs its one-time setup and initial draw.
     */
    private static boolean entered;

    /**
     * Subtracted from maxFileSize every frame while the dialog is in action mode 4.
     */
    static int frameDelta2;

    private static int counterValue;

    private static Sprite auxSprite;

    private static int counterLimit;

    private static String statusText;

    static Sprite[] sprites;

    private static Sprite[] fonts;

    static Sprite mainSprite;

    private static Image[] images;

    static int sharedIndex;

    static int sharedState;

    private static byte[] dataBytes;

    static int[] intTable;

    private static int[] menuItems;

    /**
     * Chooses the dialog's starting option: 1 when above 1 (outside mode 4), 0 when exactly 1.
     */
    private static int cooldownTicks;

    /**
     * Screen to switch to at the end of updateSelection, where -1 means stay on the current
     * screen.
     */
    private static int nextScreen;

    /**
     * Set by any input that changes what is shown. The draw blocks run only when it is set, and
     * then clear it.
     */
    private static boolean needsRedraw;

    private static String titleText;

    private static int bonusTotal;

    private static boolean confirmPending;

    private static StringBuffer textBuffer;

    /**
     * Screens 68, 93 and 65 are returned to directly on leaving the selection screen. Any other
     * value sends the player to 18 instead.
     */
    private static int currentScreen2;

    /**
     * Spent when an item's currency is 1. For currency 0 purchases, each unit also offsets 50000
     * of a bonusTotal shortfall in the affordability check.
     */
    private static int gems;

    private static String lastMessage2;

    /**
     * Vertical position of the dialog text in action mode 4. It moves by retryCount each frame and
     * is pinned at 20 or 118.
     */
    private static int maxEntries;

    /**
     * Countdown before manual scrolling in mode 4. Any scroll key sets it to -1 at once.
     */
    private static int maxFileSize;

    /**
     * Scroll step in mode 4, ranging from -2 to 2. Reversing direction first drops it to 0.
     */
    private static int retryCount;

    /**
     * Raised by 5 for item 395 and by 1 for item 396.
     */
    private static int bonusCounter2;

    private static boolean isDoubleSpeed;

    /**
     * Set when bonusTotal alone cannot pay for the focused item but gems at 50000 each cover the
     * shortfall.
     */
    private static boolean isSlotQueued;

    /**
     * Set when the focused item cannot be afforded at all.
     */
    private static boolean isSlotReversed;

    /**
     * True when gridStates marks the focused item as already held, in which case no affordability
     * check runs.
     */
    private static boolean alreadyOwned;

    /**
     * Number of tabs drawn and cycled through. It is set to 1 on entry.
     */
    private static int slotWaitAs;

    /**
     * Active tab. It indexes the first dimension of every per-tab table below.
     */
    private static int currentTab;

    /**
     * Focused item in the active tab, where -1 means focus is on the tab bar.
     */
    private static int currentItem;

    /**
     * Item ids per tab. Each row's length is that tab's item count and bounds every cursor move.
     */
    private static int[][] gridFlags;

    private static int[][] descriptionIds;

    private static int[][] iconIds2;

    /**
     * Icon frame for each tab's button in the tab bar.
     */
    private static int[] defaultIds;

    /**
     * Per-item state, where 1 marks an owned item. Owned items show "-" instead of a price.
     */
    private static byte[][] gridStates;

    /**
     * Two entries per item: the price at 2*item and the currency code at 2*item+1.
     */
    private static int[][] prices;

    /**
     * First visible index in the two-row list view.
     */
    private static int focusY;

    /**
     * Number of items hidden after the visible window. The list loop draws up to length minus this
     * value.
     */
    private static int focusW;

    /**
     * Item focused before this frame's input, compared with currentItem to tell which way the list
     * should scroll.
     */
    private static int focusH;

    /**
     * Dialog behaviour. 0 shows information, 1 confirms a purchase, 2 returns to screen 69, 4
     * scrolls text, and 5 is set for the special item ids.
     */
    private static int actionMode;

    /**
     * Written by getPrice. 1 bills gems, 0 bills bonusTotal, and -1 hides the price.
     */
    private static int currency;

    /**
     * Slot ids passed to revealSlot when item 390 is bought.
     */
    private static final int[] fixedScales;

    /**
     * Set after a completed purchase or when dialog option 1 is chosen.
     */
    private static boolean dirtyFlag;

    /**
     * Handles one frame of the item screen: it reads input, moves focus between the tab bar and
     * the items, checks affordability on confirm, and redraws the tab bar, the item grid or list,
     * and the footer when needed.
     */
    private static void updateSelection() {
        // One-time setup. The starting tab depends on cursorY, and tab 1 is chosen from cursorY
        // 106 only while confirmPending is set.
        if (entered) {
            slotWaitAs = 1;
            titleText = GameUtils.getText(31);
            setScreenMode(2, -1, false);
            bitScratch[14] = 1;
            nextScreen = -1;
            needsRedraw = true;

            switch (cursorY) {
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
            if (isSlotReversed) {
                isSlotReversed = false;
                currentTab = 1;
            } else if (isSlotQueued) {
                isSlotQueued = false;
                currentTab = 1;
            }
        }
        // Remember the focused item before input so the list view can tell whether focus moved up
        // or down.
        focusH = currentItem;
        // Tab 1 lays items out in two columns. Keys 13/5 and 14/7 move by one column within a row,
        // but with focus on the tab bar they cycle tabs with wraparound.
        if (currentTab == 1) {
            if (keyStates[13] > 0 || keyStates[5] > 0) {
                if (currentItem == -1) {
                    currentTab--;
                    if (currentTab < 0) {
                        currentTab = slotWaitAs - 1;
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
                    if (currentTab > slotWaitAs - 1) {
                        currentTab = 0;
                    }
                    needsRedraw = true;
                } else if (currentItem % 2 < 1 && currentItem + 1 < gridFlags[currentTab].length) {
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
                focusY = 0;
                currentItem = -1;
                currentTab--;
                if (currentTab < 0) {
                    currentTab = slotWaitAs - 1;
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
                focusY = 0;
                currentItem = -1;
                currentTab++;
                if (currentTab > slotWaitAs - 1) {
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
                int length = gridFlags[currentTab].length;
                if (gridFlags[currentTab].length % 2 == 1) {
                    length++;
                }
                if (currentItem == -1) {

                    currentItem = 0;
                    needsRedraw = true;
                } else if (currentItem / 2 < length - 1) {

                    currentItem += 2;
                    if (currentItem >= gridFlags[currentTab].length) {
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
                int length = gridFlags[currentTab].length;
                if (gridFlags[currentTab].length % 2 == 1) {
                    length++;
                }
                if (currentItem == -1) {

                    currentItem = 0;
                    needsRedraw = true;
                } else if (currentItem / 2 < length - 1) {

                    currentItem += 2;
                    // Overshooting clamps to the last item: with 4 items, item 2 plus 2 is 4,
                    // which becomes 3.
                    if (currentItem > gridFlags[currentTab].length - 1) {
                        currentItem = gridFlags[currentTab].length - 1;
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
            setScreenMode(2, 0, false);
        } else {
            setScreenMode(2, -1, false);
        }

        // The confirm keys act only on a focused item. The affordability flags are worked out
        // first, then the dialog screen is opened.
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {

            if (currentItem > -1) {
                isSlotQueued = false;
                isSlotReversed = false;
                alreadyOwned = gridStates[currentTab][currentItem] != 0;
                int cost = getPrice(currentItem);
                if (!alreadyOwned) {
                    // Gem prices must be fully covered by gems. For bonusTotal prices the
                    // shortfall may be made up at 50000 per gem: a cost of 120000 with bonusTotal
                    // 20000 leaves 100000, so 2 gems set isSlotQueued and 1 gem sets
                    // isSlotReversed.
                    if (currency == 1 && gems < cost) {
                        isSlotReversed = true;
                    } else if (currency == 0 && bonusTotal < cost) {
                        if (cost - bonusTotal > gems * 50000) {
                            isSlotReversed = true;
                        } else {
                            isSlotQueued = true;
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
                    GameUtils.stopSounds();
                    GameUtils.playSound(14, 0, 1);
                }
                if (currentScreen2 != 68 && currentScreen2 != 93 && currentScreen2 != 65) {
                    nextScreen = 18;
                } else {
                    nextScreen = currentScreen2;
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
        int slotTop = (width - ((slotWaitAs - 1) * 27)) >> 1;
        if (needsRedraw) {
            drawMenuBackground(false);

            graphics.setColor(8390664);
            Sprite.fillRect(graphics, 0, 15, width, 12);

            fonts[0].setStyle(2);
            formatNumber(bonusTotal, -1);
            fonts[0].drawString(graphics, textBuffer.toString(), 30, 20, 6);
            sprites[33].drawFrame(graphics, 17, 5, 17, 0);

            for (int i = 0; i < slotWaitAs; i++) {
                // Frame 0 marks the active tab's button and frame 1 marks the others.
                if (i == currentTab) {
                    sprites[32].drawFrame(graphics, 0, slotTop + 1 + (i * 27), 41, 0);
                } else {
                    sprites[32].drawFrame(graphics, 1, slotTop + 1 + (i * 27), 41, 0);
                }
                sprites[34].drawFrame(graphics, defaultIds[i], slotTop + (i * 27) + 1, 42, 0);
            }
            if (currentTab == 1) {
                // A grid with only one row is lowered by 16 px. When the tab has exactly two items
                // and the first is 4000000, icon lookups are shifted by 2.
                int yOff = gridFlags[1].length > 2 ? 0 : 16;
                int xOff = (gridFlags[1].length == 2 && gridFlags[1][0] == 4000000) ? gridFlags[1].length : 0;
                for (int j = 0; j < gridFlags[currentTab].length; j++) {
                    if (j == currentItem) {
                        graphics.setColor(16777215);
                        // The cell's column is j % 2, placed at x 1 or 65 (the << 6 gives 64), and
                        // its row is j / 2, 33 px apart. For j = 3 that gives x 65 and y 87 before
                        // yOff.
                        Sprite.drawBox(graphics, 1 + ((j % 2) << 6), 54 + ((j / 2) * 33) + yOff, 62, 33);
                    }
                    drawGradientBox(graphics, 2 + ((j % 2) << 6), 54 + ((j / 2) * 33) + 1 + yOff, 61, 32, 3342336, 0, 5, 3);
                    int iconId = iconIds2[currentTab][j + xOff];
                    sprites[33].drawFrame(graphics, iconId, 3 + ((j % 2) << 6), 56 + ((j / 2) * 33) + yOff, 0);
                    if (gridStates[currentTab][j] == 1) {
                        sprites[33].drawFrame(graphics, 22, 3 + ((j % 2) << 6), 56 + ((j / 2) * 33) + yOff, 0);
                    }
                    int iconId2;
                    if (j % 2 == 0) {
                        iconId2 = 17;
                    } else {
                        iconId2 = 12;
                    }

                    sprites[33].drawFrame(graphics, iconId2, 3 + ((j % 2) << 6) + 2, 54 + ((j / 2) * 33) + 24 + yOff, 0);
                    String label = formatCellLabel(currentTab, j, false);
                    fonts[0].setStyle(1);
                    measureText(wrapText(label, 0, 125), 0, 1 + ((j % 2) << 6) + 31 + 12, 54 + ((j / 2) * 33) + 37 - 10 + yOff, 3);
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

                    fonts[0].setStyle(1);
                    drawTextAt(value, 0, 58 + ((j % 2) << 6) - 15, 54 + ((j / 2) * 33) + 10 + yOff, 3);
                    fonts[0].setStyle(2);
                }
            } else {
                // Scroll the two-row list window to keep the selection visible
                if (focusH - currentItem <= 0) {
                    if (currentItem >= 2 + focusY) {
                        focusY++;
                        if (currentItem >= gridFlags[currentTab].length) {
                            focusY = gridFlags[currentTab].length - 1;
                        }

                    }
                } else if (focusH - currentItem > 0 && currentItem < focusY) {
                    focusY--;
                    if (currentItem <= 0) {
                        focusY = 0;
                    }

                }
                // The drawing loop ends at length minus focusW, which is focusY + 1, so two rows
                // are shown. When focusY is the last index, focusW becomes 1 and only that row is
                // drawn.
                focusW = (gridFlags[currentTab].length - 1) - focusY;
                if (focusW <= 0) {
                    focusW++;
                }
                for (int j = 0 + focusY; j <= gridFlags[currentTab].length - focusW; j++) {
                    drawRect(0, 0, width, height);
                    // i2 is the screen row, 0 or 1. The parity flip for an odd focusY keeps focusY
                    // in the top row: with focusY 3, item 3 goes to row 0 and item 4 to row 1.
                    int i2 = j % 2;
                    if (focusY % 2 != 0) {
                        i2 = (j + 1) % 2;
                    }
                    if (j == currentItem) {
                        graphics.setColor(16777215);
                        Sprite.drawBox(graphics, 1, 54 + (i2 * 33), width - 3, 33);
                    }

                    drawGradientBox(graphics, 2, 54 + (i2 * 33) + 1, width - 4, 32, 3342336, 0, 5, 3);
                    int iconId3 = iconIds2[currentTab][j];
                    sprites[33].drawFrame(graphics, iconId3, 3, 60 + (i2 * 33), 0);
                    if (gridStates[currentTab][j] == 1) {
                        sprites[33].drawFrame(graphics, 22, 3, 56 + (i2 * 33), 0);
                    }

                    String label = formatCellLabel(currentTab, j, false);
                    fonts[0].setStyle(1);
                    measureText(wrapText(label, 0, 95), 0, 76, 54 + (i2 * 33) - 10 + 33, 3);
                    int cost = getPrice(j);
                    String value = null;
                    int iconId4;
                    if (currency == -1) {
                        value = null;
                        iconId4 = 18;
                    } else {
                        if (gridStates[currentTab][j] == 1) {
                            value = "-";
                        } else {
                            formatNumber(cost, -1);
                            value = textBuffer.toString();
                        }

                        if (currency == 1) {
                            iconId4 = 12;
                        } else {
                            iconId4 = 17;
                        }

                    }
                    // Frame 18 means no currency icon is drawn. Currency 1 uses frame 12 and
                    // currency 0 uses frame 17.
                    if (iconId4 != 18) {
                        sprites[33].drawFrame(graphics, iconId4, 43, 56 + (i2 * 33), 0);
                    }
                    fonts[0].setStyle(2);
                    drawTextAt(value, 0, 78, 54 + (i2 * 33) + 3, 1);
                }

            }

            // Footer: a divider, a gradient band, the tab title from text 447 + currentTab, and
            // the focused item's description. Text 460 is shown when the tab bar of tab 1 has
            // focus.
            graphics.setColor(16777215);
            Sprite.fillRect(graphics, 0, 121, 160, 1);

            drawGradient(graphics, 0, 124, 128, 39, 0, 16711680, 3);
            fonts[0].setStyle(2);
            measureText(wrapText(GameUtils.getText(447 + currentTab), 0, 123), 0, 64, 131, 3);
            fonts[0].setStyle(1);
            if (currentItem >= 0) {
                measureText(wrapText(GameUtils.getText(descriptionIds[currentTab][currentItem]), 0, 108), 0, 64, 150, 3);
            }
            if (currentItem == -1 && currentTab == 1) {
                measureText(wrapText(GameUtils.getText(460), 0, 116), 0, 64, 137, 17);
            }
            needsRedraw = false;
        }
    }

    /**
     * Shows a fixed message box on its first frame and moves to screen 71 once frameCounter
     * exceeds 5.
     */
    private static void updateMessage() {
        if (entered) {
            frameCounter = 0;
            drawRect(0, 0, 128, 160);
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            setScreenMode(-1, -1, false);
            fonts[0].setStyle(1);
            sprites[32].drawFrame(graphics, 2, 64, 80, 0);
            measureText(new StringBuffer().append(loadText(423)).append("\n").append(wrapText(loadText(478), 0, 118)).toString(), 0, 64, 80, 17);
        }
        if (frameCounter > 5) {
            setScreen(71);
        }
    }

    /**
     * Runs the dialog opened from the item screen. On entry it picks the message and actionMode
     * from the focused item, and on confirm it applies the chosen option or the purchase.
     */
    private static void updateList() {
        int i;
        int boxY;
        int selectedItem;
        if (entered) {
            if (currentItem >= 0) {
                actionMode = 0;
                i = gridFlags[currentTab][currentItem];
                // Message and mode are chosen by priority: an owned item shows 417, a set
                // affordability flag shows 470 and clears the flag, item ids 30, 70, 1500000 and
                // 4000000 show 423 in mode 5, and any other item gets the purchase prompt 473 in
                // mode 1.
                if (alreadyOwned) {
                    drawItemText(417, 1, -1);
                } else if (isSlotReversed || isSlotQueued) {
                    drawItemText(470, 1, -1);
                    isSlotReversed = false;
                    isSlotQueued = false;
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
            if (actionMode != 4 && cooldownTicks > 1) {
                selectedIndex = 1;
            }
            if (cooldownTicks == 1) {
                selectedIndex = 0;
            }
        }
        if (paused2 && cooldownTicks > 1) {
            selectedIndex = 1;
            paused2 = false;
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
        // Mode 4 scrolls text. It counts down maxFileSize and switches to manual control once the
        // count falls below 0 or a scroll key is pressed.
        if (actionMode == 4) {
            needsRedraw = true;
            maxFileSize -= frameDelta2;
            if (keyStates[12] > 0 || keyStates[9] > 0 || keyStates[11] > 0 || keyStates[3] > 0) {
                maxFileSize = -1;
            }
            if (maxFileSize < 0) {
                maxFileSize = -1;
                // Keys 12/9 push the step toward -2, zeroing any positive step first. Keys 11/3
                // push it toward +2 in the same way.
                if (keyStates[12] > 0 || keyStates[9] > 0) {
                    if (retryCount > 0) {
                        retryCount = 0;
                    } else if (retryCount > -2) {
                        retryCount--;
                    }
                } else if (keyStates[11] > 0 || keyStates[3] > 0) {
                    if (retryCount < 0) {
                        retryCount = 0;
                    } else if (retryCount < 2) {
                        retryCount++;
                    }
                }
                maxEntries += retryCount;
                if (retryCount < 0 && maxEntries < 118) {
                    retryCount = 0;
                    maxEntries = 118;
                }
                if (retryCount > 0 && maxEntries > 20) {
                    retryCount = 0;
                    maxEntries = 20;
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
                    dirtyFlag = true;
                } else {
                    GameUtils.playSound(14, 0, 1);
                    isSlotQueued = false;
                    isSlotReversed = false;
                }
                try {
                    if (!GameUtils.isSoundPlaying(0)) {
                        GameUtils.playSound(11, 0, 1);
                    }
                } catch (Exception e3) {
                }
                if (updateFlags()) {
                    focusY = 0;
                    currentItem = -1;
                    gotoScreen(86, 69);
                    return;
                }
                focusY = 0;
                currentItem = -1;
                setScreen(69);
                return;
            }
            // Mode 1 applies the purchase: first the item's effect, then the cost deduction, a
            // save, and a confirmation message.
            switch (actionMode) {
                case 1:
                    i = gridFlags[currentTab][currentItem];
                    boolean action = false;
                    switch (i) {
                        // Only items that set action become owned. Items 395, 396 and 414 only add
                        // to counters and stay buyable.
                        case 390:
                            int[] scales = fixedScales;
                            for (int k = 0; k < scales.length; k++) {
                                revealSlot(scales[k], false);
                            }
                            action = true;
                            break;
                        case 393:
                            action = true;
                            break;
                        case 394:
                            action = true;
                            break;
                        case 395:
                            bonusCounter2 += 5;
                            break;
                        case 396:
                            bonusCounter2++;
                            break;
                        case 398:
                            isDoubleSpeed = true;
                            action = true;
                            break;
                        case 414:
                            // Adds 50000 per unit of the item's own price before that price is
                            // deducted. A price of 2 gives 100000, and then 2 is taken from the
                            // item's currency.
                            bonusTotal += 50000 * getPrice(currentItem);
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
                        bonusTotal -= cost;
                    }
                    if (action) {
                        gridStates[currentTab][currentItem] = (byte) 1;
                        if (i == 389) {
                            for (int t = 0; t < slotWaitAs; t++) {
                                for (int j = 0; j < gridFlags[t].length; j++) {
                                    if (gridFlags[t][j] == 388) {
                                        gridStates[t][j] = (byte) 1;
                                    }
                                }
                            }
                        }
                    }
                    // The purchase is saved before the item's cost text is placed in text slot 0
                    // for message 426.
                    saveGame();
                    dirtyFlag = true;
                    setTextSlot(0, formatCost(gridFlags[currentTab][currentItem], false));
                    showMessage(loadText(426), 1, -1);
                    GameUtils.playSound(13, 0, 1);
                    break;
                case 2:
                    focusY = 0;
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
            int textH = 118;
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            // Screen kind 74 adds a header at the top and moves the message and options down.
            if (screenKind == 74) {
                y = 96;
                fonts[0].setStyle(4);
                drawIcon(446, 0, 64, 20, 3, false);
                boxY += 5;
                y += 10;
            }
            // Outside mode 4 a box frame is drawn and the text sits 10 px higher. Mode 4 widens
            // the text to 124 px and uses maxEntries as its y.
            if (actionMode != 4) {
                boxY -= 10;
                sprites[32].drawFrame(graphics, 3, 64, 80, 0);
            } else {
                textH = 124;
                y = 148;
                boxY = maxEntries;
            }
            fonts[0].setStyle(1);
            if (actionMode != 4) {
                measureText(wrapText(lastMessage2, 0, textH), 0, 64, boxY, 3);
            } else if (screenKind == 74) {
                sprites[32].drawFrame(graphics, 4, 64, 80, 0);
                measureText(wrapText(lastMessage2, 0, 88), 0, 64, 75, 3);
            } else {
                measureText(statusText, 0, 64, boxY, 17);
                graphics.setColor(0);
                // Black bands over the top and bottom hide scrolled text outside the view.
                // Reaching position 20 or 118 redraws the arrows with one side turned off.
                fillClipped(0, 0, 128, 20);
                fillClipped(0, 118, 128, 238);
                drawSelectArrows(64, 13, 125, true, true);
                if (maxEntries == 20) {
                    drawSelectArrows(64, 13, 125, false, true);
                } else if (maxEntries == 118) {
                    drawSelectArrows(64, 13, 125, true, false);
                }
            }
            // Options are drawn 12 px apart with the cursor frame on the selected row, and a
            // single option always takes the cursor.
            if (menuItems.length > 0) {
                if (menuItems.length == 1) {
                    selectedIndex = 0;
                }
                if (selectedIndex == 1 && paused2) {
                    selectedIndex = 0;
                }

                paused2 = false;
                sprites[28].drawFrame(graphics, 25, 64, y + (selectedIndex * 12), 0);
                fonts[0].setStyle(1);
                for (int t = 0; t < menuItems.length; t++) {
                    selectedItem = menuItems[t];

                    drawIcon(selectedItem, 0, 64, y + (t * 12), 3, false);
                }
            }
        }
    }

    /**
     * Shows text 423 in a box on its first frame and moves to screen 74 once frameCounter exceeds
     * 5.
     */
    private static void updateLoading() {
        if (entered) {
            frameCounter = 0;
            drawRect(0, 0, 128, 160);
            graphics.setColor(0);
            fillClipped(0, 0, 128, 160);
            setScreenMode(-1, -1, false);
            sprites[32].drawFrame(graphics, 3, 64, 80, 0);
            fonts[0].setStyle(1);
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
        int i2 = prices[currentTab][i << 1];
        currency = prices[currentTab][(i << 1) + 1];
        return i2;
    }
}

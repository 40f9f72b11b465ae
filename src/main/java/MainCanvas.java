/*
 * A set of per-frame menu screens for a MIDP Canvas, all sharing static fields: a yes/no
 * confirmation dialog, the new-game menu, the exit dialog, a two-entry choice menu, hint and
 * notice screens, and the trophy popup and trophy list. Each update method is called once per
 * frame for the active screen. It does its first-frame setup when needsInit is set, redraws when
 * forceRedraw, needsRedraw or repaintAll is set, and reads keyStates, where a positive entry means
 * the key is down. Keys 18, 15 and 6 act as select, 19 as back, 3 and 11 as up, and 9 and 12 as
 * down. A screen leaves by storing a target in pendingScreen or nextState and calling setScreen;
 * -1 means stay on the current screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainCanvas extends Canvas implements Runnable {
    private static int[] obstacleLimits = {
            7, 8
    };
    // String ids of the two entries of the choice menu
    private static int[] menuItems = {
            3, 4
    };
    private static int variantCount;
    /**
     * One initializer assigns variantMap its six single-entry rows, sets variantCount to that
     * length (6) and sets lastVariant to 5.
     */
    private static int lastVariant = (variantCount = (variantMap = new int[][]{
            {4}, {0}, {3}, {1}, {2}, {5}
    }).length) - 1;
    /**
     * Assigns dropRates its nine three-int rows and sets dropRateCount to 9.
     */
    private static int dropRateCount = (dropRates = new int[][]{
        {0, 0, 15}, {1, 0, 16}, {2, 0, 17},
        {3, 0, 18}, {4, 0, 19}, {5, 0, 15}, {6, 0, 21},
        {7, 0, 22}, {8, 0, 23}
    }).length;
    private static int[] gameValues = new int[16];
    private static int stateTimer;
    private static int inputCooldown = 0;
    private static int animTimer = 0;
    private static int[] answerGrid = {30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE};
    private static boolean pendingRefresh = false;
    static Graphics graphics = null;
    private static Image bufferImage = null;
    /**
     * Indexed by key code; every screen here tests an entry with > 0 to mean pressed.
     */
    static byte[] keyStates;
    private static byte[] lastKeyStates;
    private static int frameNum = 0;
    private static int frameTime = 0;
    private static int nextState;
    private static boolean repaintAll;
    private static boolean needsRedraw;
    private static boolean dirtyOptions;
    private static boolean needsInit;
    private static boolean inputChanged;
    // [0] current entry, [1] previously drawn entry
    private static int[] menuCursor;
    /**
     * [0] means the highlighted entry must be redrawn; [1] additionally clears the strip behind
     * the new highlight before drawing.
     */
    private static boolean[] menuDirty;
    static int levelShownIndex;
    private static boolean metricUnits;
    static int selectedCar;
    private static int menuTimer;
    static Sprite[] sprites;
    private static byte[][] enemyOffsets;
    private static Image[][] tintCache;
    private static Sprite[] fonts;
    private static short[][] rewardTable;
    static int raceState;
    static int raceLap;
    static int raceTime;
    static int trackIndex;
    static int carIndex;
    static int gameMode;
    static int[] statTable;
    static int[] recordTable;
    private static int[] lapTimes;
    private static int[] bestTimes;
    static int[] positionTable;
    private static int[][] sparkles;
    private static int[] trackProgress;
    private static int menuMode;
    public static boolean inGame;
    private static boolean tutorialDisabled;
    private static int pendingScreen;
    private static boolean forceRedraw;
    private static String headerText;
    static boolean showRewards;
    private static int currentTrack;
    private static int raceStep;
    private static int raceTick;
    /**
     * Set to 50000 when a new game starts.
     */
    private static int money;
    private static int[] trackList;
    private static int focusIndex;
    private static int[] modeTable;
    private static int trackScroll;
    /**
     * Option list handed to setSubmenuItems by the new-game menu and the exit dialog.
     */
    private static final int[] confirmOptions;
    /**
     * Confirm dialog targets: confirmScreen is used when the lower entry is accepted, cancelScreen
     * for every other selection.
     */
    private static int confirmScreen;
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
    private static int bonusCount;
    /**
     * Bitmask with bit id set for every unlocked platform id.
     */
    private static int unlockedLevelSlots;
    private static int[] levelRewards;
    /**
     * Bitmask of earned trophies, bits 0 to 8; newTrophies holds the bits still waiting for the
     * popup.
     */
    private static int trophies;
    private static int newTrophies;
    private static int[] recordValues;
    private static int[] sessionValues;
    public static int elapsedTime;
    private static boolean tutorialStarted;
    private static boolean tutorialActive;
    private static int trophyCursor;
    private static int trophyScroll;
    private static boolean showInfo;
    // Entries of 5 ints: [0] trophy index, [2] description string id
    private static int[] trophyTable;
    private static int rewardDelay;
    private static int nitroCount;
    private static String[] textArgs;
    private static boolean expandArgs;
    private static int nitroTimer;
    private static int[][] raceGrid;
    private static byte[][] raceGridState;
    private static int mapOffsetX;
    private static int mapOffsetY;
    private static int cameraX;
    private static int cameraY;
    private static int cameraX2;
    private static int cameraY2;
    private static int playerX;
    private static int playerY;
    private static int playerZ;
    private static int currentGear;
    private static int currentLap;
    private static int nextCheckpoint;
    private static boolean raceStarted;
    private static boolean unlockedCar;
    private static boolean unlockedTrack;
    private static boolean unlockedMode;
    private static boolean unlockedExtra;
    private static boolean tutorialOffered;

    /**
     * Read a localized string and expand the escape characters '$'.
     *
     * @param key string id
     * @return the string, or null if there is none
     */
    private static String local(int key) {
        // When expandArgs is false, the string is returned as stored. Otherwise each '$' pair is
        // replaced: "$$" gives '$', "$0" to "$9" give textArgs[0..9], and a letter gives
        // textArgs[10..35], ignoring case. For example, with textArgs[1] = "2", "Lap $1" becomes
        // "Lap 2".
        String s = GameUtils.getString(key);
        if (s == null) return null;
        if (!expandArgs) return s;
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
        // Expansion applies to a single call only, so callers must set textArgs and expandArgs
        // again before each lookup that needs it.
        expandArgs = false;
        return s;
    }

    /**
     * Draw a filled rectangle using the currently active Graphics context.
     */
    private static void fillRect(int x, int y, int w, int h) {
        Sprite.fillRect(graphics, x, y, w, h);
    }

    /**
     * Draw an animated arrow cursor.
     */
    private static void drawCursor(boolean b, int x, int y, boolean b1) {
        int i = 0;
        // The frame alternates every four frames, 2/3 or 6/7 when b is set; the arrow is always
        // drawn at y 73.
        i = frameNum % 8 < 4 ? 2 : 3;
        if (b)
            i = frameNum % 8 < 4 ? 6 : 7;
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
        // Fetched through GameUtils.getString rather than local, so '$' arguments are not expanded
        // in the question text.
        confirmText = GameUtils.getString(textId);
    }

    /**
     * Update and draw the confirmation dialog prepared by setPending.
     */
    private static void updateMainMenu() {
        // On entry, or when pendingRefresh asks for it, the lower entry becomes the default choice
        // and any earlier target is cleared.
        if (needsInit || pendingRefresh) {
            forceRedraw = true;
            setScreenMode(-1, 0, false);
            choiceIndex = 1;
            pendingScreen = -1;
            pendingRefresh = false;
        }
        int i = 0;
        i = currentSlot();
        if (forceRedraw | needsRedraw) {
            graphics.setColor(0);
            paintRect(0, 0, 128, 160);
            sprites[32].drawFrame(graphics, 6, 64, 80, 0);
            fonts[0].setPalette(1);
            updateAvailability(i);
            // isItemReached is always queried right after updateAvailability for the same slot.
            // When the slot is not reached and the dialog is not for screen 65, only text 470 and
            // a single entry are shown, and the choice cannot be toggled or accepted.
            if (!isItemReached(i) && cancelScreen != 65) {
                drawTextBlock(wrapText(GameUtils.getString(470), 0, 118), 0, 64, 55, 3);
                sprites[28].drawFrame(graphics, 25, 64, 105, 0);
                drawTextAt(GameUtils.getString(1), 0, 64, 105, 3);
            } else {
                drawTextBlock(wrapText(confirmText, 0, 113), 0, 64, 55, 3);
                sprites[28].drawFrame(graphics, 25, 64, choiceIndex == 0 ? 85 : 105, 0);
                drawTextAt(GameUtils.getString(4), 0, 64, 85, 3);
                drawTextAt(GameUtils.getString(3), 0, 64, 105, 3);
            }
            forceRedraw = false;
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
                forceRedraw = true;
            }
        }
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            if (choiceIndex == 1) {
                updateAvailability(i);
                if (isItemReached(i) || cancelScreen == 65) {
                    if (!GameUtils.isSoundPlaying(0)) GameUtils.playSound(8, 0, 1);
                    pendingScreen = confirmScreen;
                    setScreen(pendingScreen);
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
            pendingScreen = cancelScreen;
            setScreen(pendingScreen);
            setPending(479, cancelScreen, confirmScreen);
            resetKeyPresses();
        } else {
            if (pendingScreen != -1) {
                setScreen(pendingScreen);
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
    private static void updateSelectMenu() {
        if (needsInit) {
            forceRedraw = true;
            setScreenMode(-1, 0, false);
            setSubmenuItems(confirmOptions);
            pendingScreen = -1;
        }

        // The info panel replaces the menu for as many frames as it takes the player to press
        // select.
        if (showInfo) {
            graphics.setColor(0);
            paintRect(0, 0, 128, 160);
            drawMenuBackground(false);
            sprites[32].drawFrame(graphics, 2, 64, 80, 0);
            fonts[0].setPalette(1);
            drawTextBlock(wrapText(GameUtils.getString(463), 0, 113), 0, 64, 80, 3);
            setScreenMode(-1, 0, false);
            if (keyStates[18] > 0 || keyStates[15] > 0 ||
                keyStates[6] > 0)
            {
                showInfo = false;
                pendingScreen = 75;
                repaintAll = true;
            }
            return;
        }

        if (needsRedraw) focusIndex = 0;
        
        scrollSubmenu(frameTime, true);

        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            // The low 28 bits of a modeTable entry hold the option id; the top four bits are
            // masked off.
            if ((modeTable[focusIndex] & 0x0fffffff) == 4) {
                if (!GameUtils.isSoundPlaying(0)) GameUtils.playSound(14, 0, 1);
                pendingScreen = 75;
            } else if ((modeTable[focusIndex] & 0x0fffffff) == 3) {
                if (!GameUtils.isSoundPlaying(0)) GameUtils.playSound(8, 0, 1);
                
                /// Start game
                
                money = 0;
                elapsedTime = 0;
                metricUnits = true;
                raceStarted = false;
                gameValues[8] = 0;
                money = 50000; // initial money
                
                mapOffsetX = 0;
                mapOffsetY = 0;
                cameraX = 0;
                cameraY = 0;
                cameraX2 = 0;
                cameraY2 = 0;
                
                setLevel(0, true);
                trophies = 0;
                tutorialOffered = false;

                // The first nine base values are stored as 20.12 fixed point (5 becomes 5 << 12 =
                // 20480); the other nine are copied unchanged.
                for (int i = 0; i < 18; i++) {
                    if (i < 9)
                        recordValues[i] = LevelData.baseValues[i] << 12;
                    else
                        recordValues[i] = LevelData.baseValues[i];
                }

                sessionValues = new int[6];
                for (int i = 0; i < 6; i++) {
                    sessionValues[i] = 0;
                }

                playerX = 0;
                for (int i = 0; i < 2; i++) {
                    setCarState(i, 0);
                }
                playerZ = 0;
                playerY = 0;
                bonusCount = 0;
                raceStep = 0;
                raceTick = 0;

                currentGear = 1;
                currentLap = 1;
                nextCheckpoint = 1;

                for (int i = 0; i < trackProgress.length; i++)
                    trackProgress[i] = 0;

                nitroCount = 10;
                nitroTimer = 0;
                
                for (int i = 0; i < raceGrid.length; i++)
                    for (int k = 0; k < raceGrid[i].length; k++)
                        raceGridState[i][k] = 0;
                
                saveGame();
                
                /// Unlock first level in trip
                
                levelRewards = new int[9];
                // Sets the unlock bit of platformIds[1] in unlockedLevelSlots.
                initLevel();
                
                if (0 < trackList.length) {
                    updateAvailability(trackList[1]);
                    currentTrack = trackList[1];
                    trackScroll = 0;
                    raceTick = 0;
                }

                // pendingScreen is still -1 here, so the menu stays and the next frame shows the
                // info panel.
                showInfo = true;
            }
        }
        if (pendingScreen != -1) {
            setScreen(pendingScreen);
            return;
        }

        if (forceRedraw) {
            drawMenuBackground(false);
            drawPrompt(459);
            forceRedraw = false;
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
    private static void drawPrompt(int k) {
        String s;
        int i=0;

        if (k == 459) {
            s = wrapText(GameUtils.getString(k), 0, 123);
            drawTextBlock(s, 0, 64, 67, 3);
            i=3;
        } else {
            s = wrapText(GameUtils.getString(k), 0, 118);
            fonts[0].setPalette(4);
            fonts[0].drawString(graphics, s, 64, 55, 17);
            i=2;
        }
        fonts[0].setPalette(1);
        
        if (k != 26) {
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
        if (needsInit) {
            int k = 27;
            forceRedraw = true;
            headerText = GameUtils.getString(k);
            setScreenMode(-1, 1, false);
            setSubmenuItems(confirmOptions);
            pendingScreen = -1;
        }

        scrollSubmenu(frameTime, true);

        if (keyStates[18] > 0 || keyStates[15] > 0 ||
            keyStates[6] > 0)
        {
            if ((modeTable[focusIndex] & 0x0fffffff) == 4) {
                // Any exception from starting the sound is swallowed, so the screen change still
                // happens.
                try {
                    GameUtils.playSound(14, 0, 1);
                } catch (Exception exception) {}
                
                pendingScreen = 18;
            } else if ((modeTable[focusIndex] & 0x0fffffff) == 3) {
                GameUtils.stopSounds();
                GameUtils.playSound(8, 0, 1);
                GloftFGT3.instance.destroyApp(true);
            }
        }
        if (pendingScreen != -1) {
            setScreen(pendingScreen);
            return;
        }
        
        boolean flag;
        if (flag = forceRedraw | needsRedraw) {
            graphics.setColor(0);
            drawPanelArea(0, 0, 128, 160);
            sprites[32].drawFrame(graphics, 6, 64, 80, 0);
            forceRedraw = false;
            drawPrompt(26);
        }
    }

    /**
     * Clear the per-level reward table.
     */
    private static void resetStats() {
        levelRewards = new int[9];
    }

    /**
     * Unlocks the platform whose id is stored in platformIds[1].
     */
    private static void initLevel() {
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
        unlockedLevelSlots |= 0x00000001 << id;
    }

    /**
     * Return the availability of a level.
     *
     * @param id Id of the level to query.
     * @return boolean true if available, false otherwise.
     */
    private static boolean hasPlatform(int id) {
        // Tests the same bit that unlockPlatforms sets.
        return (((unlockedLevelSlots & (0x00000001 << id)) != 0)? true : false);
    }

    /**
     * Update and draw the two-entry choice menu.
     */
    private static void updateChoiceMenu(int mode) {
        if (needsInit) {
            setScreenMode(-1, 1, false);
        }
        if (needsRedraw) {
            focusIndex = 0;
        }
        // Set on every frame, so the full-redraw branch below runs each time.
        repaintAll = true;
        if (repaintAll || dirtyOptions) {
            if (needsInit || inputChanged || dirtyOptions) {
                // A new or changed menu starts with the cursor on the first entry.
                menuCursor[0] = menuCursor[1] = 0;
            }
            menuDirty[0] = true;
        }
        if (repaintAll) {
            drawBackground(0, 0, 128, 160);
            fonts[0].setPalette(1);
            // Entries are laid out from y 61 in 17-pixel steps: 40 - 6 + 27 = 61, then 78.
            int y = 40;
            graphics.setColor(0);
            paintRect(0, 0, 128, 160);
            y -= 6;
            fonts[0].setPalette(2);
            drawStringId(78, 0, 64, 32, 3);
            fonts[0].setPalette(1);
            y += 27;
            for (int i = 0; i < 2; i++) {
                drawChoiceItem(y, i);
                y += 17;
            }
            repaintAll = false;
            menuDirty[0] = false;
        } else if (menuDirty[0]) {
            // redraw only the entries whose highlight changed
            graphics.setColor(0);
            Sprite.fillPlain(graphics, 0, 54, 26, 52);
            if (menuDirty[1]) {
                Sprite.fillPlain(graphics, 34, 74 + menuCursor[0] * 17, 94, 12);
            }
            drawChoiceItem(80 + menuCursor[0] * 17, menuCursor[0]);
            if (menuCursor[0] != menuCursor[1]) {
                drawChoiceItem(80 + menuCursor[1] * 17, menuCursor[1]);
            }
            menuDirty[0] = false;
        }
        // Stores the drawn entry so the next frame can tell whether the highlight moved.
        menuCursor[1] = menuCursor[0];
        // Navigates menuItems.length entries with keys 11 and 12. Entry 0 opens screen 41. Entry 1
        // opens screen 66 during a game with a shown level, otherwise screen 18.
        if (navigateMenu(0, menuItems.length, 11, 12, true)) {
            switch (menuCursor[0]) {
                case 0:
                    setScreen(41);
                    break;
                case 1:
                    if (inGame && levelShownIndex >= 0) {
                        setScreen(66);
                    } else {
                        setScreen(18);
                    }
                    GameUtils.playSound(0, 0, 1);
                    break;
                default:
                    break;
            }
            resetMenu();
        }
    }

    private static void drawChoiceItem(int y, int index) {
        // A pending refresh moves a cursor resting on entry 0 to entry 1 once; the flag is shared
        // with updateMainMenu and cleared here on the first item drawn.
        if (menuCursor[0] == 0 && pendingRefresh) {
            menuCursor[0] = 1;
        }
        pendingRefresh = false;
        if (menuCursor[0] == index) {
            sprites[28].drawFrame(graphics, 25, 64, y, 0);
        }
        fonts[0].setPalette(1);
        drawStringId(menuItems[index], 0, 64, y, 3);
    }

    private static void updateHintScreen() {
        if (needsInit) {
            inGame = false;
            headerText = "";
            setScreenMode(-1, 1, false);
            forceRedraw = true;
        }
        // Select leaves only when the tutorial is enabled, can be shown and has already been
        // offered; otherwise the hint stays up.
        if ((keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) && !tutorialDisabled && canShowTutorial() && tutorialOffered) {
            setScreen(101);
        }
        if (forceRedraw | needsRedraw) {
            drawMenuBackground(true);
            String s = wrapText(GameUtils.getString(471), 0, 100);
            drawTextPanel();
            fonts[0].drawText(graphics, s, 64, 75, 3);
        }
    }

    private static void updateNoticeScreen() {
        if (needsInit) {
            inGame = false;
            headerText = "";
            setScreenMode(-1, 1, false);
            forceRedraw = true;
        }
        // Any select press moves to screen 4.
        if (keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) {
            setScreen(4);
        }
        if (forceRedraw | needsRedraw) {
            drawMenuBackground(true);
            String s = wrapText(GameUtils.getString(472), 0, 100);
            drawTextPanel();
            fonts[0].drawText(graphics, s, 64, 75, 3);
        }
    }

    private static void initSparkles() {
        for (int i = 0; i < 10; i++) {
            // Ten sparkles, each given a random value from GameUtils.random(0, 2048) and another
            // from GameUtils.random(0, 50).
            sparkles[i][0] = GameUtils.random(0, 2048);
            sparkles[i][1] = GameUtils.random(0, 50);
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
        if (newTrophies != 0) {
            int shown = 0;
            headerText = GameUtils.getString(42);
            drawMenuBackground(false);
            // The trophy icon sprite is loaded from pack "/5" only on demand; a load failure is
            // printed and the popup carries on.
            if (sprites[40] == null) {
                try {
                    GameUtils.openPack("/5");
                    loadSprite(40, false);
                    GameUtils.closePack();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            int i;
            // Scans from bit 8 downward and draws at most three set bits, in rows 30 pixels apart
            // from y 43.
            for (i = 8; i >= 0 && shown < 3; i--) {
                if (isBitSet(newTrophies, i)) {
                    sprites[40].drawFrame(graphics, trophyIcon(i), 22, 43 + shown * 30, 0);
                    drawTextBlock(wrapText(GameUtils.getString(trophyNameId(i)), 0, 53), 0, 49, 43 + shown * 30, 2);
                    shown++;
                }
            }
            setScreenMode(-1, 1, false);
            if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
                // Select clears every bit from the index where the scan stopped up through bit 8.
                // When fewer than three bits were set, the scan ends at -1, so all bits are
                // cleared.
                for (; i < 9; i++) {
                    newTrophies &= ~(1 << i);
                }
            }
        }
        if (newTrophies == 0) {
            // With nothing left to show, the icon sprite is released before leaving.
            sprites[40] = null;
            if (unlockedCar || unlockedTrack || unlockedMode || unlockedExtra) {
                nextState = 83;
            }
            // The first eligible tutorial offer overrides the unlock screen 83, because it is
            // assigned to nextState afterwards.
            if (!tutorialDisabled && canShowTutorial() && !tutorialOffered && !tutorialStarted) {
                tutorialOffered = true;
                tutorialStarted = true;
                tutorialActive = true;
                nextState = 7;
            }
            rewardDelay = 0;
            showRewards = false;
            setScreen(nextState);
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
        if (needsInit) {
            showInfo = false;
            setScreenMode(2, 0, false);
            menuMode = 9;
            forceRedraw = true;
        }
        if (showInfo) {
            sprites[32].drawFrame(graphics, 2, 64, 80, 0);
            fonts[0].setPalette(1);
            int selected = trophyCursor;
            int i = 0;
            int textId;
            // Searches trophyTable in 5-int strides for the entry whose first value equals the
            // cursor; textId stays -1 if no entry matches.
            while (true) {
                if (i >= trophyTable.length) {
                    textId = -1;
                    break;
                }
                if (trophyTable[i] == selected) {
                    textId = trophyTable[i + 2];
                    break;
                }
                i += 5;
            }
            drawTextBlock(wrapText(GameUtils.getString(textId), 0, 113), 0, 64, 80, 3);
            setScreenMode(2, -1, false);
            if (keyStates[19] > 0) {
                setScreenMode(2, 0, false);
                showInfo = false;
                repaintAll = true;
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
            forceRedraw = true;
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
            forceRedraw = true;
            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.playSound(11, 0, 1);
            }
        } else if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[6] > 0) {
            showInfo = !showInfo;
            repaintAll = true;
        } else if (keyStates[19] > 0) {
            if (!GameUtils.isSoundPlaying(0)) {
                GameUtils.stopSounds();
                GameUtils.playSound(14, 0, 1);
            }
            trophyCursor = 0;
            trophyScroll = 0;
            repaintAll = true;
            setScreen(64);
            // Frees the icon sprite on leaving, so the next visit reloads it.
            sprites[40] = null;
            System.gc();
            return;
        }
        if (forceRedraw || needsRedraw || repaintAll) {
            headerText = GameUtils.getString(42);
            drawMenuBackground(false);
            if (sprites[40] == null) {
                try {
                    GameUtils.openPack("/5");
                    loadSprite(40, true);
                    sprites[40].cacheFrames();
                    GameUtils.closePack();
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
                    if (isBitSet(trophies, index)) {
                        sprites[40].drawFrame(graphics, trophyIcon(index), 22, 43 + row * 30, 0);
                    } else {
                        // locked trophy icon
                        sprites[40].drawFrame(graphics, 12, 22, 43 + row * 30, 0);
                    }
                    drawTextBlock(wrapText(GameUtils.getString(trophyNameId(index)), 0, 83), 0, 43, 43 + row * 30, 2);
                    row++;
                }
            }
            drawSoftKeyHint(64, 150);
            forceRedraw = false;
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
}

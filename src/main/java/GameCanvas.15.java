/*
 * Holds the game's shared static state and the helpers that use it: reward-table lookups, applying
 * race outcomes to career and challenge progress bitmasks, per-mode best records and three-entry
 * leaderboards, reward flags, a key-driven debug menu, gradient fills and price/label text
 * formatting. Every field is static, so the race, reward and menu code all read and write the same
 * counters and masks. The progress paths change their masks and arrays and then call saveGame. The
 * text helpers all build into the single textResult buffer, so a caller must read it before the
 * next formatting call overwrites it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas
        extends Canvas
        implements Runnable {
    private static int[] menuPositions = {12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    private static int[] tempValues = new int[16];
    private static int[] shortSequence = {30, 29, 31, 33, -2147483648};
    private static int[] longSequence = {30, 29, 31, 33, -2147483648, -2147483648};

    static Graphics screenGraphics = null;
    static byte[] keyStates;
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    private static int frameCounter;
    private static int tickCounter;
    private static Graphics bufferGraphics;
    private static Sprite activeSprite;
    static int raceType;
    private static int trackIndex;
    static boolean needsRefresh;
    private static String showMessage1;
    private static int animationTick;
    static Sprite[] sprites;
    private static Image[][] imageSets;
    private static Image backgroundImage;
    static Sprite cursorSprite;
    private static String titleText;
    static int originX;
    static int originY;
    private static Image[] images;
    static int frameIndex;
    static int menuIndex;
    static int selectedMode;
    private static byte[] levelData;
    private static byte[] carData;
    static int[] scoreTable;
    static int[] timeTable;
    static byte[] flagData;
    private static short[] shortTable;
    static Car playerCar;
    static int raceMode;
    static int carResetPosition;
    private static int gameState;
    private static int lastTime;
    private static int lastScore;
    private static int gameMode;
    public static boolean raceFinished;
    private static boolean careerMode;
    private static boolean challengeMode;
    static boolean raceWon;
    private static int money;
    /**
     * Shared output buffer: formatNumber, formatPrefixed and formatTagged leave their result here,
     * and formatCost and drawItemText read it right after.
     */
    private static StringBuffer textResult;
    private static int earnedRewards;
    private static int newRewards;
    /**
     * Three entries per (mode, slot) pair, stored at mode*9 + slot*3; see insertSorted.
     */
    private static int[] leaderboardScores;
    /**
     * One best value per mode and car index, stored at mode*3 + carIdx; 0 marks an empty record.
     */
    private static int[] bestRecords;
    public static int totalScore;
    /**
     * Flat records of five ints: the id at offset 0, a value at +1, a limit at +3 and a bonus at
     * +4.
     */
    private static int[] rewardTable;
    private static int rewardsEarnedNow;
    private static int rewardPoints;
    private static String[] messageArgs;
    private static boolean escapeNext;
    private static boolean isFirstRun;
    private static String showMessage;
    private static String[] placeholders;
    private static int currentItem;
    private static int[][] shopEntries;
    private static int menuLayout;
    private static int currencyType;
    private static int levelCount;
    private static int currentLevel;
    private static int currentStage;
    private static int stageCount;
    private static int trackStage;
    private static int unlockedTracks;
    private static int unlockedCars;
    private static int unlockedUpgrades;
    private static int completedStages;
    private static int wonLevels;
    /**
     * Bit trackIndex*3 + trackStage is set when that stage has been won in career mode.
     */
    private static int completedTrackStages;
    private static int unlockedItems;
    private static boolean finalStageUnlocked;
    private static boolean nextLevelUnlocked;
    private static boolean nextTrackStageUnlocked;
    private static boolean hintsEnabled;
    private static int nextLevel;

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
        prepareResult();
        if (resultCode <= 2 && raceWon) {
            if (careerMode && resultCode == 0) {
                // The bit index packs three stages per track: track 1, stage 2 gives 1*3+2 = 5, so
                // mask 32.
                if ((completedTrackStages & 1 << trackIndex * 3 + trackStage) == 0) {
                    completedTrackStages |= 1 << trackIndex * 3 + trackStage;
                }
                // trackStage stops at 2, so the bit index stays inside this track's three bits.
                if (trackStage < 2) {
                    ++trackStage;
                    if (isTrackStageLocked(trackIndex, trackStage)) {
                        nextTrackStageUnlocked = true;
                        unlockTrackStage(trackIndex, trackStage);
                    }
                }
            } else if (challengeMode) {
                if (currentStage != stageCount - 1) {
                    completeStage(currentLevel, currentStage);
                    // the last stage opens once all the others are completed
                    boolean allCompleted = true;
                    for (int i = 0; i < stageCount - 1; i++) {
                        if (!isStageCompleted(currentLevel, i)) {
                            allCompleted = false;
                            break;
                        }
                    }
                    if (allCompleted && !isStageUnlocked(currentLevel, stageCount - 1)) {
                        unlockStage(currentLevel, stageCount - 1);
                        finalStageUnlocked = true;
                    }
                } else {
                    completeStage(currentLevel, currentStage);
                    // nextLevel is assigned inside the condition, so it is already currentLevel+1
                    // when isLevelUnlocked runs. For the last level, isLevelUnlocked receives
                    // levelCount before the bounds test is evaluated.
                    if (!isLevelUnlocked(nextLevel = currentLevel + 1) && nextLevel < levelCount) {
                        setLevelUnlocked(nextLevel, true);
                        nextLevelUnlocked = true;
                    }
                    // Reward items are handed out only while nextLevelUnlocked is set and this
                    // level lists at least one item.
                    if (nextLevelUnlocked && Levels.rewardItems[currentLevel].length > 0) {
                        for (int i = 0; i < Levels.rewardItems[currentLevel].length; i++) {
                            unlockItem(Levels.rewardItems[currentLevel][i]);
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
    private static void adjustLimit(int lApoc, int carIdx) {
        switch (lApoc) {
            case 0:
                if (bestRecords[lApoc * 3 + carIdx] > lastTime || bestRecords[lApoc * 3 + carIdx] == 0)
                    bestRecords[lApoc * 3 + carIdx] = lastTime;
                insertSorted(lApoc, carIdx, lastTime, false);
                break;
            case 1:
                if (bestRecords[lApoc * 3 + carIdx] < lastScore || bestRecords[lApoc * 3 + carIdx] == 0)
                    bestRecords[lApoc * 3 + carIdx] = lastScore;
                insertSorted(lApoc, carIdx, lastScore, true);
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
    private static void insertSorted(int lc, int slot, int newScore, boolean isRev) {
        int[] leaderboard = leaderboardScores;
        int pos = -1;
        int baseOffset = lc * 3 * 3 + slot * 3;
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
        final int mode = gameMode;
        rewardsEarnedNow = 0;
        if (raceFinished) {
            if (careerMode && mode == 0) {
                boolean allStages = true;
                // Tests the first six bits of completedTrackStages, which are tracks 0 and 1 with
                // three stages each.
                for (int i = 0; i < 6; i++) {
                    if ((completedTrackStages & 1 << i) == 0) {
                        allStages = false;
                        break;
                    }
                }
                if (allStages) {
                    newRewards |= 1 << 1;
                }
            }
            if (raceType == 0 && raceWon) {
                if (mode == 0) {
                    if ((wonLevels & 1 << currentLevel) == 0) {
                        wonLevels |= 1 << currentLevel;
                    }
                    newRewards |= 1 << 3;
                    boolean allWon = true;
                    for (int i = 0; i < levelCount; i++) {
                        if ((wonLevels & 1 << i) == 0) {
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
            if (totalScore >= 245760) {
                newRewards |= 1 << 5;
            }
            if (raceType == 2 && raceWon) {
                newRewards |= 1 << 6;
            }
        }
        // The all-levels-unlocked reward is checked even when no race has finished.
        boolean allLevels = true;
        for (int i = 0; i < levelCount; i++) {
            if (!isLevelUnlocked(i)) {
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
        // Each new reward's bonus goes both to the running rewardPoints total and to this call's
        // rewardsEarnedNow.
        for (int k = 0; k < 9; ++k) {
            if (isBitSet(newRewards, k)) {
                rewardPoints += findRewardBonus(k);
                rewardsEarnedNow += findRewardBonus(k);
            }
        }
        saveGame();
        return newRewards != 0;
    }

    /**
     * Clears and clips the 128x160 area, then draws the labels. On each call it checks keyStates
     * entries in a fixed order. The first positive entry applies its change and leaves through
     * changeState(18), so at most one change happens per call. Setting a mask to -1 sets all its
     * bits.
     */
    private static void drawCheatMenu() {
        screenGraphics.setColor(0);
        fillArea(0, 0, 128, 160);
        clipArea(0, 0, 128, 160);
        screenGraphics.setColor(16777215);
        drawString("Cheat state", 5, 20, 0);
        drawString("3: unclock all Track", 5, 80, 0);
        drawString("7: unclock all Car", 5, 60, 0);
        drawString("9: unclock all rewards", 5, 100, 0);
        drawString("8: add money", 5, 120, 0);
        setSoftKeys(2, -1, false);
        if (keyStates[9] > 0) {
            money += 100000;
            changeState(18);
            return;
        }
        if (keyStates[4] > 0) {
            unlockedTracks = -1;
            unlockedCars = -1;
            unlockedUpgrades = 0;
            completedStages = 0;
            changeState(18);
            return;
        }
        if (keyStates[8] > 0) {
            unlockedItems = -1;
            changeState(18);
            return;
        }
        if (keyStates[10] > 0) {
            earnedRewards = -1;
            changeState(18);
            return;
        }
        if (keyStates[19] > 0) {
            changeState(18);
        }
    }

    /**
     * Each keyStates test is an independent if, so several can fire in one call. Most of them mark
     * the race won with raceMode 0 and call finishGame, ignoring any exception it throws.
     * playerCar.resetPosition is then set back to carResetPosition.
     */
    private static void applyCheats() {
        if (keyStates[2] > 0) {
            unlockedTracks = -1;
            unlockedCars = -1;
            unlockedUpgrades = -1;
            hintsEnabled = false;
            careerMode = false;
            completedStages = -1;
            gameState = 5;
            raceWon = true;
            needsRefresh = true;
            raceMode = 0;
            try {
                finishGame();
            } catch (Exception localException1) {
            }
            playerCar.resetPosition = carResetPosition;
        }
        if (keyStates[4] > 0) {
            gameState = 5;
            raceWon = true;
            needsRefresh = true;
            raceMode = 0;
            try {
                finishGame();
            } catch (Exception localException2) {
            }
            playerCar.resetPosition = carResetPosition;
        }
        if (keyStates[2] > 0) {
            gameState = 5;
            raceWon = true;
            needsRefresh = true;
            raceMode = 0;
            try {
                finishGame();
            } catch (Exception localException3) {
            }
            playerCar.resetPosition = carResetPosition;
            // Sets stage bits 0 up to levelCount*stageCount-1 in completedStages.
            for (int i = 0; i < levelCount * stageCount; i++) {
                completedStages |= 1 << i;
            }
        }
        if (keyStates[8] > 0) {
            playerCar.resetPosition = carResetPosition;
            raceMode = 0;
            needsRefresh = true;
            raceWon = true;
            try {
                finishGame();
            } catch (Exception localException4) {
            }
        }
        // Ends the race as lost and restores raceMode from selectedMode instead of 0.
        if (keyStates[10] > 0) {
            playerCar.resetPosition = carResetPosition;
            raceWon = false;
            needsRefresh = true;
            raceMode = selectedMode;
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
    private static void setMessage(int cost, String text) {
        messageArgs[0] = text;
        escapeNext = true;
    }

    /**
     * formatNumber leaves the digits in textResult. They are copied behind the \2 marker, and
     * options 0 and 1 add \1 followed by text 19 or 442. When isFirstRun is set, the rebuilt order
     * is number, text, suffix; otherwise it is suffix, text, number.
     */
    private static void formatPrefixed(int messageNumber, int option, String text) {
        formatNumber(messageNumber, -1);
        String costStr = new StringBuffer().append("\\2").append(textResult.toString()).toString();
        String moneyMsg = "";
        if (option == 0)
            moneyMsg = new StringBuffer().append("\\1").append(loadText(19)).toString();
        else if (option == 1) {
            moneyMsg = new StringBuffer().append("\\1").append(loadText(442)).toString();
        }
        // The buffer is emptied only after the number was copied out, because the result is
        // rebuilt in the same buffer.
        textResult.delete(0, textResult.length());
        if (isFirstRun) {
            textResult.append(costStr);
            textResult.append(text);
            textResult.append(moneyMsg);
        } else {
            textResult.insert(0, moneyMsg);
            textResult.insert(moneyMsg.length(), text);
            textResult.append(costStr);
        }
    }

    /**
     * Same layout as formatPrefixed, but the suffix is only the \1 marker for options 0 and 1 and
     * empty otherwise.
     */
    private static void formatTagged(int cost, int option, String text) {
        formatNumber(cost, -1);
        String costStr = new StringBuffer().append("\\2").append(textResult.toString()).toString();
        String moneyMsg = "";
        if (option == 0)
            moneyMsg = "\\1";
        else if (option == 1) {
            moneyMsg = "\\1";
        }
        textResult.delete(0, textResult.length());
        if (isFirstRun) {
            textResult.append(costStr);
            textResult.append(text);
            textResult.append(moneyMsg);
        } else {
            textResult.insert(0, moneyMsg);
            textResult.insert(moneyMsg.length(), text);
            textResult.append(costStr);
        }
    }

    /**
     * The last shop row also gets a price appended: getPrice(column)*50000, formatted with
     * currencyType set to 0. That write to the shared currencyType persists after this call.
     */
    private static String formatCellLabel(int row, int column, boolean enabled) {
        String label = formatCost(shopEntries[row][column], false);
        if (row == shopEntries.length - 1) {
            int price = getPrice(column);
            int cost = price * 50000;
            currencyType = 0;
            formatPrefixed(cost, currencyType, " ");
            label = new StringBuffer().append(label).append((Object) textResult).toString();
        }
        return label;
    }

    /**
     * The ids 30, 70, 1500000 and 4000000 are formatted as amounts into textResult, stored as the
     * message argument, and shown through text 400. When boughtFirst is set, the text id moves up
     * by 13 (for example, 30 gives 413), and the two large amounts always use 413.
     */
    private static String formatCost(int messageId, boolean boughtFirst) {
        int textId;
        switch (messageId) {
            case 30:
            case 70:
                formatTagged(messageId, 1, " ");
                setMessage(0, textResult.toString());
                textId = 400;
                break;
            case 1500000:
            case 4000000:
                formatTagged(messageId, 0, " ");
                setMessage(0, textResult.toString());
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
                int price = getPrice(slot);
                int cost = price * 50000;
                formatPrefixed(cost, 0, " ");
                setMessage(0, textResult.toString());
                textId = 412;
            }
        }
        return loadText(textId);
    }

    /**
     * For text 473, the first placeholder found in the loaded text is replaced by
     * getPrice(currentItem), unscaled, between the \2 and \1 markers. Any other id is shown as
     * loaded.
     */
    private static void drawItemText(int id, int w, int h) {
        switch (id) {
            case 473:
                String _s = loadText(id);
                for (int i = 0; i < placeholders.length; ++i) {
                    int idx;
                    if ((idx = _s.indexOf(placeholders[i])) < 0)
                        continue;
                    formatPrefixed(getPrice(currentItem), currencyType, " ");
                    _s = new StringBuffer().append(_s.substring(0, idx)).append("\\2").append((Object) textResult).append("\\1").append(_s.substring(idx + placeholders[i].length())).toString();
                    break;
                }
                showMessage(_s, w, h);
                break;
            default:
                showMessage(loadText(id), w, h);
        }
    }


    /**
     * title and prompt are text ids, and -1 means absent. Only the present ids are passed to
     * setMenuItems. The right soft key shows title unless menuLayout is 4. The raw message is
     * kept, and a copy wrapped to width 124 is stored in showMessage1.
     */
    private static void showMessage(String message, int title, int prompt) {
        if (menuLayout != 4) {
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
            int[] options = new int[]{title, prompt};
            setMenuItems(-1, options, 2);
        }

        showMessage = message;
        showMessage1 = wrapText(message, 0, 124);

    }
}

/*
 * Drives several screens of a game on a 128x160 canvas: a seven-entry menu, the end-of-round
 * result tally, and the splash and title screens. It also holds helpers for options, volume, text
 * substitution, image rows and swapping the drawing target. All state lives in static fields
 * shared by these methods. Each screen method is called repeatedly and checks flags such as
 * firstEntry and needsRepaint to decide what to set up and what to redraw. The result screen is a
 * small state machine: finishGame closes a round, then updateResultScreen walks the tally stages
 * through advanceStage and animates a running total until a key leaves the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Everything below is static, so there is a single shared copy of the screen state for the whole
 * program.
 */
public final class GameCanvas extends Canvas implements Runnable {

    private static int[] dotPositions = new int[] {
            12, 61, 78, 57,
            87, 59, 103, 65,
            142, 59, 87, 103
        };
        /**
         * Label ids for the seven menu entries drawn by showResultScreen; an entry's index in this
         * array is also its cursor value.
         */
        private static int[] menuIconIds = new int[] {
            78, 1, 4, 2, 3, 5, 6
        };
        /**
         * Label ids for the two option rows in drawMenuItem, so only idx 0 and 1 can be passed
         * there.
         */
        private static int[] frameSizes = new int[] {
            7, 8
        };
        private static int[] pairIndices = new int[] { 3, 4 };
        private static int[] angleSteps = new int[] {
            30, 29, 31, 33, Integer.MIN_VALUE
        };
        private static int[] angleStepsExt = new int[] {
            30, 29, 31, 33, Integer.MIN_VALUE, Integer.MIN_VALUE
        };
        private static int[] angleStepsShort = new int[] { 30, 29, 31, 33 };

        static Graphics graphics = null;
        private static Image backImage = null;
        private static Graphics backGraphics = null;
        /**
         * Per-key state read by the screens; a value above zero counts as pressed.
         */
        static byte[] keyStates;

        private static byte[] tileBuffer;
        static boolean paused = false;
        private static long elapsedBase;
        /**
         * Milliseconds or ticks elapsed since the last frame; the result tally subtracts it from
         * the stage countdown on every call.
         */
        private static int frameDelta = 0;

        private static byte inputMode;
        private static boolean needsRedraw2;
        private static boolean forceRedraw;
        private static boolean dirtyOptions;
        /**
         * Set on the first call after a screen change, so one-time setup runs before the per-frame
         * code.
         */
        private static boolean firstEntry;
        private static boolean inputChanged;
        static int frameDelta2;
        private static Graphics backBuffer;

        private static Image logoImage;

        private static byte[] saveBuffer;

        /**
         * Index 0 holds the highlighted menu entry and index 1 the entry highlighted on the
         * previous frame.
         */
        private static int[] animFrames3;
        private static boolean[] flags;

    static int bonusCount;

           private static int currentPage;

    private static int[] carPosition;
    static boolean roundOver;

   private static String lastMessage;
   private static String statusText;
   private static int[] statValues;
   private static boolean altMode;
   static boolean soundEnabled;
   static boolean musicEnabled;
   private static boolean extraOption;
   static Sprite[] sprites;
   private static Graphics auxGraphics;
   private static Sprite[] fonts;
   private static String statusText2;
   static int stateIndex;
   static int menuIndex;
   static int menuCount;
   static int menuOffset;
   static int[] resultValues;
   static int carClass;
   private static boolean hasTutorial;
   private static int cellIndex;
   private static int[] segmentTimes;
   private static int bannerKind;
   private static int bannerTimer;
   private static int bannerFrame;
   private static int[] costTable;
   /**
    * Current tally stage of the result screen, which is also the index into costTable.
    */
   private static int slotScoreA;
   /**
    * Time left in the current tally stage; when it reaches zero or below, the next stage starts.
    */
   private static int slotScoreB;
   private static int currentRound;
   /**
    * Total currently shown on the result bar, animated from barMid toward barTo.
    */
   private static int barFrom;
   private static int barTo;
   private static int barMid;
   private static int roundBonusBase;
   private static int roundBonusExtra;
   static int bonusA;
   static int bonusB;
   private static int bonusExtra;
   static int bonusC;
   static int bonusD;
   private static int penaltyTimer;
   static int slotIndexAb;
   private static int[] roundBonuses;
   private static int[][] levelTimeTable;
   private static int[] bonusValues;
   private static String helpText2;
   private static String aboutText;
   private static long messageTime;
   public static boolean isCareer;
   private static boolean hasBonus;
   private static int nextScreen;
   private static boolean needsRepaint;
   private static int scoreFrames;
   static int defaultFlags;
   private static String titleText;
   static boolean cursorLocked;
   private static int bonusTotal;
   /**
    * Shared scratch buffer; the code reads it right after formatNumber and formatTime, and
    * substitutes the text into its own strings.
    */
   private static StringBuffer textBuffer;
   private static int questionIndex;


/**
 * Draws and runs the seven-entry menu. On entry, or when options or input changed, it repaints the
 * full background. Entries are drawn 12 pixels apart starting at y 65, and the highlighted one
 * gets a cursor frame and palette 2. When the cursor call reports a selection, the selected index
 * picks the action.
 */
private static void showResultScreen() {
        if (firstEntry) {
            graphics.setColor(0);
            Sprite.fillArea(graphics, 0, 0, 128, 160);
            Sprite.setClipArea(graphics, 0, 0, 128, 160);
            drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
            drawOverlay();
            needsRepaint = true;
            // Starting with both the current and the previous cursor at entry 1 keeps the first
            // repaint from treating the cursor as moved.
            animFrames3[0] = (animFrames3[1] = 1);
        }
        setScreenMode(-1, 14, false);

        if (needsRedraw2) {
            if (dirtyOptions || firstEntry || inputChanged) {
                needsRepaint = true;
                graphics.setColor(0);
                Sprite.fillArea(graphics, 0, 0, 128, 160);
                Sprite.setClipArea(graphics, 0, 0, 128, 160);
                drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
                drawOverlay();
                animFrames3[0] = (animFrames3[1] = 1);
                animFrames3[0] = (animFrames3[1] = 1);
            }
            flags[0] = true;
        }
        if (needsRepaint) {
            drawPanel(0, 33, 128, 127);
            graphics.setColor(0);
            fillClipped(0, 35, 128, 125);
            fillRect(0, 33, 128, 100);
            drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
            drawPanel(0, 0, 128, 160);

            fonts[0].setPalette(1);
            int menuTop = getMenuStartY(7, 0, 15, 14);
            menuTop -= 6;
            fonts[1].setPalette(1);
            drawLabel(0, 1, 64, menuTop - 2, 3);
            int itemY = 65;

            for (int item = 0; item < 7; ++item) {
                    // In the locked layout every row gets 2 extra pixels of spacing, added before
                    // the row's position is used.
                    if (cursorLocked) {
                        itemY += 2;
                    }
                    // Without the tutorial the first entry is skipped
                    if (!hasTutorial && item == 0) {
                        // Advancing item inside the loop makes this pass draw entry 1 instead, so
                        // the loop still ends after entry 6 with one row fewer.
                        ++item;
                        itemY += 7;
                    }
                    // In the locked layout entry 2 is replaced by entry 3 in the same way, and the
                    // row spacing stays unchanged.
                    if (cursorLocked && item == 2) {
                        ++item;
                    }
                    int index = item;
                    int y = itemY;

                    if (animFrames3[0] == index) {
                        sprites[28].paintFrame(graphics, 26, 64, y, 0);
                        fonts[0].setPalette(2);
                    } else {
                        fonts[0].setPalette(1);
                    }

                    drawLabel(menuIconIds[index], 0, 64, y, 3);
                    itemY += 12;
                }
                flags[0] = false;
                needsRepaint = false;
            }
            drawDirArrows(64, 55, 149);
            if (animFrames3[0] == 3) {
                flags[0] = true;
            }
            // Remembering the cursor before moving it lets the next frame tell whether the
            // highlight changed.
            animFrames3[1] = animFrames3[0];
            if (moveCursorHorizontal(0, menuIconIds.length, 11, 12, true)) {
                switch (animFrames3[0]) {
                    case 0:
                        String supportUrl;
                        if ((supportUrl = ((MIDlet) GloftFGT3.instance)
                                .getAppProperty("URL-SUPPORT")) != null) {
                            if (!supportUrl.toLowerCase().startsWith("http://")) {
                                supportUrl = "http://" + supportUrl;
                            }
                            try {
                                String url;
                                if (!(url = ((MIDlet) GloftFGT3.instance)
                                    .getAppProperty("URL-SUPPORT"))
                                    .toLowerCase()
                                    .startsWith("http://")) {
                                    url = "http://" + url;
                                }
                                ((MIDlet) GloftFGT3.instance)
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
        if (animFrames3[0] == idx) {
            sprites[28].paintFrame(graphics, 26, 64, dy, 0);
            fonts[0].setPalette(2);
        } else {
            fonts[0].setPalette(1);
        }

        // Entries 0 and 1 show an on/off suffix
        int id = -1;
        if (idx == 0) {
            id = soundEnabled ? 10 : 9;
        } else if (idx == 1) {
            id = musicEnabled ? 10 : 9;
        }

        if (id != -1) {
    drawTextAt(
                new StringBuffer().append(GameUtils.getString(frameSizes[idx]))
                    .append(GameUtils.getString(id))
                    .toString(),
                0, 64, dy, 3);
            return;
        }


        drawLabel(frameSizes[idx], 0, 64, dy, 3);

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
        GameUtils.setVolume(0, (!soundEnabled
            && !musicEnabled ? 0 : vol));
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

        // Rows are moved from the bottom up because each destination lies further on than its
        // source, so rows not yet moved are not overwritten first. Each old slot is zeroed after
        // its value is copied.
        for (int row = height - 1; row >= 0; row--) {
            offset -= shift;
            int base = row * width;
            for (int col = 0; col < width; col++) {
                buf[base + offset + col] = buf[base + col];
                buf[base + col] = 0x000000;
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
     * Converts with GameUtils.convertUnits and then divides by 1000 with integer truncation, so a
     * converted 2999 gives 2.
     */
    static int toSeconds(int ms) {
       int seconds = GameUtils.convertUnits(ms);
        return seconds/1000;
    }

    /**
     * In altMode the value is returned unchanged. Otherwise the converted value is scaled by 10/36
     * with truncation, so a converted 72 gives 20 and 35 gives 9.
     */
    private static int toSpeedUnits(int value) {
        if (altMode) {
            return value;
        }
        return GameUtils.convertUnits(value) * 10 / 36;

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
             // When no '%' is left, or the '%' is the last character, the rest of the format is
             // appended and pos becomes -1 to end the loop.
             if ((pos = text.indexOf('%', pos)) < 0
                || pos == text.length() - 1) {
                result = new StringBuffer().append(result)
                    .append(text.substring(start))
                    .toString();
                pos = -1;
            } else if (
                (digit = text.charAt(pos + 2) - 48) < 0
                    || digit > 9) {
                // If the character two places after '%' is not a digit, the '%' is kept as text
                // and the search resumes just past it.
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
     * Copies carClass into currentRound as a side effect, then returns true only for classes below
     * 3.
     */
    private static boolean checkStageLimit() {
        currentRound = carClass;


        if (carClass < 3) {
            return true;
        }
        return false;
    }

    /**
     * Ends the current round. It stops sounds and clears keys first, so no held key carries over
     * into the result screen. In career mode with cursorLocked set, the round's total score is
     * added to bonusTotal before round and flag updates run. Finally it plays one of two jingles
     * and asks for a redraw.
     */
    static void finishGame() {
        GameUtils.stopAllSounds();
        clearKeyState();
        roundOver = true;
        if (isCareer && cursorLocked) {
            bonusTotal += computeTotalScore();
            if (hasBonus) {
                adjustLimit(currentPage, questionIndex);
            }
            handleKey(currentRound);
           updateFlags();

        }

        GameUtils.playSound(cursorLocked ? 5 : 6, 0, 1);
        needsRedraw2 = true;


    }

/**
 * While bannerTimer is positive, draws the banner frame with the text string bannerKind and counts
 * the timer down by frameDelta2. A bannerKind of -1 means no banner is shown.
 */
private static void drawBonusBanner(int unused1, int unused2) {
        if (bannerKind == -1) {
            return;
        }
        if (bannerTimer > 0) {
            sprites[26].paintFrame(
                graphics, 4, 64,
                40, 0);

            graphics.setColor(0x3F3F3F);
            fillRect(12 + 23,
                40 + 7, 50 + 9, 10 + 2);
            fonts[1].drawString(graphics,
                GameUtils.getString(bannerKind),
                64, 50, 17);

            bannerTimer -= frameDelta2;
        } else {
            // Banner timed out: play the closing animation, then hide it
            int frameCount = sprites[26].getAnimFrameCount(0);
            // bannerFrame advances by one on each call, so the closing animation takes frameCount
            // calls. After that bannerKind is set to -1 and the banner stops drawing.
            sprites[26].paintAnimFrame(graphics, 0,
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
     * roundBonuses, or in career mode when bonusCount is nonzero and cursorLocked is false.
     */
    private static int getRoundBonus() {
        if (currentRound >= roundBonuses.length) {
            return 0;
        }
       if (isCareer && bonusCount !=0 && !cursorLocked) {
            return 0;
        }
        return roundBonuses[
            currentRound];
    }

    /**
     * Pays a bonus only when cursorLocked is set. The limit for each level is that level's table
     * entry times 1000, passed through toSeconds, then multiplied by the number of segments. The
     * first level whose limit the summed segment time beats picks the bonus, so levels must go
     * from the tightest limit to the loosest.
     */
    private static int getTimeBonus() {
        if (!cursorLocked) {
            return 0;
        }
        int total = 0;

        for (int i = 0;
            i < segmentTimes.length;
            ++i) {
            total += segmentTimes[i];
        }
        for (int level = 0;
            level < levelTimeTable[cellIndex].length;
            ++level) {
            if (total < toSeconds(
                levelTimeTable[cellIndex][level] * 1000)
                * segmentTimes.length) {
                return bonusValues[level];
            }
        }
        return 0;

    }

    /**
     * Round bonus, time bonus and the five separate bonuses, added as they stand; finishGame adds
     * this sum to bonusTotal.
     */
    private static int computeTotalScore() {
        return getRoundBonus() + getTimeBonus()
            + bonusA + bonusB + bonusC
            + bonusD + bonusExtra;

    }

    // Moves the score tally to the given stage; each stage counts one bonus into the bar
    private static boolean advanceStage(int stage) {
        // Asking for a stage past costTable leaves the stage and the bar unchanged, sets the
        // countdown to zero and returns false.
        if (stage >= costTable.length) {
            slotScoreB = 0;
            return false;
        }
        slotIndexAb = 0;
        // costTable gives how long a stage stays on screen. Outside career mode only stages 0 to 2
        // last; later stages get zero time and move on at the next update.
        if (isCareer || stage <= 2) {
            slotScoreB = costTable[stage];
        } else {
            slotScoreB = 0;
        }
        // Every stage from the current one up to the target is replayed, so a jump such as
        // advanceStage(10) leaves the bar values the last replayed case set. Each case puts barMid
        // and barFrom at the total before its bonus and barTo at the total after it.
        for (int step = slotScoreA; step <= stage; ++step) {
            switch (step) {
                case 0:
                    barFrom = (barTo = 0) ;
                    break;
                case 1:
                    break;
                case 2:
                    barFrom =
                        (barMid = (barTo =
                            0));
                    barTo += roundBonusBase;
                    break;
                case 3:
                    barFrom =
                        (barMid = (barTo =
                            roundBonusBase));
                    barTo += roundBonusExtra;
                    break;
                case 4:
                    barFrom =
                        (barMid =
                            (barTo =
                                roundBonusBase
                                    + roundBonusExtra));
                    barTo += bonusA;
                    break;
                case 5:
                    barFrom =
                        (barMid =
                            (barTo =
                                roundBonusBase
                                    + roundBonusExtra
                                    + bonusA
                                    + bonusB));
                    barTo += bonusC;
                    break;
                case 6:
                    barFrom =
                        (barMid =
                            (barTo =
                                roundBonusBase
                                    + roundBonusExtra
                                    + bonusA
                                    + bonusB
                                    + bonusC));
                    barTo += bonusD;
                    break;
                case 7:
                    barFrom =
                        (barMid =
                            (barTo =
                                roundBonusBase
                                    + roundBonusExtra
                                    + bonusA));
                    barTo += bonusB;
                    break;
                case 8:
                    barFrom =
                        (barMid =
                            (barTo =
                                roundBonusBase
                                    + roundBonusExtra
                                    + bonusA
                                    + bonusB
                                    + bonusC
                                    + bonusD));
                    barTo += bonusExtra;
                    break;
                case 9:
                    barFrom =
                        (barMid =
                                roundBonusBase
                                    + roundBonusExtra
                                    + bonusA
                                    + bonusB
                                    + bonusC
                                    + bonusD
                                    + bonusExtra);
                    barMid = (barTo = barMid);
                    barFrom = barTo;
                    barTo += bonusExtra;
            }
        }
        // The tally stage is stored only after the bar values are settled, so the loop above
        // starts from the old stage.
        slotScoreA = stage;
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
            if (amount > 0 && slotScoreA != 10) {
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
            advanceStage(0);
            if ((defaultFlags & 1) != 0) {
                roundBonusBase = getRoundBonus();
            } else {
                roundBonusBase = 0;
            }

            roundBonusExtra = getTimeBonus();
            barTo = 0;
            barFrom = 0;
            penaltyTimer = 0;

            titleText = GameUtils.getString(72);
            setScreenMode(-1, 1, false);
            needsRepaint = true;
            resetMenuState();
        }

        handleKeys(false, 4);

        int elapsed = frameDelta;
        int stageLength = costTable[slotScoreA];
        // progress is taken before the subtraction. With a stage length of 1000 and 250 left,
        // progress is 750. For barMid 100 and barTo 300, the shown total becomes 100 +
        // 200*750/1000 = 250.
        int progress = stageLength - slotScoreB;
        slotScoreB -= elapsed;
        if (slotScoreB <= 0) {
            advanceStage(slotScoreA + 1);
        } else {
            // Animate the bar between the previous and the new total
            if (slotScoreA >= 2 && slotScoreA < 9) {
                barFrom = barMid
                    + (barTo - barMid) * progress
                    / stageLength;
            }
            if (penaltyTimer > 0
                && (penaltyTimer -= elapsed) < 0) {
                penaltyTimer = 0;
            }
        }

        needsRepaint = true;
        if (keyStates[18] > 0 || keyStates[15] > 0 || keyStates[18] > 0 || keyStates[6] > 0) {
            // First key press skips the tally, the next one leaves the screen
            boolean skipped = false;
            // The first press jumps straight to stage 10 and shows everything. A press once the
            // tally is already past stage 9 leaves the screen, choosing the career target by
            // hasBonus, or saving record 0 outside career mode.
            if (slotScoreA < 9) {
                advanceStage(10);
                skipped = true;
            } else if (slotScoreA < 10) {
                advanceStage(10);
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
                cellIndex = 0;
                nextScreen = 18;
                setScreen(18);
                try {
                    GameUtils.saveRecord(0);
                } catch (Exception e) {
                }
            }
        }
        if ((needsRepaint | forceRedraw)) {
            int top = 0;
            drawMenuBackground(false);

            fonts[0].setPalette(1);

            // Later stages add more rows. The row offsets are fixed, so, for example, the bonusB
            // row at stage 7 sits below the bonusC and bonusD rows.
            if (slotScoreA >= 1) {
                if (!isCareer) {
                    // Non-career mode shows only two rows, so its block starts 20 pixels lower
                    // than the career layout.
                    top = 85;
                } else {
                    top = 65;
                }

                fonts[0].setPalette(2);
                if (cursorLocked) {
                    fonts[0].drawString(graphics,
                        GameUtils.getString(461),
                        64, 20, 1);
                } else {
                    fonts[0].drawString(graphics,
                        GameUtils.getString(462),
                        64, 20, 1);
                }
                fonts[0].setPalette(1);
                if (!isCareer) {
                    if (slotScoreA >= 2) {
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
                                        .getString(79));
                                break;
                            case 1:
                                textBuffer
                                    .append(GameUtils
                                        .getString(80));
                                break;
                            default:
                                textBuffer
                                    .append(GameUtils
                                        .getString(81));
                        }
                        drawLabeledValue(
                            GameUtils
                                .getString(73),
                            textBuffer
                                .toString(),
                            getRoundBonus(),
                            0, top - 30);
                    }

                    if (slotScoreA >= 3) {
                        int totalTime = 0;
                        for (int i = 0;

                            i < segmentTimes.length;
                            ++i) {
                            totalTime += segmentTimes[i];
                        }
                        // The summed segment time is formatted into textBuffer and passed as the
                        // value text, so the time bonus amount itself is not drawn on this row.
                        formatTime(totalTime, true, true,
                            false);
                        drawLabeledValue(
                            GameUtils
                                .getString(74),
                            textBuffer
                                .toString(),
                            getTimeBonus(),
                            0, top - 17);
                    }
                } else {
                    if ((defaultFlags & 1) != 0
                        && slotScoreA >= 2) {
                        // Passing "" instead of text makes drawLabeledValue show the signed bonus
                        // amount.
                        drawLabeledValue(
                            GameUtils
                                .getString(73),
                            "",
                            getRoundBonus(),
                            0, top - 30);
                    }

                    if (slotScoreA >= 3) {
                        drawLabeledValue(
                            GameUtils
                                .getString(74),
                            "",
                            getTimeBonus(),
                            0, top - 17);
                    }
                    if (slotScoreA >= 4) {
                        drawLabeledValue(
                            GameUtils
                                .getString(382),
                            null,
                            bonusA, 0,
                            top - 4);
                    }
                    if (slotScoreA >= 7) {
                        drawLabeledValue(
                            GameUtils
                                .getString(385),
                            null,
                            bonusB, 0,
                            top + 35);
                    }
                    if (slotScoreA >= 8) {
                        drawLabeledValue(
                            GameUtils
                                .getString(386),
                            null,
                            bonusExtra,
                            0,
                            top + 48);
                    }
                    if (slotScoreA >= 5) {
                        drawLabeledValue(
                            GameUtils
                                .getString(383),
                            null,
                            bonusC, 0,
                            top + 9);
                    }
                    if (slotScoreA >= 6) {
                        drawLabeledValue(
                            GameUtils
                                .getString(384),
                            null,
                            bonusD, 0,
                            top + 22);
                    }
                    if (slotScoreA >= 2) {
                        graphics.setColor(16777215);
                        drawLine(9,
                            top + 57, 119,
                            top + 57);
                        drawTextAt(
                            GameUtils
                                .getString(76),
                            0, 10,
                            top + 65, 20);
                        // The running bar total goes below a separator line and grows toward barTo
                        // while a stage animates.
                        formatNumber(
                            barFrom, 19);
                        drawTextAt(
                            new StringBuffer()
                                .append(
                                    barFrom > 0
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
                drawTitle(64, 150);
            }

            needsRepaint = false;
        }
    }
    /**
     * Fills the screen white and shows the wrapped help text with a sprite for the first 6144
     * milliseconds after messageTime, then the wrapped about text from that moment on.
     */
    private static void drawSplashScreen() {
        drawPanel(0, 0, 128, 160);
        graphics.setColor(0xffffff);
        fillClipped(0, 0, 128, 160);
        fonts[0].setPalette(0);
        // The help text is shown for a few seconds before the about text
        if (System.currentTimeMillis() - messageTime < 6144L) {

            measureText(
            wrapText(helpText2, 0, 128)
            , 0,64, 25, 17);
            sprites[41].paintFrame(graphics, 1, 10, 100, 0);
            return;
        }
        measureText(
        wrapText(aboutText, 0, 128)
        ,0,64, 3, 17);
    }

    private static void drawTitleScreen() {
        try {
            // The hint is chosen only once, while statusText2 is null or empty. It loads string
            // table 2 from pack "/3", picks a random string, and wraps it to 126 pixels. Any
            // failure is swallowed so the title still draws without a hint.
            if (statusText2 == null || statusText2 == "") {
                // Pick a random hint from the text pack
                GameUtils.openPack("/3");
                GameUtils.loadStringTable(2);
                GameUtils.closePack();
                statusText2 = wrapText(statusText2 = GameUtils.getString(GameUtils.randomInt(0, GameUtils.stringCount)), 0, 126);
            }
        } catch (Exception e) {
        }

        setScreenMode(-1, -1, false);
        drawPanel(0, 0, 128, 160);
        graphics.setColor(0);
        fillClipped(0, 0, 128, 160);
        drawGradient(graphics, 0, 0, 128, 60, 0xFF0000, 0, 3);
        drawOverlay();

        graphics.setColor(0xFF0000);
        Sprite.drawRectArea(graphics, -1, 153, 129, 6);
        graphics.setColor(0);
        fillClipped(0, 154, 128, 5);

        measureText(statusText2, 0,
            64, 89, 3);

        // The bottom line is the bytes in saveBuffer decoded as UTF-8. Decoding errors are ignored
        // and the line is then left out.
        byte[] message = saveBuffer;

        try {
            fonts[0].drawTextLine(graphics,
                new String(message, "UTF-8"),
                64, 151, 33, false);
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
     * Makes drawing go to the off-screen backGraphics and keeps the real target in backBuffer.
     * Each call must be matched by popGraphics, since a second push would overwrite the saved
     * target.
     */
    private static void pushGraphics() {
        backBuffer = graphics;
        graphics = backGraphics;
    }

    /**
     * Restores the target saved by pushGraphics and clears the saved slot.
     */
    private static void popGraphics() {
        graphics = backBuffer;
        backBuffer = null;
    }

}

/*
 * Runs the per-frame race logic and heads-up display for a 128 by 160 pixel MIDP canvas.
 * updateRace advances the player, ghost and opponent cars, works out race position, and moves the
 * camera, background parallax and screen shake. updateHud steps the start countdown and then,
 * while racing, the boost bar, the score ticker, bonus messages and the rev needle. Each HUD block
 * runs only when its bit is set in blockFlags. The drawing helpers render the gauge, score,
 * high-score tables and banner into the shared static graphics, so all of these methods work
 * through the class's static fields rather than through instances.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas
extends Canvas
implements Runnable {
    private static int[] menuPositions = new int[]{12, 61, 78, 57, 87, 59, 103, 65, 142, 59, 87, 103};
    /**
     * Shared drawing target for the helpers below, which draw on it directly instead of taking a
     * Graphics argument.
     */
    static Graphics graphics = null;
    private static byte[] resourceData;
    private static byte[] levelData;
    private static int savedTick = 0;
    /**
     * When set, drawGauge repaints the gauge frame and labels and skips its small-change early
     * exit.
     */
    private static boolean fullRedraw;
    static int frameTime;
    private static byte[] settingsData;
    private static boolean[] optionFlags;
    static int menuMode;
    static boolean isRaceFinished;
    static int[] trackValues;
    private static int lastPosition;
    private static int rpmNeedle;
    private static int rpmNeedleBase;
    static Sprite[] sprites;
    private static Graphics bannerGraphics;
    private static Sprite[] fonts;
    private static boolean shakeDisabled;
    private static int cameraOffset;
    private static int cameraCurve;
    private static int cameraPitch;
    private static int cameraSegment;
    private static int cameraSegmentPos;
    private static int cameraHeight;
    private static int cameraShift;
    private static int smoothedDrift;
    static int curveBase;
    static int slopeBase;
    static int horizonY;
    private static int backgroundScrollFar;
    private static int backgroundBaseFar;
    private static int backgroundYFar;
    private static int backgroundScrollNear;
    private static int backgroundBaseNear;
    private static int backgroundYNear;
    private static int parallaxFar;
    private static int parallaxNear;
    private static int horizonOffset;
    private static int panelColor;
    static int trackIndex;
    static int segmentCount;
    static int[] segmentCurves;
    static int[] segmentSlopes;
    static Car playerCar;
    static Car ghostCar;
    static Car opponentCar;
    static int racePosition;
    private static int entryIndex;
    static int animTick;
    static boolean inLongCurve;
    private static int shakeDuration;
    private static int shakeRemaining;
    private static int shakeAmplitudeX;
    private static int shakeAmplitudeY;
    private static int shakeSign;
    private static int shakeStrength;
    private static int shownGaugeValue;
    /**
     * Bit mask: updateRace sets bit 1 when the race position changes. updateHud reads 8 for the
     * boost bar, 0x10 for the score ticker and banking of points, 0x800 for bonus messages and
     * 0x1000 for the rev needle.
     */
    public static int blockFlags;
    private static int lastSegment;
    private static int countdownTime;
    private static int countdownProgress;
    /**
     * In updateHud, 1 is the start countdown and 2 is racing; any other value does nothing.
     */
    private static int raceState;
    private static boolean maxRevAwarded;
    private static int bestPosition;
    private static long maxRevTime;
    private static int lastBonusSegment;
    private static int bonusStreak;
    private static int bonusTotal;
    private static int lastSideSegment;
    private static int sideStreak;
    private static int bonusRpmLimit;
    /**
     * -1 means no message is active, so postMessage accepts any priority.
     */
    private static int messagePriority;
    private static int messageTimer;
    private static int pendingPoints;
    private static int messageAge;
    private static int messageType;
    static boolean skipMessageCheck;
    private static int boostBar;
    private static int barWidth;
    private static int boostBarMark;
    static boolean boostActive;
    private static String bannerText;
    private static int bannerTimer;
    private static int bannerOffset;
    private static int displayedScore;
    private static int score;
    private static int scoreStep;
    private static Marker markerAnimation;
    private static int rowCount;
    private static int[] highScores;
    private static int gaugeDirty;
    private static boolean opponentsEnabled;
    static boolean ghostEnabled;
    private static int currentTime;
    private static int currentScore;
    public static boolean isCareer;
    private static StringBuffer timeText;
    static int positionFlash;

    /**
     * Called once per frame with the elapsed time; only the block for the current raceState runs.
     */
    private static void updateHud(int delta) {
        if (playerCar.segment != lastSegment) {
            lastSegment = playerCar.segment;
        }
        switch (raceState) {
            case 1: {
                // When the countdown runs out it is clamped to 0 and the state switches to racing.
                // The return means the racing blocks first run on the next call.
                countdownTime -= delta;
                countdownProgress = 0 * countdownTime / 800;
                if (countdownTime <= 0) {
                    countdownTime = 0;
                    setRaceState(2);
                    return;
                }
                break;
            }
            case 2: {
                if ((blockFlags & 8) != 0) {
                    int tick = savedTick;
                    if (playerCar.crashed) {
                        boostActive = false;
                        Car.resetBoost();
                    } else {
                        // Scales the boost level to pixels. For example, level 300 of max 600 with
                        // barWidth 40 gives 20; a level above max is clamped to the full width.
                        boostBar = Car.boostLevel * barWidth / Car.boostMax;
                        if (boostBar > barWidth) {
                            boostBar = barWidth;
                        }
                        // With no reserve the mark collapses onto the bar end, so nothing extra is
                        // shown.
                        if (Car.boostReserve > 0) {
                            boostBarMark = Car.boostMark * barWidth / Car.boostMax;
                        } else {
                            boostBarMark = boostBar;
                        }
                    }
                }
                // The shown score climbs by scoreStep per frame and never overshoots. For example,
                // shown 90, real 100 and step 25 gives 115, which is clamped to 100.
                if ((blockFlags & 0x10) != 0 && score > displayedScore) {
                    displayedScore += scoreStep;
                    if (displayedScore > score) {
                        displayedScore = score;
                    }
                }
                if ((blockFlags & 0x800) != 0 && !isRaceFinished) {
                    // Dropping below the redline rearms the max-rev award and clears its timer, so
                    // the hold has to start again.
                    if (playerCar.rpm < playerCar.redline) {
                        maxRevAwarded = false;
                        maxRevTime = 0L;
                    }
                    if (playerCar.sideSlip <= 0) {
                        sideStreak = 0;
                    }
                    // resetMessages sets -1; this seeds the current position so the first racing
                    // frame isn't taken as an overtake.
                    if (bestPosition == -1) {
                        bestPosition = racePosition;
                    }
                    if (playerCar.bonusState == 0) {
                        bonusStreak = 0;
                    }
                    // Suppresses bonus detection for exactly one frame.
                    if (skipMessageCheck) {
                        skipMessageCheck = false;
                    } else if (racePosition < bestPosition) {
                        bestPosition = racePosition;
                        postMessage(0, "" + GameUtils.getText(32) + "\\0", Clock.messageTime, 50, 1);
                    } else if (playerCar.sideSlip > 0 && !playerCar.crashed) {
                        // Awarded at most once per segment, so a long slide pays once for each
                        // segment it crosses.
                        if (playerCar.segment != lastSideSegment) {
                            lastSideSegment = playerCar.segment;
                            ++sideStreak;
                            postMessage(1, "", Clock.messageTime, 50, 2);
                        }
                    } else if (playerCar.bonusState != 0) {
                        if (playerCar.segment != lastBonusSegment) {
                            lastBonusSegment = playerCar.segment;
                            ++bonusStreak;
                            ++bonusTotal;
                            // Pays 100 above bonusRpmLimit and 50 otherwise.
                            int points = playerCar.rpm > bonusRpmLimit ? 100 : 50;
                            postMessage(2, "", Clock.messageTime, points, 2);
                        }
                    } else if (playerCar.rpm >= playerCar.redline && !maxRevAwarded) {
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
                        messageTimer -= frameTime;
                    } else {
                        if ((blockFlags & 0x10) != 0 && pendingPoints > 0) {
                            addScore(pendingPoints);
                            pendingPoints = 0;
                        }
                        messagePriority = -1;
                        messageType = -1;
                    }
                }
                if ((blockFlags & 0x1000) != 0) {
                    int step = delta;
                    // The needle starts at Clock.gaugeStart and sweeps up to -gaugeStart units
                    // across the gear's range.
                    rpmNeedle = Clock.gaugeStart;
                    int gear = Car.gear;
                    // Neutral (gear 0) uses first gear's limits, so the indices below stay at 0 or
                    // above.
                    if (gear < 1) {
                        gear = 1;
                    }
                    int lowLimit = playerCar.gearLimits[gear - 1];
                    int highLimit = playerCar.gearLimits[gear];
                    // The lower bound drops by half the previous gear's span. With limits 0, 1000,
                    // 2000 in gear 2, low becomes 500 and high 2000, so after an upshift the
                    // needle doesn't start at zero.
                    if (gear > 1) {
                        lowLimit -= (lowLimit - playerCar.gearLimits[gear - 2]) / 2;
                    }
                    // Linear position within the range, clamped to 0..-gaugeStart. For example,
                    // gaugeStart -90 and rpm 1250 in the range above gives 750*90/1500 = 45.
                    int sweep = (playerCar.rpm - lowLimit) * (0 - Clock.gaugeStart) / (highLimit - lowLimit);
                    if (sweep > 0 - Clock.gaugeStart) {
                        sweep = 0 - Clock.gaugeStart;
                    } else if (sweep < 0) {
                        sweep = 0;
                    }
                    rpmNeedle += sweep;
                    // Eases the needle from rpmNeedleBase toward the target at a rate of step*5
                    // out of 4096. A 16 ms step moves it about 2% of the way.
                    rpmNeedle = approach(rpmNeedleBase, rpmNeedle, step * 5);
                    // near the top of the gear's range the needle jitters
                    if (playerCar.rpm >= highLimit - (Car.gear == 0 ? 4096 : (playerCar.gearLimits[Car.gear] - (Car.gear == 1 ? playerCar.gearLimits[Car.gear - 1] : playerCar.gearLimits[Car.gear - 1] - (playerCar.gearLimits[Car.gear - 1] - playerCar.gearLimits[Car.gear - 2]) >> 1)) * 6 / 100)) {
                        // Adds 0, 8, ... up to 56, cycling with animTick.
                        rpmNeedle += (animTick << 3) % 64;
                    }
                    if (isSegmentReady()) {
                        Marker marker = markerAnimation;
                        int duration;
                        // A negative tick or a zero frame duration freezes the marker. Otherwise
                        // the frame advances every duration ticks and wraps to 0 after the last
                        // frame unless holdLast is set.
                        if (marker.tick >= 0 && (duration = marker.sequence.frameDuration(marker.animation, marker.frame)) != 0) {
                            ++marker.tick;
                            if (duration <= marker.tick) {
                                marker.tick = 0;
                                ++marker.frame;
                                if (marker.frame >= marker.sequence.frameCount(marker.animation)) {
                                    if (marker.holdLast) {
                                        marker.animation = (short) (marker.sequence.frameCount(marker.animation) - 1);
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
        if (fullRedraw) {
            sprites[43].drawFrame(graphics, 24, x, y, 0);
            fonts[0].drawString(graphics, getLabel(22), x + 48, y + 2, 24);
            fonts[0].drawString(graphics, getLabel(23), x + 48, y + 14, 24);
            fonts[0].drawString(graphics, "" + toGaugeValue(0), x + 50, y + 14, 20);
        }
        if ((value = toGaugeValue(playerCar.rpm)) < 0) {
            value = 0;
        }
        // Above 30, changes smaller than 10 since shownGaugeValue are not redrawn unless a full
        // redraw is pending, which limits repaint flicker.
        if (value > 30 && Math.abs(value - shownGaugeValue) < 10 && !fullRedraw) {
            return;
        }
        if (fullRedraw || 0 != gaugeDirty) {
            // Limits repainting to a 20 pixel wide strip, half the frame's height, so only the
            // number area is refreshed.
            Sprite.setClip(graphics, x + 50, y + 2 - 2, 20, sprites[43].frameHeight(24) / 2);
            sprites[43].drawFrame(graphics, 24, x, y, 0);
            fonts[0].drawString(graphics, "" + toGaugeValue(0), x + 50, y + 2, 20);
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
        if (isRaceFinished && isCareer) {
            return;
        }
        sprites[28].drawFrame(graphics, 8, 1, 158, 0);
    }

    /**
     * Each row is 12 pixels high with a black 12 by 12 rank cell. A coloured value cell follows,
     * 45 pixels wide in menuMode 1 and 20 in menuMode 4; other modes draw only the rank cells.
     */
    private static void drawTableBackground(int x, int y) {
        for (int row = 0; row < rowCount; ++row) {
            graphics.setColor(0);
            fillBox(x, y + row * 12, 12, 12);
            graphics.setColor(4144959);
            if (menuMode == 1) {
                fillBox(x + 12, y + row * 12, 45, 12);
                continue;
            }
            if (menuMode != 4) continue;
            fillBox(x + 12, y + row * 12, 20, 12);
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
        if (entryIndex > 2) {
            first = 1;
        }
        for (int row = first; row < first + rowCount; ++row) {
            // The new entry's row shows currentTime on a red rank cell with palette 2. The palette
            // is set back to 1 before the next row.
            if (entryIndex == row) {
                graphics.setColor(0xFF0000);
                fillBox(71, 13 + (row - first) * 12, 12, 12);
                fonts[0].setPalette(2);
                fonts[0].drawString(graphics, "" + (row + 1), 77, 15 + (row - first) * 12, 17);
                // formatTime writes into the shared timeText buffer, which is read straight away
                // before the next call overwrites it.
                formatTime(currentTime, true, true, false);
                fonts[0].drawString(graphics, "" + timeText, 86, 15 + (row - first) * 12, 20);
                fonts[0].setPalette(1);
                continue;
            }
            // Rows below the new entry show the previous row's stored time, as the entry pushes
            // them down. With entryIndex 1, rows 0, 1 and 2 show highScores[0], currentTime and
            // highScores[1].
            int time = entryIndex < row ? highScores[row - 1] : highScores[row];
            fonts[0].drawString(graphics, "" + (row + 1), 77, 15 + (row - first) * 12, 17);
            formatTime(time, true, true, false);
            fonts[0].drawString(graphics, "" + timeText, 86, 15 + (row - first) * 12, 20);
        }
    }

    private static void drawScoreTable(int x, int y) {
        int unusedCount = 0;
        boolean notListed = true;
        drawTableBackground(100, 14);
        int first;
        if (entryIndex > 2) {
            first = 1;
        } else {
            first = 0;
        }
        // Checks whether currentScore already appears among the first rowCount stored scores.
        for (int row = 0; row < rowCount; ++row) {
            if (currentScore != highScores[row]) continue;
            notListed = false;
        }
        for (int row = first; row < first + rowCount; ++row) {
            int entry;
            if (row >= entryIndex) {
                if (row == entryIndex) {
                    entry = currentScore;
                } else if (notListed) {
                    entry = highScores[row - 1];
                } else {
                    entry = highScores[row];
                }
            } else {
                entry = highScores[row];
            }
            if (entryIndex == row) {
                graphics.setColor(0xFF0000);
                fillBox(100, 14 + (row - first) * 12, 12, 12);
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
        bonusTotal = 0;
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
            if ((blockFlags & 0x10) != 0 && pendingPoints > 0) {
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
    public static boolean isSegmentReady() {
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
        bannerTimer = 8192;
        bannerOffset = 0;
        if (bannerText != null) {
            GameUtils.drawPanel(bannerGraphics, 0, 0, 128, 50, 0xFF0000, 0);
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
        fillPanel(x - 55, y - 2, 55, 13);
        fonts[1].drawString(graphics, displayedScore + GameUtils.getText(40), x, y, 24);
    }

    // Moves from toward to by rate, a 12-bit fixed-point fraction clamped to 0..4096.
    private static int approach(int from, int to, int rate) {
        int scale = 4096;
        int floor = 0;
        int amount = rate;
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
            if (segmentCurves[playerCar.segment] != 0) {
                int directionChanges = 0;
                for (int ahead = 1; ahead <= 8; ++ahead) {
                    int curve = segmentCurves[(playerCar.segment + ahead) % segmentCount];
                    if (segmentCurves[playerCar.segment] * curve <= 0) {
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
        playerCar.updatePlayer(delta);
        playerCar.move(delta);
        if (ghostEnabled) {
            ghostCar.updateGhost(delta);
            ghostCar.move(delta);
        }
        if (opponentsEnabled) {
            opponentCar.updateAi(delta);
            opponentCar.move(delta);
        }
        playerCar.updateSegment();
        if (!playerCar.crashed) {
            if (opponentsEnabled && opponentCar.active) {
                opponentCar.updateSegment();
                opponentCar.resolveCollision();
            }
            if (ghostEnabled && ghostCar.active) {
                ghostCar.resolveCollision();
            }
        }
        if (opponentsEnabled) {
            if (!isRaceFinished) {
                // Position comes from the opponent's rank, plus one when the opponent is active
                // and distanceTo(playerCar) is above -100. It stays fixed once the race is
                // finished.
                racePosition = opponentCar.rank;
                if (opponentCar.active && opponentCar.distanceTo(playerCar) > -100) {
                    ++racePosition;
                }
            }
        } else {
            racePosition = 0;
        }
        // A change flags bit 1 for the HUD and plays a sound. positionFlash restarts only when the
        // position number grows.
        if (lastPosition != racePosition) {
            blockFlags |= 1;
            if (lastPosition < racePosition) {
                positionFlash = 0;
            }
            lastPosition = racePosition;
            GameUtils.playSound(19, 0, 1);
        }
        horizonY = 94 + (horizonOffset >> 1);
        cameraShift = 0;
        // Eases smoothedDrift toward sideSlip at a rate of delta*5 out of 4096, using the same
        // clamp as approach.
        smoothedDrift += Math.min(Math.max(delta * 5, 0), 4096) * (playerCar.sideSlip - smoothedDrift) >> 12;
        cameraSegment = playerCar.segment;
        // The camera sits 640+cameraOffset units behind the car within 1024-unit segments. A
        // negative result moves it into the previous segment, wrapping to the last one. For
        // example, progress 300 with offset 0 gives -340, which becomes 684 one segment back.
        if ((cameraSegmentPos = playerCar.segmentProgress - (640 + cameraOffset)) < 0) {
            cameraSegmentPos += 1024;
            if (--cameraSegment < 0) {
                cameraSegment += segmentCount;
            }
            // Sine table indices are masked to 0..2047. An offset of 512 is a quarter of that
            // range, so these reads are a quarter turn ahead of the curve angle.
            cameraCurve = -(segmentCurves[playerCar.segment] * playerCar.segmentProgress) >> 10;
            cameraHeight = (cameraHeight = (cameraHeight = playerCar.elevation) - (GameUtils.sineTable[512 - cameraCurve & 0x7FF] << 10 >> 12))
                    - (GameUtils.sineTable[512 - (cameraCurve + segmentCurves[playerCar.segment]) & 0x7FF] * playerCar.segmentProgress >> 12);
        } else {
            cameraCurve = segmentCurves[playerCar.segment] * (1024 - playerCar.segmentProgress) >> 10;
            cameraHeight = playerCar.elevation - (GameUtils.sineTable[512 - cameraCurve & 0x7FF] * playerCar.segmentProgress >> 12);
        }
        cameraHeight = cameraHeight;
        // Eases the pitch toward the camera segment's slope at a rate of delta*3 out of 4096.
        cameraPitch += Math.min(Math.max(delta * 3, 0), 4096) * (segmentSlopes[cameraSegment] - cameraPitch) >> 12;
        int curve = curveBase + (segmentCurves[playerCar.segment] * playerCar.segmentProgress >> 10);
        // Turns the accumulated curve into a 0..127 pixel scroll that wraps every 2048 units. A
        // larger parallax divisor makes that layer scroll more slowly.
        backgroundScrollFar = 128 * ((curve << 7) / parallaxFar & 0x7FF) >> 11;
        backgroundScrollNear = 128 * ((curve << 7) / parallaxNear & 0x7FF) >> 11;
        int slope = slopeBase + (segmentSlopes[playerCar.segment] * playerCar.segmentProgress >> 10);
        // Vertical shift from camera pitch, divided by each layer's parallax and raised by
        // horizonOffset.
        int pitchFar = ((GameUtils.sineTable[512 - cameraPitch & 0x7FF] << 13) / parallaxFar >> 12) + horizonOffset;
        int pitchNear = ((GameUtils.sineTable[512 - cameraPitch & 0x7FF] << 13) / parallaxNear >> 12) + horizonOffset;
        backgroundYFar = backgroundBaseFar + (slope << 2) / parallaxFar + pitchFar;
        backgroundYNear = backgroundBaseNear + (slope << 2) / parallaxNear + pitchNear;
        int elapsed = delta;
        // Shake strength fades in proportion to the time remaining. For example, 200 of 400 ms
        // left with shakeStrength 1 gives 2048, which is half the amplitude. The sign flips each
        // frame to jitter, and the offset is zeroed when time runs out.
        if (!shakeDisabled && shakeRemaining > 0) {
            int strength = (shakeRemaining * shakeStrength << 12) / shakeDuration;
            setShakeOffset((shakeAmplitudeX * strength >> 12) * shakeSign, (shakeAmplitudeY * strength >> 12) * shakeSign);
            shakeSign = -shakeSign;
            shakeRemaining -= elapsed;
            if (shakeRemaining <= 0) {
                setShakeOffset(0, 0);
            }
        }
    }
}

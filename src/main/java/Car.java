import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A car in the race, and the race state that all cars share.
 *
 * The track is GameCanvas.segmentCount segments of 1024 units; a car stands on segment
 * {@link #segment} at {@link #segmentProgress} units into it and {@link #sideOffset} units right
 * of the road centre. One race unit is 1/64 m, so a speed in m/s in 20.12 fixed point moves a car
 * speed * delta >> 18 units in a frame of delta (4096 = 1 s).
 *
 * Kinds: 0 is the player, 1 the rival (the opponent just ahead of the player, standing in for
 * every opponent in turn: the others live only in {@link #positions}), 2 the enemy, a slow car
 * that weaves into the player's lane, and 4 a traffic car, slower still, that comes onto an open
 * lane ahead of the player and leaves once passed.
 * Every car registers itself in {@link #cars} at the index of its kind (traffic at 3 and 4).
 */
final class Car {
    /** Length of a car along the track, in race units; closer cars touch. */
    private static final int CAR_LENGTH = 300;
    /** Width of a car, in race units; cars whose lateral positions are closer touch. */
    private static final int CAR_WIDTH = 160;
    /** Closing speed (20.12 m/s, 15 m/s) above which a hit wrecks the player instead of bumping. */
    private static final int CRASH_SPEED = 15 << 12;
    /** Gap kept between two opponents when the race starts, in race units. */
    private static final int OPPONENT_GAP = 3072;
    /** How far behind the player the rival must fall before the next opponent takes its place. */
    private static final int PASS_GAP = 2048;
    /** Time (4.12 s) a crashed car spins before the canvas re-places it. */
    private static final int SPIN_TIME = 6144;
    /** Time (4.12 s) the enemy stays away after leaving or after a respawn. */
    private static final int ENEMY_WAIT = 20480;
    /** Time (4.12 s) one dash of boost lasts. */
    private static final int DASH_TIME = 6144;
    /** Speed of the traffic (20.12 m/s, 90 km/h), below every racer's cruising speed. */
    private static final int TRAFFIC_SPEED = (90 << 12) * 10 / 36;
    /** Gap kept between two traffic cars as they come onto the road, in race units. */
    private static final int TRAFFIC_GAP = 2048;

    /** Every car built for this race, by kind: player, rival, enemy, then the two traffic cars. */
    static Car[] cars;
    /**
     * Opponents the rival does not stand for: row r holds {track distance, lateral position} of
     * the opponent in place r (0 = leading). The canvas allocates it with the track.
     */
    static int[][] positions;
    /** Current and full strength {current, max} of the opponents in places 0..4 (the last row
     *  serves every place from 4 on); a rival worn down to 0 drops out of the race. */
    static int[][] hitPoints = new int[5][2];
    /** Centres of the open lanes, built from the track at the start of a race. */
    static int[] lanes;
    /** Key slots read for the player: left, right, throttle, brake and dash, two slots each. */
    static byte[] keys;
    /** Image caches released by the canvas between races. */
    static Image lastImage, lastImage2;
    /** Colour blocks of the player's car record (RGB triples), kept for kind 0 only. */
    static byte[][] skins;
    /**
     * Sheets the canvas prepares: the player's (and the model the rival's scaled copies are made
     * from), its overlay (or null), traffic, and sheet 4 (tinted with the track colour; not
     * drawn here).
     */
    static Sprite playerSprite, playerOverlay, bodySprite, paintSprite;

    /** Boost stored for dashes, out of {@link #maxBoost}. */
    static int boost;
    /** Full boost when no upgrade doubles it; never 0, {@link #maxBoost} starts from it. */
    static int baseBoost = 300;
    /** Capacity of {@link #boost}; never 0, the boost bar divides by it. */
    static int maxBoost = 300;
    /** Boost earned (drifts, slipstream, checkpoints) that is still flowing into {@link #boost}. */
    static int boostReserve;
    /** Level {@link #boost} will reach once the reserve has flowed in; the bar marks it. */
    static int boostMark;
    /** Dashes made this race, and the time (4.12 s) until the next one is allowed. */
    static int dashCount, dashCooldown;
    /** The player's speed ceiling this frame (20.12 m/s); it has a value before the first race. */
    static int maxSpeed = (200 << 12) * 10 / 36;
    /** Speed (20.12 m/s) the player keeps off the road; the canvas sets it to maxSpeed / 3. */
    static int speedCap;
    /** Time (4.12 s) left of the slow-down after a bump; the canvas eases its time scale by it. */
    static int recoverTime;
    /** Index in {@link #cars} of the car touching the player, or -1: a touch counts once. */
    static int focusCar = -1;
    /** Index in {@link #cars} of the car the player is slipstreaming, or -1. */
    static int targetIndex = -1;
    /** Traffic cars on the road, and the index in {@link #cars} of the one last placed (-1 = none). */
    static int activeCount, activeIndex = -1;
    /** 1 while the race runs, 2 once the player has finished; the rival stops overtaking then. */
    static int stage;
    /** Curve-warning arrow, -1 = none; the canvas switches it off with the warnings option. */
    static int curveHint;
    /** The player's gear as the rev needle shows it: a copy of the player's gearIndex. */
    static int gear;

    /** 0 player, 1 rival, 2 enemy, 4 traffic. */
    int kind;
    /** Draw list: 0 and 4 get a shadow under them (record byte for cars read from /6). */
    int type;
    /** Whether the car is on the track, moved and drawn. */
    boolean active;

    /** Record values: top speed with a dash (20.12 m/s), acceleration (20.12 m/s per second). */
    int topSpeed, accel;
    /** The record's four speeds (20.12 m/s); [1] is the top of the gearbox. */
    int[] recordSpeeds = new int[4];
    /** Top speed without a dash: recordSpeeds[1]. */
    int gearboxTop;
    /** Speeds bounding the gears: gear g runs from gearLimits[g - 1] to gearLimits[g]. */
    int[] gearLimits;
    /**
     * Record tuning: [0] grip and [1] brakes (4096 = 1.0), [2] mass, [6] percent of chance per
     * segment that an AI driver moves into the player's lane, [9] AI cruising speed in km/h.
     */
    short[] params;
    /** Mass, params[2]. */
    int baseMass;

    /** Segment the car stands on, 0..tileCount-1. */
    int segment;
    /** Position inside the segment, 0..1023. */
    int segmentProgress;
    /** Lateral position: 0 is the road centre, +-worldWidth the road edges. */
    int sideOffset;
    /** Times this car has come round to segment 0. */
    int laps;
    /**
     * The player: its laps ({@link #laps}; 1 on the first lap). The rival: the place of the
     * opponent it stands for, 0 = leading; the player's place follows from it.
     */
    int rank;
    /** {@link #rank} before this frame's move. */
    int lastRank;
    /** Speed, 20.12 m/s; the rev needle reads it against the gear's limits. */
    int carSpeed;
    /** Speed near the top of the gearbox; holding it pays a bonus. */
    int redline;
    /** Gear 1..gearLimits.length-1, 0 = neutral at the grid. */
    int gearIndex;
    /** Drift amount, above 0 while the player slides through a bend. */
    int sideSlip;
    /** 1 while the player slipstreams another car. */
    int bonusState;
    /** Steering: -1 left, 0 straight, 1 right. */
    int turn;
    /** The AI's target lateral position. */
    int targetOffset;
    /** Per-car timer (4.12 s): the player's spin after a crash, the enemy's time off the road. */
    int stateTimer;
    /** Time (4.12 s) left of the current dash. */
    int nitro;
    /** Player wrecked and spinning. */
    boolean crashed;
    /** 0 driving, 1 spinning after a crash. */
    int state;
    /** Out of the race until the canvas places the car again: after a crash or the finish. */
    boolean done;
    /** Engine driving the car: from a throttle press until the brake, a crash or the finish. */
    boolean engineOn;
    /** Segment whose code was last applied. */
    private int codeSegment = -1;
    /** Screen position and scale of the last {@link #isInView} that succeeded. */
    private int screenX, screenY, screenScale;

    Car(int kind) {
        this.kind = kind;
        type = kind;
        if (kind == 0 || cars == null) {
            cars = new Car[5];
        }
        if (kind == 0) {
            keys = new byte[] {5, 13, 7, 14, 3, 11, 9, 12, 6, 15};
        }
        cars[kind < 4 ? kind : cars[3] == null ? 3 : 4] = this;
    }

    /** Takes the tuning of another car; params is copied, so the two can differ afterwards. */
    void copyFrom(Car car) {
        topSpeed = car.topSpeed;
        accel = car.accel;
        recordSpeeds = car.recordSpeeds;
        gearboxTop = car.gearboxTop;
        gearLimits = car.gearLimits;
        params = new short[car.params.length];
        System.arraycopy(car.params, 0, params, 0, params.length);
        baseMass = car.baseMass;
        type = car.type;
    }

    void release() {
        recordSpeeds = null;
        gearLimits = null;
        params = null;
        active = false;
    }

    /**
     * Puts the car on lap lap, segment seg, off units in and on the road centre, then moves it
     * ahead units forward: a player re-placed after a crash is back on the road.
     */
    void place(int lap, int seg, int off, int ahead) {
        laps = lap;
        sideOffset = 0;
        if (kind == 0) {
            rank = lap;
        }
        segment = seg;
        segmentProgress = off;
        codeSegment = seg;
        advance(ahead);
    }

    /** Clears the driving state: speed, steering, slides, crash and timers. */
    void reset() {
        carSpeed = 0;
        turn = 0;
        sideSlip = 0;
        bonusState = 0;
        nitro = 0;
        stateTimer = 0;
        crashed = false;
        state = 0;
        done = false;
        engineOn = false;
    }

    /** Moves units forward, into the next segments and laps; the player turns the background. */
    void advance(int units) {
        segmentProgress += units;
        while (segmentProgress >= 1024) {
            segmentProgress -= 1024;
            if (kind == 0) {
                GameCanvas.curveBase += GameCanvas.segmentCurves[segment];
                GameCanvas.slopeBase += GameCanvas.segmentSlopes[segment];
            }
            if (++segment >= GameCanvas.segmentCount) {
                segment = 0;
                laps++;
                if (kind == 0) {
                    rank = laps;
                }
            }
        }
    }

    /** Distance along the race from other to this car, in race units (negative: behind). */
    int distanceTo(Car other) {
        return distance() - other.distance();
    }

    /** Moves the car along the track and sideways for a frame of delta; hitting a barrier wrecks the player. */
    void move(int delta) {
        lastRank = rank;
        if (!active) {
            return;
        }
        if (kind == 0) {
            // Full steering (1000 units a second at grip 1.0) from 20 m/s up, less below.
            int steer = turn * (1000 * params[0] >> 12) * delta >> 12;
            sideOffset += steer * (carSpeed < 20 << 12 ? carSpeed >> 12 : 20) / 20;
            int push = GameCanvas.segmentCurves[segment] * (carSpeed >> 12) * delta >> 14;
            sideOffset += sideSlip > 0 ? push >> 1 : push;
            int barrier = GameCanvas.halfRoadWidth * 3 / 2;
            if (sideOffset > barrier || sideOffset < -barrier) {
                sideOffset = sideOffset > 0 ? barrier : -barrier;
                if (carSpeed > speedCap + (speedCap >> 1) && !done) {
                    crash();
                }
            }
        } else {
            int step = 600 * delta >> 12;
            if (sideOffset < targetOffset - step) {
                sideOffset += step;
            } else if (sideOffset > targetOffset + step) {
                sideOffset -= step;
            } else {
                sideOffset = targetOffset;
            }
        }
        advance(carSpeed * delta >> 18);
        if (kind == 0) {
            updateTraffic(delta);
        }
    }

    /**
     * Drives the traffic along with the player: a car leaves once passed, and a free one comes
     * onto an open lane 4096 units ahead when the one last placed has drawn near; each keeps its
     * lane at its speed, and the player hits them as it hits the racers.
     */
    private void updateTraffic(int delta) {
        for (int i = 3; i < 5 && cars[i] != null; i++) {
            Car car = cars[i];
            if (car.active && car.distanceTo(this) < -PASS_GAP) {
                car.active = false;
                activeCount--;
            }
            if (!car.active && (activeIndex < 0 || cars[activeIndex].distanceTo(this) < 4096 - TRAFFIC_GAP)) {
                car.place(laps, segment, segmentProgress, 4096);
                car.sideOffset = car.targetOffset = lanes[GameUtils.randomInt(0, lanes.length)];
                car.carSpeed = TRAFFIC_SPEED;
                car.active = true;
                activeCount++;
                activeIndex = i;
            }
            car.move(delta);
            if (!crashed) {
                car.resolveCollision();
            }
        }
    }

    /** Applies what the car meets on the segment it reached: checkpoints, the finish, overtakes. */
    void updateSegment() {
        Car player = cars[0];
        if (kind == 0) {
            if (segment != codeSegment) {
                codeSegment = segment;
                if ((GameCanvas.segmentCodes[segment] & 0xF000) == 0x1000) {
                    int k = 0;
                    for (int s = 0; s < segment; s++) {
                        if ((GameCanvas.segmentCodes[s] & 0xF000) == 0x1000) {
                            k++;
                        }
                    }
                    if (GameCanvas.checkpointStates[k] == 0) {
                        GameCanvas.checkpointStates[k] = 1;
                        boostReserve += maxBoost >> 2;
                    }
                }
            }
            if (!done && rank > GameCanvas.raceLaps) {
                done = true;
                stage = 2;
            }
        } else if (kind == 1 && stage == 1 && rank > 0 && distanceTo(player) < -PASS_GAP) {
            nextOpponent();
        }
    }

    /** The rival has been passed (or wrecked): it becomes the opponent one place ahead. */
    private void nextOpponent() {
        rank--;
        int distance = positions[rank][0];
        int ahead = cars[0].distance() + PASS_GAP;
        setDistance(distance > ahead ? distance : ahead);
        sideOffset = targetOffset = positions[rank][1];
        carSpeed = cruise();
    }

    /** Distance along the race from the start, in race units. */
    private int distance() {
        return (laps * GameCanvas.segmentCount + segment) * 1024 + segmentProgress;
    }

    private void setDistance(int distance) {
        laps = distance / (GameCanvas.segmentCount << 10);
        distance -= laps * (GameCanvas.segmentCount << 10);
        segment = distance >> 10;
        segmentProgress = distance & 1023;
        codeSegment = segment;
    }

    /** The AI's cruising speed, params[9] km/h, in 20.12 m/s. */
    private int cruise() {
        return (params[9] << 12) * 10 / 36;
    }

    /** Reads the keys and drives the player: speed, gears, drifts, slipstream, dashes, the crash spin. */
    void updatePlayer(int delta) {
        byte[] keyStates = GameCanvas.keyStates;
        int top = gearLimits[gearLimits.length - 1];
        redline = top - (top >> 4);
        if (recoverTime > 0 && (recoverTime -= delta) < 0) {
            recoverTime = 0;
        }
        if (dashCooldown > 0) {
            dashCooldown -= delta;
        }
        turn = 0;
        if (state == 1) {
            engineOn = false;
            carSpeed -= 30 * delta;
            if ((stateTimer -= delta) <= 0 || carSpeed <= 0) {
                crashed = false;
                state = 0;
                done = true;
                GameCanvas.crashPauseRequested = true;
            }
        } else if (!done) {
            turn = (held(keyStates, 1) ? 1 : 0) - (held(keyStates, 0) ? 1 : 0);
            // The canvas reports one held key at a time, so steering must not cut the throttle:
            // the engine runs from a throttle press until the brake is pressed.
            engineOn = held(keyStates, 2) || engineOn && !held(keyStates, 3);
            if ((keyStates[keys[8]] == 1 || keyStates[keys[9]] == 1) && dashCooldown <= 0 && boost >= maxBoost / 3) {
                boost -= maxBoost / 3;
                nitro = DASH_TIME;
                dashCooldown = DASH_TIME + 2048;
                dashCount++;
            }
        } else {
            engineOn = false;
        }
        if (carSpeed < 0) {
            carSpeed = 0;
        }
        maxSpeed = nitro > 0 ? topSpeed : top;
        int ceiling = maxSpeed;
        if (sideOffset > GameCanvas.halfRoadWidth || sideOffset < -GameCanvas.halfRoadWidth) {
            ceiling = speedCap;
        }
        if (nitro > 0 && (nitro -= delta) < 0) {
            nitro = 0;
        }
        GameCanvas.nitroActive = nitro > 0;
        if (state == 0) {
            if (gearIndex < 1) {
                gearIndex = 1;
            }
            if (carSpeed > ceiling) {
                carSpeed -= 30 * delta;
                if (carSpeed < ceiling) {
                    carSpeed = ceiling;
                }
            } else if (engineOn) {
                carSpeed += (nitro > 0 ? accel << 1 : accel >> gearIndex - 1) * delta >> 12;
                if (carSpeed > ceiling) {
                    carSpeed = ceiling;
                }
            } else if (done || held(keyStates, 3)) {
                carSpeed -= (20 * params[1] >> 12) * delta;
            } else {
                carSpeed -= 2 * delta;
            }
            if (carSpeed < 0) {
                carSpeed = 0;
            }
            if (gearIndex < gearLimits.length - 1 && carSpeed >= gearLimits[gearIndex]) {
                gearIndex++;
                GameCanvas.gearEaseTime = 6144;
            } else if (gearIndex > 1 && carSpeed < gearLimits[gearIndex - 1] - (gearLimits[gearIndex - 1] >> 3)) {
                gearIndex--;
                GameCanvas.gearEaseTime = 6144;
            }
        }
        gear = gearIndex;
        int curve = GameCanvas.segmentCurves[segment];
        sideSlip = 0;
        if (turn != 0 && turn * curve < 0 && carSpeed > top * 2 / 3) {
            sideSlip = (curve < 0 ? -curve : curve) * (carSpeed >> 12) >> 3;
            boostReserve += delta >> 6;
        }
        bonusState = 0;
        targetIndex = -1;
        for (int i = 1; i < 3; i++) {
            Car car = cars[i];
            int d;
            int dx;
            if (car != null && car.active && (d = car.distanceTo(this)) > CAR_LENGTH && d < 2048
                    && (dx = car.sideOffset - sideOffset) > -CAR_WIDTH && dx < CAR_WIDTH && carSpeed > top >> 1) {
                bonusState = 1;
                targetIndex = i;
                boostReserve += delta >> 6;
            }
        }
        int flow = 100 * delta >> 12;
        if (flow > boostReserve) {
            flow = boostReserve;
        }
        boost += flow;
        boostReserve -= flow;
        if (boost > maxBoost) {
            boost = maxBoost;
            boostReserve = 0;
        }
        boostMark = boost + boostReserve > maxBoost ? maxBoost : boost + boostReserve;
    }

    /** Whether either key slot of control c (0 left, 1 right, 2 throttle, 3 brake) is held. */
    private static boolean held(byte[] keyStates, int c) {
        return keyStates[keys[c * 2]] > 0 || keyStates[keys[c * 2 + 1]] > 0;
    }

    /**
     * Wrecks the player: the screen shakes (6 pixels, fading over half a second, the shortest
     * spin), it spins to a stop, then the canvas pauses and places it again.
     */
    void crash() {
        GameCanvas.startExplosion(2048, 3, 3, 2);
        crashed = true;
        state = 1;
        stateTimer = SPIN_TIME;
        nitro = 0;
        sideSlip = 0;
        GameCanvas.nitroActive = false;
    }

    /** Drives the rival at its cruising speed, weaving into the player's lane now and then. */
    void updateAi(int delta) {
        if (!active) {
            return;
        }
        drive(delta);
        int step = cruise() * delta >> 18;
        for (int r = 0; r < rank; r++) {
            positions[r][0] += step;
        }
    }

    /** Drives the enemy: it waits off the road, comes in ahead of the player and leaves once passed. */
    void updateGhost(int delta) {
        Car player = cars[0];
        if (!active) {
            if (player.state == 0 && !player.done && player.carSpeed > 0 && (stateTimer -= delta) <= 0) {
                place(player.laps, player.segment, player.segmentProgress, 4096);
                sideOffset = targetOffset = player.sideOffset;
                carSpeed = cruise();
                active = true;
            }
            return;
        }
        if (distanceTo(player) < -PASS_GAP) {
            active = false;
            stateTimer = ENEMY_WAIT;
            return;
        }
        drive(delta);
    }

    /** Speed towards the cruising speed; on each new segment a new lane, often the player's. */
    private void drive(int delta) {
        int cruise = cruise();
        carSpeed += 5 * delta;
        if (carSpeed > cruise) {
            carSpeed = cruise;
        }
        if (segment != codeSegment) {
            codeSegment = segment;
            Car player = cars[0];
            int d = distanceTo(player);
            if (d > 0 && d < 3 * OPPONENT_GAP && GameUtils.randomInt(0, 100) < params[6]) {
                targetOffset = nearestLane(player.sideOffset);
            } else if (GameUtils.randomInt(0, 8) == 0) {
                targetOffset = lanes[GameUtils.randomInt(0, lanes.length)];
            }
        }
    }

    private static int nearestLane(int x) {
        int best = lanes[0];
        for (int i = 1; i < lanes.length; i++) {
            if (Math.abs(lanes[i] - x) < Math.abs(best - x)) {
                best = lanes[i];
            }
        }
        return best;
    }

    /**
     * This car against the player: on touching, a fast closing speed wrecks the player, a slow
     * one bumps: the cars share their speeds and are pushed apart, and a rival hit from behind
     * loses strength.
     */
    void resolveCollision() {
        Car player = cars[0];
        int me = cars[3] == this ? 3 : kind;
        int d = distanceTo(player);
        int dx = sideOffset - player.sideOffset;
        if (!active || player.done || d <= -CAR_LENGTH || d >= CAR_LENGTH || dx <= -CAR_WIDTH || dx >= CAR_WIDTH) {
            if (focusCar == me) {
                focusCar = -1;
            }
            return;
        }
        if (focusCar == me) {
            return;
        }
        focusCar = me;
        Car back = d > 0 ? player : this;
        Car front = d > 0 ? this : player;
        int closing = back.carSpeed - front.carSpeed;
        if (closing > CRASH_SPEED) {
            player.crash();
            return;
        }
        if (closing > 0) {
            back.carSpeed -= closing >> 1;
            front.carSpeed += closing >> 1;
        }
        int push = dx >= 0 ? CAR_WIDTH >> 1 : -(CAR_WIDTH >> 1);
        sideOffset += push;
        player.sideOffset -= push;
        recoverTime = 4096;
        if (kind == 1 && back == player) {
            int[] strength = hitPoints[rank < 4 ? rank : 4];
            strength[0] -= 1 + (closing >> 14);
            if (strength[0] <= 0) {
                strength[0] = strength[1];
                if (rank > 0) {
                    nextOpponent();
                } else {
                    active = false;
                    carSpeed = 0;
                }
            }
        }
    }

    /**
     * Lines the opponents up ahead of the player for a race: the rival stands for the last of
     * them, GameCanvas.opponentCount - 1 places from the front.
     */
    static void initBoss() {
        buildLanes();
        Car rival = cars[1];
        int count = GameCanvas.opponentCount;
        int start = cars[0].distance();
        for (int r = 0; r < count; r++) {
            positions[r][0] = start + (count - r) * OPPONENT_GAP;
            positions[r][1] = lanes[r % lanes.length];
        }
        rival.rank = count;
        rival.reset();
        rival.active = count > 0;
        if (count > 0) {
            rival.nextOpponent();
            rival.carSpeed = 0;
        }
    }

    /** Resets the race state shared by the cars, and every car's driving state, for a new race. */
    static void resetAll() {
        buildLanes();
        boostReserve = 0;
        boostMark = boost;
        recoverTime = 0;
        focusCar = -1;
        gear = 0;
        for (int i = 0; i < cars.length; i++) {
            if (cars[i] != null) {
                cars[i].reset();
                cars[i].codeSegment = cars[i].segment;
            }
        }
        resetCars();
    }

    /**
     * After the player is placed again: no car is touching it, the traffic is off the road and
     * the enemy stays away a while.
     */
    static void resetCars() {
        focusCar = -1;
        activeCount = 0;
        activeIndex = -1;
        for (int i = 3; i < 5 && cars[i] != null; i++) {
            cars[i].active = false;
        }
        if (cars[2] != null) {
            cars[2].stateTimer = ENEMY_WAIT;
        }
    }

    /** A countdown frame: the cars wait on the grid, the rev needle follows the gear the canvas sets. */
    static void updateAll(int delta) {
        gear = cars[0].gearIndex;
    }

    /** Ends the player's dash and drops the boost still flowing in. */
    static void resetBoost() {
        cars[0].nitro = 0;
        boostReserve = 0;
        boostMark = boost;
    }

    /** The centres of the track's open lanes (the centre alone when none is open). */
    private static void buildLanes() {
        int n = 0;
        for (int i = 0; i < GameCanvas.laneCount; i++) {
            if ((GameCanvas.laneMask >> i & 1) == 1) {
                n++;
            }
        }
        lanes = new int[n > 0 ? n : 1];
        for (int i = 0, k = 0; i < GameCanvas.laneCount; i++) {
            if ((GameCanvas.laneMask >> i & 1) == 1) {
                lanes[k++] = GameCanvas.laneOffset + i * GameCanvas.laneWidth;
            }
        }
    }

    /**
     * Projects the car onto draw row row (segments from the view start) with the row data the
     * road drawing left; false when it is behind the near plane or off the screen sideways.
     */
    boolean isInView(int row) {
        if (kind == 0) {
            // The canvas files the player last of the cars; the traffic is filed with it.
            for (int i = 3; i < 5 && cars[i] != null; i++) {
                GameCanvas.insertSprite(cars[i]);
            }
        }
        int off = segmentProgress;
        int z = GameCanvas.rowWorldZ[row] + (GameCanvas.rowStepZ[row] * off >> 12);
        if (z < 500) {
            return false;
        }
        int x = GameCanvas.rowWorldX[row] + (GameCanvas.rowStepX[row] * off >> 12) + sideOffset;
        int y = GameCanvas.rowWorldY[row] + (GameCanvas.rowStepY[row] * off >> 12);
        screenScale = (GameCanvas.cameraHeight << 12) / z;
        screenX = 64 + (x * screenScale >> 12);
        screenY = GameCanvas.horizonLine - (y * screenScale >> 12);
        return screenX > -64 && screenX < 192;
    }

    /**
     * Draws the car where isInView put it. The player and traffic are drawn from their sheets;
     * the opponents from the copies the canvas scaled while loading: the rival's in the colour
     * slots of the opponent it stands for (GameCanvas.lastOpponent is the last; primary: the view
     * from behind, 4 sizes; secondary: the steering view, full size only, so used near), the
     * enemy's in slots 3 (behind) and 2 (steering), 3 sizes each.
     * A steering view is mirrored for a car moving left.
     */
    void paint() {
        Graphics g = GameCanvas.graphics;
        if (kind == 0) {
            playerSprite.drawFrame(g, 0, screenX, screenY, 0);
            if (playerOverlay != null) {
                playerOverlay.drawFrame(g, 0, screenX, screenY, 0);
            }
        } else if (kind == 4) {
            bodySprite.drawFrame(g, 0, screenX, screenY, 0);
        } else {
            // 4096 is full size: a sheet frame is drawn full size at the player's depth, 640
            // units ahead of the camera, and smaller in proportion farther on.
            int scale = screenScale * 640 / GameCanvas.cameraHeight;
            boolean steer = targetOffset != sideOffset && (kind == 2 || scale > 3072);
            int slot = kind == 2 ? (steer ? 2 : 3)
                    : (steer ? ColorTable.secondary : ColorTable.primary)[rank % (GameCanvas.lastOpponent + 1)];
            GameCanvas.drawCachedSprite(slot, scale, screenX, screenY, steer && targetOffset < sideOffset ? 1 : 0);
        }
    }

    /** Draws the car's shadow on the road, before the cars of its row. */
    void paintBack() {
        Graphics g = GameCanvas.graphics;
        int w = CAR_WIDTH * screenScale >> 12;
        g.setColor(0x202020);
        g.fillRect(screenX - (w >> 1) - 1, screenY - (w >> 4), w + 3, (w >> 3) + 1);
    }
}

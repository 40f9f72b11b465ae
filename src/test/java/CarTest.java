/*
 * Tests Car's race rules against a ten-segment, three-lane straight track built from static
 * GameCanvas and Car fields: carrying progress into segments and laps, ranking by overtakes,
 * shifting gears, resolving touches and crashes, and finishing. All this state is static and
 * shared, so setUp rewrites every field the tests read before each test, and no test relies on
 * another having run. The player is car 0; the rival is car 1, copied from the player with half
 * its params[9]. Speeds are 20.12 fixed point and times 4.12.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The race rules of Car, on a straight ten-segment track with three lanes. */
public class CarTest {
    /** 100 km/h in 20.12 m/s. */
    private static final int KMH100 = (100 << 12) * 10 / 36;
    /** One 50 ms frame in 4.12 s. */
    private static final int FRAME = 205;

    private Car player;
    private Car rival;

    @Before
    public void setUp() {
        // All-zero curves and slopes make the track straight, so only the one curve a test sets
        // shows up in curveBase.
        GameCanvas.segmentCount = 10;
        GameCanvas.segmentCurves = new int[10];
        GameCanvas.segmentSlopes = new int[10];
        GameCanvas.segmentCodes = new short[10];
        GameCanvas.halfRoadWidth = 300;
        GameCanvas.laneCount = 3;
        GameCanvas.laneWidth = 200;
        GameCanvas.laneOffset = -200;
        GameCanvas.laneMask = 7;
        GameCanvas.opponentCount = 3;
        GameCanvas.raceLaps = 3;
        GameCanvas.keyStates = new byte[20];
        GameCanvas.crashPauseRequested = false;
        Car.positions = new int[6][2];
        Car.speedCap = KMH100 / 2;
        Car.stage = 1;
        GameCanvas.curveBase = 0;
        // Each of the five hit-point rows starts at 30, so a single hit can be checked as an exact
        // drop, 30 to 27.
        for (int i = 0; i < 5; i++) {
            Car.hitPoints[i][0] = Car.hitPoints[i][1] = 30;
        }
        player = new Car(0);
        player.gearLimits = new int[] {0, KMH100 * 8 / 10, KMH100 * 14 / 10, KMH100 * 2};
        player.params = new short[12];
        player.params[0] = 4096;
        player.params[1] = 4096;
        player.params[9] = 320;
        player.accel = 8 << 12;
        player.topSpeed = 70 << 12;
        player.active = true;
        rival = new Car(1);
        // The rival takes the player's tuning before the player is placed; halving params[9]
        // afterwards makes the two cars differ only there.
        rival.copyFrom(player);
        rival.params[9] /= 2;
        player.place(0, 9, 0, 0);
        // Runs after both cars are built and placed, so the ranks the tests start from come from
        // this setup.
        Car.initBoss();
        Car.resetAll();
    }

    /** Moving carries into the next segment and lap; only the player's rank counts laps. */
    @Test
    public void segmentAndLapCarry() {
        GameCanvas.segmentCurves[9] = 7;
        player.place(1, 9, 1000, 0);
        player.carSpeed = 30 << 12;
        // At 30 m/s for one second, progress gains 30 << 6 = 1920. From 1000 that reaches 2920,
        // which passes two 1024-long segment boundaries: segment 9 wraps to 0, then to 1, leaving
        // 2920 - 2048 = 872.
        player.move(1 << 12);
        assertEquals(1, player.segment);
        assertEquals(1000 + (30 << 6) - 1024 * 2, player.segmentProgress);
        assertEquals(2, player.rank);
        assertEquals("lastRank is the rank before the move", 1, player.lastRank);
        assertEquals("the background turned by the curves passed", 7, GameCanvas.curveBase);

        rival.place(4, 9, 900, 5120);
        assertEquals(4, rival.segment);
        assertEquals(900, rival.segmentProgress);
        assertEquals(5, rival.laps);
        assertEquals("the rival's rank is a place, not a lap", 2, rival.rank);
    }

    /** A passed rival becomes the opponent ahead with the place before; the leader stays. */
    @Test
    public void overtakesSetTheRank() {
        assertEquals("the rival starts as the last opponent", 2, rival.rank);
        assertTrue(rival.distanceTo(player) > 0);
        rival.updateSegment();
        assertEquals("not passed yet", 2, rival.rank);

        // Putting the player exactly on the rival's spot, 3000 to the side, counts as passing it.
        player.place(rival.laps, rival.segment, rival.segmentProgress, 3000);
        rival.updateSegment();
        assertEquals(1, rival.rank);
        assertTrue("the next opponent is ahead of the player", rival.distanceTo(player) > 0);

        player.place(rival.laps, rival.segment, rival.segmentProgress, 3000);
        rival.updateSegment();
        // Two more passes take the rival to rank 0; a further pass does not move it past the
        // leader.
        player.place(rival.laps, rival.segment, rival.segmentProgress, 3000);
        rival.updateSegment();
        assertEquals("the leader is not replaced", 0, rival.rank);
        assertTrue(rival.distanceTo(player) < 0);
    }

    /** Throttle shifts up through the gear limits and stays on until braking, which shifts down; each shift moves the camera. */
    @Test
    public void gearChanges() {
        player.gearIndex = 1;
        GameCanvas.keyStates[11] = 5;
        int shifts = 0;
        // The 200-frame limit ends the loop if the gearbox never reaches gear 3.
        for (int i = 0; i < 200 && player.gearIndex < 3; i++) {
            int gear = player.gearIndex;
            GameCanvas.gearEaseTime = 0;
            player.updatePlayer(FRAME);
            if (player.gearIndex != gear) {
                shifts++;
                // 6144 is 1.5 s in 4.12; gearEaseTime is cleared before every frame, so this value
                // comes from this shift alone.
                assertEquals(6144, GameCanvas.gearEaseTime);
                assertTrue(player.carSpeed >= player.gearLimits[gear]);
            }
        }
        assertEquals(2, shifts);
        assertEquals(3, Car.gear);
        for (int i = 0; i < 400 && player.carSpeed < player.gearLimits[3]; i++) {
            player.updatePlayer(FRAME);
        }
        // One extra frame at the limit shows the speed is capped at gearLimits[3], not just
        // reached.
        player.updatePlayer(FRAME);
        assertEquals("held at the top of the gearbox", player.gearLimits[3], player.carSpeed);
        assertEquals(3, player.gearIndex);

        GameCanvas.keyStates[11] = 0;
        GameCanvas.keyStates[13] = 5;
        player.updatePlayer(FRAME);
        assertEquals("steering does not cut the throttle", player.gearLimits[3], player.carSpeed);
        GameCanvas.keyStates[13] = 0;
        GameCanvas.keyStates[12] = 5;
        for (int i = 0; i < 200 && player.carSpeed > 0; i++) {
            player.updatePlayer(FRAME);
        }
        assertEquals(1, player.gearIndex);
    }

    /**
     * A slow touch bumps and slows; a fast one wrecks the player, who shakes the screen, spins
     * and asks for the pause, and is placed again on the road.
     */
    @Test
    public void collisionAndCrash() throws Exception {
        rival.place(player.laps, player.segment, player.segmentProgress, 200);
        rival.sideOffset = player.sideOffset;
        rival.carSpeed = KMH100;
        player.carSpeed = KMH100 + (10 << 12);
        rival.resolveCollision();
        assertFalse(player.crashed);
        // Both cars end at the average of their speeds: (KMH100 + 10 m/s + KMH100) / 2 = KMH100 +
        // 5 m/s.
        assertEquals(KMH100 + (5 << 12), player.carSpeed);
        assertEquals(KMH100 + (5 << 12), rival.carSpeed);
        assertTrue(Car.recoverTime > 0);
        assertTrue("pushed apart", rival.sideOffset - player.sideOffset >= 160);
        assertEquals("a rival hit from behind loses strength", 27, Car.hitPoints[2][0]);

        rival.place(player.laps, player.segment, player.segmentProgress, 200);
        rival.sideOffset = player.sideOffset;
        rival.resolveCollision();
        assertFalse("one touch counts once", player.crashed);

        // The reset focus and zero timer make any explosionTimer value above 0 come from this
        // crash alone.
        Car.focusCar = -1;
        GameDriver.set("explosionTimer", Integer.valueOf(0));
        player.carSpeed = KMH100 * 2;
        rival.resolveCollision();
        assertTrue(player.crashed);
        assertEquals(1, player.state);
        assertTrue("the crash shakes the screen", ((Integer) GameDriver.get("explosionTimer")).intValue() > 0);
        // The pause must not be asked for while the spin is still running, only once state is back
        // to 0.
        for (int i = 0; i < 40 && player.state != 0; i++) {
            assertFalse(GameCanvas.crashPauseRequested);
            player.updatePlayer(FRAME);
        }
        assertEquals(0, player.state);
        assertFalse(player.crashed);
        assertTrue(player.done);
        assertTrue("the canvas is asked for the crash pause", GameCanvas.crashPauseRequested);
        player.sideOffset = 450;
        player.place(player.rank, player.segment, player.segmentProgress, 0);
        assertEquals("placed again on the road", 0, player.sideOffset);
    }

    /** Passing the start line more often than the race has laps finishes the player. */
    @Test
    public void finish() {
        player.place(3, 9, 1000, 0);
        player.updateSegment();
        assertFalse(player.done);
        // From lap 3 at segment 9, advancing 24 goes past the start line once more than raceLaps,
        // which ends the race and moves stage from 1 to 2.
        player.advance(24);
        player.updateSegment();
        assertTrue(player.done);
        assertEquals(2, Car.stage);
        assertEquals(0, player.state);
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4: a quick race driven with the keys. The countdown holds the car; the throttle speeds it up
 * through the gears and crosses the line (lap 1); steering moves it across the road; the player
 * catches the rival and the position improves; steering into the barrier at speed crashes the car,
 * which goes through the crash pause (109) and the recovery (112) back to the race.
 */
public class RacingTest {
    @Test
    public void countdownDrivingOvertakingAndCrash() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(43));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(111));
        Car player = GameDriver.player();
        // The traffic, which TrafficTest runs into, stays off this race's road.
        Car.cars[3] = Car.cars[4] = null;
        GameDriver.hold(GameDriver.UP, 2);
        assertEquals("the countdown holds the car", 0, player.carSpeed);
        assertTrue(GameDriver.waitScreen(108));
        assertEquals("first gear at the start", 1, player.gearIndex);
        assertEquals(0, player.rank);

        GameDriver.press(GameDriver.UP);
        int x = player.sideOffset;
        GameDriver.hold(GameDriver.LEFT, 7);
        assertTrue("steering left moves the car left", player.sideOffset < x);
        int start = ((Integer) GameDriver.get("racePosition")).intValue();
        assertEquals("the player starts last", 5, start);
        long end = System.currentTimeMillis() + 2 * GameDriver.WAIT;
        while (((Integer) GameDriver.get("racePosition")).intValue() == start && System.currentTimeMillis() < end) {
            keepOnRoad(player);
        }
        assertEquals("overtaking the rival improves the position", start - 1, ((Integer) GameDriver.get("racePosition")).intValue());
        assertEquals("the line was crossed once", 1, player.rank);
        assertTrue("the car shifted up", player.gearIndex > 1);
        assertTrue(player.carSpeed > player.gearLimits[1]);

        // At speed (a crash needs more than 1.5 times the off-road cap at the barrier), the car
        // steers right, across the verge and into the barrier.
        end = System.currentTimeMillis() + GameDriver.WAIT;
        while (player.carSpeed < 2 * Car.speedCap && System.currentTimeMillis() < end) {
            keepOnRoad(player);
        }
        int before = crashes();
        GameDriver.hold(GameDriver.RIGHT, 30);
        assertTrue("a hit on the barrier at speed crashes the car", crashed(player, before));
        // The crash pause (109) counts the crash as it hands over to the recovery (112).
        GameDriver.expect("the crash pause and the recovery", true, () -> crashes() > before);
        assertTrue("the race goes on", GameDriver.waitScreen(108));
        assertTrue(!player.crashed && player.state == 0);
    }

    /** Whether the car has crashed: it spins, the crash pause (109) or recovery shows, or it has been counted. */
    private static boolean crashed(Car player, int before) throws Exception {
        return player.crashed || GameDriver.screen() != 108 || crashes() > before;
    }

    private static int crashes() throws Exception {
        return ((int[]) GameDriver.get("statValues"))[15];
    }

    /** Steers back towards the road centre for a moment, then lets the throttle run again. */
    private static void keepOnRoad(Car player) throws Exception {
        if (player.sideOffset > 60) {
            GameDriver.hold(GameDriver.LEFT, 1);
        } else if (player.sideOffset < -60) {
            GameDriver.hold(GameDriver.RIGHT, 1);
        } else {
            GameDriver.frames(2);
        }
    }
}

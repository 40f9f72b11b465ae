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
        GameDriver.waitScreen(43, 20000);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(111, 2000));
        Car player = GameDriver.player();
        // The traffic, which TrafficTest runs into, stays off this race's road.
        Car.cars[3] = Car.cars[4] = null;
        GameDriver.hold(GameDriver.UP, 1000);
        assertEquals("the countdown holds the car", 0, player.rpm);
        assertTrue(GameDriver.waitScreen(108, 15000));
        assertEquals("first gear at the start", 1, player.gearIndex);
        assertEquals(0, player.rank);

        GameDriver.press(GameDriver.UP);
        int x = player.speedLimit;
        GameDriver.hold(GameDriver.LEFT, 500);
        assertTrue("steering left moves the car left", player.speedLimit < x);
        int start = ((Integer) GameDriver.get("carClass")).intValue();
        assertEquals("the player starts last", 5, start);
        long end = System.currentTimeMillis() + 30000;
        while (((Integer) GameDriver.get("carClass")).intValue() == start && System.currentTimeMillis() < end) {
            keepOnRoad(player);
        }
        assertEquals("overtaking the rival improves the position", start - 1, ((Integer) GameDriver.get("carClass")).intValue());
        assertEquals("the line was crossed once", 1, player.rank);
        assertTrue("the car shifted up", player.gearIndex > 1);
        assertTrue(player.rpm > player.gearLimits[1]);

        GameDriver.hold(GameDriver.RIGHT, 1000);
        assertTrue("a hit on the barrier at speed crashes the car", player.crashed || GameDriver.screen() == 109);
        assertTrue(GameDriver.waitScreen(109, 3000));
        assertTrue(GameDriver.waitScreen(112, 3000));
        assertTrue("the race goes on", GameDriver.waitScreen(108, 3000));
        assertTrue(!player.crashed && player.state == 0);
    }

    /** Steers back towards the road centre for a moment, then lets the throttle run again. */
    private static void keepOnRoad(Car player) throws Exception {
        if (player.speedLimit > 60) {
            GameDriver.hold(GameDriver.LEFT, 100);
        } else if (player.speedLimit < -60) {
            GameDriver.hold(GameDriver.RIGHT, 100);
        } else {
            Thread.sleep(100);
        }
    }
}

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The race's traffic: in a quick race traffic cars come onto the road ahead; the player, with the
 * throttle on, is kept aside of the nearest one until it is fast, then in its lane, runs into it
 * and crashes: the crash pause (109), the recovery (112) and back to the race.
 */
public class TrafficTest {
    @Test
    public void hittingTrafficAtSpeedCrashes() throws Exception {
        GameDriver.toQuickRace();
        // The enemy, which weaves into the player's lane, stays out of this race.
        GameDriver.set("enemyActive", Boolean.FALSE);
        Car player = GameDriver.player();
        GameDriver.press(GameDriver.UP);
        int x = 0;
        long end = System.currentTimeMillis() + 60000;
        while (!player.crashed && System.currentTimeMillis() < end) {
            Car next = null;
            for (int i = 3; i < 5; i++) {
                Car car = Car.cars[i];
                if (car.active && car.distanceTo(player) > 0 && (next == null || car.distanceTo(next) < 0)) {
                    next = car;
                }
            }
            if (next != null) {
                // Into its lane once fast enough to crash into it (15 m/s faster), 300 units aside before.
                x = player.carSpeed > next.carSpeed + (18 << 12) ? next.sideOffset
                        : next.sideOffset > 0 ? next.sideOffset - 300 : next.sideOffset + 300;
            }
            player.sideOffset = x;
            Thread.sleep(20);
        }
        assertTrue("the player ran into a traffic car and crashed", player.crashed && Car.focusCar >= 3);
        assertTrue(GameDriver.waitScreen(109));
        assertTrue(GameDriver.waitScreen(112));
        assertTrue("the race goes on", GameDriver.waitScreen(108));
    }
}

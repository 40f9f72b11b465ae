import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the main menu's first entry starts a quick race on a random track with a random owned car,
 * loads it (15, 42, the key prompt 43), counts down (111), races (108), shows the result and the
 * retry dialog (48), and quitting goes back to the main menu through 44 and the loading screen 12.
 */
public class QuickRaceTest {
    @Test
    public void quickRaceRunsFromTheMenuBackToTheMenu() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.FIRE);
        assertTrue("loading ends at the key prompt", GameDriver.waitScreen(43));
        int track = ((Integer) GameDriver.get("trackId")).intValue();
        assertTrue(track >= 0 && track < 6);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the key prompt leads to the countdown", GameDriver.waitScreen(111));
        assertTrue("the countdown leads to the race", GameDriver.waitScreen(108));
        assertEquals("the race is on", Boolean.FALSE, GameDriver.get("roundOver"));

        // Skips the laps: the player is put just before the line of the last lap and crosses it.
        Car player = GameDriver.player();
        int laps = ((Integer) GameDriver.get("raceLaps")).intValue();
        player.place(laps, ((Integer) GameDriver.get("segmentCount")).intValue() - 1, 900, 0);
        GameDriver.press(GameDriver.UP);
        assertTrue("the finish leads to the result and the retry dialog", GameDriver.waitScreen(48));
        assertEquals(Boolean.TRUE, GameDriver.get("roundOver"));
        assertEquals(laps + 1, player.rank);

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("quitting leads back to the main menu", GameDriver.waitScreen(18));
    }
}

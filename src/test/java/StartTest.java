import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the game starts, shows the logo and loads, asks about sound, shows the title, then the main menu. */
public class StartTest {
    @Test
    public void bootReachesTheMainMenu() throws Exception {
        GameDriver.start();
        assertEquals(54, GameDriver.screen());
        // A phone that does not name its platform.
        System.clearProperty("microedition.platform");
        GameDriver.set("splashTime", Long.valueOf(0));
        assertTrue("loading leads to the sound prompt", GameDriver.waitScreen(55));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the sound prompt leads to the title", GameDriver.waitScreen(17));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the title leads to the main menu", GameDriver.waitScreen(18));
    }
}

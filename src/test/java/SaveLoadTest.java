import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 19: the progress goes to record 1 of the store "FGT3" (here on exit), and the next start
 * reads it back (loadGame, at boot) and shows it.
 */
public class SaveLoadTest {
    @Test
    public void progressIsReadBackAtTheNextStart() throws Exception {
        GameDriver.toMainMenu();
        // The money races would earn.
        GameDriver.set("cash", Integer.valueOf(4321));
        // The tutorial offer already made, and three boost charges bought.
        GameDriver.set("bonusAwarded2", Boolean.TRUE);
        GameDriver.set("boostCharges", Integer.valueOf(3));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(56));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(-1));
        GameDriver.expect("exiting saves the money", 4321, () -> GameDriver.recordInt(GameDriver.record(), 40));

        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(64));
        GameDriver.expect("the next start shows the saved money on the map", "4321", () -> String.valueOf(GameDriver.get("textBuffer")));
        assertEquals("the offer stays made", Boolean.TRUE, GameDriver.get("bonusAwarded2"));
        assertEquals("the charges stay", Integer.valueOf(3), GameDriver.get("boostCharges"));
    }
}

/*
 * Checks the options screen's new-game row, which appears only once there is progress. A saved
 * settings change counts as progress and adds the row. The row leads to confirm screen 104:
 * declining keeps the money, and accepting restores 50000 and rewrites the record. The reset sets
 * the progress byte to 0 and the units byte to 1, after which the row goes away again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: new game (options, shown once there is progress) asks first, then resets the progress and saves it. */
public class NewGameTest {
    /**
     * Unboxes the live cash field that GameDriver reads by name.
     */
    private static int money() throws Exception {
        return ((Integer) GameDriver.get("cash")).intValue();
    }

    @Test
    public void newGameResetsAndSaves() throws Exception {
        GameDriver.toMainMenu();
        // A distinctive amount, so that a reset to 50000 and the value saved with the units change
        // can each be told apart from it.
        GameDriver.set("cash", Integer.valueOf(1234));
        GameDriver.toOptions();
        assertEquals("no new game row without progress", 5, ((int[]) GameDriver.get("menuRows")).length);
        // Two DOWNs from the first of the five rows reach the units row.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expect("changing the units counts as progress", 6, () -> ((int[]) GameDriver.get("menuRows")).length);
        // Toggling the units saved the whole record, so the cash set above is already stored as
        // the int at offset 40.
        assertEquals(1234, GameDriver.recordInt(GameDriver.record(), 40));

        // From the units row, three UPs in the six-row list land on the new-game row.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.UP);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(104));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("no goes back", GameDriver.waitScreen(75));
        assertEquals(1234, money());

        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(104));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expect("yes resets the money", 50000, () -> GameDriver.get("cash"));
        byte[] record = GameDriver.record();
        assertEquals("money saved", 50000, GameDriver.recordInt(record, 40));
        // Byte 1 holds the progress flag and byte 0 the units, so the reset must rewrite both
        // alongside the money.
        assertEquals("no progress saved", 0, record[1]);
        assertEquals("units back to the default", 1, record[0]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the info closes to the options", GameDriver.waitScreen(75));
        GameDriver.expect("and the progress", 5, () -> ((int[]) GameDriver.get("menuRows")).length);
    }
}

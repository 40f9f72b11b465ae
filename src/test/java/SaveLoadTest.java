import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 13: the progress goes to record 1 of the store "FGT3", and loadGame (run at boot) reads it back. */
public class SaveLoadTest {
    @Test
    public void progressRoundTrip() throws Exception {
        GameDriver.toMainMenu();
        byte[] record = GameDriver.record();
        assertEquals("the first start saves the defaults", 1024, record.length);
        assertEquals(50000, GameDriver.recordInt(record, 40));
        assertEquals(10, GameDriver.recordInt(record, 179));

        GameDriver.set("bonusTotal", Integer.valueOf(4321));
        GameDriver.toOptions();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        record = GameDriver.record();
        assertEquals("saved on the units change", 4321, GameDriver.recordInt(record, 40));
        assertEquals(1, record[1]);

        GameDriver.set("bonusTotal", Integer.valueOf(0));
        GameDriver.set("gems", Integer.valueOf(0));
        GameDriver.set("dirtyFlag", Boolean.FALSE);
        GameDriver.set("altMode", Boolean.valueOf(record[0] == 0));
        GameDriver.call("loadGame", new Class[0], new Object[0]);
        assertEquals(4321, ((Integer) GameDriver.get("bonusTotal")).intValue());
        GameDriver.call("saveGame", new Class[0], new Object[0]);
        assertArrayEquals("loading restores every saved field", record, GameDriver.record());
    }
}

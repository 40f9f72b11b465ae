import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: career events. Main menu entry 29 opens the map (64), its events node the categories (65;
 * a locked one asks through the dialog 106), then the events (66) and the car choice (68). A won
 * race goes through the tally (37) and the trophy popup (86) back to the events; winning the first
 * two events of a category opens its last one, which the unlock screen (83) reports.
 */
public class CareerEventsTest {
    private static int field(String name) throws Exception {
        return ((Integer) GameDriver.get(name)).intValue();
    }

    /** From the events screen: enters the selected event with the first car and wins it. */
    private static void winEvent() throws Exception {
        GameDriver.press(GameDriver.FIRE);
        assertTrue("an open event leads to the car choice", GameDriver.waitScreen(68));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the race runs to the tally", GameDriver.winRace());
        assertTrue(GameDriver.leave(37));
    }

    @Test
    public void eventsOpenTheCategoryStepByStep() throws Exception {
        assertTrue("career opens the map", GameDriver.toCareerMap());
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the events node opens the categories", GameDriver.waitScreen(65));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("a locked category asks to go to the shop", GameDriver.waitScreen(106));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("no goes back to the categories", GameDriver.waitScreen(65));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(66));

        int gems = field("gems");
        winEvent();
        assertTrue("the trophy popup shows the first win's trophy", GameDriver.waitScreen(86));
        assertEquals("trophy 3 is new", 1 << 3, field("newRewards"));
        assertEquals("and earned", 1 << 3, field("earnedRewards"));
        assertEquals("its bonus", gems + 3, field("gems"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("then back to the events", GameDriver.waitScreen(66));
        assertEquals("event 0 won", 1, field("solvedMask"));
        assertEquals("events 0 and 1 open", 3, field("markedMask"));

        GameDriver.press(GameDriver.RIGHT);
        winEvent();
        assertTrue("opening the last event shows the unlock screen", GameDriver.waitScreen(83));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(66));
        byte[] record = GameDriver.record();
        assertEquals("events 0 and 1 won, saved", 3, GameDriver.recordInt(record, 18));
        assertEquals("the last event open, saved", 7, GameDriver.recordInt(record, 10));

        // A lost event: the select press that dismisses the race message must not also choose.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(68));
        GameDriver.press(GameDriver.FIRE);
        for (int loss = 1; loss <= 2; loss++) {
            assertTrue(GameDriver.waitScreen(111) && GameDriver.leave(111));
            GameDriver.press('9');
            GameDriver.press(GameDriver.FIRE);
            int dialog = loss == 1 ? 48 : 49;
            assertTrue("a loss asks what next", GameDriver.waitScreen(dialog));
            GameDriver.frames(15);
            assertEquals("and waits for a choice", dialog, GameDriver.screen());
            GameDriver.press(GameDriver.FIRE);
        }
    }
}

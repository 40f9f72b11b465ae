import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 7: career challenges. The map's challenges node opens the type picker (61), each type its
 * own list (62) with the best times or counts per entry; only an open entry leads to the car
 * choice (68). A won race keeps its time as the entry's best and in its top three, opens the next
 * entry and comes back to the list through the tally (37) and the unlock screen (83).
 */
public class CareerChallengesTest {
    @Test
    public void aWonChallengeKeepsItsTime() throws Exception {
        assertTrue(GameDriver.toCareerMap());
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the challenges node opens the type picker", GameDriver.waitScreen(61));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(62));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(68));
        assertEquals("the overtaking type's first entry is on track 3", 3,
                ((Integer) GameDriver.get("trackId")).intValue());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(61));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the timed type opens its list", GameDriver.waitScreen(62));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("a locked entry cannot be entered", 62, GameDriver.screen());
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(68));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the race runs to the tally", GameDriver.winRace());
        assertTrue(GameDriver.leave(37));
        assertTrue("opening the next entry shows the unlock screen", GameDriver.waitScreen(83));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("then back to the list", GameDriver.waitScreen(62));

        int time = ((Integer) GameDriver.get("raceTime")).intValue();
        assertTrue(time > 0);
        int[] best = (int[]) GameDriver.get("bestRecords");
        assertEquals("the entry's best time", time, best[0]);
        int[] tops = (int[]) GameDriver.get("limitTable");
        assertArrayEquals("inserted first, the slowest dropped", new int[]{time, 40 << 12, 50 << 12},
                new int[]{tops[0], tops[1], tops[2]});
        assertEquals("the next entry opens", 3, ((Integer) GameDriver.get("answeredMask")).intValue() & 3);
        byte[] record = GameDriver.record();
        assertEquals("top time saved", time, GameDriver.recordInt(record, 48));
        assertEquals("best time saved", time, GameDriver.recordInt(record, 132));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 10: trophies. Winning a career race of the first kind earns trophy 3: the popup (86) shows
 * it and its bonus is added; the map's trophies node opens the list (90), where select shows a
 * trophy's description and back closes it, then leaves for the map.
 */
public class TrophiesTest {
    private static int field(String name) throws Exception {
        return ((Integer) GameDriver.get(name)).intValue();
    }

    private static boolean infoShown() throws Exception {
        return ((Boolean) GameDriver.get("showInfo")).booleanValue();
    }

    @Test
    public void aWinEarnsATrophyShownInTheList() throws Exception {
        assertTrue(GameDriver.toCareerMap());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(68, 3000));
        int gems = field("gems");
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.winRace());
        assertTrue(GameDriver.leave(37));
        assertTrue("the popup shows the new trophy", GameDriver.waitScreen(86, 3000));
        assertEquals("trophy 3 is new", 1 << 3, field("newRewards"));
        assertEquals("and earned", 1 << 3, field("earnedRewards"));
        assertEquals("its bonus", gems + 3, field("gems"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(66, 3000));
        assertEquals(0, field("newRewards"));

        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(64, 3000));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the trophies node opens the list", GameDriver.waitScreen(90, 3000));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(3, field("trophyCursor"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("select shows the description", infoShown());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertFalse("back closes it", infoShown());
        assertEquals(90, GameDriver.screen());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back again leaves for the map", GameDriver.waitScreen(64, 3000));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 14: in the main menu the keys 3 1 3 7 9 * toggle the cheats; with them on, * opens the cheat
 * menu 85, whose keys 8 (money), 3 (tracks), 7 (cars) and 9 (trophies) each apply once and return
 * to the menu. In a race, 1 wins it and unlocks every event, 9 loses it.
 */
public class CheatTest {
    /** Opens the cheat menu and presses key there, which goes back to the main menu. */
    private static void cheat(int key) throws Exception {
        GameDriver.press('*');
        assertTrue("* opens the cheat menu", GameDriver.waitScreen(85));
        GameDriver.press(key);
        assertTrue(GameDriver.waitScreen(18));
    }

    private static int field(String name) throws Exception {
        return ((Integer) GameDriver.get(name)).intValue();
    }

    @Test
    public void cheatMenu() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press('*');
        assertEquals("* does nothing before the sequence", 18, GameDriver.screen());
        GameDriver.typeCheats();
        GameDriver.expect("the sequence turns the cheats on", true, () -> GameDriver.get("cheatEnabled"));
        assertEquals("turning them on reveals every car", -1, field("openSlots"));

        cheat('8');
        GameDriver.expect("money", 150000, () -> GameDriver.get("cash"));
        cheat('3');
        GameDriver.expect("every category revealed", -1, () -> GameDriver.get("revealedMask"));
        assertEquals("every event open", -1, field("markedMask"));
        cheat('9');
        GameDriver.expect("every trophy", -1, () -> GameDriver.get("earnedRewards"));
        cheat(GameDriver.SOFT_RIGHT);
        assertEquals("back changes nothing", 150000, field("cash"));

        GameDriver.press(GameDriver.FIRE);
        assertTrue("quick race", GameDriver.waitScreen(43));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(108));
        GameDriver.press('1');
        GameDriver.expect("1 wins the race", true, () -> GameDriver.get("raceWon"));
        assertEquals("in first place", 0, field("racePosition"));
        assertEquals("every event done", -1, field("solvedMask"));
        assertTrue("a quick race ends on retry or quit", GameDriver.waitScreen(48));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(108));
        assertFalse(((Boolean) GameDriver.get("roundOver")).booleanValue());
        GameDriver.press('9');
        GameDriver.expect("9 ends the race", true, () -> GameDriver.get("roundOver"));
        assertFalse("as lost", ((Boolean) GameDriver.get("raceWon")).booleanValue());
        assertTrue(GameDriver.waitScreen(48));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("quit leads back to the menu", GameDriver.waitScreen(18));

        GameDriver.typeCheats();
        GameDriver.expect("the sequence turns them off", false, () -> GameDriver.get("cheatEnabled"));
        GameDriver.press('*');
        assertEquals(18, GameDriver.screen());
    }
}

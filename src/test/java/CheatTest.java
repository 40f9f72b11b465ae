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
    /** Opens the cheat menu and presses key there; returns the screen reached. */
    private static int cheat(int key) throws Exception {
        GameDriver.press('*');
        assertTrue("* opens the cheat menu", GameDriver.waitScreen(85, 3000));
        GameDriver.press(key);
        return GameDriver.screen();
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
        assertTrue("the sequence turns the cheats on",
                ((Boolean) GameDriver.get("cheatEnabled")).booleanValue());
        assertEquals("turning them on reveals every car", -1, field("openSlots"));

        assertEquals(18, cheat('8'));
        assertEquals(150000, field("bonusTotal"));
        assertEquals(18, cheat('3'));
        assertEquals("every category revealed", -1, field("mapY"));
        assertEquals("every event open", -1, field("cameraX2"));
        assertEquals(18, cheat('9'));
        assertEquals("every trophy", -1, field("earnedRewards"));
        assertEquals(18, cheat(GameDriver.SOFT_RIGHT));
        assertEquals("back changes nothing", 150000, field("bonusTotal"));

        GameDriver.press(GameDriver.FIRE);
        assertTrue("quick race", GameDriver.waitScreen(43, 20000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(108, 20000));
        GameDriver.press('1');
        assertTrue("1 wins the race", ((Boolean) GameDriver.get("cursorLocked")).booleanValue());
        assertEquals("in first place", 0, field("carClass"));
        assertEquals("every event done", -1, field("playerX"));
        assertTrue("a quick race ends on retry or quit", GameDriver.waitScreen(48, 20000));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(108, 20000));
        assertFalse(((Boolean) GameDriver.get("roundOver")).booleanValue());
        GameDriver.press('9');
        assertTrue("9 ends the race", ((Boolean) GameDriver.get("roundOver")).booleanValue());
        assertFalse("as lost", ((Boolean) GameDriver.get("cursorLocked")).booleanValue());
        assertTrue(GameDriver.waitScreen(48, 20000));
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("quit leads back to the menu", GameDriver.waitScreen(18, 20000));

        GameDriver.typeCheats();
        assertFalse(((Boolean) GameDriver.get("cheatEnabled")).booleanValue());
        GameDriver.press('*');
        assertEquals(18, GameDriver.screen());
    }
}

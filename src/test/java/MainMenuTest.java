/*
 * Drives the running game through its main menu with key presses, checking the cursor index after
 * each key and then the exit dialog twice. Answering no returns to menu screen 18 with the MIDlet
 * context still registered with the platform. Answering yes stops the game loop (screen -1), and
 * the context then disappears. GameDriver.toMainMenu must run first, since every later press
 * assumes the menu is showing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 2: the main menu's grid and bars, and the exit dialog (no stays, yes ends the MIDlet). */
public class MainMenuTest {
    @Test
    public void menuAndExitDialog() throws Exception {
        GameDriver.toMainMenu();
        assertEquals("four entries and both extras", 6, ((int[]) GameDriver.get("menuItems")).length);
        int[] keys = {GameDriver.RIGHT, GameDriver.DOWN, GameDriver.DOWN, GameDriver.LEFT, GameDriver.DOWN, GameDriver.UP};
        int[] expected = {1, 3, 4, 4, 5, 4};
        // The keys and expected arrays pair up by position: from index 0, RIGHT gives 1, two DOWNs
        // give 3 then 4, LEFT leaves 4, DOWN gives 5 and UP returns to 4.
        for (int i = 0; i < keys.length; i++) {
            GameDriver.press(keys[i]);
            GameDriver.expect("after key " + i, expected[i], () -> GameDriver.get("selectedIndex"));
        }

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back opens the exit dialog", GameDriver.waitScreen(56));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("no returns to the menu", GameDriver.waitScreen(18));
        // A non-null context here shows that answering no did not end the MIDlet.
        assertNotNull(MIDletBridge.getMIDletContext(GloftFGT3.instance));

        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(56));
        // The dialog's first answer is no (as the first FIRE showed), so DOWN moves to yes before
        // selecting.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("yes stops the game loop", GameDriver.waitScreen(-1));
        GameDriver.expect("the MIDlet told the platform it is destroyed", true,
                () -> MIDletBridge.getMIDletContext(GloftFGT3.instance) == null);
    }
}

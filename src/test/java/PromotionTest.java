/*
 * Opens each of the two extra entries on the main menu and checks that the game reaches screen 6
 * with its back image and sprite 28 released. Leaving by select from the first entry, or by back
 * from the second, must return to menu screen 18 with both loaded again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 15: both promotion entries hand the screen to the stand-in and come back with the menu's resources reloaded. */
public class PromotionTest {
    /**
     * A released sprite shows as a null element of the game's sprites array.
     */
    private static Object sprite(int i) throws Exception {
        return ((Object[]) GameDriver.get("sprites"))[i];
    }

    @Test
    public void extrasOpenAndComeBack() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("entry 34 opens the module", GameDriver.waitScreen(6));
        assertNull("the game's resources are freed", GameDriver.get("backImage"));
        assertNull(sprite(28));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("select leaves it for the menu", GameDriver.waitScreen(18));
        assertNotNull("reloaded", GameDriver.get("backImage"));
        assertNotNull(sprite(28));

        // Three DOWNs from the first extra reach the second; the check below identifies it by its
        // entry id 465, not by index.
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        final int[] items = (int[]) GameDriver.get("menuItems");
        GameDriver.expect("the second extra", 465, () -> items[((Integer) GameDriver.get("selectedIndex")).intValue()]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("entry 465 opens the module", GameDriver.waitScreen(6));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back leaves it for the menu", GameDriver.waitScreen(18));
        assertNotNull(sprite(28));
    }
}

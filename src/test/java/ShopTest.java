import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: the shop (main menu entry 31). Its tab goes through the box 71 to the dialog 74: a nitro
 * charge adds to the count and stays buyable; the category reveal becomes owned; an item the
 * money does not cover, or one already owned, changes nothing. Each purchase is saved.
 */
public class ShopTest {
    private static int money() throws Exception {
        return ((Integer) GameDriver.get("cash")).intValue();
    }

    /**
     * From the item list: select, then confirm the dialog's lower option (buy, or OK when it has
     * one), then close the dialog, which leads to screen next.
     */
    private static void buy(String message, int next) throws Exception {
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(74));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(message, GameDriver.waitScreen(next));
    }

    @Test
    public void buyItems() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.set("cash", Integer.valueOf(550000));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("entry 31 opens the shop", GameDriver.waitScreen(69));

        GameDriver.press(GameDriver.DOWN);
        buy("a nitro charge", 69);
        GameDriver.expect("the nitro charge costs 500000", 50000, () -> GameDriver.get("cash"));
        assertEquals(1, ((Integer) GameDriver.get("boostCharges")).intValue());
        byte[] saved = GameDriver.record();
        assertEquals(50000, GameDriver.recordInt(saved, 40));
        assertEquals(1, saved[191]);

        GameDriver.press(GameDriver.DOWN);
        buy("another", 69);
        assertEquals("what is left does not cover a second one", 50000, money());
        assertEquals(1, ((Integer) GameDriver.get("boostCharges")).intValue());

        GameDriver.set("cash", Integer.valueOf(1600000));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.expect("the category reveal", 1, () -> GameDriver.get("revealedMask"));
        buy("revealing every category earns trophy 7", 86);
        assertEquals(1 << 7, ((Integer) GameDriver.get("earnedRewards")).intValue());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(69));
        assertEquals(100000, money());
        assertEquals("every category is revealed", 63, ((Integer) GameDriver.get("revealedMask")).intValue());
        saved = GameDriver.record();
        assertEquals("the reveal is owned", 1, saved[184]);
        assertEquals(63, GameDriver.recordInt(saved, 6));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        buy("an owned item", 69);
        assertEquals("an owned item is not sold again", 100000, money());
    }
}

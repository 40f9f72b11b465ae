import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: the garage (career map node 0). Left/right browse the cars, up/down recolour an owned car
 * (saved at once), select on a car not owned asks to buy it; with too little money the dialog 106
 * comes instead and nothing is bought.
 */
public class GarageTest {
    @Test
    public void browseRecolourAndBuy() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("career opens the map", GameDriver.waitScreen(64));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("map node 0 opens the garage", GameDriver.waitScreen(93));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.expect("owned car 0 takes the next colour", 1, () -> ((int[]) GameDriver.get("colorChoices"))[0]);
        GameDriver.expect("and the colour is saved", 1, () -> (int) GameDriver.record()[156]);

        GameDriver.press(GameDriver.RIGHT);
        GameDriver.expect("right shows car 1", 1, () -> GameDriver.get("menuPage"));
        GameDriver.press(GameDriver.DOWN);
        assertEquals("a car not owned keeps its colour", 0, ((int[]) GameDriver.get("colorChoices"))[1]);

        // Car 1 costs 100000; the game starts with 50000.
        GameDriver.press(GameDriver.FIRE);
        assertTrue("too little money opens the dialog", GameDriver.waitScreen(106));
        assertEquals(50000, ((Integer) GameDriver.get("cash")).intValue());
        assertEquals(1, ((Integer) GameDriver.get("availableMask")).intValue());
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(93));

        // The money races would earn.
        GameDriver.set("cash", Integer.valueOf(150000));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expect("car 1 is bought", 3, () -> GameDriver.get("availableMask"));
        GameDriver.expect("and paid", 50000, () -> GameDriver.get("cash"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back leaves for the map", GameDriver.waitScreen(64));
        byte[] saved = GameDriver.record();
        assertEquals("leaving saves the money", 50000, GameDriver.recordInt(saved, 40));
        assertEquals("and the cars owned", 3, GameDriver.recordInt(saved, 31));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 5: the left soft key in a race opens the pause menu (46): options (107) toggle the music,
 * help (50) turns pages, resume (45) goes back to the race, restart asks (47) and counts down
 * again (111), quit the race asks and goes back to the main menu, exit asks and ends the MIDlet.
 * With no support link the cursor skips row 0.
 */
public class PauseMenuTest {
    @Test
    public void pauseMenuRows() throws Exception {
        GameDriver.toQuickRace();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue("the left soft key pauses the race", GameDriver.waitScreen(46));

        choose(3);
        assertTrue(GameDriver.waitScreen(107));
        boolean music = ((Boolean) GameDriver.get("musicEnabled")).booleanValue();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expect("the first option toggles the music", !music, () -> GameDriver.get("musicEnabled"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(46));

        choose(4);
        assertTrue(GameDriver.waitScreen(50));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.expect("right turns the help page", 1, () -> ((int[]) GameDriver.get("indices"))[1]);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(46));

        GameDriver.press(GameDriver.UP);
        GameDriver.expect("without a support link up from resume wraps to exit", 6, () -> ((int[]) GameDriver.get("indices"))[0]);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("resume goes back to the race", GameDriver.waitScreen(108));

        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitScreen(46));
        choose(2);
        confirm();
        assertTrue("restart counts down again", GameDriver.waitScreen(111));

        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitScreen(46));
        choose(5);
        confirm();
        assertTrue("quit the race goes back to the main menu", GameDriver.waitScreen(18));

        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(43));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(111));
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitScreen(46));
        choose(6);
        confirm();
        assertTrue("exit ends the MIDlet", GameDriver.waitScreen(-1));
    }

    /** Moves the pause menu's cursor down from resume (row 1) to row and selects it. */
    private static void choose(int row) throws Exception {
        for (int i = 1; i < row; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
    }

    /** Answers yes in the confirm dialog (47). */
    private static void confirm() throws Exception {
        assertTrue(GameDriver.waitScreen(47));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
    }
}

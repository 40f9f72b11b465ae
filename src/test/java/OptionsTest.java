import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** Job 11: the options toggle music, sound and the units (saved), and open the help pages and the credits. */
public class OptionsTest {
    private static boolean flag(String name) throws Exception {
        return ((Boolean) GameDriver.get(name)).booleanValue();
    }

    @Test
    public void optionsRows() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.toOptions();
        assertTrue("the sound prompt's yes turned music and sound on", flag("musicEnabled") && flag("advanceStage"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("music off, sound on", !flag("musicEnabled") && flag("advanceStage"));

        boolean units = flag("altMode");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(!units, flag("altMode"));
        assertEquals("the units are saved", units ? 0 : 1, GameDriver.record()[0]);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("help", GameDriver.waitScreen(76, 2000));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("next help page", 1, ((Integer) GameDriver.get("MenuPage")).intValue());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(75, 2000));

        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("credits", GameDriver.waitScreen(101, 2000));
        GameDriver.press(GameDriver.DOWN);
        long end = System.currentTimeMillis() + 10000;
        while (!String.valueOf(GameDriver.get("currentLine")).startsWith("T146") && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        assertEquals("the credits append the MIDlet-Version (none set here)", "T146 0.0.0", GameDriver.get("currentLine"));
        assertTrue("music off: the credits start no music", GameUtils.soundStates[0] >= 8);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(75, 2000));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("music and sound off", !flag("musicEnabled") && !flag("advanceStage"));
        Field levels = GameUtils.class.getDeclaredField("levels");
        levels.setAccessible(true);
        assertEquals("with both off the channel is silent", 0, ((int[]) levels.get(null))[0]);
    }
}

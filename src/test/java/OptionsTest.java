/*
 * Walks the options list with DOWN and FIRE, checking each toggle's game field and, for the units,
 * byte 0 of the saved record. It also pages through help, wrapping back from the first page to the
 * last. It opens the credits to check the line built with the MIDlet version and that no music
 * starts while music is off. Finally it turns sound off and reads GameUtils' private levels array
 * by reflection to see the channel silenced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

/** Job 11: the options toggle music, sound and the units (saved), and open the help pages and the credits. */
public class OptionsTest {
    /**
     * Unboxes a Boolean game field by name; a field holding another type throws
     * ClassCastException.
     */
    private static boolean flag(String name) throws Exception {
        return ((Boolean) GameDriver.get(name)).booleanValue();
    }

    @Test
    public void optionsRows() throws Exception {
        GameDriver.toMainMenu();
        GameDriver.toOptions();
        assertTrue("the sound prompt's yes turned music and sound on", flag("musicEnabled") && flag("sfxEnabled"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expect("music off", false, () -> GameDriver.get("musicEnabled"));
        assertTrue("sound on", flag("sfxEnabled"));

        // The starting units are read first, so the check holds whichever value the record gave.
        boolean units = flag("metricUnits");
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expect("the units change", !units, () -> GameDriver.get("metricUnits"));
        // The saved byte is the inverse of the old flag: 1 when the toggle made the units metric,
        // 0 when it made them not metric.
        GameDriver.expect("the units are saved", units ? 0 : 1, () -> (int) GameDriver.record()[0]);

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("help", GameDriver.waitScreen(76));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.expect("next help page", 1, () -> GameDriver.get("menuPage"));
        GameDriver.press(GameDriver.LEFT);
        // From page 1, the first LEFT goes to page 0 and the second wraps to page 19.
        GameDriver.press(GameDriver.LEFT);
        GameDriver.expect("back from the first page: the last of the 20", 19, () -> GameDriver.get("menuPage"));
        // arrowOffset is in fixed point, so the bound is converted with GameUtils.toFixed before
        // comparing.
        GameDriver.expect("the arrows move out again from their inner bound", true,
                () -> ((Integer) GameDriver.get("arrowOffset")).intValue() > GameUtils.toFixed(2));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(75));

        // Four DOWNs from the help row reach the credits row.
        for (int i = 0; i < 4; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.press(GameDriver.FIRE);
        assertTrue("credits", GameDriver.waitScreen(101));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.expect("the credits roll", true, () -> String.valueOf(GameDriver.get("currentLine")).startsWith("T146"));
        assertEquals("the credits append the MIDlet-Version (none set here)", "T146 0.0.0", GameDriver.get("currentLine"));
        assertTrue("music off: the credits start no music", GameUtils.soundStates[0] >= 8);
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue(GameDriver.waitScreen(75));

        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.expect("sound off", false, () -> GameDriver.get("sfxEnabled"));
        assertTrue("music still off", !flag("musicEnabled"));
        // levels is private, so reflection with setAccessible reads it; the static field is read
        // from null.
        Field levels = GameUtils.class.getDeclaredField("levels");
        levels.setAccessible(true);
        assertEquals("with both off the channel is silent", 0, ((int[]) levels.get(null))[0]);
    }
}

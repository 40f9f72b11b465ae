import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/**
 * Job 13: trophies. The map's trophies node opens the list (90), three rows at a time: an earned
 * trophy shows its own icon (trophy 3: frame 8 of the icon sheet), one not earned the locked icon
 * (frame 12). Select shows a trophy's description, back closes it, then leaves for the map.
 */
public class TrophiesTest {
    @Test
    public void theListShowsWhichTrophiesAreEarned() throws Exception {
        GameDriver.toMainMenu();
        // Trophy 3, which the first career win earns (see CareerEventsTest).
        GameDriver.set("earnedRewards", Integer.valueOf(1 << 3));
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitScreen(64));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the trophies node opens the list", GameDriver.waitScreen(90));

        // The icons all look alike in the game's art, so the sheet notes which frame each row draws.
        final int[] icon = new int[160];
        Sprite[] sprites = (Sprite[]) GameDriver.get("sprites");
        final Sprite sheet = sprites[40];
        sprites[40] = new Sprite() {
            void drawFrame(Graphics g, int f, int x, int y, int flags) {
                icon[y] = f;
                sheet.drawFrame(g, f, x, y, flags);
            }
        };
        for (int i = 0; i < 3; i++) {
            GameDriver.press(GameDriver.DOWN);
        }
        GameDriver.expect("the rows show trophies 1 to 3", 1, () -> GameDriver.get("trophyScroll"));
        GameDriver.expect("earned trophy 3 shows its icon", 8, () -> icon[43 + 2 * 30]);
        GameDriver.expect("trophy 2 shows the locked icon", 12, () -> icon[43 + 30]);

        GameDriver.press(GameDriver.FIRE);
        GameDriver.expect("select shows the description", true, () -> GameDriver.get("showInfo"));
        GameDriver.press(GameDriver.SOFT_RIGHT);
        GameDriver.expect("back closes it", false, () -> GameDriver.get("showInfo"));
        assertEquals(90, GameDriver.screen());
        GameDriver.press(GameDriver.SOFT_RIGHT);
        assertTrue("back again leaves for the map", GameDriver.waitScreen(64));
    }
}

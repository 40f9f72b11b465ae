import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * Job 17: when another screen covers the race (the canvas is hidden, as by a call) and the canvas
 * comes back, the race waits in the pause menu, and resume goes on with it.
 */
public class InterruptionTest {
    @Test
    public void hideAndShowDuringARacePauses() throws Exception {
        GameDriver.toQuickRace();
        GameDriver.press(GameDriver.UP);
        Display display = Display.getDisplay(GloftFGT3.instance);
        display.setCurrent(new Form("Call"));
        Thread.sleep(300);
        display.setCurrent(GloftFGT3.canvas);
        assertTrue("the race waits in the pause menu", GameDriver.waitScreen(46));
        assertEquals(Integer.valueOf(108), GameDriver.get("returnState"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("resume goes back to the race", GameDriver.waitScreen(108));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * Job 16: with the MIDlet property URL-SUPPORT (given to the emulator in a jad), the pause menu shows
 * the support row 0; choosing it asks the platform to open the link, with "http://" put in front,
 * and ends the MIDlet.
 */
public class SupportLinkTest {
    @Test
    public void supportRowOpensTheLink() throws Exception {
        File jad = File.createTempFile("support", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("URL-SUPPORT: support.example.com\n");
        out.close();
        final String[] request = new String[1];
        org.microemu.app.ui.Message.addListener(new org.microemu.app.ui.MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                request[0] = text;
            }
        });
        GameDriver.options = new String[] {"--propertiesjad", jad.getPath()};
        GameDriver.toQuickRace();
        GameDriver.press(GameDriver.SOFT_LEFT);
        assertTrue(GameDriver.waitScreen(46));
        GameDriver.press(GameDriver.UP);
        GameDriver.expect("up from resume reaches the support row", 0, () -> ((int[]) GameDriver.get("indices"))[0]);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("the MIDlet ends", GameDriver.waitScreen(-1));
        GameDriver.expect("the platform is asked to open http://support.example.com", true,
                () -> request[0] != null && request[0].endsWith("http://support.example.com"));
    }
}

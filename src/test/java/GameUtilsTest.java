import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;
import javax.microedition.lcdui.Graphics;
import org.junit.Test;

/** The rules of GameUtils, read through the game's real packs /1 and /3. */
public class GameUtilsTest {

    /** Entries are selected by index, a new open replaces the open pack, reads stop at the end. */
    @Test
    public void packEntries() {
        GameUtils.openFile("/3");
        GameUtils.selectFile(0);
        assertEquals("little-endian string count", 480, GameUtils.readShort());

        GameUtils.openFile("/1");
        GameUtils.selectFile(0);
        assertEquals('R', GameUtils.readByte());
        GameUtils.skip(2);
        assertEquals('F', GameUtils.readByte());

        GameUtils.selectFile(1);
        for (int i = 0; i < 4; i++) {
            GameUtils.readShort();
        }
        assertReadFails();
        GameUtils.selectFile(2);
        GameUtils.skip(8);
        assertReadFails();

        GameUtils.close();
        GameUtils.close();
    }

    private static void assertReadFails() {
        try {
            GameUtils.readByte();
            fail("read past the end of the entry");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
        try {
            GameUtils.skip(1);
            fail("skip past the end of the entry");
        } catch (ArrayIndexOutOfBoundsException expected) {
        }
    }

    /** A loaded table replaces the last one; ids it does not have give null. */
    @Test
    public void stringTables() throws Exception {
        GameUtils.openFile("/3");
        GameUtils.loadStringTable(0);
        GameUtils.close();
        assertEquals(480, GameUtils.stringCount);
        assertEquals("T123", GameUtils.getText(123));
        assertEquals("T69 %s0", GameUtils.getText(69));
        assertNull(GameUtils.getText(480));
        assertArrayEquals("T91".getBytes("UTF-8"), GameUtils.getTextBytes(91));

        GameUtils.openFile("/3");
        GameUtils.loadStringTable(2);
        GameUtils.close();
        assertEquals("H0", GameUtils.getText(0));
        assertNull(GameUtils.getText(123));
        assertNull(GameUtils.getText(GameUtils.stringCount));
    }

    /**
     * soundStates holds each channel's sound id; an effect (id 8 or more) plays only with the sound
     * option on, music only with the music option on, and a muted channel plays nothing.
     */
    @Test
    public void soundChannels() {
        GameUtils.configure(22, 100);
        GameCanvas.sfxEnabled = true;
        GameCanvas.musicEnabled = false;
        GameUtils.playSound(9, 0, 1);
        assertEquals(9, GameUtils.soundStates[0]);
        GameUtils.select(3, 0);
        assertEquals(3, GameUtils.soundStates[0]);
        GameUtils.clearBuffers(0);
        assertEquals(-1, GameUtils.soundStates[0]);
        assertTrue(!GameUtils.isSoundPlaying(0));
        GameUtils.playSound(2, 0, 1);
        assertEquals("music off", -1, GameUtils.soundStates[0]);
        GameCanvas.sfxEnabled = false;
        GameUtils.playSound(9, 0, 1);
        assertEquals("sound off", -1, GameUtils.soundStates[0]);

        GameCanvas.sfxEnabled = true;
        GameUtils.setVolume(0, 0);
        GameUtils.playSound(8, 0, 1);
        assertEquals(-1, GameUtils.soundStates[0]);
        assertEquals("muting keeps the configured volume", 100, GameUtils.getVolume());
    }

    /** Rows go from the top colour to the bottom colour, each across the whole width. */
    @Test
    public void gradient() {
        final List<int[]> rows = new ArrayList<int[]>();
        Graphics g = new Graphics() {
            private int color;

            public void setColor(int rgb) {
                color = rgb;
            }

            public void drawLine(int x1, int y1, int x2, int y2) {
                assertEquals(y1, y2);
                rows.add(new int[] {x1, x2, y1, color});
            }
        };
        GameUtils.fillGradient(g, 2, 10, 100, 3, 0xFF0000, 0x0000FF);
        assertEquals(3, rows.size());
        assertArrayEquals(new int[] {2, 101, 10, 0xFF0000}, rows.get(0));
        assertArrayEquals(new int[] {2, 101, 11, 0x80007F}, rows.get(1));
        assertArrayEquals(new int[] {2, 101, 12, 0x0000FF}, rows.get(2));
    }
}

/*
 * Builds tiny sprite entries in memory, draws them on a 20x20 image and reads the pixels back to
 * check Sprite. load encodes a header and arrays into GameUtils.entryData, which Sprite.load then
 * parses, so that static buffer must be filled before each load. The tests cover frame bounds and
 * flips, palette switching and release, and a PNG entry taken as one frame. They also cover text
 * width (read from the static lastWidth), anchored multi-line text, and escapes with the static
 * textStart/textEnd window.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

public class SpriteTest {
    private static final int RED = 0xFFFF0000;
    private static final int GREEN = 0xFF00FF00;
    private static final int BLUE = 0xFF0000FF;
    private static final int WHITE = 0xFFFFFFFF;

    /**
     * Recreated by clear, so pixels from an earlier draw never carry over into the next check.
     */
    private Image canvas;
    private Graphics g;

    @BeforeClass
    public static void device() throws Exception {
        TestDevice.init();
    }

    /** A sprite entry: the header values, then each array's ints as u16 (colours as u32). */
    private static Sprite load(int w, int h, int[][] palettes, int[] indices, int[] modules,
            int[][] frames, int[][] anims) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('S');
        out.write('P');
        out.write('R');
        out.write('1');
        // Only palettes[0].length is written as the colour count, so every palette passed in must
        // have that same length.
        shorts(out, new int[] {w, h, palettes.length, palettes[0].length});
        for (int[] pal : palettes) {
            for (int c : pal) {
                // Each ARGB colour is split into its low 16 bits, then its high 16 bits through an
                // unsigned shift; RED 0xFFFF0000 writes 0x0000, then 0xFFFF.
                shorts(out, new int[] {c & 0xFFFF, c >>> 16});
            }
        }
        // One byte per pixel of the whole w by h sheet, row by row; for sheet() the rows are 1,2,2
        // and 1,1,2.
        for (int i : indices) {
            out.write(i);
        }
        // Each module is four shorts (x, y, width and height in the sheet), hence the count is
        // length / 4.
        shorts(out, new int[] {modules.length / 4});
        shorts(out, modules);
        for (int[][] list : new int[][][] {frames, anims}) {
            shorts(out, new int[] {list.length});
            for (int[] item : list) {
                // The reference test list == frames picks four shorts per frame part and two per
                // animation step; anims {1,5,0,0} writes a count of 2.
                shorts(out, new int[] {item.length / (list == frames ? 4 : 2)});
                shorts(out, item);
            }
        }
        GameUtils.entryData = out.toByteArray();
        Sprite s = new Sprite();
        s.load(Image.createImage(1, 1), 0, 0, -1);
        return s;
    }

    /**
     * The low byte is written first; write keeps only the low 8 bits, so -1 becomes 0xFF, 0xFF.
     */
    private static void shorts(ByteArrayOutputStream out, int[] values) {
        for (int v : values) {
            out.write(v);
            out.write(v >> 8);
        }
    }

    /**
     * Module 0 is 2x2 red with a green top-right pixel, module 1 a 1x2 green bar. Frame 0 puts
     * module 0 at the origin and module 1 at (3, -1); frame 1 is module 0 mirrored at (-2, 0).
     * Animation 0 shows frame 1 for 5 ticks, then frame 0. Palette 1 draws blue and red.
     */
    private static Sprite sheet() {
        return load(3, 2, new int[][] {{0, RED, GREEN}, {0, BLUE, RED}}, new int[] {1, 2, 2, 1, 1, 2},
                new int[] {0, 0, 2, 2, 2, 0, 1, 2}, new int[][] {{0, 0, 0, 0, 1, 3, -1, 0}, {0, -2, 0, 1}},
                new int[][] {{1, 5, 0, 0}});
    }

    /** Glyph frames: 'a' a 2x3 block, 'b' 3x3; metrics: line 3, gap 1, glyph spacing 1, space 2. */
    private static Sprite font() {
        Sprite f = load(5, 3, new int[][] {{0, RED}, {0, GREEN}, {0, BLUE}}, new int[] {1, 1, 1, 1, 1,
                1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, new int[] {0, 0, 2, 3, 2, 0, 3, 3},
                new int[][] {{0, 0, 0, 0}, {1, 0, 0, 0}}, new int[0][]);
        // Only 'b' is mapped; every other character, 'a' included, reads 0 from the zeroed table
        // and draws frame 0.
        f.charMap = new short[128];
        f.charMap['b'] = 1;
        f.metrics = new short[] {3, 1, 1, 2};
        return f;
    }

    private void clear() {
        // A new mutable image starts white, so WHITE marks pixels that a draw left untouched.
        canvas = Image.createImage(20, 20);
        g = canvas.getGraphics();
    }

    private int at(int x, int y) {
        int[] px = new int[1];
        canvas.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0];
    }

    @Test
    public void framesPlacePartsAroundTheOriginAndFlipAboutIt() {
        Sprite s = sheet();
        int[] b = new int[4];
        // Module 0 spans x 0..2 and y 0..2, and module 1 spans x 3..4 and y -1..1, so the box is
        // {0, -1, 4, 2}.
        s.getFrameBounds(b, 0, 0, 0, 0);
        assertArrayEquals(new int[] {0, -1, 4, 2}, b);
        assertEquals(4, s.getFrameWidth(0));
        assertEquals(3, s.getFrameHeight(0));
        assertEquals(-1, s.getFrameTop(0));
        // Flag 1 mirrors x about the origin, so 0..4 becomes -4..0 and is moved to 6..10; y stays
        // -1..2, moved to 19..22.
        s.getFrameBounds(b, 0, 10, 20, 1);
        assertArrayEquals(new int[] {6, 19, 10, 22}, b);

        clear();
        s.drawFrame(g, 0, 2, 3, 0);
        assertEquals(RED, at(2, 3));
        assertEquals(GREEN, at(3, 3));
        assertEquals(GREEN, at(5, 2));
        assertEquals(WHITE, at(5, 4));
        clear();
        // Mirrored about x 6, module 0 lands on x 4..5 with its green pixel on the left, and
        // module 1 lands at x 2.
        s.drawFrame(g, 0, 6, 3, 1);
        assertEquals(GREEN, at(4, 3));
        assertEquals(RED, at(5, 3));
        assertEquals(GREEN, at(2, 2));
        clear();
        // Flag 2 flips about y 3: module 0 moves to rows 1..2 with its rows swapped, and module 1
        // moves from rows 2..3 to rows 3..4.
        s.drawFrame(g, 0, 2, 3, 2);
        assertEquals(RED, at(3, 1));
        assertEquals(GREEN, at(3, 2));
        assertEquals(GREEN, at(5, 3));
        assertEquals(WHITE, at(5, 1));
        // A mirrored part drawn mirrored comes out as the module itself, at the same place.
        clear();
        // The -2 offset mirrored becomes 0..2, so module 0 lands on x 2..3 again.
        s.drawFrame(g, 1, 2, 3, 1);
        assertEquals(RED, at(2, 3));
        assertEquals(GREEN, at(3, 3));
    }

    @Test
    public void palettesSwitchAndAreBuiltFromTheirColoursUntilReleased() {
        Sprite s = sheet();
        clear();
        s.setPalette(1);
        // Module 0's top row (indices 1 and 2) lands on y 1, so palette 1 shows BLUE, then RED.
        s.drawFrame(g, 0, 0, 1, 0);
        assertEquals(BLUE, at(0, 1));
        assertEquals(RED, at(1, 1));
        // Palette 0 is recoloured before it is built; later changes no longer reach its images.
        s.paletteColours[0][1] = BLUE;
        s.load(0, 0, 0, -1);
        s.paletteColours[0][1] = RED;
        s.release();
        // Releasing again after the first release must not throw.
        s.release();
        assertNull(s.image);
        s.load(0, 0, -1, -1);
        clear();
        s.setPalette(0);
        s.drawFrame(g, 0, 0, 1, 0);
        // Index 1 keeps the BLUE it had when palette 0 was built, not the RED written back before
        // the release.
        assertEquals(BLUE, at(0, 1));
        // Module 1 of palette 0 was never built and the data is gone: it stays blank.
        assertEquals(WHITE, at(3, 0));
    }

    @Test
    public void aPngEntryIsOneFrameOfTheImage() throws Exception {
        // Every pixel but the green corner (4, 3) stays fully transparent.
        BufferedImage png = new BufferedImage(5, 4, BufferedImage.TYPE_INT_ARGB);
        png.setRGB(4, 3, GREEN);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(png, "png", out);
        GameUtils.entryData = out.toByteArray();
        Sprite s = new Sprite();
        s.load(Image.createImage(GameUtils.entryData, 0, GameUtils.entryData.length), 0, 0, -1);
        assertEquals(1, s.frameCount);
        assertEquals(5, s.getFrameWidth(0));
        assertEquals(4, s.getModuleHeight(0));
        clear();
        s.drawFrame(g, 0, 1, 1, 0);
        // Drawn at (1, 1), the corner pixel (4, 3) lands on (5, 4).
        assertEquals(GREEN, at(5, 4));
    }

    @Test
    public void measuringAddsGlyphsSpacingAndSpacesAndSkipsEscapes() {
        Sprite f = font();
        // Each glyph adds its width plus spacing 1, and a space adds 2: a 2+1, b 3+1, space 2, a
        // 2+1, giving 12.
        f.measureRange("ab a", 0, 4);
        assertEquals(3 + 4 + 2 + 3, Sprite.lastWidth);
        // The range is end-exclusive, so 1 to 2 covers only b: 3 + 1.
        f.measureRange("ab a", 1, 2);
        assertEquals(4, Sprite.lastWidth);
        // The two-character escape adds nothing, leaving a 3 plus b 4.
        f.measureRange("\\1ab", 0, 4);
        assertEquals(7, Sprite.lastWidth);
        // With newlines, the widest line counts: a 3, ab 7, b 4.
        f.measureRange("a\nab\nb", 0, 6);
        assertEquals(7, Sprite.lastWidth);
    }

    @Test
    public void textIsAnchoredLineByLineAndReturnsTheBlockHeight() {
        Sprite f = font();
        clear();
        // Centring uses the measured width 3, so the 2-wide glyph starts at 10 - 3/2 = 9 and
        // covers x 9..10.
        assertEquals(3, f.drawString(g, "a", 10, 0, Graphics.HCENTER | Graphics.TOP));
        assertEquals(WHITE, at(8, 0));
        assertEquals(RED, at(9, 0));
        assertEquals(RED, at(10, 2));
        assertEquals(WHITE, at(11, 0));
        // Two lines are 3 + 1 + 3 high; each line is right-aligned on its own.
        clear();
        // The 7-high block starts at y 3. The line ab is 7 wide, so it starts at x 3. The line a,
        // 3 wide, starts at x 7 on y 3 + 3 + 1.
        assertEquals(7, f.drawString(g, "ab\na", 10, 10, Graphics.RIGHT | Graphics.BOTTOM));
        assertEquals(RED, at(3, 3));
        assertEquals(WHITE, at(3, 2));
        assertEquals(RED, at(7, 7));
        assertEquals(WHITE, at(6, 7));
        clear();
        // VCENTER puts the 3-high line at y 10 - 3/2 = 9. The second a starts at x 5, after the
        // first glyph's 3 and the space's 2.
        f.drawString(g, "a a", 0, 10, Graphics.LEFT | Graphics.VCENTER);
        assertEquals(RED, at(0, 9));
        assertEquals(WHITE, at(0, 8));
        assertEquals(WHITE, at(4, 9));
        assertEquals(RED, at(5, 9));
    }

    @Test
    public void escapesSwitchPaletteAndTheWindowLimitsWhatIsDrawn() {
        Sprite f = font();
        clear();
        // The escape switches to palette 2, so the second a, at x 3, is blue, and the palette
        // stays 2 after the call.
        f.drawString(g, "a\\2a", 0, 0, 0);
        assertEquals(RED, at(0, 0));
        assertEquals(BLUE, at(3, 0));
        assertEquals(2, f.palette);
        clear();
        Sprite.textStart = 1;
        Sprite.textEnd = 2;
        // Only the b at index 1 is drawn, in the palette still set to 2. Blue at x 2 shows that
        // the skipped a took no room, and white at x 4 shows that the last b is outside the
        // window.
        f.drawString(g, "abb", 0, 0, 0);
        // Both fields are static, so they are reset before the asserts; a failing assert then
        // cannot leave the window set for other tests.
        Sprite.textStart = Sprite.textEnd = -1;
        assertEquals(BLUE, at(2, 0));
        assertEquals(WHITE, at(4, 0));
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A sprite sheet, which is also a bitmap font, plus the static Graphics helpers the canvas draws
 * through.
 *
 * <p>A sheet is made of modules (rectangles of one palette-indexed image), frames (modules placed
 * around an origin, each with flip flags), animations (frames with durations) and palettes
 * ({@link #paletteColours}, ARGB colours). Module images are built per palette on first use, or ahead of
 * time with {@link #load(int, int, int, int)}, so a palette can be recoloured before it is built.
 * Flip flags: 1 mirrors horizontally, 2 vertically; a frame drawn flipped is mirrored about its
 * origin.
 *
 * <p>A font is a sheet whose frames are glyphs: {@link #charMap} maps a char code to its glyph
 * frame, and {@link #metrics} holds four shorts: [0] line height, [1] spacing between lines,
 * [2] spacing after each glyph, [3] width of a space. Text honours '\n', the escape "\N"
 * (a backslash and a digit N, which selects palette N and is not drawn) and the window
 * {@link #textStart}/{@link #textEnd}.
 *
 * <p>Entry format, read by {@link #load(Image, int, int, int)} from {@code GameUtils.entryData}
 * and written by src/main/packs/sprite.py. All values are little-endian u16 unless marked:
 * <pre>
 * "SPR1"                                   magic, 4 bytes
 * width, height                            size of the indexed image
 * paletteCount, colourCount
 * paletteCount * colourCount * u32         ARGB colours, palette by palette
 * width * height * u8                      colour index of each pixel, row by row
 * moduleCount, moduleCount * (x, y, w, h)  rectangles of the indexed image
 * frameCount, frameCount * (partCount, partCount * (module, dx (signed), dy (signed), flags))
 * animCount, animCount * (stepCount, stepCount * (frame, duration))
 * </pre>
 * An entry without the magic (a PNG) is the image handed to load: one module, one frame with
 * its origin at the top left, one palette.
 */
class Sprite {
    /** The game's flip flags (0 none, 1 horizontal, 2 vertical, 3 both) as MIDP transforms. */
    static int[] transforms = {0, 2, 1, 3};
    /** Pixel scratch buffer shared with the canvas; module images are built in it if they fit. */
    static int[] sharedBuffer;
    /** Width in pixels of the text last measured by {@link #measureRange}. */
    static int lastWidth;
    /** When textStart is 0 or more, drawString draws only s[textStart, textEnd); -1 draws all. */
    static int textStart = -1;
    static int textEnd = -1;

    /** Char code to glyph frame, for fonts. */
    short[] charMap;
    /** Font metrics: line height, line spacing, glyph spacing, space width. */
    short[] metrics;
    int frameCount;
    int paletteCount;
    /** The palettes: paletteColours[palette][colourIndex] is an ARGB colour. */
    int[][] paletteColours;
    /** The palette that drawing uses. */
    int palette;
    /** The palette-indexed image the modules are cut from; null once released or for a PNG. */
    byte[] image;

    private int imageWidth;
    /** x, y, w, h of each module. */
    private short[] modules;
    /** For each frame: module, dx, dy, flags of each part. */
    private short[][] frames;
    /** For each animation: frame, duration of each step. */
    private short[][] anims;
    /** Module images by palette and module; null until built. */
    private Image[][] moduleImages;

    private static final int[] bounds = new int[4];
    private static byte[] data;
    private static int at;

    /**
     * Reads the sheet from GameUtils.entryData, or takes img as a one-frame sheet when the entry
     * is not a sprite. The three ints are 0, 0, -1 at every call and are not used.
     */
    void load(Image img, int unused0, int unused1, int unused2) {
        byte[] d = GameUtils.entryData;
        if (d == null || d.length < 4 || d[0] != 'S' || d[1] != 'P' || d[2] != 'R' || d[3] != '1') {
            modules = new short[] {0, 0, (short) img.getWidth(), (short) img.getHeight()};
            frames = new short[][] {{0, 0, 0, 0}};
            anims = new short[0][];
            paletteColours = new int[1][0];
            paletteCount = frameCount = 1;
            moduleImages = new Image[][] {{img}};
            image = null;
            return;
        }
        data = d;
        at = 4;
        imageWidth = read();
        int height = read();
        paletteCount = read();
        int colours = read();
        paletteColours = new int[paletteCount][colours];
        for (int p = 0; p < paletteCount; p++) {
            for (int c = 0; c < colours; c++) {
                paletteColours[p][c] = read() | read() << 16;
            }
        }
        image = new byte[imageWidth * height];
        System.arraycopy(data, at, image, 0, image.length);
        at += image.length;
        modules = readShorts(read() * 4);
        frameCount = read();
        frames = new short[frameCount][];
        for (int f = 0; f < frameCount; f++) {
            frames[f] = readShorts(read() * 4);
        }
        anims = new short[read()][];
        for (int a = 0; a < anims.length; a++) {
            anims[a] = readShorts(read() * 2);
        }
        moduleImages = new Image[paletteCount][modules.length / 4];
        data = null;
    }

    private static int read() {
        at += 2;
        return (data[at - 2] & 0xFF) | (data[at - 1] & 0xFF) << 8;
    }

    private static short[] readShorts(int n) {
        short[] s = new short[n];
        for (int i = 0; i < n; i++) {
            s[i] = (short) read();
        }
        return s;
    }

    /**
     * Builds the images of modules first..last (last -1: to the end) in palette pal from the
     * current colours. Does nothing once released, or for a palette the sheet lacks (the canvas
     * loops this over frameCount). The fourth int is -1 at every call and is not used.
     */
    void load(int pal, int first, int last, int unused) {
        if (image == null || pal >= paletteCount) {
            return;
        }
        if (last < 0) {
            last = modules.length / 4 - 1;
        }
        for (int m = first; m <= last; m++) {
            moduleImages[pal][m] = buildModule(pal, m);
        }
    }

    private Image buildModule(int pal, int m) {
        int x = modules[m * 4];
        int y = modules[m * 4 + 1];
        int w = modules[m * 4 + 2];
        int h = modules[m * 4 + 3];
        int[] argb = sharedBuffer != null && sharedBuffer.length >= w * h ? sharedBuffer
                : new int[w * h];
        int[] colours = paletteColours[pal];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                argb[j * w + i] = colours[image[(y + j) * imageWidth + x + i] & 0xFF];
            }
        }
        return Image.createRGBImage(argb, w, h, true);
    }

    /** Drops the indexed image; module images not built by then stay blank. Harmless twice. */
    void release() {
        image = null;
    }

    /** Frees all the sheet's data and images. */
    void dispose() {
        image = null;
        moduleImages = null;
        paletteColours = null;
        modules = null;
        frames = null;
        anims = null;
    }

    void setPalette(int pal) {
        palette = pal;
    }

    /** Draws frame f with its origin at (x, y), flipped by flags. */
    void drawFrame(Graphics g, int f, int x, int y, int flags) {
        short[] parts = frames[f];
        for (int p = 0; p < parts.length; p += 4) {
            int m = parts[p];
            Image img = moduleImages[palette][m];
            if (img == null && image != null) {
                img = moduleImages[palette][m] = buildModule(palette, m);
            }
            if (img != null) {
                g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(),
                        transforms[(flags ^ parts[p + 3]) & 3], partX(parts, p, x, flags),
                        partY(parts, p, y, flags), Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /** Draws step `step` of animation `anim`. */
    void drawFrame(Graphics g, int anim, int step, int x, int y, int flags) {
        drawFrame(g, anims[anim][step * 2], x, y, flags);
    }

    private int partX(short[] parts, int p, int x, int flags) {
        return (flags & 1) == 0 ? x + parts[p + 1] : x - parts[p + 1] - modules[parts[p] * 4 + 2];
    }

    private int partY(short[] parts, int p, int y, int flags) {
        return (flags & 2) == 0 ? y + parts[p + 2] : y - parts[p + 2] - modules[parts[p] * 4 + 3];
    }

    /** The frame shown at step `step` of animation `anim`. */
    int getFrameIndex(int anim, int step) {
        return anims[anim][step * 2];
    }

    /** Number of steps of animation `anim`. */
    int frameCount(int anim) {
        return anims[anim].length / 2;
    }

    /** Ticks that step `step` of animation `anim` lasts; 0 holds it. */
    int frameDuration(int anim, int step) {
        return anims[anim][step * 2 + 1];
    }

    /**
     * Fills out with the left, top, right and bottom of frame f drawn at (x, y) with flags; an
     * empty frame gives (x, y, x, y).
     */
    void getFrameBounds(int[] out, int f, int x, int y, int flags) {
        short[] parts = frames[f];
        out[0] = out[2] = x;
        out[1] = out[3] = y;
        for (int p = 0; p < parts.length; p += 4) {
            int left = partX(parts, p, x, flags);
            int top = partY(parts, p, y, flags);
            int right = left + modules[parts[p] * 4 + 2];
            int bottom = top + modules[parts[p] * 4 + 3];
            if (p == 0 || left < out[0]) {
                out[0] = left;
            }
            if (p == 0 || top < out[1]) {
                out[1] = top;
            }
            if (p == 0 || right > out[2]) {
                out[2] = right;
            }
            if (p == 0 || bottom > out[3]) {
                out[3] = bottom;
            }
        }
    }

    int getFrameWidth(int f) {
        getFrameBounds(bounds, f, 0, 0, 0);
        return bounds[2] - bounds[0];
    }

    int getFrameHeight(int f) {
        getFrameBounds(bounds, f, 0, 0, 0);
        return bounds[3] - bounds[1];
    }

    /** Top of frame f relative to its origin. */
    int getFrameTop(int f) {
        getFrameBounds(bounds, f, 0, 0, 0);
        return bounds[1];
    }

    int getModuleWidth(int m) {
        return modules[m * 4 + 2];
    }

    int getModuleHeight(int m) {
        return modules[m * 4 + 3];
    }

    /**
     * Sets {@link #lastWidth} to the width of s[start, end): the widest of its lines, escapes
     * excluded.
     */
    void measureRange(String s, int start, int end) {
        lastWidth = 0;
        int width = 0;
        for (int i = start; i < end; i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                i++;
            } else if (c == '\n') {
                width = 0;
            } else {
                width += c == ' ' ? metrics[3] : getFrameWidth(charMap[c]) + metrics[2];
                if (width > lastWidth) {
                    lastWidth = width;
                }
            }
        }
    }

    /** {@link #lastWidth}: the width of the text last measured by {@link #measureRange}. */
    static int getTextWidth() {
        return lastWidth;
    }

    /**
     * Draws s (or its textStart/textEnd window) line by line: the block is placed vertically by
     * anchor (TOP, VCENTER or BOTTOM, default TOP), each line horizontally (LEFT, HCENTER or
     * RIGHT, default LEFT). Returns the block's height in pixels.
     */
    int drawString(Graphics g, String s, int x, int y, int anchor) {
        int start = 0;
        int end = s.length();
        if (textStart >= 0) {
            start = textStart;
            end = textEnd;
        }
        int lines = 1;
        for (int i = start; i < end; i++) {
            if (s.charAt(i) == '\n') {
                lines++;
            }
        }
        int height = lines * (metrics[0] + metrics[1]) - metrics[1];
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= height / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= height;
        }
        while (start <= end) {
            int lineEnd = s.indexOf('\n', start);
            if (lineEnd < 0 || lineEnd > end) {
                lineEnd = end;
            }
            measureRange(s, start, lineEnd);
            int penX = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                penX -= lastWidth / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                penX -= lastWidth;
            }
            for (int i = start; i < lineEnd; i++) {
                char c = s.charAt(i);
                if (c == '\\') {
                    palette = s.charAt(++i) - '0';
                } else if (c == ' ') {
                    penX += metrics[3];
                } else {
                    drawFrame(g, charMap[c], penX, y, 0);
                    penX += getFrameWidth(charMap[c]) + metrics[2];
                }
            }
            y += metrics[0] + metrics[1];
            start = lineEnd + 1;
        }
        return height;
    }

    static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    /** Outlines the rectangle, as Graphics.drawRect. */
    static void drawBox(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    static void drawLine(Graphics g, int x1, int y1, int x2, int y2) {
        g.drawLine(x1, y1, x2, y2);
    }

    static void fillTriangle(Graphics g, int x1, int y1, int x2, int y2, int x3, int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    static void drawImage(Graphics g, Image img, int x, int y, int anchor) {
        g.drawImage(img, x, y, anchor);
    }

    static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int transform,
            int x, int y, int anchor) {
        g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }
}

"""Sprite entries for the packs /4 and /5, in the format Sprite.load reads (see Sprite.java).

    sprite(width, height, indexed_pixels, palettes, modules, frames, anims=()) -> bytes
        The general encoder: one palette-indexed image that the modules cut from.
    placeholder(sizes, colours=(WHITE,), anims=()) -> bytes
        A sheet of plain single-colour blocks, one module and one frame per size.
    font(chars, metrics, colours=FONT_COLOURS, glyph_width=6) -> bytes
        A font sheet: frame i is the glyph of chars[i] (the canvas's charCodeTable order).
    FONT_METRICS
        The four metric shorts of font 0 and font 1 (pack /1 entries 1 and 2).

Colours are ARGB ints: alpha 0 is transparent. Frame flags: 1 mirrors horizontally, 2
vertically. A frame is drawn with its origin at the x, y the canvas passes; part offsets are
relative to that origin.
"""
import struct

WHITE = 0xFFFFFFFF

# Per font: [0] line height (the glyph height), [1] pixels between lines, [2] pixels after each
# glyph, [3] width of a space. Font 1 draws font 0's glyphs (it loads the same sheet).
FONT_METRICS = [[10, 2, 1, 4], [10, 2, 2, 5]]

# Font palettes 0..4 (one colour each): 0 dark, 1 normal, 2 highlight, 3 and 4 special.
FONT_COLOURS = (0xFF000000, 0xFFFFFFFF, 0xFFFFE040, 0xFF60E0FF, 0xFFFF9020)


def sprite(width, height, indexed_pixels, palettes, modules, frames, anims=()):
    """Encodes a sheet.

    width, height   size of the indexed image
    indexed_pixels  width*height colour indices (bytes or ints 0..255), row by row
    palettes        list of palettes, each a list of ARGB ints, all the same length
    modules         list of (x, y, w, h) rectangles of the indexed image, w and h at least 1
    frames          list of frames, each a list of parts (module, dx, dy, flags)
    anims           list of animations, each a list of steps (frame, duration in ticks)
    """
    assert len(indexed_pixels) == width * height
    out = [b'SPR1', struct.pack('<4H', width, height, len(palettes), len(palettes[0]))]
    for pal in palettes:
        assert len(pal) == len(palettes[0])
        out.append(struct.pack('<%dI' % len(pal), *[c & 0xFFFFFFFF for c in pal]))
    out.append(bytes(indexed_pixels))
    out.append(struct.pack('<H', len(modules)))
    for x, y, w, h in modules:
        assert w > 0 and h > 0 and x + w <= width and y + h <= height
        out.append(struct.pack('<4H', x, y, w, h))
    out.append(struct.pack('<H', len(frames)))
    for parts in frames:
        out.append(struct.pack('<H', len(parts)))
        for module, dx, dy, flags in parts:
            out.append(struct.pack('<HhhH', module, dx, dy, flags))
    out.append(struct.pack('<H', len(anims)))
    for steps in anims:
        out.append(struct.pack('<H', len(steps)))
        for frame, duration in steps:
            out.append(struct.pack('<2H', frame, duration))
    return b''.join(out)


def _stack(blocks):
    """Lays (w, h, pixel_function) blocks out top to bottom: width, height, pixels, modules."""
    width = max(w for w, h, _ in blocks)
    height = sum(h for w, h, _ in blocks)
    pixels = bytearray(width * height)
    modules = []
    y = 0
    for w, h, pixel in blocks:
        for j in range(h):
            for i in range(w):
                pixels[(y + j) * width + i] = pixel(i, j)
        modules.append((0, y, w, h))
        y += h
    return width, height, pixels, modules


def placeholder(sizes, colours=(WHITE,), anims=()):
    """A sheet of filled blocks: frame i is module i, of sizes[i] = (w, h) with its top left at the
    origin, or (w, h, dx, dy) placed at dx, dy from the origin. There is one palette per colour
    (palette p fills the blocks with colours[p]); anims as in sprite().
    """
    width, height, pixels, modules = _stack([(s[0], s[1], lambda i, j: 1) for s in sizes])
    frames = [[(m, s[2] if len(s) > 2 else 0, s[3] if len(s) > 2 else 0, 0)]
              for m, s in enumerate(sizes)]
    return sprite(width, height, pixels, [[0, c] for c in colours], modules, frames, anims)


# 3x5 glyphs, rows top to bottom, 3 bits each (4 = left column); drawn twice as large.
_GLYPHS = {
    '0': (7, 5, 5, 5, 7), '1': (2, 6, 2, 2, 7), '2': (7, 1, 7, 4, 7), '3': (7, 1, 3, 1, 7),
    '4': (5, 5, 7, 1, 1), '5': (7, 4, 7, 1, 7), '6': (7, 4, 7, 5, 7), '7': (7, 1, 1, 2, 2),
    '8': (7, 5, 7, 5, 7), '9': (7, 5, 7, 1, 7), 'A': (2, 5, 7, 5, 5), 'B': (6, 5, 6, 5, 6),
    'C': (3, 4, 4, 4, 3), 'D': (6, 5, 5, 5, 6), 'E': (7, 4, 6, 4, 7), 'F': (7, 4, 6, 4, 4),
    'G': (3, 4, 5, 5, 3), 'H': (5, 5, 7, 5, 5), 'I': (7, 2, 2, 2, 7), 'J': (1, 1, 1, 5, 2),
    'K': (5, 5, 6, 5, 5), 'L': (4, 4, 4, 4, 7), 'M': (5, 7, 7, 5, 5), 'N': (6, 5, 5, 5, 5),
    'O': (2, 5, 5, 5, 2), 'P': (6, 5, 6, 4, 4), 'Q': (2, 5, 5, 6, 3), 'R': (6, 5, 6, 5, 5),
    'S': (3, 4, 2, 1, 6), 'T': (7, 2, 2, 2, 2), 'U': (5, 5, 5, 5, 7), 'V': (5, 5, 5, 5, 2),
    'W': (5, 5, 7, 7, 5), 'X': (5, 5, 2, 5, 5), 'Y': (5, 5, 2, 2, 2), 'Z': (7, 1, 2, 4, 7),
    '.': (0, 0, 0, 0, 2), ',': (0, 0, 0, 2, 4), ':': (0, 2, 0, 2, 0), ';': (0, 2, 0, 2, 4),
    '!': (2, 2, 2, 0, 2), '?': (6, 1, 2, 0, 2), '-': (0, 0, 7, 0, 0), '+': (0, 2, 7, 2, 0),
    '/': (1, 1, 2, 4, 4), "'": (2, 2, 0, 0, 0), '"': (5, 5, 0, 0, 0), '%': (5, 1, 2, 4, 5),
    '(': (1, 2, 2, 2, 1), ')': (4, 2, 2, 2, 4), '$': (3, 6, 2, 3, 6), '=': (0, 7, 0, 7, 0),
    '<': (1, 2, 4, 2, 1), '>': (4, 2, 1, 2, 4), '\u00bb': (0, 4, 2, 4, 0),
}


def font(chars, metrics, colours=FONT_COLOURS, glyph_width=6):
    """A font sheet for charMap: frame i is the glyph of chars[i] (a string or a list of char
    codes), a glyph_width x metrics[0] block. Letters, digits and common punctuation get a simple
    glyph (a 3x5 pattern drawn 2x, bottom-aligned); other chars get a plain block, and ' ' a
    blank one (drawString advances spaces by metrics[3] without drawing them). There is one
    palette per colour: palette p draws the glyphs in colours[p].
    """
    height = metrics[0]
    top = max(0, height - 10)

    def glyph(ch):
        rows = _GLYPHS.get(ch.upper())
        if ch == ' ':
            return lambda i, j: 0
        if rows is None:
            return lambda i, j: 1 if 0 < i < glyph_width - 1 and top < j < height - 1 else 0
        return lambda i, j: 1 if (j - top >= 0 and (j - top) // 2 < 5 and i // 2 < 3
                                   and rows[(j - top) // 2] >> (2 - i // 2) & 1) else 0

    chars = [c if isinstance(c, str) else chr(c) for c in chars]
    width, h, pixels, modules = _stack([(glyph_width, height, glyph(c)) for c in chars])
    frames = [[(m, 0, 0, 0)] for m in range(len(chars))]
    return sprite(width, h, pixels, [[0, c] for c in colours], modules, frames)

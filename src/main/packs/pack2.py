"""Pack /2: the six track records, entry i for track i (little-endian shorts).

The race loader reads a whole record; the title loader reads only its leading layer list.
  u8 layer count; per layer: u8 kind, 3 x s16, u8 extra segment lists (layer 0), u8 laps,
    u8, s16, u8, u8 opponent strength (128 = 100 %), 32 bytes, u8 m + m x 5 bytes,
    s16 t + t x s16 segment codes (layer 0: one per segment, 0x1000 | id = checkpoint).
  Header: u8 sky image and u8 horizon sheet (entries of /4), u8 +17, u8 +20, u8, u8,
    RGB, 3 bytes, RGB ground, RGB fog, RGB, s16 fog start (< 6144),
    u8 road texture (/4, 64 x 16), u8, s16 texture depth scale (not 0), s16 narrow fade width
    (0: none), s16 wide fade width (1000: none), RGB, RGB, 3 bytes,
    s16 road half-width, s16, RGB, RGB speed lines, u8 lanes (bits 4-6 count, bits 0-3 open
    lanes), RGB, RGB paint tint, u8 marker (255 = none), 5 x RGB, 3 x s16, RGB, RGB, s16,
    3 x u8, u8 lights, s16 objects (one, with no sprite: the loader keeps the object tables of the
    last track when there are none), 4 x u8 + 2 x s16 per object, s16 shapes, s16 stripes,
    s16 decors (0 here), u8.
  Segments: s16 N, N x s16 (bits 11-15 signed curve, bits 6-10 signed slope, bits 0-5 flags),
    N x s16 codes (where layer 0's is 0), N x u8 structures.
"""
from packs import u8, u16

SKIES, HORIZONS, ROADS = [1, 2, 3], [4, 5, 6], [7, 8]


def rgb(c):
    return bytes([c >> 16 & 255, c >> 8 & 255, c & 255])


def segments(layout):
    """(count, curve, slope) runs; curve and slope are 5-bit signed steps."""
    out = []
    for count, curve, slope in layout:
        out += [(curve & 31) << 11 | (slope & 31) << 6] * count
    return out


def track(n, layout, laps, half_width, lanes, sky, ground, fog, tint, checkpoints):
    packed = segments(layout)
    codes = [0] * len(packed)
    for k, s in enumerate(checkpoints):
        codes[s] = 0x1000 | k
    layer = u8(0) + u16(120) + u16(0) + u16(0) + u8(0) + u8(laps) + u8(0) + u16(0) + u8(0) + u8(128)
    layer += bytes(32) + u8(0) + u16(len(codes)) + b''.join(u16(c) for c in codes)
    head = u8(SKIES[n % 3]) + u8(HORIZONS[n % 3]) + u8(17 + 16) + u8(20 + 16) + u8(32) + u8(16)
    head += rgb(sky) + bytes(3) + rgb(ground) + rgb(fog) + rgb(sky) + u16(3000 + 300 * n)
    head += u8(ROADS[n % 2]) + u8(0) + u16(128) + u16(0) + u16(1000)
    head += rgb(0xFFFFFF) + rgb(0xC00000) + bytes(3)
    head += u16(half_width) + u16(0) + rgb(0xFFFFFF) + rgb(0xFFFF00) + u8(lanes)
    head += rgb(ground) + rgb(tint) + u8(255) + rgb(0x808080) * 5 + u16(0) * 3 + rgb(sky) + rgb(ground)
    head += u16(0) + bytes(3) + u8(0) + u16(1) + bytes([255] * 4) + u16(0) * 2 + u16(0) * 3 + u8(0)
    body = u16(len(packed)) + b''.join(u16(p) for p in packed) + bytes(2 * len(packed)) + bytes(len(packed))
    return u8(1) + layer + head + body


def entries():
    return [
        track(0, [(12, 0, 0), (8, 6, 0), (10, 0, 1), (8, -6, 0), (12, 0, -1), (10, 4, 0), (10, 0, 0)],
              3, 300, 0x37, 0x60A0E0, 0x308030, 0xC0D0E0, 0xC00000, [20, 45]),
        track(1, [(10, 0, 0), (6, -8, 0), (6, 8, 0), (14, 0, 2), (10, 5, 0), (14, 0, -2), (10, -5, 0)],
              3, 330, 0x35, 0x80B0F0, 0x507020, 0xD0D0C0, 0x0060C0, [16, 40, 60]),
        track(2, [(16, 0, 0), (12, 3, 0), (12, -3, 0), (16, 0, 0), (8, 10, 0), (8, 0, 0)],
              4, 300, 0x37, 0xF0A060, 0xB09050, 0xF0D0A0, 0x00A000, [30]),
        track(3, [(8, 0, 0), (10, 7, 1), (10, -7, -1), (8, 0, 0), (10, 7, 0), (10, -7, 0), (8, 0, 0), (6, 0, 3), (6, 0, -3)],
              2, 360, 0x4F, 0x203060, 0x204020, 0x405070, 0xE0E000, [38]),
        track(4, [(20, 0, 0), (10, -4, 0), (10, 4, 0), (20, 0, 0), (10, 6, 0)],
              3, 300, 0x23, 0xA0C0E0, 0xE0E0F0, 0xF0F0FF, 0x800080, [35, 60]),
        track(5, [(10, 0, 0), (5, 9, 0), (5, -9, 0), (10, 0, 1), (5, 9, 0), (5, -9, 0), (10, 0, -1), (15, 3, 0), (15, -3, 0)],
              5, 330, 0x37, 0x70A0D0, 0x406830, 0xB0C0D0, 0xFF8000, [25, 55, 70]),
    ]

"""Pack /5: the sprite sheets 0 ... 43, entry i for sprite slot i (font 0 is entry 0).

Every sheet is a blank placeholder in Sprite's format (sprite.py): frame i is one filled block
of the size the layout implies, with as many frames, animations and palettes as its callers use.
A size is (w, h) with the top left at the draw point, or (w, h, dx, dy) placed from it.
"""
from sprite import placeholder, font, FONT_METRICS

# The canvas's charCodeTable (initCharMap): glyph i of font 0 is the char with code CHARS[i].
CHARS = [48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 33, 35, 38, 37, 39, 34, 96, 180, 171, 187, 40, 41, 60,
         62, 42, 43, 44, 45, 46, 47, 92, 124, 58, 59, 61, 63, 186, 64, 65, 66, 67, 68, 69, 70, 71, 72, 73,
         74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 105, 114, 192, 224, 193, 225,
         194, 226, 195, 227, 196, 228, 197, 229, 199, 231, 200, 232, 201, 233, 202, 234, 203, 235, 204, 236,
         205, 237, 206, 238, 207, 239, 209, 241, 210, 242, 211, 243, 212, 244, 213, 245, 214, 246, 217, 249,
         218, 250, 219, 251, 220, 252, 169, 95, 304, 161, 191, 223, 286, 287, 285, 346, 347, 260, 261, 280,
         281, 262, 263, 321, 322, 323, 324, 377, 378, 379, 380, 268, 269, 344, 345, 352, 353, 381, 382, 350,
         351, 270, 271, 282, 283, 327, 328, 356, 357, 366, 367, 367, 221, 253, 1040, 1072, 1041, 1073, 1042,
         1074, 1043, 1075, 1044, 1076, 1045, 1077, 1025, 1105, 1046, 1078, 1047, 1079, 1048, 1080, 1049,
         1081, 1050, 1082, 1051, 1083, 1052, 1084, 1053, 1085, 1054, 1086, 1055, 1087, 1056, 1088, 1057,
         1089, 1058, 1090, 1059, 1091, 1060, 1092, 1061, 1093, 1062, 1094, 1063, 1095, 1064, 1096, 1065,
         1097, 1066, 1098, 1067, 1099, 1068, 1100, 1069, 1101, 1070, 1102, 1071, 1103, 305, 170, 8364, 36,
         163, 8363, 8211]

# The car colours of the canvas's paint table, one row per car (car i is drawn from sheet 15 + i,
# whose palettes the showroom lists as that row).
PAINTS = [[16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376],
          [16711680, 14209192, 16306248],
          [16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376],
          [16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376],
          [16711680, 14209192, 16306248],
          [16711680, 16306248, 16279624, 4724792, 8423552, 255, 10508376],
          [16711680, 16306248],
          [16711680, 16314584, 16306248, 16265224, 8394792, 6848656, 3709120, 4732960],
          [16711680, 16306248]]


def opaque(rgb):
    return 0xFF000000 | rgb


def centred(w, h):
    return (w, h, -(w // 2), -(h // 2))


def car(w=48, h=28):
    """A car is drawn with its origin at the middle of its bottom edge."""
    return (w, h, -(w // 2), -h)


def frames(count, size, **special):
    """count frames of one size, with the frames named f<i> in special given their own."""
    return [special.get('f%d' % i, size) for i in range(count)]


# Car sheets: frame 0 in the race and showroom, anims 1 and 2 (step 0) name the frames the
# opponents' scaled copies are made from (frame bounds within the canvas's 4000-pixel buffer).
CAR_ANIMS = [[(0, 1)], [(1, 1)], [(2, 1)]]

SHEETS = {
    # Sheet 1 is loaded for every race; it is shaped as a car overlay (a stripe on the car's
    # frames, the car anims, as many palettes as the most colourful car) so a car record can name it.
    1: (frames(3, (24, 8, -12, -28)), [opaque(c) for c in PAINTS[7]], CAR_ANIMS),
    2: (frames(3, car()), [opaque(0xD0D000)], CAR_ANIMS),           # the extra car (frames 1, 2)
    3: (frames(1, car()), [opaque(0xD0D000)], ()),                   # car body
    4: (frames(9, car(), **{'f%d' % i: (8, 8) for i in range(2, 9)}),  # paint: modules 0..8
        [opaque(0x808080)], ()),
    24: (frames(1, car(16, 16)), [opaque(0x40A040)], ()),            # roadside object
    26: (frames(5, centred(40, 30), f4=(100, 30, -50, -5)),         # countdown / ranks, banner
         [opaque(0xE0E000)], [[(4, 1), (4, 1), (4, 1)]]),           # anim 0 closes the banner
    27: (frames(23, centred(16, 12)), [opaque(0x40C0FF)], ()),       # UI icons
    28: (frames(27, centred(8, 8), f8=(12, 8, 0, -8), f10=(16, 8, -8, -9), f12=(16, 8, -8, -9),
                f21=(16, 8, -8, -9), f23=(16, 8, -8, -9), f25=centred(110, 12), f26=centred(110, 12)),
         [opaque(0x4060C0)], ()),                                    # soft keys, arrows, cursors
    29: ([centred(100, 60)], [opaque(0x204080)], ()),
    30: ([(60, 15, -30, 0), (30, 15), (60, 15)], [opaque(0x603010)], ()),  # title plate, bar sizes
    31: (frames(6, centred(60, 40), f5=(20, 10)), [opaque(0x305070)], ()),
    32: (frames(7, centred(120, 60), f0=centred(26, 26), f1=centred(26, 26)),  # boxes, dialogs
         [opaque(0x202020)], ()),
    33: (frames(23, (12, 12), **{'f%d' % i: (58, 30) for i in (3, 5, 9, 10, 19, 20, 21, 22)}),
         [opaque(0xE0C000)], ()),                                    # money, gems, offer panels
    34: (frames(20, centred(20, 20)), [opaque(0xC04040)], ()),       # tab icons
    35: (frames(4, centred(80, 40)), [opaque(0x408040)], ()),        # event pictures
    36: (frames(17, centred(8, 8), f10=centred(120, 20), f11=centred(124, 28)),
         [opaque(0xF0F000)], ()),                                    # map and list marks
    37: (frames(6, (40, 30)), [opaque(0x806040)], ()),               # item pictures
    38: (frames(6, (20, 12)), [opaque(0x604080)], ()),
    39: ([centred(100, 50)], [opaque(0x404040)], ()),
    40: (frames(13, centred(24, 24)), [opaque(0xD0A000)], ()),       # trophies, 12 locked
    41: (frames(2, (108, 30)), [opaque(0xC00000), opaque(0xFFFFFF)], ()),  # logo, credits
    # The gauge: frame 0 is its width; four palettes, and four frames so that the loader, which
    # builds one palette per frame before dropping the pixels, builds all four.
    42: (frames(4, (40, 4)), [opaque(c) for c in (0x404040, 0xFF0000, 0x00FF00, 0xFFFF00)], ()),
    43: (frames(38, (8, 10), f20=(24, 12), f24=(60, 12), f25=(60, 12)),  # HUD digits and icons
         [opaque(0xFFFFFF)], [[(0, 3), (1, 3)]]),                    # anim 0: the HUD marker
}
for i, paints in enumerate(PAINTS):                                  # sheets 15 ... 23
    SHEETS[15 + i] = (frames(3, car()), [opaque(c) for c in paints], CAR_ANIMS)


def entries():
    out = [font(CHARS, FONT_METRICS[0])]
    for slot in range(1, 44):
        sizes, colours, anims = SHEETS.get(slot, ([(8, 8)], [opaque(0x808080)], ()))
        out.append(placeholder(sizes, colours, anims))
    return out

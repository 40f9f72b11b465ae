"""Pack /4: the logo and the track images.

Entry 0 is the logo shown at boot (a PNG). Entry 1 is both the picture screen 17 shows and a
sky; entries 1 ... 8 are what the track records of /2 name (pack2.py): skies (PNG, drawn 128 wide
with wrap-around), horizon sheets (Sprite's format, frame 0 drawn from its top centre, 128 wide
like the sky it scrolls with) and road textures (PNG, 64x16, read back pixel by pixel).
Art is a blank placeholder: single-colour images of the right sizes.
"""
import struct
import zlib

from sprite import placeholder


def png(width, height, rgb):
    """A PNG file of one opaque colour 0xRRGGBB."""
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    row = b'\0' + bytes([rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF]) * width
    return (b'\x89PNG\r\n\x1a\n'
            + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * height))
            + chunk(b'IEND', b''))


def horizon(rgb):
    return placeholder([(128, 24, -64, 0)], [0xFF000000 | rgb])


def entries():
    return [png(100, 40, 0xC00000),                                      # 0 logo
            png(128, 64, 0x6090E0), png(128, 64, 0xF0A060), png(128, 64, 0x203060),  # 1-3 skies
            horizon(0x306030), horizon(0x806040), horizon(0x404060),          # 4-6 horizons
            png(64, 16, 0x606060), png(64, 16, 0x807060)]                      # 7-8 road textures

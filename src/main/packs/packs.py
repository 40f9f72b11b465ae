"""The container of the game's numbered packs /1 ... /7, as GameUtils reads it.

A pack is: a little-endian u16 entry count N, then N+1 little-endian u32 offsets counted from
the end of that table, then the entries' bytes; entry i is the bytes [offset[i], offset[i+1]).
"""
import struct


def u8(v):
    return struct.pack('<B', v & 0xFF)


def u16(v):
    return struct.pack('<H', v & 0xFFFF)


def write_pack(path, entries):
    table = u16(len(entries))
    offset = 0
    for e in entries:
        table += struct.pack('<I', offset)
        offset += len(e)
    table += struct.pack('<I', offset)
    with open(path, 'wb') as f:
        f.write(table + b''.join(entries))

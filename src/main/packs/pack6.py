"""Pack /6: the nine car records, entry i for the car in row i of the canvas's car table.

A record, as GameCanvas readLevel reads it (little-endian shorts):
  u8 sprite slot in /5 (the table's third column), u8 overlay sprite slot (0 = none; the loader
  tints the overlay for the rivals whatever its id, so every car names sheet 1), u8 unused,
  s16 top speed with a dash (m/s), s16 acceleration (five times m/s per second in 1/16 steps:
  readLevel keeps (v / 5) << 8 as 20.12 m/s per second),
  4 x s16 speeds in km/h ([1] is the top of the gearbox; all below 256 km/h),
  u8 n, n x s16 gear-change speeds in km/h,
  11 x u8 tuning: grip and brakes (100 = 1.0), mass / 100, two unused, chance in percent that an
  AI copy weaves into the player's lane on a segment, two unused, AI cruising speed in km/h / 10
  (the rival, a copy of the player's car, halves it), two unused,
  6 x (u8 count, count RGB triples): colour blocks, none here,
  u8 type (0: drawn with a shadow), u8 r, r x u8: a trailing list the loader's preload skips.
"""
from packs import u8, u16

SPRITES = [15, 16, 17, 18, 19, 15, 21, 22, 23]


def record(sprite, top, accel, gears, shifts, grip, weave, cruise):
    data = u8(sprite) + u8(1) + u8(0) + u16(top) + u16(accel * 80)
    data += b''.join(u16(v) for v in gears)
    data += u8(len(shifts)) + b''.join(u16(v) for v in shifts)
    data += bytes([grip, 100, 10, 0, 0, weave, 0, 0, cruise, 0, 0])
    data += bytes(6) + u8(0) + u8(0)
    return data


def entries():
    # Slower cars accelerate harder; every rival (half the cruising speed) stays slower than its car.
    cars = []
    for i, sprite in enumerate(SPRITES):
        top_kmh = 180 + 5 * i
        cars.append(record(sprite, 60 + 2 * i, 10 - i // 2, [top_kmh - 40, top_kmh, top_kmh + 20, 250],
                           [top_kmh * 2 // 5, top_kmh * 7 // 10], 100 - 2 * i, 20 + 5 * i, 28 + i))
    return cars

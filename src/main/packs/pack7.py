"""Pack /7: the sound bank that GameUtils.loadEntry(i) reads, entry i being sound i for i = 0..21.

Entry 0 is sound 0, the menu music, also entry 0 of pack /1: the boot loads it from /1 and the
menu loading (stepPhase stage 13) loads it again from here. Every sound is a plain-tone
WAV (8000 Hz, 8-bit unsigned mono PCM), which GameUtils hands to MMAPI as "audio/x-wav".
Ids 1-4 are race music, 5 and 6 the win and lose jingles, 7 the music-on sample, 8 and up effects.
"""
import math
import struct

RATE = 8000


def wav(notes):
    """A WAV file of the (frequency in Hz, length in ms) notes in turn; frequency 0 is silence."""
    data = bytearray()
    for freq, ms in notes:
        n = RATE * ms // 1000
        for i in range(n):
            # 10 ms ramps at both ends of each note keep the joins from clicking.
            ramp = min(1.0, i / 80.0, (n - i) / 80.0)
            data.append(128 + int(round(40 * ramp * math.sin(2 * math.pi * freq * i / RATE))))
    fmt = struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE, 1, 8)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVE' + b'fmt ' + fmt
            + b'data' + struct.pack('<I', len(data)) + bytes(data))


# Sound id -> notes.
SOUNDS = {
    0: [(523, 300), (659, 300), (784, 300), (659, 300), (523, 600)],
    1: [(392, 400), (494, 400), (587, 400), (494, 400)],
    2: [(440, 400), (523, 400), (659, 400), (523, 400)],
    3: [(349, 400), (440, 400), (523, 400), (440, 400)],
    4: [(330, 400), (392, 400), (494, 400), (392, 400)],
    5: [(523, 150), (659, 150), (784, 150), (1047, 400)],
    6: [(392, 200), (330, 200), (262, 400)],
    7: [(523, 150), (784, 250)],
    8: [(880, 120)],
    9: [(660, 200)],
    10: [(1320, 400)],
    11: [(1000, 40)],
    12: [(1500, 30)],
    13: [(990, 120)],
    14: [(440, 100)],
    15: [(220, 250)],
    16: [(600, 100)],
    17: [(700, 100)],
    18: [(800, 100)],
    19: [(1200, 150)],
    20: [(300, 150)],
    21: [(500, 150)],
}


def entries():
    return [wav(SOUNDS[i]) for i in range(22)]

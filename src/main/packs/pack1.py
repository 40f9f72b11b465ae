"""Pack /1: boot data.

Entry 0 is sound 0, the menu music, which the boot loads with GameUtils.loadEntry(0).
Entries 1 and 2 are the metrics of fonts 0 and 1: four little-endian shorts each.
"""
from packs import u16
from pack7 import SOUNDS, wav
from sprite import FONT_METRICS


def entries():
    return [wav(SOUNDS[0])] + [b''.join(u16(v) for v in metrics) for metrics in FONT_METRICS]

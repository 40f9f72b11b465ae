"""Pack /3: the string tables that GameUtils.loadStringTable(table) reads.

A table is a little-endian u16 string count, then for each string a u16 byte length and its
UTF-8 bytes. Entry 0 is the menu table, entry 1 the race table, entry 2 the title hints.

The texts are placeholders naming their id: "T123" is text 123 of tables 0 and 1, "H2" hint 2.
Tables 0 and 1 both hold every id the code reads (0..479): the race screens read many of the
menus' ids too (25 on screens 17 and 43, the on/off labels 9 and 10 in both options lists), and
a missing id gives null, which the drawing code does not expect. The hints are only read by random index
below the table's count. Texts the code formats keep their marks so the formatting runs:
69 goes through substituteArgs ('%' + letter + digit), 400, 412, 413 and 426 through the
'$0' expansion, and 473 holds a price placeholder that drawItemText replaces.
"""
from packs import u16

TEXT_COUNT = 480
HINT_COUNT = 5
MARKS = {69: ' %s0', 400: ' $0', 412: ' $0', 413: ' $0', 426: ' $0', 473: ' <PRICE> <CURRENCY>'}


def table(strings):
    out = u16(len(strings))
    for s in strings:
        b = s.encode('utf-8')
        out += u16(len(b)) + b
    return out


def entries():
    texts = table(['T%d%s' % (i, MARKS.get(i, '')) for i in range(TEXT_COUNT)])
    return [texts, texts, table(['H%d' % i for i in range(HINT_COUNT)])]

#!/usr/bin/env python3
"""Writes STFO's placeholder data files under src/main/resources/STFO/.

Layouts as read by STFO.GameCanvas2 (loadStrings, readChunk/skipToChunk, loadSpriteFrame,
loadLevelData, runLoadSequence, loadSprites, loadTileRow, loadStage, loadLevelData2, loadScene,
resetSaveData), STFO.SpriteSheet.parse and STFO.ResourceLoader. Nothing is packed: every file but
0str.bin/1str.bin, about.bin and the tile images is a chunk container (u16 BE count, u16 BE end offsets).
Art is one-colour blocks (players, ball, marker, menu cursor, text glyphs, pitch tiles) or blank;
texts are short tags "t<id>"; music is one short MIDI note per track.
Run from the repository root: python3 tools/make_stfo_data.py
"""
import os, struct, zlib

OUT = 'src/main/resources/STFO/'
be16 = lambda v: struct.pack('>h' if v < 0 else '>H', v)
le16 = lambda v: struct.pack('<H', v)

def container(chunks, pad=0):  # pad: extra zero bytes after the last chunk
    ends, n = [], 0
    for c in chunks:
        n += len(c)
        ends.append(n)
    return be16(len(chunks)) + b''.join(be16(e) for e in ends) + b''.join(chunks) + bytes(pad)

def shorts(*vals):
    return b''.join(be16(v) for v in vals)

# ---- sprite sheets (SpriteSheet.parse, little-endian) ----
def sheet(modules, parts, anims, rows=1, colours=(), flags=0x10100):
    """modules: [(w, h, colour index)] (origin 0,0 when flags & 2); parts: [(box, [(module, x, y)])]
    with box = (x, y, w, h), the hit box decodeOffsets reads; anims: [[(part, duration, x, y)]]
    (cell x, y steps move a unit, getDeltaX/Y); colours: per palette row, ARGB4444 values for
    entries 1.. (entry 0 is transparent)."""
    b = le16(0) + struct.pack('<I', flags) + le16(len(modules))
    for w, h, c in modules:
        b += (bytes(2) if flags & 2 else b'') + bytes((w, h))
    fm = [e for box, es in parts for e in es]
    b += le16(len(fm)) + b''.join(struct.pack('<BbbB', m, x, y, 0) for m, x, y in fm)
    b += le16(len(parts))
    start = 0
    for box, es in parts:
        b += bytes((len(es), 0)) + le16(start)
        start += len(es)
    b += b''.join(struct.pack('<bbbb', *box) for box, es in parts)
    cells = [c for a in anims for c in a]
    b += le16(len(cells)) + b''.join(struct.pack('<BBbbB', p, d, x, y, 0) for p, d, x, y in cells)
    b += le16(len(anims))
    start = 0
    for a in anims:
        b += bytes((len(a), 0)) + le16(start)
        start += len(a)
    if flags == 0x10103:  # glyph tables only; the images come from chunk 1 (loadImages)
        return b
    b += le16(0) + bytes((rows, 16))
    for r in range(rows):
        row = [0] + list(colours[r % len(colours)] if colours else ())
        b += b''.join(le16(v) for v in (row + [0] * 16)[:16])
    b += le16(0x64F0)  # one byte = palette index | (run - 1) << 4
    for w, h, c in modules:
        px = []
        for y in range(h):
            left = w - 1 if c & 0x80 else w  # 0x80: last column transparent (glyph gap)
            for n, i in ((left, c & 0x7F), (w - left, 0)):
                while n > 0:
                    k = min(n, 16)
                    px.append(i | (k - 1) << 4)
                    n -= k
        b += le16(len(px)) + bytes(px)
    return b

def blank(nmod=1, nparts=1, nanims=1, rows=1):
    return sheet([(0, 0, 0)] * nmod, [((0, 0, 0, 0), [(0, 0, 0)])] * nparts,
                 [[(min(a, nparts - 1), 1, 0, 0)] for a in range(nanims)], rows)

def font(h, extra=None):  # 123 glyphs + optional extra part (menu cursor)
    parts = [((0, 0, 6, h), [(0, 0, 0)])] * 123
    anims = []
    if extra:
        parts = parts + [((0, 0, 6, 6), [(1, 0, 2)])]
        anims = [[(123, 1, 0, 0)]]
    return parts, anims

# ---- split PNG (GameCanvas2.loadSpriteFrame) ----
def pngchunk(t, d):
    return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))

def split_png(w, h, rowbytes, palettes, trns=None, size=0):
    head = b'\x89PNG\r\n\x1a\n' + pngchunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
    rest = (pngchunk(b'tRNS', trns) if trns else b'') + pngchunk(
        b'IDAT', zlib.compress(b''.join(b'\0' + r for r in rowbytes), 9)) + pngchunk(b'IEND', b'')
    pl = [pngchunk(b'PLTE', bytes(c for rgb in p for c in rgb)) for p in palettes]
    b = le16(len(head)) + le16(len(rest)) + le16(len(pl[0])) + head + rest + bytes(2) + b''.join(pl)
    return b + bytes(max(0, size - len(b)))

def glyph_png(h, colours):  # 6 x h: five columns of colour 1, a transparent gap column
    return split_png(6, h, [bytes((1, 1, 1, 1, 1, 0))] * h, [((0, 0, 0), c) for c in colours],
                     trns=b'\x00\xff')

# ---- strings (loadStrings: u16 count, then readUTF, flag byte, [int x<<16|y, int flags]) ----
N_STRINGS = 616
paths = {6: 'ball', 7: 'players', 8: 'look1', 9: 'look2', 10: 'kit1', 11: 'kit2', 12: 'face',
         13: 'hair1', 14: 'hair2', 15: 'body1', 17: 'hud', 18: 'font0', 19: 'arrows', 27: 'props',
         28: 'font1', 29: 'coach', 30: 'font2', 31: 'badges', 32: 'unlock', 33: 'calendar',
         40: 'pitch0', 41: 'pitch1', 42: 'pitch2', 43: 'menu', 47: 'tiles0a', 48: 'tiles0b',
         49: 'tiles1a', 50: 'tiles1b', 51: 'tiles2a', 52: 'tiles2b'}
strings = ['t%d' % i for i in range(N_STRINGS)]
for i, n in paths.items():
    strings[i] = '/STFO/%s.bin' % n
strings[44] = '/STFO/Team.bin'
pos = {141: (120, 283, 16), 142: (120, 160, 16), 161: (120, 289, 16), 162: (120, 160, 16),
       124: (120, 140, 16), 132: (120, 140, 16), 204: (120, 60, 16), 180: (30, 240, 0),
       181: (30, 255, 0), 182: (210, 240, 32), 58: (210, 255, 32), 55: (120, 200, 16)}

# ---- menu records (loadLevelData: u16 count, 7-byte records) ----
# header row: [.., .., .., back screen, back selection, entry count, ..]
# entry row: [label (text 81 + label), .., soft left (73 +), soft right (73 +), type, target, value]
# type 1 submenu (target screen), 2 action (target action id), 3 option (target values screen)
recs = [[0, 0, 0, 0, 0, 1, 0] for _ in range(102)]

def menu(screen, entries, at=None):
    """entries: (label, type, target, value); at(k) gives entry k's text position (x, y, flags)."""
    recs[screen][5] = len(entries)
    for k, e in enumerate(entries):
        label, typ, target, value = (list(e) + [0, 0, 0])[:4]
        recs[screen + 1 + k] = [label, 0, 0, 2, typ, target, value]
        if at and label not in (5, 13):
            pos[81 + label] = at(k)

column = lambda k: (120, 110 + 28 * k, 16)
menu(24, [(0, 1, 96), (1, 1, 35), (2, 2, 8), (3, 2, 11), (4, 2, 2)], column)   # main
menu(96, [(14, 2, 1), (15, 2, 7), (16, 2, 5), (17, 2, 6), (18, 2, 9)], column) # play
menu(35, [(19, 3, 30, 1), (20, 3, 30, 1), (5, 3, 30, 0), (23, 3, 91, 0)],
     lambda k: (40, 90 + 50 * k, 0))                                            # options
pos[103] = (40, 190, 0)         # screen 35 entry 3 takes its y from text 81 + label - 1
menu(30, [(0,), (1,)])                                                          # off / on
menu(91, [(2,), (3,), (4,)])                                                    # 3 values
menu(40, [(21, 1, 35), (24, 2, 3), (25, 2, 0), (26, 2, 2)])                     # pause
menu(45, [(27,), (28,)], column)                                                # league
menu(52, [(29,), (30,), (31,), (32,), (33,), (34,), (35,)],
     lambda k: (20, (88, 118, 140, 155, 170, 185, 257)[k], 0))                  # looks
menu(61, [(36,), (37,), (38,), (39,)], lambda k: (20, 190 + 15 * k, 0))        # member look
menu(76, [(40,), (41,)], lambda k: (120, 265 + 15 * k, 16))                     # calendar
menu(79, [(42,)])                                                               # tutorial?
menu(81, [(45,), (46,)], lambda k: (120, 120 + 30 * k, 16))                     # squad
menu(85, [(52, 2, 3), (53, 2, 3), (54, 2, 3), (55, 2, 3), (56, 2, 3)], column)  # training

def str_table():
    b = be16(N_STRINGS)
    for i, s in enumerate(strings):
        u = s.encode('utf-8')
        b += be16(len(u)) + u
        if i in pos:
            x, y, f = pos[i]
            b += b'\x01' + struct.pack('>ii', x << 16 | y, f)
        else:
            b += b'\x00'
    return b

# ---- Team.bin (s16 BE fields; a team record is 94 bytes, its first field at byte 4) ----
def team(t):
    look = (0, 0, t % 6, (t + 2) % 6, 0, t % 6, 3)
    field = lambda s: (0, s % 4, s % 5, s % 2, 40, 4, 40, 40, 40)
    keeper = (1, 3, 3, 1, 40, 4, 40, 40, 10, 100, 10)
    return bytes(4) + shorts(*look) + shorts(*field(0), *field(1), *field(2), *keeper)

POS = [(435, 230), (420, 270), (333, 184), (40, 246), (527, 187), (564, 325), (602, 249),
       (868, 246)]
mates = b''.join(shorts(1, m % 4, m % 5, m % 2, 40, 4, 40, 40, 10, 100, 10) if m < 5 else
                 shorts(0, m % 4, m % 5, m % 2, 40, 4, 40, 40, 40) for m in range(3, 10))
teamchunks = [team(0) + mates] + [team(t) for t in range(1, 57)]
teamchunks.append(bytes(4) + b''.join(shorts(0, 0, 2 + k % 4, 0, 60 + 780 * (k & 1),
                                             120 + 260 * (k >> 1)) for k in range(4)))  # 57
duel = POS  # training: player 0 at the ball, player 4 at its place
teamchunks.append(bytes(4) + b''.join(shorts(0, x, y) for x, y in duel)
                  + shorts(0, 0, 330, 0))                                              # 58
scene = b''.join(shorts(0, x, y, 0, x, y, 6) for x, y in POS)
teamchunks += [bytes(4) + scene + shorts(0, 450, 250, 0, 450, 250, 0, 0, 0, 330, 90, 0, 0)] * 3
tut = b''.join(shorts(k, x, y, 0) for k, (x, y) in enumerate(POS))
teamchunks += [shorts(10, 0) + tut + shorts(0, 450, 250, 0, 330, 90)] * 11        # 62..72
teamchunks.append(bytes(4) + b''.join(shorts(*[(t * 7 + s * 5) % 21 + 10 for s in range(4)])
                                      for t in range(51)))                       # 73
teamchunks.append(bytes(4) + shorts(*[40 + i % 10 for i in range(50)]))         # 74

# ---- pitch maps (chunk 0: u16 BE w, h, then 2 bytes per cell) ----
def pitch():
    w, h = 60, 25
    cells = b''.join(b'\x20\x00' if x == 28 else b'\x00\x00' for y in range(h) for x in range(w))
    return container([shorts(w, h) + cells])

def midi():
    trk = b'\x00\x90\x3c\x20\x30\x80\x3c\x00\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

# ---- the sheets, by sprites[] slot ----
WHITE, YELLOW, GREY, ORANGE = 0xFFFF, 0xFFF4, 0xFAAA, 0xFF84
TEAMS = [(0xF00F,), (0xFF00,), (0xFFF0,), (0xF0F0,), (0xF0FF,), (0xFF0F,), (0xF888,), (0xF444,)]
# the players' part box (x, y, w, h): decodeOffsets reads it as the hit box (x..x+w, mirrored when
# the player faces left), decodeCell as the held ball's offset (x, y) and release height (x + w):
# the hit box is the 5 px in front of the player, who holds the ball at its own x
box = (0, -16, 5, 16)
files = {
    6: container([sheet(([(4, 4, 1)] + [(0, 0, 0)] * 7) * 2 + [(0, 0, 0)],
                        [((-2, -2, 4, 4), [(0, -2, -4)]), ((0, 0, 0, 0), [])],
                        [[(0 if a in (0, 1, 2, 3, 6, 7, 8, 9) else 1, 1, 0, 0)] for a in range(16)],
                        colours=[(WHITE,)])]  # ball animations 0-3, 6-9 show the ball
                 # chunks 1, 2: remap records (u16 LE frame, u16 LE source) 0..7 <- 8..15
                 + [b''.join(struct.pack('<HH', i, 8 + i) for i in range(8))] * 2),
    7: None,  # below: read with the 64 KiB offset flag
    8: container([blank(80, rows=8)]), 9: container([blank(80, rows=8)]),
    10: container([blank(92, rows=8)]), 11: container([blank(92, rows=8)]),
    12: container([blank(24, rows=8)]), 13: container([blank(5, rows=8)]),
    14: container([blank(5, rows=8)]), 15: container([blank(13, rows=8)]),
    17: container([sheet([(6, 4, 1)], [((0, 0, 0, 0), []), ((0, 0, 0, 0), [(0, -3, 0)])]
                         + [((0, 0, 0, 0), [])] * 38,  # animations 0..8: player markers
                         [[(1 if a in (0, 1, 4, 5, 6, 7, 8) else 0, 1, 0, 0)] for a in range(33)],
                         colours=[(YELLOW,)])]),
    19: container([blank(1, 6, 4)]),
    27: container([blank(1, 1, 12)]),
    29: container([blank(1, 1, 8)]),
    31: container([blank(62, 62, 1)]),
    32: container([blank(2, 3, 1, rows=5)]),
    33: container([blank(1, 1, 10)]),
}
p0, a0 = font(10)
files[18] = container([sheet([(6, 10, 1)], p0, a0, flags=0x10103),
                       glyph_png(10, [(255, 255, 255), (255, 255, 64), (160, 160, 160),
                                      (255, 136, 64)])])
p2, a2 = font(9)
files[30] = container([sheet([(6, 9, 1)], p2, a2, flags=0x10103),
                       glyph_png(9, [(255, 255, 255), (255, 255, 64)])])
p1, a1 = font(8, extra=True)
files[28] = container([sheet([(6, 8, 0x81), (6, 6, 2)], p1, a1, rows=16,
                             colours=[(c, YELLOW) for c in (WHITE, YELLOW, GREY, ORANGE)])])
# players: 224 frames (teams' image banks 0..219 and the ball's last four), one 10x16 body
# (frame 0, palette entry 10 = the team look's shirt colour), 256 animations of 4 cells x 2 ticks
lunge = [(0, 2, 8 * (i + 1), 0) for i in range(4)]  # tackles 127..131 step 8 px per cell
pl = sheet([(10, 16, 10)] + [(0, 0, 0)] * 223, [(box, [(0, -5, -16)])],
           [lunge if 127 <= a <= 131 else [(0, 2, 0, 0)] * 4 for a in range(256)],
           rows=8, colours=[(0,) * 9 + c for c in TEAMS])
files[7] = container([pl, b'', b'', b''], pad=65536)
victory = container([blank(5, 1, 31)])

GREENS = [(40, 120, 40), (50, 140, 50), (30, 100, 30), (60, 130, 40)]
LINES = [(90, 170, 90), (100, 190, 100), (80, 150, 80), (110, 180, 90)]
sizes = {47: 15000, 48: 14000, 49: 35000, 50: 10000, 51: 34959, 52: 9847}
for i, n in sizes.items():
    files[i] = split_png(16, 16, [bytes(16)] * 16, [[c] for c in (GREENS if i % 2 else LINES)],
                         size=n)

def main():
    os.makedirs(OUT, exist_ok=True)
    out = {'0str.bin': str_table(), '1str.bin': str_table(), 'victory.bin': victory, 'victory_PT.bin': victory,
           'Team.bin': container(teamchunks),
           'menu.bin': be16(len(recs)) + b''.join(bytes(r & 0xFF for r in x) for x in recs),
           'about.bin': be16(0) + be16(2) + b't0' + b'\0' + be16(2) + b't1',
           's_m.bin': container([midi()] * 3), 's_g.bin': container([midi()] * 13)}
    for m in (40, 41, 42):
        out[paths[m] + '.bin'] = pitch()
    for i, data in files.items():
        out[paths[i] + '.bin'] = data
    for name, data in sorted(out.items()):
        with open(OUT + name, 'wb') as f:
            f.write(data)

if __name__ == '__main__':
    main()

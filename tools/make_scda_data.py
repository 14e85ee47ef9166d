#!/usr/bin/env python3
"""Writes SCDA's placeholder data files under src/main/resources/SCDA/.

Layouts as read by SCDA.GameMain (loadStrings, loadFont, loadMenuResources, loadStep, loadSounds)
and SCDA.Sprite (loadSprites, updateSprites, readHeader). Packed files are u32 BE length + an
LZMA "alone" stream whose 8-byte size field holds the real unpacked size (GameMain's decoder
sizes its output from it). Art is one-colour blocks; texts are short tags "T<id>".
Run from the repository root: python3 tools/make_scda_data.py
"""
import lzma, math, os, struct, zlib

OUT = 'src/main/resources/SCDA/'

def pack(data):
    z = bytearray(lzma.compress(data, format=lzma.FORMAT_ALONE))
    z[5:13] = struct.pack('<Q', len(data))
    return struct.pack('>I', len(z)) + bytes(z)

def png(w, h, *blocks):  # one-colour blocks side by side: (width, (r, g, b, a)), ...
    raw = (b'\0' + b''.join(bytes(c) * bw for bw, c in blocks)) * h
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

def midi():
    trk = b'\x00\x90\x3c\x40\x30\x80\x3c\x00\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

def utf(s):
    b = s.encode('utf-8')
    return struct.pack('>H', len(b)) + b

# Strings: [u8 block][writeUTF text], entries split on '~', '|' breaks a line. Block 0 = ids
# 0..127, block 1 = ids 1024..1151 (menus; 1047 holds the version mark). Levels use block 1.
def strings():
    a = ['T%d' % i for i in range(128)]
    for i in (61, 94, 95):            # dialogue page text and help pages: several lines
        a[i] = '|'.join(' '.join([a[i]] * k) for k in range(1, 5))
    b = ['T%d' % (1024 + i) for i in range(128)]
    b[23] = 'T1047|x.x.x'
    return bytes([0]) + utf('~'.join(a)) + bytes([1]) + utf('~'.join(b))

# Font: 4 palette sprites, flags 0 (8-bit indices, per-module sizes), 8 palettes of 2 colours
# (0 clear, 1 the palette's colour), 127 glyphs of one w x h block with a clear right column.
def font():
    cols = [0xFFFF, 0xF888, 0xFFF0, 0xF0FF, 0xF0F0, 0xFF80, 0xFF00, 0xF88F]
    out = b''
    for w, h in ((6, 9), (9, 17), (5, 7), (7, 11)):
        glyph = bytes(([1] * (w - 1) + [0]) * h)
        out += struct.pack('>iiBB', 0, 127 * w * h, 8, 2)
        out += b''.join(struct.pack('>HH', 0, c) for c in cols)
        out += glyph * 127 + struct.pack('>H', 127) + bytes([w, h]) * 127
    return out

# Frames/animations of one sprite (Sprite.readFrames). One module (the whole image), 8 frames
# drawing it with the draw point at the bottom centre, 2 boxes (body, reach), 160 animations of
# 4 entries. Frame flags pick a row of the extra table: the player's speeds per animation.
PLAYER_SETS = {5: 1, 4: 2, 12: 3, 13: 4, 72: 4, 53: 4}
EXTRA = [(0, 0, 0, 0), (1024, 0, 0, 0), (512, 0, 0, 0), (512, -2048, 0, 256), (512, 0, 0, 256)]

def frames(image, w, h, player=False):
    b = struct.pack('>HB', image, 1) + bytes([0, 0, w, h])
    nf = 8
    b += struct.pack('>H', nf) + bytes([1]) * nf
    b += (struct.pack('>BBbb', 0, 0, -(w // 2), -h) + bytes([0, 1])) * nf
    b += bytes([2]) + struct.pack('>bbbb', -(w // 2), -h, w // 2, 0) + struct.pack('>bbbb', 0, -h, 30, -4)
    na = 160
    b += bytes([na]) + bytes([4]) * na
    for a in range(na):
        b += struct.pack('>hhhh', 0, 1, 2, 3) + bytes([PLAYER_SETS.get(a, 0) if player else 0])
    ex = EXTRA if player else [EXTRA[0]]
    b += bytes([len(ex)]) + b''.join(struct.pack('>hhhh', *e) for e in ex)
    return b

def anim_file(recs):
    return struct.pack('>H', 0) + b''.join(struct.pack('>BH', i, len(d)) + d for i, d in recs) + b'\xff'

# Level sprites 0..31. Drawn ones are RGB blocks (section 5); the rest are empty (section 7).
SHOWN = {0: (12, 30, 0xFF40A0FF), 1: (12, 30, 0xFF40A0FF), 3: (12, 30, 0xFFFF4040), 7: (6, 6, 0xFF40FF40)}

def image_file(ids, shown):
    out = struct.pack('>H', 64)
    for i in ids:
        if i in shown:
            w, h, c = shown[i]
            body = struct.pack('>HHBI', w, h, 1, c) + bytes(w * h)
            out += struct.pack('>BBi', i, 5, len(body)) + body
        else:
            out += struct.pack('>BBi', i, 7, 0)
    return out + b'\xff'

def level_anims():
    recs = []
    for i in range(32):
        w, h, _ = SHOWN.get(i, (8, 8, 0))
        recs.append((i, frames(i, w, h, player=i in (0, 1))))
    return anim_file(recs)

# Maps: [u8 level][u16 size][payload]. W x H tiles of 20 px; layer 1 (back) all tile 1,
# layer 0 tile 0 on solid tiles (flag 0x80): floor row, side columns and a 2-tile step.
W, H = 36, 12

def map_record(level):
    p = struct.pack('>qq', 0, 0xFFFFFFFF) + struct.pack('>HHI', W, H, 0)
    solid = [r == H - 1 or c in (0, W - 1) or (r in (9, 10) and 17 <= c < 21) for r in range(H) for c in range(W)]
    p += bytes([1] * (W * H)) + bytes(0 if s else 255 for s in solid)
    p += bytes((W * H + 1) // 2) + bytes(0x80 if s else 0 for s in solid)
    for layer in (1, 0):
        p += bytes([1, 0]) + utf('tiles%d' % level) + struct.pack('>Hhh', 4, 0, 1)
    return struct.pack('>BH', level, len(p)) + p

# Actors: [u8 level][u16 size] then u16 count, entities (type, sprite, frame, u16 flags, u8 nArgs,
# x, y, 4 bound offsets, args), u16 paths, u8 scripts (rows of s16), u8 string block. Every level
# has the player and an end zone at its left end; level 0 also has one of each thing the play jobs
# meet (script rows: entity, 0, then keys of time, x, y, flags|value).
def ent(type_, sprite, frame, flags, x, y, bounds, args):
    return struct.pack('>BBBHBhh4h', type_, sprite, frame, flags, len(args), x, y, *bounds) + struct.pack('>%dh' % len(args), *args)

FLOOR = 219
NONE = 255

def actors_record(level):
    body = [  # index: role
        ent(1, 0, 0, 0, 200, FLOOR, (-6, -30, 6, 0), [9, -1, -1, -1, -1, -1]),      # 0 player
        ent(24, NONE, 0, 0, 40, 200, (-20, -40, 20, 20), [4, -1, -1, -1, -1, -1, -1]),  # 1 level end zone
    ]
    scripts = b''
    if level == 0:
        body += [
            ent(58, NONE, 0, 0, 120, 200, (-10, -40, 10, 20), [2, 62, -1, -1, -1]),   # 2 objective: message
            ent(63, 7, 2, 0, 260, FLOOR, (-6, -6, 6, 0), [-1]),                     # 3 grenade pick-up
            ent(71, NONE, 0, 0, 310, 200, (-20, -60, 20, 20), [60]),                # 4 message zone
            ent(19, NONE, 0, 0, 480, 200, (-5, -5, 5, 5), [0, 0, -1]),              # 5 script owner
            ent(41, NONE, 0, 0, 480, 180, (-5, -5, 5, 5), [3]),                     # 6 dialogue text
            ent(33, 3, 0, 1, 640, FLOOR, (-10, -30, 10, 0), [-1, -1, -1, 30, 0, -1, -1]),  # 7 fighter
            ent(31, 9, 0, 0, 150, FLOOR, (-15, -40, 15, 10), [0]),                 # 8 alarm sensor on the player
        ]
        rows = [[5, 0, 480, 200, 0xFF, 30, 480, 200, 0xFF],   # owner: script ends after 30 ticks
                [6, 0, 480, 180, 0xFF, 5, 480, 180, 61]]      # text: dialogue 61 at tick 5
        scripts = bytes([len(rows)]) + b''.join(struct.pack('>H', 2 * len(r)) + struct.pack('>%dh' % len(r), *r) for r in rows)
    data = struct.pack('>H', len(body)) + b''.join(body) + struct.pack('>H', 0)
    data += bytes([1 if level == 0 else 0]) + scripts + bytes([1])
    return struct.pack('>BH', level, len(data)) + data

def trig():
    s = [round(math.sin(math.radians(i)) * 256) for i in range(91)]
    t = [0] + [int(math.tan(math.radians(i - 0.5)) * 65536) for i in range(1, 90)]
    return struct.pack('>181i', *(s + t))

def main():
    os.makedirs(OUT, exist_ok=True)
    files = {
        'string0': pack(strings()), 'string1': pack(strings()), 'font': pack(font()),
        'menuimage': pack(image_file([30], {})), 'menuanim': pack(anim_file([(30, frames(30, 8, 8))])),
        'image': pack(image_file(range(32), SHOWN)), 'anim': pack(level_anims()),
        'maps': pack(b''.join(map_record(l) for l in range(7))),
        'actors': pack(b''.join(actors_record(l) for l in range(7))),
        'sound': pack(bytes([23]) + b''.join(struct.pack('>H', len(midi())) + midi() for _ in range(23))),
        'tri.bin': trig(),
        'net.png': png(8, 10, (8, (96, 96, 160, 255))), 'end_04.png': png(200, 110, (200, (60, 60, 90, 255))),
    }
    for l in range(7):
        g = 40 + 12 * l  # tile 0 floor (light), tile 1 back wall (dark), a shade per level
        files['tiles%d.png' % l] = png(40, 20, (20, (150, 150, 150 - g, 255)), (20, (g, g, g + 30, 255)))
    for name, data in sorted(files.items()):
        with open(OUT + name, 'wb') as f:
            f.write(data)

if __name__ == '__main__':
    main()

#!/usr/bin/env python3
"""Writes the launcher's placeholder data files /d1-/d4 and the NBCO music track.

Layouts as read by SellaNia.GameScreen.loadResource and SpriteBank.loadData: a container is
u16 count, count x u32 offsets, then the entries; a sprite bank holds one-colour cells
(RLE pixels), parts (cell, dx, dy, flags) and frames (part count, first part).
Run from the repository root: python3 tools/make_launcher_data.py
"""
import struct

def bank(cells, parts, frames, colours):
    b = struct.pack('<HIH', 0, 0, len(cells)) + b''.join(bytes(c) for c in cells)
    b += struct.pack('<H', len(parts)) + b''.join(struct.pack('<BbbB', c, x, y, 0) for c, x, y in parts)
    b += struct.pack('<H', len(frames)) + b''.join(struct.pack('<BBH', n, 0, p) for n, p in frames)
    b += bytes(4 * len(frames)) + struct.pack('<HH', 0, 0)
    b += struct.pack('<HBB', 0x8888, len(colours), 1) + b''.join(struct.pack('<I', c) for c in colours)
    b += struct.pack('<H', 0x27F1)  # RLE: 0x80+n, index -> n pixels of palette index
    for w, h in cells:
        n, rle = w * h, b''
        while n:
            k = min(n, 127)
            rle, n = rle + bytes([0x80 + k, 0]), n - k
        b += struct.pack('<H', len(rle)) + rle
    return b

def box(w, h, colour, frames=1):  # one cell centred on the draw point, drawn by every frame
    return bank([(w, h)], [(0, -(w // 2), -(h // 2))], [(1, 0)] * frames, [colour])

def container(entries):
    offs = [0]
    for e in entries:
        offs.append(offs[-1] + len(e))
    return struct.pack('<H%dI' % len(offs), len(offs), *offs) + b''.join(entries)

def midi(notes=(60, 64, 67, 72)):
    trk = b'\x00\xc0\x00' + b''.join(bytes([0, 0x90, n, 64, 0x60, 0x80, n, 0]) for n in notes)
    trk += b'\x00\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(trk)) + trk

# Font: cell 0 = space width and line height, part 0 dx = letter spacing; every char maps to glyph 1.
font = bank([(4, 10), (6, 9)], [(0, 1, 0), (1, 0, 0)], [(2, 0)], [0xFFFFFFFF, 0xFF00FFFF])
# Logo: frames 0-3 drawn at y 80, 160, 160, 240 cover rows 12-308 between the black bars.
logo = bank([(240, 68)], [(0, -120, -68), (0, -120, -80), (0, -120, -12), (0, -120, -24), (0, -120, 0)],
            [(1, 0), (1, 1), (1, 2), (2, 3)], [0xFF304060])
arrows = bank([(20, 20)], [(0, 0, -10)], [(1, 0), (1, 0)], [0xFFFFFF00])
icons = bank([(14, 14)] * 3, [], [], [0xFF00C000])
text = b''.join(('T48 %s' if i == 48 else 'T%d' % i).encode() + b'\0' for i in range(67))

files = {
    'd1': [box(200, 36, 0xFF2060A0), bytes([1] * 256), font, box(160, 60, 0xFF2050C0), box(160, 60, 0xFFC05020)],
    'd2': [logo, arrows, icons, midi()],
    'd3': [box(120, 120, 0xFF00A0A0, 2), b'', box(120, 120, 0xFFA000A0, 2), b'', box(120, 120, 0xFF40A040, 2)],
    'd4': [text, b'', text],  # language 0 and 1 texts; offsets absent: the loader rebuilds them from the NULs
}
for name, entries in files.items():
    open('src/main/resources/' + name, 'wb').write(container(entries))
open('src/main/resources/NBCO/m0.mid', 'wb').write(midi((67, 65, 64, 62, 60)))

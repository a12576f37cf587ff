#!/usr/bin/env python3
"""Writes the game's resources beside this file: flat-colour PNG placeholders, the /d pack
(tileset, sounds, sprite sheets) and the /l pack (mission maps and scripts). Run it again after
changing a map or a script: python3 src/main/resources/make_packs.py"""
import os, struct, zlib

HERE = os.path.dirname(os.path.abspath(__file__))


def png(name, w, h, rgb):
    row = b'\0' + bytes(rgb) * w
    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    data = (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(row * h)) + chunk(b'IEND', b''))
    open(os.path.join(HERE, name), 'wb').write(data)


def pack(name, entries):
    """LE16 count, count LE32 offsets from the data start, then the data; the last offset marks
    the end of the entry before it."""
    offsets, pos = [], 0
    for e in entries:
        offsets.append(pos)
        pos += len(e)
    offsets.append(pos)
    head = struct.pack('<H', len(offsets)) + b''.join(struct.pack('<I', o) for o in offsets)
    open(os.path.join(HERE, name), 'wb').write(head + b''.join(entries))


# Tileset: 15 tiles of 16x16 in one row, each one flat colour, stored tile by tile.
# (colour 0x0RGB, collision codes of its four 8x8 blocks: top-left, top-right, bottom-left,
# bottom-right). 8 and 10 are solid, 2 a floor to walk through, 6 a dark niche.
TILES = {
    '.': (0x223, (0, 0, 0, 0)),
    '#': (0x667, (8, 8, 8, 8)),
    '=': (0x864, (2, 2, 0, 0)),
    'n': (0x001, (6, 6, 6, 6)),
    'h': (0x223, (0, 8, 0, 8)),
    'B': (0x753, (10, 10, 10, 10)),
}
KEYS = list(TILES)


def tileset():
    palette = [TILES[k][0] for k in KEYS]
    rle = b''
    for i in range(15):
        p = i if i < len(KEYS) else 0
        rle += bytes([255, p, 255, p, 130, p])
    head = struct.pack('<HHHH', len(rle), 240, 16, len(palette))
    return head + b''.join(struct.pack('<H', c) for c in palette) + rle


def collision():
    table = bytearray(30 * 2)
    for i, k in enumerate(KEYS):
        codes = TILES[k][1]
        table[i * 2], table[i * 2 + 1] = codes[0], codes[1]
        table[30 + i * 2], table[30 + i * 2 + 1] = codes[2], codes[3]
    return bytes(table)


def sheet(palette, frames, anims):
    """palette: 0xARGB colours; frames: (w, h, x anchor, y anchor, colour index) boxes anchored
    at the feet; anims: lists of (frame, duration, event tick, event id)."""
    pixels = b''
    for w, h, ax, ay, c in frames:
        pixels += bytes([c << 4 | c]) * ((w * h + 1) // 2)
    out = struct.pack('<IH', len(pixels), len(palette)) + b''.join(struct.pack('<H', c) for c in palette)
    out += pixels + struct.pack('<H', len(frames))
    out += b''.join(struct.pack('<BBbb', w, h, ax, ay) for w, h, ax, ay, c in frames)
    out += struct.pack('<HH', len(anims), sum(len(a) for a in anims))
    for a in anims:
        out += bytes([len(a)]) + b''.join(bytes([f, d, t, e]) for f, d, t, e in a)
    return out


def hold(f):
    return [(f, 0, 255, 0)]


def timed(f, n, d=12):
    return [(f, d, 255, 0)] * n


SHEETS = [
    # 14 player: 0 stand, 1 walk, 2 air, 3 crouch, 4 hang, 5 hide, 12 hurt, 26 terminal, 27 death
    sheet([0, 0xF2A4, 0x8132, 0xFC22],
          [(8, 24, 4, 24, 1), (8, 12, 4, 12, 1), (8, 24, 4, 24, 2), (8, 24, 4, 24, 3), (16, 6, 8, 6, 3)],
          [hold(0), timed(0, 2), hold(0), hold(1), hold(0), hold(2)] + [hold(0)] * 6
          + [timed(3, 2, 18)] + [hold(0)] * 13 + [timed(0, 2, 24), timed(3, 2, 24) + timed(4, 1, 36)]),
    # 15 walking guard: 1 and 2 fire on their first tick, 7 (stunned) spawns its effect on event 0
    sheet([0, 0xF48A, 0xFC44, 0xF246],
          [(8, 24, 4, 24, 1), (16, 6, 8, 6, 3), (8, 24, 4, 24, 2)],
          [timed(0, 2), [(2, 12, 0, 1)] + timed(2, 2), [(2, 12, 0, 1)] + timed(2, 2), hold(0),
           timed(0, 4, 18), timed(2, 4, 18), timed(2, 2), [(1, 12, 0, 0), (1, 0, 255, 0)],
           timed(2, 2), timed(0, 2)]),
    sheet([0, 0xF4C4], [(8, 12, 0, 12, 1)], [hold(0)]),                      # 16 terminal
    sheet([0, 0xF999], [(24, 6, 0, 0, 1)], [hold(0)]),                       # 17 lift
    sheet([0, 0xFF80], [(16, 16, 8, 16, 1)], [timed(0, 3)]),                 # 18 explosion
    sheet([0, 0xF84A, 0xF628],                                               # 19 shooter
          [(8, 20, 4, 20, 1), (16, 6, 8, 6, 2)],
          [timed(0, 2), timed(0, 2), hold(1), hold(0), timed(0, 2), hold(0)]),
    sheet([0, 0xF888, 0xFF00], [(6, 3, 3, 3, 1), (6, 3, 3, 3, 2)],           # 20 mine
          [hold(0), timed(1, 2), timed(0, 2) + timed(1, 2)]),
    sheet([0, 0xFFF8, 0xFF84, 0xFF00], [(6, 6, 3, 6, 1), (6, 6, 3, 6, 2), (6, 6, 3, 6, 3)],
          [timed(0, 3), timed(2, 3), timed(1, 3), timed(1, 3), timed(2, 3), timed(0, 3)]),  # 21
    sheet([0, 0xFFF0], [(4, 4, 2, 2, 1)], [timed(0, 2)]),                    # 22 impact
    sheet([0, 0xFF00], [(28, 6, 0, 0, 1)], [timed(0, 2)]),                   # 23 alarm
    sheet([0, 0xF4C4], [(74, 9, 0, 9, 1)], [hold(0)]),                       # 24 terminal prompt
    sheet([0, 0xFFF0, 0xFF00], [(12, 4, 0, 0, 1), (12, 4, 0, 0, 2)],         # 25 alert meter
          [hold(0), hold(0), hold(1)]),
]

# Missions 1 to 9: map rows of tile keys, then the script (pixels). Type 0 start, 1 guard,
# 2 shooter, 3 lift, 4 terminal, 6 mine, 10 trigger (300..399 lifts, 400 alarm, 500 exit,
# 800 hint), 13 checkpoint.
MISSIONS = [
    (["####################",
      "#..................#",
      "#..................#",
      "#..................#",
      "#.........n........#",
      "####################"],
     """0 24 40
10 16 48 80 80 800 Reach the door
1 200 80 160 260 30
10 296 48 304 80 500"""),
    (["####################",
      "#..................#",
      "#..................#",
      "#..................#",
      "#....n.............#",
      "####################"],
     """0 24 40
2 240 80 20 20
13 120 48 136 80 128 40
10 296 48 304 80 500"""),
    (["####################",
      "#..................#",
      "#..................#",
      "#######.h###########",
      "#######............#",
      "#######............#",
      "#######............#",
      "#######......B.....#",
      "####################"],
     """4 40 48 300
0 24 40
3 112 127 3 8 300
10 296 96 304 128 500"""),
    (["########################",
      "#......................#",
      "#......................#",
      "#......................#",
      "#......................#",
      "########################"],
     """0 24 40
13 40 48 56 80 48 40
6 96 78
6 168 78
10 200 48 216 80 400
1 260 80 230 330 30
10 360 48 368 80 500"""),
    (["####################",
      "#..................#",
      "#..................#",
      "#.........=====....#",
      "#..................#",
      "#.....n............#",
      "#..................#",
      "####################"],
     """0 24 40
1 200 112 100 280 20 1
10 296 80 304 112 500"""),
    (["####################",
      "#..................#",
      "#..................#",
      "#..................#",
      "#.....n............#",
      "####################"],
     """0 24 40
10 16 48 80 80 800 No weapon here
1 200 80 140 270 40
10 296 48 304 80 500"""),
    (["####################",
      "#..................#",
      "#..................#",
      "#######.h###########",
      "#######............#",
      "#######............#",
      "#######............#",
      "#######............#",
      "####################"],
     """10 40 16 56 48 300
3 112 127 3 8 300
0 24 40
13 200 96 216 128 208 120
2 272 128 20 20
10 296 96 304 128 500"""),
    (["########################",
      "#......................#",
      "#......................#",
      "#......................#",
      "#...n..................#",
      "########################"],
     """0 24 40
6 120 78
1 180 80 160 240 30
2 300 80 20 30
10 360 48 368 80 500"""),
    (["####################",
      "#..................#",
      "#..................#",
      "#..................#",
      "#......n...........#",
      "####################"],
     """0 24 40
10 16 48 80 80 800 Stay hidden
1 180 80 140 260 40
10 296 48 304 80 500"""),
]


def level_map(rows):
    out = bytes([0, 0, 0, 0, 15, 0, 16, 16, len(rows[0]), len(rows)])
    for row in rows:
        for ch in row:
            out += bytes([KEYS.index(ch), 0])
    return out + collision()


if __name__ == '__main__':
    png('gam', 80, 20, (40, 40, 40))
    png('s', 96, 195, (20, 30, 40))
    png('in', 96, 65, (10, 30, 20))
    png('mn', 96, 11, (60, 60, 60))
    png('li', 20, 6, (40, 80, 40))
    png('ar', 5, 7, (140, 200, 12))
    png('ar2', 5, 7, (140, 200, 12))
    png('ld', 60, 12, (60, 90, 60))
    png('lc', 96, 65, (20, 40, 20))
    png('cong', 96, 14, (160, 140, 20))
    png('levd', 88, 14, (60, 140, 60))
    sounds = [bytes([0, 0, i, 1, 2, 3]) for i in range(1, 14)]
    pack('d', [tileset()] + sounds + SHEETS)
    pack('l', [level_map(m) for m, s in MISSIONS] + [s.encode() for m, s in MISSIONS])

#!/usr/bin/env python3
"""Writes the placeholder animation banks, tile art and levels to src/main/resources/res/.

anim<id>.bin (Game): int length + PNG holding every frame side by side; short frame count, then
per frame short sourceX, sourceY, x1, y1, x2, y2 (the box around the anchor); short state count,
then per state byte delay, byte frame count, short frame indices.
tiles.png (Collisions): one row of 16 x 16 tiles, tile t at x = 16 t.
level<n>.bin (EntityList): short columns, rows, tileWidth, tileHeight, then the tiles as bytes;
short startX, startZ, byte facing; short record count, then per record byte length + bytes
(Entity.loadState); short spawn count, then per spawn short trigger x, byte type, short row,
byte placement, short column (PlayerSprite.spawnAt).
Standard library only; output is deterministic.
"""
import os
import struct

from mkres import png

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)),
                   '..', 'src', 'main', 'resources', 'res')
DIGITS = ['111101101101111', '010110010010111', '111001111100111', '111001111001111',
          '101101111001001', '111100111001111', '111100111101111', '111001001010010',
          '111101111101111', '111101111001111']


def box(x1, y1, x2, y2, colour, mark=None, hollow=False):
    """A frame: its box around the anchor and how to paint it."""
    return (x1, y1, x2, y2, colour, mark, hollow)


def paint(frame, x, y):
    """Colour of pixel (x, y) inside a frame: a bordered block, lighter on its front (right)
    side, or a hollow border; a digit mark draws a 3 x 5 glyph."""
    x1, y1, x2, y2, colour, mark, hollow = frame
    w, h = x2 - x1, y2 - y1
    edge = min(x, y, w - 1 - x, h - 1 - y)
    if isinstance(mark, int):
        gx, gy = x - (w - 3) // 2, y - (h - 5) // 2
        if 0 <= gx < 3 and 0 <= gy < 5 and DIGITS[mark][gy * 3 + gx] == '1':
            return (255, 255, 255, 255)
    if edge == 0:
        return (0, 0, 0, 255)
    if hollow:
        return colour + (255,) if edge < 3 else (0, 0, 0, 0)
    if mark == 'arrow':
        return colour + (255,) if abs(x - w // 2) <= (h - y) // 2 else (0, 0, 0, 0)
    if w - x <= 4 and w > 8:
        return tuple(min(255, c + 90) for c in colour) + (255,)
    return colour + (255,)


def bank(frames, states):
    """anim<id>.bin bytes for a list of frames and a list of (delay, [frames]) by state."""
    width = sum(f[2] - f[0] for f in frames)
    height = max(f[3] - f[1] for f in frames)
    starts, x = [], 0
    for f in frames:
        starts.append(x)
        x += f[2] - f[0]

    def pixel(px, py):
        for i, f in enumerate(frames):
            if starts[i] <= px < starts[i] + f[2] - f[0]:
                return paint(f, px - starts[i], py) if py < f[3] - f[1] else (0, 0, 0, 0)
        return (0, 0, 0, 0)

    image = png(width, height, pixel, True)
    out = struct.pack('>i', len(image)) + image + struct.pack('>h', len(frames))
    for i, f in enumerate(frames):
        out += struct.pack('>6h', starts[i], 0, f[0], f[1], f[2], f[3])
    out += struct.pack('>h', len(states))
    for delay, seq in states:
        out += struct.pack('>bb', delay, len(seq)) + b''.join(struct.pack('>h', s) for s in seq)
    return out


def figure(colour, w=16, h=40, reach=36):
    """Frames of a fighter: 0 stand, 1 walk, 2 attack, 3 crouch, 4 down, 5 icon, 6 crouch
    attack, 7 hurt, 8 and 9 icons, 10 air, 11 heavy attack, 12 stand, 13 icon."""
    dark = tuple(c // 2 for c in colour)
    hurt = (min(255, colour[0] + 120), colour[1] // 2, colour[2] // 2)
    icon = box(-7, -14, 7, 0, colour)
    half = w // 2
    return [box(-half, -h, half, 0, colour), box(-half, -h, half, 0, dark),
            box(-half, -h, half + reach, 0, colour), box(-half, -h * 3 // 5, half, 0, colour),
            box(-h // 2, -12, h // 2, 0, dark), icon, box(-half, -h * 3 // 5, half + reach, 0, colour),
            box(-half, -h, half, 0, hurt), icon, icon, box(-half, -h, half, -4, colour),
            box(-half, -h, half + reach * 3 // 2, 0, colour), box(-half, -h, half, 0, colour), icon]


# The hero's states as Player2 numbers them, also used by the rival and the boss.
HERO = {0: (1, [0, 0, 0, 12]), 1: (2, [1, 0]), 2: (1, [10]), 3: (1, [10]), 4: (1, [10]),
        5: (1, [2, 2, 2, 2]), 6: (1, [3, 3]), 7: (1, [10, 10]), 8: (1, [10, 10]),
        9: (1, [11, 11, 11, 11]), 10: (1, [10]), 11: (1, [0]), 12: (2, [1, 0]), 13: (2, [0, 1]),
        14: (2, [0, 1]), 15: (2, [3, 0]), 16: (1, [0, 1, 0, 1]), 17: (1, [0]), 18: (2, [3, 3, 0]),
        19: (1, [0, 2, 2, 0]), 20: (1, [0, 2, 2, 0]), 21: (1, [0, 11, 11, 0]), 22: (1, [3]),
        23: (1, [3, 3, 3, 3, 3, 3, 11, 11]), 24: (1, [3, 11, 11, 11]), 25: (2, [7, 7]),
        26: (2, [7, 7]), 27: (1, [7]), 28: (2, [4, 4, 4, 4]), 29: (1, [7]), 30: (1, [3]),
        31: (2, [3, 6]), 32: (1, [6, 6, 3]), 33: (2, [7, 7]), 34: (1, [7]), 35: (2, [0, 1, 0, 1]),
        36: (2, [0, 1, 0, 1]), 37: (3, [1, 0]), 38: (4, [0, 12]), 39: (3, [0, 1, 0, 1])}
# Enemies: 0 idle, 1 walk, 2 attack, 3 air, 4 knocked, 5 stagger, 6 knock-back, 7 down, 8 end.
FOE = {0: (2, [0, 12]), 1: (2, [1, 0]), 2: (1, [0, 2, 2, 0]), 3: (1, [10, 10]), 4: (2, [4, 4]),
       5: (2, [7, 7]), 6: (1, [7]), 7: (2, [4, 4, 4, 4]), 8: (1, [4] * 8)}
BOSS = {0: (1, [0, 0, 0, 12]), 1: (2, [1, 0]), 2: (1, [0, 2, 2, 0]), 3: (1, [0, 11, 11, 0]),
        4: (1, [11, 11, 0]), 5: (2, [10, 0]), 6: (1, [0, 2, 2, 0]), 7: (2, [12]),
        8: (2, [0, 12, 0, 12]), 9: (2, [7, 7]), 10: (1, [10]), 11: (1, [7]), 12: (2, [4, 4, 4, 4])}


def states(table):
    return [table.get(s, (1, [])) for s in range(max(table) + 1)]


def banks():
    """Every animation bank by id: entity types, portraits (33, 34), the HUD and menu sheet (50),
    the mentor (51) and the villain (52)."""
    out = {0: bank(figure((40, 120, 220)), states(HERO))}
    # The rival's remains (kind 10) lie in state 4 before they go.
    out[10] = bank(figure((150, 60, 160)), states(dict(list(HERO.items()) + [(4, (2, [4] * 6))])))
    out[100] = bank(figure((150, 60, 160)), states(HERO))
    for kind in (26, 200, 300, 400):
        out[kind] = bank(figure((170, 30, 30), 20, 48, 26), states(BOSS))
    for kind, colour in ((1, (200, 110, 40)), (2, (180, 150, 40)), (3, (200, 70, 70)),
                         (4, (110, 170, 60)), (6, (60, 160, 150)), (7, (60, 120, 170)),
                         (8, (160, 90, 40)), (9, (120, 100, 80)), (38, (200, 80, 140))):
        out[kind] = bank(figure(colour), states(FOE))
    out[5] = bank(figure((90, 90, 200), 24, 16, 8), states(FOE))
    out[14] = bank(figure((220, 200, 60), 14, 14, 6), states(FOE))
    out[15] = bank([box(-16, -32, 16, 0, (140, 100, 50))] * 14, states(FOE))
    out[30] = bank([box(-12, -24, 12, 0, (100, 100, 100))] * 14, states(FOE))
    items = {11: (-8, -8, 8, 8, (255, 240, 160)), 12: (-6, -6, 6, 6, (220, 120, 40)),
             13: (-6, -3, 6, 3, (240, 240, 80)), 17: (-16, -48, 16, 0, (90, 60, 30)),
             18: (-16, -48, 16, 0, (60, 200, 90)), 19: (-6, -10, 6, 0, (240, 220, 40)),
             20: (-12, -12, 12, 0, (170, 170, 170)), 21: (-8, -4, 8, 4, (240, 90, 40)),
             22: (-6, -10, 6, 0, (220, 40, 60)), 23: (-6, -10, 6, 0, (60, 220, 220)),
             24: (-14, -44, 14, 0, (150, 200, 255)), 31: (-10, -20, 10, 0, (255, 120, 0)),
             37: (-5, -10, 5, 0, (200, 60, 200)), 39: (-8, -8, 8, 8, (120, 220, 255)),
             40: (-14, -6, 14, 0, (150, 120, 90)), 16: (-4, -32, 4, 0, (240, 240, 240)),
             25: (-10, -28, 10, 0, (90, 150, 200)), 27: (-8, -48, 8, 0, (40, 60, 90)),
             28: (-8, -48, 8, 0, (90, 40, 40))}
    for kind, (x1, y1, x2, y2, colour) in items.items():
        half = box(x1 // 2, y1 // 2, x2 // 2, y2 // 2, colour)
        # Doors show state 0 open, 1 shut; machines state 0 off, 1 on; the others animate.
        seq = [(1, [1]), (1, [0])] if kind == 17 else [(1, [0]), (1, [1])] if kind == 25 \
            else [(2, [0, 1]), (2, [1, 0]), (2, [0, 1, 0])]
        out[kind] = bank([box(x1, y1, x2, y2, colour), half] + [box(x1, y1, x2, y2, colour)] * 12,
                         seq + [(2, [0])] * 6)
    for kind, colour in ((33, (40, 120, 220)), (34, (60, 170, 90))):
        faces = [box(-18, -36, 18, 0, tuple(min(255, c + 30 * i) for c in colour)) for i in range(3)]
        out[kind] = bank(faces + [box(-16, -40, 16, 0, colour)], [(1, [0])])
    sheet = [box(0, 0, 152, 18, (30, 30, 50)), box(0, 0, 18, 18, (160, 130, 60), hollow=True),
             box(0, 0, 12, 10, (230, 230, 230), 'arrow')]
    sheet += [box(0, 0, 7, 9, (20, 20, 20), d) for d in range(10)]
    sheet += [box(0, 0, 40, 40, (160, 130, 60), hollow=True), box(0, 0, 3, 8, (0, 90, 0)),
              box(0, 0, 8, 8, (200, 200, 40)), box(0, 0, 22, 14, (40, 120, 220)),
              box(0, 0, 12, 10, (230, 230, 230), 'arrow'), box(0, 0, 4, 20, (160, 130, 60))]
    sheet += [box(0, 0, 6, 6, (90, 90, 90))] * 9 + [box(0, 0, 8, 12, (220, 200, 80))] * 2
    out[50] = bank(sheet, [(1, [0])])
    out[51] = bank([box(-30, -60, 30, 0, (120, 110, 90))], [(1, [0])])
    out[52] = bank([box(-35, -70, 35, 0, (110, 30, 40))], [(1, [0])])
    return out


TILE_COLOURS = {1: (110, 90, 70), 2: (170, 140, 80), 3: (200, 180, 60), 4: (90, 90, 110),
                5: (130, 110, 60), 6: (130, 100, 50), 10: (70, 70, 70)}


def tiles():
    """tiles.png: tiles 0 to 10; 2 is a thin plank, 3 a ladder, the others bordered blocks."""
    def pixel(x, y):
        t, tx = x // 16, x % 16
        if t not in TILE_COLOURS:
            return (0, 0, 0, 0)
        colour = TILE_COLOURS[t] + (255,)
        if t == 2:
            return colour if y < 5 else (0, 0, 0, 0)
        if t == 3:
            return colour if tx in (2, 3, 12, 13) or y % 5 == 0 else (0, 0, 0, 0)
        return (0, 0, 0, 255) if min(tx, y, 15 - tx, 15 - y) == 0 else colour
    return png(16 * 11, 16, pixel, True)


LEGEND = {'.': 0, '#': 1, '=': 2, 'H': 3, '%': 4, '5': 5, '6': 6, 'X': 10}


def record(kind, x, z, state=0, param=0, drop=0, dest=None):
    """An entity record: type, x and z in pixels, state (bit 7 faces left), kind, drop choice,
    then for doors the destination x, z in pixels and a facing flag."""
    data = struct.pack('>BHHBbb', kind, x, z, state, param, drop)
    if dest:
        data += struct.pack('>HHb', *dest)
    return data


def level(rows, start, records=(), spawns=()):
    """level<n>.bin bytes from an ASCII map with 16 x 16 tiles."""
    out = struct.pack('>4h', len(rows[0]), len(rows), 16, 16)
    out += bytes(LEGEND[c] for row in rows for c in row)
    out += struct.pack('>hhb', *start) + struct.pack('>h', len(records))
    out += b''.join(struct.pack('>B', len(r)) + r for r in records)
    out += struct.pack('>h', len(spawns))
    out += b''.join(struct.pack('>hbhbh', *s) for s in spawns)
    return out


def terrain(cols, *shapes):
    """Map rows: floor top at y 288 (rows 18, 19), walls at both ends, then each shape
    (char, first column, last column, first row, last row) filled in."""
    grid = [['.'] * cols for _ in range(20)]
    for r in range(20):
        grid[r][0] = grid[r][cols - 1] = '#'
    shapes = (('#', 0, cols - 1, 18, 19),) + shapes
    for ch, c0, c1, r0, r1 in shapes:
        for r in range(r0, r1 + 1):
            for c in range(c0, c1 + 1):
                grid[r][c] = ch
    return [''.join(row) for row in grid]


FLOOR = 288
# Chapters: map, records (type, x, z, state, kind, link or drop, door destination) and spawns
# (trigger x, type, row, placement, column), with the enemies each chapter brings in.
CHAPTERS = [
    (terrain(100, ('=', 15, 19, 14, 14), ('#', 29, 30, 17, 17), ('=', 41, 46, 9, 9),
             ('H', 42, 42, 10, 17), ('=', 41, 44, 18, 18), ('#', 55, 57, 14, 17),
             ('6', 55, 57, 13, 13), ('%', 92, 93, 15, 17)),
     [record(27, 150, FLOOR), record(1, 400, FLOOR, 0x80, 0, 1), record(16, 1000, FLOOR),
      record(25, 1400, FLOOR), record(17, 1488, FLOOR, 0, 3, 0)],
     [(700, 1, 272, 0, 0), (1100, 2, 272, 0, 0), (1300, 1, 272, 1, 0)]),
    (terrain(100, ('=', 20, 26, 14, 14), ('#', 60, 62, 15, 17), ('=', 70, 76, 13, 13)),
     [record(15, 300, FLOOR, 0, 0, 1), record(16, 700, FLOOR), record(28, 800, FLOOR, 0, 0, 1),
      record(15, 1100, FLOOR, 0, 0, 2), record(17, 1520, FLOOR, 0, 4)],
     [(500, 1, 272, 0, 0), (600, 3, 272, 0, 0), (950, 38, 272, 0, 0), (1200, 4, 272, 0, 0)]),
    (terrain(100, ('%', 42, 43, 15, 17), ('#', 50, 51, 0, 17), ('=', 70, 75, 14, 14)),
     [record(25, 600, FLOOR), record(17, 688, FLOOR, 0, 2, 0, (1000, 264, 0)),
      record(16, 1040, FLOOR), record(18, 1520, FLOOR)],
     [(300, 6, 272, 0, 0), (500, 7, 272, 0, 0), (1100, 8, 272, 0, 0), (1300, 6, 272, 0, 0)]),
    (terrain(100, ('=', 30, 36, 13, 13), ('#', 45, 46, 16, 17), ('=', 80, 85, 14, 14)),
     [record(10, 900, FLOOR, 0x80, 0, 1), record(16, 600, FLOOR), record(17, 1520, FLOOR, 0, 1)],
     [(400, 5, 200, 0, 0), (600, 9, 272, 0, 0), (1000, 14, 200, 0, 0), (1200, 1, 272, 1, 0)]),
    (terrain(100, ('=', 30, 34, 14, 14)),
     [record(16, 400, FLOOR), record(26, 900, FLOOR, 0x80), record(17, 1520, FLOOR, 0, 1)],
     [(300, 1, 272, 0, 0), (500, 3, 272, 0, 0)]),
    (terrain(100, ('#', 40, 41, 0, 17), ('=', 20, 25, 14, 14), ('=', 80, 85, 13, 13)),
     [record(17, 600, FLOOR, 0, 0, 0, (700, 264, 0)), record(28, 900, FLOOR, 0, 0, 2),
      record(16, 760, FLOOR), record(8, 1100, FLOOR, 0x80, 0, 2), record(17, 1520, FLOOR, 0, 4)],
     [(300, 1, 272, 0, 0), (450, 38, 272, 0, 0), (1000, 9, 272, 0, 0), (1250, 4, 272, 1, 0)]),
    (terrain(100, ('=', 25, 30, 14, 14), ('#', 50, 52, 16, 17), ('6', 50, 52, 15, 15)),
     [record(15, 400, FLOOR, 0, 0, 1), record(16, 900, FLOOR), record(18, 1520, FLOOR)],
     [(300, 2, 272, 0, 0), (600, 8, 272, 0, 0), (800, 5, 200, 0, 0), (1100, 7, 272, 0, 0),
      (1300, 3, 272, 1, 0)]),
    (terrain(60),
     [record(1, 300, FLOOR, 0x80, 0, 1), record(3, 450, FLOOR, 0x80), record(16, 200, FLOOR),
      record(26, 700, FLOOR, 0x80)], []),
]


def main():
    os.makedirs(OUT, exist_ok=True)
    files = {'anim%d.bin' % k: v for k, v in banks().items()}
    files['tiles.png'] = tiles()
    for n, (rows, records, spawns) in enumerate(CHAPTERS):
        files['level%d.bin' % n] = level(rows, (40, 264, 0), records, spawns)
    for name, data in files.items():
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)


if __name__ == '__main__':
    main()

#!/usr/bin/env python3
# Writes the PLACEHOLDER field data read by ShopScreen (the field screen): the maps and scripts
# (pack "m"), the tilesets ("ts"), the NPC sprites ("np") and the field "cp" tables 17, 24,
# 26-29 (pack_cp in make_data.py takes them from field_tables() here). Flat single colours and
# made-up maps, in the formats the code reads (ShopScreen.loadMapData, loadLevel, loadLevelData,
# buildCache, runScript). None of it is the real game content.
# Usage: python3 tools/make_field.py   (writes into src/main/resources/, same bytes every run;
# it also rewrites "cp" through make_data.pack_cp). /work/scratch/field-data.md describes the maps.
import os
import struct

from make_data import OUT, write_pack, table, rec, pack_cp
import make_shops

M_PACK_OFFSETS = [0, 1, 5, 8, 10, 16, 19, 23, 28, 32, 35, 43, 50, 55, 58, 61, 66, 69]  # "m"
TS_PACK_OFFSETS = [0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 13, 14, 15, 16, 18, 19, 20]                # "ts"
NP_PACK_OFFSETS = [0, 6, 11, 15, 21, 25, 31, 37, 41, 47, 55, 58]                           # "np"


# ---------------------------------------------------------------- scripts (ShopScreen.runScript)
# A script is a byte string of operations: opcode, then its operands (u8 unless noted, u16 big
# endian). A 0 byte or the end of the script ends it. Jumps take absolute offsets in the script.

class Script:
    def __init__(self):
        self.code = bytearray()
        self.labels = {}
        self.fixups = []

    def op(self, *values):
        self.code += bytes(v & 0xFF for v in values)
        return self

    def u16(self, opcode, value):
        return self.op(opcode, value >> 8, value)

    def label(self, name):
        self.labels[name] = len(self.code)
        return self

    def jump(self, opcode, name):          # 14 jump if the popped value is not 0, 15 jump
        self.fixups.append((len(self.code) + 1, name))
        return self.op(opcode, 0, 0)

    def bytes(self):
        for at, name in self.fixups:
            self.code[at:at + 2] = struct.pack('>H', self.labels[name])
        return bytes(self.code)


def S():
    return Script()


# operand helpers (opcodes as dispatched by runScript)
STEP, FACE, WARP, BATTLE, SHOP, SERVICE, TEXT, PUSH, POP, CALC = 2, 4, 6, 7, 8, 9, 10, 11, 12, 13
IF, GOTO, END, SHOW_NPC, HIDE_NPC, MUSIC, RTEXT = 14, 15, 16, 18, 19, 29, 34
FLAG, SWITCH, MONEY, KEY_ITEM, SHIP, AIRSHIP = 14, 15, 4, 2, 11, 12   # push/pop sources/targets
ADD, SUB, EQ = 0, 1, 4


def push_literal(s, value):
    return s.op(PUSH, 1, value >> 8, value)


def set_flag(s, flag, value=1):
    return push_literal(s, value).op(POP, FLAG, flag)


def if_flag(s, flag, name):
    return s.op(PUSH, 0, FLAG, flag).jump(IF, name)


def text(s, text_id):          # op 10: text id as it is (common messages, bank 4)
    return s.u16(TEXT, text_id)


def rtext(s, n):               # op 34: text 766 + n (the map's region bank, 5 for maps 0-9)
    return s.u16(RTEXT, n)


def warp(map_id, x, y, facing):
    return S().op(WARP, map_id, x, y, facing).bytes()


# ---------------------------------------------------------------- maps (pack "m")
# Header: tileset ("ts" pair), palette A, palette B, battle background, encounter table (s8,
# -1 none); the world map skips these 5 bytes. Then u16 count of columns (x), each a u16 length
# (y) and RLE bytes (b >= 128: tile b & 0x7f repeated by the next byte); int32 step-trigger
# count, then x, y, script - 1 each; int32 NPC count, then 8 bytes each (x, y, script index
# after the triggers' scripts, facing, type, palette, speed, upper layer); u16 script count,
# then u16 length and bytes each. Script 0 runs on arrival; a trigger's byte t runs script
# t + 1; an NPC's byte n runs script n + (highest trigger byte + 1) + 1.

def rle_column(column):
    out, i = bytearray(), 0
    while i < len(column):
        j = i
        while j < len(column) and column[j] == column[i] and j - i < 255:
            j += 1
        if j - i >= 3:
            out += bytes([0x80 | column[i], j - i])
        else:
            out += bytes(column[i:j])
        i = j
    return struct.pack('>H', len(column)) + bytes(out)


def encode_map(header, grid, triggers, npcs, scripts):
    assert all(0 <= t < 128 for col in grid for t in col)
    out = bytearray(bytes(header) if header else bytes(5))
    out += struct.pack('>H', len(grid)) + b''.join(rle_column(col) for col in grid)
    out += struct.pack('>i', len(triggers)) + b''.join(bytes([x, y, t]) for x, y, t in triggers)
    out += struct.pack('>i', len(npcs)) + b''.join(struct.pack('4Bb3B', *npc) for npc in npcs)
    out += struct.pack('>H', len(scripts)) + b''.join(struct.pack('>H', len(c)) + c for c in scripts)
    return bytes(out)


def grid_of(width, height, fill):
    return [[fill] * height for _ in range(width)]


def paint(grid, x1, y1, x2, y2, tile):
    for x in range(x1, x2 + 1):
        for y in range(y1, y2 + 1):
            grid[x][y] = tile


def from_rows(rows, legend):
    # rows[y][x] characters -> grid[x][y] tiles
    return [[legend[rows[y][x]] for y in range(len(rows))] for x in range(len(rows[0]))]


# World map (0), 256 x 256, wraps. Walkable on foot: tiles below 55 (55-60 too with flag 43);
# ship: 61-65 and docks 5-9; airship: any tile, lands on 0 and 10-14 (ShopScreen.isWalkable,
# processEvents). A new game starts at (154, 160) (MainScreen.initParty).
SEA, GRASS, DOCK, DOCK2, PLAINS, FOREST, DESERT, ROAD, TOWN, CAVE, RIVER, MOUNTAIN = \
    61, 1, 5, 6, 10, 16, 30, 38, 40, 42, 56, 70
START = (154, 160)
TOWN_AT, CAVE_AT = (154, 159), (158, 161)
SHIP_AT, AIRSHIP_AT = (186, 160), (156, 162)     # where the town's scripts put them


def world():
    g = grid_of(256, 256, SEA)
    paint(g, 130, 135, 185, 185, GRASS)            # the continent
    paint(g, 150, 161, 170, 168, PLAINS)           # plains south of the road (airship lands)
    paint(g, 140, 165, 148, 175, FOREST)
    paint(g, 175, 165, 183, 180, DESERT)
    paint(g, 166, 150, 170, 159, MOUNTAIN)           # north of the road
    paint(g, 146, 140, 146, 159, RIVER)            # river north of the road (canoe, flag 43)
    paint(g, 140, 160, 184, 160, ROAD)             # road west-east through the start
    paint(g, 154, 150, 154, 170, ROAD)             # road north-south
    paint(g, 185, 160, 185, 160, DOCK)             # east dock, the ship waits east of it
    paint(g, 200, 150, 210, 170, GRASS)            # island east of the sea
    paint(g, 199, 160, 199, 160, DOCK2)            # island dock
    g[TOWN_AT[0]][TOWN_AT[1]] = TOWN
    g[CAVE_AT[0]][CAVE_AT[1]] = CAVE
    triggers = [(TOWN_AT[0], TOWN_AT[1], 0), (CAVE_AT[0], CAVE_AT[1], 1)]
    scripts = [
        S().op(MUSIC, 2).bytes(),                   # 0 arrival: pick music 2
        warp(1, 7, 10, 2),                          # 1 town: to the town gate, facing up
        warp(2, 1, 2, 0),                           # 2 cave: below the stairs up, facing down
    ]
    return encode_map(None, g, triggers, [], scripts)


# Local maps: tiles below 32 are walkable (mapIndex 32); 13/14 switch layers on tilesets >= 2;
# 15 is a damage floor; 45 a closed chest (46 once opened, ShopScreen.unlockItem); on
# tileset 1, tile 80 runs common script 9 when examined. Every cell left 0 (and a 24-tile border
# right and below) takes the map's default tile from cp 29.
TOWN_ROWS = [
    "WWWWWWWWWWWWWWWW",
    "W..............W",
    "W.HHH.....HHHH.W",
    "W.HHH.....HHHH.W",
    "W..............W",
    "W..............W",
    "W.........O....W",
    "W.C............W",
    "W..............W",
    "W..............W",
    "W......==......W",
    "WWWWWWW==WWWWWWW",
]
TOWN_LEGEND = {'W': 33, '.': 1, 'H': 34, '=': 2, 'O': 80, 'C': 45}
# NPC index: (x, y, script byte, facing, type, palette, speed, upper layer)
TOWN_NPCS = [
    (7, 7, 0, 0, 0, 0, 0, 0),       # 0 elder: two pages, gold once (flag 1)
    (11, 8, 1, 0, 1, 0, 1, 0),      # 1 wanderer: walks about (speed 1: pauses up to 4 s)
    (2, 5, 2, 0, 2, 0, 0, 0),       # 2 boatman: canoe (flag 43, key item 95)
    (13, 5, 3, 1, 3, 0, 0, 0),      # 3 shipwright: ship (flag 16, ship moved to the east dock)
    (13, 8, 4, 1, 4, 0, 0, 0),      # 4 pilot: airship (flag 26, airship moved south of the start)
    (4, 4, 5, 0, 5, 0, 0, 0),       # 5 shopkeeper: op 8 (item shop 0), for the shops issue
    (11, 4, 6, 0, 6, 0, 0, 0),      # 6 innkeeper: op 9 (inn, price row 0), for the shops issue
]
TOWN_NPCS += make_shops.town_npcs(len(TOWN_NPCS))   # 7-11: the other shops (tools/make_shops.py)


def town_scripts():
    elder = S()
    if_flag(elder, 1, 'again')
    rtext(elder, 0)                                  # 766: two pages
    set_flag(elder, 1)
    elder.op(PUSH, 0, MONEY)
    push_literal(elder, 100).op(CALC, ADD).op(POP, MONEY)
    rtext(elder, 1).op(END)                          # 767: got 100 gold
    elder.label('again')
    rtext(elder, 2).op(END)                          # 768: seen before
    boatman = S()
    set_flag(boatman, 43)
    push_literal(boatman, 95).op(POP, KEY_ITEM, 0)
    rtext(boatman, 4)
    shipwright = S()
    set_flag(shipwright, 16)
    for i, v in enumerate((SHIP_AT[0], SHIP_AT[1], 1)):
        push_literal(shipwright, v).op(POP, SHIP, i)
    rtext(shipwright, 5)
    pilot = S()
    set_flag(pilot, 26)
    for i, v in enumerate((AIRSHIP_AT[0], AIRSHIP_AT[1], 0)):
        push_literal(pilot, v).op(POP, AIRSHIP, i)
    rtext(pilot, 6)
    return [
        S().op(MUSIC, 3).bytes(),                    # 0 arrival
        warp(0, 0, 0, 0),                            # 1 gate trigger: back to the world map
        elder.bytes(),                               # 2 NPC 0
        rtext(S(), 3).bytes(),                       # 3 NPC 1
        boatman.bytes(),                             # 4 NPC 2
        shipwright.bytes(),                          # 5 NPC 3
        pilot.bytes(),                               # 6 NPC 4
        S().op(SHOP, 2, 0).bytes(),                  # 7 NPC 5: shop kind 2 (items), shop 0
        S().op(SERVICE, 0, 0).bytes(),               # 8 NPC 6: service 0 (inn), price row 0
    ] + make_shops.town_scripts()                    # 9-13 NPCs 7-11: tools/make_shops.py


def town():
    triggers = [(7, 11, 0), (8, 11, 0)]
    return encode_map([1, 0, 0, 0, 0xFF], from_rows(TOWN_ROWS, TOWN_LEGEND), triggers, TOWN_NPCS,
                      town_scripts())


CAVE1_ROWS = [
    "WWWWWWWWWWWWWW",
    "W<...........W",
    "W.WWWWWW.WWW.W",
    "W.W....W.W.W.W",
    "W.W.^^.W...W.W",
    "W...^^.....W.W",
    "WWWWW.WWWWWW.W",
    "W....B.......W",
    "W............W",
    "W.C.......>..W",
    "W............W",
    "WWWWWWWWWWWWWW",
]
CAVE_LEGEND = {'W': 33, '.': 1, '<': 6, '>': 5, '^': 15, 'B': 13, 'C': 45}
CAVE2_ROWS = [
    "WWWWWWWW",
    "W<.....W",
    "W......W",
    "W..C...W",
    "W......W",
    "WWWWWWWW",
]


def cave1():
    # arrival runs before the view opens (the screen is still black): no text here
    first = S()
    if_flag(first, 2, 'seen')
    set_flag(first, 2)                               # first visit only
    first.label('seen').op(MUSIC, 4)
    scripts = [first.bytes(), warp(0, 0, 0, 0), warp(3, 1, 2, 0)]
    triggers = [(1, 1, 0), (10, 9, 1)]               # stairs up -> world, stairs down -> map 3
    return encode_map([2, 0, 1, 1, 67], from_rows(CAVE1_ROWS, CAVE_LEGEND), triggers, [], scripts)


def cave2():
    guardian = S()
    if_flag(guardian, 12, 'won')
    rtext(guardian, 11)
    guardian.op(BATTLE, 1, 10)                       # op 7: stage 1, formation 10; on after a win
    set_flag(guardian, 12)
    rtext(guardian, 12).op(END)
    guardian.label('won')
    rtext(guardian, 13)
    guardian.op(BATTLE, 5, 123)                      # the final fight: its win runs the ending
    scripts = [S().bytes(), warp(2, 10, 10, 0), guardian.bytes()]
    npcs = [(5, 3, 0, 0, 7, 0, 0, 0)]                # the guardian: type 7, standing
    return encode_map([2, 0, 1, 1, 0xFF], from_rows(CAVE2_ROWS, CAVE_LEGEND), [(1, 1, 0)], npcs,
                      scripts)


def common_scripts():
    # Entry 68, ShopScreen.loadScript(n). 0-3: the arrow keys (up, down, right, left) walk one
    # step (op 2, direction 0 down, 1 left, 2 up, 3 right). 4: after the menu's spell that
    # returns 2 (processEvents writes random bytes into offsets 2-4 first: here the colour
    # of op 26's flash), then back to the world map; 5: after the spell that returns 3, to the
    # world map (op 6 to map 0 clears the flag that asked for it). 6: after the class change
    # (flag 27); 7: the story step of flag 41; 8: an opened chest examined again; 9: tile 80
    # examined on tileset 1.
    return [
        S().op(STEP, 2).bytes(),
        S().op(STEP, 0).bytes(),
        S().op(STEP, 3).bytes(),
        S().op(STEP, 1).bytes(),
        S().op(25, 26, 0, 0, 0, WARP, 0, 0, 0, 0).bytes(),
        warp(0, 0, 0, 0),
        text(S(), 6).bytes(),
        text(S(), 7).bytes(),
        text(S(), 8).bytes(),
        text(S(), 9).bytes(),
    ]


def pack_m():
    e = [b''] * 69
    e[0] = world()
    e[1] = town()
    e[2] = cave1()
    e[3] = cave2()
    common = common_scripts()
    e[68] = struct.pack('>H', len(common)) + b''.join(struct.pack('>H', len(c)) + c for c in common)
    write_pack('m', M_PACK_OFFSETS, e)


# ---------------------------------------------------------------- "cp" field tables
# Chests (cp 28): map, x, y, u16 item (0-88 item, 89-105 key item, else money), u16 count or
# gold. The index is the save's switch number.
CHESTS = [(1, 2, 7, 1, 2), (2, 2, 9, 200, 150), (3, 3, 3, 3, 1)]


def field_tables():
    """cp 17, 24, 26, 27, 28, 29 for make_data.pack_cp."""
    # 17 world areas x1 y1 x2 y2 (later matches win; the last row also names tiles 61-65)
    areas = [(0, 0, 255, 255), (130, 135, 185, 185), (199, 150, 210, 170)]
    areas += [(255, 255, 0, 0)] * (26 - len(areas))
    t17 = table(26, (bytes(a) for a in areas))
    # 24 per map id 0-68: area name 1100 + col 0, col 1 floor (negative: text 1130 "B{8}")
    info = [(m % 30, 0) for m in range(69)]
    info[1], info[2], info[3] = (3, 0), (4, -1), (4, -2)
    t24 = table(69, (rec('bb', a, f) for a, f in info))
    # 26 overview waypoints (x, y): the town and the cave
    t26 = table(2, (bytes(p) for p in (TOWN_AT, CAVE_AT)))
    # 27 rectangles where world-map water battles use class 3 (x1 y1 x2 y2): the river
    t27 = table(1, [bytes([146, 140, 146, 159])])
    t28 = table(len(CHESTS), (rec('bbbHH', *c) for c in CHESTS))
    # 29 default tile per map id (cells left 0 and the border): sea, town wall, cave wall
    defaults = [33] * 69
    defaults[0] = SEA
    t29 = table(69, (bytes([d]) for d in defaults))
    return t17, t24, t26, t27, t28, t29


# ---------------------------------------------------------------- tilesets ("ts")
# Tileset n = entries 2n/2n+1 (ShopScreen.buildCache): frame 0 is drawn into the 256 x 112
# (layer 0) and 256 x 96 (layer 1) tile images, tile t at (16 (t % 16), 16 (t / 16)). Layout
# flags 0xC000 (s16 part offsets): 112 modules of 16 x 16, frame 0 = all of them. Image:
# indexed, 256 colours, index t fills tile t and 128 + t outlines it; one palette per layer.

def tile_colour(ts, t):
    if ts == 0:
        for first, last, rgb in ((0, 4, 0x60C060), (5, 9, 0xA08040), (10, 14, 0x90E070),
                                 (15, 23, 0x207030), (24, 28, 0x90A0A0), (29, 33, 0xE0C070),
                                 (38, 38, 0xD8C8A0), (40, 40, 0xE04040), (42, 42, 0x502060),
                                 (34, 54, 0xF0F0F0), (55, 60, 0x50B0F0), (61, 65, 0x2040C0),
                                 (66, 74, 0x805030)):
            if first <= t <= last:
                return rgb
    else:
        named = {1: 0xC8A878, 2: 0xB09060, 5: 0x202020, 6: 0xF0F0F0, 13: 0xC07020, 14: 0xE09040,
                 15: 0xD02020, 33: 0x808080, 34: 0x8B5A2B, 40: 0x205020, 45: 0xE0C000,
                 46: 0x706000, 80: 0x4080A0}
        if t in named:
            return named[t]
    return 0x101010 + (t * 0x2F1B07) % 0xC0C0C0


def tileset(ts, palettes, tiles=112):
    cols = 16
    rows = (tiles + cols - 1) // cols
    out = bytearray(struct.pack('<H', 0xC000))
    out += bytes([tiles]) + bytes(16 * (t % cols) for t in range(tiles)) \
        + bytes(16 * (t // cols) for t in range(tiles))
    out += bytes([16] * tiles) + bytes([16] * tiles)
    out += bytes([1]) + bytes([0]) + bytes([0]) + bytes([tiles])       # 1 frame, anchor 0, parts
    out += b''.join(struct.pack('<H', t) for t in range(tiles))
    out += b''.join(struct.pack('<h', 16 * (t % cols)) for t in range(tiles))
    out += b''.join(struct.pack('<h', 16 * (t // cols)) for t in range(tiles))
    out += bytes([1, 1, 0, 1, 0])                    # 1 animation: frame 0, 1 tick; pad
    width, height = 16 * cols, 16 * rows
    pixels = bytearray(width * height)
    for t in range(tiles):
        x0, y0 = 16 * (t % cols), 16 * (t // cols)
        for y in range(16):
            for x in range(16):
                edge = x == 0 or y == 0 or x == 15 or y == 15
                pixels[(y0 + y) * width + x0 + x] = t + (128 if edge else 0)
    img = bytearray([0x20 | len(palettes), 0])
    for shade in palettes:
        for i in range(256):
            rgb = tile_colour(ts, i % 128)
            if shade:                                  # layer 1: a bluish tint
                rgb = ((rgb >> 1) & 0x7F7F7F) + 0x202060
            if i >= 128:
                rgb = (rgb >> 1) & 0x7F7F7F
            img += struct.pack('<I', 0xFF000000 | rgb)
    img += struct.pack('<HH', width, height) + pixels
    return [bytes(out), bytes(img)]


def pack_ts():
    e = tileset(0, [0]) + tileset(1, [0]) + tileset(2, [0, 1])
    for ts in range(3, 10):                          # used by no map yet: one tile each
        e += tileset(ts, [0], tiles=1)
    write_pack('ts', TS_PACK_OFFSETS, e)


# ---------------------------------------------------------------- NPC sprites ("np")
# Type k = entries 2k/2k+1, loaded into slot 30 + k (ShopScreen.loadLevel); drawn with
# animation = facing (0 down, 1 left, 2 up, 3 right; type 14 also 4), 16 x 16 at y - 6. Frame f
# (0-3) is a flat box with a dark mark on the side it faces; animation a shows frame a % 4.

NPC_COLOURS = [0xE0E0E0, 0x40C0F0, 0x30A040, 0x8040B0, 0xF0A020, 0xE06060, 0x60E0A0]


def npc_sprite(rgb):
    out = bytearray(struct.pack('<H', 0))
    out += bytes([4]) + bytes([0, 16, 32, 48]) + bytes(4) + bytes([16] * 4) + bytes([16] * 4)
    out += bytes([4]) + bytes(4) + bytes(4) + bytes([1] * 4)
    out += b''.join(struct.pack('<H', f) for f in range(4)) + bytes(4) + bytes(4)
    out += bytes([8]) + bytes([2] * 8) + b''.join(bytes([a % 4, a % 4]) for a in range(8))
    out += bytes([4] * 16) + b'\0'
    marks = [(6, 12), (0, 6), (6, 0), (12, 6)]        # 4 x 4 mark per facing
    pixels = bytearray(64 * 16)
    for f, (mx, my) in enumerate(marks):
        for y in range(16):
            for x in range(16):
                edge = x == 0 or y == 0 or x == 15 or y == 15
                mark = mx <= x < mx + 4 and my <= y < my + 4
                pixels[y * 64 + 16 * f + x] = 2 if mark else (1 if edge else 0)
    img = bytes([0x20 | 1, 3]) + struct.pack('<III', 0xFF000000 | rgb, 0xFF000000 | ((rgb >> 1) & 0x7F7F7F),
                                             0xFF202020) + struct.pack('<HH', 64, 16) + bytes(pixels)
    return [bytes(out), img]


def pack_np():
    e = []
    for k in range(29):
        e += npc_sprite(NPC_COLOURS[k % len(NPC_COLOURS)])
    write_pack('np', NP_PACK_OFFSETS, e)


# ---------------------------------------------------------------- text banks
# Bank 4 (opened on entering the field): the common scripts' messages (op 10, ids as they are).
# Bank 5 (maps 0-9, ShopScreen.setLevel opens bank 5 + map id / 10): the maps' messages (op 34,
# id 766 + n). "%c" starts a new page of the dialog box, "%n" a new line.
BANK4 = {
    6: 'Class change done (common script 6).',
    7: 'Story step (common script 7).',
    8: 'The chest is empty (common script 8).',
    9: 'A well (tile 80, common script 9).',
}
BANK5 = {
    0: 'Elder: Welcome to the town. This is page one of two.%cElder: Page two. Take this gold.',
    1: 'You got 100 gold (flag 1 set).',
    2: 'Elder: Seen you before (flag 1). The cave is east.',
    3: 'Wanderer: I walk around all day.',
    4: 'Boatman: Take my canoe (flag 43). You can paddle the river now.',
    5: 'Shipwright: Your ship waits at the east dock (flag 16).',
    6: 'Pilot: The airship landed south of the start (flag 26).',
    11: 'Guardian: Fight me! (op 7, formation 10)',
    12: 'Guardian: You win (flag 12).',
    13: 'Guardian: Now the final foe (op 7, formation 123).',
}


def write_bank(bank, entries, base=0):
    path = os.path.join(OUT, 'text', '0', '%d.txt' % bank)
    with open(path, 'w') as f:
        for n in sorted(entries):
            f.write('%d %s\n' % (base + n, entries[n]))


if __name__ == '__main__':
    write_bank(4, BANK4)
    write_bank(5, BANK5, 766)
    pack_m()
    pack_ts()
    pack_np()
    pack_cp()

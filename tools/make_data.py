#!/usr/bin/env python3
# Writes PLACEHOLDER data: flat-colour sprites, small made-up tables and preset saves, in the
# pack formats the code reads (ResourceReader, SpriteSheet2.load, SpriteSheet.readHeaderStream,
# MainScreen.loadTables, the BattleScene constructor, ShopScreen.loadLevelData,
# GameScreen.loadGameState). None of it is the real game content.
# Usage: python3 tools/make_data.py   (writes into src/main/resources/, same bytes every run)
# Packs written now: "c", "ch", "mg", "cp", "ss". Later packs ("m", "ts", "np", "bg", "ms",
# "w") go through the same helpers: write_pack(prefix, offsets, entries), sprite(...), table(...).
import os
import struct

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')

# Offset tables copied from GameScreen.java (entry i lives in block b where
# offsets[b] <= i < offsets[b+1]; the last value is the entry count).
C_PACK_OFFSETS = [0, 5, 9, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 25, 27, 28]      # "c"
CH_PACK_OFFSETS = [0, 3, 5, 7, 9, 11, 13, 14, 17, 18, 21, 22, 25, 26, 29, 31, 33, 35, 37, 38,
                    41, 42, 45, 46, 48]                                                      # "ch"
MG_PACK_OFFSETS = [0, 1, 2, 3, 4, 9, 17, 18, 20, 21, 24, 25, 26, 27, 28, 29, 30, 31, 33, 34,
                     35, 36, 37, 38, 39, 40, 43, 44, 45, 46, 47, 48, 49, 51, 52, 53, 54, 55, 56,
                     57, 58, 59, 60, 61, 62, 66, 67, 68, 71, 72, 75, 76, 77, 78, 79, 80]     # "mg"
CP_PACK_OFFSETS = [0, 4, 12, 15, 28, 30]                                                         # "cp"
SS_PACK_OFFSETS = [0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49]                               # "ss"


def write_pack(prefix, offsets, entries):
    """Writes block files prefix0, prefix1, ...: little-endian int32 length per entry, then the
    entries (ResourceReader.seekResource/readChunk)."""
    assert len(entries) == offsets[-1], (prefix, len(entries), offsets[-1])
    os.makedirs(OUT, exist_ok=True)
    for block in range(len(offsets) - 1):
        part = entries[offsets[block]:offsets[block + 1]]
        data = b''.join(struct.pack('<i', len(e)) for e in part) + b''.join(part)
        with open(os.path.join(OUT, prefix + str(block)), 'wb') as f:
            f.write(data)


# ---------------------------------------------------------------- sprites

COLOURS = [0x3060C0, 0xC03030, 0x30A040, 0xC0A020, 0x8040B0, 0x20A0A0, 0xD07020, 0x808080]


def colour(n):
    return COLOURS[n % len(COLOURS)]


def image(modules, rgb):
    """SpriteSheet image, indexed type 0x20 with one palette of two colours (0 = fill,
    1 = outline). modules: list of (x, w, h) boxes side by side in one row."""
    width = max(x + w for x, w, h in modules)
    height = max(h for x, w, h in modules)
    pixels = bytearray(width * height)  # index 0 everywhere
    for x0, w, h in modules:
        for y in range(h):
            for x in range(w):
                if x == 0 or y == 0 or x == w - 1 or y == h - 1:
                    pixels[y * width + x0 + x] = 1
    fill = 0xFF000000 | rgb
    outline = 0xFF000000 | ((rgb >> 1) & 0x7F7F7F)
    return (bytes([0x20 | 1, 2]) + struct.pack('<II', fill, outline)
            + struct.pack('<HH', width, height) + bytes(pixels))


def sprite(w, h, rgb, frames, anims, special=None, steps=2, duration=1):
    """Returns the two entries of one sprite (GameScreen.loadSprite): the SpriteSheet2 layout
    (flags 0: u8 sizes, anchors and offsets, frame sizes taken from the part bounds) and the
    SpriteSheet image. Every frame is one part showing one module at (0, 0). Frame f is w x h with
    anchor (0, 0) unless special[f] = (w, h, anchorX, anchorY). Animation a shows frames 2a and
    2a+1 (mod frames), `steps` entries of `duration` ticks each."""
    special = special or {}
    shapes = [special.get(f, (w, h, 0, 0)) for f in range(frames)]
    sizes = []
    for fw, fh, ax, ay in shapes:
        if (fw, fh) not in sizes:
            sizes.append((fw, fh))
    mods, x = [], 0
    for fw, fh in sizes:
        mods.append((x, fw, fh))
        x += fw
    assert x <= 255 and all(0 < fw < 128 and 0 < fh < 128 for fw, fh in sizes)
    assert frames < 256 and anims < 256
    m = len(mods)
    out = bytearray(struct.pack('<H', 0))
    out += bytes([m]) + bytes(mx for mx, mw, mh in mods) + bytes(m)          # module x, y
    out += bytes(mw for mx, mw, mh in mods) + bytes(mh for mx, mw, mh in mods)  # module w, h
    out += bytes([frames])
    out += struct.pack('%db' % frames, *[s[2] for s in shapes])             # anchor x
    out += struct.pack('%db' % frames, *[s[3] for s in shapes])             # anchor y
    out += bytes([1] * frames)                                               # parts per frame
    for s in shapes:
        out += struct.pack('<H', sizes.index((s[0], s[1])))                  # part module id
    out += bytes(frames) + bytes(frames)                                     # part x, y
    out += bytes([anims]) + bytes([steps] * anims)                           # animations
    for a in range(anims):
        out += bytes((2 * a + k) % frames for k in range(steps))            # frame ids
    out += bytes([duration] * (steps * anims))                               # durations
    out += b'\0'                                                             # pad byte
    return [bytes(out), image(mods, rgb)]


# ---------------------------------------------------------------- "c": UI and field sprites
# Pairs 2n/2n+1 loaded with GameScreen.loadSprite(slot, 2n, 2n+1).

def icons(n):
    # 32 icons of 8x8, frame 0 14x12. Nothing loads pairs 4/5, 6/7, 18/19; they are here for
    # GameScreen.arrowSprite (frames 0-27: item icons, arrows 15/16 and 26/27) and
    # GameScreen.highlightSprite (frame 0, the cursor), which no code assigns yet.
    return sprite(8, 8, colour(n), 32, 8, {0: (14, 12, 0, 0)})


def pack_c():
    e = []
    e += icons(0)                                   # 0/1 headerSprite (slot 27): icons, 18/19 poison
    e += sprite(12, 12, colour(1), 4, 4)            # 2/3 frameSprite (slot 28): orb, frame 0
    e += icons(2)                                   # 4/5 not loaded by any code
    e += icons(3)                                   # 6/7 not loaded by any code
    e += sprite(64, 32, colour(4), 4, 4)            # 8/9 bannerSprite (slot 26, ShopScreen)
    e += sprite(120, 100, colour(5), 2, 2)          # 10/11 ballSprite (slot 68): frame 0 sets the panel size
    e += sprite(120, 90, colour(0), 2, 2,           # 12/13 titleBanner (slot 71): frame 0 logo
                {0: (120, 90, 60, 0), 1: (60, 12, 0, 12)})  # centred top; frame 1 sits on the footer
    e += sprite(16, 16, colour(6), 16, 8)           # 14/15 activeOverlay (slot 70): frames 0-5, 6+
    e += sprite(18, 20, colour(7), 12, 12)          # 16/17 classSprite (slot 29): class icon, frame = class 0-11
    e += icons(1)                                   # 18/19 statusIconSprite (slot 60, battle): 0-9 party, 10-19 enemy statuses
    e += sprite(16, 16, colour(3), 16, 16)          # 20/21 castGlowSprite (slot 59, battle): cast glow, animations 0/1
    e += sprite(16, 16, colour(2), 8, 8)            # 22/23 introPanel (slot 65): vehicle, anim facing(+4)
    e += sprite(16, 16, colour(4), 8, 8)            # 24/25 itemImages (slot 66): vehicle
    e += sprite(16, 16, colour(5), 8, 8)            # 26/27 effectSprite (slot 67): airship, anim facing
    write_pack('c', C_PACK_OFFSETS, e)


# ---------------------------------------------------------------- "ch": party sprites
# Class k (0-5, promoted 6-11) owns entries 4k..4k+3: battle pair 4k/4k+1 (cache slots 0-3,
# animations up to 42 are drawn, palette entry 1 is re-tinted by status), field pair
# 4k+2/4k+3 (slots 4-7, animation = facing, time 0/1; the loading screen draws animation 3).

def pack_ch():
    e = []
    for k in range(12):
        e += sprite(16, 24, colour(k), 8, 48, duration=4)
        e += sprite(16, 16, colour(k), 8, 8)
    write_pack('ch', CH_PACK_OFFSETS, e)


# ---------------------------------------------------------------- "mg": effect sprites
# loadSpecialSprite(n) reads 2n/2n+1 into slot 23 (mapSprite): spell effects (spellRecords col 5
# = sheet, col 6 = animation), field effects (sheets 14 and 26). Frames up to 6 and animations
# up to 8 are drawn with fixed numbers; animation length 12 (not 9: BattleScene divides by
# length - 9).

def pack_mg():
    e = []
    for n in range(40):
        e += sprite(32, 32, colour(n), 8, 16, duration=6)
    write_pack('mg', MG_PACK_OFFSETS, e)


# ---------------------------------------------------------------- "cp": data tables
# Each counted table: big-endian u16 record count, then fixed-size big-endian records.

def table(count, records):
    records = list(records)
    assert len(records) == count
    return struct.pack('>H', count) + b''.join(records)


def rec(fmt, *values):
    return struct.pack('>' + fmt, *values)


ALL_CLASSES = 0x3F3F        # class mask: bit k for class k (0-5), bit 8+k for promoted 6+k
FIGHTER_CLASSES = 0x0707    # classes 0, 1, 2 and promoted 6, 7, 8 (placeholder choice)
CASTER_CLASSES = 0x3838     # classes 3, 4, 5 and promoted 9, 10, 11 (placeholder choice)
WHITE_CLASSES = 0x0618      # classes 3, 4 and promoted 9, 10 (placeholder choice)
BLACK_CLASSES = 0x0A28      # classes 3, 5 and promoted 9, 11 (placeholder choice)
ITEMS, WEAPONS, ARMOUR = 106, 41, 41
# item ids: 0 none, 1-6 consumables (1-3 act as effects 91-93), 7-47 weapons (7 = bare hand,
# stored as id-7), 48-88 armour (48 = none, stored as id-48: 49-64 shields, 65-73 body,
# 74-80 helmets, 81-88 gloves/rings), 89-105 key items.


def item_icon(i):
    # arrowSprite frame drawn next to the item name, 255 = none
    for first, last, icon in ((8, 47, 0), (49, 64, 1), (65, 73, 2), (74, 80, 3), (81, 88, 4)):
        if first <= i <= last:
            return icon
    return 255


def item_price(i):
    # cp 0 price: consumables 1-6 25 i + 5 (item 2 costs 55 and sells for 27), weapons 8-47 from
    # 40 and armour 49-88 from 30 rising by 10 (a new game's 400 gold buys the first ones), the
    # rest 20 i + 10; never 0 (the shops divide money by it)
    if 1 <= i <= 6:
        return 25 * i + 5
    if 8 <= i <= 47:
        return 40 + 10 * (i - 8)
    if 49 <= i <= 88:
        return 30 + 10 * (i - 49)
    return 20 * i + 10


def equip_mask(row):
    # cp 2/3 row (id - 48 / id - 7): 0 (none) and rows 1, 4, 7, ... all classes, rows 2, 5, 8, ...
    # fighters, rows 3, 6, 9, ... casters (CardBattleScreen.findEquippable, shops' markers)
    return (ALL_CLASSES, ALL_CLASSES, FIGHTER_CLASSES, CASTER_CLASSES)[0 if row == 0 else 1 + (row - 1) % 3]


def spell(price, usable, target, effect, power, hit, sheet, anim, flags, element, classes):
    # file order: col 10, 0, 1, 4, 2, 8, 5, 6, 7, 3, 9 (MainScreen.loadTables)
    return rec('H9BH', price, usable, target, effect, power, hit, sheet, anim, flags, element, classes)


def spells():
    out = [spell(1, 0, 16, 0, 0, 0, 2, 0, 0, 0, 0)]                       # 0: nothing
    for i in range(1, 96):
        level = (i - 1) % 32 // 4 + 1
        if i in (22, 51):   # field spells: the menu returns 3 / 2 and the field runs script 5 / 4
            out.append(spell(100 * level, 1, 8, 0, 0, 40, 2, 0, 0, 0, WHITE_CLASSES if i == 22 else BLACK_CLASSES))
        elif i in (18, 29):  # revive (cure status bit 1; the menu sets HP 1 / full for 18 / 29)
            out.append(spell(100 * level, 0, 16, 8, 1, 40, 2, 0, 0, 0, WHITE_CLASSES))
        elif i <= 32 and i % 4 == 2:    # white: heal the whole party (target 8)
            out.append(spell(100 * level, 0, 8, 7, 10 * level, 40, 2, 0, 0, 0, WHITE_CLASSES))
        elif i <= 32:   # white: heal one ally (effect 7, target 16)
            out.append(spell(100 * level, 0, 16, 7, 10 * level, 40, 2, 0, 0, 0, WHITE_CLASSES))
        elif i <= 64:   # black: damage one enemy (effect 1, target 2), battle only
            out.append(spell(100 * level, 2, 2, 1, 10 * level, 40, 2, 1, 0, 0, BLACK_CLASSES))
        elif i == 91:   # item 1: heal one ally by 30..59
            out.append(spell(1, 0, 16, 7, 30, 40, 2, 0, 0, 0, 0))
        elif i == 92:   # item 2: cure poison (status bit 4)
            out.append(spell(1, 0, 16, 8, 4, 40, 2, 0, 0, 0, 0))
        elif i == 93:   # item 3: cure stone (status bit 2)
            out.append(spell(1, 0, 16, 8, 2, 40, 2, 0, 0, 0, 0))
        else:           # 65-90, 94, 95: enemy skills, damage one party member
            out.append(spell(1, 2, 2, 1, 10, 40, 2, 2, 0, 0, 0))
    return out


def growth():
    # cp 4, no count: [class 0-5][level 1-49][14]: bytes 0-5 raise HP (0) and the five stats
    # (1-5) when non-zero (else 1 in 8 chance), bytes 13-j add to max charges of spell level j.
    out = bytearray()
    for k in range(6):
        for level in range(1, 50):
            row = [1] + [(level + s) % 2 for s in range(5)] + [0] * 8
            if k in (3, 4, 5) and level % 3 == 0:   # casters: one more charge every 3 levels
                row[13 - (level // 3 - 1) % 8] = 1
            out += bytes(row)
    assert len(out) == 6 * 49 * 14
    return bytes(out)


MONSTERS = [  # cp 15 (BattleScene slotData -> enemyStats[3], [5..22]); name = text 1132 + id
    # name, AI row (cp 16), size class (0 small, 1 medium, 2 large), "ms" sheet, palette,
    # exp, gold, max HP, level (255 never flees; flees when level - 2 x leader level + 0..49
    # < 80 in a formation whose byte 1 is 0), first skill (unused), evasion, defence, hits,
    # accuracy, attack, critical rate, attack element, status on hit (1 fallen, 2 stone,
    # 4 poison, 8 blind, 0x10/0x20 lose turns, 0x40 silence), family (8 = effect-2 skills hit,
    # 128 = regains 1/20 HP a round), magic defence, weakness, resistance, hit overlay (w 12)
    ('Blob', 0, 0, 0, 0, 30, 10, 14, 100, 0, 3, 0, 1, 10, 5, 1, 0, 0, 0, 10, 0, 0, 0),
    ('Bat', 0, 0, 1, 1, 32, 8, 10, 100, 0, 20, 1, 1, 15, 4, 1, 0, 0, 0, 10, 0, 0, 1),
    ('Wolf', 0, 0, 2, 0, 40, 12, 22, 100, 0, 8, 2, 1, 15, 7, 2, 0, 0, 0, 12, 0, 0, 2),
    ('Imp caster', 1, 0, 3, 0, 45, 20, 18, 100, 0, 6, 1, 1, 10, 5, 1, 0, 0, 0, 30, 0, 0, 3),
    ('Stinger', 0, 0, 4, 0, 40, 15, 16, 100, 0, 10, 1, 1, 15, 5, 1, 1, 4, 0, 10, 0, 0, 4),
    ('Sea snake', 0, 0, 5, 0, 36, 10, 20, 100, 0, 5, 2, 1, 12, 6, 1, 0, 0, 0, 10, 0, 0, 5),
    ('Golem', 0, 1, 6, 0, 80, 40, 40, 100, 0, 2, 4, 1, 12, 8, 1, 0, 0, 0, 20, 0, 0, 6),
    ('Ghost', 2, 0, 7, 1, 50, 20, 20, 100, 0, 15, 1, 1, 15, 6, 1, 0, 0x10, 8, 20, 0, 0, 7),
    ('Coward', 0, 0, 8, 0, 20, 30, 12, 20, 0, 10, 0, 1, 10, 4, 1, 0, 0, 0, 10, 0, 0, 0),
    ('Troll', 0, 1, 9, 0, 90, 50, 45, 100, 0, 4, 2, 1, 14, 7, 2, 0, 0, 128, 15, 0, 0, 8),
    ('Guardian', 3, 2, 10, 0, 200, 200, 60, 255, 0, 5, 2, 1, 20, 8, 2, 0, 0, 0, 30, 0, 0, 9),
    ('Final foe', 3, 2, 11, 1, 500, 500, 60, 255, 0, 8, 0, 1, 25, 7, 3, 0, 0, 0, 40, 0, 0, 9),
]


def monster(i):
    # cp 15, 25 bytes: 4 u8, u16 exp, gold, max HP, 15 u8 (the MONSTERS columns in order)
    return rec('4B3H15B', *MONSTERS[i][1:])


AI_ROWS = [  # cp 16 (equipData), 16 u8: spell chance /129, skill chance /129, list 1 (8 skill
    # ids, rotated; 255 none; the first must be a skill), spare, list 2 (4 ids), spare. A row is
    # used only while it is < count - 1, so the last row is a dummy.
    [0, 0] + [255] * 8 + [0] + [255] * 4 + [0],                 # 0: attacks only
    [64, 0, 65, 66, 67] + [255] * 5 + [0] + [255] * 4 + [0],    # 1: casts 65-67 half the time
    [0, 50] + [255] * 8 + [0] + [68, 69, 255, 255] + [0],       # 2: uses skills 68, 69
    [32, 0, 65] + [255] * 7 + [0] + [255] * 4 + [0],            # 3: casts 65 a quarter of the time
    [0, 0] + [255] * 8 + [0] + [255] * 4 + [0],                 # dummy (count - 1)
]

FORMATIONS = {  # cp 12 (formationBytes), id: layout (0 nine small, 1 two medium + six small, 2 four,
    # 3/4 one large; 3 also plays the fallen-leader scene), byte 1 (1 = no escape, never
    # decided automatically; 0 = preemptive/ambush roll and fleeing enemies), strength (the
    # roll's bar), up to 4 x (monster, min, max). Ids without an entry repeat id % 10.
    0: (0, 0, 0, [(0, 2, 3)]),
    1: (0, 0, 0, [(1, 1, 3), (0, 1, 1)]),
    2: (0, 0, 0, [(2, 1, 2)]),
    3: (0, 0, 0, [(3, 1, 1), (4, 1, 2)]),
    4: (0, 0, 0, [(5, 1, 3)]),
    5: (0, 0, 0, [(4, 2, 2)]),
    6: (1, 0, 0, [(6, 1, 1), (1, 0, 2)]),
    7: (0, 0, 0, [(7, 2, 2), (8, 1, 1)]),
    8: (1, 0, 0, [(9, 1, 1), (2, 1, 2)]),
    9: (0, 0, 0, [(8, 2, 3)]),
    10: (4, 1, 0, [(10, 1, 1)]),                # scripted: the guardian
    123: (3, 1, 0, [(11, 1, 1)]),               # scripted: the final fight, then the ending
}


def formation(f):
    layout, fixed, strength, groups = FORMATIONS.get(f, FORMATIONS[f % 10])
    groups = groups + [(255, 0, 0)] * (4 - len(groups))
    return bytes([layout, fixed, strength] + [v for g in groups for v in g])


ENCOUNTERS = [  # cp 13 (encounterBytes), 8 formation ids per table, one picked at random.
    [0, 0, 1, 1, 2, 0, 1, 9],       # 0-63 world map: table (x-1)/32 + y/32*8
    [4] * 8,                        # 64, 65: river tiles 55-60 (canoe)
    [4, 4, 4, 5, 5, 3, 4, 4],       # 66: tiles 61-65 (the sea, by ship)
    [6, 7, 8, 3, 6, 7, 8, 9],       # 67-71: dungeon maps (map header encounter byte)
]


LAYOUTS = [  # cp 21: enemy slots in place order, places in row order (spawn positions in
    # BattleScene.spawnPatternsLarge/Medium/Small)
    ([1, 0, 2, 4, 3, 5, 7, 6, 8], [0, 3, 6, 1, 4, 7, 2, 5, 8]),
    ([0, 1, 3, 2, 4, 6, 5, 7], [0, 2, 5, 1, 3, 6, 4, 7]),
    ([0, 1, 2, 3], [0, 2, 1, 3]),
    ([0], [0]),
    ([0], [0]),
]


def encounters(t):
    return bytes(ENCOUNTERS[0 if t < 64 else 1 if t < 66 else 2 if t == 66 else 3])


CLASSES = [  # cp 25: HP, vitality, strength, agility, intellect, luck, hit, evasion, magic def, charges
    (35, 20, 20, 5, 1, 10, 10, 53, 15, 0),
    (30, 5, 5, 10, 5, 15, 5, 58, 15, 0),
    (33, 10, 5, 5, 5, 5, 5, 53, 10, 0),
    (30, 10, 10, 10, 10, 5, 7, 57, 20, 2),
    (28, 5, 5, 5, 15, 5, 5, 53, 20, 2),
    (25, 5, 1, 10, 20, 10, 5, 58, 20, 2),
]
CLASSES += [tuple(v + 5 for v in c) for c in CLASSES]   # 6-11: promoted classes
EXPERIENCE = [15 * (l + 1) * (l + 2) for l in range(50)]  # experienceTable[level - 1] = exp for level + 1


def pack_cp():
    e = [None] * 30
    # 0 items (itemRecords): u16 price (shops; selling gives half; must be > 0), u8 unused,
    #   u8 icon (arrowSprite frame, 255 none)
    e[0] = table(ITEMS, (rec('HBB', item_price(i), 0, item_icon(i)) for i in range(ITEMS)))
    # 1 spells and item effects (spellRecords), 13 bytes: price (magic shop), usable (0 anywhere,
    #   1 not in battle, 2 not on the field), target (party cast: 1 all enemies, 2 one enemy,
    #   8 whole party, 16 one ally), effect (1 damage, 7 heal, 8 cure status bits), power, hit,
    #   "mg" sheet, animation in it, flags, element, u16 class mask (who may learn it)
    e[1] = table(96, spells())
    # 2 armour (armorRecords, row = id - 48): u16 class mask, defence, weight (evasion penalty),
    #   spell cast when used (0 none), element resistance bits
    e[2] = table(ARMOUR, (rec('HBBBB', equip_mask(i), 0 if i == 0 else 1 + i % 8, 0 if i == 0 else 1, 0, 0)
                          for i in range(ARMOUR)))
    # 3 weapons (weaponRecords, row = id - 7): "w" graphic (cache slot 10 + it, so 0-11), hit
    #   overlay, u16 class mask, attack, hit bonus, spell cast when used, element, family bonus
    e[3] = table(WEAPONS, (rec('BBHBBBBB', i % 12, 0, equip_mask(i), 0 if i == 0 else 4 + i, 5, 0, 0, 0)
                           for i in range(WEAPONS)))
    e[4] = growth()
    # 5 experience needed for the next level (experienceTable), u32, 50 levels, increasing
    e[5] = table(50, (rec('I', x) for x in EXPERIENCE))
    # 6-11 shop stock (shopStock kind k = cp [7, 8, 6, 10, 9, 11][k]), one record per shop
    #   number (from the map scripts), 5 u8 ids, non-zero ids first, 0 = empty
    def shop(first, last):
        ids = list(range(first, last + 1))
        return table(8, (bytes(ids[(5 * s + j) % len(ids)] for j in range(5)) for s in range(8)))
    e[7] = shop(8, 47)      # kind 0: weapons
    e[8] = shop(49, 88)     # kind 1: armour
    e[6] = shop(1, 5)       # kind 2: items
    e[10] = shop(1, 32)     # kind 3: spells (price from cp 1)
    e[9] = shop(33, 64)     # kind 4: spells
    e[11] = shop(1, 5)      # kind 5: items
    # 12 formations (formationBytes), 15 bytes, see FORMATIONS; 124 so that id 123 exists
    e[12] = table(124, (formation(f) for f in range(124)))
    # 13 encounter tables (encounterBytes), 8 formation ids each; world uses 0-66, maps their own
    e[13] = table(72, (encounters(t) for t in range(72)))
    # 14 service prices (servicePrices), 2 x u16 per row
    e[14] = table(8, (rec('HH', 30 + 10 * r, 80 + 20 * r) for r in range(8)))
    # 15 monsters, see MONSTERS
    e[15] = table(len(MONSTERS), (monster(i) for i in range(len(MONSTERS))))
    # 16 enemy AI (equipData), see AI_ROWS
    e[16] = table(len(AI_ROWS), (bytes(r) for r in AI_ROWS))
    # 17 world-map areas (areaBounds), x1 y1 x2 y2; later matches win: 0 covers all, the rest
    #   match nothing; the last one is also used on tiles 61-65
    e[17] = table(26, (bytes([0, 0, 255, 255] if a == 0 else [255, 255, 0, 0]) for a in range(26)))
    e[18] = table(0, [])    # read by no code
    e[19] = table(0, [])    # read by no code
    # 20 per class (0-11) level-up hit and magic defence gains, no count
    e[20] = bytes([2, 2] * 12)
    # 21 enemy layouts (groupMembers, eventBytes): 5 rows of (pair count, pairs of (enemy slot at
    #   this place, place in left/right order)); places run down each column (up/down keys),
    #   the second list runs along the rows (left/right keys)
    e[21] = b''.join(bytes([len(g)]) + b''.join(bytes(p) for p in zip(g, o)) for g, o in LAYOUTS)
    # 22 battle stages (stageData), 3 bytes: "bg" sheet (0-13), frame, palette
    e[22] = table(16, (bytes([s % 14, 0, 0]) for s in range(16)))
    # 23 status tint colours (bonusTable), 11 x u32 ARGB, one per status bit
    e[23] = table(11, (rec('I', 0xFF000000 | colour(b)) for b in range(11)))
    # 24 per map id (0-68): area name text 1100 + col 0, col 1 floor number (sign picks text)
    e[24] = table(69, (rec('bb', m % 30, 0) for m in range(69)))
    # 25 class starting records, 10 bytes, no count (GameScreen.readUnitRecord)
    e[25] = b''.join(bytes(c) for c in CLASSES)
    # 26 map waypoints (x, y), 27 terrain rectangles (4 u8), 28 chests (map, x, y, u16, u16):
    #   none yet; 29 default tile per map id (0-68)
    e[26] = table(0, [])
    e[27] = table(0, [])
    e[28] = table(0, [])
    e[29] = table(69, (bytes([0]) for m in range(69)))
    # the field's maps set 17, 24 and 26-29 (tools/make_field.py)
    from make_field import field_tables
    e[17], e[24], e[26], e[27], e[28], e[29] = field_tables()
    write_pack('cp', CP_PACK_OFFSETS, e)


# ---------------------------------------------------------------- "ss": preset saves
# One per MainScreen.savePointLabels entry (49), in the GameScreen.loadGameState layout
# (big-endian; a unit with a text id is 72 bytes, a whole preset 898 bytes).

NAME_TEXT = {0: 0, 1: 10, 2: 20, 3: 50, 4: 30, 5: 40}   # name text = 155 + this (loadPartyName)


def unit(job, level):
    hp, vit, st, ag, it, lu, hit, eva, mdef, ch = CLASSES[job]
    hp += 8 * (level - 1)
    exp = EXPERIENCE[level - 2] if level >= 2 else 0
    out = rec('iHBBiHH', NAME_TEXT[job], job, 0, level, exp, hp, hp)
    first = {3: 1, 4: 1, 5: 33}.get(job)        # first spell id of the class's school
    for j in range(8):
        charges = min(9, max(0, (level + 3 - 2 * j) // 4)) if first else 0
        known = [first + 4 * j, first + 4 * j + 1, 0] if charges else [0, 0, 0]
        out += bytes([charges, charges] + known)
    grow = (level - 1) // 2
    out += bytes(min(99, v + grow) for v in (vit, st, ag, it, lu))
    out += rec('hhh', hit + grow, eva, mdef + grow)
    out += bytes(5)                             # weapon, armour, helmet, shield, accessory: none
    assert len(out) == 72
    return out


def preset(i):
    level = 1 + i
    out = b''.join(unit(job, level) for job in (0, 1, 4, 5))
    inventory = [(1, 5), (2, 3), (3, 1)] + [(0, 0)] * 83
    out += b''.join(bytes(p) for p in inventory)
    out += bytes(32)                                    # key items
    out += rec('b', 0)                                  # tile under the player
    out += rec('iii', 400 + 100 * i, 1800 * (i + 1), 100 * i)   # money, play time (s), steps
    out += rec('b', 0)                                  # map id: 0 world map
    out += bytes([154, 160, 0, 154, 160])               # position x y facing, previous x y
    out += bytes([211, 148, 0, 222, 232, 0])            # ship x y facing, airship x y facing
    out += bytes([0])                                   # vehicle: walking
    out += bytes(50) + bytes(255)                       # event flags, opened chests
    out += bytes([0, 0])                                # layer, unknown short
    out += bytes(72)                                    # map-return stack, 36 shorts
    out += rec('b', -1)                                 # stack index: empty
    assert len(out) == 898
    return out


def pack_ss():
    write_pack('ss', SS_PACK_OFFSETS, [preset(i) for i in range(49)])


if __name__ == '__main__':
    pack_c()
    pack_ch()
    pack_mg()
    pack_cp()
    pack_ss()

#!/usr/bin/env python3
# Writes the PLACEHOLDER battle packs: "bg" (backdrops), "ms" (monsters), "w" (weapons and hit
# effects) and text bank 14 (monster names), in the formats BattleScene's loader reads
# (BattleScene.updateState steps 1, 2 and 4, loadBattleSlots). Flat colours, no real content.
# The battle tables ("cp" 4, 12, 13, 15, 16, 20-23) are written by make_data.py (MONSTERS,
# FORMATIONS there); this file reads MONSTERS for the sheet sizes and the names.
# Usage: python3 tools/make_battle.py   (writes into src/main/resources/, same bytes every run)
import os
import struct

from make_data import OUT, C_PACK_OFFSETS, MONSTERS, colour, rec, sprite, write_pack

# Offset tables copied from GameScreen.java: the loader opens "bg" with cPackOffsets (the same
# blocks as "c"), "ms" with msPackOffsets and "w" with wPackOffsets.
MS_PACK_OFFSETS = [0, 7, 11, 15, 21, 25, 29, 31, 35, 39, 43, 47, 51, 55, 59, 63, 67, 71, 75, 79,
                    83, 87, 91, 93, 95, 99, 103, 105, 107, 108, 109, 110, 111, 112, 113, 114, 115,
                    116]                                                                     # "ms"
W_PACK_OFFSETS = [0, 3, 7, 9, 11, 13, 15, 19, 21, 24, 25, 26]                                  # "w"


def palettes(img, colours):
    """Replaces the one two-colour palette of a make_data image (type 0x20) by len(colours)
    palettes of (fill, outline)."""
    assert img[0] == 0x21 and img[1] == 2
    out = bytes([0x20 | len(colours), 2])
    for rgb in colours:
        out += struct.pack('<II', 0xFF000000 | rgb, 0xFF000000 | ((rgb >> 1) & 0x7F7F7F))
    return out + img[10:]


def compress(img):
    """Rewrites an indexed image (type 0x20, palette size 2) as run-length type 0x30: u16 run
    count, then bytes (run length - 1) << 1 | index (SpriteSheet.readFrameStream). The packs stay
    a few KB per block file: ResourceReader.seekResource calls InputStream.skip once, which a
    buffered stream may cut short past its buffer (8 KB), so big raw images would be misread."""
    count, size = img[0] & 0xF, img[1]
    assert img[0] & 0x70 == 0x20 and size == 2
    head = 2 + 4 * size * count
    w, h = struct.unpack('<HH', img[head:head + 4])
    pixels = img[head + 4:]
    assert len(pixels) == w * h
    runs, i = bytearray(), 0
    while i < len(pixels):
        n = 1
        while n < 128 and i + n < len(pixels) and pixels[i + n] == pixels[i]:
            n += 1
        runs.append((n - 1) << 1 | pixels[i])
        i += n
    return bytes([0x30 | count]) + img[1:head + 4] + struct.pack('<H', len(runs)) + bytes(runs)


def shade(rgb, f):
    return sum(min(255, int(((rgb >> s) & 0xFF) * f)) << s for s in (0, 8, 16))


# ---------------------------------------------------------------- "bg": stage backdrops
# BattleScene.updateState step 1: loadSprite(60, 2s, 2s+1) with s = stageData[stage][0] (cp 22),
# palette stageData[stage][2], frame stageData[stage][1] drawn once into Display2.backGraphics at
# (screenWidth / 2, 0) by its anchor; the states re-tint the palette for flashes.
# One frame 240 x 226 (the battle area of a 240 x 320 screen is 227 high) made of four parts:
# two sky modules (120 x 113, fill colour) on top, two ground modules below. Palettes 0-2:
# normal, darker, lighter. Modules stay < 128 px because flags 0 reads sizes as signed bytes.

def backdrop(n):
    sky, ground = colour(n), colour(n + 3)
    w, h = 120, 113
    pixels = bytearray(2 * w * h)
    for y in range(h):
        for x in range(w):
            pixels[y * 2 * w + w + x] = 1                    # module 1 (ground) uses colour 1
    img = bytes([0x20 | 3, 2])
    for f in (1.0, 0.6, 1.4):
        img += struct.pack('<II', 0xFF000000 | shade(sky, f), 0xFF000000 | shade(ground, f))
    img += struct.pack('<HH', 2 * w, h) + bytes(pixels)
    layout = bytearray(struct.pack('<H', 0))
    layout += bytes([2, 0, w, 0, 0, w, w, h, h])             # 2 modules: x, y, w, h
    layout += bytes([1]) + struct.pack('bb', w, 0)           # 1 frame, anchor (120, 0): centred
    layout += bytes([4]) + struct.pack('<4H', 0, 0, 1, 1)    # 4 parts: sky, sky, ground, ground
    layout += bytes([0, w, 0, w]) + bytes([0, 0, h, h])      # part x, y
    layout += bytes([1, 1, 0, 1, 0])                         # 1 animation: frame 0, 1 tick; pad
    return [bytes(layout), compress(img)]


def pack_bg():
    e = []
    for n in range(14):
        e += backdrop(n)
    write_pack('bg', C_PACK_OFFSETS, e)


# ---------------------------------------------------------------- "ms": monster sheets
# loadBattleSlots: sheet = cp 15 column 2 (slotData[id][2]), loaded into slot 61 + formation
# entry; frame 0 is the monster (drawCellAt, drawWave, drawDistorted at its top-left). Palette
# = cp 15 column 3; palettes frameCount-2 and frameCount-1 are the hit flashes (enemyStats[32]
# 10 and 11), so each sheet has 4: normal, alternative, white, red. Size by class (cp 15 col 1,
# where the damage numbers sit at +16/+20, +24/+40, +56/+72): 32 x 40, 48 x 64, 96 x 112.
SIZES = [(32, 40), (48, 64), (96, 112)]


def monster_sheet(n):
    size = MONSTERS[n][2] if n < len(MONSTERS) else 0
    w, h = SIZES[size]
    layout, img = sprite(w, h, colour(n), 1, 1)
    return [layout, compress(palettes(img, [colour(n), colour(n + 4), 0xF0F0F0, 0xE02020]))]


def pack_ms():
    e = []
    for n in range(58):
        e += monster_sheet(n)
    write_pack('ms', MS_PACK_OFFSETS, e)


# ---------------------------------------------------------------- "w": weapons, hit effects
# Sheets 0-11: weapon graphic g = cp 3 column 0, loaded into slot 10 + g; BattleScene
# drawAttackEffect draws animation 0 or 1 (hit variant) at the attacking member's top-left, time
# = attackFrame - 1 for the 9 ticks of stepAttack. Frame 0 raised blade (4 x 16, drawn 4 px
# left of and 8 px above the member), frame 1 swung (16 x 4, in front at chest height).
# Sheet 12 (entries 24/25): hitOverlaySprite (slot 22), the hit overlays drawn by drawOverlayPair:
# animations 2t+v and 21+2t+v for overlay type t (cp 3 column 1 for weapons, cp 15 last column
# for monsters, 10 for the critical miss) and variant v, so 44 animations; 4 centred bursts
# (6, 10, 14, 18 px), 4 steps of 2 ticks.

def weapon(n):
    layout, img = sprite(4, 16, colour(n + 2), 2, 2, {0: (4, 16, 4, 8), 1: (16, 4, 16, -10)}, duration=4)
    return [layout, compress(img)]


def hit_effects():
    bursts = {f: (6 + 4 * f, 6 + 4 * f, 3 + 2 * f, 3 + 2 * f) for f in range(4)}
    layout, img = sprite(6, 6, 0xF0F0A0, 4, 44, bursts, steps=4, duration=2)
    return [layout, compress(img)]


def pack_w():
    e = []
    for n in range(12):
        e += weapon(n)
    e += hit_effects()
    write_pack('w', W_PACK_OFFSETS, e)


# ---------------------------------------------------------------- text bank 14: monster names
# loadBattleSlots reads text 1132 + monster id while bank 14 is open (the names of the enemy
# list, the flee message 15). Display2.texts holds 1200 ids, so monster ids stay below 68.

def bank14():
    lines = ['%d %s' % (1132 + n, MONSTERS[n][0] if n < len(MONSTERS) else 'Foe %d' % n)
             for n in range(68)]
    with open(os.path.join(OUT, 'text', '0', '14.txt'), 'w') as f:
        f.write('\n'.join(lines) + '\n')


if __name__ == '__main__':
    pack_bg()
    pack_ms()
    pack_w()
    bank14()

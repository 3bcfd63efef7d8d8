#!/usr/bin/env python3
# The town's shop and service NPCs besides the shopkeeper and the innkeeper (those two are in
# tools/make_field.py): PLACEHOLDER data for ShopScreen's script ops 8 (shop: kind, shop number)
# and 9 (service: option, price row). make_field.py appends these NPCs and scripts to the town
# (map 1) through town_npcs() and town_scripts(), so either generator writes the same pack "m".
# The stock and prices are "cp" tables 0, 1, 6-11 and 14 (tools/make_data.py pack_cp); the shop
# screens' texts are bank 3 (60-103). /work/scratch/shop-data.md describes them.
# Usage: python3 tools/make_shops.py   (rewrites pack "m" through make_field.pack_m)

SHOP, SERVICE = 8, 9

# (x, y, facing, NPC type, script): each talked to from the tile below, facing up. The types
# pick a colour of pack "np" (type k: colour k % 7); ShopScreen.loadLevel gives some types their
# own behaviour (type 9 always walks at speed 2), so these use types that stand still at speed 0.
SHOP_NPCS = [
    (5, 2, 0, 8, bytes([SHOP, 0, 0])),      # weapon shop: kind 0, shop 0 (cp 7 row 0)
    (7, 2, 0, 10, bytes([SHOP, 1, 0])),     # armour shop: kind 1, shop 0 (cp 8 row 0)
    (9, 2, 0, 11, bytes([SHOP, 3, 0])),     # white magic shop: kind 3, shop 0 (cp 10 row 0)
    (1, 2, 0, 12, bytes([SHOP, 4, 0])),     # black magic shop: kind 4, shop 0 (cp 9 row 0)
    (14, 2, 0, 13, bytes([SERVICE, 1, 0])),  # clinic: service 1 (revival), price row 0 (cp 14)
]


def town_npcs(first_script):
    """NPC records (x, y, script byte, facing, type, palette, speed, upper layer); the script
    bytes follow the town's own NPCs, starting at first_script."""
    return [(x, y, first_script + i, facing, kind, 0, 0, 0)
            for i, (x, y, facing, kind, _) in enumerate(SHOP_NPCS)]


def town_scripts():
    """Their scripts, in NPC order, appended after the town's own scripts."""
    return [code for *_, code in SHOP_NPCS]


if __name__ == '__main__':
    import make_field
    make_field.pack_m()

import javax.microedition.lcdui.Graphics;

public final class CardBattleScreen extends GameScreen {
    boolean dirty;
    public static int animTick;
    public static int slideOffset;
    public static int slideDistance;
    public static int slideStep;
    public static int cursorSlot;
    public static int[] frames;
    public static short[][] equipChoices;
    public static int stepCounter;
    public static int pendingSpell;
    public static int highlightMask;
    public static byte[] slotOrder;
    public static int partyPanelHeight;
    public static int rowHeight;
    public static int firstVisible;
    public static int visibleSlots;
    public static int targetSlot;
    public static PagedMenu actionMenu;
    public static PagedMenu spellMenu;
    public static PagedMenu spellRowMenu;
    public static PagedMenu forgetMenu;
    public static PagedMenu mainMenu;
    public static PagedMenu headerMenu;
    public static PagedMenu inventoryMenu;
    public static PagedMenu keyItemMenu;
    public static PagedMenu equipMenu;
    public static PagedMenu detailMenu;
    public static PagedMenu equipChoiceMenu;
    public static String[] currentStats;
    public static String[] statValues;
    public static int[] statColors;
    public static int pendingAction;
    public static int pendingNext;
    public static int animId;
    public static int animPalette;
    public static int animPhase;
    static boolean needRepaint;
    public static int spriteHeight;

    static {
        int[] unusedIds = {49, 50, 108, 109, 110, 104, 111};
        short[] unusedValues = {21, 77, 127};
        animTick = 0;
        frames = new int[4];
        slotOrder = new byte[] { 46, 45, 48, 47 };
        firstVisible = 0;
        visibleSlots = 4;
        targetSlot = 0;
        currentStats = new String[4];
        statValues = new String[4];
        statColors = new int[4];
        spriteHeight = 0;
    }

    public final void initState() {
        currentValue = -1;
        targetValue = 0;
        dirty = true;
        initMainMenu();
        releaseState();
    }

    public final void onEnter() {
        actionMenu = null;
        spellMenu = null;
        spellRowMenu = null;
        forgetMenu = null;
        mainMenu = null;
        headerMenu = null;
        inventoryMenu = null;
        keyItemMenu = null;
        equipMenu = null;
        detailMenu = null;
        equipChoiceMenu = null;
        for (int i = 0; i < 4; i++) {
            currentStats[i] = null;
            statValues[i] = null;
        }
    }

    private static void updateSlotFrames(boolean dirtyCheck) {
        for (int i = 0; i < 4; i++) {
            int old = frames[i];
            if ((gameState.members[i].status & 4) != 0) frames[i] = 31;
            else if ((gameState.members[i].status & 2) != 0) frames[i] = 42;
            else if ((gameState.members[i].status & 1) != 0) frames[i] = 32;
            else if (gameState.members[i].hp <= gameState.members[i].maxHp / 10) frames[i] = 31;
            else frames[i] = 30;
            if (old != frames[i] && dirtyCheck) needRepaint = true;
        }
    }

    private static void sortInventory() {
        for (int i = 0; i < gameState.inventory.length; i++) if (gameState.inventory[i][1] == 0) gameState.inventory[i][0] = 255;
        int k = 1;
        while (k <= gameState.inventory.length / 3) k = 3 * k + 1;
        while (k > 0) {
            for (int i = k; i < gameState.inventory.length; i++) {
                short[] temp = gameState.inventory[i]; int j = i;
                while (j > k - 1 && gameState.inventory[j - k][0] >= temp[0]) { gameState.inventory[j] = gameState.inventory[j - k]; j -= k; }
                gameState.inventory[j] = temp;
            }
            k = (k - 1) / 3;
        }
        for (int i = 0; i < gameState.inventory.length; i++) if (gameState.inventory[i][0] == 255) gameState.inventory[i][0] = 0;
    }

    private static boolean canUseSpell(int spell, int slot) {
        boolean valid = false;
        switch (spellRecords[spell][4]) {
            case 0: valid = true; break;
            case 7: case 15:
                if (spellRecords[spell][1] == 16) {
                    if (gameState.members[slot].hp != gameState.members[slot].maxHp && (gameState.members[slot].status & 3) == 0) valid = true;
                } else {
                    for (int i = 0; i < 4; i++) if (gameState.members[i].hp != gameState.members[i].maxHp && (gameState.members[i].status & 3) == 0) valid = true;
                } break;
            case 8:
                if ((gameState.members[slot].status & spellRecords[spell][2]) != 0) valid = true; break;
        }
        return valid;
    }

    private static void applySpellEffect(int spell, int slot) {
        switch (spellRecords[spell][4]) {
            case 7: {
                int amount = spellRecords[spell][2] + (random.nextInt() >>> 1) % spellRecords[spell][2];
                if (spellRecords[spell][1] == 16) {
                    if ((gameState.members[slot].status & 3) == 0) { gameState.members[slot].hp += amount; if (gameState.members[slot].hp >= gameState.members[slot].maxHp) gameState.members[slot].hp = gameState.members[slot].maxHp; }
                } else {
                    for (int i = 0; i < 4; i++) if ((gameState.members[i].status & 3) == 0) { gameState.members[i].hp += amount; if (gameState.members[i].hp >= gameState.members[i].maxHp) gameState.members[i].hp = gameState.members[i].maxHp; }
                } break;
            }
            case 8: {
                int negMask = 255 - spellRecords[spell][2]; gameState.members[slot].status &= negMask;
                if (spell == 18) gameState.members[slot].hp = 1;
                if (spell == 29) gameState.members[slot].hp = gameState.members[slot].maxHp;
                break;
            }
            case 15:
                if ((gameState.members[slot].status & 3) == 0) { gameState.members[slot].hp = gameState.members[slot].maxHp; gameState.members[slot].status &= 3; }
                break;
        }
    }

    private static void equipItem(int slot, int equipSlot, short itemId) {
        boolean replaced = false;
        int oldValue = 0;
        switch (equipSlot) {
            case 0:
                oldValue = gameState.members[slot].weapon; if (oldValue == 0) replaced = true;
                for (int i = 0; i < gameState.inventory.length; i++) {
                    if (gameState.inventory[i][0] == oldValue + 7) { gameState.inventory[i][1]++; replaced = true; }
                    if (gameState.inventory[i][0] == itemId) { gameState.inventory[i][1]--; if (gameState.inventory[i][1] == 0) gameState.inventory[i][0] = 0; }
                }
                if (!replaced) for (int i = 0; i < gameState.inventory.length; i++) if (gameState.inventory[i][1] == 0) { gameState.inventory[i][1]++; gameState.inventory[i][0] = (short) (oldValue + 7); break; }
                gameState.members[slot].weapon = (byte) (itemId - 7); break;
            case 1:
                oldValue = gameState.members[slot].armor; if (oldValue == 0) replaced = true;
                for (int i = 0; i < gameState.inventory.length; i++) {
                    if (gameState.inventory[i][0] == oldValue + 48) { gameState.inventory[i][1]++; replaced = true; }
                    if (gameState.inventory[i][0] == itemId) { gameState.inventory[i][1]--; if (gameState.inventory[i][1] == 0) gameState.inventory[i][0] = 0; }
                }
                if (!replaced) for (int i = 0; i < gameState.inventory.length; i++) if (gameState.inventory[i][1] == 0) { gameState.inventory[i][1]++; gameState.inventory[i][0] = (short) (oldValue + 48); break; }
                gameState.members[slot].armor = (byte) (itemId - 48); break;
            case 2:
                oldValue = gameState.members[slot].helmet; if (oldValue == 0) replaced = true;
                for (int i = 0; i < gameState.inventory.length; i++) {
                    if (gameState.inventory[i][0] == oldValue + 48) { gameState.inventory[i][1]++; replaced = true; }
                    if (gameState.inventory[i][0] == itemId) { gameState.inventory[i][1]--; if (gameState.inventory[i][1] == 0) gameState.inventory[i][0] = 0; }
                }
                if (!replaced) for (int i = 0; i < gameState.inventory.length; i++) if (gameState.inventory[i][1] == 0) { gameState.inventory[i][1]++; gameState.inventory[i][0] = (short) (oldValue + 48); break; }
                gameState.members[slot].helmet = (byte) (itemId - 48); break;
            case 3:
                oldValue = gameState.members[slot].shield; if (oldValue == 0) replaced = true;
                for (int i = 0; i < gameState.inventory.length; i++) {
                    if (gameState.inventory[i][0] == oldValue + 48) { gameState.inventory[i][1]++; replaced = true; }
                    if (gameState.inventory[i][0] == itemId) { gameState.inventory[i][1]--; if (gameState.inventory[i][1] == 0) gameState.inventory[i][0] = 0; }
                }
                if (!replaced) for (int i = 0; i < gameState.inventory.length; i++) if (gameState.inventory[i][1] == 0) { gameState.inventory[i][1]++; gameState.inventory[i][0] = (short) (oldValue + 48); break; }
                gameState.members[slot].shield = (byte) (itemId - 48); break;
            case 4:
                oldValue = gameState.members[slot].accessory; if (oldValue == 0) replaced = true;
                for (int i = 0; i < gameState.inventory.length; i++) {
                    if (gameState.inventory[i][0] == oldValue + 48) { gameState.inventory[i][1]++; replaced = true; }
                    if (gameState.inventory[i][0] == itemId) { gameState.inventory[i][1]--; if (gameState.inventory[i][1] == 0) gameState.inventory[i][0] = 0; }
                }
                if (!replaced) for (int i = 0; i < gameState.inventory.length; i++) if (gameState.inventory[i][1] == 0) { gameState.inventory[i][1]++; gameState.inventory[i][0] = (short) (oldValue + 48); break; }
                gameState.members[slot].accessory = (byte) (itemId - 48); break;
        }
    }

    private static void equipBest(int slot) {
        short[][] matches;
        int[] defValues = new int[2];
        if ((matches = findEquippable(slot, 0)) != null) {
            for (int i = 0; i < matches.length; i++) if (getAttack(slot) < calcAttack(slot, (byte) (matches[i][0] - 7))) equipItem(slot, 0, matches[i][0]);
        }
        if ((gameState.members[slot].jobId == 8 || gameState.members[slot].jobId == 2) && gameState.members[slot].level * 2 >= getAttack(slot)) { equipItem(slot, 0, (short) 128); clearEquipSlot(0, slot); }
        for (int equipSlot = 1; equipSlot <= 4; equipSlot++) {
            short[][] m;
            if ((m = findEquippable(slot, equipSlot)) != null) {
                for (int i = 0; i < m.length; i++) {
                    defValues[0] = calcDefense(slot);
                    defValues[1] = calcDefenseWith(slot, equipSlot, (byte) (m[i][0] - 48));
                    if (defValues[0] < defValues[1] || defValues[0] == defValues[1] && calcEvasion(slot) < calcEvasionWith(slot, equipSlot, (byte) (m[i][0] - 48))) equipItem(slot, equipSlot, m[i][0]);
                }
            }
        }
        if (gameState.members[slot].jobId == 8 || gameState.members[slot].jobId == 2) if (gameState.members[slot].level >= calcDefense(slot)) { equipItem(slot, 1, (short) 128); clearEquipSlot(1, slot); equipItem(slot, 2, (short) 128); clearEquipSlot(2, slot); equipItem(slot, 3, (short) 128); clearEquipSlot(3, slot); equipItem(slot, 4, (short) 128); clearEquipSlot(4, slot); }
    }

    private static void clearEquipSlot(int equipSlot, int slot) {
        switch (equipSlot) {
            case 0: gameState.members[slot].weapon = 0; break;
            case 1: gameState.members[slot].armor = 0; break;
            case 2: gameState.members[slot].helmet = 0; break;
            case 3: gameState.members[slot].shield = 0; break;
            case 4: gameState.members[slot].accessory = 0; break;
        }
    }

    private static short[][] findEquippable(int slot, int equipSlot) {
        int count = 0; int[] indices = new int[40]; short[][] result;
        int min = 0, max = 0;
        switch (equipSlot) {
            case 0: min = 8; max = 47; break;
            case 1: min = 65; max = 73; break;
            case 2: min = 74; max = 80; break;
            case 3: min = 49; max = 64; break;
            case 4: min = 81; max = 88; break;
        }
        for (int i = 0; i < gameState.inventory.length; i++) {
            if (gameState.inventory[i][0] < min || gameState.inventory[i][0] > max) continue;
            if (equipSlot == 0) {
                if ((weaponRecords[gameState.inventory[i][0] - 7][2] & gameState.members[slot].getClassMask()) != 0) { indices[count] = i; count++; }
            } else {
                if ((armorRecords[gameState.inventory[i][0] - 48][0] & gameState.members[slot].getClassMask()) != 0) { indices[count] = i; count++; }
            }
        }
        if (count == 0) result = null;
        else {
            result = new short[count][2];
            for (int j = 0; j < result.length; j++) result[j] = gameState.inventory[indices[j]];
        }
        return result;
    }

    public final void releaseState() {
        super.releaseState();
        int menuSel;
        actionMenu = null;
        spellMenu = null;
        spellRowMenu = null;
        forgetMenu = null;
        if (mainMenu != null) { menuSel = mainMenu.selected; mainMenu = null; initMainMenu(); mainMenu.selected = menuSel; }
        headerMenu = null;
        inventoryMenu = null;
        keyItemMenu = null;
        equipMenu = null;
        detailMenu = null;
        equipChoiceMenu = null;
    }

    public final int getScreenId() {
        if (musicOn && Display2.frameCount % 10 == 0 && !isSoundPlaying(0, 11)) playSound(0, 11);
        if (dirtyFlag) needRepaint = true;
        animTick++;
        if (animTick >= 100) animTick = 0;
        updateSlotFrames(true);
        switch (currentValue) {
            case 0: {
                int sel;
                if ((sel = mainMenu.handleInput()) == -2) { stopSounds(1); playSound(1, 8); targetValue = 9; }
                else if (sel != -1) { playSound(1, 1); handleMainChoice(sel); }
                break;
            }
            case 1: {
                int result = inventoryMenu.handleInput();
                if (result == -2) { stopSounds(1); playSound(1, 8); if (pickedSlot != -1) { pickedSlot = -1; inventoryMenu.cursor = -1; } else { targetValue = 12; dirty = true; } }
                else if (result != -1) {
                    playSound(1, 1);
                    if (pickedSlot != -1) {
                        short itemId = gameState.inventory[pickedSlot][0];
                        if (pickedSlot == inventoryMenu.selected) {
                            if (itemId >= 1 && itemId <= 6) {
                                if (itemId == 1) pendingSpell = 91; else if (itemId == 2) pendingSpell = 92; else if (itemId == 3) pendingSpell = 93;
                                else {
                                    dirty = true;
                                    if (gameState.vehicle != 0 && gameState.vehicle != 2) { playSound(1, 2); break; }
                                    if (gameState.mapId != 0) { playSound(1, 2); break; }
                                    if (itemId == 4) { removeItem(4, 1); playSound(1, 1); return 5; }
                                    if (itemId == 5) { removeItem(5, 1); playSound(1, 1); return 6; }
                                    if (itemId == 6) { removeItem(6, 1); playSound(1, 1); return 7; }
                                }
                                targetValue = 22;
                            } else if (itemId != 0) { targetValue = 13; } else { playSound(1, 2); }
                        } else {
                            short[] ti = gameState.inventory[inventoryMenu.selected]; gameState.inventory[inventoryMenu.selected] = gameState.inventory[pickedSlot]; gameState.inventory[pickedSlot] = ti;
                            byte[] tl = inventoryMenu.itemTexts[inventoryMenu.selected]; inventoryMenu.itemTexts[inventoryMenu.selected] = inventoryMenu.itemTexts[pickedSlot]; inventoryMenu.itemTexts[pickedSlot] = tl;
                            byte[] tr = inventoryMenu.rightTexts[inventoryMenu.selected]; inventoryMenu.rightTexts[inventoryMenu.selected] = inventoryMenu.rightTexts[pickedSlot]; inventoryMenu.rightTexts[pickedSlot] = tr;
                            int tc = inventoryMenu.icons[inventoryMenu.selected]; inventoryMenu.icons[inventoryMenu.selected] = inventoryMenu.icons[pickedSlot]; inventoryMenu.icons[pickedSlot] = tc;
                            inventoryMenu.cursor = -1; pickedSlot = -1;
                        }
                        dirty = true;
                    } else { pickedSlot = inventoryMenu.selected; inventoryMenu.cursor = pickedSlot; }
                }
                break;
            }
            case 2: {
                // left/right skip party members that cannot act, wrapping around
                if (Display2.isKeyPressed(2L, 2L)) {
                    playSound(1, 0);
                    do { cursorSlot--; if (cursorSlot < 0) cursorSlot = 3; } while ((gameState.members[cursorSlot].status & 3) != 0);
                    placeMenuItems(currentValue); layoutAndReset(currentValue); dirty = true;
                    break;
                }
                if (Display2.isKeyPressed(8L, 8L)) {
                    playSound(1, 0);
                    do { cursorSlot++; if (cursorSlot > 3) cursorSlot = 0; } while ((gameState.members[cursorSlot].status & 3) != 0);
                    placeMenuItems(currentValue); layoutAndReset(currentValue); dirty = true;
                    break;
                }
                switch (spellMenu.handleInput()) {
                    case -2: if (menuChoices[2] == 0) spellMenu.setSelected(0); stopSounds(1); playSound(1, 8); targetValue = 14; break;
                    case -1: break;
                    default: {
                        int row = spellMenu.getRow(); selectedSpell = gameState.members[cursorSlot].skills[row][spellMenu.getColumn()];
                        if (actionMenu.selected == 0) {
                            if (spellRecords[selectedSpell][0] == 2 || gameState.members[cursorSlot].charges[row] == 0 || selectedSpell == 0) { stopSounds(1); playSound(1, 2); break; }
                            if (gameState.mapId == 0 && (selectedSpell == 22 || selectedSpell == 51)) { stopSounds(1); playSound(1, 2); break; }
                            playSound(1, 1);
                            if (selectedSpell == 22) { gameState.members[cursorSlot].charges[row]--; return 3; }
                            if (selectedSpell == 51) { gameState.members[cursorSlot].charges[row]--; return 2; }
                            targetValue = 16;
                            break;
                        }
                        if (selectedSpell != 0) { playSound(1, 1); targetValue = 15; break; }
                        stopSounds(1); playSound(1, 2);
                    }
                }
                break;
            }
            case 3: {
                if (Display2.isKeyPressed(2L, 2L)) { playSound(1, 0); cursorSlot--; if (cursorSlot < 0) cursorSlot = 3; refreshPanels(currentValue); dirty = true; }
                else if (Display2.isKeyPressed(8L, 8L)) { playSound(1, 0); cursorSlot++; if (cursorSlot > 3) cursorSlot = 0; refreshPanels(currentValue); dirty = true; }
                else {
                    switch (equipMenu.handleInput()) {
                        case -2: stopSounds(1); playSound(1, 8); targetValue = 10; dirty = true; break;
                        case -1: break;
                        default: {
                            playSound(1, 1);
                            if (equipMenu.selected == 1) { equipBest(cursorSlot); equipBest(cursorSlot); dirty = true; refreshPanels(currentValue); break; }
                            targetValue = 19;
                        }
                    }
                }
                break;
            }
            case 4:
                if (Display2.isKeyPressed(8192L, 8192L)) { stopSounds(1); playSound(1, 8); dirty = true; targetValue = 10; }
                else if (Display2.isKeyPressed(2L, 2L)) { playSound(1, 0); cursorSlot--; if (cursorSlot < 0) cursorSlot = 3; dirty = true; }
                else if (Display2.isKeyPressed(8L, 8L)) { playSound(1, 0); cursorSlot++; if (cursorSlot > 3) cursorSlot = 0; dirty = true; }
                break;
            case 5:
                if (Display2.isKeyPressed(8192L, 8192L)) { stopSounds(1); playSound(1, 8); targetValue = 10; }
                else if (Display2.isKeyPressed(20512L, 20512L)) {
                    if ((gameState.members[memberCursor[0]].status & 3) == 0 && cursorSlot != memberCursor[0]) { playSound(1, 1); slideOffset = 0; slideDistance = 0; slideStep = 0; targetValue = 11; }
                    else { stopSounds(1); playSound(1, 2); }
                    break;
                }
                else if (Display2.isKeyPressed(131076L, 131136L)) { playSound(1, 0); memberCursor[0] = memberCursor[0] > 0 ? memberCursor[0] - 1 : 3; }
                else if (Display2.isKeyPressed(262400L, 262160L)) { playSound(1, 0); memberCursor[0] = memberCursor[0] < 3 ? memberCursor[0] + 1 : 0; }
                targetSlot = memberCursor[0]; updateFirstVisible();
                break;
            case 6:
                if (Display2.isKeyPressed(8192L, 8192L)) { playSound(1, 8); saveOptions(); targetValue = 0; } else { handleMenuInput(); }
                break;
            case 7:
                if (helpMenu == null) initHelp();
                layoutHelp(); targetValue = 27;
                // falls through to the help topic list handling
            case 27: {
                int result;
                if ((result = helpMenu.handleInput()) >= 0) { playSound(1, 1); setHelpTopic(result); targetValue = 28; }
                if (result == -2) { playSound(1, 8); targetValue = 0; }
                break;
            }
            case 8: {
                initBottomMenu();
                inTopPanel = true;
                bannerVisible = false;
                queueState(gameState, -1, false);
                setBanner(Display2.getText(104));
                queueMessage(Display2.getText(105), false);
                layoutBottomPanel();
                setBottomSelection(0);
                activeIndex = 1; yesNoMenu.selected = 1;
                targetValue = 25;
                break;
            }
            case 9: stopSounds(0); targetValue = 0; return 1;
            case 10:
                if (Display2.isKeyPressed(8192L, 8192L)) { stopSounds(1); playSound(1, 8); targetValue = 0; }
                else if (Display2.isKeyPressed(20512L, 20512L)) {
                    if ((gameState.members[memberCursor[0]].status & 3) != 0 && pendingAction != 4 && pendingAction != 3) { stopSounds(1); playSound(1, 2); }
                    else { playSound(1, 1); cursorSlot = memberCursor[0]; targetValue = pendingAction; switch (targetValue) { case 2: targetValue = 14; break; case 19: targetValue = 3; break; } }
                    break;
                }
                else if (Display2.isKeyPressed(131076L, 131136L)) { playSound(1, 0); memberCursor[0] = memberCursor[0] > 0 ? memberCursor[0] - 1 : 3; }
                else if (Display2.isKeyPressed(262400L, 262160L)) { playSound(1, 0); memberCursor[0] = memberCursor[0] < 3 ? memberCursor[0] + 1 : 0; }
                targetSlot = memberCursor[0]; updateFirstVisible();
                break;
            case 11: {
                if (visibleSlots != 4 && slideStep != 4) { slideStep = 3; slideOffset = 0; slideDistance = 0; }
                switch (slideStep) {
                    case 0: slideOffset += 12; if (slideOffset >= 12) { slideOffset = 12; slideStep = 1; } break;
                    case 1: slideDistance += 12; if (slideDistance >= Math.abs(memberCursor[0] - cursorSlot) * rowHeight) { slideDistance = Math.abs(memberCursor[0] - cursorSlot) * rowHeight; slideStep = 2; } break;
                    case 2: slideOffset -= 12; if (slideOffset <= 0) { slideOffset = 0; slideStep = 3; } break;
                    case 3: { slideStep = 4; BitmapHeader t = gameState.members[memberCursor[0]]; gameState.members[memberCursor[0]] = gameState.members[cursorSlot]; gameState.members[cursorSlot] = t; updateSlotFrames(false); drawFullMainPage(Display2.backGraphics); break; }
                    case 4: targetValue = 10; break;
                }
                break;
            }
            case 12:
                handleHeaderChoice(headerMenu.handleInput());
                break;
            case 13:
                if (Display2.isKeyPressed(8192L, 8192L)) { stopSounds(1); playSound(1, 8); targetValue = 1; }
                break;
            case 14: {
                if (Display2.isKeyPressed(2L, 2L)) {
                    playSound(1, 0);
                    do { cursorSlot--; if (cursorSlot < 0) cursorSlot = 3; } while ((gameState.members[cursorSlot].status & 3) != 0);
                    placeMenuItems(currentValue); layoutAndReset(currentValue); dirty = true;
                    break;
                }
                if (Display2.isKeyPressed(8L, 8L)) {
                    playSound(1, 0);
                    do { cursorSlot++; if (cursorSlot > 3) cursorSlot = 0; } while ((gameState.members[cursorSlot].status & 3) != 0);
                    placeMenuItems(currentValue); layoutAndReset(currentValue); dirty = true;
                    break;
                }
                switch (actionMenu.handleInput()) {
                    case -2: stopSounds(1); playSound(1, 8); targetValue = 10; dirty = true; break;
                    case -1: if (actionMenu.selectionChanged) actionMenu.getPosition(memberCursor); break;
                    default: actionMenu.getPosition(memberCursor); playSound(1, 1); targetValue = 2; break;
                }
                break;
            }
            case 15:
                switch (forgetMenu.handleInput()) {
                    case -2: break;
                    case -1: if (forgetMenu.selectionChanged) forgetMenu.getPosition(memberCursor); break;
                    default: playSound(1, 1); if (forgetMenu.selected == 0) { gameState.members[cursorSlot].skills[spellMenu.getRow()][spellMenu.getColumn()] = 0; } targetValue = 2; break;
                }
                break;
            case 16:
                if (Display2.isKeyPressed(8192L, 8192L)) { stopSounds(1); playSound(1, 8); targetValue = 2; }
                else if (Display2.isKeyPressed(20512L, 20512L)) { if (canUseSpell(selectedSpell, memberCursor[0])) { gameState.members[cursorSlot].charges[spellMenu.getRow()]--; paintState(Display2.backGraphics); targetValue = 26; pendingNext = 17; animId = spellRecords[selectedSpell][5]; animPalette = -1; animPhase = 0; if (selectedSpell == 21) animPalette = 1; } else { stopSounds(1); playSound(1, 2); } }
                else if (Display2.isKeyPressed(131076L, 131136L)) { playSound(1, 0); memberCursor[0] = memberCursor[0] > 0 ? memberCursor[0] - 1 : 3; }
                else if (Display2.isKeyPressed(262400L, 262160L)) { playSound(1, 0); memberCursor[0] = memberCursor[0] < 3 ? memberCursor[0] + 1 : 0; }
                targetSlot = memberCursor[0]; updateFirstVisible();
                break;
            case 17:
                stepCounter++;
                if (mapSprite.isFinished(spellRecords[selectedSpell][6], stepCounter)) targetValue = 18;
                break;
            case 18:
                applySpellEffect(selectedSpell, memberCursor[0]);
                if (gameState.members[cursorSlot].charges[spellMenu.getRow()] != 0) targetValue = 16;
                else targetValue = 2;
                break;
            case 19: {
                if (Display2.isKeyPressed(2L, 2L)) {
                    playSound(1, 0);
                    do { cursorSlot--; if (cursorSlot < 0) cursorSlot = 3; } while ((gameState.members[cursorSlot].status & 3) != 0);
                    refreshPanels(currentValue); dirty = true;
                    break;
                }
                if (Display2.isKeyPressed(8L, 8L)) {
                    playSound(1, 0);
                    do { cursorSlot++; if (cursorSlot > 3) cursorSlot = 0; } while ((gameState.members[cursorSlot].status & 3) != 0);
                    refreshPanels(currentValue); dirty = true;
                    break;
                }
                switch (detailMenu.handleInput()) {
                    case -2: detailMenu.setSelected(0); stopSounds(1); playSound(1, 8); targetValue = 3; break;
                    case -1: if (equipMenu.selected == 2 && detailMenu.selectionChanged) updateStatTexts(currentValue); break;
                    default: {
                        if (equipMenu.selected == 0) { equipChoices = findEquippable(cursorSlot, detailMenu.selected);
                            if (equipChoices == null) { stopSounds(1); playSound(1, 2); break; }
                            playSound(1, 1); targetValue = 20; equipChoiceMenu.selected = 0;
                        } else if (equipMenu.selected == 2) { boolean empty = false; dirty = true;
                            switch (detailMenu.selected) { case 0: if (gameState.members[cursorSlot].weapon == 0) empty = true; break; case 1: if (gameState.members[cursorSlot].armor == 0) empty = true; break; case 2: if (gameState.members[cursorSlot].helmet == 0) empty = true; break; case 3: if (gameState.members[cursorSlot].shield == 0) empty = true; break; case 4: if (gameState.members[cursorSlot].accessory == 0) empty = true; break; }
                            if (!empty) { playSound(1, 1); equipItem(cursorSlot, detailMenu.selected, (short) 128); clearEquipSlot(detailMenu.selected, cursorSlot); refreshPanels(currentValue); } else { playSound(1, 2); } }
                    }
                }
                break;
            }
            case 20:
                switch (equipChoiceMenu.handleInput()) {
                    case -2: stopSounds(1); playSound(1, 8); targetValue = 19; break;
                    case -1: if (equipChoiceMenu.selectionChanged) updateStatTexts(currentValue); break;
                    default: playSound(1, 1); equipItem(cursorSlot, detailMenu.selected, equipChoices[equipChoiceMenu.selected][0]); targetValue = 19; break;
                }
                break;
            case 21: {
                int result = keyItemMenu.handleInput();
                switch (result) {
                    case -2: stopSounds(1); playSound(1, 8); if (pickedSlot != -1) { pickedSlot = -1; keyItemMenu.cursor = -1; dirty = true; } else { targetValue = 12; } break;
                    case -1: dirty = true; break;
                    default: playSound(1, 1);
                        if (pickedSlot != -1) {
                            if (pickedSlot == keyItemMenu.selected) {
                                if (gameState.keyItems[keyItemMenu.selected] == 99) { if (gameState.mapId == 3 && (gameState.previousPosition[0] == 19 && gameState.previousPosition[1] == 21 || gameState.previousPosition[0] == 19 && gameState.previousPosition[1] == 19 || gameState.previousPosition[0] == 18 && gameState.previousPosition[1] == 20 || gameState.previousPosition[0] == 20 && gameState.previousPosition[1] == 20) && !gameState.flags[40]) { gameState.flags[40] = true; targetValue = 9; } else { stopSounds(1); playSound(1, 2); } }
                                else if (gameState.keyItems[keyItemMenu.selected] == 104) { if (!gameState.flags[41]) { targetValue = 9; gameState.flags[41] = true; } else { stopSounds(1); playSound(1, 2); } }
                                else if (gameState.keyItems[keyItemMenu.selected] == 90) { if (gameState.mapId == 21 && gameState.previousPosition[0] == 21 && gameState.previousPosition[1] == 18 && !gameState.flags[42]) { gameState.flags[42] = true; targetValue = 9; } else { stopSounds(1); playSound(1, 2); } }
                                else if (gameState.keyItems[keyItemMenu.selected] == 100) { if (gameState.mapId == 0 && gameState.position[0] >= 214 && gameState.position[0] <= 224 && gameState.position[1] >= 228 && gameState.position[1] <= 235 && !gameState.flags[44]) { gameState.flags[44] = true; targetValue = 9; } else { stopSounds(1); playSound(1, 2); } }
                                else { stopSounds(1); playSound(1, 2); }
                                dirty = true;
                            } else {
                                short tv = gameState.keyItems[keyItemMenu.selected]; gameState.keyItems[keyItemMenu.selected] = gameState.keyItems[keyItemMenu.cursor]; gameState.keyItems[keyItemMenu.cursor] = tv;
                                byte[] tl = keyItemMenu.itemTexts[keyItemMenu.selected]; keyItemMenu.itemTexts[keyItemMenu.selected] = keyItemMenu.itemTexts[keyItemMenu.cursor]; keyItemMenu.itemTexts[keyItemMenu.cursor] = tl;
                                dirty = true; keyItemMenu.cursor = -1; pickedSlot = -1;
                            }
                        } else { pickedSlot = keyItemMenu.selected; keyItemMenu.cursor = pickedSlot; }
                        break;
                }
                break;
            }
            case 22:
                if (Display2.isKeyPressed(8192L, 8192L)) { stopSounds(1); playSound(1, 8); targetValue = 1; }
                else if (Display2.isKeyPressed(20512L, 20512L)) { if (canUseSpell(pendingSpell, memberCursor[0])) { targetValue = 26; pendingNext = 23; animId = spellRecords[pendingSpell][5]; animPalette = -1; animPhase = 0; if (pendingSpell == 93) animPalette = 1; } else { stopSounds(1); playSound(1, 2); } }
                else if (Display2.isKeyPressed(131076L, 131136L)) { playSound(1, 0); memberCursor[0] = memberCursor[0] > 0 ? memberCursor[0] - 1 : 3; }
                else if (Display2.isKeyPressed(262400L, 262160L)) { playSound(1, 0); memberCursor[0] = memberCursor[0] < 3 ? memberCursor[0] + 1 : 0; }
                targetSlot = memberCursor[0]; updateFirstVisible();
                break;
            case 23:
                stepCounter++;
                if (mapSprite.isFinished(spellRecords[pendingSpell][6], stepCounter)) targetValue = 24;
                break;
            case 24: {
                applySpellEffect(pendingSpell, memberCursor[0]);
                removeItem(gameState.inventory[pickedSlot][0], 1);
                if (gameState.inventory[pickedSlot][1] != 0) { targetValue = 22; inventoryMenu.rightTexts[pickedSlot] = Display2.encodeText(String.valueOf(gameState.inventory[pickedSlot][1])); }
                else { targetValue = 1; inventoryMenu.itemTexts[pickedSlot] = Display2.encodeText(""); inventoryMenu.rightTexts[pickedSlot] = Display2.encodeText(""); }
                break;
            }
            case 25: {
                int result = yesNoMenu.handleInput();
                switch (result) {
                    case -2: playSound(1, 8); targetValue = 0; break;
                    case -1: if (yesNoMenu.selectionChanged) activeIndex = yesNoMenu.selected; break;
                    default: activeIndex = yesNoMenu.selected;
                        if (activeIndex == 0) { currentValue = 40; targetValue = 40; setHints(-2, -2); }
                        else { playSound(1, 8); targetValue = 0; }
                        break;
                }
                break;
            }
            case 26:
                if (animPhase == 0) {
                    mapSprite = loadSpecialSprite(animId);
                    mapSprite.effectsEnabled = true;
                    mapSprite.palette = animPalette;
                }
                if (animPhase > 1) { stepCounter = 0; targetValue = pendingNext; }
                animPhase++;
                break;
            case 28:
                if (Display2.isKeyPressed(8192L, 8192L)) { playSound(1, 8); targetValue = 7; }
                else if (Display2.isHeld(262400L, 262160L)) { if (helpScroll + helpHeight > Display2.screenHeight - 21 - 24 - 19 - 19) { playSound(1, 0); helpScroll -= Display2.scrollStep; } }
                else if (Display2.isHeld(131076L, 131136L)) { if (helpScroll < 0) { playSound(1, 0); helpScroll += Display2.scrollStep; } }
                break;
            case 40: { stopSounds(0); stopSounds(1); Display2.beginLoading(); saveGameState(gameState, 3); return 4; }
        }
        if (currentValue != targetValue && (targetValue != 10 || currentValue == 5 || currentValue == 11)) dirty = true;
        return 0;
    }

    private void handleHeaderChoice(int sel) {
        switch (sel) {
            case -2: stopSounds(1); playSound(1, 8); dirty = true; targetValue = 0; return;
            case -1: if (headerMenu.selectionChanged) break; return;
            default:
                headerMenu.getPosition(memberCursor); playSound(1, 1);
                if (sel == 1) { sortInventory(); buildItemLabels(); break; }
                pickedSlot = -1; if (sel == 0) targetValue = 1; else if (sel == 2) targetValue = 21;
                headerMenu.cursor = headerMenu.selected; break;
        }
        dirty = true;
    }

    private void handleMainChoice(int sel) {
        if (sel + 1 != 1 && sel + 1 != 8 && sel + 1 != 6 && sel + 1 != 7) { targetValue = 10; pendingAction = sel + 1; }
        else { targetValue = sel + 1; switch (targetValue) { case 1: targetValue = 12; break; case 6: resetPaging(); break; } }
    }

    public final void syncValue() {
        if (currentValue != targetValue) {
            needRepaint = true; setHints(149, 150);
            setup: {
                switch (targetValue) {
                    case 0: setLayout(Display2.screenHeight - 21 - 24); mainMenu.cursor = -1; mainMenu.compact = true; mainMenu.clampScroll(); break;
                    case 1: break;
                    case 2: case 14: case 15: createMagicMenus(); clearMenuFlags();
                        if (targetValue == 2) { spellMenu.compact = true; actionMenu.cursor = actionMenu.selected; }
                        else if (targetValue == 14) { actionMenu.compact = true; }
                        else if (targetValue == 15) { setHints(149, -1); actionMenu.cursor = actionMenu.selected; spellRowMenu.cursor = spellMenu.getColumn(); forgetMenu.compact = true; }
                        placeMenuItems(targetValue); layoutAndReset(targetValue);
                        if (currentValue == 10 && targetValue == 14) actionMenu.setSelected(0);
                        if (targetValue != 15) spellMenu.bindSelection(1 + cursorSlot);
                        break setup;
                    case 3: case 19: case 20: createEquipMenus(); clearPanelFlags();
                        if (targetValue == 3) equipMenu.compact = true;
                        else if (targetValue == 19) { detailMenu.compact = true; equipMenu.cursor = equipMenu.selected; }
                        else if (targetValue == 20) { equipChoiceMenu.compact = true; equipChoiceMenu.selected = 0; equipMenu.cursor = equipMenu.selected; detailMenu.cursor = detailMenu.selected; }
                        refreshPanels(targetValue); layoutAll();
                        if (currentValue == 10 && targetValue == 3) equipMenu.setSelected(0);
                        break setup;
                    case 4: setHints(-1, 150); break setup;
                    case 6: setHints(-1, 150); break setup;
                    case 9: case 11: setHints(-2, -2); setLayout(Display2.screenHeight - 21 - 24); break setup;
                    case 10: setLayout(Display2.screenHeight - 21 - 24); break setup;
                    case 12: if (headerMenu == null) createMenus(); else buildItemLabels();
                        headerMenu.cursor = -1; headerMenu.compact = true; inventoryMenu.compact = false;
                        keyItemMenu.compact = false; inventoryMenu.visible = true; keyItemMenu.visible = false;
                        headerMenu.setBounds(0, 0, 160, 30); headerMenu.selected = 0;
                        headerMenu.relayout(); headerMenu.computeColumnOffsets();
                        inventoryMenu.setBounds(0, 30, Display2.screenWidth, Display2.screenHeight - 21 - 30 - 38);
                        inventoryMenu.visibleRows = 0; inventoryMenu.rowHeight = 14; inventoryMenu.relayout();
                        if (inventoryMenu.visibleRows < inventoryMenu.getRowCount()) inventoryMenu.centerContent(true, false);
                        break setup;
                    case 13: setHints(-1, 150); break setup;
                    case 17: case 23: case 26: setHints(-2, -2);
                        // falls through to the shared layout
                    case 16: case 22: setLayout(Display2.screenHeight - 21 - 38); break setup;
                    case 21: inventoryMenu.visible = false; keyItemMenu.visible = true; headerMenu.compact = false;
                        keyItemMenu.compact = true; keyItemMenu.clampScroll(); break setup;
                    case 28: setHints(-1, 150); break setup;
                    default: break setup;
                }
                // states 0 and 1 also rebuild the item list
                pickedSlot = -1; if (headerMenu == null) createMenus(); else buildItemLabels();
                inventoryMenu.visible = true; keyItemMenu.visible = false; headerMenu.compact = false;
                headerMenu.cursor = 0; inventoryMenu.cursor = -1; inventoryMenu.selected = 0;
                inventoryMenu.compact = true; inventoryMenu.setBounds(0, 30, Display2.screenWidth, Display2.screenHeight - 21 - 30 - 38);
                inventoryMenu.visibleRows = 0; inventoryMenu.rowHeight = 14; inventoryMenu.relayout();
                inventoryMenu.clampScroll(); if (inventoryMenu.visibleRows < inventoryMenu.getRowCount()) inventoryMenu.centerContent(true, false);
                inventoryMenu.wrapAround = false; headerMenu.setBounds(0, 0, 160, 30);
                headerMenu.relayout(); headerMenu.computeColumnOffsets();
                inventoryMenu.bindSelection(5);
            }
            if (currentValue == 0) { mainMenu.cursor = mainMenu.selected; mainMenu.compact = false; }
        }
        super.syncValue();
    }

    private void createMenus() {
        headerMenu = new PagedMenu(); headerMenu.setContent(0, 0, 160, 30, true, new byte[][] { Display2.getText(129), Display2.getText(130), Display2.getText(131) }, null); headerMenu.columns = 3; headerMenu.relayout(); headerMenu.computeColumnOffsets();
        inventoryMenu = new PagedMenu(); inventoryMenu.setContent(0, 30, Display2.screenWidth, Display2.screenHeight - 21 - 30 - 38, true, null, null); buildItemLabels(); inventoryMenu.columns = 1; inventoryMenu.relayout(); if (inventoryMenu.visibleRows < inventoryMenu.getRowCount()) inventoryMenu.centerContent(true, false);
        keyItemMenu = new PagedMenu(); keyItemMenu.setContent(0, 30, Display2.screenWidth, Display2.screenHeight - 21 - 30 - 38, true, null, null); buildKeyItemLabels(); keyItemMenu.columns = 1; keyItemMenu.relayout();
    }

    private static void buildItemLabels() {
        int n = gameState.inventory.length; int[] icons = new int[n]; byte[][] labels = new byte[n][]; byte[][] countTexts = new byte[n][];
        for (int k = 0; k < n; k++) { char iconId = itemRecords[gameState.inventory[k][0]][2]; icons[k] = iconId != 255 ? iconId : -1; if (gameState.inventory[k][1] != 0) { labels[k] = Display2.getText(349 + 2 * gameState.inventory[k][0]); countTexts[k] = Display2.encodeText(String.valueOf(gameState.inventory[k][1])); } else { labels[k] = Display2.encodeText(""); countTexts[k] = Display2.encodeText(""); } }
        inventoryMenu.itemTexts = labels; inventoryMenu.icons = icons; inventoryMenu.rightTexts = countTexts;
    }

    private static void buildKeyItemLabels() {
        byte[][] labels = new byte[20][];
        for (int k = 0; k < 20; k++) { if (gameState.keyItems[k] != 0) labels[k] = Display2.getText(349 + 2 * gameState.keyItems[k]); else labels[k] = Display2.encodeText(""); }
        keyItemMenu.itemTexts = labels;
    }

    private static void drawMainMenu(Graphics g) {
        mainMenu.paint(g);
    }

    public final void paint(Graphics g) {
        if (needRepaint || dirtyFlag || dirty) {
            Display2.backGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight); paintState(Display2.backGraphics);
            needRepaint = false; dirtyFlag = false; dirty = false;
        }
        if (currentValue != 7 && currentValue != 27 && currentValue != 28 && currentValue != 6 && currentValue != 8 && currentValue != 9) g.drawImage(Display2.backImage, 0, 0, 0);
        switch (currentValue) {
            case 0: drawMainMenu(g); break;
            case 1: {
                drawItemPage(g);
                Display2.drawTextBox(g, 350 + 2 * gameState.inventory[inventoryMenu.selected][0], 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
                break;
            }
            case 2: {
                actionMenu.paint(g);
                spellMenu.paint(g);
                Display2.drawTextBox(g, 579 + 2 * gameState.members[cursorSlot].skills[spellMenu.getRow()][spellMenu.getColumn()], 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
                drawSlotMark(g, cursorSlot, 23, 48 - spriteHeight / 2);
                break;
            }
            case 3: {
                drawPanels(g, false);
                drawSlotMark(g, cursorSlot, 23, 37);
                break;
            }
            case 4:
                drawSlotMark(g, cursorSlot, 10, 10);
                break;
            case 5: {
                drawMainMenu(g);
                if (animTick % 2 == 0) drawSlotIcon(g, cursorSlot, 2, -2);
                drawSlotIcon(g, memberCursor[0], 0, 0);
                drawScrollArrows(g, true);
                break;
            }
            case 6:
                drawChoiceMenu(g);
                break;
            case 10: {
                drawMainMenu(g);
                drawSlotIcon(g, memberCursor[0], 0, 0);
                drawScrollArrows(g, true);
                break;
            }
            case 11: {
                if (slideStep != 4) {
                    if (dirtyFlag) { drawMainPage(Display2.backGraphics, 2); dirtyFlag = false; }
                    g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight); g.drawImage(Display2.backImage, 0, 0, 20);
                    for (int i = 0; i < 4; i++) {
                        if (i < firstVisible || i >= firstVisible + visibleSlots) continue;
                        int dx = 15; int dy = 5 + (i - firstVisible) * rowHeight + 13; dy += 0;
                        if (cursorSlot < memberCursor[0]) { if (cursorSlot == i) { dx += slideOffset; dy += slideDistance; } else if (memberCursor[0] == i) { dx -= slideOffset; dy -= slideDistance; } }
                        else if (cursorSlot > memberCursor[0]) { if (cursorSlot == i) { dx += slideOffset; dy -= slideDistance; } else if (memberCursor[0] == i) { dx -= slideOffset; dy += slideDistance; } }
                        spriteCache[gameState.members[i].spriteIndex].drawAnimated(g, frames[i], 0, dx, dy, true);
                    }
                }
                break;
            }
            case 12: {
                drawItemPage(g);
                if (headerMenu.selected == 1) Display2.drawTextBox(g, 106, 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
                break;
            }
            case 13: {
                headerMenu.paint(g);
                for (int i = 0; i < 4; i++) {
                    int x = 5 + (2 * i + 1) * (Display2.screenWidth - 10) / 8;
                    g.setColor(16777215);
                    Display2.drawBytes(g, gameState.members[i].name, x, 59, 17);
                    g.setColor(658100);
                    int offset = -(spriteCache[gameState.members[i].spriteIndex].getFrameWidth(0) >> 1) + spriteCache[gameState.members[i].spriteIndex].getAnchorX(0);
                    if ((gameState.members[i].getClassMask() & highlightMask) != 0) spriteCache[gameState.members[i].spriteIndex].drawAnimated(g, 41, animTick, x + offset, 76, true);
                    else spriteCache[gameState.members[i].spriteIndex].drawCellAt(g, 0, x + offset, 76);
                }
                break;
            }
            case 14: {
                actionMenu.paint(g);
                drawSlotMark(g, cursorSlot, 23, 48 - spriteHeight / 2);
                break;
            }
            case 15: {
                actionMenu.paint(g);
                spellRowMenu.paint(g);
                forgetMenu.paint(g);
                Display2.drawTextBox(g, 579 + (selectedSpell << 1), 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
                drawSlotMark(g, cursorSlot, 23, 48 - spriteHeight / 2);
                break;
            }
            case 16: {
                if (currentValue == targetValue) {
                    if (spellRecords[selectedSpell][1] == 16) drawSlotIcon(g, memberCursor[0], 0, 0);
                    else if (animTick % 2 == 0) for (int i = 0; i < 4; i++) drawSlotIcon(g, i, -2, -2);
                }
                break;
            }
            case 17: {
                if (selectedSpell != 18 && selectedSpell != 29) {
                    drawAnim(g, selectedSpell, stepCounter - 1);
                    drawScrollArrows(g, false);
                } else {
                    SpriteSheet2 sheet = spriteCache[gameState.members[targetSlot].spriteIndex];
                    char cellCode = spellRecords[selectedSpell][6];
                    int baseX = (Display2.screenWidth - sheet.getEntryFrameWidth(frames[targetSlot], 0)) / 2 - 15;
                    int baseY = Display2.screenHeight / 4;
                    sheet.drawAnimated(g, frames[targetSlot], 0, baseX + 15, baseY + 5 + 13, true);
                    mapSprite.drawFrame(g, cellCode, stepCounter - 1, baseX + 27, baseY + 49);
                }
                break;
            }
            case 19: {
                drawInfoPanel(g, cursorSlot);
                drawHeader(g, 41);
                drawPanels(g, false);
                BitmapHeader member = gameState.members[cursorSlot];
                int descriptionId = -1;
                switch (detailMenu.selected) {
                    case 0: if (member.weapon != -1) descriptionId = 350 + 2 * (member.weapon - -7); break;
                    case 1: if (member.armor != -1) descriptionId = 350 + 2 * (member.armor - -48); break;
                    case 2: if (member.helmet != -1) descriptionId = 350 + 2 * (member.helmet - -48); break;
                    case 3: if (member.shield != -1) descriptionId = 350 + 2 * (member.shield - -48); break;
                    case 4: if (member.accessory != -1) descriptionId = 350 + 2 * (member.accessory - -48); break;
                }
                if (descriptionId != -1) {
                    drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100);
                    Display2.drawTextBox(g, descriptionId, 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
                }
                drawSlotMark(g, cursorSlot, 23, 37);
                break;
            }
            case 20: {
                clearScreen(g);
                drawInfoPanel(g, cursorSlot);
                drawPanels(g, true);
                drawSlotMark(g, cursorSlot, 23, 37);
                break;
            }
            case 22: {
                if (spellRecords[pendingSpell][1] == 16) drawSlotIcon(g, memberCursor[0], 0, 0);
                else if (animTick % 2 == 0) for (int i = 0; i < 4; i++) drawSlotIcon(g, i, -2, -2);
                drawScrollArrows(g, true);
                break;
            }
            case 23: {
                drawAnim(g, pendingSpell, stepCounter - 1);
                drawScrollArrows(g, false);
                break;
            }
            case 25: case 40: drawMainPanel(g); break;
            case 27: drawHelpTopics(g); break;
            case 28: drawHelpPage(g); break;
        }
    }

    private static void clearScreen(Graphics g) {
        g.setColor(0); g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    private void paintState(Graphics g) {
        switch (currentValue) {
            case 0: drawFullMainPage(g); return;
            case 2: clearScreen(g); drawStatus(g, cursorSlot); drawHeader(g, 41); drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100); return;
            case 3: clearScreen(g); drawInfoPanel(g, cursorSlot); drawHeader(g, 41); return;
            case 4: clearScreen(g); drawDetails(g, cursorSlot); drawHeader(g, 40); return;
            case 5: drawFullMainPage(g); return;
            case 9: return;
            case 10: drawFullMainPage(g); return;
            case 11: drawMainPage(g, 2); return;
            case 13: clearScreen(g); drawItemInfo(g, gameState.inventory[pickedSlot][0]); fillPanelDefaultColor(g, 0, 54, Display2.screenWidth, 52); return;
            case 14: clearScreen(g); drawStatus(g, cursorSlot); drawHeader(g, 41); spellMenu.paint(g); return;
            case 15: clearScreen(g); drawForgetPrompt(g, cursorSlot); drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100); return;
            case 16: clearScreen(g); drawSpellPanel(g, cursorSlot); drawScrollArrows(g, true); return;
            case 17:
                if (selectedSpell != 18 && selectedSpell != 29) break;
                clearScreen(g);
                return;
            case 18: break;
            case 21: {
                clearScreen(g);
                drawItemPage(g);
                Display2.drawTextBox(g, 350 + 2 * gameState.keyItems[keyItemMenu.selected], 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
                return;
            }
            case 22: clearScreen(g); drawItemUsePanel(g); return;
            case 23: case 24: clearScreen(g); drawItemUsePanel(g); return;
            case 25: case 40: clearScreen(g); drawTopBar(g); return;
            case 26: return;
            default: return;
        }
        clearScreen(g);
        drawSpellPanel(g, cursorSlot);
        drawScrollArrows(g, false);
    }

    private static void drawDetails(Graphics g, int slot) {
        BitmapHeader member = gameState.members[slot];
        drawFramePanel(g, 0, 0, Display2.screenWidth, 70);
        drawFramePanel(g, Display2.screenWidth - 80, 0, 80, 24);
        drawFramePanel(g, 0, 70, 78, Display2.screenHeight - 21 - 70);
        drawFramePanel(g, 78, 70, Display2.screenWidth - 78, Display2.screenHeight - 21 - 70);
        drawTextId(g, 109, Display2.screenWidth - 80 + 40, 12, 3);
        spriteCache[member.spriteIndex].drawAnimated(g, frames[slot], 0, 10, 10, true);
        Display2.drawBytes(g, member.name, 44, 10, 20);
        drawTextIdDefault(g, 26 + member.jobId, 44, 23);
        drawTextDefault(g, getString(41) + member.level, 44, 36);
        drawTextId(g, 40, 5, 80, 20);
        drawText(g, member.hp + "/" + member.maxHp, 63, 80, 24);
        drawTextIdDefault(g, 42, 5, 93);
        for (int i = 0; i < 8; i++) {
            drawText(g, getString(41) + (i + 1) + "...", 15, 106 + i * 13, 20);
            drawText(g, member.charges[i] + "/" + member.maxCharges[i], 63, 106 + i * 13, 24);
        }
        drawTextId(g, 112, Display2.screenWidth / 2 - 10, 36, 20);
        drawText(g, "" + member.experience, Display2.screenWidth - 20, 36, 24);
        drawTextId(g, 113, Display2.screenWidth / 2 - 10, 49, 20);
        if (member.level < 50) {
            drawText(g, "" + (experienceTable[member.level - 1] - member.experience), Display2.screenWidth - 20, 49, 24);
        } else {
            drawTextId(g, 116, Display2.screenWidth - 20, 49, 24);
        }
        drawText(g, getString(114) + "...", 88, 80, 20);
        drawText(g, member.strength + "", 78 + (Display2.screenWidth - 78) / 2 - 5, 80, 24);
        drawTextDefault(g, getString(115) + "...", 88, 93);
        drawText(g, member.vitality + "", 78 + (Display2.screenWidth - 78) / 2 - 5, 93, 24);
        drawTextDefault(g, getString(117) + "...", 88, 106);
        drawText(g, member.agility + "", 78 + (Display2.screenWidth - 78) / 2 - 5, 106, 24);
        drawTextDefault(g, getString(118) + "...", 88, 119);
        drawText(g, member.intellect + "", 78 + (Display2.screenWidth - 78) / 2 - 5, 119, 24);
        drawTextDefault(g, getString(119) + "...", 88, 132);
        drawText(g, member.luck + "", 78 + (Display2.screenWidth - 78) / 2 - 5, 132, 24);
        drawText(g, getString(120) + "...", 78 + (Display2.screenWidth - 78) / 2 + 5, 80, 20);
        drawText(g, getAttack(slot) + "", 78 + (Display2.screenWidth - 78) - 5 - 5, 80, 24);
        drawText(g, getString(121) + "...", 78 + (Display2.screenWidth - 78) / 2 + 5, 93, 20);
        drawText(g, getHitRate(slot) + "", 78 + (Display2.screenWidth - 78) - 5 - 5, 93, 24);
        drawText(g, getString(122) + "...", 78 + (Display2.screenWidth - 78) / 2 + 5, 106, 20);
        drawText(g, calcDefense(slot) + "", 78 + (Display2.screenWidth - 78) - 5 - 5, 106, 24);
        drawText(g, getString(123) + "...", 78 + (Display2.screenWidth - 78) / 2 + 5, 119, 20);
        drawText(g, calcEvasion(slot) + "", 78 + (Display2.screenWidth - 78) - 5 - 5, 119, 24);
        drawTextId(g, 124, 88, 150, 20);
        drawTextId(g, 125, 88, 163, 20);
        drawTextId(g, 126, 88, 176, 20);
        drawTextId(g, 127, 88, 189, 20);
        drawTextId(g, 128, 88, 202, 20);
        drawTextId(g, 349 + 2 * (member.weapon - -7), 128, 150, 20);
        drawTextId(g, 349 + 2 * (member.armor - -48), 128, 163, 20);
        drawTextId(g, 349 + 2 * (member.helmet - -48), 128, 176, 20);
        drawTextId(g, 349 + 2 * (member.shield - -48), 128, 189, 20);
        drawTextId(g, 349 + 2 * (member.accessory - -48), 128, 202, 20);
        int[] icons = new int[5];
        icons[0] = itemRecords[member.weapon - -7][2];
        icons[1] = itemRecords[member.armor - -48][2];
        icons[2] = itemRecords[member.helmet - -48][2];
        icons[3] = itemRecords[member.shield - -48][2];
        icons[4] = itemRecords[member.accessory - -48][2];
        for (int i = 0; i < 5; i++) {
            if (icons[i] != 255) arrowSprite.drawCellAt(g, icons[i], 118, 150 + i * 13 + 2);
        }
    }

    private static void drawAnim(Graphics g, int spell, int start) {
        char cellCode = spellRecords[spell][6];
        if (spellRecords[spell][1] == 8) {
            for (int i = 0; i < 4; i++) {
                if (i < firstVisible || i >= firstVisible + visibleSlots) continue;
                mapSprite.drawFrame(g, cellCode, start, 27, 49 + (i - firstVisible) * rowHeight);
            }
        } else {
            mapSprite.drawFrame(g, cellCode, start, 27, 49 + (targetSlot - firstVisible) * rowHeight);
        }
    }

    private static void drawHeader(Graphics g, int y) {
        arrowSprite.drawCellAt(g, 20, 5, y);
        Display2.drawBytes(g, Display2.getSoftKeyLabel(28), 15, y + 7 + 1, 10);
        arrowSprite.drawCellAt(g, 21, Display2.screenWidth - 5 - 13, y);
        Display2.drawBytes(g, Display2.getSoftKeyLabel(29), Display2.screenWidth - 5 - 13 + 3, y + 7 + 1, 6);
    }

    private static void drawItemPage(Graphics g) {
        g.setColor(0); g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        headerMenu.paint(g);
        inventoryMenu.paint(g);
        keyItemMenu.paint(g);
        drawFramePanel(g, 160, 0, Display2.screenWidth - 160, 30);
        drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100);
        drawTextId(g, 49, 160 + (Display2.screenWidth - 160) / 2, 15, 3);
    }

    private void drawFullMainPage(Graphics g) {
        drawMainPage(g, -1);
    }

    private void drawMainPage(Graphics g, int badgeMode) {
        clearScreen(g);
        drawFramePanel(g, 0, 0, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, partyPanelHeight);
        drawFramePanel(g, 0, Display2.screenHeight - 21 - 24, Display2.screenWidth, 24);
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth / 3 - 4), Display2.screenHeight - 21 - 24 - 40, Display2.screenWidth / 3 - 4, 40);
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth / 3 - 4), Display2.screenHeight - 21 - 24 - 40 - 52, Display2.screenWidth / 3 - 4, 52);
        drawTextId(g, 44, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, Display2.screenHeight - 21 - 24 - 40 - 52 + 5, 20);
        drawTextId(g, 43, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, Display2.screenHeight - 21 - 24 - 40 - 52 + 5 + 14, 20);
        int stepsText = 45;
        if (Display2.textWidth(45) + Display2.textWidth(Display2.encodeText("" + gameState.steps)) > Display2.screenWidth / 3 - 4 - 10) stepsText = 46;
        drawTextId(g, stepsText, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, Display2.screenHeight - 21 - 24 - 40 - 52 + 5 + 28, 20);
        drawText(g, "" + gameState.money, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 + (Display2.screenWidth / 3 - 4 - 10), Display2.screenHeight - 21 - 24 - 40 - 52 + 5, 24);
        drawText(g, formatTime(gameState.playTime), Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 + (Display2.screenWidth / 3 - 4 - 10), Display2.screenHeight - 21 - 24 - 40 - 52 + 5 + 14, 24);
        drawText(g, "" + gameState.steps, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 + (Display2.screenWidth / 3 - 4 - 10), Display2.screenHeight - 21 - 24 - 40 - 52 + 5 + 28, 24);
        mainMenu.paint(g);
        Display2.drawTextBox(g, gameState.placeName, 5, Display2.screenHeight - 21 - 24, Display2.screenWidth - 10, 24, 0, 3);
        for (int i = 0; i < 4; i++) {
            frameSprite.palette = gameState.flags[slotOrder[i]] ? i : 4;
            frameSprite.drawSpriteEx(g, 0, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 + (Display2.screenWidth / 3 - 4 - 10 - 48 - 3 * ((Display2.screenWidth / 3 - 4 - 10 - 48) / 5)) / 2 + i * ((Display2.screenWidth / 3 - 4 - 10 - 48) / 5 + 12), Display2.screenHeight - 21 - 24 - 40 + 20 - 13, 0);
            frameSprite.palette = -1;
            drawSlotBadge(g, i, badgeMode);
        }
        drawScrollArrows(g, false);
        dirty = false;
    }

    private static void drawSlotIcon(Graphics g, int slot, int dx, int dy) {
        if (slot < firstVisible || slot >= firstVisible + visibleSlots) return;
        int r = slot - firstVisible;
        highlightSprite.drawCellAt(g, 0, 5 + dx, 5 + r * rowHeight + 13 + 7 + dy);
    }

    private static void drawSlotBadge(Graphics g, int slot, int mode) {
        if (slot < firstVisible || slot >= firstVisible + visibleSlots) return;
        BitmapHeader member = gameState.members[slot];
        int r = slot - firstVisible;
        if ((mode & 2) != 0) {
            drawText(g, getString(41) + member.level + " " + getString(26 + member.jobId), 60, 5 + r * rowHeight, 20);
            Display2.drawBytes(g, member.name, 10, 5 + r * rowHeight, 20);
            drawTextId(g, 40, 42, 5 + r * rowHeight + 13, 20);
            drawText(g, member.hp + "/" + member.maxHp, 60, 5 + r * rowHeight + 13, 20);
            drawTextId(g, 42, 42, 5 + r * rowHeight + 26, 20);
            for (int i = 0; i < 4; i++) { drawText(g, member.charges[i] + "/" + member.maxCharges[i], 60 + i * 24, 5 + r * rowHeight + 26, 20);
                drawText(g, member.charges[i + 4] + "/" + member.maxCharges[i + 4], 60 + i * 24, 5 + r * rowHeight + 39, 20); }
        }
        if ((mode & 1) != 0) spriteCache[member.spriteIndex].drawAnimated(g, frames[slot], 0, 15, 5 + r * rowHeight + 13, true);
        if ((mode & 4) != 0 && (member.status & 4) != 0) headerSprite.drawCellAt(g, 18 + animTick % 10 / 5, 5, 0 + r * rowHeight + 13 + 5);
    }

    private static void drawSlotMark(Graphics g, int slot, int x, int y) {
        if ((gameState.members[slot].status & 4) != 0) headerSprite.drawCellAt(g, 18 + animTick % 10 / 5, x, y);
    }

    private static void drawItemInfo(Graphics g, int itemId) {
        g.setColor(0); g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        short[] equipRecord;
        if (itemId >= 7 && itemId < 48) { equipRecord = weaponRecords[itemId - 7]; highlightMask = equipRecord[2]; }
        else if (itemId >= 48) { equipRecord = armorRecords[itemId - 48]; highlightMask = equipRecord[0]; }
        drawFramePanel(g, 160, 0, Display2.screenWidth - 160, 30);
        drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100);
        drawTextId(g, 49, 160 + (Display2.screenWidth - 160) / 2, 15, 3);
        Display2.drawTextBox(g, 350 + 2 * itemId, 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
        drawFramePanel(g, 0, 30, Display2.screenWidth, 24);
        drawFramePanel(g, 0, 54, Display2.screenWidth, 52);
        drawFramePanel(g, 0, 106, Display2.screenWidth, Display2.screenHeight - 21 - 38 - 30 - 24 - 52);
        char iconId = itemRecords[gameState.inventory[inventoryMenu.selected][0]][2];
        if (iconId != 255) arrowSprite.drawCellAt(g, iconId, 15 - arrowSprite.getFrameWidth(iconId) - 1, 38);
        if (gameState.inventory[inventoryMenu.selected][1] > 0) {
            drawTextIdDefault(g, 349 + 2 * gameState.inventory[inventoryMenu.selected][0], 15, 35);
            drawText(g, "" + gameState.inventory[inventoryMenu.selected][1], Display2.screenWidth / 2 - 5, 35, 24);
        }
        for (int i = 0; i < 12; i++) {
            int bit = 1 << i; if (i >= 6) bit = 256 << (i - 6);
            int x = i % 3 * Display2.screenWidth / 3 + Display2.screenWidth / 6; int y = 111 + i / 3 * 15;
            Display2.setTextColor((highlightMask & bit) != 0 ? 0 : 1); drawTextId(g, 26 + i, x, y, 17);
        }
        Display2.setTextColor(0);
    }

    private void drawItemUsePanel(Graphics g) {
        drawFramePanel(g, 0, 0, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, partyPanelHeight);
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth / 3 - 4), 0, Display2.screenWidth / 3 - 4, 30);
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth / 3 - 4), 30, Display2.screenWidth / 3 - 4, 30);
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth / 3 - 4), 60, Display2.screenWidth / 3 - 4, Display2.screenHeight - 21 - 38 - 60);
        drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100);
        Display2.drawTextBox(g, 349 + 2 * gameState.inventory[pickedSlot][0], Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, 0, Display2.screenWidth / 3 - 4 - 10, 30, 0, 3);
        Display2.drawTextBox(g, 350 + 2 * gameState.inventory[pickedSlot][0], 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
        drawTextId(g, 134, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, 45, 6);
        drawText(g, "" + gameState.inventory[pickedSlot][1], Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 + (Display2.screenWidth / 3 - 4 - 10), 45, 10);
        for (int i = 0; i < 4; i++) drawSlotBadge(g, i, -1);
        drawScrollArrows(g, false);
    }

    private void drawSpellPanel(Graphics g, int slot) {
        drawFramePanel(g, 0, 0, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, partyPanelHeight);
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth / 3 - 4), 0, Display2.screenWidth / 3 - 4, 30);
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth / 3 - 4), 30, Display2.screenWidth / 3 - 4, Display2.screenHeight - 21 - 38 - 30);
        drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100);
        byte spell = gameState.members[slot].skills[spellMenu.getRow()][spellMenu.getColumn()];
        drawTextId(g, 578 + 2 * spell, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + (Display2.screenWidth / 3 - 4) / 2, 15, 3);
        Display2.drawTextBox(g, 579 + 2 * spell, 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
        if (spell >= 1 && spell < 33) arrowSprite.drawCellAt(g, 13, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, 12);
        if (spell >= 33) arrowSprite.drawCellAt(g, 14, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, 12);
        for (int i = 0; i < 4; i++) drawSlotBadge(g, i, -1);
        spriteCache[gameState.members[slot].spriteIndex].drawAnimated(g, frames[slot], 0, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 1, 46, true);
        Display2.drawBytes(g, gameState.members[slot].name, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 24, 46, 20);
        drawText(g, getString(41) + gameState.members[slot].level, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 24, 60, 20);
        drawTextId(g, 42, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5, 80, 20);
        // small screens only have room for the selected level
        if (215 > 30 + (Display2.screenHeight - 21 - 38 - 30) - 5) {
            drawText(g, getString(41) + (spellMenu.getRow() + 1) + "... ", Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 + 10, 95, 20);
            drawText(g, "" + gameState.members[slot].charges[spellMenu.getRow()] + "/" + gameState.members[slot].maxCharges[spellMenu.getRow()], Display2.screenWidth - (Display2.screenWidth / 3 - 4) + (Display2.screenWidth / 3 - 4) - 10 - 5, 95, 24);
            return;
        }
        for (int i = 0; i < 8; i++) {
            drawText(g, getString(41) + (i + 1) + "... ", Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 + 10, 95 + i * 15, 20);
            drawText(g, "" + gameState.members[slot].charges[i] + "/" + gameState.members[slot].maxCharges[i], Display2.screenWidth - (Display2.screenWidth / 3 - 4) + (Display2.screenWidth / 3 - 4) - 10 - 5, 95 + i * 15, 24);
        }
    }

    private static void updateFirstVisible() {
        if (visibleSlots == 4) { firstVisible = 0; return; }
        int old = firstVisible;
        if (firstVisible > 4 - visibleSlots) firstVisible = 4 - visibleSlots;
        if (targetSlot < firstVisible) firstVisible = targetSlot;
        if (targetSlot > firstVisible + (visibleSlots - 1)) firstVisible = targetSlot - (visibleSlots - 1);
        if (firstVisible != old) needRepaint = true;
    }

    private static void drawScrollArrows(Graphics g, boolean cursor) {
        if (visibleSlots == 4) return;
        int t = 0; if (!cursor) t = 11;
        arrowSprite.drawCellInternal(g, 16 + t, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 - 8 - 3, 0, 0, false);
        arrowSprite.drawCellInternal(g, 15 + t, Display2.screenWidth - (Display2.screenWidth / 3 - 4) + 5 - 8 - 3, 0 + partyPanelHeight - 6, 0, false);
    }

    private static void initMainMenu() {
        setLayout(Display2.screenHeight - 21 - 24);
        byte[][] labels = new byte[8][];
        labels[0] = Display2.getText(49); labels[1] = Display2.getText(50); labels[2] = Display2.getText(108); labels[3] = Display2.getText(109); labels[4] = Display2.getText(110); labels[5] = Display2.getText(275); labels[6] = Display2.getText(276); labels[7] = Display2.getText(104);
        mainMenu = new PagedMenu(); mainMenu.bindSelection(0); mainMenu.setContent(Display2.screenWidth - (Display2.screenWidth / 3 - 4), 0, Display2.screenWidth / 3 - 4, Display2.screenHeight - 21 - 24 - 40 - 52, true, labels, null); mainMenu.visibleRows = 0; mainMenu.relayout(); mainMenu.compact = true; mainMenu.centerContent(true, false);
    }

    private static void setLayout(int height) {
        partyPanelHeight = height; visibleSlots = 4; rowHeight = (height - 10) / 4;
        if (rowHeight <= 52) { visibleSlots = (height - 10) / 52; rowHeight = (height - 10) / visibleSlots; }
        updateFirstVisible();
    }

    private static void drawStatus(Graphics g, int slot) {
        BitmapHeader member = gameState.members[slot];
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth - (5 * Display2.screenWidth >> 3) - 0), 0, Display2.screenWidth - (5 * Display2.screenWidth >> 3) - 0, 30);
        drawFramePanel(g, 0, 30, Display2.screenWidth, 36);
        drawTextId(g, 50, Display2.screenWidth - (Display2.screenWidth - (5 * Display2.screenWidth >> 3) - 0) + (Display2.screenWidth - (5 * Display2.screenWidth >> 3) - 0) / 2, 15, 3);
        Display2.drawBytes(g, member.name, 0 + Display2.screenWidth / 2 + 15 - 5 - 70, 35, 4);
        drawTextId(g, 40, 0 + Display2.screenWidth / 2 + 15 - 5 - 70, 49, 4);
        String val = "" + member.maxHp; while (val.length() < 3) val = " " + val;
        drawText(g, member.hp + "/" + val, 0 + Display2.screenWidth / 2 + 15 - 5, 49, 8);
        drawTextId(g, 26 + member.jobId, 0 + Display2.screenWidth / 2 + 15 + 5, 49, 4);
        drawText(g, getString(41) + member.level, 0 + Display2.screenWidth / 2 + 15 + 5, 35, 4);
        spriteHeight = spriteCache[member.spriteIndex].getEntryFrameHeight(frames[slot], 0);
        spriteCache[member.spriteIndex].drawAnimated(g, frames[slot], 0, 23, 48 - spriteHeight / 2, true);
        drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100);
    }

    private static void drawForgetPrompt(Graphics g, int slot) {
        drawStatus(g, slot);
        drawFramePanel(g, 0, 96, Display2.screenWidth, Display2.screenHeight - 21 - 38 - 96);
        drawTextIdDefault(g, 578 + 2 * selectedSpell, 20, 116);
        drawTextIdDefault(g, 133, 20, 136);
    }

    private static void createMagicMenus() {
        if (actionMenu == null) {
            actionMenu = new PagedMenu(); actionMenu.setContent(0, 0, 5 * Display2.screenWidth >> 3, 30, true, null, null); actionMenu.itemTexts = new byte[][] { Display2.getText(129), Display2.getText(132) };
        }
        if (spellMenu == null) {
            spellMenu = new PagedMenu(); spellMenu.setContent(0, 66, Display2.screenWidth, Display2.screenHeight - 21 - 38 - 66, true, null, null); spellMenu.leftTexts = new byte[8][]; spellMenu.itemTexts = new byte[24][]; spellMenu.icons = new int[24]; spellMenu.itemColors = new int[24];
        }
        if (forgetMenu == null) {
            forgetMenu = new PagedMenu(); forgetMenu.setContent(Display2.screenWidth - 50, 96, 50, 50, true, null, null); forgetMenu.itemTexts = new byte[][] { Display2.getText(38), Display2.getText(39) };
        }
        if (spellRowMenu == null) {
            spellRowMenu = new PagedMenu(); spellRowMenu.setContent(0, 66, Display2.screenWidth, 30, true, null, null); spellRowMenu.leftTexts = new byte[1][]; spellRowMenu.itemTexts = new byte[3][]; spellRowMenu.icons = new int[3]; spellRowMenu.itemColors = new int[3];
        }
    }

    private static void layoutMenus(int state) {
        actionMenu.setBounds(0, 0, 5 * Display2.screenWidth >> 3, 30); actionMenu.columns = 2;
        if (state != 15) { spellMenu.setBounds(0, 66, Display2.screenWidth, Display2.screenHeight - 21 - 38 - 66); spellMenu.leftExtra = 40; spellMenu.columns = 3; }
        else { spellRowMenu.setBounds(0, 66, Display2.screenWidth, 30); spellRowMenu.leftExtra = 40; spellRowMenu.columns = 3; forgetMenu.setBounds(Display2.screenWidth - 50, 96, 50, 50); forgetMenu.columns = 1; }
    }

    private static void placeMenuItems(int state) {
        if (state != 15) { fillRowLabels(spellMenu, 0, 8, cursorSlot); fillRowFlags(spellMenu, 0, 8, cursorSlot, actionMenu.selected == 0); }
        else { int r = spellMenu.getRow(); fillRowLabels(spellRowMenu, r, r + 1, cursorSlot); fillRowFlags(spellRowMenu, r, r + 1, cursorSlot, false); }
    }

    private static void resetMenuScroll(int state) {
        actionMenu.columns = 2; actionMenu.visibleRows = 0; actionMenu.rowHeight = 0; actionMenu.relayout();
        if (state != 15) { spellMenu.visibleRows = 0; spellMenu.rowHeight = 0; spellMenu.relayout(); }
        else { spellRowMenu.visibleRows = 0; spellRowMenu.rowHeight = 0; spellRowMenu.relayout(); forgetMenu.visibleRows = 0; forgetMenu.rowHeight = 0; forgetMenu.relayout(); forgetMenu.centerContent(true, true); }
    }

    private static void layoutAndReset(int state) {
        layoutMenus(state); resetMenuScroll(state);
    }

    private static void clearMenuFlags() {
        spellMenu.compact = false; spellMenu.cursor = -1; actionMenu.compact = false; actionMenu.cursor = -1;
    }

    private static void fillRowLabels(PagedMenu target, int startRow, int endRow, int slot) {
        int idx = 0;
        for (int y = startRow; y < endRow; y++) {
            target.leftTexts[idx / 3] = Display2.encodeText("L" + (y + 1) + " " + gameState.members[slot].charges[y] + "/" + gameState.members[slot].maxCharges[y]);
            for (int x = 0; x < 3; x++) {
                byte spell = gameState.members[slot].skills[y][x]; target.itemTexts[idx] = Display2.getText(578 + 2 * spell);
                if (spell >= 1 && spell < 33) target.icons[idx] = 13;
                else if (spell >= 33) target.icons[idx] = 14;
                else target.icons[idx] = -1;
                idx++;
            }
        }
    }

    private static void fillRowFlags(PagedMenu target, int startRow, int endRow, int slot, boolean forUse) {
        int idx = 0;
        for (int y = startRow; y < endRow; y++) {
            target.leftTexts[idx / 3] = Display2.encodeText("L" + (y + 1) + " " + gameState.members[slot].charges[y] + "/" + gameState.members[slot].maxCharges[y]);
            for (int x = 0; x < 3; x++) {
                byte spell = gameState.members[slot].skills[y][x];
                if (forUse && (gameState.members[slot].charges[y] == 0 || gameState.mapId == 0 && (spell == 22 || spell == 51) || spellRecords[spell][0] == 2)) target.itemColors[idx] = 1;
                else target.itemColors[idx] = 0;
                idx++;
            }
        }
    }

    private static void drawInfoPanel(Graphics g, int slot) {
        drawFramePanel(g, Display2.screenWidth - (Display2.screenWidth - (3 * Display2.screenWidth >> 2) - 0), 0, Display2.screenWidth - (3 * Display2.screenWidth >> 2) - 0, 30);
        drawTextId(g, 108, Display2.screenWidth - (Display2.screenWidth - (3 * Display2.screenWidth >> 2) - 0) + (Display2.screenWidth - (3 * Display2.screenWidth >> 2) - 0) / 2, 15, 3);
        BitmapHeader member = gameState.members[slot];
        drawFramePanel(g, 0, 30, Display2.screenWidth, Display2.screenHeight - 21 - 38 - 66 - 30);
        Display2.drawBytes(g, member.name, 0 + Display2.screenWidth / 2 - 5, 37, 24);
        drawTextId(g, 26 + member.jobId, 0 + Display2.screenWidth / 2 + 5, 37, 20);
        String val = "" + member.maxHp; while (val.length() < 3) val = " " + val;
        drawText(g, getString(40) + " " + member.hp + "/" + val, 5, 66, 20);
        drawText(g, getString(41) + member.level, 5, 80, 20);
        spriteCache[member.spriteIndex].drawAnimated(g, frames[slot], 0, 23, 37, true);
    }

    private static void createEquipMenus() {
        if (equipMenu == null) {
            equipMenu = new PagedMenu(); equipMenu.setContent(0, 0, 3 * Display2.screenWidth >> 2, 30, true, null, null); equipMenu.itemTexts = new byte[][] { Display2.getText(108), Display2.getText(135), Display2.getText(136) };
        }
        if (detailMenu == null) {
            detailMenu = new PagedMenu(); detailMenu.setContent(75, 66, 0 + Display2.screenWidth - 75, 30 + (Display2.screenHeight - 21 - 38 - 66 - 30) - 66 - 5, false, null, null); detailMenu.leftTexts = new byte[5][]; detailMenu.itemTexts = new byte[5][]; detailMenu.icons = new int[5];
            byte[][] slotNames = detailMenu.leftTexts; slotNames[0] = Display2.getText(124); slotNames[1] = Display2.getText(125); slotNames[2] = Display2.getText(126); slotNames[3] = Display2.getText(127); slotNames[4] = Display2.getText(128);
        }
        if (equipChoiceMenu == null) {
            equipChoiceMenu = new PagedMenu(); equipChoiceMenu.setContent(0, Display2.screenHeight - 21 - 38 - 66, Display2.screenWidth - 2 * Display2.screenWidth / 5, 66, true, null, null);
        }
    }

    private static void layoutPanels() {
        equipMenu.setBounds(0, 0, 3 * Display2.screenWidth >> 2, 30); equipMenu.columns = 3;
        detailMenu.setBounds(75, 66, 0 + Display2.screenWidth - 75, 30 + (Display2.screenHeight - 21 - 38 - 66 - 30) - 66 - 5); detailMenu.leftExtra = 30; detailMenu.visibleRows = 0; detailMenu.rowHeight = 14; detailMenu.columns = 1;
        equipChoiceMenu.setBounds(0, Display2.screenHeight - 21 - 38 - 66, Display2.screenWidth - 2 * Display2.screenWidth / 5, 66); equipChoiceMenu.columns = 1; equipChoiceMenu.visibleRows = 0; equipChoiceMenu.rowHeight = 14;
    }

    private static void updateStatTexts(int state) {
        currentStats[0] = getAttack(cursorSlot) + "*"; currentStats[1] = getHitRate(cursorSlot) + "*"; currentStats[2] = calcDefense(cursorSlot) + "*"; currentStats[3] = calcEvasion(cursorSlot) + "*";
        if (state == 19 && equipMenu.selected == 2) { computeStatText(cursorSlot, detailMenu.selected, -1); return; }
        if (state == 20) { computeStatText(cursorSlot, detailMenu.selected, equipChoiceMenu.selected); return; }
        statValues[0] = ""; statValues[1] = ""; statValues[2] = ""; statValues[3] = "";
    }

    private static void fillEquippedLabels() {
        byte[][] labels; labels = detailMenu.itemTexts;
        BitmapHeader member = gameState.members[cursorSlot];
        labels[0] = Display2.getText(349 + 2 * (member.weapon - -7)); labels[1] = Display2.getText(349 + 2 * (member.armor - -48)); labels[2] = Display2.getText(349 + 2 * (member.helmet - -48)); labels[3] = Display2.getText(349 + 2 * (member.shield - -48)); labels[4] = Display2.getText(349 + 2 * (member.accessory - -48));
        int[] icons; icons = detailMenu.icons;
        icons[0] = member.weapon == 0 ? -1 : itemRecords[member.weapon - -7][2]; icons[1] = member.armor == 0 ? -1 : itemRecords[member.armor - -48][2]; icons[2] = member.helmet == 0 ? -1 : itemRecords[member.helmet - -48][2]; icons[3] = member.shield == 0 ? -1 : itemRecords[member.shield - -48][2]; icons[4] = member.accessory == 0 ? -1 : itemRecords[member.accessory - -48][2];
    }

    private static void fillChoiceRows(int state) {
        if (state == 20) {
            fillChoiceLabels();
        } else { equipChoiceMenu.icons = null; equipChoiceMenu.itemTexts = null; }
    }

    private static void resetPanels() {
        equipMenu.columns = 3; equipMenu.visibleRows = 0; equipMenu.rowHeight = 0; equipMenu.relayout(); equipMenu.computeColumnOffsets();
        detailMenu.visibleRows = 0; detailMenu.rowHeight = 14; detailMenu.relayout();
        equipChoiceMenu.visibleRows = 0; equipChoiceMenu.rowHeight = 14; equipChoiceMenu.layout(false);
    }

    private static void refreshPanels(int state) {
        updateStatTexts(state); fillEquippedLabels(); fillChoiceRows(state);
    }

    private static void layoutAll() {
        layoutPanels(); resetPanels();
    }

    private static void clearPanelFlags() {
        equipChoiceMenu.compact = false; equipChoiceMenu.cursor = -1; detailMenu.compact = false; detailMenu.cursor = -1; equipMenu.compact = false; equipMenu.cursor = -1;
    }

    private static void drawStatRows(Graphics g) {
        int startY = Display2.screenHeight - 21 - 38 - 66 + 5 + 0;
        int top = Display2.screenHeight - 21 - 38 - 66;
        drawFramePanel(g, Display2.screenWidth - 2 * Display2.screenWidth / 5, top, 2 * Display2.screenWidth / 5, 66);
        int leftX = Display2.screenWidth - 2 * Display2.screenWidth / 5 + 5; int rightX = Display2.screenWidth - 2 * Display2.screenWidth / 5 + 2 * Display2.screenWidth / 5 - 5;
        int middleX = leftX + 30 + (rightX - leftX - 30) / 2;
        for (int i = 0; i < 4; i++) { drawTextIdDefault(g, 120 + i, leftX, startY + i * 14); }
        for (int i = 0; i < 4; i++) {
            Display2.setTextColor(0); drawText(g, currentStats[i], middleX, startY + i * 14, 24);
            byte[] v = Display2.encodeText(statValues[i]); Display2.setTextColor(statColors[i]); Display2.drawBytes(g, v, rightX, startY + i * 14, 24);
        }
        Display2.setTextColor(0);
    }

    private static void drawPanels(Graphics g, boolean showDescription) {
        equipMenu.paint(g); equipChoiceMenu.paint(g); drawStatRows(g); drawFramePanelColored(g, 0, Display2.screenHeight - 21 - 38, Display2.screenWidth, 38, 658100);
        if (showDescription && equipChoices != null && equipChoiceMenu.selected >= 0 && equipChoiceMenu.selected < equipChoices.length)
            Display2.drawTextBox(g, 350 + 2 * equipChoices[equipChoiceMenu.selected][0], 5, Display2.screenHeight - 21 - 38, Display2.screenWidth - 10, 38, 0, 6);
        detailMenu.paint(g);
    }

    private static void computeStatText(int slot, int equipSlot, int cursorPos) {
        short itemId = (cursorPos == -1) ? -1 : equipChoices[cursorPos][0];
        int curAttack = getAttack(slot), curHitRate = getHitRate(slot);
        int curDefense = calcDefense(slot), curEvasion = calcEvasion(slot);
        int newAttack = curAttack, newHitRate = curHitRate, newDefense = curDefense, newEvasion = curEvasion;
        int attackColor = 0, hitRateColor = 0, defenseColor = 0, evasionColor = 0;
        if (equipSlot == 0) {
            int equipId = (itemId != -1) ? itemId - 7 : 0;
            newAttack = calcAttack(slot, (byte) equipId); newHitRate = calcHitRate(slot, (byte) equipId);
            if (newAttack < curAttack) attackColor = 3; else if (newAttack > curAttack) attackColor = 2;
            if (newHitRate < curHitRate) hitRateColor = 3; else if (newHitRate > curHitRate) hitRateColor = 2;
        } else {
            int equipId = (itemId != -1) ? itemId - 48 : 0;
            newDefense = calcDefenseWith(slot, equipSlot, (byte) equipId); newEvasion = calcEvasionWith(slot, equipSlot, (byte) equipId);
            if (newDefense < curDefense) defenseColor = 3; else if (newDefense > curDefense) defenseColor = 2;
            if (newEvasion < curEvasion) evasionColor = 3; else if (newEvasion > curEvasion) evasionColor = 2;
        }
        statValues[0] = newAttack + ""; statColors[0] = attackColor;
        statValues[1] = newHitRate + ""; statColors[1] = hitRateColor;
        statValues[2] = newDefense + ""; statColors[2] = defenseColor;
        statValues[3] = newEvasion + ""; statColors[3] = evasionColor;
    }

    private static void fillChoiceLabels() {
        byte[][] labels = new byte[equipChoices.length][]; int[] icons = new int[equipChoices.length];
        for (int i = 0; i < equipChoices.length; i++) {
            short itemId = equipChoices[i][0]; char iconId = itemRecords[itemId][2];
            labels[i] = Display2.getText(349 + 2 * itemId); icons[i] = iconId != 255 ? iconId : -1;
        }
        equipChoiceMenu.itemTexts = labels; equipChoiceMenu.icons = icons;
    }
}

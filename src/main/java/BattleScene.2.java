public final class BattleScene extends GameScreen implements Runnable {

    public static SpriteSheet2 attackerUnit;
    public static SpriteSheet2 defenderUnit;
    public static int cooldown;
    public static int actionCounter;
    public static int frameCounter2;
    public static int[][] unitStats = new int[4][8];
    public static int frameTick = 0;
    public static SpriteSheet2 activeFighter;
    public static int stageIndex;
    public static int level;
    private int phaseIndex;
    public static int[][] slotStates;
    private int[] orderBuffer;
    public static byte[] frames;
    public static byte[] rowStates = {0, 0, 0, 0};
    public static byte[][] keyBits;
    public static byte[][] dataTables;
    public static byte[] extraData;
    public static int[] flags;
    public static short[] offsetX;
    public static byte[] offsetY;
    public static boolean[] slotActed;
    public static int activeSlot = 0;
    public static int animFrame = 0;
    public static int currentAction;
    public static int confirmCount = 0;
    public static int flagTicks = 0;
    public static int[] enemyHpDelta;
    public static int[] damageTable;
    private static int[][] hitHistory = new int[4][2];
    public static short[][] slotData;
    public static int[][] enemyStats;
    static PagedMenu actionPanel;
    static PagedMenu activeCursor;
    static PagedMenu itemPanel;
    static PagedMenu confirmMenu;
    int focusIndex;
    public static int[] enemyHp;
    static byte[][] monsterData;
    public static byte[][][] skillData;
    public static short[][] equipData;
    public static byte[][] groupMembers;
    public static byte[][] eventBytes;
    private static byte[][] stageData;
    public static int[] bonusTable;
    public static int maxSlot;

    // Applies the effect of an item to a party slot, or to an enemy slot when bit 2 of targetFlags is set
    private static void applyItemEffect(byte targetFlags, int slot, int itemId) {
        if ((targetFlags & 2) != 0) {
            if (damageTable[slot] == 10000 || damageTable[slot] == 0) {
                return;
            }
        } else if (enemyHpDelta[slot] == 10000 || enemyHpDelta[slot] == 0) {
            return;
        }
        // Party targets return early when their enemyHpDelta entry is 0 or 10000, enemy targets
        // when their damageTable entry is; every handled effect that succeeds writes 0 there, and
        // 10000 marks a target the effect could not change.
        switch (GameScreen.itemData[itemId][4]) {
            case 3:
            case 18:
                if ((targetFlags & 2) != 0) {
                    // Enemy slots share keyBits rows with the party, offset by 4, so enemy 0 uses
                    // row 4; the cure therefore acts on slot + 4.
                    cureStatus((byte) GameScreen.itemData[itemId][2], slot + 4);
                    damageTable[slot] = 0;
                    break;
                }
                cureStatus((byte) GameScreen.itemData[itemId][2], slot);
                // When bit 0 of the item's value is set, the member's ailmentTurns is also cleared
                // and the status display is refreshed.
                if ((GameScreen.itemData[itemId][2] & 1) != 0) {
                    GameScreen.gameState.members[slot].ailmentTurns = 0;
                    updateStatusDisplay();
                }
                enemyHpDelta[slot] = 0;
                break;
            case 4:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    if (enemyStats[slot][25] <= 0) {
                        damageTable[slot] = 10000;
                        return;
                    }
                    enemyStats[slot][25] = enemyStats[slot][25] - 1;
                    break;
                }
                enemyHpDelta[slot] = 0;
                // unitStats[slot][7] is kept in 0..2. Case 4 steps it down and case 12 steps it
                // up, and each returns with 10000 once the limit is already reached.
                if (unitStats[slot][7] <= 0) {
                    enemyHpDelta[slot] = 10000;
                    return;
                }
                // Stepping from 2 back to 1 undoes a raise made by case 12. That raise set the
                // 0x100 bit and saved the earlier flags in enemyHp.
                if (unitStats[slot][7] >= 2) {
                    unitStats[slot][7] = 1;
                    if ((flags[slot] & 0x100) != 0) {
                        // Masking with 0x6ff clears the 0x100 bit and every bit above 0x400. Bits
                        // 1 and 2, the 6 mask, are kept through every flag rewrite in this method.
                        flags[slot] &= 0x6ff;
                        // Restore the flags saved before the change
                        if (enemyHp[slot] != 0) {
                            flags[slot] = enemyHp[slot] | flags[slot] & 6;
                            enemyHp[slot] = 0;
                        }
                    }
                    break;
                }
                // Stepping from 1 to 0 saves the current flags, minus bits 1 and 2, in enemyHp, so
                // that case 12 can restore them later. Flags become 0x200 with bits 1 and 2 kept.
                // Example: flags 0x0C become 0x204, with 0x08 saved.
                unitStats[slot][7] = 0;
                enemyHp[slot] = flags[slot] & ~6;
                flags[slot] = 0x200 | flags[slot] & 6;
                break;
            case 5:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    // enemyStats[slot][8] never goes below 0. If it is already 0 the item has no
                    // effect and the slot is marked 10000.
                    if (enemyStats[slot][8] <= 0) {
                        damageTable[slot] = 10000;
                        return;
                    }
                    enemyStats[slot][8] -= GameScreen.itemData[itemId][2];
                    if (enemyStats[slot][8] <= 0) {
                        enemyStats[slot][8] = 0;
                    }
                }
                break;
            case 8:
                if ((targetFlags & 2) == 0) {
                    clearStatusBits((byte) GameScreen.itemData[itemId][2], slot);
                    if ((GameScreen.itemData[itemId][2] & 1) == 0) {
                        enemyHpDelta[slot] = 0;
                        break;
                    }
                    // Item 29 also returns the slot's row animation to the idle state 0.
                    if (itemId == 29) {
                        rowStates[slot] = 0;
                    }
                }
                break;
            case 9:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][11] += GameScreen.itemData[itemId][2];
                    // These increases are capped at 255, and the decreases in cases 5 and 14 stop
                    // at 0, so the stats stay within a byte range.
                    if (enemyStats[slot][11] >= 255) {
                        enemyStats[slot][11] = 255;
                    }
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][1] += GameScreen.itemData[itemId][2];
                if (unitStats[slot][1] >= 255) {
                    unitStats[slot][1] = 255;
                }
                flags[slot] = 1 | flags[slot] & 6;
                break;
            case 10:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][21] = enemyStats[slot][21] | GameScreen.itemData[itemId][2];
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][6] |= GameScreen.itemData[itemId][2];
                // Only these item ids set one of the single display bits 8, 0x10, 0x20, 0x40 or
                // 0x80. Any other id in this group changes unitStats[slot][6] but leaves flags as
                // they were.
                if (itemId == 7) {
                    flags[slot] = 8 | flags[slot] & 6;
                } else if (itemId == 11) {
                    flags[slot] = 0x10 | flags[slot] & 6;
                } else if (itemId == 15) {
                    flags[slot] = 0x20 | flags[slot] & 6;
                } else if (itemId == 27) {
                    flags[slot] = 0x40 | flags[slot] & 6;
                } else if (itemId == 31) {
                    flags[slot] = 0x80 | flags[slot] & 6;
                }
                break;
            case 11:
                if ((targetFlags & 2) == 0) {
                    enemyHpDelta[slot] = 0;
                    unitStats[slot][3] += GameScreen.itemData[itemId][2];
                    if (unitStats[slot][3] > 255) {
                        unitStats[slot][3] = 255;
                    }
                    unitStats[slot][2] += GameScreen.itemData[itemId][8];
                    if (unitStats[slot][2] > 255) {
                        unitStats[slot][2] = 255;
                    }
                }
                break;
            case 12:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    if (enemyStats[slot][25] >= 2) {
                        damageTable[slot] = 10000;
                        return;
                    }
                    enemyStats[slot][25] = enemyStats[slot][25] + 1;
                    break;
                }
                enemyHpDelta[slot] = 0;
                if (unitStats[slot][7] >= 2) {
                    enemyHpDelta[slot] = 10000;
                    return;
                }
                if (unitStats[slot][7] <= 0) {
                    unitStats[slot][7] = 1;
                    // This mirrors case 4: stepping from 0 up to 1 cancels the lowered state
                    // marked by 0x200 and restores the flags saved in enemyHp, if any were saved.
                    if ((flags[slot] & 0x200) != 0) {
                        flags[slot] &= 0x5ff;
                        // Restore the flags saved before the change
                        if (enemyHp[slot] != 0) {
                            flags[slot] = enemyHp[slot] | flags[slot] & 6;
                            enemyHp[slot] = 0;
                        }
                    }
                    break;
                }
                // Stepping from 1 to 2 saves the flags, minus bits 1 and 2, in enemyHp and marks
                // the slot with 0x100.
                unitStats[slot][7] = 2;
                enemyHp[slot] = flags[slot] & ~6;
                flags[slot] = 0x100 | flags[slot] & 6;
                break;
            case 13:
                if ((targetFlags & 2) == 0) {
                    enemyHpDelta[slot] = 0;
                    unitStats[slot][3] += GameScreen.itemData[itemId][2];
                    if (unitStats[slot][3] >= 255) {
                        unitStats[slot][3] = 255;
                    }
                }
                break;
            case 14:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][10] -= GameScreen.itemData[itemId][2];
                    if (enemyStats[slot][10] <= 0) {
                        enemyStats[slot][10] = 0;
                    }
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][0] -= GameScreen.itemData[itemId][2];
                if (unitStats[slot][0] <= 0) {
                    unitStats[slot][0] = 0;
                }
                break;
            case 15:
                if ((targetFlags & 2) != 0) {
                    // The enemy branch resets the enemy's keyBits row at slot + 4. It does not
                    // touch damageTable, so a later call with the same slot is not blocked by the
                    // 0/10000 check.
                    enemyStats[slot][24] = 0;
                    for (int i = 0; i < keyBits[slot + 4].length; i++) {
                        keyBits[slot + 4][i] = 0;
                    }
                    break;
                }
                GameScreen.gameState.members[slot].status = 0;
                for (int i = 0; i < keyBits[slot].length; i++) {
                    keyBits[slot][i] = 0;
                }
                break;
            case 16:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][10] += GameScreen.itemData[itemId][2];
                    if (enemyStats[slot][10] >= 255) {
                        enemyStats[slot][10] = 255;
                    }
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][0] += GameScreen.itemData[itemId][2];
                if (unitStats[slot][0] >= 255) {
                    unitStats[slot][0] = 255;
                }
                // Item 4 sets bit 1 and other items in this group set bit 2. These are the two
                // bits that the 6 mask keeps in every flag rewrite.
                if (itemId == 4) {
                    flags[slot] = flags[slot] | 2;
                    break;
                }
                flags[slot] = flags[slot] | 4;
                break;
            case 17:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][21] = 0;
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][6] = 0;
                // Clearing resets the saved flags in enemyHp to 0, so a later step by case 4 or
                // case 12 has nothing to restore.
                flags[slot] = 1024 | flags[slot] & 6;
                enemyHp[slot] = 0;
                break;
            default:
                break;
        }
        // Only party slots are refreshed; enemy changes are not redrawn here.
        if ((targetFlags & 2) == 0) {
            refreshMember(slot);
        }
    }

    // Looks for the next (or previous) party member whose status allows acting
    private static void findNextMember(boolean forward) {
        if (forward) {
            // The result is left in animFrame: -1 means no later member can act, -2 means no
            // earlier one can. Any member whose status shares a bit with 0x33 is skipped.
            animFrame = -1;
            for (int i = activeSlot + 1; i < 4; i++) {
                if ((GameScreen.gameState.members[i].status & 0x33) == 0) {
                    animFrame = i;
                    return;
                }
            }
            return;
        }
        animFrame = -2;
        for (int i = activeSlot - 1; i >= 0; i--) {
            if ((GameScreen.gameState.members[i].status & 0x33) == 0) {
                animFrame = i;
                return;
            }
        }
    }

    // Moves the slot forward by 6 until it reaches 24; true when done
    private static boolean stepForward(int slot) {
        rowStates[slot] = 4;
        if (offsetX[slot] == 24) {
            rowStates[slot] = 0;
            frames[slot] = 0;
            return true;
        }
        frames[slot]++;
        offsetX[slot] += 6;
        // Clamping to 24 means the next call matches the == 24 test exactly and finishes, even
        // when the step overshoots.
        if (offsetX[slot] >= 24) {
            offsetX[slot] = 24;
        }
        return false;
    }

    // Moves the slot back by 6 until it reaches 0; true when done
    private static boolean stepBack(int slot) {
        rowStates[slot] = 5;
        // The test uses <= 0 because offsetX is not clamped here and can drop below zero.
        if (offsetX[slot] <= 0) {
            frames[slot] = 0;
            rowStates[slot] = 0;
            return true;
        }
        frames[slot]++;
        offsetX[slot] -= 6;
        return false;
    }

    private static boolean stepWait(int slot) {
        int remaining = actionCounter - 10;
        rowStates[slot] = 10;
        if (remaining > 0) {
            frames[slot] = 0;
            return true;
        }
        frames[slot]++;
        return false;
    }

    // Moves every able party member back; true once all of them are far enough
    private static boolean stepRetreatAll() {
        boolean done = true;
        for (int i = 0; i < 4; i++) {
            if ((GameScreen.gameState.members[i].status & 3) == 0) {
                frames[i]++;
                rowStates[i] = 5;
                offsetX[i] -= 12;
                // Every able member keeps moving 12 per call until screenWidth - 50 + i*5 -
                // offsetX is past screenWidth. With i = 0 that happens once offsetX is below -50,
                // after 5 calls when starting from 0.
                if (Display2.screenWidth - 50 + i * 5 - offsetX[i] <= Display2.screenWidth) {
                    done = false;
                }
            }
        }
        return done;
    }

    // Plays the attack motion, then picks the follow-up state from slotStates
    private static boolean stepAttack(int slot) {
        slotActed[slot] = false;
        rowStates[slot] = 7;
        if (frames[slot] == 0) {
            Display2.startEffect(132);
            offsetX[slot]--;
        }
        if (frames[slot] == 2) {
            offsetX[slot] += 2;
        }
        if (frames[slot] == 3) {
            offsetX[slot]--;
        }
        if (frames[slot] >= 8) {
            frames[slot] = 0;
            byte nextState;
            // Follow-up states: slotStates 0 or 2 gives 3, 1 gives 9, and 3 gives 6 and sets
            // slotActed; any other value returns the slot to idle.
            if (slotStates[slot][0] != 0 && slotStates[slot][0] != 2) {
                if (slotStates[slot][0] == 1) {
                    nextState = 9;
                } else if (slotStates[slot][0] == 3) {
                    slotActed[slot] = true;
                    nextState = 6;
                } else {
                    nextState = 0;
                }
            } else {
                nextState = 3;
            }
            rowStates[slot] = nextState;
            return true;
        }
        frames[slot]++;
        return false;
    }

    // Plays the recoil motion from a table of {x, y} steps
    private static boolean stepRecoil(int slot) {
        rowStates[slot] = 8;
        // This table has 10 entries, which matches the end test of frames > 9. All of the x
        // movement, 4 × 6 = 24 in total, happens in frames 1 to 4.
        int[][] motion = {{0, 0}, {6, 2}, {6, 1}, {6, -1}, {6, -2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        if (frames[slot] > 9) {
            frames[slot] = 0;
            return true;
        }
        offsetX[slot] += motion[frames[slot]][0];
        offsetY[slot] += motion[frames[slot]][1];
        frames[slot]++;
        return false;
    }

    private static boolean stepShake() {
        if (flagTicks == 7) {
            flagTicks = 0;
            return true;
        }
        // Frames 1 and 3 set the offset to 8, frame 2 adds 4, and every other frame resets it to
        // 0. After 7 ticks the counter returns to 0 and the method reports that it has finished.
        confirmCount = flagTicks != 1 && flagTicks != 3 ? flagTicks == 2 ? confirmCount + 4 : 0 : 8;
        flagTicks++;
        return false;
    }

    public final boolean isFinished() {
        return currentValue != 28;
    }

    private static int effectFrames(SpriteSheet2 spriteData) {
        return spriteData.frameHeight(0, 0) - spriteData.frameOffsetY(0);
    }

    private static int effectSpan(SpriteSheet2 spriteData) {
        return spriteData.frameWidth(0, 0) - spriteData.frameOffsetX(0);
    }

    public final void syncValue() {
        if (currentValue != targetValue) {
            // focusIndex is reset to -1 on every state change except a change into state 19.
            if (targetValue != 19) {
                focusIndex = -1;
            }
            // Tear down the menus of the state being left
            if (currentValue == 1) {
                GameScreen.deactivateMenu(actionPanel);
                GameScreen.setHints(149, 150);
            }

            if (currentValue == 6) {
                GameScreen.setHints(-2, -2);
            }
            if (currentValue == 3) {
                GameScreen.deactivateMenu(activeCursor);
            }
            if (currentValue == 4) {
                GameScreen.deactivateMenu(itemPanel);
                GameScreen.deactivateMenu(confirmMenu);
            }
            // Leaving menus are closed first, and only then are entering menus opened. Otherwise a
            // menu shared by both states could be opened and then immediately closed again.
            if (targetValue == 28) {
                clearMenus();
            }
            // Restore the last cursor position when activating the menu
            if (targetValue == 1) {
                activateMenu(actionPanel);
                actionPanel.setSelected(hitHistory[activeSlot][0]);
                // First party member that is not able to act
                maxSlot = 0;
                // maxSlot stops at the first member whose status has neither bit 0 nor bit 1 set.
                // If all four have one of those bits, it ends at 4. Example: if only member 0 has
                // status bit 0 set, maxSlot is 1.
                while (maxSlot < 4 && (GameScreen.gameState.members[maxSlot].status & 3) != 0) {
                    maxSlot++;
                }

                if (activeSlot > maxSlot) {
                    GameScreen.setHints(149, 150);
                } else {
                    GameScreen.setHints(149, -1);
                }
            }
            if (targetValue == 3) {
                actionPanel.visible = false;
                activateMenu(activeCursor);
                activeCursor.setSelected(hitHistory[activeSlot][1]);
            }
            // Negative saved positions belong to the second menu, offset by 100
            if (targetValue == 4) {
                actionPanel.visible = false;
                // Saved positions from 0 upward belong to itemPanel. For negative values,
                // confirmMenu receives 100 plus the value, so -97 selects entry 3.
                if (hitHistory[activeSlot][1] >= 0) {
                    activateMenu(itemPanel);
                    itemPanel.setSelected(hitHistory[activeSlot][1]);
                } else {
                    activateMenu(confirmMenu);
                    confirmMenu.setSelected(100 + hitHistory[activeSlot][1]);
                }
            }
        }

        // The base class only updates its state after the menus have been set up for both the old
        // state and the new one.
        super.syncValue();
    }

    public BattleScene() {
        short[] defaultIds = {-1, -1, -1, -1};
        orderBuffer = new int[4];
        level = -1;

        ResourceReader.open("cp", 30, GameScreen.colorIndex);

        byte[] data = ResourceReader.readChunk(15);
        // Each chunk that starts with a count is read as a 2-byte count followed by fixed-size
        // records. A slotData record is 25 bytes: 4 single bytes, 3 shorts of 2 bytes each, then
        // 15 single bytes.
        int count = ByteUtils.readShort(data, 0);
        int pos = 2;
        slotData = new short[count][22];
        for (int i = 0; i < slotData.length; i++) {
            // Masking with 0xff reads each byte as 0..255 rather than as a signed value.
            slotData[i][0] = (short) (data[pos++] & 0xff);
            slotData[i][1] = (short) (data[pos++] & 0xff);
            slotData[i][2] = (short) (data[pos++] & 0xff);
            slotData[i][3] = (short) (data[pos++] & 0xff);
            slotData[i][4] = (short) ByteUtils.readShort(data, pos); pos += 2;
            slotData[i][5] = (short) ByteUtils.readShort(data, pos); pos += 2;
            slotData[i][6] = (short) ByteUtils.readShort(data, pos); pos += 2;
            slotData[i][7] = (short) (data[pos++] & 0xff);
            slotData[i][8] = (short) (data[pos++] & 0xff);
            slotData[i][9] = (short) (data[pos++] & 0xff);
            slotData[i][10] = (short) (data[pos++] & 0xff);
            slotData[i][11] = (short) (data[pos++] & 0xff);
            slotData[i][12] = (short) (data[pos++] & 0xff);
            slotData[i][13] = (short) (data[pos++] & 0xff);
            slotData[i][14] = (short) (data[pos++] & 0xff);
            slotData[i][15] = (short) (data[pos++] & 0xff);
            slotData[i][16] = (short) (data[pos++] & 0xff);
            slotData[i][17] = (short) (data[pos++] & 0xff);
            slotData[i][18] = (short) (data[pos++] & 0xff);
            slotData[i][19] = (short) (data[pos++] & 0xff);
            slotData[i][20] = (short) (data[pos++] & 0xff);
            slotData[i][21] = (short) (data[pos++] & 0xff);
        }

        data = ResourceReader.readChunk(16);
        count = ByteUtils.readShort(data, 0);
        pos = 2;
        equipData = new short[count][16];
        for (int i = 0; i < equipData.length; i++) {
            equipData[i][0] = (short) (data[pos++] & 0xff);
            equipData[i][1] = (short) (data[pos++] & 0xff);
            equipData[i][2] = (short) (data[pos++] & 0xff);
            equipData[i][3] = (short) (data[pos++] & 0xff);
            equipData[i][4] = (short) (data[pos++] & 0xff);
            equipData[i][5] = (short) (data[pos++] & 0xff);
            equipData[i][6] = (short) (data[pos++] & 0xff);
            equipData[i][7] = (short) (data[pos++] & 0xff);
            equipData[i][8] = (short) (data[pos++] & 0xff);
            equipData[i][9] = (short) (data[pos++] & 0xff);
            equipData[i][10] = (short) (data[pos++] & 0xff);
            equipData[i][11] = (short) (data[pos++] & 0xff);
            equipData[i][12] = (short) (data[pos++] & 0xff);
            equipData[i][13] = (short) (data[pos++] & 0xff);
            equipData[i][14] = (short) (data[pos++] & 0xff);
            equipData[i][15] = (short) (data[pos++] & 0xff);
        }

        // Skill data
        data = ResourceReader.readChunk(4);
        pos = 0;
        // This chunk has no count field. It must hold at least 6 × 49 × 14 = 4116 bytes.
        skillData = new byte[6][49][14];
        for (int i = 0; i < skillData.length; i++) {
            for (int j = 0; j < skillData[i].length; j++) {
                for (int k = 0; k < skillData[i][j].length; k++) {
                    skillData[i][j][k] = data[pos++];
                }
            }
        }

        data = ResourceReader.readChunk(20);
        pos = 0;
        monsterData = new byte[12][2];
        for (int i = 0; i < monsterData.length; i++) {
            for (int j = 0; j < monsterData[i].length; j++) {
                monsterData[i][j] = data[pos++];
            }
        }

        // Each row: a length byte, then pairs of bytes
        data = ResourceReader.readChunk(21);
        pos = 0;
        groupMembers = new byte[5][];
        eventBytes = new byte[5][0];
        for (int i = 0; i < groupMembers.length; i++) {
            // The length byte counts pairs, so each row takes 1 + 2 × len bytes. A length byte of
            // 128 or more reads as negative and makes the array allocation throw.
            int len = (int) data[pos++];
            groupMembers[i] = new byte[len];
            eventBytes[i] = new byte[len];
            for (int j = 0; j < groupMembers[i].length; j++) {
                groupMembers[i][j] = data[pos++];
                eventBytes[i][j] = data[pos++];
            }
        }

        data = ResourceReader.readChunk(22);
        count = ByteUtils.readShort(data, 0);
        pos = 2;
        stageData = new byte[count][3];
        for (int i = 0; i < stageData.length; i++) {
            for (int j = 0; j < stageData[i].length; j++) {
                stageData[i][j] = data[pos++];
            }
        }

        data = ResourceReader.readChunk(23);
        count = ByteUtils.readShort(data, 0);
        pos = 2;
        bonusTable = new int[count];
        for (int i = 0; i < bonusTable.length; i++) {
            bonusTable[i] = ByteUtils.readInt(data, pos);
            pos += 4;
        }

        frames = new byte[4];
        offsetX = new short[4];
        offsetY = new byte[4];
        slotActed = new boolean[4];
        slotStates = new int[4][3];

        keyBits = new byte[13][8];
        dataTables = new byte[13][8];
        extraData = new byte[13];
        // unitStats is allocated again here, which discards any values kept from an earlier
        // battle.
        unitStats = new int[4][8];
        flags = new int[4];
        enemyHp = new int[4];

        // Close streams
        ResourceReader.close();
    }

    public final void setStage(int newStage, int newPhase) {
        // Set new stage/phase
        stageIndex = newStage;
        this.phaseIndex = newPhase;

        GameScreen.focusPos = 0;
    }
}

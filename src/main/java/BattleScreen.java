import javax.microedition.lcdui.Graphics;

public final class BattleScreen extends GameScreen implements Runnable {

    public static SpriteSheet2 unitSheet1;
    public static SpriteSheet2 unitSheet2;
    public static int[] result = {0, 0, 0};
    public static int[][] unitStats = new int[4][8];
    public static int frame = 0;
    public static int battleEnemyId;
    private static SpriteSheet2[] unitSheets = new SpriteSheet2[4];
    public static byte[][] saveBytes;
    public static byte[] saveBytes2;
    public static int phase = 0;
    public static Graphics uiGraphics;
    public static int[][] enemyStats;
    public static short[][] enemyGroupData;

    // Enemy AI: decide on an action for a given enemy slot, update target state
    private static void decideAction(int enemy) {
        // Bits above 0x7f mark a special status. While one is set, each turn has a 25% chance to
        // apply status -128 to this enemy. Enemy slots are offset by 4 because indices 0 to 3
        // belong to the party.
        if ((enemyStats[enemy][24] & ~0x7f) != 0 && (GameScreen.random.nextInt() >>> 1) % 100 < 25) {
            applyStatus((byte) -128, enemy + 4);
        }
        // High status bits set: attack a random target from the full list
        if ((enemyStats[enemy][24] & ~0x7f) != 0) {
            int[] targets = collectTargets();
            enemyStats[enemy][31] = targets[(GameScreen.random.nextInt() >>> 1) % targets.length];
            enemyStats[enemy][30] = 0;
            return;
        }
        int enemyLevel = enemyStats[enemy][8];
        int partyLevel = GameScreen.gameState.members[0].level * 2;
        // (nextInt() >>> 1) clears the sign bit, so every "% n" roll in this class falls in
        // 0..n-1.
        int levelRoll = (GameScreen.random.nextInt() >>> 1) % 50;
        // Action 3 depends on the encounter flag and the level gap to the party
        if ((GameScreen.encounterData[battleEnemyId * 15 + 1] & 0xff) == 0 && enemyLevel != 255 && enemyLevel - partyLevel + levelRoll < 80) {
            enemyStats[enemy][30] = 3;
            return;
        }
        // Choose target among the party members that can still be attacked
        int aliveCount = 0;
        for (int member = 0; member < 4; member++) {
            if ((GameScreen.gameState.members[member].status & 3) == 0) {
                aliveCount++;
            }
        }
        int[] alive = new int[aliveCount];
        int next = 0;
        for (int member = 0; member < 4; member++) {
            if ((GameScreen.gameState.members[member].status & 3) == 0) {
                alive[next] = member;
                next++;
            }
        }
        // Walks the alive members in order, taking each with a 50% chance. With four alive, the
        // odds are 1/2, 1/4, 1/8, and the last member also gets the leftover 1/8.
        enemyStats[enemy][31] = -1;
        for (int index = 0; index < alive.length; index++) {
            if ((GameScreen.random.nextInt() >>> 1) % 2 == 0) {
                enemyStats[enemy][31] = alive[index];
                break;
            }
        }
        if (enemyStats[enemy][31] == -1) {
            enemyStats[enemy][31] = alive[alive.length - 1];
        }

        // Action: first or second skill list in rotation, else plain attack
        if (enemyStats[enemy][3] < enemyGroupData.length - 1) {
            // Status bit 0x40 blocks list 1 but not list 2.
            if ((GameScreen.random.nextInt() >>> 1) % 129 < enemyGroupData[enemyStats[enemy][3]][0] && (enemyStats[enemy][24] & 0x40) == 0) {
                enemyStats[enemy][30] = 1;
                // Field 28 is the rotation cursor for list 1. The skill is read before the cursor
                // moves, so the next turn uses the next non-255 entry.
                enemyStats[enemy][9] = enemyGroupData[enemyStats[enemy][3]][enemyStats[enemy][28] + 2];
                do {
                    enemyStats[enemy][28]++;
                    if (enemyGroupData[enemyStats[enemy][3]][enemyStats[enemy][28] + 2] != 255) {
                        return;
                    }
                } while (enemyStats[enemy][28] + 2 < 10);
                enemyStats[enemy][28] = 0;
                return;
            }
            if ((GameScreen.random.nextInt() >>> 1) % 129 < enemyGroupData[enemyStats[enemy][3]][1]) {
                enemyStats[enemy][30] = 2;
                // Field 29 is the rotation cursor for list 2 and works like field 28, wrapping
                // past column 14.
                enemyStats[enemy][9] = enemyGroupData[enemyStats[enemy][3]][enemyStats[enemy][29] + 11];
                do {
                    enemyStats[enemy][29]++;
                    if (enemyGroupData[enemyStats[enemy][3]][enemyStats[enemy][29] + 11] != 255) {
                        return;
                    }
                } while (enemyStats[enemy][29] + 11 < 15);
                enemyStats[enemy][29] = 0;
                return;
            }
        }
        enemyStats[enemy][30] = 0;
    }

    // Apply damage calculation between attacker and defender; stores damage, hits and criticals in result
    private static void calculateAttack(boolean attackerIsParty, boolean defenderIsParty, int attacker, int defender) {
        byte raceBonus = 0;
        int attack;
        int accuracy;
        int hits;
        int criticalRate;
        int hitMode;
        byte statusElement;
        byte statusOnHit;
        byte elementBonus;
        byte attackerStatus;
        if (attackerIsParty) {
            attack = unitStats[attacker][3] + GameScreen.getAttackBonus(attacker);
            if (attack >= 255) {
                attack = 255;
            }
            accuracy = unitStats[attacker][2] + GameScreen.getAccuracyBonus(attacker);
            if (accuracy >= 255) {
                accuracy = 255;
            }
            // Each 32 points of accuracy adds one hit; for example, accuracy 100 gives 4 hits.
            hits = (byte) (accuracy / 32 + 1);
            int rate;
            // Jobs 2 and 8 with weapon 0 use the unarmed rule. For everyone else, the weapon id
            // doubles as the critical rate.
            if (GameScreen.gameState.members[attacker].jobId != 2 && GameScreen.gameState.members[attacker].jobId != 8 || GameScreen.gameState.members[attacker].weaponId != 0) {
                rate = GameScreen.gameState.members[attacker].weaponId;
            } else {
                // Unarmed for jobs 2 and 8: double hits, rate from level
                hits *= 2;
                rate = GameScreen.gameState.members[attacker].level * 2;
            }
            criticalRate = rate;
            hitMode = unitStats[attacker][7];
            statusElement = 0;
            statusOnHit = 0;
            elementBonus = (byte) GameScreen.weaponTable[GameScreen.gameState.members[attacker].weaponId][6];
            raceBonus = (byte) GameScreen.weaponTable[GameScreen.gameState.members[attacker].weaponId][7];
            attackerStatus = GameScreen.gameState.members[attacker].status;
        } else {
            attack = enemyStats[attacker][14];
            hits = enemyStats[attacker][12];
            hitMode = enemyStats[attacker][25];
            accuracy = enemyStats[attacker][13];
            criticalRate = enemyStats[attacker][15];
            statusElement = (byte) enemyStats[attacker][16];
            statusOnHit = (byte) enemyStats[attacker][17];
            elementBonus = 0;
            attackerStatus = (byte) enemyStats[attacker][24];
        }

        // Determine defender stats
        int evasion;
        int defense;
        int statusResistance;
        int defenderRace;
        int defenderWeakness;
        int statusImmunity;
        byte defenderStatus;
        if (defenderIsParty) {
            evasion = unitStats[defender][0];
            defense = unitStats[defender][1] + GameScreen.getDefenseBonus(defender);
            statusResistance = unitStats[defender][4];
            defenderRace = 0;
            defenderWeakness = 0;
            statusImmunity = unitStats[defender][6];
            defenderStatus = GameScreen.gameState.members[defender].status;
        } else {
            evasion = enemyStats[defender][10];
            defense = enemyStats[defender][11];
            statusResistance = enemyStats[defender][19];
            defenderRace = enemyStats[defender][18];
            defenderWeakness = enemyStats[defender][20];
            statusImmunity = enemyStats[defender][21];
            defenderStatus = (byte) enemyStats[defender][24];
        }
        // Base hit chance is 168 of 201. Status bit 8 costs the attacker 40 and gives 40 to
        // attackers of a defender that has it.
        int hitChance = 168;
        if ((attackerStatus & 8) != 0) {
            hitChance -= 40;
        }
        if ((defenderStatus & 8) != 0) {
            hitChance += 40;
        }
        // Matching either the weapon element against the weakness mask or the race bits adds 4
        // attack and 40 hit chance.
        if ((elementBonus & defenderWeakness) != 0 || (raceBonus & defenderRace) != 0) {
            attack += 4;
            hitChance += 40;
        }
        // Against status 0x30, attack rises by a quarter and accuracy minus evasion is ignored
        // entirely. Otherwise hit chance is floored at 1 so a hit is always possible.
        if ((defenderStatus & 0x30) != 0) {
            attack += attack / 4;
        } else {
            hitChance += accuracy - evasion;
            if (hitChance <= 0) {
                hitChance = 1;
            }
        }
        // Capping the critical rate at the hit chance means every critical roll is also a hit.
        if (criticalRate >= hitChance) {
            criticalRate = hitChance;
        }
        int hitCount = hits;
        int criticals = 0;
        int landed = 0;
        int totalDamage = 0;
        if (hitCount == 0) {
            hitCount = 1;
        }
        // Hit mode 2 doubles the swings and mode 0 halves them. A single hit halved becomes 0, so
        // no swing happens.
        if (hitMode == 2) {
            hitCount *= 2;
        } else if (hitMode == 0) {
            hitCount /= 2;
        }
        for (int hit = 0; hit < hitCount; hit++) {
            int hitRoll = (GameScreen.random.nextInt() >>> 1) % 201;
            // The roll spans attack..2*attack-1, e.g. attack 40 gives 40..79.
            int damageRoll = attack + (GameScreen.random.nextInt() >>> 1) % attack;
            if (hitChance >= hitRoll) {
                int damage = damageRoll - defense;
                // Every landed hit does at least 1 damage.
                if (damage <= 0) {
                    damage = 1;
                }
                landed++;
                if (criticalRate >= hitRoll) {
                    // A critical adds the full roll again, so defense is subtracted only once.
                    damage += damageRoll;
                    criticals++;
                }
                totalDamage += damage;
                if (statusOnHit != 0) {
                    int baseChance = 100;
                    // Immunity to the element drops the base to 0, but the chance is still floored
                    // at 1, so a 1-in-201 chance always remains.
                    if ((statusImmunity & statusElement) != 0) {
                        baseChance = 0;
                    }
                    int statusChance = baseChance - statusResistance;
                    if (statusChance <= 0) {
                        statusChance = 1;
                    }
                    // Queue the inflicted status for the defender
                    if (statusChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        if (defenderIsParty) {
                            saveBytes[defender][saveBytes2[defender]] = statusOnHit;
                            saveBytes2[defender]++;
                        } else {
                            saveBytes[defender + 4][saveBytes2[defender + 4]] = statusOnHit;
                            saveBytes2[defender + 4]++;
                        }
                    }
                }
            }
        }
        if (totalDamage >= 9999) {
            totalDamage = 9999;
        }
        result[0] = totalDamage;
        result[1] = landed;
        result[2] = criticals;
    }

    /**
     * Returns true once the enemy-action step is over. Phase 0 shows message 21 for action 3 or 19
     * otherwise. When the phase reaches 2, flag 26 is cleared on each acting enemy and phase
     * resets for the next caller.
     */
    private static boolean updateEnemyActionPhase() {
        boolean acting = false;
        boolean actionThree = false;
        for (int enemy = 0; enemy < enemyStats.length; enemy++) {
            if ((enemyStats[enemy][24] & 1) != 0 && enemyStats[enemy][26] == 1) {
                if (phase >= 2) {
                    enemyStats[enemy][26] = 0;
                }
                if (enemyStats[enemy][30] == 3) {
                    actionThree = true;
                }
                acting = true;
            }
        }
        if (phase >= 2) {
            phase = 0;
            return true;
        }
        if (acting) {
            if (phase == 0) {
                int messageId;
                if (actionThree) {
                    messageId = 21;
                } else {
                    messageId = 19;
                }
                GameScreen.handleKey(1, messageId);
            }
            phase++;
            return false;
        }
        return true;
    }

    /**
     * Runs only while enemy 0 has bit 1 and flag 26 set. It lasts the sheet's bound height plus 30
     * frames, after which the flag and phase reset and the keys are released.
     */
    private static boolean updateLeadEnemyAnimation() {
        boolean active = false;
        if ((enemyStats[0][24] & 1) != 0 && enemyStats[0][26] == 1) {
            active = true;
            if (phase >= unitSheets[0].getBoundHeight(0) + 30) {
                enemyStats[0][26] = 0;
                phase = 0;
                active = false;
            }
        }
        if (active) {
            // Phases 0 and 4 flash the battle area. Phase 10 triggers message 20 and effect 8580.
            if (phase != 0 && phase != 4) {
                if (phase == 10) {
                    GameScreen.handleKey(1, 20);
                    Display2.startEffect(8580);
                }
            } else {
                // White flash over the battle area
                GameScreen.handleKey(1, 35);
                uiGraphics.setColor(16777215);
                // The bottom 21 + 72 pixels are left unpainted.
                uiGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (battleEnemyId == 123 && phase > 30) {
                // For enemy id 123 only, field 2 of enemy 0 increases every frame after phase 30.
                enemyStats[0][2]++;
            }
            phase++;
            return false;
        }
        GameScreen.releaseAllKeys(1);
        return true;
    }

    // Compute skill effect value (heal, damage, status etc.); 10000 means the skill misses
    private static int computeSkillEffect(byte targetType, int target, int skill) {
        int value = 0;
        int magicDefense;
        int weakMask;
        int resistMask;
        int targetStatus;
        int targetHp;
        if ((targetType & 2) != 0) {
            magicDefense = enemyStats[target][19];
            weakMask = enemyStats[target][20];
            resistMask = enemyStats[target][21];
            targetStatus = enemyStats[target][24];
            targetHp = enemyStats[target][23];
        } else {
            magicDefense = unitStats[target][4];
            weakMask = 0;
            resistMask = unitStats[target][6];
            targetStatus = GameScreen.gameState.members[target].status;
            targetHp = GameScreen.gameState.members[target].hp;
        }
        int outcome;
        switch (GameScreen.skillTable[skill][4]) {
            case 1:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    // The doubling chance starts at 148 of 201, plus the skill's column 8, minus
                    // magic defense.
                    int critChance = 148 + GameScreen.skillTable[skill][8] - magicDefense;
                    int power = GameScreen.skillTable[skill][2];
                    // Weakness is applied before resistance. For example, power 20 becomes 30 and
                    // then 15 if both match; the floor of 1 keeps the modulo defined.
                    if ((weakMask & GameScreen.skillTable[skill][3]) != 0) {
                        power += power / 2;
                    }
                    if ((resistMask & GameScreen.skillTable[skill][3]) != 0) {
                        power /= 2;
                    }
                    if (power <= 0) {
                        power = 1;
                    }
                    // The value lands in power..2*power-1, doubled on a successful roll, and
                    // capped at 9999.
                    value = power + (GameScreen.random.nextInt() >>> 1) % power;
                    if (critChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        value <<= 1;
                    }
                    if (value >= 9999) {
                        outcome = 9999;
                        break;
                    }
                    return value;
                }
            case 2:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    // Enemy race bit 8 is required, otherwise the skill misses. This case uses no
                    // weakness or resistance modifiers and has a higher base of 172.
                    if ((enemyStats[target][18] & 8) == 0) {
                        return 10000;
                    }
                    int critChance = 172 + GameScreen.skillTable[skill][8] - magicDefense;
                    char power;
                    if ((power = GameScreen.skillTable[skill][2]) <= 0) {
                        power = 1;
                    }
                    value = power + (GameScreen.random.nextInt() >>> 1) % power;
                    if (critChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        value <<= 1;
                    }
                    if (value >= 9999) {
                        outcome = 9999;
                        break;
                    }
                    return value;
                }
            case 3:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    // A target that already has any of the skill's status bits makes this a miss.
                    if ((targetStatus & GameScreen.skillTable[skill][2]) != 0) {
                        return 10000;
                    }
                    int hitChance = 148 + GameScreen.skillTable[skill][8] - magicDefense;
                    if ((weakMask & GameScreen.skillTable[skill][3]) != 0) {
                        hitChance += 40;
                    }
                    // Resistance subtracts the whole base of 148, so only column 8 minus magic
                    // defense remains.
                    if ((resistMask & GameScreen.skillTable[skill][3]) != 0) {
                        hitChance -= 148;
                    }
                    if (hitChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        outcome = 1;
                        break;
                    }
                    outcome = 10000;
                    break;
                }
            case 4:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    int hitChance = 148 + GameScreen.skillTable[skill][8] - magicDefense;
                    if ((weakMask & GameScreen.skillTable[skill][3]) != 0) {
                        hitChance += 40;
                    }
                    if ((resistMask & GameScreen.skillTable[skill][3]) != 0) {
                        hitChance -= 148;
                    }
                    if (hitChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        outcome = 1;
                        break;
                    }
                    outcome = 10000;
                    break;
                }
            case 5:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    int hitChance = 148 + GameScreen.skillTable[skill][8] - magicDefense;
                    if ((weakMask & GameScreen.skillTable[skill][3]) != 0) {
                        hitChance += 40;
                    }
                    if ((resistMask & GameScreen.skillTable[skill][3]) != 0) {
                        hitChance -= 148;
                    }
                    if (hitChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        outcome = 1;
                        break;
                    }
                    outcome = 10000;
                    break;
                }
            case 7:
                {
                    if ((targetStatus & 3) != 0) {
                        // Against an enemy with status bit 1 or 2, the result is 0; against a
                        // party member with it, a miss.
                        return (targetType & 2) != 0 ? 0 : 10000;
                    }
                    // Healing: negative value
                    char power = GameScreen.skillTable[skill][2];
                    // Heal amount is power..2*power-1, returned negated.
                    outcome = -(power + (GameScreen.random.nextInt() >>> 1) % power);
                    break;
                }
            case 8:
                // Fails unless the target has at least one of the statuses this skill cures.
                if ((targetStatus & GameScreen.skillTable[skill][2]) == 0) {
                    return 10000;
                }
                // Curing status bit 1 returns -1, or the member's negated max HP when column 8 is
                // 255. It reads party members regardless of targetType.
                if ((GameScreen.skillTable[skill][2] & 1) != 0) {
                    int restored = -1;
                    if (GameScreen.skillTable[skill][8] == 255) {
                        restored = -GameScreen.gameState.members[target].maxHp;
                    }
                    return restored;
                }
                outcome = 1;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
                if ((targetStatus & 3) != 0) {
                    return (targetType & 2) != 0 ? 0 : 10000;
                }
                outcome = 1;
                break;
            case 14:
                outcome = 1;
                break;
            case 15:
                if ((targetStatus & 3) != 0) {
                    return (targetType & 2) != 0 ? 0 : 10000;
                }
                outcome = -9999;
                break;
            case 17:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    int hitChance = 148 + GameScreen.skillTable[skill][8] - magicDefense;
                    if ((weakMask & GameScreen.skillTable[skill][3]) != 0) {
                        hitChance += 40;
                    }
                    if ((resistMask & GameScreen.skillTable[skill][3]) != 0) {
                        hitChance -= 148;
                    }
                    if (hitChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        outcome = 1;
                        break;
                    }
                    outcome = 10000;
                    break;
                }
            case 18:
                if ((targetStatus & 3) != 0) {
                    return 0;
                }
                // Works only at 300 HP or less, against a target without the status and not
                // resistant to it.
                if (targetHp <= 300 && (targetStatus & GameScreen.skillTable[skill][2]) == 0) {
                    if ((resistMask & GameScreen.skillTable[skill][3]) != 0) {
                        return 10000;
                    }
                    outcome = 1;
                    break;
                }
                return 10000;
            default:
                return value;
        }
        value = outcome;
        return value;
    }
}

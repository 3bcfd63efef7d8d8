import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameScreen implements Runnable {
    public static SpriteSheet2 hitEffectSprite;
    public static SpriteSheet2 auxSprite;
    public static int battleMode;
    public static int animFrame;
    public static int tick = 0;
    public static int baseIndex;
    public static SpriteSheet2 backdrop;
    public static int stageId;
    public static int battleTimer;
    private static SpriteSheet2[] enemySprites = new SpriteSheet2[4];
    private static byte[][] enemyNames = new byte[4][];
    public static int[][] actions;
    public static byte[] partyFrames;
    public static byte[] partyPoses = {0, 0, 0, 0};
    public static byte[][] statusFlags;
    public static byte[][] battleTable;
    public static byte[] battleFlags;
    public static int[] partyStatus;
    public static short[] offsetX;
    public static byte[] offsetY;
    public static int flashPhase = 0;
    public static int comboCount;
    public static int confirmCount = 0;
    public static int[] cancelX;
    public static int[] enemyDamage;
    public static int[] actionOrder;
    public static int actionIndex;
    public static Graphics canvasGraphics;
    public static short[][] sounds;
    public static int[][] enemies;
    public static int backdropFrame;
    public static boolean paused = false;
    public static byte[] activeEnemies;
    private static byte[][] partyMembers;
    public static int[] statusColors;

    private static void drawBurst(int cx, int cy, int radius) {
        GameScreen.effectSprite.drawFrame(canvasGraphics, 2, radius, cx, cy);
        if (radius >= 2 && radius < 35) {
            int t = radius + 5;
            // Spread grows with the square of the radius and is never below 20. For example,
            // radius 10 gives 100 / 5 = 20, and radius 30 gives 180.
            int spread = (radius * radius) / 5;
            if (t < 0) t = 0;
            if (spread < 20) spread = 20;
            for (int ray = 0; ray < 8; ray++) {
                // t * t / 2 makes the rays turn faster as the burst grows. Adding ray * 45 spaces
                // the 8 rays evenly around the circle.
                int angle = t * t / 2 + ray * 45 + 90;
                // The cos and sin results are divided by 1000, so they are treated as thousandths.
                // The -8 and -20 shift the centre to the sprite's drawing origin.
                int sx = cx - 8 - (spread * GameScreen.cos(angle)) / 1000;
                int sy = cy - 20 + (spread * GameScreen.sin(angle)) / 1000;
                GameScreen.effectSprite.drawFrame(canvasGraphics, 9 + (ray % 4), radius - 3, sx, sy);
            }
        }
    }

    private static void fadeScreen(int opacity, int unitIdx, boolean characterOnly) {
        if (characterOnly) {
            // The effect is set at opacity 1 and cleared at opacity 35, so one fade run brackets
            // it on both ends. Other values leave the sprites alone.
            if (opacity == 1) {
                for (int slot = 0; slot < 4; slot++) {
                    if (enemySprites[slot] != null) {
                        // Each encounter record is 15 bytes, and slot n's enemy id sits at offset
                        // 3 + n*3. For example, baseIndex 2 and slot 1 read byte 36. The value 255
                        // marks an empty slot, and such a slot gets no effect.
                        int ci = GameScreen.encounterData[baseIndex * 15 + 3 + slot * 3] & 255;
                        if (ci != 255) {
                            enemySprites[slot].setEffect(255, 1, -1, sounds[ci][3]);
                        }
                    }
                }
            } else if (opacity == 35) {
                for (int slot = 0; slot < 4; slot++) {
                    if (enemySprites[slot] != null) {
                        int ci = GameScreen.encounterData[baseIndex * 15 + 3 + slot * 3] & 255;
                        if (ci != 255) {
                            enemySprites[slot].setEffect(0, 0, -1, sounds[ci][3]);
                        }
                    }
                }
            }
        } else if (opacity == 1) {
            GameScreen.sprites[GameScreen.party.members[unitIdx].spriteId].setEffect(255, 1, -1, 0);
        } else if (opacity == 35) {
            GameScreen.sprites[GameScreen.party.members[unitIdx].spriteId].setEffect(0, 0, -1, 0);
        }

        // Below 20 the field is filled black. From 20 to 34 it ramps through gray, and from 35 up
        // it is white.
        if (opacity < 20) {
            canvasGraphics.setColor(0);
        } else if (opacity >= 20 && opacity < 35) {
            // (opacity - 20) * 17 spans 0 to 238 across opacities 20 to 34. For example, 27 gives
            // gray 119.
            canvasGraphics.setColor(GameScreen.rgb((opacity - 20) * 17, (opacity - 20) * 17, (opacity - 20) * 17));
        } else if (opacity < 35) {
            return;
        } else {
            canvasGraphics.setColor(16777215);
        }
        // The fill stops 93 pixels (21 + 72) above the bottom, so the panels below the battle
        // field stay visible.
        canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
    }

    private static void drawEffect(int px, int py, int phase, int unitIdx, boolean graphic) {
        if (graphic) {
            if (phase == 0) {
                GameScreen.sprites[GameScreen.party.members[unitIdx].spriteId].drawFrame(canvasGraphics, 30, 0, px - 12, py - 24);
            }
            int spread;
            int a;
            int sx;
            int sy;
            // Two rings expand one phase apart, giving a doubled trail. They hold at radius 25
            // during phases 6 to 9, then spiral inward.
            if (phase >= 2 && phase < 6) {
                spread = (phase - 2) * 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 12 + (spread * GameScreen.cos(a)) / 1000;
                    sy = py - 24 + (spread * GameScreen.sin(a)) / 1000;
                    GameScreen.sprites[GameScreen.party.members[unitIdx].spriteId].drawFrame(canvasGraphics, 30, 0, sx, sy);
                }
            }
            if (phase >= 1 && phase < 6) {
                spread = (phase - 1) * 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 12 + (spread * GameScreen.cos(a)) / 1000;
                    sy = py - 24 + (spread * GameScreen.sin(a)) / 1000;
                    GameScreen.sprites[GameScreen.party.members[unitIdx].spriteId].drawFrame(canvasGraphics, 30, 0, sx, sy);
                }
            }
            if (phase >= 6 && phase < 10) {
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 12 + (25 * GameScreen.cos(a)) / 1000;
                    sy = py - 24 + (25 * GameScreen.sin(a)) / 1000;
                    GameScreen.sprites[GameScreen.party.members[unitIdx].spriteId].drawFrame(canvasGraphics, 30, 0, sx, sy);
                }
            }
            // In this branch the inward spiral is drawn only on even ticks, so it flickers.
            if (tick % 2 == 0 && phase >= 10 && phase < 15) {
                // The ring turns 20 degrees per phase. Its radius shrinks from 20 at phase 10 and
                // is held at a minimum of 2.
                int baseA = 20 * (phase - 4);
                int spread2 = 25 - (phase - 9) * 5;
                if (spread2 < 2) spread2 = 2;
                for (int ray = 0; ray < 4; ray++) {
                    a = baseA + ray * 90;
                    sx = px - 12 + (spread2 * GameScreen.cos(a)) / 1000;
                    sy = py - 24 + (spread2 * GameScreen.sin(a)) / 1000;
                    GameScreen.sprites[GameScreen.party.members[unitIdx].spriteId].drawFrame(canvasGraphics, 30, 0, sx, sy);
                }
            }
        } else {
            if (phase == 0) {
                GameScreen.effectSprite.draw(canvasGraphics, 5, px - 24, py - 36);
            }
            int spread;
            int a;
            int sx;
            int sy;
            if (phase >= 2 && phase < 6) {
                spread = (phase - 2) * 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 24 + (spread * GameScreen.cos(a)) / 1000;
                    sy = py - 36 + (spread * GameScreen.sin(a)) / 1000;
                    GameScreen.effectSprite.draw(canvasGraphics, 5, sx, sy);
                }
            }
            if (phase >= 1 && phase < 6) {
                spread = (phase - 1) * 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 24 + (spread * GameScreen.cos(a)) / 1000;
                    sy = py - 36 + (spread * GameScreen.sin(a)) / 1000;
                    GameScreen.effectSprite.draw(canvasGraphics, 5, sx, sy);
                }
            }
            if (phase >= 6 && phase < 10) {
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 24 + (25 * GameScreen.cos(a)) / 1000;
                    sy = py - 36 + (25 * GameScreen.sin(a)) / 1000;
                    GameScreen.effectSprite.draw(canvasGraphics, 5, sx, sy);
                }
            }
            if (phase >= 10 && phase < 15) {
                // Unlike the graphic branch, this spiral turns 40 degrees per phase, does not
                // flicker, and keeps a minimum radius of 5.
                int baseA = 40 * (phase - 4);
                int spread2 = 25 - (phase - 9) * 5;
                if (spread2 < 5) spread2 = 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = baseA + ray * 90;
                    sx = px - 24 + (spread2 * GameScreen.cos(a)) / 1000;
                    sy = py - 36 + (spread2 * GameScreen.sin(a)) / 1000;
                    GameScreen.effectSprite.draw(canvasGraphics, 5, sx, sy);
                }
            }
        }

        if (phase == 0) {
            GameScreen.playSound(1, 41);
        }
    }

    private static void drawPanels(boolean overlay) {
        if (!overlay) {
            // The plain pass resets the backdrop, party and enemy animations. The overlay pass
            // applies effects and status tints instead.
            backdrop.setAnimation(partyMembers[stageId][2]);
            backdrop.baseAnimation = partyMembers[stageId][2];
            backdrop.setSource(Display2.backGraphics, partyMembers[stageId][1], backdropFrame, 0, 0);
            for (int slot = 0; slot < 4; slot++) {
                if ((GameScreen.party.members[slot].flags & 2) != 0) {
                    GameScreen.sprites[GameScreen.party.members[slot].spriteId].setAnimation(1);
                } else {
                    GameScreen.sprites[GameScreen.party.members[slot].spriteId].setAnimation(0);
                }
                if (enemySprites[slot] != null) {
                    int ci = GameScreen.encounterData[baseIndex * 15 + 3 + slot * 3] & 255;
                    if (ci != 255) {
                        enemySprites[slot].setAnimation(sounds[ci][3]);
                    }
                }
            }
        } else {
            backdrop.setEffect(animFrame, 5, -1, partyMembers[stageId][2]);
            backdrop.baseAnimation = partyMembers[stageId][2];
            backdrop.setSource(Display2.backGraphics, partyMembers[stageId][1], backdropFrame, 0, 0);
            for (int slot = 0; slot < 4; slot++) {
                if ((GameScreen.party.members[slot].flags & 2) != 0) {
                    GameScreen.sprites[GameScreen.party.members[slot].spriteId].setEffect(0, 0, 1, 1);
                } else {
                    GameScreen.sprites[GameScreen.party.members[slot].spriteId].setEffect(0, 0, 1, 0);
                }
                tintPartySprite(slot);
                if (enemySprites[slot] != null) {
                    int ci = GameScreen.encounterData[baseIndex * 15 + 3 + slot * 3] & 255;
                    if (ci != 255) {
                        enemySprites[slot].setEffect(0, 0, 0, sounds[ci][3]);
                    }
                }
            }
        }
    }

    // Tints a party sprite with the colours of its status bits, ignoring bits 1 and 2.
    private static void tintPartySprite(int slot) {
        if (slot >= 4) return;
        // Masking with ~6 ignores bits 1 and 2. Those bits are shown by the ghost and blink in
        // drawPartyMember, not by a tint.
        if ((partyStatus[slot] & ~6) != 0) {
            for (int i = 0; i < 11; i++) {
                // Every set bit re-tints the sprite, so the call made for the highest set index
                // comes last.
                if ((partyStatus[slot] & (1 << i)) != 0 && i != 1 && i != 2) {
                    GameScreen.sprites[GameScreen.party.members[slot].spriteId].setTint(0, 1, statusColors[i], 200);
                }
            }
        } else {
            // A tint with alpha 0 shows the sprite untinted.
            GameScreen.sprites[GameScreen.party.members[slot].spriteId].setTint(0, 1, -16777216, 0);
        }
    }

    private static void drawPartyMember(int slot) {
        int imageId;
        int frame;

        // Status bit 2 draws a second copy 12 pixels to the right on 2 of every 4 ticks.
        if ((partyStatus[slot] & 2) != 0 && tick % 4 < 2) {
            // Poses 6, 9 and 11 are animated from tick; every other pose uses the stored frame.
            if (partyPoses[slot] == 6 || partyPoses[slot] == 9 || partyPoses[slot] == 11) {
                imageId = 30 + partyPoses[slot];
                frame = tick;
            } else {
                imageId = 30 + partyPoses[slot];
                frame = partyFrames[slot];
            }
            GameScreen.sprites[GameScreen.party.members[slot].spriteId].drawFrame(
                canvasGraphics, imageId, frame,
                Display2.screenWidth - 50 + slot * 5 - offsetX[slot] + 12,
                (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot]);
        }

        // Status bit 4 makes the member blink: it is skipped on 2 of every 8 ticks.
        if ((partyStatus[slot] & 4) == 0 || tick % 8 < 6) {
            if (partyPoses[slot] == 6 || partyPoses[slot] == 9 || partyPoses[slot] == 11) {
                imageId = 30 + partyPoses[slot];
                frame = tick;
            } else {
                imageId = 30 + partyPoses[slot];
                frame = partyFrames[slot];
            }
            GameScreen.sprites[GameScreen.party.members[slot].spriteId].drawFrame(
                canvasGraphics, imageId, frame,
                Display2.screenWidth - 50 + slot * 5 - offsetX[slot],
                (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot]);
        }
    }

    private static void drawOverlayPair(int imageIdx, int px, int py, int shiftDir) {
        int frame = animFrame - 1;
        hitEffectSprite.drawFrameMirrored(canvasGraphics, imageIdx * 2 + shiftDir, frame, px, py, false);
        hitEffectSprite.drawFrameMirrored(canvasGraphics, 21 + imageIdx * 2 + shiftDir, frame, px, py, false);
    }

    private static void drawAttackEffect(int slot, int variant) {
        int[] enemy = enemies[actions[actionOrder[actionIndex]][1]];
        int px = enemy[1];
        int py = enemy[2];
        int frame = variant;
        int i = effectFrames(enemySprites[enemy[37]]);
        int w = enemy[34];
        int hw = w / 2;
        int bubbleH = enemy[35] / 2;
        int slotH;
        // Only effect frame counts of 15 or more lift the overlay. For example, 16 gives 2 * 5 =
        // 10.
        if (i >= 15) {
            slotH = 2 * (i / 3);
        } else {
            slotH = 0;
        }

        // Variant -1 draws the weapon at frame 0 with no hit overlay.
        if (variant == -1) {
            frame = 0;
        } else {
            drawOverlayPair(GameScreen.weaponEffects[GameScreen.party.members[slot].weapon][1], px + bubbleH, py + hw + slotH, variant);
        }

        GameScreen.sprites[10 + GameScreen.weaponEffects[GameScreen.party.members[slot].weapon][0]]
            .drawFrameMirrored(canvasGraphics, frame, animFrame - 1,
            Display2.screenWidth - 50 + slot * 5 - offsetX[slot],
            (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot],
            false);
    }

    private static void drawHitCount(int slot) {
        // No hits draws nothing. One hit uses text 18; more hits put the count into parameter 5
        // and use text 17.
        if (comboCount == 0) return;
        int key;
        if (comboCount == 1) {
            key = 18;
        } else {
            Display2.setArg(5, "" + comboCount);
            key = 17;
        }
        byte[] text = Display2.getText(key);

        byte[] display = text;
        int textX;
        int textY;
        if (slot < 4) {
            int textWidth = Display2.textWidth(display) / 2;
            int px = Display2.screenWidth - 50 + slot * 5 - offsetX[slot] + 10;
            // This keeps the text from running past the right edge of the screen.
            if (px + textWidth >= Display2.screenWidth) {
                px = Display2.screenWidth - textWidth - 1;
            }
            Display2.setTextColor(5);
            textX = px;
            textY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot] - confirmCount;
        } else {
            // Slots 4 and up address enemies, so the index becomes 0-based again here.
            slot -= 4;
            int[] enemy = enemies[slot];
            // An enemy with any bit above 0x7f set in enemy[24] is skipped when enemy[31] equals
            // its own index.
            if ((enemy[24] & ~0x7f) != 0 && enemy[31] == slot) {
                return;
            }
            int i = effectFrames(enemySprites[enemy[37]])
                    + enemySprites[enemy[37]].data.height / 3;
            int i2 = i + 4;
            int bx = 0;
            // The value in sounds[...][1] (0, 1 or 2) picks the horizontal centre offset: 16, 24
            // or 56.
            if (sounds[enemy[0]][1] == 0) {
                bx = 16;
            }
            if (sounds[enemy[0]][1] == 1) {
                bx = 24;
            }
            if (sounds[enemy[0]][1] == 2) {
                bx = 56;
            }
            int midX = enemy[1] + bx;
            int halfWidth = Display2.textWidth(display) / 2;
            // This keeps the text from starting left of the screen edge.
            if (midX - halfWidth < 0) {
                midX = halfWidth + 1;
            }
            Display2.setTextColor(5);
            textX = midX;
            textY = enemy[2] - confirmCount + i2;
        }
        Display2.drawBytes(canvasGraphics, display, textX, textY, 3);
        Display2.setTextColor(0);
    }

    private static void drawDamageNumbers() {
        for (int i = 0; i < cancelX.length; i++) {
            if (cancelX[i] != 0) {
                int baseX = Display2.screenWidth - 50 + i * 5 - offsetX[i] + 10;
                int baseY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 16 + i
                        * 22 - offsetY[i] - confirmCount;
                // The value 10000 shows text 19 instead of a number. Otherwise the magnitude is
                // drawn, in colour 0 when positive and colour 2 when negative.
                if (cancelX[i] == 10000) {
                    Display2.drawTextId(canvasGraphics, 19, baseX, baseY, 3);
                } else {
                    byte[] text = Display2
                            .encodeText(Integer.toString(cancelX[i] > 0 ? cancelX[i]
                                    : -cancelX[i]));
                    Display2.setTextColor(cancelX[i] > 0 ? 0 : 2);
                    Display2.drawBytes(canvasGraphics, text, baseX, baseY, 3);
                }
            }
        }
        for (int i = 0; i < enemyDamage.length; i++) {
            if (enemyDamage[i] != 0) {
                int baseX = enemies[i][1];
                int baseY = enemies[i][2]
                        - confirmCount;
                // Each size class moves the number to the middle of the sprite, and the larger
                // classes move it further.
                if (sounds[enemies[i][0]][1] == 0) {
                    baseX += 16;
                    baseY += 20;
                } else if (sounds[enemies[i][0]][1] == 1) {
                    baseX += 24;
                    baseY += 40;
                } else if (sounds[enemies[i][0]][1] == 2) {
                    baseX += 56;
                    baseY += 72;
                }
                if (enemyDamage[i] == 10000) {
                    int HALF_TEME = Display2.textWidth(Display2
                            .getText(19)) / 2;
                    // This keeps the centred text from starting left of the screen edge.
                    if (baseX - HALF_TEME < 0) {
                        baseX = HALF_TEME;
                    }
                    Display2.drawTextId(canvasGraphics, 19, baseX, baseY, 3);
                } else {
                    byte[] text = Display2
                            .encodeText(Integer.toString(enemyDamage[i] > 0 ? enemyDamage[i] : -enemyDamage[i]));
                    Display2.setTextColor(enemyDamage[i] > 0 ? 0 : 2);
                    Display2.drawBytes(canvasGraphics, text, baseX, baseY, 3);
                }
            }
        }
    }

    private static void drawShakenScreen() {
        // The clip keeps the shaken copy out of the bottom 93 pixels.
        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
        // The copy alternates 4 pixels left and right on each tick.
        int offset = tick % 2 == 0 ? -4 : 4;
        canvasGraphics.drawImage(Display2.backImage, offset, 0, 20);
    }

    private static void drawStatusIcons(boolean expression, boolean emoticon) {
        int i = 0;
        if (expression) {
            for (int slot = 0; slot < 4; slot++) {
                if ((GameScreen.party.members[slot].flags & 3) == 0) {
                    for (i = 0; i < 5; i++) {
                        // A status must match exactly one of 64, 32, 16, 8 or 4. Each status has
                        // two icon frames, and tick % 10 / 5 switches between them every 5 ticks.
                        if (statusFlags[slot][0] == (byte) (64 >>> i)) {
                            GameScreen.statusIconSprite.draw(canvasGraphics, 0 + (i * 2) + tick % 10 / 5,
                                    Display2.screenWidth - 50 + 10 + slot * 5 - offsetX[slot],
                                    (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 0
                                            + slot * 22 - offsetY[slot]);
                        }
                    }
                }
            }
        }
        if (emoticon) {
            for (int slot = 0; slot < activeEnemies.length; slot++) {
                if (enemies[activeEnemies[slot]][26] == 1) {
                    int emoticonYOffset = enemies[activeEnemies[slot]][33];
                    for (i = 0; i < 5; i++) {
                        // Enemy status rows follow the 4 party rows. Enemy icons start at index 10
                        // and are drawn only when enemy[26] is 1.
                        if (statusFlags[activeEnemies[slot] + 4][0] == (byte) (64 >>> i)) {
                            GameScreen.statusIconSprite.draw(canvasGraphics, 10 + (i * 2) + tick % 10 / 5,
                                    enemies[activeEnemies[slot]][1], enemies[activeEnemies[slot]][2]
                                            + emoticonYOffset);
                        }
                    }
                }
            }
        }
    }

    private static void drawEnemy(int unitIdx) {
        drawEnemySprite(unitIdx, paused);
    }

    private static void drawEnemySprite(int unitIdx, boolean detailed) {
        int[] enemy = enemies[unitIdx];
        SpriteSheet2 element = enemySprites[enemy[37]];
        short color = 0;

        // The result for each enemy[32] value is: 0 gives the base animation, 1 gives 0, 2 gives
        // 11, 3 gives 10, 4 gives 11, and 5 or more gives the base again. A nonzero enemy[36] then
        // overrides it.
        if (enemy[32] >= 0) {
            color = sounds[enemies[unitIdx][0]][3];
        }
        if (enemy[32] >= 1) {
            color = 10;
        }
        if (enemy[32] >= 2) {
            color = 11;
        }
        if (enemy[32] >= 3) {
            color = 10;
        }
        if (enemy[32] >= 4) {
            color = 11;
        }
        if (enemy[32] >= 5) {
            color = sounds[enemy[0]][3];
        }
        if (enemy[32] == 1) {
            color = 0;
        }
        if (enemy[36] == 1) {
            color = 10;
        } else if (enemy[36] == 2) {
            color = 11;
        }

        // 10 and 11 select the sprite's last two animations
        if (detailed) {
            // A set high bit in enemy[24] moves the pivot to the sprite's centre plus the
            // enemy[38] offset.
            if ((enemy[24] & ~0x7f) != 0) {
                element.pivotX = enemy[1] + enemy[38] + element.getWidth(0)
                        / 2;
            }

            SpriteSheet2 el = element;
            int des;
            if (color == 10) {
                des = element.data.animationCount - 2;
            } else if (color == 11) {
                des = element.data.animationCount - 1;
            } else {
                des = color;
            }
            el.animation = des;
            element.drawWave(canvasGraphics, 0, enemy[1], enemy[2]
                    + enemy[33], tick, 15, 16, 8);
        } else {
            if ((enemy[24] & ~0x7f) != 0) {
                element.pivotX = enemy[1] + enemy[38] + element.getWidth(0)
                        / 2;
            }

            SpriteSheet2 el = element;
            int des;
            if (color == 10) {
                des = element.data.animationCount - 2;
            } else if (color == 11) {
                des = element.data.animationCount - 1;
            } else {
                des = color;
            }
            el.animation = des;
            element.draw(canvasGraphics, 0, enemy[1], enemy[2]);
        }

        // Enemies can share one sprite through enemy[37], so the pivot is reset for the next draw.
        element.pivotX = -1;
    }

    private static void drawEnemyActionText(int unitIdx) {
        int[] enemy = enemies[unitIdx];
        // Action text is shown only when enemy[32] is 1 to 7.
        if (enemy[32] == 0 || enemy[32] > 7) {
            return;
        }

        if (enemy[30] == 1 || enemy[30] == 2) {
            int color = -1;
            // The message colour is 13 up to 32 and 14 up to 64; above that the default colour is
            // used. The message id steps by 2 per enemy[9].
            if (enemy[9] <= 32) {
                color = 13;
            } else if (enemy[9] <= 64) {
                color = 14;
            }
            GameScreen.drawIconMessage(canvasGraphics, 0, 0, Display2.screenWidth, -1, 578 + enemy[9] * 2, color);
        } else if (enemy[30] == 3) {
            Display2.setArg(10, Display2.toText(enemyNames[enemy[37]]));
            GameScreen.drawMessage(canvasGraphics, 0, 0, Display2.screenWidth, -1, 15, -1);
        }
    }

    private static void drawEnemyFlash(int unitIdx) {
        int[] enemy = enemies[unitIdx];
        SpriteSheet2 element = enemySprites[enemy[37]];
        element.animation = sounds[enemies[unitIdx][0]][3];
        // The flash runs backwards as flashPhase rises.
        element.drawFlash(canvasGraphics, 0, enemy[1], enemy[2], 4, 4 - flashPhase, false);
    }

    private static void drawLeaderFlash(int unitIdx) {
        // Only the enemy whose id matches the encounter's first slot flashes, using sprite 0.
        if (enemies[unitIdx][0] == (GameScreen.encounterData[baseIndex * 15 + 3] & 255)) {
            SpriteSheet2 element = enemySprites[0];
            element.animation = sounds[enemies[unitIdx][0]][3];
            element.drawFlash(canvasGraphics, 0, enemies[unitIdx][1], enemies[unitIdx][2], 4,
                    flashPhase, true);
        }
        // The whole field flashes white on phases 1 and 5.
        if (flashPhase == 1 || flashPhase == 5) {
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
        }
    }
}

import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameScreen implements Runnable {

    public static SpriteSheet2 attackerUnit;
    public static SpriteSheet2 defenderUnit;
    public static int cooldown;
    public static int actionCounter;
    public static int frameCounter2;
    public static int frameTick = 0;
    public static SpriteSheet2 activeFighter;
    public static int stageIndex;
    public static int level;
    public static byte[][] dataTables;
    public static byte[] extraData;
    public static short[] offsetX;
    public static byte[] offsetY;
    public static int currentAction;
    public static int confirmCount = 0;
    public static int flagTicks = 0;
    public static int[] enemyHpDelta;
    public static int[] turnOrder;
    public static int turnIndex;
    public static Graphics canvasGraphics;
    public static int[][] enemyStats;
    public static int centerX;
    public static byte[] visibleUnits;

    private static byte[][] stageData;

    /** Draws the current frame of the active skill's battle animation. */
    private static void drawScene() {
        // lastStep is the zero-based frame index: with cooldown at 1 it is 0, and isLast is true
        // only when cooldown is 1. When cooldown is 0 or less, lastStep goes negative, and the
        // per-skill drawing at the end is skipped by the early return after drawMarkers.
        int lastStep = cooldown - 1;
        boolean isLast = (lastStep == 0);
        boolean flag40 = false;
        // turnOrder entries at or above 4 refer to enemies; subtracting 4 gives the row in
        // enemyStats, so a value below 4 here would index out of bounds. Column 9 of that row
        // selects the skill row in textLines.
        int skillId = enemyStats[turnOrder[turnIndex] - 4][9];
        // textLines is read as a table of numbers, not text. Column 7 holds bit flags: 1 means
        // party members who pass the status check get the alternate sprite, 2 means the pass is
        // drawn per target, and 128 means the last frame sets a mirror axis. Column 6 gives the
        // animation id passed to mapSprite.
        char flag20 = textLines[skillId][7];
        char tileId = textLines[skillId][6];
        if ((flag20 & 1) != 0) {
            flag40 = true;
        }
        int centerX = 0;
        int centerY = 0;
        // Column 1 of the skill row picks the targeting layout. Case 1 anchors on the party side,
        // case 2 on one party member, and case 8 on all shown enemies. Every other value anchors
        // on the single target enemy and returns from inside the switch.
        switch (textLines[skillId][1]) {
            case 1: {
                if ((flag20 & 2) != 0) {
                    // Per-target pass: the animation for party slot i is delayed by i*4 frames, so
                    // slot 3 starts at lastStep 12. Slots whose delayed frame is still negative,
                    // or that isCellVisible reports as done, are skipped.
                    for (int i = 0; i < 4; ++i) {
                        drawBlinkingEntry(i);
                        boolean isEmpty = mapSprite.isCellVisible(tileId, lastStep - i * 4);
                        if (lastStep - i * 4 < 0 || isEmpty) continue;
                        // The party anchor for slot i is the base slot position plus a per-slot
                        // bob from offsetX and offsetY. X shifts 5 px per slot and Y 22 px per
                        // slot, for example slot 2 is 10 px right and 44 px down from slot 0.
                        int pX = Display2.screenWidth - 50 + i * 5;
                        pX += 12 - offsetX[i];
                        // Display2.screenHeight - 21 - 72 is the height of the battle area above the
                        // bottom panels, and 88 is the formation height. The result is the top of
                        // the party column, shifted 40 px up.
                        int pY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                        pY += 40 + i * 22;
                        pY += 24 + offsetY[i];
                        mapSprite.drawTextCell(canvasGraphics, tileId, lastStep - i * 4, pX, pY);
                    }
                    // Layering order: enemies that have column 26 equal to 1 are drawn first, then
                    // the effects, then their overlays in a second pass. This keeps the overlays
                    // on top of the effect.
                    for (int j = 0; j < visibleUnits.length; ++j) {
                        if (enemyStats[visibleUnits[j]][26] == 1) {
                            drawEntry(visibleUnits[j]);
                        }
                    }
                    for (int j = 0; j < visibleUnits.length; ++j) {
                        if (enemyStats[visibleUnits[j]][26] != 1) continue;
                        drawOverlay(visibleUnits[j]);
                    }
                    // The clip is reset to the battle area before returning, because drawing code
                    // later in the frame expects the full clip.
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    return;
                }
                // This matches the flag20 & 128 check. On the final frame the sprite is mirrored
                // around the screen centre; mirrorAxis is only set here, and a value of -1
                // elsewhere means no mirroring.
                if (isLast && (textLines[enemyStats[turnOrder[turnIndex] - 4][9]][7] & 128) != 0) {
                    mapSprite.mirrorAxis = Display2.screenWidth / 2;
                }
                if (mapSprite.mirrorAxis == -1) {
                }
                centerX = 0;
                centerY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                // Skills 66, 70, 76 and 78 are centred at the party's X and the vertical middle of
                // the battle area. Every other case-1 skill keeps x 0 at the formation top.
                if (skillId != 66) {
                    if (skillId != 70) {
                        if (skillId != 76) {
                            if (skillId != 78) break;
                        }
                    }
                }
                centerX = Display2.screenWidth - 50;
                centerY = (Display2.screenHeight - 21 - 72) / 2;
                centerY -= 0;
                break;
            }
            case 2: {
                // Column 31 of the acting enemy is the target's party slot, from 0 to 3. It is
                // used with the same slot layout as the party drawing, including the 12 px x
                // offset and 64 px y offset.
                centerX = Display2.screenWidth - 50 + 12 + enemyStats[turnOrder[turnIndex] - 4][31] * 5;
                centerX -= offsetX[enemyStats[turnOrder[turnIndex] - 4][31]];
                centerY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                centerY += 40 + 24 + enemyStats[turnOrder[turnIndex] - 4][31] * 22;
                centerY += offsetY[enemyStats[turnOrder[turnIndex] - 4][31]];
                if (isLast && (flag20 & 128) != 0) {
                    mapSprite.mirrorAxis = centerX;
                }
                break;
            }
            case 8: {
                if ((flag20 & 2) != 0) {
                    for (int i = 0; i < 4; ++i) {
                        // If flag 1 is set, party members whose low two status bits are clear are
                        // drawn with the alternate frame sequence in place of the normal blinking
                        // entry.
                        if (flag40 && (gameState.members[i].status & 3) == 0) {
                            spriteCache[gameState.members[i].spriteIndex].drawFrame(canvasGraphics, 9, Display2.screenWidth - 50 + i * 5 - offsetX[i], (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + i * 22 - offsetY[i], frameTick, 10, 8, 2);
                            continue;
                        }
                        drawBlinkingEntry(i);
                    }
                    for (int j = 0; j < visibleUnits.length; ++j) {
                        if (enemyStats[visibleUnits[j]][26] == 1) {
                            drawEntry(visibleUnits[j]);
                        }
                        if (enemyStats[visibleUnits[j]][26] != 1) continue;
                        // Per-enemy pass: the animation for the j-th visible enemy is delayed by
                        // j*2 frames. Its anchor is the horizontal centre (x column 1 plus half of
                        // width column 35) and the bottom (columns 33+34 plus y column 2).
                        boolean ins = mapSprite.isCellVisible(tileId, lastStep - j * 2);
                        if (lastStep - j * 2 < 0 || ins) continue;
                        int w = enemyStats[visibleUnits[j]][35];
                        centerX = w / 2 + enemyStats[visibleUnits[j]][1];
                        int yb = enemyStats[visibleUnits[j]][33] + enemyStats[visibleUnits[j]][34];
                        centerY = yb + enemyStats[visibleUnits[j]][2];
                        // For skill 11, the effect drops from above. The clip top rises 32 px per
                        // frame from the anchor and is clamped at 0. After frame 5, the sprite
                        // itself moves up by 32 px per extra frame, so it stays inside the opened
                        // band.
                        if (skillId == 11) {
                            mapSprite.pendingColor = 4;
                            int clipTop = centerY - (lastStep - j * 2) * 32;
                            if (clipTop < 0) {
                                clipTop = 0;
                            }
                            if (lastStep - j * 2 >= 5) {
                                centerY -= (lastStep - j * 2 - 5) * 32;
                            }
                            canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72 - clipTop);
                            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep - j * 2, centerX, centerY);
                            canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                        } else {
                            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep - j * 2, centerX, centerY);
                        }
                    }
                    for (int j = 0; j < visibleUnits.length; ++j) {
                        if (enemyStats[visibleUnits[j]][26] != 1) continue;
                        drawOverlay(visibleUnits[j]);
                    }
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    return;
                }
                if (isLast && (flag20 & 128) != 0) {
                    mapSprite.mirrorAxis = Display2.screenWidth / 2;
                }
                centerX = 0;
                centerY = 0;
                break;
            }
            default: {
                // In the default layout, column 31 is the index of an enemy row, not a party slot.
                // The anchor is the target's horizontal centre, a quarter of its height up from
                // its bottom.
                int w = enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][35];
                centerX = w / 2 + enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][1];
                int hh = enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][33] + enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][34];
                centerY = hh + enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][2];
                centerY -= enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][34] / 4;
                for (int i = 0; i < 4; ++i) {
                    drawBlinkingEntry(i);
                }
                for (int j = 0; j < visibleUnits.length; ++j) {
                    if (enemyStats[visibleUnits[j]][26] == 1) {
                        drawEntry(visibleUnits[j]);
                    }
                    // The effect is drawn only right after the targeted enemy, so enemies later in
                    // visibleUnits cover it while earlier ones stay behind it.
                    if (enemyStats[turnOrder[turnIndex] - 4][31] != visibleUnits[j]) continue;
                    switch (skillId) {
                        case 4:
                            drawEffect(centerX, centerY, lastStep, 0, false);
                            break;
                        case 31: {
                            // For skill 31, a clip band opens 32 px per frame upward from the
                            // anchor, and the top is clamped at 0 so the height never goes above
                            // the battle area.
                            int clipTop = centerY - lastStep * 32;
                            if (clipTop < 0) {
                                clipTop = 0;
                            }
                            canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72 - clipTop);
                            mapSprite.drawTextCell(canvasGraphics, textLines[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY);
                            canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                            break;
                        }
                        case 46:
                            drawBurst(centerX, centerY, lastStep);
                            break;
                        default:
                            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep, centerX, centerY);
                            break;
                    }
                }
                for (int j = 0; j < visibleUnits.length; ++j) {
                    if (enemyStats[visibleUnits[j]][26] != 1) continue;
                    drawOverlay(visibleUnits[j]);
                }
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                return;
            }
        }
        // Skill 71 is a full-screen sequence. From frame 10 to 27 a reveal widens by 11 px per
        // frame, starting at 136 px. From frame 32 on, it shows a white screen with a black box
        // and the main animation, offset by 30 frames.
        if (skillId == 71) {
            if (lastStep >= 10 && lastStep < 28) {
                canvasGraphics.setClip(0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, 88 + 16 + 32 + (lastStep - 10) * 11, Display2.screenHeight - 21 - 72);
                mapSprite.drawTextCell(canvasGraphics, 3, lastStep, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep >= 32) {
                int mw = mapSprite.getPartWidth(tileId, 0);
                int mh = mapSprite.getPartHeight(tileId, 0);
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(Display2.screenWidth - mw, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, mw, mh);
                mapSprite.drawTextCell(canvasGraphics, tileId, lastStep - 2 - 28, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
            }
        }
        // Skill 35 replaces the usual party drawing with a fade around the target slot, and only
        // that slot is redrawn.
        if (skillId == 35) {
            fadeScreen(lastStep, enemyStats[turnOrder[turnIndex] - 4][31], false);
            drawBlinkingEntry(enemyStats[turnOrder[turnIndex] - 4][31]);
        } else {
            for (int i = 0; i < 4; ++i) {
                if (skillId == 80 || flag40) {
                    if ((gameState.members[i].status & 3) == 0) {
                        spriteCache[gameState.members[i].spriteIndex].drawFrame(canvasGraphics, 9, Display2.screenWidth - 50 + i * 5 - offsetX[i], (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + i * 22 - offsetY[i], frameTick, 10, 8, 2);
                        continue;
                    }
                    drawBlinkingEntry(i);
                    continue;
                }
                drawBlinkingEntry(i);
            }
        }
        for (int j = 0; j < visibleUnits.length; ++j) {
            if (enemyStats[visibleUnits[j]][26] == 1) {
                drawEntry(visibleUnits[j]);
            }
        }
        for (int j = 0; j < visibleUnits.length; ++j) {
            if (enemyStats[visibleUnits[j]][26] != 1) continue;
            drawOverlay(visibleUnits[j]);
        }
        drawMarkers(true, true);
        // The code below runs only while the animation is active. When cooldown is 0, lastStep
        // would be -1.
        if (cooldown <= 0) {
            return;
        }
        int i = skillId;
        if (i != 90) {
            if (i == 89) {
                int len = mapSprite.getCellLength(tileId);
                int half = len >> 1;
                // For skill 89 the sprite moves out and back: x goes linearly from 0 to width-240
                // over the first half of the cell length, then back. For example, with len 20 and
                // width 240 it stays at 0.
                centerX = lastStep < half ? (Display2.screenWidth - 240) * lastStep / half : (Display2.screenWidth - 240) * (len - lastStep) / half;
                centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                centerY -= 40;
            } else if (i != 80) {
                if (i != 86) {
                    if (i == 82) {
                        centerX = Display2.screenWidth - 0;
                        centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                        centerY -= 40;
                    } else if (i == 65) {
                        // For skill 65 the sprite holds at x 0 for 9 frames, then slides to
                        // width-240 over the rest of the cell length. This divides by zero if the
                        // cell length is 9.
                        centerX = lastStep < 9 ? 0 : (Display2.screenWidth - 240) * (lastStep - 9) / (mapSprite.getCellLength(tileId) - 9);
                        centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                        centerY -= 40;
                    } else if (i == 75) {
                        int len = mapSprite.getCellLength(tileId);
                        centerX = (Display2.screenWidth - 240) * lastStep / len;
                        centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                        centerY -= 40;
                    } else if (i == 79 || i == 81 || i == 83) {
                        centerX = Display2.screenWidth - 140;
                        centerX -= 0;
                        centerY = Display2.screenHeight - 21 - 72 >> 1;
                        centerY -= 0;
                    }
                } else {
                    centerX = Display2.screenWidth - 0;
                    centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                    centerY -= 40;
                }
            } else {
                centerX = Display2.screenWidth - 0;
                centerY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
            }
        } else {
            centerX = Display2.screenWidth - 50;
            centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
            centerY -= 40;
        }
        if (skillId == 6) {
            int pX = Display2.screenWidth - 50;
            int pY = (Display2.screenHeight - 21 - 72) / 2;
            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep, pX, pY);
            if (lastStep > 5 && lastStep < 22) {
                for (int k = 0; k < 6; ++k) {
                    // Six sparks are placed 60 degrees apart and turn 20 degrees per frame on a 32
                    // px radius. getSin and getCos return values scaled by 1000, which is why each
                    // result is divided by 1000.
                    int ex = pX + 32 * GameScreen.getCos(lastStep * 20 + k * 60) / 1000;
                    int ey = pY + 32 * GameScreen.getSin(lastStep * 20 + k * 60) / 1000;
                    mapSprite.drawTextCell(canvasGraphics, 2, lastStep, ex, ey);
                }
            }
        } else if (skillId == 71) {
            mapSprite.mirrorAxis = Display2.screenWidth / 2;
            if (lastStep >= 10 && lastStep < 25) {
                mapSprite.drawTextCell(canvasGraphics, 1, lastStep - 10, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
            }
            if (lastStep >= 28 && lastStep < 30) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        } else if (skillId == 58 || skillId == 67) {
            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep, centerX, centerY);
            // Skills 58 and 67 open seven bands one frame apart. Band b grows 30 px per frame
            // above the anchor and draws cell 6-b, so band 0 shows cell 6 first.
            for (int band = 0; band < 7; ++band) {
                if (lastStep >= band && lastStep < 15) {
                    int clipTop = centerY - (lastStep - band) * 30;
                    if (clipTop < 0) {
                        clipTop = 0;
                    }
                    canvasGraphics.setClip(0, clipTop, Display2.screenWidth, (lastStep - band) * 30);
                    mapSprite.drawCellAt(canvasGraphics, 6 - band, centerX - 24, centerY - 165);
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
            }
        } else if (skillId == 87) {
            if (lastStep == 5) {
                // On frame 5 of skill 87, a key event (1, 24) is injected into GameScreen.
                GameScreen.handleKey(1, 24);
            }
            int h = enemyStats[turnOrder[turnIndex] - 4][34];
            centerY = enemyStats[turnOrder[turnIndex] - 4][33] + h / 2;
            int w = enemyStats[turnOrder[turnIndex] - 4][35];
            centerX = w / 2 + enemyStats[turnOrder[turnIndex] - 4][1];
            centerY += enemyStats[turnOrder[turnIndex] - 4][2];
            for (int s = 0; s < 4; ++s) {
                int sx = Display2.screenWidth - 50 + s * 5;
                sx += 12 - offsetX[s];
                int sy = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                sy += 40 + s * 22;
                sy += 12 + offsetY[s];
                // The strokes move from the enemy to each party slot along a quadratic ease, so
                // lastStep 10 lands exactly on the slot. This uses lastStep squared divided by
                // 100.
                int cx = centerX + (sx - centerX) * lastStep * lastStep / 100;
                int cy = centerY + (sy - centerY) * lastStep * lastStep / 100;
                canvasGraphics.setColor(0xFFFFFF);
                if (lastStep == 0) {
                    canvasGraphics.drawLine(cx, cy, cx + 8, cy);
                } else if (lastStep == 1) {
                    canvasGraphics.drawLine(cx, cy + 2, cx + 8, cy + 2);
                    canvasGraphics.drawLine(cx, cy - 2, cx + 8, cy - 2);
                } else {
                    canvasGraphics.drawLine(cx + 3, cy - 8, cx + 3 + 8, cy - 8);
                    canvasGraphics.drawLine(cx + 4, cy - 4, cx + 4 + 8, cy - 4);
                    canvasGraphics.drawLine(cx - 5, cy, cx - 5 + 8, cy);
                    canvasGraphics.drawLine(cx - 3, cy + 4, cx - 3 + 8, cy + 4);
                    canvasGraphics.drawLine(cx, cy + 8, cx + 8, cy + 8);
                }
            }
        } else if (skillId == 62) {
            centerX = Display2.screenWidth - 170;
            centerX -= 0;
            mapSprite.drawTextCell(canvasGraphics, textLines[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY);
        } else if (enemyStats[turnOrder[turnIndex] - 4][9] == 40) {
            centerX = Display2.screenWidth / 2;
            mapSprite.drawTextCell(canvasGraphics, textLines[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY);
            if (lastStep >= 2 && lastStep < 38) {
                // The orbit spins faster as rm shrinks and stops at frame 30, while the radius
                // shrinks from 58 down to a floor of 37. The angle is rm squared divided by 3, and
                // the 4 pieces sit 90 degrees apart with a 45 degree offset companion.
                int rm = 30 - lastStep;
                int r2 = 60 - lastStep;
                if (rm < 0) {
                    rm = 0;
                }
                if (r2 < 37) {
                    r2 = 37;
                }
                for (int ab = 0; ab < 4; ++ab) {
                    int pX = 55 + centerX + r2 * GameScreen.getSin(rm * rm / 3 + ab * 90 + 90) / 1000;
                    int pY = 69 + centerY + r2 * GameScreen.getCos(rm * rm / 3 + ab * 90 + 90) / 1000;
                    mapSprite.drawTextCell(canvasGraphics, 4 + ab, lastStep - 3, pX, pY);
                    pX = 58 + centerX + r2 * GameScreen.getSin(rm * rm / 3 + ab * 90 + 45) / 1000;
                    pY = 72 + centerY + r2 * GameScreen.getCos(rm * rm / 3 + ab * 90 + 45) / 1000;
                    mapSprite.drawTextCell(canvasGraphics, 8, lastStep - 3, pX, pY);
                }
            }
        } else if (skillId == 52) {
            centerY += 12;
            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep, centerX, centerY);
            if (lastStep >= 2 && lastStep < 35) {
                int rm = 30 - lastStep;
                // Same spiral at a smaller size: the radius shrinks to 10 and the 8 pieces sit 45
                // degrees apart, cycling through cells 4 to 7.
                int r2 = 30 - lastStep;
                if (rm < 0) {
                    rm = 0;
                }
                if (r2 < 10) {
                    r2 = 10;
                }
                for (int ab = 0; ab < 8; ++ab) {
                    int pX = centerX - 8 + r2 * GameScreen.getSin(rm * rm / 3 + ab * 45 + 90) / 1000;
                    int pY = centerY - 32 + r2 * GameScreen.getCos(rm * rm / 3 + ab * 45 + 90) / 1000;
                    mapSprite.drawTextCell(canvasGraphics, 4 + ab % 4, lastStep - 3, pX, pY);
                }
            }
        } else if (skillId == 54) {
            int tx = Display2.screenWidth / 2;
            int ty = (Display2.screenHeight - 21 - 72) / 2;
            // mirrorAxis is reset to -1 right after the mirrored draw so that the later particles
            // are not mirrored.
            mapSprite.mirrorAxis = Display2.screenWidth / 2;
            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep, tx, ty);
            mapSprite.mirrorAxis = -1;
            centerY -= 12;
            if (lastStep >= 0 && lastStep < 10) {
                mapSprite.drawTextCell(canvasGraphics, 1, lastStep, centerX, centerY);
            }
            if (lastStep > 7 && lastStep < 15) {
                for (int ab = 0; ab < 6; ++ab) {
                    int pX = centerX + 16 * GameScreen.getCos(lastStep * 10 + ab * 60) / 1000;
                    int pY = centerY + 16 * GameScreen.getSin(lastStep * 10 + ab * 60) / 1000;
                    mapSprite.drawTextCell(canvasGraphics, 2, lastStep, pX, pY);
                }
            } else if (lastStep >= 15 && lastStep < 19) {
                for (int ab = 0; ab < 6; ++ab) {
                    int pX = centerX + (16 - (lastStep - 15) * 16 / 4) * GameScreen.getCos(lastStep * 10 + ab * 60) / 1000;
                    int pY = centerY + (16 - (lastStep - 15) * 16 / 4) * GameScreen.getSin(lastStep * 10 + ab * 60) / 1000;
                    mapSprite.drawTextCell(canvasGraphics, 2, lastStep, pX, pY);
                }
            } else if (lastStep >= 19 && lastStep < 25) {
                // From frame 19 to 24 the particle moves from the anchor toward (tx, ty) in fifths
                // of the distance. The division happens before the multiplication, so integer
                // truncation can leave a few pixels of gap.
                int pX = centerX - (centerX - tx) / 5 * (lastStep - 19);
                int pY = centerY - (centerY - ty) / 5 * (lastStep - 19);
                mapSprite.drawTextCell(canvasGraphics, 2, lastStep, pX, pY);
            } else if (lastStep >= 25 && lastStep < 38) {
                mapSprite.drawTextCell(canvasGraphics, 3, lastStep - 25, tx, ty);
            } else if (lastStep >= 38 && lastStep <= 40) {
                mapSprite.drawTextCell(canvasGraphics, 4, lastStep - 38, tx, ty);
            }
        } else if (skillId == 32) {
            int clipTop = centerY - lastStep * 32;
            if (clipTop < 0) {
                clipTop = 0;
            }
            canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72 - clipTop);
            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep, centerX, centerY);
            canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
        } else if (skillId == 48) {
            mapSprite.mirrorAxis = Display2.screenWidth / 2;
            centerY = (Display2.screenHeight - 21 - 72) / 2;
            centerY -= 0;
            mapSprite.drawTextCell(canvasGraphics, 1, lastStep, 0, centerY);
        } else if (skillId == 50) {
            centerX = Display2.screenWidth - 140;
            centerX -= 0;
            centerY = (Display2.screenHeight - 21 - 72) / 2;
            centerY -= 0;
            mapSprite.drawTextCell(canvasGraphics, 1, lastStep, centerX, centerY);
        } else if (skillId == 53) {
            centerY = (Display2.screenHeight - 21 - 72) / 2 + 30;
            mapSprite.mirrorAxis = Display2.screenWidth / 2;
            if (lastStep >= 20 && lastStep < 60) {
                centerY += 24 * GameScreen.getCos(Math.abs(lastStep * 20)) / 1000 - 24;
            }
            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep, 40, centerY);
            mapSprite.mirrorAxis = -1;
            if (lastStep >= 20 && lastStep < 60) {
                centerX = Display2.screenWidth - 40;
                centerX -= 0;
                int px = centerX + 16 * GameScreen.getSin(Math.abs(lastStep * 20 + 120)) / 1000;
                int py = (Display2.screenHeight - 21 - 72) / 2 + 30 + 32 * GameScreen.getCos(Math.abs(lastStep * 20 + 120)) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, px, py);
                px = centerX + 8 * GameScreen.getSin(Math.abs(lastStep * 15 + 240)) / 1000;
                py = (Display2.screenHeight - 21 - 72) / 2 + 30 + 20 * GameScreen.getCos(Math.abs(lastStep * 15 + 240)) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, px, py);
                px = centerX + 20 * GameScreen.getCos(lastStep * 15 + 180) / 1000;
                py = (Display2.screenHeight - 21 - 72) / 2 + 30 + 32 * GameScreen.getSin(lastStep * 15 + 180) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, px, py);
            }
        } else if (skillId == 49) {
            mapSprite.drawTextCell(canvasGraphics, tileId, lastStep, 0, (Display2.screenHeight - 21 - 72) / 2 - 0);
            if (lastStep >= 21 && lastStep < 25) {
                // Red tint fade: the green and blue channels drop 60 per frame from 255, reaching
                // 75 at frame 24.
                canvasGraphics.setColor(GameScreen.packColor(0xFF, 0xFF - (lastStep - 21) * 60, 0xFF - (lastStep - 21) * 60));
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep == 15) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep == 18) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep == 24) {
                // On frame 24 of skill 49, activeFighter is reloaded from stageData for the
                // current stage: column 2 gives the palette colour and column 1 the asset.
                activeFighter.drawTileRegion(10, 5, 1, stageData[stageIndex][2]);
                activeFighter.pendingColor = stageData[stageIndex][2];
                activeFighter.load(Display2.backGraphics, stageData[stageIndex][1], BattleScene.centerX, 0, 0);
            }
        } else if (skillId == 64) {
            int pX = Display2.screenWidth / 3;
            int pY = (Display2.screenHeight - 21 - 72) / 2;
            // A target HP delta of 10000 picks the short variant. Otherwise projectiles fly in,
            // hold, then rise with a quadratic lift of (lastStep-41) squared.
            if (enemyHpDelta[enemyStats[turnOrder[turnIndex] - 4][31]] == 10000) {
                mapSprite.mirrorAxis = Display2.screenWidth / 2;
                mapSprite.drawTextCell(canvasGraphics, 7, lastStep, pX, pY);
            } else {
                centerY -= 12;
                mapSprite.mirrorAxis = Display2.screenWidth / 2;
                mapSprite.drawTextCell(canvasGraphics, 5, lastStep, pX, pY);
                mapSprite.mirrorAxis = -1;
                if (lastStep >= 25 && lastStep < 30) {
                    mapSprite.drawTextCell(canvasGraphics, 6, lastStep, centerX, centerY);
                }
                if (lastStep >= 30 && lastStep < 42) {
                    mapSprite.drawTextCell(canvasGraphics, 4, lastStep, centerX, centerY);
                }
                if (lastStep >= 42 && lastStep < 55) {
                    mapSprite.drawTextCell(canvasGraphics, 4, lastStep, centerX, centerY - (lastStep - 41) * (lastStep - 41));
                }
                for (int q = 0; q < 4; ++q) {
                    if (lastStep >= 30 + q && lastStep < 40) {
                        // Projectile q starts q frames late and must arrive in 10-q steps, so all
                        // of them land together by frame 40. The divisor is never zero for q from
                        // 0 to 3.
                        int px = pX - (pX - centerX + 12 - q % 2 * 24) / (10 - q) * (lastStep - 30 - q);
                        int py = pY - (pY - centerY + q / 2 * 16) / (10 - q) * (lastStep - 30 - q);
                        mapSprite.drawTextCell(canvasGraphics, 8, lastStep, px, py);
                    }
                    if (lastStep >= 40 && lastStep < 42) {
                        int px = pX - (pX - centerX + 12 - q % 2 * 24);
                        int py = pY - (pY - centerY + q / 2 * 16);
                        mapSprite.drawTextCell(canvasGraphics, 8, lastStep, px, py);
                    }
                    if (lastStep >= 42 && lastStep < 55) {
                        int px = centerX - 12 + q % 2 * 24;
                        int py = centerY - q / 2 * 16;
                        mapSprite.drawTextCell(canvasGraphics, 8, lastStep, px, py - (lastStep - 41) * (lastStep - 41));
                    }
                }
            }
        } else if (skillId == 71) {
            if (lastStep >= 10 && lastStep < 25) {
                mapSprite.drawTextCell(canvasGraphics, 1, lastStep - 10, 0, 0);
            }
            if (lastStep >= 28 && lastStep < 30) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        } else if (skillId == 69) {
            if (lastStep < 2) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep == 4) {
                // Skill 69 injects key (1, 44) on frame 4, then fades from white to near black by
                // 25 per frame before a short black hold.
                GameScreen.handleKey(1, 44);
            }
            if (lastStep >= 4 && lastStep < 15) {
                canvasGraphics.setColor(GameScreen.packColor(0xFF - (lastStep - 4) * 25, 0xFF - (lastStep - 4) * 25, 0xFF - (lastStep - 4) * 25));
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            } else if (lastStep >= 15 && lastStep < 18) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        } else if (skillId == 72 || skillId == 74) {
            if (lastStep == 1) {
                GameScreen.handleKey(1, 44);
            }
            mapSprite.drawTextCell(canvasGraphics, textLines[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY - 12);
        } else {
            if (skillId == 57) {
                centerY += 0;
            }
            mapSprite.drawTextCell(canvasGraphics, textLines[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY);
        }
        if (skillId == 81 && lastStep >= 2 && lastStep < 22) {
            // While skills 81 and 73 are in their frame ranges, effect 66 is started again on
            // every frame.
            Display2.startEffect(66);
        }
        if (skillId == 73 && lastStep >= 1 && lastStep < 39) {
            Display2.startEffect(66);
        }
        if (skillId == 65 || skillId == 75) {
            if (lastStep >= 35 && lastStep < 38) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        } else if (skillId == 67 || skillId == 68 || skillId == 72 || skillId == 73 || skillId == 74 || skillId == 88) {
            if (lastStep == 0) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        }
        // The clip is left at the battle area for whoever draws next.
        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
    }

}

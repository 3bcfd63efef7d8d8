import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameScreen implements Runnable {
    public static int cooldown;
    public static int frameTick = 0;
    public static int battleState;
    public static int centerX;
    public static Graphics canvasGraphics;
    public static int[] turnOrder;
    public static int[] damageTable;
    public static int turnIndex;
    public static int baseIndex;
    public static int stageIndex;
    public static byte[] visibleUnits;
    public static short[] offsetX;
    public static byte[] offsetY;
    public static SpriteSheet2 attackerUnit;
    public static SpriteSheet2 activeFighter;
    public static int[][] enemyStats;
    public static int[][] slotStates;
    private static SpriteSheet2[] slotUnits = new SpriteSheet2[4];
    private static byte[][] stageData;
    public static short[][] slotData;

    private static void paintScene() {
        if (cooldown <= 0) {
            return;
        }

        int anchorY = 0;
        int anchorX = 0;
        int frame = cooldown - 1;
        boolean flipX = false;
        // The move id comes from the slot of the unit whose turn it is. Columns 1, 6 and 7 of that
        // move's textLines row select the layout, the sprite and the flag bits.
        int animId = slotStates[turnOrder[turnIndex]][2];
        int dialogueLine = textLines[animId][7];
        char spriteId = textLines[animId][6];
        // The drawable band is the screen height minus 21 and 72 pixels. Most branches set the
        // clip back to this rectangle before returning, so later drawing is not cut short.
        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);

        // Bit 0 of the flag column mirrors unit sprites. Bit 1 selects the staggered multi-target
        // form in the layouts for values 1 and 8.
        if ((dialogueLine & 1) != 0) {
            flipX = true;
        }

        switch (textLines[animId][1]) {
            case 1:
                if ((dialogueLine & 2) != 0) {
                    for (int i = 0; i < 4; i++) {
                        drawBlinkingEntry(i);
                    }
                    for (int slot = 0; slot < visibleUnits.length; slot++) {
                        // Only units whose column 26 holds exactly 1 get a sprite and an effect
                        // here. Units with other values are left out of this layout.
                        if (enemyStats[visibleUnits[slot]][26] != 1) {
                            continue;
                        }
                        drawUnitSprite(visibleUnits[slot], flipX);
                        // Each target's effect starts two frames after the previous one. A
                        // negative local frame means that target has not started yet, so it is
                        // skipped.
                        boolean spriteFinished = effectSprites.isAnimationDone(spriteId, frame - slot * 2);
                        if (frame - slot * 2 < 0 || spriteFinished) {
                            continue;
                        }
                        int targetTop = enemyStats[visibleUnits[slot]][33];
                        // The hit point is the unit's x plus half of column 35, which is
                        // horizontally centred. Its vertical position is the sum of columns 33, 34
                        // and 2.
                        int targetX = enemyStats[visibleUnits[slot]][35] / 2 + enemyStats[visibleUnits[slot]][1];
                        int targetY = targetTop + enemyStats[visibleUnits[slot]][34] + enemyStats[visibleUnits[slot]][2];
                        effectSprites.drawAnimation(canvasGraphics, spriteId, frame - slot * 2, targetX, targetY);
                    }
                    for (int slot = 0; slot < visibleUnits.length; slot++) {
                        if (enemyStats[visibleUnits[slot]][26] == 1) {
                            drawOverlay(visibleUnits[slot]);
                        }
                    }
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    return;
                }
                anchorX = 0;
                // Without bit 1, this layout anchors at x 0 and at the top of the centred 88-pixel
                // strip, lifted by 40. The same expression is reused below for the strip top.
                anchorY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                break;
            case 2: {
                // For this layout, column 1 of the slot state is an enemy index, and the effect is
                // anchored at that enemy's centre.
                int enemy = slotStates[turnOrder[turnIndex]][1];
                int targetBottom = enemyStats[enemy][33] + enemyStats[enemy][34];
                anchorX = enemyStats[enemy][35] / 2 + enemyStats[enemy][1];
                anchorY = targetBottom + enemyStats[enemy][2];
                break;
            }
            case 8:
                if ((textLines[animId][7] & 2) != 0) {
                    // This pass covers all four party slots, staggered by four frames each. The
                    // positions follow the party layout in the default branch, and offsetX and
                    // offsetY give per-slot nudges.
                    for (int slot = 0; slot < 4; ++slot) {
                        drawBlinkingEntry(slot);
                        boolean spriteFinished = effectSprites.isAnimationDone(textLines[animId][6], frame - slot * 4);
                        if (frame - slot * 4 < 0 || spriteFinished) {
                            continue;
                        }
                        int targetX = Display2.screenWidth - 50 + 12 + slot * 5 - offsetX[slot];
                        int targetY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 24 + slot * 22 + offsetY[slot];
                        // These four move ids tint the effect through pendingColor. From local
                        // frame 5 onward they rise by 32 pixels per frame. For example, at local
                        // frame 7 the effect is 64 pixels higher.
                        if ((animId == 7) || (animId == 11) || (animId == 15) || (animId == 27)) {
                            if (animId == 11) {
                                effectSprites.pendingColor = 4;
                            } else if (animId == 7) {
                                effectSprites.pendingColor = 3;
                            } else if (animId == 15) {
                                effectSprites.pendingColor = 2;
                            } else if (animId == 27) {
                                effectSprites.pendingColor = 1;
                            }
                            // these effects rise upwards once their first frames are shown
                            if (frame - slot * 4 >= 5) {
                                targetY -= (frame - slot * 4 - 5) * 32;
                            }
                        }
                        effectSprites.drawAnimation(canvasGraphics, spriteId, frame - slot * 4, targetX, targetY);
                    }
                    for (int slot = 0; slot < visibleUnits.length; ++slot) {
                        // This branch draws units whose column 26 is anything other than zero. The
                        // other layouts draw only units whose value is 1.
                        if (enemyStats[visibleUnits[slot]][26] != 0) {
                            drawUnitSprite(visibleUnits[slot], flipX);
                        }
                    }
                    for (int slot = 0; slot < visibleUnits.length; ++slot) {
                        if (enemyStats[visibleUnits[slot]][26] != 0) {
                            drawOverlay(visibleUnits[slot]);
                        }
                    }
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    return;
                }
                anchorX = 0;
                anchorY = 0;
                break;
            default: {
                // Here, column 1 of the slot state is a party slot from 0 to 3, because it indexes
                // offsetX and offsetY, which only hold four entries.
                int currentSlot = slotStates[turnOrder[turnIndex]][1];
                int unitX = Display2.screenWidth - 50 + 12 + currentSlot * 5 - offsetX[currentSlot];
                int unitY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 24 + currentSlot * 22 + offsetY[currentSlot];
                int targetSlotId = 0;
                while (true) {
                    if (targetSlotId >= 4) {
                        break;
                    }
                    drawBlinkingEntry(targetSlotId);
                    if (currentSlot == targetSlotId) {
                        if (animId == 46) {
                            drawBurst(unitX, unitY, frame);
                        } else if (animId == 4) {
                            drawEffect(unitX, unitY, frame, currentSlot, true);
                        } else if (animId == 31) {
                            // This move shows its effect behind a clip whose top climbs 32 pixels
                            // per frame. The top is clamped at 0 so the clip never starts above
                            // the screen.
                            int clipTop = unitY - frame * 32;
                            if (clipTop < 0) {
                                clipTop = 0;
                            }
                            canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                            effectSprites.drawAnimation(canvasGraphics, textLines[animId][6], frame, unitX, unitY);
                            canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                        } else {
                            effectSprites.drawAnimation(canvasGraphics, textLines[animId][6], frame, unitX, unitY);
                        }
                    }
                    ++targetSlotId;
                }
                for (int slot = 0; slot < visibleUnits.length; ++slot) {
                    if (enemyStats[visibleUnits[slot]][26] == 1) {
                        drawUnitSprite(visibleUnits[slot], flipX);
                    }
                }
                for (int slot = 0; slot < visibleUnits.length; ++slot) {
                    if (enemyStats[visibleUnits[slot]][26] == 1) {
                        drawOverlay(visibleUnits[slot]);
                    }
                }
                // From frame 15 this move whites out the whole battle area, on top of the sprites
                // that were just drawn.
                if (animId == 4 && frame >= 15) {
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                drawMarkers(true, true);
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                return;
            }
        }
        boolean playMoveSound = true;
        switch (animId) {
            case 35:
                fadeScreen(frame, slotStates[turnOrder[turnIndex]][1], true);
                break;
            case 44: {
                if (frame == 1) {
                    for (int i = 0; i < 4; ++i) {
                        if (slotUnits[i] != null) {
                            // Each base keeps 15 save bytes, and slot i's unit index is at offset
                            // 3 plus 3 times i. The value 255 marks an empty slot and is skipped,
                            // so it never indexes slotData.
                            int n = saveBytes[baseIndex * 15 + (3 + i * 3)] & 0xFF;
                            if (n != 255) {
                                // On frame 1 the party sprites are repainted with arguments 255
                                // and 1. On frame 47 they are repainted with 0 and 0, which
                                // restores them once the fade ends.
                                slotUnits[i].paintCell(255, 1, -1, slotData[n][3]);
                            }
                        }
                    }
                }
                if (frame == 47) {
                    for (int i = 0; i < 4; ++i) {
                        if (slotUnits[i] != null) {
                            int n = saveBytes[baseIndex * 15 + (3 + i * 3)] & 0xFF;
                            if (n != 255) {
                                slotUnits[i].paintCell(0, 0, -1, slotData[n][3]);
                            }
                        }
                    }
                }
                // black, then fading up to white
                int idx;
                if (frame < 40) {
                    idx = 0;
                    canvasGraphics.setColor(idx);
                } else if (frame < 47) {
                    // Frames 40 to 46 give grey levels from 36 up to 252 in steps of 36. For
                    // example, frame 42 gives 108. Frame 47 and later use full white.
                    int fade = (frame - 39) * 36;
                    idx = packColor(fade, fade, fade);
                    canvasGraphics.setColor(idx);
                } else {
                    idx = 0xffffff;
                    canvasGraphics.setColor(idx);
                }
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                // This move fills the whole area itself, so the marker pass after the unit sprites
                // is skipped.
                playMoveSound = false;
                break;
            }
            case 55:
                if ((frame >= 10) && (frame < 28)) {
                    // The clip's left edge slides 11 pixels left per frame, from x 136 at frame 10
                    // to x -51 at frame 27, which reveals the sprite from the right.
                    canvasGraphics.setClip(136 - (frame - 10) * 11, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    effectSprites.drawAnimation(canvasGraphics, 3, frame, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                if (frame >= 32) {
                    int frameWidth = effectSprites.getFrameWidth(spriteId, 0);
                    int frameHeight = effectSprites.getFrameHeight(spriteId, 0);
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    canvasGraphics.setColor(0);
                    // The black box has the size of frame 0 of this move's sprite, so the
                    // animation drawn from local frame 2 sits on a solid backing.
                    canvasGraphics.fillRect(0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, frameWidth, frameHeight);
                    effectSprites.drawAnimation(canvasGraphics, spriteId, frame - 30, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
                }
                break;
            default:
                break;
        }
        for (int slot = 0; slot < 4; slot++) {
            drawBlinkingEntry(slot);
        }
        // This move draws only its own target unit, taken from column 1 of the slot state. Every
        // other move draws all units whose column 26 is 1.
        if (animId == 35) {
            drawUnitSprite(slotStates[turnOrder[turnIndex]][1], flipX);
        } else {
            for (int slot = 0; slot < visibleUnits.length; slot++) {
                if (enemyStats[visibleUnits[slot]][26] == 1) {
                    drawUnitSprite(visibleUnits[slot], flipX);
                }
            }
        }
        if (playMoveSound) {
            drawMarkers(true, true);
        }
        switch (animId) {
            case 6: {
                int originX = Display2.screenWidth / 3;
                int originY = (Display2.screenHeight - 21 - 72) / 2;
                effectSprites.drawAnimation(canvasGraphics, spriteId, frame, originX, originY);
                if ((frame <= 5) || (frame >= 22)) {
                    break;
                }
                for (int i = 0; i < 6; i++) {
                    // Six sparks sit 24 pixels from the centre, 60 degrees apart, and turn 20
                    // degrees per frame. getCos and getSin return values scaled by 1000, so the
                    // product is divided back down.
                    int x = originX + 24 * getCos(frame * 20 + i * 60) / 1000;
                    int y = originY + 24 * getSin(frame * 20 + i * 60) / 1000;
                    effectSprites.drawAnimation(canvasGraphics, 2, frame, x, y);
                }
                break;
            }
            case 14: {
                // The shake offset shrinks toward frame 25. It is zeroed for frames 21 to 29, so
                // the sprite holds still around the middle.
                int shakeX = Math.abs(25 - frame);
                int shakeY = Math.abs(25 - frame);
                if ((frame > 20) && (frame < 30)) {
                    shakeX = 0;
                    shakeY = 0;
                }
                if (frame == 0) {
                    // This call is made only on the first frame of the move.
                    handleKey(1, 41);
                }
                effectSprites.drawAnimationOffset(canvasGraphics, spriteId, 30, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, frame, shakeX, shakeY, 2);
                break;
            }
            case 32: {
                // The clip top rises 32 pixels per frame from the anchor and is clamped at 0. The
                // height is reduced by the same amount so the clip stays inside the band.
                int clipTop = anchorY - frame * 32;
                if (clipTop < 0) {
                    clipTop = 0;
                }
                canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72 - clipTop);
                effectSprites.drawAnimation(canvasGraphics, spriteId, frame, anchorX, anchorY);
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                break;
            }
            case 40: {
                effectSprites.drawAnimation(canvasGraphics, textLines[animId][6], frame, anchorX, anchorY);
                if ((frame < 2) || (frame >= 38)) {
                    break;
                }
                byte b1 = 30;
                byte b2 = 65;
                int deltaAngle = 0;
                int deltaRadius = 0;
                // The spin term counts down to 0 by frame 30, and the radius shrinks to a floor of
                // 37. The squared term, divided by 3, makes the orbit spin fast at first and slow
                // down as it closes.
                if (b1 - frame < 0) {
                    deltaAngle = 0;
                } else {
                    deltaAngle = b1 - frame;
                }
                if (b2 - frame < 37) {
                    deltaRadius = 37;
                } else {
                    deltaRadius = b2 - frame;
                }
                // Four sprites sit 90 degrees apart, plus a second ring offset by 45 degrees.
                // Their local frame starts three frames behind the move's frame.
                for (int n3 = 0; n3 < 4; n3++) {
                    int n4 = 55 + anchorX + deltaRadius
                            * getSin(deltaAngle * deltaAngle / 3 + n3 * 90 + 90) / 1000;
                    int n5 = 69 + anchorY + deltaRadius
                            * getCos(deltaAngle * deltaAngle / 3 + n3 * 90 + 90) / 1000;
                    effectSprites.drawAnimation(canvasGraphics, 4 + n3, frame - 3, n4, n5);
                    int n6 = 58 + anchorX + deltaRadius
                            * getSin(deltaAngle * deltaAngle / 3 + n3 * 90 + 45) / 1000;
                    int n7 = 72 + anchorY + deltaRadius
                            * getCos(deltaAngle * deltaAngle / 3 + n3 * 90 + 45) / 1000;
                    effectSprites.drawAnimation(canvasGraphics, 8, frame - 3, n6, n7);
                }
                break;
            }
            case 49:
                effectSprites.drawAnimation(canvasGraphics, spriteId, frame, 0, (Display2.screenHeight - 21 - 72) / 2);
                if ((frame >= 21) && (frame < 25)) {
                    canvasGraphics.setColor(packColor(255, 255 - (frame - 21) * 60, 255 - (frame - 21) * 60));
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                if ((frame == 15) || (frame == 18)) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                if (frame == 24) {
                    // At frame 24 the fighter sprite is repainted with this stage's colour and
                    // redrawn into the display buffer, so the change stays after the effect ends.
                    activeFighter.paintCellFlipped(10, 5, 1, stageData[stageIndex][2]);
                    activeFighter.pendingColor = stageData[stageIndex][2];
                    activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                }
                break;
            case 52: {
                effectSprites.drawAnimation(canvasGraphics, spriteId, frame, anchorX, anchorY);
                if ((frame >= 2) && (frame < 35)) {
                    byte n6 = 30;
                    byte n7 = 30;
                    int deltaAngle2 = 0;
                    int deltaRadius2 = 0;
                    if (n6 - frame < 0) {
                        deltaAngle2 = 0;
                    } else {
                        deltaAngle2 = n6 - frame;
                    }
                    // As in the four-point orbit above, but with eight points 45 degrees apart.
                    // The radius floor is 10 and the ring sits 8 pixels left of and 32 pixels
                    // above the anchor.
                    if (n7 - frame < 10) {
                        deltaRadius2 = 10;
                    } else {
                        deltaRadius2 = n7 - frame;
                    }
                    for (int n9 = 0; n9 < 8; n9++) {
                        int n10 = anchorX - 8 + deltaRadius2
                                * getSin(deltaAngle2 * deltaAngle2 / 3 + n9 * 45 + 90) / 1000;
                        int n11 = anchorY - 32 + deltaRadius2
                                * getCos(deltaAngle2 * deltaAngle2 / 3 + n9 * 45 + 90) / 1000;
                        effectSprites.drawAnimation(canvasGraphics, 4 + n9 % 4, frame - 3, n10, n11);
                    }
                }
                break;
            }
            case 53: {
                effectSprites.drawAnimation(canvasGraphics, spriteId, frame, 60, (Display2.screenHeight - 21 - 72) / 2);
                if ((frame < 20) || (frame >= 60)) {
                    break;
                }
                // Three frames orbit a point at x 60 with different speeds and radii. The two
                // using Math.abs keep the angle non-negative before the lookup.
                int wx = 60 + 32 * getSin(Math.abs(frame * 20 + 120)) / 1000;
                int wy = (Display2.screenHeight - 21 - 72) / 2 + 30 + 32 * getCos(Math.abs(frame * 20 + 120)) / 1000;
                effectSprites.drawFrame(canvasGraphics, 33, wx, wy);
                wx = 60 + 32 * getSin(Math.abs(frame * 15 + 240)) / 1000;
                wy = (Display2.screenHeight - 21 - 72) / 2 + 30 + 20 * getCos(Math.abs(frame * 15 + 240)) / 1000;
                effectSprites.drawFrame(canvasGraphics, 33, wx, wy);
                wx = 60 + 40 * getCos(frame * 15 + 180) / 1000;
                wy = (Display2.screenHeight - 21 - 72) / 2 + 30 + 32 * getSin(frame * 15 + 180) / 1000;
                effectSprites.drawFrame(canvasGraphics, 33, wx, wy);
                break;
            }
            case 54: {
                int midX = Display2.screenWidth / 2;
                int midY = (Display2.screenHeight - 21 - 72) / 2;
                effectSprites.drawAnimation(canvasGraphics, spriteId, frame, midX, midY);
                // The effect is aimed at the middle of the target's height, half of column 34
                // above the anchor.
                int origTargetY = anchorY - enemyStats[slotStates[turnOrder[turnIndex]][1]][34] / 2;
                if ((frame >= 0) && (frame < 10)) {
                    effectSprites.drawAnimation(canvasGraphics, 1, frame, anchorX, origTargetY);
                }
                if (frame <= 7) {
                    break;
                }
                if (frame < 15) {
                    for (int n3 = 0; n3 < 6; n3++) {
                        int n4 = anchorX + 16 * getCos(frame * 10 + n3 * 60) / 1000;
                        int n5 = origTargetY + 16 * getSin(frame * 10 + n3 * 60) / 1000;
                        effectSprites.drawAnimation(canvasGraphics, 2, frame, n4, n5);
                    }
                } else if (frame < 19) {
                    for (int n3 = 0; n3 < 6; n3++) {
                        // Between frames 15 and 18 the ring radius shrinks by 4 per frame, from 16
                        // to 4.
                        int n4 = anchorX + (16 - (frame - 15) * 4) * getCos(frame * 10 + n3 * 60) / 1000;
                        int n5 = origTargetY + (16 - (frame - 15) * 4) * getSin(frame * 10 + n3 * 60) / 1000;
                        effectSprites.drawAnimation(canvasGraphics, 2, frame, n4, n5);
                    }
                } else {
                    int n3;
                    int n4;
                    if (frame < 25) {
                        // From frame 19 to 24 the spark travels from the target toward the screen
                        // centre in fifths. Integer division means it can stop a few pixels short
                        // of the centre.
                        n3 = anchorX - (anchorX - midX) / 5 * (frame - 19);
                        n4 = origTargetY - (origTargetY - midY) / 5 * (frame - 19);
                        effectSprites.drawAnimation(canvasGraphics, 2, frame, n3, n4);
                    } else if (frame < 38) {
                        n3 = midX;
                        n4 = midY;
                        effectSprites.drawAnimation(canvasGraphics, 3, frame - 25, n3, n4);
                    } else if (frame <= 40) {
                        n3 = midX;
                        n4 = midY;
                        effectSprites.drawAnimation(canvasGraphics, 4, frame - 38, n3, n4);
                    }
                }
                break;
            }
            case 55:
                if ((frame >= 10) && (frame < 25)) {
                    effectSprites.drawAnimation(canvasGraphics, 1, frame - 10, 0,
                            (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
                }
                if ((frame >= 28) && (frame < 30)) {
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                break;
            case 58:
                effectSprites.drawAnimation(canvasGraphics, spriteId, frame, anchorX, anchorY);
                for (int f = 0; f < 7; f++) {
                    // Seven columns are revealed one frame apart, each 30 pixels taller per frame,
                    // up to frame 14. Frame index 6 minus f draws them in reverse order.
                    if ((frame >= f) && (frame < 15)) {
                        int clipTop = anchorY - (frame - f) * 30;
                        if (clipTop < 0) {
                            clipTop = 0;
                        }
                        canvasGraphics.setClip(0, clipTop, Display2.screenWidth, (frame - f) * 30);
                        effectSprites.drawFrame(canvasGraphics, 6 - f, anchorX - 24, anchorY - 5 * 33);
                        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    }
                }
                if (frame >= 39) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                break;
            case 64: {
                int targetX = 2 * Display2.screenWidth / 3;
                int targetY = (Display2.screenHeight - 21 - 72) / 2;
                // A damage value of exactly 10000 selects a different animation, and none of the
                // projectile sequence is drawn.
                if (damageTable[slotStates[turnOrder[turnIndex]][1]] == 10000) {
                    effectSprites.drawAnimation(canvasGraphics, 7, frame, targetX, targetY);
                } else {
                    int n4 = anchorY
                            - enemyStats[slotStates[turnOrder[turnIndex]][1]][34] / 2;
                    effectSprites.drawAnimation(canvasGraphics, 5, frame, targetX, targetY);
                    if (frame >= 25) {
                        if (frame < 30) {
                            effectSprites.drawAnimation(canvasGraphics, 6, frame, anchorX, n4);
                        } else if (frame < 42) {
                            effectSprites.drawAnimation(canvasGraphics, 4, frame, anchorX, n4);
                        } else if (frame < 55) {
                            effectSprites.drawAnimation(canvasGraphics, 4, frame, anchorX,
                                    n4 - (frame - 41) * (frame - 41));
                        }
                    }
                    // Four shots launch one frame apart from frame 30. Each flies toward its own
                    // corner around the target, 12 pixels to either side and 16 pixels apart
                    // vertically. From frame 42 they fall along a curve that grows with the square
                    // of the frames since 41.
                    for (int n3 = 0; (n3 < 4) && (frame >= 30 + n3); n3++) {
                        if (frame < 40) {
                            int wx = targetX - (targetX - anchorX + 12 - n3 % 2 * 24)
                                    / (10 - n3) * (frame - 30 - n3);
                            int wy = targetY - (targetY - n4 + n3 / 2 * 16)
                                    / (10 - n3) * (frame - 30 - n3);
                            effectSprites.drawAnimation(canvasGraphics, 8, frame, wx, wy);
                        } else if (frame < 42) {
                            int wx = targetX - (targetX - anchorX + 12 - n3 % 2 * 24);
                            int wy = targetY - (targetY - n4 + n3 / 2 * 16);
                            effectSprites.drawAnimation(canvasGraphics, 8, frame, wx, wy);
                        } else if (frame < 55) {
                            int wx = anchorX - 12 + n3 % 2 * 24;
                            int wy = n4 - n3 / 2 * 16;
                            effectSprites.drawAnimation(canvasGraphics, 8, frame, wx, wy - (frame - 41) * (frame - 41));
                        }
                    }
                }
                break;
            }
            default:
                effectSprites.drawAnimation(canvasGraphics, spriteId, frame, anchorX, anchorY);
                break;
        }
        // This overlay uses the raw cooldown rather than frame, and it switches to anchor mode 0
        // only for this one draw.
        if ((animId == 26) && (cooldown >= 11) && (cooldown < 21)) {
            effectSprites.anchorMode = 0;
            effectSprites.drawAnimation(canvasGraphics, 4, cooldown - 11, 0, 0);
            effectSprites.anchorMode = 1;
        }
        // The final clip starts at the top of the 88-pixel strip, not at 0, so drawing that
        // follows is limited to below that line.
        canvasGraphics.setClip(0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, Display2.screenWidth, Display2.screenHeight - 21 - 72);
    }
}

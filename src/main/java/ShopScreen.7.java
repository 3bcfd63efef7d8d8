import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends GameScreen
{
    public BattleScene gameState2;
    public CardBattleScreen view;
    public int[] slotHealth = new int[4];
    public int counter;
    public static SpriteSheet2 leftPanel;
    public int barHeight = 37;
    public int cursorY = 53;
    public int animStep;
    public SpriteSheet2 ballSprite;
    public int state;
    public int menuTick;
    public int groupIndex;
    public int activeState;
    public int displayStep;
    public SpriteSheet2 activeOverlay;
    public int basePrice;
    public int[] itemList;
    public int[][] slotPositions = { { 75, 72 }, { 110, 47 }, { 110, 72 }, { 110, 97 } };
    public int animFrame2 = 0;
    // Set when the panels of the current step have to be drawn again in full
    public static boolean isPaused;
    public static PagedMenu confirmButton;
    public static PagedMenu cancelButton;
    public static PagedMenu fontTiny;
    
    /**
     * Paints the shop for the current state. Each state paints only when activeState equals state;
     * otherwise only the header is drawn. Panels that do not change are redrawn only while
     * isPaused is set, and the flag is cleared afterwards. Keep that pattern, or those panels are
     * either never repainted or redrawn on every frame.
     */
    private void paintScreen(final Graphics graphics) {
        int i = 0;
        if (GameScreen.needsRepaint) {
            this.drawFrame(graphics);
            GameScreen.needsRepaint = false;
        }
        switch (this.state) {
            case 0: {
                this.drawFrame(graphics);
                break;
            }
            case 1: {
                if (this.activeState == this.state) {
                    if (ShopScreen.isPaused) {
                        graphics.setColor(0);
                        // The bottom panel's top is min(screenHeight - 95, 122). For a 208-pixel
                        // screen that is 113, and from a 217-pixel screen upward it stays at 122.
                        // This black fill covers from that top + 37 down to the color bar at
                        // screenHeight - 58, inclusive. For 208 that is rows 150 to 150.
                        graphics.fillRect(0, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1) + 1);
                        GameScreen.drawFramePanel(graphics, 0, (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122, Display2.screenWidth, 38);
                        // Both branches of the conditional pass the same graphics object. The bar
                        // starts at screenHeight - 58 and is 38 pixels tall, so it ends at
                        // screenHeight - 21.
                        GameScreen.drawColorBar((this.menuTick != 3 && this.menuTick != 4) ? graphics : graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
                        graphics.setColor(0);
                        // Clears the portrait box, x 59 to 144 and y 47 to 121, which holds all
                        // four slotPositions. Do this before drawing the sprites, or old animation
                        // frames stay on screen.
                        graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                        // Assumes the party has exactly four members, matching slotHealth and
                        // slotPositions. Fewer members would overrun the arrays.
                        for (int i2 = 0; i2 < 4; ++i2) {
                            GameScreen.spriteCache[GameScreen.party.members[i2].spriteIndex].drawAnimated(graphics, this.slotHealth[i2], this.animFrame2, this.slotPositions[i2][0], this.slotPositions[i2][1], true);
                        }
                        ShopScreen.isPaused = false;
                    }
                    paintTitle(graphics, false);
                    break;
                }
                break;
            }
            case 2: {
                if (this.activeState == this.state) {
                    GameScreen.fillPanel(graphics, 0, (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122, Display2.screenWidth, 38);
                    this.paintMenuBar(graphics);
                    // The two stat rows sit 14 pixels apart, at panel top + 12 and panel top + 26.
                    // The numbers drawn further down use the same y values so each value lines up
                    // with its label.
                    GameScreen.drawPanel(graphics, 88, 5, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 5 + 0 + 7, 6);
                    GameScreen.drawPanel(graphics, 89, 5, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 5 + 14 + 7, 6);
                    paintTitle(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    for (int j = 0; j < 4; ++j) {
                        GameScreen.spriteCache[GameScreen.party.members[j].spriteIndex].drawAnimated(graphics, this.slotHealth[j], this.animFrame2, this.slotPositions[j][0], this.slotPositions[j][1], true);
                    }
                    // Only menuTick 0 and 1 show the cooldown.
                    if (this.menuTick < 2) {
                        this.paintCooldown(graphics, GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]);
                    }
                    GameScreen.drawText(graphics, "" + this.basePrice, 0 + Display2.screenWidth - 5, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 5 + 0 + 7, 10);
                    GameScreen.drawText(graphics, "" + GameScreen.countEquipped(GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]), 0 + Display2.screenWidth - 5, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 5 + 14 + 7, 10);
                    // Descriptions are indexed as 350 + 2 × item id. Item 3, for example, reads
                    // entry 356.
                    this.drawDescription(graphics, 350 + 2 * GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]);
                    break;
                }
                break;
            }
            case 3: {
                if (this.activeState == this.state) {
                    if (ShopScreen.isPaused) {
                        // Same region as the black fill in state 1, but cleared with the panel
                        // fill instead.
                        GameScreen.fillPanel(graphics, 0, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1) + 1);
                        // Math.min gives the same value as the conditional written out elsewhere.
                        final int min = Math.min(Display2.screenHeight - 21 - 38 + 1 - 38 + 1, 122);
                        GameScreen.drawPanel(graphics, 88, 5, min + 5 + 0 + 7, 6);
                        GameScreen.drawText(graphics, "" + this.basePrice, 0 + Display2.screenWidth - 5, min + 5 + 0 + 7, 10);
                        GameScreen.drawPanel(graphics, 89, 5, min + 5 + 14 + 7, 6);
                        GameScreen.drawText(graphics, "" + GameScreen.countEquipped(GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]), 0 + Display2.screenWidth - 5, min + 5 + 14 + 7, 10);
                        this.drawDescription(graphics, 350 + 2 * GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]);
                        ShopScreen.isPaused = false;
                    }
                    // Repainted every frame, outside the isPaused block, so the cost stays current
                    // while the selection changes.
                    this.paintCost(graphics, true, GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]);
                    paintTitle(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    for (int k = 0; k < 4; ++k) {
                        GameScreen.spriteCache[GameScreen.party.members[k].spriteIndex].drawAnimated(graphics, this.slotHealth[k], this.animFrame2, this.slotPositions[k][0], this.slotPositions[k][1], true);
                    }
                    if (this.menuTick < 2) {
                        this.paintCooldown(graphics, GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]);
                        break;
                    }
                    break;
                }
                break;
            }
            case 4: {
                if (this.activeState == this.state) {
                    graphics.setColor(0);
                    // Clears only the 38-pixel bottom panel. This runs every frame so the
                    // description never overdraws old text.
                    graphics.fillRect(0, (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122, Display2.screenWidth, 38);
                    if (ShopScreen.isPaused) {
                        this.paintMenuBar(graphics);
                        ShopScreen.isPaused = false;
                    }
                    paintTitle(graphics, true);
                    // In sell mode the item comes from party.inventory. Column 0 is the item id
                    // and column 1, used below, is the shown price.
                    this.drawDescription(graphics, 350 + 2 * GameScreen.party.inventory[ShopScreen.fontTiny.selectedIndex][0]);
                    break;
                }
                break;
            }
            case 5: {
                if (this.activeState == this.state) {
                    if (ShopScreen.isPaused) {
                        graphics.setColor(0);
                        graphics.fillRect(0, ((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (((Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122) ? (Display2.screenHeight - 21 - 38 + 1 - 38 + 1) : 122) + 38 - 1) + 1);
                        this.drawTitleBar(graphics);
                        final int min2 = Math.min(Display2.screenHeight - 21 - 38 + 1 - 38 + 1, 122);
                        GameScreen.drawPanel(graphics, 88, 5, min2 + 5 + 0 + 7, 6);
                        GameScreen.drawText(graphics, "" + GameScreen.party.inventory[ShopScreen.fontTiny.selectedIndex][1], 0 + Display2.screenWidth - 5, min2 + 5 + 0 + 7, 10);
                        GameScreen.drawPanel(graphics, 89, 5, min2 + 5 + 14 + 7, 6);
                        GameScreen.drawText(graphics, "" + GameScreen.countEquipped(GameScreen.party.inventory[ShopScreen.fontTiny.selectedIndex][0]), 0 + Display2.screenWidth - 5, min2 + 5 + 14 + 7, 10);
                        this.drawDescription(graphics, 350 + 2 * GameScreen.party.inventory[ShopScreen.fontTiny.selectedIndex][0]);
                        ShopScreen.isPaused = false;
                    }
                    paintTitle(graphics, true);
                    this.paintCost(graphics, false, GameScreen.party.inventory[ShopScreen.fontTiny.selectedIndex][0]);
                    break;
                }
                break;
            }
            case 6: {
                if (this.activeState == this.state) {
                    if (ShopScreen.isPaused) {
                        // The side panel is 80 pixels wide, against the right edge. Its top is
                        // min(screenHeight - 137, 83), so 71 on a 208-pixel screen. It reaches
                        // down to the color bar at screenHeight - 58 inclusive: 80 rows in that
                        // example.
                        GameScreen.drawFramePanel(graphics, Display2.screenWidth - 80, (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83, 80, Display2.screenHeight - 21 - 38 + 1 - ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 1);
                        GameScreen.drawColorBar((this.menuTick != 3 && this.menuTick != 4) ? graphics : graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
                        graphics.setColor(0);
                        graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                        for (int l = 0; l < 4; ++l) {
                            GameScreen.spriteCache[GameScreen.party.members[l].spriteIndex].drawAnimated(graphics, this.slotHealth[l], this.animFrame2, this.slotPositions[l][0], this.slotPositions[l][1], true);
                        }
                        ShopScreen.isPaused = false;
                    }
                    paintTitle(graphics, false);
                    break;
                }
                break;
            }
            case 7: {
                if (this.activeState == this.state) {
                    if (ShopScreen.isPaused) {
                        GameScreen.drawFramePanel(graphics, Display2.screenWidth - 80, (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83, 80, Display2.screenHeight - 21 - 38 + 1 - ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 1);
                        ShopScreen.isPaused = false;
                    }
                    paintTitle(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    this.paintMenuBar(graphics);
                    for (int i2 = 0; i2 < 4; ++i2) {
                        GameScreen.spriteCache[GameScreen.party.members[i2].spriteIndex].drawAnimated(graphics, this.slotHealth[i2], this.animFrame2, this.slotPositions[i2][0], this.slotPositions[i2][1], true);
                    }
                    // The side panel is cleared every frame before the flag lines are listed,
                    // because how many lines there are depends on the selected item.
                    GameScreen.fillPanel(graphics, Display2.screenWidth - 80, (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83, 80, Display2.screenHeight - 21 - 38 + 1 - ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 1);
                    // One line per flag bit of the item: low byte and second byte
                    for (int j2 = 0; j2 < 6; ++j2) {
                        final int n2 = Display2.screenWidth - 80 + 40;
                        final int n3 = ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 3;
                        // Bits 0 to 5 of column 9 pick panels 26 to 31, and bits 8 to 13 pick
                        // panels 32 to 37. The shared counter i starts at 0 and grows only for set
                        // bits, so lines stack 14 pixels apart with no gaps. A value of 0x0101,
                        // for example, gives panel 26, then panel 32 one line below.
                        if ((GameScreen.textLines[GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]][9] & 1 << j2) != 0x0) {
                            GameScreen.drawPanel(graphics, 26 + j2, n2, n3 + 14 * i, 17);
                            ++i;
                        }
                        if ((GameScreen.textLines[GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]][9] & 256 << j2) != 0x0) {
                            GameScreen.drawPanel(graphics, 26 + j2 + 6, n2, n3 + 14 * i, 17);
                            ++i;
                        }
                    }
                    // This state uses a second description range, 579 + 2 × item id.
                    this.drawDescription(graphics, 579 + 2 * GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]);
                    break;
                }
                break;
            }
            case 8: {
                if (this.activeState == this.state) {
                    if (ShopScreen.isPaused) {
                        GameScreen.fillPanel(graphics, Display2.screenWidth - 80, (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83, 80, Display2.screenHeight - 21 - 38 + 1 - ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 1);
                        // Same flag listing as state 7, but done only on a full redraw. i is still
                        // 0 here because only one case runs per call.
                        for (int l2 = 0; l2 < 6; ++l2) {
                            final int n4 = Display2.screenWidth - 80 + 40;
                            final int n5 = ((Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1 <= 83) ? (Display2.screenHeight - 21 - 38 + 1 - 70 - 10 + 1) : 83) + 3;
                            if ((GameScreen.textLines[GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]][9] & 1 << l2) != 0x0) {
                                GameScreen.drawPanel(graphics, 26 + l2, n4, n5 + 14 * i, 17);
                                ++i;
                            }
                            if ((GameScreen.textLines[GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]][9] & 256 << l2) != 0x0) {
                                GameScreen.drawPanel(graphics, 26 + l2 + 6, n4, n5 + 14 * i, 17);
                                ++i;
                            }
                        }
                        this.paintMenuBar(graphics);
                        this.drawDescription(graphics, 579 + 2 * GameScreen.shopStock[this.menuTick][this.groupIndex][ShopScreen.cancelButton.selectedIndex]);
                        ShopScreen.isPaused = false;
                    }
                    paintTitle(graphics, false);
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    for (int k2 = 0; k2 < 4; ++k2) {
                        GameScreen.spriteCache[GameScreen.party.members[k2].spriteIndex].drawAnimated(graphics, this.slotHealth[k2], this.animFrame2, this.slotPositions[k2][0], this.slotPositions[k2][1], true);
                    }
                    // Marks the slot at GameScreen.targetIndex, 12 pixels to the left of it. That
                    // index must be between 0 and 3.
                    GameScreen.cursorSprite.drawCellAt(graphics, 0, this.slotPositions[GameScreen.targetIndex][0] - 12, this.slotPositions[GameScreen.targetIndex][1] + 0 + 5);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        // The header is drawn last, after any state, so nothing in the body covers it.
        GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
        GameScreen.drawPanel(graphics, 60 + this.displayStep, 5, 12, 6);
    }
    
    /**
     * Paints the phase n. On a full redraw the background depends on menuTick: for menuTick 0,
     * phases 3 and 5 draw no background.
     */
    private void paintPhase(final Graphics graphics, final int n) {
        if (GameScreen.needsRepaint) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
            graphics.setColor(16777215);
            switch (this.menuTick) {
                case 0: {
                    switch (n) {
                        case 3:
                        case 5: {
                            break;
                        }
                        case 7: {
                            GameScreen.drawMainPanel(graphics);
                            break;
                        }
                        default: {
                            this.paintMain(graphics);
                            break;
                        }
                    }
                    break;
                }
                default: {
                    this.paintStatus(graphics);
                    break;
                }
            }
            GameScreen.needsRepaint = false;
        }
        // animFrame2 cycles from 0 to 99 and advances once per paint. Its parity drives the cursor
        // blink, so the wrap value must stay even or the blink skips a beat.
        ++this.animFrame2;
        if (this.animFrame2 >= 100) {
            this.animFrame2 = 0;
        }
        switch (n) {
            case 0: {
                return;
            }
            case 1: {
                if (this.menuTick == 0 && ShopScreen.isPaused) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                    graphics.setColor(16777215);
                    this.paintMain(graphics);
                    ShopScreen.isPaused = false;
                }
                if (this.menuTick != 0) {
                    graphics.setColor(0);
                    graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                    for (int j = 0; j < 4; ++j) {
                        GameScreen.spriteCache[GameScreen.party.members[j].spriteIndex].drawAnimated(graphics, this.slotHealth[j], this.animFrame2, this.slotPositions[j][0], this.slotPositions[j][1], true);
                    }
                    // Blinking cursor on the selected slot
                    if (this.animFrame2 % 2 == 0) {
                        // itemList[itemCount] must be a slot index from 0 to 3. Here the cursor is
                        // 16 pixels to the left of the slot, 4 pixels further out than in phase
                        // 10.
                        GameScreen.cursorSprite.drawCellAt(graphics, 0, this.slotPositions[this.itemList[GameScreen.itemCount]][0] - 16, this.slotPositions[this.itemList[GameScreen.itemCount]][1] + 0 + 5);
                    }
                }
                ShopScreen.confirmButton.paint(graphics);
                // menuTick 0 uses the plain header. The other values lay out the header through
                // the text box.
                if (this.menuTick == 0) {
                    GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                    GameScreen.drawPanel(graphics, 60 + this.displayStep, 5, 12, 6);
                    return;
                }
                GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                Display2.drawTextBox(graphics, 60 + this.displayStep, 5, 0, Display2.screenWidth - 10 - 0, 24, 0, 6);
                return;
            }
            case 2: {
                ShopScreen.confirmButton.paint(graphics);
                GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                GameScreen.drawPanel(graphics, 60 + this.displayStep, 5, 12, 6);
                return;
            }
            case 4: {
                GameScreen.drawMainPanel(graphics);
                GameScreen.drawActivePanel(graphics);
                return;
            }
            case 6:
            case 20: {
                GameScreen.drawMainPanel(graphics);
                GameScreen.drawActivePanel(graphics);
                return;
            }
            case 7: {
                if (ShopScreen.isPaused) {
                    GameScreen.drawMainPanel(graphics);
                    ShopScreen.isPaused = false;
                }
                // Clears the text area left of the 80-pixel side column down to panelY. The
                // wrapped text shows 1 + subState, so a subState of 0 is shown as 1.
                GameScreen.fillPanel(graphics, 0, 0, Display2.screenWidth - 80, GameScreen.panelY);
                Display2.drawTextBox(graphics, Display2.encodeText(GameScreen.getString(85) + " " + (1 + this.subState) + "\n" + GameScreen.getString(92)), 0, 0, Display2.screenWidth - 80, GameScreen.panelY, 0, 3);
                GameScreen.drawFramePanel(graphics, Display2.screenWidth - 80, 38, 80, 0 + GameScreen.panelY - 38);
                return;
            }
            case 8:
            case 9: {
                graphics.setColor(0);
                graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                this.renderScene(graphics);
                this.drawPlayer2(graphics);
                this.drawPrompt(graphics);
                this.drawEffect(graphics);
                // Black border closing in from all four sides
                graphics.fillRect(0, 0, Display2.screenWidth, this.animStep * 4);
                graphics.fillRect(0, Display2.screenHeight - this.animStep * 4, Display2.screenWidth, this.animStep * 4);
                graphics.fillRect(0, this.animStep * 4, this.animStep * 4, Display2.screenHeight - this.animStep * 8);
                graphics.fillRect(Display2.screenWidth - this.animStep * 4, this.animStep * 4, this.animStep * 4, Display2.screenHeight - this.animStep * 8);
                // While busy, the overlay replaces the header and the white color is restored for
                // later text.
                if (this.isBusy()) {
                    this.drawPhaseOverlay(graphics);
                    graphics.setColor(GameScreen.packColor(255, 255, 255));
                    return;
                }
                // The header is clipped to the area inside the border. The full-screen clip is
                // restored afterwards so other painting is not cut off.
                graphics.setClip(this.animStep * 4, this.animStep * 4, Display2.screenWidth - this.animStep * 8, Display2.screenHeight - this.animStep * 4);
                GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                GameScreen.drawPanel(graphics, 60 + this.displayStep, 5, 12, 6);
                // Restores the full-screen clip.
                graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;
            }
            case 10: {
                if (this.menuTick == 1 && ShopScreen.isPaused) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                    graphics.setColor(16777215);
                    this.paintStatus(graphics);
                    ShopScreen.isPaused = false;
                }
                this.paintMenuBar(graphics);
                graphics.setColor(0);
                graphics.fillRect(67 - 8, 55 - 8, 86, 75);
                for (int i = 0; i < 4; ++i) {
                    GameScreen.spriteCache[GameScreen.party.members[i].spriteIndex].drawAnimated(graphics, this.slotHealth[i], this.animFrame2, this.slotPositions[i][0], this.slotPositions[i][1], true);
                }
                // Phase 10 checks itemList for null before drawing the cursor; phase 1 does not.
                if (this.itemList != null) {
                    GameScreen.cursorSprite.drawCellAt(graphics, 0, this.slotPositions[this.itemList[GameScreen.itemCount]][0] - 12, this.slotPositions[this.itemList[GameScreen.itemCount]][1] + 0 + 5);
                }
                GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);
                Display2.drawTextBox(graphics, 60 + this.displayStep, 5, 0, Display2.screenWidth - 10 - 0, 24, 0, 6);
                return;
            }
            case 11: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                // Shows the chosen member alone. The sprite is centered horizontally at a quarter
                // of the screen height, with CardBattleScreen.stepCounter drawn 24 pixels below.
                final int n2 = this.itemList[GameScreen.itemCount];
                final SpriteSheet2 spriteSheet2 = GameScreen.spriteCache[GameScreen.party.members[n2].spriteIndex];
                final int n3 = (Display2.screenWidth - spriteSheet2.getPartWidth(this.slotHealth[n2], 0)) / 2;
                final int n4 = Display2.screenHeight / 4;
                GameScreen.spriteCache[GameScreen.party.members[n2].spriteIndex].drawAnimated(graphics, this.slotHealth[n2], this.animFrame2, n3, n4, true);
                GameScreen.mapSprite.drawNumber(graphics, 1, CardBattleScreen.stepCounter, Display2.screenWidth / 2, n4 + 24);
                break;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * Shared background for the mode screens. The color bar sits at screenHeight - 58, and the
     * overlay cell is chosen by menuTick.
     */
    private void paintBase(final Graphics graphics) {
        GameScreen.drawTintedPanel(graphics, 0, 23, 80, 24, 150, 10, 150);
        GameScreen.fillColorBar((this.menuTick != 3 && this.menuTick != 4) ? graphics : graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
        this.paintMenuBar(graphics);
        this.activeOverlay.drawCellAt(graphics, this.menuTick, 10, 57);
        for (int i = 0; i < 4; ++i) {
            GameScreen.spriteCache[GameScreen.party.members[i].spriteIndex].drawAnimated(graphics, this.slotHealth[i], this.animFrame2, this.slotPositions[i][0], this.slotPositions[i][1], true);
        }
    }
    
    /**
     * Each menuTick from 0 to 5 picks its own label panel (98 to 103), sprite layer and tint.
     * Every branch ends by setting white so later text draws in white.
     */
    private void paintMode(final Graphics graphics) {
        this.paintBase(graphics);
        switch (this.menuTick) {
            case 0: {
                GameScreen.drawPanel(graphics, 98, 40, 35, 3);
                this.drawSpriteLayer(graphics, 0, 43, 55, 200, 200, 200);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 1: {
                GameScreen.drawPanel(graphics, 99, 40, 35, 3);
                this.drawSpriteLayer(graphics, 0, 43, 55, 220, 220, 100);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 2: {
                GameScreen.drawPanel(graphics, 100, 40, 35, 3);
                this.drawSpriteLayer(graphics, 1, 43, 55, 200, 100, 10);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 3: {
                GameScreen.drawPanel(graphics, 101, 40, 35, 3);
                this.drawSpriteLayer(graphics, 1, 43, 55, 200, 150, 250);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 4: {
                GameScreen.drawPanel(graphics, 102, 40, 35, 3);
                this.drawSpriteLayer(graphics, 1, 43, 55, 220, 220, 250);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            case 5: {
                GameScreen.drawPanel(graphics, 103, 40, 35, 3);
                this.drawSpriteLayer(graphics, 3, 43, 55, 220, 220, 250);
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
            default: {
                graphics.setColor(GameScreen.packColor(255, 255, 255));
                break;
            }
        }
    }
    
    /**
     * Builds the confirm list. A menuTick above 2, other than 5, gets two entries (96 and 91); the
     * rest get three (96, 97 and 91). Entry 91 always comes last.
     */
    private void loadMenuData() {
        byte[][] tex;
        if (this.menuTick > 2 && this.menuTick != 5) {
            tex = new byte[2][];
            tex[0] = Display2.getText(96);
        }
        else {
            tex = new byte[3][];
            tex[0] = Display2.getText(96);
            tex[1] = Display2.getText(97);
        }
        tex[tex.length - 1] = Display2.getText(91);
        // Bounds are updated before the new texts are set, and the list is laid out again last.
        // The selection and scroll are reset so an old index cannot point past a shorter list.
        this.updateButtonBounds();
        ShopScreen.confirmButton.itemTexts = tex;
        ShopScreen.confirmButton.selectedIndex = 0;
        ShopScreen.confirmButton.scrollOffset = 0;
        ShopScreen.confirmButton.relayout();
    }
}

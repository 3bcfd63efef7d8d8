import javax.microedition.lcdui.Graphics;

public final class ShopScreen
extends GameScreen {
    public BattleScene gameState2;
    public CardBattleScreen view;
    public int mapWidth;
    public int mapHeight;
    public static SpriteSheet2 leftPanel;
    public static SpriteSheet2 itemImages;
    public static SpriteSheet2 effectSprite;
    public int barHeight = 37;
    public SpriteSheet2 ballSprite;
    public int frameCount;
    private int pendingA;
    private int pendingB;
    private long lastTickTime;
    private int originX;
    private int originY;
    private int panelWidth;
    private int panelHeight3;
    public boolean paused = false;
    public int lastKey = 0;
    public int coins = 0;
    public int itemWidth;
    public boolean busy3 = false;
    public int animFrame;
    public int cursorRow;
    public boolean active = false;
    public static byte[] soundA;
    public static byte[] soundB;
    public static byte[] soundC;
    public static short[] itemIds;
    public static short[] itemArgs;
    public static final short[][] itemGroups = {{100, 107}, {96, 110, 111, 112}, {136, 141}, {198, 201, 202}, {200, 196},
            {203, 207, 210}};
    public SpriteSheet2 activeMenu;
    public boolean effectVisible;
    public int dirty;
    public int actionType;
    public int state;
    boolean active2;
    boolean flagD;
    boolean checkedTrigger;
    public int actionIndex;
    public int menuTick;
    public int groupIndex;
    public int activeState;
    public int afterState;
    public static boolean isPaused;
    public static int delayTicks2;
    public int bonusA;
    public static int bestScoreA;
    public static byte[] saveBytes2 = new byte[3];
    public byte[] bytecode;
    public int codePos;
    public static PagedMenu confirmButton;
    public static PagedMenu cancelButton;
    public static PagedMenu fontTiny;
    static int backColor;

    private void initPhase() {
        int selectorX;
        int selectorY;
        // States 0, 1 and 6 put the selector hint at row 91; other states use row 150, or hide it
        // with -2 when afterState is 1.
        if (this.activeState != 1 && this.activeState != 6 && this.activeState != 0) {
            if (this.afterState == 1) {
                selectorX = -2;
                selectorY = -2;
            } else {
                selectorX = 149;
                selectorY = 150;
            }
        } else {
            selectorX = 149;
            selectorY = 91;
        }
        GameScreen.setHints(selectorX, selectorY);
        switch (this.activeState) {
            case 4: {
                fontTiny.visible = true;
                // One row for every inventory slot, so row indexes stay the same as slot indexes
                // even when a slot is empty.
                byte[][] itemNames = new byte[GameScreen.gameState.items.length][];
                byte[][] itemNumbers = new byte[GameScreen.gameState.items.length][];
                int[] itemAvailabilities = new int[GameScreen.gameState.items.length];
                int i = 0;
                while (i < itemNames.length) {
                    itemAvailabilities[i] = -1;
                    // A slot whose count (index 1) is zero gets empty texts and keeps icon -1.
                    if (GameScreen.gameState.items[i][1] != 0) {
                        char iconIndex;
                        if ((iconIndex = GameScreen.textWidths[GameScreen.gameState.items[i][0]][2]) != '\u00ff') {
                            itemAvailabilities[i] = iconIndex;
                        }
                        // Names are stored two ids apart starting at 349; for example item 5 reads
                        // text 359.
                        itemNames[i] = Display2.getText(349 + 2 * GameScreen.gameState.items[i][0]);
                        itemNumbers[i] = Display2.encodeText(String.valueOf(GameScreen.gameState.items[i][1]));
                    } else {
                        itemNames[i] = Display2.encodeText("");
                        itemNumbers[i] = Display2.encodeText("");
                    }
                    ++i;
                }
                fontTiny.itemTexts = itemNames;
                fontTiny.rightTexts = itemNumbers;
                fontTiny.icons = itemAvailabilities;
                fontTiny.visibleRows = 0;
                // The list region starts at 38 plus the smaller of the space left above the bottom
                // bar and 122, and runs down to the bar's top edge; with a height of 240 that
                // gives 38 + 122 - 1 = 159 and a height of 182 - 159 + 1 = 24.
                cancelButton.setContent(0, 38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1) + 1, true, null, null);
                fontTiny.layout(false);
                // Centering is only applied when the rows do not all fit into the visible area.
                if (fontTiny.visibleRows < fontTiny.getRowCount()) {
                    fontTiny.centerContent(true, false);
                }
                confirmButton.compact = false;
                confirmButton.cursor = confirmButton.selected;
                fontTiny.compact = true;
                break;
            }
            case 1: {
                confirmButton.cursor = -1;
                confirmButton.compact = true;
                cancelButton.setContent(0, 38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1) + 1, true, null, null);
                fontTiny.visible = false;
                fontTiny.selected = 0;
                cancelButton.selected = 0;
                break;
            }
            case 2: {
                cancelButton.visible = true;
                confirmButton.compact = false;
                confirmButton.cursor = confirmButton.selected;
                // Column 5 of the dialog row holds the entry count, so at most five entries
                // (columns 0 to 4) are read; a larger count would read past the item columns.
                byte[][] itemNames = new byte[GameScreen.dialogTable[this.menuTick][this.groupIndex][5]][];
                byte[][] itemNumbers = new byte[itemNames.length][];
                int i = 0;
                while (i < itemNames.length) {
                    itemNames[i] = Display2.getText(349 + 2 * GameScreen.dialogTable[this.menuTick][this.groupIndex][i]);
                    itemNumbers[i] = Display2.encodeText(String.valueOf((int) GameScreen.textWidths[GameScreen.dialogTable[this.menuTick][this.groupIndex][i]][0]));
                    ++i;
                }
                cancelButton.rightTexts = itemNumbers;
                cancelButton.visibleRows = 0;
                cancelButton.setBounds(0, 38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1, Display2.screenWidth, Display2.screenHeight - 21 - 38 + 1 - (38 + (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) - 1) + 1);
                cancelButton.bordered = true;
                cancelButton.itemTexts = itemNames;
                cancelButton.layout(false);
                if (cancelButton.visibleRows < cancelButton.getRowCount()) {
                    cancelButton.centerContent(true, false);
                }
                cancelButton.compact = true;
                break;
            }
            case 7: {
                confirmButton.compact = false;
                confirmButton.cursor = confirmButton.selected;
                cancelButton.compact = true;
                cancelButton.cursor = -1;
                byte[][] itemNames = new byte[GameScreen.dialogTable[this.menuTick][this.groupIndex][5]][];
                byte[][] itemNumbers = new byte[itemNames.length][];
                int i = 0;
                while (i < itemNames.length) {
                    itemNames[i] = Display2.getText(578 + 2 * GameScreen.dialogTable[this.menuTick][this.groupIndex][i]);
                    // The right text is string 41, then a level of ((id - 1) mod 32) / 4 + 1, then
                    // field 10 of textLines; for example id 13 gives level 4.
                    itemNumbers[i] = Display2.encodeText(new StringBuffer().append(GameScreen.getString(41)).append((GameScreen.dialogTable[this.menuTick][this.groupIndex][i] - 1) % 32 / 4 + 1).append("   ").append(Integer.toString(GameScreen.textLines[GameScreen.dialogTable[this.menuTick][this.groupIndex][i]][10])).toString());
                    ++i;
                }
                cancelButton.itemTexts = itemNames;
                cancelButton.rightTexts = itemNumbers;
                cancelButton.visibleRows = 0;
                // Unlike state 2, this list starts directly at the clamped offset and stops 80
                // pixels short of the right edge, leaving the column where the money panel and
                // confirm menu sit.
                cancelButton.setBounds(0, Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122, Display2.screenWidth - 80 + 1, Display2.screenHeight - 21 - 38 + 1 - (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) + 1);
                cancelButton.bordered = true;
                cancelButton.itemTexts = itemNames;
                cancelButton.layout(false);
                if (cancelButton.visibleRows < cancelButton.getRowCount()) {
                    cancelButton.centerContent(true, false);
                }
                break;
            }
            case 8: {
                cancelButton.compact = false;
                cancelButton.cursor = cancelButton.selected;
                break;
            }
            case 3: {
                cancelButton.visible = false;
                break;
            }
            case 5: {
                fontTiny.visible = false;
                break;
            }
            case 6: {
                confirmButton.cursor = -1;
                confirmButton.compact = true;
                cancelButton.setContent(0, Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122, Display2.screenWidth - 80 + 1, Display2.screenHeight - 21 - 38 + 1 - (Display2.screenHeight - 21 - 38 + 1 - 38 + 1 <= 122 ? Display2.screenHeight - 21 - 38 + 1 - 38 + 1 : 122) + 1, true, null, null);
                fontTiny.visible = false;
                break;
            }
            case 0: {
                break;
            }
        }
    }

    private void drawTitleBar(Graphics graphics) {
        // Both branches draw the same panel, so the condition currently changes nothing.
        if (this.actionType == 9 && this.menuTick == 1) {
            GameScreen.drawTintedPanel(graphics, Display2.screenWidth - 80, 23, 80, 24, (byte)10, 120, 40);
        } else {
            GameScreen.drawTintedPanel(graphics, Display2.screenWidth - 80, 23, 80, 24, (byte)10, 120, 40);
        }
        // The money text is right-aligned at 5 pixels inside the 80-pixel panel.
        GameScreen.drawText(graphics, new StringBuffer().append(GameScreen.gameState.money).append(" ").append(GameScreen.getString(44)).toString(), Display2.screenWidth - 80 + 80 - 5, 35, (byte)10);
    }

    private void drawTopBar(Graphics graphics, int messageId) {
        // Both branches are the same; the frame always sits directly above the 21-pixel footer.
        if (this.menuTick == 3 || this.menuTick == 4) {
            GameScreen.drawFramePanel(graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
        } else {
            GameScreen.drawFramePanel(graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
        }
        switch (this.menuTick) {
            case 0: 
            case 1: 
            case 2: 
            case 5: {
                GameScreen.fillPanel(graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
                Display2.drawTextBox(graphics, messageId, 5, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth - 10, 38, 0, 6);
                break;
            }
            case 3: 
            case 4: {
                GameScreen.fillPanel(graphics, 0, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth, 38, 658100);
                Display2.drawTextBox(graphics, messageId, 5, Display2.screenHeight - 21 - 38 + 1, Display2.screenWidth - 10, 38, 0, 6);
            }
        }
    }

    private void drawFrame(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        graphics.setColor(0xFFFFFF);
        this.paintMode(graphics);
        this.paintFooter(graphics);
    }

    private void updateButtonBounds() {
        if (confirmButton == null) {
            return;
        }
        int menuHeight;
        // The confirm menu is only resized for action types 9 and 8; for any other type the bounds
        // are left unchanged.
        if (this.actionType == 9) {
            if (this.menuTick == 1 || this.menuTick == 0) {
                menuHeight = 38;
            } else {
                menuHeight = 52;
            }
        } else {
            if (this.actionType != 8) return;
            if (this.menuTick == 3 || this.menuTick == 4) {
                menuHeight = 38;
            } else {
                menuHeight = 52;
            }
        }
        confirmButton.setBoundsWithLayout(Display2.screenWidth - 80, 46, 80, menuHeight);
    }

    @Override
    public final int getScreenId() {
        // While the overlay timer runs, every tick returns -1 without running the state machine;
        // state is released on the tick where the timer reaches 1.
        if (GameScreen.overlayTimer > 0) {
            if (GameScreen.overlayTimer == 1) {
                this.releaseState();
            }
            --GameScreen.overlayTimer;
            return -1;
        }
        // Keys 2048 and 1024 switch options only in view and battle states, or in the main state
        // when no script action or scene blocks them.
        if (this.currentValue == 8 || this.currentValue == 11 || this.currentValue == 16 || this.currentValue == 5 && this.gameState2.isFinished() || this.currentValue == 2 && this.active2 && this.bonusA == 0 && this.actionType != 6 && (this.actionType != 9 || this.actionIndex != 9) && !(this.isScene(3) || this.isScene(2))) {
            if (Display2.isKeyPressed(2048L, 2048L)) {
                GameScreen.cycleOptionA();
            }
            if (Display2.isKeyPressed(1024L, 1024L)) {
                GameScreen.toggleOptionB();
            }
        }
        // While delayTicks2 counts down, the screen stays paused and repaints every tick.
        if (delayTicks2 > 0) {
            isPaused = true;
            GameScreen.needRepaint = true;
            --delayTicks2;
        }
        // Each case sets targetValue as the next state; postUpdate at the end of the method is
        // expected to apply it.
        switch (this.currentValue) {
            case 0: {
                Display2.beginLoading();
                GameScreen.setHints(-1, -1);
                GameScreen.focusPos = 0;
                bestScoreA = -1;
                this.targetValue = 25;
                break;
            }
            case 1: {
                GameScreen.setHints(-1, 154);
                this.disableDraw();
                if (this.view != null) {
                    this.view.onEnter();
                }
                this.view = null;
                this.animFrame = this.active2 ? 0 : 2;
                System.gc();
                Display2.resetInput(true);
                this.targetValue = 2;
                break;
            }
            case 6: {
                Display2.resetInput(true);
                this.targetValue = 2;
                this.resetTileIndices();
                this.effectVisible = false;
                this.disableDraw();
                System.gc();
                break;
            }
            case 7: {
                GameScreen.setHints(-2, -2);
                this.targetValue = 21;
                break;
            }
            case 25: {
                this.createImages();
                this.targetValue = 23;
                break;
            }
            case 23: {
                if (!this.updateLoad()) break;
                this.targetValue = 1;
                Display2.endLoading();
                break;
            }
            case 14: {
                this.resetTileIndices();
                GameScreen.releaseAllKeys(0);
                GameScreen.setHints(-1, -1);
                this.targetValue = 15;
                GameScreen.focusPos = 0;
                Display2.beginLoading();
                this.releaseResources();
                System.gc();
                break;
            }
            // Falls through into state 30 on purpose, so the wait counter starts in the same tick.
            case 12: {
                ResourceReader.open("c", 28, GameScreen.emphasisIndex);
                this.ballSprite = GameScreen.loadSprite(68, 10, 11);
                ResourceReader.close();
                this.computeLayout();
                this.resetTileIndices();
                GameScreen.releaseAllKeys(0);
                this.targetValue = 30;
            }
            case 30: {
                // Waits until itemWidth reaches 5 (20 / 4); state 12 does not reset it, so it
                // relies on callers having set it, for example to -2 in state 24.
                if (this.itemWidth >= 20 / 4) {
                    GameScreen.gameState.flags[35] = true;
                    this.frameCount = 0;
                    Display2.openTextBank(2);
                    // coins equal to 123 selects the alternate text, sprite color and music
                    // throughout this screen.
                    if (this.coins == 123) {
                        this.pendingA = 348;
                        this.ballSprite.pendingColor = 1;
                    } else {
                        this.pendingA = 347;
                        this.ballSprite.pendingColor = 0;
                    }
                    this.ballSprite.paintCell(0, 0, 0, 0);
                    // The scroll length in pixels is the row height times the line count of the
                    // text wrapped at screen width.
                    this.pendingB = GameScreen.getRowSpan() * Display2.countLines(this.pendingA, Display2.screenWidth);
                    GameScreen.setHints(-1, 152);
                    backColor = 0;
                    this.targetValue = 11;
                }
                ++this.itemWidth;
                break;
            }
            case 13: {
                Display2.closeTextBank(2);
                this.ballSprite = null;
                GameScreen.setHints(-1, -1);
                GameScreen.releaseAllKeys(0);
                if (this.coins == 123) {
                    this.frameCount = 26;
                    this.targetValue = 22;
                    break;
                }
                GameScreen.handleKey(0, 3);
                this.targetValue = 1;
                break;
            }
            // Falls through into state 50 so the chosen cursorRow is handled at once.
            case 3: {
                GameScreen.releaseAllKeys(0);
                this.cursorRow = 200;
                this.resetTileIndices();
                if (this.runEffectStart()) {
                    this.dirty = 0;
                    this.cursorRow = 100;
                }
                this.targetValue = 50;
            }
            case 50: {
                switch (this.cursorRow) {
                    case 100: {
                        if (!this.checkFacingInteract()) break;
                        this.cursorRow = 200;
                        this.activeMenu = null;
                        break;
                    }
                    // Falls out of the inner switch; the case then breaks.
                    case 200: {
                        this.itemWidth = -2;
                        BattleScene.musicId = this.coins == 123 ? 21 : 15;
                        this.targetValue = 4;
                        GameScreen.setHints(-1, -1);
                    }
                }
                break;
            }
            case 4: {
                if (this.itemWidth >= 5) {
                    // A queued battle (paused) uses the stored lastKey and coins; otherwise
                    // terrain and a random tile type decide the battle.
                    this.gameState2.prepareBattle(this.paused ? this.lastKey : this.terrainClass(), this.paused ? this.coins : this.randomTileType());
                    this.paused = false;
                    this.targetValue = 51;
                    Display2.beginLoading();
                    this.gameState2.load(0, -1);
                }
                ++this.itemWidth;
                break;
            }
            // Load state -2 retries; 0 moves to battle and falls through to end loading; 2 only
            // ends loading.
            case 51: {
                switch (BattleScene.getLoadState()) {
                    case -2: {
                        this.gameState2.load(0, -1);
                        break;
                    }
                    case 0: {
                        GameScreen.setHints(-2, -2);
                        this.animFrame = 0;
                        System.gc();
                        this.targetValue = 5;
                    }
                    case 2: {
                        Display2.endLoading();
                    }
                }
                break;
            }
            case 5: {
                int newState;
                if ((newState = this.gameState2.getScreenId()) == 1) {
                    GameScreen.releaseAllKeys(0);
                    this.targetValue = 24;
                    GameScreen.focusPos = 0;
                    Display2.beginLoading();
                    break;
                }
                if (newState != 2) break;
                this.targetValue = 17;
                break;
            }
            case 21: {
                this.resetTileIndices();
                GameScreen.releaseAllKeys(0);
                this.view = new CardBattleScreen();
                this.view.initState();
                this.view.getScreenId();
                System.gc();
                this.targetValue = 8;
                GameScreen.assignIcon(GameScreen.gameState);
                GameScreen.setHints(149, 150);
                break;
            }
            case 8: {
                int result;
                // Results 5 to 7 each restore a member group and start the matching sequence, for
                // example 6 gives restoreMembers(2) and beginSequence(1).
                switch (result = this.view.getScreenId()) {
                    case 1: {
                        this.tickAutoSpell();
                        this.targetValue = 1;
                        if (GameScreen.gameState.flags[40] && !GameScreen.gameState.flags[25] || GameScreen.gameState.flags[42] && !GameScreen.gameState.flags[22] || GameScreen.gameState.flags[41] && !GameScreen.gameState.flags[39] || GameScreen.gameState.flags[44] && !GameScreen.gameState.flags[26]) {
                            GameScreen.setHints(-1, -1);
                        }
                        break;
                    }
                    case 2: {
                        this.tickAutoSpell();
                        this.flagD = true;
                        this.targetValue = 1;
                        break;
                    }
                    case 3: {
                        this.tickAutoSpell();
                        this.checkedTrigger = true;
                        this.targetValue = 1;
                        break;
                    }
                    case 4: {
                        this.targetValue = 17;
                        break;
                    }
                    case 5: {
                        this.restoreMembers(1);
                        this.beginSequence(0);
                        this.targetValue = 1;
                        break;
                    }
                    case 6: {
                        this.restoreMembers(2);
                        this.beginSequence(1);
                        this.targetValue = 1;
                        break;
                    }
                    case 7: {
                        this.restoreMembers(3);
                        this.beginSequence(2);
                        this.targetValue = 1;
                    }
                }
                break;
            }
            case 11: {
                if (this.coins == 123) {
                    if (!GameScreen.isKeyHeld(0, 17)) {
                        GameScreen.releaseAllKeys(0);
                        GameScreen.handleKey(0, 17);
                    }
                } else if (!GameScreen.isKeyHeld(0, 1)) {
                    GameScreen.releaseAllKeys(0);
                    GameScreen.handleKey(0, 1);
                }
                long now = System.currentTimeMillis();
                // The absolute time difference is used, so a clock that steps backwards still
                // advances the scroll once 80 ms pass.
                if ((now - this.lastTickTime > 0L ? now - this.lastTickTime : -(now - this.lastTickTime)) > 80L) {
                    ++this.frameCount;
                    this.lastTickTime = now;
                }
                // Scrolling ends after the text height plus the panel height minus 20 pixels.
                int scrollEnd = this.pendingB + this.panelHeight3 - 20;
                if (Display2.isKeyPressed(8192L, 8192L)) {
                    this.targetValue = 13;
                }
                if (this.frameCount >= scrollEnd) {
                    this.itemWidth = 0;
                    this.frameCount = 0;
                    GameScreen.setHints(-1, -1);
                    this.targetValue = 31;
                }
                if (this.itemWidth <= 0) break;
                --this.itemWidth;
                GameScreen.needRepaint = true;
                break;
            }
            case 31: {
                // The fade runs 40 frames (100 * 2 / 5); the direction of hz depends on coins.
                if (++this.frameCount <= 100 * 2 / 5) {
                    int hz = this.coins == 123 ? -7 : 7;
                    this.ballSprite.paintCell(this.frameCount, hz, 1, 0);
                    backColor = SpriteSheet.clampColor(0, this.frameCount, hz, 1);
                    // Only the low byte is kept, so the level stays within 0 to 255 before it is
                    // spread over the channels.
                    backColor &= 0xFF;
                    // Spread the grey level over the red, green and blue channels.
                    backColor = backColor << 8 | backColor | backColor << 16;
                    break;
                }
                this.targetValue = 13;
                break;
            }
            case 22: {
                this.releaseSprites();
                ResourceReader.open("c", 28, GameScreen.emphasisIndex);
                GameScreen.bannerSprite = GameScreen.loadSprite(26, 8, 9);
                ResourceReader.close();
                GameScreen.bannerSprite.paintCell(255, 1, -1, 0);
                this.targetValue = 18;
                break;
            }
            case 18: {
                // Counts down from 26, which state 13 sets, and waits for a key once the count
                // goes below zero.
                --this.frameCount;
                GameScreen.bannerSprite.paintCell(this.frameCount, 10, -1, 0);
                if (this.frameCount < 0) {
                    this.targetValue = 19;
                    GameScreen.setHints(153, -1);
                }
                break;
            }
            case 19: {
                if (!Display2.isKeyPressed(4096L, 4096L)) break;
                this.frameCount = 0;
                this.targetValue = 20;
                GameScreen.setHints(-1, -1);
                break;
            }
            case 20: {
                ++this.frameCount;
                GameScreen.bannerSprite.paintCell(this.frameCount, 10, -1, 0);
                // Fades back in over 27 frames, then saves and leaves.
                if (26 >= this.frameCount) break;
                GameScreen.saveGameState((SaveData) null, 3);
                System.gc();
                this.coins = 0;
                this.targetValue = 17;
                GameScreen.bannerSprite = null;
                GameScreen.releaseSprite(26);
                break;
            }
            case 17: {
                if (this.gameState2 != null) {
                    BattleScene.requestStop();
                }
                GameScreen.arrowSprite.setFrame(0, 10, -1);
                // Resetting both values to 0 makes the next entry into this screen start with
                // loading.
                this.currentValue = this.targetValue = 0;
                GameScreen.setHints(-1, -1);
                Display2.closeTextBank(12);
                Display2.closeTextBank(3);
                Display2.closeTextBank(4);
                return 1;
            }
            case 2: {
                if (GameScreen.primaryOn && this.bonusA == 0 && this.actionType != 6 && this.actionType != 8 && this.actionType != 9 && !(this.isScene(3) || this.isScene(2))) {
                    this.tickAutoSpell();
                }
                this.processInput();
                this.runScript();
                this.stepSequence();
                this.updateScene();
                break;
            }
            case 15: {
                this.setupScroll();
                GameScreen.setHints(223, 150);
                this.targetValue = 16;
                Display2.endLoading();
                ++GameScreen.focusPos;
                break;
            }
            case 16: {
                if (Display2.isKeyPressed(8192L, 8192L)) {
                    bestScoreA = 3;
                    this.tickAutoSpell();
                    this.targetValue = 1;
                    GameScreen.setHints(-1, -1);
                    break;
                }
                this.handleScroll();
                break;
            }
            // Runs one stage per tick, with focusPos counting the stages; stage 1 sends the
            // alternate mode back to state 12.
            case 24: {
                switch (GameScreen.focusPos) {
                    case 0: {
                        this.gameState2.applyResults();
                        break;
                    }
                    case 1: {
                        if (this.coins == 123) {
                            GameScreen.releaseAllKeys(0);
                            this.itemWidth = -2;
                            this.targetValue = 12;
                            Display2.endLoading();
                            break;
                        }
                        this.tickAutoSpell();
                        break;
                    }
                    case 2: {
                        this.disableDraw();
                        this.requestScene(2);
                        this.updateScene();
                        this.targetValue = 6;
                        Display2.endLoading();
                    }
                }
                ++GameScreen.focusPos;
            }
        }
        this.postUpdate();
        return -1;
    }

    private void computeLayout() {
        if (this.ballSprite == null) {
            return;
        }
        this.panelWidth = this.ballSprite.getBoundWidth(0);
        this.panelHeight3 = this.ballSprite.getBoundHeight(0);
        if (this.panelWidth > Display2.screenWidth) {
            this.panelWidth = Display2.screenWidth;
        }
        if (this.panelHeight3 > Display2.screenHeight - 21) {
            this.panelHeight3 = Display2.screenHeight - 21;
        }
        // The panel is centered in the area above the 21-pixel footer, after being clamped to fit
        // inside it.
        this.originX = (Display2.screenWidth - this.panelWidth) / 2;
        this.originY = (Display2.screenHeight - 21 - this.panelHeight3) / 2;
    }

    /**
     * Returns the row in itemGroups that contains the index, or -1; only the first match counts.
     */
    private static int findItemGroup(int itemIndex) {
        int group = 0;
        while (group < itemGroups.length) {
            int i = 0;
            while (i < itemGroups[group].length) {
                if (itemGroups[group][i] == itemIndex) {
                    return group;
                }
                ++i;
            }
            ++group;
        }
        return -1;
    }

    private void refreshTiles() {
        int i = 0;
        while (i < soundA.length) {
            // Only collected entries on the current map are redrawn as tile 46.
            if (soundA[i] == GameScreen.gameState.mapId && GameScreen.gameState.collected[i]) {
                this.setTile(soundB[i], soundC[i], 46);
            }
            ++i;
        }
    }

    /**
     * Returns the first entry at this map position, or -1 if none.
     */
    private static int findTileIndex(int x, int y) {
        int i = 0;
        while (i < soundA.length) {
            if (GameScreen.gameState.mapId == soundA[i] && x == soundB[i] && y == soundC[i]) {
                return i;
            }
            ++i;
        }
        return -1;
    }

    /**
     * An entry that is already collected runs script 8 and gives nothing.
     */
    private boolean unlockItem(int index) {
        if (GameScreen.gameState.collected[index]) {
            this.loadScript(8);
            return false;
        }
        boolean granted = this.giveItem(itemIds[index], itemArgs[index]);
        if (granted) {
            // Collecting one member of a group marks every member; tiles are only updated for
            // members on the current map.
            int group = ShopScreen.findItemGroup(index);
            if (group == -1) {
                GameScreen.gameState.collected[index] = true;
                this.setTile(soundB[index], soundC[index], 46);
                this.revealTile(soundB[index], soundC[index]);
            } else {
                int i = 0;
                while (i < itemGroups[group].length) {
                    short member = itemGroups[group][i];
                    GameScreen.gameState.collected[member] = true;
                    if (GameScreen.gameState.mapId == soundA[member]) {
                        this.setTile(soundB[member], soundC[member], 46);
                        this.revealTile(soundB[member], soundC[member]);
                    }
                    ++i;
                }
            }
        }
        int messageId;
        if (granted) {
            if (GameScreen.isNormalItem(ShopScreen.itemIds[index])) {
                Display2.setFormatArg(6, 349 + 2 * ShopScreen.itemIds[index]);
                messageId = 54;
            } else if (GameScreen.isKeyItem(ShopScreen.itemIds[index])) {
                GameScreen.frameCounter = 0;
                GameScreen.handleKey(0, GameScreen.frameCounter);
                // Key item messages are numbered from 561 for item id 89; for example item 100
                // gives message 572.
                messageId = 561 + ShopScreen.itemIds[index] - 89;
                if (ShopScreen.itemIds[index] == 100) {
                    GameScreen.gameState.flags[8] = true;
                }
            } else {
                // Arguments -1 and -2 pick fixed messages; any other value is shown as a number.
                if (ShopScreen.itemArgs[index] == -1) {
                    messageId = 56;
                } else if (ShopScreen.itemArgs[index] == -2) {
                    messageId = 57;
                } else {
                    Display2.setArg(3, new StringBuffer().append("").append(ShopScreen.itemArgs[index]).toString());
                    messageId = 58;
                }
            }
        } else {
            messageId = 59;
        }
        // Command 10 followed by the 16-bit message id.
        ShopScreen.saveBytes2[0] = 10;
        // The id is written high byte first, then low byte.
        ShopScreen.saveBytes2[1] = (byte)(messageId >> 8 & 255);
        ShopScreen.saveBytes2[2] = (byte)(messageId & 255);
        this.restartCode(saveBytes2);
        return granted;
    }

    private boolean hasRecordData() {
        if (this.bytecode != null) {
            return true;
        }
        return false;
    }

    private boolean readNextRecord() {
        // Running past the end or reaching a 0 byte both end the script with actionType 0.
        if (this.bytecode.length - 1 < this.codePos) {
            this.actionType = 0;
            return false;
        }
        if (this.bytecode[this.codePos] == 0) {
            this.actionType = 0;
            return false;
        }
        // The byte read becomes the action type, and each new action starts at state 0.
        this.actionType = this.bytecode[this.codePos++];
        this.state = 0;
        return true;
    }

    private byte readByte() {
        // Reading past the end returns 0 without advancing the position.
        if (this.bytecode.length - 1 < this.codePos) {
            return 0;
        }
        return this.bytecode[this.codePos++];
    }
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
    public BattleScene battleScene;
    public CardBattleScreen cardScreen;
    public int baseX;
    public int baseY;
    public int[] position;
    public static SpriteSheet2 sharedSprite;
    public static SpriteSheet2 overlaySprite;
    public int marginX = 37;
    public int marginY = 53;
    public int lineCount;
    public SpriteSheet2 ballSprite;
    public int frameCount;
    private int pendingA;
    private int originX;
    private int originY;
    private int panelWidth;
    private int panelHeight3;
    public boolean paused = false;
    public int counter = 0;
    public int cursorY;
    public int bannerHeight;
    protected boolean initialized = false;
    public int viewMode;
    public int speed = 4;
    public int targetX;
    public int targetY;
    public static short[][] tileData;
    public boolean fading = false;
    public static int cacheCount;
    public static int cacheSlotA;
    public static int cacheSlotB;
    public static int cachedCount;
    public static int cachedSlotA;
    public static int cachedSlotB;
    public int actionType;
    public int shopPhase;
    int idleFrames = 0;
    static boolean cacheBuilt;
    public int menuStep;
    public int groupIndex;
    public int actionIndex;
    public int nextShopPhase;
    public boolean autoAdvance;
    public int displayStep;
    public int afterState;
    public int effectVolume;
    public int delayTicks = 0;
    public SpriteSheet2 activeOverlay;
    public int pressCount;
    public int basePrice;
    public int tickCounter = 0;
    public static boolean needsRedraw;
    public static int exitSound;
    public static Image[] tileImages = new Image[2];
    public static PagedMenu confirmButton;
    public static PagedMenu cancelButton;
    public static PagedMenu fontTiny;
    static int backColor;
    boolean mapReady = false;

    private static byte[][] readByteTable() {
        short count = 0;
        try {
            // The count is assigned inside the try, so a failed read yields that many empty rows,
            // or none if the count itself failed.
            byte[][] table = new byte[count = ResourceReader.readShort()][];
            for (int i = 0; i < count; i++) {
                table[i] = ResourceReader.readBytes(ResourceReader.readShort());
            }
            return table;
        } catch (Exception e) {
            // On a failed read every row is an empty array, not null, so callers can index rows
            // without null checks.
            return new byte[count][0];
        }
    }

    private static void buildCache() {
        // The cache is rebuilt only when the count or either slot changed since the last build.
        if (cacheCount == cachedCount && cacheSlotA == cachedSlotA && cacheSlotB == cachedSlotB) return;
        cacheBuilt = false;
        ResourceReader.open("ts", 20, GameScreen.glyphIndex);
        // Each cache entry takes two blocks: the sprite at 2n and the block read after loading at
        // 2n+1.
        ResourceReader.seekBlock(0 + 2 * cacheCount);
        SpriteSheet2 sprite = new SpriteSheet2();
        sprite.load();
        ResourceReader.seekBlock(1 + 2 * cacheCount);
        sprite.setPaintActive(false);
        ResourceReader.close();
        System.gc();

        sprite.pendingColor = cacheSlotA;
        // Images are created once at the first build's size and reused; later builds draw into the
        // existing buffers.
        if (tileImages[0] == null)
            tileImages[0] = Image.createImage(sprite.getBoundWidth(0), sprite.getBoundHeight(0));
        sprite.drawCell((tileImages[0]).getGraphics(), 0, 0, 0, 0);

        // The second tile image is drawn only for a count above 1, and cacheBuilt is true only
        // then.
        if (cacheCount > 1) {
            sprite.pendingColor = cacheSlotB;
            if (tileImages[1] == null)
                tileImages[1] = Image.createImage(sprite.getBoundWidth(0), sprite.getBoundHeight(0));
            sprite.drawCell(tileImages[1].getGraphics(), 0, 0, 0, 0);
            cacheBuilt = true;
        }
        cachedCount = cacheCount;
        cachedSlotA = cacheSlotA;
        cachedSlotB = cacheSlotB;
        System.gc();
    }

    public final void paint(Graphics g) {
        switch (state) {
            case 0:
                g.setColor(0);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 1:
                g.setColor(0);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 2:
                if (actionType == 6 && shopPhase >= 2) {
                    GameScreen.loadingStage = shopPhase - 2;
                    GameScreen.drawLoadingScreen(g);
                    return;
                }
                break;

            case 4:
                g.setColor(0);
                paintGridLines(g);
                return;

            case 5:
                battleScene.paint(g);
                return;

            case 6:
                paintStage(g);
                return;

            case 7:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 8:
                if (activeState == state) cardScreen.paint(g);
                return;

            case 11:
                paintFrame(g);
                paintScrollArea(g);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                if (cursorY > 0) paintStripes(g);
                return;

            case 12:
            case 30:
                g.setColor(0xffffff);
                paintGridLines(g);
                return;

            case 13:
                g.setColor(0);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 14:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 15:
                return;

            case 16:
                if (mapReady) {
                    // A scroll happens only once per dirty flag; the flag is cleared even when no
                    // scroll was needed.
                    if (GameScreen.mapDirty) {
                        scrollAll();
                    }
                    GameScreen.mapDirty = false;
                    paintMap(g);
                    drawOverlay(g);
                    return;
                }
                return;

            case 18:
            case 19:
            case 20:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                GameScreen.font.drawText(g, Display2.getText(GameScreen.textIds[6]),
                        Display2.screenWidth / 2, Display2.screenHeight / 2);
                return;

            case 21:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 22:
                g.setColor(0);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                return;

            case 23:
            case 24:
                return;

            case 31:
                paintFrame(g);
                return;

            case 50:
                break;

            case 51:
                return;

            default:
                return;
        }

        paintStage(g);
    }
    private void paintStage(Graphics g) {
        // While a transition is pending, only the letterbox bars are drawn, and only when heading
        // to state 10.
        if (state != activeState) {
            if (activeState == 10) {
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, bannerHeight);
                g.fillRect(0, Display2.screenHeight - bannerHeight, Display2.screenWidth, bannerHeight);
            }
            return;
        }

        switch (viewMode) {
            case 0:
                renderScene(g);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                drawSceneOne(g);
                drawPlayer2(g);
                drawPrompt(g);
                drawEffect(g);
                drawEntities(g);
                drawDialog(g);
                drawScene(g);
                drawBubble(g);
                g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
                g.setColor(0);
                break;

            case 1:
                if (actionType == 8) {
                    paintScreen(g);
                    break;
                }
                paintPhase(g, menuStep);
                break;

            case 2:
                g.setColor(0);
                g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                break;

            default:
                break;
        }
    }

    private void paintFrame(Graphics g) {
        g.setColor(backColor);
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);

        SpriteSheet2 corner = ballSprite;
        corner.drawCellAt(g, 0,
                originX + panelWidth - corner.getBoundWidth(0),
                originY + panelHeight3 - ballSprite.getBoundHeight(0));

        g.fillRect(originX, originY, panelWidth, 10);                 // top cap
        g.fillRect(originX, originY + panelHeight3 - 10, panelWidth, 10); // bottom cap
    }

    private void paintScrollArea(Graphics g) {
        g.setClip(originX, originY + 10, panelWidth, panelHeight3 - 20);

        // The text scrolls upward as frameCount grows, starting just above the bottom cap.
        int startY = originY + panelHeight3 - 10 - frameCount - 1;
        int clipped = 0;
        // Whole rows that have scrolled above the top cap are skipped and counted, so drawing
        // starts at the first visible row.
        if (startY < originY + 10) {
            int rows = (originY + 10 - startY) / GameScreen.getRowSpan();
            clipped = rows;
            startY += rows * GameScreen.getRowSpan();
        }

        // Two extra rows of height let partly visible rows at both edges still be drawn.
        int regionHeight = panelHeight3 - 20 + 2 * GameScreen.getRowSpan();
        Display2.drawTextBox(g, pendingA,
                originX, startY, panelWidth, regionHeight,
                clipped, 1);
    }

    private void paintGridLines(Graphics g) {
        // This is ceiling division, so a partial band at the bottom still gets a line; the loop's
        // <= adds one more for the cursorY offset.
        int rows = (Display2.screenHeight + 5 - 1) / 5;
        for (int i = 0; i <= rows; i++) {
            int y = i * 5 + cursorY;
            g.drawLine(0, y, Display2.screenWidth, y);
        }
    }

    /** Fills the first cursorY lines of every 5-pixel band across the screen. */
    private void paintStripes(Graphics g) {
        // Ceiling division, so the partial band at the bottom edge is also striped.
        int rows = (Display2.screenHeight + 5 - 1) / 5;
        for (int i = 0; i < rows; i++) {
            int base = i * 5;
            for (int j = 0; j < cursorY; j++) {
                g.drawLine(0, base + j, Display2.screenWidth, base + j);
            }
        }
    }
    private void resetGame() {
        // Keys are released before leaving so a held key does not carry into the next scene.
        releaseAllKeys(0);
        nextShopPhase = 0;
        position[2] = 0;
        idleFrames = 0;
        viewMode = 0;
        disableDraw();
        activeState = 2;
        requestScene(2);
        GameScreen.setHints(-1, 154);
        System.gc();
    }

    private boolean updateGame() {
        boolean exitRequested = false;

        tickCounter++;
        if (tickCounter >= 100) tickCounter = 0;

        if (confirmButton == null) initButtons();

        // Phase changes are requested through nextShopPhase and applied here one tick later, so
        // initPhase runs once per change.
        if (nextShopPhase != shopPhase) {
            needsRedraw = true;
            shopPhase = nextShopPhase;
            initPhase();
        }

        // Holding auto-advance sends key 7 every tenth frame, but not while that key is already
        // held, so repeats do not stack.
        if (autoAdvance && Display2.frameCount % 10 == 0
                && shopPhase != 0
                && !isKeyHeld(0, 7)) {
            handleKey(0, 7);
        }

        // While a delay is counting down, no phase logic runs and input is ignored.
        if (delayTicks != 0) {
            delayTicks--;
        } else {
            switch (shopPhase) {
                case 0:
                    Display2.playMusic(5);
                    releaseAllKeys(0);
                    GameScreen.setHints(149, 91);
                    groupIndex = readByte();
                    actionIndex = readByte();
                    effectVolume = 0;
                    displayStep = 0;
                    afterState = 0;
                    setupMenus();
                    viewMode = 1;
                    updateStatusIcons(0);
                    idleFrames = 0;

                    // Groups above 2 other than 5 use the skill shop phases 6 through 8; the rest
                    // start in the buy/sell menu at phase 1.
                    if (groupIndex > 2 && groupIndex != 5) {
                        afterState = 16;
                        nextShopPhase = 6;
                    } else {
                        nextShopPhase = 1;
                        // Once flag 10 is set, group 5 opens on its second action list.
                        if (groupIndex == 5 && gameState.flags[10]) {
                            actionIndex = 1;
                        }
                    }
                    loadMenuData();
                    break;

                case 1: {
                    int r = confirmButton.handleInput();
                    if (r == -2) {
                        handleKey(1, 8);
                        exitRequested = true;
                        resetGame();
                        break;
                    }
                    if (r == -1) {
                        if (confirmButton.selectionChanged) {
                            needsRedraw = true;
                        }
                        break;
                    }
                    handleKey(1, 1);
                    if (r == 0) {
                        if (groupIndex == 1) {
                            updateStatusIcons(
                                    extraStatTable[shopItems[groupIndex][actionIndex][cancelButton.selected] - 48][0]);
                        } else if (groupIndex == 0) {
                            updateStatusIcons(
                                    statTable[shopItems[groupIndex][actionIndex][cancelButton.selected] - 7][2]);
                        }
                        nextShopPhase = 2;
                        afterState = 2;
                    } else if (r == 1) {
                        nextShopPhase = 4;
                        afterState = 6;
                    } else {
                        exitRequested = true;
                        resetGame();
                    }
                    break;
                }

                case 2:
                    // Input waits until the current message's effect countdown reaches zero.
                    if (effectVolume > 0) break;
                    {
                        int idx = findItemIndex(shopItems[groupIndex][actionIndex][cancelButton.selected]);
                        basePrice = (idx == -1) ? 0 : gameState.inventory[idx][1];
                    }
                    {
                        int r2 = cancelButton.handleInput();
                        if (r2 == -2) {
                            GameScreen.setHints(149, 150);
                            handleKey(1, 8);
                            displayStep = 1;
                            updateStatusIcons(0);
                            nextShopPhase = 1;
                            break;
                        }
                        if (r2 == -1) {
                            if (cancelButton.selectionChanged) {
                                needsRedraw = true;
                                if (groupIndex == 1) {
                                    updateStatusIcons(
                                            extraStatTable[shopItems[groupIndex][actionIndex][cancelButton.selected] - 48][0]);
                                } else if (groupIndex == 0) {
                                    updateStatusIcons(
                                            statTable[shopItems[groupIndex][actionIndex][cancelButton.selected] - 7][2]);
                                }
                                int idx = findItemIndex(shopItems[groupIndex][actionIndex][cancelButton.selected]);
                                basePrice = (idx == -1) ? 0 : gameState.inventory[idx][1];
                            }
                            break;
                        }
                        selectionConfirmed = true;

                        int total = basePrice + countEquipped(shopItems[groupIndex][actionIndex][cancelButton.selected]);
                        // A combined stock of exactly 99 means nothing more can be bought; the
                        // count step also clamps so this sum never passes 99.
                        if (total == 99) {
                            handleKey(1, 2);
                            delayTicks = 20;
                            displayStep = 3;
                            afterState = 2;
                            effectVolume = 20;
                            break;
                        }

                        int price = textWidths[shopItems[groupIndex][actionIndex][cancelButton.selected]][0];
                        if (price > gameState.money) {
                            handleKey(1, 2);
                            delayTicks = 20;
                            displayStep = 4;
                            afterState = 2;
                            effectVolume = 20;
                            break;
                        }

                        handleKey(1, 1);
                        pressCount = 1;
                        afterState = 5;
                        nextShopPhase = 3;
                    }
                    break;

                case 3: {
                    displayStep = 5;
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        handleKey(1, 8);
                        nextShopPhase = 2;
                        afterState = 2;
                        break;
                    }
                    if (Display2.isKeyPressed(20512L, 20512L)) {
                        handleKey(1, 10);
                        // For item ids below 89 the item is granted before the money is taken; at
                        // 89 and above the money is taken first, then flag 10 is set and
                        // actionIndex is forced to 1.
                        if (shopItems[groupIndex][actionIndex][cancelButton.selected] < 89) {
                            grantItem(
                                    shopItems[groupIndex][actionIndex][cancelButton.selected],
                                    pressCount);
                            gameState.money -=
                                    pressCount * textWidths[shopItems[groupIndex][actionIndex][cancelButton.selected]][0];
                        } else {
                            gameState.money -=
                                    pressCount * textWidths[shopItems[groupIndex][actionIndex][cancelButton.selected]][0];
                            grantItem(
                                    shopItems[groupIndex][actionIndex][cancelButton.selected],
                                    pressCount);
                            gameState.flags[10] = true;
                            actionIndex = 1;
                        }
                        delayTicks = 20;
                        displayStep = 8;
                        afterState = 1;
                        GameScreen.setHints(-2, -2);
                        effectVolume = 20;
                        nextShopPhase = 2;
                        break;
                    }

                    int before = pressCount;
                    // For group 5 the count stays locked at 1 until flag 10 is set.
                    if (groupIndex != 5 || gameState.flags[10]) {
                        if (Display2.isKeyPressed(262400L, 262160L)) pressCount -= 10;
                        else if (Display2.isKeyPressed(131076L, 131136L)) pressCount += 10;
                        else if (Display2.isKeyPressed(65600L, 65792L)) pressCount++;
                        else if (Display2.isKeyPressed(32784L, 32772L)) pressCount--;
                    }

                    // The count never drops below 1, even when the money or stock clamps below
                    // would pull it lower.
                    if (pressCount < 1) pressCount = 1;

                    int current = basePrice + countEquipped(shopItems[groupIndex][actionIndex][cancelButton.selected]);
                    if (pressCount + current > 99) {
                        // Clamp so owned plus equipped plus this purchase stays at most 99; e.g.
                        // 90 owned and 5 equipped caps the count at 4.
                        pressCount = 99 - (basePrice + countEquipped(shopItems[groupIndex][actionIndex][cancelButton.selected]));
                    }
                    // Checks one unit beyond the current count, so the count drops to what the
                    // money covers; e.g. money 250 at price 60 gives 4. A zero price here divides
                    // by zero.
                    if ((pressCount + 1) * textWidths[shopItems[groupIndex][actionIndex][cancelButton.selected]][0] > gameState.money) {
                        pressCount = gameState.money / textWidths[shopItems[groupIndex][actionIndex][cancelButton.selected]][0];
                    }
                    if (before != pressCount) {
                        handleKey(1, 0);
                        needsRedraw = true;
                    }
                    break;
                }

                case 4: {
                    if (effectVolume > 0) break;

                    int r3 = fontTiny.handleInput();
                    if (r3 == -2) {
                        handleKey(1, 8);
                        afterState = 1;
                        nextShopPhase = 1;
                        break;
                    }
                    if (r3 == -1) break;
                    // A slot holding zero of its item cannot be sold, so only the error sound
                    // plays.
                    if (gameState.inventory[fontTiny.selected][1] == 0) {
                        handleKey(1, 2);
                        break;
                    }
                    handleKey(1, 1);
                    pressCount = 1;
                    afterState = 7;
                    nextShopPhase = 5;
                    break;
                }

                case 5: {
                    int before = pressCount;
                    displayStep = 7;

                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        handleKey(1, 8);
                        afterState = 6;
                        nextShopPhase = 4;
                        break;
                    }
                    if (Display2.isKeyPressed(20512L, 20512L)) {
                        handleKey(1, 10);
                        delayTicks = 20;
                        displayStep = 8;
                        afterState = 6;
                        effectVolume = 20;
                        // The sell price is half the unit price, and integer division drops the
                        // odd unit: a price of 75 pays 37 each.
                        gameState.money += pressCount * (textWidths[gameState.inventory[fontTiny.selected][0]][0] / 2);
                        setAction(gameState.inventory[fontTiny.selected][0], pressCount);
                        // Selling can push money past the 999999 cap, so it is clamped after
                        // crediting.
                        if (gameState.money > 999999) gameState.money = 999999;
                        nextShopPhase = 4;
                        break;
                    }

                    if (Display2.isKeyPressed(262400L, 262160L)) pressCount -= 10;
                    else if (Display2.isKeyPressed(131076L, 131136L)) pressCount += 10;
                    else if (Display2.isKeyPressed(65600L, 65792L)) pressCount++;
                    else if (Display2.isKeyPressed(32784L, 32772L)) pressCount--;

                    if (pressCount < 1) pressCount = 1;
                    // The sell count cannot exceed the quantity held in the selected inventory
                    // slot.
                    if (pressCount > gameState.inventory[fontTiny.selected][1]) {
                        pressCount = gameState.inventory[fontTiny.selected][1];
                    }
                    if (before != pressCount) handleKey(1, 0);
                    break;
                }

                case 6:
                {
                    updateStatusIcons(0);
                    int r4 = confirmButton.handleInput();
                    if (r4 == -2) {
                        handleKey(1, 8);
                        exitRequested = true;
                        resetGame();
                        break;
                    }
                    if (r4 == -1) {
                        if (confirmButton.selectionChanged) needsRedraw = true;
                        break;
                    }
                    handleKey(1, 1);
                    if (confirmButton.selected == 0) {
                        afterState = 19;
                        updateStatusIcons(textLines[shopItems[groupIndex][actionIndex][0]][9]);
                        nextShopPhase = 7;
                    } else if (confirmButton.selected == 1) {
                        exitRequested = true;
                        resetGame();
                    }
                    break;
                }

                case 7:
                    switch (cancelButton.handleInput()) {
                        case -2:
                            handleKey(1, 8);
                            afterState = 9;
                            nextShopPhase = 6;
                            break;

                        case -1:
                            if (cancelButton.selectionChanged) {
                                needsRedraw = true;
                                updateStatusIcons(textLines[shopItems[groupIndex][actionIndex][cancelButton.selected]][9]);
                            }
                            break;

                        default:
                            if (textLines[shopItems[groupIndex][actionIndex][cancelButton.selected]][10] > gameState.money) {
                                delayTicks = 10;
                                displayStep = 10;
                                afterState = 9;
                                effectVolume = 10;
                                handleKey(1, 2);
                                break;
                            }
                            handleKey(1, 1);
                            afterState = 11;
                            pageIndex = 0;
                            nextShopPhase = 8;
                            break;
                    }
                    break;

                case 8:
                    displayStep = 11;
                    if (Display2.isKeyPressed(8192L, 8192L)) {
                        handleKey(1, 8);
                        updateStatusIcons(textLines[shopItems[groupIndex][actionIndex][cancelButton.selected]][9]);
                        afterState = 9;
                        nextShopPhase = 7;
                        break;
                    }
                    if (Display2.isKeyPressed(20512L, 20512L)) {
                        handleKey(1, tryEquipItem(shopItems[groupIndex][actionIndex][cancelButton.selected], pageIndex) ? 10 : 2);
                        nextShopPhase = 7;
                        break;
                    }
                    if (Display2.isKeyPressed(131076L, 131136L) || Display2.isKeyPressed(32784L, 32772L)) {
                        handleKey(1, 0);
                        // Left and up step backward and wrap from member 0 to 3; right and down
                        // step forward and wrap from 3 to 0, giving four member slots.
                        if (--pageIndex < 0) pageIndex = 3;
                    } else if (Display2.isKeyPressed(262400L, 262160L) || Display2.isKeyPressed(65600L, 65792L)) {
                        handleKey(1, 0);
                        if (++pageIndex > 3) pageIndex = 0;
                    }
                    break;
            }
        }

        if (exitRequested) {
            handleKey(0, exitSound);
        }

        // After a message's effectVolume ticks run out, the display returns to afterState.
        if (effectVolume <= 0) displayStep = afterState;
        else effectVolume--;

        if (delayTicks > 0) {
            GameScreen.setHints(-2, -2);
        } else {
            // Top-level menu phases 0, 1 and 6 show hint 91; the nested phases show 150.
            int pad = (shopPhase == 0 || shopPhase == 1 || shopPhase == 6) ? 91 : 150;
            GameScreen.setHints(149, pad);
        }

        return exitRequested;
    }

    private boolean updateIntro() {
        switch (shopPhase) {
            case 0:
                Display2.playMusic(5);
                menuStep = 0;
                groupIndex = readByte();
                actionIndex = readByte();
                needsRedraw = true;
                shopPhase = 1;
                effectVolume = 0;
                displayStep = 0;
                afterState = 0;
                setupMenus();
                return false;

            case 1: {
                menuStep = runStateMachine(menuStep, groupIndex, actionIndex);
                // Step 12 ends the intro and drops the overlay sprite.
                if (menuStep == 12) {
                    activeOverlay = null;
                    return true;
                }
                return false;
            }

            default:
                return false;
        }
    }

    private boolean tryEquipItem(int itemId, int slot) {
        // Items are grouped in blocks of 32 ids with 4 ids per skill row; e.g. id 37 gives (36 %
        // 32) / 4 = 1.
        int itemIdx = (itemId - 1) % 32 / 4;

        // Item must be usable by this member
        if ((textLines[itemId][9] & gameState.members[slot].equipMask()) == 0) {
            delayTicks = 10;
            displayStep = 14;
            afterState = 9;
            effectVolume = 10;
            return false;
        }

        // Duplicate check
        for (int i = 0; i < 3; i++) {
            if (gameState.members[slot].skillSlots[itemIdx][i] == itemId) {
                delayTicks = 10;
                displayStep = 15;
                afterState = 9;
                effectVolume = 10;
                return false;
            }
        }

        // Find first empty slot
        for (int i = 0; i < 3; i++) {
            if (gameState.members[slot].skillSlots[itemIdx][i] == 0) {
                // The id is stored as a byte, so ids above 127 wrap to negative values in the slot
                // table.
                gameState.members[slot].skillSlots[itemIdx][i] = (byte) itemId;
                // Money is taken only when a free slot is found; every other path leaves money
                // untouched.
                gameState.money -= textLines[itemId][10];
                delayTicks = 10;
                displayStep = 12;
                afterState = 9;
                effectVolume = 10;
                return true;
            }
        }

        // No free slots
        delayTicks = 10;
        displayStep = 13;
        afterState = 9;
        effectVolume = 10;
        return false;
    }
    private void setupMenus() {
        ResourceReader.open("c", 28, GameScreen.emphasisIndex);
        activeOverlay =
                GameScreen.createSprite(70, 14, 15, 0);
        ResourceReader.close();
    }

}

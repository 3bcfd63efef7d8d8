import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {

    public BattleScene gameState2;

    public CardBattleScreen view;

    private static short[][] pairTable;
    public static short[][] table4;

    /**
     * Phases shared by the staged animations.
     */
    private final static int INTRO_INIT = 0;
    private final static int INTRO_WAITING = 1;
    private final static int INTRO_ANIMATING = 2;
    public static SpriteSheet2 introPanel;
    public static SpriteSheet2 itemImages;
    public static SpriteSheet2 effectSprite;

    static boolean loadedFlag = false;

    private static void loadSprites() {
        ResourceReader.open("c", 28, emphasisIndex);
        introPanel = loadSpriteWithFrame(65, 22, 23, 0);
        itemImages = loadSpriteWithFrame(66, 24, 25, 0);
        effectSprite = loadSpriteWithFrame(67, 26, 27, 0);
        itemSprite = loadSpriteWithFrame(29, 16, 17, 0);
        frameSprite = loadSprite(28, 2, 3);
        ResourceReader.close();
        ResourceReader.open("ch", 48, wordBreakIndex);
        for (int i = 0; i < 4; i++) {
            System.gc();
            // Each of the four slots gets sprite index 4 + i, with its frame pair chosen by
            // sizeLog2. For size 1 this is frames 6 and 7.
            final short size = gameState.slots[i].sizeLog2;
            gameState.slots[i].offsetY = 4 + i;
            loadSprite(gameState.slots[i].offsetY, 2 + size * 4, 3 + size * 4);
        }
        // leftPanel and focusSprite both alias slot 0's sheet; releaseSprites clears them together
        // with the sprite indexes.
        leftPanel = spriteCache[gameState.slots[0].offsetY];
        focusSprite = leftPanel;
        ResourceReader.close();
    }

    private static void releaseSprites() {
        introPanel = null;
        itemImages = null;
        effectSprite = null;
        itemSprite = null;
        frameSprite = null;
        releaseSprite(65);
        releaseSprite(66);
        releaseSprite(67);
        releaseSprite(29);
        releaseSprite(28);
        leftPanel = null;
        focusSprite = null;
        for (int i = 0; i < 4; i++) {
            releaseSprite(4 + i);
        }
    }

    public static Image[] tileImages = new Image[2];

    /**
     * The two off-screen buffers are 256 by 112 and 256 by 96. lastIndex -1 marks that nothing has
     * been drawn into them yet.
     */
    private static void createImages() {
        tileImages[0] = Image.createImage(256, 112);
        tileImages[1] = Image.createImage(256, 96);
        lastIndex = -1;
    }


    int startX, startYCoord;

    private boolean updateLoad() {
        boolean finished = false;
        // Loading runs as one step per call, and focusPos counts calls, so real work happens only
        // on every third call: 0, 3, 6, 9, 12 and 15. It returns true once on call 15. The order
        // matters: the level menu needs the level, which needs the level data.
        switch (focusPos) {
            case 0:
                frame = 0;
                loadSprites();
                for (int i = 0; i < slotCounts.length; i++) {
                    slotCounts[i] = 0;
                }
                break;
            case 3:
                gameState2 = new BattleScene();
                break;
            case 6:
                loadLevelData();
                break;
            case 9:
                setLevel(gameState.mode, true);
                break;
            case 12:
                enterLevelMenu();
                break;
            case 15:
                finished = true;
                focusSprite = null;
                break;
        }
        focusPos++;
        return finished;
    }

    public int startY;
    public int mapWidth;
    public int mapHeight;
    public byte[][] frameData;
    public int[] position;
    public static SpriteSheet2 leftPanel;

    public static int scoreA, scoreB, scoreC, scoreD;
    public static int timeLimit;

    public int cursorX = 37;
    public int cursorY = 53;
    public int spriteCount;
    public int extraCounter;
    public int screenMode;
    public boolean extraFlag = false;
    boolean running;
    public boolean levelShown;

    public int objectCount;
    public int[] indexes;
    public int[] speeds;
    public int[] startXs;
    public int[] startYs;
    public int[] origXs;
    public int[] origYs;
    public int[] hitPoints;
    public int[] maxHitPoints;
    public int[] timers;
    public int[] types;
    public int[] variants;
    public int[] sizes;
    public int[] solidFlags;
    public int[] offsets;
    public int[] phases;
    public int[] homeXs;
    public int[] homeYs;
    public int[] targetXs;
    public int[] targetYs;
    public int[] dirXs;
    public int[] dirYs;
    public int[] stepCounts;
    public boolean[] flipFlags;
    public int[] frameCounts;
    public int[] facings;
    public int[] states;
    public long[] seeds;

    public static byte[] recordTypes;
    public static byte[] recordXs;
    public static byte[] recordYs;
    public static short[] recordParamsA;
    public static short[] recordParamsB;

    public int[] itemX;
    public int[] itemY;
    public byte[] itemKinds;

    public static byte[] defaultTiles;

    private void enterLevelMenu() {
        Display2.openTextBank(12);
        Display2.openTextBank(3);
        Display2.openTextBank(4);
        placeStartPosition();
        // Wrapping is enabled on modes 0, 17 and 62, and the second flag only on modes 0 and 62.
        setWrap(gameState.mode == 0 || gameState.mode == 17 || gameState.mode == 62, gameState.mode == 0 || gameState.mode == 62);
        releaseAllKeys(0);
        ready = false;
        loaded = false;
        beginTransition();
        setSceneActive(true);
        levelShown = true;
    }

    public int frame = 0;

    private boolean updateIntro() {
        switch (animPhase) {
            case INTRO_INIT:
                setHints(-1, -1);
                animIndex = 0;
                animPhase = 1;
                break;
            case INTRO_WAITING:
                animPhase = 2;
                break;
            case INTRO_ANIMATING:
                // The last drawn index is limited only by isFinished; past index 23, running is
                // cleared on every tick.
                if (23 < animIndex) {
                    running = false;
                }
                if (animPlayer.isFinished(1, animIndex)) {
                    return true;
                }
                animIndex++;
                break;
        }
        return false;
    }

    private void paintIntro(Graphics graphics) {
        switch (animPhase) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                animPlayer.drawFrame(graphics, 1, animIndex, 0 + (Display2.screenWidth - 16 >> 1) + 8, 0 + (Display2.screenHeight >> 1) + 8);
                break;
            default:
                break;
        }
    }

    public int animPhase;
    public int animIndex;
    public int animFrames;
    public int animX, animY;

    private boolean updateAnim() {
        switch (animPhase) {
            case INTRO_INIT:
                animIndex = 0;
                animPhase = 1;
                break;
            case INTRO_WAITING:
                animPhase = 2;
                break;
            case INTRO_ANIMATING:
                animIndex++;
                if (animPlayer.isFinished(animFrames, animIndex)) {
                    return true;
                }
                break;
        }
        return false;
    }

    private void paintAnim(Graphics graphics) {
        switch (animPhase) {
            case 0:
                return;
            case 1:
                return;
            case 2:
                animPlayer.drawFrame(graphics, animFrames, animIndex, animX, animY);
                break;
            default:
                break;
        }
    }

    private boolean advancePhase() {
        switch (animPhase) {
            case INTRO_INIT:
                animPhase = 1;
                break;
            case INTRO_WAITING:
                animPhase = 2;
                break;
            case INTRO_ANIMATING:
                return true;
        }
        return false;
    }

    private void paintColorFill(Graphics graphics) {
        switch (animPhase) {
            case 0:
                return;
            case 1:
                graphics.setColor(colorChoice);
                graphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
                break;
            default:
                break;
        }
    }

    protected boolean loaded = false;
    public boolean paintBars = false;
    public int colorChoice;
    public int barHeight;
    public int delayTicks;
    public int pendingA;
    public int pendingB;

    private boolean updateColorChoice() {
        switch (animPhase) {
            case INTRO_INIT:
                animPhase = 1;
                // Choices 1 and 2 swap, 4 becomes 3, and any other value is kept. The result
                // becomes slot 0's pending color.
                if (colorChoice == 1) {
                    colorChoice = 2;
                } else if (colorChoice == 2) {
                    colorChoice = 1;
                } else if (colorChoice == 4) {
                    colorChoice = 3;
                }
                spriteCache[gameState.slots[0].offsetY].pendingColor = colorChoice;
                break;
            case INTRO_WAITING:
                // All eight slot sheets, for both offsetY and offsetX, are reset to -1, so a
                // pending color lasts for a single phase.
                resetTileIndices();
                animPhase = 2;
                break;
            case INTRO_ANIMATING:
                return true;
        }
        return false;
    }

    private boolean updateCloseBars() {
        switch (animPhase) {
            case INTRO_INIT:
                setHints(-1, -1);
                // Rounding up makes the two bars cover an odd-height screen. Each tick shrinks
                // them by 8 pixels; once they would go negative they are clamped to 0 and the
                // method returns true.
                barHeight = (Display2.screenHeight + 1) / 2;
                animPhase = 1;
                break;
            case INTRO_WAITING:
                animPhase = 2;
                break;
            case INTRO_ANIMATING:
                barHeight -= 8;
                if (barHeight < 0) {
                    barHeight = 0;
                    // The hint is set only when there is no record data.
                    if (!hasRecordData()) {
                        setHints(-1, 154);
                    }
                    return true;
                }
                break;
        }
        return false;
    }

    private void paintCloseBars(Graphics graphics) {
        switch (animPhase) {
            case 0:
            case 1:
            case 2:
                graphics.setColor(rgb(0, 0, 0));
                graphics.fillRect(0, 0, Display2.screenWidth, barHeight);
                graphics.fillRect(0, Display2.screenHeight - barHeight, Display2.screenWidth, barHeight);
                break;
            default:
                break;
        }
    }

    private boolean updateOpenBars() {
        switch (animPhase) {
            case INTRO_INIT:
                barHeight = Display2.screenHeight / 2;
                paintOpenBars = 0;
                animPhase = 1;
                break;
            case INTRO_WAITING:
                animPhase = 2;
                break;
            case INTRO_ANIMATING:
                paintOpenBars += 7;
                // Bars grow by 7 pixels per tick until they pass half the screen height, at which
                // point screenMode becomes 2.
                if (Display2.screenHeight / 2 < paintOpenBars) {
                    screenMode = 2;
                    return true;
                }
                break;
        }
        return false;
    }

    private void paintOpeningBars(Graphics graphics) {
        switch (animPhase) {
            case 0:
            case 1:
            case 2:
                graphics.setColor(0);
                graphics.fillRect(0, 0, Display2.screenWidth, paintOpenBars);
                graphics.fillRect(0, Display2.screenHeight - paintOpenBars, Display2.screenWidth, paintOpenBars);
                break;
            default:
                break;
        }
    }

    private boolean updateDelay() {
        switch (animPhase) {
            case INTRO_INIT:
                delayTicks = 4;
                animPhase = 1;
                break;
            case INTRO_WAITING:
                delayTicks += 4;
                // delayTicks goes 4, 8, 12, 16, 20, so the waiting phase lasts five ticks. The
                // final phase then blocks the calling thread for one second.
                if (16 < delayTicks) {
                    animPhase = 2;
                    running = false;
                }
                break;
            case INTRO_ANIMATING:
                try {
                    Thread.sleep(1000);
                } catch (Exception ignored) {
                }
                return true;
        }
        return false;
    }

    public int mapStep;

    public SpriteSheet2 currentMap;
    public static int lastIndex;

    public boolean firstRun;
    public boolean resumed;

    public byte[] bytecode;
    public int codePos;
    public byte[][] mapTables;

    public int busyState;
    boolean ready;
    boolean restoredPos;
    public int savedPos;
    boolean wasRestored;
    public int difficulty = 4;
    public int paintOpenBars;
    public boolean hasLog;
    public boolean showHints;
    public boolean soundOn;
    public boolean musicOn;
    public boolean hasMap;
    public int scrollOffset = -4;

    private boolean isBusy() {
        if (busyState != 0) {
            return true;
        }
        return false;
    }

    public int selectedIndex = -1;
    public int selectedPage = 0;

    private void beginTransition() {
        busyState = 1;
    }

    private void placeStartPosition() {
        // A restored save keeps savedPos; otherwise valueB is the terrain cost of the start cell.
        gameState.valueB = (short) (restoredPos
                ? savedPos : getTerrainCost(position[0], position[1]));
        cursorX = startX = position[0];
        cursorY = startYCoord = position[1];
        // Outside level 0, a tile 13 under the start cell becomes 14.
        if (gameState.mode != 0 && getTile(position[0], position[1]) == 13) {
            setTile(position[0], position[1], 14);
        }
        if (gameState.mode != 0) {
            gameState.flagsShort = 0;
        } else if (isOnWater(position[0], position[1])) {
            setWaterFlag();
        }
        initSortOrder();
        // This gives scrollOffset a value from -2 to -5, provided randomBelow(4) returns 0 to 3.
        scrollOffset = -2 - randomBelow(4);
        running = true;
    }

    private void setLevel(int level, boolean z) {
        // Exactly one of the groups 5 to 11 stays acquired: the one for the level's tens digit.
        // For level 53 this is group 10, and the rest are released.
        for (int i = 0; i <= 6; i++) {
            if (level / 10 == i) {
                Display2.openTextBank(5 + i);
            } else {
                Display2.closeTextBank(5 + i);
            }
        }

        gameState.mode = (short) level;
        mapSprite = null;
        releaseItemSprites();

        if (level == 0) {
            // On the level 0 map, the start position array depends on flagsShort: 2 selects intsB,
            // 3 selects intsC, and anything else selects ints.
            position = gameState.flagsShort == 2 ? gameState.intsB : (gameState.flagsShort == 3 ? gameState.intsC : gameState.ints);
            startY = 55;
            if (gameState.boolsA[43]) {
                startY += 6;
            }
            loadMapData();
        } else {
            position = gameState.intsA;
            startY = 32;
            loadLevel(level);
            if (loadedFlag && z && getTile(position[0], position[1]) == 13) {
                setTile(position[0], position[1], 14);
            }
        }
        buildCache();
    }

    private void loadMapData() {
        scoreA = 0;
        scoreC = 0;
        scoreB = 0;
        scoreD = 0;
        objectCount = 0;
        speeds = new int[0];
        indexes = new int[0];
        timers = new int[0];

        startXs = new int[0];
        startYs = new int[0];
        origXs = new int[0];
        origYs = new int[0];
        hitPoints = new int[0];
        maxHitPoints = new int[0];
        types = new int[0];
        sizes = new int[0];
        solidFlags = new int[0];
        offsets = new int[0];
        phases = new int[0];
        variants = new int[0];
        facings = new int[0];
        states = new int[0];
        frameCounts = new int[0];
        seeds = new long[0];
        dirXs = new int[0];
        dirYs = new int[0];
        homeXs = new int[0];
        homeYs = new int[0];
        targetXs = new int[0];
        targetYs = new int[0];
        stepCounts = new int[0];
        flipFlags = new boolean[0];

        // level 0 map
        ResourceReader.open("m", 69, controlCodeIndex);
        ResourceReader.seekBlock(0);
        ResourceReader.readUnsignedByte();
        ResourceReader.readUnsignedByte();
        ResourceReader.readUnsignedByte();
        ResourceReader.readUnsignedByte();
        ResourceReader.readUnsignedByte();

        int a = 0;
        int b = 0;
        // The outer count is stored as mapWidth and each row's own count overwrites mapHeight, so
        // after the loop mapHeight holds only the last row's length; rows are assumed to share one
        // length.
        int rows = ResourceReader.readUnsignedShortBig();
        mapWidth = rows;
        for (a = 0; a < rows; a++) {
            int cols = ResourceReader.readUnsignedShortBig();
            mapHeight = cols;
            for (b = 0; b < cols; b++) {
                short code = ResourceReader.readUnsignedByte();
                // Run-length encoding: a set high bit starts a run of one tile value.
                if (code >= 128) {
                    int value = code & 0x7f;
                    int count = ResourceReader.readUnsignedByte();
                    while (true) {
                        setTile(a, b, value);
                        if (count <= 1) {
                            break;
                        }
                        count--;
                        b++;
                    }
                } else {
                    setTile(a, b, code);
                }
            }
        }
        int itemTotal = ResourceReader.readIntBig();
        itemX = new int[itemTotal];
        itemY = new int[itemTotal];
        itemKinds = new byte[itemTotal];
        for (int i = 0; i < itemTotal; i++) {
            itemX[i] = ResourceReader.readUnsignedByte();
            itemY[i] = ResourceReader.readUnsignedByte();
            itemKinds[i] = (byte) (ResourceReader.readUnsignedByte() + 1);
        }
        ResourceReader.readIntBig();

        int frameTotal = ResourceReader.readUnsignedShortBig();
        frameData = new byte[frameTotal][0];

        for (int i = 0; i < frameTotal; i++) {
            int frameLength = ResourceReader.readUnsignedShortBig();
            frameData[i] = ResourceReader.readBytes(frameLength);
        }
        ResourceReader.close();
        // When flag 34 is set, the tile at (153, 147) is overridden after decoding, so the map
        // must be at least that large.
        if (gameState.boolsA[34]) {
            setTile(153, 147, 103);
        }
    }

    private void loadLevel(int level) {
        ResourceReader.open("m", 69, controlCodeIndex);
        ResourceReader.seekBlock(0 + level);
        scoreA = ResourceReader.readUnsignedByte();
        scoreB = ResourceReader.readUnsignedByte();
        scoreC = ResourceReader.readUnsignedByte();
        scoreD = ResourceReader.readUnsignedByte();

        timeLimit = ResourceReader.readByte();
        int c = 0;
        int cols = 0;
        int rows = ResourceReader.readUnsignedShortBig();
        // Levels 62 and 17 keep their stored width; every other level gets 24 extra columns of
        // border beyond the stored rows. For 40 stored rows, mapWidth is 64.
        mapWidth = (level == 62 || level == 17 ? rows : rows + 24);
        for (int row = 0; row < rows; row++) {
            cols = ResourceReader.readUnsignedShortBig();
            // Only level 62 keeps its stored height; level 17 still gets 24 extra. For 30 stored
            // columns, mapHeight is 54.
            mapHeight = (level == 62 ? cols : cols + 24);

            // The whole padded area is cleared to 0 once, before any row is decoded, so that the
            // later pass can tell unwritten cells from decoded ones.
            if (row == 0) {
                for (int i = 0; i < mapWidth; i++) {
                    for (int j = 0; j < mapHeight; j++) {
                        setTile(i, j, 0);
                    }
                }
            }
            for (int col = 0; col < cols; col++) {
                short code = ResourceReader.readUnsignedByte();
                if (code >= 128) {
                    int value = code & 0x7f;
                    int count = ResourceReader.readUnsignedByte();
                    while (true) {
                        setTile(row, col, value);
                        if (count <= 1) {
                            break;
                        }
                        count--;
                        col++;
                    }
                } else {
                    setTile(row, col, code);
                }
            }
        }
        // This loop only sets mapHeight again to cols + 24, using the last row's column count; it
        // does not touch tiles.
        if (level != 62 && level != 17) {
            for (int i = rows; i < rows + 24; i++) {
                mapHeight = cols + 24;
            }
        }

        // Every cell still 0 after decoding, including the padded border, takes the level's
        // default tile from defaultTiles, so defaultTiles must have an entry for every level
        // number passed in.
        for (int i = 0; i < mapWidth; i++) {
            for (int j = 0; j < mapHeight; j++) {
                if (getTile(i, j) == 0) {
                    setTile(i, j, defaultTiles[level]);
                }
            }
        }
        // maxKind tracks the largest item kind read. Kinds are stored one above the file byte, so
        // it is at least 1 whenever any item exists.
        int maxKind, i, itemTotal = ResourceReader.readIntBig();
        for (maxKind = 0, itemX = new int[itemTotal], itemY = new int[itemTotal], itemKinds = new byte[itemTotal], i = 0;
             i < itemTotal;
             i++) {
            itemX[i] = ResourceReader.readUnsignedByte();
            itemY[i] = ResourceReader.readUnsignedByte();
            itemKinds[i] = (byte) (ResourceReader.readUnsignedByte() + 1);
            if (maxKind < itemKinds[i]) {
                maxKind = itemKinds[i];
            }
        }

        int objectTotal = ResourceReader.readIntBig();
        objectCount = objectTotal;
        indexes = new int[objectTotal];
        speeds = new int[objectTotal];
        startXs = new int[objectTotal];
        startYs = new int[objectTotal];
        origXs = new int[objectTotal];
        origYs = new int[objectTotal];
        timers = new int[objectTotal];
        hitPoints = new int[objectTotal];
        maxHitPoints = new int[objectTotal];
        types = new int[objectTotal];
        variants = new int[objectTotal];
        facings = new int[objectTotal];
        states = new int[objectTotal];
        offsets = new int[objectTotal];
        flipFlags = new boolean[objectTotal];
        hitPoints = new int[objectTotal];
        maxHitPoints = new int[objectTotal];
        sizes = new int[objectTotal];
        solidFlags = new int[objectTotal];
        offsets = new int[objectTotal];
        phases = new int[objectTotal];
        dirXs = new int[objectTotal];
        dirYs = new int[objectTotal];
        homeXs = new int[objectTotal];
        homeYs = new int[objectTotal];
        targetXs = new int[objectTotal];
        targetYs = new int[objectTotal];
        stepCounts = new int[objectTotal];
        frameCounts = new int[objectTotal];
        seeds = new long[objectTotal];
        for (i = 0; i < objectTotal; i++) {
            indexes[i] = i;
            speeds[i] = 100;
            homeXs[i] = startXs[i] = ResourceReader.readUnsignedByte();
            homeYs[i] = startYs[i] = ResourceReader.readUnsignedByte();
            origXs[i] = startXs[i];
            origYs[i] = startYs[i];
            // Timers start above every item kind: a file byte of 3 with maxKind 5 gives 3 + 5 + 1
            // = 9.
            timers[i] = ResourceReader.readUnsignedByte() + maxKind + 1;
            maxHitPoints[i] = hitPoints[i] = ResourceReader.readUnsignedByte();
            types[i] = ResourceReader.readByte();
            variants[i] = ResourceReader.readUnsignedByte(); // indicate variance for same obj
            facings[i] = ResourceReader.readUnsignedByte();
            flipFlags[i] = ResourceReader.readUnsignedByte() != 0;
            // Type 9 always faces 2, whatever the file says; this is set before size and solidity,
            // which read facings.
            switch (types[i]) {
                case 9:
                    facings[i] = 2;
                    break;
            }
            // Size defaults to 3. Several types shrink only when facing 0, and level 18 enlarges
            // type 27.
            sizes[i] = 3;
            switch (types[i]) {
                case 1:
                case 2:
                case 3:
                case 12:
                case 16:
                case 17:
                case 26:
                    if (facings[i] == 0) {
                        sizes[i] = 1;
                    }
                    break;
                case 4:
                case 6:
                case 11:
                case 13:
                    if (facings[i] == 0) {
                        sizes[i] = 2;
                    }
                    break;
                case 28:
                case 9:
                    sizes[i] = 5;
                    break;
                case 25:
                case 23:
                case 21:
                    sizes[i] = 1;
                    break;
                case 20:
                    sizes[i] = 2;
                    break;
                case 24:
                    sizes[i] = 3;
                    break;
                case 27:
                    if (level == 18) {
                        sizes[i] = 5;
                    }
                    break;
                default:
                    break;
            }

            // Solidity defaults to 0. Some types are solid only when facing 0; the second group is
            // always solid.
            solidFlags[i] = 0;
            switch (types[i]) {
                case 1:
                case 12:
                case 21:
                case 23:
                case 26:
                case 4:
                case 11:
                case 6:
                case 13:
                case 16:
                case 17:
                    if (facings[i] == 0) {
                        solidFlags[i] = 1;
                    }
                    break;
                case 24:
                case 27:
                case 28:
                case 18:
                case 9:
                case 20:
                case 10:
                case 25:
                case 15:
                    solidFlags[i] = 1;
                    break;
            }

            // randomBelow(1) is assumed to yield only 0, which leaves every phase at 0.
            phases[i] = randomBelow(1);
            // The spread of the random offset depends on size: up to 20 for size 1, 10 for size 2,
            // and 5 otherwise.
            switch (sizes[i]) {
                case 1:
                    offsets[i] = randomBelow(20);
                    break;
                case 2:
                    offsets[i] = randomBelow(10);
                    break;
                default:
                    offsets[i] = randomBelow(5);
                    break;
            }
        }

        // For levels 6 and 53, objects 0, 1 and 2 must exist, or these copies throw. They pair
        // objects so that they share phase or offset.
        switch (level) {
            case 6:
                phases[0] = phases[1];
                offsets[0] = offsets[1];
                break;
            case 53:
                phases[0] = phases[1];
                offsets[1] = offsets[2];
                break;
        }

        frameData = readByteTable();
        ResourceReader.close();
        refreshTiles();
        mapSprite = null;
        releaseItemSprites();
        ResourceReader.open("np", 58, pageBreakIndex);
        // There is one slot per object type, 0 to 28. Each type's sheet is loaded once, from
        // resource 30 + type with frame pair (2t, 2t+1). The variant is taken from the first
        // object of that type. A type of -1 is skipped.
        mapSprite = new SpriteSheet2[29];
        for (i = 0; i < types.length; i++) {
            int typeIndex;
            if ((typeIndex = types[i]) != -1 && mapSprite[typeIndex] == null) {
                mapSprite[typeIndex] = loadSprite(30 + typeIndex, 0 + 2 * typeIndex, 1 + 2 * typeIndex);
                mapSprite[typeIndex].painter.setVariant(variants[i]);
            }
        }
        ResourceReader.close();
    }

    private void loadLevelData() {
        currentMap = null;
        mapStep = 0;
        selectedIndex = -1;
        selectedPage = 0;
        showHints = false;
        soundOn = false;
        musicOn = false;
        hasMap = false;
        hasLog = false;
        restoredPos = false;
        wasRestored = false;
        difficulty = 0;
        if (gameState.flagsShort != 3) {
            difficulty = 4;
        }
        Display2.releaseAll();
        pendingA = 0;
        pendingB = 0;
        firstRun = true;
        resumed = false;
        bytecode = null;
        codePos = 0;
        frameData = (byte[][]) null;
        ResourceReader.open("cp", 30, cpIndex);
        byte[] pairBytes;
        int pairCount = ByteUtils.readShort(pairBytes = ResourceReader.readBlock(26), 0);
        int pairPos = 2;
        pairTable = new short[pairCount][2];
        // Each block starts with a 2-byte count. Pair and quad entries are unsigned bytes.
        for (int i = 0; i < pairCount; i++) {
            for (int j = 0; j < 2; j++) {
                pairTable[i][j] = (short) (pairBytes[pairPos] & 0xff);
                pairPos++;
            }
        }
        byte[] tableBytes;
        int tableCount = ByteUtils.readShort(tableBytes = ResourceReader.readBlock(27), 0);
        int tablePos = 2;
        table4 = new short[tableCount][4];
        for (int i = 0; i < tableCount; i++) {
            for (int j = 0; j < 4; j++) {
                table4[i][j] = (short) (tableBytes[tablePos] & 0xff);
                tablePos++;
            }
        }
        byte[] recordBytes;
        int recordCount = ByteUtils.readShort(recordBytes = ResourceReader.readBlock(28), 0);
        int recordPos = 2;
        recordTypes = new byte[recordCount];
        recordXs = new byte[recordCount];
        recordYs = new byte[recordCount];
        recordParamsA = new short[recordCount];
        recordParamsB = new short[recordCount];
        // Each record is 7 bytes: type, x and y (signed), then two shorts. This gives pos = 2 +
        // 7i.
        for (int i = 0; i < recordCount; i++) {
            recordTypes[i] = recordBytes[recordPos++];
            recordXs[i] = recordBytes[recordPos++];
            recordYs[i] = recordBytes[recordPos++];
            recordParamsA[i] = (short) ByteUtils.readShort(recordBytes, recordPos);
            recordParamsB[i] = (short) ByteUtils.readShort(recordBytes, recordPos + 2);
            recordPos += 4;
        }
        byte[] tileBytes;
        int tileCount = ByteUtils.readShort(tileBytes = ResourceReader.readBlock(29), 0);
        int tilePos = 2;
        defaultTiles = new byte[tileCount];
        for (int i = 0; i < tileCount; i++) {
            defaultTiles[i] = tileBytes[tilePos];
            tilePos++;
        }
        ResourceReader.close();
        ResourceReader.open("m", 69, controlCodeIndex);
        ResourceReader.seekBlock(68);
        mapTables = readByteTable();
        ResourceReader.close();
        // Reseeding from the clock means every level load produces a different random sequence.
        random.setSeed(System.currentTimeMillis());
    }

    private void updateState() {
        // The states run 1 to 2 to 3 to 0 or 4. The first pass through state 3 only sets loaded;
        // later passes request scene 2 and wait in state 4 until it is idle. ready is set only on
        // the break paths.
        switch (busyState) {
            case 0:
                return;
            case 1:
                screenMode = 2;
                // frameData[0] must exist here, since it is filled by loadMapData or loadLevel.
                loadCode(frameData[0]);
                busyState = 2;
                return;
            case 2:
                busyState = 3;
                return;
            case 3:
                screenMode = 0;
                if (!loaded) {
                    busyState = 0;
                    loaded = true;
                    break;
                }
                requestScene(2);
                busyState = 4;
                handleKey(1, 58);
                return;
            case 4:
                if (!isSceneBusy()) {
                    busyState = 0;
                    break;
                } else {
                    return;
                }
            default:
                return;
        }
        ready = true;
    }

    private static void resetTileIndices() {
        spriteCache[gameState.slots[0].offsetY].pendingColor = -1;
        spriteCache[gameState.slots[1].offsetY].pendingColor = -1;
        spriteCache[gameState.slots[2].offsetY].pendingColor = -1;
        spriteCache[gameState.slots[3].offsetY].pendingColor = -1;
        spriteCache[gameState.slots[0].offsetX].pendingColor = -1;
        spriteCache[gameState.slots[1].offsetX].pendingColor = -1;
        spriteCache[gameState.slots[2].offsetX].pendingColor = -1;
        spriteCache[gameState.slots[3].offsetX].pendingColor = -1;
    }
}

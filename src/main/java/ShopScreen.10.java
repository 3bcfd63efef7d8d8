import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends GameScreen {
    public BattleScene gameState2;
    public CardBattleScreen view;
    public int mapWidth, mapHeight;
    public byte[] buffer = new byte[65536]; // 256 x 256 tile map
    public int[] position;
    public static SpriteSheet2 leftPanel, introPanel, itemImages, effectSprite;
    public int phaseCounter;
    public int cursorY = 53;
    public int animStep;
    public int itemWidth;
    public int animFrame;
    public int cursorRow;
    public static short[][] itemTable; // rectangles {x0, y0, x1, y1}
    public int entityCount;
    public byte[] drawOrder;
    public int[] entityState;
    public int[] anchorOffsetY;
    public static int defaultTerrain;
    public static int fallbackTile;
    public boolean busy2;
    public int cameraOffset = -4;
    public int actionIndex;
    public int menuTick;
    public int groupIndex;
    public boolean autoAdvance;
    public int displayStep;
    public int bonusA;                 // sequence step
    public int bonusB;                 // sequence argument
    public static int bestScoreA;
    public static int bestScoreB;
    public byte[] bytecode;
    public int codePos;
    public byte[][] cellFlags;         // script table
    public int currentScript = -1;
    static final int[] levelSteps = {2,4,8,12,16};
    int offsetX = 0, offsetY = 0;
    // --- tile-map viewport, zoom and scroll state ---
    int scrollSpeed = 0;                              // zoom step index into levelSteps
    int scrollStep = 4;
    int pixelScale = 1, cellSize = 1;
    int pixelOffsetX, pixelOffsetY;
    int rowC, rowD, rowE, rowF;
    private static short[][] pairTable;
    byte edgeMask;                               // 1=W 2=E 4=N 8=S
    int bufferCols, bufferRows;
    int colC, colD;
    int bufferWidth, bufferHeight;
    int anchorX, anchorY;
    int centerTileX, centerTileY;
    boolean active3 = false;
    boolean isDone = false;

    // reads the next unsigned byte of the script, 0 past the end
    private int readByte2() {
        // The check runs before the read, so a position at or past the last byte yields 0 and
        // codePos is not advanced.
        if (bytecode.length - 1 < codePos) return 0;
        return bytecode[codePos++] & 0xFF;
    }

    // reads the next big-endian short of the script, 0 past the end
    private short readShort() {
        // Needs two bytes left; with only one byte remaining it returns 0 and leaves codePos
        // unchanged, so a truncated script stalls rather than reading half a value.
        if (bytecode.length - 1 < codePos + 1) return 0;
        // High byte first: bytes 0x01 0x02 give 258, bytes 0xFF 0xFE give -2 after the short cast.
        return (short) ((bytecode[codePos++] & 0xFF) << 8 | (bytecode[codePos++] & 0xFF));
    }
    // reads the next big-endian unsigned short of the script, 0 past the end
    private int readUnsignedShort() {
        // Same two-byte guard as readShort, but the result is kept as an int, so 0xFF 0xFE gives
        // 65534.
        if (bytecode.length - 1 < codePos + 1) return 0;
        return ((bytecode[codePos++] & 0xFF) << 8 | (bytecode[codePos++] & 0xFF));
    }

    // starts running the given script from its beginning
    private void loadCode(byte[] code) {
        bytecode = code;
        codePos = 0;
        // The first record is read while currentScript still holds the previous value; it is reset
        // to -1 only afterwards.
        readNextRecord();
        busy2 = false;
        currentScript = -1;
    }

    private void restartCode(byte[] code) {
        loadCode(code);
    }

    // loads script number script from the script table
    private void loadScript(int script) {
        loadCode(cellFlags[script]);
        // Set after loadCode, because loadCode clears currentScript to -1.
        currentScript = script;
        if (currentScript == 4 || currentScript == 5) GameScreen.setHints(-1, -1);
    }

    // random number in 0..limit-1
    private static int randomBelow(int limit) {
        // The unsigned shift drops the sign bit, so the modulo is never negative; limit must be
        // positive or it throws.
        return (GameScreen.random.nextInt() >>> 1) % limit;
    }
    // drawOrder = {-1, 0, 1, ..., n-1}, -1 standing for the player
    private void initSortOrder() {
        // One slot more than the entities, holding the player's -1 entry.
        drawOrder = new byte[entityState.length + 1];
        for (int i = 0; i < drawOrder.length; i++) drawOrder[i] = (byte) (i - 1);
        sortByCost();
    }

    // insertion sort of drawOrder by anchorOffsetY; the player (-1) uses position[1]
    private void sortByCost() {
        for (int i = 1; i < drawOrder.length; i++) {
            byte cur = drawOrder[i];
            // Entries below 0 stand for the player, keyed by position[1] instead of anchorOffsetY.
            int key = (-1 < cur) ? anchorOffsetY[cur] : position[1];
            int j;
            for (j = i; 0 < j; j--) {
                byte prev = drawOrder[j - 1];
                int prevKey = (-1 < prev) ? anchorOffsetY[prev] : position[1];
                // Stops at the first smaller key, so equal keys are moved past; ties end up in
                // reverse of their earlier order.
                if (key > prevKey)
                    break;
                drawOrder[j] = prev;
            }
            drawOrder[j] = cur;
        }
    }

    // pushes a value; when the stack is full the oldest entry is dropped
    private static boolean pushStack(short value) {
        // With stackIndex above 34 every entry slides down one slot, dropping stack[0], and the
        // index is lowered so the new value goes into the top slot again.
        if (34 < GameScreen.gameState.stackIndex) {
            for (int i = 0; i < GameScreen.gameState.stack.length - 1; i++)
                GameScreen.gameState.stack[i] = GameScreen.gameState.stack[i + 1];
            GameScreen.gameState.stackIndex--;
        }
        GameScreen.gameState.stackIndex++;
        GameScreen.gameState.stack[GameScreen.gameState.stackIndex] = value;
        return true;
    }

    // pops a value, 0 when the stack is empty
    private static int popStack2() {
        if (GameScreen.gameState.stackIndex < 0) return 0;
        // Post-decrement returns the top entry, then moves the index down; an empty stack (index
        // -1) gives 0.
        return GameScreen.gameState.stack[GameScreen.gameState.stackIndex--];
    }
    private static void clearStack() {
        // -1 marks an empty stack; pushStack increments before storing, so the first push lands at
        // index 0.
        GameScreen.gameState.stackIndex = -1;
    }

    // picks a random entry of the table for the current tile, -1 if none
    private int randomTileType() {
        int tableIndex = 0;
        if (GameScreen.gameState.mode == 0) {
            if (55 <= getTile(position[0], position[1]) && getTile(position[0], position[1]) <= 60)
                tableIndex = 64 + (GameScreen.random.nextInt() >>> 1) % 2;
            else if (61 <= getTile(position[0], position[1]) && getTile(position[0], position[1]) <= 65)
                tableIndex = 66; 
            else tableIndex = (position[0] - 1) / 32 + (position[1] / 32) * 8;
        }
        else tableIndex = fallbackTile;
        // -1 (only possible through fallbackTile) means this area has no table.
        if (tableIndex == -1)
            return -1;
        // Each row holds eight byte entries; one is picked at random and read as unsigned.
        return GameScreen.tempBytes[tableIndex * 8 + (GameScreen.random.nextInt() >>> 1) % 8] & 0xFF;
    }
    // classifies the tile under the player; outside mode 0 returns defaultTerrain
    private int terrainClass() {
        byte tile = getTile(position[0], position[1]);
        if (!(GameScreen.gameState.mode == 0))
            return defaultTerrain;
        else if (tile >= 15 && tile <= 23)
            return 1;
        else if (tile >= 24 && tile <= 28)
            return 4;
        else if (tile >= 29 && tile <= 33)
            return 5;
        else if (tile == 49)
            return 5;
        else if (55 <= tile && tile <= 60) {
            // Only in tiles 55..60: inside any itemTable rectangle (inclusive edges) gives class
            // 3, elsewhere class 2.
            for (int i = 0; i < itemTable.length; i++)
                if (itemTable[i][0] <= position[0] && itemTable[i][2] >= position[0]
                        && itemTable[i][1] <= position[1] && itemTable[i][3] >= position[1])
                    return 3;
            return 2;
        }
        else if (61 <= tile && tile <= 65)
            return 6; 
        else
            return 0;
    }
    public final void syncValue() {
        // Clears the hints when a change toward value 12 is pending, before the base class applies
        // it.
        if (!(currentValue == targetValue) && 12 == targetValue)
            GameScreen.setHints(-1, -1);
        super.syncValue();
        if (currentValue == 5) {
            gameState2.syncValue();
            return;
        }
        if (currentValue == 8)
            view.syncValue();
    }

    private static void tickAutoSpell() {
        // While bestScoreB counts down no key is sent; after that a key is tried only on every
        // tenth tick.
        if (0 < bestScoreB)
            bestScoreB--;
        else if (Display2.frameCount % 10 != 0)
            return;
        else {
            int spare;
            if (!(GameScreen.gameState.mode == 0))
                spare = bestScoreA;
            else if (GameScreen.gameState.phase == 3)
                spare = 12;
            else if (GameScreen.gameState.phase == 2)
                spare = 8;
            else spare = bestScoreA;
            // Sends the chosen key only when it is defined, not already held, and key 0 is not
            // held.
            if (!(spare == -1) && !GameScreen.isKeyHeld(0, spare) && !GameScreen.isKeyHeld(0, 0)) {
                GameScreen.releaseAllKeys(0);
                GameScreen.handleKey(0, spare);
                return;
            }
        }
    }

    // random-encounter roll: excluded tiles and phases never trigger,
    // otherwise the chance grows with each step up to 15%
    private boolean rollEncounter() {
        if (GameScreen.gameState.mode == 0) {
            if (38 == getTile(position[0], position[1]))
                return false;
            else if (position[0] == 153 && position[1] == 147)
                return false;
            else if (GameScreen.gameState.phase == 3)
                return false;
            else if (GameScreen.gameState.phase == 2) {
                // In phase 2 the encounter chance is capped at 1.
                if (1 < cameraOffset) cameraOffset = 1;
            }
        }
        if (checkFishingSpot()) return false;
        if (randomTileType() == -1) return false;
        // cameraOffset serves as the percent chance; after a hit it resets to -2..-5, so the next
        // few steps cannot trigger.
        if (randomBelow(100) < cameraOffset) {
            cameraOffset = -2 - randomBelow(4);
            return true;
        }
        cameraOffset++;
        // Capped at 15, so the chance never passes 15 percent.
        if (15 < cameraOffset) cameraOffset = 15;
        return false;
    }

    // splits text into groups of four lines that fit the screen width, breaking
    // at spaces; "%n" ends a line, "%c" also starts a new group
    private String[][] wrapText(String text) {
        byte[] bytes = Display2.encodeText(text);
        Vector vector = new Vector();
        int col = 0;
        int lineStart = 0;
        int wordStart = 0;
        int lineWidth = 0;
        int length = text.length();
        // The loop runs one step past the end (i == length) so the last word is flushed as a line
        // break.
        for (int i = 0; i <= length; i++) {
            boolean lineBreak = false, columnReset = false, space = false;
            if (i == length || text.startsWith("%n", i) || text.startsWith("%N", i)) {
                lineBreak = true;                               // end of text or "%n"
            } else if (text.startsWith("%c", i) || text.startsWith("%C", i)) {
                columnReset = true;                             // "%c"
            } else {
                char c = text.charAt(i);
                if (c == 32) space = true;
            }
            // flush the word, wrapping the line if it no longer fits
            if (space || lineBreak || columnReset) {
                // Measures the word from wordStart up to the character before the delimiter.
                int width = Display2.measureBytes(bytes, wordStart, i - 1);
                // Ten pixels of margin; if the word overflows, the line so far is emitted and the
                // word starts the next line.
                if (lineWidth + width > Display2.screenWidth - 10) {
                    col = addWrappedLine(vector, col, text.substring(lineStart, wordStart));
                    lineStart = wordStart;
                    lineWidth = width;
                    wordStart = i;
                } else {
                    lineWidth += width;
                    wordStart = i;
                }
                if (lineBreak || columnReset) {
                    col = addWrappedLine(vector, col, text.substring(lineStart, i));
                    lineWidth = 0;
                    // Skips the two-character marker: i moves onto its second character, the next
                    // line starts after it, and the loop's i++ steps past.
                    i++;
                    lineStart = i + 1;
                    wordStart = i + 1;
                    if (columnReset)
                        col = 0;
                }
            }
        }
        String[][] lines = new String[vector.size()][];
        for (int lineIndex = 0; lineIndex < lines.length; lineIndex++)
            lines[lineIndex] = (String[]) vector.elementAt(lineIndex);
        return lines;
    }

    private static int addWrappedLine(Vector vector, int step, String line) {
        String[] lines;
        // Step 0 opens a new group of four empty lines; otherwise the line goes into the last
        // group.
        if (step == 0) {
            lines = new String[4];
            for (int i = 0; i < lines.length; i++)
                lines[i] = "";
            vector.addElement(lines);
        } else {
            lines = (String[]) vector.elementAt(vector.size() - 1);
        }
        lines[step++] = line.trim();
        // After the fourth line the step wraps to 0, so the next line opens a new group.
        if (step == 4)
            step = 0;
        return step;
    }

    private boolean isBusy() {
        // Nonzero means the overlay sequence is running (steps 1..4).
        return bonusA != 0;
    }

    // starts the overlay sequence with the given argument
    private void beginSequence(int bonus) {
        bonusA = 1;
        bonusB = bonus;
    }
    // advances the overlay sequence by one step
    private void stepSequence() {
        switch (bonusA) {
            case 0:
                return;
            case 1:
                GameScreen.setHints(-1, -1);
                bonusA = 2;
                break;
            case 2:
                disableDraw();
                bonusA = 3;
                break;
            case 3:
                actionIndex = 8;
                groupIndex = menuTick = 0;
                displayStep = 16;
                autoAdvance = false;
                animFrame = 1;
                animStep = 0;
                bonusA = 4;
                break;
            case 4:
                // Step 4 repeats every call until the state machine returns 12, which ends the
                // sequence.
                actionIndex = runStateMachine(actionIndex, menuTick, groupIndex);
                if (actionIndex == 12) {
                    animFrame = 0;
                    bonusA = 0;
                    autoAdvance = true;
                    return;
                }
            }
    }

    // draws the overlay for the current phase
    private void drawPhaseOverlay(Graphics graphics) {
        switch (GameScreen.gameState.phase) {
            case 0:
                switch (bonusB) {
                    case 0:
                        GameScreen.arrowSprite.drawCellAt(graphics, 0x11, Display2.screenWidth / 2, Display2.screenHeight / 2);
                        return;
                    case 1:
                        GameScreen.arrowSprite.drawCellAt(graphics, 0x12, Display2.screenWidth / 2, Display2.screenHeight / 2);
                        return;
                    case 2:
                        GameScreen.arrowSprite.drawCellAt(graphics, 0x13, Display2.screenWidth / 2, Display2.screenHeight / 2);
                        return;
                    default:
                        return;
                }
            case 1:
                introPanel.drawTextCell(graphics, position[2], 0, 0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6);
                return;
            case 2:
                // In phase 2 nothing is drawn at pos (0x99, 0x93) while phaseCounter is 0.
                boolean flag = GameScreen.gameState.pos[0] == 0x99 && GameScreen.gameState.pos[1] == 0x93 && phaseCounter == 0;
                if (!flag) {
                    itemImages.drawTextCell(graphics, position[2], entityCount, 0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6);
                }
                return;
            case 3:
                effectSprite.drawTextCell(graphics, GameScreen.gameState.startPos[2], 0, 112, 106);
                return;
        }
    }

    // reads a value from the script and, if enabled, remembers and applies it;
    // false while the scene is busy
    private boolean handleSelect() {
        // Returns false without reading, so the same script byte is retried on the next call.
        if (isSceneBusy())
            return false;
        int value = readByte2();
        if (isSelectionEnabled()) {
            bestScoreA = value;
            GameScreen.pressKeyIfEnabled(0, value);
        }
        return true;
    }

    // reads a key from the script and dispatches it; 60 resets frameCounter
    // and dispatches it on channel 0
    private boolean sendScriptKey() {
        if (isSceneBusy())
            return false;
        int key = readByte2();
        boolean isEnter = false;
        int keyPhase, keyValue;
        // Key 60 zeroes frameCounter and dispatches that zero on channel 0; other keys go out as
        // they are on channel 1.
        if (key == 60) {
            isEnter = true;
            GameScreen.frameCounter = 0;
        }
        if (isEnter) {
            keyPhase = 0; keyValue = GameScreen.frameCounter;
        }
        else {
            keyPhase = 1; keyValue = key;
        }
        GameScreen.handleKey(keyPhase, keyValue);
        return true;
    }

    // stores a tile in the 256-stride grid
    private void setTile(int posX, int posY, int tile) {
        // Column-major 256-stride grid: index = x*256 + y, so x and y must both stay in 0..255 or
        // the read lands on another column or leaves the 65536-byte buffer.
        buffer[(posX << 8) + posY] = (byte) tile;
    }

    // reads a tile from the 256-stride grid
    private byte getTile(int posX, int posY) {
        // Same layout as setTile; there is no bounds check, so out-of-range coordinates wrap into
        // a neighbouring column or throw.
        return buffer[(posX << 8) + posY];
    }
    public final void releaseState() {
        view.releaseState();
    }
    // resets zoom and recenters the map view
    private void resetView() {
        // Zoom step 0 and an empty edge mask; centerView then recomputes the mask.
        edgeMask = (byte) (scrollSpeed = 0);
        centerView();
        active3 = false;
    }

    private void scrollAll() {
        boolean done = false;
        for (int i = 0; !done; i++)
            done = scrollPhase(i);

    }
    // one stage of a full map redraw: setup, then four column strips
    private boolean scrollPhase(int quarter) {
        // The strip width is rounded down; the fourth strip takes the rest, so the whole buffer
        // width is covered.
        int width = bufferCols / 4;
        // quarter 1..4 map to strips 0..3 starting at anchorX.
        int posX = anchorX + (quarter - 1) * width;
        if (quarter == 0)
        {
            initViewport();
            anchorX = pixelOffsetX / cellSize;
            anchorY = pixelOffsetY / cellSize;
            // A full redraw also resets the wrap origin of the buffer.
            centerTileY = (centerTileX = 0);
        } else if (quarter < 4) {
            drawTileRegion(posX, anchorY, width, bufferRows);
        } else if (quarter == 4) {
            drawTileRegion(posX, anchorY, bufferCols - width * 3, bufferRows);
        } else {
            active3 = true;
            return true;
        }
        return false;
    }
    // centers the view on the current position, clamped to the map edges
    private void centerView() {
        computeZoom();
        int posX = 0, posY = 0;
        switch (GameScreen.gameState.phase) {
            case 2:
                posX = GameScreen.gameState.pos[0];
                posY = GameScreen.gameState.pos[1];
                break;
            default:
                posX = GameScreen.gameState.altPos[0];
                posY = GameScreen.gameState.altPos[1];
                break;
        }
        // Visible size in tiles, rounded up, plus one for a partial tile; one tile is scrollStep/4
        // pixels.
        rowE = ((Display2.screenWidth << 2) + scrollStep - 1) / scrollStep + 1;
        rowF = ((Display2.screenHeight - 21 << 2) + scrollStep - 1) / scrollStep + 1;
        // A map narrower than the view minus its 3-tile margins is centred; otherwise the view is
        // clamped so that no more than 3 tiles show past either edge.
        if (mapWidth + 6 <= rowE) {
            offsetX = mapWidth / 2;
        } else {
            offsetX = posX;
            computeOffsets();
            int t1 = 0;
            if (rowC < -3) t1 = -3 - rowC;
            else if (rowC + rowE > mapWidth + 3) t1 = mapWidth + 3 - (rowC + rowE);
            offsetX = offsetX + t1;
        }
        if (mapHeight + 6 <= rowF) {
            offsetY = mapHeight / 2;
        } else {
            // set the offset to the coordinate we zoom on
            offsetY = posY;
            computeOffsets();
            int t2 = 0;
            if (rowD < -3) t2 = -3 - rowD;
            else if (rowD + rowF > mapHeight + 3) t2 = mapHeight + 3 - (rowD + rowF);
            offsetY = offsetY + t2;
        }
        computeOffsets();
        computeEdges();
    }
    // initialize the viewport dependent values
    private void initViewport() {
        computeZoom();
        computeOffsets();
        computeEdges();
    }

    // derives scale, visible size and buffer size from the zoom step
    private void computeZoom() {
        // Steps 2, 4, 8, 12, 16 quarter-pixels per tile: 2 and 4 give pixelScale 2 and 1; 8, 12,
        // 16 give cellSize 2, 3, 4.
        scrollStep = levelSteps[scrollSpeed];
        cellSize = pixelScale = 1;
        if (scrollStep <= 4) pixelScale = 4 / scrollStep;
        else cellSize = scrollStep >> 2;
        rowE = ((Display2.screenWidth << 2) + scrollStep - 1) / scrollStep + 1;
        rowF = ((Display2.screenHeight - 21 << 2) + scrollStep - 1) / scrollStep + 1;
        //   set the image size as the buffer
        bufferWidth = Display2.mapImage.getWidth();
        bufferHeight = Display2.mapImage.getHeight();
        bufferCols = bufferWidth / cellSize;
        bufferRows = bufferHeight / cellSize;
        // Spare buffer columns beyond the screen width; wrapViewport uses it for the right and
        // bottom scroll thresholds.
        colC = bufferCols - (Display2.screenWidth + cellSize - 1) / cellSize;
        colD = bufferRows - (Display2.screenHeight - 21 + cellSize - 1) / cellSize;
        // round the buffer size down to whole cells
        bufferWidth = bufferCols * cellSize;
        bufferHeight = bufferRows * cellSize;
    }
    // calculates tilemap offsets based off coordinates entered: pixelOffsetX and pixelOffsetY
    private void computeOffsets() {
        // offsetX is in tiles; tiles * scrollStep / 4 gives pixels, minus half the view so offsetX
        // ends up in the centre.
        pixelOffsetX = (offsetX * scrollStep >> 2) - (0 + Display2.screenWidth / 2 - 0);
        pixelOffsetY = (offsetY * scrollStep >> 2) - (0 + (Display2.screenHeight - 21) / 2 - 0);
        // Converts the pixel origin back to the tile at the left edge.
        rowC = (pixelOffsetX << 2) / scrollStep;
        rowD = (pixelOffsetY << 2) / scrollStep;
    }
    // test region boundaries
    private void computeEdges() {
        edgeMask = 0;
        // A bit is set while the view can still move that way within the 3-tile margin.
        if (rowC > -3) edgeMask |= 1;
        if (rowC + rowE < mapWidth + 3) edgeMask |= 2;
        if (rowD > -3) edgeMask |= 4;
        if (rowD + rowF < mapHeight + 3) edgeMask |= 8;
    }
    // move the map view with keypresses
    private void handleScroll() {
        // The first call, or one right after a move, redraws the scrolled strips and sets the
        // hints; the next call takes input.
        if (isDone || !active3) {
            initViewport();
            wrapViewport();
            active3 = true;
            isDone = false;
            GameScreen.setHints(0xDF, 0x96);
        } else {
            isDone = true;
            if (Display2.isKeyPressed(0x1000L, 0x1000L)) {
                // cycle zoom level
                scrollSpeed++;
                if (scrollSpeed >= levelSteps.length) {
                    scrollSpeed = 0;
                    centerView();
                }
                // Clearing active3 makes the next call redraw the whole buffer.
                active3 = false;
            } else if (Display2.isHeld(0x40100L, 0x40010L))
            {
                // move down
                if ((edgeMask & 8) != 0) offsetY += pixelScale * 6;
            } else if (Display2.isHeld(0x20004L, 0x20040L)) {
                // move up
                if ((edgeMask & 4) != 0) offsetY -= pixelScale * 6;
            } else if (Display2.isHeld(0x8010L, 0x8004L)) {
                // move left
                if ((edgeMask & 1) != 0)
                    offsetX -= pixelScale * 6;
            } else if (Display2.isHeld(0x10040L, 0x10100L)) {
                // move right
                if ((edgeMask & 2) != 0) offsetX += pixelScale * 6;
            } else
                isDone = false;
            if (!active3)
                GameScreen.setHints(-1, -1);
        }
    }

    // paints the buffered map
    private void paintMap(Graphics graphics) {
        drawWrapped(graphics);
    }
    // draw the waypoints
    private void paintPathPoints(Graphics graphics) {
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21);
        int size = cellSize + 2;
        int x, y;
        for (int i = 0; i < pairTable.length; i++) {
            // Tile coordinates to screen pixels, relative to the view origin.
            x = (pairTable[i][0] * scrollStep >> 2) - pixelOffsetX + 0;
            y = (pairTable[i][1] * scrollStep >> 2) - pixelOffsetY + 0;
            int eCol = 0xFFFFFF;
            int iCol = 0xFF00FF;
            // Entries from index 9 on get black and yellow colours instead of white and magenta.
            if (i >= 9) { eCol = 0x0; iCol = 0xFFFF00; }
            graphics.setColor(eCol);
            graphics.fillRect(x - 1, y - 1, size, size);
            graphics.setColor(iCol);
            graphics.fillRect(x, y, size - 2, size - 2);
        }
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }
    // draws the waypoints, the position cross, the pos / startPos markers
    // and the scroll arrows
    private void drawCursor(Graphics graphics) {
        paintPathPoints(graphics);
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21);
        // set color white and black
        graphics.setColor(0xFFFFFF);
        // Blinks: black for three ticks out of every six.
        if (Display2.frameCount % 6 < 3) graphics.setColor(0);
        int coordX = 0;
        int coordY = 0;
        switch (GameScreen.gameState.phase) {
            case 2:
                coordX = GameScreen.gameState.pos[0];
                coordY = GameScreen.gameState.pos[1];
                break;
            default:
                coordX = GameScreen.gameState.altPos[0];
                coordY = GameScreen.gameState.altPos[1];
                break;
        }
        // Relative to the left-edge tile rowC, then scaled to pixels.
        coordX = (coordX - rowC) * scrollStep >> 2;
        coordY = (coordY - rowD) * scrollStep >> 2;
        coordX += 0;
        coordY += 0;
        //draw vertical marks
        graphics.fillRect(coordX - 1, coordY - 3, 1, 3);
        graphics.fillRect(coordX - 1, coordY + 1, 1, 3);
        graphics.fillRect(coordX + 1, coordY - 3, 1, 3);
        graphics.fillRect(coordX + 1, coordY + 1, 1, 3);
        //draw horizontal marks
        graphics.fillRect(coordX - 3, coordY - 1, 3, 1);
        graphics.fillRect(coordX + 1, coordY - 1, 3, 1);
        graphics.fillRect(coordX - 3, coordY + 1, 3, 1);
        graphics.fillRect(coordX + 1, coordY + 1, 3, 1);
        // pos
        coordX = GameScreen.gameState.pos[0];
        coordY = GameScreen.gameState.pos[1];
        coordX = (coordX - rowC) * scrollStep >> 2;
        coordY = (coordY - rowD) * scrollStep >> 2;
        coordX += 0;
        coordY += 0;
        // if gameState.flags[16] is set
        if (GameScreen.gameState.flags[16])
        // paint a tiny box blinking white and red
        {
            graphics.setColor(0xFFFFFF);
            if (Display2.frameCount % 6 < 3) graphics.setColor(0xFF0000);
            graphics.fillRect(coordX - 1, coordY - 1, 3, 3);
        }
        // startPos
        coordX = GameScreen.gameState.startPos[0];
        coordY = GameScreen.gameState.startPos[1];
        coordX = (coordX - rowC) * scrollStep >> 2;
        coordY = (coordY - rowD) * scrollStep >> 2;
        coordX += 0;
        coordY += 0;
        // if gameState.flags[26] is set
        if (GameScreen.gameState.flags[26]) {
            //paint a tiny box white and blue cycling
            graphics.setColor(0xFFFFFF);
            if (Display2.frameCount % 6 < 3) graphics.setColor(0xFF);
            graphics.fillRect(coordX - 1, coordY - 1, 3, 3);
        }
        int frame = Display2.frameCount % 10;
        // Frame runs 0..4..0 so the arrows bob back and forth.
        if (frame > 4) frame = 9 - frame;
        if (edgeMask != 0) {
            if ((edgeMask & 2) != 0)
                GameScreen.arrowSprite.drawCellInternal(graphics, 0x17, 0 - frame + Display2.screenWidth - 5 - GameScreen.arrowSprite.getBoundWidth(0x10), 0
                        + (Display2.screenHeight - 21) / 2, 0, false);
            if ((edgeMask & 1) != 0)
                GameScreen.arrowSprite.drawCellInternal(graphics, 0x16, 5 + frame, 0 + (Display2.screenHeight - 21) / 2, 0, false);
            if ((edgeMask & 4) != 0)
                GameScreen.arrowSprite.drawCellInternal(graphics, 0x10, 0 + Display2.screenWidth / 2, 5 + frame, 0, false);
            if ((edgeMask & 8) != 0)
                GameScreen.arrowSprite.drawCellInternal(graphics, 0xf, 0 + Display2.screenWidth / 2, 0 - frame + (Display2.screenHeight - 21) - 5 - GameScreen.arrowSprite.getBoundWidth(0xf), 0, false);
        }
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }
    // redraws only the strips of the wrapped map buffer that scrolled into
    // view, or the whole buffer when the jump is too large
    private void wrapViewport() {
        boolean full = !active3;
        int delta;
        if (!full) {
            // delta is the view origin minus the buffer origin; a negative value means the view
            // moved left of the buffered area.
            delta = pixelOffsetX - anchorX * cellSize;
            // scrolling  left
            if (delta < 0) {
                // Whole columns needed, rounded up; for example delta -5 with cellSize 2 needs 3
                // columns.
                int count = (-delta + cellSize - 1) / cellSize;
                // A jump wider than the buffer cannot be patched, so the whole buffer is redrawn.
                if (count >= bufferCols) {
                    full = true;
                } else {
                    anchorX -= count;
                    centerTileX -= count;
                    // centerTileX is the wrap origin in the ring buffer and stays within
                    // 0..bufferCols-1.
                    if (centerTileX < 0)
                        centerTileX += bufferCols;
                    drawTileRegion(anchorX, anchorY, count, bufferRows);
                }
            } else if (delta > bufferCols * cellSize - Display2.screenWidth) {
                int count = (delta - colC * cellSize + (cellSize - 1)) / cellSize;
                if (count >= bufferCols) {
                    full = true;
                } else {
                    anchorX += count;
                    centerTileX += count;
                    if (centerTileX >= bufferCols)
                        centerTileX -= bufferCols;
                    // The new columns are drawn at the far end of the buffered range.
                    drawTileRegion(anchorX + bufferCols - count, anchorY, count, bufferRows);
                }
            }
        }
        if (!full) {
            delta = pixelOffsetY - anchorY * cellSize;
            //scrolling up
            if (delta < 0) {
                int count = (-delta + cellSize - 1) / cellSize;
                if (count >= bufferRows) {
                    full = true;
                } else {
                    anchorY -= count;
                    centerTileY -= count;
                    if (centerTileY < 0)
                        centerTileY += bufferRows;
                    drawTileRegion(anchorX, anchorY, bufferCols, count);
                }
                // scrolling down
            } else if (delta > bufferRows * cellSize - (Display2.screenHeight - 21)) {
                int count = (delta - colD * cellSize + (cellSize - 1)) / cellSize;
                if (count >= bufferRows) {
                    full = true;
                } else {
                    anchorY += count;
                    centerTileY += count;
                    if (centerTileY >= bufferRows)
                        centerTileY -= bufferRows;
                    drawTileRegion(anchorX, anchorY + bufferRows - count, bufferCols, count);
                }
            }
        }
        if (full) {
            // Redraws from the current view origin with the wrap origin reset.
            anchorX = pixelOffsetX / cellSize;
            anchorY = pixelOffsetY / cellSize;
            centerTileX = 0;
            centerTileY = 0;
            drawTileRegion(anchorX, anchorY, bufferCols, bufferRows);
        }
    }
}

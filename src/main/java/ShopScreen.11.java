import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
    public CardBattleScreen view;

    public BattleScene gameState2;

    public int mapWidth;

    public int mapHeight;

    public int[] position;

    public static SpriteSheet2 leftPanel;

    public int cursorRow;

    public int animFrame;

    public static short[][] itemTable;

    public boolean active = false;

    public int cameraOffsetX = 0;
    public int cameraOffsetY = 0;
    public static byte[] dataBytes;

    int frames = 0;

    int pathTail = 0;

    int fromX;

    int fromY;

    int idleFrames = 0;

    public static Image[] tileImages = new Image[2];

    int pixelScale = 1;

    int cellSize = 1;

    int pixelOffsetX;

    int pixelOffsetY;

    int bufferCols;

    int bufferRows;

    int bufferWidth;

    int bufferHeight;

    int anchorX;

    int anchorY;

    int centerTileX;

    int centerTileY;

    // Tile position of the cache's top-left corner and where that corner sits in the ring buffer.
    static int cacheTileX;

    static int cacheTileY;

    static int cacheWrapX;

    static int cacheWrapY;

    static int counterF;

    static int counterG;

    static boolean cacheValid;

    static Image cacheImage = null;

    static Graphics cacheGraphics = null;

    static int offsetA;

    static int offsetB;

    static boolean isLocked = false;

    static boolean isBusy = false;

    static int lastX;

    static int lastY;

    // Copies the ring-buffered overview image to the screen, split where it wraps around.
    private void drawWrapped(Graphics graphics) {
        // normalizedX and normalizedY give the pixel position of the ring's origin inside the
        // minimap buffer.
        int normalizedX = this.centerTileX * this.cellSize;
        int normalizedY = this.centerTileY * this.cellSize;
        int drawX = (this.centerTileX - this.anchorX) * this.cellSize + this.pixelOffsetX;
        int drawY = (this.centerTileY - this.anchorY) * this.cellSize + this.pixelOffsetY;

        // Like the tile cache, the minimap image is a ring buffer that is split into as many as
        // four pieces where it wraps.
        if (drawX > this.bufferWidth) {
            drawX -= this.bufferWidth;
        }

        if (drawY > this.bufferHeight) {
            drawY -= this.bufferHeight;
        }

        boolean fullRight = drawX < normalizedX || drawX <= this.bufferWidth - Display2.screenWidth;
        // The bottom 21 pixels of the screen are left out of the map area and never get the
        // minimap.
        boolean fullBottom = drawY < normalizedY || drawY <= this.bufferHeight - (Display2.screenHeight - 21);

        int destX;
        int destY;
        int destW;
        int destH;
        int sx;
        int sy;
        int copyW;
        int copyH;

        if (fullRight) {
            if (fullBottom) {
                destX = 0;
                destY = 0;
                destW = Display2.screenWidth;
                destH = Display2.screenHeight - 21;
                sx = 0 - drawX;
                sy = 0 - drawY;
            } else {
                copyH = this.bufferHeight - drawY;
                drawImageClipped(0, 0, Display2.screenWidth, copyH, 0 - drawX, 0 - drawY, graphics);
                destX = 0;
                destY = 0 + copyH;
                destW = Display2.screenWidth;
                destH = Display2.screenHeight - 21 - copyH;
                sx = 0 - drawX;
                sy = 0 + copyH;
            }
        } else if (fullBottom) {
            copyW = this.bufferWidth - drawX;
            drawImageClipped(0, 0, copyW, Display2.screenHeight - 21, 0 - drawX, 0 - drawY, graphics);
            destX = 0 + copyW;
            destY = 0;
            destW = Display2.screenWidth - copyW;
            destH = Display2.screenHeight - 21;
            sx = 0 + copyW;
            sy = 0 - drawY;
        } else {
            copyW = this.bufferWidth - drawX;
            copyH = this.bufferHeight - drawY;
            drawImageClipped(0, 0, copyW, copyH, 0 - drawX, 0 - drawY, graphics);
            drawImageClipped(0 + copyW, 0, Display2.screenWidth - copyW, copyH, 0 + copyW, 0 - drawY, graphics);
            drawImageClipped(0, 0 + copyH, copyW, Display2.screenHeight - 21 - copyH, 0 - drawX, 0 + copyH, graphics);
            destX = 0 + copyW;
            destY = 0 + copyH;
            destW = Display2.screenWidth - copyW;
            destH = Display2.screenHeight - 21 - copyH;
            sx = 0 + copyW;
            sy = 0 + copyH;
        }

        drawImageClipped(destX, destY, destW, destH, sx, sy, graphics);

        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    private static void drawImageClipped(int clipX, int clipY, int clipW, int clipH, int drawX, int drawY, Graphics graphics) {
        // Only the height is checked; a zero width still gets an empty clip, so nothing is drawn.
        if (clipH <= 0) {
            return;
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.drawImage(Display2.mapImage, drawX, drawY, 20);
    }

    private static void fillWrappedRect(Graphics graphics, int originX, int originY, int width, int height) {
        // Splits a rectangle larger than the screen into as many as four fills of at most one
        // screen size each.
        if (width <= Display2.screenWidth) {
            if (height <= Display2.screenHeight) {
                graphics.fillRect(originX, originY, width, height);
            } else {
                graphics.fillRect(originX, originY, width, Display2.screenHeight);
                graphics.fillRect(originX, originY + Display2.screenHeight, width, height - Display2.screenHeight);
            }
        } else if (height <= Display2.screenHeight) {
            graphics.fillRect(originX, originY, Display2.screenWidth, height);
            graphics.fillRect(originX + Display2.screenWidth, originY, width - Display2.screenWidth, height);
        } else {
            graphics.fillRect(originX, originY, Display2.screenWidth, Display2.screenHeight);
            graphics.fillRect(originX + Display2.screenWidth, originY, width - Display2.screenWidth, Display2.screenHeight);
            graphics.fillRect(originX, originY + Display2.screenHeight, Display2.screenWidth, height - Display2.screenHeight);
            graphics.fillRect(originX + Display2.screenWidth, originY + Display2.screenHeight, width - Display2.screenWidth, height - Display2.screenHeight);
        }
    }

    private void drawTileRegion(int tileX, int tileY, int tileWidth, int tileHeight) {
        Graphics graphics = Display2.mapGraphics;
        int endX = tileX + tileWidth;
        int endY = tileY + tileHeight;

        // Empty or negative regions draw nothing.
        if (tileX >= endX || tileY >= endY) {
            return;
        }

        // The tile offset is taken modulo the buffer's tile count so the region lands in its
        // ring-buffer slot.
        int startPx = ((tileX + (this.centerTileX - this.anchorX)) % this.bufferCols) * this.cellSize;
        int startPy = ((tileY + (this.centerTileY - this.anchorY)) % this.bufferRows) * this.cellSize;

        graphics.setClip(0, 0, this.bufferWidth, this.bufferHeight);

        int rightPx = startPx + tileWidth * this.cellSize;
        int bottomPy = startPy + tileHeight * this.cellSize;

        // The region is cleared to colour 255 (pure blue) first, so tiles that return early in
        // drawTileCell leave that colour.
        graphics.setColor(255);

        // A region crossing the right or bottom buffer edge is cleared in pieces that continue
        // from the opposite edge.
        if (rightPx <= this.bufferWidth) {
            if (bottomPy <= this.bufferHeight) {
                fillWrappedRect(graphics, startPx, startPy, rightPx - startPx, bottomPy - startPy);
            } else {
                fillWrappedRect(graphics, startPx, startPy, rightPx - startPx, this.bufferHeight - startPy);
                fillWrappedRect(graphics, startPx, 0, rightPx - startPx, bottomPy - this.bufferHeight);
            }
        } else if (bottomPy <= this.bufferHeight) {
            fillWrappedRect(graphics, startPx, startPy, this.bufferWidth - startPx, bottomPy - startPy);
            fillWrappedRect(graphics, 0, startPy, rightPx - this.bufferWidth, bottomPy - startPy);
        } else {
            fillWrappedRect(graphics, startPx, startPy, this.bufferWidth - startPx, this.bufferHeight - startPy);
            fillWrappedRect(graphics, 0, startPy, rightPx - this.bufferWidth, this.bufferHeight - startPy);
            fillWrappedRect(graphics, startPx, 0, this.bufferWidth - startPx, bottomPy - this.bufferHeight);
            fillWrappedRect(graphics, 0, 0, rightPx - this.bufferWidth, bottomPy - this.bufferHeight);
        }

        // Single columns and rows use their own loops; the general case walks the area column by
        // column.
        if (tileWidth == 1) {
            int py = startPy;
            for (int ty = tileY; ty < endY; ty++) {
                if (py >= this.bufferHeight) {
                    py -= this.bufferHeight;
                }

                // Buffer cells map to map tiles scaled by pixelScale, so one cell samples every
                // pixelScale-th tile.
                drawTileCell(graphics, tileX * this.pixelScale, ty * this.pixelScale, startPx, py);
                py += this.cellSize;
            }
        } else if (tileHeight == 1) {
            int px = startPx;
            for (int tx = tileX; tx < endX; tx++) {
                if (px >= this.bufferWidth) {
                    px -= this.bufferWidth;
                }

                drawTileCell(graphics, tx * this.pixelScale, tileY * this.pixelScale, px, startPy);
                px += this.cellSize;
            }
        } else {
            int px = startPx;
            for (int tx = tileX; tx < endX; tx++) {
                if (px >= this.bufferWidth) {
                    px -= this.bufferWidth;
                }

                int py = startPy;
                for (int ty = tileY; ty < endY; ty++) {
                    if (py >= this.bufferHeight) {
                        py -= this.bufferHeight;
                    }

                    drawTileCell(graphics, tx * this.pixelScale, ty * this.pixelScale, px, py);
                    py += this.cellSize;
                }

                px += this.cellSize;
            }
        }
    }

    private void drawTileCell(Graphics graphics, int tileX, int tileY, int pixelX, int pixelY) {
        // Cells beyond the map stay the colour cleared above.
        if (tileX < 0 || tileX >= mapWidth || tileY < 0 || tileY >= mapHeight) {
            return;
        }

        byte tileId = getTile(tileX, tileY);
        boolean drawEdge = false;

        // The colour depends only on which ID range the tile falls in; IDs 61..65 are the only
        // ones that check their neighbours.
        if (tileId <= 14) {
            graphics.setColor(0x3FA93F);
        } else if (15 <= tileId && tileId <= 23) {
            graphics.setColor(0x206E30);
        } else if (24 <= tileId && tileId <= 28) {
            graphics.setColor(0x9FBFBF);
        } else if (29 <= tileId && tileId <= 33) {
            graphics.setColor(0xFFC762);
        } else if (34 <= tileId && tileId <= 54) {
            graphics.setColor(0xF0F0F0);
        } else if (55 <= tileId && tileId <= 60) {
            graphics.setColor(0x42C7FF);
        } else if (66 <= tileId && tileId <= 74) {
            graphics.setColor(0xC77F3F);
        } else if (75 <= tileId) {
            graphics.setColor(0xF0F0F0);
        } else {
            // Tiles 61..65 are drawn only where a neighbour lies outside that range.
            int neighborX;

            // Neighbours are checked pixelScale tiles away so they match the sampling step; one
            // mismatching neighbour is enough.
            if ((neighborX = tileX + this.pixelScale) < mapWidth
                    && (getTile(neighborX, tileY) < 61 || 65 < getTile(neighborX, tileY))) {
                drawEdge = true;
            }

            if (!drawEdge && 0 <= (neighborX = tileX - this.pixelScale)
                    && (getTile(neighborX, tileY) < 61 || 65 < getTile(neighborX, tileY))) {
                drawEdge = true;
            }

            int neighborY;
            if (!drawEdge && (neighborY = tileY + this.pixelScale) < mapHeight
                    && (getTile(tileX, neighborY) < 61 || 65 < getTile(tileX, neighborY))) {
                drawEdge = true;
            }

            if (!drawEdge && 0 <= (neighborY = tileY - this.pixelScale)
                    && (getTile(tileX, neighborY) < 61 || 65 < getTile(tileX, neighborY))) {
                drawEdge = true;
            }

            if (!drawEdge) {
                return;
            }

            graphics.setColor(0x5AA0FF);
        }

        graphics.fillRect(pixelX, pixelY, this.cellSize, this.cellSize);
    }

    private static void drawView(Graphics graphics) {
        drawCachedView(graphics);
    }

    static void createCache() {
        if (cacheImage == null) {
            // Rounds the screen up to whole 16-pixel tiles and adds one spare tile for scrolling:
            // 176 pixels gives (11+1)*16 = 192.
            int cacheW = ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16;
            int cacheH = ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16;
            cacheImage = Image.createImage(cacheW, cacheH);
            cacheGraphics = cacheImage.getGraphics();
        }
    }

    /**
     * Resets the wrap periods to the map size and marks the cache for a full rebuild on the next
     * scroll.
     */
    private void setWrap(boolean wrapHorizontal, boolean wrapVertical) {
        offsetB = mapHeight;
        offsetA = mapWidth;
        counterG = mapHeight;
        counterF = mapWidth;
        cacheValid = false;
        isLocked = wrapHorizontal;
        isBusy = wrapVertical;
    }

    private void updateScroll() {
        int currentX = 0;

        cameraOffsetY = 0;
        cameraOffsetX = 0;
        int currentY = position[0];
        int targetX = position[1];

        // While frames counts down, the camera moves from (fromX, fromY) in the direction chosen
        // by idleFrames, pathTail pixels per frame.
        if (0 < frames) {
            frames--;
            switch (idleFrames) {
                case 0:
                    cameraOffsetY = -1;
                    break;
                case 1:
                    cameraOffsetX = 1;
                    break;
                case 2:
                    cameraOffsetY = 1;
                    break;
                case 3:
                    cameraOffsetX = -1;
                    break;
            }

            // pathTail must divide 16 and not be zero: pathTail 4 gives 4 frames, and after 3 the
            // offset is 4*(4-3)=4 pixels.
            int totalFrames = 16 / pathTail;
            currentX = pathTail * (totalFrames - frames);
            currentY = fromX;
            targetX = fromY;
        }

        // The camera's pixel position is the tile times 16, minus the walk offset times the
        // direction step.
        lastX = currentY * 16 - currentX * cameraOffsetX;
        lastY = targetX * 16 - currentX * cameraOffsetY;
        // The camera is centred on the tile; the width leaves one tile's width out so the tile
        // itself ends up centred.
        lastX -= (Display2.screenWidth - 16) >> 1;
        lastY -= Display2.screenHeight >> 1;

        if (isLocked) {
            int periodW = counterF * 16;
            // With wrapping on, the camera is brought into 0..period-1 so it matches the wrapped
            // cache coordinates.
            while (lastX < 0) {
                lastX += periodW;
            }

            while (lastX >= periodW) {
                lastX -= periodW;
            }
        }

        if (isBusy) {
            int periodH = counterG * 16;
            while (lastY < 0) {
                lastY += periodH;
            }

            while (lastY >= periodH) {
                lastY -= periodH;
            }
        }

        // shiftCache must run before cacheValid is set, since it reads cacheValid to decide
        // between a partial update and a full rebuild.
        shiftCache();

        active = false;
        cacheValid = true;
    }

    // Scrolls the tile cache, redrawing only the uncovered strips unless a full redraw is needed.
    private void shiftCache() {
        boolean needsFullRedraw = cacheValid && !active ? false : true;
        if (!needsFullRedraw) {
            int deltaX = lastX - cacheTileX * 16;

            if (deltaX < 0) {
                // Rounds the leftward move up to whole tiles: deltaX = -17 gives (17+15)/16 = 2
                // new columns.
                int overlap = (-deltaX + 15) / 16;

                // The cache is one tile wider than the screen needs, in tiles: a 240-pixel screen
                // gives (240+15)/16+1 = 16 columns, 256 pixels. A move of that many tiles or more
                // leaves nothing reusable.
                if (overlap >= (Display2.screenWidth + 16 - 1) / 16 + 1) {
                    needsFullRedraw = true;
                } else {
                    cacheTileX -= overlap;
                    cacheWrapX -= overlap;

                    if (cacheWrapX < 0) {
                        cacheWrapX += (Display2.screenWidth + 16 - 1) / 16 + 1;
                    }

                    // With horizontal wrapping the tile origin is kept within 0..counterF-1 so it
                    // matches the map's period.
                    if (isLocked && cacheTileX < 0) {
                        cacheTileX += counterF;
                    }

                    renderCacheRegion(cacheTileX, cacheTileY, overlap, (Display2.screenHeight + 16 - 1) / 16 + 1);
                }
            } else if (deltaX > ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16 - Display2.screenWidth) {
                int overlap;
                // (deltaX - 1)/16 counts whole tiles passed: deltaX = 33 gives 2 columns to drop
                // on the left and fill on the right.
                if ((overlap = (deltaX - 1) / 16) >= (Display2.screenWidth + 16 - 1) / 16 + 1) {
                    needsFullRedraw = true;
                } else {
                    cacheTileX += overlap;
                    cacheWrapX += overlap;

                    if (cacheWrapX >= (Display2.screenWidth + 16 - 1) / 16 + 1) {
                        cacheWrapX -= (Display2.screenWidth + 16 - 1) / 16 + 1;
                    }

                    if (isLocked && cacheTileX >= counterF) {
                        cacheTileX -= counterF;
                    }

                    // The new columns are the rightmost overlap columns of the shifted cache
                    // window.
                    renderCacheRegion(cacheTileX + ((Display2.screenWidth + 16 - 1) / 16 + 1) - overlap, cacheTileY, overlap, (Display2.screenHeight + 16 - 1) / 16 + 1);
                }
            }
        }

        if (!needsFullRedraw) {
            int deltaY = lastY - cacheTileY * 16;

            if (deltaY < 0) {
                int overlap = (-deltaY + 15) / 16;

                if (overlap >= (Display2.screenHeight + 16 - 1) / 16 + 1) {
                    needsFullRedraw = true;
                } else {
                    cacheTileY -= overlap;
                    cacheWrapY -= overlap;

                    if (cacheWrapY < 0) {
                        cacheWrapY += (Display2.screenHeight + 16 - 1) / 16 + 1;
                    }

                    if (isBusy && cacheTileY < 0) {
                        cacheTileY += counterG;
                    }

                    // Only the top strip of overlap rows is redrawn; the rest of the cache stays
                    // in place.
                    renderCacheRegion(cacheTileX, cacheTileY, (Display2.screenWidth + 16 - 1) / 16 + 1, overlap);
                }
            } else if (deltaY > ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16 - Display2.screenHeight) {
                int overlap = (deltaY - 1) / 16;

                if (overlap >= (Display2.screenHeight + 16 - 1) / 16 + 1) {
                    needsFullRedraw = true;
                } else {
                    cacheTileY += overlap;
                    cacheWrapY += overlap;

                    if (cacheWrapY >= (Display2.screenHeight + 16 - 1) / 16 + 1) {
                        cacheWrapY -= (Display2.screenHeight + 16 - 1) / 16 + 1;
                    }

                    if (isBusy && cacheTileY >= counterG) {
                        cacheTileY -= counterG;
                    }

                    renderCacheRegion(cacheTileX, cacheTileY + ((Display2.screenHeight + 16 - 1) / 16 + 1) - overlap, (Display2.screenWidth + 16 - 1) / 16 + 1, overlap);
                }
            }
        }

        if (needsFullRedraw) {
            // Integer division truncates toward zero, so a negative lastX needs one more step down
            // to give the floor: lastX = -5 gives tile -1, not 0.
            cacheTileX = lastX / 16;
            if (lastX < 0) {
                cacheTileX--;
            }

            if (isLocked) {
                while (cacheTileX < 0) {
                    cacheTileX += counterF;
                }

                while (cacheTileX >= counterF) {
                    cacheTileX -= counterF;
                }
            }

            cacheTileY = lastY / 16;
            if (lastY < 0) {
                cacheTileY--;
            }

            // The upper bound is only enforced when the origin started negative, unlike the
            // horizontal case, which always clamps both ways.
            if (isBusy && cacheTileY < 0) {
                while (cacheTileY < 0) {
                    cacheTileY += counterG;
                }

                while (cacheTileY >= counterG) {
                    cacheTileY -= counterG;
                }
            }

            // After a full redraw the ring buffer restarts with its origin at the buffer's
            // top-left.
            cacheWrapX = cacheWrapY = 0;
            renderCacheRegion(cacheTileX, cacheTileY, (Display2.screenWidth + 16 - 1) / 16 + 1, (Display2.screenHeight + 16 - 1) / 16 + 1);
        }
    }

    private void renderCacheRegion(int tileX, int tileY, int tileWidth, int tileHeight) {
        int endX = tileX + tileWidth;
        int endY = tileY + tileHeight;

        if (tileX >= endX || tileY >= endY) {
            return;
        }

        setCacheClip(0, 0, ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16, ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16);

        // Maps a tile coordinate to its slot in the ring buffer by rotating with cacheWrapX and
        // taking the column count modulo; the result is in pixels.
        int startPx = ((tileX + (cacheWrapX - cacheTileX)) % ((Display2.screenWidth + 16 - 1) / 16 + 1)) * 16;
        int startPy = ((tileY + (cacheWrapY - cacheTileY)) % ((Display2.screenHeight + 16 - 1) / 16 + 1)) * 16;

        // With wrapping on, scanning starts at the start of the map period containing tileX, so
        // the loops can reset the index to 0 when it reaches offsetA.
        int scanX = isLocked ? tileX - tileX % offsetA : 0;
        int limitX = endX - scanX;
        int localX = tileX - scanX;

        int scanY = isBusy ? tileY - tileY % offsetB : 0;
        int limitY = endY - scanY;
        int localY = tileY - scanY;
        // The vertical limit is saved because the inner loop shrinks its own copy on each wrap and
        // every column must start from the full range.
        int originalLimitY = limitY;

        if (tileWidth == 1) {
            int py = startPy;

            for (int ty = localY; ty < limitY; ty++) {
                // On reaching the map's height the row index restarts at 0 and the limit drops by
                // one period, so the total number of rows drawn stays the same.
                if (isBusy && ty == offsetB) {
                    limitY -= offsetB;
                    ty = 0;
                }

                // Pixel positions wrap at the cache height so strips that cross the buffer edge
                // continue at the top.
                if (py >= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16) {
                    py -= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16;
                }

                drawTile(cacheGraphics, localX, ty, startPx, py);
                py += 16;
            }

            return;
        }

        if (tileHeight == 1) {
            int px = startPx;

            for (int tx = localX; tx < limitX; tx++) {
                if (isLocked && tx == offsetA) {
                    limitX -= offsetA;
                    tx = 0;
                }

                if (px >= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16) {
                    px -= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16;
                }

                drawTile(cacheGraphics, tx, localY, px, startPy);
                px += 16;
            }

            return;
        }

        int px = startPx;

        for (int tx = localX; tx < limitX; tx++) {
            if (isLocked && tx == offsetA) {
                limitX -= offsetA;
                tx = 0;
            }

            if (px >= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16) {
                px -= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16;
            }

            int py = startPy;
            int loopLimitY = originalLimitY;

            for (int ty = localY; ty < loopLimitY; ty++) {
                if (isBusy && ty == offsetB) {
                    loopLimitY -= offsetB;
                    ty = 0;
                }

                if (py >= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16) {
                    py -= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16;
                }

                drawTile(cacheGraphics, tx, ty, px, py);
                py += 16;
            }

            px += 16;
        }
    }

    private static void drawCachedView(Graphics graphics) {
        int destX = cacheWrapX * 16;
        int destY = cacheWrapY * 16;
        // drawX is the screen's top-left in cache pixels, found by rotating lastX by the
        // ring-buffer origin.
        int drawX = (cacheWrapX - cacheTileX) * 16 + lastX;
        int drawY = (cacheWrapY - cacheTileY) * 16 + lastY;

        if (drawX > ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16) {
            drawX -= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16;
        }

        if (drawY > ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16) {
            drawY -= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16;
        }

        // If the view ends before the buffer's right edge, one horizontal piece is enough;
        // otherwise the copy is split where the ring wraps.
        boolean fullRight = drawX < destX || drawX <= ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16 - Display2.screenWidth;
        boolean fullBottom = drawY < destY || drawY <= ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16 - Display2.screenHeight;

        int viewportX;
        int viewportY;
        int viewportW;
        int viewportH;
        int srcX;
        int srcY;
        int splitW;
        int splitH;

        if (fullRight) {
            if (fullBottom) {
                viewportX = 0;
                viewportY = 0;
                viewportW = Display2.screenWidth;
                viewportH = Display2.screenHeight;
                srcX = 0 - drawX;
                srcY = 0 - drawY;
            } else {
                // splitH is the height left before the cache's bottom edge; the rest of the screen
                // is filled from the cache top.
                splitH = ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16 - drawY;
                drawCachedRect(0, 0, Display2.screenWidth, splitH, 0 - drawX, 0 - drawY, graphics);
                viewportX = 0;
                viewportY = 0 + splitH;
                viewportW = Display2.screenWidth;
                viewportH = Display2.screenHeight - splitH;
                srcX = 0 - drawX;
                srcY = 0 + splitH;
            }
        } else if (fullBottom) {
            splitW = ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16 - drawX;
            drawCachedRect(0, 0, splitW, Display2.screenHeight, 0 - drawX, 0 - drawY, graphics);
            viewportX = 0 + splitW;
            viewportY = 0;
            viewportW = Display2.screenWidth - splitW;
            viewportH = Display2.screenHeight;
            srcX = 0 + splitW;
            srcY = 0 - drawY;
        } else {
            splitW = ((Display2.screenWidth + 16 - 1) / 16 + 1) * 16 - drawX;
            splitH = ((Display2.screenHeight + 16 - 1) / 16 + 1) * 16 - drawY;
            // When both axes wrap the screen is drawn in four quadrants, three here and the last
            // through the shared call below.
            drawCachedRect(0, 0, splitW, splitH, 0 - drawX, 0 - drawY, graphics);
            drawCachedRect(0 + splitW, 0, Display2.screenWidth - splitW, splitH, 0 + splitW, 0 - drawY, graphics);
            drawCachedRect(0, 0 + splitH, splitW, Display2.screenHeight - splitH, 0 - drawX, 0 + splitH, graphics);
            viewportX = 0 + splitW;
            viewportY = 0 + splitH;
            viewportW = Display2.screenWidth - splitW;
            viewportH = Display2.screenHeight - splitH;
            srcX = 0 + splitW;
            srcY = 0 + splitH;
        }

        drawCachedRect(viewportX, viewportY, viewportW, viewportH, srcX, srcY, graphics);

        // The clip is restored to the full screen so later drawing is not limited to the last
        // quadrant.
        setClipRect(0, 0, Display2.screenWidth, Display2.screenHeight, graphics);
    }

    private static void drawCachedRect(int clipX, int clipY, int clipW, int clipH, int drawX, int drawY, Graphics graphics) {
        // A zero or negative height means that piece has nothing to show, so the clip is not
        // changed and nothing is drawn.
        if (clipH <= 0) {
            return;
        }

        setClipRect(clipX, clipY, clipW, clipH, graphics);
        // Anchor 20 is TOP|LEFT; the negative offsets slide the wanted part of the cache under the
        // clip.
        graphics.drawImage(cacheImage, drawX, drawY, 20);
    }

    private static void setClipRect(int clipX, int clipY, int clipW, int clipH, Graphics graphics) {
        graphics.setClip(clipX, clipY, clipW, clipH);
    }

    private static void setCacheClip(int clipX, int clipY, int clipW, int clipH) {
        cacheGraphics.setClip(clipX, clipY, clipW, clipH);
    }

    // Tiles outside the map use the area's default tile; the tileset holds 16 tiles per row.
    private void drawTile(Graphics graphics, int tileX, int tileY, int destX, int destY) {
        // offsetA and offsetB are set to the map size by setWrap, so any index outside them takes
        // the area's default tile.
        byte tileId = tileX < 0 || tileX >= offsetA || tileY < 0 || tileY >= offsetB
                ? dataBytes[GameScreen.gameState.areaIndex]
                : getTile(tileX, tileY);

        // Tile IDs are laid out row by row: ID 35 comes from row 2, column 3, at pixel (48, 32).
        int sourceY = tileId / 16 * 16;
        int sourceX = tileId % 16 * 16;

        // Clipping to one 16x16 cell lets the whole tileset image be drawn while only the wanted
        // tile appears.
        graphics.setClip(destX, destY, 16, 16);
        graphics.drawImage(tileImages[GameScreen.gameState.tilesetIndex], destX - sourceX, destY - sourceY, 20);
    }
}

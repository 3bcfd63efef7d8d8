import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
 public BattleScene controller;
 public CardBattleScreen view;
 public int blockedTileLimit;
 public int mapWidth;
 public int mapHeight;
 public int[] position;
 public static SpriteSheet leftPanel;
 public static SpriteSheet itemImages;
 public static SpriteSheet effectSprite;
 public int phaseCounter;
 public int cursorX = 37;
 public int cursorY = 53;
 public int animStep;
 public SpriteSheet ballSprite;
 public int frameCount;
 public boolean paused = false;
 public int lastKey = 0;
 public int coins = 0;
 public int itemWidth;
 public int bannerHeight;
 protected boolean needsRedraw = false;
 public boolean hitFrame = false;
 public int animFrame;
 public int columnCount = 4;
 public int animTick;
 public int currentCol;
 public static short[][] data;
 public boolean active = false;
 public int cameraOffsetX = 0;
 public int cameraOffsetY = 0;
 public int entityCount;
 boolean busy;
 public int[] entityState;
 public int[] anchorOffsetX;
 public int[] anchorOffsetY;
 public int[] entityType;
 public static int cacheCount;
 public SpriteSheet activeMenu;
 public boolean effectVisible;
 public int dirty;
 public int effectTimer;
 public int sceneState;
 public int shiftCount;
 public int cursorIndex2;
 public int lastAction;
 public int lastTarget;
 public int bubbleX;
 public int bubbleY;
 public int doorX;
 public int cursorMode;
 public int actionResult;
 public int actionType;
 public int state;
 boolean active2;
 boolean flagD;
 boolean checkedTrigger;
 int idleFrames = 0;
 static boolean cacheBuilt;
 int reserved;
 public int drawMode = 5;
 public String dialogKey;
 int dialogIndex;
 public String[][] dialogLines;
 public int boxHeight;
 public int charIndex;
 public int charSpeed;
 public int pageIndex2;
 public int heightA;
 public static Image[] tileImages = new Image[2];
 static int cacheTileX;
 static int cacheTileY;

 private boolean isBlocked(int cx, int cy) {
  switch (GameScreen.gameState.mode) {
   case 0:
    if (getTile(cx, cy) == 103) {
     return true;
    }
    break;
   case 10:
    if (getTile(cx, cy) == 60) {
     return true;
    }
    break;
   case 18:
    if (getTile(cx, cy) == 42) {
     return true;
    }
    break;
  }
  // flagsShort 0 and 1 use the walk rules, 2 uses its own tile ranges, and any other value blocks
  // every tile.
  if (GameScreen.gameState.flagsShort <= 1) {
   // Tiles numbered below blockedTileLimit block movement.
   if (getTile(cx, cy) < blockedTileLimit) {
    return true;
   }
   if (this.isOnTrigger(cx, cy)) {
    return true;
   }
  } else if (GameScreen.gameState.flagsShort == 2) {
   if ((61 <= getTile(cx, cy) && getTile(cx, cy) <= 65)
     || (5 <= getTile(cx, cy) && getTile(cx, cy) <= 9)
     || (GameScreen.gameState.boolsA[43] && getTile(cx, cy) == 57)) {
    return true;
   }
  } else {
   return true;
  }
  return false;
 }

 private boolean beginSetup() {
  switch (this.state) {
   case 0:
    this.lastKey = this.readByte2();
    this.coins = this.readByte2();
    this.paused = true;
    this.currentCol = 0;
    this.targetValue = 3;
    state = 1;
    break;
   case 1:
    return true;
  }
  return false;
 }

 private boolean runWaitDelay() {
  switch (this.state) {
   case 0:
    this.reserved = this.readUnsignedShort();
    // A zero count is raised to 1 so the wait always lasts at least one extra frame.
    if (this.reserved < 1) {
     this.reserved = 1;
    }
    state = 1;
   // No break: after reading the count, the first decrement happens in the same call, so a count
   // of N finishes on call N+1.
   case 1:
    if (this.reserved <= 0) {
     return true;
    }
    this.reserved--;
    break;
  }
  return false;
 }

 private boolean readDirection() {
  byte dir = readByte();
  this.position[2] = dir;
  this.idleFrames = dir;
  return true;
 }

 private boolean runScrollDelay() {
  byte frames;
  if ((frames = this.readByte()) < 1) {
   frames = 1;
  }
  Display2.startEffect(66 * frames);
  return true;
 }

 private boolean updateTransition() {
  byte flag;
  int xRaw;
  int yRaw;
  int x;
  int y;
  int idle;

  switch (this.state) {
   case 0:
    if (this.isSceneBusy()) {
     break;
    }
    GameScreen.releaseAllKeys(1);
    GameScreen.releaseAllKeys(0);
    GameScreen.handleKey(1, 59);
    this.requestScene(3);
    GameScreen.setHints(-1, -1);
    state = 1;
    break;

   case 1:
    if (this.isSceneBusy()) {
     break;
    }
    state = 2;
    break;

   case 2:
    flag = this.readByte();
    xRaw = this.readByte2();
    yRaw = this.readByte2();
    idle = this.readByte2();

    // Flag 0 clears the return stack; otherwise, unless flagD is set, the current mode, position
    // and valueB are pushed so a later return can restore them, but only when the mode actually
    // changes.
    if (flag == 0) {
     this.clearStack();
    } else {
     if (!this.flagD) {
      if (GameScreen.gameState.mode != flag) {
       this.pushValue(GameScreen.gameState.mode);
       this.pushStack((short) this.position[0]);
       this.pushStack((short) this.position[1]);
       this.pushValue(GameScreen.gameState.valueB);
      }
     }
    }

    this.setMode(flag, false);
    // A mode of 0 with coordinates 0,0 keeps the current position instead of moving to the origin.
    boolean hasForce = (flag != 0 || xRaw != 0 || yRaw != 0);

    if (hasForce) {
     // Coordinates are taken modulo the map size so out-of-range script values still land on the
     // map.
     x = xRaw % this.mapWidth;
     y = yRaw % this.mapHeight;
     this.position[0] = (short) x;
     this.position[1] = (short) y;
    }

    this.position[2] = this.idleFrames = idle;
    state = 3;
    break;

   case 3:
    placeStartPosition();
    state = 4;
    break;

   case 4:
    // First argument is true for modes 0, 17 and 62; second only for 0 and 62.
    setWrap((GameScreen.gameState.mode == 0)
        || (GameScreen.gameState.mode == 17)
        || (GameScreen.gameState.mode == 62),
      ((GameScreen.gameState.mode == 0)
       || (GameScreen.gameState.mode == 62)));

    trySave();
    this.beginTransition();
    this.flagD = false;
    this.checkedTrigger = false;
    this.active2 = false;
    return true;
  }

  return false;
 }

 /**
  * Saving only happens when menu choice 5 is 1; any exception is swallowed and reported as false.
  */
 private static boolean trySave() {
  try {
   if (GameScreen.menuChoices[5] == 1) {
    GameScreen.saveGameState(GameScreen.gameState, 3);
   }
   return true;
  } catch (Exception ex) {
   return false;
  }
 }

 private boolean updateDialog(boolean useAlt) {
  switch (this.state) {
   case 0:
    if (this.isSceneBusy()) {
     break;
    }
    GameScreen.setHints(153, -1);
    this.dialogIndex = this.readUnsignedShort();
    if (useAlt) {
     // The alternate flag selects strings offset by 766 in the string table.
     this.dialogIndex += 766;
    }
    this.dialogKey = GameScreen.getString(this.dialogIndex);
    this.dialogLines = this.wrapText(this.dialogKey);
    this.state = 1;
    this.drawMode = 1;
    this.pageIndex2 = 0;
    if (GameScreen.frameCounter == -1) {
     GameScreen.handleKey(1, 7);
    }
    break;
   case 1:
    // The box grows 11 pixels per frame; from 0 it reaches 66 after six steps, then is clamped.
    if (this.boxHeight < 66) {
     this.boxHeight += 11;
     break;
    }
    this.boxHeight = 66;
    this.charIndex = 0;
    // Menu choice 0 equal to 1 reveals 20 characters per frame instead of 2.
    this.charSpeed = GameScreen.menuChoices[0] == 1 ? 20 : 2;
    this.heightA = 0;
    state = 2;
    drawMode = 2;
    break;
   case 2:
    this.charIndex += charSpeed;
    // Instant mode or the confirm keys jump straight to the last line of the page fully shown.
    if ((GameScreen.menuChoices[0] == 1) || Display2.isKeyPressed(20512L, 20512L)) {
     this.heightA = 3;
     this.charIndex = this.dialogLines[this.pageIndex2][this.heightA].length();
    }
    // Each page is assumed to hold exactly four lines; heightA reaching 4 ends the page.
    if (this.charIndex >= this.dialogLines[this.pageIndex2][this.heightA].length()) {
     this.charIndex = 0;
     this.heightA++;
     if (this.heightA >= 4) {
      this.state = 3;
      this.drawMode = 3;
     }
    }
    break;
   case 3:
    if (Display2.isKeyPressed(20512L, 20512L)) {
     this.pageIndex2++;
     // After the last page the box starts closing; otherwise it reopens for the next page.
     if (this.pageIndex2 >= this.dialogLines.length) {
      this.state = 4;
      this.drawMode = 4;
      if (GameScreen.frameCounter == -1) {
       GameScreen.handleKey(1, 9);
      }
      break;
     }
     this.state = 1;
     this.drawMode = 1;
    }
    break;
   case 4:
    // Shrinks 11 pixels per frame until at most 16.
    if (this.boxHeight > 16) {
     this.boxHeight -= 11;
     break;
    }
    this.state = 5;
    this.drawMode = 5;
    GameScreen.setHints(-2, -2);
    return true;
  }
  return false;
 }

 private void drawDialog(Graphics graphics) {
  switch (this.drawMode) {
   case 0:
    return;
   case 1:
   case 4:
    // The box is centred on y=33, half of the full 66-pixel height.
    GameScreen.drawFramePanel(graphics, 0, 33 - this.boxHeight / 2, Display2.screenWidth, this.boxHeight);
    break;

   case 2:
    GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 66);

    if (this.heightA > 0) {
     for (int line = 0; line < heightA; line++) {
      // Lines are 14 pixels apart, starting 12 pixels from the top.
      GameScreen.drawText(graphics, this.dialogLines[this.pageIndex2][line], 5, 5 + line * 14 + 7, 6);
     }
    }
    // Only the current line is cut to charIndex characters, producing the typewriter effect.
    GameScreen.drawText(graphics, this.dialogLines[this.pageIndex2][this.heightA].substring(0, this.charIndex), 5, 5 + this.heightA * 14 + 7, 6);
    break;
   case 3:
    GameScreen.drawFramePanel(graphics, 0, 0, Display2.screenWidth, 66);
    for (int line = 0; line < 4; line++) {
     GameScreen.drawText(graphics, this.dialogLines[this.pageIndex2][line], 5, 5 + line * 14 + 7, 6);
    }
    break;
  }
 }

 private boolean runMove() {
  this.setAction(this.readByte2(), this.readByte2());
  return true;
 }

 private boolean runTeleport() {
  this.stepTo(this.readByte2(), this.readByte2());
  return true;
 }

 private static boolean isLanded() {
  if (GameScreen.gameState.mode == 0) {
   if (GameScreen.gameState.boolsA[26]) {
    return true;
   }
  }
  return false;
 }

 private boolean isOnTile(int cx, int cy) {
  if (this.isLanded() && cx == GameScreen.gameState.intsC[0] && cy == GameScreen.gameState.intsC[1]) {
   return true;
  }
  return false;
 }

 private void renderScene(Graphics graphics) {
  this.updateScroll();
  this.drawView(graphics);
 }

 private void disableDraw() {
  this.active = true;
 }

 /**
  * Skipped entirely once disableDraw has set active.
  */
 private void revealTile(int cx, int cy) {
  if (this.active) {
   return;
  }
  // Only tiles inside the cached window are redrawn; the window spans ceil(screenWidth/16)+1
  // columns, e.g. 240 pixels gives 16 columns.
  if (!((cx >= ShopScreen.cacheTileX) && (cx < ShopScreen.cacheTileX + ((Display2.screenWidth + 16 - 1) / 16 + 1)))) {
   return;
  }
  // Same test for rows; a 320-pixel screen gives 21 rows.
  if (!((cy >= ShopScreen.cacheTileY) && (cy < ShopScreen.cacheTileY + ((Display2.screenHeight + 16 - 1) / 16 + 1)))) {
   return;
  }
  this.renderCacheRegion(cx, cy, 1, 1);
 }

 // Draws one map tile, wrapping both the tile coordinates and the screen position around the map edges.
 private void drawTile(Graphics graphics, int cx, int cy) {
  int wrapX = cx;
  int wrapY = cy;
  // Wrapping subtracts or adds one map width only once, so cx must lie within one map width of the
  // valid range.
  if (this.mapWidth <= wrapX) {
   wrapX -= this.mapWidth;
  }
  if (wrapX < 0) {
   wrapX += this.mapWidth;
  }
  if (this.mapHeight <= wrapY) {
   wrapY -= this.mapHeight;
  }
  if (wrapY < 0) {
   wrapY += this.mapHeight;
  }
  // The camera centres the player: half the screen minus the player's pixel position, plus the
  // in-progress step offset phaseCounter*offset*16/16.
  int originX = ((Display2.screenWidth - 16 >> 1) - ((this.position[0] * 16) - ((this.phaseCounter * this.cameraOffsetX * 16) / 16)));
  int originY = ((Display2.screenHeight >> 1) - ((this.position[1] * 16) - ((this.phaseCounter * this.cameraOffsetY * 16) / 16)));
  int px = originX + (cx * 16);
  int py = originY + (cy * 16);
  // Screen positions are wrapped by one full map size so tiles across the seam still land on
  // screen.
  if (px < 0) {
   px += this.mapWidth * 16;
  }
  if (this.mapWidth * 16 <= px) {
   px -= this.mapWidth * 16;
  }
  if (py < 0) {
   py += this.mapHeight * 16;
  }
  if (this.mapHeight * 16 <= py) {
   py -= this.mapHeight * 16;
  }
  // Tile index picks a 16x16 cell from a sheet 16 cells wide; index 37 is column 5, row 2. Anchor
  // 0x14 is TOP|LEFT.
  graphics.drawRegion(ShopScreen.tileImages[GameScreen.gameState.valueB], 16 * (getTile(wrapX, wrapY) % 16), 16 * (getTile(wrapX, wrapY) / 16), 16, 16, 0, px + 0, py + 0, 0x14);
 }

 private void drawPrompt(Graphics graphics) {
  if (this.isAtPrompt()) {
   this.drawTile(graphics, 153, 147);
  }
 }

 private boolean isAtPrompt() {
  if (GameScreen.gameState.mode != 0) {
   return false;
  }
  if (!GameScreen.gameState.boolsA[34]) {
   return false;
  }
  // True only within 8 tiles of tile (153,147) on both axes.
  if (153 >= (this.position[0] - 8)
    && (this.position[0] + 8) >= 153) {
   ;

  } else {
   return false;
  }
  if (147 >= (this.position[1] - 8)
    && (this.position[1] + 8) >= 147) {
   ;

  } else {
   return false;
  }
  return true;
 }

 private boolean isOnWater(int cx, int cy) {
  if (GameScreen.gameState.mode == 0) {
   if (55 <= getTile(cx, cy)
     && getTile(cx, cy) <= 60) {
    return true;
   }
  }
  return false;
 }

 private void clearWaterFlag(int cx, int cy) {
  if (GameScreen.gameState.flagsShort == 1) {
   if (!this.isOnWater(cx, cy)) {
    GameScreen.gameState.flagsShort = 0;
   }
  }
 }

 private static void setWaterFlag() {
  if (GameScreen.gameState.flagsShort == 0) {
   GameScreen.gameState.flagsShort = 1;
  }
 }

 private void drawPlayer2(Graphics graphics) {
  boolean hidePlayer;
  if (this.canDrawPlayer()) {
   int offsetX = (Display2.screenWidth - 16 >> 1) - (this.position[0] * 16);
   int offsetY = (Display2.screenHeight >> 1) - (this.position[1] * 16);
   int layer = Display2.frame;
   int frame = GameScreen.gameState.intsB[2];
   if (GameScreen.gameState.flagsShort != 2) {
    offsetX += (this.phaseCounter * this.cameraOffsetX * 16) / 16;
    offsetY += (this.phaseCounter * this.cameraOffsetY * 16) / 16;
    layer = 0;
   } else {
    if (this.phaseCounter != 0) {
     frame += 4;
    }
   }
   int px = offsetX + (GameScreen.gameState.intsB[0] * 16);
   // Player pixel positions past one screen width, or more than one tile left of it, are shifted
   // by the map width so the sprite appears across the map seam.
   if ((((Display2.screenWidth / 16) * 16) < px)) {
    px -= this.mapWidth * 16;
   } else if ((px < -16)) {
    px += this.mapWidth * 16;
   }
   int py = offsetY + (GameScreen.gameState.intsB[1] * 16);
   if ((((Display2.screenHeight / 16) * 16) < py)) {
    py -= this.mapHeight * 16;
   } else if ((py < -16)) {
    py += this.mapHeight * 16;
   }
   // On tile (153,147) the player is hidden while standing still; drawPrompt draws that tile on
   // top instead.
   hidePlayer = (GameScreen.gameState.intsB[0] == 153)
     && (GameScreen.gameState.intsB[1] == 147)
     && (this.phaseCounter == 0);
   if (hidePlayer == false) {
    ShopScreen.itemImages.drawTextCell(graphics, frame, layer, px + 0, py + 0 - 6);
   }
   // entityCount holds the layer used for this draw.
   this.entityCount = layer;
  }
 }

 private static boolean canDrawPlayer() {
  if (GameScreen.gameState.mode != 0) {
   return false;
  }
  if (!GameScreen.gameState.boolsA[16]) {
   return false;
  }
  return true;
 }

 private static boolean isOnTrigger(int cx, int cy) {
  if (GameScreen.gameState.mode != 0) {
   return false;
  }
  if (!GameScreen.gameState.boolsA[16]) {
   return false;
  }
  if (GameScreen.gameState.intsB[0] == cx
    && GameScreen.gameState.intsB[1] == cy) {
   // Triggers count only when valueA is in 5..9 or 55..59 and the given tile matches intsB.
   if ((5 <= GameScreen.gameState.valueA
     && GameScreen.gameState.valueA <= 9)
     || (55 <= GameScreen.gameState.valueA
     && GameScreen.gameState.valueA <= 59)) {
    return true;
   }
  } else {
   return false;
  }
  return false;
 }

 private void syncPosition() {
  if (GameScreen.gameState.flagsShort == 0) {
   // Position becomes an alias of intsB, so later moves write straight into that array.
   this.position = GameScreen.gameState.intsB;
   GameScreen.gameState.flagsShort = 2;
   this.tickAutoSpell();
  } else {
   GameScreen.gameState.ints[0] = this.position[0];
   GameScreen.gameState.ints[1] = this.position[1];
   GameScreen.gameState.ints[2] = this.position[2];
  }
 }

 private void checkEncounter(int cx, int cy) {
  if (GameScreen.gameState.mode != 0) {
   return;
  }
  if (GameScreen.gameState.flagsShort == 2) {
   if ((5 <= getTile(cx, cy)
     && getTile(cx, cy) <= 9)
     || (GameScreen.gameState.boolsA[43]
     && getTile(cx, cy) == 57)) {
    GameScreen.gameState.ints[0] = GameScreen.gameState.intsB[0];
    GameScreen.gameState.ints[1] = GameScreen.gameState.intsB[1];
    GameScreen.gameState.ints[2] = GameScreen.gameState.intsB[2];
    // Position is copied from intsB into ints and then aliased to ints.
    this.position = GameScreen.gameState.ints;
    GameScreen.gameState.flagsShort = 0;
    this.tickAutoSpell();
   }
  } else {
   return;
  }
 }

 private void drawEffect(Graphics graphics) {
  if (!this.isLanded()) {
   return;
  }
  int offsetX = (Display2.screenWidth - 16 >> 1) - (this.position[0] * 16);
  int offsetY = (Display2.screenHeight >> 1) - (this.position[1] * 16);
  if (GameScreen.gameState.flagsShort != 3) {
   offsetX += (this.phaseCounter * this.cameraOffsetX * 16) / 16;
   offsetY += (this.phaseCounter * this.cameraOffsetY * 16) / 16;
  }
  int px = offsetX + (GameScreen.gameState.intsC[0] * 16);

  if (((Display2.screenWidth / 16) * 16) < px) {
   px -= this.mapWidth * 16;
  } else if (px < -16) {
   px += this.mapWidth * 16;
  }
  int py = offsetY + (GameScreen.gameState.intsC[1] * 16);
  if (((Display2.screenHeight / 16) * 16) < py) {
   py -= this.mapHeight * 16;
  } else if (py < -16) {
   py += this.mapHeight * 16;
  }
  if (this.columnCount == 0) {
   ShopScreen.effectSprite.drawTextCell(graphics, GameScreen.gameState.intsC[2], this.animTick, px + 0, py + 0);
  } else {
   ShopScreen.effectSprite.drawTextCell(graphics, this.columnCount, this.animTick, px + 0, py + 0);
  }
  this.animTick++;
 }

 private int getTerrainCost(int cx, int cy) {
  // When cacheBuilt is set and the player stands on tile 13 or 14, the cost is 1 regardless of the
  // target.
  if (ShopScreen.cacheBuilt && (getTile(this.position[0], this.position[1]) == 13 || getTile(this.position[0], this.position[1]) == 14)) {
   return 1;
  }
  if (ShopScreen.cacheCount == 0) {
   return 0;
  }
  if (ShopScreen.cacheCount == 1) {
   return 0;
  }
  if (ShopScreen.cacheCount == 6 && getTile(cx, cy) == 31) {
   return 0;
  }
  if (ShopScreen.cacheCount == 4 && getTile(cx, cy) == 63) {
   return 0;
  }
  // Otherwise tiles below 14 cost nothing and all others cost 1.
  if (getTile(cx, cy) < 14) {
   return 0;
  } else {
   return 1;
  }
 }

 private boolean checkFishingSpot() {
  if (28 <= GameScreen.gameState.mode && GameScreen.gameState.mode <= 33) {
   if (getTile(this.position[0], this.position[1]) == 4) {
    this.actionResult = 1;
    return true;
   }
  }
  if (39 <= GameScreen.gameState.mode && GameScreen.gameState.mode <= 43) {
   if (4 == getTile(this.position[0], this.position[1])) {
    this.actionResult = 4;
    return true;
   }
  }
  return false;
 }

 private boolean checkFacingInteract() {
  if (this.actionType == 7) {
   if (this.coins == 122
     || this.coins == 121
     || this.coins == 120
     || this.coins == 119) {
    int x = this.position[0];
    int y = this.position[1];
    // Direction 0 faces down (y+1), 2 up, 1 left, 3 right.
    if (this.position[2] == 0) {
     y++;
    }
    if (this.position[2] == 2) {
     y--;
    }
    if (this.position[2] == 1) {
     x--;
    }
    if (this.position[2] == 3) {
     x++;
    }
    if (this.isInteractable(x, y)) {
     return true;
    }
   }
  }
  return false;
 }

 private boolean isInteractable(int cx, int cy) {
  int entityIndex;
  if ((entityIndex = this.findEntityAt(cx, cy)) != -1) {
   if (this.entityType[entityIndex] == 27) {
    return true;
   }
  }
  return false;
 }

 private boolean runEffectStart() {
  switch (this.dirty) {
   case 0:
    this.activeMenu = GameScreen.loadSpecialSprite(26);
    this.effectTimer = 0;
    this.effectVisible = true;
    this.dirty = 1;
    break;
   case 1:
    this.effectTimer++;
    // Ends on the seventh call after setup; the bubble uses frames 0..3 then holds frame 4.
    if (6 < this.effectTimer) {
     return true;
    }
    break;
  }
  return false;
 }

 private void drawBubble(Graphics graphics) {
  // Only entity 0 is ever drawn as a bubble, and only when it is active and of type 27.
  if (this.entityState.length == 0) {
   return;
  }
  if (this.effectVisible == false) {
   return;
  }
  if (this.activeMenu != null) {
   if (this.entityState[0] != 0) {
    if (this.entityType[0] == 27) {
     switch (GameScreen.gameState.mode) {
      case 33:
       this.activeMenu.pendingColor = 1;
       break;
      case 10:
       this.activeMenu.pendingColor = 3;
       break;
      case 5:
       this.activeMenu.pendingColor = 2;
       break;
      case 63:
       this.activeMenu.pendingColor = 0;
       break;
      default:
       this.activeMenu.pendingColor = -1;
       break;
     }
     int originX = 0;
     int originY = 0;
     int offsetX = originX + (Display2.screenWidth - 16 >> 1) - (this.position[0] * 16) - ((this.phaseCounter * this.cameraOffsetX * 16) / 16);
     int offsetY = originY + (Display2.screenHeight >> 1) - (this.position[1] * 16) - ((this.phaseCounter * this.cameraOffsetY * 16) / 16);
     if (this.effectTimer < 4) {
      this.activeMenu.drawTextCell(graphics, 3, this.effectTimer, 8 + offsetX + (this.anchorOffsetX[0] * 16), 8 + offsetY + (this.anchorOffsetY[0] * 16));
     } else {
      this.activeMenu.drawTextCell(graphics, 3, 4, 8 + offsetX + (this.anchorOffsetX[0] * 16), 8 + offsetY + (this.anchorOffsetY[0] * 16));
     }
     // The color is reset after drawing so other users of the sprite are not tinted.
     this.activeMenu.pendingColor = -1;
    }
   }
  }
 }

 private boolean runFadeOut() {
  switch (this.state) {
   case 0:
    if (this.requestScene(4)) {
     GameScreen.loadMapSprite(14);
     state = 1;
    }
    break;
   case 1:
    if (!this.isSceneBusy()) {
     state = 2;
     return true;
    }
    break;
  }
  return false;
 }

 private boolean runFadeIn() {
  switch (this.state) {
   case 0:
    if (this.requestScene(5)) {
     GameScreen.loadMapSprite(14);
     state = 1;
    }
    break;
   case 1:
    if (!this.isSceneBusy()) {
     state = 2;
     return true;
    }
    break;
  }
  return false;
 }

 private void computeBubblePos() {
  int bubbleYValue;
  if (this.doorX == 0 && this.cursorMode == 0) {
   this.bubbleX = 0 + (Display2.screenWidth - 16 >> 1) + 8;
   bubbleYValue = 0 + (Display2.screenHeight >> 1) + 8;
  } else if (this.doorX == ((1 << 8) - 1)
    && ((this.cursorMode) == ((1 << 8) - 1))) {
   this.bubbleX = 0 + (Display2.screenWidth - 16 >> 1) + 8 + 16;
   bubbleYValue = 0 + (Display2.screenHeight >> 1) + 8 - 32;
  } else {
   this.bubbleX = 0 + (Display2.screenWidth - 16 >> 1) + 8 + ((this.doorX - this.position[0]) * 16);
   bubbleYValue = 0 + (Display2.screenHeight >> 1) + 8
     + ((this.cursorMode - this.position[1]) * 16);
  }
  this.bubbleY = bubbleYValue;
  if ((GameScreen.gameState.flagsShort == 3)) {
   // In state 3 the bubble is raised 40 pixels.
   this.bubbleY -= 40;
  }
 }

 private boolean runDoorTransition() {
  switch (this.state) {
   case 0:
    if (this.requestScene(7)) {
     this.lastAction = this.readByte2();
     this.lastTarget = this.readByte2();
     this.doorX = this.readByte2();
     this.cursorMode = this.readByte2();
     this.computeBubblePos();
     GameScreen.loadMapSprite(this.lastAction);
     state = 1;
    }

    break;
   case 1:
    if (!this.isSceneBusy()) {
     state = 2;
     return true;
    }
    break;
  }
  return false;
 }

 private boolean runSavePoint() {
  switch (this.state) {
   case 0:
    if (this.requestScene(6)) {
     state = 1;
    }
    break;
   case 1:
    if (!this.isSceneBusy()) {
     state = 2;
     return true;
    }
    break;
  }
  return false;
 }

 private boolean runActionScene() {
  switch (this.state) {
   case 0:
    // The three arguments are read before the scene request, so they are consumed even if the
    // request is refused and the step retries next frame.
    this.actionResult = GameScreen.resolveAction(this.readByte2(), this.readByte2(), this.readByte2());
    if (this.requestScene(1)) {
     state = 1;
    }
    break;
   case 1:
    if (!this.isSceneBusy()) {
     state = 2;
     return true;
    }
    break;
  }
  return false;
 }

 // Scenes 1 and 8 may be replaced by themselves or by scenes 2 and 3; any scene may start from 0.
 private boolean requestScene(int scene) {
  switch (this.sceneState) {
   case 0:
    this.sceneState = scene;
    this.shiftCount = 0;
    return true;
   case 1:
    if (scene == 1
      || scene == 3
      || scene == 2) {
     this.sceneState = scene;
     this.shiftCount = 0;
     return true;
    } else {
     return false;
    }
   case 8:
    if ((scene == 8)
      || scene == 3
      || scene == 2) {
     this.sceneState = scene;
     this.shiftCount = 0;
     return true;
    } else {
     return false;
    }
  }
  return false;
 }

 private boolean isSceneBusy() {
  if ((this.sceneState != 0)
    && (this.sceneState != 1)
    && (this.sceneState != 8)) {
   return true;
  }
  return false;
 }

 private boolean isScene(int scene) {
  if (this.sceneState == scene) {
   return true;
  }
  return false;
 }

 private void updateScene() {
  boolean done = false;
  boolean stepDone;
  switch (this.sceneState) {
   case 0:
    return;
   case 1:
    stepDone = this.advancePhase();
    done = stepDone;
    break;
   case 2:
    stepDone = this.updateCloseBars();
    done = stepDone;
    break;
   case 3:
    stepDone = this.updateOpenBars();
    done = stepDone;
    break;
   case 4:
    stepDone = this.runMenuOpen();
    done = stepDone;
    break;
   case 5:
    stepDone = this.updateIntro();
    done = stepDone;
    break;
   case 6:
    stepDone = this.updateDelay();
    done = stepDone;
    break;
   case 7:
    stepDone = this.updateAnim();
    done = stepDone;
    break;
   case 8:
    stepDone = this.updateColorChoice();
    done = stepDone;
    break;
   default:
    break;
  }
  // A finished scene always returns to 0, allowing the next request.
  if (done) {
   this.sceneState = 0;
  }
 }

 private void drawSceneOne(Graphics graphics) {
  switch (this.sceneState) {
   case 1:
    this.drawPhase(graphics);
    break;
   default:
    break;
  }
 }

 private void drawScene(Graphics graphics) {
  switch (this.sceneState) {
   case 2:
    this.paintBars(graphics);
    return;
   case 3:
    this.paintOpenBars(graphics);
    return;
   case 4:
    this.drawMenu(graphics);
    return;
   case 5:
    this.paintIntro(graphics);
    return;
   case 7:
    this.paintAnim(graphics);
    break;
   default:
    break;
  }
 }

 private boolean runMenuOpen() {
  switch (this.shiftCount) {
   case 0:
    GameScreen.setHints(-1, -1);
    this.cursorIndex2 = 0;
    this.shiftCount = 1;
    break;
   case 1:
    this.shiftCount = 2;
    break;
   case 2:
    // After more than ten cells, busy is cleared, but the scan continues until a visible cell is
    // found.
    if (10 < this.cursorIndex2) {
     this.busy = false;
    }
    if (GameScreen.mapSprite.isCellVisible(0, this.cursorIndex2)) {
     return true;
    } else {
     this.cursorIndex2++;
    }
    break;
  }
  return false;
 }

 private void drawMenu(Graphics graphics) {
  switch (this.shiftCount) {
   case 0:
    return;
   case 1:
    return;
   case 2:
    GameScreen.mapSprite.drawPart(graphics, 0, this.cursorIndex2, 0 + (Display2.screenWidth - 16 >> 1) + 8, 0 + (Display2.screenHeight >> 1) + 8);
    break;
  }
 }

}

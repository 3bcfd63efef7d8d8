import javax.microedition.lcdui.Graphics;

public final class ShopScreen extends GameScreen {

  private void drawFrameStyle(Graphics g, int style, int x, int y, int red, int green, int blue) {
    /**
     * Draws a 16 pixel wide column in one of these styles:
     *   0 = shaded column with a black zigzag and a base
     *   1 = shaded column with a base
     *   3 = striped column with a striped base
     * Other styles draw nothing.
     */

    // Shaded column (styles 0 and 1)
    if (style < 2) {
      for (int col = 0; col < 16; col++) {
        // Each column's shade level from cipherTable scales the colour. The division runs before
        // the multiply, so any channel under 10 gives 0. For example, red 250 at level 9 gives 25
        // * 9 = 225.
        int brightness = cipherTable[col];
        int pr = brightness * (red / 10);
        int pg = brightness * (green / 10);
        int pb = brightness * (blue / 10);

        // Main column
        g.setColor(packColor(pr, pg, pb));
        g.drawLine(x + col, y, x + col, y + 55);

        // Darker bottom edge
        int darkerR = (brightness - 1) * (red / 15);
        // The bottom edge uses one level less and divides by 15, so it is always darker than the
        // column above it. Level 1 gives black. For example, red 250 at level 9 gives 8 * 16 =
        // 128.
        int darkerG = (brightness - 1) * (green / 15);
        int darkerB = (brightness - 1) * (blue / 15);
        g.setColor(packColor(darkerR, darkerG, darkerB));
        g.drawLine(x + col, y + 55, x + col, y + 55 + 2);
      }
    }

    // Style 0: black zigzag over the column
    if (style == 0) {
      g.setColor(packColor(0, 0, 0));
      for (int row = 0; row < 7; row++) {
        // Rows are 8 pixels apart, starting at y + 2, so the seven rows end at y + 50. With the +4
        // step below, the lowest segment sits at y + 54, still inside the 55 pixel column.
        int rowY = y + 2 + row * 8;
        g.setColor(packColor(0, 0, 0));
        // The four segments alternate between rowY and rowY + 4 every 4 pixels, which spans all 16
        // columns as one zigzag.
        g.drawLine(x, rowY, x + 3, rowY);
        g.drawLine(x + 4, rowY + 4, x + 7, rowY + 4);
        g.drawLine(x + 8, rowY, x + 11, rowY);
        g.drawLine(x + 12, rowY + 4, x + 15, rowY + 4);
      }
    }

    // Styles 0 and 1: base below the column
    if (style < 2) {
      int r2 = 7 * (red / 10);
      int g2 = 7 * (green / 10);
      int b2 = 7 * (blue / 10);

      // Outer rectangle
      g.setColor(packColor(r2, g2, b2));
      g.drawRect(x + 1, y + 55 + 4, 13, 4);

      // Inner rectangle
      int r3 = 4 * (red / 10);
      int g3 = 4 * (green / 10);
      int b3 = 4 * (blue / 10);
      g.setColor(packColor(r3, g3, b3));
      g.drawRect(x + 2, y + 55 + 5, 11, 2);

      // Middle highlight line
      int r4 = 8 * (red / 10);
      int g4 = 8 * (green / 10);
      int b4 = 8 * (blue / 10);
      g.setColor(packColor(r4, g4, b4));
      g.drawLine(x + 3, y + 55 + 6, x + 12, y + 55 + 6);

      // Top edge line
      int r5 = 5 * (red / 10);
      int g5 = 5 * (green / 10);
      int b5 = 5 * (blue / 10);
      g.setColor(packColor(r5, g5, b5));
      g.drawLine(x + 1, y + 55 + 4, x + 14, y + 55 + 4);

      // Corner pixels
      g.fillRect(x + 2, y + 55 + 6, 1, 1);
      g.fillRect(x + 13, y + 55 + 6, 1, 1);
      g.fillRect(x + 1, y + 55 + 8, 1, 1);
      g.fillRect(x + 14, y + 55 + 8, 1, 1);

      // Outer top/bottom lines
      int rBr = 3 * (red / 15);
      int gBr = 3 * (green / 15);
      int bBr = 3 * (blue / 15);
      g.setColor(packColor(rBr, gBr, bBr));
      g.drawLine(x, y + 55 + 3, x + 15, y + 55 + 3);
      g.drawLine(x + 1, y + 55 + 9, x + 14, y + 55 + 9);

      // Side tick marks
      g.drawLine(x, y + 55 + 5, x, y + 55 + 7);
      g.drawLine(x + 15, y + 55 + 5, x + 15, y + 55 + 7);
    }

    // Style 3: striped column and striped base
    if (style == 3) {
      g.setColor(packColor(250, 100, 75));
      g.fillRect(x, y, 17, 55);

      // Vertical stripes
      g.setColor(packColor(220, 220, 75));
      // 27 steps of 2 rows cover y to y + 56. Each segment is 3 pixels tall and shifts one pixel
      // sideways on odd steps, which slants the stripes.
      for (int s = 0; s < 27; s++) {
        g.drawLine(x + 1 + s % 2, y + s * 2,
            x + 1 + s % 2, y + s * 2 + 2);
        g.drawLine(x + 6 + s % 2, y + s * 2,
            x + 6 + s % 2, y + s * 2 + 2);
        g.drawLine(x + 9 + s % 2, y + s * 2,
            x + 9 + s % 2, y + s * 2 + 2);
        g.drawLine(x + 15 + s % 2, y + s * 2,
            x + 15 + s % 2, y + s * 2 + 2);
      }

      // Striped base
      g.setColor(packColor(175, 175, 35));
      g.drawLine(x, y + 55, x + 16, y + 55);

      // The 9 notches sit at even offsets 0 to 16, matching the base line's width of 17 pixels.
      for (int s = 0; s < 9; s++) {
        int nx = x + s * 2 + 0;
        g.setColor(packColor(175, 175, 35));
        g.drawLine(nx, y + 55 + 2, nx, y + 55 + 7);
        // The odd-offset tick is skipped on the last step, so nothing is drawn at x + 17.
        if (s < 8) {
          g.drawLine(x + s * 2 + 1, y + 55 + 2,
              x + s * 2 + 1, y + 55 + 3);
        }
        // This redraws the top of each notch in the base's accent colour, so it has to come after
        // the 175,175,35 line above.
        g.setColor(packColor(200, 100, 75));
        nx = x + s * 2 + 0;
        g.drawLine(nx, y + 55 + 2, nx, y + 55 + 3);
      }
    }
  }

  private void paintFooter(Graphics graphics) {
    /**
     * Draws the frames of the lower area.
     * Page types 3 and 4 use a left panel and a right side panel.
     */
    int footerY = Display2.screenHeight - 21 - 38 + 1;
    // footerY is height - 58, and listY is 37 above it but never below row 122. For example,
    // height 208 gives footerY 150, listY 113 and sideY 71. Height 320 gives listY 122 and sideY
    // 83.
    int listY = Math.min(footerY - 38 + 1, 122);
    int sideY = Math.min(footerY - 70 - 10 + 1, 83);
    switch (pageType) {
      case 3:
      case 4:
        // The left panel is width - 79 wide and the side panel starts at width - 80, so they share
        // one column. The heights are given +1 so each frame's bottom edge lands on footerY.
        drawFramePanel(graphics, 0, listY, Display2.screenWidth - 80 + 1,
            footerY - listY + 1);
        drawFramePanel(graphics, Display2.screenWidth - 80,
            sideY, 80,
            footerY - sideY + 1);
        break;

      default:
        // Full-width panel and the bar above it
        if (activeState == 3 || activeState == 5) {
          // The lower panel is drawn before the 38 pixel bar, so the bar's frame is painted over
          // their shared row at listY + 37.
          drawFramePanel(graphics, 0, listY + 38 - 1,
              Display2.screenWidth, footerY - (listY + 38 - 1) + 1);
          drawFramePanel(graphics, 0, listY, Display2.screenWidth, 38);
        } else {
          drawFramePanel(graphics, 0, listY + 38 - 1,
              Display2.screenWidth,
              footerY - (listY + 38 - 1) + 1);
          drawFramePanel(graphics, 0, listY,
              Display2.screenWidth, 38);
        }
        break;
    }
  }

  private void paintSlotMarkers(Graphics graphics, int itemId) {
    /**
     * Draws a marker next to each portrait whose character can use the item:
     *   - frame 25 when the value with the item is lower than the current one
     *   - frame 24 when it is higher
     *   - "=" when it is the same
     */
    int[] deltaValues = new int[2];

    if (itemId <= 7 || itemId >= 48) {
      // ---- Items from 48 on ----

      for (int ci = 0; ci < 4; ci++) {
        // Items from 48 on use statTable row itemId - 48. A character is marked only if its class
        // mask shares a bit with the item's mask.
        if ((statTable[itemId - 48][0] & gameState.attackerUnit[ci].getClassMask()) != 0) {
          // The id range picks the slot passed to the calc methods: 49-64 slot 3, 65-73 slot 1,
          // 74-80 slot 2, 81-88 slot 4.
          if (itemId >= 49 && itemId <= 64) {
            deltaValues[0] = calcAttackWith(ci, 3, (byte) (itemId - 48));
            deltaValues[1] = calcDefenseWith(ci, 3, (byte) (itemId - 48));
          } else if (itemId >= 65 && itemId <= 73) {
            deltaValues[0] = calcAttackWith(ci, 1, (byte) (itemId - 48));
            deltaValues[1] = calcDefenseWith(ci, 1, (byte) (itemId - 48));
          } else if (itemId >= 74 && itemId <= 80) {
            deltaValues[0] = calcAttackWith(ci, 2, (byte) (itemId - 48));
            deltaValues[1] = calcDefenseWith(ci, 2, (byte) (itemId - 48));
          } else if (itemId >= 81 && itemId <= 88) {
            deltaValues[0] = calcAttackWith(ci, 4, (byte) (itemId - 48));
            deltaValues[1] = calcDefenseWith(ci, 4, (byte) (itemId - 48));
          }
          // Only the attack value with the item decides the marker. The defence value is computed
          // but not compared.
          if (deltaValues[0] < calcAttackValue(ci)) {
            // Markers sit 8 pixels left of and 12 pixels below the portrait's slot position.
            arrowSprite.drawCellInternal(graphics, 25,
                slotPositions[ci][0] - 8, slotPositions[ci][1] + 12,
                0, false);
          } else if (deltaValues[0] > calcAttackValue(ci)) {
            arrowSprite.drawCellInternal(graphics, 24,
                slotPositions[ci][0] - 8, slotPositions[ci][1] + 12,
                0, false);
          } else {
            drawText(graphics, "=",
                slotPositions[ci][0] - 8, slotPositions[ci][1] + 12,
                6);
          }
        }
      }
    } else {
      // ---- Items 8 to 47 ----

      for (int ci = 0; ci < 4; ci++) {
        // Items 8 to 47 use modifierTable row itemId - 7, so item 8 reads row 1. The class mask is
        // in column 2.
        if ((modifierTable[itemId - 7][2] & gameState.attackerUnit[ci].getClassMask()) != 0) {
          deltaValues[0] = calcMagicDefense(ci, (byte) (itemId - 7));
          deltaValues[1] = calcMagicPower(ci, (byte) (itemId - 7));
          // Here only the magic defence value with the item decides the marker.
          if (deltaValues[0] < getMagicDefense(ci)) {
            arrowSprite.drawCellInternal(graphics, 25,
                slotPositions[ci][0] - 8, slotPositions[ci][1] + 12,
                0, false);
          } else if (deltaValues[0] > getMagicDefense(ci)) {
            arrowSprite.drawCellInternal(graphics, 24,
                slotPositions[ci][0] - 8, slotPositions[ci][1] + 12,
                0, false);
          } else {
            drawText(graphics, "=",
                slotPositions[ci][0] - 8, slotPositions[ci][1] + 12,
                6);
          }
        }
      }
    }

    // This leaves the colour white for whatever is drawn next.
    graphics.setColor(packColor(255, 255, 255));
  }

  public BattleScene controller;
  public int[] slotHealth = new int[4];
  public static SpriteSheet leftPanel;
  public static SpriteSheet effectSprite;

  public int pageType;
  public int groupIndex;
  public int activeState;
  public int displayStep;

  public SpriteSheet activeOverlay;

  public int pressCount;
  public int[][] slotPositions = {
      {75, 72}, {110, 47}, {110, 72}, {110, 97}
  };

  public int animFrame = 0;

  // Shade levels of the 16 columns drawn by drawFrameStyle
  public final byte[] cipherTable = {
      5, 9, 6, 1, 9, 7, 5, 1,
      9, 6, 5, 1, 7, 8, 6, 4
  };

  public static PagedMenu confirmButton;
  public static PagedMenu cancelButton;
  public static PagedMenu fontTiny;

  private void paintMain(Graphics graphics) {

    // While busy, only the saved screen image and the phase overlay are shown. The clip is reset
    // to the full screen first, so the overlay is not cut off.
    if (isBusy()) {
      graphics.drawImage(Display2.backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
      drawPhaseOverlay(graphics);
      graphics.setColor(packColor(255, 255, 255));
      return;
    }

    int footerY = Display2.screenHeight - 21 - 38 + 1;
    int listY = Math.min(footerY - 38 + 1, 122);

    // Tinted background
    drawTintedPanel(graphics, 0, 23, 80, 24, 150, 10, 150);

    // ---- Lower left panel ----
    drawFramePanel(graphics, 0, listY, Display2.screenWidth - 80 + 1,
        footerY - listY + 1);

    // Title
    drawLabel(graphics, 93, 40, 35, 3);

    drawTitleBar(graphics);

    // ---- Bottom bar and right side panel ----
    drawFramePanel(graphics, 0, footerY, Display2.screenWidth, 38);

    // The side panel here starts at fixed row 83 rather than the capped sideY used by paintStatus
    // and paintFooter.
    drawFramePanel(graphics, Display2.screenWidth - 80, 83,
        80, footerY - 83 + 1);

    // Text baselines sit 5 + 7 pixels below a panel's top edge. Later lines step down by 14
    // pixels.
    drawLabel(graphics, 94, 5, footerY + 5 + 7, 6);

    // Price: "<price> <currency>"
    drawText(graphics,
        equipPrices[groupIndex][pageType] + " " + getString(44),
        Display2.screenWidth - 80 + 1 - 5,
        listY + 5 + 7,
        10);

    // This is the shaded style 1 column with a base at 43,55, tinted 250,150,100.
    drawFrameStyle(graphics, 1, 43, 55, 250, 150, 100);
    // ---- Character sprites ----
    for (int ci = 0; ci < 4; ci++) {
      spriteCache[gameState.attackerUnit[ci].x].drawTextCellWith(graphics,
          slotHealth[ci], animFrame, slotPositions[ci][0], slotPositions[ci][1], true);
    }

    // Overlay cells for the pages start at cell 6.
    activeOverlay.drawCellAt(graphics, pageType + 6, 10, 57);
    graphics.setColor(packColor(255, 255, 255));
  }

  private void paintStatus(Graphics graphics) {
    int footerY = Display2.screenHeight - 21 - 38 + 1;
    int listY = Math.min(footerY - 38 + 1, 122);
    int sideY = Math.min(footerY - 70 - 10 + 1, 83);

    drawFramePanel(graphics, 0, 0, Display2.screenWidth, 24);

    Display2.drawTextBox(graphics, 60 + displayStep,
          5, 0, Display2.screenWidth - 10, 24, 0, 6);
    drawTintedPanel(graphics, 0, 23, 80, 24, 150, 10, 150);
    drawLabel(graphics, 95, 40, 35, 3);
    drawTitleBar(graphics);

    drawFramePanel(graphics,
          0, footerY, Display2.screenWidth, 38);

    drawFramePanel(graphics, 0, listY, Display2.screenWidth - 80 + 1, footerY - listY + 1);
    drawFramePanel(graphics, Display2.screenWidth - 80, sideY, 80, footerY - sideY + 1);

    // In this view the price is one 14 pixel row lower than in paintMain.
    drawText(graphics,
        equipPrices[groupIndex][pageType] + " " + getString(44),
        Display2.screenWidth - 80 + 1 - 5,
        listY + 5 + 14 + 7,
        10);

    activeOverlay.drawCellAt(graphics, pageType + 6, 10, 57);
    for (int ci = 0; ci < 4; ci++) {
      spriteCache[gameState.attackerUnit[ci].x].drawTextCellWith(graphics,
            slotHealth[ci], animFrame, slotPositions[ci][0], slotPositions[ci][1], true);
    }

  }

  private void paintCost(Graphics graphics, boolean isBuy, int item) {
    /**
     * Bottom panel: item label, quantity and total price.
     * Selling pays half the price.
     */
    int footerY = Display2.screenHeight - 21 - 38 + 1;
    int listY = Math.min(footerY - 38 + 1, 122);

    fillPanelDefault(graphics,
        0, listY + 38 - 1,
        Display2.screenWidth,
        footerY - (listY + 38 - 1) + 1);

    // Item labels are every second string id, starting at 349.
    drawLabel(graphics,
        349 + 2 * item, 5,
        listY + 38 - 1 + 5 + 7, 6);

    // Quantity
    drawText(graphics,
        "" + pressCount,
        Display2.screenWidth - 5,
        listY + 38 - 1 + 5 + 7,
        10);

    // Total price
    if (isBuy) {
      drawText(graphics,
          (pressCount * textWidths[item][0]) + " " + getString(44),
          Display2.screenWidth - 5,
          listY + 38 - 1 + 5 + 14 + 7,
          10);
    } else {
      // Selling halves the unit price before multiplying, so odd prices round down per unit. For
      // example, price 75 and 3 pieces gives 37 * 3 = 111.
      drawText(graphics,
          (pressCount * (textWidths[item][0] / 2)) + " " + getString(44),
          Display2.screenWidth - 5,
          listY + 38 - 1 + 5 + 14 + 7,
          10);
    }

  }

  private void initButtons() {
    confirmButton = new PagedMenu();
    confirmButton.columns = 1;
    confirmButton.visible = true;
    // The confirm menu is 38 pixels tall on page type 1 and 52 on the others.
    confirmButton.setContent(
        Display2.screenWidth - 80,
        46,
        80,
        (pageType == 1)
            ? 38
            : 52,
        true,
        (byte[][]) null,
        (byte[][]) null);

    cancelButton = new PagedMenu();
    cancelButton.columns = 1;
    cancelButton.bordered = true;
    cancelButton.rowHeight = 14;

    int footerY = Display2.screenHeight - 21 - 38 + 1;
    int listY = Math.min(footerY - 38 + 1, 122);

    fontTiny = new PagedMenu();
    fontTiny.setContent(
        0,
        listY + 38 - 1,
        Display2.screenWidth,
        footerY - (listY + 38 - 1) + 1,
        true,
        (byte[][]) null,
        (byte[][]) null);
    // This menu starts hidden. paintButtons paints it in place of cancelButton when buying.
    fontTiny.visible = false;
    fontTiny.columns = 1;
    fontTiny.rowHeight = 14;
  }

  private static void paintButtons(Graphics graphics, boolean isBuy) {
    // The confirm menu is always painted. The second menu depends on isBuy.
    confirmButton.paint(graphics);
    (isBuy ? fontTiny : cancelButton).paint(graphics);
  }
}

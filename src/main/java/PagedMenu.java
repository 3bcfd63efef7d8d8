/*
 * Lays out and draws a scrollable grid of byte-string items inside a rectangle, and moves a
 * selection through it from key input. Callers set the rectangle and item arrays, then layout
 * derives padding, row height, visible row count and column width from them. computeColumnOffsets
 * and centerContent can refine the horizontal and vertical placement after that. paint reads this
 * derived state plus scrollRow to draw only the rows in view, while handleInput changes selected
 * and calls clampScroll so scrollRow keeps the selection on screen. bindSelection and
 * saveSelection can mirror the selection into a shared GameScreen slot.
 */
import javax.microedition.lcdui.Graphics;

final class PagedMenu {
	int				left;
	int				top;
	int				width;
	int				height;
	boolean			bordered;
	boolean			compact;
	boolean			visible;
	boolean			wrapAround;
	boolean			atTop;
	boolean			atBottom;
	boolean			doubled;
	boolean			showUpArrow;
	boolean			showDownArrow;
	boolean			hasIcons;
	int				borderColor	= 0x0A0AB4;
	byte			itemTexts[][];
	byte			rightTexts[][];
	byte			leftTexts[][];
	int[] 			icons;
	int				headerText;
	int				headerHeight;
	int				baseHeight;
	SpriteSheet2		iconSprite;
	int				itemColors[];
	int				columnOffsets[];
	int				leftTextX;
	int				paddingLeft;
	int				paddingRight;
	int				topOffset;
	int				leftExtra;
	int				visibleRows;
	int				columns;
	int				rowHeight;
	int				columnWidth;
	int				textInset;
	int				selected;
	int				selectionSlot;
	int				cursor;
	boolean 		selectionChanged;
	int				scrollRow;
	int				centerOffset;
	/**
	 * Shared by every menu: held keys repeat only after 300 ms have passed since this time, and it
	 * is reset to 0 when no key is down so the next press acts at once.
	 */
	static long		lastKeyTime;

	/**
	 * Defaults: the icon column is on, there is no header (-1), there is no save slot (-1), and
	 * the header's base height is 14.
	 */
	PagedMenu() {
		hasIcons = true;
		doubled = false;
		columnOffsets = null;
		headerText = -1;
		selectionSlot = -1;
		baseHeight = 14;
	}

	/**
	 * Only moves and resizes; the derived layout is kept as it was, and columnOffsets is cleared
	 * so that uniform column widths apply until it is recomputed.
	 */
	final void setBounds(int x, int y, int w, int h) {
		left = x;
		top = y;
		width = w;
		height = h;
		columnOffsets = null;
	}

	final void setBoundsWithLayout(int x, int y, int w, int h) {
		setBoundsInternal(x, y, w, h, true);
	}

	/**
	 * Zeroing visibleRows and rowHeight makes layout derive both again from the new height instead
	 * of keeping old values.
	 */
	private void setBoundsInternal(int x, int y, int w, int h, boolean doLayout) {
		left = x;
		top = y;
		width = w;
		height = h;
		visibleRows = 0;
		rowHeight = 0;
		columnOffsets = null;
		layout(doLayout);
	}

	/**
	 * Resets selection, cursor and the edge flags but leaves scrollRow and the derived layout
	 * alone; stamping lastKeyTime with now makes a key still held when the menu opens wait 300 ms
	 * before it acts.
	 */
	final void setContent(int x, int y, int w, int h, boolean hasBorder, byte items[][], byte leftItems[][]) {
		left = x;
		top = y;
		width = w;
		height = h;
		bordered = hasBorder;
		itemTexts = items;
		leftTexts = leftItems;
		visible = true;
		textInset = 5;
		cursor = -1;
		selected = 0;
		atTop = false;
		atBottom = false;
		showUpArrow = false;
		showDownArrow = false;
		lastKeyTime = System.currentTimeMillis();
		columnOffsets = null;
	}

	/**
	 * Out-of-range indices are ignored; a valid one is scrolled into view by clampScroll.
	 */
	final void setSelected(int index) {
		if (itemTexts == null || index < 0 || index >= itemTexts.length) {
			return;
		}
		selected = index;
		clampScroll();
	}

	final void relayout() {
		layout(true);
	}

	final void layout(boolean centerContent) {
		if (headerText == -1) {
			headerHeight = 0;
		} else {
			byte[] header = Display2.getText(headerText);
			// Each wrapped header line adds 14 to the base, e.g. a header that wraps to 2 lines
			// gives 14 + 28 = 42.
			headerHeight = baseHeight + 14 * Display2.countLines(header, width - 10);
		}
		textInset = 0;
		if (bordered) {
			topOffset = paddingLeft = paddingRight = 5;
		} else {
			topOffset = paddingLeft = paddingRight = 0;
		}
		leftTextX = paddingLeft;
		if (leftTexts == null) {
			leftExtra = 0;
		}
		// leftExtra widens the left padding to make room for the leftTexts column, except in
		// doubled mode.
		if (!doubled) {
			paddingLeft += leftExtra;
		}
		if (iconSprite == null) {
			iconSprite = GameScreen.arrowSprite;
		}
		// The 18-pixel inset leaves room for an icon to the left of each item's text.
		if (hasIcons || icons != null) {
			textInset = 18;
		}
		// A fixed row count splits the free height; otherwise rowHeight (default 14, or 28 when
		// doubled) decides how many rows fit, e.g. height 100, bordered, no header: (100 - 10) /
		// 14 = 6 rows.
		if (visibleRows != 0) {
			rowHeight = (height - topOffset * 2 - headerHeight) / visibleRows;
		} else {
			if (rowHeight == 0) {
				rowHeight = 14;
				if (doubled) {
					rowHeight += 14;
				}
			}
			visibleRows = (height - topOffset * 2 - headerHeight) / rowHeight;
		}
		// For example, with an inner width of 110, columnWidth 50 gives 2 columns, while columns 3
		// gives a columnWidth of 36.
		if (columns == 0) {
			if (columnWidth == 0) {
				columnWidth = width - paddingLeft - paddingRight;
			}
			columns = (width - paddingLeft - paddingRight) / columnWidth;
		} else {
			columnWidth = (width - paddingLeft - paddingRight) / columns;
		}
		if (itemTexts == null) {
			wrapAround = false;
		} else {
			wrapAround = columns == 1;
			// Caps the shown rows at the number of whole item rows, e.g. 7 items in 2 columns make
			// 3 rows, so 6 fitting rows become 3.
			visibleRows = (itemTexts.length / columns <= visibleRows ? itemTexts.length / columns : visibleRows);
		}
		clampScroll();
		// A single-row menu is centred vertically, which replaces the padding-based topOffset.
		if (centerContent && visibleRows == 1) {
			topOffset = (height - headerHeight) / 2 - rowHeight / 2;
		}
	}

	/**
	 * Sizes each column to its widest text plus inset, shares out the leftover width, and stores
	 * prefix sums so that columnOffsets[c] is where column c starts and columnOffsets[c + 1] is
	 * where it ends.
	 */
	final void computeColumnOffsets() {
		if (columns <= 1) {
			return;
		}
		if (columnOffsets == null || columnOffsets.length != columns + 1) {
			columnOffsets = new int[columns + 1];
		}
		int[] maxWidths = new int[columns];
		for (int col = columns - 1; col >= 0; col--) {
			maxWidths[col] = 0;
		}
		for (int idx = itemTexts.length - 1; idx >= 0; idx--) {
			int column = idx % columns;
			int itemWidth = Display2.textWidth(itemTexts[idx]) + textInset;
			if (itemWidth > maxWidths[column]) {
				maxWidths[column] = itemWidth;
			}
		}
		int sum = 0;
		for (int col = 0; col < columns; col++) {
			sum += maxWidths[col];
		}
		int extra = 0;
		// With right texts, every column gets a share of the leftover, giving right-aligned text
		// room after the last column too; otherwise the last column gets none. Example: inner
		// width 110 and column widths 40 and 30 give extra 40, so the offsets become 0, 80, 110.
		int divisor = columns - 1;
		if (rightTexts != null) {
			divisor = columns;
		}
		// spread the remaining width over the gaps between columns
		extra = (width - paddingLeft - paddingRight - sum) / divisor;
		for (int i = 0; i < divisor; i++) {
			maxWidths[i] += extra;
		}
		for (int s = columns; s >= 1; s--) {
			columnOffsets[s] = 0;
			for (int col = 0; col < s; col++) {
				columnOffsets[s] += maxWidths[col];
			}
		}
		columnOffsets[0] = 0;
	}

	/**
	 * layout resets paddingLeft and topOffset, so centring applies to the layout computed before
	 * it. Horizontal centring only acts on single-column lists. Example: inner width 110 and
	 * widest text 60 plus an 18 inset give 16, which is added to paddingLeft and taken from
	 * columnWidth; centerOffset then keeps 8.
	 */
	final void centerContent(boolean vertical, boolean horizontal) {
		if (horizontal) {
			centerOffset = 0;
			if (columns == 1 && itemTexts != null) {
				int totalWidth = width - paddingLeft - paddingRight;
				int maxWidth = 0;
				for (int idx = 0; idx < itemTexts.length; idx++) {
					int w = Display2.textWidth(itemTexts[idx]);
					if (w > maxWidth) {
						maxWidth = w;
					}
				}
				if (hasIcons) {
					maxWidth = textInset + maxWidth;
				}
				centerOffset = (totalWidth - maxWidth) / 2;
				paddingLeft += centerOffset;
				columnWidth -= centerOffset;
				centerOffset /= 2;
			}
		}
		if (vertical) {
			int totalHeight = height - topOffset * 2 - headerHeight;
			int used = visibleRows * rowHeight;
			// Adds half of the unused height, so the visible rows sit in the middle of the space
			// below the header.
			topOffset += (totalHeight - used) / 2;
		}
	}

	/**
	 * Caps scrollRow at the start of the last page, then scrolls so the selected row is visible.
	 * Example: 2 columns, 3 visible rows, selected 9 (row 4), scrollRow 0: since 9 >= 6, scrollRow
	 * becomes 4 - 2 = 2, showing rows 2 to 4.
	 */
	final void clampScroll() {
		if (itemTexts != null) {
			if (scrollRow > itemTexts.length / columns - visibleRows) {
				scrollRow = itemTexts.length / columns - visibleRows;
			}
		} else {
			scrollRow = 0;
		}
		if (selected < scrollRow * columns) {
			scrollRow = selected / columns;
			if (scrollRow < 0) {
				scrollRow = 0;
			}
		}
		if (selected >= (scrollRow + visibleRows) * columns) {
			scrollRow = selected / columns - (visibleRows - 1);
			if (scrollRow < 0) {
				scrollRow = 0;
			}
		}
	}

	final void paint(Graphics graphics) {
		if (!visible) {
			return;
		}
		boolean drawCursor = false;
		if (cursor != -1) {
			// blink the cursor every two frames
			drawCursor = Display2.frameCount % 4 < 2;
		}
		// The text anchor sits mid-row, or a quarter down in doubled rows, where each item is also
		// pushed 14 lower.
		int offsetY = rowHeight / 2;
		if (doubled) {
			offsetY = rowHeight / 4;
		}
		if (bordered) {
			GameScreen.drawFramePanelColored(graphics, left, top, width, height, borderColor);
		}
		Display2.setTextColor(0);
		if (headerText != -1) {
			Display2.drawTextBox(graphics, headerText, left + 5, top + topOffset, width - 10, headerHeight, 0, 17);
		}
		if (leftTexts != null) {
			int x = left + leftTextX;
			int y = top + topOffset + headerHeight;
			for (int row = 0; row < visibleRows; row++) {
				// leftTexts is read by row, so it needs an entry for each row from scrollRow
				// through the last visible row.
				Display2.drawBytes(graphics, leftTexts[scrollRow + row], x, y + row * rowHeight + offsetY, 6);
			}
		}
		int textX = left + paddingLeft + textInset;
		if (itemTexts != null) {
			int upFrame = (compact ? 16 : 27);
			int downFrame = (compact ? 15 : 26);
			// Page arrows sit at nine tenths of the width, at the top and bottom edges; compact
			// menus use other sprite frames.
			if (hasPrevPage()) {
				GameScreen.arrowSprite.drawCellInternal(graphics, upFrame, left + 9 * width / 10, top, 0, false);
			}
			if (hasNextPage()) {
				GameScreen.arrowSprite.drawCellInternal(graphics, downFrame, left + 9 * width / 10, top + height - 6, 0, false);
			}
			// Items are laid out row by row, so the first visible item is the first one of row
			// scrollRow.
			int itemIndex = columns * scrollRow;
			for (int row = 0; row < visibleRows; row++) {
				int y = top + topOffset + headerHeight + row * rowHeight + (doubled ? 14 : 0);
				for (int column = 0; column < columns; column++) {
					int startX = column * columnWidth;
					int endX = (column + 1) * columnWidth;
					// Once computeColumnOffsets has run, its measured edges replace the uniform
					// column widths.
					if (columnOffsets != null) {
						startX = columnOffsets[column];
						endX = columnOffsets[column + 1];
					}
					if (itemColors != null) {
						// itemColors gives a text colour per item and is read by item index, so it
						// must be at least as long as the item list.
						Display2.setTextColor(itemColors[itemIndex]);
					}
					if (itemTexts[itemIndex] != null) {
						Display2.drawBytes(graphics, itemTexts[itemIndex], textX + startX, y + offsetY, 6);
					}
					if (rightTexts != null && rightTexts[itemIndex] != null) {
						int x = left + paddingLeft + endX;
						Display2.drawBytes(graphics, rightTexts[itemIndex], x - 0, y + offsetY, 10);
					}
					if (icons != null && icons[itemIndex] != -1) {
						// The icon is drawn one pixel left of the text start and centred on the
						// text line.
						iconSprite.drawCellInternal(graphics, icons[itemIndex], textX + startX - iconSprite.getFrameWidth(icons[itemIndex]) - 1, y + offsetY - iconSprite.getFrameHeight(icons[itemIndex]) / 2, 0, false);
					}
					itemIndex++;
				}
			}
			if (drawCursor) {
				// The cursor marker is drawn only while its row is scrolled into view, 2 pixels
				// right of and 2 pixels above where the compact selection marker would sit.
				int relativeRow = cursor / columns - scrollRow;
				int relativeColumn = cursor % columns;
				int startX = relativeColumn * columnWidth;
				if (columnOffsets != null) {
					startX = columnOffsets[relativeColumn];
				}
				if (relativeRow >= 0 && relativeRow < visibleRows) {
					int arrowX = left + paddingLeft + startX + 2;
					GameScreen.highlightSprite.drawCellInternal(graphics, 0, arrowX, top + topOffset + headerHeight + relativeRow * rowHeight + offsetY + (doubled ? 14 : 0) - 6 - 2, 0, false);
				}
			}
			if (compact) {
				int row = selected / columns - scrollRow;
				int column = selected % columns;
				if (row >= 0 && row < visibleRows) {
					int startX = column * columnWidth;
					if (columnOffsets != null) {
						startX = columnOffsets[column];
					}
					int arrowX = left + paddingLeft + startX;
					GameScreen.highlightSprite.drawCellInternal(graphics, 0, arrowX, top + topOffset + headerHeight + row * rowHeight + offsetY + (doubled ? 14 : 0) - 6, 0, false);
				}
			}
			Display2.setTextColor(0);
		}
	}

	/**
	 * Returns the selected index when the first press test passes, -2 when the second one does
	 * (which wins if both do), and -1 otherwise. Each held direction acts at most once per 300 ms.
	 */
	final int handleInput() {
		if (itemTexts == null) {
			return -1;
		}
		if (!Display2.isAnyKeyDown()) {
			lastKeyTime = 0L;
		}
		int previous = selected;
		atTop = false;
		atBottom = false;
		int totalItems = itemTexts.length;
		if (Display2.isHeld(131076L, 131136L) && System.currentTimeMillis() - lastKeyTime >= 300L) {
			lastKeyTime = System.currentTimeMillis();
			GameScreen.playSound(1, 0);
			// Wrapping goes through the whole list, e.g. 5 items in one column: selected 0 becomes
			// -1, then 4.
			if (wrapAround) {
				selected -= columns;
				if (selected < 0) {
					selected += totalItems;
				}
			} else if (selected >= columns) {
				selected -= columns;
			} else {
				// atTop and atBottom tell the caller that a move was blocked at the edge; they are
				// cleared at the start of each call.
				atTop = true;
			}
			saveSelection();
			clampScroll();
		}
		if (Display2.isHeld(262400L, 262160L) && System.currentTimeMillis() - lastKeyTime >= 300L) {
			lastKeyTime = System.currentTimeMillis();
			GameScreen.playSound(1, 0);
			if (wrapAround) {
				selected += columns;
				if (selected >= totalItems) {
					selected -= totalItems;
				}
			} else if (selected < getRowCount() * columns - columns) {
				// Down stays within the whole rows, the only ones that layout lets paint show.
				selected += columns;
			} else {
				atBottom = true;
			}
			saveSelection();
			clampScroll();
		}
		if (Display2.isHeld(32784L, 32772L) && columns > 1 && System.currentTimeMillis() - lastKeyTime >= 300L) {
			lastKeyTime = System.currentTimeMillis();
			GameScreen.playSound(1, 0);
			// Left and right wrap within the current row, e.g. 3 columns with selected 3: rowStart
			// is 3, selected drops to 2, which is below 3, so it becomes 5.
			int rowStart = selected / columns * columns;
			selected--;
			if (selected < rowStart) {
				selected += columns;
			}
			saveSelection();
		}
		if (Display2.isHeld(65600L, 65792L) && columns > 1 && System.currentTimeMillis() - lastKeyTime >= 300L) {
			lastKeyTime = System.currentTimeMillis();
			GameScreen.playSound(1, 0);
			int rowEnd = (selected / columns + 1) * columns - 1;
			selected++;
			if (selected > rowEnd) {
				selected -= columns;
			}
			saveSelection();
		}
		// Covers every move made during this call, whatever its direction.
		selectionChanged = selected != previous;
		int result = -1;
		if (Display2.isKeyPressed(20512L, 20512L)) {
			result = selected;
		}
		if (Display2.isKeyPressed(8192L, 8192L)) {
			result = -2;
		}
		return result;
	}

	/**
	 * output must hold at least two entries: the row, then the column.
	 */
	final void getPosition(int[] output) {
		output[0] = selected / columns;
		output[1] = selected % columns;
	}

	final int getRow() {
		return selected / columns;
	}

	final int getColumn() {
		return selected % columns;
	}

	final int getRowCount() {
		if (itemTexts == null) {
			return 0;
		}
		// A partly filled last row is not counted.
		return itemTexts.length / columns;
	}

	/**
	 * When the setting in menuChoices[2] is 1, the selection is restored from and saved to
	 * savedSelections[slot]; -1 means no slot.
	 */
	final void bindSelection(int slot) {
		selectionSlot = slot;
		if (GameScreen.menuChoices[2] == 1 && selectionSlot != -1) {
			setSelected(GameScreen.savedSelections[selectionSlot]);
		}
	}

	final void saveSelection() {
		if (GameScreen.menuChoices[2] == 1 && selectionSlot != -1) {
			GameScreen.savedSelections[selectionSlot] = selected;
		}
	}

	/**
	 * The arrows show when a wrapping list is longer than the view, when forced by the flags, or
	 * when rows lie above or below the view.
	 */
	private boolean hasPrevPage() {
		boolean hasPrev = wrapAround && visibleRows < getRowCount();
		return hasPrev || showUpArrow || scrollRow > 0;
	}

	private boolean hasNextPage() {
		boolean hasNext = wrapAround && visibleRows < getRowCount();
		return hasNext || showDownArrow || (scrollRow + visibleRows) * columns < itemTexts.length;
	}
}

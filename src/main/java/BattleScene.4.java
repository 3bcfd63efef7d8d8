import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameScreen implements Runnable {
	public static SpriteSheet2 attackerUnit;
	public static SpriteSheet2 defenderUnit;
	public static int cooldown;
	public static int[] actionResult = { 0, 0, 0 };
	private int[] slotCounts2 = new int[5];
	public static int effectFrame;
	public static int currentAction;
	public static int frameTick = 0;
	public static int level;
	public static SpriteSheet2 effectSprite;
	public static int battleStep;
	private static SpriteSheet2[] slotUnits = new SpriteSheet2[4];
	public static int[][] slotStates;
	private int[] orderBuffer;
	public static int columnIndex;
	public static int delayTicks;
	public static int action;
	public static int commandCursor;
	public static int[] unitValues;
	public static short[] x;
	public static byte[] offsetY;
	public static boolean[] unitFlags;
	public static int actionCounter = 0;
	public static int previousSlot = 0;
	public static int hitResult;
	public static int stepCounter = 0;
	private static int[][] hitHistory = new int[4][2];
	public static int[] turnOrder;
	public static int turnIndex;
	public static boolean autoBattle;
	public static boolean autoLose;
	public static Graphics canvasGraphics;
	public static int[][] enemyData;
	public static byte[][] frameImages;
	public static int animFrame2;
	public static int borderHeight;
	public boolean critical;
	static PagedMenu skillMenu;
	static PagedMenu itemMenu;
	static PagedMenu equipMenu;
	int focusIndex;
	public static int currentGroup;
	public static byte[][] groupMembers;
	public static byte[] visibleUnits;
	public static byte[][] eventBytes;
	public static int[] enemyIds;
	private boolean busy;
	public static int maxSlot;

	private void handleInput() {
		int result;
		switch (currentState) {
			case 0:
				return;
			case 1:
				commandCursor = getInput();
				if (commandCursor == -2) {
					cancelSelection();
				} else {
					handleMenuAction(commandCursor);
				}
				return;
			case 2:
				return;
			case 5:
				if (Display2.isKeyPressed(0x5020L, 0x5020L)) {
					GameScreen.handleKey(1, 1);
					if (action == 2) {
						slotStates[actionCounter][1] = groupMembers[currentGroup][columnIndex];
					} else if (action == 16) {
						slotStates[actionCounter][1] = columnIndex;
					} else if (action == 4) {
						slotStates[actionCounter][1] = actionCounter;
					}

					changeActor(true);
					nextState = 2;
					focusIndex = -1;
					return;
				} else if (Display2.isKeyPressed(8192, 8192)) {
					GameScreen.handleKey(1, 8);
					if (commandCursor == 1) {
						nextState = 3;
						return;
					} else {
						if (commandCursor == 2) {
							if (orderBuffer[actionCounter] != 0) {
								// Backing out of target selection returns the item reserved for
								// this actor and clears the reservation, so it is not refunded
								// twice.
								GameScreen.gameData.inventory[GameScreen.findItemSlot(orderBuffer[actionCounter])][1] += 1;
								orderBuffer[actionCounter] = 0;
							}
							nextState = 4;
						} else {
							nextState = 1;
						}
						return;
					}
				} else if (action == 2) {
					moveCursorVertical();
					return;
				} else if (action == 16) {
					moveCursorHorizontal();
					return;
				}
				break;
			case 4:
				result = getInput();
				if (result == -1) {
					// The help text id is 350 + 2 * item id, for example item 3 gives 356.
					// drawItemIcon uses 349 + 2 * id for the caption of the same item.
					focusIndex = activeMenu == itemMenu ? 350 + 2 * GameScreen.gameData.inventory[itemMenu.selectedIndex][0] : 350 + 2 * slotCounts2[equipMenu.selectedIndex];
				}
				if (activeMenu == equipMenu && equipMenu.passedBottom) {
					equipMenu.focused = false;
					focusMenu(itemMenu);
					// Moving down out of the equipment list lands on the first item.
					itemMenu.selectedIndex = 0;
					itemMenu.refresh();
					return;
				} else if (activeMenu == itemMenu && itemMenu.passedTop) {
					itemMenu.focused = false;
					focusMenu(equipMenu);
					// Moving up out of the item list lands on the last equipment slot.
					equipMenu.selectedIndex = slotCounts2.length - 1;
					equipMenu.refresh();
					return;
				}
				if (result == -2) {
					GameScreen.handleKey(1, 8);
					nextState = 1;
					focusIndex = -1;
					return;
				}
				if (result != -1) {
					if (activeMenu == itemMenu) {
						// Item ids 4, 5 and 6 and empty stacks cannot be used here; they get the
						// error sound and the menu stays open.
						if (GameScreen.gameData.inventory[result][0] == 4 || GameScreen.gameData.inventory[result][0] == 5 || GameScreen.gameData.inventory[result][0] == 6 || GameScreen.gameData.inventory[result][1] == 0) {
							GameScreen.handleKey(1, 2);
							return;
						}
					} else if (slotCounts2[equipMenu.selectedIndex] == 0) {
						GameScreen.handleKey(1, 2);
						return;
					}
					GameScreen.handleKey(1, 1);
					if (itemMenu.focused) {
						hitHistory[actionCounter][1] = result;
						int selectedSlot = GameScreen.gameData.inventory[result][0];
						// The item count drops as soon as the item is chosen. The reservation is
						// kept in orderBuffer so that cancelling the target (case 5) or stepping
						// back an actor (cancelSelection) can return the item.
						GameScreen.gameData.inventory[result][1] -= 1;
						orderBuffer[actionCounter] = selectedSlot;
						slotStates[actionCounter][0] = 2;
						slotStates[actionCounter][2] = selectedSlot;
						delayTicks = 1;
						nextState = 5;
						if (selectedSlot == 1) {
							action = GameScreen.textLines[91][1];
						} else if (selectedSlot == 2) {
							action = GameScreen.textLines[92][1];
						} else if (selectedSlot == 3) {
							action = GameScreen.textLines[93][1];
						} else {
							if (selectedSlot >= 7 && selectedSlot < 48) {
								action = GameScreen.textLines[GameScreen.modifierTable[selectedSlot - 7][5]][1];
								// A target mode of 0 means there is nothing to aim at. The choice
								// is committed at once and the next actor is taken instead of
								// entering target selection.
								if (GameScreen.modifierTable[selectedSlot - 7][5] == 0) {
									changeActor(true);
									nextState = 2;
								}
							} else if (selectedSlot >= 48) {
								action = GameScreen.textLines[GameScreen.statTable[selectedSlot - 48][3]][1];
								if (GameScreen.statTable[selectedSlot - 48][3] == 0) {
									changeActor(true);
									nextState = 2;
								}
							}
						}
						setTargetFromMode(action);
					} else {
						hitHistory[actionCounter][1] = result - 100;
						int selectedSlot = slotCounts2[result];
						orderBuffer[actionCounter] = 0;
						slotStates[actionCounter][0] = 2;
						slotStates[actionCounter][2] = selectedSlot;
						delayTicks = 1;
						nextState = 5;
						if (selectedSlot == 1) {
							action = GameScreen.textLines[91][1];
						} else if (selectedSlot == 2) {
							action = GameScreen.textLines[92][1];
						} else if (selectedSlot == 3) {
							action = GameScreen.textLines[93][1];
						} else {
							if (selectedSlot >= 7 && selectedSlot < 48) {
								action = GameScreen.textLines[GameScreen.modifierTable[selectedSlot - 7][5]][1];
								if (GameScreen.modifierTable[selectedSlot - 7][5] == 0) {
									changeActor(true);
									nextState = 2;
								}
							} else if (selectedSlot >= 48) {
								action = GameScreen.textLines[GameScreen.statTable[selectedSlot - 48][3]][1];
								if (GameScreen.statTable[selectedSlot - 48][3] == 0) {
									changeActor(true);
									nextState = 2;
								}
							}
						}
						setTargetFromMode(action);
					}
				}
				break;
			case 3:
				result = getInput();
				// The skill grid is three wide: index 7 is row 2, column 1. The help text id is
				// 579 + 2 * skill id.
				focusIndex = 579 + 2 * GameScreen.gameData.members[actionCounter].skills[skillMenu.selectedIndex / 3][skillMenu.selectedIndex % 3];
				if (result == -2) {
					GameScreen.handleKey(1, 8);
					nextState = 1;
					focusIndex = -1;
					break;
				}
				if (result != -1) {
					int rowIndex = result / 3;
					int colIndex = result % 3;
					// A skill is refused if its text entry flag is 1, its row is 0, status bit 64
					// is set, or the cell holds skill 0.
					if (GameScreen.textLines[GameScreen.gameData.members[actionCounter].skills[rowIndex][colIndex]][0] != 1 && GameScreen.gameData.members[actionCounter].skillRows[rowIndex] != 0
							&& (GameScreen.gameData.members[actionCounter].status & 64) == 0 && GameScreen.gameData.members[actionCounter].skills[rowIndex][colIndex] != 0) {
						GameScreen.handleKey(1, 1);
						hitHistory[actionCounter][1] = result;
						delayTicks = 1;
						nextState = 5;
						slotStates[actionCounter][2] = GameScreen.gameData.members[actionCounter].skills[rowIndex][colIndex];
						slotStates[actionCounter][0] = 1;
						action = GameScreen.textLines[slotStates[actionCounter][2]][1];
						setTargetFromMode(action);
					} else {
						GameScreen.handleKey(1, 2);
					}
				}
				break;
			case 26:
				if (Display2.isKeyPressed(0x5020L, 0x5020L)) {
					// Each press of the confirm keys shows the next page. After the last page the
					// state moves to 28 and the dialog closes.
					if (animFrame2 < frameImages.length - 1) {
						++animFrame2;
					} else {
						nextState = 28;
						dialogActive = false;
					}
				}
				break;
			case 7:
			case 8:
			case 23:
			default:
				return;
		}
	}

	private static void moveCursorHorizontal() {
		if (Display2.isKeyPressed(0x20004, 0x20040)) {
			// The column cycles through 0..3; moving left from 0 gives 3, and moving right from 3
			// gives 0.
			columnIndex = columnIndex > 0 ? columnIndex - 1 : 3;
			GameScreen.handleKey(1, 0);
		} else if (Display2.isKeyPressed(0x40100, 0x40010)) {
			columnIndex = columnIndex < 3 ? columnIndex + 1 : 0;
			GameScreen.handleKey(1, 0);
		}
	}


	/**
	 * Steps the target cursor to the neighbouring id that is present in enemyIds, skipping absent
	 * ids. Going down wraps to enemyIds[0] once groupMembers[currentGroup].length is reached.
	 * Going up wraps to the last enemyIds entry once below 0.
	 */
	private static void moveCursorVertical() {
		int newColumn = columnIndex;
		boolean cond = true;
		if (Display2.isKeyPressed(0x20004, 0x20040)) {
			--newColumn;
			while (cond) {
				for (int j = 0; j < enemyIds.length; ++j) {
					if (enemyIds[j] == newColumn) {
						cond = false;
						break;
					}
				}
				if (cond) {
					--newColumn;
				}
				if (newColumn < 0) {
					newColumn = enemyIds[enemyIds.length - 1];
					break;
				}
			}
		} else if (Display2.isKeyPressed(0x40100, 0x40010)) {
			++newColumn;
			while (cond) {
				for (int j = 0; j < enemyIds.length; ++j) {
					if (enemyIds[j] == newColumn) {
						cond = false;
						break;
					}
				}
				if (cond) {
					++newColumn;
				}
				if (newColumn >= groupMembers[currentGroup].length) {
					newColumn = enemyIds[0];
					break;
				}
			}
		} else if (Display2.isKeyPressed(0x10040, 0x10100)) {
			// The search just below assumes columnIndex occurs in eventBytes[currentGroup]. If it
			// does not, the index runs past the end of the array and throws.
			int i;
			// position of the current column in the group layout
			for (i = 0; eventBytes[currentGroup][i] != newColumn; ++i) {
			}
			// Start one entry past the current column. The loop wraps to 0 and stops at the first
			// layout entry that is also listed in enemyIds. If no layout entry appears in
			// enemyIds, the loop never ends.
			i += 1;
			do {
				if (cond) {
					if (i >= eventBytes[currentGroup].length) {
						i = 0;
					}
					for (int j = 0; j < enemyIds.length; ++j) {
						if (enemyIds[j] == eventBytes[currentGroup][i]) {
							newColumn = eventBytes[currentGroup][i];
							cond = false;
							break;
						}
					}
				} else {
					break;
				}
				i += 1;
			} while (true);
		} else if (Display2.isKeyPressed(0x8010, 0x8004)) {
			int i;
			// position of the current column in the group layout
			for (i = 0; eventBytes[currentGroup][i] != newColumn; ++i) {
			}
			// This mirrors the forward case: step back one entry, wrap to the last entry when
			// below 0, and stop at the first entry found in enemyIds.
			i -= 1;
			do {
				if (cond) {
					if (i < 0) {
						i = eventBytes[currentGroup].length - 1;
					}
					for (int j = 0; j < enemyIds.length; ++j) {
						if (enemyIds[j] == eventBytes[currentGroup][i]) {
							newColumn = eventBytes[currentGroup][i];
							cond = false;
							break;
						}
					}
				} else {
					break;
				}
				i -= 1;
			} while (true);
		}
		// The cursor sound plays only when the target actually moved.
		if (columnIndex != newColumn) {
			GameScreen.handleKey(1, 0);
		}
		columnIndex = newColumn;
	}

	private void handleMenuAction(int input) {
		if (input >= 0) {
			// Picking a different command forgets the remembered sub-menu position.
			if (hitHistory[actionCounter][0] != input) {
				hitHistory[actionCounter][1] = 0;
			}
			hitHistory[actionCounter][0] = input;
		}
		switch (input) {
			case 0:
				setTargetFromMode(2);
				slotStates[actionCounter][0] = 0;
				action = 2;
				delayTicks = 1;
				nextState = 5;
				break;
			case 1:
				delayTicks = 1;
				nextState = 3;
				fillLevelRows();
				break;
			case 2:
				// Equipment ids are shifted into the item id space: weapons by 7 and the other
				// slots by 48. This matches the modifierTable[id - 7] and statTable[id - 48]
				// lookups below. Example: weapon 3 becomes id 10, which reads modifierTable[3]. A
				// slot with nothing equipped stays 0 and is rejected at selection.
				slotCounts2[0] = GameScreen.gameData.members[actionCounter].weapon == 0 ? 0 : (7 + GameScreen.gameData.members[actionCounter].weapon);
				slotCounts2[1] = GameScreen.gameData.members[actionCounter].armor == 0 ? 0 : (48 + GameScreen.gameData.members[actionCounter].armor);
				slotCounts2[2] = GameScreen.gameData.members[actionCounter].helmet == 0 ? 0 : (48 + GameScreen.gameData.members[actionCounter].helmet);
				slotCounts2[3] = GameScreen.gameData.members[actionCounter].boots == 0 ? 0 : (48 + GameScreen.gameData.members[actionCounter].boots);
				slotCounts2[4] = GameScreen.gameData.members[actionCounter].accessory == 0 ? 0 : (48 + GameScreen.gameData.members[actionCounter].accessory);
				delayTicks = 1;
				nextState = 4;
				fillStatRows();
				break;
			case 3:
				changeActor(true);
				nextState = 2;
				slotStates[actionCounter][0] = 3;
				break;
		}
	}

	private void cancelSelection() {
		// Cancel does nothing while actionCounter is at or below maxSlot, so the selection never
		// steps back past that actor.
		if (actionCounter <= maxSlot) {
			return;
		}
		GameScreen.handleKey(1, 8);
		changeActor(false);
		nextState = 2;
		slotStates[actionCounter][0] = -1;
		if (previousSlot < 0) {
			return;
		}
		// The previous actor's choice is undone, so any item it reserved goes back to the
		// inventory.
		if (orderBuffer[previousSlot] != 0) {
			GameScreen.gameData.inventory[GameScreen.findItemSlot(orderBuffer[previousSlot])][1] += 1;
			orderBuffer[previousSlot] = 0;
		}
	}

	public final void paint(Graphics drawGraphics) {
		canvasGraphics = drawGraphics;

		boolean targetAll = false;
		boolean targetEnemies = false;

		switch (currentState) {
			case 28:
			case 38:
				drawScene(true, false);
				break;
			case 100:
			case 1000:
			case 1001:
				break;
			default:
				drawScene(true, true);
				break;
		}

		states:
		switch (currentState) {
			case 5:

				switch (action) {

					case 16:
						targetAll = false;
						targetEnemies = false;
						break;
					case 4:
						targetAll = false;
						targetEnemies = false;
						break;
					case 2:
						targetAll = false;
						targetEnemies = true;
						break;
					case 1:
						// Target-all modes draw their markers only on even frameTick values, so
						// they blink. On odd ticks the labeled break skips drawMarkers2
						// altogether.
						if (frameTick % 2 == 0) {
							targetAll = true;
							targetEnemies = true;
							break;
						}
						break states;
					case 8:
						if (frameTick % 2 == 0) {
							targetAll = true;
							targetEnemies = false;
							break;
						}
						break states;
					default:
						break states;
				}
				this.drawMarkers2(targetAll, targetEnemies);
				break;
			case 23:
				drawNumbers();
				break;
			case 26:
				if (level != 123) {
					GameScreen.drawTextBytes(canvasGraphics, 0, 0, Display2.screenWidth, -1, frameImages[animFrame2], -1);
				}
				break;
			case 27:
				GameScreen.drawText(canvasGraphics, 0, 0, Display2.screenWidth, -1, 16, -1);
				break;
			case 28:

				canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
				clearBorders();
				break;
			case 29:

				if (autoLose) {
					GameScreen.drawText(canvasGraphics, 0, 0, Display2.screenWidth, -1, 9, -1);
				} else if (autoBattle) {
					GameScreen.drawText(canvasGraphics, 0, 0, Display2.screenWidth, -1, 10, -1);
				}
				break;
			case 32:
				if (turnOrder[turnIndex] < 4) {
					if (x[turnOrder[turnIndex]] == 24) {
						switch (slotStates[turnOrder[turnIndex]][0]) {
							case 1:
								drawUnitPortrait(turnOrder[turnIndex]);
								break;
							case 2:
								drawItemIcon();
								break;
						}
					}
				} else {
					for (int i = 0; i < visibleUnits.length; ++i) {
						if (enemyData[visibleUnits[i]][26] != 0) {

							drawOverlay(visibleUnits[i]);
						}
					}
				}
				break;
			case 33:
				for (int i = 0; i < 4; ++i) {
					if (turnOrder[turnIndex] == i) {
						this.drawItemSlot(turnOrder[turnIndex], hitResult >= 2 ? 1 : hitResult > 0 ? 0 : -1);
					}

					this.drawBlinkingEntry(i);
				}
				this.drawMarkers(true, true);
				if (actionResult[2] != 0 && currentAction == 3) {
					canvasGraphics.setColor(0xffffff);
					canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
				}
				break;
			case 34:
				if ((enemyData[turnOrder[turnIndex] - 4][24] & ~0x7f) != 0) {
					int drawX = enemyData[enemyData[turnOrder[turnIndex] - 4][31]][1];
					int drawY = enemyData[enemyData[turnOrder[turnIndex] - 4][31]][2];
					int frame = 0;
					for (int i = 0; i < 4; ++i) {
						// saveBytes holds a 15-byte record per level, with slot i's id at offset 3
						// + 3 * i. Example: level 2, slot 1 reads byte 36.
						if (enemyData[enemyData[turnOrder[turnIndex] - 4][31]][0] == (GameScreen.saveBytes[level * 15 + (3 + 3 * i)] & 0xff)) {
							frame = currentFrame(slotUnits[i]);
							drawX += slotUnits[i].frameWidth(0) / 2;
							drawY += slotUnits[i].frameHeight(0) / 2;
							break;
						}
					}
					if (frame < 15) {
						drawY += 0;
					} else {
						// From frame 15 on, the effect sinks by 2 * (frame / 3) pixels; frame 18
						// adds 12.
						drawY += 2 * (frame / 3);
					}
					drawPair(enemyData[turnOrder[turnIndex] - 4][22], drawX, drawY, hitResult >= 2 ? 1 : 0);
				} else {
					int ally = enemyData[turnOrder[turnIndex] - 4][31];
					// The anchor moves 5 px right and 22 px down per ally and is shifted back by
					// that ally's x and offsetY.
					final int drawX = Display2.screenWidth - 50 + 12 + ally * 5 - this.x[ally];
					final int drawY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 8 + ally * 22 - this.offsetY[ally];
					if (enemyData[turnOrder[turnIndex] - 4][22] == 1 || enemyData[turnOrder[turnIndex] - 4][22] == 5 || enemyData[turnOrder[turnIndex] - 4][22] == 7) {
						// Effect types 1, 5 and 7 are mirrored around the ally's x position.
						this.attackerUnit.mirrorAxis = drawX;
					}
					if (hitResult >= 2) {
						this.drawPair(enemyData[turnOrder[turnIndex] - 4][22], drawX, drawY, 1);
					} else {
						if (critical) {
							this.attackerUnit.mirrorAxis = -1;
							this.drawPair(10, drawX, drawY, 0);
						} else {
							this.drawPair(enemyData[turnOrder[turnIndex] - 4][22], drawX, drawY, 0);
						}
					}
					// mirrorAxis is reset to -1 so that later draws of attackerUnit are not
					// mirrored.
					this.attackerUnit.mirrorAxis = -1;
				}
				for (int i = 0; i < visibleUnits.length; ++i) {
					if (enemyData[visibleUnits[i]][26] == 1) {
						drawOverlay(visibleUnits[i]);
					}
				}
				if (actionResult[2] != 0 && currentAction == 3) {
					canvasGraphics.setColor(16777215);
					canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
				}
				break;
			case 35:
				if (!busy && slotStates[turnOrder[turnIndex]][2] == 55) {
					this.drawBackground();
				} else {
					this.drawScene(cooldown <= 0, cooldown <= 0);
				}
				this.paintScene();

				break;
			case 36:
				if (!busy && enemyData[turnOrder[turnIndex] - 4][9] == 71) {
					this.drawBackground();
				} else {
					this.drawScene(false, true);
				}
				this.paintEnemyScene();
				break;
			case 38:
			case 39:
				if (turnOrder[turnIndex] >= 4) {
					for (int i = 0; i < visibleUnits.length; ++i) {
						if (enemyData[visibleUnits[i]][26] == 1) {
							if (enemyData[visibleUnits[i]][30] == 3) {
								drawEntrySprite(visibleUnits[i]);
							} else {
								drawEntry(visibleUnits[i]);
							}
						}
					}
					for (int i = 0; i < visibleUnits.length; ++i) {
						if (enemyData[visibleUnits[i]][26] == 1 && enemyData[visibleUnits[i]][30] != 3) {
							drawOverlay(visibleUnits[i]);
						}
					}
					break;
				}
				for (int i = 0; i < visibleUnits.length; ++i) {
					if (enemyData[visibleUnits[i]][26] == 1) {
						drawEntry(visibleUnits[i]);
					}
				}
				for (int i = 0; i < visibleUnits.length; ++i) {
					if (enemyData[visibleUnits[i]][26] == 1) {
						drawOverlay(visibleUnits[i]);
					}
				}
				break;
			case 40:
				for (int i = 0; i < visibleUnits.length; ++i) {
					if (enemyData[visibleUnits[i]][26] == 1 && ((enemyData[visibleUnits[i]][24] & 0x3) == 0 || (GameScreen.saveBytes[level * 15 + 0] & 0xff) != 3)) {
						drawOverlay(visibleUnits[i]);
					}
				}
				// Numbers and the label are drawn only once no state change is pending.
				if (currentState == nextState) {
					drawNumbers();
					if (hitResult != 0) {
						drawLabel(turnOrder[turnIndex]);
					}
				}
				break;
			default:
				break;
		}
		canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
		this.drawInterface(canvasGraphics);
		// The help text is not drawn during target selection.
		if (currentState != 5 && this.focusIndex != -1) {
			GameScreen.drawText(canvasGraphics, 0, 0, Display2.screenWidth, -1, this.focusIndex, 658100);
		}
	}

	/**
	 * Paints black bars of borderHeight pixels at the top and bottom of the screen.
	 */
	private static void clearBorders() {
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, Display2.screenWidth, borderHeight);
		canvasGraphics.fillRect(0, Display2.screenHeight - borderHeight, Display2.screenWidth, borderHeight);
	}

	private static void drawUnitPortrait(int unit) {
		// Skill ids above 32 use colour 14 and cycle 8 frames of row 0. Lower ids use colour 13
		// and cycle 9 frames of row 1. The caption id is 578 + 2 * skill id.
		int colorIndex = slotStates[turnOrder[turnIndex]][2] > 32 ? 14 : 13;
		GameScreen.drawCaption(canvasGraphics, 0, 0, Display2.screenWidth, -1, 578 + 2 * slotStates[turnOrder[turnIndex]][2], colorIndex);

		int drawX = Display2.screenWidth - 50 + 12 + unit * 5 - x[unit];
		int drawY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 24 + 3 + unit * 22 - offsetY[unit];
		SpriteSheet2 target;
		Graphics canvas;
		int flag;
		int counter;
		int mod;
		if (slotStates[turnOrder[turnIndex]][2] > 32) {
			target = defenderUnit;
			canvas = canvasGraphics;
			flag = 0;
			counter = effectFrame;
			mod = 8;
		} else {
			target = defenderUnit;
			canvas = canvasGraphics;
			flag = 1;
			counter = effectFrame;
			mod = 9;
		}
		target.drawTextCell(canvas, flag, counter % mod, drawX, drawY);
	}

	private static void drawItemIcon() {

		GameScreen.drawCaption(canvasGraphics, 0, 0, Display2.screenWidth, -1, 349 + 2 * slotStates[turnOrder[turnIndex]][2],
				(byte) GameScreen.itemTable[slotStates[turnOrder[turnIndex]][2]][2]);
	}
}

/*
 * Runs the title and front-end flow as a state machine: each tick getScreenId acts on currentValue
 * and sets targetValue for the next state, and paint draws whatever currentValue shows. Loading
 * steps through initStep, then the title banner fades in and the main menu is built in state 24
 * and driven in state 25. From the menu the flow branches into new-party setup (5, 6, 11, 12), the
 * opening text (7, 9, 10), loading a slot (13 to 17), help (26 to 28), options (29), exit
 * confirmation (30) and the special save list (31). All of these converge on state 18, which loads
 * the party sprites and returns 2. Calls share static fields such as gameState, activeIndex, the
 * layout tables that startFade computes and partyNames.
 */
import javax.microedition.lcdui.Graphics;

public final class MainScreen extends GameScreen {
	/**
	 * Loaded into sprite slot 71 by initStep step 6 and set to null in state 18; cell 0 is drawn
	 * centred at the top and cell 1 at the bottom-left of the menu screens.
	 */
	public static SpriteSheet2 titleBanner;

	/**
	 * In states 2 and 23 this is the alpha of the white veil over the banner, starting at 254 and
	 * dropping by 5 each tick; in state 10 it scales the blue fill, starting at 255 and dropping
	 * by 6 each tick.
	 */
	public static int fadeAlpha;

	/**
	 * Built once, on the first entry to state 24, and kept after that; only itemColors 0 and 1,
	 * the bounds and the selection are refreshed on later entries.
	 */
	public static PagedMenu mainMenu;

	/**
	 * menuItemCount starts at 8 and loses one when there is no extra entry and one when special
	 * saves are off. For example, with no extra entry and special saves on, the count is 7,
	 * exitIndex is 5 and specialSavesIndex is 6.
	 */
	public static int menuItemCount;
	public static int exitIndex;
	/**
	 * -1 when Display2.hasExtraEntry() is false; no selection of 0 or more can match it then.
	 */
	public static int specialIndex;
	public static int specialSavesIndex;
	/**
	 * Two entries per party member: an even index holds the icon position and the next odd index
	 * holds the name position. computeLayout fills it.
	 */
	public static short[][] gridPositions = new short[8][2];
	/**
	 * One row position per class, in class-id order, filled by computeLayout.
	 */
	public static short[][] classPositions = new short[6][2];
	/**
	 * The class id of each of the four members; state 18 restores these defaults once a game
	 * starts.
	 */
	public static short[] partyClassIds = new short[] { 0, 1, 4, 5 };
	/**
	 * Stays null until state 6 or 11 fills it with one random name per member; state 18 clears it
	 * so the next new game picks fresh names.
	 */
	public static byte[][] partyNames = null;
	/**
	 * Resource chunk indices, read in this order into shopStock[0] to shopStock[5] by loadTables.
	 */
	public static final int[] shopStockChunks = new int[] { 7, 8, 6, 10, 9, 11 };
	/**
	 * True when any of slots 0 to 2 holds a save whose first member has a nonzero maxHp; state 24
	 * recomputes it.
	 */
	public static boolean hasActiveParty;
	/**
	 * The same test as hasActiveParty, but applied to slot 3, which is the slot menu item 0 loads.
	 */
	public static boolean hasContinueSave;
	/**
	 * computeLayout sets this to 4 and scrollOffset to 0, so paint's (scrollOffset + slot) % 4
	 * maps each grid row straight to its member.
	 */
	public static int visibleSlots;
	public static int scrollOffset;
	/**
	 * 6 when every class row fits; fewer when rows would be under 32 px, which turns on class-list
	 * scrolling and the arrows.
	 */
	public static int visibleRowCount;
	/**
	 * Index of the first class row shown; clampScroll keeps activeIndex within the window that
	 * starts here.
	 */
	public static int scrollIndex;
	public static int rowHeight;
	public static int topOffset;
	/**
	 * nameChars holds six characters and nameCursor indexes the last one in use; nameBytes and
	 * nameWidth are the encoded prefix up to and including the cursor, and its pixel width.
	 */
	public static byte[] nameBytes;
	public static char[] nameChars;
	public static int nameWidth;
	public static int nameCursor;
	/**
	 * The party member whose name is being entered; it indexes partyNames.
	 */
	public static int selectedSlot;
	/**
	 * The range the character at the cursor cycles through: A to Z at position 0 and a to z after
	 * it.
	 */
	public static char minChar;
	public static char maxChar;
	/**
	 * Built fresh each time special saves is chosen from the main menu.
	 */
	public static PagedMenu listMenu;
	/**
	 * Labels for the state 31 list; the chosen index is stored in pendingResource before
	 * loadGameState(0), so the order of entries is significant.
	 */
	public static String[] savePointLabels = new String[] {
		"CORNELIA V1", "BEFORE GARLAND", "BEFORE BRIDGE",
		"PRAVOKA V1", "ELFHEIM V1", "WESTERN KEEP V1", "MARSH CAVE V1",
		"WESTERN KEEP V2", "BEFORE JOLT TONIC", "BEFORE MYSTIC KEY",
		"BEFORE NITRO POWDER", "MOUNT DUERGAR V1", "MELMOND V1",
		"EARTH CAVE V1", "GIANTS CAVE V1", "BEFORE EARTH ROD", "EARTH CAVE V2",
		"BEFORE LICH NORM MODE CONTINUE", "MELMOND V2", "CRESCENT LAKE V1",
		"CITADEL OF TRIALS V1", "MOUNT GULG V1",
		"BEFORE MARILITH NORM MODE CONTINUE", "CAVERN OF ICE V1",
		"BEFORE LEVISTONE", "DRAGON CAVES V1", "GAIA V1", "CARAVAN",
		"ONRAC V1", "SUNKEN SHRINE V1 CONTINUE", "WATERFALL", "ONRAC V2",
		"SUNKEN SHRINE V2 CONTINUE", "BEFORE KRAKEN NORM MODE CONTINUE",
		"MELMOND V3", "LUFENIA V1", "MOUNT DUERGAR V2", "MIRAGE TOWER V1",
		"BEFORE TIAMAT NORM MODE CONTINUE", "CRESCENT LAKE V2",
		"CHAOS SHRINE PRESENT TRANSFORMATION", "BEFORE USING LUTE CONTINUE",
		"CHAOS SHRINE PAST2000", "BEFORE DEATH EYE CONTINUE",
		"BEFORE LICH HARD MODE CONTINUE",
		"BEFORE MARILITH HARD MODE CONTINUE",
		"BEFORE KRAKEN HARD MODE CONTINUE",
		"BEFORE TIAMAT HARD MODE CONTINUE", "BEFORE CHAOS CONTINUE"
	};
	/**
	 * Set by paint the first time the blinking prompt is drawn in state 23; only after that can
	 * the key press move on to state 24.
	 */
	public static boolean introShown;

	public final void onEnter() {
		// Releases slot 71, the same slot initStep loads titleBanner into.
		Display2.setMode(4);
		releaseSprite(71);
	}

	/**
	 * Returns -1 to stay on this screen; the only other result is 2, returned once state 18 has
	 * loaded the party. While localeReloadTimer is positive, the tick only counts it down and
	 * calls releaseState when it reaches 1.
	 */
	public final int getScreenId() {
		if (localeReloadTimer > 0) {
			if (localeReloadTimer == 1) {
				releaseState();
			}
			--localeReloadTimer;
			return -1;
		} else {
			int state = -1;
			int selection;
			// Plays music 20 every 10 frames outside the loading states (0, 1, 10, 18) when musicOn
			// is set, unless it is already playing.
			if (currentValue >= 2 && currentValue != 10 && currentValue != 18 && musicOn && Display2.frameCount % 10 == 0 && !isSoundPlaying(0, 20)) {
				playSound(0, 20);
			}

			switch (currentValue) {
			case 0:
				// State 0 resets input and the load counter, so state 1 starts initStep from step
				// 0.
				targetValue = 1;
				Display2.resetInput(true);
				loadStep = 0;
				return state;
			case 1:
				// initStep does one step per tick; when it reports done, startFade lays out the
				// tables and sets the banner veil before state 2.
				if (initStep()) {
					startFade();
					targetValue = 2;
				}

				return state;
			case 2:
			case 23:
				// A key press in state 23 skips to the menu only after the fade is over and paint
				// has shown the prompt at least once.
				if (currentValue == 23 && fadeAlpha <= 0 && Display2.isKeyPressed(32L, 32L)) {
					if (introShown) {
						fadeAlpha = 0;
						targetValue = 24;
						return state;
					}
				}

				if (fadeAlpha > 0) {
					// Starting from 254, it takes 51 ticks to reach 0 (after 50 ticks the value is
					// 4, and the next tick clamps -1 to 0). State 2 then goes straight to 24,
					// while state 23 waits for the key.
					fadeAlpha -= 5;
					if (fadeAlpha < 0) {
						fadeAlpha = 0;
					}

					return state;
				} else {
					if (currentValue == 2) {
						targetValue = 24;
					}

					return state;
				}
			case 5:
				// Starts a new game: a blank SaveData, with the grid as the active layout table.
				setHints(149, 150);
				gameState = new SaveData();
				layoutTable = gridPositions;
				targetValue = 6;
				return state;
			case 6:
			case 11:
				// Names are loaded lazily on the first tick of state 6, one random name for each
				// default class.
				if (partyNames == null) {
					partyNames = new byte[4][];

					for (int i = 0; i < 4; ++i) {
						partyNames[i] = loadPartyName(partyClassIds[i]);
					}
				}

				// Cancel leaves the grid for the main menu in state 6, but only closes the class
				// list in state 11.
				if (Display2.isKeyPressed(8192L, 8192L)) {
					playSound(1, 8);
					if (currentValue == 6) {
						targetValue = 24;
						return state;
					}

					// Backing out of the class list restores the grid table and cursor saved on
					// entry and clears savedLayoutTable, since paint draws a second highlight whenever
					// savedLayoutTable is non-null.
					layoutTable = savedLayoutTable;
					activeIndex = savedActiveIndex;
					savedLayoutTable = null;
					targetValue = 6;
					return state;
				} else {
					if (Display2.isKeyPressed(1L, 1L)) {
						// initParty builds the members from the current choices and moves to state
						// 7.
						initParty();
						return state;
					}

					// The first two key tests move the cursor back and the next two move it
					// forward, wrapping at the ends of layoutTable; in state 11, clampScroll then
					// keeps the selected class row visible.
					if (!Display2.isKeyPressed(131076L, 131136L) && !Display2.isKeyPressed(32784L, 32772L)) {
						if (!Display2.isKeyPressed(262400L, 262160L) && !Display2.isKeyPressed(65600L, 65792L)) {
							if (Display2.isKeyPressed(20512L, 20512L)) {
								playSound(1, 1);
								if (currentValue == 6) {
									// Even grid entries are member icons and open the class list;
									// odd entries are names and open name entry for member
									// activeIndex / 2.
									if (activeIndex % 2 == 0) {
										// savedLayoutTable keeps the grid and savedActiveIndex the grid cursor so
										// backing out or confirming in state 11 can restore both.
										savedLayoutTable = layoutTable;
										savedActiveIndex = activeIndex;
										activeIndex = 0;
										scrollIndex = 0;
										clampScroll();
										layoutTable = classPositions;
										targetValue = 11;
										return state;
									} else {
										startNameEntry(activeIndex / 2);
										return state;
									}
								} else {
									// savedActiveIndex is the grid index saved on entering the class
									// list; dividing by 2 gives the party member, because each
									// member takes two grid entries (icon and name).
									if (partyClassIds[savedActiveIndex / 2] != (short) activeIndex) {
										// A new random name is loaded only when the class actually
										// changes, so a typed name survives confirming the same
										// class again.
										partyClassIds[savedActiveIndex / 2] = (short) activeIndex;
										partyNames[savedActiveIndex / 2] = loadPartyName(partyClassIds[savedActiveIndex / 2]);
									}

									layoutTable = savedLayoutTable;
									activeIndex = savedActiveIndex;
									savedLayoutTable = null;
									targetValue = 6;
									return state;
								}
							} else {
								return state;
							}
						} else {
							playSound(1, 0);
							++activeIndex;
							// Example: the grid has 8 entries, so stepping forward from 7 wraps to
							// 0; the class list wraps from 5 to 0.
							if (layoutTable.length <= activeIndex) {
								activeIndex = 0;
							}

							if (currentValue == 11) {
								clampScroll();
							}

							return state;
						}
					} else {
						playSound(1, 0);
						--activeIndex;
						if (activeIndex < 0) {
							activeIndex = layoutTable.length - 1;
						}

						if (currentValue == 11) {
							clampScroll();
						}

						return state;
					}
				}
			case 7:
				setHints(153, 152);
				// State 10 fades from full blue to black once the text is done.
				fadeAlpha = 255;
				// The text bank is open only for this one read.
				Display2.openTextBank(2);
				scrollText = Display2.getText(346);
				Display2.closeTextBank(2);
				startOpeningText();
				targetValue = 9;
				needRepaint = true;
				return state;
			case 9:
				// Confirm finishes the text or shows the next page; cancel skips the rest only
				// while the right hint is still 152; with no key, the text keeps scrolling.
				if (Display2.isKeyPressed(20512L, 20512L)) {
					if (isTextFinished()) {
						targetValue = 10;
					} else {
						advancePage();
					}
				} else if (rightHintId == 152 && Display2.isKeyPressed(8192L, 8192L)) {
					targetValue = 10;
				} else {
					advanceTextScroll();
				}

				// Once the text is finished the right hint is dropped, and that also disables the
				// cancel branch above.
				if (rightHintId == 152 && isTextFinished()) {
					setHints(153, -1);
					needRepaint = true;
				}

				return state;
			case 10:
				// From 255 this takes 43 ticks (after 42 ticks the value is 3, and the next tick
				// clamps -3 to 0). It then frees fadeBuffer, stops music channel 0 and enters
				// state 18 with the new party in gameState.
				fadeAlpha -= 6;
				if (fadeAlpha <= 0) {
					fadeAlpha = 0;
					fadeBuffer = null;
					stopSounds(0);
					setHints(-1, -1);
					resetTextScroll();
					targetValue = 18;
				}

				return state;
			case 12:
				handleNameInput();
				return state;
			case 13:
				// subState holds the slot to preselect, either the longest-played one or the one
				// just backed out of; slots 0 to 2 are queued with status ids 1 to 3.
				activeIndex = subState;
				initBottomMenu();
				inTopPanel = false;
				bannerVisible = false;

				for (int i = 0; i < 3; ++i) {
					queueState(savedGames[i], i + 1, i != 0);
				}

				setBanner(Display2.getText(308));
				queueMessage(Display2.getText(144), false);
				layoutBottomPanel();
				setBottomSelection(activeIndex);
				setHints(149, 150);
				targetValue = 14;
				return state;
			case 14:
				// -2 means cancel and -1 means the cursor moved; any other result confirms.
				// Confirming a slot whose first member has a maxHp of 0 only plays sound (1, 8)
				// and stays.
				selection = getBottomMenuId();
				switch (selection) {
				case -2:
					playSound(1, 8);
					targetValue = 24;
					break;
				case -1:
					activeIndex = getBottomSelection();
					break;
				default:
					if (savedGames[activeIndex].members[0].maxHp != 0) {
						playSound(1, 1);
						subState = activeIndex;
						// gameState is the same object as savedGames[subState], so resetting mapId
						// also changes the stored slot.
						gameState = savedGames[subState];
						gameState.mapId = 0;
						targetValue = 16;
					} else {
						playSound(1, 8);
					}
				}

				return state;
			case 15:
			case 16:
				setHints(149, 150);
				initBottomMenu();
				inTopPanel = true;
				// State 15 is the continue path from menu item 0 (slot 3) and has no status id;
				// state 16 shows slot subState with the same 1-based id as state 13.
				int statusId = currentValue == 16 ? subState + 1 : -1;
				queueState(gameState, statusId, false);
				if (currentValue == 15) {
					bannerVisible = true;
					setBanner(Display2.getText(147));
					// backState holds the state to go back to: 25 for the main menu, 13 for the
					// party slot list.
					backState = 25;
				} else {
					bannerVisible = false;
					setBanner(Display2.getText(308));
					queueMessage(Display2.getText(307), false);
					backState = 13;
				}

				layoutBottomPanel();
				setBottomSelection(0);
				// The yes/no menu defaults to its second item, and activeIndex mirrors the
				// selection for painting.
				yesNoMenu.selected = 1;
				activeIndex = 1;
				targetValue = 17;
				return state;
			case 17:
				// -2, or picking any item other than 0, returns to backState; item 0 records
				// subState as currentSaveSlot and goes to state 18.
				switch (yesNoMenu.handleInput()) {
				case -2:
					playSound(1, 8);
					targetValue = backState;
					break;
				case -1:
					if (yesNoMenu.selectionChanged) {
						activeIndex = yesNoMenu.selected;
					}

					return state;
				default:
					activeIndex = yesNoMenu.selected;
					if (activeIndex == 0) {
						currentSaveSlot = subState;
						playSound(1, 1);
						setHints(-1, -1);
						targetValue = 18;
					} else {
						playSound(1, 8);
						targetValue = backState;
					}
				}

				return state;
			case 18:
				// Stops both sound channels, drops the title sprite and then loads the party
				// sprites from the "ch" pack, which stays open for the whole member loop.
				stopSounds(0);
				stopSounds(1);
				Display2.resetInput(true);
				titleBanner = null;
				saveGameState(null, 3);
				ResourceReader.open("ch", 48, chPackOffsets);
				BitmapHeader[] members = gameState.members;

				for (int i = 0; i < members.length; ++i) {
					System.gc();
					short jobId = members[i].jobId;
					// Sprite slots 0..3 hold the first image per member and 4..7 the second;
					// jobId holds the class id, and each class owns four consecutive resource
					// indices.
					members[i].spriteIndex = 0 + i;
					members[i].fieldSpriteIndex = 4 + i;
					// Example: member 2 with jobId 4 loads slot 2 from resources 16 and 17, and
					// slot 6 from resources 18 and 19.
					loadSprite(members[i].spriteIndex, 0 + jobId * 4, 1 + jobId * 4);
					loadSprite(members[i].fieldSpriteIndex, 2 + jobId * 4, 3 + jobId * 4);
				}

				ResourceReader.close();

				// Zeroes the third coordinate of the party position and of the previous position,
				// plus that of the ship when vehicle is 2 or the airship when vehicle is 3.
				gameState.position[2] = 0;
				gameState.previousPosition[2] = 0;
				if (gameState.vehicle == 2) {
					gameState.shipPosition[2] = 0;
				} else if (gameState.vehicle == 3) {
					gameState.airshipPosition[2] = 0;
				}

				// Resets party-creation state so the next new game starts from the default classes
				// and fresh names; both state values go back to 0 before returning 2.
				partyNames = null;
				partyClassIds[0] = 0;
				partyClassIds[1] = 1;
				partyClassIds[2] = 4;
				partyClassIds[3] = 5;
				targetValue = 0;
				currentValue = 0;
				return 2;
			case 24:
				setHints(149, -1);
				loadingSprite = null;
				hasActiveParty = false;

				// The loop stops at the first populated slot, so hasActiveParty ends true if any
				// of slots 0 to 2 qualifies.
				for (int i = 0; i < 3; ++i) {
					hasActiveParty = savedGames[i] != null && savedGames[i].members[0].maxHp != 0;
					if (hasActiveParty) {
						break;
					}
				}

				hasContinueSave = false;
				hasContinueSave = savedGames[3] != null && savedGames[3].members[0].maxHp != 0;
				if (mainMenu == null) {
					exitIndex = 6;
					specialSavesIndex = 7;
					specialIndex = -1;
					menuItemCount = 8;
					if (Display2.hasExtraEntry()) {
						specialIndex = 5;
					} else {
						--menuItemCount;
						exitIndex = 5;
						specialSavesIndex = 6;
					}

					if (!Display2.specialSavesEnabled) {
						--menuItemCount;
					}

					byte[][] labels;
					(labels = new byte[menuItemCount][])[3] = Display2.getText(275);
					labels[4] = Display2.getText(276);
					labels[0] = Display2.getText(147);
					labels[1] = Display2.getText(146);
					labels[2] = Display2.getText(145);
					if (Display2.specialSavesEnabled) {
						labels[specialSavesIndex] = Display2.encodeText("SPECIAL SAVES");
					}

					if (specialIndex != -1) {
						labels[specialIndex] = Display2.getText(278);
					}

					labels[exitIndex] = Display2.getText(279);
					mainMenu = new PagedMenu();
					mainMenu.setContent(0, 0, 0, 0, true, labels, null);
					mainMenu.compact = true;
					// Eight colour codes cover the largest possible item count.
					mainMenu.itemColors = new int[8];
				}

				int[] codes;
				(codes = mainMenu.itemColors)[0] = hasContinueSave ? 0 : 1;
				codes[1] = hasActiveParty ? 0 : 1;
				mainMenu.visibleRows = 0;
				// The menu is two-thirds of the screen width, centred, and starts at y 115. For
				// example, a screen 240 wide and 320 high gives x 40, width 160 and height 167.
				mainMenu.setBounds((Display2.screenWidth - Display2.screenWidth * 2 / 3) / 2, 115, Display2.screenWidth * 2 / 3, Display2.screenHeight - 21 - 115 - 15 - 2);
				mainMenu.rowHeight = 0;
				mainMenu.relayout();
				mainMenu.centerContent(true, true);
				// These two checks run in order so the default moves past both unavailable items:
				// with no saves at all, a selection of 0 becomes 1 and then 2.
				if (mainMenu.selected == 0 && !hasContinueSave) {
					++mainMenu.selected;
				}

				if (mainMenu.selected == 1 && !hasActiveParty) {
					++mainMenu.selected;
				}

				mainMenu.clampScroll();
				targetValue = 25;
				return state;
			case 25:
				// Picking an unavailable item 0 or 1 plays sound (1, 2) instead of (1, 1), and the
				// switch below then returns without changing state.
				if ((selection = mainMenu.handleInput()) >= 0) {
					int soundSet = 1;
					int soundIndex = 1;
					if (selection == 0 && !hasContinueSave || selection == 1 && !hasActiveParty) {
						soundSet = 1;
						soundIndex = 2;
					}

					playSound(soundSet, soundIndex);
					// The movable entries are tested before the fixed switch because their indices
					// depend on the device options.
					if (selection == specialIndex) {
						Display2.openExtraEntry();
						return state;
					}

					if (selection == exitIndex) {
						// Exit confirmation reuses yesNoMenu with header text 306, defaults to the
						// second item and is handled in state 30.
						clearMenus();
						yesNoMenu.headerText = 306;
						yesNoMenu.selected = 1;
						yesNoMenu.visibleRows = 2;
						yesNoMenu.columns = 1;
						yesNoMenu.setBoundsWithLayout((Display2.screenWidth - Display2.screenWidth * 2 / 3) / 2, 115, Display2.screenWidth * 2 / 3, Display2.screenHeight - 21 - 115 - 15 - 2);
						yesNoMenu.centerContent(true, true);
						targetValue = 30;
						return state;
					}

					if (selection == specialSavesIndex) {
						listMenu = new PagedMenu();
						// The list spans the full width, with the same top and height as the main
						// menu.
						listMenu.setBounds(0, 115, Display2.screenWidth, Display2.screenHeight - 21 - 115 - 15 - 2);
						String[] texts;
						int length = (texts = savePointLabels).length;
						listMenu.itemTexts = new byte[length][];

						for (int i = 0; i < length; ++i) {
							listMenu.itemTexts[i] = Display2.encodeText(texts[i]);
						}

						listMenu.relayout();
						listMenu.centerContent(true, true);
						listMenu.visible = true;
						listMenu.compact = true;
						listMenu.bordered = true;
						listMenu.cursor = -1;
						targetValue = 31;
						return state;
					}

					switch (selection) {
					case 0:
						if (!hasContinueSave) {
							return state;
						}

						gameState = savedGames[3];
						targetValue = 15;
						break;
					case 1:
						if (!hasActiveParty) {
							return state;
						}

						// Preselects the populated slot with the most play time for state 13.
						subState = findLongestPlayedSlot();
						targetValue = 13;
						break;
					case 2:
						targetValue = 5;
						break;
					case 3:
						// Options: the cursor and paging are reset before state 29 hands input to
						// handleMenuInput.
						setHints(-1, 150);
						targetValue = 29;
						cursorIndex = 0;
						resetPaging();
						break;
					case 4:
						targetValue = 26;
					}
				}

				return state;
			case 26:
				setHints(149, 150);
				// The help menu is built once and reset to its first topic on each entry; control
				// falls through, so the same tick also reads input.
				if (helpMenu == null) {
					initHelp();
				}

				helpMenu.selected = 0;
				layoutHelp();
				targetValue = 27;
				// falls through
			case 27:
				if ((selection = helpMenu.handleInput()) >= 0) {
					playSound(1, 1);
					setHelpTopic(selection);
					targetValue = 28;
					setHints(-1, 150);
				} else if (selection == -2) {
					playSound(1, 8);
					targetValue = 24;
				}

				return state;
			case 28:
				// Cancel returns to the topic list. The first key pair, held or pressed, scrolls
				// the page up by scrollStep while its bottom still extends past screenHeight - 83;
				// the second pair scrolls it back while helpScroll is below 0.
				if (Display2.isKeyPressed(8192L, 8192L)) {
					playSound(1, 8);
					layoutHelp();
					targetValue = 27;
					setHints(149, 150);
					return state;
				} else {
					if (Display2.isHeld(262400L, 262160L) || Display2.isKeyPressed(262400L, 262160L)) {
						if (helpScroll + helpHeight > Display2.screenHeight - 21 - 24 - 19 - 19) {
							playSound(1, 0);
							helpScroll -= Display2.scrollStep;
							return state;
						}
					} else {
						if (!Display2.isHeld(131076L, 131136L) && !Display2.isKeyPressed(131076L, 131136L)) {
							return state;
						}

						if (helpScroll < 0) {
							playSound(1, 0);
							helpScroll += Display2.scrollStep;
							return state;
						}
					}

					return state;
				}
			case 29:
				// Leaving options saves them and goes back to the main menu.
				if (Display2.isKeyPressed(8192L, 8192L)) {
					stopSounds(1);
					playSound(1, 8);
					saveOptions();
					targetValue = 24;
				} else {
					handleMenuInput();
				}

				return state;
			case 30:
				// Item 0 asks the platform to exit; any other item returns to the menu.
				if ((selection = yesNoMenu.handleInput()) >= 0) {
					playSound(1, 1);
					if (selection == 0) {
						Display2.requestExit(5);
						return state;
					}

					targetValue = 24;
				}

				return state;
			case 31:
				// -2 goes back to the menu; a chosen index becomes pendingResource, and
				// loadGameState(0) then supplies the game that state 18 starts.
				if ((selection = listMenu.handleInput()) == -2) {
					targetValue = 25;
				} else if (selection != -1) {
					pendingResource = selection;
					gameState = loadGameState(0);
					targetValue = 18;
				}

				return state;
			default:
				return state;
			}
		}
	}

	/**
	 * Returns the populated slot with the highest play time; ties go to the later slot because
	 * of <=, and slot 0 is the default.
	 */
	private static int findLongestPlayedSlot() {
		int index = 0;
		// Because highest starts at 0 and the test uses <=, a populated slot with a playTime of 0
		// still wins. For example, play times 50, empty, 50 give slot 2; with no populated slot
		// the result stays 0.
		int highest = 0;

		for (int i = 0; i < 3; ++i) {
			if (savedGames[i] != null && savedGames[i].members[0].maxHp != 0 && highest <= savedGames[i].playTime) {
				highest = savedGames[i].playTime;
				index = i;
			}
		}

		return index;
	}

	private static void loadTables() {
		// Each chunk starts with a 2-byte record count followed by fixed-size records; single
		// bytes are masked with 255, so they read as 0 to 255.
		ResourceReader.open("cp", 30, cpPackOffsets);
		int count;
		int i;
		int offset = 0;
		byte[] chunk = ResourceReader.readChunk(0);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Each record is 4 bytes: a short, then two bytes.
		itemRecords = new char[count][3];

		for (i = 0; i < count; ++i) {
			itemRecords[i][0] = (char) ByteUtils.readShort(chunk, offset);
			offset += 2;
			itemRecords[i][1] = (char) (chunk[offset++] & 255);
			itemRecords[i][2] = (char) (chunk[offset++] & 255);
		}

		chunk = ResourceReader.readChunk(1);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Each record is 13 bytes whose fields land out of order, in columns 10, 0, 1, 4, 2, 8, 5,
		// 6, 7, 3 and then 9, with the first and last read as shorts.
		spellRecords = new char[count][11];

		for (i = 0; i < count; ++i) {
			spellRecords[i][10] = (char) ByteUtils.readShort(chunk, offset);
			offset += 2;
			spellRecords[i][0] = (char) (chunk[offset++] & 255);
			spellRecords[i][1] = (char) (chunk[offset++] & 255);
			spellRecords[i][4] = (char) (chunk[offset++] & 255);
			spellRecords[i][2] = (char) (chunk[offset++] & 255);
			spellRecords[i][8] = (char) (chunk[offset++] & 255);
			spellRecords[i][5] = (char) (chunk[offset++] & 255);
			spellRecords[i][6] = (char) (chunk[offset++] & 255);
			spellRecords[i][7] = (char) (chunk[offset++] & 255);
			spellRecords[i][3] = (char) (chunk[offset++] & 255);
			spellRecords[i][9] = (char) ByteUtils.readShort(chunk, offset);
			offset += 2;
		}

		chunk = ResourceReader.readChunk(2);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Each record is 6 bytes: a short, then four bytes.
		armorRecords = new short[count][5];

		for (i = 0; i < count; ++i) {
			armorRecords[i][0] = (short) ByteUtils.readShort(chunk, offset);
			offset += 2;
			armorRecords[i][1] = (short) (chunk[offset++] & 255);
			armorRecords[i][2] = (short) (chunk[offset++] & 255);
			armorRecords[i][3] = (short) (chunk[offset++] & 255);
			armorRecords[i][4] = (short) (chunk[offset++] & 255);
		}

		chunk = ResourceReader.readChunk(3);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Each record is 9 bytes: two bytes, a short at column 2, then five bytes.
		weaponRecords = new short[count][8];

		for (i = 0; i < count; ++i) {
			weaponRecords[i][0] = (short) (chunk[offset++] & 255);
			weaponRecords[i][1] = (short) (chunk[offset++] & 255);
			weaponRecords[i][2] = (short) ByteUtils.readShort(chunk, offset);
			offset += 2;
			weaponRecords[i][3] = (short) (chunk[offset++] & 255);
			weaponRecords[i][4] = (short) (chunk[offset++] & 255);
			weaponRecords[i][5] = (short) (chunk[offset++] & 255);
			weaponRecords[i][6] = (short) (chunk[offset++] & 255);
			weaponRecords[i][7] = (short) (chunk[offset++] & 255);
		}

		// This indexes shopStock[0] to shopStock[5], so shopStock must already hold six rows. Each
		// record is 5 bytes, and column 5 counts the nonzero ones: 12, 0, 30, 0, 0 stores 2.
		for (i = 0; i < shopStockChunks.length; ++i) {
			chunk = ResourceReader.readChunk(shopStockChunks[i]);
			count = ByteUtils.readShort(chunk, 0);
			offset = 2;
			shopStock[i] = new short[count][6];

			for (int j = 0; j < count; ++j) {
				short filled = 0;

				for (int k = 0; k < 5; ++k) {
					shopStock[i][j][k] = (short) (chunk[offset++] & 255);
					if (shopStock[i][j][k] != 0) {
						++filled;
					}
				}

				shopStock[i][j][5] = filled;
			}
		}

		chunk = ResourceReader.readChunk(12);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Records of 15 bytes are copied unmasked into one flat array, so record i starts at i *
		// 15.
		formationBytes = new byte[count * 15];

		for (i = 0; i < count; ++i) {
			for (int j = 0; j < 15; ++j) {
				formationBytes[i * 15 + j] = chunk[offset++];
			}
		}

		chunk = ResourceReader.readChunk(13);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Records of 8 bytes are copied the same way, so record i starts at i * 8.
		encounterBytes = new byte[count * 8];

		for (i = 0; i < count; ++i) {
			for (int j = 0; j < 8; ++j) {
				encounterBytes[i * 8 + j] = chunk[offset++];
			}
		}

		chunk = ResourceReader.readChunk(14);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Each record is two shorts.
		servicePrices = new short[count][2];

		for (i = 0; i < count; ++i) {
			for (int j = 0; j < 2; ++j) {
				servicePrices[i][j] = (short) ByteUtils.readShort(chunk, offset);
				offset += 2;
			}
		}

		chunk = ResourceReader.readChunk(5);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Each entry is a 4-byte int read with readInt.
		experienceTable = new int[count];

		for (i = 0; i < count; ++i) {
			experienceTable[i] = ByteUtils.readInt(chunk, offset);
			offset += 4;
		}

		chunk = ResourceReader.readChunk(17);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Each record is four unsigned bytes.
		areaBounds = new short[count][4];

		for (i = 0; i < count; ++i) {
			for (int j = 0; j < 4; ++j) {
				areaBounds[i][j] = (short) (chunk[offset++] & 255);
			}
		}

		chunk = ResourceReader.readChunk(24);
		count = ByteUtils.readShort(chunk, 0);
		offset = 2;
		// Each record is two bytes kept as signed bytes, because they are not masked.
		mapPlaces = new byte[count][2];

		for (i = 0; i < count; ++i) {
			for (int j = 0; j < 2; ++j) {
				mapPlaces[i][j] = chunk[offset++];
			}
		}

		// Chunk 25 is kept as raw bytes; the pack is closed only after every chunk has been read.
		classRecords = ResourceReader.readChunk(25);
		ResourceReader.close();
		System.gc();
	}

	// Positions the class list in the right panel and the party grid on the left.
	private static void computeLayout() {
		int inset = 0;
		int reserved = 6;
		topOffset = 6;
		if (topOffset < 0) {
			topOffset = 0;
		}

		// This is the space left between the 24 px header and the 80 px info box. Example: a
		// height of 320 leaves 185, and (185 - 6) / 6 = 29, which is under 32. That switches to 38
		// px rows, (185 - 12) / 38 = 4 visible rows and an inset of 6.
		rowHeight = (Display2.screenHeight - 21 - 80 - 24 - 10 - topOffset) / 6;
		visibleRowCount = 6;
		scrollIndex = 0;
		if (rowHeight < 32) {
			topOffset = 0;
			rowHeight = 38;
			visibleRowCount = (Display2.screenHeight - 21 - 80 - 24 - 10 - reserved * 2) / rowHeight;
			inset += reserved;
		}

		// The leftover height is split to centre the rows. In the 320-high example, spare = (185 -
		// 12 - 0 - 152) / 2 = 10, so the first row sits at y 29 + 6 + 10 = 45.
		int spare = (Display2.screenHeight - 21 - 80 - 24 - 10 - 2 * inset - topOffset - visibleRowCount * rowHeight) / 2;
		short y = (short) (29 + inset + topOffset + spare);

		for (int idx = 0; idx < 6; ++idx) {
			// Even classes sit 40 px into the right half and odd ones 40 px from the right edge;
			// when scrolling, all rows share the centre of the right half. For a width of 240 this
			// gives x values of 160 and 200, or 180 when scrolling.
			short x = (short) ((idx & 1) == 0 ? Display2.screenWidth - Display2.screenWidth / 2 + 40 : Display2.screenWidth - Display2.screenWidth / 2 + Display2.screenWidth / 2 - 40);
			if (visibleRowCount < 6) {
				x = (short) (Display2.screenWidth - Display2.screenWidth / 2 + Display2.screenWidth / 2 / 2);
			}

			classPositions[idx][0] = x;
			classPositions[idx][1] = y;
			y = (short) (y + rowHeight);
		}

		visibleSlots = 4;
		scrollOffset = 0;
		// Each member's icon and name share one y, and the rows are rowSpacing apart. For a screen
		// 240 wide and 320 high: spacing 67, first y 57, icon x 40 and name x 70.
		int rowSpacing = (Display2.screenHeight - 21 - 24 - 5) / visibleSlots;
		short gridY = (short) (24 + rowSpacing / 2);

		for (int idx = 0; idx < 8; ++idx) {
			int baseX = 0;
			int offsetX = (Display2.screenWidth - Display2.screenWidth / 2) / 3;
			if ((idx & 1) != 0) {
				baseX = 0 + (Display2.screenWidth - Display2.screenWidth / 2) / 3;
				offsetX = 30;
			}

			gridPositions[idx][0] = (short) (baseX + offsetX);
			gridPositions[idx][1] = gridY;
			if ((idx & 1) != 0) {
				gridY += rowSpacing;
			}
		}

	}

	private void initParty() {
		// Each member is built from its class record with the chosen class and name at level 1,
		// and the party starts with 400 money and zero steps.
		targetValue = 7;

		for (int i = 0; i < 4; ++i) {
			gameState.members[i] = GameScreen.readUnitRecord(partyClassIds[i]);
			gameState.members[i].jobId = partyClassIds[i];
			gameState.members[i].name = partyNames[i];
			gameState.members[i].level = 1;
		}

		gameState.position[0] = 154;
		gameState.position[1] = 160;
		gameState.shipPosition[0] = 211;
		gameState.shipPosition[1] = 148;
		gameState.airshipPosition[0] = 222;
		gameState.airshipPosition[1] = 232;
		gameState.money = 400;
		gameState.steps = 0;
	}

	private static byte[] loadPartyName(int classId) {
		// Each class has ten consecutive name texts starting at baseId, and the masked random
		// value picks one of them; for example, class 4 draws from 185 to 194. Other class ids
		// fall back to 155.
		int baseId = 155;
		switch (classId) {
		case 0:
			baseId = 155;
			break;
		case 1:
			baseId = 165;
			break;
		case 2:
			baseId = 175;
			break;
		case 3:
			baseId = 205;
			break;
		case 4:
			baseId = 185;
			break;
		case 5:
			baseId = 195;
		}

		return Display2.getText(baseId + (0 + ((GameScreen.random.nextInt() & Integer.MAX_VALUE) % 10)));
	}

	private static void startOpeningText() {
		// The scrolling area is the screen inset by 10 in each direction, less another 21 in
		// height.
		startTextScroll(Display2.screenWidth - 10, Display2.screenHeight - 10 - 21);
	}

	/**
	 * Loads one step per call so the loading screen keeps repainting; unlisted steps do nothing, and the call returns true once step 20 is reached.
	 */
	public static boolean initStep() {
		boolean done = false;
		switch (loadStep) {
		case 0:
			// Steps 0 to 10 read sprites from the "c" pack, which stays open across ticks, so the
			// close at step 10 must come after every sprite load. Step 14 loads the tables only if
			// they are not loaded yet, and step 18 reads all four save slots, including slot 3.
			ResourceReader.open("c", 28, GameScreen.cPackOffsets);
			break;
		case 2:
			headerSprite = loadSprite(27, 0, 1, 0);
			break;
		case 4:
			frameSprite = loadSprite(28, 2, 3);
			break;
		case 6:
			titleBanner = loadSprite(71, 12, 13);
			break;
		case 8:
			classSprite = loadSprite(29, 16, 17, 0);
			break;
		case 9:
			arrowSprite = loadSprite(24, 4, 5);
			highlightSprite = loadSprite(25, 6, 7);
			break;
		case 10:
			ResourceReader.close();
			break;
		case 14:
			if (GameScreen.itemRecords == null) {
				loadTables();
			}
			break;
		case 18:
			GameScreen.savedGames = new SaveData[4];

			for (int i = 0; i < savedGames.length; ++i) {
				savedGames[i] = loadGameState(i);
			}
			break;
		case 19:
			prepareSound(0, 20);
			prepareSound(1, 0);
			prepareSound(1, 1);
			prepareSound(1, 2);
			break;
		case 20:
			done = true;
		}

		++loadStep;
		return done;
	}

	public static void startFade() {
		// Layout must exist before paint first uses the grid and class tables; the veil starts at
		// 254.
		computeLayout();
		fadeAlpha = 254;
	}

	/**
	 * This only acts when the class list scrolls. Example with 4 visible rows: activeIndex 5 moves
	 * scrollIndex to 2, and activeIndex 0 moves it back to 0.
	 */
	private static void clampScroll() {
		if (visibleRowCount < 6) {
			if (scrollIndex + visibleRowCount > 6) {
				scrollIndex = 6 - visibleRowCount;
			}

			if (activeIndex < scrollIndex) {
				scrollIndex = activeIndex;
				return;
			}

			if (activeIndex > scrollIndex + visibleRowCount - 1) {
				scrollIndex = activeIndex - (visibleRowCount - 1);
			}
		}

	}

	public final void syncValue() {
		// Sets the menu hints when a switch into state 25 is about to happen, then defers to the
		// base class.
		if (currentValue != targetValue && targetValue == 25) {
			setHints(149, -1);
		}

		super.syncValue();
	}

	public final void paint(Graphics g) {
		int rowOffset = 0;
		switch (currentValue) {
		case 1:
			drawLoadingScreen(g);
			return;
		case 2:
		case 23:
			g.setColor(16777215);
			g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
			titleBanner.drawCellAt(g, 0, Display2.screenWidth / 2, 14);
			if (fadeAlpha > 0) {
				// The state alpha goes in the top byte over white, so 254 is a nearly opaque veil
				// over the banner's own frame bounds.
				int argb = fadeAlpha << 24 | 16777215;
				fillFadeArea(g, Display2.screenWidth / 2 - titleBanner.getAnchorX(0), 14 - titleBanner.getAnchorY(0), titleBanner.getFrameWidth(0), titleBanner.getFrameHeight(0), argb);
			}

			// The prompt shows for 8 frames of every 16.
			if (currentValue == 23 && fadeAlpha == 0 && Display2.frameCount % 16 < 8) {
				Display2.setTextColor(4);
				drawTextId(g, 148, Display2.screenWidth / 2, Display2.screenHeight * 5 / 6, 3);
				Display2.setTextColor(0);
				introShown = true;
			}

			return;
		case 6:
		case 11:
			drawPartyRows(g);
			if (partyNames != null) {
				for (int slot = 0; slot < visibleSlots; ++slot) {
					// With visibleSlots at 4 and scrollOffset at 0, slot n shows member n, with
					// the icon at grid entry 2n and the name at entry 2n + 1.
					int member = (scrollOffset + slot) % 4;
					classSprite.drawCellAt(g, partyClassIds[member], gridPositions[2 * slot][0] - 10, gridPositions[2 * slot][1] - 10);
					Display2.drawBytes(g, partyNames[member], gridPositions[2 * slot + 1][0] - 7, gridPositions[2 * slot + 1][1] + 8, 6);
				}
			}

			switch (currentValue) {
			case 6:
				// In the grid, the info box shows text 220 for icons and 222 for names; in the
				// class list it shows 138 plus the class under the cursor.
				Display2.drawTextBox(g, activeIndex % 2 == 0 ? 220 : 222, Display2.screenWidth - Display2.screenWidth / 2 + 5, Display2.screenHeight - 21 - 80 + 5, Display2.screenWidth / 2 - 10, 70, 0, 3);
				break;
			case 11:
				Display2.drawTextBox(g, 138 + activeIndex, Display2.screenWidth - Display2.screenWidth / 2 + 5, Display2.screenHeight - 21 - 80 + 5, Display2.screenWidth / 2 - 10, 70, 0, 3);
				break;
			}

			if (currentValue == 11) {
				// Shifts the highlight by the same scroll that drawPartyRows applies to the class
				// rows.
				rowOffset = 0 + (-scrollIndex * rowHeight - topOffset + 8);
			}

			int row;
			if (savedLayoutTable != null && Display2.frameCount % 4 < 2) {
				// While the class list is open, the saved grid cursor blinks (2 frames of every
				// 4), and its y comes from the member's icon entry.
				row = (savedActiveIndex / 2 - scrollOffset) * 2;
				highlightSprite.drawCellAt(g, 0, savedLayoutTable[savedActiveIndex][0] - 24, savedLayoutTable[row][1] + 0);
			}

			// The y comes from the member's even entry, so the icon and name highlights of one
			// member share a row; the class list uses activeIndex directly.
			row = (activeIndex / 2 - scrollOffset) * 2;
			if (currentValue == 11) {
				row = activeIndex;
			}

			highlightSprite.drawCellAt(g, 0, layoutTable[activeIndex][0] - 24, layoutTable[row][1] + rowOffset);
			return;
		case 7:
			drawFramePanel(g, 0, 0, Display2.screenWidth, Display2.screenHeight - 21);
			return;
		case 9:
			// The full frame is redrawn into the back buffer only when needRepaint is set;
			// otherwise only the text scroll updates before the buffer is copied to the screen.
			Graphics buffer = Display2.backGraphics;
			if (needRepaint) {
				buffer.setColor(0);
				buffer.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
				buffer.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
				drawFramePanel(buffer, 0, 0, Display2.screenWidth, Display2.screenHeight - 21);
			}

			buffer.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
			drawTextScroll(buffer, needRepaint, 5, 5);
			g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
			g.drawImage(Display2.backImage, 0, 0, 20);
			needRepaint = false;
			return;
		case 10:
			// Each channel scales with fadeAlpha / 255; for example, 128 gives 5, 5, 116.
			g.setColor(packColor(10 * fadeAlpha / 255, 10 * fadeAlpha / 255, 232 * fadeAlpha / 255));
			g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
			return;
		case 12:
			drawNameEntry(g);
			return;
		case 13:
			return;
		case 14:
		case 17:
			drawTopBar(g);
			drawMainPanel(g);
			return;
		case 18:
			drawLoadingScreen(g);
			return;
		case 25:
		case 30:
			g.setColor(16777215);
			g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
			titleBanner.drawCellAt(g, 0, Display2.screenWidth / 2, 14);
			(currentValue == 30 ? yesNoMenu : mainMenu).paint(g);
			titleBanner.drawCellAt(g, 1, 0, Display2.screenHeight - 21);
			return;
		case 27:
			drawHelpTopics(g);
			return;
		case 28:
			drawHelpPage(g);
			return;
		case 29:
			drawChoiceMenu(g);
			return;
		case 31:
			listMenu.paint(g);
			break;
		default:
			break;
		}
	}

	private static void drawPartyRows(Graphics g) {
		g.setColor(0);
		g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
		drawFramePanel(g, 0, 0, Display2.screenWidth, Display2.screenHeight - 21);
		drawFramePanel(g, 0, 0, Display2.screenWidth, 24);
		drawTextId(g, 217, 0 + Display2.screenWidth / 2, 12, 3);
		drawFramePanelColored(g, Display2.screenWidth - Display2.screenWidth / 2, Display2.screenHeight - 21 - 80, Display2.screenWidth / 2, 80, 658100);
		drawFramePanel(g, Display2.screenWidth - Display2.screenWidth / 2, 24, Display2.screenWidth / 2, Display2.screenHeight - 21 - 80 - 24);

		for (int i = 0; i < visibleRowCount; ++i) {
			// Each row is shifted up by scrollIndex rows and by topOffset; the class name text id
			// is 26 plus the class.
			int y = classPositions[i + scrollIndex][1] - scrollIndex * rowHeight - topOffset;
			classSprite.drawCellAt(g, i + scrollIndex, classPositions[i + scrollIndex][0] - 9, y);
			drawTextId(g, 26 + i + scrollIndex, classPositions[i + scrollIndex][0], y + 24, 17);
		}

		// Arrows are drawn only when the class list can scroll.
		if (visibleRowCount < 6) {
			int x = Display2.screenWidth - Display2.screenWidth / 2 + 5 + (Display2.screenWidth / 2 - 10) / 2;
			arrowSprite.drawCellInternal(g, 16, x - 4, 29, 0, false);
			int y = 24 + (Display2.screenHeight - 21 - 80 - 24) - 5 - 6;
			arrowSprite.drawCellInternal(g, 15, x - 4, y, 0, false);
		}

	}

	static int[] fadeBuffer;
	static int fadeColor = -1;

	// Blends a solid ARGB color over the area in 64x64 tiles.
	static void fillFadeArea(Graphics g, int x, int y, int width, int height, int color) {
		if (fadeBuffer == null) {
			fadeBuffer = new int[4096];
			fadeColor = -1;
		}

		// The 64 by 64 buffer is refilled only when the colour changes, so repeated frames with
		// the same alpha skip the fill.
		if (fadeColor != color) {
			for (int idx = 0; idx < 4096; ++idx) {
				fadeBuffer[idx] = color;
			}

			fadeColor = color;
		}

		// Tiles overhang the area and the last tile in each direction is clipped. For example, a
		// width of 150 gives 3 columns of 64, 64 and 22 px.
		int columns = width / 64 + 1;
		int rows = height / 64 + 1;
		int tileX = x;
		int tileWidth = 64;

		for (int column = 0; column < columns; ++column) {
			if (x + width < tileX + tileWidth) {
				tileWidth = x + width - tileX;
			}

			int tileY = y;
			int tileHeight = 64;

			for (int row = 0; row < rows; ++row) {
				if (y + height < tileY + tileHeight) {
					tileHeight = y + height - tileY;
				}

				g.drawRGB(fadeBuffer, 0, 64, tileX, tileY, tileWidth, tileHeight, true);
				tileY += 64;
			}

			tileX += 64;
		}

	}

	private void beginNameEntry() {
		// Renders the grid screen into the back buffer, darkens every other line and draws the
		// panel; drawNameEntry then copies this image each frame beneath the name box.
		Display2.backGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
		Display2.backGraphics.setColor(0);
		Display2.backGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
		currentValue = 6;
		paint(Display2.backGraphics);
		Display2.backGraphics.setColor(0);

		for (int line = 0; line < Display2.screenHeight; line += 2) {
			Display2.backGraphics.drawLine(0, line, Display2.screenWidth, line);
		}

		drawIdPanel(Display2.backGraphics, 0, Display2.screenHeight - 108 - 21, Display2.screenWidth, 108, 324, 658100);
	}

	private void startNameEntry(int slot) {
		beginNameEntry();
		selectedSlot = slot;
		targetValue = 12;
		nameCursor = 0;
		// The name starts as six blanks with A at position 0, so the first character is never
		// blank.
		nameChars = new char[6];

		for (int i = 0; i < 6; ++i) {
			nameChars[i] = ' ';
		}

		setHints(149, 150);
		setCharRange();
		nameChars[0] = minChar;
		updateNameText();
	}

	private static void setCharRange() {
		char min;
		char max;
		// The ASCII ranges are A to Z (65 to 90) for the first letter and a to z (97 to 122) for
		// the rest.
		if (nameCursor == 0) {
			min = 65;
			max = 90;
		} else {
			min = 97;
			max = 122;
		}

		minChar = min;
		maxChar = max;
	}

	private static void updateNameText() {
		// Only the characters up to and including the cursor are encoded, so trailing blanks are
		// never shown.
		nameBytes = Display2.encodeText(new String(nameChars, 0, nameCursor + 1));
		nameWidth = Display2.textWidth(nameBytes);
	}

	private void handleNameInput() {
		// The first key pair blanks the current character and steps back; the second steps forward
		// only while fewer than six characters are used and the current one is not blank.
		if (Display2.isKeyPressed(32784L, 32772L)) {
			if (nameCursor > 0) {
				nameChars[nameCursor] = 32;
				--nameCursor;
				setCharRange();
				updateNameText();
			}
		} else if (Display2.isKeyPressed(65600L, 65792L)) {
			if (nameCursor < 5 && nameChars[nameCursor] != ' ') {
				++nameCursor;
				setCharRange();
				nameChars[nameCursor] = minChar;
				updateNameText();
			}
		} else if (Display2.isKeyPressed(131076L, 131136L)) {
			// Stepping below minChar wraps to maxChar: a becomes z, and A becomes Z.
			--nameChars[nameCursor];
			if (nameChars[nameCursor] < minChar) {
				nameChars[nameCursor] = maxChar;
			}

			updateNameText();
		} else if (Display2.isKeyPressed(262400L, 262160L)) {
			++nameChars[nameCursor];
			if (nameChars[nameCursor] > maxChar) {
				nameChars[nameCursor] = minChar;
			}

			updateNameText();
		}

		// Confirm stores the typed name for the member; cancel keeps the old name; both return to
		// the grid.
		if (Display2.isKeyPressed(20512L, 20512L)) {
			partyNames[selectedSlot] = Display2.encodeText(new String(nameChars, 0, nameCursor + 1));
		} else if (!Display2.isKeyPressed(8192L, 8192L)) {
			return;
		}

		targetValue = 6;
	}

	private static void drawNameEntry(Graphics g) {
		g.drawImage(Display2.backImage, 0, 0, 0);
		// Centres the text inside a panel half the screen wide, placed in the middle of the
		// screen.
		int textX = (Display2.screenWidth - Display2.screenWidth / 2) / 2 + Display2.screenWidth / 2 / 2 - nameWidth / 2;
		drawFramePanel(g, (Display2.screenWidth - Display2.screenWidth / 2) / 2, Display2.screenHeight / 4, Display2.screenWidth / 2, 38);
		int cursor = nameCursor;
		// Blinks the character under the cursor.
		if (Display2.frameCount % 8 < 4) {
			// Moving the cursor index back by one for 4 frames of every 8 is what makes it blink.
			--cursor;
		}

		Display2.drawTextWithCursor(g, nameBytes, textX, Display2.screenHeight / 4 + 19, 0, cursor, 6);
	}

}

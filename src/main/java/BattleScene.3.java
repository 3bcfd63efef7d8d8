public final class BattleScene extends GameScreen implements Runnable
{
	// 对战场景
	public static SpriteSheet2 weaponEffectSprite;
	public static SpriteSheet2 overlaySprite;
	private int[] slotCounts2 = new int[5];

	public static int frameCounter2;
	public static int[][] unitStats = new int[4][8];
	public static int frameTick = 0;
	public static int baseIndex;
	public static SpriteSheet2 backgroundSprite;
	public static int stageIndex;
	public static int level;
	private int phaseIndex; // 组合id 索引

	private static SpriteSheet2[] slotUnits = new SpriteSheet2[4];
	private static byte[][] labelTexts = new byte[4][]; // 存储名字
	public static int[][] slotStates;
	public static byte[] rowStates = { 0, 0, 0, 0 };
	public static byte[][] keyBits;
	public static int[] flags;
	public static short[] offsetX;
	public static byte[] offsetY;
	public static boolean[] slotActed;
	public static int activeSlot = 0;

	public static int enemyTurnFlag = 0;
	public static int[] enemyHpDelta;
	public static int[] damageTable;
	public static int[][] growthTable;
	public static int[] turnOrder;

	public static boolean autoBattle;
	public static boolean autoLose;
	public static short[][] slotData;
	public static int[][] enemyStats;
	public static int borderHeight;

	// menu
	static PagedMenu mainMenu; // 主菜单
	static PagedMenu itemMenu2;
	static PagedMenu actionPanel; // 行动
	static PagedMenu activeCursor;
	static PagedMenu itemPanel;
	static PagedMenu confirmMenu;
	int focusIndex;

	public static int centerX;

	public static int[] enemyHp;
	public static int currentGroup;
	public static byte[][] groupMembers; // 组成
	public static byte[] visibleUnits;
	public static final byte[][] spawnPatternsLarge = { { 10, 58 }, { 10, 16 },
			{ 10, 100 }, { 46, 58 }, { 46, 16 }, { 46, 100 }, { 82, 58 },
			{ 82, 16 }, { 82, 100 } };
	public static final byte[][] spawnPatternsMedium = { { 5, 12 }, { 5, 76 },
			{ 60, 58 }, { 60, 16 }, { 60, 100 }, { 95, 58 }, { 95, 16 },
			{ 95, 100 } };
	public static final byte[][] spawnPatternsSmall = { { 10, 12 },
			{ 10, 76 }, { 60, 12 }, { 60, 76 } };
	private static byte[][] stageData;
	/**
	 * Spawn count for one entry: a random value from min to max inclusive. With min 2 and max 5,
	 * st is 3, so the roll is 0..3 plus 2, giving 2..5. The ">>> 1" clears the sign bit so the
	 * remainder is never negative. If max is below min, st + 1 can be zero or negative and the
	 * remainder breaks.
	 */
	public static int maxSlot;
	private static boolean initDone;

	private boolean updateState()
	{ // 返回false 可以继续update
		// Loading is spread over several calls, one step per call. Each case moves focusPos
		// forward, and only step 100 returns true to say setup has finished.
		switch (focusPos)
		{
		case 0:
			System.gc();
			Display2.openTextBank(0);
			focusPos = 1;
			break;
		case 1:
			// The background is loaded again only when the stage changes or nothing is cached yet.
			// level remembers which stage it was built for.
			if (level != stageIndex || backgroundSprite == null)
			{
				ResourceReader.open("bg",
						28, emphasisIndex);
				backgroundSprite = loadSprite(60, 0 + 2 * stageData[stageIndex][0],
						1 + 2 * stageData[stageIndex][0]);
				ResourceReader.close();
				level = stageIndex;
			}
			centerX = Display2.screenWidth >> 1;
			Display2.backGraphics.setColor(0);
			backgroundSprite.pendingColor = stageData[stageIndex][2];
			Display2.backGraphics.setClip(0, 0, Display2.backImage.getWidth(), Display2.backImage.getHeight());
			Display2.backGraphics.fillRect(0, 0, 
					Display2.backImage.getWidth(),
					Display2.backImage.getHeight());
			backgroundSprite.drawCell(Display2.backGraphics,
					stageData[stageIndex][1],
					centerX, 0, 0);

			for (int i = 0; i < keyBits.length; i++)
			{
				for (int q = 0; q < keyBits[i].length; q++)
				{

					keyBits[i][q] = 0;
				}
			}
			for (int i = 0; i < 4; i++)
			{
				offsetX[i] = 0;
				offsetY[i] = 0;
				slotActed[i] = false;
				flags[i] = 0;
				enemyHp[i] = 0;
				drawEntryTint(i);
				rowStates[i] = 0;
				for (int K = 0; K < 8; K++)
				{
					// Each of the 8 bits of the slot's saved statusFlags is applied separately, so
					// every carried-over status is set up again for this battle.
					byte key = (byte) (1 << K);
					if ((gameState.slots[i].statusFlags & key) != 0)
						applyStatus(key, i);
				}

			}
			updateStatuses();
			focusPos = 2;
			break;
		case 2:
			activeSlot = 0;
			loadBattleSlots(phaseIndex);

			growthTable = new int[4][6];
			enemyHpDelta = new int[4];
			damageTable = new int[enemyStats.length];
			turnOrder = new int[enemyStats.length + 4];

			for (int i = 0; i < enemyStats.length; i++)
			{
				if (enemyStats[i][26] == 1)
				{
					int idx = enemyStats[i][0];
					enemyStats[i][3] = slotData[idx][0];
					enemyStats[i][5] = slotData[idx][4];
					enemyStats[i][6] = slotData[idx][5];
					enemyStats[i][7] = slotData[idx][6];
					enemyStats[i][8] = slotData[idx][7];
					enemyStats[i][9] = slotData[idx][8];
					enemyStats[i][10] = slotData[idx][9];
					enemyStats[i][11] = slotData[idx][10];
					enemyStats[i][12] = slotData[idx][11];
					enemyStats[i][13] = slotData[idx][12];
					enemyStats[i][14] = slotData[idx][13];
					enemyStats[i][15] = slotData[idx][14];
					enemyStats[i][16] = slotData[idx][15];
					enemyStats[i][17] = slotData[idx][16];
					enemyStats[i][18] = slotData[idx][17];
					enemyStats[i][19] = slotData[idx][18];
					enemyStats[i][20] = slotData[idx][19];
					enemyStats[i][21] = slotData[idx][20];
					enemyStats[i][22] = slotData[idx][21];
					// Column 23 starts as a copy of column 7, so it holds the unit's starting
					// value of that stat.
					enemyStats[i][23] = enemyStats[i][7];
					enemyStats[i][25] = 1;
					for (int q = 0; q < 4; q++)
					{
						// Finds which of the four group entries spawned this unit. That entry's
						// sheet, which loadBattleSlots loaded into slotUnits[q], supplies the
						// effect timing and frame size. Units that match no entry keep zero in
						// these fields.
						if (idx == (saveBytes[baseIndex * 15 + (3 + q * 3)]
								& 0xff))
						{
							enemyStats[i][37] = q;
							enemyStats[i][38] = effectDuration(slotUnits[q]);
							enemyStats[i][33] = effectFrames(slotUnits[q]);
							enemyStats[i][34] = slotUnits[q].frameSet.width;
							enemyStats[i][35] = slotUnits[q].frameSet.height;
							break;
						}
					}
				}
				else
					applyStatus((byte) 1, 4 + i);
			}

			focusPos = 3;
			break;
		case 3:
			{
				int i;
				for (i = 0; i < 4; i++)
				{
					unitStats[i][2] = 0;
					unitStats[i][1] = 0;
					unitStats[i][0] = calcDefenseValue(i);
					unitStats[i][6] = getElementMask(i);
					unitStats[i][4] = gameState.slots[i].agility;
					unitStats[i][3] = 0;
					unitStats[i][5] = 0;
					unitStats[i][7] = 1;
				}
			}
			currentValue = 0;
			{
				rollOutcome();
			}

			focusPos = 4;
			break;
		case 4:
			ResourceReader.open("w", 26,
					choiceIndex);
			for (int i = 0; i < 4; i++)
			{
				short weaponLevel = CharData[gameState.slots[i].classId][0];
				loadSpriteWithFrame(10 + weaponLevel, 0 + 2 * weaponLevel,
						1 + 2 * weaponLevel, 0);
				// The weapon sheets are pinned so later cache cleanup does not free them during
				// the battle. Two slots with the same weaponLevel load into the same cache entry.
				spriteCache[10 + weaponLevel].pinned = true;
			}
			weaponEffectSprite = loadSpriteWithFrame(22, 24, 25, 0);
			weaponEffectSprite.pinned = true;
			ResourceReader.open("c",
					28, commonPackIndex);
			overlaySprite = loadSpriteWithFrame(59, 20, 21, 0);
			overlaySprite.pinned = true;
			ResourceReader.close();

			focusPos = 100;
			break;
		case 100:

			releaseKey(0, 15);
			phaseCode = 0;
			currentValue = 0;
			createPanels();
			borderHeight = 0;
			initDone = false;
			maxSlot = 0;

			return true;
		default:
			break;
		}
		return false;
	}

	private static void loadBattleSlots(int phaseIndex)
	{
		int i = 0; // 计算怪物数量
		baseIndex = phaseIndex;
		// Each battle record is 15 bytes. Byte 0 is the layout group, bytes 1 and 2 feed
		// rollOutcome, and bytes 3..14 hold four entries of (unit id, min, max). Unit id 0xff
		// marks an unused entry.
		currentGroup = saveBytes[phaseIndex * 15 + 0] & 0xff;
		visibleUnits = groupMembers[saveBytes[baseIndex * 15 + 0] & 0xff];
		switch (currentGroup)
		{
		case 0:
			enemyStats = new int[9][39];
			for (int j = 0; j < enemyStats.length; j++)
			{
				enemyStats[j][26] = 0;
			}
			for (int q = 0; q < 4; q++)
			{

				if ((saveBytes[phaseIndex * 15 + (3 + q * 3)]
						& 0xff) != 0xff)
				{
					// 在最小和最大数量之间随机
					int st = (saveBytes[phaseIndex * 15 + (3 + q * 3 + 2)]
							& 0xff)
							- (saveBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					int rand = (int) (((random.nextInt()) >>> 1) % (st + 1))
							+ (saveBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					// Spawning stops at 9 units whatever the rolls add up to, because the large
					// layout has nine positions. Entries after that point are rolled but get no
					// slot.
					while (rand > 0 && i < 9)
					{
						enemyStats[i][26] = 1;
						enemyStats[i][0] = saveBytes[phaseIndex * 15
								+ (3 + q * 3)] & 0xff;
						enemyStats[i][1] = 0
								+ spawnPatternsLarge[i][0];
						enemyStats[i][2] = spawnPatternsLarge[i][1];
						i++;
						rand--;
					}

				}

			}

			break;
		case 1:
			enemyStats = new int[8][39];
			for (int j = 0; j < enemyStats.length; j++)
			{
				enemyStats[j][26] = 0;
			}
			int index3 = 2;
			int index2 = 0;
			for (int q = 0; q < 4; q++)
			{

				if ((saveBytes[phaseIndex * 15 + (3 + q * 3)]
						& 0xff) != 0xff)
				{

					int st = (saveBytes[phaseIndex * 15 + (3 + q * 3 + 2)]
							& 0xff)
							- (saveBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					int rand = (int) (((random.nextInt()) >>> 1) % (st + 1))
							+ (saveBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					// In the medium layout, units whose slotData column 1 is non-zero take only
					// positions 0 and 1. All other units fill positions 2..7, so the two groups
					// never share positions.
					if (slotData[saveBytes[phaseIndex * 15 + (3 + q * 3)]
							& 0xff][1] == 0)
					{
						while (rand > 0 && index3 < 8)
						{
							enemyStats[index3][26] = 1;
							enemyStats[index3][0] = saveBytes[phaseIndex
									* 15 + (3 + q * 3)] & 0xff;
							enemyStats[index3][1] = 0
									+ spawnPatternsMedium[index3][0];
							enemyStats[index3][2] = spawnPatternsMedium[index3][1];
							index3++;
							rand--;
						}
					}
					else
					{
						while (rand > 0 && index2 < 2)
						{
							enemyStats[index2][26] = 1;
							enemyStats[index2][0] = saveBytes[phaseIndex
									* 15 + (3 + q * 3)] & 0xff;
							enemyStats[index2][1] = 0
									+ spawnPatternsMedium[index2][0];
							enemyStats[index2][2] = spawnPatternsMedium[index2][1];
							index2++;
							rand--;
						}
					}
				}

			}

			break;
		case 2:
			enemyStats = new int[4][39];
			for (int j = 0; j < enemyStats.length; j++)
			{
				enemyStats[j][26] = 0;
			}
			for (int q = 0; q < 4; q++)
			{
				if ((saveBytes[phaseIndex * 15 + (3 + q * 3)]
						& 0xff) != 0xff)
				{
					int st = (saveBytes[phaseIndex * 15 + (3 + q * 3 + 2)]
							& 0xff)
							- (saveBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					int rand = (int) (((random.nextInt()) >>> 1) % (st + 1))
							+ (saveBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					while (rand > 0 && i < 4)
					{
						enemyStats[i][26] = 1;
						enemyStats[i][0] = saveBytes[phaseIndex * 15
								+ (3 + q * 3)] & 0xff;
						enemyStats[i][1] = 0
								+ spawnPatternsSmall[i][0];
						enemyStats[i][2] = spawnPatternsSmall[i][1];
						i++;
						rand--;
					}

				}

			}
			break;
		case 3:
			enemyStats = new int[1][39];
			enemyStats[0][26] = 1;
			enemyStats[0][0] = saveBytes[phaseIndex * 15 + 3] & 0xff;
			// xy
			enemyStats[0][1] = 5;
			enemyStats[0][2] = 14;
			break;
		case 4:
			enemyStats = new int[1][39];
			enemyStats[0][26] = 1;
			enemyStats[0][0] = saveBytes[phaseIndex * 15 + 3] & 0xff;
			// xy
			enemyStats[0][1] = 35;
			enemyStats[0][2] = 30;
			break;
		default:
			break;
		}

		for (int K = 0; K < enemyStats.length; K++)
		{
			// Every spawn y is shifted by the same amount so the formation sits above the menus.
			// On a 260-pixel screen that is (260-21-72-88)/2 - 40 = -1. On short screens the shift
			// can go well below zero.
			enemyStats[K][2] += ((Display2.screenHeight - 21 - 72 - 88) / 2) - 40;
		}

		System.gc();
		ResourceReader.open("ms", 116, wordIndex);
		Display2.openTextBank(14);
		releaseEffectSprites();

		for (int p = 0; p < 4; p++)
		{
			int ssda = 0;
			if ((ssda = (saveBytes[phaseIndex * 15 + (3 + 3 * p)]
					& 0xff)) != 0xff)
			{
				slotUnits[p] = loadSprite(61 + p,
						0 + 2 * slotData[ssda][2],
						1 + 2 * slotData[ssda][2]);
				// The last frame is removed twice in a row: count is read again after the first
				// removal, so both calls hit the current last frame. This drops the two trailing
				// frames of each unit sheet.
				slotUnits[p].frameSet.removeFrame(slotUnits[p].frameSet.count - 1);
				slotUnits[p].frameSet.removeFrame(slotUnits[p].frameSet.count - 2);
				labelTexts[p] = Display2.getText(1132 + ssda);
			}
		}
		Display2.closeTextBank(14);
		ResourceReader.close();
	}

	private static void rollOutcome()
	{
		autoBattle = false;
		autoLose = false;

		// Stage entries whose byte 1 is 1 are never decided automatically. Both flags have already
		// been cleared, so the battle is fought.
		if ((saveBytes[baseIndex * 15 + 1] & 0xff) == 1) return;
		int win = (gameState.slots[0].strength + gameState.slots[0].intellect) / 8;
		// The player's side counts double, and the random part grows as win gets larger. With win
		// 20 the roll is 40 + 0..79 minus the stage value. A result of 90 or more wins outright
		// and 10 or less loses outright. If win reaches 100 the modulus becomes zero and the call
		// throws.
		int difference = win * 2 + (int) (((random.nextInt()) >>> 1) % (100 - win))
				- (saveBytes[baseIndex * 15 + 2] & 0xff);
		if (difference >= 90)
		{
			autoBattle = true;
			return;
		}
		if (difference <= 10)
		{
			autoLose = true;
			return;
		}

	}

	private void createPanels()
	{
		clearMenus();

		// ===== 左侧 =====
		mainMenu = new PagedMenu();
		mainMenu.setContent(
				0, Display2.screenHeight - 21 - 72, Display2.screenWidth / 2, 72,
				true, null, null);
		mainMenu.itemTexts = new byte[4][];
		mainMenu.rightTexts = new byte[4][];
		mainMenu.columns = 1;
		mainMenu.visibleRows = 4;
		mainMenu.hasIcons = false;
		fillTeamRows();

		pushMenu(mainMenu);

		// ===== 右侧 =====
		itemMenu2 = new PagedMenu();
		itemMenu2.setContent(
				Display2.screenWidth / 2, Display2.screenHeight - 21 - 72,
				Display2.screenWidth - (Display2.screenWidth / 2), 72, true, null, null);
		itemMenu2.visibleRows = 4;
		itemMenu2.columns = 1;
		itemMenu2.itemTexts = new byte[4][];
		itemMenu2.rightTexts = new byte[4][];
		itemMenu2.itemCodes = new int[4];
		itemMenu2.hasIcons = false;
		fillSquadRows();
		pushMenu(itemMenu2);

		// ActionPanel
		actionPanel = new PagedMenu();
		byte[][] actions = new byte[4][];
		actions[0] = Display2.getText(13);
		actions[1] = Display2.getText(50);
		actions[2] = Display2.getText(49);
		actions[3] = Display2.getText(14);
		actionPanel.setContent(
				Display2.screenWidth / 2 - (Display2.screenWidth / 3), Display2.screenHeight - 21 - 72,
				Display2.screenWidth / 3,
				72, true, actions, null);
		actionPanel.visibleRows = 4;
		actionPanel.relayout();
		actionPanel.computeColumnOffsets();

		actionPanel.compact = true;

		actionPanel.visible = false;
		pushMenu(actionPanel);

		for (int i = 0; i < 4; i++)
		{
			actionPanel.bindSelection(6 + i);

			actionPanel.setSelected(0);
			actionPanel.saveSelection();
		}
		activeCursor = new PagedMenu();
		activeCursor.setContent(
				0, Display2.screenHeight - 21 - 72, Display2.screenWidth, 72,
				true, null, null);
		activeCursor.headerTexts = new byte[8][];
		activeCursor.itemTexts = new byte[24][];
		activeCursor.icons = new int[24];
		activeCursor.itemCodes = new int[24];

		activeCursor.compact = true;
		activeCursor.leftExtra = 40;
		activeCursor.visibleRows = 4;
		activeCursor.columns = 3;
		activeCursor.visible = false;
		pushMenu(activeCursor);

		itemPanel = new PagedMenu();
		itemPanel.setContent(
				0, Display2.screenHeight - 21 - 72, Display2.screenWidth, 72,
				true, null, null);
		itemPanel.itemTexts = new byte[86][];
		itemPanel.rightTexts = new byte[86][];
		itemPanel.icons = new int[86];
		itemPanel.itemCodes = new int[86];

		itemPanel.compact = true;
		itemPanel.visibleRows = 4;
		itemPanel.columns = 1;
		itemPanel.visible = false;
		itemPanel.showUpArrow = true;
		pushMenu(itemPanel);

		confirmMenu = new PagedMenu();
		confirmMenu.setContent(
				0, Display2.screenHeight - 21 - 72, Display2.screenWidth, 72,
				true, null, null);
		confirmMenu.itemTexts = new byte[slotCounts2.length][];
		confirmMenu.icons = new int[slotCounts2.length];
		confirmMenu.compact = true;
		confirmMenu.visibleRows = 4;
		confirmMenu.columns = 1;
		confirmMenu.visible = false;
		confirmMenu.showDownArrow = true;
		pushMenu(confirmMenu);

		focusIndex = -1;

	}

	private static void fillTeamRows()
	{
		int[][] imgData = new int[][] {
				{ -1, 0 },
				{ -1, 0 }, { -1, 0 },
				{ -1, 0 }

		}; // -1 空闲 imgData索引0代表id 1代表数量
		// Groups living units by id into at most four rows, counting how many of each there are.
		// Units with bit 0 of column 24 set are skipped. A fifth distinct id gets no row.
		outer: for (int q = 0; q < enemyStats.length; q++)
		{
			if ((enemyStats[q][24] & 1) == 0)
			{
				int img = -1;
				for (int i = 0; i < imgData.length; i++)
				{
					if (imgData[i][0] == enemyStats[q][0])
					{
						img = i;

						imgData[img][1]++;
						continue outer;
					}
					else if (imgData[i][0] == -1)
					{
						img = i;
						imgData[img][0] = enemyStats[q][0];
						imgData[img][1]++;

						continue outer;
					}
				}
			}
		}

		int index = 0;
		for (int i = 0; i < imgData.length; i++)
		{
			if (imgData[i][0] != -1)
			{
				for (int q = 0; q < enemyStats.length; q++)
				{
					if (imgData[i][0] == enemyStats[q][0])
					{
						// Column 37 is the group entry index set during setup, so every unit of
						// one id shows that entry's name.
						byte[] teamName = labelTexts[enemyStats[q][37]];

						if ((Display2
								.textWidth(teamName)
								+ Display2.textWidth(Display2.encodeText(" "
										+ imgData[i][1]))) > (Display2.screenWidth / 2) - 10)
						{
							// 名字过长时, 在最后一个0字节处拆成两行
							int amount = teamName.length - 1;
							goto_loop: for (; amount > 0; amount--)
							{
								if (teamName[amount] == 0)
								{
									break goto_loop;
								}
							}
							if (amount == 0)
							{
								mainMenu.itemTexts[index] = teamName;
								mainMenu.rightTexts[index] = Display2.encodeText("");
								index++;
							}
							else
							{
								mainMenu.itemTexts[index] = new byte[amount];
								for (int z = 0; z < amount; z++)
								{
									mainMenu.itemTexts[index][z] = teamName[z];
								}
								mainMenu.rightTexts[index] = Display2.encodeText("");
								index++;
								amount++;
								mainMenu.itemTexts[index] = new byte[teamName.length
										- amount];
								for (int z = amount; z < teamName.length; z++)
								{
									mainMenu.itemTexts[index][z - amount] = teamName[z];
								}
							}
							mainMenu.rightTexts[index] = Display2.encodeText("" + imgData[i][1]);
							index++;
							break;
						}

						mainMenu.itemTexts[index] = teamName;
						mainMenu.rightTexts[index] = Display2.encodeText("" + imgData[i][1]);
						index++;
						break;
					}
				}

			}
		}
		// Rows left over are filled with empty text so the menu always has exactly four entries.
		for (; index < 4; index++)
		{
			mainMenu.itemTexts[index] = Display2.encodeText("");
			mainMenu.rightTexts[index] = Display2.encodeText("");
		}
		Display2.closeTextBank(14);
		mainMenu.relayout();
		mainMenu.paddingLeft = 5;
	}

	private static void fillSquadRows()
	{
		for (int i = 0; i < 4; i++)
		{
			// Row code 3 marks a fallen member and 1 marks one at 10% of max HP or less. With
			// maxHp 95 the threshold is 9, because of integer division.
			itemMenu2.itemCodes[i] = gameState.slots[i].hp == 0 ? 3
					: (gameState.slots[i].hp <= (gameState.slots[i].maxHp / 10) ? 1 : 0);

			itemMenu2.itemTexts[i] = gameState.slots[i].name;
			itemMenu2.rightTexts[i] = Display2.encodeText(
					gameState.slots[i].hp
							+ "/"
							+ gameState.slots[i].maxHp);
		}

		itemMenu2.relayout();
		itemMenu2.paddingLeft = 5;
	}

	private void fillLevelRows()
	{
		int index = 0;
		// Eight skill levels with three skills each fill the 24 rows in level-major order. Row
		// index = level * 3 + skill.
		for (int i = 0; i < 8; i++)
		{
			activeCursor.headerTexts[i] = Display2.encodeText(
					"L" + (i + 1) + " "
							+ gameState.slots[activeSlot].charges[i] + "/"
							+ gameState.slots[activeSlot].maxCharges[i]);

			for (int K = 0; K < 3; K++)
			{
				byte status = gameState.slots[activeSlot].skills[i][K];
				// A skill is shown as unavailable when its table entry is 1, when status bit 0x40
				// is set on the slot, or when its level has no charges left.
				activeCursor.itemCodes[index] = GameScreen.textLines[status][0] == 1
						|| (gameState.slots[activeSlot].statusFlags & 0x40) != 0
						|| gameState.slots[activeSlot].charges[i] == 0
								? 1
								: 0;
				activeCursor.itemTexts[index] = Display2.getText(578 + 2 * status);

				// Icon 13 covers skill ids 1..32, icon 14 covers ids 33 and up, and id 0 shows no
				// icon.
				activeCursor.icons[index] = status >= 1 && status < 33 ? 13
						: (status >= 33 ? 14 : -1);
				index++;
			}
		}
		activeCursor.visibleRows = 0;
		activeCursor.relayout();
		focusIndex = -1;
	}

	private void fillStatRows()
	{
		for (int i = 0; i < 86; i++)
		{
			if (gameState.table[i][0] != 0)
			{
				// Items with a zero count, or of kind 4, 5 or 6, are listed but marked
				// unavailable.
				itemPanel.itemCodes[i] = (gameState.table[i][1] == 0
						|| gameState.table[i][0] == 4
						|| gameState.table[i][0] == 5
						|| gameState.table[i][0] == 6) ? 1 : 0;
				itemPanel.icons[i] = textWidths[gameState.table[i][0]][2];
				// A table value of 255 means there is no icon and is stored as -1.
				if (itemPanel.icons[i] == 255)
					itemPanel.icons[i] = -1;
				itemPanel.itemTexts[i] = Display2.getText(349 + 2
						* gameState.table[i][0]);
				itemPanel.rightTexts[i] = Display2.encodeText("" + gameState.table[i][1]);
			}
			else
			{
				itemPanel.icons[i] = -1;
				itemPanel.itemTexts[i] = Display2.encodeText("");
				itemPanel.rightTexts[i] = Display2.encodeText("");
			}
		}
		itemPanel.visibleRows = 0;
		itemPanel.relayout();
		itemPanel.wrapAround = false;

		for (int i = 0; i < slotCounts2.length; i++)
		{

			if (slotCounts2[i] == 0)
			{ // 无道具
				confirmMenu.itemTexts[i] = Display2.encodeText("");
				confirmMenu.icons[i] = -1;
			}
			else
			{
				confirmMenu.itemTexts[i] = Display2.getText(349 + 2
								* slotCounts2[i]);

				confirmMenu.icons[i] = textWidths[slotCounts2[i]][2];
			}

		}
		confirmMenu.visibleRows = 0;
		confirmMenu.relayout();
		confirmMenu.wrapAround = false;
		focusIndex = -1;
	}

}

/*
 * Runs a turn-based battle screen as a state machine that advances once per frame. getScreenId
 * updates the current state, handleInput reads keys for it, syncValue swaps menus when targetValue
 * differs from currentValue, and paint draws whatever that state needs. Setup runs on a background
 * thread through load() and run(), which step updateState through the loading stages, and states 7
 * and 32 wait until getLoadState reads 0. Each round the player picks a command for each party
 * slot, then shuffleOrder mixes party slots 0-3 and enemy rows (stored as row + 4) into turnOrder,
 * and states 8 to 42 take each actor through wind-up, animation and result. Pending HP changes sit
 * in enemyHpDelta (party) and damageTable (enemies), where 10000 marks a miss, and state 40
 * applies them together with the statuses queued in pendingStatuses. statusQueue uses one row
 * layout for both sides, and checkPhaseEnd ends the battle with a reward or defeat screen once
 * either side is out.
 */
import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameScreen implements Runnable {
	/**
	 * Weapon hit overlay sheet loaded in setup step 4. drawOverlayPair draws two images from it
	 * for each hit, and paint state 34 sets mirrorAxis on it for some overlay types and then puts
	 * it back to -1.
	 */
	public static SpriteSheet2 hitOverlaySprite;
	/**
	 * Cast glow sheet loaded in setup step 4. drawSkillCast uses row 0 for skill ids above 32 and
	 * row 1 for the rest.
	 */
	public static SpriteSheet2 castGlowSprite;
	/**
	 * Frame counter of the current skill animation. States 35 and 36 add one per frame, and
	 * paintScene draws frame cooldown - 1 only while it is positive. performAction sets it to -1
	 * for a caster with status 0x40, and state 32 picks state 37 instead of 35 while it is
	 * negative. Loader phase 2 and the no-skill item path set it to 0, and states 19 and 37 count
	 * it past 20 before moving on.
	 */
	public static int cooldown;
	/**
	 * Frames waited in state 28 before the closing bars start when baseIndex is 123; checkPhaseEnd
	 * resets it on victory.
	 */
	private short idleTicks;
	/**
	 * Result of calculateAttack: [0] total damage capped at 9999, [1] number of hits that landed,
	 * [2] number of critical hits. Paint states 33 and 34 flash the battle area white when [2] is
	 * non-zero at attackFrame 3.
	 */
	public static int[] actionResult=new int[3];

	/**
	 * Item ids of the active member's weapon, armor, helmet, shield and accessory.
	 * handleMenuAction case 2 fills them, shifting weapons by 7 and the rest by 48. A value of 0
	 * marks an empty slot, which equipMenu shows blank and will not accept.
	 */
	private int[] equippedItems=new int[5];
	/**
	 * Frames counted for the acting unit in state 32, reset to 0 in state 31. A skill caster holds
	 * until stepWait sees it pass 10, and an item user until state 32 sees it pass 10.
	 * drawSkillCast takes the glow frame from it.
	 */
	public static int actionCounter;
	/**
	 * Frames since the current attack started. State 8 resets it and states 33 and 34 raise it.
	 * drawOverlayPair and drawAttackEffect draw frame attackFrame - 1, and drawPanels(true) uses
	 * it as the backdrop tint amount.
	 */
	public static int attackFrame;
	/**
	 * Battle modifiers per party slot, reset by applyStatus and by setup step 3: [0] evasion from
	 * calcEvasion, [1] defense bonus, [2] hit bonus, [3] attack bonus, [4] magic defense, [6]
	 * resistance mask and [7] hit mode. calculateAttack halves the hit count at mode 0 and doubles
	 * it at mode 2. Buff effects in applyItemEffect cap [0] to [3] at 255.
	 */
	public static int[][] unitStats=new int[4][8];
	/**
	 * Global frame counter. getScreenId raises it once per call and wraps it to 0 at 14400. It
	 * drives blinking markers, sprite flicker, status icon frames and the wave drawing.
	 */
	public static int frameTick=0;
	/**
	 * Formation index. formationBytes holds 15 bytes per formation starting at baseIndex * 15.
	 * Byte 0 is the layout group, byte 1 is a flag that blocks escape and the auto-outcome roll,
	 * and byte 2 is the value rollOutcome subtracts. From byte 3 come up to four unit entries,
	 * each an id, a minimum count and a maximum count. baseIndex 123 skips the reward pages and
	 * waits before closing.
	 */
	public static int baseIndex;
	/**
	 * Stage background sheet, reloaded only when stageIndex changes. It is drawn into
	 * Display2.backGraphics, and every paint copies Display2.backImage, so a new tint shows only
	 * after drawSpriteEx redraws the backdrop there.
	 */
	public static SpriteSheet2 backdrop;
	/**
	 * Row of stageData for the current battle: column 0 picks the sheet pair to load, column 1 the
	 * image drawn and column 2 the palette.
	 */
	public static int stageIndex;

	/**
	 * Stage whose backdrop is currently loaded. The constructor sets -1 so that the first
	 * updateState always loads one.
	 */
	public static int level;
/**
 * Formation index passed to loadBattleSlots in setup step 2.
 */
private int phaseIndex;
	/**
	 * One enemy sprite sheet per formation unit entry (0 to 3), loaded by loadBattleSlots.
	 * enemyStats column 37 tells each enemy row which entry's sheet it uses.
	 */
	private static SpriteSheet2[] slotUnits;
	/**
	 * Name text for each formation unit entry, read from text bank 14 at 1132 + unit id.
	 */
	private static byte[][] labelTexts;
	/**
	 * Command per party slot: [0] kind, [1] target, [2] skill or item id. Kind 0 is fight, 1 skill
	 * and 2 item. Kind 3 is the fourth command, which walks the member back and rolls canEscape.
	 * Kind 4 means no action this round, and -1 marks a choice undone by cancelSelection.
	 */
	public static int[][] slotStates;
	/**
	 * Inventory item taken out for each slot while its command is pending. Cancelling puts it
	 * back, and state 7 decides whether it is finally consumed.
	 */
	private int[] reservedItems;
	/**
	 * Target cursor. When one enemy is targeted it is a position in groupMembers[currentGroup],
	 * the same array as visibleUnits, not an enemyStats row. When a party member is targeted it is
	 * a slot from 0 to 3.
	 */
	public static int columnIndex;
 /**
  * Frames during which getScreenId skips input and state updates. Most menu choices set it to 1,
  * which skips the next frame, and the auto-outcome panel sets it to 20.
  */
 public static int delayTicks;
/**
 * Target mode of the chosen command, taken from spellRecords[id][1], or 2 for fight. For a party
 * caster, 1 is every enemy, 2 one enemy, 4 the caster, 8 the whole party and 16 one party member.
 * handleInput and paint read it in state 5 to choose the cursor and the markers.
 */
public static int action;
 /**
  * Action panel entry last chosen (0 fight, 1 skill, 2 item, 3 the last entry). A back press in
  * state 5 returns to the menu this entry names.
  */
 public static int commandCursor;
	/**
	 * Animation frame per party slot for its pose in rowStates; poses 6, 9 and 11 use frameTick
	 * instead.
	 */
	public static byte[] frames;
	/**
	 * Pose per party slot; drawPartyMember draws image 30 + pose. The code sets 0 standing, 1 low
	 * HP or status, 2 status bit 1, 3 after fight or item, 4 stepping forward, 5 stepping back, 6
	 * after the fourth command, 7 attacking, 8 recoil, 9 after a skill, 10 using, 11 victory and
	 * 12 status bit 2.
	 */
	public static byte[] rowStates;

/**
 * Eight status entries per unit. Rows 0 to 3 are party slots and enemy row i uses row i + 4, so 13
 * rows cover up to nine enemies. Entry 0 holds the newest status, and it is the one
 * drawStatusIcons shows.
 */
public static byte[][] statusQueue;
 /**
  * Statuses queued by calculateAttack while hits land, in the same 13-row layout as statusQueue,
  * and applied in state 40. pendingCounts holds how many entries each row has, and state 8 clears
  * it.
  */
 public static byte[][] pendingStatuses;
 public static byte[] pendingCounts;
 /**
  * Display flag bits per party slot. Bit value 2 draws an extra copy 12 px to the right on two of
  * every four ticks. Bit value 4 hides the sprite on two of every eight ticks. The other bits pick
  * a tint in tintPartySprite. A write such as 8 | flags & 6 replaces the tint bits but keeps those
  * two.
  */
 public static int[] flags;
/**
 * Horizontal shift per party slot, subtracted from the draw x, so positive values move the sprite
 * left toward the enemies. stepForward stops it at 24, and the fourth command walks it to -12.
 */
public static short[] offsetX;
	/**
	 * Vertical shift per party slot, stored as a byte. stepRecoil's moves leave it where it
	 * started.
	 */
	public static byte[] offsetY;
	/**
	 * Set for a slot whose command kind is 3 when its pose is chosen; updateSlotPoses clears it
	 * for every slot each frame.
	 */
	public static boolean[] slotActed;
 /**
  * Party slot currently entering a command.
  */
 public static int activeSlot;
 /**
  * Frame counter shared by updateEnemyActionPhase and updateLeadEnemyAnimation. drawEnemyFlash and
  * drawLeaderFlash read it as the distortion step.
  */
 public static int enemyTurnFlag;
 /**
  * Slot the command phase moves to next. findNextMember writes -1 when no later member can act and
  * -2 when no earlier one can, and state 2 reads the result.
  */
 public static int nextActor;
	/**
	 * Hits landed in the current attack. paint uses it to choose the overlay variant, and
	 * drawHitCount shows it.
	 */
	public static int hitsLanded;
 /**
  * Vertical offset subtracted from damage and hit-count text while stepShake runs.
  */
 public static int shakeOffset;
 /**
  * Step counter of stepShake, from 0 to 7.
  */
 public static int shakeTicks;
	/**
	 * Pending HP change for each of the four party slots: positive is damage, negative is healing,
	 * 10000 is a miss and 0 is nothing. States 23 and 40 subtract it from hp and then clear it.
	 */
	public static int[] enemyHpDelta;
 /**
  * Pending HP change per enemy row, with the same meaning as enemyHpDelta, applied to enemyStats
  * column 23.
  */
 public static int[] damageTable;
	/**
	 * Stat gains per party slot, gathered by applyRewards and added by applyGrowth when the battle
	 * closes: [0] max HP, [1] strength, [2] agility and evasion, [3] intellect, [4] vitality, [5]
	 * luck. A [0] value of 999 means the member is already at the 999 cap.
	 */
	public static int[][] growthTable;
	/**
	 * Menu memory per slot: [0] is the last action panel entry and [1] the last sub-menu entry.
	 * [1] is stored as result - 100, a negative value, when it came from equipMenu, so that
	 * syncValue reopens that menu.
	 */
	private static int[][] lastChoices;
 /**
  * Actors of one round: 0 to 3 are party slots and 4 or more are enemy row + 4. Every enemy row is
  * included, and rows that are absent or knocked out skip their turn in advanceTurn because their
  * status has bit 0.
  */
 public static int[] turnOrder;
/**
 * Position in turnOrder of the current actor; reaching turnOrder.length ends the round in state
 * 23.
 */
public static int turnIndex;
	/**
	 * Set by rollOutcome. Every enemy loses its turn, escape always succeeds, and paint state 29
	 * shows panel 10. It is cleared at the end of the round.
	 */
	public static boolean autoBattle;
	/**
	 * Set by rollOutcome. Every party member loses its turn, state 29 goes straight to turn
	 * resolution, and paint shows panel 9. It is cleared at the end of the round.
	 */
	public static boolean autoLose;
 public static Graphics canvasGraphics;
	/**
	 * Unit table from chunk 15, with 22 columns per unit. Column 0 goes to enemyStats column 3,
	 * and columns 4 to 21 go to enemyStats columns 5 to 22. Column 1 is the size class (0, 1 or 2)
	 * used for layout and text offsets, column 2 picks the sprite pair and column 3 the default
	 * palette.
	 */
	public static short[][] slotData;
	/**
	 * 39 columns per enemy row. Among them: 0 unit id, 1 and 2 x and y, 3 action table row, 5
	 * experience, 6 money, 7 max HP, 8 the value decideAction calls enemyLevel, 9 chosen skill, 10
	 * evasion, 11 defense, 12 hits, 13 accuracy, 14 attack, 15 critical rate, 16 and 17 status
	 * element and status on hit, 18 race bits, 19 magic defense, 20 weakness, 21 resistance, 22
	 * overlay image, 23 HP, 24 status bits, 25 hit mode, 26 present flag, 28 and 29 skill cursors,
	 * 30 action kind, 31 target, 32 action frame count, 37 formation entry.
	 */
	public static int[][] enemyStats;
	/**
	 * Pages of the victory text built by applyRewards. Experience and money come first, then, for
	 * each member that levelled, a name page, an HP page and one page per other gain.
	 */
	public static byte[][] rewardPages;
	/**
	 * Reward page shown in state 26.
	 */
	public static int rewardPage;
 /**
  * Height of the black bars clearBorders draws at the top and bottom in state 28. It grows by 10
  * per frame until it covers the battle area.
  */
 public static int borderHeight;
	/**
	 * Set in state 31 on some missed enemy attacks. State 32 then picks state 34 even when no hit
	 * landed, and paint draws overlay 10 on the target.
	 */
	public boolean critical;
	/**
	 * Paged menus: enemyMenu lists enemy names with counts on the left, and squadMenu lists member
	 * names and HP on the right. actionPanel holds the four commands, skillMenu eight levels of
	 * three skills, itemPanel the 86 inventory rows and equipMenu the five equipped items.
	 */
	static PagedMenu enemyMenu;
	static PagedMenu squadMenu;
	static PagedMenu actionPanel;
	static PagedMenu skillMenu;
	static PagedMenu itemPanel;
	static PagedMenu equipMenu;

	/**
	 * Text id that paint draws as a panel at the top, unless it is -1 or the state is 5. Menus set
	 * it to the description of the highlighted entry.
	 */
	int focusIndex;
	/**
	 * Half the screen width; the backdrop is drawn at this x.
	 */
	public static int centerX;
	/**
	 * Passed by drawEnemy to drawEnemySprite as its detailed flag: true draws enemies with the
	 * wave effect, false draws them plainly.
	 */
	public static boolean paused = false;
	/**
	 * Per party slot copy of flags without bit values 2 and 4. It is saved when a hit mode change
	 * replaces the tint and restored when the mode returns to 1.
	 */
	public static int[] enemyHp;
	/**
	 * Twelve rows of two bytes indexed by jobId. applyRewards adds them to hitRate and
	 * magicDefense at each level gained.
	 */
	static byte[][] monsterData;
	/**
	 * Level growth table from chunk 4, indexed [jobId % 6][level - 1]. Columns 0 to 5 force a gain
	 * of the matching growthTable stat, and columns 6 to 13 add to the max spell charges.
	 */
	public static byte[][][] skillData;
	/**
	 * Enemy action tables from chunk 16; enemyStats column 3 picks the row. Column 0 is the chance
	 * out of 129 of using the first skill list and column 1 of using the second. The lists start
	 * at column 2 and at column 11, and 255 marks an empty entry.
	 */
	public static short[][] equipData;

	/**
	 * Layout group 0 to 4 from formation byte 0; loadBattleSlots uses it to pick the number of
	 * enemy rows and the spawn positions.
	 */
	public static int currentGroup;
	/**
	 * Per layout group, from chunk 21. groupMembers lists enemy rows in draw and cursor order.
	 * eventBytes, of the same length, lists cursor positions in the order the second pair of
	 * cursor keys follows.
	 */
	public static byte[][] groupMembers;
	/**
	 * Same array as groupMembers[currentGroup]; every enemy draw loop walks it.
	 */
	public static byte[] visibleUnits;

	public static byte[][] eventBytes;
	/**
	 * Cursor positions in groupMembers[currentGroup] whose enemy is present, built by
	 * findGroupFlagged at the start of each round.
	 */
	public static int[] enemyIds;
	/**
	 * Nine x, y spawn points for layout 0, used in row order.
	 */
	public static final byte[][] spawnPatternsLarge=new byte[][]{
			{10,58},{10,16},{10,100},
			{46,58},{46,16},{46,100},
			{82,58},{82,16},{82,100},
	};

	/**
	 * Eight spawn points for layout 1: rows 0 and 1 take units with a non-zero size class, rows 2
	 * to 7 take the others.
	 */
	public static final byte[][] spawnPatternsMedium=new byte[][]{
			{5,12},{5,76},
			{60,58},
			{60,16},{60,100},
			{95,58},
			{95,16},{95,100}
	};

	/**
	 * Four spawn points for layout 2.
	 */
	public static final byte[][] spawnPatternsSmall=new byte[][]{
			{10,12},{10,76},
			{60,12},{60,76}
	};

	/**
	 * Set at cooldown 30 of skills 55 and 71 and cleared when the animation ends. Until it is set,
	 * paint shakes the screen for those skills; after that the normal scene is drawn.
	 */
	private boolean busy;
	private boolean dialogActive;
	/**
	 * Three bytes per stage from chunk 22; see stageIndex for the column meanings.
	 */
	private static byte[][] stageData;
	/**
	 * Colours from chunk 23, indexed by flags bit number in tintPartySprite.
	 */
	public static int[] bonusTable;
	/**
	 * Index of the first party member whose status has neither bit 0 nor bit 1 set, computed when
	 * the action panel opens. cancelSelection does nothing while activeSlot is at or below it.
	 */
	public static int  maxSlot;
	/**
	 * Battle music id. getScreenId restarts it every tenth frame when it is not playing, except in
	 * the end states 26 to 28.
	 */
	public static int musicId;
	/**
	 * Background loader. load() starts the thread once and sets the job. loadState is 0 when idle,
	 * 1 while busy, 2 after a failure and -2 once stopped.
	 */
	private static Thread loaderThread;
	private static int loadState;
	/**
	 * Loop flag of run(). It is volatile because the loader thread reads it while the game thread
	 * writes it.
	 */
	private static volatile boolean loading;
	private static volatile int loadPhase;

	private static volatile int loadArg;
	/**
	 * Set once state 0 has started the loader with load(3, 0); setup step 100 clears it for the
	 * next battle.
	 */
	private static boolean initDone;
	/**
	 * lockA guards starting and stopping the loader thread; lockB guards updates of loadState,
	 * loadPhase and loadArg.
	 */
	private static Object lockA;
	private static Object lockB;

	static {
		// Creates the four-entry arrays for formation entries and party slots once per class load;
		// the constructor builds the table data and the per-battle arrays.
		slotUnits=new SpriteSheet2[4];
		labelTexts=new byte[4][];
		rowStates=new byte[]{0,0,0,0};
		activeSlot=0;
		enemyTurnFlag=0;
		nextActor=0;
		shakeOffset=0;
		shakeTicks=0;
		lastChoices=new int[4][2];
		lockA=new Object();
		lockB=new Object();
	}

	/**
	 * Moves each non-zero entry into an empty entry just before it, in one left-to-right pass over
	 * every row. A gap at the front closes fully, so {0,A,B} becomes {A,B,0}. Each entry moves at
	 * most one place per call, so {0,0,A} becomes {0,A,0}.
	 */
	private static void compactSlots(){
		for(int i=0;i<statusQueue.length;i++){
			for(int j=1;j<8;j++){
				if(statusQueue[i][j]!=0&&statusQueue[i][j-1]==0){
					statusQueue[i][j-1]=statusQueue[i][j];
					statusQueue[i][j]=0;
				}
			}
		}
	}
/**
 * Adds one status to a unit; slots 0 to 3 are party members and 4 or more are enemy row + 4. A
 * status already in the queue is ignored. On a party member, status bits 0 or 1 replace every
 * other status and reset the slot's tint and modifiers, while other statuses are ORed in and
 * pushed onto the front of the queue.
 */
private static void applyStatus(byte status, int slot) {
		for(int i=0;i<8;i++)
			if (statusQueue[slot][i] == status) return;
		if (slot < 4) {
			// Bits 0 and 1 knock the member out: the queue is emptied and the member keeps only
			// this status. HP goes to 0 only for status 1.
			if((status&3)!=0) {
				for (int i = 0; i < statusQueue[slot].length; i++)
						statusQueue[slot][i] =0;
				flags[slot]=0;
				enemyHp[slot]=0;
				tintPartySprite(slot);
				unitStats[slot][2] = 0;
				unitStats[slot][1]=0;
				// Same defaults as setup step 3.
				unitStats[slot][0]=calcEvasion(slot);
				unitStats[slot][6]=getElementMask(slot);
				unitStats[slot][4]=gameState.members[slot].magicDefense;
				unitStats[slot][3] = 0;
				unitStats[slot][5]=0;
				unitStats[slot][7]=1;
				statusQueue[slot][0] = status;
				gameState.members[slot].status = status;
				if (status == 1) gameState.members[slot].hp = 0;
			}
			else {
				gameState.members[slot].status |= status;
				for(int i=6;i>=0;i--){
					// The loop moves entries up one place from the end so entry 0 is free for the
					// new status; anything in entry 7 is kept, not dropped.
					if(statusQueue[slot][i]!=0 && statusQueue[slot][i+1]==0){
						statusQueue[slot][i+1]=statusQueue[slot][i];
						statusQueue[slot][i]=0;
					}
				}
			}
			// Bits 0x33 (0x01, 0x02, 0x10, 0x20) cancel the member's command for this round; kind
			// 4 makes state 32 skip the turn.
			if((status&0x33)!=0)slotStates[slot][0]=4;
			statusQueue[slot][0]=status;
		} else {
			// An enemy hit by bit 0 or 1 drops to 0 HP and is recorded as status 1, whatever value
			// was passed.
			if((status&3)!=0){
				enemyStats[slot - 4][23]=0;
				status=1;
			}
			// status is a byte, so a value such as -128 sign-extends and sets every bit from 0x80
			// up in column 24. The & ~0x7f tests elsewhere read those bits as one state, and such
			// values return here without entering the queue.
			enemyStats[slot - 4][24]|=status;
			if((status&0xFFFFFF80)!=0)return;
			// With all eight entries filled nothing moves, and the new status overwrites entry 0.
			for(int i=6;i>=0;i--){
				if(statusQueue[slot][i]!=0 && statusQueue[slot][i+1]==0){
					statusQueue[slot][i+1]=statusQueue[slot][i];
					statusQueue[slot][i]=0;
				}
			}
			statusQueue[slot][0]=status;
		}
		
	}

	/**
	 * Removes one status. Every matching entry is cleared and compacted, then the unit's status
	 * bits are rebuilt as the OR of what is left in its queue. For a party slot the pose is then
	 * set again from the command kind, the same way stepAttack does.
	 */
	private static void removeStatus(byte status, int slot) {
		for(int i=0;i<8;i++)
			if(statusQueue[slot][i]==status){
				statusQueue[slot][i]=0;
				// compactSlots runs over every row, not only this unit's.
				compactSlots();
			}
		if (slot < 4) {
			gameState.members[slot].status = 0;
			for (int i=0;i<statusQueue[slot].length;i++)
				gameState.members[slot].status|=statusQueue[slot][i];
			if(slotStates[slot][0]!=0&&slotStates[slot][0]!=2){
				if(slotStates[slot][0]==1)rowStates[slot]=9;
				else if(slotStates[slot][0]==3){
					slotActed[slot]=true;
					rowStates[slot]=6;
				}
				else rowStates[slot]=0;
			}
			else rowStates[slot]=3;
		}
		else{
			// Column 24 is rebuilt only from queued entries, so bits above 0x7f, which applyStatus
			// never queues, are cleared here.
			enemyStats[slot-4][24]=0;
			for (int i=0;i<statusQueue[slot].length;i++)
				enemyStats[slot-4][24]|=statusQueue[slot][i];
		}
	}

	/**
	 * Counts present enemies (column 26 == 1) over all rows, then lists their positions within
	 * groupMembers[currentGroup]. The result becomes enemyIds, the stops for the one-enemy cursor.
	 * Example: groupMembers row {2,0,1} with rows 0 and 1 present gives {1,2}.
	 */
	private static int[] findGroupFlagged(){
		int count=0;
		for(int i=0;i<enemyStats.length;i++)if(enemyStats[i][26]==1)count++;
		int[] indices=new int[count];
		count=0;
		for(int i=0;i<groupMembers[currentGroup].length;++i)
			if(enemyStats[groupMembers[currentGroup][i]][26]==1)indices[count++]=i;
		return indices;
	}
	/**
	 * Lists the enemy rows that are present (column 26 == 1). Callers pick from it with a modulo
	 * by its length, so they need at least one present enemy.
	 */
	private static int[] findFlaggedIndices(){
		int count=0;
		for(int i=0;i<enemyStats.length;i++)if(enemyStats[i][26]==1)count++;
		int[] indices=new int[count];
		count=0;
		for(int i=0;i<enemyStats.length;++i)
			if(enemyStats[i][26]==1)indices[count++]=i;
		return indices;
	}

	/**
	 * Works out the result of the current party actor's command before any animation plays,
	 * storing the numbers in damageTable or enemyHpDelta for state 40 to apply. Fight, and skills
	 * or items aimed at one enemy, retarget to a random present enemy when the chosen one is gone.
	 */
	private static void performAction(){
		// Reads the slotStates row of the slot at turnOrder[turnIndex]; state 31 calls this only
		// for values below 4.
		int skillId=slotStates[turnOrder[turnIndex]][2];
		int target=slotStates[turnOrder[turnIndex]][1];
		switch(slotStates[turnOrder[turnIndex]][0]){
			case 0:
				if(enemyStats[target][26]!=1){
					int[] flaggedIndices=findFlaggedIndices();
					slotStates[turnOrder[turnIndex]][1]=flaggedIndices[(random.nextInt()>>>1)%flaggedIndices.length];
					target=slotStates[turnOrder[turnIndex]][1];
				}
				calculateAttack(true,false,turnOrder[turnIndex],target);
				// Zero landed hits store 10000, the miss marker that drawDamageNumbers shows as
				// text 19; hitsLanded also decides the overlay paint draws.
				if((hitsLanded=actionResult[1])==0)damageTable[target]=10000;
				else damageTable[target]=actionResult[0];
				return;
			case 1:
				// A caster with status 0x40 loses the spell before any charge is spent; the
				// negative cooldown makes state 32 choose state 37.
				if((gameState.members[turnOrder[turnIndex]].status&0x40)!=0){cooldown=-1;return;}
				// The charge slot is (skillId-1)%32/4, so skillId 1 to 4 use slot 0, skillId 5 to 8 use slot
				// 1, and skillId 33 wraps back to slot 0.
				gameState.members[turnOrder[turnIndex]].charges[(skillId-1)%32/4]--;
				// spellRecords[id][1] is the target mode: 1 every enemy, 8 every party slot, 2 one
				// enemy, and anything else one party slot. computeSkillEffect gets 2 for an enemy
				// target and 0 for a party one.
				if(spellRecords[skillId][1]==1){
					for(int i=0;i<enemyStats.length;i++)
						damageTable[i]=computeSkillEffect((byte)2, i, skillId);
				}
				else if(spellRecords[skillId][1]==8){
					for(int i=0;i<enemyHpDelta.length;i++)
						enemyHpDelta[i]=computeSkillEffect((byte) 0, i, skillId);
				}
				else if(spellRecords[skillId][1]==2){
					if(enemyStats[target][26]!=1){
						int[] flaggedIndices=findFlaggedIndices();
						slotStates[turnOrder[turnIndex]][1]=flaggedIndices[(random.nextInt()>>>1)%flaggedIndices.length];
						target=slotStates[turnOrder[turnIndex]][1];
					}
					damageTable[target]=computeSkillEffect((byte)2, target, skillId);

					return;
				}
				else enemyHpDelta[target]=computeSkillEffect((byte) 0, target, skillId);
				return;

			case 2:
				// Items run the skill that findItemSkill maps them to; an item that maps to 0
				// leaves every pending value untouched.
				if((skillId=findItemSkill(skillId))==0)return;
				if(spellRecords[skillId][1]==1){
					for(int i=0;i<enemyStats.length;i++)
						damageTable[i]=computeSkillEffect((byte)2, i, skillId);
				}
				else if(spellRecords[skillId][1]==8){
					for(int i=0;i<enemyHpDelta.length;i++)
						enemyHpDelta[i]=computeSkillEffect((byte) 0, i, skillId);
				}
				else if(spellRecords[skillId][1]==2){
					if(enemyStats[target][26]!=1){
						int[] flaggedIndices=findFlaggedIndices();
						slotStates[turnOrder[turnIndex]][1]=flaggedIndices[(random.nextInt()>>>1)%flaggedIndices.length];
						target=slotStates[turnOrder[turnIndex]][1];
					}
					damageTable[target]=computeSkillEffect((byte)2, target, skillId);
					return;
				}
				else enemyHpDelta[target]=computeSkillEffect((byte) 0, target, skillId);
				return;

			default:
				return;
		}
	}
	/**
	 * Rolls whether a party member escapes. The member's agility + luck + intellect is set against
	 * the average, over present enemies, of ((column 8 - 100) >> 4) + evasion. Example: column 8
	 * of 132 and evasion 10 give 2 + 10 = 12. A member total of 30 then escapes when a roll from 0
	 * to 29 beats a roll from 0 to 11.
	 */
	private static boolean canEscape(int slot){
		if(autoBattle)return true;
		// Formation byte 1 equal to 1 blocks escape.
		if((formationBytes[baseIndex*15+1]&0xFF)==1)return false;
		int slotEsc=gameState.members[slot].agility+gameState.members[slot].luck+gameState.members[slot].intellect;
		int enemyEsc=0;
		int[] flaggedIndices=findFlaggedIndices();
		for(int i=0;i<flaggedIndices.length;i++){
			enemyEsc+=(enemyStats[flaggedIndices[i]][8]-100)>>4;
			enemyEsc+=enemyStats[flaggedIndices[i]][10];
		}
		enemyEsc/=flaggedIndices.length;
		// Both rolls use an unsigned shift so the remainder is never negative. An enemy total of 0
		// rolls as 1 (always 0), like -1 does; slotEsc being 0 would throw an ArithmeticException.
		if(enemyEsc==0)enemyEsc=1;
		if(((random.nextInt()>>>1)%slotEsc)>((random.nextInt()>>>1)%enemyEsc))return true;
		return false;
	}
	/**
	 * Counts the frames of an enemy action in column 32, which state 31 resets to 0. It returns
	 * false and counts up until the column reaches turns, so checkCounter(5) first returns true on
	 * its sixth call.
	 */
	private static boolean checkCounter(int turns){
		if(enemyStats[turnOrder[turnIndex]-4][32]<turns*1){
			enemyStats[turnOrder[turnIndex]-4][32]++;
			return false;
		}
		return true;
	}




	/**
	 * Checked every frame in states 23, 40 and 42. The party is out when every member has status
	 * bit 0 or 1. The enemies are out when every row has bit 0 or 1 and its present flag cleared,
	 * which updateEnemyActionPhase does after the knock-out fade.
	 */
	private void checkPhaseEnd(){
		int slotCount=1;
		for(int i=0;i<gameState.members.length;i++)
			if((gameState.members[i].status&3)==0)slotCount=0;
		// Defeat: saves, plays the defeat sound, refreshes the squad panel and goes to state 27,
		// whose panel waits for a key.
		if(slotCount!=0){
			saveGameState(null,3);
			playSound(0,18);
			setHints(153,-1);
			targetValue=27;fillSquadRows();
		}
		int enemyCount=1;
		for(int i=0;i<enemyStats.length;i++)
			if((enemyStats[i][24]&3)==0||enemyStats[i][26]==1)enemyCount=0;
		// Victory: builds the reward pages and goes to state 26, or straight to the closing state
		// 28 for formation 123, which shows no pages.
		if(enemyCount!=0){
			rewardPage=0;
			applyRewards();

			idleTicks=0;
			
			if(baseIndex==123){
				targetValue=28;
			}
			else {playSound(0,16);
				targetValue=26;
			}
		}
	}
	/**
	 * Places the target cursor for a new selection: mode 2 starts on the first present enemy
	 * position, mode 4 on the caster, and every other mode at 0.
	 */
	private static void setTargetFromMode(int mode){
		columnIndex=0;
		if(mode==2)
			columnIndex=enemyIds[0];
		else if(mode==4)
			columnIndex=activeSlot;
	}





	/**
	 * Adds the stat gains that applyRewards gathered; it runs when the battle closes in state 28.
	 * Max HP is capped at 999, and agility growth is added to evasion as well.
	 */
	private static void applyGrowth(){
		for(int i=0;i<4;i++){
			gameState.members[i].maxHp+=growthTable[i][0];
			if(gameState.members[i].maxHp>999)gameState.members[i].maxHp=999;
			gameState.members[i].strength+=growthTable[i][1];
			gameState.members[i].agility+=growthTable[i][2];
			gameState.members[i].evasion+=growthTable[i][2];
			gameState.members[i].intellect+=growthTable[i][3];
			gameState.members[i].vitality+=growthTable[i][4];
			gameState.members[i].luck+=growthTable[i][5];
		}
	}
	/**
	 * Shares out experience and money from knocked-out enemies and runs level-ups. It first counts
	 * how many reward pages are needed, then builds them. Experience is split between members
	 * whose status lacks bits 0 and 1, rounded down with a minimum of 1, so 75 from two enemies
	 * over 3 members gives 25 each. Money is not split.
	 */
	private static void applyRewards(){
		int slots=0,growths=0,xp=0,bank=0;
		for(int i=0;i<enemyStats.length;i++)
			if((enemyStats[i][24]&1)!=0){
				xp+=enemyStats[i][5];
				bank+=enemyStats[i][6];
				// Any knocked-out enemy reserves the two pages for experience and money.
				growths=2;
			}
		for(int i=0;i<4;i++)
			if((gameState.members[i].status&3)==0)slots++;
		// Divides by the number of standing members, so at least one must be standing.
		if((xp/=slots)==0)xp=1;
		for(int i=0;i<4;i++){
			if((gameState.members[i].status&3)!=0)continue;
			
			gameState.members[i].experience+=xp;
			if(gameState.members[i].experience>999999)gameState.members[i].experience=999999;

			// Levels may rise several times from one reward, stopping at level 50; experienceTable is
			// indexed by level-1, so level must be at least 1.
			while(gameState.members[i].level<50&&gameState.members[i].experience>=experienceTable[gameState.members[i].level-1]){
				// Each level gained rolls six stat gains: a non-zero skillData flag for that level
				// forces the gain, otherwise it has a 1 in 8 chance. A granted HP gain is 20 to
				// 24. Every level also adds (vitality + vitality gain) / 4 + 1, so vitality 12
				// with no gain adds 4.
				if(skillData[gameState.members[i].jobId%6][gameState.members[i].level-1][0]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][0]+=((random.nextInt()>>>1)%5)+20;
				if(skillData[gameState.members[i].jobId%6][gameState.members[i].level-1][1]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][1]++;
				if(skillData[gameState.members[i].jobId%6][gameState.members[i].level-1][2]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][2]++;
				if(skillData[gameState.members[i].jobId%6][gameState.members[i].level-1][3]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][3]++;
				if(skillData[gameState.members[i].jobId%6][gameState.members[i].level-1][4]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][4]++;
				if(skillData[gameState.members[i].jobId%6][gameState.members[i].level-1][5]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][5]++;
				growthTable[i][0]+=((gameState.members[i].vitality+growthTable[i][4])/4)+1;
				gameState.members[i].hitRate+=monsterData[gameState.members[i].jobId][0];
				gameState.members[i].magicDefense+=monsterData[gameState.members[i].jobId][1];
				// Only jobs 3 and up gain max spell charges, each capped at 9, read from skill columns
				// 13 down to 6.
				if(gameState.members[i].jobId>=3)
					for(int j=0;j<8;j++){
						gameState.members[i].maxCharges[j]+=skillData[gameState.members[i].jobId%6][gameState.members[i].level-1][13-j];
						if(gameState.members[i].maxCharges[j]>9)gameState.members[i].maxCharges[j]=9;
					}
				gameState.members[i].level++;
			}
			if(growthTable[i][0]!=0){
				// The HP gain is trimmed so that max HP does not pass 999. A member already at 999
				// gets the marker 999 and one page (name only); others get two pages (name and
				// HP).
				if(growthTable[i][0]+gameState.members[i].maxHp>999)growthTable[i][0]=999-gameState.members[i].maxHp;
				if(gameState.members[i].maxHp==999){
					growths++;
					growthTable[i][0]=999;
				}
				else growths+=2;
			}
			// One more page for each non-zero gain of another stat.
			for(int j=1;j<growthTable[i].length;j++)
				if(growthTable[i][j]!=0)growths++;
		}
		rewardPages=new byte[growths][];
		growths=0;
		Display2.setArg(2,""+xp);
		Display2.setArg(3,""+bank);
		// Messages 0 and 1 use arguments 2 and 3 set just above: the experience each member got
		// and the total money.
		rewardPages[growths++]=Display2.getMessage(0);
		rewardPages[growths++]=Display2.getMessage(1);
		gameState.money+=bank;
		setHints(baseIndex==123?-1:153,-1);

		if(gameState.money>999999)gameState.money=999999;
		for(int i=0;i<4;i++)
			if(growthTable[i][0]!=0){
				Display2.setArg(1,gameState.members[i].name);
				rewardPages[growths++]=Display2.getMessage(2);
				// The 999 marker skips the HP page.
				if(growthTable[i][0]<999){
					Display2.setArg(4,""+growthTable[i][0]);
					rewardPages[growths++]=Display2.getMessage(3);
				}
				if(growthTable[i][1]!=0)rewardPages[growths++]=Display2.getMessage(4);
				if(growthTable[i][2]!=0)rewardPages[growths++]=Display2.getMessage(5);
				if(growthTable[i][3]!=0)rewardPages[growths++]=Display2.getMessage(6);
				if(growthTable[i][4]!=0)rewardPages[growths++]=Display2.getMessage(7);
				if(growthTable[i][5]!=0)rewardPages[growths++]=Display2.getMessage(8);
			}
		
	}
	/**
	 * Starts a round. turnOrder is filled with 0, 1, 2 and so on, then two random positions are
	 * swapped 17 times (a position may be swapped with itself), and turnIndex returns to 0.
	 */
	private static void shuffleOrder(){
		turnIndex=0;
		for(int i=0;i<turnOrder.length;i++)turnOrder[i]=i;
		for(int i=0;i<17;++i){
			int swap1=((random.nextInt()>>>1)%turnOrder.length);
			int swap2=((random.nextInt()>>>1)%turnOrder.length);
			int backup=turnOrder[swap1];
			turnOrder[swap1]=turnOrder[swap2];
			turnOrder[swap2]=backup;
		}
	}
	/**
	 * Starts the turn at turnIndex. A party member or enemy that is disabled, or whose side lost
	 * its turns to the auto outcome, only gets its recovery rolls, and the index moves on;
	 * targetValue stays 8, so the next frame runs the next actor. Otherwise the loader is given a
	 * job and the state goes to 31.
	 */
	private void advanceTurn(){
		if(turnOrder[turnIndex]<4){
			// Slots with disabling status bits lose their turn; bit 0x10 clears at 25% per turn
			// and bit 0x20 clears when maxHp minus a roll of 0 to 80 stays at least 1.
			if((gameState.members[turnOrder[turnIndex]].status&0x33)!=0||autoLose){
				if((gameState.members[turnOrder[turnIndex]].status&0x10)!=0){
					if((random.nextInt()>>>1)%100<25){
						removeStatus((byte)0x10,turnOrder[turnIndex]);
							}
				}
				if((gameState.members[turnOrder[turnIndex]].status&0x20)!=0){
					if(gameState.members[turnOrder[turnIndex]].maxHp-((random.nextInt()>>>1)%81)>=1)removeStatus((byte)0x20,turnOrder[turnIndex]);
				}
				if(++turnIndex>=turnOrder.length)targetValue=23;
				return;
			}
			switch(slotStates[turnOrder[turnIndex]][0]){
				// Fight asks the loader for phase 1 with the weapon's column 0; state 32 waits
				// until the loader is idle again.
				case 0:load(1,weaponRecords[gameState.members[turnOrder[turnIndex]].weapon][0]);break;
				
			}
			targetValue=31;return;
		}
		else {
			// Enemies skip their turn when they have bits 0x33 or during autoBattle. Absent rows
			// were given status 1 in setup, so they always skip here. For enemies, bit 0x10 clears
			// at 10% per turn.
			if((enemyStats[turnOrder[turnIndex]-4][24]&0x33)!=0||autoBattle){
				if((enemyStats[turnOrder[turnIndex]-4][24]&0x10)!=0){
					if((random.nextInt()>>>1)%100<10){
						
						removeStatus((byte)0x10,turnOrder[turnIndex]);
					}
				}
				if((enemyStats[turnOrder[turnIndex]-4][24]&0x20)!=0){
					if(enemyStats[turnOrder[turnIndex]-4][7]-((random.nextInt()>>>1)%81)>=1)removeStatus((byte)0x20,turnOrder[turnIndex]);
				}
				if(++turnIndex>=turnOrder.length)targetValue=23;
				return;
			}
		}

		// decideAction fills columns 30 (action kind), 31 (target) and 9 (skill). Action kinds 1
		// and 2 are skills and ask the loader for the skill's animation sheet,
		// spellRecords[skill][5].
		decideAction(turnOrder[turnIndex]-4);
		if(enemyStats[turnOrder[turnIndex]-4][30]==1||enemyStats[turnOrder[turnIndex]-4][30]==2)
			load(2,spellRecords[enemyStats[turnOrder[turnIndex]-4][9]][5]);
		targetValue=31;
	}
	
	private static int findItemSkill(int id){
		// Ids 1 to 3 map to fixed effects 91 to 93, ids 7 to 47 read weaponRecords row id-7, ids
		// 48 and up read armorRecords row id-48, and anything else gives 0.
		id=(id==1)?91:(id==2)?92:(id==3)?93:(id>=7&&id<48)?weaponRecords[id-7][5]:(id>=48)?armorRecords[id-48][3]:0;
		return id;
	}

    // Applies the effect of an item to a party slot, or to an enemy slot when bit 2 of targetFlags is set
    private static void applyItemEffect(byte targetFlags, int slot, int itemId) {
        // Applies the effect once the animation has finished, in state 35 or 36. A pending value
        // of 10000 (missed) or 0 (nothing happened, for example a knocked-out target) skips it.
        // Bit value 2 of targetFlags selects damageTable and enemy rows; otherwise enemyHpDelta
        // and party slots are used.
        if ((targetFlags & 2) != 0) {
            if (damageTable[slot] == 10000 || damageTable[slot] == 0) {
                return;
            }
        } else if (enemyHpDelta[slot] == 10000 || enemyHpDelta[slot] == 0) {
            return;
        }
        // spellRecords[id][4] is the effect type, and column 2 holds its amount or status bits.
        // Non-damage effects set the pending number to 0 so that no number is drawn. 10000 is
        // written where the effect cannot apply, such as a hit mode already at its limit.
        switch (GameScreen.spellRecords[itemId][4]) {
            case 3:
            case 18:
                if ((targetFlags & 2) != 0) {
                    // Enemy slots share statusQueue rows with the party, offset by 4, so enemy 0 uses
                    // row 4; the status therefore goes on slot + 4.
                    applyStatus((byte) GameScreen.spellRecords[itemId][2], slot + 4);
                    damageTable[slot] = 0;
                    break;
                }
                applyStatus((byte) GameScreen.spellRecords[itemId][2], slot);
                // When bit 0 of the item's value is set, the member's hp is also set to 0
                // and the status display is refreshed.
                if ((GameScreen.spellRecords[itemId][2] & 1) != 0) {
                    GameScreen.gameState.members[slot].hp = 0;
                    updateSlotPoses();
                }
                enemyHpDelta[slot] = 0;
                break;
            // Type 4 lowers the hit mode one step (enemy column 25, party unitStats[slot][7]) and
            // refuses at 0. Going from 2 to 1 drops tint bit 0x100 and restores the saved flags.
            // Going from 1 to 0 saves the tint bits into enemyHp and shows tint bit 0x200.
            case 4:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    if (enemyStats[slot][25] <= 0) {
                        damageTable[slot] = 10000;
                        return;
                    }
                    enemyStats[slot][25] = enemyStats[slot][25] - 1;
                    break;
                }
                enemyHpDelta[slot] = 0;
                if (unitStats[slot][7] <= 0) {
                    enemyHpDelta[slot] = 10000;
                    return;
                }
                if (unitStats[slot][7] >= 2) {
                    unitStats[slot][7] = 1;
                    if ((flags[slot] & 0x100) != 0) {
                        flags[slot] &= 0x6ff;
                        // Restore the flags saved before the change
                        if (enemyHp[slot] != 0) {
                            flags[slot] = enemyHp[slot] | flags[slot] & 6;
                            enemyHp[slot] = 0;
                        }
                    }
                    break;
                }
                unitStats[slot][7] = 0;
                enemyHp[slot] = flags[slot] & ~6;
                flags[slot] = 0x200 | flags[slot] & 6;
                break;
            // Type 5 lowers enemy column 8 by the amount, not below 0; on a party slot it does
            // nothing.
            case 5:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    if (enemyStats[slot][8] <= 0) {
                        damageTable[slot] = 10000;
                        return;
                    }
                    enemyStats[slot][8] -= GameScreen.spellRecords[itemId][2];
                    if (enemyStats[slot][8] <= 0) {
                        enemyStats[slot][8] = 0;
                    }
                }
                break;
            // Type 8 cures the listed status on a party slot. A cure that includes bit 0 keeps the
            // pending value from computeSkillEffect, which is negative, so state 40 gives HP back.
            // Item 29 also resets the pose.
            case 8:
                if ((targetFlags & 2) == 0) {
                    removeStatus((byte) GameScreen.spellRecords[itemId][2], slot);
                    if ((GameScreen.spellRecords[itemId][2] & 1) == 0) {
                        enemyHpDelta[slot] = 0;
                        break;
                    }
                    if (itemId == 29) {
                        rowStates[slot] = 0;
                    }
                }
                break;
            // Type 9 raises defense (enemy column 11 or unitStats [1]) by the amount, up to 255,
            // and a party slot gets tint bit 1.
            case 9:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][11] += GameScreen.spellRecords[itemId][2];
                    if (enemyStats[slot][11] >= 255) {
                        enemyStats[slot][11] = 255;
                    }
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][1] += GameScreen.spellRecords[itemId][2];
                if (unitStats[slot][1] >= 255) {
                    unitStats[slot][1] = 255;
                }
                flags[slot] = 1 | flags[slot] & 6;
                break;
            // Type 10 ORs in resistance bits (enemy column 21 or unitStats [6]). On a party slot,
            // items 7, 11, 15, 27 and 31 each pick their own tint bit.
            case 10:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][21] = enemyStats[slot][21] | GameScreen.spellRecords[itemId][2];
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][6] |= GameScreen.spellRecords[itemId][2];
                if (itemId == 7) {
                    flags[slot] = 8 | flags[slot] & 6;
                } else if (itemId == 11) {
                    flags[slot] = 0x10 | flags[slot] & 6;
                } else if (itemId == 15) {
                    flags[slot] = 0x20 | flags[slot] & 6;
                } else if (itemId == 27) {
                    flags[slot] = 0x40 | flags[slot] & 6;
                } else if (itemId == 31) {
                    flags[slot] = 0x80 | flags[slot] & 6;
                }
                break;
            // Type 11 raises attack by column 2 and hit by column 8 of the record, each up to 255;
            // type 13 below raises attack only. Neither changes enemies.
            case 11:
                if ((targetFlags & 2) == 0) {
                    enemyHpDelta[slot] = 0;
                    unitStats[slot][3] += GameScreen.spellRecords[itemId][2];
                    if (unitStats[slot][3] > 255) {
                        unitStats[slot][3] = 255;
                    }
                    unitStats[slot][2] += GameScreen.spellRecords[itemId][8];
                    if (unitStats[slot][2] > 255) {
                        unitStats[slot][2] = 255;
                    }
                }
                break;
            // Type 12 raises the hit mode one step and refuses at 2. It mirrors type 4 with tint
            // bits 0x100 and 0x200 swapped.
            case 12:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    if (enemyStats[slot][25] >= 2) {
                        damageTable[slot] = 10000;
                        return;
                    }
                    enemyStats[slot][25] = enemyStats[slot][25] + 1;
                    break;
                }
                enemyHpDelta[slot] = 0;
                if (unitStats[slot][7] >= 2) {
                    enemyHpDelta[slot] = 10000;
                    return;
                }
                if (unitStats[slot][7] <= 0) {
                    unitStats[slot][7] = 1;
                    if ((flags[slot] & 0x200) != 0) {
                        flags[slot] &= 0x5ff;
                        // Restore the flags saved before the change
                        if (enemyHp[slot] != 0) {
                            flags[slot] = enemyHp[slot] | flags[slot] & 6;
                            enemyHp[slot] = 0;
                        }
                    }
                    break;
                }
                unitStats[slot][7] = 2;
                enemyHp[slot] = flags[slot] & ~6;
                flags[slot] = 0x100 | flags[slot] & 6;
                break;
            case 13:
                if ((targetFlags & 2) == 0) {
                    enemyHpDelta[slot] = 0;
                    unitStats[slot][3] += GameScreen.spellRecords[itemId][2];
                    if (unitStats[slot][3] >= 255) {
                        unitStats[slot][3] = 255;
                    }
                }
                break;
            // Type 14 lowers evasion by the amount, not below 0.
            case 14:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][10] -= GameScreen.spellRecords[itemId][2];
                    if (enemyStats[slot][10] <= 0) {
                        enemyStats[slot][10] = 0;
                    }
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][0] -= GameScreen.spellRecords[itemId][2];
                if (unitStats[slot][0] <= 0) {
                    unitStats[slot][0] = 0;
                }
                break;
            case 15:
                if ((targetFlags & 2) != 0) {
                    // The enemy branch resets the enemy's statusQueue row at slot + 4. It does not
                    // touch damageTable, so a later call with the same slot is not blocked by the
                    // 0/10000 check.
                    enemyStats[slot][24] = 0;
                    for (int i = 0; i < statusQueue[slot + 4].length; i++) {
                        statusQueue[slot + 4][i] = 0;
                    }
                    break;
                }
                // On a party slot the statuses are cleared, but the pending value is left as it
                // was.
                GameScreen.gameState.members[slot].status = 0;
                for (int i = 0; i < statusQueue[slot].length; i++) {
                    statusQueue[slot][i] = 0;
                }
                break;
            // Type 16 raises evasion up to 255. Item 4 sets flag bit value 2 and every other item
            // sets bit value 4; drawPartyMember makes the sprite flicker for both.
            case 16:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][10] += GameScreen.spellRecords[itemId][2];
                    if (enemyStats[slot][10] >= 255) {
                        enemyStats[slot][10] = 255;
                    }
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][0] += GameScreen.spellRecords[itemId][2];
                if (unitStats[slot][0] >= 255) {
                    unitStats[slot][0] = 255;
                }
                if (itemId == 4) {
                    flags[slot] = flags[slot] | 2;
                    break;
                }
                flags[slot] = flags[slot] | 4;
                break;
            // Type 17 clears all resistance bits. On a party slot it also shows tint bit 1024 and
            // drops any saved tint.
            case 17:
                if ((targetFlags & 2) != 0) {
                    damageTable[slot] = 0;
                    enemyStats[slot][21] = 0;
                    break;
                }
                enemyHpDelta[slot] = 0;
                unitStats[slot][6] = 0;
                flags[slot] = 1024 | flags[slot] & 6;
                enemyHp[slot] = 0;
                break;
            default:
                break;
        }
        // Only party sprites take tints.
        if ((targetFlags & 2) == 0) {
            tintPartySprite(slot);
        }
    }

    // Looks for the next (or previous) party member whose status allows acting
    private static void findNextMember(boolean forward) {
        if (forward) {
            // The result is left in nextActor: -1 means no later member can act, -2 means no
            // earlier one can. Any member whose status shares a bit with 0x33 is skipped.
            nextActor = -1;
            for (int i = activeSlot + 1; i < 4; i++) {
                if ((GameScreen.gameState.members[i].status & 0x33) == 0) {
                    nextActor = i;
                    return;
                }
            }
            return;
        }
        nextActor = -2;
        for (int i = activeSlot - 1; i >= 0; i--) {
            if ((GameScreen.gameState.members[i].status & 0x33) == 0) {
                nextActor = i;
                return;
            }
        }
    }

    // Moves the slot forward by 6 until it reaches 24; true when done
    private static boolean stepForward(int slot) {
        // Pose 4 is set on every call. From 0 the offset goes 6, 12, 18, 24 over four calls, and
        // the fifth call returns true and resets the pose and frame. A slot already at 24 returns
        // true on the first call.
        rowStates[slot] = 4;
        if (offsetX[slot] == 24) {
            rowStates[slot] = 0;
            frames[slot] = 0;
            return true;
        }
        frames[slot]++;
        offsetX[slot] += 6;
        if (offsetX[slot] >= 24) {
            offsetX[slot] = 24;
        }
        return false;
    }

    // Moves the slot back by 6 until it reaches 0; true when done
    private static boolean stepBack(int slot) {
        // From 24 the offset goes 18, 12, 6, 0 over four calls, and the fifth returns true. A slot
        // at or below 0, such as one left at -12 by the fourth command, returns true at once.
        rowStates[slot] = 5;
        if (offsetX[slot] <= 0) {
            frames[slot] = 0;
            rowStates[slot] = 0;
            return true;
        }
        frames[slot]++;
        offsetX[slot] -= 6;
        return false;
    }

    /**
     * Holds pose 10 until actionCounter passes 10. State 32 raises actionCounter before each call,
     * so once the caster is forward this returns true on the eleventh call.
     */
    private static boolean stepWait(int slot) {
        int remaining = actionCounter - 10;
        rowStates[slot] = 10;
        if (remaining > 0) {
            frames[slot] = 0;
            return true;
        }
        frames[slot]++;
        return false;
    }

    // Moves every able party member back; true once all of them are far enough
    private static boolean stepRetreatAll() {
        // Each call moves every member without status bit 0 or 1 back by 12. It returns true only
        // when all of them have an x (screenWidth - 50 + slot * 5 - offsetX) past the right edge.
        // Slot 0 needs offsetX below -50: at -48 after four calls it still shows, at -60 after
        // five it does not.
        boolean done = true;
        for (int i = 0; i < 4; i++) {
            if ((GameScreen.gameState.members[i].status & 3) == 0) {
                frames[i]++;
                rowStates[i] = 5;
                offsetX[i] -= 12;
                if (Display2.screenWidth - 50 + i * 5 - offsetX[i] <= Display2.screenWidth) {
                    done = false;
                }
            }
        }
        return done;
    }

    // Plays the attack motion, then picks the follow-up state from slotStates
    private static boolean stepAttack(int slot) {
        // Nine calls in all. Frame 0 vibrates and shifts the sprite 1 px, frame 2 shifts it back 2
        // px and frame 3 by 1 px again, so it ends where it started. Frame 8 resets the frame,
        // picks the pose for the command kind and returns true.
        slotActed[slot] = false;
        rowStates[slot] = 7;
        if (frames[slot] == 0) {
            Display2.vibrate(132);
            offsetX[slot]--;
        }
        if (frames[slot] == 2) {
            offsetX[slot] += 2;
        }
        if (frames[slot] == 3) {
            offsetX[slot]--;
        }
        if (frames[slot] >= 8) {
            frames[slot] = 0;
            byte nextState;
            if (slotStates[slot][0] != 0 && slotStates[slot][0] != 2) {
                if (slotStates[slot][0] == 1) {
                    nextState = 9;
                } else if (slotStates[slot][0] == 3) {
                    slotActed[slot] = true;
                    nextState = 6;
                } else {
                    nextState = 0;
                }
            } else {
                nextState = 3;
            }
            rowStates[slot] = nextState;
            return true;
        }
        frames[slot]++;
        return false;
    }

    // Plays the recoil motion from a table of {x, y} steps
    private static boolean stepRecoil(int slot) {
        // Knock-back of the party member an enemy hit. Rows 1 to 4 move it 24 px toward the
        // enemies in all and the vertical steps sum to 0, so it ends at offsetX + 24, the spot
        // stepForward uses. It returns true on the eleventh call.
        rowStates[slot] = 8;
        int[][] motion = {{0, 0}, {6, 2}, {6, 1}, {6, -1}, {6, -2}, {0, 0}, {0, 0}, {0, 0}, {0, 0}, {0, 0}};
        if (frames[slot] > 9) {
            frames[slot] = 0;
            return true;
        }
        offsetX[slot] += motion[frames[slot]][0];
        offsetY[slot] += motion[frames[slot]][1];
        frames[slot]++;
        return false;
    }

    /**
     * Damage number jitter: successive calls set shakeOffset to 0, 8, 12, 8, 0, 0, 0, and the
     * eighth call resets the counter and returns true.
     */
    private static boolean stepShake() {
        if (shakeTicks == 7) {
            shakeTicks = 0;
            return true;
        }
        shakeOffset = shakeTicks != 1 && shakeTicks != 3 ? shakeTicks == 2 ? shakeOffset + 4 : 0 : 8;
        shakeTicks++;
        return false;
    }

    /**
     * True in every state except 28, the closing state.
     */
    public final boolean isFinished() {
        return currentValue != 28;
    }

    /**
     * Distance from the anchor to the bottom of entry 0's first frame; callers sink hit overlays
     * when it is 15 or more.
     */
    private static int effectHeight(SpriteSheet2 spriteData) {
        return spriteData.getEntryFrameHeight(0, 0) - spriteData.getAnchorY(0);
    }

    /**
     * Distance from the anchor to the right edge of entry 0's first frame; it is stored in
     * enemyStats column 38 and used as the mirror offset.
     */
    private static int effectSpan(SpriteSheet2 spriteData) {
        return spriteData.getEntryFrameWidth(0, 0) - spriteData.getAnchorX(0);
    }

    public final void syncValue() {
        // Runs the exit and entry steps of a state change before super.syncValue. Menus of the
        // state being left are deactivated, and the menu of the state being entered is activated
        // with the slot's remembered selection.
        if (currentValue != targetValue) {
            if (targetValue != 19) {
                // State 19 keeps focusIndex because state 32 sets text 11 just before moving
                // there.
                focusIndex = -1;
            }
            // Tear down the menus of the state being left
            if (currentValue == 1) {
                GameScreen.deactivateMenu(actionPanel);
                GameScreen.setHints(149, 150);
            }

            if (currentValue == 6) {
                GameScreen.setHints(-2, -2);
            }
            if (currentValue == 3) {
                GameScreen.deactivateMenu(skillMenu);
            }
            if (currentValue == 4) {
                GameScreen.deactivateMenu(itemPanel);
                GameScreen.deactivateMenu(equipMenu);
            }
            if (targetValue == 28) {
                clearMenus();
            }
            // Restore the last cursor position when activating the menu
            if (targetValue == 1) {
                activateMenu(actionPanel);
                actionPanel.setSelected(lastChoices[activeSlot][0]);
                // First party member that is not able to act
                maxSlot = 0;
                while (maxSlot < 4 && (GameScreen.gameState.members[maxSlot].status & 3) != 0) {
                    maxSlot++;
                }

                // The second soft key hint appears only when there is a member before the active
                // one to step back to.
                if (activeSlot > maxSlot) {
                    GameScreen.setHints(149, 150);
                } else {
                    GameScreen.setHints(149, -1);
                }
            }
            if (targetValue == 3) {
                actionPanel.visible = false;
                activateMenu(skillMenu);
                skillMenu.setSelected(lastChoices[activeSlot][1]);
            }
            // Negative saved positions belong to the second menu, offset by 100
            if (targetValue == 4) {
                actionPanel.visible = false;
                // Saved positions from 0 upward belong to itemPanel. For negative values,
                // equipMenu receives 100 plus the value, so -97 selects entry 3.
                if (lastChoices[activeSlot][1] >= 0) {
                    activateMenu(itemPanel);
                    itemPanel.setSelected(lastChoices[activeSlot][1]);
                } else {
                    activateMenu(equipMenu);
                    equipMenu.setSelected(100 + lastChoices[activeSlot][1]);
                }
            }
        }

        super.syncValue();
    }

    /**
     * Reads the battle tables from pack "cp" when the scene is created and creates the per-battle
     * arrays. Chunks 15, 16, 4, 20, 21, 22 and 23 are read in this order, and the reader is closed
     * at the end.
     */
    public BattleScene() {
        short[] defaultIds = {-1, -1, -1, -1};
        reservedItems = new int[4];
        level = -1;

        ResourceReader.open("cp", 30, GameScreen.cpPackOffsets);

        byte[] data = ResourceReader.readChunk(15);
        // Chunk 15 starts with a 16-bit count, then 25 bytes per unit: four bytes, three 16-bit
        // values and fifteen more bytes, each byte read unsigned. Unit 2 therefore starts at
        // offset 2 + 2 * 25 = 52.
        int count = ByteUtils.readShort(data, 0);
        int pos = 2;
        slotData = new short[count][22];
        for (int i = 0; i < slotData.length; i++) {
            slotData[i][0] = (short) (data[pos++] & 0xff);
            slotData[i][1] = (short) (data[pos++] & 0xff);
            slotData[i][2] = (short) (data[pos++] & 0xff);
            slotData[i][3] = (short) (data[pos++] & 0xff);
            slotData[i][4] = (short) ByteUtils.readShort(data, pos); pos += 2;
            slotData[i][5] = (short) ByteUtils.readShort(data, pos); pos += 2;
            slotData[i][6] = (short) ByteUtils.readShort(data, pos); pos += 2;
            slotData[i][7] = (short) (data[pos++] & 0xff);
            slotData[i][8] = (short) (data[pos++] & 0xff);
            slotData[i][9] = (short) (data[pos++] & 0xff);
            slotData[i][10] = (short) (data[pos++] & 0xff);
            slotData[i][11] = (short) (data[pos++] & 0xff);
            slotData[i][12] = (short) (data[pos++] & 0xff);
            slotData[i][13] = (short) (data[pos++] & 0xff);
            slotData[i][14] = (short) (data[pos++] & 0xff);
            slotData[i][15] = (short) (data[pos++] & 0xff);
            slotData[i][16] = (short) (data[pos++] & 0xff);
            slotData[i][17] = (short) (data[pos++] & 0xff);
            slotData[i][18] = (short) (data[pos++] & 0xff);
            slotData[i][19] = (short) (data[pos++] & 0xff);
            slotData[i][20] = (short) (data[pos++] & 0xff);
            slotData[i][21] = (short) (data[pos++] & 0xff);
        }

        data = ResourceReader.readChunk(16);
        // Chunk 16: a count, then 16 unsigned bytes per action table.
        count = ByteUtils.readShort(data, 0);
        pos = 2;
        equipData = new short[count][16];
        for (int i = 0; i < equipData.length; i++) {
            equipData[i][0] = (short) (data[pos++] & 0xff);
            equipData[i][1] = (short) (data[pos++] & 0xff);
            equipData[i][2] = (short) (data[pos++] & 0xff);
            equipData[i][3] = (short) (data[pos++] & 0xff);
            equipData[i][4] = (short) (data[pos++] & 0xff);
            equipData[i][5] = (short) (data[pos++] & 0xff);
            equipData[i][6] = (short) (data[pos++] & 0xff);
            equipData[i][7] = (short) (data[pos++] & 0xff);
            equipData[i][8] = (short) (data[pos++] & 0xff);
            equipData[i][9] = (short) (data[pos++] & 0xff);
            equipData[i][10] = (short) (data[pos++] & 0xff);
            equipData[i][11] = (short) (data[pos++] & 0xff);
            equipData[i][12] = (short) (data[pos++] & 0xff);
            equipData[i][13] = (short) (data[pos++] & 0xff);
            equipData[i][14] = (short) (data[pos++] & 0xff);
            equipData[i][15] = (short) (data[pos++] & 0xff);
        }

        // Skill data
        data = ResourceReader.readChunk(4);
        pos = 0;
        // Chunk 4 has no count: it holds 6 * 49 * 14 = 4116 signed bytes.
        skillData = new byte[6][49][14];
        for (int i = 0; i < skillData.length; i++) {
            for (int j = 0; j < skillData[i].length; j++) {
                for (int k = 0; k < skillData[i][j].length; k++) {
                    skillData[i][j][k] = data[pos++];
                }
            }
        }

        data = ResourceReader.readChunk(20);
        pos = 0;
        // Chunk 20: 24 signed bytes, two per job.
        monsterData = new byte[12][2];
        for (int i = 0; i < monsterData.length; i++) {
            for (int j = 0; j < monsterData[i].length; j++) {
                monsterData[i][j] = data[pos++];
            }
        }

        // Each row: a length byte, then pairs of bytes
        data = ResourceReader.readChunk(21);
        pos = 0;
        groupMembers = new byte[5][];
        // eventBytes starts with empty rows, which the loop replaces with rows as long as the
        // matching groupMembers rows.
        eventBytes = new byte[5][0];
        for (int i = 0; i < groupMembers.length; i++) {
            int len = data[pos++];
            groupMembers[i] = new byte[len];
            eventBytes[i] = new byte[len];
            for (int j = 0; j < groupMembers[i].length; j++) {
                groupMembers[i][j] = data[pos++];
                eventBytes[i][j] = data[pos++];
            }
        }

        data = ResourceReader.readChunk(22);
        count = ByteUtils.readShort(data, 0);
        pos = 2;
        // Chunk 22: a count, then three bytes per stage.
        stageData = new byte[count][3];
        for (int i = 0; i < stageData.length; i++) {
            for (int j = 0; j < stageData[i].length; j++) {
                stageData[i][j] = data[pos++];
            }
        }

        data = ResourceReader.readChunk(23);
        count = ByteUtils.readShort(data, 0);
        pos = 2;
        // Chunk 23: a count, then 32-bit values.
        bonusTable = new int[count];
        for (int i = 0; i < bonusTable.length; i++) {
            bonusTable[i] = ByteUtils.readInt(data, pos);
            pos += 4;
        }

        frames = new byte[4];
        offsetX = new short[4];
        offsetY = new byte[4];
        slotActed = new boolean[4];
        slotStates = new int[4][3];

        // 13 rows: four party slots plus up to nine enemy rows (layout 0).
        statusQueue = new byte[13][8];
        pendingStatuses = new byte[13][8];
        pendingCounts = new byte[13];
        unitStats = new int[4][8];
        flags = new int[4];
        enemyHp = new int[4];

        // Close streams
        ResourceReader.close();
    }

    /**
     * Chooses the stage and formation for the next battle and restarts the loading steps at 0;
     * run() executes those steps under loader phase 0.
     */
    public final void setStage(int newStage, int newPhase) {
        // Set new stage/phase
        stageIndex = newStage;
        this.phaseIndex = newPhase;

        GameScreen.loadStep = 0;
    }

	private boolean updateState()
	{ // 返回false 可以继续update
		// Loading is spread over several calls, one step per call. Each case moves loadStep
		// forward, and only step 100 returns true to say setup has finished.
		switch (loadStep)
		{
		case 0:
			// Step 0 frees memory and opens text bank 0.
			System.gc();
			Display2.openTextBank(0);
			loadStep = 1;
			break;
		case 1:
			// Step 1 draws the stage into the back buffer, clears every status queue and rebuilds
			// each party slot's statuses from its saved bits, one bit per applyStatus call.
			if (level != stageIndex || backdrop == null)
			{
				ResourceReader.open("bg",
						28, cPackOffsets);
				backdrop = loadSprite(60, 0 + 2 * stageData[stageIndex][0],
						1 + 2 * stageData[stageIndex][0]);
				ResourceReader.close();
				level = stageIndex;
			}
			centerX = Display2.screenWidth >> 1;
			Display2.backGraphics.setColor(0);
			backdrop.palette = stageData[stageIndex][2];
			Display2.backGraphics.setClip(0, 0, Display2.backImage.getWidth(), Display2.backImage.getHeight());
			Display2.backGraphics.fillRect(0, 0, 
					Display2.backImage.getWidth(),
					Display2.backImage.getHeight());
			backdrop.drawSpriteEx(Display2.backGraphics,
					stageData[stageIndex][1],
					centerX, 0, 0);

			for (int i = 0; i < statusQueue.length; i++)
			{
				for (int q = 0; q < statusQueue[i].length; q++)
				{

					statusQueue[i][q] = 0;
				}
			}
			for (int i = 0; i < 4; i++)
			{
				offsetX[i] = 0;
				offsetY[i] = 0;
				slotActed[i] = false;
				flags[i] = 0;
				enemyHp[i] = 0;
				tintPartySprite(i);
				rowStates[i] = 0;
				for (int k = 0; k < 8; k++)
				{
					// Each of the 8 bits of the slot's saved status is applied separately, so
					// every carried-over status is set up again for this battle.
					byte statusBit = (byte) (1 << k);
					if ((gameState.members[i].status & statusBit) != 0)
						applyStatus(statusBit, i);
				}

			}
			updateSlotPoses();
			loadStep = 2;
			break;
		case 2:
			// Step 2 places the enemies and sizes the per-battle arrays to the number of enemy
			// rows; turnOrder gets four more entries for the party.
			activeSlot = 0;
			loadBattleSlots(phaseIndex);

			growthTable = new int[4][6];
			enemyHpDelta = new int[4];
			damageTable = new int[enemyStats.length];
			turnOrder = new int[enemyStats.length + 4];

			for (int i = 0; i < enemyStats.length; i++)
			{
				// Present rows copy their stats from slotData. Absent rows are given status 1, so
				// advanceTurn skips them and fillTeamRows leaves them out.
				if (enemyStats[i][26] == 1)
				{
					int unitId = enemyStats[i][0];
					enemyStats[i][3] = slotData[unitId][0];
					enemyStats[i][5] = slotData[unitId][4];
					enemyStats[i][6] = slotData[unitId][5];
					enemyStats[i][7] = slotData[unitId][6];
					enemyStats[i][8] = slotData[unitId][7];
					enemyStats[i][9] = slotData[unitId][8];
					enemyStats[i][10] = slotData[unitId][9];
					enemyStats[i][11] = slotData[unitId][10];
					enemyStats[i][12] = slotData[unitId][11];
					enemyStats[i][13] = slotData[unitId][12];
					enemyStats[i][14] = slotData[unitId][13];
					enemyStats[i][15] = slotData[unitId][14];
					enemyStats[i][16] = slotData[unitId][15];
					enemyStats[i][17] = slotData[unitId][16];
					enemyStats[i][18] = slotData[unitId][17];
					enemyStats[i][19] = slotData[unitId][18];
					enemyStats[i][20] = slotData[unitId][19];
					enemyStats[i][21] = slotData[unitId][20];
					enemyStats[i][22] = slotData[unitId][21];
					// Current HP starts at max HP, and the hit mode at 1, the mode that neither
					// halves nor doubles hits.
					enemyStats[i][23] = enemyStats[i][7];
					enemyStats[i][25] = 1;
					// Finds which formation entry holds this unit id and takes its sprite sizes:
					// column 38 span, 33 height below the anchor, 34 frame set width and 35 frame
					// set height.
					for (int q = 0; q < 4; q++)
					{
						if (unitId == (formationBytes[baseIndex * 15 + (3 + q * 3)]
								& 0xff))
						{
							enemyStats[i][37] = q;
							enemyStats[i][38] = effectSpan(slotUnits[q]);
							enemyStats[i][33] = effectHeight(slotUnits[q]);
							enemyStats[i][34] = slotUnits[q].frameSet.width;
							enemyStats[i][35] = slotUnits[q].frameSet.height;
							break;
						}
					}
				}
				else
					applyStatus((byte) 1, 4 + i);
			}

			loadStep = 3;
			break;
		case 3:
			{
				int i;
				// Step 3 resets the party modifiers, then rollOutcome may settle the outcome mode
				// of the battle.
				for (i = 0; i < 4; i++)
				{
					unitStats[i][2] = 0;
					unitStats[i][1] = 0;
					unitStats[i][0] = calcEvasion(i);
					unitStats[i][6] = getElementMask(i);
					unitStats[i][4] = gameState.members[i].magicDefense;
					unitStats[i][3] = 0;
					unitStats[i][5] = 0;
					unitStats[i][7] = 1;
				}
			}
			currentValue = 0;
			{
				rollOutcome();
			}

			loadStep = 4;
			break;
		case 4:
			// Step 4 loads one weapon sheet per member into spriteCache[10 + weapon level], plus
			// the hit overlay, cast glow and status icon sheets.
			ResourceReader.open("w", 26,
					wPackOffsets);
			for (int i = 0; i < 4; i++)
			{
				short weaponLevel = weaponRecords[gameState.members[i].weapon][0];
				loadSprite(10 + weaponLevel, 0 + 2 * weaponLevel,
						1 + 2 * weaponLevel, 0);
				spriteCache[10 + weaponLevel].loaded = true;
			}
			hitOverlaySprite = loadSprite(22, 24, 25, 0);
			hitOverlaySprite.loaded = true;
			ResourceReader.open("c",
					28, cPackOffsets);
			castGlowSprite = loadSprite(59, 20, 21, 0);
			castGlowSprite.loaded = true;
			statusIconSprite = loadSprite(60, 18, 19);
			ResourceReader.close();

			loadStep = 100;
			break;
		case 100:

			// Step 100 prepares the music, builds the panels and returns true, after which run()
			// sends the loader back to idle.
			prepareSound(0, 15);
			targetValue = 0;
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

	/**
	 * Fills enemyStats for the formation at phaseIndex. Bytes 3 + 3q, 4 + 3q and 5 + 3q give unit
	 * entry q's id, minimum count and maximum count. Each entry whose id is not 0xff spawns a
	 * random number of that unit, taking rows in order until the layout is full.
	 */
	private static void loadBattleSlots(int phaseIndex)
	{
		int i = 0; // 计算怪物数量
		baseIndex = phaseIndex;
		currentGroup = formationBytes[phaseIndex * 15 + 0] & 0xff;
		visibleUnits = groupMembers[formationBytes[baseIndex * 15 + 0] & 0xff];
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

				if ((formationBytes[phaseIndex * 15 + (3 + q * 3)]
						& 0xff) != 0xff)
				{
					// 在最小和最大数量之间随机
					int range = (formationBytes[phaseIndex * 15 + (3 + q * 3 + 2)]
							& 0xff)
							- (formationBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					// The count is drawn evenly from min to max: min 1 and max 3 give range 2 and
					// a count of 1, 2 or 3.
					int rand = (((random.nextInt()) >>> 1) % (range + 1))
							+ (formationBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					while (rand > 0 && i < 9)
					{
						enemyStats[i][26] = 1;
						enemyStats[i][0] = formationBytes[phaseIndex * 15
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
			int normalIndex = 2;
			int wideIndex = 0;
			for (int q = 0; q < 4; q++)
			{

				if ((formationBytes[phaseIndex * 15 + (3 + q * 3)]
						& 0xff) != 0xff)
				{

					int range = (formationBytes[phaseIndex * 15 + (3 + q * 3 + 2)]
							& 0xff)
							- (formationBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					int rand = (((random.nextInt()) >>> 1) % (range + 1))
							+ (formationBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					// Units with size class 0 fill rows 2 to 7; larger ones fill rows 0 and 1, the
					// wide spawn points.
					if (slotData[formationBytes[phaseIndex * 15 + (3 + q * 3)]
							& 0xff][1] == 0)
					{
						while (rand > 0 && normalIndex < 8)
						{
							enemyStats[normalIndex][26] = 1;
							enemyStats[normalIndex][0] = formationBytes[phaseIndex
									* 15 + (3 + q * 3)] & 0xff;
							enemyStats[normalIndex][1] = 0
									+ spawnPatternsMedium[normalIndex][0];
							enemyStats[normalIndex][2] = spawnPatternsMedium[normalIndex][1];
							normalIndex++;
							rand--;
						}
					}
					else
					{
						while (rand > 0 && wideIndex < 2)
						{
							enemyStats[wideIndex][26] = 1;
							enemyStats[wideIndex][0] = formationBytes[phaseIndex
									* 15 + (3 + q * 3)] & 0xff;
							enemyStats[wideIndex][1] = 0
									+ spawnPatternsMedium[wideIndex][0];
							enemyStats[wideIndex][2] = spawnPatternsMedium[wideIndex][1];
							wideIndex++;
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
				if ((formationBytes[phaseIndex * 15 + (3 + q * 3)]
						& 0xff) != 0xff)
				{
					int range = (formationBytes[phaseIndex * 15 + (3 + q * 3 + 2)]
							& 0xff)
							- (formationBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					int rand = (((random.nextInt()) >>> 1) % (range + 1))
							+ (formationBytes[phaseIndex * 15 + (3 + q * 3 + 1)]
									& 0xff);
					while (rand > 0 && i < 4)
					{
						enemyStats[i][26] = 1;
						enemyStats[i][0] = formationBytes[phaseIndex * 15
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
			// Layouts 3 and 4 hold one enemy at a fixed spot, taken from the first formation entry
			// only.
			enemyStats = new int[1][39];
			enemyStats[0][26] = 1;
			enemyStats[0][0] = formationBytes[phaseIndex * 15 + 3] & 0xff;
			// xy
			enemyStats[0][1] = 5;
			enemyStats[0][2] = 14;
			break;
		case 4:
			enemyStats = new int[1][39];
			enemyStats[0][26] = 1;
			enemyStats[0][0] = formationBytes[phaseIndex * 15 + 3] & 0xff;
			// xy
			enemyStats[0][1] = 35;
			enemyStats[0][2] = 30;
			break;
		default:
			break;
		}

		for (int k = 0; k < enemyStats.length; k++)
		{
			// Shifts every y by the battle area offset. With 21 + 72 + 88 = 181, a 320 px screen
			// adds (320 - 181) / 2 - 40 = 29.
			enemyStats[k][2] += ((Display2.screenHeight - 21 - 72 - 88) / 2) - 40;
		}

		System.gc();
		ResourceReader.open("ms", 116, msPackOffsets);
		Display2.openTextBank(14);
		releaseEffectSprites();

		for (int p = 0; p < 4; p++)
		{
			int unitId = 0;
			if ((unitId = (formationBytes[phaseIndex * 15 + (3 + 3 * p)]
					& 0xff)) != 0xff)
			{
				// Sheets and names are loaded per formation entry, not per enemy row, and the last
				// two frames of each sheet are released.
				slotUnits[p] = loadSprite(61 + p,
						0 + 2 * slotData[unitId][2],
						1 + 2 * slotData[unitId][2]);
				slotUnits[p].frameSet.releaseFrame(slotUnits[p].frameSet.frameCount - 1);
				slotUnits[p].frameSet.releaseFrame(slotUnits[p].frameSet.frameCount - 2);
				labelTexts[p] = Display2.getText(1132 + unitId);
			}
		}
		Display2.closeTextBank(14);
		ResourceReader.close();
	}

	/**
	 * May settle the battle before it starts. win = (strength + intellect) / 8 of the first
	 * member. The difference is 2 * win plus a roll from 0 to 99 - win, minus formation byte 2. A
	 * difference of 90 or more sets autoBattle, and 10 or less sets autoLose. Example: 40 and 24
	 * give win 8, and byte 2 of 30 gives a range of -14 to 77, so autoLose when the roll is 24 or
	 * less and never autoBattle. win must stay below 100, since 100 - win is the modulus.
	 */
	private static void rollOutcome()
	{
		autoBattle = false;
		autoLose = false;

		if ((formationBytes[baseIndex * 15 + 1] & 0xff) == 1) return;
		int win = (gameState.members[0].strength + gameState.members[0].intellect) / 8;
		int difference = win * 2 + (((random.nextInt()) >>> 1) % (100 - win))
				- (formationBytes[baseIndex * 15 + 2] & 0xff);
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

	/**
	 * Builds the six battle menus, which all share the 72 px band above the 21 px bottom strip,
	 * and registers them with pushMenu; the four command menus start hidden.
	 */
	private void createPanels()
	{
		clearMenus();

		// ===== 左侧 =====
		enemyMenu = new PagedMenu();
		enemyMenu.setContent(
				0, Display2.screenHeight - 21 - 72, Display2.screenWidth / 2, 72,
				true, null, null);
		enemyMenu.itemTexts = new byte[4][];
		enemyMenu.rightTexts = new byte[4][];
		enemyMenu.columns = 1;
		enemyMenu.visibleRows = 4;
		enemyMenu.hasIcons = false;
		fillTeamRows();

		pushMenu(enemyMenu);

		// ===== 右侧 =====
		squadMenu = new PagedMenu();
		squadMenu.setContent(
				Display2.screenWidth / 2, Display2.screenHeight - 21 - 72,
				Display2.screenWidth - (Display2.screenWidth / 2), 72, true, null, null);
		squadMenu.visibleRows = 4;
		squadMenu.columns = 1;
		squadMenu.itemTexts = new byte[4][];
		squadMenu.rightTexts = new byte[4][];
		squadMenu.itemColors = new int[4];
		squadMenu.hasIcons = false;
		fillSquadRows();
		pushMenu(squadMenu);

		// ActionPanel
		actionPanel = new PagedMenu();
		byte[][] actions = new byte[4][];
		actions[0] = Display2.getText(13);
		actions[1] = Display2.getText(50);
		actions[2] = Display2.getText(49);
		actions[3] = Display2.getText(14);
		// The action panel sits just left of centre and is one third of the screen wide.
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

		// Saves selection 0 under bind ids 6 to 9, one per party slot; state 2 binds the active
		// slot's id when the panel opens.
		for (int i = 0; i < 4; i++)
		{
			actionPanel.bindSelection(6 + i);

			actionPanel.setSelected(0);
			actionPanel.saveSelection();
		}
		skillMenu = new PagedMenu();
		skillMenu.setContent(
				0, Display2.screenHeight - 21 - 72, Display2.screenWidth, 72,
				true, null, null);
		// Eight level captions and 24 skill entries in three columns, so entry index = level * 3 +
		// column, which is how handleInput state 3 decodes it.
		skillMenu.leftTexts = new byte[8][];
		skillMenu.itemTexts = new byte[24][];
		skillMenu.icons = new int[24];
		skillMenu.itemColors = new int[24];

		skillMenu.compact = true;
		skillMenu.leftExtra = 40;
		skillMenu.visibleRows = 4;
		skillMenu.columns = 3;
		skillMenu.visible = false;
		pushMenu(skillMenu);

		itemPanel = new PagedMenu();
		itemPanel.setContent(
				0, Display2.screenHeight - 21 - 72, Display2.screenWidth, 72,
				true, null, null);
		// One row per inventory slot (86), blank for empty slots. Its up arrow and equipMenu's
		// down arrow mark where handleInput state 4 switches between the two lists.
		itemPanel.itemTexts = new byte[86][];
		itemPanel.rightTexts = new byte[86][];
		itemPanel.icons = new int[86];
		itemPanel.itemColors = new int[86];

		itemPanel.compact = true;
		itemPanel.visibleRows = 4;
		itemPanel.columns = 1;
		itemPanel.visible = false;
		itemPanel.showUpArrow = true;
		pushMenu(itemPanel);

		equipMenu = new PagedMenu();
		equipMenu.setContent(
				0, Display2.screenHeight - 21 - 72, Display2.screenWidth, 72,
				true, null, null);
		equipMenu.itemTexts = new byte[equippedItems.length][];
		equipMenu.icons = new int[equippedItems.length];
		equipMenu.compact = true;
		equipMenu.visibleRows = 4;
		equipMenu.columns = 1;
		equipMenu.visible = false;
		equipMenu.showDownArrow = true;
		pushMenu(equipMenu);

		focusIndex = -1;

	}

	/**
	 * Fills the enemy list with one row per distinct unit id among enemies without status bit 0,
	 * showing the name of that unit's formation entry and how many remain. Only the first four
	 * distinct ids get a group, and unused rows are blanked.
	 */
	private static void fillTeamRows()
	{
		int[][] idCounts = new int[][] {
				{ -1, 0 },
				{ -1, 0 }, { -1, 0 },
				{ -1, 0 }

		}; // -1 空闲 idCounts索引0代表id 1代表数量
		outer: for (int q = 0; q < enemyStats.length; q++)
		{
			if ((enemyStats[q][24] & 1) == 0)
			{
				int row = -1;
				for (int i = 0; i < idCounts.length; i++)
				{
					if (idCounts[i][0] == enemyStats[q][0])
					{
						row = i;

						idCounts[row][1]++;
						continue outer;
					}
					else if (idCounts[i][0] == -1)
					{
						row = i;
						idCounts[row][0] = enemyStats[q][0];
						idCounts[row][1]++;

						continue outer;
					}
				}
			}
		}

		int index = 0;
		// For each group, the first enemyStats row with that id supplies the formation entry whose
		// name is shown.
		for (int i = 0; i < idCounts.length && index < 4; i++)
		{
			if (idCounts[i][0] != -1)
			{
				for (int q = 0; q < enemyStats.length; q++)
				{
					if (idCounts[i][0] == enemyStats[q][0])
					{
						byte[] teamName = labelTexts[enemyStats[q][37]];

						// A wide name takes two rows, so only while two are left; groups past row 4 get none.
						if (index < 3 && (Display2
								.textWidth(teamName)
								+ Display2.textWidth(Display2.encodeText(" "
										+ idCounts[i][1]))) > (Display2.screenWidth / 2) - 10)
						{
							// 名字过长时, 在最后一个0字节处拆成两行
							int amount = teamName.length - 1;
							// Scans back from the last byte for a 0 byte, not checking byte 0. If
							// none is found (amount 0), the whole name goes on the first row and
							// the second row holds only the count. Otherwise the bytes before the
							// 0 go on the first row and the bytes after it on the second.
							goto_loop: for (; amount > 0; amount--)
							{
								if (teamName[amount] == 0)
								{
									break goto_loop;
								}
							}
							if (amount == 0)
							{
								enemyMenu.itemTexts[index] = teamName;
								enemyMenu.rightTexts[index] = Display2.encodeText("");
								index++;
								enemyMenu.itemTexts[index] = Display2.encodeText("");
							}
							else
							{
								enemyMenu.itemTexts[index] = new byte[amount];
								for (int z = 0; z < amount; z++)
								{
									enemyMenu.itemTexts[index][z] = teamName[z];
								}
								enemyMenu.rightTexts[index] = Display2.encodeText("");
								index++;
								amount++;
								enemyMenu.itemTexts[index] = new byte[teamName.length
										- amount];
								for (int z = amount; z < teamName.length; z++)
								{
									enemyMenu.itemTexts[index][z - amount] = teamName[z];
								}
							}
							// The count goes on the second row of a split name.
							enemyMenu.rightTexts[index] = Display2.encodeText("" + idCounts[i][1]);
							index++;
							break;
						}

						enemyMenu.itemTexts[index] = teamName;
						enemyMenu.rightTexts[index] = Display2.encodeText("" + idCounts[i][1]);
						index++;
						break;
					}
				}

			}
		}
		for (; index < 4; index++)
		{
			enemyMenu.itemTexts[index] = Display2.encodeText("");
			enemyMenu.rightTexts[index] = Display2.encodeText("");
		}
		Display2.closeTextBank(14);
		enemyMenu.relayout();
		enemyMenu.paddingLeft = 5;
	}

	/**
	 * Rebuilds the party list: colour 3 at 0 HP, colour 1 at or below a tenth of max HP (8 for a
	 * max of 85), otherwise 0, with the text hp/maxHp.
	 */
	private static void fillSquadRows()
	{
		for (int i = 0; i < 4; i++)
		{
			squadMenu.itemColors[i] = gameState.members[i].hp == 0 ? 3
					: (gameState.members[i].hp <= (gameState.members[i].maxHp / 10) ? 1 : 0);

			squadMenu.itemTexts[i] = gameState.members[i].name;
			squadMenu.rightTexts[i] = Display2.encodeText(
					gameState.members[i].hp
							+ "/"
							+ gameState.members[i].maxHp);
		}

		squadMenu.relayout();
		squadMenu.paddingLeft = 5;
	}

	/**
	 * Rebuilds the skill grid for the active member. Each level row shows L, its number and
	 * charges/max. Its three skills are greyed (colour 1) when the skill record's column 0 is 1,
	 * the member has status 0x40, or the level has no charges left. Names come from text 578 + 2 *
	 * id; ids 1 to 32 show icon 13, ids from 33 show icon 14, and id 0 shows no icon.
	 */
	private void fillSkillRows()
	{
		int index = 0;
		for (int i = 0; i < 8; i++)
		{
			skillMenu.leftTexts[i] = Display2.encodeText(
					"L" + (i + 1) + " "
							+ gameState.members[activeSlot].charges[i] + "/"
							+ gameState.members[activeSlot].maxCharges[i]);

			for (int k = 0; k < 3; k++)
			{
				byte skillId = gameState.members[activeSlot].skills[i][k];
				skillMenu.itemColors[index] = GameScreen.spellRecords[skillId][0] == 1
						|| (gameState.members[activeSlot].status & 0x40) != 0
						|| gameState.members[activeSlot].charges[i] == 0
								? 1
								: 0;
				skillMenu.itemTexts[index] = Display2.getText(578 + 2 * skillId);

				skillMenu.icons[index] = skillId >= 1 && skillId < 33 ? 13
						: (skillId >= 33 ? 14 : -1);
				index++;
			}
		}
		skillMenu.visibleRows = 0;
		skillMenu.relayout();
		focusIndex = -1;
	}

	/**
	 * Rebuilds both item lists. Inventory rows grey out items 4, 5 and 6 and rows with count 0,
	 * the same items handleInput refuses. An icon of 255 means none, and names come from text 349
	 * + 2 * id.
	 */
	private void fillItemRows()
	{
		for (int i = 0; i < 86; i++)
		{
			if (gameState.inventory[i][0] != 0)
			{
				itemPanel.itemColors[i] = (gameState.inventory[i][1] == 0
						|| gameState.inventory[i][0] == 4
						|| gameState.inventory[i][0] == 5
						|| gameState.inventory[i][0] == 6) ? 1 : 0;
				itemPanel.icons[i] = itemRecords[gameState.inventory[i][0]][2];
				if (itemPanel.icons[i] == 255)
					itemPanel.icons[i] = -1;
				itemPanel.itemTexts[i] = Display2.getText(349 + 2
						* gameState.inventory[i][0]);
				itemPanel.rightTexts[i] = Display2.encodeText("" + gameState.inventory[i][1]);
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

		for (int i = 0; i < equippedItems.length; i++)
		{

			if (equippedItems[i] == 0)
			{ // 无道具
				equipMenu.itemTexts[i] = Display2.encodeText("");
				equipMenu.icons[i] = -1;
			}
			else
			{
				equipMenu.itemTexts[i] = Display2.getText(349 + 2
								* equippedItems[i]);

				equipMenu.icons[i] = itemRecords[equippedItems[i]][2];
			}

		}
		equipMenu.visibleRows = 0;
		equipMenu.relayout();
		equipMenu.wrapAround = false;
		focusIndex = -1;
	}

	/**
	 * Reads keys for the current state. Only states 1, 3, 4, 5 and 26 take input, and each either
	 * moves a cursor or sets targetValue for getScreenId and syncValue to act on.
	 */
	private void handleInput() {
		int result;
		switch (currentValue) {
			case 0:
				return;
			case 1:
				commandCursor = getInput();
				// -2 is the menu's back result.
				if (commandCursor == -2) {
					cancelSelection();
				} else {
					handleMenuAction(commandCursor);
				}
				return;
			case 2:
				return;
			case 5:
				// Key mask 0x5020 accepts the target. One enemy stores the enemy row behind the
				// cursor position, one member stores the slot, and self stores the caster;
				// all-target modes keep whatever target is stored. Then the next member starts
				// choosing.
				if (Display2.isKeyPressed(0x5020L, 0x5020L)) {
					GameScreen.playSound(1, 1);
					if (action == 2) {
						slotStates[activeSlot][1] = groupMembers[currentGroup][columnIndex];
					} else if (action == 16) {
						slotStates[activeSlot][1] = columnIndex;
					} else if (action == 4) {
						slotStates[activeSlot][1] = activeSlot;
					}

					findNextMember(true);
					targetValue = 2;
					focusIndex = -1;
					return;
				} else if (Display2.isKeyPressed(8192, 8192)) {
					GameScreen.playSound(1, 8);
					if (commandCursor == 1) {
						targetValue = 3;
						return;
					} else {
						if (commandCursor == 2) {
							if (reservedItems[activeSlot] != 0) {
								GameScreen.gameState.inventory[GameScreen.findItemSlot(reservedItems[activeSlot])][1] += 1;
								reservedItems[activeSlot] = 0;
							}
							targetValue = 4;
						} else {
							targetValue = 1;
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
				// -1 means nothing was chosen this frame; the highlighted entry's description,
				// text 350 + 2 * id, is shown.
				if (result == -1) {
					focusIndex = currentMenu == itemPanel ? 350 + 2 * GameScreen.gameState.inventory[itemPanel.selected][0] : 350 + 2 * equippedItems[equipMenu.selected];
				}
				// Scrolling off the bottom of the equipment list moves to the top of the
				// inventory, and scrolling off the top of the inventory moves to the last
				// equipment row.
				if (currentMenu == equipMenu && equipMenu.atBottom) {
					equipMenu.visible = false;
					activateMenu(itemPanel);
					itemPanel.selected = 0;
					itemPanel.clampScroll();
					return;
				} else if (currentMenu == itemPanel && itemPanel.atTop) {
					itemPanel.visible = false;
					activateMenu(equipMenu);
					equipMenu.selected = equippedItems.length - 1;
					equipMenu.clampScroll();
					return;
				}
				if (result == -2) {
					GameScreen.playSound(1, 8);
					targetValue = 1;
					focusIndex = -1;
					return;
				}
				if (result != -1) {
					if (currentMenu == itemPanel) {
						// Items 4, 5 and 6 and empty stacks are refused with the refusal sound.
						if (GameScreen.gameState.inventory[result][0] == 4 || GameScreen.gameState.inventory[result][0] == 5 || GameScreen.gameState.inventory[result][0] == 6 || GameScreen.gameState.inventory[result][1] == 0) {
							GameScreen.playSound(1, 2);
							return;
						}
					} else if (equippedItems[equipMenu.selected] == 0) {
						GameScreen.playSound(1, 2);
						return;
					}
					GameScreen.playSound(1, 1);
					if (itemPanel.visible) {
						lastChoices[activeSlot][1] = result;
						int itemId = GameScreen.gameState.inventory[result][0];
						// The item count drops as soon as the item is chosen. The reservation is
						// kept in reservedItems so that cancelling the target (case 5) or stepping
						// back an actor (cancelSelection) can return the item.
						GameScreen.gameState.inventory[result][1] -= 1;
						reservedItems[activeSlot] = itemId;
						slotStates[activeSlot][0] = 2;
						slotStates[activeSlot][2] = itemId;
						delayTicks = 1;
						targetValue = 5;
						if (itemId == 1) {
							action = GameScreen.spellRecords[91][1];
						} else if (itemId == 2) {
							action = GameScreen.spellRecords[92][1];
						} else if (itemId == 3) {
							action = GameScreen.spellRecords[93][1];
						} else {
							if (itemId >= 7 && itemId < 48) {
								action = GameScreen.spellRecords[GameScreen.weaponRecords[itemId - 7][5]][1];
								if (GameScreen.weaponRecords[itemId - 7][5] == 0) {
									findNextMember(true);
									targetValue = 2;
								}
							} else if (itemId >= 48) {
								action = GameScreen.spellRecords[GameScreen.armorRecords[itemId - 48][3]][1];
								if (GameScreen.armorRecords[itemId - 48][3] == 0) {
									findNextMember(true);
									targetValue = 2;
								}
							}
						}
						setTargetFromMode(action);
					} else {
						lastChoices[activeSlot][1] = result - 100;
						int itemId = equippedItems[result];
						reservedItems[activeSlot] = 0;
						slotStates[activeSlot][0] = 2;
						slotStates[activeSlot][2] = itemId;
						delayTicks = 1;
						targetValue = 5;
						if (itemId == 1) {
							action = GameScreen.spellRecords[91][1];
						} else if (itemId == 2) {
							action = GameScreen.spellRecords[92][1];
						} else if (itemId == 3) {
							action = GameScreen.spellRecords[93][1];
						} else {
							if (itemId >= 7 && itemId < 48) {
								action = GameScreen.spellRecords[GameScreen.weaponRecords[itemId - 7][5]][1];
								if (GameScreen.weaponRecords[itemId - 7][5] == 0) {
									findNextMember(true);
									targetValue = 2;
								}
							} else if (itemId >= 48) {
								action = GameScreen.spellRecords[GameScreen.armorRecords[itemId - 48][3]][1];
								if (GameScreen.armorRecords[itemId - 48][3] == 0) {
									findNextMember(true);
									targetValue = 2;
								}
							}
						}
						setTargetFromMode(action);
					}
				}
				break;
			case 3:
				result = getInput();
				focusIndex = 579 + 2 * GameScreen.gameState.members[activeSlot].skills[skillMenu.selected / 3][skillMenu.selected % 3];
				if (result == -2) {
					GameScreen.playSound(1, 8);
					targetValue = 1;
					focusIndex = -1;
					break;
				}
				if (result != -1) {
					int rowIndex = result / 3;
					int colIndex = result % 3;
					if (GameScreen.spellRecords[GameScreen.gameState.members[activeSlot].skills[rowIndex][colIndex]][0] != 1 && GameScreen.gameState.members[activeSlot].charges[rowIndex] != 0
							&& (GameScreen.gameState.members[activeSlot].status & 64) == 0 && GameScreen.gameState.members[activeSlot].skills[rowIndex][colIndex] != 0) {
						GameScreen.playSound(1, 1);
						lastChoices[activeSlot][1] = result;
						delayTicks = 1;
						targetValue = 5;
						slotStates[activeSlot][2] = GameScreen.gameState.members[activeSlot].skills[rowIndex][colIndex];
						slotStates[activeSlot][0] = 1;
						action = GameScreen.spellRecords[slotStates[activeSlot][2]][1];
						setTargetFromMode(action);
					} else {
						GameScreen.playSound(1, 2);
					}
				}
				break;
			case 26:
				if (Display2.isKeyPressed(0x5020L, 0x5020L)) {
					if (rewardPage < rewardPages.length - 1) {
						++rewardPage;
					} else {
						targetValue = 28;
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
			columnIndex = columnIndex > 0 ? columnIndex - 1 : 3;
			GameScreen.playSound(1, 0);
		} else if (Display2.isKeyPressed(0x40100, 0x40010)) {
			columnIndex = columnIndex < 3 ? columnIndex + 1 : 0;
			GameScreen.playSound(1, 0);
		}
	}


	private static void moveCursorVertical() {
		int newColumn = columnIndex;
		boolean searching = true;
		if (Display2.isKeyPressed(0x20004, 0x20040)) {
			--newColumn;
			while (searching) {
				for (int j = 0; j < enemyIds.length; ++j) {
					if (enemyIds[j] == newColumn) {
						searching = false;
						break;
					}
				}
				if (searching) {
					--newColumn;
				}
				if (newColumn < 0) {
					newColumn = enemyIds[enemyIds.length - 1];
					break;
				}
			}
		} else if (Display2.isKeyPressed(0x40100, 0x40010)) {
			++newColumn;
			while (searching) {
				for (int j = 0; j < enemyIds.length; ++j) {
					if (enemyIds[j] == newColumn) {
						searching = false;
						break;
					}
				}
				if (searching) {
					++newColumn;
				}
				if (newColumn >= groupMembers[currentGroup].length) {
					newColumn = enemyIds[0];
					break;
				}
			}
		} else if (Display2.isKeyPressed(0x10040, 0x10100)) {
			int i;
			// position of the current column in the group layout
			for (i = 0; eventBytes[currentGroup][i] != newColumn; ++i) {
			}
			i += 1;
			do {
				if (searching) {
					if (i >= eventBytes[currentGroup].length) {
						i = 0;
					}
					for (int j = 0; j < enemyIds.length; ++j) {
						if (enemyIds[j] == eventBytes[currentGroup][i]) {
							newColumn = eventBytes[currentGroup][i];
							searching = false;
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
			i -= 1;
			do {
				if (searching) {
					if (i < 0) {
						i = eventBytes[currentGroup].length - 1;
					}
					for (int j = 0; j < enemyIds.length; ++j) {
						if (enemyIds[j] == eventBytes[currentGroup][i]) {
							newColumn = eventBytes[currentGroup][i];
							searching = false;
							break;
						}
					}
				} else {
					break;
				}
				i -= 1;
			} while (true);
		}
		if (columnIndex != newColumn) {
			GameScreen.playSound(1, 0);
		}
		columnIndex = newColumn;
	}

	private void handleMenuAction(int input) {
		if (input >= 0) {
			if (lastChoices[activeSlot][0] != input) {
				lastChoices[activeSlot][1] = 0;
			}
			lastChoices[activeSlot][0] = input;
		}
		switch (input) {
			case 0:
				setTargetFromMode(2);
				slotStates[activeSlot][0] = 0;
				action = 2;
				delayTicks = 1;
				targetValue = 5;
				break;
			case 1:
				delayTicks = 1;
				targetValue = 3;
				fillSkillRows();
				break;
			case 2:
				// Equipment ids are shifted into the item id space: weapons by 7 and the other
				// slots by 48. This matches the weaponRecords[id - 7] and armorRecords[id - 48]
				// lookups below. Example: weapon 3 becomes id 10, which reads weaponRecords[3]. A
				// slot with nothing equipped stays 0 and is rejected at selection.
				equippedItems[0] = GameScreen.gameState.members[activeSlot].weapon == 0 ? 0 : (7 + GameScreen.gameState.members[activeSlot].weapon);
				equippedItems[1] = GameScreen.gameState.members[activeSlot].armor == 0 ? 0 : (48 + GameScreen.gameState.members[activeSlot].armor);
				equippedItems[2] = GameScreen.gameState.members[activeSlot].helmet == 0 ? 0 : (48 + GameScreen.gameState.members[activeSlot].helmet);
				equippedItems[3] = GameScreen.gameState.members[activeSlot].shield == 0 ? 0 : (48 + GameScreen.gameState.members[activeSlot].shield);
				equippedItems[4] = GameScreen.gameState.members[activeSlot].accessory == 0 ? 0 : (48 + GameScreen.gameState.members[activeSlot].accessory);
				delayTicks = 1;
				targetValue = 4;
				fillItemRows();
				break;
			case 3:
				findNextMember(true);
				targetValue = 2;
				slotStates[activeSlot][0] = 3;
				break;
		}
	}

	private void cancelSelection() {
		// Cancel does nothing while activeSlot is at or below maxSlot, so the selection never
		// steps back past that actor.
		if (activeSlot <= maxSlot) {
			return;
		}
		GameScreen.playSound(1, 8);
		findNextMember(false);
		targetValue = 2;
		slotStates[activeSlot][0] = -1;
		if (nextActor < 0) {
			return;
		}
		if (reservedItems[nextActor] != 0) {
			GameScreen.gameState.inventory[GameScreen.findItemSlot(reservedItems[nextActor])][1] += 1;
			reservedItems[nextActor] = 0;
		}
	}

	public final void paint(Graphics drawGraphics) {
		canvasGraphics = drawGraphics;

		boolean targetAll = false;
		boolean targetEnemies = false;

		switch (currentValue) {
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
		switch (currentValue) {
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
						// they blink. On odd ticks the labeled break skips drawMarkers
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
				this.drawMarkers(targetAll, targetEnemies);
				break;
			case 23:
				drawDamageNumbers();
				break;
			case 26:
				if (baseIndex != 123) {
					GameScreen.drawBytesPanel(canvasGraphics, 0, 0, Display2.screenWidth, -1, rewardPages[rewardPage], -1);
				}
				break;
			case 27:
				GameScreen.drawIdPanel(canvasGraphics, 0, 0, Display2.screenWidth, -1, 16, -1);
				break;
			case 28:

				canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
				clearBorders();
				break;
			case 29:

				if (autoLose) {
					GameScreen.drawIdPanel(canvasGraphics, 0, 0, Display2.screenWidth, -1, 9, -1);
				} else if (autoBattle) {
					GameScreen.drawIdPanel(canvasGraphics, 0, 0, Display2.screenWidth, -1, 10, -1);
				}
				break;
			case 32:
				if (turnOrder[turnIndex] < 4) {
					if (offsetX[turnOrder[turnIndex]] == 24) {
						switch (slotStates[turnOrder[turnIndex]][0]) {
							case 1:
								drawSkillCast(turnOrder[turnIndex]);
								break;
							case 2:
								drawItemIcon();
								break;
						}
					}
				} else {
					for (int i = 0; i < visibleUnits.length; ++i) {
						if (enemyStats[visibleUnits[i]][26] != 0) {

							drawEnemyActionText(visibleUnits[i]);
						}
					}
				}
				break;
			case 33:
				for (int i = 0; i < 4; ++i) {
					if (turnOrder[turnIndex] == i) {
						this.drawAttackEffect(turnOrder[turnIndex], hitsLanded >= 2 ? 1 : hitsLanded > 0 ? 0 : -1);
					}

					this.drawPartyMember(i);
				}
				this.drawStatusIcons(true, true);
				if (actionResult[2] != 0 && attackFrame == 3) {
					canvasGraphics.setColor(0xffffff);
					canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
				}
				break;
			case 34:
				if ((enemyStats[turnOrder[turnIndex] - 4][24] & ~0x7f) != 0) {
					int drawX = enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][1];
					int drawY = enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][2];
					int height = 0;
					for (int i = 0; i < 4; ++i) {
						// formationBytes holds a 15-byte record per baseIndex, with slot i's id at offset 3
						// + 3 * i. Example: baseIndex 2, slot 1 reads byte 36.
						if (enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][0] == (GameScreen.formationBytes[baseIndex * 15 + (3 + 3 * i)] & 0xff)) {
							height = effectHeight(slotUnits[i]);
							drawX += slotUnits[i].getFrameWidth(0) / 2;
							drawY += slotUnits[i].getFrameHeight(0) / 2;
							break;
						}
					}
					if (height < 15) {
						drawY += 0;
					} else {
						// From height 15 on, the effect sinks by 2 * (height / 3) pixels; height 18
						// adds 12.
						drawY += 2 * (height / 3);
					}
					drawOverlayPair(enemyStats[turnOrder[turnIndex] - 4][22], drawX, drawY, hitsLanded >= 2 ? 1 : 0);
				} else {
					int ally = enemyStats[turnOrder[turnIndex] - 4][31];
					// The anchor moves 5 px right and 22 px down per ally and is shifted back by
					// that ally's offsetX and offsetY.
					final int drawX = Display2.screenWidth - 50 + 12 + ally * 5 - this.offsetX[ally];
					final int drawY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 8 + ally * 22 - this.offsetY[ally];
					if (enemyStats[turnOrder[turnIndex] - 4][22] == 1 || enemyStats[turnOrder[turnIndex] - 4][22] == 5 || enemyStats[turnOrder[turnIndex] - 4][22] == 7) {
						this.hitOverlaySprite.mirrorAxis = drawX;
					}
					if (hitsLanded >= 2) {
						this.drawOverlayPair(enemyStats[turnOrder[turnIndex] - 4][22], drawX, drawY, 1);
					} else {
						if (critical) {
							this.hitOverlaySprite.mirrorAxis = -1;
							this.drawOverlayPair(10, drawX, drawY, 0);
						} else {
							this.drawOverlayPair(enemyStats[turnOrder[turnIndex] - 4][22], drawX, drawY, 0);
						}
					}
					// mirrorAxis is reset to -1 so that later draws of hitOverlaySprite are not
					// mirrored.
					this.hitOverlaySprite.mirrorAxis = -1;
				}
				for (int i = 0; i < visibleUnits.length; ++i) {
					if (enemyStats[visibleUnits[i]][26] == 1) {
						drawEnemyActionText(visibleUnits[i]);
					}
				}
				if (actionResult[2] != 0 && attackFrame == 3) {
					canvasGraphics.setColor(16777215);
					canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
				}
				break;
			case 35:
				if (!busy && slotStates[turnOrder[turnIndex]][2] == 55) {
					this.drawShakenScreen();
				} else {
					this.drawScene(cooldown <= 0, cooldown <= 0);
				}
				this.paintScene();

				break;
			case 36:
				if (!busy && enemyStats[turnOrder[turnIndex] - 4][9] == 71) {
					this.drawShakenScreen();
				} else {
					this.drawScene(false, true);
				}
				this.drawScene();
				break;
			case 38:
			case 39:
				if (turnOrder[turnIndex] >= 4) {
					for (int i = 0; i < visibleUnits.length; ++i) {
						if (enemyStats[visibleUnits[i]][26] == 1) {
							if (enemyStats[visibleUnits[i]][30] == 3) {
								drawEnemyFlash(visibleUnits[i]);
							} else {
								drawEnemy(visibleUnits[i]);
							}
						}
					}
					for (int i = 0; i < visibleUnits.length; ++i) {
						if (enemyStats[visibleUnits[i]][26] == 1 && enemyStats[visibleUnits[i]][30] != 3) {
							drawEnemyActionText(visibleUnits[i]);
						}
					}
					break;
				}
				for (int i = 0; i < visibleUnits.length; ++i) {
					if (enemyStats[visibleUnits[i]][26] == 1) {
						drawEnemy(visibleUnits[i]);
					}
				}
				for (int i = 0; i < visibleUnits.length; ++i) {
					if (enemyStats[visibleUnits[i]][26] == 1) {
						drawEnemyActionText(visibleUnits[i]);
					}
				}
				break;
			case 40:
				for (int i = 0; i < visibleUnits.length; ++i) {
					if (enemyStats[visibleUnits[i]][26] == 1 && ((enemyStats[visibleUnits[i]][24] & 0x3) == 0 || (GameScreen.formationBytes[baseIndex * 15 + 0] & 0xff) != 3)) {
						drawEnemyActionText(visibleUnits[i]);
					}
				}
				if (currentValue == targetValue) {
					drawDamageNumbers();
					if (hitsLanded != 0) {
						drawHitCount(turnOrder[turnIndex]);
					}
				}
				break;
			default:
				break;
		}
		canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
		this.drawMenus(canvasGraphics);
		if (currentValue != 5 && this.focusIndex != -1) {
			GameScreen.drawIdPanel(canvasGraphics, 0, 0, Display2.screenWidth, -1, this.focusIndex, 658100);
		}
	}

	private static void clearBorders() {
		canvasGraphics.setColor(0);
		canvasGraphics.fillRect(0, 0, Display2.screenWidth, borderHeight);
		canvasGraphics.fillRect(0, Display2.screenHeight - borderHeight, Display2.screenWidth, borderHeight);
	}

	private static void drawSkillCast(int unit) {
		// Skill ids above 32 use icon 14 and cycle 8 frames of row 0. Lower ids use icon 13
		// and cycle 9 frames of row 1. The caption id is 578 + 2 * skill id.
		int iconIndex = slotStates[turnOrder[turnIndex]][2] > 32 ? 14 : 13;
		GameScreen.drawIconLabel(canvasGraphics, 0, 0, Display2.screenWidth, -1, 578 + 2 * slotStates[turnOrder[turnIndex]][2], iconIndex);

		int drawX = Display2.screenWidth - 50 + 12 + unit * 5 - offsetX[unit];
		int drawY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 24 + 3 + unit * 22 - offsetY[unit];
		SpriteSheet2 sheet;
		Graphics canvas;
		int row;
		int counter;
		int cycleLength;
		if (slotStates[turnOrder[turnIndex]][2] > 32) {
			sheet = castGlowSprite;
			canvas = canvasGraphics;
			row = 0;
			counter = actionCounter;
			cycleLength = 8;
		} else {
			sheet = castGlowSprite;
			canvas = canvasGraphics;
			row = 1;
			counter = actionCounter;
			cycleLength = 9;
		}
		sheet.drawFrame(canvas, row, counter % cycleLength, drawX, drawY);
	}

	private static void drawItemIcon() {

		GameScreen.drawIconLabel(canvasGraphics, 0, 0, Display2.screenWidth, -1, 349 + 2 * slotStates[turnOrder[turnIndex]][2],
				(byte) GameScreen.itemRecords[slotStates[turnOrder[turnIndex]][2]][2]);
	}

    public static int battleState;

    private static void paintScene() {
        if (cooldown <= 0) {
            return;
        }

        int anchorY = 0;
        int anchorX = 0;
        int frame = cooldown - 1;
        boolean flipX = false;
        // The move id comes from the slot of the unit whose turn it is. Columns 1, 6 and 7 of that
        // move's spellRecords row select the layout, the sprite and the flag bits.
        int animId = slotStates[turnOrder[turnIndex]][2];
        int moveFlags = spellRecords[animId][7];
        char spriteId = spellRecords[animId][6];
        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);

        if ((moveFlags & 1) != 0) {
            flipX = true;
        }

        switch (spellRecords[animId][1]) {
            case 1:
                if ((moveFlags & 2) != 0) {
                    for (int i = 0; i < 4; i++) {
                        drawPartyMember(i);
                    }
                    for (int slot = 0; slot < visibleUnits.length; slot++) {
                        if (enemyStats[visibleUnits[slot]][26] != 1) {
                            continue;
                        }
                        drawEnemySprite(visibleUnits[slot], flipX);
                        boolean spriteFinished = mapSprite.isFinished(spriteId, frame - slot * 2);
                        if (frame - slot * 2 < 0 || spriteFinished) {
                            continue;
                        }
                        int targetTop = enemyStats[visibleUnits[slot]][33];
                        int targetX = enemyStats[visibleUnits[slot]][35] / 2 + enemyStats[visibleUnits[slot]][1];
                        int targetY = targetTop + enemyStats[visibleUnits[slot]][34] + enemyStats[visibleUnits[slot]][2];
                        mapSprite.drawFrame(canvasGraphics, spriteId, frame - slot * 2, targetX, targetY);
                    }
                    for (int slot = 0; slot < visibleUnits.length; slot++) {
                        if (enemyStats[visibleUnits[slot]][26] == 1) {
                            drawEnemyActionText(visibleUnits[slot]);
                        }
                    }
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    return;
                }
                anchorX = 0;
                anchorY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                break;
            case 2: {
                int enemy = slotStates[turnOrder[turnIndex]][1];
                int targetBottom = enemyStats[enemy][33] + enemyStats[enemy][34];
                anchorX = enemyStats[enemy][35] / 2 + enemyStats[enemy][1];
                anchorY = targetBottom + enemyStats[enemy][2];
                break;
            }
            case 8:
                if ((spellRecords[animId][7] & 2) != 0) {
                    for (int slot = 0; slot < 4; ++slot) {
                        drawPartyMember(slot);
                        boolean spriteFinished = mapSprite.isFinished(spellRecords[animId][6], frame - slot * 4);
                        if (frame - slot * 4 < 0 || spriteFinished) {
                            continue;
                        }
                        int targetX = Display2.screenWidth - 50 + 12 + slot * 5 - offsetX[slot];
                        int targetY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 24 + slot * 22 + offsetY[slot];
                        // These four move ids tint the effect through palette. From local
                        // frame 5 onward they rise by 32 pixels per frame. For example, at local
                        // frame 7 the effect is 64 pixels higher.
                        if ((animId == 7) || (animId == 11) || (animId == 15) || (animId == 27)) {
                            if (animId == 11) {
                                mapSprite.palette = 4;
                            } else if (animId == 7) {
                                mapSprite.palette = 3;
                            } else if (animId == 15) {
                                mapSprite.palette = 2;
                            } else if (animId == 27) {
                                mapSprite.palette = 1;
                            }
                            // these effects rise upwards once their first frames are shown
                            if (frame - slot * 4 >= 5) {
                                targetY -= (frame - slot * 4 - 5) * 32;
                            }
                        }
                        mapSprite.drawFrame(canvasGraphics, spriteId, frame - slot * 4, targetX, targetY);
                    }
                    for (int slot = 0; slot < visibleUnits.length; ++slot) {
                        if (enemyStats[visibleUnits[slot]][26] != 0) {
                            drawEnemySprite(visibleUnits[slot], flipX);
                        }
                    }
                    for (int slot = 0; slot < visibleUnits.length; ++slot) {
                        if (enemyStats[visibleUnits[slot]][26] != 0) {
                            drawEnemyActionText(visibleUnits[slot]);
                        }
                    }
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    return;
                }
                anchorX = 0;
                anchorY = 0;
                break;
            default: {
                int currentSlot = slotStates[turnOrder[turnIndex]][1];
                int unitX = Display2.screenWidth - 50 + 12 + currentSlot * 5 - offsetX[currentSlot];
                int unitY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 24 + currentSlot * 22 + offsetY[currentSlot];
                int targetSlotId = 0;
                while (true) {
                    if (targetSlotId >= 4) {
                        break;
                    }
                    drawPartyMember(targetSlotId);
                    if (currentSlot == targetSlotId) {
                        if (animId == 46) {
                            drawBurst(unitX, unitY, frame);
                        } else if (animId == 4) {
                            drawEffect(unitX, unitY, frame, currentSlot, true);
                        } else if (animId == 31) {
                            int clipTop = unitY - frame * 32;
                            if (clipTop < 0) {
                                clipTop = 0;
                            }
                            canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                            mapSprite.drawFrame(canvasGraphics, spellRecords[animId][6], frame, unitX, unitY);
                            canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                        } else {
                            mapSprite.drawFrame(canvasGraphics, spellRecords[animId][6], frame, unitX, unitY);
                        }
                    }
                    ++targetSlotId;
                }
                for (int slot = 0; slot < visibleUnits.length; ++slot) {
                    if (enemyStats[visibleUnits[slot]][26] == 1) {
                        drawEnemySprite(visibleUnits[slot], flipX);
                    }
                }
                for (int slot = 0; slot < visibleUnits.length; ++slot) {
                    if (enemyStats[visibleUnits[slot]][26] == 1) {
                        drawEnemyActionText(visibleUnits[slot]);
                    }
                }
                if (animId == 4 && frame >= 15) {
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                drawStatusIcons(true, true);
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                return;
            }
        }
        boolean playMoveSound = true;
        switch (animId) {
            case 35:
                fadeScreen(frame, slotStates[turnOrder[turnIndex]][1], true);
                break;
            case 44: {
                if (frame == 1) {
                    for (int i = 0; i < 4; ++i) {
                        if (slotUnits[i] != null) {
                            int unitId = formationBytes[baseIndex * 15 + (3 + i * 3)] & 0xFF;
                            if (unitId != 255) {
                                slotUnits[i].tintPalette(255, 1, -1, slotData[unitId][3]);
                            }
                        }
                    }
                }
                if (frame == 47) {
                    for (int i = 0; i < 4; ++i) {
                        if (slotUnits[i] != null) {
                            int unitId = formationBytes[baseIndex * 15 + (3 + i * 3)] & 0xFF;
                            if (unitId != 255) {
                                slotUnits[i].tintPalette(0, 0, -1, slotData[unitId][3]);
                            }
                        }
                    }
                }
                // black, then fading up to white
                int fillColor;
                if (frame < 40) {
                    fillColor = 0;
                    canvasGraphics.setColor(fillColor);
                } else if (frame < 47) {
                    int fade = (frame - 39) * 36;
                    fillColor = packColor(fade, fade, fade);
                    canvasGraphics.setColor(fillColor);
                } else {
                    fillColor = 0xffffff;
                    canvasGraphics.setColor(fillColor);
                }
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                playMoveSound = false;
                break;
            }
            case 55:
                if ((frame >= 10) && (frame < 28)) {
                    canvasGraphics.setClip(136 - (frame - 10) * 11, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    mapSprite.drawFrame(canvasGraphics, 3, frame, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                if (frame >= 32) {
                    int frameWidth = mapSprite.getEntryFrameWidth(spriteId, 0);
                    int frameHeight = mapSprite.getEntryFrameHeight(spriteId, 0);
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    canvasGraphics.setColor(0);
                    canvasGraphics.fillRect(0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, frameWidth, frameHeight);
                    mapSprite.drawFrame(canvasGraphics, spriteId, frame - 30, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
                }
                break;
            default:
                break;
        }
        for (int slot = 0; slot < 4; slot++) {
            drawPartyMember(slot);
        }
        if (animId == 35) {
            drawEnemySprite(slotStates[turnOrder[turnIndex]][1], flipX);
        } else {
            for (int slot = 0; slot < visibleUnits.length; slot++) {
                if (enemyStats[visibleUnits[slot]][26] == 1) {
                    drawEnemySprite(visibleUnits[slot], flipX);
                }
            }
        }
        if (playMoveSound) {
            drawStatusIcons(true, true);
        }
        switch (animId) {
            case 6: {
                int originX = Display2.screenWidth / 3;
                int originY = (Display2.screenHeight - 21 - 72) / 2;
                mapSprite.drawFrame(canvasGraphics, spriteId, frame, originX, originY);
                if ((frame <= 5) || (frame >= 22)) {
                    break;
                }
                for (int i = 0; i < 6; i++) {
                    int x = originX + 24 * getCos(frame * 20 + i * 60) / 1000;
                    int y = originY + 24 * getSin(frame * 20 + i * 60) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 2, frame, x, y);
                }
                break;
            }
            case 14: {
                int shakeX = Math.abs(25 - frame);
                int shakeY = Math.abs(25 - frame);
                if ((frame > 20) && (frame < 30)) {
                    shakeX = 0;
                    shakeY = 0;
                }
                if (frame == 0) {
                    playSound(1, 41);
                }
                mapSprite.drawAnimationOffset(canvasGraphics, spriteId, 30, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, frame, shakeX, shakeY, 2);
                break;
            }
            case 32: {
                int clipTop = anchorY - frame * 32;
                if (clipTop < 0) {
                    clipTop = 0;
                }
                canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72 - clipTop);
                mapSprite.drawFrame(canvasGraphics, spriteId, frame, anchorX, anchorY);
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                break;
            }
            case 40: {
                mapSprite.drawFrame(canvasGraphics, spellRecords[animId][6], frame, anchorX, anchorY);
                if ((frame < 2) || (frame >= 38)) {
                    break;
                }
                byte spinStart = 30;
                byte radiusStart = 65;
                int deltaAngle = 0;
                int deltaRadius = 0;
                if (spinStart - frame < 0) {
                    deltaAngle = 0;
                } else {
                    deltaAngle = spinStart - frame;
                }
                if (radiusStart - frame < 37) {
                    deltaRadius = 37;
                } else {
                    deltaRadius = radiusStart - frame;
                }
                for (int piece = 0; piece < 4; piece++) {
                    int pX = 55 + anchorX + deltaRadius
                            * getSin(deltaAngle * deltaAngle / 3 + piece * 90 + 90) / 1000;
                    int pY = 69 + anchorY + deltaRadius
                            * getCos(deltaAngle * deltaAngle / 3 + piece * 90 + 90) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 4 + piece, frame - 3, pX, pY);
                    int companionX = 58 + anchorX + deltaRadius
                            * getSin(deltaAngle * deltaAngle / 3 + piece * 90 + 45) / 1000;
                    int companionY = 72 + anchorY + deltaRadius
                            * getCos(deltaAngle * deltaAngle / 3 + piece * 90 + 45) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 8, frame - 3, companionX, companionY);
                }
                break;
            }
            case 49:
                mapSprite.drawFrame(canvasGraphics, spriteId, frame, 0, (Display2.screenHeight - 21 - 72) / 2);
                if ((frame >= 21) && (frame < 25)) {
                    canvasGraphics.setColor(packColor(255, 255 - (frame - 21) * 60, 255 - (frame - 21) * 60));
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                if ((frame == 15) || (frame == 18)) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                if (frame == 24) {
                    backdrop.tintPaletteRed(10, 5, 1, stageData[stageIndex][2]);
                    backdrop.palette = stageData[stageIndex][2];
                    backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                }
                break;
            case 52: {
                mapSprite.drawFrame(canvasGraphics, spriteId, frame, anchorX, anchorY);
                if ((frame >= 2) && (frame < 35)) {
                    byte spinStart = 30;
                    byte radiusStart = 30;
                    int deltaAngle = 0;
                    int deltaRadius = 0;
                    if (spinStart - frame < 0) {
                        deltaAngle = 0;
                    } else {
                        deltaAngle = spinStart - frame;
                    }
                    if (radiusStart - frame < 10) {
                        deltaRadius = 10;
                    } else {
                        deltaRadius = radiusStart - frame;
                    }
                    for (int piece = 0; piece < 8; piece++) {
                        int pX = anchorX - 8 + deltaRadius
                                * getSin(deltaAngle * deltaAngle / 3 + piece * 45 + 90) / 1000;
                        int pY = anchorY - 32 + deltaRadius
                                * getCos(deltaAngle * deltaAngle / 3 + piece * 45 + 90) / 1000;
                        mapSprite.drawFrame(canvasGraphics, 4 + piece % 4, frame - 3, pX, pY);
                    }
                }
                break;
            }
            case 53: {
                mapSprite.drawFrame(canvasGraphics, spriteId, frame, 60, (Display2.screenHeight - 21 - 72) / 2);
                if ((frame < 20) || (frame >= 60)) {
                    break;
                }
                int wx = 60 + 32 * getSin(Math.abs(frame * 20 + 120)) / 1000;
                int wy = (Display2.screenHeight - 21 - 72) / 2 + 30 + 32 * getCos(Math.abs(frame * 20 + 120)) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, wx, wy);
                wx = 60 + 32 * getSin(Math.abs(frame * 15 + 240)) / 1000;
                wy = (Display2.screenHeight - 21 - 72) / 2 + 30 + 20 * getCos(Math.abs(frame * 15 + 240)) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, wx, wy);
                wx = 60 + 40 * getCos(frame * 15 + 180) / 1000;
                wy = (Display2.screenHeight - 21 - 72) / 2 + 30 + 32 * getSin(frame * 15 + 180) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, wx, wy);
                break;
            }
            case 54: {
                int midX = Display2.screenWidth / 2;
                int midY = (Display2.screenHeight - 21 - 72) / 2;
                mapSprite.drawFrame(canvasGraphics, spriteId, frame, midX, midY);
                int origTargetY = anchorY - enemyStats[slotStates[turnOrder[turnIndex]][1]][34] / 2;
                if ((frame >= 0) && (frame < 10)) {
                    mapSprite.drawFrame(canvasGraphics, 1, frame, anchorX, origTargetY);
                }
                if (frame <= 7) {
                    break;
                }
                if (frame < 15) {
                    for (int piece = 0; piece < 6; piece++) {
                        int pX = anchorX + 16 * getCos(frame * 10 + piece * 60) / 1000;
                        int pY = origTargetY + 16 * getSin(frame * 10 + piece * 60) / 1000;
                        mapSprite.drawFrame(canvasGraphics, 2, frame, pX, pY);
                    }
                } else if (frame < 19) {
                    for (int piece = 0; piece < 6; piece++) {
                        int pX = anchorX + (16 - (frame - 15) * 4) * getCos(frame * 10 + piece * 60) / 1000;
                        int pY = origTargetY + (16 - (frame - 15) * 4) * getSin(frame * 10 + piece * 60) / 1000;
                        mapSprite.drawFrame(canvasGraphics, 2, frame, pX, pY);
                    }
                } else {
                    int pX;
                    int pY;
                    if (frame < 25) {
                        pX = anchorX - (anchorX - midX) / 5 * (frame - 19);
                        pY = origTargetY - (origTargetY - midY) / 5 * (frame - 19);
                        mapSprite.drawFrame(canvasGraphics, 2, frame, pX, pY);
                    } else if (frame < 38) {
                        pX = midX;
                        pY = midY;
                        mapSprite.drawFrame(canvasGraphics, 3, frame - 25, pX, pY);
                    } else if (frame <= 40) {
                        pX = midX;
                        pY = midY;
                        mapSprite.drawFrame(canvasGraphics, 4, frame - 38, pX, pY);
                    }
                }
                break;
            }
            case 55:
                if ((frame >= 10) && (frame < 25)) {
                    mapSprite.drawFrame(canvasGraphics, 1, frame - 10, 0,
                            (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
                }
                if ((frame >= 28) && (frame < 30)) {
                    canvasGraphics.setColor(0xffffff);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                break;
            case 58:
                mapSprite.drawFrame(canvasGraphics, spriteId, frame, anchorX, anchorY);
                for (int f = 0; f < 7; f++) {
                    if ((frame >= f) && (frame < 15)) {
                        int clipTop = anchorY - (frame - f) * 30;
                        if (clipTop < 0) {
                            clipTop = 0;
                        }
                        canvasGraphics.setClip(0, clipTop, Display2.screenWidth, (frame - f) * 30);
                        mapSprite.drawCellAt(canvasGraphics, 6 - f, anchorX - 24, anchorY - 5 * 33);
                        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    }
                }
                if (frame >= 39) {
                    canvasGraphics.setColor(16777215);
                    canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
                break;
            case 64: {
                int targetX = 2 * Display2.screenWidth / 3;
                int targetY = (Display2.screenHeight - 21 - 72) / 2;
                if (damageTable[slotStates[turnOrder[turnIndex]][1]] == 10000) {
                    mapSprite.drawFrame(canvasGraphics, 7, frame, targetX, targetY);
                } else {
                    int origTargetY = anchorY
                            - enemyStats[slotStates[turnOrder[turnIndex]][1]][34] / 2;
                    mapSprite.drawFrame(canvasGraphics, 5, frame, targetX, targetY);
                    if (frame >= 25) {
                        if (frame < 30) {
                            mapSprite.drawFrame(canvasGraphics, 6, frame, anchorX, origTargetY);
                        } else if (frame < 42) {
                            mapSprite.drawFrame(canvasGraphics, 4, frame, anchorX, origTargetY);
                        } else if (frame < 55) {
                            mapSprite.drawFrame(canvasGraphics, 4, frame, anchorX,
                                    origTargetY - (frame - 41) * (frame - 41));
                        }
                    }
                    for (int shot = 0; (shot < 4) && (frame >= 30 + shot); shot++) {
                        if (frame < 40) {
                            int wx = targetX - (targetX - anchorX + 12 - shot % 2 * 24)
                                    / (10 - shot) * (frame - 30 - shot);
                            int wy = targetY - (targetY - origTargetY + shot / 2 * 16)
                                    / (10 - shot) * (frame - 30 - shot);
                            mapSprite.drawFrame(canvasGraphics, 8, frame, wx, wy);
                        } else if (frame < 42) {
                            int wx = targetX - (targetX - anchorX + 12 - shot % 2 * 24);
                            int wy = targetY - (targetY - origTargetY + shot / 2 * 16);
                            mapSprite.drawFrame(canvasGraphics, 8, frame, wx, wy);
                        } else if (frame < 55) {
                            int wx = anchorX - 12 + shot % 2 * 24;
                            int wy = origTargetY - shot / 2 * 16;
                            mapSprite.drawFrame(canvasGraphics, 8, frame, wx, wy - (frame - 41) * (frame - 41));
                        }
                    }
                }
                break;
            }
            default:
                mapSprite.drawFrame(canvasGraphics, spriteId, frame, anchorX, anchorY);
                break;
        }
        // This overlay uses the raw cooldown rather than frame, and it switches to spacingMode 0
        // only for this one draw.
        if ((animId == 26) && (cooldown >= 11) && (cooldown < 21)) {
            mapSprite.spacingMode = 0;
            mapSprite.drawFrame(canvasGraphics, 4, cooldown - 11, 0, 0);
            mapSprite.spacingMode = 1;
        }
        canvasGraphics.setClip(0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, Display2.screenWidth, Display2.screenHeight - 21 - 72);
    }

    /** Draws the current frame of the active skill's battle animation. */
    private static void drawScene() {
        int lastStep = cooldown - 1;
        boolean isLast = (lastStep == 0);
        boolean altFrames = false;
        // turnOrder entries at or above 4 refer to enemies; subtracting 4 gives the row in
        // enemyStats, so a value below 4 here would index out of bounds. Column 9 of that row
        // selects the skill row in spellRecords.
        int skillId = enemyStats[turnOrder[turnIndex] - 4][9];
        // spellRecords is read as a table of numbers, not text. Column 7 holds bit flags: 1 means
        // party members who pass the status check get the alternate sprite, 2 means the pass is
        // drawn per target, and 128 means the last frame sets a mirror axis. Column 6 gives the
        // animation id passed to mapSprite.
        char moveFlags = spellRecords[skillId][7];
        char tileId = spellRecords[skillId][6];
        if ((moveFlags & 1) != 0) {
            altFrames = true;
        }
        int centerX = 0;
        int centerY = 0;
        switch (spellRecords[skillId][1]) {
            case 1: {
                if ((moveFlags & 2) != 0) {
                    // Per-target pass: the animation for party slot i is delayed by i*4 frames, so
                    // slot 3 starts at lastStep 12. Slots whose delayed frame is still negative,
                    // or that isFinished reports as done, are skipped.
                    for (int i = 0; i < 4; ++i) {
                        drawPartyMember(i);
                        boolean spriteFinished = mapSprite.isFinished(tileId, lastStep - i * 4);
                        if (lastStep - i * 4 < 0 || spriteFinished) continue;
                        int pX = Display2.screenWidth - 50 + i * 5;
                        pX += 12 - offsetX[i];
                        // Display2.screenHeight - 21 - 72 is the height of the battle area above the
                        // bottom panels, and 88 is the formation height. The result is the top of
                        // the party column, shifted 40 px up.
                        int pY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                        pY += 40 + i * 22;
                        pY += 24 + offsetY[i];
                        mapSprite.drawFrame(canvasGraphics, tileId, lastStep - i * 4, pX, pY);
                    }
                    for (int j = 0; j < visibleUnits.length; ++j) {
                        if (enemyStats[visibleUnits[j]][26] == 1) {
                            drawEnemy(visibleUnits[j]);
                        }
                    }
                    for (int j = 0; j < visibleUnits.length; ++j) {
                        if (enemyStats[visibleUnits[j]][26] != 1) continue;
                        drawEnemyActionText(visibleUnits[j]);
                    }
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    return;
                }
                // This matches the moveFlags & 128 check. On the final frame the sprite is mirrored
                // around the screen centre; mirrorAxis is only set here, and a value of -1
                // elsewhere means no mirroring.
                if (isLast && (spellRecords[enemyStats[turnOrder[turnIndex] - 4][9]][7] & 128) != 0) {
                    mapSprite.mirrorAxis = Display2.screenWidth / 2;
                }
                if (mapSprite.mirrorAxis == -1) {
                }
                centerX = 0;
                centerY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                if (skillId != 66) {
                    if (skillId != 70) {
                        if (skillId != 76) {
                            if (skillId != 78) break;
                        }
                    }
                }
                centerX = Display2.screenWidth - 50;
                centerY = (Display2.screenHeight - 21 - 72) / 2;
                centerY -= 0;
                break;
            }
            case 2: {
                centerX = Display2.screenWidth - 50 + 12 + enemyStats[turnOrder[turnIndex] - 4][31] * 5;
                centerX -= offsetX[enemyStats[turnOrder[turnIndex] - 4][31]];
                centerY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                centerY += 40 + 24 + enemyStats[turnOrder[turnIndex] - 4][31] * 22;
                centerY += offsetY[enemyStats[turnOrder[turnIndex] - 4][31]];
                if (isLast && (moveFlags & 128) != 0) {
                    mapSprite.mirrorAxis = centerX;
                }
                break;
            }
            case 8: {
                if ((moveFlags & 2) != 0) {
                    for (int i = 0; i < 4; ++i) {
                        if (altFrames && (gameState.members[i].status & 3) == 0) {
                            spriteCache[gameState.members[i].spriteIndex].drawWave(canvasGraphics, 9, Display2.screenWidth - 50 + i * 5 - offsetX[i], (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + i * 22 - offsetY[i], frameTick, 10, 8, 2);
                            continue;
                        }
                        drawPartyMember(i);
                    }
                    for (int j = 0; j < visibleUnits.length; ++j) {
                        if (enemyStats[visibleUnits[j]][26] == 1) {
                            drawEnemy(visibleUnits[j]);
                        }
                        if (enemyStats[visibleUnits[j]][26] != 1) continue;
                        boolean spriteFinished = mapSprite.isFinished(tileId, lastStep - j * 2);
                        if (lastStep - j * 2 < 0 || spriteFinished) continue;
                        int w = enemyStats[visibleUnits[j]][35];
                        centerX = w / 2 + enemyStats[visibleUnits[j]][1];
                        int targetBottom = enemyStats[visibleUnits[j]][33] + enemyStats[visibleUnits[j]][34];
                        centerY = targetBottom + enemyStats[visibleUnits[j]][2];
                        if (skillId == 11) {
                            mapSprite.palette = 4;
                            int clipTop = centerY - (lastStep - j * 2) * 32;
                            if (clipTop < 0) {
                                clipTop = 0;
                            }
                            if (lastStep - j * 2 >= 5) {
                                centerY -= (lastStep - j * 2 - 5) * 32;
                            }
                            canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72 - clipTop);
                            mapSprite.drawFrame(canvasGraphics, tileId, lastStep - j * 2, centerX, centerY);
                            canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                        } else {
                            mapSprite.drawFrame(canvasGraphics, tileId, lastStep - j * 2, centerX, centerY);
                        }
                    }
                    for (int j = 0; j < visibleUnits.length; ++j) {
                        if (enemyStats[visibleUnits[j]][26] != 1) continue;
                        drawEnemyActionText(visibleUnits[j]);
                    }
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                    return;
                }
                if (isLast && (moveFlags & 128) != 0) {
                    mapSprite.mirrorAxis = Display2.screenWidth / 2;
                }
                centerX = 0;
                centerY = 0;
                break;
            }
            default: {
                int w = enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][35];
                centerX = w / 2 + enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][1];
                int targetBottom = enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][33] + enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][34];
                centerY = targetBottom + enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][2];
                centerY -= enemyStats[enemyStats[turnOrder[turnIndex] - 4][31]][34] / 4;
                for (int i = 0; i < 4; ++i) {
                    drawPartyMember(i);
                }
                for (int j = 0; j < visibleUnits.length; ++j) {
                    if (enemyStats[visibleUnits[j]][26] == 1) {
                        drawEnemy(visibleUnits[j]);
                    }
                    if (enemyStats[turnOrder[turnIndex] - 4][31] != visibleUnits[j]) continue;
                    switch (skillId) {
                        case 4:
                            drawEffect(centerX, centerY, lastStep, 0, false);
                            break;
                        case 31: {
                            int clipTop = centerY - lastStep * 32;
                            if (clipTop < 0) {
                                clipTop = 0;
                            }
                            canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72 - clipTop);
                            mapSprite.drawFrame(canvasGraphics, spellRecords[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY);
                            canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                            break;
                        }
                        case 46:
                            drawBurst(centerX, centerY, lastStep);
                            break;
                        default:
                            mapSprite.drawFrame(canvasGraphics, tileId, lastStep, centerX, centerY);
                            break;
                    }
                }
                for (int j = 0; j < visibleUnits.length; ++j) {
                    if (enemyStats[visibleUnits[j]][26] != 1) continue;
                    drawEnemyActionText(visibleUnits[j]);
                }
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                return;
            }
        }
        if (skillId == 71) {
            if (lastStep >= 10 && lastStep < 28) {
                canvasGraphics.setClip(0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, 88 + 16 + 32 + (lastStep - 10) * 11, Display2.screenHeight - 21 - 72);
                mapSprite.drawFrame(canvasGraphics, 3, lastStep, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep >= 32) {
                int mw = mapSprite.getEntryFrameWidth(tileId, 0);
                int mh = mapSprite.getEntryFrameHeight(tileId, 0);
                canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(Display2.screenWidth - mw, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40, mw, mh);
                mapSprite.drawFrame(canvasGraphics, tileId, lastStep - 2 - 28, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
            }
        }
        if (skillId == 35) {
            fadeScreen(lastStep, enemyStats[turnOrder[turnIndex] - 4][31], false);
            drawPartyMember(enemyStats[turnOrder[turnIndex] - 4][31]);
        } else {
            for (int i = 0; i < 4; ++i) {
                if (skillId == 80 || altFrames) {
                    if ((gameState.members[i].status & 3) == 0) {
                        spriteCache[gameState.members[i].spriteIndex].drawWave(canvasGraphics, 9, Display2.screenWidth - 50 + i * 5 - offsetX[i], (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + i * 22 - offsetY[i], frameTick, 10, 8, 2);
                        continue;
                    }
                    drawPartyMember(i);
                    continue;
                }
                drawPartyMember(i);
            }
        }
        for (int j = 0; j < visibleUnits.length; ++j) {
            if (enemyStats[visibleUnits[j]][26] == 1) {
                drawEnemy(visibleUnits[j]);
            }
        }
        for (int j = 0; j < visibleUnits.length; ++j) {
            if (enemyStats[visibleUnits[j]][26] != 1) continue;
            drawEnemyActionText(visibleUnits[j]);
        }
        drawStatusIcons(true, true);
        if (cooldown <= 0) {
            return;
        }
        int i = skillId;
        if (i != 90) {
            if (i == 89) {
                int len = mapSprite.getCellLength(tileId);
                int half = len >> 1;
                centerX = lastStep < half ? (Display2.screenWidth - 240) * lastStep / half : (Display2.screenWidth - 240) * (len - lastStep) / half;
                centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                centerY -= 40;
            } else if (i != 80) {
                if (i != 86) {
                    if (i == 82) {
                        centerX = Display2.screenWidth - 0;
                        centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                        centerY -= 40;
                    } else if (i == 65) {
                        centerX = lastStep < 9 ? 0 : (Display2.screenWidth - 240) * (lastStep - 9) / (mapSprite.getCellLength(tileId) - 9);
                        centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                        centerY -= 40;
                    } else if (i == 75) {
                        int len = mapSprite.getCellLength(tileId);
                        centerX = (Display2.screenWidth - 240) * lastStep / len;
                        centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                        centerY -= 40;
                    } else if (i == 79 || i == 81 || i == 83) {
                        centerX = Display2.screenWidth - 140;
                        centerX -= 0;
                        centerY = Display2.screenHeight - 21 - 72 >> 1;
                        centerY -= 0;
                    }
                } else {
                    centerX = Display2.screenWidth - 0;
                    centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
                    centerY -= 40;
                }
            } else {
                centerX = Display2.screenWidth - 0;
                centerY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
            }
        } else {
            centerX = Display2.screenWidth - 50;
            centerY = (Display2.screenHeight - 21 - 72 - 88) / 2;
            centerY -= 40;
        }
        if (skillId == 6) {
            int pX = Display2.screenWidth - 50;
            int pY = (Display2.screenHeight - 21 - 72) / 2;
            mapSprite.drawFrame(canvasGraphics, tileId, lastStep, pX, pY);
            if (lastStep > 5 && lastStep < 22) {
                for (int k = 0; k < 6; ++k) {
                    int ex = pX + 32 * GameScreen.getCos(lastStep * 20 + k * 60) / 1000;
                    int ey = pY + 32 * GameScreen.getSin(lastStep * 20 + k * 60) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 2, lastStep, ex, ey);
                }
            }
        } else if (skillId == 71) {
            mapSprite.mirrorAxis = Display2.screenWidth / 2;
            if (lastStep >= 10 && lastStep < 25) {
                mapSprite.drawFrame(canvasGraphics, 1, lastStep - 10, 0, (Display2.screenHeight - 21 - 72 - 88) / 2 - 40);
            }
            if (lastStep >= 28 && lastStep < 30) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        } else if (skillId == 58 || skillId == 67) {
            mapSprite.drawFrame(canvasGraphics, tileId, lastStep, centerX, centerY);
            for (int band = 0; band < 7; ++band) {
                if (lastStep >= band && lastStep < 15) {
                    int clipTop = centerY - (lastStep - band) * 30;
                    if (clipTop < 0) {
                        clipTop = 0;
                    }
                    canvasGraphics.setClip(0, clipTop, Display2.screenWidth, (lastStep - band) * 30);
                    mapSprite.drawCellAt(canvasGraphics, 6 - band, centerX - 24, centerY - 165);
                    canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
                }
            }
        } else if (skillId == 87) {
            if (lastStep == 5) {
                GameScreen.playSound(1, 24);
            }
            int h = enemyStats[turnOrder[turnIndex] - 4][34];
            centerY = enemyStats[turnOrder[turnIndex] - 4][33] + h / 2;
            int w = enemyStats[turnOrder[turnIndex] - 4][35];
            centerX = w / 2 + enemyStats[turnOrder[turnIndex] - 4][1];
            centerY += enemyStats[turnOrder[turnIndex] - 4][2];
            for (int s = 0; s < 4; ++s) {
                int sx = Display2.screenWidth - 50 + s * 5;
                sx += 12 - offsetX[s];
                int sy = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40;
                sy += 40 + s * 22;
                sy += 12 + offsetY[s];
                int cx = centerX + (sx - centerX) * lastStep * lastStep / 100;
                int cy = centerY + (sy - centerY) * lastStep * lastStep / 100;
                canvasGraphics.setColor(0xFFFFFF);
                if (lastStep == 0) {
                    canvasGraphics.drawLine(cx, cy, cx + 8, cy);
                } else if (lastStep == 1) {
                    canvasGraphics.drawLine(cx, cy + 2, cx + 8, cy + 2);
                    canvasGraphics.drawLine(cx, cy - 2, cx + 8, cy - 2);
                } else {
                    canvasGraphics.drawLine(cx + 3, cy - 8, cx + 3 + 8, cy - 8);
                    canvasGraphics.drawLine(cx + 4, cy - 4, cx + 4 + 8, cy - 4);
                    canvasGraphics.drawLine(cx - 5, cy, cx - 5 + 8, cy);
                    canvasGraphics.drawLine(cx - 3, cy + 4, cx - 3 + 8, cy + 4);
                    canvasGraphics.drawLine(cx, cy + 8, cx + 8, cy + 8);
                }
            }
        } else if (skillId == 62) {
            centerX = Display2.screenWidth - 170;
            centerX -= 0;
            mapSprite.drawFrame(canvasGraphics, spellRecords[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY);
        } else if (enemyStats[turnOrder[turnIndex] - 4][9] == 40) {
            centerX = Display2.screenWidth / 2;
            mapSprite.drawFrame(canvasGraphics, spellRecords[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY);
            if (lastStep >= 2 && lastStep < 38) {
                // The orbit spins faster as deltaAngle shrinks and stops at frame 30, while the radius
                // shrinks from 58 down to a floor of 37. The angle is deltaAngle squared divided by 3, and
                // the 4 pieces sit 90 degrees apart with a 45 degree offset companion.
                int deltaAngle = 30 - lastStep;
                int deltaRadius = 60 - lastStep;
                if (deltaAngle < 0) {
                    deltaAngle = 0;
                }
                if (deltaRadius < 37) {
                    deltaRadius = 37;
                }
                for (int piece = 0; piece < 4; ++piece) {
                    int pX = 55 + centerX + deltaRadius * GameScreen.getSin(deltaAngle * deltaAngle / 3 + piece * 90 + 90) / 1000;
                    int pY = 69 + centerY + deltaRadius * GameScreen.getCos(deltaAngle * deltaAngle / 3 + piece * 90 + 90) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 4 + piece, lastStep - 3, pX, pY);
                    pX = 58 + centerX + deltaRadius * GameScreen.getSin(deltaAngle * deltaAngle / 3 + piece * 90 + 45) / 1000;
                    pY = 72 + centerY + deltaRadius * GameScreen.getCos(deltaAngle * deltaAngle / 3 + piece * 90 + 45) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 8, lastStep - 3, pX, pY);
                }
            }
        } else if (skillId == 52) {
            centerY += 12;
            mapSprite.drawFrame(canvasGraphics, tileId, lastStep, centerX, centerY);
            if (lastStep >= 2 && lastStep < 35) {
                int deltaAngle = 30 - lastStep;
                int deltaRadius = 30 - lastStep;
                if (deltaAngle < 0) {
                    deltaAngle = 0;
                }
                if (deltaRadius < 10) {
                    deltaRadius = 10;
                }
                for (int piece = 0; piece < 8; ++piece) {
                    int pX = centerX - 8 + deltaRadius * GameScreen.getSin(deltaAngle * deltaAngle / 3 + piece * 45 + 90) / 1000;
                    int pY = centerY - 32 + deltaRadius * GameScreen.getCos(deltaAngle * deltaAngle / 3 + piece * 45 + 90) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 4 + piece % 4, lastStep - 3, pX, pY);
                }
            }
        } else if (skillId == 54) {
            int tx = Display2.screenWidth / 2;
            int ty = (Display2.screenHeight - 21 - 72) / 2;
            mapSprite.mirrorAxis = Display2.screenWidth / 2;
            mapSprite.drawFrame(canvasGraphics, tileId, lastStep, tx, ty);
            mapSprite.mirrorAxis = -1;
            centerY -= 12;
            if (lastStep >= 0 && lastStep < 10) {
                mapSprite.drawFrame(canvasGraphics, 1, lastStep, centerX, centerY);
            }
            if (lastStep > 7 && lastStep < 15) {
                for (int piece = 0; piece < 6; ++piece) {
                    int pX = centerX + 16 * GameScreen.getCos(lastStep * 10 + piece * 60) / 1000;
                    int pY = centerY + 16 * GameScreen.getSin(lastStep * 10 + piece * 60) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 2, lastStep, pX, pY);
                }
            } else if (lastStep >= 15 && lastStep < 19) {
                for (int piece = 0; piece < 6; ++piece) {
                    int pX = centerX + (16 - (lastStep - 15) * 16 / 4) * GameScreen.getCos(lastStep * 10 + piece * 60) / 1000;
                    int pY = centerY + (16 - (lastStep - 15) * 16 / 4) * GameScreen.getSin(lastStep * 10 + piece * 60) / 1000;
                    mapSprite.drawFrame(canvasGraphics, 2, lastStep, pX, pY);
                }
            } else if (lastStep >= 19 && lastStep < 25) {
                int pX = centerX - (centerX - tx) / 5 * (lastStep - 19);
                int pY = centerY - (centerY - ty) / 5 * (lastStep - 19);
                mapSprite.drawFrame(canvasGraphics, 2, lastStep, pX, pY);
            } else if (lastStep >= 25 && lastStep < 38) {
                mapSprite.drawFrame(canvasGraphics, 3, lastStep - 25, tx, ty);
            } else if (lastStep >= 38 && lastStep <= 40) {
                mapSprite.drawFrame(canvasGraphics, 4, lastStep - 38, tx, ty);
            }
        } else if (skillId == 32) {
            int clipTop = centerY - lastStep * 32;
            if (clipTop < 0) {
                clipTop = 0;
            }
            canvasGraphics.setClip(0, clipTop, Display2.screenWidth, Display2.screenHeight - 21 - 72 - clipTop);
            mapSprite.drawFrame(canvasGraphics, tileId, lastStep, centerX, centerY);
            canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
        } else if (skillId == 48) {
            mapSprite.mirrorAxis = Display2.screenWidth / 2;
            centerY = (Display2.screenHeight - 21 - 72) / 2;
            centerY -= 0;
            mapSprite.drawFrame(canvasGraphics, 1, lastStep, 0, centerY);
        } else if (skillId == 50) {
            centerX = Display2.screenWidth - 140;
            centerX -= 0;
            centerY = (Display2.screenHeight - 21 - 72) / 2;
            centerY -= 0;
            mapSprite.drawFrame(canvasGraphics, 1, lastStep, centerX, centerY);
        } else if (skillId == 53) {
            centerY = (Display2.screenHeight - 21 - 72) / 2 + 30;
            mapSprite.mirrorAxis = Display2.screenWidth / 2;
            if (lastStep >= 20 && lastStep < 60) {
                centerY += 24 * GameScreen.getCos(Math.abs(lastStep * 20)) / 1000 - 24;
            }
            mapSprite.drawFrame(canvasGraphics, tileId, lastStep, 40, centerY);
            mapSprite.mirrorAxis = -1;
            if (lastStep >= 20 && lastStep < 60) {
                centerX = Display2.screenWidth - 40;
                centerX -= 0;
                int px = centerX + 16 * GameScreen.getSin(Math.abs(lastStep * 20 + 120)) / 1000;
                int py = (Display2.screenHeight - 21 - 72) / 2 + 30 + 32 * GameScreen.getCos(Math.abs(lastStep * 20 + 120)) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, px, py);
                px = centerX + 8 * GameScreen.getSin(Math.abs(lastStep * 15 + 240)) / 1000;
                py = (Display2.screenHeight - 21 - 72) / 2 + 30 + 20 * GameScreen.getCos(Math.abs(lastStep * 15 + 240)) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, px, py);
                px = centerX + 20 * GameScreen.getCos(lastStep * 15 + 180) / 1000;
                py = (Display2.screenHeight - 21 - 72) / 2 + 30 + 32 * GameScreen.getSin(lastStep * 15 + 180) / 1000;
                mapSprite.drawCellAt(canvasGraphics, 33, px, py);
            }
        } else if (skillId == 49) {
            mapSprite.drawFrame(canvasGraphics, tileId, lastStep, 0, (Display2.screenHeight - 21 - 72) / 2 - 0);
            if (lastStep >= 21 && lastStep < 25) {
                canvasGraphics.setColor(GameScreen.packColor(0xFF, 0xFF - (lastStep - 21) * 60, 0xFF - (lastStep - 21) * 60));
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep == 15) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep == 18) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep == 24) {
                // On frame 24 of skill 49, backdrop is reloaded from stageData for the
                // current stage: column 2 gives the palette colour and column 1 the asset.
                backdrop.tintPalette(10, 5, 1, stageData[stageIndex][2]);
                backdrop.palette = stageData[stageIndex][2];
                backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], BattleScene.centerX, 0, 0);
            }
        } else if (skillId == 64) {
            int pX = Display2.screenWidth / 3;
            int pY = (Display2.screenHeight - 21 - 72) / 2;
            if (enemyHpDelta[enemyStats[turnOrder[turnIndex] - 4][31]] == 10000) {
                mapSprite.mirrorAxis = Display2.screenWidth / 2;
                mapSprite.drawFrame(canvasGraphics, 7, lastStep, pX, pY);
            } else {
                centerY -= 12;
                mapSprite.mirrorAxis = Display2.screenWidth / 2;
                mapSprite.drawFrame(canvasGraphics, 5, lastStep, pX, pY);
                mapSprite.mirrorAxis = -1;
                if (lastStep >= 25 && lastStep < 30) {
                    mapSprite.drawFrame(canvasGraphics, 6, lastStep, centerX, centerY);
                }
                if (lastStep >= 30 && lastStep < 42) {
                    mapSprite.drawFrame(canvasGraphics, 4, lastStep, centerX, centerY);
                }
                if (lastStep >= 42 && lastStep < 55) {
                    mapSprite.drawFrame(canvasGraphics, 4, lastStep, centerX, centerY - (lastStep - 41) * (lastStep - 41));
                }
                for (int q = 0; q < 4; ++q) {
                    if (lastStep >= 30 + q && lastStep < 40) {
                        int px = pX - (pX - centerX + 12 - q % 2 * 24) / (10 - q) * (lastStep - 30 - q);
                        int py = pY - (pY - centerY + q / 2 * 16) / (10 - q) * (lastStep - 30 - q);
                        mapSprite.drawFrame(canvasGraphics, 8, lastStep, px, py);
                    }
                    if (lastStep >= 40 && lastStep < 42) {
                        int px = pX - (pX - centerX + 12 - q % 2 * 24);
                        int py = pY - (pY - centerY + q / 2 * 16);
                        mapSprite.drawFrame(canvasGraphics, 8, lastStep, px, py);
                    }
                    if (lastStep >= 42 && lastStep < 55) {
                        int px = centerX - 12 + q % 2 * 24;
                        int py = centerY - q / 2 * 16;
                        mapSprite.drawFrame(canvasGraphics, 8, lastStep, px, py - (lastStep - 41) * (lastStep - 41));
                    }
                }
            }
        } else if (skillId == 71) {
            if (lastStep >= 10 && lastStep < 25) {
                mapSprite.drawFrame(canvasGraphics, 1, lastStep - 10, 0, 0);
            }
            if (lastStep >= 28 && lastStep < 30) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        } else if (skillId == 69) {
            if (lastStep < 2) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (lastStep == 4) {
                GameScreen.playSound(1, 44);
            }
            if (lastStep >= 4 && lastStep < 15) {
                canvasGraphics.setColor(GameScreen.packColor(0xFF - (lastStep - 4) * 25, 0xFF - (lastStep - 4) * 25, 0xFF - (lastStep - 4) * 25));
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            } else if (lastStep >= 15 && lastStep < 18) {
                canvasGraphics.setColor(0);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        } else if (skillId == 72 || skillId == 74) {
            if (lastStep == 1) {
                GameScreen.playSound(1, 44);
            }
            mapSprite.drawFrame(canvasGraphics, spellRecords[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY - 12);
        } else {
            if (skillId == 57) {
                centerY += 0;
            }
            mapSprite.drawFrame(canvasGraphics, spellRecords[enemyStats[turnOrder[turnIndex] - 4][9]][6], lastStep, centerX, centerY);
        }
        if (skillId == 81 && lastStep >= 2 && lastStep < 22) {
            Display2.vibrate(66);
        }
        if (skillId == 73 && lastStep >= 1 && lastStep < 39) {
            Display2.vibrate(66);
        }
        if (skillId == 65 || skillId == 75) {
            if (lastStep >= 35 && lastStep < 38) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        } else if (skillId == 67 || skillId == 68 || skillId == 72 || skillId == 73 || skillId == 74 || skillId == 88) {
            if (lastStep == 0) {
                canvasGraphics.setColor(0xFFFFFF);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
        }
        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
    }

    private static void drawBurst(int cx, int cy, int radius) {
        GameScreen.mapSprite.drawFrame(canvasGraphics, 2, radius, cx, cy);
        if (radius >= 2 && radius < 35) {
            int t = radius + 5;
            int spread = (radius * radius) / 5;
            if (t < 0) t = 0;
            if (spread < 20) spread = 20;
            for (int ray = 0; ray < 8; ray++) {
                int angle = t * t / 2 + ray * 45 + 90;
                int sx = cx - 8 - (spread * GameScreen.getCos(angle)) / 1000;
                int sy = cy - 20 + (spread * GameScreen.getSin(angle)) / 1000;
                GameScreen.mapSprite.drawFrame(canvasGraphics, 9 + (ray % 4), radius - 3, sx, sy);
            }
        }
    }

    private static void fadeScreen(int opacity, int unitIdx, boolean characterOnly) {
        if (characterOnly) {
            if (opacity == 1) {
                for (int slot = 0; slot < 4; slot++) {
                    if (slotUnits[slot] != null) {
                        int unitId = GameScreen.formationBytes[baseIndex * 15 + 3 + slot * 3] & 255;
                        if (unitId != 255) {
                            slotUnits[slot].tintPalette(255, 1, -1, slotData[unitId][3]);
                        }
                    }
                }
            } else if (opacity == 35) {
                for (int slot = 0; slot < 4; slot++) {
                    if (slotUnits[slot] != null) {
                        int unitId = GameScreen.formationBytes[baseIndex * 15 + 3 + slot * 3] & 255;
                        if (unitId != 255) {
                            slotUnits[slot].tintPalette(0, 0, -1, slotData[unitId][3]);
                        }
                    }
                }
            }
        } else if (opacity == 1) {
            GameScreen.spriteCache[GameScreen.gameState.members[unitIdx].spriteIndex].tintPalette(255, 1, -1, 0);
        } else if (opacity == 35) {
            GameScreen.spriteCache[GameScreen.gameState.members[unitIdx].spriteIndex].tintPalette(0, 0, -1, 0);
        }

        if (opacity < 20) {
            canvasGraphics.setColor(0);
        } else if (opacity >= 20 && opacity < 35) {
            canvasGraphics.setColor(GameScreen.packColor((opacity - 20) * 17, (opacity - 20) * 17, (opacity - 20) * 17));
        } else if (opacity < 35) {
            return;
        } else {
            canvasGraphics.setColor(16777215);
        }
        canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
    }

    private static void drawEffect(int px, int py, int phase, int unitIdx, boolean graphic) {
        if (graphic) {
            if (phase == 0) {
                GameScreen.spriteCache[GameScreen.gameState.members[unitIdx].spriteIndex].drawFrame(canvasGraphics, 30, 0, px - 12, py - 24);
            }
            int spread;
            int a;
            int sx;
            int sy;
            if (phase >= 2 && phase < 6) {
                spread = (phase - 2) * 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 12 + (spread * GameScreen.getCos(a)) / 1000;
                    sy = py - 24 + (spread * GameScreen.getSin(a)) / 1000;
                    GameScreen.spriteCache[GameScreen.gameState.members[unitIdx].spriteIndex].drawFrame(canvasGraphics, 30, 0, sx, sy);
                }
            }
            if (phase >= 1 && phase < 6) {
                spread = (phase - 1) * 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 12 + (spread * GameScreen.getCos(a)) / 1000;
                    sy = py - 24 + (spread * GameScreen.getSin(a)) / 1000;
                    GameScreen.spriteCache[GameScreen.gameState.members[unitIdx].spriteIndex].drawFrame(canvasGraphics, 30, 0, sx, sy);
                }
            }
            if (phase >= 6 && phase < 10) {
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 12 + (25 * GameScreen.getCos(a)) / 1000;
                    sy = py - 24 + (25 * GameScreen.getSin(a)) / 1000;
                    GameScreen.spriteCache[GameScreen.gameState.members[unitIdx].spriteIndex].drawFrame(canvasGraphics, 30, 0, sx, sy);
                }
            }
            if (frameTick % 2 == 0 && phase >= 10 && phase < 15) {
                int baseA = 20 * (phase - 4);
                int spiralRadius = 25 - (phase - 9) * 5;
                if (spiralRadius < 2) spiralRadius = 2;
                for (int ray = 0; ray < 4; ray++) {
                    a = baseA + ray * 90;
                    sx = px - 12 + (spiralRadius * GameScreen.getCos(a)) / 1000;
                    sy = py - 24 + (spiralRadius * GameScreen.getSin(a)) / 1000;
                    GameScreen.spriteCache[GameScreen.gameState.members[unitIdx].spriteIndex].drawFrame(canvasGraphics, 30, 0, sx, sy);
                }
            }
        } else {
            if (phase == 0) {
                GameScreen.mapSprite.drawCellAt(canvasGraphics, 5, px - 24, py - 36);
            }
            int spread;
            int a;
            int sx;
            int sy;
            if (phase >= 2 && phase < 6) {
                spread = (phase - 2) * 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 24 + (spread * GameScreen.getCos(a)) / 1000;
                    sy = py - 36 + (spread * GameScreen.getSin(a)) / 1000;
                    GameScreen.mapSprite.drawCellAt(canvasGraphics, 5, sx, sy);
                }
            }
            if (phase >= 1 && phase < 6) {
                spread = (phase - 1) * 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 24 + (spread * GameScreen.getCos(a)) / 1000;
                    sy = py - 36 + (spread * GameScreen.getSin(a)) / 1000;
                    GameScreen.mapSprite.drawCellAt(canvasGraphics, 5, sx, sy);
                }
            }
            if (phase >= 6 && phase < 10) {
                for (int ray = 0; ray < 4; ray++) {
                    a = ray * 90;
                    sx = px - 24 + (25 * GameScreen.getCos(a)) / 1000;
                    sy = py - 36 + (25 * GameScreen.getSin(a)) / 1000;
                    GameScreen.mapSprite.drawCellAt(canvasGraphics, 5, sx, sy);
                }
            }
            if (phase >= 10 && phase < 15) {
                int baseA = 40 * (phase - 4);
                int spiralRadius = 25 - (phase - 9) * 5;
                if (spiralRadius < 5) spiralRadius = 5;
                for (int ray = 0; ray < 4; ray++) {
                    a = baseA + ray * 90;
                    sx = px - 24 + (spiralRadius * GameScreen.getCos(a)) / 1000;
                    sy = py - 36 + (spiralRadius * GameScreen.getSin(a)) / 1000;
                    GameScreen.mapSprite.drawCellAt(canvasGraphics, 5, sx, sy);
                }
            }
        }

        if (phase == 0) {
            GameScreen.playSound(1, 41);
        }
    }

    private static void drawPanels(boolean overlay) {
        if (!overlay) {
            backdrop.usePalette(stageData[stageIndex][2]);
            backdrop.palette = stageData[stageIndex][2];
            backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
            for (int slot = 0; slot < 4; slot++) {
                if ((GameScreen.gameState.members[slot].status & 2) != 0) {
                    GameScreen.spriteCache[GameScreen.gameState.members[slot].spriteIndex].usePalette(1);
                } else {
                    GameScreen.spriteCache[GameScreen.gameState.members[slot].spriteIndex].usePalette(0);
                }
                if (slotUnits[slot] != null) {
                    int unitId = GameScreen.formationBytes[baseIndex * 15 + 3 + slot * 3] & 255;
                    if (unitId != 255) {
                        slotUnits[slot].usePalette(slotData[unitId][3]);
                    }
                }
            }
        } else {
            backdrop.tintPalette(attackFrame, 5, -1, stageData[stageIndex][2]);
            backdrop.palette = stageData[stageIndex][2];
            backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
            for (int slot = 0; slot < 4; slot++) {
                if ((GameScreen.gameState.members[slot].status & 2) != 0) {
                    GameScreen.spriteCache[GameScreen.gameState.members[slot].spriteIndex].tintPalette(0, 0, 1, 1);
                } else {
                    GameScreen.spriteCache[GameScreen.gameState.members[slot].spriteIndex].tintPalette(0, 0, 1, 0);
                }
                tintPartySprite(slot);
                if (slotUnits[slot] != null) {
                    int unitId = GameScreen.formationBytes[baseIndex * 15 + 3 + slot * 3] & 255;
                    if (unitId != 255) {
                        slotUnits[slot].tintPalette(0, 0, 0, slotData[unitId][3]);
                    }
                }
            }
        }
    }

    // Tints a party sprite with the colours of its status bits, ignoring bits 1 and 2.
    private static void tintPartySprite(int slot) {
        if (slot >= 4) return;
        if ((flags[slot] & ~6) != 0) {
            for (int i = 0; i < 11; i++) {
                if ((flags[slot] & (1 << i)) != 0 && i != 1 && i != 2) {
                    GameScreen.spriteCache[GameScreen.gameState.members[slot].spriteIndex].setScaledPaletteColor(0, 1, bonusTable[i], 200);
                }
            }
        } else {
            GameScreen.spriteCache[GameScreen.gameState.members[slot].spriteIndex].setScaledPaletteColor(0, 1, -16777216, 0);
        }
    }

    private static void drawPartyMember(int slot) {
        int imageId;
        int frame;

        if ((flags[slot] & 2) != 0 && frameTick % 4 < 2) {
            // Poses 6, 9 and 11 are animated from frameTick; every other pose uses the stored frame.
            if (rowStates[slot] == 6 || rowStates[slot] == 9 || rowStates[slot] == 11) {
                imageId = 30 + rowStates[slot];
                frame = frameTick;
            } else {
                imageId = 30 + rowStates[slot];
                frame = frames[slot];
            }
            GameScreen.spriteCache[GameScreen.gameState.members[slot].spriteIndex].drawFrame(
                canvasGraphics, imageId, frame,
                Display2.screenWidth - 50 + slot * 5 - offsetX[slot] + 12,
                (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot]);
        }

        if ((flags[slot] & 4) == 0 || frameTick % 8 < 6) {
            if (rowStates[slot] == 6 || rowStates[slot] == 9 || rowStates[slot] == 11) {
                imageId = 30 + rowStates[slot];
                frame = frameTick;
            } else {
                imageId = 30 + rowStates[slot];
                frame = frames[slot];
            }
            GameScreen.spriteCache[GameScreen.gameState.members[slot].spriteIndex].drawFrame(
                canvasGraphics, imageId, frame,
                Display2.screenWidth - 50 + slot * 5 - offsetX[slot],
                (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot]);
        }
    }

    private static void drawOverlayPair(int imageIdx, int px, int py, int shiftDir) {
        int frame = attackFrame - 1;
        hitOverlaySprite.drawAnimated(canvasGraphics, imageIdx * 2 + shiftDir, frame, px, py, false);
        hitOverlaySprite.drawAnimated(canvasGraphics, 21 + imageIdx * 2 + shiftDir, frame, px, py, false);
    }

    private static void drawAttackEffect(int slot, int variant) {
        int[] enemy = enemyStats[slotStates[turnOrder[turnIndex]][1]];
        int px = enemy[1];
        int py = enemy[2];
        int frame = variant;
        int i = effectHeight(slotUnits[enemy[37]]);
        int w = enemy[34];
        int hw = w / 2;
        int bubbleH = enemy[35] / 2;
        int sinkY;
        // Only effect heights of 15 or more sink the overlay. For example, 16 gives 2 * 5 = 10.
        if (i >= 15) {
            sinkY = 2 * (i / 3);
        } else {
            sinkY = 0;
        }

        if (variant == -1) {
            frame = 0;
        } else {
            drawOverlayPair(GameScreen.weaponRecords[GameScreen.gameState.members[slot].weapon][1], px + bubbleH, py + hw + sinkY, variant);
        }

        GameScreen.spriteCache[10 + GameScreen.weaponRecords[GameScreen.gameState.members[slot].weapon][0]]
            .drawAnimated(canvasGraphics, frame, attackFrame - 1,
            Display2.screenWidth - 50 + slot * 5 - offsetX[slot],
            (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot],
            false);
    }

    private static void drawHitCount(int slot) {
        if (hitsLanded == 0) return;
        int key;
        if (hitsLanded == 1) {
            key = 18;
        } else {
            Display2.setArg(5, "" + hitsLanded);
            key = 17;
        }
        byte[] text = Display2.getText(key);

        byte[] display = text;
        int textX;
        int textY;
        if (slot < 4) {
            int textWidth = Display2.textWidth(display) / 2;
            int px = Display2.screenWidth - 50 + slot * 5 - offsetX[slot] + 10;
            if (px + textWidth >= Display2.screenWidth) {
                px = Display2.screenWidth - textWidth - 1;
            }
            Display2.setTextColor(5);
            textX = px;
            textY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot] - shakeOffset;
        } else {
            slot -= 4;
            int[] enemy = enemyStats[slot];
            if ((enemy[24] & ~0x7f) != 0 && enemy[31] == slot) {
                return;
            }
            int i = effectHeight(slotUnits[enemy[37]])
                    + slotUnits[enemy[37]].frameSet.height / 3;
            int textOffsetY = i + 4;
            int bx = 0;
            // The value in slotData[...][1] (0, 1 or 2) picks the horizontal centre offset: 16, 24
            // or 56.
            if (slotData[enemy[0]][1] == 0) {
                bx = 16;
            }
            if (slotData[enemy[0]][1] == 1) {
                bx = 24;
            }
            if (slotData[enemy[0]][1] == 2) {
                bx = 56;
            }
            int midX = enemy[1] + bx;
            int halfWidth = Display2.textWidth(display) / 2;
            if (midX - halfWidth < 0) {
                midX = halfWidth + 1;
            }
            Display2.setTextColor(5);
            textX = midX;
            textY = enemy[2] - shakeOffset + textOffsetY;
        }
        Display2.drawBytes(canvasGraphics, display, textX, textY, 3);
        Display2.setTextColor(0);
    }

    private static void drawDamageNumbers() {
        for (int i = 0; i < enemyHpDelta.length; i++) {
            if (enemyHpDelta[i] != 0) {
                int baseX = Display2.screenWidth - 50 + i * 5 - offsetX[i] + 10;
                int baseY = (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 16 + i
                        * 22 - offsetY[i] - shakeOffset;
                if (enemyHpDelta[i] == 10000) {
                    Display2.drawTextId(canvasGraphics, 19, baseX, baseY, 3);
                } else {
                    byte[] text = Display2
                            .encodeText(Integer.toString(enemyHpDelta[i] > 0 ? enemyHpDelta[i]
                                    : -enemyHpDelta[i]));
                    Display2.setTextColor(enemyHpDelta[i] > 0 ? 0 : 2);
                    Display2.drawBytes(canvasGraphics, text, baseX, baseY, 3);
                }
            }
        }
        for (int i = 0; i < damageTable.length; i++) {
            if (damageTable[i] != 0) {
                int baseX = enemyStats[i][1];
                int baseY = enemyStats[i][2]
                        - shakeOffset;
                if (slotData[enemyStats[i][0]][1] == 0) {
                    baseX += 16;
                    baseY += 20;
                } else if (slotData[enemyStats[i][0]][1] == 1) {
                    baseX += 24;
                    baseY += 40;
                } else if (slotData[enemyStats[i][0]][1] == 2) {
                    baseX += 56;
                    baseY += 72;
                }
                if (damageTable[i] == 10000) {
                    int halfWidth = Display2.textWidth(Display2
                            .getText(19)) / 2;
                    if (baseX - halfWidth < 0) {
                        baseX = halfWidth;
                    }
                    Display2.drawTextId(canvasGraphics, 19, baseX, baseY, 3);
                } else {
                    byte[] text = Display2
                            .encodeText(Integer.toString(damageTable[i] > 0 ? damageTable[i] : -damageTable[i]));
                    Display2.setTextColor(damageTable[i] > 0 ? 0 : 2);
                    Display2.drawBytes(canvasGraphics, text, baseX, baseY, 3);
                }
            }
        }
    }

    private static void drawShakenScreen() {
        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
        int offset = frameTick % 2 == 0 ? -4 : 4;
        canvasGraphics.drawImage(Display2.backImage, offset, 0, 20);
    }

    // The backdrop from the back buffer, then the party and/or the living enemies with their
    // status icons.
    private static void drawScene(boolean party, boolean enemies) {
        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
        canvasGraphics.drawImage(Display2.backImage, 0, 0, 20);
        canvasGraphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        if (enemies) {
            for (int i = 0; i < visibleUnits.length; ++i) {
                if (enemyStats[visibleUnits[i]][26] == 1) {
                    drawEnemy(visibleUnits[i]);
                }
            }
        }
        if (party) {
            for (int slot = 0; slot < 4; ++slot) {
                drawPartyMember(slot);
            }
        }
        drawStatusIcons(party, enemies);
    }

    // The target cursor: on every living enemy or member when targetAll, else on the chosen one
    // (columnIndex: the enemy's place in visibleUnits, or the member's slot).
    private static void drawMarkers(boolean targetAll, boolean targetEnemies) {
        if (targetEnemies) {
            for (int i = 0; i < visibleUnits.length; ++i) {
                if (enemyStats[visibleUnits[i]][26] == 1 && (targetAll || i == columnIndex)) {
                    GameScreen.highlightSprite.drawCellAt(canvasGraphics, 0, enemyStats[visibleUnits[i]][1], enemyStats[visibleUnits[i]][2]);
                }
            }
        } else {
            for (int slot = 0; slot < 4; ++slot) {
                if (targetAll || slot == columnIndex) {
                    GameScreen.highlightSprite.drawCellAt(canvasGraphics, 0, Display2.screenWidth - 50 + slot * 5 - offsetX[slot] - 8,
                            (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + slot * 22 - offsetY[slot] + 8);
                }
            }
        }
    }

    private static void drawStatusIcons(boolean expression, boolean emoticon) {
        int i = 0;
        if (expression) {
            for (int slot = 0; slot < 4; slot++) {
                if ((GameScreen.gameState.members[slot].status & 3) == 0) {
                    for (i = 0; i < 5; i++) {
                        // A status must match exactly one of 64, 32, 16, 8 or 4. Each status has
                        // two icon frames, and frameTick % 10 / 5 switches between them every 5 ticks.
                        if (statusQueue[slot][0] == (byte) (64 >>> i)) {
                            GameScreen.statusIconSprite.drawCellAt(canvasGraphics, 0 + (i * 2) + frameTick % 10 / 5,
                                    Display2.screenWidth - 50 + 10 + slot * 5 - offsetX[slot],
                                    (Display2.screenHeight - 21 - 72 - 88) / 2 - 40 + 40 + 0
                                            + slot * 22 - offsetY[slot]);
                        }
                    }
                }
            }
        }
        if (emoticon) {
            for (int slot = 0; slot < visibleUnits.length; slot++) {
                if (enemyStats[visibleUnits[slot]][26] == 1) {
                    int emoticonYOffset = enemyStats[visibleUnits[slot]][33];
                    for (i = 0; i < 5; i++) {
                        if (statusQueue[visibleUnits[slot] + 4][0] == (byte) (64 >>> i)) {
                            GameScreen.statusIconSprite.drawCellAt(canvasGraphics, 10 + (i * 2) + frameTick % 10 / 5,
                                    enemyStats[visibleUnits[slot]][1], enemyStats[visibleUnits[slot]][2]
                                            + emoticonYOffset);
                        }
                    }
                }
            }
        }
    }

    private static void drawEnemy(int unitIdx) {
        drawEnemySprite(unitIdx, paused);
    }

    private static void drawEnemySprite(int unitIdx, boolean detailed) {
        int[] enemy = enemyStats[unitIdx];
        SpriteSheet2 element = slotUnits[enemy[37]];
        short color = 0;

        if (enemy[32] >= 0) {
            color = slotData[enemyStats[unitIdx][0]][3];
        }
        if (enemy[32] >= 1) {
            color = 10;
        }
        if (enemy[32] >= 2) {
            color = 11;
        }
        if (enemy[32] >= 3) {
            color = 10;
        }
        if (enemy[32] >= 4) {
            color = 11;
        }
        if (enemy[32] >= 5) {
            color = slotData[enemy[0]][3];
        }
        if (enemy[32] == 1) {
            color = 0;
        }
        if (enemy[36] == 1) {
            color = 10;
        } else if (enemy[36] == 2) {
            color = 11;
        }

        // 10 and 11 select the sprite's last two animations
        if (detailed) {
            if ((enemy[24] & ~0x7f) != 0) {
                element.mirrorAxis = enemy[1] + enemy[38] + element.getFrameWidth(0)
                        / 2;
            }

            SpriteSheet2 el = element;
            int paletteIndex;
            if (color == 10) {
                paletteIndex = element.frameSet.frameCount - 2;
            } else if (color == 11) {
                paletteIndex = element.frameSet.frameCount - 1;
            } else {
                paletteIndex = color;
            }
            el.palette = paletteIndex;
            element.drawWave(canvasGraphics, 0, enemy[1], enemy[2]
                    + enemy[33], frameTick, 15, 16, 8);
        } else {
            if ((enemy[24] & ~0x7f) != 0) {
                element.mirrorAxis = enemy[1] + enemy[38] + element.getFrameWidth(0)
                        / 2;
            }

            SpriteSheet2 el = element;
            int paletteIndex;
            if (color == 10) {
                paletteIndex = element.frameSet.frameCount - 2;
            } else if (color == 11) {
                paletteIndex = element.frameSet.frameCount - 1;
            } else {
                paletteIndex = color;
            }
            el.palette = paletteIndex;
            element.drawCellAt(canvasGraphics, 0, enemy[1], enemy[2]);
        }

        element.mirrorAxis = -1;
    }

    private static void drawEnemyActionText(int unitIdx) {
        int[] enemy = enemyStats[unitIdx];
        if (enemy[32] == 0 || enemy[32] > 7) {
            return;
        }

        if (enemy[30] == 1 || enemy[30] == 2) {
            int color = -1;
            if (enemy[9] <= 32) {
                color = 13;
            } else if (enemy[9] <= 64) {
                color = 14;
            }
            GameScreen.drawIconLabel(canvasGraphics, 0, 0, Display2.screenWidth, -1, 578 + enemy[9] * 2, color);
        } else if (enemy[30] == 3) {
            Display2.setArg(10, Display2.toText(labelTexts[enemy[37]]));
            GameScreen.drawIdPanel(canvasGraphics, 0, 0, Display2.screenWidth, -1, 15, -1);
        }
    }

    private static void drawEnemyFlash(int unitIdx) {
        int[] enemy = enemyStats[unitIdx];
        SpriteSheet2 element = slotUnits[enemy[37]];
        element.palette = slotData[enemyStats[unitIdx][0]][3];
        // The flash runs backwards as enemyTurnFlag rises.
        element.drawDistorted(canvasGraphics, 0, enemy[1], enemy[2], 4, 4 - enemyTurnFlag, false);
    }

    private static void drawLeaderFlash(int unitIdx) {
        if (enemyStats[unitIdx][0] == (GameScreen.formationBytes[baseIndex * 15 + 3] & 255)) {
            SpriteSheet2 element = slotUnits[0];
            element.palette = slotData[enemyStats[unitIdx][0]][3];
            element.drawDistorted(canvasGraphics, 0, enemyStats[unitIdx][1], enemyStats[unitIdx][2], 4,
                    enemyTurnFlag, true);
        }
        if (enemyTurnFlag == 1 || enemyTurnFlag == 5) {
            canvasGraphics.setColor(16777215);
            canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
        }
    }

   public final int getScreenId() {
      boolean pending = false;
      int result = 0;
      if (GameScreen.dirtyFlag) {
         if (currentValue == 28 && borderHeight >= 0) {
            borderHeight = Display2.screenHeight - 21 - 72 - 20;
         }

         GameScreen.dirtyFlag = false;
      }

      if (++frameTick >= 14400) {
         frameTick = 0;
      }

      if (GameScreen.musicOn && Display2.frameCount % 10 == 0
         && !GameScreen.isSoundPlaying(0, musicId)
         && currentValue != 26
         && currentValue != 27
         && currentValue != 28) {
         GameScreen.playSound(0, musicId);
      }

      if (delayTicks > 0) {
         delayTicks--;
      } else {
         this.handleInput();
         switch (currentValue) {
            case 0:
               if (!initDone) {
                  initDone = true;
                  this.load(3, 0);
               }

               for (int slot = 0; slot < 4; slot++) {
                  slotStates[slot][0] = 4;
                  this.reservedItems[slot] = 0;
               }

               for (int slot = 0; slot < 4; slot++) {
                  for (int col = 0; col < 2; col++) {
                     lastChoices[slot][col] = 0;
                  }
               }

               for (int slot = 0; slot < 4; slot++) {
                  if ((GameScreen.gameState.members[slot].status & 51) == 0) {
                     activeSlot = slot;
                     nextActor = slot;
                     break;
                  }
               }

               enemyIds = this.findGroupFlagged();
               if (autoLose || autoBattle) {
                  delayTicks = 20;
                  this.targetValue = 29;
               } else {
                  this.targetValue = 2;
               }

               commandCursor = 0;
               break;
            case 2:
               // nextActor holds the requested slot: -2 means "take the current one", and -1 means
               // every command has been entered, which moves on to turn resolution in state 7.
               if (nextActor != -2) {
                  if (activeSlot != nextActor && stepBack(activeSlot)) {
                     switch (slotStates[activeSlot][0]) {
                        case 0:
                        case 2:
                           rowStates[activeSlot] = 3;
                           break;
                        case 1:
                           rowStates[activeSlot] = 9;
                           break;
                        default:
                           break;
                        case 3:
                           rowStates[activeSlot] = 6;
                     }

                     activeSlot = nextActor;
                     if (nextActor == -1) {
                        this.targetValue = 7;
                        activeSlot = 0;
                        nextActor = 0;
                        commandCursor = 0;
                        break;
                     }

                     commandCursor = lastChoices[activeSlot][0];
                  }
               } else if (stepBack(activeSlot)) {
                  nextActor = activeSlot;
               }

               // The menu opens once the member left has stepped back and activeSlot is the next
               // one: a member still forward from an enemy's hit (stepRecoil) is there at once.
               if (nextActor >= 0 && stepForward(nextActor) && activeSlot == nextActor) {
                  commandCursor = lastChoices[activeSlot][0];
                  this.targetValue = 1;
                  activateMenu(actionPanel);
                  actionPanel.bindSelection(6 + activeSlot);
               }
               break;
            case 5:
               if (action == 4) {
                  columnIndex = activeSlot;
               }
               break;
            case 7:
               if (getLoadState() != 0) {
                  break;
               }

               this.shuffleOrder();
               GameScreen.setHints(-2, -2);

               for (int slot = 0; slot < 4; slot++) {
                  if (this.reservedItems[slot] != 0) {
                     addItem(this.reservedItems[slot], 1);
                  }

                  if (this.reservedItems[slot] > 6) {
                     this.reservedItems[slot] = 0;
                  }
               }

               if (GameScreen.menuChoices[2] == 0) {
                  for (int slot = 0; slot < 4; slot++) {
                     for (int col = 0; col < 2; col++) {
                        lastChoices[slot][col] = 0;
                     }
                  }
               }

               this.targetValue = 8;
               break;
            case 8:
               // Start of one actor's turn. The 13 per-status experienceTable used in state 40 are
               // cleared first.
               for (int slot = 0; slot < 13; slot++) {
                  pendingCounts[slot] = 0;
               }

               attackFrame = 0;
               hitsLanded = 0;
               shakeTicks = 0;
               this.critical = false;
               this.advanceTurn();
               break;
            case 19:
            case 37:
               // After the escape or event effect, or a silenced caster's lost spell (37, picked
               // in state 32), waits 20 ticks before handing over to state 42.
               if (++cooldown > 20) {
                  this.targetValue = 42;
                  this.focusIndex = -1;
               }
               break;
            case 23:
               for (int slot = 0; slot < enemyHpDelta.length; slot++) {
                  if ((GameScreen.gameState.members[slot].status & 4) != 0) {
                     enemyHpDelta[slot] = GameScreen.gameState.members[slot].maxHp / 20;
                     pending = true;
                  }
               }

               for (int enemy = 0; enemy < damageTable.length; enemy++) {
                  if ((enemyStats[enemy][24] & 1) == 0) {
                     if ((enemyStats[enemy][24] & 4) != 0) {
                        damageTable[enemy] = enemyStats[enemy][7] / 20;
                        pending = true;
                     }

                     if ((enemyStats[enemy][18] & 128) != 0) {
                        damageTable[enemy] = -enemyStats[enemy][7] / 20;
                        pending = true;
                     }
                  }
               }

               if (this.stepShake() || !pending) {
                  for (int enemy = 0; enemy < damageTable.length; enemy++) {
                     if (damageTable[enemy] != 10000) {
                        enemyStats[enemy][23] -= damageTable[enemy];
                     }

                     if (enemyStats[enemy][23] >= enemyStats[enemy][7]) {
                        enemyStats[enemy][23] = enemyStats[enemy][7];
                     }

                     if (enemyStats[enemy][23] <= 0 && (enemyStats[enemy][24] & 1) == 0) {
                        enemyStats[enemy][23] = 1;
                     }

                     damageTable[enemy] = 0;
                  }

                  for (int slot = 0; slot < 4; slot++) {
                     GameScreen.gameState.members[slot].hp -= enemyHpDelta[slot];
                     if (GameScreen.gameState.members[slot].hp >= GameScreen.gameState.members[slot].maxHp) {
                        GameScreen.gameState.members[slot].hp = GameScreen.gameState.members[slot].maxHp;
                     }

                     if (GameScreen.gameState.members[slot].hp <= 0 && (GameScreen.gameState.members[slot].status & 1) == 0) {
                        GameScreen.gameState.members[slot].hp = 0;
                        applyStatus((byte)1, slot);
                     }

                     enemyHpDelta[slot] = 0;
                  }

                  fillSquadRows();
                  autoBattle = false;
                  autoLose = false;
                  boolean found = false;

                  for (int slot = 0; slot < 4; slot++) {
                     if ((GameScreen.gameState.members[slot].status & 51) == 0) {
                        found = true;
                        activeSlot = slot;
                        nextActor = slot;
                        break;
                     }
                  }

                  if (found) {
                     enemyIds = this.findGroupFlagged();
                     this.targetValue = 2;
                  } else {
                     this.targetValue = 7;
                  }

                  for (int slot = 0; slot < 4; slot++) {
                     this.reservedItems[slot] = 0;
                  }
               }

               this.checkPhaseEnd();
               break;
            case 26:
               for (int slot = 0; slot < 4; slot++) {
                  rowStates[slot] = 11;
               }
               break;
            case 27:
               if (Display2.isKeyPressed(20512L, 20512L)) {
                  for (int slot = 0; slot < 4; slot++) {
                     flags[slot] = 0;
                     enemyHp[slot] = 0;
                     tintPartySprite(slot);
                  }

                  result = 2;
               }
               break;
            case 28:
               GameScreen.setHints(-1, -1);
               if (baseIndex != 123 || ++this.idleTicks > 10) {
                  if (borderHeight == 0) {
                     Display2.resetInput(true);
                     GameScreen.stopSounds(1);
                     GameScreen.stopSounds(0);
                  }

                  borderHeight += 10;
                  if (borderHeight >= Display2.screenHeight - 21 - 72) {
                     for (int slot = 0; slot < 4; slot++) {
                        GameScreen.gameState.members[slot].status &= 7;
                     }

                     this.applyGrowth();
                     int alive = 0;

                     // move fallen members to the back of the party
                     for (int pass = 0; pass < 4; pass++) {
                        if ((GameScreen.gameState.members[alive].status & 3) != 0) {
                           for (int step = 0; step < 3 - alive; step++) {
                              BitmapHeader swap = GameScreen.gameState.members[alive + step + 1];
                              GameScreen.gameState.members[alive + step + 1] = GameScreen.gameState.members[alive + step];
                              GameScreen.gameState.members[alive + step] = swap;
                           }
                        } else {
                           alive++;
                        }
                     }

                     for (int slot = 0; slot < 4; slot++) {
                        if (slotUnits[slot] != null) {
                           slotUnits[slot] = null;
                        }

                        flags[slot] = 0;
                        enemyHp[slot] = 0;
                        tintPartySprite(slot);
                     }

                     Display2.setMode(0);
                     result = 1;
                  }
               }
               break;
            case 29:
               if (autoLose) {
                  this.targetValue = 7;
               } else {
                  this.targetValue = 2;
               }
               break;
            case 31:
               this.targetValue = 32;
               actionCounter = 0;
               if (turnOrder[turnIndex] < 4) {
                  this.performAction();
               } else {
                  int skill = enemyStats[turnOrder[turnIndex] - 4][9];
                  int target = enemyStats[turnOrder[turnIndex] - 4][31];
                  enemyStats[turnOrder[turnIndex] - 4][32] = 0;
                  switch (enemyStats[turnOrder[turnIndex] - 4][30]) {
                     case 0:
                        if ((enemyStats[turnOrder[turnIndex] - 4][24] & 0xFFFFFF80) != 0) {
                           calculateAttack(false, false, turnOrder[turnIndex] - 4, target);
                           damageTable[target] = actionResult[0];
                           if (actionResult[1] != 0) {
                              hitsLanded = actionResult[1];
                           } else {
                              hitsLanded = 0;
                              // 10000 marks a missed hit: no HP change is applied
                              damageTable[target] = 10000;
                           }
                        } else {
                           calculateAttack(false, true, turnOrder[turnIndex] - 4, target);
                           enemyHpDelta[target] = actionResult[0];
                           if (actionResult[1] != 0) {
                              frames[target] = 0;
                              hitsLanded = actionResult[1];
                           } else {
                              hitsLanded = 0;
                              enemyHpDelta[target] = 10000;
                              // On a miss, a 50% roll can set critical if the target's armor is
                              // in 1 to 24 and the target has no mode bit 16 or 32. This routes
                              // the turn through state 34.
                              if ((GameScreen.random.nextInt() >>> 1) % 2 == 0 && GameScreen.gameState.members[target].armor != 0 && GameScreen.gameState.members[target].armor <= 24
                                 && (GameScreen.gameState.members[target].status & 48) == 0) {
                                 this.critical = true;
                              }
                           }
                        }
                        break;
                     case 3:
                        enemyStats[turnOrder[turnIndex] - 4][5] = 0;
                        enemyStats[turnOrder[turnIndex] - 4][6] = 0;
                        break;
                     default:
                        // The skill's target type is in spellRecords[skill][1]: 1 is the whole party,
                        // 2 is one party member, 8 is all enemies, 4 is the enemy itself, and
                        // anything else is a random flagged enemy.
                        if (GameScreen.spellRecords[skill][1] == 1) {
                           for (int slot = 0; slot < enemyHpDelta.length; slot++) {
                              enemyHpDelta[slot] = computeSkillEffect((byte)0, slot, skill);
                           }
                        } else if (GameScreen.spellRecords[skill][1] == 2) {
                           target = enemyStats[turnOrder[turnIndex] - 4][31];
                           enemyHpDelta[target] = computeSkillEffect((byte)0, target, skill);
                        } else if (GameScreen.spellRecords[skill][1] == 8) {
                           for (int enemy = 0; enemy < damageTable.length; enemy++) {
                              damageTable[enemy] = computeSkillEffect((byte)2, enemy, skill);
                           }
                        } else {
                           int[] candidates;
                           if (GameScreen.spellRecords[skill][1] == 4) {
                              target = turnOrder[turnIndex] - 4;
                           } else {
                              candidates = this.findFlaggedIndices();
                              target = candidates[(GameScreen.random.nextInt() >>> 1) % candidates.length];
                           }

                           enemyStats[turnOrder[turnIndex] - 4][31] = target;
                           damageTable[target] = computeSkillEffect((byte)2, target, skill);
                        }

                        if (skill == 65 || skill == 75) {
                           backdrop.tintPalette(10, 8, 1, stageData[stageIndex][2]);
                           backdrop.palette = stageData[stageIndex][2];
                           backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                        } else {
                           backdrop.tintPalette(4, 5, -1, stageData[stageIndex][2]);
                           backdrop.palette = stageData[stageIndex][2];
                           backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                        }
                  }
               }
               break;
            case 32:
               boolean done = false;
               int nextState = 41;
               if (turnOrder[turnIndex] < 4) {
                  switch (slotStates[turnOrder[turnIndex]][0]) {
                     case 0:
                        nextState = 33;
                        done = true;
                        break;
                     case 1:
                        nextState = cooldown >= 0 ? 35 : 37;
                        if (stepForward(turnOrder[turnIndex])) {
                           if (actionCounter++ == 0) {
                              this.load(2, GameScreen.spellRecords[slotStates[turnOrder[turnIndex]][2]][5]);
                              GameScreen.playSound(1, 13);
                              backdrop.tintPalette(4, 5, -1, stageData[stageIndex][2]);
                              backdrop.palette = stageData[stageIndex][2];
                              backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                           }

                           if (stepWait(turnOrder[turnIndex])) {
                              backdrop.tintPalette(8, 5, -1, stageData[stageIndex][2]);
                              backdrop.palette = stageData[stageIndex][2];
                              backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                              done = true;
                           }
                        }
                        break;
                     case 2:
                        if (stepForward(turnOrder[turnIndex])) {
                           if (actionCounter == 0) {
                              int itemSkill = findItemSkill(slotStates[turnOrder[turnIndex]][2]);
                              if (itemSkill != 0) {
                                 this.load(2, GameScreen.spellRecords[itemSkill][5]);
                              }
                           }

                           rowStates[turnOrder[turnIndex]] = 10;
                           if (++actionCounter > 10 && getLoadState() == 0) {
                              frames[turnOrder[turnIndex]] = 0;
                              rowStates[turnOrder[turnIndex]] = 0;
                              done = true;
                              if (this.reservedItems[turnOrder[turnIndex]] != 0) {
                                 removeItem(this.reservedItems[turnOrder[turnIndex]], 1);
                                 this.reservedItems[turnOrder[turnIndex]] = 0;
                              }

                              int nextSkill = findItemSkill(slotStates[turnOrder[turnIndex]][2]);
                              if (nextSkill != 0) {
                                 slotStates[turnOrder[turnIndex]][0] = 1;
                                 slotStates[turnOrder[turnIndex]][2] = nextSkill;
                                 nextState = 35;
                              } else {
                                 nextState = 19;
                                 this.focusIndex = 11;
                                 cooldown = 0;
                              }
                           }
                        }
                        break;
                     case 3:
                        if (offsetX[turnOrder[turnIndex]] <= -12) {
                           done = true;
                           if (canEscape(turnOrder[turnIndex])) {
                              nextState = 38;
                              break;
                           }

                           offsetX[turnOrder[turnIndex]] = 0;
                           slotStates[turnOrder[turnIndex]][0] = 4;
                           rowStates[turnOrder[turnIndex]] = 0;
                           nextState = ++turnIndex >= turnOrder.length ? 23 : 8;
                           break;
                        }

                        offsetX[turnOrder[turnIndex]] -= 6;
                        break;
                     case 4:
                        done = true;
                        nextState = ++turnIndex >= turnOrder.length ? 23 : 8;
                  }
               } else {
                  actionCounter++;
                  int enemySkill = enemyStats[turnOrder[turnIndex] - 4][9];
                  switch (enemyStats[turnOrder[turnIndex] - 4][30]) {
                     case 0:
                        if (this.checkCounter(5)) {
                           done = true;
                           if (actionResult[1] == 0 && !this.critical) {
                              nextState = 40;
                           } else {
                              nextState = 34;
                           }
                        }
                        break;
                     case 3:
                        if (this.checkCounter(10)) {
                           applyStatus((byte)1, turnOrder[turnIndex]);
                           enemyStats[turnOrder[turnIndex] - 4][5] = 0;
                           enemyStats[turnOrder[turnIndex] - 4][6] = 0;
                           nextState = 38;
                           done = true;
                        }
                        break;
                     default:
                        if (enemyStats[turnOrder[turnIndex] - 4][32] == 1) {
                           if (enemySkill == 65 || enemySkill == 75) {
                              backdrop.tintPalette(10, 8, 1, stageData[stageIndex][2]);
                              backdrop.palette = stageData[stageIndex][2];
                              backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                           } else {
                              backdrop.tintPalette(4, 5, -1, stageData[stageIndex][2]);
                              backdrop.palette = stageData[stageIndex][2];
                              backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                           }
                        }

                        if (this.checkCounter(10)) {
                           nextState = 36;
                           done = true;
                        }
                  }
               }

               if (getLoadState() == 0 && done) {
                  this.targetValue = nextState;
               }
               break;
            case 33:
            case 34:
               if (turnOrder[turnIndex] < 4) {
                  if (stepAttack(turnOrder[turnIndex])) {
                     this.targetValue = 40;
                  }
               } else if (this.critical || (enemyStats[turnOrder[turnIndex] - 4][24] & 0xFFFFFF80) != 0) {
                  if (attackFrame > 10) {
                     enemyStats[turnOrder[turnIndex] - 4][32] = 0;
                     this.targetValue = 40;
                  }
               } else if (stepRecoil(enemyStats[turnOrder[turnIndex] - 4][31])) {
                  enemyStats[turnOrder[turnIndex] - 4][32] = 0;
                  this.targetValue = 40;
               }

               attackFrame++;
               break;
            case 35:
            case 36:
               boolean finished = false;
               boolean missed = false;
               cooldown++;
               int skill;
               int enemyGroupFrame;
               int partyGroupFrame;
               if (currentValue == 36) {
                  skill = enemyStats[turnOrder[turnIndex] - 4][9];
                  enemyGroupFrame = cooldown - visibleUnits.length * 2;
                  partyGroupFrame = cooldown - 12;
                  if (GameScreen.spellRecords[skill][1] == 2) {
                     missed = enemyHpDelta[enemyStats[turnOrder[turnIndex] - 4][31]] == 10000;
                  }

                  if (skill != 65 && skill != 75) {
                     if (cooldown == 0) {
                        backdrop.tintPalette(8, 5, -1, stageData[stageIndex][2]);
                        backdrop.palette = stageData[stageIndex][2];
                        backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                     }
                  } else if (cooldown == 0) {
                     backdrop.tintPalette(10, 15, 1, stageData[stageIndex][2]);
                     backdrop.palette = stageData[stageIndex][2];
                     backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                  } else if (cooldown == 37) {
                     backdrop.tintPalette(10, 8, 1, stageData[stageIndex][2]);
                     backdrop.palette = stageData[stageIndex][2];
                     backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                  }
               } else {
                  skill = slotStates[turnOrder[turnIndex]][2];
                  enemyGroupFrame = cooldown - 12;
                  partyGroupFrame = cooldown - visibleUnits.length * 2;
                  if (GameScreen.spellRecords[skill][1] == 2) {
                     missed = damageTable[slotStates[turnOrder[turnIndex]][1]] == 10000;
                  }
               }

               char animId = GameScreen.spellRecords[skill][6];
               if (GameScreen.spellRecords[skill][1] == 8 && (GameScreen.spellRecords[skill][7] & 2) != 0) {
                  if (GameScreen.mapSprite.isFinished(animId, enemyGroupFrame)) {
                     finished = true;
                  }
               } else if (GameScreen.spellRecords[skill][1] == 1 && (GameScreen.spellRecords[skill][7] & 2) != 0) {
                  if (GameScreen.mapSprite.isFinished(animId, partyGroupFrame)) {
                     finished = true;
                  }
               } else {
                  switch (skill) {
                     case 4:
                        if (cooldown > 20) {
                           finished = true;
                        }
                        break;
                     case 55:
                     case 71:
                        if (cooldown >= 45) {
                           this.busy = false;
                           finished = true;
                        }
                        break;
                     case 64:
                        if (missed ? GameScreen.mapSprite.isFinished(7, cooldown) : GameScreen.mapSprite.isFinished(animId, cooldown)) {
                           finished = true;
                        }
                        break;
                     case 87:
                        if (cooldown >= 30) {
                           finished = true;
                        }
                        break;
                     default:
                        if (GameScreen.mapSprite.isFinished(animId, cooldown)) {
                           finished = true;
                        }
                  }
               }

               switch (skill) {
                  case 6:
                     if (cooldown == 24) {
                        this.drawPanels(false);
                     } else if (cooldown == 32) {
                        this.drawPanels(true);
                     }
                     break;
                  case 55:
                  case 71:
                     if (cooldown == 30) {
                        this.busy = true;
                     }
                     break;
                  case 62:
                     if (cooldown == 21) {
                        this.drawPanels(false);
                     } else if (cooldown == 25) {
                        this.drawPanels(true);
                     }
                     break;
                  case 63:
                     if (cooldown < 2) {
                        attackFrame++;
                        backdrop.tintPalette(15, 20, -1, stageData[stageIndex][2]);
                        backdrop.palette = stageData[stageIndex][2];
                        backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                     }
                     break;
                  default:
                     break;
               }

               switch (skill) {
                  case 3:
                  case 23:
                  case 71:
                     GameScreen.mapSprite.palette = 2;
                     break;
                  case 21:
                  case 39:
                  case 93:
                     GameScreen.mapSprite.palette = 1;
                     break;
                  case 59:
                     GameScreen.mapSprite.palette = 3;
                     break;
                  default:
                     break;
               }

               if (currentValue == 35 && GameScreen.spellRecords[skill][5] == 1) {
                  GameScreen.mapSprite.spacingMode = 1;
               }

               if (finished) {
                  this.targetValue = 40;
                  int enemyGroupType;
                  int partyGroupType;
                  int partySingleType;
                  int selfSide;
                  int effectSkill;
                  int effectTarget;
                  if (currentValue == 36) {
                     enemyGroupType = 8;
                     partyGroupType = 1;
                     partySingleType = 2;
                     selfSide = 2;
                     effectSkill = enemyStats[turnOrder[turnIndex] - 4][9];
                     effectTarget = enemyStats[turnOrder[turnIndex] - 4][31];
                  } else {
                     enemyGroupType = 1;
                     partyGroupType = 8;
                     partySingleType = 16;
                     selfSide = 0;
                     effectSkill = slotStates[turnOrder[turnIndex]][2];
                     effectTarget = slotStates[turnOrder[turnIndex]][1];
                  }

                  GameScreen.stopSounds(1);
                  if (GameScreen.spellRecords[effectSkill][1] == partyGroupType) {
                     for (int slot = 0; slot < enemyHpDelta.length; slot++) {
                        applyItemEffect((byte)0, slot, effectSkill);
                     }
                  } else if (GameScreen.spellRecords[effectSkill][1] == enemyGroupType) {
                     for (int enemy = 0; enemy < enemyStats.length; enemy++) {
                        applyItemEffect((byte)2, enemy, effectSkill);
                     }
                  } else {
                     applyItemEffect(
                        GameScreen.spellRecords[effectSkill][1] == 4
                           ? (byte)selfSide
                           : (GameScreen.spellRecords[effectSkill][1] == partySingleType ? (byte)0 : (byte)2),
                        effectTarget,
                        effectSkill
                     );
                  }

                  this.busy = false;
                  backdrop.tintPalette(0, 0, 1, stageData[stageIndex][2]);
                  backdrop.palette = stageData[stageIndex][2];
                  backdrop.drawSpriteEx(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
               }
               break;
            case 38:
               if (turnOrder[turnIndex] < 4) {
                  if (this.stepRetreatAll()) {
                     this.targetValue = 28;
                  }
                  break;
               }

               if (this.updateEnemyActionPhase()) {
                  this.targetValue = 40;
               }
               break;
            case 40:
               // Applies the queued status changes. pendingCounts[s] counts the entries waiting in
               // pendingStatuses[s].
               for (int slot = 0; slot < 13; slot++) {
                  for (int entry = 0; entry < pendingCounts[slot]; entry++) {
                     applyStatus(pendingStatuses[slot][entry], slot);
                  }

                  pendingCounts[slot] = 0;
               }

               for (int slot = 0; slot < enemyHpDelta.length; slot++) {
                  if (enemyHpDelta[slot] != 0) {
                     pending = true;
                     break;
                  }
               }

               for (int enemy = 0; enemy < damageTable.length; enemy++) {
                  if (damageTable[enemy] != 0) {
                     pending = true;
                     break;
                  }
               }

               // HP is applied only when nothing is pending or stepShake allows it; otherwise it
               // waits for a later frame.
               if (this.stepShake() || !pending) {
                  boolean enemyDied = false;
                  hitsLanded = 0;

                  for (int enemy = 0; enemy < damageTable.length; enemy++) {
                     if (damageTable[enemy] != 10000) {
                        enemyStats[enemy][23] -= damageTable[enemy];
                     }

                     if (enemyStats[enemy][23] >= enemyStats[enemy][7]) {
                        enemyStats[enemy][23] = enemyStats[enemy][7];
                     }

                     if (enemyStats[enemy][23] <= 0) {
                        enemyStats[enemy][23] = 0;
                        applyStatus((byte)1, enemy + 4);
                        enemyDied = true;
                     }

                     damageTable[enemy] = 0;
                  }

                  if (enemyDied) {
                     fillTeamRows();
                  }

                  boolean partyChanged = false;

                  for (int slot = 0; slot < 4; slot++) {
                     if (enemyHpDelta[slot] != 10000) {
                        GameScreen.gameState.members[slot].hp -= enemyHpDelta[slot];
                        partyChanged = true;
                     }

                     if (GameScreen.gameState.members[slot].hp >= GameScreen.gameState.members[slot].maxHp) {
                        GameScreen.gameState.members[slot].hp = GameScreen.gameState.members[slot].maxHp;
                     }

                     if (GameScreen.gameState.members[slot].hp <= 0) {
                        GameScreen.gameState.members[slot].hp = 0;
                        applyStatus((byte)1, slot);
                     }

                     enemyHpDelta[slot] = 0;
                  }

                  if (partyChanged) {
                     fillSquadRows();
                  }

                  if (turnOrder[turnIndex] < 4) {
                     if ((GameScreen.formationBytes[baseIndex * 15 + 0] & 255) != 3 || this.updateLeadEnemyAnimation()) {
                        this.targetValue = 42;
                     }

                     slotStates[turnOrder[turnIndex]][0] = 4;
                  } else {
                     enemyStats[turnOrder[turnIndex] - 4][30] = -1;
                     enemyStats[turnOrder[turnIndex] - 4][32] = 0;
                     if ((enemyStats[turnOrder[turnIndex] - 4][24] & 0xFFFFFF80) != 0) {
                        if ((GameScreen.formationBytes[baseIndex * 15 + 0] & 255) == 3) {
                           if (this.updateLeadEnemyAnimation()) {
                              this.targetValue = 42;
                           }
                        } else {
                           this.targetValue = 42;
                        }
                     } else if (++turnIndex < turnOrder.length) {
                        this.targetValue = 8;
                     } else {
                        this.targetValue = 23;
                     }
                  }

                  for (int slot = 0; slot < 4; slot++) {
                     switch (slotStates[slot][0]) {
                        case 0:
                        case 2:
                           rowStates[slot] = 3;
                           break;
                        case 1:
                           rowStates[slot] = 9;
                           break;
                        default:
                           rowStates[slot] = 0;
                           break;
                        case 3:
                           slotActed[slot] = true;
                           rowStates[slot] = 6;
                     }
                  }
               }

               this.checkPhaseEnd();
               break;
            case 42:
               if (this.updateEnemyActionPhase() && (turnOrder[turnIndex] >= 4 || stepBack(turnOrder[turnIndex]))) {
                  if (turnOrder[turnIndex] < 4) {
                     slotStates[turnOrder[turnIndex]][0] = 4;
                  }

                  if (++turnIndex < turnOrder.length) {
                     this.targetValue = 8;
                  } else {
                     this.targetValue = 23;
                  }

                  this.checkPhaseEnd();
               }
         }
      }

      updateSlotPoses();
      return result;
   }

   private static void updateSlotPoses() {
      for (int slot = 0; slot < 4; slot++) {
         slotActed[slot] = false;
         if ((rowStates[slot] == 0 || rowStates[slot] == 3)
            && (GameScreen.gameState.members[slot].hp <= GameScreen.gameState.members[slot].maxHp / 10 || (GameScreen.gameState.members[slot].status & 124) != 0)) {
            rowStates[slot] = 1;
         }

         if ((GameScreen.gameState.members[slot].status & 1) != 0) {
            rowStates[slot] = 2;
         }

         if ((GameScreen.gameState.members[slot].status & 2) != 0) {
            rowStates[slot] = 12;
         }
      }
   }

   /**
    * Loader thread body. It loops while loading is true, running the job for the current
    * loadPhase. Each finished job calls load(-1, -1) to return to idle, which drops loadState back
    * to 0 so the state machine can go on. Unknown or idle phases, and a failed job before it is
    * tried again, sleep for 100 ms instead of spinning.
    */
   public final void run() {
      Thread.currentThread().setPriority(5);

      while (loading) {
         try {
            switch (loadPhase) {
               case 0:
                  // Phase 0 returns to idle only once updateState reports true, so it is retried
                  // on every pass until then.
                  if (updateState()) {
                     this.load(-1, -1);
                  }
                  break;
               case 1:
                  this.load(-1, -1);
                  break;
               case 2:
                  GameScreen.loadMapSprite(BattleScene.loadArg);
                  BattleScene.cooldown = 0;
                  System.gc();
                  this.load(-1, -1);
                  break;
               case 3:
                  this.load(-1, -1);
                  break;
               default:
                  Thread.sleep(100L);
            }
         } catch (Exception e) {
            new StringBuffer()
               .append("ERROR: BattleScene Thread (load=")
               .append(loadPhase)
               .append(" id=")
               .append(loadArg)
               .append(").  e=")
               .append(e.getMessage())
               .toString();
            setLoadState(2);
            try { Thread.sleep(100L); } catch (InterruptedException ie) { }
         }
      }

      setLoadState(-2);
   }

   public static void requestStop() {
      synchronized (lockA) {
         loading = false;
      }
   }

   public static int getLoadState() {
      synchronized (lockB) {
         return loading ? loadState : -2;
      }
   }

   private static void setLoadState(int state) {
      synchronized (lockB) {
         if (loading) {
            loadState = state;
         }
      }
   }

   public final void load(int phase, int arg) {
      synchronized (lockA) {
         if (!loading) {
            loadState = 0;
            loading = true;
            loadPhase = -1;
            loadArg = -1;
            (loaderThread = new Thread(this)).start();
         }
      }

      synchronized (lockB) {
         loadPhase = phase;
         loadArg = arg;
         loadState = loadPhase == -1 ? 0 : 1;
      }
   }

    // Enemy AI: decide on an action for a given enemy slot, update target state
    private static void decideAction(int enemy) {
        if ((enemyStats[enemy][24] & ~0x7f) != 0 && (GameScreen.random.nextInt() >>> 1) % 100 < 25) {
            applyStatus((byte) -128, enemy + 4);
        }
        // High status bits set: attack a random target from the full list
        if ((enemyStats[enemy][24] & ~0x7f) != 0) {
            int[] targets = findFlaggedIndices();
            enemyStats[enemy][31] = targets[(GameScreen.random.nextInt() >>> 1) % targets.length];
            enemyStats[enemy][30] = 0;
            return;
        }
        int enemyLevel = enemyStats[enemy][8];
        int partyLevel = GameScreen.gameState.members[0].level * 2;
        int levelRoll = (GameScreen.random.nextInt() >>> 1) % 50;
        // Action 3 depends on the encounter flag and the level gap to the party
        if ((GameScreen.formationBytes[baseIndex * 15 + 1] & 0xff) == 0 && enemyLevel != 255 && enemyLevel - partyLevel + levelRoll < 80) {
            enemyStats[enemy][30] = 3;
            return;
        }
        // Choose target among the party members that can still be attacked
        int aliveCount = 0;
        for (int member = 0; member < 4; member++) {
            if ((GameScreen.gameState.members[member].status & 3) == 0) {
                aliveCount++;
            }
        }
        int[] alive = new int[aliveCount];
        int next = 0;
        for (int member = 0; member < 4; member++) {
            if ((GameScreen.gameState.members[member].status & 3) == 0) {
                alive[next] = member;
                next++;
            }
        }
        enemyStats[enemy][31] = -1;
        for (int index = 0; index < alive.length; index++) {
            if ((GameScreen.random.nextInt() >>> 1) % 2 == 0) {
                enemyStats[enemy][31] = alive[index];
                break;
            }
        }
        if (enemyStats[enemy][31] == -1) {
            enemyStats[enemy][31] = alive[alive.length - 1];
        }

        // Action: first or second skill list in rotation, else plain attack
        if (enemyStats[enemy][3] < equipData.length - 1) {
            if ((GameScreen.random.nextInt() >>> 1) % 129 < equipData[enemyStats[enemy][3]][0] && (enemyStats[enemy][24] & 0x40) == 0) {
                enemyStats[enemy][30] = 1;
                enemyStats[enemy][9] = equipData[enemyStats[enemy][3]][enemyStats[enemy][28] + 2];
                do {
                    enemyStats[enemy][28]++;
                    if (equipData[enemyStats[enemy][3]][enemyStats[enemy][28] + 2] != 255) {
                        return;
                    }
                } while (enemyStats[enemy][28] + 2 < 10);
                enemyStats[enemy][28] = 0;
                return;
            }
            if ((GameScreen.random.nextInt() >>> 1) % 129 < equipData[enemyStats[enemy][3]][1]) {
                enemyStats[enemy][30] = 2;
                enemyStats[enemy][9] = equipData[enemyStats[enemy][3]][enemyStats[enemy][29] + 11];
                do {
                    enemyStats[enemy][29]++;
                    if (equipData[enemyStats[enemy][3]][enemyStats[enemy][29] + 11] != 255) {
                        return;
                    }
                } while (enemyStats[enemy][29] + 11 < 15);
                enemyStats[enemy][29] = 0;
                return;
            }
        }
        enemyStats[enemy][30] = 0;
    }

    // Apply damage calculation between attacker and defender; stores damage, hits and criticals in result
    private static void calculateAttack(boolean attackerIsParty, boolean defenderIsParty, int attacker, int defender) {
        byte raceBonus = 0;
        int attack;
        int accuracy;
        int hits;
        int criticalRate;
        int hitMode;
        byte statusElement;
        byte statusOnHit;
        byte elementBonus;
        byte attackerStatus;
        if (attackerIsParty) {
            attack = unitStats[attacker][3] + GameScreen.getAttack(attacker);
            if (attack >= 255) {
                attack = 255;
            }
            accuracy = unitStats[attacker][2] + GameScreen.getHitRate(attacker);
            if (accuracy >= 255) {
                accuracy = 255;
            }
            hits = (byte) (accuracy / 32 + 1);
            int rate;
            if (GameScreen.gameState.members[attacker].jobId != 2 && GameScreen.gameState.members[attacker].jobId != 8 || GameScreen.gameState.members[attacker].weapon != 0) {
                rate = GameScreen.gameState.members[attacker].weapon;
            } else {
                // Unarmed for jobs 2 and 8: double hits, rate from level
                hits *= 2;
                rate = GameScreen.gameState.members[attacker].level * 2;
            }
            criticalRate = rate;
            hitMode = unitStats[attacker][7];
            statusElement = 0;
            statusOnHit = 0;
            elementBonus = (byte) GameScreen.weaponRecords[GameScreen.gameState.members[attacker].weapon][6];
            raceBonus = (byte) GameScreen.weaponRecords[GameScreen.gameState.members[attacker].weapon][7];
            attackerStatus = GameScreen.gameState.members[attacker].status;
        } else {
            attack = enemyStats[attacker][14];
            hits = enemyStats[attacker][12];
            hitMode = enemyStats[attacker][25];
            accuracy = enemyStats[attacker][13];
            criticalRate = enemyStats[attacker][15];
            statusElement = (byte) enemyStats[attacker][16];
            statusOnHit = (byte) enemyStats[attacker][17];
            elementBonus = 0;
            attackerStatus = (byte) enemyStats[attacker][24];
        }

        // Determine defender stats
        int evasion;
        int defense;
        int statusResistance;
        int defenderRace;
        int defenderWeakness;
        int statusImmunity;
        byte defenderStatus;
        if (defenderIsParty) {
            evasion = unitStats[defender][0];
            defense = unitStats[defender][1] + GameScreen.calcDefense(defender);
            statusResistance = unitStats[defender][4];
            defenderRace = 0;
            defenderWeakness = 0;
            statusImmunity = unitStats[defender][6];
            defenderStatus = GameScreen.gameState.members[defender].status;
        } else {
            evasion = enemyStats[defender][10];
            defense = enemyStats[defender][11];
            statusResistance = enemyStats[defender][19];
            defenderRace = enemyStats[defender][18];
            defenderWeakness = enemyStats[defender][20];
            statusImmunity = enemyStats[defender][21];
            defenderStatus = (byte) enemyStats[defender][24];
        }
        int hitChance = 168;
        if ((attackerStatus & 8) != 0) {
            hitChance -= 40;
        }
        if ((defenderStatus & 8) != 0) {
            hitChance += 40;
        }
        if ((elementBonus & defenderWeakness) != 0 || (raceBonus & defenderRace) != 0) {
            attack += 4;
            hitChance += 40;
        }
        if ((defenderStatus & 0x30) != 0) {
            attack += attack / 4;
        } else {
            hitChance += accuracy - evasion;
            if (hitChance <= 0) {
                hitChance = 1;
            }
        }
        if (criticalRate >= hitChance) {
            criticalRate = hitChance;
        }
        int hitCount = hits;
        int criticals = 0;
        int landed = 0;
        int totalDamage = 0;
        if (hitCount == 0) {
            hitCount = 1;
        }
        if (hitMode == 2) {
            hitCount *= 2;
        } else if (hitMode == 0) {
            hitCount /= 2;
        }
        for (int hit = 0; hit < hitCount; hit++) {
            int hitRoll = (GameScreen.random.nextInt() >>> 1) % 201;
            int damageRoll = attack + (GameScreen.random.nextInt() >>> 1) % attack;
            if (hitChance >= hitRoll) {
                int damage = damageRoll - defense;
                if (damage <= 0) {
                    damage = 1;
                }
                landed++;
                if (criticalRate >= hitRoll) {
                    damage += damageRoll;
                    criticals++;
                }
                totalDamage += damage;
                if (statusOnHit != 0) {
                    int baseChance = 100;
                    if ((statusImmunity & statusElement) != 0) {
                        baseChance = 0;
                    }
                    int statusChance = baseChance - statusResistance;
                    if (statusChance <= 0) {
                        statusChance = 1;
                    }
                    // Queue the inflicted status for the defender
                    if (statusChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        if (defenderIsParty) {
                            pendingStatuses[defender][pendingCounts[defender]] = statusOnHit;
                            pendingCounts[defender]++;
                        } else {
                            pendingStatuses[defender + 4][pendingCounts[defender + 4]] = statusOnHit;
                            pendingCounts[defender + 4]++;
                        }
                    }
                }
            }
        }
        if (totalDamage >= 9999) {
            totalDamage = 9999;
        }
        actionResult[0] = totalDamage;
        actionResult[1] = landed;
        actionResult[2] = criticals;
    }

    private static boolean updateEnemyActionPhase() {
        boolean acting = false;
        boolean actionThree = false;
        for (int enemy = 0; enemy < enemyStats.length; enemy++) {
            if ((enemyStats[enemy][24] & 1) != 0 && enemyStats[enemy][26] == 1) {
                if (enemyTurnFlag >= 2) {
                    enemyStats[enemy][26] = 0;
                }
                if (enemyStats[enemy][30] == 3) {
                    actionThree = true;
                }
                acting = true;
            }
        }
        if (enemyTurnFlag >= 2) {
            enemyTurnFlag = 0;
            return true;
        }
        if (acting) {
            if (enemyTurnFlag == 0) {
                int messageId;
                if (actionThree) {
                    messageId = 21;
                } else {
                    messageId = 19;
                }
                GameScreen.playSound(1, messageId);
            }
            enemyTurnFlag++;
            return false;
        }
        return true;
    }

    private static boolean updateLeadEnemyAnimation() {
        boolean active = false;
        if ((enemyStats[0][24] & 1) != 0 && enemyStats[0][26] == 1) {
            active = true;
            if (enemyTurnFlag >= slotUnits[0].getFrameHeight(0) + 30) {
                enemyStats[0][26] = 0;
                enemyTurnFlag = 0;
                active = false;
            }
        }
        if (active) {
            if (enemyTurnFlag != 0 && enemyTurnFlag != 4) {
                if (enemyTurnFlag == 10) {
                    GameScreen.playSound(1, 20);
                    Display2.vibrate(8580);
                }
            } else {
                // White flash over the battle area
                GameScreen.playSound(1, 35);
                canvasGraphics.setColor(16777215);
                canvasGraphics.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight - 21 - 72);
            }
            if (baseIndex == 123 && enemyTurnFlag > 30) {
                enemyStats[0][2]++;
            }
            enemyTurnFlag++;
            return false;
        }
        GameScreen.stopSounds(1);
        return true;
    }

    // Compute skill effect value (heal, damage, status etc.); 10000 means the skill misses
    private static int computeSkillEffect(byte targetType, int target, int skill) {
        int value = 0;
        int magicDefense;
        int weakMask;
        int resistMask;
        int targetStatus;
        int targetHp;
        if ((targetType & 2) != 0) {
            magicDefense = enemyStats[target][19];
            weakMask = enemyStats[target][20];
            resistMask = enemyStats[target][21];
            targetStatus = enemyStats[target][24];
            targetHp = enemyStats[target][23];
        } else {
            magicDefense = unitStats[target][4];
            weakMask = 0;
            resistMask = unitStats[target][6];
            targetStatus = GameScreen.gameState.members[target].status;
            targetHp = GameScreen.gameState.members[target].hp;
        }
        int outcome;
        switch (GameScreen.spellRecords[skill][4]) {
            case 1:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    int critChance = 148 + GameScreen.spellRecords[skill][8] - magicDefense;
                    int power = GameScreen.spellRecords[skill][2];
                    if ((weakMask & GameScreen.spellRecords[skill][3]) != 0) {
                        power += power / 2;
                    }
                    if ((resistMask & GameScreen.spellRecords[skill][3]) != 0) {
                        power /= 2;
                    }
                    if (power <= 0) {
                        power = 1;
                    }
                    value = power + (GameScreen.random.nextInt() >>> 1) % power;
                    if (critChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        value <<= 1;
                    }
                    if (value >= 9999) {
                        outcome = 9999;
                        break;
                    }
                    return value;
                }
            case 2:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    if ((enemyStats[target][18] & 8) == 0) {
                        return 10000;
                    }
                    int critChance = 172 + GameScreen.spellRecords[skill][8] - magicDefense;
                    char power;
                    if ((power = GameScreen.spellRecords[skill][2]) <= 0) {
                        power = 1;
                    }
                    value = power + (GameScreen.random.nextInt() >>> 1) % power;
                    if (critChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        value <<= 1;
                    }
                    if (value >= 9999) {
                        outcome = 9999;
                        break;
                    }
                    return value;
                }
            case 3:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    if ((targetStatus & GameScreen.spellRecords[skill][2]) != 0) {
                        return 10000;
                    }
                    int hitChance = 148 + GameScreen.spellRecords[skill][8] - magicDefense;
                    if ((weakMask & GameScreen.spellRecords[skill][3]) != 0) {
                        hitChance += 40;
                    }
                    if ((resistMask & GameScreen.spellRecords[skill][3]) != 0) {
                        hitChance -= 148;
                    }
                    if (hitChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        outcome = 1;
                        break;
                    }
                    outcome = 10000;
                    break;
                }
            case 4:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    int hitChance = 148 + GameScreen.spellRecords[skill][8] - magicDefense;
                    if ((weakMask & GameScreen.spellRecords[skill][3]) != 0) {
                        hitChance += 40;
                    }
                    if ((resistMask & GameScreen.spellRecords[skill][3]) != 0) {
                        hitChance -= 148;
                    }
                    if (hitChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        outcome = 1;
                        break;
                    }
                    outcome = 10000;
                    break;
                }
            case 5:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    int hitChance = 148 + GameScreen.spellRecords[skill][8] - magicDefense;
                    if ((weakMask & GameScreen.spellRecords[skill][3]) != 0) {
                        hitChance += 40;
                    }
                    if ((resistMask & GameScreen.spellRecords[skill][3]) != 0) {
                        hitChance -= 148;
                    }
                    if (hitChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        outcome = 1;
                        break;
                    }
                    outcome = 10000;
                    break;
                }
            case 7:
                {
                    if ((targetStatus & 3) != 0) {
                        return (targetType & 2) != 0 ? 0 : 10000;
                    }
                    // Healing: negative value
                    char power = GameScreen.spellRecords[skill][2];
                    outcome = -(power + (GameScreen.random.nextInt() >>> 1) % power);
                    break;
                }
            case 8:
                if ((targetStatus & GameScreen.spellRecords[skill][2]) == 0) {
                    return 10000;
                }
                if ((GameScreen.spellRecords[skill][2] & 1) != 0) {
                    int restored = -1;
                    if (GameScreen.spellRecords[skill][8] == 255) {
                        restored = -GameScreen.gameState.members[target].maxHp;
                    }
                    return restored;
                }
                outcome = 1;
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 16:
                if ((targetStatus & 3) != 0) {
                    return (targetType & 2) != 0 ? 0 : 10000;
                }
                outcome = 1;
                break;
            case 14:
                outcome = 1;
                break;
            case 15:
                if ((targetStatus & 3) != 0) {
                    return (targetType & 2) != 0 ? 0 : 10000;
                }
                outcome = -9999;
                break;
            case 17:
                {
                    if ((targetStatus & 3) != 0) {
                        return 0;
                    }
                    int hitChance = 148 + GameScreen.spellRecords[skill][8] - magicDefense;
                    if ((weakMask & GameScreen.spellRecords[skill][3]) != 0) {
                        hitChance += 40;
                    }
                    if ((resistMask & GameScreen.spellRecords[skill][3]) != 0) {
                        hitChance -= 148;
                    }
                    if (hitChance >= (GameScreen.random.nextInt() >>> 1) % 201) {
                        outcome = 1;
                        break;
                    }
                    outcome = 10000;
                    break;
                }
            case 18:
                if ((targetStatus & 3) != 0) {
                    return 0;
                }
                if (targetHp <= 300 && (targetStatus & GameScreen.spellRecords[skill][2]) == 0) {
                    if ((resistMask & GameScreen.spellRecords[skill][3]) != 0) {
                        return 10000;
                    }
                    outcome = 1;
                    break;
                }
                return 10000;
            default:
                return value;
        }
        value = outcome;
        return value;
    }
}

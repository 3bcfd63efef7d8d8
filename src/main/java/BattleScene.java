import javax.microedition.lcdui.Graphics;

public final class BattleScene extends GameScreen implements Runnable {
	public static SpriteSheet2 attackerUnit;
	public static SpriteSheet2 defenderUnit;
	public static int cooldown;
	private short idleTicks;
	public static int[] actionResult=new int[3];

	private int[] slotCounts2=new int[5];
	public static int actionCounter;
	public static int frameCounter2;
	public static int[][] unitStats=new int[4][8];
	public static int frameTick=0;
	public static int baseIndex;
	public static SpriteSheet2 activeFighter;
	public static int stageIndex;

	public static int level;
private int phaseIndex;
	private static SpriteSheet2[] slotUnits;
	private static byte[][] labelTexts;
	public static int[][] slotStates;
	private int[] orderBuffer;
	public static int columnIndex;
 public static int delayTicks;
public static int action;
 public static int commandCursor;
	public static byte[] frames;
	public static byte[] rowStates;

public static byte[][] keyBits;
 public static byte[][] dataTables;
 public static byte[] extraData;
 public static int[] flags;
public static short[] offsetX;
	public static byte[] offsetY;
	public static boolean[] slotActed;
 public static int activeSlot;
 public static int enemyTurnFlag;
 public static int animFrame;
	public static int currentAction;
 public static int confirmCount;
 public static int flagTicks;
	public static int[] enemyHpDelta;
 public static int[] damageTable;
	public static int[][] growthTable;
	private static int[][] hitHistory;
 public static int[] turnOrder;
public static int turnIndex;
	public static boolean autoBattle;
	public static boolean autoLose;
 public static Graphics canvasGraphics;
	public static short[][] slotData;
	public static int[][] enemyStats;
	public static byte[][] frameImages;
	public static int animFrame2;
 public static int borderHeight;
	public boolean critical;
	static PagedMenu mainMenu;
	static PagedMenu itemMenu2;
	static PagedMenu actionPanel;
	static PagedMenu activeCursor;
	static PagedMenu itemPanel;
	static PagedMenu confirmMenu;

	int focusIndex;
	public static int centerX;
	public static boolean paused = false;
	public static int[] enemyHp;
	static byte[][] monsterData;
	public static byte[][][] skillData;
	public static short[][] equipData;

	public static int currentGroup;
	public static byte[][] groupMembers;
	public static byte[] visibleUnits;

	public static byte[][] eventBytes;
	public static int[] enemyIds;
	public static final byte[][] spawnPatternsLarge=new byte[][]{
			{10,58},{10,16},{10,100},
			{46,58},{46,16},{46,100},
			{82,58},{82,16},{82,100},
	};

	public static final byte[][] spawnPatternsMedium=new byte[][]{
			{5,12},{5,76},
			{60,58},
			{60,16},{60,100},
			{95,58},
			{95,16},{95,100}
	};

	public static final byte[][] spawnPatternsSmall=new byte[][]{
			{10,12},{10,76},
			{60,12},{60,76}
	};

	private boolean busy;
	private static byte[][] stageData;
	public static int[] bonusTable;
	public static int  maxSlot;
	public static int musicId;
	private static Thread loaderThread;
	private static int loadState;
	private static boolean loading;
	private static int loadPhase;

	private static int loadArg;
	private static boolean initDone;
	private static Object lockA;
	private static Object lockB;

	static {
		slotUnits=new SpriteSheet2[4];
		labelTexts=new byte[4][];
		rowStates=new byte[]{0,0,0,0};
		activeSlot=0;
		enemyTurnFlag=0;
		animFrame=0;
		confirmCount=0;
		flagTicks=0;
		hitHistory=new int[4][2];
		lockA=new Object();
		lockB=new Object();
	}

	public final void releaseResources(){
		resetKeys();
		resetTimers();
		// media slot 23 is freed only when it is the one currently in use
		if(currentMedia!=null&&currentMedia==mediaSlots[23]){
			freeMedia(23);
			currentMedia=null;
		}
	}

	private static void compactSlots(){
		for(int i=0;i<keyBits.length;i++){
			for(int j=1;j<8;j++){
				if(keyBits[i][j]!=0&&keyBits[i][j-1]==0){
					keyBits[i][j-1]=keyBits[i][j];
					keyBits[i][j]=0;
				}
			}
		}
	}
private static void applyStatus(byte ids, int flag) {
		for(int i=0;i<8;i++)
			if (keyBits[flag][i] == ids) return;
		if (flag < 4) {
			// A status in the low two bits wipes every other status and resets the slot's battle
			// stats before it is stored alone.
			if((ids&3)!=0) {
				for (int i = 0; i < keyBits[flag].length; i++)
						keyBits[flag][i] =0;
				flags[flag]=0;
				enemyHp[flag]=0;
				drawEntryTint(flag);
				unitStats[flag][2] = 0;
				unitStats[flag][1]=0;
				unitStats[flag][0]=calcDefenseValue(flag);
				unitStats[flag][6]=getElementMask(flag);
				unitStats[flag][4]=gameState.slots[flag].defensePower;
				unitStats[flag][3] = 0;
				unitStats[flag][5]=0;
				unitStats[flag][7]=1;
				keyBits[flag][0] = ids;
				gameState.slots[flag].status = ids;
				if (ids == 1) gameState.slots[flag].actionState = 0;
			}
			else {
				gameState.slots[flag].status |= ids;
				for(int i=6;i>=0;i--){
					// The loop moves entries up one place from the end so slot 0 is free for the
					// new status; anything in slot 7 is kept, not dropped.
					if(keyBits[flag][i]!=0 && keyBits[flag][i+1]==0){
						keyBits[flag][i+1]=keyBits[flag][i];
						keyBits[flag][i]=0;
					}
				}
			}
			if((ids&0x33)!=0)slotStates[flag][0]=4;
			keyBits[flag][0]=ids;
		} else {
			if((ids&3)!=0){
				enemyStats[flag - 4][23]=0;
				ids=1;
			}
			enemyStats[flag - 4][24]|=ids;
			// Status bytes with the sign bit set only mark the enemy's status word and are not
			// queued.
			if((ids&0xFFFFFF80)!=0)return;
			for(int i=6;i>=0;i--){
				if(keyBits[flag][i]!=0 && keyBits[flag][i+1]==0){
					keyBits[flag][i+1]=keyBits[flag][i];
					keyBits[flag][i]=0;
				}
			}
			keyBits[flag][0]=ids;
		}
		
	}

	private static void removeStatus(byte ids, int flag) {
		// Every matching copy is cleared and compacted, then the status word is rebuilt from what
		// remains.
		for(int i=0;i<8;i++)
			if(keyBits[flag][i]==ids){
				keyBits[flag][i]=0;
				compactSlots();
			}
		if (flag < 4) {
			gameState.slots[flag].status = 0;
			for (int i=0;i<keyBits[flag].length;i++)
				gameState.slots[flag].status|=keyBits[flag][i];
			if(slotStates[flag][0]!=0&&slotStates[flag][0]!=2){
				if(slotStates[flag][0]==1)rowStates[flag]=9;
				else if(slotStates[flag][0]==3){
					slotActed[flag]=true;
					rowStates[flag]=6;
				}
				else rowStates[flag]=0;
			}
			else rowStates[flag]=3;
		}
		else{
			enemyStats[flag-4][24]=0;
			for (int i=0;i<keyBits[flag].length;i++)
				enemyStats[flag-4][24]|=keyBits[flag][i];
		}
	}

	private static int[] findGroupFlagged(){
		int count=0;
		for(int i=0;i<enemyStats.length;i++)if(enemyStats[i][26]==1)count++;
		int[] indices=new int[count];
		count=0;
		for(int i=0;i<groupMembers[currentGroup].length;++i)
			if(enemyStats[groupMembers[currentGroup][i]][26]==1)indices[count++]=i;
		return indices;
	}
	private static int[] findFlaggedIndices(){
		int count=0;
		for(int i=0;i<enemyStats.length;i++)if(enemyStats[i][26]==1)count++;
		int[] indices=new int[count];
		count=0;
		for(int i=0;i<enemyStats.length;++i)
			if(enemyStats[i][26]==1)indices[count++]=i;
		return indices;
	}

	private static void performAction(){
		int arg=slotStates[turnOrder[turnIndex]][2];
		int test=slotStates[turnOrder[turnIndex]][1];
		switch(slotStates[turnOrder[turnIndex]][0]){
			case 0:
				if(enemyStats[test][26]!=1){
					int[] deadIndices=findFlaggedIndices();
					// The target's flag 26 is not 1, so a random flagged enemy is picked instead;
					// the unsigned shift keeps the index non-negative, and an empty flagged list
					// would divide by zero here.
					slotStates[turnOrder[turnIndex]][1]=deadIndices[(random.nextInt()>>>1)%deadIndices.length];
					test=slotStates[turnOrder[turnIndex]][1];
				}
				applyDamage(true,false,turnOrder[turnIndex],test);
				// A zero in actionResult[1] is stored as 10000 in damageTable, so that value marks
				// this outcome rather than a real damage amount.
				if((currentAction=actionResult[1])==0)damageTable[test]=10000;
				else damageTable[test]=actionResult[0];
				return;
			case 1:
				if((gameState.slots[turnOrder[turnIndex]].status&0x40)!=0){cooldown=-1;return;}
				// The charge slot is (arg-1)%32/4, so arg 1 to 4 use slot 0, arg 5 to 8 use slot
				// 1, and arg 33 wraps back to slot 0.
				gameState.slots[turnOrder[turnIndex]].spellCharges[(arg-1)%32/4]--;
				if(textLines[arg][1]==1){
					for(int i=0;i<enemyStats.length;i++)
						damageTable[i]=computeSkillEffect((byte)2, i, arg);
				}
				else if(textLines[arg][1]==8){
					for(int i=0;i<enemyHpDelta.length;i++)
						enemyHpDelta[i]=computeSkillEffect((byte) 0, i, arg);
				}
				else if(textLines[arg][1]==2){
					if(enemyStats[test][26]!=1){
						int[] deadIndices=findFlaggedIndices();
						slotStates[turnOrder[turnIndex]][1]=deadIndices[(random.nextInt()>>>1)%deadIndices.length];
						test=slotStates[turnOrder[turnIndex]][1];
					}
					damageTable[test]=computeSkillEffect((byte)2, test, arg);

					return;
				}
				else enemyHpDelta[test]=computeSkillEffect((byte) 0, test, arg);
				return;

			case 2:
				// The skill id is mapped to an effect id first; a result of 0 means there is
				// nothing to perform and the turn's action is skipped.
				if((arg=findFirstAlive(arg))==0)return;
				if(textLines[arg][1]==1){
					for(int i=0;i<enemyStats.length;i++)
						damageTable[i]=computeSkillEffect((byte)2, i, arg);
				}
				else if(textLines[arg][1]==8){
					for(int i=0;i<enemyHpDelta.length;i++)
						enemyHpDelta[i]=computeSkillEffect((byte) 0, i, arg);
				}
				else if(textLines[arg][1]==2){
					if(enemyStats[test][26]!=1){
						int[] deadIndices=findFlaggedIndices();
						slotStates[turnOrder[turnIndex]][1]=deadIndices[(random.nextInt()>>>1)%deadIndices.length];
						test=slotStates[turnOrder[turnIndex]][1];
					}
					damageTable[test]=computeSkillEffect((byte)2, test, arg);
					return;
				}
				else enemyHpDelta[test]=computeSkillEffect((byte) 0, test, arg);
				return;

			default:
				return;
		}
	}
	private static boolean canEscape(int slot){
		if(autoBattle)return true;
		// Byte 1 of this stage's 15-byte record, read unsigned, equal to 1 forbids escape unless
		// autoBattle is set.
		if((saveBytes[baseIndex*15+1]&0xFF)==1)return false;
		int slotEsc=gameState.slots[slot].agility+gameState.slots[slot].luck+gameState.slots[slot].intellect;
		int enemyEsc=0;
		int[] deadIndices=findFlaggedIndices();
		for(int i=0;i<deadIndices.length;i++){
			// Stat 8 contributes (value-100)/16, so 116 adds 1 while values under 100 subtract
			// from the enemy total.
			enemyEsc+=(enemyStats[deadIndices[i]][8]-100)>>4;
			enemyEsc+=enemyStats[deadIndices[i]][10];
		}
		// The total is averaged over flagged enemies; with none flagged this divides by zero.
		enemyEsc/=deadIndices.length;
		// Both rolls use an unsigned shift so the remainder is never negative; slotEsc or enemyEsc
		// being 0 would throw an ArithmeticException.
		if(((random.nextInt()>>>1)%slotEsc)>((random.nextInt()>>>1)%enemyEsc))return true;
		return false;
	}
	private static boolean checkCounter(int turns){
		// Returns false and counts up until stat 32 reaches turns, so the counter fires only on
		// the call after that many misses.
		if(enemyStats[turnOrder[turnIndex]-4][32]<turns*1){
			enemyStats[turnOrder[turnIndex]-4][32]++;
			return false;
		}
		return true;
	}




	private void checkPhaseEnd(){
		int slotCount=1;
		for(int i=0;i<gameState.slots.length;i++)
			if((gameState.slots[i].status&3)==0)slotCount=0;
		if(slotCount!=0){
			saveGameState((SaveData) null,3);
			handleKey(0,18);
			setHints(153,-1);
			targetValue=27;fillSquadRows();
		}
		int enemyCount=1;
		for(int i=0;i<enemyStats.length;i++)
			if((enemyStats[i][24]&3)==0||enemyStats[i][26]==1)enemyCount=0;
		if(enemyCount!=0){
			animFrame2=0;
			applyRewards();

			idleTicks=0;
			
			// Stage 123 ends with target 28 and skips the key handling the other stages run.
			if(baseIndex==123){
				targetValue=28;
			}
			else {handleKey(0,16);
				targetValue=26;
			}
		}
	}
	private static void setTargetFromMode(int mode){
		columnIndex=0;
		if(mode==2)
			columnIndex=enemyIds[0];
		else if(mode==4)
			columnIndex=activeSlot;
	}





	private static void applyGrowth(){
		for(int i=0;i<4;i++){
			gameState.slots[i].hp+=growthTable[i][0];
			if(gameState.slots[i].hp>999)gameState.slots[i].hp=999;
			gameState.slots[i].strength+=growthTable[i][1];
			gameState.slots[i].agility+=growthTable[i][2];
			gameState.slots[i].maxAgility+=growthTable[i][2];
			gameState.slots[i].intellect+=growthTable[i][3];
			gameState.slots[i].vitality+=growthTable[i][4];
			gameState.slots[i].luck+=growthTable[i][5];
		}
	}
	private static void applyRewards(){
		int slots=0,growths=0,xp=0,bank=0;
		for(int i=0;i<enemyStats.length;i++)
			if((enemyStats[i][24]&1)!=0){
				xp+=enemyStats[i][5];
				bank+=enemyStats[i][6];
				growths=2;
			}
		for(int i=0;i<4;i++)
			if((gameState.slots[i].status&3)==0)slots++;
		// Experience is split among slots without low status bits and is at least 1; if all four
		// are down, slots is 0 and this divides by zero.
		if((xp/=slots)==0)xp=1;
		for(int i=0;i<4;i++){
			if((gameState.slots[i].status&3)!=0)continue;
			
			gameState.slots[i].exp+=xp;
			if(gameState.slots[i].exp>999999)gameState.slots[i].exp=999999;

			// Levels may rise several times from one reward, stopping at level 50; counters is
			// indexed by level-1, so level must be at least 1.
			while(gameState.slots[i].level<50&&gameState.slots[i].exp>=counters[gameState.slots[i].level-1]){
				if(skillData[gameState.slots[i].jobId%6][gameState.slots[i].level-1][0]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][0]+=((int)(random.nextInt()>>>1)%5)+20;
				if(skillData[gameState.slots[i].jobId%6][gameState.slots[i].level-1][1]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][1]++;
				if(skillData[gameState.slots[i].jobId%6][gameState.slots[i].level-1][2]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][2]++;
				if(skillData[gameState.slots[i].jobId%6][gameState.slots[i].level-1][3]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][3]++;
				if(skillData[gameState.slots[i].jobId%6][gameState.slots[i].level-1][4]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][4]++;
				if(skillData[gameState.slots[i].jobId%6][gameState.slots[i].level-1][5]!=0||(random.nextInt()>>>1)%8==0)growthTable[i][5]++;
				// Each level adds a quarter of vitality, counting vitality gained this pass, plus
				// 1 to the HP gain; vitality 10 with 2 gained adds 4.
				growthTable[i][0]+=((gameState.slots[i].vitality+growthTable[i][4])/4)+1;
				gameState.slots[i].attackPower+=monsterData[gameState.slots[i].jobId][0];
				gameState.slots[i].defensePower+=monsterData[gameState.slots[i].jobId][1];
				// Only jobs 3 and up gain resistances, each capped at 9, read from skill columns
				// 13 down to 6.
				if(gameState.slots[i].jobId>=3)
					for(int j=0;j<8;j++){
						gameState.slots[i].resistances[j]+=skillData[gameState.slots[i].jobId%6][gameState.slots[i].level-1][13-j];
						if(gameState.slots[i].resistances[j]>9)gameState.slots[i].resistances[j]=9;
					}
				gameState.slots[i].level++;
			}
			if(growthTable[i][0]!=0){
				// The HP gain is clipped so HP never passes 999; HP already at 999 stores the
				// marker 999 so the HP line is left out of the messages.
				if(growthTable[i][0]+gameState.slots[i].hp>999)growthTable[i][0]=999-gameState.slots[i].hp;
				if(gameState.slots[i].hp==999){
					growths++;
					growthTable[i][0]=999;
				}
				else growths+=2;
			}
			for(int j=1;j<growthTable[i].length;j++)
				if(growthTable[i][j]!=0)growths++;
		}
		// The message count must match the writes below: two for reward totals, then per slot one
		// name line, one HP line unless the marker is 999, and one per other nonzero stat.
		frameImages=new byte[growths][];
		growths=0;
		Display2.setArg(2,""+xp);
		Display2.setArg(3,""+bank);
		frameImages[growths++]=Display2.getMessage(0);
		frameImages[growths++]=Display2.getMessage(1);
		gameState.gold+=bank;
		setHints(baseIndex==123?-1:153,-1);

		if(gameState.gold>999999)gameState.gold=999999;
		for(int i=0;i<4;i++)
			if(growthTable[i][0]!=0){
				Display2.setArg(1,gameState.slots[i].name);
				frameImages[growths++]=Display2.getMessage(2);
				if(growthTable[i][0]<999){
					Display2.setArg(4,""+growthTable[i][0]);
					frameImages[growths++]=Display2.getMessage(3);
				}
				if(growthTable[i][1]!=0)frameImages[growths++]=Display2.getMessage(4);
				if(growthTable[i][2]!=0)frameImages[growths++]=Display2.getMessage(5);
				if(growthTable[i][3]!=0)frameImages[growths++]=Display2.getMessage(6);
				if(growthTable[i][4]!=0)frameImages[growths++]=Display2.getMessage(7);
				if(growthTable[i][5]!=0)frameImages[growths++]=Display2.getMessage(8);
			}
		
	}
	private static void shuffleOrder(){
		turnIndex=0;
		for(int i=0;i<turnOrder.length;i++)turnOrder[i]=i;
		// Seventeen random swaps mix the order starting from identity; it is not a uniform
		// shuffle, and a slot can stay in place.
		for(int i=0;i<17;++i){
			int swap1=((random.nextInt()>>>1)%turnOrder.length);
			int swap2=((random.nextInt()>>>1)%turnOrder.length);
			int backup=turnOrder[swap1];
			turnOrder[swap1]=turnOrder[swap2];
			turnOrder[swap2]=backup;
		}
	}
	private void advanceTurn(){
		if(turnOrder[turnIndex]<4){
			// Slots with disabling status bits lose their turn; bit 0x10 clears at 25% per turn
			// and bit 0x20 clears when hp minus a roll of 0 to 80 stays at least 1.
			if((gameState.slots[turnOrder[turnIndex]].status&0x33)!=0||autoLose){
				if((gameState.slots[turnOrder[turnIndex]].status&0x10)!=0){
					if((random.nextInt()>>>1)%100<25){
						removeStatus((byte)0x10,turnOrder[turnIndex]);
							}
				}
				if((gameState.slots[turnOrder[turnIndex]].status&0x20)!=0){
					if(gameState.slots[turnOrder[turnIndex]].hp-((random.nextInt()>>>1)%81)>=1)removeStatus((byte)0x20,turnOrder[turnIndex]);
				}
				// Running past the last entry ends the round with target 23.
				if(++turnIndex>=turnOrder.length)targetValue=23;
				return;
			}
			switch(slotStates[turnOrder[turnIndex]][0]){
				case 0:load(1,modifierTable[gameState.slots[turnOrder[turnIndex]].weaponId][0]);break;
				
			}
			targetValue=31;return;
		}
		else {
			if((enemyStats[turnOrder[turnIndex]-4][24]&0x33)!=0||autoBattle){
				if((enemyStats[turnOrder[turnIndex]-4][24]&0x10)!=0){
					// Enemies recover from bit 0x10 at only 10% per turn, against 25% for party
					// slots.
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

		chooseAction(turnOrder[turnIndex]-4);
		if(enemyStats[turnOrder[turnIndex]-4][30]==1||enemyStats[turnOrder[turnIndex]-4][30]==2)
			load(2,textLines[enemyStats[turnOrder[turnIndex]-4][9]][5]);
		targetValue=31;
	}
	
	private static int findFirstAlive(int id){
		// Ids 1 to 3 map to fixed effects 91 to 93, ids 7 to 47 read modifierTable row id-7, ids
		// 48 and up read statTable row id-48, and anything else gives 0.
		id=(id==1)?91:(id==2)?92:(id==3)?93:(id>=7&&id<48)?modifierTable[id-7][5]:(id>=48)?statTable[id-48][3]:0;
		return id;
	}
}

public final class BattleScene extends GameScreen implements Runnable {
   public static SpriteSheet2 attackerUnit;
   public static SpriteSheet2 defenderUnit;
   public static int cooldown;
   private short idleTicks;
   public static int[] actionResult = new int[]{0, 0, 0};
   public static int actionCounter;
   public static int frameCounter2;
   public static int frameTick = 0;
   public static int baseIndex;
   public static SpriteSheet2 activeFighter;
   public static int stageIndex;
   private static SpriteSheet2[] slotUnits = new SpriteSheet2[4];
   public static int[][] slotStates;
   private int[] orderBuffer;
   public static int lastActiveSlot;
   public static int delayTicks;
   public static int action;
   public static int commandCursor;
   public static byte[] frames;
   public static byte[] slotPoses = new byte[]{0, 0, 0, 0};
   public static byte[][] dataTables;
   public static byte[] extraData;
   public static int[] flags;
   public static short[] offsetX;
   public static byte[] offsetY;
   public static boolean[] slotActed;
   public static int activeSlot = 0;
   public static int animFrame = 0;
   public static int currentAction;
   public static int confirmCount = 0;
   public static int flagTicks = 0;
   public static int[] enemyHpDelta;
   public static int[] damageTable;
   private static int[][] hitHistory = new int[4][2];
   public static int[] turnOrder;
   public static int turnIndex;
   public static boolean autoBattle;
   public static boolean autoLose;
   public static int[][] enemyStats;
   public static int borderHeight;
   public boolean critical;
   static PagedMenu actionPanel;
   int focusIndex;
   public static int centerX;
   public static int[] slotCounters;
   public static byte[] visibleUnits;
   public static int[] enemyIds;
   private boolean effectActive;
   private static byte[][] stageData;
   public static int musicId;
   private static Thread loaderThread;
   private static int loadState;
   private static boolean loading;
   private static int loadPhase;
   private static int loadArg;
   private static boolean initDone;
   private static Object lockA = new Object();
   private static Object lockB = new Object();

   /**
    * Runs one frame of the battle state machine, keyed on currentValue, with targetValue as the
    * next state. It returns 1 when the defeat sequence ends, 2 when the result screen is
    * confirmed, and 0 otherwise. While delayTicks is above zero, only the slot poses are
    * refreshed.
    */
   public final int update() {
      boolean pending = false;
      int result = 0;
      if (GameScreen.dirtyFlag) {
         // Recomputes the defeat border target when the view size changes. It skips the update
         // once the border has gone negative.
         if (currentValue == 28 && borderHeight >= 0) {
            borderHeight = Display2.screenHeight - 21 - 72 - 20;
         }

         GameScreen.dirtyFlag = false;
      }

      // frameTick wraps at 14400 so it stays small; anything that uses it as a phase must divide
      // 14400 evenly.
      if (++frameTick >= 14400) {
         frameTick = 0;
      }

      // Every 10 display frames, starts the battle music again if it is not playing. The defeat
      // and result states (26 to 28) are left silent.
      if (GameScreen.primaryOn && Display2.frameCount % 10 == 0
         && !GameScreen.isKeyHeld(0, musicId)
         && currentValue != 26
         && currentValue != 27
         && currentValue != 28) {
         GameScreen.handleKey(0, musicId);
      }

      if (delayTicks > 0) {
         delayTicks--;
      } else {
         this.event();
         switch (currentValue) {
            case 0:
               if (!initDone) {
                  initDone = true;
                  this.load(3, 0);
               }

               // Battle start. Every slot begins in command state 4 with no reserved item.
               for (int slot = 0; slot < 4; slot++) {
                  slotStates[slot][0] = 4;
                  this.orderBuffer[slot] = 0;
               }

               for (int slot = 0; slot < 4; slot++) {
                  for (int col = 0; col < 2; col++) {
                     hitHistory[slot][col] = 0;
                  }
               }

               // Mask 51 covers bits 1, 2, 16 and 32. The first member with none of them set
               // becomes the starting command slot. If none qualifies, activeSlot keeps its old
               // value.
               for (int slot = 0; slot < 4; slot++) {
                  if ((GameScreen.gameState.members[slot].mode & 51) == 0) {
                     activeSlot = slot;
                     animFrame = slot;
                     break;
                  }
               }

               enemyIds = this.findGroupFlagged();
               // Auto modes wait 20 ticks and then go through state 29, skipping manual command
               // input.
               if (autoLose || autoBattle) {
                  delayTicks = 20;
                  this.targetValue = 29;
               } else {
                  this.targetValue = 2;
               }

               commandCursor = 0;
               break;
            case 2:
               // animFrame holds the requested slot: -2 means "take the current one", and -1 means
               // every command has been entered, which moves on to turn resolution in state 7.
               if (animFrame != -2) {
                  if (activeSlot != animFrame && isSlotAvailable(activeSlot)) {
                     // Restores the pose of the slot being left to match its chosen command.
                     // Command state 4 (none) keeps its current pose.
                     switch (slotStates[activeSlot][0]) {
                        case 0:
                        case 2:
                           slotPoses[activeSlot] = 3;
                           break;
                        case 1:
                           slotPoses[activeSlot] = 9;
                           break;
                        default:
                           break;
                        case 3:
                           slotPoses[activeSlot] = 6;
                     }

                     activeSlot = animFrame;
                     if (animFrame == -1) {
                        this.targetValue = 7;
                        activeSlot = 0;
                        animFrame = 0;
                        commandCursor = 0;
                        break;
                     }

                     // Restores the cursor to the command last chosen for this slot.
                     commandCursor = hitHistory[activeSlot][0];
                  }
               } else if (isSlotAvailable(activeSlot)) {
                  animFrame = activeSlot;
               }

               if (animFrame >= 0 && isTargetInRange(animFrame)) {
                  commandCursor = hitHistory[activeSlot][0];
                  this.targetValue = 1;
                  activateMenu(actionPanel);
                  actionPanel.bindSelection(6 + activeSlot);
               }
               break;
            case 5:
               if (action == 4) {
                  lastActiveSlot = activeSlot;
               }
               break;
            case 7:
               // Waits for the loader to go idle so no asset load is running while the turn order
               // is built.
               if (getLoadState() != 0) {
                  break;
               }

               this.shuffleOrder();
               GameScreen.setHints(-2, -2);

               // Reserved items go back to the inventory here. State 32 removes them again when
               // the item is actually used.
               for (int slot = 0; slot < 4; slot++) {
                  if (this.orderBuffer[slot] != 0) {
                     addItem(this.orderBuffer[slot], 1);
                  }

                  // Only values up to 6 stay reserved after the return.
                  if (this.orderBuffer[slot] > 6) {
                     this.orderBuffer[slot] = 0;
                  }
               }

               // When menu choice 2 is zero, remembered cursor positions are cleared after each
               // round.
               if (GameScreen.menuChoices[2] == 0) {
                  for (int slot = 0; slot < 4; slot++) {
                     for (int col = 0; col < 2; col++) {
                        hitHistory[slot][col] = 0;
                     }
                  }
               }

               this.targetValue = 8;
               break;
            case 8:
               // Start of one actor's turn. The 13 per-status counters used in state 40 are
               // cleared first.
               for (int idx = 0; idx < 13; idx++) {
                  extraData[idx] = 0;
               }

               frameCounter2 = 0;
               currentAction = 0;
               flagTicks = 0;
               this.critical = false;
               this.advanceTurn();
               break;
            case 19:
               // After the escape or event effect, waits 20 ticks before handing over to state 42.
               if (++cooldown > 20) {
                  this.targetValue = 42;
                  this.focusIndex = -1;
               }
               break;
            case 23:
               // End of round: damage over time. Flag 4 drains 1/20 of maximum HP, so a max of 200
               // loses 10 per round.
               for (int slot = 0; slot < enemyHpDelta.length; slot++) {
                  if ((GameScreen.gameState.members[slot].mode & 4) != 0) {
                     enemyHpDelta[slot] = GameScreen.gameState.members[slot].frameHeight / 20;
                     pending = true;
                  }
               }

               for (int enemy = 0; enemy < damageTable.length; enemy++) {
                  // Bit 1 of stats[24] marks a fallen enemy, which is skipped. Bit 4 drains HP,
                  // and bit 128 of stats[18] heals, each by maxHP/20.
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

               if (this.canEscape() || !pending) {
                  for (int enemy = 0; enemy < damageTable.length; enemy++) {
                     // 10000 is the miss sentinel, so it is never subtracted.
                     if (damageTable[enemy] != 10000) {
                        enemyStats[enemy][23] -= damageTable[enemy];
                     }

                     if (enemyStats[enemy][23] >= enemyStats[enemy][7]) {
                        enemyStats[enemy][23] = enemyStats[enemy][7];
                     }

                     // Damage over time never kills an enemy that is still alive: HP is held at a
                     // minimum of 1. Party members do not get this floor (see below).
                     if (enemyStats[enemy][23] <= 0 && (enemyStats[enemy][24] & 1) == 0) {
                        enemyStats[enemy][23] = 1;
                     }

                     damageTable[enemy] = 0;
                  }

                  for (int slot = 0; slot < 4; slot++) {
                     GameScreen.gameState.members[slot].frameWidth -= enemyHpDelta[slot];
                     if (GameScreen.gameState.members[slot].frameWidth >= GameScreen.gameState.members[slot].frameHeight) {
                        GameScreen.gameState.members[slot].frameWidth = GameScreen.gameState.members[slot].frameHeight;
                     }

                     // A party member already marked fallen (mode bit 1) is not set again.
                     if (GameScreen.gameState.members[slot].frameWidth <= 0 && (GameScreen.gameState.members[slot].mode & 1) == 0) {
                        GameScreen.gameState.members[slot].frameWidth = 0;
                        setStatus((byte)1, slot);
                     }

                     enemyHpDelta[slot] = 0;
                  }

                  fillSquadRows();
                  autoBattle = false;
                  autoLose = false;
                  boolean found = false;

                  // Picks the first member who can act for the next command round. If no one can
                  // act, the round goes straight to resolution in state 7.
                  for (int slot = 0; slot < 4; slot++) {
                     if ((GameScreen.gameState.members[slot].mode & 51) == 0) {
                        found = true;
                        activeSlot = slot;
                        animFrame = slot;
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
                     this.orderBuffer[slot] = 0;
                  }
               }

               this.checkPhaseEnd();
               break;
            case 26:
               for (int slot = 0; slot < 4; slot++) {
                  slotPoses[slot] = 11;
               }
               break;
            case 27:
               if (Display2.isKeyPressed(20512L, 20512L)) {
                  for (int slot = 0; slot < 4; slot++) {
                     flags[slot] = 0;
                     slotCounters[slot] = 0;
                     drawEntryTint(slot);
                  }

                  result = 2;
               }
               break;
            case 28:
               GameScreen.setHints(-1, -1);
               // Base 123 adds a 10-tick pause before the defeat border starts to close.
               if (baseIndex != 123 || ++this.idleTicks > 10) {
                  // The display and keys are reset only on the first frame of the closing
                  // animation.
                  if (borderHeight == 0) {
                     Display2.resetInput(true);
                     GameScreen.releaseAllKeys(1);
                     GameScreen.releaseAllKeys(0);
                  }

                  // The border grows by 10 pixels per frame until it covers the view less its 21 +
                  // 72 px frame. Then the battle is torn down.
                  borderHeight += 10;
                  if (borderHeight >= Display2.screenHeight - 21 - 72) {
                     for (int slot = 0; slot < 4; slot++) {
                        // Clears every battle-only mode bit above bit 4.
                        GameScreen.gameState.members[slot].mode &= 7;
                     }

                     this.applyGrowth();
                     int alive = 0;

                     // move fallen members to the back of the party
                     for (int pass = 0; pass < 4; pass++) {
                        // Moves a fallen member (mode & 3) to the end by swapping it forward.
                        // alive does not advance, so the member that slides into this index is
                        // checked on the next pass. Four passes are enough for four slots.
                        if ((GameScreen.gameState.members[alive].mode & 3) != 0) {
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
                        slotCounters[slot] = 0;
                        drawEntryTint(slot);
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
               // turnOrder entries 0 to 3 are party slots, and 4 and up are enemies. The enemy row
               // is the entry minus 4.
               if (turnOrder[turnIndex] < 4) {
                  this.performAction();
               } else {
                  int skill = enemyStats[turnOrder[turnIndex] - 4][9];
                  int target = enemyStats[turnOrder[turnIndex] - 4][31];
                  enemyStats[turnOrder[turnIndex] - 4][32] = 0;
                  // Enemy action type in stats[30]: 0 is a normal attack, 3 is an escape or
                  // removal, and anything else is the skill stored in stats[9].
                  switch (enemyStats[turnOrder[turnIndex] - 4][30]) {
                     case 0:
                        // Enemies with any stats[24] bit from 128 up attack other enemies, so the
                        // damage goes to damageTable instead of the party.
                        if ((enemyStats[turnOrder[turnIndex] - 4][24] & 0xFFFFFF80) != 0) {
                           applyDamage(false, false, turnOrder[turnIndex] - 4, target);
                           damageTable[target] = actionResult[0];
                           if (actionResult[1] != 0) {
                              currentAction = actionResult[1];
                           } else {
                              currentAction = 0;
                              // 10000 marks a missed hit: no HP change is applied
                              damageTable[target] = 10000;
                           }
                        } else {
                           applyDamage(false, true, turnOrder[turnIndex] - 4, target);
                           enemyHpDelta[target] = actionResult[0];
                           if (actionResult[1] != 0) {
                              frames[target] = 0;
                              currentAction = actionResult[1];
                           } else {
                              currentAction = 0;
                              enemyHpDelta[target] = 10000;
                              // On a miss, a 50% roll can set critical if the target's shiftB is
                              // in 1 to 24 and the target has no mode bit 16 or 32. This routes
                              // the turn through state 34.
                              if ((GameScreen.random.nextInt() >>> 1) % 2 == 0 && GameScreen.gameState.members[target].shiftB != 0 && GameScreen.gameState.members[target].shiftB <= 24
                                 && (GameScreen.gameState.members[target].mode & 48) == 0) {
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
                        // The skill's target type is in textLines[skill][1]: 1 is the whole party,
                        // 2 is one party member, 8 is all enemies, 4 is the enemy itself, and
                        // anything else is a random flagged enemy.
                        if (GameScreen.textLines[skill][1] == 1) {
                           for (int slot = 0; slot < enemyHpDelta.length; slot++) {
                              enemyHpDelta[slot] = calcEffect((byte)0, slot, skill);
                           }
                        } else if (GameScreen.textLines[skill][1] == 2) {
                           target = enemyStats[turnOrder[turnIndex] - 4][31];
                           enemyHpDelta[target] = calcEffect((byte)0, target, skill);
                        } else if (GameScreen.textLines[skill][1] == 8) {
                           for (int enemy = 0; enemy < damageTable.length; enemy++) {
                              damageTable[enemy] = calcEffect((byte)2, enemy, skill);
                           }
                        } else {
                           int[] candidates;
                           if (GameScreen.textLines[skill][1] == 4) {
                              target = turnOrder[turnIndex] - 4;
                           } else {
                              candidates = this.findFlaggedIndices();
                              // >>> 1 keeps the random value non-negative before the modulo. An
                              // empty candidate array would throw.
                              target = candidates[(GameScreen.random.nextInt() >>> 1) % candidates.length];
                           }

                           enemyStats[turnOrder[turnIndex] - 4][31] = target;
                           damageTable[target] = calcEffect((byte)2, target, skill);
                        }

                        // Skills 65 and 75 use their own fighter animation cells.
                        if (skill == 65 || skill == 75) {
                           activeFighter.paintCell(10, 8, 1, stageData[stageIndex][2]);
                           activeFighter.pendingColor = stageData[stageIndex][2];
                           activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                        } else {
                           activeFighter.paintCell(4, 5, -1, stageData[stageIndex][2]);
                           activeFighter.pendingColor = stageData[stageIndex][2];
                           activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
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
                        // A negative cooldown selects state 37 instead of 35.
                        nextState = cooldown >= 0 ? 35 : 37;
                        if (isTargetInRange(turnOrder[turnIndex])) {
                           // The skill's asset load and sound start only on the first frame of the
                           // wait.
                           if (actionCounter++ == 0) {
                              this.load(2, GameScreen.textLines[slotStates[turnOrder[turnIndex]][2]][5]);
                              GameScreen.handleKey(1, 13);
                              activeFighter.paintCell(4, 5, -1, stageData[stageIndex][2]);
                              activeFighter.pendingColor = stageData[stageIndex][2];
                              activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                           }

                           if (isSlotDone(turnOrder[turnIndex])) {
                              activeFighter.paintCell(8, 5, -1, stageData[stageIndex][2]);
                              activeFighter.pendingColor = stageData[stageIndex][2];
                              activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                              done = true;
                           }
                        }
                        break;
                     case 2:
                        if (isTargetInRange(turnOrder[turnIndex])) {
                           // Item use. The follow-up skill's asset starts loading on the first
                           // frame, and the turn waits at least 10 frames and until the load is
                           // done.
                           if (actionCounter == 0) {
                              int firstAlive = findFirstAlive(slotStates[turnOrder[turnIndex]][2]);
                              if (firstAlive != 0) {
                                 this.load(2, GameScreen.textLines[firstAlive][5]);
                              }
                           }

                           slotPoses[turnOrder[turnIndex]] = 10;
                           if (++actionCounter > 10 && getLoadState() == 0) {
                              frames[turnOrder[turnIndex]] = 0;
                              slotPoses[turnOrder[turnIndex]] = 0;
                              done = true;
                              if (this.orderBuffer[turnOrder[turnIndex]] != 0) {
                                 removeItem(this.orderBuffer[turnOrder[turnIndex]], 1);
                                 this.orderBuffer[turnOrder[turnIndex]] = 0;
                              }

                              // An item that comes with a skill becomes a command-state-1 skill
                              // and plays in state 35. Otherwise control goes to state 19.
                              int nextSkill = findFirstAlive(slotStates[turnOrder[turnIndex]][2]);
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
                        // Retreat: the unit slides left 6 pixels per frame until it passes -12. It
                        // is then removed if down, or reset to idle.
                        if (offsetX[turnOrder[turnIndex]] <= -12) {
                           done = true;
                           if (isSlotDown(turnOrder[turnIndex])) {
                              nextState = 38;
                              break;
                           }

                           offsetX[turnOrder[turnIndex]] = 0;
                           slotStates[turnOrder[turnIndex]][0] = 4;
                           slotPoses[turnOrder[turnIndex]] = 0;
                           // The last actor in the order ends the round in state 23; otherwise the
                           // next actor starts in state 8.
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
                           // Enemy attack: a miss with no critical skips the hit animation (state
                           // 34) and resolves at once.
                           if (actionResult[1] == 0 && !this.critical) {
                              nextState = 40;
                           } else {
                              nextState = 34;
                           }
                        }
                        break;
                     case 3:
                        if (this.checkCounter(10)) {
                           setStatus((byte)1, turnOrder[turnIndex]);
                           enemyStats[turnOrder[turnIndex] - 4][5] = 0;
                           enemyStats[turnOrder[turnIndex] - 4][6] = 0;
                           nextState = 38;
                           done = true;
                        }
                        break;
                     default:
                        if (enemyStats[turnOrder[turnIndex] - 4][32] == 1) {
                           if (enemySkill == 65 || enemySkill == 75) {
                              activeFighter.paintCell(10, 8, 1, stageData[stageIndex][2]);
                              activeFighter.pendingColor = stageData[stageIndex][2];
                              activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                           } else {
                              activeFighter.paintCell(4, 5, -1, stageData[stageIndex][2]);
                              activeFighter.pendingColor = stageData[stageIndex][2];
                              activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                           }
                        }

                        if (this.checkCounter(10)) {
                           nextState = 36;
                           done = true;
                        }
                  }
               }

               // State changes are held back while the loader is busy, so the next state never
               // starts with its assets half-loaded.
               if (getLoadState() == 0 && done) {
                  this.targetValue = nextState;
               }
               break;
            case 33:
            case 34:
               if (turnOrder[turnIndex] < 4) {
                  if (isSlotTimedOut(turnOrder[turnIndex])) {
                     this.targetValue = 40;
                  }
               } else if (this.critical || (enemyStats[turnOrder[turnIndex] - 4][24] & 0xFFFFFF80) != 0) {
                  if (frameCounter2 > 10) {
                     enemyStats[turnOrder[turnIndex] - 4][32] = 0;
                     this.targetValue = 40;
                  }
               } else if (isTargetHitDone(enemyStats[turnOrder[turnIndex] - 4][31])) {
                  enemyStats[turnOrder[turnIndex] - 4][32] = 0;
                  this.targetValue = 40;
               }

               frameCounter2++;
               break;
            case 35:
            case 36:
               boolean finished = false;
               boolean missed = false;
               cooldown++;
               int skill;
               int enemyGroupFrame;
               int partyGroupFrame;
               // Skill animation. Group effects start staggered: the acting side's group frame
               // lags by 2 frames per visible unit, and the other side's by 12.
               if (currentValue == 36) {
                  skill = enemyStats[turnOrder[turnIndex] - 4][9];
                  enemyGroupFrame = cooldown - visibleUnits.length * 2;
                  partyGroupFrame = cooldown - 12;
                  if (GameScreen.textLines[skill][1] == 2) {
                     missed = enemyHpDelta[enemyStats[turnOrder[turnIndex] - 4][31]] == 10000;
                  }

                  if (skill != 65 && skill != 75) {
                     if (cooldown == 0) {
                        activeFighter.paintCell(8, 5, -1, stageData[stageIndex][2]);
                        activeFighter.pendingColor = stageData[stageIndex][2];
                        activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                     }
                  } else if (cooldown == 0) {
                     activeFighter.paintCell(10, 15, 1, stageData[stageIndex][2]);
                     activeFighter.pendingColor = stageData[stageIndex][2];
                     activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                  } else if (cooldown == 37) {
                     activeFighter.paintCell(10, 8, 1, stageData[stageIndex][2]);
                     activeFighter.pendingColor = stageData[stageIndex][2];
                     activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                  }
               } else {
                  skill = slotStates[turnOrder[turnIndex]][2];
                  enemyGroupFrame = cooldown - 12;
                  partyGroupFrame = cooldown - visibleUnits.length * 2;
                  if (GameScreen.textLines[skill][1] == 2) {
                     missed = damageTable[slotStates[turnOrder[turnIndex]][1]] == 10000;
                  }
               }

               char animId = GameScreen.textLines[skill][6];
               // Group skills with flag bit 2 finish on the group animation's frame count, not on
               // the caster's.
               if (GameScreen.textLines[skill][1] == 8 && (GameScreen.textLines[skill][7] & 2) != 0) {
                  if (GameScreen.mapSprite.isFinished(animId, enemyGroupFrame)) {
                     finished = true;
                  }
               } else if (GameScreen.textLines[skill][1] == 1 && (GameScreen.textLines[skill][7] & 2) != 0) {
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
                           this.effectActive = false;
                           finished = true;
                        }
                        break;
                     case 64:
                        // Skill 64 plays animation 7 on a miss.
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

               // Timed screen flashes and effect toggles at fixed frames within the animation.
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
                        this.effectActive = true;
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
                        frameCounter2++;
                        activeFighter.paintCell(15, 20, -1, stageData[stageIndex][2]);
                        activeFighter.pendingColor = stageData[stageIndex][2];
                        activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
                     }
                     break;
                  default:
                     break;
               }

               switch (skill) {
                  case 3:
                  case 23:
                  case 71:
                     GameScreen.mapSprite.pendingColor = 2;
                     break;
                  case 21:
                  case 39:
                  case 93:
                     GameScreen.mapSprite.pendingColor = 1;
                     break;
                  case 59:
                     GameScreen.mapSprite.pendingColor = 3;
                     break;
                  default:
                     break;
               }

               if (currentValue == 35 && GameScreen.textLines[skill][5] == 1) {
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
                  // The target types mirror each other by side: from an enemy, type 1 hits the
                  // party and 8 hits enemies; from the party, it is the other way round. Type 4
                  // always targets the caster's own side.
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

                  GameScreen.releaseAllKeys(1);
                  if (GameScreen.textLines[effectSkill][1] == partyGroupType) {
                     for (int slot = 0; slot < enemyHpDelta.length; slot++) {
                        applyEffect((byte)0, slot, effectSkill);
                     }
                  } else if (GameScreen.textLines[effectSkill][1] == enemyGroupType) {
                     for (int enemy = 0; enemy < enemyStats.length; enemy++) {
                        applyEffect((byte)2, enemy, effectSkill);
                     }
                  } else {
                     applyEffect(
                        GameScreen.textLines[effectSkill][1] == 4
                           ? (byte)selfSide
                           : (GameScreen.textLines[effectSkill][1] == partySingleType ? (byte)0 : (byte)2),
                        effectTarget,
                        effectSkill
                     );
                  }

                  this.effectActive = false;
                  activeFighter.paintCell(0, 0, 1, stageData[stageIndex][2]);
                  activeFighter.pendingColor = stageData[stageIndex][2];
                  activeFighter.drawCell(Display2.backGraphics, stageData[stageIndex][1], centerX, 0, 0);
               }
               break;
            case 38:
               if (turnOrder[turnIndex] < 4) {
                  if (this.checkDefeat()) {
                     this.targetValue = 28;
                  }
                  break;
               }

               if (this.updateRoundState()) {
                  this.targetValue = 40;
               }
               break;
            case 40:
               // Applies the queued status changes. extraData[s] counts the entries waiting in
               // dataTables[s].
               for (int status = 0; status < 13; status++) {
                  for (int entry = 0; entry < extraData[status]; entry++) {
                     setStatus(dataTables[status][entry], status);
                  }

                  extraData[status] = 0;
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

               // HP is applied only when nothing is pending or canEscape allows it; otherwise it
               // waits for a later frame.
               if (this.canEscape() || !pending) {
                  boolean enemyDied = false;
                  currentAction = 0;

                  for (int enemy = 0; enemy < damageTable.length; enemy++) {
                     if (damageTable[enemy] != 10000) {
                        enemyStats[enemy][23] -= damageTable[enemy];
                     }

                     if (enemyStats[enemy][23] >= enemyStats[enemy][7]) {
                        enemyStats[enemy][23] = enemyStats[enemy][7];
                     }

                     // Unlike state 23, direct damage can drop an enemy to 0 and mark it fallen.
                     if (enemyStats[enemy][23] <= 0) {
                        enemyStats[enemy][23] = 0;
                        setStatus((byte)1, enemy + 4);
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
                        GameScreen.gameState.members[slot].frameWidth -= enemyHpDelta[slot];
                        partyChanged = true;
                     }

                     if (GameScreen.gameState.members[slot].frameWidth >= GameScreen.gameState.members[slot].frameHeight) {
                        GameScreen.gameState.members[slot].frameWidth = GameScreen.gameState.members[slot].frameHeight;
                     }

                     if (GameScreen.gameState.members[slot].frameWidth <= 0) {
                        GameScreen.gameState.members[slot].frameWidth = 0;
                        setStatus((byte)1, slot);
                     }

                     enemyHpDelta[slot] = 0;
                  }

                  if (partyChanged) {
                     fillSquadRows();
                  }

                  if (turnOrder[turnIndex] < 4) {
                     // A base whose save byte equals 3 runs the opening-scene script, and the turn
                     // goes on only when that script reports done.
                     if ((GameScreen.saveBytes[baseIndex * 15 + 0] & 255) != 3 || this.updateOpeningScene()) {
                        this.targetValue = 42;
                     }

                     slotStates[turnOrder[turnIndex]][0] = 4;
                  } else {
                     enemyStats[turnOrder[turnIndex] - 4][30] = -1;
                     enemyStats[turnOrder[turnIndex] - 4][32] = 0;
                     // A turn by an enemy that attacks enemies always passes through state 42,
                     // like a party turn.
                     if ((enemyStats[turnOrder[turnIndex] - 4][24] & 0xFFFFFF80) != 0) {
                        if ((GameScreen.saveBytes[baseIndex * 15 + 0] & 255) == 3) {
                           if (this.updateOpeningScene()) {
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
                           slotPoses[slot] = 3;
                           break;
                        case 1:
                           slotPoses[slot] = 9;
                           break;
                        default:
                           slotPoses[slot] = 0;
                           break;
                        // The retreat pose is set and the slot is flagged as acted for this frame.
                        case 3:
                           slotActed[slot] = true;
                           slotPoses[slot] = 6;
                     }
                  }
               }

               this.checkPhaseEnd();
               break;
            case 42:
               // Moves to the next actor only after the round-state animation ends and, for party
               // actors, once the slot is free again.
               if (this.updateRoundState() && (turnOrder[turnIndex] >= 4 || isSlotAvailable(turnOrder[turnIndex]))) {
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

   /**
    * Derives status poses each frame: HP at or below 1/10 of maximum, or a status bit in mask 124,
    * shows the weak pose (1) over the idle and ready poses. Fallen (bit 1) and bit 2 take
    * priority, in that order. slotActed is reset here, so it holds only for the frame it was set.
    */
   private static void updateSlotPoses() {
      for (int slot = 0; slot < 4; slot++) {
         slotActed[slot] = false;
         if ((slotPoses[slot] == 0 || slotPoses[slot] == 3)
            && (GameScreen.gameState.members[slot].frameWidth <= GameScreen.gameState.members[slot].frameHeight / 10 || (GameScreen.gameState.members[slot].mode & 124) != 0)) {
            slotPoses[slot] = 1;
         }

         if ((GameScreen.gameState.members[slot].mode & 1) != 0) {
            slotPoses[slot] = 2;
         }

         if ((GameScreen.gameState.members[slot].mode & 2) != 0) {
            slotPoses[slot] = 12;
         }
      }
   }

   /**
    * Loader thread body. It loops while loading is true, running the job for the current
    * loadPhase. Each finished job calls load(-1, -1) to return to idle, which drops loadState back
    * to 0 so the state machine can go on. Unknown or idle phases sleep for 100 ms instead of
    * spinning.
    */
   public final void run() {
      Thread.currentThread().setPriority(5);

      while (loading) {
         try {
            switch (loadPhase) {
               case 0:
                  // Phase 0 returns to idle only once loadResources reports true, so it is retried
                  // on every pass until then.
                  if (loadResources()) {
                     this.load(-1, -1);
                  }
                  break;
               case 1:
                  this.load(-1, -1);
                  break;
               case 2:
                  GameScreen.loadMapSprite(BattleScene.loadArg);
                  // The loaded map sprite restarts its frame count, so cooldown is reset here to
                  // line the skill animation timing in states 35/36 up with frame 0.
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
         }
      }

      // This runs after requestStop has cleared loading, so setLoadState ignores the write.
      // Readers already see -2 through getLoadState.
      setLoadState(-2);
   }

   /**
    * Only clears the flag. The loader thread exits after its current job finishes.
    */
   public static void requestStop() {
      synchronized (lockA) {
         loading = false;
      }
   }

   /**
    * Returns -2 when no loader is running; otherwise 0 (idle), 1 (busy) or 2 (last job failed).
    * States 7 and 32 move on only when this is exactly 0.
    */
   public static int getLoadState() {
      synchronized (lockB) {
         return loading ? loadState : -2;
      }
   }

   /**
    * Ignored once loading is false, so a stopped loader cannot overwrite the state.
    */
   private static void setLoadState(int state) {
      synchronized (lockB) {
         if (loading) {
            loadState = state;
         }
      }
   }

   /**
    * Hands a load job to the background loader and marks it pending. The first call also starts
    * the loader thread with a neutral phase (-1) so it idles until the phase is set. The phase,
    * argument and state are then written together under lockB, so getLoadState never shows a new
    * phase with an old state. Phase -1 means idle and sets state 0; any other phase sets state 1
    * (busy).
    */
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
}

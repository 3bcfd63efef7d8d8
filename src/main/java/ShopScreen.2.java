public final class ShopScreen extends GameScreen {
    public BattleScene mapPanel;
    public CardBattleScreen statusPanel;
    public int mapWidth;
    public int mapHeight;
    public byte[][] scripts;
    public int[] position;
    public static SpriteSheet2 mapAnimator;
    public static SpriteSheet2 menuAnimator;
    public static SpriteSheet2 transitionAnimator;
    public int phaseCounter;
    public int cursorX = 37;
    public int cursorY = 53;
    public int frameTimer;
    public SpriteSheet2 spriteAnimator;
    public int selection;
    public boolean hidden = false;
    public int offsetX = 0;
    public int offsetY = 0;
    public int returnCode;
    public int lastCode;
    protected boolean redrawNeeded = false;
    public boolean suppressHint = false;
    public int animFrame;
    public int transitionState = 4;
    public int transitionFrame;
    public static short[][] tileTable;
    public int maxEntities;
    public int[] entityState;
    public int[] npcX;
    public int[] npcY;
    public int[] npcFacing;
    public int[] npcHomeFacing;
    public int[] npcScript;
    public int[] prevX;
    public int[] prevY;
    public int[] nextX;
    public int[] nextY;
    public int[] cooldown;
    public int[] moveProgress;
    public int[] walkBudget;
    public int[] pathSpeed;
    public int[] hazardX;
    public int[] hazardY;
    public byte[] hazardText;
    public static int mapType;
    public int statusEffect;
    public int actionType;
    public int stepState;
    public boolean actionDone;
    public boolean chainNext;
    boolean mapReady;
    boolean stepFinished;
    boolean checkTileEvent;
    boolean rollPending;
    boolean spriteReloaded;
    public int activeNpc = -1;
    public int npcTalkPhase = 0;
    public int randomValue;
    public boolean facingCheck;
    public boolean checkEntity;
    public boolean checkNpc;
    public boolean checkSpecialTile;
    int stackTop = -1;
    int[] stack = new int[100];
    int stepFrames = 0;
    int stepDistance = 0;
    int fromX;
    int fromY;
    int stepRate = 4;
    int facing = 0;
    static boolean layeredTiles;
    public static int mapMusic;
    public byte[] code;
    public int codePos;
    public byte[][] registers;
    public int eventIndex = -1;

    // Runs script operations until one of them needs to wait for the next frame.
    private void runScript() {
        // Nothing runs while paused, so no script step or input handling happens in that frame.
        if (isPaused()) {
            return;
        }
        // Only the stack, jump and state operations set chainNext, so a script runs straight
        // through them in one frame. Any other operation ends the frame, and the loop resumes from
        // it on the next call.
        do {
            chainNext = false;
            // A finished operation hands control back to processEvents, which either starts or
            // continues a script or chooses the next actionType from input.
            if (actionDone) {
                processEvents();
            }
            try {
                // actionDone is set before the switch so that an operation that throws still
                // counts as finished, and the next pass goes back to processEvents instead of
                // retrying it.
                actionDone = true;
                switch (actionType) {
                    case 0:
                        actionDone = noopFlag();
                        break;
                    case 1:
                        actionDone = updateGameStep();
                        break;
                    case 2:
                        actionDone = movePlayerStep();
                        break;
                    case 4:
                        actionDone = readDirection();
                        break;
                    case 6:
                        actionDone = startCombat();
                        break;
                    case 7:
                        actionDone = waitCutscene();
                        break;
                    case 8:
                        actionDone = updateIntro();
                        break;
                    case 9:
                        actionDone = updateOutro();
                        break;
                    case 10:
                        actionDone = updateDialog(false);
                        break;
                    case 11:
                        actionDone = pushValueStep();
                        chainNext = true;
                        break;
                    case 12:
                        actionDone = popValueStep();
                        chainNext = true;
                        break;
                    case 13:
                        actionDone = applyArithmetic();
                        chainNext = true;
                        break;
                    case 14:
                        actionDone = jumpIfTrue();
                        chainNext = true;
                        break;
                    case 15:
                        actionDone = jump();
                        chainNext = true;
                        break;
                    case 16:
                        actionDone = endScript();
                        chainNext = true;
                        break;
                    case 18:
                        activateEntity(readNumber());
                        chainNext = true;
                        break;
                    case 19:
                        deactivateEntity(readNumber());
                        chainNext = true;
                        break;
                    case 20:
                        actionDone = setTileStep();
                        chainNext = true;
                        break;
                    case 21:
                        actionDone = timeDelay2();
                        chainNext = true;
                        break;
                    case 22:
                        actionDone = triggerWarp();
                        break;
                    case 23:
                        actionDone = sendBonus();
                        break;
                    case 24:
                        actionDone = runPotionTimer();
                        break;
                    case 25:
                        GameScreen.loadMapSprite(14);
                        spriteReloaded = true;
                        actionDone = true;
                        break;
                    case 26:
                        actionDone = setColor2();
                        break;
                    case 27:
                        actionDone = testMain();
                        break;
                    case 28:
                        actionDone = lockItem();
                        break;
                    case 29:
                        actionDone = sellItems();
                        break;
                    case 30:
                        actionDone = npcDialog();
                        break;
                    case 31:
                        actionDone = timeDelay();
                        break;
                    case 34:
                        actionDone = updateDialog(true);
                        break;
                    // An unknown opcode falls back to idle (0) rather than being retried every
                    // frame.
                    default:
                        actionType = 0;
                        actionDone = true;
                        break;
                }
            } catch (Exception e) {}
        } while (chainNext);
    }

    /**
     * Checks run in a fixed order and each one that fires returns at once. Story flags come first,
     * then the dice roll, the sprite reload, the NPC conversation, step results, transitions, the
     * action button and finally movement keys. Moving a block changes which event wins when
     * several are pending in the same frame.
     */
    private void processEvents() {
        // While a script still has steps left, nothing else is checked. When it ends, the default
        // hint comes back, unless a flag write in the 45..48 range asked to skip it once.
        if (hasScript()) {
            if (isScriptPending()) {
                return;
            }
            if ((0 > eventIndex || eventIndex > 3) && mapReady && !isInputLocked() && (!GameScreen.gameState.flags[27] || GameScreen.gameState.party[0].spriteId >= 6)) {
                if (this.suppressHint) {
                    this.suppressHint = false;
                } else {
                    GameScreen.setHints(-1, 154);
                }
            }
            // Clearing code marks the script as done, so this block fires only once per script.
            code = null;
        }
        if (!mapReady) {
            loadMap();
            return;
        }
        if (GameScreen.gameState.flags[40] && !GameScreen.gameState.flags[25]) {
            startScript(scripts[9]);
            return;
        }
        // Flag 22 is set before the script starts, so this script plays only once even if flag 42
        // stays set.
        if (GameScreen.gameState.flags[42] && !GameScreen.gameState.flags[22]) {
            GameScreen.gameState.flags[22] = true;
            startScript(scripts[5]);
            return;
        }
        if (GameScreen.gameState.flags[41] && !GameScreen.gameState.flags[39]) {
            switch (GameScreen.gameState.mapId) {
                case 9:
                    // On map 9 the script runs only inside the open box 36..50 by 4..18. Anywhere
                    // else the built-in and entity 13 are used instead. Flag 39 is set either way,
                    // so this happens once.
                    if (35 < position[0] && position[0] < 51 && 3 < position[1] && position[1] < 19) {
                        startScript(scripts[26]);
                        break;
                    }
                    runBuiltin(7);
                    activateEntity(13);
                    break;
                default:
                    runBuiltin(7);
                    break;
            }
            GameScreen.gameState.flags[39] = true;
            return;
        }
        if (GameScreen.gameState.flags[44] && !GameScreen.gameState.flags[26]) {
            Display2.startEffect(66);
            startScript(scripts[34]);
            return;
        }
        // The spriteId < 6 check makes the +6 shift happen only once. After it, flag 27 no longer
        // fires this block.
        if (GameScreen.gameState.flags[27] && GameScreen.gameState.party[0].spriteId < 6) {
            for (int i = 0; i < 4; i++) {
                GameScreen.gameState.party[i].spriteId += 6;
            }
            // reload the party sprites for the new sprite set
            BitmapHeader[] members = GameScreen.gameState.party;
            ResourceReader.open("ch", 48, GameScreen.resources);
            for (int i = 0; i < members.length; i++) {
                System.gc();
                short sprite = members[i].spriteId;
                // Each member gets two sprite slots, i and 4 + i, and each slot holds two frames.
                // With four members this uses slots 0..7.
                members[i].x = i;
                members[i].y = 4 + i;
                GameScreen.loadSprite(members[i].x, sprite * 4, 1 + sprite * 4);
                GameScreen.loadSprite(members[i].y, 2 + sprite * 4, 3 + sprite * 4);
            }
            ResourceReader.close();
            runBuiltin(6);
            return;
        }
        // The three bytes written to registers[4] hold fresh random values for the built-in to
        // read.
        if (rollPending) {
            randomValue = randomInt();
            registers[4][4] = (byte) randomInt();
            registers[4][3] = (byte) randomInt();
            registers[4][2] = (byte) randomInt();
            runBuiltin(4);
            return;
        }
        if (spriteReloaded) {
            runBuiltin(5);
            return;
        }
        if (0 <= this.activeNpc) {
            switch (npcTalkPhase) {
                case 0:
                    // turn the NPC to face the player
                    switch (position[2]) {
                        case 0:
                            this.npcFacing[this.activeNpc] = 2;
                            break;
                        case 1:
                            this.npcFacing[this.activeNpc] = 3;
                            break;
                        case 2:
                            this.npcFacing[this.activeNpc] = 0;
                            break;
                        case 3:
                            this.npcFacing[this.activeNpc] = 1;
                            break;
                        default:
                            break;
                    }
                    GameScreen.setHints(-1, -1);
                    startScript(scripts[npcScript[this.activeNpc]]);
                    // Phase 1 runs after the NPC's script ends. It resets the NPC's facing only
                    // when walkBudget is below 1, then releases the conversation.
                    npcTalkPhase = 1;
                    break;
                case 1:
                    if (walkBudget[this.activeNpc] < 1) {
                        this.npcFacing[this.activeNpc] = npcHomeFacing[this.activeNpc];
                    }
                    this.activeNpc = -1;
                    npcTalkPhase = 0;
                    break;
                default:
                    return;
            }
            return;
        }
        if (stepFinished) {
            // The tile check runs once per step. If it fires, stepFinished stays set, so the
            // hazard, damage and encounter checks run on a later frame.
            if (checkTileEvent) {
                checkTileEvent = false;
                if (mapType == 3 && getTile(position[0], position[1]) == 21) {
                    GameScreen.playSound(1, 12);
                    startEffect(6);
                    return;
                }
            }
            stepFinished = false;
            try {
                // Any exception while reading these fields is ignored, and the remaining step
                // checks still run.
                if (GameScreen.gameState.flags[34] && !GameScreen.gameState.flags[35] && GameScreen.gameState.mapId == 0 && GameScreen.gameState.playerPosition[0] == 153 && GameScreen.gameState.playerPosition[1] == 147) {
                    returnCode = -2;
                    nextScreen = 12;
                    actionType = 0;
                    return;
                }
            } catch (Exception e) {}
            for (int i = 0; i < hazardX.length; i++) {
                // Hazard scripts never trigger while on the boat (vehicle 3).
                if (position[0] == hazardX[i] && position[1] == hazardY[i] && GameScreen.gameState.vehicle != 3) {
                    startScript(scripts[hazardText[i]]);
                    return;
                }
            }
            boolean hurt = false;
            // Status bit 4 costs each affected member 1 point per step, but only when walking.
            if (GameScreen.gameState.vehicle == 0) {
                for (int i = 0; i < GameScreen.gameState.party.length; i++) {
                    if ((GameScreen.gameState.party[i].status & 4) != 0) {
                        damageMember(i, 1);
                        statusEffect = 2;
                        hurt = true;
                    }
                }
            }
            if (isOnHazardTile()) {
                damageParty(1);
                hurt = true;
            }
            if (hurt) {
                GameScreen.playSound(1, 6);
                startEffect(8);
            }
            // The encounter roll comes last, after damage from this same step has already been
            // applied.
            if (rollEncounter()) {
                GameScreen.setHints(-1, -1);
                nextScreen = 3;
                actionType = 0;
                return;
            }
        }
        if (GameScreen.gameState.mapId == 0) {
            System.currentTimeMillis();
            if (Display2.isHeld(1L, 1L)) {
                nextScreen = 14;
                return;
            }
        }
        // States 5, 6 and 7 take over input until the animator finishes. Then 6 (leaving the boat)
        // ends in state 4, and 5 and 7 end in state 0. Any other state at 5 or above never ends
        // here.
        if (transitionState >= 5) {
            GameScreen.setHints(-2, -2);
            if (transitionAnimator.advance(transitionState, transitionFrame + 1)) {
                transitionFrame = 0;
                GameScreen.setHints(-1, 154);
                if (transitionState == 6) {
                    GameScreen.playSound(0, mapMusic);
                    GameScreen.gameState.vehicle = 0;
                    this.transitionState = 4;
                } else {
                    if (transitionState != 5 && transitionState != 7) {
                        return;
                    }
                    this.transitionState = 0;
                }
            }
            return;
        }
        // In state 0, position points at the boat's array, so this copies the boat's tile into
        // playerPosition each frame.
        if (transitionState == 0) {
            GameScreen.gameState.playerPosition[0] = position[0];
            GameScreen.gameState.playerPosition[1] = position[1];
        }
        if (Display2.isKeyPressed(16416L, 16416L)) {
            if (GameScreen.gameState.vehicle == 3) {
                // leave the boat if the tile allows it
                byte tile;
                // Tiles 0 and 10..14 let the player leave the boat. Any other tile goes to state
                // 7, which returns to state 0, so the player stays on board.
                if ((tile = getTile(position[0], position[1])) != 0 && (10 > tile || tile > 14)) {
                    this.transitionState = 7;
                } else {
                    GameScreen.gameState.playerPosition[0] = position[0];
                    GameScreen.gameState.playerPosition[1] = position[1];
                    GameScreen.gameState.playerPosition[2] = position[2];
                    // From here position refers to playerPosition itself, not a copy. Later writes
                    // to position change the saved game state directly.
                    position = GameScreen.gameState.playerPosition;
                    this.transitionState = 6;
                }
                transitionFrame = 0;
                return;
            }
            if (canBoard(GameScreen.gameState.playerPosition[0], GameScreen.gameState.playerPosition[1])) {
                // position now refers to boatPosition, so moving on board writes the boat's
                // coordinates. The facing is reset to 0.
                position = GameScreen.gameState.boatPosition;
                position[2] = 0;
                GameScreen.gameState.vehicle = 3;
                transitionState = 5;
                transitionFrame = 0;
                onBoard();
                return;
            }
        }
        // The three check flags let the front-tile checks span several frames. Each target that
        // fires turns its own flag off, and facingCheck ends only when nothing more is found.
        if (!facingCheck && Display2.isKeyPressed(16416L, 16416L)) {
            facingCheck = true;
            checkEntity = true;
            checkNpc = true;
            checkSpecialTile = true;
        }
        if (facingCheck) {
            // the tile in front of the player, wrapped around the map edges
            int frontX = position[0];
            int frontY = position[1];
            if (position[2] == 0) {
                frontY++;
            }
            if (position[2] == 2) {
                frontY--;
            }
            if (position[2] == 1) {
                frontX--;
            }
            if (position[2] == 3) {
                frontX++;
            }
            // The front tile wraps across map edges. For example, on a map 40 wide, x = 40 becomes
            // 0 and x = -1 becomes 39.
            if (mapWidth - 1 < frontX) {
                frontX = frontX - mapWidth;
            } else if (frontX < 0) {
                frontX = frontX + mapWidth;
            }
            if (mapHeight - 1 < frontY) {
                frontY = frontY - mapHeight;
            } else if (frontY < 0) {
                frontY = frontY + mapHeight;
            }
            int entity;
            // When an entity is found, the special-tile check is turned off but the NPC check
            // stays on, so an NPC on the same tile can still be found next frame.
            if (checkEntity && (entity = findEntityAt(frontX, frontY)) != -1) {
                setAction(entity, 1);
                checkEntity = false;
                checkSpecialTile = false;
                return;
            }
            int npc;
            if (checkNpc && (npc = findNpcAt(frontX, frontY)) != -1) {
                talkToNpc(npc);
                checkNpc = false;
                return;
            }
            if (checkSpecialTile && getTile(frontX, frontY) == 80 && mapType == 1) {
                runBuiltin(9);
                checkSpecialTile = false;
                return;
            }
            facingCheck = false;
        }
        if (Display2.isKeyPressed(1024L, 1024L)) {
            return;
        }
        if (!isInputLocked()) {
            if (Display2.isKeyPressed(8192L, 8192L)) {
                nextScreen = 7;
                return;
            }
            if (Display2.isHeld(131076L, 131136L)) {
                runBuiltin(0);
                return;
            }
            if (Display2.isHeld(262400L, 262160L)) {
                runBuiltin(1);
                return;
            }
            if (Display2.isHeld(32784L, 32772L)) {
                runBuiltin(3);
                return;
            }
            if (Display2.isHeld(65600L, 65792L)) {
                runBuiltin(2);
                return;
            }
        }
        // With no input, the screen goes back to idle (0) for this frame.
        actionType = 0;
    }

    private boolean jump() {
        codePos = readOffset();
        return true;
    }

    /**
     * The jump target is always read, so the reader moves past the operand even when the jump is
     * not taken.
     */
    private boolean jumpIfTrue() {
        int target = readOffset();
        if (pop() != 0) {
            codePos = target;
        }
        return true;
    }

    private boolean endScript() {
        // Setting codePos to the end of the script marks it as finished.
        codePos = code.length;
        return true;
    }

    // Pushes a literal or a game state value onto the script stack.
    private boolean pushValueStep() {
        // The first number 1 means an inline literal follows. Any other value means a second
        // number picks the game-state source. An unknown source pushes nothing, which leaves the
        // stack one entry short for what follows.
        if (readNumber() == 1) {
            push(readLiteral());
            return true;
        }
        switch (readNumber()) {
            case 1:
                {
                    int row = readNumber();
                    int column = readNumber();
                    push(GameScreen.gameState.variables[row][column]);
                    break;
                }
            case 2:
                {
                    int index = readNumber();
                    push(GameScreen.gameState.values[index]);
                    break;
                }
            case 3:
                {
                    push(GameScreen.gameState.currentTile);
                    break;
                }
            case 4:
                {
                    push(GameScreen.gameState.money);
                    break;
                }
            case 5:
                {
                    push(GameScreen.gameState.points);
                    break;
                }
            case 6:
                {
                    push(GameScreen.gameState.steps);
                    break;
                }
            case 7:
                {
                    int index = readNumber();
                    push(GameScreen.gameState.playerPosition[index]);
                    break;
                }
            case 8:
                {
                    push(GameScreen.gameState.mapId);
                    break;
                }
            case 9:
                {
                    int index = readNumber();
                    push(GameScreen.gameState.itemCounts[index]);
                    break;
                }
            case 10:
                {
                    push(position[2]);
                    break;
                }
            case 11:
                {
                    int index = readNumber();
                    push(GameScreen.gameState.storedItems[index]);
                    break;
                }
            case 12:
                {
                    int index = readNumber();
                    push(GameScreen.gameState.boatPosition[index]);
                    break;
                }
            case 13:
                {
                    push(GameScreen.gameState.vehicle);
                    break;
                }
            case 14:
                {
                    int index = readNumber();
                    push(GameScreen.gameState.flags[index] ? 1 : 0);
                    break;
                }
            case 15:
                {
                    int index = readNumber();
                    push(GameScreen.gameState.switches[index] ? 1 : 0);
                    break;
                }
            case 16:
                {
                    // The two numbers are read left to right, so the first is x and the second is
                    // y.
                    push(getTile(readNumber(), readNumber()));
                    break;
                }
            default:
                break;
        }
        return true;
    }

    // Pops two values and pushes the result of the given operator.
    private boolean applyArithmetic() {
        // top is the value pushed last. Subtraction and division use below as the left operand.
        // For example, push 3 then 5: operator 1 gives 3 - 5 = -2, and operator 6 gives 1 because
        // 5 >= 3. A zero divisor throws, after both values have already been popped.
        int operator = readNumber();
        int top = pop();
        int below = pop();
        switch (operator) {
            case 0:
                {
                    push(top + below);
                    break;
                }
            case 1:
                {
                    push(below - top);
                    break;
                }
            case 2:
                {
                    push(top * below);
                    break;
                }
            case 3:
                {
                    push(below / top);
                    break;
                }
            case 4:
                {
                    if (top == below) {
                        push(1);
                        break;
                    }
                    push(0);
                    break;
                }
            case 5:
                {
                    if (top != below) {
                        push(1);
                        break;
                    }
                    push(0);
                    break;
                }
            case 6:
                {
                    if (top >= below) {
                        push(1);
                        break;
                    }
                    push(0);
                    break;
                }
            case 7:
                {
                    if (top <= below) {
                        push(1);
                        break;
                    }
                    push(0);
                    break;
                }
            case 8:
                {
                    if (top > below) {
                        push(1);
                        break;
                    }
                    push(0);
                    break;
                }
            case 9:
                {
                    if (top < below) {
                        push(1);
                        break;
                    }
                    push(0);
                    break;
                }
            default:
                break;
        }
        return true;
    }

    // Pops a value and stores it into the game state.
    private boolean popValueStep() {
        // Most targets are stored as short, so high bits are lost. For example, 70000 becomes
        // 4464.
        int value = pop();
        switch (readNumber()) {
            case 1:
                {
                    int row = readNumber();
                    int column = readNumber();
                    GameScreen.gameState.variables[row][column] = (short) value;
                    break;
                }
            case 2:
                {
                    int index = readNumber();
                    GameScreen.gameState.values[index] = (short) value;
                    break;
                }
            case 3:
                // The tile goes through byte first. For example, 300 becomes 44 and 200 becomes
                // -56.
                GameScreen.gameState.currentTile = (short) (byte) value;
                break;
            case 4:
                GameScreen.gameState.money = value;
                break;
            case 5:
                GameScreen.gameState.points = value;
                break;
            case 6:
                GameScreen.gameState.steps = value;
                break;
            case 7:
                {
                    int index = readNumber();
                    GameScreen.gameState.playerPosition[index] = value;
                    break;
                }
            case 8:
                GameScreen.gameState.mapId = (short) value;
                break;
            case 9:
                {
                    int index = readNumber();
                    GameScreen.gameState.itemCounts[index] = value;
                    break;
                }
            case 10:
                position[2] = (short) value;
                break;
            case 11:
                {
                    int index = readNumber();
                    GameScreen.gameState.storedItems[index] = value;
                    break;
                }
            case 12:
                {
                    int index = readNumber();
                    GameScreen.gameState.boatPosition[index] = value;
                    break;
                }
            case 13:
                GameScreen.gameState.vehicle = (short) value;
                break;
            case 14:
                {
                    int index = readNumber();
                    GameScreen.gameState.flags[index] = value != 0;
                    // Writing flags 45..48 stops the default hint from being shown once, when the
                    // current script ends.
                    if (index >= 45 && index <= 48) {
                        suppressHint = true;
                    }
                    break;
                }
            case 15:
                {
                    int index = readNumber();
                    GameScreen.gameState.switches[index] = value != 0;
                    break;
                }
            case 16:
                {
                    int tileX = readNumber();
                    int tileY = readNumber();
                    // After the map tile changes, it is redrawn.
                    setTile(tileX, tileY, (byte) value);
                    revealTile(tileX, tileY);
                    break;
                }
            default:
                break;
        }
        return true;
    }

    private boolean push(int value) {
        // The stack holds 100 entries (0..99). When it is full, push drops the value and returns
        // false, and no caller checks for that.
        if (99 <= stackTop) {
            return false;
        }
        stackTop++;
        stack[stackTop] = value;
        return true;
    }

    private int pop() {
        // Popping an empty stack gives 0 instead of failing, so a short stack reads as zeros.
        if (stackTop < 0) {
            return 0;
        }
        return stack[stackTop--];
    }

    private static boolean noopFlag() {
        return true;
    }

    // Moves the player one tile over several frames.
    private boolean movePlayerStep() {
        boolean moved = false;
        switch (stepState) {
            case 0:
                {
                    switch (readByte()) {
                        case 0:
                            // The target wraps across map edges, the same way the front-tile check
                            // does.
                            cursorY = position[1] + 1;
                            if (mapHeight <= cursorY) {
                                cursorY = 0;
                            }
                            position[2] = 0;
                            this.facing = 0;
                            break;
                        case 1:
                            cursorX = position[0] - 1;
                            if (cursorX < 0) {
                                cursorX = mapWidth - 1;
                            }
                            position[2] = 1;
                            this.facing = 1;
                            break;
                        case 2:
                            cursorY = position[1] - 1;
                            if (cursorY < 0) {
                                cursorY = mapHeight - 1;
                            }
                            position[2] = 2;
                            this.facing = 2;
                            break;
                        case 3:
                            cursorX = position[0] + 1;
                            if (mapWidth <= cursorX) {
                                cursorX = 0;
                            }
                            position[2] = 3;
                            this.facing = 3;
                            break;
                        default:
                            break;
                    }
                    checkEncounter(cursorX, cursorY);
                    clearWaterFlag(cursorX, cursorY);
                    // Boat speed is 16 and vehicle 2 is 8, but the overlay check comes last and
                    // forces 8 off map 0, even on the boat.
                    stepRate = 4;
                    if (GameScreen.gameState.vehicle == 3) {
                        stepRate = 16;
                    }
                    if (GameScreen.gameState.vehicle == 2) {
                        stepRate = 8;
                    }
                    if (isOverlayActive() && GameScreen.gameState.mapId != 0) {
                        stepRate = 8;
                    }
                    // stepDistance equals stepRate. stepFrames is 16 / stepRate: rate 4 gives 4
                    // frames, rate 8 gives 2 and rate 16 gives 1.
                    stepDistance = stepRate * 16 / 16;
                    stepFrames = 16 / stepRate;
                    fromX = position[0];
                    fromY = position[1];
                    if (!canMoveTo(cursorX, cursorY)) {
                        cursorY = position[1];
                        cursorX = position[0];
                        phaseCounter = 0;
                        stepFrames = 0;
                        moved = true;
                        if (isOnWater(position[0], position[1])) {
                            setWaterFlag();
                        }
                        break;
                    }
                    markSelected();
                    stepState = 1;
                }
                // falls through
            case 1:
                phaseCounter += stepRate;
                // A step is one tile of 16 phase units. The position changes only when a step
                // completes, so the other checks see the old tile until then.
                if (16 <= phaseCounter) {
                    // Layer switching runs before position is updated, while cursor still holds
                    // the new tile and fromX/fromY the old one.
                    toggleMarkers();
                    if (facing != 2) {
                        unmarkSelected();
                    }
                    GameScreen.gameState.steps++;
                    // The step counter stops at 999999999 instead of growing further.
                    if (GameScreen.gameState.steps > 999999999) {
                        GameScreen.gameState.steps = 999999999;
                    }
                    position[0] = (short) cursorX;
                    position[1] = (short) cursorY;
                    phaseCounter = 0;
                    stepFinished = true;
                    checkTileEvent = true;
                    moved = true;
                    if (isOnWater(position[0], position[1])) {
                        setWaterFlag();
                    }
                    if (isOnTrigger(position[0], position[1])) {
                        syncPosition();
                    }
                    GameScreen.gameState.currentTile = (short) getTile(position[0], position[1]);
                }
                break;
            default:
                break;
        }
        return moved;
    }

    // Switches the drawing layer when the player walks onto or off tiles 13 and 14.
    private void toggleMarkers() {
        // Walking onto tile 13 or 14 moves the player up to layer 1. Having tile 13 or 14 on the
        // row above drops the player back to layer 0. The row above wraps to the bottom row at y =
        // 0.
        if (!layeredTiles) {
            return;
        }
        if ((getTile(cursorX, cursorY) == 13 || getTile(cursorX, cursorY) == 14) && GameScreen.gameState.layer == 0) {
            GameScreen.gameState.layer = 1;
            refreshLayer();
            position[0] = cursorX;
            position[1] = cursorY;
        }
        int aboveY;
        if ((aboveY = cursorY - 1) < 0) {
            aboveY = mapHeight - 1;
        }
        if ((getTile(cursorX, aboveY) == 13 || getTile(cursorX, aboveY) == 14) && GameScreen.gameState.layer == 1) {
            GameScreen.gameState.layer = 0;
            refreshLayer();
        }
    }

    private void markSelected() {
        if (GameScreen.gameState.mapId == 0) {
            return;
        }
        // Tile 13 under the player becomes 14 when a step starts, and unmarkSelected turns the
        // left tile back into 13. Both are skipped on map 0.
        if (getTile(cursorX, cursorY) == 13) {
            setTile(cursorX, cursorY, 14);
            revealTile(cursorX, cursorY);
            if (layeredTiles) {
                GameScreen.playSound(1, 3);
            }
        }
    }

    private void unmarkSelected() {
        if (GameScreen.gameState.mapId == 0) {
            return;
        }
        if (getTile(fromX, fromY) == 14) {
            setTile(fromX, fromY, 13);
            revealTile(fromX, fromY);
            if (layeredTiles) {
                GameScreen.playSound(1, 3);
            }
        }
    }

    private boolean canMoveTo(int targetX, int targetY) {
        if (!isWalkable(targetX, targetY)) {
            return false;
        }
        // Each entity adds at most 2 to its cooldown per call, no matter how many of its three
        // cells match, because of the counted flag.
        for (int i = 0; i < maxEntities; i++) {
            boolean counted = false;
            if (entityState[i] != 0) {
                if (targetX == prevX[i] && targetY == prevY[i]) {
                    cooldown[i] += 2;
                    counted = true;
                    // The player may enter an entity's old cell if the entity will finish leaving
                    // no later than the player arrives. For example, an entity at progress 8 and
                    // speed 4 needs (16 - 8) / 4 = 2 frames, and a player at phase 0 and rate 4
                    // needs 4, so the move is allowed.
                    if (pathSpeed[i] != 0 && (16 - moveProgress[i]) / pathSpeed[i] <= (16 - phaseCounter) / stepRate) {
                        continue;
                    }
                }
                if (targetX == npcX[i] && targetY == npcY[i]) {
                    if (!counted) {
                        cooldown[i] += 2;
                        counted = true;
                    }
                    if (walkBudget[i] < 1) {
                        return false;
                    }
                    // stepRate is always 4 or more here, so these lines always refuse the move.
                    // For speed 0 and speed 1, where 16 / 1 = 16 > 15, they also signal the entity
                    // with action 2.
                    if (pathSpeed[i] == 0) {
                        setAction(i, 2);
                        return stepRate <= pathSpeed[i];
                    }
                    if (15 < 16 / pathSpeed[i]) {
                        setAction(i, 2);
                        return stepRate <= pathSpeed[i];
                    }
                }
                // A cell the entity is about to enter is always blocked.
                if (targetX == nextX[i] && targetY == nextY[i]) {
                    if (!counted) {
                        cooldown[i] += 2;
                    }
                    setAction(i, 2);
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true only for a walkable cell that is not the player's tile or target, not held or
     * claimed by another entity, not tile 13 or 14, and not a hazard. ignoredEntity lets an
     * entity's own cells count as free.
     */
    private boolean isFreeCell(int cellX, int cellY, int ignoredEntity) {
        if (!isWalkable(cellX, cellY)) {
            return false;
        }
        if (position[0] == cellX && position[1] == cellY) {
            return false;
        }
        if (cursorX == cellX && cursorY == cellY) {
            return false;
        }
        for (int i = 0; i < maxEntities; i++) {
            if (entityState[i] != 0 && i != ignoredEntity) {
                if (cellX == npcX[i] && cellY == npcY[i]) {
                    return false;
                }
                if (cellX == nextX[i] && cellY == nextY[i]) {
                    return false;
                }
            }
        }
        if (getTile(cellX, cellY) != 13 && getTile(cellX, cellY) != 14) {
            for (int i = 0; i < hazardX.length; i++) {
                if (cellX == hazardX[i] && cellY == hazardY[i]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }
}

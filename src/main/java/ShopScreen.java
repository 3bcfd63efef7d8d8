import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ShopScreen extends GameScreen {
    public BattleScene gameState2;
    public CardBattleScreen view;
    public int[] memberColors = new int[4];
    private static short[][] pairTable;
    public int mapIndex;
    public int mapWidth;
    public int mapHeight;
    public byte[] buffer = new byte[65536];
    public byte[][] npcScripts;
    public int[] playerPos;
    public static SpriteSheet shadowSprite;
    public static SpriteSheet vehicleSprite;
    public static SpriteSheet cursorSprite;
    public static SpriteSheet effectSprite;
    public int scrollStep;
    public int markX = 37;
    public int markY = 53;
    public int stepCount;
    public SpriteSheet tileSprite;
    public int tileCount;
    private int frameTimer;
    private int frameDelay;
    private long lastTickTime;
    private int fadeLevel;
    private int fadeTarget;
    private int fadeSpeed;
    private int fadeColor;
    public boolean scrolling = false;
    public int scrollX = 0;
    public int scrollY = 0;
    public int viewX;
    public int viewY;
    protected boolean isDone = false;
    public boolean redraw = false;
    public int encounterRate;
    public int walkSpeed = 4;
    public int encounterSteps;
    public int encounterGroup;
    public static short[][] itemTable;
    public boolean mapLoaded = false;
    public int scrollDx = 0;
    public int scrollDy = 0;
    public int layerCount;
    public byte[] drawOrder;
    boolean playerVisible;
    public int npcCount;
    public int[] npcIds;
    public int[] npcStates;
    public int[] npcX;
    public int[] npcY;
    public int[] npcHomeX;
    public int[] npcHomeY;
    public int[] npcFacing;
    public int[] npcFlags;
    public int[] npcScriptIndex;
    public int[] npcType;
    public int[] npcVariant;
    public int[] npcAnimRate;
    public int[] npcIdleAnim;
    public int[] npcAnimTimer;
    public int[] npcFrame;
    public int[] npcPrevX;
    public int[] npcPrevY;
    public int[] npcNextX;
    public int[] npcNextY;
    public int[] npcDx;
    public int[] npcDy;
    public int[] npcCooldown;
    public boolean[] npcUpperLayer;
    public int[] npcStep;
    public int[] npcSpeed;
    public int[] npcStepSize;
    public long[] npcNextMoveTime;
    int variantCursor = 4;
    public int savedSpeed;
    public int savedAnimRate;
    public static byte[] tileFlags;
    public static byte[] tileAttributes;
    public static byte[] tileEvents;
    public static short[] itemIds;
    public static short[] itemArgs;
    public static final short[][] itemGroups = {
            { 100, 107 },
            { 96, 110, 111, 112 },
            { 136, 141 },
            { 198, 201, 202 },
            { 200, 196 },
            { 203, 207, 210 }
    };
    public int[] eventX;
    public int[] eventY;
    public byte[] eventTypes;
    public int eventCount;
    public static int bestScoreA;
    public static int bestScoreB;
    public static int offsetA;
    public static int offsetB;
    public static int counterF;
    public static int counterG;
    public static int cachedSlotA;
    public static int cachedSlotB;
    public static byte[] saveData;
    public SpriteSheet bubbleSprite;
    public boolean bubbleVisible;
    public int bubbleX;
    public int bubbleY;
    public int bubbleFrame;
    public int bubbleTimer;
    public int shakeX;
    public int shakeY;
    public int shakeTimer;
    public int flashTimer;
    public int flashColor;
    public int warpX;
    public int warpY;
    public int warpMap;
    public int warpDir;
    public int bobOffset;
    public int eventState;
    public int scriptStep;
    public boolean warpPending;
    public boolean fadeOut;
    int movingNpc;
    int movingDir;
    boolean inputLocked;
    boolean autoWalk;
    boolean showMap;
    boolean dialogActive;
    boolean menuActive;
    public int talkTarget = -1;
    public int selection = 0;
    public int menuCursor;
    public boolean shopOpen;
    public boolean innOpen;
    public boolean saveAllowed;
    public boolean encounterEnabled;
    public int holdTimer = -4;
    int lastTile = -1;
    int[] pathSteps = new int[100];
    int pathLength = 0;
    int pathIndex = 0;
    int pathTargetX;
    int pathTargetY;
    int chaseSpeed = 4;
    int chaseTimer = 0;
    static boolean firstVisit;
    int stepSound;
    public int textSpeed = 5;
    public String dialogKey;
    int dialogPage;
    public String[][] dialogLines;
    public int messageX;
    public int messageY;
    public int messageWidth;
    public int messageHeight;
    public int messageLine;
    public int messageTimer;
    public int choiceIndex;
    public int choiceCount;
    public int choiceResult;
    public boolean choiceVisible;
    public int goldShown;
    public int goldTarget;
    public int goldTimer;
    public int effectTimer = 0;
    public SpriteSheet effectOverlay;
    public int effectX;
    public int effectY;
    public int[] effectParams;
    public int[][] slotPositions = { { 75, 72 }, { 110, 47 }, { 110, 72 }, { 110, 97 } };
    public int slotIndex = 0;
    public static boolean mapChanged;
    public static int lastMapId;
    public final byte[] colorCycle = { 5, 9, 6, 1, 9, 7, 5, 1, 9, 6, 5, 1, 7, 8, 6, 4 };
    public int cycleIndex;
    public int cycleTimer;
    public static int savedX;
    public static int savedY;
    public static byte[] saveBytes2 = new byte[3];
    public byte[] mapData;
    public int mapDataOffset;
    public byte[][] mapLayers;
    public int musicId = -1;
    public static Image[] cachedImages = new Image[2];
    public static PagedMenu backgroundResource;
    public static PagedMenu overlayResource;
    public static PagedMenu effectResource;
    static final int[] speedSteps = { 2, 4, 8, 12, 16 };
    int weatherType = 0;
    int weatherTimer = 0;
    int weatherCount = 0;
    int weatherSpeed = 4;
    int weatherDx = 1;
    int weatherDy = 1;
    int rainX;
    int rainY;
    int rainLength;
    int rainColor;
    int rainPhase;
    int rainDensity;
    byte weatherFlags;
    int quakeTimer;
    int quakePower;
    int lightRadius;
    int lightX;
    int lightY;
    int darkness;
    int tintColor;
    int tintLevel;
    int tintTimer;
    int tintStep;
    static int screenOffsetX;
    static int screenOffsetY;
    static int viewportWidth;
    static int viewportHeight;
    static int tilesAcross;
    static int tilesDown;
    static int tileSize;
    static boolean bufferDirty;
    static Image offscreenImage = null;
    static Graphics offscreenGraphics = null;
    static int bufferX;
    static int bufferY;
    static boolean bufferReady = false;
    static boolean fullRedraw = false;
    static int lastScrollX;
    static int lastScrollY;
    boolean transitionActive = false;
    boolean transitionDone = false;

    private void updateNpcs() {
        if (canNpcsMove()) {
            moveNpcs();
            animateNpcs();
        }
    }

    private void animateNpcs() {
        for (int n = 0; n < npcCount; n++) {
            // Only active NPCs that either play an idle animation or are mid-step are animated.
            if (npcStates[n] != 0 && (npcIdleAnim[n] != 0 || npcStep[n] != 0)) {
                switch (npcType[n]) {
                    case 19:
                        // The sound plays on the tick the timer wraps to zero, and never on frame
                        // 0.
                        if (npcAnimTimer[n] == 0 && 0 < npcFrame[n]) {
                            Display2.startEffect(66);
                        }
                        break;
                    case 27:
                        // On map 18, once the frame runs past the last frame of animation 0, the
                        // NPC moves to the next palette variant and restarts at frame 0.
                        if (GameScreen.state.mapId == 18
                                && GameScreen.npcSprites[npcType[n]].frameCount(0) <= npcFrame[n]) {
                            npcVariant[n] = nextVariant(npcVariant[n]);
                            GameScreen.npcSprites[npcType[n]].palette = npcVariant[n];
                            npcFrame[n] = 0;
                        }
                        break;
                    default:
                        break;
                }
                // chasing NPCs advance their frame every tick
                if (npcStates[n] != 300 && npcStates[n] != 310) {
                    switch (npcAnimRate[n]) {
                        case 1:
                            npcAnimTimer[n]++;
                            if (npcAnimTimer[n] < 20) {
                                // A rate below the threshold skips the frame increment for this
                                // tick; rate 1 advances every 20 ticks, 2 every 10, 3 every 3, 4
                                // every 2.
                                continue;
                            }
                            npcAnimTimer[n] = 0;
                            break;
                        case 2:
                            npcAnimTimer[n]++;
                            if (npcAnimTimer[n] < 10) {
                                continue;
                            }
                            npcAnimTimer[n] = 0;
                            break;
                        case 3:
                            npcAnimTimer[n]++;
                            if (npcAnimTimer[n] < 3) {
                                continue;
                            }
                            npcAnimTimer[n] = 0;
                            break;
                        case 4:
                            npcAnimTimer[n]++;
                            if (npcAnimTimer[n] < 2) {
                                continue;
                            }
                            npcAnimTimer[n] = 0;
                            break;
                        // Rate 5 advances the frame every tick; any rate not listed never advances
                        // it.
                        case 5:
                            break;
                        default:
                            continue;
                    }
                }
                npcFrame[n]++;
            }
        }
    }

    // Cycles through the variants whose flags are set; any variant other than 4 resets to 4.
    private int nextVariant(int variant) {
        // Only variant 4 searches for a successor; any other value returns 4, so the cycle
        // alternates between 4 and an enabled variant.
        if (variant == 4) {
            // The cursor walks 4, 1, 0, 3, 2, 1, ... and each step returns that variant if its
            // flag is set; five tries cover all four flagged variants once.
            for (int tries = 0; tries < 5; tries++) {
                switch (variantCursor) {
                    case 0:
                        variantCursor = 3;
                        if (GameScreen.state.flags[46]) {
                            return 0;
                        }
                        break;
                    case 1:
                        variantCursor = 0;
                        if (GameScreen.state.flags[45]) {
                            return 1;
                        }
                        break;
                    case 2:
                        variantCursor = 1;
                        if (GameScreen.state.flags[48]) {
                            return 2;
                        }
                        break;
                    case 3:
                        variantCursor = 2;
                        if (GameScreen.state.flags[47]) {
                            return 3;
                        }
                        break;
                    case 4:
                        variantCursor = 1;
                        break;
                    default:
                        break;
                }
            }
            // No flag was set, so the cursor restarts at 4 and the NPC stays on variant 4.
            variantCursor = 4;
        }
        return 4;
    }

    private void activateNpc(int id) {
        for (int n = 0; n < npcCount; n++) {
            if (npcIds[n] == id) {
                // Only an inactive NPC is woken; an NPC already in some state keeps it. The first
                // matching id wins.
                if (npcStates[n] == 0) {
                    npcStates[n] = 100;
                }
                return;
            }
        }
    }

    private void removeNpc(int id) {
        for (int n = 0; n < npcCount; n++) {
            if (npcIds[n] == id) {
                npcStates[n] = 0;
                // The tile above is redrawn too because NPC sprites are drawn 6 pixels higher and
                // overlap it.
                redrawTile(npcX[n], npcY[n]);
                redrawTile(npcX[n], npcY[n] - 1);
                return;
            }
        }
    }

    // Scripted single step of an NPC; returns true once the step is finished.
    private boolean stepScriptedMove() {
        switch (scriptStep) {
            case 0:
                movingNpc = readScriptValue();
                movingDir = readScriptValue();
                // Speed and animation rate are saved so the scripted walk can use fixed values and
                // restore them whether or not the step happens.
                savedSpeed = npcSpeed[movingNpc];
                savedAnimRate = npcAnimRate[movingNpc];
                npcSpeed[movingNpc] = 4;
                npcAnimRate[movingNpc] = 3;
                if (npcType[movingNpc] == 19) {
                    npcSpeed[movingNpc] = 2;
                }
                scriptStep = 1;
                // falls through
            case 1:
                // A false result means the NPC was not in the waiting state; the originals are
                // restored and the step is given up.
                if (!forceStep(movingNpc, movingDir)) {
                    npcSpeed[movingNpc] = savedSpeed;
                    npcAnimRate[movingNpc] = savedAnimRate;
                    return true;
                }
                scriptStep = 2;
                break;
            case 2:
                // The step is finished only after moveNpcs brings the NPC back to idle or waiting
                // on arrival.
                if (npcStates[movingNpc] != 100 && npcStates[movingNpc] != 110) {
                    break;
                }
                npcSpeed[movingNpc] = savedSpeed;
                npcAnimRate[movingNpc] = savedAnimRate;
                return true;
            default:
                break;
        }
        return false;
    }

    private boolean forceStep(int npc, int direction) {
        // An inactive NPC counts as done, so a script waiting on it never stalls.
        if (npcStates[npc] == 0) {
            return true;
        }
        // Only a waiting NPC can be pushed; the caller keeps retrying each tick otherwise.
        if (npcStates[npc] != 110) {
            return false;
        }
        switch (direction) {
            case 0:
                npcDx[npc] = 0;
                npcDy[npc] = 1;
                break;
            case 1:
                npcDx[npc] = -1;
                npcDy[npc] = 0;
                break;
            case 2:
                npcDx[npc] = 0;
                npcDy[npc] = -1;
                break;
            case 3:
                npcDx[npc] = 1;
                npcDy[npc] = 0;
                break;
            default:
                break;
        }
        npcPrevX[npc] = npcX[npc];
        npcPrevY[npc] = npcY[npc];
        npcNextX[npc] = npcX[npc] + npcDx[npc];
        npcNextY[npc] = npcY[npc] + npcDy[npc];
        // Unlike tryStep, a forced step wraps across map edges instead of being refused, e.g. x =
        // -1 becomes mapWidth - 1.
        if (npcNextX[npc] < 0) {
            npcNextX[npc] = mapWidth - 1;
        }
        if (mapWidth <= npcNextX[npc]) {
            npcNextX[npc] = 0;
        }
        if (npcNextY[npc] < 0) {
            npcNextY[npc] = mapHeight - 1;
        }
        if (mapHeight <= npcNextY[npc]) {
            npcNextY[npc] = 0;
        }
        int stepSize;
        // A speed below 1 would never reach the arrival threshold of 15, so it is clamped to 1.
        if ((stepSize = npcSpeed[npc]) < 1) {
            stepSize = 1;
        }
        npcStepSize[npc] = stepSize;
        // The first increment happens here, so a speed of 4 arrives after four more ticks (4, 8,
        // 12, 16).
        npcStep[npc] += npcStepSize[npc];
        npcStates[npc] = 200;
        return true;
    }

    // NPC states: 100 idle, 110 waiting, 200 walking, 300 chasing, 310 walking while chasing.
    private void moveNpcs() {
        long currentTimeMillis = System.currentTimeMillis();
        for (int n = 0; n < npcCount; n++) {
            boolean arrived = false;
            switch (npcStates[n]) {
                case 100:
                    npcStates[n] = 110;
                    break;
                case 110:
                    // The cooldown counts down while idle or walking and is checked by interactNpc
                    // before a chase may start.
                    if (0 < npcCooldown[n]) {
                        npcCooldown[n]--;
                    }
                    // Speed 0 keeps the NPC stationary; otherwise it waits for the delay set on
                    // its last arrival.
                    if (npcSpeed[n] != 0 && currentTimeMillis >= npcNextMoveTime[n]
                            && tryStep(n, pickDirection(n), npcSpeed[n])) {
                        npcStates[n] = 200;
                    }
                    break;
                case 200:
                    if (0 < npcCooldown[n]) {
                        npcCooldown[n]--;
                    }
                    updateFacing(n);
                    npcStep[n] += npcStepSize[n];
                    // A step counter above 15 means the 16-pixel tile has been crossed.
                    arrived = 15 < npcStep[n];
                    break;
                case 300:
                    if (tryStep(n, pickDirection(n), chaseSpeed)) {
                        npcStates[n] = 310;
                    }
                    break;
                case 310:
                    updateFacing(n);
                    npcStep[n] += npcStepSize[n];
                    arrived = 15 < npcStep[n];
                    break;
                default:
                    break;
            }
            // On arrival the logical position jumps to the target tile and the step offset resets,
            // so drawing shows no jump.
            if (arrived) {
                npcStep[n] = 0;
                npcStepSize[n] = 0;
                npcX[n] = npcNextX[n];
                npcY[n] = npcNextY[n];
                npcNextMoveTime[n] = currentTimeMillis + nextMoveDelay(n);
                npcStates[n] = 100;
            }
        }
    }

    private int nextMoveDelay(int npc) {
        switch (npcSpeed[npc]) {
            case 1:
                // Speed 1 pauses up to 4 seconds between steps, speed 4 up to half a second, other
                // speeds not at all.
                return random(4000);
            case 4:
                return random(500);
            default:
                return 0;
        }
    }

    private boolean isNearPlayer(int x, int y) {
        // True when the tile is the player's own tile or one of its four orthogonal neighbours;
        // diagonals do not count.
        if (x == playerPos[0] && y == playerPos[1]) {
            return true;
        }
        if (x + 1 == playerPos[0] && y == playerPos[1]) {
            return true;
        }
        if (x - 1 == playerPos[0] && y == playerPos[1]) {
            return true;
        }
        if (x == playerPos[0] && y + 1 == playerPos[1]) {
            return true;
        }
        if (x == playerPos[0] && y - 1 == playerPos[1]) {
            return true;
        }
        return false;
    }

    private int pickDirection(int npc) {
        // Direction codes: 0 down, 1 left, 2 up, 3 right.
        int direction = 2;
        // After ten blocked tries the last random direction is returned anyway, and tryStep then
        // refuses it.
        for (int tries = 0; tries < 10; tries++) {
            int x = npcX[npc];
            int y = npcY[npc];
            if ((direction = random(4)) == 2) {
                y--;
            }
            if (direction == 0) {
                y++;
            }
            if (direction == 1) {
                x--;
            }
            if (direction == 3) {
                x++;
            }
            if (canNpcEnter(x, y, npc)) {
                break;
            }
        }
        return direction;
    }

    private boolean tryStep(int npc, int direction, int stepSize) {
        switch (direction) {
            case 0:
                npcDx[npc] = 0;
                npcDy[npc] = 1;
                break;
            case 1:
                npcDx[npc] = -1;
                npcDy[npc] = 0;
                break;
            case 2:
                npcDx[npc] = 0;
                npcDy[npc] = -1;
                break;
            case 3:
                npcDx[npc] = 1;
                npcDy[npc] = 0;
                break;
            default:
                break;
        }
        npcPrevX[npc] = npcX[npc];
        npcPrevY[npc] = npcY[npc];
        npcNextX[npc] = npcX[npc] + npcDx[npc];
        npcNextY[npc] = npcY[npc] + npcDy[npc];
        // A refused step sets the NPC back to idle so it tries again on a later tick.
        if (!canNpcEnter(npcNextX[npc], npcNextY[npc], npc)) {
            npcStates[npc] = 100;
            return false;
        }
        // Unlike forceStep, leaving the map is refused even though the target is wrapped first.
        if (npcNextX[npc] < 0) {
            npcNextX[npc] = mapWidth - 1;
            npcStates[npc] = 100;
            return false;
        }
        if (mapWidth <= npcNextX[npc]) {
            npcNextX[npc] = 0;
            npcStates[npc] = 100;
            return false;
        }
        if (npcNextY[npc] < 0) {
            npcNextY[npc] = mapHeight - 1;
            npcStates[npc] = 100;
            return false;
        }
        if (mapHeight <= npcNextY[npc]) {
            npcNextY[npc] = 0;
            npcStates[npc] = 100;
            return false;
        }
        // The step size is only set once every check has passed, so a refused step leaves the
        // counter untouched.
        npcStepSize[npc] = stepSize;
        npcStep[npc] += npcStepSize[npc];
        return true;
    }

    private void updateFacing(int npc) {
        // With a pure one-axis move only one branch fires; the vertical checks win if both deltas
        // were set.
        if (npcDx[npc] == 1) {
            npcFacing[npc] = 3;
        }
        if (npcDx[npc] == -1) {
            npcFacing[npc] = 1;
        }
        if (npcDy[npc] == 1) {
            npcFacing[npc] = 0;
        }
        if (npcDy[npc] == -1) {
            npcFacing[npc] = 2;
        }
    }

    private boolean canNpcsMove() {
        // Event states 8, 9, 10 and 34, cutscenes, open dialogs or menus and a busy player all
        // freeze NPCs.
        if (eventState != 8 && eventState != 9 && eventState != 10 && eventState != 34) {
            if (isCutsceneActive()) {
                return false;
            }
            if (!dialogActive && !menuActive) {
                if (isPlayerBusy()) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private int npcAt(int x, int y) {
        for (int n = 0; n < npcCount; n++) {
            // Inactive NPCs are ignored, so a removed NPC no longer blocks its tile; -1 means no
            // NPC there.
            if (x == npcX[n] && y == npcY[n] && npcStates[n] != 0) {
                return n;
            }
        }
        return -1;
    }

    // action 1: talk to the NPC, action 2: make it chase the player
    private void interactNpc(int talkTarget, int action) {
        if (npcStates[talkTarget] == 0) {
            return;
        }
        switch (action) {
            case 1:
                // An NPC without a non-empty script cannot be talked to and talkTarget stays
                // unchanged.
                if (npcScripts[npcScriptIndex[talkTarget]] == null) {
                    return;
                }
                if (npcScripts[npcScriptIndex[talkTarget]].length < 1) {
                    return;
                }
                this.talkTarget = talkTarget;
                return;
            case 2:
                // A faster chase requires a cooldown of at least 6, otherwise at least 8, before
                // the NPC reacts.
                if (4 < chaseSpeed) {
                    if (npcCooldown[talkTarget] < 6) {
                        return;
                    }
                } else if (npcCooldown[talkTarget] < 8) {
                    return;
                }
                if (npcStates[talkTarget] != 110 && npcStates[talkTarget] != 100) {
                    if (npcStates[talkTarget] != 200) {
                        break;
                    }
                    // A walking NPC heading next to the player does not speed up, so it does not
                    // overshoot into the player.
                    if (isNearPlayer(npcNextX[talkTarget], npcNextY[talkTarget])) {
                        return;
                    }
                    // The step size only changes on a multiple of it so the counter still lands
                    // exactly on 16; e.g. with speed 8, step 8 switches but step 4 uses size 4.
                    if (npcStep[talkTarget] % chaseSpeed == 0) {
                        npcStepSize[talkTarget] = chaseSpeed;
                    } else if (npcStep[talkTarget] % 4 == 0) {
                        npcStepSize[talkTarget] = 4;
                    }
                } else {
                    // An idle or waiting NPC switches to chasing and steps at chaseSpeed on the
                    // next tick.
                    npcStates[talkTarget] = 300;
                }
                break;
            default:
                break;
        }
    }

    private void drawNpc(Graphics graphics, int npc) {
        // Origin puts the player's tile centred on screen, shifted by the scroll progress in the
        // scroll direction.
        int originX = 0 + (Display2.screenWidth - 16 >> 1) - (playerPos[0] * 16 - scrollStep * scrollDx * 16 / 16);
        int originY = 0 + (Display2.screenHeight >> 1) - (playerPos[1] * 16 - scrollStep * scrollDy * 16 / 16);
        int anim = 0;
        if (isNpcVisible(npc)) {
            switch (npcType[npc]) {
                case 14:
                    // Type 14 shows its facing only once flag 36 is set and otherwise uses
                    // animation 4.
                    anim = GameScreen.state.flags[36] ? npcFacing[npc] : 4;
                    break;
                case 19:
                    // Type 19 has only two animations: 2 when facing left, 0 otherwise.
                    anim = npcFacing[npc] == 1 ? 2 : 0;
                    break;
                default:
                    if (0 <= npcFacing[npc] && npcFacing[npc] <= 3) {
                        anim = npcFacing[npc];
                    }
                    break;
            }
            int offsetX = npcDx[npc] * npcStep[npc] * 16 / 16;
            int offsetY = npcDy[npc] * npcStep[npc] * 16 / 16;
            // The variant palette applies only to this draw and is reset to -1 because the sheet
            // is shared by every NPC of the type.
            GameScreen.npcSprites[npcType[npc]].palette = npcVariant[npc];
            GameScreen.npcSprites[npcType[npc]].draw(graphics, anim, npcFrame[npc],
                    originX + npcX[npc] * 16 + offsetX, originY + npcY[npc] * 16 + offsetY - 6);
            GameScreen.npcSprites[npcType[npc]].palette = -1;
        }
    }

    private boolean isNpcVisible(int npc) {
        if (npcStates[npc] == 0) {
            return false;
        }
        // Bounds are in tiles with one tile of margin on each side so NPCs walking in from off
        // screen are drawn.
        int left = (playerPos[0] * 16 - (Display2.screenWidth - 16 >> 1)) / 16 - 1;
        int right = (playerPos[0] * 16 + (Display2.screenWidth - (Display2.screenWidth - 16 >> 1))) / 16 + 1;
        int top = (playerPos[1] * 16 - (Display2.screenHeight >> 1)) / 16 - 1;
        int bottom = (playerPos[1] * 16 + (Display2.screenHeight - (Display2.screenHeight >> 1))) / 16 + 1;
        if (npcType[npc] < 0) {
            return false;
        }
        if (npcX[npc] >= left && right >= npcX[npc]) {
            if (npcY[npc] >= top && bottom >= npcY[npc]) {
                // On floor 1 only upper-layer NPCs show, on floor 0 only lower-layer ones; other
                // floors show both.
                if (GameScreen.state.floor == 1 && !npcUpperLayer[npc]) {
                    return false;
                }
                if (GameScreen.state.floor == 0 && npcUpperLayer[npc]) {
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static boolean isOptionEnabled() {
        if (GameScreen.options[1] == 1) {
            return true;
        }
        return false;
    }

    private void drawPlayer(Graphics graphics) {
        if (isCutsceneActive()) {
            drawCutscenePlayer(graphics);
            return;
        }
        if (isEventMode(6)) {
            graphics.setClip(0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1), 16, 16);
            // Frame runs 0 to 1 across a 16-pixel step, e.g. scrollStep 8 gives frame 1.
            int frame = scrollStep * 2 / 16;
            GameScreen.playerSprites[GameScreen.state.party[0].spriteIndex].draw(graphics, playerPos[2], frame,
                    0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) + bobOffset);
            graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            return;
        }
        if (!playerVisible) {
            return;
        }
        if (GameScreen.state.travelMode >= 2) {
            return;
        }
        // On map 0, standing on tiles 15–20 with the mark tile in 15–23 clips the player to a
        // 12-pixel-high band.
        if (GameScreen.state.mapId == 0 && tileAt(GameScreen.state.position[0], GameScreen.state.position[1]) >= 15
                && tileAt(GameScreen.state.position[0], GameScreen.state.position[1]) <= 20
                && tileAt(markX, markY) >= 15 && tileAt(markX, markY) <= 23) {
            // only the upper half of the player is shown here
            graphics.setClip(0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6, 16, 12);
        }
        if (GameScreen.state.travelMode == 1) {
            int anim = playerPos[2];
            // Moving vehicle animations are the facing plus 4.
            if (scrollStep != 0) {
                anim += 4;
            }
            vehicleSprite.draw(graphics, anim, isPlayerBusy() ? 1 : Display2.frame,
                    0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6);
        } else {
            int frame = scrollStep * 2 / 16;
            GameScreen.playerSprites[GameScreen.state.party[0].spriteIndex].draw(graphics, playerPos[2], frame,
                    0 + (Display2.screenWidth - 16 >> 1), 0 + (Display2.screenHeight >> 1) - 6);
        }
        // The clip is reset so later drawing is not cut to the player's box.
        graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    // Draws NPCs and the player in sorted order; a negative entry stands for the player.
    private void drawActors(Graphics graphics) {
        // The order is re-sorted every frame so overlap follows current positions.
        sortDrawOrder();
        for (int n = 0; n < drawOrder.length; n++) {
            if (-1 < drawOrder[n]) {
                drawNpc(graphics, drawOrder[n]);
            } else {
                drawPlayer(graphics);
                // The clip is reset again after the player in case drawPlayer returned early with
                // a clip still set.
                graphics.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
            }
        }
    }

    private static void damageParty(int amount) {
        for (int n = 0; n < GameScreen.state.party.length; n++) {
            // Members already at 0 HP are skipped; living members never drop below 1 HP from this
            // damage.
            if (0 < GameScreen.state.party[n].hp) {
                GameScreen.state.party[n].hp -= amount;
                if (GameScreen.state.party[n].hp < 1) {
                    GameScreen.state.party[n].hp = 1;
                }
            }
        }
    }

    private static void damageMember(int member, int amount) {
        // Unlike damageParty, this applies even at 0 HP and raises such a member to 1.
        GameScreen.state.party[member].hp -= amount;
        if (GameScreen.state.party[member].hp < 1) {
            GameScreen.state.party[member].hp = 1;
        }
    }

    private void updateMemberColors(int mask) {
        // Exactly four party members are assumed.
        for (int n = 0; n < 4; n++) {
            // Status bit 2 takes priority over bit 1; only members with neither bit get the mask
            // highlight 41.
            if ((GameScreen.state.party[n].status & 2) != 0) {
                memberColors[n] = 42;
            } else if ((GameScreen.state.party[n].status & 1) != 0) {
                memberColors[n] = 32;
            } else {
                memberColors[n] = 30;
            }
            if (memberColors[n] == 30 && (mask & GameScreen.state.party[n].elementMask()) != 0) {
                memberColors[n] = 41;
            }
        }
    }
}
